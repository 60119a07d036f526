/*
 * Shows the points of every XY-Time layer held by the map panel in one frame, with a filterable,
 * sortable table per layer and, for layers with time data, a bar chart of averaged values. Each
 * LayerTab owns a set of checked points. Its table model reads that set for the checkbox column
 * and copies it into the map panel's selection model, while setSelectedPoints runs the other way
 * and splits map-selected points among layers by owner. Show-on-map zooms the panel to the chosen
 * points and highlights them. A single row with more than one measurement can be opened in a
 * modeless profile dialog that reuses the same bar chart. One layer is embedded directly; any
 * other count of layers goes into a tabbed pane.
 */
package de.quavario.studio.xyt;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

/**
 * Visual editor for XY-Time data points.
 * Provides a table view, sorting, filtering, and map synchronization.
 * Presents a separate tab per XY-Time layer when more than one is loaded.
 */
public class EditorDialogXyTime extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Map panel whose XY-Time layers fill the tabs and whose selection model, zoom and highlight
     * the tabs drive.
     */
    private final QuavaRioPanel myMyMatsimPanel;
    /**
     * Window raised after show-on-map; when null, nothing is raised.
     */
    private final Window parentWindow;

    /**
     * Added to the frame only when there is not exactly one layer.
     */
    private final JTabbedPane layerTabs = new JTabbedPane();
    /**
     * One entry per layer in the order Layer.inTabOrder returns; index i here is also tab index i
     * in layerTabs, which selectTabFor relies on.
     */
    private final List<LayerTab> tabs = new ArrayList<>();
    // the single center widget currently installed
    private Component installedCenter;

    /**
     * Constructs the editor dialog for the specified layer.
     *
     * @param parent     the parent window
     * @param manager    the manager holding the data to display
     * @param myMyMatsimPanel the main map panel to control (zoom/animate)
     */
    public EditorDialogXyTime(Window parent, XyTimeManager manager, QuavaRioPanel myMyMatsimPanel) {
        super("XY-Time Data Viewer");

        this.myMyMatsimPanel = myMyMatsimPanel;
        this.parentWindow = parent;

        setSize(1100, 800);
        setLocationRelativeTo(parent);

        setLayout(new BorderLayout(10, 10));

        // Tabs are built from every XY-Time layer of the panel, not only from the manager
        // argument; the argument only picks the tab shown first, and a manager not among the
        // panel's layers selects nothing.
        for (XyTimeManager m : Layer.inTabOrder(myMyMatsimPanel.getXyTimeLayers())
        ) {
            tabs.add(new LayerTab(m));
        }
        // With zero layers the else branch runs, so an empty tabbed pane is installed and
        // getShownLayer returns null.
        if (tabs.size() == 1) {
            // single layer: no tab header needed
            installedCenter = tabs.get(0);
        } else {
            for (LayerTab tab : tabs) {
                layerTabs.addTab(tab.manager.getDisplayName(), tab);
            }
            installedCenter = layerTabs;
        }
        if (installedCenter != null) {
            add(installedCenter, BorderLayout.CENTER);
        }
        // Must come after the install step, because selectTabFor does nothing unless layerTabs is
        // the installed center.
        selectTabFor(manager);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeBtn = new JButton("Close");
        closeBtn.addActionListener(e -> dispose());
        buttonPanel.add(closeBtn);
        add(buttonPanel, BorderLayout.SOUTH);

        UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * Switches an already open frame to the given layer; in single-layer mode there is nothing to
     * switch and the call has no effect.
     */
    public void showLayer(XyTimeManager manager) {
        selectTabFor(manager);
    }

    /**
     * Returns the selected tab's layer when tabs are shown, otherwise the first tab's layer; null
     * only when no layers exist.
     */
    public XyTimeManager getShownLayer() {
        if (tabs.isEmpty()) {
            return null;
        }
        if (installedCenter == layerTabs && layerTabs.getSelectedComponent() instanceof LayerTab tab) {
            return tab.manager;
        }
        return tabs.get(0).manager; // single embedded tab, or nothing selected yet
    }

    private void selectTabFor(XyTimeManager manager) {
        // A null manager, single-layer mode, or a manager found in no tab leaves the current
        // selection as it is.
        if (manager == null || installedCenter != layerTabs) {
            return;
        }
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).manager == manager) { // identity on purpose — the logical layer identity
                layerTabs.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Selects the given points in the tabs of the layers they belong to
     * (reverse synchronization: map → table).
     */
    public void setSelectedPoints(List<XyTimePoint> selectedPoints) {
        // A null list leaves every tab's checks unchanged, while an empty list clears them in
        // every tab.
        if (selectedPoints == null) {
            return;
        }
        LayerTab firstMatch = null;
        for (LayerTab tab : tabs) {
            List<XyTimePoint> own = new ArrayList<>();
            for (XyTimePoint pt : selectedPoints) {
                // A point goes to the tab whose manager is its owner; ownerless points go to every
                // tab whose point list contains them.
                if (pt.getOwner() == tab.manager
                        || (pt.getOwner() == null && tab.manager.getPoints().contains(pt))) {
                    own.add(pt);
                }
            }
            tab.setSelectedPoints(own); // propagates the filtered, per-tab subset
            if (firstMatch == null && !own.isEmpty()) {
                firstMatch = tab;
            }
        }
        // Brings forward the first tab, in tab order, that received at least one point.
        if (firstMatch != null && installedCenter == layerTabs) {
            layerTabs.setSelectedComponent(firstMatch);
        }
    }

    /**
     * Panel for one layer: an inner tabbed pane holding the table and, when the layer has times,
     * the chart. Its checkedPoints set feeds the model's checkbox column, the map selection and
     * show-on-map.
     */
    private class LayerTab extends JPanel {
        private static final long serialVersionUID = 1L;
        private final XyTimeManager manager;
        private JTable table;
        private XyTimeTableModel tableModel;
        private TableRowSorter<XyTimeTableModel> sorter;
        private List<JTextField> columnFilters;
        /**
         * Membership uses XyTimePoint's equals and hashCode; setSelectedPoints replaces the
         * contents, show-on-map only adds, and the checkbox column adds or removes single points.
         */
        final Set<XyTimePoint> checkedPoints = new HashSet<>(); // per-tab

        LayerTab(XyTimeManager manager) {
            super(new BorderLayout());
            this.manager = manager;
            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.addTab("Table List", createTablePanel());
            // Static layers get no chart at all, so the inner pane then holds only the table at
            // index 0.
            if (manager.getMaxTime() > 0.0) { // maxTime==0 means static-only
                tabbedPane.addTab("Time Profile Chart", createAnalysisPanel());
            }
            add(tabbedPane, BorderLayout.CENTER);
        }

        /**
         * Lets the static table model reach the outer frame's map panel through its parentTab
         * reference.
         */
        QuavaRioPanel panel() {
            return EditorDialogXyTime.this.myMyMatsimPanel;
        }

        private JPanel createTablePanel() {
            JPanel p = new JPanel(new BorderLayout(5, 5));
            // The model must exist before the renderers, sorter and format menu below use the
            // table.
            tableModel = new XyTimeTableModel(this, manager);
            table = new JTable(tableModel);
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            table.setCellSelectionEnabled(true); // cell selection highlight
            // Column widths stay as set instead of filling the viewport, so wide attribute tables
            // scroll sideways and each filter field can match its column width.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            MStudioTableUtils.applyPinHeaderRenderer(table, XyTimeTableModel.COL_SELECTED, "Pinned");
            // Gets the count of built-in columns computed in the model constructor, which
            // separates them from the attribute columns.
            MStudioTableUtils.setupColumnFormatMenu(table, tableModel.getFixedColumnCount());

            // The sorter reorders and hides view rows only; any selected view row must go through
            // convertRowIndexToModel before reaching the model.
            sorter = new TableRowSorter<>(tableModel);
            table.setRowSorter(sorter);

            MStudioTableUtils.applySelectionRenderers(table);
            MStudioTableUtils.setupSelectionClearOnEscape(table);
            MStudioTableUtils.setupImmediateCheckboxEdit(table);

            addRightClickContextMenu(table);

            // === FILTER PANEL SETUP ===
            JPanel filterPanel = new JPanel();
            // subtle border to separate it from the header
            filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
            // Filled with one field per column by rebuildFilterPanel; updateFilters and
            // syncFilterWidths index it by view column.
            columnFilters = new ArrayList<>();

            // Filter change listener
            DocumentListener filterListener = new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    // One listener is shared by all fields, and any edit in any field rebuilds the
                    // whole filter set.
                    updateFilters();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    updateFilters();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    updateFilters();
                }
            };

            // Must run before installFilterHeader, which receives the field list this call fills.
            rebuildFilterPanel(filterPanel, table, tableModel, columnFilters, filterListener);
            JScrollPane scrollPane = new JScrollPane(table);
            // remove the default border of the scroll pane
            scrollPane.setBorder(null);

            MStudioTableUtils.installFilterHeader(scrollPane, table, filterPanel, columnFilters);

            p.add(scrollPane, BorderLayout.CENTER);

            // Only margin changes resize the fields; adding, removing or moving a column does not,
            // and syncFilterWidths skips its work whenever the column and field counts differ.
            table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                @Override
                public void columnMarginChanged(ChangeEvent e) {
                    // Sync immediately as the user drags the column border
                    syncFilterWidths(table, columnFilters);
                }

                @Override
                public void columnAdded(TableColumnModelEvent e) {
                }

                @Override
                public void columnRemoved(TableColumnModelEvent e) {
                }

                @Override
                public void columnMoved(TableColumnModelEvent e) {
                }

                @Override
                public void columnSelectionChanged(ListSelectionEvent e) {
                }
            });

            // --- SORTING LISTENER ---
            // This specifically catches changes to sorting (order) that might happen
            // independently of margins
            sorter.addRowSorterListener(e -> {
                if (e.getType() == RowSorterEvent.Type.SORTED) {
                    // Use invokeLater to ensure the sort update has finished before we read bounds
                    SwingUtilities.invokeLater(() -> syncFilterWidths(table, columnFilters));
                }
            });

            // === BUTTON PANEL ===
            JPanel btnPanel = MStudioTableUtils.createWrapButtonPanel(0);

            JButton showBtn = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
            showBtn.addActionListener(e -> showOnMapAction());

            JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
            MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, table);

            // Button for single point time profile
            JButton viewProfileBtn = new ButtonUtils().createActionButtonWithIcon("View Time Profile",
                    "statistics.svg", 24);
            viewProfileBtn.addActionListener(e -> viewTimeProfileAction());

            btnPanel.add(showBtn);
            btnPanel.add(selectPinnedButton);
            btnPanel.add(viewProfileBtn);

            p.add(btnPanel, BorderLayout.SOUTH);

            return p;
        }

        /**
         * A right click on an unselected row replaces the selection with that row; a right click
         * inside an existing multi-row selection keeps it, so menu items act on every selected
         * row. With no row under the click and nothing selected, no menu appears.
         */
        private void addRightClickContextMenu(JTable table) {
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (!SwingUtilities.isRightMouseButton(e)) {
                        return;
                    }
                    int row = table.rowAtPoint(e.getPoint());
                    if (row >= 0 && !table.isRowSelected(row)) {
                        table.setRowSelectionInterval(row, row);
                    }
                    if (table.getSelectedRowCount() > 0) {
                        JPopupMenu popup = new JPopupMenu();
                        // Stores the clicked view column, or -1 outside any column, on the popup
                        // for the standard menu items.
                        popup.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
                        MStudioTableUtils.addStandardContextMenuItems(popup, table);
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });
        }

        private void showOnMapAction() {
            // Selected rows are added to checkedPoints but never removed from it, and the map
            // selection is then rebuilt from the whole set, so earlier checks stay selected on the
            // map. Only the rows selected now are zoomed to; with no row selected, all checked
            // points are.
            int[] rows = table.getSelectedRows();
            List<XyTimePoint> pointsToFocus = new ArrayList<>();
            if (rows.length > 0) {
                for (int r : rows) {
                    // Converts the view row so a sorted or filtered table still yields the right
                    // point.
                    int modelRow = table.convertRowIndexToModel(r);
                    XyTimePoint pt = tableModel.getPointAt(modelRow);
                    if (pt != null) {
                        this.checkedPoints.add(pt);
                        pointsToFocus.add(pt);
                    }
                }

                // Mirror the checked points into the map selection
                panel().getSelectionModel().clearSelection();
                for (XyTimePoint pt : this.checkedPoints) {
                    panel().getSelectionModel().addXyTimePointToSelection(pt);
                }

                // Update the table view to reflect the check marks
                tableModel.fireTableDataChanged();
            } else {
                pointsToFocus.addAll(this.checkedPoints);
            }
            if (pointsToFocus.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "Please select at least one row or check items using the 'Selected' column.");
                return;
            }
            // Calculate Envelope in JTS (Map) coordinate system
            Envelope env = new Envelope(); // JTS
            List<MStudioCoord> coordsToAnimate = new ArrayList<>();

            for (XyTimePoint pt : pointsToFocus) {
                env.expandToInclude(pt.getCoord().getX(), pt.getCoord().getY());
                coordsToAnimate.add(pt.getCoord());
            }

            // With at least one point the envelope is never null here, since the empty case
            // returned above.
            if (!env.isNull()) {
                // Example: one point, or several at the same spot, gives a zero-size box that
                // grows by 500 on each side to 1000 by 1000. A 1000 by 200 box grows by 100 and 20
                // on each side instead, to 1200 by 240.
                if (env.getWidth() == 0 && env.getHeight() == 0) {
                    env.expandBy(500); // fixed buffer in map units
                } else {
                    // Points lying on one horizontal line give width but zero height, so the box
                    // keeps zero height.
                    env.expandBy(env.getWidth() * 0.1, env.getHeight() * 0.1);
                }
                panel().zoomToMatsimEnvelope(env);
            }

            // Instant Highlight
            panel().playPositionHighlight(coordsToAnimate);
            // Highlights every focused point, not only the newly selected ones.
            panel().repaint();

            // Raises the parent window above this frame after the map has moved.
            if (parentWindow != null) {
                parentWindow.toFront();
                parentWindow.requestFocus();
            }
        }

        private void viewTimeProfileAction() {
            int[] rows = table.getSelectedRows();
            // Needs exactly one selected view row; the profile dialog is modeless, so several can
            // be open at once while the table stays usable.
            if (rows.length != 1) {
                JOptionPane.showMessageDialog(this,
                        "Please select exactly one row (grid point) to view its time profile.",
                        "Selection Error", JOptionPane.WARNING_MESSAGE);
                return;
            }

            int modelRow = table.convertRowIndexToModel(rows[0]);
            XyTimePoint pt = tableModel.getPointAt(modelRow);

            // Points with zero or one measurement have no series to plot and are rejected.
            if (pt.getMeasurements().isEmpty() || pt.getMeasurements().size() <= 1) {
                JOptionPane.showMessageDialog(this,
                        "The selected point does not have a time series (static data only).",
                        "No Time Data", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // This frame is the dialog's owner, and the dialog centers itself on it.
            DialogXyTimePointProfile dialog = new DialogXyTimePointProfile(EditorDialogXyTime.this, pt);
            dialog.setVisible(true);
        }

        private JPanel createAnalysisPanel() {
            JPanel p = new JPanel(new BorderLayout());

            // Average the values of all points per exact timestamp; negative times are skipped
            Map<Double, Double> timeToSum = new TreeMap<>();
            // Example: point A with {0: 2, 3600: 4} and point B with {0: 6} give sums {0: 8, 3600:
            // 4}, counts {0: 2, 3600: 1} and averages {0: 4, 3600: 4}. A timestamp present in only
            // some points is averaged over those points alone. The TreeMaps keep times ascending,
            // and the result is computed once, when the tab is built.
            Map<Double, Integer> timeToCount = new TreeMap<>();

            for (XyTimePoint pt : manager.getPoints()) {
                for (Map.Entry<Double, Double> e : pt.getMeasurements().entrySet()) {
                    double t = e.getKey();
                    if (t >= 0) {
                        timeToSum.put(t, timeToSum.getOrDefault(t, 0.0) + e.getValue());
                        timeToCount.put(t, timeToCount.getOrDefault(t, 0) + 1);
                    }
                }
            }

            // Calc Avg
            Map<Double, Double> timeToAvg = new TreeMap<>();
            for (Map.Entry<Double, Double> e : timeToSum.entrySet()) {
                // Every key in the sum map was counted at least once, because both maps are filled
                // in the same step.
                timeToAvg.put(e.getKey(), e.getValue() / timeToCount.get(e.getKey()));
            }

            p.add(new BarChartPanel(timeToAvg, "Average Values Aggregated over Time"), BorderLayout.CENTER);
            return p;
        }

        /**
         * Replaces this tab's checks with the given points instead of merging, then sorts by the
         * checkbox column descending, so checked rows (true) come first.
         */
        void setSelectedPoints(List<XyTimePoint> selectedPoints) {
            if (selectedPoints == null) {
                return;
            }
            this.checkedPoints.clear();
            this.checkedPoints.addAll(selectedPoints);
            // Overrides any sort key the user had chosen.
            sorter.setSortKeys(List.of(new RowSorter.SortKey(XyTimeTableModel.COL_SELECTED, SortOrder.DESCENDING)));
            sorter.sort();
            // Unlike setRowChecked, this path does not write to the map selection model.
            tableModel.fireTableDataChanged();
            // Switch this tab's inner view (table ↔ chart) to the table.
            for (Component c : getComponents()) {
                // Index 0 is always the table tab, since the constructor adds it first.
                if (c instanceof JTabbedPane) {
                    ((JTabbedPane) c).setSelectedIndex(0);
                    break;
                }
            }
        }

        /**
         * Updates the current filters based on the text fields.
         * Iterates over every column (i).
         */
        private void updateFilters() {
            // Blank fields add nothing, and a field whose text yields no filter is skipped. The
            // rest are AND-combined, so a row must pass every non-empty field; with none left, the
            // sorter's filter is removed and all rows show.
            List<RowFilter<Object, Object>> filters = new ArrayList<>();
            if (columnFilters == null) {
                // Returns without change when called before the field list exists.
                return;
            }

            // Iterate 0 to size-1. Filter field i sits over view column i, so it is mapped to its
            // model column.
            for (int i = 0; i < columnFilters.size(); i++) {
                String text = columnFilters.get(i).getText();
                if (text == null || text.trim().isEmpty()) {
                    continue;
                }

                // Example: if the user drags model column 5 to view position 2, field 2 filters
                // model column 5 and parses by that column's class.
                int modelColumn = table.convertColumnIndexToModel(i);
                Class<?> columnClass = tableModel.getColumnClass(modelColumn);
                RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
                if (columnFilter != null) {
                    filters.add(columnFilter);
                }
            }

            // Apply the filter(s) to the sorter.
            sorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
        }

        // Helper for Numeric Filter...
        private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
            return MStudioTableUtils.createNumericFilter(text, columnIndex);
        }

        /**
         * Rebuilds the filter panel with one text field per column.
         */
        private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model,
                List<JTextField> filters, DocumentListener listener) {
            MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
        }

        /**
         * Synchronizes the filter text field widths with the actual table column widths.
         */
        private void syncFilterWidths(JTable table, List<JTextField> filters) {
            // Safety checks to prevent crashing during initialization or removal
            if (table == null || table.getColumnModel() == null || filters == null) {
                return;
            }

            // Check mismatch: Safety check if we are out of sync
            if (table.getColumnCount() != filters.size()) {
                return;
            }

            // Matches field i to view column i. Example: a column 120 pixels wide gives its field
            // a fixed 120 by 24 size, so the field neither grows nor shrinks away from the column
            // width.
            for (int i = 0; i < table.getColumnCount(); i++) {
                int colWidth = table.getColumnModel().getColumn(i).getWidth();
                JTextField filterField = filters.get(i);

                // Set fixed size to force text fields to respect the column width
                Dimension size = new Dimension(colWidth, 24);
                filterField.setMinimumSize(size);
                filterField.setPreferredSize(size);
                filterField.setMaximumSize(size);
            }

            // Trigger layout update on the panel containing the filters
            if (!filters.isEmpty()) {
                // Revalidates the first field's parent, taken as the container of all fields, so
                // the new sizes take effect.
                JPanel parent = (JPanel) filters.get(0).getParent();
                parent.revalidate();
                parent.repaint();
            }
        }
    }

    /**
     * Internal table model for displaying XyTimePoints.
     */
    static class XyTimeTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {

        private final EditorDialogXyTime.LayerTab parentTab;
        private final List<XyTimePoint> points;
        private final XyTimeManager manager;
        /**
         * The checkbox column is always model column 0, because SELECTED is added first;
         * isCellEditable and setValueAt test index 0 directly.
         */
        public static final int COL_SELECTED = 0;

        // Aggregation/Time mode columns
        private enum Kind {
            SELECTED, INDEX, X, Y, TIME, END, VALUE, ROWS, MIN, MAX, AVG, ATTRIBUTE
        }

        /**
         * kinds.get(c) and names.get(c) describe model column c; both grow only through add.
         */
        private final List<Kind> kinds = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final String[] attributeNames;
        /**
         * Count of built-in columns, which precede all attribute columns.
         */
        private int fixedColumns;
        /**
         * True between beginBulkSelectionChange and endBulkSelectionChange; while set,
         * setRowChecked updates checkedPoints only and leaves the map alone.
         */
        private boolean inBulkSelectionChange = false;

        @Override
        public void beginBulkSelectionChange() {
            inBulkSelectionChange = true;
        }

        @Override
        public void endBulkSelectionChange() {
            // Ending a batch syncs the whole checked set to the map once, then notifies the
            // selection model's listener and repaints. invokeLater runs this on a later turn of
            // the event loop, after the events still queued.
            inBulkSelectionChange = false;
            SwingUtilities.invokeLater(() -> {
                syncCheckedPointsToMap();
                parentTab.panel().getSelectionModel().notifyListener();
                parentTab.panel().repaint();
            });
        }

        /**
         * Calls clearSelection first and then adds each of this tab's checked points, so the map
         * selection is rebuilt from this tab's set rather than merged into it.
         */
        private void syncCheckedPointsToMap() {
            parentTab.panel().getSelectionModel().clearSelection();
            for (XyTimePoint point : parentTab.checkedPoints) {
                parentTab.panel().getSelectionModel().addXyTimePointToSelection(point);
            }
        }


        public XyTimeTableModel(EditorDialogXyTime.LayerTab parentTab, XyTimeManager manager) {
            this.parentTab = parentTab;
            this.manager = manager;
            this.points = manager.getPoints();
            this.attributeNames = manager.getAttributeNames();

            add(Kind.SELECTED, "");
            add(Kind.INDEX, "Index");
            add(Kind.X, "X");
            add(Kind.Y, "Y");

            // A layer counts as timed when it has end times or its minimum and maximum times
            // differ; for example, rows all at time 0 without end times give no Time column.
            boolean timed = manager.hasEndTimes() || manager.getMinTime() != manager.getMaxTime();

            // Example: with end times and a value column the built-in columns are SELECTED, INDEX,
            // X, Y, TIME, END and VALUE, so fixedColumns is 7.
            if (manager.isOnePointPerRow()) {
                if (timed) {
                    add(Kind.TIME, "Time");
                }
                if (manager.hasEndTimes()) {
                    add(Kind.END, "End Time");
                }
                if (manager.hasValueColumn()) {
                    add(Kind.VALUE, "Value");
                }
            } else {
                // Summary layout: a row count, a First Time column only when the layer has end
                // times, and, with a value column, min, max and average over each point's
                // measurements.
                add(Kind.ROWS, "Rows");
                if (manager.hasEndTimes()) {
                    add(Kind.TIME, "First Time");
                }
                if (manager.hasValueColumn()) {
                    add(Kind.MIN, "Min Value");
                    add(Kind.MAX, "Max Value");
                    add(Kind.AVG, "Avg Value");
                }
            }

            // Taken before the attribute columns are appended, so it counts exactly the built-in
            // columns.
            this.fixedColumns = kinds.size();

            for (String name : attributeNames) {
                add(Kind.ATTRIBUTE, name);
            }
        }

        private void add(Kind kind, String name) {
            kinds.add(kind);
            names.add(name);
        }

        public int getFixedColumnCount() {
            return fixedColumns;
        }

        @Override
        public boolean isRowChecked(int modelRow) {
            // Takes a model row; callers must convert view indices first.
            return parentTab.checkedPoints.contains(getPointAt(modelRow));
        }

        @Override
        public void setRowChecked(int modelRow, boolean checked) {
            XyTimePoint pt = getPointAt(modelRow);
            // Outside a bulk change, every toggle rebuilds the map selection at once, but without
            // the notifyListener and repaint calls that endBulkSelectionChange makes.
            if (checked) parentTab.checkedPoints.add(pt);
            else parentTab.checkedPoints.remove(pt);
            if (!inBulkSelectionChange) {
                syncCheckedPointsToMap();
            }
        }

        public XyTimePoint getPointAt(int row) {
            return points.get(row);
        }

        @Override
        public int getRowCount() {
            return points.size();
        }

        @Override
        public int getColumnCount() {
            return kinds.size();
        }

        @Override
        public String getColumnName(int col) {
            return names.get(col);
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Column classes steer the sorter and renderers: Integer and Double columns sort
            // numerically. Attribute columns are Double only when the manager reports them
            // numeric, otherwise String.
            switch (kinds.get(col)) {
                case SELECTED:
                    return Boolean.class;
                case INDEX:
                case ROWS:
                    return Integer.class;
                case ATTRIBUTE:
                    return manager.isNumericAttribute(names.get(col)) ? Double.class : String.class;
                default:
                    return Double.class;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // rowIndex is a model row; the row update repaints its checkbox.
            if (columnIndex == 0) {
                setRowChecked(rowIndex, (Boolean) aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            XyTimePoint pt = points.get(row);
            TreeMap<Double, Double> m = pt.getMeasurements();

            switch (kinds.get(col)) {
                case SELECTED:
                    return isRowChecked(row);
                case INDEX:
                    // Returns the model row, so the index stays tied to the point's list position
                    // under any sort or filter.
                    return row;
                case X:
                    return pt.getCoord().getX();
                case Y:
                    return pt.getCoord().getY();
                case TIME: {
                    if (m.isEmpty()) {
                        return null;
                    }
                    // The first key is the earliest measurement time; an infinite time shows as an
                    // empty cell.
                    double t = m.firstKey();
                    return Double.isInfinite(t) ? null : t;
                }
                case END:
                    // Show null instead of Infinity
                    if (pt.getEndTimes() == null || pt.getEndTimes().isEmpty()) {
                        return null;
                    }
                    // Uses the value of the end-times entry with the lowest key; an infinite end
                    // shows as an empty cell.
                    double end = pt.getEndTimes().firstEntry().getValue();
                    return Double.isInfinite(end) ? null : end;

                case VALUE:
                    // Value of the earliest measurement.
                    return m.isEmpty() ? null : m.firstEntry().getValue();
                case ROWS:
                    return m.size();
                case MIN:
                    // Empty measurement maps show 0.0 for min, max and average rather than an
                    // empty cell. Example: {0: 2, 60: 5, 120: 8} gives min 2, max 8 and average 15
                    // / 3 = 5.
                    return m.values().stream().min(Double::compare).orElse(0.0);
                case MAX:
                    return m.values().stream().max(Double::compare).orElse(0.0);
                case AVG:
                    return m.isEmpty() ? 0.0 : m.values().stream().mapToDouble(Double::doubleValue).sum() / m.size();
                case ATTRIBUTE: {
                    if (m.isEmpty()) {
                        return null;
                    }
                    // Attributes are read at the point's earliest measurement time; a point
                    // without measurements shows an empty cell.
                    Object v = manager.getAttributeAt(pt, names.get(col), m.firstKey());
                    // A non-numeric value in a numeric column becomes an empty cell, so the Double
                    // sorter and renderer never get a String.
                    if (getColumnClass(col) == Double.class && !(v instanceof Number)) {
                        return null;
                    }
                    return v;
                }
                default:
                    return null;
            }
        }
    }

    /**
     * Dialog showing detailed time-series data for a single point.
     */
    public static class DialogXyTimePointProfile extends JDialog {

        private static final long serialVersionUID = 1L;

        public DialogXyTimePointProfile(Window parent, XyTimePoint pt) {
            // Modeless dialog titled with the point's raw coordinates; both tabs show the same
            // measurement map.
            super(parent, "Time Profile for Point (" + pt.getCoord().getX() + ", " + pt.getCoord().getY() + ")",
                    ModalityType.MODELESS);
            setSize(700, 500);
            setLocationRelativeTo(parent);
            setLayout(new BorderLayout(10, 10));

            Map<Double, Double> measurements = pt.getMeasurements();

            // Tabbed View: Table or Chart
            JTabbedPane tabs = new JTabbedPane();

            // 1. Table View
            String[] cols = {"Time", "Value"};
            // One row per measurement in the map's iteration order, which is ascending time for
            // the TreeMap that getMeasurements returns.
            Object[][] data = new Object[measurements.size()][2];
            int i = 0;
            for (Map.Entry<Double, Double> e : measurements.entrySet()) {
                // Times are shown with the HH:MM:SS pattern; values stay raw doubles.
                data[i][0] = MStudioTimeFormatUtils.writeTime(e.getKey(), "HH:MM:SS");
                data[i][1] = e.getValue();
                i++;
            }
            JTable pointTable = new JTable(data, cols);
            tabs.addTab("Data Table", new JScrollPane(pointTable));

            // 2. Chart View (Simple Bar Chart)
            // Uses the BarChartPanel class defined below
            tabs.addTab("Chart", new BarChartPanel(measurements, "Values over Time for Single Point"));

            add(tabs, BorderLayout.CENTER);

            JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton closeBtn = new JButton("Close");
            closeBtn.addActionListener(e -> dispose());
            bottom.add(closeBtn);
            add(bottom, BorderLayout.SOUTH);
        }
    }

    /**
     * Simple bar chart of values over time, drawn in paintComponent().
     */
    private static class BarChartPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        private final Map<Double, Double> timeToVal;
        private final String title;
        private double maxVal = 0;
        /**
         * The defaults of 0 and 86400 remain only for an empty map, which paintComponent never
         * draws.
         */
        private double minTime = 0, maxTime = 86400;

        public BarChartPanel(Map<Double, Double> data, String title) {
            this.timeToVal = data;
            this.title = title;

            // Calculate Data Bounds
            if (!timeToVal.isEmpty()) {
                // The orElse fallbacks never apply, because the map is non-empty here.
                maxVal = timeToVal.values().stream().max(Double::compare).orElse(1.0);
                minTime = timeToVal.keySet().stream().min(Double::compare).orElse(0.0);
                maxTime = timeToVal.keySet().stream().max(Double::compare).orElse(86400.0);
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Draws nothing for an empty map, or when the largest value is exactly zero, since bar
            // heights are divided by maxVal.
            if (timeToVal.isEmpty() || maxVal == 0) {
                return;
            }

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int MARGIN_LEFT = 70;
            int MARGIN_BOTTOM = 40;
            int MARGIN_TOP = 30;
            int MARGIN_RIGHT = 30;

            int w = getWidth();
            int h = getHeight();
            int plotW = w - MARGIN_LEFT - MARGIN_RIGHT;
            int plotH = h - MARGIN_TOP - MARGIN_BOTTOM;

            // --- 1. Draw Axes ---
            g2.setColor(Color.DARK_GRAY);
            g2.setStroke(new BasicStroke(2));
            // X-Axis
            g2.drawLine(MARGIN_LEFT, h - MARGIN_BOTTOM, w - MARGIN_RIGHT, h - MARGIN_BOTTOM);
            // Y-Axis
            g2.drawLine(MARGIN_LEFT, MARGIN_TOP, MARGIN_LEFT, h - MARGIN_BOTTOM);

            // --- 2. Draw Bars with Mapped Coordinates ---
            double timeRange = Math.max(1.0, maxTime - minTime);
            // timeRange is at least 1, so a single timestamp still maps without dividing by zero.
            // Example: plotW 1000 and 3 entries give bars max(3, 333.3 - 1) = 332.3 wide;
            // positions come from the times, so close timestamps can overlap.
            double barWidth = Math.max(3, (double) plotW / timeToVal.size() - 1);

            g2.setColor(new Color(50, 150, 250, 200));

            for (Map.Entry<Double, Double> e : timeToVal.entrySet()) {
                double t = e.getKey();
                double val = e.getValue();

                // Map X
                int px = MARGIN_LEFT + (int) (((t - minTime) / timeRange) * plotW);
                // Map Y (Inverted)
                int py = (h - MARGIN_BOTTOM) - (int) ((val / maxVal) * plotH);

                // Example: minTime 0, maxTime 7200, plotW 1000 and t 3600 put the bar center at 70
                // + 500 = 570; a value of half maxVal with plotH 500 raises the top 250 above the
                // axis. Negative values give a negative height, which fillRect does not draw.
                int bh = (h - MARGIN_BOTTOM) - py;

                g2.fillRect(px - (int) (barWidth / 2), py, (int) barWidth, bh);
            }

            // --- 3. Draw Y-Axis Labels & Grid ---
            g2.setColor(Color.GRAY);
            g2.setStroke(new BasicStroke(1));
            g2.setFont(new Font("SansSerif", Font.PLAIN, 11));
            DecimalFormat df = new DecimalFormat("#,###.##");

            // Six labels from 0 to maxVal in fifths; grid lines for all but the zero line, which
            // the x axis already covers.
            for (int i = 0; i <= 5; i++) {
                double v = maxVal * i / 5.0;
                int py = (h - MARGIN_BOTTOM) - (int) ((v / maxVal) * plotH);

                // Tick
                g2.drawLine(MARGIN_LEFT - 5, py, MARGIN_LEFT, py);
                // Label
                String txt = df.format(v);
                int tw = g2.getFontMetrics().stringWidth(txt);
                g2.drawString(txt, MARGIN_LEFT - 8 - tw, py + 4);

                // Grid Line (light)
                if (i > 0) {
                    g2.setColor(new Color(220, 220, 220));
                    g2.drawLine(MARGIN_LEFT, py, w - MARGIN_RIGHT, py);
                    g2.setColor(Color.GRAY);
                }
            }

            // --- 4. Draw X-Axis Labels (Times) ---
            g2.setColor(Color.DARK_GRAY);
            // Determine step size for time ticks (e.g., every 3 hours if range > 12h)
            double rangeHours = timeRange / 3600.0;
            // Example: a 30 hour range picks a 6 hour step; ranges up to 6 hours tick every hour.
            double stepHours = 1.0;
            if (rangeHours > 48) {
                stepHours = 12.0;
            } else if (rangeHours > 24) {
                stepHours = 6.0;
            } else if (rangeHours > 12) {
                stepHours = 3.0;
            } else if (rangeHours > 6) {
                stepHours = 2.0;
            }

            // Example: minTime 5400 (1.5 h) starts ticks at 7200; ticks continue up to and
            // including maxTime.
            double startT = Math.ceil(minTime / 3600.0) * 3600.0; // Start at next full hour
            for (double t = startT; t <= maxTime; t += stepHours * 3600.0) {
                int px = MARGIN_LEFT + (int) (((t - minTime) / timeRange) * plotW);

                // Tick
                g2.drawLine(px, h - MARGIN_BOTTOM, px, h - MARGIN_BOTTOM + 5);

                String tStr = MStudioTimeFormatUtils.writeTime(t, "HH:MM:SS");
                int tw = g2.getFontMetrics().stringWidth(tStr);
                // Skips labels that would reach more than 10 pixels past either plot edge, though
                // their ticks are still drawn.
                if (px - tw / 2 > MARGIN_LEFT - 10 && px + tw / 2 < w - MARGIN_RIGHT + 10) {
                    g2.drawString(tStr, px - tw / 2, h - MARGIN_BOTTOM + 20);
                }
            }

            // --- 5. Title ---
            g2.setFont(new Font("SansSerif", Font.BOLD, 12));
            // The title sits 10 pixels above the top margin, left-aligned with the y axis.
            g2.drawString(title, MARGIN_LEFT, MARGIN_TOP - 10);
        }
    }
}
