/*
 * Feeds the shared dashboard base with the legs of one LegsLayerManager by answering its hooks:
 * which legs, how many rows, the header lookup, the leg accessors, candidate column names, a title
 * and the source file. Every hook reads the current manager field, so setManager swaps the layer
 * and then calls refresh() again.
 */
package de.quavario.studio.tripsLegsFromCsv;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The "Aggregated Statistics" tab of the legs viewer: {@link DashboardStats} figures over the
 * legs of one layer.
 */
public class LegsDashboardPanel extends CsvDashboardPanel<LegsLayerManager.SimpleLeg> {
    private static final long serialVersionUID = 1L;

    /**
     * Candidate header names the base may use for the mode and departure time; legs offer two mode
     * names, fewer than the trips list.
     */
    private static final String[] MODE_COLUMNS = {"mode", "main_mode"};
    private static final String[] DEPARTURE_COLUMNS = {"dep_time", "departure_time", "start_time"};

    private LegsLayerManager manager;

    /**
     * The manager is stored before refresh() so that the first refresh already works on this
     * layer.
     */
    public LegsDashboardPanel(LegsLayerManager manager) {
        super("legs");
        this.manager = manager;
        refresh();
    }

    /** Shows another legs layer. */
    public void setManager(LegsLayerManager manager) {
        this.manager = manager;
        refresh();
    }

    @Override
    boolean hasLayer() {
        // A null manager stands for no layer; the other hooks dereference manager without checking
        // it.
        return manager != null;
    }

    @Override
    List<LegsLayerManager.SimpleLeg> rows(boolean filtered) {
        // True gives only the legs passing the layer's filters, false every leg as read.
        return filtered ? manager.getLegsMatchingFilters() : manager.getRawLegs();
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
    DashboardStats.Accessors<LegsLayerManager.SimpleLeg> accessors() {
        return DashboardStats.LEGS;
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
        return "Legs layer: " + manager.getName();
    }

    @Override
    File sourceFile() {
        return manager.getSourceFile();
    }
}
