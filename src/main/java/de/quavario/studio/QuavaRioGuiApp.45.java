/*
 * Builds the main window's layer rows for the annotation overlay and for each DRT area layer, with
 * visibility toggles, opacity sliders, edit-target markers, style buttons and right-click menus,
 * and carries out the actions those controls trigger. DRT area layers are created, renamed and
 * removed against the layer list and edit target held by networkPanel, and each change is recorded
 * with the undo manager when one exists. Annotations are loaded and saved through *.anno file
 * choosers, DRT area layers are exported to GeoPackage or Shapefile, and annotation and counts
 * file loads pass through loadGate. After a structural change the code disposes the cached dialog,
 * rebuilds the layer controls, recomputes control enablement and repaints, in that order.
 */
package de.quavario.studio;

import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.annotations.EditorDialogAnnotations;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.EditorDialogDrtArea;
import de.quavario.studio.style.StylerDialogPolygon;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main frame that also listens for selection changes on the map panel; the fields below are shared
 * by all the row builders and file actions.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	/**
	 * Holds the DRT area layers, the current edit target, the selection model and the annotation
	 * draw flag; nearly every method reads from or writes to it.
	 */
	private QuavaRioPanel networkPanel;
	/**
	 * The two icons are used for the edit-target button: the active one on the row whose layer is
	 * the current edit target, the inactive one on all other rows.
	 */
	private ImageIcon editTargetIcon;
	private ImageIcon editTargetInactiveIcon;
	/**
	 * May still be null while loads run early, which is why the gate lambda and
	 * loadAnnotationsFileNow check it first.
	 */
	private JTextArea infoTextArea;
	private AnnotationManager annotationManager;
	/**
	 * Cached annotation editor; disposed and nulled before the annotation list is replaced so a
	 * stale editor is not left open.
	 */
	private EditorDialogAnnotations annotationsDialog = null;
	/**
	 * Cached DRT area dialog; every create, rename and remove disposes it and sets it to null, so
	 * the next open builds a new one.
	 */
	private EditorDialogDrtArea drtAreaDialog = null;
	/**
	 * Can be null; every record call below is guarded by a null check.
	 */
	private UndoRedoManager undoRedoManager;

	/**
	 * Lists loaded files by entry name; removing a layer removes its entry using
	 * drtAreaFileEntryName.
	 */
	private ScenarioFilesPanel scenarioFilesPanel;

	/** Gate for file loads; its messages go to the info area once it exists. */
	final LoadGate loadGate = new LoadGate(msg -> {
		// The gate is built during field initialisation, before infoTextArea is assigned, so
		// messages sent before the area exists are dropped instead of throwing.
		if (infoTextArea != null) {
			infoTextArea.append(msg);
		}
	});

	/** Intentionally empty. */
	void setAllControlsEnabled(boolean enabled) {
	}

	private JPanel createAnnotationsPanel() {
		// The callback receives the new visibility, stores it on the panel and then recomputes
		// which controls are enabled, because that depends on what is shown.
		JButton showAnnotationsButton = createLayerVisibilityButton("Toggle Annotations Layer Visibility",
				networkPanel.getDrawAnnotations(), isVisible -> {
					networkPanel.setDrawAnnotations(isVisible);
					setControlsEnabled(editNetworkHasData());
				});
		JPanel topRowPanel = new JPanel(new BorderLayout());
		topRowPanel.add(showAnnotationsButton, BorderLayout.WEST);
		// The row is keyed by the annotation layer type only, since there is a single annotation
		// layer.
		JPanel row = createReorderableLayerPanel(Layer.LayerType.ANNOTATIONS, topRowPanel);

		// Right-click context menu for layer-specific options, caught on the row itself.
		installAnnotationsContextMenu(row);
		return row;
	}

	/**
	 * Installs a right-click context menu on the annotations layer row for layer-specific
	 * options: the table dialog, load, export and the CRS items. The visibility toggle stays
	 * in the top row.
	 */
	private void installAnnotationsContextMenu(JPanel row) {
		// The menu logic runs on both press and release because Swing reports the popup trigger on
		// press on some platforms and on release on others.
		java.awt.event.MouseAdapter popup = new java.awt.event.MouseAdapter() {
			private void maybeShowPopup(MouseEvent e) {
				if (!e.isPopupTrigger())
					return;
				// The menu is rebuilt on every trigger, so enabled states reflect the data at the
				// moment of the click.
				JPopupMenu p = new JPopupMenu();

				// "View/Edit Annotations..." needs loaded annotations.
				JMenuItem viewItem = new JMenuItem("View/Edit Annotations...");
				// Viewing and exporting are disabled until annotations have data; loading is
				// always offered.
				viewItem.setEnabled(annotationManager.hasData());
				// A fresh empty list is passed to the editor each time it is opened from this
				// menu.
				viewItem.addActionListener(ae -> showAnnotationsEditorDialog(new ArrayList<>()));
				p.add(viewItem);

				JMenuItem loadItem = new JMenuItem("Load Annotations...");
				loadItem.addActionListener(ae -> loadAnnotations());
				p.add(loadItem);

				JMenuItem exportItem = new JMenuItem("Export Annotations...");
				exportItem.setEnabled(annotationManager.hasData());
				exportItem.addActionListener(ae -> saveAnnotations());
				p.add(exportItem);

				// Coordinate reference system items for the annotation layer.
				addCrsMenuItems(p, annotationManager);

				showLayerPopup(p, e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
		};
		// The client property is set on the same row that receives the listener, which can be read
		// later with getClientProperty.
		row.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
		row.addMouseListener(popup);
	}

	/** Returns the DRT-area Layer panel with a show/hide button, opacity, edit-target marker and style button */
	private JPanel createDrtAreaPanel(Layer.LayerKey layerKey) {
		// The row is looked up by the key's sub-id; if no layer matches, no row is built and null
		// is returned, so callers must handle a missing row.
		DrtAreaManager drtAreaLayer = this.networkPanel.getDrtAreaLayerById(layerKey.subId());
		if (drtAreaLayer == null)
			return null;

		// Opacity is a float from 0 to 1 scaled to the slider's 0 to 100 range, e.g. 0.35 becomes
		// 35.
		JSlider opacSlider = UIUtils.clampedSlider(0, 100, Math.round(drtAreaLayer.getOpacity() * 100));
		opacSlider.addChangeListener(e -> {
			// Dividing by 100f reverses the scaling, e.g. 35 becomes 0.35; the map repaints on
			// every slider change.
			drtAreaLayer.setOpacity(opacSlider.getValue() / 100f);
			this.networkPanel.repaint();
		});
		SliderValueEditor.installScaled(opacSlider, "Opacity (%)", 1.0);
		// Slider greyed-out when the layer is hidden
		opacSlider.setEnabled(drtAreaLayer.isVisible());

		JButton showDrtAreaButton = createLayerVisibilityButton("Toggle " + drtAreaLayer.getName(),
				drtAreaLayer.isVisible(), isVisible -> {
					drtAreaLayer.setVisible(isVisible);
					this.networkPanel.repaint();
					// Keeps the slider's enabled state in step with visibility, matching how it
					// was first set when the row was built.
					opacSlider.setEnabled(isVisible);
					setControlsEnabled(editNetworkHasData());
				});

		// Edit-target button: with several DRT area layers it marks which one map edits belong
		// to. With only one layer it is omitted.
		JButton editTargetBtn = null;
		// With a single DRT area layer that layer is the only possible target, so no button is
		// added.
		if (this.networkPanel.getDrtAreaLayers().size() > 1) {
			// Compared by identity: the row is marked only if this exact layer object is the
			// panel's edit target.
			boolean isEditTarget = this.networkPanel.getEditDrtAreaLayer() == drtAreaLayer;
			editTargetBtn = createLayerIconToggleButton(isEditTarget
					? "Edit mode is on: DRT areas drawn or deleted on the map belong to this layer." //
					: "Switch edit mode to this layer, so map edits apply to it", //
					isEditTarget ? this.editTargetIcon : this.editTargetInactiveIcon);
			editTargetBtn.addActionListener(e -> {
				this.networkPanel.setEditDrtAreaLayer(drtAreaLayer);
				// Every row's icon and tooltip are fixed when it is built, so all rows are rebuilt
				// to move the active marker to this layer.
				rebuildLayerControls();
				setControlsEnabled(editNetworkHasData());
			});
		}

		// Every DRT area layer row gets a style button that opens the polygon Styler dialog.
		JComponent styleBtn = createStyleButton(e -> openDrtAreaStyleDialog(drtAreaLayer));

		JPanel topRowPanel = new JPanel(new BorderLayout());
		// Zero gaps keep the visibility and edit-target buttons flush next to each other.
		JPanel leftSide = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		leftSide.setOpaque(false);
		leftSide.add(showDrtAreaButton);
		if (editTargetBtn != null)
			leftSide.add(editTargetBtn);
		topRowPanel.add(leftSide, BorderLayout.WEST);
		JPanel rightSide = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		rightSide.add(styleBtn);
		topRowPanel.add(rightSide, BorderLayout.EAST);

		JPanel sliderPanel = new JPanel(new BorderLayout());
		sliderPanel.add(new JLabel("Opacity:"), BorderLayout.WEST);
		sliderPanel.add(opacSlider, BorderLayout.CENTER);

		// Row label built from the layer name; the last argument is true while only one DRT
		// area layer exists.
		JPanel panel = createReorderableLayerPanel(layerKey,
				Layer.rowLabel(Layer.LayerType.DRT_AREA.toString(), drtAreaLayer.getName(),
						this.networkPanel.getDrtAreaLayers().size() <= 1),
				topRowPanel, sliderPanel);

		// Right-click context menu for layer-specific options.
		installDrtAreaLayerContextMenu(panel, drtAreaLayer);
		return panel;
	}

	/**
	 * Opens the polygon Styler for a DRT area layer and repaints the map once the dialog is
	 * closed.
	 */
	void openDrtAreaStyleDialog(DrtAreaManager drtAreaLayer) {
		// Null is accepted and ignored.
		if (drtAreaLayer == null)
			return;

		// The dialog is given the layer's styler, its attribute names, a supplier for its style
		// features and a repaint action on the map panel.
		StylerDialogPolygon stylerDialog = new StylerDialogPolygon(this,
				"DRT Area Styler \u2014 " + drtAreaLayer.getDisplayName(), drtAreaLayer.getStyler(),
				drtAreaLayer.getAvailableAttributes(), this.networkPanel,
				drtAreaLayer::getStyleFeatures, this.networkPanel::repaint);
		stylerDialog.setVisible(true);
		// The repaint after setVisible applies any style changes once the call returns.
		this.networkPanel.repaint();
	}

	/**
	 * Installs a right-click context menu on a DRT area layer row for layer-specific options:
	 * rename it, load a DRT area file into THIS layer, export THIS layer, style it, set its CRS,
	 * add a new DRT area layer and remove THIS layer. A double-click renames as a convenience.
	 */
	private void installDrtAreaLayerContextMenu(JPanel layerPanel, DrtAreaManager drtAreaLayer) {
		// The tooltip adds the source file name when there is one, e.g. layer "North" loaded from
		// zones.shp shows "DRT area layer "North" — zones.shp (double-click to rename, right-click
		// for layer options)".
		layerPanel.setToolTipText("DRT area layer \"" + drtAreaLayer.getName() + "\""
				+ (drtAreaLayer.getSourceFile() != null ? " \u2014 " + drtAreaLayer.getSourceFile().getName() : "")
				+ " (double-click to rename, right-click for layer options)");

		MouseAdapter popup = new MouseAdapter() {
			private void maybeShowPopup(MouseEvent e) {
				if (!e.isPopupTrigger()) {
					return;
				}
				JPopupMenu p = new JPopupMenu();

				JMenuItem renameItem = new JMenuItem("Rename Layer...");
				renameItem.addActionListener(ae -> renameDrtAreaLayer(drtAreaLayer));
				p.add(renameItem);

				JMenuItem loadItem = new JMenuItem("Load DRT Area File into this Layer...");
				// The chooser returns null on cancel, in which case nothing is loaded.
				loadItem.addActionListener(ae -> {
					File drtAreaFile = chooseDrtAreaFileToLoad();
					if (drtAreaFile != null) {
						loadDrtAreaFileInto(drtAreaFile, drtAreaLayer);
					}
				});
				p.add(loadItem);

				JMenuItem exportItem = new JMenuItem("Export this Layer...");
				// Export is disabled for an empty layer; exportDrtAreaLayer also rejects empty
				// layers itself.
				exportItem.setEnabled(drtAreaLayer.hasPolygons());
				exportItem.addActionListener(ae -> exportDrtAreaLayer(drtAreaLayer));
				p.add(exportItem);

				p.addSeparator();
				JMenuItem styleItem = new JMenuItem("Layer Style...");
				styleItem.addActionListener(ae -> openDrtAreaStyleDialog(drtAreaLayer));
				p.add(styleItem);
				// Adds copy and paste items for the DRT area style kind, scoped to this layer.
				addStyleCopyPasteItems(p, drtAreaStyleKind(), drtAreaLayer);

				addCrsMenuItems(p, drtAreaLayer);

				p.addSeparator();
				JMenuItem newItem = new JMenuItem("New DRT Area Layer");
				newItem.addActionListener(ae -> createNewDrtAreaLayer());
				p.add(newItem);

				JMenuItem removeItem = new JMenuItem("Remove this Layer");
				// Mirrors removeDrtAreaLayer's guard: the last layer cannot be removed.
				removeItem.setEnabled(networkPanel.getDrtAreaLayers().size() > 1);
				removeItem.addActionListener(ae -> removeDrtAreaLayer(drtAreaLayer));
				p.add(removeItem);

				showLayerPopup(p, e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left double-click renames; the right button is left to the popup handling
				// above.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					renameDrtAreaLayer(drtAreaLayer);
				}
			}
		};
		layerPanel.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
		layerPanel.addMouseListener(popup);
	}

	/**
	 * Renames a DRT area layer: validate the new name, update the layer, close its open
	 * dialog and rebuild the layer panels so the label uses the new name.
	 */
	private void renameDrtAreaLayer(DrtAreaManager drtAreaLayer) {
		// askForLayerName returns null when the dialog is cancelled, which ends the rename with no
		// change.
		String input = askForLayerName(Layer.LayerType.DRT_AREA.toString(), drtAreaLayer.getName());
		if (input == null) {
			return; // cancelled
		}
		// Surrounding spaces are dropped, and a blank or whitespace-only name ends the rename
		// silently.
		String newName = input.trim();
		if (newName.isEmpty()) {
			return;
		}
		// The duplicate check ignores case and skips the layer itself, so renaming "Zone" to
		// "zone" is allowed while "north" is refused if another layer is named "North".
		for (DrtAreaManager otherDrtAreaLayer : this.networkPanel.getDrtAreaLayers()) {
			if (otherDrtAreaLayer != drtAreaLayer && otherDrtAreaLayer.getName().equalsIgnoreCase(newName)) {
				JOptionPane.showMessageDialog(this, "A DRT area layer named '" + newName + "' already exists.",
						"Duplicate Name", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		// Renamed through the undo manager so the rename can be undone.
		renameUndoably(drtAreaLayer.getName(), newName, n -> {
			drtAreaLayer.setName(n);
			// The open dialog is closed after the name is applied and before the rows are rebuilt.
			if (this.drtAreaDialog != null) {
				this.drtAreaDialog.dispose();
				this.drtAreaDialog = null;
			}
			rebuildLayerControls();
			this.networkPanel.repaint();
			this.infoTextArea.append("\nDRT area layer renamed to '" + n + "'.");
		});
	}

	/**
	 * Adds a new, empty DRT area layer and makes it the edit target, so subsequent map
	 * draws/deletions go to it.
	 */
	public void createNewDrtAreaLayer() {
		// The panel creates and registers the layer under a name it generates, then returns it for
		// the steps below.
		DrtAreaManager newDrtAreaLayer = this.networkPanel.addDrtAreaLayer(this.networkPanel.nextDrtAreaLayerName());
		newDrtAreaLayer.setVisible(true);
		// Recorded right after creation and before the layer becomes the edit target.
		if (this.undoRedoManager != null) {
			this.undoRedoManager.recordDrtAreaLayerAdded(newDrtAreaLayer);
		}
		// The new layer becomes the edit target; map draws then go to it.
		this.networkPanel.setEditDrtAreaLayer(newDrtAreaLayer);
		// Same follow-up sequence as removal: sync layer keys, drop the cached dialog, rebuild
		// rows, recompute enablement, repaint.
		syncDrtAreaLayerKeys();
		if (this.drtAreaDialog != null) {
			this.drtAreaDialog.dispose();
			this.drtAreaDialog = null;
		}
		rebuildLayerControls();
		setControlsEnabled(editNetworkHasData());
		this.networkPanel.repaint();
		this.infoTextArea.append("\nNew DRT area layer '" + newDrtAreaLayer.getName() + "' created and set to edit mode.");
	}

	/**
	 * Removes a DRT area layer after confirmation (asked only when interactive). The last layer
	 * cannot be removed. The removal is recorded for undo.
	 */
	void removeDrtAreaLayer(DrtAreaManager drtAreaLayer) {
		// With one layer left, removal is refused with a hint; the context menu item is disabled
		// by the same count test.
		if (this.networkPanel.getDrtAreaLayers().size() <= 1) {
			JOptionPane.showMessageDialog(this,
					"The last DRT area layer cannot be removed. Use DRT > Delete All DRT Areas to empty it.", "Info",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Non-interactive runs skip the confirmation and remove straight away.
		if (isInteractive()) {
			// The prompt names the layer and its polygon count, e.g. "Remove DRT area layer
			// 'North' with 3 area(s)?"; any answer other than Yes, including closing the dialog,
			// aborts.
			int drtAreaLayerScheme = JOptionPane.showConfirmDialog(this,
					"Remove DRT area layer '" + drtAreaLayer.getName() + "' with " + drtAreaLayer.getPolygons().size()
							+ " area(s)?",
					"Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (drtAreaLayerScheme != JOptionPane.YES_OPTION) {
				return;
			}
		}

		// Recorded while the layer is still in the panel, before it is removed.
		if (this.undoRedoManager != null) {
			this.undoRedoManager.recordDrtAreaLayerRemoved(drtAreaLayer);
		}
		this.networkPanel.removeDrtAreaLayer(drtAreaLayer);
		this.networkPanel.getEditDrtAreaLayer();
		// The whole selection is cleared, not only items belonging to the removed layer.
		this.networkPanel.getSelectionModel().clearSelection();
		this.scenarioFilesPanel.removeFile(drtAreaFileEntryName(drtAreaLayer));
		syncDrtAreaLayerKeys();
		if (this.drtAreaDialog != null) {
			this.drtAreaDialog.dispose();
			this.drtAreaDialog = null;
		}
		rebuildLayerControls();
		setControlsEnabled(editNetworkHasData());
		this.networkPanel.repaint();
		this.infoTextArea.append("\nDRT area layer '" + drtAreaLayer.getName() + "' removed.");
	}

	// ==================================================================================
	// DRT Area Layers - File operations
	// ==================================================================================

	/** Lets the user choose a DRT-area spatial file (SHP/GPKG) without loading it. Returns null if cancelled. */
	private File chooseDrtAreaFileToLoad() {
		// Only the filter is set here; nothing is read from the chosen file.
		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Load DRT Area File");
		fc.setFileFilter(new FileNameExtensionFilter("Spatial Files (*.shp, *.gpkg)", "shp", "gpkg"));
		// Returns null on cancel so callers can skip loading.
		return fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	/**
	 * The Scenario Files entry name for a DRT area layer's source file. With several DRT area
	 * layers each entry is named after its layer; a single DRT area layer keeps the plain
	 * "DRT Area" name.
	 */
	private String drtAreaFileEntryName(DrtAreaManager drtAreaLayer) {
		// E.g. with two layers, "North" maps to "DRT Area: North"; with one layer the entry is
		// always "DRT Area".
		return this.networkPanel.getDrtAreaLayers().size() > 1 ? "DRT Area: " + drtAreaLayer.getName() : "DRT Area";
	}

	/**
	 * A base file name for exporting a DRT area layer. Unless several DRT area layers hold
	 * polygons, the plain "drt_area" name is used; otherwise the export is named after its own
	 * layer, sanitised so it is a valid filename.
	 */
	private String drtAreaExportBaseName(DrtAreaManager drtAreaLayer) {
		boolean onlyOne = !severalWithData(this.networkPanel.getDrtAreaLayers(), l -> l.hasPolygons());
		// Characters outside letters, digits, dot, underscore and hyphen become underscores, e.g.
		// layer "Zone A/1" gives "drt_area_Zone_A_1".
		return onlyOne ? "drt_area" : "drt_area_" + drtAreaLayer.getName().replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Lets the user choose which DRT area layer an operation targets. When more than one layer
	 * qualifies a choice is asked for, with the current edit target pre-selected; returns null
	 * when cancelled or when no layer qualifies. With a single qualifying layer that layer is
	 * returned straight away.
	 *
	 * @param requireData only include layers that actually hold polygons
	 */
	private DrtAreaManager chooseDrtAreaLayer(String message, String title, boolean requireData) {
		// With requireData set, empty layers are skipped; otherwise every layer qualifies.
		List<DrtAreaManager> candidates = new ArrayList<>();
		for (DrtAreaManager l : this.networkPanel.getDrtAreaLayers()) {
			if (requireData && !l.hasPolygons())
				continue;
			candidates.add(l);
		}
		if (candidates.isEmpty())
		{
			JOptionPane.showMessageDialog(this, "No DRT Area(s) defined to export.", "Info",
					JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		// A single candidate is returned without asking, even in interactive mode.
		if (candidates.size() == 1)
			return candidates.get(0);
		if (!isInteractive()) // non-interactive default: the first qualifying layer
			return candidates.get(0);
		// The dialog lists the layers by their string form and starts on the edit target; it
		// returns null on cancel, which callers treat as abort.
		return (DrtAreaManager) JOptionPane.showInputDialog(this, message, title, JOptionPane.QUESTION_MESSAGE, null,
				candidates.toArray(), this.networkPanel.getEditDrtAreaLayer());
	}

	// ==================================================================================
	// Annotation Layer - File operations
	// ==================================================================================

	/** Loads Annotations from an *.anno file chosen by the user. */
	private void loadAnnotations() {
		final JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Load Annotations");
		fc.setFileFilter(new FileNameExtensionFilter("Annotation Files (*.anno)", "anno"));
		// Anything but approval leaves the current annotations and any open editor untouched.
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				if (this.annotationsDialog != null) // reset editor if still open, before replacing the list
				{
					this.annotationsDialog.dispose();
					this.annotationsDialog = null;
				}
				// If loading throws, the editor has already been closed and the error dialog is
				// shown; the CRS is then not marked and the rows are not rebuilt.
				this.annotationManager.loadFromFile(fc.getSelectedFile());
				// The file's CRS is taken as settled.
				settleLoadedAnnotations();
				rebuildLayerControls();
				this.networkPanel.repaint();
				this.infoTextArea.append("\nAnnotations loaded successfully.");
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Failed to load annotations: " + ex.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Loads an Annotations *.anno file onto the annotation overlay through the load gate.
	 * Invokes {@code callback.accept(true)} on success and {@code accept(false)} on failure.
	 */
	public void loadAnnotationsFile(File file, Consumer<Boolean> callback) {
		// Only the kind, a label such as "Annotations notes.anno" and the deferred load are
		// passed; loadGate decides when the load runs.
		this.loadGate.run(LoadGate.Kind.ANNOTATIONS, "Annotations " + file.getName(),
				() -> loadAnnotationsFileNow(file, callback));
	}

	/** Loads an annotations file onto the overlay now and reports the result to the callback. */
	private void loadAnnotationsFileNow(File file, Consumer<Boolean> callback) {
		try {
			// On success the callback gets true after the CRS is marked and the message is logged;
			// on any exception an error dialog is shown, then the callback gets false.
			this.annotationManager.loadFromFile(file);
			// The file's CRS is taken as settled.
			settleLoadedAnnotations();
			if (this.infoTextArea != null) {
				this.infoTextArea.append("\nAnnotations loaded successfully from: " + file.getName());
			}
			callback.accept(true);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this,
					"Failed to load annotations from '" + file.getName() + "': " + ex.getMessage(),
					"Annotation Load Error", JOptionPane.ERROR_MESSAGE);
			callback.accept(false);
		}
	}

	/**
	 * Marks the loaded annotations' CRS as set by their source file and notifies the panel
	 * that the data changed.
	 */
	private void settleLoadedAnnotations() {
		// Marks the layer's CRS as coming from the file, so writeAnnotations later saves under
		// that CRS instead of the network's.
		this.annotationManager.layerCrs().markLoaded(true);
		this.networkPanel.onDataChanged();
	}

	/**
	 * Writes the annotations to "file". Throws on I/O failure; callers report it themselves.
	 */
	void writeAnnotations(File file) throws Exception {
		// An unsettled layer is saved under the network's CRS.
		LayerCrs state = this.annotationManager.layerCrs();
		// A settled layer keeps its own CRS name; otherwise the network's MATSim data CRS name is
		// written, together with the value from exportCrs for the manager.
		String crs = state.isSettled() ? state.name() : this.networkPanel.getMatsimDataCrsName();
		this.annotationManager.saveToFile(file, exportCrs(this.annotationManager), crs);
	}

	/** Saves the annotations to an *.anno file chosen by the user. */
	private void saveAnnotations() {
		// Without data, no chooser is opened.
		if (!this.annotationManager.hasData()) {
			JOptionPane.showMessageDialog(this, "No annotations to save.", "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Save Annotations");
		fc.setFileFilter(new FileNameExtensionFilter("Annotation Files (*.anno)", "anno"));
		fc.setSelectedFile(new File("annotations.anno"));
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				File f = fc.getSelectedFile();
				// The extension check ignores case: "notes" becomes "notes.anno", while
				// "NOTES.ANNO" is kept as typed.
				if (!f.getName().toLowerCase().endsWith(".anno")) {
					f = new File(f.getAbsolutePath() + ".anno");
				}
				// Errors from writeAnnotations go to the error dialog below; the success line is
				// logged only after the write returns.
				writeAnnotations(f);
				this.infoTextArea.append("\nAnnotations saved to " + f.getName());
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Failed to save annotations: " + ex.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void exportDrtArea() {
		// Export targets a single DRT area layer: when more than one layer holds polygons, ask which one.
		DrtAreaManager drtAreaLayer = chooseDrtAreaLayer("Export which DRT area layer?", "Export DRT Area(s)", true);
		if (drtAreaLayer != null)
			exportDrtAreaLayer(drtAreaLayer);
	}

	/** Exports ONE DRT area layer's areas to SHP/GPKG, prompting for path and single/multi-file */
	private void exportDrtAreaLayer(DrtAreaManager drtAreaLayer) {
		// Covers both a null choice and an empty layer with the same info message.
		if (drtAreaLayer == null || !drtAreaLayer.hasPolygons()) {
			JOptionPane.showMessageDialog(this, "No DRT Area(s) defined to export.", "Info",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Export DRT Area(s)");
		// Suppress the "All Files" entry so only the two export formats are offered.
		fc.setAcceptAllFileFilterUsed(false);
		final FileNameExtensionFilter gpkgFilter = new FileNameExtensionFilter("GeoPackage (*.gpkg)", "gpkg");
		final FileNameExtensionFilter shpFilter = new FileNameExtensionFilter("Shapefile (*.shp)", "shp");
		fc.addChoosableFileFilter(gpkgFilter);
		fc.addChoosableFileFilter(shpFilter);
		// GeoPackage is preselected, and the suggested name uses drtAreaExportBaseName, e.g.
		// "drt_area.gpkg".
		fc.setFileFilter(gpkgFilter);
		fc.setSelectedFile(new File(drtAreaExportBaseName(drtAreaLayer) + ".gpkg"));
		// Keeps the suggested file name's extension in step with the chosen filter.
		UIUtils.syncFileNameExtensionWithFilter(fc);

		// The option starts checked; for a layer with one polygon it is disabled but stays
		// checked, so the single-file path is used.
		final JCheckBox singleFileCheckbox = new JCheckBox("Export all areas into a single file", true);
		// Disable for one area
		if (drtAreaLayer.getPolygons().size() <= 1)
			singleFileCheckbox.setEnabled(false);

		JPanel accessoryPanel = new JPanel();
		accessoryPanel.add(singleFileCheckbox);
		fc.setAccessory(accessoryPanel);

		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				File f = fc.getSelectedFile();
				String lower = f.getName().toLowerCase();
				// A missing or unknown extension gets one from the active filter: "zones" with the
				// Shapefile filter becomes "zones.shp", while "zones.txt" becomes
				// "zones.txt.gpkg".
				if (!lower.endsWith(".gpkg") && !lower.endsWith(".shp")) // No (valid) format extension: choose based on selected filter
				{
					f = new File(f.getAbsolutePath() + (fc.getFileFilter() == shpFilter ? ".shp" : ".gpkg"));
				}
				boolean exportAsSingleFile = singleFileCheckbox.isSelected();
				drtAreaLayer.exportToGPKGorShapefile(f, exportAsSingleFile, false);
				this.infoTextArea.append(
						"\nDRT Area(s) of layer '" + drtAreaLayer.getName() + "' exported to " + f.getName());
			} catch (Exception ex) {
				// The stack trace is printed as well as shown to the user, since the dialog only
				// shows the exception message.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, "Failed to export DRT Area: " + ex.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	// ==================================================================================
	// Counts Loading
	// ==================================================================================

	/**
	 * Loads a counts file through the load gate. Counts need a loaded network. Invokes
	 * {@code onComplete(false)} when the load cannot proceed.
	 */
	public void loadCountsFile(File file, Consumer<Boolean> onComplete) {
		// The gate receives the counts kind and a label built from the file name and decides when
		// the load runs.
		this.loadGate.run(LoadGate.Kind.COUNTS, "Counts " + file.getName(), () -> {
			loadCountsFileNow(file, onComplete);
		});
	}

	/** Loads a counts file into a counts layer chosen for it now. */
	private void loadCountsFileNow(File file, Consumer<Boolean> onComplete) {
		// offersCountsLoad stands for the network-loaded check; without it the user is warned and
		// the load ends.
		if (!offersCountsLoad()) // counts cannot be loaded without a network
		{
			JOptionPane.showMessageDialog(this, "A network must be loaded before loading counts.", "Network Required",
					JOptionPane.WARNING_MESSAGE);
			// onComplete is null when called through the single-argument overload, so every
			// callback call is guarded.
			if (onComplete != null) {
				onComplete.accept(false);
			}
			return;
		}

		// Ask which counts layer to load into; null means the choice was cancelled.
		CountsManager target = askForCountsTargetLayer(file);
		if (target == null)
		{
			if (onComplete != null) {
				onComplete.accept(false);
			}
			return;
		}
		// Loading into the chosen layer and reporting to onComplete are left to
		// loadCountsFileInto.
		loadCountsFileInto(file, target, onComplete);
	}

	/** Loads a counts file without a completion callback. */
	public void loadCountsFile(File file) {
		// Passes a null callback, which the guarded calls above allow.
		loadCountsFile(file, null);
	}
}
