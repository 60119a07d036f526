/*
 * Handles three jobs for the main Swing frame: saving an XY-time layer to a gzipped CSV, cloning
 * the selected persons of the population layer in edit mode, and deciding whether a layer type or
 * a live layer has table data for the info panel. Layers and the person selection all come from
 * networkPanel, progress and results are logged to infoTextArea, and background work is registered
 * with loadGate. Cloning runs in a fixed order: check the selection, ask for options, snapshot the
 * person ids, start the worker, then block on a modal dialog that only the worker's done() closes.
 * The ids added by cloning are handed to undoRedoManager.
 */
package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Person;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.ClonePersonDialog;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PersonRef;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimeManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

@SuppressWarnings("serial")
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Supplies every layer lookup, the selection model and the edit-mode population layer. The
     * methods below call it without a null check, so it must be set before any of them run.
     */
    private QuavaRioPanel networkPanel;
    private AnnotationManager annotationManager;

    /**
     * Log area for user-facing messages. Only the loadGate callback checks it for null; the other
     * methods append to it directly.
     */
    private JTextArea infoTextArea;

    /** Background-task gate. Tracks SwingWorkers started from the GUI; its messages
     *  are appended to the info text area when that exists. */
    final LoadGate loadGate = new LoadGate(msg -> {
        // The gate is created when the frame is constructed, possibly before this area exists.
        // Messages that arrive before then are dropped instead of throwing.
        if (infoTextArea != null) {
            infoTextArea.append(msg);
        }
    });

    /**
     * May be null. The clone flow checks it and skips recording an undo step when it is absent.
     */
    private UndoRedoManager undoRedoManager;

    /**
     * Asks for a target file, confirms before overwriting, and then calls the layer's own
     * saveToFile. A null layer or an empty layer only shows a warning and writes nothing.
     */
    private void exportXyTimeLayer(XyTimeManager layer) {
        if (layer == null || !layer.hasData()) {
            JOptionPane.showMessageDialog(this, "No XY-time data to export.",
                    "Info", JOptionPane.WARNING_MESSAGE);
            return;
        }

        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Save XY-Time Data As...");
        // Default name derived from the layer name
        fc.setSelectedFile(new File(layer.getName().replaceAll("[^A-Za-z0-9._-]", "_")));
        fc.setFileFilter(new FileNameExtensionFilter("GZipped CSV (*.csv.gz)", "csv.gz", "gz"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The chosen path goes through ensureFileExtension before the existence check, so the
        // overwrite prompt tests the name that will actually be written.
        File fileToSave = new File(ensureFileExtension(
                fc.getSelectedFile().getAbsolutePath(), fc));
        if (fileToSave.exists()) {
            int result = JOptionPane.showConfirmDialog(this,
                    "The file \"" + fileToSave.getName() + "\" already exists.\nDo you want to overwrite it?",
                    "Confirm Overwrite",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // Any answer other than Yes, including closing the prompt, cancels the save.
            if (result != JOptionPane.YES_OPTION) return;
        }

        try {
            // Any exception from saving or from exportCrs is caught below, printed and shown in an
            // error dialog. In that case no success message is logged.
            layer.saveToFile(fileToSave, exportCrs(layer));
            infoTextArea.append("\nXY-time layer '" + layer.getName() + "' saved to: "
                    + fileToSave.getAbsolutePath());
            JOptionPane.showMessageDialog(this,
                    "XY-time data saved successfully to:\n" + fileToSave.getName(),
                    "Save Successful", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    "Error saving XY-time data: " + e.getMessage(),
                    "Save Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** IDs of the selected persons that belong to the population layer currently in
     *  "Edit" mode. Empty if no layer is in edit mode or none of its persons is selected. */
    private Set<Id<Person>> selectedPersonsInEditPopulation() {
        // Returns a fresh, modifiable set, which is empty when no layer is in edit mode.
        PopulationManager editPopulationLayer = networkPanel.getEditPopulationLayer();
        Set<Id<Person>> selectedPersonIds = new HashSet<>();
        if (editPopulationLayer == null) return selectedPersonIds;
        for (PersonRef ref : networkPanel.getSelectionModel().getSelectedPersonsFromPopulation()) {
            // Keeps only references whose layerId matches the edit layer. With persons selected
            // from layers A and B and B in edit mode, only B's ids are returned.
            if (editPopulationLayer.getLayerId().equals(ref.layerId())) {
                selectedPersonIds.add(ref.personId());
            }
        }
        return selectedPersonIds;
    }

    private void cloneSelectedPersonsAction() {
        final Set<Id<Person>> selectedPersonIds = selectedPersonsInEditPopulation();
        // An empty result has two causes with different messages: nothing is selected, or the
        // selection lies entirely in other population layers.
        if (selectedPersonIds.isEmpty()) {
            // Cloning writes into the population under the blue pencil, so the selected
            // persons must belong to that layer. When persons ARE selected but come from
            // another population layer, say so.
            final boolean somethingIsSelected =
                    !networkPanel.getSelectionModel().getSelectedPersonsFromPopulation().isEmpty();
            final PopulationManager editLayer = networkPanel.getEditPopulationLayer();
            final String message = somethingIsSelected
                    ? "The selected person(s) do not belong to the population layer that is in edit\n"
                        + "mode" + (editLayer != null ? " (" + editLayer.getName() + ")" : "") + ".\n\n"
                        + "Cloning writes into the population under the blue pencil. Move the pencil to the\n"
                        + "layer these persons belong to, or select persons from the current one."
                    : "Please select one or more persons from the population to clone.";
            JOptionPane.showMessageDialog(this, message,
                    somethingIsSelected ? "Wrong Population Layer" : "No Selection",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Ids are resolved against getPopulationManager()'s population. Ids that resolve to null
        // there are dropped, so the list can be shorter than the id set.
        final List<Person> personsToClone = selectedPersonIds.stream()
                .map(id -> getPopulationManager().getPopulation().getPersons().get(id))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // The activity types of the persons to clone are passed to the options dialog.
        Set<String> activityTypes = getPopulationManager().getUniqueActivityTypes(personsToClone);
        ClonePersonDialog.CloningOptions options = ClonePersonDialog.showDialog(this, activityTypes);
        // A null result or a cancelled dialog returns before anything is changed.
        if (options == null || options.isCancelled()) return;

        // Copied before the worker starts. done() subtracts this snapshot from the keys present
        // afterwards to find the new ids: before {a, b}, after {a, b, c} gives {c}.
        Set<Id<Person>> keysBefore = new HashSet<>(getPopulationManager().getPopulation().getPersons().keySet());

        // --- Modal progress dialog with a Cancel button ---
        JPanel progressPanel = new JPanel(new BorderLayout(0, 8));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        progressPanel.add(new JLabel("Cloning " + personsToClone.size() + " person(s)... Please wait."), BorderLayout.NORTH);
        final JPanel statusPanel = new JPanel(new BorderLayout());
        final JLabel statusLabel = new JLabel("Starting...");
        statusPanel.add(statusLabel, BorderLayout.NORTH);
        final JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        statusPanel.add(progressBar, BorderLayout.CENTER);
        progressPanel.add(statusPanel, BorderLayout.CENTER);
        JButton cancelBtn = new JButton("Cancel");
        // The options array holds only cancelBtn, which replaces the pane's default button.
        // Pressing it does not close the dialog by itself; it cancels the worker, and done()
        // disposes the dialog.
        JOptionPane optionPane = new JOptionPane(progressPanel, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{cancelBtn});
        final JDialog progressDialog = optionPane.createDialog(this, "Cloning Persons");
        // The width is at least 400 pixels, while the height stays at the preferred height.
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getPreferredSize().height));
        progressDialog.setResizable(false);
        progressDialog.setModal(true);
        // The window's close button is ignored, so the modal dialog can only be closed through
        // done().
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // --- SwingWorker performs the action in the background ---
        final SwingWorker<PopulationManager.CloneResult, String> worker = new SwingWorker<PopulationManager.CloneResult, String>() {
            @Override
            protected PopulationManager.CloneResult doInBackground() throws Exception {
                // Progress messages from the manager are published to the dialog.
                return getPopulationManager().clonePersons(personsToClone, options, networkPanel.getFacilitiesManager(), msg -> publish(msg));
            }

            @Override
            protected void process(List<String> chunks) {
                // This method runs on the Event Dispatch Thread (EDT)
                // and updates the dialog's label with the latest progress message.
                // This is efficient because SwingWorker coalesces multiple publish() calls.
                String latestMessage = chunks.get(chunks.size() - 1);
                statusLabel.setText(latestMessage);
            }

            @Override
            protected void done() {
                try {
                    // After cancel(true), get() would throw, so this branch only logs and closes
                    // the dialog.
                    if (isCancelled()) {
                        infoTextArea.append("\nCloning operation cancelled.");
                        progressDialog.dispose();
                        return;
                    }
                    // If doInBackground threw, get() throws an ExecutionException that the catch
                    // block below handles.
                    final PopulationManager.CloneResult result = get();
                    final int totalCloned = result.personsCloned();

                    statusLabel.setText("Updating map and UI... This may take a moment.");
                    // Make the progress bar fill up to show completion of the main task.
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(100);
                    cancelBtn.setEnabled(false); // Disable cancel since we're finishing up.
                    // Force a repaint of the dialog to show the 100% state.
                    progressPanel.paintImmediately(progressPanel.getBounds());

                    final Set<Id<Person>> keysAfter = new HashSet<>(getPopulationManager().getPopulation().getPersons().keySet());
                    keysAfter.removeAll(keysBefore);

                    // keysAfter now holds only the newly added ids. An undo step is recorded only
                    // if persons or facilities were actually added.
                    if (undoRedoManager != null && (!keysAfter.isEmpty() || !result.clonedFacilities().isEmpty())) {
                        undoRedoManager.recordPersonsAndFacilitiesAddition(keysAfter, result.clonedFacilities());
                    }

                    // Deferring the layer rebuild lets done() return first, so the forced paint
                    // above stays visible while the UI is updated.
                    SwingUtilities.invokeLater(() -> {
                        rebuildLayerControls();
                        networkPanel.onDataChanged();
                        networkPanel.repaint();
                        
                        // Schedule closing the dialog on the NEXT EDT cycle.
                        // This gives the repaint() call above a chance to be processed first,
                        // so the 100% progress bar is actually visible.
                        SwingUtilities.invokeLater(() -> {
                            progressDialog.dispose();
                            infoTextArea.append("\n" + totalCloned + " new person(s) cloned successfully.");
                            JOptionPane.showMessageDialog(QuavaRioGuiApp.this, totalCloned + " new person(s) cloned successfully.", "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
                        });
                    });

                } catch (Exception ex) {
                    // Closing the dialog first makes the blocked setVisible call in
                    // cloneSelectedPersonsAction return before any message is shown.
                    progressDialog.dispose();
                    // The cancellation from the manager comes wrapped in an ExecutionException.
                    // We check if its cause is our specific CancellationException.
                    if (ex.getCause() instanceof CancellationException) {
                        String msg = ex.getCause().getMessage();
                        // Messages starting with "Abort:" are shown in a warning dialog with the
                        // prefix removed, so "Abort: X missing" is shown as "X missing". The full
                        // text goes to the log.
                        if (msg != null && msg.startsWith("Abort:")) {
                            // If the manager signaled an abort, show a specific pop-up.
                            JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                                    msg.replace("Abort:", "").trim(),
                                    "Facility Not Found", JOptionPane.WARNING_MESSAGE);
                            infoTextArea.append("\n" + msg);
                        } else {
                            // Otherwise, it was a normal user cancellation.
                            infoTextArea.append("\n" + (msg != null ? msg : "Cloning operation cancelled."));
                        }
                    } else {
                        ex.printStackTrace();
                        // Show a pop-up for any other unexpected error.
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error cloning persons: " + ex.getMessage(), "Cloning Error", JOptionPane.ERROR_MESSAGE));
                    }
                }
            }
        };
        // cancel(true) interrupts the background thread if it is running. done() still runs and
        // then takes the isCancelled path.
        cancelBtn.addActionListener(e -> worker.cancel(true));
        // The worker is registered with the gate before it starts, so it is tracked for its whole
        // run.
        loadGate.track(worker);
        worker.execute();
        // This must come after execute(). Because the modal call blocks here, a worker started
        // afterwards would never run, and nothing else would dispose the dialog.
        progressDialog.setVisible(true); // Blocks until progressDialog.dispose() is called
    }

    /** True for layer types whose data is a table (attributes + tooltips via the
     *  info panel); false for types that carry no row data. There is deliberately
     *  no {@code default} arm: adding a {@link Layer.LayerType} constant must force
     *  a decision here, otherwise the switch stops compiling and a newly-added
     *  table layer type can't silently miss the info panel. */
    static boolean hasTable(Layer.LayerType type) {
        // A null type makes the enum switch throw a NullPointerException.
        return switch (type) {
            // Non-table: these layers carry no tabular attributes, so the info
            // panel has nothing to show for them.
            case BACKGROUND_COLOR, OSM_BACKGROUND,
                 VEHICLES, ACTIVITIES, PERSONS, TRAIN_STATES -> false;
            // Table: attributes + tooltips available via the info panel.
            case NODES, SIGNALS, SIGNALS_FROM_EVENTS, LINKS, STOPS, DRT_STOPS,
                 TRANSIT_LINES, ACTIVITIES_FROM_PLANS, LEGS_FROM_PLANS, FACILITIES,
                 FLOW_DIFF_ZONES, FLOW_DIFF_FLOWS, TRIP_ZONES, TRIP_FLOWS, TRIPS,
                 LEG_ZONES, LEG_FLOWS, LEGS, DRT_LEG_ZONES, DRT_LEG_FLOWS, DRT_LEGS,
                 COUNTS, XY_TIME_DATA, POLYGONS, NETWORK_COMPARISON,
                 TRANSIT_STOP_COMPARISON, TRANSIT_ROUTE_COMPARISON, ANNOTATIONS,
                 DRT_AREA -> true;
        };
    }

    /** True if the layer identified by {@code key} currently has drawable data, resolved
     *  against live state (by subId, or the single manager for unique types). Layers with
     *  no table (background colour / OSM tile grid) always report {@code false}. */
    boolean tableLayerHasData(Layer.LayerKey key) {
        // For per-instance types the subId selects which layer to look up. For the four
        // single-instance types it is not used.
        String id = key.subId();
        // Unique-instance layer types resolve to the single global manager, not a per-subId one.
        boolean singleInstance = switch (key.type()) {
            case NETWORK_COMPARISON, TRANSIT_STOP_COMPARISON,
                 TRANSIT_ROUTE_COMPARISON, ANNOTATIONS -> true;
            default -> false;
        };
        // A per-instance type with no subId cannot be resolved, so it returns false without a
        // lookup.
        if (id == null && !singleInstance) return false;
        return switch (key.type()) {
            // Nodes and links share one network layer, so both depend on that layer's hasData().
            case NODES, LINKS -> {
                NetworkLayer layer = networkPanel.getNetworkLayerById(id);
                yield layer != null && layer.hasData();
            }
            // Signals are checked on the same network layer but need hasSignalsLayer(), not
            // hasData().
            case SIGNALS -> {
                NetworkLayer layer = networkPanel.getNetworkLayerById(id);
                yield layer != null && layer.hasSignalsLayer();
            }
            // Signal states from events are looked up in an events run rather than in a network
            // layer.
            case SIGNALS_FROM_EVENTS -> {
                EventsProcessing run = networkPanel.getEventsLayerById(id);
                yield run != null && run.hasSignalStates();
            }
            case STOPS, TRANSIT_LINES -> {
                TransitManager layer = networkPanel.getTransitLayerById(id);
                yield layer != null && layer.hasData();
            }
            case DRT_STOPS -> {
                DrtStopsManager layer = networkPanel.getDrtStopsLayerById(id);
                yield layer != null && layer.hasStops();
            }
            case ACTIVITIES_FROM_PLANS, LEGS_FROM_PLANS -> {
                PopulationManager layer = networkPanel.getPopulationLayerById(id);
                yield layer != null && layer.hasData();
            }
            case FACILITIES -> {
                FacilitiesManager layer = networkPanel.getFacilitiesLayerById(id);
                yield layer != null && layer.isFacilitiesLoaded();
            }
            case FLOW_DIFF_ZONES, FLOW_DIFF_FLOWS -> {
                FlowComparisonManager layer = networkPanel.getFlowComparisonLayerById(id);
                yield layer != null && layer.hasData();
            }
            case TRIP_ZONES, TRIP_FLOWS, TRIPS -> {
                TripsLayerManager layer = networkPanel.getTripsLayerById(id);
                yield layer != null && layer.hasData();
            }
            case LEG_ZONES, LEG_FLOWS, LEGS -> {
                LegsLayerManager layer = networkPanel.getLegsLayerById(id);
                yield layer != null && layer.hasData();
            }
            // A DRT mode counts as having data only if its legs object exists and that object
            // reports data.
            case DRT_LEG_ZONES, DRT_LEG_FLOWS, DRT_LEGS -> {
                DrtDataRegistry.DrtMode layer = networkPanel.getDrtCsvLayerById(id);
                yield layer != null && layer.getLegs() != null && layer.getLegs().hasData();
            }
            case COUNTS -> {
                CountsManager layer = networkPanel.getCountsLayerById(id);
                yield layer != null && layer.hasData();
            }
            case XY_TIME_DATA -> {
                XyTimeManager layer = networkPanel.getXyTimeLayerById(id);
                yield layer != null && layer.hasData();
            }
            case POLYGONS -> {
                PolygonLayerManager.PolygonLayer layer = networkPanel.getPolygonLayerById(id);
                // A polygon layer has data when its features collection is not empty.
                yield layer != null && !layer.features.isEmpty();
            }
            case NETWORK_COMPARISON ->
                    networkPanel.getNetworkComparisonManager() != null
                            && networkPanel.getNetworkComparisonManager().hasData();
            case TRANSIT_STOP_COMPARISON, TRANSIT_ROUTE_COMPARISON ->
                    networkPanel.getTransitComparisonManager() != null
                            && networkPanel.getTransitComparisonManager().hasData();
            // Annotations are read from this frame's own annotationManager field, not from the
            // panel.
            case ANNOTATIONS -> annotationManager != null && annotationManager.hasData();
            case DRT_AREA -> {
                DrtAreaManager layer = networkPanel.getDrtAreaLayerById(id);
                yield layer != null && layer.hasPolygons();
            }
            // No table / no row data.
            case BACKGROUND_COLOR, OSM_BACKGROUND, VEHICLES, ACTIVITIES,
                 PERSONS, TRAIN_STATES -> false;
        };
    }

}
