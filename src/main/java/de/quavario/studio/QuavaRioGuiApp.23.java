/*
 * Hosts the main studio window's actions for bringing data into a scenario and resetting it. A
 * VISUM .att or .net load is first submitted through loadGate; the deferred "Now" method then
 * checks preconditions, asks any questions on the calling thread and starts a SwingWorker. The
 * worker streams progress text into infoTextArea and applies its result in done(), and the
 * completion callback is always delivered. The network and transitManager fields, the network
 * panel's layers, the scenario file list and the undo history are shared state; each action
 * updates them in a fixed order so an undo record is taken before the data it captures changes.
 * The rest of the file covers place search and coordinate navigation, canvas sizing, and emptying
 * the normal and DRT vehicle containers.
 */
package de.quavario.studio;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drt.EditorDialogDrtVehicles;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.placesearch.NominatimClient;
import de.quavario.studio.placesearch.PlaceSearchField;
import de.quavario.studio.placesearch.PlaceSearchToolbarBox;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonGeoprocessingActions;
import de.quavario.studio.vehicles.EditorDialogVehicles;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.visum.VisumConverter;
import de.quavario.studio.visum.VisumImportConfigDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Main GUI application for the QuavaRio.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
	private ScenarioFilesPanel scenarioFilesPanel;
	private EditorDialogVehicles normalVehiclesDialog = null;
	private EditorDialogDrtVehicles drtVehiclesDialog = null;
	private QuavaRioPanel networkPanel;
	private Network network;
	private TransitManager transitManager;
	private DrtVehiclesManager drtVehiclesManager = new DrtVehiclesManager();
	private JTextArea infoTextArea;
	/**
	 * Gate that file loads and converter imports go through; its messages
	 * are appended to the info text area once that exists.
	 */
	final LoadGate loadGate = new LoadGate(msg -> {
		// Messages that arrive before infoTextArea has been created are dropped rather than
		// failing on a null field.
		if (infoTextArea != null) {
			infoTextArea.append(msg);
		}
	});
	private UndoRedoManager undoRedoManager;
	//source file load methods----------

	
	/**
	 * Entry point for applying a VISUM .att file.
	 */
	public void loadVisumAttFile(File attFile, Runnable onCompletion) {
		// The real work is passed as a deferred Runnable, so the gate decides when
		// loadVisumAttFileNow runs; the file name only labels the load.
		loadGate.run(LoadGate.Kind.LINK_ATTRIBUTES, "VISUM attributes " + attFile.getName(),
				() -> loadVisumAttFileNow(attFile, onCompletion));
	}

	private void loadVisumAttFileNow(File attFile, Runnable onCompletion) {
		// Attributes can only be applied to an existing network, so an empty edit network is
		// rejected. The callback still runs, here synchronously, so the caller is never left
		// waiting.
		if (!editNetworkHasData()) {
			JOptionPane.showMessageDialog(this, "Cannot apply VISUM .att file without a loaded network.", "Network Required", JOptionPane.WARNING_MESSAGE);
			if (onCompletion != null) {
				onCompletion.run();
			}
			return;
		}

		infoTextArea.append("\nLoading VISUM attributes from: " + attFile.getName() + "...");


		SwingWorker<Void, String> worker = new SwingWorker<>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Runs off the event thread; each progress line is handed to publish so it reaches
				// the text area through process() on the event thread.
				VisumConverter.applyAttributes(network, attFile, line -> publish(line));
				return null;
			}

			@Override
			protected void process(List<String> chunks) {
				for (String msg : chunks) {
					infoTextArea.append(msg);
				}
			}

			@Override
			protected void done() {
				try {
					// A cancelled worker skips the success steps, but the finally block below
					// still fires onCompletion.
					if (isCancelled()) {
						infoTextArea.append("\nVISUM attributes loading cancelled.");
						return;
					}
					get(); 
					if (scenarioFilesPanel != null) {
						scenarioFilesPanel.setFile("Visum Attributes", attFile);
					}
					networkPanel.onDataChanged();
					infoTextArea.append("\nVISUM attributes applied successfully.");
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error applying VISUM attributes: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					if (onCompletion != null) {
						// The callback is queued behind the current event rather than run inside
						// done(), on both the success and the failure path.
						SwingUtilities.invokeLater(onCompletion);
					}
				}
			}
		};

		JDialog progressDialog = createCancellableProgressDialog("Loading VISUM Attributes", "Reading and applying attributes...", worker);
		
		// The worker is registered with the gate before execute(), so it is tracked before it can
		// start or finish.
		loadGate.track(worker);
		worker.execute();
		
		progressDialog.setVisible(true); 
	}

	/**
	 * Entry point for importing a VISUM .net file. Configuration dialog
	 * and replace-vs-new-layer prompt run on the calling thread; only the
	 * actual conversion ({@link VisumConverter#convertNetwork}) runs in the
	 * background. The import is submitted through {@link #loadGate}.
	 */
	public void loadVisumFile(File visumFile, Consumer<Boolean> onCompletion) {
		loadGate.run(LoadGate.Kind.NETWORK, "VISUM file " + visumFile.getName(),
				() -> loadVisumFileNow(visumFile, onCompletion));
	}

	private void loadVisumFileNow(File visumFile, Consumer<Boolean> onCompletion) {
		// The dialog's isConfirmed() is read as soon as setVisible returns, so declining the
		// configuration aborts before any conversion work is started.
		VisumImportConfigDialog configDialog = new VisumImportConfigDialog(this);
		configDialog.setVisible(true);

		if (!configDialog.isConfirmed()) {
			infoTextArea.append("\nVisum import cancelled by user.");
			if (onCompletion != null) {
				onCompletion.accept(false);
			}
			return;
		}

		// When a network is already loaded, an interactive session asks
		// whether to replace it or add this file as a new network layer;
		// without a user to ask, the file is added as a new layer. With no
		// network loaded yet, the converted network replaces the empty one.
		boolean wasAlreadyLoaded = editNetworkHasData();
		boolean addAsNewLayerChoice = true;
		if (wasAlreadyLoaded && isInteractive()) {
			JPanel dialogPanel = new JPanel(new GridLayout(0, 1, 5, 5));
			dialogPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			dialogPanel.add(new JLabel("A network is already loaded. How would you like to proceed?"));

			JRadioButton replaceRadio = new JRadioButton("Replace: drop every network, schedule, run and counts layer, and load this file as the only network");
			JRadioButton newLayerRadio = new JRadioButton("Add as new network layer", true);
			newLayerRadio.setToolTipText("Keeps the loaded network and adds this one alongside it, with its own Nodes and Links rows");
			ButtonGroup group = new ButtonGroup();
			group.add(replaceRadio);
			group.add(newLayerRadio);

			dialogPanel.add(replaceRadio);
			dialogPanel.add(newLayerRadio);

			int result = JOptionPane.showConfirmDialog(this, dialogPanel, "Load Visum Network Option", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			// A result of -1 is JOptionPane.CLOSED_OPTION, so closing the window is treated like
			// Cancel and reports false.
			if (result == JOptionPane.CANCEL_OPTION || result == -1) {
				if (onCompletion != null) {
					onCompletion.accept(false);
				}
				return;
			}
			addAsNewLayerChoice = newLayerRadio.isSelected();
		}
		// A choice only counts when a network already exists. Example: with nothing loaded,
		// addAsNewLayerChoice stays true but wasAlreadyLoaded is false, so addAsNewLayer is false
		// and the replace path runs.
		boolean addAsNewLayer = wasAlreadyLoaded && addAsNewLayerChoice;
		
		setTitle(getTitleBase() + " - Converting: " + visumFile.getName());
		
		SwingWorker<Network, String> worker = new SwingWorker<>() {
			// Created in the background thread and read in done(); get() in done() follows
			// completion of doInBackground, so the assignment is visible there. It is only adopted
			// on the replace path.
			private TransitManager newTransitManager;


			@Override
			protected Network doInBackground() throws Exception {
				publish("\nConverting Visum network from: " + visumFile.getName() + "...\n");

				Network tempNetwork = MStudioNetworkUtils.createNetwork();
				newTransitManager = new TransitManager(tempNetwork);

				// The configuration is read from the already-closed dialog; convertNetwork both
				// returns the network and fills newTransitManager.
				return VisumConverter.convertNetwork(visumFile, configDialog.getConfig(), newTransitManager, line -> publish(line));
			}

			@Override
			protected void process(List<String> chunks) {
				for (String msg : chunks) {
					infoTextArea.append(msg);
				}
			}

			@Override
			protected void done() {
				boolean success = false;
				try {
					Network newNetwork = get();

					// This branch returns from inside the try, so the finally block still rebuilds
					// layer controls and repaints. fitToView is skipped because this path implies
					// a network was already loaded.
					if (addAsNewLayer) {
						// Additive import: insert the converted Visum network
						// as a new network layer next to the existing one.
						CrsLayer.declareIn(newNetwork.getAttributes(), configDialog.getConfig().targetCrs);

						NetworkLayer addedLayer = networkPanel.addNetworkLayer(newNetwork, networkLayerNameFor(visumFile));
						addedLayer.setSourceFile(visumFile);
						// The converted network's nodes are already in the
						// configured target CRS; mark the layer's CRS as loaded.
						addedLayer.layerCrs().markLoaded(true);
						addedLayer.setDrawLinks(true);
						// A freshly imported network is drawn links only.
						addedLayer.setDrawNodes(false);
						// The new layer becomes the edit layer before setNetworkFieldFromPanel, so
						// the network field follows the panel's current edit network.
						networkPanel.setEditNetworkLayer(addedLayer);
						setNetworkFieldFromPanel();
						if (undoRedoManager != null) {
							// The layer is recorded only after it has been fully set up, so an
							// undo removes exactly this layer.
							undoRedoManager.recordNetworkLayerAdded(addedLayer);
						}
						syncNetworkLayerKeys();
						networkPanel.onDataChanged();
						// The file entry is keyed by the layer name, so several imported layers
						// each keep their own row.
						scenarioFilesPanel.setFile("Network (" + addedLayer.getName() + ")", visumFile);
						infoTextArea.append("\nVisum network added as layer '" + addedLayer.getName() + "': "
								+ newNetwork.getNodes().size() + " nodes, "
								+ newNetwork.getLinks().size() + " links.");
						success = true;
						return;
					}

					// The full state is recorded before network and transitManager are reassigned;
					// recording afterwards would capture the new network and make the undo a
					// no-op.
					if (undoRedoManager != null) {
						undoRedoManager.recordFullStateBeforeEdit("Replace network from " + visumFile.getName());
					}

					network = newNetwork;
					transitManager = newTransitManager;

					// The transit schedule and vehicles entries no longer describe the replaced
					// transit manager, so they are dropped from the file list.
					scenarioFilesPanel.removeFile("Transit Schedule");
					scenarioFilesPanel.removeFile("Transit Vehicles");
					scenarioFilesPanel.setFile("Network", visumFile);

					// Declare the target CRS on the converted network.
					CrsLayer.declareIn(network.getAttributes(), configDialog.getConfig().targetCrs);
					// The CRS is declared on the network's attributes before replaceNetwork hands
					// the network to the panel.
					networkPanel.replaceNetwork(network, transitManager, true);
					// Mark the converted network's layer as already in the
					// target CRS.
					NetworkLayer visumLayer = networkPanel.getEditNetworkLayer();
					// The edit layer can be null after the replacement, so the CRS mark is
					// guarded.
					if (visumLayer != null) visumLayer.layerCrs().markLoaded(true);
					networkPanel.onDataChanged();

					infoTextArea.append("\nVisum network converted successfully: " + network.getNodes().size() + " nodes, " + network.getLinks().size() + " links.");
					success = true;

				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error converting Visum network: " + e.getMessage(), "Conversion Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					rebuildLayerControls();
					// Controls are re-enabled from the panel's actual state, so a failed replace
					// still leaves them matching whatever network remains.
					setControlsEnabled(editNetworkHasData());

					if (success) {
						if (!wasAlreadyLoaded) {
							networkPanel.fitToView();
						}
						networkPanel.repaint();
					}
					
					if (onCompletion != null) {
						// Copied into an effectively final local because the lambda cannot capture
						// the reassigned success variable. It is false for a failed conversion or
						// an exception, true after either kind of successful import.
						boolean finalSuccess = success;
						SwingUtilities.invokeLater(() -> onCompletion.accept(finalSuccess));
					}
				}
			}
		};

		// Shown only after execute(), so the worker is already running when the progress dialog
		// opens.
		JDialog progressDialog = createCancellableProgressDialog("Converting Visum Network", "Parsing " + visumFile.getName() + "...", worker);
		
		loadGate.track(worker);
		worker.execute();
		progressDialog.setVisible(true); 
	}

	// Geographic place search (Nominatim) and coordinate navigation.
	private final NominatimClient placeSearchClient = new NominatimClient();
	private PlaceSearchToolbarBox placeSearchBox;
	private PlaceSearchField backgroundRowSearchField;
	private GoToCoordinateDialog goToCoordinateDialog;
	/** Polygon geoprocessing actions. */
	private PolygonGeoprocessingActions polygonTools;
	/** Identity key for the polygon drafting tool. */
	private static final String POLYGON_TOOL_KEY = "polygonTool";

	/** Cached byte sizes of tile cache, building data and elevation data. */
	private long cachedTileCacheBytes;
	private long cachedBuildingDataBytes;
	private long cachedElevationBytes;

	/** Client-property key identifying layer-table buttons. */
	static final String LAYER_TABLE_BUTTON_KEY = "quavario.layerTableButton";

	/** Scenario layer manifest being restored, and the directory it belongs to. */
	private ScenarioLayersBundle restoringLayerManifest;
	private File restoringLayerManifestDirectory;

	/** Extension of project files. */
	public static final String PROJECT_FILE_EXTENSION = "msproj";
	public static final String PROCESSED_EVENTS_FILE_NAME = "processed_events.evt";
	static final String NETWORK_CHANGE_EVENTS_FILE_PREFIX = "networkChangeEvents";
	static final String HOUSEHOLDS_FILE_PREFIX = "households";
	public static final String TRIPS_SETTINGS_FILE_NAME = "trips_settings.bin";
	public static final String LEGS_SETTINGS_FILE_NAME = "legs_settings.bin";
	public static final String POLYGONS_SETTINGS_FILE_NAME = "polygons_settings.bin";
	public static final String DRT_MANIFEST_FILE_NAME = "drt_layers.bin";
	public static final String SCENARIO_LAYERS_FILE_NAME = "scenario_layers.bin";


	/** Returns the place-search toolbar box, or null before it is created. */
	public PlaceSearchToolbarBox getPlaceSearchBox() { return placeSearchBox; }

	public PlaceSearchField getBackgroundRowSearchField() {
		return backgroundRowSearchField;
	}

	/**
	 * The dialog is created on first use and reused afterwards; it is bound to networkPanel as it
	 * stood at that first call.
	 */
	public GoToCoordinateDialog showGoToCoordinateDialog() {
		if (goToCoordinateDialog == null) {
			goToCoordinateDialog = new GoToCoordinateDialog(this, networkPanel);
		}
		goToCoordinateDialog.showDialog();
		return goToCoordinateDialog;
	}

	/**
	 * The requested size is converted to canvas pixels, and the frame is resized by the difference
	 * so the map panel, not the whole window, gets that size.
	 */
	private void showSetCanvasSizeDialog() {
		JDialog dialog = new JDialog(this, "Set Map Canvas Size", true);
		dialog.setLayout(new BorderLayout(10, 10));

		JPanel inputPanel = new JPanel(new GridLayout(4, 2, 5, 5));
		inputPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));

		JTextField widthField = new JTextField(String.valueOf(networkPanel.getWidth()));
		JTextField heightField = new JTextField(String.valueOf(networkPanel.getHeight()));
		JComboBox<String> unitBox = new JComboBox<>(new String[]{"Pixels", "Inches", "Centimeters"});
		// The DPI value is only used for physical units, so the field starts disabled and the
		// listener below enables it for Inches or Centimeters.
		JTextField dpiField = new JTextField("300");

		dpiField.setEnabled(false);
		unitBox.addActionListener(e -> {
			boolean isPhysical = !unitBox.getSelectedItem().equals("Pixels");
			dpiField.setEnabled(isPhysical);
		});

		inputPanel.add(new JLabel("Width:"));
		inputPanel.add(widthField);
		inputPanel.add(new JLabel("Height:"));
		inputPanel.add(heightField);
		inputPanel.add(new JLabel("Unit:"));
		inputPanel.add(unitBox);
		inputPanel.add(new JLabel("DPI (for print):"));
		inputPanel.add(dpiField);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton applyButton = new JButton("Apply");
		JButton cancelButton = new JButton("Cancel");

		applyButton.addActionListener(e -> {
			try {
				// Any unparseable width, height or DPI throws NumberFormatException, which keeps
				// the dialog open with an error message.
				double w = Double.parseDouble(widthField.getText().trim());
				double h = Double.parseDouble(heightField.getText().trim());
				String unit = (String) unitBox.getSelectedItem();

				int targetCanvasW, targetCanvasH;

				if ("Pixels".equals(unit)) {
					targetCanvasW = (int) Math.round(w);
					targetCanvasH = (int) Math.round(h);
				} else {
					double dpi = Double.parseDouble(dpiField.getText().trim());
					if ("Inches".equals(unit)) {
						targetCanvasW = (int) Math.round(w * dpi);
						targetCanvasH = (int) Math.round(h * dpi);
					} else { 
						// Centimetres are converted to inches first. Example: 10 cm at 300 dpi
						// gives 10 / 2.54 * 300 = 1181.1, rounded to 1181 pixels.
						targetCanvasW = (int) Math.round((w / 2.54) * dpi);
						targetCanvasH = (int) Math.round((h / 2.54) * dpi);
					}
				}

				// The overhead is the toolbars, tables and borders around the canvas. Example: a
				// 1400 px frame holding an 1100 px panel gives 300, so a 1181 px target sets the
				// frame to 1481 px wide.
				int uiOverheadW = this.getWidth() - networkPanel.getWidth();
				int uiOverheadH = this.getHeight() - networkPanel.getHeight();

				this.setSize(targetCanvasW + uiOverheadW, targetCanvasH + uiOverheadH);
				this.revalidate(); 

				dialog.dispose();
				infoTextArea.append("\nMap canvas resized to " + targetCanvasW + " x " + targetCanvasH + " pixels.");

				// The actual panel size is compared with the target so that a window clamped by
				// the system is reported rather than silently accepted.
				if (networkPanel.getWidth() != targetCanvasW || networkPanel.getHeight() != targetCanvasH) {
					infoTextArea.append("\nNote: Your Operating System restricted the maximum window size. The canvas is currently " + networkPanel.getWidth() + " x " + networkPanel.getHeight() + " pixels.");
				}

			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(dialog, "Please enter valid numbers.", "Input Error", JOptionPane.ERROR_MESSAGE);
			}
		});

		cancelButton.addActionListener(e -> dialog.dispose());

		buttonPanel.add(applyButton);
		buttonPanel.add(cancelButton);
		dialog.add(inputPanel, BorderLayout.CENTER);
		dialog.add(buttonPanel, BorderLayout.SOUTH);

		dialog.pack();
		dialog.setLocationRelativeTo(this);
		// The dialog was created modal, so this call blocks until Apply succeeds or Cancel is
		// pressed.
		dialog.setVisible(true);
	}

	void createNewNormalVehicles() { 
		int choice = JOptionPane.YES_OPTION;
		// Confirmation is only asked in an interactive session and only when vehicles exist.
		// Otherwise choice stays YES_OPTION and the reset proceeds without a prompt.
		if (isInteractive() && networkPanel.getVehiclesManager() != null && !networkPanel.getVehiclesManager().getVehicles().getVehicles().isEmpty()) {
			choice = JOptionPane.showConfirmDialog(this, "This will replace the current normal vehicles with a new, empty set.\nAre you sure?", "Delete Vehicles", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		}

		if (choice == JOptionPane.YES_OPTION) {
			// Drop the file entries of all vehicles layers; normal layers are
			// emptied in place, explicit layers are removed outright.
			if (scenarioFilesPanel != null) {
				for (VehiclesManager layer : networkPanel.getVehiclesLayers()) {
					scenarioFilesPanel.removeFile(vehiclesFileEntryName(layer));
				}
			}
			// All undo records below are grouped into one compound edit; endCompoundEdit sits in
			// the finally block so a failure cannot leave the compound edit open.
			if (undoRedoManager != null) undoRedoManager.beginCompoundEdit("Delete vehicles");
			try {
				// Record the normal layers that still hold data before
				// clearing them, so the delete can be undone.
				for (VehiclesManager layer : networkPanel.getVehiclesLayers()) {
					// State is recorded before clearLayers runs further down, and only for
					// non-explicit layers that hold data; empty layers have nothing to restore.
					if (!layer.isExplicit() && layer.hasData() && undoRedoManager != null) {
						undoRedoManager.recordGeneralVehiclesStateBeforeEdit(layer);
					}
				}
				// Explicit layers are removed outright; iterate a copy since
				// removal mutates the layer list.
				for (VehiclesManager extra : new ArrayList<>(
						networkPanel.getVehiclesLayers())) {
					if (extra.isExplicit()) {
						if (undoRedoManager != null) {
							undoRedoManager.recordVehiclesLayerRemoved(extra);
						}
						networkPanel.removeVehiclesLayer(extra);
					}
				}
				// Empty the remaining layers.
				for (VehiclesManager layer : networkPanel.getVehiclesLayers()) {
					layer.clearVehicles();
				}
			} finally {
				if (undoRedoManager != null) undoRedoManager.endCompoundEdit();
			}

			// The open editor showed the previous vehicles, so it is disposed and its field
			// cleared.
			if (normalVehiclesDialog != null) {
				normalVehiclesDialog.dispose();
				normalVehiclesDialog = null;
			}

			infoTextArea.append("\nNew empty normal vehicles container created.");
			setControlsEnabled(editNetworkHasData());
			repaint();
		}
	}
	private void createNewDRTVehicles() {
		int choice = JOptionPane.YES_OPTION;
		// Unlike the normal-vehicles reset, this prompt is not gated on isInteractive(); it
		// depends only on whether any fleet exists.
		if (drtVehiclesManager != null && !drtVehiclesManager.getFleets().isEmpty()) {
			choice = JOptionPane.showConfirmDialog(this, "This will replace all current DRT fleets and their vehicles with a new, empty set.\nAre you sure?", "Delete DRT Vehicles", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		}

		if (choice == JOptionPane.YES_OPTION) {
			if (undoRedoManager != null) {
				// The full state is recorded before the manager is swapped, so undo can restore
				// the previous fleets.
				undoRedoManager.recordFullStateBeforeEdit("Delete DRT vehicles");
			}
			// The manager is replaced by a new, empty instance rather than cleared in place, so
			// code still holding the old instance keeps seeing its fleets.
			drtVehiclesManager = new DrtVehiclesManager();
			if (scenarioFilesPanel != null) {
				scenarioFilesPanel.removeFile("DRT Vehicles");
			}

			if (drtVehiclesDialog != null) {
				drtVehiclesDialog.dispose();
				drtVehiclesDialog = null;
			}

			infoTextArea.append("\nNew empty DRT vehicles container created.");
			setControlsEnabled(editNetworkHasData());
			repaint();
		}
	}
}
