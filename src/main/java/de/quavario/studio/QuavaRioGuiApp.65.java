/*
 * Hosts the studio's main window and connects long-running work, logging and saved map views to
 * it. Loading an events file goes through performEventsLoading: the user picks or creates a target
 * events layer, the layer is bound to the scenario, and a SwingWorker parses the file off the
 * event thread while a modeless dialog shows progress. The worker's done() runs on the event
 * thread and either registers the result or discards a layer that was freshly created.
 * JTextPaneAppender sends Log4j output from any thread into a styled text pane by posting inserts
 * to the event thread. MapViewsHost gives the lazily built MapViewsPanel access to the view
 * transform, animation clock, style loading and video recording, and it reports view changes back
 * so the Fly to View menu is rebuilt.
 */
package de.quavario.studio;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.ai.StudioCopilotPanel;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.signals.SignalStates;
import de.quavario.studio.style.StylerSettings;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.videoRecording.VideoRecorder;
import de.quavario.studio.views.MapFlight;
import de.quavario.studio.views.MapView;
import de.quavario.studio.views.MapViewsPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Main application frame; it implements the selection listener contract of QuavaRioPanel.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
    private ScenarioFilesPanel scenarioFilesPanel;

    /**
     * Map panel; the methods here read and set its view state, current time, edit events layer,
     * painter caches and per-layer networks.
     */
    private QuavaRioPanel networkPanel;
    private Network network; // The network data object for editing.

    /**
     * Running message log; loads, hints and view actions append to it, and the load gate appends
     * its messages only once this is non-null.
     */
    private JTextArea infoTextArea;

    private JTabbedPane rightTabbedPane;
    private StudioCopilotPanel aiCopilotPanel;

    /**
     * Animation time slider; setClock clamps to its range, and while it is null, clock changes and
     * clock captures from map views do nothing.
     */
    private JSlider timeSlider;

    /**
     * Its visibility decides whether a captured map view carries a clock value.
     */
    private JPanel animationPanel;

    /** Tracks long-running loads; its messages go to the info area. */
    final LoadGate loadGate = new LoadGate(msg -> { if (infoTextArea != null) infoTextArea.append(msg); });

    private double animationSpeed = 10.0; // Default animation speed in x-times real time.

    /**
     * When present, speed changes from map views go through it so its value handling applies;
     * otherwise the animationSpeed field is written directly.
     */
    private JSpinner animationSpeedSpinner;

    /**
     * The map views host reads its recording state and starts or stops recording only through
     * toggleRecording.
     */
    private VideoRecorder videoRecorder;

    /**
     * After a successful load into a freshly created layer, the addition is recorded here; while
     * it is null, nothing is recorded.
     */
    private UndoRedoManager undoRedoManager;

    /**
     * Rebuilt from the saved views; while it is null, rebuildFlyToViewMenu does nothing.
     */
    private JMenu flyToViewMenu;

    /** Created lazily on first use. */
    private MapViewsPanel mapViewsPanel;

    /** Upper limit for an animation speed set through the map views host. */
    private static final double MAX_ANIMATION_SPEED = 500.0;
    /** Set while a script drives the animation clock. */
    private boolean clockDrivenByScript;

    /** Split pane that hosts the map on the left and the right-hand panel. */
    private JSplitPane mainSplitPane;

    /** Shows the signal-states hint for a loaded run, as a warning dialog when it is a warning. */
    private void showSignalStatesLoadHint(EventsProcessing run, Network runNetwork) {
        // A null layer still produces a lookup, with no signals and "?" as the layer name.
        NetworkLayer nl = networkPanel.networkLayerHolding(runNetwork);
        SignalStates.LoadHint hint = SignalStates.loadHint(
                run.getSignalStates(),
                nl == null ? null : nl.getSignals(),
                nl == null ? "?" : nl.getName());
        // No hint means there is nothing to report for this run.
        if (hint == null) return;
        infoTextArea.append("\n" + hint.text() + "\n");
        // Every hint is logged, but only warnings also interrupt the user with a dialog.
        if (hint.warning()) {
            JOptionPane.showMessageDialog(this, hint.text(), "Signal States", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Opens a progress dialog, parses the events file in a background worker (honoring the selected
     * analysis options and the optional start/end time window), handles cancellation/errors, provides
     * detailed user feedback, and displays the completion summary.
     * @param eventsFile The events.xml or events.xml.gz file to load.
     * @param options The analysis options selected by the user.
     * @param onCompletion A runnable to execute after the operation finishes (on success, failure, or cancellation).
     * @param startTime Optional start time to filter events, or null.
     * @param endTime Optional end time to filter events, or null.
     */
    private void performEventsLoading(File eventsFile, Set<EventsProcessing.AnalysisOption> options, Runnable onCompletion, Double startTime, Double endTime) {
        // Nothing to compute, so report it and still run onCompletion, which runs on every exit
        // path, as it does at the end of done().
        if (options == null || options.isEmpty()) {
            infoTextArea.append("\nNo analysis selected. Aborting event loading.");
            if (onCompletion != null) {
                onCompletion.run();
            }
            return;
        }

        // Pick the target layer.
        final EventsProcessing targetLayer = askForEventsTargetLayer(eventsFile);
        // Null means the user dismissed the layer choice.
        if (targetLayer == null) {
            infoTextArea.append("\nEvent loading cancelled.");
            if (onCompletion != null) { onCompletion.run(); }
            return;
        }
        // Only an auto-named layer adopts the events file's name, never a user-chosen name.
        final EventsProcessing namedTargetLayer = targetLayer;
        adoptFileNameIfAutoNamed(namedTargetLayer.getName(), namedTargetLayer::setName,
                () -> eventsLayerNameFor(eventsFile, namedTargetLayer));
        networkPanel.setEditEventsLayer(targetLayer);

        // Bind the events file to the scenario before parsing.
        if (!bindEventsLayerToScenario(targetLayer, eventsFile)) {
            // A layer without data counts as freshly created, so a refused binding removes it
            // again, while a layer that already held data is kept.
            discardFreshEventsLayer(targetLayer, !targetLayer.hasData());
            infoTextArea.append("\nEvent loading cancelled.");
            if (onCompletion != null) { onCompletion.run(); }
            return;
        }

        infoTextArea.append("\nLoading events from: " + eventsFile.getName() + "...\nPlease wait, this may take a while for large files. ");

        // Mark the animation data as loading until the worker is done.
        networkPanel.setAnimationDataLoading(true);

        // Create a modeless dialog to show progress, allowing user interaction with the main app.
        final JDialog progressDialog = new JDialog(this, "Processing Events", false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel progressLabel = new JLabel("Preparing to parse events...");
        JButton cancelButton = new JButton("Cancel");
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(cancelButton);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        panel.add(progressLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(bottomPanel, BorderLayout.SOUTH);
        progressDialog.add(panel);
        progressDialog.pack();
        // The dialog is at least 400 px wide, with the height kept as packed.
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
        progressDialog.setLocationRelativeTo(this);
        // Closing through the window frame is ignored, so the dialog only goes away when done()
        // disposes it, which also happens after Cancel.
        progressDialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // A brand-new target layer is discarded again when the load fails or is cancelled, so a failed
        // load does not leave an empty events layer behind. Data that did exist before is kept.
        final EventsProcessing targetEventsLayer = targetLayer;
        // Captured before parsing because parsing fills the layer and hasData() would then be
        // true; done() needs the state from before the load.
        final boolean freshlyCreated = !targetEventsLayer.hasData();

        if (!freshlyCreated) {
            infoTextArea.append("\nReplacing the event data of layer '" + targetEventsLayer.getName() + "'.");
        }

        // Use the network of the target layer, falling back to the edited network.
        final Network layerNetwork = networkPanel.networkFor(targetEventsLayer) != null
                ? networkPanel.networkFor(targetEventsLayer) : network;
        final TransitManager layerTransit =
                networkPanel.transitLayerFor(targetEventsLayer);
        // Progress chunks are Objects: a Double for simulation seconds or a String for status
        // text.
        SwingWorker<EventsProcessing, Object> worker = new SwingWorker<>() {
            @Override
            protected EventsProcessing doInBackground() throws Exception {
                // Runs off the event thread; this::publish lets the parser report progress, and
                // cancel(true) interrupts this thread.
                targetEventsLayer.parseEventsFile(eventsFile, options, layerTransit, layerNetwork, this::publish, startTime, endTime);
                return targetEventsLayer;
            }

            @Override
            protected void process(List<Object> chunks) {
                if (!chunks.isEmpty()) {
                    // Swing may batch several publish calls into one process call, so only the
                    // newest chunk matters; for example, chunks [3600.0, 3720.0] show only the
                    // 3720.0 time.
                    Object lastUpdate = chunks.get(chunks.size() - 1);
                    // Chunks of any other type are ignored.
                    if (lastUpdate instanceof Double) {
                        double simulationTime = (Double) lastUpdate;
                        progressLabel.setText("Processing events at: " + MStudioTimeFormatUtils.writeTime(simulationTime));
                    } else if (lastUpdate instanceof String) {
                        progressLabel.setText((String) lastUpdate);
                    }
                }
            }

            @Override
            protected void done() {
                // Runs on the event thread after success, failure or cancellation, and the dialog
                // and loading flag are cleared first in every case.
                progressDialog.dispose();
                networkPanel.setAnimationDataLoading(false);
                // get() would throw CancellationException after a cancel, so this branch is
                // checked before get() is called.
                if (isCancelled()) {
                    infoTextArea.append("\nEvent loading was cancelled by the user. Results (if any) will be discarded.");
                    JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Event loading has been cancelled.", "Cancelled", JOptionPane.WARNING_MESSAGE);
                    discardFreshEventsLayer(targetEventsLayer, freshlyCreated);
                    rebuildLayerControls();
                    setControlsEnabled(editNetworkHasData());
                } else {
                    try {
                        get();
                        // Remember the imported file.
                        targetEventsLayer.setSourceFile(eventsFile);
                        // Only a new layer counts as an undoable addition; replacing existing data
                        // is not recorded.
                        if (freshlyCreated && undoRedoManager != null) {
                            undoRedoManager.recordEventsLayerAdded(targetEventsLayer);
                        }
                        // Cached events drawing is dropped so the next repaint uses the new data.
                        networkPanel.getPainter().invalidateEventsCaches();
                        // The layer's list key may have changed with a filename-based name.
                        syncEventsLayerKeys();
                        // Register the loaded events file in the scenario panel.
                        if (scenarioFilesPanel != null) {
                            // Runs after syncEventsLayerKeys, so the entry is registered once the
                            // layer keys are current.
                            scenarioFilesPanel.setFile(eventsFileEntryName(targetEventsLayer), eventsFile);
                        }
                        infoTextArea.append("\nEvents loaded into layer '" + targetEventsLayer.getName() + "'.\n");
                        rebuildLayerControls();
                        setControlsEnabled(editNetworkHasData());
                        // The animation time range is recomputed from the new data before the
                        // repaint.
                        updateAnimationTimeRange();
                        networkPanel.repaint();
                        // The signal hint is checked against the network the events were parsed
                        // with.
                        showSignalStatesLoadHint(targetEventsLayer, layerNetwork);
                    } catch (Exception e) {
                        e.printStackTrace();
                        String errorMessage = "Error loading events file: " + e.getMessage();
                        // An ExecutionException from get() carries the worker's real error as its
                        // cause, so a parser failure shows the parser's message instead of the
                        // wrapper text.
                        if (e.getCause() != null) {
                            errorMessage = "Error loading events file: " + e.getCause().getMessage();
                        }
                        infoTextArea.append(errorMessage + "\n");
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this, errorMessage, "Events Load Error", JOptionPane.ERROR_MESSAGE);
                        discardFreshEventsLayer(targetEventsLayer, freshlyCreated);
                        rebuildLayerControls();
                        setControlsEnabled(editNetworkHasData());
                    }
                }
                // Runs last in all three outcomes, after the layer has been kept or discarded.
                if (onCompletion != null) {
                    onCompletion.run();
                }
            }
        };

        // cancel(true) interrupts the worker, but the dialog stays until done() runs; disabling
        // the button prevents repeated cancel requests.
        cancelButton.addActionListener(e -> {
            worker.cancel(true);
            cancelButton.setEnabled(false);
            cancelButton.setText("Cancelling...");
        });

        // Tracked before execute so the gate sees the worker from its start.
        loadGate.track(worker);
        worker.execute();
        // The dialog is modeless, so this call returns at once and the main window stays usable
        // while parsing continues.
        progressDialog.setVisible(true);
    }

    /**
     * A custom Log4j2 Appender that redirects log output to a JTextPane, styling it based on log level.
     * WARN and ERROR messages are displayed in red.
     */
    public static class JTextPaneAppender extends AbstractAppender {
        /**
         * One pane is shared by all appender instances; volatile makes a pane set on the UI side
         * visible to logging threads.
         */
        private static volatile JTextPane textPane;
        /**
         * Shared style objects that updateStyles changes in place, so appends after a theme change
         * use the new colors.
         */
        private static final SimpleAttributeSet WARN_STYLE = new SimpleAttributeSet();
        private static final SimpleAttributeSet NORMAL_STYLE = new SimpleAttributeSet();

        static {
            // Initialize the styles once.
            updateStyles();
        }

        // Styles follow the current Swing look and feel: red warnings stay visible everywhere, the
        // normal log text adapts (dark text would be unreadable on the dark theme and vice versa).
        public static void updateStyles() {
            StyleConstants.setForeground(WARN_STYLE, Color.RED);
            // Takes the theme's text color; if the key is absent, it falls back to light gray
            // under FlatDarkLaf and to black otherwise.
            Color normalColor = UIManager.getColor("TextPane.foreground");
            if (normalColor == null) {
                boolean isDark = UIManager.getLookAndFeel() instanceof FlatDarkLaf;
                normalColor = isDark ? Color.LIGHT_GRAY : Color.BLACK;
            }
            StyleConstants.setForeground(NORMAL_STYLE, normalColor);
        }

        protected JTextPaneAppender(final String name, final Filter filter, final Layout<? extends Serializable> layout) {
            // Passes ignoreExceptions as true and no properties to AbstractAppender.
            super(name, filter, layout, true, null);
        }

        /**
         * Used by the Log4j configuration: a missing name is rejected by returning null, and a
         * missing layout falls back to the default pattern layout.
         */
        @PluginFactory
        public static JTextPaneAppender createAppender(@PluginAttribute("name") String name, @PluginElement("Filter") Filter filter, @PluginElement("Layout") Layout<? extends Serializable> layout) {
            if (name == null) {
                LOGGER.error("No name provided for JTextPaneAppender");
                return null;
            }
            if (layout == null) {
                layout = PatternLayout.createDefaultLayout();
            }
            return new JTextPaneAppender(name, filter, layout);
        }

        @Override
        public void append(final LogEvent event) {
            // The event is formatted on the logging thread; only the insertion moves to the event
            // thread.
            final String message = new String(getLayout().toByteArray(event));
            // isMoreSpecificThan(WARN) is true for WARN itself as well as ERROR and FATAL, so
            // warnings are red too, while INFO and DEBUG use the normal style.
            final AttributeSet style = event.getLevel().isMoreSpecificThan(Level.WARN) ? WARN_STYLE : NORMAL_STYLE;

            // Events that arrive before setTextPane is called are dropped, not buffered.
            if (textPane != null) {
                // Swing documents are changed on the event thread, which lets any logging thread
                // append.
                SwingUtilities.invokeLater(() -> {
                    try {
                        StyledDocument doc = textPane.getStyledDocument();
                        doc.insertString(doc.getLength(), message, style);
                        // Moving the caret to the end scrolls the pane to the newest text.
                        textPane.setCaretPosition(doc.getLength());
                    } catch (BadLocationException e) {
                        // This should not happen in practice
                    }
                });
            }
        }

        public static void setTextPane(JTextPane textPane) {
            JTextPaneAppender.textPane = textPane;
        }
    }

    /**
     * Shows the URL in a dialog when the desktop cannot browse; a malformed URL or a browse
     * failure is reported with the exception message.
     */
    private void openWebpage(String urlString) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(urlString));
            } catch (IOException | URISyntaxException ex) {
                JOptionPane.showMessageDialog(this,
                        "Could not open the webpage: " + urlString + "\n" + ex.getMessage(),
                        "Browser Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(this,
                    "Cannot open browser automatically. Please visit:\n" + urlString,
                    "Browser Not Supported", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Switches the right-hand panel to the AI copilot tab, opens the panel if it is collapsed,
     * and focuses its prompt field.
     */
    public void showAiCopilot() {
        // Returns quietly while the right-hand panel or copilot is not built yet.
        if (rightTabbedPane == null || aiCopilotPanel == null) return;
        rightTabbedPane.setSelectedComponent(aiCopilotPanel);
        if (mainSplitPane != null) {
            // Open the right-hand panel if it is collapsed.
            int collapsedLimit = mainSplitPane.getWidth()
                    - mainSplitPane.getDividerSize() - 80;
            if (mainSplitPane.getDividerLocation() > collapsedLimit) {
                animateDividerTo(mainSplitPane.getWidth() - 420);
            }
        }
        // Deferred so the focus request runs after the tab switch and divider change have been
        // processed.
        SwingUtilities.invokeLater(aiCopilotPanel::focusPrompt);
    }

    private void showAboutDialog() {
        // Read from the jar manifest's Implementation-Version; this is null when no packaged
        // manifest supplies it, hence the fallback text.
        String version = getClass().getPackage().getImplementationVersion();
        if (version == null) {
            version = "Running from IDE";
        }
        String aboutMessage = "QuavaRio \n" +
                "by vendor.example \n\n" +
                "A graphical interface for creating, editing, running, visualizing, and analyzing MATSim scenarios.\n\n" +
                "Version: " + version;

        // The .svg is a bundled classpath resource.
        FlatSVGIcon aboutIcon = new FlatSVGIcon("logos/studio_app.svg", 64, 64);

        JOptionPane.showMessageDialog(this,
                aboutMessage,
                "About QuavaRio",
                JOptionPane.INFORMATION_MESSAGE,
                aboutIcon);
    }

    /**
     * A named map view: the view transform and the names of the data and display CRS.
     */
    private static class SavedView implements java.io.Serializable {
        /**
         * A fixed serialVersionUID keeps the serialized form tied to this value instead of a
         * computed one.
         */
        private static final long serialVersionUID = 1L;

        final double translateX, translateY;
        final double scale;
        final String name;
        final String dataCrsName;
        final String displayCrsName;
        SavedView(String name, double tx, double ty, double s, String dataCrs, String displayCrs) {
            this.name = name; this.translateX = tx; this.translateY = ty; this.scale = s;
            this.dataCrsName = dataCrs; this.displayCrsName = displayCrs;
        }
        /** Converts into the {@link MapView} representation used by {@link MapViewsPanel}. */
        MapView toMapView() {
            MapView v = new MapView(name, translateX, translateY, scale, dataCrsName, displayCrsName);
            // Converted views fly in over 1.2 seconds.
            v.setFlySeconds(1.2);
            return v;
        }
        /**
         * Renderers that rely on toString show the view name.
         */
        @Override public String toString() { return name; }
    }

    /* ==========================================================================================
                                    SAVED MAP VIEWS
       The views list and fly-to animation live in {@link MapViewsPanel}. This host bridges it into
       the Studio's view/clock/recording machinery.
       ========================================================================================== */

    /** Lazily constructed panel, created on the first view interaction. */
    private MapViewsPanel getMapViewsPanel() {
        // Built on the first call, and every view action goes through this getter, so the field
        // itself may still be null.
        if (mapViewsPanel == null) mapViewsPanel = new MapViewsPanel(new MapViewsHost());
        return mapViewsPanel;
    }

    /** Studio side of the {@link MapViewsPanel.Host} contract. */
    private final class MapViewsHost implements MapViewsPanel.Host {

        @Override public MapView captureCurrentView(String name) {
            // Captures the transform and both CRS names so the view can be restored in the same
            // coordinates.
            ViewState vs = networkPanel.getViewState();
            MapView v = new MapView(name, vs.getTranslateX(), vs.getTranslateY(), vs.getScale(),
                    networkPanel.getMatsimDataCrsName(), networkPanel.getCurrentDisplayCrsName());
            // The clock is null when no animation is shown, so such a view carries no time.
            v.setClockSeconds(currentClock());
            return v;
        }

        @Override public MapFlight.Pose currentPose() {
            ViewState vs = networkPanel.getViewState();
            return new MapFlight.Pose(vs.getTranslateX(), vs.getTranslateY(), vs.getScale());
        }

        @Override public MapFlight.Pose poseOf(MapView view) throws Exception {
            return mapViewPose(view);
        }

        /**
         * currentPose builds the pose from translateX, translateY and scale, and the same three
         * values are written back here as the transform.
         */
        @Override public void applyPose(MapFlight.Pose pose) {
            // Set the transform directly and repaint.
            networkPanel.getViewState().setTransform(pose.centerX(), pose.centerY(), pose.scale());
            networkPanel.repaint();
        }

        @Override public int viewportWidth() { return networkPanel.getWidth(); }

        @Override public Double currentClock() {
            // Null when the animation panel is hidden or the slider is missing.
            return (animationPanel != null && animationPanel.isVisible() && timeSlider != null)
                    ? networkPanel.getCurrentTime() : null;
        }

        @Override public void setClock(double seconds) {
            if (timeSlider == null) return;
            // Clamped to the slider range, then truncated for the slider while the panel gets the
            // exact value; with a range of 0..86400, 90000.7 becomes 86400, and 3600.7 sets the
            // slider to 3600 but the panel to 3600.7.
            double t = Math.max(timeSlider.getMinimum(), Math.min(timeSlider.getMaximum(), seconds));
            timeSlider.setValue((int) t);
            networkPanel.setCurrentTime(t);        // immediate update
            networkPanel.repaint();
        }

        @Override public void setClockDrivenByScript(boolean driven) {
            // Only stores the flag.
            clockDrivenByScript = driven;
        }

        @Override public double currentAnimationSpeed() { return animationSpeed; }

        @Override public void setAnimationSpeed(double speed) {
            // On the spinner, 800 becomes 500 and 0.05 becomes 0.1; without a spinner, the value
            // is stored as given.
            if (animationSpeedSpinner != null) animationSpeedSpinner.setValue(
                    Math.max(0.1, Math.min(MAX_ANIMATION_SPEED, speed)));
            else animationSpeed = speed;
        }

        @Override public String currentStylesJson() throws Exception {
            // Serializes the current styler settings with the same mapper that reads style files.
            return getStyleObjectMapper().writeValueAsString(getSettings());
        }

        @Override public File chooseStylesFile() {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Styles for this View");
            fc.setFileFilter(new FileNameExtensionFilter("QuavaRio Styler Settings (*.mgs)", "mgs"));
            return fc.showOpenDialog(QuavaRioGuiApp.this) == JFileChooser.APPROVE_OPTION
                    ? fc.getSelectedFile() : null;
        }

        @Override public String readStylesFile(File file) throws Exception {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // Parsed only to validate; the raw text is returned unchanged so the view keeps the
            // file's own content.
            getStyleObjectMapper().readValue(json, StylerSettings.class);   // fail fast on a bad file
            return json;
        }

        @Override public void applyStyles(String json) throws Exception {
            // The JSON goes through a temporary .mgs file because styles load through the
            // file-based loader, and finally deletes the file even when loading fails.
            File tmp = File.createTempFile("view-styles", ".mgs");
            try {
                Files.writeString(tmp.toPath(), json, StandardCharsets.UTF_8);
                loadGraphicSettingsFromFile(tmp);
            } finally {
                tmp.delete();
            }
        }

        /**
         * Keeps the Fly to View menu in step with every change to the views list.
         */
        @Override public void viewsChanged() { rebuildFlyToViewMenu(); }

        @Override public boolean startRecording() {
            // toggleRecording flips the state, so it is only called when not already recording,
            // and the return value reports whether recording is actually running afterwards.
            if (videoRecorder == null || !videoRecorder.isRecording()) toggleRecording();
            return videoRecorder != null && videoRecorder.isRecording();
        }

        @Override public void stopRecording() {
            // Toggles only while recording, so calling this when stopped changes nothing.
            if (videoRecorder != null && videoRecorder.isRecording()) toggleRecording();
        }
    }

    /**
     * Saves the current map view under a user-provided name.
     */
    private void saveCurrentView() {
        String viewName = JOptionPane.showInputDialog(this,
                "Enter a name for this view:",
                "Save View",
                JOptionPane.PLAIN_MESSAGE);

        // A dismissed dialog returns null and blank names are ignored; names are trimmed, so "
        // Harbor " is stored as "Harbor".
        if (viewName != null && !viewName.trim().isEmpty()) {
            getMapViewsPanel().addCurrentView(viewName.trim());
        }
    }

    /**
     * Clears all saved views after user confirmation.
     */
    private void clearAllViews() {
        int currentViewCount = getMapViewsPanel().getViews().size();
        // An empty list gets an information message instead of a confirmation.
        if (currentViewCount == 0) {
            JOptionPane.showMessageDialog(this, "There are no saved views to delete.", "Delete Views", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        int choice = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to permanently delete all " + currentViewCount + " saved views?\nThis action cannot be undone.",
                "Confirm Views Deletion",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (choice == JOptionPane.YES_OPTION) {
            getMapViewsPanel().setViews(List.of());
            infoTextArea.append("\nAll saved views have been cleared.");
        }
    }

    /**
     * Rebuilds the "Fly to View" menu with the current set of saved views.
     */
    private void rebuildFlyToViewMenu() {
        // Null before the menu exists, so view changes then have no menu to update.
        if (flyToViewMenu == null) {
            return;
        }
        // Rebuilt from scratch each time, so removed or renamed views leave no stale items.
        flyToViewMenu.removeAll();
        // Read the panel's list of views.
        List<MapView> views = getMapViewsPanel().getViews();
        if (views.isEmpty()) {
            // A disabled placeholder keeps the submenu from opening empty.
            JMenuItem emptyItem = new JMenuItem("No saved views");
            emptyItem.setEnabled(false);
            flyToViewMenu.add(emptyItem);
        } else {
            for (MapView view : views) {
                JMenuItem viewItem = new JMenuItem(view.getName());
                // Each item holds its own view object, so it keeps flying to that view until the
                // next rebuild.
                viewItem.addActionListener(e -> getMapViewsPanel().flyTo(view));
                flyToViewMenu.add(viewItem);
            }
        }
    }
}
