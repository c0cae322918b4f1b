/*
 * Drives the agent's HTTP routes against a MarlinPrinterStub linked at /dev/ttyACM8. It checks
 * port and model listings, printer registration, connection, disconnection and device settings,
 * and for several steps also the INFO_PRINTER or INFO_DEVICE message that reaches the
 * CentralServerStub returned by TestAgent.start. The stub is created once for the class and closed
 * after all tests. The agent itself is shared by every test class in the JVM, so the password,
 * nickname and line.separator that tests change are put back afterwards. Messages are read through
 * PrinterTestSupport.take with a filter, so messages from other tests are skipped rather than
 * mistaken for the expected one.
 */
import com.lanvodex.Netty.Message.proto.NettyProto;
import com.lanvodex.device.DeviceService;
import com.lanvodex.printer.PrinterCustom;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.printer.PrinterStatus;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Printer management over the agent's HTTP routes, with a stand-in printer on /dev/ttyACM8.
 */
class PrinterManagementTest {
    /**
     * Shared by all tests here; the connect test toggles its silent flag, so that flag must be
     * switched back off before any other test uses the stub.
     */
    private static MarlinPrinterStub printer;

    @BeforeAll
    static void startPrinter() throws Exception {
        // The shared agent is started before the stub is linked; only the first call in the JVM
        // actually starts it.
        TestAgent.start();
        printer = new MarlinPrinterStub(0, 200);
        printer.linkPty("/dev/ttyACM8");
    }

    @AfterAll
    static void stopPrinter() throws Exception {
        // Null when startPrinter threw before the stub was assigned, in which case there is
        // nothing to close.
        if (printer != null) {
            printer.close();
        }
    }

    @Test
    void listsPortsAndModelsWithCustomOnes() throws Exception {
        // The custom list goes in as Base64 of a JSON array; the models listing below must then
        // include its modelName next to the built-in Generic Marlin i3.
        PrinterCustom.updateCustomPrinter(Base64.getEncoder().encodeToString(
                "[{\"id\": \"c1\", \"modelName\": \"Bench Custom\", \"bedSize\": 220}]".getBytes(StandardCharsets.UTF_8)));
        assertTrue(PrinterTestSupport.http("/api/comports", null).body().contains("\"ttyACM8\""));
        // Passes only while no registered printer holds ttyACM8, which relies on the connect test
        // disconnecting at its end.
        assertTrue(PrinterTestSupport.http("/api/comports/vacant", null).body().contains("\"ttyACM8\""));
        String models = PrinterTestSupport.http("/api/models", null).body();
        assertTrue(models.contains("\"Generic Marlin i3\"") && models.contains("\"Bench Custom\""), models);
    }

    @Test
    void registersAPrinterRefusingUnknownModelAndTakenNickname() throws Exception {
        CentralServerStub central = TestAgent.start();
        // Expects 201 with a JSON body holding printerUUID; registering also pushes an
        // INFO_PRINTER carrying the nickname to the central server.
        HttpResponse<String> created = PrinterTestSupport.http("/api/printers", "{\"nickname\": \"reg1\", \"model\": \"Generic Marlin i3\"}");
        assertEquals(201, created.statusCode(), created.body());
        String uuid = PrinterTestSupport.json(created.body()).get("printerUUID").getAsString();
        // Filtered by UUID, so INFO_PRINTER messages for printers of other tests are skipped; null
        // after 5000 ms means none arrived.
        CentralServerStub.Received info = PrinterTestSupport.take(central, "INFO_PRINTER",
                r -> ((NettyProto.InfoPrinter) r.proto).getPrinterUUID().equals(uuid), 5000);
        assertNotNull(info, "no INFO_PRINTER");
        assertEquals("reg1", ((NettyProto.InfoPrinter) info.proto).getPrinterName());
        assertTrue(PrinterTestSupport.http("/api/printers", null).body().contains(uuid));

        // reg1 is now taken, so a second registration under it gives 409; reg2 with an unknown
        // model gives 404, and a body without a model gives 400.
        assertEquals(409, PrinterTestSupport.http("/api/printers", "{\"nickname\": \"reg1\", \"model\": \"Generic Marlin i3\"}").statusCode());
        assertEquals(404, PrinterTestSupport.http("/api/printers", "{\"nickname\": \"reg2\", \"model\": \"No Such\"}").statusCode());
        assertEquals(400, PrinterTestSupport.http("/api/printers", "{\"nickname\": \"reg2\"}").statusCode());
    }

    @Test
    void connectsAfterTheProbeRefusesASilentPrinterAndDisconnects() throws Exception {
        CentralServerStub central = TestAgent.start();
        String uuid = PrinterTestSupport.register("conn1");
        PrinterService service = new PrinterService();

        // With the stub silent, the connect probe gets no reply and the route answers 400 with a
        // message naming the baud rate, while the printer stays disconnected. Silence is switched
        // off before the asserts, so a failed assert cannot leave the stub silent for later tests.
        printer.setSilent(true);
        HttpResponse<String> refused = PrinterTestSupport.connect(uuid, "ttyACM8");
        printer.setSilent(false);
        assertEquals(400, refused.statusCode(), refused.body());
        assertTrue(refused.body().contains("baud rate"), refused.body());
        assertEquals(PrinterStatus.disconnected, service.getPrinter(uuid).getPrinterStatus());

        // on a host whose lines end in CR LF; the printer's end in LF
        String separator = System.getProperty("line.separator");
        System.setProperty("line.separator", "\r\n");
        try {
            // The connect must still succeed while the JVM line separator is CR LF; the finally
            // block restores the old value because the property is JVM-wide and the agent is
            // shared.
            assertEquals(200, PrinterTestSupport.connect(uuid, "ttyACM8").statusCode());
        } finally {
            System.setProperty("line.separator", separator);
        }
        assertEquals(PrinterStatus.connected, service.getPrinter(uuid).getPrinterStatus());
        // A successful connect is reported to the central server as an INFO_PRINTER for this UUID
        // with status connected.
        assertNotNull(PrinterTestSupport.take(central, "INFO_PRINTER", r -> ((NettyProto.InfoPrinter) r.proto).getPrinterUUID()
                .equals(uuid) && ((NettyProto.InfoPrinter) r.proto).getPrinterStatus().equals("connected"), 5000));
        // A second printer, conn2, asks for the port that conn1 now holds and is refused with 409.
        assertEquals(409, PrinterTestSupport.connect(PrinterTestSupport.register("conn2"), "ttyACM8").statusCode());

        // Disconnect is a POST with an empty body; afterwards the status is disconnected and the
        // stored comPort reads "0".
        assertEquals(200, PrinterTestSupport.http("/api/printers/" + uuid + "/disconnect", "").statusCode());
        assertEquals(PrinterStatus.disconnected, service.getPrinter(uuid).getPrinterStatus());
        assertEquals("0", service.getPrinter(uuid).getComPort());
    }

    @Test
    void deviceSettingsAndWebUi() throws Exception {
        CentralServerStub central = TestAgent.start();
        // A wrong password gives 401 and the current one, admin, gives 200.
        assertEquals(401, PrinterTestSupport.http("/api/login", "{\"password\": \"wrong\"}").statusCode());
        assertEquals(200, PrinterTestSupport.http("/api/login", "{\"password\": \"admin\"}").statusCode());
        // A new password of "not ok!" is refused with 400, while admin2 is accepted and works for
        // login. The last call changes it back to admin without checking the result, so later
        // logins still use admin.
        assertEquals(400, PrinterTestSupport.http("/api/device/password", "{\"password\": \"admin\", \"newPassword\": \"not ok!\"}").statusCode());
        assertEquals(200, PrinterTestSupport.http("/api/device/password", "{\"password\": \"admin\", \"newPassword\": \"admin2\"}").statusCode());
        assertEquals(200, PrinterTestSupport.http("/api/login", "{\"password\": \"admin2\"}").statusCode());
        PrinterTestSupport.http("/api/device/password", "{\"password\": \"admin2\", \"newPassword\": \"admin\"}");

        // A nickname with a space is refused. bench7 is accepted and reported to the central
        // server as INFO_DEVICE, then set back to c3pdevice, the same name PrintingTest restores.
        assertEquals(400, PrinterTestSupport.http("/api/device/nickname", "{\"nickname\": \"bad name\"}").statusCode());
        assertEquals(200, PrinterTestSupport.http("/api/device/nickname", "{\"nickname\": \"bench7\"}").statusCode());
        assertNotNull(PrinterTestSupport.take(central, "INFO_DEVICE",
                r -> ((NettyProto.InfoDevice) r.proto).getDeviceNickName().equals("bench7"), 5000));
        PrinterTestSupport.http("/api/device/nickname", "{\"nickname\": \"c3pdevice\"}");

        // The JWT route answers 204 with no body, and the stored token is read back through
        // DeviceService.
        assertEquals(204, PrinterTestSupport.http("/api/device/jwt", "{\"token\": \"t0k3n\"}").statusCode());
        assertEquals("t0k3n", new DeviceService().getJWT());

        // Writes into the folder that TestAgent configured as distFolderPath; the root path must
        // serve this index.html unchanged.
        Files.writeString(TestAgent.dir().resolve("dist/index.html"), "<html>device ui</html>");
        HttpResponse<String> index = PrinterTestSupport.http("/", null);
        assertEquals(200, index.statusCode());
        assertEquals("<html>device ui</html>", index.body());
        // The encoded ../ segments point from dist up to the temp folder where TestAgent wrote
        // user.json, whose text holds dbFolderPath; the response must not contain that key, so
        // that file is not served through the UI route.
        assertFalse(PrinterTestSupport.http("/..%2F..%2Fuser.json", null).body().contains("dbFolderPath"));
    }
}
