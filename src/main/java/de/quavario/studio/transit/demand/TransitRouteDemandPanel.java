/*
 * Shows public transit demand from analysed simulation events, one line at a time. A table lists
 * every line with its pin state and total boardings. Selecting a row cascades through
 * updateRoutes, updateDepartures and updateChart: the route, departure and time-window choices are
 * turned into runs from the PtRunIndex, which is built once in the constructor.
 * ChartCanvas.setData aggregates those runs onto a reference route and draws either bars with a
 * load line (DEMAND) or stop-to-stop arcs (FLOWS). updateDetailedTable then reads the canvas
 * arrays, so it must run after setData. pinnedLineIds is shared with the map selection and is kept
 * in sync in both directions, and every count is multiplied by scaleMultiplier only when it is
 * displayed.
 */
package de.quavario.studio.transit.demand;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PublicTransitAnalysisHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.transit.TransitManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

/**
 * All UI fields below are created in initUI, which runs only when events exist and have been
 * analysed; otherwise they stay null and the panel only shows a message label.
 */
public class TransitRouteDemandPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final TransitManager transitManager;
    /**
     * May be null; the constructor, setScaleMultiplier, setData and updateDetailedTable check this
     * before touching run data.
     */
    private final EventsProcessing events;
    private final QuavaRioPanel networkPanel;

    /**
     * Model rows hold every line sorted by id, while the view order comes from lineSorter and the
     * filter header, so view indexes must go through convertRowIndexToModel before getLineAt.
     */
    private JTable lineTable; // Left Table
    private LineTableModel lineTableModel;
    private TableRowSorter<LineTableModel> lineSorter;

    /**
     * Only RouteGroup items are added by updateRoutes, but updateDepartures, setData and
     * updateDetailedTable also accept a plain PtRoute.
     */
    private JComboBox<Object> routeComboBox; // Items: RouteGroup or PtRoute
    /**
     * The first item is OPTION_AGGREGATED and the rest are departureLabel strings; getRunsInWindow
     * filters by comparing these strings exactly.
     */
    private JComboBox<String> departureComboBox; // Items: "Aggregated (Sum)" or specific departure times
    private JComboBox<String> xAxisLabelComboBox;
    /**
     * Also created in FLOWS, where it is never shown and stays on VIEW_DATA, so
     * updateDetailedTable's null check on its selection still passes.
     */
    private JComboBox<String> detailViewComboBox; // For selecting between Data Table or Carpet Plots
    private ChartCanvas chartCanvas;
    private JScrollPane chartScrollPane;
    /**
     * Whole hours compared against run departure times in seconds; values above 24 cover
     * departures after midnight.
     */
    private JSpinner minTimeSpinner;
    private JSpinner maxTimeSpinner;
    /**
     * Built once from the schedule and the recorded stop visits; later scale changes only rescale
     * displayed values and never rebuild it.
     */
    private PtRunIndex runIndex;

    // Timetable-like table
    private JSplitPane innerSplitPane;
    private JTable detailedTable;
    private DetailedTableModel detailedTableModel;
    private TableRowSorter<DetailedTableModel> detailedSorter;

    /**
     * Looks the route up in its parent line and compares by reference, so a route object with a
     * matching id from another schedule is rejected. Null input or a missing schedule gives false.
     */
    private boolean belongsToThisSchedule(PtRoute r) {
		if (r != null && transitManager != null && transitManager.getTransitSchedule() != null) {
			PtLine ln = transitManager.findParentLine(r.getId());
			return ln != null && ln.getRoutes().get(r.getId()) == r;
		}
		return false;
	}


    /**
     * Shared by the checkbox column of LineTableModel, the map sync, showOnMap and
     * showInTransitEditor; it holds line ids, not table rows.
     */
    public final Set<Id<PtLine>> pinnedLineIds = new HashSet<>();
    /**
     * Recomputes the pins from the routes currently selected on the map and, when they differ from
     * the current pins, re-sorts the table and highlights the pinned rows again.
     */
    public void updateSelectionFromMap() {
        boolean changed = false;
        try {
            if (networkPanel.getSelectionModel() != null
                    && networkPanel.getSelectionModel().getSelectedTransitRoutes() != null) {
                Set<Id<PtLine>> newPins = new HashSet<>();
                for (PtRoute r : networkPanel.getSelectionModel().getSelectedTransitRoutes()) {
                    // Without this check, routes selected on the map from another schedule would
                    // pin lines that share an id with lines of this one.
                    if (!belongsToThisSchedule(r)) continue;
                    PtLine line = transitManager.findParentLine(r.getId());
                    if (line != null) {
                        newPins.add(line.getId());
                    }
                }
                // Comparing the sets first means a map notification with an unchanged selection
                // does not clear the user's row highlight or re-sort the table.
                if (!newPins.equals(pinnedLineIds)) {
                    pinnedLineIds.clear();
                    pinnedLineIds.addAll(newPins);
                    changed = true;
                    // Clearing first ensures that only the new pins end up highlighted by the loop
                    // below.
                    if (lineTable != null) lineTable.clearSelection();
                }
            }
        } catch (Exception ignored) {}

        if (changed && lineTableModel != null) {
            // Redraws the Boolean pin column from the updated set.
            lineTableModel.fireTableDataChanged();
            
            if (lineSorter != null) {
                // Column 0 holds Booleans and true sorts after false, so descending order lists
                // pinned lines first.
                lineSorter.setSortKeys(java.util.List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
            }
            
            if (lineTable != null) {
                // Each addRowSelectionInterval fires a non-adjusting selection event, so
                // updateRoutes runs once per pinned row; the route list follows the lowest
                // highlighted view row, which getSelectedRow returns.
                for (int i = 0; i < lineTable.getRowCount(); i++) {
                    int modelRow = lineTable.convertRowIndexToModel(i);
                    PtLine l = lineTableModel.getLineAt(modelRow);
                    if (l != null && pinnedLineIds.contains(l.getId())) {
                        lineTable.addRowSelectionInterval(i, i); // Re-apply blue highlight!
                    }
                }
            }
        }
    }

    // --- KONSTANTEN & STATUS ---
    private static final String OPTION_AGGREGATED = "Aggregated (Sum)";
    /**
     * These two x-axis choices are resolved specially by resolveStopLabel; every other item is a
     * stop facility attribute key.
     */
    private static final String X_AXIS_ID = "Stop ID";
    private static final String X_AXIS_NAME = "Stop Name";

    /**
     * Detail view modes: VIEW_DATA lists alight, board and load per departure, while the three
     * carpet modes show one heat-coloured value per departure.
     */
    private static final String VIEW_DATA = "Overall Table";
    private static final String VIEW_BOARDING = "Carpet: Boardings";
    private static final String VIEW_ALIGHTING = "Carpet: Alightings";
    private static final String VIEW_LOAD = "Carpet: Load";
    
    /**
     * Every raw count is multiplied by this factor and rounded when displayed; with the default
     * 10, 7 recorded boardings appear as 70.
     */
    private double scaleMultiplier = 10.0;
    
    /**
     * Refreshes the boardings column and then rebuilds the route entries, whose labels include
     * scaled pax, and the chart. The null check on routeComboBox skips this when initUI never ran.
     */
    public void setScaleMultiplier(double scale) {
        this.scaleMultiplier = scale;
        if (lineTableModel != null) lineTableModel.fireTableDataChanged();
        
        if (this.events != null && routeComboBox != null) {
            updateRoutes(this.events);
            updateChart();
        }
    }
	
    // Wählt je nach View, welche Datengrundlage gezeigt wird: Fahrzeugfahrten (`DEMAND`) bzw. Stopp-zu-Stopp-Flüsse (`FLOWS`).
    private final View view;
    /**
     * Exists only in the FLOWS view; it stays null in DEMAND, which minShownFlow and
     * getMinFlowSlider must tolerate.
     */
    private JSlider minFlowSlider;     
    private JLabel minFlowLabel;


	// DEMAND (Profile und Carpet-Tabellen) vs. FLOWS (Stopp-zu-Stopp-Flüsse als Bögen und Tabelle)
	public enum View { DEMAND, FLOWS }

	// Events aus dem Netzwerk-Panel, View = DEMAND
	public TransitRouteDemandPanel(TransitManager transitManager, QuavaRioPanel networkPanel) {
		this(transitManager, networkPanel, networkPanel.getEventsManager());
	}

	// View = DEMAND
	public TransitRouteDemandPanel(TransitManager transitManager, QuavaRioPanel networkPanel, EventsProcessing events) {
		this(transitManager, networkPanel, events, View.DEMAND);
	}

    /**
     * Stores the collaborators and seeds pins from the map. It then either builds the run index
     * and the full UI, or, without analysed events, adds just a message label so that all UI
     * fields remain null.
     */
    public TransitRouteDemandPanel(TransitManager transitManager, QuavaRioPanel networkPanel, EventsProcessing events, View view) {
		this.transitManager = transitManager;
		this.networkPanel = networkPanel;
		this.events = events;
		this.view = view;

		// Pins are seeded before initUI because initUI reads pinnedLineIds to sort and highlight
		// the initial rows. Like updateSelectionFromMap, only routes of this schedule count.
		try {
			if (networkPanel.getSelectionModel() != null && networkPanel.getSelectionModel().getSelectedTransitRoutes() != null) {
				for (PtRoute r : networkPanel.getSelectionModel().getSelectedTransitRoutes()) {
					if (!belongsToThisSchedule(r)) continue;
					PtLine line = transitManager.findParentLine(r.getId());
					if (line != null) pinnedLineIds.add(line.getId());
				}
			}
		} catch (Exception ignored) {}

		setLayout(new BorderLayout());

		// 1. Run-Index einmal aufbauen
		if (events != null && events.isPublicTransitAnalyzed()) {
			// The run index must exist before initUI, because LineTableModel's constructor reads
			// panel.runIndex to total boardings per line.
			this.runIndex =
					PtRunIndex.build(transitManager.getTransitSchedule(), events.getPtVehicleStopVisits());
			initUI(events);
		} else {
			add(new JLabel("No events data loaded or Public Transit analysis not executed.",
					SwingConstants.CENTER), BorderLayout.CENTER);
		}
	}



    // Filtert Runs nach Auswahl + Zeitfenster (+ optional konkrete Abfahrt).
	private List<PtRunIndex.Run> getRunsInWindow(List<PtRoute> routes, String selectedDep) {
		int[] timeWin = getSelectedTimeWindow();
		// Hours become seconds for comparison with run departure times: a window of 6 to 9 keeps
		// runs with 21600 <= departure < 32400.
		double minSec = timeWin[0] * 3600.0;
		double maxSec = timeWin[1] * 3600.0;

		boolean specificDep = selectedDep != null && !OPTION_AGGREGATED.equals(selectedDep);

		List<PtRunIndex.Run> result = new ArrayList<>();
		for (PtRunIndex.Run run : runIndex.getRuns(routes)) {
			double start = run.getDepartureTime();
			// The window is half-open, so a run departing exactly at the upper hour belongs to the
			// next window.
			if (start < minSec || start >= maxSec) continue;
			// Runs are matched by their formatted label, not by identity; every run whose time and
			// vehicle format to the same text passes.
			if (specificDep && !departureLabel(run).equals(selectedDep)) continue;
			result.add(run);
		}
		return result;
	}

	// Label aus Abfahrtszeit und Fahrzeug-ID
	private static String departureLabel(PtRunIndex.Run run) {
		// Must stay identical to the string built in updateDepartures' combo items, since
		// getRunsInWindow matches the selection against it.
		return String.format("%s (Veh: %s)",
				MStudioTimeFormatUtils.writeTime(run.getDepartureTime()),
				run.getVehicleId().toString());
	}

    /**
     * Returns {min, max} in hours, falling back to 0 to 24 before initUI has created the spinners.
     */
    private int[] getSelectedTimeWindow() {
        if (minTimeSpinner == null || maxTimeSpinner == null) return new int[]{0, 24};
        return new int[]{(Integer) minTimeSpinner.getValue(), (Integer) maxTimeSpinner.getValue()};
    }

    // 2. UI INITIALISIEREN
    private void initUI(EventsProcessing events) {
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // The top table gets 30 % of any extra height when the split pane is resized.
        splitPane.setResizeWeight(0.3);

        // --- OBERER BEREICH: LINIEN TABELLE ---
        JPanel topPanel = new JPanel(new BorderLayout());
        lineTableModel = new LineTableModel(transitManager, this);
        lineTable = new JTable(lineTableModel);
        lineSorter = new TableRowSorter<>(lineTableModel);
        lineTable.setRowSorter(lineSorter);
        lineTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        lineTable.setCellSelectionEnabled(true);
		MStudioTableUtils.applyPinHeaderRenderer(lineTable, 0, "Pinned");
		// Passes the base column count so the format menu covers exactly the model's columns.
		MStudioTableUtils.setupColumnFormatMenu(lineTable, LineTableModel.BASE_COLUMN_NAMES.length);
		MStudioTableUtils.applySelectionRenderers(lineTable);
        MStudioTableUtils.setupSelectionClearOnEscape(lineTable);
        MStudioTableUtils.setupImmediateCheckboxEdit(lineTable);

        // Pinned lines from the map are sorted to the top and highlighted, matching what
        // updateSelectionFromMap does later.
        if (!pinnedLineIds.isEmpty()) {
            lineSorter.setSortKeys(java.util.List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
            for (int i = 0; i < lineTable.getRowCount(); i++) {
                int modelRow = lineTable.convertRowIndexToModel(i);
                PtLine l = lineTableModel.getLineAt(modelRow);
                if (l != null && pinnedLineIds.contains(l.getId())) {
                    lineTable.addRowSelectionInterval(i, i);
                }
            }
        }

        JToolBar tableToolbar = new JToolBar(); tableToolbar.setFloatable(false);
        tableToolbar.add(createCsvExportButton(lineTable, this));
        
        JButton btnShowInEditor = new ButtonUtils().createActionButtonWithIcon("Show in Transit Editor", "add_route.svg", 24);
        btnShowInEditor.addActionListener(e -> showInTransitEditor());
        tableToolbar.add(btnShowInEditor);

		JButton btnShowOnMap = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		btnShowOnMap.addActionListener(e -> showOnMap());
		tableToolbar.add(btnShowOnMap);

        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, lineTable);
        tableToolbar.add(selectPinnedButton);
        
        topPanel.add(tableToolbar, BorderLayout.NORTH);
        
        JPopupMenu menu = new JPopupMenu();
        MStudioTableUtils.addStandardContextMenuItems(menu, lineTable);
        lineTable.setComponentPopupMenu(menu);

		JPanel headerStack = new JPanel(new BorderLayout());
		// Stored as a client property so other code can find the filter row through the table.
		TableColumnFilterHeader filterHeader = new TableColumnFilterHeader(lineTable, lineSorter);
		lineTable.putClientProperty("filterPanel", filterHeader);
		headerStack.add(filterHeader, BorderLayout.SOUTH);

        // Only non-adjusting events are handled, so a mouse drag over several rows rebuilds the
        // routes once when it ends.
        lineTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateRoutes(events);
            }
        });

        JScrollPane lineScrollPane = new JScrollPane(lineTable);
		// When the scroll pane becomes visible, the table header and the filter row below it are
		// put together as the column header view. This is queued with invokeLater so it runs after
		// the table has set up the enclosing scroll pane's header.
		lineScrollPane.addHierarchyListener(he -> {
			if ((he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && lineScrollPane.isShowing()) {
				SwingUtilities.invokeLater(() -> {
					headerStack.add(lineTable.getTableHeader(), BorderLayout.CENTER);
					lineScrollPane.setColumnHeaderView(headerStack);
				});
			}
		});
		topPanel.add(lineScrollPane, BorderLayout.CENTER);
        splitPane.setTopComponent(topPanel);

        // --- UNTERER BEREICH ---
        JPanel bottomContainer = new JPanel(new BorderLayout());

		// FlowLayout alone reports a single-row preferred size, so this override computes a
		// wrapped height when the parent is narrower. It places each visible component left to
		// right with 5 px gaps and starts a new row when the next one would overflow.
		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5)) {
			@Override
			public Dimension getPreferredSize() {
				Dimension pref = super.getPreferredSize();
				Container parent = getParent();
				if (parent != null) {
					int maxWidth = parent.getWidth();
					if (maxWidth > 0 && maxWidth < pref.width) {
						int x = 5;
						int y = 5;
						int rowHeight = 0;
						for (Component c : getComponents()) {
							if (c.isVisible()) {
								Dimension d = c.getPreferredSize();
								// Wrapping example with parent width 400 and three 150 px
								// components: x goes 5 to 160 to 315, then 315 + 150 = 465 > 400
								// starts a second row, so the height covers two rows.
								if (x + d.width > maxWidth) {
									x = 5;
									y += rowHeight + 5;
									rowHeight = 0;
								}
								x += d.width + 5;
								rowHeight = Math.max(rowHeight, d.height);
							}
						}
						return new Dimension(maxWidth, y + rowHeight + 5);
					}
				}
				return pref;
			}
		};

		routeComboBox = new JComboBox<>();
		departureComboBox = new JComboBox<>();

		xAxisLabelComboBox = new JComboBox<>(new String[] { X_AXIS_ID, X_AXIS_NAME });
		

        // The min spinner allows 0 to 71 and the max spinner 1 to 72, so a one-hour window always
        // fits; the default window is 0 to 30 h.
        minTimeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 71, 1));
        maxTimeSpinner = new JSpinner(new SpinnerNumberModel(30, 1, 72, 1));
        minTimeSpinner.setPreferredSize(new Dimension(50, 25));
        maxTimeSpinner.setPreferredSize(new Dimension(50, 25));

        // If the pair becomes invalid, the other spinner is moved one hour away instead of
        // updating. That setValue fires this listener again with a valid pair, which then calls
        // updateRoutes. Example: setting min to 30 while max is 30 sets max to 31.
        ChangeListener timeChangeListener = e -> {
            int min = (Integer) minTimeSpinner.getValue();
            int max = (Integer) maxTimeSpinner.getValue();
            if (min >= max) {
                if (e.getSource() == minTimeSpinner) maxTimeSpinner.setValue(Math.min(72, min + 1));
                else minTimeSpinner.setValue(Math.max(0, max - 1));
            } else {
                updateRoutes(this.events);
            }
        };

        minTimeSpinner.addChangeListener(timeChangeListener);
        maxTimeSpinner.addChangeListener(timeChangeListener);

        // The TreeSet gathers distinct attribute keys over all stop facilities in sorted order;
        // they follow the two fixed options as extra x-axis label choices.
        Set<String> attributes = new TreeSet<>();
        transitManager.getTransitSchedule().getFacilities().values().forEach(s -> 
            attributes.addAll(s.getAttributes().getAsMap().keySet())
        );
        for(String attr : attributes) xAxisLabelComboBox.addItem(attr);

        // Shows RouteGroup labels and bolds groups that aggregate more than one route.
        routeComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof RouteGroup rg) {
                    setText(rg.label);
                    if (rg.routes.size() > 1) setFont(getFont().deriveFont(Font.BOLD));
                    else setFont(getFont().deriveFont(Font.PLAIN));
                }
                return this;
            }
        });

        routeComboBox.setPreferredSize(new Dimension(300, 25));
        departureComboBox.setPreferredSize(new Dimension(250, 25));
        xAxisLabelComboBox.setPreferredSize(new Dimension(150, 25));

        JButton exportChartIconButton = new ButtonUtils().createActionButtonWithIcon("Export chart data to CSV", "export_files.svg", 24);
        exportChartIconButton.addActionListener(e -> exportChartData());

        controls.add(new JLabel("Route Departure Time (h):"));
        controls.add(minTimeSpinner);
        controls.add(new JLabel("-"));
        controls.add(maxTimeSpinner);

        controls.add(new JLabel("  Route:"));
        controls.add(routeComboBox);
        controls.add(new JLabel("  Departure:"));
        controls.add(departureComboBox);
        controls.add(new JLabel("  X-Axis Label:"));
        controls.add(xAxisLabelComboBox);



        controls.add(exportChartIconButton);

		// Nur im FLOWS-View: Schwelle für die Ausdünnung (sonst quadratisch viele
		// Bögen)
		if (view == View.FLOWS) {
			// The range 0 to 1 is a placeholder; setData raises the maximum to the largest scaled
			// flow.
			minFlowSlider = new JSlider(0, 1, 0); // passt sich nach updateChart() an
			minFlowSlider.setPreferredSize(new Dimension(160, 25));
			minFlowSlider.setToolTipText("Hide stop-to-stop flows with fewer passengers than this");
			minFlowLabel = new JLabel("0");
			// The label and arcs follow the slider live, but the detail table is rebuilt only when
			// the drag ends, since rebuilding it replaces all of its columns.
			minFlowSlider.addChangeListener(e -> {
				minFlowLabel.setText(String.valueOf(minFlowSlider.getValue()));
				chartCanvas.repaint();
				if (!minFlowSlider.getValueIsAdjusting())
					updateDetailedTable();
			});
			controls.add(new JLabel("  Min. Passengers:"));
			controls.add(minFlowSlider);
			controls.add(minFlowLabel);
		}


        // Selection cascade: a route change rebuilds the departures, which ends in updateChart,
        // while a departure change goes straight to updateChart.
        routeComboBox.addActionListener(e -> updateDepartures());
        departureComboBox.addActionListener(e -> updateChart());
		// The label choice affects both the chart's stop labels and the first and last stop names
		// shown in the route entries.
		xAxisLabelComboBox.addActionListener(e -> {
			updateChart();
			updateRoutes(this.events); // Routen-Einträge mit der neuen Beschriftung neu aufbauen
		});

        bottomContainer.add(controls, BorderLayout.NORTH);

        // --- INNEN-SPLITPANE (Diagramm oben, Tabelle unten) ---
        chartCanvas = new ChartCanvas();

        chartScrollPane = new JScrollPane(chartCanvas);
        // The canvas asks for at least 35 px per stop, so long routes scroll horizontally.
        chartScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        JPanel detailedContainer = new JPanel(new BorderLayout());
        detailedContainer.setBorder(BorderFactory.createTitledBorder(
            view == View.FLOWS ? "Stop-to-Stop Flows" : "Detailed Departure Data"));
        detailedTableModel = new DetailedTableModel();
		detailedTable = new JTable(detailedTableModel);
		// Auto-resize is off so that one or three columns per departure keep their preferred
		// widths and scroll horizontally instead of being squeezed.
		detailedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		detailedSorter = new TableRowSorter<>(detailedTableModel);
		MStudioTableUtils.setupColumnFormatMenu(detailedTable, 999);
		detailedTable.setRowSorter(detailedSorter);

        JScrollPane detailedScroll = new JScrollPane(detailedTable);
        detailedScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        JToolBar detailToolbar = new JToolBar();
        detailToolbar.setFloatable(false);
        detailToolbar.add(createCsvExportButton(detailedTable, this));

        // Im FLOWS-View gibt es nur eine Tabelle (Stop-zu-Stop-Flüsse) – kein Ansichtsmodus-Dropdown.
        detailViewComboBox = new JComboBox<>(new String[] { VIEW_DATA, VIEW_BOARDING, VIEW_ALIGHTING, VIEW_LOAD });
        // The listener is attached in both views; in FLOWS the combo is never shown, so it never
        // fires there.
        detailViewComboBox.addActionListener(e -> updateDetailedTable());
        if (view == View.DEMAND) {
            detailToolbar.addSeparator();
            detailToolbar.add(new JLabel(" View Mode: "));
            detailToolbar.add(detailViewComboBox);
        }

        detailedContainer.add(detailToolbar, BorderLayout.NORTH);
        detailedContainer.add(detailedScroll, BorderLayout.CENTER);

        innerSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        innerSplitPane.setTopComponent(chartScrollPane);
        innerSplitPane.setBottomComponent(detailedContainer);
        innerSplitPane.setResizeWeight(0.6); // 60% für das obere Diagramm
        // A proportional divider location depends on the pane's current size, so it is applied
        // after the pending layout instead of on the not-yet-sized pane.
        SwingUtilities.invokeLater(() -> innerSplitPane.setDividerLocation(0.6));

        bottomContainer.add(innerSplitPane, BorderLayout.CENTER);
        splitPane.setBottomComponent(bottomContainer);
        add(splitPane, BorderLayout.CENTER);
    }

    // --- NETZWERK/SELEKTION WIRKUNG ---

    private void showInTransitEditor() {
        List<PtLine> selectedLines = new ArrayList<>();
        
        int[] selectedRows = lineTable.getSelectedRows();
        if (selectedRows.length > 0) {
            for (int r : selectedRows) {
                PtLine l = lineTableModel.getLineAt(lineTable.convertRowIndexToModel(r));
                if (l != null && !selectedLines.contains(l)) selectedLines.add(l);
            }
        } else {
            for (Id<PtLine> lId : pinnedLineIds) {
                PtLine l = transitManager.getTransitSchedule().getPtLines().get(lId);
                if (l != null) selectedLines.add(l);
            }
        }
        
        if (selectedLines.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select or pin lines first.");
            return;
        }

        if (networkPanel.getAppReference() != null) {
            networkPanel.getAppReference().showTransitEditorDialog(new ArrayList<>(), selectedLines, transitManager);
        }
    }

	/**
	 * Puts all pinned and highlighted lines into the map selection, zooms to the highlighted lines
	 * (or to the pinned ones when none are highlighted) and pins the highlighted lines. Example:
	 * pins {A} with row B highlighted selects A and B, zooms to B and leaves pins {A, B}.
	 */
	private void showOnMap() {
		List<PtLine> linesToSelect = new ArrayList<>();
		List<PtLine> linesToZoom = new ArrayList<>();

		int[] selectedRows = lineTable.getSelectedRows();
		boolean hasBlueSelection = (selectedRows.length > 0);

		// 1. Alle gepinnten Linien sammeln
		for (Id<PtLine> lId : pinnedLineIds) {
			PtLine l = transitManager.getTransitSchedule().getPtLines().get(lId);
			if (l != null && !linesToSelect.contains(l)) {
				linesToSelect.add(l);
				if (!hasBlueSelection)
					linesToZoom.add(l);
			}
		}

		// 2. Blau markierte Linien sammeln und direkt pinnen
		if (hasBlueSelection) {
			for (int r : selectedRows) {
				PtLine l = lineTableModel.getLineAt(lineTable.convertRowIndexToModel(r));
				if (l != null) {
					if (!linesToSelect.contains(l))
						linesToSelect.add(l);
					if (!linesToZoom.contains(l))
						linesToZoom.add(l);

					// Adding directly to the set bypasses setRowChecked, so no extra map sync is
					// queued; the map selection is rebuilt explicitly below.
					pinnedLineIds.add(l.getId());
				}
			}
		}

		if (linesToSelect.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please select or pin lines first.");
			return;
		}

		// Redraws the checkbox column so the newly pinned rows show as checked.
		if (lineTableModel != null)
			lineTableModel.fireTableDataChanged();

		// The map selection is cleared and refilled route by route, and listeners are notified
		// once at the end.
		networkPanel.getSelectionModel().clearSelection();
		for (PtLine l : linesToSelect) {
			for (PtRoute route : l.getRoutes().values()) {
				networkPanel.getSelectionModel().addTransitRouteToSelection(route, l);
			}
		}
		networkPanel.getSelectionModel().notifyListener();

		// 3. ZOOMEN
		Envelope env = new Envelope();
		List<MStudioCoord> coords = new ArrayList<>();

		for (PtLine l : linesToZoom) {
			for (PtRoute route : l.getRoutes().values()) {
				for (PtRouteStop rs : route.getPtRouteStops()) {
					var c = rs.getPtStopFacility().getCoord(); 
					env.expandToInclude(c.getX(), c.getY());
					coords.add(c);
				}
			}
		}

		// The envelope stays null when the zoomed lines have no stops, in which case zoom and
		// highlight are skipped.
		if (!env.isNull()) {
			networkPanel.zoomToMatsimEnvelope(env);
			networkPanel.playPositionHighlight(coords);
		}
		networkPanel.repaint();

		// 4. FENSTER ERST ZUM SCHLUSS IN DEN VORDERGRUND HOLEN
		Window mapWindow = SwingUtilities.getWindowAncestor(networkPanel);
		if (mapWindow != null) {
			mapWindow.toFront();
			mapWindow.requestFocus();
		}
	}

    /**
     * Writes the chart's current data as semicolon-separated text: in FLOWS the visible flows with
     * 1-based stop sequence numbers, otherwise one row per stop with boardings, alightings and
     * load. Without chart data it only shows a warning.
     */
    private void exportChartData() {
        if (chartCanvas.boardings == null || chartCanvas.xLabels == null) {
            JOptionPane.showMessageDialog(this, "No chart data available to export.", "Export Not Available", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Specify a file to save the chart data");
        Object routeSelection = routeComboBox.getSelectedItem();
        if (routeSelection != null) {
            // The route label is turned into a file name by replacing every character except
            // letters, digits, dots and hyphens; "Aggregated: A -> B (2 routes, 10 pax)" becomes
            // "Aggregated__A_-__B__2_routes__10_pax_".
            String sanitizedName = routeSelection.toString().replaceAll("[^a-zA-Z0-9.-]", "_");
            fileChooser.setSelectedFile(new File(sanitizedName + ".csv"));
        }
        fileChooser.setFileFilter(new FileNameExtensionFilter("CSV Files", "csv"));
        int userSelection = fileChooser.showSaveDialog(this);
        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToSave = fileChooser.getSelectedFile();
            // The extension check is case-insensitive, so "out.CSV" is kept as it is and "out"
            // becomes "out.csv".
            if (!fileToSave.getPath().toLowerCase().endsWith(".csv")) {
                fileToSave = new File(fileToSave.getPath() + ".csv");
            }
            try (FileWriter fw = new FileWriter(fileToSave)) {
            	if (view == View.FLOWS) {
            		fw.write("From_Seq;From_Stop;To_Seq;To_Stop;Passengers\n");
                    // Uses the same threshold and largest-first order as the arcs on screen, so
                    // the file matches what is drawn.
                    for (int[] f : chartCanvas.visibleFlows()) {
            			fw.write((f[0] + 1) + ";" + chartCanvas.xLabels[f[0]] + ";" + (f[1] + 1) + ";" + chartCanvas.xLabels[f[1]] + ";" + f[2] + "\n");
            		}
            		JOptionPane.showMessageDialog(this, "Chart data successfully exported.", "Export Successful", JOptionPane.INFORMATION_MESSAGE);
            		return;
            	}
            	fw.write("Stop;Boardings;Alightings;Load_After_Stop\n");
                for (int i = 0; i < chartCanvas.xLabels.length; i++) {
                    fw.write(String.join(";", 
                        chartCanvas.xLabels[i], 
                        String.valueOf(chartCanvas.boardings[i]), 
                        String.valueOf(chartCanvas.alightings[i]), 
                        String.valueOf(chartCanvas.loadProfile[i])
                    ));
                    fw.write("\n");
                }
                JOptionPane.showMessageDialog(this, "Chart data successfully exported.", "Export Successful", JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Error exporting chart data: " + ex.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates a button that exports the given table as it is shown. JTable.getValueAt takes view
     * indexes, so the current sort order, filter and column order all apply.
     */
    private JButton createCsvExportButton(JTable table, Component parent) {
        JButton exportButton = new ButtonUtils().createActionButtonWithIcon("Export the overview table to semicolon-separated CSV file", "export_files.svg", 24);
        exportButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Specify a file to save the CSV export");
            fileChooser.setFileFilter(new FileNameExtensionFilter("CSV Files", "csv"));
            int userSelection = fileChooser.showSaveDialog(parent);
            if (userSelection == JFileChooser.APPROVE_OPTION) {
                File fileToSave = fileChooser.getSelectedFile();
                if (!fileToSave.getPath().toLowerCase().endsWith(".csv")) {
                    fileToSave = new File(fileToSave.getPath() + ".csv");
                }
                try (FileWriter fw = new FileWriter(fileToSave)) {
                    
                    // 1. Nur Spalten mit Namen (z. B. ohne die Pin-Spalte)
                    List<Integer> validCols = new ArrayList<>();
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        // Columns with an empty name, such as the pin checkbox column, are left
                        // out of both header and rows.
                        if (!table.getColumnName(i).isEmpty()) {
                            validCols.add(i);
                        }
                    }

                    // 2. Header schreiben
                    for (int i = 0; i < validCols.size(); i++) {
                        fw.write(table.getColumnName(validCols.get(i)) + (i < validCols.size() - 1 ? ";" : ""));
                    }
                    fw.write("\n");

                    // 3. Daten schreiben
                    for (int i = 0; i < table.getRowCount(); i++) {
                        for (int j = 0; j < validCols.size(); j++) {
                            Object value = table.getValueAt(i, validCols.get(j));
                            // Semikolons im Text absichern, um CSV-Spaltenfehler zu verhindern
                            String valueStr = value == null ? "" : value.toString();
                            // Values containing a semicolon or a quote are wrapped in quotes with
                            // inner quotes doubled, so a;b"c is written as "a;b""c".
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
    
    /**
     * Turns a stop into the text chosen for the x-axis: its id, its name, or the value of the
     * chosen attribute. Both a missing name and a missing attribute fall back to the stop id.
     */
    private String resolveStopLabel(PtStopFacility stop, String labelAttr) {
        if (X_AXIS_ID.equals(labelAttr)) return stop.getId().toString();
        if (X_AXIS_NAME.equals(labelAttr)) return stop.getPtStopName() != null ? stop.getPtStopName() : stop.getId().toString();
        else {
            Object val = stop.getAttributes().getAttribute(labelAttr);
            return val != null ? val.toString() : stop.getId().toString();
        }
    }
    
    /**
     * Rebuilds the route choices for the lowest highlighted line. Routes with exactly the same
     * stop id sequence form one group, and a group with several routes also gets an aggregated
     * entry. Aggregated entries come first, then single routes, each sorted by boardings in the
     * current window. The previous choice is kept when a group with the same route ids still
     * exists, and updateDepartures then refreshes the rest.
     */
    private void updateRoutes(EventsProcessing events) {
        java.util.Set<Id<PtRoute>> prevSelectedRouteIds = null;
        Object prevSelection = routeComboBox.getSelectedItem();
        
        if (prevSelection instanceof RouteGroup) {
            prevSelectedRouteIds = ((RouteGroup) prevSelection).routes.stream()
                    .map(PtRoute::getId).collect(java.util.stream.Collectors.toSet());
        }

        routeComboBox.removeAllItems();
        int viewRow = lineTable.getSelectedRow();
        // With no highlighted row the combo is left empty and returns before updateDepartures, so
        // the chart and detail table are not refreshed here.
        if (viewRow == -1) return;
        int modelRow = lineTable.convertRowIndexToModel(viewRow);
        
        PtLine selectedLine = lineTableModel.getLineAt(modelRow);
        if (selectedLine == null) return;

        Map<PtRoute, List<Id<PtStopFacility>>> routeStops = new HashMap<>();
        for (PtRoute r : selectedLine.getRoutes().values()) {
            routeStops.put(r, r.getPtRouteStops().stream().map(s -> s.getPtStopFacility().getId()).collect(Collectors.toList()));
        }

        List<PtRoute> sortedRoutes = new ArrayList<>(routeStops.keySet());
        // The longest routes come first, so the LinkedHashMap groups are created in that order;
        // because List.sort is stable, equal-pax aggregated entries keep it.
        sortedRoutes.sort(Comparator.comparingInt((PtRoute r) -> routeStops.get(r).size()).reversed());

        // Keys are ordered lists of stop ids, which compare element by element, so only identical
        // sequences share a group and the two directions of a line stay apart. Example: R1 and R2
        // on A-B-C give one aggregated entry plus singles R1 and R2, while R3 on C-B-A is single.
        Map<List<Id<PtStopFacility>>, List<PtRoute>> exactProfileGroups = new LinkedHashMap<>();
        for (PtRoute r : sortedRoutes) {
            List<Id<PtStopFacility>> profile = routeStops.get(r);
            exactProfileGroups.computeIfAbsent(profile, k -> new ArrayList<>()).add(r);
        }

        String labelAttr = (String) xAxisLabelComboBox.getSelectedItem();
        List<RouteGroup> aggregatedItems = new ArrayList<>();
        List<RouteGroup> singleItems = new ArrayList<>();
        
        for (Map.Entry<List<Id<PtStopFacility>>, List<PtRoute>> entry : exactProfileGroups.entrySet()) {
            List<Id<PtStopFacility>> profile = entry.getKey();
            List<PtRoute> groupRoutes = entry.getValue();
            
            // Requires every route to have at least one stop, since the first and last entries of
            // the profile name the group.
            PtStopFacility first = transitManager.getTransitSchedule().getFacilities().get(profile.get(0));
            PtStopFacility last = transitManager.getTransitSchedule().getFacilities().get(profile.get(profile.size()-1));
            
            String x = resolveStopLabel(first, labelAttr);
            String y = resolveStopLabel(last, labelAttr);
            
            if (groupRoutes.size() > 1) {
                // Pax comes from getGroupBoardings, so it reflects the current time window and
                // scale, but not the departure choice.
                int aggPax = getGroupBoardings(groupRoutes); 
                String aggLabel = String.format("Aggregated: %s -> %s (%d routes, %d pax)", x, y, groupRoutes.size(), aggPax);
                aggregatedItems.add(new RouteGroup(aggLabel, groupRoutes, aggPax));
                
                for(PtRoute r : groupRoutes) {
                    int singlePax = getGroupBoardings(List.of(r));
                    String singleLabel = r.getId() + ": " + x + " -> " + y + " (" + singlePax + " pax)";
                    singleItems.add(new RouteGroup(singleLabel, List.of(r), singlePax));
                }
            } else {
                PtRoute r = groupRoutes.get(0);
                int singlePax = getGroupBoardings(List.of(r));
                String singleLabel = r.getId() + ": " + x + " -> " + y + " (" + singlePax + " pax)";
                singleItems.add(new RouteGroup(singleLabel, List.of(r), singlePax));
            }
        }
        
        aggregatedItems.sort((a, b) -> Integer.compare(b.pax, a.pax));
        singleItems.sort((a, b) -> {
            int cmp = Integer.compare(b.pax, a.pax);
            return cmp != 0 ? cmp : a.label.compareTo(b.label);
        });

        for (RouteGroup rg : aggregatedItems) { routeComboBox.addItem(rg); }
        for (RouteGroup rg : singleItems) { routeComboBox.addItem(rg); }
        
        boolean found = false;
        // Matching by route ids instead of labels keeps the choice across relabelling, since
        // labels change with the time window, scale and x-axis attribute.
        if (prevSelectedRouteIds != null) {
            for (int i = 0; i < routeComboBox.getItemCount(); i++) {
                Object item = routeComboBox.getItemAt(i);
                if (item instanceof RouteGroup) {
                    java.util.Set<Id<PtRoute>> currIds = ((RouteGroup) item).routes.stream()
                            .map(PtRoute::getId).collect(java.util.stream.Collectors.toSet());
                    if (currIds.equals(prevSelectedRouteIds)) {
                        routeComboBox.setSelectedIndex(i);
                        found = true;
                        break;
                    }
                }
            }
        }
        if (!found && routeComboBox.getItemCount() > 0) {
            routeComboBox.setSelectedIndex(0);
        }

        updateDepartures();
    }

    /**
     * Adds up the boardings of every stop visit of the group's runs in the time window and scales
     * the sum once. Example: runs with 4, 5 and 6 boardings and scale 10 give 150. An empty or
     * null group gives 0.
     */
    private int getGroupBoardings(List<PtRoute> group) {
        if (group == null || group.isEmpty()) return 0;
        int total = 0;
        for (PtRunIndex.Run run : getRunsInWindow(group, null)) {
            for (var v : run.getVisits()) total += v.getBoardings();
        }
        return (int) Math.round(total * scaleMultiplier);
    }
    
    /**
     * Fills the departure combo for the chosen route. The aggregated option is always present when
     * a route is chosen, and the individual runs in the time window are added only when the choice
     * covers a single route. The previous departure string is restored if it is still listed, and
     * the chart is then rebuilt.
     */
    private void updateDepartures() {
        String prevDep = (String) departureComboBox.getSelectedItem();
        departureComboBox.removeAllItems();

        Object selection = routeComboBox.getSelectedItem();
        int[] timeWin = getSelectedTimeWindow();
        double minSec = timeWin[0] * 3600.0; double maxSec = timeWin[1] * 3600.0;

        if (selection instanceof RouteGroup || selection instanceof PtRoute) {
            PtRoute selectedRoute = null; // Ziel-Konstrukt für Departure-Abfrage
            if (selection instanceof RouteGroup group) {
                if (group.routes.size() == 1) selectedRoute = group.routes.get(0);
                // For groups of several routes the combo is disabled and holds only the aggregated
                // option, since individual runs would belong to different routes.
                departureComboBox.setEnabled(group.routes.size() == 1);
            } else {
                selectedRoute = (PtRoute) selection;
                departureComboBox.setEnabled(true);
            }
            departureComboBox.addItem(OPTION_AGGREGATED);
            if (selectedRoute != null) {
                for (PtRunIndex.Run run : runIndex.getRuns(selectedRoute)) {
                    if (run.getDepartureTime() >= minSec && run.getDepartureTime() < maxSec) {
                        departureComboBox.addItem(departureLabel(run));
                    }
                }
            }
        }
        
        boolean found = false;
        if (prevDep != null) {
            for (int i = 0; i < departureComboBox.getItemCount(); i++) {
                if (departureComboBox.getItemAt(i).equals(prevDep)) {
                    departureComboBox.setSelectedIndex(i);
                    found = true;
                    break;
                }
            }
        }
        if (!found && departureComboBox.getItemCount() > 0) {
            departureComboBox.setSelectedIndex(0);
        }

        updateChart();
    }

    /**
     * revalidate is needed because the canvas's preferred width depends on the number of stops.
     * The detail table is rebuilt last because it reads xLabels and flows that setData has just
     * set.
     */
    private void updateChart() {
        chartCanvas.setData();
        chartCanvas.revalidate(); 
        chartCanvas.repaint();
        updateDetailedTable(); 
    }

    // --- CHART CANVAS ---
    private class ChartCanvas extends JPanel {
        private static final long serialVersionUID = 1L;
        private int[] boardings;
        private int[] alightings;
        private int[] loadProfile;
        
        /**
         * Index i of every array refers to the i-th stop of the reference route; boardings being
         * null means "nothing to draw".
         */
        private String[] xLabels; 
        /**
         * Vertical scales of the bars (left axis) and of the load line (right axis); both are
         * forced to at least 10 when all values are zero.
         */
        private int maxBarVal = 0;
        private int maxLoadVal = 0;

        /**
         * Stops get at least this many pixels each; with the 120 px side padding this sets the
         * preferred width.
         */
        private final int MIN_PIXELS_PER_STOP = 35;
        private final int BOTTOM_PADDING = 120; 
        private final int TOP_PADDING = 40;
        private final int SIDE_PADDING = 60;

        // Nur im FLOWS-View besetzt: Stopp-zu-Stopp-Matrix, Bogen-Scaling gegen das Maximum.
        private int[][] flows;
        /**
         * Largest and summed scaled flow cells; maxFlow scales the arc widths and totalFlow is the
         * base of the share percentages.
         */
        private int maxFlow;
        private int totalFlow;
        private static final double MAX_ARC_WIDTH = 30.0;

        public ChartCanvas() { 
            setBackground(Color.WHITE);
            if (view == View.FLOWS) ToolTipManager.sharedInstance().registerComponent(this);
        }

        /**
         * Picks the reference route, which is the route with the most stops in a group. It
         * aggregates the selected runs onto that route, then scales the counts, finds the axis
         * maxima and resolves the stop labels. In FLOWS it also loads and scales the flow matrix
         * and refits the slider. Without a route, a highlighted row or events, it sets boardings
         * to null.
         */
        public void setData() {
            Object routeSelection = routeComboBox.getSelectedItem();
            int viewRow = lineTable.getSelectedRow();

            if (events == null || routeSelection == null || viewRow == -1) {
                boardings = null;
                return;
            }

            PtRoute referenceRoute = null;
            List<PtRoute> routesToAggregate = new ArrayList<>();

            if (routeSelection instanceof RouteGroup rg) {
                routesToAggregate = rg.routes;
                referenceRoute = routesToAggregate.stream()
                        .max(Comparator.comparingInt((PtRoute r) -> r.getPtRouteStops().size()))
                        .orElse(null);
            } else if (routeSelection instanceof PtRoute r) {
                referenceRoute = r;
                routesToAggregate.add(referenceRoute);
            }

            if (referenceRoute == null) {
                boardings = null;
                return;
            }

            String selectedDep = (String) departureComboBox.getSelectedItem();

            List<PtRouteStop> refStops = referenceRoute.getPtRouteStops();
            xLabels = new String[refStops.size()];

            // 1) Aggregiertes Profil aus dem Run-Index, danach skaliert
            var prof = runIndex.aggregate(getRunsInWindow(routesToAggregate, selectedDep), referenceRoute);
            // The scaling below writes into these copies, not into the profile's own arrays.
            boardings = prof.getBoardings().clone();
            alightings = prof.getAlightings().clone();
            loadProfile = prof.getLoadAfterStop().clone();

            for (int i = 0; i < refStops.size(); i++) {
                // Each stop is rounded after scaling; with scale 0.5, 3 boardings become
                // Math.round(1.5) = 2.
                boardings[i] = (int) Math.round(boardings[i] * scaleMultiplier);
                alightings[i] = (int) Math.round(alightings[i] * scaleMultiplier);
                loadProfile[i] = (int) Math.round(loadProfile[i] * scaleMultiplier);
            }

            maxBarVal = 0;
            maxLoadVal = 0;
            for (int i = 0; i < refStops.size(); i++) {
                maxBarVal = Math.max(maxBarVal, Math.max(boardings[i], alightings[i]));
                maxLoadVal = Math.max(maxLoadVal, loadProfile[i]);
            }
            // Keeps the divisions in bar heights and tick spacing away from zero for runs without
            // passengers.
            if (maxBarVal == 0) maxBarVal = 10;
            if (maxLoadVal == 0) maxLoadVal = 10;

            String labelAttr = (String) xAxisLabelComboBox.getSelectedItem();
            for (int i = 0; i < refStops.size(); i++) {
                xLabels[i] = resolveStopLabel(refStops.get(i).getPtStopFacility(), labelAttr);
            }

            // 2) Nur im FLOWS-View: stop-to-stop Matrix für Arc-Plot.
            if (view == View.FLOWS) {
                // Matrix cell [i][j] is scaled in place and counts passengers from stop i to stop
                // j of the reference route.
                flows = runIndex.aggregateFlows(getRunsInWindow(routesToAggregate, selectedDep), referenceRoute);
                maxFlow = 0;
                totalFlow = 0;
                for (int[] row : flows) {
                    for (int j = 0; j < row.length; j++) {
                        row[j] = (int) Math.round(row[j] * scaleMultiplier);
                        maxFlow = Math.max(maxFlow, row[j]);
                        totalFlow += row[j];
                    }
                }
                // Slider-Maximum an den größten Flow anpassen, bisherigen Wert möglichst behalten
                int keep = Math.min(minFlowSlider.getValue(), Math.max(1, maxFlow));
                minFlowSlider.setMaximum(Math.max(1, maxFlow));
                minFlowSlider.setValue(keep);
            }
        }

        // Effektive Mindestzahl an Passagieren, ab der ein Bogen gezeichnet wird.
        private int minShownFlow() {
            return minFlowSlider == null ? 0 : Math.max(1, minFlowSlider.getValue()); // mindestens 1, damit leere Stopp-Paare nicht erscheinen
        }

        // Flows oberhalb der Anzeigeschwelle, größte zuerst. Quelle für Canvas + Tabelle.
        List<int[]> visibleFlows() {
            List<int[]> result = new ArrayList<>();
            if (flows == null) return result;
            int min = minShownFlow();
            for (int i = 0; i < flows.length; i++)
                for (int j = 0; j < flows[i].length; j++)
                    if (flows[i][j] >= min) result.add(new int[] { i, j, flows[i][j] });
            result.sort((a, b) -> Integer.compare(b[2], a[2]));
            return result;
        }

        /**
         * Centre of the i-th equal slot between the 60 px margins; with width 480 and 4 stops each
         * slot is 90 px and stop 3 lies at 60 + 270 + 45 = 375.
         */
        private double stopX(int i) {
            double stepX = (double) (getWidth() - 120) / boardings.length;
            return 60 + i * stepX + stepX / 2.0;
        }

        /**
         * Width grows linearly with passengers up to MAX_ARC_WIDTH for the largest flow, with at
         * least 1 px: 50 of maxFlow 200 gives 7.5 px.
         */
        private float arcWidth(int passengers) {
            return (float) Math.max(1.0, MAX_ARC_WIDTH * passengers / Math.max(1, maxFlow));
        }

        // Bogen von Stop from zu Stop to. Scheitelhöhe ∝ Stop-Distanz, begrenzt auf die Diagrammhöhe.
        private QuadCurve2D arc(int from, int to) {
            int zeroY = getHeight() - BOTTOM_PADDING;
            int graphH = getHeight() - TOP_PADDING - BOTTOM_PADDING;
            double x1 = stopX(from), x2 = stopX(to);
            double height = Math.min(graphH, Math.abs(x2 - x1) * 0.5);
            // The control point sits at twice the wanted height because a quadratic curve only
            // reaches halfway to its control point, so the apex lies at zeroY - height. Flows in
            // both directions between the same two stops share this curve and differ only in
            // colour.
            return new QuadCurve2D.Double(x1, zeroY, (x1 + x2) / 2.0, zeroY - 2 * height, x2, zeroY);
        }

        /**
         * Draws the stop axis and then the visible arcs, largest first, so that thinner arcs lie
         * on top. It then adds the stop dots, the rotated labels and a summary caption.
         */
        private void paintFlows(Graphics2D g2) {
            int w = getWidth(), zeroY = getHeight() - BOTTOM_PADDING;

            // Achse (Stops liegen entlang der Linie)
            g2.setColor(Color.BLACK);
            g2.drawLine(SIDE_PADDING, zeroY, w - SIDE_PADDING, zeroY);

            java.util.List<int[]> shown = visibleFlows();
            for (int[] f : shown) {
                g2.setStroke(new BasicStroke(arcWidth(f[2]), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
                // in Stop-Reihenfolge blau, entgegen rot
                g2.setColor(f[1] > f[0] ? new Color(30, 90, 200, 120) : new Color(200, 60, 30, 120));
                g2.draw(arc(f[0], f[1]));
            }

            // Stops + Labels
            g2.setStroke(new BasicStroke(1));
            g2.setFont(new Font("SansSerif", Font.PLAIN, 10));
            for (int i = 0; i < boardings.length; i++) {
                int x = (int) stopX(i);
                g2.setColor(Color.DARK_GRAY);
                g2.fillOval(x - 3, zeroY - 3, 6, 6);
                AffineTransform orig = g2.getTransform();
                g2.translate(x, zeroY + 5);
                g2.rotate(Math.toRadians(60));
                g2.drawString(xLabels[i], 5, 5);
                g2.setTransform(orig);
            }

            // Info
            g2.setFont(new Font("SansSerif", Font.BOLD, 12));
            g2.setColor(Color.BLACK);
            String caption = shown.isEmpty() ? (totalFlow == 0 ? "No passengers from stop to stop in this choice" : "No flow reaches the minimum")
                    : shown.size() + " stop-to-stop flows, " + totalFlow + " passengers in total; line width = passengers (max. " + maxFlow + ")";
            // The caption is placed at the visible rectangle's left edge so it stays in view while
            // the canvas is scrolled horizontally.
            Rectangle visible = getVisibleRect();
            g2.drawString(caption, visible.x + 10, 15);
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            if (view != View.FLOWS || flows == null || boardings == null) return null;
            java.util.List<int[]> shown = visibleFlows();
            for (int k = shown.size() - 1; k >= 0; k--) { // kleinste zuerst prüfen, sie liegen oben
                int[] f = shown.get(k);
                Shape outline = new BasicStroke(arcWidth(f[2]) + 4).createStrokedShape(arc(f[0], f[1]));
                if (outline.contains(e.getPoint())) {
                    double share = totalFlow == 0 ? 0 : 100.0 * f[2] / totalFlow; // Anteil an allen Flüssen
                    return String.format("<html>%s &rarr; %s<br><b>%d</b> passengers (%.1f %%)</html>",
                            xLabels[f[0]], xLabels[f[1]], f[2], share);
                }
            }
            return null;
        }

        /**
         * Fills at least the viewport and grows by MIN_PIXELS_PER_STOP per stop beyond it: 40
         * stops need 120 + 40 × 35 = 1520 px.
         */
        @Override public Dimension getPreferredSize() {
            if (boardings == null) return new Dimension(400, 350);
            int width = Math.max(getParent().getWidth(), 120 + boardings.length * MIN_PIXELS_PER_STOP);
            int height = Math.max(getParent().getHeight(), 350);
            return new Dimension(width, height);
        }
        
        @Override public Dimension getMinimumSize() { return new Dimension(200, 350); }

        /**
         * In DEMAND it draws the axes, the left passenger ticks with grid lines, the right load
         * ticks, the paired alight and board bars per stop, the rotated labels and the load step
         * line. Bars scale against maxBarVal and the load against maxLoadVal.
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (boardings == null) {
                g2.setColor(Color.GRAY);
                g2.drawString("Select Data", getWidth()/2 - 30, getHeight()/2);
                return;
            }

            if (view == View.FLOWS) { paintFlows(g2); return; }

            int w = getWidth(); int h = getHeight();
            int graphW = w - 2 * SIDE_PADDING; int graphH = h - TOP_PADDING - BOTTOM_PADDING;
            int zeroY = h - BOTTOM_PADDING;

            drawLegend(g2, w, 15);

            g2.setColor(Color.BLACK);
            g2.drawLine(SIDE_PADDING, zeroY, w - SIDE_PADDING, zeroY);
            g2.drawLine(SIDE_PADDING, TOP_PADDING, SIDE_PADDING, zeroY);
            g2.drawLine(w - SIDE_PADDING, TOP_PADDING, w - SIDE_PADDING, zeroY);

            // --- X-ACHSE ---
            g2.setFont(new Font("SansSerif", Font.PLAIN, 10));
            FontMetrics fm = g2.getFontMetrics();
            
            // --- LINKE Y-ACHSE (Passagiere) mit de-Duplizierung ---
            Set<Integer> drawnBarValues = new HashSet<>();
            // Uses at most 5 tick intervals and fewer for small maxima; maxBarVal 3 gives ticks 0,
            // 1, 2, 3, and maxBarVal 7 gives 0, 1, 3, 4, 6, 7 after rounding. The set keeps a
            // rounded value from being labelled twice, while grid lines are drawn for every tick.
            int barTicks = Math.max(1, Math.min(5, maxBarVal)); 
            for (int i = 0; i <= barTicks; i++) {
                int y = zeroY - (int)((double)i / barTicks * graphH);
                int barVal = (int) Math.round(((double)maxBarVal / barTicks) * i);
                
                if (drawnBarValues.add(barVal)) {
                    g2.setColor(Color.BLACK);
                    String barStr = String.valueOf(barVal);
                    g2.drawString(barStr, SIDE_PADDING - fm.stringWidth(barStr) - 5, y + 5);
                    g2.drawLine(SIDE_PADDING - 5, y, SIDE_PADDING, y);
                }
                
                g2.setColor(new Color(230, 230, 230));
                // Hilfslinien von Rand zu Rand
                g2.drawLine(SIDE_PADDING + 1, y, w - SIDE_PADDING, y); 
            }

            // --- RECHTE Y-ACHSE (Last) mit de-Duplizierung ---
            Set<Integer> drawnLoadValues = new HashSet<>();
            int loadTicks = Math.max(1, Math.min(5, maxLoadVal));
            for (int i = 0; i <= loadTicks; i++) {
                int y = zeroY - (int)((double)i / loadTicks * graphH);
                int loadVal = (int) Math.round(((double)maxLoadVal / loadTicks) * i);
                
                if (drawnLoadValues.add(loadVal)) {
                    g2.setColor(Color.BLUE);
                    String loadStr = String.valueOf(loadVal);
                    g2.drawString(loadStr, w - SIDE_PADDING + 5, y + 5);
                    g2.drawLine(w - SIDE_PADDING, y, w - SIDE_PADDING + 5, y);
                }
            }

            // --- DATEN ZEICHNEN ---
            double stepX = (double) graphW / boardings.length;
            // Each bar takes 35 % of the slot with at least 3 px; the alighting bar sits left of
            // the stop centre and the boarding bar right of it.
            int barWidth = Math.max(3, (int)(stepX * 0.35));

            for (int i = 0; i < boardings.length; i++) {
                int xCenter = SIDE_PADDING + (int)(i * stepX + stepX / 2.0);

                int hAlight = (int)((double)alightings[i] / maxBarVal * graphH);
                g2.setColor(new Color(200, 50, 0, 180));
                g2.fillRect(xCenter - barWidth, zeroY - hAlight, barWidth, hAlight);

                int hBoard = (int)((double)boardings[i] / maxBarVal * graphH);
                g2.setColor(new Color(0, 150, 0, 180));
                g2.fillRect(xCenter, zeroY - hBoard, barWidth, hBoard);

                g2.setColor(Color.DARK_GRAY);
                AffineTransform orig = g2.getTransform();
                g2.translate(xCenter, zeroY + 5);
                g2.rotate(Math.toRadians(60));
                g2.drawString(xLabels[i], 5, 5);
                g2.setTransform(orig);
            }

            // --- LOAD PROFILE LINE ---
            g2.setStroke(new BasicStroke(2.0f));
            g2.setColor(Color.BLUE);

            // The load line is a step curve. It runs flat at the load before a stop up to the stop
            // centre, then jumps to the load after that stop. It starts at 0 on the left axis, so
            // loads [5, 8, 3] jump 0→5, 5→8 and 8→3, and the last level continues to the right
            // axis.
            int loadBeforeStop = 0; 
            int prevX = SIDE_PADDING;

            for (int i = 0; i < loadProfile.length; i++) {
                int x = SIDE_PADDING + (int)(i * stepX + stepX / 2.0);
                int yBefore = zeroY - (int)((double)loadBeforeStop / maxLoadVal * graphH);
                int yAfter = zeroY - (int)((double)loadProfile[i] / maxLoadVal * graphH);

                g2.draw(new Line2D.Double(prevX, yBefore, x, yBefore));
                g2.draw(new Line2D.Double(x, yBefore, x, yAfter));

                loadBeforeStop = loadProfile[i];
                prevX = x;
            }
            if (loadProfile.length > 0) {
                int lastLoadY = zeroY - (int)((double)loadProfile[loadProfile.length-1] / maxLoadVal * graphH);
                g2.draw(new Line2D.Double(prevX, lastLoadY, w - SIDE_PADDING, lastLoadY));
            }

            // Achsenbeschriftungen
            g2.setColor(Color.BLACK);
            g2.drawString("Passengers (Bars)", 10, 15);
            g2.setColor(Color.BLUE);
            g2.drawString("Occupancy (Line)", w - 110, 15);
        }

        /**
         * Centres a 250 px legend in the visible part of the canvas so it stays in view while
         * scrolled; visible x 300 and width 600 put it at 475, and the position is clamped at 0.
         */
        private void drawLegend(Graphics2D g2, int w, int y) {
            Rectangle visibleRect = getVisibleRect();
            int legendWidth = 250; 
            int lx = visibleRect.x + (visibleRect.width / 2) - (legendWidth / 2);
            if (lx < 0) lx = 0;
            
            g2.setFont(new Font("SansSerif", Font.BOLD, 12));
            g2.setColor(new Color(0, 150, 0)); g2.fillRect(lx, y, 10, 10);
            g2.setColor(Color.BLACK); g2.drawString("Boarding", lx + 15, y + 10);
            g2.setColor(new Color(200, 50, 0)); g2.fillRect(lx + 80, y, 10, 10);
            g2.setColor(Color.BLACK); g2.drawString("Alighting", lx + 95, y + 10);
            g2.setColor(Color.BLUE); g2.drawLine(lx + 160, y + 5, lx + 175, y + 5);
            g2.setColor(Color.BLACK); g2.drawString("Load", lx + 180, y + 10);
        }
    }
    
    /**
     * One route choice: label is what the combo shows through toString, routes are aggregated
     * together, and pax is the scaled boarding count used for ordering.
     */
    private static class RouteGroup {
        String label; java.util.List<PtRoute> routes; int pax; 
        public RouteGroup(String label, List<PtRoute> routes, int pax) { this.label = label; this.routes = routes; this.pax = pax; }
        @Override public String toString() { return label; }
    }
    
    /**
     * Lists every line of the schedule sorted by id, with a pin checkbox, name, modes and total
     * boardings. The raw totals are computed once at construction over all runs of the line
     * regardless of the time window, and are scaled only when read. Checkbox changes write to
     * pinnedLineIds and are mirrored to the map selection.
     */
    private class LineTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
        private static final long serialVersionUID = 1L;
        private final List<PtLine> lines; 
        private final List<Integer> paxCounts;
        // Basis-Spalten-Namen, auch für das Spaltenformat-Menü genutzt
        public static final String[] BASE_COLUMN_NAMES = {"", "Line ID", "Name", "Modes", "Total Boardings"};

        /**
         * While true, single checkbox changes skip the map sync, so a bulk change ends with one
         * sync in endBulkSelectionChange instead of one per row.
         */
        private boolean inBulkSelectionChange = false;

		// Sync Selektion auf Karte, wenn Checkbox ändert (oder Bulk-Ende)
		@Override public void beginBulkSelectionChange() { inBulkSelectionChange = true; }

		@Override public void endBulkSelectionChange() {
			inBulkSelectionChange = false;
			SwingUtilities.invokeLater(this::syncPinnedLinesToMap);
		}

        public LineTableModel(TransitManager tm, TransitRouteDemandPanel panel) {
            this.lines = new ArrayList<>(tm.getTransitSchedule().getPtLines().values());
			this.lines.sort(Comparator.comparing(l -> l.getId().toString()));
            this.paxCounts = new ArrayList<>();
            
            for (PtLine line : lines) {
                int total = 0;
                // Reads the panel's run index, which the constructor built before initUI created
                // this model.
                for (PtRunIndex.Run run : panel.runIndex.getRunsOfLine(line)) {
                    for (PublicTransitAnalysisHandler.StopVisit visit : run.getVisits()) {
                        total += visit.getBoardings();
                    }
                }
                paxCounts.add(total);
            }
        }

        @Override public boolean isRowChecked(int modelRow) {
            return pinnedLineIds.contains(getLineAt(modelRow).getId());
        }

        @Override public void setRowChecked(int modelRow, boolean checked) {
            Id<PtLine> lId = getLineAt(modelRow).getId();
            if (checked) pinnedLineIds.add(lId); 
            else pinnedLineIds.remove(lId);
            // The sync is queued with invokeLater so it runs after the current table edit has
            // finished.
            if (!inBulkSelectionChange) SwingUtilities.invokeLater(this::syncPinnedLinesToMap);
        }
        /**
         * Replaces the map selection with every route of the pinned lines from this model's list,
         * then notifies and repaints once.
         */
        private void syncPinnedLinesToMap() {
            networkPanel.getSelectionModel().clearSelection();
            for (PtLine l : lines) {
                if (pinnedLineIds.contains(l.getId())) {
                    for (PtRoute r : l.getRoutes().values()) {
                        networkPanel.getSelectionModel().addTransitRouteToSelection(r, l);
                    }
                }
            }
            networkPanel.getSelectionModel().notifyListener();
            networkPanel.repaint();
        }
        public PtLine getLineAt(int row) { return lines.get(row); }
        @Override public int getRowCount() { return lines.size(); }
        @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length; }
        @Override public String getColumnName(int col) { return BASE_COLUMN_NAMES[col]; }
        @Override public Object getValueAt(int row, int col) {
            if (col == 0) return isRowChecked(row);
            PtLine l = lines.get(row);
            switch (col) {
                case 1: return l.getId().toString();
                case 2: Object n = l.getAttributes().getAttribute("name"); return n != null ? n.toString() : "";
                // Distinct transport modes of all routes of the line, joined in the order first
                // met.
                case 3: return l.getRoutes().values().stream().map(PtRoute::getTransportMode).distinct().collect(Collectors.joining(", "));
                case 4: return (int)Math.round(paxCounts.get(row) * scaleMultiplier);
                default: return null;
            }
        }
        /**
         * The Boolean class gives the checkbox renderer and editor, and the Integer class makes
         * the boardings column sort numerically.
         */
        @Override public Class<?> getColumnClass(int col) { 
            if (col == 0) return Boolean.class;
            return col == 4 ? Integer.class : String.class; 
        }
        @Override public boolean isCellEditable(int rowIndex, int columnIndex) { return columnIndex == 0; }
        /**
         * Only the checkbox column is editable; the row update event redraws the checkbox right
         * away.
         */
        @Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                setRowChecked(rowIndex, (Boolean) aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }
    }
    
    /**
     * Rebuilds the detail table from the same runs and reference route as the chart, with one row
     * per reference stop. Overall Table has three total columns and three columns per run (alight,
     * board, load). Each carpet mode has one total column plus one heat-coloured column per run,
     * so two runs give 5 + 6 = 11 columns in Overall Table and 3 + 2 in a carpet. In FLOWS it
     * hands over to updateFlowsTable.
     */
    private void updateDetailedTable() {
        Object routeSelection = routeComboBox.getSelectedItem();
        String selectedDep = (String) departureComboBox.getSelectedItem();
        String viewMode = (String) detailViewComboBox.getSelectedItem();

        // Stop labels come from the canvas, so this also clears the table when setData has not yet
        // produced labels.
        if (events == null || routeSelection == null || chartCanvas.xLabels == null || viewMode == null) {
            detailedTableModel.setData(new ArrayList<>(), new ArrayList<>());
            return;
        }

        // FLOWS-View hat keine Zeitfenster-Tabelle, sondern eine Liste aggregierter Stopp-zu-Stopp-Flüsse.
        if (view == View.FLOWS) { updateFlowsTable(); return; }

        boolean isData = VIEW_DATA.equals(viewMode);

        // ROUTEN-AUSWAHL
        List<PtRoute> routesToAggregate = new ArrayList<>();
        PtRoute referenceRoute = null;

        if (routeSelection instanceof RouteGroup rg) {
            routesToAggregate = rg.routes;
            referenceRoute = routesToAggregate.stream()
                    .max(Comparator.comparingInt((PtRoute r) -> r.getPtRouteStops().size())).orElse(null);
        } else {
            referenceRoute = (PtRoute) routeSelection;
            routesToAggregate.add(referenceRoute);
        }

        // Without a reference route the previous table contents stay.
        if (referenceRoute == null) return;

        List<PtRouteStop> refStops = referenceRoute.getPtRouteStops();

        // 1) RunIndex-Subset abfragen
        List<PtRunIndex.Run> relevantRuns = getRunsInWindow(routesToAggregate, selectedDep);

        // 2) Pro Run ein Profil, bezogen auf die Referenzroute
        List<PtRunIndex.Profile> runProfiles = new ArrayList<>(relevantRuns.size());
        for (PtRunIndex.Run run : relevantRuns) {
            // Each run is mapped onto the reference route's stop sequence so that row i means the
            // same stop for every run.
            runProfiles.add(runIndex.profileOf(run, referenceRoute));
        }

        // --- SPALTEN VORBEREITEN ---
        List<String> columns = new ArrayList<>();
        columns.add("Seq");
        columns.add("Stop Name / ID");

        if (isData) {
            columns.add("Total Alight"); // Zuerst Alight
            columns.add("Total Board");  // Dann Board
            columns.add("Total Load ->");
        } else {
            columns.add("Total " + viewMode.replace("Carpet: ", ""));
        }
        for (PtRunIndex.Run run : relevantRuns) {
            String timeStr = MStudioTimeFormatUtils.writeTime(run.getDepartureTime());
            String depLabel = timeStr + " (" + run.getVehicleId().toString() + ")";
            
            if (isData) {
                columns.add(depLabel + " Alight");
                columns.add(depLabel + " Board");
                columns.add(depLabel + " Load");
            } else {
                columns.add(depLabel);
            }
        }

        List<List<Object>> data = new ArrayList<>();
        int carpetMax = 0;

        for (int i = 0; i < refStops.size(); i++) {
            List<Object> row = new ArrayList<>();
            row.add(i + 1);
            row.add(chartCanvas.xLabels[i]);

            // The total load sums the load after the stop over all runs; two runs with loads 10
            // and 4 after a stop give 14.
            int totalAlight = 0, totalBoard = 0, totalCurrentLoad = 0;
            List<Object> depValues = new ArrayList<>();

			for (PtRunIndex.Profile runProfile : runProfiles) {
				// Each run is scaled and rounded separately, so totals here are sums of rounded
				// values; with scale 0.5 and two runs of 1 boarding each this gives 1 + 1 = 2,
				// while rounding 2 × 0.5 once gives 1.
				int board = (int) Math.round(runProfile.getBoardings()[i] * scaleMultiplier);
				int alight = (int) Math.round(runProfile.getAlightings()[i] * scaleMultiplier);
				int currentLoad = (int) Math.round(runProfile.getLoadAfterStop()[i] * scaleMultiplier);

				totalCurrentLoad += currentLoad;

                if (isData) {
                    depValues.add(alight);
                    depValues.add(board);
                    depValues.add(currentLoad);
                } else {
                    int val = 0;
                    if (VIEW_BOARDING.equals(viewMode)) val = board;
                    else if (VIEW_ALIGHTING.equals(viewMode)) val = alight;
                    else if (VIEW_LOAD.equals(viewMode)) val = currentLoad;
                    
                    // The colour scale is the largest per-departure cell; the total column is not
                    // included and is drawn with the plain renderer.
                    carpetMax = Math.max(carpetMax, val);
                    depValues.add(val);
                }
				totalAlight += alight;
				totalBoard += board;
			}

            if (isData) {
                row.add(totalAlight);
                row.add(totalBoard);
                row.add(totalCurrentLoad);
            } 
            else {
                if (VIEW_BOARDING.equals(viewMode)) row.add(totalBoard);
                else if (VIEW_ALIGHTING.equals(viewMode)) row.add(totalAlight);
                else if (VIEW_LOAD.equals(viewMode)) row.add(totalCurrentLoad);
            }
            
            row.addAll(depValues);
            data.add(row);
        }

        detailedTableModel.setData(columns, data);

        // setData fires a structure change that rebuilds the table's columns, so widths and
        // renderers must be set again after every rebuild.
        if (detailedTable.getColumnCount() > 0) {
            detailedTable.getColumnModel().getColumn(0).setPreferredWidth(40);
            detailedTable.getColumnModel().getColumn(1).setPreferredWidth(160);
            detailedTable.getColumnModel().getColumn(2).setPreferredWidth(90);
            
            CarpetCellRenderer carpetRenderer = new CarpetCellRenderer(carpetMax);
            DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

            if (isData) {
                detailedTable.getColumnModel().getColumn(3).setPreferredWidth(90);
                detailedTable.getColumnModel().getColumn(4).setPreferredWidth(90);
                for (int i = 5; i < detailedTable.getColumnCount(); i++) {
                    detailedTable.getColumnModel().getColumn(i).setPreferredWidth(120);
                }
                for (int i = 0; i < detailedTable.getColumnCount(); i++) {
                    detailedTable.getColumnModel().getColumn(i).setCellRenderer(defaultRenderer);
                }
            } else {
                for (int i = 3; i < detailedTable.getColumnCount(); i++) {
                    detailedTable.getColumnModel().getColumn(i).setPreferredWidth(120);
                    detailedTable.getColumnModel().getColumn(i).setCellRenderer(carpetRenderer);
                }
                detailedTable.getColumnModel().getColumn(0).setCellRenderer(defaultRenderer);
                detailedTable.getColumnModel().getColumn(1).setCellRenderer(defaultRenderer);
                detailedTable.getColumnModel().getColumn(2).setCellRenderer(defaultRenderer);
            }
        }
    }

    // Detailtabelle im FLOWS-View: aggregierte Stopp-zu-Stopp-Flüsse ab der Mindestschwelle, größte zuerst.
    private void updateFlowsTable() {
        // Shares are rounded to one decimal after scaling by ten: 12.345 % becomes 123.45, rounded
        // to 123, then 12.3.
        List<String> columns = java.util.List.of("From Seq", "From Stop", "To Seq", "To Stop", "Passengers", "Share (%)");
        List<List<Object>> data = new ArrayList<>();
        if (chartCanvas.boardings != null) {
            for (int[] f : chartCanvas.visibleFlows()) {
                double share = chartCanvas.totalFlow == 0 ? 0 : 100.0 * f[2] / chartCanvas.totalFlow;
                data.add(new ArrayList<>(java.util.List.of(f[0] + 1, chartCanvas.xLabels[f[0]], f[1] + 1, chartCanvas.xLabels[f[1]], f[2], Math.round(share * 10) / 10.0)));
            }
        }
        detailedTableModel.setData(new ArrayList<>(columns), data); // veränderbare Listen, da setValueAt Einträge setzt
        DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
        for (int i = 0; i < detailedTable.getColumnCount(); i++) {
            detailedTable.getColumnModel().getColumn(i).setPreferredWidth(i == 1 || i == 3 ? 200 : 90);
            detailedTable.getColumnModel().getColumn(i).setCellRenderer(defaultRenderer);
        }
    }

    // Sichtbare Stopp-zu-Stopp-Flüsse (Quell-Seq, Ziel-Seq, Passagiere), größte zuerst. Leer, wenn View.DEMAND ohne Matrix.
    public List<int[]> getVisibleFlows() {
        return chartCanvas.visibleFlows();
    }

    // Getter
    public JTable getLineTable() {
        return lineTable;
    }

    public JComboBox<Object> getRouteComboBox() {
        return routeComboBox;
    }
    
    /**
     * Null in the DEMAND view.
     */
    public JSlider getMinFlowSlider() { return minFlowSlider; }

    public JTable getDetailedTable() {
        return detailedTable;
    }

    /**
     * Colours numeric cells by their share of the carpet maximum, moving the HSB hue from 0.66
     * (blue) at low values towards 0 (red) at the maximum. Max 40 and value 10 give ratio 0.25 and
     * hue 0.495, while zero cells get a pale background with grey text.
     */
    private static class CarpetCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        private final int maxVal;

        public CarpetCellRenderer(int maxVal) { this.maxVal = maxVal; setHorizontalAlignment(SwingConstants.RIGHT); }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            if (value instanceof Number && !isSelected) {
                int v = ((Number) value).intValue();
                if (v == 0) { c.setBackground(new Color(245, 245, 255)); c.setForeground(Color.LIGHT_GRAY); }
                else {
                    float ratio = maxVal == 0 ? 0 : (float) v / maxVal;
                    float hue = 0.66f * (1.0f - ratio);
                    c.setBackground(Color.getHSBColor(hue, 0.7f, 1.0f));
                    c.setForeground(Color.BLACK);
                }
            } else if (isSelected) {
                c.setBackground(table.getSelectionBackground()); c.setForeground(table.getSelectionForeground());
            }
            return c;
        }
    }

    /**
     * Replaces columns and rows in one step and fires a structure change, so the table recreates
     * its columns each time. Column classes come from the first row's values, so Integer columns
     * sort numerically, and an empty table reports Object.
     */
    private static class DetailedTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private List<String> columns = new ArrayList<>(); private List<List<Object>> data = new ArrayList<>();
        public void setData(List<String> columns, List<List<Object>> data) {
            this.columns = columns; this.data = data; fireTableStructureChanged();
        }
        @Override public int getRowCount() { return data.size(); }
        @Override public int getColumnCount() { return columns.size(); }
        @Override public String getColumnName(int col) { return columns.get(col); }
        @Override public Object getValueAt(int row, int col) { return data.get(row).get(col); }
        /**
         * Editing through the table stays off because isCellEditable keeps AbstractTableModel's
         * false, so only direct calls reach this, and it writes into the stored row lists.
         */
        @Override public void setValueAt(Object value, int row, int col) { data.get(row).set(col, value); }
        @Override public Class<?> getColumnClass(int col) { return getRowCount() > 0 && getValueAt(0, col) != null ? getValueAt(0, col).getClass() : Object.class; }
    }
}
