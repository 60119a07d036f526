/*
 * Shows the households of one population layer in an editable, sortable and filterable table, with
 * fixed columns for id, members, vehicles and income followed by one column per household
 * attribute. showLayer selects the layer, rebuilds the tab row and reloads the table model. Every
 * edit calls recordChanged, recordAdded or recordRemoved before the households are changed in
 * place, which takes an undo snapshot. OK and Apply move the undo mark forward, while Cancel or
 * closing the window reverts to the last mark. The pinned set is shared by the model's pin column,
 * the map actions and the member view.
 */
package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.population.Household;
import de.quavario.simInfra.population.Households;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.UndoRedoManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Editor window; the table sits outside the tabs, so the tabs only choose which layer the single
 * table shows.
 */
public class EditorDialogHouseholds extends JFrame {

	private static final long serialVersionUID = 1L;
	/** Entry of the income-period combo that clears the period (undefined). */
	static final String NO_PERIOD = "";

	/**
	 * Supplies the population layers, the map selection, the map view and the app reference used
	 * for undo and change notifications.
	 */
	private final QuavaRioPanel panel;

	/**
	 * Layer being edited; while null, households() yields an empty store that belongs to no layer,
	 * and most actions return early.
	 */
	private PopulationManager layer;
	/**
	 * Tab i always stands for tabLayers.get(i); rebuildTabs fills both together.
	 */
	private final JTabbedPane layerTabs = new JTabbedPane();
	private final java.util.List<PopulationManager> tabLayers = new java.util.ArrayList<>();
	/** Guards the layer-tab listener against reacting to its own rebuild. */
	private boolean rebuildingTabs;

	/**
	 * Undo mark taken when the window opens and again on each Apply; a discarding close reverts to
	 * it.
	 */
	private Object initialUndoMark;
	/**
	 * Set by every record method and by column type or attribute removals; cleared by Apply or by
	 * a discarding close.
	 */
	private boolean hasUnsavedChanges = false;
	/**
	 * Together with bulkHandle and bulkHandleGeneration, lets recordChanged merge several row
	 * edits into one undo step. The generation is compared with
	 * MStudioTableUtils.bulkEditGeneration, so a handle from an earlier global bulk edit is not
	 * reused.
	 */
	private boolean bulkEditing = false;
	private Object bulkHandle;
	private int bulkHandleGeneration = -1;

	/**
	 * Package-visible because tableModel.rows and its column constants are read directly
	 * throughout this class.
	 */
	final HouseholdsTableModel tableModel = new HouseholdsTableModel();
	final JTable table = new JTable(tableModel);
	/**
	 * Maps view rows to model rows; all selection reads go through convertRowIndexToModel because
	 * sorting and filtering reorder the view.
	 */
	private final TableRowSorter<HouseholdsTableModel> sorter = new TableRowSorter<>(tableModel);

	/**
	 * One text field per view column, recreated by rebuildStructure whenever the column set
	 * changes.
	 */
	private final java.util.List<JTextField> columnFilters = new java.util.ArrayList<>();
	private final JPanel filterPanel = new JPanel();
	/**
	 * Any text change in any filter field re-runs applyFilters; assigned once in the constructor
	 * before the filter panel is first built.
	 */
	private final DocumentListener filterListener;

	/** Households pinned for the map. Runtime only. */
	final Set<Household> pinned =
			java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
	/** Columns added by the user although no household holds the attribute. */
	private final Map<String, Class<?>> addedAttributeColumns = new LinkedHashMap<>();

	/**
	 * Builds the widgets, takes the initial undo mark and finally calls showLayer, which fills the
	 * tabs and the table for the first time.
	 */
	public EditorDialogHouseholds(JFrame owner, QuavaRioPanel panel, PopulationManager layer) {
		super("Households Editor");
		this.panel = panel;

		setLayout(new BorderLayout(5, 5));

		JPanel top = new JPanel(new BorderLayout());
		top.add(layerTabs, BorderLayout.NORTH);
		// rebuildTabs removes and re-adds all tabs, which fires change events; the rebuildingTabs
		// flag keeps those events from calling showLayer again. A selection of the layer already
		// shown is also ignored.
		layerTabs.addChangeListener(e -> {
			if (rebuildingTabs) return;
			int i = layerTabs.getSelectedIndex();
			if (i >= 0 && i < tabLayers.size() && tabLayers.get(i) != this.layer) {
				showLayer(tabLayers.get(i));
			}
		});
		add(top, BorderLayout.NORTH);

		// Cell selection across several intervals allows block selections. AUTO_RESIZE_OFF keeps
		// the preferred widths set in rebuildStructure and gives a horizontal scrollbar instead of
		// squeezing the columns.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setCellSelectionEnabled(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setRowSorter(sorter);
		MStudioTableUtils.applySelectionRenderers(table);
		MStudioTableUtils.setupSelectionClearOnEscape(table);
		MStudioTableUtils.setupImmediateCheckboxEdit(table);
		MStudioTableUtils.setupColumnFormatMenu(table, HouseholdsTableModel.FIXED);
		MStudioTableUtils.setupCtrlFSearch(table);
		installContextMenu();

		filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		filterListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { applyFilters(); }
			public void removeUpdate(DocumentEvent e) { applyFilters(); }
			public void changedUpdate(DocumentEvent e) { applyFilters(); }
		};
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(null);
		MStudioTableUtils.installFilterHeader(scrollPane, table, filterPanel, columnFilters);
		// Only width changes matter here: the filter fields above the header are resized to match
		// the columns after any drag.
		table.getColumnModel().addColumnModelListener(new javax.swing.event.TableColumnModelListener() {
			@Override public void columnMarginChanged(javax.swing.event.ChangeEvent e) {
				MStudioTableUtils.syncFilterWidths(table, columnFilters);
			}
			@Override public void columnAdded(javax.swing.event.TableColumnModelEvent e) {}
			@Override public void columnRemoved(javax.swing.event.TableColumnModelEvent e) {}
			@Override public void columnMoved(javax.swing.event.TableColumnModelEvent e) {}
			@Override public void columnSelectionChanged(javax.swing.event.ListSelectionEvent e) {}
		});
		add(scrollPane, BorderLayout.CENTER);

		JPanel buttons = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
		ButtonUtils bu = new ButtonUtils();
		JButton addButton = bu.createActionButtonWithIcon(
				"Add Household (with the persons of this population selected on the map as members)", "add.svg", 24);
		addButton.addActionListener(e -> addHousehold());
		JButton duplicateButton = bu.createActionButtonWithIcon("Duplicate Selected Household(s)", "copy.svg", 24);
		duplicateButton.addActionListener(e -> duplicateSelected());
		JButton removeButton = bu.createActionButtonWithIcon("Remove Selected Household(s)", "delete.svg", 24);
		removeButton.addActionListener(e -> removeSelected());
		JButton addAttributeButton = bu.createActionButtonWithIcon("Add Attribute", "add_attribute.svg", 24);
		addAttributeButton.addActionListener(e -> addAttributeColumn());
		JButton removeAttributeButton = bu.createActionButtonWithIcon("Remove Attribute", "remove_attribute.svg", 24);
		removeAttributeButton.addActionListener(e -> removeAttributeColumn());
		JButton showButton = bu.createActionButtonWithIcon("Show Members on Map", "show_on_map.svg", 24);
		showButton.addActionListener(e -> showOnMap());
		JButton membersButton = bu.createActionButtonWithIcon("Show Members in Population Table", "household.svg", 24);
		membersButton.addActionListener(e -> showMembers());
		JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
		MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, table);
		buttons.add(addButton);
		buttons.add(duplicateButton);
		buttons.add(removeButton);
		buttons.add(addAttributeButton);
		buttons.add(removeAttributeButton);
		buttons.add(MStudioTableUtils.createFieldCalculatorButton(table));
		buttons.add(showButton);
		buttons.add(selectPinnedButton);
		buttons.add(membersButton);

		JPanel south = new JPanel(new BorderLayout());
		south.add(buttons, BorderLayout.CENTER);
		south.add(createOkApplyCancelPanel(), BorderLayout.SOUTH);
		add(south, BorderLayout.SOUTH);

		// The window does not close by itself; cancelAndRestore decides, and it may keep the
		// window open when the user cancels the unsaved-changes prompt.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) { cancelAndRestore(); }
		});
		UIUtils.addCloseOnWShortcut(this);

		// Taken before any edit, so a later discard reverts everything done in this window.
		initialUndoMark = undoManager() != null ? undoManager().getUndoMark() : null;

		setSize(new Dimension(1150, 520));
		setLocationRelativeTo(owner);
		showLayer(layer);
	}

	// ---------------------------------------------------------------------------
	// Layer / panel framework
	// ---------------------------------------------------------------------------

	public PopulationManager getLayer() { return layer; }

	public JTable getTable() { return table; }

	/** Shows the households of {@code target}; switching the layer clears the pins and added columns. */
	public void showLayer(PopulationManager target) {
		// Compared by reference; pins and user-added columns belong to one layer, so they are
		// dropped only when the layer really changes.
		boolean changed = layer != target;
		layer = target;
		if (changed) {
			pinned.clear();
			addedAttributeColumns.clear();
		}
		rebuildTabs();
		rebuildStructure();
		updateInfo();
	}

	/**
	 * Keeps the current layer if the panel still holds it and only refreshes the view. Otherwise
	 * it switches to the first candidate layer, or to the panel's edit population layer when there
	 * is no candidate.
	 */
	public void onScenarioChanged() {
		if (layer != null && panel.getPopulationLayers().contains(layer)) {
			rebuildTabs();
			rebuildStructure();
			updateInfo();
			return;
		}
		java.util.List<PopulationManager> candidates = candidateLayers(panel);
		showLayer(candidates.isEmpty() ? panel.getEditPopulationLayer() : candidates.get(0));
	}

	/**
	 * Pins every household that has at least one member among
	 * {@code personIds}, replacing the previous pins.
	 *
	 * @return How many households were pinned.
	 */
	public int selectHouseholdsOf(Collection<Id<Person>> personIds) {
		// Copied into a HashSet for fast membership tests. The inner loop stops at the first
		// matching member, so each household is counted once. Example: for personIds {p1},
		// household A with [p1, p2] and B with [p3], only A is pinned and 1 is returned.
		Set<Id<Person>> wanted = new HashSet<>(personIds);
		java.util.List<Integer> rows = new java.util.ArrayList<>();
		java.util.List<Household> list = tableModel.rows;
		for (int i = 0; i < list.size(); i++) {
			for (Id<Person> p : list.get(i).getMemberIds()) {
				if (wanted.contains(p)) { rows.add(i); break; }
			}
		}
		pinned.clear();
		for (int r : rows) pinned.add(list.get(r));
		table.clearSelection();
		if (!rows.isEmpty()) {
			// pinned households on top
			sorter.setSortKeys(java.util.List.of(
					new RowSorter.SortKey(0, SortOrder.DESCENDING)));
			sorter.sort();
			table.scrollRectToVisible(table.getCellRect(0, 0, true));
		}
		// the pin column renders the pin state
		table.repaint();
		return rows.size();
	}

	/**
	 * A layer gets a tab if it has population data, has households, or is marked explicit.
	 */
	public static java.util.List<PopulationManager> candidateLayers(QuavaRioPanel panel) {
		java.util.List<PopulationManager> result = new java.util.ArrayList<>();
		for (PopulationManager l : panel.getPopulationLayers()) {
			if (l.hasData() || l.hasHouseholds() || l.isExplicit()) result.add(l);
		}
		return result;
	}

	private void rebuildTabs() {
		java.util.List<PopulationManager> candidates = new java.util.ArrayList<>(candidateLayers(panel));
		// The current layer is added even when it is not a candidate, so its tab exists and can be
		// selected.
		if (layer != null && !candidates.contains(layer)) candidates.add(layer);
		candidates = de.quavario.studio.Layer.inTabOrder(candidates);
		// Reset in the finally block, so an exception while rebuilding cannot leave the tab
		// listener muted.
		rebuildingTabs = true;
		try {
			tabLayers.clear();
			tabLayers.addAll(candidates);
			// lightweight placeholder tabs; the real work happens in showLayer
			layerTabs.removeAll();
			for (PopulationManager l : tabLayers) {
				JPanel placeholder = new JPanel();
				placeholder.setPreferredSize(new Dimension(0, 0));
				layerTabs.addTab(tabTitle(l), placeholder);
			}
			int i = tabLayers.indexOf(layer);
			if (i >= 0) layerTabs.setSelectedIndex(i);
		} finally {
			rebuildingTabs = false;
		}
		// the tab row is hidden for a single layer
		layerTabs.setVisible(tabLayers.size() > 1);
	}

	/** The label of a population tab. */
	public static String tabTitle(PopulationManager l) {
		return "Households of Population (" + l.getName() + ")";
	}

	private void updateInfo() {
		setTitle("Households Editor");
	}

	/**
	 * Called after households are added, duplicated or removed.
	 */
	private void notifyHouseholdsChanged() {
		QuavaRioGuiApp app = panel.getAppReference();
		if (app != null) app.onHouseholdsChanged();
	}

	// ---------------------------------------------------------------------------
	// OK / Apply / Cancel
	// ---------------------------------------------------------------------------

	private JPanel createOkApplyCancelPanel() {
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> cancelAndRestore());
		JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(e -> applyChanges());
		JButton okButton = new JButton("OK");
		// Applies first, so the mark moves forward before the window goes away.
		okButton.addActionListener(e -> { applyChanges(); dispose(); });
		bar.add(cancelButton);
		bar.add(applyButton);
		bar.add(okButton);
		return bar;
	}

	/**
	 * Null when the panel has no app reference; the record methods then only set the unsaved flag.
	 */
	private UndoRedoManager undoManager() {
		QuavaRioGuiApp app = panel.getAppReference();
		return app != null ? app.getUndoRedoManager() : null;
	}

	/** Records the households about to change. */
	void recordChanged(Collection<Household> touched) {
		hasUnsavedChanges = true;
		UndoRedoManager undo = undoManager();
		if (undo == null || layer == null) return;
		boolean inBulk = bulkEditing || MStudioTableUtils.isGlobalBulkEdit;
		if (inBulk && bulkHandle != null
				&& (bulkEditing || bulkHandleGeneration == MStudioTableUtils.bulkEditGeneration)) {
			for (Household h : touched) undo.addHouseholdBeforeEdit(bulkHandle, h);
			return;
		}
		Object handle = undo.recordHouseholdsBeforeEdit(layer, touched);
		if (inBulk) {
			bulkHandle = handle;
			bulkHandleGeneration = MStudioTableUtils.bulkEditGeneration;
		}
	}

	/**
	 * Records the households as added after they were put into the store, so undo can take them
	 * out again.
	 */
	private void recordAdded(List<Household> added) {
		hasUnsavedChanges = true;
		if (undoManager() == null || layer == null) return;
		undoManager().recordHouseholdsAdded(layer, added);
	}

	/**
	 * Called by removeSelected before the households leave the store.
	 */
	private void recordRemoved(List<Household> removed) {
		hasUnsavedChanges = true;
		if (undoManager() == null || layer == null) return;
		undoManager().recordHouseholdsRemoved(layer, removed);
	}

	/**
	 * Stopping the editor first passes the typed value through setValueAt, so it is recorded
	 * before the new mark is taken. After this, a later Cancel does not undo the applied edits.
	 */
	public void applyChanges() {
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		hasUnsavedChanges = false;
		if (undoManager() != null) {
			initialUndoMark = undoManager().getUndoMark();
		}
	}

	/**
	 * The open cell edit is discarded. Without changes the window simply closes. Non-interactive
	 * runs discard without asking. CANCEL keeps the window open, SAVE_AND_CLOSE applies, and any
	 * other decision reverts the undo history to the mark.
	 */
	public void cancelAndRestore() {
		if (table.isEditing()) table.getCellEditor().cancelCellEditing();
		if (!hasUnsavedChanges) { dispose(); return; }

		MStudioTableUtils.CloseDecision decision = QuavaRioGuiApp.isInteractive()
				? MStudioTableUtils.confirmUnsavedChanges(this)
				: MStudioTableUtils.CloseDecision.DISCARD;
		if (decision == MStudioTableUtils.CloseDecision.CANCEL) return;
		if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
			applyChanges();
			dispose();
			return;
		}
		hasUnsavedChanges = false;
		if (undoManager() != null) {
			undoManager().revertToMark(initialUndoMark);
		}
		dispose();
	}

	public boolean hasUnsavedChanges() { return hasUnsavedChanges; }

	// ---------------------------------------------------------------------------
	// Structure (rows) and columns
	// ---------------------------------------------------------------------------

	private Households households() {
		// The fallback store is new on every call, so nothing added to it is kept by any layer.
		return layer != null ? layer.getHouseholds() : new Households();
	}

	/**
	 * fireTableStructureChanged recreates the table columns, so the period editor, the pin header
	 * renderer, the widths and the filter fields must all be set again after every reload done
	 * here.
	 */
	private void rebuildStructure() {
		tableModel.reload();
		tableModel.fireTableStructureChanged();
		MStudioTableUtils.applyPinHeaderRenderer(table, HouseholdsTableModel.COL_PINNED, "Pinned");
		// Income Period: a fixed list of the XML values plus "undefined"
		String[] periods = new String[Household.IncomePeriod.values().length + 1];
		periods[0] = NO_PERIOD;
		for (int i = 0; i < Household.IncomePeriod.values().length; i++) {
			periods[i + 1] = Household.IncomePeriod.values()[i].xmlName();
		}
		table.getColumnModel().getColumn(HouseholdsTableModel.COL_PERIOD).setCellEditor(
				new DefaultCellEditor(new JComboBox<>(periods)));
		// Widths for the nine fixed columns only, in COL_ order; attribute columns keep the
		// default width.
		int[] widths = {30, 120, 70, 220, 110, 140, 90, 70, 80};
		for (int i = 0; i < widths.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		}
		MStudioTableUtils.rebuildFilterPanel(filterPanel, table, tableModel, columnFilters, filterListener);
		MStudioTableUtils.syncFilterWidths(table, columnFilters);
	}

	// ---------------------------------------------------------------------------
	// Rows
	// ---------------------------------------------------------------------------

	/** Adds a new household; the persons of this population selected on the map become its members. */
	public Household addHousehold() {
		// The new household's id comes from freeId. Only map-selected persons whose layer id
		// equals this layer's become members.
		if (layer == null) return null;
		Household h = new Household(freeId("hh_"));
		for (PersonRef ref : panel.getSelectionModel().getSelectedPersonsFromPopulation()) {
			if (layer.getLayerId().equals(ref.layerId())) {
				h.getMemberIds().add(ref.personId());
			}
		}
		households().add(h);
		recordAdded(java.util.List.of(h));
		tableModel.reload();
		tableModel.fireTableDataChanged();
		notifyHouseholdsChanged();
		// The new row may be filtered out of the view, in which case the conversion gives -1 and
		// nothing is selected.
		int view = table.convertRowIndexToView(tableModel.rows.indexOf(h));
		if (view >= 0) {
			table.setRowSelectionInterval(view, view);
			table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
			table.scrollRectToVisible(table.getCellRect(view, 0, true));
		}
		return h;
	}

	/**
	 * Starts at store size + 1 and counts up until the id is unused. Example: with hh_1 to hh_3
	 * stored, the first try is hh_4; if hh_4 is taken, hh_5 follows.
	 */
	private Id<Household> freeId(String prefix) {
		int n = households().size() + 1;
		Id<Household> id;
		do {
			id = Id.createId(prefix + (n++), Household.class);
		} while (households().get(id) != null);
		return id;
	}

	void duplicateSelected() {
		List<Household> chosen = selectedHouseholds();
		if (chosen.isEmpty()) return;
		List<Household> copies = new ArrayList<>();
		for (Household h : chosen) {
			// freeId runs after each earlier copy was added, so the store size and the start
			// number grow. Household hh_2 in a store of 3 becomes hh_2_copy4.
			Household copy = h.copy(freeId(h.getId() + "_copy"));
			households().add(copy);
			copies.add(copy);
		}
		recordAdded(copies);
		tableModel.reload();
		tableModel.fireTableDataChanged();
		notifyHouseholdsChanged();
	}

	public void removeSelected() {
		List<Household> chosen = selectedHouseholds();
		if (chosen.isEmpty()) return;
		// Non-interactive runs remove without confirmation. Only the households go; the persons
		// stay in the population.
		if (QuavaRioGuiApp.isInteractive()) {
			int answer = JOptionPane.showConfirmDialog(this,
					"Remove " + chosen.size() + " household(s)? The persons stay in the population.",
					"Remove Households", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (answer != JOptionPane.OK_OPTION) return;
		}
		// Recorded before removal so undo can restore the households. Their pins are dropped as
		// well, since the pinned set holds them by identity.
		recordRemoved(chosen);
		for (Household h : chosen) {
			households().remove(h.getId());
			pinned.remove(h);
		}
		tableModel.reload();
		tableModel.fireTableDataChanged();
		notifyHouseholdsChanged();
	}

	// ---------------------------------------------------------------------------
	// Attribute columns
	// ---------------------------------------------------------------------------

	private void addAttributeColumn() {
		// A new column lives only in addedAttributeColumns until some household gets a value.
		// Adding it sets no unsaved flag and records no undo step.
		if (layer == null) return;
		String name = JOptionPane.showInputDialog(this, "Name of the new attribute:",
				"Add Attribute", JOptionPane.QUESTION_MESSAGE);
		if (name == null || name.isBlank()) return;
		name = name.trim();
		// Compared after trimming, against every attribute column currently shown, whether held by
		// households or added by the user.
		if (tableModel.attributeNames.contains(name)) {
			JOptionPane.showMessageDialog(this, "The attribute '" + name + "' exists already.");
			return;
		}
		Object[] types = {"String", "Integer", "Double", "Boolean"};
		Object type = JOptionPane.showInputDialog(this, "Data type:", "Add Attribute",
				JOptionPane.QUESTION_MESSAGE, null, types, types[0]);
		if (type == null) return;
		addedAttributeColumns.put(name, switch (type.toString()) {
			case "Integer" -> Integer.class;
			case "Double" -> Double.class;
			case "Boolean" -> Boolean.class;
			default -> String.class;
		});
		rebuildStructure();
	}

	void removeAttributeColumn() {
		// With no layer or no attribute columns there is nothing to choose from; interactive runs
		// get a message.
		if (layer == null || tableModel.attributeNames.isEmpty()) {
			if (QuavaRioGuiApp.isInteractive()) {
				JOptionPane.showMessageDialog(this, "The households have no attributes.",
						"Remove Attribute", JOptionPane.INFORMATION_MESSAGE);
			}
			return;
		}
		Object choice = JOptionPane.showInputDialog(this, "Attribute to remove from all households:",
				"Remove Attribute", JOptionPane.QUESTION_MESSAGE, null,
				tableModel.attributeNames.toArray(), tableModel.attributeNames.get(0));
		if (choice == null) return;
		removeAttribute(choice.toString());
	}

	/** Removes an attribute from all households (undoable). */
	public void removeAttribute(String name) {
		// Only households that hold the attribute are recorded, and they are recorded before
		// removal. If none holds it, the change still counts as unsaved. Dropping the name from
		// addedAttributeColumns removes the column on the rebuild.
		List<Household> having = new ArrayList<>();
		for (Household h : households().getHouseholds().values()) {
			if (h.getAttributes().getAttribute(name) != null) {
				having.add(h);
			}
		}
		if (!having.isEmpty()) {
			recordChanged(having);
		} else {
			hasUnsavedChanges = true;
		}
		for (Household h : having) {
			h.getAttributes().removeAttribute(name);
		}
		addedAttributeColumns.remove(name);
		rebuildStructure();
	}

	// ---------------------------------------------------------------------------
	// Show on Map / Show Members in Population Table
	// ---------------------------------------------------------------------------

	/** Pins the selected households and zooms onto their members' activities. */
	public void showOnMap() {
		// Selected households are added to the pins; with no selection, all pins become the focus.
		// The map selection is then set to the members of all pinned households, while zooming
		// uses only the focus households' selected-plan activity coordinates.
		if (layer == null) return;
		List<Household> focus = selectedHouseholds();
		// the selected households become pinned
		pinned.addAll(focus);
		if (focus.isEmpty()) focus = new ArrayList<>(pinned);
		table.repaint();
		if (focus.isEmpty()) {
			if (QuavaRioGuiApp.isInteractive()) {
				JOptionPane.showMessageDialog(this, "Select one or more households first.",
						"Show on Map", JOptionPane.INFORMATION_MESSAGE);
			}
			return;
		}
		Map<Id<Person>, ? extends Person> persons = layer.getPopulation() != null
				? layer.getPopulation().getPersons() : Map.of();
		// The map selection becomes the members of all pinned households,
		// with their selected plans.
		de.quavario.studio.SelectionModel selection = panel.getSelectionModel();
		selection.clearSelection();
		for (Household h : pinned) {
			for (Id<Person> id : h.getMemberIds()) {
				Person p = persons.get(id);
				if (p != null) selection.addPersonWithSelectedPlan(layer, p);
			}
		}
		org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope();
		java.util.List<de.quavario.simInfra.MStudioCoord> coords = new java.util.ArrayList<>();
		int focusMembers = 0;
		for (Household h : focus) {
			for (Id<Person> id : h.getMemberIds()) {
				Person p = persons.get(id);
				if (p == null) continue;
				focusMembers++;
				Plan plan = p.getSelectedPlan();
				if (plan == null) continue;
				for (PlanElement pe : plan.getPlanElements()) {
					if (pe instanceof PlanActivity activity && activity.getCoord() != null) {
						env.expandToInclude(activity.getCoord().getX(), activity.getCoord().getY());
						coords.add(activity.getCoord());
					}
				}
			}
		}
		if (!env.isNull()) {
			// When the extent is under 1 by 1 in both directions, zooming is replaced by centering
			// on the first coordinate. A single activity, for example, gives width 0 and height 0.
			if (env.getWidth() < 1.0 && env.getHeight() < 1.0) {
				panel.centerOnCoord(coords.get(0));
			} else {
				panel.zoomToMatsimEnvelope(env);
			}
			// highlight the members' positions
			panel.playPositionHighlight(coords);
		} else if (QuavaRioGuiApp.isInteractive()) {
			// The message tells apart the case where no member exists in the population from
			// members that have no coordinates.
			JOptionPane.showMessageDialog(this, focusMembers == 0
							? "None of the members of the chosen household(s) exist in Population ("
									+ layer.getName() + ")."
							: "The members of the chosen household(s) have no activity with coordinates.",
					"Show on Map", JOptionPane.INFORMATION_MESSAGE);
		}
		// repaint the map
		selection.notifyListener();
		panel.repaint();
		// bring the map window to the front
		java.awt.Window w = SwingUtilities.getWindowAncestor(panel);
		if (w != null) {
			w.toFront();
			w.requestFocus();
		}
	}

	/** Shows the members of the selected households in the population table tab. */
	public void showMembers() {
		// Uses the selected households, or all pins when nothing is selected. The LinkedHashSet
		// drops members shared by several households and keeps their first-seen order.
		if (layer == null) return;
		List<Household> chosen = selectedHouseholds();
		if (chosen.isEmpty()) chosen = new ArrayList<>(pinned);
		Set<Id<Person>> members = new LinkedHashSet<>();
		for (Household h : chosen) members.addAll(h.getMemberIds());
		if (members.isEmpty()) {
			if (QuavaRioGuiApp.isInteractive()) {
				JOptionPane.showMessageDialog(this, chosen.isEmpty()
								? "Select one or more households first."
								: "The chosen household(s) have no members.",
						"Show Members", JOptionPane.INFORMATION_MESSAGE);
			}
			return;
		}
		// the chosen households stay pinned in this editor ...
		for (Household h : chosen) pinned.add(h);
		table.repaint();
		// ... and their members are shown in the population editor
		panel.getAppReference().showPersonsInPopulationEditor(layer, members);
	}

	// ---------------------------------------------------------------------------
	// Selection & filters
	// ---------------------------------------------------------------------------

	private List<Household> selectedHouseholds() {
		// The result follows view order, and each view row is mapped back to the model row it
		// shows.
		List<Household> result = new ArrayList<>();
		for (int view : table.getSelectedRows()) {
			result.add(tableModel.rows.get(table.convertRowIndexToModel(view)));
		}
		return result;
	}

	private void applyFilters() {
		// Every non-blank field adds one filter, and a row must pass all of them. A field for
		// which buildColumnFilter returns null is skipped. With no filters, the null row filter
		// shows every row.
		List<RowFilter<Object, Object>> filters = new ArrayList<>();
		for (int i = 0; i < columnFilters.size(); i++) {
			String text = columnFilters.get(i).getText();
			if (text == null || text.trim().isEmpty()) continue;
			// Filter field i sits over view column i, so it is mapped to its model column.
			int modelColumn = table.convertColumnIndexToModel(i);
			RowFilter<Object, Object> f =
					MStudioTableUtils.buildColumnFilter(text, modelColumn, tableModel.getColumnClass(modelColumn));
			if (f != null) filters.add(f);
		}
		sorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
	}

	private void installContextMenu() {
		table.addMouseListener(new java.awt.event.MouseAdapter() {
			// Checked on both press and release, because whether isPopupTrigger is set on press or
			// on release depends on the platform.
			@Override public void mousePressed(java.awt.event.MouseEvent e) { maybeShow(e); }
			@Override public void mouseReleased(java.awt.event.MouseEvent e) { maybeShow(e); }

			private void maybeShow(java.awt.event.MouseEvent e) {
				if (!e.isPopupTrigger()) return;
				int viewRow = table.rowAtPoint(e.getPoint());
				int viewColumn = table.columnAtPoint(e.getPoint());
				// right-click selects the cell under the pointer unless the
				// pointer is inside an existing selection (keeps a block
				// selection from being destroyed by the click)
				if (viewRow >= 0 && viewColumn >= 0 && !table.isCellSelected(viewRow, viewColumn)) {
					table.changeSelection(viewRow, viewColumn, false, false);
				}
				JPopupMenu menu = new JPopupMenu();
				// Stores the clicked view column on the menu so the standard items can act on that
				// column.
				menu.putClientProperty("clickedColumn", viewColumn);
				MStudioTableUtils.addStandardContextMenuItems(menu, table);
				menu.addSeparator();
				MStudioTableUtils.addPasteMenuItem(menu, table);
				// The "Set value" item appears only for editable cells outside the pin column, so
				// it never appears for the derived member counts.
				if (viewRow >= 0 && viewColumn >= 0 && table.isCellEditable(viewRow, viewColumn)
						&& table.convertColumnIndexToModel(viewColumn) != HouseholdsTableModel.COL_PINNED) {
					menu.addSeparator();
					int n = table.getSelectedRowCount();
					JMenuItem setValue = new JMenuItem("Set value for " + n + " selected household"
							+ (n == 1 ? "" : "s") + "...");
					setValue.addActionListener(ev -> askAndSetValue(viewColumn));
					menu.add(setValue);
				}
				menu.addSeparator();
				JMenuItem show = new JMenuItem("Show Members on Map");
				show.addActionListener(ev -> showOnMap());
				menu.add(show);
				JMenuItem members = new JMenuItem("Show Members in Population Table");
				members.addActionListener(ev -> showMembers());
				menu.add(members);
				menu.show(table, e.getX(), e.getY());
			}
		});
	}

	/**
	 * Cancelling the dialog gives null and changes nothing; an empty answer passes through and
	 * clears the value.
	 */
	private void askAndSetValue(int viewColumn) {
		int modelColumn = table.convertColumnIndexToModel(viewColumn);
		String value = JOptionPane.showInputDialog(this,
				"New value of '" + tableModel.getColumnName(modelColumn) + "' for "
						+ table.getSelectedRowCount() + " household(s):",
				"Set Value", JOptionPane.PLAIN_MESSAGE);
		if (value == null) return;
		setValueForSelected(modelColumn, value);
	}

	/** Programmatic bulk set — undoable as one block. */
	public void setValueForSelected(int modelColumn, String value) {
		// All checks run before anything is recorded: the attribute type, whether the income
		// parses as BigDecimal, and that ids are set for one row only. Bulk mode with a fresh
		// handle makes the recordChanged calls here and in setValueAt join a single undo step. The
		// finally block leaves bulk mode even on an exception.
		List<Household> chosen = selectedHouseholds();
		if (chosen.isEmpty() || modelColumn == HouseholdsTableModel.COL_PINNED) return;
		Class<?> type = tableModel.getColumnClass(modelColumn);
		if (modelColumn >= HouseholdsTableModel.FIXED && !value.isBlank()
				&& tableModel.typedValue(value, type) == null) {
			warn("\"" + value + "\" does not fit the column's type (" + type.getSimpleName() + ").");
			return;
		}
		if (modelColumn == HouseholdsTableModel.COL_INCOME && !value.isBlank()) {
			try {
				new java.math.BigDecimal(value.trim());
			} catch (NumberFormatException e) {
				warn("\"" + value + "\" is not a number.");
				return;
			}
		}
		if (modelColumn == HouseholdsTableModel.COL_ID && chosen.size() > 1) {
			warn("Household ids must be unique; set them one by one.");
			return;
		}
		bulkEditing = true;
		bulkHandle = null;
		try {
			recordChanged(chosen);
			for (Household h : chosen) {
				int row = tableModel.rows.indexOf(h);
				if (row >= 0) tableModel.setValueAt(value, row, modelColumn);
			}
		} finally {
			bulkEditing = false;
			bulkHandle = null;
		}
		// One full refresh at the end also updates derived columns and the sort order.
		tableModel.fireTableDataChanged();
	}

	/**
	 * Members whose ids are not part of the layer's population; all members
	 * if the layer has no population.
	 */
	static int unknownMembers(Household h, PopulationManager layer) {
		// Counts member ids missing from the layer's population. Example: members [p1, p2, p9]
		// with p1 and p2 in the population give 1. Without a population, every member counts as
		// unknown.
		if (layer == null || layer.getPopulation() == null) return h.getMemberIds().size();
		int n = 0;
		for (Id<Person> p : h.getMemberIds()) {
			if (!layer.getPopulation().getPersons().containsKey(p)) n++;
		}
		return n;
	}

	/** Splits a paste/typed-in id list; blanks and duplicates are dropped. */
	static List<String> parseIds(String text) {
		// Splits on runs of commas, semicolons and whitespace; the empty token produced by a
		// leading separator is dropped. Example: " a, b;;a  c" gives [a, b, c].
		Set<String> ids = new LinkedHashSet<>();
		if (text != null) {
			for (String part : text.split("[,;\\s]+")) {
				if (!part.isEmpty()) ids.add(part);
			}
		}
		return new ArrayList<>(ids);
	}

	private void warn(String message) {
		// Warnings are silent outside interactive runs; the calling edit has already returned by
		// then.
		if (QuavaRioGuiApp.isInteractive()) {
			JOptionPane.showMessageDialog(this, message, "Households", JOptionPane.WARNING_MESSAGE);
		}
	}

	// ---------------------------------------------------------------------------
	// Table model
	// ---------------------------------------------------------------------------

	final class HouseholdsTableModel extends AbstractTableModel implements
			MStudioTableUtils.SelectableTableModel,
			MStudioTableUtils.FieldCalculatorModel,
			MStudioTableUtils.ColumnFormatModel,
			MStudioTableUtils.NewAttributeColumnModel {
		private static final long serialVersionUID = 1L;

		/** Adds an attribute column that no household holds yet. */
		@Override
		public int createAttributeColumn(String name, Class<?> type) {
			// Not recorded for undo. findColumn looks the column up by name after the rebuild and
			// returns its model index.
			addedAttributeColumns.put(name, type);
			rebuildStructure(); // the new column is empty for all households
			return findColumn(name);
		}

		/**
		 * Changes the type of an attribute column. Every value of the column
		 * must be convertible: a cast that loses even one value is refused and
		 * nothing changes. Blank values are removed.
		 */
		@Override
		public void setColumnClass(int modelColumn, Class<?> clazz) {
			// Fixed columns keep their type. Every held value is checked before anything changes,
			// and one misfit refuses the whole change. Example: a Double column holding 2.0 cannot
			// become Integer, because "2.0" does not parse as an int.
			if (modelColumn < FIXED) return;
			String name = attributeNames.get(modelColumn - FIXED);
			java.util.List<Household> having = new java.util.ArrayList<>();
			java.util.List<String> refused = new java.util.ArrayList<>();
			for (Household h : households().getHouseholds().values()) {
				Object v = h.getAttributes().getAttribute(name);
				if (v == null) continue;
				having.add(h);
				if (!v.toString().isBlank() && typedValue(v.toString(), clazz) == null) {
					refused.add(h.getId().toString());
				}
			}
			if (!refused.isEmpty()) {
				warn("'" + name + "' cannot become " + clazz.getSimpleName() + ": "
						+ refused.size() + " household(s) hold a value that does not fit, e.g. household "
						+ refused.get(0) + ".");
				return;
			}
			if (!having.isEmpty()) {
				recordChanged(having);
			} else {
				hasUnsavedChanges = true; // column change without holders — still a change
			}
			for (Household h : having) {
				// Values are converted from their trimmed text. Registering the class in
				// addedAttributeColumns keeps it as the column type even when no household holds
				// the attribute.
				String text = h.getAttributes().getAttribute(name).toString().trim();
				if (text.isEmpty()) {
					h.getAttributes().removeAttribute(name);
				} else {
					h.getAttributes().putAttribute(name, typedValue(text, clazz));
				}
			}
			addedAttributeColumns.put(name, clazz);
			rebuildStructure();
		}

		@Override
		public void beginFieldCalculatorEdit(int[] affectedModelRows) {
			bulkEditing = true;
			bulkHandle = null;
			java.util.List<Household> touched = new java.util.ArrayList<>();
			for (int r : affectedModelRows) touched.add(tableModel.rows.get(r));
			recordChanged(touched);
		}

		@Override
		public void endFieldCalculatorEdit() {
			bulkEditing = false;
			bulkHandle = null;
		}

		/**
		 * Model column indices; fixedNames, the width array and getColumnClass follow this order.
		 * FIXED is both the number of fixed columns and the index of the first attribute column.
		 */
		static final int COL_PINNED = 0;
		static final int COL_ID = 1;
		static final int COL_COUNT = 2;
		static final int COL_MEMBERS = 3;
		static final int COL_UNKNOWN = 4;
		static final int COL_VEHICLES = 5;
		static final int COL_INCOME = 6;
		static final int COL_CURRENCY = 7;
		static final int COL_PERIOD = 8;
		static final int FIXED = 9;

		private final String[] fixedNames = {"", "Household ID", "No. of Members", "Members",
				"Unknown Members", "Vehicles", "Income", "Currency", "Income Period"};
		List<Household> rows = new ArrayList<>();
		final List<String> attributeNames = new ArrayList<>();
		private final List<Class<?>> attributeClasses = new ArrayList<>();

		void reload() {
			// Attribute columns are named in first-seen order across the stored households,
			// followed by user-added names no household holds yet. Each column takes its class
			// from the first value seen. Example: "cars" first holding Long 2 gives an Integer
			// column.
			rows = new ArrayList<>(households().getHouseholds().values());
			// the attribute columns: all attributes of all rows plus the
			// user-added (still empty) columns
			Map<String, Class<?>> found = new LinkedHashMap<>();
			for (Household h : rows) {
				for (Map.Entry<String, MStudioAttributes.AttributeEntry> e : h.getAttributes().getEntries()) {
					Object v = e.getValue().getValue();
					found.putIfAbsent(e.getKey(), columnClassOf(v));
				}
			}
			for (Map.Entry<String, Class<?>> e : addedAttributeColumns.entrySet()) {
				found.putIfAbsent(e.getKey(), e.getValue());
			}
			attributeNames.clear();
			attributeClasses.clear();
			for (Map.Entry<String, Class<?>> e : found.entrySet()) {
				attributeNames.add(e.getKey());
				attributeClasses.add(e.getValue());
			}
		}

		/**
		 * Long maps to an Integer column and Float to a Double column; any other value, null
		 * included, gives a String column.
		 */
		private Class<?> columnClassOf(Object v) {
			if (v instanceof Integer || v instanceof Long) return Integer.class;
			if (v instanceof Double || v instanceof Float) return Double.class;
			if (v instanceof Boolean) return Boolean.class;
			return String.class;
		}

		@Override public int getRowCount() { return rows.size(); }
		@Override public int getColumnCount() { return FIXED + attributeNames.size(); }

		@Override
		public String getColumnName(int column) {
			return column < FIXED ? fixedNames[column] : attributeNames.get(column - FIXED);
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return switch (column) {
				case COL_PINNED -> Boolean.class;
				case COL_ID, COL_MEMBERS, COL_VEHICLES, COL_CURRENCY, COL_PERIOD -> String.class;
				case COL_COUNT, COL_UNKNOWN -> Integer.class;
				// Income is stored as BigDecimal but shown as Double.
				case COL_INCOME -> Double.class;
				default -> attributeClasses.get(column - FIXED);
			};
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// The pin column counts as editable so its checkbox can be toggled.
			return column != COL_COUNT && column != COL_UNKNOWN; // derived from the members
		}

		@Override
		public boolean isRowChecked(int modelRow) {
			return pinned.contains(rows.get(modelRow));
		}

		@Override
		public void setRowChecked(int modelRow, boolean checked) {
			if (checked) pinned.add(rows.get(modelRow));
			else pinned.remove(rows.get(modelRow));
		}

		@Override
		public Object getValueAt(int row, int column) {
			Household h = rows.get(row);
			switch (column) {
				case COL_PINNED: return isRowChecked(row);
				case COL_ID: return h.getId().toString();
				case COL_COUNT: return h.getMemberIds().size();
				case COL_MEMBERS: return joinIds(h.getMemberIds());
				case COL_UNKNOWN: return unknownMembers(h, layer);
				case COL_VEHICLES: return String.join(", ", h.getVehicleIds());
				case COL_INCOME: return h.getIncome() == null ? null : h.getIncome().doubleValue();
				case COL_CURRENCY: return h.getIncomeCurrency() == null ? "" : h.getIncomeCurrency();
				case COL_PERIOD: return h.getIncomePeriod() == null ? "" : h.getIncomePeriod().xmlName();
				default:
					Object v = h.getAttributes().getAttribute(attributeNames.get(column - FIXED));
					// Long is shown as Integer when it fits the int range, Float as Double
					if (v instanceof Long l) return l == l.intValue() ? (Object) l.intValue() : l;
					if (v instanceof Float f) return f.doubleValue();
					return v;
			}
		}

		/**
		 * Uses the ", " separator that parseIds splits on, so an edited member list reads back the
		 * same.
		 */
		private String joinIds(List<Id<Person>> ids) {
			StringBuilder sb = new StringBuilder();
			for (Id<Person> id : ids) {
				if (sb.length() > 0) sb.append(", ");
				sb.append(id);
			}
			return sb.toString();
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			Household h = rows.get(row);
			if (column == COL_PINNED) {
				setRowChecked(row, Boolean.TRUE.equals(value));
				fireTableRowsUpdated(row, row);
				return;
			}
			if (MStudioTableUtils.isUnchangedEdit(this, value, row, column)) return;
			recordChanged(java.util.List.of(h));
			String text = value == null ? "" : value.toString().trim();
			switch (column) {
				case COL_ID -> {
					if (text.isEmpty()) {
						warn("A household needs an id.");
						return;
					}
					// rename returns false when the id is taken, and the household then keeps its
					// old id.
					if (!households().rename(h, Id.createId(text, Household.class))) {
						warn("A household with the id '" + text + "' exists already.");
						return;
					}
				}
				case COL_MEMBERS -> {
					// The member list is replaced as a whole by the parsed ids, with duplicates
					// removed.
					h.getMemberIds().clear();
					for (String id : parseIds(text)) {
						h.getMemberIds().add(Id.createIdForPerson(id));
					}
				}
				case COL_VEHICLES -> {
					h.getVehicleIds().clear();
					h.getVehicleIds().addAll(parseIds(text));
				}
				case COL_INCOME -> {
					if (text.isEmpty()) {
						h.setIncome(null);
					} else {
						try {
							h.setIncome(new java.math.BigDecimal(text));
						} catch (NumberFormatException e) {
							warn("\"" + text + "\" is not a number.");
							return;
						}
						// A household that gets an income without a period defaults to YEAR.
						if (h.getIncomePeriod() == null) {
							h.setIncomePeriod(Household.IncomePeriod.YEAR);
						}
					}
				}
				case COL_CURRENCY -> h.setIncomeCurrency(text.isEmpty() ? null : text);
				case COL_PERIOD -> h.setIncomePeriod(Household.IncomePeriod.fromXml(text));
				default -> {
					String name = attributeNames.get(column - FIXED);
					// Clearing an attribute cell removes the attribute rather than storing an
					// empty value.
					if (value == null || text.isEmpty()) {
						h.getAttributes().removeAttribute(name);
					} else {
						Object typed = typedValue(value, attributeClasses.get(column - FIXED));
						if (typed == null) {
							warn("\"" + text + "\" does not fit the attribute's type ("
									+ attributeClasses.get(column - FIXED).getSimpleName() + ").");
							return;
						}
						h.getAttributes().putAttribute(name, typed);
					}
				}
			}
			fireTableRowsUpdated(row, row);
		}

		/** Converts a text input to the column's type, or null if it does not fit. */
		Object typedValue(Object value, Class<?> type) {
			if (type.isInstance(value)) return value;
			String t = value.toString().trim();
			try {
				if (type == Integer.class) return Integer.valueOf(t);
				if (type == Double.class) return Double.valueOf(t);
				if (type == Boolean.class) {
					if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
						return Boolean.valueOf(t);
					}
					return null;
				}
				return t; // String
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
