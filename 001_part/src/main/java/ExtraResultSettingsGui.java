/*
 * Shows and edits a heat's extra result settings. The caller fills the form with populate, binds
 * the dialog with bindDialog, shows it modally and then reads getResult. The start offset and its
 * source are shown read-only and carried through unchanged; only the apply-offset checkbox and the
 * export rules text come from the widgets. Save builds a new SettingsStruct from the kept offset
 * values and the widgets, and Cancel sets the result to null. Both then close the bound dialog or,
 * if none is bound, the window that holds the panel. A window closed any other way leaves the
 * result as it was, which is null unless Save ran.
 */
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.AbstractDocument;

import static com.intellij.uiDesigner.core.GridConstraints.*;

/**
 * Extra settings of an opened result: start offset and its source (read-only), the
 * apply-start-offset checkbox and the export rules. The caller reads getResult() after the modal
 * dialog closes: null when cancelled.
 */
public class ExtraResultSettingsGui
{
    private JPanel panel1;
    private JTextField offsetField;
    private JTextField sourceField;
    private JCheckBox applyOffsetCheck;
    private JTextArea rulesTextArea;
    private JButton saveSettings;
    private JButton cancelSettings;

    private JDialog dialog;
    /**
     * The offset in milliseconds, kept from populate and passed back unchanged on Save; the form
     * never edits it.
     */
    private long offsetTime;
    /**
     * Starts as "" and populate turns null into "", so it is never null when Save builds the
     * result.
     */
    private String offsetSource = "";
    /**
     * Stays null until Save, and Cancel sets it back to null.
     */
    private SettingsStruct result;

    public ExtraResultSettingsGui()
    {
        // Must run first, because it creates every component used below.
        $$$setupUI$$$();

        rulesTextArea.setToolTipText("One rule per line. Format: prefix: * | 1,2,3 | 1-3");

        saveSettings.addActionListener(e -> {
            // Uses the kept offset fields rather than the read-only text fields, so the formatted
            // display text never has to be parsed back.
            result = new SettingsStruct(offsetTime, offsetSource,
                    applyOffsetCheck.isSelected(), rulesTextArea.getText());
            closeWindow();
        });

        cancelSettings.addActionListener(e -> {
            result = null;
            closeWindow();
        });
    }

    /** Loads the heat's current values into the form. */
    public void populate(SettingsStruct s)
    {
        // populate should run before Save. Without it, Save returns an offset of 0 and an empty
        // source.
        offsetTime   = s.offsetTime;
        offsetSource = s.offsetSource != null ? s.offsetSource : "";
        offsetField.setText(formatOffset(offsetTime));
        // A blank source, including whitespace only, is shown as "-", while offsetSource keeps the
        // value as given.
        sourceField.setText(offsetSource.isBlank() ? "-" : offsetSource);
        applyOffsetCheck.setSelected(s.applyOffset);
        // setText goes through the ExportRuleFilter attached in createUIComponents, so loaded
        // rules are filtered the same way as typed ones.
        rulesTextArea.setText(s.exportSettings != null ? s.exportSettings : "");
    }

    /** The dialog that Save and Cancel close. */
    public void bindDialog(JDialog d)
    {
        this.dialog = d;
    }

    /** The saved settings, or null if the dialog was cancelled or closed. */
    public SettingsStruct getResult()
    {
        return result;
    }

    public JPanel getPanel()
    {
        return this.panel1;
    }

    private void closeWindow()
    {
        // The bound dialog is used when there is one. Otherwise the panel's window ancestor is
        // disposed, which requires the panel to be shown in a window.
        if (dialog != null) dialog.dispose();
        else javax.swing.SwingUtilities.getWindowAncestor(panel1).dispose();
    }

    /** Formats {@code ms} as {@code [+/-]mmm:ss.ddd}, as the offset field of the main window. */
    private static String formatOffset(long ms)
    {
        // Example: -83456 ms gives sign '-', 83456 / 60000 = 1 minute, 23456 / 1000 = 23 seconds
        // and 456 ms, so the result is "-001:23.456". Zero gives "+000:00.000", and minutes widen
        // past three digits above 999.
        char sign = ms < 0 ? '-' : '+';
        long abs = Math.abs(ms);
        return String.format("%c%03d:%02d.%03d", sign, abs / 60000L, abs % 60000L / 1000L, abs % 1000L);
    }

    private void createUIComponents()
    {
        // The filter is attached before any text is set.
        rulesTextArea = new JTextArea();
        ((AbstractDocument) rulesTextArea.getDocument()).setDocumentFilter(new ExportRuleFilter());
    }

    /** Builds the form layout (IntelliJ GUI Designer). */
    private void $$$setupUI$$$()
    {
        // Must run before the layout code, which adds rulesTextArea to a panel.
        createUIComponents();
        // panel1 holds one content panel with three rows: the offset box, the rules box and the
        // buttons.
        panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));

        JPanel content = new JPanel();
        content.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), 5, -1, false, false));
        panel1.add(content, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, null, null, null));

        // Start offset (read-only) and apply toggle
        JPanel offsetPanel = new JPanel();
        // Three rows by two columns: Offset, then Source, then the checkbox spanning both columns.
        offsetPanel.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
        content.add(offsetPanel, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        offsetPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Start Offset",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        offsetPanel.add(new JLabel("Offset"), new GridConstraints(0, 0, 1, 1, ANCHOR_WEST, FILL_NONE,
                SIZEPOLICY_FIXED, SIZEPOLICY_FIXED, null, null, null));
        offsetField = new JTextField();
        // Read-only, because Save takes the offset from offsetTime and not from this text.
        offsetField.setEditable(false);
        offsetPanel.add(offsetField, new GridConstraints(0, 1, 1, 1, ANCHOR_WEST, FILL_HORIZONTAL,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW, SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        offsetPanel.add(new JLabel("Source"), new GridConstraints(1, 0, 1, 1, ANCHOR_WEST, FILL_NONE,
                SIZEPOLICY_FIXED, SIZEPOLICY_FIXED, null, null, null));
        sourceField = new JTextField();
        sourceField.setEditable(false);
        offsetPanel.add(sourceField, new GridConstraints(1, 1, 1, 1, ANCHOR_WEST, FILL_HORIZONTAL,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW, SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        applyOffsetCheck = new JCheckBox();
        applyOffsetCheck.setText("Apply start offset to results");
        offsetPanel.add(applyOffsetCheck, new GridConstraints(2, 0, 1, 2, ANCHOR_WEST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));

        // Export rules text area
        JPanel rulesPanel = new JPanel();
        rulesPanel.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        // The minimum and preferred heights are both 200 pixels, and FILL_BOTH lets the rules box
        // take any extra space.
        content.add(rulesPanel,
                new GridConstraints(1, 0, 1, 1, ANCHOR_CENTER, FILL_BOTH,
                        SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                        SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                        new Dimension(-1, 200), new Dimension(-1, 200), null));
        rulesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Export Rules",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        JScrollPane rulesScroll = new JScrollPane();
        rulesPanel.add(rulesScroll, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_BOTH,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, null, null, null));
        // The text area sits inside a scroll pane, so a long list of rules scrolls within the box.
        rulesScroll.setViewportView(rulesTextArea);

        // Save / Cancel buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        content.add(buttonPanel, new GridConstraints(2, 0, 1, 1, ANCHOR_NORTHEAST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, null, new Dimension(165, 41), null));
        saveSettings = new JButton();
        saveSettings.setText("Save");
        // Save goes in column 1 and Cancel in column 0, so Cancel appears to the left of Save.
        buttonPanel.add(saveSettings, new GridConstraints(0, 1, 1, 1, ANCHOR_EAST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        cancelSettings = new JButton();
        cancelSettings.setText("Cancel");
        buttonPanel.add(cancelSettings, new GridConstraints(0, 0, 1, 1, ANCHOR_EAST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * Returns the same root panel as getPanel.
     */
    public JComponent $$$getRootComponent$$$()
    {
        return panel1;
    }

}
