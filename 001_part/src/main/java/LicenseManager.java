import java.util.Date;

/**
 * Top-level license orchestrator.
 *
 * <ul>
 *   <li>Logic tree (see {@link #checkOnStartup()}):
 *     <pre>
 *       local == null  → NeedsActivation
 *       now &lt; validUntil → Valid
 *       (now - validUntil) &lt; GRACE_MS &amp;&amp; !trial → Grace
 *       otherwise → verify() → (valid → Valid) | (connection failed → HardBlock) |
 *                              (other failure → NeedsActivation)
 *     </pre>
 *   </li>
 *   <li>{@link #startBackgroundRefresh()} runs async, non-blocking — refreshes
 *       {@code validUntil} from the server in a virtual thread.</li>
 * </ul>
 *
 * <p>Grace period: 7 days = 604_800_000 ms.
 */
public class LicenseManager {

    // ── Constants ─────────────────────────────────────────────────────────────

    private static final long GRACE_MS = 7L * 24 * 60 * 60 * 1000;  // 604_800_000

    // ── Outcome types ─────────────────────────────────────────────────────────

    /** The result returned from {@link #checkOnStartup()}. */
    public sealed interface CheckResult permits
            CheckResult.Valid,
            CheckResult.NeedsActivation,
            CheckResult.Grace,
            CheckResult.HardBlock {

        /** License is active; startup proceeds normally. */
        record Valid() implements CheckResult {}

        /** No valid license found; show activation dialog. */
        record NeedsActivation() implements CheckResult {}

        /**
         * Grace period — the cached license has expired but is still within
         * the 7-day window from validUntil (non-trial only).
         */
        record Grace(int daysLeft) implements CheckResult {}

        /**
         * Cached license is past its grace window (or is a trial) and the
         * online re-verify could not reach the server.
         */
        record HardBlock() implements CheckResult {}
    }

    /**
     * Outcome of an {@link #activate} call.
     *
     * @param result       one of {@link ActivateResult}
     * @param message      human-readable message for the GUI
     * @param maskedEmail  masked email from the server on ACTIVATED or BOUND_TO_OTHER
     */
    public record ActivateOutcome(ActivateResult result, String message, String maskedEmail) {}

    /** Outcome categories for {@link #activate}. */
    public enum ActivateResult {
        /** License activated; license.dat saved. */
        ACTIVATED,
        /** Generic failure — bad key, invalid state, or network error. */
        FAILED,
        /** Key is bound to a different machine. */
        BOUND_TO_OTHER
    }

    // ── Startup ───────────────────────────────────────────────────────────────

    /**
     * Called at startup. Uses the locally cached license while it is valid or
     * within the grace window; otherwise verifies online.
     *
     * @return a {@link CheckResult}
     */
    public static CheckResult checkOnStartup() {
        LicenseData data = LicenseStore.load();
        if (data == null) {
            return new CheckResult.NeedsActivation();
        }

        long now = System.currentTimeMillis();

        // Still within validity → silent Valid, no network call.
        if (now < data.validUntil) {
            return new CheckResult.Valid();
        }

        long overtime = now - data.validUntil;

        // Expired but within grace window (paid licenses only).
        if (overtime < GRACE_MS && !data.trial) {
            int daysLeft = (int)((GRACE_MS - overtime) / 86_400_000L) + 1;
            return new CheckResult.Grace(daysLeft);
        }

        // Grace window exhausted (or trial) → try an online refresh.
        LicenseVerifier.VerifyResult result =
                LicenseVerifier.verify(data.licenseKey, data.machineGuid);

        if (result.valid()) {
            data.validUntil  = result.validUntil();
            data.lastChecked = now;
            if (!result.maskedEmail().isEmpty()) data.email = result.maskedEmail();
            LicenseStore.save(data);
            AppLogger.info("LicenseManager: online refresh — valid until "
                    + new Date(data.validUntil));
            return new CheckResult.Valid();
        }
        if ("Connection failed".equals(result.message())) {
            return new CheckResult.HardBlock();
        }
        return new CheckResult.NeedsActivation();
    }

    // ── Activation ────────────────────────────────────────────────────────────

    /**
     * Activates a license key by posting to the server.
     * On success saves LicenseData to disk.
     *
     * @param key  activation key to try
     * @return     {@link ActivateOutcome} describing the result
     */
    public static ActivateOutcome activate(String key) {
        String machineGuid = LicenseStore.getMachineGuid();
        LicenseVerifier.VerifyResult result =
                LicenseVerifier.verify(key.trim(), machineGuid);

        if (result.valid()) {
            LicenseData data    = new LicenseData();
            data.licenseKey   = key.trim();
            data.machineGuid  = machineGuid;
            data.validUntil   = result.validUntil();
            data.lastChecked  = System.currentTimeMillis();
            data.email        = result.maskedEmail();
            data.trial        = result.trial();
            LicenseStore.save(data);
            AppLogger.info("LicenseManager: activated — valid until "
                    + new Date(data.validUntil));
            return new ActivateOutcome(ActivateResult.ACTIVATED,
                    "Activated successfully", result.maskedEmail());
        }

        if ("License bound to another machine".equals(result.message())) {
            return new ActivateOutcome(ActivateResult.BOUND_TO_OTHER,
                    result.message(), result.maskedEmail());
        }
        return new ActivateOutcome(ActivateResult.FAILED, result.message(), "");
    }

    // ── Unbind orchestrators ──────────────────────────────────────────────────

    /**
     * Step 1 of unbind: send OTP to the account email, using the locally stored key.
     * On success returns the masked email.
     */
    public static LicenseVerifier.RequestUnbindResult requestUnbind(boolean transfer) {
        LicenseData data = LicenseStore.load();
        if (data == null) {
            return new LicenseVerifier.RequestUnbindResult(false, "", "No license on file");
        }
        return LicenseVerifier.requestUnbind(data.licenseKey, LicenseStore.getMachineGuid(), transfer);
    }

    /**
     * Step 1 of unbind (credential-based): send OTP using a key typed by the user,
     * for when there is no local license.
     */
    public static LicenseVerifier.RequestUnbindResult requestUnbindForKey(String key, boolean transfer) {
        return LicenseVerifier.requestUnbind(key.trim(), LicenseStore.getMachineGuid(), transfer);
    }

    /**
     * Step 2 of unbind: submit the OTP received by email.
     * On success, either saves fresh LicenseData (transfer) or deletes license.dat (revoke).
     */
    public static LicenseVerifier.ConfirmUnbindResult confirmUnbind(String otp, boolean transfer) {
        LicenseData data = LicenseStore.load();
        String key = data != null ? data.licenseKey : "";
        String newGuid = transfer ? LicenseStore.getMachineGuid() : null;

        LicenseVerifier.ConfirmUnbindResult result = LicenseVerifier.confirmUnbind(key, otp, newGuid);
        if (result.ok()) {
            if (transfer) {
                if (data == null) data = new LicenseData();
                data.licenseKey   = key;
                data.machineGuid  = LicenseStore.getMachineGuid();
                data.validUntil   = result.validUntil();
                data.lastChecked  = System.currentTimeMillis();
                LicenseStore.save(data);
            } else {
                LicenseStore.delete();
            }
        }
        return result;
    }

    /**
     * Step 2 of unbind (credential-based): confirm OTP and, on transfer, save the
     * license for this machine.
     */
    public static LicenseVerifier.ConfirmUnbindResult confirmUnbindForKey(String key, String otp, boolean transfer) {
        String newGuid = transfer ? LicenseStore.getMachineGuid() : null;
        LicenseVerifier.ConfirmUnbindResult result = LicenseVerifier.confirmUnbind(key.trim(), otp, newGuid);
        if (result.ok() && transfer) {
            LicenseData data = new LicenseData();
            data.licenseKey  = key.trim();
            data.machineGuid = LicenseStore.getMachineGuid();
            data.validUntil  = result.validUntil();
            data.lastChecked = System.currentTimeMillis();
            LicenseStore.save(data);
        }
        return result;
    }

    // ── Background refresh ────────────────────────────────────────────────────

    /**
     * Starts a virtual-thread background task that refreshes {@code validUntil}
     * from the server. Non-blocking — returns immediately.
     */
    public static void startBackgroundRefresh() {
        Thread.ofVirtual().start(() -> {
            LicenseData data = LicenseStore.load();
            if (data == null) return;

            LicenseVerifier.VerifyResult result =
                    LicenseVerifier.verify(data.licenseKey, data.machineGuid);

            if (result.valid()) {
                data.validUntil  = result.validUntil();
                data.lastChecked = System.currentTimeMillis();
                if (!result.maskedEmail().isEmpty()) data.email = result.maskedEmail();
                LicenseStore.save(data);
                AppLogger.info("LicenseManager: background refresh — valid until "
                        + new Date(data.validUntil));
            } else {
                AppLogger.warn("LicenseManager: background refresh failed — " + result.message());
            }
        });
    }
}
