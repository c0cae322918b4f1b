/*
 * Stand-in for the FINE Start serial box that SerialStartSource reads: a socat pty pair
 * (Debian package socat), "<link>" for the program and "<link>.box" for this stub, which writes
 * the box's newline-delimited JSON events to its end and keeps that end open.
 * Start: java -cp <001_part classpath> stubs/001/FineStartBoxStub.java <link path, e.g. /tmp/ttyFINE>
 * then put fineStartPort=<link path> in config.properties (or type it in the external start
 * settings) and type on stdin: ready | link_up | ping | start <applied_delay_ms> | link_lost |
 * any raw {...} line | quit.
 */

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FineStartBoxStub implements AutoCloseable {

    private final Process socat;
    private final OutputStream box;
    private int pingSeq = 0;

    /** Starts socat with the program's end at {@code link} and opens the box end. */
    public FineStartBoxStub(Path link) throws IOException, InterruptedException {
        Path boxEnd = Path.of(link + ".box");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + boxEnd)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !(Files.exists(link) && Files.exists(boxEnd)); i++) Thread.sleep(50);
        if (!Files.exists(boxEnd)) {
            socat.destroy();
            throw new IOException("socat did not create " + link);
        }
        box = new FileOutputStream(boxEnd.toFile());
    }

    /** Writes one line (a JSON object) as the box would. */
    public synchronized void send(String line) throws IOException {
        box.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        box.flush();
    }

    public void ready() throws IOException { send("{\"event\":\"ready\",\"role\":\"finish\"}"); }

    public void linkUp() throws IOException { send("{\"event\":\"link_up\"}"); }

    public void linkLost() throws IOException { send("{\"event\":\"link_lost\"}"); }

    public void pingStats() throws IOException {
        send("{\"event\":\"ping_stats\",\"seq\":" + (pingSeq++) + ",\"rtt_ms\":12,\"avg_delay_ms\":6,\"rssi\":-60}");
    }

    /** The start signal; the program uses appliedDelayMs as the heat's start offset. */
    public void start(long appliedDelayMs) throws IOException {
        send("{\"event\":\"start\",\"applied_delay_ms\":" + appliedDelayMs + ",\"rssi\":-60}");
    }

    @Override
    public void close() throws IOException {
        box.close();
        socat.destroy();
    }

    public static void main(String[] args) throws Exception {
        Path link = Path.of(args.length > 0 ? args[0] : "/tmp/ttyFINE");
        try (FineStartBoxStub stub = new FineStartBoxStub(link)) {
            System.out.println("FINE Start box on " + link
                    + " — commands: ready, link_up, ping, start <delay_ms>, link_lost, {raw json}, quit");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+");
                switch (w[0]) {
                    case "quit" -> { return; }
                    case "ready" -> stub.ready();
                    case "link_up" -> stub.linkUp();
                    case "link_lost" -> stub.linkLost();
                    case "ping" -> stub.pingStats();
                    case "start" -> stub.start(w.length > 1 ? Long.parseLong(w[1]) : 0);
                    default -> {
                        if (line.trim().startsWith("{")) stub.send(line.trim());
                        else System.out.println("? ready | link_up | ping | start <delay_ms> | link_lost | {json} | quit");
                    }
                }
            }
        }
    }
}
