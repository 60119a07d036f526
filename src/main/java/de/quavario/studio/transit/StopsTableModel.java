/*
 * Backs a Swing table in which each row is one stop of a transit route. The Stop Name column is
 * looked up in the facility map. Rows are sorted once, when the model is built. After that, order
 * comes only from insertion indices. Every change (add, remove, cell edit) first pushes a shallow
 * snapshot of the row list onto a bounded undo stack and clears redo. Undo and redo swap whole
 * lists. Cell edits parse time text and replace the row with a new entry object, so snapshots are
 * never mutated afterwards. A departure earlier than the arrival is pushed to arrival + 30 s, with
 * a deferred notice.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.MStudioTableUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

class StopsTableModel extends AbstractTableModel {
    /**
     * Undo and redo swap in a different list object, so any outside reference to this list goes
     * stale after those calls.
     */
    private List<TransitManager.TransitRouteStopData> stopDataList;
    /**
     * Kept by reference and used only to resolve display names.
     */
    private Map<Id<PtStopFacility>, PtStopFacility> facilitiesMap;
    private String[] columnNames = {"Stop ID", "Stop Name", "Arrival (HH:MM:SS)", "Departure (HH:MM:SS)", "Await Dep.", "Min. Stop Time", "Boarding", "Alighting"};

    @SuppressWarnings("null")
    public static java.util.Comparator<TransitManager.TransitRouteStopData> getStopComparator() {
        // Order rule: an entry with only a departure counts as the route's first stop, and one
        // with only an arrival counts as its last. Example: A(arr NaN, dep 0), B(arr 300, dep
        // 330), C(arr 200, dep NaN) sort as A, B, C, even though C's 200 is smaller than B's 330.
        return (sd1, sd2) -> {
            boolean arr1NaN = Double.isNaN(sd1.arrivalOffset);
            boolean dep1NaN = Double.isNaN(sd1.departureOffset);
            boolean arr2NaN = Double.isNaN(sd2.arrivalOffset);
            boolean dep2NaN = Double.isNaN(sd2.departureOffset);

            boolean isFirst1 = arr1NaN && !dep1NaN;
            boolean isFirst2 = arr2NaN && !dep2NaN;
            if (isFirst1 && !isFirst2) {
                return -1;
            }
            if (isFirst2 && !isFirst1) {
                return 1;
            }

            boolean isLast1 = !arr1NaN && dep1NaN;
            boolean isLast2 = !arr2NaN && dep2NaN;
            if (isLast1 && !isLast2) {
                return 1;
            }
            if (isLast2 && !isLast1) {
                return -1;
            }
            // The remaining entries compare by departure, else by arrival. Entries with neither
            // time get MAX_VALUE and so sort after all timed entries.
            double t1 = !dep1NaN ? sd1.departureOffset : (!arr1NaN ? sd1.arrivalOffset : Double.MAX_VALUE);
            double t2 = !dep2NaN ? sd2.departureOffset : (!arr2NaN ? sd2.arrivalOffset : Double.MAX_VALUE);
            return Double.compare(t1, t2);
        };
    }

    public StopsTableModel(List<TransitManager.TransitRouteStopData> initialStopData, Map<Id<PtStopFacility>, PtStopFacility> facilitiesMap) {
        // The input is copied, so sorting and later edits leave the caller's list untouched.
        this.stopDataList = new ArrayList<>(initialStopData);
        this.facilitiesMap = facilitiesMap;
        this.stopDataList.sort(getStopComparator());
    }

    // --- Undo/Redo ---

    private static final int UNDO_LIMIT = 50;
    /**
     * Snapshots are shallow copies of the row list. That is enough because rows are replaced,
     * never mutated, by this model.
     */
    private final Deque<List<TransitManager.TransitRouteStopData>> undoStack = new ArrayDeque<>();
    private final Deque<List<TransitManager.TransitRouteStopData>> redoStack = new ArrayDeque<>();
    /** During a global bulk edit: generation for which an
     *  undo point has already been set - only the first cell edit counts. */
    private int undoBulkGeneration = -1;

    /** Saves a snapshot before an edit and clears the redo stack. */
    private void recordUndo() {
        // During a global bulk edit, only the first cell edit of a generation takes a snapshot.
        // Example: three cells changed in generation 7 leave one snapshot, so one undo reverts all
        // three.
        if (MStudioTableUtils.isGlobalBulkEdit) {
            if (undoBulkGeneration == MStudioTableUtils.bulkEditGeneration) {
                return; // already recorded for this bulk edit
            }
            undoBulkGeneration = MStudioTableUtils.bulkEditGeneration;
        }
        undoStack.push(new ArrayList<>(stopDataList));
        // push adds at the front, so the oldest snapshots are dropped from the back, keeping at
        // most 50.
        while (undoStack.size() > UNDO_LIMIT) {
            undoStack.removeLast();
        }
        // Any new change invalidates the redo history.
        redoStack.clear();
    }

    public boolean canUndo() { return !undoStack.isEmpty(); }

    public boolean undo() {
        if (undoStack.isEmpty()) {
            return false;
        }
        // The current state goes onto redo before restoring, so redo can come back to it.
        redoStack.push(new ArrayList<>(stopDataList));
        stopDataList = undoStack.pop();
        undoBulkGeneration = -1; // after undo/redo, the next bulk edit records a new undo point
        fireTableDataChanged();
        return true;
    }

    public boolean redo() {
        if (redoStack.isEmpty()) {
            return false;
        }
        undoStack.push(new ArrayList<>(stopDataList));
        stopDataList = redoStack.pop();
        undoBulkGeneration = -1;
        fireTableDataChanged();
        return true;
    }

    /**
     * Shows the notice later on the event thread; only one notice is queued at a time.
     */
    private boolean autoCorrectionNoticePending = false;
    private void showAutoCorrectionNotice(String message) {
        if (autoCorrectionNoticePending) {
            return; // don't stack several behind one another
        }
        autoCorrectionNoticePending = true;
        // The flag clears only when the queued task runs. Notices raised before that are dropped,
        // along with their messages.
        javax.swing.SwingUtilities.invokeLater(() -> {
            autoCorrectionNoticePending = false;
            javax.swing.JOptionPane.showMessageDialog(null, message, "Time Auto-Correction", javax.swing.JOptionPane.INFORMATION_MESSAGE);
        });
    }

    public void addStop(int insertionIndex, TransitManager.TransitRouteStopData newStopData) {
        // The snapshot must precede the insert so undo restores the list without the new row.
        recordUndo();
        stopDataList.add(insertionIndex, newStopData);
        fireTableRowsInserted(insertionIndex, insertionIndex);
    }

    public void removeStopsAt(int[] modelRows) {
        recordUndo();
        // This sorts the caller's array in place. Removing from the highest index down keeps the
        // lower indices valid: rows {1,3} remove 3, then 1. Out-of-range indices are skipped.
        Arrays.sort(modelRows);
        for (int i = modelRows.length - 1; i >= 0; i--) {
            int rowIndex = modelRows[i];
            if (rowIndex >= 0 && rowIndex < stopDataList.size()) {
                stopDataList.remove(rowIndex);
            }
        }
        fireTableDataChanged();
    }

    public List<Id<PtStopFacility>> getStopFacilityIdsInRoute() {
        // Unlike getAllStopData, this includes entries whose facility id is null.
        return stopDataList.stream().map(d -> d.facilityId).collect(Collectors.toList());
    }

    @Override
    public int getRowCount() {
        return stopDataList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @SuppressWarnings("null")
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        TransitManager.TransitRouteStopData stopData = stopDataList.get(rowIndex);
        PtStopFacility facility = facilitiesMap.get(stopData.facilityId);
        // An unknown facility shows "Unknown (id)". A known facility with no name falls back to
        // the id string.
        String facilityName = (facility != null) ? (facility.getPtStopName() != null ? facility.getPtStopName() : stopData.facilityId.toString()) : "Unknown (" + stopData.facilityId + ")";
        switch (columnIndex) {
            case 0:
                return stopData.facilityId;
            case 1:
                return facilityName;
            case 2:
                // NaN displays as "Undefined", which setValueAt parses back to NaN.
                return Double.isNaN(stopData.arrivalOffset) ? "Undefined" : MStudioTimeFormatUtils.writeTime(stopData.arrivalOffset);
            case 3:
                return Double.isNaN(stopData.departureOffset) ? "Undefined" : MStudioTimeFormatUtils.writeTime(stopData.departureOffset);
            case 4:
                return stopData.awaitDeparture;
            case 5:
                return Double.isNaN(stopData.minimumStopTime) ? "Undefined" : MStudioTimeFormatUtils.writeTime(stopData.minimumStopTime);
            case 6:
                return stopData.allowBoarding;
            case 7:
                return stopData.allowAlighting;
            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Stop ID and Stop Name are read-only. All other columns can be edited.
        return columnIndex >= 2;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Boolean classes let the table draw check boxes. Time columns are String because they
        // hold formatted text.
        if (columnIndex == 4 || columnIndex == 6 || columnIndex == 7) {
            return Boolean.class;
        }
        return String.class;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // Ignore edits that don't change the displayed value, so they
        // leave no undo point. Compare string forms.
        Object oldValue = getValueAt(rowIndex, columnIndex);
        // The check uses the displayed form. A time typed in another format that parses to the
        // same value still counts as a change and records an undo point.
        String oldStr = (oldValue == null) ? "" : oldValue.toString();
        String newStr = (value == null) ? "" : value.toString();
        if (oldStr.equals(newStr)) {
            return;
        }
        TransitManager.TransitRouteStopData currentData = stopDataList.get(rowIndex);
        // Fields start from the current row, and only the edited column's value is replaced below.
        double newArr = currentData.arrivalOffset;
        double newDep = currentData.departureOffset;
        boolean newAwait = currentData.awaitDeparture;
        double minStopTime = currentData.minimumStopTime;
        boolean newBoarding = currentData.allowBoarding;
        boolean newAlighting = currentData.allowAlighting;
        // Was departure changed automatically while editing the arrival?
        boolean departureImplicitlyChanged = false;

        try {
            if (columnIndex == 2) { // Edit Arrival
                String timeStr = value.toString();
                // "Undefined" in any case, or blank text, means NaN. Otherwise parseTime runs; an
                // IllegalArgumentException from it lands in the first catch.
                newArr = "Undefined".equalsIgnoreCase(timeStr) || timeStr.trim().isEmpty() ? Double.NaN : MStudioTimeFormatUtils.parseTime(timeStr);
                if (!java.lang.Double.isNaN(newArr) && !java.lang.Double.isNaN(newDep) && newDep < newArr) {
                    // Example: with departure 08:05:00 and a new arrival of 08:10:00, the
                    // departure becomes 08:10:30. The flag makes the departure cell repaint too.
                    newDep = newArr + 30;
                    departureImplicitlyChanged = true;
                    showAutoCorrectionNotice("The existing departure time was earlier than the new arrival time.\nIt has been automatically updated to Arrival Time + 30 seconds.");
                }
            } else if (columnIndex == 3) { // Edit Departure
                String timeStr = value.toString();
                newDep = "Undefined".equalsIgnoreCase(timeStr) || timeStr.trim().isEmpty() ? Double.NaN : MStudioTimeFormatUtils.parseTime(timeStr);
                // Example: with arrival 600 s, typing departure 500 stores 630. No extra cell
                // update is needed because the edited cell is the departure itself.
                if (!java.lang.Double.isNaN(newDep) && !java.lang.Double.isNaN(newArr) && newDep < newArr) {
                    newDep = newArr + 30;
                    showAutoCorrectionNotice("Departure time cannot be before arrival time.\nIt has been automatically set to Arrival Time + 30 seconds.");
                }
            } else if (columnIndex == 4) { // Await Dep.
                // A non-Boolean value throws ClassCastException and a null one
                // NullPointerException. Both end in the generic catch with no change made.
                newAwait = (Boolean) value;
            } else if (columnIndex == 5) { // Edit Min. Stop Time
                String timeStr = value.toString();
                minStopTime = "Undefined".equalsIgnoreCase(timeStr) || timeStr.trim().isEmpty() ? Double.NaN : MStudioTimeFormatUtils.parseTime(timeStr);
            } else if (columnIndex == 6) { // Edit Boarding
                newBoarding = (Boolean) value;
            } else if (columnIndex == 7) { // Edit Alighting
                newAlighting = (Boolean) value;
            } else {
                return; // Column not editable
            }
            // Apply changes only after parsing succeeded, so a failed
            // edit leaves no undo point.
            recordUndo();
            // A new entry object replaces the old one, which stays intact inside any undo
            // snapshot.
            stopDataList.set(rowIndex, new TransitManager.TransitRouteStopData(currentData.facilityId, newArr, newDep, newAwait, minStopTime, newBoarding, newAlighting));
            fireTableCellUpdated(rowIndex, columnIndex);
            // Otherwise only the edited arrival cell would be repainted, leaving the corrected
            // departure on screen stale.
            if (departureImplicitlyChanged) {
                // Also announce the auto-corrected departure
                fireTableCellUpdated(rowIndex, 3);
            }
        } catch (IllegalArgumentException e) {
            // No undo point was recorded, because recordUndo runs only after parsing succeeded.
            JOptionPane.showMessageDialog(null, "Invalid time format. Please use HH:MM:SS, a value in seconds, or 'Undefined'.", "Input Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "An invalid value was entered for this cell.", "Input Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Delivers a copy of the stop list, without entries that have no facility id.
     * The list is returned in its current order, without sorting.
     */
    public List<TransitManager.TransitRouteStopData> getAllStopData() {
        // The list is a new one, but the entry objects are shared. After insertions the order may
        // no longer match the comparator.
        return stopDataList.stream().filter(sd -> sd.facilityId != null).collect(Collectors.toCollection(ArrayList::new));
    }
}
