/*
 * Loads XY-time CSV data into layers of the map panel and builds the layer-list rows through which
 * those layers are shown, styled, renamed, reloaded, exported and removed. Every load enters
 * through loadGate.run with a runnable that picks a target layer, gets a load configuration
 * (guessed or from a dialog), then parses the file in a SwingWorker while a progress dialog is
 * shown. The worker's done() runs on the event thread, updates the panel, scenario-files list,
 * undo history and controls, and always ends by scheduling the caller's completion. Batch loading
 * chains files by passing "load the rest" as the completion of the current file. The methods share
 * networkPanel, infoTextArea, xyTimeScaleSliders, xyTimeDialog and undoRedoManager.
 */
package de.quavario.studio;
import de.quavario.studio.style.StylerDialogXyTime;
import de.quavario.studio.xyt.EditorDialogXyTime;
import de.quavario.studio.xyt.XyTimeConfigDialog;
import de.quavario.studio.xyt.XyTimeCsv;
import de.quavario.studio.xyt.XyTimeManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.swing.BorderFactory;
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
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	/** Panel listing the scenario files that were loaded. */
	private ScenarioFilesPanel scenarioFilesPanel;

	/**
	 * Open XY-time editor dialog, or null; it is disposed and cleared after a successful load and
	 * after a layer removal.
	 */
	private EditorDialogXyTime xyTimeDialog = null;

	private QuavaRioPanel networkPanel;
	/**
	 * One point-size slider per XY-time layer, keyed by layer id; an entry is put when a row is
	 * built and removed with its layer.
	 */
	private final java.util.Map<String, JSlider> xyTimeScaleSliders = new java.util.LinkedHashMap<>();
	private JTextArea infoTextArea;

	/** Gate through which file loads run; its messages go to the info text area. */
	final LoadGate loadGate = new LoadGate(msg -> {
		// The null check is needed because this lambda is created during field initialisation,
		// before infoTextArea is assigned; messages sent before then are dropped.
		if (infoTextArea != null) {
			infoTextArea.append(msg);
		}
	});
	private UndoRedoManager undoRedoManager;

	

	private void openVehicleEditorDialog() {
		// Hands the ids currently selected in the panel's selection model to the editor.
		showTransitVehiclesEditorDialog(networkPanel.getSelectionModel().getSelectedVehicleIds());
	}

	public void loadXyTimeFile(File file, Runnable onCompletion) {
		// Only the label and the runnable are handed to the gate; the dialogs and the parsing
		// happen inside loadXyTimeFileNow.
		loadGate.run(LoadGate.Kind.XY_TIME, "XY-time data " + file.getName(),
				() -> loadXyTimeFileNow(file, onCompletion));
	}

	private void loadXyTimeFileNow(File file, Runnable onCompletion) {
		XyTimeLoadTarget target = askForXyTimeTargetLayer(file);
		// A null target means the user cancelled or the question could not be asked; onCompletion
		// still runs so a chained batch moves on.
		if (target == null) {
			infoTextArea.append("\nXY-Time data loading cancelled.");
			if (onCompletion != null) onCompletion.run();
			return;
		}
		loadXyTimeFileInto(file, target.layer(), target.freshlyCreated(), onCompletion);
	}

	/**
	 * Loads several XY-time CSVs one after another without asking for a target layer. Files whose
	 * coordinate columns are recognised simply get added; while no layer holds XY-time data, a file
	 * lands in the empty default layer, everything else becomes a new layer named after the file.
	 * Files with unrecognised columns still fall back to the configuration dialog.
	 */
	public void loadXyTimeFilesAutomatically(java.util.List<File> files, Runnable onCompletion) {
		// The gate label names only the first file; an empty list gets the generic label.
		loadGate.run(LoadGate.Kind.XY_TIME, files.isEmpty() ? "XY-time data" : "XY-time data " + files.get(0).getName(),
				() -> loadXyTimeFilesAutomaticallyNow(files, onCompletion));
	}

	/**
	 * Processes the head of the list and makes the load of the tail its completion, e.g. [a, b, c]
	 * loads a, then re-enters the gate with [b, c], then [c], then [] which finally runs
	 * onCompletion once.
	 */
	private void loadXyTimeFilesAutomaticallyNow(java.util.List<File> files, Runnable onCompletion) {
		if (files.isEmpty()) {
			if (onCompletion != null) onCompletion.run();
			return;
		}
		File file = files.get(0);
		// subList is a view backed by files, so the caller's list must not be structurally changed
		// while the chain runs.
		java.util.List<File> rest = files.subList(1, files.size());
		Runnable next = () -> loadXyTimeFilesAutomatically(rest, onCompletion);
		XyTimeManager.LoadConfig config;
		try {
			config = XyTimeCsv.guessLoadConfig(file);
		} catch (IOException e) {
			infoTextArea.append("\nCould not read '" + file.getName() + "': " + e.getMessage());
			// An unreadable file is reported and skipped; the batch continues with the next file.
			next.run();
			return;
		}
		if (config == null) {
			infoTextArea.append("\nNo coordinate columns recognised in '" + file.getName()
					+ "' - please choose them.");
			// Falls back to the interactive path, with the rest of the batch as its completion so
			// it continues after the dialogs.
			loadXyTimeFile(file, next);
			return;
		}
		XyTimeManager target = null;
		boolean fresh = false;
		// The default layer is reused only while no layer holds data and it is itself empty;
		// otherwise a new layer named after the file is created, made default and marked fresh so
		// a cancel or failure removes it.
		if (!networkPanel.hasAnyXyTimeData()) {
			XyTimeManager empty = networkPanel.getDefaultXyTimeLayer();
			if (empty != null && !empty.hasData()) target = empty;
		}
		if (target == null) {
			target = networkPanel.addXyTimeLayer(xyTimeLayerNameFor(file));
			networkPanel.setDefaultXyTimeLayer(target);
			syncXyTimeLayerKeys();
			fresh = true;
		}
		// The guessed config is passed on, so no configuration dialog is shown.
		loadXyTimeFileInto(file, target, fresh, config, next);
	}

	/** The layer a fresh XY-time CSV should land in, plus whether that layer was just created. */
	private record XyTimeLoadTarget(XyTimeManager layer, boolean freshlyCreated) {}

	/**
	 * Removes a layer that was created for a load again, when that load is cancelled or fails.
	 */
	private void discardFreshXyTimeLayer(XyTimeManager layer, boolean freshlyCreated) {
		// Layers that existed before the load are never removed here.
		if (!freshlyCreated || layer == null) return;
		networkPanel.removeXyTimeLayer(layer);
		syncXyTimeLayerKeys();
		rebuildLayerControls();
		networkPanel.repaint();
	}

	/**
	 * Decides where a loaded XY-Time CSV goes: no XY-time data anywhere yet means it fills
	 * the default (empty) layer without asking; otherwise the user picks between adding it
	 * as a new layer (with a name derived from the file) and replacing a loaded layer.
	 * Returns null when the user cancels.
	 */
	private XyTimeLoadTarget askForXyTimeTargetLayer(File file) {
		// The default layer while it is still empty and no other layer carries XY-time data.
		if (!networkPanel.hasAnyXyTimeData()) {
			XyTimeManager target = networkPanel.getDefaultXyTimeLayer();
			if (target != null && !target.hasData()) return new XyTimeLoadTarget(target, false);
		}
		// A one-element array lets the lambda hand its result back; it stays null when the user
		// closes the dialog.
		final XyTimeLoadTarget[] result = new XyTimeLoadTarget[1];
		Runnable ask = () -> {
			java.util.List<XyTimeManager> existing = networkPanel.getXyTimeLayers();
			// With a single layer the replace button names it directly, and choosing it skips the
			// layer picker.
			String replaceLabel = existing.size() == 1
					? "Replace layer " + existing.get(0).getDisplayName()
					: "Replace an existing layer...";
			int choice = askVertically(QuavaRioGuiApp.this, "Load XY-Time Data",
					"XY-time data is already loaded.\nHow should '" + file.getName() + "' be added?",
					"Add as new layer", replaceLabel);
			// Index 0 adds a new layer, 1 replaces; any other value leaves result null, which
			// callers treat as cancel.
			if (choice == 0) {
				XyTimeManager layer = networkPanel.addXyTimeLayer(xyTimeLayerNameFor(file));
				networkPanel.setDefaultXyTimeLayer(layer);
				syncXyTimeLayerKeys();
				result[0] = new XyTimeLoadTarget(layer, true);
			} else if (choice == 1) {
				// The input dialog preselects the current default layer and returns null on
				// cancel, which also leaves result null.
				XyTimeManager replacement = existing.size() == 1 ? existing.get(0)
						: (XyTimeManager) JOptionPane.showInputDialog(QuavaRioGuiApp.this,
								"Which layer should '" + file.getName() + "' replace?",
								"Replace XY-Time Layer", JOptionPane.QUESTION_MESSAGE, null,
								existing.toArray(), networkPanel.getDefaultXyTimeLayer());
				if (replacement != null) {
					networkPanel.setDefaultXyTimeLayer(replacement);
					result[0] = new XyTimeLoadTarget(replacement, false);
				}
			}
		};
		// The dialogs must run on the event thread; from another thread invokeAndWait blocks until
		// answered, and any exception there counts as cancel.
		if (SwingUtilities.isEventDispatchThread()) {
			ask.run();
		} else {
			try { SwingUtilities.invokeAndWait(ask); } catch (Exception e) { return null; }
		}
		return result[0];
	}

	/** A layer name derived from a CSV file name without its "xy_time_data_" prefix (disambiguated if taken). */
	private String xyTimeLayerNameFor(File file) { return xyTimeLayerNameFor(file, null); }

	/**
	 * A layer name derived from a CSV file name, ignoring {@code except} when checking for
	 * duplicates, so that layer may keep a name equal to the derived one.
	 */
	private String xyTimeLayerNameFor(File file, XyTimeManager except) {
		String base = fileBaseName(file);
		// The prefix test ignores case but the rest keeps its case, e.g. "XY_Time_Data_Bus"
		// becomes "Bus"; a base equal to the bare prefix is kept because of the length check.
		if (base.toLowerCase().startsWith("xy_time_data_")
				&& base.length() > "xy_time_data_".length()) {
			base = base.substring("xy_time_data_".length());
		}
		// A blank base falls back to the panel's next automatic layer name.
		if (base.isBlank()) base = networkPanel.nextXyTimeLayerName();
		java.util.Set<String> taken = new java.util.HashSet<>();
		// The excepted layer's own name is not counted as taken, so a layer can keep a name equal
		// to the one derived from its file.
		for (XyTimeManager layer : networkPanel.getXyTimeLayers()) if (layer != except) taken.add(layer.getName());
		return Layer.uniqueLayerName(base, taken);
	}

	/**
	 * The target layer is treated as not fresh, so a cancel or failure never removes it.
	 */
	public void loadXyTimeFileInto(File file, XyTimeManager targetLayer, Runnable onCompletion) {
		loadGate.run(LoadGate.Kind.XY_TIME, "XY-time data " + file.getName(),
				() -> loadXyTimeFileIntoNow(file, targetLayer, onCompletion));
	}

	private void loadXyTimeFileIntoNow(File file, XyTimeManager targetLayer, Runnable onCompletion) {
		loadXyTimeFileInto(file, targetLayer, false, onCompletion);
	}

	private void loadXyTimeFileInto(File file, XyTimeManager targetLayer, boolean freshlyCreated, Runnable onCompletion) {
		loadXyTimeFileInto(file, targetLayer, freshlyCreated, null, onCompletion);
	}

	private void loadXyTimeFileInto(File file, XyTimeManager targetLayer, boolean freshlyCreated,
			XyTimeManager.LoadConfig presetConfig, Runnable onCompletion) {
		// Without a layer nothing is loaded, but the completion still runs.
		if (targetLayer == null) {
			if (onCompletion != null) onCompletion.run();
			return;
		}
		// An automatically named layer takes a (unique) name derived from the file.
		adoptFileNameIfAutoNamed(targetLayer.getName(), targetLayer::setName,
				() -> xyTimeLayerNameFor(file, targetLayer));
		XyTimeManager.LoadConfig loadConfig;
		// A preset config skips the configuration dialog.
		if (presetConfig != null) {
			loadConfig = presetConfig;
		} else {
			XyTimeConfigDialog configDialog = new XyTimeConfigDialog(QuavaRioGuiApp.this, file);
			configDialog.setVisible(true);
			// Cancelling the dialog removes a freshly created layer and still runs the completion.
			if (!configDialog.isConfirmed()) {
				infoTextArea.append("\nXY-Time data loading cancelled by user.");
				discardFreshXyTimeLayer(targetLayer, freshlyCreated);
				if (onCompletion != null) onCompletion.run();
				return;
			}
			loadConfig = configDialog.getLoadConfig();
		}
		infoTextArea.append("\nLoading XY-Time data...");
		
		// Initialize progress dialog
		final JDialog progressDialog = new JDialog(QuavaRioGuiApp.this, "Loading XY-Time Data", false);
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		final JLabel progressLabel = new JLabel("Parsing file...");
		final JButton cancelButton = new JButton("Cancel");
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		panel.add(progressLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottomPanel.add(cancelButton);
		panel.add(bottomPanel, BorderLayout.SOUTH);
		
		progressDialog.add(panel);
		progressDialog.pack();
		progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
		progressDialog.setLocationRelativeTo(QuavaRioGuiApp.this);
		// The window close button does nothing; the dialog closes only when the worker finishes or
		// is cancelled.
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// Perform loading in background thread
		SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Parsing runs off the event thread; each progress text is published and delivered
				// to process on the event thread.
				targetLayer.loadData(file, loadConfig, chunk -> publish(chunk));
				return null;
			}

			@Override
			protected void process(List<String> chunks) {
				// Chunks may arrive batched; only the newest text is shown.
				if (!chunks.isEmpty()) {
					progressLabel.setText(chunks.get(chunks.size() - 1));
				}
			}

			@Override
			protected void done() {
				// The dialog is disposed first, whatever the outcome.
				progressDialog.dispose();
				try {
					if (isCancelled()) {
						infoTextArea.append("\nXY-Time data loading cancelled.");
						discardFreshXyTimeLayer(targetLayer, freshlyCreated);
						return;
					}
					// The editor dialog is dropped before get(), so this also happens when the
					// load then turns out to have failed.
					if (xyTimeDialog != null) {
						xyTimeDialog.dispose();
						xyTimeDialog = null;
					}
					get(); // will throw if doInBackground threw

					// Only a layer created for this load is recorded for undo; reloading or
					// replacing an existing layer adds no undo entry.
					if (freshlyCreated && undoRedoManager != null) {
						undoRedoManager.recordXyTimeLayerAdded(targetLayer);
					}
					targetLayer.setSourceFile(file);
					targetLayer.setVisible(true);
					targetLayer.layerCrs().markLoaded(true);
					// The panel is told about the new data before the rows, control states and
					// time range are rebuilt from it.
					networkPanel.onDataChanged();
					// The scenario-files entry is keyed by the layer name, the same key
					// removeXyTimeLayer uses to remove it.
					scenarioFilesPanel.setFile(xyTimeFileEntryName(targetLayer), file);
					infoTextArea.append("\nXY-Time data loaded into layer '" + targetLayer.getName() + "'.");
					syncXyTimeLayerKeys();
					rebuildLayerControls();
					QuavaRioGuiApp.this.setControlsEnabled(editNetworkHasData());
					updateAnimationTimeRange();
					networkPanel.fitToView();
					networkPanel.repaint();
				} catch (Exception e) {
					e.printStackTrace();
					discardFreshXyTimeLayer(targetLayer, freshlyCreated);
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error loading XY-Time data: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					// invokeLater lets the completion, e.g. the next file of a batch, start after
					// done() returns; it runs after success, cancel and failure alike.
					if (onCompletion != null) SwingUtilities.invokeLater(onCompletion);
				}
			}
		};
		
		cancelButton.addActionListener(e -> {
			// cancel(true) interrupts the worker thread; the button is disabled so it is not
			// pressed twice.
			worker.cancel(true);
			cancelButton.setEnabled(false);
			progressLabel.setText("Cancelling...");
		});
		
		// The worker is registered with loadGate before it starts.
		loadGate.track(worker);
		worker.execute();
		progressDialog.setVisible(true);
	}

	/**
	 * Returns null when the key's sub-id matches no XY-time layer.
	 */
	private JPanel createXyTimeControlsPanel(Layer.LayerKey layerKey) {
		// resolve the layer explicitly by its key
		XyTimeManager xyTimeLayer = networkPanel.getXyTimeLayerById(layerKey.subId());
		if (xyTimeLayer == null) {
			return null;
		}
		// Per-row visibility toggle.
		JButton visBtn = createLayerVisibilityButton("Toggle " + xyTimeLayer.getName(),
				xyTimeLayer.isVisible(), v -> {
					xyTimeLayer.setVisible(v);
					networkPanel.repaint();
					// Control enablement is re-evaluated because visibility is part of it.
					setControlsEnabled(editNetworkHasData());
				});

		// Styler popup - opened explicitly, not on row click.
		JComponent styleBtn = createStyleButton(e -> {
			// The styler opens only for a layer with data; an empty layer gets an info message
			// instead.
			if (xyTimeLayer.hasData()) {
				new StylerDialogXyTime(this, xyTimeLayer.getStyler(), xyTimeLayer, networkPanel).setVisible(true);
				networkPanel.repaint();
			} else {
				JOptionPane.showMessageDialog(this, "Layer '" + xyTimeLayer.getName() + "' holds no XY-time data.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
			}
		});

		JPanel top = new JPanel(new BorderLayout());
		top.add(visBtn, BorderLayout.WEST);
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		right.add(styleBtn);
		top.add(right, BorderLayout.EAST);

		// Per-layer point-size slider - targets this layer only.
		JSlider scaleSlider = createPowerSlider("Point Size Scale", 1.0, 25000.0, xyTimeLayer.getScale(), 3.0,
				e -> {
					double val = powerSliderValue(((JSlider) e.getSource()).getValue(), 1.0, 25000.0, 3.0);
					xyTimeLayer.setScale(val);
					networkPanel.repaint();
				});
		// Enablement is fixed when the row is built, so a rebuild of the controls is needed for it
		// to follow data or visibility.
		scaleSlider.setEnabled(xyTimeLayer.hasData() && xyTimeLayer.isVisible());
		// Replaces any slider stored for this layer by an earlier rebuild.
		xyTimeScaleSliders.put(xyTimeLayer.getLayerId(), scaleSlider);

		// The last rowLabel argument is true when this is the only XY-time layer.
		JPanel panel = createReorderableLayerPanel(layerKey,
				Layer.rowLabel(Layer.LayerType.XY_TIME_DATA.toString(), xyTimeLayer.getName(),
						networkPanel.getXyTimeLayers().size() <= 1),
				top, scaleSlider);
		installXyTimeLayerContextMenu(panel, xyTimeLayer);
		return panel;
	}

	/**
	 * Wires the layer-row context menu (and double-click to rename) onto an XY-time row panel.
	 */
	private void installXyTimeLayerContextMenu(JPanel layerPanel, XyTimeManager xyTimeLayer) {
		// The source file name is included only when the layer has one.
		layerPanel.setToolTipText("XY-time layer \"" + xyTimeLayer.getName() + "\""
				+ (xyTimeLayer.getSourceFile() != null ? " — " + xyTimeLayer.getSourceFile().getName() : "")
				+ " (double-click to rename, right-click for layer options)");
		java.awt.event.MouseAdapter adapter = new java.awt.event.MouseAdapter() {
			private void maybeShowPopup(java.awt.event.MouseEvent e) {
				// The popup trigger comes on press on some platforms and on release on others, so
				// both handlers route here.
				if (!e.isPopupTrigger()) return;
				JPopupMenu popup = new JPopupMenu();

				JMenuItem renameItem = new JMenuItem("Rename Layer...");
				renameItem.addActionListener(ev -> renameXyTimeLayer(xyTimeLayer));
				popup.add(renameItem);

				JMenuItem tableItem = new JMenuItem("View Table...");
				// Items that need data are disabled for empty layers.
				tableItem.setEnabled(xyTimeLayer.hasData());
				tableItem.addActionListener(ev -> openTableForLayer(
						Layer.LayerKey.of(Layer.LayerType.XY_TIME_DATA, xyTimeLayer.getLayerId())));
				popup.add(tableItem);

				JMenuItem loadItem = new JMenuItem("Load XY-Time CSV into this Layer...");
				loadItem.addActionListener(ev -> {
					File file = chooseXyTimeFileToLoad();
					// Loads into this existing layer with no completion; the layer is not treated
					// as fresh.
					if (file != null) loadXyTimeFileInto(file, xyTimeLayer, null);
				});
				popup.add(loadItem);

				JMenuItem exportItem = new JMenuItem("Export this Layer...");
				exportItem.setEnabled(xyTimeLayer.hasData());
				exportItem.addActionListener(ev -> exportXyTimeLayer(xyTimeLayer));
				popup.add(exportItem);

				popup.addSeparator();
				JMenuItem removeItem = new JMenuItem("Remove this Layer");
				// Disabled for the last layer, matching the guard in removeXyTimeLayer.
				removeItem.setEnabled(networkPanel.getXyTimeLayers().size() > 1);
				removeItem.addActionListener(ev -> removeXyTimeLayer(xyTimeLayer));
				popup.add(removeItem);

				popup.addSeparator();
				addStyleCopyPasteItems(popup, xyTimeStyleKind(), xyTimeLayer);
				addCrsMenuItems(popup, xyTimeLayer);

				showLayerPopup(popup, e);
			}

			@Override
			public void mousePressed(java.awt.event.MouseEvent e) { maybeShowPopup(e); }

			@Override
			public void mouseReleased(java.awt.event.MouseEvent e) { maybeShowPopup(e); }

			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					renameXyTimeLayer(xyTimeLayer);
				}
			}
		};
		// Flags the row as one that has its own context menu.
		layerPanel.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
		layerPanel.addMouseListener(adapter);
	}

	/** Renames an XY-time layer (undoable) and refreshes everything that shows its name. */
	private void renameXyTimeLayer(XyTimeManager xyTimeLayer) {
		String input = askForLayerName(Layer.LayerType.XY_TIME_DATA.toString(), xyTimeLayer.getName());
		// Null means the name dialog was cancelled; surrounding blanks are trimmed and a blank
		// name is ignored.
		if (input == null) return;
		String name = input.trim();
		if (name.isEmpty()) return;
		for (XyTimeManager other : networkPanel.getXyTimeLayers()) {
			// Names are compared ignoring case, so "Bus" and "bus" count as duplicates.
			if (other != xyTimeLayer && other.getName().equalsIgnoreCase(name)) {
				JOptionPane.showMessageDialog(this, "An XY-time layer named '" + name + "' already exists.",
						"Duplicate Name", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// The action receives the name to apply, so the same code can set the old or the new name.
		renameUndoably(xyTimeLayer.getName(), name, n -> {
			xyTimeLayer.setName(n);
			rebuildLayerControls(); // row titles follow the new name
			notifyDataChanged();
			networkPanel.repaint();
			infoTextArea.append("\nXY-time layer renamed to '" + n + "'.");
		});
	}

	/** Removes an XY-time layer after confirmation; the last XY-time layer is never removed. */
	void removeXyTimeLayer(XyTimeManager xyTimeLayer) {
		// At least one XY-time layer always remains; it can only be emptied.
		if (networkPanel.getXyTimeLayers().size() <= 1) {
			JOptionPane.showMessageDialog(this,
					"The last XY-time layer cannot be removed. Use XY-Time Data > Delete XY-Time Data to empty it.",
					"Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// In non-interactive mode removal is confirmed without asking.
		int choice = !isInteractive() ? JOptionPane.YES_OPTION
				: JOptionPane.showConfirmDialog(this, "Remove XY-time layer '" + xyTimeLayer.getName()
						+ "' with " + xyTimeLayer.getPoints().size() + " location(s)?",
						"Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (choice != JOptionPane.YES_OPTION) return;
		xyTimeScaleSliders.remove(xyTimeLayer.getLayerId());
		// Undo is recorded before the layer leaves the panel.
		if (undoRedoManager != null) {
			undoRedoManager.recordXyTimeLayerRemoved(xyTimeLayer);
		}
		networkPanel.removeXyTimeLayer(xyTimeLayer);
		networkPanel.getSelectionModel().clearSelection();
		syncXyTimeLayerKeys();
		if (scenarioFilesPanel != null) {
			scenarioFilesPanel.removeFile(xyTimeFileEntryName(xyTimeLayer));
		}
		if (xyTimeDialog != null) {
			xyTimeDialog.dispose();
			xyTimeDialog = null;
		}
		rebuildLayerControls();
		setControlsEnabled(editNetworkHasData());
		updateAnimationTimeRange();
		networkPanel.repaint();
		infoTextArea.append("\nXY-time layer '" + xyTimeLayer.getName() + "' removed.");
	}

	/** Label of an XY-time layer's scenario-files entry. */
	private String xyTimeFileEntryName(XyTimeManager layer) {
		// Load and removal both build the entry label here, so they refer to the same entry while
		// the layer name is unchanged.
		return "XY_time_data: " + layer.getName();
	}

	private File chooseXyTimeFileToLoad() {
		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Load XY-Time CSV");
		// The filter matches only the last extension, so any .gz file is offered, not just
		// .csv.gz.
		fc.setFileFilter(new FileNameExtensionFilter("CSV Files (*.csv, *.csv.gz, *.zst)", "csv", "gz", "zst"));
		return fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

}
