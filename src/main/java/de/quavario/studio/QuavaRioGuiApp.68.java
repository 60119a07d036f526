/*
 * Manages facilities layers in the main Swing frame. A facilities file is loaded into one layer on
 * a background SwingWorker while a cancellable progress dialog is shown. A layer can be exported
 * to XML or emptied in memory, with an undo snapshot recorded before destructive changes. The map
 * panel owns the layers and supplies the edit layer, the scenario files panel tracks loaded-file
 * entries, and progress and results go to the info text area. isLayerVisible looks up the layer's
 * manager by type and sub-id and decides from its data, explicit flag and current edit mode.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Facility;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.EditorDialogFacilities;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Also acts as the map panel's selection listener, so selection changes on the panel reach this
 * frame.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	private ScenarioFilesPanel scenarioFilesPanel;

	private EditorDialogFacilities facilitiesDialog = null;

	private QuavaRioPanel networkPanel;

	private DrtStopsManager drtStopsManager;

	private FacilitiesManager facilitiesManager;


	private JTextArea infoTextArea;

	
	/**
	 * Keyed by facilities layer id, so a completed load can move that layer's size slider to the
	 * size it just computed.
	 */
	private final Map<String, JSlider> facilitySizeSliders = new LinkedHashMap<>();
	
	/**
	 * Tracks asynchronous loads; its messages are appended to the info area.
	 */
	final LoadGate loadGate = new LoadGate(msg -> {
		// The lambda reads the field each time it runs, and the gate is built during field
		// initialisation before the text area exists, so early messages are dropped instead of
		// failing.
		if (infoTextArea != null) infoTextArea.append(msg);
	});

	private UndoRedoManager undoRedoManager;

	/**
	 * Loads a MATSim facilities file into a {@link FacilitiesManager} layer in the background.
	 */
	private void loadFacilitiesFileIntoNow(File file,
			FacilitiesManager targetLayer,
			Consumer<Boolean> onCompletion) {
		// A missing layer still reports failure to the callback, so a caller waiting for
		// completion always gets an answer.
		if (targetLayer == null) {
			if (onCompletion != null) onCompletion.accept(false);
			return;
		}
		// An auto-named layer adopts the file's name.
		adoptFileNameIfAutoNamed(targetLayer.getName(), targetLayer::setName,
				() -> facilitiesLayerNameFor(file, targetLayer));
		// An undo snapshot is taken only when the layer already holds facilities, and before the
		// worker starts, so it captures the state before loadFacilities changes it; loading into
		// an empty layer records nothing.
		if (targetLayer.isFacilitiesLoaded() && undoRedoManager != null) {
			undoRedoManager.recordFullStateBeforeEdit(
					"Load " + file.getName() + " into facilities layer “" + targetLayer.getName() + "”");
		}
		SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
			@Override
			protected Void doInBackground() throws Exception {
				// publish runs on the worker thread; Swing batches the lines and hands them to
				// process on the event thread, where touching the text area is allowed.
				targetLayer.loadFacilities(file, line -> publish(line));
				return null;
			}

			@Override
			protected void process(List<String> chunks) {
				for (String message : chunks) infoTextArea.append(message);
			}

			@Override
			protected void done() {
				boolean success = false;
				try {
					// Returning here still runs the finally block, so success stays false, the
					// controls are rebuilt and the callback receives false.
					if (isCancelled()) {
						infoTextArea.append("\nFacilities loading cancelled by user.");
						return;
					}
					// The open editor is disposed before get(), so it is closed even when the load
					// failed; its contents may no longer match the layer.
					if (facilitiesDialog != null) { facilitiesDialog.dispose(); facilitiesDialog = null; }
					get(); // Propagate exceptions
					// get() on the line above rethrows a worker failure, so this point is reached
					// only after a successful read. The set keeps each referenced link once and
					// skips facilities without a link id, then the layer is bound to the network
					// using these links.
					Set<Id<Link>> referencedLinks = new HashSet<>();
					for (Facility f : targetLayer.getFacilities().getFacilities().values()) {
						if (f.getLinkId() != null) referencedLinks.add(f.getLinkId());
					}
					bindLayerToNetwork(targetLayer, referencedLinks);
					targetLayer.layerCrs().markLoaded(true);
					
					targetLayer.setVisible(true);
					// The index is built after the data is in place and before the panel is told
					// data changed, so repaint and hit tests see the new facilities.
					targetLayer.buildSpatialIndex();
					syncFacilitiesLayerKeys();
					networkPanel.onDataChanged();
					infoTextArea.append("\nFacilities loaded from: " + file.getName()
							+ " into layer '" + targetLayer.getName() + "'.");
					success = true;
				} catch (CancellationException ignore) {
				} catch (Exception e) {
					// get() wraps the worker's exception, so its cause is shown to the user; an
					// exception without a cause is shown as is.
					Throwable cause = e.getCause() != null ? e.getCause() : e;
					cause.printStackTrace();
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
							"Error loading facilities: " + cause.getMessage(),
							"Load Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					// Refresh the UI whether or not the load succeeded.
					rebuildLayerControls();
					// Controls are enabled according to whether the edit network has data, not
					// according to the facilities result.
					setControlsEnabled(editNetworkHasData());
					networkPanel.getPainter().invalidateFacilityCache();
					networkPanel.repaint();
					if (success) {
						// The view is fitted before the size is derived from it, so the size is
						// based on the fitted zoom.
						networkPanel.fitToView();
						// Register the loaded file in this scenario's file entries.
						scenarioFilesPanel.setFile(facilitiesFileEntryName(targetLayer), file);
						// Scale the layer's facility size to 1/200 of the visible world width.
						if (networkPanel.getWidth() > 0 && networkPanel.getViewState().getScale() > 0) {
							// Runs only with a positive panel width and scale, which avoids
							// dividing by zero before layout. Example: 1000 px wide at scale 0.1
							// px per world unit gives a 10000-unit view width and a size of 50;
							// results are clamped to the range 1 to 6250.
							double viewWorldWidth = networkPanel.getWidth() / networkPanel.getViewState().getScale();
							double newFacilitySize = viewWorldWidth / 200.0;
							newFacilitySize = Math.max(1.0, Math.min(6250.0, newFacilitySize));
							targetLayer.setSize(newFacilitySize);
							// Sync the layer's size slider to the new value.
							JSlider slider = facilitySizeSliders.get(targetLayer.getLayerId());
							if (slider != null) {
								// The slider position is computed over the range 1 to 25000 with
								// exponent 3, so the clamped size always lies inside the slider's
								// range.
								slider.setValue(powerSliderPosition(newFacilitySize, 1.0, 25000.0, 3.0));
							}
							networkPanel.getPainter().invalidateFacilityCache();
						}
					}
					// Called exactly once per load, after all UI refresh, with true only when
					// every step in the try block finished.
					if (onCompletion != null) onCompletion.accept(success);
				}
			}
		};
		// The dialog is given the worker so it can cancel it; it is made visible last, after the
		// worker has been tracked and started.
		JDialog progressDialog = createCancellableProgressDialog("Loading Facilities",
				"Reading facilities file...", worker);
		loadGate.track(worker);
		worker.execute();
		progressDialog.setVisible(true);
	}

	/**
	 * Name of the loaded-file entry for a facilities layer in the ScenarioFilesPanel.
	 * Multiple facilities layers each need their own entry, so the layer name is
	 * appended when there is more than one facilities layer; a single layer keeps
	 * the plain "Facilities" caption.
	 */
	private String facilitiesFileEntryName(FacilitiesManager layer) {
		// With layers "A" and "B", layer A's entry is "Facilities: A"; with a single layer it is
		// "Facilities".
		return networkPanel.getFacilitiesLayers().size() > 1
				? "Facilities: " + layer.getName() : "Facilities";
	}

	/**
	 * Exports one facilities layer to its own MATSim facilities XML file.
	 */
	private void exportFacilitiesLayer(FacilitiesManager layer) {
		if (layer == null || !layer.isFacilitiesLoaded()) {
			JOptionPane.showMessageDialog(this, "No facilities data to save.",
					"Save Error", JOptionPane.WARNING_MESSAGE);
			return;
		}
		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Save MATSim Facilities As...");
		// Every character outside letters, digits, dot, underscore and hyphen becomes an
		// underscore, for example "My layer/1" becomes "My_layer_1".
		fc.setSelectedFile(new File(layer.getName().replaceAll("[^A-Za-z0-9._-]", "_")));

		FileNameExtensionFilter gzFilter =
				new FileNameExtensionFilter("Facilities GZipped XML (*.xml.gz)", "xml.gz", "gz");
		// Gzipped XML is the preselected filter; plain XML is offered as the alternative.
		fc.setFileFilter(gzFilter);
		fc.addChoosableFileFilter(new FileNameExtensionFilter("Facilities XML (*.xml)", "xml"));

		int userSelection = fc.showSaveDialog(this);
		if (userSelection != JFileChooser.APPROVE_OPTION) return;

		// The extension is applied, using the chooser, before the existence check, so the
		// overwrite prompt tests the path that will actually be written.
		File fileToSave = new File(ensureFileExtension(fc.getSelectedFile().getAbsolutePath(), fc));
		if (fileToSave.exists()) {
			int res = JOptionPane.showConfirmDialog(this,
					"The file \"" + fileToSave.getName() + "\" already exists.\n"
					+ "Do you want to overwrite it?",
					"Confirm Overwrite", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (res != JOptionPane.YES_OPTION) return;
		}

		try {
			// The layer is written in the CRS that exportCrs returns for it; only an IOException
			// is caught and reported, so other exceptions propagate.
			layer.saveFacilities(fileToSave, exportCrs(layer));
			infoTextArea.append("\nFacilities layer '" + layer.getName()
					+ "' saved to: " + fileToSave.getAbsolutePath());
			JOptionPane.showMessageDialog(this,
					"Facilities saved successfully to:\n" + fileToSave.getName(),
					"Save Successful", JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error saving facilities: " + e.getMessage(),
					"Save Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Picks a facilities layer via a vertical button column; auto-selects the only candidate,
	 * returns null (with an error popup) when there is nothing to choose from.
	 */
	private FacilitiesManager chooseFacilitiesLayer(String message, String title, boolean requireData) {
		List<FacilitiesManager> candidates = new ArrayList<>();
		for (FacilitiesManager layer : networkPanel.getFacilitiesLayers()) {
			// With requireData set, layers without loaded facilities cannot be chosen.
			if (requireData && !layer.isFacilitiesLoaded()) continue;
			candidates.add(layer);
		}
		if (candidates.isEmpty()) {
			// The message speaks of saving whatever the title and message arguments say.
			JOptionPane.showMessageDialog(this, "No facilities data to save.",
					"Save Error", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		// A single candidate is returned without asking.
		if (candidates.size() == 1) return candidates.get(0);
		// The edit facilities layer and a display-name function are passed to the picker, which
		// may return null.
		return pickLayerVertically(candidates, message, title,
				networkPanel.getEditFacilitiesLayer(), FacilitiesManager::getDisplayName);
	}

	/** Vertical-button picker over all facilities layers → exportFacilitiesLayer on selection. */
	private void saveFacilitiesToFileDialog() {
		FacilitiesManager layer = chooseFacilitiesLayer(
				"Export which facilities layer?", "Export Facilities", true);
		if (layer != null) exportFacilitiesLayer(layer);
	}

	// --- CREATE NEW FACILITIES ---
	void createNewFacilities() {
		// Act on the layer currently being edited.
		createNewFacilities(networkPanel.getEditFacilitiesLayer());
	}

	/**
	 * Deletes the facilities of one facilities layer in memory (not on disk). Only that
	 * layer is emptied - other facilities layers stay untouched.
	 */
	void createNewFacilities(FacilitiesManager layer) {
		// A null argument falls back to the edit layer; with no edit layer nothing happens.
		if (layer == null) layer = networkPanel.getEditFacilitiesLayer();
		if (layer == null) return;
		if (layer.isFacilitiesLoaded()) {
			// Without an interactive UI the deletion is confirmed automatically; an already empty
			// layer is cleared without asking.
			int choice = !isInteractive() ? JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(this,
					"This empties facilities layer '" + layer.getName() + "' ("
					+ layer.getFacilities().getFacilities().size() + " facility/facilities).\n"
					+ "Other facilities layers are not touched. Are you sure?",
					"Delete Facilities", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (choice != JOptionPane.YES_OPTION) return;
		}
		// Capture the file entry name before the layer is cleared.
		String emptiedEntryName = facilitiesFileEntryName(layer);
		// The snapshot is recorded before the clear, so undo restores the facilities.
		if (undoRedoManager != null) {
			undoRedoManager.recordFullStateBeforeEdit(
					"Delete facilities of “" + layer.getName() + "”");
		}
		networkPanel.clearFacilitiesLayer(layer);
		// Clearing may change which layer is the edit layer, so the cached field is refreshed from
		// the panel.
		facilitiesManager = networkPanel.getEditFacilitiesLayer(); // edit layer may have changed
		syncFacilitiesLayerKeys();
		networkPanel.getPainter().invalidateFacilityCache();
		if (scenarioFilesPanel != null) {
			scenarioFilesPanel.removeFile(emptiedEntryName);
			// With a single facilities layer left, its entry uses the plain caption; remove that too.
			if (networkPanel.getFacilitiesLayers().size() == 1) {
				// After the removal, the one remaining layer's entry would use the plain caption,
				// so that entry is removed as well.
				scenarioFilesPanel.removeFile("Facilities");
			}
		}
		// Close an open facilities editor, as loading into the layer does.
		if (facilitiesDialog != null) { facilitiesDialog.dispose(); facilitiesDialog = null; }
		infoTextArea.append("\nFacilities layer '" + layer.getName() + "' emptied.");
		rebuildLayerControls();
		setControlsEnabled(editNetworkHasData());
		networkPanel.repaint();
	}

	/**
	 * Opens the facilities editor for the currently selected facilities.
	 */
	private void openFacilitiesEditor() {
	    showFacilitiesEditorDialog(new ArrayList<>(networkPanel.getSelectionModel().getSelectedFacilities()));
	}

	public DrtStopsManager getDrtStopsManager() {
		// The panel's edit layer takes precedence; the field is returned only when there is no
		// panel or no edit layer.
		return networkPanel != null && networkPanel.getEditDrtStopsLayer() != null
				? networkPanel.getEditDrtStopsLayer() : drtStopsManager;
	 }

	 public FacilitiesManager getFacilitiesManager() {
		return networkPanel != null && networkPanel.getEditFacilitiesLayer() != null
				? networkPanel.getEditFacilitiesLayer() : facilitiesManager;
	 }

	 /**
	  * True if any xyt layer carries a non-empty time range.
	  */
	 private boolean xyTimeLayersHaveTimeData() {
		 for (XyTimeManager xy : networkPanel.getXyTimeLayers()) {
			 // Only a maximum time above zero counts, so a layer whose times are all zero reports
			 // no time data.
			 if (xy.getMaxTime() > 0) return true;
		 }
		 return false;
	 }

	 /**
	  * True if any counts layer carries a non-empty time range.
	  */
	 private boolean countsHaveTimeData() {
		 for (CountsManager counts : networkPanel.getCountsLayers()) {
			 if (counts.getMaxTime() > 0) return true;
		 }
		 return false;
	 }

	 /**
	  * Whether the layer identified by {@code layerKey} is shown: it holds data, is
	  * explicit, or the current edit mode needs it.
	  */
	 boolean isLayerVisible(Layer.LayerKey layerKey) {
		// --- Derived signal layers ---
		if (layerKey.type() == Layer.LayerType.SIGNALS_FROM_EVENTS) {
			// A key without a sub-id has no events layer and is reported hidden.
			EventsProcessing run = layerKey.subId() == null ? null
					: networkPanel.getEventsLayerById(layerKey.subId());
			return run != null && run.hasSignalStates();
		}

		// --- Network layers ---
		if (layerKey.type() == Layer.LayerType.SIGNALS) {
			NetworkLayer nl = networkPanel.getNetworkLayerById(layerKey.subId());
			if (nl == null || !nl.hasData()) return false;
			// Signals show when the network layer has them, or in ADD_SIGNAL mode for the network
			// layer being edited, but not for other network layers.
			return nl.hasSignalsLayer()
					|| (networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_SIGNAL
					&& nl == networkPanel.getEditNetworkLayer());
		}
		if (layerKey.type() == Layer.LayerType.NODES || layerKey.type() == Layer.LayerType.LINKS) {
			NetworkLayer nl = networkPanel.getNetworkLayerById(layerKey.subId());
			if (nl == null) return false;
			// Besides data or the explicit flag, the type-level overload can make nodes and links
			// visible.
			return nl.hasData() || nl.isExplicit() || isLayerVisible(layerKey.type());
		}

		// --- DRT data ---
		if (layerKey.type() == Layer.LayerType.DRT_STOPS) {
			DrtStopsManager sm = networkPanel.getDrtStopsLayerById(layerKey.subId());
			if (sm == null) return false;
			return sm.hasStops() || sm.isExplicit()
					|| networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_DRT_STOP;
		}
		if (layerKey.type() == Layer.LayerType.DRT_AREA) {
			DrtAreaManager am = networkPanel.getDrtAreaLayerById(layerKey.subId());
			if (am == null) return false;
			return am.hasPolygons() || am.isExplicit()
					|| networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_DRT_AREA
					|| networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADJUST_DRT_AREA;
		}

		// --- Population data ---
		if (layerKey.type() == Layer.LayerType.FACILITIES) {
			FacilitiesManager fm = networkPanel.getFacilitiesLayerById(layerKey.subId());
			if (fm == null) return false;
			return fm.isFacilitiesLoaded() || fm.isExplicit()
					|| networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_FACILITY;
		}
		if (layerKey.type() == Layer.LayerType.STOPS
				|| layerKey.type() == Layer.LayerType.TRANSIT_LINES) {
			TransitManager tm = networkPanel.getTransitLayerById(layerKey.subId());
			if (tm == null) return false;
			return tm.hasData() || tm.isExplicit()
					|| networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_TRANSIT_STOP;
		}
		if (layerKey.type() == Layer.LayerType.POLYGONS) {
			// Polygon layers are visible whenever they exist, regardless of content.
			return networkPanel.getPolygonLayerById(layerKey.subId()) != null;
		}
		if (layerKey.type() == Layer.LayerType.COUNTS) {
			CountsManager cm = networkPanel.getCountsLayerById(layerKey.subId());
			if (cm == null) return false;
			return cm.hasData() || cm.isExplicit()
					|| networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_COUNT;
		}
		if (layerKey.type() == Layer.LayerType.ACTIVITIES_FROM_PLANS
				|| layerKey.type() == Layer.LayerType.LEGS_FROM_PLANS) {
			PopulationManager pm = networkPanel.getPopulationLayerById(layerKey.subId());
			if (pm == null) return false;
			return pm.hasData() || pm.isExplicit()
					|| networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_PLAN;
		}

		// --- Data from events layers ---
		if (layerKey.type() == Layer.LayerType.VEHICLES
				|| layerKey.type() == Layer.LayerType.ACTIVITIES
				|| layerKey.type() == Layer.LayerType.PERSONS) {
			EventsProcessing em = networkPanel.getEventsLayerById(layerKey.subId());
			if (em == null) return false;
			// The default branch handles only PERSONS, because the enclosing condition admits just
			// these three types.
			return switch (layerKey.type()) {
				case VEHICLES -> em.getLoadedOptions().contains(
						EventsProcessing.AnalysisOption.VEHICLE_MOVEMENTS);
				case ACTIVITIES -> em.getLoadedOptions().contains(
						EventsProcessing.AnalysisOption.ACTIVITIES);
				default         -> em.hasPersonData(); // PERSONS
			};
		}

		// --- Trips data ---
		if (layerKey.type() == Layer.LayerType.TRIPS
				|| layerKey.type() == Layer.LayerType.TRIP_ZONES
				|| layerKey.type() == Layer.LayerType.TRIP_FLOWS) {
			TripsLayerManager tlm = networkPanel.getTripsLayerById(layerKey.subId());
			if (tlm == null) return false;
			return tlm.hasData() || tlm.isExplicit();
		}
		
		if (layerKey.type() == Layer.LayerType.FLOW_DIFF_ZONES
				|| layerKey.type() == Layer.LayerType.FLOW_DIFF_FLOWS) {
			FlowComparisonManager comparisonLayer = networkPanel.getFlowComparisonLayerById(layerKey.subId());
			// Comparison layers ignore any explicit flag and show only when they hold data.
			return comparisonLayer != null && comparisonLayer.hasData();
		}

		// --- Legs data ---
		if (layerKey.type() == Layer.LayerType.LEGS
				|| layerKey.type() == Layer.LayerType.LEG_ZONES
				|| layerKey.type() == Layer.LayerType.LEG_FLOWS) {
			LegsLayerManager llm = networkPanel.getLegsLayerById(layerKey.subId());
			if (llm == null) return false;
			return llm.hasData() || llm.isExplicit();
		}

		// --- Data from DRT legs ---
		if (layerKey.type() == Layer.LayerType.DRT_LEGS
				|| layerKey.type() == Layer.LayerType.DRT_LEG_ZONES
				|| layerKey.type() == Layer.LayerType.DRT_LEG_FLOWS) {
			DrtDataRegistry.DrtMode drt =
					networkPanel.getDrtCsvLayerById(layerKey.subId());
			if (drt == null) return false;
			// Visibility depends only on the mode's legs data, for the legs, zone and flow
			// variants alike.
			return drt.getLegs().hasData();
		}

		// --- xyt data ---
		if (layerKey.type() == Layer.LayerType.XY_TIME_DATA) {
			XyTimeManager xy = networkPanel.getXyTimeLayerById(layerKey.subId());
			if (xy == null) return false;
			// An xyt layer shows only when it holds data; edit mode and explicit flags are not
			// considered.
			return xy.hasData();
		}

		// Other layer types fall back to the type-level check.
		return isLayerVisible(layerKey.type());
	}
}
