import static org.junit.jupiter.api.Assertions.*;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window, started the way Main starts it after the licence check,
 * with the lavfi stand-in camera. Runs in its own JVM (surefire reuseForks=false).
 */
class MainWindowStartTest {

    static final String CAMERA = "testsrc2=size=1280x720:rate=30";

    @TempDir static Path dir;

    @AfterAll
    static void stop() {
        GlobalVar.externalStartManager.stop();
        GlobalVar.previewThread.interrupt();
        GlobalVar.cameraStatusThread.interrupt();
        if (GlobalVar.frame != null) GlobalVar.frame.dispose();
    }

    /**
     * Main.main from the logger on, with the licence check left out (the tests start behind it) and
     * the settings read from {@code config}; the user data folder is {@code appDir}/userdata. It
     * stops before afterGuiSetup, which may ask a question (crash recovery) the caller answers.
     */
    static void showFrameLikeMain(Path appDir, Path config) throws Exception {
        GlobalVar.appDir = appDir;
        GlobalVar.userDataDir = Files.createDirectories(appDir.resolve("userdata"));
        GlobalVar.initLogger(GlobalVar.userDataDir.resolve("logs"));
        // Main:71-77
        FlatLightLaf.setup();
        GlobalSettings.defaultFont = UIManager.getFont("defaultFont");
        UIManager.put("defaultFont", new Font(GlobalSettings.defaultFont.getName(), Font.PLAIN, 18));
        FineLineGui.styleTabbedPane();
        FlatLightLaf.updateUI();
        Main.importSettingsFromPath(config);
        GlobalSettings.tmpLocation = Main.resolveTmpFolder();

        // Main:108-115, 158-177 (after the licence check)
        GlobalVar.frame = new JFrame("FineLine v1.13");
        GlobalVar.frame.setContentPane(GlobalVar.fineLineGui.getPanel());
        GlobalVar.frame.setMinimumSize(new Dimension(400, 300));
        if (GlobalSettings.isAutoTheme) OtherManagement.updateIsWindowsDarkMode();
        GlobalVar.fineLineGui.applyTheme(GlobalSettings.isDark);
        SwingUtilities.updateComponentTreeUI(GlobalVar.frame);
        GlobalVar.fineLineGui.addFocusRedirectToPanels();
        GlobalVar.frame.setVisible(true);
        GlobalVar.frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        // Xvfb has no window manager to maximise the frame
        GlobalVar.frame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
        GlobalVar.previewThread.start();
        GlobalVar.cameraStatusThread.start();
    }

    @Test
    void mainWindowOpensWithPanelsIconsAndCamera() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));

        Path user = Files.createDirectories(dir.resolve("userdata"));
        Path config = user.resolve("config.properties");
        Files.writeString(config, "cameraFormat=lavfi\ncamera=" + CAMERA + "\nbuttonAreIcons=true\n"
                + "modbusIp=127.0.0.1\nmodbusPort=15502\nautoTheme=false\nisDark=false\n");
        showFrameLikeMain(dir, config);
        GlobalVar.fineLineGui.afterGuiSetup();
        GlobalVar.externalStartManager.start();
        Path logs = user.resolve("logs");

        // The configured camera is probed through its format and offered with its real size.
        LicenseActivationTest.waitFor(() -> LicenseActivationTest.find(GlobalVar.frame, JComboBox.class).stream()
                .anyMatch(c -> c.getItemCount() > 0 && CAMERA.equals(c.getItemAt(0))));
        assertEquals(List.of(30), GlobalVar.cameraCapabilities.get(CAMERA).get("1280x720"));

        SwingUtilities.invokeAndWait(() -> {
            assertTrue(GlobalVar.frame.isShowing());
            assertTrue(GlobalVar.previewImagePanel.isShowing());
            assertTrue(SwingUtilities.isDescendingFrom(GlobalVar.previewOverlayPanel, GlobalVar.frame));
            assertTrue(SwingUtilities.isDescendingFrom(GlobalVar.resultImagePanel, GlobalVar.frame));
            assertTrue(SwingUtilities.isDescendingFrom(GlobalVar.resultOverlayPanel, GlobalVar.frame));
            long withIcon = LicenseActivationTest.find(GlobalVar.frame, JButton.class).stream()
                    .filter(b -> b.getIcon() != null && b.getIcon().getIconWidth() > 0).count();
            assertTrue(withIcon >= 15, "buttons with icons: " + withIcon);
        });

        Thread.sleep(500);
        assertEquals(List.of(), uncaught);
        try (Stream<Path> files = Files.list(logs)) {
            for (Path log : files.toList()) {
                String text = Files.readString(log);
                assertFalse(text.contains("[ERROR]") || text.contains("Exception"), log + ":\n" + text);
            }
        }
    }
}
