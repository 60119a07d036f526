/*
 * Backs the transit-lines table: one row per schedule line, sorted by id text, with four fixed
 * columns followed by one column for each attribute key found on any line. Checkbox state is not
 * stored on the lines but in the parent tab's checkedLineIds and checkedRouteIds sets, and the map
 * is synced afterwards on the event thread. Attribute column types are kept in
 * EditorDialogTransit's static lineAttributeColumnClasses map and reused across refreshes. Cell
 * edits, type changes and field-calculator runs record undo state through getURM before they
 * change attributes and mark the dialog as unsaved.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.studio.MStudioTableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

class TransitLinesTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel,
																	MStudioTableUtils.ColumnFormatModel,
																	MStudioTableUtils.FieldCalculatorModel,
																	MStudioTableUtils.NewAttributeColumnModel{
	private static final long serialVersionUID = 1L;
	/**
	 * This is a sorted snapshot that is replaced on each refresh; model row indexes refer to
	 * positions in this list.
	 */
	private List<PtLine> lines;
	private TransitManager transitManager;
	private EditorDialogTransit.LayerTab parentDialog; 
	/**
	 * While true, setRowChecked skips its own map sync, and endBulkSelectionChange does one
	 * deferred sync for the whole batch.
	 */
	private boolean inBulkSelectionChange = false;

	@Override public void beginBulkSelectionChange() { this.inBulkSelectionChange = true; }
    @Override
    public void endBulkSelectionChange() {
        this.inBulkSelectionChange = false;
        SwingUtilities.invokeLater(() -> { 
            parentDialog.syncSelectionToMap(); 
            parentDialog.repaint();
            parentDialog.refreshShowOnMapButtonStates();
        });
    }
    @Override public boolean isRowChecked(int modelRow) {
        // Checked state is keyed by line id in the parent, so it survives a refresh that reorders
        // the rows.
        return parentDialog.checkedLineIds.contains(getLineAt(modelRow).getId());
    }
    @Override
    public void setRowChecked(int modelRow, boolean checked) {
        PtLine targetLine = getLineAt(modelRow);
        Id<PtLine> lId = targetLine.getId();
        // Checking a line adds only the line id; unchecking it also removes all of its route ids
        // from checkedRouteIds.
        if (checked) parentDialog.checkedLineIds.add(lId);
        else {
            parentDialog.checkedLineIds.remove(lId);
            // Unchecking a line also unchecks its routes
            for(Id<PtRoute> rId : targetLine.getRoutes().keySet()) parentDialog.checkedRouteIds.remove(rId);
        }
        // The sync, repaint and button-state refresh are deferred with invokeLater so they run
        // after the current event has finished.
        if (!inBulkSelectionChange) SwingUtilities.invokeLater(() -> { 
        	parentDialog.syncSelectionToMap(); // Forced visual refresh
        	parentDialog.repaint(); 
            parentDialog.refreshShowOnMapButtonStates();
        });
    }
    
	/**
	 * Comes from a TreeSet, so attribute columns appear in alphabetical key order after the base
	 * columns.
	 */
	private List<String> attributeColumnKeys; 

	public static final int COL_SELECTED = 0;
	public static final int COL_ID = 1;
	private static final int COL_ROUTE_COUNT = 2;
	private static final int COL_MODES = 3;
	/**
	 * Attribute column c maps to attributeColumnKeys.get(c - 4); for example, model column 5 is
	 * the second key.
	 */
	public static final String[] BASE_COLUMN_NAMES = { "", "Line ID", "Number of Routes", "Modes" };

	/**
	 * Holds column names that no line has yet, so refresh still creates a column for them.
	 */
	private final Set<String> pendingColumns = new TreeSet<>();

	/**
	 * Registers the type, adds the name to pendingColumns so refresh builds the column even though
	 * no line has the attribute, then removes it. A later refresh keeps the column only if some
	 * line has gained that attribute. findColumn returns its index by name.
	 */
	@Override public int createAttributeColumn(String name, Class<?> type) {
        EditorDialogTransit.lineAttributeColumnClasses.put(name, type);
        pendingColumns.add(name);
        refresh();
        pendingColumns.remove(name);
        return findColumn(name);
    }
	@Override public void beginFieldCalculatorEdit(int[] affectedModelRows) {
        // The bulk flag makes setValueAt skip its per-cell undo recording; instead, the affected
        // lines are recorded once here. The rows are model indexes into lines.
        parentDialog.setBulkEditing(true);
        List<PtLine> affected = new ArrayList<>();
        for (int r : affectedModelRows) affected.add(lines.get(r));
        if (!affected.isEmpty()) parentDialog.getURM().recordStateBeforeEdit(affected);
    }
    @Override public void endFieldCalculatorEdit() { parentDialog.setBulkEditing(false); }

	public TransitLinesTableModel(EditorDialogTransit.LayerTab parentDialog, TransitManager manager) {
		this.parentDialog = parentDialog;
		this.transitManager = manager;
		// This must be set before refresh, which copies it as the old key list.
		this.attributeColumnKeys = new ArrayList<>();
		refresh();
	}

	public void refresh() {
		this.lines = transitManager.getTransitSchedule().getPtLines().values().stream()
				.sorted(Comparator.comparing(line -> line.getId().toString()))
				.collect(Collectors.toList());

		// The old keys are compared after rebuilding to decide which change event to fire.
		List<String> oldAttributeKeys = new ArrayList<>(this.attributeColumnKeys);

		Set<String> keys = new TreeSet<>();
		for (PtLine line : this.lines) {
			keys.addAll(line.getAttributes().getAsMap().keySet());
		}
		keys.addAll(pendingColumns);
		this.attributeColumnKeys = new ArrayList<>(keys);

		// Column classes are kept in the static map from EditorDialogTransit
		for (String key : this.attributeColumnKeys) {
            // A saved type is never overridden. Otherwise the first line with a non-null value
            // decides the type: for example, Integer 3 gives Integer.class, and a Long or Float
            // value falls back to String.
            if (!EditorDialogTransit.lineAttributeColumnClasses.containsKey(key)) {
                // Infer class only if we don't have a saved class type for this key
                Class<?> inferredClass = String.class;
                for (PtLine line : this.lines) {
                    Object value = line.getAttributes().getAttribute(key);
                    if (value != null) {
                        if (value instanceof Integer) {
                            inferredClass = Integer.class;
                        } else if (value instanceof Double) {
                            inferredClass = Double.class;
                        } else if (value instanceof Boolean) {
                            inferredClass = Boolean.class;
                        } else { // Default to String
                            inferredClass = String.class;
                        }
                        break; // Found a non-null value
                    }
                }
                EditorDialogTransit.lineAttributeColumnClasses.put(key, inferredClass);
            }
        }

		// A structure event makes a JTable with the default auto-create setting rebuild its
		// columns, so it is fired only when the key list has changed.
		if (this.attributeColumnKeys.equals(oldAttributeKeys)) {
			fireTableDataChanged();
		} else {
			fireTableStructureChanged();
		}
	}

	public List<String> getAttributeColumnKeys() {
		// Returns a copy, so callers cannot change the column order.
		return new ArrayList<>(this.attributeColumnKeys);
	}

	public PtLine getLineAt(int modelRow) {
		// An out-of-range row gives null instead of an exception.
		if (modelRow >= 0 && modelRow < this.lines.size()) {
			return lines.get(modelRow);
		}
		return null;
	}

	// modelColumnIndex is the MODEL column index
	@Override
	public void setColumnClass(int modelColumnIndex, Class<?> clazz) { 
		// SAFETY: This check prevents the user from changing the column type of the base columns (ID, Routes, etc.).
        if (modelColumnIndex < BASE_COLUMN_NAMES.length) {
            return;
        }
        
        String key = getColumnName(modelColumnIndex);
        if(key == null) return;
        
        // Checks all values before any change. Only Integer and Double targets can fail, for
        // example "3.5" to Integer. Null and blank values are skipped, and Boolean or String
        // targets always pass.
        List<Id<PtLine>> incompatibleLines = new ArrayList<>();

        for (PtLine line : this.lines) {
            Object value = line.getAttributes().getAttribute(key);
            if (value == null || value.toString().trim().isEmpty()) {
                continue;
            }
            try {
                if (clazz.equals(Integer.class)) {
                    Integer.parseInt(value.toString());
                } else if (clazz.equals(Double.class)) {
                    Double.parseDouble(value.toString());
                }
            } catch (NumberFormatException e) {
                incompatibleLines.add(line.getId());
            }
        }

        if (incompatibleLines.isEmpty()) {
            // RECORD STATE BEFORE ANY CHANGES
            parentDialog.getURM().recordStateBeforeEdit(lines); 
            parentDialog.markUnsavedChange();
            
            // UPDATE THE STATIC MAP
            EditorDialogTransit.lineAttributeColumnClasses.put(key, clazz);
            
            // Convert data
            for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
                // This loop goes over the schedule's current lines rather than the snapshot.
                Object oldValue = line.getAttributes().getAttribute(key);
                if (oldValue != null) {
                    String valueStr = oldValue.toString().trim();
                    // Blank values are removed instead of converted, so they read back as null.
                    if (valueStr.isEmpty()) {
                        line.getAttributes().removeAttribute(key);
                        continue;
                    }
                    
                    try {
                        Object newValue = null;
                        if (clazz.equals(Integer.class)) {
                            newValue = Integer.parseInt(valueStr);
                        } else if (clazz.equals(Double.class)) {
                            newValue = Double.parseDouble(valueStr);
                        } else if (clazz.equals(Boolean.class)) {
                            // Any text except "true" in any case becomes false, for example "yes"
                            // becomes false.
                            newValue = Boolean.parseBoolean(valueStr);
                        } else { 
                            newValue = valueStr;
                        }
                        
                        // A value is written only when it actually changes: for example, String
                        // "5" becomes Integer 5 and is written, while an existing Integer 5 is
                        // left alone.
                        if (newValue != null && !newValue.equals(oldValue)) {
                            line.getAttributes().putAttribute(key, newValue);
                        }

                    } catch (NumberFormatException e) {
                        // Leave the value unchanged if conversion fails.
                    }
                }
            }
            // A structure event lets the table pick up the new column class for rendering and
            // editing.
            fireTableStructureChanged();
        } else {
            JOptionPane.showMessageDialog(null,
                    "Cannot change format. Incompatible data found.", "Format Conversion Error",
                    JOptionPane.ERROR_MESSAGE);
        }
	}

	@Override
	public int getRowCount() {
		return lines.size();
	}

	@Override
	public int getColumnCount() {
		// The count is the four fixed columns plus one per attribute key.
		return BASE_COLUMN_NAMES.length + attributeColumnKeys.size();
	}

	@Override
	public String getColumnName(int col) {
		if (col < BASE_COLUMN_NAMES.length) {
			return BASE_COLUMN_NAMES[col];
		}
		return attributeColumnKeys.get(col - BASE_COLUMN_NAMES.length);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		PtLine line = lines.get(rowIndex);
		if (columnIndex < BASE_COLUMN_NAMES.length) {
			switch (columnIndex) {
			case COL_SELECTED: 
				return isRowChecked(rowIndex);
			case COL_ID:
				return line.getId();
			case COL_ROUTE_COUNT:
				return line.getRoutes().size();
			case COL_MODES:
				// Joins the distinct transport modes of the line's routes; a null mode counts as
				// an empty entry. For example, routes bus, bus and tram give "bus" and "tram" in
				// set order.
				return String.join(", ", line.getRoutes().values().stream()
						.map(r -> r.getTransportMode() != null ? r.getTransportMode() : "")
						.collect(Collectors.toSet()));
			default:
				return null;
			}
		}

		String attributeKey = getColumnName(columnIndex);
		Object rawValue = line.getAttributes().getAttribute(attributeKey);
		if (rawValue == null) {
			return null;
		}
		// Stored values are coerced to the column type when they differ: for example, String "12"
		// in an Integer column shows as 12, and text that cannot be parsed shows as an empty cell.
		Class<?> expectedClass = getColumnClass(columnIndex);

		if (expectedClass.equals(String.class)) {
			return rawValue.toString();
		}

		if (!expectedClass.isInstance(rawValue)) {
			try {
				if (expectedClass.equals(Double.class)) return Double.parseDouble(rawValue.toString());
				if (expectedClass.equals(Integer.class)) return Integer.parseInt(rawValue.toString());
				if (expectedClass.equals(Boolean.class)) return Boolean.parseBoolean(rawValue.toString());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return rawValue;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == COL_SELECTED) return Boolean.class; 
        if (columnIndex == COL_ID) return Id.class;
        if (columnIndex == COL_ROUTE_COUNT) return Integer.class;
        if (columnIndex < BASE_COLUMN_NAMES.length) return String.class; // COL_MODES is String

        // Attribute columns without a saved type are treated as String.
        String attributeKey = getColumnName(columnIndex);
        // Get the persisted class from the static map, defaulting to String
        return EditorDialogTransit.lineAttributeColumnClasses.getOrDefault(attributeKey, String.class);
    }

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The ID, route count and modes columns are derived and read-only.
		return columnIndex == COL_SELECTED || (columnIndex >= BASE_COLUMN_NAMES.length);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == COL_SELECTED) {
            // A non-Boolean value is parsed from its trimmed text, so only "true" in any case
            // checks the row.
            setRowChecked(rowIndex, aValue instanceof Boolean ? (Boolean) aValue : Boolean.parseBoolean(String.valueOf(aValue).trim()));
            fireTableRowsUpdated(rowIndex, rowIndex); 
            return;
        }
        PtLine line = getLineAt(rowIndex);
        if (line == null) return;

        // During a field-calculator run, beginFieldCalculatorEdit has already recorded the undo
        // state.
        if (!parentDialog.isBulkEditing()) parentDialog.getURM().recordStateBeforeEdit(Collections.singleton(line));
        parentDialog.markUnsavedChange();
        
        String valueStr = (aValue != null) ? aValue.toString() : "";

        try {
            if (columnIndex >= BASE_COLUMN_NAMES.length) {
                String attributeKey = getColumnName(columnIndex);
                // Blank input removes the attribute instead of storing an empty string.
                if (aValue == null || aValue.toString().trim().isEmpty()) {
                    line.getAttributes().removeAttribute(attributeKey);
                } else {
                    Class<?> columnClass = getColumnClass(columnIndex);
                    Object valueToPut;
                    if (columnClass.equals(Integer.class)) {
                        valueToPut = Integer.parseInt(valueStr);
                    } else if (columnClass.equals(Double.class)) {
                        valueToPut = Double.parseDouble(valueStr);
                    } else if (columnClass.equals(Boolean.class)) {
                        valueToPut = (aValue instanceof Boolean) ? aValue : Boolean.parseBoolean(valueStr);
                    } else { // String
                        valueToPut = valueStr;
                    }
                    line.getAttributes().putAttribute(attributeKey, valueToPut);
                }
            }
            fireTableCellUpdated(rowIndex, columnIndex);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Invalid value.", "Input Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
