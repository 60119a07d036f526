/*
 * Provides a window for editing the transit vehicle types and vehicles of every transit layer,
 * with one LayerTab panel per layer built from the network panel's transit layers in tab order.
 * Each tab holds a vehicle-types table above a vehicles table, each with its own row sorter, a row
 * of per-column filter fields and action buttons; the buttons call the tab's TransitManager and
 * then reload the affected tables, lists and editors. Before most edits, a snapshot is handed to
 * the application's undo manager and the window is marked as having unsaved changes. Apply and OK
 * move the saved undo mark forward. Cancel or closing the window can instead revert the undo
 * manager to that mark. App-wide data changes and undo/redo both resync the tab set with the
 * current layers and then reload every tab from the model.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioVehicleUtils;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.DialogNewAttribute;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioIdInput;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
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
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.MenuSelectionManager;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Registers itself as a data change listener in the constructor, and the overridden dispose
 * removes that registration again.
 */
public class EditorDialogTransitVehicles extends JFrame implements QuavaRioGuiApp.DataChangeListener {

	/**
	 * Every undo-manager access first checks that this frame is a QuavaRioGuiApp. Otherwise,
	 * recording, mark handling and reverting are skipped without a message, while the usage lookup
	 * shows an error.
	 */
	private final JFrame parentFrame;
	private final QuavaRioPanel networkPanel;
	
	/**
	 * The tab strip is added to the window only when there is more than one layer. The test
	 * installedCenter == layerTabs is how the other methods tell whether a strip is shown.
	 */
	private final JTabbedPane layerTabs = new JTabbedPane();
	/**
	 * Holds the tabs in the order returned by Layer.inTabOrder, so list index i is also tab index
	 * i in layerTabs; selectTabFor and syncLayerTabs rely on this match.
	 */
	private final List<LayerTab> tabs = new ArrayList<>();
	/**
	 * The component currently in the CENTER slot: either the single LayerTab, the tab strip, or
	 * null before the first install.
	 */
	private Component installedCenter;
	
    /**
     * Set to true while a context-menu bulk edit writes its values and reset in a finally block.
     * It lives on the outer frame, so all tabs share it through LayerTab.isBulkEditing and
     * setBulkEditing.
     */
    boolean isBulkEditing = false;
    /**
     * Undo position taken when the window opens and moved forward on each Apply. If it stays null
     * because no undo manager exists, discarding changes closes the window without reverting.
     */
    private Object initialUndoMark;

    public boolean isBulkEditing() { return isBulkEditing; }
    /**
     * Set by recordUndoState and by missing-vehicle creation, and cleared by applyChanges. While
     * it is false, closing skips the unsaved-changes prompt entirely.
     */
    private boolean hasUnsavedChanges = false;
    
	public EditorDialogTransitVehicles(JFrame parent, QuavaRioPanel panel, TransitManager transitLayer) {
		super("Edit Transit Vehicles and Types");
		this.parentFrame = parent;
		this.networkPanel = panel;

		setSize(1200, 800);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		// The tabs must exist before selectTabFor looks them up. With a single layer, selectTabFor
		// returns at once because there is no strip to select in.
		rebuildLayerTabs();
		selectTabFor(transitLayer);

		// This registration is removed in dispose, so a closed window stops receiving
		// onDataChanged calls.
		networkPanel.getAppReference().addDataChangeListener(this);
		
		if (this.parentFrame instanceof QuavaRioGuiApp) {
			QuavaRioGuiApp app = (QuavaRioGuiApp) this.parentFrame;
			if (app.getUndoRedoManager() != null) {
				// Taken before any edit can be recorded, so discarding on close reverts everything
				// done since the window opened or since the last Apply.
				initialUndoMark = app.getUndoRedoManager().getUndoMark();
			}
		}
		
		JPanel bottomButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> cancelAndRestore());
		bottomButtonPanel.add(cancelButton);

		JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(e -> applyChanges());
		bottomButtonPanel.add(applyButton);

		JButton okButton = new JButton("OK");
		// No prompt follows OK, because applyChanges has already cleared hasUnsavedChanges before
		// dispose runs.
		okButton.addActionListener(e -> {
			applyChanges();
			dispose();
		});
		bottomButtonPanel.add(okButton);
		
		add(bottomButtonPanel, BorderLayout.SOUTH);
		
		// The close button must not dispose the window directly. It goes through cancelAndRestore,
		// which can keep the window open when the user chooses Cancel in the unsaved-changes
		// prompt.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancelAndRestore();
			}
		});
		UIUtils.addCloseOnWShortcut(this);
	}

	/**
	 * Builds a fresh LayerTab for every current layer. The old tabs are dropped together with
	 * their table state, filter text and highlights, so callers restore the selection afterwards.
	 */
	private void rebuildLayerTabs() {
		tabs.clear();
		for (TransitManager transitLayer : Layer.inTabOrder(networkPanel.getTransitLayers())) {
			tabs.add(new LayerTab(transitLayer));
		}
		installLayerTabs();
	}

	/**
	 * Removes whatever was in the CENTER slot, then installs either the lone tab or the refilled
	 * tab strip. With zero layers the empty strip is installed.
	 */
	private void installLayerTabs() {
		if (installedCenter != null) {
			remove(installedCenter);
			installedCenter = null;
		}
		layerTabs.removeAll();
		// With a single layer the tab strip is pointless,
		// so host that tab panel directly and hide the tab strip.
		if (tabs.size() == 1) {
			installedCenter = tabs.get(0);
		} else {
			for (LayerTab tab : tabs) {
				layerTabs.addTab(tab.transitManager.getDisplayName(), tab);
			}
			installedCenter = layerTabs;
		}
		if (installedCenter != null) {
			add(installedCenter, BorderLayout.CENTER);
		}
		// The CENTER child can change after the window is already showing, so layout and painting
		// have to be redone by hand.
		revalidate();
		repaint();
	}

	public int getLayerTabCount() {
		return tabs.size();
	}

	/**
	 * <p>
	 * The TransitManager layer currently shown, or null if none is.
	 * </p>
	 */
	public TransitManager getShownLayer() {
		LayerTab tab = currentTab();
		return tab != null ? tab.transitManager : null;
	}

	/**
	 * <p>
	 * Activates the tab of the given layer, rebuilding the tab set first
	 * if layers were added or removed since the dialog was opened.
	 * </p>
	 */
	public void showLayer(TransitManager transitLayer) {
		// With only one layer, selectTabFor has no effect, so this call only brings the tab set up
		// to date.
		syncLayerTabs();
		selectTabFor(transitLayer);
	}

	/**
	 * <p>
	 * Records an undo snapshot on the currently shown tab's layer, or on the
	 * edited transit layer if no tab is shown.
	 * </p>
	 */
	public void recordUndoStateOfShownTab() {
		LayerTab tab = currentTab();
		if (tab != null) {
			tab.recordUndoState();
		} else {
			recordUndoState();
		}
	}

	/**
	 * <p>
	 * The selected tab, or the only tab when no tab strip is installed.
	 * </p>
	 */
	private LayerTab currentTab() {
		// Without a strip, the lone tab is the current one; with no layers at all the result is
		// null.
		if (installedCenter != layerTabs) {
			return tabs.isEmpty() ? null : tabs.get(0);
		}
		// Matched by identity against the tab list. An empty strip returns a null selection, which
		// falls through to the final null.
		Component shown = layerTabs.getSelectedComponent();
		for (LayerTab tab : tabs) {
			if (tab == shown) {
				return tab;
			}
		}
		return null;
	}

	private void selectTabFor(TransitManager transitLayer) {
		// A layer that has no tab leaves the current selection unchanged, because the loop finds
		// no match.
		if (transitLayer == null || installedCenter != layerTabs) {
			return;
		}
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).transitManager == transitLayer) {
				layerTabs.setSelectedIndex(i);
				return;
			}
		}
	}

	private void syncLayerTabs() {
		// Layers are compared by identity and position. For example, layers [A, B] against tabs
		// [A, B] count as unchanged, while [B, A] or [A] trigger a full rebuild.
		List<TransitManager> current = Layer.inTabOrder(networkPanel.getTransitLayers());
		boolean unchanged = current.size() == tabs.size();
		if (unchanged) {
			for (int i = 0; i < current.size(); i++) {
				if (tabs.get(i).transitManager != current.get(i)) {
					unchanged = false;
					break;
				}
			}
		}
		if (!unchanged) {
			// The shown layer is read before the rebuild replaces the tab objects. If that layer
			// is gone, the edit transit layer is selected instead.
			LayerTab shown = currentTab();
			TransitManager shownLayer = shown != null ? shown.transitManager : null;
			rebuildLayerTabs();
			selectTabFor(current.contains(shownLayer) ? shownLayer : networkPanel.getEditTransitLayer());
			return;
		}
		// When the layers are the same, only tab titles are refreshed, so a renamed layer gets its
		// new title without losing any table state. A title is rewritten only when it differs.
		if (installedCenter == layerTabs) {
			for (int i = 0; i < tabs.size(); i++) {
				String name = tabs.get(i).transitManager.getDisplayName();
				if (!name.equals(layerTabs.getTitleAt(i))) {
					layerTabs.setTitleAt(i, name);
				}
			}
		}
	}

	/**
	 * <p>
	 * Snapshots the edited transit layer's vehicles container for undo.
	 * </p>
	 */
	public void recordUndoState() {
		// Targets the edit transit layer, not the shown tab. Code inside LayerTab calls its own
		// no-argument version instead.
		recordUndoState(networkPanel.getEditTransitLayer());
	}

	/**
	 * <p>
	 * Snapshots the given layer's vehicles container for undo.
	 * </p>
	 */
	public void recordUndoState(TransitManager owner) {
		// The flag is set even when no undo manager is available, so closing still asks about
		// unsaved changes.
		hasUnsavedChanges = true;
		if (parentFrame instanceof QuavaRioGuiApp) {
			QuavaRioGuiApp app = (QuavaRioGuiApp) parentFrame;
			if (app.getUndoRedoManager() != null) {
				app.getUndoRedoManager().recordVehiclesStateBeforeEdit(owner);
			}
		}
	}

	/**
	 * <p>
	 * Syncs the tabs and every tab's tables with the model after an
	 * undo/redo.
	 * </p>
	 */
	public void refreshAfterUndo() {
		// Syncs first so that tabs of removed layers are dropped and new layers get tabs. Every
		// tab in the resulting list is then reloaded from the model.
		syncLayerTabs();
		for (LayerTab tab : tabs) {
			tab.refreshAfterUndo();
		}
	}

	/**
	 * <p>
	 * App-wide data change: syncs the tabs with the current transit layers and
	 * refreshes every tab's tables from the model.
	 * </p>
	 */
	@Override
	public void onDataChanged() {
		// Does the same work as refreshAfterUndo: syncs the tab set, then reloads every tab.
		syncLayerTabs();
		for (LayerTab tab : tabs) {
			tab.refreshAfterUndo();
		}
	}
	
	@Override
	public void dispose() {
		// Unregisters before the frame is released so the app no longer calls onDataChanged on
		// this window.
		networkPanel.getAppReference().removeDataChangeListener(this);
		super.dispose();
	}

	/**
	 * <p>
	 * Highlights the specified vehicles in the tabs of the layers that own them.
	 * When the ids span several tabs, the first tab with vehicles is shown.
	 * </p>
	 */
	public void selectAndHighlightVehicles(Set<Id<Vehicle>> vehicleIds) {
		// Each tab receives only the ids its own layer contains, and tabs owning none have their
		// highlights cleared. For example, with ids {v1, v2} where layer A holds v1 and layer B
		// holds v2, A highlights v1, B highlights v2, and A is selected because it comes first in
		// tab order.
		if (vehicleIds == null || vehicleIds.isEmpty()) {
			return;
		}
		LayerTab firstMatch = null;
		for (LayerTab tab : tabs) {
			Set<Id<Vehicle>> own = new HashSet<>();
			for (Id<Vehicle> id : vehicleIds) {
				// A layer without a vehicles container is treated as owning none of the ids.
				if (tab.transitManager.getVehicles() != null
						&& tab.transitManager.getVehicles().getVehicles().containsKey(id)) {
					own.add(id);
				}
			}
			if (own.isEmpty()) {
				tab.clearHighlights();
				continue;
			}
			tab.selectAndHighlightVehicles(own);
			if (firstMatch == null) {
				firstMatch = tab;
			}
		}
		// In the single-layer layout there is no strip to switch, and the lone tab is already
		// showing.
		if (firstMatch != null && installedCenter == layerTabs) {
			layerTabs.setSelectedComponent(firstMatch);
		}
	}

	/**
	 * Commits any cell edit still open in every tab so the typed value reaches the model. Apply
	 * then only moves the undo mark.
	 */
	private void applyChanges() {
		for (LayerTab tab : tabs) {
			tab.stopEditing();
		}
		hasUnsavedChanges = false;

		// So they will not be removed when "Cancel" was pressed later.
		if (parentFrame instanceof QuavaRioGuiApp) {
			QuavaRioGuiApp app = (QuavaRioGuiApp) parentFrame;
			if (app.getUndoRedoManager() != null) {
				initialUndoMark = app.getUndoRedoManager().getUndoMark();
			}
		}
	}

	/**
	 * Has three outcomes. Without recorded changes it just closes. CANCEL keeps the window open.
	 * Otherwise it either applies and closes, or reverts to the saved mark and closes.
	 */
	private void cancelAndRestore() {
		if (!hasUnsavedChanges) {
			dispose(); 
			return;
		}

		MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);
		// Returning without dispose leaves the window open with all changes intact.
		if (decision == MStudioTableUtils.CloseDecision.CANCEL) {
			return; 
		}
		
		if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
			applyChanges();
			dispose();
		} else {
			// Discarding reverts the undo manager to the mark from opening or from the last Apply.
			// Without a manager or mark, the window closes with the edits left in place.
			if (parentFrame instanceof QuavaRioGuiApp) {
				QuavaRioGuiApp app = (QuavaRioGuiApp) parentFrame;
				if (app.getUndoRedoManager() != null && initialUndoMark != null) {
					app.getUndoRedoManager().revertToMark(initialUndoMark);
				}
			}
			dispose();
		}
	}

	/** One complete panel per transit layer — shows only the layer's own TransitManager. */
	public class LayerTab extends JPanel {
		private static final long serialVersionUID = 1L;

		private final TransitManager transitManager;

		LayerTab(TransitManager transitManager) {
			this.transitManager = transitManager;
			setLayout(new BorderLayout(10, 10));

			JPanel vehicleTypesOuterPanel = createVehicleTypesPanel();
			JPanel vehiclesOuterPanel = createVehiclesPanel();

			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, vehicleTypesOuterPanel,
					vehiclesOuterPanel);
			splitPane.setResizeWeight(0.5);
			add(splitPane, BorderLayout.CENTER);

			// Must run after createVehiclesPanel, because the list model it fills is created
			// there.
			populateVehicleTypeListForFilter();
			if (vehicleTypeListModel.getSize() > 0) {
				// Selecting "All Types" fires the list's selection listener, which calls
				// filterVehiclesTable and loads the vehicles model. That model stays empty until
				// this happens.
				vehicleTypeListForVehicles.setSelectedIndex(0);
			} else {
				filterVehiclesTable();
			}
		}

		/**
		 * Inside this class, this no-argument method shadows all the outer overloads. So every
		 * action method of the tab snapshots this tab's own layer, not the edit transit layer.
		 */
		void recordUndoState() {
			EditorDialogTransitVehicles.this.recordUndoState(transitManager);
		}

		boolean isBulkEditing() {
			return EditorDialogTransitVehicles.this.isBulkEditing;
		}

		void setBulkEditing(boolean bulkEditing) {
			EditorDialogTransitVehicles.this.isBulkEditing = bulkEditing;
		}

		/**
		 * stopCellEditing writes the editor's current value into the model. Without this, text
		 * still being typed would be lost on Apply.
		 */
		void stopEditing() {
			if (vehicleTypesTable != null && vehicleTypesTable.isEditing()) {
				vehicleTypesTable.getCellEditor().stopCellEditing();
			}
			if (vehiclesTable != null && vehiclesTable.isEditing()) {
				vehiclesTable.getCellEditor().stopCellEditing();
			}
		}

		/**
		 * <p>
		 * Clears the highlighted vehicles and types of this layer
		 * </p>
		 */
		void clearHighlights() {
			// Returns early when nothing is highlighted, which avoids needless repaints of both
			// tables.
			if (highlightedVehicleIds.isEmpty() && highlightedVehicleTypeIds.isEmpty()) {
				return;
			}
			// Both sets are cleared together, then the tables are repainted so the change becomes
			// visible.
			highlightedVehicleIds.clear();
			highlightedVehicleTypeIds.clear();
			if (vehiclesTable != null) {
				vehiclesTable.repaint();
			}
			if (vehicleTypesTable != null) {
				vehicleTypesTable.repaint();
			}
		}

		/**
		 * <p>
		 * Refreshes both tables from the model after an undo/redo.
		 * </p>
		 */
		void refreshAfterUndo() {
			// Ends any open edit before the rows are replaced, so no editor stays open on the
			// reloaded table.
			stopEditing();
			if (vehicleTypesTableModel != null) {
				vehicleTypesTableModel.refreshModel();
			}
			// Rebuilds the type list and tries to reselect the previous entry. The vehicles reload
			// that follows applies whatever type filter remains selected.
			populateVehicleTypeListForFilter();
			filterVehiclesTable();
			// Rebuild the type editor so it lists the current vehicle types.
			setupVehicleTableEditors();
		}

		/**
		 * <p>
		 * Highlights the specified vehicle ids in the vehicle table and sorts
		 * the table by its first column, descending.
		 * </p>
		 */
		public void selectAndHighlightVehicles(Set<Id<Vehicle>> vehicleIds) {
			if (vehicleIds == null || vehicleIds.isEmpty()) {
				return;
			}

			// Replaces rather than adds to the earlier highlight set, so only the latest request
			// stays marked.
			highlightedVehicleIds.clear();
			highlightedVehicleIds.addAll(vehicleIds);

			// Column 0 is the one given the "Pinned" header renderer, and it is sorted descending.
			vehiclesSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));

			// Force the sorter to apply the change immediately
			vehiclesSorter.sort();

			vehiclesTable.repaint();
		}

    private JTable vehicleTypesTable;
    private VehicleTypesTableModel vehicleTypesTableModel;
    /**
     * The type list for the vehicles view. Its first entry wraps null and stands for all types;
     * selecting an entry drives filterVehiclesTable.
     */
    private JList<VehicleTypeWrapperForList> vehicleTypeListForVehicles;
    private DefaultListModel<VehicleTypeWrapperForList> vehicleTypeListModel;

    private JTable vehiclesTable;
    private VehiclesTableModel vehiclesTableModel;

    /**
     * Each sorter holds both the sort keys and the row filter of its table. The filter field lists
     * are indexed by view column: field i sits over view column i.
     */
    private TableRowSorter<VehiclesTableModel> vehiclesSorter;
    private List<JTextField> vehiclesColumnFilters = new ArrayList<>();
    private TableRowSorter<VehicleTypesTableModel> vehicleTypesSorter;
    private List<JTextField> vehicleTypesColumnFilters = new ArrayList<>();

    /**
     * Both sets are cleared by clearHighlights, and the vehicle set is replaced by
     * selectAndHighlightVehicles. This class only repaints after changing them.
     */
    protected Set<Id<VehicleType>> highlightedVehicleTypeIds = new HashSet<>();
    protected Set<Id<Vehicle>> highlightedVehicleIds = new HashSet<>();

    /**
     * A null type means "All Types". equals compares the wrapped types, so the freshly built
     * wrappers in populateVehicleTypeListForFilter can match a previously selected wrapper; two
     * "All Types" wrappers are always equal.
     */
    private static class VehicleTypeWrapperForList {
        VehicleType type;
        public VehicleTypeWrapperForList(VehicleType type) { this.type = type; }
        @Override public String toString() { return type != null ? type.getId().toString() : "All Types"; }
        @Override public boolean equals(Object o) { return this == o || (o instanceof VehicleTypeWrapperForList && Objects.equals(type, ((VehicleTypeWrapperForList)o).type)); }
        @Override public int hashCode() { return type != null ? type.getId().hashCode() : 0; }
    }

    private JPanel createVehicleTypesPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        // The model receives a new list holding the layer's current types, not the map's own
        // values view.
        vehicleTypesTableModel = new VehicleTypesTableModel(this, new ArrayList<>(transitManager.getVehicleTypes().values()), transitManager);
        vehicleTypesTable = new JTable(vehicleTypesTableModel);
        vehicleTypesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		vehicleTypesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        vehicleTypesTable.setCellSelectionEnabled(true);

        setupTableContextMenu(vehicleTypesTable, "types", true);

        MStudioTableUtils.applyPinHeaderRenderer(vehicleTypesTable, 0, "Pinned");
        MStudioTableUtils.applySelectionRenderers(vehicleTypesTable);
        MStudioTableUtils.setupSelectionClearOnEscape(vehicleTypesTable);
        MStudioTableUtils.setupImmediateCheckboxEdit(vehicleTypesTable);
        MStudioTableUtils.setupColumnFormatMenu(vehicleTypesTable, vehicleTypesTableModel.getFixedColumnCount());

        // The sorter converts view rows to model rows, so every action that reads selected rows
        // calls convertRowIndexToModel first.
        vehicleTypesSorter = new TableRowSorter<>(vehicleTypesTableModel);
        vehicleTypesTable.setRowSorter(vehicleTypesSorter);

        JPanel filterPanel = new JPanel();
        filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));

        DocumentListener filterListener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updateVehicleTypesFilter(); }
            @Override public void removeUpdate(DocumentEvent e) { updateVehicleTypesFilter(); }
            @Override public void changedUpdate(DocumentEvent e) { updateVehicleTypesFilter(); }
        };

        // The list passed here is the one that updateVehicleTypesFilter and syncFilterWidths later
        // read by index.
        rebuildFilterPanel(filterPanel, vehicleTypesTable, vehicleTypesTableModel, vehicleTypesColumnFilters, filterListener);

        JScrollPane scrollPane = new JScrollPane(vehicleTypesTable);
        scrollPane.setBorder(null);
        
        // Employ filterPanel as an additional header row
        // beneath the vehicleTypesTable header
        MStudioTableUtils.installFilterHeader(scrollPane, vehicleTypesTable, filterPanel, vehicleTypesColumnFilters);

        panel.add(scrollPane, BorderLayout.CENTER);

        // Listens to changes in column width  and then synchronizes the widths of the filter input fields
        vehicleTypesTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            // Resizing a column resizes its filter field to match.
            @Override public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(vehicleTypesTable, vehicleTypesColumnFilters); }
            @Override public void columnAdded(TableColumnModelEvent e) {}
            @Override public void columnRemoved(TableColumnModelEvent e) {}
            @Override public void columnMoved(TableColumnModelEvent e) {}
            @Override public void columnSelectionChanged(ListSelectionEvent e) {}
        });
        
        // Re-syncs the filter field widths after each sort
		vehicleTypesSorter.addRowSorterListener(e -> {
			if (e.getType() == RowSorterEvent.Type.SORTED) {
				// Deferred until the current event has finished, so the widths are read after the
				// table has settled from the sort.
				SwingUtilities.invokeLater(() -> syncFilterWidths(vehicleTypesTable, vehicleTypesColumnFilters));
			}
		});

		vehicleTypesTableModel.addTableModelListener(e -> {
			// A HEADER_ROW event means the column set changed, for example when an attribute
			// column is added or removed. The filter fields are rebuilt so their count matches the
			// columns again; otherwise syncFilterWidths would stop at its count check.
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
				SwingUtilities.invokeLater(() -> {
					rebuildFilterPanel(filterPanel, vehicleTypesTable, vehicleTypesTableModel,
							vehicleTypesColumnFilters, filterListener);

					// The scroll pane's column header is replaced by the table header with the
					// rebuilt filter row beneath it, so the filters stay directly under their
					// columns.
					JPanel compositeHeader = new JPanel(new BorderLayout());
					compositeHeader.add(vehicleTypesTable.getTableHeader(), BorderLayout.CENTER);
					compositeHeader.add(filterPanel, BorderLayout.SOUTH);
					scrollPane.setColumnHeaderView(compositeHeader);

					syncFilterWidths(vehicleTypesTable, vehicleTypesColumnFilters);
				});
			}
		});

        // -- Controls for adding/removing types and attributes --
        JPanel typeControls = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
        // Each button calls an action method that changes this tab's TransitManager and then
        // reloads the views that depend on types.
        JButton addTypeButton = new ButtonUtils().createActionButtonWithIcon("Add Vehicle Type", "add.svg", 24);
        addTypeButton.addActionListener(this::addVehicleTypeAction);
        JButton removeTypeButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected Type(s)", "delete.svg", 24);
        removeTypeButton.addActionListener(this::removeVehicleTypeAction);
        JButton duplicateTypeButton = new ButtonUtils().createActionButtonWithIcon("Duplicate Selected Type(s)","copy.svg", 24);
        duplicateTypeButton.addActionListener(this::duplicateVehicleTypeAction);

        JButton addAttributeButton = new ButtonUtils().createActionButtonWithIcon("Add/Edit Attribute", "add_attribute.svg", 24);
        addAttributeButton.addActionListener(this::addAttributeColumnAction);
        JButton removeAttributeButton = new ButtonUtils().createActionButtonWithIcon("Remove Attribute", "remove_attribute.svg", 24);
        removeAttributeButton.addActionListener(this::removeAttributeColumnAction);

        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        // Binds the select-pinned behaviour to this table only.
        MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, vehicleTypesTable);

        typeControls.add(addTypeButton);
        typeControls.add(duplicateTypeButton);
        typeControls.add(removeTypeButton);

        typeControls.add(addAttributeButton);
        typeControls.add(removeAttributeButton);
        typeControls.add(MStudioTableUtils.createFieldCalculatorButton(vehicleTypesTable));

        typeControls.add(selectPinnedButton);

        panel.add(typeControls, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createVehiclesPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        JPanel vehiclesTablePanel = new JPanel(new BorderLayout(5, 5));
        // Starts with an empty list. filterVehiclesTable fills the model from the layer each time
        // it runs.
        vehiclesTableModel = new VehiclesTableModel(this, new ArrayList<>(), transitManager);
        vehiclesTable = new JTable(vehiclesTableModel);
        vehiclesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		vehiclesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        vehiclesTable.setCellSelectionEnabled(true);
        setupTableContextMenu(vehiclesTable, "vehicles", false);

        // Passes the number of base columns as the fixed column count, matching how the types
        // table passes its own fixed count.
        MStudioTableUtils.setupColumnFormatMenu(vehiclesTable, VehiclesTableModel.BASE_COLUMN_NAMES.length);

		MStudioTableUtils.applyPinHeaderRenderer(vehiclesTable, 0, "Pinned");
        MStudioTableUtils.applySelectionRenderers(vehiclesTable);
        MStudioTableUtils.setupSelectionClearOnEscape(vehiclesTable);
        MStudioTableUtils.setupImmediateCheckboxEdit(vehiclesTable);

        vehiclesSorter = new TableRowSorter<>(vehiclesTableModel);
        vehiclesTable.setRowSorter(vehiclesSorter);

        JPanel filterPanel = new JPanel();
        filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));

        DocumentListener filterListener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { filterVehiclesTable(); }
            @Override public void removeUpdate(DocumentEvent e) { filterVehiclesTable(); }
            @Override public void changedUpdate(DocumentEvent e) { filterVehiclesTable(); }
        };

        rebuildFilterPanel(filterPanel, vehiclesTable, vehiclesTableModel, vehiclesColumnFilters, filterListener);

        JScrollPane scrollPane = new JScrollPane(vehiclesTable);
        scrollPane.setBorder(null);
        
        // Employ filterPanel as an additional header row
        // beneath the vehiclesTable header
        MStudioTableUtils.installFilterHeader(scrollPane, vehiclesTable, filterPanel, vehiclesColumnFilters);
        vehiclesTablePanel.add(scrollPane, BorderLayout.CENTER);

        // Needs the table and its column 2 to exist, so it runs after the table is created. It
        // runs again after every change to the types.
        setupVehicleTableEditors();

        vehiclesTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(vehiclesTable, vehiclesColumnFilters); }
            @Override public void columnAdded(TableColumnModelEvent e) {}
            @Override public void columnRemoved(TableColumnModelEvent e) {}
            @Override public void columnMoved(TableColumnModelEvent e) {}
            @Override public void columnSelectionChanged(ListSelectionEvent e) {}
        });

		vehiclesSorter.addRowSorterListener(e -> {
			if (e.getType() == RowSorterEvent.Type.SORTED) {
				SwingUtilities.invokeLater(() -> syncFilterWidths(vehiclesTable, vehiclesColumnFilters));
			}
		});

		// Unlike the types table, a header change here only resyncs the widths and does not
		// rebuild the filter fields.
		vehiclesTableModel.addTableModelListener(e -> {
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
				SwingUtilities.invokeLater(() -> {
					syncFilterWidths(vehiclesTable, vehiclesColumnFilters);
				});
			}
		});

        vehicleTypeListModel = new DefaultListModel<>();
        vehicleTypeListForVehicles = new JList<>(vehicleTypeListModel);
        vehicleTypeListForVehicles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane typeListScrollPane = new JScrollPane(vehicleTypeListForVehicles);
        // A preferred height of 0 lets the WEST slot of BorderLayout take only the 200-pixel width
        // and stretch vertically.
        typeListScrollPane.setPreferredSize(new Dimension(200, 0));
        typeListScrollPane.setBorder(BorderFactory.createTitledBorder("Filter by Type"));
        // Only settled selection changes refilter the table, so a drag across the list refilters
        // once instead of at every step.
        vehicleTypeListForVehicles.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) filterVehiclesTable(); });

        panel.add(typeListScrollPane, BorderLayout.WEST);
        panel.add(vehiclesTablePanel, BorderLayout.CENTER);

        // A second right-click listener on the vehicles table, besides the one from
        // setupTableContextMenu. The empty-menu-path check keeps this Rename menu from opening
        // over a popup that is already shown for the same press.
        vehiclesTable.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isRightMouseButton(e)) return;
                int viewRow = vehiclesTable.rowAtPoint(e.getPoint());
                // Right-clicking an unselected row selects only that row. Right-clicking inside an
                // existing selection keeps it.
                if (viewRow >= 0 && !vehiclesTable.isRowSelected(viewRow)) {
                    vehiclesTable.setRowSelectionInterval(viewRow, viewRow);
                }
                if (vehiclesTable.getSelectedRowCount() == 1 && MenuSelectionManager.defaultManager().getSelectedPath().length == 0) {
                    JPopupMenu menu = new JPopupMenu();
                    JMenuItem renameItem = new JMenuItem("Rename Vehicle");
                    renameItem.addActionListener(evt -> renameSelectedVehicle());
                    menu.add(renameItem);
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        JPanel vehicleControls = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
        JButton addVehicleButton = new ButtonUtils().createActionButtonWithIcon("Add Vehicle", "add.svg", 24);
        addVehicleButton.addActionListener(this::addVehicleAction);
        JButton removeVehicleButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected Vehicle(s)", "delete.svg", 24);
        removeVehicleButton.addActionListener(this::removeVehicleAction);
        JButton duplicateVehicleButton = new ButtonUtils().createActionButtonWithIcon("Duplicate Selected Vehicle(s)", "copy.svg", 24);
        duplicateVehicleButton.addActionListener(this::duplicateVehicleAction);
        JButton showUsageButton = new ButtonUtils().createActionButtonWithIcon("Show Usage in Lines/Routes", "add_route.svg", 24);
        showUsageButton.addActionListener(this::showVehicleUsageAction);
        JButton removeUnusedButton = new ButtonUtils().createActionButtonWithIcon("Remove all unused transit vehicles and transit vehicle types", "clean.svg", 24);
        removeUnusedButton.addActionListener(this::removeUnusedVehiclesAndTypesAction);
        JButton createMissingButton = new ButtonUtils().createActionButtonWithIcon("Check schedule/vehicle consistency and create missing vehicles", "create_missing_vehicles.svg", 24);
        createMissingButton.addActionListener(this::createMissingVehiclesAction);

        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, vehiclesTable);

        vehicleControls.add(addVehicleButton);
        vehicleControls.add(duplicateVehicleButton);
        vehicleControls.add(removeVehicleButton);
        vehicleControls.add(showUsageButton);
        vehicleControls.add(removeUnusedButton);
        vehicleControls.add(createMissingButton);
        vehicleControls.add(selectPinnedButton);

        vehiclesTablePanel.add(vehicleControls, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Collects the ids of the selected vehicles, asks the layer which lines use them, and opens
     * the transit editor on those lines. Nothing opens when no line uses them.
     */
    private void showVehicleUsageAction(ActionEvent e) {
        int[] selectedViewRows = vehiclesTable.getSelectedRows();
        if (selectedViewRows.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select one or more vehicles to find where they are used.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        Set<Id<Vehicle>> selectedVehicleIds = new HashSet<>();
        for (int viewRow : selectedViewRows) {
            int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
            // Column 1 holds the id in the vehicles model; the type actions read column 1 of the
            // types model the same way.
            selectedVehicleIds.add((Id<Vehicle>) vehiclesTableModel.getValueAt(modelRow, 1));
        }

        List<PtLine> usedInLines = transitManager.findLinesUsingVehicles(selectedVehicleIds);

        if (usedInLines.isEmpty()) {
            JOptionPane.showMessageDialog(this, "The selected vehicle(s) are not used in any transit line departures.", "No Usage Found", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (parentFrame instanceof QuavaRioGuiApp) {
            QuavaRioGuiApp app = (QuavaRioGuiApp) parentFrame;
            // The transit editor is opened with null as its first argument and only the found
            // lines.
            app.showTransitEditorDialog(null, usedInLines);
        } else {
            JOptionPane.showMessageDialog(this, "Could not open transit editor: main application window could not be found.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

	/**
	 * Every non-blank field adds one column filter, and the filters are joined with AND. For
	 * example, text in the fields over two columns keeps only rows matching both. With every field
	 * blank the filter is null and all rows show.
	 */
	private void updateVehicleTypesFilter() {
        List<RowFilter<Object, Object>> filters = new ArrayList<>();
        TableModel model = vehicleTypesTable.getModel();

        // A filter for EACH column
        for (int i = 0; i < vehicleTypesColumnFilters.size(); i++) {
            String text = vehicleTypesColumnFilters.get(i).getText();
            if (text == null || text.trim().isEmpty()) continue;
            // Filter field i sits over view column i, so it is mapped to its model column.
            int modelColumn = vehicleTypesTable.convertColumnIndexToModel(i);
            Class<?> columnClass = model.getColumnClass(modelColumn);

            // Build a filter suited to the column's type
            RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
            // buildColumnFilter may return null for text it cannot use, and such a field is then
            // ignored.
            if (columnFilter != null) filters.add(columnFilter);
        }
        vehicleTypesSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
    }

    /**
     * Besides filtering, this reloads the vehicles model from the layer on every call. That makes
     * it the refresh path after each vehicle change, and it also runs on each keystroke in a
     * filter field.
     */
    private void filterVehiclesTable() {
		List<RowFilter<Object, Object>> filters = new ArrayList<>();
		VehicleTypeWrapperForList selectedTypeWrapper = vehicleTypeListForVehicles.getSelectedValue();

		// A. Filter by the type selected in the type list
		if (selectedTypeWrapper != null && selectedTypeWrapper.type != null) {
			Id<VehicleType> typeIdToMatch = selectedTypeWrapper.type.getId();
			filters.add(new RowFilter<Object, Object>() {
				@Override
				public boolean include(Entry<?, ?> entry) {
					// Column 2 of the vehicles model holds the schedule dialog's
					// VehicleTypeWrapper. Rows are matched by type id, so a row whose wrapper or
					// type is null never passes a specific type filter.
					EditorDialogSchedule.VehicleTypeWrapper wrapper = (EditorDialogSchedule.VehicleTypeWrapper) entry
							.getValue(2);
					return wrapper != null && wrapper.type != null && wrapper.type.getId().equals(typeIdToMatch);
				}
			});
		}
		// The model is reloaded before the new row filter is set, so the filter applies to the
		// current vehicles.
		vehiclesTableModel.setVehicles(new ArrayList<>(transitManager.getVehicles().getVehicles().values()));
		
		// B. Filters for all text fields powered by our general helper
		for (int i = 0; i < vehiclesColumnFilters.size(); i++) {
			String text = vehiclesColumnFilters.get(i).getText();
			if (text == null || text.trim().isEmpty()) {
				continue;
			}

			// Filter field i sits over view column i, so it is mapped to its model column.
			int modelColumn = vehiclesTable.convertColumnIndexToModel(i);
			Class<?> columnClass = vehiclesTableModel.getColumnClass(modelColumn);
			RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
			if (columnFilter != null) {
				filters.add(columnFilter);
			}
		}

		// The type filter and the column filters must all match. An empty list removes filtering.
		vehiclesSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
	}

	private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
		return MStudioTableUtils.createNumericFilter(text, columnIndex);
	}
    
	private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model,
			List<JTextField> filtersList, DocumentListener listener) {
		MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filtersList, listener);
	}
   
    /**
     * Leaves the fields untouched when their count differs from the table's column count, as
     * happens briefly while the columns are being rebuilt.
     */
    private void syncFilterWidths(JTable table, List<JTextField> filters) {
        if (table == null || table.getColumnModel() == null || filters == null || table.getColumnCount() != filters.size()) {
            return;
        }

        final int FILTER_HEIGHT = 24; // Define a consistent height for all filter fields

        for (int i = 0; i < table.getColumnCount(); i++) {
            // Widths are read by view index, so field i follows the column currently shown at
            // position i, even after columns are moved.
            int colWidth = table.getColumnModel().getColumn(i).getWidth();
            JTextField filterField = filters.get(i);
            Dimension size = new Dimension(colWidth, FILTER_HEIGHT);

            // Apply the new dimensions
            filterField.setMinimumSize(size);
            filterField.setPreferredSize(size);
            filterField.setMaximumSize(size);
        }

        // After all children have their new size, revalidate the panel that contains them.
        if (!filters.isEmpty()) {
            // The parent of a filter field is the filterPanel itself.
            JPanel parent = (JPanel) filters.get(0).getParent();
            parent.revalidate();
            parent.repaint();
        }
    }

    /**
     * Renames the single selected type. Only after a successful rename are the types table, the
     * type list, the vehicles table and the type editor all reloaded, because every one of them
     * shows the type id.
     */
    private void renameSelectedVehicleType() {
        recordUndoState();
        int viewRow = vehicleTypesTable.getSelectedRow();
        if (viewRow == -1) return;

        int modelRow = vehicleTypesTable.convertRowIndexToModel(viewRow);
        Id<VehicleType> oldId = (Id<VehicleType>) vehicleTypesTableModel.getValueAt(modelRow, 1);

        String newIdStr = MStudioIdInput.askForId(this, "Enter new ID for vehicle type:", oldId.toString());
        // Cancelling the prompt, entering blank text, or keeping the same id ends the rename
        // without calling the layer.
        if (newIdStr == null || newIdStr.trim().isEmpty() || newIdStr.trim().equals(oldId.toString())) {
            return;
        }

        Id<VehicleType> newId = Id.createId(newIdStr.trim(), VehicleType.class);
        // A false result leaves the type unchanged and is reported as a possible id clash.
        if (transitManager.renameVehicleType(oldId, newId)) {
            refreshVehicleTypesUI();
            populateVehicleTypeListForFilter();
            filterVehiclesTable();
            setupVehicleTableEditors(); // Refresh editors to use the new type ID
        } else {
            JOptionPane.showMessageDialog(this,
                    "Failed to rename vehicle type. The new ID '" + newIdStr + "' might already exist.",
                    "Rename Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Renames the single selected vehicle. Only the vehicles table is reloaded, since no type
     * changes.
     */
    private void renameSelectedVehicle() {
        recordUndoState();
        int viewRow = vehiclesTable.getSelectedRow();
        if (viewRow == -1) return;

        int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
        Id<Vehicle> oldId = (Id<Vehicle>) vehiclesTableModel.getValueAt(modelRow, 1);

        String newIdStr = MStudioIdInput.askForId(this, "Enter new ID for vehicle:", oldId.toString());
        if (newIdStr == null || newIdStr.trim().isEmpty() || newIdStr.trim().equals(oldId.toString())) {
            return;
        }

        Id<Vehicle> newId = Id.createIdForVehicle(newIdStr.trim());
        // A false result is reported as a possible id clash, and the table is left as it was.
        if (transitManager.renameVehicle(oldId, newId)) {
            filterVehiclesTable();
        } else {
            JOptionPane.showMessageDialog(this,
                    "Failed to rename vehicle. The new ID '" + newIdStr + "' might already exist.",
                    "Rename Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * A new popup is built on every right press, so its items always reflect the current selection
     * and the cell that was clicked.
     */
    private void setupTableContextMenu(JTable table, String itemNoun, boolean isTypesTable) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isRightMouseButton(e)) return;

                int viewRow = table.rowAtPoint(e.getPoint());
                int viewColumn = table.columnAtPoint(e.getPoint());
                if (viewRow >= 0 && !table.isRowSelected(viewRow)) {
                    table.setRowSelectionInterval(viewRow, viewRow);
                }

                JPopupMenu popupMenu = new JPopupMenu();
                
                // The clicked view column is stored on the popup under "clickedColumn" before the
                // standard items are added.
                popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
                // Add standard context menu items (Copy, Paste, Select All, etc.)
                MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);
                // The separator is added only when rows are selected, splitting the standard items
                // from the row actions below.
                if (table.getSelectedRowCount() > 0) {
					popupMenu.add(new JSeparator());
				}

                // Rename option for single row selection
                if (table.getSelectedRowCount() == 1) {
                    JMenuItem renameItem = new JMenuItem("Rename " + (isTypesTable ? "Type" : "Vehicle"));
                    renameItem.addActionListener(evt -> {
                        if (isTypesTable) {
                            renameSelectedVehicleType();
                        } else {
                            renameSelectedVehicle();
                        }
                    });
                    popupMenu.add(renameItem);
                }

                // Bulk edit option for multiple row selection
                if (viewRow >= 0 && viewColumn >= 0 && table.isCellEditable(viewRow, viewColumn) && table.getSelectedRowCount() > 1) {
                    JMenuItem setValueItem = new JMenuItem("Set value for selected " + itemNoun + "...");
                    setValueItem.addActionListener(actionEvent -> {
                        String columnName = table.getColumnName(viewColumn);
                        Object newValue = null;
                        boolean comboOffered = false;

                        // Try to see if we can get a combobox from the editor
                        if (table.getCellEditor(viewRow, viewColumn) instanceof DefaultCellEditor) {
                            Component editorComponent = ((DefaultCellEditor) table.getCellEditor(viewRow, viewColumn)).getComponent();
                            if (editorComponent instanceof JComboBox) {
								JComboBox<?> sourceComboBox = (JComboBox<?>) editorComponent;
                                JComboBox<Object> dialogComboBox = new JComboBox<>();
                                for (int i = 0; i < sourceComboBox.getItemCount(); i++) {
                                    dialogComboBox.addItem(sourceComboBox.getItemAt(i));
                                }
                                comboOffered = true;
                                int result = JOptionPane.showConfirmDialog(EditorDialogTransitVehicles.this, dialogComboBox, "Select new " + columnName, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                                if (result == JOptionPane.OK_OPTION) {
									newValue = dialogComboBox.getSelectedItem();
								}
                            }
                        }

                        // If not a combobox, show text input dialog
                        if (newValue == null && !comboOffered) {
                            String input = JOptionPane.showInputDialog(EditorDialogTransitVehicles.this, "Enter new value for '" + columnName + "':", "Bulk Edit", JOptionPane.PLAIN_MESSAGE);
                            if (input != null) {
                                newValue = input;
                            }
                        }
                        
                        if (newValue != null) {
							// The snapshot is taken once before any row is written, so a single
							// undo restores the whole bulk edit.
							recordUndoState();
							// Mark the bulk edit while the values are written
							isBulkEditing = true; 
							try {
								for (int selectedViewRow : table.getSelectedRows()) {
									int modelRow = table.convertRowIndexToModel(selectedViewRow);
									// The view column is converted to its model index, so
									// reordered columns write to the clicked attribute.
									table.getModel().setValueAt(newValue, modelRow, table.convertColumnIndexToModel(viewColumn));
								}
								// Refresh only once
								if (table.getModel() instanceof VehicleTypesTableModel) {
									((VehicleTypesTableModel) table.getModel()).refreshModel();
								}
							} finally {
								// Always reset
								isBulkEditing = false; 
							}
                        }
                    });
                    popupMenu.add(setValueItem);
                }

                if (popupMenu.getComponentCount() > 0) {
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Ends an open edit first, so the editor does not stay open on rows the reload replaces.
     */
    private void refreshVehicleTypesUI() {
        if (vehicleTypesTable.isEditing()) {
            vehicleTypesTable.getCellEditor().stopCellEditing();
        }
        vehicleTypesTableModel.refreshModel();
    }

    /**
     * Rebuilds the list with "All Types" at index 0 and the types sorted by id string; for
     * example, ids bus10 and bus2 are listed as bus10 before bus2. The previous entry is
     * reselected when an equal one still exists; otherwise nothing is selected, and
     * filterVehiclesTable then applies no type filter.
     */
    private void populateVehicleTypeListForFilter() {
        VehicleTypeWrapperForList previous = vehicleTypeListForVehicles.getSelectedValue();
        vehicleTypeListModel.clear();
        vehicleTypeListModel.addElement(new VehicleTypeWrapperForList(null)); // For "All Types"
        transitManager.getVehicleTypes().values().stream()
                .sorted(Comparator.comparing(vt -> vt.getId().toString()))
                .forEach(vt -> vehicleTypeListModel.addElement(new VehicleTypeWrapperForList(vt)));
        if (previous != null) {
            vehicleTypeListForVehicles.setSelectedValue(previous, false);
        }
    }

    private void setupVehicleTableEditors() {
        // Builds a new combo editor listing the current types sorted by id. A single null-type
        // entry is added when the layer has no types, so the editor is never empty.
        TableColumn typeColumn = vehiclesTable.getColumnModel().getColumn(2);
        JComboBox<EditorDialogSchedule.VehicleTypeWrapper> editorComboBox = new JComboBox<>();
        transitManager.getVehicleTypes().values().stream()
           .sorted(Comparator.comparing(vt -> vt.getId().toString()))
           .forEach(vt -> editorComboBox.addItem(new EditorDialogSchedule.VehicleTypeWrapper(vt)));
        if (editorComboBox.getItemCount() == 0) {
            editorComboBox.addItem(new EditorDialogSchedule.VehicleTypeWrapper(null));
        }
        typeColumn.setCellEditor(new DefaultCellEditor(editorComboBox));
    }

    /**
     * Asks for the new type's fields with defaults filled in, validates all input, and only then
     * creates the type. After success it reloads the type views and selects the new type in the
     * list, which filters the vehicles table to that type.
     */
    private void addVehicleTypeAction(ActionEvent e) {
        recordUndoState();
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        JTextField idField = new JTextField(transitManager.suggestNextVehicleTypeId("pt"));
        MStudioIdInput.restrictToValidId(idField);
        JTextField modeField = new JTextField("pt");

        JTextField seatsField = new JTextField("50");
        JTextField standingField = new JTextField("30");
        JTextField lengthField = new JTextField("7.5");
        JTextField maxVelocityField = new JTextField("27.7778"); 
        JTextField accessTimeField = new JTextField("1.0");
        JTextField egressTimeField = new JTextField("1.0");
        JTextField pceField = new JTextField("1.0");

        panel.add(new JLabel("Type ID:"));
        panel.add(idField);
        panel.add(new JLabel("Network Mode:"));
        panel.add(modeField);
        panel.add(new JLabel("Seats:"));
        panel.add(seatsField);
        panel.add(new JLabel("Standing Room:"));
        panel.add(standingField);
        panel.add(new JLabel("Length (m):"));
        panel.add(lengthField);
        panel.add(new JLabel("Max Velocity (m/s):"));
        panel.add(maxVelocityField);
        panel.add(new JLabel("Access Time (s):"));
        panel.add(accessTimeField);
        panel.add(new JLabel("Egress Time (s):"));
        panel.add(egressTimeField);
        panel.add(new JLabel("Passenger Car Equiv. (PCE):"));
        panel.add(pceField);

        int result = JOptionPane.showConfirmDialog(this, panel, "Add Vehicle Type", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            try {
                Id<VehicleType> typeId = Id.createId(idField.getText().trim(), VehicleType.class);
                // The id is built from the trimmed text, so input made only of spaces gives an
                // empty id and is rejected here.
                if (typeId.toString().isEmpty()) {
                     JOptionPane.showMessageDialog(this, "Type ID cannot be empty.", "Input Error", JOptionPane.ERROR_MESSAGE);
                     return;
                }
                
                // The mode and numbers are checked before the type is created, so invalid input
                // adds nothing to the layer.
                String networkMode = modeField.getText().trim();
                if (networkMode.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "Network Mode cannot be empty.", "Input Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Seats and standing room must be whole numbers; for example, "50.5" makes
                // Integer.parseInt throw. The NumberFormatException is caught below before
                // anything has been added.
                int seats = Integer.parseInt(seatsField.getText().trim());
                int standing = Integer.parseInt(standingField.getText().trim());
                double length = Double.parseDouble(lengthField.getText().trim());
                double maxVelocity = Double.parseDouble(maxVelocityField.getText().trim());
                double accessTime = Double.parseDouble(accessTimeField.getText().trim());
                double egressTime = Double.parseDouble(egressTimeField.getText().trim());
                double pce = Double.parseDouble(pceField.getText().trim());
                // A null result means the layer did not add the type, which the message reports as
                // a possible duplicate.
                VehicleType newType = transitManager.addVehicleType(typeId);
                if (newType != null) {
                    newType.setNetworkMode(networkMode);
                    newType.getVehicleCapacity().setSeats(seats);
                    newType.getVehicleCapacity().setStandingRoom(standing);
                    
                    newType.setLength(length);
                    newType.setMaxVelocity(maxVelocity);
                    MStudioVehicleUtils.setAccessTime(newType, accessTime);
                    MStudioVehicleUtils.setEgressTime(newType, egressTime);
                    newType.setPCE(pce);

                    refreshVehicleTypesUI();
                    populateVehicleTypeListForFilter();
                    setupVehicleTableEditors();

                    // The list was just rebuilt with new wrappers, so the entry is found by type
                    // id. Selecting it with scrolling fires the vehicles filter.
                    for (int i = 0; i < vehicleTypeListModel.getSize(); i++) {
                        if (vehicleTypeListModel.getElementAt(i).type != null && vehicleTypeListModel.getElementAt(i).type.getId().equals(newType.getId())) {
                            vehicleTypeListForVehicles.setSelectedValue(vehicleTypeListModel.getElementAt(i), true);
                            break;
                        }
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "Failed to add vehicle type (it might already exist).", "Error", JOptionPane.ERROR_MESSAGE);
                }
            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(this, "Invalid number format for one of the properties.", "Input Error", JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                 JOptionPane.showMessageDialog(this, "Error adding vehicle type: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Splits the selected types into free ones and ones still used by vehicles. The used ones are
     * only reported. For example, with 3 types selected and one in use, the warning lists that one
     * and the prompt asks to delete 2.
     */
    private void removeVehicleTypeAction(ActionEvent e) {
        int[] selectedRowsInView = vehicleTypesTable.getSelectedRows();
        if (selectedRowsInView.length > 0) {
            
            List<Id<VehicleType>> typesToRemove = new ArrayList<>();
            List<Id<VehicleType>> typesInUse = new ArrayList<>();

            for (int viewRow : selectedRowsInView) {
                int modelRow = vehicleTypesTable.convertRowIndexToModel(viewRow);
                Id<VehicleType> typeId = (Id<VehicleType>) vehicleTypesTableModel.getValueAt(modelRow, 1);
                
                if (transitManager.getVehiclesOfType(typeId).isEmpty()) {
                    typesToRemove.add(typeId);
                } else {
                    typesInUse.add(typeId);
                }
            }

            // Inform user
            if (!typesInUse.isEmpty()) {
                StringBuilder sb = new StringBuilder("<html>The following vehicle type(s) are in use and cannot be removed:<br><ul>");
                for (Id<VehicleType> typeId : typesInUse) {
                    sb.append("<li>").append(typeId).append("</li>");
                }
                sb.append("</ul></html>");
                JOptionPane.showMessageDialog(this, sb.toString(), "Removal Blocked", JOptionPane.WARNING_MESSAGE);
            }

            if (typesToRemove.isEmpty()) {
				return;
			}
            
            String confirmationMessage;
            if (typesToRemove.size() == 1) {
                confirmationMessage = "Delete vehicle type '" + typesToRemove.get(0) + "'?";
            } else {
                confirmationMessage = "Delete " + typesToRemove.size() + " selected vehicle type(s)?";
            }

            int confirm = JOptionPane.showConfirmDialog(this, confirmationMessage, "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm == JOptionPane.YES_OPTION) {
				// After the dialog is confirmed, record the undo state.
				recordUndoState(); 
                // Every id in typesToRemove was checked above to have no vehicles.
                for (Id<VehicleType> typeId : typesToRemove) {
                    transitManager.removeVehicleType(typeId);
                }
                refreshVehicleTypesUI();
                populateVehicleTypeListForFilter();
                filterVehiclesTable();
                setupVehicleTableEditors();
            }
        } else {
            JOptionPane.showMessageDialog(this, "Please select at least one vehicle type to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * A name that already exists as a column is rejected before the model is changed.
     */
    private void addAttributeColumnAction(ActionEvent e) {
		//Record the current state before adding the attribute column.
        recordUndoState();

        DialogNewAttribute.Result input = DialogNewAttribute.show(this, "Add Attribute Column", List.of(), k -> null, false);
        if (input != null) {
                if (vehicleTypesTableModel.hasColumn(input.name())) {
                    JOptionPane.showMessageDialog(this, "A column with this name already exists.", "Duplicate Column", JOptionPane.ERROR_MESSAGE);
                return;
                }
                vehicleTypesTableModel.addAttributeColumn(input.name(), input.type().javaClass());
        }
    }

    private void removeAttributeColumnAction(ActionEvent e) {
		recordUndoState();
        // Only attribute columns added at run time are offered; the fixed columns cannot be
        // removed here.
        List<String> dynamicColumns = vehicleTypesTableModel.getDynamicAttributeColumns();
        if (dynamicColumns.isEmpty()) {
            JOptionPane.showMessageDialog(this, "There are no custom attribute columns to remove.", "No Attributes", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        JComboBox<String> columnChooser = new JComboBox<>(dynamicColumns.toArray(new String[0]));
        int result = JOptionPane.showConfirmDialog(this, columnChooser, "Select Attribute to Remove", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
            String selectedAttribute = (String) columnChooser.getSelectedItem();
            if (selectedAttribute != null) {
                int confirmDelete = JOptionPane.showConfirmDialog(this,
                        "Are you sure you want to remove the attribute column '" + selectedAttribute + "'?\nThis will delete the attribute from all vehicle types.",
                        "Confirm Removal", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // A second confirmation is required, since the column's values go away from every
                // type.
                if (confirmDelete == JOptionPane.YES_OPTION) {
                    vehicleTypesTableModel.removeAttributeColumn(selectedAttribute);
                }
            }
        }
    }

    /**
     * Needs a specific type selected in the list; "All Types" wraps null and leads to the warning.
     * The suggested id is derived from the selected type's id.
     */
    private void addVehicleAction(ActionEvent e) {
		recordUndoState();
        VehicleTypeWrapperForList selectedTypeWrapper = vehicleTypeListForVehicles.getSelectedValue();
        if (selectedTypeWrapper != null && selectedTypeWrapper.type != null) {
            VehicleType selectedType = selectedTypeWrapper.type;
            String vehicleIdStr = MStudioIdInput.askForId(this, "Enter ID for new vehicle of type '" + selectedType.getId() + "':", transitManager.suggestNextVehicleId(selectedType.getId().toString()));
            if (vehicleIdStr != null && !vehicleIdStr.trim().isEmpty()) {
                Id<Vehicle> vehicleId = Id.createIdForVehicle(vehicleIdStr.trim());
                // A null result means the vehicle was not added, which the message reports as a
                // possible duplicate.
                if (transitManager.addVehicle(vehicleId, selectedType.getId()) != null) {
                    filterVehiclesTable();
                } else {
                    JOptionPane.showMessageDialog(this, "Failed to add vehicle (it might already exist).", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "Please select a Vehicle Type from the list on the left before adding a vehicle.", "Select Type", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void duplicateVehicleTypeAction(ActionEvent e) {
        recordUndoState();
        int[] selectedRowsInView = vehicleTypesTable.getSelectedRows();
        if (selectedRowsInView.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select at least one vehicle type to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // All ids are read before duplicating, because duplicating changes the rows and would
        // shift later index lookups.
        List<Id<VehicleType>> typesToDuplicate = new ArrayList<>();
        for (int viewRow : selectedRowsInView) {
            int modelRow = vehicleTypesTable.convertRowIndexToModel(viewRow);
            Id<VehicleType> typeId = (Id<VehicleType>) vehicleTypesTableModel.getValueAt(modelRow, 1);
            typesToDuplicate.add(typeId);
        }

        for (Id<VehicleType> typeId : typesToDuplicate) {
            transitManager.duplicateVehicleType(typeId);
        }

        refreshVehicleTypesUI();
        populateVehicleTypeListForFilter();
        setupVehicleTableEditors();
        // The message reports the number of types selected.
        JOptionPane.showMessageDialog(this, typesToDuplicate.size() + " vehicle type(s) duplicated.", "Duplication Complete", JOptionPane.INFORMATION_MESSAGE);
    }

    private void duplicateVehicleAction(ActionEvent e) {
        recordUndoState();
        int[] selectedRowsInView = vehiclesTable.getSelectedRows();
        if (selectedRowsInView.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select at least one vehicle to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Ids are collected first for the same reason as for types: the table rows change once
        // duplication starts.
        List<Id<Vehicle>> vehiclesToDuplicate = new ArrayList<>();
        for (int viewRow : selectedRowsInView) {
            int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
            vehiclesToDuplicate.add((Id<Vehicle>) vehiclesTableModel.getValueAt(modelRow, 1));
        }

        for (Id<Vehicle> vehicleId : vehiclesToDuplicate) {
            transitManager.duplicateVehicle(vehicleId);
        }

        filterVehiclesTable();
        JOptionPane.showMessageDialog(this, vehiclesToDuplicate.size() + " vehicle(s) duplicated.", "Duplication Complete", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Open editors are committed first, so values still being typed reach the model before the
     * cleanup decides what is unused.
     */
    private void removeUnusedVehiclesAndTypesAction(ActionEvent e) {
		if (vehiclesTable.isEditing()) vehiclesTable.getCellEditor().stopCellEditing();
		if (vehicleTypesTable.isEditing()) vehicleTypesTable.getCellEditor().stopCellEditing();

		int confirm = JOptionPane.showConfirmDialog(this,
				"Are you sure you want to remove all transit vehicles and vehicle types that are not currently assigned to any departures?",
				"Confirm Cleanup", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

		if (confirm == JOptionPane.YES_OPTION) {
			recordUndoState();
			// The layer returns a summary text, which is shown once the tables are reloaded.
			String result = transitManager.removeUnusedVehiclesAndTypes();
			refreshVehicleTypesUI();
			populateVehicleTypeListForFilter();
			filterVehiclesTable();
			setupVehicleTableEditors();
			JOptionPane.showMessageDialog(this, result, "Cleanup Complete", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Counts the departures whose vehicles are missing and creates the missing vehicles only after
	 * confirmation.
	 */
	private void createMissingVehiclesAction(@SuppressWarnings("unused") ActionEvent e) {
		if (vehiclesTable.isEditing()) vehiclesTable.getCellEditor().stopCellEditing();
		if (vehicleTypesTable.isEditing()) vehicleTypesTable.getCellEditor().stopCellEditing();

		int missingCount = transitManager.countMissingVehicles();
		if (missingCount == 0) {
			JOptionPane.showMessageDialog(this,
					"The schedule and vehicles are consistent.\nNo departures reference missing vehicles.",
					"Consistency Check", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		int confirm = JOptionPane.showConfirmDialog(this,
				missingCount + " departure vehicle(s) referenced in the schedule do not exist in the vehicles "
						+ "container.\n\nCreate the missing vehicles now (and default vehicle types where needed)?",
				"Create Missing Vehicles", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (confirm != JOptionPane.YES_OPTION) return;

		// Unlike the other actions, the undo entry is recorded after the change, from the lists of
		// created vehicles and types. recordUndoState is not called, so the unsaved flag is set
		// directly.
		TransitManager.CreateMissingResult result = transitManager.createMissingVehicles();
		// Count the creation as an unsaved edit and record it for undo.
		hasUnsavedChanges = true;
		if (parentFrame instanceof QuavaRioGuiApp) {
			QuavaRioGuiApp app = (QuavaRioGuiApp) parentFrame;
			if (app.getUndoRedoManager() != null) {
				app.getUndoRedoManager().recordMissingVehiclesCreation(result.createdVehicles, result.createdTypes, transitManager);
			}
		}

		refreshVehicleTypesUI();
		populateVehicleTypeListForFilter();
		filterVehiclesTable();
		setupVehicleTableEditors();
		JOptionPane.showMessageDialog(this, result.summary(), "Consistency Check Complete", JOptionPane.INFORMATION_MESSAGE);
	}
    
    /**
     * Removes the selected vehicles on a background thread while a modal wait dialog blocks the
     * window. Vehicles still assigned to departures are kept and then reported.
     */
    private void removeVehicleAction(ActionEvent e) {
        // Commit a pending cell edit before removing.
        if (vehiclesTable.isEditing()) vehiclesTable.getCellEditor().stopCellEditing();

        int[] selectedRowsInView = vehiclesTable.getSelectedRows();
        if (selectedRowsInView.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select at least one vehicle to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        String confirmationMessage =
                "Delete " + selectedRowsInView.length + " selected vehicle(s)?\n" +
                "(Vehicles currently assigned to a departure will be skipped.)";
        int confirm = JOptionPane.showConfirmDialog(this, confirmationMessage, "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) return;

		recordUndoState();

        // The dialog is modal, so setVisible at the end blocks until done() disposes it. The
        // worker is started first, and done() is run from the event queue that the modal dialog
        // keeps processing.
        final JDialog waitDialog = new JDialog(EditorDialogTransitVehicles.this, "Deleting Vehicles", true);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(new Dimension(300, 20));
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        panel.add(new JLabel("Processing deletion, please wait..."), BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        waitDialog.add(panel);
        waitDialog.pack();
        waitDialog.setLocationRelativeTo(this);
        waitDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        waitDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // A set, so a vehicle appears only once even if it were read twice.
        final Set<Id<Vehicle>> vehiclesToRemove = new HashSet<>();
        // Row indexes are converted on the event thread before the worker starts, against the
        // sorter as it stands now. Out-of-range model rows are skipped rather than thrown on.
        for (int viewRow : selectedRowsInView) {
            int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
            if (modelRow >= 0 && modelRow < vehiclesTableModel.getRowCount()) {
                vehiclesToRemove.add((Id<Vehicle>) vehiclesTableModel.getValueAt(modelRow, 1));
            }
        }

        SwingWorker<Set<Id<Vehicle>>, Void> worker = new SwingWorker<>() {
            @Override
            protected Set<Id<Vehicle>> doInBackground() throws Exception {
                // The layer returns the ids it kept because they are still in use.
                return transitManager.removeVehicles(vehiclesToRemove);
            }

            @Override
            protected void done() {
                // Disposing the dialog first ends the modal wait that began at setVisible.
                waitDialog.dispose();
                try {
                    Set<Id<Vehicle>> vehiclesInUse = get();
                    filterVehiclesTable();

                    if (!vehiclesInUse.isEmpty()) {
                        // For example, with 12 rows selected and 3 vehicles in use, the report
                        // says 9 were deleted.
                        int deletedCount = selectedRowsInView.length - vehiclesInUse.size();
                        StringBuilder sb = new StringBuilder("<html>" + deletedCount + " vehicles were deleted.<br><br>");
                        sb.append("The following ").append(vehiclesInUse.size()).append(" vehicle(s) could not be removed because they are assigned to a transit line:<ul>");
                        // At most 10 ids are listed. For example, with 13 in use, 10 are listed
                        // followed by "...and 3 more."
                        int count = 0;
                        for (Id<Vehicle> id : vehiclesInUse) {
                            if (count++ >= 10) {
								break;
							}
                            sb.append("<li>").append(id).append("</li>");
                        }
                        if (vehiclesInUse.size() > 10) {
							sb.append("<li>...and ").append(vehiclesInUse.size() - 10).append(" more.</li>");
						}
                        sb.append("</ul></html>");
                        JOptionPane.showMessageDialog(EditorDialogTransitVehicles.this, sb.toString(), "Deletion Report", JOptionPane.WARNING_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(EditorDialogTransitVehicles.this,
                            selectedRowsInView.length + " vehicles were successfully deleted.", "Deletion Complete", JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(EditorDialogTransitVehicles.this, "An error occurred during deletion: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        worker.execute();
        // Blocks here until done() closes the wait dialog.
        waitDialog.setVisible(true);
    }
	}
}
