package de.quavario.studio.visualize3d;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.studio.videoRecording.AnimatedSpinnerIcon;
import de.quavario.studio.videoRecording.RecordTimerLabel;
import de.quavario.studio.videoRecording.VideoFormat;
import de.quavario.studio.videoRecording.VideoRecorder;
import de.quavario.studio.videoRecording.VideoRecordingSettingsDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.transform.Rotate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRio3DViewer extends JFrame {

    private final JFXPanel jfxPanel;

    /**
     * The camera starts tilted at -45 degrees around X. The top view sets -90, which looks
     * straight down.
     */
    private final Rotate cameraRotateX = new Rotate(-45, Rotate.X_AXIS);
    private final Rotate cameraRotateY = new Rotate(0, Rotate.Y_AXIS);

    // video recording support
    private VideoRecorder videoRecorder;
    private JButton btnRecord;
    private RecordTimerLabel recordTimerLabel = new RecordTimerLabel();
    private javax.swing.Timer recordTimer;

    private AnimatedSpinnerIcon loadingIcon;

    private ImageIcon zoomInIcon;
    private ImageIcon zoomOutIcon;
    private ImageIcon topViewIcon;
    private ImageIcon resetViewIcon;
    private ImageIcon backgroundMapIcon;
    private ImageIcon recordIcon;
    private ImageIcon stopIcon;

    private enum MouseMode {PAN, ROTATE, ELEVATE}

    private MouseMode currentMouseMode = MouseMode.ROTATE;

    private JButton btnFlyTop;
    private ImageIcon pinIcon;
    private ImageIcon flyIcon;

    private JPanel createTopPanel() {
        JPanel topPanel = new JPanel(new BorderLayout());

        topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel actionButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)); // Left-aligned

        JButton btnZoomIn = createIconButton("Zoom In", zoomInIcon);
        // Swing listeners run on the event dispatch thread, but the camera transforms belong to
        // the JavaFX scene, so every camera change is passed to the FX thread with
        // Platform.runLater.
        btnZoomIn.addActionListener(e -> Platform.runLater(() -> {
            // Any running camera flight is cancelled first so it does not overwrite the manual
            // camera change.
            cancelCameraFlight();
            // Zoom in and zoom out are not exact inverses: 1.2 * 0.8 = 0.96, so one click in and
            // one click out leaves the view slightly different.
            zoomCamera(1.2);
        }));


        JButton btnZoomOut = createIconButton("Zoom Out", zoomOutIcon);
        btnZoomOut.addActionListener(e -> Platform.runLater(() -> {
            cancelCameraFlight();
            zoomCamera(0.8);
        }));

        JButton btnTop = createIconButton("Top View", topViewIcon);
        btnTop.addActionListener(e -> Platform.runLater(() -> {
            cancelCameraFlight();
            cameraRotateX.setAngle(-90); // Look straight down
            cameraRotateY.setAngle(0);
        }));

        JButton btnReset = createIconButton("Reset View", resetViewIcon);
        btnReset.addActionListener(e -> Platform.runLater(this::resetView));

        JButton btnLoadBuildings = createIconButton("Load 3D OSM Elements", backgroundMapIcon);
        btnLoadBuildings.setToolTipText("Downloads 3D buildings etc. from OpenStreetMap for the current bounds");
        btnLoadBuildings.addActionListener(e -> loadBuildings());

        // --- "Record Video" Button ---
        btnRecord = createIconButton("Record Video", recordIcon);
        btnRecord.setToolTipText("Record animation to video file");
        btnRecord.addActionListener(e -> handleRecording());

        // Mouse movement mode radio buttons with icons
        JRadioButton radioMoveMap = createRadioButtonWithIcon("Pan Map (Move)", "move_map.svg");
        radioMoveMap.addActionListener(e -> currentMouseMode = MouseMode.PAN);

        JRadioButton radioRotateCamera = createRadioButtonWithIcon("Rotate Camera", "rotate_3d.svg");
        radioRotateCamera.addActionListener(e -> currentMouseMode = MouseMode.ROTATE);


        JRadioButton radioElevateCamera = createRadioButtonWithIcon("Elevate Camera", "elevate_camera.svg");
        radioElevateCamera.addActionListener(e -> currentMouseMode = MouseMode.ELEVATE);


        // The ButtonGroup keeps the three mouse modes mutually exclusive. ROTATE is preselected to
        // match the field's initial value.
        ButtonGroup mouseModeGroup = new ButtonGroup();
        mouseModeGroup.add(radioMoveMap);
        mouseModeGroup.add(radioRotateCamera);
        mouseModeGroup.add(radioElevateCamera);
        radioRotateCamera.setSelected(true); // Default mode
        actionButtonsPanel.add(radioMoveMap);
        actionButtonsPanel.add(radioRotateCamera);
        actionButtonsPanel.add(radioElevateCamera);



        actionButtonsPanel.add(Box.createHorizontalStrut(10)); // Spacer

        actionButtonsPanel.add(btnZoomIn);
        actionButtonsPanel.add(btnZoomOut);
        actionButtonsPanel.add(btnTop);
        actionButtonsPanel.add(btnReset);
        actionButtonsPanel.add(Box.createHorizontalStrut(10));

        JButton btnPinTop = createIconButton("Pin current view (camera flights)", pinIcon);
        btnPinTop.addActionListener(e ->  pinCurrentView());
        btnFlyTop = createIconButton("<html>Fly the camera through pinned views<br>" +
                        "&bull; no pin selected: through all pins, in list order<br>" +
                        "&bull; several selected: through the selected pins<br>" +
                        "&bull; one selected: from the current view to that pin<br>" +
                        "Click again, or drag the mouse, to stop.</html>",
                flyIcon);
        btnFlyTop.addActionListener(e -> flyOrStop());
        actionButtonsPanel.add(btnPinTop);
        actionButtonsPanel.add(btnFlyTop);
        actionButtonsPanel.add(Box.createHorizontalStrut(10));

        actionButtonsPanel.add(btnLoadBuildings);
        actionButtonsPanel.add(btnRecord);
        actionButtonsPanel.add(recordTimerLabel);

        JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0)); // Right-aligned, 4px gap

        int logoHeight = 30; // This is the desired height for both icons

        // Load and add the studio_app.svg logo
        URL msLogoUrl = getClass().getResource("/logos/studio_app.svg");
        // A missing resource yields null, and the logo is then simply left out.
        if (msLogoUrl != null) {
            FlatSVGIcon msLogo = new FlatSVGIcon(msLogoUrl);
            // Derive a square icon of the fixed height
            logoPanel.add(new JLabel(msLogo.derive(logoHeight, logoHeight)));
        }

        JLabel appNameLabel = new JLabel("QuavaRio");
        appNameLabel.setFont(appNameLabel.getFont().deriveFont(Font.BOLD, 14f));
        logoPanel.add(appNameLabel);

        logoPanel.add(Box.createHorizontalStrut(15)); // Spacer between icons

        // Load and add the matsim_logo_neu.svg logo
        URL matsimLogoUrl = getClass().getResource("/logos/matsim_logo_neu.svg");
        if (matsimLogoUrl != null) {
            FlatSVGIcon matsimLogo = new FlatSVGIcon(matsimLogoUrl);

            // Calculate new width to maintain aspect ratio
            float scaleFactor = (float) logoHeight / matsimLogo.getIconHeight();
            int newWidth = Math.round(matsimLogo.getIconWidth() * scaleFactor);

            logoPanel.add(new JLabel(matsimLogo.derive(newWidth, logoHeight)));
        }

        topPanel.add(actionButtonsPanel, BorderLayout.CENTER);
        topPanel.add(logoPanel, BorderLayout.EAST);


        return topPanel;
    }


    private void handleRecording() {
        // The one button toggles: an active recording means this click stops it, otherwise a new
        // recording is set up.
        if (videoRecorder != null && videoRecorder.isRecording()) {
            if (recordTimer != null) recordTimer.stop();

            // The spinner is created once and reused for later recordings.
            if (loadingIcon == null) {
                loadingIcon = new AnimatedSpinnerIcon(btnRecord, 20);
            }
            btnRecord.setIcon(loadingIcon);
            loadingIcon.start();
            // The button stays disabled while the file is finalized, so a second stop or a new
            // start cannot overlap the running worker.
            btnRecord.setEnabled(false); // User must wait while the video is finalized

            SwingWorker<Void, Void> worker = videoRecorder.stopRecording();
            if (worker != null) {
                // SwingWorker sends property change events on the event dispatch thread, so the
                // Swing UI can be updated directly in this listener.
                worker.addPropertyChangeListener(evt -> {
                    // Only the final transition to DONE matters. The earlier "state" and
                    // "progress" events are ignored.
                    if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue()) {
                        try {
                            // get() rethrows any failure from finalization, wrapped in an
                            // ExecutionException, so errors reach the catch block below.
                            worker.get(); // Check for exceptions from the finalization
                            JOptionPane.showMessageDialog(QuavaRio3DViewer.this,
                                    "Video file has been saved successfully.",
                                    "Recording Finished", JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            JOptionPane.showMessageDialog(QuavaRio3DViewer.this,
                                    "Failed to save video: " + ex.getMessage(), "Recording Error", JOptionPane.ERROR_MESSAGE);
                        } finally {
                            // Final UI cleanup happens after the worker is done
                            loadingIcon.stop();
                            btnRecord.setIcon(recordIcon);
                            btnRecord.setToolTipText("Record Video");
                            recordTimerLabel.end();
                            btnRecord.setEnabled(true);
                            // Clearing the recorder makes the next click take the start branch
                            // again.
                            videoRecorder = null;
                        }
                    }
                });
                worker.execute(); // Start the background task
            }
        } else {
            // --- Start recording ---

            // show the dialog
            VideoRecordingSettingsDialog.Settings settings = VideoRecordingSettingsDialog.show(this);
            // A null result means the settings dialog was cancelled, so nothing is started.
            if (settings == null) return;
            VideoFormat format = settings.format;

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Save Video As");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String timestamp = sdf.format(new Date());
            // The timestamp in the suggested name, for example
            // QuavaRio_3DViewer_2024-01-31_14-05-09.mp4, keeps repeated recordings from
            // proposing the same file.
            fileChooser.setSelectedFile(new File("QuavaRio_3DViewer_" + timestamp + "." + format.getExtension()));
            fileChooser.setFileFilter(new FileNameExtensionFilter(format.getLabel() + " Video", format.getExtension()));

            int userSelection = fileChooser.showSaveDialog(this);
            if (userSelection != JFileChooser.APPROVE_OPTION) return;

            // The chosen file passes through the format so that it carries that format's
            // extension, even if the user typed a name without one.
            File outputFile = format.withExtension(fileChooser.getSelectedFile().getAbsoluteFile());

            try {
                // The recorder is set before startRecording. The catch block resets it to null if
                // starting fails, leaving the viewer in the not-recording state.
                videoRecorder = settings.recorder;
                videoRecorder.startRecording(jfxPanel, outputFile, settings.fps);

                // --- UI updates for recording start ---
                btnRecord.setIcon(stopIcon);
                btnRecord.setToolTipText("Stop Recording");
                recordTimerLabel.begin(recordTimerLabel.getParent(), btnRecord);

                // Any earlier timer is stopped first so that two timers never update the label at
                // once.
                if (recordTimer != null) recordTimer.stop();
                // The elapsed time is polled every 500 ms. Polling twice a second lets the
                // displayed seconds change close to when they actually tick.
                recordTimer = new javax.swing.Timer(500, e -> {
                    // The timer can still fire after the recorder has been cleared, which is why
                    // null is checked here.
                    if (videoRecorder != null) {
                        long elapsedSeconds = videoRecorder.getRecordedSeconds();
                        recordTimerLabel.showSeconds(elapsedSeconds);
                    }
                });
                recordTimer.start();

            } catch (IOException ex) {
                ex.printStackTrace();
                videoRecorder = null;
                JOptionPane.showMessageDialog(this, "Error starting recording: " + ex.getMessage(),
                        "Recording Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * This disables or enables the panel and all its descendants. Components inside nested JPanels
     * are reached by recursion, but other containers are not descended into.
     */
    private void setPanelEnabled(JPanel panel, boolean isEnabled) {
        panel.setEnabled(isEnabled);

        Component[] components = panel.getComponents();
        for (Component c : components) {
            c.setEnabled(isEnabled);
            if (c instanceof JPanel) {
                setPanelEnabled((JPanel) c, isEnabled); // recurse for nested panels
            }
        }
    }

}
