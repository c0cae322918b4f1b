/*
 * Moves heats through three lists (ready, live and finished) and draws each list as rows of Swing
 * controls. Starts come from the GUI or from an external sender and are debounced against each
 * other. An accepted start promotes the first ready heat to live and writes its start data and a
 * snapshot of overlay settings into that heat's JSON file on a virtual thread. Finishing moves the
 * first live heat to the finished list and zips its temp folder into a .flheat archive,
 * registering a CompletableFuture in zipFutures under the heat's uniqueID so that opening or
 * returning the heat can wait for the archive. Each heat owns a temp folder named heatID_uniqueID,
 * which recovery scans, removal deletes and restore refills, and every list change is followed by
 * fineLineGui.updateIndex with list number 0, 1 or 2.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Central controller for all heat-list state transitions: ready → live → finished.
 */
public class QueueManagement {

    // =========================================================================
    // State fields
    // =========================================================================

    private final ConcurrentHashMap<Integer, CompletableFuture<Void>> zipFutures =
            new ConcurrentHashMap<>();

    /**
     * Wall-clock times of the last accepted GUI and external starts, held in AtomicLong so a value
     * set on one thread is seen by the other start path; both begin at 0, so the first start of
     * either kind is never debounced.
     */
    private final AtomicLong lastGuiStartMs      = new AtomicLong(0);
    private final AtomicLong lastExternalStartMs = new AtomicLong(0);
    /**
     * Debounce window in milliseconds: for example, an external start at 10000 followed by a GUI
     * start at 11500 gives a diff of 1500 < 2000, so the GUI start is dropped, while one at 12100
     * is accepted.
     */
    private static final long DEBOUNCE_MS = 2_000L;

    // =========================================================================
    // Start events
    // =========================================================================

    /**
     * Called when an external sender triggers a heat start.
     * Dropped if a GUI or external start was accepted within the last DEBOUNCE_MS
     * milliseconds; otherwise plays externalStartSound and forwards to
     * addToHeatListInternal(1).
     *
     * @param source      the sender that triggered the start
     * @param startOffset start offset in milliseconds (0 = none)
     */
    public void externalStart(String source, long startOffset) {
        // The time is read once, so both checks and the stored value refer to the same instant.
        long now = System.currentTimeMillis();

        // An accepted GUI start blocks external ones; since lastGuiStartMs only changes on
        // accepted GUI starts, a dropped attempt never extends the window.
        long diff = now - lastGuiStartMs.get();
        if (diff < DEBOUNCE_MS) {
            AppLogger.info("externalStart: ignored — " + diff
                + "ms since last GUI start (debounce=" + DEBOUNCE_MS + "ms) source=" + source);
            // A dropped external start still gives sound and a button flash, and the flash goes
            // through invokeLater so the component is touched on the event thread.
            SoundPlayer.play(GlobalSettings.ignoredStartSound);
            SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.flashExternalStartBtn());
            return;
        }
        // External starts also debounce each other, so two triggers from a sender at 10000 and
        // 10800 result in one start.
        diff = now - lastExternalStartMs.get();
        if (diff < DEBOUNCE_MS) {
            AppLogger.info("externalStart: ignored — " + diff
                + "ms since last external start (debounce=" + DEBOUNCE_MS + "ms) source=" + source);
            SoundPlayer.play(GlobalSettings.ignoredStartSound);
            SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.flashExternalStartBtn());
            return;
        }

        // The window is recorded before the promotion is queued, and it is recorded even if the
        // ready list later turns out empty and the promotion does nothing.
        lastExternalStartMs.set(now);
        AppLogger.info("externalStart: accepted — source=" + source
                + " startOffset=" + startOffset + "ms");
        SoundPlayer.play(GlobalSettings.externalStartSound);
        // The promotion runs later on the event thread, and the heat's startTime is read there, so
        // it is slightly later than this call's now.
        SwingUtilities.invokeLater(() -> addToHeatListInternal(1, source, startOffset));
    }

    /**
     * Called from the GUI start button. Ignored if an external start was
     * accepted within the last DEBOUNCE_MS milliseconds.
     */
    public void guiStart() {
        long now = System.currentTimeMillis();
        // Only external starts block the GUI path; repeated GUI presses are not debounced against
        // each other here.
        long diff = now - lastExternalStartMs.get();
        if (diff < DEBOUNCE_MS) {
            AppLogger.info("guiStart: ignored — " + diff
                    + "ms since last external start (debounce=" + DEBOUNCE_MS + "ms)");
            return;
        }
        lastGuiStartMs.set(now);
        // Unlike externalStart, this promotes directly on the caller's thread and plays no sound.
        addToHeatListInternal(1, "GUI", 0);
    }

    // =========================================================================
    // Orphaned-heat recovery
    // =========================================================================

    /**
     * Scans the temp location for heatID_uniqueID folders left by a previous
     * session and offers to recover them into the live list.
     */
    public void recoverOrphanedLiveHeats() {
        // String.valueOf turns tmpLocation into a path string whatever its declared type.
        File tmpDir = new File(String.valueOf(GlobalSettings.tmpLocation));
        if (!tmpDir.exists() || !tmpDir.isDirectory()) return;

        // listFiles returns null when the directory cannot be read.
        File[] candidates = tmpDir.listFiles();
        if (candidates == null || candidates.length == 0) return;

        // The greedy first group runs to the last underscore that is followed only by digits, so
        // "Heat_A_123456" gives heatID "Heat_A" and uniqueID 123456, while a name with no digit
        // suffix is not matched and is left on disk.
        Pattern folderPattern = Pattern.compile("^(.+)_(\\d+)$");

        List<LiveHeatStruct> recovered = new ArrayList<>();
        for (File folder : candidates) {
            if (!folder.isDirectory()) continue;
            // Folders starting with result_ are skipped and never deleted by recovery.
            if (folder.getName().startsWith("result_")) continue;

            Matcher m = folderPattern.matcher(folder.getName());
            if (!m.matches()) continue;

            String heatID  = m.group(1);
            int uniqueID;
            // The regex accepts any digit count, so a suffix too large for an int, such as eleven
            // digits, fails to parse and that folder is deleted.
            try { uniqueID = Integer.parseInt(m.group(2)); }
            catch (NumberFormatException e) {
                AppLogger.warn("recoverOrphanedLiveHeats: skipping folder with non-int uniqueID: "
                               + folder.getName());
                deleteDir(folder);
                continue;
            }

            com.fasterxml.jackson.databind.node.ObjectNode doc =
                    GlobalVar.store.read(GlobalVar.heatJsonFile(heatID, uniqueID));

            // A folder whose JSON reads as an empty object cannot be rebuilt into a heat and is
            // removed.
            if (doc.isEmpty()) {
                AppLogger.warn("recoverOrphanedLiveHeats: no readable json in "
                               + folder.getName() + " — deleting");
                deleteDir(folder);
                continue;
            }

            String namespace = doc.path("General").path("namespace").asText("");
            if (namespace.isBlank()) {
                AppLogger.warn("recoverOrphanedLiveHeats: missing namespace in "
                               + folder.getName() + " — deleting");
                deleteDir(folder);
                continue;
            }

            // Time.startTime is written only when a heat goes live, so folders of heats that were
            // only in the ready list end up deleted here.
            long timestamp = doc.path("Time").path("startTime").asLong(0L);
            if (timestamp == 0) {
                AppLogger.warn("recoverOrphanedLiveHeats: no valid startTime in "
                               + folder.getName() + " — deleting");
                deleteDir(folder);
                continue;
            }

            // Offset and source fall back to 0 and "" when absent, which matches what the row
            // tooltip treats as "not set".
            long   startOffset  = doc.path("Time").path("startOffset").asLong(0L);
            String startSource  = doc.path("Time").path("startSource").asText("");

            LiveHeatStruct hs = new LiveHeatStruct(namespace, heatID, uniqueID,
                                                    timestamp, startOffset, startSource);
            recovered.add(hs);
            AppLogger.info("recoverOrphanedLiveHeats: candidate — " + folder.getName()
                           + " namespace=" + namespace + " ts=" + timestamp
                           + " startOffset=" + startOffset + " startSource=" + startSource);
        }

        // With no candidates, no dialog is shown.
        if (recovered.isEmpty()) return;

        int choice = JOptionPane.showConfirmDialog(
                GlobalVar.fineLineGui.getPanel(),
                "Found " + recovered.size() + " unfinished heat"
                        + (recovered.size() == 1 ? "" : "s") + " from a previous session.\n"
                        + "Recover all?",
                "Recover Heats",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        // Any answer other than Yes, including closing the dialog, deletes every candidate folder.
        if (choice != JOptionPane.YES_OPTION) {
            for (LiveHeatStruct hs : recovered) {
                deleteDir(new File(GlobalSettings.tmpLocation,
                        hs.heatID + "_" + hs.uniqueID));
            }
            AppLogger.info("recoverOrphanedLiveHeats: user discarded "
                           + recovered.size() + " heat(s)");
            return;
        }

        // Heats are appended in listFiles order, which File does not promise to be sorted.
        for (LiveHeatStruct hs : recovered) {
            File folder = new File(GlobalSettings.tmpLocation, hs.heatID + "_" + hs.uniqueID);
            // Recordings are reset before the heat becomes visible in the live list.
            cleanPartialRecordings(folder, hs);
            GlobalVar.liveHeatList.addLast(hs);
            AppLogger.info("recoverOrphanedLiveHeats: recovered " + hs.heatID + "_" + hs.uniqueID);
        }
        // Only the live panel is refreshed, and the refresh is queued on the event thread.
        SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.updateIndex(1));
    }

    /**
     * Deletes every .mp4 in the heat folder and empties the JSON's Recordings array, so the file
     * no longer lists removed videos, while start time and overlay data stay in place.
     */
    private static void cleanPartialRecordings(File folder, LiveHeatStruct hs) {
        File[] mp4s = folder.listFiles((dir, name) -> name.endsWith(".mp4"));
        if (mp4s != null) {
            for (File mp4 : mp4s) {
                if (!mp4.delete())
                    AppLogger.warn("cleanPartialRecordings: could not delete " + mp4.getName());
            }
        }
        GlobalVar.store.clearArray(GlobalVar.heatJsonFile(hs.heatID, hs.uniqueID), "Recordings");
        AppLogger.info("cleanPartialRecordings: cleared Recordings array for "
                       + hs.heatID + "_" + hs.uniqueID);
    }

    // =========================================================================
    // Ready list management
    // =========================================================================

    /**
     * Adds a new heatID to the ready list and creates its on-disk folder.
     * Folder creation is offloaded to a virtual thread.
     */
    public void addToReadyList(String heatID) {
        // Null or blank IDs are rejected before a uniqueID is drawn or any folder is touched.
        if (heatID == null || heatID.isBlank()) {
            AppLogger.warn("addToReadyList: empty heatID — ignored");
            return;
        }
        // nextInt(90000) gives 0 to 89999, so uniqueID lies in 100000 to 189999; it is used in the
        // folder name and as the zipFutures key.
        int  uniqueID = new Random().nextInt(90000) + 100000;
        HeatStruct hs = new HeatStruct(GlobalSettings.heatNamespace, heatID, uniqueID, 0L);
        // The heat is listed before its folder exists; the ready-to-live promotion creates the
        // folder itself if it is still missing, and no panel refresh is done here on success.
        GlobalVar.readyHeatList.addLast(hs);

        String folderName = heatID + "_" + uniqueID;
        // Folder creation and the JSON write run on a virtual thread, so this method returns at
        // once.
        Thread.ofVirtual().start(() -> {
            File newFolder = new File(GlobalSettings.tmpLocation, folderName);
            if (!newFolder.mkdirs()) {
                AppLogger.warn("addToReadyList: could not create folder: "
                               + newFolder.getAbsolutePath());
                SwingUtilities.invokeLater(() -> {
                    // The rollback matches on uniqueID rather than position because the ready list
                    // may have changed since the heat was added; it runs on the event thread
                    // together with the refresh and the error dialog.
                    GlobalVar.readyHeatList.removeIf(h -> h.uniqueID == uniqueID);
                    GlobalVar.fineLineGui.updateIndex(0);
                    JOptionPane.showMessageDialog(
                            GlobalVar.fineLineGui.getPanel(),
                            "Could not create folder for heat \"" + heatID + "\".\n"
                                    + "Check that the temp directory is writable:\n"
                                    + GlobalSettings.tmpLocation,
                            "Folder Creation Failed",
                            JOptionPane.ERROR_MESSAGE);
                });
                return;
            }
            // Initialise the per-heat json file with the heat's identity and export rules.
            GlobalVar.store.mutate(
                    GlobalVar.heatJsonFile(hs.heatID, hs.uniqueID),
                    root -> {
                        JsonStore.sectionOf(root, "General")
                                .put("namespace", hs.namespace)
                                .put("heatID",    hs.heatID)
                                .put("uniqueID",  hs.uniqueID);
                        // Uses the heat's configured export rule, or the default "<heatID>: *",
                        // for example "H3: *" for heat H3.
                        String expRules = GlobalSettings.heatExportRules.getOrDefault(hs.heatID, hs.heatID + ": *");
                        root.put("ExportRules", expRules);
                    });
            AppLogger.info("addToReadyList: created " + folderName + " with default ExportRules \"" + hs.heatID + ": *\"");
        });
    }

    // =========================================================================
    // Heat list management
    // =========================================================================

    /**
     * Internal worker for promoting heats between lists.
     *
     * @param type        1 = ready → live, 2 = live → finished, anything else = no-op
     * @param source      trigger source recorded on the LiveHeatStruct (type 1 only)
     * @param startOffset millisecond offset recorded on the LiveHeatStruct (type 1 only)
     */
    private void addToHeatListInternal(int type, String source, long startOffset) {
        if (type == 1) {
            // With an empty ready list there is nothing to start, although the caller has already
            // recorded the debounce time.
            if (GlobalVar.readyHeatList.isEmpty()) return;

            HeatStruct first = GlobalVar.readyHeatList.getFirst();
            File folder = new File(GlobalSettings.tmpLocation, first.heatID + "_" + first.uniqueID);
            // The folder can be missing if the virtual thread from addToReadyList has not run yet
            // or the folder was removed, so it is created here synchronously.
            if (!folder.exists()) {
                AppLogger.warn("addToHeatListInternal(1): folder missing for "
                               + first.heatID + "_" + first.uniqueID + " — creating now");
                if (!folder.mkdirs()) {
                    AppLogger.error("addToHeatListInternal(1): could not create folder: "
                                    + folder.getAbsolutePath());
                    JOptionPane.showMessageDialog(GlobalVar.fineLineGui.getPanel(),
                            "Failed to create folder for heat \"" + first.heatID + "\".\n"
                                    + folder.getAbsolutePath(),
                            "Folder Creation Failed",
                            JOptionPane.ERROR_MESSAGE);
                    // On failure the heat stays first in the ready list and no live entry is
                    // created.
                    return;
                }
                AppLogger.info("addToHeatListInternal(1): created missing folder for "
                               + first.heatID + "_" + first.uniqueID);
            }

            long           timestamp = System.currentTimeMillis();
            LiveHeatStruct live      = new LiveHeatStruct(first.namespace,
                                           first.heatID, first.uniqueID, timestamp,
                                           startOffset, source);

            // Top-up runs before removeFirst, so the ready list is still non-empty and its last
            // heat is the current last one.
            autoHeatTopUp();

            // The live entry is added before the ready entry is removed, so the heat is in at
            // least one list at every point.
            GlobalVar.liveHeatList.addLast(live);
            GlobalVar.readyHeatList.removeFirst();

            AppLogger.info("addToHeatListInternal(1): " + live.heatID + "_" + live.uniqueID
                           + " going live — source=" + source + " startOffset=" + startOffset + "ms");

            // Snapshot all settings fields that the overlay renderer needs at
            // playback time. These are live-tuneable GUI fields; capturing them
            // here means changing a value in the GUI after start cannot corrupt
            // what gets stored for this heat.
            final float   lineAx              = GlobalSettings.lineA.x;
            final float   lineAy              = GlobalSettings.lineA.y;
            final float   lineBx              = GlobalSettings.lineB.x;
            final float   lineBy              = GlobalSettings.lineB.y;
            final int     firstLane           = GlobalSettings.firstLane;
            final boolean areLanesFlipped     = GlobalSettings.areLanesFlipped;
            // The new list decouples later additions or removals in labelPoints from the points
            // written for this heat.
            final List<PointF> labelPointsCopy = new ArrayList<>(GlobalSettings.labelPoints);

            // Write via store.mutate in a virtual thread so the EDT is not blocked.
            Thread.ofVirtual().start(() -> GlobalVar.store.mutate(
                    GlobalVar.heatJsonFile(live.heatID, live.uniqueID),
                    root -> {
                        // These Time fields are the ones recoverOrphanedLiveHeats reads back;
                        // applyStartOffset is always set true at start.
                        JsonStore.sectionOf(root, "Time")
                                .put("startTime", timestamp)
                                .put("startOffset", startOffset)
                                .put("startSource", source)
                                .put("applyStartOffset", true);
                        com.fasterxml.jackson.databind.node.ObjectNode overlay =
                                JsonStore.sectionOf(root, "Overlay");
                        overlay.put("firstLane", firstLane);
                        overlay.put("lanesFlipped", areLanesFlipped);
                        // putObject replaces any existing StartLine, so a heat returned to ready
                        // and started again gets fresh values.
                        com.fasterxml.jackson.databind.node.ObjectNode startLine =
                                overlay.putObject("StartLine");
                        startLine.putObject("lineA").put("x", lineAx).put("y", lineAy);
                        startLine.putObject("lineB").put("x", lineBx).put("y", lineBy);
                        // putArray replaces the previous Points array, so points from an earlier
                        // start do not pile up.
                        com.fasterxml.jackson.databind.node.ArrayNode pointsArr =
                                overlay.putArray("Points");
                        for (PointF p : labelPointsCopy) {
                            pointsArr.addObject().put("x", p.x).put("y", p.y);
                        }
                    }));

            // Both panels change: one heat left ready and one entered live.
            GlobalVar.fineLineGui.updateIndex(0);
            GlobalVar.fineLineGui.updateIndex(1);
            GlobalVar.fineLineGui.flashColorBarStart();

        } else if (type == 2) {
            if (GlobalVar.liveHeatList.isEmpty()) return;

            // Live heats finish in the order they started, because starts append with addLast and
            // finishing takes the front.
            LiveHeatStruct hs = GlobalVar.liveHeatList.getFirst();
            GlobalVar.finishedHeatList.addLast(hs);
            GlobalVar.liveHeatList.removeFirst();
            // At most one entry is trimmed per call, the oldest: with finishedHeatMax 5 and six
            // entries, the first is removed, even if its zip is still running.
            if (GlobalVar.finishedHeatList.size() > GlobalSettings.finishedHeatMax)
                GlobalVar.finishedHeatList.removeFirst();

            File src = new File(GlobalSettings.tmpLocation, hs.heatID + "_" + hs.uniqueID);
            // The archive name label()-uniqueID.flheat is rebuilt in the same way wherever the
            // finished heat is opened or restored.
            File dst = new File(GlobalSettings.mainFolderPath,
                               hs.label() + "-" + hs.uniqueID + ".flheat");

            CompletableFuture<Void> future = new CompletableFuture<>();
            // The future is registered before the zip thread starts, so a click on the new
            // finished row sees it and waits.
            zipFutures.put(hs.uniqueID, future);

            AppLogger.info("addToHeatListInternal(2): starting zip for "
                           + hs.heatID + "_" + hs.uniqueID);

            Thread.ofVirtual().start(() -> {
                try {
                    ZipTask task = new ZipTask(src, dst, true);
                    task.run();
                    if (task.wasSuccessful()) {
                        AppLogger.info("addToHeatListInternal(2): zip complete for "
                                       + hs.heatID + "_" + hs.uniqueID);
                        // The future completes before the finally block removes it, so waiting
                        // callbacks are run and later lookups then find no entry and go straight
                        // to the archive file.
                        future.complete(null);
                    } else {
                        AppLogger.error("addToHeatListInternal(2): zip failed for "
                                        + hs.heatID + "_" + hs.uniqueID
                                        + " — result archive not written");
                        future.completeExceptionally(new IOException(
                                "ZipTask did not complete successfully for "
                                        + hs.heatID + "_" + hs.uniqueID));
                    }
                } catch (Exception e) {
                    AppLogger.error("addToHeatListInternal(2): unexpected error during zip for "
                                    + hs.heatID + "_" + hs.uniqueID, e);
                    future.completeExceptionally(e);
                } finally {
                    zipFutures.remove(hs.uniqueID);
                }
            });
        }
    }

    /**
     * Tops up the ready list with the next auto-generated heat ID if auto-heat
     * mode is enabled and there is still room.
     */
    private void autoHeatTopUp() {
        // size < autoHeatMax + 1 means size ≤ autoHeatMax, counted before the starting heat is
        // removed: with autoHeatMax 3 and 3 ready heats one is added, and the removal leaves 3;
        // with 4 ready nothing is added.
        if (GlobalSettings.isAutoHeat
                && !GlobalVar.readyHeatList.isEmpty()
                && GlobalVar.readyHeatList.size() < GlobalSettings.autoHeatMax + 1) {
            // The next ID is derived from the last ready heat, so the sequence continues from the
            // end of the queue.
            String next = getNextHeatOnAuto(GlobalVar.readyHeatList.getLast().heatID);
            addToReadyList(next);
        }
    }

    /**
     * Public entry point for manual promotions.
     *
     * @param type 2 = live → finished; any other value performs a GUI start (ready → live)
     */
    public void addToHeatList(int type) {
        if (type == 2) {
            addToHeatListInternal(2, "", 0);
        } else {
            // Any value other than 2 goes through guiStart, so manual starts are debounced against
            // external ones.
            guiStart();
        }
    }

    /**
     * Adds a heat directly to a heat list without folder management.
     */
    public void addToListOnly(LiveHeatStruct hs, int type) {
        // The heat is inserted at the front on the event thread, without folder or JSON work.
        SwingUtilities.invokeLater(() -> {
            switch (type) {
                case 0 -> GlobalVar.readyHeatList.addFirst(hs);
                case 1 -> GlobalVar.liveHeatList.addFirst(hs);
                case 2 -> GlobalVar.finishedHeatList.addFirst(hs);
            }
            // A type outside 0 to 2 inserts nothing but still calls updateIndex with that value.
            GlobalVar.fineLineGui.updateIndex(type);
        });
    }

    // =========================================================================
    // UI — heat list panel rendering
    // =========================================================================

    /**
     * Repopulates the specified panel with one row per heat in the given list.
     *
     * @param panel    the panel to rebuild
     * @param listType 0 = ready, 1 = live, 2 = finished
     */
    public void updateHeatListPanel(JPanel panel, int listType) {
        // An unknown listType yields an empty list, so the panel is simply cleared.
        LinkedList<? extends HeatStruct> list = switch (listType) {
            case 0  -> GlobalVar.readyHeatList;
            case 1  -> GlobalVar.liveHeatList;
            case 2  -> GlobalVar.finishedHeatList;
            default -> new LinkedList<HeatStruct>();
        };
        // The text is set first, and buildRemoveButton then applies an icon for each of the three
        // lists.
        String removeBtnText = (listType == 0) ? "X" : "_";

        // removeAll detaches the old rows, which stops their live timers through the hierarchy
        // listener.
        panel.removeAll();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        for (int i = 0; i < list.size(); i++) {
            HeatStruct heat = list.get(i);
            // The row index i is used by the reorder spinner, the live-list remove button and the
            // row colouring.
            panel.add(buildHeatRow(panel, heat, i, list, listType, removeBtnText));
        }

        panel.revalidate();
        panel.repaint();
    }

    /**
     * Builds a single heat row for updateHeatListPanel.
     */
    private JPanel buildHeatRow(JPanel parentPanel, HeatStruct heat, int i,
                                 LinkedList<? extends HeatStruct> list,
                                 int listType, String removeBtnText) {

        // With font size 12 the row is 42 px high; minimum, preferred and maximum height are
        // equal, so BoxLayout keeps every row at that height, and width is capped at 500.
        int rowHeight = (int) (GlobalSettings.defaultFont.getSize() * 3.5);
        JPanel row        = new JPanel(new BorderLayout());
        // A new panel has width 0 before layout, so these sizes fix only the height.
        row.setMinimumSize  (new Dimension(row.getWidth(), rowHeight));
        row.setPreferredSize(new Dimension(row.getWidth(), rowHeight));
        row.setMaximumSize  (new Dimension(500, rowHeight));

        JPanel leftPanel  = new JPanel(new FlowLayout(FlowLayout.LEFT,  7, 0));
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
        leftPanel.setOpaque(false);
        rightPanel.setOpaque(false);
        leftPanel .setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        rightPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));

        // ── Reorder spinner (ready + live lists only) ──
        if (listType != 2) {
            leftPanel.add(buildReorderSpinner(heat, i, list, listType));
        }

        // ── Open-results button (finished list only) ──
        if (listType == 2) {
            leftPanel.add(buildOpenResultButton((LiveHeatStruct) heat));
        }

        // ── Heat name label ──
        JLabel heatLabel = new JLabel(heat.heatID);
        heatLabel.setFont(new Font(GlobalSettings.defaultFont.getName(),
                GlobalSettings.defaultFont.getStyle(), GlobalSettings.defaultFont.getSize() * 2));

        // Live rows use a narrow label, 48 px at font size 12, to leave room for the timer; other
        // rows take half the parent's current width, which is 0 before the parent is laid out.
        int labelW = (listType == 1)
                ? GlobalSettings.defaultFont.getSize() * 4
                : (int)(parentPanel.getWidth() * 0.5);
        heatLabel.setPreferredSize(new Dimension(labelW, GlobalSettings.defaultFont.getSize() * 3));
        heatLabel.setMaximumSize  (new Dimension(labelW, GlobalSettings.defaultFont.getSize() * 10));
        leftPanel.add(heatLabel);

        // ── Tooltip ──
        if (heat.timestamp > 0) {
            LocalDateTime ldt = Instant.ofEpochMilli(heat.timestamp)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();

            // The start time is shown in the system default zone as day.month
            // hours:minutes:seconds:milliseconds.
            String tip = heat.heatID + " | Start: " + ldt.format(DateTimeFormatter.ofPattern("dd.MM HH:mm:ss:SSS"));
            if (heat instanceof LiveHeatStruct lhs) {
                // Source and offset are appended only when they are set (non-blank and non-zero).
                if (!lhs.startSource.isBlank())        tip += "  |  Source: " + lhs.startSource;
                if (lhs.startOffset != 0)      tip += "  |  Offset: " + lhs.startOffset + "ms";
            }
            row.setToolTipText(tip);
        }

        // ── Live elapsed timer (live list only) ──
        if (listType == 1 && heat.timestamp > 0 && heat instanceof LiveHeatStruct lhs) {
            JLabel timerLabel = new JLabel(formatElapsed(lhs.timestamp, lhs.startOffset));
            timerLabel.setPreferredSize(new Dimension(
                    GlobalSettings.defaultFont.getSize() * 6, GlobalSettings.defaultFont.getSize() * 3));
            leftPanel.add(timerLabel);

            // The Swing Timer fires every 1000 ms on the event thread, and each rebuild of the
            // live panel creates a new timer per row.
            Timer liveTimer = new Timer(1000, e ->
                    timerLabel.setText(formatElapsed(lhs.timestamp, lhs.startOffset)));
            liveTimer.start();

            // Stop the timer when this row is removed from the component hierarchy.
            row.addHierarchyListener(e -> {
                // removeAll clears the row's parent, which fires PARENT_CHANGED with a null
                // parent; without this stop the timer would keep running and holding the label.
                if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0
                        && row.getParent() == null) {
                    liveTimer.stop();
                }
            });
        }

        // ── Remove / action button ──
        rightPanel.add(buildRemoveButton(heat, i, listType, removeBtnText));

        row.add(leftPanel,  BorderLayout.WEST);
        row.add(rightPanel, BorderLayout.EAST);

        // ── Alternating / highlighted background ──
        if (i == 0 && listType != 2) {
            row.setBackground(UIManager.getColor("Button.focusedBorderColor"));
        } else if (i % 2 == 1) {
            row.setBackground(UIManager.getColor("Slider.trackColor"));
        }

        return row;
    }

    private JSpinner buildReorderSpinner(HeatStruct heat, int i,
                                          LinkedList<? extends HeatStruct> list, int listType) {
        // With step -1 the up arrow lowers the index, moving the heat toward the front, and the
        // range 0 to size-1 keeps it inside the list; the hidden text field leaves only the
        // arrows.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(i, 0, list.size() - 1, -1));
        spinner.setEditor(new JSpinner.DefaultEditor(spinner) {{
            getTextField().setVisible(false);
            getTextField().setPreferredSize(new Dimension(0, 0));
        }});
        spinner.setPreferredSize(new Dimension((int)(GlobalSettings.defaultFont.getSize() * 2.85), GlobalSettings.defaultFont.getSize() * 3));
        spinner.setMaximumSize  (new Dimension((int)(GlobalSettings.defaultFont.getSize() * 2.85), -1));
        spinner.addChangeListener(e -> {
            // i, list and heat are fixed when the row is built, and the following updateIndex
            // rebuilds the rows, so every spinner sees current indices.
            int newIndex = (Integer) spinner.getValue();
            reorderList(list, i, newIndex, heat);
            GlobalVar.fineLineGui.updateIndex(listType);
        });
        return spinner;
    }

    /**
     * Removes the entry at from and inserts item at to: [A,B,C] moved from 2 to 1 becomes [A,C,B].
     * The cast is needed because a wildcard list cannot accept add.
     */
    private static <T extends HeatStruct> void reorderList(
            LinkedList<? extends HeatStruct> list, int from, int to, HeatStruct item) {
        list.remove(from);
        @SuppressWarnings("unchecked")
        LinkedList<HeatStruct> m = (LinkedList<HeatStruct>) list;
        m.add(to, item);
    }

    private JButton buildOpenResultButton(LiveHeatStruct heat) {
        OtherManagement om = new OtherManagement();
        JButton btn = new JButton(">");
        // The ">" text is overlaid by an icon applied through OtherManagement.
        om.applyIcon(btn, "main/resources/square-arrow-out-up-right.png", UIManager.getColor("Button.foreground"));
        btn.addActionListener(e -> openFinishedHeat(heat));
        return btn;
    }

    private void openFinishedHeat(LiveHeatStruct heat) {
        // A future exists only while the zip for this uniqueID is running, because the zip thread
        // removes it when done.
        CompletableFuture<Void> pending = zipFutures.get(heat.uniqueID);

        if (pending != null) {
            AppLogger.info("openFinishedHeat: zip still in progress for "
                           + heat.heatID + " — queuing open after completion");

            // The row is removed at once, so the heat cannot be opened twice while its zip is
            // still running.
            GlobalVar.finishedHeatList.remove(heat);
            GlobalVar.fineLineGui.updateIndex(2);

            File selectedFile = new File(GlobalSettings.mainFolderPath,
                                        heat.label() + "-" + heat.uniqueID + ".flheat");

            // The callback runs on the thread that completes the future, or immediately here if it
            // is already done, so the error dialog is moved to the event thread and openResultFile
            // may run off it.
            pending.whenComplete((v, ex) -> {
                if (ex != null) {
                    AppLogger.error("openFinishedHeat: zip failed for " + heat.heatID, ex);
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                            GlobalVar.fineLineGui.getPanel(),
                            "Failed to save heat \"" + heat.heatID + "\" before opening results.\n"
                                    + "The result file may be incomplete.",
                            "Save Failed",
                            JOptionPane.ERROR_MESSAGE));
                    return;
                }
                openResultFile(selectedFile);
            });
            return;
        }

        File selectedFile = new File(GlobalSettings.mainFolderPath,
                heat.label() + "-" + heat.uniqueID + ".flheat");

        // Without a pending zip and without the archive, the heat stays in the finished list and
        // only an error is shown.
        if (!selectedFile.exists()) {
            AppLogger.error("openFinishedHeat: result file not found: "
                            + selectedFile.getAbsolutePath());
            JOptionPane.showMessageDialog(GlobalVar.fineLineGui.getPanel(),
                    "Result file not found:\n" + selectedFile.getAbsolutePath(),
                    "File Not Found",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        GlobalVar.finishedHeatList.remove(heat);
        GlobalVar.fineLineGui.updateIndex(2);
        openResultFile(selectedFile);
    }

    /**
     * Programmatically opens the most recently finished heat, identical to pressing
     * the ">" button on the latest row of the finished-heat list.
     */
    public void openLatestFinishedResult() {
        if (GlobalVar.finishedHeatList.isEmpty()) return;
        // Promotions append with addLast, so the last entry is the most recently finished heat;
        // entries inserted at the front by addToListOnly are not reached here.
        openFinishedHeat(GlobalVar.finishedHeatList.getLast());
    }

    private static void openResultFile(File selectedFile) {
        // With a result manager still alive, 0 is offered to its command queue and a virtual
        // thread waits for that thread to end, so the new ResultManager starts only after the old
        // one has ended.
        if (GlobalVar.resultManagerThread != null && GlobalVar.resultManagerThread.isAlive()) {
            GlobalVar.resultCmdQueue.offer(0);
            Thread.ofVirtual().start(() -> {
                try {
                    GlobalVar.resultManagerThread.join();
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored, but the new result manager is still started.
                    Thread.currentThread().interrupt();
                    AppLogger.warn("openResultFile: interrupted while waiting for ResultManager to stop");
                }
                startResultManager(selectedFile);
            });
        } else {
            // With no live result manager thread, the new one is started from the current thread
            // at once.
            startResultManager(selectedFile);
        }
    }

    private JButton buildRemoveButton(HeatStruct heat, int i, int listType, String removeBtnText) {
        OtherManagement om = new OtherManagement();
        JButton btn = new JButton(removeBtnText);

        switch (listType) {
            case 0 ->      om.applyIcon(btn, "main/resources/trash.png", UIManager.getColor("Button.foreground"));
            case 1 ->      om.applyIcon(btn, "main/resources/octagon-minus.png", UIManager.getColor("Button.foreground"));
            case 2 -> {
                om.applyIcon(btn, "main/resources/arrow-down.png", UIManager.getColor("Button.foreground"));
            }
        }

        btn.addActionListener(e -> {
            switch (listType) {
                case 0 -> {
                    int choice = JOptionPane.showConfirmDialog(btn,
                            "Delete heat \"" + heat.heatID + "\" from the ready list?",
                            "Confirm Delete",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    // Choosing No or closing the dialog leaves the heat untouched.
                    if (choice != JOptionPane.YES_OPTION) return;
                    // The heat itself is removed, as a start during the dialog shifts the list; a
                    // heat started meanwhile keeps its folder. The tmp folder is deleted afterwards
                    // on a virtual thread.
                    if (!GlobalVar.readyHeatList.remove(heat)) return;
                    Thread.ofVirtual().start(() ->
                            deleteDir(new File(GlobalSettings.tmpLocation,
                                   heat.heatID + "_" + heat.uniqueID)));
                    // The refresh runs right away, while the folder deletion may still be in
                    // progress.
                    GlobalVar.fineLineGui.updateIndex(0);
                }
                case 1 -> {
                    int choice = JOptionPane.showConfirmDialog(btn,
                            "Return heat \"" + heat.heatID + "\" to the ready list?",
                            "Confirm Return",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if (choice != JOptionPane.YES_OPTION) return;
                    // The live heat is removed by the row index captured when the row was built.
                    GlobalVar.liveHeatList.remove(i);
                    // The heat goes to the front of the ready list with timestamp 0 and the same
                    // uniqueID, so its folder and JSON are reused and the next start overwrites
                    // their Time and Overlay data.
                    GlobalVar.readyHeatList.addFirst(
                            new HeatStruct(heat.namespace, heat.heatID, heat.uniqueID, 0));
                    GlobalVar.fineLineGui.updateIndex(0);
                    GlobalVar.fineLineGui.updateIndex(1);
                }
                case 2 -> {
                    LiveHeatStruct liveHeat  = (LiveHeatStruct) heat;
                    CompletableFuture<Void> pending = zipFutures.get(liveHeat.uniqueID);

                    if (pending != null) {
                        // Disabling the button stops repeated clicks from queuing more returns
                        // while the zip runs.
                        btn.setEnabled(false);
                        AppLogger.info("buildRemoveButton(2): zip in progress for "
                                       + liveHeat.heatID + " — queuing return after completion");

                        // On this path no confirmation is asked; once the zip ends, the button is
                        // re-enabled and the heat is returned on the event thread unless the zip
                        // failed.
                        pending.whenComplete((v, ex) ->
                            SwingUtilities.invokeLater(() -> {
                                btn.setEnabled(true);
                                if (ex != null) {
                                    AppLogger.error("buildRemoveButton(2): zip failed for "
                                                    + liveHeat.heatID, ex);
                                    JOptionPane.showMessageDialog(GlobalVar.fineLineGui.getPanel(),
                                            "Failed to save heat \"" + liveHeat.heatID + "\" "
                                                    + "before returning it to live.\n"
                                                    + "The result file may be incomplete.",
                                            "Save Failed",
                                            JOptionPane.ERROR_MESSAGE);
                                    return;
                                }
                                performReturnToLive(liveHeat);
                            })
                        );
                        return;
                    }

                    // Confirmation is asked only when no zip is pending for this heat.
                    int choice = JOptionPane.showConfirmDialog(btn,
                            "Return heat \"" + liveHeat.heatID + "\" to the live list?",
                            "Confirm Return",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if (choice != JOptionPane.YES_OPTION) return;
                    performReturnToLive(liveHeat);
                }
            }
        });

        return btn;
    }

    private void performReturnToLive(LiveHeatStruct heat) {
        // The heat itself is removed, as the list may have changed since its row was built; one
        // no longer listed (opened meanwhile) is left where it is. The lists change before the
        // archive's existence is checked.
        if (!GlobalVar.finishedHeatList.remove(heat)) return;
        // The heat goes to the front of the live list, not back to its earlier position.
        GlobalVar.liveHeatList.addFirst(heat);
        GlobalVar.fineLineGui.updateIndex(1);
        GlobalVar.fineLineGui.updateIndex(2);

        File source      = new File(GlobalSettings.mainFolderPath, heat.label() + "-" + heat.uniqueID + ".flheat");
        File destination = new File(GlobalSettings.tmpLocation,    heat.heatID  + "_" + heat.uniqueID);

        // If the archive is missing, the heat stays in the live list and only an error is shown.
        if (!source.exists()) {
            AppLogger.error("performReturnToLive: .flheat file not found: " + source.getAbsolutePath());
            JOptionPane.showMessageDialog(GlobalVar.fineLineGui.getPanel(),
                    "Could not find result file to restore:\n" + source.getAbsolutePath(),
                    "File Not Found",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The archive is unpacked into the heat's temp folder on a virtual thread, so the heat is
        // already listed as live before its files are back.
        Thread.ofVirtual().start(new UnzipTask(source, destination, true));
        AppLogger.info("performReturnToLive: unzipping "
                       + source.getName() + " → " + destination.getName());
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static void startResultManager(File file) {
        // A platform thread is created, and its reference is kept in GlobalVar so openResultFile
        // can offer to its queue and join it later.
        GlobalVar.resultManagerThread = new Thread(new ResultManager(file, true));
        GlobalVar.resultManagerThread.start();
    }

    /**
     * Formats the elapsed time between {@code startMs} and now, adjusted by
     * {@code startOffset}, as "mm:ss".
     */
    private static String formatElapsed(long startMs, long startOffset) {
        long raw = System.currentTimeMillis() - startMs;
        // The offset is added to the raw elapsed time and the result is clamped at 0: 90500 ms
        // elapsed with offset 2000 gives 92500, shown as "01:32", while 1000 ms with offset -3000
        // shows "00:00".
        long adjusted = Math.max(0, raw + startOffset);
        // Minutes are not wrapped into hours, so 3725000 ms gives 62 minutes and 5 seconds,
        // "62:05".
        long m = (adjusted / 60000);
        long s = (adjusted % 60000) / 1000;
        return String.format("%02d:%02d", m, s);
    }

    /**
     * Recursively deletes 'dir' and all its contents. Logs and continues on
     * individual delete failures rather than aborting the walk.
     */
    void deleteDir(File dir) {
        // Null or missing paths do nothing.
        if (dir == null || !dir.exists()) return;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            // Files.walk lists a directory before its contents, and reversed natural Path order
            // places "dir/a/f" before "dir/a", so files are deleted before their parent
            // directories.
            walk.sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach(f -> {
                    if (!f.delete())
                        AppLogger.warn("deleteDir: could not delete: " + f);
                });
        } catch (IOException e) {
            // A failed walk is logged, and anything already deleted stays deleted.
            AppLogger.error("deleteDir: failed for " + dir.getAbsolutePath(), e);
        }
    }

    /**
     * Derives the next heat ID for the auto-heat sequence.
     *
     * <p>Priority:
     * <ol>
     *   <li>Exact match in 'GlobalSettings.heatSequenceRules'</li>
     *   <li>Numeric-suffix rule match (prefix + digit-string look-up)</li>
     *   <li>Auto-increment fallback</li>
     * </ol>
     */
    public String getNextHeatOnAuto(String input) {
        // An exact rule wins over any numeric handling, for example a rule mapping "Final" to
        // "Semi".
        if (GlobalSettings.heatSequenceRules.containsKey(input))
            return GlobalSettings.heatSequenceRules.get(input);

        // The lazy prefix and greedy digits split off all trailing digits: "Heat07" gives prefix
        // "Heat" and digits "07".
        Matcher m = Pattern.compile("^(.*?)(\\d+)$").matcher(input);
        if (m.matches()) {
            String prefix  = m.group(1);
            String numStr  = m.group(2);

            // A digit rule applies only with a non-empty prefix: a rule mapping "07" to "10" turns
            // "Heat07" into "Heat10", zero-padded to the width of the original digits.
            if (!prefix.isEmpty() && GlobalSettings.heatSequenceRules.containsKey(numStr)) {
                String nextNum = GlobalSettings.heatSequenceRules.get(numStr);
                return prefix + String.format("%0" + numStr.length() + "d",
                        Integer.parseInt(nextNum));
            }
            // Without a rule the number is incremented and padded to at least the old width:
            // "Heat07" becomes "Heat08", "Heat99" becomes "Heat100", and a bare "12" becomes "13".
            int num = Integer.parseInt(numStr) + 1;
            return prefix + String.format("%0" + numStr.length() + "d", num);
        }
        // An ID with no trailing digits gets "1" appended, so "Final" becomes "Final1".
        return input + "1";
    }
}
