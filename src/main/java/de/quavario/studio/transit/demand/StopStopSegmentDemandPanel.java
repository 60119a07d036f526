/*
 * Shows passenger load on each directed pair of consecutive stops, built from analysed transit
 * events. initData walks every run's load profile and stores one Contribution of line, route and
 * load for each pair whose load is positive. The top table sums those contributions per pair. The
 * bottom table breaks the topmost selected row down by line and route through two cascading combo
 * boxes. The pinnedSegments set is shared by the checkbox column, the map selection (read by
 * updateSelectionFromMap, written by syncPinnedSegmentsToMap and showOnMap) and the toolbar
 * actions. Loads are stored unscaled and multiplied by scaleMultiplier only when shown.
 */
package de.quavario.studio.transit.demand;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

/**
 * A panel to display passenger demand on direct stop-to-stop segments.
 */
public class StopStopSegmentDemandPanel extends JPanel {
    // --- Component Fields ---
    private final TransitManager transitManager;
    private final QuavaRioPanel networkPanel;
    private JTable segmentTable;
    private SegmentTableModel segmentTableModel;
    private TableRowSorter<SegmentTableModel> segmentSorter;
    private JTable resultsTable;
    private DefaultTableModel resultsTableModel;
    private JComboBox<String> stopLabelComboBox;
    private JComboBox<Object> lineComboBox;
    private JComboBox<Object> routeComboBox;
    private JLabel totalPaxLabel;
    private JLabel summaryLabel;

    // Only stops that are the very instances of this panel's schedule count
    private boolean belongsToThisSchedule(PtStopFacility stop) {
        if (stop == null || transitManager == null || transitManager.getTransitSchedule() == null) return false;
        return transitManager.getTransitSchedule().getFacilities().get(stop.getId()) == stop;
    }

    // --- Backend Data ---
    private final Map<StopPair, List<Contribution>> segmentContributions = new HashMap<>();
    /**
     * getStopLabel matches the first two stop-label choices; it reads any other item in that combo
     * box as a stop facility attribute key.
     */
    private static final String X_AXIS_ID = "Stop ID";
    private static final String X_AXIS_NAME = "Stop Name";
    /**
     * These strings sit in the line and route combo boxes next to PtLine and PtRoute objects,
     * which is why those boxes hold Object; updateResultsTable treats an equal string as no
     * filter.
     */
    private static final String ALL_LINES = "All Lines";
    private static final String ALL_ROUTES = "All Routes";

    /**
     * Applied only for display, with each product rounded: at the default 10.0 a raw load of 37
     * shows as 370, and at 2.5 a raw 3 becomes 7.5 and rounds to 8.
     */
    private double scaleMultiplier = 10.0;
    /**
     * Directed stop pairs whose checkbox is ticked; the checkbox column reads and writes this set
     * directly, and the constructor, map selection and showOnMap also change it.
     */
    public final Set<StopPair> pinnedSegments = new HashSet<>();

    /**
     * Rescales only the display, since the model keeps raw loads: firing a data change reformats
     * column 3, the label is rebuilt from the rescaled total (raw 123 at scale 10 reads 1,230),
     * and the bottom table is recomputed. Before initUI has run, or when no events were analysed,
     * the model is null and nothing is refreshed.
     */
    public void setScaleMultiplier(double scale) {
        this.scaleMultiplier = scale;
        if (segmentTableModel != null) {
            segmentTableModel.fireTableDataChanged();
            totalPaxLabel.setText(String.format("Total unfiltered passenger load across all %d segments: %,d", segmentTableModel.getRowCount(), segmentTableModel.getTotalPax()));
            updateResultsTable();
        }
    }

    // --- Constructors ---
    public StopStopSegmentDemandPanel(TransitManager transitManager, QuavaRioPanel networkPanel) {
        // Takes the events from the network panel's events manager; if that is null, the main
        // constructor shows only a message.
        this(transitManager, networkPanel, networkPanel.getEventsManager());
    }

    public StopStopSegmentDemandPanel(TransitManager transitManager, QuavaRioPanel networkPanel, EventsProcessing events) {
        super(new BorderLayout());
        this.transitManager = transitManager;
        this.networkPanel = networkPanel;

        // Without analysed transit events, only a message label is added and initUI never runs, so
        // every table, combo box and label field stays null. setScaleMultiplier guards the segment
        // model and only calls updateResultsTable when it exists.
        if (events == null || !events.isPublicTransitAnalyzed()) {
            add(new JLabel("No events data loaded or Public Transit analysis not executed.", JLabel.CENTER), BorderLayout.CENTER);
            return;
        }

        // Data must exist before the pinning step below, which scans the segment keys, and before
        // initUI, whose table model is filled from them.
        initData(events);

        // --- INITIAL SELECTION MAPPING ---
        try {
            // Initial pinning takes a segment if both ends are selected on the map and only
            // accepts stops of this schedule, like updateSelectionFromMap.
            if (networkPanel.getSelectionModel() != null && networkPanel.getSelectionModel().getSelectedStopFacilities() != null) {
                // A pair is pinned when both of its ids are in the selected stop set, so selecting
                // A, B and C pins A->B, B->A and C->A alike if those segments carry load; a single
                // selected stop pins nothing.
                Set<Id<PtStopFacility>> mapStops = networkPanel.getSelectionModel().getSelectedStopFacilities()
                        .stream().filter(this::belongsToThisSchedule).map(PtStopFacility::getId).collect(Collectors.toSet());
                for (StopPair pair : segmentContributions.keySet()) {
                    if (mapStops.contains(pair.from()) && mapStops.contains(pair.to())) {
                        pinnedSegments.add(pair); // Only the data here; the UI is built afterwards
                    }
                }
            }
        } catch (Exception ignored) {}
        // ---------------------------------

        initUI();
    }

    // --- Map to table sync ---
    public void updateSelectionFromMap() {
        // Set only when the pin set differs, so repeated map events with the same selection leave
        // the table, its sort and its row selection untouched.
        boolean changed = false;
        try {
            if (networkPanel.getSelectionModel() != null && networkPanel.getSelectionModel().getSelectedStopFacilities() != null) {
                // Map selection replaces the pins entirely. Only a different pin set counts as a
                // change, so deselecting everything on the map also refreshes the table.
                Set<Id<PtStopFacility>> mapStops = networkPanel.getSelectionModel().getSelectedStopFacilities()
                        .stream()
                        .filter(this::belongsToThisSchedule)
                        .map(PtStopFacility::getId)
                        .collect(Collectors.toSet());

                Set<StopPair> newPins = new HashSet<>();
                for (StopPair pair : segmentContributions.keySet()) {
                    if (mapStops.contains(pair.from()) && mapStops.contains(pair.to())) {
                        newPins.add(pair);
                    }
                }
                // Set equality works because StopPair is a record whose equals compares both ids
                // in order.
                if (!newPins.equals(pinnedSegments)) {
                    pinnedSegments.clear();
                    pinnedSegments.addAll(newPins);
                    changed = true;
                    // Clear the table's row selection to match the map
                    if (segmentTable != null) segmentTable.clearSelection();
                }
            }
        } catch (Exception ignored) {}

        // Only trigger GUI updates if something actually changed, and do it ONCE
        if (changed && segmentTableModel != null) {
            // Redraws every checkbox from the replaced pin set before sorting, since column 0 is
            // computed from pinnedSegments on each read.
            segmentTableModel.fireTableDataChanged();

            // Sort pinned rows to the top and select them
            if (segmentSorter != null) segmentSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));

            // Rows are visited in view order after the sort, so each view index is converted to a
            // model row. Each added interval fires the table's selection listener, and the bottom
            // table follows the topmost selected row.
            if (segmentTable != null) {
                for (int i = 0; i < segmentTable.getRowCount(); i++) {
                    int modelRow = segmentTable.convertRowIndexToModel(i);
                    StopPair pair = segmentTableModel.getSegmentAt(modelRow);
                    if (pair != null && pinnedSegments.contains(pair)) {
                        segmentTable.addRowSelectionInterval(i, i);
                    }
                }
            }
        }
    }

    private void initUI() {
        // HTML content lets the long note wrap onto three lines inside one label.
        JLabel infoLabel = new JLabel("<html>Info: The demand shown here only accounts for transit lines serving the two selected stops with a direct connection.<br>"
                + "For total demand on a segment use the passenger/volume link analysis.<br>"
                + "Alternatively, switch to the transit line demand panel and aggregate the segment loads across all relevant transit routes.</html>");
        infoLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        infoLabel.setFont(infoLabel.getFont().deriveFont(Font.ITALIC));
        add(infoLabel, BorderLayout.NORTH);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // Extra height is shared evenly between the segment table and the results table.
        splitPane.setResizeWeight(0.5);

        // --- Top Panel: Segment Table ---
        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel topNorthPanel = new JPanel(new BorderLayout());

        totalPaxLabel = new JLabel();
        totalPaxLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        topNorthPanel.add(totalPaxLabel, BorderLayout.NORTH);

        // The model starts empty; populateSegmentTable fills it at the end of initUI, after the
        // stop label box holds an item that getValueAt can read.
        segmentTableModel = new SegmentTableModel();
        segmentTable = new JTable(segmentTableModel);

        // SETUP SORTER
        segmentSorter = new TableRowSorter<>(segmentTableModel);
        segmentTable.setRowSorter(segmentSorter);

        segmentTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // With cell selection on, getSelectedRows still reports every row that holds a selected
        // cell, which the toolbar actions rely on.
        segmentTable.setCellSelectionEnabled(true);

        // Checkbox header for the pin column
        MStudioTableUtils.applyPinHeaderRenderer(segmentTable, 0, "Pinned");

        // Column format menu
        MStudioTableUtils.setupColumnFormatMenu(segmentTable, SegmentTableModel.BASE_COLUMN_NAMES.length);

        // Selection renderers
        MStudioTableUtils.applySelectionRenderers(segmentTable);
        MStudioTableUtils.setupSelectionClearOnEscape(segmentTable);

        // Checkboxes toggle on a single click
        MStudioTableUtils.setupImmediateCheckboxEdit(segmentTable);

        // On initial load, sort pins from a prior map selection to the top and select them
        if (!pinnedSegments.isEmpty()) {
            // Column 0 is Boolean, and Boolean orders false before true, so descending puts pinned
            // rows first. The key stays on the sorter, so it also orders the rows that
            // populateSegmentTable adds later.
            segmentSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
            for (int i = 0; i < segmentTable.getRowCount(); i++) {
                int modelRow = segmentTable.convertRowIndexToModel(i);
                StopPair pair = segmentTableModel.getSegmentAt(modelRow);
                if (pair != null && pinnedSegments.contains(pair)) {
                    segmentTable.addRowSelectionInterval(i, i);
                }
            }
        }

        JPopupMenu menu = new JPopupMenu();
        MStudioTableUtils.addStandardContextMenuItems(menu, segmentTable);
        segmentTable.setComponentPopupMenu(menu);

        // --- Toolbar and Export CSV ---
        JToolBar tableToolbar = new JToolBar();
        tableToolbar.setFloatable(false);
        // Exports the segment table through its view, so the sorter's order and any row filter
        // decide which rows are written and in what order.
        tableToolbar.add(createCsvExportButton(segmentTable, StopStopSegmentDemandPanel.this));

        JButton btnShowInEditor = new ButtonUtils().createActionButtonWithIcon("Show Stops in Transit Editor", "add_stop.svg", 24);
        btnShowInEditor.addActionListener(e -> showInTransitEditor());
        tableToolbar.add(btnShowInEditor);

        JButton btnShowOnMap = new ButtonUtils().createActionButtonWithIcon("Show Stops on Map", "show_on_map.svg", 24);
        btnShowOnMap.addActionListener(e -> showOnMap());
        tableToolbar.add(btnShowOnMap);

        // "Select pinned" button
        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, segmentTable);
        tableToolbar.add(selectPinnedButton);

        topNorthPanel.add(tableToolbar, BorderLayout.SOUTH);
        topPanel.add(topNorthPanel, BorderLayout.NORTH);

        // Column header filter logic
        JPanel headerStack = new JPanel(new BorderLayout());
        TableColumnFilterHeader filterHeader = new TableColumnFilterHeader(segmentTable, segmentSorter);
        segmentTable.putClientProperty("filterPanel", filterHeader);
        headerStack.add(filterHeader, BorderLayout.SOUTH);

        JScrollPane segmentScrollPane = new JScrollPane(segmentTable);
        // JTable installs its own header as the scroll pane's column header when it becomes
        // displayable. The header is therefore moved into the stacked panel only once the pane is
        // showing, and through invokeLater after that installation, which keeps the filter row
        // beneath the normal header. This runs again each time the pane is shown.
        segmentScrollPane.addHierarchyListener(he -> {
            if ((he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && segmentScrollPane.isShowing()) {
                SwingUtilities.invokeLater(() -> {
                    headerStack.add(segmentTable.getTableHeader(), BorderLayout.CENTER);
                    segmentScrollPane.setColumnHeaderView(headerStack);
                });
            }
        });

        topPanel.add(segmentScrollPane, BorderLayout.CENTER);
        splitPane.setTopComponent(topPanel);

        // --- Bottom Panel: Results Table ---
        JPanel bottomPanel = new JPanel(new BorderLayout());
        // Read-only model; updateResultsTable clears and rebuilds its rows on every selection or
        // filter change.
        resultsTableModel = new DefaultTableModel(new Object[]{"Line", "Route", "Passenger Load"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        resultsTable = new JTable(resultsTableModel);
        // Clicking a header only reorders the view; rows are always added in line, then route id
        // order.
        resultsTable.setAutoCreateRowSorter(true);

        JPanel controlPanel = new JPanel(new BorderLayout());
        JPanel leftControls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel rightControls = new JPanel(new FlowLayout(FlowLayout.LEFT));

        lineComboBox = new JComboBox<>();
        routeComboBox = new JComboBox<>();
        stopLabelComboBox = new JComboBox<>();

        leftControls.add(new JLabel("Line:"));
        leftControls.add(lineComboBox);
        leftControls.add(new JLabel("Route:"));
        leftControls.add(routeComboBox);

        rightControls.add(new JLabel("Stop Label:"));
        rightControls.add(stopLabelComboBox);
        // Exports the results table, whose three column names are all non-empty, so every column
        // is written.
        rightControls.add(createCsvExportButton(resultsTable, StopStopSegmentDemandPanel.this));

        controlPanel.add(leftControls, BorderLayout.WEST);
        controlPanel.add(rightControls, BorderLayout.EAST);

        // Results table formatting
        MStudioTableUtils.setupColumnFormatMenu(resultsTable, resultsTable.getColumnCount());

        bottomPanel.add(controlPanel, BorderLayout.NORTH);
        bottomPanel.add(new JScrollPane(resultsTable), BorderLayout.CENTER);

        // A single space keeps the label's height while there is no total to show.
        summaryLabel = new JLabel(" ", SwingConstants.RIGHT);
        summaryLabel.setFont(getFont().deriveFont(Font.BOLD));
        summaryLabel.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        bottomPanel.add(summaryLabel, BorderLayout.SOUTH);

        splitPane.setBottomComponent(bottomPanel);
        add(splitPane, BorderLayout.CENTER);

        // setupControls fills the stop label box before any listener exists, so adding its first
        // item, which selects it, does not trigger a repopulate. The one explicit populate below
        // then runs with a label already chosen.
        setupControls();
        addListeners();
        populateSegmentTable();
    }

    /**
     * Combines the stops of all pinned segments with those of the rows selected in the table, so a
     * segment counts whether it is ticked or only highlighted; shared stops collapse in the id
     * set.
     */
    private void showInTransitEditor() {
        Set<Id<PtStopFacility>> stopIds = new HashSet<>();
        for (StopPair p : pinnedSegments) { stopIds.add(p.from()); stopIds.add(p.to()); }
        for (int r : segmentTable.getSelectedRows()) {
            StopPair p = segmentTableModel.getSegmentAt(segmentTable.convertRowIndexToModel(r));
            stopIds.add(p.from()); stopIds.add(p.to());
        }

        List<PtStopFacility> selectedStops = new ArrayList<>();
        for (Id<PtStopFacility> sId : stopIds) {
            // Ids are resolved against the current schedule, and ids without a facility are
            // dropped before the empty check.
            PtStopFacility s = transitManager.getTransitSchedule().getFacilities().get(sId);
            if (s != null) selectedStops.add(s);
        }

        if (selectedStops.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select or pin segments first.");
            return;
        }
        // Without an application reference the action ends with no message; the editor receives
        // the stops and an empty second list.
        if (networkPanel.getAppReference() != null) {
            networkPanel.getAppReference().showTransitEditorDialog(selectedStops, new ArrayList<>(), transitManager);
        }
    }

    /**
     * The map selection receives the stops of all pins plus those of the selected rows, but the
     * zoom targets only the selected rows when there are any, and the pins otherwise. Selected
     * rows are also added to pinnedSegments. Example: pin A->B plus selected row C->D selects A,
     * B, C and D, zooms to C and D, and leaves C->D pinned.
     */
    private void showOnMap() {
        Set<Id<PtStopFacility>> stopIdsToSelect = new HashSet<>();
        Set<Id<PtStopFacility>> stopIdsToZoom = new HashSet<>();

        int[] selectedRows = segmentTable.getSelectedRows();
        boolean hasBlueSelection = selectedRows.length > 0;

        for (StopPair p : pinnedSegments) {
            stopIdsToSelect.add(p.from());
            stopIdsToSelect.add(p.to());
            // ONLY zoom to pins if no blue selection is active
            if (!hasBlueSelection) {
                stopIdsToZoom.add(p.from());
                stopIdsToZoom.add(p.to());
            }
        }

        // If a blue selection exists, ONLY zoom to that blue selection
        if (hasBlueSelection) {
            for (int r : selectedRows) {
                StopPair p = segmentTableModel.getSegmentAt(segmentTable.convertRowIndexToModel(r));
                if (p != null) {
                    stopIdsToSelect.add(p.from());
                    stopIdsToSelect.add(p.to());
                    stopIdsToZoom.add(p.from());
                    stopIdsToZoom.add(p.to());
                    pinnedSegments.add(p);
                }
            }
        }

        List<PtStopFacility> stopsToSelect = new ArrayList<>();
        for (Id<PtStopFacility> sId : stopIdsToSelect) {
            PtStopFacility s = transitManager.getTransitSchedule().getFacilities().get(sId);
            if (s != null) stopsToSelect.add(s);
        }

        if (stopsToSelect.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select or pin segments first.");
            return;
        }

        // Refresh the table so newly pinned rows show their checkbox
        if (segmentTableModel != null) segmentTableModel.fireTableDataChanged();

        // 1. Tell the Map Renderer to paint the targets
        networkPanel.getSelectionModel().clearSelection();
        // The map selection is replaced, not extended, and listeners are notified once after all
        // stops are added.
        for (PtStopFacility s : stopsToSelect) {
            networkPanel.getSelectionModel().addStopFacilityToSelection(s);
        }
        networkPanel.getSelectionModel().notifyListener();

        // 2. Focus calculation
        Envelope env = new Envelope();
        List<MStudioCoord> coords = new ArrayList<>(); // Collected for the highlight pulse
        // Only zoom targets that still exist and have coordinates widen the envelope and join the
        // highlight list.
        for (Id<PtStopFacility> sId : stopIdsToZoom) {
            PtStopFacility s = transitManager.getTransitSchedule().getFacilities().get(sId);
            if (s != null && s.getCoord() != null) {
                env.expandToInclude(s.getCoord().getX(), s.getCoord().getY());
                coords.add(s.getCoord());
            }
        }

        // 3. Zoom and highlight
        if (!env.isNull()) {
            // A single stop, or several at the same point, gives a zero-size envelope;
            // expandBy(500) widens it by 500 units on every side, giving a 1000 by 1000 box to
            // zoom to.
            if (env.getWidth() == 0 && env.getHeight() == 0) env.expandBy(500);
            networkPanel.zoomToMatsimEnvelope(env);

            networkPanel.playPositionHighlight(coords);
        }

        networkPanel.repaint();

        java.awt.Window mapWindow = SwingUtilities.getWindowAncestor(networkPanel);
        // Raises the window that holds the map, which may differ from this panel's window.
        if (mapWindow != null) { mapWindow.toFront(); mapWindow.requestFocus(); }
    }

    /**
     * Returns a button that writes the given table's header and rows through its view, so column
     * order, sorting and filtering match the screen. Columns with an empty name, such as the pin
     * column, are left out.
     */
    private JButton createCsvExportButton(JTable table, Component parent) {
        JButton exportButton = new ButtonUtils().createActionButtonWithIcon(
                "Export to a semicolon-separated CSV file",
                "export_files.svg",
                24);
        exportButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Specify a file to save the CSV export");
            fileChooser.setFileFilter(new FileNameExtensionFilter("CSV Files", "csv"));
            int userSelection = fileChooser.showSaveDialog(parent);
            if (userSelection == JFileChooser.APPROVE_OPTION) {
                File fileToSave = fileChooser.getSelectedFile();
                // The extension check ignores case, so report.CSV is kept as is while report
                // becomes report.csv.
                if (!fileToSave.getPath().toLowerCase().endsWith(".csv")) {
                    fileToSave = new File(fileToSave.getPath() + ".csv");
                }
                try (FileWriter fw = new FileWriter(fileToSave)) {
                    List<Integer> validCols = new ArrayList<>();
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        if (!table.getColumnName(i).isEmpty()) validCols.add(i);
                    }
                    for (int i = 0; i < validCols.size(); i++) {
                        fw.write(table.getColumnName(validCols.get(i)) + (i < validCols.size() - 1 ? ";" : ""));
                    }
                    fw.write("\n");
                    for (int i = 0; i < table.getRowCount(); i++) {
                        for (int j = 0; j < validCols.size(); j++) {
                            Object value = table.getValueAt(i, validCols.get(j));
                            String valueStr = (value == null) ? "" : value.toString();
                            // Fields containing the separator or a quote are wrapped in quotes
                            // with inner quotes doubled: a"b;c is written as "a""b;c".
                            if (valueStr.contains(";") || valueStr.contains("\"")) {
                                valueStr = "\"" + valueStr.replace("\"", "\"\"") + "\"";
                            }
                            fw.write(valueStr + (j < validCols.size() - 1 ? ";" : ""));
                        }
                        fw.write("\n");
                    }
                    JOptionPane.showMessageDialog(parent, "Table data successfully exported.", "Export Successful", JOptionPane.INFORMATION_MESSAGE);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(parent, "Error exporting data: " + ex.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            }
        });
        return exportButton;
    }

    private void initData(EventsProcessing events) {
        // Clears earlier entries so a rebuild does not count contributions twice.
        segmentContributions.clear();
        PtRunIndex runIndex = PtRunIndex.build(transitManager.getTransitSchedule(), events.getPtVehicleStopVisits());

        // Each run adds its own entries, so two runs of one route over A->B leave two
        // contributions that are summed later; A->B and B->A are separate keys.
        for (PtRunIndex.Run run : runIndex.getAllRuns()) {
            List<PtRouteStop> stops = run.getRoute().getPtRouteStops();
            if (stops.size() < 2) continue;
            // Entry i is read as the load between stop i and stop i+1, so the array must have at
            // least one entry for each segment of the route.
            int[] loadAfterStop = run.getProfile().getLoadAfterStop();

            for (int i = 0; i < stops.size() - 1; i++) {
                // Only positive loads are recorded: for stops A, B, C with loads 5 and 0 after A
                // and B, only A->B gets a contribution of 5. A pair with no positive load on any
                // run never appears in the table.
                if (loadAfterStop[i] > 0) {
                    StopPair key = new StopPair(stops.get(i).getPtStopFacility().getId(), stops.get(i + 1).getPtStopFacility().getId());
                    Contribution c = new Contribution(run.getLine(), run.getRoute(), loadAfterStop[i]);
                    segmentContributions.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
                }
            }
        }
    }

    private void setupControls() {
        stopLabelComboBox.addItem(X_AXIS_ID);
        stopLabelComboBox.addItem(X_AXIS_NAME);
        // Each attribute key found on any facility becomes a label option once, sorted
        // alphabetically after the two fixed options.
        transitManager.getTransitSchedule().getFacilities().values()
                .stream().flatMap(f -> f.getAttributes().getAsMap().keySet().stream())
                .distinct().sorted().forEach(stopLabelComboBox::addItem);
        lineComboBox.setRenderer(new LineRouteRenderer());
        routeComboBox.setRenderer(new LineRouteRenderer());
    }

    private void addListeners() {
        // Only final selection events refresh the filters, so a drag selection rebuilds the combo
        // boxes once.
        segmentTable.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) updateFiltersForSelectedSegment(); });
        // A new stop label reformats the segment table and rebuilds the line and route boxes,
        // which resets the line filter to All Lines.
        stopLabelComboBox.addActionListener(e -> { populateSegmentTable(); updateFiltersForSelectedSegment(); });
        lineComboBox.addActionListener(e -> updateRoutesForSelectedLine());
        // removeAllItems and addItem also fire these action listeners, so rebuilding one box
        // triggers the next update several times; the null checks in the update methods absorb the
        // calls made while nothing is selected.
        routeComboBox.addActionListener(e -> updateResultsTable());
    }

    private void populateSegmentTable() {
        segmentTableModel.populate();
        long totalPax = segmentTableModel.getTotalPax();
        // Shows the count of distinct segments and the scaled sum of their loads; 42 segments with
        // a raw total of 1234 at scale 10 read as 12,340.
        totalPaxLabel.setText(String.format("Total unfiltered passenger load across all %d segments: %,d", segmentTableModel.getRowCount(), totalPax));
    }

    private void updateFiltersForSelectedSegment() {
        int viewRow = segmentTable.getSelectedRow();
        // With no selected row, the line box, route box, results and summary are all emptied at
        // once.
        if (viewRow < 0) { lineComboBox.removeAllItems(); routeComboBox.removeAllItems(); resultsTableModel.setRowCount(0); summaryLabel.setText(" "); return; }
        StopPair selectedSegment = segmentTableModel.getSegmentAt(segmentTable.convertRowIndexToModel(viewRow));
        List<Contribution> contributions = segmentContributions.get(selectedSegment);
        // A selected pair without contributions leaves the boxes and results as they were.
        if (contributions == null) return;
        // Clearing fires the listener with no selection, which empties the route box; adding All
        // Lines selects it and fires again, so the routes are built even before the explicit call
        // below repeats that step.
        lineComboBox.removeAllItems();
        lineComboBox.addItem(ALL_LINES);

        contributions.stream().map(Contribution::line).distinct()
                .sorted(Comparator.comparing(l -> l.getId().toString()))
                .forEach(lineComboBox::addItem);

        updateRoutesForSelectedLine();
    }

    private void updateRoutesForSelectedLine() {
        Object selectedLine = lineComboBox.getSelectedItem();
        int viewRow = segmentTable.getSelectedRow();
        // Clears the routes and recomputes the results, which then come out empty, when either the
        // table or the line box has no selection.
        if (viewRow < 0 || selectedLine == null) { routeComboBox.removeAllItems(); updateResultsTable(); return; }
        StopPair selectedSegment = segmentTableModel.getSegmentAt(segmentTable.convertRowIndexToModel(viewRow));
        List<Contribution> contributions = segmentContributions.get(selectedSegment);
        routeComboBox.removeAllItems();
        routeComboBox.addItem(ALL_ROUTES);
        // With All Lines chosen only All Routes is offered; a specific line lists the distinct
        // routes it ran over this segment, ordered by id text.
        if (selectedLine instanceof PtLine) {
            contributions.stream()
                    .filter(c -> c.line().equals(selectedLine))
                    .map(Contribution::route).distinct()
                    .sorted(Comparator.comparing(r -> r.getId().toString()))
                    .forEach(routeComboBox::addItem);
        }

        updateResultsTable();
    }

    private void updateResultsTable() {
        resultsTableModel.setRowCount(0);
        int viewRow = segmentTable.getSelectedRow();
        if (viewRow < 0) { summaryLabel.setText(" "); return; }
        StopPair selectedSegment = segmentTableModel.getSegmentAt(segmentTable.convertRowIndexToModel(viewRow));
        List<Contribution> contributions = segmentContributions.get(selectedSegment);
        if (contributions == null) return;
        Object lineFilter = lineComboBox.getSelectedItem();
        Object routeFilter = routeComboBox.getSelectedItem();
        if (lineFilter == null || routeFilter == null) { summaryLabel.setText(" "); return; }
        // Each filter first compares against its sentinel string, so All Lines or All Routes lets
        // every contribution through.
        List<Contribution> filteredContributions = contributions.stream()
                .filter(c -> ALL_LINES.equals(lineFilter) || c.line().equals(lineFilter))
                .filter(c -> ALL_ROUTES.equals(routeFilter) || c.route().equals(routeFilter))
                .collect(Collectors.toList());
        // Raw loads are summed per line and route before scaling, so all runs of one route form a
        // single row.
        Map<PtLine, Map<PtRoute, Integer>> grouped = filteredContributions.stream()
                .collect(Collectors.groupingBy(Contribution::line, Collectors.groupingBy(Contribution::route, Collectors.summingInt(Contribution::load))));
        long filteredTotal = 0;

        // Lines and routes are sorted by their id strings
        List<PtLine> sortedLines = grouped.keySet().stream().sorted(Comparator.comparing(l -> l.getId().toString())).collect(Collectors.toList());
        for (PtLine line : sortedLines) {
            Map<PtRoute, Integer> routeLoads = grouped.get(line);
            List<PtRoute> sortedRoutes = routeLoads.keySet().stream().sorted(Comparator.comparing(r -> r.getId().toString())).collect(Collectors.toList());
            for (PtRoute route : sortedRoutes) {
                // Each row is scaled and rounded on its own, and the total sums the rounded rows,
                // so it can differ from the segment row: two routes with raw 3 at scale 2.5 show 8
                // each and total 16, while the segment table shows round(6 × 2.5) = 15.
                int load = (int) Math.round(routeLoads.get(route) * scaleMultiplier);
                resultsTableModel.addRow(new Object[]{getLineName(line), getRouteName(route, (String) stopLabelComboBox.getSelectedItem()), load});
                filteredTotal += load;
            }
        }
        summaryLabel.setText(String.format("Filtered Total: %,d passengers", filteredTotal));
    }

    private String getStopLabel(Id<PtStopFacility> stopId, final String attr) {
        PtStopFacility stop = transitManager.getTransitSchedule().getFacilities().get(stopId);
        // A facility missing from the schedule, a missing name or a missing attribute all fall
        // back to the id text.
        if (stop == null) return stopId.toString();
        if (X_AXIS_ID.equals(attr)) return stop.getId().toString();
        if (X_AXIS_NAME.equals(attr)) return stop.getPtStopName() != null ? stop.getPtStopName() : stop.getId().toString();
        Object val = stop.getAttributes().getAttribute(attr);
        return (val != null) ? val.toString() : stop.getId().toString();
    }

    private String getLineName(PtLine line) {
        Object name = line.getAttributes().getAttribute("name");
        // A missing or blank name attribute shows the line id instead.
        return (name == null || name.toString().isBlank()) ? line.getId().toString() : name.toString();
    }

    private String getRouteName(PtRoute route, String labelAttr) {
        List<PtRouteStop> stops = route.getPtRouteStops();
        // A route without stops is shown as its id followed by (no stops).
        if (stops.isEmpty()) return route.getId().toString() + " (no stops)";
        String from = getStopLabel(stops.get(0).getPtStopFacility().getId(), labelAttr);
        String to = getStopLabel(stops.get(stops.size() - 1).getPtStopFacility().getId(), labelAttr);
        // The label is the route id plus the labels of its first and last stops, for example r1
        // (S1 -> S9) when Stop ID is chosen.
        return String.format("%s (%s -> %s)", route.getId(), from, to);
    }

    /**
     * Records compare by their components, so StopPair works as a map key and set element matching
     * both ids in order.
     */
    private record Contribution(PtLine line, PtRoute route, int load) {}
    private record StopPair(Id<PtStopFacility> from, Id<PtStopFacility> to) {}

    // --- Stop-to-Stop Segment Table Model ---
    private class SegmentTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
        /**
         * segments and loads are parallel lists: index i holds one directed pair and its raw
         * summed load, ordered by load from highest down.
         */
        private List<StopPair> segments = new ArrayList<>();
        private List<Integer> loads = new ArrayList<>();
        /**
         * Raw unscaled sum of all segment loads; getTotalPax applies the scale.
         */
        private long totalPax = 0;

        /**
         * The pin column has an empty name, which the CSV export uses to skip it.
         */
        public static final String[] BASE_COLUMN_NAMES = {"", "From Stop", "To Stop", "Total Passenger Load"};
        /**
         * During a bulk change, setRowChecked updates only the pin set; endBulkSelectionChange
         * then mirrors the result to the map once.
         */
        private boolean inBulkSelectionChange = false;

        @Override public void beginBulkSelectionChange() { this.inBulkSelectionChange = true; }

        @Override
        public void endBulkSelectionChange() {
            this.inBulkSelectionChange = false;
            SwingUtilities.invokeLater(() -> syncPinnedSegmentsToMap());
        }

        public void populate() {
            segments.clear(); loads.clear(); totalPax = 0;
            // Sums each pair's contributions; pairs with equal loads keep the map's iteration
            // order.
            Map<StopPair, Integer> aggregatedLoads = segmentContributions.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().mapToInt(Contribution::load).sum()));
            aggregatedLoads.entrySet().stream().sorted(Map.Entry.<StopPair, Integer>comparingByValue().reversed())
                    .forEach(entry -> {
                        segments.add(entry.getKey());
                        loads.add(entry.getValue());
                        totalPax += entry.getValue();
                    });
            fireTableDataChanged();
        }

        // --- BI-DIRECTIONAL CHECKBOX SYNC ---
        @Override
        public boolean isRowChecked(int modelRow) {
            StopPair pair = getSegmentAt(modelRow);
            // Checked state comes straight from the shared pinned set
            return pinnedSegments.contains(pair);
        }

        @Override
        public void setRowChecked(int modelRow, boolean checked) {
            StopPair pair = getSegmentAt(modelRow);
            // Adding a pair that is already pinned, or removing one that is not, leaves the set
            // unchanged.
            if (checked) pinnedSegments.add(pair);
            else pinnedSegments.remove(pair);

            // Updates the map when a table checkbox changes
            if (!inBulkSelectionChange) {
                // Deferred with invokeLater, so the map update runs after the current edit event
                // has finished.
                SwingUtilities.invokeLater(() -> syncPinnedSegmentsToMap());
            }
        }

        // Mirrors the pinned segments' stops into the map selection
        private void syncPinnedSegmentsToMap() {
            // Replaces the whole map selection with both end stops of every pin, skips ids no
            // longer in the schedule, then notifies once.
            networkPanel.getSelectionModel().clearSelection();
            for (StopPair p : pinnedSegments) {
                PtStopFacility f = transitManager.getTransitSchedule().getFacilities().get(p.from());
                PtStopFacility t = transitManager.getTransitSchedule().getFacilities().get(p.to());
                if (f != null) networkPanel.getSelectionModel().addStopFacilityToSelection(f);
                if (t != null) networkPanel.getSelectionModel().addStopFacilityToSelection(t);
            }
            networkPanel.getSelectionModel().notifyListener();
            networkPanel.repaint();
        }
        // -----------------------------------------------------------

        public StopPair getSegmentAt(int row) { return segments.get(row); }
        /**
         * Scales the raw total once and rounds it, so it is not the sum of the rounded column
         * values: two segments of raw 3 at scale 2.5 give 15 here but 8 + 8 in column 3.
         */
        public long getTotalPax() { return Math.round(totalPax * scaleMultiplier); }

        @Override public int getRowCount() { return segments.size(); }
        @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length; }
        @Override public String getColumnName(int col) { return BASE_COLUMN_NAMES[col]; }
        @Override public Class<?> getColumnClass(int col) {
            // Boolean makes the table draw and edit column 0 as a checkbox, and Integer lets
            // column 3 sort numerically.
            if (col == 0) return Boolean.class;
            return (col == 3 ? Integer.class : String.class);
        }

        @Override public Object getValueAt(int row, int col) {
            if (col == 0) return isRowChecked(row);
            StopPair segment = segments.get(row);
            // The label choice is read on every cell call, so a new choice appears only after the
            // model fires a data change, as populate does.
            String labelAttr = (String) stopLabelComboBox.getSelectedItem();
            switch (col) {
                case 1: return getStopLabel(segment.from(), labelAttr);
                case 2: return getStopLabel(segment.to(), labelAttr);
                case 3: return (int) Math.round(loads.get(row) * scaleMultiplier);
            }
            return null;
        }

        @Override public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0; // Allow checkboxes to be clickable
        }

        @Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // The checkbox editor supplies a Boolean; writes to other columns are ignored.
                setRowChecked(rowIndex, (Boolean) aValue);
                fireTableRowsUpdated(rowIndex, rowIndex); // Force UI paint immediately
            }
        }
    }

    // --- Custom Cell Renderer ---
    private class LineRouteRenderer implements ListCellRenderer<Object> {
        /**
         * One label is reused for every list cell, so each call resets its colours and text.
         */
        private final JLabel label = new JLabel();
        public LineRouteRenderer() { label.setOpaque(true); label.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4)); }
        /**
         * Lines and routes show their display names, using the current stop label for route ends,
         * while the sentinel strings print as themselves.
         */
        @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) { label.setBackground(list.getSelectionBackground()); label.setForeground(list.getSelectionForeground()); }
            else { label.setBackground(list.getBackground()); label.setForeground(list.getForeground()); }
            if (value instanceof PtLine) label.setText(getLineName((PtLine) value));
            else if (value instanceof PtRoute) label.setText(getRouteName((PtRoute) value, (String) stopLabelComboBox.getSelectedItem()));
            else if (value != null) label.setText(value.toString());
            else label.setText("");
            return label;
        }
    }
}
