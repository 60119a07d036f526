/*
 * Swing table model over the routes of one line: setRoutes takes a copy of the list, sorts it by
 * id text and builds the column set. The columns are five fixed base columns, then one column for
 * each attribute key found on any route, in sorted order. Column types live in the static
 * routeAttributeColumnClasses map on EditorDialogTransit, and an attribute's type is inferred from
 * its first non-null value if no type is registered yet. Checkbox state is kept in the parent's
 * checkedRouteIds set by route id. Edits and format changes record undo state through the parent's
 * getURM() before they change any attribute.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.studio.MStudioTableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

// Table model listing the routes of the selected line, with a selection
// checkbox per row and one extra column per route attribute.
/*package*/ class RoutesForLineTableModel extends AbstractTableModel implements 
    MStudioTableUtils.SelectableTableModel
    , MStudioTableUtils.ColumnFormatModel,
    MStudioTableUtils.FieldCalculatorModel
    , MStudioTableUtils.NewAttributeColumnModel {

    private static final long serialVersionUID = 1L;
    private List<PtRoute> routes;
    private EditorDialogTransit.LayerTab parentDialog;
    /**
     * While true, setRowChecked skips the per-row map sync, so callers should bracket a batch with
     * beginBulkSelectionChange and endBulkSelectionChange, and the sync then runs once at the end.
     */
    private boolean inBulkSelectionChange = false;

    @Override
    public void beginBulkSelectionChange() { this.inBulkSelectionChange = true; }
    @Override
    public void endBulkSelectionChange() {
        this.inBulkSelectionChange = false;
        // Deferred to the Swing event thread so it runs after the table has applied the whole
        // batch.
        SwingUtilities.invokeLater(() -> {
            parentDialog.syncSelectionToMap();
            parentDialog.refreshShowOnMapButtonStates();
        });
    }

    // Base columns for default route attributes.
    public static final String[] BASE_COLUMN_NAMES = {"", "Route ID", "Transport Mode", "# Stops", "# Departures"};
    /**
     * These indices match the positions in BASE_COLUMN_NAMES, so attribute columns start at index
     * 5.
     */
    static final int COL_SELECTED = 0;
    private static final int COL_ID = 1;
    private static final int COL_MODE = 2;
    private static final int COL_STOPS = 3;
    private static final int COL_DEPS = 4;
    /**
     * Sorted attribute keys: attribute column c shows key attributeColumnKeys.get(c - 5).
     */
    private List<String> attributeColumnKeys;

    @Override
    public boolean isRowChecked(int modelRow) {
        // Checked state is keyed by route id, not by row, so it survives the re-sort in setRoutes.
        return parentDialog.checkedRouteIds.contains(getRouteAt(modelRow).getId());
    }

    @Override
    public void setRowChecked(int modelRow, boolean checked) {
        Id<PtRoute> rId = getRouteAt(modelRow).getId();
        if (checked) parentDialog.checkedRouteIds.add(rId);
        else parentDialog.checkedRouteIds.remove(rId);
        if (!inBulkSelectionChange){
            SwingUtilities.invokeLater(() -> { parentDialog.syncSelectionToMap(); parentDialog.refreshShowOnMapButtonStates(); });
        }
    }
    /**
     * Keys kept as columns during a rebuild even when no route holds a value for them yet.
     */
    private final Set<String> pendingColumns = new TreeSet<>();
    @Override
    public int createAttributeColumn(String name, Class<?> type) {
        // The type is registered before the rebuild so that setRoutes does not infer String over
        // it.
        EditorDialogTransit.routeAttributeColumnClasses.put(name, type);
        pendingColumns.add(name);
        setRoutes(this.routes);
        // The name is pending only during this rebuild, so a later setRoutes drops the column
        // again if no route has gained a value for it.
        pendingColumns.remove(name);
        // findColumn from AbstractTableModel matches by column name and returns -1 if none
        // matches.
        return findColumn(name);
    }
    @Override
    public void beginFieldCalculatorEdit(int[] affectedModelRows) {
        // With bulk editing on, setValueAt skips per-cell undo recording, so the whole calculator
        // run becomes one undo step recorded here for the affected model rows.
        parentDialog.setBulkEditing(true);
        List<PtRoute> affected = new ArrayList<>();
        for(int r : affectedModelRows) affected.add(this.routes.get(r));
        if (!affected.isEmpty()) parentDialog.getURM().recordStateBeforeEdit(affected);
    }
    @Override
    public void endFieldCalculatorEdit(){ parentDialog.setBulkEditing(false); }

    public RoutesForLineTableModel(EditorDialogTransit.LayerTab parentDialog) {
        this.parentDialog = parentDialog;
        this.routes = new ArrayList<>();
        this.attributeColumnKeys = new ArrayList<>();
    }

    public void setRoutes(List<PtRoute> newRoutes) {
        this.routes = new ArrayList<>(newRoutes);
        // Ids are sorted as text, so "10" comes before "9".
        this.routes.sort(Comparator.comparing(r -> r.getId().toString()));
        // The old keys decide below whether a data change is enough or the columns must be
        // rebuilt.
        List<String> oldAttributeKeys = new ArrayList<>(this.attributeColumnKeys);
        Set<String> keys = new TreeSet<>();
        for (PtRoute route : this.routes) {
            keys.addAll(route.getAttributes().getAsMap().keySet());
        }
        keys.addAll(this.pendingColumns);
        this.attributeColumnKeys = new ArrayList<>(keys);

        for (String key : this.attributeColumnKeys) {
            // Only keys with no registered type are inferred, and the map is static, so a type
            // chosen once applies to every instance of this model.
            if (!EditorDialogTransit.routeAttributeColumnClasses.containsKey(key)) {
                Class<?> inferredClass = String.class;
                // The first route in sorted order with a non-null value decides the type. For
                // example, an Integer 3 gives Integer, while a Long or any other class gives
                // String.
                for(PtRoute route : this.routes) {
                    Object value = route.getAttributes().getAttribute(key);
                    if (value == null) continue;
                    if (value instanceof Integer) inferredClass = Integer.class;
                    else if (value instanceof Double) inferredClass = Double.class;
                    else if (value instanceof Boolean) inferredClass = Boolean.class;
                    else inferredClass = String.class;
                    break;
                }
                EditorDialogTransit.routeAttributeColumnClasses.put(key, inferredClass);
            }
        }
        // If the column set is unchanged, a data-only event keeps the table's current columns;
        // otherwise the columns are rebuilt.
        if (attributeColumnKeys.equals(oldAttributeKeys)) fireTableDataChanged();
        else fireTableStructureChanged();
    }
    
    /**
     * A copy is returned, so callers cannot change the column order.
     */
    public List<String> getAttributeColumnKeys() { return new ArrayList<>(attributeColumnKeys); }
    public PtRoute getRouteAt(int modelRow) {
        // An out-of-range row gives null, which setValueAt checks for.
        if (modelRow >= 0 && modelRow < routes.size()) return routes.get(modelRow);
        return null;
    }

    @Override
    public void setColumnClass(int modelColumnIndex, Class<?> clazz) {
        // Base columns have fixed types, so requests for them are ignored.
        if (modelColumnIndex < BASE_COLUMN_NAMES.length) return;
        String key = getColumnName(modelColumnIndex);
        if (key == null) return;

        // The first pass only checks values, so the change is all or nothing. Only Integer and
        // Double targets can fail here. For example, "3.5" rejects a change to Integer.
        List<Id<PtRoute>> incompatibleRoutes = new ArrayList<>();
        for (PtRoute route : routes) {
            Object value = route.getAttributes().getAttribute(key);
            // Blank values pass the check; the conversion pass below removes them.
            if (value == null || value.toString().trim().isEmpty()) continue;

            try {
                if (clazz.equals(Integer.class)) Integer.parseInt(value.toString());
                else if (clazz.equals(Double.class)) Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                incompatibleRoutes.add(route.getId());
            }
        }

        if (incompatibleRoutes.isEmpty()) {
            // The undo state covers every route, because any of them may be rewritten.
            parentDialog.getURM().recordStateBeforeEdit(routes);
            parentDialog.markUnsavedChange();
            EditorDialogTransit.routeAttributeColumnClasses.put(key, clazz);
            for (PtRoute route : routes) {
                Object oldValue = route.getAttributes().getAttribute(key);
                if (oldValue != null) {
                    String valueStr = oldValue.toString().trim();
                    if (valueStr.isEmpty()) {
                        route.getAttributes().removeAttribute(key);
                        continue;
                    }
                    try {
                        Object newValue = null;
                        if (clazz.equals(Integer.class)) newValue = Integer.parseInt(valueStr);
                        else if (clazz.equals(Double.class)) newValue = Double.parseDouble(valueStr);
                        else if (clazz.equals(Boolean.class)) newValue = Boolean.parseBoolean(valueStr);
                        else newValue = valueStr;
                        // Only changed values are written. An Integer 3 converted to Double
                        // becomes 3.0 and is stored, while a String "3" kept as String is left
                        // alone.
                        if (newValue != null && !newValue.equals(oldValue)) route.getAttributes().putAttribute(key, newValue);
                    } catch (NumberFormatException e) { /* Leave as is if conversion fails mid-way */ }
                }
            }
            fireTableStructureChanged();
        } else {
            // When rejected, the routes and the registered type stay as they were.
            JOptionPane.showMessageDialog(null, "Cannot change format. Incompatible data found.", "Format Conversion Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    @Override public int getRowCount() { return routes.size(); }
    /**
     * For example, three attribute keys give 5 + 3 = 8 columns.
     */
    @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length + attributeColumnKeys.size(); }

    @Override
    public String getColumnName(int col) {
        if (col < BASE_COLUMN_NAMES.length) return BASE_COLUMN_NAMES[col];
        return attributeColumnKeys.get(col - BASE_COLUMN_NAMES.length);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        PtRoute route = routes.get(rowIndex);
        if (columnIndex < BASE_COLUMN_NAMES.length) {
            switch (columnIndex) {
                case COL_SELECTED: return isRowChecked(rowIndex);
                case COL_ID: return route.getId();
                case COL_MODE: return route.getTransportMode();
                case COL_STOPS: return route.getPtRouteStops().size();
                case COL_DEPS: return route.getPtDepartures().size();
                default: return null;
            }
        } else {
            String attributeKey = getColumnName(columnIndex);
            Object rawValue = route.getAttributes().getAttribute(attributeKey);
            if (rawValue == null) return null;
            // Values are converted on read to the column's type. Under an Integer column, a String
            // "12" shows as 12 and "abc" shows as null. Under a Double column, an Integer 3 shows
            // as 3.0.
            Class<?> expectedClass = getColumnClass(columnIndex);
            if (expectedClass.equals(String.class)) return rawValue.toString();
            if (!expectedClass.isInstance(rawValue)) {
                try {
                    if (expectedClass.equals(Double.class)) return Double.parseDouble(rawValue.toString());
                    if (expectedClass.equals(Integer.class)) return Integer.parseInt(rawValue.toString());
                    if (expectedClass.equals(Boolean.class)) return Boolean.parseBoolean(rawValue.toString());
                    // Types other than Double, Integer and Boolean are returned unchanged.
                    return rawValue;
                } catch (NumberFormatException e) { return null; }
            }
            return rawValue;
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == COL_SELECTED) return Boolean.class;
        if (columnIndex == COL_ID) return Id.class;
        if (columnIndex == COL_STOPS || columnIndex == COL_DEPS) return Integer.class;
        // Only the mode column reaches this fallback among the base columns.
        if (columnIndex < BASE_COLUMN_NAMES.length) return String.class;
        String attributeKey = getColumnName(columnIndex);
        // Keys with no registered type default to String.
        return EditorDialogTransit.routeAttributeColumnClasses.getOrDefault(attributeKey, String.class);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Id, mode and the two count columns are read-only.
        return columnIndex == COL_SELECTED || columnIndex >= BASE_COLUMN_NAMES.length;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == COL_SELECTED) {
            // Values that are not Boolean are parsed as text: " true " gives true, and anything
            // else gives false.
            setRowChecked(rowIndex, aValue instanceof Boolean ? (Boolean) aValue : Boolean.parseBoolean(String.valueOf(aValue).trim()));
            fireTableRowsUpdated(rowIndex, rowIndex);
            return;
        }
        PtRoute route = getRouteAt(rowIndex);
        if (route == null) return;
        // A per-cell undo step is recorded only outside a field calculator run, which has already
        // recorded its rows.
        if (!parentDialog.isBulkEditing()) parentDialog.getURM().recordStateBeforeEdit(Collections.singleton(route));
        parentDialog.markUnsavedChange();
        String valueStr = (aValue != null) ? aValue.toString() : "";
        try {
            if (columnIndex >= BASE_COLUMN_NAMES.length) {
                String attributeKey = getColumnName(columnIndex);
                // Blank input removes the attribute instead of storing an empty value.
                if (aValue == null || aValue.toString().trim().isEmpty()) {
                    route.getAttributes().removeAttribute(attributeKey);
                } else {
                    Class<?> columnClass = getColumnClass(columnIndex);
                    Object valueToPut;
                    // Parse failures such as "abc" in an Integer column are caught below and
                    // reported as an invalid value.
                    if (columnClass.equals(Integer.class)) valueToPut = Integer.parseInt(valueStr);
                    else if (columnClass.equals(Double.class)) valueToPut = Double.parseDouble(valueStr);
                    else if (columnClass.equals(Boolean.class)) valueToPut = (aValue instanceof Boolean) ? aValue : Boolean.parseBoolean(valueStr);
                    else valueToPut = valueStr;
                    route.getAttributes().putAttribute(attributeKey, valueToPut);
                }
            }
            // Only the edited cell is refreshed, because the column set cannot change here.
            fireTableCellUpdated(rowIndex, columnIndex);
        } catch (Exception e) { JOptionPane.showMessageDialog(null, "Invalid value.", "Input Error", JOptionPane.ERROR_MESSAGE); }
    }
}
