/*
 * Shows the annotation manager's comments and drawings in a sortable table with a filter field per
 * column, and keeps the map panel in step with it. Cell edits go through the nested table model,
 * which records undo state and then writes comment text straight into the annotation objects. The
 * dialog's highlightedAnnotationIds set backs the checkbox column and drives the map selection. An
 * undo mark is taken when the dialog opens, on Apply, and on outside data changes while nothing is
 * pending, and Discard reverts to it. The dialog registers as a data-change listener in its
 * constructor and unregisters in dispose, which OK, Cancel and every confirmed close end in.
 */
package de.quavario.studio.annotations;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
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
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

/**
 * Listens for application data changes so that edits made elsewhere reload the table through
 * onDataChanged.
 */
public class EditorDialogAnnotations extends JFrame implements QuavaRioGuiApp.DataChangeListener
{	
	private static final long serialVersionUID = 1L;
	/**
	 * Brought to the front after Show on Map, so the map becomes visible; it may be null, which
	 * showOnMap checks.
	 */
	private JFrame parentFrame;
	private final AnnotationManager annotationManager;
	private final QuavaRioPanel networkPanel;
	private JTable annotationTable;
	private AnnotationTableModel tableModel;
	private TableRowSorter<AnnotationTableModel> sorter;
	private List<JTextField> columnFilters = new ArrayList<>();
    /**
     * Ids of pinned annotations, read and written both by the dialog and by the table model's
     * checkbox column. Ids rather than objects are kept, so pins still match their annotations
     * after refreshData rebuilds the row list.
     */
    private Set<UUID> highlightedAnnotationIds = new HashSet<>();
	/**
	 * Undo position that the Discard path of cancelAndRestore reverts to.
	 */
	private Object initialUndoMark;
	/**
	 * While true, setValueAt skips its per-cell undo record, because the caller has already
	 * recorded state for every affected row.
	 */
	public boolean isBulkEditing = false;
    /**
     * Set by any table-model event that is not an external refresh, so toggling a checkbox also
     * counts as a change; cleared only by applyChanges.
     */
    private boolean hasUnsavedChanges = false;    
    /**
     * Raised only during onDataChanged, so that reloads caused by outside changes do not count as
     * unsaved edits.
     */
    private boolean isExternalRefresh = false;    

	public EditorDialogAnnotations(JFrame parent, AnnotationManager manager, QuavaRioPanel panel)
	{
		super("Annotations Editor");
		this.parentFrame = parent;
		this.annotationManager = manager;
		this.networkPanel = panel;
		// The model is created after this registration, so an early callback could find tableModel
		// still null; onDataChanged checks for that.
		this.networkPanel.getAppReference().addDataChangeListener(this);
		// Baseline taken before any edit in this dialog, so discarding reverts exactly the edits
		// made here.
		this.initialUndoMark = this.networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
		setSize(800, 600);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		// The model gets the dialog so it can reach the highlight set, the bulk-edit flag and the
		// network panel.
		tableModel = new AnnotationTableModel(this, annotationManager.getAnnotations());
		annotationTable = new JTable(tableModel);
		
		annotationTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// With cell selection on, getSelectedRows still returns every row that holds a selected
		// cell, which the remove, show and bulk-set actions rely on.
		annotationTable.setCellSelectionEnabled(true);
		MStudioTableUtils.applyPinHeaderRenderer(annotationTable, AnnotationTableModel.COL_SELECTED, "Pinned");
		MStudioTableUtils.setupColumnFormatMenu(
			    annotationTable, 
			    AnnotationTableModel.BASE_COLUMN_NAMES.length);        
        annotationTable.setAutoCreateRowSorter(false);
        annotationTable.setRowHeight(24);
		// The sorter is kept in a field so that updateFilter and setSelectedAnnotations work on
		// the same instance the table uses.
		sorter = new TableRowSorter<>(tableModel);
		annotationTable.setRowSorter(sorter);
		
		MStudioTableUtils.applySelectionRenderers(annotationTable);
		MStudioTableUtils.setupSelectionClearOnEscape(annotationTable);
		MStudioTableUtils.setupImmediateCheckboxEdit(annotationTable);
		addRightClickContextMenu(annotationTable);

		JPanel filterPanel = new JPanel();
		filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		// Each of the three document events refilters, so every keystroke, deletion or attribute
		// change in a filter field updates the visible rows at once.
		DocumentListener listener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateFilter();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateFilter();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateFilter();
			}
		};

		// columnFilters is passed in to be filled; syncFilterWidths needs it to hold exactly one
		// field per table column and does nothing otherwise.
		rebuildFilterPanel(filterPanel, annotationTable, tableModel, columnFilters, listener);
        JScrollPane scrollPane = new JScrollPane(annotationTable);
        scrollPane.setBorder(null);

		MStudioTableUtils.installFilterHeader(scrollPane, annotationTable, filterPanel, columnFilters);
		add(scrollPane, BorderLayout.CENTER);


	    // Only margin changes, such as a user resizing a column, are acted on; the filter fields
	    // are then resized to match.
	    annotationTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
	        @Override public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(annotationTable, columnFilters); }
	        @Override public void columnAdded(TableColumnModelEvent e) {}
	        @Override public void columnRemoved(TableColumnModelEvent e) {}
	        @Override public void columnMoved(TableColumnModelEvent e) {}
	        @Override public void columnSelectionChanged(ListSelectionEvent e) {}
	    });

	    JPanel bottomButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    JButton cancelButton = new JButton("Cancel");
	    cancelButton.addActionListener(e -> cancelAndRestore());
	    
	    JButton applyButton = new JButton("Apply");
	    applyButton.addActionListener(e -> applyChanges());
	    
	    JButton okButton = new JButton("OK");
	    // Stopping an open editor first makes the typed value reach setValueAt. OK closes without
	    // asking, since edits already live in the annotation objects.
	    okButton.addActionListener(e -> {
	        if (annotationTable.isEditing()) annotationTable.getCellEditor().stopCellEditing();
	        dispose();
	    });

	    bottomButtonPanel.add(cancelButton);
	    bottomButtonPanel.add(applyButton);
	    bottomButtonPanel.add(okButton);

	        // Left-side action buttons

        JPanel sideButtonPanel = MStudioTableUtils.createWrapButtonPanel(0);

	    
	    JButton removeButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected", "delete.svg", 24);
	    removeButton.addActionListener(e -> removeSelected());

	    JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
	    showOnMapButton.addActionListener(e -> showOnMap());
	    
	    JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
	    MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, annotationTable);


		sideButtonPanel.add(removeButton);
		sideButtonPanel.add(showOnMapButton);
	    sideButtonPanel.add(selectPinnedButton);


	    JPanel southPanel = new JPanel(new BorderLayout());
	    southPanel.add(sideButtonPanel, BorderLayout.WEST);
	    southPanel.add(bottomButtonPanel, BorderLayout.EAST);
	    add(southPanel, BorderLayout.SOUTH);
	    
	    // Added after the model's constructor has run its first refreshData, so that initial load
	    // never marks the dialog as changed.
	    tableModel.addTableModelListener(e -> {
	        if (!isExternalRefresh) {
	            hasUnsavedChanges = true;
	        }
	    });
	    
	    // Closing the window is routed through cancelAndRestore, which can keep the window open
	    // when the user picks Cancel.
	    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	    addWindowListener(new WindowAdapter() {
	        @Override
	        public void windowClosing(WindowEvent e) {
	            cancelAndRestore();
	        }
	    });
	    UIUtils.addCloseOnWShortcut(this);
	}
	
	@Override
	public void onDataChanged() {
	    // The flag stops refreshData's table event from setting hasUnsavedChanges; finally resets
	    // it even if the refresh throws.
	    isExternalRefresh = true;
	    try {
	        // The baseline moves forward only when nothing is pending. With unsaved edits it stays
	        // put, so Discard still reaches back before the user's own edits in this dialog.
	        if (!hasUnsavedChanges) {
	            this.initialUndoMark = this.networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
	        }
	        if (tableModel != null && annotationManager != null) {
	            tableModel.refreshData(annotationManager.getAnnotations());
	        }
	    } finally {
	        isExternalRefresh = false;
	    }
	}

	/**
	 * Nothing is written here, because edits were already applied to the annotations. Apply
	 * commits an open cell editor and moves the undo baseline, so a later Discard keeps everything
	 * done so far.
	 */
	private void applyChanges() {
	    if (annotationTable.isEditing()) {
	        annotationTable.getCellEditor().stopCellEditing();
	    }
	    hasUnsavedChanges = false;
	    this.initialUndoMark = this.networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
	}

	/**
	 * Closes directly when nothing is pending; otherwise the user's choice decides: Cancel keeps
	 * the window open, save applies and closes, and Discard reverts to the baseline.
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
	        return;
	    }
	    
	    // DISCARD
	    networkPanel.getAppReference().getUndoRedoManager().revertToMark(initialUndoMark);
	    // After the revert, the map selection is cleared and the panel, layer controls and view
	    // are refreshed so that they show the restored state.
	    networkPanel.getSelectionModel().clearSelection();
	    networkPanel.onDataChanged();
	    networkPanel.getAppReference().rebuildLayerControls();
	    networkPanel.repaint();
	    
	    dispose();
	}
	
	@Override
	public void dispose() {
	    // Unregistering before super.dispose keeps later data changes from refreshing a closed
	    // dialog.
	    networkPanel.getAppReference().removeDataChangeListener(this);
	    super.dispose();
	}

    private void removeSelected()
    {
    	// View rows are mapped to model rows because sorting and filtering change the displayed
    	// order.
    	int[] selectedRows = annotationTable.getSelectedRows();
    	if (selectedRows.length == 0) return;

    	int choice = javax.swing.JOptionPane.showConfirmDialog(this, "Delete " + selectedRows.length + " annotation(s)?",
    			"Confirm Deletion", javax.swing.JOptionPane.YES_NO_OPTION);
    	if (choice != javax.swing.JOptionPane.YES_OPTION) return;

    	List<AnnotationManager.Annotation> toRemove = new ArrayList<>();
    	for (int row : selectedRows)
    	{
    		toRemove.add(tableModel.getAnnotationAt(annotationTable.convertRowIndexToModel(row)));
    	}
    	
    	// The deletion is recorded before the annotations are removed, so the undo manager still
    	// holds the removed objects.
    	if (networkPanel.getAppReference().getUndoRedoManager() != null)
    	{
    		networkPanel.getAppReference().getUndoRedoManager().recordDeletion(null, null, null, null, null, null, null, null, toRemove, null);
    	}
    	
    	toRemove.forEach(annotationManager::removeAnnotation);
    	// This refresh does not set isExternalRefresh, so its table event marks the dialog as
    	// changed.
    	tableModel.refreshData(annotationManager.getAnnotations());
    	networkPanel.repaint();
    }

    private void showOnMap()
    {
    	// With table rows selected, they are added to the pins and the map selection is rebuilt.
    	// With no selection, the existing pins become the zoom target.
    	int[] selectedViewRows = annotationTable.getSelectedRows();
    	List<AnnotationManager.Annotation> annotationsToFocus = new ArrayList<>();

    	if (selectedViewRows.length > 0)
    	{
    		// If there IS a selection, add it to the internal highlight set.
    		for (int viewRow : selectedViewRows)
    		{
    			int modelRow = annotationTable.convertRowIndexToModel(viewRow);
    			AnnotationManager.Annotation annotation = tableModel.getAnnotationAt(modelRow);
    			if (annotation != null)
    			{
    				// Pins are only added here and never cleared, so repeated presses with
    				// different selections keep adding to the set.
    				this.highlightedAnnotationIds.add(annotation.id);
    				annotationsToFocus.add(annotation);
    			}
    		}

    		// Update main map selection model
    		networkPanel.getSelectionModel().clearSelection();
    		// The map selection is rebuilt from the whole pin set, in the manager's order, not
    		// only from the rows selected now.
    		for (AnnotationManager.Annotation annotation : annotationManager.getAnnotations())
    		{
    			if (this.highlightedAnnotationIds.contains(annotation.id))
    			{
    				networkPanel.getSelectionModel().toggleSelection(annotation);
    			}
    		}

    		annotationTable.repaint(); // Repaint to show new selection colors
    	}
    	else
    	{
    		// If there is NO selection, just use the current highlight set for the focus target.
    		for (AnnotationManager.Annotation annotation : annotationManager.getAnnotations())
    		{
    			if (this.highlightedAnnotationIds.contains(annotation.id))
    			{
    				annotationsToFocus.add(annotation);
    			}
    		}
    	}

    	// Nothing to show: no rows selected and no pins, or pins whose annotations no longer
    	// exist.
    	if (annotationsToFocus.isEmpty()) return;

    	// --- All logic below uses the `annotationsToFocus` list ---

    	Envelope envelope = new Envelope();
    	// A comment adds its one position to the animation list. A drawing adds its first and last
    	// point, but the zoom envelope covers all of its points.
    	List<MStudioCoord> coordsToAnimate = new ArrayList<>();
    	for (AnnotationManager.Annotation annotation : annotationsToFocus)
    	{
    		if (annotation instanceof AnnotationManager.Comment)
    		{
    			AnnotationManager.Comment comment = (AnnotationManager.Comment) annotation;
    			envelope.expandToInclude(comment.position.getX(), comment.position.getY());
    			coordsToAnimate.add(comment.position);
    		}
    		else if (annotation instanceof AnnotationManager.Drawing)
    		{
    			AnnotationManager.Drawing drawing = (AnnotationManager.Drawing) annotation;
    			// A drawing with no points adds nothing to either the envelope or the animation
    			// list.
    			if (!drawing.points.isEmpty())
    			{
    				// Add both start and end points for the drawing to the animation list
    				coordsToAnimate.add(drawing.points.get(0));
    				coordsToAnimate.add(drawing.points.get(drawing.points.size() - 1));
    				// Expand the envelope to include all points for accurate zooming
    				drawing.points.forEach(p -> envelope.expandToInclude(p.getX(), p.getY()));
    			}
    		}
    	}

    	// The envelope stays null when no point was added at all. A single comment gives zero
    	// width and height, and expandBy(500) widens each side by 500, giving a 1000 by 1000 box
    	// centred on the point.
    	if (!envelope.isNull())
    	{
    		if (envelope.getWidth() == 0 && envelope.getHeight() == 0)
    		{
    			envelope.expandBy(500); // Buffer for single points
    		}
    		networkPanel.zoomToMatsimEnvelope(envelope);
    	}
    	
        networkPanel.playPositionHighlight(coordsToAnimate);
    	networkPanel.repaint();

    	// Raising the parent window puts the map in front of this dialog after zooming.
    	if (parentFrame != null)
    	{
    		parentFrame.toFront();
    		parentFrame.requestFocus();
    	}
    }
    
    /**
     * Replaces the pins with the given annotations' ids. Null or an empty list clears every pin
     * and leaves the sort order unchanged. Otherwise the table sorts descending on the checkbox
     * column, so checked (true) rows come first. The map selection is not changed here.
     */
    public void setSelectedAnnotations(List<AnnotationManager.Annotation> selectedAnnotations)
    {
        highlightedAnnotationIds.clear();
        if (selectedAnnotations != null && !selectedAnnotations.isEmpty())
        {
            highlightedAnnotationIds.addAll(selectedAnnotations.stream()
                .map(a -> a.id)
                .collect(Collectors.toSet()));
            
            // Sort by the checkbox column (index 0) in descending order to bring highlights to the top.
            sorter.setSortKeys(List.of(new RowSorter.SortKey(AnnotationTableModel.COL_SELECTED, SortOrder.DESCENDING)));
            sorter.sort();
        }
        // The table may still be null if this is called before the constructor has created it.
        if (annotationTable != null) {
            annotationTable.repaint();
        }
    }

	private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, List<JTextField> filters, DocumentListener listener)
	{
		MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
	}

	/**
	 * Returns early while the number of filter fields differs from the column count, for example
	 * before the filter panel is built.
	 */
	private void syncFilterWidths(JTable table, List<JTextField> filters)
	{
		if (table == null || table.getColumnModel() == null || filters == null || table.getColumnCount() != filters.size()) return;

		final int filterHeight = 24; // Fixed height
		
		// Set each filter's size to match the table column's width.
		for (int i = 0; i < table.getColumnCount(); i++)
		{
			// Field i is sized to view column i, so the filters follow columns that were moved as
			// well as resized.
			int colWidth = table.getColumnModel().getColumn(i).getWidth();
			JTextField filterField = filters.get(i);
			
			// Use setMinimumSize, setPreferredSize, and setMaximumSize to
			// ensure the layout manager cannot resize the field.
			Dimension size = new Dimension(colWidth, filterHeight);
			filterField.setMinimumSize(size);
			filterField.setPreferredSize(size);
			filterField.setMaximumSize(size);
		}
		
		// Revalidate the parent panel once at the end
		if (!filters.isEmpty())
		{
			// All filter fields are assumed to share one parent JPanel; that parent is laid out
			// once after every size has been set.
			JPanel parent = (JPanel) filters.get(0).getParent();
			parent.revalidate();
			parent.repaint();
		}
	}

	
    /**
     * Copies the selected cells in view order as tab-separated text with one line per row. For
     * example, rows 0 and 2 with columns 1 and 3 give "a<TAB>b", a newline, "c<TAB>d" and a
     * newline. Since getSelectedColumns is ascending, a tab goes after every column but the last.
     * Null cells become empty text.
     */
    private void copyTableSelectionToClipboard(JTable table) {
	    int[] selectedRows = table.getSelectedRows();
	    int[] selectedCols = table.getSelectedColumns();

	    if (selectedRows.length == 0 || selectedCols.length == 0) return;

	    StringBuilder sb = new StringBuilder();
	    for (int r : selectedRows) {
	        for (int c : selectedCols) {
	            Object value = table.getValueAt(r, c);
	            sb.append(value == null ? "" : value.toString());
	            if (c < selectedCols[selectedCols.length - 1]) {
	                sb.append("\t");
	            }
	        }
	        sb.append("\n");
	    }

	    StringSelection stringSelection = new StringSelection(sb.toString());
	    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	    clipboard.setContents(stringSelection, stringSelection);
	}
    
    private void addRightClickContextMenu(JTable table) {
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                // A right click on an unselected row selects only that row; a click inside the
                // existing selection keeps every selected row, so the menu acts on all of them.
                if (SwingUtilities.isRightMouseButton(e)) {
                    int r = table.rowAtPoint(e.getPoint());
                    if (r >= 0 && !table.isRowSelected(r)) {
                        table.setRowSelectionInterval(r, r);
                    }
                    if (table.getSelectedRowCount() == 0) return;

                    JPopupMenu popupMenu = new JPopupMenu();
                    int clickedColumn = table.columnAtPoint(e.getPoint());
                    // The clicked view column is attached to the popup as a client property before
                    // the standard items are added.
                    popupMenu.putClientProperty("clickedColumn", clickedColumn);                    
                    MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);

                    int mouseCol = table.columnAtPoint(e.getPoint());
                    // r can be -1 here when the click is below the last row while rows are still
                    // selected; isCellEditable is then called with that index. The checkbox column
                    // has no bulk set-value item.
                    if (mouseCol >= 0
                            && table.convertColumnIndexToModel(mouseCol) != AnnotationTableModel.COL_SELECTED
                            && table.isCellEditable(r, mouseCol)) {
                        popupMenu.add(new JSeparator());
                        // Offered only when the clicked cell is editable, which in this model
                        // means the text column of a comment row.
                        JMenuItem setValueItem = new JMenuItem("Set value for selected " + table.getSelectedRowCount() + " items...");
                        setValueItem.addActionListener(ae -> {
                            String newValue = JOptionPane.showInputDialog(EditorDialogAnnotations.this, "Enter new value for '" + table.getColumnName(mouseCol) + "':");
                            // A null value means the input dialog was cancelled; an empty string
                            // is still applied and clears the text.
                            if (newValue != null) {
                                // One undo snapshot covers all selected rows, drawings included,
                                // though setBulkValueAt changes only comment rows.
                                int[] modelRowsToUpdate = new int[table.getSelectedRows().length];
                                List<AnnotationManager.Annotation> annotationsForUndo = new ArrayList<>();
                                for (int i = 0; i < table.getSelectedRows().length; i++) {
                                    int modelRow = table.convertRowIndexToModel(table.getSelectedRows()[i]);
                                    modelRowsToUpdate[i] = modelRow;
                                    annotationsForUndo.add(tableModel.getAnnotationAt(modelRow));
                                }
                                if (!annotationsForUndo.isEmpty()) {
                                    networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(annotationsForUndo);
                                }
                                isBulkEditing = true;
                                try {
                                    tableModel.setBulkValueAt(newValue, modelRowsToUpdate, table.convertColumnIndexToModel(mouseCol));
                                } finally {
                                    isBulkEditing = false;
                                }
                            }
                        });
                        popupMenu.add(setValueItem);
                    }
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }
    
	/**
	 * Active filters are combined with AND across columns. For example, "com" in the Type field
	 * and "a.b" in the text field show only comment rows whose text contains the literal "a.b", in
	 * any case.
	 */
	private void updateFilter()
	{
		List<RowFilter<Object, Object>> rowFilters = new ArrayList<>();
		for (int i = 0; i < columnFilters.size(); i++)
		{
			String text = columnFilters.get(i).getText();
			if (text != null && !text.trim().isEmpty())
			{
				// The typed text is quoted, so it matches literally without case, anywhere in the
				// cell's string. Whitespace-only text adds no filter, and all active filters must
				// match. Filter field i sits over view column i, so it is mapped to its model column.
				rowFilters.add(RowFilter.regexFilter("(?i)" + Pattern.quote(text), annotationTable.convertColumnIndexToModel(i)));
			}
		}
		// A null filter shows every row again once all fields are blank.
		sorter.setRowFilter(rowFilters.isEmpty() ? null : RowFilter.andFilter(rowFilters));
	}
	
	// Checkbox state is kept in the dialog's highlightedAnnotationIds
    private static class AnnotationTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel, MStudioTableUtils.FieldCalculatorModel
    {
        private static final long serialVersionUID = 1L;
        private final EditorDialogAnnotations parentDialog;
        private List<AnnotationManager.Annotation> annotationList;
        
        /**
         * Column 0 is the unnamed checkbox column and column 4 the id; columns 1 to 3 are referred
         * to by literal numbers in the methods below.
         */
        public static final String[] BASE_COLUMN_NAMES = {"", "Type", "Text / Details", "Color", "ID"};

		static final int COL_SELECTED = 0;
		static final int COL_ID = 4;
        
    	/**
    	 * Called before the field calculator writes values. It raises the bulk flag so that
    	 * setValueAt skips per-cell undo records, and takes one snapshot of all affected model
    	 * rows. endFieldCalculatorEdit must follow, or later single edits will record no undo.
    	 */
    	@Override public void beginFieldCalculatorEdit(int[] affectedModelRows) {
            parentDialog.isBulkEditing = true;
            List<AnnotationManager.Annotation> annotationsForUndo = new ArrayList<>();
            for (int modelRow : affectedModelRows) {
                annotationsForUndo.add(this.annotationList.get(modelRow));
            }
            if (!annotationsForUndo.isEmpty()) {
                parentDialog.networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(annotationsForUndo);
            }
        }
        @Override public void endFieldCalculatorEdit() { parentDialog.isBulkEditing = false; }

        public AnnotationTableModel(EditorDialogAnnotations parent, List<AnnotationManager.Annotation> annotations) {
            this.parentDialog = parent;
            refreshData(annotations);
        }
        
        /**
         * A row counts as checked when its annotation's id is pinned in the dialog.
         */
        @Override public boolean isRowChecked(int modelRow) {
            return parentDialog.highlightedAnnotationIds.contains(annotationList.get(modelRow).id);
        }

        /**
         * The pin set changes at once, so isRowChecked reflects the new state as soon as
         * setValueAt fires its row update. The map selection is rebuilt later from every pinned
         * row in table order.
         */
        @Override public void setRowChecked(int modelRow, boolean isChecked) {
            final UUID changedId = annotationList.get(modelRow).id;

            // Step 1: Update the highlight state immediately.
            if (isChecked) {
                parentDialog.highlightedAnnotationIds.add(changedId);
            } else {
                parentDialog.highlightedAnnotationIds.remove(changedId);
            }
            
            // Step 2: Defer the map selection sync and repaint to the next
            // cycle of the Swing Event Dispatch Thread.
	    SwingUtilities.invokeLater(() -> {
            	// Synchronize the main map selection model
            	parentDialog.networkPanel.getSelectionModel().clearSelection();
            	for (AnnotationManager.Annotation annotation : this.annotationList)
            	{
            		if (parentDialog.highlightedAnnotationIds.contains(annotation.id))
            		{
            			parentDialog.networkPanel.getSelectionModel().toggleSelection(annotation);
            		}
            	}
            	parentDialog.networkPanel.repaint();
            });
        }

        /**
         * Copying the list means that annotations added to or removed from the manager change the
         * rows only on the next refresh.
         */
        public void refreshData(List<AnnotationManager.Annotation> annotations) {
            this.annotationList = new ArrayList<>(annotations);
            fireTableDataChanged();
        }
        
        public AnnotationManager.Annotation getAnnotationAt(int modelRowIndex) {
            return annotationList.get(modelRowIndex);
        }

        @Override public int getRowCount() { return annotationList.size(); }
        @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length; }
        @Override public String getColumnName(int column) { return BASE_COLUMN_NAMES[column]; }

        /**
         * The checkbox column comes from the pin set. Colour is shown as six hex digits:
         * Color(255,128,0) has RGB 0xFFFF8000, and masking off the alpha byte gives "#FF8000".
         * Other annotation types and unmatched columns return null.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == COL_SELECTED) return isRowChecked(rowIndex);

            AnnotationManager.Annotation annotation = annotationList.get(rowIndex);
            if (annotation instanceof AnnotationManager.Comment) {
                AnnotationManager.Comment comment = (AnnotationManager.Comment) annotation;
                switch (columnIndex) {
                    case 1: return "Comment";
                    case 2: return comment.text;
                    case 3: return String.format("#%06X", (0xFFFFFF & comment.color.getRGB()));
                    case COL_ID: return comment.id;
                }
            } else if (annotation instanceof AnnotationManager.Drawing) {
                AnnotationManager.Drawing drawing = (AnnotationManager.Drawing) annotation;
                switch (columnIndex) {
                    // Any tool other than PEN is shown as "Highlight".
                    case 1: return drawing.tool == AnnotationManager.Tool.PEN ? "Drawing" : "Highlight";
                    case 2: return drawing.points.size() + " points";
                    case 3: return String.format("#%06X", (0xFFFFFF & drawing.color.getRGB()));
                    case COL_ID: return drawing.id;
                }
            }
            return null;
        }

        /**
         * Boolean makes the first column render as a checkbox, and UUID lets the id column sort on
         * the id values.
         */
        @Override public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == COL_SELECTED) return Boolean.class;
            if (columnIndex == COL_ID) return UUID.class;
            return String.class;
        }

        /**
         * Only the checkbox and a comment's text can be edited; a drawing's details are a derived
         * point count.
         */
        @Override public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (columnIndex == COL_SELECTED) return true;
            return columnIndex == 2 && annotationList.get(rowIndex) instanceof AnnotationManager.Comment;
        }
        
        /**
         * A checkbox change records no undo; the row update it fires is still seen by the dialog
         * and marks it as changed.
         */
        @Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == COL_SELECTED) {
                setRowChecked(rowIndex, (Boolean) aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
                return;
            }

            AnnotationManager.Annotation annotation = annotationList.get(rowIndex);
            // Single edits record their own snapshot before the text changes, so undo can restore
            // the old text.
            if (!parentDialog.isBulkEditing) {
                parentDialog.networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(Collections.singletonList(annotation));
            }

            if (columnIndex == 2 && annotation instanceof AnnotationManager.Comment) {
                ((AnnotationManager.Comment) annotation).text = aValue.toString();
                // The map is repainted because it draws the comment text.
                fireTableCellUpdated(rowIndex, columnIndex);
                parentDialog.networkPanel.repaint();
            }
        }
        
        /**
         * Changes only the text of comment rows in column 2 and silently skips other rows and
         * columns. It records no undo itself, relying on the caller, and fires one full-table
         * event at the end instead of one per row.
         */
        public void setBulkValueAt(Object aValue, int[] modelRows, int columnIndex) {
             for (int modelRow : modelRows) {
                AnnotationManager.Annotation annotation = annotationList.get(modelRow);
                 if (columnIndex == 2 && annotation instanceof AnnotationManager.Comment) {
                    ((AnnotationManager.Comment) annotation).text = aValue.toString();
                }
            }
            fireTableDataChanged(); 
        }
    }
}
