/*
 * Presents the stops of one DrtStopsManager as Swing table rows, with six fixed columns (checkbox,
 * id, name, link, x, y) followed by one column per attribute key found on any stop. refresh()
 * takes a snapshot of the manager's stops and rebuilds the attribute columns, whose value types
 * live in the static map EditorDialogDrtStops.drtStopAttributeColumnClasses. Checkbox state is
 * kept in parentTab.highlightedStopIds and copied to the network panel's selection on the event
 * thread. Cell edits record undo state before changing a stop, except while the owner's
 * isBulkEditing flag is set, and then call refreshStopsOnMap.
 */
package de.quavario.studio.drt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtStopFacility;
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

class DrtStopsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel, MStudioTableUtils.ColumnFormatModel, MStudioTableUtils.FieldCalculatorModel, MStudioTableUtils.NewAttributeColumnModel {
    private static final long serialVersionUID = 1L;
    /**
     * Sorted snapshot of the manager's stops, where the row index is the list position; it is
     * replaced only by refresh(), so stops added to or removed from the manager appear only after
     * the next refresh.
     */
    private List<PtStopFacility> drtStops;
    private final DrtStopsManager drtStopsManager;
    private final EditorDialogDrtStops.LayerTab parentTab;
    /**
     * Sorted attribute keys; the key at position i is shown in model column 6 + i.
     */
    private List<String> attributeColumnKeys;

    /**
     * The name is placed in pendingColumns only for the duration of refresh(), so the new column
     * appears even though no stop has the attribute yet; if no stop receives a value, a later
     * refresh drops it again. Returns findColumn's index, or -1 if the column is absent.
     */
    @Override
    public int createAttributeColumn(String name, Class<?> type) {
        EditorDialogDrtStops.drtStopAttributeColumnClasses.put(name, type);
        pendingColumns.add(name);
        refresh();
        pendingColumns.remove(name);
        return findColumn(name);
    }

    private final java.util.Set<String> pendingColumns = new java.util.TreeSet<>();

    public static final int COL_SELECTED = 0, COL_ID = 1, COL_NAME = 2, COL_LINK = 3, COL_X = 4, COL_Y = 5;
    public static final String[] BASE_COLUMN_NAMES = { "", "Stop ID", "Name", "Link ID", "Coord X", "Coord Y" };

    /**
     * While true, setRowChecked skips the per-row map sync so that endBulkSelectionChange can do a
     * single sync for the whole batch.
     */
    private boolean inBulkSelectionChange = false;

    @Override public void beginBulkSelectionChange() { inBulkSelectionChange = true; }
    @Override public void endBulkSelectionChange() {
        inBulkSelectionChange = false;
        SwingUtilities.invokeLater(this::syncHighlightedStopsToMap);
    }
    
    /**
     * Rebuilds the map selection from scratch: it clears it, then adds each stop in the current
     * snapshot whose id is highlighted, so highlighted ids that are not in the snapshot are not
     * selected on the map.
     */
    private void syncHighlightedStopsToMap() {
        parentTab.owner().networkPanel.getSelectionModel().clearSelection();
        for (PtStopFacility stop : this.drtStops) {
            if (parentTab.highlightedStopIds.contains(stop.getId())) {
                parentTab.owner().networkPanel.getSelectionModel().addDrtStopToSelection(stop);
            }
        }
        parentTab.owner().networkPanel.repaint();
    }

    /**
     * Records one undo state covering every affected row, then sets isBulkEditing so the per-cell
     * setValueAt calls skip their own undo records; endFieldCalculatorEdit must follow to clear
     * the flag.
     */
    @Override
    public void beginFieldCalculatorEdit(int[] affectedModelRows) {
        parentTab.owner().isBulkEditing = true;
        List<PtStopFacility> affected = new ArrayList<>();
        for (int r : affectedModelRows) affected.add(this.drtStops.get(r));
        if (!affected.isEmpty()) {
            parentTab.owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);
        }
    }

    @Override
    public void endFieldCalculatorEdit() {
        parentTab.owner().isBulkEditing = false;
    }
    
    public DrtStopsTableModel(EditorDialogDrtStops.LayerTab parentTab, DrtStopsManager manager) {
        this.parentTab = parentTab;
        this.drtStopsManager = manager;
        this.attributeColumnKeys = new ArrayList<>();
        // attributeColumnKeys must be set before this call because refresh() copies it to detect
        // column changes.
        refresh();
    }

    @Override public boolean isRowChecked(int modelRow) { return parentTab.highlightedStopIds.contains(this.drtStops.get(modelRow).getId()); }
    @Override public void setRowChecked(int modelRow, boolean checked) {
        Id<PtStopFacility> id = this.drtStops.get(modelRow).getId();
        if (checked) parentTab.highlightedStopIds.add(id);
        else parentTab.highlightedStopIds.remove(id);

        // Deferred with invokeLater so the map is updated after the table finishes processing the
        // edit.
        if (!inBulkSelectionChange) SwingUtilities.invokeLater(this::syncHighlightedStopsToMap);
    }

    public void refresh() {
        // Sorting compares id strings, so "s10" comes before "s2".
        this.drtStops = drtStopsManager.getAllDrtStops().stream().sorted(Comparator.comparing(stop -> stop.getId().toString())).collect(Collectors.toList());
        List<String> oldAttributeKeys = new ArrayList<>(this.attributeColumnKeys);
        Set<String> keys = new TreeSet<>();
        for (PtStopFacility stop : this.drtStops) {
            // Columns are the union of keys over all stops, so a key present on one stop adds a
            // column, and other stops show null in it.
            keys.addAll(stop.getAttributes().getAsMap().keySet());
        }
        keys.addAll(this.pendingColumns);
        this.attributeColumnKeys = new ArrayList<>(keys);

        // Only keys with no registered type are inferred, so a type chosen earlier through
        // setColumnClass or createAttributeColumn survives refreshes.
        for (String key : this.attributeColumnKeys) {
            if (!EditorDialogDrtStops.drtStopAttributeColumnClasses.containsKey(key)) {
                Class<?> inferredClass = String.class;
                for (PtStopFacility stop : this.drtStops) {
                    Object value = stop.getAttributes().getAttribute(key);
                    if (value == null) continue;
                    // The first stop with a non-null value decides the type: if stop A lacks the
                    // key and stop B holds Integer 5, the column becomes Integer. Other value
                    // types, such as Long, fall back to String.
                    if (value instanceof Integer) { inferredClass = Integer.class; }
                    else if (value instanceof Double) { inferredClass = Double.class; }
                    else if (value instanceof Boolean) { inferredClass = Boolean.class; }
                    else { inferredClass = String.class; }
                    break;
                }
                EditorDialogDrtStops.drtStopAttributeColumnClasses.put(key, inferredClass);
            }
        }
        // A structure change rebuilds the table's columns, so it is fired only when the key list
        // differs; otherwise a data change keeps the current columns.
        if (this.attributeColumnKeys.equals(oldAttributeKeys)) { fireTableDataChanged(); } else { fireTableStructureChanged(); }
    }

    public PtStopFacility getStopAt(int modelRow) {
        return (modelRow >= 0 && modelRow < drtStops.size()) ? drtStops.get(modelRow) : null;
    }
    
    public List<String> getAttributeColumnKeys() { return new ArrayList<>(this.attributeColumnKeys); }
    @Override public int getRowCount() { return drtStops.size(); }
    @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length + attributeColumnKeys.size(); }

    @Override
    public String getColumnName(int col) {
        if (col < BASE_COLUMN_NAMES.length) return BASE_COLUMN_NAMES[col];
        return attributeColumnKeys.get(col - BASE_COLUMN_NAMES.length);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        PtStopFacility stop = drtStops.get(rowIndex);
        switch (columnIndex) {
            case COL_SELECTED: return isRowChecked(rowIndex);
            case COL_ID: return stop.getId();
            case COL_NAME: return stop.getPtStopName();
            case COL_LINK: return stop.getLinkId();
            case COL_X: return stop.getCoord().getX();
            case COL_Y: return stop.getCoord().getY();
            default:
                String key = getColumnName(columnIndex);
                Object rawValue = stop.getAttributes().getAttribute(key);
                if (rawValue == null) return null;
                
                // Stored values are converted to the column type on read. For example, in a Double
                // column the String "3.5" shows as 3.5, while "abc" shows as null. Boolean parsing
                // never throws, so "yes" shows as false.
                Class<?> expectedClass = getColumnClass(columnIndex);
                if (expectedClass.equals(String.class)) return rawValue.toString();
                if (!expectedClass.isInstance(rawValue)) {
                    try {
                        if (expectedClass.equals(Double.class)) return Double.parseDouble(rawValue.toString());
                        if (expectedClass.equals(Integer.class)) return Integer.parseInt(rawValue.toString());
                        if (expectedClass.equals(Boolean.class)) return Boolean.parseBoolean(rawValue.toString());
                    } catch (NumberFormatException e) { return null; }
                }
                // Reached when the value already has the column type, or when the type is none of
                // Double, Integer or Boolean.
                return rawValue;
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == COL_SELECTED) return Boolean.class;
        if (columnIndex == COL_X || columnIndex == COL_Y) return Double.class;
        if (columnIndex >= BASE_COLUMN_NAMES.length) {
            String key = getColumnName(columnIndex);
            return EditorDialogDrtStops.drtStopAttributeColumnClasses.getOrDefault(key, String.class);
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The id, link and coordinate columns are read-only, while the name and all attribute
        // columns accept edits.
        return columnIndex == COL_SELECTED || 
               columnIndex == COL_NAME ||
               columnIndex >= BASE_COLUMN_NAMES.length;
    }

    @Override
    public void setColumnClass(int modelColumnIndex, Class<?> clazz) {
        // Base column types are fixed, so only attribute columns can be retyped.
        if (modelColumnIndex < BASE_COLUMN_NAMES.length) return;

        String key = getColumnName(modelColumnIndex);
        if (key == null) return;

        java.util.List<Id<PtStopFacility>> incompatibleStops = new java.util.ArrayList<>();
        for (PtStopFacility stop : drtStops) {
            Object value = stop.getAttributes().getAttribute(key);
            // Blank values are not validated; the conversion step below removes them instead.
            if (value == null || value.toString().trim().isEmpty()) continue;

            try {
                // Only Integer and Double can fail to parse, so only these targets are validated.
                // For example, "2.5" makes a stop incompatible with Integer.
                if (clazz.equals(Integer.class)) Integer.parseInt(value.toString());
                else if (clazz.equals(Double.class)) Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                incompatibleStops.add(stop.getId());
            }
        }

        if (incompatibleStops.isEmpty()) {
            // Conversion runs only if every value passed validation, so stops are never left
            // partly converted. It iterates the manager's full stop list rather than the table
            // snapshot.
            parentTab.owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(drtStopsManager.getAllDrtStops());
            EditorDialogDrtStops.drtStopAttributeColumnClasses.put(key, clazz);
            drtStopsManager.getAllDrtStops().forEach(stop -> {
                Object oldValue = stop.getAttributes().getAttribute(key);
                if (oldValue == null) return;
                String valueStr = oldValue.toString().trim();
                if (valueStr.isEmpty()) {
                    stop.getAttributes().removeAttribute(key);
                    return;
                }
                try {
                    Object newValue = null;
                    if (clazz.equals(Integer.class)) newValue = Integer.parseInt(valueStr);
                    else if (clazz.equals(Double.class)) newValue = Double.parseDouble(valueStr);
                    else if (clazz.equals(Boolean.class)) newValue = Boolean.parseBoolean(valueStr);
                    else newValue = valueStr;
                    // A value is written only when conversion changes it, so Integer 5 in an
                    // Integer column stays untouched.
                    if (newValue != null && !newValue.equals(oldValue)) {
                        stop.getAttributes().putAttribute(key, newValue);
                    }
                } catch (NumberFormatException e) { /* values were validated above */ }
            });
            // Fired because the column class changed, which requires the table to pick a new
            // renderer and editor.
            fireTableStructureChanged();
            parentTab.refreshStopsOnMap();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("<html>Cannot change format to '").append(clazz.getSimpleName()).append("'.<br>");
            sb.append("The following stops have incompatible string values:<br><ul>");
            // Lists at most five ids: with eight failures, five are listed and the last line reads
            // "...and 3 more."
            incompatibleStops.stream().limit(5).forEach(id -> sb.append("<li>").append(id).append("</li>"));
            if (incompatibleStops.size() > 5) { sb.append("<li>...and ").append(incompatibleStops.size() - 5).append(" more.</li>"); }
            sb.append("</ul></html>");
            JOptionPane.showMessageDialog(null, sb.toString(), "Format Conversion Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Passes fireEvent false, so per-cell events and the invalid-number dialog are suppressed; a
     * single data-changed event refreshes the whole table afterwards.
     */
    public void setBulkValueAt(Object aValue, int[] modelRows, int modelColumn) {
        for (int modelRow : modelRows) { setValueAt(aValue, modelRow, modelColumn, false); }
        fireTableDataChanged();
    }

    @Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) { setValueAt(aValue, rowIndex, columnIndex, true); }

    private void setValueAt(Object aValue, int rowIndex, int columnIndex, boolean fireEvent) {
        if (columnIndex == COL_SELECTED) {
            // The checkbox accepts either a Boolean or text, where "true" in any case counts as
            // checked and anything else as unchecked.
            setRowChecked(rowIndex, aValue instanceof Boolean ? (Boolean) aValue : Boolean.parseBoolean(String.valueOf(aValue).trim()));
            if (fireEvent) fireTableRowsUpdated(rowIndex, rowIndex);
            return;
        }
        PtStopFacility stop = getStopAt(rowIndex);
        if (stop == null) return;
        // Records the undo state for this single stop unless a field-calculator edit has already
        // recorded all affected rows.
        if (!parentTab.owner().isBulkEditing) { 
            parentTab.owner().networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(java.util.Collections.singletonList(stop));
        }
        try {
            if (columnIndex == COL_NAME) {
                stop.setPtStopName(aValue.toString());
            } else if (columnIndex >= BASE_COLUMN_NAMES.length) {
                String key = getColumnName(columnIndex);
                // An empty or blank entry removes the attribute rather than storing an empty
                // string.
                if (aValue == null || aValue.toString().trim().isEmpty()) {
                    stop.getAttributes().removeAttribute(key);
                } else {
                    String valueStr = aValue.toString();
                    Class<?> columnClass = getColumnClass(columnIndex);
                    Object valueToPut;
                    // Values are stored in the column's type, so the text "7" entered in an
                    // Integer column is stored as Integer 7.
                    if (columnClass.equals(Integer.class)) { valueToPut = Integer.parseInt(valueStr); } 
                    else if (columnClass.equals(Double.class)) { valueToPut = Double.parseDouble(valueStr); } 
                    else if (columnClass.equals(Boolean.class)) { valueToPut = (aValue instanceof Boolean) ? (Boolean)aValue : Boolean.parseBoolean(valueStr); } 
                    else { valueToPut = valueStr; }
                    stop.getAttributes().putAttribute(key, valueToPut);
                }
            }
            if (fireEvent) fireTableCellUpdated(rowIndex, columnIndex);
            parentTab.refreshStopsOnMap();
        } catch (NumberFormatException e) {
            if (fireEvent) JOptionPane.showMessageDialog(null, "Invalid number format.", "Input Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
