/*
 * Provides a Swing window for editing facilities layers, with one LayerTab per layer; each tab
 * holds a network selector and two tables backed by FacilitiesTableModel and
 * ActivityOptionsTableModel. Edits from cells, buttons and context menus write straight into the
 * Facility objects. The undo manager records a snapshot before each write, and the network panel
 * is told afterwards so the map redraws. The outer frame keeps state shared by all tabs: the undo
 * mark that Cancel reverts to, the hasUnsavedChanges flag set by table-model events, and
 * isBulkEditing, which multi-row writes set so that per-cell writes skip their own snapshot and
 * map refresh. Checked rows live in each tab's checkedFacilityIds set; both tables share it, and
 * it is mirrored into the map selection. Static helpers keep attribute column classes in one map
 * keyed by attribute name and find persons whose plans refer to given facilities.
 */
package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.FacilityActivityOption;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.DialogNewAttribute;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.network.NetworkLayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.LineSegment;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Multi-layer facilities editor: one tab per facilities layer (a single
 * layer is shown without a tab header). Each tab carries a "Network"
 * selector plus the Facilities and Activity Options tables.
 * <p>
 * Every change records an undo snapshot before it is made. OK/Apply commit
 * the current state; Cancel (or closing the window) with unsaved changes
 * asks whether to save, and otherwise rolls back to the undo mark taken at
 * opening or at the last apply.
 */
public class EditorDialogFacilities extends JFrame
		implements QuavaRioGuiApp.DataChangeListener {

	/**
	 * The frame that owns this window; "Show on Map" brings it to the front and gives it focus
	 * after zooming, so the map is visible while this window stays open.
	 */
	private JFrame parentFrame;
	/**
	 * The map panel this window works against. It supplies the facilities, population and network
	 * layers, the selection model and, through getAppReference, the undo manager. Its
	 * onDataChanged is called after writes so the map redraws.
	 */
	private QuavaRioPanel networkPanel;

	// One tab per facilities layer.
	private final JTabbedPane layerTabs = new JTabbedPane();
	/**
	 * Tabs in Layer.inTabOrder order. While the tab pane is installed, index i here is tab index i
	 * in layerTabs, which selectTabFor and setSelectedFacilities rely on when they select a tab by
	 * position.
	 */
	private final List<LayerTab> tabs = new ArrayList<LayerTab>();
	// What is installed in the dialog's center - the tab pane, or the single
	// layer's tab as content when there is only one.
	private Component installedCenter;

	/** Attribute column classes by attribute name, shared by all layers and
	 *  tables. */
	private static final Map<String, Class<?>> facilityAttributeColumnClasses = new HashMap<>();

	/**
	 * Undo position that Cancel returns to. It is taken when the window opens, on every apply, and
	 * on external changes while nothing from this window is pending.
	 */
	private Object initialUndoMark; // shared undo/redo across all tabs

	/** Set during bulk edits: cell writes then skip their own undo snapshot
	 *  and map refresh. */
	public boolean isBulkEditing = false;

	/**
	 * Set by the table-model listeners each LayerTab installs, so any model event outside an
	 * external refresh counts, including the refresh after a button action. Cleared only by
	 * applyChanges.
	 */
	private boolean hasUnsavedChanges = false; // if true -> prompt before closing
	// Set while refreshing because the data changed externally
	// (onDataChanged()).
	private boolean isExternalRefresh = false;

	/**
	 * Registers for data-change callbacks first (dispose unregisters again), then takes the undo
	 * mark before any tab exists, so a later Cancel reverts everything done from this window.
	 */
	public EditorDialogFacilities(JFrame parent, QuavaRioPanel networkPanel) {
		super("Facilities Editor");
		this.parentFrame = parent;
		this.networkPanel = networkPanel;
		this.networkPanel.getAppReference().addDataChangeListener(this);
		this.initialUndoMark = this.networkPanel.getAppReference().getUndoRedoManager().getUndoMark();

		setSize(1200, 800);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		// Builds the layer tabs and installs them in the center before the button row is added to
		// the south.
		rebuildLayerTabs();

		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> cancelAndRestore());
		bottomPanel.add(cancelButton);

		JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(e -> applyChanges());
		bottomPanel.add(applyButton);

		JButton closeButton = new JButton("OK");
		// OK is Apply followed by dispose. Because applyChanges rebases the mark and clears the
		// flag, nothing is reverted on this path.
		closeButton.addActionListener(e -> {
			applyChanges();
			dispose();
		});
		bottomPanel.add(closeButton);

		add(bottomPanel, BorderLayout.SOUTH);
		// The default close is disabled so that closing goes through the window listener below and
		// reaches cancelAndRestore, which can prompt, save or revert instead of just discarding
		// the window.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancelAndRestore();
			}
		});
		UIUtils.addCloseOnWShortcut(this);
	}

	/**
	 * Callback from the application for any data change, including those caused by this window.
	 * The flag keeps table events fired by this refresh from counting as unsaved edits, and the
	 * finally block resets it even when a refresh throws, so later user edits are still tracked.
	 */
	@Override
	public void onDataChanged() {

		// External change: the refresh itself does not count as an unsaved edit.
		this.isExternalRefresh = true;
		try {
		// Without own pending changes the undo mark follows external changes;
		// a pre-existing hasUnsavedChanges flag is never cleared here.
		if (!this.hasUnsavedChanges) {
			// Rebasing here means a later Cancel does not revert changes made elsewhere while this
			// window had nothing pending. Once it has pending edits the mark stays put, so a
			// revert also undoes external changes made after that point.
			this.initialUndoMark = this.networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
		}
		// Tabs are synced before refreshing, so a layer removed elsewhere is no longer refreshed
		// and a new layer gets its tab. Each remaining tab then re-reads its tables and its
		// network choice.
		syncLayerTabs(); // layer set may have changed externally
		for (LayerTab tab : this.tabs) { // refresh underlying data
			tab.refreshTables();
			tab.updateNetworkSelector(); // bindings and networks may have changed
		}
		} finally {
			this.isExternalRefresh = false;
		}
	}

	/** Builds the tab set from the current facilities layers - one tab per
	 *  layer, or the single layer's tab as content without a tab header. */
	private void rebuildLayerTabs() {
		// Each rebuild creates new LayerTab objects, so the checks, filter texts and table sorting
		// of the old tabs are not carried over.
		this.tabs.clear();
		for (FacilitiesManager fac : Layer.inTabOrder(this.networkPanel.getFacilitiesLayers()))
			this.tabs.add(new LayerTab(fac));
		installLayerTabs();
	}

	/** Puts the tab pane - or the single tab without a header - into the
	 *  dialog's center. */
	private void installLayerTabs() {
		// The previous center may be the tab pane or a bare LayerTab; it is removed first so that
		// BorderLayout.CENTER holds just one component.
		if (this.installedCenter != null) {
			remove(this.installedCenter);
			this.installedCenter = null;
		}
		// The pane is emptied even when it will not be shown, so a LayerTab does not stay
		// registered as a tab after it becomes the bare center.
		this.layerTabs.removeAll();
		// With exactly one layer, its LayerTab becomes the center without a tab header. Zero
		// layers fall into the else branch and install the empty tab pane; two or more layers add
		// one titled tab each.
		if (this.tabs.size() == 1)
			this.installedCenter = this.tabs.get(0);
		else {
			for (LayerTab tab : this.tabs)
				this.layerTabs.addTab(tab.layer.getDisplayName(), tab);
			this.installedCenter = this.layerTabs;
		}
		if (this.installedCenter != null)
			add(this.installedCenter, BorderLayout.CENTER);
		// The center changed after the frame may already be showing, so the layout is recomputed
		// and the window redrawn.
		revalidate();
		repaint();
	}

	/** Number of layer tabs (1 while the single tab is shown without a tab
	 *  header). */
	public int getLayerTabCount() { return this.tabs.size(); }

	/** Opens the given layer's tab. Layers without a tab are ignored. */
	public void showLayer(FacilitiesManager fac) {
		// Syncing first gives a layer created just before this call its tab, so the lookup below
		// can find it.
		syncLayerTabs();
		selectTabFor(fac);
	}

	private void selectTabFor(FacilitiesManager fac) {
		// With no header shown (one layer) there is nothing to select. A null layer, or one
		// without a tab, leaves the selection unchanged.
		if (fac == null || this.installedCenter != this.layerTabs)
			return;
		for (int i = 0; i < this.tabs.size(); i++)
			if (this.tabs.get(i).layer == fac) {
				this.layerTabs.setSelectedIndex(i);
				return;
			}
	}

	/** Reflect layer additions/removals and renames in the tabs. */
	private void syncLayerTabs() {
		List<FacilitiesManager> current = Layer.inTabOrder(this.networkPanel.getFacilitiesLayers());
		// Tabs are compared with the current layers by identity and position. Any difference in
		// count, members or order triggers a full rebuild, e.g. tabs [A, B] against layers [A, C]
		// or [B, A]; otherwise only titles are refreshed.
		boolean unchanged = current.size() == this.tabs.size();
		if (unchanged)
			for (int i = 0; i < current.size(); i++)
				if (this.tabs.get(i).layer != current.get(i)) {
					unchanged = false;
					break;
				}
		if (!unchanged) {
			// Rebuilt tabs: remember which layer was in the foreground so
			// the user's tab stays selected. A layer that is gone picks
			// whatever the shared selection now points at.
			LayerTab selected = activeTab();
			// The foreground layer is read before the rebuild discards the old tabs. If it is
			// still present it is reselected; otherwise the panel's edit facilities layer is
			// selected.
			FacilitiesManager selectedLayer = selected != null ? selected.layer : null;
			rebuildLayerTabs();
			selectTabFor(current.contains(selectedLayer)
					? selectedLayer : this.networkPanel.getEditFacilitiesLayer());
			// A rebuild already titles every tab with the current display name, so the rename pass
			// below is skipped.
			return;
		}
		// Titles exist only while the tab pane is installed, and a title is written only where the
		// shown one differs from the layer's display name.
		if (this.installedCenter == this.layerTabs)
			for (int i = 0; i < this.tabs.size(); i++) {
				String name = this.tabs.get(i).layer.getDisplayName();
				if (!name.equals(this.layerTabs.getTitleAt(i)))
					this.layerTabs.setTitleAt(i, name);
			}
	}

	/** The layer tab in the foreground - the single tab when no tab header is
	 *  shown, otherwise the selected one (null without layers). */
	private LayerTab activeTab() {
		if (this.tabs.isEmpty())
			return null;
		// getSelectedComponent is null on an empty pane. The instanceof test covers that case and
		// falls back to the first tab.
		if (this.installedCenter == this.layerTabs
				&& this.layerTabs.getSelectedComponent() instanceof LayerTab)
			return (LayerTab) this.layerTabs.getSelectedComponent();
		return this.tabs.get(0);
	}

	/**
	 * OK / Apply: commit any in-progress cell edits (each already recorded an
	 * undo state and fired onDataChanged - this just makes "OK" an explicit
	 * commit point) and rebase the undo mark so Cancel only reverts what came
	 * after this point.
	 */
	private void applyChanges() {
		// Both tables are asked to stop editing, so an unfinished edit in either table is
		// committed here.
		for (LayerTab tab : this.tabs) {
			// stopCellEditing pushes a half-typed value through the model's setValueAt, which
			// records its own undo snapshot. Doing this before the mark is rebased keeps that edit
			// on the committed side.
			if (tab.facilitiesTable.isEditing())
				tab.facilitiesTable.getCellEditor().stopCellEditing();
			if (tab.activityOptionsTable.isEditing())
				tab.activityOptionsTable.getCellEditor().stopCellEditing();
		}
		// After this point Cancel reverts only what happens later, and closing without further
		// edits no longer prompts.
		this.hasUnsavedChanges = false;
		this.initialUndoMark = this.networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
	}

	/**
	 * Cancel / closing the window: without unsaved changes it just closes.
	 * Otherwise the user chooses between cancelling the close, saving and
	 * closing, or rolling back to the undo mark and closing.
	 */
	private void cancelAndRestore() {
		// With no pending edits, closing needs no prompt, and edits already committed by Apply
		// stay in place.
		if (!this.hasUnsavedChanges) {
			dispose();
			return;
		}
		// Three outcomes: CANCEL keeps the window open, SAVE_AND_CLOSE commits like OK, and any
		// other choice rolls back to the mark.
		MStudioTableUtils.CloseDecision choice = MStudioTableUtils.confirmUnsavedChanges(EditorDialogFacilities.this);
		if (choice == MStudioTableUtils.CloseDecision.CANCEL)
			return;
		if (choice == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
			applyChanges();
			dispose();
			return;
		}
		// The revert is followed by clearing the map selection, so no selection made during the
		// reverted edits survives. Then come the panel refresh, a rebuild of the layer controls
		// and a repaint, and only then does the window close.
		this.networkPanel.getAppReference().getUndoRedoManager().revertToMark(this.initialUndoMark);
		this.networkPanel.getSelectionModel().clearSelection();
		this.networkPanel.onDataChanged();
		this.networkPanel.getAppReference().rebuildLayerControls();
		this.networkPanel.repaint();
		dispose();
	}

	/**
	 * Ticks the given facilities in their layers' tabs. Facilities are
	 * grouped by owning layer; the first non-empty one decides which tab is
	 * in the foreground.
	 */
	public void setSelectedFacilities(List<Facility> selectedFacilities) {
		// Facilities are matched to a tab by object identity, not by id alone. With two layers
		// that both hold id "f1", only the layer whose map holds that very Facility object
		// receives it.
		LayerTab firstMatch = null;
		for (LayerTab tab : this.tabs) {
			// Facilities belonging to other layers are ignored here - each
			// tab only gets its own.
			List<Facility> own = new ArrayList<>();
			if (selectedFacilities != null)
				for (Facility f : selectedFacilities)
					if (tab.facilities.getFacilities().get(f.getId()) == f)
						own.add(f);
			// Every tab gets a call, also with an empty list, so tabs that hold none of the given
			// facilities have their checks cleared. A null argument therefore clears the checks of
			// every tab.
			tab.setSelectedFacilities(own);
			if (firstMatch == null && !own.isEmpty())
				firstMatch = tab;
		}
		// Tab positions in the pane match indexes in tabs. With a single tab there is no header to
		// switch.
		if (firstMatch != null && this.tabs.size() > 1)
			this.layerTabs.setSelectedIndex(this.tabs.indexOf(firstMatch));
	}

	@Override
	public void dispose() {
		// Checks are cleared on close so the tables do not keep stale ticks. The listener
		// registered in the constructor is removed so the disposed window stops receiving
		// data-change callbacks.
		for (LayerTab tab : this.tabs) {
			tab.checkedFacilityIds.clear();
			if (tab.facilitiesTable != null)
				tab.facilitiesTable.repaint();
			if (tab.activityOptionsTable != null)
				tab.activityOptionsTable.repaint();
		}
		this.networkPanel.getAppReference().removeDataChangeListener(this);
		super.dispose();
	}

	/** The facilities table model of the given layer's tab, or null without
	 *  tab. */
	public TableModel tableModelFor(FacilitiesManager fac) {
		// Lookup is by identity of the layer object; a layer without a tab yields null.
		for (LayerTab tab : this.tabs)
			if (tab.layer == fac)
				return tab.facilitiesTableModel;
		return null;
	}

	/** The Activity Options table model of the given layer's tab, or null
	 *  without tab. */
	public TableModel activityOptionsTableModelFor(FacilitiesManager fac) {
		for (LayerTab tab : this.tabs)
			if (tab.layer == fac)
				return tab.activityOptionsTableModel;
		return null;
	}

	/**
	 * Persons with an activity at one of the given facilities, grouped by
	 * population layer. Only populations whose facility ids resolve in the
	 * given facilities layer are searched.
	 */
	public static Map<PopulationManager, List<Person>> personsUsingFacilities(
			QuavaRioPanel panel, FacilitiesManager fac,
			Collection<Id<Facility>> facilityIds) {
		// LinkedHashMap keeps the order of getPopulationLayers in the result.
		Map<PopulationManager, List<Person>> byPopulation = new LinkedHashMap<>();
		// Missing or empty input yields an empty map, not null, so callers can sum its lists
		// directly.
		if (panel == null || fac == null || facilityIds == null || facilityIds.isEmpty())
			return byPopulation;
		// A hash set makes each facility-id test per activity a constant-time lookup, however many
		// ids are passed.
		Set<Id<Facility>> wanted = new HashSet<>(facilityIds);
		for (PopulationManager pm : panel.getPopulationLayers()) {
			// Only populations registered at this layer break when its
			// facilities disappear.
			if (panel.facilitiesLayerFor(pm) != fac)
				continue;
			List<Person> affected = new ArrayList<>();
			for (Person person : pm.getPopulation().getPersons().values())
				if (usesAnyFacility(person, wanted))
					affected.add(person);
			// Populations with no affected person are left out, so an empty map means nobody uses
			// the facilities.
			if (!affected.isEmpty())
				byPopulation.put(pm, affected);
		}
		return byPopulation;
	}

	/** Everything registered at the given facilities: the registered persons
	 *  plus the registered activities as plan element ids. */
	public static ActivitiesAtFacilities activitiesAtFacilities(
			QuavaRioPanel panel, FacilitiesManager fac,
			Collection<Id<Facility>> facilityIds) {
		// Persons go into a set and activities into a list. A person with home and work both at
		// wanted facilities yields one PersonRef and two PlanElementIds.
		Set<PersonRef> persons = new HashSet<>();
		List<PlanElementId> activities = new ArrayList<>();
		// Same empty-input rule as personsUsingFacilities: the result is empty, not null.
		if (panel == null || fac == null || facilityIds == null || facilityIds.isEmpty())
			return new ActivitiesAtFacilities(persons, activities);
		Set<Id<Facility>> wanted = new HashSet<>(facilityIds);
		for (PopulationManager pm : panel.getPopulationLayers()) {
			if (panel.facilitiesLayerFor(pm) != fac) // see personsUsingFacilities
				continue;
			for (Person p : pm.getPopulation().getPersons().values()) {
				List<? extends Plan> plans = p.getPlans();
				// Index loops are used instead of for-each because planElementId needs the plan
				// position and element position of each match.
				for (int planIdx = 0; planIdx < plans.size(); planIdx++) {
					List<PlanElement> elements = plans.get(planIdx).getPlanElements();
					for (int elemIdx = 0; elemIdx < elements.size(); elemIdx++)
						if (elements.get(elemIdx) instanceof PlanActivity) {
							PlanActivity act = (PlanActivity) elements.get(elemIdx);
							// Activities without a facility id are skipped.
							if (act.getFacilityId() != null && wanted.contains(act.getFacilityId())) {
								persons.add(new PersonRef(pm.getLayerId(), p.getId()));
								activities.add(pm.planElementId(p, planIdx, elemIdx));
							}
						}
				}
			}
		}
		return new ActivitiesAtFacilities(persons, activities);
	}

	/** Result of {@link #activitiesAtFacilities}: registered persons and the
	 *  registered activities as plan element ids. */
	public static record ActivitiesAtFacilities(Set<PersonRef> persons,
			List<PlanElementId> activities) {}

	/**
	 * Stops at the first activity whose facility id is in the set. Persons without plans or
	 * activities yield false.
	 */
	private static boolean usesAnyFacility(Person person, Set<Id<Facility>> facilityIds) {
		for (Plan plan : person.getPlans())
			for (PlanElement el : plan.getPlanElements())
				if (el instanceof PlanActivity) {
					Id<Facility> fId = ((PlanActivity) el).getFacilityId();
					if (fId != null && facilityIds.contains(fId))
						return true;
				}
		return false;
	}

	/** One entry of a tab's network selector - null stands for "no network",
	 *  rendered as its own row so the choice to name none is a choice, not
	 *  an empty list. */
	private record NetworkChoice(NetworkLayer layer) {

		@Override
		public String toString() {
			// The combo box shows this text, so the "not assigned" row reads as a choice of its
			// own.
			return this.layer == null ? "— not assigned —" : this.layer.getDisplayName();
		}
	}

	/**
	 * One facilities layer's own view: the "Network" selector, the
	 * Facilities and Activity Options tables, and the tab's checked
	 * facilities.
	 */
	private class LayerTab extends JPanel {

		private static final long serialVersionUID = 1L;

		/**
		 * Layer object this tab belongs to; the tab lookups in the outer class compare it by
		 * identity.
		 */
		private final FacilitiesManager layer;
		/**
		 * Facilities container taken from the layer once, when the tab is built. Every table and
		 * action of this tab works on this object.
		 */
		private final Facilities facilities;

		// Facilities tab
		private JTable facilitiesTable;
		private FacilitiesTableModel facilitiesTableModel;
		private TableRowSorter<FacilitiesTableModel> facilitiesSorter;
		/**
		 * One field per view column, with field i above view column i. rebuildFilterPanel refills
		 * the list when the columns change.
		 */
		private List<JTextField> facilityColumnFilters = new ArrayList<>();
		// Activity Options tab
		private JTable activityOptionsTable;
		private ActivityOptionsTableModel activityOptionsTableModel;
		private TableRowSorter<ActivityOptionsTableModel> activityOptionsSorter;
		private final List<JTextField> activityOptionColumnFilters = new ArrayList<>();
		// Checked facilities - tab-local, preserved across data changes and
		// mirrored into the map selection.
		final Set<Id<Facility>> checkedFacilityIds = new HashSet<>();

		// Header line, see createNetworkPanel
		private JComboBox<NetworkChoice> networkSelector;
		private JLabel networkHint;
		/**
		 * True while updateNetworkSelector refills the combo box. JComboBox fires action events on
		 * addItem and setSelectedItem, and the listener ignores them while the flag is set, so a
		 * refill is not taken as the user's choice.
		 */
		private boolean syncingNetworkSelector;

		/**
		 * Order matters here. The layer and facilities fields are set before the panels are built,
		 * because the table models read parentTab.layer and the facilities in their constructors.
		 * The unsaved-change listeners are attached last, so the models' first refresh does not
		 * mark the window as changed.
		 */
		LayerTab(FacilitiesManager layer) {
			super(new BorderLayout());
			this.layer = layer;
			this.facilities = layer.getFacilities();
			add(createNetworkPanel(), BorderLayout.NORTH);
			JTabbedPane views = new JTabbedPane();
			views.addTab("Facilities", createFacilitiesPanel());
			views.addTab("Activity Options", createActivityOptionsPanel());
			add(views, BorderLayout.CENTER);

			// Track unsaved changes for the close-with-unsaved-changes
			// prompt; refreshes caused by external changes do not count.
			this.facilitiesTableModel.addTableModelListener(e -> {
				if (!EditorDialogFacilities.this.isExternalRefresh)
					EditorDialogFacilities.this.hasUnsavedChanges = true;
			});
			this.activityOptionsTableModel.addTableModelListener(e -> {
				if (!EditorDialogFacilities.this.isExternalRefresh)
					EditorDialogFacilities.this.hasUnsavedChanges = true;
			});
		}

		/**
		 * Gives the static nested table models, which only hold their LayerTab, a route to the
		 * enclosing window and its network panel.
		 */
		EditorDialogFacilities owner() { return EditorDialogFacilities.this; }

		/** The "Network" line above the tables: which network this layer is
		 *  bound to, and therefore what auto-connect and the Link ID checks
		 *  work against. */
		private JPanel createNetworkPanel() {
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

			this.networkSelector = new JComboBox<>();
			this.networkSelector.setPreferredSize(new Dimension(200, 28));
			this.networkSelector.addActionListener(e -> {
				if (this.syncingNetworkSelector)
					return;
				// Null when the box holds no items.
				NetworkChoice chosen = (NetworkChoice) this.networkSelector.getSelectedItem();
				if (chosen == null)
					return;
				// The first row (null layer) detaches the layer; any other row reassigns it. A
				// declined reassignment puts the box back on the current binding and stops before
				// the refresh calls.
				if (chosen.layer() == null)
					detachFromNetwork();
				else if (!reassignToNetwork(chosen.layer())) {
					updateNetworkSelector(); // cancelled - snap back to the binding
					return;
				}
				// After a detach or an accepted reassignment, the hint, the data layers panel, the
				// map and the facilities table are all redrawn against the new binding.
				updateNetworkHint();
				owner().networkPanel.getAppReference().refreshDataLayersPanel();
				owner().networkPanel.onDataChanged();
				this.facilitiesTableModel.fireTableDataChanged();
			});
			this.networkHint = new JLabel();
			this.networkHint.setForeground(SystemColor.textInactiveText);

			panel.add(new JLabel("Network:"));
			panel.add(this.networkSelector);
			panel.add(this.networkHint);

			// Fills the box and the hint once at construction. Later refills come from
			// onDataChanged and from a declined reassignment.
			updateNetworkSelector();
			return panel;
		}

		/** Remove the layer from its network, offering to remove the Link IDs
		 *  it leaves behind - they stay on the facilities otherwise, but
		 *  nothing resolves them until a network is named again. */
		private void detachFromNetwork() {
			// The facilities carrying a link id and the previous network are read before the
			// binding is cleared, because boundNetworkLayer returns null afterwards and the
			// message names the old network.
			List<Facility> withLinkIds = owner().networkPanel.facilitiesNamingALink(this.layer);
			NetworkLayer previous = boundNetworkLayer();
			this.layer.clearNetworkBinding();
			// When no facility has a link id, or the run is not interactive, the binding is
			// cleared and any link ids stay on the facilities without asking.
			if (withLinkIds.isEmpty() || !QuavaRioGuiApp.isInteractive())
				return;
			String message = "<html><body style='width: 340px'>"
					+ withLinkIds.size() + " facility/facilities carry a Link ID"
					+ (previous != null ? " meant in <b>" + previous.getDisplayName() + "</b>" : "") + "."
					+ "<br><br>Nothing resolves those ids while this layer belongs to no network, and"
					+ " the same id is a different link &mdash; or none &mdash; in every other network,"
					+ " so assigning the layer elsewhere later would quietly move the facilities onto"
					+ " foreign links.<br><br>Remove the Link IDs now? (<i>No</i> keeps them; they are"
					+ " simply not drawn until this layer names a network again.)</body></html>";
			int choice = JOptionPane.showConfirmDialog(EditorDialogFacilities.this,
					message, "Remove Link IDs", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Any answer other than Yes, including closing the dialog, keeps the link ids.
			if (choice != JOptionPane.YES_OPTION)
				return;
			// The snapshot covers just the facilities whose link ids are about to be cleared.
			owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(withLinkIds);
			owner().networkPanel.clearFacilityLinkIds(this.layer);
		}

		/** Assign the layer to another network - the Link IDs are kept as
		 *  they are, never re-pointed.
		 *  @return false if the user cancelled the assignment */
		private boolean reassignToNetwork(NetworkLayer target) {
			// Picking the network the layer is already bound to changes nothing and counts as
			// accepted.
			if (target.getLayerId().equals(this.layer.getNetworkLayerId()))
				return true;
			List<PopulationManager> dependants = owner().networkPanel.populationLayersResolvingIn(this.layer);
			int unresolved = countLinkIdsMissingFrom(target);
			// The dialog appears only when there is something to warn about (dangling ids or
			// dependent populations) and the run is interactive; otherwise the reassignment goes
			// ahead without asking.
			if ((unresolved > 0 || !dependants.isEmpty())
					&& QuavaRioGuiApp.isInteractive()) {
				StringBuilder message = new StringBuilder("<html>");
				if (unresolved > 0)
					message.append(unresolved).append(" facility/facilities carry a Link ID that")
							.append(" <b>").append(target.getDisplayName()).append("</b> does not contain.<br>")
							.append("Assigning them to it does not move the facilities &mdash; the ids keep")
							.append(" the values they have, and those mean a different link in every network."
									+ " Use <i>Connect to nearest link</i> afterwards, or <i>Clean Link IDs</i>.")
							.append("<br><br>");
				// Dependent population layers are listed by display name, one list item each.
				if (!dependants.isEmpty()) {
					message.append("These population layers resolve their facility ids here and will be"
							+ " assigned to <b>").append(target.getDisplayName()).append("</b> as well:")
							.append("<ul>");
					for (PopulationManager dependant : dependants)
						message.append("<li>").append(dependant.getDisplayName()).append("</li>");
					message.append("</ul>");
				}
				message.append("Assign anyway?</html>");
				int choice = JOptionPane.showConfirmDialog(EditorDialogFacilities.this,
						message.toString(), "Assign To " + target.getDisplayName(),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// Any answer but Yes, including closing the dialog, returns false so the caller
				// puts the box back.
				if (choice != JOptionPane.YES_OPTION)
					return false;
			}
			owner().networkPanel.reassignFacilitiesLayerToNetwork(this.layer, target);
			return true;
		}

		/** How many of the layer's non-null Link IDs name no link of the
		 *  given network - the facilities a reassignment dangles. */
		private int countLinkIdsMissingFrom(NetworkLayer target) {
			// A network that is not loaded, or no facilities, yields 0 instead of counting every
			// id as missing.
			if (target.getNetwork() == null || this.facilities == null)
				return 0; // nothing loaded - cannot be judged
			// Example: link ids L1, null and L9 against a network holding only L1 give 1, because
			// null ids are not counted.
			int missing = 0;
			for (Facility f : this.facilities.getFacilities().values()) {
				Id<Link> linkId = f.getLinkId();
				if (linkId != null && !target.getNetwork().getLinks().containsKey(linkId))
					missing++;
			}
			return missing;
		}

		/** Rebuild the selector's items from the current networks and select
		 *  the bound one. */
		void updateNetworkSelector() {
			if (this.networkSelector == null)
				return;
			// The flag is reset in finally, so an exception during the refill cannot leave the box
			// ignoring the user.
			this.syncingNetworkSelector = true;
			try {
				this.networkSelector.removeAllItems();
				// The "not assigned" row is added first, at index 0.
				this.networkSelector.addItem(new NetworkChoice(null));
				NetworkChoice current = null;
				for (NetworkLayer candidate : owner().networkPanel.getNetworkLayerObjects()) {
					// Network layers with neither data nor the explicit flag are not offered. If
					// the bound layer is one of them, no row matches and index 0 stays selected.
					if (!candidate.hasData() && !candidate.isExplicit())
						continue;
					NetworkChoice choice = new NetworkChoice(candidate);
					this.networkSelector.addItem(choice);
					// The current row is found by comparing layer ids with the network id stored
					// on the facilities layer.
					if (candidate.getLayerId().equals(this.layer.getNetworkLayerId()))
						current = choice;
				}
				// Index 0 is selected first so the box has a defined selection even when no row
				// matches the binding.
				this.networkSelector.setSelectedIndex(0);
				if (current != null)
					this.networkSelector.setSelectedItem(current);
			} finally {
				this.syncingNetworkSelector = false;
			}
			// The hint is updated after the flag is reset; it reads the binding, not the box.
			updateNetworkHint();
		}

		private void updateNetworkHint() {
			if (this.networkHint == null)
				return;
			NetworkLayer bound = boundNetworkLayer();
			// The hint follows the resolved binding, so a stored id that no longer resolves to a
			// layer reads as unassigned.
			this.networkHint.setText(bound == null
					? "No network assigned — facilities carry coordinates only."
					: "Link IDs are checked against " + bound.getDisplayName() + ".");
		}

		/** The network layer this one is bound to, resolved against the
		 *  panel. Null for an unbound layer. */
		private NetworkLayer boundNetworkLayer() {
			String id = this.layer.getNetworkLayerId();
			return id == null ? null : owner().networkPanel.getNetworkLayerById(id);
		}

		/** Delegates to the shared builder (see MStudioTableUtils#rebuildFilterPanel). */
		private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model,
				List<JTextField> filters, DocumentListener listener) {
			MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
		}

		/** Sizes each filter field to the width of its column. */
		private void syncFilterWidths(JTable table, List<JTextField> filters) {
			// Returns without change when the field count differs from the column count, as
			// happens between a structure change and the deferred rebuild of the filter fields.
			if (table == null || table.getColumnModel() == null || filters == null
					|| table.getColumnCount() != filters.size())
				return;
			// Fixed field height in pixels; only the width follows the column.
			int filterHeight = 24;
			for (int i = 0; i < table.getColumnCount(); i++) {
				int colWidth = table.getColumnModel().getColumn(i).getWidth();
				JTextField filterField = filters.get(i);
				Dimension size = new Dimension(colWidth, filterHeight);
				// Minimum, preferred and maximum sizes are set alike so the layout cannot stretch
				// or squeeze a field away from its column's width.
				filterField.setMinimumSize(size);
				filterField.setPreferredSize(size);
				filterField.setMaximumSize(size);
			}
			if (!filters.isEmpty()) {
				// The fields' parent is the filter panel, so one revalidate of it lays out all
				// fields at once.
				JPanel parent = (JPanel) filters.get(0).getParent();
				parent.revalidate();
				parent.repaint();
			}
		}

		private JPanel createFacilitiesPanel() {
			JPanel panel = new JPanel(new BorderLayout(5, 5));

			// TableModel & Table
			this.facilitiesTableModel = new FacilitiesTableModel(this, this.facilities);
			// Columns keep their own widths, with horizontal scrolling instead of squeezing, and
			// single cells can be selected across several row ranges.
			this.facilitiesTable = new JTable(this.facilitiesTableModel);
			this.facilitiesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			this.facilitiesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			this.facilitiesTable.setCellSelectionEnabled(true);
			// Checkbox header in column 0.
			MStudioTableUtils.applyPinHeaderRenderer(this.facilitiesTable, 0, "Pinned");
			MStudioTableUtils.applySelectionRenderers(this.facilitiesTable);
			MStudioTableUtils.setupSelectionClearOnEscape(this.facilitiesTable);
			// One click toggles a cell's checkbox.
			MStudioTableUtils.setupImmediateCheckboxEdit(this.facilitiesTable);

			addRightClickContextMenu(this.facilitiesTable);
			// Per-column format choice for the attribute columns.
			MStudioTableUtils.setupColumnFormatMenu(this.facilitiesTable,
					() -> this.facilitiesTableModel.firstAttributeColumn());

			// Sorter
			this.facilitiesSorter = new TableRowSorter<>(this.facilitiesTableModel);
			// Once the sorter is set, view rows and model rows differ, so model lookups from
			// selected rows go through convertRowIndexToModel.
			this.facilitiesTable.setRowSorter(this.facilitiesSorter);

			// Filter panel
			JPanel filterPanel = new JPanel();
			filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));

			// Any change in any field recomputes the whole filter from all fields.
			DocumentListener listener = new DocumentListener() {
				public void insertUpdate(DocumentEvent e) { updateFilter(); }
				public void removeUpdate(DocumentEvent e) { updateFilter(); }
				public void changedUpdate(DocumentEvent e) { updateFilter(); }
			};

			// Important: rebuild the panel initially (for headers)
			rebuildFilterPanel(filterPanel, this.facilitiesTable, this.facilitiesTableModel,
					this.facilityColumnFilters, listener);

			// ScrollPane
			JScrollPane scrollPane = new JScrollPane(this.facilitiesTable);
			scrollPane.setBorder(null);

			MStudioTableUtils.installFilterHeader(scrollPane, this.facilitiesTable, filterPanel,
					this.facilityColumnFilters);
			panel.add(scrollPane, BorderLayout.CENTER);

			// Width sync on resize/sort
			this.facilitiesTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
				// Column resizing changes margins, and the filter fields are resized to follow the
				// column widths.
				public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(facilitiesTable, facilityColumnFilters); }
				public void columnAdded(TableColumnModelEvent e) {} public void columnRemoved(TableColumnModelEvent e) {}
				public void columnMoved(TableColumnModelEvent e) {} public void columnSelectionChanged(ListSelectionEvent e) {}
			});
			// After sorting with rows present, the widths are synced later on the event queue,
			// after the table has laid itself out again.
			this.facilitiesSorter.addRowSorterListener(e -> {
				if (e.getType() == RowSorterEvent.Type.SORTED && this.facilitiesTable.getRowCount() > 0) {
					SwingUtilities.invokeLater(() -> syncFilterWidths(this.facilitiesTable, this.facilityColumnFilters));
				}
			});

			// Listener for structure updates (added columns) - rebuild panel
			this.facilitiesTableModel.addTableModelListener(e -> {
				// fireTableStructureChanged sends an UPDATE event with HEADER_ROW as its first
				// row, after which the column count may differ. The filter fields are then rebuilt
				// and resized. Deferring the work lets the table first rebuild its own columns
				// from the model.
				if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					SwingUtilities.invokeLater(() -> {
						rebuildFilterPanel(filterPanel, this.facilitiesTable, this.facilitiesTableModel,
								this.facilityColumnFilters, listener);
						syncFilterWidths(this.facilitiesTable, this.facilityColumnFilters);
					});
				}
			});

			// Buttons - one row while the dialog has width; overflow wraps
			// into further rows.
			JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(0);
			JButton addButton = new ButtonUtils().createActionButtonWithIcon("Add Facility", "add.svg", 24);
			addButton.addActionListener(e -> addFacilityAction());
			JButton removeButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected", "delete.svg", 24);
			removeButton.addActionListener(e -> removeSelectedFacilitiesAction());
			JButton addAttributeButton = new ButtonUtils()
					.createActionButtonWithIcon("Add/Edit Attribute", "add_attribute.svg", 24);
			addAttributeButton.addActionListener(e -> addAttributeAction());
			JButton removeAttributeButton = new ButtonUtils()
					.createActionButtonWithIcon("Remove Attribute", "remove_attribute.svg", 24);
			removeAttributeButton.addActionListener(e -> removeAttributeAction());
			JButton editFacilityButton = new ButtonUtils()
					.createActionButtonWithIcon("Edit Facility", "edit_attributes.svg", 24);
			editFacilityButton.addActionListener(e -> editFacilityAction());
			JButton showPersonsButton = new ButtonUtils()
					.createActionButtonWithIcon("Show Persons/Activities", "add_plan.svg", 24);
			showPersonsButton.addActionListener(e -> showPersonsForSelectedFacilities());
			// "Show on Map" uses the selected rows, falling back to the
			// tab's checked facilities.
			JButton showOnMapButton = new ButtonUtils()
					.createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
			// Without a row selection this falls back to the tab's checked facilities (see
			// showFacilitiesOnMap).
			showOnMapButton.addActionListener(e -> showOnMapAction());
			JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
			MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, this.facilitiesTable);
			JButton autoConnectButton = new ButtonUtils().createActionButtonWithIcon(
					"Auto-Connect Unconnected Facilities to Links (only applied to facilities without link ID)",
					"connector.svg", 24);
			autoConnectButton.addActionListener(e -> autoConnectFacilitiesAction());
			// Repair affordance: clears Link IDs that point to network links
			// that no longer exist (e.g. after the network was edited), so
			// they can be re-connected via Auto-Connect.
			JButton cleanButton = new ButtonUtils().createActionButtonWithIcon(
					"Clean Link IDs: Remove Link IDs of non-existing network links",
					"clean.svg", 24);
			// Clears only link ids that are missing from the bound network; see
			// cleanInvalidLinkIdsAction.
			cleanButton.addActionListener(e -> cleanInvalidLinkIdsAction());

			buttonPanel.add(addButton);
			buttonPanel.add(removeButton);
			buttonPanel.add(addAttributeButton);
			buttonPanel.add(removeAttributeButton);
			buttonPanel.add(editFacilityButton);
			// Formula-based fill for columns (shared MStudioTableUtils helper).
			buttonPanel.add(MStudioTableUtils.createFieldCalculatorButton(this.facilitiesTable));
			buttonPanel.add(showPersonsButton);
			buttonPanel.add(showOnMapButton);
			buttonPanel.add(selectPinnedButton);
			buttonPanel.add(cleanButton);
			buttonPanel.add(autoConnectButton);
			panel.add(buttonPanel, BorderLayout.SOUTH);

			return panel;
		}

		/** Re-read both tables of this tab from their data. */
		void refreshTables() {
			// Each model's refresh fires a data change or a structure change. That also sets
			// hasUnsavedChanges unless the refresh runs inside onDataChanged.
			if (this.facilitiesTableModel != null)
				this.facilitiesTableModel.refresh();
			if (this.activityOptionsTableModel != null)
				this.activityOptionsTableModel.refresh();
		}

		/** Repaint both tables of this tab (tick and highlight state only). */
		void repaintTables() {
			// Repaint only, used when the checks changed but the data did not.
			if (this.facilitiesTable != null)
				this.facilitiesTable.repaint();
			if (this.activityOptionsTable != null)
				this.activityOptionsTable.repaint();
		}

		/**
		 * Activity Options tab: one row per (facility, option) of this
		 * layer, with the option's type, capacity and opening times plus the
		 * facility's coordinates, Link ID and attributes.
		 */
		private JPanel createActivityOptionsPanel() {
			JPanel panel = new JPanel(new BorderLayout(5, 5));

			this.activityOptionsTableModel = new ActivityOptionsTableModel(this, this.facilities);
			// Same setup as the facilities table: fixed column widths, multi-range cell selection,
			// and a checkbox column 0 with a pin header.
			this.activityOptionsTable = new JTable(this.activityOptionsTableModel);
			this.activityOptionsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			this.activityOptionsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			this.activityOptionsTable.setCellSelectionEnabled(true);
			MStudioTableUtils.applyPinHeaderRenderer(this.activityOptionsTable, 0, "Pinned");
			MStudioTableUtils.applySelectionRenderers(this.activityOptionsTable);
			MStudioTableUtils.setupSelectionClearOnEscape(this.activityOptionsTable);
			MStudioTableUtils.setupImmediateCheckboxEdit(this.activityOptionsTable);
			// Ctrl+F search and paste (shared MStudioTableUtils helpers).
			MStudioTableUtils.setupCtrlFSearch(this.activityOptionsTable);
			MStudioTableUtils.setupPasteShortcut(this.activityOptionsTable);
			// Per-column format override (see MStudioTableUtils)
			MStudioTableUtils.setupColumnFormatMenu(this.activityOptionsTable,
					() -> ActivityOptionsTableModel.BASE_COLUMN_NAMES.length);

			// Right-click menu for this table; see addActivityOptionsContextMenu.
			addActivityOptionsContextMenu(this.activityOptionsTable);

			this.activityOptionsSorter = new TableRowSorter<>(this.activityOptionsTableModel);
			// After this, view rows and model rows differ, so row lookups convert each selected
			// view row.
			this.activityOptionsTable.setRowSorter(this.activityOptionsSorter);

			JPanel filterPanel = new JPanel();
			filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));

			DocumentListener listener = new DocumentListener() {
				public void insertUpdate(DocumentEvent e) { updateActivityOptionsFilter(); }
				public void removeUpdate(DocumentEvent e) { updateActivityOptionsFilter(); }
				public void changedUpdate(DocumentEvent e) { updateActivityOptionsFilter(); }
			};

			MStudioTableUtils.rebuildFilterPanel(filterPanel, this.activityOptionsTable,
					this.activityOptionsTableModel, this.activityOptionColumnFilters, listener);

			JScrollPane scrollPane = new JScrollPane(this.activityOptionsTable);
			scrollPane.setBorder(null);

			MStudioTableUtils.installFilterHeader(scrollPane, this.activityOptionsTable, filterPanel,
					this.activityOptionColumnFilters);
			panel.add(scrollPane, BorderLayout.CENTER);

			this.activityOptionsTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
				// Column resizes keep the filter fields aligned; this table uses the shared helper
				// for the widths.
				public void columnMarginChanged(ChangeEvent e) { MStudioTableUtils.syncFilterWidths(activityOptionsTable, activityOptionColumnFilters); }
				public void columnAdded(TableColumnModelEvent e) {} public void columnRemoved(TableColumnModelEvent e) {}
				public void columnMoved(TableColumnModelEvent e) {} public void columnSelectionChanged(ListSelectionEvent e) {}
			});

			this.activityOptionsTableModel.addTableModelListener(e -> {
				// Structure changes (an UPDATE at HEADER_ROW) rebuild the filter fields on the
				// event queue, after the table has rebuilt its columns.
				if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					SwingUtilities.invokeLater(() -> {
						MStudioTableUtils.rebuildFilterPanel(filterPanel, this.activityOptionsTable,
								this.activityOptionsTableModel, this.activityOptionColumnFilters, listener);
						MStudioTableUtils.syncFilterWidths(this.activityOptionsTable, this.activityOptionColumnFilters);
					});
				}
			});

			JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(0);
			JButton addOptionButton = new ButtonUtils()
					.createActionButtonWithIcon("Add Activity Option", "add.svg", 24);
			addOptionButton.addActionListener(e -> addActivityOptionAction());
			JButton removeOptionButton = new ButtonUtils()
					.createActionButtonWithIcon("Remove Selected Options", "delete.svg", 24);
			removeOptionButton.addActionListener(e -> removeSelectedActivityOptionsAction());
			// "Show on Map" zooms to the facilities behind the selected rows.
			JButton showOnMapButton = new ButtonUtils()
					.createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
			// Unlike the facilities tab, an empty selection here passes an empty list, and
			// showFacilitiesOnMap then falls back to the tab's checks.
			showOnMapButton.addActionListener(e -> showOnMapAction(selectedOptionFacilities()));
			JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
			MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, this.activityOptionsTable);
			buttonPanel.add(addOptionButton);
			buttonPanel.add(removeOptionButton);
			buttonPanel.add(MStudioTableUtils.createFieldCalculatorButton(this.activityOptionsTable));
			buttonPanel.add(showOnMapButton);
			buttonPanel.add(selectPinnedButton);
			buttonPanel.add(new JLabel("  Every activity option of every facility. "
					+ "Facility columns (coordinates, link, attributes) belong to the facility and change all of its rows."));
			panel.add(buttonPanel, BorderLayout.SOUTH);
			return panel;
		}

		/** Shows the given facilities on the map (see showFacilitiesOnMap). */
		private void showOnMapAction(List<Facility> blueSelected) {
			showFacilitiesOnMap(blueSelected);
		}

		/** Distinct facilities of the rows selected in the options tab. */
		private List<Facility> selectedOptionFacilities() {
			// Keyed by facility id, so a facility with several option rows appears once, in the
			// order its first row is met. Rows (f1, shop), (f1, work), (f2, home) give [f1, f2].
			LinkedHashMap<Id<Facility>, Facility> unique = new LinkedHashMap<>();
			for (int viewRow : this.activityOptionsTable.getSelectedRows()) {
				ActivityOptionsTableModel.OptionRow row = this.activityOptionsTableModel
						.getRowAt(this.activityOptionsTable.convertRowIndexToModel(viewRow));
				// getRowAt returns null for an index outside the rows, and such rows are skipped.
				if (row != null)
					unique.putIfAbsent(row.facility().getId(), row.facility());
			}
			return new ArrayList<>(unique.values());
		}

		private void updateActivityOptionsFilter() {
			// Non-blank fields combine with AND and blank fields are skipped. With none left, the
			// row filter is removed so all rows show.
			List<RowFilter<Object, Object>> filters = new ArrayList<>();
			for (int i = 0; i < this.activityOptionColumnFilters.size(); i++) {
				String text = this.activityOptionColumnFilters.get(i).getText();
				if (text == null || text.trim().isEmpty())
					continue;
				// Filter field i sits over view column i, so it is mapped to its model column.
				int modelColumn = this.activityOptionsTable.convertColumnIndexToModel(i);
				// The filter is built for the model column with that column's class; a null result
				// leaves that field out.
				RowFilter<Object, Object> f = MStudioTableUtils.buildColumnFilter(
						text, modelColumn, this.activityOptionsTableModel.getColumnClass(modelColumn));
				if (f != null)
					filters.add(f);
			}
			this.activityOptionsSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
		}

		/** Asks for facility ids and one activity type, and adds an option of
		 *  that type to each named facility. Facilities that already offer
		 *  the type are skipped and reported. */
		private void addActivityOptionAction() {
			// Prefilled with the facilities of the selected rows.
			String prefilled = selectedOptionFacilities().stream()
					.map(f -> f.getId().toString()).collect(Collectors.joining(", "));
			// Prefilled with the ids of the selected rows' facilities, e.g. "f1, f2", and empty
			// without a selection.
			JTextField facilityIdsField = new JTextField(prefilled);
			JTextField typeField = new JTextField();
			JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
			panel.add(new JLabel("Facility ID(s), comma-separated:"));
			panel.add(facilityIdsField);
			panel.add(new JLabel("Activity type:"));
			panel.add(typeField);
			int result = JOptionPane.showConfirmDialog(EditorDialogFacilities.this, panel,
					"Add Activity Option", JOptionPane.OK_CANCEL_OPTION);
			if (result != JOptionPane.OK_OPTION)
				return;
			// The type is trimmed, and an empty type stops the action before anything is changed.
			String type = typeField.getText().trim();
			if (type.isEmpty()) {
				JOptionPane.showMessageDialog(EditorDialogFacilities.this, "Please enter an activity type.");
				return;
			}
			List<Facility> targets = new ArrayList<>();
			List<String> unknown = new ArrayList<>();
			// Ids are split on commas and trimmed; empty pieces are skipped and repeats collapse,
			// so "f1,, f2, f1" names f1 and f2.
			for (String raw : facilityIdsField.getText().split(",")) {
				String idText = raw.trim();
				if (idText.isEmpty())
					continue;
				Facility f = this.facilities.getFacilities().get(Id.createId(idText, Facility.class));
				if (f == null)
					unknown.add(idText);
				else if (!targets.contains(f))
					targets.add(f);
			}
			// One unknown id cancels the whole action, and nothing is added to any facility.
			if (!unknown.isEmpty()) {
				JOptionPane.showMessageDialog(EditorDialogFacilities.this,
						"This layer holds no facility with id " + String.join(", ", unknown) + ".",
						"Unknown Facility", JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (targets.isEmpty()) {
				JOptionPane.showMessageDialog(EditorDialogFacilities.this,
						"Please name at least one facility to add the activity option to.");
				return;
			}
			// The snapshot covers every named facility, including those skipped below because they
			// already offer the type.
			owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(targets);
			int added = 0;
			for (Facility f : targets) {
				// A facility that already has the type, as reported by hasActivityType, gets no
				// second option of it.
				if (f.hasActivityType(type))
					continue; // already offers this type
				f.addFacilityActivityOption(new FacilityActivityOption(type));
				added++;
			}
			// The tables are refreshed before the map is told, so both show the new options.
			refreshTables();
			owner().networkPanel.onDataChanged();
			// Example: with three facilities named and one already offering "shop", the message
			// reads added to 2, 1 already had it.
			if (added < targets.size())
				JOptionPane.showMessageDialog(EditorDialogFacilities.this,
						"Added \"" + type + "\" to " + added + " facility/facilities; "
								+ (targets.size() - added) + " already had it.",
						"Add Activity Option", JOptionPane.INFORMATION_MESSAGE);
		}

		/** Removes the selected options from their facilities after a
		 *  confirmation. */
		private void removeSelectedActivityOptionsAction() {
			int[] selectedRows = this.activityOptionsTable.getSelectedRows();
			if (selectedRows.length == 0) {
				JOptionPane.showMessageDialog(EditorDialogFacilities.this,
						"Please select the activity options to remove.");
				return;
			}
			List<ActivityOptionsTableModel.OptionRow> rows = new ArrayList<>();
			// Each selected view row is converted to its model row. Rows are collected before any
			// removal, so removing cannot shift the indexes being read.
			for (int viewRow : selectedRows) {
				ActivityOptionsTableModel.OptionRow row = this.activityOptionsTableModel
						.getRowAt(this.activityOptionsTable.convertRowIndexToModel(viewRow));
				if (row != null)
					rows.add(row);
			}
			if (rows.isEmpty())
				return;
			int choice = JOptionPane.showConfirmDialog(EditorDialogFacilities.this,
					"Remove " + rows.size() + " activity option(s) from their facilities?",
					"Confirm", JOptionPane.YES_NO_OPTION);
			if (choice != JOptionPane.YES_OPTION)
				return;
			// Several rows can belong to one facility, so each facility enters the snapshot once.
			List<Facility> affected = new ArrayList<>();
			for (ActivityOptionsTableModel.OptionRow row : rows)
				if (!affected.contains(row.facility()))
					affected.add(row.facility());
			owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);
			// OptionRow holds the facility and option objects, so later removals do not depend on
			// row indexes that earlier removals changed.
			for (ActivityOptionsTableModel.OptionRow row : rows)
				ActivityOptionsTableModel.removeOption(row.facility(), row.option());
			refreshTables();
			owner().networkPanel.onDataChanged();
		}

		/**
		 * Right-click menu of the options table: the shared standard items plus a set-value item
		 * for the clicked column.
		 */
		private void addActivityOptionsContextMenu(JTable table) {
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (!SwingUtilities.isRightMouseButton(e))
						return;
					int viewRow = table.rowAtPoint(e.getPoint());
					int viewColumn = table.columnAtPoint(e.getPoint());
					// Right click acts on the selection; the clicked row is
					// selected only when there is no selection yet.
					if (table.getSelectedRows().length == 0 && viewRow >= 0)
						table.setRowSelectionInterval(viewRow, viewRow);
					// A click outside any row with no selection opens no menu.
					if (table.getSelectedRows().length == 0)
						return;

					JPopupMenu popup = new JPopupMenu();
					// The clicked view column is stored on the popup as a client property before
					// the shared items are added.
					popup.putClientProperty("clickedColumn", viewColumn);
					MStudioTableUtils.addStandardContextMenuItems(popup, table);

					// The value item appears only when the clicked cell is editable. viewColumn is
					// captured, so the chosen value goes to the clicked column of every row
					// selected when the item is picked.
					if (viewRow >= 0 && viewColumn >= 0 && table.isCellEditable(viewRow, viewColumn)) {
						popup.add(new JSeparator());
						JMenuItem setValueItem = new JMenuItem("Set value for selected activity options...");
						setValueItem.addActionListener(actionEvent -> {
							String columnName = table.getColumnName(viewColumn);
							String newValue = JOptionPane.showInputDialog(EditorDialogFacilities.this,
									"Enter new value for '" + columnName + "':", "Bulk/Single Value Edit",
									JOptionPane.PLAIN_MESSAGE);
							// null means the input dialog was cancelled. An empty string is passed
							// on, and writeCell treats it as clearing the cell.
							if (newValue == null)
								return;
							int modelColumn = table.convertColumnIndexToModel(viewColumn);
							int[] modelRows = new int[table.getSelectedRows().length];
							int i = 0;
							for (int selected : table.getSelectedRows())
								modelRows[i++] = table.convertRowIndexToModel(selected);
							// setBulkValueAt records one snapshot for all affected facilities and
							// reports rows that could not be set.
							activityOptionsTableModel.setBulkValueAt(newValue, modelRows, modelColumn);
						});
						popup.add(setValueItem);
					}

					if (popup.getComponentCount() > 0)
						popup.show(e.getComponent(), e.getX(), e.getY());
				}
			});
		}

		/** Clears dangling Link IDs - references to links that are no longer
		 *  present in the layer's network. One undo snapshot covers the whole
		 *  repair; afterwards "Auto-Connect Unconnected Facilities to Links"
		 *  can assign links again. */
		private void cleanInvalidLinkIdsAction() {
			// Link ids are checked only against the network this layer is bound to. Without a
			// bound, loaded network the action stops with a hint.
			NetworkLayer boundLayer = boundNetworkLayer();
			Network network = boundLayer != null ? boundLayer.getNetwork() : null;
			if (network == null) {
				JOptionPane.showMessageDialog(this,
						"These facilities are not assigned to a network, so there is nothing to check their"
								+ " link references against.\n\nPick one in the \"Network\" box at the top of this window.",
						"Clean Link IDs", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// Null link ids are not dangling and are left out; only ids missing from the network's
			// links count.
			List<Facility> orphaned = new ArrayList<>();
			for (Facility f : this.facilities.getFacilities().values()) {
				Id<Link> linkId = f.getLinkId();
				if (linkId != null && !network.getLinks().containsKey(linkId))
					orphaned.add(f);
			}
			if (orphaned.isEmpty()) {
				JOptionPane.showMessageDialog(this,
						"No facilities with missing (dangling) link references were found.",
						"Clean Link IDs", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			StringBuilder sb = new StringBuilder();
			sb.append("<html><body style='width: 340px'>");
			sb.append("Found ").append(orphaned.size()).append(" facility/facilities whose assigned Link ID no longer exists in the network:<br><ul>");
			// At most eight facilities are listed; with 12 found, the list shows eight lines plus
			// "...and 4 more".
			int previewCount = Math.min(8, orphaned.size());
			for (int i = 0; i < previewCount; i++) {
				Facility f = orphaned.get(i);
				sb.append("<li>").append(f.getId()).append(" &rarr; ").append(f.getLinkId()).append("</li>");
			}
			if (orphaned.size() > previewCount)
				sb.append("<li>...and ").append(orphaned.size() - previewCount).append(" more.</li>");
			sb.append("</ul><br>Remove the dangling Link ID from these facilities?");
			sb.append("</body></html>");

			int choice = JOptionPane.showConfirmDialog(this, sb.toString(),
					"Clean Link IDs", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (choice != JOptionPane.YES_OPTION)
				return;

			// One snapshot, taken before any write, covers the whole repair.
			owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(orphaned);
			for (Facility f : orphaned) {
				// The "linkId" attribute is removed as well; otherwise the next
				// FacilitiesTableModel.refresh would copy it back into the now empty link id.
				f.setLinkId(null);
				if (f.getAttributes() != null)
					f.getAttributes().removeAttribute("linkId");
			}

			refreshTables();
			owner().networkPanel.onDataChanged();

			JOptionPane.showMessageDialog(this,
					"Cleared dangling Link IDs from " + orphaned.size() + " facility/facilities.",
					"Clean Link IDs", JOptionPane.INFORMATION_MESSAGE);
		}

		/**
		 * Collects the facility ids of the selected rows and opens the population editor on the
		 * persons and activities registered there; nothing happens without a selection.
		 */
		private void showPersonsForSelectedFacilities() {
			int[] selectedRows = this.facilitiesTable.getSelectedRows();
			if (selectedRows.length == 0)
				return;
			Set<Id<Facility>> fIds = new HashSet<>();
			// JTable.getValueAt takes view indexes and converts the row to the model itself, so no
			// explicit row conversion is needed.
			for (int row : selectedRows)
				fIds.add((Id<Facility>) this.facilitiesTable.getValueAt(row, 1)); // column 1 is the Id
			// Only populations bound to this layer are searched (see activitiesAtFacilities).
			ActivitiesAtFacilities hits = activitiesAtFacilities(owner().networkPanel, this.layer, fIds);
			if (hits.persons().isEmpty())
				JOptionPane.showMessageDialog(this, "No persons found registered at selected facilities.");
			else
				owner().networkPanel.getAppReference().showPopulationEditorDialog(
						hits.persons(), hits.activities());
		}

		private void editFacilityAction() {
			// getSelectedRow gives the first selected view row; only that facility is edited.
			int row = this.facilitiesTable.getSelectedRow();
			if (row < 0) {
				JOptionPane.showMessageDialog(this, "Please select a facility to edit.");
				return;
			}
			Facility facility = this.facilitiesTableModel
					.getFacilityAt(this.facilitiesTable.convertRowIndexToModel(row));

			JDialog dialog = new JDialog(EditorDialogFacilities.this,
					"Edit Facility " + facility.getId(), true);
			dialog.setLayout(new BorderLayout(10, 10));
			dialog.setSize(500, 400);
			dialog.setLocationRelativeTo(this);

			// Link id
			String currentLinkId = "";
			if (facility.getLinkId() != null) currentLinkId = facility.getLinkId().toString();
			JTextField linkIdField = new JTextField(currentLinkId);
			JPanel linkPanel = new JPanel(new BorderLayout(5, 5));
			linkPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
			linkPanel.add(new JLabel("Link ID:"), BorderLayout.WEST);
			linkPanel.add(linkIdField, BorderLayout.CENTER);

			// Edit working copies of the facility's options
			DefaultListModel<FacilityActivityOption> listModel = new DefaultListModel<>();
			// The dialog works on copies of the options (type, capacity, open times), so Cancel
			// leaves the facility untouched; OK swaps the copies in.
			List<FacilityActivityOption> tempOptions = new ArrayList<>();
			if (facility.getFacilityActivityOptions() != null) {
				for (FacilityActivityOption opt : facility.getFacilityActivityOptions()) {
					FacilityActivityOption copy = new FacilityActivityOption(opt.getActivityType());
					copy.setCapacity(opt.getCapacity());
					for (FacilityActivityOption.OpenTime ot : opt.hasOpenTimes() ? opt.getOpenTimes() : List.<FacilityActivityOption.OpenTime>of()) {
						copy.addOpenTime(ot.getDay(), ot.getStartTime(), ot.getEndTime());
					}
					tempOptions.add(copy);
					listModel.addElement(copy);
				}
			}

			// Comma-separated activity types of this facility.
			String activityTypesText = "";
			int activityTypesColIndex = -1;
			// Finds the position of "Activity Options" among the base column names, which is
			// COL_ACT_TYPES.
			for (int i = 0; i < FacilitiesTableModel.BASE_COLUMN_NAMES.length; i++) {
				if (FacilitiesTableModel.BASE_COLUMN_NAMES[i].equals("Activity Options")) {
					activityTypesColIndex = i;
					break;
				}
			}
			if (activityTypesColIndex != -1) {
				// Get the actual string value from the table if it exists
				activityTypesText = (String) this.facilitiesTable.getValueAt(
					this.facilitiesTable.convertRowIndexToModel(row), activityTypesColIndex
				);
			}

			// Fallback: Also ensure the activity types field is populated based on the current options
			if (!tempOptions.isEmpty() && (activityTypesText.isBlank() ||
				!activityTypesText.equals(tempOptions.stream().map(FacilityActivityOption::getActivityType).collect(Collectors.joining(","))))) {
				// The table joins types with ", " while this check compares with a plain ",", so
				// for two or more options the text is rebuilt; options shop and work give
				// "shop,work".
				activityTypesText = tempOptions.stream()
					.map(FacilityActivityOption::getActivityType)
					.collect(Collectors.joining(","));
			}
			JTextField activityTypesField = new JTextField(activityTypesText);
			// Sync changes from activityTypesField to tempOptions and listModel
			activityTypesField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
				@Override public void insertUpdate(javax.swing.event.DocumentEvent e) { updateActivityOptions(); }
				@Override public void removeUpdate(javax.swing.event.DocumentEvent e) { updateActivityOptions(); }
				@Override public void changedUpdate(javax.swing.event.DocumentEvent e) { updateActivityOptions(); }
				
				private void updateActivityOptions() {
					// Empty or blank text removes every working option.
					String text = activityTypesField.getText().trim();
					List<String> typesInText = new ArrayList<>();
					if (!text.isEmpty()) {
						for (String type : text.split(",")) {
							String trimmedType = type.trim();
							if (!trimmedType.isEmpty()) typesInText.add(trimmedType);
						}
					}
					
					// Drop options whose type is no longer listed, add new ones
					tempOptions.removeIf(opt -> !typesInText.contains(opt.getActivityType()));
					
					// A type already present is not added twice, so "shop,shop" yields one option.
					for (String type : typesInText) {
						if (tempOptions.stream().noneMatch(opt -> opt.getActivityType().equals(type))) {
							FacilityActivityOption newOpt = new FacilityActivityOption(type);
							tempOptions.add(newOpt);
						}
					}
					
					// Update listModel to match tempOptions
					listModel.clear();
					// The list model is refilled in the working list's order, so the shown list
					// matches what OK will write.
					for (FacilityActivityOption opt : tempOptions) {
						listModel.addElement(opt);
					}
				}
			});

			dialog.add(activityTypesField, BorderLayout.NORTH);

			JList<FacilityActivityOption> optionsList = new JList<>(listModel);
			// Each list entry shows just the option's activity type.
			optionsList.setCellRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value instanceof FacilityActivityOption)
						setText(((FacilityActivityOption) value).getActivityType());
					return this;
				}
			});
			
			JPanel optionsButtons = new JPanel(new GridLayout(1, 3, 5, 0));
			JButton addOptBtn = new JButton("Add");
			JButton removeOptBtn = new JButton("Remove");
			JButton attrOptBtn = new JButton("Attributes...");
			
			// A cancelled or blank input adds nothing; the type is trimmed.
			addOptBtn.addActionListener(e -> {
				String type = JOptionPane.showInputDialog(dialog, "Activity Type:");
				if (type != null && !type.isBlank()) {
					FacilityActivityOption newOpt = new FacilityActivityOption(type.trim());
					tempOptions.add(newOpt);
					listModel.addElement(newOpt);
				}
			});
			
			// Removes the selected working copy from both the list model and the working list.
			removeOptBtn.addActionListener(e -> {
				FacilityActivityOption sel = optionsList.getSelectedValue();
				if (sel != null) {
					tempOptions.remove(sel);
					listModel.removeElement(sel);
				}
			});
			
			// The option editor changes the selected copy in place; the change reaches the
			// facility only when OK is pressed here.
			attrOptBtn.addActionListener(e -> {
				FacilityActivityOption sel = optionsList.getSelectedValue();
				if (sel != null)
					showActivityOptionEditor(dialog, sel.getActivityType(), sel);
			});

			optionsButtons.add(addOptBtn);
			optionsButtons.add(removeOptBtn);
			optionsButtons.add(attrOptBtn);
			
			JPanel optionsPanel = new JPanel(new BorderLayout(5, 5));
			optionsPanel.setBorder(BorderFactory.createTitledBorder("Activity Options"));
			optionsPanel.add(new JScrollPane(optionsList), BorderLayout.CENTER);
			optionsPanel.add(optionsButtons, BorderLayout.SOUTH);
			dialog.add(linkPanel, BorderLayout.NORTH);			
			dialog.add(optionsPanel, BorderLayout.CENTER);

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JButton okBtn = new JButton("OK");
			JButton cancelBtn = new JButton("Cancel");
			
			okBtn.addActionListener(e -> {
				String linkTxt = linkIdField.getText().trim();
				NetworkLayer boundLayer = boundNetworkLayer();
				Network layerNetwork = boundLayer != null ? boundLayer.getNetwork() : null;
				// A non-empty link id must name a link of the bound network; with no bound or
				// loaded network any text is accepted. On rejection the dialog stays open and
				// nothing is written.
				if (!linkTxt.isEmpty() && layerNetwork != null
						&& !layerNetwork.getLinks().containsKey(Id.createIdForLink(linkTxt))) {
					JOptionPane.showMessageDialog(dialog, "Link ID '" + linkTxt + "' does not exist in the network.", "Invalid Link", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				// Apply changes
				owner().networkPanel.getAppReference().getUndoRedoManager()
						.recordStateBeforeEdit(Collections.singletonList(facility));
				// The "linkId" attribute is dropped in both branches, so
				// FacilitiesTableModel.refresh has nothing to copy back into the field.
				if (!linkTxt.isEmpty()) {
					facility.setLinkId(Id.createIdForLink(linkTxt));
					if (facility.getAttributes() != null) facility.getAttributes().removeAttribute("linkId");
				} else {
					facility.setLinkId(null);
					if (facility.getAttributes() != null) facility.getAttributes().removeAttribute("linkId");
				}
				
				// The facility's options are replaced by the working copies in list order, and its
				// previous option objects are no longer attached.
				facility.clearActivityOptions();
				for (FacilityActivityOption opt : tempOptions) {
					facility.addFacilityActivityOption(opt);
				}
				
				// Tables are re-read first, then the map is told.
				refreshTables();
				owner().networkPanel.onDataChanged();
				dialog.dispose();
			});
			
			// Cancel discards the working copies; the facility was not touched.
			cancelBtn.addActionListener(e -> dialog.dispose());
			
			buttonPanel.add(okBtn);
			buttonPanel.add(cancelBtn);
			dialog.add(buttonPanel, BorderLayout.SOUTH);

			// The dialog is modal, so this call returns only after OK, Cancel or closing.
			dialog.setVisible(true);
		}

		/**
		 * Right-click menu of the facilities table: the shared standard items, Paste, and a
		 * set-value item for the clicked column.
		 */
		private void addRightClickContextMenu(JTable table) {
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (!SwingUtilities.isRightMouseButton(e))
						return;

					// Right click acts on the current selection. Without one, the row under the
					// cursor is selected first, and a click outside any row opens no menu.
					int[] selectedRows = table.getSelectedRows();
					if (selectedRows.length == 0) {
						int row = table.rowAtPoint(e.getPoint());
						if (row < 0)
							return;
						table.setRowSelectionInterval(row, row);
						selectedRows = table.getSelectedRows();
					}

					JPopupMenu popup = new JPopupMenu();

					// custom menu wiring: see MStudioTableUtils.addStandardContextMenuItems.
					popup.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
					MStudioTableUtils.addStandardContextMenuItems(popup, table);

					// Paste
					JMenuItem pasteItem = new JMenuItem("Paste");
					// The icon is optional; a missing resource leaves the item without one.
					URL pasteIconUrl = getClass().getResource("/logos/paste.svg");
					if (pasteIconUrl != null)
						pasteItem.setIcon(new ImageIcon(pasteIconUrl));
					// Pastes tab-separated text starting at the first selected cell, with lines
					// going down the rows and tabs across the columns. Example: starting at view
					// cell (2, 3), the text "a", tab, "b", newline, "c" writes a at (2, 3), b at
					// (2, 4) and c at (3, 3).
					pasteItem.addActionListener(actionEvent -> {
						int startRow = table.getSelectedRow();
						int startCol = table.getSelectedColumn();
						if (startRow == -1 || startCol == -1)
							return;
						try {
							Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
							// Non-text clipboard content throws here and ends in the error dialog
							// below, before anything is written.
							String clipboardData = (String) clipboard.getData(DataFlavor.stringFlavor);
							String[] rows = clipboardData.split("\n");
							List<Facility> affectedFacilities = new ArrayList<>();
							// The snapshot covers the facilities of every target row within the
							// table; lines reaching past the last row are dropped.
							for (int i = 0; i < rows.length; i++) {
								int targetRow = startRow + i;
								if (targetRow < table.getRowCount()) {
									int modelRow = table.convertRowIndexToModel(targetRow);
									affectedFacilities.add(facilitiesTableModel.getFacilityAt(modelRow));
								}
							}
							if (!affectedFacilities.isEmpty())
								owner().networkPanel.getAppReference().getUndoRedoManager()
										.recordStateBeforeEdit(affectedFacilities);
							// With the flag set, each setValueAt skips its own snapshot and map
							// refresh. The finally block resets the flag and tells the map once,
							// even when a write throws.
							isBulkEditing = true;
							try {
								for (int i = 0; i < rows.length; i++) {
									String[] values = rows[i].split("\t");
									for (int j = 0; j < values.length; j++) {
										int targetRow = startRow + i;
										int targetCol = startCol + j;
										// Cells past the last row or column are skipped, as are
										// non-editable ones such as the Facility ID and
										// registration-count columns.
										if (targetRow < table.getRowCount() && targetCol < table.getColumnCount()
												&& table.isCellEditable(targetRow, targetCol))
											table.setValueAt(values[j], targetRow, targetCol);
									}
								}
							} finally {
								isBulkEditing = false;
								owner().networkPanel.onDataChanged();
							}
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(EditorDialogFacilities.this,
									"Error pasting data: " + ex.getMessage(), "Paste Error", JOptionPane.ERROR_MESSAGE);
						}
					});
					popup.add(pasteItem);

					// Bulk/single set value
					int viewRow = table.rowAtPoint(e.getPoint());
					int viewColumn = table.columnAtPoint(e.getPoint()); // currentClickedColumn
					if (viewRow >= 0 && viewColumn >= 0 && table.isCellEditable(viewRow, viewColumn)) {
						popup.add(new JSeparator());
						// The menu text uses the plural when more than one row is selected.
						String noun = selectedRows.length > 1 ? "facilities" : "facility";
						JMenuItem setValueItem = new JMenuItem("Set value for selected " + noun + "...");
						// Sets the entered text in the clicked column for every selected row,
						// under one snapshot.
						setValueItem.addActionListener(actionEvent -> {
							String columnName = table.getColumnName(viewColumn);
							String newValueStr = JOptionPane.showInputDialog(EditorDialogFacilities.this,
									"Enter new value for attribute '" + columnName + "':",
									"Bulk/Single Value Edit", JOptionPane.PLAIN_MESSAGE);
							// null means the input dialog was cancelled.
							if (newValueStr != null) {
								List<Facility> affectedFacilities = new ArrayList<>();
								for (int selectedViewRow : table.getSelectedRows()) {
									int modelRow = table.convertRowIndexToModel(selectedViewRow);
									affectedFacilities.add(facilitiesTableModel.getFacilityAt(modelRow));
								}
								if (!affectedFacilities.isEmpty())
									owner().networkPanel.getAppReference().getUndoRedoManager()
											.recordStateBeforeEdit(affectedFacilities);
								// The flag keeps FacilitiesTableModel.setValueAt from recording a
								// snapshot and refreshing the map per row; the finally block
								// clears it and tells the map once.
								isBulkEditing = true;
								try {
									int modelColumn = table.convertColumnIndexToModel(viewColumn);
									for (int selectedViewRow : table.getSelectedRows()) {
										int modelRow = table.convertRowIndexToModel(selectedViewRow);
										// The model's setValueAt is called directly, so model
										// indexes are used.
										facilitiesTableModel.setValueAt(newValueStr, modelRow, modelColumn);
									}
								} finally {
									isBulkEditing = false;
									owner().networkPanel.onDataChanged();
								}
							}
						});
						popup.add(setValueItem);
					}

					if (popup.getComponentCount() > 0)
						popup.show(e.getComponent(), e.getX(), e.getY());
				}
			});
		}

		/** Places this tab's checkbox ticks, sorts the checked facilities to
		 *  the top and repaints. */
		public void setSelectedFacilities(List<Facility> selectedFacilities) {
			// A null list leaves the checks as they are; an empty list clears them.
			if (selectedFacilities == null)
				return;
			this.checkedFacilityIds.clear();
			for (Facility f : selectedFacilities) {
				this.checkedFacilityIds.add(f.getId());
			}
			// Sort checked facilities to the top (1st column descending: true before false)
			this.facilitiesSorter.setSortKeys(java.util.List.of(
				new RowSorter.SortKey(0, SortOrder.DESCENDING)));
			// Sorting column 0 descending puts checked rows (true) above unchecked ones, and it
			// replaces any sort the user chose.
			this.facilitiesSorter.sort();
			if (this.facilitiesTable != null)
				this.facilitiesTable.repaint();
			if (this.activityOptionsTable != null)
				this.activityOptionsTable.repaint();
		}

		private void updateFilter() {
			// Same scheme as updateActivityOptionsFilter: non-blank fields are combined with AND,
			// blank ones are skipped, and no filter is set when every field is blank.
			List<RowFilter<Object, Object>> filters = new ArrayList<>();
			for (int i = 0; i < this.facilityColumnFilters.size(); i++) {
				String text = this.facilityColumnFilters.get(i).getText();
				if (text == null || text.trim().isEmpty())
					continue;
				// Filter field i sits over view column i, so it is mapped to its model column.
				int modelColumn = this.facilitiesTable.convertColumnIndexToModel(i);
				RowFilter<Object, Object> f = MStudioTableUtils.buildColumnFilter(
						text, modelColumn, this.facilitiesTableModel.getColumnClass(modelColumn));
				if (f != null)
					filters.add(f);
			}
			this.facilitiesSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
		}

		/**
		 * Modal editor for one option's capacity and first opening time. OK writes into the given
		 * option object directly; Cancel leaves it unchanged.
		 */
		private static void showActivityOptionEditor(JDialog parent, String activityType, FacilityActivityOption option) {
			JDialog dlg = new JDialog(parent, "Edit Options for Activity: " + activityType, true);
			dlg.setLayout(new BorderLayout(10, 10));
	
			// --- Main Panel for layout ---
			JPanel mainPanel = new JPanel(new GridBagLayout());
			mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.fill = GridBagConstraints.HORIZONTAL;
	
			// --- Capacity ---
			gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0;
			mainPanel.add(new JLabel("Capacity:"), gbc);
			gbc.gridx = 1; gbc.weightx = 1;
			JTextField capacityField = new JTextField();
			// Infinite capacity shows as an empty field. Whole numbers drop the fraction, so 25.0
			// shows "25" while 2.5 shows "2.5".
			if (option.getCapacity() != Double.POSITIVE_INFINITY) {
				if (option.getCapacity() == Math.floor(option.getCapacity()))
					capacityField.setText(String.valueOf((long)option.getCapacity()));
				else
					capacityField.setText(String.valueOf(option.getCapacity()));
			}
			mainPanel.add(capacityField, gbc);
	
			// --- Opening Time ---
			JPanel opentimePanel = new JPanel(new GridBagLayout());
			opentimePanel.setBorder(BorderFactory.createTitledBorder("Opening Time"));
			GridBagConstraints otGbc = new GridBagConstraints();
			otGbc.insets = new Insets(5, 5, 5, 5);
			otGbc.fill = GridBagConstraints.HORIZONTAL;
	
			// Only the first opening time is shown, and OK replaces all of them with the one
			// entered here.
			FacilityActivityOption.OpenTime firstOpenTime = option.hasOpenTimes() ? option.getOpenTimes().get(0) : null;

			// Day of week dropdown
			otGbc.gridx = 0; otGbc.gridy = 0; otGbc.weightx = 0;
			opentimePanel.add(new JLabel("Day:"), otGbc);
			otGbc.gridx = 1; otGbc.weightx = 1;
			// Day codes offered in the box; "wk" is preselected when the option has no opening
			// time.
			String[] days = {"wk", "wkday", "wkend", "mon", "tue", "wed", "thu", "fri", "sat", "sun"};
			JComboBox<String> dayComboBox = new JComboBox<>(days);
			// On a non-editable JComboBox, a day that is not among these codes leaves the
			// selection on its first item.
			if (firstOpenTime != null && firstOpenTime.getDay() != null) {
				dayComboBox.setSelectedItem(firstOpenTime.getDay());
			} else {
				dayComboBox.setSelectedItem("wk");
			}
			opentimePanel.add(dayComboBox, otGbc);

			// Start Time
			otGbc.gridx = 0; otGbc.gridy = 1; otGbc.weightx = 0;
			opentimePanel.add(new JLabel("Start Time (HH:MM:SS):"), otGbc);
			otGbc.gridx = 1; otGbc.weightx = 1;
			JTextField startTimeField = new JTextField();
			if (firstOpenTime != null && firstOpenTime.getStartTime() != null) {
				startTimeField.setText(firstOpenTime.getStartTime());
			}
			opentimePanel.add(startTimeField, otGbc);
	
			// End Time
			otGbc.gridx = 0; otGbc.gridy = 2; otGbc.weightx = 0;
			opentimePanel.add(new JLabel("End Time (HH:MM:SS):"), otGbc);
			otGbc.gridx = 1; otGbc.weightx = 1;
			JTextField endTimeField = new JTextField();
			if (firstOpenTime != null && firstOpenTime.getEndTime() != null) {
				endTimeField.setText(firstOpenTime.getEndTime());
			}
			opentimePanel.add(endTimeField, otGbc);
	
			gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2;
			mainPanel.add(opentimePanel, gbc);
	
			// --- Button Panel ---
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JButton okBtn = new JButton("OK");
			JButton cancelBtn = new JButton("Cancel");
	
			buttonPanel.add(okBtn);
			buttonPanel.add(cancelBtn);
	
			// --- Actions ---
			okBtn.addActionListener(e -> {
				// Simplified Open Time Logic: Replace all times with the one from the UI
				String startText = startTimeField.getText().trim();
				String endText = endTimeField.getText().trim();
				// A half-filled opening time is rejected before anything is changed.
				if (startText.isEmpty() != endText.isEmpty()) {
					JOptionPane.showMessageDialog(dlg, "To set an opening time, both Start Time and End Time must be filled.", "Input Error", JOptionPane.WARNING_MESSAGE);
					return;
				}
				// Capacity
				String capacityText = capacityField.getText().trim();
				// An empty capacity means unlimited and is stored as positive infinity. Text that
				// is not a number stops before the option is changed in any way.
				if (!capacityText.isEmpty()) {
					try {
						option.setCapacity(Double.parseDouble(capacityText));
					} catch (NumberFormatException ex) {
						JOptionPane.showMessageDialog(dlg, "Invalid number format for Capacity.", "Input Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else {
					option.setCapacity(Double.POSITIVE_INFINITY); // Empty is INFINITE
				}
	
				// Clear all existing open times to ensure only one is present
				if (option.hasOpenTimes()) {
					// Existing times are removed only after the input was checked above.
					option.getOpenTimes().clear();
				}
				
				// Add the new one if fields are provided
				if (!startText.isEmpty() && !endText.isEmpty()) {
					// With both fields filled, one opening time is added for the chosen day; with
					// both empty, the option is left with none.
					option.addOpenTime(dayComboBox.getSelectedItem().toString(), startText, endText);
				} else if (!startText.isEmpty() || !endText.isEmpty()) {
					JOptionPane.showMessageDialog(dlg, "To set an opening time, both Start Time and End Time must be filled.", "Input Error", JOptionPane.WARNING_MESSAGE);
					return;
				}
	
				dlg.dispose();
			});

	
			cancelBtn.addActionListener(e -> dlg.dispose());
	
			dlg.add(mainPanel, BorderLayout.CENTER);
			dlg.add(buttonPanel, BorderLayout.SOUTH);
	
			dlg.pack();
			dlg.setLocationRelativeTo(parent);
			dlg.setVisible(true);
		}

		/** Delegates to the shared parser (see
		 *  MStudioTableUtils#createNumericFilter). */
		private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
			return MStudioTableUtils.createNumericFilter(text, columnIndex);
		}

		// --- Auto-Connect Logic ---
		private void autoConnectFacilitiesAction() {
			// 1. Get parameters via dialog
			JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
			// Defaults: a 1000 m search radius, freespeed from 0 to 100 m/s, mode "car", and no
			// attribute condition.
			JTextField maxDistField = new JTextField("1000.0");
			JTextField freespeedMinField = new JTextField("0.0");
			JTextField freespeedMaxField = new JTextField("100.0");
			JTextField modesField = new JTextField("car");
			JTextField attributeKeyField = new JTextField("");
			JTextField attributeValField = new JTextField("");

			panel.add(new JLabel("Max search distance (m):"));
			panel.add(maxDistField);
			panel.add(new JLabel("Min freespeed (m/s):"));
			panel.add(freespeedMinField);
			panel.add(new JLabel("Max freespeed (m/s):"));
			panel.add(freespeedMaxField);
			panel.add(new JLabel("Allowed modes (comma-separated):"));
			panel.add(modesField);
			panel.add(new JLabel("Required attribute key (optional):"));
			panel.add(attributeKeyField);
			panel.add(new JLabel("Required attribute value (optional):"));
			panel.add(attributeValField);

			int result = JOptionPane.showConfirmDialog(this, panel, "Auto-Connect Facilities to Links",
					JOptionPane.OK_CANCEL_OPTION);
			if (result == JOptionPane.OK_OPTION) {
				try {
					// A non-numeric entry in any of the three number fields throws here and is
					// reported by the catch at the end, before anything changes.
					double maxDist = Double.parseDouble(maxDistField.getText().trim());
					double minSpeed = Double.parseDouble(freespeedMinField.getText().trim());
					double maxSpeed = Double.parseDouble(freespeedMaxField.getText().trim());
					String modesRaw = modesField.getText().trim();
					// Modes are lowercased for a case-insensitive match; an empty field turns the
					// mode condition off.
					Set<String> reqModes = new HashSet<>();
					if (!modesRaw.isEmpty()) {
						for (String m : modesRaw.split(","))
							reqModes.add(m.trim().toLowerCase());
					}
					String reqKey = attributeKeyField.getText().trim();
					String reqVal = attributeValField.getText().trim();

					// Identify selected facilities
					List<Facility> affectedFacilities = new ArrayList<>();
					// With rows selected, only those rows' facilities without a link are
					// candidates; without a selection, every facility of the layer without a link
					// is. A facility counts as linked if its link id is set or it still carries a
					// "linkId" attribute.
					int[] selectedRows = this.facilitiesTable.getSelectedRows();
					if (selectedRows.length > 0) {
						for (int row : selectedRows) {
							Facility f = this.facilitiesTableModel
									.getFacilityAt(this.facilitiesTable.convertRowIndexToModel(row));
							boolean hasLink = f.getLinkId() != null
									|| (f.hasAttributes() && f.getAttributes().getAttribute("linkId") != null);
							if (!hasLink)
								affectedFacilities.add(f);
						}
					} else {
						// Fallback to all unconnected facilities
						for (Facility f : this.facilities.getFacilities().values()) {
							boolean hasLink = f.getLinkId() != null
									|| (f.hasAttributes() && f.getAttributes().getAttribute("linkId") != null);
							if (!hasLink)
								affectedFacilities.add(f);
						}
					}

					if (affectedFacilities.isEmpty()) {
						if (selectedRows.length > 0)
							JOptionPane.showMessageDialog(this, "All selected facilities already have a linkId.");
						else
							JOptionPane.showMessageDialog(this, "All facilities already have a linkId.");
						return;
					}

					// Only the network shown above the table is used - no
					// detour through another network.
					if (this.layer.isDeliberatelyUnbound()
							|| !owner().networkPanel.getAppReference().ensureBoundToANetwork(this.layer)) {
						// When ensureBoundToANetwork declines, this method returns without a
						// message of its own; only the deliberately unbound case is explained
						// here.
						if (this.layer.isDeliberatelyUnbound())
							JOptionPane.showMessageDialog(this,
									"This facilities layer is set to \"not assigned\", so there is no network to"
											+ " connect to.\n\nPick one in the \"Network\" box at the top of this window first.",
									"No Network Assigned", JOptionPane.WARNING_MESSAGE);
						return;
					}
					NetworkLayer boundLayer = boundNetworkLayer();
					Network network = boundLayer != null ? boundLayer.getNetwork() : null;
					// A bound network without links also stops the action, and the message says
					// which of the two cases applies.
					if (network == null || network.getLinks().isEmpty()) {
						JOptionPane.showMessageDialog(this,
								boundLayer == null
										? "This facilities layer is not assigned to a network, so there is nothing to"
												+ " connect to.\n\nPick one in the \"Network\" box at the top of this window."
										: "These facilities belong to " + boundLayer.getDisplayName()
												+ ", and that network holds no links to connect them to.\n\n"
												+ "Load or draw links into it, or pick another network in the"
												+ " \"Network\" box at the top of this window.",
								"No Links To Connect To", JOptionPane.WARNING_MESSAGE);
						return;
					}

					// Record state for bulk update
					owner().networkPanel.getAppReference().getUndoRedoManager()
							.recordStateBeforeEdit(affectedFacilities);

					// Spatial index of the layer's network links.
					Quadtree linkIndex = owner().networkPanel.linkSpatialIndexFor(this.layer);
					// The undo snapshot above covers all candidates, including those for which no
					// link is found below; connectedCount counts only facilities that get a link.
					int connectedCount = 0;

					for (Facility f : affectedFacilities) {
						Link nearest = null;
						// Starting at maxDist means only links strictly closer than the limit can
						// win. With 1000, a link at 999.9 m is taken and one at exactly 1000 m is
						// not.
						double nearestDist = maxDist;

						// Bounding box query for performance
						Envelope env = new Envelope(f.getCoord().getX() - maxDist, f.getCoord().getX() + maxDist,
								f.getCoord().getY() - maxDist, f.getCoord().getY() + maxDist);
						// The quadtree is queried with a square of side 2 times maxDist around the
						// facility. A JTS Quadtree query can return items outside that square, so
						// the exact distance below makes the final decision.
						List<Id<Link>> candidateIds = linkIndex.query(env);

						for (Id<Link> lId : candidateIds) {
							// An id from the index with no link in the network is skipped.
							// Freespeed must lie within [minSpeed, maxSpeed], with both ends
							// included.
							Link l = network.getLinks().get(lId);
							// Parameter Filters
							if (l == null || l.getFreespeed() < minSpeed || l.getFreespeed() > maxSpeed)
								continue;

							// Mode Filter
							if (!reqModes.isEmpty()) {
								// A link passes if at least one of its allowed modes, lowercased,
								// is in the required set.
								boolean match = false;
								for (String m : l.getAllowedModes()) {
									if (reqModes.contains(m.toLowerCase())) {
										match = true;
										break;
									}
								}
								if (!match)
									continue;
							}

							// Attribute Filter
							if (!reqKey.isEmpty()) {
								// With a key given, the link must carry that attribute. A
								// non-empty required value must also equal the attribute's
								// toString; an empty one accepts any value.
								Object val = l.getAttributes().getAttribute(reqKey);
								if (val == null || (!reqVal.isEmpty() && !reqVal.equals(val.toString())))
									continue;
							}

							// Exact Distance Filter (Output filter)
							Coordinate c = new Coordinate(f.getCoord().getX(), f.getCoord().getY());
							Coordinate p1 = new Coordinate(l.getFromNode().getCoord().getX(),
									l.getFromNode().getCoord().getY());
							Coordinate p2 = new Coordinate(l.getToNode().getCoord().getX(),
									l.getToNode().getCoord().getY());
							LineSegment seg = new LineSegment(p1, p2);
							// Distance to the straight segment between the link's end nodes, not
							// to any curved geometry. Example: a link from (0,0) to (10,0) is 5 m
							// from (0,5) and also 5 m from (15,0), measured to the end point.
							double dist = seg.distance(c);

							// Strict less-than keeps the first found link when two are equally
							// near.
							if (dist < nearestDist) {
								nearestDist = dist;
								nearest = l;
							}
						}

						if (nearest != null) {
							// Only the link id field is written, and the "linkId" attribute is
							// removed so refresh cannot bring an older value back.
							f.setLinkId(nearest.getId());
							// Drop the legacy "linkId" attribute; the link id
							// field is the only source.
							if (f.getAttributes() != null)
								f.getAttributes().removeAttribute("linkId");
							connectedCount++;
						}
					}
					refreshTables();
					owner().networkPanel.onDataChanged();
					JOptionPane.showMessageDialog(this, "Connected " + connectedCount + " facilities to links.");

				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(this, "Invalid number format.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		/**
		 * Asks for id and coordinates and adds a new facility without options or link to this
		 * layer.
		 */
		private void addFacilityAction() {
			JTextField idField = new JTextField();
			JTextField xField = new JTextField("0.0");
			JTextField yField = new JTextField("0.0");
			JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
			panel.add(new JLabel("Facility ID:"));
			panel.add(idField);
			panel.add(new JLabel("X Coordinate:"));
			panel.add(xField);
			panel.add(new JLabel("Y Coordinate:"));
			panel.add(yField);
			int result = JOptionPane.showConfirmDialog(this, panel, "Add New Facility", JOptionPane.OK_CANCEL_OPTION);
			if (result == JOptionPane.OK_OPTION) {
				try {
					// The id comes from trimmed text, while the coordinates are parsed untrimmed;
					// any parse failure lands in the catch, which shows its message.
					Id<Facility> id = Id.createId(idField.getText().trim(), Facility.class);
					// An existing id is refused with a message, and the present facility is not
					// replaced.
					if (!this.facilities.getFacilities().containsKey(id)) {
						MStudioCoord coord = new MStudioCoord(Double.parseDouble(xField.getText()),
								Double.parseDouble(yField.getText()));
						Facility newFacility = new Facility(id, coord);
						// The facility is added first and the addition recorded afterwards, so
						// undo removes exactly this new id from this layer.
						this.facilities.addFacility(newFacility);
						// Record the addition so that undo can remove the
						// facility again.
						owner().networkPanel.getAppReference().getUndoRedoManager()
								.recordFacilitiesAddition(Collections.singleton(newFacility.getId()), this.layer);

						owner().networkPanel.onDataChanged();
						refreshTables();
					} else
						JOptionPane.showMessageDialog(this, "Facility with ID '" + id + "' already exists.", "Error",
								JOptionPane.ERROR_MESSAGE);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this, "Invalid input: " + ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		/**
		 * Deletes the selected facilities, first checking which persons' plans refer to them and
		 * letting the user delete those persons too.
		 */
		private void removeSelectedFacilitiesAction() {
			int[] selectedRows = this.facilitiesTable.getSelectedRows();
			if (selectedRows.length == 0) return;

			List<Id<Facility>> idsToRemove = new ArrayList<>();
			for (int row : selectedRows) {
				// Ids come from view rows through JTable.getValueAt, which converts the row
				// itself.
				idsToRemove.add((Id<Facility>) this.facilitiesTable.getValueAt(row, 1));
			}

			// Finds persons in populations bound to this layer whose plans refer to any of the
			// ids; their count decides which dialog follows.
			Map<PopulationManager, List<Person>> affectedByPopulation =
					personsUsingFacilities(owner().networkPanel, this.layer, idsToRemove);
			int affectedPersonCount = affectedByPopulation.values().stream().mapToInt(List::size).sum();
			boolean deleteAffectedPersons = false;

			if (affectedPersonCount > 0) {
				String msg = "<html><body style='width: 300px'>The selected facilities are used by "
						+ affectedPersonCount + " persons" + populationScopeSuffix(affectedByPopulation.keySet()) + ".<br>"
						+ "Deleting them will create inconsistent plans.<br><br>"
						+ "Choose an action:</body></html>";

				Object[] options = {"Delete Facilities & Affected Persons", "Delete Facilities Only (Break Plans)", "Cancel"};
				int choice = JOptionPane.showOptionDialog(this, msg, "Dependency Warning",
						JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[2]);

				// Index 2 is "Cancel"; closing the dialog counts as cancel too.
				if (choice == 2 || choice == JOptionPane.CLOSED_OPTION) return; // Cancel
				// Option 0 also deletes the persons. Option 1 deletes only the facilities and
				// leaves the persons' plans referring to facilities that no longer exist.
				deleteAffectedPersons = (choice == 0); // 0 = Delete Persons Too
			} else {
				int choice = JOptionPane.showConfirmDialog(this, "Delete " + idsToRemove.size() + " facility/facilities?",
						"Confirm", JOptionPane.YES_NO_OPTION);
				if (choice != JOptionPane.YES_OPTION) return;
			}

			// 1. Gather data for undo
			List<Facility> facilitiesToRemove = new ArrayList<>();
			// The Facility objects are gathered before removal so the deletion record can restore
			// them.
			for (Id<Facility> id : idsToRemove) {
				facilitiesToRemove.add(this.facilities.getFacilities().get(id));
			}

			// Persons are collected only when they are to be deleted; otherwise the deletion
			// record gets null instead of an empty list. The record is written before anything is
			// removed.
			List<Person> personsToRemove = new ArrayList<>();
			if (deleteAffectedPersons) {
				for (List<Person> affected : affectedByPopulation.values())
					personsToRemove.addAll(affected);
			}

			// 2. Record state before deleting
			owner().networkPanel.getAppReference().getUndoRedoManager().recordDeletion(
				null, null, facilitiesToRemove, null, null, null, personsToRemove.isEmpty() ? null : personsToRemove, null, null, null);

			// 3. Perform deletions
			if (deleteAffectedPersons)
				for (Map.Entry<PopulationManager, List<Person>> entry : affectedByPopulation.entrySet())
					for (Person p : entry.getValue())
						entry.getKey().getPopulation().removePerson(p.getId());

			// Facilities are removed by id from the layer's map; the persons were already removed
			// from their own populations just above.
			idsToRemove.forEach(this.facilities.getFacilities()::remove);

			refreshTables();
			owner().networkPanel.onDataChanged();
		}

		/** Population name(s) qualifying dialog texts, empty with only one
		 *  population layer. */
		private String populationScopeSuffix(Collection<PopulationManager> populations) {
			// With at most one population layer the suffix is empty; otherwise it names the
			// affected layers, e.g. " in Base, Scenario".
			if (owner().networkPanel.getPopulationLayers().size() <= 1)
				return "";
			return " in " + populations.stream().map(PopulationManager::getDisplayName)
					.collect(Collectors.joining(", "));
		}

		/**
		 * Adds or overwrites one attribute with one value, on the selected facilities or, after
		 * confirmation, on all of them.
		 */
		private void addAttributeAction() {
			List<String> existingKeys = this.facilitiesTableModel.getAttributeColumnKeys();
			// The dialog gets the existing keys and, for a known key, its current column class.
			DialogNewAttribute.Result input = DialogNewAttribute.show(this, "Add/Edit Attribute", existingKeys,
					k -> existingKeys.contains(k) ? attributeColumnClass(k) : null, true);
			// null means the dialog was cancelled.
			if (input == null) return;
			String finalKey = input.name();
			Object value = input.value();

			int[] selectedRows = this.facilitiesTable.getSelectedRows();
			if (selectedRows.length > 0) {
				// Record state of affected facilities
				List<Facility> affected = new ArrayList<>();
				for (int row : selectedRows) {
					affected.add(this.facilitiesTableModel.getFacilityAt(this.facilitiesTable.convertRowIndexToModel(row)));
				}
				owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);
				
				// The column class is registered in the shared map before the values are written,
				// so any table showing this key uses the chosen format.
				facilityAttributeColumnClasses.put(finalKey, input.type().javaClass());
				for (Facility f : affected) {
					f.getAttributes().putAttribute(finalKey, value);
				}
			} else {
				int choice = JOptionPane.showConfirmDialog(this, "No selection. Apply to all facilities?", "Confirm",
						JOptionPane.YES_NO_OPTION);
				if (choice == JOptionPane.YES_OPTION) {
					// Record state for all facilities
					owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(this.facilities.getFacilities().values());
					
					facilityAttributeColumnClasses.put(finalKey, input.type().javaClass());
					this.facilities.getFacilities().values().forEach(f -> f.getAttributes().putAttribute(finalKey, value));
				}
			}
			// Runs even when the user declined, so the tables are re-read in any case.
			refreshTables();
		}

		/**
		 * Removes one chosen attribute key from the facilities of this layer, under one snapshot
		 * of the whole layer.
		 */
		private void removeAttributeAction() {
			List<String> keys = this.facilitiesTableModel.getAttributeColumnKeys();
			if (keys.isEmpty()) {
				JOptionPane.showMessageDialog(this, "No custom attributes exist.", "Info",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Shows the current keys with the first preselected; cancelling yields null.
			String keyToRemove = (String) JOptionPane.showInputDialog(this, "Select attribute to remove:",
					"Remove Attribute", JOptionPane.PLAIN_MESSAGE, null, keys.toArray(), keys.get(0));

			if (keyToRemove != null) {
				// Record state for all facilities
				owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(this.facilities.getFacilities().values());
				
				// The attribute is removed from every facility of this layer, while its entry in
				// the shared column-class map stays.
				this.facilities.getFacilities().values().forEach(f -> f.getAttributes().removeAttribute(keyToRemove));
				refreshTables();
			}
		}

		/** "Show on Map" button: shows the selected facilities, or the tab's
		 *  checked ones without a selection. */
		private void showOnMapAction() {
			List<Facility> selected = new ArrayList<>();
			// Selected view rows are converted to model rows. An empty selection hands on an empty
			// list, which falls back to the checks.
			for (int row : this.facilitiesTable.getSelectedRows())
				selected.add(this.facilitiesTableModel
						.getFacilityAt(this.facilitiesTable.convertRowIndexToModel(row)));
			showFacilitiesOnMap(selected);
		}

		/**
		 * Shared map behavior of both tabs: the given facilities are added to
		 * this tab's checks, the map selection is set to exactly the checked
		 * facilities, and the map is zoomed to the given ones (visual focus via
		 * playPositionHighlight). Without an explicit list the tab's checks are
		 * used; an empty set only shows a hint.
		 */
		private void showFacilitiesOnMap(List<Facility> blueSelected) {
			List<Facility> facilitiesToFocus = new ArrayList<>();

			// Given facilities are added to the checks rather than replacing them, and the map
			// selection is then rebuilt from all checks, so earlier checks stay selected. The zoom
			// covers only the given facilities.
			if (blueSelected != null && !blueSelected.isEmpty()) {
				for (Facility facility : blueSelected) {
					if (facility != null) {
						this.checkedFacilityIds.add(facility.getId());
						facilitiesToFocus.add(facility);
					}
				}
				// Sync to map selection (singleton mode, not additive).
				owner().networkPanel.getSelectionModel().clearSelection();
				for (Id<Facility> fId : this.checkedFacilityIds) {
					owner().networkPanel.getSelectionModel()
							.toggleSelection(this.facilities.getFacilities().get(fId));
				}
				repaintTables();
			} else {
				// Fallback: collect from internal tab state.
				for (Id<Facility> fId : this.checkedFacilityIds)
					facilitiesToFocus.add(this.facilities.getFacilities().get(fId));
			}

			// With no given facilities and no checks, only a hint is shown and there is no zoom.
			if (facilitiesToFocus.isEmpty()) {
				JOptionPane.showMessageDialog(this,
						"Please select at least one facility to show on the map.");
				return;
			}

			// Zoom to the combined envelope. (Highlighting + flash delegated
			// to the panel via playPositionHighlight.)
			Envelope envelope = new Envelope();
			List<MStudioCoord> coordsToAnimate = new ArrayList<>();
			for (Facility facility : facilitiesToFocus) {
				if (facility != null) {
					envelope.expandToInclude(facility.getCoord().getX(), facility.getCoord().getY());
					coordsToAnimate.add(facility.getCoord());
				}
			}
			// The envelope stays null when no facility contributed a coordinate, and then no zoom
			// happens.
			if (!envelope.isNull()) {
				// A single point gives a zero-size envelope, which is widened by 500 on each side;
				// (100, 200) zooms to the box from (-400, -300) to (600, 700).
				if (envelope.getWidth() == 0.0 && envelope.getHeight() == 0.0) {
					envelope.expandBy(500.0);
				}
				owner().networkPanel.zoomToMatsimEnvelope(envelope);
			}
			// The highlight animation runs over the focused coordinates whether or not a zoom
			// happened.
			owner().networkPanel.playPositionHighlight(coordsToAnimate);
			owner().networkPanel.repaint();

			// Brings the main window forward so the map is visible.
			if (EditorDialogFacilities.this.parentFrame != null) {
				EditorDialogFacilities.this.parentFrame.toFront();
				EditorDialogFacilities.this.parentFrame.requestFocus();
			}
		}
	}
	/** Union of all facility attribute keys, sorted. Keys without a known
	 *  column class get one inferred from their first non-null value. */
	static List<String> attributeColumnKeysOf(Collection<Facility> rows) {
		// A TreeSet unites and sorts the keys of all facilities that have attributes; {height,
		// name} and {area} give [area, height, name].
		Set<String> keys = new TreeSet<>();
		for (Facility facility : rows) {
			if (facility.hasAttributes())
				keys.addAll(facility.getAttributes().getAsMap().keySet());
		}
		List<String> columnKeys = new ArrayList<>(keys);

		// Classes already known, from an earlier call or a chosen format, are kept. Others are
		// inferred once and stored in the shared map, so later calls do not infer them again.
		for (String key : columnKeys) {
			if (facilityAttributeColumnClasses.containsKey(key))
				continue;
			// The first non-null value in row order decides. A key whose first value is 3 becomes
			// Integer even if later values are text, and a key with only null values stays String.
			Class<?> inferredClass = String.class;
			for (Facility facility : rows) {
				if (!facility.hasAttributes())
					continue;
				Object value = facility.getAttributes().getAttribute(key);
				if (value == null)
					continue;
				if (value instanceof Integer)
					inferredClass = Integer.class;
				else if (value instanceof Double)
					inferredClass = Double.class;
				else if (value instanceof Boolean)
					inferredClass = Boolean.class;
				else
					inferredClass = String.class;
				break;
			}
			facilityAttributeColumnClasses.put(key, inferredClass);
		}
		return columnKeys;
	}

	/** Copy of the coordinate with X replaced, keeping Z if present. */
	static MStudioCoord withX(MStudioCoord coord, double x) {
		// Z is carried over only when the coordinate has one; the given coordinate object is not
		// modified.
		return coord.hasZ() ? new MStudioCoord(x, coord.getY(), coord.getZ())
				: new MStudioCoord(x, coord.getY());
	}

	/** Copy of the coordinate with Y replaced (see #withX). */
	static MStudioCoord withY(MStudioCoord coord, double y) {
		return coord.hasZ() ? new MStudioCoord(coord.getX(), y, coord.getZ())
				: new MStudioCoord(coord.getX(), y);
	}

	/** Class of an attribute column - String unless known otherwise. */
	static Class<?> attributeColumnClass(String key) {
		// Keys not in the shared map are treated as text.
		return facilityAttributeColumnClasses.getOrDefault(key, String.class);
	}
	
	/** Gets an attribute value and attempts to cast it to the expected type. */
	static Object attributeValueFor(Facility facility, String key, Class<?> expectedClass) {
		// Converts the stored value to the column class for display. For example, "12" in an
		// Integer column gives 12, "abc" there gives null (an empty cell), and the Double 2.0 in a
		// String column gives "2.0".
		if (!facility.hasAttributes())
			return null;
		Object rawValue = facility.getAttributes().getAttribute(key);
		if (rawValue == null) {
			return null;
		}
		if (expectedClass.equals(String.class)) {
			return rawValue.toString();
		}
		// Already the expected class? Return directly, no further work.
		if (expectedClass.isInstance(rawValue))
			return rawValue;
		try {
			if (expectedClass.equals(Double.class))
				return Double.parseDouble(rawValue.toString());
			if (expectedClass.equals(Integer.class))
				return Integer.parseInt(rawValue.toString());
			// Boolean.parseBoolean does not throw; any text other than "true" (ignoring case)
			// gives false.
			if (expectedClass.equals(Boolean.class))
				return Boolean.parseBoolean(rawValue.toString());
			// Columns of any other class get the stored value unchanged.
			return rawValue;
		} catch (NumberFormatException e) {
			// value is not compatible -> null in UI
			return null;
		}
	}

	/** Writes an attribute value according to the column class - empty values
	 * remove the attribute. */
	static void writeAttributeValue(Facility facility, String key, Class<?> columnClass, Object aValue) {
		// Facilities without an attributes object are left untouched.
		if (facility.getAttributes() == null)
			return;
		// Null or blank input removes the attribute instead of storing an empty value.
		if (aValue == null || aValue.toString().trim().isEmpty()) {
			facility.getAttributes().removeAttribute(key);
			return;
		}
		String valueStr = aValue.toString();
		Object valueToPut;
		// Parse failures are not caught here, so NumberFormatException reaches the caller. For
		// example, "7.5" in an Integer column throws, while "7" stores 7.
		if (columnClass.equals(Integer.class))
			valueToPut = Integer.parseInt(valueStr);
		else if (columnClass.equals(Double.class))
			valueToPut = Double.parseDouble(valueStr);
		else if (columnClass.equals(Boolean.class))
			valueToPut = aValue instanceof Boolean ? aValue : Boolean.parseBoolean(valueStr);
		else /* String */
			valueToPut = valueStr;
		facility.getAttributes().putAttribute(key, valueToPut);
	}

	/** Applies a format choice to one attribute column of the tab's layer:
	 * refuses (with a message) if some value cannot be converted, otherwise
	 * records one undo snapshot of the layer and converts every value.
	 * Attribute column classes are global, see #facilityAttributeColumnClasses.
	 * Returns whether the column was converted. */
	static boolean applyAttributeColumnClass(LayerTab tab, String key, Class<?> clazz) {
		// A null key converts nothing and reports false.
		if (key == null)
			return false;
		Facilities facilities = tab.facilities;

		// Works in two passes: every value is checked first, and only if none fails is anything
		// changed. Only Integer and Double are checked, since Boolean and String accept any text.
		// Example: values "3" and "x" with Integer refuse the change and name the facility holding
		// "x".
		List<Id<Facility>> incompatibleFacilities = new ArrayList<>();
		for (Facility facility : facilities.getFacilities().values()) {
			if (!facility.hasAttributes())
				continue;
			Object value = facility.getAttributes().getAttribute(key);
			// Missing and blank values are not checked; blank ones are removed during conversion.
			if (value == null || value.toString().trim().isEmpty())
				continue;
			try {
				if (clazz.equals(Integer.class)) {
					Integer.parseInt(value.toString());
				} else if (clazz.equals(Double.class)) {
					Double.parseDouble(value.toString());
				}
			} catch (NumberFormatException e) {
				incompatibleFacilities.add(facility.getId());
			}
		}

		if (!incompatibleFacilities.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("<html>Cannot change format to '").append(clazz.getSimpleName()).append("'.<br>");
			sb.append("The following facilities have incompatible string values in this column:<br><ul>");
			// At most five ids are listed, followed by a count of the rest.
			for (int i = 0; i < Math.min(5, incompatibleFacilities.size()); i++) {
				sb.append("<li>").append(incompatibleFacilities.get(i)).append("</li>");
			}
			if (incompatibleFacilities.size() > 5) {
				sb.append("<li>...and ").append(incompatibleFacilities.size() - 5).append(" more.</li>");
			}
			sb.append("</ul></html>");
			JOptionPane.showMessageDialog(null, sb.toString(), "Format Conversion Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The conversion touches every facility, so one snapshot of the whole
		// layer makes it undoable.
		tab.owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(facilities.getFacilities().values());

		// The class is keyed by attribute name across all layers, so other layers' tables with the
		// same key show the new format too, although only this layer's values are converted.
		facilityAttributeColumnClasses.put(key, clazz);
		for (Facility facility : facilities.getFacilities().values()) {
			Object oldValue = facility.getAttributes().getAttribute(key);
			if (oldValue == null)
				continue;
			String valueStr = oldValue.toString().trim();
			// Blank values are removed rather than converted.
			if (valueStr.isEmpty()) {
				facility.getAttributes().removeAttribute(key);
				continue;
			}
			try {
				Object newValue;
				if (clazz.equals(Integer.class)) {
					newValue = Integer.parseInt(valueStr);
				} else if (clazz.equals(Double.class)) {
					newValue = Double.parseDouble(valueStr);
				} else if (clazz.equals(Boolean.class)) {
					newValue = Boolean.parseBoolean(valueStr);
				} else {
					newValue = valueStr;
				}

				// Values whose converted form equals the stored one are not rewritten, e.g. an
				// Integer 3 under Integer.
				if (!newValue.equals(oldValue)) {
					facility.getAttributes().putAttribute(key, newValue);
				}
			} catch (NumberFormatException ex) {
				// Values that fail to convert are reported on stderr and left as they are.
				System.err.println("Skipping conversion for facility " + facility.getId() + " due to format error.");
			}
		}
		return true;
	}

	// --- Model classes ---

	static class FacilitiesTableModel extends AbstractTableModel
			implements MStudioTableUtils.SelectableTableModel,
			MStudioTableUtils.ColumnFormatModel,
			MStudioTableUtils.FieldCalculatorModel,
			MStudioTableUtils.NewAttributeColumnModel {

		private final Facilities facilities;
		/**
		 * Owning tab: it supplies the check set and the layer, and through owner() the network
		 * panel and undo manager.
		 */
		private final LayerTab parentTab;
		/**
		 * Facilities in row order, sorted by id text and rebuilt by refresh; model row i is
		 * element i.
		 */
		private List<Facility> facilityList;
		/**
		 * Attribute keys in column order; the attribute columns follow the base and
		 * registration-count columns.
		 */
		private List<String> attributeColumnKeys;

		// New attribute columns (MStudioTableUtils.NewAttributeColumnModel):
		// the key stays pending only while the column is inserted.
		private final Set<String> pendingColumns = new TreeSet<>();

		/**
		 * Called by the shared new-column helper. The name is marked pending so refresh shows the
		 * column although no facility has the attribute yet, then unmarked; a later refresh drops
		 * the column again unless a value was written in the meantime. Returns the column index
		 * from findColumn, or -1 if absent.
		 */
		@Override
		public int createAttributeColumn(String name, Class<?> type) {
			facilityAttributeColumnClasses.put(name, type);
			this.pendingColumns.add(name);
			refresh();
			this.pendingColumns.remove(name);
			return findColumn(name);
		}

		// Populations whose registration counts are shown, one column pair
		// (Persons, Activities) each, between the base and attribute columns.
		// A change of this set rebuilds the table structure.
		private List<PopulationManager> statsPopulations = new ArrayList<>();

		/**
		 * Model column indexes of the base columns; they match the positions in BASE_COLUMN_NAMES.
		 */
		static final int COL_SELECTED = 0;
		static final int COL_ID = 1;
		static final int COL_X = 2;
		static final int COL_Y = 3;
		static final int COL_Z = 4;
		static final int COL_LINK = 5;
		static final int COL_ACT_TYPES = 6;

		public static final String[] BASE_COLUMN_NAMES = {
				"", "Facility ID", "Coord X", "Coord Y", "Coord Z", "Link ID", "Activity Options"
		};

		int firstStatsColumn() { return BASE_COLUMN_NAMES.length; }

		/**
		 * Example: with two stats populations, columns 7 to 10 hold counts and attributes start at
		 * 7 + 2 times 2 = 11.
		 */
		int firstAttributeColumn() {
			return BASE_COLUMN_NAMES.length + 2 * this.statsPopulations.size();
		}

		/** The registered persons' stats column stands before the registered
		 *  activities' one of each population. */
		private boolean isPersonsStatsColumn(int column) {
			// Columns alternate per population, persons first: with firstStatsColumn 7, columns 7
			// and 9 are persons and 8 and 10 are activities.
			return (column - firstStatsColumn()) % 2 == 0;
		}

		/** The population behind a registration-stats column, null otherwise. */
		PopulationManager statsPopulationOf(int column) {
			// (column - first) / 2 picks the population, so column 10 with first 7 gives index 1,
			// the second population.
			if (column < firstStatsColumn() || column >= firstAttributeColumn())
				return null;
			return this.statsPopulations.get((column - firstStatsColumn()) / 2);
		}

		// During bulk checkbox edits the map sync is deferred to
		// endBulkSelectionChange instead of running once per row.
		private boolean inBulkSelectionChange = false;

		@Override
		public void beginBulkSelectionChange() { this.inBulkSelectionChange = true; }

		/**
		 * One deferred map sync replaces the per-row syncs skipped while the flag was set.
		 */
		@Override
		public void endBulkSelectionChange() {
			this.inBulkSelectionChange = false;
			SwingUtilities.invokeLater(() -> syncCheckedFacilitiesToMap());
		}

		/** Syncs the table's check marks into the main map's selection model. */
		private void syncCheckedFacilitiesToMap() {
			// The selection is rebuilt rather than edited: it is cleared, each checked facility
			// among the current rows is toggled in, and listeners are notified once at the end.
			parentTab.owner().networkPanel.getSelectionModel().clearSelection();
			for (Facility f : this.facilityList) {
				if (this.parentTab.checkedFacilityIds.contains(f.getId())) {
					parentTab.owner().networkPanel.getSelectionModel().toggleSelection(f);
				}
			}
			parentTab.owner().networkPanel.getSelectionModel().notifyListener();
			parentTab.owner().networkPanel.repaint();
		}

		/**
		 * Must be paired with endFieldCalculatorEdit. Between the two calls isBulkEditing is set,
		 * so cell writes skip their own snapshots and map refreshes; the one snapshot here covers
		 * every row the calculator will write.
		 */
		@Override
		public void beginFieldCalculatorEdit(int[] affectedModelRows) {
			// Consolidate all writes into a single undo snapshot.
			parentTab.owner().isBulkEditing = true;
			List<Facility> affected = new ArrayList<Facility>();
			for (int r : affectedModelRows)
				affected.add(this.facilityList.get(r));
			if (!affected.isEmpty())
				parentTab.owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);
		}

		@Override
		public void endFieldCalculatorEdit() {
			parentTab.owner().isBulkEditing = false;
		}

		/**
		 * The tab's layer field must already be set, because refresh reads parentTab.layer for the
		 * registration-count populations; LayerTab's constructor sets it before building its
		 * panels.
		 */
		public FacilitiesTableModel(LayerTab parentTab, Facilities facilities) {
			this.parentTab = parentTab;
			this.facilities = facilities;
			// Initialized before refresh, which copies the current key list to compare against.
			this.attributeColumnKeys = new ArrayList<>();
			refresh();
		}
		
		@Override
		public boolean isRowChecked(int modelRow) {
			// A row is checked when its facility id is in the tab's shared set, so both tables
			// show the same checks.
			return parentTab.checkedFacilityIds.contains(this.facilityList.get(modelRow).getId());
		}

		/**
		 * Outside bulk changes, each toggle schedules a map sync on the event queue.
		 */
		@Override
		public void setRowChecked(int modelRow, boolean checked) {
			Id<Facility> facilityId = this.facilityList.get(modelRow).getId();
			if (checked) {
				parentTab.checkedFacilityIds.add(facilityId);
			} else {
				parentTab.checkedFacilityIds.remove(facilityId);
			}
			
			// Mirror the checks into the map selection
			if (!this.inBulkSelectionChange)
				SwingUtilities.invokeLater(() -> syncCheckedFacilitiesToMap());
		}
		
		/**
		 * Special method for the batch edit - executes no undo/redo operation per row.
		 */
		public void setBulkValueAt(Object aValue, int[] modelRows, int modelColumn) {
			
			// Save all affected facilities in bulk for a single undo/redo operation
			List<Facility> affected = new ArrayList<>();
			// One snapshot covers all rows and is recorded whether or not isBulkEditing is set.
			for (int modelRow : modelRows) {
				affected.add(this.facilityList.get(modelRow));
			}
			parentTab.owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);

			for (int modelRow : modelRows) {
				Facility facility = this.facilityList.get(modelRow);
				// Each row is written on its own; a failure is logged and the remaining rows are
				// still written.
				try {
					if (modelColumn == COL_X)
						facility.setCoord(withX(facility.getCoord(),
								Double.parseDouble(aValue.toString())));
					else if (modelColumn == COL_Y)
						facility.setCoord(withY(facility.getCoord(),
								Double.parseDouble(aValue.toString())));
					else if (modelColumn == COL_Z) {
						// A blank Z removes the Z coordinate; otherwise the number replaces it.
						String zStr = aValue.toString().trim();
						if (zStr.isEmpty())
							facility.setCoord(new MStudioCoord(facility.getCoord().getX(),
									facility.getCoord().getY()));
						else
							facility.setCoord(new MStudioCoord(facility.getCoord().getX(),
									facility.getCoord().getY(), Double.parseDouble(zStr)));
					} else if (modelColumn == COL_ACT_TYPES) {
						// Rebuilds the option list from the comma text in text order. Listed types
						// keep their existing option objects (with capacity and open times), new
						// types get fresh options, and unlisted ones are dropped. Example:
						// existing shop (capacity 50) and work with text "work, leisure" give the
						// unchanged work and a new leisure; shop is gone.
						String activityTypesText = (aValue == null) ? "" : aValue.toString();
						List<String> newTypes = new ArrayList<>();
						if (!activityTypesText.isEmpty()) {
							for (String type : activityTypesText.split(",")) {
								String trimmedType = type.trim();
								if (!trimmedType.isEmpty()) {
									newTypes.add(trimmedType);
								}
							}
						}

						// Preserve existing options but remove those not in the new list.
						Collection<FacilityActivityOption> existingOptions = facility.getFacilityActivityOptions();
						List<FacilityActivityOption> updatedOptions = new ArrayList<>();

						// Add a new option for new activity types.
						for (String type : newTypes) {
							FacilityActivityOption existing = null;
							if (existingOptions != null) {
								for (FacilityActivityOption opt : existingOptions) {
									if (opt.getActivityType().equals(type)) {
										existing = opt;
										break;
									}
								}
							}
							if (existing != null) {
								updatedOptions.add(existing);
							} else {
								updatedOptions.add(new FacilityActivityOption(type));
							}
						}

						// Remove the old list and set the new list
						facility.clearActivityOptions();
						for (FacilityActivityOption opt : updatedOptions) {
							facility.addFacilityActivityOption(opt);
						}

					} else if (modelColumn == COL_LINK) {
						// Blank text clears the link id and anything else becomes the id. The
						// "linkId" attribute is removed in either case, so refresh cannot restore
						// it.
						String val = (aValue == null) ? "" : aValue.toString().trim();
						if (val.isEmpty()) {
							facility.setLinkId(null);
							if (facility.getAttributes() != null) {
								facility.getAttributes().removeAttribute("linkId"); // drop the legacy attribute
							}
						} else {
							facility.setLinkId(Id.createIdForLink(val));
							if (facility.getAttributes() != null) {
								facility.getAttributes().removeAttribute("linkId"); // drop the legacy attribute
							}
						}
					} else if (modelColumn >= this.firstAttributeColumn()) {
						// Attribute columns are converted through writeAttributeValue; the
						// checkbox, id and count columns match no branch and are ignored.
						writeAttributeValue(facility, this.getColumnName(modelColumn),
								this.getColumnClass(modelColumn), aValue);
					}
				} catch (Exception e) {
					System.err.println("Could not set value for facility '" + facility.getId()
							+ "' during bulk edit: " + e.getMessage());
					// No JOptionPane here, to avoid countless error dialogs during the bulk operation.
				}
			}

			// All rows are redrawn once. The map is told only when no outer bulk edit is running,
			// since such an edit tells it itself.
			fireTableDataChanged(); // Update Table
			if (!parentTab.owner().isBulkEditing)
				parentTab.owner().networkPanel.onDataChanged(); // Inform map
		}
		
		/**
		 * Sorting is on the id text, so "f10" comes before "f2".
		 */
		public void refresh() {
			this.facilityList = this.facilities.getFacilities().values().stream()
					.sorted(Comparator.comparing(f -> f.getId().toString()))
					.collect(Collectors.toList());
			// Data migration: Convert textual attribute "linkId" to the dedicated getLinkId() field.
			for (Facility f : this.facilityList) {
				// refresh changes data: a "linkId" attribute is moved into the link id field when
				// the field is empty, and removed in every case, so a field value already set
				// wins. Field L1 with attribute "L2" keeps L1 and loses the attribute.
				if (f.getAttributes() == null) continue;
				Object attrLink = f.getAttributes().getAttribute("linkId");
				if (attrLink != null) {
					if (f.getLinkId() == null) {
						String val = attrLink.toString().trim();
						if (!val.isEmpty()) {
							f.setLinkId(Id.createIdForLink(val));
						}
					}
					f.getAttributes().removeAttribute("linkId");
				}
			}
			// Re-resolve the stats populations on every refresh; a change of
			// the set rebuilds the table structure below.
			List<PopulationManager> oldStatsPopulations = new ArrayList<>(this.statsPopulations);
			// The populations shown are looked up again on every refresh, so binding changes made
			// elsewhere add or drop count columns.
			this.statsPopulations = FacilityRegistrationCounts
					.boundPopulations(this.parentTab.owner().networkPanel, this.parentTab.layer);

			List<String> oldAttributeKeys = new ArrayList<>(this.attributeColumnKeys);
			Set<String> keys = new TreeSet<>(attributeColumnKeysOf(this.facilityList));
			// Pending names are added so a column just created by createAttributeColumn shows
			// before any value exists.
			keys.addAll(this.pendingColumns);
			this.attributeColumnKeys = new ArrayList<>(keys);

			// Unchanged keys and populations fire a data change, which keeps column widths and
			// order. Any change fires a structure change, which rebuilds the columns and, through
			// the tab's listener, the filter fields.
			if (this.attributeColumnKeys.equals(oldAttributeKeys)
					&& this.statsPopulations.equals(oldStatsPopulations))
				fireTableDataChanged();
			else
				fireTableStructureChanged();
		}

		public Facility getFacilityAt(int row) {
			return this.facilityList.get(row);
		}
		
		/** Current attribute column keys (a copy). */
		public List<String> getAttributeColumnKeys() {
			return new ArrayList<>(this.attributeColumnKeys);
		}

		@Override
		public void setColumnClass(int modelColumnIndex, Class<?> clazz) {
			// Only attribute columns take a format; base and registration-count columns keep their
			// fixed class.
			if (modelColumnIndex < this.firstAttributeColumn())
				return;
			if (EditorDialogFacilities.applyAttributeColumnClass(this.parentTab,
					this.getColumnName(modelColumnIndex), clazz)) {
				// On success both tables are rebuilt, because the options table shows the same
				// attribute columns.
				fireTableStructureChanged(); // header marker follows the format
				// The options table shows the same facility attribute columns.
				if (this.parentTab.activityOptionsTableModel != null)
					this.parentTab.activityOptionsTableModel.fireTableStructureChanged();
			}
		}

		@Override
		public int getRowCount() {
			return this.facilityList.size();
		}

		@Override
		public int getColumnCount() {
			// Base columns, then two count columns per population, then one column per attribute
			// key.
			return this.firstAttributeColumn() + this.attributeColumnKeys.size();
		}

		@Override
		public String getColumnName(int col) {
			// Names are resolved in column order: base names, then count-column names, then
			// attribute keys.
			if (col < BASE_COLUMN_NAMES.length)
				return BASE_COLUMN_NAMES[col];
			PopulationManager statsPopulation = statsPopulationOf(col);
			if (statsPopulation != null)
				return this.isPersonsStatsColumn(col)
						? FacilityRegistrationCounts.personsName(statsPopulation)
						: FacilityRegistrationCounts.activitiesName(statsPopulation);
			return this.attributeColumnKeys.get(col - this.firstAttributeColumn());
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Facility facility = this.facilityList.get(rowIndex);
			
			switch (columnIndex) {
				case COL_SELECTED:
					return isRowChecked(rowIndex);
				case COL_ID:
					return facility.getId();
				case COL_X:
					return facility.getCoord().getX();
				case COL_Y:
					return facility.getCoord().getY();
				case COL_Z:
					// Null when the coordinate has no Z, which shows as an empty cell.
					return facility.getCoord().hasZ()
							? (Double) facility.getCoord().getZ() : null;
				case COL_LINK:
					return facility.getLinkId() != null ? facility.getLinkId().toString() : "";
				case COL_ACT_TYPES:
					if (facility.getFacilityActivityOptions() == null || facility.getFacilityActivityOptions().isEmpty()) {
						return "";
					}
					// Types are joined with ", " in the facility's option order.
					return facility.getFacilityActivityOptions().stream()
							.map(FacilityActivityOption::getActivityType)
							.collect(Collectors.joining(", "));
				default:
					PopulationManager statsPopulation = statsPopulationOf(columnIndex);
					if (statsPopulation != null)
						return this.isPersonsStatsColumn(columnIndex)
								? statsPopulation.registeredPersons(facility.getId())
								: statsPopulation.registeredActivities(facility.getId());
					// Count columns show the population's registered persons or activities for
					// this facility; the remaining columns are attributes converted to the column
					// class.
					return attributeValueFor(facility, this.getColumnName(columnIndex),
							this.getColumnClass(columnIndex));
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Boolean drives the checkbox renderer; ids, coordinates, counts and attributes get
			// the classes used by the sorter and the filters.
			if (columnIndex == COL_SELECTED)
				return Boolean.class;
			if (columnIndex == COL_ID)
				return Id.class;
			if (columnIndex == COL_X || columnIndex == COL_Y || columnIndex == COL_Z)
				return Double.class;
			if (columnIndex == COL_LINK || columnIndex == COL_ACT_TYPES)
				return String.class;
			if (statsPopulationOf(columnIndex) != null)
				return Integer.class;
			if (columnIndex >= this.firstAttributeColumn())
				return attributeColumnClass(this.getColumnName(columnIndex));
			return String.class;
		}

		/**
		 * The checkbox column is editable and the Facility ID column is not. From COL_X on every
		 * column is editable except the registration counts, so with one population, columns 7 and
		 * 8 are read-only.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex == COL_SELECTED)
				return true;
			// Registration counts are derived, not stored at the facility.
			return columnIndex >= COL_X && statsPopulationOf(columnIndex) == null;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == COL_SELECTED) {
				// The checkbox accepts a Boolean or text such as "true" (any case, surrounding
				// spaces trimmed), since paste and bulk edits deliver text.
				setRowChecked(rowIndex, aValue instanceof Boolean ? (Boolean) aValue
						: Boolean.parseBoolean(String.valueOf(aValue).trim()));
				// Only this row is redrawn; ticking changes no facility data and records no
				// snapshot.
				fireTableRowsUpdated(rowIndex, rowIndex); // Update only from this line
				return;
			}

			Facility facility = this.facilityList.get(rowIndex);
			// During bulk edits the caller has already recorded one snapshot for all rows.
			if (!this.parentTab.owner().isBulkEditing)
				this.parentTab.owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(Collections.singletonList(facility));
			try {
				if (columnIndex == COL_X)
					facility.setCoord(withX(facility.getCoord(),
							Double.parseDouble(aValue.toString())));
				else if (columnIndex == COL_Y)
					facility.setCoord(withY(facility.getCoord(),
							Double.parseDouble(aValue.toString())));
				else if (columnIndex == COL_Z) {
					String zStr = aValue.toString().trim();
					if (zStr.isEmpty())
						facility.setCoord(new MStudioCoord(facility.getCoord().getX(),
								facility.getCoord().getY()));
					else
						facility.setCoord(new MStudioCoord(facility.getCoord().getX(),
								facility.getCoord().getY(), Double.parseDouble(zStr)));
				} else if (columnIndex == COL_ACT_TYPES) {
					String activityTypesText = (aValue == null) ? "" : aValue.toString();
					List<String> newTypes = new ArrayList<>();
					if (!activityTypesText.isEmpty()) {
						for (String type : activityTypesText.split(",")) {
							String trimmedType = type.trim();
							if (!trimmedType.isEmpty()) {
								newTypes.add(trimmedType);
							}
						}
					}

					// Preserve existing options
					Collection<FacilityActivityOption> existingOptions = facility.getFacilityActivityOptions();
					List<FacilityActivityOption> updatedOptions = new ArrayList<>();
					for (String type : newTypes) {
						FacilityActivityOption existing = null;
						if (existingOptions != null) {
							for (FacilityActivityOption opt : existingOptions) {
								if (opt.getActivityType().equals(type)) {
									existing = opt;
									break;
								}
							}
						}
						if (existing != null) updatedOptions.add(existing);
						else updatedOptions.add(new FacilityActivityOption(type));
					}
					facility.clearActivityOptions();
					for (FacilityActivityOption opt : updatedOptions) {
						facility.addFacilityActivityOption(opt);
					}
				} else if (columnIndex == COL_LINK) {
					String val = (aValue == null) ? "" : aValue.toString().trim();
					if (val.isEmpty()) {
						facility.setLinkId(null);
						if (facility.getAttributes() != null) {
							facility.getAttributes().removeAttribute("linkId"); // drop the legacy attribute
						}
					} else {
						facility.setLinkId(Id.createIdForLink(val));
						if (facility.getAttributes() != null) {
							facility.getAttributes().removeAttribute("linkId"); // drop the legacy attribute
						}
					}
				} else if (columnIndex >= this.firstAttributeColumn()) {
					writeAttributeValue(facility, this.getColumnName(columnIndex),
							this.getColumnClass(columnIndex), aValue);
				}
				fireTableCellUpdated(rowIndex, columnIndex);
				if (!parentTab.owner().isBulkEditing)
					parentTab.owner().networkPanel.onDataChanged();
			} catch (NumberFormatException e) {
				// A number that does not parse is reported with a dialog. The snapshot recorded
				// above stays, and the coordinate keeps its old value because parsing happens
				// before setCoord.
				JOptionPane.showMessageDialog(null,
						"Invalid number format for the column's expected type.",
						"Input Error", JOptionPane.ERROR_MESSAGE);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, "An unexpected error occurred while setting the value.", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Activity Options tab model: one row per (facility, option) of the
	 * layer's facilities. The first opening time of each option fills the
	 * day/start/end columns; the Open Times column holds all of them.
	 */
	static class ActivityOptionsTableModel extends AbstractTableModel
			implements MStudioTableUtils.SelectableTableModel,
			MStudioTableUtils.ColumnFormatModel,
			MStudioTableUtils.FieldCalculatorModel,
			MStudioTableUtils.NewAttributeColumnModel {

		private static final long serialVersionUID = 1L;

		/** One table row: a facility and one of its activity options. */
		public record OptionRow(Facility facility, FacilityActivityOption option) {}

		private final Facilities facilities;
		private final LayerTab parentTab;
		/**
		 * Rows in facility-id order, one per option; model row i is element i.
		 */
		private List<OptionRow> rows = new ArrayList<>();
		private List<String> attributeColumnKeys = new ArrayList<>();
		private final Set<String> pendingColumns = new TreeSet<>();

		// MStudioTableUtils.NewAttributeColumnModel
		@Override
		public int createAttributeColumn(String name, Class<?> type) {
			// Same pending-column scheme as FacilitiesTableModel.createAttributeColumn. The class
			// goes into the shared map, so the facilities table uses it too.
			facilityAttributeColumnClasses.put(name, type);
			this.pendingColumns.add(name);
			refresh();
			this.pendingColumns.remove(name);
			return findColumn(name);
		}

		static final int COL_SELECTED = 0;
		static final int COL_FACILITY_ID = 1;
		static final int COL_TYPE = 2;
		static final int COL_CAPACITY = 3;
		static final int COL_OPEN_DAY = 4;
		static final int COL_OPEN_START = 5;
		static final int COL_OPEN_END = 6;
		static final int COL_OPEN_TIMES = 7; // all opening times of the option
		static final int COL_X = 8;
		static final int COL_Y = 9;
		static final int COL_LINK = 10;

		public static final String[] BASE_COLUMN_NAMES = {
				"", "Facility ID", "Activity Type", "Capacity",
				"Open Day", "Open Start", "Open End", "Open Times", "Coord X", "Coord Y", "Link ID"
		};

		/** Facility columns are shared by all rows of one facility: editing
		 *  one of them must refresh all rows of the facility (#setValueAt). */
		private static boolean isFacilityColumn(int column) {
			// Facility id, coordinates, link and every attribute column belong to the facility, so
			// one edit changes all rows of that facility.
			return column == COL_FACILITY_ID || column == COL_X || column == COL_Y
					|| column == COL_LINK || column >= BASE_COLUMN_NAMES.length;
		}

		ActivityOptionsTableModel(LayerTab parentTab, Facilities facilities) {
			this.parentTab = parentTab;
			this.facilities = facilities;
			refresh();
		}

		/** Re-read all rows of the layer's facilities (sorted by facility id;
		 *  rows of one facility always appear together). */
		public void refresh() {
			// Facilities without options, or with a null option collection, contribute no rows; a
			// facility with three options gives three consecutive rows.
			List<OptionRow> rebuilt = new ArrayList<>();
			List<Facility> facilityList = this.facilities.getFacilities().values().stream()
					.sorted(Comparator.comparing(f -> f.getId().toString()))
					.collect(Collectors.toList());
			for (Facility facility : facilityList) {
				if (facility.getFacilityActivityOptions() == null)
					continue;
				for (FacilityActivityOption option : facility.getFacilityActivityOptions())
					rebuilt.add(new OptionRow(facility, option));
			}
			this.rows = rebuilt;
			// The previous key list is kept to decide between a data change and a structure change
			// below.
			List<String> oldKeys = this.attributeColumnKeys;
			Set<String> keys = new TreeSet<>(attributeColumnKeysOf(facilityList));
			keys.addAll(this.pendingColumns);
			this.attributeColumnKeys = new ArrayList<>(keys);
			if (this.attributeColumnKeys.equals(oldKeys))
				fireTableDataChanged();
			else
				fireTableStructureChanged();
		}

		public OptionRow getRowAt(int modelRow) {
			// Out-of-range indexes, including -1, give null instead of throwing, and callers skip
			// null rows.
			return modelRow >= 0 && modelRow < this.rows.size() ? this.rows.get(modelRow) : null;
		}

		/** Removes the option from the facility - other options (and their
		 *  order) stay untouched. */
		static void removeOption(Facility facility, FacilityActivityOption option) {
			// The option list is copied, the option removed by equals (first match only), and the
			// rest re-added in their original order.
			List<FacilityActivityOption> keep = new ArrayList<>(facility.getFacilityActivityOptions());
			keep.remove(option);
			facility.clearActivityOptions();
			for (FacilityActivityOption remaining : keep)
				facility.addFacilityActivityOption(remaining);
		}

		/** Renames one option of the facility, keeping the order of the
		 *  facility's options. Empty types and types the facility already
		 *  offers are rejected. */
		static void renameOption(Facility facility, FacilityActivityOption option, String newType) {
			// The new type is trimmed, so " retail " becomes "retail". Renaming to the current
			// type does nothing, while renaming shop to work on a facility that already offers
			// work throws.
			String type = newType == null ? "" : newType.trim();
			if (type.isEmpty())
				throw new IllegalArgumentException("An activity option needs a type.");
			if (type.equals(option.getActivityType()))
				return;
			if (facility.hasActivityType(type))
				throw new IllegalArgumentException("Facility " + facility.getId()
						+ " already has an activity option \"" + type + "\".");
			// The order is saved before the rename, and the list is cleared and refilled in that
			// order after the type changes.
			List<FacilityActivityOption> ordered = new ArrayList<>(facility.getFacilityActivityOptions());
			option.setActivityType(type);
			facility.clearActivityOptions();
			for (FacilityActivityOption each : ordered)
				facility.addFacilityActivityOption(each); // positions preserved
		}

		// --- SelectableTableModel: the tab's shared check set ---
		private boolean inBulkSelectionChange = false;

		@Override
		public void beginBulkSelectionChange() { this.inBulkSelectionChange = true; }

		@Override
		public void endBulkSelectionChange() {
			this.inBulkSelectionChange = false;
			// Every row is redrawn because one check can tick several rows; Math.max keeps the
			// range valid for an empty table.
			fireTableRowsUpdated(0, Math.max(0, getRowCount() - 1));
			if (this.parentTab.facilitiesTable != null)
				this.parentTab.facilitiesTable.repaint();
			SwingUtilities.invokeLater(this::syncCheckedFacilitiesToMap);
		}

		@Override
		public boolean isRowChecked(int modelRow) {
			OptionRow row = getRowAt(modelRow);
			return row != null && this.parentTab.checkedFacilityIds.contains(row.facility().getId());
		}

		@Override
		public void setRowChecked(int modelRow, boolean checked) {
			OptionRow row = getRowAt(modelRow);
			if (row == null)
				return;
			if (checked)
				this.parentTab.checkedFacilityIds.add(row.facility().getId());
			else
				this.parentTab.checkedFacilityIds.remove(row.facility().getId());
			// Outside bulk changes, the redraw and the deferred map sync happen right away.
			if (!this.inBulkSelectionChange) {
				// check marks change too - repaint the facilities table as well
				fireTableRowsUpdated(0, Math.max(0, getRowCount() - 1));
				if (this.parentTab.facilitiesTable != null)
					this.parentTab.facilitiesTable.repaint();
				SwingUtilities.invokeLater(this::syncCheckedFacilitiesToMap);
			}
		}

		/** Syncs the checked facilities into the main map selection,
		 *  mirroring FacilitiesTableModel#syncCheckedFacilitiesToMap. */
		private void syncCheckedFacilitiesToMap() {
			// Iterates the check set rather than the rows; ids whose facility is no longer in the
			// layer are skipped.
			this.parentTab.owner().networkPanel.getSelectionModel().clearSelection();
			for (Id<Facility> id : this.parentTab.checkedFacilityIds) {
				Facility facility = this.facilities.getFacilities().get(id);
				if (facility != null)
					this.parentTab.owner().networkPanel.getSelectionModel().toggleSelection(facility);
			}
			this.parentTab.owner().networkPanel.getSelectionModel().notifyListener();
			this.parentTab.owner().networkPanel.repaint();
		}

		// --- FieldCalculatorModel: one shared bulk write path ---
		@Override
		public void beginFieldCalculatorEdit(int[] affectedModelRows) {
			// Must be paired with endFieldCalculatorEdit, which clears the flag again.
			this.parentTab.owner().isBulkEditing = true;
			// Several rows can belong to one facility - one snapshot entry
			// per facility.
			List<Facility> affected = new ArrayList<>();
			for (int r : affectedModelRows) {
				OptionRow row = getRowAt(r);
				if (row != null && !affected.contains(row.facility()))
					affected.add(row.facility());
			}
			if (!affected.isEmpty())
				this.parentTab.owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);
		}

		@Override
		public void endFieldCalculatorEdit() {
			this.parentTab.owner().isBulkEditing = false;
		}

		/** Header format menu (MStudioTableUtils.ColumnFormatModel):
		 *  attribute columns only - the table's own columns have fixed types.
		 *  Attribute column classes are global per name, so the facilities
		 *  table follows the conversion. */
		@Override
		public void setColumnClass(int modelColumn, Class<?> clazz) {
			// Only attribute columns, from BASE_COLUMN_NAMES.length on, accept a format.
			if (modelColumn < BASE_COLUMN_NAMES.length)
				return;
			if (applyAttributeColumnClass(this.parentTab, getColumnName(modelColumn), clazz)) {
				fireTableStructureChanged(); // header markers follow
				// the facilities table shows the same attribute columns
				if (this.parentTab.facilitiesTableModel != null)
					this.parentTab.facilitiesTableModel.fireTableStructureChanged();
			}
		}

		/**
		 * Takes one snapshot per distinct facility, then writes all rows with isBulkEditing set.
		 * Rows that fail are collected and reported together afterwards instead of stopping the
		 * loop.
		 */
		public void setBulkValueAt(Object aValue, int[] modelRows, int modelColumn) {
			List<Facility> affected = new ArrayList<>();
			for (int modelRow : modelRows) {
				OptionRow row = getRowAt(modelRow);
				if (row != null && !affected.contains(row.facility()))
					affected.add(row.facility());
			}
			// Without a valid row there is no snapshot and no write.
			if (affected.isEmpty())
				return;
			this.parentTab.owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);
			this.parentTab.owner().isBulkEditing = true;
			List<String> problems = new ArrayList<>();
			try {
				for (int modelRow : modelRows) {
					OptionRow row = getRowAt(modelRow);
					if (row == null)
						continue;
					try {
						writeCell(row, modelColumn, aValue);
					} catch (RuntimeException e) {
						problems.add(row.facility().getId() + " / " + row.option().getActivityType()
								+ ": " + e.getMessage());
					}
				}
			} finally {
				// The finally block resets the flag even when an error escapes the loop.
				this.parentTab.owner().isBulkEditing = false;
			}
			// Both tables and the map are refreshed once after all rows, since facility columns
			// show in the facilities table too.
			fireTableDataChanged();
			if (this.parentTab.facilitiesTableModel != null)
				this.parentTab.facilitiesTableModel.fireTableDataChanged();
			this.parentTab.owner().networkPanel.onDataChanged();
			reportProblems(problems);
		}

		private void reportProblems(List<String> problems) {
			if (problems.isEmpty())
				return;
			// At most eight problems are listed, then a count of the rest.
			StringBuilder sb = new StringBuilder("<html><body style='width: 340px'>")
					.append(problems.size()).append(" row(s) were not changed:<ul>");
			for (int i = 0; i < Math.min(8, problems.size()); i++)
				sb.append("<li>").append(problems.get(i)).append("</li>");
			if (problems.size() > 8)
				sb.append("<li>...and ").append(problems.size() - 8).append(" more.</li>");
			sb.append("</ul></body></html>");
			JOptionPane.showMessageDialog(this.parentTab.owner(), sb.toString(),
					"Not Everything Could Be Set", JOptionPane.WARNING_MESSAGE);
		}

		@Override
		public int getRowCount() {
			return this.rows.size();
		}

		@Override
		public int getColumnCount() {
			// Base columns plus one per attribute key; this table has no registration-count
			// columns.
			return BASE_COLUMN_NAMES.length + this.attributeColumnKeys.size();
		}

		@Override
		public String getColumnName(int col) {
			if (col < BASE_COLUMN_NAMES.length)
				return BASE_COLUMN_NAMES[col];
			return this.attributeColumnKeys.get(col - BASE_COLUMN_NAMES.length);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == COL_SELECTED)
				return Boolean.class;
			if (columnIndex == COL_FACILITY_ID)
				return Id.class;
			if (columnIndex == COL_CAPACITY || columnIndex == COL_X || columnIndex == COL_Y)
				return Double.class;
			if (columnIndex >= BASE_COLUMN_NAMES.length)
				return attributeColumnClass(getColumnName(columnIndex));
			// Type, open-time and link columns are text.
			return String.class;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			OptionRow row = getRowAt(rowIndex);
			if (row == null)
				return null;
			Facility facility = row.facility();
			FacilityActivityOption option = row.option();
			switch (columnIndex) {
				case COL_SELECTED:
					return isRowChecked(rowIndex);
				case COL_FACILITY_ID:
					return facility.getId();
				case COL_TYPE:
					return option.getActivityType();
				case COL_CAPACITY:
					// Infinite capacity shows as an empty cell, matching writeCell, which stores
					// empty input as infinity.
					return Double.isInfinite(option.getCapacity()) ? null : Double.valueOf(option.getCapacity());
				case COL_OPEN_DAY:
					return FacilityOpenTimes.firstDay(option);
				case COL_OPEN_START:
					return FacilityOpenTimes.firstStart(option);
				case COL_OPEN_END:
					return FacilityOpenTimes.firstEnd(option);
				case COL_OPEN_TIMES:
					return FacilityOpenTimes.format(option);
				case COL_X:
					// A missing coordinate shows as an empty cell.
					return facility.getCoord() == null ? null : facility.getCoord().getX();
				case COL_Y:
					return facility.getCoord() == null ? null : facility.getCoord().getY();
				case COL_LINK:
					return facility.getLinkId() == null ? "" : facility.getLinkId().toString();
				default:
					return attributeValueFor(facility, getColumnName(columnIndex), getColumnClass(columnIndex));
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex == COL_SELECTED)
				return true;
			// Every column except Facility ID is editable, including the type and open-time
			// columns.
			return columnIndex != COL_FACILITY_ID;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == COL_SELECTED) {
				// Only Boolean.TRUE checks the row; any other value, including the text "true",
				// unchecks it.
				setRowChecked(rowIndex, Boolean.TRUE.equals(aValue));
				return;
			}
			OptionRow row = getRowAt(rowIndex);
			if (row == null)
				return;
			// Snapshot of the row's facility before writing, unless a bulk edit recorded one
			// already; a write that then fails still leaves this snapshot behind.
			if (!this.parentTab.owner().isBulkEditing)
				this.parentTab.owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(Collections.singletonList(row.facility()));
			try {
				writeCell(row, columnIndex, aValue);
			} catch (RuntimeException e) {
				// Direct edits show the error in a dialog, while bulk edits only log it to stderr.
				if (!this.parentTab.owner().isBulkEditing)
					JOptionPane.showMessageDialog(this.parentTab.owner(), e.getMessage(),
							"Input Error", JOptionPane.WARNING_MESSAGE);
				else
					System.err.println("Could not set value for facility '" + row.facility().getId()
							+ "' / '" + row.option().getActivityType() + "': " + e.getMessage());
				return;
			}
			// Facility columns redraw every row; changing X on f1's shop row also changes f1's
			// work row.
			if (isFacilityColumn(columnIndex))
				fireTableRowsUpdated(0, Math.max(0, getRowCount() - 1)); // shared among the facility's rows
			else
				fireTableRowsUpdated(rowIndex, rowIndex);
			// The facilities table and the map are refreshed here only outside bulk edits; the
			// bulk caller refreshes them once at the end.
			if (!this.parentTab.owner().isBulkEditing) {
				if (this.parentTab.facilitiesTableModel != null)
					this.parentTab.facilitiesTableModel.fireTableDataChanged();
				this.parentTab.owner().networkPanel.onDataChanged();
			}
		}

		/** Single-cell write shared by direct edits and bulk edits. Invalid
		 *  input throws IllegalArgumentException. The caller records the undo
		 *  snapshot. */
		private void writeCell(OptionRow row, int columnIndex, Object aValue) {
			Facility facility = row.facility();
			FacilityActivityOption option = row.option();
			// Null becomes empty text, and all branches except attribute columns work on the
			// trimmed text.
			String text = aValue == null ? "" : aValue.toString().trim();
			switch (columnIndex) {
				case COL_TYPE:
					renameOption(facility, option, text);
					break;
				case COL_CAPACITY:
					// Empty capacity stores positive infinity, which shows as empty; any other
					// text must parse as a double.
					if (text.isEmpty())
						option.setCapacity(Double.POSITIVE_INFINITY);
					else
						try {
							option.setCapacity(Double.parseDouble(text));
						} catch (NumberFormatException e) {
							throw new IllegalArgumentException("\"" + text + "\" is not a capacity.");
						}
					break;
				case COL_OPEN_DAY:
					// The open-time columns pass the trimmed text to FacilityOpenTimes.
					FacilityOpenTimes.setFirstPart(option, FacilityOpenTimes.Part.DAY, text);
					break;
				case COL_OPEN_START:
					FacilityOpenTimes.setFirstPart(option, FacilityOpenTimes.Part.START, text);
					break;
				case COL_OPEN_END:
					FacilityOpenTimes.setFirstPart(option, FacilityOpenTimes.Part.END, text);
					break;
				case COL_OPEN_TIMES:
					FacilityOpenTimes.apply(option, text);
					break;
				case COL_X:
					// A parse failure throws before setCoord, so the coordinate is unchanged.
					facility.setCoord(withX(facility.getCoord(), parseCoordinate(text)));
					break;
				case COL_Y:
					facility.setCoord(withY(facility.getCoord(), parseCoordinate(text)));
					break;
				case COL_LINK:
					// Empty text clears the link id, and the "linkId" attribute is removed in both
					// cases.
					if (text.isEmpty())
						facility.setLinkId(null);
					else
						facility.setLinkId(Id.createIdForLink(text));
					if (facility.getAttributes() != null)
						facility.getAttributes().removeAttribute("linkId"); // see FacilitiesTableModel#setValueAt
					break;
				default:
					// The checkbox and Facility ID columns fall into this branch and are ignored.
					if (columnIndex < BASE_COLUMN_NAMES.length)
						break;
					// Attribute writes get the raw value, not the trimmed text. A
					// NumberFormatException is rethrown with a message naming the column, e.g. "x"
					// in an Integer column.
					try {
						writeAttributeValue(facility, getColumnName(columnIndex),
								getColumnClass(columnIndex), aValue);
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("\"" + text
								+ "\" does not fit the format of column \"" + getColumnName(columnIndex) + "\".");
					}
					break;
			}
		}

		/**
		 * Wraps parse failures in a readable IllegalArgumentException; empty text fails too.
		 */
		private static double parseCoordinate(String text) {
			try {
				return Double.parseDouble(text);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("\"" + text + "\" is not a coordinate.");
			}
		}
	}
}
