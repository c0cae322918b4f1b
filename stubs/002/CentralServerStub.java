/*
 * Stand-in for the central server that the 002_lanvodex device agent links to.
 * It listens on 127.0.0.1:<port>, answers every message of the agent with "received:<messageUUID>",
 * sends the "$" heartbeat every 10 s, prints every decoded message it receives, and sends the
 * commands typed on its standard input, one a line, to the connected agent:
 *   QUERY_INFO_DEVICE DEVICE            (or PRINTER_LIST, CAMERA_LIST, PRINT_JOB_LIST)
 *   QUERY_INFO_PRINTER <printerUUID>    (any QUERY_* type: the rest of the line is the content)
 *   CONTROL_PRINT_JOB START <printerUUID> <printUUID> <gcodeKey> <gcodeLink>
 *   CONTROL_PRINT_JOB STOP|PAUSE|UNPAUSE <printerUUID>
 *   CONTROL_CAMERA SNAPSHOT|START_STREAM|START_RECORD|START_TIMELAPSE|STOP_... <cameraUUID> [token]
 *   COMMAND setTemp <printerUUID> E1 200      COMMAND getTemps <printerUUID>
 *   COMMAND movePrinter <printerUUID> <x> <y> <z> <feedRate> <relative>   COMMAND movePrinterE <printerUUID> <e>
 *   COMMAND preheatTemp <printerUUID> PLA     COMMAND setFan <printerUUID> <0-255>
 *   COMMAND startStream <cameraInput>         COMMAND stopStream <streamUUID>
 *   COMMAND updateCameraOnDevice <json>       COMMAND updateCustomPrinterOnDevice <json>
 *   COMMAND updateDeviceInfoToDevice <nickname>   COMMAND deviceStatus   COMMAND verbose <text>
 *   RAW <line>                          (sent as it is)
 * Start (after `mvn -f 002_lanvodex/pom.xml compile`, which generates the protobuf classes):
 *   java -cp <002_lanvodex classpath> stubs/002/CentralServerStub.java [port, default 7100]
 * Tests start it in-process: CentralServerStub.start(port), send(line), take(type, ms), close().
 */

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.lanvodex.Netty.Message.proto.NettyProto;
import com.lanvodex.tcp.commands.proto.Commands;
import com.lanvodex.tcp.commands.proto.TCPMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CentralServerStub implements AutoCloseable {

    /** One message received from the agent, decoded. */
    public static final class Received {
        public final String type, messageUUID, deviceUUID, content;
        /** The decoded content (e.g. NettyProto.InfoDevice; TCPMessage.tcpMessage for COMMAND), or null. */
        public final Message proto;
        /** For COMMAND: the decoded inner content (Commands.MessageResponse or TCPMessage.DeviceStatus), else null. */
        public final Message inner;

        Received(NettyProto.TcpMessage m, Message proto, Message inner) {
            this.type = m.getMessageType();
            this.messageUUID = m.getMessageUUID();
            this.deviceUUID = m.getDeviceUUID();
            this.content = m.getMessageContent();
            this.proto = proto;
            this.inner = inner;
        }

        @Override
        public String toString() {
            return type + " (" + messageUUID + ") "
                    + (proto == null ? content : TextFormat.shortDebugString(proto))
                    + (inner == null ? "" : " / " + TextFormat.shortDebugString(inner));
        }
    }

    private final ServerSocket server;
    private final Thread acceptor;
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "central-stub-heartbeat");
        t.setDaemon(true);
        return t;
    });
    private final List<Received> log = new ArrayList<>();
    private final List<Received> inbox = new ArrayList<>();
    private volatile Socket client;
    private volatile int connections;

    private CentralServerStub(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(this::acceptLoop, "central-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        heartbeat.scheduleAtFixedRate(() -> write("$"), 10, 10, TimeUnit.SECONDS);
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port). */
    public static CentralServerStub start(int port) throws IOException {
        return new CentralServerStub(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Number of agent connections accepted so far. */
    public int connections() {
        return connections;
    }

    /** Waits until an agent is connected; false on timeout. */
    public boolean awaitConnection(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (client == null || client.isClosed()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * Sends one command line (syntax at the top of this file) to the connected agent.
     * @return the messageUUID of the sent message (null for RAW)
     * @throws IllegalArgumentException for an unknown command, IllegalStateException if no agent is connected
     */
    public String send(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].equals("RAW")) {
            writeOrThrow(line.trim().substring(3).trim());
            return null;
        }
        String uuid = UUID.randomUUID().toString();
        String content;
        if (a[0].startsWith("QUERY_")) {
            content = line.trim().substring(a[0].length()).trim();
        } else if (a[0].equals("CONTROL_PRINT_JOB")) {
            content = b64(NettyProto.ControlPrintJob.newBuilder().setAction(action("CONTROL_PRINT_JOB_", a[1]))
                    .setPrinterUUID(arg(a, 2)).setPrintUUID(arg(a, 3)).setGcodeFileKey(arg(a, 4))
                    .setGcodeLink(arg(a, 5)).build());
        } else if (a[0].equals("CONTROL_CAMERA")) {
            content = b64(NettyProto.ControlCamera.newBuilder().setAction(action("CONTROL_CAMERA_", a[1]))
                    .setCameraUUID(arg(a, 2)).setToken(arg(a, 3)).build());
        } else if (a[0].equals("COMMAND")) {
            content = b64(command(line.trim(), a, uuid));
        } else {
            throw new IllegalArgumentException("Unknown command: " + line);
        }
        writeOrThrow(b64(NettyProto.TcpMessage.newBuilder().setMessageUUID(uuid).setMessageType(a[0])
                .setMessageContent(content).setTimestamp(Instant.now().toString()).build()));
        return uuid;
    }

    /**
     * Takes the oldest received message of this type not taken before, waiting up to timeoutMs;
     * null on timeout.
     */
    public Received take(String type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (inbox) {
            while (true) {
                for (Iterator<Received> it = inbox.iterator(); it.hasNext();) {
                    Received r = it.next();
                    if (r.type.equals(type)) {
                        it.remove();
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                inbox.wait(left);
            }
        }
    }

    /** All messages received so far, in order. */
    public List<Received> received() {
        synchronized (inbox) {
            return new ArrayList<>(log);
        }
    }

    /** Stops listening and drops the agent's connection. */
    @Override
    public void close() throws IOException {
        heartbeat.shutdownNow();
        server.close();
        // The port is released when the blocked accept returns, which may be after close();
        // waiting for it lets a new stand-in bind the same port at once.
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Socket c = client;
        if (c != null) {
            c.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Socket old = client;
                client = s;
                connections++;
                if (old != null) {
                    old.close();
                }
                System.out.println("agent connected from " + s.getRemoteSocketAddress());
                Thread reader = new Thread(() -> readLoop(s), "central-stub-read");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("accept failed: " + e);
                }
            }
        }
    }

    private void readLoop(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("$")) {
                    continue;
                }
                Received r;
                try {
                    r = decode(line);
                } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
                    System.out.println("<- unreadable: " + line);
                    continue;
                }
                write(s, "received:" + r.messageUUID);
                System.out.println("<- " + r);
                synchronized (inbox) {
                    log.add(r);
                    inbox.add(r);
                    inbox.notifyAll();
                }
            }
        } catch (IOException e) {
            // connection closed
        }
        System.out.println("agent disconnected");
    }

    private static Received decode(String line) throws InvalidProtocolBufferException {
        NettyProto.TcpMessage m = NettyProto.TcpMessage.parseFrom(Base64.getDecoder().decode(line));
        // CLIENT_INIT and unknown types carry plain text, so the content is decoded only for known types
        byte[] c = m.getMessageType().startsWith("INFO_") || m.getMessageType().startsWith("STATUS_")
                || m.getMessageType().equals("COMMAND") ? Base64.getDecoder().decode(m.getMessageContent()) : null;
        Message proto = null;
        Message inner = null;
        switch (m.getMessageType()) {
            case "INFO_DEVICE": proto = NettyProto.InfoDevice.parseFrom(c); break;
            case "INFO_PRINTER": proto = NettyProto.InfoPrinter.parseFrom(c); break;
            case "INFO_PRINT_JOB": proto = NettyProto.InfoPrintJob.parseFrom(c); break;
            case "INFO_CAMERA": proto = NettyProto.InfoCamera.parseFrom(c); break;
            case "STATUS_TEMPERATURE": proto = NettyProto.StatusTemperature.parseFrom(c); break;
            case "STATUS_PRINT_PROGRESS": proto = NettyProto.StatusPrintProgress.parseFrom(c); break;
            case "STATUS_CONSOLE": proto = NettyProto.StatusConsole.parseFrom(c); break;
            case "COMMAND":
                TCPMessage.tcpMessage t = TCPMessage.tcpMessage.parseFrom(c);
                proto = t;
                byte[] ic = Base64.getDecoder().decode(t.getMessageContent());
                inner = t.getMessageDecodeMeta() == TCPMessage.DecodeMeta.deviceStatus
                        ? TCPMessage.DeviceStatus.parseFrom(ic) : Commands.MessageResponse.parseFrom(ic);
                break;
            default:
        }
        return new Received(m, proto, inner);
    }

    private static TCPMessage.tcpMessage command(String line, String[] a, String uuid) {
        TCPMessage.DecodeMeta meta = TCPMessage.DecodeMeta.valueOf(a[1]);
        String rest = line.substring(line.indexOf(a[1]) + a[1].length()).trim();
        Commands.Printer printer = Commands.Printer.newBuilder().setPrinterUUID(arg(a, 2)).build();
        Message inner;
        switch (meta) {
            case movePrinter: inner = Commands.MovePrinter.newBuilder().setPrinter(printer)
                    .setX(num(a, 3)).setY(num(a, 4)).setZ(num(a, 5)).setFeedRate(num(a, 6))
                    .setRelativePos(Boolean.parseBoolean(arg(a, 7))).build(); break;
            case movePrinterE: inner = Commands.MovePrinterE.newBuilder().setPrinter(printer).setE(num(a, 3)).build(); break;
            case preheatTemp: inner = Commands.PreheatTemp.newBuilder().setPrinter(printer).setMaterialName(arg(a, 3)).build(); break;
            case setTemp: inner = Commands.SetTemp.newBuilder().setPrinter(printer).setHeatingElement(arg(a, 3))
                    .setTemp((int) num(a, 4)).build(); break;
            case setFan: inner = Commands.SetFan.newBuilder().setPrinter(printer).setFanSpeed((int) num(a, 3)).build(); break;
            case getTemps: inner = printer; break;
            case startStream: inner = Commands.CameraStartStream.newBuilder().setCameraInput(rest).build(); break;
            case stopStream: inner = Commands.CameraStopStream.newBuilder().setStreamUUID(rest).build(); break;
            case updateCameraOnDevice: inner = Commands.PullAllCameraDevices.newBuilder().setCameraJSON(rest).build(); break;
            case updateDeviceInfoToDevice: inner = TCPMessage.Device.newBuilder().setDeviceNickName(rest).build(); break;
            case deviceStatus: inner = TCPMessage.DeviceStatus.getDefaultInstance(); break;
            default: inner = null; // updateCustomPrinterOnDevice: Base64 of the text; verbose, messageResponse: the text
        }
        String content = inner != null ? b64(inner)
                : meta == TCPMessage.DecodeMeta.updateCustomPrinterOnDevice
                        ? Base64.getEncoder().encodeToString(rest.getBytes(StandardCharsets.UTF_8)) : rest;
        return TCPMessage.tcpMessage.newBuilder().setMessageDecodeMeta(meta).setMessageUUID(uuid)
                .setMessageType(TCPMessage.messageType.fromServer).setMessageContent(content).build();
    }

    private static String action(String prefix, String action) {
        return action.startsWith(prefix) ? action : prefix + action;
    }

    private static String arg(String[] a, int i) {
        return i < a.length ? a[i] : "";
    }

    private static double num(String[] a, int i) {
        return i < a.length ? Double.parseDouble(a[i]) : 0;
    }

    private static String b64(Message m) {
        return Base64.getEncoder().encodeToString(m.toByteArray());
    }

    private void writeOrThrow(String line) {
        if (!write(line)) {
            throw new IllegalStateException("No agent connected");
        }
    }

    private boolean write(String line) {
        Socket c = client;
        return c != null && write(c, line);
    }

    private static boolean write(Socket s, String line) {
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7100;
        CentralServerStub stub = start(port);
        System.out.println("Central server stand-in on 127.0.0.1:" + stub.getPort() + "; type commands, one a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            try {
                String uuid = stub.send(line);
                System.out.println("-> " + line.trim() + (uuid == null ? "" : " (" + uuid + ")"));
            } catch (RuntimeException e) {
                System.out.println("not sent: " + e.getMessage());
            }
        }
        // stdin ended (e.g. a command file was piped in): keep serving until the process is stopped
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                break;
            }
        }
        stub.close();
    }
}
