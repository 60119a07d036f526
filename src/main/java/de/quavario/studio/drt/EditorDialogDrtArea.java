/*
 * Provides a window for viewing and editing DRT area polygons, with one table per DRT area layer,
 * per-column text filters, pin checkboxes mirrored into the map selection, attribute add, remove
 * and edit, deletion, and zoom to selection. Each LayerTab builds a DrtTableModel over its layer's
 * polygons. The model keeps a snapshot of rows and attribute columns that refresh() rebuilds, and
 * it writes edits straight into polygon attribute maps after recording undo state. The window
 * listens for data changes so external edits refresh every table, and it keeps an undo mark: Apply
 * moves the mark forward, while closing with unsaved changes can revert to it.
 */
package de.quavario.studio.drt;

import de.quavario.studio.ButtonUtils;
import de.quavario.studio.DialogNewAttribute;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.drt.DrtAreaManager.DrtPolygon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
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
import javax.swing.table.TableRowSorter;

/**
 * Registered as a data change listener in the constructor and unregistered only in dispose(), so
 * every route that closes the window has to end in dispose().
 */
public class EditorDialogDrtArea extends JFrame implements QuavaRioGuiApp.DataChangeListener {

	private static final long serialVersionUID = 1L;
	final QuavaRioPanel networkPanel;

    // --- UI Panels ---
    private final JTabbedPane layerTabs = new JTabbedPane();
    /**
     * Filled in the same loop and order as layerTabs, so index i here is tab index i there;
     * showLayer and getShownLayer rely on that correspondence.
     */
    private final java.util.List<LayerTab> tabs = new ArrayList<>(); // All layer tabs
	
    /**
     * The undo position that a discard reverts to. It is set on open and moved by Apply, and
     * external data changes move it only while nothing is unsaved.
     */
    private Object initialUndoMark;
    /**
     * While true, DrtTableModel.setValueAt skips its per-cell undo record because the caller has
     * already recorded all affected polygons in one step. It is set by the bulk "Set value" menu
     * item and by the field calculator hooks.
     */
    public boolean isBulkEditing = false;

    // 状态拦截变量
    private boolean hasUnsavedChanges = false;
    /**
     * True only while onDataChanged runs, so table model events raised by that refresh are not
     * taken for user edits and do not set hasUnsavedChanges.
     */
    private boolean isExternalRefresh = false;

    public EditorDialogDrtArea(JFrame parent, QuavaRioPanel networkPanel) {
        super("DRT Area Editor");
        this.networkPanel = networkPanel;
        // Paired with removeDataChangeListener in dispose(); without that the app would keep
        // calling onDataChanged on a closed window.
        networkPanel.getAppReference().addDataChangeListener(this);
        // Captured before any edit, so a discard can undo everything done in this window.
        this.initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();

        setSize(1000, 700);
		this.setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // --- Create a tab for each DRT Area layer ---
        for (DrtAreaManager drtAreaLayer : Layer.inTabOrder(networkPanel.getDrtAreaLayers())) {
            LayerTab tab = new LayerTab(drtAreaLayer);
            tabs.add(tab);
            layerTabs.addTab(drtAreaLayer.getDisplayName(), tab);
        }

        // --- Smart display logic (differentiated display) ---
        if (tabs.size() == 1) {
            add(tabs.get(0), BorderLayout.CENTER);        // Single layer: display directly to avoid nesting
        } else {
            add(layerTabs, BorderLayout.CENTER);           // Multiple layers: display as tabs
        }
        
   // 1. Add Bottom Buttons (Cancel, Apply, OK)
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancelAndRestore());
        bottomPanel.add(cancelButton);

        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(e -> applyChanges());
        bottomPanel.add(applyButton);

        JButton okButton = new JButton("OK");
        // OK only closes. Edits are already written to the polygons and stay in place, and the
        // undo mark is not moved.
        okButton.addActionListener(e -> dispose());
        bottomPanel.add(okButton);

        add(bottomPanel, BorderLayout.SOUTH);

        // 2. 拦截关闭事件，并与 Undo 栈联动
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelAndRestore();
            }
        });

        // --- 强制在初始图层中，把存活的多边形打钩 ---
        Set<DrtAreaManager.DrtPolygon> selected = networkPanel.getSelectionModel().getSelectedDrtAreas();
        // Each LayerTab has already pinned its share of the global selection in its constructor;
        // this call also switches the tabbed pane to the first layer holding a selected polygon.
        if (!selected.isEmpty()) {
            setSelectedDrtAreas(selected);
        }

        UIUtils.addCloseOnWShortcut(this);
    }
    
    /**
     * Edits are live in the polygons as soon as they are made, so Apply only commits any open cell
     * editor and makes the current undo position the new revert point.
     */
    private void applyChanges() {
        // 1. 强行关闭表格正在编辑的输入框状态
        for (LayerTab tab : tabs) {
            if (tab.table.isEditing()) {
                // Stopping the editor pushes the typed value through setValueAt now, so it is part
                // of the state the new mark captures.
                tab.table.getCellEditor().stopCellEditing();
            }
        }
        // 2. 重置未保存标记
        this.hasUnsavedChanges = false;
        // 3. 更新恢复标杆到当前最新状态
        this.initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
    }

   /**
    * Both the Cancel button and the window close arrive here. Without unsaved changes the window
    * closes at once; otherwise the user picks between aborting the close, applying then closing,
    * or discarding.
    */
   private void cancelAndRestore() {
        if (!hasUnsavedChanges) {
            dispose();
            return;
        }
        MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);
        if (decision == MStudioTableUtils.CloseDecision.CANCEL) {
            return;
        } else if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
            applyChanges();
            dispose();
        } else {
            // 丢弃改动
            networkPanel.getAppReference().getUndoRedoManager().revertToMark(this.initialUndoMark);
            networkPanel.getSelectionModel().clearSelection();
            networkPanel.onDataChanged();
            networkPanel.getAppReference().rebuildLayerControls();
            networkPanel.repaint();
            dispose();
        }
    }
    
    /**
     * Every closing route (OK, save and close, discard, close without changes) reaches this
     * override, which detaches the listener before the frame is released.
     */
    @Override
    public void dispose() {
        networkPanel.getAppReference().removeDataChangeListener(this);
        super.dispose();
    }
	
	/** Focus the tab for a specific layer. */
	public void showLayer(DrtAreaManager drtAreaLayer) {
		// Tabs are matched by identity (==), and a layer without a tab leaves the shown tab
		// unchanged.
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).drtAreaManager == drtAreaLayer) {
				if (tabs.size() > 1)             // in single-layer mode there is no tab
					layerTabs.setSelectedIndex(i);
				return;
			}
		}
	}
	
	/** The layer whose tab is currently shown, or {@code null}. */
	public DrtAreaManager getShownLayer() {
		if (tabs.isEmpty())
			return null;
		// In multi-tab mode the selected tab index maps straight into tabs because both were
		// filled in the same order.
		return tabs.size() > 1 ? tabs.get(layerTabs.getSelectedIndex()).drtAreaManager : tabs.get(0).drtAreaManager;
	}

    // ================== Core Interfaces ==================

    /**
     * Set the selected DRT areas in this dialog with a direct object reference.
     * @param selectedPolygons A set of DrtPolygon objects that were selected in the QuavaRioPanel.
     */
	public void setSelectedDrtAreas(Set<DrtPolygon> selectedPolygons) {
		// Splits the incoming set by owning layer via holds(), so each tab receives only its own
		// polygons; a null set clears the pins of every tab. For example, with tabs in order B, A
		// and selected polygons only in A, tab B is cleared, A is pinned, and A becomes
		// firstMatch.
		LayerTab firstMatch = null;
		for (LayerTab tab : tabs) {
			Set<DrtPolygon> own = new HashSet<>();
			if (selectedPolygons != null)
				for (DrtPolygon p : selectedPolygons)
					if (tab.drtAreaManager.holds(p))
						own.add(p);
			
			tab.setSelectedDrtAreas(own);
			if (firstMatch == null && !own.isEmpty())
				firstMatch = tab;
		}
		
		// Switching tabs only makes sense when the tabbed pane is the shown component.
		if (firstMatch != null && tabs.size() > 1)
			layerTabs.setSelectedIndex(tabs.indexOf(firstMatch));
	}

	/**
	 * Refreshes every table from its layer. The undo mark follows external changes only while no
	 * edit is pending, so a later discard does not roll back work done outside the window; once
	 * edits are pending, the mark stays where they began.
	 */
	@Override
	public void onDataChanged() {
        isExternalRefresh = true;
        try {
            if (!hasUnsavedChanges) {
                this.initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
            }
            for (LayerTab tab : tabs) {
                if (tab.tableModel != null) tab.tableModel.refresh();
            }
        } finally {
            isExternalRefresh = false;
        }
    }

    // ================== Tab Panel ==================
    
    class LayerTab extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Layer backing this tab; showLayer compares it by identity, and selection sets are
		 * filtered with its holds() method.
		 */
		final DrtAreaManager drtAreaManager;
        private JTable table;
        private DrtTableModel tableModel;
        private TableRowSorter<DrtTableModel> sorter;

        /**
         * One text field per table column in view order, rebuilt when the column set changes;
         * updateFilter and syncFilterWidths rely on field i matching view column i.
         */
        private final java.util.List<JTextField> columnFilters = new ArrayList<>();
        /**
         * Pinned polygons of this tab, kept as objects rather than row indices so pins survive
         * sorting, filtering and refresh(). The set backs the checkbox column and is mirrored into
         * the map selection.
         */
        private final Set<DrtPolygon> highlightedDrtPolygons = new HashSet<>();

        LayerTab(DrtAreaManager drtAreaManager) {
            super(new BorderLayout());
            this.drtAreaManager = drtAreaManager;

            // Must run before the listener below, because createMainPanel creates tableModel,
            // table and sorter.
            JPanel mainPanel = createMainPanel();
            add(mainPanel, BorderLayout.CENTER);

            tableModel.addTableModelListener(e -> {
                // Any model event outside an external refresh counts as an edit. That includes pin
                // checkbox toggles, cell writes and the refresh() calls made by add attribute,
                // remove attribute and delete; only DELETE-type events are excluded.
                if (!isExternalRefresh && e.getType() != TableModelEvent.DELETE) {
                    hasUnsavedChanges = true;
                }
            });

            // 初始化时，检查全局存活的选中对象，打开面板自动勾选
            Set<DrtPolygon> globalSelected = networkPanel.getSelectionModel().getSelectedDrtAreas();
            // Pins this layer's part of the global map selection when the window opens.
            if (!globalSelected.isEmpty()) {
                Set<DrtPolygon> own = new HashSet<>();
                for (DrtPolygon p : globalSelected) {
                    if (drtAreaManager.holds(p)) own.add(p);
                }
                setSelectedDrtAreas(own);
            }
        }
        
		/**
		 * Replaces the pins with the given set. When that set is non-empty, the pin column is
		 * sorted descending so pinned rows move to the top; an empty or null set clears pins but
		 * keeps the current sort.
		 */
		void setSelectedDrtAreas(Set<DrtPolygon> selectedPolygons) {
			this.highlightedDrtPolygons.clear();
			if (selectedPolygons != null && !selectedPolygons.isEmpty()) {
				this.highlightedDrtPolygons.addAll(selectedPolygons);
				
				// The pin column holds Booleans, which compare false before true, so descending
				// order puts checked rows first.
				sorter.setSortKeys(List.of(new RowSorter.SortKey(DrtTableModel.COL_SELECTED, SortOrder.DESCENDING)));
				sorter.sort();
			}

            if (table != null) table.repaint();
        }

        private JPanel createMainPanel() {
            JPanel panel = new JPanel(new BorderLayout(5, 5));

            // The model comes first because the table, the header renderer, the format menu and
            // the sorter are all built on it.
            tableModel = new DrtTableModel(this, drtAreaManager);
            table = new JTable(tableModel);
            // Columns keep their own widths and the table scrolls horizontally instead;
            // syncFilterWidths copies these widths onto the filter fields.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            table.setCellSelectionEnabled(true);

            MStudioTableUtils.applyPinHeaderRenderer(table, DrtTableModel.COL_SELECTED, "Pinned");
            addRightClickContextMenu(table);
            // setColumnClass ignores the four base columns, so only attribute columns can change
            // format.
            MStudioTableUtils.setupColumnFormatMenu(table, DrtTableModel.BASE_COLUMN_NAMES.length);

            sorter = new TableRowSorter<>(tableModel);
            table.setRowSorter(sorter);
            MStudioTableUtils.applySelectionRenderers(table);
            MStudioTableUtils.setupSelectionClearOnEscape(table);
            MStudioTableUtils.setupImmediateCheckboxEdit(table);

            JPanel filterPanel = new JPanel();
            filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));

            // Every change in any filter field rebuilds the complete row filter from all fields.
            DocumentListener filterListener = new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { updateFilter(); }
                public void removeUpdate(DocumentEvent e) { updateFilter(); }
                public void changedUpdate(DocumentEvent e) { updateFilter(); }
            };

            rebuildFilterPanel(filterPanel, table, tableModel, columnFilters, filterListener);

            JScrollPane scrollPane = new JScrollPane(table);
            scrollPane.setBorder(null);
            MStudioTableUtils.installFilterHeader(scrollPane, table, filterPanel, columnFilters);
            panel.add(scrollPane, BorderLayout.CENTER);

            table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                // A margin change is a column resize, after which each filter field is resized to
                // match its column.
                public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(table, columnFilters); }
                public void columnAdded(TableColumnModelEvent e) {}
                public void columnRemoved(TableColumnModelEvent e) {}
                public void columnMoved(TableColumnModelEvent e) {}
                public void columnSelectionChanged(ListSelectionEvent e) {}
            });
            // After each sort the widths are synced later on the event thread; this is skipped
            // while the table has no rows.
            sorter.addRowSorterListener(e -> {
				if (e.getType() == RowSorterEvent.Type.SORTED && table.getRowCount() > 0)
					SwingUtilities.invokeLater(() -> syncFilterWidths(table, columnFilters));
			});
            tableModel.addTableModelListener(e -> {
				// fireTableStructureChanged sends an UPDATE with HEADER_ROW, meaning attribute
				// columns were added, removed or retyped. The filter fields are rebuilt for the
				// new column count, deferred so the table has rebuilt its columns first.
				if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					SwingUtilities.invokeLater(() -> {
						rebuildFilterPanel(filterPanel, table, tableModel, columnFilters, filterListener);
						syncFilterWidths(table, columnFilters);
					});
				}
			});

            JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(0);
            final int btnSize = 24;
            JButton addAttrButton = new ButtonUtils().createActionButtonWithIcon("Add Attribute", "add_attribute.svg", btnSize);
            addAttrButton.addActionListener(e -> addAttributeAction());
            JButton removeAttrButton = new ButtonUtils().createActionButtonWithIcon("Remove Attribute", "remove_attribute.svg", btnSize);
            removeAttrButton.addActionListener(e -> removeAttributeAction());
            JButton deleteButton = new ButtonUtils().createActionButtonWithIcon("Delete Selected", "delete.svg", btnSize);
            deleteButton.addActionListener(e -> deleteSelectedAction());
            JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", btnSize);
            showOnMapButton.addActionListener(e -> showOnMapAction());
            JButton selectPinnedBtn = MStudioTableUtils.createSelectPinnedButton();
            MStudioTableUtils.bindSelectPinnedButton(selectPinnedBtn, table);
            
            buttonPanel.add(addAttrButton);
            buttonPanel.add(removeAttrButton);
            buttonPanel.add(MStudioTableUtils.createFieldCalculatorButton(table));
            buttonPanel.add(deleteButton);
            buttonPanel.add(showOnMapButton);
            buttonPanel.add(selectPinnedBtn);
            panel.add(buttonPanel, BorderLayout.SOUTH);

            return panel;
        }

		private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, java.util.List<JTextField> filters, DocumentListener listener) {
			MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
        }

		/**
		 * Returns early when the field count differs from the column count, as happens between a
		 * structure change and the deferred rebuild. Otherwise it pins each field to its column
		 * width at a fixed height through minimum, preferred and maximum size, so a 120 px column
		 * gets a 120×24 field that the layout cannot stretch.
		 */
		private void syncFilterWidths(JTable table, java.util.List<JTextField> filters) {
			if (table == null || table.getColumnModel() == null || filters == null || table.getColumnCount() != filters.size()) {
				return;
			}
			int filterHeight = 24;
			for (int i = 0; i < table.getColumnCount(); i++) {
				int colWidth = table.getColumnModel().getColumn(i).getWidth();
				JTextField filterField = filters.get(i);
				Dimension size = new Dimension(colWidth, filterHeight);
				filterField.setMinimumSize(size);
				filterField.setPreferredSize(size);
				filterField.setMaximumSize(size);
			}
			if (!filters.isEmpty()) {
				// All filter fields share the one filter panel, so revalidating the first field's
				// parent re-lays them all out.
				JPanel parent = (JPanel) filters.get(0).getParent();
				parent.revalidate();
				parent.repaint();
			}
        }
        
        private void addRightClickContextMenu(JTable table) {
            table.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (!SwingUtilities.isRightMouseButton(e)) return;

					int row = table.rowAtPoint(e.getPoint());
					// Right-clicking an unselected row makes it the only selected row;
					// right-clicking inside the current selection keeps it, so the bulk item
					// covers every selected row.
					if (row >= 0 && !table.isRowSelected(row)) {
						table.setRowSelectionInterval(row, row);
					}
					// A click below the last row with nothing selected opens no menu.
					if (table.getSelectedRowCount() == 0) return;

					JPopupMenu popup = new JPopupMenu();
					// Remember clicked column
					popup.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
					// Standard items
					MStudioTableUtils.addStandardContextMenuItems(popup, table);
					
					// The bulk item is offered only for editable columns, which are the pin column
					// and the attribute columns.
					int col = table.columnAtPoint(e.getPoint());
					// Custom operation: apply an entered value to all selected cells of the clicked column
					if (col >= 0 && table.isCellEditable(row, col)) {
						popup.add(new JSeparator());
						JMenuItem applyValueItem = new JMenuItem("Set value for selected " + table.getSelectedRowCount() + " items...");
						applyValueItem.addActionListener(ae -> {
							// Null means the input dialog was cancelled. An empty entry removes
							// the attribute, because setValueAt deletes the key for blank text,
							// and in the pin column text is parsed as a boolean.
							String newValue = JOptionPane.showInputDialog(EditorDialogDrtArea.this, "Enter new value for '" + table.getColumnName(col) + "':");
							if (newValue != null) {
								int[] selectedViewRows = table.getSelectedRows();
								// The column is converted once, while each row is converted
								// separately because sorting and filtering reorder view rows.
								int modelColumn = table.convertColumnIndexToModel(col);
								List<DrtPolygon> affected = new ArrayList<>();
								for (int viewRow : selectedViewRows) {
									int modelRow = table.convertRowIndexToModel(viewRow);
									affected.add(tableModel.getPolygonAt(modelRow));
								}
								if (!affected.isEmpty()) {
									// One undo record covers every affected polygon; isBulkEditing
									// then stops setValueAt from recording each cell again.
									networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);
								}
								isBulkEditing = true;
								try {
									for (int viewRow : selectedViewRows) {
										int modelRow = table.convertRowIndexToModel(viewRow);
										table.getModel().setValueAt(newValue, modelRow, modelColumn);
									}
								} finally {
									isBulkEditing = false;
								}
							}
						});
						popup.add(applyValueItem);
					}
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
            });
        }

        private void updateFilter() {
			java.util.List<RowFilter<Object, Object>> filters = new ArrayList<>();
			for (int i = 0; i < columnFilters.size(); i++) {
				String text = columnFilters.get(i).getText();
				if (text != null && !text.trim().isEmpty()) {
					// Each filter text is quoted and matched case-insensitively as a substring in
					// its column, so "a.b" matches only the literal text. Non-empty filters are
					// joined with AND. Filter field i sits over view column i, so it is mapped to
					// its model column.
					filters.add(RowFilter.regexFilter("(?i)" + Pattern.quote(text), table.convertColumnIndexToModel(i)));
				}
			}
			// When every field is blank the filter is removed and all rows show.
			sorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
        }

        /**
         * Maps each selected view row to its model row, so the list follows the view's selection
         * order and ignores hidden rows.
         */
        private java.util.List<DrtPolygon> getSelectedPolygonsFromTable() {
			java.util.List<DrtPolygon> selected = new ArrayList<>();
			int[] selectedRows = table.getSelectedRows();
			if (selectedRows.length == 0) return selected;
			for (int row : selectedRows) {
				int modelRow = table.convertRowIndexToModel(row);
				selected.add(tableModel.getPolygonAt(modelRow));
			}
			return selected;
        }

        /**
         * The name dialog receives the existing keys and a lookup that returns the stored class
         * for an existing key or null for a new one. Targets are the selected rows, or every
         * polygon after the user confirms.
         */
        private void addAttributeAction() {
            java.util.List<String> existingKeys = tableModel.getAttributeColumnKeys();
            DialogNewAttribute.Result input = DialogNewAttribute.show(
                this, "Add Attribute", existingKeys,
                key -> existingKeys.contains(key)
                    ? DrtTableModel.drtAttributeColumnClasses.getOrDefault(key, String.class)
                    : null,
                true);
            if (input == null) return;
            String finalKey = input.name();
            Object value = input.value();

            java.util.List<DrtPolygon> targetPolygons = getSelectedPolygonsFromTable();
            if (targetPolygons.isEmpty()) {
                int choice = JOptionPane.showConfirmDialog(this, "No selection. Apply to all areas?", "Confirm", JOptionPane.YES_NO_OPTION);
                if (choice != JOptionPane.YES_OPTION) return;
                targetPolygons = tableModel.getAllPolygons();
            }

            // Recorded before the class registration and the writes, so undo covers every targeted
            // polygon.
            networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(targetPolygons);
            // The class map is static, so the type registered here applies to this key in every
            // DrtTableModel.
            DrtTableModel.drtAttributeColumnClasses.put(finalKey, input.type().javaClass());
            for (DrtPolygon p : targetPolygons) {
                // The value is stored as given; getValueAt converts it on read through toString
                // and the column class.
                p.getAttributes().put(finalKey, value);
            }
            tableModel.refresh();
        }

        private void removeAttributeAction() {
            java.util.List<String> keys = tableModel.getAttributeColumnKeys();
            if (keys.isEmpty()) { JOptionPane.showMessageDialog(this, "No custom attributes exist on any area.", "Info", JOptionPane.INFORMATION_MESSAGE); return; }

            // With a list of choices, showInputDialog returns the chosen key or null on cancel.
            String keyToRemove = (String) JOptionPane.showInputDialog(this, "Select attribute to remove from all areas:", "Remove Attribute", JOptionPane.PLAIN_MESSAGE, null, keys.toArray(), keys.get(0));

            if (keyToRemove != null) {
                // Removal covers every polygon of the layer regardless of selection, so all of
                // them are recorded for undo first.
                networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(drtAreaManager.getPolygons());
                for (DrtPolygon p : drtAreaManager.getPolygons()) {
                    p.getAttributes().remove(keyToRemove);
                }
                tableModel.refresh();
            }
        }

		private void deleteSelectedAction() {
			java.util.List<DrtPolygon> toDelete = getSelectedPolygonsFromTable();
			if (toDelete.isEmpty()) {
				JOptionPane.showMessageDialog(this, "Please select rows to delete.", "Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			int confirm = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete the " + toDelete.size() + " selected DRT areas?", "Confirm Delete", JOptionPane.YES_NO_OPTION);
			if (confirm == JOptionPane.YES_OPTION) {
				if (networkPanel.getAppReference().getUndoRedoManager() != null) {
					// Recorded before the polygons are removed; only the last argument carries
					// data in this call.
					networkPanel.getAppReference().getUndoRedoManager().recordDeletion(null, null, null, null, null, null, null, null, null, new ArrayList<>(toDelete));
				}
				drtAreaManager.getPolygons().removeAll(toDelete);
				// The map selection is cleared after removal, while this tab's pin set keeps its
				// entries.
				networkPanel.getSelectionModel().clearDrtAreaSelection();
				tableModel.refresh();
				networkPanel.onDataChanged();
				networkPanel.getAppReference().rebuildLayerControls();
			}
        }

		/**
		 * Works in two modes. With rows selected, those rows join the pins, the map selection is
		 * replaced by all pins of this layer, and only the selected rows are focused. With no rows
		 * selected, every pin of this layer is focused and the selection is left unchanged.
		 */
		private void showOnMapAction() {
			int[] selectedViewRows = table.getSelectedRows(); // 捕获表格所有高亮的选中项
			java.util.List<DrtPolygon> polygonsToFocus = new ArrayList<>();
			
			if (selectedViewRows.length > 0) {
				// 保持表格中已高亮的选中状态
				for (int viewRow : selectedViewRows) {
					int modelRow = table.convertRowIndexToModel(viewRow);
					DrtPolygon p = tableModel.getPolygonAt(modelRow);
					if (p != null) {
						highlightedDrtPolygons.add(p);
						polygonsToFocus.add(p);
					}
				}
				// 让所有高亮对象在地图上打钩
				networkPanel.getSelectionModel().clearSelection();
				// Iterating the layer rather than the pin set means only pins still present in the
				// layer reach the map selection.
				for (DrtPolygon p : drtAreaManager.getPolygons()) {
					if (highlightedDrtPolygons.contains(p)) {
						networkPanel.getSelectionModel().addDrtAreaToSelection(p);
					}
				}
				table.repaint();
			} else {
				// 没有点选高亮时，找出底层对应的对象全部包抄聚焦
				for (DrtPolygon p : drtAreaManager.getPolygons()) {
					if (highlightedDrtPolygons.contains(p)) {
						polygonsToFocus.add(p);
					}
				}
			}

			// Returns when there are no selected rows and no pins in this layer.
			if (polygonsToFocus.isEmpty()) return;

			// 累积它们的几何包络，并收集各自的中心点
			org.locationtech.jts.geom.Envelope totalEnv = new org.locationtech.jts.geom.Envelope();
			java.util.List<de.quavario.simInfra.MStudioCoord> coords = new ArrayList<>();
			for (DrtPolygon poly : polygonsToFocus) {
				org.locationtech.jts.geom.Polygon jtsPoly = poly.getJtsPolygon();
				// Null or empty geometries are skipped; if all are skipped the envelope stays null
				// and no zoom happens.
				if (jtsPoly != null && !jtsPoly.isEmpty()) {
					totalEnv.expandToInclude(jtsPoly.getEnvelopeInternal());
					coords.add(new de.quavario.simInfra.MStudioCoord(jtsPoly.getCentroid().getCoordinate().getX(), jtsPoly.getCentroid().getCoordinate().getY()));
				}
			}
			
			if (!totalEnv.isNull()) {
				// expandBy widens each side by the given amount, so a 200×100 envelope becomes
				// 240×120; a degenerate zero-width envelope gets no horizontal margin.
				totalEnv.expandBy(totalEnv.getWidth() * 0.1, totalEnv.getHeight() * 0.1);
				// 缩放到包络并播放位置高亮
				networkPanel.zoomToMatsimEnvelope(totalEnv);
				networkPanel.playPositionHighlight(coords);
				
				// 解除弹窗遮挡，自动把 Main Window 顶出到前台
				networkPanel.repaint();
				Window mainWindow = SwingUtilities.getWindowAncestor(networkPanel);
				// The editor is a separate frame, so the main window is raised to make the zoom
				// and highlight visible.
				if (mainWindow != null) { mainWindow.toFront(); mainWindow.requestFocus(); }
			}
        }
    }

    // ================== Table Model ==================

    class DrtTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel, MStudioTableUtils.ColumnFormatModel, MStudioTableUtils.FieldCalculatorModel, MStudioTableUtils.NewAttributeColumnModel {
        private final LayerTab parentTab;
        private final EditorDialogDrtArea parentDialog;
        private final DrtAreaManager drtAreaManager;
        /**
         * Snapshot of the layer's polygons, replaced on each refresh(). Row index means position
         * in this snapshot, so rows do not track changes to the layer until the next refresh.
         */
        private java.util.List<DrtPolygon> drtPolygons;
        /**
         * Sorted union of attribute keys across the snapshot, defining the columns that follow the
         * four base columns.
         */
        private java.util.List<String> attributeColumnKeys;
        // Columns that refresh() includes even when no polygon has a value for them yet.
        private final java.util.Set<String> pendingColumns = new java.util.TreeSet<>();

        /** Create an attribute column eagerly. */
        @Override
        public int createAttributeColumn(String key, Class<?> type) {
            // The pending key forces the column into refresh() even though no polygon holds it
            // yet. It is dropped right after, so a later refresh removes the column again if it is
            // still empty; the return value is the new column's model index by name.
            drtAttributeColumnClasses.put(key, type);
            pendingColumns.add(key);
            refresh();
            pendingColumns.remove(key);
            return findColumn(key);
        }

        /**
         * Fixed base columns; attribute column c maps to attributeColumnKeys[c - 4].
         */
        static final int COL_SELECTED = 0;
        static final int COL_ID = 1;
        static final int COL_AREA = 2;
        static final int COL_VERTICES = 3;
        public static final String[] BASE_COLUMN_NAMES = {"", "ID (Index)", "Area (sq units)", "Vertices"};

        /**
         * Maps attribute key to display class, shared by every model because it is static; keys
         * without an entry are treated as String.
         */
        private static final Map<String, Class<?>> drtAttributeColumnClasses = new HashMap<>();

        /**
         * Checks that every non-blank value in the column parses as the target class. Only Integer
         * and Double are checked, and other classes are accepted as is. For example, values "4",
         * "x" and "" in an Integer column fail on row 2 only, so the change is refused and ID 2 is
         * reported.
         */
        @Override
        public void setColumnClass(int modelColumn, Class<?> clazz) {
            // Base column classes are fixed in getColumnClass.
            if (modelColumn < BASE_COLUMN_NAMES.length) return;
            String key = getColumnName(modelColumn);

            java.util.List<Integer> incompatibleRows = new ArrayList<>();
            for (int r = 0; r < drtPolygons.size(); r++) {
                Object v = drtPolygons.get(r).getAttributes().get(key);
                if (v == null || v.toString().trim().isEmpty()) continue;
                try {
                    if      (clazz.equals(Integer.class)) Integer.parseInt(v.toString().trim());
                    else if (clazz.equals(Double.class))  Double.parseDouble(v.toString().trim());
                } catch (NumberFormatException ex) {
                    // Stored 1-based, matching the table's ID numbering.
                    incompatibleRows.add(r + 1);
                }
            }

            if (incompatibleRows.isEmpty()) {
                drtAttributeColumnClasses.put(key, clazz);
                // A structure change makes the table rebuild its columns with renderers for the
                // new class, and it also triggers the filter panel rebuild.
                fireTableStructureChanged();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("<html>Cannot change format to '").append(clazz.getSimpleName()).append("'.<br>");
                sb.append("These area IDs have incompatible values in column '").append(key).append("':<br>");
                // At most five IDs are listed; with eight failures the message shows five and then
                // "… and 3 more".
                for (int i = 0; i < Math.min(5, incompatibleRows.size()); i++)
                    sb.append(incompatibleRows.get(i)).append("  ");
                if (incompatibleRows.size() > 5)
                    sb.append("… and ").append(incompatibleRows.size() - 5).append(" more");
                sb.append("</html>");
                JOptionPane.showMessageDialog(parentDialog, sb.toString(),
                        "Format Conversion Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * While true, pin toggles do not each sync to the map; endBulkSelectionChange syncs once
         * at the end.
         */
        private boolean inBulkSelectionChange = false;

        @Override
        public void beginBulkSelectionChange() {
            inBulkSelectionChange = true;
        }

        @Override
        public void endBulkSelectionChange() {
            inBulkSelectionChange = false;
            // 彻底清空地图选中集合，并迁移所有底层的勾选多边形对象
            SwingUtilities.invokeLater(() -> syncHighlightedPolygonsToMap());
        }

        /**
         * Rebuilds the whole map selection from the pins of every tab in the window, not only this
         * one, so anything else selected on the map is dropped.
         */
        private void syncHighlightedPolygonsToMap() {
            parentDialog.networkPanel.getSelectionModel().clearSelection();
            for (LayerTab tab : parentDialog.tabs) {
                for (DrtPolygon poly : tab.drtAreaManager.getPolygons()) {
                    if (tab.highlightedDrtPolygons.contains(poly)) {
                        parentDialog.networkPanel.getSelectionModel().addDrtAreaToSelection(poly);
                    }
                }
            }
            parentDialog.networkPanel.repaint();
        }

        @Override
        public void beginFieldCalculatorEdit(int[] affectedModelRows) {
            // The flag suppresses per-cell undo records until endFieldCalculatorEdit clears it, so
            // the pair must bracket the calculator's writes or later single edits would go
            // unrecorded.
            parentDialog.isBulkEditing = true;
            // Pre-record undo states for all rows before cell-by-cell updates
            java.util.List<DrtPolygon> affected = new java.util.ArrayList<>();
            for (int r : affectedModelRows) affected.add(drtPolygons.get(r));
            if (!affected.isEmpty())
                parentDialog.networkPanel.getAppReference().getUndoRedoManager()
                        .recordStateBeforeEdit(affected);
        }

        @Override
        public void endFieldCalculatorEdit() {
            parentDialog.isBulkEditing = false;
        }

        public DrtTableModel(LayerTab parentTab, DrtAreaManager drtAreaManager) {
            this.parentTab = parentTab;
            this.parentDialog = EditorDialogDrtArea.this;
            this.drtAreaManager = drtAreaManager;
            this.drtPolygons = new ArrayList<>();
            this.attributeColumnKeys = new ArrayList<>();
            // Fills the snapshot and columns before any listener is attached, so this first event
            // marks nothing as unsaved.
            refresh();
        }

        @Override
        public boolean isRowChecked(int modelRow) {
            // Pin state lives in the tab's set rather than in the model, so it survives a refresh.
            return parentTab.highlightedDrtPolygons.contains(drtPolygons.get(modelRow));
        }

        @Override
        public void setRowChecked(int modelRow, boolean checked) {
            DrtPolygon p = drtPolygons.get(modelRow);
            if (checked) parentTab.highlightedDrtPolygons.add(p);
            else parentTab.highlightedDrtPolygons.remove(p);
            // 如果当前不是由于大批量操作引起的刷新，则立刻触发地图镜像同步
            if (!inBulkSelectionChange) {
                // Deferred to the event thread so the map sync runs after the current edit
                // finishes.
                SwingUtilities.invokeLater(() -> syncHighlightedPolygonsToMap());
            }
        }
        
        public void refresh() {
			// Keys are gathered in a TreeSet, so attribute columns appear in alphabetical order. A
			// plain data-change event is fired when the key list is unchanged; otherwise a
			// structure change is fired, so a newly appearing key such as "zone" rebuilds the
			// columns and the filter fields.
			this.drtPolygons = new ArrayList<>(drtAreaManager.getPolygons());
			java.util.List<String> oldAttributeKeys = new ArrayList<>(this.attributeColumnKeys);

			Set<String> keys = new TreeSet<>();
			for(DrtPolygon p : drtPolygons) {
				keys.addAll(p.getAttributes().keySet());
			}
			keys.addAll(pendingColumns);
			this.attributeColumnKeys = new ArrayList<>(keys);
			
			if (this.attributeColumnKeys.equals(oldAttributeKeys)) {
				fireTableDataChanged();
			} else {
				fireTableStructureChanged();
			}
        }

        public DrtPolygon getPolygonAt(int row) {
			return drtPolygons.get(row);
        }
        
        public DrtPolygon getPolygonById(int id) {
			return drtPolygons.get(id - 1);
        }
        
        public java.util.List<DrtPolygon> getAllPolygons() {
			// Returns a copy, so callers can change the list without touching the snapshot.
			return new ArrayList<>(drtPolygons);
        }

		public java.util.List<String> getAttributeColumnKeys() {
			return new ArrayList<>(attributeColumnKeys);
		}

        @Override public int getRowCount() { return drtPolygons.size(); }
        @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length + attributeColumnKeys.size(); }

        @Override
        public String getColumnName(int col) {
			if (col < BASE_COLUMN_NAMES.length) {
				return BASE_COLUMN_NAMES[col];
			} else {
				return attributeColumnKeys.get(col - BASE_COLUMN_NAMES.length);
			}
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == COL_SELECTED) {
				return isRowChecked(rowIndex);
			}

			DrtPolygon p = drtPolygons.get(rowIndex);

			switch (columnIndex) {
				case COL_ID -> {
					// The ID is the polygon's 1-based position in the snapshot.
					return drtPolygons.indexOf(p) + 1;
				}
				case COL_AREA -> {
					return String.format("%.2f", p.getJtsPolygon().getArea());
				}
				case COL_VERTICES -> {
					return p.getVertices().size();
				}
				default -> {
					String key = getColumnName(columnIndex);
					Object raw = p.getAttributes().get(key);
					if (raw == null) return null;

					// Values are converted on read to the column class: "12 " in an Integer column
					// shows 12, "12.5" shows empty because the parse fails, and Boolean parsing
					// never fails, turning anything other than "true" into false.
					Class<?> expected = getColumnClass(columnIndex);
					if (expected.equals(String.class)) return raw.toString();

					try {
						if (expected.equals(Double.class))  return Double.parseDouble(raw.toString().trim());
						if (expected.equals(Integer.class)) return Integer.parseInt(raw.toString().trim());
						if (expected.equals(Boolean.class)) return Boolean.parseBoolean(raw.toString().trim());
						return raw;
					} catch (NumberFormatException ex) {
						return null;
					}
				}
			}
        }

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == COL_SELECTED) return Boolean.class;
			if (columnIndex == COL_ID || columnIndex == COL_VERTICES) return Integer.class;
			if (columnIndex == COL_AREA) return String.class;
			
			String key = getColumnName(columnIndex);
			return drtAttributeColumnClasses.getOrDefault(key, String.class);
		}

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The ID, area and vertex count are computed, so only the pin column and attribute
			// columns accept input.
			return columnIndex == COL_SELECTED || columnIndex >= BASE_COLUMN_NAMES.length;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == COL_SELECTED) {
				// Accepts a Boolean or text: "TRUE" pins the row and "yes" unpins it.
				setRowChecked(rowIndex, aValue instanceof Boolean ? (Boolean) aValue : Boolean.parseBoolean(String.valueOf(aValue).trim()));
				fireTableRowsUpdated(rowIndex, rowIndex);
				return;
			}

			if (columnIndex >= BASE_COLUMN_NAMES.length) {
				DrtPolygon p = getPolygonAt(rowIndex);
				// A single cell edit records its own undo state unless a bulk edit has already
				// recorded it.
				if (!parentDialog.isBulkEditing) {
					parentDialog.networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(Collections.singletonList(p));
				}
				String key = getColumnName(columnIndex);
				// Attribute values are stored as text whatever the column class, and blank text
				// removes the key. For example, clearing the only "zone" value removes the key,
				// and the column disappears at the next refresh.
				String value = (aValue == null) ? "" : aValue.toString();

				if (value.trim().isEmpty()) {
					p.getAttributes().remove(key);
				} else {
					p.getAttributes().put(key, value);
				}
				fireTableCellUpdated(rowIndex, columnIndex);
				parentDialog.networkPanel.onDataChanged();
			}
        }
    }
}
