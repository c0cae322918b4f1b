/*
 * Shows a modal dialog where the user types a confirmation code to either unbind the license from
 * this machine or transfer it here. The Mode picks the title, instruction text and button label,
 * and whether the request is sent as a transfer. Confirming checks the code through LicenseManager
 * in a SwingWorker background call, then updates the dialog on the Swing event thread: an unbind
 * success exits the application after two seconds, a transfer success closes the dialog, and a
 * failure shows a message and allows another try. The caller reads isUnbound or isTransferred
 * after the modal dialog returns.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;

public class UnbindDialog extends JDialog {

    public enum Mode { UNBIND, TRANSFER }

    /**
     * Fixed per dialog; it decides the wording, the transfer flag passed to LicenseManager and
     * what happens on success.
     */
    private final Mode mode;
    /**
     * When null or empty, the confirmation call without a key is used instead of the keyed one.
     */
    private final String key;
    /**
     * Set on success inside done(), on the Swing event thread, and read through the getters once
     * the dialog has closed.
     */
    private boolean unbound = false;
    private boolean transferred = false;

    public UnbindDialog(Window parent, Mode mode, String maskedEmail, String key) {
        // Application-modal, so setVisible blocks the caller until the dialog is disposed.
        super(parent, mode == Mode.UNBIND ? "Unbind License" : "Transfer License", Dialog.ModalityType.APPLICATION_MODAL);
        this.mode = mode;
        this.key  = key;

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(24, 36, 24, 36));

        // The masked address is inserted into the HTML text as given.
        String instrText = mode == Mode.UNBIND
                ? "<html><center>A confirmation code has been sent to <b>" + maskedEmail
                  + "</b>.<br>Enter it below to unbind this machine from the license.</center></html>"
                : "<html><center>This license is registered to <b>" + maskedEmail
                  + "</b>.<br>Enter the code sent to that address to transfer the license to this machine.</center></html>";

        JLabel instrLabel = new JLabel(instrText);
        instrLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        JTextField otpField = new JTextField(10);
        // A maximum size stops BoxLayout stretching the field across the dialog; the height is
        // measured before the 20-point font is set, plus 6 pixels.
        otpField.setMaximumSize(new Dimension(180, otpField.getPreferredSize().height + 6));
        otpField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 20));
        otpField.setHorizontalAlignment(JTextField.CENTER);
        otpField.setAlignmentX(Component.CENTER_ALIGNMENT);

        JButton confirmBtn = new JButton(mode == Mode.UNBIND ? "Confirm Unbind" : "Confirm Transfer");
        confirmBtn.setAlignmentX(Component.CENTER_ALIGNMENT);

        // A single space keeps the label's height in the layout before any status text appears.
        JLabel statusLabel = new JLabel(" ");
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        panel.add(instrLabel);
        panel.add(Box.createVerticalStrut(20));
        panel.add(otpField);
        panel.add(Box.createVerticalStrut(12));
        panel.add(confirmBtn);
        panel.add(Box.createVerticalStrut(10));
        panel.add(statusLabel);

        setContentPane(panel);
        // Closing the window leaves both result flags false unless a confirmation has already
        // succeeded.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        confirmBtn.addActionListener(e -> doConfirm(otpField, confirmBtn, statusLabel));
        // Enter in the field goes through the button, so it gets the same checks; while the button
        // is disabled, doClick fires no action.
        otpField.addActionListener(e -> confirmBtn.doClick());

        pack();
        // Set after pack so the dialog is at least 420 by 240 even when the packed size is
        // smaller.
        setMinimumSize(new Dimension(420, 240));
        setLocationRelativeTo(parent);
    }

    private void doConfirm(JTextField otpField, JButton btn, JLabel statusLabel) {
        String otp = otpField.getText().trim();
        // An empty code is rejected locally and no request is made.
        if (otp.isEmpty()) {
            statusLabel.setForeground(Color.RED);
            statusLabel.setText("Please enter the confirmation code.");
            return;
        }
        // Disabled until the result arrives, so a second click cannot start another request.
        btn.setEnabled(false);
        statusLabel.setForeground(UIManager.getColor("Label.foreground"));
        statusLabel.setText("Verifying…");

        boolean transfer = (mode == Mode.TRANSFER);
        new SwingWorker<LicenseVerifier.ConfirmUnbindResult, Void>() {
            @Override
            protected LicenseVerifier.ConfirmUnbindResult doInBackground() {
                // Runs on a worker thread; a non-empty key selects the keyed call, otherwise the
                // call without a key is used.
                return (key != null && !key.isEmpty())
                        ? LicenseManager.confirmUnbindForKey(key, otp, transfer)
                        : LicenseManager.confirmUnbind(otp, transfer);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from doInBackground, which the catch below
                    // shows to the user.
                    LicenseVerifier.ConfirmUnbindResult result = get();
                    if (result.ok()) {
                        if (mode == Mode.UNBIND) {
                            unbound = true;
                            statusLabel.setForeground(new Color(0, 140, 0));
                            statusLabel.setText("Unbound successfully. The app will close.");
                            // A one-shot Swing timer leaves the success message visible for two
                            // seconds before System.exit ends the application.
                            Timer t = new Timer(2000, ev -> System.exit(0));
                            t.setRepeats(false);
                            t.start();
                        } else {
                            transferred = true;
                            // Disposing ends the modal wait, so the caller can read isTransferred.
                            dispose();
                        }
                    } else {
                        statusLabel.setForeground(Color.RED);
                        // An empty result message falls back to a generic invalid-code text.
                        statusLabel.setText(result.message().isEmpty()
                                ? "Invalid or expired code." : result.message());
                        // Re-enabled so the user can correct the code and try again.
                        btn.setEnabled(true);
                    }
                } catch (Exception ex) {
                    statusLabel.setForeground(Color.RED);
                    statusLabel.setText("Unexpected error: " + ex.getMessage());
                    btn.setEnabled(true);
                }
            }
        }.execute();
    }

    public boolean isUnbound() { return unbound; }
    public boolean isTransferred() { return transferred; }
}
