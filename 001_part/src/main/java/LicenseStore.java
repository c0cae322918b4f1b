import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes the license file at {@code %APPDATA%\FineLine\license.dat}.
 *
 * <p>The file is a minimal JSON blob; its fields are authenticated via
 * an HMAC-SHA256 signature so casual tampering is detected on load.
 *
 * <p>Writes go to a {@code .tmp} file first and are then moved over the
 * license file.
 */
public class LicenseStore {

    /** HMAC key — embedded in the client. */
    private static final String HMAC_SECRET = "<HMAC_SECRET>";

    /** Target path: %APPDATA%\FineLine if APPDATA is set, otherwise ~/.fineline */
    private static final Path LICENSE_FILE = resolveLicensePath();

    private static Path resolveLicensePath() {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Path.of(appData, "FineLine", "license.dat");
        }
        return Path.of(System.getProperty("user.home"), ".fineline", "license.dat");
    }

    private static volatile String cachedMachineGuid = null;

    // ── Read ──────────────────────────────────────────────────────────────────

    /**
     * Loads license data from disk, verifying its HMAC.
     *
     * @return {@link LicenseData} if the file exists, is valid JSON, and HMAC matches;
     *         {@code null} if the file doesn't exist, is malformed, or HMAC is wrong
     */
    public static LicenseData load() {
        if (!Files.exists(LICENSE_FILE)) return null;
        try {
            String json = Files.readString(LICENSE_FILE, StandardCharsets.UTF_8);
            ObjectMapper mapper = new ObjectMapper();

            JsonNode node = mapper.readTree(json);

            LicenseData data  = new LicenseData();
            data.licenseKey   = node.path("licenseKey").asText("");
            data.machineGuid  = node.path("machineGuid").asText("");
            data.validUntil   = node.path("validUntil").asLong(0);
            data.lastChecked  = node.path("lastChecked").asLong(0);
            data.email        = node.path("email").asText("");
            data.trial        = node.path("trial").asBoolean(false);

            String storedHmac = node.path("hmac").asText("");
            if (!computeHmac(data).equals(storedHmac)) {
                AppLogger.warn("LicenseStore: HMAC mismatch — license file tampered or corrupt");
                return null;
            }
            return data;
        } catch (Exception e) {
            AppLogger.warn("LicenseStore: load failed — " + e.getMessage());
            return null;
        }
    }

    // ── Write ─────────────────────────────────────────────────────────────────

    /**
     * Persists {@code data} to disk, signing it with HMAC-SHA256.
     * Creates the parent directory if absent.
     *
     * @param data license data to save
     */
    public static void save(LicenseData data) {
        try {
            Files.createDirectories(LICENSE_FILE.getParent());

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = mapper.createObjectNode();
            node.put("licenseKey",  data.licenseKey);
            node.put("machineGuid", data.machineGuid);
            node.put("validUntil",  data.validUntil);
            node.put("lastChecked", data.lastChecked);
            node.put("email",       data.email);
            node.put("trial",       data.trial);
            node.put("hmac",        computeHmac(data));

            // Stage into a sibling .tmp file, then move it over the license file.
            Path tmp = LICENSE_FILE.resolveSibling("license.dat.tmp");
            Files.writeString(tmp, mapper.writeValueAsString(node), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            Files.move(tmp, LICENSE_FILE, StandardCopyOption.REPLACE_EXISTING);
            AppLogger.info("LicenseStore: saved successfully");
        } catch (Exception e) {
            AppLogger.warn("LicenseStore: save failed — " + e.getMessage());
        }
    }

    // ── Delete ────────────────────────────────────────────────────────────────

    /**
     * Deletes the license file.
     */
    public static void delete() {
        try {
            Files.deleteIfExists(LICENSE_FILE);
            AppLogger.info("LicenseStore: license file deleted");
        } catch (Exception e) {
            AppLogger.warn("LicenseStore: failed to delete license file — " + e.getMessage());
        }
    }

    // ── Machine GUID ──────────────────────────────────────────────────────────

    /**
     * Reads the Windows {@code MachineGuid} from the registry. The result is cached.
     * Falls back to {@code "unknown-" + user.name} if it cannot be read.
     *
     * @return MachineGuid string, or the fallback value
     */
    public static String getMachineGuid() {
        if (cachedMachineGuid != null) return cachedMachineGuid;
        try {
            Process p = Runtime.getRuntime().exec(
                    new String[]{"reg", "query",
                            "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid"});
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.contains("MachineGuid")) {
                        String[] parts = line.trim().split("\\s+");
                        if (parts.length >= 3) {
                            cachedMachineGuid = parts[parts.length - 1].trim();
                            return cachedMachineGuid;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.warn("LicenseStore: could not read MachineGuid — " + e.getMessage());
        }
        cachedMachineGuid = "unknown-" + System.getProperty("user.name", "user");
        AppLogger.warn("LicenseStore: using fallback machine GUID: " + cachedMachineGuid);
        return cachedMachineGuid;
    }

    // ── HMAC ─────────────────────────────────────────────────────────────────

    /**
     * Computes HMAC-SHA256 over a canonical string of the license data fields.
     * Field order must remain stable to keep old files verifiable.
     *
     * @param data license data whose fields are used as the HMAC message
     * @return base64-encoded HMAC-SHA256 signature
     */
    private static String computeHmac(LicenseData data) {
        try {
            String input = data.licenseKey + "|"
                    + data.machineGuid  + "|"
                    + data.validUntil   + "|"
                    + data.lastChecked  + "|"
                    + data.email        + "|"
                    + data.trial;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HMAC_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(input.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            AppLogger.warn("LicenseStore: HMAC computation failed — " + e.getMessage());
            return "";
        }
    }

}
