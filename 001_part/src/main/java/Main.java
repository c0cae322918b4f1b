/*
 * Starts the desktop application and moves its settings between a properties file and the static
 * fields of GlobalSettings and GlobalVar. main runs setup in a fixed order: it resolves the app
 * and user-data directories, starts the logger and crash handler, styles Swing, loads the config,
 * picks a tmp folder and runs the license gate, then builds the frame and starts the background
 * threads. applyProps and saveProps are mirror images over the same keys, so a key renamed in one
 * must be renamed in the other. A virtual thread schedules saveProps on the EDT every 30 seconds,
 * and the window-close handler saves once more before stopping workers, deleting leftover result
 * folders and exiting.
 */
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * All members are static; main builds the visible window as a separate JFrame kept in
 * GlobalVar.frame, and other code reaches it through that field.
 */
public class Main extends JFrame {

    /**
     * Runs on the launch thread; later steps read fields filled by earlier ones, so the order
     * below carries dependencies (userDataDir before the logger, loadProps before resolveTmpFolder
     * and the theme, the license gate before the frame).
     */
    public static void main(String[] args) {

        // Resolve app directory from jar/exe location; fall back to CWD (dev mode)
        try {
            // The code-source location is the jar (or classes directory) the class was loaded
            // from; its parent is the folder beside it.
            URI jarUri = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            var candidate = Path.of(jarUri).getParent();
            // The candidate is kept only when it holds res/ffmpeg.exe: a jar in dir/app.jar with
            // dir/res/ffmpeg.exe gives appDir = dir, otherwise the working directory is used.
            GlobalVar.appDir = Files.exists(candidate.resolve("res/ffmpeg.exe")) ? candidate : Path.of(".");
        } catch (Exception e) {
            // Any failure here, including a null parent when the location is a filesystem root,
            // falls back to the working directory.
            GlobalVar.appDir = Path.of(".");
        }

        // Capture a file passed as argument, to be opened once the GUI is ready
        if (args.length > 0) {
            File f = new File(args[0]);
            // Only the first argument is looked at, and only a regular file is kept; a directory
            // or missing path is dropped silently.
            if (f.isFile()) {GlobalVar.pendingOpenFile = f;}
        }

        // Resolve user data directory — use APPDATA when available, fall back to appDir
        String appData = System.getenv("APPDATA");
        // With APPDATA set the data lives in APPDATA/FineLine, otherwise in appDir/userdata; logs,
        // config and the default tmp folder all sit under it.
        GlobalVar.userDataDir = appData != null ? Path.of(appData, "FineLine") : GlobalVar.appDir.resolve("userdata");
        // A failure is swallowed here; later writes into the folder (logs, config.properties) then
        // report their own errors.
        try {Files.createDirectories(GlobalVar.userDataDir);} catch (Exception ignored) {}

        // Init logger before everything else so all subsequent logs are captured
        Path logFolder = GlobalVar.userDataDir.resolve("logs");
        // Needs userDataDir, which is why the directory is resolved before any logging call.
        GlobalVar.initLogger(logFolder);
        AppLogger.setLevel(AppLogger.Level.DEBUG);
        AppLogger.info("Application starting");
        // The crash handler is given the same log folder as the logger.
        CrashHandler.install(logFolder);

        // Periodic config autosave every 30 seconds (virtual thread — no platform thread needed).
        // The save runs on the EDT, where the GUI saves and edits the settings and lane points.
        Thread.ofVirtual().name("config-autosave").start(() -> {
            // Exits when interrupted: an interrupt during sleep returns from the lambda, ending
            // the loop. Virtual threads are daemon threads, so this loop does not keep the JVM
            // alive.
            while (!Thread.currentThread().isInterrupted()) {
                try {Thread.sleep(30_000);} catch (InterruptedException e) {return;}
                // invokeLater queues the save on the EDT instead of running it here, so it does
                // not read the settings while GUI code is changing them.
                SwingUtilities.invokeLater(Main::saveProps);
            }
        });

        // The look and feel is installed before any component is created, so every component picks
        // it up.
        FlatLightLaf.setup();
        // The look and feel's default font is kept before being replaced by an 18-point plain font
        // of the same family.
        GlobalSettings.defaultFont = UIManager.getFont("defaultFont");
        UIManager.put("defaultFont", new Font(GlobalSettings.defaultFont.getName(), Font.PLAIN, 18));
        FineLineGui.styleTabbedPane();

        // Re-applies the UI to windows that already exist so they get the new font and tab
        // styling.
        FlatLightLaf.updateUI();
        for (Window window : Window.getWindows()) {SwingUtilities.updateComponentTreeUI(window);}

        // Must run before resolveTmpFolder, which reads tmpFolderOverride, and before the theme is
        // applied, which reads isDark and isAutoTheme.
        loadProps();

        // Resolve the tmp folder now that loadProps has populated tmpFolderOverride
        GlobalSettings.tmpLocation = resolveTmpFolder();

        // ── License check ─────────────────────────────────────────────────────
        switch (LicenseManager.checkOnStartup()) {
            // If the activation dialog does not report success, the process exits with status 0
            // before any main window is built.
            case LicenseManager.CheckResult.NeedsActivation na -> {
                ActivationDialog dlg = new ActivationDialog(null);
                dlg.setVisible(true);
                if (!dlg.isActivated()) {
                    AppLogger.info("Activation cancelled — exiting");
                    System.exit(0);
                }
            }
            // Grace only records the remaining days; the warning is shown after the frame is
            // visible, when the count is above zero.
            case LicenseManager.CheckResult.Grace g -> GlobalVar.licenseGraceDaysLeft = g.daysLeft();
            // A hard block shows the message and then ends the process with status 1.
            case LicenseManager.CheckResult.HardBlock hb -> {
                JOptionPane.showMessageDialog(null,
                        "Your license has expired and cannot be verified online.\n" +
                                "Please connect to the internet and restart, or contact support.",
                        "License Expired", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
            // A valid license needs no action; the switch has no default branch, so these four
            // cases are the ones it handles.
            case LicenseManager.CheckResult.Valid v -> {}
        }
        // ──────────────────────────────────────────────────────────────────────

        GlobalVar.frame = new JFrame(GlobalSettings.appName);
        // The GUI object's panel becomes the whole content of the frame.
        GlobalVar.frame.setContentPane(GlobalVar.fineLineGui.getPanel());
        GlobalVar.frame.setMinimumSize(new Dimension(400, 300));

        // With auto theme on, isDark is refreshed from the OS setting before applyTheme; otherwise
        // the loaded isDark value is used as is.
        if (GlobalSettings.isAutoTheme) {OtherManagement.updateIsWindowsDarkMode();}
        GlobalVar.fineLineGui.applyTheme(GlobalSettings.isDark);

        // Shutdown order: save settings, stop and join the result manager, join zip threads,
        // delete result_ folders, stop the external start manager, logger and store, then exit.
        GlobalVar.frame.addWindowListener(new WindowAdapter() {@Override
        public void windowClosing(WindowEvent e) {
            AppLogger.info("Shutting down");
            // Saving comes first, so settings are written even if a later join blocks.
            saveProps();
            // Signal ResultManager to stop and wait for it
            Thread rmt = GlobalVar.resultManagerThread;
            if (rmt != null && rmt.isAlive()) {
                // The integer 0 is the stop command for the result manager; join then blocks the
                // EDT until that thread finishes.
                GlobalVar.resultCmdQueue.offer(0); // command: stop
                try {rmt.join();}
                catch (InterruptedException ex) {
                    // The interrupt flag is restored and shutdown continues without waiting
                    // further.
                    Thread.currentThread().interrupt();
                    AppLogger.warn("Interrupted while waiting for ResultManager");
                }}
            // Wait for any active zip threads to finish
            for (Thread zt : GlobalVar.activeZipThreads) {
                if (zt.isAlive()) {
                    try {zt.join();}
                    catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        AppLogger.warn("Interrupted while waiting for zip thread " + zt.getName());
                    }}}
            // Delete leftover result tmp folders
            File[] toDelete = GlobalSettings.tmpLocation.listFiles((dir, name) -> name.matches("result_\\d{6}"));
            if (toDelete != null) {for (File f : toDelete) {deleteDir(f);}}
            GlobalVar.externalStartManager.stop();
            AppLogger.shutdown();
            GlobalVar.store.shutdown();
            GlobalVar.frame.dispose();
            // System.exit ends the JVM even if other non-daemon threads are still running.
            System.exit(0);
        }});
        // Refreshes the frame's component tree after the theme has been applied.
        SwingUtilities.updateComponentTreeUI(GlobalVar.frame);
        GlobalVar.fineLineGui.addFocusRedirectToPanels();
        GlobalVar.frame.setVisible(true);
        // Maximizing comes after setVisible so the frame is showing when its state changes.
        GlobalVar.frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        if (GlobalVar.pendingOpenFile != null) {
            // A local copy is needed for the lambda; invokeLater runs the open after the EDT
            // events already queued, once the frame is showing.
            File toOpen = GlobalVar.pendingOpenFile;
            SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.openHeatFile(toOpen));
        }
        if (GlobalVar.licenseGraceDaysLeft > 0) {
            // Copied into an effectively final local so the lambda can capture it.
            int days = GlobalVar.licenseGraceDaysLeft;
            SwingUtilities.invokeLater(() ->
                    JOptionPane.showMessageDialog(GlobalVar.frame,
                            "Your FineLine license expires soon — " + days + " day(s) remaining.\n" +
                                    "Please renew your license to avoid interruption.",
                            "License Expiring", JOptionPane.WARNING_MESSAGE));
        }
        // The preview and camera-status threads start only after the frame is visible.
        GlobalVar.previewThread.start();
        GlobalVar.cameraStatusThread.start();
        GlobalVar.fineLineGui.afterGuiSetup();
        GlobalVar.externalStartManager.start();

        // Start the background license refresh
        LicenseManager.startBackgroundRefresh();
    }

    /**
     * Resolved again on every call, giving userDataDir/config.properties.
     */
    private static Path configPath() {return GlobalVar.userDataDir.resolve("config.properties");}

    private static void loadProps() {
        // With no file, applyProps is not run, so fields keep their declared initial values rather
        // than the fallbacks written in applyProps.
        if (!Files.exists(configPath())) {AppLogger.warn("config.properties not found — using defaults");return;}
        Properties props = new Properties();
        // A read failure also returns early, leaving every setting unchanged.
        try (InputStream in = Files.newInputStream(configPath())) {props.load(in);}
        catch (IOException e) {AppLogger.error("Failed to load config.properties", e);return;}
        applyProps(props);}

    /**
     * Load a config.properties file from an arbitrary path and apply all settings.
     */
    public static void importSettingsFromPath(Path source) throws IOException {
        // Unlike loadProps, read errors are thrown to the caller; nothing is saved here, so
        // imported values reach config.properties at the next autosave or on close.
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(source)) {props.load(in);}
        applyProps(props);
        AppLogger.info("Settings imported from: " + source);
    }

    /**
     * Every setting is read with a fallback; one try wraps all of them, so an exception not
     * handled by the parse helpers stops the remaining assignments while earlier ones stay
     * applied.
     */
    private static void applyProps(Properties props) {
        try {
            // General
            GlobalSettings.heatNamespace       = props.getProperty("namespace", "");
            GlobalSettings.mainFolderPath      = props.getProperty("mainFolder", "");
            GlobalSettings.exportFolderPath    = props.getProperty("exportFolder", "");

            // The "lina" key spellings must match those in saveProps; a missing or malformed value
            // becomes 0f with a warning.
            GlobalSettings.lineA.x             = parseFloat(props, "linaAx");
            GlobalSettings.lineA.y             = parseFloat(props, "linaAy");
            GlobalSettings.lineB.x             = parseFloat(props, "linaBx");
            GlobalSettings.lineB.y             = parseFloat(props, "linaBy");
            GlobalSettings.firstLane           = parseInt(props, "firstLane",0);

            GlobalSettings.isLineShown         = parseBool(props, "lineShown");
            GlobalSettings.areLanesFlipped     = parseBool(props, "lanesFlipped");
            GlobalSettings.helperSize          = parseInt(props, "helperSize", 12);
            GlobalSettings.laneLineLength      = parseInt(props, "laneLineLength",10);
            GlobalSettings.isCropEnabled       = parseBool(props, "cropEnabled");
            GlobalSettings.rotation            = parseInt(props, "rotation", 0);
            // A missing aspect ratio loads as 0f.
            GlobalSettings.previewAspectRatio  = parseFloat(props, "previewAspectRatio");
            GlobalSettings.previewArFlipped    = parseBool(props, "previewArFlipped");
            // parseBoolDefault is silent when a key is missing, and these keys default to true
            // instead of false.
            GlobalSettings.isResultLineShown        = parseBoolDefault(props, "resultLineShown",   true);
            GlobalSettings.isResultHelpersShown     = parseBoolDefault(props, "resultHelpersShown", true);
            GlobalSettings.confirmResultOverwrite   = parseBoolDefault(props, "confirmResultOverwrite", true);
            GlobalSettings.externalStartEnabled     = parseBoolDefault(props, "externalStartEnabled",   true);

            // External signal — Modbus
            GlobalSettings.modbusSourceEnabled      = parseBoolDefault(props, "modbusSourceEnabled",     true);
            GlobalSettings.modbusIp                 = props.getProperty("modbusIp", "10.10.0.27");
            GlobalSettings.modbusPort               = parseInt(props, "modbusPort",      502);
            GlobalSettings.modbusUnitId             = parseInt(props, "modbusUnitId",    0);
            GlobalSettings.modbusCoilRef            = parseInt(props, "modbusCoilRef",   16);
            GlobalSettings.modbusCoilCount          = parseInt(props, "modbusCoilCount", 4);

            // External signal — FINE Start
            GlobalSettings.fineStartSourceEnabled   = parseBoolDefault(props, "fineStartSourceEnabled", true);
            GlobalSettings.fineStartPort            = props.getProperty("fineStartPort", "");
            GlobalSettings.fineStartBaud            = parseInt(props, "fineStartBaud", 115200);

            // Appearance
            GlobalSettings.isDark              = parseBoolDefault(props, "isDark",   true);
            GlobalSettings.isAutoTheme         = parseBoolDefault(props, "autoTheme", true);
            GlobalSettings.buttonAreIcons      = parseBool(props, "buttonAreIcons");
            GlobalSettings.isAutoHeat             = parseBool(props, "autoHeat");
            GlobalSettings.autoHeatMax            = parseInt(props, "autoHeatMax",    3);
            GlobalSettings.finishedHeatMax        = parseInt(props, "finishedHeatMax", 3);

            // Video encoding
            GlobalVar.bitRate                  = parseInt(props, "bitRate", 0);
            GlobalSettings.videoCodec          = props.getProperty("videoCodec", "libx264");
            GlobalSettings.h264Preset          = props.getProperty("h264Preset", "ultrafast");
            GlobalSettings.h264Crf             = parseInt(props, "h264Crf", 23);
            GlobalSettings.rtbufSize           = props.getProperty("rtbufSize", "100M");
            GlobalSettings.videoEncoderPreference = props.getProperty("videoEncoderPreference", "auto");
            // Only stored here; resolveTmpFolder validates and applies it after loadProps returns.
            GlobalSettings.tmpFolderOverride      = props.getProperty("tmpFolderOverride", "");

            // Sounds
            GlobalSettings.manualStartSound   = props.getProperty("manualStartSound",   "none");
            GlobalSettings.externalStartSound = props.getProperty("externalStartSound", "none");
            GlobalSettings.recordStartSound   = props.getProperty("recordStartSound",   "none");
            GlobalSettings.ignoredStartSound  = props.getProperty("ignoredStartSound",  "none");

            // Key bindings
            for (String id : KeyBindings.LABELS.keySet()) {
                String val = props.getProperty("kb." + id);
                if (val != null) KeyBindings.bindings.put(id, KeyBindings.deserialize(val));
            }

            // Camera
            GlobalSettings.cameraFormat   = props.getProperty("cameraFormat", "dshow");
            GlobalVar.cameraStruct.camID  = props.getProperty("camera", "");
            GlobalVar.cameraStruct.width  = parseInt(props, "cameraWidth", 0);
            GlobalVar.cameraStruct.height = parseInt(props, "cameraHeight", 0);
            GlobalVar.cameraStruct.fps    = parseInt(props, "cameraFps", 0);

            // Lanes — reset to clean state before loading
            int numLanes = parseInt(props, "noOfLanes", 0);
            // Clearing first means an import replaces the points instead of adding to them.
            GlobalSettings.labelPoints.clear();
            for (int i = 0; i < numLanes; i++) {
                float x = parseFloat(props, "line" + i + "x");
                float y = parseFloat(props, "line" + i + "y");
                GlobalSettings.labelPoints.add(new PointF(x, y));}

        } catch (Exception e) {
            AppLogger.error("Malformed config.properties entry", e);
        }
    }

    /**
     * Builds a fresh Properties object each time, so the file holds only the keys written below;
     * called on the EDT by autosave and on close.
     */
    static void saveProps() {
        Properties props = new Properties();

        // General
        props.setProperty("namespace",    GlobalSettings.heatNamespace);
        props.setProperty("mainFolder",   GlobalSettings.mainFolderPath);
        props.setProperty("exportFolder", GlobalSettings.exportFolderPath);

        props.setProperty("linaAx",  String.valueOf(GlobalSettings.lineA.x));
        props.setProperty("linaAy",  String.valueOf(GlobalSettings.lineA.y));
        props.setProperty("linaBx",  String.valueOf(GlobalSettings.lineB.x));
        props.setProperty("linaBy",  String.valueOf(GlobalSettings.lineB.y));
        props.setProperty("firstLane",   String.valueOf(GlobalSettings.firstLane));
        // Written from the list size, so loading reads back exactly the stored points.
        props.setProperty("noOfLanes",   String.valueOf(GlobalSettings.labelPoints.size()));

        props.setProperty("lineShown",        String.valueOf(GlobalSettings.isLineShown));
        props.setProperty("lanesFlipped",     String.valueOf(GlobalSettings.areLanesFlipped));
        props.setProperty("helperSize",       String.valueOf(GlobalSettings.helperSize));
        props.setProperty("laneLineLength",   String.valueOf(GlobalSettings.laneLineLength));
        props.setProperty("cropEnabled",      String.valueOf(GlobalSettings.isCropEnabled));
        props.setProperty("rotation",         String.valueOf(GlobalSettings.rotation));
        props.setProperty("previewAspectRatio", String.valueOf(GlobalSettings.previewAspectRatio));
        props.setProperty("previewArFlipped",   String.valueOf(GlobalSettings.previewArFlipped));
        props.setProperty("resultLineShown",        String.valueOf(GlobalSettings.isResultLineShown));
        props.setProperty("resultHelpersShown",     String.valueOf(GlobalSettings.isResultHelpersShown));
        props.setProperty("confirmResultOverwrite", String.valueOf(GlobalSettings.confirmResultOverwrite));
        props.setProperty("externalStartEnabled",   String.valueOf(GlobalSettings.externalStartEnabled));

        // External signal — Modbus
        props.setProperty("modbusSourceEnabled",  String.valueOf(GlobalSettings.modbusSourceEnabled));
        // Properties rejects null values, so every string field written here must be non-null or
        // setProperty throws.
        props.setProperty("modbusIp",             GlobalSettings.modbusIp);
        props.setProperty("modbusPort",           String.valueOf(GlobalSettings.modbusPort));
        props.setProperty("modbusUnitId",         String.valueOf(GlobalSettings.modbusUnitId));
        props.setProperty("modbusCoilRef",        String.valueOf(GlobalSettings.modbusCoilRef));
        props.setProperty("modbusCoilCount",      String.valueOf(GlobalSettings.modbusCoilCount));

        // External signal — FINE Start
        props.setProperty("fineStartSourceEnabled", String.valueOf(GlobalSettings.fineStartSourceEnabled));
        props.setProperty("fineStartPort",          GlobalSettings.fineStartPort);
        props.setProperty("fineStartBaud",          String.valueOf(GlobalSettings.fineStartBaud));

        // Appearance
        props.setProperty("isDark",          String.valueOf(GlobalSettings.isDark));
        props.setProperty("autoTheme",       String.valueOf(GlobalSettings.isAutoTheme));
        props.setProperty("buttonAreIcons",  String.valueOf(GlobalSettings.buttonAreIcons));
        props.setProperty("autoHeat",        String.valueOf(GlobalSettings.isAutoHeat));
        props.setProperty("autoHeatMax",     String.valueOf(GlobalSettings.autoHeatMax));
        props.setProperty("finishedHeatMax", String.valueOf(GlobalSettings.finishedHeatMax));

        // Video encoding
        props.setProperty("bitRate",                 String.valueOf(GlobalVar.bitRate));
        props.setProperty("videoCodec",              GlobalSettings.videoCodec);
        props.setProperty("h264Preset",              GlobalSettings.h264Preset);
        props.setProperty("h264Crf",                 String.valueOf(GlobalSettings.h264Crf));
        props.setProperty("rtbufSize",               GlobalSettings.rtbufSize);
        props.setProperty("videoEncoderPreference",  GlobalSettings.videoEncoderPreference);
        props.setProperty("tmpFolderOverride",       GlobalSettings.tmpFolderOverride);

        // Sounds
        props.setProperty("manualStartSound",   GlobalSettings.manualStartSound);
        props.setProperty("externalStartSound", GlobalSettings.externalStartSound);
        props.setProperty("recordStartSound",   GlobalSettings.recordStartSound);
        props.setProperty("ignoredStartSound",  GlobalSettings.ignoredStartSound);

        // Key bindings
        for (String id : KeyBindings.LABELS.keySet())
            props.setProperty("kb." + id, KeyBindings.serialize(KeyBindings.bindings.get(id)));

        props.setProperty("cameraFormat", GlobalSettings.cameraFormat);
        props.setProperty("camera",       GlobalVar.cameraStruct.camID);
        props.setProperty("cameraWidth",  String.valueOf(GlobalVar.cameraStruct.width));
        props.setProperty("cameraHeight", String.valueOf(GlobalVar.cameraStruct.height));
        props.setProperty("cameraFps",    String.valueOf(GlobalVar.cameraStruct.fps));

        // Because the file is rebuilt from scratch, removing lanes leaves no old lineN keys
        // behind.
        for (int i = 0; i < GlobalSettings.labelPoints.size(); i++) {
            props.setProperty("line" + i + "x", String.valueOf(GlobalSettings.labelPoints.get(i).x));
            props.setProperty("line" + i + "y", String.valueOf(GlobalSettings.labelPoints.get(i).y));
        }

        // Atomic write: write to a temp file first, then move into place.
        // If the process crashes mid-write, the original config.properties is untouched.
        Path tmpConfig = configPath().resolveSibling(configPath().getFileName() + ".tmp");
        try {
            // TRUNCATE_EXISTING overwrites a temp file left by an earlier failed save.
            try (OutputStream out = Files.newOutputStream(tmpConfig,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // A null comment still writes a timestamp comment line at the top of the file.
                props.store(out, null);
            }
            Files.move(tmpConfig, configPath(), StandardCopyOption.REPLACE_EXISTING);
            AppLogger.info("Config saved successfully");
        }
        catch (IOException e) {
            AppLogger.error("Failed to save config.properties", e);
            // The half-written temp file is removed so the next save starts clean.
            try {Files.deleteIfExists(tmpConfig);} catch (IOException ignored) {}
        }
    }

    /**
     * Resolve the tmp folder to use.
     * If {@link GlobalSettings#tmpFolderOverride} is set and valid, use it; otherwise fall back
     * to the default path inside userDataDir.  Always returns a non-null File.
     */
    public static File resolveTmpFolder() {
        // An override is used only if it validates and then exists or can be created; every other
        // case falls through to the default folder.
        String override = GlobalSettings.tmpFolderOverride;
        if (override != null && !override.isBlank()) {
            String error = validateTmpOverride(override);
            if (error == null) {
                File f = new File(override.trim());
                // mkdirs is true when it created the folder and isDirectory covers a folder that
                // already existed; either one accepts the override.
                if (f.mkdirs() || f.isDirectory()) {
                    AppLogger.info("Using override tmp folder: " + f.getAbsolutePath());
                    return f;
                }
                AppLogger.warn("Could not create override tmp folder '" + f + "' — using default");
            } else {
                AppLogger.warn("Override tmp folder invalid (" + error + ") — using default");
            }
        }
        // The default is userDataDir/tmp, and it is returned even when it could not be created.
        File def = GlobalVar.userDataDir.resolve("tmp").toFile();
        if (!def.exists()) {
            boolean created = def.mkdirs();
            if (!created) {
                AppLogger.warn("Could not create default tmp folder: " + def.getAbsolutePath());
            }
        }
        return def;
    }

    /**
     * Validate a raw path string intended as the override tmp folder.
     *
     * @return {@code null} if the path is acceptable, or a human-readable failure reason string.
     */
    public static String validateTmpOverride(String rawPath) {
        // A blank value means the default folder, so it counts as valid.
        if (rawPath == null || rawPath.isBlank()) {return null;} // blank = use default, always valid
        File f;
        try {
            // The canonical form removes ".." and follows links, so the containment checks below
            // compare real locations.
            f = new File(rawPath.trim()).getCanonicalFile();
        } catch (java.io.IOException e) {
            return "Cannot resolve path: " + e.getMessage();
        }
        // Must not be (or be inside) the main folder or export folder
        try {
            if (!GlobalSettings.mainFolderPath.isBlank()) {
                File main = new File(GlobalSettings.mainFolderPath).getCanonicalFile();
                // Path.startsWith compares whole name elements, so /data/main2 is not treated as
                // inside /data/main.
                if (f.equals(main) || f.toPath().startsWith(main.toPath()))
                    return "Path is inside the main folder — this would mix tmp files with heat data";
                // The reverse check rejects an override that contains the main folder, e.g. /data
                // when main is /data/main.
                if (main.toPath().startsWith(f.toPath()))
                    return "Main folder is inside this path — would delete heat data on cleanup";
            }
            if (!GlobalSettings.exportFolderPath.isBlank()) {
                File exp = new File(GlobalSettings.exportFolderPath).getCanonicalFile();
                if (f.equals(exp) || f.toPath().startsWith(exp.toPath()))
                    return "Path is inside the export folder";
                if (exp.toPath().startsWith(f.toPath()))
                    return "Export folder is inside this path — would delete exports on cleanup";
            }
        } catch (java.io.IOException e) {
            return "Could not resolve comparison path: " + e.getMessage();
        }
        // Must be writable and have at least 512 MB of free space
        if (f.exists()) {
            if (!f.isDirectory())    return "Path exists but is not a directory";
            try {
                // Creating a real file tests write access; if the probe cannot be deleted right
                // away it is deleted at JVM exit.
                File probe = File.createTempFile(".fltest_", null, f);
                if (!probe.delete()) probe.deleteOnExit();
            } catch (java.io.IOException e) {
                return "Directory is not writable: " + e.getMessage();
            }
            // Integer division rounds down: 536,870,911 free bytes gives 511 MB and is rejected,
            // while exactly 512 MB passes.
            long freeMB = f.getUsableSpace() / (1024 * 1024);
            if (freeMB < 512) return "Only " + freeMB + " MB free — at least 512 MB recommended";
        } else {
            // Doesn't exist yet — check that the nearest existing ancestor is writable
            File ancestor = f.getParentFile();
            while (ancestor != null && !ancestor.exists()) ancestor = ancestor.getParentFile();
            if (ancestor == null || !ancestor.isDirectory())
                return "No valid parent directory found for this path";
            // Here only canWrite is checked; no probe file is created in the ancestor.
            if (!ancestor.canWrite())
                return "Cannot write to parent directory: " + ancestor.getAbsolutePath();
            long freeMB = ancestor.getUsableSpace() / (1024 * 1024);
            if (freeMB < 512) return "Only " + freeMB + " MB free in parent — at least 512 MB recommended";
        }
        return null; // OK
    }

    /**
     * A missing or malformed value yields 0f and logs a warning, so it cannot throw.
     */
    private static float parseFloat(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null) {AppLogger.warn("Missing config key: " + key);return 0f;}
        try {return Float.parseFloat(v);} catch (NumberFormatException e) {AppLogger.warn("Bad float for key '" + key + "': " + v);return 0f;}}

    /**
     * The fallback covers both a missing key and a malformed number, so "abc" for modbusPort gives
     * 502.
     */
    private static int parseInt(Properties p, String key, int fallback) {
        String v = p.getProperty(key);
        if (v == null) {AppLogger.warn("Missing config key: " + key);return fallback;}
        try {return Integer.parseInt(v);} catch (NumberFormatException e) {AppLogger.warn("Bad int for key '" + key + "': " + v);return fallback;}}

    /**
     * Boolean.parseBoolean gives true only for "true", ignoring case; any other text is false
     * without a warning, while a missing key is false with a warning.
     */
    private static boolean parseBool(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null) {AppLogger.warn("Missing config key: " + key);return false;}
        return Boolean.parseBoolean(v);}

    /**
     * Same as parseBool but silent on a missing key and using the given fallback.
     */
    private static boolean parseBoolDefault(Properties p, String key, boolean fallback) {
        String v = p.getProperty(key);
        if (v == null) return fallback;
        return Boolean.parseBoolean(v);}

    /**
     * Reverse sort puts children before their parents, e.g. dir/a/f, then dir/a, then dir, so each
     * directory is empty when deleted; a failed delete is logged and the rest still proceed.
     */
    private static void deleteDir(File dir) {
        try (Stream<Path> stream = Files.walk(dir.toPath())) {
            stream.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(f -> {
                if (!f.delete()) {AppLogger.warn("Could not delete: " + f);}});
        } catch (IOException e) {AppLogger.error("Failed to delete directory: " + dir, e);}}

}
