/*
 * Swing main-window logic for DRT stops layers and the DRT vehicle fleets. For each stops layer it
 * builds a control row with visibility, an edit-target toggle, style, ID search, a size slider and
 * a context menu. It also handles creating, renaming, removing and exporting layers, loading
 * vehicles in the background through loadGate, and saving fleets to a directory. networkPanel owns
 * the layers and the current edit target, and drtStopsManager is kept pointing at that target.
 * Every structural change disposes the cached stops dialog and ends by resyncing layer keys,
 * rebuilding controls, recomputing control enablement and repainting.
 */
package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drt.EditorDialogDrtStops;
import de.quavario.studio.drt.EditorDialogDrtVehicles;
import de.quavario.studio.style.StylerDialogStop;

import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
	private ScenarioFilesPanel scenarioFilesPanel;

	/**
	 * Size sliders keyed by layer id, in insertion order. A rebuilt row replaces its layer's entry
	 * under the same key, and removing a layer deletes its entry.
	 */
	private final Map<String, JSlider> drtStopSizeSliders = new LinkedHashMap<>();

	/**
	 * Cached editor dialogs, where null means none is open. They are disposed and nulled whenever
	 * layers or vehicles change, so the next one opened is built against the current state.
	 */
	private EditorDialogDrtStops drtStopsDialog = null;
	private EditorDialogDrtVehicles drtVehiclesDialog = null;

	private QuavaRioPanel networkPanel;
	private DrtVehiclesManager drtVehiclesManager = new DrtVehiclesManager();
	/**
	 * Kept equal to the panel's edit-target layer whenever a layer is created or removed.
	 */
	private DrtStopsManager drtStopsManager;

	private JTextArea infoTextArea;

	private javax.swing.ImageIcon editTargetIcon;
	private javax.swing.ImageIcon editTargetInactiveIcon;

	// Serializes file loads; its messages go to the info area once that exists.
	final LoadGate loadGate = new LoadGate(msg -> {
		if (infoTextArea != null) {
			infoTextArea.append(msg);
		}
	});

	private UndoRedoManager undoRedoManager;

	/**
	 * Creates the control panel for a DRT stops layer.
	 */
	private JPanel createDrtStopControlsPanel(Layer.LayerKey layerKey) {
		// Returns null when no layer matches the key's subId, so callers must cope with a missing
		// row.
		DrtStopsManager drtStopsLayer = networkPanel.getDrtStopsLayerById(layerKey.subId());
		if (drtStopsLayer == null) return null;

		// Visibility button.
		final JButton showStopsButton = createLayerVisibilityButton(
				"Toggle " + drtStopsLayer.getName(), drtStopsLayer.isVisible(), isVisible -> {
			drtStopsLayer.setVisible(isVisible);
			networkPanel.repaint();
			setControlsEnabled(editNetworkHasData());
		});

		// Edit-target toggle, shown only with more than one DRT stops layer.
		JButton editTargetBtn = null;
		// With a single layer no toggle is built. Otherwise the tooltip and icon are fixed here
		// from whether this layer is the current edit target.
		if (networkPanel.getDrtStopsLayers().size() > 1) {
			boolean isEditTarget = (networkPanel.getEditDrtStopsLayer() == drtStopsLayer);
			editTargetBtn = createLayerIconToggleButton(isEditTarget
					? "Edit mode is on: DRT stops added or deleted on the map belong to this layer."
					: "Switch edit mode to this layer, so map edits apply to it",
					isEditTarget ? editTargetIcon : editTargetInactiveIcon);
			editTargetBtn.addActionListener(e -> {
				networkPanel.setEditDrtStopsLayer(drtStopsLayer);
				// The whole control area is rebuilt because every row's toggle icon was fixed at
				// creation and must now reflect the new target.
				rebuildLayerControls();
				setControlsEnabled(editNetworkHasData());
			});
		}

		// Style button.
		JComponent styleButton = createStyleButton(e -> {
			// The styler is opened only for layers that hold stops. The repaint runs once
			// setVisible returns, so any style changes show on the map.
			if (drtStopsLayer.hasStops()) {
				StylerDialogStop dialog = new StylerDialogStop(this, drtStopsLayer.getStyler(),
						drtStopsLayer.getDrtSchedule(), networkPanel, true);
				dialog.setVisible(true);
				networkPanel.repaint();
			} else {
				JOptionPane.showMessageDialog(this, "Layer '" + drtStopsLayer.getName() + "' holds no DRT stops.", "Info", JOptionPane.INFORMATION_MESSAGE);
			}
		});

		// Control row: [visibility, (edit target)] ... [Style]
		JPanel topRowPanel = new JPanel(new java.awt.BorderLayout());
		JPanel leftSide = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
		leftSide.setOpaque(false);
		leftSide.add(showStopsButton);
		if (editTargetBtn != null) leftSide.add(editTargetBtn);
		topRowPanel.add(leftSide, java.awt.BorderLayout.WEST);
		topRowPanel.add(styleButton, java.awt.BorderLayout.EAST);

		// Layer-local ID search.
		JTextField searchField = new JTextField(8);
		JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
		findButton.addActionListener(e -> {
			// Input is trimmed and empty input is ignored silently. Lookup is an exact ID match
			// within this layer's schedule only, not across other stops layers.
			String idStr = searchField.getText().trim();
			if (idStr.isEmpty()) return;

			if (!drtStopsLayer.hasStops()) {
				JOptionPane.showMessageDialog(this, "Layer '" + drtStopsLayer.getName() + "' holds no DRT stops.", "Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			PtStopFacility stop = drtStopsLayer.getDrtSchedule().getFacilities().get(Id.createId(idStr, PtStopFacility.class));
			if (stop != null) {
				networkPanel.centerOnAndSelect(stop);
			} else {
				JOptionPane.showMessageDialog(this, "DRT Stop with ID '" + idStr + "' not found in layer '" + drtStopsLayer.getName() + "'.", "Search Result", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		JPanel searchPanel = createLayerSearchPanel(searchField, findButton);

		// Size slider, enabled only while the layer has stops and is visible.
		JSlider sizeSlider = createPowerSlider("DRT Stop Size", 1.0, 25000.0,
				drtStopsLayer.getSize(), 3.0, e -> {
					JSlider source = (JSlider) e.getSource();
					double value = powerSliderValue(source.getValue(), 1.0, 25000.0, 3.0);
					drtStopsLayer.setSize(value);
					networkPanel.repaint();
				});
		// The enabled state is evaluated only when the row is built; later changes to stops or
		// visibility take effect through a row rebuild.
		sizeSlider.setEnabled(drtStopsLayer.hasStops() && drtStopsLayer.isVisible());
		drtStopSizeSliders.put(drtStopsLayer.getLayerId(), sizeSlider);

		// The last rowLabel argument is true when this is the only DRT stops layer.
		JPanel panel = createReorderableLayerPanel(layerKey, Layer.rowLabel(Layer.LayerType.DRT_STOPS.toString(),
				drtStopsLayer.getName(), networkPanel.getDrtStopsLayers().size() <= 1),
				topRowPanel, searchPanel, sizeSlider);

		installDrtStopsLayerContextMenu(panel, drtStopsLayer);
		return panel;
	}

	/**
	 * Installs double-click rename and right-click per-layer options.
	 */
	private void installDrtStopsLayerContextMenu(JPanel layerPanel, DrtStopsManager drtStopsLayer) {
		layerPanel.setToolTipText("DRT stops layer \"" + drtStopsLayer.getName() + "\""
				+ (drtStopsLayer.getSourceFile() != null ? " — " + drtStopsLayer.getSourceFile().getName() : "")
				+ " (double-click to rename, right-click for layer options)");
		java.awt.event.MouseAdapter adapter = new java.awt.event.MouseAdapter() {
			private void maybeShowPopup(java.awt.event.MouseEvent e) {
				// Popup handling is forwarded from both press and release because Swing reports
				// the popup trigger on press on some platforms and on release on others.
				if (!e.isPopupTrigger()) return;

				JPopupMenu popup = new JPopupMenu();

				JMenuItem renameItem = new JMenuItem("Rename Layer...");
				renameItem.addActionListener(ev -> renameDrtStopsLayer(drtStopsLayer));
				popup.add(renameItem);

				JMenuItem loadItem = new JMenuItem("Load DRT Stops File into this Layer...");
				loadItem.addActionListener(ev -> {
					File file = chooseDrtStopsFileToLoad();
					// A cancelled chooser yields null and nothing is loaded; the third argument is
					// passed as null.
					if (file != null) loadDrtStopsFileInto(file, drtStopsLayer, null);
				});
				popup.add(loadItem);

				JMenuItem exportItem = new JMenuItem("Export this Layer...");
				// Disabled for an empty layer, matching the early return in exportDrtStopsLayer.
				exportItem.setEnabled(drtStopsLayer.hasStops());
				exportItem.addActionListener(ev -> exportDrtStopsLayer(drtStopsLayer));
				popup.add(exportItem);

				popup.addSeparator();
				JMenuItem newLayerItem = new JMenuItem("New DRT Stops Layer");
				newLayerItem.addActionListener(ev -> createNewDrtStopsLayer());
				popup.add(newLayerItem);

				JMenuItem removeItem = new JMenuItem("Remove this Layer");
				// Disabled when only one layer exists, matching the guard in removeDrtStopsLayer.
				removeItem.setEnabled(networkPanel.getDrtStopsLayers().size() > 1);
				removeItem.addActionListener(ev -> removeDrtStopsLayer(drtStopsLayer));
				popup.add(removeItem);

				popup.addSeparator();
				addStyleCopyPasteItems(popup, drtStopsStyleKind(), drtStopsLayer);
				addCrsMenuItems(popup, drtStopsLayer);

				showLayerPopup(popup, e);
			}

			@Override
			public void mousePressed(java.awt.event.MouseEvent e) { maybeShowPopup(e); }

			@Override
			public void mouseReleased(java.awt.event.MouseEvent e) { maybeShowPopup(e); }

			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (javax.swing.SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					renameDrtStopsLayer(drtStopsLayer);
				}
			}
		};
		// Flags this row as carrying its own context menu.
		layerPanel.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
		layerPanel.addMouseListener(adapter);
	}

	/**
	 * A cancelled prompt (null) or a blank name leaves the layer unchanged.
	 */
	private void renameDrtStopsLayer(DrtStopsManager drtStopsLayer) {
		String input = askForLayerName(Layer.LayerType.DRT_STOPS.toString(), drtStopsLayer.getName());
		if (input == null) return;
		final String name = input.trim();
		if (name.isEmpty()) return;

		// Names must be unique ignoring case, but the layer itself is skipped, so renaming "Zone"
		// to "zone" on the same layer is allowed.
		for (DrtStopsManager other : networkPanel.getDrtStopsLayers()) {
			if (other != drtStopsLayer && other.getName().equalsIgnoreCase(name)) {
				JOptionPane.showMessageDialog(this, "A DRT stops layer named '" + name + "' already exists.", "Duplicate Name", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// renameUndoably gets the old and new names; its callback receives the name to apply and
		// refreshes everything that displays it.
		renameUndoably(drtStopsLayer.getName(), name, n -> {
			drtStopsLayer.setName(n);
			// The open stops dialog is disposed because it may still show the old layer name.
			if (drtStopsDialog != null) { drtStopsDialog.dispose(); drtStopsDialog = null; }
			rebuildLayerControls();
			networkPanel.repaint();
			infoTextArea.append("\nDRT stops layer renamed to '" + n + "'.");
		});
	}

	/**
	 * Creates a fresh, bound, empty DRT stops layer and makes it the edit target.
	 */
	public void createNewDrtStopsLayer() {
		// The layer is added under the panel's next generated name and bound to a network with no
		// link ids. It is recorded for undo before becoming the edit target, and drtStopsManager
		// is moved to it.
		DrtStopsManager layer = networkPanel.addDrtStopsLayer(networkPanel.nextDrtStopsLayerName());
		layer.setVisible(true);
		bindLayerToNetwork(layer, null);
		if (undoRedoManager != null) undoRedoManager.recordDrtStopsLayerAdded(layer);
		networkPanel.setEditDrtStopsLayer(layer);
		drtStopsManager = layer;

		syncDrtStopsLayerKeys();
		if (drtStopsDialog != null) { drtStopsDialog.dispose(); drtStopsDialog = null; }
		rebuildLayerControls();
		setControlsEnabled(editNetworkHasData());
		networkPanel.repaint();
		infoTextArea.append("\nNew DRT stops layer '" + layer.getName() + "' created and set to edit mode.");
	}

	void removeDrtStopsLayer(DrtStopsManager drtStopsLayer) {
		// At least one stops layer must always remain.
		if (networkPanel.getDrtStopsLayers().size() <= 1) {
			JOptionPane.showMessageDialog(this,
					"The last DRT stops layer cannot be removed. Use DRT > Delete DRT Stops to empty it.",
					"Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// In non-interactive mode the confirmation is skipped and treated as yes.
		int choice = !isInteractive() ? JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(this,
				"Remove DRT stops layer '" + drtStopsLayer.getName() + "' with "
						+ drtStopsLayer.getAllDrtStops().size() + " stop(s)?", "Confirm",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (choice != JOptionPane.YES_OPTION) return;

		// The slider entry is dropped and the removal recorded for undo before the layer leaves
		// the panel. drtStopsManager then follows whatever edit target the panel holds afterwards,
		// and the selection is cleared.
		drtStopSizeSliders.remove(drtStopsLayer.getLayerId());
		if (undoRedoManager != null) undoRedoManager.recordDrtStopsLayerRemoved(drtStopsLayer);
		networkPanel.removeDrtStopsLayer(drtStopsLayer);
		drtStopsManager = networkPanel.getEditDrtStopsLayer();
		networkPanel.getSelectionModel().clearSelection();

		syncDrtStopsLayerKeys();
		if (drtStopsDialog != null) { drtStopsDialog.dispose(); drtStopsDialog = null; }
		rebuildLayerControls();
		setControlsEnabled(editNetworkHasData());
		networkPanel.repaint();
		// The name is still readable because the removed layer object remains referenced here.
		infoTextArea.append("\nDRT stops layer '" + drtStopsLayer.getName() + "' removed.");
	}

	/**
	 * Asks the user for a DRT stops file to load; null when the dialog is cancelled.
	 */
	private File chooseDrtStopsFileToLoad() {
		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Load DRT Stops File");
		// The filter matches on the last extension, so any .gz file as well as .xml is offered.
		fc.setFileFilter(new FileNameExtensionFilter("DRT Stops Files (*.xml, *.xml.gz)", "xml", "gz"));
		return (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) ? fc.getSelectedFile() : null;
	}

	/**
	 * Saves a single DRT stops layer to a file chosen by the user.
	 */
	private void exportDrtStopsLayer(DrtStopsManager layer) {
		if (layer == null || !layer.hasStops()) {
			JOptionPane.showMessageDialog(this, "No DRT stops to export.", "Info", JOptionPane.WARNING_MESSAGE);
			return;
		}

		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Save DRT Stops As...");
		// The default file name replaces every character other than letters, digits, dot,
		// underscore and hyphen with an underscore; for example "Zone A/B" becomes "Zone_A_B".
		fc.setSelectedFile(new File(layer.getName().replaceAll("[^A-Za-z0-9._-]", "_")));
		fc.setFileFilter(new FileNameExtensionFilter("GZipped XML (*.xml.gz)", "xml.gz", "gz"));
		fc.addChoosableFileFilter(new FileNameExtensionFilter("XML (*.xml)", "xml"));

		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
		// The extension is applied before the overwrite check, so the check looks at the name that
		// will actually be written.
		File fileToSave = new File(ensureFileExtension(fc.getSelectedFile().getAbsolutePath(), fc));
		if (fileToSave.exists()) {
			int result = JOptionPane.showConfirmDialog(this,
					"The file \"" + fileToSave.getName() + "\" already exists.\nDo you want to overwrite it?",
					"Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.YES_OPTION) return;
		}

		try {
			// Stops are written in the CRS returned by exportCrs for this layer. Any failure is
			// printed and shown in a dialog, and nothing is rethrown.
			layer.saveStops(fileToSave, exportCrs(layer));
			infoTextArea.append("\nDRT stops layer '" + layer.getName() + "' saved to: " + fileToSave.getAbsolutePath());
			JOptionPane.showMessageDialog(this, "DRT stops saved successfully to:\n" + fileToSave.getName(),
					"Save Successful", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error saving DRT stops: " + e.getMessage(), "Save Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Lets the user pick one of the layers matching {@code requireData} (null after a notice
	 * when there is none, the only one when there is exactly one, otherwise a choice dialog
	 * preselecting the edit target layer).
	 */
	private DrtStopsManager chooseDrtStopsLayer(String message, String title, boolean requireData) {
		// When requireData is set, layers without stops are skipped. The empty-case notice always
		// speaks of exporting, whichever caller asked.
		List<DrtStopsManager> candidates = new ArrayList<>();
		for (DrtStopsManager layer : networkPanel.getDrtStopsLayers()) {
			if (requireData && !layer.hasStops()) continue;
			candidates.add(layer);
		}
		if (candidates.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No DRT stops to export.", "Info", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		if (candidates.size() == 1) return candidates.get(0);
		// The cast holds because the options are the candidates themselves; cancelling the dialog
		// returns null.
		return (DrtStopsManager) JOptionPane.showInputDialog(this, message, title,
				JOptionPane.QUESTION_MESSAGE, null, candidates.toArray(), networkPanel.getEditDrtStopsLayer());
	}

	public void loadDrtVehiclesFile(File vehiclesFile, Runnable onCompletion) {
		// The actual load runs inside loadGate under the DRT_VEHICLES kind, with a label naming
		// the file.
		loadGate.run(LoadGate.Kind.DRT_VEHICLES, "DRT vehicles " + vehiclesFile.getName(),
				() -> loadDrtVehiclesFileNow(vehiclesFile, onCompletion));
	}

	private void loadDrtVehiclesFileNow(File vehiclesFile, Runnable onCompletion) {
		final boolean clearExisting;
		// The add-or-replace prompt appears only when fleets are already loaded; otherwise the
		// file is added without clearing.
		if (drtVehiclesManager != null && !drtVehiclesManager.getFleets().isEmpty()) {
			JPanel dialogPanel = new JPanel(new GridLayout(0, 1, 5, 5));
			dialogPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			dialogPanel.add(new JLabel("DRT fleets are already loaded. How to proceed?"));
			JRadioButton addRadio = new JRadioButton("Add as a new fleet (from filename)", true);
			JRadioButton replaceRadio = new JRadioButton("Replace all existing fleets");
			ButtonGroup group = new ButtonGroup();
			group.add(addRadio);
			group.add(replaceRadio);
			dialogPanel.add(addRadio);
			dialogPanel.add(replaceRadio);

			int result = JOptionPane.showConfirmDialog(this, dialogPanel, "Load DRT Vehicles Option",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Cancelling still runs onCompletion so that a caller chaining loads can continue,
			// even though no worker is started.
			if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
				if (onCompletion != null) onCompletion.run();
				return;
			}
			// Replace was chosen exactly when the add option is not selected.
			clearExisting = !addRadio.isSelected();
		} else {
			clearExisting = false;
		}

		final String operationVerb = clearExisting ? "Loading" : "Adding";
		infoTextArea.append("\n" + operationVerb + " DRT vehicles from: " + vehiclesFile.getName() + "...");

		// A full-state undo snapshot is taken only when existing fleets are replaced; adding a
		// fleet records nothing here.
		if (clearExisting && undoRedoManager != null) {
			undoRedoManager.recordFullStateBeforeEdit("Replace DRT vehicles from " + vehiclesFile.getName());
		}

		final boolean finalClearExisting = clearExisting;
		SwingWorker<Void, String> worker = new SwingWorker<>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Progress text is published from the background thread, and process appends it on
				// the event thread.
				drtVehiclesManager.loadVehicles(vehiclesFile, finalClearExisting, chunk -> publish(chunk));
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
					// The vehicles dialog is disposed first, whether the load succeeded, failed or
					// was cancelled.
					if (drtVehiclesDialog != null) {
						drtVehiclesDialog.dispose();
						drtVehiclesDialog = null;
					}
					// On cancel this returns early, but the finally block still re-enables
					// controls and schedules onCompletion. get() rethrows a background failure,
					// which lands in the catch below.
					if (isCancelled()) return;
					get();

					// Bind the vehicles to a network unless loading already bound them
					// or they were deliberately left unbound.
					if (drtVehiclesManager.getNetworkLayerId() == null
							&& !drtVehiclesManager.isDeliberatelyUnbound()) {
						// Start link ids from the loaded fleets are passed when binding to a
						// network.
						bindLayerToNetwork(drtVehiclesManager, drtVehiclesManager.getAllStartLinkIds());
					}
					// No network is returned while the vehicles are unbound, and link validation
					// is then skipped.
					Network boundNetwork = networkPanel.networkFor(drtVehiclesManager);
					if (boundNetwork != null) {
						drtVehiclesManager.validateAndReportInvalidLinks(boundNetwork, msg -> {
							infoTextArea.append("\n");
							infoTextArea.append("WARNING: " + msg);
						});
					}
					// Sums vehicles over all fleets; fleets of 10 and 5 vehicles give "15 vehicles
					// in 2 fleet(s)".
					long totalVehicles = drtVehiclesManager.getFleets().values().stream()
							.mapToLong(f -> f.getVehicles().getVehicles().size()).sum();
					int fleetCount = drtVehiclesManager.getFleets().size();
					infoTextArea.append("\nDRT Vehicles: " + totalVehicles
							+ " vehicles in " + fleetCount + " fleet(s).");
					if (scenarioFilesPanel != null) {
						scenarioFilesPanel.setFile("DRT Vehicles", vehiclesFile);
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
							"Error " + operationVerb.toLowerCase() + " DRT vehicles: " + e.getMessage(),
							"Load Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					setControlsEnabled(editNetworkHasData());
					if (onCompletion != null) {
						// onCompletion is queued to run after done() has finished, not called
						// inline.
						SwingUtilities.invokeLater(onCompletion);
					}
				}
			}
		};
		// The progress dialog is tied to the worker for cancelling. The worker is tracked by
		// loadGate before it starts, and the dialog is shown last.
		JDialog progressDialog = createCancellableProgressDialog(
				operationVerb + " DRT Vehicles",
				operationVerb + " " + vehiclesFile.getName() + "...",
				worker);
		loadGate.track(worker);
		worker.execute();
		progressDialog.setVisible(true);
	}

	private void saveDrtVehiclesToFileDialog() {
		// An absent or empty fleet map is refused before any chooser appears.
		if (drtVehiclesManager == null || drtVehiclesManager.getFleets().isEmpty()) {
			JOptionPane.showMessageDialog(this, "No DRT fleet data to save.", "Save Error", JOptionPane.WARNING_MESSAGE);
			return;
		}

		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Select Directory to Save DRT Fleet Files...");
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File selectedDirectory = fc.getSelectedFile();

			// Overwrite check for the fleet files in the chosen directory
			boolean proceed = true;
			// Probes names of the form vehicles_<fleetId>.xml.gz in the chosen directory. The
			// first existing one triggers a single prompt, and the loop then stops.
			for (String fleetId : drtVehiclesManager.getFleets().keySet()) {
				File potentialFile = new File(selectedDirectory, "vehicles_" + fleetId + ".xml.gz");
				if (potentialFile.exists()) {
					// In non-interactive mode overwriting is accepted without asking.
					int choice = !isInteractive() ? JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(this,
							"The directory already contains files that may be overwritten (e.g., '" + potentialFile.getName() + "').\nContinue?",
							"Confirm Overwrite", JOptionPane.YES_NO_OPTION);
					if (choice != JOptionPane.YES_OPTION) {
						proceed = false;
					}
					break; // Only need to ask once
				}
			}

			if (proceed) {
				try {
					// All fleets are written to the chosen directory; failures are shown and
					// printed, and nothing is rethrown.
					drtVehiclesManager.saveFleetsToDirectory(selectedDirectory);
					JOptionPane.showMessageDialog(this,
						drtVehiclesManager.getFleets().size() + " DRT fleet(s) saved to:\n" + selectedDirectory.getAbsolutePath(),
						"Save Successful", JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, "Error saving DRT fleets: " + e.getMessage(), "Save Error",
							JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				}
			}
		}
	}
}
