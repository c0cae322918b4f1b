/*
 * Drives the whole application GUI in one JVM: startLikeMain writes a config and a crashed heat,
 * shows the frame, answers the recovery question and starts the external start manager, and every
 * ordered test then clicks, types and presses keys on that one window. State carries over between
 * tests (camera online, rotation reset, finished heat list growing, the cached sample archive),
 * while clearHeats empties the ready and live lists and closes any open result after each one.
 * Each GUI step runs on the EDT through edt or onEdt; steps that open a modal dialog are queued
 * with later and answered by answer. Outcomes are read back from GlobalVar, the heat JSON store,
 * zipped archives and exported files, mostly by polling with waitFor.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.swing.*;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Heats, recordings, results, auto-heat rules and the live import on one GUI, started the way
 * Main starts it after the licence check, with the FFmpeg lavfi test source as camera and every
 * sound "none".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeatsResultsGuiTest {

    /**
     * FFmpeg lavfi test pattern at 1280x720 and 30 fps, with realtime pacing it to wall-clock
     * speed; the same string is the configured camera, the camera selector item and the value test
     * 3 expects to find again in the saved config.
     */
    static final String CAM = "testsrc2=size=1280x720:rate=30,realtime";
    /**
     * Static, so a single temporary tree serves the whole class; main, export and userdata are
     * created beneath it.
     */
    @TempDir static Path dir;
    /**
     * sample is filled lazily by sample() and reused by every result test that needs an archive
     * with a recording.
     */
    static File mainDir, exportDir, tmp, sample;

    /**
     * Runs once before all tests; the config file and the orphan heat must exist before
     * showFrameLikeMain, which loads that config file.
     */
    @BeforeAll
    static void startLikeMain() throws Exception {
        // Archives (<namespace>-<heatID>-<uniqueID>.flheat) land in mainDir, as finishLive
        // expects.
        mainDir = Files.createDirectories(dir.resolve("main")).toFile();
        // exportDir receives the CSV written by exportCsv.
        exportDir = Files.createDirectories(dir.resolve("export")).toFile();
        // userdata holds config.properties and the tmp folder of heats.
        Path user = Files.createDirectories(dir.resolve("userdata"));
        // Two lanes with points at 0.2/0.2 and 0.5/0.5, finish line ends both at x 0.1, every
        // start sound "none", and the Modbus and fine-start sources disabled, so only GUI, key and
        // direct externalStart calls start heats.
        Files.writeString(user.resolve("config.properties"), String.join("\n",
                "cameraFormat=lavfi", "camera=" + CAM, "cameraWidth=1280", "cameraHeight=720", "cameraFps=30",
                "videoCodec=mjpeg", "namespace=NS", "mainFolder=" + mainDir, "exportFolder=" + exportDir,
                "linaAx=0.1", "linaAy=0.1", "linaBx=0.1", "linaBy=0.9", "noOfLanes=2", "line0x=0.2", "line0y=0.2",
                "line1x=0.5", "line1y=0.5", "isDark=false", "autoTheme=false", "finishedHeatMax=20", "modbusSourceEnabled=false",
                "modbusIp=127.0.0.1", "modbusPort=15020", "fineStartSourceEnabled=false",
                "manualStartSound=none", "externalStartSound=none", "recordStartSound=none", "ignoredStartSound=none"));
        // What a crash leaves behind: a started heat's folder with a partial clip.
        Path orphan = Files.createDirectories(user.resolve("tmp/ORPH_123456"));
        // Its startTime lies 60 s in the past and it lists one recording;
        // unfinishedHeatRecoveredAtStart expects that recording entry and its clip to be gone
        // after recovery.
        Files.writeString(orphan.resolve("ORPH_123456.json"), "{\"General\":{\"namespace\":\"NS\",\"heatID\":\"ORPH\","
                + "\"uniqueID\":123456},\"Time\":{\"startTime\":" + (System.currentTimeMillis() - 60_000)
                + ",\"startOffset\":0,\"startSource\":\"GUI\"},\"Recordings\":[{\"fps\":30,\"time\":1}]}");
        // 100 zero bytes are not a playable clip; the name follows
        // <index>-<namespace><heatID>_<uniqueID>.mp4, the pattern used for every clip below.
        Files.write(orphan.resolve("0-NSORPH_123456.mp4"), new byte[100]);

        // Main.main after the licence check
        MainWindowStartTest.showFrameLikeMain(dir, user.resolve("config.properties"));
        // Read after startup; heat folders are then found as <heatID>_<uniqueID> beneath it.
        tmp = GlobalSettings.tmpLocation;
        // Started before afterGuiSetup so it is already polling (up to 10 s) when the modal
        // "Recover Heats" question appears; it must run off the EDT because answer blocks.
        Thread.ofVirtual().start(() -> answer("Recover Heats", yes()));
        // Steps Main runs after showing the frame; the recovery question comes up during this
        // step.
        GlobalVar.fineLineGui.afterGuiSetup();
        GlobalVar.externalStartManager.start();
    }

    /**
     * Closes any result first, then stops the background threads: the recording loop ends once
     * threadLiveStatus is false and gets 5 s to do so, and the preview thread returns when
     * interrupted while waiting for a frame.
     */
    @AfterAll
    static void stop() throws Exception {
        closeResult();
        GlobalVar.threadLiveStatus = false;
        GlobalVar.recordingThread.join(5000);
        GlobalVar.previewThread.interrupt();
        GlobalVar.cameraStatusThread.interrupt();
        GlobalVar.externalStartManager.stop();
        edt(() -> GlobalVar.frame.dispose());
    }

    /**
     * Stops a running recording and finishes every live heat, each finish waiting for its archive;
     * finished heats are kept, so later tests can use finishedHeatList.getLast().
     */
    @AfterEach
    void clearHeats() throws Exception {
        closeResult();
        if (GlobalVar.recordingStatus) edt(((JButton) f("recordButton"))::doClick);
        while (!GlobalVar.liveHeatList.isEmpty()) finishLive();
        // The ready list is cleared on the EDT together with the index refresh so the GUI never
        // shows rows for removed heats.
        edt(() -> { GlobalVar.readyHeatList.clear(); GlobalVar.fineLineGui.updateIndex(0); });
    }

    // ── heats, recordings and results ───────────────────────────────────────────

    @Test @Order(1)
    void unfinishedHeatRecoveredAtStart() throws Exception {
        // uniqueID 123456 is the one written into the orphan folder by startLikeMain.
        LiveHeatStruct h = GlobalVar.liveHeatList.stream().filter(l -> l.uniqueID == 123456).findFirst().orElseThrow();
        assertEquals("ORPH", h.heatID);
        assertFalse(new File(tmp, "ORPH_123456/0-NSORPH_123456.mp4").exists());
        // Zero recordings remain in the heat's JSON once the unplayable clip is dropped.
        assertEquals(0, GlobalVar.store.arraySize(GlobalVar.heatJsonFile("ORPH", 123456), "Recordings"));
        finishLive();
        // The archive name joins the namespace, heatID and uniqueID with '-'.
        waitFor("archive of the recovered heat", () -> new File(mainDir, "NS-ORPH-123456.flheat").isFile(), 10_000);
    }

    @Test @Order(2)
    void cameraApplyGivesPreviewAndFps() throws Exception {
        // The applied camera sets the preview image to the full camera size, 1280x720 with no
        // rotation.
        applyCamera();
        BufferedImage img = GlobalVar.previewImagePanel.getCurrentImage();
        assertEquals(1280, img.getWidth());
        assertEquals(720, img.getHeight());
        JLabel fps = f("cameraStatus");
        // The status label shows the measured fps as a bare number; above 20 for the 30 fps source
        // means frames are flowing.
        waitFor("fps label", () -> fps.getText().matches("\\d+") && Integer.parseInt(fps.getText()) > 20, 5000);
    }

    /**
     * Three lanes give three label points; the line must be shown so its end points can be grabbed
     * by drag.
     */
    @Test @Order(3)
    void dragLineAndLanesSavedToConfig() throws Exception {
        ensureCamera();
        JCheckBox lineShow = f("lineShow");
        JSpinner lanes = f("noLanes");
        edt(() -> { if (!lineShow.isSelected()) lineShow.doClick(); lanes.setValue(3); });
        assertEquals(3, GlobalSettings.labelPoints.size());
        // drag moves the very PointF held in GlobalSettings, so the asserts below read the new
        // values from the same objects.
        drag(GlobalSettings.lineA, 0.3f, 0.6f);
        drag(GlobalSettings.labelPoints.get(1), 0.7f, 0.4f);
        // A tolerance of 0.02 because the drag goes through whole panel pixels on the way.
        assertEquals(0.3f, GlobalSettings.lineA.x, 0.02f);
        assertEquals(0.6f, GlobalSettings.lineA.y, 0.02f);
        assertEquals(0.7f, GlobalSettings.labelPoints.get(1).x, 0.02f);
        // More than 50 non-transparent pixels means the overlay painted the line and lane markers.
        assertTrue(painted(GlobalVar.previewOverlayPanel, 0) > 50, "overlay draws line and lanes");
        // saveProps writes config.properties, which is read back here with Properties.
        Main.saveProps();   // what the config autosave runs
        Properties p = new Properties();
        try (var in = new FileInputStream(GlobalVar.userDataDir.resolve("config.properties").toFile())) { p.load(in); }
        assertEquals(GlobalSettings.lineA.x, Float.parseFloat(p.getProperty("linaAx")));
        assertEquals("3", p.getProperty("noOfLanes"));
        assertEquals(GlobalSettings.labelPoints.get(1).y, Float.parseFloat(p.getProperty("line1y")));
        assertEquals("lavfi", p.getProperty("cameraFormat"));
        assertEquals(CAM, p.getProperty("camera"));
    }

    /**
     * Rotation index 1, a 16:9 preview aspect ratio, crop on and one Up key for zoom 1.25; the
     * recorded clip must then carry that rotation and crop size.
     */
    @Test @Order(4)
    void rotationArZoomCropApplyToRecording() throws Exception {
        ensureCamera();
        JComboBox<String> rot = f("rotationCombo"), ar = f("previewArCombo");
        JCheckBox crop = f("cropEnableCheck");
        edt(() -> { rot.setSelectedIndex(1); ar.setSelectedItem("16:9"); crop.doClick(); });
        key(KeyEvent.VK_UP, 0);
        assertEquals(1.25, GlobalVar.previewImagePanel.getZoom());
        // After a 90 degree turn the 1280x720 image is 720 wide and 1280 high.
        waitFor("rotated preview", () -> GlobalVar.previewImagePanel.getCurrentImage().getHeight() == 1280, 5000);
        // Elements 2 and 3 are the crop width and height; for a portrait 720x1280 image a zoomed
        // 16:9 crop is narrower than 720 and wider than it is high.
        int[] cr = onEdt(() -> GlobalVar.previewImagePanel.getCropRectPixels(720, 1280, true));
        assertTrue(cr[2] < 720 && cr[3] < cr[2], "zoomed 16:9 crop of the portrait image");
        try {
            addHeat("ROT");
            LiveHeatStruct h = startHeat();
            record(1200);
            // The first entry of Recordings stores rotation and crop as applied during recording.
            JsonNode r = GlobalVar.store.read(GlobalVar.heatJsonFile("ROT", h.uniqueID)).path("Recordings").get(0);
            assertEquals(90, r.path("rotation").asInt());
            assertEquals(cr[2], r.path("cropW").asInt());
            assertEquals(cr[3], r.path("cropH").asInt());
            int[] size = videoSize(new File(tmp, "ROT_" + h.uniqueID + "/0-NSROT_" + h.uniqueID + ".mp4"));
            // The clip file itself must have exactly the crop size, as decoded by videoSize.
            assertArrayEquals(new int[]{cr[2], cr[3]}, size);
        } finally {
            // Restores rotation and aspect ratio, and doClick toggles the crop back off; Down
            // undoes the single zoom step, so later clips are again 1280 wide.
            edt(() -> { rot.setSelectedIndex(0); ar.setSelectedIndex(0); crop.doClick(); });
            key(KeyEvent.VK_DOWN, 0);
        }
    }

    @Test @Order(5)
    void heatQueueAddReorderDelete() throws Exception {
        JTextField id = f("heatIDInput");
        JButton add = f("heatIDEnter");
        // Enter in the text field (postActionEvent) adds a heat just like the button; "Q 1!" comes
        // out as "Q1".
        edt(() -> { id.setText("Q 1!"); add.doClick(); id.setText("Q2"); id.postActionEvent(); id.setText("Q3"); add.doClick(); });
        assertEquals(List.of("Q1", "Q2", "Q3"), readyIds());
        for (HeatStruct h : GlobalVar.readyHeatList) {
            File json = GlobalVar.heatJsonFile(h.heatID, h.uniqueID);
            // The JSON of each heat is written after the add, so its heatID is polled for.
            waitFor("json of " + h.heatID, () -> GlobalVar.store.read(json).path("General").path("heatID").asText().equals(h.heatID), 5000);
        }
        HeatStruct q1 = GlobalVar.readyHeatList.getFirst();
        JPanel ready = f("readyPanel");
        // Setting the spinner of the third row (Q3) to 0 moves that heat to the front of the
        // queue.
        edt(() -> find(row(ready, 2), JSpinner.class).get(0).setValue(0));
        assertEquals(List.of("Q3", "Q1", "Q2"), readyIds());
        // Row 1 now holds Q1; the delete confirmation is modal, so the click is queued with later.
        later(() -> rowButton(ready, 1).doClick());
        answer("Confirm Delete", yes());
        assertEquals(List.of("Q3", "Q2"), readyIds());
        // Deleting the heat also removes its folder in tmp.
        waitFor("folder deleted", () -> !new File(tmp, "Q1_" + q1.uniqueID).exists(), 5000);
    }

    @Test @Order(6)
    void startByButtonAndF5WithRunningTimer() throws Exception {
        ensureCamera();
        addHeat("S1");
        addHeat("S2");
        LiveHeatStruct s1 = startHeat();
        assertEquals("S1", s1.heatID);
        // The heat's JSON keeps the same startTime as the live heat's timestamp.
        waitFor("startTime stored", () -> GlobalVar.store.read(GlobalVar.heatJsonFile("S1", s1.uniqueID))
                .path("Time").path("startTime").asLong() == s1.timestamp, 5000);
        JPanel live = f("livePanel");
        // The live row's timer is the label shaped like mm:ss.
        JLabel timer = onEdt(() -> find(row(live, 0), JLabel.class).stream().filter(l -> l.getText().matches("\\d\\d:\\d\\d")).findFirst().orElseThrow());
        String t0 = timer.getText();
        waitFor("timer runs", () -> !timer.getText().equals(t0), 3000);
        // F5 starts the next ready heat, so S2 joins S1 in start order.
        key(KeyEvent.VK_F5, 0);
        assertEquals(List.of("S1", "S2"), GlobalVar.liveHeatList.stream().map(h -> h.heatID).toList());
    }

    @Test @Order(7)
    void recordByButtonAndHeldF7() throws Exception {
        ensureCamera();
        addHeat("R1");
        LiveHeatStruct h = startHeat();
        // First clip by the record button, second while F7 is held: pressing starts recording and
        // releasing stops it.
        record(1200);
        key(KeyEvent.VK_F7, 0, false);
        assertTrue(GlobalVar.recordingStatus);
        Thread.sleep(1000);
        key(KeyEvent.VK_F7, 0, true);
        assertFalse(GlobalVar.recordingStatus);
        Thread.sleep(500);
        // Each recording adds one entry to the heat's Recordings array, so two clips give two
        // entries.
        assertEquals(2, GlobalVar.store.arraySize(GlobalVar.heatJsonFile("R1", h.uniqueID), "Recordings"));
        int firstClipFrames = 0;
        for (int n = 0; n < 2; n++) {
            File clip = new File(tmp, "R1_" + h.uniqueID + "/" + n + "-NSR1_" + h.uniqueID + ".mp4");
            try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(clip)) {
                g.start();
                assertNotNull(g.grabImage(), clip + " has frames");
                assertEquals(1280, g.getImageWidth());
                // Only the frame count of clip 0 is kept, to find where clip 1 begins in the
                // result.
                if (n == 0) firstClipFrames = g.getLengthInFrames();
            }
        }
        // In the result the index after the first clip's last frame shows the second clip's first.
        openResult(finishLive());
        JSlider slider = f("resultsSlider");
        JLabel frame = f("frameLabel"), time = f("frameTimeLabel");
        String[] shown = new String[2];
        for (int k = 0; k < 2; k++) {
            // With clip 0 of N frames, indexes N-1 and N are its last frame and clip 1's first;
            // e.g. N=36 checks 35 and 36.
            int i = firstClipFrames - 1 + k;
            edt(() -> slider.setValue(i));
            // frameLabel reads "<index>/<maxFrame>" once the frame is shown.
            waitFor("frame " + i + " shown", () -> frame.getText().equals(i + "/" + GlobalVar.maxFrame), 5000);
            shown[k] = time.getText();
        }
        // Different times at the two indexes show the second index belongs to the second clip.
        assertNotEquals(shown[0], shown[1]);
    }

    @Test @Order(8)
    void finishByF8WritesArchive() throws Exception {
        ensureCamera();
        addHeat("F1");
        LiveHeatStruct h = startHeat();
        record(800);
        // F8 finishes the first live heat; it moves to the finished list at once while the archive
        // is zipped in the background.
        key(KeyEvent.VK_F8, 0);
        assertTrue(GlobalVar.liveHeatList.isEmpty());
        assertTrue(GlobalVar.finishedHeatList.contains(h));
        File archive = new File(mainDir, "NS-F1-" + h.uniqueID + ".flheat");
        waitFor("archive", archive::isFile, 10_000);
        // One recording was made, so the archive's JSON lists one.
        assertEquals(1, archiveJson(archive).path("Recordings").size());
        JPanel finished = f("finishedPanel");
        // The finished row shows the heatID as a label.
        assertTrue(onEdt(() -> find(finished, JLabel.class).stream().anyMatch(l -> l.getText().equals("F1"))));
    }

    @Test @Order(9)
    void openResultFourWays() throws Exception {
        ensureCamera();
        JTextField ns = f("namespaceInput");
        // The namespace edited between Add and Start stays out of the heat (QueueManagement mend).
        edt(() -> ns.setText("NSA"));
        addHeat("O1");
        edt(() -> ns.setText("NS"));
        startHeat();
        record(1200);
        File a = finishLive();
        assertTrue(a.getName().startsWith("NSA-O1-"), a.getName());
        JPanel finished = f("finishedPanel");
        int last = GlobalVar.finishedHeatList.size() - 1;
        // The first button of the finished row opens the result.
        edt(() -> find(row(finished, last), JButton.class).get(0).doClick());   // ">"
        awaitResult("NSA-O1");
        // Opening a result unpacks into a tmp folder named result_ plus six digits, and only one
        // exists at a time.
        File[] work = tmp.listFiles(x -> x.getName().startsWith("result_"));
        assertEquals(1, work.length);
        assertTrue(work[0].getName().matches("result_\\d{6}"), "Main's shutdown clean-up pattern");
        closeResult();

        later(() -> ((JButton) f("resultFileSelect")).doClick());
        // The chooser is found by the JFileChooser it holds, since its title is left to the look
        // and feel.
        Window w = dialog(null, JFileChooser.class);
        edt(() -> { JFileChooser c = find(w, JFileChooser.class).get(0); c.setSelectedFile(a); c.approveSelection(); });
        awaitResult("NSA-O1");
        closeResult();

        addHeat("O2");
        startHeat();
        record(800);
        // F9 leads to the result of O2, named with the namespace restored to "NS".
        key(KeyEvent.VK_F9, 0);
        awaitResult("NS-O2");
        closeResult();

        // openHeatFile is the path a file given on the command line takes.
        edt(() -> GlobalVar.fineLineGui.openHeatFile(a));   // Main's file argument
        awaitResult("NSA-O1");
        closeResult();
    }

    @Test @Order(10)
    void reviewSliderKeysPlayback() throws Exception {
        openResult(sample());
        JSlider slider = f("resultsSlider");
        JLabel frame = f("frameLabel"), time = f("frameTimeLabel");
        int max = GlobalVar.maxFrame;
        // More than 20 frames are needed for the slider and playback checks below.
        assertTrue(max > 20);
        edt(() -> slider.setValue(10));
        waitFor("frame 10 shown", () -> frame.getText().equals("10/" + max), 5000);
        String t10 = time.getText();
        key(KeyEvent.VK_RIGHT, 0);
        key(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK);
        key(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
        key(KeyEvent.VK_LEFT, 0);
        // The four key presses move a net five frames forward, from 10 to 15.
        waitFor("frame 15 shown", () -> frame.getText().equals("15/" + max), 5000);
        assertNotEquals(t10, time.getText());
        JButton play = f("resultPlayButton");
        edt(play::doClick);
        // Playback must move both the current frame and the slider past 20 within 5 s.
        waitFor("playback advances", () -> GlobalVar.currentFrame > 20 && slider.getValue() > 20, 5000);
        // A second click stops playback before the result is closed.
        edt(play::doClick);
        closeResult();
    }

    @Test @Order(11)
    void assignAndRemoveResultsRewritesArchive() throws Exception {
        File a = sample();
        openResult(a);
        JSlider slider = f("resultsSlider");
        JTextField num = f("addResultText");
        JPanel results = f("resultPanel");
        // The result gets number 7 at slider position 5.
        edt(() -> { slider.setValue(5); num.setText("7"); ((JButton) f("addResult")).doClick(); });
        waitFor("7 listed", () -> results.getComponentCount() == 1, 5000);
        // Without a focus owner the digit key goes to the panel's key bindings and adds result 3
        // at frame 20, instead of typing into a text field.
        edt(() -> { slider.setValue(20); java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner(); });
        key(KeyEvent.VK_3, 0);
        waitFor("3 listed", () -> results.getComponentCount() == 2, 5000);
        // Clicking the row of result 7 jumps back to its frame, 5, hence the check below 12.
        edt(() -> click(row(results, 0)));
        waitFor("snapped back to 7", () -> GlobalVar.currentFrame < 12, 5000);
        // Entering 7 again at frame 30 asks whether to overwrite the existing 7.
        edt(() -> { slider.setValue(30); num.setText("7"); num.postActionEvent(); });
        answer("Overwrite Result", yes());
        later(() -> find(row(results, 0), JButton.class).get(0).doClick());    // trash of 3, now first
        answer("Confirm", yes());
        // Deleting and clearing results rewrite the archive while the result stays open, so the
        // zip is polled.
        waitFor("archive holds only 7", () -> ids(archiveJson(a)).equals(List.of(7)), 5000);
        later(() -> ((JButton) f("clearResult")).doClick());
        answer("Clear results", yes());
        waitFor("archive empty", () -> ids(archiveJson(a)).isEmpty(), 5000);
        closeResult();
    }

    @Test @Order(12)
    void offsetAndExtraResultSettings() throws Exception {
        ensureCamera();
        addHeat("X1");
        // Lets more than two seconds pass since earlier GUI starts so the external start is not
        // debounced.
        Thread.sleep(2100);   // outside the start debounce of the earlier GUI starts
        // Starts the first ready heat from the FineStart source with a 1500 ms start offset.
        GlobalVar.queueManagement.externalStart("FineStart", 1500);
        waitFor("external start", () -> GlobalVar.liveHeatList.getFirst().heatID.equals("X1"), 3000);
        record(800);
        File a = finishLive();
        openResult(a);
        JSlider slider = f("resultsSlider");
        edt(() -> { slider.setValue(10); ((JTextField) f("addResultText")).setText("5"); ((JButton) f("addResult")).doClick(); });
        waitFor("result saved", () -> ids(archiveJson(a)).equals(List.of(5)), 5000);
        long t0 = archiveJson(a).path("Results").get(0).path("time").asLong();
        JTextField offset = f("offsetInput");
        // The offset "1" is taken as one second and written back as +000:01.000.
        edt(() -> { offset.setText("1"); offset.postActionEvent(); });
        assertEquals("+000:01.000", offset.getText());
        // offset and extra settings are saved in the opened result and zipped on close
        waitFor("shifted by the offset", () -> openedJson().path("Results").get(0).path("time").asLong() == t0 + 1000, 5000);

        Window d = openExtraSettings();
        // The first field shows the external start offset of 1500 ms, the second its source name.
        assertEquals("+000:01.500", find(d, JTextField.class).get(0).getText());
        assertEquals("FineStart", find(d, JTextField.class).get(1).getText());
        edt(() -> {
            // Unticking removes the 1500 ms start offset: t0 + 1000 - 1500 gives t0 - 500 below.
            find(d, JCheckBox.class).get(0).doClick();   // start offset no longer applied
            JTextArea rules = find(d, JTextArea.class).get(0);
            rules.setText("");
            // insertString goes through the document filter, unlike setText alone, which is why
            // the text is cleared first and then inserted.
            rules.getDocument().insertString(0, "A: 5!\nB: *", null);   // '!' is dropped by the filter
            button(d, "Save").doClick();
        });
        waitFor("unapplied start offset and rules saved", () -> {
            JsonNode j = openedJson();
            return j.path("Results").get(0).path("time").asLong() == t0 - 500 && j.path("ExportRules").asText().equals("A: 5\nB: *");
        }, 5000);
        Window again = openExtraSettings();
        assertEquals("A: 5\nB: *", find(again, JTextArea.class).get(0).getText());
        // Reopening shows the saved rules and the unticked box, so both were stored.
        assertFalse(find(again, JCheckBox.class).get(0).isSelected());
        later(() -> button(again, "Cancel").doClick());
        waitFor("dialog closed", () -> !again.isShowing(), 3000);
        closeResult();
        // Closing zips the result, so the archive now holds the shifted time and the rules.
        assertEquals(t0 - 500, archiveJson(a).path("Results").get(0).path("time").asLong());
        assertEquals("A: 5\nB: *", archiveJson(a).path("ExportRules").asText());
    }

    @Test @Order(13)
    void exportCsv() throws Exception {
        openResult(sample());
        JSlider slider = f("resultsSlider");
        JTextField num = f("addResultText");
        JButton add = f("addResult");
        JPanel results = f("resultPanel");
        // Clears results left from earlier tests on the same sample archive.
        if (results.getComponentCount() > 0) {
            later(() -> ((JButton) f("clearResult")).doClick());
            answer("Clear results", yes());
        }
        // Results 1 and 2 are set 15 frames apart, e.g. 0.5 s at 30 fps, which gives the +0,1xx to
        // +0,9xx gap the CSV check expects.
        edt(() -> { slider.setValue(10); num.setText("1"); add.doClick(); });
        waitFor("1 listed", () -> results.getComponentCount() == 1, 5000);
        edt(() -> { slider.setValue(25); num.setText("2"); add.doClick(); });
        waitFor("2 listed", () -> results.getComponentCount() == 2, 5000);
        // Lanes with a result are drawn filled in HIGHLIGHT_COLOR, so its exact opaque RGB must be
        // painted somewhere.
        assertTrue(painted(GlobalVar.resultOverlayPanel, OverlayPanel.HIGHLIGHT_COLOR.getRGB()) > 0, "lanes with a result marked");
        edt(() -> ((JButton) f("resultExport")).doClick());
        File csv = new File(exportDir, "P1_export.csv");
        // Polled until the last line "end" is written, so the file is complete before it is read.
        waitFor("csv", () -> csv.isFile() && Files.readString(csv.toPath()).endsWith("end" + System.lineSeparator()), 5000);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertTrue(lines.get(0).startsWith("NS;P1;"), lines.get(0));
        assertTrue(lines.get(1).matches("1;1;\\d\\d:\\d\\d,\\d{3};\\+0,000"), lines.get(1));
        assertTrue(lines.get(2).matches("2;2;\\d\\d:\\d\\d,\\d{3};\\+0,[1-9]\\d\\d"), lines.get(2));
        // Header, two result lines and "end" make four lines.
        assertEquals(4, lines.size());
        closeResult();
    }

    @Test @Order(14)
    void returnHeatByReturnAndFinishedListButtons() throws Exception {
        File a = recordedArchive("T1");
        LiveHeatStruct h = GlobalVar.finishedHeatList.getLast();
        JPanel finished = f("finishedPanel");
        // Opening a finished heat takes it out of the finished list while it is shown.
        edt(() -> find(row(finished, GlobalVar.finishedHeatList.size() - 1), JButton.class).get(0).doClick());
        awaitResult("NS-T1");
        assertEquals(-1, finishedIndex(h));
        // Return hands the heat back to the finished list and rezips it; joining the manager
        // thread waits for that hand-off.
        edt(() -> ((JButton) f("resultReturn")).doClick());
        GlobalVar.resultManagerThread.join(10_000);
        waitFor("back in finished list", () -> finishedIndex(h) >= 0, 5000);
        waitFor("archive written", () -> GlobalVar.activeZipThreads.isEmpty() && !new File(tmp, "T1_" + h.uniqueID).exists(), 5000);
        int i = finishedIndex(h);
        // "↓" on the finished row puts the heat back live after a confirmation, restoring its tmp
        // folder from the archive.
        later(() -> rowButton(finished, i).doClick());   // "↓"
        answer("Confirm Return", yes());
        assertEquals(h.uniqueID, GlobalVar.liveHeatList.getFirst().uniqueID);
        waitFor("tmp folder restored", () -> new File(tmp, "T1_" + h.uniqueID + "/0-NST1_" + h.uniqueID + ".mp4").isFile(), 5000);
        // Short pause so the restore is complete before the heat is finished again.
        Thread.sleep(300);
        // Finishing the returned heat writes to the same archive path as before.
        assertEquals(a, finishLive());
    }

    // ── auto-heat rules and live import ─────────────────────────────────────────

    @Test @Order(15)
    void autoHeatRulesAddNextHeatOnStart() throws Exception {
        // The settings dialog opens from a right click on the auto-heat button.
        Window d = openAutoHeatSettings();
        JTextArea rules = find(d, JTextArea.class).get(0);
        edt(() -> {
            JCheckBox enable = find(d, JCheckBox.class).get(0);
            if (!enable.isSelected()) enable.doClick();
            rules.setText("A1 >");
        });
        later(() -> button(d, "Save").doClick());
        // "A1 >" has no target, so saving shows an error and the dialog stays open.
        answer("Invalid Rule", UIManager.getString("OptionPane.okButtonText"));
        assertTrue(d.isShowing());
        // A valid rule saves and closes the dialog with no further question, so it can run inside
        // edt.
        edt(() -> { rules.setText("A1 > C7"); button(d, "Save").doClick(); });
        assertFalse(d.isShowing());
        assertTrue(GlobalSettings.isAutoHeat);
        assertEquals(Map.of("A1", "C7"), GlobalSettings.heatSequenceRules);
        try {
            ensureCamera();
            addHeat("A1");
            startHeat();
            // Starting A1 adds its target C7 to the ready list.
            assertEquals(List.of("C7"), readyIds());
            HeatStruct c7 = GlobalVar.readyHeatList.getFirst();
            waitFor("C7 folder", () -> GlobalVar.heatJsonFile("C7", c7.uniqueID).isFile(), 5000);
            startHeat();
            // Starting C7, which has no rule, still adds C8.
            assertEquals(List.of("C8"), readyIds());
        } finally {
            // A plain click on the button turns auto heat off again.
            edt(() -> ((JButton) f("autoHeatEnable")).doClick());
            assertFalse(GlobalSettings.isAutoHeat);
        }
    }

    @Test @Order(16)
    void liveTimetableImport() throws Exception {
        Path data = dir.resolve("timetable.txt");
        Files.writeString(data, "77;101;1;500;Heat;K1 Men U16;09:00;Saturday;1,2,3\n"
                + "77;102;2;500;Heat;K1 Women U16;09:00;Saturday;4,5\n77;103;4;1000;Final;C1 Men;09:20;Saturday;\n");
        // The stub serves the timetable file on a free port, read back from the server's address
        // below.
        HttpServer server = LiveTimetableStub.start(0, data);
        try {
            Window d = openAutoHeatSettings();
            later(() -> button(d, "Import from Live…").doClick());
            Window url = dialog("Import from Live", null);
            edt(() -> {
                find(url, JTextField.class).get(0).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/podujatie/77-regatta/");
                button(url, "Fetch").doClick();
            });
            Window opts = dialog("Import from Live — Options", null);
            // Merge is ticked so the heats scheduled together become one heat.
            edt(() -> find(opts, JCheckBox.class).stream().filter(c -> c.getText().startsWith("Merge")).findFirst().orElseThrow().doClick());
            later(() -> button(opts, "Import").doClick());
            answer("Confirm Import", yes());
            // Heats 1 and 2 merge into "1_2", followed by heat 4; the rules text appears in the
            // settings dialog.
            waitFor("rules filled in", () -> find(d, JTextArea.class).get(0).getText().equals("1_2 > 4"), 5000);
            edt(() -> button(d, "Save").doClick());
        } finally {
            server.stop(0);
        }
        assertEquals(Map.of("1_2", "4"), GlobalSettings.heatSequenceRules);
        // The merged heat keeps each part's lane list; heat 4 has none and gets "*".
        assertEquals(Map.of("1_2", "1: 1,2,3\n2: 4,5", "4", "4: *"), GlobalSettings.heatExportRules);
        HeatStruct h = addHeat("1_2");
        // A heat added under a name with export rules gets them in its JSON.
        waitFor("export rules in the heat", () -> GlobalVar.store.read(GlobalVar.heatJsonFile("1_2", h.uniqueID))
                .path("ExportRules").asText().equals("1: 1,2,3\n2: 4,5"), 5000);
    }

    // ── heat rows and archives ──────────────────────────────────────────────────

    @Test @Order(17)
    void heatRowsActOnTheirOwnHeatAfterTheListsChanged() throws Exception {
        // "↓" on a finished heat while its zip still runs (a large file keeps it busy); meanwhile
        // another heat finishes and an earlier one is opened.
        HeatStruct opened = GlobalVar.finishedHeatList.getLast();
        // B gets 128 << 20 bytes, 128 MiB, of filler so its zip is still running when B is
        // returned.
        HeatStruct bReady = addHeat("B");
        addHeat("C");
        Files.write(new File(tmp, "B_" + bReady.uniqueID + "/filler.bin").toPath(), new byte[128 << 20]);
        LiveHeatStruct b = startHeat(), c = startHeat();
        JPanel finished = f("finishedPanel");
        // All four clicks run in one EDT step, so the finished list changes between them and each
        // row button must act on its own heat.
        edt(() -> {
            ((JButton) f("finishButton")).doClick();
            rowButton(finished, finishedIndex(b)).doClick();
            ((JButton) f("finishButton")).doClick();
            find(row(finished, finishedIndex(opened)), JButton.class).get(0).doClick();   // ">"
        });
        waitFor("B back live", () -> GlobalVar.liveHeatList.contains(b), 10_000);
        assertEquals(-1, finishedIndex(b));
        assertTrue(finishedIndex(c) >= 0);
        // A restored heat leaves no archive for B in mainDir.
        waitFor("B restored", () -> !new File(mainDir, b.label() + "-" + b.uniqueID + ".flheat").exists(), 10_000);

        // Delete confirmed on the first ready heat after a start took it live during the dialog.
        HeatStruct d = addHeat("D");
        addHeat("E");
        Thread.sleep(2100);   // outside the start debounce of the GUI starts above
        // Row 0 is D; its delete confirmation stays open while D is started externally.
        later(() -> rowButton(f("readyPanel"), 0).doClick());
        Window confirm = dialog("Confirm Delete", null);
        GlobalVar.queueManagement.externalStart("FineStart", 0);
        waitFor("D live", () -> onEdt(() -> GlobalVar.liveHeatList.getLast().uniqueID == d.uniqueID), 5000);
        // Yes is clicked only after D went live.
        later(() -> button(confirm, yes()).doClick());
        waitFor("dialog closed", () -> !confirm.isShowing(), 5000);
        Thread.sleep(300);
        // The confirmed delete removes neither E from the ready list nor D's JSON.
        assertEquals(List.of("E"), readyIds());
        assertTrue(GlobalVar.heatJsonFile("D", d.uniqueID).isFile());
    }

    @Test @Order(18)
    void zipEntriesAreRelativeAndHiddenFilesStay() throws Exception {
        // sub/b.txt and a.txt are in zipsrc, next to the hidden .keep file.
        Path src = Files.createDirectories(dir.resolve("zipsrc/sub"));
        Files.writeString(src.resolve("b.txt"), "b");
        Files.writeString(src.resolveSibling("a.txt"), "a");
        Path hidden = Files.writeString(src.resolveSibling(".keep"), "k");
        File out = dir.resolve("zipsrc.flheat").toFile();
        // Runs the zip task on this thread; the archive must list entries relative to zipsrc and
        // leave out .keep.
        new ZipTask(src.getParent().toFile(), out, true).run();
        try (ZipFile z = new ZipFile(out)) {
            assertEquals(List.of("a.txt", "sub/b.txt"), z.stream().map(e -> e.getName()).sorted().toList());
        }
        // The hidden file is still on disk after zipping.
        assertTrue(Files.isRegularFile(hidden));
    }

    // ── program steps ───────────────────────────────────────────────────────────

    static void applyCamera() throws Exception {
        // Chooses the lavfi camera at 1280x720 and 30 fps and applies it.
        JComboBox<String> cam = f("cameraSelector"), res = f("resolutionSelector");
        JComboBox<Integer> fps = f("fpsSelector");
        // The camera list is filled in the background, so it may take up to 15 s.
        waitFor("camera listed", () -> cam.getItemCount() > 0, 15_000);
        edt(() -> { cam.setSelectedItem(CAM); res.setSelectedItem("1280x720"); fps.setSelectedItem(30); ((JButton) f("cameraApply")).doClick(); });
        // Status 2 together with a preview image counts as the camera being online.
        waitFor("camera online with preview", () -> GlobalVar.cameraStatusID == 2
                && GlobalVar.previewImagePanel.getCurrentImage() != null, 20_000);
    }

    /**
     * Applies the camera only when it is not already online, so most tests skip the 20 s wait.
     */
    static void ensureCamera() throws Exception {
        if (GlobalVar.cameraStatusID != 2) applyCamera();
    }

    /**
     * Adds a heat through the GUI and returns the new last ready heat once its JSON file exists.
     */
    static HeatStruct addHeat(String id) throws Exception {
        edt(() -> { ((JTextField) f("heatIDInput")).setText(id); ((JButton) f("heatIDEnter")).doClick(); });
        HeatStruct h = GlobalVar.readyHeatList.getLast();
        waitFor("heat json", () -> GlobalVar.heatJsonFile(h.heatID, h.uniqueID).isFile(), 5000);
        return h;
    }

    /**
     * Start takes the first ready heat, which lands at the end of the live list.
     */
    static LiveHeatStruct startHeat() throws Exception {
        edt(() -> ((JButton) f("startButton")).doClick());
        return GlobalVar.liveHeatList.getLast();
    }

    /**
     * Records for ms milliseconds with two clicks on the record button.
     */
    static void record(long ms) throws Exception {
        JButton rec = f("recordButton");
        edt(rec::doClick);
        assertTrue(GlobalVar.recordingStatus);
        Thread.sleep(ms);
        edt(rec::doClick);
        Thread.sleep(400);   // the grab loop closes the clip on its next frame
    }

    /** Finishes the first live heat; returns its archive once written. */
    static File finishLive() throws Exception {
        // Finish acts on the first live heat, so that one's archive is awaited.
        LiveHeatStruct h = GlobalVar.liveHeatList.getFirst();
        edt(() -> ((JButton) f("finishButton")).doClick());
        File a = new File(mainDir, h.label() + "-" + h.uniqueID + ".flheat");
        // Done only when the archive exists and the heat's tmp folder is gone.
        waitFor("archive " + a.getName(), () -> a.isFile() && !new File(tmp, h.heatID + "_" + h.uniqueID).exists(), 10_000);
        return a;
    }

    /**
     * One recorded clip of about 1.2 s, finished and archived.
     */
    static File recordedArchive(String id) throws Exception {
        ensureCamera();
        addHeat(id);
        startHeat();
        record(1200);
        return finishLive();
    }

    /**
     * Created again only when missing, e.g. before the first use.
     */
    static File sample() throws Exception {
        if (sample == null || !sample.isFile()) sample = recordedArchive("P1");
        return sample;
    }

    /**
     * The label is the archive name up to its last '-', e.g. NS-P1-123 gives NS-P1.
     */
    static void openResult(File a) throws Exception {
        edt(() -> GlobalVar.fineLineGui.openHeatFile(a));
        awaitResult(a.getName().substring(0, a.getName().lastIndexOf('-')));
    }

    /**
     * Tab 1 is titled "Results - <label> @" once a result is open; a frame count and an image must
     * also be there.
     */
    static void awaitResult(String label) throws Exception {
        JTabbedPane tabs = f("tabbedPane1");
        waitFor("result " + label + " shown", () -> tabs.getTitleAt(1).startsWith("Results - " + label + " @")
                && GlobalVar.maxFrame > 0 && GlobalVar.resultImagePanel.getCurrentImage() != null, 20_000);
    }

    /**
     * Nothing to do when no result manager thread is alive; otherwise waits for the thread and the
     * zip.
     */
    static void closeResult() throws Exception {
        Thread rm = GlobalVar.resultManagerThread;
        if (rm == null || !rm.isAlive()) return;
        edt(() -> ((JButton) f("resultClose")).doClick());
        rm.join(10_000);
        waitFor("result zipped", GlobalVar.activeZipThreads::isEmpty, 10_000);
    }

    static Window openExtraSettings() throws Exception {
        edt(() -> ((JButton) f("extraResultSettings")).doClick());
        return dialog("Extra Result Settings", null);
    }

    static Window openAutoHeatSettings() throws Exception {
        JButton b = f("autoHeatEnable");
        // A right-button MOUSE_CLICKED opens the settings dialog; queued with later since the
        // dialog blocks.
        later(() -> b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON3)));
        return dialog("Auto Heat Settings", null);
    }

    /** Drags a preview point (raw camera fraction) to a display fraction. */
    static void drag(PointF p, float fx, float fy) throws Exception {
        // Converts the raw point to display fractions with the current rotation, then presses,
        // drags and releases in panel pixels.
        edt(() -> {
            ZoomableImagePanel z = GlobalVar.previewImagePanel;
            PointF d = FrameTransform.transformPoint(p, GlobalSettings.rotation);
            int[] a = z.imageFracToPanel(d.x, d.y), b = z.imageFracToPanel(fx, fy);
            long now = System.currentTimeMillis();
            z.dispatchEvent(new MouseEvent(z, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, a[0], a[1], 1, false, MouseEvent.BUTTON1));
            z.dispatchEvent(new MouseEvent(z, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, b[0], b[1], 0, false, MouseEvent.BUTTON1));
            z.dispatchEvent(new MouseEvent(z, MouseEvent.MOUSE_RELEASED, now, 0, b[0], b[1], 1, false, MouseEvent.BUTTON1));
        });
    }

    /** Pixels the panel paints: of this colour, or of any colour for 0. */
    static int painted(JPanel p, int rgb) throws Exception {
        // Paints the transparent panel into an ARGB image; with rgb 0 any pixel with non-zero
        // alpha counts, otherwise only exact matches.
        return onEdt(() -> {
            BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_ARGB);
            p.paint(img.createGraphics());
            int n = 0;
            for (int x = 0; x < img.getWidth(); x++)
                for (int y = 0; y < img.getHeight(); y++) if (rgb == 0 ? (img.getRGB(x, y) >>> 24) != 0 : img.getRGB(x, y) == rgb) n++;
            return n;
        });
    }

    /**
     * Clicks at 3,3 inside the component.
     */
    static void click(Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 3, 3, 1, false, MouseEvent.BUTTON1));
    }

    /** A key press and release through the main panel's key bindings. */
    static void key(int code, int mods) throws Exception {
        // Press then release, as KEY_PRESSED and KEY_RELEASED.
        key(code, mods, false);
        key(code, mods, true);
    }

    /**
     * processKeyBindings delivers the event through the bindings without keyboard focus on the
     * panel.
     */
    static void key(int code, int mods, boolean release) throws Exception {
        edt(() -> SwingUtilities.processKeyBindings(new KeyEvent(GlobalVar.fineLineGui.getPanel(),
                release ? KeyEvent.KEY_RELEASED : KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED)));
    }

    // ── Swing plumbing ──────────────────────────────────────────────────────────

    interface Step { void run() throws Exception; }

    /**
     * Reads a private field of FineLineGui by name through reflection.
     */
    @SuppressWarnings("unchecked")
    static <T> T f(String name) throws Exception {
        var field = FineLineGui.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(GlobalVar.fineLineGui);
    }

    static void edt(Step s) throws Exception {
        onEdt(() -> { s.run(); return null; });
    }

    /**
     * invokeAndWait blocks until the step ends; a throwable is carried back and rethrown here as
     * an AssertionError.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] out = new Object[2];
        SwingUtilities.invokeAndWait(() -> { try { out[0] = c.call(); } catch (Throwable t) { out[1] = t; } });
        if (out[1] != null) throw new AssertionError(out[1]);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** For steps that open a modal dialog. */
    static void later(Step s) {
        // Returns at once, so a modal dialog opened by the step does not block the caller.
        SwingUtilities.invokeLater(() -> { try { s.run(); } catch (Exception e) { throw new RuntimeException(e); } });
    }

    interface Check { boolean ok() throws Exception; }

    /**
     * Runs the check at least once; exceptions and failed asserts inside the check count as not
     * yet, polled every 50 ms until ms elapse.
     */
    static void waitFor(String what, Check c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try { if (c.ok()) return; } catch (Exception | AssertionError ignored) { }
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Waits for a showing dialog with this title (or, with a null title, holding this component type). */
    static Window dialog(String title, Class<? extends Component> holding) throws Exception {
        // Picks the first showing Dialog matching the title, or holding a holding component when
        // title is null.
        Window[] found = new Window[1];
        waitFor("dialog " + (title != null ? title : holding.getSimpleName()), () -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog d && d.isShowing()
                        && (title != null ? title.equals(d.getTitle()) : !find(d, holding).isEmpty())) { found[0] = w; return true; }
            return false;
        }, 10_000);
        // A dialog shown off the EDT counts as showing before show() has posted COMPONENT_SHOWN,
        // on which JOptionPane resets its value; show() holds the tree lock until then, so a click
        // queued after taking the lock is not undone.
        synchronized (found[0].getTreeLock()) { }
        return found[0];
    }

    /**
     * Waits for the dialog, queues a click on the named button, waits for it to close, then pauses
     * 100 ms.
     */
    static void answer(String title, String buttonText) {
        try {
            Window d = dialog(title, null);
            later(() -> button(d, buttonText).doClick());
            waitFor("dialog closed", () -> !d.isShowing(), 5000);
            Thread.sleep(100);
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Uses the look and feel's own Yes text so the button is found by its label.
     */
    static String yes() { return UIManager.getString("OptionPane.yesButtonText"); }

    /**
     * Walks the component tree; a JSpinner's arrow buttons are skipped when searching for
     * JButtons, so row buttons are not mistaken for them.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Container kc && !(k instanceof JSpinner && type == JButton.class)) out.addAll(find(kc, type));
        }
        return out;
    }

    static JButton button(Container c, String text) {
        return find(c, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static JPanel row(JPanel list, int i) { return (JPanel) list.getComponent(i); }

    /** The button on the right of a heat row (delete, return). */
    static JButton rowButton(JPanel list, int i) {
        // The last button found in the row is the one on its right.
        List<JButton> b = find(row(list, i), JButton.class);
        return b.get(b.size() - 1);
    }

    /**
     * Matches by uniqueID; -1 when the heat is not in the finished list.
     */
    static int finishedIndex(HeatStruct h) {
        for (int i = 0; i < GlobalVar.finishedHeatList.size(); i++) if (GlobalVar.finishedHeatList.get(i).uniqueID == h.uniqueID) return i;
        return -1;
    }

    static List<String> readyIds() { return GlobalVar.readyHeatList.stream().map(h -> h.heatID).toList(); }

    /**
     * Reads the first .json entry of the archive.
     */
    static JsonNode archiveJson(File a) throws Exception {
        try (ZipFile z = new ZipFile(a)) {
            var e = z.stream().filter(x -> x.getName().endsWith(".json")).findFirst().orElseThrow();
            return JsonStore.MAPPER.readTree(z.getInputStream(e));
        }
    }

    static JsonNode openedJson() throws Exception {
        // Expects exactly one result_ work folder, as openResultFourWays checks.
        File[] work = tmp.listFiles(x -> x.getName().startsWith("result_"));
        return JsonStore.MAPPER.readTree(work[0].listFiles(x -> x.getName().endsWith(".json"))[0]);
    }

    /**
     * Result ids in archive order; an empty list when Results is absent.
     */
    static List<Integer> ids(JsonNode doc) {
        List<Integer> out = new ArrayList<>();
        doc.path("Results").forEach(r -> out.add(r.path("id").asInt()));
        return out;
    }

    /**
     * Width and height of the clip's video stream.
     */
    static int[] videoSize(File clip) throws Exception {
        try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(clip)) {
            g.start();
            return new int[]{g.getImageWidth(), g.getImageHeight()};
        }
    }
}
