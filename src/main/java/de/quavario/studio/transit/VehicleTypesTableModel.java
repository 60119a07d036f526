package de.quavario.studio.transit;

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
 * A custom table model for managing a list of {@link VehicleType}.
 * This model supports both fixed properties and dynamic attributes.
 */
class VehicleTypesTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel,
    MStudioTableUtils.ColumnFormatModel, MStudioTableUtils.FieldCalculatorModel, MStudioTableUtils.NewAttributeColumnModel {

	/**
	 * Rows in display order, always a sorted copy; reassigned on refresh, so never hand out a
	 * reference to it.
	 */
	private List<VehicleType> vehicleTypes;
	private final TransitManager transitManager;
	private final EditorDialogTransitVehicles.LayerTab parentDialog; // Reference to the parent dialog for recording undo
	// states

	/**
	 * Index for the checkbox column in the table.
	 */
	public static final int COL_SELECTED = 0;
	/**
	 * Index for the ID column.
	 */
	public static final int COL_ID = 1;
	/**
	 * Index for the Network Mode column.
	 */
	public static final int COL_NETWORK_MODE = 2;
	/**
	 * Index for the Seats column.
	 */
	public static final int COL_SEATS = 3;
	/**
	 * Index for the Standing Room column.
	 */
	public static final int COL_STANDING = 4;
	/**
	 * Index for the Length column.
	 */
	public static final int COL_LENGTH = 5;
	/**
	 * Index for the Max Velocity column.
	 */
	public static final int COL_MAX_VELOCITY = 6;
	/**
	 * Index for the Access Time column.
	 */
	public static final int COL_ACCESS_TIME = 7;
	/**
	 * Index for the Egress Time column.
	 */
	public static final int COL_EGRESS_TIME = 8;
	/**
	 * Index for the PCE (Passenger Car Equivalent) column.
	 */
	public static final int COL_PCE = 9;
	/**
	 * Index for the Door Operation Mode column.
	 */
	public static final int COL_DOOR_OPERATION = 10;
	/**
	 * Index for the Description column.
	 */
	public static final int COL_DESCRIPTION = 11;
	/**
	 * Index for the Width column.
	 */
	public static final int COL_WIDTH = 12;
	/**
	 * Index for the Flow Efficiency Factor column.
	 */
	public static final int COL_FLOW_EFFICIENCY = 13;
	/**
	 * Index for the Volume (m³) column.
	 */
	public static final int COL_VOL_M3 = 14;
	/**
	 * Index for the Weight (Tons) column.
	 */
	public static final int COL_WEIGHT_TONS = 15;
	/**
	 * Index for the Other Capacity column.
	 */
	public static final int COL_OTHER_CAP = 16;
	/**
	 * Index for the Fixed Costs column.
	 */
	public static final int COL_FIXED_COSTS = 17;
	/**
	 * Index for the Costs Per Meter column.
	 */
	public static final int COL_COSTS_METER = 18;
	/**
	 * Index for the Costs Per Second column.
	 */
	public static final int COL_COSTS_SECOND = 19;

	// Defines the names and order of the fixed columns.
	private final List<String> fixedColumnNames = List.of("", "id", "networkMode", "seats", "standingRoom", "length",
		"maximumVelocity", "accessTimeInSecondsPerPerson", "egressTimeInSecondsPerPerson", "passengerCarEquivalents",
		"doorOperationMode", "description", "width", "flowEfficiencyFactor", "volumeInCubicMeters", "weightInTons", "otherCapacity",
		"fixedCostsPerDay", "costsPerMeter", "costsPerSecond");
	// The total number of fixed columns, calculated from the list above.
	private final int fixedColumnCount = fixedColumnNames.size();
	// A sorted list of keys from all custom attributes found on the vehicle types.
	private final List<String> dynamicAttributeColumns = new ArrayList<>();
	// A map to store the Class for each column, used for rendering, editing, and sorting.
	private final Map<String, Class<?>> attributeColumnClasses = new HashMap<>();


	/**
	 * Records the class even when the column already exists, so the call also retypes an existing
	 * column, without an undo state or a structure event.
	 */
	@Override
	public int createAttributeColumn(String name, Class<?> type) {
		attributeColumnClasses.put(name, type); // Set the type immediately
		if (!hasColumn(name)) {
			dynamicAttributeColumns.add(name);
			// Dynamic columns stay sorted, so a new name can shift the index of every later
			// column; callers must use the returned index, not the list size.
			dynamicAttributeColumns.sort(String::compareTo);
			fireTableStructureChanged();
		}
		return findColumn(name); // Return the new column's index
	}

	@Override
	public void beginFieldCalculatorEdit(int[] affectedModelRows) {
		// Bulk mode is switched on before the single undo state is taken, so the per-cell edits
		// that follow do not each record one.
		parentDialog.setBulkEditing(true);
		parentDialog.recordUndoState();
	}

	@Override
	public void endFieldCalculatorEdit() {
		parentDialog.setBulkEditing(false);
	}

	public VehicleTypesTableModel(EditorDialogTransitVehicles.LayerTab parentDialog, List<VehicleType> initialTypes, TransitManager manager) {
		this.parentDialog = parentDialog;
		this.transitManager = manager;
		this.vehicleTypes = new ArrayList<>(initialTypes);
		// Sorting by the ID's string form keeps row indices stable between refreshes; "10" sorts
		// before "9".
		this.vehicleTypes.sort(Comparator.comparing((VehicleType vt) -> vt.getId().toString()));  // Default sort is by ID for consistency.

		// Discover and set up dynamic columns from the initial data.
		rebuildDynamicColumns();
	}

	@Override
	public boolean isRowChecked(int modelRow) {
		return this.parentDialog.highlightedVehicleTypeIds.contains(vehicleTypes.get(modelRow).getId());
	}

	@Override
	public void setRowChecked(int modelRow, boolean checked) {
		Id<VehicleType> id = vehicleTypes.get(modelRow).getId();
		if (checked) {
			this.parentDialog.highlightedVehicleTypeIds.add(id);
		} else {
			this.parentDialog.highlightedVehicleTypeIds.remove(id);
		}
	}

	/**
	 * Returns the number of fixed, non-dynamic columns in the model.
	 */
	public int getFixedColumnCount() {
		return fixedColumnNames.size();
	}

	/**
	 * Returns a copy of the list of dynamic attribute column names.
	 * This allows the parent dialog to check which columns already exist without allowing direct modification of the
	 * model's internal state.
	 *
	 * @return A new list containing the names of all dynamic attribute columns.
	 */
	public List<String> getDynamicAttributeColumns() {
		return new ArrayList<>(this.dynamicAttributeColumns);
	}

	/**
	 * Completely removes a column and its data from every VehicleType.
	 *
	 * @param attributeName The name of the attribute column to remove.
	 */
	public void removeAttributeColumn(String attributeName) {
		// The undo state is recorded before validation, so an unknown or null name still leaves an
		// undo entry.
		parentDialog.recordUndoState();
		if (attributeName == null || !this.dynamicAttributeColumns.contains(attributeName)) {
			return;
		}

		// 1. Remove the attribute from the data of every vehicle type.
		for (VehicleType vt : transitManager.getVehicleTypes().values()) {
			vt.getAttributes().removeAttribute(attributeName);
		}

		// 2. Remove the column's definition from the model.
		this.dynamicAttributeColumns.remove(attributeName);
		this.attributeColumnClasses.remove(attributeName);

		// 3. Notify the table that its structure has changed.
		fireTableStructureChanged();
	}

	/**
	 * Helper method to discover unique attribute keys from all vehicle types and update the dynamic columns list.
	 */
	private void rebuildDynamicColumns() {
		// Use a TreeSet to automatically store the attribute keys (alphabetically sorted and unique).
		Set<String> allAttributeKeys = new TreeSet<>();

		// Collect all attribute keys from all vehicle types
		transitManager.getVehicleTypes().values().forEach(vt -> allAttributeKeys.addAll(vt.getAttributes().getAsMap().keySet()));

		// Clear the old list and repopulate it.
		this.dynamicAttributeColumns.clear();

		// Create a list of unique keys, ensuring that no key matches a fixed column name (case-insensitive check).
		allAttributeKeys.stream()
			.filter(
				attrKey -> fixedColumnNames.stream().noneMatch(fixedKey -> fixedKey.equalsIgnoreCase(attrKey)))
			.forEach(this.dynamicAttributeColumns::add);

		// Classes already in the map win over inference, so a format chosen by the user survives a
		// rebuild; entries for columns that vanished are kept too.
		for (String key : this.dynamicAttributeColumns) {
			if (!attributeColumnClasses.containsKey(key)) {
				Class<?> inferredClass = String.class; // Safe default
				// Find one non-null value to guess the type
				for (VehicleType vt : transitManager.getVehicleTypes().values()) {
					Object value = vt.getAttributes().getAttribute(key);
					if (value != null) {
						// Only the first non-null value decides the class; a Long or Float falls
						// through to String.
						if (value instanceof Integer) {
							inferredClass = Integer.class;
						} else if (value instanceof Double) {
							inferredClass = Double.class;
						} else if (value instanceof Boolean) {
							inferredClass = Boolean.class;
						} else {
							inferredClass = String.class; // Default for other types
						}
						break; // Stop after finding the first non-null value
					}
				}
				this.attributeColumnClasses.put(key, inferredClass);
			}
		}
	}


	/**
	 * Public method to be called by the parent dialog after a model change occurs externally.
	 * It re-fetches the list from the manager and updates the table view.
	 */
	public void refreshModel() {
		// Rows are re-read from the manager, not from the list given to the constructor, so the
		// row set can change here.
		this.vehicleTypes = new ArrayList<>(transitManager.getVehicleTypes().values());
		this.vehicleTypes.sort(Comparator.comparing((VehicleType vt) -> vt.getId().toString()));
		rebuildDynamicColumns(); // Re-scan the new list for attribute columns.
		fireTableStructureChanged();
	}

	/**
	 * Public method to check if a column exists.
	 */
	public boolean hasColumn(String columnName) {
		// A null or blank name counts as existing, so the add methods ignore it without needing a
		// separate check.
		if (columnName == null || columnName.trim().isEmpty()) return true;
		// Check both fixed and dynamic columns (case-insensitive for safety).
		boolean existsInFixed = fixedColumnNames.stream().anyMatch(k -> k.equalsIgnoreCase(columnName));
		if (existsInFixed) {
			return true;
		}
		return dynamicAttributeColumns.stream().anyMatch(k -> k.equalsIgnoreCase(columnName));
	}

	public void addAttributeColumn(String columnName, Class<?> columnClass) {
		// The class is stored under the trimmed name even if the column is refused as a duplicate,
		// which can retype an existing column of that exact name.
		attributeColumnClasses.put(columnName.trim(), columnClass);
		addAttributeColumn(columnName);
	}

	/**
	 * Public method to add a new, empty dynamic attribute column.
	 */
	public void addAttributeColumn(String columnName) {
		// Records an undo state even when the column already exists and nothing changes.
		parentDialog.recordUndoState();
		if (!hasColumn(columnName)) {  // Case-insensitive check to prevent duplicates.
			this.dynamicAttributeColumns.add(columnName.trim());
			this.dynamicAttributeColumns.sort(String::compareTo);  // Keep columns sorted alphabetically.

			fireTableStructureChanged();  // Notify the table of the structure change.
		}
	}

	@Override
	public void setColumnClass(int columnModelIndex, Class<?> newClass) {
		parentDialog.recordUndoState();
		// This operation is only valid for dynamic attribute columns
		if (columnModelIndex < getFixedColumnCount()) {
			return;
		}

		String attributeKey = getColumnName(columnModelIndex);
		if (attributeKey == null) return;

		List<Id<VehicleType>> conflictingVehicleTypes = new ArrayList<>();

		// Validate if existing data can be converted to the new format
		for (VehicleType vt : vehicleTypes) {
			Object currentValue = vt.getAttributes().getAttribute(attributeKey);
			// Only the rows shown in this model are checked, not every type in the manager.
			if (currentValue == null || currentValue.toString().trim().isEmpty()) {
				continue; // Nulls and empty strings are always compatible
			}

			try {
				// Integer parsing rejects "2.5" and "1e3", so a Double column holding those cannot
				// become Integer. Boolean and String targets are never checked.
				if (newClass.equals(Integer.class)) {
					Integer.parseInt(currentValue.toString());
				} else if (newClass.equals(Double.class)) {
					Double.parseDouble(currentValue.toString());
				}
				// Any value is compatible with String or Boolean (as it will just show "true" or "false")
			} catch (NumberFormatException e) {
				conflictingVehicleTypes.add(vt.getId());
			}
		}

		// If there are no conflicts, proceed with the type change
		if (conflictingVehicleTypes.isEmpty()) {
			attributeColumnClasses.put(attributeKey, newClass);
			fireTableStructureChanged(); // Triggers a re-render
		} else {
			// If there are conflicts, build an informative error message and do not proceed
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("<html>").append("Cannot change format to '").append(newClass.getSimpleName()).append("'.<br>");
			errorMessage.append("The following vehicle types have incompatible string values in this column:<br><ul>");

			// The message lists at most five IDs; with 8 conflicts it shows 5 and "...and 3 more."
			for (int i = 0; i < Math.min(5, conflictingVehicleTypes.size()); i++) {
				errorMessage.append("<li>").append(conflictingVehicleTypes.get(i)).append("</li>");
			}
			if (conflictingVehicleTypes.size() > 5) {
				errorMessage.append("<li>...and ").append(conflictingVehicleTypes.size() - 5).append(" more.</li>");
			}
			errorMessage.append("</ul></html>");

			JOptionPane.showMessageDialog(null, errorMessage.toString(), "Format Conversion Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public int getRowCount() {
		return vehicleTypes.size();
	}

	@Override
	public int getColumnCount() {
		return getFixedColumnCount() + dynamicAttributeColumns.size();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnIndex < getFixedColumnCount() ? fixedColumnNames.get(
			columnIndex) : dynamicAttributeColumns.get(columnIndex - getFixedColumnCount());
	}

	/**
	 * Returns the class for a given column, crucial for correct rendering and sorting.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex < getFixedColumnCount()) {
			switch (columnIndex) {
				case COL_SELECTED:
					return Boolean.class;
				case COL_ID:
					return Id.class;
				case COL_NETWORK_MODE:
				case COL_DOOR_OPERATION:
				case COL_DESCRIPTION:
					return String.class;
				case COL_SEATS:
				case COL_STANDING:
					return Integer.class;
				default:
					// Covers COL_LENGTH, COL_MAX_VELOCITY, COL_ACCESS_TIME, COL_EGRESS_TIME,
					// COL_PCE and COL_WIDTH to COL_COSTS_SECOND, which must all return a Double or
					// null from getValueAt.
					return Double.class; // All other fixed columns (length, speed, cost, etc.) are numeric.
			}
		} else {
			// For dynamic columns, get the class from our stored type map.
			String attributeKey = getColumnName(columnIndex);
			// Default to String if a class for a column is somehow missing.
			return attributeColumnClasses.getOrDefault(attributeKey, String.class);
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		VehicleType vt = vehicleTypes.get(rowIndex);

		// Logic for fixed columns.
		if (columnIndex < fixedColumnCount) {
			switch (columnIndex) {
				case COL_SELECTED:
					return isRowChecked(rowIndex);
				case COL_ID:
					return vt.getId();
				case COL_NETWORK_MODE:
					return vt.getNetworkMode();
				case COL_SEATS:
					return vt.getVehicleCapacity().getNumberOfSeats();
				case COL_STANDING:
					return vt.getVehicleCapacity().getStandingRoom();
				case COL_LENGTH:
					return vt.getVehicleLength();
				case COL_MAX_VELOCITY:
					return vt.getMaxVelocity();
				case COL_ACCESS_TIME:
					return MStudioVehicleUtils.getAccessTime(vt);
				case COL_EGRESS_TIME:
					return MStudioVehicleUtils.getEgressTime(vt);
				case COL_PCE:
					return vt.getPCE();
				case COL_DOOR_OPERATION:
					return MStudioVehicleUtils.getDoorOperationMode(vt);
				case COL_DESCRIPTION:
					return vt.getDescription();
				case COL_WIDTH:
					return vt.getWidth();
				case COL_FLOW_EFFICIENCY:
					return vt.getFlowEfficiencyFactor();
				case COL_VOL_M3:
					return vt.getVehicleCapacity().getVolumeInCubicMeters();
				case COL_WEIGHT_TONS:
					return vt.getVehicleCapacity().getWeightInTons();
				case COL_OTHER_CAP:
					return vt.getVehicleCapacity().getOther();
				case COL_FIXED_COSTS:
					// A missing cost block shows as an empty cell rather than throwing.
					return vt.getCostInformation() != null ? vt.getCostInformation().getFixedCostsPerDay() : null;
				case COL_COSTS_METER:
					return vt.getCostInformation() != null ? vt.getCostInformation().getCostsPerMeter() : null;
				case COL_COSTS_SECOND:
					return vt.getCostInformation() != null ? vt.getCostInformation().getCostsPerSecond() : null;
			}
		} else { // Logic for dynamic columns
			String attributeKey = getColumnName(columnIndex);
			Object attributeValue = vt.getAttributes().getAttribute(attributeKey);

			if (attributeValue == null) {
				return null;
			}

			// Type-safe check to ensure the stored value matches the column's declared class.
			Class<?> columnClass = getColumnClass(columnIndex);
			// String columns always get toString, so an Integer 5 shows as "5" and compares as
			// text when sorting.
			if (columnClass.equals(String.class)) {
				// For a String column, always convert the value's representation to a string.
				// This ensures an Integer 5 becomes the String "5".
				return attributeValue.toString();
			}
			// A stored value of the wrong kind, such as the text "7" in an Integer column, is
			// parsed for display only; unparsable text shows as null and is never written back.
			if (!columnClass.isInstance(attributeValue)) {
				try {
					if (columnClass.equals(Double.class)) return Double.parseDouble(attributeValue.toString());
					if (columnClass.equals(Integer.class)) return Integer.parseInt(attributeValue.toString());
					if (columnClass.equals(Boolean.class)) return Boolean.parseBoolean(attributeValue.toString().trim());
				} catch (NumberFormatException e) {
					// If conversion fails, return null for safety.
					return null;
				}
			}
			// Otherwise, return the value as stored.
			return attributeValue;
		}
		return null;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Every column after the ID is editable, including all dynamic ones; the ID and any
		// negative index are not.
		return columnIndex == COL_SELECTED || columnIndex > COL_ID;
	}

	/**
	 * Called when a cell value is changed by the user. We convert the string value to the appropriate type and update the VehicleType object.
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (columnIndex == COL_SELECTED) {
			// The checkbox bypasses undo and the unchanged check, since it changes only the
			// dialog's highlight set, not the data.
			boolean isChecked = aValue instanceof Boolean ? (Boolean) aValue : Boolean.parseBoolean(String.valueOf(aValue).trim());
			setRowChecked(rowIndex, isChecked);
			fireTableRowsUpdated(rowIndex, rowIndex);
			return;
		}

		// Must run before recordUndoState so that a no-op edit leaves no empty undo entry.
		if (MStudioTableUtils.isUnchangedEdit(this, aValue, rowIndex, columnIndex)) {
			return; // Exit and do nothing if the value has not changed.
		}

		// During a field calculator run the single undo state was already taken in
		// beginFieldCalculatorEdit.
		if (!this.parentDialog.isBulkEditing()) {
			parentDialog.recordUndoState();
		}

		VehicleType vt = vehicleTypes.get(rowIndex);
		// A null value becomes "", so the optional fields below turn it into null or a removed
		// attribute, while required numeric fields fail to parse.
		String sValue = aValue != null ? aValue.toString() : "";
		try {
			if (columnIndex < getFixedColumnCount()) {
				switch (columnIndex) {
					case COL_NETWORK_MODE:
						vt.setNetworkMode(sValue);
						break;
					case COL_SEATS:
						// Seats, standing room, length, speed, times and PCE take no empty value;
						// a blank entry makes parsing throw and the cell stays unchanged.
						vt.getVehicleCapacity().setSeats(Integer.parseInt(sValue));
						break;
					case COL_STANDING:
						vt.getVehicleCapacity().setStandingRoom(Integer.parseInt(sValue));
						break;
					case COL_LENGTH:
						vt.setLength(Double.parseDouble(sValue));
						break;
					case COL_MAX_VELOCITY:
						vt.setMaxVelocity(Double.parseDouble(sValue));
						break;
					case COL_ACCESS_TIME:
						MStudioVehicleUtils.setAccessTime(vt, Double.parseDouble(sValue));
						break;
					case COL_EGRESS_TIME:
						MStudioVehicleUtils.setEgressTime(vt, Double.parseDouble(sValue));
						break;
					case COL_PCE:
						vt.setPCE(Double.parseDouble(sValue));
						break;
					case COL_DOOR_OPERATION:
						// The name is upper-cased, so "serial" and "Serial" both match a constant;
						// an unknown name throws IllegalArgumentException, which the message below
						// lists.
						MStudioVehicleUtils.setDoorOperationMode(vt, VehicleType.DoorOperationMode.valueOf(sValue.toUpperCase()));
						break;
					case COL_DESCRIPTION:
						vt.setDescription(sValue);
						break;
					case COL_WIDTH:
						vt.setWidth(sValue.trim().isEmpty() ? null : Double.parseDouble(sValue));
						break;
					case COL_FLOW_EFFICIENCY:
						vt.setFlowEfficiencyFactor(sValue.trim().isEmpty() ? null : Double.parseDouble(sValue));
						break;
					case COL_VOL_M3:
						vt.getVehicleCapacity().setVolumeInCubicMeters(sValue.trim().isEmpty() ? null : Double.parseDouble(sValue));
						break;
					case COL_WEIGHT_TONS:
						vt.getVehicleCapacity().setWeightInTons(sValue.trim().isEmpty() ? null : Double.parseDouble(sValue));
						break;
					case COL_OTHER_CAP:
						vt.getVehicleCapacity().setOther(sValue.trim().isEmpty() ? null : Double.parseDouble(sValue));
						break;
					case COL_FIXED_COSTS:
					case COL_COSTS_METER:
					case COL_COSTS_SECOND:
						// If the new value string is empty, set the cost to null.
						if (sValue.trim().isEmpty()) {
							if (vt.getCostInformation() != null) {
								if (columnIndex == COL_FIXED_COSTS)
									vt.getCostInformation().setFixedCostsPerDay(null);
								else if (columnIndex == COL_COSTS_METER) vt.getCostInformation().setCostsPerMeter(null);
								else vt.getCostInformation().setCostsPerSecond(null);
							}
						} else {
							// If the value is not empty, ensure CostInformation exists before parsing.
							if (vt.getCostInformation() == null) {
								// A cost block is created only when a real value is entered, so
								// clearing a cost on a type without one creates nothing.
								vt.setCostInformation(new VehicleType.CostInformation());
							}
							if (columnIndex == COL_FIXED_COSTS)
								vt.getCostInformation().setFixedCostsPerDay(Double.parseDouble(sValue));
							else if (columnIndex == COL_COSTS_METER)
								vt.getCostInformation().setCostsPerMeter(Double.parseDouble(sValue));
							else vt.getCostInformation().setCostsPerSecond(Double.parseDouble(sValue));
						}
						break;
				}
			} else { // Dynamic attribute column
				String attributeKey = getColumnName(columnIndex);
				// If the new value string is empty, remove the attribute completely.
				if (sValue.trim().isEmpty()) {
					// A blank entry removes the attribute rather than storing "", so the cell
					// reads back as null.
					vt.getAttributes().removeAttribute(attributeKey);
				} else {
					// Otherwise, parse the string into the column's declared type and set the attribute.
					Class<?> columnClass = getColumnClass(columnIndex);
					Object finalValue = sValue;
					if (columnClass.equals(Integer.class)) {
						// For a Boolean column the text is stored as a Boolean, so "yes" becomes
						// false.
						finalValue = Integer.parseInt(sValue);
					} else if (columnClass.equals(Double.class)) {
						finalValue = Double.parseDouble(sValue);
					} else if (columnClass.equals(Boolean.class)) {
						finalValue = Boolean.parseBoolean(sValue.trim());
					}
					// For new String columns, the value remains a String.
					vt.getAttributes().putAttribute(attributeKey, finalValue);
				}
			}
			// Only reached when no exception was thrown; after a failure the undo state has
			// already been recorded but the data is unchanged.
			fireTableCellUpdated(rowIndex, columnIndex);  // Notify the table that this cell has been updated.
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null, "Invalid number format for the column's expected type.", "Input Error", JOptionPane.ERROR_MESSAGE);
		} catch (IllegalArgumentException e) {
			String errorMessage = "Invalid value for " + getColumnName(
				columnIndex) + ".\nMust be one of: " + List.of(VehicleType.DoorOperationMode.values()).toString();
			JOptionPane.showMessageDialog(null, errorMessage, "Input Error", JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "An unexpected error occurred while setting the value.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
