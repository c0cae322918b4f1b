import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client for the license server.
 *
 * <p>All calls use plain {@link HttpURLConnection}: 8 s connect + 8 s read timeout,
 * no retry. No public method throws — network/parse failures are surfaced as
 * failed results with the message {@code "Connection failed"}.
 *
 * <p>Endpoints:
 * <ul>
 *   <li>{@code POST /api/verify}</li>
 *   <li>{@code POST /api/release-trial}</li>
 *   <li>{@code POST /api/request-unbind} — phase 1 of unbind, sends OTP to email</li>
 *   <li>{@code POST /api/confirm-unbind} — phase 2, clears bind and optionally transfers</li>
 * </ul>
 */
public class LicenseVerifier {

    private static final String API_BASE = "https://license-server.example";

    // ── Result types ──────────────────────────────────────────────────────────

    public record VerifyResult(
            boolean valid,
            long validUntil,
            String message,
            String maskedEmail,
            boolean trial) {}

    public record RequestUnbindResult(boolean ok, String maskedEmail, String message) {}

    public record ConfirmUnbindResult(boolean ok, long validUntil, String message) {}

    // ── Verify ────────────────────────────────────────────────────────────────

    public static VerifyResult verify(String licenseKey, String machineGuid) {
        try {
            String body = "{\"key\":\"" + escape(licenseKey) + "\","
                    + "\"machineGuid\":\"" + escape(machineGuid) + "\"}";
            JsonNode n = post("/api/verify", body);
            return new VerifyResult(
                    n.path("valid").asBoolean(false),
                    n.path("validUntil").asLong(0),
                    n.path("message").asText("No message"),
                    n.path("maskedEmail").asText(""),
                    n.path("trial").asBoolean(false)
            );
        } catch (Exception e) {
            AppLogger.warn("LicenseVerifier: verify failed — " + e.getMessage());
            return new VerifyResult(false, 0, "Connection failed", "", false);
        }
    }

    // ── Request unbind ────────────────────────────────────────────────────────

    /**
     * Phase 1: tell server which machine is requesting unbind and whether
     * the binding should be transferred to this machine (transfer=true).
     */
    public static RequestUnbindResult requestUnbind(String key, String machineGuid, boolean transfer) {
        try {
            String body = "{\"key\":\"" + escape(key) + "\","
                    + "\"machineGuid\":\"" + escape(machineGuid) + "\","
                    + "\"transfer\":" + transfer + "}";
            JsonNode n = post("/api/request-unbind", body);
            return new RequestUnbindResult(
                    n.path("ok").asBoolean(false),
                    n.path("maskedEmail").asText(""),
                    n.path("message").asText("")
            );
        } catch (Exception e) {
            AppLogger.warn("LicenseVerifier: requestUnbind failed — " + e.getMessage());
            return new RequestUnbindResult(false, "", "Connection failed");
        }
    }

    // ── Confirm unbind ────────────────────────────────────────────────────────

    /**
     * Phase 2: submit OTP; {@code newMachineGuid} is sent only when non-null.
     * Returns the new validUntil so the caller can save fresh LicenseData.
     */
    public static ConfirmUnbindResult confirmUnbind(String key, String otp, String newMachineGuid) {
        try {
            String body;
            if (newMachineGuid != null) {
                body = "{\"key\":\"" + escape(key) + "\","
                        + "\"otp\":\"" + escape(otp) + "\","
                        + "\"newMachineGuid\":\"" + escape(newMachineGuid) + "\"}";
            } else {
                body = "{\"key\":\"" + escape(key) + "\","
                        + "\"otp\":\"" + escape(otp) + "\"}";
            }
            JsonNode n = post("/api/confirm-unbind", body);
            return new ConfirmUnbindResult(
                    n.path("ok").asBoolean(false),
                    n.path("validUntil").asLong(0),
                    n.path("message").asText("")
            );
        } catch (Exception e) {
            AppLogger.warn("LicenseVerifier: confirmUnbind failed — " + e.getMessage());
            return new ConfirmUnbindResult(false, 0, "Connection failed");
        }
    }

    // ── Release trial ────────────────────────────────────────────────────────

    /**
     * Posts to the release-trial endpoint. Failures are only logged.
     */
    public static void releaseTrial(String key, String machineGuid) {
        try {
            String body = "{\"key\":\"" + escape(key) + "\","
                    + "\"machineGuid\":\"" + escape(machineGuid) + "\"}";
            post("/api/release-trial", body);
        } catch (Exception e) {
            AppLogger.warn("LicenseVerifier: releaseTrial failed — " + e.getMessage());
        }
    }

    // ── HTTP helper ───────────────────────────────────────────────────────────

    private static JsonNode post(String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection)
                URI.create(System.getProperty("fineline.licenseServer", API_BASE) + path).toURL().openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));

        int status = conn.getResponseCode();
        InputStream is = (status >= 200 && status < 300)
                ? conn.getInputStream()
                : conn.getErrorStream();
        String response = (is != null) ? new String(is.readAllBytes(), StandardCharsets.UTF_8) : "{}";
        conn.disconnect();
        return new ObjectMapper().readTree(response);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
