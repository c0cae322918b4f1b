/*
 * Shows a modal license activation form and reports whether a license ended up active. Pressing
 * Activate or Enter runs doActivate, which calls LicenseManager.activate on a SwingWorker thread
 * and handles the outcome back on the event thread. An ACTIVATED outcome closes the dialog. A key
 * bound to another machine instead reveals a transfer button. That button runs doTransfer, which
 * requests a confirmation code and then opens an UnbindDialog. The activated flag is the only
 * state shared between these paths, and callers read it through isActivated after the dialog
 * closes.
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
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * Modal dialog for entering and activating a license key, with an option to
 * transfer a key that is bound to another machine.
 */
public class ActivationDialog extends JDialog
{
    /**
     * Set to true only on an ACTIVATED outcome or a completed transfer, so closing the window by
     * any other route leaves it false.
     */
    private boolean activated = false;

    public ActivationDialog(Window parent)
    {
        // APPLICATION_MODAL makes the caller's setVisible(true) block until dispose(), so the
        // caller can query isActivated right after it returns.
        super(parent,
              "FineLine Activation",
              Dialog.ModalityType.APPLICATION_MODAL);

        // ── Layout panel ──────────────────────────────────────────────────
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(24, 36, 24, 36));

        // Title
        JLabel titleLabel = new JLabel("FineLine v1.13");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 22f));
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Instructions
        JLabel instrLabel = new JLabel(
            "<html><center>Enter your license key to activate FineLine.<br>"
            + "Contact support if you need a key.<br>"
            + "vendor.example/app | support@vendor.example</center></html>");
        instrLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Key input
        JTextField keyField = new JTextField(28);
        // An unbounded width with a fixed height (preferred plus 4 px) lets the vertical BoxLayout
        // stretch the field sideways without growing it vertically.
        keyField.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                keyField.getPreferredSize().height + 4));
        keyField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 15));
        keyField.setHorizontalAlignment(SwingConstants.CENTER);

        // Activate button
        JButton activateBtn = new JButton("Activate");
        activateBtn.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Status line (error / progress)
        JLabel statusLabel = new JLabel(" ");   // blank by default keeps layout stable
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // "Transfer via email →" — only visible when BOUND_TO_OTHER
        JButton transferBtn = new JButton("Transfer via email →");
        transferBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Starts hidden and is shown only by the BOUND_TO_OTHER branch; each new activation
        // attempt hides it again.
        transferBtn.setVisible(false);

        // ── Assemble ──────────────────────────────────────────────────────
        panel.add(titleLabel);
        panel.add(Box.createVerticalStrut(14));
        panel.add(instrLabel);
        panel.add(Box.createVerticalStrut(18));
        panel.add(keyField);
        panel.add(Box.createVerticalStrut(12));
        panel.add(activateBtn);
        panel.add(Box.createVerticalStrut(10));
        panel.add(statusLabel);
        panel.add(Box.createVerticalStrut(8));
        panel.add(transferBtn);

        setContentPane(panel);

        // Closing the window disposes the dialog
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // ── Button / key actions ──────────────────────────────────────────
        activateBtn.addActionListener(e -> doActivate(keyField, activateBtn, statusLabel, transferBtn));
        // Routing Enter through doClick reuses the Activate listener, so the same empty-key check
        // and button disabling apply to both.
        keyField.addActionListener(e -> activateBtn.doClick());

        // "Transfer via email" — request a confirmation code, then open the transfer dialog
        transferBtn.addActionListener(e -> doTransfer(keyField.getText().trim(), transferBtn, statusLabel));

        pack();
        // Set after pack() so later pack() calls, such as the one in the BOUND_TO_OTHER branch,
        // cannot shrink the dialog below 440×280.
        setMinimumSize(new Dimension(440, 280));
        setLocationRelativeTo(parent);
    }

    private void doActivate(JTextField keyField, JButton btn, JLabel statusLabel, JButton transferBtn)
    {
        String key = keyField.getText().trim();
        // Input is trimmed first, so a whitespace-only entry is rejected here without starting a
        // worker.
        if (key.isEmpty()) {
            statusLabel.setForeground(Color.RED);
            statusLabel.setText("Please enter a license key.");
            return;
        }

        // Disabling the button blocks a second concurrent activation; every outcome below
        // re-enables it except ACTIVATED, which disposes the dialog.
        btn.setEnabled(false);
        transferBtn.setVisible(false);
        // Restores the look-and-feel label colour in case an earlier error left the status red.
        statusLabel.setForeground(UIManager.getColor("Label.foreground"));
        statusLabel.setText("Activating…");

        new SwingWorker<LicenseManager.ActivateOutcome, Void>() {
            @Override
            protected LicenseManager.ActivateOutcome doInBackground()
            {
                // Runs off the event thread, so a slow activation does not freeze the dialog.
                return LicenseManager.activate(key);
            }

            @Override
            protected void done()
            {
                try {
                    // done() runs after doInBackground finishes, so get() returns at once; an
                    // exception thrown by activate arrives wrapped and is handled by the catch
                    // below.
                    LicenseManager.ActivateOutcome outcome = get();
                    switch (outcome.result()) {
                        case ACTIVATED -> {
                            activated = true;
                            dispose();
                        }
                        case BOUND_TO_OTHER -> {
                            // Show a distinct message + the "Transfer via email" button
                            String masked = outcome.maskedEmail();
                            statusLabel.setForeground(Color.RED);
                            statusLabel.setText("<html>This key is bound to another machine."
                                    + (masked.isEmpty() ? "" : " Registered to: <b>" + masked + "</b>")
                                    + "</html>");
                            transferBtn.setVisible(true);
                            btn.setEnabled(true);
                            // Re-packs because the newly visible transfer button and the longer
                            // status text raise the preferred size.
                            pack();
                        }
                        case FAILED -> {
                            statusLabel.setForeground(Color.RED);
                            // The transfer button stays hidden here because it was hidden when
                            // this attempt started.
                            statusLabel.setText(outcome.message());
                            btn.setEnabled(true);
                        }
                    }
                } catch (Exception ex) {
                    statusLabel.setForeground(Color.RED);
                    statusLabel.setText("Unexpected error: " + ex.getMessage());
                    btn.setEnabled(true);
                }
            }
        }.execute();
    }

    private void doTransfer(String key, JButton transferBtn, JLabel statusLabel)
    {
        // Uses the already-trimmed key passed in by the listener, so blank input never reaches the
        // worker.
        if (key.isEmpty()) {
            statusLabel.setForeground(Color.RED);
            statusLabel.setText("Enter the license key first.");
            return;
        }

        // Only the transfer button is disabled; Activate stays usable while the code request runs.
        transferBtn.setEnabled(false);
        statusLabel.setForeground(UIManager.getColor("Label.foreground"));
        statusLabel.setText("Sending confirmation code…");

        new SwingWorker<LicenseVerifier.RequestUnbindResult, Void>() {
            @Override
            protected LicenseVerifier.RequestUnbindResult doInBackground()
            {
                return LicenseManager.requestUnbindForKey(key, true);
            }

            @Override
            protected void done()
            {
                try {
                    LicenseVerifier.RequestUnbindResult result = get();
                    if (result.ok()) {
                        statusLabel.setForeground(UIManager.getColor("Label.foreground"));
                        // A single space clears the message while keeping the label's height,
                        // matching its initial text.
                        statusLabel.setText(" ");
                        // Open the transfer dialog
                        UnbindDialog dlg = new UnbindDialog(ActivationDialog.this,
                                UnbindDialog.Mode.TRANSFER,
                                result.maskedEmail(),
                                key);
                        // The outcome is checked only after setVisible returns, and UnbindDialog
                        // receives the masked e-mail and the key it will transfer.
                        dlg.setVisible(true);
                        if (dlg.isTransferred()) {
                            // A completed transfer counts as a successful activation
                            activated = true;
                            dispose();
                        } else {
                            // A cancelled or unfinished transfer re-enables the button so the user
                            // can request a new code.
                            transferBtn.setEnabled(true);
                        }
                    } else {
                        statusLabel.setForeground(Color.RED);
                        statusLabel.setText(result.message().isEmpty()
                                ? "Failed to send code." : result.message());
                        transferBtn.setEnabled(true);
                    }
                } catch (Exception ex) {
                    statusLabel.setForeground(Color.RED);
                    statusLabel.setText("Unexpected error: " + ex.getMessage());
                    transferBtn.setEnabled(true);
                }
            }
        }.execute();
    }

    /** True if the license was activated or transferred through this dialog. */
    public boolean isActivated()
    {
        return activated;
    }
}
