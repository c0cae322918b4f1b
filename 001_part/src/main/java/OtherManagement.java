import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * Small helpers: OS theme, tinted button icons, camera discovery and fps rounding.
 */
public class OtherManagement {

    /** Icons are drawn at this many pixels square. */
    private static final int ICON_SIZE = 20;

    /** Frame rates a measured rate is snapped to. */
    private static final int[] STANDARD_FPS = {5, 10, 15, 20, 24, 25, 30, 48, 50, 60, 90, 100, 120, 144, 240};

    // ── Theme ────────────────────────────────────────────────────────────────

    /**
     * Sets GlobalSettings.isDark from the Windows app theme (AppsUseLightTheme = 0 means dark).
     * On other systems, or when the value cannot be read, isDark is left as it is.
     */
    public static void updateIsWindowsDarkMode() {
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) return;
        try {
            Process p = Runtime.getRuntime().exec(
                    new String[]{"reg", "query",
                            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                            "/v", "AppsUseLightTheme"});
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.contains("AppsUseLightTheme")) {
                        String[] parts = line.trim().split("\\s+");
                        if (parts.length >= 3) {
                            GlobalSettings.isDark = Integer.decode(parts[parts.length - 1].trim()) == 0;
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.warn("OtherManagement: could not read Windows theme — " + e.getMessage());
        }
    }

    // ── Icons ────────────────────────────────────────────────────────────────

    /** Sets the tinted icon from the classpath resource and removes the button text. */
    public void applyIcon(JButton b, String resPath, Color tint) {
        ImageIcon icon = loadIcon(resPath, tint);
        if (icon == null) return;
        b.setIcon(icon);
        b.setText("");
    }

    /** Sets the tinted icon from the classpath resource and removes the label text. */
    public void applyIcon(JLabel l, String resPath, Color tint) {
        ImageIcon icon = loadIcon(resPath, tint);
        if (icon == null) return;
        l.setIcon(icon);
        l.setText("");
    }

    /** Sets the tinted icon and the given text. */
    public void applyIconWithText(JButton b, String resPath, Color tint, String text) {
        ImageIcon icon = loadIcon(resPath, tint);
        if (icon != null) b.setIcon(icon);
        b.setText(text);
    }

    /** Removes the icon and shows the text instead. */
    public void clearIconWithText(JButton b, String text) {
        b.setIcon(null);
        b.setText(text);
    }

    /**
     * Loads a PNG from the classpath, scales it to ICON_SIZE and paints every pixel in the tint
     * colour, keeping its alpha. A null tint keeps the original colours. Returns null, after a
     * warning, when the resource is missing or unreadable.
     */
    private static ImageIcon loadIcon(String resPath, Color tint) {
        BufferedImage src;
        try (InputStream in = OtherManagement.class.getClassLoader().getResourceAsStream(resPath)) {
            src = in != null ? ImageIO.read(in) : null;
        } catch (Exception e) {
            src = null;
        }
        if (src == null) {
            AppLogger.warn("OtherManagement: icon not found — " + resPath);
            return null;
        }
        BufferedImage img = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.drawImage(src, 0, 0, ICON_SIZE, ICON_SIZE, null);
        g2.dispose();
        if (tint != null) {
            int rgb = tint.getRGB() & 0x00FFFFFF;
            for (int y = 0; y < ICON_SIZE; y++)
                for (int x = 0; x < ICON_SIZE; x++)
                    img.setRGB(x, y, (img.getRGB(x, y) & 0xFF000000) | rgb);
        }
        return new ImageIcon(img);
    }

    // ── Cameras ──────────────────────────────────────────────────────────────

    /**
     * Camera name → "WxH" → frame rates, in the order found; empty when nothing is found.
     * With cameraFormat "dshow" the DirectShow cameras are listed by the ffmpeg program. Any
     * other format probes the configured camera (its address as it is) and returns that one entry.
     */
    public Map<String, Map<String, List<Integer>>> getAllCameraCapabilities() {
        if ("dshow".equals(GlobalSettings.cameraFormat)) return listDshowCameras();
        return probeConfiguredCamera();
    }

    private Map<String, Map<String, List<Integer>>> probeConfiguredCamera() {
        Map<String, Map<String, List<Integer>>> result = new LinkedHashMap<>();
        String camID = GlobalVar.cameraStruct.camID;
        if (camID == null || camID.isEmpty()) return result;
        FFmpegFrameGrabber g = new FFmpegFrameGrabber(camID);
        g.setFormat(GlobalSettings.cameraFormat);
        try {
            int w, h, fps;
            synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) {
                g.start();
                w   = g.getImageWidth();
                h   = g.getImageHeight();
                fps = (int) Math.round(g.getFrameRate());
                g.stop();
                g.release();
            }
            Map<String, List<Integer>> res = new LinkedHashMap<>();
            res.put(w + "x" + h, new ArrayList<>(List.of(fps)));
            result.put(camID, res);
            AppLogger.info("OtherManagement: camera \"" + camID + "\" (" + GlobalSettings.cameraFormat
                    + ") " + w + "x" + h + " @ " + fps);
        } catch (Exception e) {
            AppLogger.warn("OtherManagement: camera probe failed for \"" + camID + "\" — " + e.getMessage());
            try { g.release(); } catch (Exception ignored) {}
        }
        return result;
    }

    private static final Pattern DSHOW_DEVICE = Pattern.compile("\"(.+)\" \\(video\\)");
    private static final Pattern DSHOW_MODE   =
            Pattern.compile("min s=(\\d+)x(\\d+) fps=([\\d.]+) max s=(\\d+)x(\\d+) fps=([\\d.]+)");

    private Map<String, Map<String, List<Integer>>> listDshowCameras() {
        Map<String, Map<String, List<Integer>>> result = new LinkedHashMap<>();
        String ffmpeg = ffmpegProgram();
        if (ffmpeg == null) return result;
        List<String> names = new ArrayList<>();
        for (String line : runFfmpeg(ffmpeg, "-hide_banner", "-list_devices", "true", "-f", "dshow", "-i", "dummy")) {
            Matcher m = DSHOW_DEVICE.matcher(line);
            if (m.find()) names.add(m.group(1));
        }
        for (String name : names) {
            Map<String, TreeSet<Integer>> modes = new LinkedHashMap<>();
            for (String line : runFfmpeg(ffmpeg, "-hide_banner", "-list_options", "true", "-f", "dshow",
                    "-i", "video=" + name)) {
                Matcher m = DSHOW_MODE.matcher(line);
                if (!m.find()) continue;
                // Each mode line gives one size; its min and max rates are both offered.
                String size = m.group(4) + "x" + m.group(5);
                TreeSet<Integer> rates = modes.computeIfAbsent(size, k -> new TreeSet<>());
                for (String fps : new String[]{m.group(3), m.group(6)}) {
                    int r = (int) Math.round(Double.parseDouble(fps));
                    if (r > 0) rates.add(r);
                }
            }
            Map<String, List<Integer>> res = new LinkedHashMap<>();
            modes.forEach((size, rates) -> { if (!rates.isEmpty()) res.put(size, new ArrayList<>(rates.descendingSet())); });
            if (!res.isEmpty()) result.put(name, res);
        }
        return result;
    }

    /** res/ffmpeg.exe beside the application, else the ffmpeg program bundled with FFmpeg. */
    private static String ffmpegProgram() {
        Path bundled = GlobalVar.appDir.resolve("res/ffmpeg.exe");
        if (Files.exists(bundled)) return bundled.toString();
        try {
            return Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        } catch (Throwable t) {
            AppLogger.warn("OtherManagement: no ffmpeg program — " + t.getMessage());
            return null;
        }
    }

    /** Runs ffmpeg and returns its output lines (the device listings go to stderr). */
    private static List<String> runFfmpeg(String... cmd) {
        List<String> lines = new ArrayList<>();
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) lines.add(line);
            }
            p.waitFor();
        } catch (Exception e) {
            AppLogger.warn("OtherManagement: ffmpeg failed — " + e.getMessage());
        }
        return lines;
    }

    // ── Frame rate ───────────────────────────────────────────────────────────

    /** The standard frame rate nearest to fps (the lower one on a tie); always > 0. */
    public int nearestValidFps(int fps) {
        int best = STANDARD_FPS[0];
        for (int s : STANDARD_FPS)
            if (Math.abs(s - fps) < Math.abs(best - fps)) best = s;
        return best;
    }
}
