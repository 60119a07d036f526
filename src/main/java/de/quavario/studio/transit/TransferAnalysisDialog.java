/*
 * Shows a transfer-time analysis for a set of chosen stops. Parameters are read from the top
 * panel, TransferAnalysis.compute runs on a SwingWorker, and the result is shown twice: as a
 * matrix of arrivals (rows) against departures (columns), and as a 60-minute clock of arrival and
 * departure arrows. The matrix table and a row header table share one TransferMatrixModel. The row
 * header keeps only model columns 0 and 1, and the matrix keeps only the departure columns.
 * selectedArrival and selectedDeparture are shared by the tables and the clock; every click goes
 * through setSelectedEvents, which repaints all views and mirrors the choice into the JTable
 * selection. The label combo boxes only relabel and resort the matrix, while the other controls
 * start a new computation, and only the newest worker's result is installed.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.MStudioTableUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Modeless dialog (the false passed to super), so the main frame stays usable while it is open. It
 * starts its first calculation from the constructor.
 */
public class TransferAnalysisDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Caps for the matrix only: installResult keeps the earliest MAX_ROWS arrivals and the
     * earliest MAX_COLUMNS departures. The clock and the connection lookup still get the full
     * result.
     */
    private static final int MAX_ROWS = 1000;
    private static final int MAX_COLUMNS = 1000;

    /**
     * Stop list as passed to the constructor. buildTitle reads it once, and calculateMatrix turns
     * it into an id set on every run, so it must not be null.
     */
    private final List<PtStopFacility> explicitlySelectedStops;
    private final TransitManager transitManager;

    private JTextField startTimeField, endTimeField, fallbackTransferTimeField, walkingSpeedField;
    private JSlider radiusSlider;
    private JButton calcButton;
    /**
     * The most recently started worker. done() compares itself against this field, so a run that
     * is overtaken by a newer one discards its result and leaves the busy state to the newer run.
     */
    private SwingWorker<TransferAnalysis.Result, Void> currentWorker;

    private JComboBox<String> serviceLabelComboBox;
    private JComboBox<String> stopLabelComboBox;

    /**
     * One check box per mode from offeredModes. The text of each checked box is passed on as a
     * mode name.
     */
    private List<JCheckBox> modeCheckBoxes;

    private JTable matrixTable;
    private JTable rowHeaderTable;
    private TransferMatrixModel tableModel;
    private TransferClockPanel clockPanel;
    private JLabel truncationLabel;

    // Shared highlighting of a row or a column, set from the table and from the clock
    private TransferAnalysis.StopEvent selectedArrival;
    /**
     * Clicks always set one of the pair and null the other. installResult may restore both at once
     * after a recalculation. Renderers and the clock compare against these with equals.
     */
    private TransferAnalysis.StopEvent selectedDeparture;

    // Entries of the service label combo box
    static final String LABEL_LINE_ID = "Line ID";
    static final String LABEL_ROUTE_ID = "Route ID";
    /**
     * Combined with attribute keys to form combo entries. getServiceLabel strips the prefix again
     * to get the key, so a line attribute and a route attribute with the same key stay
     * distinguishable.
     */
    static final String LINE_ATTRIBUTE_PREFIX = "Line: ";
    static final String ROUTE_ATTRIBUTE_PREFIX = "Route: ";

    /**
     * Central selection setter for table and clock clicks and for installResult. It stores the
     * pair, repaints every view that reads it, and then maps it onto JTable selection: arrival and
     * departure select one cell, arrival alone selects the whole row, departure alone selects the
     * whole column, and neither clears everything.
     */
    private void setSelectedEvents(TransferAnalysis.StopEvent arr, TransferAnalysis.StopEvent dep) {
        this.selectedArrival = arr;
        this.selectedDeparture = dep;

        // The renderers and the clock read the two fields while painting, so all three views are
        // repainted.
        if (clockPanel != null) clockPanel.repaint();
        if (matrixTable != null) matrixTable.repaint();
        if (rowHeaderTable != null) rowHeaderTable.repaint();

        // Select the corresponding row/column in the JTable
        if (matrixTable != null && rowHeaderTable != null && tableModel != null) {
            // indexOf returns -1 for events not shown in the matrix, for example an arrival beyond
            // MAX_ROWS picked on the clock. Nothing is then selected on that axis.
            int rowIdx = arr != null ? tableModel.rows.indexOf(arr) : -1;
            int colIdx = dep != null ? tableModel.columns.indexOf(dep) : -1;
            
            // Cleared first so that a previous row or cell selection does not stay next to the new
            // one.
            matrixTable.clearSelection();
            rowHeaderTable.clearSelection();
            
            if (rowIdx >= 0) {
                // The row header uses the same model and no sorter, so the same row index
                // addresses the same arrival.
                rowHeaderTable.setRowSelectionInterval(rowIdx, rowIdx);
                if (colIdx >= 0) {
                    // colIdx indexes the columns list, which matches the matrix view column
                    // directly. This holds because adjustColumnWidths removed the two description
                    // columns and reordering is off. Cell selection is enabled, so
                    // changeSelection(row, col, false, false) selects just that cell.
                    matrixTable.changeSelection(rowIdx, colIdx, false, false);
                } else {
                    matrixTable.setRowSelectionInterval(rowIdx, rowIdx);
                }
            } else if (colIdx >= 0) {
                // A departure picked on the clock has no row, so its whole column is selected
                // instead.
                matrixTable.setColumnSelectionInterval(colIdx, colIdx);
            }
        }
    }


    /**
     * Builds the control panel, the two tables over an initially empty model, the clock and the
     * close bar, then calls calculateMatrix. The first result therefore arrives asynchronously
     * after construction.
     */
    public TransferAnalysisDialog(JFrame parent, List<PtStopFacility> stops, TransitManager manager) {
        super(parent, "Transfer Waiting Time Analysis: " + buildTitle(stops), false);
        this.explicitlySelectedStops = stops;
        this.transitManager = manager;
        
        setSize(1150, 850);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));
        
        add(createControlPanel(), BorderLayout.NORTH);
        
        // Empty model so that both tables can be built before any result exists. The identity map
        // has the same kind as the one installResult later supplies.
        tableModel = new TransferMatrixModel(new ArrayList<>(), new ArrayList<>(), new IdentityHashMap<>());
        matrixTable = new JTable(tableModel);
        matrixTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Tall rows hold the two-line HTML of the heatmap cells and of the row header. The row
        // header uses the same height so that both stay aligned.
        matrixTable.setRowHeight(62);
        matrixTable.setDefaultRenderer(Object.class, new HeatmapRenderer());
        // Needed so setSelectedEvents can select a single cell when both an arrival and a
        // departure are chosen.
        matrixTable.setCellSelectionEnabled(true);
        
        // Shared by the matrix and the row header. A click anywhere in a row selects that row's
        // arrival and drops any departure selection; the clicked column is ignored.
        var tableClickAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                JTable target = (JTable) e.getSource();
                int row = target.rowAtPoint(e.getPoint());
                if (row >= 0) {
                    int modelRow = target.convertRowIndexToModel(row);
                    
                    TransferAnalysis.StopEvent arr = tableModel.getArrival(modelRow);
                    setSelectedEvents(arr, null);
                }
            }
        };
        matrixTable.addMouseListener(tableClickAdapter);

        // Create a custom JTableHeader to prevent the row from being squeezed when the table is empty
        matrixTable.setTableHeader(new JTableHeader(matrixTable.getColumnModel()) {
            private static final long serialVersionUID = 1L;
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                return new Dimension(d.width, Math.max(d.height, 68));
            }
        });
        
        // Reordering is off because adjustColumnWidths removes view columns by position, and
        // setSelectedEvents uses departure indices as view column indices.
        matrixTable.getTableHeader().setReorderingAllowed(false);
        
        // Apply the multi-line header renderer for service and departure time
        javax.swing.table.TableCellRenderer originalRenderer = matrixTable.getTableHeader().getDefaultRenderer();
        matrixTable.getTableHeader().setDefaultRenderer(new MultiLineHeaderRenderer(originalRenderer));

        // Configure Row Header Table (arrival service and arrival time)
        rowHeaderTable = new JTable(tableModel);
        rowHeaderTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        rowHeaderTable.setRowHeight(62);
        rowHeaderTable.setDefaultRenderer(Object.class, new RowHeaderRenderer());
        rowHeaderTable.getTableHeader().setReorderingAllowed(false);
        // Clicking a row header cell selects the arrival just like clicking in the matrix.
        rowHeaderTable.addMouseListener(tableClickAdapter);

        JScrollPane scrollPane = new JScrollPane(matrixTable);
        // As a row header view it scrolls vertically with the matrix but stays fixed horizontally.
        scrollPane.setRowHeaderView(rowHeaderTable);

        // Warning, shown above the matrix as soon as the arrivals or the departures were cut off
        truncationLabel = new JLabel();
        truncationLabel.setVisible(false);
        truncationLabel.setForeground(new Color(150, 60, 0));
        truncationLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setBorder(BorderFactory.createTitledBorder("Transfer Time of each Connection (Rows: single arrivals -> Columns: single departures)"));
        tablePanel.add(truncationLabel, BorderLayout.NORTH);
        tablePanel.add(scrollPane, BorderLayout.CENTER);

        clockPanel = new TransferClockPanel();
        
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, clockPanel, tablePanel);
        // The clock gets 40 % of any extra height and the matrix the rest.
        splitPane.setResizeWeight(0.4);
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(true);
        add(splitPane, BorderLayout.CENTER);
        
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeBtn = new JButton("Close");
        closeBtn.addActionListener(e -> dispose());
        bottomPanel.add(closeBtn);
        add(bottomPanel, BorderLayout.SOUTH);
        
        calculateMatrix();
    }

    /**
     * Builds the dialog title out of the selected stops.
     */
    private static String buildTitle(List<PtStopFacility> stops) {
        if (stops.size() == 1) {
            return stops.get(0).getPtStopName() + " (" + stops.get(0).getId() + ")";
        }
        return stops.size() + " Selected Stops";
    }

    /**
     * Builds the parameter panel at the top of the dialog.
     *
     * <p>The label combo boxes only relabel and resort the matrix; the stop radius slider
     * recalculates it once the thumb is released.
     */
    private JPanel createControlPanel() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10), BorderFactory.createTitledBorder("Analysis Parameters")));

        // Row 1: Time period, transfer time and walking speed
        JPanel row1 = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
        row1.add(new JLabel("Arrivals Between:"));
        startTimeField = new JTextField("07:00:00", 6);
        row1.add(startTimeField);
        row1.add(new JLabel("and"));
        endTimeField = new JTextField("08:00:00", 6);
        row1.add(endTimeField);

        row1.add(new JLabel("  |  Fallback Transfer (sec):"));
        fallbackTransferTimeField = new JTextField("120", 4);
        fallbackTransferTimeField.setToolTipText("Base penalty for any transfer.");
        row1.add(fallbackTransferTimeField);

        row1.add(new JLabel("  |  Walking Speed (km/h):"));
        walkingSpeedField = new JTextField("5.0", 3);
        walkingSpeedField.setToolTipText("Used to calculate walking time between distant stops (if no explicit time is in schedule).");
        row1.add(walkingSpeedField);
        
        // Row 2: Display labels (What do we see?)
        JPanel row2 = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
        row2.add(new JLabel("Display Service As:"));
        serviceLabelComboBox = new JComboBox<>();
        serviceLabelComboBox.addItem(LABEL_LINE_ID);
        serviceLabelComboBox.addItem(LABEL_ROUTE_ID);
        serviceLabelComboBox.setToolTipText("Rows and columns are single departures of a transit route, so they can be labelled by the route as well as by the line it belongs to.");
        // TreeSets collect the attribute keys of all lines and all routes in the schedule, sorted
        // and without duplicates, regardless of which stops are selected.
        Set<String> lineAttrs = new TreeSet<>();
        Set<String> routeAttrs = new TreeSet<>();
        for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
            lineAttrs.addAll(line.getAttributes().getAsMap().keySet());
            for (PtRoute route : line.getRoutes().values()) {
                routeAttrs.addAll(route.getAttributes().getAsMap().keySet());
            }
        }
        for (String a : lineAttrs) serviceLabelComboBox.addItem(LINE_ATTRIBUTE_PREFIX + a);
        for (String a : routeAttrs) serviceLabelComboBox.addItem(ROUTE_ATTRIBUTE_PREFIX + a);
        // The listener is attached after the items are added, so filling the box does not trigger
        // a resort. Later changes only relabel and resort the current result.
        serviceLabelComboBox.addActionListener(e -> updateLabelsAndSort());
        row2.add(serviceLabelComboBox);

        row2.add(new JLabel("  |  Display Stop As:"));
        stopLabelComboBox = new JComboBox<>();
        stopLabelComboBox.addItem("ID");
        stopLabelComboBox.addItem("Name");
        stopLabelComboBox.addItem("Stop Area ID");
        stopLabelComboBox.addItem("Link ID");
        Set<String> stopAttrs = new TreeSet<>();
        for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
            stopAttrs.addAll(stop.getAttributes().getAsMap().keySet());
        }
        stopAttrs.remove("name"); // We already have "Name" as a generic property
        // These entries are raw attribute keys. getStopLabel treats any item other than the four
        // fixed ones as an attribute key.
        for (String a : stopAttrs) stopLabelComboBox.addItem(a);
        stopLabelComboBox.addActionListener(e -> updateLabelsAndSort());
        row2.add(stopLabelComboBox);


        // Row 3: Stops and Neighbor Radius
        JPanel row3 = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
        
        row3.add(new JLabel("Include surrounding stops (Radius):"));
        // Range 0 to 1000, labelled in metres. The value is passed unchanged as searchRadius.
        radiusSlider = new JSlider(JSlider.HORIZONTAL, 0, 1000, 0);
        radiusSlider.setMajorTickSpacing(200);
        radiusSlider.setMinorTickSpacing(50);
        radiusSlider.setPaintTicks(true);
        radiusSlider.setPaintLabels(true);
        
        java.util.Hashtable<Integer, JLabel> labelTable = new java.util.Hashtable<>();
        labelTable.put(0, new JLabel("0m"));
        labelTable.put(200, new JLabel("200m"));
        labelTable.put(400, new JLabel("400m"));
        labelTable.put(600, new JLabel("600m"));
        labelTable.put(800, new JLabel("800m"));
        labelTable.put(1000, new JLabel("1km"));
        radiusSlider.setLabelTable(labelTable);
        
        radiusSlider.addChangeListener(e -> {
            // Dragging fires many change events. Only the final one, after the thumb is released,
            // starts a recalculation, and each release starts its own worker.
            if (!radiusSlider.getValueIsAdjusting()) {
                calculateMatrix();
            }
        });
        row3.add(radiusSlider);
        
        calcButton = new JButton("Recalculate Matrix");
        calcButton.addActionListener(e -> calculateMatrix());
        row3.add(calcButton);

        // Row 4: Mode filters
        JPanel row4 = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
        row4.add(new JLabel("Modes to include:"));
        // Modes come from every line in the schedule, not only from lines serving the selected
        // stops.
        SortedSet<String> allModes = offeredModes(transitManager.getTransitSchedule().getPtLines().values());
        modeCheckBoxes = new ArrayList<>();
        for (String mode : allModes) {
            // All boxes start checked, so the first run includes every mode. The box text itself
            // is the mode name handed to the analysis.
            JCheckBox cb = new JCheckBox(mode, true);
            modeCheckBoxes.add(cb);
            row4.add(cb);
        }

        mainPanel.add(row1);
        mainPanel.add(row2);
        mainPanel.add(row3);
        mainPanel.add(row4);
        
        return mainPanel;
    }

    /**
     * After every fireTableStructureChanged both JTables recreate one view column per model
     * column. This trims them again: the matrix drops the two description columns and the row
     * header keeps only those two. Example: with 3 departures the model has 5 columns; the matrix
     * removes view column 0 twice and keeps 3, and the row header removes column 2 three times and
     * keeps 2.
     */
    private void adjustColumnWidths() {
        if (matrixTable == null || rowHeaderTable == null) return;
        
        // Header has 2 columns, rest are data
        while (matrixTable.getColumnCount() > tableModel.getColumnCount() - 2) {
            matrixTable.getColumnModel().removeColumn(matrixTable.getColumnModel().getColumn(0));
        }
        
        // Set standard data column width
        for (int i = 0; i < matrixTable.getColumnCount(); i++) {
            matrixTable.getColumnModel().getColumn(i).setPreferredWidth(145);
        }
        
        // Ensure row header has exactly 2 columns in its internal model
        while (rowHeaderTable.getColumnCount() > 2) {
            rowHeaderTable.getColumnModel().removeColumn(rowHeaderTable.getColumnModel().getColumn(2));
        }
        
        if (rowHeaderTable.getColumnCount() >= 2) {
            rowHeaderTable.getColumnModel().getColumn(0).setPreferredWidth(160); // Line + Stop
            rowHeaderTable.getColumnModel().getColumn(1).setPreferredWidth(75);  // Time
            
            // Explicitly set the preferred scrollable viewport width so JScrollPane honors it
            rowHeaderTable.setPreferredScrollableViewportSize(new Dimension(235, 0));
        }
    }

    /**
     * Called from both label combo boxes. Labels serve as the tie-break in eventOrder, so the
     * lists are resorted. The resort fires a structure change, so the column trimming has to be
     * redone.
     */
    private void updateLabelsAndSort() {
        if (tableModel != null) {
            tableModel.resort();
            adjustColumnWidths();
        }
    }

    /**
     * Each part is truncated, not rounded. Example: 27045.7 s gives 7 h, 1845.7 s % 3600 / 60 = 30
     * min and 45 s, so "07:30:45". Times past midnight keep counting hours, so 90000 s gives
     * "25:00:00".
     */
    private String formatSeconds(double seconds) {
        int h = (int) (seconds / 3600.0);
        int m = (int) ((seconds % 3600.0) / 60.0);
        int s = (int) (seconds % 60.0);
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /** Background of a matrix cell (and of the connection curves in the clock) for a transfer
     * time given in total minutes: green up to 5, yellow up to 12, orange up to 20, red beyond. */
    static Color getConnectionBgColor(int totalMin) {
        // Callers round seconds to whole minutes first. Example: 330 s rounds to 6 min
        // (Math.round(5.5) = 6) and lands in yellow, while 300 s stays green. 12 min is still
        // yellow and 13 min is orange.
        if (totalMin <= 5) {
            return new Color(170, 230, 170);
        } else if (totalMin <= 12) {
            return new Color(255, 240, 150);
        } else if (totalMin <= 20) {
            return new Color(255, 200, 150);
        } else {
            return new Color(255, 170, 170);
        }
    }

    /** Matching (darker) foreground, so the text stays readable on the background fill. */
    static Color getConnectionFgColor(int totalMin) {
        if (totalMin <= 5) {
            return new Color(0, 80, 0);
        } else if (totalMin <= 12) {
            return new Color(100, 80, 0);
        } else if (totalMin <= 20) {
            return new Color(120, 50, 0);
        } else {
            return new Color(120, 0, 0);
        }
    }

    /** The transport mode of a route, "pt" if it has none. */
    static String modeOf(PtRoute route) {
        // Both a null route and a null or blank mode map to "pt", so such routes appear under one
        // "pt" check box.
        String mode = route != null ? route.getTransportMode() : null;
        return (mode == null || mode.isBlank()) ? "pt" : mode;
    }

    /** All transport modes offered by the given lines, sorted, with a default for modeless routes. */
    static SortedSet<String> offeredModes(Collection<PtLine> lines) {
        SortedSet<String> modes = new TreeSet<>();
        if (lines == null) {
            return modes;
        }
        for (PtLine line : lines) {
            for (PtRoute route : line.getRoutes().values()) {
                modes.add(modeOf(route));
            }
        }
        return modes;
    }

    /**
     * Gathers the input from the parameter panel and hands it over to a background worker.
     *
     * <p>The parameters are read on the event thread; {@link TransferAnalysis#compute} runs in
     * the background. Invalid input is reported before the worker is started.
     */
    private void calculateMatrix() {
        TransferAnalysis.Parameters parameters;
        try {
            // Any exception while parsing, such as a NumberFormatException from the numeric
            // fields, ends in the catch below. No worker is started then, and the previous result
            // stays on screen.
            double startTime = MStudioTimeFormatUtils.parseTime(startTimeField.getText());
            double endTime = MStudioTimeFormatUtils.parseTime(endTimeField.getText());
            double fallbackTransfer = Double.parseDouble(fallbackTransferTimeField.getText());
            double searchRadius = radiusSlider.getValue();
            // The field is in km/h and the analysis gets m/s: 5.0 / 3.6 is about 1.39 m/s.
            double walkSpeedMs = Double.parseDouble(walkingSpeedField.getText()) / 3.6;

            // Unchecking every box yields an empty set, which is passed on as is.
            Set<String> activeModes = modeCheckBoxes.stream()
                    .filter(AbstractButton::isSelected)
                    .map(AbstractButton::getText)
                    .collect(Collectors.toSet());

            // Ids go into a set, so duplicate stops in the selection collapse to one.
            Set<Id<PtStopFacility>> selectedStopIds = new HashSet<>();
            for (PtStopFacility s : explicitlySelectedStops) selectedStopIds.add(s.getId());

            parameters = new TransferAnalysis.Parameters(startTime, endTime,
                    fallbackTransfer, walkSpeedMs, activeModes, selectedStopIds, searchRadius);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Invalid time or transfer parameters.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The busy state is set before the worker starts. Only the current worker's done() clears
        // it again.
        setCalculating(true);
        PtSchedule schedule = transitManager.getTransitSchedule();

        currentWorker = new SwingWorker<TransferAnalysis.Result, Void>() {
            @Override
            protected TransferAnalysis.Result doInBackground() {
                // Runs off the event thread. The schedule and parameters were captured on the
                // event thread above.
                return TransferAnalysis.compute(schedule, parameters);
            }

            @Override
            protected void done() {
                // A newer calculateMatrix call replaced currentWorker, so this older result is
                // dropped. The older worker itself is not cancelled and runs to its end.
                if (this != currentWorker) return;
                setCalculating(false);
                try {
                    // get() wraps a failure inside compute in an ExecutionException. The failure
                    // is reported in a message box, and the previous matrix and clock remain.
                    installResult(get());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(TransferAnalysisDialog.this,
                            "The transfer analysis could not be computed: " + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        currentWorker.execute();
    }

    /**
     * Puts the result of an analysis run into the table and the clock panel.
     *
     * <p>The matrix is truncated at the maximum number of rows and columns, while the clock
     * keeps every event of the time window.
     */
    private void installResult(TransferAnalysis.Result result) {
        // Identity maps because StopEvent lacks value equality. The result is a nested arrival →
        // departure → connection map, and a second connection for the same pair replaces the
        // first.
        Map<TransferAnalysis.StopEvent, Map<TransferAnalysis.StopEvent, TransferAnalysis.Connection>> matrix = new IdentityHashMap<>();
        for (var c : result.connections()) {
            matrix.computeIfAbsent(c.arrival, k -> new IdentityHashMap<>()).put(c.departure, c);
        }

        List<TransferAnalysis.StopEvent> rows = new ArrayList<>(result.arrivals());
        // Sorted by time, then by label, before truncation, so the cut keeps the earliest MAX_ROWS
        // arrivals.
        rows.sort(eventOrder());
        int totalRows = rows.size();
        if (rows.size() > MAX_ROWS) {
            rows = new ArrayList<>(rows.subList(0, MAX_ROWS));
        }

        // Only departures reached from at least one shown arrival become columns. Departures
        // without any such connection never get a column.
        Set<TransferAnalysis.StopEvent> shownColumnsSet = Collections.newSetFromMap(new IdentityHashMap<>());
        for (TransferAnalysis.StopEvent arr : rows) {
            Map<TransferAnalysis.StopEvent, TransferAnalysis.Connection> rowMap = matrix.get(arr);
            if (rowMap != null) shownColumnsSet.addAll(rowMap.keySet());
        }
        List<TransferAnalysis.StopEvent> columns = new ArrayList<>(shownColumnsSet);
        columns.sort(eventOrder());
        // totalColumns counts only departures reachable from the shown rows, so the truncation
        // note compares against that number, not against every departure in the result.
        int totalColumns = columns.size();
        if (columns.size() > MAX_COLUMNS) {
            columns = new ArrayList<>(columns.subList(0, MAX_COLUMNS));
        }

        // The full map is handed over, including rows that were cut off. The clock uses it through
        // getConnectionsForArrival, so it can draw curves the table does not show.
        tableModel.updateData(rows, columns, matrix);
        // Needed after updateData because the structure change recreated all view columns in both
        // tables.
        adjustColumnWidths();

        showTruncation(rows.size(), totalRows, columns.size(), totalColumns);
        // The clock gets the untruncated event lists.
        clockPanel.updateData(result.arrivals(), result.departures());
        // StopEvent has no value equality, so the selection is found again by stop pair and time.
        TransferAnalysis.StopEvent arr = selectedArrival == null ? null : result.arrivals().stream().filter(e -> e.pair.equals(selectedArrival.pair) && e.time == selectedArrival.time).findFirst().orElse(null);
        TransferAnalysis.StopEvent dep = selectedDeparture == null ? null : result.departures().stream().filter(e -> e.pair.equals(selectedDeparture.pair) && e.time == selectedDeparture.time).findFirst().orElse(null);
        // An event not found again becomes null, which clears that side of the selection.
        setSelectedEvents(arr, dep);
    }

    /**
     * Tells the user which part of the data was cut off.
     */
    private void showTruncation(int shownRows, int totalRows, int shownColumns, int totalColumns) {
        List<String> cut = new ArrayList<>();
        if (shownRows < totalRows) {
            cut.add("the first " + shownRows + " of " + totalRows + " arrivals");
        }
        if (shownColumns < totalColumns) {
            cut.add("the first " + shownColumns + " of " + totalColumns + " departures");
        }
        if (cut.isEmpty()) {
            truncationLabel.setVisible(false);
        } else {
            truncationLabel.setText("Showing " + String.join(" and ", cut)
                    + " — narrow the time window or select fewer stops to see the rest.");
            truncationLabel.setVisible(true);
        }
    }

    /**
     * Time first, then the pair label as tie-break. Events at the same second therefore change
     * order when the label combo boxes change, which is why resort exists.
     */
    private Comparator<TransferAnalysis.StopEvent> eventOrder() {
        return Comparator.comparingDouble((TransferAnalysis.StopEvent e) -> e.time)
                .thenComparing(e -> getPairLabel(e.pair));
    }

    /**
     * Toggles the busy state of the dialog: the recalculate button is blocked and replaced by a
     * "Calculating..." caption, and the mouse shows the wait cursor until the worker is done.
     */
    private void setCalculating(boolean calculating) {
        if (calcButton != null) {
            calcButton.setEnabled(!calculating);
            calcButton.setText(calculating ? "Calculating..." : "Recalculate Matrix");
        }
        setCursor(calculating ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
    }

    /**
     * Attribute entries strip their prefix to get the key, so the item "Line: k" reads attribute
     * "k" of the line. A missing or blank attribute falls back to the line or route id, and an
     * unknown or empty selection falls back to the line id.
     */
    private String getServiceLabel(TransferAnalysis.RouteStopPair pair) {
        String mode = (String) serviceLabelComboBox.getSelectedItem();
        if (mode == null || mode.equals(LABEL_LINE_ID)) return pair.line.getId().toString();
        if (mode.equals(LABEL_ROUTE_ID)) return pair.route.getId().toString();
        if (mode.startsWith(LINE_ATTRIBUTE_PREFIX)) {
            Object val = pair.line.getAttributes().getAttribute(mode.substring(LINE_ATTRIBUTE_PREFIX.length()));
            return val != null && !val.toString().isBlank() ? val.toString() : pair.line.getId().toString();
        }
        if (mode.startsWith(ROUTE_ATTRIBUTE_PREFIX)) {
            Object val = pair.route.getAttributes().getAttribute(mode.substring(ROUTE_ATTRIBUTE_PREFIX.length()));
            return val != null && !val.toString().isBlank() ? val.toString() : pair.route.getId().toString();
        }
        return pair.line.getId().toString();
    }

    /**
     * A null stop gives an empty label. "Name" tries the stop name, then the "name" attribute,
     * then the id. "Stop Area ID" and "Link ID" fall back to the id when unset. Any other item is
     * read as an attribute key, with the same fallback.
     */
    private String getStopLabel(PtStopFacility stop) {
        if (stop == null) return "";
        String mode = (String) stopLabelComboBox.getSelectedItem();
        if (mode == null || mode.equals("ID")) return stop.getId().toString();
        if (mode.equals("Name")) {
            String name = stop.getPtStopName();
            if (name != null && !name.isBlank()) return name;
            Object attr = stop.getAttributes().getAttribute("name");
            return attr != null && !attr.toString().isBlank() ? attr.toString() : stop.getId().toString();
        }
        if (mode.equals("Stop Area ID")) return stop.getPtStopAreaId() != null ? stop.getPtStopAreaId().toString() : stop.getId().toString();
        if (mode.equals("Link ID")) return stop.getLinkId() != null ? stop.getLinkId().toString() : stop.getId().toString();
        
        Object val = stop.getAttributes().getAttribute(mode);
        return val != null && !val.toString().isBlank() ? val.toString() : stop.getId().toString();
    }

    /**
     * Gives "service [stop]". It is used in tooltips and as the tie-break in eventOrder.
     */
    private String getPairLabel(TransferAnalysis.RouteStopPair pair) {
        return getServiceLabel(pair) + " [" + getStopLabel(pair.stop) + "]";
    }

    /**
     * Column header renderer for departure columns. A single panel with two labels is reused for
     * every header, so each call must set or clear all texts and the tooltip. The delegate's
     * colours and border are copied onto the labels to keep the look-and-feel style.
     */
    private class MultiLineHeaderRenderer implements javax.swing.table.TableCellRenderer {
        private final JPanel panel;
        private final JLabel lineLabel;
        private final JLabel timeLabel;
        private final javax.swing.table.TableCellRenderer defaultRenderer;

        public MultiLineHeaderRenderer(javax.swing.table.TableCellRenderer delegate) {
            this.defaultRenderer = delegate;
            panel = new JPanel(new BorderLayout(0, 0));
            lineLabel = new JLabel();
            lineLabel.setHorizontalAlignment(JLabel.CENTER);
            timeLabel = new JLabel();
            timeLabel.setHorizontalAlignment(JLabel.CENTER);
            // Only the height counts here; BorderLayout stretches the SOUTH label to the full
            // width.
            timeLabel.setPreferredSize(new Dimension(0, 22)); // Slightly taller time part
            
            panel.add(lineLabel, BorderLayout.CENTER);
            panel.add(timeLabel, BorderLayout.SOUTH);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // getDeparture expects a model index, where model column 2 is the first departure.
            int modelCol = table.convertColumnIndexToModel(column);
            TransferAnalysis.StopEvent dep = tableModel.getDeparture(modelCol);
            
            if (defaultRenderer != null) {
                Component c = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                lineLabel.setBackground(c.getBackground());
                lineLabel.setForeground(c.getForeground());
                timeLabel.setBackground(c.getBackground());
                timeLabel.setForeground(c.getForeground());
                // Without opacity the copied background colour would not be painted.
                lineLabel.setOpaque(true);
                timeLabel.setOpaque(true);
                if (c instanceof JComponent) {
                    javax.swing.border.Border b = ((JComponent) c).getBorder();
                    lineLabel.setBorder(b);
                    timeLabel.setBorder(b);
                }
            }
            
            if (dep != null) {
                String line = getServiceLabel(dep.pair);
                String stop = getStopLabel(dep.pair.stop);
                // Line name and stop name are plain transit data and may contain HTML characters -
                // escape them instead of letting the renderer interpret them.
                lineLabel.setText("<html><center><span style='font-size:11px; font-weight:bold;'>" + escape(line) + "</span><br><span style='font-size:9px; color:#444444;'>[" + escape(stop) + "]</span></center></html>");
                timeLabel.setText("<html><center><span style='color:#0044AA; font-size:10px; font-weight:bold;'>dep. " + formatSeconds(dep.time) + "</span></center></html>");
                // JTableHeader asks the renderer component for its tooltip, so this gives each
                // column its own. It is cleared below for empty headers, so the reused panel keeps
                // no stale tooltip.
                panel.setToolTipText("<html>" + escape(getPairLabel(dep.pair)) + " at " + formatSeconds(dep.time) + "</html>");
            } else {
                lineLabel.setText("");
                timeLabel.setText("");
                panel.setToolTipText(null);
            }
            
            return panel;
        }
    }

    /**
     * Paints the row headers of the matrix: the first column names an arrival (service and stop),
     * the second one its arrival time.
     */
    private class RowHeaderRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel cell = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            int modelCol = table.convertColumnIndexToModel(column);
            
            // The row header has no sorter, so the view row is used directly as the model row. The
            // highlight follows selectedArrival as well as the JTable selection.
            TransferAnalysis.StopEvent arr = tableModel.getArrival(row);
            boolean isHighlighted = (selectedArrival != null && selectedArrival.equals(arr));

            if (isHighlighted || isSelected) {
                cell.setBackground(new Color(180, 210, 255)); // Highlight
            } else {
                cell.setBackground(new Color(240, 240, 240)); // Header gray
            }
            cell.setForeground(Color.BLACK);
            // The description column is left-aligned and the time column centred.
            cell.setHorizontalAlignment(modelCol == 0 ? LEFT : CENTER);
            cell.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
            
            if (arr != null) {
                if (modelCol == 0) {
                    String line = getServiceLabel(arr.pair);
                    String stop = getStopLabel(arr.pair.stop);
                    cell.setText("<html><span style='font-size:11px; font-weight:bold;'>" + escape(line) + "</span><br><span style='font-size:9px; color:#444444;'>[" + escape(stop) + "]</span></html>");
                    // This tooltip is plain text without an html prefix, so the label is not
                    // escaped here.
                    cell.setToolTipText(getPairLabel(arr.pair));
                } else if (modelCol == 1) {
                    cell.setText("<html><span style='color:#AA0000; font-size:11px; font-weight:bold;'>" + formatSeconds(arr.time) + "</span></html>");
                    cell.setToolTipText(null);
                }
            }
            return cell;
        }
    }

    /** Makes plain (user supplied) text safe to embed into the HTML used by tooltips and labels. */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }


    /**
     * Clock face for one hour: each event sits at its minute within its own hour (time mod 3600),
     * so events from different hours of the window share positions. Each paint rebuilds the
     * hit-test lists, and the mouse handlers use the geometry of the last paint.
     */
    private class TransferClockPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        private List<TransferAnalysis.StopEvent> currentArrivals = new ArrayList<>();
        private List<TransferAnalysis.StopEvent> currentDepartures = new ArrayList<>();
        
        // Let's store bounds of events for mouse interaction
        private class RenderedEvent {
            TransferAnalysis.StopEvent event;
            boolean isArrival;
            double x1, y1, x2, y2; // The line segment from arrow origin to arrow head
            public RenderedEvent(TransferAnalysis.StopEvent e, boolean isArr, double x1, double y1, double x2, double y2) {
                this.event = e; this.isArrival = isArr; this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
            }
        }
        /**
         * Filled with arrivals first, then departures. Handlers that take the first hit therefore
         * prefer an arrival over a departure at the same spot.
         */
        private final List<RenderedEvent> renderedEvents = new ArrayList<>();

        private class RenderedCurve {
            java.awt.geom.QuadCurve2D curve;
            TransferAnalysis.Connection conn;
            public RenderedCurve(java.awt.geom.QuadCurve2D c, TransferAnalysis.Connection n) {
                this.curve = c; this.conn = n;
            }
        }
        private final List<RenderedCurve> renderedCurves = new ArrayList<>();

        /**
         * The preferred 250 px height gives a clock radius of 75 px at the default 800 px width.
         */
        public TransferClockPanel() {
            setPreferredSize(new Dimension(800, 250));
            setMinimumSize(new Dimension(800, 150));
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createTitledBorder("Visual Timeline Clock (Minute 0-59 | Arrivals = Inward | Departures = Outward)"));
            setToolTipText(""); // Enable tooltips
            ToolTipManager.sharedInstance().registerComponent(this);

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int mx = e.getX();
                    int my = e.getY();
                    // Find if mouse clicked near any line
                    for (RenderedEvent rev : renderedEvents) {
                        // A click counts as a hit within 6 px of an arrow's segment. The first hit
                        // decides, and it selects that event alone.
                        if (java.awt.geom.Line2D.ptSegDist(rev.x1, rev.y1, rev.x2, rev.y2, mx, my) <= 6) {
                            if (rev.isArrival) {
                                setSelectedEvents(rev.event, null);
                            } else {
                                setSelectedEvents(null, rev.event);
                            }
                            return; // Done
                        }
                    }
                    // If clicked on empty space, unselect
                    setSelectedEvents(null, null);
                }
            });
        }

        /**
         * Replaces both lists and repaints. The hit lists are rebuilt during that paint.
         */
        public void updateData(List<TransferAnalysis.StopEvent> arrivals, List<TransferAnalysis.StopEvent> departures) {
            this.currentArrivals = arrivals;
            this.currentDepartures = departures;
            repaint();
        }

        /**
         * Curves are checked first with an 8×8 px box around the pointer, and the first curve
         * found wins. Otherwise every arrow within 6 px is listed, and null is returned when
         * nothing is near so no tooltip appears.
         */
        @Override
        public String getToolTipText(MouseEvent e) {
            int mx = e.getX();
            int my = e.getY();
            
            // fat-finger tolerance: 4 px for connecting curves
            for (RenderedCurve rc : renderedCurves) {
                if (rc.curve.intersects(mx - 4, my - 4, 8, 8)) {
                    int total = (int) Math.round(rc.conn.totalTime / 60.0);
                    int req = (int) Math.round(rc.conn.requiredTime / 60.0);
                    int wait = (int) Math.round(rc.conn.pureWaitTime / 60.0);
                    return String.format("<html><b>%s</b> arr. %s<br><b>%s</b> dep. %s<br>%d min in total (%d min transfer + %d min wait)</html>",
                            escape(getPairLabel(rc.conn.arrival.pair)), formatSeconds(rc.conn.arrival.time),
                            escape(getPairLabel(rc.conn.departure.pair)), formatSeconds(rc.conn.departure.time),
                            total, req, wait);
                }
            }
            
            // fat-finger tolerance: 6 px for event arrows, listing at most 13 of them
            StringBuilder sb = new StringBuilder("<html>");
            boolean found = false;
            int count = 0;
            for (RenderedEvent rev : renderedEvents) {
                if (java.awt.geom.Line2D.ptSegDist(rev.x1, rev.y1, rev.x2, rev.y2, mx, my) <= 6) {
                    // count reaches 13 after thirteen entries, so a fourteenth hit adds the "and
                    // more" note instead.
                    if (count > 12) {
                        sb.append("<br><i>... and more</i>");
                        break;
                    }
                    if (found) sb.append("<br><hr>");
                    String color = rev.isArrival ? "#CC0000" : "#0055CC";
                    String type = rev.isArrival ? "Arrival" : "Departure";
                    sb.append("<span style='color:").append(color).append(";'><b>").append(type).append(":</b></span> ");
                    sb.append(escape(getPairLabel(rev.event.pair))).append(" at <b>").append(formatSeconds(rev.event.time)).append("</b>");
                    found = true;
                    count++;
                }
            }
            if (found) {
                sb.append("</html>");
                return sb.toString();
            }
            return null; // no tooltip
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Cleared before drawing, so only events drawn in this paint can be hit. If the radius
            // is too small, nothing is drawn and both lists stay empty.
            renderedEvents.clear();
            renderedCurves.clear();

            int w = getWidth();
            int h = getHeight();
            int cx = w / 2;
            int cy = h / 2;
            // The 50 px margin leaves room for arrows reaching 35 px beyond the circle. Example:
            // 800×250 gives cx = 400, cy = 125 and r = 75. A panel under 140 px high gives r < 20,
            // and nothing is drawn.
            int r = Math.min(cx, cy) - 50;
            
            if (r < 20) return;

            // Draw clock background
            g2.setColor(Color.LIGHT_GRAY);
            g2.drawOval(cx - r, cy - r, 2 * r, 2 * r);
            
            // Draw minute ticks
            g2.setColor(Color.BLACK);
            for (int i = 0; i < 60; i++) {
                // Minute 0 is straight up, minutes run clockwise
                double angle = (Math.PI / 2.0) - (i / 60.0) * 2.0 * Math.PI;
                int tx2 = (int) (cx + r * Math.cos(angle));
                int ty2 = (int) (cy - r * Math.sin(angle));
                
                int tx1, ty1;
                // Every fifth minute gets an 8 px tick, and the others get 4 px.
                if (i % 5 == 0) {
                    tx1 = (int) (cx + (r - 8) * Math.cos(angle));
                    ty1 = (int) (cy - (r - 8) * Math.sin(angle));
                    g2.drawLine(tx1, ty1, tx2, ty2);
                } else {
                    tx1 = (int) (cx + (r - 4) * Math.cos(angle));
                    ty1 = (int) (cy - (r - 4) * Math.sin(angle));
                    g2.drawLine(tx1, ty1, tx2, ty2);
                }
            }

            g2.setStroke(new BasicStroke(1.5f));
            // 0.04 rad is about 0.38 minutes of dial. Arrival tails shift one way and departure
            // heads the other, so an arrival and a departure in the same minute fan apart instead
            // of overlapping.
            double angleOffset = 0.04; // slight offset to prevent arrows from merging exactly
            
            // Draw Arrivals (Red, pointing to center)
            for (var ev : currentArrivals) {
                // Example: 27045 s gives 27045 % 3600 = 1845 s, which is 30.75 minutes past the
                // hour.
                double min = (ev.time % 3600.0) / 60.0;
                double baseAngle = (Math.PI / 2.0) - (min / 60.0) * 2.0 * Math.PI;
                
                // Starts outside, ends inside
                double r1 = r + 35;
                double r2 = r + 5;
                
                double x1 = cx + r1 * Math.cos(baseAngle + angleOffset);
                double y1 = cy - r1 * Math.sin(baseAngle + angleOffset);
                double x2 = cx + r2 * Math.cos(baseAngle);
                double y2 = cy - r2 * Math.sin(baseAngle);
                
                // While anything is selected, every arrival except the selected one drops to alpha
                // 40. With no selection all arrows use alpha 180.
                boolean isFaded = (selectedArrival != null || selectedDeparture != null) && !ev.equals(selectedArrival);
                if (isFaded) g2.setColor(new Color(220, 50, 50, 40));
                else g2.setColor(new Color(220, 50, 50, 180));
                
                if (ev.equals(selectedArrival)) {
                    g2.setStroke(new BasicStroke(2.5f));
                    drawArrow(g2, x1, y1, x2, y2);
                    g2.setStroke(new BasicStroke(1.5f));
                } else {
                    drawArrow(g2, x1, y1, x2, y2);
                }
                
                // store rendered event
                renderedEvents.add(new RenderedEvent(ev, true, x1, y1, x2, y2));
            }

            // Draw Departures (Blue, pointing away from center)
            for (var ev : currentDepartures) {
                double min = (ev.time % 3600.0) / 60.0;
                double baseAngle = (Math.PI / 2.0) - (min / 60.0) * 2.0 * Math.PI;
                
                // Starts inside, ends outside
                double r1 = r + 5;
                double r2 = r + 35;
                
                double x1 = cx + r1 * Math.cos(baseAngle);
                double y1 = cy - r1 * Math.sin(baseAngle);
                double x2 = cx + r2 * Math.cos(baseAngle - angleOffset);
                double y2 = cy - r2 * Math.sin(baseAngle - angleOffset);
                
                // Same rule as for arrivals: while anything is selected, only the selected
                // departure keeps full alpha.
                boolean isFaded = (selectedArrival != null || selectedDeparture != null) && !ev.equals(selectedDeparture);
                if (isFaded) g2.setColor(new Color(50, 120, 230, 40));
                else g2.setColor(new Color(50, 120, 230, 180));
                
                if (ev.equals(selectedDeparture)) {
                    g2.setStroke(new BasicStroke(2.5f));
                    drawArrow(g2, x1, y1, x2, y2);
                    g2.setStroke(new BasicStroke(1.5f));
                } else {
                    drawArrow(g2, x1, y1, x2, y2);
                }
                
                // store rendered event
                renderedEvents.add(new RenderedEvent(ev, false, x1, y1, x2, y2));
            }
            
            // Draw highlighted connection paths
            if (tableModel != null && selectedArrival != null) {
                RenderedEvent arrRendered = null;
                for (RenderedEvent rev : renderedEvents) {
                    // The loop runs to the end, so the last match would win. Only an identical
                    // event matches.
                    if (rev.isArrival && rev.event.equals(selectedArrival)) arrRendered = rev;
                }
                
                // Looks the arrival up in the full map, so connections to departures cut from the
                // table's columns are drawn as well. A null map means the arrival has no
                // connections, and no curves are drawn.
                Map<TransferAnalysis.StopEvent, TransferAnalysis.Connection> conns = tableModel.getConnectionsForArrival(selectedArrival);
                if (arrRendered != null && conns != null) {
                    g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    for (RenderedEvent rev : renderedEvents) {
                        if (!rev.isArrival && conns.containsKey(rev.event)) {
                            var conn = conns.get(rev.event);
                            int total = (int) Math.round(conn.totalTime / 60.0);
                            g2.setColor(TransferAnalysisDialog.getConnectionBgColor(total).darker()); // Darker shade for the path
                            // Draw a curve bent towards the center
                            java.awt.geom.QuadCurve2D curve = new java.awt.geom.QuadCurve2D.Double(
                                arrRendered.x2, arrRendered.y2, cx, cy, rev.x1, rev.y1);
                            g2.draw(curve);
                            renderedCurves.add(new RenderedCurve(curve, conn));
                        }
                    }
                }
            } else if (tableModel != null && selectedDeparture != null) {
                RenderedEvent depRendered = null;
                for (RenderedEvent rev : renderedEvents) {
                    if (!rev.isArrival && rev.event.equals(selectedDeparture)) depRendered = rev;
                }
                
                if (depRendered != null) {
                    g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    for (RenderedEvent rev : renderedEvents) {
                        if (rev.isArrival) {
                            // No reverse index exists, so every drawn arrival's row map is
                            // searched for the selected departure.
                            Map<TransferAnalysis.StopEvent, TransferAnalysis.Connection> conns = tableModel.getConnectionsForArrival(rev.event);
                            if (conns != null && conns.containsKey(selectedDeparture)) {
                                var conn = conns.get(selectedDeparture);
                                int total = (int) Math.round(conn.totalTime / 60.0);
                                g2.setColor(TransferAnalysisDialog.getConnectionBgColor(total).darker());
                                java.awt.geom.QuadCurve2D curve = new java.awt.geom.QuadCurve2D.Double(
                                    rev.x2, rev.y2, cx, cy, depRendered.x1, depRendered.y1);
                                g2.draw(curve);
                                renderedCurves.add(new RenderedCurve(curve, conn));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Draws the shaft, then a filled triangle at (x2, y2). Its barbs are 8 px long at ±π/7
         * (about 26°) from the reversed shaft direction.
         */
        private void drawArrow(Graphics2D g2, double x1, double y1, double x2, double y2) {
            g2.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
            double theta = Math.atan2(y2 - y1, x2 - x1);
            double phi = Math.PI / 7; // Angle of the arrow tips
            int barb = 8;
            
            int x3 = (int) (x2 - barb * Math.cos(theta - phi));
            int y3 = (int) (y2 - barb * Math.sin(theta - phi));
            int x4 = (int) (x2 - barb * Math.cos(theta + phi));
            int y4 = (int) (y2 - barb * Math.sin(theta + phi));
            
            g2.fillPolygon(new int[] {(int)x2, x3, x4}, new int[] {(int)y2, y3, y4}, 3);
        }
    }


    /**
     * Table model of the transfer matrix: rows are arrivals, the first two columns carry the
     * arrival description (service plus stop, arrival time), and every further column is a
     * departure holding the {@link TransferAnalysis.Connection} to that row, or {@code null} if
     * the departure is unreachable, or "-" if it belongs to the same line, so the renderer can
     * tell both apart.
     */
    private class TransferMatrixModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        /**
         * Sorted in place by resort, so they must be mutable. The constructor and installResult
         * always pass fresh ArrayLists.
         */
        private List<TransferAnalysis.StopEvent> rows; // Arrivals
        private List<TransferAnalysis.StopEvent> columns; // Departures
        private Map<TransferAnalysis.StopEvent, Map<TransferAnalysis.StopEvent, TransferAnalysis.Connection>> matrix;

        public TransferMatrixModel(List<TransferAnalysis.StopEvent> rows, List<TransferAnalysis.StopEvent> columns, Map<TransferAnalysis.StopEvent, Map<TransferAnalysis.StopEvent, TransferAnalysis.Connection>> matrix) {
            this.rows = rows;
            this.columns = columns;
            this.matrix = matrix;
        }

        public void updateData(List<TransferAnalysis.StopEvent> rows, List<TransferAnalysis.StopEvent> columns, Map<TransferAnalysis.StopEvent, Map<TransferAnalysis.StopEvent, TransferAnalysis.Connection>> matrix) {
            this.rows = rows;
            this.columns = columns;
            this.matrix = matrix;
            // Both JTables rebuild their columns on this event. Callers follow up with
            // adjustColumnWidths.
            fireTableStructureChanged();
        }
        
        /**
         * Only the order of the lists changes; the identity map stays valid. The structure event
         * again requires the column trimming done by updateLabelsAndSort.
         */
        public void resort() {
            rows.sort(eventOrder());
            columns.sort(eventOrder());
            fireTableStructureChanged();
        }

        public TransferAnalysis.StopEvent getArrival(int row) {
            // Out-of-range indices give null instead of throwing. Both renderers and the click
            // handler rely on this.
            if (row >= 0 && row < rows.size()) return rows.get(row);
            return null;
        }

        public Map<TransferAnalysis.StopEvent, TransferAnalysis.Connection> getConnectionsForArrival(TransferAnalysis.StopEvent arr) {
            // Null when the arrival has no connection at all. It works for any arrival in the full
            // result, not only the shown rows.
            return matrix.get(arr);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            // Example: 3 departures give 5 model columns, the first two being the arrival
            // description.
            return columns.size() + 2; // +2 for Description and Arrival Time
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) return "Arrival Service";
            if (column == 1) return "Time";
            // Departure columns have empty names because MultiLineHeaderRenderer draws their text
            // itself.
            return "";
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            TransferAnalysis.StopEvent arrival = rows.get(rowIndex);
            
            if (columnIndex == 0 || columnIndex == 1) {
                // Both description columns return the arrival itself. RowHeaderRenderer decides
                // from the column what to print.
                return arrival; 
            }

            TransferAnalysis.StopEvent departure = columns.get(columnIndex - 2);
            
            // Do not allow same line to same line
            if (arrival.pair.line.getId().equals(departure.pair.line.getId())) {
                return "-";
            }
            
            Map<TransferAnalysis.StopEvent, TransferAnalysis.Connection> rowMap = matrix.get(arrival);
            // Null both when the arrival has no row map and when this departure is missing in it,
            // which renders as an empty cell.
            return rowMap != null ? rowMap.get(departure) : null;
        }

        public TransferAnalysis.StopEvent getDeparture(int modelColumn) {
            if (modelColumn >= 2 && modelColumn - 2 < columns.size()) {
                return columns.get(modelColumn - 2);
            }
            return null;
        }
    }

    /**
     * Renders a single matrix cell: the transfer time as a heatmap value (green up to red as the
     * times grow) with the total time above the required transfer plus the waiting, a dash for
     * departures of the same line ("-"), or an empty cell for unreachable ones (null).
     */
    private class HeatmapRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            c.setHorizontalAlignment(CENTER);
            c.setOpaque(true);
            // The renderer is shared by all cells, so the tooltip from a previous connection cell
            // is cleared first.
            c.setToolTipText(null);
            int modelCol = table.convertColumnIndexToModel(column);

            if (value == null) {
                c.setText("");
                c.setBackground(new Color(245, 245, 245));
            } else if (value.equals("-")) {
                c.setText("-");
                c.setBackground(new Color(225, 225, 225)); // darker gray for the same line
                c.setForeground(Color.GRAY);
            } else if (value instanceof TransferAnalysis.Connection) {
                var conn = (TransferAnalysis.Connection) value;
                // Each value is rounded to whole minutes on its own. Example: 150 s gives
                // Math.round(2.5) = 3 min, and 149 s gives 2 min.
                int totalMin = (int) Math.round(conn.totalTime / 60.0);
                int reqMin = (int) Math.round(conn.requiredTime / 60.0);
                int waitMin = (int) Math.round(conn.pureWaitTime / 60.0);

                String mainText = totalMin + " min";
                String subText = "transfer: " + reqMin + " min + wait: " + waitMin + " min";
                c.setText("<html><center><span style='font-size:12px; font-weight:bold;'>" + mainText + "</span>"
                        + "<br><span style='font-size:9px; font-weight:normal; color:#333333;'>" + subText + "</span></center></html>");
                
                c.setToolTipText(String.format("<html><b>%s</b> arr. %s<br><b>%s</b> dep. %s<br>%d min in total (%d min transfer + %d min wait)</html>",
                        escape(getPairLabel(conn.arrival.pair)), formatSeconds(conn.arrival.time),
                        escape(getPairLabel(conn.departure.pair)), formatSeconds(conn.departure.time),
                        totalMin, reqMin, waitMin));

                Color bg, fg;
                bg = TransferAnalysisDialog.getConnectionBgColor(totalMin);
                fg = TransferAnalysisDialog.getConnectionFgColor(totalMin);

                c.setBackground(bg);
                c.setForeground(fg);
            }

            // The view row is used as the model row because no sorter is installed. The column
            // goes through modelCol, so getDeparture's offset of 2 applies. A highlighted row or
            // column, or a selected cell, gets the 2 px blue border.
            boolean isHighlightedRow = selectedArrival != null && selectedArrival.equals(tableModel.getArrival(row));
            boolean isHighlightedCol = selectedDeparture != null && selectedDeparture.equals(tableModel.getDeparture(modelCol));
            if (isHighlightedRow || isHighlightedCol || isSelected) {
                c.setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
            } else {
                c.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            }

            return c;
        }
    }
}
