/*
 * Watches a serial port for newline-delimited JSON events from a device and turns them into
 * connection status and start triggers for an ExternalStartManager. startMonitoring launches one
 * virtual thread running monitorLoop, which reads the configured port and baud, opens the port,
 * then blocks until the device disconnects or stopMonitoring interrupts it, retrying every three
 * seconds. A jSerialComm data listener assembles received bytes into lines, and each line goes to
 * handleLine, which logs device events, feeds ping results into a ConnectionStats window and
 * forwards start events with their delay to the manager. The running and connected flags are
 * shared between the caller's thread, the monitor thread and the listener callbacks.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class SerialStartSource implements ExternalStartSource {

    /**
     * Name returned by getName and passed to the manager with each trigger.
     */
    private static final String SOURCE_NAME = "FineStart";
    /**
     * Pause before each retry after a blank port setting, a failed open or a disconnect.
     */
    private static final int RECONNECT_DELAY_MS = 3000;

    private final ExternalStartManager manager;
    /**
     * Set by startMonitoring and cleared by stopMonitoring; the monitor loop keeps reconnecting
     * only while it is true.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Changed only through setConnected, so the manager is told about real transitions only.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Fed by ping_stats events and read by getStabilityInfo.
     */
    private final ConnectionStats stats = new ConnectionStats(50, true);

    /**
     * Kept so stopMonitoring can interrupt the loop; volatile because it is written and read on
     * different threads.
     */
    private volatile Thread monitorThread;
    /**
     * Port the loop currently holds open, or null between connections; stopMonitoring reads it to
     * close the port from its own thread.
     */
    private volatile SerialPort openPort;
    /**
     * Suppresses repeated cannot-open warnings until a successful open clears it; a disconnect
     * sets it, so failed reopens after that stay quiet too.
     */
    private boolean warnedNoPort = false;
    /**
     * Sequence number of the last counted ping, or -1 before the first one on a connection; used
     * to detect gaps.
     */
    private int lastPingSeq = -1;

    public SerialStartSource(ExternalStartManager manager) {
        this.manager = manager;
    }

    @Override
    public String getName() {
        return SOURCE_NAME;
    }

    @Override
    public boolean isConnected() {
        return connected.get();
    }

    @Override
    public String getStabilityInfo() {
        // Builds a short status such as "96% pings, RTT 12ms, RSSI -70"; RTT is left out when
        // negative and RSSI when it equals the Integer.MIN_VALUE sentinel.
        int pct = stats.getSuccessPercent();
        int rtt = stats.getAvgRttMs();
        int rssi = stats.getLastRssi();

        // Nothing is shown while the port is closed, whatever the stats still hold.
        if (!connected.get()) {
            return "";
        }

        // A negative percentage gets a waiting message instead of a number.
        if (pct < 0) {
            return "link up, waiting for pings...";
        }

        var sb = new StringBuilder(pct + "% pings");

        if (rtt >= 0) {
            sb.append(", RTT ").append(rtt).append("ms");
        }

        if (rssi != Integer.MIN_VALUE) {
            sb.append(", RSSI ").append(rssi);
        }

        return sb.toString();
    }

    @Override
    public void startMonitoring() {
        // compareAndSet lets only the first of several calls start a thread; later calls return
        // until stopMonitoring clears the flag.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        monitorThread = Thread.ofVirtual().name("finestart-serial").start(this::monitorLoop);

        AppLogger.info("SerialStartSource: monitoring started");
    }

    @Override
    public void stopMonitoring() {
        // Clearing the flag first means the loop will not reconnect once its current wait ends.
        running.set(false);

        // Read into a local once, because the monitor thread may set the field to null at any
        // moment.
        SerialPort p = openPort;

        if (p != null) {
            p.closePort();
        }

        // Interrupting breaks done.await() or sleepMs, and the loop ends on the interrupt even when
        // a new start has already set running again.
        Thread t = monitorThread;

        if (t != null) {
            t.interrupt();
        }

        AppLogger.info("SerialStartSource: monitoring stopped");
    }

    private void monitorLoop() {
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            // The settings are reread on every pass, so a changed port or baud takes effect at the
            // next reconnect.
            String portName = GlobalSettings.fineStartPort;
            int baud = GlobalSettings.fineStartBaud;

            // With no port configured the loop only sleeps and checks the settings again.
            if (portName == null || portName.isBlank()) {
                sleepMs(RECONNECT_DELAY_MS);
                continue;
            }

            SerialPort port = null;
            try {
                port = SerialPort.getCommPort(portName);
                port.setBaudRate(baud);
                port.setNumDataBits(8);
                port.setNumStopBits(SerialPort.ONE_STOP_BIT);
                port.setParity(SerialPort.NO_PARITY);
                // Non-blocking reads, since data arrives through the event listener below rather
                // than through read calls.
                port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
            } catch (SerialPortInvalidPortException e) {
                // jSerialComm throws this for a path that does not exist; it is retried below
                // like a port that cannot be opened.
            }

            // A null port from the caught exception and a failed open take the same retry path.
            if (port == null || !port.openPort()) {
                // Warns once per run of failures; the running check keeps a stop in progress from
                // logging.
                if (running.get() && !warnedNoPort) {
                    AppLogger.warn("SerialStartSource: cannot open " + portName + " — retrying silently");
                    warnedNoPort = true;
                }

                sleepMs(RECONNECT_DELAY_MS);

                continue;
            }

            warnedNoPort = false;
            openPort = port;
            // Starting at -1 means the first ping_stats on this connection records no dropped
            // pings, whatever seq the device sends.
            lastPingSeq = -1;

            stats.reset();
            // Tells the manager only if the link was previously down.
            setConnected(true);

            AppLogger.info("SerialStartSource: opened " + portName + " @ " + baud);
            AppLogger.connectionOnly("FineStart connected on " + portName + " @ " + baud + " baud");

            // Released only by the disconnect event; the monitor thread waits on it for the life
            // of this connection.
            final CountDownLatch done = new CountDownLatch(1);
            // Holds bytes received after the last newline, so a line split across events is joined
            // before parsing.
            final StringBuilder buf = new StringBuilder();

            // Callbacks run on jSerialComm's event thread, so handleLine and the stats updates
            // happen there, not on the monitor thread.
            port.addDataListener(new SerialPortDataListener() {
                @Override
                public int getListeningEvents() {
                    return SerialPort.LISTENING_EVENT_DATA_RECEIVED
                            | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
                }

                @Override
                public void serialEvent(SerialPortEvent ev) {
                    if (ev.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                        done.countDown();

                        return;
                    }

                    byte[] raw = ev.getReceivedData();

                    if (raw == null) {
                        return;
                    }

                    String chunk = new String(raw, StandardCharsets.UTF_8);
                    buf.append(chunk);

                    int nl;

                    // Every complete line is handled in order; trim drops a trailing carriage
                    // return so CRLF endings work, and blank lines are skipped. With "a\nb"
                    // buffered, only "a" is handled now and "b" waits for its newline.
                    while ((nl = buf.indexOf("\n")) >= 0) {
                        String line = buf.substring(0, nl).trim();
                        buf.delete(0, nl + 1);

                        if (!line.isEmpty()) {
                            handleLine(line);
                        }
                    }
                }
            });

            try {
                // Blocks until the disconnect event or an interrupt from stopMonitoring.
                done.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set. Cleanup still runs, and the loop exits on it.
                Thread.currentThread().interrupt();
            }

            // Cleanup runs after both a disconnect and a stop: status goes down, the field is
            // cleared so stopMonitoring will not close this port again, and the listener is
            // removed before the port is closed.
            setConnected(false);
            openPort = null;
            port.removeDataListener();

            try {
                port.closePort();
            } catch (Exception e) {
                // ignore close failure
            }

            // After a stop the loop exits at once; otherwise the drop is logged and the port is
            // retried after the delay.
            if (running.get()) {
                AppLogger.warn("SerialStartSource: " + portName + " disconnected — retrying silently");
                AppLogger.connectionOnly("FineStart disconnected from " + portName);

                // Set here so failed reopen attempts after this disconnect add no further warning.
                warnedNoPort = true;

                sleepMs(RECONNECT_DELAY_MS);
            }
        }
    }

    private void handleLine(String line) {
        // Anything not starting with a brace is ignored without logging.
        if (!line.startsWith("{")) {
            return;
        }

        try {
            JsonNode json = mapper.readTree(line);
            // A missing event field becomes an empty string, which reaches the default branch.
            String event = json.path("event").asText("");

            switch (event) {
                case "ready" -> {
                    String role = json.path("role").asText();

                    AppLogger.info("SerialStartSource: device ready, role=" + role);
                    AppLogger.connectionOnly("FineStart device ready, role=" + role);
                }
                case "link_up" ->
                    AppLogger.connectionOnly("FineStart RF link up");
                case "link_lost" ->
                    AppLogger.connectionOnly("FineStart RF link lost");
                case "rx_error" ->
                    AppLogger.connectionOnly("FineStart rx error — code=" + json.path("code").asInt());
                case "ping_timeout" ->
                    AppLogger.connectionOnly("FineStart ping timeout — seq=" + json.path("seq").asInt(-1));
                case "ping_stats" -> {
                    // Missing fields fall back to sentinels: -1 for seq, RTT and delay, and
                    // Integer.MIN_VALUE for RSSI.
                    int seq = json.path("seq").asInt(-1);
                    int rttMs = json.path("rtt_ms").asInt(-1);
                    int avgDelay = json.path("avg_delay_ms").asInt(-1);
                    int rssi = json.path("rssi").asInt(Integer.MIN_VALUE);

                    if (rssi != Integer.MIN_VALUE) {
                        stats.setLastRssi(rssi);
                    }

                    if (seq >= 0) {
                        // A jump in seq counts the skipped numbers as failures: with last 7 and
                        // seq 10, pings 8 and 9 are recorded as failed before 10 is recorded as a
                        // success.
                        if (lastPingSeq >= 0 && seq > lastPingSeq + 1) {
                            int dropped = seq - lastPingSeq - 1;
                            // Capped at stats.windowSize, so a jump of thousands records at most
                            // that many failures, while the log still reports the full count.
                            int cap = Math.min(dropped, stats.windowSize);

                            for (int i = 0; i < cap; i++) {
                                stats.record(false, -1);
                            }

                            AppLogger.connectionOnly("FineStart: " + dropped + " ping(s) dropped (seq "
                                    + (lastPingSeq + 1) + "–" + (seq - 1) + ")");
                        }

                        // A seq equal to or below the last one records no gap, still counts as a
                        // success, and lastPingSeq moves to it.
                        stats.record(true, rttMs >= 0 ? rttMs : -1);
                        lastPingSeq = seq;
                    }

                    // The manager is notified for every ping_stats line, including ones without a
                    // valid seq.
                    manager.notifyStatusChanged();

                    String rssiStr = rssi != Integer.MIN_VALUE ? " rssi=" + rssi : "";

                    AppLogger.connectionOnly("FineStart ping seq=" + seq
                            + " rtt=" + rttMs + "ms avg_delay=" + avgDelay + "ms"
                            + rssiStr + " stability=" + stats.getSuccessPercent() + "%");
                }
                case "start" -> {
                    // A missing delay is passed on as 0 ms.
                    long delayMs = json.path("applied_delay_ms").asLong(0L);
                    int rssi = json.path("rssi").asInt(Integer.MIN_VALUE);

                    String rssiStr = rssi != Integer.MIN_VALUE ? " rssi=" + rssi : "";

                    AppLogger.info("SerialStartSource: START received — applied_delay_ms=" + delayMs + rssiStr);
                    AppLogger.connectionOnly("FineStart START fired — applied_delay=" + delayMs + "ms" + rssiStr);

                    // Hands the source name and the device-reported delay to the manager.
                    manager.onTrigger(SOURCE_NAME, delayMs);
                }
                default ->
                    AppLogger.info("SerialStartSource: unknown event — " + line);
            }
        } catch (Exception e) {
            // Malformed JSON and any other exception raised inside this method end up in this
            // single warning.
            AppLogger.warn("SerialStartSource: JSON parse error — " + line);
        }
    }

    private void setConnected(boolean state) {
        // Only a real change from the opposite state notifies the manager; setting the same state
        // twice is silent.
        if (connected.compareAndSet(!state, state)) {
            manager.notifyStatusChanged();
        }
    }

    private void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the loop condition sees it and stops instead of
            // retrying.
            Thread.currentThread().interrupt();
        }
    }

    public static String[] availablePorts() {
        // Returns the system names of the ports jSerialComm finds at the time of the call, in its
        // order, or an empty array when there are none.
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] names = new String[ports.length];

        for (int i = 0; i < ports.length; i++) {
            names[i] = ports[i].getSystemPortName();
        }

        return names;
    }
}
