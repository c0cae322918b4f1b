/*
 * Integration tests for the camera side of the agent. They run against the shared agent, the
 * central server returned by TestAgent.start, an upload server writing under the temporary folder,
 * ffmpeg processes, and a generated video file used as the IP camera address. Cameras are set up
 * by sending COMMAND updateCameraOnDevice and are read back from the database through
 * CameraService. Results are observed as INFO_CAMERA messages, COMMAND replies and uploaded files,
 * which the helpers at the end poll against deadlines. Every ffmpeg process is recorded so any
 * still running can be killed after all tests.
 */
import com.lanvodex.Config;
import com.lanvodex.Netty.Message.proto.NettyProto.InfoCamera;
import com.lanvodex.Netty.Message.proto.NettyProto.InfoPrintJob;
import com.lanvodex.monitor.CameraFeed;
import com.lanvodex.monitor.CameraService;
import com.lanvodex.monitor.FeedType;
import com.lanvodex.monitor.Monitor;
import com.lanvodex.tcp.commands.proto.Commands;
import com.lanvodex.tcp.commands.proto.TCPMessage;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Camera discovery, cameras pushed from the server, snapshot, live stream, recording and
 * timelapse, and a camera whose feed cannot start, on the shared agent (TestAgent) with the upload
 * stand-in, Debian's ffmpeg as the RTMP receiver and a made video file as the IP camera.
 */
class CameraJobsTest {
    /**
     * Static, so one folder is shared by all tests and holds the video, the uploads, the recorded
     * streams and the ffmpeg log.
     */
    @TempDir
    static Path tmp;
    static UploadServerStub upload;
    static String video;
    /**
     * Every process started through the ffmpeg helper, kept for forced cleanup after all tests.
     */
    static final List<Process> processes = new ArrayList<>();

    @BeforeAll
    static void standIns() throws Exception {
        TestAgent.start();
        // The upload server listens on the port named in Config.s3UploadFileAPI, so the agent's
        // uploads reach it.
        upload = UploadServerStub.start(URI.create(Config.s3UploadFileAPI).getPort(), tmp.resolve("uploads"));
        // the IP camera: a 60 s test pattern, read by the agent at camera pace
        video = tmp.resolve("ipcam.mp4").toString();
        // lavfi testsrc generates a 160x120 pattern at 10 frames per second; 60 s gives about 600
        // frames, enough to outlast the tests that stream it. Exit code 0 is required before any
        // test runs.
        assertEquals(0, ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "60", "-pix_fmt", "yuv420p", video)
                .waitFor());
    }

    @AfterAll
    static void stopStandIns() {
        if (upload != null) {
            upload.close();
        }
        // Kills receivers and other ffmpeg runs that a failed test left running.
        processes.forEach(Process::destroyForcibly);
    }

    @Test
    void webcamAppearingInTheSysTreeIsReportedAndItsRemovalToo(@TempDir Path sys) throws Exception {
        CentralServerStub central = central();
        // An IP camera is pushed first so the end of the test can check that rescanning the device
        // tree leaves it connected.
        pushIpCamera("ip-keep", "rtsp://127.0.0.1:8554/keep", "");
        // Builds a video device tree: video7 gets vendor and product files under
        // device/input/input0/id, a media0 folder and a name file.
        Path cam = sys.resolve("video7");
        Path id = Files.createDirectories(cam.resolve("device/input/input0/id"));
        Files.createDirectories(cam.resolve("device/media0"));
        Files.writeString(id.resolve("vendor"), "1d6b\n");
        Files.writeString(id.resolve("product"), "0102\n");
        Files.writeString(cam.resolve("name"), "Test Webcam\n");
        // a video entry whose device folder has no media* folder
        Files.createDirectories(sys.resolve("video6/device"));
        // The predicate below looks only for Test Webcam, so any report about this entry is
        // skipped rather than failing the test.
        Files.writeString(sys.resolve("video6/name"), "Meta Node\n");
        // Config.linuxSysDev is pointed at the temporary tree and restored in finally, so other
        // tests see the original path.
        String sysDev = Config.linuxSysDev;
        Config.linuxSysDev = sys.toString();
        try {
            InfoCamera found = takeCamera(central, i -> i.getCameraName().startsWith("Test Webcam"), 10000);
            assertNotNull(found, "no INFO_CAMERA for the new webcam");
            assertEquals("usb", found.getCameraType());
            assertEquals("connected", found.getCameraStatus());
            // The row is keyed by vendor then product as read from the two id files, without their
            // newlines.
            Monitor row = new CameraService().checkIfExist("1d6b0102");
            assertEquals(found.getCameraUUID(), row.getCameraUUID());
            assertEquals("video7", row.getAddress());

            // The single-camera query and the CAMERA_LIST query must each produce an INFO_CAMERA
            // for this row.
            central.send("QUERY_INFO_CAMERA " + row.getCameraUUID());
            assertNotNull(takeCamera(central, i -> i.getCameraUUID().equals(row.getCameraUUID()), 5000));
            central.send("QUERY_INFO_DEVICE CAMERA_LIST");
            assertNotNull(takeCamera(central, i -> i.getCameraUUID().equals(row.getCameraUUID()), 5000));

            // Deleting the folder is the removal; the same UUID must then be reported as
            // disconnected within 10 s.
            deleteTree(cam);
            assertNotNull(takeCamera(central, i -> i.getCameraUUID().equals(row.getCameraUUID())
                    && i.getCameraStatus().equals("disconnected"), 10000), "removal not reported");
            assertEquals("connected", new CameraService().checkIfExist("ip-keep").getCameraStatus(), "a rescan must leave IP cameras");
        } finally {
            Config.linuxSysDev = sysDev;
        }
    }

    @Test
    void camerasPushedFromTheServerAreStoredAndUpdated() throws Exception {
        // Pushed with printer-1 and then with printer-2; the second push must update the same row
        // and keep its camera UUID rather than create a new one.
        Monitor cam = pushIpCamera("ip-push", "rtsp://127.0.0.1:8554/door", "printer-1");
        assertEquals("ip", cam.getCameraType());
        assertEquals("rtsp://127.0.0.1:8554/door", cam.getAddress());
        assertEquals("printer-1", cam.getPrinterUUID());
        assertEquals("connected", cam.getCameraStatus());

        Monitor again = pushIpCamera("ip-push", "rtsp://127.0.0.1:8554/door", "printer-2");
        assertEquals(cam.getCameraUUID(), again.getCameraUUID());
        assertEquals("printer-2", again.getPrinterUUID());
    }

    @Test
    void snapshotOfAnIpCameraUploadsAJpeg() throws Exception {
        // The generated video's path is the camera address, so the IP feed reads a local file.
        String uuid = pushIpCamera("ip-snap", video, "").getCameraUUID();
        central().send("CONTROL_CAMERA SNAPSHOT " + uuid + " snap-token");
        // awaitUpload matches by path prefix. A width of 160 matches the generated video, which
        // shows a decoded frame was uploaded.
        Path jpg = upload.awaitUpload("cameras/" + uuid + "/", 30000);
        assertNotNull(jpg, "no snapshot uploaded");
        assertTrue(jpg.toString().endsWith(".jpg"));
        assertEquals(160, ImageIO.read(jpg.toFile()).getWidth());
    }

    @Test
    void liveStreamReachesTheStreamingServerAlsoByTheLegacyCommand() throws Exception {
        CentralServerStub central = central();
        String uuid = pushIpCamera("ip-live", video, "").getCameraUUID();

        Path flv = tmp.resolve("live.flv");
        // The receiver starts before the stream command, so something is already listening at
        // Config.streamingServer plus the token when the agent connects.
        Process receiver = receiver("live-token", flv);
        central.send("CONTROL_CAMERA START_STREAM " + uuid + " live-token");
        // The active streams arrive as one comma-joined string, here LIVE alone.
        assertTrue(awaitActiveStreams(central, uuid, "LIVE"), "stream did not start");
        // Two seconds at 10 frames per second is about 20 frames, which should pass the 5000-byte
        // check below.
        Thread.sleep(2000);
        central.send("CONTROL_CAMERA STOP_STREAM " + uuid);
        // The receiver must end by itself once the agent closes the stream.
        assertTrue(receiver.waitFor(10, TimeUnit.SECONDS), "receiver did not end");
        assertTrue(Files.size(flv) > 5000, "too little received: " + Files.size(flv));

        Path legacy = tmp.resolve("legacy.flv");
        receiver = receiver("any", legacy);
        // In the legacy form, startStream replies with a new stream UUID, and stopStream is
        // addressed by that UUID rather than by the camera.
        String streamUUID = reply(central, central.send("COMMAND startStream " + uuid));
        assertTrue(streamUUID.matches("[0-9a-f-]{36}"), streamUUID);
        Thread.sleep(2000);
        assertEquals("Stream " + streamUUID + " stopped", reply(central, central.send("COMMAND stopStream " + streamUUID)));
        assertTrue(receiver.waitFor(10, TimeUnit.SECONDS), "receiver did not end");
        assertTrue(Files.size(legacy) > 5000, "too little received: " + Files.size(legacy));
    }

    @Test
    void recordingAndTimelapseAreWrittenAndUploaded() throws Exception {
        CentralServerStub central = central();
        String uuid = pushIpCamera("ip-rec", video, "").getCameraUUID();
        central.send("CONTROL_CAMERA START_RECORD " + uuid + " rec-token");
        central.send("CONTROL_CAMERA START_TIMELAPSE " + uuid + " tl-token");
        // Both streams must be reported together, in the exact order RECORDING,TIMELAPSE.
        assertTrue(awaitActiveStreams(central, uuid, "RECORDING,TIMELAPSE"), "streams did not start");
        Thread.sleep(2000);
        central.send("CONTROL_CAMERA STOP_RECORD " + uuid);
        central.send("CONTROL_CAMERA STOP_TIMELAPSE " + uuid);

        // Uploads are named with the camera UUID and a type suffix, and the recording must also
        // remain in Config.streamFolderSavePath.
        Path recording = upload.awaitUpload("cameras/" + uuid + "/" + uuid + "_recording_", 15000);
        Path timelapse = upload.awaitUpload("cameras/" + uuid + "/" + uuid + "_timelapse_", 15000);
        assertNotNull(recording, "recording not uploaded");
        assertNotNull(timelapse, "timelapse not uploaded");
        assertTrue(Files.exists(Path.of(Config.streamFolderSavePath, recording.getFileName().toString())));
        // Two seconds at 10 frames per second is about 20 frames; the floor of 15 leaves slack for
        // start-up.
        assertTrue(frames(recording) >= 15, "recording frames: " + frames(recording));
        assertEquals(1, frames(timelapse), "a timelapse without a print keeps its first frame only");
    }

    @Test
    void timelapseLinkedToAPrintTakesAFramePerLayerAndEndsWithIt() throws Exception {
        CentralServerStub central = central();
        // The printer is reached through a pseudo terminal linked at /dev/ttyACM8, and connect
        // takes the name without /dev.
        try (MarlinPrinterStub printer = new MarlinPrinterStub(0, 100)) {
            printer.linkPty("/dev/ttyACM8");
            String printerUUID = PrinterTestSupport.register("camera-print");
            assertEquals(200, PrinterTestSupport.connect(printerUUID, "ttyACM8").statusCode());
            String uuid = pushIpCamera("ip-layers", video, printerUUID).getCameraUUID();
            // The feed is fetched here so the test can later check that its TIMELAPSE listener was
            // removed.
            CameraFeed feed = new CameraService().startOrRetrieveFeed(uuid, FeedType.IPMEDIA);
            // the first dwell leaves time to start the timelapse, the others to grab a frame per layer
            Path gcode = Files.writeString(tmp.resolve("layers.gcode"),
                    "G4 P2000\nG1 Z0.2\nG4 P500\nG1 X5 Y5\nG1 Z0.4\nG4 P500\nG1 Z0.6\nG4 P500\n");
            // A fresh print UUID lets the INFO_PRINT_JOB filter skip reports from other prints.
            String printUUID = UUID.randomUUID().toString();
            central.send("CONTROL_PRINT_JOB START " + printerUUID + " " + printUUID + " " + printUUID + " " + gcode.toUri());
            assertNotNull(PrinterTestSupport.take(central, "INFO_PRINT_JOB", r -> ((InfoPrintJob) r.proto).getPrintUUID()
                    .equals(printUUID) && ((InfoPrintJob) r.proto).getPrintStatus().equals("printing"), 10000));
            // Sent only after the print reports printing, so it lands within the first 2 s dwell.
            central.send("CONTROL_CAMERA START_TIMELAPSE " + uuid + " tl-token");

            // No stop command is sent, so this upload must come from the end of the print. Frames:
            // one at start, then one for each Z rise to 0.2, 0.4 and 0.6, which makes 4.
            Path mp4 = upload.awaitUpload("cameras/" + uuid + "/" + uuid + "_timelapse_", 20000);
            assertNotNull(mp4, "timelapse not uploaded at the print's end");
            assertEquals(4, frames(mp4), "the first frame and one per layer");
            assertNull(feed.getListener("TIMELAPSE"), "still listening after the print");
            // Disconnects the printer before the try block closes its connection.
            PrinterTestSupport.http("/api/printers/" + printerUUID + "/disconnect", "");
        }
    }

    @Test
    void recordingIsCompletedAndUploadedWhenTheCameraStops() throws Exception {
        // A 2 s video, about 20 frames, ends its feed by itself. With no STOP_RECORD sent, the
        // upload shows that a recording is finished when its feed stops.
        String shortVideo = tmp.resolve("short.mp4").toString();
        assertEquals(0, ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2", "-pix_fmt", "yuv420p", shortVideo)
                .waitFor());
        String uuid = pushIpCamera("ip-short", shortVideo, "").getCameraUUID();
        central().send("CONTROL_CAMERA START_RECORD " + uuid + " rec-token");
        Path recording = upload.awaitUpload("cameras/" + uuid + "/" + uuid + "_recording_", 15000);
        assertNotNull(recording, "recording not finished with its feed");
        // The floor of 5 frames allows for frames lost while the feed starts.
        assertTrue(frames(recording) >= 5, "recording frames: " + frames(recording));
    }

    @Test
    void cameraWhoseFeedCannotStartIsReportedAsFailed() throws Exception {
        CentralServerStub central = central();
        // The address names a file that is never created, so the feed cannot open and INFO_CAMERA
        // must carry feedFailed.
        String uuid = pushIpCamera("ip-bad", tmp.resolve("missing.mp4").toString(), "").getCameraUUID();
        central.send("CONTROL_CAMERA SNAPSHOT " + uuid + " bad-token");
        InfoCamera info = takeCamera(central, i -> i.getCameraUUID().equals(uuid), 20000);
        assertNotNull(info, "no INFO_CAMERA for the failed feed");
        assertTrue(info.getFeedFailed());

        // a webcam runs WebcamFeed on /dev/<address>; this machine has no video device
        String webcam = UUID.randomUUID().toString();
        new CameraService().create(new Monitor(webcam, "usb-none", "video9", "usb", "", "No Device", "connected"));
        central.send("CONTROL_CAMERA SNAPSHOT " + webcam + " bad-token");
        info = takeCamera(central, i -> i.getCameraUUID().equals(webcam), 20000);
        assertNotNull(info, "no INFO_CAMERA for the failed webcam feed");
        assertTrue(info.getFeedFailed());
    }

    // ---- helpers

    static CentralServerStub central() throws Exception {
        // Each call goes through TestAgent.start and then waits up to 15 s for the link, so
        // callers can send right away.
        CentralServerStub central = TestAgent.start();
        assertTrue(central.awaitConnection(15000), "agent not linked");
        return central;
    }

    /** Pushes one IP camera through COMMAND updateCameraOnDevice and returns its row. */
    static Monitor pushIpCamera(String uniqueId, String address, String printerUUID) throws Exception {
        // The JSON is built by joining strings without escaping, so ids and addresses must not
        // contain quotes or backslashes.
        CentralServerStub central = central();
        String json = "[{\"uniqueId\":\"" + uniqueId + "\",\"name\":\"" + uniqueId + "\",\"type\":\"ip\",\"address\":\""
                + address + "\",\"printerUUID\":\"" + printerUUID + "\"}]";
        // The reply text must match exactly before the row is read back.
        assertEquals("camera info updated at Device", reply(central, central.send("COMMAND updateCameraOnDevice " + json)));
        return new CameraService().checkIfExist(uniqueId);
    }

    /** The response text of the COMMAND reply to messageUUID. */
    static String reply(CentralServerStub central, String messageUUID) throws Exception {
        // COMMAND replies to other messages that arrive while waiting are consumed and dropped, so
        // later calls cannot see them.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            CentralServerStub.Received r = central.take("COMMAND", end - System.currentTimeMillis());
            if (r != null && ((TCPMessage.tcpMessage) r.proto).getMessageUUID().equals(messageUUID)) {
                return ((Commands.MessageResponse) r.inner).getResponse();
            }
        }
        throw new AssertionError("no reply to " + messageUUID);
    }

    static InfoCamera takeCamera(CentralServerStub central, Predicate<InfoCamera> match, long timeoutMs) throws Exception {
        // Each take waits only for the time left. Non-matching INFO_CAMERA messages are consumed
        // and lost, and a timeout returns null instead of failing.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            CentralServerStub.Received r = central.take("INFO_CAMERA", end - System.currentTimeMillis());
            if (r != null && match.test((InfoCamera) r.proto)) {
                return (InfoCamera) r.proto;
            }
        }
        return null;
    }

    static boolean awaitActiveStreams(CentralServerStub central, String uuid, String streams) throws Exception {
        // Exact string comparison, so the order of the stream names matters.
        return takeCamera(central, i -> i.getCameraUUID().equals(uuid) && i.getActiveStreams().equals(streams), 30000) != null;
    }

    static Process ffmpeg(String... args) throws Exception {
        // -y overwrites earlier outputs in the shared folder, and -loglevel error keeps the log
        // short.
        String[] cmd = Stream.concat(Stream.of("ffmpeg", "-loglevel", "error", "-y"), Stream.of(args)).toArray(String[]::new);
        // All runs write to the same log file, and each start truncates it, so it holds only the
        // latest run's output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.resolve("ffmpeg.log").toFile()).start();
        processes.add(p);
        return p;
    }

    /** Debian's ffmpeg as the streaming server, once it listens on the port of Config.streamingServer. */
    static Process receiver(String token, Path out) throws Exception {
        int port = URI.create(Config.streamingServer).getPort();
        Process p = ffmpeg("-listen", "1", "-i", Config.streamingServer + token, "-c", "copy", out.toString());
        // /proc/net/tcp lists local addresses as hex IP:port, and 0A is the listening state; port
        // 1935, for example, would appear as ":078F" with an unbound remote. Only the IPv4 table
        // is read, and after 100 polls of 50 ms the process is returned whether or not it is
        // listening.
        String listen = String.format(":%04X 00000000:0000 0A", port);
        for (int i = 0; i < 100 && !Files.readString(Path.of("/proc/net/tcp")).contains(listen); i++) {
            Thread.sleep(50);
        }
        return p;
    }

    static int frames(Path mp4) throws Exception {
        // Counts decoded video frames by grabbing until null; grabImage does not return audio.
        try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(mp4.toFile())) {
            g.start();
            int n = 0;
            while (g.grabImage() != null) {
                n++;
            }
            return n;
        }
    }

    static void deleteTree(Path dir) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order deletes children before their parents, so each folder is already empty
            // when it is deleted. Failed deletes are ignored.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
