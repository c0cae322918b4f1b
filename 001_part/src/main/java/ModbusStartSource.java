import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.util.BitVector;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Polls the coils of a Modbus TCP start box on one virtual thread. A rising edge (0 → 1) on any
 * polled coil fires a trigger. While running, it reconnects every RECONNECT_DELAY_MS after a
 * failure or disconnect.
 *
 * <p>The constructor runs inside GlobalVar's static initialiser, before the logger exists: it
 * starts no thread, does no I/O and logs nothing.
 */
public class ModbusStartSource implements ExternalStartSource {

    private static final String SOURCE_NAME = "Modbus";
    private static final int POLL_INTERVAL_MS = 50;
    private static final int RECONNECT_DELAY_MS = 3000;
    private static final int TIMEOUT_MS = 1000;
    /** Consecutive failed polls after which the connection is dropped and reopened. */
    private static final int MAX_FAILED_POLLS = 3;

    private final ExternalStartManager manager;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final ConnectionStats stats = new ConnectionStats(100, true);

    private volatile Thread monitorThread;
    /**
     * Set after one logged connect failure so repeated retries stay quiet. A successful connect
     * clears it.
     */
    private boolean warnedNoConnect = false;

    public ModbusStartSource(ExternalStartManager manager) {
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
        if (!connected.get()) {
            return "";
        }

        int pct = stats.getSuccessPercent();

        // A negative percent means no poll has been recorded since the last reset.
        if (pct < 0) {
            return "connected, waiting for polls...";
        }

        var sb = new StringBuilder(pct + "% polls");
        int rtt = stats.getAvgRttMs();

        if (rtt >= 0) {
            sb.append(", RTT ").append(rtt).append("ms");
        }

        return sb.toString();
    }

    @Override
    public void startMonitoring() {
        // compareAndSet ensures repeated calls start only one monitor thread.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        // Assigned before the start, so the new loop already finds itself in monitorThread.
        Thread t = Thread.ofVirtual().name("modbus-poll").unstarted(this::monitorLoop);
        monitorThread = t;
        t.start();

        AppLogger.info("ModbusStartSource: monitoring started");
    }

    @Override
    public void stopMonitoring() {
        running.set(false);

        // The interrupt ends the loop's sleep; the loop then closes its own connection. The
        // connection is not closed here, because a poll in progress holds it for up to
        // TIMEOUT_MS and this may run on the EDT.
        Thread t = monitorThread;

        if (t != null) {
            t.interrupt();
        }

        AppLogger.info("ModbusStartSource: monitoring stopped");
    }

    /**
     * True while this thread is the current monitor loop. The thread check ends a stopped loop
     * even when startMonitoring has already set running again for its successor (j2mod may
     * swallow the interrupt that stopMonitoring sends).
     */
    private boolean active() {
        return running.get() && monitorThread == Thread.currentThread();
    }

    private void monitorLoop() {
        while (active()) {
            // Settings are re-read on every pass, so changed values take effect at the next
            // reconnect.
            String ip = GlobalSettings.modbusIp;
            int port = GlobalSettings.modbusPort;
            int unitId = GlobalSettings.modbusUnitId;
            int coilRef = GlobalSettings.modbusCoilRef;
            int coilCount = GlobalSettings.modbusCoilCount;
            String address = ip + ":" + port;

            ModbusTCPMaster master;

            try {
                master = new ModbusTCPMaster(ip, port, TIMEOUT_MS, false);
                master.connect();
            } catch (Exception e) {
                setConnected(false);

                if (active() && !warnedNoConnect) {
                    AppLogger.warn("ModbusStartSource: cannot connect to " + address + " — retrying silently");
                    warnedNoConnect = true;
                }

                sleepMs(RECONNECT_DELAY_MS);

                continue;
            }

            // Each poll is one attempt; failed polls are counted below instead.
            master.setRetries(0);
            warnedNoConnect = false;
            stats.reset();
            setConnected(true);

            AppLogger.info("ModbusStartSource: connected to " + address + " unit " + unitId
                    + " coils " + coilRef + ".." + (coilRef + coilCount - 1));
            AppLogger.connectionOnly("Modbus connected to " + address);

            pollLoop(master, unitId, coilRef, coilCount);

            master.disconnect();

            // A loop replaced by a restart leaves the flag to its successor.
            if (monitorThread == Thread.currentThread()) {
                setConnected(false);
            }

            if (active()) {
                AppLogger.warn("ModbusStartSource: " + address + " disconnected — retrying silently");
                AppLogger.connectionOnly("Modbus disconnected from " + address);

                // Marked as warned so failed reconnects after a disconnect log nothing more.
                warnedNoConnect = true;

                sleepMs(RECONNECT_DELAY_MS);
            }
        }
    }

    /** Polls until stopped or until MAX_FAILED_POLLS polls in a row fail. */
    private void pollLoop(ModbusTCPMaster master, int unitId, int coilRef, int coilCount) {
        // null until the first successful poll: coils already high at connect are the baseline,
        // not a rising edge.
        boolean[] last = null;
        int failedInRow = 0;

        while (active()) {
            long pollStartNs = System.nanoTime();

            try {
                BitVector bits = master.readCoils(unitId, coilRef, coilCount);
                int rttMs = (int) ((System.nanoTime() - pollStartNs) / 1_000_000);

                stats.record(true, rttMs);
                failedInRow = 0;

                boolean rising = false;
                boolean[] now = new boolean[coilCount];

                for (int i = 0; i < coilCount; i++) {
                    now[i] = bits.getBit(i);

                    if (last != null && now[i] && !last[i]) {
                        rising = true;
                    }
                }

                last = now;

                // Several coils rising in the same poll fire one trigger.
                if (rising) {
                    AppLogger.info("ModbusStartSource: START received — coil rising edge");
                    AppLogger.connectionOnly("Modbus START fired");

                    manager.onTrigger(SOURCE_NAME, 0);
                }
            } catch (Exception e) {
                stats.record(false, -1);
                failedInRow++;

                AppLogger.connectionOnly("Modbus poll failed (" + failedInRow + "/" + MAX_FAILED_POLLS
                        + ") — " + e.getMessage());

                if (failedInRow >= MAX_FAILED_POLLS) {
                    return;
                }
            }

            manager.notifyStabilityChanged();

            sleepMs(POLL_INTERVAL_MS);
        }
    }

    private void setConnected(boolean state) {
        // Notifies only on an actual change, so repeated false after a disconnect stays silent.
        if (connected.compareAndSet(!state, state)) {
            manager.notifyStatusChanged();
        }
    }

    private void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
