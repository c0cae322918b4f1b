/*
 * Edits the settings of the two external start sources and their sounds. The form is built once,
 * filled from GlobalSettings, and written back only by Save. The constructor first calls
 * $$$setupUI$$$, which runs createUIComponents for the widgets that need models and then lays
 * everything out. Only then does it load the values, fill the status labels from
 * GlobalVar.externalStartManager and attach the listeners. Save checks the IP and baud rate,
 * writes every field to GlobalSettings, persists them with Main.saveProps and restarts the sources
 * on a virtual thread. It then refreshes the main window's external start button and closes the
 * window; Cancel only closes it.
 */
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import static com.intellij.uiDesigner.core.GridConstraints.*;

/**
 * Settings form for the external start sources (Modbus TCP box and FINE Start serial box).
 * GlobalSettings changes only when Save is pressed; Save then restarts the sources.
 */
public class ExternalStartSettingsGui
{
    /** Pause between stopping and restarting the sources (ms). */
    private static final long RESTART_PAUSE_MS = 500;
    /**
     * These entries only seed the editable baud combo. Save accepts any positive integer that is
     * typed in, e.g. 14400, even though it is not in this list.
     */
    private static final String[] BAUD_RATES = {"9600", "19200", "38400", "57600", "115200", "230400", "460800", "921600"};

    private JPanel panel1;
    private JCheckBox modbusEnabled;
    private JTextField modbusIp;
    private JSpinner modbusPort;
    private JSpinner modbusUnitId;
    private JSpinner modbusCoilRef;
    private JSpinner modbusCoilCount;
    private JLabel modbusStatus;
    private JCheckBox serialEnabled;
    private JComboBox<String> serialPort;
    private JComboBox<String> serialBaud;
    private JLabel serialStatus;
    private JComboBox<String> externalStartSound;
    private JComboBox<String> ignoredStartSound;
    private JButton saveSettings;
    private JButton cancelSettings;

    public ExternalStartSettingsGui()
    {
        // Must run first, because it creates every component used below.
        $$$setupUI$$$();

        // The one manager shared through GlobalVar. It feeds the status labels and tooltip here,
        // and the Save listener captures it to restart the sources.
        ExternalStartManager esm = GlobalVar.externalStartManager;

        // Load current settings into UI components
        modbusEnabled.setSelected(GlobalSettings.modbusSourceEnabled);
        modbusIp.setText(GlobalSettings.modbusIp);
        modbusPort.setValue(GlobalSettings.modbusPort);
        modbusUnitId.setValue(GlobalSettings.modbusUnitId);
        modbusCoilRef.setValue(GlobalSettings.modbusCoilRef);
        modbusCoilCount.setValue(GlobalSettings.modbusCoilCount);
        // The status is read once when the form opens and is not refreshed while the form stays
        // open.
        modbusStatus.setText(statusText(esm, "Modbus"));

        serialEnabled.setSelected(GlobalSettings.fineStartSourceEnabled);
        // The combo is editable, so a port not listed (e.g. a linked pty path) can be typed.
        for (String p : SerialStartSource.availablePorts()) serialPort.addItem(p);
        // The combo is editable, so setSelectedItem shows the stored port even when availablePorts
        // did not list it.
        serialPort.setSelectedItem(GlobalSettings.fineStartPort);
        // The stored baud is an int, so it is turned into the same string form as the BAUD_RATES
        // entries before it is selected.
        serialBaud.setSelectedItem(String.valueOf(GlobalSettings.fineStartBaud));
        // The names "Modbus" and "FineStart" must equal what the sources return from getName,
        // because isSourceConnected matches on that name.
        serialStatus.setText(statusText(esm, "FineStart"));
        // The stability lines of both sources, one per line.
        String stability = esm.getStabilityTooltip();
        // Tooltips render simple HTML, so each newline becomes <br>. An empty stability text gives
        // a null tooltip, which removes the tooltip instead of showing an empty one.
        String tip = stability.isEmpty() ? null : "<html>" + stability.replace("\n", "<br>") + "</html>";
        modbusStatus.setToolTipText(tip);
        serialStatus.setToolTipText(tip);

        // The sound combos are not editable. A stored name that is not among their items leaves
        // the selection on the first entry, "none".
        externalStartSound.setSelectedItem(GlobalSettings.externalStartSound);
        ignoredStartSound.setSelectedItem(GlobalSettings.ignoredStartSound);

        // The input is checked before anything is written. Bad input returns early with
        // GlobalSettings untouched and the form still open.
        saveSettings.addActionListener(e -> {
            String ip = modbusIp.getText().trim();
            int baud;
            try
            {
                // String.valueOf turns a null selection into "null", which fails to parse and
                // falls through to -1 like any other text. Example: " 19200 " trims to "19200" and
                // parses to 19200.
                baud = Integer.parseInt(String.valueOf(serialBaud.getSelectedItem()).trim());
            }
            catch (NumberFormatException ex)
            {
                baud = -1;
            }
            // The IP check is tested first, so when both the IP and the baud are bad, only the IP
            // message is shown.
            if (ip.isEmpty() || baud <= 0)
            {
                JOptionPane.showMessageDialog(panel1,
                        ip.isEmpty() ? "Enter the Modbus IP address." : "Enter a valid baud rate.",
                        "Invalid Setting", JOptionPane.ERROR_MESSAGE);
                return; // don't close
            }
            // The serial port is not validated. A null selection is stored as "" and any typed
            // text is stored trimmed.
            Object port = serialPort.getSelectedItem();

            GlobalSettings.modbusIp        = ip;
            // The spinner models hold Integer values, so these casts unbox them. The model bounds
            // set in createUIComponents already limit each value, e.g. the port to 1 through
            // 65535.
            GlobalSettings.modbusPort      = (int) modbusPort.getValue();
            GlobalSettings.modbusUnitId    = (int) modbusUnitId.getValue();
            GlobalSettings.modbusCoilRef   = (int) modbusCoilRef.getValue();
            GlobalSettings.modbusCoilCount = (int) modbusCoilCount.getValue();
            GlobalSettings.fineStartPort   = port == null ? "" : port.toString().trim();
            GlobalSettings.fineStartBaud   = baud;
            GlobalSettings.externalStartSound = (String) externalStartSound.getSelectedItem();
            GlobalSettings.ignoredStartSound  = (String) ignoredStartSound.getSelectedItem();
            // The flags are copied into effectively final locals, so the restart thread uses the
            // choices made at Save time and not later widget state.
            boolean modbusOn = modbusEnabled.isSelected();
            boolean serialOn = serialEnabled.isSelected();
            GlobalSettings.modbusSourceEnabled    = modbusOn;
            GlobalSettings.fineStartSourceEnabled = serialOn;
            Main.saveProps();

            // Sources are restarted so the new address and port take effect at once. They are
            // stopped first and started after a pause off the EDT, so a stopped loop, which ends
            // on its interrupt, has closed its port or connection before the new one opens it.
            Thread.ofVirtual().name("external-start-restart").start(() -> {
                esm.stop();
                try
                {
                    // If this thread is interrupted during the pause, it returns without calling
                    // either setter, which leaves the sources as esm.stop left them.
                    Thread.sleep(RESTART_PAUSE_MS);
                }
                catch (InterruptedException ex)
                {
                    return;
                }
                esm.setModbusEnabled(modbusOn);
                esm.setSerialEnabled(serialOn);
            });
            // This runs on the EDT as soon as the restart thread is launched, so the button can
            // update before the sources have been started again.
            GlobalVar.fineLineGui.updateExternalStartBtn();
            closeWindow();
        });

        cancelSettings.addActionListener(e -> closeWindow());
    }

    /**
     * Maps the manager's connected flag for the named source to the label text. sourceName must
     * match that source's getName.
     */
    private static String statusText(ExternalStartManager esm, String sourceName)
    {
        return esm.isSourceConnected(sourceName) ? "Connected" : "Not connected";
    }

    private void closeWindow()
    {
        // Disposes whichever window holds the panel, so the panel must be shown inside a window
        // when Save or Cancel runs.
        SwingUtilities.getWindowAncestor(panel1).dispose();
    }

    public JPanel getPanel()
    {
        return this.panel1;
    }

    /**
     * Builds the widgets that need a model or item list before $$$setupUI$$$ places them. Both
     * sound combos take the same array and start on "none".
     */
    private void createUIComponents()
    {
        // Sound choices: "none" first, then every bundled sound.
        String[] sounds = new String[SoundPlayer.SOUND_NAMES.length + 1];
        sounds[0] = "none";
        // Copies every bundled name in after "none", so the array is one entry longer than
        // SOUND_NAMES.
        System.arraycopy(SoundPlayer.SOUND_NAMES, 0, sounds, 1, SoundPlayer.SOUND_NAMES.length);
        externalStartSound = new JComboBox<>(sounds);
        ignoredStartSound  = new JComboBox<>(sounds);

        // "#" keeps port numbers free of grouping separators.
        modbusPort      = new JSpinner(new SpinnerNumberModel(502, 1, 65535, 1));
        modbusPort.setEditor(new JSpinner.NumberEditor(modbusPort, "#"));
        // Unit ID ranges from 0 to 255 and defaults to 0.
        modbusUnitId    = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
        // First coil ranges from 0 to 65535, defaults to 16 and gets the same "#" editor as the
        // port.
        modbusCoilRef   = new JSpinner(new SpinnerNumberModel(16, 0, 65535, 1));
        modbusCoilRef.setEditor(new JSpinner.NumberEditor(modbusCoilRef, "#"));
        // Coil count ranges from 1 to 2000 and defaults to 4.
        modbusCoilCount = new JSpinner(new SpinnerNumberModel(4, 1, 2000, 1));

        // The port list starts empty; the constructor fills it from availablePorts after the
        // layout is built.
        serialPort = new JComboBox<>();
        serialPort.setEditable(true);
        serialBaud = new JComboBox<>(BAUD_RATES);
        serialBaud.setEditable(true);
    }

    /** Adds a "label: field" row to a two-column section panel. */
    private static void addRow(JPanel section, int row, String label, JComponent field)
    {
        // Column 0 holds a fixed-size label. Column 1 holds the field, which grows horizontally
        // from a preferred width of 180 pixels; a height of -1 leaves the height to the component.
        section.add(new JLabel(label), new GridConstraints(row, 0, 1, 1, ANCHOR_WEST, FILL_NONE,
                SIZEPOLICY_FIXED, SIZEPOLICY_FIXED, null, null, null));
        section.add(field, new GridConstraints(row, 1, 1, 1, ANCHOR_WEST, FILL_HORIZONTAL,
                SIZEPOLICY_WANT_GROW | SIZEPOLICY_CAN_GROW, SIZEPOLICY_FIXED, null, new Dimension(180, -1), null));
    }

    /** Builds the form layout (IntelliJ GUI Designer). */
    private void $$$setupUI$$$()
    {
        // Must run before the layout code, which adds the created components to panels.
        createUIComponents();
        // panel1 is a 1x1 grid that holds one content panel with four stacked rows: Modbus,
        // serial, sounds and buttons.
        panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));

        JPanel content = new JPanel();
        content.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), 5, -1, false, false));
        panel1.add(content, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, null, null, null));

        // Modbus TCP start box
        JPanel modbusPanel = GlobalSettingsGui.section("Modbus TCP", 7, 2);
        content.add(modbusPanel, new GridConstraints(0, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        modbusEnabled = new JCheckBox();
        modbusEnabled.setText("Enable");
        // The checkbox spans both columns of row 0, so the field rows start at 1. That is why the
        // section has 7 rows: one for the checkbox plus six label rows.
        modbusPanel.add(modbusEnabled, new GridConstraints(0, 0, 1, 2, ANCHOR_WEST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        modbusIp = new JTextField();
        addRow(modbusPanel, 1, "IP address", modbusIp);
        addRow(modbusPanel, 2, "Port", modbusPort);
        addRow(modbusPanel, 3, "Unit ID", modbusUnitId);
        addRow(modbusPanel, 4, "First coil", modbusCoilRef);
        addRow(modbusPanel, 5, "Coil count", modbusCoilCount);
        modbusStatus = new JLabel();
        addRow(modbusPanel, 6, "Status", modbusStatus);

        // FINE Start serial box
        JPanel serialPanel = GlobalSettingsGui.section("FINE Start (serial)", 4, 2);
        content.add(serialPanel, new GridConstraints(1, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        serialEnabled = new JCheckBox();
        serialEnabled.setText("Enable");
        // This uses the same layout as Modbus: the checkbox is in row 0, then three rows for port,
        // baud and status, which fills the 4-row section.
        serialPanel.add(serialEnabled, new GridConstraints(0, 0, 1, 2, ANCHOR_WEST, FILL_NONE,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        addRow(serialPanel, 1, "Serial port", serialPort);
        addRow(serialPanel, 2, "Baud rate", serialBaud);
        serialStatus = new JLabel();
        addRow(serialPanel, 3, "Status", serialStatus);

        // Sounds
        JPanel soundPanel = GlobalSettingsGui.section("Sounds", 2, 2);
        content.add(soundPanel, new GridConstraints(2, 0, 1, 1, ANCHOR_CENTER, FILL_HORIZONTAL,
                SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, SIZEPOLICY_FIXED, null, null, null));
        addRow(soundPanel, 0, "External start", externalStartSound);
        addRow(soundPanel, 1, "Ignored start", ignoredStartSound);

        // Save / Cancel buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // The button row is anchored top-right with a preferred size of 165x41 pixels.
        content.add(buttonPanel, new GridConstraints(3, 0, 1, 1, ANCHOR_NORTHEAST, FILL_NONE,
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
