/*
 * Builds and manages the per-population layer controls of the main frame, and links each
 * population to its facilities and network. Every population gets two rows, one for activities and
 * one for legs. Each row has a visibility toggle, an edit-target button when there are several
 * populations, a style dialog, a person search, a power-scaled slider and a right-click menu.
 * networkPanel owns the layers and the current edit target, and populationManager mirrors that
 * target. Adding or removing a layer follows a fixed order: sync layer keys, close the population
 * dialog, rebuild the rows, re-enable controls, repaint. The binding helpers pick a facilities
 * layer for a population and give coordinates to activities that only reference a facility or a
 * link.
 */
package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.PopulationWriter;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.studio.population.EditorDialogPopulation;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StylerDialogActivityPlan;
import de.quavario.studio.style.StylerDialogLegPlan;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	private ScenarioFilesPanel scenarioFilesPanel;
	/**
	 * Null while no population dialog is open; creating or removing a layer disposes it and resets
	 * it to null, because the dialog belongs to the previous edit target.
	 */
	private EditorDialogPopulation populationDialog = null;
	/**
	 * Owns the population layers, the edit target, the selection model and the layer order; nearly
	 * every method here reads or changes state through it.
	 */
	private QuavaRioPanel networkPanel;

	private Network network;
	/**
	 * Mirrors networkPanel.getEditPopulationLayer(); every place that changes the edit target also
	 * assigns this field right after.
	 */
	private PopulationManager populationManager;

	private JTextArea infoTextArea;

	// --- Persistent layer UI ---
	private final Map<String, JSlider> planActivitySizeSliders = new LinkedHashMap<>();
	/**
	 * Both maps are keyed by population layer id, filled when a row is built and emptied for a
	 * layer in removePopulationLayer; a rebuilt row overwrites the earlier slider for its id.
	 */
	private final Map<String, JSlider> planLegWidthSliders = new LinkedHashMap<>();

	// Icons of the population edit-target button: active for the current edit target, inactive otherwise.
	private javax.swing.ImageIcon editTargetIcon;
	private javax.swing.ImageIcon editTargetInactiveIcon;

	/**
	 * A copy of the panel's layer order, refreshed only by syncPopulationLayerKeys.
	 */
	private java.util.List<Layer.LayerKey> layerOrder;

	// Undo/redo history; also records added and removed population layers.
	private UndoRedoManager undoRedoManager;

	/**
	 * Builds the controls row for the plan Activities layer of a population: visibility button,
	 * edit-target button (with several populations), style button, person search and activity size slider.
	 *
	 * @return the controls panel, or null if the population layer does not exist
	 */
	private JPanel createPlanActivityControlsPanel(Layer.LayerKey layerKey) {
		// The key's subId is a population layer id; if no layer has that id, no row is built and
		// the caller gets null.
		PopulationManager populationLayer = this.networkPanel.getPopulationLayerById(layerKey.subId());
		if (populationLayer == null) {
			return null;
		}

		// After a toggle the draw flag changes, and the size slider's enabled state below depends
		// on it, so controls are re-enabled with editNetworkHasData() as well as repainted.
		JButton showPlanActivitiesButton = createLayerVisibilityButton("Toggle activities of " + populationLayer.getName(),
				populationLayer.getDrawActivities(), isVisible -> {
					populationLayer.setDrawActivities(isVisible);
					this.networkPanel.repaint();
					this.setControlsEnabled(editNetworkHasData());
				});
		// Marks this population as the edit target, or switches the edit target to it.
		JButton editTargetBtn = createPopulationEditTargetButton(populationLayer);
		// The panel is repainted after the styler dialog is shown, so changes made to the activity
		// styler appear on the map.
		JComponent styleButton = this.createStyleButton(e -> {
			StylerDialogActivityPlan dialog = new StylerDialogActivityPlan(QuavaRioGuiApp.this, populationLayer.getActivityStyler(), populationLayer, this.networkPanel);
			dialog.setVisible(true);
			this.networkPanel.repaint();
		});

		JPanel topRowPanel = new JPanel(new BorderLayout());
		JPanel leftSide = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		leftSide.setOpaque(false);
		leftSide.add(showPlanActivitiesButton);
		if (editTargetBtn != null) {
			leftSide.add(editTargetBtn);
		}
		topRowPanel.add(leftSide, BorderLayout.WEST);
		topRowPanel.add(styleButton, BorderLayout.EAST);

		// The range 1..25000 and exponent 3.0 must match the arguments passed to powerSliderValue
		// in the listener; otherwise the slider's start position and the size it sets would
		// disagree.
		JSlider sizeSlider = createPowerSlider("Activity Size", 1, 25000, populationLayer.getActivitySize(), 3.0,
				e -> {
					double value = powerSliderValue(((JSlider) e.getSource()).getValue(), 1, 25000, 3.0);
					populationLayer.setActivitySize(value);
					this.networkPanel.repaint();
				});
		// Allow editing when the layer has content OR when the user is in an interactive drawing
		// mode (ADD_PLAN) and likely about to create plans.
		boolean inAddMode = (this.networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_PLAN);
		// Example: an empty layer in ADD_PLAN mode with activities shown gets an enabled slider,
		// while a layer with data but hidden activities gets a disabled one.
		sizeSlider.setEnabled((populationLayer.hasData() || inAddMode) && populationLayer.getDrawActivities());
		this.planActivitySizeSliders.put(populationLayer.getLayerId(), sizeSlider);

		// Find a person of this population by ID.
		JPanel searchPanel = createPersonSearchPanel(populationLayer);

		// The last argument is true with a single population layer, which is the same condition
		// under which no edit-target button is created.
		JPanel panel = createReorderableLayerPanel(layerKey, Layer.rowLabel(Layer.LayerType.ACTIVITIES_FROM_PLANS.toString(), populationLayer.getName(), this.networkPanel.getPopulationLayers().size() <= 1), topRowPanel, searchPanel, sizeSlider);
		// The menu and the rename double-click attach to the whole row panel, not to its buttons.
		installPopulationLayerContextMenu(panel, populationLayer);

		return panel;
	}

	/** The button that marks or switches the population edit target. Null when the scenario
	 *  has a single population - there is no possible target switch to mark. */
	private javax.swing.JButton createPopulationEditTargetButton(PopulationManager populationLayer) {
		// Callers add the button only when it is non-null, so with one population the row simply
		// lacks it.
		if (this.networkPanel.getPopulationLayers().size() <= 1) return null;
		boolean isEditTarget = (this.networkPanel.getEditPopulationLayer() == populationLayer);
		// Icon and tooltip are fixed when the button is built; a click rebuilds every row, so all
		// buttons show the new target afterwards.
		javax.swing.JButton editTargetBtn = createLayerIconToggleButton(isEditTarget
				? "Edit mode is on: plans drawn or edited on the map belong to this population."
				: "Switch edit mode to this population, so map edits apply to it", isEditTarget ? editTargetIcon : editTargetInactiveIcon);
		// The steps run in order: set the target on the panel, mirror it into populationManager,
		// rebuild rows so the icons update, then recompute which controls are enabled.
		editTargetBtn.addActionListener(e -> {
			this.networkPanel.setEditPopulationLayer(populationLayer);
			this.populationManager = populationLayer;
			this.rebuildLayerControls();
			this.setControlsEnabled(editNetworkHasData());
		});
		return editTargetBtn;
	}

	private JPanel createPersonSearchPanel(PopulationManager populationLayer) {
		JTextField searchField = new JTextField(8);
		JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
		findButton.addActionListener(e -> {
			// The text is trimmed, so "  42 " looks up person "42"; blank input returns silently
			// without a message.
			String idStr = searchField.getText().trim();
			if (idStr.isEmpty())
				return;
			Id<Person> personId = Id.createIdForPerson(idStr);
			// The lookup covers only this layer's population, so a person with the same id in
			// another population is reported as not found.
			Person person = populationLayer.getPopulation().getPersons().get(personId);
			if (person != null) {
				// select the person and center on its first activity
				this.networkPanel.getSelectionModel().selectPersonFromPopulationAndPlanElements(populationLayer, person);
				// Only the selected plan is searched, and the first PlanActivity in element order
				// is the one centered on.
				PlanActivity firstActivity = person.getSelectedPlan().getPlanElements().stream()
						.filter(pe -> pe instanceof PlanActivity)
						.map(PlanActivity.class::cast)
						.findFirst().orElse(null);
				if (firstActivity != null) {
					this.networkPanel.centerOnCoord(firstActivity.getCoord());
				}
			} else {
				JOptionPane.showMessageDialog(this,
						"Person with ID '" + idStr + "' not found in population '" + populationLayer.getName() + "'.",
						"Search Result", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		return createLayerSearchPanel(searchField, findButton);
	}

	/**
	 * Builds the controls row for the plan Legs layer of a population: visibility button,
	 * edit-target button (with several populations), style button, person search and leg width slider.
	 *
	 * @return the controls panel, or null if the population layer does not exist
	 */
	private JPanel createPlanLegControlsPanel(Layer.LayerKey layerKey) {
		// Works like createPlanActivityControlsPanel, but drives the legs draw flag, the leg
		// styler and the leg width instead of activity size.
		PopulationManager populationLayer = this.networkPanel.getPopulationLayerById(layerKey.subId());
		if (populationLayer == null) {
			return null;
		}

		JButton showPlanLegsButton = createLayerVisibilityButton("Toggle legs of " + populationLayer.getName(),
				populationLayer.getDrawLegs(), isVisible -> {
					populationLayer.setDrawLegs(isVisible);
					this.networkPanel.repaint();
					this.setControlsEnabled(editNetworkHasData());
				});
		// Marks this population as the edit target, or switches the edit target to it.
		JButton editTargetBtn = createPopulationEditTargetButton(populationLayer);
		JComponent styleButton = this.createStyleButton(e -> {
			StylerDialogLegPlan dialog = new StylerDialogLegPlan(QuavaRioGuiApp.this, populationLayer.getLegStyler(), populationLayer, this.networkPanel);
			dialog.setVisible(true);
			this.networkPanel.repaint();
		});

		JPanel topRowPanel = new JPanel(new BorderLayout());
		JPanel leftSide = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		leftSide.setOpaque(false);
		leftSide.add(showPlanLegsButton);
		if (editTargetBtn != null) {
			leftSide.add(editTargetBtn);
		}
		topRowPanel.add(leftSide, BorderLayout.WEST);
		topRowPanel.add(styleButton, BorderLayout.EAST);

		JSlider widthSlider = createPowerSlider("Leg Width", 1, 25000, populationLayer.getLegWidth(), 3.0,
				e -> {
					// Uses the same 1, 25000 and 3.0 as the slider creation above, so position and
					// width stay consistent.
					double value = powerSliderValue(((JSlider) e.getSource()).getValue(), 1, 25000, 3.0);
					populationLayer.setLegWidth(value);
					this.networkPanel.repaint();
				});
		// Allow editing when the layer has content OR when the user is in an interactive drawing
		// mode (ADD_PLAN) and likely about to create plans.
		boolean inAddMode = (this.networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_PLAN);
		// Same rule as for activity size: content or ADD_PLAN mode, and only while legs are drawn.
		widthSlider.setEnabled((populationLayer.hasData() || inAddMode) && populationLayer.getDrawLegs());
		this.planLegWidthSliders.put(populationLayer.getLayerId(), widthSlider);

		// Find a person of this population by ID.
		JPanel searchPanel = createPersonSearchPanel(populationLayer);

		JPanel panel = createReorderableLayerPanel(layerKey, Layer.rowLabel(Layer.LayerType.LEGS_FROM_PLANS.toString(), populationLayer.getName(), this.networkPanel.getPopulationLayers().size() <= 1), topRowPanel, searchPanel, widthSlider);
		installPopulationLayerContextMenu(panel, populationLayer);

		return panel;
	}

	/** The right-click menu of a population layer's row; a double-click renames the layer. */
	private void installPopulationLayerContextMenu(JPanel layerPanel, PopulationManager populationLayer) {
		// The source file name is appended only when the layer has one, for example a layer loaded
		// from disk rather than created empty.
		layerPanel.setToolTipText("Population layer \"" + populationLayer.getName() + "\""
				+ (populationLayer.getSourceFile() != null ? " — " + populationLayer.getSourceFile().getName() : "")
				+ " (double-click to rename, right-click for layer options)");
		MouseAdapter adapter = new MouseAdapter() {
			private void maybeShowPopup(MouseEvent e) {
				// Popup triggers are tested on both press and release, because Swing platforms
				// differ in which of the two events reports isPopupTrigger.
				if (!e.isPopupTrigger()) {
					return;
				}
				// The menu is rebuilt on every trigger, so enabled states such as hasData() and
				// the layer count reflect the moment of the click.
				JPopupMenu popup = new JPopupMenu();
				JMenuItem renameItem = new JMenuItem("Rename Layer...");
				renameItem.addActionListener(ev -> QuavaRioGuiApp.this.renamePopulationLayer(populationLayer));
				popup.add(renameItem);
				JMenuItem tableItem = new JMenuItem("View Table...");
				tableItem.setEnabled(populationLayer.hasData());
				// Both the activity and the leg row open the table for this layer's
				// LEGS_FROM_PLANS key.
				tableItem.addActionListener(ev -> QuavaRioGuiApp.this.openTableForLayer(Layer.LayerKey.of(Layer.LayerType.LEGS_FROM_PLANS, populationLayer.getLayerId())));
				popup.add(tableItem);
				JMenuItem loadItem = new JMenuItem("Load Population File into this Layer...");
				loadItem.addActionListener(ev -> {
					// A null file means the chooser was cancelled; the load receives the chosen
					// layer as target and null as its third argument.
					File file = QuavaRioGuiApp.this.choosePopulationFileToLoad();
					if (file != null) {
						QuavaRioGuiApp.this.loadPopulationFileInto(file, populationLayer, null);
					}
				});
				popup.add(loadItem);
				JMenuItem exportItem = new JMenuItem("Export this Layer...");
				exportItem.setEnabled(populationLayer.hasData());
				exportItem.addActionListener(ev -> QuavaRioGuiApp.this.exportPopulationLayer(populationLayer));
				popup.add(exportItem);
				// Add a fresh (empty) layer, or remove this one - but never the last remaining
				// population layer.
				popup.addSeparator();
				JMenuItem newLayerItem = new JMenuItem("New Population Layer");
				newLayerItem.addActionListener(ev -> QuavaRioGuiApp.this.createNewPopulationLayer());
				popup.add(newLayerItem);
				JMenuItem removeItem = new JMenuItem("Remove this Layer");
				// Disabled with a single layer; removePopulationLayer checks the same condition
				// again, so it also holds when called from elsewhere.
				removeItem.setEnabled(QuavaRioGuiApp.this.networkPanel.getPopulationLayers().size() > 1);
				removeItem.addActionListener(ev -> QuavaRioGuiApp.this.removePopulationLayer(populationLayer));
				popup.add(removeItem);
				popup.addSeparator();
				QuavaRioGuiApp.this.addStyleCopyPasteItems(popup, QuavaRioGuiApp.this.populationStyleKind(), populationLayer);
				QuavaRioGuiApp.this.addCrsMenuItems(popup, populationLayer);
				QuavaRioGuiApp.this.showLayerPopup(popup, e);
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
				// Only a left double-click renames; right clicks go through the popup path.
				if (javax.swing.SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					QuavaRioGuiApp.this.renamePopulationLayer(populationLayer);
				}
			}
		};
		// Marks the row as having its own menu, so code that reads this client property can tell
		// it apart from rows without one.
		layerPanel.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
		layerPanel.addMouseListener(adapter);
	}

	private void renamePopulationLayer(PopulationManager populationLayer) {
		// The prompt names both layer types, because a single name serves the activities and legs
		// rows of the population.
		String name = askForLayerName(Layer.LayerType.ACTIVITIES_FROM_PLANS + "\"/\"" + Layer.LayerType.LEGS_FROM_PLANS, populationLayer.getName());
		// Null means the dialog was cancelled; a name that is blank after trimming is ignored in
		// the same way.
		if (name == null) {
			return;
		}
		name = name.trim();
		if (name.isEmpty()) {
			return;
		}
		// The duplicate check ignores case and skips the layer itself, so "Pop" can be renamed to
		// "pop", but not to the name of another layer written in different case.
		for (PopulationManager other : this.networkPanel.getPopulationLayers()) {
			if (other != populationLayer && other.getName().equalsIgnoreCase(name)) {
				JOptionPane.showMessageDialog(this, "A population layer named '" + name + "' already exists.", "Duplicate Name", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		final String n = name;
		// The old and new names go to renameUndoably together with a callback that applies a name
		// and refreshes the rows, data listeners, map and log.
		this.renameUndoably(populationLayer.getName(), n,
				value -> { populationLayer.setName(value); rebuildLayerControls(); notifyDataChanged(); this.networkPanel.repaint(); this.infoTextArea.append("\nPopulation layer renamed to '" + value + "'."); });
	}

	/**
	 * Adds a new, empty population layer and makes it the edit target: plans drawn or edited
	 * afterwards belong to it until another layer is selected.
	 *
	 * @return the new layer
	 */
	public PopulationManager createNewPopulationLayer() {
		// The name comes from nextPopulationLayerName; both draw flags are switched on so the new
		// layer shows as soon as it gets plans.
		PopulationManager layer = this.networkPanel.addPopulationLayer(this.networkPanel.nextPopulationLayerName());
		layer.setDrawActivities(true);
		layer.setDrawLegs(true);
		// Undo recording is skipped while no UndoRedoManager exists.
		if (this.undoRedoManager != null) this.undoRedoManager.recordPopulationLayerAdded(layer);
		this.networkPanel.setEditPopulationLayer(layer);
		this.populationManager = layer;
		// Layer keys are synced before rebuilding, so the rebuilt rows include the new layer.
		syncPopulationLayerKeys();
		// Close the population dialog (if open), as it belongs to the previous edit target.
		if (this.populationDialog != null) {
			this.populationDialog.dispose();
			this.populationDialog = null;
		}
		this.rebuildLayerControls();
		this.setControlsEnabled(editNetworkHasData());
		this.networkPanel.repaint();
		this.infoTextArea.append("\nNew population layer '" + layer.getName() + "' created and set to edit mode.");
		return layer;
	}

	/**
	 * Removes a population layer after confirmation - the counterpart of
	 * {@link #createNewPopulationLayer()}. The last remaining population layer cannot be removed.
	 */
	void removePopulationLayer(PopulationManager populationLayer) {
		// Single-layer guard: at least one population layer always remains, whichever caller
		// triggers removal.
		if (this.networkPanel.getPopulationLayers().size() <= 1) {
			JOptionPane.showMessageDialog(this, "The last population layer cannot be removed.", "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// When not interactive, the confirmation is skipped and treated as YES.
		int choice = !isInteractive() ? javax.swing.JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(this,
				"Remove population layer '" + populationLayer.getName() + "' with " + populationLayer.getPopulation().getPersons().size() + " person(s)?",
				"Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (choice != JOptionPane.YES_OPTION) {
			return;
		}
		// The slider entries are dropped first, so the maps hold no sliders for a layer that no
		// longer exists.
		this.planActivitySizeSliders.remove(populationLayer.getLayerId());
		this.planLegWidthSliders.remove(populationLayer.getLayerId());
		// Record the removal so it can be undone.
		if (this.undoRedoManager != null) this.undoRedoManager.recordPopulationLayerRemoved(populationLayer);
		this.networkPanel.removePopulationLayer(populationLayer);
		// The edit target is read back from the panel, since the removed layer may have been the
		// target and the panel picks the replacement.
		this.populationManager = this.networkPanel.getEditPopulationLayer();
		// Clearing the selection prevents it from still pointing at persons of the removed
		// population.
		this.networkPanel.getSelectionModel().clearSelection();
		syncPopulationLayerKeys();
		// Remove the population's scenario-file entry (if any), so the file list stays in sync
		// with the layers.
		if (this.scenarioFilesPanel != null) {
			// The entry name is built from the layer name by populationFileEntryName, the same
			// helper that names the entry elsewhere.
			this.scenarioFilesPanel.removeFile(populationFileEntryName(populationLayer));
		}
		// Close the population dialog (if open), so it does not refer to the removed layer.
		if (this.populationDialog != null) {
			this.populationDialog.dispose();
			this.populationDialog = null;
		}
		this.rebuildLayerControls();
		this.setControlsEnabled(editNetworkHasData());
		this.networkPanel.repaint();
		this.infoTextArea.append("\nPopulation layer '" + populationLayer.getName() + "' removed.");
		refreshChangeEventsAndHouseholdsTables();
	}

	/**
	 * Exports a single population layer to an .xml.gz or .xml file chosen by the user, asking
	 * before an existing file is overwritten.
	 *
	 * @param layer population layer to export, or null if no layer is targeted
	 */
	private void exportPopulationLayer(PopulationManager layer) {
		if (layer == null || !layer.hasData()) {
			JOptionPane.showMessageDialog(this, "No population to export.", "Info", JOptionPane.WARNING_MESSAGE);
			return;
		}

		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Save Population As...");

		// Characters other than letters, digits, dot, underscore and hyphen become underscores;
		// "My Pop/2" is offered as "My_Pop_2".
		String sanitizedName = layer.getName().replaceAll("[^A-Za-z0-9._-]", "_");
		fc.setSelectedFile(new File(sanitizedName));
		// The gzip filter is set as the default, and plain XML is offered as an alternative
		// filter.
		FileNameExtensionFilter gzFilter = new FileNameExtensionFilter("GZipped XML (*.xml.gz)", "xml.gz", "gz");
		fc.setFileFilter(gzFilter);
		fc.addChoosableFileFilter(new FileNameExtensionFilter("XML (*.xml)", "xml"));

		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		// The selected path and the chooser are passed to ensureFileExtension, and the overwrite
		// check runs on the path it returns.
		File fileToSave = new File(ensureFileExtension(fc.getSelectedFile().getAbsolutePath(), fc));

		if (fileToSave.exists()) {
			int result = JOptionPane.showConfirmDialog(this,
					"The file \"" + fileToSave.getName() + "\" already exists.\nDo you want to overwrite it?",
					"Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.YES_OPTION)
				return;
		}
		try {
			// Coordinates are written through the transform from exportCrs(layer); any exception
			// is printed and reported in an error dialog, and the file chooser is not reopened.
			new PopulationWriter(layer.getPopulation()).setCoordinateTransform(exportCrs(layer)).write(fileToSave.getAbsolutePath());
			this.infoTextArea.append("\nPopulation layer '" + layer.getName() + "' saved to: " + fileToSave.getAbsolutePath());
			JOptionPane.showMessageDialog(this, "Population saved successfully to:\n" + fileToSave.getName(), "Save Successful", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error saving population: " + e.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	// ================================================================
	// Populations, facilities and links: binding a population to a
	// facilities layer and resolving activity coordinates.
	// ----------------------------------------------------------------

	/** The set of link ids referenced by the planned activities; stops early once more than 500 are found. */
	private Set<Id<Link>> referencedLinkIds(PopulationManager populationLayer) {
		// Covers all plans of each person, not only the selected one; the size limit is checked
		// after each person, so the result can pass 500 by one person's ids, for example 498 plus
		// 5 gives 503.
		Set<Id<Link>> ids = new HashSet<>();
		if (populationLayer.getPopulation() == null) {
			return ids;
		}
		for (Person person : populationLayer.getPopulation().getPersons().values()) {
			for (Plan plan : person.getPlans()) {
				for (PlanElement pe : plan.getPlanElements()) {
					if (pe instanceof PlanActivity act && act.getLinkId() != null) {
						ids.add(act.getLinkId());
					}
				}
			}
			if (ids.size() > 500) {
				return ids;
			}
		}
		return ids;
	}

	/** The name of a population layer's entry in the scenario-file list. */
	private String populationFileEntryName(PopulationManager layer) {
		return "Population: " + layer.getName();
	}

	/**
	 * Binds a population to the facilities layer its facility references belong to. With a single
	 * candidate it is bound directly; with several, the layer containing most of the referenced
	 * facility ids is preselected, and the user chooses (or, when not interactive, that layer is taken).
	 *
	 * @return false when the user cancelled the choice (no rebinding happened)
	 */
	private boolean bindPopulationToFacilities(PopulationManager populationLayer) {
		// Null or no candidates count as success (true); only a cancelled choice returns false.
		if (populationLayer == null) {
			return true;
		}
		java.util.List<FacilitiesManager> candidates = this.networkPanel.facilitiesLayersFor(populationLayer);
		if (candidates.isEmpty()) {
			return true; // nothing to bind against
		}
		if (candidates.size() == 1) {
			populationLayer.setFacilitiesLayerId(candidates.get(0).getLayerId());
			return true;
		}
		// Best guess: the layer containing the most of the referenced facility ids.
		FacilitiesManager bestMatch = candidates.get(0);
		int bestScore = -1;
		// Scores count only the possibly truncated sample from referencedFacilityIds, not every
		// reference in a large population.
		Set<Id<Facility>> referenced = referencedFacilityIds(populationLayer);
		for (FacilitiesManager candidate : candidates) {
			int score = 0;
			for (Id<Facility> id : referenced) {
				if (candidate.getFacilities().getFacilities().containsKey(id)) {
					score++;
				}
			}
			if (score > bestScore) {
				bestScore = score;
				bestMatch = candidate;
			}
		}
		if (!isInteractive()) {
			populationLayer.setFacilitiesLayerId(bestMatch.getLayerId());
			return true;
		}
		// Let the user pick among all candidates; the best guess is preselected.
		FacilitiesManager chosen = (FacilitiesManager) JOptionPane.showInputDialog(this,
				"Which facilities layer do the facility references of '" + populationLayer.getName() + "' belong to?",
				"Bind Layer To Facilities", JOptionPane.QUESTION_MESSAGE,
				null, candidates.toArray(), bestMatch);
		if (chosen == null) {
			return false;
		}
		populationLayer.setFacilitiesLayerId(chosen.getLayerId());
		return true;
	}

	/** The facilities of the layer the population is bound to, or null if there is none. */
	private Facilities facilitiesForPopulationRead(PopulationManager populationLayer) {
		// Lookup goes through the panel's binding for this population, not through any scan of
		// facility ids.
		FacilitiesManager layer = this.networkPanel.facilitiesLayerFor(populationLayer);
		return layer != null ? layer.getFacilities() : null;
	}

	/**
	 * Gives each activity without coordinates that references a facility the coordinates of that
	 * facility in the layer the population is bound to. Activities that already have coordinates
	 * are left untouched. Returns the number of activities that could not be placed.
	 */
	private int resolveActivityCoordsFromFacilities(PopulationManager populationLayer) {
		if (populationLayer == null || populationLayer.getPopulation() == null) {
			return 0;
		}
		FacilitiesManager layer = this.networkPanel.facilitiesLayerFor(populationLayer);
		// Without a bound layer facilities is null, so every activity that has a facility id but
		// no coordinates counts as unresolved.
		Facilities facilities = layer != null ? layer.getFacilities() : null;
		int unresolved = 0;
		Set<Id<Facility>> missing = new java.util.LinkedHashSet<>();
		for (Person person : populationLayer.getPopulation().getPersons().values()) {
			for (Plan plan : person.getPlans()) {
				for (PlanElement pe : plan.getPlanElements()) {
					// Skips non-activities, activities that already have coordinates, and
					// activities with no facility reference.
					if (!(pe instanceof PlanActivity act) || act.getCoord() != null || act.getFacilityId() == null) {
						continue;
					}
					Facility facility = facilities != null ? facilities.getFacilities().get(act.getFacilityId()) : null;
					if (facility != null && facility.getCoord() != null) {
						act.setCoord(facility.getCoord());
					} else {
						// unresolved counts activities, while missing keeps at most 10 distinct
						// facility ids for the message.
						unresolved++;
						if (missing.size() < 10) {
							missing.add(act.getFacilityId());
						}
					}
				}
			}
		}
		// Example: 25 unplaced activities over 3 facility ids list all 3 ids and still append ",
		// ...", since the comparison is between the activity count and the number of listed ids.
		if (unresolved > 0) {
			this.infoTextArea.append("\nWarning: " + unresolved + " activity/activities reference a facility that "
					+ (layer != null ? "'" + layer.getDisplayName() + "'" : "no facilities layer")
					+ " does not have, and could not be placed: " + missing
					+ (unresolved > missing.size() ? ", ..." : ""));
		}
		return unresolved;
	}

	/**
	 * Places link-referencing activities on the links of the network the population belongs to,
	 * and reports the activities whose link the network does not have.
	 */
	private void resolveActivityCoordsFromLinks(PopulationManager populationLayer) {
		if (populationLayer == null || populationLayer.getPopulation() == null) {
			return;
		}
		// The network is the one the panel assigns to this population, not necessarily the field
		// network.
		Network network = this.networkPanel.networkFor(populationLayer);
		Set<Id<Link>> missing = new java.util.LinkedHashSet<>();
		// placeActivitiesOnLinks fills missing with link ids it cannot find and returns the count
		// of unplaced activities.
		int unresolved = PopulationManager.placeActivitiesOnLinks(populationLayer.getPopulation(), network, missing);
		if (unresolved > 0) {
			// The LinkedHashSet keeps the first 10 missing links in the order they were found; ",
			// ..." is added only when more distinct links exist.
			java.util.List<Id<Link>> sample = missing.stream().limit(10).toList();
			this.infoTextArea.append("\nWarning: " + unresolved
					+ " activity/activities are placed by link only, and the network does not have their link, so they could not be placed: "
					+ sample + (missing.size() > sample.size() ? ", ..." : ""));
		}
	}

	/** The set of facility ids referenced by the planned activities; stops early once more than 500 are found. */
	private Set<Id<Facility>> referencedFacilityIds(PopulationManager populationLayer) {
		// Same scan and early stop as referencedLinkIds, collecting facility ids instead of link
		// ids.
		Set<Id<Facility>> ids = new HashSet<>();
		if (populationLayer.getPopulation() == null) {
			return ids;
		}
		for (Person person : populationLayer.getPopulation().getPersons().values()) {
			for (Plan plan : person.getPlans()) {
				for (PlanElement pe : plan.getPlanElements()) {
					if (pe instanceof PlanActivity act && act.getFacilityId() != null) {
						ids.add(act.getFacilityId());
					}
				}
			}
			if (ids.size() > 500) {
				return ids;
			}
		}
		return ids;
	}

	/** Keeps the layer-order keys consistent with the (possibly changed) set of population layers. */
	private void syncPopulationLayerKeys() {
		// The panel updates its keys first, and then the local layerOrder is refreshed from it, so
		// both stay in step.
		this.networkPanel.syncPopulationLayerKeys();
		this.layerOrder = this.networkPanel.getLayerOrder();
	}

}
