/*
 * Main Swing window that loads scenario files and wipes the session while keeping both from
 * running into each other. Loads go through the shared LoadGate. Train states are parsed on a
 * SwingWorker behind a cancellable progress dialog, and events files are chained one after
 * another, each possibly into a fresh events layer. Starting a new scenario asks for confirmation,
 * then resetSessionThen deals with running and queued loads and runs clearAllLoadedData as a
 * SESSION job on the gate. That method replaces the managers handed to networkPanel, disposes
 * every open editor dialog, builds an empty network and resets the CRS, caches, file list and undo
 * history.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.annotations.EditorDialogAnnotations;
import de.quavario.studio.assignment.AssignmentDialog;
import de.quavario.studio.counts.EditorDialogCounts;
import de.quavario.studio.diffMapNetwork.EditorDialogNetworkComparisonTable;
import de.quavario.studio.diffMapTransit.EditorDialogTransitComparisonTable;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drt.EditorDialogDrtArea;
import de.quavario.studio.drt.EditorDialogDrtStops;
import de.quavario.studio.drt.EditorDialogDrtVehicles;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.EditorDialogDrt;
import de.quavario.studio.heatmap.HeatmapDialog;
import de.quavario.studio.network.EditorDialogNetwork;
import de.quavario.studio.network.demand.DialogLinkAnalysisTable;
import de.quavario.studio.population.EditorDialogFacilities;
import de.quavario.studio.population.EditorDialogPopulation;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.railsim.RailsimDynamicLinkAttributes;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.signals.EditorDialogSignals;
import de.quavario.studio.signals.SignalRunViewer;
import de.quavario.studio.transit.EditorDialogTransit;
import de.quavario.studio.transit.EditorDialogTransitVehicles;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogLegs;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPersonsCsv;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPolygons;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogTrips;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.EditorDialogFlowComparison;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.vehicles.EditorDialogVehicles;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.xyt.EditorDialogXyTime;
import de.quavario.studio.xyt.XyTimeManager;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.geotools.api.referencing.FactoryException;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	// Scenario file display section
	private ScenarioFilesPanel scenarioFilesPanel;

	// --- Editor Dialogs ---
	private EditorDialogNetwork networkDialog = null;
	/**
	 * Each dialog field stays null until its dialog is opened; clearAllLoadedData disposes it and
	 * sets it back to null, so the next open builds a new dialog on the new session's data.
	 */
	private EditorDialogPopulation populationDialog = null;
    private EditorDialogFacilities facilitiesDialog = null;
    private EditorDialogTransit transitDialog = null;
	private EditorDialogTransitVehicles transitVehiclesDialog = null;

	// Counts Dialog
	private EditorDialogCounts countsDialog = null;
	private EditorDialogAnnotations annotationsDialog = null;
	private EditorDialogDrtArea drtAreaDialog = null;
	private EditorDialogDrtStops drtStopsDialog = null;
	private EditorDialogVehicles normalVehiclesDialog = null;
	private EditorDialogDrtVehicles drtVehiclesDialog = null;
	private EditorDialogXyTime xyTimeDialog = null;
	private EditorDialogPolygons polygonsDialog = null;
	private EditorDialogNetworkComparisonTable networkComparisonTableDialog = null;
	private EditorDialogFlowComparison flowComparisonTableDialog = null;
	private EditorDialogTransitComparisonTable transitComparisonTableDialog = null;
	private DialogLinkAnalysisTable linkAnalysisDialog = null;

	private QuavaRioPanel networkPanel;
	private Network network;
	private TransitManager transitManager;
	private DrtStopsManager drtStopsManager;
	/**
	 * Unlike the other managers this one exists from construction; clearAllLoadedData replaces it
	 * with a new empty instance rather than emptying it.
	 */
	private DrtVehiclesManager drtVehiclesManager = new DrtVehiclesManager();
	private PopulationManager populationManager;
	private FacilitiesManager facilitiesManager;
	private AnnotationManager annotationManager;
	/**
	 * Insertion-ordered maps of scale sliders; both are cleared on reset before their layer keys
	 * are synced again.
	 */
	private final Map<String, JSlider> countsScaleSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> xyTimeScaleSliders = new LinkedHashMap<>();
	private JTextArea infoTextArea;
	private JTextField matsimCrsTextField; 
	private EditorDialogTrips tripsDialog = null;
	/** Coordinates file loads and session resets; its messages go to the info area. */
	final LoadGate loadGate = new LoadGate(msg -> {
		// The gate can report before the info area has been built, and such messages are dropped
		// instead of causing a NullPointerException.
		if (infoTextArea != null) infoTextArea.append(msg);
	});

	private EditorDialogLegs legsDialog = null;
	private EditorDialogDrt drtDialog = null;
	private EditorDialogPersonsCsv personsCsvDialog = null;

	/**
	 * Starts with only the background colour layer collapsed; clearAllLoadedData empties the set,
	 * this initial key included.
	 */
	private final Set<String> collapsedLayers = new HashSet<>(Set.of(Layer.LayerKey.of(Layer.LayerType.BACKGROUND_COLOR).id()));  
	private final Set<String> initializedLayers = new HashSet<>();
	private UndoRedoManager undoRedoManager;
	/**
	 * On reset workingDirectory falls back to baseWorkingDirectory, but only when a base directory
	 * has been set.
	 */
	private String workingDirectory;
	private String baseWorkingDirectory;
	private RunStatisticsPanel runStatisticsPanel;
	private javax.swing.JComboBox<String> timeDisplayComboBox;
	private de.quavario.studio.heatmap.HeatmapDialog heatmapDialog;
	private EditorDialogSignals signalsDialog;
	private de.quavario.studio.signals.SignalRunViewer signalRunViewer;
	
	
	/**
	 * Loads files[index..] one at a time: the next index is started only from promptAndLoadEvents'
	 * completion callback, through loadEventsFilesSequentially, and onComplete runs once after the
	 * last file. Example with files a, b, c and no events yet: a goes into the current edit layer;
	 * before b, events data exists and the edit layer holds a, so b gets a new layer; c does the
	 * same.
	 */
	private void loadEventsFilesSequentiallyNow(final List<File> files, final int index, final Runnable onComplete) {
		// An empty list or an index past the end runs onComplete straight away; a null onComplete
		// is simply skipped.
		if (index >= files.size()) {
			if (onComplete != null) {
				onComplete.run();
			}
			return;
		}
		final File file = files.get(index);
		// A new layer is only considered for multi-file batches, so loading one file always reuses
		// the current edit layer; an empty edit layer is also reused.
		if (files.size() > 1 && networkPanel.hasAnyEventsData()) {
			final EventsProcessing target = networkPanel.getEditEventsLayer();
			if (target == null || target.hasData()) {
				networkPanel.setEditEventsLayer(networkPanel.addEventsLayer(networkPanel.nextEventsLayerName()));
				// Keeps the layer controls' keys in step with the newly added events layer.
				syncEventsLayerKeys();
			}
		}
		promptAndLoadEvents(file, () -> loadEventsFilesSequentially(files, index + 1, onComplete));
	}
	
	void loadTrainStatesFile() { 
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Load Railsim Train States File");
        // The "gz" extension lets any .gz file pass the filter, not only .csv.gz; if the chooser
        // is cancelled nothing is loaded.
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Train States Files (*.csv, *.csv.gz)", "csv", "gz"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { 
            loadTrainStatesFile(fc.getSelectedFile(), null);
        } 
    }

    public void loadTrainStatesFile(File trainStatesFile, Runnable onCompletion) { 
        // Goes through the gate as a TRAIN_STATES job, so a session reset can cancel, wait for or
        // drop it; onCompletion is passed on to the worker's done().
        loadGate.run(LoadGate.Kind.TRAIN_STATES, "Train states " + trainStatesFile.getName(),
                () -> loadTrainStatesFileNow(trainStatesFile, onCompletion));
    }

	private void loadTrainStatesFileNow(File trainStatesFile, Runnable onCompletion) {
        infoTextArea.append("\nLoading train states from: " + trainStatesFile.getAbsolutePath() + "...\n");
        // The loading flag is raised before the worker starts and is always lowered as the first
        // step of done(), whatever the outcome.
        networkPanel.setAnimationDataLoading(true);
        
        SwingWorker<TrainStatesProcessing, Void> worker = new SwingWorker<>() {
            @Override
            protected TrainStatesProcessing doInBackground() throws Exception {
                // Parsing runs off the event dispatch thread; only done() touches the panel and
                // the Swing components.
                TrainStatesProcessing manager = new TrainStatesProcessing();
                manager.parseTrainStatesFile(trainStatesFile);
                return manager;
            }

            @Override
            protected void done() { 
                networkPanel.setAnimationDataLoading(false);
                try {
                    // Returning here still runs the finally block, so onCompletion is called on
                    // cancel too.
                    if (isCancelled()) {
                        infoTextArea.append("\nTrain states loading cancelled.\n");
                        return;
                    }
                    // get() rethrows a parse failure wrapped in an ExecutionException, which is
                    // why the error text below prefers the cause's message.
                    TrainStatesProcessing newManager = get();
                    networkPanel.setTrainStatesManager(newManager);
                    infoTextArea.append("Train states loaded successfully.\n"); 
                    if (scenarioFilesPanel != null) {
                        scenarioFilesPanel.setFile("Train States", trainStatesFile);
                    }
                    rebuildLayerControls();
                    
                    updateAnimationTimeRange(); 
                    setControlsEnabled(editNetworkHasData());
                    
                } catch (Exception e) {
                    String errorMessage = "Error loading train states file: " + e.getMessage();
                    if (e.getCause() != null) {
                        errorMessage = "Error loading train states file: " + e.getCause().getMessage();
                    }
                    infoTextArea.append(errorMessage + "\n");
                    javax.swing.JOptionPane.showMessageDialog(QuavaRioGuiApp.this, errorMessage, "Train States Load Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    // On failure the train states manager is set to null and the layer controls
                    // are rebuilt, so no half-loaded train data stays visible.
                    networkPanel.setTrainStatesManager(null);
                    rebuildLayerControls();
                    setControlsEnabled(editNetworkHasData());
                } finally {
                    // onCompletion runs after success, failure and cancel alike, which lets
                    // chained loads continue in every case.
                    if (onCompletion != null) {
                        onCompletion.run();
                    }
                }
            }
        };
        JDialog progressDialog = createCancellableProgressDialog("Loading Train States", "Parsing file...", worker);
        // Registered with the gate before execute(), so cancelRunning() can reach this worker as
        // soon as it starts.
        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }

	void createNewScenario() throws FactoryException { 
		// In non-interactive mode the reset proceeds without asking.
		int confirmation = !isInteractive() ? JOptionPane.YES_OPTION 
				: JOptionPane.showConfirmDialog(this,
						"This will delete all loaded data from the current session. Are you sure?", "Delete",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

		if (confirmation != JOptionPane.YES_OPTION) {
			return;
		}
		// Nothing needs to run after the wipe, so the continuation is empty.
		resetSessionThen("Deleting all loaded data", () -> { /* cleared, nothing pending */ });
	}

	/**
	 * Run {@code afterClear} on a clean, empty session: cancelling/waiting out
	 * any in-flight loads first (their results would otherwise land mid-wipe),
	 * dropping waiting loads, then wiping all data through the load gate.
	 */
	private void resetSessionThen(String what, Runnable afterClear) {
		// In non-interactive mode running loads skip the prompt and are neither cancelled here nor
		// reported.
		List<String> loading = loadGate.runningLoads();
		if (!loading.isEmpty() && isInteractive()) {
			Object[] options = {"Cancel them", "Wait for them", "Back"};
			int answer = JOptionPane.showOptionDialog(this,
					"Still loading: " + String.join(", ", loading) + ".\n"
							+ "Their data would land in the cleared session. "
							+ "Cancel these loads, or wait until they have finished?",
					"Files Still Loading", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			// 0 cancels the running loads and 1 waits for them by falling through; "Back" or
			// closing the dialog (CLOSED_OPTION, -1) aborts the reset.
			if (answer == 0) {
				loadGate.cancelRunning();
			} else if (answer != 1) {
				infoTextArea.append("\n" + what + " cancelled by user.");
				return;
			}
		}
		// Loads already queued are dropped now; loads queued while the SESSION job waits its turn
		// are dropped again inside it.
		dropWaitingLoads();
		loadGate.run(LoadGate.Kind.SESSION, what, () -> {
			dropWaitingLoads(); // loads queued in the meantime are dropped as well
			try {
				clearAllLoadedData();
			} catch (FactoryException ex) {
				infoTextArea.append("\nCould not reset the session: " + ex.getMessage());
				return;
			}
			afterClear.run();
		});
	}

	private void dropWaitingLoads() {
		// Each dropped load is named in the info area so the user can see which files did not
		// load.
		for (String dropped : loadGate.dropWaiting()) {
			infoTextArea.append("\n" + dropped + " is not loaded: the session is being reset.");
		}
	}

	/**
	 * @return {@code true} if any layer or dialog currently holds user data
	 * that a scenario wipe/replacement would discard.
	 */
	boolean hasLoadedData() {
		// Returns the same answer as hasAnythingToSave().
		return hasAnythingToSave();
	}

	/**
	 * Reset the map CRS and update the MATSim CRS text field.
	 * Accepts an arbitrary CRS identifier (digits or "EPSG:NNNN").
	 */
	private void resetMapCrs(String crs) throws FactoryException {
		try {
			// A FactoryException passes through unchanged, and any other exception is wrapped into
			// one, so callers handle a single checked type.
			networkPanel.getCrsService().resetMap(crs);
		} catch (FactoryException e) {
			throw e;
		} catch (Exception e) {
			throw new FactoryException(e.getMessage(), e);
		}
		if (matsimCrsTextField!=null) {
			// Only the numeric part is shown: "EPSG:2056" becomes "2056", and bare digits stay as
			// they are.
			matsimCrsTextField.setText(crs.replace("EPSG:", ""));
		}
		
	}
	
	private void clearAllLoadedData() throws FactoryException {
		// Animation is stopped before any data it draws from is replaced.
		stopAnimation();

		clearPendingStyles();
		drtStopsManager = new DrtStopsManager(); 
		networkPanel.setDrtStopsManager(drtStopsManager);
		networkPanel.setDrtAreaManager(new DrtAreaManager(networkPanel));
		networkPanel.getEditDrtAreaLayer();
		if (annotationManager != null) {
			annotationManager.clearAnnotations();
		}

		collapsedLayers.clear();
		initializedLayers.clear();

		// Explicit vehicle layers are removed; the remaining layers are emptied.
		for (VehiclesManager extra : new ArrayList<>(networkPanel.getVehiclesLayers())) {
			if (extra.isExplicit()) {
				networkPanel.removeVehiclesLayer(extra);
			}
		}
		for (VehiclesManager layer : networkPanel.getVehiclesLayers()) {
			layer.clearVehicles();
		}
		drtVehiclesManager = new DrtVehiclesManager();
		if (networkPanel.getSelectionModel() != null) {
			networkPanel.getSelectionModel().clearSelection();
		}
		if (networkPanel != null) {
			networkPanel.setClockDisplayType(0);
		}
		if (timeDisplayComboBox != null) {
			timeDisplayComboBox.setSelectedIndex(0);
		}
		if (networkPanel.getNetworkComparisonManager() != null) {
			networkPanel.getNetworkComparisonManager().clear();
		}
		if (networkPanel.getTransitComparisonManager() != null) {
			networkPanel.getTransitComparisonManager().clear();
			// This dialog is only disposed when the transit comparison manager exists; otherwise
			// the later dialog sweep does not touch it.
			if (transitComparisonTableDialog != null) {
				transitComparisonTableDialog.dispose();
				transitComparisonTableDialog = null;
			}
		}
		// Remove every flow comparison layer.
		for (FlowComparisonManager comparison : new ArrayList<>(networkPanel.getFlowComparisonLayers())) {
			networkPanel.removeFlowComparisonLayer(comparison);
		}
		networkPanel.getPainter().invalidateFlowComparisonCache();
		if (flowComparisonTableDialog != null) {
			flowComparisonTableDialog.dispose();
			flowComparisonTableDialog = null;
		}
		clearPersonComparison();
		networkPanel.getHeatmapManager().reset();
		if (heatmapDialog != null) {
			heatmapDialog.dispose();
			heatmapDialog = null;
		}

		populationManager = new PopulationManager();
		networkPanel.setPopulationManager(populationManager);
		facilitiesManager = new FacilitiesManager();
		networkPanel.setFacilitiesManager(facilitiesManager);

		// Re-create an empty network
		this.network = MStudioNetworkUtils.createNetwork();

		// Persons CSV, trips and legs: explicit layers are removed, the remaining
		// layers are emptied and their file entries dropped.
		if (networkPanel.getPersonsCsvManager() != null) {
			if (scenarioFilesPanel != null) {
				// File entries are removed while the layers still exist, because the entry name is
				// derived from the layer.
				for (PersonsCsvManager layer : networkPanel.getPersonsCsvLayers()) {
					scenarioFilesPanel.removeFile(personsCsvFileEntryName(layer));
				}
			}
			for (PersonsCsvManager extra : new ArrayList<>(networkPanel.getPersonsCsvLayers())) {
				if (extra.isExplicit()) {
					networkPanel.removePersonsCsvLayer(extra);
				}
			}
			for (PersonsCsvManager layer : networkPanel.getPersonsCsvLayers()) {
				layer.clearData();
			}
			if (personsCsvDialog!=null) {
				personsCsvDialog.dispose();
				personsCsvDialog = null;
			}
		}

		if (networkPanel.getTripsLayerManager() != null) {
			if (scenarioFilesPanel != null) {
				for (TripsLayerManager layer : networkPanel.getTripsLayers()) {
					scenarioFilesPanel.removeFile(tripsFileEntryName(layer));
				}
			}
			for (TripsLayerManager extra : new ArrayList<>(networkPanel.getTripsLayers())) {
				if (extra.isExplicit()) {
					networkPanel.removeTripsLayer(extra);
				}
			}
			for (TripsLayerManager layer : networkPanel.getTripsLayers()) {
				layer.clearData();
				layer.invalidateZoneShapeCache();
			}
			// Drawing flags go back to their starting state: zones shown, flows and individual
			// trips hidden.
			networkPanel.setDrawTripZones(true);
			networkPanel.setDrawTripFlows(false);
			networkPanel.setDrawTrips(false);
			networkPanel.getPainter().clearTripLayerBitmapCache();
			networkPanel.getPainter().invalidateTripLayersCache();
		}

		if (networkPanel.getLegsLayerManager() != null) {
			if (scenarioFilesPanel != null) {
				for (LegsLayerManager layer : networkPanel.getLegsLayers()) {
					scenarioFilesPanel.removeFile(legsFileEntryName(layer));
				}
			}
			for (LegsLayerManager extra : new ArrayList<>(networkPanel.getLegsLayers())) {
				if (extra.isExplicit()) {
					networkPanel.removeLegsLayer(extra);
				}
			}
			for (LegsLayerManager layer : networkPanel.getLegsLayers()) {
				layer.clearData();
				layer.invalidateZoneShapeCache();
			}
			networkPanel.setDrawLegZones(true);
			networkPanel.setDrawLegFlows(false);
			networkPanel.setDrawLegs(false);
			networkPanel.getPainter().clearLegLayerBitmapCache();
			networkPanel.getPainter().invalidateLegLayersCache();
		}

		DrtDataRegistry drtRegistry = networkPanel.getDrtDataRegistry();
		// The DRT CSV registry and its caches are only reset when it actually holds data.
		if (drtRegistry != null && drtRegistry.hasData()) {
			drtRegistry.clear();
			syncDrtCsvLayerKeys();
			if (networkPanel.getSelectionModel() != null) {
				networkPanel.getSelectionModel().clearDrtSelection();
			}
			networkPanel.getPainter().clearDrtLayerBitmapCache();
			networkPanel.getPainter().invalidateDrtLayersCache();
		}

		if (drtDialog != null) {
			drtDialog.dispose();
			drtDialog = null;
		}

		if (networkPanel.getPolygonManager() != null) {
			networkPanel.getPolygonManager().clear();
			syncPolygonLayerKeys();
			networkPanel.getPainter().invalidatePolygonCache();
		}

		// Also dispose/clear any open dialogs that might hold stale data
		if (networkDialog != null) {
			networkDialog.dispose();
			networkDialog = null;
		}
		if (populationDialog != null) {
			populationDialog.dispose();
			populationDialog = null;
		}
		if (facilitiesDialog != null) {
			facilitiesDialog.dispose();
			facilitiesDialog = null;
		}
		if (transitDialog != null) {
			transitDialog.dispose();
			transitDialog = null;
		}
		if (transitVehiclesDialog != null) {
			transitVehiclesDialog.dispose();
			transitVehiclesDialog = null;
		}
		if (countsDialog != null) {
			countsDialog.dispose();
			countsDialog = null;
		}
		if (annotationsDialog != null) {
			annotationsDialog.dispose();
			annotationsDialog = null;
		}
		if (drtAreaDialog != null) {
			drtAreaDialog.dispose();
			drtAreaDialog = null;
		}
		if (drtStopsDialog != null) {
			drtStopsDialog.dispose();
			drtStopsDialog = null;
		}
		if (signalsDialog != null) {
			signalsDialog.dispose();
			signalsDialog = null;
		}
		if (signalRunViewer != null) {
			signalRunViewer.dispose();
			signalRunViewer = null;
		}
		if (tripsDialog != null) {
			tripsDialog.dispose();
			tripsDialog = null;
		}
		if (legsDialog != null) {
			legsDialog.dispose();
			legsDialog = null;
		}
		if (normalVehiclesDialog != null) {
			normalVehiclesDialog.dispose();
			normalVehiclesDialog = null;
		}
		if (drtVehiclesDialog != null) {
			drtVehiclesDialog.dispose();
			drtVehiclesDialog = null;
		}
		if (xyTimeDialog != null) {
			xyTimeDialog.dispose();
			xyTimeDialog = null;
		}
		if (networkComparisonTableDialog != null) {
			networkComparisonTableDialog.dispose();
			networkComparisonTableDialog = null;
		}
		if (polygonsDialog != null) {
			polygonsDialog.dispose();
			polygonsDialog = null;
		}
		if (linkAnalysisDialog != null) {
			linkAnalysisDialog.dispose();
			linkAnalysisDialog = null;
		}

		// Drop per-scenario state kept by the assignment dialog.
		AssignmentDialog.forgetScenarioState();

		// Re-initialize State
		
		countsScaleSliders.clear();
		// Counts and XY-time managers are rebuilt, and their layer keys re-synced, only after
		// their slider maps are emptied.
		networkPanel.initCountsManager();
		networkPanel.setDrawCounts(true);
		syncCountsLayerKeys();
		xyTimeScaleSliders.clear();
		networkPanel.setXyTimeManager(new XyTimeManager());
		networkPanel.setDrawXyTimeData(true);
		syncXyTimeLayerKeys();

		// Create new managers for the new scenario
		transitManager = new TransitManager(network);
		

		// Reset the map to the default coordinate system.
		resetMapCrs("EPSG:2056");

		networkPanel.setNetwork(network, transitManager);
		networkPanel.setDynamicLinkAttributes(new RailsimDynamicLinkAttributes());
		// Must come after setNetwork so the layer controls and the enabled state reflect the new
		// empty network.
		setTitle(getTitleBase());

		rebuildLayerControls();

		setControlsEnabled(editNetworkHasData());
		
		// The view is fitted to the empty network before the caches below are invalidated, so they
		// are rebuilt for the new view.
		networkPanel.fitToView();

		// Invalidate painter caches after fitToView
		networkPanel.getPainter().invalidateLinkCache();
		networkPanel.getPainter().invalidateTransitLineCache();
		networkPanel.getPainter().invalidateStopCache();
		networkPanel.getPainter().invalidateActivityCache();
		networkPanel.getPainter().invalidateFacilityCache();
		networkPanel.getPainter().invalidateLegLayersCache();
		networkPanel.getPainter().invalidateNetworkComparisonCache();
		networkPanel.getPainter().invalidatePlanActivityCache();
		networkPanel.getPainter().invalidatePlanLegCache();

		networkPanel.repaint();
		networkPanel.getPainter().updateDynamicMode();
		if (undoRedoManager != null) {
			undoRedoManager.reset(); // Clear history for the new empty scenario
		}

		if (baseWorkingDirectory != null) { 
			workingDirectory = baseWorkingDirectory;	 
			// Only when a base directory is known; otherwise the working directory is left as it
			// was.
			updateWorkingDirDisplay();
		}
		
		updateAnimationTimeRange();
		
		if (scenarioFilesPanel != null) {
			scenarioFilesPanel.clearAll();
		}
		if (runStatisticsPanel != null) {
			runStatisticsPanel.clearLoadedData();
		}
		// The global Id cache is emptied so ids from the previous scenario do not carry over.
		de.quavario.simInfra.Id.clearCache();
		setRestoringLayerManifest(null, null);

		// setText replaces the whole info log rather than appending to it.
		infoTextArea.setText("New empty scenario created. Start building or load files."); 
		
	}
	private void openScheduleEditorDialog() {
        // Opens the schedule editor without a specific transit layer.
        openScheduleEditorDialog(null);
    }
	
	private void openScheduleEditorDialog(TransitManager transitLayer) {
		SelectionModel sm = networkPanel.getSelectionModel();
		// The selected stops and lines are copied into new lists, so later selection changes do
		// not alter what the dialog received.
		showTransitEditorDialog(
			new ArrayList<>(sm.getSelectedStopFacilities()),
			new ArrayList<>(sm.getSelectedTransitLines()),
			transitLayer
		);
	}

}
