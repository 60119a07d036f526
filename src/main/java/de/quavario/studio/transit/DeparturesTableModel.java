/*
 * Backs a Swing table for editing a list of departures. Rows are departure records sorted by
 * departure time, shown as four fixed columns followed by one column for each attribute key
 * present on any row. Attribute column classes live in the shared registry
 * EditorDialogSchedule.departureAttributeColumnClasses; they are inferred in refreshAttributes or
 * set by setColumnClass and createAttributeColumn, and getValueAt and setValueAt convert cell
 * values to match. Adding or removing rows calls refreshAttributes, which fires a structure change
 * only when the set of keys changed. An edit to a fixed column replaces the row's record with a
 * new one, while attribute edits change the record in place; input errors are reported in dialogs.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.pt.PtChainedDeparture;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.studio.MStudioTableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

class DeparturesTableModel extends AbstractTableModel implements MStudioTableUtils.NewAttributeColumnModel {

    /**
     * Kept sorted ascending by departureTime after construction, after additions and after time
     * edits, so a model row index is a position in this list.
     */
    private List<TransitManager.DepartureData> departureDataList;
    /**
     * Resolves vehicle IDs to vehicles and type IDs to vehicle types when cells are shown and when
     * they are edited.
     */
    private TransitManager transitManager;

    /**
     * Model indices of the fixed columns. Attribute columns start at BASE_COLUMN_COUNT, so index 4
     * shows the first attribute key.
     */
    public static final int COL_DEPARTURE_TIME = 0;
    public static final int COL_VEHICLE_TYPE = 1;
    public static final int COL_VEHICLE_ID_EDIT = 2;
    public static final int COL_CHAINED_DEPS = 3;
    public static final int BASE_COLUMN_COUNT = 4;

    /**
     * Headers of the fixed columns, indexed by the COL_ constants.
     */
    private String[] columnNames = {
            "Departure Time (HH:MM:SS)",
            "Vehicle Type",
            "Vehicle ID",
            "Chained Departures"
    };
    /**
     * Attribute keys in sorted order, since they come from a TreeSet. Column BASE_COLUMN_COUNT + i
     * shows key i.
     */
    private List<String> attributeColumnKeys;
    /**
     * Keys of newly created columns that no row has a value for yet. refreshAttributes merges them
     * in so the empty column still appears.
     */
    private final Set<String> pendingColumns = new TreeSet<>();
    
    /**
     * Registers the type and marks the name pending only for the length of one refresh, so the
     * column exists now but disappears at a later refresh if no row gets a value. The index comes
     * from findColumn's name search; with no other attributes a new column gets index 4.
     */
    @Override public int createAttributeColumn(String name, Class<?> type) {
    	EditorDialogSchedule.departureAttributeColumnClasses.put(name, type);
    	pendingColumns.add(name);
    	refreshAttributes();
        pendingColumns.remove(name);
    	return findColumn(name);
    }

    /**
     * The list is copied, so the sorts and edits here do not touch the caller's list.
     */
    public DeparturesTableModel(List<TransitManager.DepartureData> initialDepartureData, TransitManager manager) {
        this.transitManager = manager;
        this.departureDataList = new ArrayList<>(initialDepartureData);
        this.departureDataList.sort(Comparator.comparingDouble(dd -> dd.departureTime));
        // Must be non-null before refreshAttributes copies it as the old key list.
        this.attributeColumnKeys = new ArrayList<>();
        refreshAttributes();
    }

    /**
     * Rebuilds the key list from every row plus the pending names, then fires an event so the
     * table redraws.
     */
    public void refreshAttributes() {
        // 1. Collect keys
        Set<String> keys = new TreeSet<>();

        for (TransitManager.DepartureData dd : departureDataList) {
            keys.addAll(dd.attributes.getAsMap().keySet());
        }
        
        // Remember the previous keys to detect schema changes
        List<String> oldKeys = new ArrayList<>(attributeColumnKeys);
        
        // Keep placeholder columns that have no values yet
        keys.addAll(pendingColumns);

        attributeColumnKeys = new ArrayList<>(keys);

        // 2. Detect Classes (only if not already explicitly set)
        for (String key : attributeColumnKeys) {
            // Only unregistered keys are inferred, so a class chosen by setColumnClass survives
            // refreshes. The first non-null value across rows decides: 7 gives Integer, while a
            // value of any other type, such as a Long, gives String.
            if (!EditorDialogSchedule.departureAttributeColumnClasses.containsKey(key)) {
                Class<?> inferredClass = String.class;
                for (TransitManager.DepartureData dd : departureDataList) {
                    Object val = dd.attributes.getAttribute(key);
                    if (val != null) {
                        if (val instanceof Integer) inferredClass = Integer.class;
                        else if (val instanceof Double) inferredClass = Double.class;
                        else if (val instanceof Boolean) inferredClass = Boolean.class;
                        break;
                    }
                }
                EditorDialogSchedule.departureAttributeColumnClasses.put(key, inferredClass);
            }
        }

        // 3. Notify Swing of a structure change only if the keys changed
        if (!oldKeys.equals(attributeColumnKeys)) {
            // A structure change makes the table rebuild its columns. When the keys are unchanged,
            // a data change is enough for added or removed rows.
            fireTableStructureChanged();
        } else {
            fireTableDataChanged();
        }
    }

    /**
     * Returns a copy, so callers cannot change which key maps to which column.
     */
    public List<String> getAttributeColumnKeys() {
        return new ArrayList<>(attributeColumnKeys);
    }

    /**
     * Indexed by model row, so callers must convert view indices after sorting or filtering in the
     * view.
     */
    public TransitManager.DepartureData getDepartureDataAt(int row) {
        return this.departureDataList.get(row);
    }

    /**
     * Sets the class/type for a specific attribute column and converts existing values.
     * @param modelColumnIndex The index in the table model.
     * @param clazz The new class type (Integer, Double, Boolean, String).
     */
    public void setColumnClass(int modelColumnIndex, Class<?> clazz) {
        // The fixed columns have hard-wired classes in getColumnClass.
        if (modelColumnIndex < BASE_COLUMN_COUNT) return; // Cannot change base columns

        String key = getColumnName(modelColumnIndex);

        // Update the registry
        EditorDialogSchedule.departureAttributeColumnClasses.put(key, clazz);

        // Convert existing data in the model to match the new class
        int failedConversions = 0;
        // Each value is converted from its trimmed string form, and blank strings are removed.
        // Switching to Integer turns "42 " into 42, but 3.5 fails in parseInt and stays a Double.
        // Boolean.parseBoolean never fails: any text other than "true", ignoring case, becomes
        // false.
        for (TransitManager.DepartureData dd : departureDataList) {
            Object oldVal = dd.attributes.getAttribute(key);
            if (oldVal != null) {
                String str = oldVal.toString().trim();
                if (str.isEmpty()) {
                    dd.attributes.removeAttribute(key);
                    continue;
                }

                try {
                    if (clazz.equals(Integer.class)) {
                        dd.attributes.putAttribute(key, Integer.parseInt(str));
                    } else if (clazz.equals(Double.class)) {
                        dd.attributes.putAttribute(key, Double.parseDouble(str));
                    } else if (clazz.equals(Boolean.class)) {
                        dd.attributes.putAttribute(key, Boolean.parseBoolean(str));
                    } else {
                        dd.attributes.putAttribute(key, str);
                    }
                } catch (Exception e) {
                    // conversion failed, the old value is kept
                    failedConversions++;
                }
            }
        }

        // Notify Swing that the table structure (and one column's data) changed
        fireTableStructureChanged();
        // The warning matches getValueAt, which returns null, shown as an empty cell, for a stored
        // value it cannot parse into the column class.
        if (failedConversions > 0) {
            JOptionPane.showMessageDialog(null,
                    failedConversions + " value(s) in column '" + key + "' could not be converted to "
                            + clazz.getSimpleName() + " and will be shown as empty cells.",
                    "Conversion Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    public void addDepartures(List<TransitManager.DepartureData> departures) {
        if (departures == null || departures.isEmpty()) return;

        // just addAll, no checking
        this.departureDataList.addAll(departures);

        // Added records may fall anywhere in time, so the whole list is re-sorted.
        this.departureDataList.sort(Comparator.comparingDouble(dd -> dd.departureTime));
        refreshAttributes();
    }

    /**
     * Sorts the caller's array in place, then removes from the highest index down so each removal
     * does not shift rows still to be removed. Out-of-range indices are skipped.
     */
    public void removeDeparturesAt(int[] modelRows) {
        Arrays.sort(modelRows);

        for (int i = modelRows.length - 1; i >= 0; i--) {
            int rowIndex = modelRows[i];
            if (rowIndex >= 0 && rowIndex < departureDataList.size()) {
                departureDataList.remove(rowIndex);
            }
        }

        refreshAttributes();
    }

    /**
     * Mutates the given record: a vehicle without an intended type gets its vehicle's type, so
     * later lookups go through intendedTypeId.
     */
    public void addDepartureData(TransitManager.DepartureData depData) {

        if (depData.vehicleId != null && depData.intendedTypeId == null) {
            if (transitManager != null) {
                Vehicle v = transitManager.getVehicles().getVehicles().get(depData.vehicleId);
                if (v != null && v.getVehicleType() != null) {
                    depData.intendedTypeId = v.getVehicleType().getId();
                }
            }
        }
        this.departureDataList.add(depData);
        this.departureDataList.sort(Comparator.comparingDouble(dd -> dd.departureTime));
        refreshAttributes();
    }

    @Override
    public int getRowCount() {
        return departureDataList.size();
    }

    @Override
    public int getColumnCount() {
        return BASE_COLUMN_COUNT + attributeColumnKeys.size();
    }

    @Override
    public String getColumnName(int col) {
        if (col < BASE_COLUMN_COUNT) {
            return columnNames[col];
        } else {
            return attributeColumnKeys.get(col - BASE_COLUMN_COUNT);
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        TransitManager.DepartureData depData = departureDataList.get(rowIndex);
        if (columnIndex < BASE_COLUMN_COUNT) {
            switch (columnIndex) {
                case COL_DEPARTURE_TIME:
                    return MStudioTimeFormatUtils.writeTime(depData.departureTime);
                case COL_VEHICLE_TYPE:
                    // The intended type takes precedence over the vehicle's own type. If neither
                    // resolves, a wrapper around null is returned instead of null.
                    if (depData.intendedTypeId != null && transitManager.getVehicleTypes().containsKey(depData.intendedTypeId)) {
                        return new EditorDialogSchedule.VehicleTypeWrapper(transitManager.getVehicleTypes().get(depData.intendedTypeId));
                    }
                    Vehicle v = (depData.vehicleId != null) ? transitManager.getVehicles().getVehicles().get(depData.vehicleId) : null;
                    return (v != null && v.getVehicleType() != null) ?
                            new EditorDialogSchedule.VehicleTypeWrapper(v.getVehicleType()) :
                            new EditorDialogSchedule.VehicleTypeWrapper(null);
                case COL_VEHICLE_ID_EDIT:
                    return depData.vehicleId;
                case COL_CHAINED_DEPS:
                    if (depData.chainedDepartures != null && !depData.chainedDepartures.isEmpty()) {
                        // Shown as routeId:departureId pairs joined by ", ", e.g. "r1:d3, r2:d7".
                        // The column is not editable.
                        return depData.chainedDepartures.stream()
                                .map(cd -> cd.getToTransitRouteId().toString() + ":" + cd.getToDepartureId().toString())
                                .collect(Collectors.joining(", "));
                    }
                    return "";
            }
        } else {
            // Dynamic columns
            String key = getColumnName(columnIndex);
            Object rawValue = depData.attributes.getAttribute(key);
            if (rawValue == null) return null;

            // Ensure returned type matches getColumnClass
            Class<?> expectedClass = getColumnClass(columnIndex);
            // A String column shows any stored value through toString.
            if (expectedClass.equals(String.class)) return rawValue.toString();

            // If the stored value is already an instance, return it.
            // Otherwise, attempt to convert it to the expected class
            if (!expectedClass.isInstance(rawValue)) {
                // A value stored under another type is parsed from its text. "12" in an Integer
                // column gives 12, while Double 3.0 fails parseInt and gives null. A class other
                // than the three handled falls through to the raw value.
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
        return null;
    }

	/**
	 * Compares string forms first, so retyping the same time, or clearing an already empty cell
	 * (null and "" compare equal), changes nothing and fires no event.
	 */
	@Override  
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        Object oldValue = getValueAt(rowIndex, columnIndex);
        String oldStr = (oldValue == null) ? "" : oldValue.toString();
        String newStr = (value == null) ? "" : value.toString();

        if (oldStr.equals(newStr)) return;
    	
        // Parsing and casting happen before anything is stored, so a bad time string, number or
        // cast reaches the catch with the row unchanged.
        try {
            TransitManager.DepartureData currentData = departureDataList.get(rowIndex);

            if (columnIndex < BASE_COLUMN_COUNT) {
                // Starts from the current values; only the edited field changes, plus the coupling
                // between vehicle and type.
                double newTime = currentData.departureTime;
                Id<Vehicle> newVehId = currentData.vehicleId;
                Id<VehicleType> newIntendedTypeId = currentData.intendedTypeId;
                List<PtChainedDeparture> chained = currentData.chainedDepartures;

                if (columnIndex == COL_DEPARTURE_TIME) {
                    newTime = MStudioTimeFormatUtils.parseTime((String) value);
                } else if (columnIndex == COL_VEHICLE_TYPE) {
                    EditorDialogSchedule.VehicleTypeWrapper newTypeWrapper = (EditorDialogSchedule.VehicleTypeWrapper) value;
                    newIntendedTypeId = (newTypeWrapper != null && newTypeWrapper.type != null) ? newTypeWrapper.type.getId() : null;
                    // The vehicle is kept only if it exists and its type is exactly the selected
                    // one. For example, choosing a different type than the assigned vehicle's own
                    // type clears the vehicle; choosing no type clears it too.
                    if (newVehId != null && newIntendedTypeId != null) {
                        // If we have a Vehicle, it IS its type. 
                        // If the user selects a different type, we reset the specific vehicle.
                        Vehicle existingVehicle = transitManager.getVehicles().getVehicles().get(newVehId);
                        if (existingVehicle == null || existingVehicle.getVehicleType() == null ||
                                !existingVehicle.getVehicleType().getId().equals(newIntendedTypeId)) {
                            // Vehicle doesn't match the new type, clear it
                            newVehId = null;
                        }
                    } else if (newIntendedTypeId == null) {
                        // If type is removed, vehicle must be removed
                        newVehId = null;
                    }
                    if (newVehId != null) {
                        Vehicle v = transitManager.getVehicles().getVehicles().get(newVehId);
                        if (v != null && v.getVehicleType() != null) {
                            newIntendedTypeId = v.getVehicleType().getId();
                        }
                    }
                } else if (columnIndex == COL_VEHICLE_ID_EDIT) {
                    // Only an Id or null changes the vehicle. Any other value leaves the current
                    // vehicle ID in place.
                    if (value instanceof Id) {
                        newVehId = (Id<Vehicle>) value;
                    } else if (value == null) {
                        newVehId = null;
                    }
                    // A known vehicle dictates the type. An unknown ID shows an error and returns
                    // before the row is replaced. A vehicle with no type clears the intended type.
                    if (newVehId != null) {
                        Vehicle v = transitManager.getVehicles().getVehicles().get(newVehId);
                        if (v != null && v.getVehicleType() != null) {
                            newIntendedTypeId = v.getVehicleType().getId();
                        } else {
                            if (v == null) {
                                JOptionPane.showMessageDialog(null, "Vehicle with ID " + newVehId + " does not exist.", "Error", JOptionPane.ERROR_MESSAGE);
                                return;
                            } else {
                                newIntendedTypeId = null;
                            }
                        }
                    }
                }

                // A new record replaces the old one. Attributes are copied entry by entry, while
                // the chained-departure list is the same reference.
                TransitManager.DepartureData newData = transitManager.new DepartureData(newTime, newVehId, newIntendedTypeId, chained);
                currentData.attributes.getAsMap().forEach(newData.attributes::putAttribute);
                departureDataList.set(rowIndex, newData);

                // Only a changed time can break the ordering, and the row may move, e.g. from
                // 07:00 to 09:30 past later rows. So only then is the list re-sorted and the whole
                // table refreshed.
                if (columnIndex == COL_DEPARTURE_TIME && newTime != currentData.departureTime) {
                    departureDataList.sort(Comparator.comparingDouble(dd -> dd.departureTime));
                    fireTableDataChanged();
                } else {
                    fireTableCellUpdated(rowIndex, columnIndex);
                    // Type and vehicle are coupled, so the partner cell is repainted as well.
                    if (columnIndex == COL_VEHICLE_TYPE) fireTableCellUpdated(rowIndex, COL_VEHICLE_ID_EDIT);
                    if (columnIndex == COL_VEHICLE_ID_EDIT) fireTableCellUpdated(rowIndex, COL_VEHICLE_TYPE);
                }
            } else {
                String attributeKey = getColumnName(columnIndex);
                // Blank input removes the attribute rather than storing an empty string. Non-blank
                // input is parsed according to the column's registered class.
                if (value != null && !value.toString().trim().isEmpty()) {
                    Class<?> columnClass = getColumnClass(columnIndex);
                    String valueStr = value.toString();
                    Object valueToPut;

                    if (columnClass.equals(Integer.class)) {
                        valueToPut = Integer.parseInt(valueStr);
                    } else if (columnClass.equals(Double.class)) {
                        valueToPut = Double.parseDouble(valueStr);
                    } else if (columnClass.equals(Boolean.class)) {
                        // A check-box editor passes a Boolean directly. Text is parsed, and
                        // anything but "true" becomes false.
                        valueToPut = value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(valueStr);
                    } else {
                        valueToPut = valueStr;
                    }
                    currentData.attributes.putAttribute(attributeKey, valueToPut);
                } else {
                    currentData.attributes.removeAttribute(attributeKey);
                }
                // No refreshAttributes here, so removing a key's last value leaves its column
                // until the next refresh.
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "An invalid value was entered.", "Input Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell except the chained-departure text can be edited.
        return columnIndex != COL_CHAINED_DEPS;
    }

    // --- Getters (Logic for missing types) ---

    public List<TransitManager.DepartureData> getAllDepartureData() {
        // Only rows with a vehicle and a numeric time are returned, so rows carrying just a type,
        // or a NaN time, are left out. The list is new, but the records are the model's own
        // objects.
        return departureDataList.stream()
                .filter(dd -> dd.vehicleId != null && !Double.isNaN(dd.departureTime))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Uses the same precedence as the type column: intended type first, then the vehicle's type.
     * Out-of-range rows give null instead of throwing.
     */
    public VehicleType getVehicleTypeAt(int modelRowIndex) {
        if (modelRowIndex >= 0 && modelRowIndex < departureDataList.size()) {
            TransitManager.DepartureData depData = departureDataList.get(modelRowIndex);
            if (depData.intendedTypeId != null && transitManager.getVehicleTypes().containsKey(depData.intendedTypeId)) {
                return transitManager.getVehicleTypes().get(depData.intendedTypeId);
            }
            if (depData.vehicleId == null) return null;
            Vehicle v = transitManager.getVehicles().getVehicles().get(depData.vehicleId);
            return (v != null) ? v.getVehicleType() : null;
        }
        return null;
    }

    public Id<Vehicle> getVehicleIdAt(int modelRowIndex) {
        if (modelRowIndex >= 0 && modelRowIndex < departureDataList.size()) {
            return departureDataList.get(modelRowIndex).vehicleId;
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // These classes match what getValueAt returns for the fixed columns, so the table picks
        // renderers and editors by class.
        if (columnIndex == COL_VEHICLE_TYPE) return EditorDialogSchedule.VehicleTypeWrapper.class;
        if (columnIndex == COL_VEHICLE_ID_EDIT) return Id.class;
        if (columnIndex < BASE_COLUMN_COUNT) return String.class;

        // Check the attribute column class registry
        String attributeKey = getColumnName(columnIndex);
        // Keys with no registered class are treated as String.
        return EditorDialogSchedule.departureAttributeColumnClasses.getOrDefault(attributeKey, String.class);
    }
}
