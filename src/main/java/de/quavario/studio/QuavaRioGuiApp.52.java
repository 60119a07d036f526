/*
 * Loads and saves public-transit data for the main window: MATSim-style transit schedules and
 * vehicle files go into schedule layers of the network panel, and vehicles can be exported per
 * layer. Every load is queued through the load gate and split in two. A SwingWorker reads the
 * files off the event thread, and its done() method changes the layer on the event thread. Before
 * the edit an undo step is recorded, and afterwards the scenario file table and layer controls are
 * refreshed. A layer created just for an import is removed again if that import fails or is
 * cancelled. Multi-file loads chain one pair after another through completion callbacks.
 */
package de.quavario.studio;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.studio.transit.EditorDialogTransitVehicles;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main application frame; it also receives selection events from the network panel as its
 * SelectionListener.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	private ScenarioFilesPanel scenarioFilesPanel;
	private EditorDialogTransitVehicles transitVehiclesDialog = null;
	private QuavaRioPanel networkPanel;
	// --- Application State ---
	private Network network;
	/**
	 * Re-read from the panel whenever the edit layer changes here, so it keeps pointing at the
	 * panel's current edit layer.
	 */
	private TransitManager transitManager; // The TM currently targeted for editing
	private JTextArea infoTextArea;
	/**
	 * The load scheduler that file load actions run through; its status messages go to the info area.
	 */
	final LoadGate loadGate = new LoadGate(msg -> {
		// The gate is built in a field initializer, which runs before the text area can be
		// assigned, so any message that arrives earlier is dropped.
		if (infoTextArea != null) {
			infoTextArea.append(msg);
		}
	});

	private UndoRedoManager undoRedoManager;

	/**
	 * Where freshly-loaded transit data should go: the target layer, whether it was just
	 * created (and thus must be discarded again if the import fails), and whether the schedule
	 * is merged into the layer instead of replacing its content.
	 */
	private record TransitLoadTarget(TransitManager layer, boolean freshlyCreated, boolean merge) {}

	/**
	 * Worker for {@link #loadTransitFilesSequentially}: loads the pair at {@code index} into the
	 * empty edit layer or into a new layer named after the schedule file, then continues with
	 * the next pair.
	 */
	private void loadTransitFilesSequentiallyNow(List<File> scheduleFiles, List<File> vehiclesFiles,
			int index, boolean contentReplace, Runnable onComplete) {
		// Ends the chain once every pair is done; an empty schedule list runs onComplete at once,
		// and it runs only once, at the end.
		if (index >= scheduleFiles.size()) {
			if (onComplete != null) {
				onComplete.run();
			}
			return;
		}
		File schedule = scheduleFiles.get(index);
		// vehiclesFiles must be at least as long as scheduleFiles and may hold null entries, as
		// returned by pairTransitVehicles.
		File vehicles = vehiclesFiles.get(index);
		// Passed as the completion callback of loadTransitInto, which always schedules it from
		// done()'s finally block, so the next pair starts only after this one has succeeded,
		// failed or been cancelled.
		Runnable next = () -> loadTransitFilesSequentially(scheduleFiles, vehiclesFiles, index + 1,
				contentReplace, onComplete);

		TransitLoadTarget target;
		TransitManager editTarget = networkPanel.getEditTransitLayer();
		if (editTarget != null && !editTarget.hasData() && !networkPanel.hasAnyTransitData()) {
			// an empty edit layer takes the first file instead of spawning a new layer
			String schedName = transitLayerNameFor(schedule);
			if (schedName != null && !schedName.isBlank()) {
				editTarget.setName(schedName);
			}
			target = new TransitLoadTarget(editTarget, false, false);
		} else {
		// Any other case gets a new layer, which becomes the edit layer and is marked freshly
		// created so a failed import removes it again.
		TransitManager fresh = networkPanel.addTransitLayer(transitLayerNameFor(schedule), network);
		fresh.setDrawStops(true);
		fresh.setDrawTransitLines(true);
		networkPanel.setEditTransitLayer(fresh);
		transitManager = fresh;
		// The layer keys are synced right after the edit layer changes, before any data arrives.
		syncTransitLayerKeys();
		target = new TransitLoadTarget(fresh, true, false);
		}
		loadTransitInto(schedule, vehicles, target, next);
	}

	/**
	 * Pairs each selected schedule file with a vehicle file (or {@code null}): first by bundle
	 * key, then by replacing "schedule" with "vehicles" in the name.
	 */
	private static List<File> pairTransitVehicles(List<File> scheduleFiles, List<File> vehicleFiles) {
		// Returns one entry per schedule, in the same order, holding null where no vehicles file
		// fits; matching works on a copy of the vehicle list, so the caller's list is untouched.
		List<File> paired = new ArrayList<>();
		List<File> pool = new ArrayList<>(vehicleFiles);
		for (File schedule : scheduleFiles) {
			File match = null;
			String key = bundleLayerKey(schedule.getName(), "transitschedule");
			for (File vehicle : pool) {
				String vKey = bundleLayerKey(vehicle.getName(), "transitvehicles");
				// A schedule without the type prefix has a null key and never matches by key, even
				// against a vehicles file whose key is also null.
				if (key != null && key.equals(vKey)) {
					match = vehicle;
					break;
				}
			}
			if (match == null) {
				// Case-insensitive fallback that replaces every "schedule" in the name, e.g.
				// "lineschedule.xml" looks for "linevehicles.xml".
				String viaReplace = schedule.getName().toLowerCase().replace("schedule", "vehicles");
				for (File vehicle : pool) {
					if (vehicle.getName().toLowerCase().equals(viaReplace)) {
						match = vehicle;
						break;
					}
				}
			}
			// With several schedules an unmatched one stays null rather than taking an arbitrary
			// leftover file.
			if (match == null && scheduleFiles.size() == 1 && !pool.isEmpty()) {
				// a lone schedule takes the first vehicle file even if its name does not match
				match = pool.get(0);
			}
			if (match != null) {
				// Each vehicles file is used at most once, so a later schedule cannot claim one
				// already paired.
				pool.remove(match);
			}
			paired.add(match);
		}
		return paired;
	}

	/** The layer identity a bundle-named MATSim file carries: transitschedule.x.xml.gz &rarr; ".x". */
	private static String bundleLayerKey(String fileName, String typeWord) {
		// Only the first matching suffix is removed, and ".xml.gz" is tried before ".gz"; for
		// example "transitSchedule.north.xml.gz" becomes "transitschedule.north", giving the key
		// ".north".
		String n = fileName.toLowerCase();
		for (String ext : new String[]{ ".xml.gz", ".gz", ".xml" }) {
			if (n.endsWith(ext)) {
				n = n.substring(0, n.length() - ext.length());
				break;
			}
		}
		// An exact type-word name such as "transitschedule.xml" gives "", so it pairs with
		// "transitvehicles.xml", which also gives ""; a name without the prefix gives null.
		return n.startsWith(typeWord) ? n.substring(typeWord.length()) : null;
	}

	/**
	 * Asks which transit schedule layer the loaded vehicles belong to. With a single transit
	 * layer, or when not interactive, the edit layer is used; from a background thread the dialog
	 * is shown on the EDT. A cancelled dialog returns {@code null}.
	 */
	private TransitManager askForTransitVehiclesTargetLayer(File vehiclesFile) {
		List<TransitManager> transitLayers = networkPanel.getTransitLayers();
		if (transitLayers.size() <= 1 || !isInteractive()) {
			// With no layers at all this can be null, which the caller treats the same as a
			// cancelled dialog.
			return networkPanel.getEditTransitLayer();
		}
		// One-element array, because the lambda cannot assign a local variable.
		final TransitManager[] result = new TransitManager[1];
		Runnable showDialog = () -> result[0] = (TransitManager) JOptionPane.showInputDialog(
				this,
				"Which transit schedule do the vehicles in '" + vehiclesFile.getName() + "' belong to?",
				"Load Transit Vehicles", JOptionPane.QUESTION_MESSAGE, null, transitLayers.toArray(),
				networkPanel.getEditTransitLayer());
		if (SwingUtilities.isEventDispatchThread()) {
			showDialog.run();
		} else {
			try {
				// Blocks the worker thread until the dialog closes; any interruption or failure in
				// the dialog counts as a cancel.
				SwingUtilities.invokeAndWait(showDialog);
			} catch (Exception e) {
				return null;
			}
		}
		// Stays null when the user cancels or closes the input dialog.
		return result[0];
	}

	/**
	 * Discards the half-imported layer after a failed or cancelled load, but only if that same
	 * load created it: an existing layer is left in place.
	 */
	private void discardFreshTransitLayer(TransitManager layer, boolean freshlyCreated) {
		if (!freshlyCreated || layer == null) {
			return;
		}
		networkPanel.removeTransitLayer(layer);
		// The removed layer may have been the edit layer, so the field is re-read from the panel
		// before keys and controls are rebuilt.
		transitManager = networkPanel.getEditTransitLayer();
		syncTransitLayerKeys();
		rebuildLayerControls();
		networkPanel.repaint();
	}

	/**
	 * Loads a transit schedule and optional vehicles file through the load gate. Without network
	 * data and with {@code clearPreviousDataInTM}, the user is offered to reconstruct a network
	 * from the schedule first; then the target transit layer is chosen.
	 */
	public void loadScheduleAndVehicles(File scheduleFile, File vehicleFile, boolean clearPreviousDataInTM, Runnable onComplete) {
		// Only queues the work: the actual load runs once the gate lets a TRANSIT load proceed.
		loadGate.run(LoadGate.Kind.TRANSIT, "Schedule " + scheduleFile.getName(),
				() -> loadScheduleAndVehiclesNow(scheduleFile, vehicleFile, clearPreviousDataInTM, onComplete));
	}

	private void loadScheduleAndVehiclesNow(File scheduleFile, File vehicleFile, boolean clearPreviousDataInTM, Runnable onComplete) {

		// 1. Without network data, optionally reconstruct a network from the schedule first
		if (!editNetworkHasData() && clearPreviousDataInTM) {
			// The retry runnable re-enters this method, which then finds network data and passes
			// this step; the result consumer only forwards to onComplete.
			if (askToReconstructNetwork(1)) {
				// Chain: create the network, then retry the loading step
				reconstructNetworkForSchedule(scheduleFile,
						() -> loadScheduleAndVehiclesNow(scheduleFile, vehicleFile, clearPreviousDataInTM, onComplete),
						success -> { if (onComplete != null) onComplete.run(); });
			} else if (onComplete != null) {
				onComplete.run();
			}
			// Each path through this branch ends here, so onComplete fires at most once per call.
			return;
		}

		// 2. Identify target layer for the operation (including "New Layer…")
		TransitLoadTarget target = askForTransitTargetLayer(scheduleFile);
		// A null target means the layer choice was cancelled; nothing has been changed yet.
		if (target == null) {
			infoTextArea.append("\nTransit loading cancelled.");
			if (onComplete != null) onComplete.run();
			return;
		}
		loadTransitInto(scheduleFile, vehicleFile, target, onComplete);
	}

	/** Loads schedule+vehicles into an already-resolved target (the core of the transit load flow). */
	private void loadTransitInto(File scheduleFile, File vehicleFile, TransitLoadTarget target, Runnable onComplete) {
		TransitManager targetLayer = target.layer();
		boolean freshlyCreated = target.freshlyCreated();
		boolean mergeMode = target.merge();
		// the schedule's file name becomes the layer name unless the layer already has a
		// custom name
		if (!mergeMode) {
			// Merge mode keeps the layer's name, since merged content does not replace what the
			// name stood for.
			adoptFileNameIfAutoNamed(targetLayer.getName(), targetLayer::setName,
					() -> transitLayerNameFor(scheduleFile, targetLayer));
		}

		infoTextArea.append("\n\nLoading transit schedule: " + scheduleFile.getName()
				+ (vehicleFile != null ? " and vehicles: " + vehicleFile.getName() : "")
				+ " into layer '" + targetLayer.getName() + "'... \n");

		// A loaded schedule replaces the layer's current content, so give the whole load
		// one revertible undo step for a pre-existing layer. A freshly created layer is
		// covered by its layer-added undo step.
		if (!freshlyCreated && !mergeMode && undoRedoManager != null) {
			// Taken before the worker starts, so the snapshot holds the layer content from before
			// the load.
			undoRedoManager.recordTransitLayerStateBeforeEdit(targetLayer,
					"Load " + scheduleFile.getName()
							+ (vehicleFile != null ? " and " + vehicleFile.getName() : "")
							+ " into schedule layer “" + targetLayer.getName() + "”");
		}

		// Background Thread Execution
		final TransitManager.ReadSchedule[] readSchedule = new TransitManager.ReadSchedule[1];
		// These arrays hand the read results from the worker thread to done(); they are read only
		// after get() has confirmed the background work finished normally.
		final PtSchedule[] toMerge = new PtSchedule[1];
		final Vehicles[] readVehicles = new Vehicles[1];

		SwingWorker<Void, String> transitLoader = new SwingWorker<>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Phase 1: reading. Merging reads into a scratch schedule only, so a corrupt file
				// cannot half-mutate the target layer before we know the whole read succeeded.
				if (mergeMode) {
					// The merge read uses the target layer only to resolve the file's declared CRS
					// through the panel's CRS service; the layer's content is not changed here.
					toMerge[0] = targetLayer.readScheduleToMerge(scheduleFile,
							line -> publish(line),
							msg -> true,
							declared -> networkPanel.getCrsService().incoming(declared, targetLayer));
				} else {
					readSchedule[0] = TransitManager.readTransitSchedule(scheduleFile,
							line -> publish(line));
				}
				// A cancel after the schedule read skips the vehicles read; done() then takes the
				// cancel branch.
				if (isCancelled()) return null;
				if (vehicleFile != null) {
					readVehicles[0] = TransitManager.readVehicles(vehicleFile,
							line -> publish(line));
				}
				return null;
			}

			@Override
			protected void process(List<String> chunks) {
				for (String msg : chunks) {
					infoTextArea.append(msg + "\n");
				}
			}

			@Override
			protected void done() {
				try {
					// Nothing has been applied to the layer at this point, so only a freshly
					// created layer needs removing.
					if (isCancelled()) {
						infoTextArea.append("\nTransit loading was cancelled by the user.");
						// a fresh layer from a cancelled import is just empty clutter
						discardFreshTransitLayer(targetLayer, freshlyCreated);
						JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
								"Transit loading has been cancelled.", "Cancelled",
								JOptionPane.WARNING_MESSAGE);
						return;
					}

					get(); // rethrow reading errors before mutating anything

					// Phase 2: mutate the layer (EDT) only after every file read cleanly
					if (mergeMode) {
						// Merge messages are appended straight to the info area; this is safe
						// because done() runs on the event thread.
						targetLayer.mergeReadSchedule(toMerge[0], QuavaRioGuiApp.this.infoTextArea::append, false);
					} else {
						targetLayer.adoptTransitSchedule(readSchedule[0], false);
					}
					if (readVehicles[0] != null) {
						targetLayer.adoptVehicles(readVehicles[0]);
					}

					// bind the layer to the network via the links its schedule references
					bindTransitLayerToNetwork(targetLayer, referencedTransitLinkIds(targetLayer));
					// The layer's CRS is marked as loaded only when the schedule replaced the
					// layer's content, not when it was merged in.
					if (!mergeMode) {
						// only a loaded (not merged) schedule marks the layer's CRS as loaded
						targetLayer.layerCrs().markLoaded(true);
					}
					// validation against the bound network only runs interactively
					if (QuavaRioGuiApp.isInteractive()) {
						targetLayer.validateAgainstBoundNetwork();
					}

					// A fresh layer's undo step is recorded only after a clean import, so a failed
					// import leaves no step pointing at a layer that was discarded.
					if (freshlyCreated && undoRedoManager != null) {
						undoRedoManager.recordTransitLayerAdded(targetLayer);
					}
					// The source file is set before the keys are synced, because the file-table
					// entry is derived from it.
					targetLayer.setSourceFile(scheduleFile);
					syncTransitLayerKeys(); // file-table entry now tracks this source file
					networkPanel.onDataChanged();
					// The file-table entry names come from the layer, so the entries follow the
					// layer's name after the adoption above.
					scenarioFilesPanel.setFile(transitFileEntryName(targetLayer), scheduleFile);
					if (vehicleFile != null) {
						scenarioFilesPanel.setFile(transitVehiclesEntryName(targetLayer), vehicleFile);
					}

					infoTextArea.append("\n -> Transit Schedule '" + targetLayer.getName() + "': "
							+ targetLayer.getTransitSchedule().getFacilities().size() + " stops, "
							+ targetLayer.getTransitSchedule().getPtLines().size() + " lines.");
					infoTextArea.append("\n -> Transit Vehicles: "
							+ targetLayer.getVehicles().getVehicles().size() + " vehicles, "
							+ targetLayer.getVehicles().getVehicleTypes().size() + " types.\n");

				} catch (CancellationException e) {
					// already handled by the cancel branch
				} catch (Exception e) {
					// Read errors surface from get() wrapped in an ExecutionException; the freshly
					// created layer is dropped, while a pre-existing layer was never touched.
					e.printStackTrace();
					discardFreshTransitLayer(targetLayer, freshlyCreated);
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error loading schedule/vehicles: " + e.getMessage(),
							"Load Error", JOptionPane.ERROR_MESSAGE);
					infoTextArea.append("Error loading schedule/vehicles.");
				} finally {
					// The finally block runs on every path, including the early return after a
					// cancel, so controls and repaint are always restored.
					rebuildLayerControls(); // populate table columns BEFORE enabling buttons
					setControlsEnabled(editNetworkHasData()); // controls are enabled after loading background data
					networkPanel.repaint();
					if (onComplete != null) {
						// Deferred with invokeLater, so the next queued step starts only after
						// done() has fully returned.
						SwingUtilities.invokeLater(onComplete);
					}
				}
			}
		};

		// The worker is registered with the load gate before it starts, and the progress dialog,
		// built around the worker so it can cancel it, is shown last.
		JDialog progressDialog = createCancellableProgressDialog(
				"Loading Transit Data", "Loading transit files...", transitLoader);
		loadGate.track(transitLoader);
		transitLoader.execute();
		progressDialog.setVisible(true);
	}

	private void loadVehiclesFromFileDialog() {
		// Checked before the file chooser opens, so the user is not asked for a file that could
		// not be loaded.
		if (network == null) {
			JOptionPane.showMessageDialog(this, "Application not ready. Load or create a network first.",
					"Load Vehicles Error", JOptionPane.WARNING_MESSAGE);
			return;
		}

		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Load MATSim Transit Vehicles File");
		fc.setFileFilter(new FileNameExtensionFilter("Vehicles Files (*.xml, *.xml.gz)", "xml", "gz"));
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// The cast picks the Consumer overload; a bare null would be ambiguous between the
			// Runnable and Consumer versions.
			loadVehiclesFile(fc.getSelectedFile(), (Consumer<Boolean>) null);
		}
	}

	public void loadVehiclesFile(File vehicleFile, Runnable onComplete) {
		// Adapts a Runnable callback by ignoring the success flag; a null callback stays null.
		loadVehiclesFile(vehicleFile, onComplete == null ? null : ok -> onComplete.run());
	}

	/**
	 * The completion callback additionally reports whether the vehicles were loaded.
	 */
	public void loadVehiclesFile(File vehicleFile, Consumer<Boolean> onComplete) {
		// Queued on the same TRANSIT gate as schedule loads, so vehicles never load while a
		// schedule load for the same layers is still running.
		loadGate.run(LoadGate.Kind.TRANSIT, "Transit vehicles " + vehicleFile.getName(),
				() -> loadVehiclesFileNow(vehicleFile, onComplete));
	}

	private void loadVehiclesFileNow(File vehicleFile, Consumer<Boolean> onComplete) {
		if (network == null) {
			JOptionPane.showMessageDialog(this, "Application context not ready. Load or create a network first.",
					"Network Required", JOptionPane.WARNING_MESSAGE);
			if (onComplete != null) {
				onComplete.accept(false);
			}
			return;
		}

		// Match the vehicles to a schedule layer BEFORE asking the merge/replace question, so the
		// question refers to the layer it is actually about.
		TransitManager layer = askForTransitVehiclesTargetLayer(vehicleFile);
		// A null layer can come from a cancelled dialog, an interrupted dialog, or a panel without
		// an edit layer.
		if (layer == null) {
			infoTextArea.append("\nVehicle loading cancelled.");
			if (onComplete != null) {
				onComplete.accept(false);
			}
			return;
		}

		// 0 = merge, 1 = replace
		final int option;
		// Without existing vehicles, or when the only layer is being replaced, no question is
		// asked and the load always replaces.
		if (layer.getVehicles() == null || layer.getVehicles().getVehicles().isEmpty()
				|| agentReplacesTheOnlyLayer(networkPanel.getTransitLayers().size())) {
			// no existing definitions to collide with, or the only layer being replaced outright
			option = 1;
		} else {

			// Layout with GridLayout for simplicity
			JPanel mainPanel = new JPanel(new GridLayout(0, 1, 5, 5));
			mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			mainPanel.add(new JLabel("Schedule '" + layer.getName() + "' already has vehicle definitions. How to proceed?"));


			JRadioButton mergeRadio = new JRadioButton("Merge with existing vehicles");
			JRadioButton replaceRadio = new JRadioButton("Replace existing vehicles", true); // Default option

			ButtonGroup choiceGroup = new ButtonGroup();
			choiceGroup.add(mergeRadio);
			choiceGroup.add(replaceRadio);

			// ID Prefix Panel
			JTextField prefixField = new JTextField();
			JPanel prefixPanel = new JPanel(new BorderLayout(5, 0));
			JLabel prefixLabel = new JLabel("ID Prefix for new elements (optional):");
			prefixPanel.add(prefixLabel, BorderLayout.WEST);
			prefixPanel.add(prefixField, BorderLayout.CENTER);

			// Dynamic Panel Activation
			prefixLabel.setEnabled(false);
			// Starts disabled to match the preselected Replace option; the two listeners toggle it
			// together with the radio choice.
			prefixField.setEnabled(false);

			mergeRadio.addActionListener(e -> {
				prefixLabel.setEnabled(true);
				prefixField.setEnabled(true);
			});
			replaceRadio.addActionListener(e -> {
				prefixLabel.setEnabled(false);
				prefixField.setEnabled(false);
			});


			// Add components to the main panel
			mainPanel.add(mergeRadio);
			mainPanel.add(replaceRadio);
			mainPanel.add(prefixPanel);

			// Display the combined dialog
			int result = JOptionPane.showConfirmDialog(
					this,
					mainPanel,
					"Load Vehicles Option",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);

			// Cancelling here happens before any undo step or worker exists, so the layer stays
			// untouched.
			if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
				if (onComplete != null) onComplete.accept(false);
				return;
			}

			// Map dialog choice to the option value
			option = mergeRadio.isSelected() ? 0 : 1;
		}
		final int finalChoice = option;
		final String operationVerb = (finalChoice == 0) ? "Merging" : "Loading";

		infoTextArea.append("\n" + operationVerb + " vehicles: " + vehicleFile.getName() + " into schedule '" + layer.getName() + "'...");
		// one revertible state step per schedule layer (the vehicles ride on the same layer).
		if (undoRedoManager != null) {
			undoRedoManager.recordVehiclesStateBeforeEdit(layer,
					"Load " + vehicleFile.getName() + " into schedule layer “" + layer.getName() + "”");
		}

		// A one-element array so the anonymous worker can set it; it is written in done() and read
		// in the deferred callback, both on the event thread.
		final boolean[] loadSucceeded = {false}; // reported to the completion callback
		SwingWorker<Void, String> vehicleLoader = new SwingWorker<>() {
			@Override
			protected Void doInBackground() throws Exception {
				try {
					// clearExisting is true for REPLACE (finalChoice == 1)
					boolean clearExisting = (finalChoice == 1);

					// Unlike the schedule load, this changes the layer's vehicles directly on the
					// worker thread rather than in done().
					layer.loadVehicles(
							vehicleFile,
							clearExisting,
							line -> publish(line)
					);

				} catch (Exception e) {
					e.printStackTrace();
					publish("Error during " + operationVerb.toLowerCase() + ": " + e.getMessage());
					// Rethrown so get() in done() fails and the error dialog is shown.
					throw e;
				}
				return null;
			}

			@Override
			protected void process(List<String> chunks) {
				for (String msg : chunks) {
					infoTextArea.append(msg + "\n");
				}
			}

			@Override
			protected void done() {
				try {
					// A cancelled load reports false to the callback, because loadSucceeded is
					// still unset.
					if (isCancelled()) {
						infoTextArea.append("\nVehicle " + operationVerb.toLowerCase() + " cancelled.");
						return;
					}
					get(); // Check for exceptions

					networkPanel.onDataChanged();
					if (transitVehiclesDialog != null) {
						// Points an already open vehicles editor at this layer so it shows the new
						// data.
						transitVehiclesDialog.showLayer(layer); // New or updated layer
					}
					infoTextArea.append("\nVehicles: " + layer.getVehicles().getVehicles().size() + " vehicles, "
							+ layer.getVehicles().getVehicleTypes().size() + " types.");
					// Remember which file holds the loaded vehicles of this schedule layer
					scenarioFilesPanel.setFile(transitVehiclesEntryName(layer), vehicleFile);
					// Set only after every step above succeeded; any exception leaves it false.
					loadSucceeded[0] = true;
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
							"Error " + operationVerb.toLowerCase() + " vehicles: " + e.getMessage(), "Load Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					setControlsEnabled(editNetworkHasData());
					networkPanel.repaint();
					if (onComplete != null) {
						// Deferred like the schedule load, so the callback runs after done() and
						// receives the final success flag.
						SwingUtilities.invokeLater(() -> onComplete.accept(loadSucceeded[0]));
					}
				}
			}
		};

		JDialog progressDialog = createCancellableProgressDialog(
				operationVerb + " Transit Vehicles",
				operationVerb + " " + vehicleFile.getName() + "...",
				vehicleLoader);
		// Registered with the load gate before the worker starts, as in the schedule load.
		loadGate.track(vehicleLoader);
		vehicleLoader.execute();
		progressDialog.setVisible(true);
	}

	private void saveVehiclesToFileDialog() {
		// A cancelled layer choice and a layer without vehicles both end in the same warning.
		TransitManager layer = chooseTransitLayer("Export the transit vehicles of which schedule?",
				"Export Transit Vehicles", true);
		if (layer == null || layer.getVehicles() == null || layer.getVehicles().getVehicles().isEmpty()) {
			JOptionPane.showMessageDialog(this,
					"No transit vehicle data to save. Add routes with departures or load/edit vehicles first.",
					"Save Error", JOptionPane.WARNING_MESSAGE);
			return;
		}

		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Save MATSim Transit Vehicles of '" + layer.getName() + "' As...");
		// Suggested name such as "transitVehicles_" followed by the layer name passed through
		// safeFileNamePart.
		fc.setSelectedFile(new File("transitVehicles_" + safeFileNamePart(layer.getName())));
		fc.setFileFilter(new FileNameExtensionFilter("Vehicles GZipped XML (*.xml.gz)", "xml.gz", "gz"));
		fc.addChoosableFileFilter(new FileNameExtensionFilter("Vehicles XML (*.xml)", "xml"));

		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fc.getSelectedFile();
			// The overwrite check uses the path after the extension is added, so it tests the file
			// that will actually be written.
			String path = ensureFileExtension(selectedFile.getAbsolutePath(), fc);
			File fileToCheck = new File(path);
			if (fileToCheck.exists()) {
				int result = JOptionPane.showConfirmDialog(this,
						"The file \"" + fileToCheck.getName() + "\" already exists.\nDo you want to overwrite it?",
						"Confirm Overwrite",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (result != JOptionPane.YES_OPTION) return;
			}
			// The save runs synchronously on the event thread, with no worker or load gate
			// involved.
			layer.saveVehicles(new File(path));
			JOptionPane.showMessageDialog(this, "Transit vehicles of '" + layer.getName() + "' saved to:\n" + path,
					"Save Successful", JOptionPane.INFORMATION_MESSAGE);
		}
	}


}
