import java.util.Arrays;

/**
 * Tracks success/failure for the last {@code windowSize} communication operations.
 * Optionally also records round-trip time in milliseconds per operation, and keeps
 * the most recent RSSI value reported by the device.
 */
public class ConnectionStats {

    public final int windowSize;

    private final boolean[] success;
    private final int[]     rtt;       // ms per operation; -1 means not recorded
    private int  head  = 0;
    private int  count = 0;

    /** Last RSSI value reported by the remote device. {@link Integer#MIN_VALUE} = not yet received. */
    private int lastRssi = Integer.MIN_VALUE;

    /**
     * @param windowSize Number of most-recent operations to track.
     * @param trackRtt   True if round-trip time should be recorded per operation.
     */
    public ConnectionStats(int windowSize, boolean trackRtt) {
        // windowSize must be positive: with 0, record fails on success[head], and a negative size
        // fails here.
        this.windowSize = windowSize;
        this.success    = new boolean[windowSize];
        this.rtt        = trackRtt ? new int[windowSize] : null;
        if (rtt != null) Arrays.fill(rtt, -1);
    }

    /** Record the outcome of one operation, with optional round-trip time. */
    public synchronized void record(boolean ok, int rttMs) {
        // Circular buffer: head is the next slot to write, so once the window is full the oldest
        // entry is overwritten.
        success[head] = ok;
        // Failures store -1, which keeps them out of getAvgRttMs.
        if (rtt != null) rtt[head] = ok ? rttMs : -1;
        head = (head + 1) % windowSize;
        // count stops at windowSize, so slots 0..count-1 always hold live samples.
        if (count < windowSize) count++;
    }

    /** Convenience overload — no RTT. */
    public void record(boolean ok) { record(ok, -1); }

    /** Store the last RSSI value received from the remote device. */
    public synchronized void setLastRssi(int rssi) { this.lastRssi = rssi; }

    /** Percentage of successful operations in the window. Returns -1 before any data. */
    public synchronized int getSuccessPercent() {
        if (count == 0) return -1;
        int ok = 0;
        for (int i = 0; i < count; i++) if (success[i]) ok++;
        // Integer division truncates: 2 of 3 successes gives 66.
        return ok * 100 / count;
    }

    /**
     * Average round-trip time in ms across successful operations.
     * Returns -1 if RTT is not tracked or if no data yet.
     */
    public synchronized int getAvgRttMs() {
        if (rtt == null || count == 0) return -1;
        int sum = 0, n = 0;
        for (int i = 0; i < count; i++) {
            if (rtt[i] >= 0) { sum += rtt[i]; n++; }
        }
        // n is 0 when every held sample failed or had no RTT, which reports -1 as well.
        return n > 0 ? sum / n : -1;
    }

    /**
     * Last RSSI value reported by the remote device.
     * Returns {@link Integer#MIN_VALUE} if no RSSI has been received yet.
     */
    public synchronized int getLastRssi() { return lastRssi; }

    /** Number of samples currently held. */
    public synchronized int getSampleCount() { return count; }

    /**
     * success is not cleared; count = 0 makes its old slots unreadable until overwritten.
     */
    public synchronized void reset() {
        head = 0; count = 0; lastRssi = Integer.MIN_VALUE;
        if (rtt != null) Arrays.fill(rtt, -1);
    }
}
