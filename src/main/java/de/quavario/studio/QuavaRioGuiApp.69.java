/*
 * Main Swing window of the studio: it holds the mode radio buttons, action buttons and per-layer
 * sliders that other code reaches through getters, and it decides which data layers are shown from
 * what is loaded and from the map's current mode. It opens the network, trips, legs and persons
 * CSV editors as single reused dialogs. A persons CSV load passes through loadGate.run, then an
 * optional merge, replace or new-layer prompt, then a SwingWorker that reads off the event thread
 * while a non-modal progress dialog shows its messages. Every load ends with the caller's
 * onCompletion callback, whether it succeeds, fails or is cancelled.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.network.EditorDialogNetwork;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogLegs;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPersonsCsv;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogTrips;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

/**
 * As a QuavaRioPanel.SelectionListener the frame receives selection callbacks from the map
 * panel. networkPanel is the source of nearly every data manager queried below.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Receives the persons CSV file once a load succeeds, under the entry name
     * personsCsvFileEntryName gives for the loaded layer; the write is skipped while this is null.
     */
    private ScenarioFilesPanel scenarioFilesPanel;

        // NETWORK EDITOR DIALOG
        // This will hold the reference to the dialog instance, ensuring only one is open
        private EditorDialogNetwork networkDialog = null;

        /**
         * Map panel that owns the edit layers, the current mode and the loaded-data managers;
         * almost every method here dereferences it without a null check.
         */
        private QuavaRioPanel networkPanel;
        /**
         * Network handed to a newly created EditorDialogNetwork; a dialog built earlier keeps the
         * instance it was given.
         */
        private Network network;

        private AnnotationManager annotationManager;

        private JRadioButton addCommentRadio;
        private JRadioButton drawOnMapRadio;
        private JRadioButton highlightOnMapRadio;

        // Link Slider
        private final Map<String, JSlider> linkWidthSliders = new LinkedHashMap<>();

        // Vehicle size Slider
        private final Map<String, JSlider> vehicleSizeSliders = new LinkedHashMap<>();

        // Tran line slider
        private final Map<String, JSlider> transitLineWidthSliders = new LinkedHashMap<>();

        // Add transit line radio button
        private JRadioButton addNewTransitLineRadio;

        private JRadioButton moveMapRadio;
        private JRadioButton selectModeRadio;

        // Network Modes
        private JRadioButton addNodeRadio;
        private JRadioButton addLinkRadio;
        private JRadioButton addStopRadio;
        private JRadioButton zoomInRadio;
        private JRadioButton addMultipleNodesAndLinksRadio;
        private JRadioButton measureRadio;

        private JRadioButton export3dRadio;

        private JRadioButton addFacilityRadio;

        /**
         * Shared log for load progress and results; loadGate's message sink and the persons CSV
         * worker both append to it.
         */
        private JTextArea infoTextArea;
        private JButton finalizeTransitRouteButton;

        private JRadioButton spiderViewRadio;
        private JRadioButton isochroneRadio;
        private JRadioButton routingRadio;

        private JButton runStandaloneMATSimGuiButton;

        private JTabbedPane rightTabbedPane;

        private JButton playPauseButton;
        private JPanel animationPanel;



        private JRadioButton addPlanRadio;



        public JRadioButton getSelectModeRadio() {
                return selectModeRadio;
        }




        private JButton showNodesButton;
        private JButton runOnServerButton;
        private JButton showTransitLinesButton;



        // TRIPS EDITOR DIALOG
        private EditorDialogTrips tripsDialog = null;



        /**
         * Field initializers run before the constructor body, so infoTextArea may still be null
         * when this sink is created; the null check drops messages that arrive before the text
         * area exists.
         */
        final LoadGate loadGate = new LoadGate(msg -> {
        if (infoTextArea != null) {
        infoTextArea.append(msg);
        }
        });



        // LEGS EDITOR DIALOG
        private EditorDialogLegs legsDialog = null;


        // PERSONS CSV EDITOR DIALOG
        private EditorDialogPersonsCsv personsCsvDialog = null;


        private JPanel westPanelLayerContainer;

        private JButton exportAllFilesButton;

        private JButton openOutputButton;
        private JButton populationModifierButton;
        private JButton networkAssignmentButton;
        private JButton runCustomJarButton;

        private JButton screenshotButton;


        /**
         * Computes every "is loaded" flag first, then picks one of them for the requested type.
         * Event-based flags are ORed over all events layers, so one layer holding vehicle
         * movements is enough to show VEHICLES. Types not listed return false.
         */
        private boolean isLayerVisible(Layer.LayerType type) {
        boolean networkLoaded = editNetworkHasData();
        // Null checks on each manager let this run before the matching data has ever been loaded.
        boolean comparisonLoaded = networkPanel.getNetworkComparisonManager() != null &&
        networkPanel.getNetworkComparisonManager().hasData();
        // A schedule counts as loaded only when it has at least one stop facility or one line; an
        // empty schedule object hides STOPS and TRANSIT_LINES.
        boolean scheduleLoaded = getTransitManager() != null && getTransitManager().getTransitSchedule() != null &&
        (!getTransitManager().getTransitSchedule().getFacilities().isEmpty() ||
        !getTransitManager().getTransitSchedule().getPtLines().isEmpty());

        boolean polygonsLoaded = networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().hasData();

        boolean vehiclesFromEventsLoaded = false;
        boolean activitiesFromEventsLoaded = false;
        boolean personsFromEventsLoaded = false;
        for (EventsProcessing eventsLayer : networkPanel.getEventsLayers()) {
        vehiclesFromEventsLoaded |= eventsLayer.getLoadedOptions().contains(EventsProcessing.AnalysisOption.VEHICLE_MOVEMENTS);
        activitiesFromEventsLoaded |= eventsLayer.getLoadedOptions().contains(EventsProcessing.AnalysisOption.ACTIVITIES);
        personsFromEventsLoaded |= eventsLayer.hasPersonData();
        }
        boolean trainStatesLoaded = networkPanel.getTrainStatesManager() != null &&
        networkPanel.getTrainStatesManager().getMaxTime() > 0;
        boolean tripsLoaded = networkPanel.hasAnyTripsData();
        boolean legsLoaded = networkPanel.hasAnyLegsData();
        boolean countsLoaded = networkPanel.hasAnyCountsData();
        boolean drtStopsLoaded = networkPanel.hasAnyDrtStopsData();

        switch (type) {
        // Background layers do not depend on data and are always offered.
        case BACKGROUND_COLOR:
        case OSM_BACKGROUND:
        return true;

        case NODES:
        // Nodes also show on an empty network while a node-creating mode is active, so nodes
        // placed in ADD_NODE, SPLIT_LINK, ADD_STATION and similar modes are visible as they are
        // drawn.
        return networkLoaded ||
        networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS ||
        networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_NODE ||
        networkPanel.getCurrentMode() == QuavaRioPanel.Mode.SPLIT_LINK ||
        networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_SWITCH ||
        networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_CROSSING ||
        networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_UNDERPASS ||
        networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_STATION;
        case LINKS:
        // Same rule for links: link-drawing modes show the layer before any network data exists.
        return networkLoaded ||
        networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS ||
        networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_LINK ||
        networkPanel.getCurrentMode() == QuavaRioPanel.Mode.SPLIT_LINK;
        case STOPS:
        case TRANSIT_LINES:
        return scheduleLoaded;
        case DRT_STOPS:
        return drtStopsLoaded || networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_DRT_STOP;

        case VEHICLES: return vehiclesFromEventsLoaded;
        case ACTIVITIES: return activitiesFromEventsLoaded;
        case PERSONS: return personsFromEventsLoaded;
        case TRAIN_STATES: return trainStatesLoaded;

        case ACTIVITIES_FROM_PLANS:
        case LEGS_FROM_PLANS:
        // Plan activities and legs share one rule: any population data, or the ADD_PLAN mode in
        // which plans are being created.
        return networkPanel.hasAnyPopulationData() || networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_PLAN;

        case FACILITIES:
        return networkPanel.hasAnyFacilitiesData() || networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_FACILITY;

        case FLOW_DIFF_ZONES:
        case FLOW_DIFF_FLOWS:
        return networkPanel.hasAnyFlowComparisonData();

        case TRIP_ZONES:
        case TRIP_FLOWS:
        case TRIPS:
        return tripsLoaded;

        case LEG_ZONES:
        case LEG_FLOWS:
        case LEGS:
        return legsLoaded;

        case DRT_LEG_ZONES:
        case DRT_LEG_FLOWS:
        case DRT_LEGS:
        // DRT leg layers depend only on the DRT data registry, which may be null before any DRT
        // data is loaded.
        return networkPanel.getDrtDataRegistry() != null && networkPanel.getDrtDataRegistry().hasData();

        case COUNTS: return countsLoaded || networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_COUNT;
        case XY_TIME_DATA: return networkPanel.hasAnyXyTimeData();
        case POLYGONS: return polygonsLoaded;
        case NETWORK_COMPARISON: return comparisonLoaded;
        case TRANSIT_STOP_COMPARISON:
        case TRANSIT_ROUTE_COMPARISON:
        return networkPanel.getTransitComparisonManager() != null &&
        networkPanel.getTransitComparisonManager().hasData();
        case ANNOTATIONS: return annotationManager != null && annotationManager.hasData();
        case DRT_AREA: return networkPanel.hasAnyDrtAreaData();
        default: return false;
        }
        }



        public JRadioButton getAddNodeRadio() { return addNodeRadio; }
        public JRadioButton getAddLinkRadio() { return addLinkRadio; }

        public JPanel getWestPanelLayerContainer() { return westPanelLayerContainer; }

        public JTabbedPane getRightTabbedPane() { return rightTabbedPane; }

        /**
         * Gets the JMenuBar of this frame.
         */
        public JMenuBar getTopMenuBar() {
        return this.getJMenuBar();
        }

        /**
         * Gets the JButton for exporting all file paths.
         */
        public JButton getExportAllFilesButton() {
        return exportAllFilesButton;
        }

        /**
         * Gets the JMenu for "Help".
         * This method finds the menu by its text.
         */


        public JMenu getHelpMenu() {
        return getMenuByName("Help");
        }

        /**
         * Finds a top-level JMenu by its label text from the menu bar.
         * This is a helper method used by getHelpMenu().
         * @param name The text of the menu to find.
         * @return The JMenu if found, otherwise null.
         */
        public JMenu getMenuByName(String name) {
        if (name == null) return null;

        if (this.getJMenuBar() instanceof ResponsiveMenuBar) {
        for (JMenu menu : ((ResponsiveMenuBar)this.getJMenuBar()).getAllItems()) {
        if (menu != null && name.equals(menu.getText())) {
        return menu;
        }
        }
        } else if (this.getJMenuBar() != null) {
        for (int i = 0; i < this.getJMenuBar().getMenuCount(); i++) {
        JMenu menu = this.getJMenuBar().getMenu(i);
        if (menu != null && name.equals(menu.getText())) {
        return menu;
        }
        }
        }
        return null;
        }

        public JRadioButton getAddMultipleNodesAndLinksRadio() {
        return addMultipleNodesAndLinksRadio;
        }

        public JRadioButton getMoveMapRadio() {
        return moveMapRadio;
        }

        public JRadioButton getZoomInButton() {
        return zoomInRadio;
        }




        public JRadioButton getAddTransitStops() {
        return addStopRadio;
        }


        public JRadioButton getAddPopulation() {
        return addPlanRadio;
        }




        public JButton getNodesVisibility() {
        return showNodesButton;
        }


        /**
         * Null when no network layer is being edited or no slider was registered under that
         * layer's id.
         */
        public JSlider getLinkWidthSlider() {
        NetworkLayer editLayer = networkPanel.getEditNetworkLayer();
        return editLayer != null ? linkWidthSliders.get(editLayer.getLayerId()) : null;
        }


        public JButton getTransitLinesVisibilityButton() {
        return showTransitLinesButton;
        }

        /**
         * Null when no transit layer is being edited or no slider exists for its id.
         */
        public JSlider getTransitLineWidthSlider() {
        TransitManager editLayer = networkPanel.getEditTransitLayer();
        return editLayer != null ? transitLineWidthSliders.get(editLayer.getLayerId()) : null;
        }

        public JButton getNetworkAssignmentButton() {
        return networkAssignmentButton;
        }

        public JButton getRunOnServerButton() {
            return runOnServerButton;
        }

        public JButton getRunCustomJarButton() {
            return runCustomJarButton;
        }

        public JButton getScreenshotButton() {
            return screenshotButton;
        }

        public JButton getOpenOutputButton() {
        return openOutputButton;
        }

        public JButton getPopulationModifierButton() {
        return populationModifierButton;
        }

        public JButton getFinalizeTransitRouteButton() {
        return finalizeTransitRouteButton;
        }

        public JRadioButton getAddNewTransitLineRadio() {
        return addNewTransitLineRadio;
        }

        public JRadioButton getSpiderViewRadio() {
        return spiderViewRadio;
        }

        public JRadioButton getIsochroneRadio() {
        return isochroneRadio;
        }

        public JRadioButton getRoutingRadio() {
        return routingRadio;
        }

        public JRadioButton getMeasureRadio() {
        return measureRadio;
        }

        public JRadioButton getExport3dRadio() {
        return export3dRadio;
        }

        public JRadioButton getAddFacilityRadio() {
        return addFacilityRadio;
        }

        public JPanel getAnimationPanel() {
        return animationPanel;
        }

        public JButton getRunStandaloneMATSimGuiButton() {
        return runStandaloneMATSimGuiButton;
        }

        public JButton getPlayPauseButton() {
        return playPauseButton;
        }

        public JSlider getVehicleSizeSlider() {
        // Null when no events layer is being edited or no slider exists for its id.
        EventsProcessing eventsLayer = networkPanel.getEditEventsLayer();
        return eventsLayer != null ? vehicleSizeSliders.get(eventsLayer.getLayerId()) : null;
        }

        public JRadioButton getAddCommentRadio() {
        return addCommentRadio;
        }

        public JRadioButton getHighlightOnMapRadio() {
        return highlightOnMapRadio;
        }

        public JRadioButton getDrawOnMapRadio() {
        return drawOnMapRadio;
        }

        /**
         * Creation is guarded by this frame's monitor so only one dialog instance is built. A
         * disposed dialog reports isDisplayable false and is replaced. An open one is only brought
         * to the front and focused. The persons CSV load sets the field to null on completion, so
         * the next call builds a fresh dialog.
         */
        public void showPersonsCsvEditorDialog() {
            // Reuse the dialog, but create it if it doesn't exist
            synchronized (this) {
                if (personsCsvDialog == null || !personsCsvDialog.isDisplayable()) {
                    personsCsvDialog = new EditorDialogPersonsCsv(this, networkPanel, networkPanel.getPersonsCsvManager());
                }
            }

            if (!personsCsvDialog.isVisible()) {
                personsCsvDialog.setVisible(true);
            }
            personsCsvDialog.toFront();
            personsCsvDialog.requestFocus();
        }

        public PersonsCsvManager getPersonsCsvManager() {
        return networkPanel.getPersonsCsvManager();
        }

        /**
         * Cancelling the chooser does nothing. An approved file is loaded with no completion
         * callback.
         */
        private void loadPersonsCsvAction() {
            final JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load Persons CSV");
            fc.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Directories must pass the filter or the user could not navigate into
                    // folders.
                    if (f.isDirectory()) {
                        return true;
                    }
                    // Lowercasing first makes the match case-insensitive, so "DATA.CSV.GZ" is
                    // accepted alongside "data.csv".
                    String name = f.getName().toLowerCase();
                    return name.endsWith(".csv") || name.endsWith(".csv.gz") || name.endsWith(".csv.zst");
                }

                @Override
                public String getDescription() {
                    return "Persons CSV (*.csv, *.csv.gz, *.csv.zst)";
                }
            });

            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                loadPersonsCsvFile(fc.getSelectedFile(), null);
            }
        }

        /**
         * The actual load is handed to loadGate under the PERSONS_CSV kind with a label built from
         * the file name; loadPersonsCsvFileNow runs only when the gate invokes it.
         */
        public void loadPersonsCsvFile(final File file, final Runnable onCompletion) {
            loadGate.run(LoadGate.Kind.PERSONS_CSV, "Persons CSV " + file.getName(),
                    () -> loadPersonsCsvFileNow(file, onCompletion));
        }

        /**
         * Decides merge versus replace or new layer, names the target layer, then reads the file
         * in a SwingWorker. With no persons data loaded the choice stays 1, so the active manager
         * is filled and its existing rows are cleared.
         */
        private void loadPersonsCsvFileNow(final File file, final Runnable onCompletion) {
            int choice = 1; // 0=Merge, 1=Replace or new layer

            // Check if data is already loaded
            if (networkPanel.getPersonsCsvManager() != null && networkPanel.getPersonsCsvManager().hasData()) {
                // Without interaction, existing data is never merged or replaced: a new layer is
                // added and choice stays 1.
                if (!isInteractive()) {
                    addPersonsCsvLayerFor(file);
                } else {
                JPanel dialogPanel = new JPanel(new GridLayout(0, 1, 5, 5));
                dialogPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                dialogPanel.add(new JLabel("Persons CSV data is already loaded. How to proceed?"));

                JRadioButton newLayerRadio = new JRadioButton("Add as new layer", true);
                JRadioButton mergeRadio = new JRadioButton("Merge into layer " + networkPanel.getPersonsCsvManager().getDisplayName());
                JRadioButton replaceRadio = new JRadioButton("Replace layer " + networkPanel.getPersonsCsvManager().getDisplayName());


                ButtonGroup group = new ButtonGroup();
                group.add(newLayerRadio);
                group.add(mergeRadio);
                group.add(replaceRadio);

                dialogPanel.add(newLayerRadio);
                dialogPanel.add(mergeRadio);
                dialogPanel.add(replaceRadio);

                // The radio buttons inside the panel carry the real choice; the dialog result only
                // says whether to proceed.
                int result = JOptionPane.showConfirmDialog(this, dialogPanel, "Load Persons CSV Option",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

                // Cancel or closing the window ends the load but still runs onCompletion, so a
                // waiting caller is not left hanging.
                if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                    if (onCompletion != null) onCompletion.run();
                    return;
                }

                if (newLayerRadio.isSelected()) {
                    addPersonsCsvLayerFor(file);
                }
                // "Add as new layer" also yields 1; the new layer added just above is expected to
                // become the target read next.
                choice = mergeRadio.isSelected() ? 0 : 1;
                }                }

            // Unless merging, name the active target layer after the file if it is still auto-named
            final PersonsCsvManager personsTarget = networkPanel.getPersonsCsvManager();
            // A merge keeps the target's existing name; only replace or new layer renames it from
            // the file, first when it still carries an auto name, then through
            // renameToRecordedName.
            if (choice != 0 && personsTarget != null) {
                adoptFileNameIfAutoNamed(
                    personsTarget.getName(),
                    personsTarget::setName,
                    () -> personsCsvLayerNameFor(file, personsTarget));
                renameToRecordedName(file, personsTarget::getName, personsTarget::setName);
            }

            // The anonymous SwingWorker can capture only an effectively final value, hence this
            // copy of choice.
            final int finalChoice = choice; // 0 = Merge, any other = Replace/New

            String operationVerb = (finalChoice == 0) ? "Merging" : "Loading";
            infoTextArea.append("\n" + operationVerb + " Persons CSV from: " + file.getName() + "...");

            // Non-modal (false), so setVisible at the end returns at once instead of blocking
            // until the worker finishes.
            final JDialog progressDialog = new JDialog(this, operationVerb + " Persons CSV", false);
            JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            JLabel progressLabel = new JLabel("Reading file...");
            JButton cancelButton = new JButton("Cancel");

            JPanel panel = new JPanel(new BorderLayout(10, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
            panel.add(progressLabel, BorderLayout.NORTH);
            panel.add(progressBar, BorderLayout.CENTER);
            JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            bottomPanel.add(cancelButton);
            panel.add(bottomPanel, BorderLayout.SOUTH);

            progressDialog.add(panel);
            progressDialog.pack();
            // Keeps the packed height but gives the dialog a width of at least 400 pixels so the
            // changing progress text has room.
            progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
            progressDialog.setLocationRelativeTo(this);
            // The window close button is ignored; the dialog closes only through Cancel or when
            // done() disposes it.
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // Existing rows are cleared unless merging (0)
                    boolean clearExisting = (finalChoice == 1);
                    // Progress strings go through publish to process on the event thread, and
                    // isCancelled is passed as the stop check so a Cancel click can end the read.
                    personsTarget.loadPersons(file, clearExisting,
                            chunk -> publish(chunk),
                            this::isCancelled);
                    return null;
                }

                @Override
                protected void process(List<String> chunks) {
                    // Publishes may be coalesced into one batch, so only the newest message is
                    // shown.
                    if (!chunks.isEmpty()) {
                        progressLabel.setText(chunks.get(chunks.size() - 1));
                    }
                }

                @Override
                protected void done() {
                    progressDialog.dispose();
                    try {
                        // Checked before get(), which would throw CancellationException for a
                        // cancelled worker; the early return still runs onCompletion in finally.
                        if (isCancelled()) {
                            infoTextArea.append("\nPersons CSV loading cancelled by user.");
                            return;
                        }
                        // The open editor is disposed and cleared before get(), so this also
                        // happens when loading failed, and the next editor opening builds a new
                        // dialog.
                        if (personsCsvDialog != null) {
                            personsCsvDialog.dispose();
                            personsCsvDialog = null;
                        }

                        get(); // Check for exceptions

                        PersonsCsvManager loadedLayer = personsTarget;
                        loadedLayer.setSourceFile(file);

                        infoTextArea.append("\nPersons CSV " + (finalChoice == 0 ? "merged" : "loaded") + " successfully. Total records: " + loadedLayer.getRowCount());

                        if (scenarioFilesPanel != null) {
                            scenarioFilesPanel.setFile(personsCsvFileEntryName(loadedLayer), file);
                        }

                        refreshDataLayersPanel();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The cause is unwrapped so the message shows the reader's own error
                        // rather than the ExecutionException wrapper.
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        String msg = "Error loading Persons CSV: " + cause.getMessage();
                        infoTextArea.append("\n" + msg);
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this, msg, "Load Error", JOptionPane.ERROR_MESSAGE);
                    } finally {
                // Runs after success, failure or cancellation alike; callers can rely on it
                // exactly once per worker.
                if (onCompletion != null) {
                onCompletion.run();
                }
                    }
                }
            };

            cancelButton.addActionListener(e -> {
                // true interrupts the background thread; the button is then disabled so repeated
                // clicks do nothing, and the label shows that cancellation is pending until done()
                // closes the dialog.
                worker.cancel(true);
                cancelButton.setEnabled(false);
                progressLabel.setText("Cancelling...");
            });
            // The worker is registered with the same loadGate that admitted this load, before it
            // starts.
            loadGate.track(worker);
            worker.execute();
            progressDialog.setVisible(true);
        }



        /**
         * Same single-instance reuse as the persons CSV editor. The given trips are selected only
         * when the list is non-empty, so null or empty keeps the dialog's current selection.
         */
        public void showTripsEditorDialog(List<TripsLayerManager.SimpleTrip> tripsToSelect) {
        // Reuse the dialog instance if it exists, otherwise create a new one
        synchronized (this) {
        if (tripsDialog == null || !tripsDialog.isDisplayable()) {
        tripsDialog = new EditorDialogTrips(this, networkPanel);
        }
        }

        if (!tripsDialog.isVisible()) {
        tripsDialog.setVisible(true);
        }
        tripsDialog.toFront();
        tripsDialog.requestFocus();

        if (tripsToSelect != null && !tripsToSelect.isEmpty()) {
        tripsDialog.setSelectedRawTrips(tripsToSelect);
        }
        }
        /**
         * Same reuse rule as the trips editor. Legs are selected only for a non-empty list.
         */
        public void showLegsEditorDialog(List<LegsLayerManager.SimpleLeg> legsToSelect) {
        // Reuse the dialog instance if it exists, otherwise create a new one
        synchronized (this) {
        if (legsDialog == null || !legsDialog.isDisplayable()) {
        legsDialog = new EditorDialogLegs(this, networkPanel);
        }
        }

        if (!legsDialog.isVisible()) {
        legsDialog.setVisible(true);
        }
        legsDialog.toFront();
        legsDialog.requestFocus();

        if (legsToSelect != null && !legsToSelect.isEmpty()) {
        legsDialog.setSelectedRawLegs(legsToSelect);
        }
        }
        /**
         * One dialog is reused while displayable; a disposed one is replaced and bound to the
         * current network and panel. Selection is applied when either list is non-empty, with a
         * null list replaced by an empty one, so selecting only nodes also passes an empty link
         * list.
         */
        public void showNetworkEditorDialog(List<Node> nodesToSelect, List<Link> linksToSelect) {
        // Reuse the dialog instance if it exists and is displayable
        synchronized (this) {
        if (networkDialog == null || !networkDialog.isDisplayable()) {
        // If the dialog is null OR it has been disposed, create a new one.
        networkDialog = new EditorDialogNetwork(this, network, networkPanel);
        }
        }

        // Make it visible if it isn't already.
        if (!networkDialog.isVisible()) {
        networkDialog.setVisible(true);
        }
        networkDialog.toFront();
        networkDialog.requestFocus();

        if ((nodesToSelect != null && !nodesToSelect.isEmpty()) || (linksToSelect != null && !linksToSelect.isEmpty())) {
        networkDialog.setSelectedElements(
        nodesToSelect != null ? nodesToSelect : new ArrayList<>(),
        linksToSelect != null ? linksToSelect : new ArrayList<>(),
        true
        );
        }
        }

}
