/**
 * One entry in the heat list.
 *
 * <p>{@code namespace} is a group identifier; "" (or blank) means plain (un-namespaced).</p>
 *
 * <p>{@link #label()} returns the display string: {@code heatID} alone if no
 * namespace, or {@code namespace-heatID} if namespaced.</p>
 */
public class HeatStruct {
    public String namespace;
    public String heatID;
    public int    uniqueID;
    public long   timestamp;

    public HeatStruct(String namespace, String heatID, int uniqueID, long timestamp) {
        this.namespace = namespace;
        this.heatID    = heatID;
        this.uniqueID  = uniqueID;
        this.timestamp = timestamp;
    }

    /** Display label: {@code namespace-heatID} or plain {@code heatID}. */
    public String label() {
        // A null or blank namespace gives heatID alone; namespace "U12" with heatID "5" gives
        // "U12-5".
        return (namespace != null && !namespace.isBlank()) ? namespace + "-" + heatID : heatID;
    }
}
