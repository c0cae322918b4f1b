import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleContext;

public class FineLineGui
{
    private JPanel panel1;
    private JTextField heatIDInput;
    private JButton startButton;
    private JButton finishButton;
    private JButton recordButton;
    private JButton heatIDEnter;
    private JPanel readyPanel;
    private JPanel livePanel;
    private JPanel finishedPanel;
    private JTextField mainFolderText;
    private JTextField exportFolderText;
    private JButton exportFolderBtn;
    private JButton mainFolderBtn;
    private JButton cameraApply;
    private JLabel cameraStatus;
    private JPanel previewPanel;
    private JTextField namespaceInput;
    private JCheckBox lineShow;
    private JSpinner noLanes;
    private JSpinner firstLane;
    private JPanel cameraStatusPlane;
    private JPanel resultsPanel;
    private JPanel settingsPane;
    private JPanel resultPanel;
    private JButton resultFileSelect;
    private JButton resultExport;
    private JComboBox<Integer> fpsSelector;
    private JComboBox<String>  resolutionSelector;
    private JComboBox<String>  cameraSelector;
    private JButton cameraRefresh;
    private JSlider resultsSlider;
    private JTabbedPane tabbedPane1;
    private JButton resultClose;
    private JButton resultReturn;
    private JLabel frameLabel;
    private JLabel frameTimeLabel;
    private JTextField addResultText;
    private JButton addResult;
    private JScrollPane readyScrollPanel;
    private JScrollPane liveScrollPanel;
    private JScrollPane finishedScrollPanel;
    private JCheckBox flipLanes;
    private JTextField offsetInput;
    private JPanel selectFilePanel;
    private JButton clearResult;
    private JButton extraResultSettings;
    private JButton autoHeatEnable;
    private JPanel newHeatPanel;
    private JButton quickSettingsShow;
    private JButton mainSettingsButton;
    private JSpinner helperSizeSpinner;
    private JSpinner lineLengthSpinner;
    private JCheckBox cropEnableCheck;
    private JComboBox<String> rotationCombo;
    private JComboBox<String> previewArCombo;
    private JCheckBox arFlipCheck;
    private JButton resultLineShowToggle, resultHelpersShowToggle;
    private JLabel VideoSettingsInfoLabelIcon;
    private JButton resultPlayButton;
    private JPanel heatControlsPanel;
    private JButton autoStartSwitch;
    private JPanel colorBar;

    // Playback
    private volatile Thread playbackThread = null;
    private boolean sliderUpdatingByCode = false;

    public JPanel getPanel() { return panel1; }

    // Key-bindings
    private final long[] recordPressTime = {0};
    private final Set<KeyStroke> registeredConfigKeyStrokes;
    private final Set<String>    heldNoRepeatActionIds;

    public FineLineGui()
    {
        $$$setupUI$$$();

        registeredConfigKeyStrokes = new HashSet<>();
        heldNoRepeatActionIds      = new HashSet<>();

        setupKeyBindings();
        setupListeners();

        // Ensures the colour bar is initialised
        updateColorBarForRecording();
    }

    // -----listener setup-----

    private void setupListeners()
    {
        ActionListener addHeatAction = e -> {
            GlobalSettings.heatNamespace = namespaceInput.getText();

            String heatID = heatIDInput.getText().trim();
            if (!heatID.isEmpty()) GlobalVar.queueManagement.addToReadyList(heatID);

            heatIDInput.setText("");
            GlobalVar.queueManagement.updateHeatListPanel(readyPanel, 0);
            refreshButtonStates();
        };
        heatIDInput.addActionListener(addHeatAction);
        heatIDEnter.addActionListener(addHeatAction);

        autoHeatEnable.addActionListener(e -> autoHeatSwitch(!GlobalSettings.isAutoHeat));

        // Right-click opens the AutoHeatSettingsGui dialog
        autoHeatEnable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    AutoHeatSettingsGui gui = new AutoHeatSettingsGui();
                    JDialog dialog = new JDialog(
                            SwingUtilities.getWindowAncestor(GlobalVar.fineLineGui.getPanel()),
                            "Auto Heat Settings",
                            Dialog.ModalityType.APPLICATION_MODAL);
                    dialog.setContentPane(gui.getPanel());
                    dialog.setResizable(false);
                    dialog.pack();
                    dialog.setLocationRelativeTo(GlobalVar.fineLineGui.getPanel());
                    dialog.setVisible(true);
                }
            }
        });

        autoStartSwitch.addActionListener(e -> {
            GlobalSettings.externalStartEnabled = !GlobalSettings.externalStartEnabled;
            updateExternalStartBtn();
        });

        autoStartSwitch.setToolTipText("External start disabled");
        // Right-click opens the ExternalStartSettingsGui dialog
        autoStartSwitch.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    ExternalStartSettingsGui gui = new ExternalStartSettingsGui();
                    JDialog dialog = new JDialog(
                            SwingUtilities.getWindowAncestor(GlobalVar.fineLineGui.getPanel()),
                            "External Start Settings",
                            Dialog.ModalityType.APPLICATION_MODAL);
                    dialog.setContentPane(gui.getPanel());
                    dialog.setResizable(false);
                    dialog.pack();
                    dialog.setLocationRelativeTo(GlobalVar.fineLineGui.getPanel());
                    dialog.setVisible(true);
                }
            }
        });

        namespaceInput .addActionListener(e -> GlobalSettings.heatNamespace = namespaceInput .getText());
        Timer nsTimer = new Timer(300, e -> GlobalSettings.heatNamespace = namespaceInput.getText());
        nsTimer.setRepeats(false);
        namespaceInput.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { nsTimer.restart(); }
            public void removeUpdate(DocumentEvent e) { nsTimer.restart(); }
            public void changedUpdate(DocumentEvent e) { nsTimer.restart(); }
        });

        startButton .addActionListener(e -> doStart());
        finishButton.addActionListener(e -> doFinish());

        recordButton.addActionListener(e -> toggleRecording());

        mainFolderText.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e) { mainFolderTextUpdater(); }
        });
        mainFolderBtn.addActionListener(e -> mainFolderTextUpdater());

        exportFolderText.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e) { exportFolderTextUpdater(); }
        });
        exportFolderBtn.addActionListener(e -> exportFolderTextUpdater());

        cameraApply.addActionListener(e -> applyCameraSettings());

        cameraSelector.addActionListener(e -> {
            String selectedCam = (String) cameraSelector.getSelectedItem();
            resolutionSelector.removeAllItems();
            fpsSelector.removeAllItems();
            resolutionSelector.setEnabled(false);
            fpsSelector.setEnabled(false);
            cameraApply.setEnabled(false);
            if (selectedCam == null || selectedCam.isEmpty()) return;
            Map<String, List<Integer>> caps = GlobalVar.cameraCapabilities.get(selectedCam);
            if (caps == null || caps.isEmpty()) { AppLogger.warn("No capabilities cached for: " + selectedCam); return; }
            caps.keySet().forEach(resolutionSelector::addItem);
            resolutionSelector.setEnabled(true);
        });

        resolutionSelector.addActionListener(e -> {
            String selectedCam = (String) cameraSelector.getSelectedItem();
            String selectedRes = (String) resolutionSelector.getSelectedItem();
            fpsSelector.removeAllItems();
            fpsSelector.setEnabled(false);
            cameraApply.setEnabled(false);
            if (selectedCam == null || selectedRes == null) return;
            Map<String, List<Integer>> caps = GlobalVar.cameraCapabilities.get(selectedCam);
            if (caps == null) return;
            List<Integer> fpsList = caps.get(selectedRes);
            if (fpsList == null || fpsList.isEmpty()) return;
            fpsList.forEach(fpsSelector::addItem);
            fpsSelector.setEnabled(true);
            cameraApply.setEnabled(true);
        });

        lineShow.addActionListener(e -> GlobalSettings.isLineShown = lineShow.isSelected());
        lineShow.addChangeListener(e -> GlobalVar.previewOverlayPanel.repaint());

        flipLanes.addActionListener(e -> GlobalSettings.areLanesFlipped = flipLanes.isSelected());

        helperSizeSpinner.addChangeListener(e -> {
            int val = Math.max(4, (int) helperSizeSpinner.getValue());
            if (val != (int) helperSizeSpinner.getValue()) helperSizeSpinner.setValue(val);
            GlobalSettings.helperSize = val;
        });

        lineLengthSpinner.addChangeListener(e -> {
            int val = Math.max(0, (int) lineLengthSpinner.getValue());
            if (val != (int) lineLengthSpinner.getValue()) lineLengthSpinner.setValue(val);
            GlobalSettings.laneLineLength = val;
        });

        cropEnableCheck.addActionListener(e -> GlobalSettings.isCropEnabled = cropEnableCheck.isSelected());

        rotationCombo.addActionListener(e -> {
            int idx = rotationCombo.getSelectedIndex();
            GlobalSettings.rotation = idx * 90;
            GlobalVar.previewOverlayPanel.repaint();
        });

        resultLineShowToggle.addActionListener(e -> {
            resultLaneSwitch(!GlobalSettings.isResultLineShown);
            GlobalVar.resultOverlayPanel.repaint();
        });
        resultHelpersShowToggle.addActionListener(e -> {
            resultHelperSwitch(!GlobalSettings.isResultHelpersShown);
            GlobalVar.resultOverlayPanel.repaint();
        });

        noLanes.addChangeListener(e -> {
            final int target = Math.max(0, (int) noLanes.getValue());
            if (target != (int) noLanes.getValue()) noLanes.setValue(target);
            while (GlobalSettings.labelPoints.size() < target)
            {
                float v = Math.min(0.1f + GlobalSettings.labelPoints.size() * 0.02f, 0.9f);
                GlobalSettings.labelPoints.addLast(new PointF(v, v));
            }
            while (GlobalSettings.labelPoints.size() > target) GlobalSettings.labelPoints.removeLast();
        });

        firstLane.addChangeListener(e -> {
            int val = Math.max(0, (int) firstLane.getValue());
            if (val != (int) firstLane.getValue()) firstLane.setValue(val);
            GlobalSettings.firstLane = val;
        });

        quickSettingsShow.addActionListener(e -> quickSettingSwitch(!GlobalSettings.isQuickSettings));

        mainSettingsButton.addActionListener(e -> {
            GlobalSettingsGui gui = new GlobalSettingsGui();
            JDialog dialog = new JDialog(
                    SwingUtilities.getWindowAncestor(GlobalVar.fineLineGui.getPanel()),
                    "Settings",
                    Dialog.ModalityType.APPLICATION_MODAL);
            dialog.setContentPane(gui.getPanel());
            dialog.setResizable(false);
            dialog.pack();
            dialog.setLocationRelativeTo(GlobalVar.fineLineGui.getPanel());
            SwingUtilities.invokeLater(() -> {
                JScrollPane scrollPane = gui.getScrollPane();
                scrollPane.getViewport().setViewPosition(new java.awt.Point(0, 0));
            });
            dialog.setVisible(true);
        });

        cameraRefresh.addActionListener(e -> refreshCameras());

        resultsSlider.setFocusable(false);
        resultsSlider.addChangeListener(e -> {
            if (!sliderUpdatingByCode) stopPlayback();

            GlobalVar.currentFrame = resultsSlider.getValue();
            if (!sliderUpdatingByCode) GlobalVar.requestShowFrame();
        });

        resultPlayButton.addActionListener(e -> {
            if (playbackThread != null && playbackThread.isAlive()) stopPlayback();
            else startPlayback();
        });
        resultFileSelect.addActionListener(e ->
        {
            JFileChooser chooser = new PersistentFileChooser(GlobalSettings.mainFolderPath);
            chooser.setFileFilter(new FileNameExtensionFilter("My Files (*.flheat)", "flheat"));
            int returnValue = chooser.showOpenDialog(null);
            if (returnValue == JFileChooser.APPROVE_OPTION)
            {
                File selectedFile = chooser.getSelectedFile();
                setExportAndCloseBtn(true);
                resultLaneSwitch(GlobalSettings.isLineShown);
                resultHelperSwitch(true);
                startResultManager(selectedFile);
            }
        });

        resultExport.addActionListener(e -> GlobalVar.resultCmdQueue.offer(2));
        resultClose .addActionListener(e -> {
            GlobalVar.resultCmdQueue.offer(0);
            setExportAndCloseBtn(false);
            toggleResultButtons(false);
        });
        resultReturn.addActionListener(e -> GlobalVar.resultCmdQueue.offer(3));

        panel1.setFocusable(true);
        panel1.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e) { panel1.requestFocusInWindow(); }
        });

        ActionListener addResultAction = e -> submitResult();
        addResult    .addActionListener(addResultAction);
        addResultText.addActionListener(addResultAction);

        clearResult.addActionListener(e -> {
            int choice = JOptionPane.showConfirmDialog(clearResult, "Clear all results?", "Clear results", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (choice == JOptionPane.YES_OPTION) GlobalVar.resultCmdQueue.offer(5);
        });

        panel1.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e) { updateWindowSize(); }
        });

        tabbedPane1.setFocusable(false);
        tabbedPane1.addChangeListener(e -> {
            if (tabbedPane1.getSelectedIndex() == 0) updatePreviewPaneSize();
            else                                     updateResultPaneSize();
        });

        Runnable applyOffset = () -> {
            try {
                long   parsed    = parseOffset(offsetInput.getText().trim());
                String formatted = formatOffset(parsed);
                offsetInput.setText(formatted);
                offsetInput.setForeground(UIManager.getColor("TextField.foreground"));
                GlobalVar.pendingOffsetMs = parsed;
                GlobalVar.resultCmdQueue.offer(4);
            } catch (IllegalArgumentException ex) {
                offsetInput.setText(formatOffset(GlobalVar.currentOffsetMs)); // revert to last good value
                offsetInput.setForeground(Color.RED);
                Timer revertColor = new Timer(2000, e -> offsetInput.setForeground(UIManager.getColor("TextField.foreground")));
                revertColor.setRepeats(false);
                revertColor.start();
            }
        };
        offsetInput.addActionListener(e -> applyOffset.run());
        offsetInput.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) { applyOffset.run(); }
        });

        extraResultSettings.addActionListener(e -> GlobalVar.resultCmdQueue.offer(6));
    }

    public void refreshButtonStates()
    {
        boolean hasReady = !GlobalVar.readyHeatList.isEmpty();
        boolean hasLive  = !GlobalVar.liveHeatList .isEmpty();
        boolean camOnline = GlobalVar.cameraStatusID == 2;

        // Start: needs a ready heat + camera online
        startButton.setEnabled(hasReady && camOnline);
        // Finish: needs a live heat
        finishButton.setEnabled(hasLive);
        // Record: needs a live heat + camera online
        recordButton.setEnabled(hasLive && camOnline);
        // Apply camera settings: disabled while recording
        cameraApply.setEnabled(!GlobalVar.recordingStatus);
    }

    private void doStart()
    {
        GlobalSettings.heatNamespace = namespaceInput.getText();
        SoundPlayer.play(GlobalSettings.manualStartSound);
        GlobalVar.queueManagement.addToHeatList(1);
        GlobalVar.queueManagement.updateHeatListPanel(readyPanel, 0);
        GlobalVar.queueManagement.updateHeatListPanel(livePanel,  1);
        refreshButtonStates();
    }

    private void doFinish() {
        if (!GlobalVar.recordingStatus) {
            GlobalVar.queueManagement.addToHeatList(2);
            GlobalVar.queueManagement.updateHeatListPanel(livePanel,     1);
            GlobalVar.queueManagement.updateHeatListPanel(finishedPanel, 2);
        }
        refreshButtonStates();
    }

    private void doFinishAndOpenResults() {
        boolean willFinish = !GlobalVar.recordingStatus;
        doFinish();
        if (willFinish) GlobalVar.queueManagement.openLatestFinishedResult();
    }

    private void toggleRecording()
    {
        if (!GlobalVar.liveHeatList.isEmpty() && GlobalVar.cameraStatusID == 2)
        {
            GlobalVar.currentLiveHeat = GlobalVar.liveHeatList.getFirst();
            GlobalVar.recordingStatus = !GlobalVar.recordingStatus;

            if (GlobalVar.recordingStatus) SoundPlayer.play(GlobalSettings.recordStartSound);

            // Refresh button icon/text and recording button
            mainButtonIconSwitch(GlobalSettings.buttonAreIcons);
        }
        refreshButtonStates();
    }

    private void submitResult()
    {
        Thread rmt = GlobalVar.resultManagerThread;
        if (rmt == null || !rmt.isAlive()) return;
        String s = addResultText.getText().trim();
        if (s.matches("\\d+"))
        {
            GlobalVar.resultCmdQueue.offer(Integer.parseInt(s) + 100);
            addResultText.setText("");
        }
    }

    private void navigateFrame(int delta)
    {
        stopPlayback();
        Thread rmt = GlobalVar.resultManagerThread;
        if (rmt != null && rmt.isAlive())
            GlobalVar.currentFrame = Math.max(0, Math.min(GlobalVar.maxFrame, GlobalVar.currentFrame + delta));
        GlobalVar.requestShowFrame();
        updateResultsSlider();
    }

    public void applyCameraSettings() {
        if (GlobalVar.recordingStatus) {
            GlobalVar.cameraStatusID = 0;
            return;
        }

        String selectedCam = (String) cameraSelector.getSelectedItem();
        String selectedRes = (String) resolutionSelector.getSelectedItem();
        Integer selectedFps = (Integer) fpsSelector.getSelectedItem();

        if (selectedCam == null || selectedRes == null || selectedFps == null) {
            GlobalVar.cameraStatusID = 0;
            return;
        }

        String[] resParts = selectedRes.split("x");
        if (resParts.length != 2) {
            AppLogger.warn("Malformed resolution string: " + selectedRes);
            GlobalVar.cameraStatusID = 0;
            return;
        }

        GlobalVar.cameraStruct = new CameraStruct(
                selectedCam,
                Integer.parseInt(resParts[0]),
                Integer.parseInt(resParts[1]),
                selectedFps);

        // Disable button while that thread is restarting
        cameraApply.setEnabled(false);
        restartCaptureThread(() -> SwingUtilities.invokeLater(() -> cameraApply.setEnabled(true)));
    }

    /**
     * If the capture thread is alive, signal it to stop and wait on a virtual thread (never blocks the EDT),
     * then restart.
     *
     * @param onComplete optional callback run once the new thread is started
     */
    public void restartCaptureThread(Runnable onComplete) {
        if (GlobalVar.recordingStatus) {
            JOptionPane.showMessageDialog(panel1,
                    "A heat is currently recording — the camera will not be restarted.\n" +
                            "Encoder settings (codec / preset / CRF) will apply on the next recording.\n" +
                            "Input buffer size (rtbufsize) requires a manual camera restart.",
                    "Settings Saved",
                    JOptionPane.INFORMATION_MESSAGE);
            if (onComplete != null) onComplete.run();
            return;
        }

        GlobalVar.threadLiveStatus = false;
        Thread old = GlobalVar.recordingThread;

        if (old != null && old.isAlive()) {
            GlobalVar.cameraStatusID = 0;
            // Spawn a cheap virtual thread whose only job is to wait for the old thread
            Thread.ofVirtual().start(() -> {
                try { old.join(); }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    AppLogger.warn("FineLineGui: interrupted while waiting for capture thread");
                }
                GlobalVar.threadLiveStatus = true;
                GlobalVar.recordingThread  = new Thread(new RecordingManagement());
                GlobalVar.recordingThread.start();
                if (onComplete != null) onComplete.run();
            });
        } else {
            GlobalVar.threadLiveStatus = true;
            GlobalVar.recordingThread  = new Thread(new RecordingManagement());
            GlobalVar.recordingThread.start();
            GlobalVar.cameraStatusID = 1;
            if (onComplete != null) onComplete.run();
        }
    }

    /**
     * Public entry point: stops any running ResultManager then starts a new one.
     * Sets all result UI states.
     */
    public void openHeatFile(File heatFile)
    {
        setExportAndCloseBtn(true);
        resultLaneSwitch(GlobalSettings.isLineShown);
        resultHelperSwitch(true);
        moveToTabbedIndex(1);
        startResultManager(heatFile);
    }

    private static void startResultManager(File heatFile) {
        Thread rmt = GlobalVar.resultManagerThread;
        if (rmt != null && rmt.isAlive()) {
            GlobalVar.resultCmdQueue.offer(0);
            // Wait off the EDT on a virtual thread, then start the new one
            Thread.ofVirtual().start(() -> {
                try { rmt.join(); }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    AppLogger.warn("Interrupted while waiting for ResultManager to stop");
                }
                launchResultManager(heatFile);
            });
        } else {
            launchResultManager(heatFile);
        }
    }

    private static void launchResultManager(File file) {
        GlobalVar.resultManagerThread = new Thread(new ResultManager(file));
        GlobalVar.resultManagerThread.start();
    }

    // -----Key bindings-----

    private void setupKeyBindings()
    {
        InputMap  im = panel1.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = panel1.getActionMap();

        for (int i = 0; i <= 9; i++)
        {
            final int      num         = i;
            final String   actionKey   = "num_" + i;
            final KeyStroke mainKS     = KeyStroke.getKeyStroke(String.valueOf(i));
            final KeyStroke numpadPress = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0 + i, 0);

            im.put(mainKS,      actionKey);
            im.put(numpadPress, actionKey);

            am.put(actionKey, action(e -> {
                Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if (focus instanceof JTextComponent || focus instanceof JSpinner) return;
                Thread rmt = GlobalVar.resultManagerThread;
                if (rmt != null && rmt.isAlive()) GlobalVar.resultCmdQueue.offer(100 + num);
            }));
        }

        registerConfigurableBindings(im, am);
    }

    /**
     * Removes all old configurable key-bindings then re-installs them from {@link KeyBindings}.
     * Safe to call from the EDT.
     */
    public void reapplyKeyBindings()
    {
        InputMap  im = panel1.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = panel1.getActionMap();
        // Remove previous configurable bindings
        for (KeyStroke ks : registeredConfigKeyStrokes) im.remove(ks);
        registeredConfigKeyStrokes.clear();
        heldNoRepeatActionIds.clear();
        // Re-register from the (now updated) singleton map
        registerConfigurableBindings(im, am);
        mainButtonIconSwitch(GlobalSettings.buttonAreIcons);  // refresh hint text
    }

    /** Registers all user-configurable bindings from {@link KeyBindings} into the given maps. */
    private void registerConfigurableBindings(InputMap im, ActionMap am)
    {
        // Non-repeat actions (Start / Finish / Finish+Results); Start acts, as its button, only
        // with a ready heat and the camera online
        bindNoRepeat(im, am, KeyBindings.HEAT_START,               () -> { if (startButton.isEnabled()) doStart(); });
        bindNoRepeat(im, am, KeyBindings.HEAT_FINISH,              this::doFinish);
        bindNoRepeat(im, am, KeyBindings.HEAT_FINISH_OPEN_RESULTS, this::doFinishAndOpenResults);

        // Immediate-press actions
        bind(im, am, KeyBindings.APPLY_CAMERA,  false, action(e -> applyCameraSettings()));
        bind(im, am, KeyBindings.ZOOM_IN,       false, action(e -> {
            if (tabbedPane1.getSelectedIndex() == 0) GlobalVar.previewImagePanel.zoomIn();
            else GlobalVar.resultImagePanel.zoomIn();
        }));
        bind(im, am, KeyBindings.ZOOM_OUT,      false, action(e -> {
            if (tabbedPane1.getSelectedIndex() == 0) GlobalVar.previewImagePanel.zoomOut();
            else GlobalVar.resultImagePanel.zoomOut();
        }));
        bind(im, am, KeyBindings.CLEAR_RESULTS, false, action(e -> {
            int choice = JOptionPane.showConfirmDialog(panel1, "Clear all results?", "Clear results",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (choice == JOptionPane.YES_OPTION) GlobalVar.resultCmdQueue.offer(5);
        }));
        bind(im, am, KeyBindings.EXPORT_RESULT, false, action(e -> GlobalVar.resultCmdQueue.offer(2)));
        bind(im, am, KeyBindings.SWITCH_TAB,    false, action(e -> tabbedPane1.setSelectedIndex((tabbedPane1.getSelectedIndex() + 1) % 2)));

        // Frame navigation
        bindFrameNav(im, am, KeyBindings.FRAME_RIGHT,       2);
        bindFrameNav(im, am, KeyBindings.FRAME_LEFT,       -2);
        bindFrameNav(im, am, KeyBindings.FRAME_RIGHT_FAST,  4);
        bindFrameNav(im, am, KeyBindings.FRAME_LEFT_FAST,  -4);
        bindFrameNav(im, am, KeyBindings.FRAME_RIGHT_SLOW,  1);
        bindFrameNav(im, am, KeyBindings.FRAME_LEFT_SLOW,  -1);

        // Exempt frame-nav and zoom keys from text-field conflicts
        exemptNavigationKeys(addResultText, offsetInput);
        exemptNavigationKeys(heatIDInput);

        // Record toggle (hold-to-record via key press/release)
        KeyStroke recKs = KeyBindings.bindings.get(KeyBindings.RECORD_TOGGLE);
        if (recKs != null)
        {
            KeyStroke pressKs   = KeyStroke.getKeyStroke(recKs.getKeyCode(), recKs.getModifiers(), false);
            KeyStroke releaseKs = KeyStroke.getKeyStroke(recKs.getKeyCode(), recKs.getModifiers(), true);
            im.put(pressKs,   "recordToggle_pressed");
            im.put(releaseKs, "recordToggle_released");
            registeredConfigKeyStrokes.add(pressKs);
            registeredConfigKeyStrokes.add(releaseKs);
        }

        am.put("recordToggle_pressed", action(e -> {
            if (GlobalVar.liveHeatList.isEmpty() || GlobalVar.cameraStatusID != 2) return;
            GlobalVar.currentLiveHeat = GlobalVar.liveHeatList.getFirst();
            if (!GlobalVar.recordingStatus)
            {
                GlobalVar.recordingStatus = true;
                updateRecordingButtonIcon(GlobalSettings.buttonAreIcons);
                recordPressTime[0]        = System.currentTimeMillis();
            }
            refreshButtonStates();
        }));

        am.put("recordToggle_released", action(e -> {
            long held = System.currentTimeMillis() - recordPressTime[0];
            if (held >= 300)
            {
                GlobalVar.recordingStatus = false;
                updateRecordingButtonIcon(GlobalSettings.buttonAreIcons);
            }
            refreshButtonStates();
        }));
    }

    // -----KeyBindings helpers-----

    private void bind(InputMap im, ActionMap am, String actionId,
                      boolean onRelease, AbstractAction act)
    {
        KeyStroke ks = KeyBindings.bindings.get(actionId);
        if (ks == null) return;
        KeyStroke actual = KeyStroke.getKeyStroke(ks.getKeyCode(), ks.getModifiers(), onRelease);
        im.put(actual, actionId);
        am.put(actionId, act);
        registeredConfigKeyStrokes.add(actual);
    }

    /**
     * Like {@link #bind} but prevents OS auto-repeat key events from re-firing the action.
     * The runnable executes only on the first press; releasing the key clears the held state.
     */
    private void bindNoRepeat(InputMap im, ActionMap am, String actionId, Runnable r)
    {
        KeyStroke ks = KeyBindings.bindings.get(actionId);
        if (ks == null) return;
        KeyStroke pressKs   = KeyStroke.getKeyStroke(ks.getKeyCode(), ks.getModifiers(), false);
        KeyStroke releaseKs = KeyStroke.getKeyStroke(ks.getKeyCode(), ks.getModifiers(), true);
        im.put(pressKs,   actionId + "_pressed");
        im.put(releaseKs, actionId + "_released");
        am.put(actionId + "_pressed",  action(e -> {
            if (heldNoRepeatActionIds.add(actionId)) r.run();
        }));
        am.put(actionId + "_released", action(e -> heldNoRepeatActionIds.remove(actionId)));
        registeredConfigKeyStrokes.add(pressKs);
        registeredConfigKeyStrokes.add(releaseKs);
    }

    private void bindFrameNav(InputMap im, ActionMap am, String actionId, int delta)
    {
        KeyStroke ks = KeyBindings.bindings.get(actionId);
        if (ks == null) return;
        KeyStroke actual = KeyStroke.getKeyStroke(ks.getKeyCode(), ks.getModifiers(), false);
        im.put(actual, actionId);
        am.put(actionId, action(e -> navigateFrame(delta)));
        registeredConfigKeyStrokes.add(actual);
    }

    /**
     * Makes the given text fields ignore any bare (no-modifier) key binding for frame
     * navigation or zoom while they have focus.
     */
    private void exemptNavigationKeys(JTextComponent... fields) {
        for (String id : new String[]{KeyBindings.FRAME_LEFT, KeyBindings.FRAME_RIGHT, KeyBindings.ZOOM_IN, KeyBindings.ZOOM_OUT}) {
            KeyStroke ks = KeyBindings.bindings.get(id);
            if (ks != null && ks.getModifiers() == 0) {
                for (JTextComponent field : fields) {
                    field.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "none");
                }
            }
        }
    }

    /** Returns " (<key label>)" for the action hint text, or an empty string if unmapped. */
    private String keyHint(String actionId)
    {
        KeyStroke ks = KeyBindings.bindings.get(actionId);
        return ks == null ? "" : " (" + KeyBindings.displayString(ks) + ")";
    }

    // ——— playback thread ———

    private void startPlayback() {
        if(GlobalVar.currentFrame >= GlobalVar.maxFrame) {
            GlobalVar.currentFrame = 0;
            GlobalVar.requestShowFrame();
            updateResultsSlider();
        }

        final int fps = GlobalVar.resultPlaybackFps > 0 ? GlobalVar.resultPlaybackFps : 30;
        final int frameStep = fps > 30 ? 2 : 1;
        final long delayMs = fps > 30 ? Math.round(2000.0 / fps) : Math.round(1000.0 / fps);

        OtherManagement om = new OtherManagement();
        Color tint = UIManager.getColor("Button.foreground");
        om.applyIcon(resultPlayButton, "main/resources/pause.png", tint);

        Thread t = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                final int next = GlobalVar.currentFrame + frameStep;
                if (next > GlobalVar.maxFrame) {
                    SwingUtilities.invokeLater(() -> new OtherManagement().applyIcon(resultPlayButton,
                            "main/resources/play.png", UIManager.getColor("Button.foreground")));
                    return;
                }
                GlobalVar.currentFrame = next;
                GlobalVar.requestShowFrame();

                SwingUtilities.invokeLater(this::updateResultsSlider);

                try { Thread.sleep(delayMs); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }, "result-playback");
        t.setDaemon(true);
        playbackThread = t;
        t.start();
    }

    public void stopPlayback() {
        Thread t = playbackThread;
        if (t != null) { t.interrupt(); playbackThread = null; }
        SwingUtilities.invokeLater(() -> new OtherManagement().applyIcon(resultPlayButton,
                "main/resources/play.png", UIManager.getColor("Button.foreground")));
    }

    private static AbstractAction action(final ActionListener l)
    {
        return new AbstractAction() {
            public void actionPerformed(ActionEvent e) { l.actionPerformed(e); }
        };
    }

    // -----Overlay-----

    public void setupOverlay()
    {
        GlobalVar.previewImagePanel   = new ZoomableImagePanel(null);
        GlobalVar.previewImagePanel  .setEmptyIcon("main/resources/video-off.png", UIManager.getColor("Panel.background"));
        GlobalVar.previewOverlayPanel = new OverlayPanel();
        GlobalVar.previewOverlayPanel.setOpaque(false);
        GlobalVar.previewOverlayPanel.setZoomPanel(GlobalVar.previewImagePanel);

        GlobalVar.previewLayeredPane.setLayout(new OverlayLayout(GlobalVar.previewLayeredPane));

        GlobalVar.previewImagePanel  .setAlignmentX(0f); GlobalVar.previewImagePanel  .setAlignmentY(0f);
        GlobalVar.previewOverlayPanel.setAlignmentX(0f); GlobalVar.previewOverlayPanel.setAlignmentY(0f);

        GlobalVar.previewLayeredPane.add(GlobalVar.previewImagePanel,   JLayeredPane.DEFAULT_LAYER);
        GlobalVar.previewLayeredPane.add(GlobalVar.previewOverlayPanel, Integer.valueOf(1));

        previewPanel.removeAll();
        previewPanel.setLayout(new BorderLayout());
        previewPanel.add(GlobalVar.previewLayeredPane, BorderLayout.CENTER);
        previewPanel.revalidate(); previewPanel.repaint();

        GlobalVar.resultImagePanel   = new ZoomableImagePanel(null);
        GlobalVar.resultImagePanel  .setEmptyIcon("main/resources/video-off.png", UIManager.getColor("Panel.background"));
        GlobalVar.resultOverlayPanel = new OverlayResultPanel(GlobalVar.resultImagePanel);
        GlobalVar.resultOverlayPanel.setOpaque(false);

        GlobalVar.resultLayeredPane.setLayout(new OverlayLayout(GlobalVar.resultLayeredPane));

        GlobalVar.resultImagePanel  .setAlignmentX(0f); GlobalVar.resultImagePanel  .setAlignmentY(0f);
        GlobalVar.resultOverlayPanel.setAlignmentX(0f); GlobalVar.resultOverlayPanel.setAlignmentY(0f);

        GlobalVar.resultLayeredPane.add(GlobalVar.resultImagePanel,   JLayeredPane.DEFAULT_LAYER);
        GlobalVar.resultLayeredPane.add(GlobalVar.resultOverlayPanel, Integer.valueOf(1));

        // Wire zoom changes so the overlay repaints on zoom (both panels)
        GlobalVar.previewImagePanel.setOnZoomChange(() -> GlobalVar.previewOverlayPanel.repaint());
        GlobalVar.resultImagePanel .setOnZoomChange(() -> GlobalVar.resultOverlayPanel .repaint());

        // Drag finish-line endpoints and zone marker points on the preview panel
        GlobalVar.previewImagePanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int rot = GlobalSettings.rotation;
                double[] frac = GlobalVar.previewImagePanel.panelToImageFrac(e.getX(), e.getY());
                PointF click = new PointF((float) frac[0], (float) frac[1]);
                int panW = GlobalVar.previewImagePanel.getWidth();
                int panH = GlobalVar.previewImagePanel.getHeight();
                // Fixed pixel radius: same number of pixels regardless of panel size
                float threshX = panW > 0 ? (float) GlobalSettings.helperSize / panW : 0.020f;
                float threshY = panH > 0 ? (float) GlobalSettings.helperSize / panH : 0.020f;
                float thresh  = Math.max(threshX, threshY);
                if (lineShow.isSelected()) {
                    PointF dispA = FrameTransform.transformPoint(GlobalSettings.lineA, rot);
                    PointF dispB = FrameTransform.transformPoint(GlobalSettings.lineB, rot);
                    if      (click.distance(dispA) < thresh) GlobalVar.draggedPoint = GlobalSettings.lineA;
                    else if (click.distance(dispB) < thresh) GlobalVar.draggedPoint = GlobalSettings.lineB;
                }
                if (GlobalVar.draggedPoint == null) {
                    for (PointF lp : GlobalSettings.labelPoints) {
                        if (click.distance(FrameTransform.transformPoint(lp, rot)) < thresh) {
                            GlobalVar.draggedPoint = lp; break;
                        }
                    }
                }
                if (GlobalVar.draggedPoint != null) {
                    // Prevent ZoomableImagePanel from treating this as the start of a pan-drag
                    GlobalVar.previewImagePanel.cancelPanDrag();
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) { GlobalVar.draggedPoint = null; }
        });

        GlobalVar.previewImagePanel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (GlobalVar.draggedPoint == null) return;
                double[] frac = GlobalVar.previewImagePanel.panelToImageFrac(e.getX(), e.getY());
                PointF disp   = new PointF((float) frac[0], (float) frac[1]);
                PointF cam    = FrameTransform.inverseTransformPoint(disp, GlobalSettings.rotation);
                GlobalVar.draggedPoint.x = Math.max(0f, Math.min(1f, cam.x));
                GlobalVar.draggedPoint.y = Math.max(0f, Math.min(1f, cam.y));
            }
        });

        resultsPanel.removeAll();
        resultsPanel.setLayout(new BorderLayout());
        resultsPanel.add(GlobalVar.resultLayeredPane, BorderLayout.CENTER);
        resultsPanel.revalidate(); resultsPanel.repaint();
    }

    // -----Theme / iconography-----

    public void applyTheme(boolean dark)
    {
        if (dark) FlatDarkLaf.setup();
        else      FlatLightLaf.setup();
        styleTabbedPane();
        SwingUtilities.updateComponentTreeUI(GlobalVar.frame);
        setupIcons();
        GlobalVar.cameraStatus.forceUpdate();
        GlobalVar.queueManagement.updateHeatListPanel(readyPanel,    0);
        GlobalVar.queueManagement.updateHeatListPanel(livePanel,     1);
        GlobalVar.queueManagement.updateHeatListPanel(finishedPanel, 2);
        // Two invokeLater passes to render correctly
        SwingUtilities.invokeLater(() -> {
            panel1.revalidate(); panel1.repaint();
            SwingUtilities.invokeLater(() -> { panel1.revalidate(); panel1.repaint(); });
        });
    }

    public static void styleTabbedPane()
    {
        Color accent = UIManager.getColor("Actions.Blue");
        UIManager.put("TabbedPane.underlineColor",      accent);
        UIManager.put("TabbedPane.underlineHeight",     4);
        UIManager.put("TabbedPane.selectedBackground",  new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 45));
        UIManager.put("TabbedPane.hoverColor",          UIManager.getColor("Button.hoverBackground"));
        UIManager.put("TabbedPane.showTabSeparators",   true);
    }

    private void setupIcons()
    {
        OtherManagement om   = new OtherManagement();
        Color           tint = UIManager.getColor("Button.foreground");

        om.applyIcon(mainFolderBtn,      "main/resources/folder-search.png",          tint);
        om.applyIcon(exportFolderBtn,    "main/resources/folder-search.png",          tint);
        om.applyIcon(heatIDEnter,        "main/resources/plus.png",                   tint);
        om.applyIcon(addResult,          "main/resources/plus.png",                   tint);
        om.applyIcon(cameraStatus,       "main/resources/video-off.png",              UIManager.getColor("Component.error.borderColor"));
        om.applyIcon(cameraRefresh,      "main/resources/rotate-cw.png", tint);
        om.applyIcon(mainSettingsButton, "main/resources/settings.png",               tint);
        om.applyIcon(extraResultSettings, "main/resources/settings.png", tint);
        om.applyIcon(VideoSettingsInfoLabelIcon, "main/resources/circle-alert.png", UIManager.getColor("Actions.Yellow"));
        om.applyIcon(resultPlayButton,   "main/resources/play.png",                   tint);
        om.applyIcon(clearResult,        "main/resources/brush-cleaning.png",         tint);

        autoHeatSwitch(GlobalSettings.isAutoHeat);
        quickSettingSwitch(GlobalSettings.isQuickSettings);
        resultLaneSwitch(GlobalSettings.isResultLineShown);
        resultHelperSwitch(GlobalSettings.isResultHelpersShown);
    }

    // -----after-init setup-----

    public void afterGuiSetup()
    {
        new Timer(25, e -> GlobalVar.previewOverlayPanel.repaint()).start();

        // The kb.* settings are loaded after the constructor registered the defaults; this also
        // refreshes the button hints (mainButtonIconSwitch).
        reapplyKeyBindings();

        Thread.ofVirtual().start(() -> {
            // Try a few times; the combo may not be populated yet
            for (int tries = 0; tries < 10; tries++) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }

                String target = GlobalVar.cameraStruct.camID;
                if (target == null || target.isEmpty()) continue;

                AtomicBoolean foundAndSet = new AtomicBoolean(false);
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        for (int i = 0; i < cameraSelector.getItemCount(); i++) {
                            if (cameraSelector.getItemAt(i).equals(target)) {
                                if (cameraSelector.getSelectedIndex() != i) {
                                    cameraSelector.setSelectedIndex(i);
                                }
                                foundAndSet.set(true);
                                break;
                            }
                        }
                    });
                } catch (Exception e) {
                    AppLogger.error("Failed to programmatically set camera selection", e);
                }

                if (foundAndSet.get()) {
                    AppLogger.info("Camera restored successfully on try #" + (tries + 1));
                    break;
                }
            }
        });

        GlobalVar.queueManagement.recoverOrphanedLiveHeats();

        setupOverlay();
        refreshCameras();

        cameraStatus.setFont(new Font(GlobalSettings.defaultFont.getName(), GlobalSettings.defaultFont.getStyle(), 20));

        namespaceInput.setText(GlobalSettings.heatNamespace != null ? GlobalSettings.heatNamespace : "");
        if (GlobalSettings.heatNamespace == null) GlobalSettings.heatNamespace = "";

        applyFolderPath(mainFolderText,   GlobalSettings.mainFolderPath,
                path -> GlobalSettings.mainFolderPath = path);
        applyFolderPath(exportFolderText, GlobalSettings.exportFolderPath,
                path -> GlobalSettings.exportFolderPath = path);

        lineShow.setSelected(GlobalSettings.isLineShown);
        flipLanes.setSelected(GlobalSettings.areLanesFlipped);
        firstLane.setValue(GlobalSettings.firstLane);
        noLanes.setValue(GlobalSettings.labelPoints.size());
        helperSizeSpinner.setValue(GlobalSettings.helperSize);
        lineLengthSpinner.setValue(GlobalSettings.laneLineLength);
        cropEnableCheck.setSelected(GlobalSettings.isCropEnabled);

        resultLaneSwitch(true);
        resultHelperSwitch(true);

        updateExternalStartBtn();

        // Populate rotation combobox and restore saved value, read first: the listener writes the
        // rotation of each selection that filling the combobox makes
        int savedRotation = GlobalSettings.rotation;
        rotationCombo.removeAllItems();
        for (String s : new String[]{"0°", "90°", "180°", "270°"}) rotationCombo.addItem(s);
        rotationCombo.setSelectedIndex(savedRotation / 90);

        // Populate AR combo and restore saved state
        previewArCombo.removeAllItems();
        for (String lbl : AR_LABELS) previewArCombo.addItem(lbl);
        int arIdx = 0;
        for (int i = 0; i < AR_RATIOS.length; i++) {
            if (Math.abs(AR_RATIOS[i] - GlobalSettings.previewAspectRatio) < 0.01f) { arIdx = i; break; }
        }
        previewArCombo.setSelectedIndex(arIdx);
        arFlipCheck.setSelected(GlobalSettings.previewArFlipped);
        arFlipCheck.setEnabled(arIdx != 0); // disable when Native
        // Apply initial AR to panel (accounting for saved flip)
        float initRaw = GlobalSettings.previewAspectRatio;
        float initEff = (initRaw > 0) && GlobalSettings.previewArFlipped ? 1f / initRaw : initRaw;
        GlobalVar.previewImagePanel.setArCropRatio(initEff);

        Runnable applyAr = () -> {
            int idx = previewArCombo.getSelectedIndex();
            if (idx < 0 || idx >= AR_RATIOS.length) return;
            float raw   = AR_RATIOS[idx];
            boolean flip = arFlipCheck.isSelected();
            arFlipCheck.setEnabled(idx != 0); // becomes disabled when Native is picked
            if (idx == 0) { flip = false; arFlipCheck.setSelected(false); }
            GlobalSettings.previewAspectRatio = raw;
            GlobalSettings.previewArFlipped   = flip;
            float effective = (raw > 0) && flip ? 1f / raw : raw;
            GlobalVar.previewImagePanel.setArCropRatio(effective);
            updatePreviewPaneSize();
        };
        previewArCombo.addActionListener(e -> applyAr.run());
        arFlipCheck.addActionListener(e -> applyAr.run());
    }

    /**
     * Sets {@code field}'s text to {@code path} if it points to an existing path,
     * otherwise falls back to the default temp location.  {@code setter} is called with
     * the chosen value so the caller can update the underlying setting field.
     */
    private void applyFolderPath(JTextField field, String path, Consumer<String> setter) {
        String effective = (path != null && !path.isEmpty() && new File(path).exists())
                ? path : GlobalSettings.tmpLocation.toString();
        setter.accept(effective);
        field.setText(effective);
        field.setToolTipText(effective);
    }

    /**
     * Attaches a focus-redirecting {@link MouseListener} to every panel outside a
     * {@link JScrollPane}, so that clicking on a panel returns focus to the main panel.
     */
    public void addFocusRedirectToPanels()
    {
        MouseListener focusStealer = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e) { panel1.requestFocusInWindow(); }
        };
        addRecursively(panel1, focusStealer);
    }

    private void addRecursively(Container root, MouseListener listener)
    {
        for (Component comp : root.getComponents())
        {
            if (comp instanceof JScrollPane) continue;
            if (comp instanceof JPanel && comp != root) comp.addMouseListener(listener);
            if (comp instanceof Container) addRecursively((Container) comp, listener);
        }
    }

    public void setPreviewImage(BufferedImage img)
    {
        GlobalVar.previewImagePanel.setImage(img);
        GlobalVar.previewOverlayPanel.repaint();
    }

    public void setResultImage(BufferedImage img)
    {
        GlobalVar.resultImagePanel.setImage(img);
    }

    public void updateCameraStatus(String iconPath, String tooltip, String uiColor)
    {
        new OtherManagement().applyIcon(cameraStatus, iconPath, UIManager.getColor(uiColor));
        cameraStatusPlane.setToolTipText(tooltip);
        refreshButtonStates();
    }

    public void updateCameraStatus(int fps, String tooltip, String uiColor)
    {
        cameraStatus.setIcon(new ImageIcon("")); // set empty
        cameraStatus.setText(String.valueOf(fps));
        cameraStatusPlane.setToolTipText(tooltip);
        cameraStatus.setForeground(UIManager.getColor(uiColor));
        refreshButtonStates();
    }

    public void buttonUpdateOnCamera() { refreshButtonStates(); }

    public void mainButtonIconSwitch(boolean areIcons)
    {
        OtherManagement om   = new OtherManagement();
        Color           tint = UIManager.getColor("Button.foreground");

        if (areIcons)
        {
            startButton.setMinimumSize(new Dimension(-1, -1));
            finishButton.setMinimumSize(new Dimension(-1, -1));
            om.applyIcon(startButton,       "main/resources/play.png",                   tint);
            om.applyIcon(finishButton,      "main/resources/folder-archive.png",         tint);
            om.applyIcon(resultFileSelect,  "main/resources/file-search-corner.png",     tint);
            om.applyIcon(resultExport,      "main/resources/list-plus.png",              tint);
            om.applyIcon(resultClose,       "main/resources/sticky-note-x.png",          tint);
            om.applyIcon(resultReturn,      "main/resources/undo-2.png",                 tint);
        }
        else
        {
            startButton.setMinimumSize(new Dimension(130, -1));
            finishButton.setMinimumSize(new Dimension(140, -1));
            om.clearIconWithText(startButton,      "Start"    + keyHint(KeyBindings.HEAT_START));
            om.clearIconWithText(finishButton,     "Finish"   + keyHint(KeyBindings.HEAT_FINISH));
            om.clearIconWithText(resultFileSelect, "Select");
            om.clearIconWithText(resultExport,     "Export");
            om.clearIconWithText(resultClose,      "Close");
            om.clearIconWithText(resultReturn,     "Return");
        }

        updateRecordingButtonIcon(areIcons);

        // Re-layout the control bar so the buttons reflow with the new sizing
        heatControlsPanel.revalidate();
        heatControlsPanel.repaint();
    }

    public void updateRecordingButtonIcon(boolean areIcons) {
        OtherManagement om = new OtherManagement();
        Color tint = UIManager.getColor("Button.foreground");

        if (areIcons) {
            recordButton.setMinimumSize(new Dimension(-1, -1));
            if (GlobalVar.recordingStatus) {
                om.applyIconWithText(recordButton, "main/resources/octagon-minus.png", tint, "");
            } else {
                om.applyIconWithText(recordButton, "main/resources/file-video-camera.png", tint, "");
            }
        } else {
            recordButton.setMinimumSize(new Dimension(150, -1)); // adjusted for keyboard hint
            if (GlobalVar.recordingStatus) {
                om.clearIconWithText(recordButton, "Stop" + keyHint(KeyBindings.RECORD_TOGGLE));
            } else {
                om.clearIconWithText(recordButton, "Record" + keyHint(KeyBindings.RECORD_TOGGLE));
            }
        }

        recordButton.setBackground(GlobalVar.recordingStatus
                ? UIManager.getColor("Button.focusedBorderColor")
                : UIManager.getColor("Button.background"));
        recordButton.revalidate();

        updateColorBarForRecording();
    }

    private static final int COLOR_BAR_FLASH_MS = 500;
    private Timer colorBarFlashTimer;

    /**
     * Briefly turns the colorBar yellow, then reverts to the
     * correct state after {@value COLOR_BAR_FLASH_MS} ms.
     */
    public void flashColorBarStart() {
        if (colorBarFlashTimer != null) colorBarFlashTimer.stop();
        colorBar.setBackground(UIManager.getColor("Actions.Yellow"));

        colorBarFlashTimer = new Timer(COLOR_BAR_FLASH_MS, e -> updateColorBarForRecording());
        colorBarFlashTimer.setRepeats(false);
        colorBarFlashTimer.start();
    }

    /**
     * Sets the colorBar to blue while recording, or back to the panel background
     * when idle. Called by {@link #updateRecordingButtonIcon} so it always stays
     * in sync with the recording flag.
     */
    private void updateColorBarForRecording() {
        if (colorBarFlashTimer != null) { colorBarFlashTimer.stop(); colorBarFlashTimer = null; }
        colorBar.setBackground(GlobalVar.recordingStatus
                ? UIManager.getColor("Actions.Blue")
                : UIManager.getColor("Panel.background"));
    }

    /** Refreshes the heat list panel for the given queue index and updates button states. */
    public void updateIndex(int listType)
    {
        switch (listType)
        {
            case 0 -> GlobalVar.queueManagement.updateHeatListPanel(readyPanel,    0);
            case 1 -> GlobalVar.queueManagement.updateHeatListPanel(livePanel,     1);
            case 2 -> GlobalVar.queueManagement.updateHeatListPanel(finishedPanel, 2);
        }
        refreshButtonStates();
    }

    public void refreshCameras()
    {
        cameraSelector.setEnabled(false);
        resolutionSelector.removeAllItems(); resolutionSelector.setEnabled(false);
        fpsSelector.removeAllItems(); fpsSelector.setEnabled(false);
        cameraApply.setEnabled(false);

        Thread.ofVirtual().start(() -> {
            Map<String, Map<String, List<Integer>>> caps = new OtherManagement().getAllCameraCapabilities();
            SwingUtilities.invokeLater(() -> {
                GlobalVar.cameraCapabilities = caps;
                String previousCam = GlobalVar.cameraStruct.camID;
                cameraSelector.removeAllItems();
                caps.keySet().forEach(cameraSelector::addItem);
                cameraSelector.setEnabled(true);
                if (previousCam == null || previousCam.isEmpty()) return;
                for (int i = 0; i < cameraSelector.getItemCount(); i++)
                {
                    if (cameraSelector.getItemAt(i).equals(previousCam))
                    {
                        cameraSelector.setSelectedIndex(i);
                        restoreSavedResolutionAndFps();
                        break;
                    }
                }
            });
        });
    }

    private void restoreSavedResolutionAndFps()
    {
        String savedRes = GlobalVar.cameraStruct.width + "x" + GlobalVar.cameraStruct.height;
        int    savedFps = GlobalVar.cameraStruct.fps;
        for (int i = 0; i < resolutionSelector.getItemCount(); i++)
        {
            if (resolutionSelector.getItemAt(i).equals(savedRes))
            {
                resolutionSelector.setSelectedIndex(i);
                for (int j = 0; j < fpsSelector.getItemCount(); j++)
                {
                    if (fpsSelector.getItemAt(j).equals(savedFps))
                    {
                        fpsSelector.setSelectedIndex(j);
                        break;
                    }
                }
                break;
            }
        }
    }

    public void updateHeatResultInfo(HeatStruct hs, boolean emptyFile)
    {
        if (emptyFile) {
            tabbedPane1.setTitleAt(1, "Results - Empty File!");
            Timer timer = new Timer(5000, e -> {
                if ("Results - Empty File!".equals(tabbedPane1.getTitleAt(1))) {
                    tabbedPane1.setTitleAt(1, "Results");
                }
            });
            timer.setRepeats(false);
            timer.start();
        }
        else if (hs != null)
        {
            LocalDateTime ldt = Instant.ofEpochMilli(hs.timestamp)
                    .atZone(ZoneId.systemDefault()).toLocalDateTime();
            String formatted = ldt.format(DateTimeFormatter.ofPattern("HH:mm:ss:SSS"));
            tabbedPane1.setTitleAt(1, "Results - " + hs.label() + " @ " + formatted);
        }
        else tabbedPane1.setTitleAt(1, "Results");
    }

    public void updateResultsSlider()
    {
        sliderUpdatingByCode = true;
        try
        {
            resultsSlider.setMaximum(GlobalVar.maxFrame);
            resultsSlider.setValue(GlobalVar.currentFrame);
            resultsSlider.setEnabled(GlobalVar.maxFrame != 0);
        }
        finally { sliderUpdatingByCode = false; }
    }

    public void updateResultsList(List<ResultStruct> rsl)
    {
        resultPanel.removeAll();
        if (rsl != null)
        {
            resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
            for (int i = 0; i < rsl.size(); i++) resultPanel.add(buildResultRow(rsl, i));
        }
        resultPanel.revalidate(); resultPanel.repaint();
    }

    private JPanel buildResultRow(List<ResultStruct> rsl, int i)
    {
        ResultStruct r    = rsl.get(i);
        int          rowH = (int)(GlobalSettings.defaultFont.getSize() * 2.6);

        JPanel row = new JPanel(new BorderLayout());
        row.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 6));
        row.setMaximumSize(new Dimension(500, rowH));

        JLabel posLabel  = new JLabel(i + 1 + ".");
        JLabel idLabel   = new JLabel(String.valueOf(r.id));
        JLabel timeLabel = new JLabel(formatTime(r.time));

        for (JLabel l : new JLabel[]{posLabel, idLabel})
        {
            l.setPreferredSize(new Dimension(50, rowH));
            l.setMaximumSize(new Dimension(50, rowH));
        }

        int btnSize = rowH - 8;
        JButton trashBtn = new JButton();
        trashBtn.setPreferredSize(new Dimension(btnSize, btnSize));
        trashBtn.setMaximumSize(new Dimension(btnSize, btnSize));
        trashBtn.setMinimumSize(new Dimension(btnSize, btnSize));
        trashBtn.setFocusable(false);
        trashBtn.setBorderPainted(false);
        trashBtn.setContentAreaFilled(false);
        new OtherManagement().applyIcon(trashBtn, "main/resources/trash.png", UIManager.getColor("Actions.Red"));
        trashBtn.addActionListener(e -> confirmRemove(row, rsl, i));

        JPanel eastPanel = new JPanel(new BorderLayout(4, 0));
        eastPanel.setOpaque(false);
        eastPanel.add(timeLabel, BorderLayout.CENTER);
        eastPanel.add(trashBtn,  BorderLayout.EAST);

        row.add(posLabel,  BorderLayout.WEST);
        row.add(idLabel,   BorderLayout.CENTER);
        row.add(eastPanel, BorderLayout.EAST);

        if (r.time < 0) row.setBackground(i % 2 == 1 ? UIManager.getColor("Component.error.borderColor") : UIManager.getColor("Component.error.focusedBorderColor"));
        else if (i % 2 == 1) row.setBackground(UIManager.getColor("Slider.trackColor"));

        row.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.isPopupTrigger() || !SwingUtilities.isLeftMouseButton(e)) return;
                GlobalVar.pendingSnapResultIndex = i;
                GlobalVar.resultCmdQueue.offer(10);
            }
            public void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) confirmRemove(row, rsl, i); }
            public void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) confirmRemove(row, rsl, i); }
        });

        return row;
    }

    private static void confirmRemove(JPanel row, List<ResultStruct> rsl, int i)
    {
        int choice = JOptionPane.showConfirmDialog(row, "Clear " + rsl.get(i).id + " from results?", "Confirm", JOptionPane.YES_NO_OPTION);
        if (choice == JOptionPane.YES_OPTION) GlobalVar.resultCmdQueue.offer(-100 - rsl.get(i).id);
    }

    public void moveToTabbedIndex(int index) { tabbedPane1.setSelectedIndex(index); }

    public void setExportAndCloseBtn(boolean en) { resultExport.setEnabled(en); resultClose.setEnabled(en); }
    public void setReturnBtn(boolean en) { resultReturn.setEnabled(en); }
    public void setFrameLabel(long time)
    {
        frameLabel.setText(GlobalVar.currentFrame + "/" + GlobalVar.maxFrame);
        frameTimeLabel.setText(time != 0 ? formatTime(time) : "-");
    }

    public void toggleResultButtons(boolean enable)
    {
        offsetInput.setEnabled(enable);
        addResultText.setEnabled(enable); addResult.setEnabled(enable);
        clearResult.setEnabled(enable); extraResultSettings.setEnabled(enable);
        resultHelpersShowToggle.setEnabled(enable); resultLineShowToggle.setEnabled(enable);
        resultPlayButton.setEnabled(enable);
        if (!enable) stopPlayback();
        if (enable) addResultText.setText("");
    }

    public void updateExternalStartBtn()
    {
        OtherManagement om = new OtherManagement();
        boolean enabled   = GlobalSettings.externalStartEnabled;
        boolean connected = GlobalVar.externalStartManager.isAnyConnected();

        String iconPath = enabled
                ? "main/resources/megaphone.png"
                : "main/resources/megaphone-off.png";

        Color tint;
        if (connected && enabled)
        {
            tint = UIManager.getColor("Actions.Green");
        }
        else if (connected)
        {
            tint = UIManager.getColor("Actions.Green").darker();
        }
        else if (enabled)
        {
            tint = UIManager.getColor("Actions.Red");
        }
        else
        {
            tint = UIManager.getColor("Actions.Red").darker();
        }

        om.applyIcon(autoStartSwitch, iconPath, tint);

        String sources   = GlobalVar.externalStartManager.getConnectedNames();
        String stability = GlobalVar.externalStartManager.getStabilityTooltip();
        StringBuilder tip = new StringBuilder("<html>");
        tip.append(enabled ? "<b>External start ON</b>" : "External start OFF — right-click to configure");
        tip.append("<br>").append(sources);
        if (!stability.isEmpty())
        {
            for (String line : stability.split("\n")) tip.append("<br>").append(line);
        }
        tip.append("</html>");
        autoStartSwitch.setToolTipText(tip.toString());
    }

    private Timer externalFlashTimer;

    /** Briefly flashes the autoStart button yellow then reverts. */
    public void flashExternalStartBtn()
    {
        OtherManagement om = new OtherManagement();
        om.applyIcon(autoStartSwitch, "main/resources/megaphone-off.png", UIManager.getColor("Actions.Yellow"));
        if (externalFlashTimer != null) externalFlashTimer.stop();
        externalFlashTimer = new Timer(600, e -> updateExternalStartBtn());
        externalFlashTimer.setRepeats(false);
        externalFlashTimer.start();
    }

    public void autoHeatSwitch(boolean enable)
    {
        OtherManagement om = new OtherManagement();
        GlobalSettings.isAutoHeat = enable;
        if (enable)
            om.applyIcon(autoHeatEnable, "main/resources/layers-plus.png", UIManager.getColor("Actions.Blue"));
        else
            om.applyIcon(autoHeatEnable, "main/resources/layers-plus.png", UIManager.getColor("Button.default.focusColor"));
    }

    public void resultLaneSwitch(boolean enable)
    {
        OtherManagement om = new OtherManagement();
        GlobalSettings.isResultLineShown = enable;
        if(enable)
            om.applyIcon(resultLineShowToggle, "main/resources/flag.png", UIManager.getColor("Actions.Blue"));
        else
            om.applyIcon(resultLineShowToggle, "main/resources/flag.png", UIManager.getColor("Button.default.focusColor"));
    }
    public void resultHelperSwitch(boolean enable)
    {
        OtherManagement om = new OtherManagement();
        GlobalSettings.isResultHelpersShown = enable;
        if(enable)
            om.applyIcon(resultHelpersShowToggle, "main/resources/chart-no-axes-gantt.png", UIManager.getColor("Actions.Blue"));
        else
            om.applyIcon(resultHelpersShowToggle, "main/resources/chart-no-axes-gantt.png", UIManager.getColor("Button.default.focusColor"));
    }

    public void quickSettingSwitch(boolean show)
    {
        OtherManagement om = new OtherManagement();
        GlobalSettings.isQuickSettings = show;
        settingsPane.setVisible(show); updateWindowSize();
        settingsPane.getParent().revalidate(); settingsPane.getParent().repaint();
        if (show)
            om.applyIcon(quickSettingsShow, "main/resources/eye.png", UIManager.getColor("Actions.Blue"));
        else
            om.applyIcon(quickSettingsShow, "main/resources/eye-closed.png", UIManager.getColor("Button.default.focusColor"));
    }

    /**
     * Push the current {@link GlobalSettings} values into all the quick-settings panel widgets.
     */
    public void syncFromGlobalSettings()
    {
        lineShow         .setSelected(GlobalSettings.isLineShown);
        flipLanes        .setSelected(GlobalSettings.areLanesFlipped);
        firstLane        .setValue(GlobalSettings.firstLane);
        noLanes          .setValue(GlobalSettings.labelPoints.size());
        helperSizeSpinner.setValue(GlobalSettings.helperSize);
        lineLengthSpinner.setValue(GlobalSettings.laneLineLength);
        cropEnableCheck  .setSelected(GlobalSettings.isCropEnabled);
        rotationCombo    .setSelectedIndex(GlobalSettings.rotation / 90);
        namespaceInput   .setText(GlobalSettings.heatNamespace);
        GlobalVar.previewOverlayPanel.repaint();
    }

    /** Sets the offset field to the formatted representation of {@code ms}. */
    public void setOffsetField(long ms)
    {
        offsetInput.setText(formatOffset(ms));
    }

    /**
     * Briefly flashes the export button to indicate the export outcome.
     * On success, also sets the file-selector panel title to include the exported filename.
     * Green = success, red = failure; reverts to the button's normal background after 2 s.
     *
     * @param success  {@code true} for success (green), {@code false} for failure (red)
     * @param filename the output filename; used in the panel title on success; may be null
     */
    public void flashExportButton(boolean success, String filename)
    {
        resultExport.setBackground(success
                ? UIManager.getColor("Component.success.borderColor")
                : UIManager.getColor("Component.error.borderColor"));

        // Show the exported filename in the panel title on success
        if (success && filename != null)
        {
            selectFilePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(
                    javax.swing.BorderFactory.createEtchedBorder(),
                    "Select File - Exported: " + filename));
        }

        javax.swing.Timer revert = new javax.swing.Timer(2000, e ->
                resultExport.setBackground(UIManager.getColor("Button.background")));
        revert.setRepeats(false);
        revert.start();
    }

    public int[] getImgPanelSize() {
        return new int[]{previewPanel.getWidth(), previewPanel.getHeight()};
    }

    // -----AR crop helpers-----

    private static final String[] AR_LABELS = {"Native", "16:9", "4:3", "3:1", "2:1", "1:1"};
    private static final float[]  AR_RATIOS = {0f, 16f / 9f, 4f / 3f, 3f / 1f, 2f / 1f, 1f};

    /**
     * Returns the effective aspect ratio for the preview panel, applying any flip.
     * Priority: user-selected AR (with flip applied) > computed from recording resolution > 16/9.
     */
    private float getEffectivePreviewRatio() {
        float ar = GlobalSettings.previewAspectRatio;
        if (ar > 0) return GlobalSettings.previewArFlipped ? (1f / ar) : ar;

        CameraStruct cs = GlobalVar.cameraStruct;
        if (cs != null && cs.width > 0 && cs.height > 0) {
            int[] rotDims = FrameTransform.rotatedDims(cs.width, cs.height, GlobalSettings.rotation);
            if (rotDims[1] > 0) return rotDims[0] / (float) rotDims[1];
        }
        return 16f / 9f;
    }

    /**
     * Returns the effective AR for the results panel, falling back to 16/9 when none is set.
     */
    private float getEffectiveResultRatio() {
        float ar = GlobalVar.resultAspectRatio;
        return ar > 0 ? ar : (16f / 9f);
    }

    private void updateWindowSize() {
        updatePreviewPaneSize();
        updateResultPaneSize();
    }

    private void updatePreviewPaneSize() {
        int[] avail = availableSpace();
        positionPane(GlobalVar.previewLayeredPane, previewPanel, avail[0], avail[1], getEffectivePreviewRatio());
    }

    public void updateResultPaneSize() {
        int[] avail = availableSpace();
        positionPane(GlobalVar.resultLayeredPane, resultsPanel, avail[0], avail[1], getEffectiveResultRatio());
    }

    private int[] availableSpace() {
        int fontSz = GlobalSettings.defaultFont.getSize();
        int vOffset = GlobalSettings.isQuickSettings ? 12 : 0;
        return new int[]{panel1.getWidth() - fontSz * 50, panel1.getHeight() - fontSz * (15 + vOffset)};
    }

    private static void positionPane(JLayeredPane pane, JPanel host,
                                     int availW, int availH, float ratio) {
        int newW = availW, newH = (int)(availW / ratio);
        if (newH > availH) { newH = availH; newW = (int)(availH * ratio); }
        int x = (availW - newW) / 2, y = (availH - newH) / 2;
        pane.setBounds(x, y, newW, newH);
        host.setPreferredSize(new Dimension(newW, newH));
        pane.revalidate(); pane.repaint(); host.revalidate(); host.repaint();
    }

    // -----string utils-----

    /** Formats {@code ms} as {@code [-]mm:ss.ddd}. */
    private static String formatTime(long ms)
    {
        String sign = ms < 0 ? "-" : "";
        long abs = Math.abs(ms);
        long minutes = abs % 3600000L / 60000L;
        long seconds = abs % 60000L / 1000L;
        long millis = abs % 1000L;
        return String.format("%s%02d:%02d.%03d", sign, minutes, seconds, millis);
    }

    /**
     * Formats {@code ms} as {@code [+/-]mmm:ss.ddd}:
     * always shows the sign, zero-pads minutes to 3 digits and seconds to 2 digits.
     * Example: {@code -000:04.683}
     */
    private static String formatOffset(long ms)
    {
        char sign = ms < 0 ? '-' : '+';
        long abs = Math.abs(ms);
        return String.format("%c%03d:%02d.%03d", sign, abs / 60000L, abs % 60000L / 1000L, abs % 1000L);
    }

    /**
     * Parses a signed offset string in {@code [+/-]mmm:ss.ddd} or plain seconds form.
     * Throws {@link IllegalArgumentException} for unparsable input or seconds out of range.
     */
    private static long parseOffset(String s)
    {
        if (s == null || s.isEmpty()) return 0L;
        int sign = 1;
        if (s.startsWith("-")) { sign = -1; s = s.substring(1).trim(); }
        else if (s.startsWith("+")) { s = s.substring(1).trim(); }
        if (s.contains(":"))
        {
            String[] parts = s.split(":", 2);
            long minutes = Long.parseLong(parts[0].trim());
            double secs = Double.parseDouble(parts[1].trim());
            if (secs < 0.0 || secs >= 60.0) throw new IllegalArgumentException("seconds out of range");
            return sign * (minutes * 60000L + Math.round(secs * 1000.0));
        }
        return sign * Math.round(Double.parseDouble(s) * 1000.0);
    }

    // -----folder chooser dialog-----

    private void mainFolderTextUpdater()
    {
        JFileChooser chooser = new JFileChooser(GlobalSettings.mainFolderPath);
        chooser.setPreferredSize(new Dimension(600, 600));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnValue = chooser.showSaveDialog(null);
        if (returnValue == JFileChooser.APPROVE_OPTION)
        {
            GlobalSettings.mainFolderPath = chooser.getSelectedFile().getAbsolutePath();
            mainFolderText.setText(GlobalSettings.mainFolderPath);
            mainFolderText.setToolTipText(GlobalSettings.mainFolderPath);
        }
    }

    private void exportFolderTextUpdater()
    {
        JFileChooser chooser = new JFileChooser(GlobalSettings.exportFolderPath);
        chooser.setPreferredSize(new Dimension(600, 600));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnValue = chooser.showSaveDialog(null);
        if (returnValue == JFileChooser.APPROVE_OPTION)
        {
            GlobalSettings.exportFolderPath = chooser.getSelectedFile().getAbsolutePath();
            exportFolderText.setText(GlobalSettings.exportFolderPath);
            exportFolderText.setToolTipText(GlobalSettings.exportFolderPath);
        }
    }

    /** Updates the folder text fields from the settings without opening a dialog. */
    public void dumpFolderTextUpdater()
    {
        mainFolderText.setText(GlobalSettings.mainFolderPath);
        mainFolderText.setToolTipText(GlobalSettings.mainFolderPath);
        exportFolderText.setText(GlobalSettings.exportFolderPath);
        exportFolderText.setToolTipText(GlobalSettings.exportFolderPath);
    }

    /**
     * A text field that renders greyed-out placeholder text while the field is empty.
     * Extends {@link JTextField} directly so no delegation or custom property handling is needed.
     */
    class PlaceholderTextField extends JTextField {
        private final String placeholder;

        public PlaceholderTextField(String placeholder) {
            this.placeholder = placeholder;
            getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { repaint(); }
                public void removeUpdate(DocumentEvent e) { repaint(); }
                public void changedUpdate(DocumentEvent e) { repaint(); }
            });
            addFocusListener(new FocusAdapter() {
                @Override public void focusGained(FocusEvent e) { repaint(); }
                @Override public void focusLost(FocusEvent e)   { repaint(); }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (!getText().isEmpty()) return;

            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(
                    RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2.setColor(Color.GRAY);
            g2.setFont(getFont().deriveFont(Font.ITALIC));
            Insets insets = getInsets();
            g2.drawString(placeholder,
                    insets.left + 2,
                    getHeight() / 2 + getFont().getSize() / 2 - 2);
            g2.dispose();
        }
    }

    private void createUIComponents()
    {
        heatIDInput = new PlaceholderTextField("H-67");
        ((AbstractDocument) heatIDInput.getDocument()).setDocumentFilter(new AllowedCharsFilter());
        namespaceInput = new JTextField();
        ((AbstractDocument) namespaceInput.getDocument()).setDocumentFilter(new AllowedCharsFilter());
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$()
    {
        createUIComponents();
        panel1 = new JPanel();
        panel1.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(4, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        final Font panel1Font = this.$$$getFont$$$(null, -1, -1, panel1.getFont());
        if (panel1Font != null) panel1.setFont(panel1Font);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(5, 20, 20, 20), 10, -1, false, false));
        panel2.setFocusable(false);
        panel1.add(panel2, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, new java.awt.Dimension(300, 300), null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(3, 1, new java.awt.Insets(0, 0, 0, 0), 0, 10, false, false));
        panel3.setFocusable(false);
        panel2.add(panel3, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, new java.awt.Dimension(230, -1), new java.awt.Dimension(230, -1), null));
        finishedScrollPanel = new JScrollPane();
        finishedScrollPanel.setHorizontalScrollBarPolicy(31);
        finishedScrollPanel.setVerticalScrollBarPolicy(22);
        panel3.add(finishedScrollPanel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, new java.awt.Dimension(-1, 170), new java.awt.Dimension(-1, 170), null));
        finishedScrollPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Finished", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        finishedPanel = new JPanel();
        finishedPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        finishedPanel.setEnabled(true);
        finishedScrollPanel.setViewportView(finishedPanel);
        liveScrollPanel = new JScrollPane();
        liveScrollPanel.setHorizontalScrollBarPolicy(31);
        liveScrollPanel.setVerticalScrollBarPolicy(22);
        panel3.add(liveScrollPanel, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, new java.awt.Dimension(-1, 170), new java.awt.Dimension(-1, 170), null));
        liveScrollPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Live", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        livePanel = new JPanel();
        livePanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        livePanel.setEnabled(true);
        liveScrollPanel.setViewportView(livePanel);
        readyScrollPanel = new JScrollPane();
        readyScrollPanel.setHorizontalScrollBarPolicy(31);
        readyScrollPanel.setVerticalScrollBarPolicy(22);
        panel3.add(readyScrollPanel, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, new java.awt.Dimension(-1, 170), new java.awt.Dimension(-1, 170), null));
        readyScrollPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Ready", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        readyPanel = new JPanel();
        readyPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        readyPanel.setName("");
        readyPanel.setToolTipText("");
        readyScrollPanel.setViewportView(readyPanel);
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel4.setFocusable(false);
        panel2.add(panel4, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        tabbedPane1 = new JTabbedPane();
        tabbedPane1.setEnabled(true);
        tabbedPane1.setFocusable(true);
        tabbedPane1.setOpaque(false);
        tabbedPane1.setTabLayoutPolicy(0);
        tabbedPane1.setTabPlacement(1);
        panel4.add(tabbedPane1, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0, false, false));
        panel5.setFocusable(false);
        panel5.setOpaque(false);
        tabbedPane1.addTab("Preview", null, panel5, null);
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(2, 1, new java.awt.Insets(5, 5, 5, 5), -1, -1, false, false));
        panel6.setFocusable(false);
        panel5.add(panel6, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(6, 2, new java.awt.Insets(5, 5, 5, 5), 5, 5, false, false));
        panel7.setFocusable(false);
        panel6.add(panel7, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTH, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new java.awt.Dimension(200, 265), null, 0, true));
        panel7.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Lane / Line Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("First Lane");
        panel7.add(label1, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setText("No. of lanes");
        panel7.add(label2, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        lineShow = new JCheckBox();
        lineShow.setSelected(true);
        lineShow.setText("Show Line");
        panel7.add(lineShow, new com.intellij.uiDesigner.core.GridConstraints(5, 0, 1, 2, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        noLanes = new JSpinner();
        panel7.add(noLanes, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, new java.awt.Dimension(40, -1), null, null));
        firstLane = new JSpinner();
        panel7.add(firstLane, new com.intellij.uiDesigner.core.GridConstraints(1, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, new java.awt.Dimension(40, -1), null, null));
        flipLanes = new JCheckBox();
        flipLanes.setText("Flip Lane Markers");
        panel7.add(flipLanes, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 2, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        helperSizeSpinner = new JSpinner();
        panel7.add(helperSizeSpinner, new com.intellij.uiDesigner.core.GridConstraints(2, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, new java.awt.Dimension(40, -1), null, null));
        final JLabel label3 = new JLabel();
        label3.setText("Marker Size");
        panel7.add(label3, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label4 = new JLabel();
        label4.setText("Marker Length");
        panel7.add(label4, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        lineLengthSpinner = new JSpinner();
        panel7.add(lineLengthSpinner, new com.intellij.uiDesigner.core.GridConstraints(3, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, new java.awt.Dimension(40, -1), null, null));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(4, 2, new java.awt.Insets(5, 5, 5, 5), -1, 5, false, false));
        panel6.add(panel8, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTH, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, true));
        panel8.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Video Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label5 = new JLabel();
        label5.setText("Rotation");
        panel8.add(label5, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        rotationCombo = new JComboBox<>();
        panel8.add(rotationCombo, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        final JLabel label6 = new JLabel();
        label6.setText("Aspect Ratio");
        panel8.add(label6, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        previewArCombo = new JComboBox<>();
        panel8.add(previewArCombo, new com.intellij.uiDesigner.core.GridConstraints(1, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        arFlipCheck = new JCheckBox();
        arFlipCheck.setText("Flip AR");
        arFlipCheck.setToolTipText("Swap width and height of the aspect ratio (e.g. 16:9 becomes 9:16)");
        panel8.add(arFlipCheck, new com.intellij.uiDesigner.core.GridConstraints(2, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        cropEnableCheck = new JCheckBox();
        cropEnableCheck.setText("Crop to View");
        cropEnableCheck.setToolTipText("Record only the zoomed/panned region visible in the live preview");
        panel8.add(cropEnableCheck, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        VideoSettingsInfoLabelIcon = new JLabel();
        VideoSettingsInfoLabelIcon.setAlignmentX(0.5f);
        VideoSettingsInfoLabelIcon.setAlignmentY(0.5f);
        VideoSettingsInfoLabelIcon.setHorizontalTextPosition(2);
        VideoSettingsInfoLabelIcon.setText("....");
        VideoSettingsInfoLabelIcon.setToolTipText("Enabling 'Crop to View' will save your video \nbased on your current preview frame. \nThis isn't a substitute for zoom \u2014 use your camera's \nzoom function if available for better quality.");
        panel8.add(VideoSettingsInfoLabelIcon, new com.intellij.uiDesigner.core.GridConstraints(3, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        previewPanel = new JPanel();
        previewPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        previewPanel.setFocusable(false);
        panel5.add(previewPanel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel9.setFocusable(false);
        panel9.setOpaque(false);
        tabbedPane1.addTab("Results", null, panel9, null);
        resultsPanel = new JPanel();
        resultsPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        resultsPanel.setFocusable(false);
        resultsPanel.setOpaque(true);
        panel9.add(resultsPanel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel10 = new JPanel();
        panel10.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(4, 1, new java.awt.Insets(5, 5, 5, 5), -1, -1, false, false));
        panel10.setFocusable(false);
        panel10.setOpaque(false);
        panel9.add(panel10, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel11 = new JPanel();
        panel11.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(2, 3, new java.awt.Insets(0, 5, 0, 5), -1, -1, false, false));
        panel11.setFocusable(false);
        panel10.add(panel11, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel11.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Results", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        scrollPane1.setHorizontalScrollBarPolicy(31);
        scrollPane1.setVerticalScrollBarPolicy(22);
        panel11.add(scrollPane1, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 3, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, new java.awt.Dimension(-1, 50), null, null));
        scrollPane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Pos. No. Time", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        resultPanel = new JPanel();
        resultPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        resultPanel.setFocusable(false);
        scrollPane1.setViewportView(resultPanel);
        addResultText = new JTextField();
        addResultText.setEnabled(false);
        panel11.add(addResultText, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        addResult = new JButton();
        addResult.setEnabled(false);
        addResult.setText("+");
        panel11.add(addResult, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        clearResult = new JButton();
        clearResult.setEnabled(false);
        clearResult.setText("x");
        clearResult.setToolTipText("Clear all results");
        panel11.add(clearResult, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        resultsSlider = new JSlider();
        resultsSlider.setEnabled(false);
        resultsSlider.setMaximum(0);
        resultsSlider.setPaintLabels(false);
        resultsSlider.setValueIsAdjusting(true);
        panel10.add(resultsSlider, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTH, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel12 = new JPanel();
        panel12.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 3, new java.awt.Insets(5, 5, 5, 5), -1, -1, false, false));
        panel12.setFocusable(false);
        panel10.add(panel12, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTH, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        frameLabel = new JLabel();
        frameLabel.setText("0/0");
        panel12.add(frameLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        frameTimeLabel = new JLabel();
        frameTimeLabel.setText("-");
        panel12.add(frameTimeLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        resultPlayButton = new JButton();
        resultPlayButton.setEnabled(false);
        resultPlayButton.setText("");
        resultPlayButton.setToolTipText("Play results as a single video");
        panel12.add(resultPlayButton, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel13 = new JPanel();
        panel13.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(5, 5, 5, 5), 5, -1, false, false));
        panel10.add(panel13, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel14 = new JPanel();
        panel14.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel14.setFocusable(false);
        panel13.add(panel14, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        offsetInput = new JTextField();
        offsetInput.setEnabled(false);
        offsetInput.setHorizontalAlignment(10);
        offsetInput.setText("+000:00.000");
        offsetInput.setToolTipText("Format: [+/-]mm:ss.aaa\nValid inputs examples:\n-30.2\n90.5783\n2:13");
        panel14.add(offsetInput, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(124, -1), null));
        final JPanel panel15 = new JPanel();
        panel15.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 3, new java.awt.Insets(0, 0, 0, 0), 10, -1, false, false));
        panel13.add(panel15, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        extraResultSettings = new JButton();
        extraResultSettings.setEnabled(false);
        extraResultSettings.setText("?");
        extraResultSettings.setToolTipText("Extra settings");
        panel15.add(extraResultSettings, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        resultLineShowToggle = new JButton();
        resultLineShowToggle.setEnabled(false);
        resultLineShowToggle.setText("L");
        resultLineShowToggle.setToolTipText("Toggle finish line visibiily");
        panel15.add(resultLineShowToggle, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        resultHelpersShowToggle = new JButton();
        resultHelpersShowToggle.setEnabled(false);
        resultHelpersShowToggle.setText("H");
        resultHelpersShowToggle.setToolTipText("Toggle helper visibiily");
        panel15.add(resultHelpersShowToggle, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        settingsPane = new JPanel();
        settingsPane.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(20, 20, 0, 20), -1, -1, false, false));
        settingsPane.setFocusable(false);
        panel1.add(settingsPane, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel16 = new JPanel();
        panel16.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 3, new java.awt.Insets(5, 5, 5, 5), -1, -1, false, false));
        panel16.setEnabled(true);
        panel16.setFocusable(false);
        settingsPane.add(panel16, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel16.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "File Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel17 = new JPanel();
        panel17.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel17.setFocusable(false);
        panel16.add(panel17, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTH, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel17.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Namespace", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        panel17.add(namespaceInput, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(150, -1), null));
        final JPanel panel18 = new JPanel();
        panel18.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel18.setFocusable(false);
        panel16.add(panel18, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTH, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel18.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "File Location", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        mainFolderText = new JTextField();
        mainFolderText.setEditable(false);
        mainFolderText.setEnabled(true);
        panel18.add(mainFolderText, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(150, -1), null));
        mainFolderBtn = new JButton();
        mainFolderBtn.setHorizontalTextPosition(11);
        mainFolderBtn.setText("< ");
        panel18.add(mainFolderBtn, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel19 = new JPanel();
        panel19.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel19.setFocusable(false);
        panel16.add(panel19, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTH, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel19.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Export Location", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        exportFolderText = new JTextField();
        exportFolderText.setEditable(false);
        exportFolderText.setEnabled(true);
        panel19.add(exportFolderText, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(150, -1), null));
        exportFolderBtn = new JButton();
        exportFolderBtn.setHorizontalTextPosition(11);
        exportFolderBtn.setText("<");
        panel19.add(exportFolderBtn, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel20 = new JPanel();
        panel20.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 3, new java.awt.Insets(5, 5, 5, 5), -1, -1, false, false));
        panel20.setFocusable(false);
        settingsPane.add(panel20, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel20.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Camera Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel21 = new JPanel();
        panel21.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel21.setFocusable(false);
        panel20.add(panel21, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel21.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Camera ID", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        cameraSelector = new JComboBox<>();
        cameraSelector.setEditable(false);
        panel21.add(cameraSelector, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, new java.awt.Dimension(150, -1), new java.awt.Dimension(150, -1), new java.awt.Dimension(150, -1)));
        cameraRefresh = new JButton();
        cameraRefresh.setText("?");
        panel21.add(cameraRefresh, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel22 = new JPanel();
        panel22.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel22.setFocusable(false);
        panel20.add(panel22, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel22.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Resolution", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        resolutionSelector = new JComboBox<>();
        resolutionSelector.setEditable(false);
        resolutionSelector.setEnabled(false);
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        resolutionSelector.setModel(defaultComboBoxModel1);
        panel22.add(resolutionSelector, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(150, -1), new java.awt.Dimension(150, -1)));
        final JPanel panel23 = new JPanel();
        panel23.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel23.setFocusable(false);
        panel20.add(panel23, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel23.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "FPS", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        fpsSelector = new JComboBox<>();
        fpsSelector.setEditable(false);
        fpsSelector.setEnabled(false);
        panel23.add(fpsSelector, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(100, -1), new java.awt.Dimension(100, -1)));
        cameraApply = new JButton();
        cameraApply.setText("Apply");
        panel23.add(cameraApply, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel24 = new JPanel();
        panel24.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 6, new java.awt.Insets(20, 20, 5, 20), -1, -1, false, false));
        panel24.setFocusable(false);
        panel1.add(panel24, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        newHeatPanel = new JPanel();
        newHeatPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 4, new java.awt.Insets(5, 5, 5, 5), -1, -1, false, false));
        newHeatPanel.setFocusable(false);
        panel24.add(newHeatPanel, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        newHeatPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "New Heat", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final Font heatIDInputFont = this.$$$getFont$$$(null, -1, -1, heatIDInput.getFont());
        if (heatIDInputFont != null) heatIDInput.setFont(heatIDInputFont);
        heatIDInput.setToolTipText("Heat ID input\nAllowed characters: A-Z, a-z, 0-9, '_', '-'\nExample inputs: 16, Heat-18, H01, Test_99");
        heatIDInput.putClientProperty("html.disable", Boolean.TRUE);
        newHeatPanel.add(heatIDInput, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(65, -1), null));
        heatIDEnter = new JButton();
        heatIDEnter.setText("<");
        newHeatPanel.add(heatIDEnter, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        autoHeatEnable = new JButton();
        autoHeatEnable.setText("v");
        autoHeatEnable.setToolTipText("Auto-Heat\nLeft click to enable/disable\nRight click for settings");
        newHeatPanel.add(autoHeatEnable, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        heatControlsPanel = new JPanel();
        heatControlsPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 3, new java.awt.Insets(5, 5, 5, 5), -1, -1, false, false));
        heatControlsPanel.setFocusable(false);
        panel24.add(heatControlsPanel, new com.intellij.uiDesigner.core.GridConstraints(0, 4, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        heatControlsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Heat Controls", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        startButton = new JButton();
        startButton.setEnabled(false);
        startButton.setText("Start (F5)");
        heatControlsPanel.add(startButton, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        recordButton = new JButton();
        recordButton.setEnabled(false);
        recordButton.setText("Record (F7)");
        heatControlsPanel.add(recordButton, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        finishButton = new JButton();
        finishButton.setEnabled(false);
        finishButton.setText("Finish");
        heatControlsPanel.add(finishButton, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel25 = new JPanel();
        panel25.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(5, 5, 5, 5), -1, -1, false, false));
        panel25.setFocusable(false);
        panel24.add(panel25, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel25.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        quickSettingsShow = new JButton();
        quickSettingsShow.setText("0");
        panel25.add(quickSettingsShow, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mainSettingsButton = new JButton();
        mainSettingsButton.setText("?");
        panel25.add(mainSettingsButton, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        selectFilePanel = new JPanel();
        selectFilePanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 4, new java.awt.Insets(5, 5, 5, 5), -1, -1, false, false));
        selectFilePanel.setFocusable(false);
        panel24.add(selectFilePanel, new com.intellij.uiDesigner.core.GridConstraints(0, 5, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        selectFilePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Result File", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        resultFileSelect = new JButton();
        resultFileSelect.setText("Select");
        selectFilePanel.add(resultFileSelect, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        resultExport = new JButton();
        resultExport.setEnabled(false);
        resultExport.setText("Export");
        selectFilePanel.add(resultExport, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        resultClose = new JButton();
        resultClose.setEnabled(false);
        resultClose.setText("Close");
        selectFilePanel.add(resultClose, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        resultReturn = new JButton();
        resultReturn.setEnabled(false);
        resultReturn.setText("Return");
        selectFilePanel.add(resultReturn, new com.intellij.uiDesigner.core.GridConstraints(0, 3, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        cameraStatusPlane = new JPanel();
        cameraStatusPlane.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 5, 0, 5), -1, -1, false, false));
        cameraStatusPlane.setFocusable(false);
        panel24.add(cameraStatusPlane, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, new java.awt.Dimension(60, -1), null, null));
        cameraStatusPlane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "CS", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION, null, null));
        cameraStatus = new JLabel();
        cameraStatus.setHorizontalAlignment(0);
        cameraStatus.setHorizontalTextPosition(0);
        cameraStatus.setText("---");
        cameraStatusPlane.add(cameraStatus, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel26 = new JPanel();
        panel26.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 5, 0, 5), -1, -1, false, false));
        panel26.setToolTipText("Automatic Start");
        panel24.add(panel26, new com.intellij.uiDesigner.core.GridConstraints(0, 3, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel26.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "AS", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION, null, null));
        autoStartSwitch = new JButton();
        autoStartSwitch.setText("!");
        panel26.add(autoStartSwitch, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        colorBar = new JPanel();
        colorBar.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(colorBar, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTH, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, new java.awt.Dimension(-1, 5), new java.awt.Dimension(-1, 5), new java.awt.Dimension(-1, 5)));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() { return panel1; }

    /**
     * @noinspection ALL
     */
    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont)
    {
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) resultName = currentFont.getName();
        else
        {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) resultName = fontName;
            else resultName = currentFont.getName();
        }
        Font font = new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
        boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
        Font fontWithFallback = isMac ? new Font(font.getFamily(), font.getStyle(), font.getSize()) : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
        return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
    }
}
