/*
 * Flattens the transit schedule into a Swing table with one row per route stop per departure, or
 * one row per route stop when a route has no departures. After the fixed base columns, it appends
 * columns for every stop, route and vehicle attribute key found in the current rows. refresh
 * rebuilds the rows and the attribute key lists, infers a class for each new key, and fires a
 * structure change only when the key lists differ. Check-box state lives in the parent dialog's
 * checkedRouteStopRowIds as route::stop::departure strings, so checks survive a rebuild. Each
 * change is pushed to the map view with invokeLater, except during a bulk change, which syncs once
 * at its end.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.MStudioTableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

class RouteStopsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
    private static final long serialVersionUID = 1L;
    /**
     * Rows in the order the schedule's maps are iterated; the list index is the model row index
     * used by every accessor.
     */
    private List<RouteStopDepartureWrapper> data = new ArrayList<>();
    private TransitManager transitManager;
    private EditorDialogTransit.LayerTab parentDialog;
    /**
     * While true, setRowChecked skips its own map sync so a bulk change of many rows triggers only
     * the single sync in endBulkSelectionChange.
     */
    private boolean inBulkSelectionChange = false;

    /**
     * Each list is copied from a TreeSet, so keys are unique and sorted; their order fixes the
     * dynamic columns after the base columns: stop keys, then route keys, then vehicle keys.
     */
    private List<String> stopAttributeKeys = new ArrayList<>();
    private List<String> routeAttributeKeys = new ArrayList<>();
    private List<String> vehicleAttributeKeys = new ArrayList<>();
    /**
     * Inferred classes per key; entries are only ever added, so a key keeps its first inferred
     * class across refreshes even if later values have another type.
     */
    private Map<String, Class<?>> stopAttrClasses = new HashMap<>();
    private Map<String, Class<?>> routeAttrClasses = new HashMap<>();
    private Map<String, Class<?>> vehicleAttrClasses = new HashMap<>();

    @Override public void beginBulkSelectionChange() { inBulkSelectionChange = true; }
    /**
     * Closes a bulk change with one deferred sync and repaint, replacing the per-row syncs that
     * setRowChecked suppressed.
     */
    @Override public void endBulkSelectionChange() {
        inBulkSelectionChange = false;
        SwingUtilities.invokeLater(() -> { parentDialog.syncSelectionToMap(); parentDialog.repaint(); });
    }

    /**
     * Index positions must match the COL_ constants below; the blank first header belongs to the
     * check-box column.
     */
    public static final String[] BASE_COLUMN_NAMES = {
        "", "Stop ID", "Stop Name", "Transit Line", "Transit Route", "Transport Mode", 
        "Arrival Time", "Departure Time", "Dwell Time", "Dwell Time (s)", "Departure ID", "Route Dep Time", 
        "Vehicle ID", "Vehicle Type", "Arrival Offset", "Departure Offset", "Await Departure", "Min. Stop Duration (s)", "Boarding Allowed", "Alighting Allowed"
    };
    
    public static final int COL_SELECTED = 0;
    public static final int COL_STOP_ID = 1;
    public static final int COL_STOP_NAME = 2;
    public static final int COL_LINE_ID = 3;
    public static final int COL_ROUTE_ID = 4;
    public static final int COL_MODE = 5;
    public static final int COL_ARR_TIME = 6;
    public static final int COL_DEP_TIME = 7;
    public static final int COL_DWELL_TIME = 8;
    public static final int COL_DWELL_TIME_S = 9;
    public static final int COL_DEP_ID = 10;
    public static final int COL_ROUTE_DEP_TIME = 11;
    public static final int COL_VEH_ID = 12;
    public static final int COL_VEH_TYPE = 13;
    public static final int COL_ARR_OFFSET = 14;
    public static final int COL_DEP_OFFSET = 15;
    public static final int COL_AWAIT_DEP = 16;
    public static final int COL_MIN_STOP_DURATION = 17;
    public static final int COL_ALLOW_BOARDING = 18;
    public static final int COL_ALLOW_ALIGHTING = 19;

    /**
     * active means the table should load immediately; stale means a refresh was requested or
     * deferred and the rows have not been rebuilt since.
     */
    private boolean active;
    private boolean stale;

    public RouteStopsTableModel(EditorDialogTransit.LayerTab parentDialog, TransitManager manager) {
        this(parentDialog, manager, false);
    }

    /**
     * With deferred set, nothing is loaded and stale starts true, so the first setActive(true) or
     * refreshWhenShown on an active model performs the initial load.
     */
    public RouteStopsTableModel(EditorDialogTransit.LayerTab parentDialog, TransitManager manager, boolean deferred) {
        this.parentDialog = parentDialog;
        this.transitManager = manager;
        this.active = !deferred;
        this.stale = deferred;
        if (!deferred) refresh();
    }

    /**
     * Turning the model on only reloads if a refresh was skipped while inactive; deactivating
     * keeps the current rows.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active && stale) refresh();
    }

    public boolean isLoaded() {
        return !stale;
    }

    /**
     * Inactive models just mark themselves stale, postponing the schedule walk until
     * setActive(true).
     */
    public void refreshWhenShown() {
        if(active) refresh();
        else stale = true;
    }

    public void refresh() {
        stale = false;
        data.clear();
        if (transitManager != null && transitManager.getTransitSchedule() != null) {
            for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
                for (PtRoute route : line.getRoutes().values()) {
                    // Routes with departures yield departures × stops rows, e.g. 3 departures over
                    // 5 stops give 15 rows; a route with a null or empty departure map yields one
                    // row per stop with a null departure.
                    if (route.getPtDepartures() != null && !route.getPtDepartures().isEmpty()) {
                        for (PtDeparture dep : route.getPtDepartures().values()) {
                            for (PtRouteStop rs : route.getPtRouteStops()) {
                                data.add(new RouteStopDepartureWrapper(line, route, dep, rs));
                            }
                        }
                    } else {
                        for (PtRouteStop rs : route.getPtRouteStops()) {
                            data.add(new RouteStopDepartureWrapper(line, route, null, rs));
                        }
                    }
                }
            }
        }

        // Copies of the previous key lists, compared at the end to decide between a data change
        // and a structure change.
        List<String> oldStopKeys = new ArrayList<>(stopAttributeKeys);
        List<String> oldRouteKeys = new ArrayList<>(routeAttributeKeys);
        List<String> oldVehicleKeys = new ArrayList<>(vehicleAttributeKeys);

        Set<String> sKeys = new TreeSet<>();
        Set<String> rKeys = new TreeSet<>();
        Set<String> vKeys = new TreeSet<>();

        // Identity sets make each stop and route contribute its keys once, however many rows share
        // it; vehicles are deduplicated by Id equality instead.
        Set<PtStopFacility> seenStops = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<PtRoute> seenRoutes = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Id<Vehicle>> seenVehicles = new HashSet<>();

        for (RouteStopDepartureWrapper w : data) {
            if (w.routeStop != null && w.routeStop.getPtStopFacility() != null) {
                PtStopFacility stop = w.routeStop.getPtStopFacility();
                if (seenStops.add(stop) && stop.hasAttributes()) sKeys.addAll(stop.getAttributes().getAsMap().keySet());
            }
            if (w.route != null && seenRoutes.add(w.route) && !w.route.getAttributes().isEmpty()) rKeys.addAll(w.route.getAttributes().getAsMap().keySet());
            
            // Vehicle keys come only from departures whose vehicle id resolves in the manager's
            // vehicle container; unknown ids add nothing.
            if (w.departure != null && w.departure.getVehicleId() != null && transitManager.getVehicles() != null) {
                if (seenVehicles.add(w.departure.getVehicleId())) {
                    Vehicle v = transitManager.getVehicles().getVehicles().get(w.departure.getVehicleId());
                    if (v != null && v.hasAttributes()) vKeys.addAll(v.getAttributes().getAsMap().keySet());
                }
            }
        }

        stopAttributeKeys = new ArrayList<>(sKeys);
        routeAttributeKeys = new ArrayList<>(rKeys);
        vehicleAttributeKeys = new ArrayList<>(vKeys);

        // Runs after data is rebuilt because inference reads attribute values from the current
        // rows.
        inferAttributeClasses(stopAttributeKeys, stopAttrClasses, 0);
        inferAttributeClasses(routeAttributeKeys, routeAttrClasses, 1);
        inferAttributeClasses(vehicleAttributeKeys, vehicleAttrClasses, 2);

        // List equality includes order, which is sorted, so any added or removed key fires a
        // structure change and the JTable rebuilds its columns; otherwise only cell contents are
        // reported as changed.
        if (oldStopKeys.equals(stopAttributeKeys) && oldRouteKeys.equals(routeAttributeKeys) && oldVehicleKeys.equals(vehicleAttributeKeys)) {
            fireTableDataChanged(); 
        } else {
            fireTableStructureChanged();
        }
    }
    
    // type: 0 = stop attributes, 1 = route attributes, 2 = vehicle attributes
    private void inferAttributeClasses(List<String> keys, Map<String, Class<?>> classMap, int type) {
        for (String key : keys) {
            if (!classMap.containsKey(key)) {
                Class<?> inferredClass = String.class;
                for (RouteStopDepartureWrapper w : data) {
                    Object val = null;
                    if (type == 0 && w.routeStop != null && w.routeStop.getPtStopFacility() != null) {
                        val = w.routeStop.getPtStopFacility().getAttributes().getAttribute(key);
                    } else if (type == 1 && w.route != null) {
                        val = w.route.getAttributes().getAttribute(key);
                    } else if (type == 2 && w.departure != null && w.departure.getVehicleId() != null && transitManager.getVehicles() != null) {
                        Vehicle v = transitManager.getVehicles().getVehicles().get(w.departure.getVehicleId());
                        if (v != null) val = v.getAttributes().getAttribute(key);
                    }

                    if (val != null) {
                        if (val instanceof Integer) inferredClass = Integer.class;
                        else if (val instanceof Double) inferredClass = Double.class;
                        else if (val instanceof Boolean) inferredClass = Boolean.class;
                        // Stops at the first non-null value whatever its type, so only that value
                        // decides the class.
                        break;
                    }
                }
                classMap.put(key, inferredClass);
            }
        }
    }

    /**
     * Out-of-range rows yield null, which getValueAt and the check-box methods treat as an empty
     * row.
     */
    public RouteStopDepartureWrapper getWrapperAt(int row) {
        if (row >= 0 && row < data.size()) return data.get(row);
        return null;
    }

    /**
     * Builds the selection key from ids, e.g. route R1, stop S3, departure D7 gives "R1::S3::D7";
     * a row without departure gives "R1::S3::". Needs a non-null route, route stop and stop
     * facility.
     */
    public String getRowKey(RouteStopDepartureWrapper w) {
        return w.route.getId().toString() + "::" + w.routeStop.getPtStopFacility().getId().toString() + "::" + (w.departure != null ? w.departure.getId().toString() : "");
    }

    @Override public int getRowCount() { return data.size(); }
    /**
     * Base columns plus one column per attribute key of each kind; changes only after refresh
     * replaces the key lists.
     */
    @Override public int getColumnCount() { 
        return BASE_COLUMN_NAMES.length + stopAttributeKeys.size() + routeAttributeKeys.size() + vehicleAttributeKeys.size(); 
    }
    
    /**
     * Resolves the column by subtracting each block size in turn; e.g. with 20 base columns and 2
     * stop keys, column 22 maps to route key index 0 and gets a "Route: " prefix.
     */
    @Override public String getColumnName(int col) { 
        if (col < BASE_COLUMN_NAMES.length) return BASE_COLUMN_NAMES[col];
        col -= BASE_COLUMN_NAMES.length;
        if (col < stopAttributeKeys.size()) return "Stop: " + stopAttributeKeys.get(col);
        col -= stopAttributeKeys.size();
        if (col < routeAttributeKeys.size()) return "Route: " + routeAttributeKeys.get(col);
        col -= routeAttributeKeys.size();
        return "Vehicle: " + vehicleAttributeKeys.get(col);
    }
    
    /**
     * Class must agree with what getValueAt returns so the JTable picks matching renderers: check
     * boxes for Boolean columns, numeric rendering for Double.
     */
    @Override public Class<?> getColumnClass(int col) { 
        if (col < BASE_COLUMN_NAMES.length) {
            if (col == COL_SELECTED) return Boolean.class;
            if (col == COL_DWELL_TIME_S) return Double.class;
            if (col == COL_MIN_STOP_DURATION) return Double.class;
            if (col == COL_AWAIT_DEP || col == COL_ALLOW_BOARDING || col == COL_ALLOW_ALIGHTING) return Boolean.class;
            return String.class; 
        }
        col -= BASE_COLUMN_NAMES.length;
        if (col < stopAttributeKeys.size()) return stopAttrClasses.getOrDefault(stopAttributeKeys.get(col), String.class);
        col -= stopAttributeKeys.size();
        if (col < routeAttributeKeys.size()) return routeAttrClasses.getOrDefault(routeAttributeKeys.get(col), String.class);
        col -= routeAttributeKeys.size();
        return vehicleAttrClasses.getOrDefault(vehicleAttributeKeys.get(col), String.class);
    }
    
    /**
     * Only the check-box column is editable; every other column is read-only schedule data.
     */
    @Override public boolean isCellEditable(int row, int col) { return col == COL_SELECTED; }

    /**
     * Rounds to whole seconds and prints hours without wrapping at 24, so 3725.4 gives "01:02:05",
     * 90000 gives "25:00:00" and -90 gives "-00:01:30"; NaN and infinity give an empty string.
     */
    private String formatTime(double time) {
        if (Double.isNaN(time) || Double.isInfinite(time)) return "";
        long s = Math.round(time);
        long abs = Math.abs(s);
        return String.format("%s%02d:%02d:%02d", s < 0 ? "-" : "", abs / 3600, (abs % 3600) / 60, abs % 60);
    }

    @Override public Object getValueAt(int row, int col) {
        RouteStopDepartureWrapper w = getWrapperAt(row);
        if (w == null) return null;

        // Attribute columns map back to a key with the same block subtraction as getColumnName,
        // then read that key from the row's stop, route or resolved vehicle.
        if (col >= BASE_COLUMN_NAMES.length) {
            int attrCol = col - BASE_COLUMN_NAMES.length;
            Object rawValue = null;
            Class<?> expectedClass = String.class;
            
            if (attrCol < stopAttributeKeys.size()) {
                String key = stopAttributeKeys.get(attrCol);
                if (w.routeStop != null && w.routeStop.getPtStopFacility() != null)
                    rawValue = w.routeStop.getPtStopFacility().getAttributes().getAttribute(key);
                expectedClass = stopAttrClasses.getOrDefault(key, String.class);
            } else {
                attrCol -= stopAttributeKeys.size();
                if (attrCol < routeAttributeKeys.size()) {
                    String key = routeAttributeKeys.get(attrCol);
                    if (w.route != null) rawValue = w.route.getAttributes().getAttribute(key);
                    expectedClass = routeAttrClasses.getOrDefault(key, String.class);
                } else {
                    attrCol -= routeAttributeKeys.size();
                    String key = vehicleAttributeKeys.get(attrCol);
                    if (w.departure != null && w.departure.getVehicleId() != null && transitManager.getVehicles() != null) {
                        Vehicle v = transitManager.getVehicles().getVehicles().get(w.departure.getVehicleId());
                        if (v != null) rawValue = v.getAttributes().getAttribute(key);
                    }
                    expectedClass = vehicleAttrClasses.getOrDefault(key, String.class);
                }
            }

            // Converts the raw value to the column's inferred class: String columns use toString,
            // matching values pass through, others are parsed from text. Example: a Double column
            // holding "3.5" yields 3.5, "abc" yields null; Boolean.parseBoolean never throws and
            // gives false for anything but "true".
            if (rawValue == null) return null;
            if (expectedClass.equals(String.class)) return rawValue.toString();
            if (expectedClass.isInstance(rawValue)) return rawValue;
            try {
                if (expectedClass.equals(Double.class)) return Double.parseDouble(rawValue.toString());
                if (expectedClass.equals(Integer.class)) return Integer.parseInt(rawValue.toString());
                if (expectedClass.equals(Boolean.class)) return Boolean.parseBoolean(rawValue.toString());
            } catch (NumberFormatException e) { return null; }
            return rawValue;
        }

        PtRouteStop rs = w.routeStop;
        // Missing offsets become NaN, and every time column below shows an empty cell for NaN.
        double arrOff = rs.getArrivalTimeOffset() != null ? rs.getArrivalTimeOffset().orElse(Double.NaN) : Double.NaN;
        double depOff = rs.getDepartureTimeOffset() != null ? rs.getDepartureTimeOffset().orElse(Double.NaN) : Double.NaN;
        double routeDep = w.departure != null ? w.departure.getDepartureTime() : Double.NaN;

        switch (col) {
            case COL_SELECTED: return isRowChecked(row);
            case COL_STOP_ID: return rs.getPtStopFacility().getId().toString();
            case COL_STOP_NAME: return rs.getPtStopFacility().getPtStopName() != null ? rs.getPtStopFacility().getPtStopName() : "";
            case COL_LINE_ID: return w.line.getId().toString();
            case COL_ROUTE_ID: return w.route.getId().toString();
            case COL_MODE: return w.route.getTransportMode() != null ? w.route.getTransportMode() : "";
            // With a departure the arrival is absolute, e.g. departure 28800 plus offset 300 gives
            // "08:05:00"; without a departure only the offset is shown with an "Offset: " prefix.
            case COL_ARR_TIME: 
                if (!Double.isNaN(routeDep) && !Double.isNaN(arrOff)) return formatTime(routeDep + arrOff);
                if (!Double.isNaN(arrOff)) return "Offset: " + formatTime(arrOff);
                return "";
            case COL_DEP_TIME: 
                if (!Double.isNaN(routeDep) && !Double.isNaN(depOff)) return formatTime(routeDep + depOff);
                if (!Double.isNaN(depOff)) return "Offset: " + formatTime(depOff);
                return "";
            // Dwell is departure offset minus arrival offset; a negative result is hidden rather
            // than shown as a negative duration.
            case COL_DWELL_TIME: 
                if (!Double.isNaN(arrOff) && !Double.isNaN(depOff)) {
                    double dwell = depOff - arrOff;
                    if (dwell >= 0) return formatTime(dwell);
                }
                return "";
            case COL_DWELL_TIME_S:
                if (!Double.isNaN(arrOff) && !Double.isNaN(depOff)) {
                    double dwell = depOff - arrOff;
                    // Rounded to whole seconds but boxed as Double to match the Double class
                    // declared for this column; missing or negative dwell gives null.
                    if (dwell >= 0) return (double)Math.round(dwell);
                }
                return null;
            case COL_DEP_ID: return w.departure != null ? w.departure.getId().toString() : "";
            case COL_ROUTE_DEP_TIME: 
                if (!Double.isNaN(routeDep)) return formatTime(routeDep);
                return "";
            case COL_VEH_ID: return w.departure != null && w.departure.getVehicleId() != null ? w.departure.getVehicleId().toString() : "";
            case COL_VEH_TYPE:
                // Type is shown only when the departure's vehicle id resolves to a vehicle with a
                // type; otherwise the cell is empty.
                if (w.departure != null && transitManager.getVehicles() != null && w.departure.getVehicleId() != null) {
                    Vehicle v = transitManager.getVehicles().getVehicles().get(w.departure.getVehicleId());
                    if (v != null && v.getVehicleType() != null) return v.getVehicleType().getId().toString();
                }
                return "";
            case COL_ARR_OFFSET: return formatTime(arrOff);
            case COL_DEP_OFFSET: return formatTime(depOff);
            case COL_AWAIT_DEP: return rs.isAwaitPtDeparture();
            case COL_MIN_STOP_DURATION: return rs.getMinimumStopDuration(); 
            case COL_ALLOW_BOARDING: return rs.isAllowBoarding();
            case COL_ALLOW_ALIGHTING: return rs.isAllowAlighting();
            default: return null;
        }
    }

    /**
     * Looks up the row's id key in the dialog's shared set, so the check state follows the route
     * stop and departure, not the row position, across refreshes.
     */
    @Override public boolean isRowChecked(int modelRow) {
        if (parentDialog == null || parentDialog.checkedRouteStopRowIds.isEmpty()) return false;
        RouteStopDepartureWrapper w = getWrapperAt(modelRow);
        if (w == null) return false;
        return parentDialog.checkedRouteStopRowIds.contains(getRowKey(w));
    }

    /**
     * Adds or removes the row key in the shared set; outside a bulk change the map selection is
     * synced later on the event thread.
     */
    @Override public void setRowChecked(int modelRow, boolean checked) {
        RouteStopDepartureWrapper w = getWrapperAt(modelRow);
        if (w == null) return;
        String rowKey = getRowKey(w);
        if (checked) parentDialog.checkedRouteStopRowIds.add(rowKey);
        else parentDialog.checkedRouteStopRowIds.remove(rowKey);
        if (!inBulkSelectionChange) {
            SwingUtilities.invokeLater(() -> { parentDialog.syncSelectionToMap(); parentDialog.repaint(); });
        }
    }

    /**
     * Accepts a Boolean or any value whose trimmed text parses as "true", then repaints only that
     * row so the check box reflects the new state.
     */
    @Override public void setValueAt(Object val, int row, int col) {
        if (col == COL_SELECTED) {
            setRowChecked(row, val instanceof Boolean ? (Boolean) val : Boolean.parseBoolean(String.valueOf(val).trim()));
            fireTableRowsUpdated(row, row);
        }
    }
}
