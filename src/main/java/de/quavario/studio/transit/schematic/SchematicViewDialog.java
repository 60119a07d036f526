/*
 * Builds a modal dialog that draws a set of transit routes as schematic graphics in up to three
 * tabs: a whole-network overview, one chosen route, and one chosen stop with its departure and
 * arrival tables. The constructor first gives each line a colour and indexes every stop facility
 * and the routes that call at it, and the tabs and the stop-label options read those maps. The
 * current stop label, layout method, colour mode and station style live in dialog fields. The
 * top-bar selectors change them and run hook lists that each tab filled while it was built, so the
 * views rebuild or update in place. The graphics can be exported as HTML or PNG, and the stop
 * tables as CSV.
 */
package de.quavario.studio.transit.schematic;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class SchematicViewDialog extends JDialog {

    /**
     * Eight-colour palette that getColorForLine indexes by the hash of a line id, so the same line
     * id always gets the same colour, though two lines can share one.
     */
    private static final Color[] LINE_COLORS = {
            new Color(228, 26, 28), new Color(55, 126, 184), new Color(77, 175, 74),
            new Color(152, 78, 163), new Color(255, 127, 0), new Color(255, 255, 51),
            new Color(166, 86, 40), new Color(247, 129, 191)
    };
    /**
     * Line id to colour, filled by getColorForLine. The constructor fills it up front for every
     * line in the route-to-line map, because the schematic panels and the Line-column renderer
     * read this map directly and never call getColorForLine.
     */
    private final Map<Id<PtLine>, Color> lineIdToColorMap = new HashMap<>();
    /**
     * Stop facility id to the routes that call there, built by preprocessStopMappings. A route is
     * added once per visit, so a route that calls at the same stop twice appears twice in its
     * list.
     */
    private final Map<Id<PtStopFacility>, List<PtRoute>> stopToRoutesMap = new HashMap<>();
    /**
     * Every stop facility reached by any route, keyed by id. It supplies the stop dropdown entries
     * and the stop label options.
     */
    private final Map<Id<PtStopFacility>, PtStopFacility> stopIdToFacilityMap = new HashMap<>();

    /**
     * Dropdown item for the Single Route View. It pairs a route with its line, which is null when
     * the route is not in the route-to-line map, and toString gives the visible text.
     */
    private static class RouteWrapper {
        final PtRoute route;
        final PtLine line;

        RouteWrapper(PtRoute route, PtLine line) {
            this.route = route;
            this.line = line;
        }

        @Override
        public String toString() {
            return "Line: " + (line != null ? line.getId() : "Unknown") + " - Route: " + route.getId();
        }
    }

    /**
     * Dropdown item for the Single Stop View. Its text is fixed when it is built, so
     * fillStopSelector creates new wrappers whenever the label option changes.
     */
    private static class StopWrapper {
        final PtStopFacility stop;
        final String displayName;

        StopWrapper(PtStopFacility stop, String stopLabel) {
            this.stop = stop;
            String value = SchematicStopLabel.valueOrNull(stop, stopLabel);
            // A label value with any option other than "Stop ID" gives "value (id)", for example
            // "Main St (s12)". With no value or with the "Stop ID" option, the text is just the
            // id, so entries stay unique by id.
            this.displayName = value != null && !"Stop ID".equals(stopLabel) ? value + " (" + stop.getId() + ")" : stop.getId().toString();
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Current stop label option, shared by all tabs and the timetable descriptions. The Stop Label
     * selector replaces it before it runs stopLabelListeners.
     */
    private String stopLabel = "Stop Name";

    // Hooks run when the stop label changes, so each view can rebuild itself.
    private final List<Runnable> stopLabelListeners = new ArrayList<>();

    // How the schematic is laid out; views register a hook here to re-layout in place.
    private SchematicLayoutMethod layoutMethod = SchematicLayoutMethod.DEFAULT;
    private final List<Runnable> layoutMethodListeners = new ArrayList<>();

    // Route colours from the map's transit line/route styler, or null if none is known.
    private final Function<PtRoute, Color> styledColour;
    /**
     * Colour mode shared by all panels. createSchematicControls reads it when it builds controls
     * for a panel, and each panel's Colours selector writes it.
     */
    private SchematicLineColours lineColours = SchematicLineColours.DEFAULT;
    /**
     * Stop drawing style, shared in the same way as lineColours.
     */
    private SchematicStationStyle stationStyle = SchematicStationStyle.BARS;

    /**
     * The Line Width slider works in tenths, so 300 means a maximum line width of 30.0.
     */
    static final int MAX_LINE_WIDTH_TENTHS = 300; // upper end of the Line Width slider (divisor: 10), in tenths

    /**
     * Passes no route styler, which leaves the Colours selector disabled in every panel.
     */
    public SchematicViewDialog(JFrame parent, List<PtRoute> routes, Map<Id<PtRoute>, PtLine> routeToLineMap, Id<PtStopFacility> selectedStopId) {
        this(parent, routes, routeToLineMap, selectedStopId, null);
    }

    /**
     * styledColour may be null, and then the rule-based colour mode cannot be chosen.
     */
    public SchematicViewDialog(JFrame parent, List<PtRoute> routes, Map<Id<PtRoute>, PtLine> routeToLineMap,
                               Id<PtStopFacility> selectedStopId, Function<PtRoute, Color> styledColour) {
        super(parent, "Schematic View", true);
        this.styledColour = styledColour;
        setSize(1400, 900);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());

        // Gives every known line its colour before any panel reads lineIdToColorMap. Null line
        // values get black and are not stored.
        routeToLineMap.values().forEach(this::getColorForLine);
        // Must run before the label selector and the tabs are built, because both read the stop
        // maps.
        preprocessStopMappings(routes);

        // The options are computed from the stop facilities that were just collected.
        JComboBox<String> stopLabelSelector = new JComboBox<>(
                SchematicStopLabel.options(stopIdToFacilityMap.values()).toArray(new String[0]));
        stopLabelSelector.setSelectedItem(stopLabel);
        // Each tab registered its own hook, so one change updates all of them.
        stopLabelSelector.addActionListener(e -> {
            stopLabel = (String) stopLabelSelector.getSelectedItem();
            stopLabelListeners.forEach(Runnable::run);
        });

        JComboBox<SchematicLayoutMethod> layoutSelector = new JComboBox<>(SchematicLayoutMethod.values());
        layoutSelector.setSelectedItem(layoutMethod);
        layoutSelector.setToolTipText("How the network overview and the single stop graphic are laid out");
        layoutSelector.addActionListener(e -> {
            layoutMethod = (SchematicLayoutMethod) layoutSelector.getSelectedItem();
            layoutMethodListeners.forEach(Runnable::run);
        });

        JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        labelPanel.add(new JLabel("Layout:"));
        labelPanel.add(layoutSelector);
        labelPanel.add(Box.createHorizontalStrut(15));
        labelPanel.add(new JLabel("Stop Label:"));
        labelPanel.add(stopLabelSelector);
        add(labelPanel, BorderLayout.NORTH);

        JTabbedPane tabbedPane = new JTabbedPane();
        // With no routes, neither graphic tab is added. The stop map is then empty as well, so the
        // tabbed pane stays empty.
        if (!routes.isEmpty()) tabbedPane.addTab("Network Overview", createNetworkOverviewPanel(routes, routeToLineMap));
        if (!routes.isEmpty()) tabbedPane.addTab("Single Route View", createSingleRouteViewPanel(routes, routeToLineMap));

        // The stop tab appears only if at least one route has at least one stop.
        if (!stopToRoutesMap.isEmpty()) {
            JPanel stopPanel = createSingleStopViewPanel(routes, routeToLineMap, selectedStopId);
            tabbedPane.addTab("Single Stop View", stopPanel);
            // The stop tab is brought to the front only when the requested stop is served by one
            // of the routes.
            if (selectedStopId != null && stopIdToFacilityMap.containsKey(selectedStopId)) {
                tabbedPane.setSelectedComponent(stopPanel);
            }
        }
        add(tabbedPane, BorderLayout.CENTER);

        // Ctrl/Cmd-W closes the schematic
        UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * Clears both maps first so a second call does not mix in earlier data. Facilities with the
     * same id overwrite one another in stopIdToFacilityMap, and only the last one seen is kept.
     */
    private void preprocessStopMappings(List<PtRoute> routes) {
        stopToRoutesMap.clear();
        stopIdToFacilityMap.clear();
        for (PtRoute route : routes) {
            for (PtRouteStop stop : route.getPtRouteStops()) {
                PtStopFacility facility = stop.getPtStopFacility();
                stopIdToFacilityMap.put(facility.getId(), facility);
                stopToRoutesMap.computeIfAbsent(facility.getId(), k -> new ArrayList<>()).add(route);
            }
        }
    }

    /**
     * Builds the stop tab: a stop dropdown and a passenger-view checkbox on top, and a split pane
     * below with the stop's graphic on the left and sortable departure and arrival tables on the
     * right. One shared listener rebuilds both halves.
     */
    private JPanel createSingleStopViewPanel(List<PtRoute> allRoutes, Map<Id<PtRoute>, PtLine> routeToLineMap, Id<PtStopFacility> preSelectedId) {
        JPanel mainPanel = new JPanel(new BorderLayout());
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // The graphic on the left gets 65% of any extra width when the dialog is resized.
        splitPane.setResizeWeight(0.65);

        JPanel graphicContainer = new JPanel(new BorderLayout());

        String[] columns = {"Time", "Line", "Route", "Direction"};
        // The cells are read-only because the rows are rebuilt from the timetable on every change.
        DefaultTableModel depTableModel = new DefaultTableModel(columns, 0) { @Override public boolean isCellEditable(int r, int c) { return false; } };
        // With the row sorter on, the user can sort by any column. The CSV export reads cells in
        // view order, so it follows that sort.
        JTable departureTable = new JTable(depTableModel); departureTable.setFillsViewportHeight(true); departureTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); departureTable.setAutoCreateRowSorter(true);

        DefaultTableModel arrTableModel = new DefaultTableModel(columns, 0) { @Override public boolean isCellEditable(int r, int c) { return false; } };
        JTable arrivalTable = new JTable(arrTableModel); arrivalTable.setFillsViewportHeight(true); arrivalTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); arrivalTable.setAutoCreateRowSorter(true);

        // Colours the Line column's text with the line colour, darkened when too light
        DefaultTableCellRenderer lineRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value instanceof String) {
                    // Looks up the colour by the line id text. "Unknown" and any line missing from
                    // the map fall back to black.
                    Id<PtLine> lineId = Id.createId((String) value, PtLine.class);
                    Color color = lineIdToColorMap.get(lineId);
                    if (color == null) color = Color.BLACK;

                    if (isSelected) {
                        // When the row is selected, display the text in white for contrast
                        setForeground(Color.WHITE);
                    } else {
                        // Darken light colours so the text stays readable
                        double luminance = (0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue()) / 255;
                        // Weighted brightness check. For example, yellow (255,255,51) gives
                        // (76.2+149.7+5.8)/255 ≈ 0.91 and is darkened twice, while red (228,26,28)
                        // gives ≈ 0.34 and is kept.
                        if (luminance > 0.6) color = color.darker().darker();
                        setForeground(color);
                    }
                }
                return c;
            }
        };
        // Apply renderer to Line column in both tables
        departureTable.getColumnModel().getColumn(1).setCellRenderer(lineRenderer);
        // Column 1 is the Line column in both tables. One renderer instance serves both tables.
        arrivalTable.getColumnModel().getColumn(1).setCellRenderer(lineRenderer);

        JComboBox<StopWrapper> stopSelector = new JComboBox<>();
        // The dropdown is filled before its listener is attached, so filling it triggers no
        // rebuild. The first build comes from the selection at the end of this method.
        fillStopSelector(stopSelector);

        JCheckBox passengerViewCheckBox = new JCheckBox("Respect boarding / alighting");
        passengerViewCheckBox.setToolTipText("<html>Hide departures where boarding is not allowed and arrivals where alighting is not allowed.<br>" +
                "Unticked: every arrival and departure of the vehicles.</html>");

        // Rebuilds the stop graphic and both timetables from the currently selected
        // stop and passenger-view setting - shared by the stop dropdown, the
        // passenger-view checkbox and the layout and stop label hooks.
        ActionListener showSelectedStop = e -> {
            StopWrapper selected = (StopWrapper) stopSelector.getSelectedItem();
            // The selection is null only when the dropdown is empty.
            if (selected == null) return;

            Id<PtStopFacility> stopId = selected.stop.getId();
            // Every dropdown entry comes from stopIdToFacilityMap, which is filled together with
            // stopToRoutesMap, so the empty default covers only an entry that has no routes.
            List<PtRoute> connectedRoutes = stopToRoutesMap.getOrDefault(stopId, Collections.emptyList());

            graphicContainer.removeAll();
            if (!connectedRoutes.isEmpty()) {
                // A new panel is built on every rebuild, so it always uses the current layout
                // method and stop label. createSchematicControls then applies the shared colour
                // and station style.
                CombinedSchematicPanel partialPanel = new CombinedSchematicPanel(connectedRoutes, routeToLineMap, lineIdToColorMap, layoutMethod);
                partialPanel.setStopLabel(stopLabel);
                // This view starts with a line width of 3, which the slider shows as 30.
                partialPanel.setLineWidth(3f);
                graphicContainer.add(new JScrollPane(partialPanel), BorderLayout.CENTER);
                graphicContainer.add(createSchematicControls(partialPanel), BorderLayout.SOUTH);
            } else {
                graphicContainer.add(new JLabel("No routes found for this stop.", SwingConstants.CENTER));
            }
            // revalidate and repaint are needed because children were swapped after the container
            // was shown.
            graphicContainer.revalidate(); graphicContainer.repaint();

            // Clears both tables so rows from the previous stop or setting do not remain.
            depTableModel.setRowCount(0);
            arrTableModel.setRowCount(0);

            // Only the routes that call at this stop are passed, and the current label names the
            // origin and destination in the Direction column.
            StopTimetable timetable = stopTimetable(connectedRoutes, routeToLineMap, stopId, passengerViewCheckBox.isSelected(), stopLabel);
            for (TimeEntry entry : timetable.departures()) {
                depTableModel.addRow(new Object[]{formatTime(entry.time()), entry.lineId(), entry.routeId(), entry.desc()});
            }
            for (TimeEntry entry : timetable.arrivals()) {
                arrTableModel.addRow(new Object[]{formatTime(entry.time()), entry.lineId(), entry.routeId(), entry.desc()});
            }
        };

        // The same listener is attached to the checkbox and wrapped in the hooks below, so every
        // trigger runs one identical rebuild.
        stopSelector.addActionListener(showSelectedStop);

        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        JTabbedPane tableTabs = new JTabbedPane();
        // One icon instance is shared by both export buttons.
        FlatSVGIcon exportIcon = new FlatSVGIcon("logos/export_files.svg", 16, 16);

        // Departures tab
        JPanel depPanel = new JPanel(new BorderLayout());
        JPanel depTitlePanel = new JPanel(new BorderLayout());
        JLabel depTitle = new JLabel("Departures");
        depTitle.setFont(new Font("SansSerif", Font.BOLD, 14));
        depTitlePanel.add(depTitle, BorderLayout.WEST);
        JButton exportDepButton = new JButton(exportIcon);
        exportDepButton.setToolTipText("Export Departures to CSV");
        exportDepButton.putClientProperty("JButton.buttonType", "toolBarButton");
        exportDepButton.setMargin(new Insets(2, 2, 2, 2));
        // Exports whatever the departures table currently shows, in its sort order.
        exportDepButton.addActionListener(ev -> exportTableToCSV(departureTable));
        depTitlePanel.add(exportDepButton, BorderLayout.EAST);
        depPanel.add(depTitlePanel, BorderLayout.NORTH);
        depPanel.add(new JScrollPane(departureTable), BorderLayout.CENTER);

        // Arrivals tab
        JPanel arrPanel = new JPanel(new BorderLayout());
        JPanel arrTitlePanel = new JPanel(new BorderLayout());
        JLabel arrTitle = new JLabel("Arrivals");
        arrTitle.setFont(new Font("SansSerif", Font.BOLD, 14));
        arrTitlePanel.add(arrTitle, BorderLayout.WEST);
        JButton exportArrButton = new JButton(exportIcon);
        exportArrButton.setToolTipText("Export Arrivals to CSV");
        exportArrButton.putClientProperty("JButton.buttonType", "toolBarButton");
        exportArrButton.setMargin(new Insets(2, 2, 2, 2));
        exportArrButton.addActionListener(ev -> exportTableToCSV(arrivalTable));
        arrTitlePanel.add(exportArrButton, BorderLayout.EAST);
        arrPanel.add(arrTitlePanel, BorderLayout.NORTH);
        arrPanel.add(new JScrollPane(arrivalTable), BorderLayout.CENTER);

        tableTabs.addTab("Departures", depPanel);
        tableTabs.addTab("Arrivals", arrPanel);
        rightPanel.add(tableTabs, BorderLayout.CENTER);

        // Keeps the tables at least 300 pixels wide when the divider is dragged.
        rightPanel.setMinimumSize(new Dimension(300, 0));
        splitPane.setLeftComponent(graphicContainer); splitPane.setRightComponent(rightPanel);

        // Rebuild graphic and timetables when the passenger-view setting changes
        passengerViewCheckBox.addActionListener(showSelectedStop);
        // Rebuild the graphic in place - no need to close and re-open the dialog
        layoutMethodListeners.add(() -> showSelectedStop.actionPerformed(null));
        // On a stop label change, refill the dropdown and keep the selected facility
        // instead of whichever element happens to sort first under the new label.
        stopLabelListeners.add(() -> {
            // The listener is detached while the list is refilled, so the interim selections do
            // not trigger rebuilds. It is reattached afterwards and run exactly once.
            stopSelector.removeActionListener(showSelectedStop);
            StopWrapper shown = (StopWrapper) stopSelector.getSelectedItem();
            fillStopSelector(stopSelector);
            if (shown != null) {
                for (int i = 0; i < stopSelector.getItemCount(); i++) {
                    // The wrappers are new, but their facility objects are the same instances from
                    // stopIdToFacilityMap, so an identity match finds the stop that was shown.
                    if (stopSelector.getItemAt(i).stop == shown.stop) {
                        stopSelector.setSelectedIndex(i);
                        break;
                    }
                }
            }
            stopSelector.addActionListener(showSelectedStop);
            showSelectedStop.actionPerformed(null);
        });

        JPanel northPanel = new JPanel(new BorderLayout(10, 0));
        northPanel.add(stopSelector, BorderLayout.CENTER);
        northPanel.add(passengerViewCheckBox, BorderLayout.EAST);
        mainPanel.add(northPanel, BorderLayout.NORTH);
        mainPanel.add(splitPane, BorderLayout.CENTER);

        // Tries the requested stop first and falls back to the first entry. Either selection fires
        // the dropdown's action event, which builds the first graphic and tables.
        if (preSelectedId != null) {
            boolean found = false;
            for(int i=0; i<stopSelector.getItemCount(); i++) { if (stopSelector.getItemAt(i).stop.getId().equals(preSelectedId)) { stopSelector.setSelectedIndex(i); found = true; break; } }
            if(!found && stopSelector.getItemCount() > 0) stopSelector.setSelectedIndex(0);
        } else if (stopSelector.getItemCount() > 0) {
            stopSelector.setSelectedIndex(0);
        }
        return mainPanel;
    }

    // Fills the stop dropdown (under the current label option) and sorts it - used
    // on creation and whenever the stop label changes.
    private void fillStopSelector(JComboBox<StopWrapper> stopSelector) {
        // Entries are sorted by their visible text using plain String order, which is
        // case-sensitive. The order therefore changes with the label option.
        stopSelector.removeAllItems();
        stopIdToFacilityMap.values().stream()
                .map(stop -> new StopWrapper(stop, stopLabel))
                .sorted(Comparator.comparing(sw -> sw.displayName))
                .forEach(stopSelector::addItem);
    }

    /**
     * Builds the slider, selector and export row for one schematic panel. The selectors write the
     * shared colour and style fields, but they update only this panel. Panels that already exist
     * keep their settings until new controls are built for them, as happens on each stop-view
     * rebuild.
     */
    private JPanel createSchematicControls(CombinedSchematicPanel panel) {
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));

        // Carry over the current colour and station style choices to this panel.
        panel.setRuleColour(lineColours == SchematicLineColours.RULE_BASED ? styledColour : null);
        panel.setStationStyle(stationStyle);

        controls.add(new JLabel("Line Width:"));
        // The slider runs from 1 to 300 tenths and starts at the panel's width times 10, capped at
        // 300. For example, a width of 3.0 starts at 30.
        JSlider lineWidthSlider = new JSlider(1, MAX_LINE_WIDTH_TENTHS, Math.min(MAX_LINE_WIDTH_TENTHS, (int)(panel.getLineWidth() * 10)));

        // Divisor is 10, so tick labels: 0.1, 5, 10, 15, 20, 25, 30
        Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
        labelTable.put(1, new JLabel("0.1"));
        // Puts labels at 50, 100, …, 300, shown as 5 to 30, next to the "0.1" label at the
        // minimum.
        for(int i = 50; i <= MAX_LINE_WIDTH_TENTHS; i += 50) {
            labelTable.put(i, new JLabel(Integer.toString(i / 10)));
        }

        lineWidthSlider.setLabelTable(labelTable);
        lineWidthSlider.setMajorTickSpacing(50);
        lineWidthSlider.setPaintTicks(true);
        lineWidthSlider.setPaintLabels(true);
        // Converts tenths back to a width, for example 25 to 2.5.
        lineWidthSlider.addChangeListener(e -> panel.setLineWidth(lineWidthSlider.getValue() / 10f));
        controls.add(lineWidthSlider);
        controls.add(Box.createHorizontalStrut(20));

        controls.add(new JLabel("Label Size:"));
        // The label size runs from 0 to 20 and starts at the panel's current font size.
        JSlider fontSizeSlider = new JSlider(0, 20, panel.getFontSize());
        fontSizeSlider.setMajorTickSpacing(5); fontSizeSlider.setPaintTicks(true); fontSizeSlider.setPaintLabels(true);
        fontSizeSlider.addChangeListener(e -> panel.setFontSize(fontSizeSlider.getValue()));
        controls.add(fontSizeSlider);
        controls.add(Box.createHorizontalStrut(10));

        controls.add(new JLabel("Colours:"));
        JComboBox<SchematicLineColours> colourSelector = new JComboBox<>(SchematicLineColours.values());
        colourSelector.setSelectedItem(lineColours);
        // Without a styler the selector is disabled, so lineColours can never become RULE_BASED,
        // and panels always receive null from setRuleColour.
        if (styledColour == null) {
            colourSelector.setEnabled(false);
            colourSelector.setToolTipText("No line/route styler is known for these lines");
        } else {
            colourSelector.setToolTipText("One colour per line, or the colours of the transit line/route styler on the map");
        }
        colourSelector.addActionListener(e -> {
            lineColours = (SchematicLineColours) colourSelector.getSelectedItem();
            panel.setRuleColour(lineColours == SchematicLineColours.RULE_BASED ? styledColour : null);
        });
        controls.add(colourSelector);
        controls.add(new JLabel("Stops:"));
        JComboBox<SchematicStationStyle> stopStyleSelector = new JComboBox<>(SchematicStationStyle.values());
        stopStyleSelector.setSelectedItem(stationStyle);
        stopStyleSelector.setToolTipText("White bars across the lines, or a circle/ellipse around all lines at a stop");
        stopStyleSelector.addActionListener(e -> {
            stationStyle = (SchematicStationStyle) stopStyleSelector.getSelectedItem();
            panel.setStationStyle(stationStyle);
        });
        controls.add(stopStyleSelector);

        JButton htmlButton = new ButtonUtils().createActionButtonWithIcon(
                "Export as interactive HTML page (click lines and stops for details)",
                "export_files.svg", 24);
        // Exports this panel, not the whole dialog.
        htmlButton.addActionListener(e -> exportHtml(panel));
        controls.add(htmlButton);

        JButton screenshotButton = new ButtonUtils().createActionButtonWithIcon("Take Screenshot", "screenshot.svg", 24);
        screenshotButton.addActionListener(e -> saveScreenshot(panel));
        controls.add(screenshotButton);

        return controls;
    }

    /**
     * Saves the panel's layout as one self-contained HTML page.
     */
    private void exportHtml(CombinedSchematicPanel panel) {
        // An empty result means the panel has no finished layout yet, so nothing is written.
        String html = panel.toHtml("Schematic View");
        if (html.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "The layout is still being calculated.", "Export", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        File file = chooseFile("Export Schematic View as HTML",
                "schematic_view.html", "HTML Files (*.html)", "html");
        if (file == null) return;

        try {
            // Written as UTF-8 so that stop names outside ASCII are preserved.
            Files.writeString(file.toPath(), html, StandardCharsets.UTF_8);
            JOptionPane.showMessageDialog(this, "Exported to:\n" + file.getAbsolutePath(),
                    "Export Successful", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error saving file: " + ex.getMessage(),
                    "Export Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveScreenshot(CombinedSchematicPanel panel) {
        // The local time to the second goes into the suggested file name. It uses only hyphens and
        // an underscore, which are valid in file names.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        File file = chooseFile("Save Screenshot As...",
                "schematic_" + stamp + ".png", "PNG Images (*.png)", "png");
        if (file == null) return;

        try {
            // Render at least two device pixels per layout unit, or the screen's scale if higher.
            double factor = Math.max(2.0, screenScale(panel));
            ImageIO.write(panel.renderImage(factor), "png", file);
            JOptionPane.showMessageDialog(this, "Screenshot saved to:\n" + file.getAbsolutePath(),
                    "Screenshot Saved", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Failed to save screenshot: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shows a save dialog that suggests {@code defaultName} and makes sure
     * the chosen file carries {@code extension}.
     */
    private File chooseFile(String title, String defaultName, String filterName, String extension) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setSelectedFile(new File(defaultName));
        chooser.setFileFilter(new FileNameExtensionFilter(filterName, extension));
        // Returns null when the user cancels or closes the dialog, and callers stop on null.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return null;

        File file = chooser.getSelectedFile();
        // The check ignores case, so "map.HTML" is kept as it is, "map" becomes "map.html", and
        // "map.htm" becomes "map.htm.html".
        if (!file.getName().toLowerCase().endsWith("." + extension)) {
            file = new File(file.getAbsolutePath() + "." + extension);
        }
        return file;
    }

    /** The platform's device-pixel scale for {@code c}, or 1 if unknown. */
    private static double screenScale(Component c) {
        // There is no configuration while the component is not displayed.
        GraphicsConfiguration gc = c.getGraphicsConfiguration();
        if (gc == null) return 1;
        double s = gc.getDefaultTransform().getScaleX();
        // Zero, negative and NaN scales all fall back to 1, so the render factor stays sane.
        return s > 0 && !Double.isNaN(s) ? s : 1;
    }

    /**
     * time is in seconds, as a route departure time plus a stop offset. The ids are text, as they
     * are shown in the tables.
     */
    record TimeEntry(double time, String lineId, String routeId, String desc) {}
    record StopTimetable(List<TimeEntry> departures, List<TimeEntry> arrivals) {}

    /**
     * All the times a vehicle touches {@code stopId}.
     * <p>
     * With {@code passengerView} off, every timetabled stop is an event. With it on,
     * departures are only listed where boarding is allowed and arrivals only where
     * alighting is allowed.
     */
    static StopTimetable stopTimetable(List<PtRoute> routes,
                                       Map<Id<PtRoute>, PtLine> routeToLineMap,
                                       Id<PtStopFacility> stopId, boolean passengerView) {
        // Uses "Stop Name" as the label option. It is static and package-visible, so the timetable
        // can be built without a dialog.
        return stopTimetable(routes, routeToLineMap, stopId, passengerView, "Stop Name");
    }

    static StopTimetable stopTimetable(List<PtRoute> routes,
                                       Map<Id<PtRoute>, PtLine> routeToLineMap,
                                       Id<PtStopFacility> stopId, boolean passengerView,
                                       String stopLabel) {
        List<TimeEntry> departures = new ArrayList<>();
        List<TimeEntry> arrivals = new ArrayList<>();

        for (PtRoute route : routes) {
            List<PtRouteStop> routeStops = route.getPtRouteStops();
            // Routes without stops are skipped, which also makes the first and last stop lookups
            // below safe.
            if (routeStops.isEmpty()) continue;

            PtLine line = routeToLineMap.get(route.getId());
            String lineStr = line != null ? line.getId().toString() : "Unknown";
            String routeStr = route.getId().toString();

            PtStopFacility firstStop = routeStops.get(0).getPtStopFacility();
            PtStopFacility lastStop = routeStops.get(routeStops.size() - 1).getPtStopFacility();
            // The origin and destination are the route's first and last stops under the chosen
            // label, and every entry of this route uses them.
            String origin = SchematicStopLabel.label(firstStop, stopLabel);
            String dest = SchematicStopLabel.label(lastStop, stopLabel);

            for (PtRouteStop trStop : routeStops) {
                // Every visit to the stop is handled, so a route that calls there twice yields
                // entries for each visit.
                if (!trStop.getPtStopFacility().getId().equals(stopId)) continue;

                // Does anybody board here / alight here?
                boolean showDep = trStop.getDepartureTimeOffset().isDefined()
                        && (!passengerView || trStop.isAllowBoarding());
                // An event is listed only when its offset is defined. Passenger view also requires
                // the matching boarding or alighting permission.
                boolean showArr = trStop.getArrivalTimeOffset().isDefined()
                        && (!passengerView || trStop.isAllowAlighting());

                // Each departure of the route produces one entry per shown event. For example, a
                // departure at 28800 s with a 300 s offset is listed at 29100 s.
                for (PtDeparture dep : route.getPtDepartures().values()) {
                    if (showDep) {
                        departures.add(new TimeEntry(
                                dep.getDepartureTime() + trStop.getDepartureTimeOffset().inSeconds(),
                                lineStr, routeStr, "to " + dest));
                    }
                    if (showArr) {
                        arrivals.add(new TimeEntry(
                                dep.getDepartureTime() + trStop.getArrivalTimeOffset().inSeconds(),
                                lineStr, routeStr, "from " + origin));
                    }
                }
            }
        }

        // List.sort is stable, so entries with equal times keep the order of route and visit.
        departures.sort(Comparator.comparingDouble(TimeEntry::time));
        arrivals.sort(Comparator.comparingDouble(TimeEntry::time));
        return new StopTimetable(departures, arrivals);
    }

    /**
     * Delegates to SchematicTimeFormat so the tables show the time in that class's format.
     */
    private String formatTime(double seconds) { return SchematicTimeFormat.format(seconds); }

    /**
     * One panel shows all routes. On layout or label changes it is updated in place through its
     * setters, not rebuilt, so its slider and selector settings are kept.
     */
    private JPanel createNetworkOverviewPanel(List<PtRoute> routes, Map<Id<PtRoute>, PtLine> routeToLineMap) {
        JPanel mainPanel = new JPanel(new BorderLayout());
        CombinedSchematicPanel combinedPanel = new CombinedSchematicPanel(routes, routeToLineMap, lineIdToColorMap, layoutMethod);
        combinedPanel.setStopLabel(stopLabel);
        layoutMethodListeners.add(() -> combinedPanel.setLayoutMethod(layoutMethod));
        stopLabelListeners.add(() -> combinedPanel.setStopLabel(stopLabel));
        mainPanel.add(new JScrollPane(combinedPanel), BorderLayout.CENTER);
        mainPanel.add(createSchematicControls(combinedPanel), BorderLayout.SOUTH);
        return mainPanel;
    }

    /**
     * A new route panel is built on each selection and on each stop label change. No layout hook
     * is registered, so this view does not react to the layout selector.
     */
    private JPanel createSingleRouteViewPanel(List<PtRoute> routes, Map<Id<PtRoute>, PtLine> routeToLineMap) {
        JPanel mainPanel = new JPanel(new BorderLayout());
        JPanel schematicContainer = new JPanel(new BorderLayout());
        JComboBox<RouteWrapper> routeSelector = new JComboBox<>();
        for (PtRoute route : routes) {
            routeSelector.addItem(new RouteWrapper(route, routeToLineMap.get(route.getId())));
        }
        routeSelector.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof RouteWrapper wrapper) {
                    // getColorForLine stores a colour for any line it has not seen, and gives
                    // black to a null line.
                    Color color = getColorForLine(wrapper.line);
                    label.setIcon(new ColorIcon(color, 16, 16));
                }
                return label;
            }
        });
        Runnable showSelectedRoute = () -> {
            RouteWrapper selected = (RouteWrapper) routeSelector.getSelectedItem();
            if (selected != null) {
                Color lineColor = getColorForLine(selected.line);
                SchematicRoutePanel newPanel = new SchematicRoutePanel(selected.route, lineColor, stopLabel);
                schematicContainer.removeAll(); schematicContainer.add(new JScrollPane(newPanel), BorderLayout.CENTER);
                schematicContainer.revalidate(); schematicContainer.repaint();
            }
        };
        routeSelector.addActionListener(e -> showSelectedRoute.run());
        stopLabelListeners.add(showSelectedRoute);
        mainPanel.add(routeSelector, BorderLayout.NORTH); mainPanel.add(schematicContainer, BorderLayout.CENTER);
        // Selecting index 0 fires the listener, which shows the first route. With no routes the
        // container stays empty.
        if (routeSelector.getItemCount() > 0) routeSelector.setSelectedIndex(0);
        return mainPanel;
    }

    /**
     * computeIfAbsent keeps the first colour a line receives. Math.abs is applied after %, because
     * % keeps the sign of a negative hash, so a hash of -13 gives -5 and then index 5.
     */
    private Color getColorForLine(PtLine line) {
        if (line == null) return Color.BLACK;
        return lineIdToColorMap.computeIfAbsent(line.getId(), id -> {
            int colorIndex = Math.abs(id.toString().hashCode() % LINE_COLORS.length);
            return LINE_COLORS[colorIndex];
        });
    }

    /**
     * A solid rectangle of the line colour, drawn next to each route in the dropdown.
     */
    private static class ColorIcon implements Icon {
        private final Color color; private final int width, height;
        ColorIcon(Color color, int width, int height) { this.color = color; this.width = width; this.height = height; }
        @Override public void paintIcon(Component c, Graphics g, int x, int y) { g.setColor(color); g.fillRect(x, y, width, height); }
        @Override public int getIconWidth() { return width; }
        @Override public int getIconHeight() { return height; }
    }

    /**
     * Writes the table as seen, with column names and cells in the current view order and sort, as
     * comma-separated lines.
     */
    private void exportTableToCSV(JTable table) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Export Departures to CSV");
        fileChooser.setFileFilter(new FileNameExtensionFilter("CSV Files (*.csv)", "csv"));

        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File fileToSave = fileChooser.getSelectedFile();
            if (!fileToSave.getName().toLowerCase().endsWith(".csv")) {
                // Appends ".csv" unless the name already ends with it in any case, and keeps the
                // chosen folder.
                fileToSave = new File(fileToSave.getParentFile(), fileToSave.getName() + ".csv");
            }

            // try-with-resources closes the writer on success and on failure alike.
            try (PrintWriter pw = new PrintWriter(new FileWriter(fileToSave))) {
                // Write column headers in view order, matching the rows below
                for (int c = 0; c < table.getColumnCount(); c++) {
                    pw.print(escapeCSV(table.getColumnName(c)));
                    if (c < table.getColumnCount() - 1) pw.print(",");
                }
                pw.println();

                // Write row data
                for (int r = 0; r < table.getRowCount(); r++) {
                    for (int c = 0; c < table.getColumnCount(); c++) {
                        Object value = table.getValueAt(r, c);
                        // Empty cells are written as empty fields, so every line has the same
                        // number of commas.
                        pw.print(escapeCSV(value == null ? "" : value.toString()));
                        if (c < table.getColumnCount() - 1) pw.print(",");
                    }
                    pw.println();
                }

                // PrintWriter does not throw on write errors, so the error flag is checked
                // (this also flushes) before success is reported.
                if (pw.checkError()) throw new IOException("Could not write the file completely");

                JOptionPane.showMessageDialog(this, "Successfully exported to:\n" + fileToSave.getAbsolutePath(), "Export Successful", JOptionPane.INFORMATION_MESSAGE);

            } catch (Exception ex) {
                // Catches the IOException raised when checkError fails, as well as any other
                // failure while opening or writing the file.
                JOptionPane.showMessageDialog(this, "Error saving file: " + ex.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // Helper to escape text for CSV (handles commas, quotes and line breaks)
    private String escapeCSV(String value) {
        // Only fields containing a comma, a quote or a newline are quoted. Inner quotes are
        // doubled, so He said "hi", ok becomes "He said ""hi"", ok".
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            value = value.replace("\"", "\"\"");
            return "\"" + value + "\"";
        }
        return value;
    }
}
