/**
 * A source of external start triggers (Modbus start box, FINE Start serial box), managed by
 * ExternalStartManager.
 */
public interface ExternalStartSource {

    /** Name shown in the tooltip and matched by ExternalStartManager.isSourceConnected. */
    String getName();

    /** True while the source is connected to its device. */
    boolean isConnected();

    /** Link quality text; never null, "" when there is nothing to show. */
    String getStabilityInfo();

    /** Start monitoring; calling it while already running does nothing. */
    void startMonitoring();

    /** Stop monitoring and close the connection. */
    void stopMonitoring();
}
