/*
 * Edits the application-wide settings in a scrollable form. $$$setupUI$$$ creates and lays out the
 * widgets, and then the constructor loads GlobalSettings and GlobalVar.bitRate into them and wires
 * the buttons. Save checks a changed tmp folder override, then compares the widgets with the
 * stored values to find which groups changed. It writes everything back, persists it with
 * Main.saveProps and closes the window. It then reapplies the theme and icons on the event thread
 * and restarts a running capture if an encoder value changed. Import replaces the settings from a
 * file and refreshes the main window, Export saves and copies config.properties out, and the
 * licence buttons do their server work off the event thread.
 */
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import static com.intellij.uiDesigner.core.GridConstraints.*;

/**
 * Main settings form: appearance, tmp folder, encoder, results and sounds, plus openers for key
 * bindings, settings import/export and the licence tools. GlobalSettings changes only when Save
 * is pressed and the tmp folder override passes validation.
 */
public class GlobalSettingsGui
{
    /**
     * These labels are both the combo entries and the values that save compares against, so
     * changing one changes both.
     */
    private static final String THEME_AUTO = "Automatic";
    private static final String THEME_DARK = "Dark";
    private static final String THEME_LIGHT = "Light";

    private JPanel panel1;
    private JScrollPane scrollPane;
    private JComboBox<String> themeCombo;
    private JCheckBox buttonIcons;
    private JTextField tmpFolderText;
    private JButton tmpFolderBrowse;
    private JComboBox<String> videoCodec;
    private JComboBox<String> encoderPreference;
    private JComboBox<String> h264Preset;
    private JSpinner h264Crf;
    private JComboBox<String> rtbufSize;
    private JSpinner bitRate;
    private JCheckBox confirmOverwrite;
    private JSpinner finishedHeatMax;
    private JComboBox<String> manualStartSound;
    private JComboBox<String> recordStartSound;
    private JButton keyBindingsBtn;
    private JButton importSettingsBtn;
    private JButton exportSettingsBtn;
    private JButton unbindLicenseBtn;
    private JButton releaseTrialBtn;
    private JButton saveSettings;
    private JButton cancelSettings;

    public GlobalSettingsGui()
    {
        // Must run first, because it creates every component used below.
        $$$setupUI$$$();

        // Load current settings into UI components
        themeCombo.setSelectedItem(GlobalSettings.isAutoTheme ? THEME_AUTO
                : GlobalSettings.isDark ? THEME_DARK : THEME_LIGHT);
        buttonIcons.setSelected(GlobalSettings.buttonAreIcons);
        tmpFolderText.setText(GlobalSettings.tmpFolderOverride);
        // Recording treats every codec but "mjpeg" as H.264 (Main's default is "libx264").
        videoCodec.setSelectedItem("mjpeg".equals(GlobalSettings.videoCodec) ? "mjpeg" : "h264");
        // A non-editable combo keeps its first entry when the stored value is not among its items.
        encoderPreference.setSelectedItem(GlobalSettings.videoEncoderPreference);
        h264Preset.setSelectedItem(GlobalSettings.h264Preset);
        h264Crf.setValue(GlobalSettings.h264Crf);
        rtbufSize.setSelectedItem(GlobalSettings.rtbufSize);
        // The bit rate is kept in GlobalVar, not GlobalSettings, and this form reads and writes it
        // there.
        bitRate.setValue(GlobalVar.bitRate);
        confirmOverwrite.setSelected(GlobalSettings.confirmResultOverwrite);
        finishedHeatMax.setValue(GlobalSettings.finishedHeatMax);
        manualStartSound.setSelectedItem(GlobalSettings.manualStartSound);
        recordStartSound.setSelectedItem(GlobalSettings.recordStartSound);

        tmpFolderBrowse.addActionListener(e -> {
            // The chooser opens at whatever path is currently typed in the field.
            JFileChooser chooser = new JFileChooser(tmpFolderText.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(panel1) == JFileChooser.APPROVE_OPTION)
                tmpFolderText.setText(chooser.getSelectedFile().getAbsolutePath());
        });

        keyBindingsBtn.addActionListener(e -> {
            KeyBindingsGui gui = new KeyBindingsGui();
            // The dialog is application-modal, so setVisible blocks until it closes, and saveProps
            // below runs only afterwards.
            JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(panel1), "Key Bindings",
                    Dialog.ModalityType.APPLICATION_MODAL);
            dialog.setContentPane(gui.getPanel());
            dialog.pack();
            dialog.setLocationRelativeTo(panel1);
            dialog.setVisible(true);
            // KeyBindingsGui's Save updates only the live bindings; they are stored as kb.* here.
            Main.saveProps();
        });

        importSettingsBtn.addActionListener(e -> importSettings());
        exportSettingsBtn.addActionListener(e -> exportSettings());
        unbindLicenseBtn.addActionListener(e -> unbindLicense());
        releaseTrialBtn.addActionListener(e -> releaseTrial());

        saveSettings.addActionListener(e -> save());
        cancelSettings.addActionListener(e -> closeWindow());
    }

    /**
     * The override is checked before anything is written, so a rejected override leaves every
     * setting unchanged and the form open.
     */
    private void save()
    {
        String tmpOverride = tmpFolderText.getText().trim();
        // Only a changed override is checked, so an unchanged one never blocks Save.
        if (!tmpOverride.equals(GlobalSettings.tmpFolderOverride))
        {
            String error = Main.validateTmpOverride(tmpOverride);
            if (error != null)
            {
                JOptionPane.showMessageDialog(panel1, error, "Invalid Temp Folder", JOptionPane.ERROR_MESSAGE);
                return; // don't close
            }
        }

        String theme = (String) themeCombo.getSelectedItem();
        boolean autoTheme = THEME_AUTO.equals(theme);
        // With Automatic selected, isDark is not compared, because it is refreshed from the system
        // below. Example: switching from Dark to Light with auto off gives false != true, so
        // themeChanged is true.
        boolean themeChanged = autoTheme != GlobalSettings.isAutoTheme
                || (!autoTheme && THEME_DARK.equals(theme) != GlobalSettings.isDark);
        boolean iconsChanged = buttonIcons.isSelected() != GlobalSettings.buttonAreIcons;
        // Encoder choices are negotiated once per capture session, so a change needs a restart.
        boolean encoderChanged = "mjpeg".equals(videoCodec.getSelectedItem()) != "mjpeg".equals(GlobalSettings.videoCodec)
                || !Objects.equals(encoderPreference.getSelectedItem(), GlobalSettings.videoEncoderPreference)
                || !Objects.equals(h264Preset.getSelectedItem(), GlobalSettings.h264Preset)
                || (int) h264Crf.getValue() != GlobalSettings.h264Crf
                || !Objects.equals(rtbufSize.getSelectedItem(), GlobalSettings.rtbufSize)
                || (int) bitRate.getValue() != GlobalVar.bitRate;

        GlobalSettings.isAutoTheme = autoTheme;
        // With Automatic, isDark comes from the system setting instead of the combo.
        if (!autoTheme) GlobalSettings.isDark = THEME_DARK.equals(theme);
        else OtherManagement.updateIsWindowsDarkMode();
        GlobalSettings.buttonAreIcons         = buttonIcons.isSelected();
        // The override applies at the next start (the tmp folder is resolved once, in Main).
        GlobalSettings.tmpFolderOverride      = tmpOverride;
        GlobalSettings.videoCodec             = (String) videoCodec.getSelectedItem();
        GlobalSettings.videoEncoderPreference = (String) encoderPreference.getSelectedItem();
        GlobalSettings.h264Preset             = (String) h264Preset.getSelectedItem();
        GlobalSettings.h264Crf                = (int) h264Crf.getValue();
        // The combo is editable and may hold typed text, so the value is converted and trimmed.
        // Example: " 300M " is stored as "300M".
        GlobalSettings.rtbufSize              = String.valueOf(rtbufSize.getSelectedItem()).trim();
        GlobalVar.bitRate                     = (int) bitRate.getValue();
        GlobalSettings.confirmResultOverwrite = confirmOverwrite.isSelected();
        GlobalSettings.finishedHeatMax        = (int) finishedHeatMax.getValue();
        GlobalSettings.manualStartSound       = (String) manualStartSound.getSelectedItem();
        GlobalSettings.recordStartSound       = (String) recordStartSound.getSelectedItem();
        // The settings are persisted and the window disposed before any change is applied to the
        // main window.
        Main.saveProps();
        closeWindow();

        // The GUI updates are queued on the event dispatch thread, so they run after the window
        // has closed.
        SwingUtilities.invokeLater(() -> {
            // themeChanged and iconsChanged were computed before the fields were overwritten, so
            // they compare against the old values.
            if (themeChanged) GlobalVar.fineLineGui.applyTheme(GlobalSettings.isDark);
            if (iconsChanged) GlobalVar.fineLineGui.mainButtonIconSwitch(GlobalSettings.buttonAreIcons);
        });
        // A capture that is not running is left stopped; it picks the settings up on Apply.
        if (encoderChanged && GlobalVar.recordingThread.isAlive())
            GlobalVar.fineLineGui.restartCaptureThread(null);
    }

    /** Loads a chosen config.properties, applies it to the main window and stores it as the config. */
    private void importSettings()
    {
        JFileChooser chooser = new JFileChooser();
        // The filter only narrows what the chooser lists; any file the user selects is passed on.
        chooser.setFileFilter(new FileNameExtensionFilter("Settings (*.properties)", "properties"));
        if (chooser.showOpenDialog(panel1) != JFileChooser.APPROVE_OPTION) return;
        Path source = chooser.getSelectedFile().toPath();
        try
        {
            // On an IOException the method shows the error and returns before saving, closing or
            // refreshing anything.
            Main.importSettingsFromPath(source);
        }
        catch (IOException ex)
        {
            JOptionPane.showMessageDialog(panel1, "Could not read " + source + ":\n" + ex.getMessage(),
                    "Import Failed", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // When the imported settings use the automatic theme, isDark is reset from the system
        // before it is saved and applied.
        if (GlobalSettings.isAutoTheme) OtherManagement.updateIsWindowsDarkMode();
        Main.saveProps();
        // This form shows the values from before the import, so it closes instead of staying open.
        closeWindow();
        // After this form is gone, the main window is refreshed in turn: theme, key bindings, the
        // widgets fed from GlobalSettings, the dump folder text and the external start button.
        FineLineGui gui = GlobalVar.fineLineGui;
        gui.applyTheme(GlobalSettings.isDark);
        gui.reapplyKeyBindings();
        gui.syncFromGlobalSettings();
        gui.dumpFolderTextUpdater();
        gui.updateExternalStartBtn();
        // The message is parented to the main window's panel because this form's window has
        // already been disposed.
        JOptionPane.showMessageDialog(gui.getPanel(),
                "Settings imported from " + source + ".\nThe camera and tmp folder settings apply on the next start.",
                "Settings Imported", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Saves the current settings, then copies config.properties to a chosen file. */
    private void exportSettings()
    {
        JFileChooser chooser = new JFileChooser();
        // Proposes the name config.properties; the user can change it in the chooser.
        chooser.setSelectedFile(new File("config.properties"));
        if (chooser.showSaveDialog(panel1) != JFileChooser.APPROVE_OPTION) return;
        Path target = chooser.getSelectedFile().toPath();
        // Saves first, so the file copied below holds the current in-memory settings.
        Main.saveProps();
        try
        {
            // REPLACE_EXISTING overwrites an existing target file.
            Files.copy(GlobalVar.userDataDir.resolve("config.properties"), target, StandardCopyOption.REPLACE_EXISTING);
            AppLogger.info("Settings exported to: " + target);
        }
        catch (IOException ex)
        {
            AppLogger.error("Failed to export settings to " + target, ex);
            JOptionPane.showMessageDialog(panel1, "Could not write " + target + ":\n" + ex.getMessage(),
                    "Export Failed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Asks the server to send an unbind code; on success the code is entered in UnbindDialog. */
    private void unbindLicense()
    {
        // The button is disabled while the request runs so it cannot be sent twice; done() enables
        // it again in every outcome.
        unbindLicenseBtn.setEnabled(false);
        new SwingWorker<LicenseVerifier.RequestUnbindResult, Void>()
        {
            @Override
            protected LicenseVerifier.RequestUnbindResult doInBackground()
            {
                // Runs in doInBackground, off the event thread, so the request does not freeze the
                // form.
                return LicenseManager.requestUnbind(false);
            }

            @Override
            protected void done()
            {
                unbindLicenseBtn.setEnabled(true);
                LicenseVerifier.RequestUnbindResult r;
                try
                {
                    // get() rethrows a failure from doInBackground wrapped in ExecutionException,
                    // or throws InterruptedException. Either becomes a failed result carrying the
                    // exception's message.
                    r = get();
                }
                catch (Exception ex)
                {
                    r = new LicenseVerifier.RequestUnbindResult(false, "", "Unexpected error: " + ex.getMessage());
                }
                // The parent window is looked up when the request completes. UnbindDialog opens
                // only on success, with the masked email taken from the result.
                Window window = SwingUtilities.getWindowAncestor(panel1);
                if (r.ok())
                    new UnbindDialog(window, UnbindDialog.Mode.UNBIND, r.maskedEmail(), null).setVisible(true);
                else
                    JOptionPane.showMessageDialog(window, r.message(), "Unbind License", JOptionPane.ERROR_MESSAGE);
            }
        }.execute();
    }

    /** Releases this machine's trial on the server. */
    private void releaseTrial()
    {
        // Without a stored licence there is no key to release, so the method stops before asking
        // for confirmation.
        LicenseData data = LicenseStore.load();
        if (data == null)
        {
            JOptionPane.showMessageDialog(panel1, "No license on file", "Release Trial", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (JOptionPane.showConfirmDialog(panel1, "Release the trial on this machine?", "Release Trial",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        // The button is re-enabled on the EDT once the call returns.
        releaseTrialBtn.setEnabled(false);
        // releaseTrial reports nothing back; a failure is only logged by LicenseVerifier.
        Thread.ofVirtual().name("release-trial").start(() -> {
            // The licence key and machine GUID are passed to the server call here, off the EDT, so
            // the form stays responsive while it runs.
            LicenseVerifier.releaseTrial(data.licenseKey, LicenseStore.getMachineGuid());
            // The button and dialog are Swing components, so they are touched only back on the
            // EDT.
            SwingUtilities.invokeLater(() -> {
                releaseTrialBtn.setEnabled(true);
                JOptionPane.showMessageDialog(panel1, "Trial release sent.", "Release Trial",
                        JOptionPane.INFORMATION_MESSAGE);
            });
        });
    }

    private void closeWindow()
    {
        // Disposes whichever window holds the panel, so the panel must be shown inside a window.
        SwingUtilities.getWindowAncestor(panel1).dispose();
    }

    public JPanel getPanel()
    {
        return this.panel1;
    }

    /**
     * Returns the scroll pane that wraps the sections; the Save and Cancel row sits outside it.
     */
    public JScrollPane getScrollPane()
    {
        return this.scrollPane;
    }

    private void createUIComponents()
    {
        themeCombo        = new JComboBox<>(new String[] {THEME_AUTO, THEME_DARK, THEME_LIGHT});
        videoCodec        = new JComboBox<>(new String[] {"mjpeg", "h264"});
        // The selected entry is stored as given in GlobalSettings.videoEncoderPreference.
        encoderPreference = new JComboBox<>(new String[] {"auto", "h264_nvenc", "h264_qsv", "h264_mf", "software"});
        h264Preset        = new JComboBox<>(new String[] {"ultrafast", "superfast", "veryfast", "faster", "fast",
                "medium", "slow", "slower", "veryslow"});
        // Below 0 the encoder uses the bit rate instead of constant quality.
        h264Crf           = new JSpinner(new SpinnerNumberModel(23, -1, 51, 1));
        // The combo is editable, so sizes other than the three listed can be typed in; save stores
        // them trimmed.
        rtbufSize         = new JComboBox<>(new String[] {"100M", "200M", "500M"});
        rtbufSize.setEditable(true);
        // Steps by 100,000 within 0 to 100,000,000, and the "#" editor drops grouping separators
        // from the large numbers.
        bitRate           = new JSpinner(new SpinnerNumberModel(0, 0, 100_000_000, 100_000));
        bitRate.setEditor(new JSpinner.NumberEditor(bitRate, "#"));
        // Finished heats to keep ranges from 0 to 100 and defaults to 3.
        finishedHeatMax   = new JSpinner(new SpinnerNumberModel(3, 0, 100, 1));

        // Sound choices: "none" first, then every bundled sound.
        String[] sounds = new String[SoundPlayer.SOUND_NAMES.length + 1];
        sounds[0] = "none";
        System.arraycopy(SoundPlayer.SOUND_NAMES, 0, sounds, 1, SoundPlayer.SOUND_NAMES.length);
        // Both combos are built from the same array, but each gets its own model and selection.
        manualStartSound = new JComboBox<>(sounds);
        recordStartSound = new JComboBox<>(sounds);
    }

    /** Adds a "label: field" row to a two-column section panel. */
    private static void addRow(JPanel section, int row, String label, JComponent field)
    {
        // Builds the same two-column row as ExternalStartSettingsGui does, but with a preferred
        // field width of 200 pixels.
        section.add(new JLabel(label), new GridConstraints(row, 0, 1, 1, ANCHOR_WEST, FILL_NONE,
                SIZEPOLICY_FIXED, SIZEPOLICY_FIXED, null, null, null));
        section.add(field, new GridConstraints(row, 1, 1, 1, ANCHOR_WEST, FILL_HORIZONTAL,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW, SIZEPOLICY_FIXED, null, new Dimension(200, -1), null));
    }

    /**
     * Package-visible so other forms build their titled boxes the same way. rows and cols must be
     * large enough for every cell the caller adds; e.g. ExternalStartSettingsGui asks for 7 rows
     * for a checkbox plus six fields.
     */
    static JPanel section(String title, int rows, int cols)
    {
        JPanel p = new JPanel();
        // 5-pixel insets, with gaps of 8 pixels between columns and 4 pixels between rows.
        p.setLayout(new GridLayoutManager(rows, cols, new Insets(5, 5, 5, 5), 8, 4, false, false));
        p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title,
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        return p;
    }

    /** Builds the form layout (IntelliJ GUI Designer). */
    private void $$$setupUI$$$()
    {
        // Must run before the layout code, which adds the created components to panels.
        createUIComponents();
        // Two rows: the scrollable sections, then the button row, which stays visible while the
        // content scrolls.
        panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));

        JPanel content = new JPanel();
        // Seven rows, in order: appearance, temp folder, recording, results, sounds, tools and
        // licence.
        content.setLayout(new GridLayoutManager(7, 1, new Insets(5, 5, 5, 5), 5, -1, false, false));
        scrollPane = new JScrollPane(content);
        scrollPane.setBorder(null);
        // Each scroll unit moves the view by 16 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        panel1.add(scrollPane, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_BOTH,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, null, null, null));

        // Appearance
        JPanel appearancePanel = section("Appearance", 2, 2);
        content.add(appearancePanel, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        addRow(appearancePanel, 0, "Theme", themeCombo);
        buttonIcons = new JCheckBox();
        buttonIcons.setText("Icons instead of text on the main buttons");
        // The checkbox spans both columns below the theme row.
        appearancePanel.add(buttonIcons, new GridConstraints(1, 0, 1, 2, ANCHOR_WEST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));

        // Tmp folder override
        JPanel tmpPanel = section("Temp Folder (applies on next start)", 1, 2);
        content.add(tmpPanel, new GridConstraints(1, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        tmpFolderText = new JTextField();
        tmpFolderText.setToolTipText("Empty = default folder");
        // The text field takes column 0 and grows, while Browse keeps its size in column 1.
        tmpPanel.add(tmpFolderText, new GridConstraints(0, 0, 1, 1, ANCHOR_WEST, FILL_HORIZONTAL,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW, SIZEPOLICY_FIXED, null, new Dimension(300, -1), null));
        tmpFolderBrowse = new JButton();
        tmpFolderBrowse.setText("Browse…");
        tmpPanel.add(tmpFolderBrowse, new GridConstraints(0, 1, 1, 1, ANCHOR_EAST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));

        // Recording / encoder
        JPanel encoderPanel = section("Recording", 6, 2);
        content.add(encoderPanel, new GridConstraints(2, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        addRow(encoderPanel, 0, "Codec", videoCodec);
        addRow(encoderPanel, 1, "H.264 encoder", encoderPreference);
        addRow(encoderPanel, 2, "H.264 preset", h264Preset);
        addRow(encoderPanel, 3, "Quality (CRF, -1 = bit rate)", h264Crf);
        addRow(encoderPanel, 4, "Input buffer size", rtbufSize);
        // Bit rate of 0 is labelled as automatic, and save stores it in GlobalVar.bitRate.
        addRow(encoderPanel, 5, "Bit rate (bit/s, 0 = auto)", bitRate);

        // Results
        JPanel resultsPanel = section("Results", 2, 2);
        content.add(resultsPanel, new GridConstraints(3, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        confirmOverwrite = new JCheckBox();
        confirmOverwrite.setText("Confirm before overwriting a result");
        resultsPanel.add(confirmOverwrite, new GridConstraints(0, 0, 1, 2, ANCHOR_WEST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        addRow(resultsPanel, 1, "Finished heats to keep", finishedHeatMax);

        // Sounds
        JPanel soundPanel = section("Sounds", 2, 2);
        content.add(soundPanel, new GridConstraints(4, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        addRow(soundPanel, 0, "Manual start", manualStartSound);
        addRow(soundPanel, 1, "Recording start", recordStartSound);

        // Tools
        JPanel toolsPanel = section("Tools", 1, 3);
        content.add(toolsPanel, new GridConstraints(5, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        keyBindingsBtn = new JButton();
        keyBindingsBtn.setText("Key Bindings…");
        toolsPanel.add(keyBindingsBtn, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        importSettingsBtn = new JButton();
        importSettingsBtn.setText("Import Settings…");
        toolsPanel.add(importSettingsBtn, new GridConstraints(0, 1, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        exportSettingsBtn = new JButton();
        exportSettingsBtn.setText("Export Settings…");
        toolsPanel.add(exportSettingsBtn, new GridConstraints(0, 2, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));

        // License
        JPanel licensePanel = section("License", 1, 2);
        content.add(licensePanel, new GridConstraints(6, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        unbindLicenseBtn = new JButton();
        unbindLicenseBtn.setText("Unbind License…");
        licensePanel.add(unbindLicenseBtn, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        releaseTrialBtn = new JButton();
        releaseTrialBtn.setText("Release Trial");
        licensePanel.add(releaseTrialBtn, new GridConstraints(0, 1, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));

        // Save / Cancel buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // The button row is added to panel1 rather than content, so it stays outside the scroll
        // pane.
        panel1.add(buttonPanel, new GridConstraints(1, 0, 1, 1, ANCHOR_NORTHEAST, FILL_NONE,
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

        // As wide as the content, so only the height scrolls.
        scrollPane.setPreferredSize(new Dimension(content.getPreferredSize().width
                + scrollPane.getVerticalScrollBar().getPreferredSize().width + 4, 560));
    }

    /**
     * Returns the same root panel as getPanel.
     */
    public JComponent $$$getRootComponent$$$()
    {
        return panel1;
    }

}
