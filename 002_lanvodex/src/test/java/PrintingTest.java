/*
 * Exercises prints and printer commands end to end. The CentralServerStub sends text messages such
 * as CONTROL_PRINT_JOB, the QUERY_ messages and COMMAND; the agent then drives the
 * MarlinPrinterStub linked at /dev/ttyACM9. Each test checks both the replies the central server
 * receives and the G-code lines the stub received. One printer is registered and connected over
 * HTTP once for the class, and every test shares it. Most tests record
 * printer.getReceived().size() first and compare only the lines sent since then via sentSince,
 * which drops the agent's periodic M105. Tests that leave a print running end it through
 * stopPrint, so the next test finds the printer idle.
 */
import com.lanvodex.Config;
import com.lanvodex.Netty.Message.proto.NettyProto;
import com.lanvodex.printer.PrintJobService;
import com.lanvodex.printer.PrinterInfoService;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.printer.PrinterStatus;
import com.lanvodex.printer.communications.PrintStatus;
import com.lanvodex.tcp.commands.Device;
import com.lanvodex.tcp.commands.proto.Commands;
import com.lanvodex.tcp.commands.proto.TCPMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Prints, their control and reports, info queries and printer commands from the
 * central-server stand-in, on one stand-in printer (/dev/ttyACM9) connected over HTTP.
 */
class PrintingTest {
    @TempDir
    static Path dir;
    private static MarlinPrinterStub printer;
    /**
     * Set in connectPrinter and used by every helper, since all messages in this class target this
     * one printer.
     */
    private static String printerUUID;

    @BeforeAll
    static void connectPrinter() throws Exception {
        TestAgent.start();
        printer = new MarlinPrinterStub(0, 50);
        printer.linkPty("/dev/ttyACM9");
        printerUUID = PrinterTestSupport.register("print1");
        // Connected once here, and the tests assume it stays connected between them; a failed
        // connect fails the whole class.
        assertEquals(200, PrinterTestSupport.connect(printerUUID, "ttyACM9").statusCode());
    }

    @AfterAll
    static void disconnectPrinter() throws Exception {
        // Null when setup failed before the stub was made. Otherwise the printer is disconnected
        // over HTTP, without checking the result, before the stub is closed.
        if (printer != null) {
            PrinterTestSupport.http("/api/printers/" + printerUUID + "/disconnect", "");
            printer.close();
        }
    }

    @Test
    void printSendsLinesOneByOneReportsHeatingAndCoolsDown() throws Exception {
        CentralServerStub central = TestAgent.start();
        int before = printer.getReceived().size();
        // a gcode folder set without a trailing separator
        String gcodeFolder = Config.downloadedGcodePath;
        // Points the agent at the gcode folder without the trailing / that TestAgent's user.json
        // gives it; the finally restores the value because Config is static and shared by all
        // tests.
        Config.downloadedGcodePath = TestAgent.dir().resolve("gcode").toString();
        String printUUID;
        try {
            // The file mixes comment lines, an inline comment, a blank line and a ;;; line. The
            // expected list further down shows all of these dropped, and "M109 S50 ; wait" sent as
            // "M109 S50".
            printUUID = startPrint("; test print\nM140 S40\nM104 S50\nM190 S40\nM109 S50 ; wait\nG28\n\n"
                    + "G1 Z0.2 F3000\nG1 X10 Y10 E1\n;;;\nG1 Z0.4\nG1 X20 Y20 E2\n");
        } finally {
            Config.downloadedGcodePath = gcodeFolder;
        }
        // The file must be saved as the printUUID plus .gcode inside the folder, so the path has
        // to be joined with a separator even though the folder string lacks one.
        assertTrue(Files.exists(TestAgent.dir().resolve("gcode/" + printUUID + ".gcode")), "gcode not saved in its folder");
        // While the M190 and M109 waits run, an INFO_PRINTER with substatus
        // PRINTER_SUBSTATUS_HEATING must arrive for this printer.
        assertNotNull(PrinterTestSupport.take(central, "INFO_PRINTER", r -> ((NettyProto.InfoPrinter) r.proto).getPrinterUUID()
                .equals(printerUUID) && ((NettyProto.InfoPrinter) r.proto).getSubStatus().equals("PRINTER_SUBSTATUS_HEATING"), 5000));
        awaitJob(central, printUUID, "finished");
        // The nine G-code lines come in file order, followed by M140 S0 and M104 T0 S0, which the
        // agent sends after the last line to turn the heaters off.
        assertEquals(List.of("M140 S40", "M104 S50", "M190 S40", "M109 S50", "G28", "G1 Z0.2 F3000", "G1 X10 Y10 E1",
                "G1 Z0.4", "G1 X20 Y20 E2", "M140 S0", "M104 T0 S0"), sentSince(before));
        assertEquals(PrintStatus.finished, new PrintJobService().getPrintJob(printUUID).getPrintStatus());
        // Once the print finishes, the printer is back to connected.
        assertEquals(PrinterStatus.connected, new PrinterService().getPrinter(printerUUID).getPrinterStatus());
    }

    @Test
    void pauseResumeAndStopReachServerAndDatabase() throws Exception {
        CentralServerStub central = TestAgent.start();
        int before = printer.getReceived().size();
        // Forty G4 P100 dwell lines make the print long enough to pause, resume and stop partway;
        // two lines must be sent before the pause.
        String printUUID = startPrint("G4 P100\n".repeat(40));
        awaitSent(before, 2);
        central.send("CONTROL_PRINT_JOB PAUSE " + printerUUID);
        awaitJob(central, printUUID, "paused");
        assertEquals(PrintStatus.paused, new PrintJobService().getPrintJob(printUUID).getPrintStatus());
        // The line count taken at pause time must not grow over the next 400 ms, so no line may
        // leave while paused.
        int paused = sentSince(before).size();
        Thread.sleep(400);
        assertEquals(paused, sentSince(before).size(), "lines sent while paused");

        central.send("CONTROL_PRINT_JOB UNPAUSE " + printerUUID);
        awaitJob(central, printUUID, "printing");
        // Waits for at least one new line after UNPAUSE before stopping, which shows that sending
        // resumed.
        awaitSent(before, paused + 1);
        central.send("CONTROL_PRINT_JOB STOP " + printerUUID);
        awaitJob(central, printUUID, "stopped");
        assertEquals(PrintStatus.stopped, new PrintJobService().getPrintJob(printUUID).getPrintStatus());
        List<String> sent = sentSince(before);
        // A full run would send 42 lines: 40 dwells plus the two cool-down lines. Fewer than 42
        // therefore shows that STOP cut the print short, and the last line must be the nozzle
        // cool-down.
        assertTrue(sent.size() < 42 && sent.get(sent.size() - 1).equals("M104 T0 S0"), sent.toString());
    }

    @Test
    void progressIsReportedOnQuery() throws Exception {
        CentralServerStub central = TestAgent.start();
        int before = printer.getReceived().size();
        // 22 lines in all: G28, one Z move to 0.3 and 20 dwells. Waiting for four sent lines puts
        // the print past the Z move before the query.
        String printUUID = startPrint("G28\nG1 Z0.3 F600\n" + "G4 P100\n".repeat(20));
        awaitSent(before, 4);
        central.send("QUERY_STATUS_PRINT_PROGRESS " + printerUUID);
        CentralServerStub.Received status = PrinterTestSupport.take(central, "STATUS_PRINT_PROGRESS",
                r -> ((NettyProto.StatusPrintProgress) r.proto).getPrintUUID().equals(printUUID), 5000);
        // The print is stopped before the asserts, so a failed assert does not leave it running
        // into the next test.
        stopPrint(central, printUUID);
        assertNotNull(status);
        JsonObject progress = PrinterTestSupport.json(((NettyProto.StatusPrintProgress) status.proto).getPrintProgressJson());
        // totalLines counts every line of the file, so it is 22; the single Z move means layer 1
        // at z 0.3.
        assertEquals(22, progress.get("totalLines").getAsLong());
        assertTrue(progress.get("processedAtLine").getAsLong() >= 3, progress.toString());
        assertEquals(1, progress.get("currentLayer").getAsLong());
        assertEquals(0.3, progress.get("z").getAsDouble(), 1e-9);
        assertEquals("printing", progress.get("printStatus").getAsString());
    }

    @Test
    void temperaturesFollowThePrinterDuringAPrint() throws Exception {
        CentralServerStub central = TestAgent.start();
        int before = printer.getReceived().size();
        // Sets nozzle 50 and bed 40, waits on both, then dwells. Awaiting six sent lines means
        // both waits are over when the query arrives.
        String printUUID = startPrint("M104 S50\nM140 S40\nM109 S50\nM190 S40\n" + "G4 P100\n".repeat(20));
        awaitSent(before, 6);
        central.send("QUERY_STATUS_TEMPERATURE " + printerUUID);
        CentralServerStub.Received status = PrinterTestSupport.take(central, "STATUS_TEMPERATURE",
                r -> ((NettyProto.StatusTemperature) r.proto).getPrinterUUID().equals(printerUUID), 5000);
        stopPrint(central, printUUID);
        assertNotNull(status);
        JsonObject temps = PrinterTestSupport.json(((NettyProto.StatusTemperature) status.proto).getJsonMessage());
        assertEquals(printUUID, temps.get("printUUID").getAsString());
        for (JsonElement e : temps.getAsJsonArray("elements")) {
            JsonObject element = e.getAsJsonObject();
            // The E1 element must target 50 and any other element 40, and each current reading
            // must be above 30.
            assertEquals(element.get("element").getAsString().equals("E1") ? 50.0 : 40.0, element.get("target").getAsDouble(), temps.toString());
            assertTrue(element.get("current").getAsDouble() > 30, temps.toString());
        }
        // Checked after the loop, so an empty elements array fails here instead of passing the
        // loop with nothing to check.
        assertEquals(2, temps.getAsJsonArray("elements").size(), temps.toString());
    }

    @Test
    void consoleReturnsRecentLinesSentAndReceived() throws Exception {
        CentralServerStub central = TestAgent.start();
        int before = printer.getReceived().size();
        String printUUID = startPrint("G28\n" + "G4 P100\n".repeat(20));
        awaitSent(before, 3);
        central.send("QUERY_STATUS_CONSOLE " + printerUUID);
        CentralServerStub.Received status = PrinterTestSupport.take(central, "STATUS_CONSOLE",
                r -> ((NettyProto.StatusConsole) r.proto).getPrinterUUID().equals(printerUUID), 5000);
        stopPrint(central, printUUID);
        assertNotNull(status);
        String console = ((NettyProto.StatusConsole) status.proto).getTerminalData();
        // The console text must begin with this print's first exchanges: each sent line is
        // prefixed "Send:" and followed by the printer's "Recv: ok".
        assertTrue(console.startsWith("Send: G28\nRecv: ok\nSend: G4 P100\nRecv: ok\n"), console);
    }

    @Test
    void infoQueriesAndSyncAfterReconnect() throws Exception {
        CentralServerStub central = TestAgent.start();
        // A one-line print that finishes before the queries, so every reply below reports it as
        // finished.
        String printUUID = startPrint("G28\n");
        awaitJob(central, printUUID, "finished");
        central.send("QUERY_INFO_PRINTER " + printerUUID);
        assertNotNull(awaitPrinter(central, "connected"));
        central.send("QUERY_INFO_PRINT_JOB " + printUUID);
        awaitJob(central, printUUID, "finished");
        // PRINTER_LIST is answered with INFO_PRINTER messages and PRINT_JOB_LIST with
        // INFO_PRINT_JOB messages, each matched here for this printer and job.
        central.send("QUERY_INFO_DEVICE PRINTER_LIST");
        assertNotNull(awaitPrinter(central, "connected"));
        central.send("QUERY_INFO_DEVICE PRINT_JOB_LIST");
        awaitJob(central, printUUID, "finished");

        // the old stand-in's port can stay taken for a moment after its close
        for (int i = 0; ; i++) {
            try {
                // Makes up to 51 attempts, 100 ms apart, roughly five seconds, while the old port
                // is still bound; the 51st failure is rethrown.
                central = TestAgent.restartCentral();
                break;
            } catch (java.net.BindException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
        // The agent must reconnect to the new server on its own and repeat CLIENT_INIT and
        // INFO_DEVICE; its sync must then include this printer's INFO_PRINTER.
        TestAgent.awaitHandshake(central);
        assertNotNull(awaitPrinter(central, "connected"), "no INFO_PRINTER in the sync after reconnecting");
    }

    @Test
    void commandsReachThePrinterAndAreAnswered() throws Exception {
        CentralServerStub central = TestAgent.start();
        int before = printer.getReceived().size();
        // Each command has a fixed reply text; the G-code the commands produce is checked all
        // together in the list below.
        assertEquals("Move Axis CALLED", command(central, "movePrinter " + printerUUID + " 10 20 5 3000 true"));
        assertEquals("Move Axis E CALLED", command(central, "movePrinterE " + printerUUID + " 5"));
        assertEquals("Bed temp set to 80, Nozzle temp set to 220", command(central, "preheatTemp " + printerUUID + " ABS"));
        central.send("COMMAND preheatTemp " + printerUUID + " PETG"); // unknown material: heaters left as they are
        assertEquals("Temperature set to 70", command(central, "setTemp " + printerUUID + " B 70"));
        assertEquals("Fan speed set to 128", command(central, "setFan " + printerUUID + " 128"));
        // movePrinter becomes relative mode, one G1 with float values, then absolute mode.
        // movePrinterE sets relative extrusion before G1 E5.0. The ABS preheat sends nozzle 220
        // before bed 80, although the reply names the bed first. PETG adds no line. setTemp B
        // becomes a bed M140, and setFan an M106.
        assertEquals(List.of("G91", "G1 X10.0 Y20.0 Z5.0 F3000.0", "G90", "M83", "G1 E5.0", "M104 T0 S220", "M140 S80",
                "M140 S70", "M106 S128"), sentSince(before));
        // getTemps replies with JSON text that names this printer's UUID.
        assertTrue(command(central, "getTemps " + printerUUID).contains("\"printerUUID\":\"" + printerUUID + "\""));

        // The nickname pushed by the server must be readable through Device; c3pdevice is restored
        // right after so other tests see the name unchanged.
        command(central, "updateDeviceInfoToDevice bench8");
        assertEquals("bench8", Device.getDevicesInfoFromDB().getDeviceNickName());
        Device.updateDeviceNickName("c3pdevice");
        // The custom model list arrives as plain JSON text in the command, and its model must then
        // appear among the agent's model names.
        command(central, "updateCustomPrinterOnDevice [{\"id\": \"c2\", \"modelName\": \"Pushed Model\"}]");
        assertTrue(new PrinterInfoService().getAllModelNames().contains("Pushed Model"));
    }

    private static String startPrint(String gcode) throws Exception {
        // Asks TestAgent for the current server rather than taking one as a parameter, so it keeps
        // working after the reconnect test has replaced the server.
        CentralServerStub central = TestAgent.start();
        String printUUID = UUID.randomUUID().toString();
        Path file = Files.writeString(dir.resolve(printUUID + ".gcode"), gcode);
        // START carries the printer UUID, the print UUID twice and the file's URI; this method
        // returns only once the job reports printing.
        central.send("CONTROL_PRINT_JOB START " + printerUUID + " " + printUUID + " " + printUUID + " " + file.toUri());
        awaitJob(central, printUUID, "printing");
        return printUUID;
    }

    private static void stopPrint(CentralServerStub central, String printUUID) throws Exception {
        central.send("CONTROL_PRINT_JOB STOP " + printerUUID);
        awaitJob(central, printUUID, "stopped");
    }

    /**
     * Fails the test unless a matching INFO_PRINT_JOB arrives within 10 s; messages for this job
     * with other statuses are skipped.
     */
    private static void awaitJob(CentralServerStub central, String printUUID, String status) throws Exception {
        assertNotNull(PrinterTestSupport.take(central, "INFO_PRINT_JOB", r -> ((NettyProto.InfoPrintJob) r.proto).getPrintUUID()
                .equals(printUUID) && ((NettyProto.InfoPrintJob) r.proto).getPrintStatus().equals(status), 10000),
                "no INFO_PRINT_JOB " + status);
    }

    /**
     * Returns null instead of failing, leaving the assertion and its message to the caller.
     */
    private static CentralServerStub.Received awaitPrinter(CentralServerStub central, String status) throws Exception {
        return PrinterTestSupport.take(central, "INFO_PRINTER", r -> ((NettyProto.InfoPrinter) r.proto).getPrinterUUID()
                .equals(printerUUID) && ((NettyProto.InfoPrinter) r.proto).getPrinterStatus().equals(status), 10000);
    }

    /** The COMMAND's reply text. */
    private static String command(CentralServerStub central, String command) throws Exception {
        // send returns the outgoing message UUID, and the reply is the COMMAND message that
        // carries the same UUID.
        String uuid = central.send("COMMAND " + command);
        CentralServerStub.Received reply = PrinterTestSupport.take(central, "COMMAND",
                r -> ((TCPMessage.tcpMessage) r.proto).getMessageUUID().equals(uuid), 5000);
        assertNotNull(reply, "no reply to " + command);
        // The reply text sits in the unpacked inner message, not in the outer tcpMessage.
        return ((Commands.MessageResponse) reply.inner).getResponse();
    }

    /** Lines the printer received since the index, without the agent's periodic M105. */
    private static List<String> sentSince(int before) {
        // Copies the list first, so the sublist is taken from a fixed snapshot while more lines
        // may still arrive.
        List<String> all = List.copyOf(printer.getReceived());
        return all.subList(before, all.size()).stream().filter(l -> !l.equals("M105")).toList();
    }

    /**
     * Polls up to 100 times, 50 ms apart, roughly 5 s, and returns without failing; a shortfall
     * shows up in the caller's later checks.
     */
    private static void awaitSent(int before, int count) throws InterruptedException {
        for (int i = 0; i < 100 && sentSince(before).size() < count; i++) {
            Thread.sleep(50);
        }
    }
}
