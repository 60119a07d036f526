/*
 * Loads DRT legs, vehicle-statistics and customer-statistics CSV files into per-mode layers of the
 * map panel's DRT registry, builds the layer-list rows for those layers and opens the DRT viewer.
 * A load first routes every file to a layer on the calling thread, asking the user about
 * collisions, and reserves each legs load. It then reads the files in a SwingWorker behind a
 * modeless progress dialog. When the worker finishes it lists the files in the scenario files
 * panel, sets default visibility and calls onDrtDataChanged, the single refresh path for the
 * viewer, the painter cache and the layer controls.
 */
package de.quavario.studio;

import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtIterationStats;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.drtFromCsv.EditorDialogDrt;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerDialogTripLegCSV;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import org.locationtech.jts.geom.Envelope;

/**
 * Main window; as a QuavaRioPanel.SelectionListener it receives selection callbacks from the
 * map panel.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	private ScenarioFilesPanel scenarioFilesPanel;
	/**
	 * Map panel that owns the DRT registry, polygon manager, painter, selection model and CRS
	 * service used by every method here.
	 */
	private QuavaRioPanel networkPanel;  

	// Per-DRT-layer sliders, keyed by layer id.
	private final Map<String, JSlider> drtLegWidthSliders = new LinkedHashMap<>();
	/**
	 * Zone opacity sliders keyed by layer id; each rebuild of a zone row puts its new slider here,
	 * replacing the earlier entry for that id.
	 */
	private final Map<String, JSlider> drtZoneOpacitySliders = new LinkedHashMap<>();
	/**
	 * May still be null when loadGate first reports, which is why the gate's message sink checks
	 * it before appending.
	 */
	private JTextArea infoTextArea;   
	
	/** Tracks long-running background work (such as the DRT load); its messages go to the info area. */
	final LoadGate loadGate = new LoadGate(msg -> { if (infoTextArea != null) infoTextArea.append(msg); });
 

	/**
	 * Created lazily by showDrtEditorDialog and set back to null whenever it is disposed, so the
	 * next request builds a fresh one.
	 */
	private EditorDialogDrt drtDialog = null;
 	/**
 	 * Ids of layer rows shown collapsed. It is copied into a HashSet because Set.of is immutable
 	 * and the DRT load adds ids to it. It starts with the background-colour row.
 	 */
 	private final Set<String> collapsedLayers = new java.util.HashSet<>(Set.of(Layer.LayerKey.of(Layer.LayerType.BACKGROUND_COLOR).id()));

	/**
	 * Decides the {@link DrtDataRegistry.DrtMode} target for each DRT file of one load set.
	 * When a layer already holds a file of the same kind, the user is asked whether to
	 * replace it, load into a new layer, or skip the file.
	 *
	 * <p>The "do the same for the remaining files" checkbox stores the answer in
	 * {@link #answerForAll}, and later collisions of the same load set reuse it.</p>
	 */
	final class DrtTargetResolver {

		/** Stored decision for the rest of this load-set; 0 = Replace, 1 = New layer, 2 = Skip. */
		private Integer answerForAll = null;

		/**
		 * Returns 0 for Replace, 1 for New layer and 2 for Skip, matching the order of the options
		 * array.
		 */
		private int askAbout(DrtDataRegistry.DrtMode target, File taken, File file, DrtFileKind kind){
			// Without an interactive user no dialog is shown: a stored answer is reused, otherwise
			// the answer is Replace.
			if (!isInteractive()) return answerForAll != null ? answerForAll : 0;
			if (answerForAll != null) return answerForAll;

			JCheckBox applyToAll = new JCheckBox("Do the same for the remaining files");
			// Loading the very same file again only asks whether to reload it.
			boolean sameFile = isSameDrtFile(taken, file);
			String what = sameFile
					? "'" + target.getName() + "' already has its " + kind.label + " from<br><b>" + file.getName() + "</b>.<br><br>Load it again?"
					: "'" + target.getName() + "' already has " + kind.label + " from<br><b>" + taken.getName() + "</b>.<br><br>How should <b>" + file.getName() + "</b> be loaded?";
			JPanel message = new JPanel(new BorderLayout(0, 10));
			message.add(new JLabel("<html>" + what + "</html>"), BorderLayout.CENTER);
			message.add(applyToAll, BorderLayout.SOUTH);

			Object[] options = {"Replace", "New layer", "Skip"};
			// The preselected button is options[1], so pressing Enter loads into a new layer
			// rather than replacing data.
			int choice = JOptionPane.showOptionDialog(QuavaRioGuiApp.this, message,
					"DRT Layer Already Loaded", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, options, options[1]);
			// showOptionDialog returns -1 (CLOSED_OPTION) when the window is closed; that is
			// mapped to Skip.
			if (choice < 0) choice = 2; // closing the dialog = skip
			// Only an answer given with the checkbox ticked is stored; from then on every later
			// collision in this resolver returns it without asking.
			if (applyToAll.isSelected()) answerForAll = choice;
			return choice;
		}

		/** Key of one simulation run: the file's folder plus the mode. */
		private String runKey(File file, String mode) {
			// getAbsoluteFile comes first so that a bare file name still resolves to the working
			// directory. Example: /runs/a/x.csv with mode "drt" gives "/runs/a|drt". A file with
			// no parent yields "|drt".
			File directory = file.getAbsoluteFile().getParentFile();
			return (directory == null ? "" : directory.getAbsolutePath()) + "|" + mode;
		}

		/** Key of one file slot of a layer. */
		private String slotKey(DrtDataRegistry.DrtMode target, DrtFileKind kind) {
			// The layer id joined with the kind's string form, so each of a layer's legs,
			// vehicle-stats and customer-stats slots has its own key.
			return target.getLayerId() + "|" + kind;
		}

	}

	/** Finds the layer a given DRT file should be loaded into: the existing layer for
	 *  the same source folder and mode, or a freshly created one stamped with that
	 *  folder as its source. Callers that must not reuse a layer pass {@code forceNew};
	 *  such a layer gets no source folder. */
	private DrtDataRegistry.DrtMode drtLayerFor(DrtDataRegistry registry, File file, String mode, boolean forceNew) {
		// A null file gives a null folder, and the lookup and the naming below then run without a
		// folder.
		File dir = file == null ? null : file.getAbsoluteFile().getParentFile();
		if (!forceNew) {
			// Reuse is keyed on the folder and mode together, so the same mode from two output
			// folders ends up in two layers.
			DrtDataRegistry.DrtMode existing = registry.findForSource(dir, mode);
			if (existing != null) return existing;
		}
		// Folder names are added to the display name when present. Example: mode "drt" in folder
		// "output" gives "drt - output"; in a root folder with a blank name it stays "drt".
		String bestName = mode;
		if (dir != null && dir.getName() != null && !dir.getName().isBlank()) {
			bestName = mode + " - " + dir.getName();
		}
		DrtDataRegistry.DrtMode created = registry.addLayer(mode, bestName, forceNew ? null : dir);
		// Layer keys are synced right away so the new layer already has its rows when the controls
		// are rebuilt.
		syncDrtCsvLayerKeys();
		return created;
	}

	/** Mirrors a layer's loaded files into the scenario files panel, one entry per file
	 *  ("DRT Legs (<layer name>)" and so on). */
	private void recordDrtLayerFiles(DrtDataRegistry.DrtMode layer) {
		// Without a scenario panel or a layer there is nothing to mirror. The three entry names
		// must match those that clearDrtCsvData removes.
		if (scenarioFilesPanel == null || layer == null) return;
		if (layer.getLegsFile() != null)
			scenarioFilesPanel.setFile("DRT Legs (" + layer.getName() + ")", layer.getLegsFile());
		if (layer.getVehicleStatsFile() != null)
			scenarioFilesPanel.setFile("DRT Vehicle Stats (" + layer.getName() + ")", layer.getVehicleStatsFile());
		if (layer.getCustomerStatsFile() != null)
			scenarioFilesPanel.setFile("DRT Customer Stats (" + layer.getName() + ")", layer.getCustomerStatsFile());
	}

	/**
	 * 1. Handles multiple DRT CSV files. Each file is routed to a DRT layer, which is
	 * reused or created per mode.
	 *
	 * @param onCompletion callback when all loading is done 
	 */
	public void loadDrtCsvFiles(List<File> legsFiles, List<File> vehicleStatsFiles, List<File> customerStatsFiles, Runnable onCompletion) {

		// Copies are made because the lists are pruned below with removeIf and read later by the
		// worker thread; a null list counts as empty.
		List<File> legs = legsFiles == null ? new ArrayList<>() : new ArrayList<>(legsFiles);
		List<File> vehStats = vehicleStatsFiles == null ? new ArrayList<>() : new ArrayList<>(vehicleStatsFiles);
		List<File> custStats = customerStatsFiles == null ? new ArrayList<>() : new ArrayList<>(customerStatsFiles);

		// With no files at all no worker runs, so the callback fires here and the caller is never
		// left waiting.
		if (legs.isEmpty() && vehStats.isEmpty() && custStats.isEmpty()) {
			if (onCompletion != null) onCompletion.run();
			return;
		}  

		DrtDataRegistry registry = networkPanel.getDrtDataRegistry();
		// The registry gets the polygon manager before any layer is resolved or created.
		registry.setPolygonLayerManager(networkPanel.getPolygonManager());
		LinkedHashMap<File, DrtDataRegistry.DrtMode> targets = new LinkedHashMap<>();
		// One resolver per call, so a "do the same for the remaining files" answer applies only to
		// this load set.
		DrtTargetResolver resolver = new DrtTargetResolver(registry);
		
		for (File f : legs) {
			// Legs files take their mode from the default file-name pattern; the two statistics
			// loops pass their own file-name prefixes.
			String mode = DrtLegsLayerManager.modeFromFileName(f.getName());
			DrtDataRegistry.DrtMode layer = resolver.resolve(f, mode, DrtFileKind.LEGS);
			// A null layer means the file was skipped, so it gets no target.
			if (layer != null) targets.put(f, layer);
		}
		for (File f : vehStats) {
			String mode = DrtLegsLayerManager.modeFromFileName(f.getName(), "drt_vehicle_stats_");
			DrtDataRegistry.DrtMode layer = resolver.resolve(f, mode, DrtFileKind.VEHICLE_STATS);
			if (layer != null) targets.put(f, layer);
		}
		for (File f : custStats) {
			String mode = DrtLegsLayerManager.modeFromFileName(f.getName(), "drt_customer_stats_");
			DrtDataRegistry.DrtMode layer = resolver.resolve(f, mode, DrtFileKind.CUSTOMER_STATS);
			if (layer != null) targets.put(f, layer);
		} 

		// Skipped files are dropped so that the reservation loop and the worker only see files
		// with a target layer.
		legs.removeIf(f -> !targets.containsKey(f));
		vehStats.removeIf(f -> !targets.containsKey(f));
		custStats.removeIf(f -> !targets.containsKey(f));

		// Reached when every file was skipped.
		if (targets.isEmpty()) {
			// Nothing to load (everything skipped) — no worker runs,
			// so the completion callback must fire here.
			if (onCompletion != null) onCompletion.run();
			return;
		}

		// Reserve every legs load now, synchronously with this call, so the busy
		// state is visible before loadDrtCsvFiles returns.
		List<Runnable> endLoadReservations = new ArrayList<>();
		// One reservation per legs file; the returned release actions all run in done(), including
		// after a cancel.
		for (File f : legs) {
			endLoadReservations.add(targets.get(f).getLegs().reserveLoad());
		}

		/* ---------- 2. Dialog ---------- */
		JDialog progressDialog = new JDialog(this, "Loading DRT Data", false);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		JLabel progressLabel = new JLabel("Reading DRT files...");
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
		// Keeps the packed height but widens the dialog to at least 420 pixels so longer progress
		// messages fit.
		progressDialog.setMinimumSize(new Dimension(420, progressDialog.getHeight())); 
		progressDialog.setLocationRelativeTo(this);
		// The window's close button does nothing; only Cancel or the worker's done() closes the
		// dialog.
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); 
		
		/* ---------- 3. Worker ---------- */
		SwingWorker<Void, String> worker = new SwingWorker<>() {
			@Override
			protected Void doInBackground() {
				// Files are read in a fixed order: all legs, then vehicle statistics, then
				// customer statistics. Cancellation is checked before each file.
				for (File f : legs) {
					if (isCancelled()) return null;
					DrtDataRegistry.DrtMode layer = targets.get(f);
					if (layer == null) continue;  // safely skip instead of crashing
					publish("Loading DRT legs for '" + layer.getName() + "'...");
					try {
						layer.getLegs().setPolygonLayerManager(networkPanel.getPolygonManager());
						// The target layers were decided up front by the resolver —
						// no per-file prompt mid-worker.
						layer.getLegs().loadLegs(f, true, this::publish, this::isCancelled);
						// Remember the source file; recordDrtLayerFiles lists it once the
						// worker has completed.
						layer.setLegsFile(f);
					} catch (Exception e) {
						// A failing file is reported and the loop goes on with the next one; one
						// bad file does not stop the batch.
						e.printStackTrace();
						publish("Failed to load " + f.getName() + ": " + e.getMessage());
					}
				}
 				// Only the last row of the iteration statistics is read.
				for (File f : vehStats) {
					if (isCancelled()) return null;
					DrtDataRegistry.DrtMode layer = targets.get(f);
					if (layer == null) continue;
					try {
						// The file is passed along with the row so the layer can report it later
						// through getVehicleStatsFile.
						layer.setVehicleStats(DrtIterationStats.readLastRow(f), f);
						publish("Vehicle statistics for '" + layer.getName() + "' loaded.");
					} catch (Exception e) {
						e.printStackTrace();
						publish("Failed to load " + f.getName() + ": " + e.getMessage());
					}
				}
				for (File f : custStats) {
					if (isCancelled()) return null;
					DrtDataRegistry.DrtMode layer = targets.get(f);
					if (layer == null) continue;
					try {
						layer.setCustomerStats(DrtIterationStats.readLastRow(f), f);
						publish("Customer statistics for '" + layer.getName() + "' loaded.");
					} catch (Exception e) {
						e.printStackTrace();
						publish("Failed to load " + f.getName() + ": " + e.getMessage());
					}
				}
				return null;
			}
			@Override
			protected void process(List<String> chunks) {
				if (chunks.isEmpty()) return;
				progressLabel.setText(chunks.get(chunks.size() - 1));
				for (String msg : chunks) infoTextArea.append("\n" + msg);
			}
			@Override
			protected void done() {
				// done() also runs after a cancel, so the dialog is always closed and every
				// reservation released.
				progressDialog.dispose();
				endLoadReservations.forEach(Runnable::run);   // release the legs reservations
				try {
					// get() rethrows an exception that escaped doInBackground. It is skipped after
					// a cancel because it would then throw CancellationException.
					if (!isCancelled()) get();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// List the files of every layer before the layer controls are rebuilt.
				for (DrtDataRegistry.DrtMode mode : registry.getModes()) recordDrtLayerFiles(mode);
				syncDrtCsvLayerKeys();

				if (registry.hasData()) {
 					// Only the zones are shown by default; flows and legs are hidden
					// and their layer rows collapsed.
					Set<DrtDataRegistry.DrtMode> loadedInGroup = new LinkedHashSet<>(targets.values());
					for (DrtDataRegistry.DrtMode mode : loadedInGroup){
						if (!mode.getLegs().hasData()) continue; // layers without legs keep their visibility
						mode.setVisible(DrtDataRegistry.DrtLayerKind.ZONES, true); 
						
						mode.setVisible(DrtDataRegistry.DrtLayerKind.FLOWS, false);
						mode.setVisible(DrtDataRegistry.DrtLayerKind.LEGS, false); 
						
						// The flows and legs rows of each such layer are marked collapsed, so the
						// rebuild shows them folded.
						collapsedLayers.add(Layer.LayerKey.of(Layer.LayerType.DRT_LEG_FLOWS, mode.getLayerId()).id());
						collapsedLayers.add(Layer.LayerKey.of(Layer.LayerType.DRT_LEGS, mode.getLayerId()).id());
					}
					infoTextArea.append("\nDRT data loaded: " + String.join(", ", registry.getModeNames()));
				}
				// One refresh for the whole batch.
 				onDrtDataChanged();

				// Zooming happens only when the batch contained legs files, because the envelope
				// is built from legs alone.
				if (!legs.isEmpty()) zoomToDrtData();
				networkPanel.repaint();
				// Callback: runs only after the DRT data is complete
				if (onCompletion != null) onCompletion.run();
			} 
		};
		// cancel(true) also interrupts the worker thread, besides setting the flag that the loops
		// check.
		cancelButton.addActionListener(e -> worker.cancel(true));
		// The gate is told about the worker before it starts, so its busy state covers the whole
		// run.
		loadGate.track(worker);
		worker.execute();
		progressDialog.setVisible(true);
	} 
	 
	
	/** Computes the MATSim-envelope over every loaded DRT leg (all layers) and hands
	 *  it to the map for zooming+padding. Returns false when no DRT data is loaded. */
	public boolean zoomToDrtData() {
		// Returns false when there is no registry or no leg at all, and the view is then left
		// alone.
		DrtDataRegistry reg = networkPanel.getDrtDataRegistry();
		if (reg == null) return false;
		Envelope env = new Envelope();
		for (DrtDataRegistry.DrtMode m : reg.getModesWithData()) {
			for (DrtLegsLayerManager.DrtLeg leg : m.getLegs().getRawLegs()) {
				env.expandToInclude(leg.start().getX(), leg.start().getY());
				env.expandToInclude(leg.end().getX(), leg.end().getY());
			}
		}
		// An Envelope that no point was added to is null, which means no layer has legs.
		if (env.isNull()) return false;
		// Pad is 5% of the larger side plus 200 units on every side. Example: a 10000 by 4000
		// extent gives 10000 * 0.05 + 200 = 700, so the box grows by 700 on each side.
		double pad = Math.max(env.getWidth(), env.getHeight()) * 0.05 + 200;
		env.expandBy(pad);
		networkPanel.zoomToMatsimEnvelope(env);
		return true;
	}

	public void showDrtEditorDialog(String layerIdToSelect) {
		try {
			// The dialog is reused while it is displayable. A disposed or never-built dialog is
			// replaced, and the map's selection listener is installed only at creation.
			if (drtDialog == null || !drtDialog.isDisplayable()) {
				drtDialog = new EditorDialogDrt(this, networkPanel);
				// Keep the viewer in sync with the selection on the map.
				networkPanel.getSelectionModel().setDrtSelectionListener(
						() -> { if (drtDialog != null && drtDialog.isDisplayable()) drtDialog.syncFromMapSelection(); });
			}
			if (layerIdToSelect != null) {
				drtDialog.selectLayer(layerIdToSelect);
			}
			// A null layer id leaves the dialog's current selection as it is.
			drtDialog.setVisible(true);
			// De-minimize if needed, then pop to front + grab focus
			// so the dialog is never left behind the app.
			if (drtDialog.getState() == JFrame.ICONIFIED) {
				drtDialog.setState(JFrame.NORMAL);
			}
			drtDialog.toFront();
			// Turning always-on-top on and then off lifts the dialog above other windows without
			// leaving it pinned there.
			drtDialog.setAlwaysOnTop(true);
			drtDialog.setAlwaysOnTop(false);
			drtDialog.requestFocus();
		} catch (Throwable ex) {
			// Full stack trace to the console, the exception itself to the info area and a dialog.
			ex.printStackTrace();
			// A half-built or broken dialog is thrown away so the next request starts from
			// scratch.
			if (drtDialog != null) {
				try { drtDialog.dispose(); } catch (Throwable ignored) { }
				drtDialog = null;          // so the next click rebuilds it cleanly
			}
			infoTextArea.append("\nCould not open the DRT viewer: " + ex);
			JOptionPane.showMessageDialog(this,
					"Could not open the DRT viewer:\n" + ex + "\n\n"
					+ "The full stack trace is in the console pane.",
					"DRT Viewer Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Call after any change to the DRT data (legs, layers, statistics).
	 * Refreshes an open DRT viewer, the DRT layer cache and the layer controls.
	 */
	public void onDrtDataChanged() {
		// Settle pending coordinate changes first; refresh dependent data if they moved anything.
		if (networkPanel.getCrsService().settlePending())
			networkPanel.afterCoordinatesMoved();
		if (drtDialog != null && drtDialog.isDisplayable()) {
			// Tabs are rebuilt before refreshAll because modes can have appeared or vanished with
			// the data.
			drtDialog.rebuildModeTabs();  // modes appear/disappear with the data
			drtDialog.refreshAll();
		}
		// The cache is invalidated before the rebuild so the new controls draw fresh layer images.
		networkPanel.getPainter().invalidateDrtLayersCache();
		// A DRT layer appearing/disappearing adds/removes its control panels
		// — rebuild the layer list.
		rebuildLayerControls();
		// The enabled state of the controls is recomputed after every DRT change.
		setControlsEnabled(editNetworkHasData());
		networkPanel.repaint();
	}

	/** Deletes all loaded DRT CSV data after user-confirmation. 
	 *  Removes all DRT CSV layers and their file entries, clears the DRT selection
	 *  and closes the DRT viewer. */
	private void clearDrtCsvData() {
		DrtDataRegistry reg = networkPanel.getDrtDataRegistry();
		if (reg == null || !reg.hasData()) {
			JOptionPane.showMessageDialog(this, "No DRT legs loaded.", "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Without an interactive user the deletion goes ahead as if Yes had been chosen.
		int choice = !isInteractive() ? JOptionPane.YES_OPTION
				: JOptionPane.showConfirmDialog(this,
				"Delete all loaded DRT layers (" + String.join(", ", reg.getModeNames()) + ")?",
				"Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (choice != JOptionPane.YES_OPTION) return;
		// File entries are removed by layer name before reg.clear(), which would otherwise leave
		// no names to build the entry keys from.
		for (String name : reg.getModeNames()) {
			if (scenarioFilesPanel != null) {
				scenarioFilesPanel.removeFile("DRT Legs (" + name + ")");
				scenarioFilesPanel.removeFile("DRT Vehicle Stats (" + name + ")");
				scenarioFilesPanel.removeFile("DRT Customer Stats (" + name + ")");
			}
		}
		reg.clear();
		// The DRT selection and the painter's bitmap cache are cleared so nothing removed stays
		// selected or drawn.
		networkPanel.getSelectionModel().clearDrtSelection();
		networkPanel.getPainter().clearDrtLayerBitmapCache();
		if (drtDialog != null) {
			drtDialog.dispose();
			drtDialog = null;
		}
		infoTextArea.append("\nAll DRT CSV data deleted.");
		onDrtDataChanged();
	}
	
	 

	private JPanel createDrtLegsControlPanel(Layer.LayerKey key) {
		DrtDataRegistry.DrtMode layer = networkPanel.getDrtCsvLayerById(key.subId());
		// Returns null when the key's sub-id names no current layer, and no row is built.
		if (layer == null) return null;
		JButton visBtn = createLayerVisibilityButton(
				"Show or hide the raw DRT legs of '" + layer.getName() + "'",
				layer.isVisible(DrtDataRegistry.DrtLayerKind.LEGS),
				v -> {
					layer.setVisible(DrtDataRegistry.DrtLayerKind.LEGS, v);
					// Hiding the legs also clears the DRT selection, so no hidden leg stays
					// selected.
					if (!v) networkPanel.getSelectionModel().clearDrtSelection();
					networkPanel.getPainter().invalidateDrtLayersCache();
					setControlsEnabled(editNetworkHasData());
				});
		// The cache is invalidated once the styler dialog returns, so style changes made there are
		// drawn.
		JComponent styleBtn = createStyleButton(e -> {
			new StylerDialogTripLegCSV(this, layer.getLegStyler(),
					networkPanel, StyleRule.ElementType.DRT_LEG).setVisible(true);
			networkPanel.getPainter().invalidateDrtLayersCache(); 
		});
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		right.add(createDrtZoningConfigButton(layer));
		right.add(styleBtn);

		JPanel top = new JPanel(new BorderLayout());
		top.add(visBtn, BorderLayout.WEST);
		top.add(right, BorderLayout.EAST);

		// Slider 1 to 100 stands for a width scale of 0.1 to 10.0 in tenths. Example: scale 1.5
		// starts at 15, and moving to 23 sets 2.3. The int cast truncates rather than rounds.
		JSlider widthSlider = UIUtils.clampedSlider(
				1, 100, (int) (layer.getLegWidthScale() * 10));
		widthSlider.setBorder(BorderFactory.createTitledBorder("Width"));
		widthSlider.addChangeListener(e -> {
			layer.setLegWidthScale(widthSlider.getValue() / 10f);
			networkPanel.getPainter().invalidateDrtLayersCache();
		});
		// The value editor uses the same factor of 10 as the change listener.
		SliderValueEditor.installScaled(widthSlider, "Width", 10.0);
		// Registered by layer id, replacing the slider from any earlier build of this row.
		drtLegWidthSliders.put(layer.getLayerId(), widthSlider);

		JPanel cp = createReorderableLayerPanel(
				key, Layer.rowLabel(Layer.LayerType.DRT_LEGS.toString(), layer.getName(), isOnlyDrtCsvLayer()), top, widthSlider);
		installDrtCsvLayerContextMenu(cp, layer);
		return cp;
	}
	 
	private JPanel createDrtZoneControlPanel(Layer.LayerKey key) {
		DrtDataRegistry.DrtMode layer = networkPanel.getDrtCsvLayerById(key.subId());
		if (layer == null) return null;
		JButton visBtn = createLayerVisibilityButton(
				"Show or hide the DRT zones of '" + layer.getName() + "'",
				layer.isVisible(DrtDataRegistry.DrtLayerKind.ZONES),
				v -> {
					layer.setVisible(DrtDataRegistry.DrtLayerKind.ZONES, v);
					if (!v) networkPanel.getSelectionModel().clearDrtSelection();
					networkPanel.getPainter().invalidateDrtLayersCache();
					setControlsEnabled(editNetworkHasData());
				});
		JSlider opacitySlider = UIUtils.clampedSlider(
				0, 100, (int) (layer.getZoneTransparency() * 100));
		opacitySlider.setPreferredSize(new Dimension(80, 20));
		opacitySlider.addChangeListener(e -> {
			layer.setZoneTransparency(opacitySlider.getValue() / 100f);
			networkPanel.getPainter().invalidateDrtLayersCache();
		});
		// A factor of 1.0, so the editor uses the slider's own 0 to 100 values.
		SliderValueEditor.installScaled(opacitySlider, "Opacity (%)", 1.0);
		drtZoneOpacitySliders.put(layer.getLayerId(), opacitySlider);
		JPanel sliderPanel = new JPanel(new BorderLayout());
		sliderPanel.add(new JLabel("Opacity:"), BorderLayout.WEST);
		sliderPanel.add(opacitySlider, BorderLayout.CENTER);

		JComponent styleBtn = createStyleButton(e -> {
			new StylerDialogTripLegCSV(this, layer.getZoneStyler(),
					networkPanel, StyleRule.ElementType.DRT_ZONE).setVisible(true);
			networkPanel.getPainter().invalidateDrtLayersCache();
		});
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		right.add(createDrtZoningConfigButton(layer));
		right.add(styleBtn);

		JPanel top = new JPanel(new BorderLayout());
		top.add(visBtn, BorderLayout.WEST);
		top.add(right, BorderLayout.EAST);

		JPanel cp = createReorderableLayerPanel(
				key, Layer.rowLabel(Layer.LayerType.DRT_LEG_ZONES.toString(), layer.getName(), isOnlyDrtCsvLayer()), top, sliderPanel);
		installDrtCsvLayerContextMenu(cp, layer);
		return cp;
	}

}
