/*
 * Adapts the shared dashboard base to one TripsLayerManager: each overridden hook reads the
 * current manager field and returns its trips, row count, header index map, the trip accessors,
 * candidate column names, a title and the source file. Replacing the layer through setManager
 * stores the new manager and calls refresh() again, as the constructor does.
 */
package de.quavario.studio.tripsLegsFromCsv;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The "Aggregated Statistics" tab of the trips viewer: {@link DashboardStats} figures over the
 * trips of one layer.
 */
public class TripsDashboardPanel extends CsvDashboardPanel<TripsLayerManager.SimpleTrip> {
    private static final long serialVersionUID = 1L;

    /**
     * Mode column candidates for trips, four names against the two of the legs panel; departure
     * names match the legs list.
     */
    private static final String[] MODE_COLUMNS = {"main_mode", "longest_distance_mode", "mode", "modes"};
    private static final String[] DEPARTURE_COLUMNS = {"dep_time", "departure_time", "start_time"};

    private TripsLayerManager manager;

    /**
     * Assigning manager before refresh() makes the first refresh see this layer rather than null.
     */
    public TripsDashboardPanel(TripsLayerManager manager) {
        super("trips");
        this.manager = manager;
        refresh();
    }

    /** Shows another trips layer. */
    public void setManager(TripsLayerManager manager) {
        this.manager = manager;
        refresh();
    }

    @Override
    boolean hasLayer() {
        // Only this hook allows a null manager; the rest call methods on it directly.
        return manager != null;
    }

    @Override
    List<TripsLayerManager.SimpleTrip> rows(boolean filtered) {
        // The filtered flag picks the trips that pass the layer's filters instead of all raw
        // trips.
        return filtered ? manager.getTripsMatchingFilters() : manager.getRawTrips();
    }

    @Override
    int rowCount() {
        return manager.getRowCount();
    }

    @Override
    Map<String, Integer> headerIndexMap() {
        return manager.getHeaderIndexMap();
    }

    @Override
    DashboardStats.Accessors<TripsLayerManager.SimpleTrip> accessors() {
        return DashboardStats.TRIPS;
    }

    @Override
    String[] modeColumns() {
        return MODE_COLUMNS;
    }

    @Override
    String[] departureColumns() {
        return DEPARTURE_COLUMNS;
    }

    @Override
    String title() {
        return "Trips layer: " + manager.getName();
    }

    @Override
    File sourceFile() {
        return manager.getSourceFile();
    }
}
