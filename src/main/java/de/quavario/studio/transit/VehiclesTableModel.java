package de.quavario.studio.transit;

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
 * A custom table model for managing a list of {@link Vehicle}.
 * Vehicle type changes go through a {@link TransitManager}.
 */
class VehiclesTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel, MStudioTableUtils.FieldCalculatorModel {
	/**
	 * Sorted copy of the shown vehicles; entries are replaced by the manager's current object
	 * after a type change.
	 */
	private List<Vehicle> vehicles;
	private final TransitManager transitManager;

	private final EditorDialogTransitVehicles.LayerTab parentDialog; // Reference to the parent dialog for recording undo states

	public static final int COL_SELECTED = 0;
	public static final int COL_ID = 1;
	public static final int COL_VEHICLE_TYPE = 2;

	/**
	 * The column order must match COL_SELECTED, COL_ID and COL_VEHICLE_TYPE.
	 */
	public static final String[] BASE_COLUMN_NAMES = {"", "Vehicle ID", "Type",};

	@Override
	public void beginFieldCalculatorEdit(int[] affectedModelRows) {
		// Bulk mode goes on before the single undo state, so the per-row edits below skip their
		// own.
		parentDialog.setBulkEditing(true);
		parentDialog.recordUndoState();
	}

	@Override
	public void endFieldCalculatorEdit() {
		parentDialog.setBulkEditing(false);
	}

	public VehiclesTableModel(EditorDialogTransitVehicles.LayerTab parentDialog, List<Vehicle> initialVehicles, TransitManager manager) {
		this.transitManager = manager;
		this.parentDialog = parentDialog;
		this.vehicles = new ArrayList<>(initialVehicles);
		// Sorted by the ID's string form, so "v10" comes before "v9".
		this.vehicles.sort(Comparator.comparing((Vehicle v) -> v.getId().toString()));
	}

	@Override
	public boolean isRowChecked(int modelRow) {
		return this.parentDialog.highlightedVehicleIds.contains(vehicles.get(modelRow).getId());
	}

	@Override
	public void setRowChecked(int modelRow, boolean checked) {
		Id<Vehicle> id = vehicles.get(modelRow).getId();
		if (checked) {
			this.parentDialog.highlightedVehicleIds.add(id);
		} else {
			this.parentDialog.highlightedVehicleIds.remove(id);
		}
	}

	/**
	 * Replaces the displayed vehicles with the given list, sorted by ID, and updates the table view.
	 */
	public void setVehicles(List<Vehicle> newVehicles) {
		this.vehicles = new ArrayList<>(newVehicles);
		this.vehicles.sort(Comparator.comparing((Vehicle v) -> v.getId().toString()));
		// Only the data changes, never the column layout, so a data event is enough here.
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
	public String getColumnName(int column) {
		return BASE_COLUMN_NAMES[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Vehicle vehicle = vehicles.get(rowIndex);
		switch (columnIndex) {
			case COL_SELECTED:
				return isRowChecked(rowIndex);
			case COL_ID:
				return vehicle.getId();
			case COL_VEHICLE_TYPE:
				// Wrap in the schedule dialog's wrapper for display.
				return vehicle.getVehicleType() != null ? new EditorDialogSchedule.VehicleTypeWrapper(vehicle.getVehicleType()) : null;
			default:
				return null;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == COL_SELECTED || columnIndex == COL_VEHICLE_TYPE;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (columnIndex == COL_SELECTED) {
			boolean isChecked = aValue instanceof Boolean ? (Boolean) aValue : Boolean.parseBoolean(String.valueOf(aValue).trim());
			setRowChecked(rowIndex, isChecked);
			fireTableRowsUpdated(rowIndex, rowIndex);
			return;
		}

		if (MStudioTableUtils.isUnchangedEdit(this, aValue, rowIndex, columnIndex)) {
			return; // Exit and do nothing if the value has not changed.
		}

		if (!this.parentDialog.isBulkEditing()) {
			parentDialog.recordUndoState();
		}

		// The undo state is already recorded at this point, even for a column that cannot be
		// edited.
		if (columnIndex != COL_VEHICLE_TYPE) {
			return;
		}

		Vehicle oldVehicle = vehicles.get(rowIndex);

		EditorDialogSchedule.VehicleTypeWrapper typeWrapper = (EditorDialogSchedule.VehicleTypeWrapper) aValue;
		if (typeWrapper == null || typeWrapper.type == null) {
			return;
		}
		Id<VehicleType> newTypeId = typeWrapper.type.getId();

		// Changing to the type the vehicle already has does nothing; a vehicle with no type always
		// gets the new one.
		if (oldVehicle.getVehicleType() == null || !oldVehicle.getVehicleType().getId().equals(newTypeId)) {
			// Change the vehicle's type via the manager.
			if (transitManager.changeVehicleType(oldVehicle.getId(), newTypeId)) {
				// After the operation, fetch the current vehicle object from the manager.
				Vehicle updatedVehicle = transitManager.getVehicles().getVehicles().get(oldVehicle.getId());
				if (updatedVehicle != null) {
					// Replace the stale object in our table's list with the fresh one.
					vehicles.set(rowIndex, updatedVehicle);
					// Notify the table that the data in this cell has changed, forcing a redraw.
					fireTableCellUpdated(rowIndex, columnIndex);
				}
			} else {
				JOptionPane.showMessageDialog(null, "Failed to change vehicle type. See console for details.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == COL_SELECTED) {
			return Boolean.class;
		} else if (columnIndex == COL_ID) {
			return Id.class;
		} else if (columnIndex == COL_VEHICLE_TYPE) {
			return EditorDialogSchedule.VehicleTypeWrapper.class;
		}
		return Object.class;
	}
}
