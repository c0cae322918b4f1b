/*
 * Drives the licence activation path with no licence on file, against a LicenseServerStub started
 * before the test. The test checks that LicenseManager.checkOnStartup asks for activation, then
 * shows the ActivationDialog on its own thread. It finds the dialog's widgets by walking its
 * component tree and enters a blank key and a well-formed key from the event thread. The stub's
 * refusal text must reach the status label. Closing the window must leave the dialog unactivated
 * and no licence stored.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.formdev.flatlaf.FlatLightLaf;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main's licence path with no licence on file and the refusing licence stand-in.
 * Runs in its own JVM (surefire reuseForks=false), so user.home is set before LicenseStore loads.
 */
class LicenseActivationTest {

    @TempDir static Path home;
    static HttpServer server;

    @BeforeAll
    static void startStandIn() throws Exception {
        System.setProperty("user.home", home.toString());
        // Port 0 lets the OS choose a free port; the next line reads the bound port back to build
        // the URL.
        server = LicenseServerStub.start(0);
        System.setProperty("fineline.licenseServer", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    @Test
    void activationDialogShowsRefusalAndWritesNoLicence() throws Exception {
        FlatLightLaf.setup();
        // Main:87-94: no licence → the activation dialog, modal, on the starting thread.
        assertInstanceOf(LicenseManager.CheckResult.NeedsActivation.class, LicenseManager.checkOnStartup());
        // The dialog thread writes these holders and the test thread reads them, hence the atomic
        // types.
        AtomicReference<ActivationDialog> dialog = new AtomicReference<>();
        // Starts true, so the final assertFalse proves the dialog thread stored isActivated()
        // after the modal setVisible returned.
        AtomicBoolean activated = new AtomicBoolean(true);
        // A modal setVisible blocks until the dialog closes, so the dialog runs here while the
        // test thread drives it.
        Thread main = new Thread(() -> {
            ActivationDialog dlg = new ActivationDialog(null);
            dialog.set(dlg);
            dlg.setVisible(true);
            activated.set(dlg.isActivated());
        });
        main.start();
        waitFor(() -> dialog.get() != null && dialog.get().isShowing());

        ActivationDialog dlg = dialog.get();
        JTextField key = find(dlg, JTextField.class).get(0);
        JButton activate = find(dlg, JButton.class).stream()
                .filter(b -> b.getText().equals("Activate")).findFirst().orElseThrow();
        // The status label is the one whose text is still the single space it starts with.
        JLabel status = find(dlg, JLabel.class).stream()
                .filter(l -> l.getText().equals(" ")).findFirst().orElseThrow();

        // A blank key is rejected inside the click itself, so the message can be asserted as soon
        // as invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> { key.setText("   "); activate.doClick(); });
        assertEquals("Please enter a license key.", status.getText());

        SwingUtilities.invokeAndWait(() -> { key.setText("ABCD-EFGH-1234"); activate.doClick(); });
        // The server round trip ends later, so the label is polled; once it has, Activate must be
        // enabled again.
        waitFor(() -> LicenseServerStub.REFUSAL.equals(status.getText()));
        assertTrue(activate.isEnabled());

        // Closing the dialog is the cancel path (Main then exits 0).
        SwingUtilities.invokeAndWait(() -> dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
        // Bounded join: if the dialog thread never returns, activated stays true and the next
        // assertion fails.
        main.join(5000);
        assertFalse(activated.get());
        assertNull(LicenseStore.load());
        assertFalse(Files.exists(home.resolve(".fineline/license.dat")));
        for (Window w : Window.getWindows()) w.dispose();
    }

    /**
     * Polls every 50 ms and fails with "timed out" once 30 s have passed.
     */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!cond.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first: a matching container is added before its matching descendants, and the root
     * itself is never tested.
     */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof Container ct) out.addAll(find(ct, type));
        }
        return out;
    }
}
