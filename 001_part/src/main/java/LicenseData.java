/**
 * POJO holding the license fields persisted to disk.
 */
public class LicenseData {

    /** The license key string. */
    public String licenseKey = "";

    /** Machine GUID this license is bound to. */
    public String machineGuid = "";

    /** Expiry timestamp in epoch milliseconds. */
    public long validUntil = 0L;

    /** When the last successful online check occurred (epoch ms). */
    public long lastChecked = 0L;

    /** Masked email returned by the server. */
    public String email = "";

    /** True if this license was issued as a trial. */
    public boolean trial = false;

    public LicenseData() {}
}
