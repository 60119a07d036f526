/*
 * Presents vehicles as table rows with three columns: a selection checkbox, the id and the vehicle
 * type. The rows are a copy sorted by id string, and the check state is kept in the parent
 * dialog's highlightedVehicleIds set. Only the type column changes vehicles: the new type is
 * passed to VehiclesManager.changeVehicleType, and the row is then replaced with the vehicle read
 * back from the manager. Undo states are recorded with the same bulk-edit flag as in the vehicle
 * types table.
 */
package de.quavario.studio.vehicles;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.studio.MStudioTableUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * TableModel for the table of vehicles.
 */
class GeneralVehiclesTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel, MStudioTableUtils.FieldCalculatorModel {
    private static final long serialVersionUID = 1L;
    /**
     * Row list, with the row index as the list index; setVehicles replaces the list.
     */
    private List<Vehicle> vehicles;
    private final VehiclesManager vehiclesManager;
    private final EditorDialogVehicles parentDialog;

    // --- Column Index Constants ---
    public static final int COL_SELECTED = 0;
    public static final int COL_ID = 1;
    public static final int COL_VEHICLE_TYPE = 2;

    /**
     * The array positions match the COL_ constants, and the column count is the array length.
     */
    public static final String[] BASE_COLUMN_NAMES = {"", "Vehicle ID", "Type"};

    /**
     * Records one undo state for the whole field-calculator run, and setValueAt skips its own
     * recording while the flag is set.
     */
    @Override
    public void beginFieldCalculatorEdit(int[] affectedModelRows) {
        parentDialog.isBulkEditing = true;
        parentDialog.recordUndoState();
    }

    /**
     * Must follow every begin call, or later single edits record no undo state.
     */
    @Override
    public void endFieldCalculatorEdit() {
        parentDialog.isBulkEditing = false;
    }

    public GeneralVehiclesTableModel(EditorDialogVehicles parentDialog, List<Vehicle> initialVehicles, VehiclesManager manager) {
        this.vehiclesManager = manager;
        this.parentDialog = parentDialog;
        this.vehicles = new ArrayList<>(initialVehicles);
        // Sorting compares ids as strings, so "10" comes before "9".
        this.vehicles.sort(Comparator.comparing(v -> v.getId().toString()));
    }

    @Override
    public boolean isRowChecked(int modelRow) {
        // The check state is kept by id in the dialog's set, so it survives re-sorting and
        // setVehicles.
        return parentDialog.highlightedVehicleIds.contains(vehicles.get(modelRow).getId());
    }

    @Override
    public void setRowChecked(int modelRow, boolean checked) {
        Id<Vehicle> id = vehicles.get(modelRow).getId();
        if (checked) {
            parentDialog.highlightedVehicleIds.add(id);
        } else {
            parentDialog.highlightedVehicleIds.remove(id);
        }
    }

    public void setVehicles(List<Vehicle> newVehicles) {
        this.vehicles = new ArrayList<>(newVehicles);
        this.vehicles.sort(Comparator.comparing(v -> v.getId().toString()));
        // Only the data event is fired, because the three columns never change.
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return vehicles.size();
    }

    @Override
    public int getColumnCount() {
        return BASE_COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int col) {
        return BASE_COLUMN_NAMES[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Vehicle v = vehicles.get(rowIndex);
        switch (columnIndex) {
            case COL_SELECTED: return isRowChecked(rowIndex);
            case COL_ID: return v.getId();
            case COL_VEHICLE_TYPE:
                // The type column shows the vehicle type wrapped for display in the combobox.
                return v.getVehicleType() != null ? new EditorDialogVehicles.GeneralVehicleTypeWrapper(v.getVehicleType()) : null;
            default: return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The id column is read-only, so the id can change only outside this table.
        return columnIndex == COL_SELECTED || columnIndex == COL_VEHICLE_TYPE;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (columnIndex == COL_SELECTED) {
            // Checkbox edits change only the highlight set, with no undo step.
            setRowChecked(rowIndex, (Boolean) value);
            fireTableRowsUpdated(rowIndex, rowIndex);
            return;
        }

        // An edit that the helper reports as unchanged returns before an undo state is recorded.
        if (MStudioTableUtils.isUnchangedEdit(this, value, rowIndex, columnIndex)) return;
        if (!parentDialog.isBulkEditing()) {
            parentDialog.recordUndoState();
        }

        if (columnIndex == COL_VEHICLE_TYPE) {
            Vehicle oldVehicle = vehicles.get(rowIndex);
            // The value coming from the combobox is the wrapper class and has to be unwrapped.
            EditorDialogVehicles.GeneralVehicleTypeWrapper typeWrapper = (EditorDialogVehicles.GeneralVehicleTypeWrapper) value;

            if (typeWrapper == null || typeWrapper.type == null) {
                // Handle case where user might deselect or the wrapper is null
                return;
            }

            VehicleType newVehicleType = typeWrapper.type;
            Id<VehicleType> newTypeId = newVehicleType.getId();

            // The manager is called only when the vehicle has no type or the ids differ, so
            // choosing the current type does nothing.
            if (oldVehicle.getVehicleType() == null || !oldVehicle.getVehicleType().getId().equals(newTypeId)) {
                boolean success = vehiclesManager.changeVehicleType(oldVehicle.getId(), newTypeId);

                if (success) {
                    // Re-fetch the updated vehicle directly from the manager's data source.
                    Vehicle updatedVehicle = vehiclesManager.getVehicles().getVehicles().get(oldVehicle.getId());
                    // If the manager no longer has this id, the row keeps the old object and no
                    // update event is fired.
                    if (updatedVehicle != null) {
                        vehicles.set(rowIndex, updatedVehicle);
                        fireTableCellUpdated(rowIndex, columnIndex);
                    }
                } else {
                    // On failure the row is unchanged, but the undo state has already been
                    // recorded.
                    JOptionPane.showMessageDialog(null, "Failed to change vehicle type.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == COL_SELECTED) return Boolean.class;
        if (columnIndex == COL_ID) return Id.class;
        // The type column's class is the wrapper class, the same class that getValueAt returns and
        // setValueAt casts to.
        if (columnIndex == COL_VEHICLE_TYPE) return EditorDialogVehicles.GeneralVehicleTypeWrapper.class;
        return Object.class;
    }
}
