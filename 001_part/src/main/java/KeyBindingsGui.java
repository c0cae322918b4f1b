/*
 * Builds a Swing editor for the keyboard shortcuts, with one row per action in KeyBindings.LABELS.
 * Each row has a label, a bind button and a clear button. Edits go only into the private pending
 * copy of KeyBindings.bindings. A bind click registers a KeyEventDispatcher on the current
 * KeyboardFocusManager, and stopCapture removes it. Every exit path (Save, Cancel, Reset, clear,
 * hiding the panel) calls stopCapture first, so no dispatcher stays registered. Save merges
 * pending into the shared map, asks the main GUI to reapply the bindings and disposes the
 * enclosing window; Cancel only disposes it.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Builds the keybindings editing panel.
 *
 * <p>Layout:
 * <pre>
 *   ┌──────────────────────────────────────────────────────┐
 *   │ Action Label  | [Bind Button] | ✕                    │
 *   │ ...                                                  │
 *   │──────────────────────────────────────────────────────│
 *   │     [ Reset to Defaults ] [Cancel] [Save]            │
 *   └──────────────────────────────────────────────────────┘
 * </pre>
 *
 * <p>Clicking a Bind Button enters capture mode: the button shows "Press key..."
 * and the next key-press (or Escape to clear) sets the binding.
 * Changes are held in {@code pending} until Save is pressed.
 */
public class KeyBindingsGui {

    /**
     * Root container returned by getPanel, using a BorderLayout with the title at the top, the
     * scrolling rows in the centre and the button bar at the bottom.
     */
    private final JPanel panel;

    /** Working copy of bindings — merged into {@link KeyBindings#bindings} on Save. */
    private final Map<String, KeyStroke> pending;
    /** Map from action ID → bind-button (used for live text update + reset). */
    private final Map<String, JButton> bindBtns = new LinkedHashMap<>();

    /** The button currently waiting for a keypress, or null. */
    private JButton capturingBtn = null;
    /** The action ID currently being captured, or null. */
    private String capturingAction = null;
    /** Active key-event dispatcher while in capture mode. */
    private KeyEventDispatcher captureDispatcher = null;

    public KeyBindingsGui() {
        // pending must be filled before buildRowsPanel runs, because each bind button takes its
        // initial text from pending.get(id).
        this.pending = new LinkedHashMap<>(KeyBindings.bindings);

        this.panel = new JPanel(new BorderLayout(8, 8));
        this.panel.setBorder(new EmptyBorder(12, 12, 12, 12));

        JPanel rowsPanel = buildRowsPanel();
        JScrollPane scroll = new JScrollPane(rowsPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Gives the viewport the panel colour, so the area below the last row does not show a
        // different background.
        scroll.getViewport().setBackground(UIManager.getColor("Panel.background"));
        scroll.setBorder(null);

        panel.add(buildTitleLabel(), BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(buildButtonBar(), BorderLayout.SOUTH);
        // Closing the window by its own control while a key is awaited ends the capture as well.
        panel.addHierarchyListener(e -> { if (!panel.isShowing()) stopCapture(); });
    }

    public JPanel getPanel() { return panel; }

    // ── Construction ─────────────────────────────────────────────────────────

    private JLabel buildTitleLabel() {
        JLabel lbl = new JLabel("Click a binding to change it, or press Esc while capturing to clear.");
        // Italic, one point smaller than the default label font.
        lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC, lbl.getFont().getSize() - 1f));
        lbl.setForeground(UIManager.getColor("Label.disabledForeground"));
        lbl.setBorder(new EmptyBorder(0, 0, 6, 0));
        return lbl;
    }

    private JPanel buildRowsPanel() {
        JPanel rows = new JPanel(new GridBagLayout());
        rows.setBorder(new EmptyBorder(4, 4, 4, 4));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill    = GridBagConstraints.HORIZONTAL;
        gbc.insets  = new Insets(3, 4, 3, 4);
        gbc.anchor  = GridBagConstraints.WEST;

        int row = 0;
        // Rows follow LABELS iteration order. An action present in bindings but not in LABELS gets
        // no row, but it stays in pending and is written back unchanged on Save.
        for (Map.Entry<String, String> entry : KeyBindings.LABELS.entrySet()) {
            String id    = entry.getKey();
            String label = entry.getValue();

            JLabel nameLabel = new JLabel(label);

            // pending.get(id) is null both for a cleared binding and for an id that has no entry,
            // and both show the same displayString(null) text.
            JButton bindBtn = new JButton(KeyBindings.displayString(pending.get(id)));
            bindBtn.setPreferredSize(new Dimension(200, 28));
            bindBtn.setFocusable(true);
            bindBtn.setHorizontalAlignment(SwingConstants.LEFT);
            bindBtns.put(id, bindBtn);

            JButton clearBtn = new JButton("✕");
            OtherManagement om = new OtherManagement();
            om.applyIcon(clearBtn, "main/resources/trash.png", UIManager.getColor("Button.foreground"));
            clearBtn.setPreferredSize(new Dimension(36, 28));
            clearBtn.setToolTipText("Clear binding");

            bindBtn.addActionListener(e -> startCapture(id, bindBtn));
            clearBtn.addActionListener(e -> clearBinding(id, bindBtn));

            // Weights split spare width 35/55/10, so 100 extra pixels give 35 to the label, 55 to
            // the bind button and 10 to the clear button.
            gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.35; rows.add(nameLabel, gbc);
            gbc.gridx = 1; gbc.weightx = 0.55; rows.add(bindBtn, gbc);
            gbc.gridx = 2; gbc.weightx = 0.10; rows.add(clearBtn, gbc);
            row++;
        }

        // Glue filler at the bottom so rows stay anchored to the top
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 3;
        // The same constraints object is reused. This cell alone has a weighty, so all leftover
        // height goes to the glue, which spans all three columns.
        gbc.weighty = 1.0; gbc.fill = GridBagConstraints.BOTH;
        rows.add(Box.createGlue(), gbc);

        return rows;
    }

    private JPanel buildButtonBar() {
        JButton saveBtn   = new JButton("Save");
        JButton cancelBtn = new JButton("Cancel");
        JButton resetBtn  = new JButton("Reset to Defaults");

        saveBtn.addActionListener(e -> {
            stopCapture();
            // putAll overwrites only the keys in pending, including null values for cleared
            // actions; other keys in the live map are kept.
            KeyBindings.bindings.putAll(pending);
            GlobalVar.fineLineGui.reapplyKeyBindings();
            closeWindow();
        });
        cancelBtn.addActionListener(e -> { stopCapture(); closeWindow(); });
        resetBtn.addActionListener(e -> {
            stopCapture();
            // The defaults are taken from the live map, which then gets its bindings back: it
            // changes only on Save.
            Map<String, KeyStroke> live = new LinkedHashMap<>(KeyBindings.bindings);
            // resetToDefaults rewrites KeyBindings.bindings in place, which is why pending copies
            // it on the next lines before the saved live entries are put back.
            KeyBindings.resetToDefaults();
            pending.clear();
            pending.putAll(KeyBindings.bindings);
            KeyBindings.bindings.putAll(live);
            // Refresh all button texts
            for (Map.Entry<String, JButton> be : bindBtns.entrySet()) {
                be.getValue().setText(KeyBindings.displayString(pending.get(be.getKey())));
                resetBtnStyle(be.getValue());
            }
        });

        // Right-aligned with an 8 px gap, so the buttons read Reset, Cancel, Save from left to
        // right.
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        bar.add(resetBtn);
        bar.add(cancelBtn);
        bar.add(saveBtn);
        return bar;
    }

    // ── Capture lifecycle ────────────────────────────────────────────────────

    private void startCapture(String actionId, JButton btn) {
        // Ending the previous capture keeps at most one dispatcher registered when a second bind
        // button is clicked.
        stopCapture();  // stop any previous capture
        capturingAction = actionId;
        capturingBtn    = btn;

        btn.setText("Press key...");
        btn.setBorder(new CompoundBorder(
                new LineBorder(UIManager.getColor("Component.focusColor"), 2),
                new EmptyBorder(2, 4, 2, 4)));

        // The dispatcher sees key events before the focused component does, so the key cannot
        // trigger the button or another control.
        captureDispatcher = event -> {
            // Key-released and key-typed events return false and pass through normally.
            if (event.getID() != KeyEvent.KEY_PRESSED) return false;
            int keyCode = event.getKeyCode();

            // Modifier-only presses — ignore
            if (keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_SHIFT
                    || keyCode == KeyEvent.VK_ALT  || keyCode == KeyEvent.VK_META) return true;

            // Escape stores an explicit null rather than removing the key, so Save's putAll also
            // clears the live binding.
            if (keyCode == KeyEvent.VK_ESCAPE) {
                pending.put(actionId, null);
                btn.setText(KeyBindings.displayString(null));
            } else {
                // Only the Ctrl, Shift and Alt bits are kept; for example, Ctrl+Shift+S becomes
                // KeyStroke(VK_S, CTRL_DOWN_MASK | SHIFT_DOWN_MASK).
                int mods = event.getModifiersEx() &
                        (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
                KeyStroke ks = KeyStroke.getKeyStroke(keyCode, mods);
                pending.put(actionId, ks);
                btn.setText(KeyBindings.displayString(ks));
            }

            resetBtnStyle(btn);
            // The dispatcher unregisters itself from inside its own callback once one key has been
            // accepted.
            stopCapture();
            return true;  // consume
        };

        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addKeyEventDispatcher(captureDispatcher);
    }

    /**
     * Does nothing when no capture is active, which lets every exit path call it unconditionally.
     */
    private void stopCapture() {
        if (captureDispatcher != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .removeKeyEventDispatcher(captureDispatcher);
            captureDispatcher = null;
        }
        if (capturingBtn != null) {
            resetBtnStyle(capturingBtn);
        }
        capturingBtn    = null;
        capturingAction = null;
    }

    private void clearBinding(String id, JButton btn) {
        stopCapture();
        pending.put(id, null);
        btn.setText(KeyBindings.displayString(null));
        resetBtnStyle(btn);
    }

    private static void resetBtnStyle(JButton btn) {
        // Replaces the focus-coloured CompoundBorder from startCapture with the look-and-feel's
        // default button border.
        btn.setBorder(UIManager.getBorder("Button.border"));
    }

    // ── Window close helper ───────────────────────────────────────────────────

    private void closeWindow() {
        // When the panel is not yet inside a window there is no ancestor, so the button only ends
        // the capture and nothing is disposed.
        Window w = SwingUtilities.getWindowAncestor(panel);
        if (w != null) w.dispose();
    }
}
