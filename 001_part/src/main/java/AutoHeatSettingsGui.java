import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.AbstractDocument;

import static com.intellij.uiDesigner.core.GridConstraints.*;

/**
 * Settings form for auto-heat. GlobalSettings changes only when Save is pressed and every rule
 * line passes validation.
 */
public class AutoHeatSettingsGui
{
    private JPanel panel1;
    private JCheckBox autoHeatEnabled;
    private JSpinner maxReadyHeats;
    private JTextArea rulesTextArea;
    private JButton saveSettings;
    private JButton cancelSettings;
    private JButton importLiveBtn;

    public AutoHeatSettingsGui()
    {
        // Must run first, because it creates every component used below.
        $$$setupUI$$$();

        // Load current settings into UI components
        autoHeatEnabled.setSelected(GlobalSettings.isAutoHeat);
        maxReadyHeats.setValue(GlobalSettings.autoHeatMax);
        rulesTextArea.setText(serializeRules(GlobalSettings.heatSequenceRules));
        rulesTextArea.setToolTipText("One rule per line. Format: heat1 > heat3 > heat2");

        // The callback reloads the text from GlobalSettings.heatSequenceRules, which replaces any
        // unsaved edits in the text area.
        importLiveBtn.addActionListener(e ->
                LiveImportDialog.show(panel1, () ->
                        rulesTextArea.setText(serializeRules(GlobalSettings.heatSequenceRules))));

        saveSettings.addActionListener(e -> {
            Map<String, String> parsed = parseAndValidateRules(rulesTextArea.getText());
            if (parsed == null) return; // validation failed — error already shown, don't close

            GlobalSettings.isAutoHeat       = autoHeatEnabled.isSelected();
            // The cast expects the spinner to hold an Integer, as it does after setValue with the
            // int from GlobalSettings.
            GlobalSettings.autoHeatMax      = (int) maxReadyHeats.getValue();
            GlobalSettings.heatSequenceRules = parsed;
            // The GUI update is queued on the event dispatch thread, so it runs after
            // closeWindow() below.
            SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.autoHeatSwitch(GlobalSettings.isAutoHeat));
            closeWindow();
        });

        cancelSettings.addActionListener(e -> closeWindow());
    }

    /**
     * Parses and validates the rule text. Returns the parsed rule map on success.
     * On any validation failure, shows an error dialog and returns null so the
     * save operation is aborted and rules are NOT stored.
     */
    private Map<String, String> parseAndValidateRules(String text)
    {
        Map<String, String> rules = new java.util.LinkedHashMap<>();
        // \R matches any line break, so both CRLF and LF text split into the same lines.
        String[] lines = text.split("\\R");

        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            if (line.isEmpty()) continue; // blank lines are fine, just skip them

            // split drops trailing empty strings, so "A > B >" passes as A > B and "A >" fails the
            // two-ID check. A leading ">" gives an empty first ID, which is rejected below.
            String[] parts = java.util.Arrays.stream(line.split(">"))
                    .map(String::trim)
                    .toArray(String[]::new);

            if (parts.length < 2)
            {
                showValidationError(i + 1, line,
                        "Need at least two IDs separated by '>'");
                return null;
            }

            // Validate each ID — catches blank segments caused by typos like "A > > B"
            for (String part : parts)
            {
                if (part.isEmpty())
                {
                    showValidationError(i + 1, line,
                            "Empty ID found — check for consecutive '>' symbols");
                    return null;
                }
                // IDs should be alphanumeric, hyphens, or underscores only
                if (!part.matches("[\\w\\-]+"))
                {
                    showValidationError(i + 1, line,
                            "Invalid ID '" + part + "' — use letters, numbers, hyphens, underscores only");
                    return null;
                }
            }

            // Check for duplicate LHS (one ID can only have one successor per sequence)
            for (int j = 0; j < parts.length - 1; j++)
            {
                String from = parts[j];
                String to   = parts[j + 1];
                // Repeating the same pair on another line is allowed. "A > B" followed by "A > C"
                // is rejected, because each ID keeps exactly one successor.
                if (rules.containsKey(from) && !rules.get(from).equals(to))
                {
                    showValidationError(i + 1, line,
                            "Conflicting rule: '" + from + "' already maps to '"
                                    + rules.get(from) + "'");
                    return null;
                }
                // LinkedHashMap keeps first-seen order, which sets the order of the lines
                // serializeRules produces.
                rules.put(from, to);
            }
        }
        return rules; // all lines validated successfully
    }

    /**
     * Serializes the rule map back into readable chains, one per line.
     * E.g. {A→B, B→C, D→E} produces "A > B > C\nD > E"
     * This makes the text area easier to read and edit than raw pairs.
     */
    private String serializeRules(Map<String, String> rules)
    {
        if (rules == null || rules.isEmpty()) return "";

        // A chain starts at a key that is no rule's target. Rules that form only a cycle, such as
        // A > B with B > A, have no such start: the second pass writes each of them from its
        // first-seen key, "A > B > A".
        java.util.Set<String> isTarget = new java.util.HashSet<>(rules.values());
        java.util.Set<String> written  = new java.util.HashSet<>();
        List<String> lines = new java.util.ArrayList<>();

        for (int pass = 0; pass < 2; pass++)
        for (String start : rules.keySet())
        {
            if (pass == 0 ? isTarget.contains(start) : written.contains(start)) continue; // not a chain start

            List<String> chain = new java.util.ArrayList<>();
            chain.add(start);
            String next = start;
            while (rules.containsKey(next))
            {
                next = rules.get(next);
                // The repeated ID is added before stopping, so A→B, B→C, C→B gives "A > B > C >
                // B".
                boolean seen = chain.contains(next);
                chain.add(next);
                if (seen) break; // chain runs into a cycle
            }
            written.addAll(chain);
            lines.add(String.join(" > ", chain));
        }
        return String.join("\n", lines);
    }

    /**
     * Shows a modal error dialog containing the line number (1-based, matching the
     * text area display) and the offending line content, with a short explanation.
     */
    private void showValidationError(int lineNumber, String line, String reason)
    {
        JOptionPane.showMessageDialog(
            panel1,
            "Line " + lineNumber + ": " + reason + "\n\n" + "  \"" + line + "\"",
            "Invalid Rule",
            JOptionPane.ERROR_MESSAGE);
    }

    private void closeWindow()
    {
        javax.swing.SwingUtilities.getWindowAncestor(panel1).dispose();
    }

    public JPanel getPanel()
    {
        return this.panel1;
    }

    private void createUIComponents()
    {
        // Placeholder text shown while the area is empty. The filter is attached before any text
        // is set.
        rulesTextArea = new PlaceholderTextArea("H-14 > H-17\n15 > 18 > 17 > 19");
        ((AbstractDocument) rulesTextArea.getDocument()).setDocumentFilter(new ChainRuleFilter());
    }

    /** Builds the form layout (IntelliJ GUI Designer). */
    private void $$$setupUI$$$()
    {
        // Must run before the layout code, which adds rulesTextArea to a panel.
        createUIComponents();
        panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));

        JPanel content = new JPanel();
        content.setLayout(new GridLayoutManager(5, 1, new Insets(5, 5, 5, 5), 5, -1, false, false));
        panel1.add(content, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, null, null, null));

        // Custom rules text area
        JPanel rulesPanel = new JPanel();
        rulesPanel.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        content.add(rulesPanel,
                new GridConstraints(2, 0, 1, 1, ANCHOR_CENTER, FILL_BOTH,
                        SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                        SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                        new Dimension(-1, 250), new Dimension(-1, 250), null));
        rulesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Custom Rules",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        JScrollPane rulesScroll = new JScrollPane();
        rulesPanel.add(rulesScroll, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_BOTH,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, null, null, null));
        rulesScroll.setViewportView(rulesTextArea);

        // Import button
        JPanel importPanel = new JPanel();
        importPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        content.add(importPanel, new GridConstraints(3, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        importLiveBtn = new JButton();
        importLiveBtn.setText("Import from Live…");
        importPanel.add(importLiveBtn, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));

        // Save / Cancel buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        content.add(buttonPanel, new GridConstraints(4, 0, 1, 1, ANCHOR_NORTHEAST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, null, new Dimension(165, 41), null));
        saveSettings = new JButton();
        saveSettings.setText("Save");
        buttonPanel.add(saveSettings, new GridConstraints(0, 1, 1, 1, ANCHOR_EAST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        cancelSettings = new JButton();
        cancelSettings.setText("Cancel");
        buttonPanel.add(cancelSettings, new GridConstraints(0, 0, 1, 1, ANCHOR_EAST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));

        // Auto heat toggle
        JPanel autoHeatPanel = new JPanel();
        autoHeatPanel.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        content.add(autoHeatPanel, new GridConstraints(0, 0, 1, 1, ANCHOR_NORTH, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        autoHeatPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Auto Heat",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        autoHeatEnabled = new JCheckBox();
        autoHeatEnabled.setText("Enable");
        autoHeatPanel.add(autoHeatEnabled, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));

        // Max ready heats spinner
        JPanel maxHeatsPanel = new JPanel();
        maxHeatsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        content.add(maxHeatsPanel, new GridConstraints(1, 0, 1, 1, ANCHOR_CENTER, FILL_BOTH,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, null, null, null));
        maxHeatsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Max Ready Heats",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        maxReadyHeats = new JSpinner();
        maxHeatsPanel.add(maxReadyHeats, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_NONE,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW, SIZEPOLICY_FIXED, null, null, null));
    }

    public JComponent $$$getRootComponent$$$()
    {
        return panel1;
    }

}
