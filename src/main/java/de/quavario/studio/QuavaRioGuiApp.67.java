/*
 * Main Swing window that exports network layers to a GeoPackage file and loads trips CSV files and
 * facilities files into layers held by the network panel. Every export or load collects its
 * options on the event thread, then does the heavy work in a SwingWorker and reports progress and
 * results to the shared info text area. Workers are registered with the load gate. Facilities
 * loads also go through the gate's run method, so the questions and the loading happen when the
 * gate runs the step. The collapsed-layers set and the facilities edit layer are state shared
 * across these paths, and each load updates them before the layer controls are rebuilt.
 */
package de.quavario.studio;

import de.quavario.simInfra.MStudioCoordinateUtils;
import de.quavario.simInfra.io.MStudioGeoPackageWriter;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.tripsLegsFromCsv.CsvImportFormat;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogTrips;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.feature.DefaultFeatureCollection;

/**
 * The main frame and the selection listener of its QuavaRioPanel; the network, trips and
 * facilities layers all live in that panel.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {


    /** Side panel listing the scenario files. */
    private ScenarioFilesPanel scenarioFilesPanel;

    /**
     * Every export and load reads and creates its layers here: network layers, the current trips
     * layer and the facilities layers, including the edit layer.
     */
    private QuavaRioPanel networkPanel;

    /**
     * Mirrors the facilities edit layer whenever a new facilities layer is created and made the
     * edit layer.
     */
    private FacilitiesManager facilitiesManager;

    /**
     * The user-facing log: exports, loads, cancellations and errors append their messages here.
     */
    private javax.swing.JTextArea infoTextArea;
    private javax.swing.JButton editAttributesButton;
    private javax.swing.JButton cutSelectionButton;
    /**
     * After each trips load that was not cancelled, this dialog is disposed and reset to null
     * before the load result is checked, so it is also closed when the load failed.
     */
    private EditorDialogTrips tripsDialog = null;

    /**
     * The load gate; its messages go to the info text area.
     */
    final LoadGate loadGate = new LoadGate(msg -> {
        // The lambda exists from field initialization onward, so messages that arrive before the
        // text area is assigned are dropped instead of failing.
        if (infoTextArea != null) infoTextArea.append(msg);
    });

    /**
     * Ids of layer keys whose controls start collapsed. The background-colour key is collapsed
     * from the start. The set is a mutable HashSet copy of Set.of because a trips load later adds
     * its TRIPS and TRIP_FLOWS keys.
     */
    private final java.util.Set<String> collapsedLayers = new java.util.HashSet<>(java.util.Set.of(
            Layer.LayerKey.of(Layer.LayerType.BACKGROUND_COLOR).id()));
    private javax.swing.JButton showInTableViewButton;


    /** Exports one or all loaded network layers into a GeoPackage file. */
    private void exportNetworkToGpkg() {
        // Only layers that report data are offered, so empty network layers never produce tables.
        List<NetworkLayer> loadedNetworks = new ArrayList<>();
        for (NetworkLayer layer : networkPanel.getNetworkLayerObjects()) {
            if (layer.hasData()) {
                loadedNetworks.add(layer);
            }
        }
        if (loadedNetworks.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No network loaded or network is empty.", "Export Error", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // One network exports directly; with several, the user picks one or all of them.
        List<NetworkLayer> networkLayers;
        // With exactly one loaded network there is nothing to ask.
        if (loadedNetworks.size() == 1) {
            networkLayers = loadedNetworks;
        } else {
            // The options hold n layer names plus "All layers" at index n. For example, with 3
            // networks, picks 0 to 2 export that single layer and pick 3 exports all of them.
            String[] options = new String[loadedNetworks.size() + 1];
            for (int i = 0; i < loadedNetworks.size(); i++) {
                options[i] = loadedNetworks.get(i).getDisplayName();
            }
            options[loadedNetworks.size()] = "All layers (one file, one table each)";
            int pick = askVertically(this, "Export Network as GPKG",
                    "Several networks are loaded. Which one should be exported?", options);
            // A negative answer from askVertically means the dialog was dismissed, so the export
            // ends without a file chooser.
            if (pick < 0) return; // cancelled
            networkLayers = (pick == loadedNetworks.size()) ? loadedNetworks : List.of(loadedNetworks.get(pick));
        }
        // With several networks, each one gets its own suffixed tables in the one file.
        boolean several = networkLayers.size() > 1;

        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Export Network as GeoPackage (GPKG)");
        fc.setFileFilter(new FileNameExtensionFilter("GeoPackage (*.gpkg)", "gpkg"));
        fc.setSelectedFile(new File("network.gpkg"));

        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selected = fc.getSelectedFile();
            // The extension test is case-insensitive. "net.GPKG" is kept as it is, while "net"
            // becomes "net.gpkg", and that final path is what the overwrite check and later
            // deletion use.
            String chosenPath = selected.getAbsolutePath().toLowerCase().endsWith(".gpkg")
                    ? selected.getAbsolutePath() : selected.getAbsolutePath() + ".gpkg";
            File outputFile = new File(chosenPath);

            // The overwrite question runs on the final path after the extension is added, so a
            // typed "network" still warns about an existing "network.gpkg".
            if (outputFile.exists()) {
                int result = JOptionPane.showConfirmDialog(this,
                        "The file \"" + outputFile.getName() + "\" already exists.\nDo you want to overwrite it?",
                        "Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (result != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // The worker returns the success summary, or null when a cancel check stopped it;
            // done() tells these cases apart.
            SwingWorker<String, Void> worker = new SwingWorker<>() {
                @Override
                protected String doInBackground() throws Exception {
                    String crsName = networkPanel.getMatsimDataCrsName();
                    // A CRS name that cannot be decoded does not stop the export; the layers are
                    // written with an undefined CRS and the summary says so.
                    CoordinateReferenceSystem nativeCrs = MStudioCoordinateUtils.getCRSOrNull(crsName);
                    if (nativeCrs == null) {
                        infoTextArea.append("\nGPKG export: CRS \"" + crsName
                                + "\" could not be decoded — writing with an undefined CRS.");
                    }
                    // Each network becomes its own link- and node-table.
                    StringBuilder written = new StringBuilder();
                    // Try-with-resources closes the writer on every exit, including the early
                    // returns on cancellation, before done() deletes the file.
                    try (MStudioGeoPackageWriter writer = new MStudioGeoPackageWriter(outputFile)) {
                        for (NetworkLayer networkLayer : networkLayers) {
                            String suffix = gpkgTableSuffix(networkLayer.getName(), several);
                            // The worker's isCancelled is passed as the cancel check; a null
                            // result means it stopped part-way, and the loop returns without
                            // writing this network.
                            GpkgNetworkFeatures features = buildGpkgNetworkFeatures(networkLayer, nativeCrs, this::isCancelled, suffix);
                            if (features == null) {
                                return null; // cancelled
                            }
                            DefaultFeatureCollection linkCollection = new DefaultFeatureCollection(null, features.linkType);
                            linkCollection.addAll(features.linkFeatures);
                            DefaultFeatureCollection nodeCollection = new DefaultFeatureCollection(null, features.nodeType);
                            nodeCollection.addAll(features.nodeFeatures);
                            writer.addLayer(linkCollection);
                            // A cancel check sits between the link and node tables, so a cancel
                            // between them returns null and done() removes the half-written file.
                            if (isCancelled()) return null;   // discard the partial file instead of keeping it
                            writer.addLayer(nodeCollection);
                            String volumes = features.hasVolumeData()
                                    ? " — volumes from run \"" + features.runName + "\"" : " — no link volumes";
                            // report the written tables in the info panel
                            String tables = several
                                    ? " (tables links" + suffix + " / nodes" + suffix + ")" : "";
                            written.append("\n  network \"").append(networkLayer.getName()).append("\"")
                                    .append(tables).append(volumes);
                            infoTextArea.append("\nExported network \""
                                    + networkLayer.getName() + "\" to " + chosenPath
                                    + tables + volumes + ".");
                        }
                    }
                    // The summary lists every written network from the builder and repeats the CRS
                    // name, marking it as undefined when it was not decoded.
                    return "Network exported to:\n" + chosenPath + written + "\n(CRS: "
                            + (nativeCrs != null ? crsName : crsName + " — undefined, written without a CRS") + ")";
                }

                @Override
                protected void done() {
                    try {
                        // get() returns null when doInBackground returned on a cancel check; after
                        // cancel() it throws CancellationException instead. Both paths log the
                        // cancel and delete the file.
                        String result = get();
                        if (result != null) {
                            JOptionPane.showMessageDialog(QuavaRioGuiApp.this, result, "GPKG Export Successful", JOptionPane.INFORMATION_MESSAGE);
                        } else if (isCancelled()) {
                            infoTextArea.append("\nGeoPackage export cancelled by user.");
                            deleteGpkgFiles(List.of(chosenPath));
                        }
                    } catch (CancellationException ex) {
                        infoTextArea.append("\nGeoPackage export cancelled by user.");
                        deleteGpkgFiles(List.of(chosenPath));
                    } catch (Exception ex) {
                        // Errors from doInBackground arrive wrapped by get(), so the cause is
                        // unwrapped to show the real message.
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        cause.printStackTrace();
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error exporting to GPKG: " + cause.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE);
                        // a failed/partial export must not leave a file behind to be opened later
                        deleteGpkgFiles(List.of(chosenPath));
                    }
                }
            };
            // The dialog is built around the worker before execution. The load gate tracks the
            // worker before it starts, and the dialog is shown last.
            JDialog progressDialog = createCancellableProgressDialog("Exporting to GPKG", "Writing GeoPackage file...", worker);
            loadGate.track(worker);
            worker.execute();
            progressDialog.setVisible(true);
        }
    }


    /** Best-effort removal of half-written GeoPackage files after a failed or cancelled export. */
    private static void deleteGpkgFiles(Collection<String> paths) {
        // The result of delete is ignored, so a path that was never created, or cannot be removed,
        // is skipped without an error.
        for (String path : paths) {
            //noinspection ResultOfMethodCallIgnored
            new File(path).delete();
        }
    }

    /** Returns the Edit Attributes button so external code can control its state. */
    public JButton getEditAttributesButton() {
        return editAttributesButton;
    }

    /** Returns the Show in table view button so states of button are accessible */
    public JButton getShowInTableViewButton() {
        return showInTableViewButton;
    }

    public JButton getCutSelectionButton() {
        return cutSelectionButton;
    }

    /**
     * The chooser path passes no completion callback, so nothing runs after the load.
     */
    private void loadFacilitiesFileDialog() {
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Load MATSim Facilities File");
        // The filter accepts any .xml or .gz file; the ".xml.gz" in the label is not checked
        // separately.
        fc.setFileFilter(new FileNameExtensionFilter("Facilities files (*.xml, *.xml.gz)", "xml", "gz"));

        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            loadFacilitiesFile(file, null);
        }
    }

//  ---  TRIPS   ------------------------------------------------------------------------------------------------------

    public void loadTripsFile(File file, Runnable onCompletion) {
        // A null format means the user cancelled the CSV import dialog. The completion callback
        // still runs so that chained callers can continue.
        CsvImportFormat csvFormat = csvImportFormatFor(file, "Trips");
        if (csvFormat == null) {              // user cancelled the import dialog
            infoTextArea.append("\nLoading trips from " + file.getName() + " cancelled.");
            if (onCompletion != null) {
                onCompletion.run();
            }
            return;
        }
        /** 1. Check if Trips are Already Loaded */
        int choice = 1; // 1 = Reset & Load, 0 = Append/Merge
        TripsLayerManager current = networkPanel.getTripsLayerManager();
        // A layer that is still loading is never merged into; its load finishes into its own
        // layer, and this file always gets a new layer.
        if (current != null && current.isLoading()) {
            // the running load completes into its own layer; this file opens a fresh one
            infoTextArea.append("\nTrips layer " + current.getDisplayName()
                    + " is still loading; " + file.getName() + " goes into a new layer.");
            addTripsLayerFor(file);
        } else if (current != null && !current.getRawTrips().isEmpty()) {
            // Trips already loaded
            if (!isInteractive()){
                        // headless runs auto-pick "Add as new layer" instead of blocking forever
                // on an invisible dialog
                        addTripsLayerFor(file);
                    } else {
                JPanel dialogPanel = new JPanel(new GridLayout(0, 1, 5, 5));
                dialogPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                dialogPanel.add(new JLabel("Trips are already loaded. How to proceed?"));

                JRadioButton newLayerRadio = new JRadioButton("Add as new layer", true);
                // Both labels name the current trips layer, the same one the merge or replace
                // would target.
                JRadioButton mergeRadio = new JRadioButton("Merge into layer " + networkPanel.getTripsLayerManager().getDisplayName());
                JRadioButton replaceRadio = new JRadioButton("Replace layer " + networkPanel.getTripsLayerManager().getDisplayName());

                ButtonGroup group = new ButtonGroup();
                group.add(newLayerRadio);
                group.add(mergeRadio);
                group.add(replaceRadio);

                dialogPanel.add(newLayerRadio);
                dialogPanel.add(mergeRadio); // Enabled, user can decide to merge
                dialogPanel.add(replaceRadio);

                int result = JOptionPane.showConfirmDialog(this, dialogPanel, "Load Trips Option", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

                // Cancel or closing the dialog ends the load but still runs the completion
                // callback.
                if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                    if (onCompletion != null) onCompletion.run();
                    return; // Cancelled
                }

                // "Add as new layer" creates the layer and leaves the choice at 1, so the file
                // loads cleanly into the new layer. "Replace" also leaves 1, but on the existing
                // layer.
                if (newLayerRadio.isSelected()) addTripsLayerFor(file);
                choice = mergeRadio.isSelected() ? 0 : 1;
            }
        }

        // the target is the current trips layer, possibly just added above
        TripsLayerManager tripsTarget = networkPanel.getTripsLayerManager();
        // Naming and CRS rules apply only to fresh loads; a merge keeps the target's name and CRS
        // expectation.
        if (choice != 0 && tripsTarget != null) {
            // a fresh load takes its layer name from the file, unless the user chose a name
            adoptFileNameIfAutoNamed(tripsTarget.getName(), tripsTarget::setName,
                    () -> tripsLayerNameFor(file, tripsTarget));
            // a scenario may record a layerName for this file
            renameToRecordedName(file, tripsTarget::getName, tripsTarget::setName);
            // a scenario may record in which CRS the file's coordinates are written
            String recordedCrs = recordedCrsFor(file);
            // A CRS recorded for the file is set as a user-sourced expectation on the layer before
            // loading starts.
            if (recordedCrs != null) tripsTarget.layerCrs().expect(recordedCrs, LayerCrs.Source.USER);
        }

        // from here the layer counts as loading
        java.lang.Runnable endLoadReservation = tripsTarget != null ? tripsTarget.reserveLoad() : () -> {};

        /** 2. Launch the Background Loading Task */
        int finalChoice = choice;
        String operationVerb = (finalChoice == 0) ? "Merging" : "Loading";

        infoTextArea.append("\n" + operationVerb + " trips from: " + file.getName() + "...");

        // The dialog is non-modal, so the setVisible at the end returns at once. Its close box
        // does nothing; only done() disposes it.
        final JDialog progressDialog = new JDialog(this, operationVerb + " Trips", false);
        final JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        final JLabel progressLabel = new JLabel("Reading file...");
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
        // Keeps the packed height but widens the dialog to at least 400 pixels so that longer
        // progress messages fit.
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
        progressDialog.setLocationRelativeTo(this);
        progressDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        SwingWorker<Void, String> worker = new SwingWorker<>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Choice 1 clears the layer's existing trips first; choice 0 merges into them.
                boolean clearExisting = (finalChoice == 1);
                // Progress text from the loader is published as chunks, and the worker's cancel
                // flag is passed as the loader's cancel check.
                tripsTarget.loadTrips(file, csvFormat, clearExisting, chunk -> publish(chunk), this::isCancelled);
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                // Update the text directly in the progress panel (keeps the main console clean)
                if (!chunks.isEmpty()) {
                    // process() may receive several batched chunks; only the latest is shown
                    // because older ones are already stale.
                    String msg = chunks.get(chunks.size() - 1);
                    progressLabel.setText(msg);
                }
            }

            @Override
            protected void done() {
                // Disposing the dialog and releasing the reservation come before any check, so
                // both happen on cancel, error and success.
                progressDialog.dispose();
                endLoadReservation.run();
                try {

                    // isCancelled is checked before get(), which would otherwise throw
                    // CancellationException; the return still runs the finally block.
                    if (isCancelled()) {
                        infoTextArea.append("\nTrip loading cancelled by user.");
                        return;
                    }
                    if (tripsDialog != null) {
                        tripsDialog.dispose();
                        tripsDialog = null;
                    }
                    get(); // Check errors

                    int zonesCount = tripsTarget.getZones().size();

                    infoTextArea.append("\nTrips "
                            + ((finalChoice == 0) ? "merged" : "loaded")
                            + " successfully. Zones created: " + zonesCount);

                    TripsLayerManager loadedTrips = tripsTarget;
                    // The source file is set first so that the scenario entry name and the layer
                    // keys reflect the newly loaded layer.
                    loadedTrips.setSourceFile(file);
                    if (scenarioFilesPanel != null) scenarioFilesPanel.setFile(tripsFileEntryName(loadedTrips), file);
                    syncTripsLayerKeys();

                    // This turns on Zones (Dots) and turns off Flows (Lines)
                    // by default unless the user clicks "Draw Flows".
                    loadedTrips.setDrawZones(true);
                    loadedTrips.setDrawFlows(false);
                    loadedTrips.setDrawRaw(false);

                    // starts collapsed
                    collapsedLayers.add(Layer.LayerKey.of(Layer.LayerType.TRIP_FLOWS, loadedTrips.getLayerId()).id());
                    collapsedLayers.add(Layer.LayerKey.of(Layer.LayerType.TRIPS, loadedTrips.getLayerId()).id());
                    rebuildLayerControls();

                    // After the zones are built, the view fits the data and is repainted.
                    networkPanel.fitToView();
                    networkPanel.repaint();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Errors are logged, appended to the info area and shown in a dialog with the
                    // unwrapped cause.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    String msg = "Error loading trips: " + cause.getMessage();
                    infoTextArea.append("\n" + msg);
                    JOptionPane.showMessageDialog(QuavaRioGuiApp.this, msg, "Load Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // The finally block runs the completion callback on every path, including the
                    // cancelled return above.
                    if (onCompletion != null) onCompletion.run();
                }
            }
        };

        // cancel(true) interrupts the worker. The button is disabled so it cannot be pressed
        // twice, and the dialog stays open until done() closes it.
        cancelButton.addActionListener(e -> {
            worker.cancel(true);
            cancelButton.setEnabled(false);
            progressLabel.setText("Cancelling...");
        });

        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }

//  ---  FACILITIES   -------------------------------------------------------------------------------------------------

    public void loadFacilitiesFile(File file, Consumer<Boolean> onCompletion) {
        // The load is queued as a facilities step in the load gate; the target question and the
        // load itself run only when the gate runs the step.
        loadGate.run(LoadGate.Kind.FACILITIES, "Facilities " + file.getName(),
                () -> loadFacilitiesFileNow(file, onCompletion));
    }

    /**
     * Asks for the target layer, then loads the file into it; reports false when the user
     * cancels the question.
     */
    private void loadFacilitiesFileNow(File file, Consumer<Boolean> onCompletion) {
        FacilitiesManager target = askForFacilitiesTargetLayer(file);
        // A null target means the question was cancelled, so the callback receives false and
        // nothing is loaded.
        if (target == null) {                       // cancelled the question
            if (onCompletion != null) onCompletion.accept(false);
            return;
        }
        loadFacilitiesFileInto(file, target, onCompletion);
    }

    /**
     * The layer a facilities file goes into:
     * - no facilities data yet and an empty edit layer -> that edit layer
     * - the agent replaces the only layer -> that layer
     * - otherwise the user is asked: add as new layer or replace the edit layer
     * Null means the user cancelled.
     */
    private FacilitiesManager askForFacilitiesTargetLayer(File file) {
        // With no facilities data anywhere and an edit layer not yet loaded, that empty layer
        // takes the file without asking.
        if (!networkPanel.hasAnyFacilitiesData()) {
            FacilitiesManager target = networkPanel.getEditFacilitiesLayer();
            if (target != null && !target.isFacilitiesLoaded()) return target;
        }
        // If agentReplacesTheOnlyLayer accepts the current layer count, the first facilities layer
        // is returned without asking.
        if (agentReplacesTheOnlyLayer(networkPanel.getFacilitiesLayers().size())) {
            return networkPanel.getFacilitiesLayers().get(0);
        }
        // A one-element array lets the lambda hand its answer back, since it cannot assign a local
        // variable.
        FacilitiesManager[] result = new FacilitiesManager[1];
        Runnable ask = () -> {
            FacilitiesManager editLayer = networkPanel.getEditFacilitiesLayer();
            // Answer 0 adds a new layer and answer 1 replaces the edit layer; any other answer,
            // such as closing the dialog, leaves the result null, which means cancel.
            int choice = askVertically(QuavaRioGuiApp.this, "Load Facilities",
                    "Facilities are already loaded.\nHow should '" + file.getName()
                            + "' be added?", "Add as new layer",
                    "Replace layer " + editLayer.getDisplayName());
            if (choice == 0) {
                // The new layer becomes the edit layer and the facilitiesManager field, and the
                // layer keys are synced before it is returned.
                FacilitiesManager layer = networkPanel.addFacilitiesLayer(facilitiesLayerNameFor(file));
                networkPanel.setEditFacilitiesLayer(layer);
                facilitiesManager = layer;
                syncFacilitiesLayerKeys();
                result[0] = layer;
            } else if (choice == 1) {
                result[0] = editLayer;
            }
        };
        // invokeAndWait throws an Error when called on the event thread, so there the question
        // runs directly; elsewhere the call blocks until it is answered.
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            // off the EDT: wait until the answer is in
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (Exception ex) {
                // An interrupt or a failure while waiting is treated like a cancelled question.
                return null;
            }
        }
        return result[0];
    }

    /**
     * Loads several facilities files one after another, each through the load gate.
     * An empty edit layer takes the first file; with several files every further file
     * opens its own layer.
     */
    public void loadFacilitiesFiles(List<File> files, Runnable onComplete) {
        // A null or empty list completes at once without touching the load gate.
        if (files == null || files.isEmpty()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        // The list is copied, so later changes by the caller cannot shift the indexes of the
        // running chain.
        loadFacilitiesFilesSequentially(new ArrayList<>(files), 0, onComplete);
    }

    private void loadFacilitiesFilesSequentially(List<File> files, int index, Runnable onComplete) {
        // Each file is a separate gate step. The index past the end still passes through the gate,
        // under a generic label, to run the final callback.
        loadGate.run(LoadGate.Kind.FACILITIES,
                index < files.size() ? "Facilities " + files.get(index).getName()
                        : "Facilities files",
                () -> loadFacilitiesFilesSequentiallyNow(files, index, onComplete));
    }

    private void loadFacilitiesFilesSequentiallyNow(List<File> files, int index, Runnable onComplete) {
        // Past the last file the chain ends, and onComplete runs once.
        if (index >= files.size()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        File file = files.get(index);
        // The success flag is ignored, so a cancelled or failed file still moves on to the next
        // one.
        Consumer<Boolean> next = ok -> loadFacilitiesFilesSequentially(files, index + 1, onComplete);
        FacilitiesManager editLayer = networkPanel.getEditFacilitiesLayer();
        FacilitiesManager target;
        // A first file takes the empty edit layer only when no layer holds facilities data; it is
        // named after the file's recorded name, if there is one.
        if (editLayer != null && !editLayer.isFacilitiesLoaded() && !networkPanel.hasAnyFacilitiesData()) {
            // an empty edit layer takes the file, named after its recorded name
            target = editLayer;
            renameToRecordedName(file, editLayer::getName, editLayer::setName);
        } else if (files.size() > 1) {
            target = networkPanel.addFacilitiesLayer(facilitiesLayerNameFor(file));
            networkPanel.setEditFacilitiesLayer(target);
            facilitiesManager = target;
            syncFacilitiesLayerKeys();
        } else {
            // a single file takes the normal replace-or-add route
            target = askForFacilitiesTargetLayer(file);
            if (target == null) {
                next.accept(false);
                return;
            }
        }
        loadFacilitiesFileInto(file, target, next);
    }

    // the layer name used for a facilities file: the recorded one, else derived from the file name
    // ("facilities_wohnen.xml.gz" -> "wohnen"), else a numbered name; made unique among the
    // existing facilities layers
    private String facilitiesLayerNameFor(File file) {
        return facilitiesLayerNameFor(file, null);
    }

    /** @param except a layer to ignore for collisions */
    private String facilitiesLayerNameFor(File file, FacilitiesManager except) {
        // A recorded layer name wins. The "facilities_" prefix is stripped only from file-derived
        // names, and the length test stops a base of exactly "facilities_" from being stripped to
        // an empty string.
        String recorded = recordedLayerNameFor(file);
        String base = recorded != null ? recorded : fileBaseName(file);
        if (recorded == null && base.toLowerCase().startsWith("facilities_") && base.length() > "facilities_".length()) {
            base = base.substring("facilities_".length());
        }
        // A blank base falls back to the panel's next numbered facilities name.
        if (base.isBlank()) base = networkPanel.nextFacilitiesLayerName();
        // The excepted layer is left out of the taken names, so renaming a layer never collides
        // with its own current name.
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (var layer : networkPanel.getFacilitiesLayers()) {
            if (layer != except) taken.add(layer.getName());
        }
        return Layer.uniqueLayerName(base, taken);
    }

    private File chooseFacilitiesFileToLoad() {
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Load Facilities File");
        fc.setFileFilter(new FileNameExtensionFilter("Facilities Files (*.xml, *.xml.gz)", "xml", "gz"));
        // Returns null when the chooser is cancelled or closed.
        return fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
    }

    /**
     * Loads the file into the given layer through the load gate; nothing asks the user,
     * callers decide where the file goes.
     */
    public void loadFacilitiesFileInto(File file, FacilitiesManager targetLayer, Consumer<Boolean> onCompletion) {
        // The target layer is fixed by the caller; the gate step only loads, and reports to the
        // callback when done.
        loadGate.run(LoadGate.Kind.FACILITIES, "Facilities " + file.getName(),
                () -> loadFacilitiesFileIntoNow(file, targetLayer, onCompletion));
    }
}
