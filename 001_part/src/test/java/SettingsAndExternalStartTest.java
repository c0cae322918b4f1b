/*
 * Drives the running main window like a user through nine ordered tests that share one GUI, one
 * config file and the external start sources. The @BeforeAll method writes a start config pointing
 * at a closed Modbus port and an absent serial link. It then starts the window the way Main does,
 * or only imports the config if the window is already up. Later tests build on earlier ones: the
 * fifth connects both sources, the sixth and seventh reconnect them through
 * ensureSourcesConnected, and lastExternalStart carries the 2 s debounce across them. The helpers
 * click with invokeLater because modal dialogs block, poll Window.getWindows for dialogs by title,
 * and read values on the EDT through edt.
 */
import com.formdev.flatlaf.FlatLightLaf;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Settings dialog, key bindings, settings import, licence tools, external start
 * settings, external start by Modbus and by the FINE Start box; also the stored rotation,
 * auto-heat rules and the log folder. The GUI is started the way Main starts it after the licence
 * check, under Xvfb, with the stand-ins on 127.0.0.1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsAndExternalStartTest {

    /**
     * Holds the start config, the box link, the imported file, the plain file and the moved log
     * folder.
     */
    @TempDir static Path dir;
    static HttpServer licenseServer;
    static ModbusSlaveStub modbus;
    static FineStartBoxStub box;
    static int modbusPort;
    /**
     * Path that does not exist until FineStartBoxStub is created there in the fifth test.
     */
    static Path boxLink;
    /**
     * Wall-clock time of the last external start; 0 until one happens, so awaitDebounce does not
     * wait the first time.
     */
    static long lastExternalStart;

    @BeforeAll
    static void startGuiLikeMain() throws Exception {
        licenseServer = LicenseServerStub.start(0);
        System.setProperty("fineline.licenseServer", "http://127.0.0.1:" + licenseServer.getAddress().getPort());
        // The slave listens on this port; the config below gets a second free port, with nothing
        // listening on it.
        modbusPort = freePort();
        modbus = new ModbusSlaveStub(modbusPort);
        boxLink = dir.resolve("ttyFINE");

        // Modbus starts disabled and pointed at a closed port, the FINE Start source at a box that
        // is not there yet; externalStartSettingsRestartTheSources configures them.
        Properties p = new Properties();
        p.setProperty("modbusSourceEnabled", "false");
        p.setProperty("fineStartPort", boxLink.toString());
        p.setProperty("modbusIp", "127.0.0.1");
        p.setProperty("modbusPort", String.valueOf(freePort()));
        p.setProperty("isDark", "true");
        p.setProperty("autoTheme", "false");
        // no videoCodec: Main's default "libx264" (H.264), as on a first start
        p.setProperty("cameraFormat", "lavfi");
        p.setProperty("camera", "testsrc2=size=320x240:rate=30,realtime");
        p.setProperty("cameraWidth", "320");
        p.setProperty("cameraHeight", "240");
        p.setProperty("cameraFps", "30");
        // The first test checks that saving the settings keeps this value.
        p.setProperty("rotation", "90");
        // F6 for heat start; the second test checks that F6 is registered and the default F5 is
        // not.
        p.setProperty("kb." + KeyBindings.HEAT_START, KeyBindings.serialize(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0)));
        for (String s : new String[] {"manualStartSound", "externalStartSound", "recordStartSound", "ignoredStartSound"})
            p.setProperty(s, "none");
        Path config = dir.resolve("start.properties");
        try (OutputStream out = Files.newOutputStream(config)) { p.store(out, null); }

        // Fields are static per JVM, so a window started by another class is reused and only the
        // settings are reloaded; the sources are not started again here.
        if (GlobalVar.frame != null) { // another test class has started the GUI in this JVM
            Main.importSettingsFromPath(config);
            return;
        }
        MainWindowStartTest.showFrameLikeMain(dir, config);
        // afterGuiSetup runs before the external start manager starts, in the same order as
        // MainWindowStartTest.
        GlobalVar.fineLineGui.afterGuiSetup();
        GlobalVar.externalStartManager.start();
    }

    @AfterAll
    static void stop() throws Exception {
        GlobalVar.externalStartManager.stop();
        // Joins the capture thread so it is not left running when the sources and stubs shut down.
        stopCapture();
        modbus.close();
        if (box != null) box.close();
        licenseServer.stop(0);
    }

    @Test @Order(1)
    void globalSettingsAreCheckedSavedAndApplied() throws Exception {
        // Starts capture so the test can later show that saving the settings replaced the capture
        // thread.
        GlobalVar.fineLineGui.restartCaptureThread(null); // as the camera Apply button does
        // Waits for the live flag and a camera status ID of 2.
        await("capture live", () -> GlobalVar.threadLiveStatus && GlobalVar.cameraStatusID == 2);
        // Kept so the await further down can see that a new thread took its place.
        Thread capture = GlobalVar.recordingThread;

        click((AbstractButton) field(GlobalVar.fineLineGui, "mainSettingsButton"));
        JDialog d = dialog("Settings");
        // A regular file given as the temp folder must be refused.
        Path notADir = Files.createFile(dir.resolve("plain-file"));
        edt(() -> { textField(d, "Empty = default folder").setText(notADir.toString()); return null; });
        click(button(d, "Save"));
        // The error leaves the settings dialog open, so the same dialog is edited and saved again.
        assertTrue(closeMessage(dialog("Invalid Temp Folder")).contains("not a directory"));
        edt(() -> {
            textField(d, "Empty = default folder").setText("");
            ((JComboBox<?>) after(d, "Theme")).setSelectedItem("Light");
            find(d, JCheckBox.class, c -> c.getText().startsWith("Icons instead")).setSelected(true);
            JComboBox<?> codec = (JComboBox<?>) after(d, "Codec");
            // With no videoCodec in the start config, the codec box shows h264.
            assertEquals("h264", codec.getSelectedItem());
            codec.setSelectedItem("mjpeg");
            ((JSpinner) after(d, "Finished heats to keep")).setValue(5);
            return null;
        });
        click(button(d, "Save"));
        // The dialog is disposed only after a valid save.
        await("settings closed", () -> !d.isDisplayable());

        // Read from userDataDir, not from start.properties: saving writes to config.properties
        // there.
        Properties c = config();
        assertEquals("false", c.getProperty("autoTheme"));
        assertEquals("false", c.getProperty("isDark"));
        assertEquals("true", c.getProperty("buttonAreIcons"));
        assertEquals("mjpeg", c.getProperty("videoCodec"));
        assertEquals("5", c.getProperty("finishedHeatMax"));
        assertEquals("90", c.getProperty("rotation"), "stored rotation kept from the start");
        // The look-and-feel is read on the EDT, where the theme switch takes place.
        await("light theme", () -> edt(() -> UIManager.getLookAndFeel() instanceof FlatLightLaf));
        await("capture restarted", () -> GlobalVar.recordingThread != capture && GlobalVar.threadLiveStatus);
        // The following tests run without capture.
        stopCapture();
    }

    @Test @Order(2)
    void keyBindingChangedFromSettingsIsStoredAndRegistered() throws Exception {
        // The keys are registered on the panel's WHEN_IN_FOCUSED_WINDOW map, which is taken once
        // and checked again after the save.
        InputMap keys = edt(() -> GlobalVar.fineLineGui.getPanel().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW));
        assertTrue(edt(() -> keys.get(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0)) != null), "stored kb.heatStart at start");
        assertTrue(edt(() -> keys.get(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0)) == null), "default heatStart replaced");

        click((AbstractButton) field(GlobalVar.fineLineGui, "mainSettingsButton"));
        JDialog settings = dialog("Settings");
        click(button(settings, "Key Bindings…"));
        JDialog kb = dialog("Key Bindings");
        // The bind button sits right after the action's label in its form row.
        JButton bind = (JButton) after(kb, KeyBindings.LABELS.get(KeyBindings.APPLY_CAMERA));
        click(bind);
        // Clicking puts the button into capture mode; only then is the key press meaningful.
        await("capturing", () -> edt(() -> bind.getText().equals("Press key...")));
        edt(() -> {
            bind.requestFocusInWindow();
            // A synthetic KEY_PRESSED for F11, with no modifiers, sent straight to the capturing
            // button.
            bind.dispatchEvent(new KeyEvent(bind, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_F11, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        click(button(kb, "Save"));
        await("key bindings closed", () -> !kb.isDisplayable());

        KeyStroke f11 = KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0);
        // The in-memory binding changes at Save, while the config file is written only later,
        // hence the await on the file.
        assertEquals(f11, KeyBindings.bindings.get(KeyBindings.APPLY_CAMERA));
        // stored by GlobalSettingsGui once the form's modal loop has returned
        await("kb." + KeyBindings.APPLY_CAMERA + " stored",
                () -> KeyBindings.serialize(f11).equals(config().getProperty("kb." + KeyBindings.APPLY_CAMERA)));
        assertTrue(edt(() -> keys.get(f11) != null));

        // Reset to Defaults waits for Save like every other edit: Cancel keeps the bindings.
        click(button(settings, "Key Bindings…"));
        JDialog reset = dialog("Key Bindings");
        click(button(reset, "Reset to Defaults"));
        click(button(reset, "Cancel"));
        await("key bindings closed", () -> !reset.isDisplayable());
        // F11 survives, so Reset to Defaults followed by Cancel changed nothing.
        assertEquals(f11, KeyBindings.bindings.get(KeyBindings.APPLY_CAMERA));
        click(button(settings, "Cancel"));
    }

    @Test @Order(3)
    void importedSettingsApplyAndBecomeTheConfig() throws Exception {
        // Starts from the current config, so only helperSize and namespace differ in the imported
        // file.
        Properties p = config();
        p.setProperty("helperSize", "21");
        p.setProperty("namespace", "U23");
        Path imported = dir.resolve("imported.properties");
        try (OutputStream out = Files.newOutputStream(imported)) { p.store(out, null); }

        click((AbstractButton) field(GlobalVar.fineLineGui, "mainSettingsButton"));
        JDialog settings = dialog("Settings");
        click(button(settings, "Import Settings…"));
        JDialog open = dialog("Open");
        edt(() -> {
            // The chooser lives inside the Open dialog; approveSelection acts like pressing Open
            // with that file.
            JFileChooser chooser = find(open, JFileChooser.class, x -> true);
            chooser.setSelectedFile(imported.toFile());
            chooser.approveSelection();
            return null;
        });
        assertTrue(closeMessage(dialog("Settings Imported")).contains(imported.toString()));

        // Importing closes the settings dialog.
        assertFalse(settings.isDisplayable());
        assertEquals(21, GlobalSettings.helperSize);
        assertEquals("U23", edt(() -> ((JTextField) field(GlobalVar.fineLineGui, "namespaceInput")).getText()));
        Thread.sleep(400); // FineLineGui's namespace timer copies the field into the setting
        assertEquals("U23", GlobalSettings.heatNamespace);
        // The spinner must show the imported value, not just the setting.
        assertEquals(21, (int) edt(() -> ((JSpinner) field(GlobalVar.fineLineGui, "helperSizeSpinner")).getValue()));
        // The import also rewrites config.properties.
        assertEquals("21", config().getProperty("helperSize"));
    }

    @Test @Order(4)
    void licenceUnbindAndTrialReleaseShowTheRefusal() throws Exception {
        click((AbstractButton) field(GlobalVar.fineLineGui, "mainSettingsButton"));
        JDialog settings = dialog("Settings");
        click(button(settings, "Unbind License…"));
        // Neither licence action finds anything stored, and both report it in a message.
        assertEquals("No license on file", closeMessage(dialog("Unbind License")));
        click(button(settings, "Release Trial"));
        assertEquals("No license on file", closeMessage(dialog("Release Trial")));
        click(button(settings, "Cancel"));
        // Neither action creates a licence file under user.home.
        assertFalse(Files.exists(Path.of(System.getProperty("user.home"), ".fineline", "license.dat")));
    }

    @Test @Order(5)
    void externalStartSettingsRestartTheSources() throws Exception {
        // A FINE Start port that is not there is warned about once and retried until the box is.
        String warning = "cannot open " + boxLink + " — retrying silently";
        // The source has been failing since start-up; the warning must already be logged before
        // the box appears.
        await("missing port warned", () -> log().contains(warning));
        box = new FineStartBoxStub(boxLink);
        await("box connected", () -> GlobalVar.externalStartManager.isSourceConnected("FineStart"));
        String logged = log(); // read once: entries logged between two reads shift the offsets
        // First and last index are equal only if the warning occurs exactly once.
        assertEquals(logged.indexOf(warning), logged.lastIndexOf(warning));

        JButton autoStart = (JButton) field(GlobalVar.fineLineGui, "autoStartSwitch");
        // A right-click on the auto start button opens its settings.
        rightClick(autoStart);
        JDialog d = dialog("External Start Settings");
        edt(() -> {
            // Ticks every checkbox labelled Enable in the dialog, not just the first.
            for (Component c : all(d)) if (c instanceof JCheckBox cb && cb.getText().equals("Enable")) cb.setSelected(true);
            ((JTextField) after(d, "IP address")).setText("127.0.0.1");
            ((JSpinner) after(d, "Port")).setValue(modbusPort);
            ((JComboBox<?>) after(d, "Serial port")).setSelectedItem(boxLink.toString());
            return null;
        });
        click(button(d, "Save"));

        ExternalStartManager esm = GlobalVar.externalStartManager;
        await("both connected", () -> esm.isSourceConnected("Modbus") && esm.isSourceConnected("FineStart"));
        // The tooltip lists the connected sources by name.
        await("button updated", () -> edt(() -> autoStart.getToolTipText().contains("Modbus, FineStart")));
        Properties c = config();
        assertEquals(String.valueOf(modbusPort), c.getProperty("modbusPort"));
        assertEquals(boxLink.toString(), c.getProperty("fineStartPort"));
        // The dialog saves the port, the link path and the enabled flag to the config.
        assertEquals("true", c.getProperty("modbusSourceEnabled"));
    }

    @Test @Order(6)
    void fineStartBoxStartsNextHeatWithItsDelayUnlessDisabled() throws Exception {
        // Reconnects whatever the earlier tests left disconnected.
        ensureSourcesConnected();
        // Stopped and at once started again: the stopped loop ends, the new one connects.
        ExternalStartManager esm = GlobalVar.externalStartManager;
        // Read by reflection before the restart, so the old loop's thread can be joined.
        Thread stopped = (Thread) field(field(esm, "serialSource"), "monitorThread");
        esm.setSerialEnabled(false);
        esm.setSerialEnabled(true);
        stopped.join(5000);
        // The old loop has ended, so only the new one can connect.
        assertFalse(stopped.isAlive());
        await("box connected again", () -> esm.isSourceConnected("FineStart"));
        addReadyHeat("F1");
        JButton autoStart = (JButton) field(GlobalVar.fineLineGui, "autoStartSwitch");
        // doClick toggles external start; here it turns it off.
        edt(() -> { autoStart.doClick(); return null; }); // external start off
        assertFalse(GlobalSettings.externalStartEnabled);
        // Box messages in order before the start; 700 is the delay passed to the box's start.
        box.ready();
        box.linkUp();
        box.pingStats();
        box.start(700);
        Thread.sleep(500);
        // After 500 ms F1 must still be ready: a start while external start is off is ignored.
        assertTrue(edt(() -> GlobalVar.readyHeatList.stream().anyMatch(h -> h.heatID.equals("F1"))), "ignored");

        edt(() -> { autoStart.doClick(); return null; }); // external start on
        // The start above is inside the debounce window, so wait it out first.
        awaitDebounce();
        box.start(1500);
        await("F1 live", () -> edt(() -> GlobalVar.liveHeatList.stream().anyMatch(h -> h.heatID.equals("F1"))));
        LiveHeatStruct live = edt(() -> GlobalVar.liveHeatList.stream().filter(h -> h.heatID.equals("F1")).findFirst().get());
        lastExternalStart = System.currentTimeMillis();
        // The delay sent by the box becomes the live heat's startOffset.
        assertEquals(1500, live.startOffset);
        assertEquals("FineStart", live.startSource);
    }

    @Test @Order(7)
    void modbusCoilStartsNextHeatAndStopShowsDisconnected() throws Exception {
        ensureSourcesConnected();
        JButton autoStart = (JButton) field(GlobalVar.fineLineGui, "autoStartSwitch");
        addReadyHeat("M1");
        awaitDebounce();
        modbus.setCoil(ModbusSlaveStub.COIL_REF, true);
        await("M1 live", () -> edt(() -> GlobalVar.liveHeatList.stream()
                .anyMatch(h -> h.heatID.equals("M1") && h.startSource.equals("Modbus"))));
        // Recorded so the next test's awaitDebounce waits from here.
        lastExternalStart = System.currentTimeMillis();
        // Setting the coil low again is what makes a later rising edge possible.
        modbus.setCoil(ModbusSlaveStub.COIL_REF, false);
        assertTrue(edt(autoStart::getToolTipText).contains("Modbus"));

        // Closing the slave must drop Modbus from the connected sources and from the tooltip.
        modbus.close();
        await("Modbus disconnected", () -> !GlobalVar.externalStartManager.isSourceConnected("Modbus"));
        await("button updated", () -> edt(() -> !autoStart.getToolTipText().contains("Modbus")));
    }

    @Test @Order(8)
    void autoHeatRulesThatOnlyFormACycleSurviveReopenAndSave() throws Exception {
        java.util.Map<String, String> rules = new java.util.LinkedHashMap<>();
        rules.put("A", "B");
        rules.put("B", "A");
        rules.put("C", "D");
        // A copy, so the assertion compares against the untouched original; A and B form a cycle,
        // C to D does not.
        GlobalSettings.heatSequenceRules = new java.util.LinkedHashMap<>(rules);
        rightClick((JButton) field(GlobalVar.fineLineGui, "autoHeatEnable"));
        JDialog d = dialog("Auto Heat Settings");
        click(button(d, "Save"));
        await("auto heat settings closed", () -> !d.isDisplayable());
        // Map equality ignores order, so this checks that the same three rules, C to D included,
        // remain after Save.
        assertEquals(rules, GlobalSettings.heatSequenceRules);
    }

    @Test @Order(9)
    void logFolderSetAfterTheFirstEntriesIsUsedFromTheNextEntry() throws Exception {
        Path moved = dir.resolve("moved-logs");
        // The log folder is moved after entries have already gone to the first folder.
        AppLogger.setLogDir(moved);
        try {
            AppLogger.info("entry after the move");
            // LocalDate.toString gives yyyy-MM-dd, so the file is fineline-<today>.log in the new
            // folder.
            Path file = moved.resolve("fineline-" + java.time.LocalDate.now() + ".log");
            await("entry in the new folder", () -> Files.exists(file) && Files.readString(file).contains("entry after the move"));
        } finally {
            // Points the logger back at the folder log() reads.
            AppLogger.setLogDir(GlobalVar.userDataDir.resolve("logs"));
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    interface Cond { boolean get() throws Exception; }

    /**
     * Polls every 50 ms for up to 15 s; a condition that throws ends the wait with that exception.
     */
    static void await(String what, Cond cond) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; !cond.get(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
    }

    /**
     * invokeAndWait runs the task on the EDT; get() returns its value or rethrows a failure
     * wrapped in an ExecutionException. Calling this from the EDT itself throws an Error.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        SwingUtilities.invokeAndWait(f);
        return f.get();
    }

    /** Clicks later on the EDT, because a click may open a modal dialog that blocks until closed. */
    static void click(AbstractButton b) { SwingUtilities.invokeLater(b::doClick); }

    /**
     * A right-button MOUSE_CLICKED at (5, 5) with a click count of 1; it is queued because the
     * handler may open a modal dialog.
     */
    static void rightClick(Component c) {
        SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON3)));
    }

    /**
     * The array lets the lambda hand back the dialog; the last showing dialog with that title
     * wins.
     */
    static JDialog dialog(String title) throws Exception {
        JDialog[] found = new JDialog[1];
        await("dialog " + title, () -> edt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) found[0] = d;
            return found[0] != null;
        }));
        return found[0];
    }

    /** Reads a JOptionPane's message and presses its OK button. */
    static String closeMessage(JDialog d) throws Exception {
        return edt(() -> {
            // String.valueOf turns a non-string or null message into text; OK is pressed only
            // after the message is read.
            String msg = String.valueOf(find(d, JOptionPane.class, x -> true).getMessage());
            button(d, "OK").doClick();
            return msg;
        });
    }

    /**
     * Depth-first, with a parent listed before its children; the root itself is left out.
     */
    static java.util.List<Component> all(Container root) {
        java.util.List<Component> list = new java.util.ArrayList<>();
        for (Component c : root.getComponents()) {
            list.add(c);
            if (c instanceof Container k) list.addAll(all(k));
        }
        return list;
    }

    /**
     * First match in that order, or an AssertionError naming the type and the root.
     */
    static <T> T find(Container root, Class<T> type, Predicate<T> p) {
        return all(root).stream().filter(type::isInstance).map(type::cast).filter(p).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " in " + root));
    }

    static JButton button(Container root, String text) { return find(root, JButton.class, b -> text.equals(b.getText())); }

    /**
     * Text fields here are picked by their tooltip.
     */
    static JTextField textField(Container root, String tip) {
        return find(root, JTextField.class, t -> tip.equals(t.getToolTipText()));
    }

    /** The component laid out right after the label with this text (the forms' "label: field" rows). */
    static Component after(Container root, String label) {
        JLabel l = find(root, JLabel.class, x -> label.equals(x.getText()));
        Container parent = l.getParent();
        // Stops one short of the end, so a label that is the last child has no successor and ends
        // in the AssertionError.
        for (int i = 0; i < parent.getComponentCount() - 1; i++)
            if (parent.getComponent(i) == l) return parent.getComponent(i + 1);
        throw new AssertionError(label);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, so the field must be declared there
        // and not in a superclass.
        var f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Properties config() throws Exception {
        Properties p = new Properties();
        // Read fresh on every call, so each check sees what was last written to disk.
        try (InputStream in = Files.newInputStream(GlobalVar.userDataDir.resolve("config.properties"))) { p.load(in); }
        return p;
    }

    static String log() throws Exception {
        StringBuilder all = new StringBuilder();
        try (var logs = Files.list(GlobalVar.userDataDir.resolve("logs"))) {
            // Joins every file in the logs folder, so an entry is found whichever daily file holds
            // it.
            for (Path f : logs.toList()) all.append(Files.readString(f));
        }
        return all.toString();
    }

    static int freePort() throws Exception {
        // Binds port 0 on loopback and releases it, returning only the port number.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    static void addReadyHeat(String id) throws Exception {
        // The ready list is changed on the EDT.
        edt(() -> { GlobalVar.queueManagement.addToReadyList(id); return null; });
    }

    /** External starts closer than QueueManagement's 2 s debounce are ignored. */
    static void awaitDebounce() throws Exception {
        // Example: a last start at 10_000 ms, now 11_000 → 10_000 + 2_100 − 11_000 = 1_100 ms of
        // sleep; a negative value means no wait.
        long wait = lastExternalStart + 2_100 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
    }

    static void ensureSourcesConnected() throws Exception {
        ExternalStartManager esm = GlobalVar.externalStartManager;
        // Both already connected means nothing to do; otherwise both sources are enabled again
        // with the stub addresses.
        if (esm.isSourceConnected("Modbus") && esm.isSourceConnected("FineStart")) return;
        GlobalSettings.modbusIp = "127.0.0.1";
        GlobalSettings.modbusPort = modbusPort;
        GlobalSettings.fineStartPort = boxLink.toString();
        esm.setModbusEnabled(true);
        esm.setSerialEnabled(true);
        await("sources connected", () -> esm.isSourceConnected("Modbus") && esm.isSourceConnected("FineStart"));
    }

    static void stopCapture() throws InterruptedException {
        // Clearing the live flag ends the capture loop; the join waits for it, but for at most 10
        // s.
        GlobalVar.threadLiveStatus = false;
        GlobalVar.recordingThread.join(10_000);
    }
}
