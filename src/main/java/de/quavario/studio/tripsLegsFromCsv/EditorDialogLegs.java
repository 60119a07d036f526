/*
 * Shows one Legs layer at a time as three sortable, filterable tables (zones, OD flows, raw CSV
 * legs) plus a statistics dashboard. It keeps each table's checkbox column, a set of highlighted
 * items and the map selection in step. The highlight sets are shared: table models read and write
 * them through column 0, and syncSelectionToMap copies all three sets to the panel's selection
 * model. Switching the shown layer (through layer tabs or showLayer) or reloading after
 * configuration replaces the table models and rebuilds the per-column filter fields under each
 * header, so the tables must exist before any layer switch. Filter text becomes AND-combined row
 * filters, with comparisons and ranges understood in the raw-legs ID column.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.LegFilter;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.LegFlow;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.LegZone;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.SimpleLeg;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.SimpleTrip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

/**
 * Spreadsheet-style viewer for legs data (zones, flows, and raw legs).
 */
public class EditorDialogLegs extends JFrame {
    private static final long serialVersionUID = 1L;
    /**
     * Map panel that every map action here goes through, for its selection model, zooming and
     * position highlights; never reassigned.
     */
    private final QuavaRioPanel networkPanel;
    /**
     * The layer currently displayed. setShownLayer swaps it, and the table models' getValueAt and
     * the action methods read it on every call, so each switch is followed by rebuilding the table
     * models.
     */
    private LegsLayerManager manager;

    /**
     * Inner tab row holding the four views; it is a single component that installLayerTabs moves
     * between layer tabs.
     */
    private JTabbedPane tabbedPane;

    // Layer selector holding the tabbed content; present only when more
    // than one Legs layer is offered as a tab.
    private JTabbedPane layerTabs;

    /**
     * Fixed container in the frame's center whose only child is replaced when the layer tab row is
     * rebuilt.
     */
    private JPanel centerHolder;

    // The Legs layers offered as tabs, in tab order. tabLayers.get(i)
    // is the layer shown when layerTabs index i is selected.
    private final List<LegsLayerManager> tabLayers = new ArrayList<>();

    /**
     * Statistics view; it is given the new manager on every layer switch and refreshed after
     * reloads.
     */
    private LegsDashboardPanel dashboard;

    // Tables
    private JTable zonesTable;
    /**
     * Replaced on every reload, so code must read this field rather than keep an older reference;
     * the sorter is re-pointed at each new model.
     */
    private ZonesTableModel zonesTableModel;
    private TableRowSorter<ZonesTableModel> zonesSorter;
    /**
     * Filter text fields, one per view column once the header filter row is built; while empty,
     * syncFilterWidths skips this table.
     */
    private List<JTextField> zoneColumnFilters;
    private JLabel zonesInfoLabel;

    private JTable flowsTable;
    private FlowsTableModel flowsTableModel;
    private TableRowSorter<FlowsTableModel> flowsSorter;
    private List<JTextField> flowColumnFilters;
    private JLabel flowsInfoLabel;

    private JTable rawLegsTable;
    /**
     * For the raw-legs view this can be a memoized instance from rawModels that was shown earlier
     * for the same layer.
     */
    private RawLegsTableModel rawLegsTableModel;

    // Memoized raw-legs model, stored together with the version +
    // time-bin it was built against, so switching back to a layer
    // whose data hasn't changed reuses the existing model instead of
    // rebuilding it every time.
    private record KeptRawModel(long version, long timeBin, RawLegsTableModel model) {}
    /**
     * One entry per layer shown so far; an entry is overwritten when its model is rebuilt but is
     * not removed here.
     */
    private final Map<LegsLayerManager, KeptRawModel> rawModels =
            new HashMap<>();

    /**
     * Returns the raw-legs model for {@code layer} if its filtered legs
     * haven't changed since the model was built; rebuilds and re-memoizes
     * otherwise.
     */
    private RawLegsTableModel rawModelFor(LegsLayerManager layer) {
        // Example: a layer shown at version 7, bin 3, switched away and back while still at 7 and
        // 3 returns the same model; a change to either number builds a fresh model from
        // getFilteredLegs and overwrites the entry.
        long version = layer.getDataVersion();
        long timeBin = layer.getTimeBinKey();
        KeptRawModel kept = rawModels.get(layer);
        if (kept != null && kept.version() == version && kept.timeBin() == timeBin) {
            return kept.model();
        }
        RawLegsTableModel model = new RawLegsTableModel(
                layer.getFilteredLegs(), layer.getHeaders());
        rawModels.put(layer, new KeptRawModel(version, timeBin, model));
        return model;
    }
    private TableRowSorter<RawLegsTableModel> rawLegsSorter;
    private List<JTextField> rawLegsColumnFilters;

    // Parent Reference
    private final JFrame parentFrame;

    // --- Highlighting Sets ---
    private final Set<LegZone> highlightedZones = new HashSet<>();
    /**
     * Together with highlightedZones and highlightedRawLegs, these sets are shared by each table
     * model's checkbox column, the map actions and syncSelectionToMap; they outlive model rebuilds
     * because the models only test and change membership.
     */
    private final Set<LegFlow> highlightedFlows = new HashSet<>();
    private final Set<SimpleLeg> highlightedRawLegs = new HashSet<>();

    // UI Components for Filter/Time Info
    private JLabel rawLegsInfoLabel;

    /**
     * Opens on the panel's default Legs layer.
     */
    public EditorDialogLegs(JFrame parent, QuavaRioPanel networkPanel) {
        this(parent, networkPanel, networkPanel.getLegsLayerManager());
    }

    /**
     * Creates the dialog for one specific Legs layer. When the document
     * holds additional Legs layers the dialog offers a selector to switch
     * between them.
     */
    public EditorDialogLegs(JFrame parent, QuavaRioPanel networkPanel,
                            LegsLayerManager layer) {
        // The three table panels and the dashboard are built from the constructor's layer before
        // installLayerTabs runs, because installLayerTabs may switch to another layer, and that
        // switch reloads the existing tables and dashboard.
        super("Legs Viewer");
        this.parentFrame = parent;
        this.networkPanel = networkPanel;
        // A null layer falls back to the panel's default Legs layer.
        this.manager = (layer != null) ? layer : networkPanel.getLegsLayerManager();

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(1200, 800);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        tabbedPane = new JTabbedPane();

        tabbedPane.addTab("Leg Zones", createZonesPanel());
        tabbedPane.addTab("Leg Flows (OD)", createFlowsPanel());
        tabbedPane.addTab("Raw Legs (CSV)", createRawLegsPanel());

        dashboard = new LegsDashboardPanel(manager);
        tabbedPane.addTab("Aggregated Statistics", dashboard);

        centerHolder = new JPanel(new BorderLayout());
        // Either the inner tabbed pane itself (zero or one candidate layer) or a layer tab row
        // wrapping it.
        centerHolder.add(installLayerTabs(), BorderLayout.CENTER);
        add(centerHolder, BorderLayout.CENTER);

        // Bottom Panel
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        bottomPanel.add(closeButton);
        add(bottomPanel, BorderLayout.SOUTH);

        // Called after all three info labels exist, so each gets the text for the shown layer.
        updateActiveFiltersLabel();

        // Clear highlights on close
        addWindowListener(new WindowAdapter() {
            // windowClosing fires when the window is closed through the window system; the Close
            // button calls dispose directly, which does not fire this event.
            @Override
            public void windowClosing(WindowEvent e) {
                highlightedZones.clear();
                highlightedFlows.clear();
                highlightedRawLegs.clear();
                // The models are told to redraw so their checkbox column shows the cleared state;
                // the map selection is not touched here.
                if (zonesTableModel != null) zonesTableModel.fireTableDataChanged();
                if (flowsTableModel != null) flowsTableModel.fireTableDataChanged();
                if (rawLegsTableModel != null) rawLegsTableModel.fireTableDataChanged();
            }
        });

        // The filter rows are first built here: nothing before showing calls restoreHeaderPanel,
        // so the filter lists stay empty until the frame is shown. invokeLater lets the show's
        // layout finish first so the columns have real widths when the fields are sized.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                SwingUtilities.invokeLater(() -> {
                    restoreHeaderPanel(rawLegsTable, rawLegsColumnFilters, ev -> updateRawLegsFilter());
                    restoreHeaderPanel(flowsTable, flowColumnFilters, ev -> updateFlowsFilter());
                    restoreHeaderPanel(zonesTable, zoneColumnFilters, ev -> updateZonesFilter());
                    syncFilterWidths(zonesTable, zoneColumnFilters);
                    syncFilterWidths(flowsTable, flowColumnFilters);
                    syncFilterWidths(rawLegsTable, rawLegsColumnFilters);
                });
            }
        });

        // Runs once after construction; while the filter lists are still empty, syncFilterWidths
        // returns at once for each table.
        SwingUtilities.invokeLater(() -> {
            syncFilterWidths(zonesTable, zoneColumnFilters);
            syncFilterWidths(flowsTable, flowColumnFilters);
            syncFilterWidths(rawLegsTable, rawLegsColumnFilters);
        });

        UIUtils.addCloseOnWShortcut(this);
    }

    // =========================================================================
    //  Cross-Studio Navigation
    // =========================================================================

    private void showTripsForSelectedLegs() {
        // Works on the current layer's headers and the selected view rows, converted to model rows
        // so sorting and filtering don't change which legs are read.
        int[] selectedRows = rawLegsTable.getSelectedRows();
        if (selectedRows.length == 0) return;

        // Get leg headers and find the trip_id column in the legs data
        String[] legHeaders = manager.getHeaders();
        // Matched case-insensitively; the first matching header wins.
        int legTripIdIndex = getColumnIndex(legHeaders, "trip_id");

        if (legTripIdIndex == -1) {
            JOptionPane.showMessageDialog(this,
                    "Could not find a 'trip_id' column in the loaded legs data.",
                    "Column Not Found",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Gather unique trip_ids to search for
        Set<String> correspondingTripIds = new HashSet<>();
        for (int viewRow : selectedRows) {
            int modelRow = rawLegsTable.convertRowIndexToModel(viewRow);
            SimpleLeg leg = rawLegsTableModel.getLegAt(modelRow);
            // Legs whose raw row is shorter than the trip_id index are skipped rather than
            // failing.
            if (leg != null && leg.rawData().length > legTripIdIndex) {
                correspondingTripIds.add(leg.rawData()[legTripIdIndex]);
            }
        }

        if (correspondingTripIds.isEmpty()) return;

        // Find the target Trips manager
        TripsLayerManager tripsManager = networkPanel.getTripsLayerManager();
        // A trips layer without data is treated the same as having no trips manager.
        if (tripsManager == null || !tripsManager.hasData()) {
            JOptionPane.showMessageDialog(this, "No trips data is loaded.",
                    "Data Not Found", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Get trip headers and find the trip_id column in the trips data
        String[] tripHeaders = tripsManager.getHeaders();
        int tripIdIndex = getColumnIndex(tripHeaders, "trip_id");

        if (tripIdIndex == -1) {
            JOptionPane.showMessageDialog(this,
                    "Could not find a 'trip_id' column in the loaded trips data.",
                    "Column Not Found",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Filter the trips list to include all trips matching any of the selected legs' IDs
        List<SimpleTrip> correspondingTrips = new ArrayList<>();
        // A pass over all of getRawTrips; a trip matches when its trip_id string equals one of the
        // collected ids exactly, case included.
        for (SimpleTrip trip : tripsManager.getRawTrips()) {
            if (trip.rawData().length > tripIdIndex) {
                if (correspondingTripIds.contains(trip.rawData()[tripIdIndex])) {
                    correspondingTrips.add(trip);
                }
            }
        }

        // The trips viewer is only reachable through the main application frame; with any other
        // parent the information message is shown.
        if (!correspondingTrips.isEmpty() && parentFrame instanceof QuavaRioGuiApp) {
            ((QuavaRioGuiApp) parentFrame).showTripsEditorDialog(correspondingTrips);
        } else {
            JOptionPane.showMessageDialog(this, "No corresponding trips found for the selected leg's trip ID(s).",
                    "Trips Not Found", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void showODFlowsForSelectedZone() {
        int[] selectedRows = zonesTable.getSelectedRows();
        // Requires exactly one selected row; zero or several show a warning.
        if (selectedRows.length != 1) {
            JOptionPane.showMessageDialog(this, "Please select exactly one zone (Single selection only).", "Selection Error", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // getZoneAt takes the model row, so sorting or filtering does not change which zone is
        // used.
        int modelRow = zonesTable.convertRowIndexToModel(selectedRows[0]);
        LegZone zone = zonesTableModel.getZoneAt(modelRow);
        String zoneId = zone.id();

        Collection<LegFlow> allFlows = manager.getFlows();
        List<LegFlow> matchingFlows = new ArrayList<>();

        // Filter for flows connected to this zone (Incoming or Outgoing)
        for (LegFlow flow : allFlows) {
            // Compares zone ids, so a flow counts whether the zone is its origin or its
            // destination; a flow from the zone to itself is added once.
            if (flow.from().id().equals(zoneId) || flow.to().id().equals(zoneId)) {
                matchingFlows.add(flow);
            }
        }

        if (matchingFlows.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No flows found connected to this zone.");
            return;
        }

        // Update selection/highlight; switches to the flows tab.
        setSelectedLegs(null, matchingFlows);
    }

    private void showRawLegsForSelectedFlow() {
        int[] selectedRows = flowsTable.getSelectedRows();
        if (selectedRows.length != 1) {
            JOptionPane.showMessageDialog(this, "Please select exactly one flow (Single selection only).", "Selection Error", JOptionPane.WARNING_MESSAGE);
            return;
        }

        int modelRow = flowsTable.convertRowIndexToModel(selectedRows[0]);
        LegFlow flow = flowsTableModel.getFlowAt(modelRow);
        String fromId = flow.from().id();
        String toId = flow.to().id();

        // Find matching raw legs (Forward or Reverse if bidirectional)
        List<SimpleLeg> allLegs = manager.getFilteredLegs();
        // Searches the current layer's filtered legs, comparing their start and end zone ids with
        // the flow's zone ids.
        List<SimpleLeg> matchingLegs = new ArrayList<>();

        for (SimpleLeg leg : allLegs) {
            boolean matchForward = fromId.equals(leg.startZoneId) && toId.equals(leg.endZoneId);
            // Example: a flow A to B marked bidirectional matches legs A to B and B to A; when not
            // bidirectional it matches only A to B.
            boolean matchReverse = flow.bidirectional() && toId.equals(leg.startZoneId) && fromId.equals(leg.endZoneId);

            if (matchForward || matchReverse) {
                matchingLegs.add(leg);
            }
        }

        if (matchingLegs.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No raw legs found for this specific flow.");
            return;
        }

        // Update selection/highlight; switches to the raw-legs tab.
        setSelectedRawLegs(matchingLegs);
    }

    /**
     * Finds the loaded Legs layer the given leg objects stem from, so a
     * selection originating from another Legs instance can be routed to
     * its own dialog tab.
     */
    private LegsLayerManager sourceLayerOf(Collection<LegZone> zones,
            Collection<LegFlow> flows, Collection<SimpleLeg> legs) {
        // Only the first element of the first non-null collection decides the layer; a non-null
        // but empty collection falls through to the next argument, and all-empty input returns
        // null, which showLayer ignores.
        if (zones != null) {
            for (LegZone zone : zones) {
                return networkPanel.getLegsLayerFor(zone);
            }
        }
        if (flows != null) {
            for (LegFlow flow : flows) {
                return networkPanel.getLegsLayerFor(flow);
            }
        }
        if (legs != null) {
            for (SimpleLeg leg : legs) {
                return networkPanel.getLegsLayerFor(leg);
            }
        }
        return null;
    }

    // --- PUBLIC METHODS FOR GUI APP SYNC ---

    public void setSelectedLegs(List<LegZone> zones, List<LegFlow> flows) {
        // Returns without touching anything when both lists are null or empty.
        boolean zonesSelected = zones != null && !zones.isEmpty();
        boolean flowsSelected = flows != null && !flows.isEmpty();
        if (!zonesSelected && !flowsSelected) return;

        // Switch to the layer the selection stems from.
        showLayer(sourceLayerOf(zones, flows, null));

        // Clear previous highlights
        highlightedZones.clear();
        // Highlights are cleared after the layer switch, which may rebuild the models; raw-leg
        // highlights are kept and are published to the map below as well.
        highlightedFlows.clear();

        if (zonesSelected) {
            highlightedZones.addAll(zones);
            // Sorting column 0 (the checkbox) descending puts checked rows, whose Boolean is true,
            // at the top.
            zonesSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
            zonesSorter.sort();
            if (zonesTableModel != null) zonesTableModel.fireTableDataChanged();
            // When both zones and flows are given, the zones tab stays selected.
            tabbedPane.setSelectedIndex(0);
        }
        if (flowsSelected) {
            highlightedFlows.addAll(flows);
            flowsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
            flowsSorter.sort();
            if (flowsTableModel != null) flowsTableModel.fireTableDataChanged();
            if (!zonesSelected) tabbedPane.setSelectedIndex(1); // Focus flows tab if no zones
        }

        // Publishes all three highlight sets, including raw-leg highlights not changed here, to
        // the map.
        syncSelectionToMap();
    }

    public void setSelectedRawLegs(List<SimpleLeg> legs) {
        // rawLegsTable is null only before createRawLegsPanel has run.
        if (legs == null || legs.isEmpty() || rawLegsTable == null) return;

        // Switch to the layer the selection stems from.
        showLayer(sourceLayerOf(null, null, legs));

        // Ensure dialog tab is visible and focused
        tabbedPane.setSelectedIndex(2);

        // Clear previous highlights (local only)
        highlightedRawLegs.clear();
        // Only raw-leg highlights are replaced; zone and flow highlights stay and are sent to the
        // map too.
        highlightedRawLegs.addAll(legs);

        // Move highlighted to top
        rawLegsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
        // Same checked-rows-first ordering as in setSelectedLegs.
        rawLegsSorter.sort();

        if (rawLegsTableModel != null) {
            rawLegsTableModel.fireTableDataChanged();
        }

        syncSelectionToMap();
    }

    void openConfigDialogAction() {
        // Nothing happens unless the parent is the main application frame; once showDialog
        // returns, the tables are rebuilt from the current layer so new zoning, grouping or
        // filters appear.
        if (parentFrame instanceof QuavaRioGuiApp) {
            LegZoneConfigDialog.showDialog(
                    (QuavaRioGuiApp) parentFrame,
                    networkPanel,
                    this,
                    zoneConfigTargetLayer()
            );
            reloadFromManager();
        }
    }

    /**
     * The layer the zone configuration dialog operates on.
     */
    public LegsLayerManager zoneConfigTargetLayer() {
        // The layer currently shown, so the result changes when the user switches layer tabs.
        return manager;
    }

    // --- UI HELPERS ---

    private void updateActiveFiltersLabel() {
        // Builds one HTML string from the layer's settings; e.g. groups mode and purpose give
        // [Grouped by: mode+purpose], followed by [Time Linked] and the filter descriptions joined
        // by commas when present. With none of these it reads Showing all loaded data.
        LegsLayerManager m = manager;
        StringBuilder sb = new StringBuilder("<html>");
        boolean hasContent = false;

        List<String> groups = m.getGroupByColumns();
        if (!groups.isEmpty()) {
            sb.append("<b>[Grouped by: ").append(String.join("+", groups)).append("]</b> ");
            hasContent = true;
        }
        if (m.isTimeLinked()) { sb.append("[Time Linked] "); hasContent = true; }

        List<LegFilter> filters = m.getFilters();
        if (!filters.isEmpty()) {
            sb.append("[Filters: ");
            for (int i = 0; i < filters.size(); i++) {
                sb.append(filters.get(i).getDescription());
                if (i < filters.size() - 1) sb.append(", ");
            }
            sb.append("]");
            hasContent = true;
        }

        if (!hasContent) sb.append("<i>Showing all loaded data</i>");
        sb.append("</html>");

        String s = sb.toString();
        // Each label is null-checked, so the method can run before every panel exists.
        if (zonesInfoLabel != null) zonesInfoLabel.setText(s);
        if (flowsInfoLabel != null) flowsInfoLabel.setText(s);
        if (rawLegsInfoLabel != null) rawLegsInfoLabel.setText(s);
    }

    /**
     * Header strip used by the three table tabs: a fixed caption on the left and the given label,
     * with an underline and padding.
     */
    private JPanel createFilterInfoPanel(JLabel labelToUse) {
        JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        infoPanel.add(new JLabel("<html><b>Global Data Settings:</b></html>"), BorderLayout.WEST);
        infoPanel.add(labelToUse, BorderLayout.CENTER);
        return infoPanel;
    }

    /**
     * Replaces the panel's whole selection with the union of the three highlight sets, then
     * notifies listeners once and repaints; any map selection outside those sets is dropped.
     */
    private void syncSelectionToMap() {
        networkPanel.getSelectionModel().clearSelection();
        for(LegZone z : highlightedZones) networkPanel.getSelectionModel().addLegZoneToSelection(z);
        for(LegFlow f : highlightedFlows) networkPanel.getSelectionModel().addLegFlowToSelection(f);
        for(SimpleLeg l : highlightedRawLegs) networkPanel.getSelectionModel().addLegToSelection(l);
        networkPanel.getSelectionModel().notifyListener();
        networkPanel.repaint();
    }

    /**
     * A right click on an unselected row selects only that row; on an already selected row it
     * keeps the current multi-row selection.
     */
    private void addRightClickListener(JTable table) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isRightMouseButton(e)) return;
                int rowUnderMouse = table.rowAtPoint(e.getPoint());
                if (rowUnderMouse >= 0 && !table.isRowSelected(rowUnderMouse))
                    table.setRowSelectionInterval(rowUnderMouse, rowUnderMouse);

                if (table.getSelectedRows().length == 0) return;

                JPopupMenu popupMenu = new JPopupMenu();
                // The clicked column index is stored on the menu under clickedColumn for the
                // shared menu items to read.
                popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
                MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    /**
     * Builds the zones tab from a copy of the current layer's zones; the filter list starts empty
     * and is handed to restoreHeaderPanel later, which passes it to the shared filter-row builder.
     */
    private JPanel createZonesPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        zonesInfoLabel = new JLabel();
        panel.add(createFilterInfoPanel(zonesInfoLabel), BorderLayout.NORTH);

        List<LegZone> zones = new ArrayList<>(manager.getZones());
        zonesTableModel = new ZonesTableModel(zones, networkPanel);
        zonesTable = new JTable(zonesTableModel);
        zonesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        zonesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        zonesTable.setCellSelectionEnabled(true);

        MStudioTableUtils.applyPinHeaderRenderer(zonesTable, 0, "Pinned");
        // Passes the base column count of 6, checkbox included; per-group columns are not counted
        // here.
        MStudioTableUtils.setupColumnFormatMenu(zonesTable, ZonesTableModel.BASE_COLUMN_NAMES.length);
        addRightClickListener(zonesTable);
        MStudioTableUtils.applySelectionRenderers(zonesTable);
        MStudioTableUtils.setupSelectionClearOnEscape(zonesTable);
        MStudioTableUtils.setupImmediateCheckboxEdit(zonesTable);

        zonesSorter = new TableRowSorter<>(zonesTableModel);
        zonesTable.setRowSorter(zonesSorter);
        zoneColumnFilters = new ArrayList<>();

        JScrollPane scrollPane = new JScrollPane(zonesTable);
        panel.add(scrollPane, BorderLayout.CENTER);

        // Resizing a column resyncs the filter field widths.
        zonesTable.getColumnModel().addColumnModelListener(createColumnSyncListener(zonesTable, zoneColumnFilters));
        SwingUtilities.invokeLater(() -> syncFilterWidths(zonesTable, zoneColumnFilters));

        // BUTTON PANEL
        JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

        JButton configButton = new ButtonUtils().createActionButtonWithIcon("Configure Zoning, Grouping & Filters", "configure.svg", 24);
        configButton.addActionListener(e -> openConfigDialogAction());

        JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
        showOnMapButton.addActionListener(e -> showZonesOnMap());

        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, zonesTable);

        JButton showFlowsButton = new ButtonUtils().createActionButtonWithIcon("Show OD flows belonging to this zone", "tripsCSV.svg", 24);
        showFlowsButton.setToolTipText("Highlight flows connected to the selected zone (Single selection only)");
        showFlowsButton.addActionListener(e -> showODFlowsForSelectedZone());

        buttonPanel.add(configButton);
        buttonPanel.add(showOnMapButton);
        buttonPanel.add(selectPinnedButton);
        buttonPanel.add(showFlowsButton);

        panel.add(buttonPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Same structure as the zones tab, over a copy of the current layer's flows.
     */
    private JPanel createFlowsPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        flowsInfoLabel = new JLabel();
        panel.add(createFilterInfoPanel(flowsInfoLabel), BorderLayout.NORTH);

        List<LegFlow> flows = new ArrayList<>(manager.getFlows());
        flowsTableModel = new FlowsTableModel(flows, networkPanel);
        flowsTable = new JTable(flowsTableModel);
        flowsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        flowsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        flowsTable.setCellSelectionEnabled(true);

        MStudioTableUtils.applyPinHeaderRenderer(flowsTable, 0, "Pinned");
        // Base count of 4 here, checkbox included.
        MStudioTableUtils.setupColumnFormatMenu(flowsTable, FlowsTableModel.BASE_COLUMN_NAMES.length);
        addRightClickListener(flowsTable);
        MStudioTableUtils.applySelectionRenderers(flowsTable);
        MStudioTableUtils.setupSelectionClearOnEscape(flowsTable);
        MStudioTableUtils.setupImmediateCheckboxEdit(flowsTable);

        flowsSorter = new TableRowSorter<>(flowsTableModel);
        flowsTable.setRowSorter(flowsSorter);
        flowColumnFilters = new ArrayList<>();

        JScrollPane scrollPane = new JScrollPane(flowsTable);
        panel.add(scrollPane, BorderLayout.CENTER);

        flowsTable.getColumnModel().addColumnModelListener(createColumnSyncListener(flowsTable, flowColumnFilters));
        SwingUtilities.invokeLater(() -> syncFilterWidths(flowsTable, flowColumnFilters));

        // BUTTON PANEL
        JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

        JButton configButton = new ButtonUtils().createActionButtonWithIcon("Configure Zoning, Grouping & Filters", "configure.svg", 24);
        configButton.addActionListener(e -> openConfigDialogAction());

        JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
        showOnMapButton.addActionListener(e -> showFlowsOnMap());

        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, flowsTable);

        JButton showLegsButton = new ButtonUtils().createActionButtonWithIcon("Show Raw legs belonging to this OD flow", "tripsCSV.svg", 24);
        showLegsButton.setToolTipText("Highlight raw legs matching the selected OD flow (Single selection only)");
        showLegsButton.addActionListener(e -> showRawLegsForSelectedFlow());

        buttonPanel.add(configButton);
        buttonPanel.add(showOnMapButton);
        buttonPanel.add(selectPinnedButton);
        buttonPanel.add(showLegsButton);

        panel.add(buttonPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Raw-legs tab; its model may be a memoized one from rawModels.
     */
    private JPanel createRawLegsPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        rawLegsInfoLabel = new JLabel();
        panel.add(createFilterInfoPanel(rawLegsInfoLabel), BorderLayout.NORTH);

        rawLegsTableModel = rawModelFor(manager);
        rawLegsTable = new JTable(rawLegsTableModel);
        rawLegsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        rawLegsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        rawLegsTable.setCellSelectionEnabled(true);

        // Apply shared listeners
        MStudioTableUtils.applyPinHeaderRenderer(rawLegsTable, 0, "Pinned");
        // Unlike the zones and flows tabs, the full column count of the current model is passed,
        // since raw columns come from the CSV headers.
        MStudioTableUtils.setupColumnFormatMenu(rawLegsTable, rawLegsTable.getModel().getColumnCount());
        addRightClickListener(rawLegsTable);
        MStudioTableUtils.applySelectionRenderers(rawLegsTable);
        MStudioTableUtils.setupSelectionClearOnEscape(rawLegsTable);
        MStudioTableUtils.setupImmediateCheckboxEdit(rawLegsTable);

        rawLegsSorter = new TableRowSorter<>(rawLegsTableModel);
        rawLegsTable.setRowSorter(rawLegsSorter);
        rawLegsColumnFilters = new ArrayList<>();

        JScrollPane scrollPane = new JScrollPane(rawLegsTable);
        panel.add(scrollPane, BorderLayout.CENTER);

        rawLegsTable.getColumnModel().addColumnModelListener(createColumnSyncListener(rawLegsTable, rawLegsColumnFilters));

        SwingUtilities.invokeLater(() -> syncFilterWidths(rawLegsTable, rawLegsColumnFilters));

        JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

        JButton configButton = new ButtonUtils().createActionButtonWithIcon("Configure Zoning, Grouping & Filters", "configure.svg", 24);
        configButton.addActionListener(e -> openConfigDialogAction());
        buttonPanel.add(configButton);

        JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
        showOnMapButton.setToolTipText("Highlight selected legs on map (start/end points)");
        showOnMapButton.addActionListener(e -> showRawLegsOnMap());
        buttonPanel.add(showOnMapButton);

        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, rawLegsTable);
        buttonPanel.add(selectPinnedButton);

        JButton showTripsButton = new ButtonUtils().createActionButtonWithIcon("Show Trips of Selected Leg(s)", "tripsCSV.svg", 24);
        showTripsButton.setToolTipText("Opens the Trips Viewer and highlights the trip(s) containing the selected leg(s)");
        showTripsButton.addActionListener(e -> showTripsForSelectedLegs());
        buttonPanel.add(showTripsButton);

        panel.add(buttonPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Finds the case-insensitive index of a column in the headers array.
     * Returns -1 if not found.
     */
    private int getColumnIndex(String[] headers, String columnName) {
        // Null headers count as not found; null entries in the array never match.
        if (headers == null) return -1;
        for (int i = 0; i < headers.length; i++) {
            if (columnName.equalsIgnoreCase(headers[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows a layer selector above the tabs when more than one Legs layer
     * is offered as a tab. Tab i corresponds to {@code tabLayers.get(i)};
     * only the selected tab holds the real content so the shared content
     * panel keeps a single parent. Returns the component to place in the
     * center.
     */
    private Component installLayerTabs() {
        // Resets state first so a rebuild starts from the current candidate list.
        layerTabs = null;
        tabLayers.clear();
        tabLayers.addAll(tabCandidates());
        // With a single candidate no tab row is shown, but the dialog still switches to that layer
        // if it differs; with none it keeps the current manager.
        if (tabLayers.size() <= 1) {
            if (!tabLayers.isEmpty()) {
                setShownLayer(tabLayers.get(0));
            }
            return tabbedPane;
        }
        // Each layer tab gets an empty placeholder because a Swing component can have only one
        // parent; the inner tabbed pane is placed in the selected tab alone.
        JTabbedPane tabs = new JTabbedPane();
        layerTabs = tabs;
        for (LegsLayerManager candidate : tabLayers) {
            layerTabs.addTab(candidate.getDisplayName(), new JPanel());
        }
        // If the current manager is not a candidate, the first tab is shown and the dialog
        // switches to that layer.
        int shown = Math.max(0, tabLayers.indexOf(manager));
        // Selecting before the change listener is attached means no event fires here, hence the
        // explicit setShownLayer call.
        layerTabs.setSelectedIndex(shown);
        layerTabs.setComponentAt(shown, tabbedPane);
        setShownLayer(tabLayers.get(shown));
        layerTabs.addChangeListener(e -> {
            // A pane replaced by a later rebuild no longer drives the window.
            if (tabs != layerTabs) {
                return;
            }
            int index = layerTabs.getSelectedIndex();
            if (index < 0 || index >= tabLayers.size()) {
                return;
            }
            // Only the selected tab holds the real content; the others get
            // empty placeholders.
            for (int i = 0; i < layerTabs.getTabCount(); i++) {
                // Any tab still holding the inner pane gets a placeholder before the pane is put
                // into the newly selected tab.
                if (i != index && layerTabs.getComponentAt(i) == tabbedPane) {
                    layerTabs.setComponentAt(i, new JPanel());
                }
            }
            layerTabs.setComponentAt(index, tabbedPane);
            setShownLayer(tabLayers.get(index));
        });
        return layerTabs;
    }

    /**
     * The Legs layers offered as tabs, in tab order: those that hold data
     * or were explicitly opened.
     */
    private List<LegsLayerManager> tabCandidates() {
        // Example: a layer with no data that was not explicitly opened is left out; an empty layer
        // that was explicitly opened keeps its tab.
        List<LegsLayerManager> candidates = new ArrayList<>();
        for (LegsLayerManager candidate : Layer.inTabOrder(networkPanel.getLegsLayers())) {
            if (!candidate.hasData() && !candidate.isExplicit()) {
                continue;
            }
            candidates.add(candidate);
        }
        return candidates;
    }

    /**
     * No-op for null or for the layer already shown, which also keeps the change listener and
     * showLayer from reloading twice.
     */
    private void setShownLayer(LegsLayerManager layer) {
        if (layer == null || layer == manager) {
            return;
        }
        manager = layer;
        if (dashboard != null) {
            dashboard.setManager(manager);
        }
        showChosenLayer();
    }

    /**
     * Switches the dialog to {@code layer}, rebuilding the layer tabs if it
     * has no tab yet, and selects its tab. Layers that still have no tab
     * afterwards are ignored.
     */
    public void showLayer(LegsLayerManager layer) {
        if (layer == null || layer == manager) {
            return;
        }
        // A rebuild is only attempted for a layer without a tab; ensureLayerTabs leaves the row
        // alone if the candidate list is unchanged.
        if (!tabLayers.contains(layer)) {
            ensureLayerTabs();
        }
        int index = tabLayers.indexOf(layer);
        if (index < 0) {
            return;
        }
        // setSelectedIndex fires the change listener, which normally switches already, so the
        // following call then returns early; it still switches when the index was already selected
        // and no change event fires.
        if (layerTabs != null) {
            layerTabs.setSelectedIndex(index);
            setShownLayer(layer);
        } else {
            // Without a tab row there is at most one candidate, so this switches to it directly.
            setShownLayer(layer);
        }
    }

    /**
     * Rebuilds the layer tab row when the set of tab candidates has changed.
     */
    private void ensureLayerTabs() {
        // List equality compares order and elements, so a reordered candidate list also triggers a
        // rebuild.
        if (tabLayers.equals(tabCandidates())) {
            return;
        }
        // Replaces the old tab row; the old row's change listener then ignores events because
        // layerTabs no longer points to it.
        centerHolder.removeAll();
        centerHolder.add(installLayerTabs(), BorderLayout.CENTER);
        centerHolder.revalidate();
        centerHolder.repaint();
    }

    /**
     * Refreshes all views for the layer now shown in the dialog.
     */
    private void showChosenLayer() {
        // Tables first, then the info labels and the dashboard, all read from the new manager.
        reloadTablesFromShownLayer();
        updateActiveFiltersLabel();
        if (dashboard != null) {
            dashboard.refresh();
        }
        repaint();
    }

    /**
     * Reloads the zone, flow and raw-legs tables from the layer now shown
     * in the dialog.
     */
    private void reloadTablesFromShownLayer() {
        // Zone and flow models are rebuilt because their columns depend on the layer's group keys;
        // setModel creates new table columns, so the sorter is re-pointed and the header filter
        // row is rebuilt for the new columns.
        List<LegZone> zones = new ArrayList<>(manager.getZones());
        zonesTableModel = new ZonesTableModel(zones, networkPanel);
        zonesTable.setModel(zonesTableModel);
        zonesSorter.setModel(zonesTableModel);
        restoreHeaderPanel(zonesTable, zoneColumnFilters, e -> updateZonesFilter());

        List<LegFlow> flows = new ArrayList<>(manager.getFlows());
        flowsTableModel = new FlowsTableModel(flows, networkPanel);
        flowsTable.setModel(flowsTableModel);
        flowsSorter.setModel(flowsTableModel);
        restoreHeaderPanel(flowsTable, flowColumnFilters, e -> updateFlowsFilter());

        // Raw legs reuse the memoized model when the layer's data version and time bin are
        // unchanged.
        rawLegsTableModel = rawModelFor(manager);
        rawLegsTable.setModel(rawLegsTableModel);
        rawLegsSorter.setModel(rawLegsTableModel);
        restoreHeaderPanel(rawLegsTable, rawLegsColumnFilters, e -> updateRawLegsFilter());

        // Widths are synced after the pending layout so the new columns have real widths.
        SwingUtilities.invokeLater(() -> {
            syncFilterWidths(zonesTable, zoneColumnFilters);
            syncFilterWidths(flowsTable, flowColumnFilters);
            syncFilterWidths(rawLegsTable, rawLegsColumnFilters);
        });
    }

    /**
     * Runs the layer's aggregation in a background worker behind a modal progress dialog, then
     * reloads the tables on success.
     */
    private void refreshData() {
        // Modal progress dialog
        JDialog progressDialog = new JDialog(this, "Processing Legs", true);
        progressDialog.setSize(300, 100);
        progressDialog.setLocationRelativeTo(this);
        progressDialog.setLayout(new BorderLayout());

        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressDialog.add(progressBar, BorderLayout.CENTER);

        JButton cancelBtn = new JButton("Cancel");
        progressDialog.add(cancelBtn, BorderLayout.SOUTH);

        SwingWorker<Void, Integer> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Progress values are published to the event thread; the cancel check lets the
                // manager stop after the Cancel button calls cancel(true).
                manager.recalculateAggregation(progress -> publish(progress), () -> isCancelled());
                return null;
            }

            @Override
            protected void process(java.util.List<Integer> chunks) {
                if (!chunks.isEmpty()) {
                    // Only the newest of the coalesced progress values is shown; e.g. chunks 12,
                    // 15, 18 set the bar to 18%.
                    int val = chunks.get(chunks.size() - 1);
                    progressBar.setValue(val);
                    progressBar.setString(val + "%");
                }
            }

            @Override
            protected void done() {
                progressDialog.dispose();
                // A cancelled run disposes the dialog and leaves the tables as they were.
                if (isCancelled()) return;
                // get() rethrows a failure from doInBackground as an ExecutionException, so the
                // reload only runs after a successful aggregation.
                try {
                    get();
                    reloadFromManager();
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(EditorDialogLegs.this, "Error processing data: " + e.getMessage());
                }
            }
        };

        cancelBtn.addActionListener(e -> worker.cancel(true));

        // execute must come before setVisible: showing a modal dialog blocks this call until
        // done() disposes it.
        worker.execute();
        progressDialog.setVisible(true);
    }

    /**
     * Rebuilds all three table models from the current layer after its settings changed; the
     * highlight sets survive, and in the deferred step each table with highlights is sorted
     * checked rows first again.
     */
    void reloadFromManager() {
        networkPanel.repaint();
        updateActiveFiltersLabel();

        // Reload tables
        List<LegZone> zones = new ArrayList<>(manager.getZones());
        zonesTableModel = new ZonesTableModel(zones, networkPanel);
        zonesTable.setModel(zonesTableModel);
        zonesSorter.setModel(zonesTableModel);
        restoreHeaderPanel(zonesTable, zoneColumnFilters, e -> updateZonesFilter());

        List<LegFlow> flows = new ArrayList<>(manager.getFlows());
        flowsTableModel = new FlowsTableModel(flows, networkPanel);
        flowsTable.setModel(flowsTableModel);
        flowsSorter.setModel(flowsTableModel);
        restoreHeaderPanel(flowsTable, flowColumnFilters, e -> updateFlowsFilter());

        rawLegsTableModel = rawModelFor(manager);
        rawLegsTable.setModel(rawLegsTableModel);
        rawLegsSorter.setModel(rawLegsTableModel);
        restoreHeaderPanel(rawLegsTable, rawLegsColumnFilters, e -> updateRawLegsFilter());

        // Deferred so the new columns are laid out before the filter fields and headers are
        // resized and repainted.
        SwingUtilities.invokeLater(() -> {
            if (dashboard != null) {
                dashboard.refresh();
            }

            syncFilterWidths(zonesTable, zoneColumnFilters);
            zonesTable.getTableHeader().repaint();
            if(!highlightedZones.isEmpty()) {
                zonesSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
                zonesSorter.sort();
            }

            syncFilterWidths(flowsTable, flowColumnFilters);
            flowsTable.getTableHeader().repaint();
            if(!highlightedFlows.isEmpty()) {
                flowsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
                flowsSorter.sort();
            }

            syncFilterWidths(rawLegsTable, rawLegsColumnFilters);
            rawLegsTable.getTableHeader().repaint();
            if(!highlightedRawLegs.isEmpty()) {
                rawLegsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
                rawLegsSorter.sort();
            }
        });
    }

    // --- HEADER AND COLUMN SYNC ---

    private void restoreHeaderPanel(JTable table, List<JTextField> filters, Consumer<DocumentEvent> updateAction) {
        // The table must already sit in a viewport inside a scroll pane; otherwise nothing is
        // done.
        if (table.getParent() == null || table.getParent().getParent() == null) return;
        JScrollPane scrollPane = (JScrollPane) table.getParent().getParent();

        // Each call builds a new filter row and document listener, so the filter fields are
        // recreated to match the current model's columns.
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
        filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

        DocumentListener listener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updateAction.accept(e); }
            @Override public void removeUpdate(DocumentEvent e) { updateAction.accept(e); }
            @Override public void changedUpdate(DocumentEvent e) { updateAction.accept(e); }
        };

        rebuildFilterPanel(filterPanel, table, (AbstractTableModel) table.getModel(), filters, listener);

        JPanel fixedTopPanel = new JPanel(new BorderLayout());
        JTableHeader header = table.getTableHeader();
        if (header != null) {
            // The table header is moved into this panel, so header and filter row together form
            // the scroll pane's column header, scrolling horizontally with the table while staying
            // fixed vertically.
            fixedTopPanel.add(header, BorderLayout.NORTH);
        }
        fixedTopPanel.add(filterPanel, BorderLayout.SOUTH);

        scrollPane.setColumnHeaderView(fixedTopPanel);
        fixedTopPanel.revalidate();
        fixedTopPanel.repaint();
    }

    private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, List<JTextField> filters, DocumentListener listener) {
        MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
    }

    /**
     * Only runs when the table has exactly one filter field per view column; a mismatch, such as
     * an empty list before the header row exists, returns without change.
     */
    private void syncFilterWidths(JTable table, List<JTextField> filters) {
        if (table.getColumnCount() != filters.size()) return;
        for (int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            // Before layout a column's width is 0, so its preferred width, but at least 100
            // pixels, is used; e.g. a preferred width of 75 gives 100.
            int colWidth = column.getWidth() > 0 ? column.getWidth() : Math.max(column.getPreferredWidth(), 100);
            JTextField filterField = filters.get(i);
            Dimension size = new Dimension(colWidth, 24);
            // Preferred, minimum and maximum sizes are all set so the horizontal box layout cannot
            // stretch or shrink a field away from its column width.
            filterField.setPreferredSize(size);
            filterField.setMinimumSize(size);
            filterField.setMaximumSize(size);
        }
        // The first field's parent is revalidated and repainted to re-lay out the filter row after
        // the size changes.
        if (!filters.isEmpty() && filters.get(0).getParent() != null) {
            filters.get(0).getParent().revalidate();
            filters.get(0).getParent().repaint();
        }
    }

    /**
     * Only column width changes (margin events) resync the fields; added, removed, moved and
     * selection events are ignored.
     */
    private TableColumnModelListener createColumnSyncListener(JTable table, List<JTextField> filters) {
        return new TableColumnModelListener() {
            @Override public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(table, filters); }
            @Override public void columnAdded(TableColumnModelEvent e) {}
            @Override public void columnRemoved(TableColumnModelEvent e) {}
            @Override public void columnMoved(TableColumnModelEvent e) {}
            @Override public void columnSelectionChanged(ListSelectionEvent e) {}
        };
    }

    // --- ACTIONS ---

    private void showZonesOnMap() {
        // Selected rows are added to the highlight set without clearing earlier highlights; with
        // no selection, the existing highlights are focused instead.
        int[] selectedViewRows = zonesTable.getSelectedRows();
        List<LegZone> itemsToFocus = new ArrayList<>();

        if (selectedViewRows.length > 0) {
            for (int viewRow : selectedViewRows) {
                int modelRow = zonesTable.convertRowIndexToModel(viewRow);
                LegZone zone = zonesTableModel.getZoneAt(modelRow);
                if (zone != null) {
                    highlightedZones.add(zone);
                    itemsToFocus.add(zone);
                }
            }
            // Redraws the checkbox column for the newly added highlights before publishing them to
            // the map.
            zonesTableModel.fireTableDataChanged();
            syncSelectionToMap();
        } else {
            itemsToFocus.addAll(highlightedZones);
        }

        if (itemsToFocus.isEmpty()) return;

        // Compute envelope of the zone shapes
        Envelope envelope = new Envelope();
        List<MStudioCoord> coords = new ArrayList<>();
        for (LegZone zone : itemsToFocus) {
            coords.add(zone.center());
            // The envelope spans each zone shape's bounding box, while the highlight animation
            // plays at the zone centers.
            Rectangle2D bounds = zone.shape().getBounds2D();
            envelope.expandToInclude(bounds.getMinX(), bounds.getMinY());
            envelope.expandToInclude(bounds.getMaxX(), bounds.getMaxY());
        }

        // isNull is true only when nothing was added.
        if (!envelope.isNull()) {
            networkPanel.zoomToMatsimEnvelope(envelope);
        }
        networkPanel.playPositionHighlight(coords);

        if (parentFrame != null) {
            // Deferred so the main frame comes to the front and the map gets focus after this
            // event is handled.
            SwingUtilities.invokeLater(() -> { parentFrame.toFront(); networkPanel.requestFocusInWindow(); });
        }
    }

    /**
     * Same pattern as showZonesOnMap, but the envelope covers only the centers of each flow's
     * origin and destination zones.
     */
    private void showFlowsOnMap() {
        int[] selectedViewRows = flowsTable.getSelectedRows();
        List<LegFlow> itemsToFocus = new ArrayList<>();

        if (selectedViewRows.length > 0) {
            for (int viewRow : selectedViewRows) {
                int modelRow = flowsTable.convertRowIndexToModel(viewRow);
                LegFlow flow = flowsTableModel.getFlowAt(modelRow);
                if (flow != null) {
                    highlightedFlows.add(flow);
                    itemsToFocus.add(flow);
                }
            }
            flowsTableModel.fireTableDataChanged();
            syncSelectionToMap();
        } else {
            itemsToFocus.addAll(highlightedFlows);
        }

        if (itemsToFocus.isEmpty()) return;

        Envelope envelope = new Envelope();
        List<MStudioCoord> coords = new ArrayList<>();
        for (LegFlow flow : itemsToFocus) {
            coords.add(flow.from().center());
            coords.add(flow.to().center());
            envelope.expandToInclude(flow.from().center().getX(), flow.from().center().getY());
            envelope.expandToInclude(flow.to().center().getX(), flow.to().center().getY());
        }
        if (!envelope.isNull()) {
            networkPanel.zoomToMatsimEnvelope(envelope);
        }
        networkPanel.playPositionHighlight(coords);

        if (parentFrame != null) {
            SwingUtilities.invokeLater(() -> { parentFrame.toFront(); networkPanel.requestFocusInWindow(); });
        }
    }

    /**
     * Same pattern for raw legs, with the envelope and highlight points taken from each leg's
     * start and end coordinates.
     */
    private void showRawLegsOnMap() {
        int[] selectedViewRows = rawLegsTable.getSelectedRows();
        List<SimpleLeg> itemsToFocus = new ArrayList<>();

        if (selectedViewRows.length > 0) {
            for (int viewRow : selectedViewRows) {
                int modelRow = rawLegsTable.convertRowIndexToModel(viewRow);
                SimpleLeg leg = rawLegsTableModel.getLegAt(modelRow);
                if (leg != null) {
                    highlightedRawLegs.add(leg);
                    itemsToFocus.add(leg);
                }
            }
            rawLegsTableModel.fireTableDataChanged();
            syncSelectionToMap();
        } else {
            itemsToFocus.addAll(highlightedRawLegs);
        }

        if (itemsToFocus.isEmpty()) return;

        Envelope envelope = new Envelope();
        List<MStudioCoord> coords = new ArrayList<>();
        for (SimpleLeg leg : itemsToFocus) {
            coords.add(leg.start());
            coords.add(leg.end());
            envelope.expandToInclude(leg.start().getX(), leg.start().getY());
            envelope.expandToInclude(leg.end().getX(), leg.end().getY());
        }
        if (!envelope.isNull()) {
            networkPanel.zoomToMatsimEnvelope(envelope);
        }
        networkPanel.playPositionHighlight(coords);

        if (parentFrame != null) {
            SwingUtilities.invokeLater(() -> { parentFrame.toFront(); networkPanel.requestFocusInWindow(); });
        }
    }

    // --- FILTERS ---

    private void updateZonesFilter() { updateFilter(zonesTable, zonesSorter, zonesTableModel, zoneColumnFilters); }
    /**
     * These three are called by the filter-field listeners and read the table, sorter, model and
     * filter-list fields at call time, so they follow model rebuilds.
     */
    private void updateFlowsFilter() { updateFilter(flowsTable, flowsSorter, flowsTableModel, flowColumnFilters); }
    private void updateRawLegsFilter() { updateFilter(rawLegsTable, rawLegsSorter, rawLegsTableModel, rawLegsColumnFilters); }

    /**
     * Combines one filter per non-blank text field using AND. Filter field i sits over view column
     * i and filters the model column shown there. With every field blank, the row filter is removed.
     */
    private void updateFilter(JTable table, TableRowSorter<?> sorter, AbstractTableModel model, List<JTextField> filters) {
        // Example: ab in view column 2 and >5 in view column 3 produce two filters, and a row is
        // kept only if it passes both.
        List<RowFilter<Object,Object>> rf = new ArrayList<>();
        for (int i = 0; i < filters.size(); i++) {
            String text = filters.get(i).getText();
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            // Field i sits over view column i; after the user drags columns, this maps it to the
            // model column actually shown there.
            int c = table.convertColumnIndexToModel(i);
            // The raw-legs ID column gets the comparison-or-substring filter here; other columns
            // use the shared builder, and a null result from it adds no filter for that field.
            if (model.getColumnClass(c) == RawLegSortWrapper.class) {
                rf.add(createIdColumnFilter(text, c));
            } else {
                RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, c, model.getColumnClass(c));
                if (columnFilter != null) {
                    rf.add(columnFilter);
                }
            }
        }
        // All fields blank leave the list empty, and null clears the sorter's row filter.
        sorter.setRowFilter(rf.isEmpty() ? null : RowFilter.andFilter(rf));
    }

    /**
     * Case-insensitive substring test on the cell's string form; a null cell is treated as empty
     * text, and the needle is trimmed.
     */
    private RowFilter<Object, Object> createContainsFilter(String text, int columnIndex) {
        final String needle = text.trim().toLowerCase();
        return new RowFilter<>() {
            @Override
            public boolean include(Entry<?, ?> entry) {
                return getFilterText(entry.getValue(columnIndex)).toLowerCase().contains(needle);
            }
        };
    }

    /**
     * Example: >100 keeps numeric IDs above 100; abc is no comparison, so it becomes a substring
     * match.
     */
    private RowFilter<Object, Object> createIdColumnFilter(String text, int columnIndex) {
        RowFilter<Object, Object> comparison = createComparisonFilter(text, columnIndex);
        return comparison != null ? comparison : createContainsFilter(text, columnIndex);
    }

    /**
     * Returns null, not a filter, for text that is not a comparison or range or whose number does
     * not parse; callers then fall back to another filter.
     */
    private RowFilter<Object, Object> createComparisonFilter(String text, int columnIndex) {
        text = text.trim();
        try {
            // Two-character operators are tested before their one-character forms; otherwise >=5
            // would be read as > followed by =5, fail to parse and give no comparison.
            if (text.startsWith(">=")) {
                double bound = Double.parseDouble(text.substring(2).trim());
                return new RowFilter<>() {
                    @Override
                    public boolean include(Entry<?, ?> entry) {
                        // getRawValue unwraps an ID cell to its parsed Double; cells that are not
                        // Numbers, such as text IDs, are excluded.
                        Object val = getRawValue(entry.getValue(columnIndex));
                        return val instanceof Number && ((Number) val).doubleValue() >= bound;
                    }
                };
            }
            if (text.startsWith("<=")) {
                double bound = Double.parseDouble(text.substring(2).trim());
                return new RowFilter<>() {
                    @Override
                    public boolean include(Entry<?, ?> entry) {
                        Object val = getRawValue(entry.getValue(columnIndex));
                        return val instanceof Number && ((Number) val).doubleValue() <= bound;
                    }
                };
            }
            if (text.startsWith(">")) {
                double bound = Double.parseDouble(text.substring(1).trim());
                return new RowFilter<>() {
                    @Override
                    public boolean include(Entry<?, ?> entry) {
                        Object val = getRawValue(entry.getValue(columnIndex));
                        return val instanceof Number && ((Number) val).doubleValue() > bound;
                    }
                };
            }
            if (text.startsWith("<")) {
                double bound = Double.parseDouble(text.substring(1).trim());
                return new RowFilter<>() {
                    @Override
                    public boolean include(Entry<?, ?> entry) {
                        Object val = getRawValue(entry.getValue(columnIndex));
                        return val instanceof Number && ((Number) val).doubleValue() < bound;
                    }
                };
            }
            // The dash search starts at index 1 so a leading minus belongs to the lower bound:
            // -5-10 splits into -5 and 10, while -5 alone has no dash after index 0 and returns
            // null.
            int dashIndex = text.indexOf("-", 1);
            if (dashIndex <= 0) {
                return null;
            }
            try {
                double min = Double.parseDouble(text.substring(0, dashIndex).trim());
                double max = Double.parseDouble(text.substring(dashIndex + 1).trim());
                // Written as !(min <= max) so an inverted range such as 10-5 and NaN bounds both
                // return null.
                if (!(min <= max)) {
                    return null;
                }
                return new RowFilter<>() {
                    @Override
                    public boolean include(Entry<?, ?> entry) {
                        Object val = getRawValue(entry.getValue(columnIndex));
                        // Both bounds are inclusive: 5-10 keeps 5, 7.5 and 10.
                        return val instanceof Number && ((Number) val).doubleValue() >= min && ((Number) val).doubleValue() <= max;
                    }
                };
            } catch (NumberFormatException ignored) {
                return null;
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Tries a comparison or range first, then an exact number, then a substring; e.g. 3 keeps
     * numeric cells equal to 3.0, and other cells only when their trimmed text equals 3 ignoring
     * case.
     */
    private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
        RowFilter<Object, Object> comparison = createComparisonFilter(text, columnIndex);
        if (comparison != null) return comparison;
        final String query = text.trim();
        try {
            final double exactValue = Double.parseDouble(query);
            return new RowFilter<>() {
                @Override
                public boolean include(Entry<?, ?> entry) {
                    Object cell = entry.getValue(columnIndex);
                    Object val = getRawValue(cell);
                    if (val instanceof Number) {
                        return ((Number) val).doubleValue() == exactValue;
                    }
                    return getFilterText(cell).trim().equalsIgnoreCase(query);
                }
            };
        } catch (NumberFormatException ignored) {
            return createContainsFilter(query, columnIndex);
        }
    }

    /**
     * ID cells give their parsed Double when the text is numeric, else their text; other cells
     * pass through unchanged.
     */
    private Object getRawValue(Object value) {
        if (value instanceof RawLegSortWrapper) return ((RawLegSortWrapper)value).getDisplayValue();
        return value;
    }
    private String getFilterText(Object value) {
        if (value == null) return "";
        return value.toString();
    }

    // ============================================================
    //  INNER CLASS: RAW LEGS MODEL (Dynamic Columns)
    // ============================================================
    class RawLegsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
        /**
         * The list from the layer's getFilteredLegs is held as given, so model row indices are
         * positions in it.
         */
        private final List<SimpleLeg> legs;
        private final String[] columnNames;
        private final Class<?>[] columnClasses;

        /**
         * True between beginBulkSelectionChange and endBulkSelectionChange; each setRowChecked
         * then skips its own map sync, and endBulkSelectionChange does one sync for the whole
         * batch.
         */
        private boolean inBulkSelectionChange = false;

        @Override public void beginBulkSelectionChange() { inBulkSelectionChange = true; }
        @Override public void endBulkSelectionChange() {
            inBulkSelectionChange = false;
            SwingUtilities.invokeLater(EditorDialogLegs.this::syncSelectionToMap);
        }

        /**
         * Column 0 is the checkbox, column 1 the ID wrapper over the first CSV field, and columns
         * 2 onward are typed by sampling; model column c reads CSV field c-1.
         */
        public RawLegsTableModel(List<SimpleLeg> legs, String[] headers) {
            this.legs = legs;
            // Dynamic column mode: Use headers if available, otherwise a single "Data" column
            this.columnNames = (headers != null && headers.length > 0)
                    ? headers
                    : new String[]{"Data"};

            // Example: headers id, mode and dist give four model columns: checkbox, id wrapper,
            // and inferred classes for mode and dist.
            this.columnClasses = new Class<?>[columnNames.length + 1];
            columnClasses[0] = Boolean.class;
            columnClasses[1] = RawLegSortWrapper.class;
            for (int col = 2; col < columnClasses.length; col++) {
                columnClasses[col] = inferColumnClass(legs, col - 1);
            }
        }

        // Samples up to 1000 non-empty values to avoid lag on large files.
        // Returns Long, Double, Boolean, or String so numeric columns sort numerically.
        private Class<?> inferColumnClass(List<SimpleLeg> legs, int dataIndex) {
            // All three candidate types start true and each non-blank value can only rule types
            // out; e.g. 1, 2, 2.5 ends Double, 1, 2 ends Long because Long is checked before
            // Double, and TRUE, false ends Boolean.
            boolean allLong = true;
            boolean allDouble = true;
            boolean allBoolean = true;
            boolean sawValue = false;
            int rowsChecked = 0;

            for (SimpleLeg leg : legs) {
                String[] data = leg.rawData();
                // Rows too short for this column and blank values are not counted toward the
                // sample.
                if (dataIndex >= data.length) continue;
                String val = data[dataIndex];
                if (val == null) continue;
                val = val.trim();
                if (val.isEmpty()) continue;

                sawValue = true;
                rowsChecked++;

                if (allLong) {
                    try { Long.parseLong(val); } catch (NumberFormatException e) { allLong = false; }
                }
                if (allDouble) {
                    try { Double.parseDouble(val); } catch (NumberFormatException e) { allDouble = false; }
                }
                if (allBoolean) {
                    if (!val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("false")) allBoolean = false;
                }

                // Stops as soon as no type is left, or after 1000 counted values.
                if ((allLong || allDouble || allBoolean) == false) break;
                if (rowsChecked >= 1000) break;
            }

            // A column with no non-blank value is shown as text.
            if (!sawValue) return String.class;
            if (allBoolean) return Boolean.class;
            if (allLong) return Long.class;
            if (allDouble) return Double.class;
            return String.class;
        }

        /**
         * The checkbox shows membership in the shared highlight set.
         */
        @Override public boolean isRowChecked(int modelRow) { return highlightedRawLegs.contains(legs.get(modelRow)); }
        @Override public void setRowChecked(int modelRow, boolean checked) {
            SimpleLeg l = legs.get(modelRow);
            if (checked) highlightedRawLegs.add(l);
            else highlightedRawLegs.remove(l);
            if (!inBulkSelectionChange) {
                SwingUtilities.invokeLater(EditorDialogLegs.this::syncSelectionToMap);
            }
        }

        public SimpleLeg getLegAt(int row) { return legs.get(row); }
        @Override public int getRowCount() { return legs.size(); }
        /**
         * One more than the header count, for the checkbox column.
         */
        @Override public int getColumnCount() { return columnNames.length + 1; }
        @Override public String getColumnName(int col) {
            if (col == 0) return "";
            return columnNames[col - 1];
        }

        @Override
        public Class<?> getColumnClass(int col) {
            return columnClasses[col];
        }

        /**
         * Blank or missing fields show as null, except in the ID column; a value that fails to
         * parse as the inferred type, possible for rows past the 1000-value sample, also shows as
         * null.
         */
        @Override
        public Object getValueAt(int row, int col) {
            if (col == 0) return isRowChecked(row);

            SimpleLeg l = legs.get(row);
            String[] data = l.rawData();
            // col-1 is the index in the data array
            String strVal = (col - 1 < data.length) ? data[col - 1] : "";

            // Built for every row, even when the field is empty; the wrapper turns null text into
            // an empty string.
            if (col == 1) return new RawLegSortWrapper(l, strVal); // First data column

            if (strVal == null || strVal.trim().isEmpty()) return null;

            Class<?> expectedClass = columnClasses[col];
            if (expectedClass == Long.class) {
                try { return Long.parseLong(strVal.trim()); } catch (Exception e) { return null; }
            }
            if (expectedClass == Double.class) {
                try { return Double.parseDouble(strVal.trim()); } catch (Exception e) { return null; }
            }
            if (expectedClass == Boolean.class) {
                // Boolean.parseBoolean gives false for anything but true in any letter case.
                return Boolean.parseBoolean(strVal.trim());
            }
            return strVal;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        /**
         * Only the checkbox column is written, and aValue must be a Boolean for the cast.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                setRowChecked(rowIndex, (Boolean) aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }
    }

    // Wrapper for sorting the first raw-leg column properly (Numeric vs Alpha)
    private static class RawLegSortWrapper implements Comparable<RawLegSortWrapper> {
        private final SimpleLeg leg;
        private final String text;
        private final Double numeric;

        /**
         * Parses the trimmed text once up front, so compareTo does not parse on each comparison;
         * numeric stays null for blank or non-numeric text.
         */
        public RawLegSortWrapper(SimpleLeg leg, String text) {
            this.leg = leg;
            this.text = text == null ? "" : text;
            Double parsed = null;
            String trimmed = this.text.trim();
            if (!trimmed.isEmpty()) {
                try { parsed = Double.valueOf(trimmed); } catch (NumberFormatException ignored) {}
            }
            this.numeric = parsed;
        }

        public SimpleLeg getLeg() { return leg; }
        /**
         * Used by the numeric row filters: a Double for numeric IDs, otherwise the raw text.
         */
        public Object getDisplayValue() { return numeric != null ? numeric : text; }
        @Override public String toString() { return text; }

        /**
         * Numbers sort before text and by value; text compares case-insensitively. Example
         * ascending: 9, 10, abc, Bcd.
         */
        @Override
        public int compareTo(RawLegSortWrapper o) {
            if (numeric != null && o.numeric != null) return Double.compare(numeric, o.numeric);
            if (numeric != null) return -1; // Numbers first
            if (o.numeric != null) return 1;
            return text.compareToIgnoreCase(o.text);
        }
    }

    // ============================================================
    //  INNER CLASS: ZONES MODEL (Formatted Headers)
    // ============================================================
    class ZonesTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
        /**
         * Replaced only by setZones; callers pass a fresh copy of the layer's zones.
         */
        private List<LegZone> zones;
        private final QuavaRioPanel panel;
        private final List<String> sortedGroupKeys;
        private final List<String> columnNames;

        /**
         * Fixed column count, checkbox included, passed to setupColumnFormatMenu; the headers
         * themselves come from columnNames.
         */
        public static final String[] BASE_COLUMN_NAMES = {"", "ID", "X", "Y", "Total In", "Total Out"};

        private boolean inBulkSelectionChange = false;
        @Override public void beginBulkSelectionChange() { inBulkSelectionChange = true; }
        @Override public void endBulkSelectionChange() {
            inBulkSelectionChange = false;
            SwingUtilities.invokeLater(EditorDialogLegs.this::syncSelectionToMap);
        }

        /**
         * Group keys are read from the current manager once, sorted, and each key except all adds
         * an In and an Out column; all is then removed from sortedGroupKeys so positions line up
         * with those columns. Example: keys all, car, bike give In (bike), Out (bike), In (car),
         * Out (car).
         */
        public ZonesTableModel(List<LegZone> zones, QuavaRioPanel panel) {
            this.zones = zones;
            this.panel = panel;
            Set<String> activeKeys = manager.getActiveGroupKeys();
            this.sortedGroupKeys = new ArrayList<>(activeKeys);
            Collections.sort(sortedGroupKeys);

            this.columnNames = new ArrayList<>();
            columnNames.add("ID");
            columnNames.add("X");
            columnNames.add("Y");
            columnNames.add("Total In");
            columnNames.add("Total Out");

            if (!sortedGroupKeys.isEmpty()) {
                if (sortedGroupKeys.size() == 1 && sortedGroupKeys.contains("all")) {
                    // Single "all" group produces no extra columns
                } else {
                    for (String key : sortedGroupKeys) {
                        if (key.equals("all")) continue;
                        columnNames.add("In (" + key + ")");
                        columnNames.add("Out (" + key + ")");
                    }
                }
            }
            sortedGroupKeys.remove("all");
        }

        @Override public boolean isRowChecked(int modelRow) { return highlightedZones.contains(zones.get(modelRow)); }
        @Override public void setRowChecked(int modelRow, boolean checked) {
            LegZone z = zones.get(modelRow);
            if(checked) highlightedZones.add(z); else highlightedZones.remove(z);
            if (!inBulkSelectionChange) {
                SwingUtilities.invokeLater(EditorDialogLegs.this::syncSelectionToMap);
            }
        }

        /**
         * Swaps the rows only; the columns stay those built from the group keys at construction.
         */
        public void setZones(List<LegZone> z) { this.zones = z; fireTableDataChanged(); }
        public LegZone getZoneAt(int row) { return zones.get(row); }
        @Override public int getRowCount() { return zones.size(); }
        @Override public int getColumnCount() { return columnNames.size() + 1; }

        @Override
        public String getColumnName(int col) {
            if (col == 0) return "";
            return columnNames.get(col - 1);
        }

        /**
         * Every column from 4 on, totals and per-group counts alike, is declared Integer for
         * sorting and filtering.
         */
        @Override
        public Class<?> getColumnClass(int col) {
            if (col == 0) return Boolean.class;
            if (col == 1) return String.class; // ID
            if (col == 2 || col == 3) return Double.class; // X, Y
            return Integer.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) return isRowChecked(rowIndex);

            LegZone z = zones.get(rowIndex);
            // Offset by 1 because of checkbox column
            if (columnIndex == 1) return z.id();
            if (columnIndex == 2) return z.center().getX();
            if (columnIndex == 3) return z.center().getY();

            // Totals come from the current manager's getActiveCount over the zone's incoming and
            // outgoing count maps.
            if (columnIndex == 4) return manager.getActiveCount(z.incoming());
            if (columnIndex == 5) return manager.getActiveCount(z.outgoing());

            // Dynamic columns alternate In and Out per key: model column 6 is In for key 0, 7 Out
            // for key 0, 9 Out for key 1; a group missing from the zone's map shows 0, and columns
            // past the keys give null.
            int dynamicIndex = columnIndex - 6;
            int keyIndex = dynamicIndex / 2;
            boolean isIncoming = (dynamicIndex % 2 == 0);

            if (keyIndex < sortedGroupKeys.size()) {
                String key = sortedGroupKeys.get(keyIndex);
                if (isIncoming) return z.incoming().getOrDefault(key, 0);
                else return z.outgoing().getOrDefault(key, 0);
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                setRowChecked(rowIndex, (Boolean) aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }
    }

    // ============================================================
    //  INNER CLASS: FLOWS MODEL (Formatted Headers)
    // ============================================================
    class FlowsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
        /**
         * Same role as in the zones model; replaced only by setFlows.
         */
        private List<LegFlow> flows;
        private final QuavaRioPanel panel;
        private final List<String> sortedGroupKeys;
        private final List<String> columnNames;

        /**
         * Fixed column count of 4, checkbox included, passed to setupColumnFormatMenu.
         */
        public static final String[] BASE_COLUMN_NAMES = {"", "From Zone", "To Zone", "Total Count"};

        private boolean inBulkSelectionChange = false;
        @Override public void beginBulkSelectionChange() { inBulkSelectionChange = true; }
        @Override public void endBulkSelectionChange() {
            inBulkSelectionChange = false;
            SwingUtilities.invokeLater(EditorDialogLegs.this::syncSelectionToMap);
        }

        /**
         * Adds one Count (key) column per sorted group key except all, which is then removed so
         * model column 4 + i reads key i; e.g. keys bike and car give Count (bike) at 4 and Count
         * (car) at 5.
         */
        public FlowsTableModel(List<LegFlow> flows, QuavaRioPanel panel) {
            this.flows = flows;
            this.panel = panel;
            Set<String> activeKeys = manager.getActiveGroupKeys();
            this.sortedGroupKeys = new ArrayList<>(activeKeys);
            Collections.sort(sortedGroupKeys);

            this.columnNames = new ArrayList<>();
            columnNames.add("From Zone");
            columnNames.add("To Zone");
            columnNames.add("Total Count");

            if (!sortedGroupKeys.isEmpty()) {
                if (sortedGroupKeys.size() == 1 && sortedGroupKeys.contains("all")) {
                    // Single "all" group produces no extra columns
                } else {
                    for (String key : sortedGroupKeys) {
                        if (key.equals("all")) continue;
                        columnNames.add("Count (" + key + ")");
                    }
                }
            }
            sortedGroupKeys.remove("all");
        }

        @Override public boolean isRowChecked(int modelRow) { return highlightedFlows.contains(flows.get(modelRow)); }
        @Override public void setRowChecked(int modelRow, boolean checked) {
            LegFlow f = flows.get(modelRow);
            if(checked) highlightedFlows.add(f); else highlightedFlows.remove(f);
            if (!inBulkSelectionChange) {
                SwingUtilities.invokeLater(EditorDialogLegs.this::syncSelectionToMap);
            }
        }

        public void setFlows(List<LegFlow> f) { this.flows = f; fireTableDataChanged(); }
        public LegFlow getFlowAt(int row) { return flows.get(row); }
        @Override public int getRowCount() { return flows.size(); }
        @Override public int getColumnCount() { return columnNames.size() + 1; }

        @Override
        public String getColumnName(int col) {
            if (col == 0) return "";
            return columnNames.get(col - 1);
        }

        /**
         * From Zone is a wrapper so it sorts by the origin id; To Zone is plain text.
         */
        @Override
        public Class<?> getColumnClass(int col) {
            if (col == 0) return Boolean.class;
            if (col == 1) return FlowSortWrapper.class;
            if (col == 2) return String.class; // To Zone
            return Integer.class;
        }

        /**
         * The From Zone cell is a new wrapper on each call, and Total Count comes from the current
         * manager's getActiveCount over the flow's counts.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) return isRowChecked(rowIndex);

            LegFlow f = flows.get(rowIndex);
            if (columnIndex == 1) return new FlowSortWrapper(f);
            if (columnIndex == 2) return f.to().id();
            if (columnIndex == 3) return manager.getActiveCount(f.counts());

            int keyIndex = columnIndex - 4;
            if (keyIndex < sortedGroupKeys.size()) {
                String key = sortedGroupKeys.get(keyIndex);
                return f.counts().getOrDefault(key, 0);
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                setRowChecked(rowIndex, (Boolean) aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }
    }

    /**
     * Orders flows by origin zone id with case-sensitive String comparison and shows that id in
     * the cell; e.g. Z10 sorts before Z2 because comparison goes character by character.
     */
    private static class FlowSortWrapper implements Comparable<FlowSortWrapper> {
        private final LegFlow flow;
        public FlowSortWrapper(LegFlow flow) { this.flow = flow; }
        public LegFlow getFlow() { return flow; }
        @Override public String toString() { return flow.from().id(); }
        @Override public int compareTo(FlowSortWrapper o) { return this.toString().compareTo(o.toString()); }
    }
}
