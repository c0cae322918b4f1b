import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

/**
 * Manages all external start sources (Modbus and serial) and routes
 * trigger events to the queue management's externalStart.
 */
public class ExternalStartManager {

    /** Minimum interval between high-frequency stability-only UI refreshes (ms). */
    private static final long STABILITY_UPDATE_INTERVAL_MS = 3000;

    /**
     * Insertion order (Modbus, then serial) is the order names appear in getConnectedNames and
     * getStabilityTooltip.
     */
    private final List<ExternalStartSource> sources = new ArrayList<>();
    private final ModbusStartSource modbusSource;
    private final SerialStartSource serialSource;
    /**
     * volatile so a timestamp written from one thread is seen by notifications coming from other
     * threads.
     */
    private volatile long lastStabilityUpdate = 0;

    public ExternalStartManager() {
        modbusSource = new ModbusStartSource(this);
        serialSource = new SerialStartSource(this);
        sources.add(modbusSource);
        sources.add(serialSource);
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /** Start monitoring on all enabled sources. */
    public void start() {
        // Only enabled sources are started; disabled ones are left as they are, not stopped.
        if (GlobalSettings.modbusSourceEnabled)    modbusSource.startMonitoring();
        if (GlobalSettings.fineStartSourceEnabled) serialSource.startMonitoring();
    }

    /** Stop monitoring on all sources. */
    public void stop() {
        // Stops every source whatever its enabled flag, so a source enabled since start() is
        // stopped too.
        for (ExternalStartSource src : sources) src.stopMonitoring();
    }

    // ── Source control ────────────────────────────────────────────────────────

    /** Enable or disable the Modbus source and update GlobalSettings. */
    public void setModbusEnabled(boolean enabled) {
        // The flag is stored first so a later start() follows the same choice.
        GlobalSettings.modbusSourceEnabled = enabled;
        if (enabled) modbusSource.startMonitoring();
        else         modbusSource.stopMonitoring();
    }

    /** Enable or disable the serial source and update GlobalSettings. */
    public void setSerialEnabled(boolean enabled) {
        GlobalSettings.fineStartSourceEnabled = enabled;
        if (enabled) serialSource.startMonitoring();
        else         serialSource.stopMonitoring();
    }

    // ── Trigger ───────────────────────────────────────────────────────────────

    /**
     * Called by any source when a trigger fires.
     * If external start is disabled: logs it, plays the ignored-start sound and
     * flashes the external start button.
     * Otherwise: forwards the trigger to the queue management's externalStart.
     */
    public void onTrigger(String sourceName, long startOffsetMs) {
        // Checked on every trigger, so toggling external start takes effect at once while the
        // sources keep monitoring and firing.
        if (!GlobalSettings.externalStartEnabled) {
            AppLogger.info("ExternalStartManager: trigger from " + sourceName + " ignored — external start disabled");
            SoundPlayer.play(GlobalSettings.ignoredStartSound);
            // The GUI call is queued with invokeLater, so this path works from whatever thread the
            // source fires on.
            SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.flashExternalStartBtn());
            return;
        }
        // startOffsetMs is passed through unchanged.
        GlobalVar.queueManagement.externalStart(sourceName, startOffsetMs);
    }

    // ── Status ────────────────────────────────────────────────────────────────

    /** True if at least one source is currently connected. */
    public boolean isAnyConnected() {
        return sources.stream().anyMatch(ExternalStartSource::isConnected);
    }

    /** True if the source with the given name is connected. */
    public boolean isSourceConnected(String name) {
        // An unknown name matches no source and gives false.
        return sources.stream()
                .filter(s -> s.getName().equals(name))
                .anyMatch(ExternalStartSource::isConnected);
    }

    /** Human-readable list of connected source names. */
    public String getConnectedNames() {
        List<String> names = sources.stream()
                .filter(ExternalStartSource::isConnected)
                .map(ExternalStartSource::getName)
                .collect(Collectors.toList());
        return names.isEmpty() ? "No sources connected" : String.join(", ", names);
    }

    /**
     * Stability info aggregated across all sources, newline-separated.
     * Sources with empty stability info are skipped.
     */
    public String getStabilityTooltip() {
        StringBuilder sb = new StringBuilder();
        for (ExternalStartSource src : sources) {
            String info = src.getStabilityInfo();
            // getStabilityInfo must return a non-null string; null would throw here.
            if (info.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append("\n");
            sb.append(src.getName()).append(": ").append(info);
        }
        return sb.toString();
    }

    // ── UI notifications ─────────────────────────────────────────────────────

    /**
     * Immediate UI refresh — called when connection state changes.
     */
    public void notifyStatusChanged() {
        // Also restarts the throttle window, so stability refreshes in the next 3000 ms after a
        // status change are skipped.
        lastStabilityUpdate = System.currentTimeMillis();
        SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.updateExternalStartBtn());
    }

    /**
     * Throttled UI refresh.
     * At most one UI refresh per {@value #STABILITY_UPDATE_INTERVAL_MS} ms
     * to avoid flooding the EDT.
     */
    public void notifyStabilityChanged() {
        long now = System.currentTimeMillis();
        // Skipped updates are not queued for later: after a refresh at 10000 ms, a call at 12000
        // is dropped and one at 13000 refreshes. The initial 0 lets the first call through.
        if (now - lastStabilityUpdate < STABILITY_UPDATE_INTERVAL_MS) return;
        lastStabilityUpdate = now;
        SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.updateExternalStartBtn());
    }
}
