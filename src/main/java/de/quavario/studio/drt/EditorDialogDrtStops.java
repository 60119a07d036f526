/*
 * Provides a window for editing the DRT stops of every DRT stops layer in the map panel, with one
 * LayerTab per layer; the tab bar is only shown when there are two or more layers. Each tab edits
 * its own layer's stops directly, and records undo state before each change. The window takes an
 * undo mark when it opens. Apply moves that mark forward. Cancel or closing the window reverts to
 * the mark when there are unsaved changes. The window also listens for data changes made elsewhere
 * and refreshes every tab, using a flag so that those refreshes are not counted as edits. The
 * public methods pick the target tab by comparing its manager with the given layer by reference.
 */
package de.quavario.studio.drt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtStopFacility;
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
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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

import org.locationtech.jts.geom.Envelope;

/**
 * Registered as a data change listener of the app for its whole life, from construction until
 * dispose removes it.
 */
public class EditorDialogDrtStops extends JFrame implements QuavaRioGuiApp.DataChangeListener {
	private static final long serialVersionUID = 1L;
	/**
	 * The map panel that is the route to the app, the undo manager, the map selection, the network
	 * lookups and repainting.
	 */
	final QuavaRioPanel networkPanel;
	
	/**
	 * Holds every tab, but it is only added to the frame when there is more than one tab.
	 */
	private final JTabbedPane layerTabs = new JTabbedPane();
	/**
	 * Filled in the same order as layerTabs, so index i here is tab index i there; showLayer and
	 * setSelectedStops rely on this match.
	 */
	private final List<LayerTab> tabs = new ArrayList<>();
	/**
	 * The undo state that a cancel reverts to. It is set at construction, by applyChanges, and by
	 * onDataChanged while nothing is unsaved.
	 */
	private Object initialUndoMark;
		
	/**
	 * The network the table of {@code layer} is allowed to edit, or null when no
	 * tab shows this layer.
	 */
	public Network networkOfTabFor(DrtStopsManager layer) {
		// Matches by identity (==), so a different manager instance for the same layer finds no
		// tab and null is returned.
		for (LayerTab tab : tabs) {
			if (tab.drtStopsManager == layer) {
				return tab.networkOfTab();
			}
		}
		return null;
	}
	
	/**
	 * Add a DRT stop at the given node of {@code layer}'s own bound network. Runs
	 * the same binding and identical placement as the table's "Add DRT Stop"
	 * button. Returns the new stop, or null.
	 */
	public PtStopFacility addStopAtNodeFor(DrtStopsManager layer, String nodeId) {
		// Delegates to the tab, which shows its own error dialogs and returns null on failure;
		// null is also returned when no tab has this layer.
		for (LayerTab tab : tabs) {
			if (tab.drtStopsManager == layer) {
				return tab.addStopAtNode(nodeId);
			}
		}
		return null;
	}
	
	/** Set while a bulk edit is being applied. */	
	public boolean isBulkEditing = false;

	/**
	 * Set by each tab's table model listener whenever its model fires outside an external refresh;
	 * cleared only by applyChanges.
	 */
	private boolean hasUnsavedChanges = false;
	/**
	 * True only inside onDataChanged, so model events raised by those refreshes do not mark the
	 * dialog as changed.
	 */
	private boolean isExternalRefresh = false;

	/**
	 * Static, so it is shared by every dialog and tab. It maps an attribute key to the Java class
	 * chosen when the attribute was added, and it is the type offered when that key is edited
	 * again.
	 */
	static final Map<String, Class<?>> drtStopAttributeColumnClasses = new HashMap<>();

	public EditorDialogDrtStops(JFrame parent, QuavaRioPanel panel) {
		super("DRT Stops Editor");
		this.networkPanel = panel;
		
		networkPanel.getAppReference().addDataChangeListener(this);
		// Taken before any tab is built, so that a cancel can roll back everything done in this
		// window.
		this.initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
				
		setSize(1200, 800);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));		

		for (DrtStopsManager layer : Layer.inTabOrder(panel.getDrtStopsLayers())) { 
			LayerTab tab = new LayerTab(layer);
			tabs.add(tab);
			layerTabs.addTab(layer.getDisplayName(), tab);
		}
		
		// With one tab the LayerTab is added directly and layerTabs is never displayed; showLayer
		// and getShownLayer therefore skip the tabbed pane in that case.
		if (tabs.size() == 1) {
			add(tabs.get(0), BorderLayout.CENTER);
		} else {
			add(layerTabs, BorderLayout.CENTER);
		}
		
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> cancelAndRestore());
		bottomPanel.add(cancelButton);

		JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(e -> applyChanges());
		bottomPanel.add(applyButton);

		JButton okButton = new JButton("OK");
		// OK only disposes; edits are already written to the stops, so there is nothing more to
		// commit.
		okButton.addActionListener(e -> dispose());
		bottomPanel.add(okButton);

		add(bottomPanel, BorderLayout.SOUTH);
		// The default close is disabled so that the window's close button goes through
		// cancelAndRestore, where the user can still choose to keep the window open.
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
	 * Stops any open cell editor first so the typed value reaches the model before the new mark is
	 * taken; a later cancel then reverts only edits made after this point.
	 */
	private void applyChanges() {
		for (LayerTab tab : tabs) {
			if (tab.stopsTable.isEditing()) {
				tab.stopsTable.getCellEditor().stopCellEditing();
			}
		}
		hasUnsavedChanges = false;
		initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
	}

	/**
	 * There are four outcomes. With nothing unsaved the window just closes. CANCEL keeps it open.
	 * SAVE_AND_CLOSE applies and closes. Any other decision reverts to the mark and then closes.
	 */
	private void cancelAndRestore() {
		if (!hasUnsavedChanges) {
			dispose();
			return;
		}

		MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);
		if (decision == MStudioTableUtils.CloseDecision.CANCEL) {
			return;
		}

		if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
			applyChanges();
			dispose();
			return;
		}

		// Undoes every recorded edit since the window opened or was last applied. The map
		// selection, the panel data, the layer controls and the painting are then refreshed to
		// match the restored state.
		networkPanel.getAppReference().getUndoRedoManager().revertToMark(initialUndoMark);
				
		networkPanel.getSelectionModel().clearSelection();
		networkPanel.onDataChanged();
		networkPanel.getAppReference().rebuildLayerControls();
		networkPanel.repaint();
		
		dispose();
	}
	
	@Override
	public void dispose() {
		// Unregisters before super.dispose, so every closing path (OK, cancel, close button) stops
		// this window from receiving later data changes.
		networkPanel.getAppReference().removeDataChangeListener(this);
		super.dispose();
	}
	
	@Override
	public void onDataChanged() {
		// The try/finally makes sure the flag is cleared even if a refresh throws; otherwise later
		// user edits would no longer set hasUnsavedChanges.
		isExternalRefresh = true;
		try {
			// While nothing is unsaved, the baseline follows the current undo state, so a later
			// cancel does not revert changes made before this point.
			if (!hasUnsavedChanges) {
				initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
			}
			for (LayerTab tab : tabs) {
				if (tab.tableModel != null) {
					tab.tableModel.refresh();
				}
			}
		} finally {
			isExternalRefresh = false;
		}
	}
	
	/**
	 * Select the tab of {@code drtStopsLayer}; with a single tab there is nothing
	 * to switch.
	 */
	public void showLayer(DrtStopsManager drtStopsLayer) {
		// The index found in tabs is used directly in layerTabs, because both were filled together
		// in the constructor.
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).drtStopsManager == drtStopsLayer) {
				if (tabs.size() > 1) {
					layerTabs.setSelectedIndex(i);
				}
				return;
			}
		}
	}

	/**
	 * The shown layer's manager, or null when the dialog has no tab yet. At one tab
	 * the dialog's tab bar is hidden, so the single tab is shown unconditionally.
	 */
	public DrtStopsManager getShownLayer() {
		if (tabs.isEmpty()) {
			return null;
		}
		// With several tabs the selected index of the tabbed pane picks the entry in tabs; with
		// one tab the pane is not displayed and entry 0 is returned.
		return tabs.size() > 1
				? tabs.get(layerTabs.getSelectedIndex()).drtStopsManager
				: tabs.get(0).drtStopsManager;
	}
	
	/**
	 * Splits the selection by layer. A stop counts for a tab only if that tab's schedule maps the
	 * stop's id to that very object. Every tab gets its own list, possibly empty, which clears its
	 * highlights. A null list clears all tabs. With several tabs, the first tab that received
	 * stops is brought to the front.
	 */
	public void setSelectedStops(List<PtStopFacility> selectedStops) {
		LayerTab firstMatch = null;
		for (LayerTab tab : tabs) {
			List<PtStopFacility> own = new ArrayList<>();
			if (selectedStops != null) {
				for (PtStopFacility stop : selectedStops) {
					if (tab.drtStopsManager.getDrtSchedule().getFacilities().get(stop.getId()) == stop) {
						own.add(stop);
					}
				}
			}
			tab.setSelectedStops(own);
			if (firstMatch == null && !own.isEmpty()) {
				firstMatch = tab;
			}
		}
		if (firstMatch != null && tabs.size() > 1) {
			layerTabs.setSelectedIndex(tabs.indexOf(firstMatch));
		}
	}
	
	/**
	 * One layer's editor surface. Every handler reaches its own layer's data
	 * through {@code drtStopsManager}, so editing one tab touches only its own
	 * layer.
	 */
	class LayerTab extends JPanel {
		private static final long serialVersionUID = 1L;
		
		final DrtStopsManager drtStopsManager;
		
		private JTable stopsTable;
		private DrtStopsTableModel tableModel;
		private TableRowSorter<DrtStopsTableModel> sorter;
		private List<JTextField> drtColumnFilters = new ArrayList<>();
		/**
		 * Ids set by setSelectedStops and extended by showStopsOnMap. When nothing is selected in
		 * the table, showStopsOnMap focuses these stops instead.
		 */
		Set<Id<PtStopFacility>> highlightedStopIds = new HashSet<>();

		LayerTab(DrtStopsManager drtStopsManager) {
			super(new BorderLayout());
			this.drtStopsManager = drtStopsManager;
			
			add(createStopsPanel(), BorderLayout.CENTER);
			
			// Added after createStopsPanel because tableModel is only created there. Every model
			// event that is not part of an external refresh counts as an unsaved change.
			tableModel.addTableModelListener(e -> {
				if (!isExternalRefresh) {
					hasUnsavedChanges = true;
				}
			});			
		}
		
		EditorDialogDrtStops owner() {
			return EditorDialogDrtStops.this;
		}
		
		private JPanel createStopsPanel() {
			JPanel panel = new JPanel(new BorderLayout(5, 5));
					
			// The model receives this tab as well as the manager, so it can read tab state such as
			// the highlighted ids.
			tableModel = new DrtStopsTableModel(this, drtStopsManager);
			stopsTable = new JTable(tableModel);
			stopsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			stopsTable.setCellSelectionEnabled(true);
			// Auto resize is off so that columns keep their own widths; syncFilterWidths copies
			// those widths onto the filter fields.
			stopsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			MStudioTableUtils.applyPinHeaderRenderer(stopsTable, DrtStopsTableModel.COL_SELECTED, "Pinned");
			addRightClickContextMenu(stopsTable);
			MStudioTableUtils.setupColumnFormatMenu(stopsTable, DrtStopsTableModel.BASE_COLUMN_NAMES.length);

			sorter = new TableRowSorter<>(tableModel);
			stopsTable.setRowSorter(sorter);
			
			MStudioTableUtils.applySelectionRenderers(stopsTable);
			MStudioTableUtils.setupSelectionClearOnEscape(stopsTable);
			MStudioTableUtils.setupImmediateCheckboxEdit(stopsTable);
			
			JPanel filterPanel = new JPanel();
			filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
			// Any change in any filter field rebuilds the complete row filter from all fields.
			DocumentListener listener = new DocumentListener() {
				public void insertUpdate(DocumentEvent e) { updateFilter(); }
				public void removeUpdate(DocumentEvent e) { updateFilter(); }
				public void changedUpdate(DocumentEvent e) { updateFilter(); }
			};
			
			rebuildFilterPanel(filterPanel, stopsTable, tableModel, drtColumnFilters, listener);

			JScrollPane scrollPane = new JScrollPane(stopsTable);
			scrollPane.setBorder(null); 
			
			MStudioTableUtils.installFilterHeader(scrollPane, stopsTable, filterPanel, drtColumnFilters);
			
			panel.add(scrollPane, BorderLayout.CENTER);

			// Only margin changes (column resizing) matter here; they resize the filter fields to
			// match.
			stopsTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
				@Override public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(stopsTable, drtColumnFilters); }
				@Override public void columnAdded(TableColumnModelEvent e) {}
				@Override public void columnRemoved(TableColumnModelEvent e) {}
				@Override public void columnMoved(TableColumnModelEvent e) {}
				@Override public void columnSelectionChanged(ListSelectionEvent e) {}
			});
			
			// After a sort the width sync is deferred to a later event, so that it runs once the
			// table has finished updating.
			sorter.addRowSorterListener(e -> {
				if (e.getType() == RowSorterEvent.Type.SORTED && stopsTable.getRowCount() > 0) {
					SwingUtilities.invokeLater(() -> syncFilterWidths(stopsTable, drtColumnFilters));
				}
			});
			
			tableModel.addTableModelListener(e -> {
				// An UPDATE event on HEADER_ROW is what a table structure change fires, for
				// example when an attribute column is added or removed. The filter fields are
				// rebuilt later so that the table has already recreated its columns.
				if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					SwingUtilities.invokeLater(() -> {
						rebuildFilterPanel(filterPanel, stopsTable, tableModel, drtColumnFilters, listener);
						syncFilterWidths(stopsTable, drtColumnFilters);
					});
				}
			});

			JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

			JButton addStopButton = new ButtonUtils()
					.createActionButtonWithIcon("Add DRT Stop", "add.svg", 24);
			addStopButton.addActionListener(this::addStopAction);
			JButton removeStopButton = new ButtonUtils()
					.createActionButtonWithIcon("Remove Selected", "delete.svg", 24);
			removeStopButton.addActionListener(this::removeSelectedStopsAction);				
			JButton addAttributeButton = new ButtonUtils()
					.createActionButtonWithIcon("Add/Edit Attribute", "add_attribute.svg", 24);
			addAttributeButton.addActionListener(e -> addAttributeAction());
			JButton removeAttributeButton = new ButtonUtils()
					.createActionButtonWithIcon("Remove Attribute", "remove_attribute.svg", 24);
			removeAttributeButton.addActionListener(e -> removeAttributeAction());
			JButton showOnMapButton = new ButtonUtils()
					.createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
			showOnMapButton.addActionListener(e -> showStopsOnMap());
			JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
			MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, stopsTable);

			buttonPanel.add(addStopButton);
			buttonPanel.add(removeStopButton);
			buttonPanel.add(addAttributeButton);
			buttonPanel.add(removeAttributeButton);
			buttonPanel.add(MStudioTableUtils.createFieldCalculatorButton(stopsTable));
			buttonPanel.add(showOnMapButton);
			buttonPanel.add(selectPinnedButton);
			
			panel.add(buttonPanel, BorderLayout.SOUTH);

			return panel;
		}
		
		/**
		 * A right click on a row that is not selected makes it the only selected row; a click
		 * inside an existing selection keeps it. Without any selected row no menu appears.
		 */
		private void addRightClickContextMenu(JTable table) {
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (!SwingUtilities.isRightMouseButton(e)) return;
					
					int row = table.rowAtPoint(e.getPoint());
					if (row >= 0 && !table.isRowSelected(row)) {
						table.setRowSelectionInterval(row, row);
					}
					
					if (table.getSelectedRowCount() == 0) return;
					
					JPopupMenu popup = new JPopupMenu();
					
					// Stores the clicked column on the popup so the standard menu items can act on
					// that column.
					popup.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
					MStudioTableUtils.addStandardContextMenuItems(popup, table);
					
					int col = table.columnAtPoint(e.getPoint());
					// The bulk "Set value" item is only offered when the clicked cell is editable.
					if (col >= 0 && table.isCellEditable(row, col)) {
						popup.add(new JSeparator());
						JMenuItem applyValueItem = new JMenuItem("Set value for selected " + table.getSelectedRowCount() + " items...");
		
						applyValueItem.addActionListener(ae -> {
							// A null result means the prompt was cancelled; an empty string is
							// still applied.
							String newValue = JOptionPane.showInputDialog(EditorDialogDrtStops.this, "Enter new value for '" + table.getColumnName(col) + "':");
							if (newValue != null) {
								// The selected rows are view indices, so each one is converted to
								// a model row before the stop is looked up, because sorting and
								// filtering reorder the view.
								int[] selectedViewRows = table.getSelectedRows();

								DrtStopsTableModel model = (DrtStopsTableModel) table.getModel();
								int modelColumn = table.convertColumnIndexToModel(col);

								int[] modelRows = new int[selectedViewRows.length];
								List<PtStopFacility> affected = new ArrayList<>();
								for (int i = 0; i < selectedViewRows.length; i++) {
									int mr = table.convertRowIndexToModel(selectedViewRows[i]);
									modelRows[i] = mr;
									affected.add(model.getStopAt(mr));
								}

//								Record the affected stops' state before the bulk edit so Undo restores it.
								if (!affected.isEmpty()) {
									networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);
								}
								
								// The flag is raised around the bulk write so other code can tell
								// a bulk edit from single cell edits.
								isBulkEditing = true;
								try {
									model.setBulkValueAt(newValue, modelRows, modelColumn);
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
		
		private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, 
				List<JTextField> filters, DocumentListener listener) {
			MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
		}

		/**
		 * Does nothing unless there is exactly one filter field per column; such a mismatch can
		 * occur between a structure change and the deferred rebuild. Each field is pinned to its
		 * column's width at a fixed height of 24 by setting its minimum, preferred and maximum
		 * size. For example, columns 80 and 120 wide give fields of 80×24 and 120×24.
		 */
		private void syncFilterWidths(JTable table, List<JTextField> filters) {
			if (table == null || filters == null || table.getColumnCount() != filters.size()) return;
			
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
				((JPanel) filters.get(0).getParent()).revalidate();
			}
		}

		/**
		 * Field i is read as view column i. All non-blank fields are combined with AND, and when
		 * none are left the filter is cleared (null). For example, text in fields 0 and 2 gives
		 * two column filters, and only rows that pass both are shown. A field whose text yields no
		 * filter is skipped.
		 */
		private void updateFilter() {
			List<RowFilter<Object, Object>> filters = new ArrayList<>();
			for (int i = 0; i < drtColumnFilters.size(); i++) {
				String text = drtColumnFilters.get(i).getText();
				if (text != null && !text.trim().isEmpty()) {
					// Filter field i sits over view column i, so it is mapped to its model column.
					int modelColumn = stopsTable.convertColumnIndexToModel(i);
					Class<?> columnClass = tableModel.getColumnClass(modelColumn);
					RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
					if (columnFilter != null) filters.add(columnFilter);
				}
			}
			sorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
		}

		private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
			return MStudioTableUtils.createNumericFilter(text, columnIndex);
		}
		
		/**
		 * The type lookup passed to the dialog gives the stored class for an existing key (String
		 * when none was stored) and null for a new key. With rows selected, only those stops get
		 * the value; otherwise the user is asked whether to apply it to every stop of this layer.
		 * The column class is recorded only when the value is actually applied, and the undo state
		 * is taken before any change.
		 */
		private void addAttributeAction() {
			List<String> existingKeys = tableModel.getAttributeColumnKeys();
			DialogNewAttribute.Result input = DialogNewAttribute.show(this, "Add/Edit Attribute",
					existingKeys, k -> existingKeys.contains(k)
							? drtStopAttributeColumnClasses.getOrDefault(k, String.class) : null, true);
			if (input == null) {
				return;
			}
			String finalKey = input.name();
			Object value = input.value();
						
			int[] selectedRows = stopsTable.getSelectedRows();
			if (selectedRows.length > 0) {

//				Snapshot of the selected stops so the new attribute is undo-able.
				List<PtStopFacility> affected = new ArrayList<>();
				for (int row : selectedRows) {
					affected.add(tableModel.getStopAt(stopsTable.convertRowIndexToModel(row)));
				}
				networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);

				drtStopAttributeColumnClasses.put(finalKey, input.type().javaClass());
				for (PtStopFacility stop : affected) {
					stop.getAttributes().putAttribute(finalKey, value);
				}
			} else {
				int choice = JOptionPane.showConfirmDialog(this, "No selection. Apply to all DRT stops?", "Confirm", JOptionPane.YES_NO_OPTION);
				if (choice == JOptionPane.YES_OPTION) {
					networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(
							drtStopsManager.getAllDrtStops());
					drtStopAttributeColumnClasses.put(finalKey, input.type().javaClass());
					drtStopsManager.getAllDrtStops().forEach(s -> s.getAttributes().putAttribute(finalKey, value));
				}
			}
			tableModel.refresh();
			refreshStopsOnMap();
		}

		/**
		 * Removes the chosen key from every stop of this layer, whatever rows are selected, after
		 * taking the undo state of all of them.
		 */
		private void removeAttributeAction() {
			List<String> keys = tableModel.getAttributeColumnKeys();
			if (keys.isEmpty()) {
				JOptionPane.showMessageDialog(this, "No custom attributes exist.", "Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			String keyToRemove = (String) JOptionPane.showInputDialog(this, "Select attribute to remove:", "Remove Attribute", JOptionPane.PLAIN_MESSAGE, null, keys.toArray(), keys.get(0));
			if (keyToRemove != null) {
				networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(drtStopsManager.getAllDrtStops());
				drtStopsManager.getAllDrtStops().forEach(s -> s.getAttributes().removeAttribute(keyToRemove));
				tableModel.refresh();
				refreshStopsOnMap();
			}
		}

		/**
		 * Invalidates the painter's stop cache so that the map redraws stops from their current
		 * data.
		 */
		void refreshStopsOnMap() {
			if (networkPanel != null && networkPanel.getPainter() != null) {
				networkPanel.getPainter().invalidateStopCache();
			}
		}
		
		/** The network this tab's stops are bound to, for binding a new stop's link. */	
		Network networkOfTab() {
			return networkPanel.networkFor(drtStopsManager);
		}
		
		private String networkNameOfTab() {
			NetworkLayer layer = networkPanel.networkLayerFor(drtStopsManager);
			// Gives a fallback text for error messages when the layer has no network layer.
			return layer != null ? layer.getDisplayName() : "this layer's network";
		}
		
		/**
		 * A link at {@code node} for a new stop -- its first ingoing link, else its
		 * first outgoing link -- or null for an isolated node.
		 */	
		Link accessLinkOf(Node node) {
			if (!node.getIngoingLinks().isEmpty()) {
				return node.getIngoingLinks().values().iterator().next();
			}
			if (!node.getOutgoingLinks().isEmpty()) {
				return node.getOutgoingLinks().values().iterator().next();
			}
			return null;
		}
		
		/**
		 * Ask for a node ID and create a DRT stop there in this tab's layer. Empty
		 * or cancelled input does nothing.
		 */	
		private void addStopAction(ActionEvent e) {
			String nodeIdStr = JOptionPane.showInputDialog(this, "Enter Node ID to place new DRT stop at:");
			
			if (nodeIdStr != null && !nodeIdStr.trim().isEmpty()) {
				addStopAtNode(nodeIdStr.trim());
			}
		}
		
		/**
		 * Create a DRT stop at the given node of this tab's bound network -- the same
		 * placement the table's "Add DRT Stop" button performs. Returns the new stop,
		 * or null when no network is bound or the node is absent or isolated.
		 */	
		PtStopFacility addStopAtNode(String nodeIdStr) {
			Network tabNetwork = networkOfTab();
			if (tabNetwork == null) {
				JOptionPane.showMessageDialog(this,
						"This DRT stops layer is not bound to a loaded network.",
						"No Network", JOptionPane.ERROR_MESSAGE);
				return null;
			}

			// Trims again because addStopAtNodeFor hands its node id straight through without
			// trimming.
			Node node = tabNetwork.getNodes().get(Id.createIdForNode(nodeIdStr.trim()));
			if (node == null) {
				JOptionPane.showMessageDialog(this,
						"Node with ID '" + nodeIdStr + "' not found in " + networkNameOfTab() + ".",
						"Error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			
			Link accessLink = accessLinkOf(node);
			if (accessLink == null) {
				JOptionPane.showMessageDialog(this,
						"Node '" + node.getId() + "' has no links in " + networkNameOfTab()
								+ ", so the stop would have no link id.",
						"Isolated Node", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			
			// Binds the layer to the network layer that holds the tab's network, unless the layer
			// is already bound, before the stop is created on it.
			networkPanel.bindDrtStopsLayerIfUnbound(drtStopsManager,
				networkPanel.networkLayerHolding(tabNetwork));
	
			// The stop id is suggested from the node id. The same string is used to rebuild the Id
			// passed to the undo record, so the undo entry matches the new stop.
			String stopIdStr = drtStopsManager.suggestNextStopId(node.getId().toString());
			PtStopFacility newStop = drtStopsManager.addStopFacility(node, stopIdStr, accessLink);
			networkPanel.getAppReference().getUndoRedoManager()
					.recordDrtStopAddition(Id.createId(stopIdStr, PtStopFacility.class), drtStopsManager);

			tableModel.refresh();
			networkPanel.onDataChanged();
			return newStop;
		}

		private void removeSelectedStopsAction(ActionEvent e) {
			int[] selectedViewRows = stopsTable.getSelectedRows();
			if (selectedViewRows.length == 0) {
				JOptionPane.showMessageDialog(this, "Please select one or more DRT stops to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
				return;
			}

			int choice = JOptionPane.showConfirmDialog(this,
					"Delete " + selectedViewRows.length + " DRT stop(s)?",
					"Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

			if (choice == JOptionPane.YES_OPTION) {
				List<PtStopFacility> stopsToRemove = new ArrayList<>();
				for (int viewRow : selectedViewRows) {
					int modelRow = stopsTable.convertRowIndexToModel(viewRow);
					stopsToRemove.add(tableModel.getStopAt(modelRow));
				}

				// The undo record is taken before removal and fills only the stop list argument,
				// so undo can restore exactly these stops.
				networkPanel.getAppReference().getUndoRedoManager().recordDeletion(null, null, null, null, stopsToRemove, null, null, null,null,null);
				drtStopsManager.removeStops(stopsToRemove);
				tableModel.refresh();
				networkPanel.onDataChanged();
			}
		}

		/**
		 * With rows selected, their ids are added to the highlighted set without clearing it. The
		 * map selection is then replaced by every highlighted stop of this layer, but only the
		 * rows just selected are focused. With no rows selected, all highlighted stops are
		 * focused. A single point is padded by 500 on each side; otherwise each side gets a 10 %
		 * margin. For example, a 1000 × 200 box grows by 100 and 20 per side, to 1200 × 240.
		 */
		private void showStopsOnMap() {
			int[] selectedViewRows = stopsTable.getSelectedRows();
			List<PtStopFacility> stopsToFocus = new ArrayList<>();

			if (selectedViewRows.length > 0) {
				for (int viewRow : selectedViewRows) {
					int modelRow = stopsTable.convertRowIndexToModel(viewRow);
					PtStopFacility stop = tableModel.getStopAt(modelRow);
					if (stop != null) {
						highlightedStopIds.add(stop.getId());
						stopsToFocus.add(stop);
					}
				}
				networkPanel.getSelectionModel().clearSelection();

				for (PtStopFacility stop : drtStopsManager.getAllDrtStops()) {
					if (highlightedStopIds.contains(stop.getId())) {
						networkPanel.getSelectionModel().addDrtStopToSelection(stop);
					}
				}
				stopsTable.repaint();
			} else {
				for (PtStopFacility stop : drtStopsManager.getAllDrtStops()) {
					if (highlightedStopIds.contains(stop.getId())) {
						stopsToFocus.add(stop);
					}
				}
			}

			if (stopsToFocus.isEmpty()) {
				return;
			}

			Envelope envelope = new Envelope();
			List<MStudioCoord> coordsToAnimate = new ArrayList<>();
			for (PtStopFacility stop : stopsToFocus) {
				// Stops without a coordinate are left out of both the zoom box and the animation.
				// If none have one, the box stays null and no zoom happens.
				if (stop.getCoord() != null) {
					envelope.expandToInclude(stop.getCoord().getX(), stop.getCoord().getY());
					coordsToAnimate.add(stop.getCoord());
				}
			}

			if (!envelope.isNull()) {
				if (envelope.getWidth() == 0 && envelope.getHeight() == 0) {
					envelope.expandBy(500);
				} else {
					envelope.expandBy(envelope.getWidth() * 0.1, envelope.getHeight() * 0.1);
				}
				networkPanel.zoomToMatsimEnvelope(envelope);
			}

			networkPanel.playPositionHighlight(coordsToAnimate);
			networkPanel.repaint();
			
			// Brings the map window to the front, since this editor is a separate frame.
			Window mainWindow = SwingUtilities.getWindowAncestor(networkPanel);
			if (mainWindow != null) {
				mainWindow.toFront();
				mainWindow.requestFocus();
			}
		}
		
		/**
		 * Replaces the highlighted ids with those of the given stops. With at least one stop, the
		 * table is sorted descending on the pin column; with none, the existing sort keys are
		 * kept. The null check covers a call made before the table exists.
		 */
		public void setSelectedStops(List<PtStopFacility> selectedStops) {
			highlightedStopIds.clear();

			if (selectedStops != null && !selectedStops.isEmpty()) {
				highlightedStopIds.addAll(selectedStops.stream().map(PtStopFacility::getId).collect(Collectors.toSet()));

				sorter.setSortKeys(List.of(new RowSorter.SortKey(DrtStopsTableModel.COL_SELECTED, SortOrder.DESCENDING)));
				sorter.sort();
			}

			if (stopsTable != null) {
				stopsTable.repaint();
			}
		}
	}
}
