/*
 * Presents vehicle types as table rows: twenty fixed columns map to VehicleType getters and
 * setters, and after them come dynamic columns, one for each attribute key found across the
 * manager's vehicle types and kept in alphabetical order. The rows are a copy of the types sorted
 * by id string, and the checkbox state lives in the parent dialog's highlightedVehicleTypeIds set,
 * which the dialog shares. Edits go through setValueAt, which parses text into the column's class
 * and records an undo state on the dialog unless a field-calculator edit is running between
 * beginFieldCalculatorEdit and endFieldCalculatorEdit. A dynamic column's class is inferred from a
 * stored value or set by setColumnClass, and getValueAt converts stored values to that class when
 * they are read.
 */
package de.quavario.studio.vehicles;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioVehicleUtils;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.studio.MStudioTableUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * TableModel for the table of vehicle types.
 */
class GeneralVehicleTypesTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel, MStudioTableUtils.ColumnFormatModel, MStudioTableUtils.FieldCalculatorModel, MStudioTableUtils.NewAttributeColumnModel {
	/**
	 * Row list: a row index is an index into this list; refreshModel replaces the whole list, so
	 * row indices are only valid until the next refresh.
	 */
	private List<VehicleType> vehicleTypes;
    private final VehiclesManager vehiclesManager;
    private final EditorDialogVehicles parentDialog;

	/**
	 * Each constant must equal the position of its name in fixedColumnNames, because getValueAt,
	 * setValueAt and getColumnClass switch on these indices.
	 */
	public static final int COL_SELECTED = 0;
	public static final int COL_ID = 1;
	public static final int COL_NETWORK_MODE = 2;
	public static final int COL_SEATS = 3;
	public static final int COL_STANDING = 4;
	public static final int COL_LENGTH = 5;
	public static final int COL_MAX_VELOCITY = 6;
	public static final int COL_ACCESS_TIME = 7;
	public static final int COL_EGRESS_TIME = 8;
	public static final int COL_PCE = 9;
	public static final int COL_DOOR_OPERATION = 10;
	public static final int COL_DESCRIPTION = 11;
	public static final int COL_WIDTH = 12;
	public static final int COL_FLOW_EFFICIENCY = 13;
	public static final int COL_VOL_M3 = 14;
	public static final int COL_WEIGHT_TONS = 15;
	public static final int COL_OTHER_CAP = 16;
	public static final int COL_FIXED_COSTS = 17;
	public static final int COL_COSTS_METER = 18;
	public static final int COL_COSTS_SECOND = 19;

	/**
	 * Also used to keep out of the dynamic columns any attribute key that matches one of these
	 * names, ignoring case.
	 */
	private final List<String> fixedColumnNames = List.of(
			"", "id", "networkMode", "seats", "standingRoom", "length",
			"maximumVelocity", "accessTimeInSecondsPerPerson", "egressTimeInSecondsPerPerson", "passengerCarEquivalents",
			"doorOperationMode", "description", "width", "flowEfficiencyFactor", "volumeInCubicMeters", "weightInTons",
			"otherCapacity", "fixedCostsPerDay",
			"costsPerMeter", "costsPerSecond"
	);
	/**
	 * Cached copy of getFixedColumnCount() (20); getValueAt uses this field and the other methods
	 * call the getter.
	 */
	private final int fixedColumnCount = fixedColumnNames.size();
	/**
	 * Names of the columns from index 20 onward, kept sorted, so column c reads
	 * dynamicAttributeColumns.get(c - 20).
	 */
	private final List<String> dynamicAttributeColumns = new ArrayList<>();
	/**
	 * Rebuilding the dynamic columns does not clear this map, so a class set earlier is kept for a
	 * key that reappears after a refresh.
	 */
	private final Map<String, Class<?>> attributeColumnClasses = new HashMap<>();

	/**
	 * Returns the index of any column whose name matches ignoring case; on a dynamic match the
	 * class is stored under the existing spelling, and on a fixed match the class is left
	 * unchanged. Only when nothing matches is the column added.
	 */
	@Override
	public int createAttributeColumn(String name, Class<?> type) {
		for (int i = 0; i < getColumnCount(); i++) {
			if (getColumnName(i).equalsIgnoreCase(name)) {
				if (i >= getFixedColumnCount()) attributeColumnClasses.put(getColumnName(i), type);
				return i;
			}
		}
		attributeColumnClasses.put(name, type);
		if (!hasColumn(name)) {
			dynamicAttributeColumns.add(name);
			// Sorting can place the new name anywhere, so the index is looked up by name
			// afterwards instead of taken as the last column.
			dynamicAttributeColumns.sort(String::compareTo);
			fireTableStructureChanged();
		}
		return findColumn(name);
	}

	/**
	 * Records one undo state for the whole calculation; setValueAt skips its own recording while
	 * the flag is set, so the bulk edit undoes as one step.
	 */
	@Override
	public void beginFieldCalculatorEdit(int[] affectedModelRows) {
		parentDialog.isBulkEditing = true;
		parentDialog.recordUndoState();
	}

	/**
	 * Must follow every begin call; otherwise later single-cell edits would stop recording undo
	 * states.
	 */
	@Override
	public void endFieldCalculatorEdit() {
		parentDialog.isBulkEditing = false;
	}

	/**
	 * Rows come from initialTypes, but the dynamic columns are built from all of the manager's
	 * types.
	 */
	public GeneralVehicleTypesTableModel(EditorDialogVehicles parentDialog, List<VehicleType> initialTypes, VehiclesManager manager) {
        this.parentDialog = parentDialog;
        this.vehiclesManager = manager;
        this.vehicleTypes = new ArrayList<>(initialTypes);
        // Sorting compares ids as strings, so an id of "10" comes before "9".
        this.vehicleTypes.sort(Comparator.comparing(vt -> vt.getId().toString()));
        rebuildDynamicColumns();
	}

	/**
	 * The check state is looked up by id, so it survives re-sorting and refreshModel.
	 */
	@Override
	public boolean isRowChecked(int modelRow) {
	    return parentDialog.highlightedVehicleTypeIds.contains(vehicleTypes.get(modelRow).getId());
	}

	@Override
	public void setRowChecked(int modelRow, boolean checked) {
	    Id<VehicleType> id = vehicleTypes.get(modelRow).getId();
	    if (checked) {
	        parentDialog.highlightedVehicleTypeIds.add(id);
	    } else {
	        parentDialog.highlightedVehicleTypeIds.remove(id);
	    }
	}

	public int getFixedColumnCount() { return fixedColumnNames.size(); }
	/**
	 * Returns a copy, so callers cannot change the column order.
	 */
	public List<String> getDynamicAttributeColumns() { return new ArrayList<>(dynamicAttributeColumns); }

	/**
	 * The undo state is recorded before the name check, so a null or unknown name still records
	 * one. The name must match exactly, and the attribute is removed from every type in the
	 * manager, not only from the rows shown.
	 */
	public void removeAttributeColumn(String attributeName) {
		parentDialog.recordUndoState();
		if (attributeName == null || !dynamicAttributeColumns.contains(attributeName)) return;
		for (VehicleType vt : vehiclesManager.getVehicleTypes().values()) {
			vt.getAttributes().removeAttribute(attributeName);
		}
		dynamicAttributeColumns.remove(attributeName);
		attributeColumnClasses.remove(attributeName);
		fireTableStructureChanged();
	}

	/**
	 * The TreeSet gives sorted, unique keys; for example a key "Seats" is dropped because it
	 * matches the fixed column "seats". This method fires no event, so callers fire one.
	 */
	private void rebuildDynamicColumns() {
		Set<String> allAttributeKeys = new TreeSet<>();
		vehiclesManager.getVehicleTypes().values().forEach(vt -> allAttributeKeys.addAll(vt.getAttributes().getAsMap().keySet()));
		dynamicAttributeColumns.clear();
		allAttributeKeys.stream()
				.filter(key -> fixedColumnNames.stream().noneMatch(fixedKey -> fixedKey.equalsIgnoreCase(key)))
				.forEach(dynamicAttributeColumns::add);

		// A key that has no recorded class takes its class from the first type in the manager's
		// iteration order that holds a non-null value: Integer, Double and Boolean are kept, and
		// any other type (for example Long) falls back to String.
		for(String key : dynamicAttributeColumns) {
			if(!attributeColumnClasses.containsKey(key)) {
				Class<?> inferredClass = String.class;
				for(VehicleType vt : vehiclesManager.getVehicleTypes().values()) {
					Object value = vt.getAttributes().getAttribute(key);
					if(value == null) continue;
					if (value instanceof Integer) inferredClass = Integer.class;
					else if (value instanceof Double) inferredClass = Double.class;
					else if (value instanceof Boolean) inferredClass = Boolean.class;
					else inferredClass = String.class;
					break;
				}
				attributeColumnClasses.put(key, inferredClass);
			}
		}
	}

	/**
	 * Rows are reloaded from the manager, and a structure change is fired because the set of
	 * dynamic columns may differ.
	 */
	public void refreshModel() {
		this.vehicleTypes = new ArrayList<>(vehiclesManager.getVehicleTypes().values());
		this.vehicleTypes.sort(Comparator.comparing(vt -> vt.getId().toString()));
		rebuildDynamicColumns();
		fireTableStructureChanged();
	}

	/**
	 * A null or blank name counts as an existing column, so the add methods ignore it; comparisons
	 * ignore case.
	 */
	public boolean hasColumn(String name) {
		if (name == null || name.trim().isEmpty()) return true;
		if (fixedColumnNames.stream().anyMatch(fixedKey -> fixedKey.equalsIgnoreCase(name))) return true;
		return dynamicAttributeColumns.stream().anyMatch(dynamicKey -> dynamicKey.equalsIgnoreCase(name));
	}

	/**
	 * The class is stored under the trimmed name, which matches the name that the one-argument
	 * overload adds.
	 */
	public void addAttributeColumn(String attributeName, Class<?> clazz) {
	    attributeColumnClasses.put(attributeName.trim(), clazz);
	    addAttributeColumn(attributeName);
	}

	/**
	 * An undo state is recorded even when the column already exists.
	 */
	public void addAttributeColumn(String attributeName) {
		parentDialog.recordUndoState();
		if (!hasColumn(attributeName)) {
			dynamicAttributeColumns.add(attributeName.trim());
			dynamicAttributeColumns.sort(String::compareTo);
			fireTableStructureChanged();
		}
	}

	/**
	 * Fixed columns keep their class. Only Integer and Double are checked, by parsing every
	 * non-blank value in the shown rows; for example, "3.5" fails for Integer. Stored values are
	 * not converted, because getValueAt converts them when it reads them.
	 */
	@Override
	public void setColumnClass(int modelColumnIndex, Class<?> clazz) {
	    parentDialog.recordUndoState();
	    if (modelColumnIndex < getFixedColumnCount()) return;
	    String key = getColumnName(modelColumnIndex);
	    if (key == null) return;

	    List<Id<VehicleType>> incompatibleTypes = new ArrayList<>();
	    for (VehicleType vt : vehicleTypes) {
	        Object value = vt.getAttributes().getAttribute(key);
	        if (value == null || value.toString().trim().isEmpty()) continue;

	        try {
	            if (clazz.equals(Integer.class)) {
	                Integer.parseInt(value.toString());
	            } else if (clazz.equals(Double.class)) {
	                Double.parseDouble(value.toString());
	            }
	        } catch (NumberFormatException e) {
	            incompatibleTypes.add(vt.getId());
	        }
	    }

	    if (incompatibleTypes.isEmpty()) {
	        attributeColumnClasses.put(key, clazz);
	        fireTableStructureChanged();
	    } else {
	        StringBuilder sb = new StringBuilder();
	        sb.append("<html>Cannot change format to '").append(clazz.getSimpleName()).append("'.<br>");
	        sb.append("The following vehicle types have incompatible string values in this column:<br><ul>");
	        // At most five ids are listed; with eight failures the last item reads "...and 3
	        // more."
	        for (int i = 0; i < Math.min(5, incompatibleTypes.size()); i++) {
	            sb.append("<li>").append(incompatibleTypes.get(i)).append("</li>");
	        }
	        if (incompatibleTypes.size() > 5) {
	            sb.append("<li>...and ").append(incompatibleTypes.size() - 5).append(" more.</li>");
	        }
	        sb.append("</ul></html>");
	        JOptionPane.showMessageDialog(null, sb.toString(), "Format Conversion Error", JOptionPane.ERROR_MESSAGE);
	    }
	}

	@Override
	public int getRowCount() { return vehicleTypes.size(); }

	@Override
	public int getColumnCount() { return getFixedColumnCount() + dynamicAttributeColumns.size(); }

	@Override
	public String getColumnName(int col) {
		return (col < getFixedColumnCount()) ? fixedColumnNames.get(col) : dynamicAttributeColumns.get(col - getFixedColumnCount());
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Columns 5 to 9 and 12 to 19 fall to the Double default.
		if (columnIndex < getFixedColumnCount()) {
			switch (columnIndex) {
			case COL_SELECTED: return Boolean.class;
			case COL_ID: return Id.class;
			case COL_NETWORK_MODE:
			case COL_DOOR_OPERATION:
			case COL_DESCRIPTION:
				return String.class;
			case COL_SEATS:
			case COL_STANDING:
				return Integer.class;
			default: return Double.class;
			}
		} else {
			String key = getColumnName(columnIndex);
			// A dynamic column with no recorded class is treated as String.
			return attributeColumnClasses.getOrDefault(key, String.class);
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		VehicleType vt = vehicleTypes.get(rowIndex);
		if (columnIndex < fixedColumnCount) {
			switch (columnIndex) {
				case COL_SELECTED: return isRowChecked(rowIndex);
				case COL_ID: return vt.getId();
				case COL_NETWORK_MODE: return vt.getNetworkMode();
				case COL_SEATS: return vt.getVehicleCapacity().getNumberOfSeats();
				case COL_STANDING: return vt.getVehicleCapacity().getStandingRoom();
				case COL_LENGTH: return vt.getVehicleLength();
				case COL_MAX_VELOCITY: return vt.getMaxVelocity();
				case COL_ACCESS_TIME: return MStudioVehicleUtils.getAccessTime(vt);
				case COL_EGRESS_TIME: return MStudioVehicleUtils.getEgressTime(vt);
				case COL_PCE: return vt.getPCE();
				case COL_DOOR_OPERATION: return MStudioVehicleUtils.getDoorOperationMode(vt);
				case COL_DESCRIPTION: return vt.getDescription();
				case COL_WIDTH: return vt.getWidth();
				case COL_FLOW_EFFICIENCY: return vt.getFlowEfficiencyFactor();
				case COL_VOL_M3: return vt.getVehicleCapacity().getVolumeInCubicMeters();
				case COL_WEIGHT_TONS: return vt.getVehicleCapacity().getWeightInTons();
				case COL_OTHER_CAP: return vt.getVehicleCapacity().getOther();
				// Costs read as null, shown as an empty cell, when the type has no
				// CostInformation.
				case COL_FIXED_COSTS: return vt.getCostInformation() != null ? vt.getCostInformation().getFixedCostsPerDay() : null;
				case COL_COSTS_METER: return vt.getCostInformation() != null ? vt.getCostInformation().getCostsPerMeter() : null;
				case COL_COSTS_SECOND: return vt.getCostInformation() != null ? vt.getCostInformation().getCostsPerSecond() : null;
			}
		} else {
			String key = getColumnName(columnIndex);
			Object rawValue = vt.getAttributes().getAttribute(key);

			if (rawValue == null) {
				return null;
			}

			Class<?> expectedClass = getColumnClass(columnIndex);
			// A String column shows any stored object as text, so a stored Integer 4 appears as
			// "4".
			if (expectedClass.equals(String.class)) {
				return rawValue.toString();
			}

			if (expectedClass.isInstance(rawValue)) {
				return rawValue;
			}

			// A stored value of the wrong type is parsed from its text: the string "12" in an
			// Integer column gives 12, and "abc" gives null. parseBoolean never throws, and "yes"
			// gives false.
			try {
				if (expectedClass.equals(Double.class)) {
					return Double.parseDouble(rawValue.toString());
				}
				if (expectedClass.equals(Integer.class)) {
					return Integer.parseInt(rawValue.toString());
				}
				if (expectedClass.equals(Boolean.class)) {
					return Boolean.parseBoolean(rawValue.toString().trim());
				}
			} catch (NumberFormatException e) {
                return null;
            }

            // Reached for other non-String classes whose stored value is of another type; the
            // raw value is shown unchanged.
            return rawValue;
		}
		// The fixed switch has no default, so Java needs a return here.
		return null;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Every column except the id can be edited, including the checkbox and the dynamic
		// columns.
		return columnIndex != GeneralVehicleTypesTableModel.COL_ID;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// The checkbox only changes the highlight selection, not the vehicle type.
	    if (columnIndex == COL_SELECTED) {
	        // Checkbox edits skip the unchanged check and the undo recording.
	        setRowChecked(rowIndex, value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value).trim()));
	        fireTableRowsUpdated(rowIndex, rowIndex);
	        return;
	    }
		// Runs before the undo step, so an edit that MStudioTableUtils.isUnchangedEdit reports as
		// unchanged adds no undo entry.
		if (MStudioTableUtils.isUnchangedEdit(this, value, rowIndex, columnIndex)) return;
	    // During a field-calculator edit, the single state recorded in beginFieldCalculatorEdit
	    // covers every cell.
	    if (!parentDialog.isBulkEditing()) {
	        parentDialog.recordUndoState();
	    }

		VehicleType vt = vehicleTypes.get(rowIndex);
		// A null value becomes an empty string, which clears the nullable columns and removes
		// dynamic attributes.
		String valueStr = (value != null) ? value.toString() : "";

		try {
			if (columnIndex < getFixedColumnCount()) {
				// --- Logic for standard columns ---
				switch (columnIndex) {
					case GeneralVehicleTypesTableModel.COL_NETWORK_MODE: vt.setNetworkMode(valueStr); break;
					// Integer columns reject "4.0" with NumberFormatException; the type keeps its
					// old value, but the undo state has already been recorded.
					case GeneralVehicleTypesTableModel.COL_SEATS: vt.getVehicleCapacity().setSeats(Integer.parseInt(valueStr)); break;
					case GeneralVehicleTypesTableModel.COL_STANDING: vt.getVehicleCapacity().setStandingRoom(Integer.parseInt(valueStr)); break;
					// Length, velocity, times and PCE cannot be cleared, because a blank value
					// fails parseDouble and shows the error dialog.
					case GeneralVehicleTypesTableModel.COL_LENGTH: vt.setLength(Double.parseDouble(valueStr)); break;
					case GeneralVehicleTypesTableModel.COL_MAX_VELOCITY: vt.setMaxVelocity(Double.parseDouble(valueStr)); break;
					case GeneralVehicleTypesTableModel.COL_ACCESS_TIME: MStudioVehicleUtils.setAccessTime(vt, Double.parseDouble(valueStr)); break;
					case GeneralVehicleTypesTableModel.COL_EGRESS_TIME: MStudioVehicleUtils.setEgressTime(vt, Double.parseDouble(valueStr)); break;
					case GeneralVehicleTypesTableModel.COL_PCE: vt.setPCE(Double.parseDouble(valueStr)); break;
					// The name is upper-cased before the enum lookup; an unknown name throws
					// IllegalArgumentException, which the second handler reports.
					case GeneralVehicleTypesTableModel.COL_DOOR_OPERATION: MStudioVehicleUtils.setDoorOperationMode(vt, VehicleType.DoorOperationMode.valueOf(valueStr.toUpperCase())); break;
					case GeneralVehicleTypesTableModel.COL_DESCRIPTION: vt.setDescription(valueStr); break;
					// The columns from width to otherCapacity accept a blank value and store null.
					case GeneralVehicleTypesTableModel.COL_WIDTH: vt.setWidth(valueStr.trim().isEmpty() ? null : Double.parseDouble(valueStr)); break;
					case GeneralVehicleTypesTableModel.COL_FLOW_EFFICIENCY: vt.setFlowEfficiencyFactor( valueStr.trim().isEmpty() ? null : Double.parseDouble(valueStr)); break;
					case GeneralVehicleTypesTableModel.COL_VOL_M3: vt.getVehicleCapacity().setVolumeInCubicMeters( valueStr.trim().isEmpty()? null : Double.parseDouble(valueStr)); break;
					case GeneralVehicleTypesTableModel.COL_WEIGHT_TONS: vt.getVehicleCapacity().setWeightInTons(valueStr.trim().isEmpty()? null : Double.parseDouble(valueStr)); break;
					case GeneralVehicleTypesTableModel.COL_OTHER_CAP: vt.getVehicleCapacity().setOther(valueStr.trim().isEmpty() ? null : Double.parseDouble(valueStr)); break;
					case GeneralVehicleTypesTableModel.COL_FIXED_COSTS:
					case GeneralVehicleTypesTableModel.COL_COSTS_METER:
					case GeneralVehicleTypesTableModel.COL_COSTS_SECOND:
						// A blank value clears only that one cost field and keeps the
						// CostInformation object; if there is none, nothing changes.
						if (valueStr.trim().isEmpty()) {
							if(vt.getCostInformation() != null) {
								if(columnIndex == COL_FIXED_COSTS) vt.getCostInformation().setFixedCostsPerDay(null);
								else if(columnIndex == COL_COSTS_METER) vt.getCostInformation().setCostsPerMeter(null);
								else vt.getCostInformation().setCostsPerSecond(null);
							}
						} else {
							// CostInformation is created the first time a cost column gets a
							// non-blank value.
							if (vt.getCostInformation() == null) vt.setCostInformation(new VehicleType.CostInformation());
							if (columnIndex == COL_FIXED_COSTS) vt.getCostInformation().setFixedCostsPerDay(Double.parseDouble(valueStr));
							else if (columnIndex == COL_COSTS_METER) vt.getCostInformation().setCostsPerMeter(Double.parseDouble(valueStr));
							else vt.getCostInformation().setCostsPerSecond(Double.parseDouble(valueStr));
						}
						break;
				}
			} else {
				// --- Type-aware logic for dynamic attribute columns ---
				String attributeName = this.getColumnName(columnIndex);

				// A blank entry removes the attribute instead of storing an empty string, so the
				// cell then reads as null.
				if (valueStr.trim().isEmpty()) {
					vt.getAttributes().removeAttribute(attributeName);
				} else {
					// Get the expected class for this column and convert the value before saving.
					Class<?> columnClass = this.getColumnClass(columnIndex);
					Object valueToPut = valueStr; // Default to string

					// In an Integer column, "7" is stored as Integer 7, while "7.5" throws and
					// nothing is stored. In a Boolean column, anything other than "true" (in any
					// case) is stored as false.
					if (columnClass.equals(Integer.class)) {
						valueToPut = Integer.parseInt(valueStr);
					} else if (columnClass.equals(Double.class)) {
						valueToPut = Double.parseDouble(valueStr);
					} else if (columnClass.equals(Boolean.class)) {
						valueToPut = Boolean.parseBoolean(valueStr);
					}
					// The rest of the types (String, and other user-defined classes) are saved as strings.

					vt.getAttributes().putAttribute(attributeName, valueToPut);
				}
			}
			// Notify the table that this specific cell has changed.
			fireTableCellUpdated(rowIndex, columnIndex);

		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null, "Invalid number format for the column's expected type.", "Input Error", JOptionPane.ERROR_MESSAGE);
		} catch (IllegalArgumentException e) {
			// NumberFormatException extends IllegalArgumentException and is caught by the earlier
			// handler; this handler gets the other IllegalArgumentExceptions, such as an unknown
			// door operation mode from valueOf.
			String validModes = List.of(VehicleType.DoorOperationMode.values()).toString();
			JOptionPane.showMessageDialog(null, "Invalid value for " + getColumnName(columnIndex) + ".\nMust be one of: " + validModes, "Input Error", JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "An unexpected error occurred while setting the value.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
