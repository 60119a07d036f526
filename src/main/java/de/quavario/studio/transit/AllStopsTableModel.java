/*
 * Shows every stop facility of the transit schedule as a Swing table row, sorted by id text, with
 * twelve fixed columns followed by one column per attribute key found on any stop. refresh
 * rebuilds the rows, the cached modes and counts, and the attribute key list, and stores an
 * inferred class for each new key in the shared EditorDialogTransit.stopAttributeColumnClasses
 * map. getValueAt and setValueAt convert between stored attributes and that class. Checkbox state
 * lives in the parent tab's checkedStopIds set, and stop edits record undo state through getURM
 * before they mutate a stop.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtStopArea;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.MStudioTableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

// A TableModel for displaying ALL stop facilities in the entire transit schedule.
class AllStopsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel, MStudioTableUtils.ColumnFormatModel, MStudioTableUtils.FieldCalculatorModel, MStudioTableUtils.NewAttributeColumnModel {
private static final long serialVersionUID = 1L;
private List<PtStopFacility> stops;
private TransitManager transitManager;
private EditorDialogTransit.LayerTab parentDialog;
/**
 * While true, setRowChecked skips its per-row map sync, so a bulk selection triggers only the
 * single sync in endBulkSelectionChange.
 */
private boolean inBulkSelectionChange = false;

@Override public void beginBulkSelectionChange() { this.inBulkSelectionChange = true; }
/**
 * invokeLater defers the sync until the current event handling has finished, after all checked ids
 * are in place.
 */
@Override public void endBulkSelectionChange() { this.inBulkSelectionChange = false; SwingUtilities.invokeLater(() -> this.parentDialog.syncSelectionToMap()); }
/**
 * Array positions must match the COL_ constants below; the empty header belongs to the checkbox
 * column.
 */
public static final String[] BASE_COLUMN_NAMES = {"", "Stop ID", "Name", "Modes", "Routes", "Number of Stops", "Departures", "Arrivals", "Stop Area ID", "Link ID", "Coord X", "Coord Y"};
public static final int COL_SELECTED = 0;
public static final int COL_ID = 1;
public static final int COL_NAME = 2;
public static final int COL_MODES = 3;
public static final int COL_ROUTES = 4;
public static final int COL_NUMBER_OF_STOPS = 5;
public static final int COL_DEPARTURES = 6;
public static final int COL_ARRIVALS = 7;
public static final int COL_STOP_AREA_ID = 8;
public static final int COL_LINK_ID = 9;
public static final int COL_X = 10;
public static final int COL_Y = 11;
/**
 * Mode text per stop id, cached by refresh, so it is stale until the next refresh.
 */
private Map<Id<PtStopFacility>, String> stopModes;
/**
 * Checks are read from the parent's set by stop id, so they survive refresh and re-sorting of
 * rows.
 */
@Override public boolean isRowChecked(int modelRow) { return parentDialog.checkedStopIds.contains(getStopAt(modelRow).getId()); }
@Override public void setRowChecked(int modelRow, boolean checked) {
	Id<PtStopFacility> sId = getStopAt(modelRow).getId();
	if (checked) parentDialog.checkedStopIds.add(sId); else parentDialog.checkedStopIds.remove(sId);
	if (!inBulkSelectionChange) SwingUtilities.invokeLater(() -> parentDialog.syncSelectionToMap());
}
/**
 * Holds one map per entry of STOP_COUNT_ATTRIBUTES, in that order; getValueAt indexes it by
 * columnIndex - COL_ROUTES, so that order must match columns 4 to 7.
 */
private List<Map<Id<PtStopFacility>, Integer>> stopCounts = List.of();
private List<String> attributeColumnKeys;
/**
 * Keys added here get a column even though no stop carries them yet; they are kept only for the
 * duration of one refresh.
 */
private final Set<String> pendingColumns = new TreeSet<>();

/**
 * The class is registered before refresh so that refresh does not infer String for the new key; a
 * key that no stop holds disappears again at the next refresh.
 */
@Override public int createAttributeColumn(String name, Class<?> type) {
	EditorDialogTransit.stopAttributeColumnClasses.put(name, type);
	pendingColumns.add(name);
	refresh();
	pendingColumns.remove(name);
	return findColumn(name);
}
/**
 * setBulkEditing(true) makes setValueAt skip per-cell undo recording, so the affected stops are
 * recorded once here; the given rows index stops directly.
 */
@Override public void beginFieldCalculatorEdit(int[] affectedModelRows) {
	parentDialog.setBulkEditing(true);
	List<PtStopFacility> affected = new ArrayList<>();
	for (int r : affectedModelRows) affected.add(stops.get(r));
	if (!affected.isEmpty()) parentDialog.getURM().recordStateBeforeEdit(affected);
}
@Override public void endFieldCalculatorEdit() { parentDialog.setBulkEditing(false); }
public AllStopsTableModel(EditorDialogTransit.LayerTab parentDialog, TransitManager manager) {
	this.parentDialog = parentDialog;
	this.transitManager = manager;
	this.attributeColumnKeys = new ArrayList<>();
	refresh();
}
public void refresh() {
	// Sorting compares id strings, so "10" comes before "9".
	this.stops = transitManager.getTransitSchedule().getFacilities().values().stream().sorted(Comparator.comparing(s -> s.getId().toString())).collect(Collectors.toList());
	this.stopModes = transitManager.getStopFacilityModes();
	this.stopCounts = TransitManager.STOP_COUNT_ATTRIBUTES.stream().map(transitManager::getStopFacilityCounts).toList();
	List<String> oldAttributeKeys = this.attributeColumnKeys;
	Set<String> keys = new TreeSet<>();
	// The TreeSet yields duplicate-free keys in alphabetical order, which becomes the attribute
	// column order.
	for (PtStopFacility stop : this.stops) if (stop.hasAttributes()) keys.addAll(stop.getAttributes().getAsMap().keySet());
	keys.addAll(pendingColumns);
	this.attributeColumnKeys = new ArrayList<>(keys);
	for (String key : this.attributeColumnKeys) {
		// Classes already known, including those set by setColumnClass or createAttributeColumn,
		// are kept; only unknown keys are inferred.
		if (!EditorDialogTransit.stopAttributeColumnClasses.containsKey(key)) {
			Class<?> inferredClass = String.class;
			// Inference uses the first stop in id order that holds a non-null value: if that value
			// is Integer 5, the column becomes Integer even if later stops hold text. With no
			// value anywhere it stays String.
			for (PtStopFacility stop : this.stops) {
				Object value = stop.hasAttributes() ? stop.getAttributes().getAttribute(key) : null;
				if (value == null) continue;
				if (value instanceof Integer) inferredClass = Integer.class;
				else if (value instanceof Double) inferredClass = Double.class;
				else if (value instanceof Boolean) inferredClass = Boolean.class;
				else inferredClass = String.class;
				break;
			}
			EditorDialogTransit.stopAttributeColumnClasses.put(key, inferredClass);
		}
	}
	// An unchanged key list means the columns are the same, so only the data is refreshed;
	// otherwise the JTable rebuilds its columns.
	if (this.attributeColumnKeys.equals(oldAttributeKeys)) {
		fireTableDataChanged();
	} else {
		fireTableStructureChanged();
	}
}
public List<String> getAttributeColumnKeys() { return new ArrayList<>(this.attributeColumnKeys); }
/**
 * Out-of-range rows yield null, which setValueAt checks before editing.
 */
public PtStopFacility getStopAt(int modelRow) {
	if (modelRow >= 0 && modelRow < stops.size()) return stops.get(modelRow);
	return null;
}
@Override public void setColumnClass(int modelColumnIndex, Class<?> clazz) {
	// Base columns have fixed classes and cannot be reformatted.
	if (modelColumnIndex < BASE_COLUMN_NAMES.length) return;
	String key = getColumnName(modelColumnIndex);
	if (key == null) return;
	// The first pass only collects stops whose non-blank value would not parse; only Integer and
	// Double targets can fail, and nothing is modified yet.
	List<Id<PtStopFacility>> incompatibleStops = new ArrayList<>();
	for (PtStopFacility stop : this.stops) {
		Object value = stop.getAttributes().getAttribute(key);
		if (value == null || value.toString().trim().isEmpty()) continue;
		try {
			if (clazz.equals(Integer.class)) Integer.parseInt(value.toString());
			else if (clazz.equals(Double.class)) Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			incompatibleStops.add(stop.getId());
		}
	}
	if (incompatibleStops.isEmpty()) {
		// The undo snapshot of all stops is taken before any value is converted.
		parentDialog.getURM().recordStateBeforeEdit(this.stops);
		parentDialog.markUnsavedChange();
		EditorDialogTransit.stopAttributeColumnClasses.put(key, clazz);
		// Blank values are removed, and a value is rewritten only when conversion changes it:
		// String "12" becomes Integer 12, while Integer 12 stays untouched.
		for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
			Object oldValue = stop.getAttributes().getAttribute(key);
			if (oldValue != null) {
				String valueStr = oldValue.toString().trim();
				if (valueStr.isEmpty()) { stop.getAttributes().removeAttribute(key); continue; }
				try {
					Object newValue = null;
					if (clazz.equals(Integer.class)) newValue = Integer.parseInt(valueStr);
					else if (clazz.equals(Double.class)) newValue = Double.parseDouble(valueStr);
					else if (clazz.equals(Boolean.class)) newValue = Boolean.parseBoolean(valueStr);
					else newValue = valueStr;
					if (newValue != null && !newValue.equals(oldValue)) stop.getAttributes().putAttribute(key, newValue);
				} catch (NumberFormatException ex) { System.err.println("Skipping conversion for stop " + stop.getId() + " due to format error."); }
			}
		}
		// A structure change makes the JTable pick up the new column class for rendering and
		// editing.
		fireTableStructureChanged();
		parentDialog.refreshStopsOnMap();
	} else {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>Cannot change format to '").append(clazz.getSimpleName()).append("'.<br>");
		sb.append("The following stops have incompatible string values in this column:<br><ul>");
		// At most five ids are listed; with eight incompatible stops the message shows five of
		// them plus "...and 3 more."
		for (int i = 0; i < Math.min(5, incompatibleStops.size()); i++) sb.append("<li>").append(incompatibleStops.get(i)).append("</li>");
		if (incompatibleStops.size() > 5) sb.append("<li>...and ").append(incompatibleStops.size() - 5).append(" more.</li>");
		sb.append("</ul></html>");
		JOptionPane.showMessageDialog(null, sb.toString(), "Format Conversion Error", JOptionPane.ERROR_MESSAGE);
	}
}
@Override public int getRowCount() { return stops.size(); }
@Override public int getColumnCount() { return BASE_COLUMN_NAMES.length + attributeColumnKeys.size(); }
/**
 * An attribute column's name is its attribute key, which is how getValueAt, setValueAt and
 * setColumnClass find the key.
 */
@Override public String getColumnName(int col) { return (col < BASE_COLUMN_NAMES.length) ? BASE_COLUMN_NAMES[col] : attributeColumnKeys.get(col - BASE_COLUMN_NAMES.length); }
@Override public Object getValueAt(int rowIndex, int columnIndex) {
	PtStopFacility stop = stops.get(rowIndex);
	if (columnIndex < BASE_COLUMN_NAMES.length) {
		switch (columnIndex) {
			case COL_SELECTED: return isRowChecked(rowIndex);
			case COL_ID: return stop.getId();
			case COL_NAME: return stop.getPtStopName() != null ? stop.getPtStopName() : "";
			case COL_MODES: return stopModes.getOrDefault(stop.getId(), "");
			case COL_ROUTES:
			case COL_NUMBER_OF_STOPS:
			case COL_DEPARTURES:
			case COL_ARRIVALS:
				// The four count columns are consecutive: COL_DEPARTURES gives 6 - 4 = 2, the
				// third map. Stops missing from a map show 0.
				return stopCounts.get(columnIndex - COL_ROUTES).getOrDefault(stop.getId(), 0);
			case COL_STOP_AREA_ID: return stop.getPtStopAreaId();
			case COL_LINK_ID: return stop.getLinkId();
			case COL_X: return stop.getCoord() != null ? stop.getCoord().getX() : null;
			case COL_Y: return stop.getCoord() != null ? stop.getCoord().getY() : null;
			default: return null;
		}
	}
	String attributeKey = getColumnName(columnIndex);
	Object rawValue = stop.hasAttributes() ? stop.getAttributes().getAttribute(attributeKey) : null;
	if (rawValue == null) return null;
	// The stored value is converted to the column class on read without changing the data: in a
	// Double column the text "3.5" shows as 3.5, while "abc" shows as an empty cell.
	Class<?> expectedClass = getColumnClass(columnIndex);
	if (expectedClass.equals(String.class)) return rawValue.toString();
	if (expectedClass.isInstance(rawValue)) return rawValue;
	try {
		if (expectedClass.equals(Double.class)) return Double.parseDouble(rawValue.toString());
		if (expectedClass.equals(Integer.class)) return Integer.parseInt(rawValue.toString());
		if (expectedClass.equals(Boolean.class)) return Boolean.parseBoolean(rawValue.toString());
		return rawValue;
	} catch (NumberFormatException e) { return null; }
}
@Override public Class<?> getColumnClass(int columnIndex) {
	if (columnIndex < BASE_COLUMN_NAMES.length) {
		switch (columnIndex) {
			case COL_SELECTED: return Boolean.class;
			case COL_ID: case COL_LINK_ID: return Id.class;
			case COL_NAME: case COL_STOP_AREA_ID: return String.class;
			case COL_ROUTES: case COL_NUMBER_OF_STOPS: case COL_DEPARTURES: case COL_ARRIVALS: return Integer.class;
			case COL_X: case COL_Y: return Double.class;
		}
	}
	String attributeKey = getColumnName(columnIndex);
	return EditorDialogTransit.stopAttributeColumnClasses.getOrDefault(attributeKey, String.class);
}
/**
 * Only the checkbox, name, stop area and attribute columns are editable; ids, counts and
 * coordinates are read-only.
 */
@Override public boolean isCellEditable(int rowIndex, int columnIndex) { return columnIndex == COL_SELECTED || columnIndex == COL_NAME || columnIndex == COL_STOP_AREA_ID || columnIndex >= BASE_COLUMN_NAMES.length; }
@Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	// The checkbox changes only the parent's set, not the stop, so it records no undo state and
	// marks no unsaved change.
	if (columnIndex == COL_SELECTED) { setRowChecked(rowIndex, aValue instanceof Boolean ? (Boolean) aValue : Boolean.parseBoolean(String.valueOf(aValue).trim())); fireTableRowsUpdated(rowIndex, rowIndex); return; }
	PtStopFacility stop = getStopAt(rowIndex);
	if (stop == null) return;
	// During a field calculator edit, undo state was already recorded once in
	// beginFieldCalculatorEdit.
	if (!parentDialog.isBulkEditing()) parentDialog.getURM().recordStateBeforeEdit(Collections.singleton(stop));
	// The unsaved mark is set before parsing, so a rejected number still marks the tab as changed.
	parentDialog.markUnsavedChange();
	String valueStr = (aValue != null) ? aValue.toString() : "";
	try {
		if (columnIndex == COL_NAME) {
			stop.setPtStopName(aValue != null ? aValue.toString() : "");
		} else if (columnIndex == COL_STOP_AREA_ID) {
			// Blank input clears the stop area id.
			if (valueStr.trim().isEmpty()) stop.setPtStopAreaId(null);
			else stop.setPtStopAreaId(Id.createId(valueStr.trim(), PtStopArea.class));
		} else if (columnIndex >= BASE_COLUMN_NAMES.length) {
			String attributeKey = getColumnName(columnIndex);
			// Blank input removes the attribute instead of storing an empty string.
			if (aValue == null || aValue.toString().trim().isEmpty()) {
				stop.getAttributes().removeAttribute(attributeKey);
			} else {
				Class<?> columnClass = getColumnClass(columnIndex);
				Object valueToPut;
				// Input is parsed from text, so "7" in an Integer column is stored as Integer 7,
				// while "7.5" throws and is caught below, leaving the attribute unchanged.
				if (columnClass.equals(Integer.class)) valueToPut = Integer.parseInt(valueStr);
				else if (columnClass.equals(Double.class)) valueToPut = Double.parseDouble(valueStr);
				else if (columnClass.equals(Boolean.class)) valueToPut = (aValue instanceof Boolean) ? aValue : Boolean.parseBoolean(valueStr);
				else valueToPut = valueStr;
				stop.getAttributes().putAttribute(attributeKey, valueToPut);
			}
		}
		// The cell and the map are refreshed only when the assignment succeeded.
		fireTableCellUpdated(rowIndex, columnIndex);
		parentDialog.refreshStopsOnMap();
	} catch (NumberFormatException e) {
		JOptionPane.showMessageDialog(null, "Invalid number format for the column's expected type.", "Input Error", JOptionPane.ERROR_MESSAGE);
	} catch (Exception e) {
		JOptionPane.showMessageDialog(null, "An unexpected error occurred while setting the value.", "Error", JOptionPane.ERROR_MESSAGE);
	}
}
}
