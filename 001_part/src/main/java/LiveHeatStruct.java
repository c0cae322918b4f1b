public class LiveHeatStruct extends HeatStruct {

    /** Offset for the start point. */
    public long startOffset;
    /** Source of the start time (e.g. "GUI"). */
    public String startSource;

    public LiveHeatStruct(String namespace, String heatID, int uniqueID, long timestamp,
                          long startOffset, String startSource) {
        super(namespace, heatID, uniqueID, timestamp);
        this.startOffset = startOffset;
        this.startSource = startSource != null ? startSource : "";
    }

    public LiveHeatStruct(String namespace, String heatID, int uniqueID, long timestamp) {
        this(namespace, heatID, uniqueID, timestamp, 0L, "GUI");
    }

    /** Convenience factory — creates a LiveHeatStruct from an existing HeatStruct. */
    public static LiveHeatStruct from(HeatStruct hs, long startOffset, String startSource) {
        return new LiveHeatStruct(hs.namespace, hs.heatID, hs.uniqueID, hs.timestamp,
                startOffset, startSource);
    }
}
