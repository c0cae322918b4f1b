import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Dialog;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;
import java.util.zip.CRC32;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

// ─────────────────────────────────────────────────────────────────────────────
//  ResultManager
//
//  Manages a single result archive for the duration it is open in the workflow.
//
//  Concurrency model:
//    run() extracts the archive, loads metadata and videos, then runs the
//    command loop. All GUI work is initiated via SwingUtilities.invokeAndWait/invokeLater.
//
//  Command values taken from GlobalVar.resultCmdQueue:
//    0    — close: stop grabbers, zip, clear the result pane
//    1    — decode and display the frame at GlobalVar.currentFrame
//    2    — export results to CSV files (rules from ExportRules field)
//    3    — close, then return the heat to the Queue list
//    4    — shift all result timestamps by the offset delta
//    5    — remove all boat results from the heat
//    6    — open ExtraResultSettingsGui, save results on close
//    10   — move to the result at GlobalVar.pendingSnapResultIndex
//    >=100  → add/assign time: command = 100 + boatID; existing → overwrite dialog
//    <=-100 → remove: command = -100 - boatID
//
//  Consistency notes:
//    · convert() and getFrame() are called only on the command-loop thread.
//    · outDir is a local variable captured by lambdas — safe across threads.
//    · openGrabbers() spawns one virtual thread per video — all open in ~1 video read-time.
// ─────────────────────────────────────────────────────────────────────────────
public class ResultManager implements Runnable {

    //  Tunables

    /** Grabber open retry count. getFrame() does NOT call open()/close() per frame. */
    private static final int    GRABBER_RETRIES    = 3;

    private static final String EXPORT_FILE_PREFIX = "FLexport";

    //  State

    private final File                      file;
    /**
     * This list is index-aligned with recordingList once openGrabbers() fills it. A slot holds
     * null for a segment with no frames.
     */
    private final List<FFmpegFrameGrabber>  grabbers = new ArrayList<>();

    // ── Seek-drift detection ──────────────────────────────────────────────
    /**
     * Per-grabber frame-request history used to detect seek drift.
     *
     * FFmpeg can land a few frames after a requested timestamp, depending on
     * keyframe spacing and GOP structure. getFrame() logs the gap between the
     * frame that was requested and the frame that was actually decoded.
     *
     * Indexed by grabber list index (same as grabbers). -1 = no frame requested yet.
     */
    private int[] lastRequestedFrame;
    /**
     * Both arrays stay null until openGrabbers() succeeds.
     */
    private int[] lastActualFrame;

    // ── Ghost-frame detection ─────────────────────────────────────────────
    /**
     * Monotonically increasing counter for getFrame() calls. Used only to tag
     * log messages so consecutive or interleaved calls can be distinguished.
     */
    private long grabCallSeq = 0;

    /**
     * Display-level ghost-frame tracking.
     *
     * A newly opened grabber can return stale buffers that are byte-identical
     * to the last frame shown from the previous grabber.
     *
     * getFrame() compares the content hash of every frame it returns. If the
     * frame comes from a different grabber than the last successful frame and
     * the data is byte-identical, the frame is treated as stale and discarded
     * with a WARN log instead of rendered.
     */
    private boolean hasShownAnyFrame    = false;
    /**
     * -1 means no frame shown yet; the value is meaningful only while hasShownAnyFrame is true.
     */
    private int     lastShownVideoIdx   = -1;
    private long    lastShownFrameHash  = 0L;

    /** Number of additional attempts allowed when getFrameOnce() returns no frame. */
    private static final int GHOST_FRAME_RETRIES = 2;

    // ── Last real displayed-frame time cache ─────────────────────────────────
    private int  lastRealTimeFrameIndex = -1;
    /**
     * This cache is valid only while GlobalVar.currentFrame equals lastRealTimeFrameIndex.
     */
    private long lastRealTimeMs         = 0L;

    // ── Result offset state ───────────────────────────────────────────────────
    /**
     * Start offset parsed from the heat data file's "Time.startOffset".
     * Added to every displayed and stored time while applyStartOffset is true.
     */
    private long    startOffset      = 0L;
    /**
     * true when the start offset is applied. Causes effectiveOffset() to include startOffset.
     */
    private boolean applyStartOffset = false;

    /**
     * Effective total offset applied to every raw frame time shown to the user.
     * = GlobalVar.currentOffsetMs (user-adjustable) + startOffset (if applyStartOffset)
     */
    private long effectiveOffset() {
        // Example: currentOffsetMs -200 with startOffset 1,500 gives 1,300 when applied and -200
        // when not.
        return GlobalVar.currentOffsetMs + (applyStartOffset ? startOffset : 0L);
    }

    /**
     * true when this result was opened from the Queue list; enables the return button
     * in the result pane. false for explicitly opened results.
     */
    private final boolean fromQueue;

    //  Constructor
    public ResultManager(File file) { this(file, false); }
    public ResultManager(File file, boolean fromQueue) {
        this.file      = file;
        this.fromQueue = fromQueue;
    }

    //  Lifecycle

    @Override
    public void run() {
        // --- Validate archive file ---
        if (!file.exists()) {
            showError("Result file not found",
                "Could not locate:\n" + file.getAbsolutePath());
            return;
        }

        // --- Extract into workspace ---
        File outDir = new File(GlobalSettings.tmpLocation + "/result_" + (new Random().nextInt(900_000) + 100_000));
        // Call UnzipTask synchronously.
        new UnzipTask(file, outDir, false).run();

        // UnzipTask reports nothing back, so the directory's existence is the only success check.
        if (!outDir.exists()) {
            showError("Unzip failed",
                "Failed to extract result archive.\nSource: " + file.getAbsolutePath());
            return;
        }

        // --- Java2DFrameConverter is not thread-safe; used only
        //     on this thread (the command loop thread) throughout ---
        Java2DFrameConverter converter = new Java2DFrameConverter();

        // --- Locate the single .json file inside the extracted archive ---
        File[] jsonCandidates = outDir.listFiles((d, name) -> name.endsWith(".json"));
        // listFiles is not recursive, so only top-level .json files count. null means outDir could
        // not be listed.
        if (jsonCandidates == null || jsonCandidates.length != 1) {
            deleteExtractedDir(outDir);
            showError("Corrupt result file",
                "Expected exactly one metadata file in archive, found "
                + (jsonCandidates == null ? 0 : jsonCandidates.length)
                + ": " + file.getName());
            return;
        }

        File jsonInExtracted = jsonCandidates[0];

        // --- Read and parse everything from the metadata file ---
        ObjectNode doc = GlobalVar.store.read(jsonInExtracted);
        // An empty document is handled like a missing file. The extracted directory is removed
        // before the dialog is shown.
        if (doc.isEmpty()) {
            deleteExtractedDir(outDir);
            showError("Corrupt result file",
                "Heat data file not found or empty:\n" + jsonInExtracted.getAbsolutePath());
            return;
        }
        // This value is used both for this.startOffset and for the heat struct. Missing fields
        // default to 0 and "".
        long   docStartOffset = doc.path("Time").path("startOffset").asLong(0L);
        String startSource    = doc.path("Time").path("startSource").asText("");

        // --- Parse "Time" section ---
        this.startOffset      = docStartOffset;
        this.applyStartOffset = doc.path("Time").path("applyStartOffset").asBoolean(false);
        AppLogger.info("ResultManager: startOffset=" + this.startOffset
            + " applyStartOffset=" + this.applyStartOffset);
        LiveHeatStruct hs = new LiveHeatStruct(
            doc.path("General").path("namespace").asText(""),
            doc.path("General").path("heatID").asText(""),
            doc.path("General").path("uniqueID").asInt(0),
            doc.path("Time").path("startTime").asLong(0L),
            docStartOffset,
            startSource
        );

        // --- Parse "Overlay" section ---
        JsonNode overlayNode = doc.path("Overlay");
        JsonNode startLineNode = overlayNode.path("StartLine");
        PointF lineA = new PointF(
                (float) startLineNode.path("lineA").path("x").asDouble(0),
                (float) startLineNode.path("lineA").path("y").asDouble(0));
        PointF lineB = new PointF(
                (float) startLineNode.path("lineB").path("x").asDouble(0),
                (float) startLineNode.path("lineB").path("y").asDouble(0));
        int firstLane = overlayNode.path("firstLane").asInt(0);
        boolean lanesFlipped = overlayNode.path("lanesFlipped").asBoolean(false);

        List<PointF> labelPoints = new ArrayList<>();
        for (JsonNode p : overlayNode.path("Points")) {
            labelPoints.add(new PointF(
                    (float) p.path("x").asDouble(0),
                    (float) p.path("y").asDouble(0)));
        }

        // --- Parse "Recordings" section (FPS embedded per entry) ---
        List<RecordingStruct> recordingList = new ArrayList<>();
        for (JsonNode r : doc.path("Recordings")) {
            int  fps  = r.path("fps").asInt(0);
            long time = r.path("time").asLong(0L);
            // fps is a divisor in every frame/time conversion, so zero or negative aborts the
            // open. frames starts at 0 and is filled in by openGrabbers().
            if (fps <= 0) {
                deleteExtractedDir(outDir);
                showError("Corrupt result file",
                    "A recording entry has invalid FPS (" + fps + ").");
                return;
            }
            int rot  = r.path("rotation").asInt(0);
            int srcW = r.path("srcW").asInt(0);
            int srcH = r.path("srcH").asInt(0);
            int cx   = r.path("cropX").asInt(0);
            int cy   = r.path("cropY").asInt(0);
            int cW   = r.path("cropW").asInt(0);
            int cH   = r.path("cropH").asInt(0);
            recordingList.add(new RecordingStruct(time, fps, 0, rot, srcW, srcH, cx, cy, cW, cH));
        }

        // Propagate crop zoom to the overlay panel
        AppLogger.info("ResultManager: loaded " + recordingList.size() + " recording(s)");
        // Only the first recording's crop drives the zoom and the overlay remap; crops of later
        // recordings are not consulted.
        float storedCropZoom = 1f;
        if (!recordingList.isEmpty()) {
            RecordingStruct firstRecording = recordingList.get(0);
            storedCropZoom = firstRecording.getCropZoom();
            if (firstRecording.needsTransform()) {
                AppLogger.info("ResultManager: remapping overlay points for crop "
                    + firstRecording.cropW + "x" + firstRecording.cropH
                    + " at (" + firstRecording.cropX + "," + firstRecording.cropY + ")");
                lineA = firstRecording.transformPoint(lineA);
                lineB = firstRecording.transformPoint(lineB);
                List<PointF> transformed = new ArrayList<>(labelPoints.size());
                for (PointF p : labelPoints) transformed.add(firstRecording.transformPoint(p));
                labelPoints = transformed;
            }
        }
        final float finalStoredCropZoom = storedCropZoom;
        // This is posted before the empty check, so the zoom is set, at 1, even when the result
        // has no recordings.
        SwingUtilities.invokeLater(() ->
            GlobalVar.resultOverlayPanel.setCropZoom(finalStoredCropZoom));

        // --- Guard: reject a result with no video segments ---
        if (recordingList.isEmpty()) {
            AppLogger.warn("ResultManager: no recording entries — nothing to show");
            // No grabbers were opened, so only the archive is zipped, with deleteAfter true as on
            // close. The saved offset is not restored on this path.
            asyncZip(outDir, file, true);
            resetGlobalFrameCounters();
            SwingUtilities.invokeLater(() -> {
                GlobalVar.fineLineGui.updateResultsSlider();
                GlobalVar.fineLineGui.updateHeatResultInfo(null, true);
                GlobalVar.fineLineGui.setResultImage(null);
                GlobalVar.fineLineGui.updateResultsList(null);
                GlobalVar.fineLineGui.setExportAndCloseBtn(false);
                GlobalVar.fineLineGui.setReturnBtn(false);
            });
            return;
        }

        // --- Parse "Results" section and restore last-written offset ---
        List<ResultStruct> resultList = new ArrayList<>();
        // Stored result times already include this offset. It is restored as the current value,
        // and no result is shifted on load.
        long savedOffset = doc.path("Time").path("offsetTime").asLong(0L);
        GlobalVar.currentOffsetMs = savedOffset;
        SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.setOffsetField(savedOffset));
        for (JsonNode r : doc.path("Results")) {
            resultList.add(new ResultStruct(r.path("id").asInt(0), r.path("time").asLong(0L)));
        }
        // Results stay sorted by time after every change. pendingSnapResultIndex and the list
        // passed to the GUI follow this order.
        resultList.sort(Comparator.comparingLong(p -> p.time));
        AppLogger.info("ResultManager: loaded " + resultList.size() + " result(s)");

        // --- Open all FFmpeg grabbers concurrently ---
        if (!openGrabbers(recordingList, hs, outDir)) {
            deleteExtractedDir(outDir);
            showError("Failed to open video",
                "One or more video files could not be opened after "
                + GRABBER_RETRIES + " attempts.\n"
                + "See the application log for details.\n"
                + "The archive has not been modified.");
            return;
        }

        // --- Sum all segment frame counts surviving the grabber-open step ---
        // openGrabbers() zeroes out frames for segments that turned out empty;
        // maxFrame must match the frames actually available so the
        // seek slider and getFrame() stay consistent with what is openable.
        int surviving = 0;
        // Example: segments of 100, 0 and 50 frames give maxFrame 150.
        for (RecordingStruct r : recordingList) surviving += r.frames;
        GlobalVar.maxFrame      = surviving;
        GlobalVar.currentFrame  = 0;
        GlobalVar.resultPlaybackFps = recordingList.isEmpty() ? 30 : recordingList.get(0).fps;

        // --- Compute result aspect ratio from first recording crop (or source) ---
        if (!recordingList.isEmpty()) {
            RecordingStruct firstRecording = recordingList.get(0);
            // Crop size wins over source size; 1280×720 gives about 1.778. If neither is set,
            // resultAspectRatio keeps its previous value.
            int aW = firstRecording.cropW > 0 ? firstRecording.cropW : (firstRecording.srcW > 0 ? firstRecording.srcW : 0);
            int aH = firstRecording.cropH > 0 ? firstRecording.cropH : (firstRecording.srcH > 0 ? firstRecording.srcH : 0);
            if (aW > 0 && aH > 0) {
                GlobalVar.resultAspectRatio = (float) aW / aH;
                AppLogger.info("ResultManager: result AR = "
                    + aW + "x" + aH + " (" + GlobalVar.resultAspectRatio + ")");
            }
        }

        // --- Update GUI: slider range, result pane buttons, initial info ---
        List<Integer> highlighted = toIdList(resultList);
        // These copies are needed because lineA, lineB and labelPoints are reassigned above, and
        // lambdas may capture only effectively final locals.
        // A copy, as the command loop below changes resultList while the EDT builds its rows.
        final List<ResultStruct> fResults      = List.copyOf(resultList);
        final PointF         finalLineA        = lineA;
        final PointF         finalLineB        = lineB;
        final List<PointF>   finalLabelPoints  = labelPoints;
        SwingUtilities.invokeLater(() -> {
            GlobalVar.fineLineGui.updateResultPaneSize();
            GlobalVar.fineLineGui.updateResultsList(fResults);
            GlobalVar.fineLineGui.toggleResultButtons(true);
            GlobalVar.fineLineGui.updateResultsSlider();
            GlobalVar.fineLineGui.updateHeatResultInfo(hs, false);
            GlobalVar.fineLineGui.moveToTabbedIndex(1);   // show result tab
            GlobalVar.fineLineGui.setExportAndCloseBtn(true);   // enable export button
            GlobalVar.fineLineGui.setReturnBtn(fromQueue);       // return button only when opened from the queue
            // sync lane switch, then show overlay if enabled
            GlobalVar.fineLineGui.resultLaneSwitch(GlobalSettings.isLineShown);
            GlobalVar.resultOverlayPanel.repaintOverlay(
                GlobalSettings.isLineShown,
                finalLineA, finalLineB,
                finalLabelPoints, firstLane, highlighted, lanesFlipped);
        });

        // --- Display frame 0 ---
        GlobalVar.requestShowFrame();

        // --- Command loop: block until commands arrive ---
        commandLoop(converter, hs, jsonInExtracted,
                    recordingList, resultList, outDir,
                    lineA, lineB, labelPoints, firstLane, lanesFlipped);
    }

    /**
     * Runs until close, return-to-queue or interrupt. Fixed codes are matched before the ranges,
     * so 7–9, 11–99 and −99 to −1 reach the warning. A handler exception is logged, and the loop
     * waits for the next command.
     */
    private void commandLoop(
            Java2DFrameConverter converter,
            LiveHeatStruct hs,
            File jsonInExtracted,
            List<RecordingStruct> recordingList,
            List<ResultStruct> resultList,
            File outDir,
            PointF lineA, PointF lineB,
            List<PointF> labelPoints, int firstLane, boolean lanesFlipped) {

        while (true) {
            try {
                int cmd = GlobalVar.resultCmdQueue.take();

                // ── CLOSE ─────────────────────────────────────────────────────
                if (cmd == 0) {
                    handleClose(hs, outDir, recordingList);
                    return;
                }

                // ── SHOW FRAME ────────────────────────────────────────────────
                if (cmd == 1) {
                    GlobalVar.clearShowFramePending();
                    handleShowFrame(converter, hs, recordingList);
                    continue;
                }

                // ── EXPORT ────────────────────────────────────────────────────
                if (cmd == 2) {
                    handleExport(hs, resultList, jsonInExtracted);
                    continue;
                }

                // ── RETURN TO QUEUE ───────────────────────────────────────────
                if (cmd == 3) {
                    // Close runs first so the grabbers are stopped and the final zip is requested
                    // before the heat goes back to the queue.
                    handleClose(hs, outDir, recordingList);
                    handleReturnToQueue(hs);
                    return;
                }

                // ── OFFSET CHANGE ─────────────────────────────────────────────
                if (cmd == 4) {
                    handleOffsetChange(jsonInExtracted, resultList,
                            recordingList, hs, lineA, lineB, labelPoints, firstLane, lanesFlipped);
                    continue;
                }

                // ── REMOVE ALL ────────────────────────────────────────────────
                if (cmd == 5) {
                    handleRemoveAllResults(jsonInExtracted, resultList, hs,
                            lineA, lineB, labelPoints, firstLane, lanesFlipped, outDir);
                    continue;
                }

                // ── OPEN EXTRA RESULT SETTINGS ────────────────────────────────
                if (cmd == 6) {
                    handleOpenExtraSettings(jsonInExtracted, resultList,
                            recordingList, hs, lineA, lineB, labelPoints, firstLane, lanesFlipped);
                    continue;
                }

                // ── SNAP TO RESULT ────────────────────────────────────────────
                if (cmd == 10) {
                    handleSnapToResult(resultList, recordingList, hs);
                    continue;
                }

                // ── ADD ───────────────────────────────────────────────────────
                if (cmd >= 100) {
                    // The boat id is cmd − 100: boat 0 is 100, boat 12 is 112.
                    handleAddResult(cmd, jsonInExtracted, resultList, recordingList,
                            hs, lineA, lineB, labelPoints, firstLane, lanesFlipped, outDir);
                    continue;
                }

                // ── REMOVE ────────────────────────────────────────────────────
                if (cmd <= -100) {
                    // The encoding is −100 − id. Boat 3 is −103, decoded in handleRemoveResult()
                    // as −(−103 + 100) = 3.
                    handleRemoveResult(cmd, jsonInExtracted, resultList, hs,
                            lineA, lineB, labelPoints, firstLane, lanesFlipped, outDir);
                    continue;
                }

                AppLogger.warn("commandLoop: unrecognised command value " + cmd + " — ignored");

            } catch (InterruptedException e) {
                // An interrupt exits without zipping or clearing the GUI; only the grabbers are
                // stopped.
                Thread.currentThread().interrupt();
                AppLogger.warn("Command loop interrupted — shutting down gracefully");
                stopAllGrabbers();
                return;
            } catch (Throwable t) {
                AppLogger.error("Unexpected error processing command — loop continues", t);
            }
        }
    }

    //  Command handlers (private)

    // CLOSE
    private void handleClose(HeatStruct hs, File outDir, List<RecordingStruct> recordingList) {
        // Counters are reset before the EDT task runs, so the label below reads currentFrame 0. It
        // shows the cached decoder time if frame 0 was last shown, otherwise the estimate for
        // frame 0.
        resetGlobalFrameCounters();
        stopAllGrabbers();
        asyncZip(outDir, file, true);
        GlobalVar.resultAspectRatio = 0f;
        SwingUtilities.invokeLater(() -> {
            GlobalVar.fineLineGui.updateResultPaneSize();
            GlobalVar.fineLineGui.updateResultsSlider();
            GlobalVar.fineLineGui.updateHeatResultInfo(null, false);
            GlobalVar.fineLineGui.setResultImage(null);
            GlobalVar.fineLineGui.updateResultsList(null);
            GlobalVar.fineLineGui.setExportAndCloseBtn(false);
            GlobalVar.fineLineGui.setReturnBtn(false);
            try {
                long t = currentFrameTimeOrFallback(hs, recordingList);
                GlobalVar.fineLineGui.setFrameLabel(t + effectiveOffset());
            } catch (IllegalArgumentException ignored) {
                GlobalVar.fineLineGui.setFrameLabel(0L);
            }
            GlobalVar.resultOverlayPanel.clearOverlay();
        });
    }

    // SHOW FRAME
    private void handleShowFrame(Java2DFrameConverter converter,
            HeatStruct hs, List<RecordingStruct> recordingList) {
        int frameIdx = GlobalVar.currentFrame;
        // An out-of-range frame is only logged, and the previous image stays.
        int[] map = getVideoIndexAndLocalFrame(recordingList, frameIdx);
        if (map == null) {
            AppLogger.warn("handleShowFrame: frame " + frameIdx
                + " is out of range for " + recordingList.size() + " recording(s)");
            return;
        }
        RecordingStruct vid = recordingList.get(map[0]);

        Frame frame = getFrame(map, vid.fps);
        if (frame == null || frame.image == null) {
            AppLogger.warn("handleShowFrame: getFrame() returned null at global frame "
                + frameIdx + " (video=" + map[0] + " local=" + map[1] + ")");
            return;
        }

        BufferedImage img;
        try {
            AppLogger.debug("handleShowFrame: converting frame " + frameIdx);
            img = converter.convert(frame);
            AppLogger.debug("handleShowFrame: convert complete for frame "
                + frameIdx + " (img=" + (img != null) + ")");
        } catch (Throwable t) {
            AppLogger.error("handleShowFrame: converter threw for frame " + frameIdx
                + " — likely corrupt data in video segment", t);
            return;
        }
        if (img == null) {
            AppLogger.warn("handleShowFrame: Java2DFrameConverter returned null for frame " + frameIdx);
            return;
        }

        // The label uses the decoder's timestamp rather than the index estimate. It is cached so
        // that a result added on this frame stores exactly the time the operator saw, plus
        // effectiveOffset().
        long frameRaw = calcTimeForDecodedFrame(frame, vid, hs.timestamp);
        lastRealTimeFrameIndex = frameIdx;
        lastRealTimeMs         = frameRaw;
        final long displayed   = frameRaw + effectiveOffset();
        // The converter reuses its image for the next frame, so the EDT gets a copy.
        final BufferedImage shownImg = Java2DFrameConverter.cloneBufferedImage(img);
        SwingUtilities.invokeLater(() -> {
            GlobalVar.fineLineGui.setFrameLabel(displayed);
            GlobalVar.fineLineGui.setResultImage(shownImg);
        });
    }

    // RETURN TO QUEUE
    private void handleReturnToQueue(LiveHeatStruct hs) {
        GlobalVar.queueManagement.addToListOnly(hs, 2);
        resetGlobalFrameCounters();
        SwingUtilities.invokeLater(() -> {
            GlobalVar.fineLineGui.updateResultsSlider();
            GlobalVar.fineLineGui.updateHeatResultInfo(null, false);
            GlobalVar.fineLineGui.setResultImage(null);
            GlobalVar.fineLineGui.updateResultsList(null);
            GlobalVar.fineLineGui.setReturnBtn(false);
            GlobalVar.fineLineGui.setExportAndCloseBtn(false);
            GlobalVar.resultOverlayPanel.clearOverlay();
        });
    }

    // ADD RESULT
    private void handleAddResult(int cmd, File jsonInExtracted,
            List<ResultStruct> resultList, List<RecordingStruct> recordingList,
            HeatStruct hs, PointF lineA, PointF lineB, List<PointF> labelPoints,
            int firstLane, boolean lanesFlipped, File outDir) {

        int id = cmd - 100;

        // Derive the boat's result time from the current slider position.
        int[] map = getVideoIndexAndLocalFrame(recordingList, GlobalVar.currentFrame);
        if (map == null) {
            AppLogger.warn("handleAddResult: cannot add result for id=" + id
                + " — current frame " + GlobalVar.currentFrame + " is out of range");
            return;
        }

        // Check for an existing result for this boat and confirm overwrite if enabled.
        ResultStruct existing = resultList.stream().filter(r -> r.id == id)
                .findFirst().orElse(null);
        // Confirmation is asked only when confirmResultOverwrite is on; otherwise an existing
        // result is replaced without asking.
        if (existing != null && GlobalSettings.confirmResultOverwrite) {
            // confirmOverwrite() also returns false on interrupt or dialog error, so those cases
            // leave the result unchanged.
            if (!confirmOverwrite(id, existing.time)) {
                AppLogger.info("handleAddResult: id=" + id + " overwrite declined — no changes made");
                return;
            }
        }

        // If existing result present then replace with new result
        resultList.removeIf(r -> r.id == id);

        // This is the same raw time as the frame label when this frame was the last one shown.
        // Example: raw 12,340 with currentOffsetMs -200 and an applied startOffset of 1,500 stores
        // 13,640.
        long currentTime = currentFrameTimeOrFallback(hs, recordingList);
        long storedTime  = currentTime + effectiveOffset();
        resultList.add(new ResultStruct(id, storedTime));
        resultList.sort(Comparator.comparingLong(p -> p.time));
        AppLogger.info("handleAddResult: id=" + id
            + " rawTime=" + currentTime
            + " effectiveOffset=" + effectiveOffset()
            + " storedTime=" + storedTime);

        // Update results list and redraw overlay marks.
        List<Integer> highlighted = toIdList(resultList);
        List<ResultStruct> shown = List.copyOf(resultList);   // the EDT reads a copy
        SwingUtilities.invokeLater(() -> {
            GlobalVar.fineLineGui.updateResultsList(shown);
            GlobalVar.resultOverlayPanel.repaintOverlay(GlobalSettings.isLineShown,
                lineA, lineB, labelPoints, firstLane, highlighted, lanesFlipped);
        });
        // saveResults() runs before asyncZip(), so the zip started here reads a JSON that already
        // contains this result.
        saveResults(jsonInExtracted, resultList);
        asyncZip(outDir, file, false);
    }

    // Shows a Yes/No overwrite confirmation dialog on the EDT and returns whether the
    // operator chose Yes. Uses invokeAndWait because the caller is not on the EDT.
    private boolean confirmOverwrite(int id, long existingTime) {
        // This stays false unless Yes is chosen; closing the dialog counts as No.
        final AtomicBoolean proceed = new AtomicBoolean(false);
        try {
            SwingUtilities.invokeAndWait(() -> {
                int answer = JOptionPane.showConfirmDialog(
                    GlobalVar.fineLineGui.getPanel(),
                    "#" + id + " already has a result at " + formatTime(existingTime)
                        + ".\nOverwrite it with the current frame's time?",
                    "Overwrite Result",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
                proceed.set(answer == JOptionPane.YES_OPTION);
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            AppLogger.warn("confirmOverwrite: interrupted while waiting for user response");
        } catch (Exception e) {
            AppLogger.error("confirmOverwrite: unexpected error showing confirmation dialog", e);
        }
        return proceed.get();
    }

    // SNAP TO RESULT
    private void handleSnapToResult(List<ResultStruct> resultList,
            List<RecordingStruct> recordingList, HeatStruct hs) {

        // This is an index into resultList, which is sorted by time.
        int idx = GlobalVar.pendingSnapResultIndex;
        if (idx < 0 || idx >= resultList.size()) {
            AppLogger.warn("handleSnapToResult: index " + idx + " out of range");
            return;
        }

        // Convert the stored (offset-adjusted) result time back to the raw camera-clock time.
        long resultTime = resultList.get(idx).time;
        // This is the inverse of handleAddResult(). Subtracting effectiveOffset() recovers the raw
        // time, e.g. stored 13,640 with an effective offset of 1,300 gives 12,340.
        long rawTime    = resultTime - effectiveOffset();

        // Walk recordingList to find which video contains rawTime and map to a global frame.
        int  globalFrame = 0;
        int  accumulated = 0;
        boolean found    = false;
        for (RecordingStruct vid : recordingList) {
            long vidStartRaw = vid.time - hs.timestamp;
            // The end time comes from frame count and fps. 250 frames at 25 fps starting 5,000 ms
            // after the heat start cover 5,000–15,000 ms inclusive. The first video whose range
            // contains rawTime wins.
            long vidEndRaw   = vidStartRaw + (long)(vid.frames * 1000.0 / vid.fps);
            if (rawTime >= vidStartRaw && rawTime <= vidEndRaw) {
                // 7,000 ms in that video gives (7,000 − 5,000) × 25 / 1000 = frame 50, truncated
                // toward zero.
                int localFrame = (int)((rawTime - vidStartRaw) * vid.fps / 1000.0);
                // localFrame can reach vid.frames at the inclusive end. The min keeps it on this
                // video's last frame, as getVideoIndexAndLocalFrame() maps the index after it to
                // the next video.
                globalFrame = accumulated + Math.min(localFrame, Math.max(0, vid.frames - 1));
                found = true;
                break;
            }
            accumulated += vid.frames;
        }
        if (!found) {
            AppLogger.warn("handleSnapToResult: could not map time " + rawTime + " to a frame");
            return;
        }

        // Move the slider and trigger a normal frame display.
        GlobalVar.currentFrame = globalFrame;
        SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.updateResultsSlider());
        GlobalVar.requestShowFrame();
    }

    // REMOVE RESULT
    private void handleRemoveResult(int cmd, File jsonInExtracted,
            List<ResultStruct> resultList, HeatStruct hs,
            PointF lineA, PointF lineB, List<PointF> labelPoints,
            int firstLane, boolean lanesFlipped, File outDir) {

        int targetId = -(cmd + 100);

        int index = IntStream.range(0, resultList.size())
            .filter(i -> resultList.get(i).id == targetId)
            .findFirst().orElse(-1);

        // Saving and zipping still run when the id is absent.
        if (index == -1) {
            AppLogger.warn("handleRemoveResult: id=" + targetId + " not found in results list — nothing removed");
        } else {
            resultList.remove(index);
            resultList.sort(Comparator.comparingLong(p -> p.time));
            AppLogger.info("handleRemoveResult: removed id=" + targetId);
        }

        List<Integer> highlighted = toIdList(resultList);
        List<ResultStruct> shown = List.copyOf(resultList);   // the EDT reads a copy
        SwingUtilities.invokeLater(() -> {
            GlobalVar.fineLineGui.updateResultsList(shown);
            GlobalVar.resultOverlayPanel.repaintOverlay(GlobalSettings.isLineShown,
                lineA, lineB, labelPoints, firstLane, highlighted, lanesFlipped);
        });
        saveResults(jsonInExtracted, resultList);
        asyncZip(outDir, file, false);
    }

    // REMOVE ALL
    private void handleRemoveAllResults(File jsonInExtracted, List<ResultStruct> resultList,
            HeatStruct hs, PointF lineA, PointF lineB, List<PointF> labelPoints,
            int firstLane, boolean lanesFlipped, File outDir) {

        // An already empty list is still saved and zipped.
        if (resultList.isEmpty()) {
            AppLogger.warn("handleRemoveAllResults: results list is already empty — nothing removed");
        } else {
            int count = resultList.size();
            resultList.clear();
            AppLogger.info("handleRemoveAllResults: removed all " + count + " result(s)");
        }

        List<Integer> highlighted = toIdList(resultList);
        List<ResultStruct> shown = List.copyOf(resultList);   // the EDT reads a copy
        SwingUtilities.invokeLater(() -> {
            GlobalVar.fineLineGui.updateResultsList(shown);
            GlobalVar.resultOverlayPanel.repaintOverlay(GlobalSettings.isLineShown,
                lineA, lineB, labelPoints, firstLane, highlighted, lanesFlipped);
        });
        saveResults(jsonInExtracted, resultList);
        asyncZip(outDir, file, false);
    }

    // OFFSET CHANGE
    private void handleOffsetChange(File jsonInExtracted,
            List<ResultStruct> resultList, List<RecordingStruct> recordingList, HeatStruct hs,
            PointF lineA, PointF lineB, List<PointF> labelPoints,
            int firstLane, boolean lanesFlipped) {

        long oldEff = GlobalVar.currentOffsetMs;
        long newOffset = GlobalVar.pendingOffsetMs;
        // Only the change is applied to stored times, so each result keeps its raw camera time.
        // Moving from 0 to 250 adds 250 to every result.
        long deltaMs  = newOffset - oldEff;
        // This is updated before saveResults(), so the persisted offsetTime matches the shifted
        // results.
        GlobalVar.currentOffsetMs = newOffset;
        AppLogger.info("handleOffsetChange: currentOffsetMs "
            + oldEff + " → " + newOffset
            + " (delta=" + deltaMs + "ms)"
            + " startOffset=" + startOffset
            + " applyStartOffset=" + applyStartOffset
            + " effectiveOffset=" + effectiveOffset()
            + " across " + resultList.size() + " result(s)");

        // Shift every stored result time by the change in the offset.
        for (int i = 0; i < resultList.size(); i++) {
            ResultStruct r = resultList.get(i);
            // Each entry is replaced with a new ResultStruct rather than changed in place. A
            // List.copyOf snapshot held by a running export therefore keeps the times it was taken
            // with.
            resultList.set(i, new ResultStruct(r.id, r.time + deltaMs));
        }
        resultList.sort(Comparator.comparingLong(p -> p.time));

        long frameTimeRaw = currentFrameTimeOrFallback(hs, recordingList);
        final long displayed = frameTimeRaw + effectiveOffset();
        List<Integer> highlighted = toIdList(resultList);
        List<ResultStruct> shown = List.copyOf(resultList);   // the EDT reads a copy
        SwingUtilities.invokeLater(() -> {
            GlobalVar.fineLineGui.updateResultsList(shown);
            GlobalVar.resultOverlayPanel.repaintOverlay(GlobalSettings.isLineShown,
                lineA, lineB, labelPoints, firstLane, highlighted, lanesFlipped);
            GlobalVar.fineLineGui.setFrameLabel(displayed);
        });
        saveResults(jsonInExtracted, resultList);
    }

    // OPEN EXTRA RESULT SETTINGS
    private void handleOpenExtraSettings(File jsonInExtracted,
            List<ResultStruct> resultList, List<RecordingStruct> recordingList, HeatStruct hs,
            PointF lineA, PointF lineB, List<PointF> labelPoints,
            int firstLane, boolean lanesFlipped) {

        // Read current values from the stored JSON for dialog pre-population.
        ObjectNode doc = GlobalVar.store.read(jsonInExtracted);
        // These values are read from disk rather than from fields, because ExportRules is not kept
        // in memory by this class.
        SettingsStruct current = new SettingsStruct(
            doc.path("Time").path("startOffset").asLong(0L),
            doc.path("Time").path("startSource").asText(""),
            doc.path("Time").path("applyStartOffset").asBoolean(false),
            doc.path("ExportRules").asText(""));

        // Show modal on EDT; result stored in AtomicReference once the dialog closes.
        AtomicReference<SettingsStruct> result = new AtomicReference<>(null);
        try {
            SwingUtilities.invokeAndWait(() -> {
                ExtraResultSettingsGui panel = new ExtraResultSettingsGui();
                JDialog dlg = new JDialog(
                    SwingUtilities.getWindowAncestor(GlobalVar.fineLineGui.getPanel()),
                    "Extra Result Settings",
                    Dialog.ModalityType.APPLICATION_MODAL);
                dlg.setContentPane(panel.getPanel());
                panel.populate(current);
                panel.bindDialog(dlg);
                dlg.setResizable(false);
                dlg.pack();
                dlg.setLocationRelativeTo(GlobalVar.fineLineGui.getPanel());
                // setVisible blocks inside the EDT task until the dialog closes, so invokeAndWait
                // holds the command loop for the whole edit.
                dlg.setVisible(true);          // blocks until the modal dialog closes
                result.set(panel.getResult()); // null if cancelled
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            AppLogger.warn("handleOpenExtraSettings: interrupted while waiting for dialog");
            return;
        } catch (Exception e) {
            AppLogger.error("handleOpenExtraSettings: unexpected error showing dialog", e);
            return;
        }

        SettingsStruct saved = result.get();
        // On cancel nothing is persisted, and applyStartOffset keeps its value.
        if (saved == null) {
            AppLogger.info("handleOpenExtraSettings: dialog cancelled — no changes applied");
            return;
        }

        // If applyStartOffset changed, shift all stored result timestamps
        // by ±startOffset so the overall timeline stays consistent.
        boolean prevApply = this.applyStartOffset;
        boolean newApply  = saved.applyOffset;
        if (prevApply != newApply) {
            // Turning the start offset on adds startOffset to every result, and turning it off
            // subtracts it. With startOffset 1,500, a result at 10,000 becomes 11,500 and back.
            long shift = newApply ? startOffset : -startOffset;
            AppLogger.info("handleOpenExtraSettings: applyStartOffset "
                + prevApply + " → " + newApply + ", shifting "
                + resultList.size() + " result(s) by " + shift + "ms (startOffset=" + startOffset + ")");
            for (int i = 0; i < resultList.size(); i++) {
                ResultStruct r = resultList.get(i);
                resultList.set(i, new ResultStruct(r.id, r.time + shift));
            }
            resultList.sort(Comparator.comparingLong(p -> p.time));
        }
        this.applyStartOffset = newApply;

        // Persist applyOffset + exportRules to the stored JSON.
        String rules = saved.exportSettings != null ? saved.exportSettings : "";
        // Only applyOffset and the export rules come from the dialog. startOffset is written back
        // with the value loaded from the archive.
        GlobalVar.store.mutate(jsonInExtracted, n -> {
            JsonStore.sectionOf(n, "Time")
                .put("startOffset",      startOffset)
                .put("applyStartOffset", applyStartOffset);
            n.put("ExportRules", rules);
        });
        AppLogger.info("handleOpenExtraSettings: saved — applyStartOffset="
            + applyStartOffset + " exportRules.length=" + rules.length());

        // Redraw list + overlay + update the label to reflect the new effective offset.
        long frameTimeRaw = currentFrameTimeOrFallback(hs, recordingList);
        final long displayed = frameTimeRaw + effectiveOffset();
        List<Integer> highlighted = toIdList(resultList);
        List<ResultStruct> shown = List.copyOf(resultList);   // the EDT reads a copy
        SwingUtilities.invokeLater(() -> {
            GlobalVar.fineLineGui.updateResultsList(shown);
            GlobalVar.resultOverlayPanel.repaintOverlay(GlobalSettings.isLineShown,
                lineA, lineB, labelPoints, firstLane, highlighted, lanesFlipped);
            GlobalVar.fineLineGui.setFrameLabel(displayed);
        });
        saveResults(jsonInExtracted, resultList);
    }

    // EXPORT command handler
    // Rule: one CSV is written per line in the ExportRules text.
    // Each line has the form "<filePrefix>:<boatSelector>" where:
    //   <filePrefix>   is used to name the output file: "<filePrefix>_export.csv"
    //   <boatSelector> is "*" (all results) or a comma/dash-separated list of
    //                  boat numbers or ranges, e.g. "1, 3, 5-8, 12"
    // Multiple lines → multiple CSVs written to the configured export folder.
    // If the field is empty → single CSV with all results named "FLexport_export.csv".
    // Export runs on a virtual thread so the command loop is not blocked.
    // ─────────────────────────────────────────────────────────────────────────
    private void handleExport(LiveHeatStruct hs, List<ResultStruct> resultList, File jsonInExtracted) {
        // The export thread works on this immutable copy. Later add, remove or offset commands on
        // resultList do not change the files being written.
        List<ResultStruct> snapshot = List.copyOf(resultList);

        // Read rules fresh from the JSON on disk so changes made via the dialog are picked up.
        ObjectNode exportDoc = GlobalVar.store.read(jsonInExtracted);
        // The rules are read from disk on each export, so rules saved through the Extra Result
        // Settings dialog apply without reopening the result.
        String rawRules = exportDoc.path("ExportRules").asText("").trim();

        Thread.ofVirtual().start(() -> {
            File outputFolder = new File(GlobalSettings.exportFolderPath);
            List<String> written = new ArrayList<>();
            List<String> failed  = new ArrayList<>();

            if (rawRules.isEmpty()) {
                // No rules defined — export the full heat in one CSV.
                AppLogger.warn("handleExport: ExportRules is empty for heat " + hs.heatID
                    + " — falling back to a single legacy CSV with all " + snapshot.size()
                    + " result(s) instead of rule-based export."
                    + " Open Extra Settings for this result and check the Export Rules field if per-rule export was expected.");
                String filename = EXPORT_FILE_PREFIX + "_export.csv";
                try {
                    writeHeatCsv(hs.namespace, hs.heatID,
                            hs.timestamp, "FineLine v1.11",
                            snapshot, outputFolder, EXPORT_FILE_PREFIX);
                    written.add(filename);
                } catch (IOException e) {
                    AppLogger.error("Export (no rules) failed for heat " + hs.heatID, e);
                    failed.add(filename);
                }
            } else {
                // Parse rules and write one CSV per rule.
                List<ExportRule> rules = parseExportRules(rawRules, snapshot);
                AppLogger.info("handleExport: " + rules.size() + " rule(s) parsed from ExportRules");
                // Rules sharing a prefix produce the same file name, and FileWriter truncates it,
                // so the last such rule wins.
                for (ExportRule rule : rules) {
                    String filename = rule.filePrefix + "_export.csv";
                    try {
                        writeHeatCsv(hs.namespace, hs.heatID,
                                hs.timestamp, "FineLine v1.11",
                                rule.rows, outputFolder, rule.filePrefix);
                        written.add(filename);
                        AppLogger.info("handleExport: wrote " + filename
                            + " (" + rule.rows.size() + " row(s))");
                    } catch (IOException e) {
                        AppLogger.error("handleExport: failed for rule '" + rule.raw
                            + "' → " + filename, e);
                        failed.add(filename);
                    }
                }
            }

            boolean allOk   = failed.isEmpty();
            // filename shown with the flash — first written file for success, first failed for error.
            String  infoFile = !written.isEmpty() ? written.get(0)
                             : !failed.isEmpty()  ? failed.get(0)
                             : null;
            SwingUtilities.invokeLater(() ->
                GlobalVar.fineLineGui.flashExportButton(allOk, infoFile));

            if (!failed.isEmpty()) {
                AppLogger.warn("handleExport: " + failed.size()
                    + " file(s) failed to write: " + String.join(", ", failed));
            }
        });
    }

    // ExportRule — one parsed line from ExportRules.
    // filePrefix: used to derive the output CSV filename ("<filePrefix>_export.csv").
    // raw:        the original line text, kept for error messages.
    // rows:       the results that match the selector, already filtered.
    private static final class ExportRule {
        final String           filePrefix;
        final String           raw;
        final List<ResultStruct> rows;

        ExportRule(String filePrefix, String raw, List<ResultStruct> rows) {
            this.filePrefix = filePrefix;
            this.raw        = raw;
            this.rows       = rows;
        }
    }

    // parseExportRules
    // Parses the ExportRules text into one ExportRule per non-blank line.
    //
    // Line format: "<filePrefix>:<boatSelector>"
    //   Everything before the FIRST colon is the file prefix (trimmed).
    //   Everything after the FIRST colon is the boat selector
    //   ("*" or comma-separated boat numbers/ranges — see resolveSelector).
    //
    // Lines that cannot be parsed are skipped with a WARN log so a single
    // bad line does not prevent the other rules from executing.
    // ─────────────────────────────────────────────────────────────────────────
    private static List<ExportRule> parseExportRules(String rulesText, List<ResultStruct> allResults) {
        List<ExportRule> rules = new ArrayList<>();

        // \R splits on any line break, so CRLF and LF input parse alike. Blank lines are ignored,
        // and raw keeps the unstripped text for messages.
        for (String raw : rulesText.split("\\R")) {
            String line = raw.strip();
            if (line.isEmpty()) continue;

            // Splitting at the first colon means a prefix never contains ':'. Any later colon
            // stays in the selector, fails to parse as a number, and skips the line.
            int colonIdx = line.indexOf(':');
            if (colonIdx < 0) {
                AppLogger.warn("parseExportRules: no ':' separator in line — skipped: '" + line + "'");
                continue;
            }

            String prefix   = line.substring(0, colonIdx).strip();
            String selector = line.substring(colonIdx + 1).strip();

            if (prefix.isEmpty()) {
                AppLogger.warn("parseExportRules: empty prefix in line — skipped: '" + line + "'");
                continue;
            }
            if (selector.isEmpty()) {
                AppLogger.warn("parseExportRules: empty selector in line — skipped: '" + line + "'");
                continue;
            }

            List<ResultStruct> rows;
            try {
                rows = resolveSelector(selector, allResults);
            } catch (Exception e) {
                AppLogger.warn("parseExportRules: could not resolve selector '"
                    + selector + "' in line '" + line + "' — skipped: " + e.getMessage());
                continue;
            }

            rules.add(new ExportRule(prefix, raw, rows));
        }

        return rules;
    }

    // resolveSelector
    // Resolves a boat-number selector string against the full result list.
    //
    // Supported syntax (spaces ignored around all tokens):
    //   "*"                        → all results
    //   "3"                        → boat 3 only (skipped if absent)
    //   "1,3,5"                    → boats 1, 3, 5
    //   "1,3-6,10"                 → boats 1, 3, 4, 5, 6, 10
    //   "2-4"                      → boats 2, 3, 4
    //
    // Results are returned in the order of allResults regardless of
    // the selector's order. A selector that resolves to zero
    // matching results is valid (produces a CSV with header/end only).
    // ─────────────────────────────────────────────────────────────────────────
    private static List<ResultStruct> resolveSelector(String selector, List<ResultStruct> allResults) {
        selector = selector.strip();

        if ("*".equals(selector)) {
            return new ArrayList<>(allResults);
        }

        // Parse tokens into a set of requested boat numbers.
        Set<Integer> wantedIds = new TreeSet<>();
        // wantedIds is a set, so overlapping tokens collapse: "1,1-3" asks for 1, 2 and 3 once
        // each.
        for (String token : selector.split(",")) {
            token = token.strip();
            if (token.isEmpty()) continue;

            if (token.contains("-")) {
                // Limit 2 splits at the first dash only. "3-5-7" tries to parse "5-7" and throws.
                // A leading minus as in "-3" leaves an empty lo. Both cases make
                // parseExportRules() skip the whole line.
                String[] parts = token.split("-", 2);
                int lo = Integer.parseInt(parts[0].strip());
                int hi = Integer.parseInt(parts[1].strip());
                if (lo > hi) {
                    AppLogger.warn("resolveSelector: inverted range '" + token + "' — treating as empty");
                } else {
                    for (int n = lo; n <= hi; n++) wantedIds.add(n);
                }
            } else {
                wantedIds.add(Integer.parseInt(token));
            }
        }

        // Filter against the global result list (preserving its order).
        List<ResultStruct> rows = new ArrayList<>();
        // allResults is kept sorted by time, so rows come out in finishing order. Ids are unique
        // in that list, so each wanted id matches at most one row.
        for (ResultStruct r : allResults) {
            if (wantedIds.contains(r.id)) rows.add(r);
        }

        // Warn about any requested boat numbers with no result.
        if (rows.size() < wantedIds.size()) {
            Set<Integer> missing = new TreeSet<>(wantedIds);
            for (ResultStruct r : rows) missing.remove(r.id);
            AppLogger.warn("resolveSelector: boat number(s) " + missing
                + " have no result in this heat — skipped");
        }

        return rows;
    }

    // saveResults
    private void saveResults(File jsonInExtracted, List<ResultStruct> resultList) {
        // This is captured on the calling thread so the written offsetTime matches the offset the
        // results were just shifted by.
        final long offsetSnap = GlobalVar.currentOffsetMs;
        ArrayNode arr = GlobalVar.store.newArray();
        for (ResultStruct r : resultList)
            arr.addObject().put("id", r.id).put("time", r.time);
        // Callers request a zip only after this returns.
        GlobalVar.store.mutateSync(jsonInExtracted, n -> {
            JsonStore.sectionOf(n, "Time")
                .put("offsetTime",      offsetSnap)
                .put("applyStartOffset", applyStartOffset);
            n.set("Results", arr);
        });
    }

    //  Heat CSV export

    /**
     * writeHeatCsv
     * Writes race results to a CSV file in the given export folder.
     *
     * Format per line: splitIndex;id;time;delta
     *   e.g.  1;3;02:14,452;+0,000
     *
     * The first line is a semicolon-separated header, the last line is "end".
     *
     * @param eventName  Event name
     * @param heatId     Race/heat identifier
     * @param dateTimeMs Race start timestamp in milliseconds (Unix time)
     * @param computerName Computer name string
     * @param results    List of results
     * @param outputFolder Directory to write the CSV into (created if absent)
     * @param filePrefix   Filename prefix — the file is named "<filePrefix>_export.csv"
     * @throws IOException if the file cannot be written
     */
    public void writeHeatCsv(
            String eventName,
            String heatId,
            long dateTimeMs,
            String computerName,
            List<ResultStruct> results,
            File outputFolder,
            String filePrefix) throws IOException {

        // mkdirs also creates missing parents. A failure aborts before any file is opened.
        if (!outputFolder.exists() && !outputFolder.mkdirs()) {
            throw new IOException(
                "Could not create export folder: " + outputFolder.getAbsolutePath());
        }

        String   filename = filePrefix + "_export.csv";
        // A prefix with a path separator changes getName(): "a/b" yields "b_export.csv", which
        // differs from "a/b_export.csv", so it is rejected. The folder is created first, so it may
        // exist even when the prefix is rejected.
        if (!new File(filename).getName().equals(filename)) {
            throw new IOException(
                "Export file prefix must be a plain file name: " + filePrefix);
        }
        File     outputPath = new File(outputFolder, filename);

        // Find the minimum (winner) time in the result list as the reference point for delta.
        long winnerTime = results.stream()
            .filter(r -> r.time >= 0)
            .mapToLong(r -> r.time)
            .min()
            .orElse(0L);

        // FileWriter uses the platform default charset and replaces any existing file of the same
        // name.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath))) {

            // File header — format: eventName;heatId;dateTime;computerName
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                .format(new Date(dateTimeMs));
            writer.write(String.format("%s;%s;%s;%s", eventName, heatId, dateStr, computerName));
            writer.newLine();

            // Result rows — format: splitIndex;id;time;delta
            for (int i = 0; i < results.size(); i++) {
                ResultStruct r = results.get(i);
                String timeStr  = formatTime(r.time);
                long   deltaMs = r.time - winnerTime;
                String deltaStr = formatDelta(deltaMs);
                // The first field is the 1-based position in results, which follows the time order
                // of the list.
                writer.write((i + 1) + ";" + r.id + ";" + timeStr + ";" + deltaStr);
                writer.newLine();
            }

            writer.write("end");
            writer.newLine();
        }

        AppLogger.info("writeHeatCsv: " + results.size() + " result(s) → "
            + outputPath.getAbsolutePath());
    }

    //  FFmpeg grabber management  (private)

    /**
     * openGrabbers
     * Launches one virtual thread per video. Each thread retries up to
     * GRABBER_RETRIES times on failure. All grabbers open concurrently —
     * total wait ≈ time of the slowest video to open rather than the sum
     * of all opens.
     *
     * grabbers.get(i) corresponds 1-to-1 to recordingList.get(i).
     */
    private boolean openGrabbers(List<RecordingStruct> recordingList, HeatStruct hs, File outDir) {
        // Limit FFmpeg's own log output to errors — AppLogger handles all reporting.
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);

        // grabbers is presized with nulls so each task only calls set() on its own index, which
        // never changes the list size. Each task also writes only recordingList slot idx via
        // set().
        int totalVideos = recordingList.size();

        // Presize list so each thread can set its slot by index.
        for (int i = 0; i < totalVideos; i++) grabbers.add(null);

        AtomicBoolean anyFailed = new AtomicBoolean(false);
        CountDownLatch latch    = new CountDownLatch(totalVideos);

        // Closing the executor waits for every submitted task, so all slots of grabbers and
        // recordingList are set before the latch is checked.
        try (ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor()) {
            for (int i = 0; i < totalVideos; i++) {
                final int     idx       = i;
                final File    videoPath = new File(outDir + "/" + idx + "-"
                                           + hs.namespace + hs.heatID + "_" + hs.uniqueID + ".mp4");

                pool.submit(() -> {
                    FFmpegFrameGrabber g = null;
                    boolean opened = false;
                    for (int attempt = 1; attempt <= GRABBER_RETRIES; attempt++) {
                        try {
                            g = new FFmpegFrameGrabber(videoPath);
                            // This is passed to FFmpeg as the decoder thread count, so each
                            // grabber decodes on one thread.
                            g.setOption("threads", "1");
                            // start() and stop() on every grabber are serialised on the one shared
                            // lock. Construction and getLengthInFrames() are not.
                            synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) {
                                g.start();
                            }
                            opened = true;
                            AppLogger.info("openGrabbers[" + idx + "]: opened on attempt "
                                + attempt + " — " + videoPath.getName());
                            break;
                        } catch (Exception e) {
                            AppLogger.warn("openGrabbers[" + idx + "]: attempt "
                                + attempt + "/" + GRABBER_RETRIES
                                + " failed for " + videoPath.getAbsolutePath()
                                + " — " + e.getMessage());
                            if (g != null) {
                                try { synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) { g.stop(); } } catch (Exception ignored) {}
                                g = null;
                            }
                            if (attempt < GRABBER_RETRIES) {
                                // The back-off is 200 ms, then 400 ms, with no sleep after the
                                // last attempt. An interrupt only restores the flag, and the next
                                // attempt proceeds.
                                try { Thread.sleep(200L * attempt); }
                                catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                            }
                        }
                    }

                    if (!opened) {
                        AppLogger.error("openGrabbers[" + idx + "]: all "
                            + GRABBER_RETRIES + " attempts exhausted for "
                            + videoPath.getAbsolutePath());
                        anyFailed.set(true);
                    } else {
                        int frames = g.getLengthInFrames();
                        // An empty segment is not a failure. Its slot stays null and its frames
                        // become 0, so it adds nothing to maxFrame and the open still succeeds.
                        if (frames <= 0) {
                            AppLogger.warn("openGrabbers[" + idx + "]: getLengthInFrames()=" + frames
                                + " for " + videoPath.getName()
                                + " — video is empty or could not be read; skipping segment");
                            try { synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) { g.stop(); } } catch (Exception ignored) {}
                            // Surviving = 0: exclude this segment from maxFrame.
                            RecordingStruct old = recordingList.get(idx);
                            recordingList.set(idx, new RecordingStruct(old.time, old.fps, 0,
                                    old.rotation, old.srcW, old.srcH, old.cropX, old.cropY, old.cropW, old.cropH));
                        } else {
                            grabbers.set(idx, g);
                            RecordingStruct old = recordingList.get(idx);
                            recordingList.set(idx, new RecordingStruct(old.time, old.fps, frames,
                                    old.rotation, old.srcW, old.srcH, old.cropX, old.cropY, old.cropW, old.cropH));
                        }
                    }
                    latch.countDown();
                });
            }
        }  // waits for all tasks to complete (try-with-resources join)

        try { latch.await(); }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            AppLogger.error("openGrabbers: interrupted while waiting for grabbers to open");
            stopAllGrabbers();
            return false;
        }

        // One failed open fails the whole result. Every grabber that did open is stopped, and the
        // list is cleared.
        if (anyFailed.get()) {
            stopAllGrabbers();
            return false;
        }

        // Initialise seek-drift detection state now that all grabbers are open.
        lastRequestedFrame = new int[totalVideos];
        lastActualFrame    = new int[totalVideos];
        Arrays.fill(lastRequestedFrame, -1);
        Arrays.fill(lastActualFrame,    -1);

        return true;
    }

    // getFrame calls getFrameOnce() up to GHOST_FRAME_RETRIES + 1 times and returns the
    // first frame it gets. A null from getFrameOnce() (ghost frame or failure, already
    // logged there) is simply retried.
    //
    // getFrame() must only be called from the command-loop thread. It is not thread-safe.
    // It must NOT call open() or close() on the grabber — seek and read in a single operation.
    private Frame getFrame(int[] map, int fps) {
        // GHOST_FRAME_RETRIES = 2 allows at most three getFrameOnce() calls per request.
        for (int attempt = 1; attempt <= GHOST_FRAME_RETRIES + 1; attempt++) {
            Frame f = getFrameOnce(map, fps);
            if (f != null) return f;
        }
        AppLogger.warn("getFrame: exhausted " + (GHOST_FRAME_RETRIES + 1)
            + " attempt(s) for grabber=" + map[0] + " localFrame=" + map[1]
            + " — giving up, display will not update");
        return null;
    }

    // getFrameOnce: a single seek-and-grab attempt. Returns null on any failure or
    // suspected stale frame; every early-return point logs the reason.
    private Frame getFrameOnce(int[] map, int fps) {
        // map is {videoIndex, localFrame} as returned by getVideoIndexAndLocalFrame().
        int idx = map[0];

        FFmpegFrameGrabber g = grabbers.get(idx);
        if (g == null) {
            AppLogger.warn("getFrame: grabber at index " + idx + " is null");
            return null;
        }

        // Assign a unique sequence number so every getFrame() call is tagged
        // in the log. Useful when analysing interleaved or back-to-back calls.
        long seqNo = ++grabCallSeq;

        try {
            // --- Clamp to valid frame range before seeking ---
            int localFrame = Math.min(map[1], g.getLengthInFrames() - 1);
            if (localFrame < 0) {
                AppLogger.warn("getFrame: safeIndex=" + localFrame
                    + " for grabber " + idx + " — video has no frames");
                return null;
            }

            // At 25 fps, localFrame 50 gives 50 × 40,000 = 2,000,000 µs.
            long targetUs = (long)(localFrame * (1_000_000.0 / fps));
            AppLogger.debug("getFrame[#" + seqNo + "]: grabber=" + idx + " seeking to frame "
                + localFrame + " (targetUs=" + targetUs + ")");
            g.setTimestamp(targetUs);
            Frame f = g.grabImage();
            AppLogger.debug("getFrame[#" + seqNo + "]: grabber=" + idx + " grab returned (image="
                + (f != null) + ")");

            // --- Validate the returned frame ---
            if (f == null || f.image == null || f.image.length == 0) return null;

            // JavaCV may reuse the same backing buffer across grabImage() calls.
            // Clone the Frame, then restore the decoder timestamp on the copy;
            // calcTimeForDecodedFrame() depends on that timestamp.
            long decodedTimestampUs = f.timestamp;
            f = f.clone();
            f.timestamp = decodedTimestampUs;
            AppLogger.debug("getFrame[#" + seqNo + "]: grabber=" + idx + " clone complete");

            // Reject zero width/height so nothing downstream has to defend against it.
            if (f.imageWidth <= 0 || f.imageHeight <= 0) {
                AppLogger.warn("getFrame: zero-dimension frame at index " + localFrame
                    + " (grabber=" + idx + " w=" + f.imageWidth + " h=" + f.imageHeight + ")");
                return null;
            }

            // An empty image[0] buffer with non-zero claimed dimensions is a stale/garbage frame.
            if (!(f.image[0] instanceof ByteBuffer buf) || buf.remaining() == 0) {
                AppLogger.warn("getFrame: empty image buffer at index " + localFrame
                    + " (grabber=" + idx + ")");
                return null;
            }

            // Reject frames whose claimed dimensions exceed the delivered buffer.
            // Use actual bytes per sample from Frame metadata.
            int bytesPerSample = Math.max(1, Math.abs(f.imageDepth) / 8);
            // This is computed in long so large frames cannot overflow int. A 1920×1080 frame with
            // 3 channels at depth 8 needs 6,220,800 bytes.
            long requiredBytes = (long)f.imageWidth * f.imageHeight * f.imageChannels * bytesPerSample;
            if (buf.remaining() < requiredBytes) {
                AppLogger.warn("getFrame: buffer too small for claimed frame at index "
                    + localFrame + " (grabber=" + idx
                    + ") — expected>=" + requiredBytes + " bytes, actual=" + buf.remaining()
                    + " — likely stale/reused frame buffer, discarding");
                return null;
            }

            // ── Seek-drift detection ────────────────────────────────────────────────────
            // The decoder may land on a different frame than the one requested; a gap of
            // more than one frame is logged. If a new frame was requested but the decoder
            // reports the same frame number as last time, the image is treated as stale.
            int actualFrame   = g.getFrameNumber();
            int prevRequested = lastRequestedFrame[idx];
            int prevActual    = lastActualFrame[idx];
            // prevRequested >= 0 exempts the first request on each grabber. Asking again for the
            // same frame is never treated as stale.
            if (prevRequested >= 0
                    && localFrame != prevRequested
                    && actualFrame == prevActual) {
                AppLogger.warn("getFrame: possible ghost frame — grabber=" + idx
                    + " requested " + localFrame
                    + " (previous request was " + prevRequested + ")"
                    + " but decoder returned the same frame as last time"
                    + " (actual=" + actualFrame + ")"
                    + " — image is likely stale/reused, not the requested frame — discarding");
                // The history is recorded before rejecting. When getFrame() retries the same
                // localFrame, it now equals prevRequested, so this check cannot reject it a second
                // time.
                lastRequestedFrame[idx] = localFrame;
                lastActualFrame[idx]    = actualFrame;
                return null;   // stale frame
            }
            // Drift is only logged. The frame is still returned and labelled from its decoder
            // timestamp, not from localFrame.
            if (Math.abs(actualFrame - localFrame) > 1) {
                AppLogger.warn("getFrame: seek drift — grabber=" + idx
                    + " requested frame " + localFrame
                    + " but decoder landed on frame " + actualFrame
                    + " (drift=" + (actualFrame - localFrame) + ")");
            }
            lastRequestedFrame[idx] = localFrame;
            lastActualFrame[idx]    = actualFrame;

            // ── Ghost-frame display detection ────────────────────────────────────────
            // Compute a content hash over the full pixel buffer.
            //
            // Detection condition: the frame came from a DIFFERENT grabber than the last successful
            // frame AND its content hash is byte-identical to the last frame shown.
            // Returning null leaves the currently displayed frame unchanged.
            long frameHash = hashFrameBuffer(buf);
            // hasShownAnyFrame is false until the first accepted frame, so that frame cannot be
            // rejected. A frame from the same grabber is never rejected here, even if unchanged.
            if (hasShownAnyFrame
                    && idx != lastShownVideoIdx
                    && frameHash == lastShownFrameHash) {
                AppLogger.warn("getFrame: possible ghost frame — grabber=" + idx
                    + " (just switched from grabber=" + lastShownVideoIdx + ")"
                    + " produced content byte-identical to the last frame shown"
                    + " — almost certainly a stale buffer from the newly opened grabber,"
                    + " not real content — discarding");
                // lastShownVideoIdx and lastShownFrameHash are left unchanged here. A frame that
                // stays byte-identical is rejected on every retry, getFrame() finally returns
                // null, and the previous image stays on screen.
                return null;
            }
            hasShownAnyFrame   = true;
            lastShownVideoIdx  = idx;
            lastShownFrameHash = frameHash;

            return f;
        } catch (Throwable t) {
            // Log here and report the failure as null
            AppLogger.error("getFrame[#" + seqNo + "]: failed for grabber=" + idx
                + " localFrame=" + map[1], t);
            return null;
        }
    }

    /**
     * hashFrameBuffer — computes a CRC32 checksum over the entire ByteBuffer.
     *
     * The buffer is duplicated and rewound so the position/limit of the source buffer
     * is not modified. CRC32 provides a fast fingerprint sensitive to
     * changes anywhere in the buffer — suitable for detecting stale/cached frames delivered
     * by FFmpeg after a seek.
     *
     * Complexity: O(buffer size).
     */
    private static long hashFrameBuffer(ByteBuffer buf) {
        // duplicate() shares content but has its own position, and rewind() starts at 0. The hash
        // covers everything up to the limit regardless of the source position, which is left
        // untouched. Equal CRC values are taken as identical content.
        ByteBuffer dup = buf.duplicate();
        dup.rewind();
        CRC32 crc = new CRC32();
        crc.update(dup);
        return crc.getValue();
    }

    private void stopAllGrabbers() {
        for (int i = 0; i < grabbers.size(); i++) {
            FFmpegFrameGrabber g = grabbers.get(i);
            if (g != null) {
                try { synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) { g.stop(); } }
                catch (Exception e) {
                    AppLogger.warn("stopAllGrabbers[" + i + "]: stop() threw — " + e.getMessage());
                }
            }
        }
        grabbers.clear();
    }

    //  Frame–video mapping

    /**
     * Maps a global frame index to the (videoIndex, localFrame) pair
     * needed to call grabber.setTimestamp() for the correct video.
     *
     * Returns {videoIndex, localFrame} or null if globalFrame is out of range.
     */
    static int[] getVideoIndexAndLocalFrame(List<RecordingStruct> videos, int globalFrame) {
        int current = 0;
        int last    = -1;   // the last video with frames
        for (int i = 0; i < videos.size(); i++) {
            RecordingStruct vid = videos.get(i);
            // A global index equal to a running total starts the next video with frames; empty
            // videos are never chosen. Only the total itself (the slider's end) resolves to the
            // last video with frames, with localFrame equal to its frame count. With frames
            // [100, 50]: 99 → {0, 99}, 100 → {1, 0}, 149 → {1, 49}, 150 → {1, 50}, 151 → null.
            // getFrameOnce() then clamps localFrame 50 to 49.
            if (globalFrame < current + vid.frames) {
                return new int[]{ i, globalFrame - current };
            }
            current += vid.frames;
            if (vid.frames > 0) last = i;
        }
        if (globalFrame == current && last >= 0) return new int[]{ last, videos.get(last).frames };
        AppLogger.warn("getVideoIndexAndLocalFrame: globalFrame=" + globalFrame
            + " exceeds total frame count across " + videos.size() + " video(s)");
        return null;
    }

    //  Time calculation

    /**
     * calcTimeForGlobalFrame
     * Estimates raw elapsed time (ms, relative to overallStartTimeMs) for the
     * frame at globalFrame.
     *
     * Each recording entry records the wall-clock start time (epoch ms) of its video.
     * The frame's local position within its video is computed via FPS.
     *
     * NOTE: this value is the raw camera-clock time. Callers that want to display the time to
     * the user should apply effectiveOffset() on top of this result.
     *
     * @param globalFrame         Global frame index (0-based)
     * @param overallStartTimeMs  Heat start time in epoch ms (not effectiveOffset-adjusted)
     * @param videos              The full recording list
     * @return                    Raw elapsed ms relative to overallStartTimeMs
     * @throws IllegalArgumentException if globalFrame is out of range
     */
    static long calcTimeForGlobalFrame(int globalFrame, long overallStartTimeMs,
                                       List<RecordingStruct> videos) {
        int[] map = getVideoIndexAndLocalFrame(videos, globalFrame);
        // This throws rather than returning null. handleClose() catches it; from other handlers it
        // reaches commandLoop's catch-all.
        if (map == null)
            throw new IllegalArgumentException(
                "calcTimeForGlobalFrame: globalFrame=" + globalFrame + " is out of range");
        RecordingStruct vid = videos.get(map[0]);
        double frameMs     = 1000.0 / vid.fps;
        double msSinceVid  = map[1] * frameMs;
        // At 25 fps a frame lasts 40 ms. Local frame 50 in a video starting 5,000 ms after the
        // heat start gives 7,000 ms, truncated toward zero.
        return (long)(vid.time + msSinceVid - overallStartTimeMs);
    }

    /**
     * calcTimeForDecodedFrame
     * Calculates raw frame time (ms, relative to overallStartTimeMs) using FFmpeg's own timestamp
     * rather than the time estimated from frame index and nominal FPS.
     *
     * Used when showing a frame, to label it with the timestamp it was actually decoded at.
     *
     * NOTE: this value is the raw camera-clock time. Callers that want to display the time to
     * the user should apply effectiveOffset() on top of this result.
     *
     * @param frame              The decoded frame (already cloned; timestamp must be set on it)
     * @param vid                The RecordingStruct for the video this frame came from
     * @param overallStartTimeMs Heat start time in epoch ms (not effectiveOffset-adjusted)
     * @return                   Raw elapsed ms relative to overallStartTimeMs
     */
    static long calcTimeForDecodedFrame(Frame frame, RecordingStruct vid, long overallStartTimeMs) {
        // frame.timestamp is in microseconds. With vid.time 1,000,500, a timestamp of 2,000,000 µs
        // and a heat start of 1,000,000, the result is 500 + 2,000 = 2,500 ms.
        return (long)(vid.time + (frame.timestamp / 1000.0) - overallStartTimeMs);
    }

    /**
     * Returns the raw camera-clock display time for the current frame.
     * Uses the decoder timestamp when the current frame was just shown,
     * otherwise estimates it from recording metadata and frame count.
     * Callers must add effectiveOffset() before sending to the UI.
     */
    private long currentFrameTimeOrFallback(HeatStruct hs, List<RecordingStruct> recordingList) {
        // The decoder-based time from handleShowFrame() is reused only while the slider still sits
        // on that exact frame. After any move the time is estimated from fps, so a result added
        // before the new frame is displayed stores the estimate.
        if (lastRealTimeFrameIndex == GlobalVar.currentFrame) {
            return lastRealTimeMs;
        }
        return calcTimeForGlobalFrame(GlobalVar.currentFrame, hs.timestamp, recordingList);
    }

    //  asyncZip — coalescing zip scheduler
    //
    //  At most one zip thread runs at a time. If a new zip request arrives while one
    //  is already running, it is stored as the pending request via zipDirty. When the
    //  running thread finishes it checks zipDirty and schedules the next zip immediately,
    //  ensuring the mutation that triggered the request is always persisted to disk.
    //
    //  zipRunning   — true while a ZipTask thread is active
    //  zipDirty     — true when at least one request arrived while a thread was running;
    //                 cleared by the thread that picks up the pending request
    //  zipOutDir / zipTarget / zipDeleteAfter — parameters of the most recent request;
    //                 used when the pending request is re-run
    // ─────────────────────────────────────────────────────────────────────────────
    private final AtomicBoolean zipRunning = new AtomicBoolean(false);
    private final AtomicBoolean zipDirty   = new AtomicBoolean(false);
    private volatile File    zipOutDir     = null;
    private volatile File    zipTarget     = null;
    private volatile boolean zipDeleteAfter = false;

    /**
     * Requests an async zip. If none is in progress, starts one immediately.
     * If one is already running, marks the request dirty so the running thread re-runs
     * after it finishes (ensuring latest data is always persisted, including the final
     * close-zip when the close command overlaps with a save zip).
     */
    private synchronized void asyncZip(File outDir, File target, boolean deleteAfter) {
        // Always record the latest parameters so the pending run
        // uses the most recent outDir / target.
        zipOutDir     = outDir;
        zipTarget     = target;
        zipDeleteAfter = deleteAfter;

        if (!zipRunning.compareAndSet(false, true)) {
            // A zip is already running — mark dirty; it will re-run when it finishes.
            zipDirty.set(true);
            return;
        }
        launchZip(outDir, target, deleteAfter);
    }

    /**
     * Starts the actual ZipTask in a new non-daemon thread.
     *
     *   · On failure — log at ERROR.
     *   · In all cases — if the dirty flag was set while we were running, immediately re-run
     *     with the latest zipOutDir / zipTarget so no mutation is silently dropped.
     *
     * The running flag is cleared in a finally block.
     */
    private void launchZip(File outDir, File target, boolean deleteAfter) {
        Thread zipThread = new Thread(() -> {
            try {
                ZipTask task = new ZipTask(outDir, target, deleteAfter);
                task.run();
                // A failed zip is only logged; it is not retried unless another request arrives.
                if (!task.wasSuccessful()) {
                    AppLogger.error("asyncZip: ZipTask failed for " + outDir.getName()
                        + " → " + target.getName() + " — archive may be missing or incomplete");
                }
            } catch (Exception e) {
                AppLogger.error("asyncZip: unexpected error for "
                    + outDir.getName() + " → " + target.getName(), e);
            } finally {
                GlobalVar.activeZipThreads.remove(Thread.currentThread());
                // Under asyncZip's lock, so a request cannot find the zip running and mark it
                // dirty after the check below.
                synchronized (ResultManager.this) {
                    zipRunning.set(false);
                    // If a new request arrived while we were zipping, start a fresh
                    // zip now so the latest mutation is always written to disk.
                    if (zipDirty.compareAndSet(true, false)) {
                        asyncZip(zipOutDir, zipTarget, zipDeleteAfter);
                    }
                }
            }
        }, "zip-" + outDir.getName());

        // As a non-daemon thread, it keeps the JVM alive until the zip finishes.
        zipThread.setDaemon(false);
        // The thread is registered before start(), so it is listed for its whole run.
        GlobalVar.activeZipThreads.add(zipThread);
        zipThread.start();
    }

    //  Helpers

    /**
     * deleteExtractedDir
     * Recursively deletes the temporary extracted directory tree.
     * Called when opening a result fails after extraction.
     */
    private static void deleteExtractedDir(File dir) {
        // A null or missing directory is a no-op. Individual delete failures are logged, and
        // deletion continues.
        if (dir == null || !dir.exists()) return;
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory()) deleteExtractedDir(entry);
                else if (!entry.delete())
                    AppLogger.warn("deleteExtractedDir: could not delete file " + entry.getAbsolutePath());
            }
        }
        if (!dir.delete()) {
            AppLogger.warn("deleteExtractedDir: could not delete directory " + dir.getAbsolutePath());
        } else {
            AppLogger.info("deleteExtractedDir: removed " + dir.getAbsolutePath());
        }
    }

    private static void resetGlobalFrameCounters() {
        GlobalVar.maxFrame     = 0;
        GlobalVar.currentFrame = 0;
    }

    private static void showError(String title, String message) {
        AppLogger.error("showError [" + title + "]: " + message);
        // invokeAndWait throws when called on the EDT, so that case shows the dialog directly.
        // Both paths block until the dialog is dismissed.
        if (SwingUtilities.isEventDispatchThread()) {
            JOptionPane.showMessageDialog(GlobalVar.fineLineGui.getPanel(), message, title, JOptionPane.ERROR_MESSAGE);
        } else {
            try {
                SwingUtilities.invokeAndWait(() ->
                    JOptionPane.showMessageDialog(
                        GlobalVar.fineLineGui.getPanel(), message, title, JOptionPane.ERROR_MESSAGE));
            } catch (Exception e) {
                AppLogger.error("showError: could not display dialog — " + e.getMessage());
            }
        }
    }

    private static List<Integer> toIdList(List<ResultStruct> list) {
        // Stream.toList() returns an unmodifiable list. It is taken on the command loop before
        // posting, so the overlay gets the ids as of this command.
        return list.stream().map(r -> r.id).toList();
    }

    /**
     * formatTime
     * Converts a millisecond timestamp to the string "MM:SS,mmm".
     * Returns empty string for negative (unassigned) times.
     */
    private static String formatTime(long timeMs) {
        // A negative time leaves the CSV time field empty. Its delta is then at most zero and
        // prints as +0,000.
        if (timeMs < 0) return "";
        // Minutes are not wrapped into hours: 3,725,004 ms gives "62:05,004".
        long minutes = timeMs / 60000;
        long seconds = (timeMs % 60000) / 1000;
        long millis  = timeMs % 1000;
        return String.format("%02d:%02d,%03d", minutes, seconds, millis);
    }

    /**
     * formatDelta
     * Formats the delta between a result time and the winner (minimum) time as "+S,mmm".
     * Returns "+0,000" for the winner and any zero or negative delta.
     */
    private static String formatDelta(long deltaMs) {
        if (deltaMs <= 0) return "+0,000";
        // Seconds are not split into minutes: 65,250 ms gives "+65,250".
        long s  = deltaMs / 1000;
        long ms = deltaMs % 1000;
        return String.format("+%d,%03d", s, ms);
    }
}
