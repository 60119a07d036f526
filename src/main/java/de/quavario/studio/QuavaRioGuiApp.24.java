/*
 * Holds the main frame's logic for clearing events data, choosing a scenario subdirectory as the
 * working directory, and loading vehicles and DRT stops files. Every load goes through `loadGate`:
 * each public loader hands the gate a "Now" method that does the real work. A DRT stops load first
 * picks a target layer, silently or by asking the user. A `SwingWorker` then reads the file in the
 * background while a cancellable progress dialog is shown, and its `done()` step binds the layer,
 * updates the files panel and always runs the completion callback. Multi-file loads chain by
 * index, passing the next step as the completion callback, so files load strictly one after
 * another.
 */
package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.EditorDialogDrtStops;
import de.quavario.studio.signals.SignalRunViewer;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Implementing the selection listener lets `updateWorkingDirDisplay` feed the panel's current
 * selection back into this frame's own `onElementsSelected`.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
	/**
	 * Disposed and set back to null whenever a DRT stops layer is emptied or a DRT stops load
	 * finishes, so an open editor never outlives the data it showed.
	 */
	private EditorDialogDrtStops drtStopsDialog = null;
	/**
	 * Per-user preference node; the key "workingDirectory" is rewritten on every working-directory
	 * change in `setScenarioName`.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
	private StudioMode studioMode = StudioMode.STANDARD;
	private JMenuItem scenarioNameLabel;
	private QuavaRioPanel networkPanel;
	private DrtStopsManager drtStopsManager;
	private ScenarioFilesPanel scenarioFilesPanel;
	/**
	 * Per-events-layer controls keyed by string; `LinkedHashMap` keeps insertion order. All seven
	 * maps are cleared together when events are removed.
	 */
	private final Map<String, JSlider> vehicleSizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> activitySizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> activityAnimationSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> personSizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> traceSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JComboBox<VehicleMovementHandler.LinkPlacement>> linkPlacementBoxes = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> traceWidthSliders = new java.util.LinkedHashMap<>();
    private JTextArea infoTextArea;
	/** File-load mutual exclusion; its messages go to the info area. */
	final LoadGate loadGate = new LoadGate(msg -> {
		if (infoTextArea != null) {
			infoTextArea.append(msg);
		}
	});
	private UndoRedoManager undoRedoManager;
	private String workingDirectory;
	/**
	 * `workingDirectory` either equals this base or is a subdirectory of it created by
	 * `setScenarioName`.
	 */
	private String baseWorkingDirectory;
	private RunStatisticsPanel runStatisticsPanel;
	private SignalRunViewer signalRunViewer;
    /**
     * Removes all events layers with their file entries, per-layer controls and signal viewer.
     * With no events loaded it only shows an info dialog.
     */
    void clearLoadedEvents() {
        if (!networkPanel.getEventsLayers().isEmpty()) {
            if (scenarioFilesPanel != null) {
                // Remove all events entries (both "Events" and "Events: xxx")
                for (EventsProcessing eventsLayer : networkPanel.getEventsLayers()) {
                    // Entry names are read from the layers while they are still attached, that is
                    // before `setEventsManager(null)` below.
                    scenarioFilesPanel.removeFile(eventsFileEntryName(eventsLayer));
                }
            }
            // Cleared before `rebuildLayerControls` runs, so the rebuilt controls start from empty
            // maps instead of holding sliders for removed layers.
            vehicleSizeSliders.clear();
            activitySizeSliders.clear();
            activityAnimationSliders.clear();
            personSizeSliders.clear();
            traceSliders.clear();
            linkPlacementBoxes.clear();
            traceWidthSliders.clear();
            // Detaching the manager comes first, so the key sync, activity cache reset, control
            // rebuild and time-range update all see the state with no events.
            networkPanel.setEventsManager(null);
            syncEventsLayerKeys();
            networkPanel.getPainter().invalidateActivityCache();
            rebuildLayerControls();
            setControlsEnabled(editNetworkHasData());
            updateAnimationTimeRange();
            networkPanel.repaint();
            if (scenarioFilesPanel != null) {
                // Remove the generic entry too
                scenarioFilesPanel.removeFile("Events");
            }
            if (signalRunViewer != null) {
                signalRunViewer.dispose();
                signalRunViewer = null;
            }
            infoTextArea.append("\nEvents data deleted.");
        } else {
            JOptionPane.showMessageDialog(this, "No events are currently loaded.", "Info", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Sets the studio mode from a string identifier. Only "DRT" is acted upon;
     * it activates DRT mode unless DRT or AUTO mode is already active.
     *
     * @param mode The name of the requested mode.
     */
    public void setMode(String mode) {
        // The comparison ignores case, so "drt" works too. The message is appended only when the
        // mode really changes.
        if ("DRT".equalsIgnoreCase(mode)) {
            if (studioMode != StudioMode.DRT && studioMode != StudioMode.AUTO) {
                applyStudioMode(StudioMode.DRT);
                infoTextArea.append("\nDRT mode activated automatically.");
            }
        }
        // Requests for other modes are ignored.
    }

    private void setScenarioName() {
        // A scenario is always a subdirectory of the base directory, so the base directory must
        // exist first. If the user still leaves it unset after the prompt, the method stops.
        if (baseWorkingDirectory == null || baseWorkingDirectory.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please set a base working directory first.", "Base Directory Required", JOptionPane.INFORMATION_MESSAGE);
            setWorkingDirectory();
            if (baseWorkingDirectory == null || baseWorkingDirectory.isEmpty()) return;
        }
        // The input field is prefilled with the current scenario folder name, or left empty while
        // the working directory is the base itself.
        String currentScenarioName = "";
        if (workingDirectory != null && !workingDirectory.equals(baseWorkingDirectory)) {
            File currentDir = new File(workingDirectory);
            currentScenarioName = currentDir.getName();
        }
        String scenarioName = (String) JOptionPane.showInputDialog(this, "Enter a name for the scenario.\nA subdirectory will be created in your base working directory.", "Set Scenario Name", JOptionPane.PLAIN_MESSAGE, null, null, currentScenarioName);
        // A null result means the dialog was cancelled, and nothing changes.
        if (scenarioName != null) {
            scenarioName = scenarioName.trim();
            // Blank input (after trimming) means "no scenario": the working directory goes back to
            // the base directory.
            if (scenarioName.isEmpty()) {
                workingDirectory = baseWorkingDirectory;
                prefs.put("workingDirectory", workingDirectory);
				// The startup decision is forgotten on every working-directory change, in both
				// this branch and the one below.
				WorkingDirectoryStartupDecision.forget(prefs);
                updateWorkingDirDisplay();
                infoTextArea.append("\nActive working directory reset to base directory.");
            } else {
                // Allows word characters (letters, digits, underscore), whitespace, hyphens and
                // dots. For example "run 01-b" is accepted, while "a/b" is rejected because of the
                // slash.
                if (scenarioName.matches("[\\w\\s\\-_\\.]+")) {
                    try {
                        File scenarioDir = new File(baseWorkingDirectory, scenarioName);
                        // An existing directory is reused as is. A false return from `mkdirs`
                        // becomes an `IOException`, which the catch below reports in a dialog.
                        if (!scenarioDir.exists()) {
                            if (!scenarioDir.mkdirs()) throw new IOException("Could not create directory: " + scenarioDir.getAbsolutePath());
                        }
                        workingDirectory = scenarioDir.getAbsolutePath();
                        prefs.put("workingDirectory", workingDirectory);
						WorkingDirectoryStartupDecision.forget(prefs);
                        updateWorkingDirDisplay();
                        infoTextArea.append("\nActive working directory set to scenario: " + workingDirectory);
                        // Update the scenario name label
                        if (scenarioNameLabel != null) {
                            scenarioNameLabel.setText(scenarioName);
                        }
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(this, "Error creating scenario directory: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "Invalid scenario name. Please use only letters, numbers, spaces, underscores, hyphens, or dots.", "Invalid Name", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    private void updateWorkingDirDisplay() {
        if (runStatisticsPanel != null) {
            // The statistics panel is always given the base directory, never the scenario
            // subdirectory.
            runStatisticsPanel.setWorkingDirectory(baseWorkingDirectory != null ? new File(baseWorkingDirectory) : null, null);
        }
        // Re-report the current selection so its display reflects the
        // newly set working directory / scenario.
        SelectionModel sm = networkPanel.getSelectionModel();
        // Passes the unchanged selection back through the listener callback so the displayed
        // details are rebuilt against the new directory.
        onElementsSelected(
                sm.getSelectedNodes(), sm.getSelectedLinks(),
                sm.getSelectedStopFacilities(), sm.getSelectedTransitLines(),
                sm.getSelectedTransitRoutes(), sm.getSelectedVehicleIds(),
                sm.getSelectedActivitiesFromEvents(), sm.getSelectedTrainIds(),
                sm.getSelectedFacilities(), sm.getSelectedPersonsFromPopulation(),
                sm.getSelectedPlanActivities(), sm.getSelectedPlanLegs(),
                sm.getSelectedPersonsFromEvents(), sm.getSelectedTripZones(),
                sm.getSelectedTripFlows(), sm.getSelectedPolygons(),
                sm.getSelectedTrips(), sm.getSelectedLegZones(),
                sm.getSelectedLegFlows(), sm.getSelectedLegs(),
                sm.getSelectedCounts(), sm.getSelectedAnnotations(),
                sm.getSelectedDrtStops());
    }

    /**
     * Loads a normal vehicles file through the load gate.
     */
    public void loadNormalVehiclesFile(File vehiclesFile, Runnable onCompletion) {
        // The label, for example "Vehicles fleet.xml", names this load in the gate's messages.
        loadGate.run(LoadGate.Kind.VEHICLES, "Vehicles " + vehiclesFile.getName(),
                () -> loadNormalVehiclesFileNow(vehiclesFile, onCompletion));
    }

    private void loadNormalVehiclesFileNow(File vehiclesFile, Runnable onCompletion) {
        loadGenericVehiclesFile(vehiclesFile, onCompletion, networkPanel.getVehiclesManager(), "Normal");
    }

    /**
     * Loads several vehicles files one after another, then runs
     * {@code onComplete}.
     */
    public void loadNormalVehiclesFiles(List<File> files, Runnable onComplete) {
        // Starts at index 0 and uses the gated single-file loader for each step, so every file
        // gets its own pass through the gate.
        loadCsvLayerFilesSequentially(files, 0, onComplete, this::loadNormalVehiclesFile);
    }


    void createNewDrtStops(DrtStopsManager layer) {
        // A null argument falls back to the current edit layer. If there is no layer at all,
        // nothing happens.
        DrtStopsManager emptied = layer != null ? layer : networkPanel.getEditDrtStopsLayer();
        if (emptied == null) return;
        if (emptied.hasStops()) {
            // Confirmation is only needed when stops exist; an empty layer is cleared without
            // asking. In non-interactive use the answer is taken as yes.
            int choice = !isInteractive() ? JOptionPane.YES_OPTION :
                    JOptionPane.showConfirmDialog(this,
                            "This empties DRT stops layer '" + emptied.getName()
                            + "' (" + emptied.getAllDrtStops().size() + " stop(s)).\n"
                            + "Other DRT stops layers are not touched. Are you sure?",
                            "Delete DRT Stops", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The entry name is taken before the layer is changed, so it matches the name the file
        // entry was registered under.
        String emptiedEntryName = drtStopsFileEntryName(emptied);

		if (undoRedoManager != null) {
			// The full-state snapshot must come before `clearAllStops` so that undo can restore
			// the stops.
			undoRedoManager.recordFullStateBeforeEdit(
					"Delete DRT stops of \u201c" + emptied.getName() + "\u201d");
		}

        // The layer itself stays in the panel; only its stops and its source-file link are
        // dropped.
        emptied.clearAllStops();
        emptied.setSourceFile(null);
        drtStopsManager = networkPanel.getEditDrtStopsLayer();
        syncDrtStopsLayerKeys();

        if (scenarioFilesPanel != null) {
            scenarioFilesPanel.removeFile(emptiedEntryName);
            if (networkPanel.getDrtStopsLayers().size() == 1) {
                // Only one layer: also drop the generic entry.
                scenarioFilesPanel.removeFile("DRT Stops");
            }
        }
        if (drtStopsDialog != null) {
            drtStopsDialog.dispose();
            drtStopsDialog = null;
        }
        infoTextArea.append("\nDRT stops layer '" + emptied.getName() + "' emptied.");
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
    }

    /**
     * The filter also accepts ".gz" so compressed schedules such as "stops.xml.gz" can be chosen.
     */
    private void loadDrtStopsFromFileDialog() {
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Load DRT Stops File (as Schedule XML)");
        fc.setFileFilter(new FileNameExtensionFilter("Schedule files (*.xml, *.xml.gz)", "xml", "gz"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            loadDrtStopsFile(fc.getSelectedFile(), null);
        }
    }

    /**
     * Loads a DRT stops file (transit-schedule XML) through the load gate,
     * asynchronously.
     *
     * @param onCompletion Runs after loading has finished, failed or been
     *                     cancelled. May be null.
     */
    public void loadDrtStopsFile(File file, Runnable onCompletion) {
        loadGate.run(LoadGate.Kind.DRT_STOPS, "DRT stops " + file.getName(),
                () -> loadDrtStopsFileNow(file, onCompletion));
    }

    private void loadDrtStopsFileNow(File file, Runnable onCompletion) {
        // This may show a dialog, which is why it runs inside the gate and before any reading
        // starts.
        DrtStopsManager target = askForDrtStopsTargetLayer(file);
        if (target == null) {
            // User cancelled the layer dialog.
            infoTextArea.append("\nDRT stops loading cancelled.");
            // The completion still runs when the user cancels, so callers that chain on it keep
            // going.
            if (onCompletion != null) onCompletion.run();
            return;
        }
        loadDrtStopsFileInto(file, target, onCompletion);
    }

    /**
     * Where should a newly loaded DRT stops file go? Without any DRT stops
     * data, an empty edit layer is returned without a dialog; otherwise the
     * user picks add-as-new-layer vs. replace-edit-layer. Null if the dialog
     * is dismissed.
     */
    private DrtStopsManager askForDrtStopsTargetLayer(File file) {
        // Fast path: with no DRT stops data anywhere and an empty edit layer, the file goes
        // straight into that layer with no dialog.
        if (!networkPanel.hasAnyDrtStopsData()) {
            DrtStopsManager target = networkPanel.getEditDrtStopsLayer();
            if (target != null && !target.hasStops()) {
                return target;
            }
        }
        DrtStopsManager[] result = new DrtStopsManager[1];
        // The dialog and layer changes are wrapped in a `Runnable` so they always run on the event
        // dispatch thread. The array lets the lambda hand back its result.
        Runnable ask = () -> {
            DrtStopsManager editLayer = networkPanel.getEditDrtStopsLayer();
            // Returns the chosen option's index: 0 for a new layer, 1 for replacing the edit
            // layer, anything else when the dialog is dismissed.
            int choice = askVertically(this, "Load DRT Stops",
                    "DRT stops are already loaded.\nHow should '" + file.getName() + "' be added?",
                    "Add as new layer",
                    "Replace layer " + editLayer.getDisplayName());
            if (choice == 0) { // Add as new layer
                // The new layer becomes the edit layer and `drtStopsManager`, and the keys are
                // re-synced before the file is read into it.
                DrtStopsManager layer = networkPanel.addDrtStopsLayer(drtStopsLayerNameFor(file));
                networkPanel.setEditDrtStopsLayer(layer);
                drtStopsManager = layer;
                syncDrtStopsLayerKeys();
                result[0] = layer;
            } else if (choice == 1) { // Replace edit layer
                result[0] = editLayer;
            } // else: dialog dismissed — stays null, the file is not loaded
        };
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (Exception e) {
                return null;
            }
        }
        return result[0];
    }

    /**
     * Loads several DRT stops files one after another, then runs
     * {@code onComplete}.
     */
    public void loadDrtStopsFiles(List<File> files, Runnable onComplete) {
        if (files == null || files.isEmpty()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        // The list is copied, so later changes to the caller's list cannot shift the indices used
        // by the chain.
        loadDrtStopsFilesSequentially(new ArrayList<>(files), 0, onComplete);
    }

    /**
     * Each step goes through the gate again. Once the index passes the end, a generic label is
     * used for the final step that only runs `onComplete`.
     */
    private void loadDrtStopsFilesSequentially(List<File> files, int index, Runnable onComplete) {
        // Gate per step.
        loadGate.run(LoadGate.Kind.DRT_STOPS,
                index < files.size() ? "DRT stops " + files.get(index).getName() : "DRT stops files",
                () -> loadDrtStopsFilesSequentiallyNow(files, index, onComplete));
    }

    private void loadDrtStopsFilesSequentiallyNow(List<File> files, int index, Runnable onComplete) {
        // Reaching the end of the list ends the chain; this is the only place `onComplete` runs.
        if (index >= files.size()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        File file = files.get(index);
        // Passed as the completion of this file's load, so the next file starts only after this
        // one's worker has finished, failed or been cancelled.
        Runnable next = () -> loadDrtStopsFilesSequentially(files, index + 1, onComplete);

        DrtStopsManager editLayer = networkPanel.getEditDrtStopsLayer();
        DrtStopsManager target;
        // Example with three files and nothing loaded: the first goes into the empty edit layer,
        // and the second and third each get a new layer, because the list has more than one file.
        // A single file with data already present asks the user instead.
        if (editLayer != null && !editLayer.hasStops() && !networkPanel.hasAnyDrtStopsData()) {
            // Nothing loaded yet: the first file lands in the still-empty
            // edit layer, which takes the file's recorded name.
            target = editLayer;
            renameToRecordedName(file, editLayer::getName, editLayer::setName);
        } else if (files.size() > 1) {
            target = networkPanel.addDrtStopsLayer(drtStopsLayerNameFor(file));
            networkPanel.setEditDrtStopsLayer(target);
            drtStopsManager = target;
            syncDrtStopsLayerKeys();
        } else {
            target = askForDrtStopsTargetLayer(file);
            // If the user cancels for one file, that file is skipped and the chain continues with
            // the next.
            if (target == null) {
                next.run();
                return;
            }
        }
        loadDrtStopsFileInto(file, target, next);
    }

    /** Name a new DRT stops layer for the given file: the recorded layer
     *  name for the file, else its file base name, made unique among the
     *  existing layers. */
    private String drtStopsLayerNameFor(File file) {
        return drtStopsLayerNameFor(file, null);
    }

    /** As above, but the name of {@code except} does not count as taken. */
    private String drtStopsLayerNameFor(File file, DrtStopsManager except) {
        // A recorded name wins over the file base name. If both are blank, the panel's next
        // default layer name is used instead.
        String recorded = recordedLayerNameFor(file);
        String base = recorded != null ? recorded : fileBaseName(file);
        if (base.isBlank()) {
            base = networkPanel.nextDrtStopsLayerName();
        }
        // Leaving out `except` lets a layer keep its own name instead of getting a suffix just
        // because it clashes with itself.
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (DrtStopsManager layer : networkPanel.getDrtStopsLayers()) {
            if (layer != except) {
                taken.add(layer.getName());
            }
        }
        return Layer.uniqueLayerName(base, taken);
    }

    /**
     * Loads a DRT stops file into {@code targetLayer} through the load gate.
     */
    public void loadDrtStopsFileInto(File file, DrtStopsManager targetLayer, Runnable onCompletion) {
        loadGate.run(LoadGate.Kind.DRT_STOPS, "DRT stops " + file.getName(),
                () -> loadDrtStopsFileIntoNow(file, targetLayer, onCompletion));
    }

    private void loadDrtStopsFileIntoNow(File file, DrtStopsManager targetLayer, Runnable onCompletion) {
        // Without a target the file is not read, but the completion still runs so chains do not
        // stall.
        if (targetLayer == null) {
            if (onCompletion != null) onCompletion.run();
            return;
        }
        // Only an auto-style name gets replaced; user renames win.
        adoptFileNameIfAutoNamed(targetLayer.getName(), targetLayer::setName,
                () -> drtStopsLayerNameFor(file, targetLayer));
        // An undo snapshot is taken only when the load will merge into or replace existing stops.
        // A load into an empty layer records nothing.
        if (!targetLayer.getAllDrtStops().isEmpty() && undoRedoManager != null) {
			undoRedoManager.recordFullStateBeforeEdit(
					"Load " + file.getName() + " into DRT stops layer \u201c"
							+ targetLayer.getName() + "\u201d");
		}
        SwingWorker<Void, String> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs off the event dispatch thread. `publish` queues each progress chunk, and
                // `process` appends them to the info area on the event dispatch thread.
                targetLayer.loadStops(file, chunk -> publish(chunk));
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String message : chunks) {
                    infoTextArea.append(message);
                }
            }

            @Override
            protected void done() {
                boolean success = false;
                try {
                    // The stops editor is closed before the result is checked, so it is gone
                    // whether the load succeeded or not.
                    if (drtStopsDialog != null) {
                        drtStopsDialog.dispose();
                        drtStopsDialog = null;
                    }
                    get(); // Checks for exceptions from doInBackground

                    // Bind the layer to all links its stops reference.
                    Set<Id<Link>> referencedLinks = new HashSet<>();
                    for (PtStopFacility stop : targetLayer.getAllDrtStops()) {
                        if (stop.getLinkId() != null) referencedLinks.add(stop.getLinkId());
                    }
                    bindLayerToNetwork(targetLayer, referencedLinks);
                    targetLayer.layerCrs().markLoaded(true);
                    targetLayer.setVisible(true);
                    syncDrtStopsLayerKeys();
                    infoTextArea.append("\nDRT Stops loaded from: " + file.getName()
                            + " into layer '" + targetLayer.getName() + "'.");
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error loading DRT stops: " + e.getMessage(), "Load Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // The finally block runs on success, failure and cancellation alike. Because
                    // `onCompletion` is always called here, a sequential chain moves on even after
                    // a failed file.
                    rebuildLayerControls();
                    setControlsEnabled(editNetworkHasData());
                    // Refresh, fit-to-view and the files-panel entry happen only after a
                    // successful load.
                    if (success) {
                        networkPanel.onDataChanged();
                        networkPanel.fitToView();
                        // The entry name depends on the layer count at this point. For example,
                        // once a second layer exists this becomes "DRT Stops: " plus the layer
                        // name.
                        scenarioFilesPanel.setFile(drtStopsFileEntryName(targetLayer), file);
                    }
                    networkPanel.repaint();
                    if (onCompletion != null) onCompletion.run();
                }
            }
        };

        // Progress dialog that can cancel the worker.
        JDialog progressDialog = createCancellableProgressDialog(
                "Loading DRT Stops", "Reading file...", worker);
        // Let the load gate follow this load until the worker is done.
        loadGate.track(worker);

        worker.execute();
        // The dialog is shown after `execute`, so the worker is already running when the dialog
        // appears.
        progressDialog.setVisible(true);
    }

    /**
     * For example, with one layer the entry is "DRT Stops"; with two layers named A and B the
     * entries are "DRT Stops: A" and "DRT Stops: B".
     */
    private String drtStopsFileEntryName(DrtStopsManager layer) {
        // Multiple DRT stops layers: append the layer name so layers stay
        // distinguishable in the files panel and don't overwrite each other.
        return networkPanel.getDrtStopsLayers().size() > 1
                ? "DRT Stops: " + layer.getName() : "DRT Stops";
    }

    private void openDrtStopsEditor() {
        // Copies the selected stops into a new list, so the editor gets a snapshot rather than the
        // live selection.
        ArrayList<PtStopFacility> selectedStops = new ArrayList<>(networkPanel.getSelectionModel().getSelectedDrtStops());
        showDrtStopsEditorDialog(selectedStops);
    }
}
