package de.quavario.studio.diffMapTransit;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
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
 * Tabular view of a transit schedule comparison.
 *
 * <p>One tab per object category (stops, lines, routes, route stops). The route-stop tab lists the
 * stops of every route with their index in both schedules, their status and the arrival and
 * departure times of A versus B. Each tab has a per-column filter row, pinnable rows and a
 * "Show on Map" action.</p>
 */
public class EditorDialogTransitComparisonTable extends JFrame {
	private static final long serialVersionUID = 1L;

	/** One row of the route-stop tab: a stop of a route together with the route it belongs to. */
	public record RouteStopRow(TransitComparisonManager.RouteDiff route, TransitComparisonManager.RouteStopDiff stop) {}

	private final QuavaRioPanel panel;
	private final TransitComparisonManager manager;
	private final DiffTab<TransitComparisonManager.StopDiff> stopsTab;
	private final DiffTab<TransitComparisonManager.LineDiff> linesTab;
	private final DiffTab<TransitComparisonManager.RouteDiff> routesTab;
	private final DiffTab<RouteStopRow> routeStopsTab;
	private final JTabbedPane tabs = new JTabbedPane();
	/** Hint above the route-stop table: all route stops, or only those of the selected routes. */
	private final JLabel routeStopsScope = new JLabel();
	/** Names of the A and B layers for the info header. */
	private final String sourceLayerNameA;
	private final String sourceLayerNameB;
	/** Result version of the comparison at opening time. */
	private final int resultVersion;

	/** Result version the open table belongs to. */
	public int getResultVersion() {
		return resultVersion;
	}

	public EditorDialogTransitComparisonTable(Window parent, QuavaRioPanel panel) {
		super("Transit Schedule Comparison Table");
		this.panel = panel;
		this.manager = panel.getTransitComparisonManager();
		this.sourceLayerNameA = manager.getLayerNameOfA();
		this.sourceLayerNameB = manager.getLayerNameOfB();
		// The version is kept from opening time, so callers can tell whether the table belongs to
		// an older comparison result.
		this.resultVersion = manager.getResultVersion();

		setSize(1300, 720);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		// Each tab gets its own list copy, so setRows and sorting never touch the manager's lists.
		this.stopsTab = new DiffTab<>(stopColumns(), new ArrayList<>(manager.getStopDiffs()));
		this.linesTab = new DiffTab<>(lineColumns(), new ArrayList<>(manager.getLineDiffs()));
		this.routesTab = new DiffTab<>(routeColumns(), new ArrayList<>(manager.getRouteDiffs()));
		this.routeStopsTab = new DiffTab<>(routeStopColumns(), allRouteStops());

		// the route-stop tab tells in its header which routes it lists — all of them, or only the
		// routes selected in the routes tab
		this.routeStopsScope.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		this.routeStopsTab.component.add(routeStopsScope, BorderLayout.NORTH);

		tabs.addTab("Stops (" + stopsTab.rows.size() + ")", stopsTab.component);
		tabs.addTab("Lines (" + linesTab.rows.size() + ")", linesTab.component);
		tabs.addTab("Routes (" + routesTab.rows.size() + ")", routesTab.component);
		tabs.addTab("Route Stops (" + routeStopsTab.rows.size() + ")", routeStopsTab.component);
		add(tabs, BorderLayout.CENTER);
		// Sets the unscoped hint because no route is selected when the dialog opens.
		updateRouteStopsScope(false);

		// route-stop rows are bound to the routes of the selected route rows; selecting a route (or
		// clearing the selection) immediately re-binds the route-stop tab. Multi-selection works.
		routesTab.table.getSelectionModel().addListSelectionListener(e -> {
			// Waits for the end of a mouse drag so the route-stop rows are rebuilt once per
			// selection instead of once per intermediate step.
			if (!e.getValueIsAdjusting()) {
				refreshRouteStops();
			}
		});

		add(header(), BorderLayout.NORTH);
		add(footer(), BorderLayout.SOUTH);

		UIUtils.addCloseOnWShortcut(this);
	}

	/** Header that shows the names of the two schedules that are compared. */
	private JPanel header() {
		// Layer names that are null fall back to "A" and "B".
		String a = sourceLayerNameA != null ? sourceLayerNameA : "A";
		String b = sourceLayerNameB != null ? sourceLayerNameB : "B";
		JLabel label = new JLabel(
				"<html><b>A:</b> " + a + " &nbsp;&nbsp; <b>B:</b> " + b
				+ " &nbsp;&nbsp; <font color='#666666'>All differences are B &minus; A. "
				+ "\"Service changed\" covers stops, times, departures, vehicles and"
				+ " mode \u2014 a pure re-routing is not a service change.</font></html>");

		JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT));
		header.setBorder(BorderFactory.createEmptyBorder(8, 10, 0, 10));
		header.add(label);
		return header;
	}

	/** Show on Map & Select Pinned on the left, Close on the right. */
	private JPanel footer() {
		JPanel bottomPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
		JButton btnShowOnMap = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		btnShowOnMap.addActionListener(e -> showSelectedOnMap());
		bottomPanel.add(btnShowOnMap);

		JButton btnSelectPinned = MStudioTableUtils.createSelectPinnedButton();
		MStudioTableUtils.bindSelectPinnedButton(btnSelectPinned, stopsTab.table);
		// The Select Pinned button is rebound to the table of whichever tab becomes visible,
		// starting with the stops table.
		tabs.addChangeListener(e -> MStudioTableUtils.bindSelectPinnedButton(btnSelectPinned, currentTab().table));
		bottomPanel.add(btnSelectPinned);

		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(e -> dispose());
		JPanel rightBot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		rightBot.add(btnClose);

		JPanel container = new JPanel(new BorderLayout());
		container.add(bottomPanel, BorderLayout.WEST);
		container.add(rightBot, BorderLayout.EAST);
		return container;
	}

	/** The tab that is currently shown. */
	private DiffTab<?> currentTab() {
		int index = tabs.getSelectedIndex();
		// Index order follows the addTab calls: 0 stops, 1 lines, 2 routes, 3 route stops;
		// anything else falls back to the stops tab.
		if (index == 1) {
			return linesTab;
		}
		if (index == 2) {
			return routesTab;
		}
		if (index == 3) {
			return routeStopsTab;
		}
		return stopsTab;
	}

	/** All stops of all routes of the comparison — the full route-stop universe. */
	private List<RouteStopRow> allRouteStops() {
		List<RouteStopRow> rows = new ArrayList<>();
		for (TransitComparisonManager.RouteDiff route : manager.getRouteDiffs()) {
			for (TransitComparisonManager.RouteStopDiff stop : route.getRouteStops()) {
				rows.add(new RouteStopRow(route, stop));
			}
		}
		return rows;
	}

	/**
	 * Binds the route-stop tab to the routes selected in the routes tab: with routes selected, only
	 * their stop rows are listed; without selection, all route stops of the comparison. Updates the
	 * tab title with the row count and the scope hint above the table.
	 */
	private void refreshRouteStops() {
		List<TransitComparisonManager.RouteDiff> selected = routesTab.selectedRows();
		boolean scoped = !selected.isEmpty();
		List<RouteStopRow> rows;
		if (scoped) {
			rows = new ArrayList<>();
			for (TransitComparisonManager.RouteDiff route : selected) {
				for (TransitComparisonManager.RouteStopDiff stop : route.getRouteStops()) {
					rows.add(new RouteStopRow(route, stop));
				}
			}
		} else {
			rows = allRouteStops();
		}
		routeStopsTab.setRows(rows);
		// Index 3 is the route-stop tab, matching the order the tabs are added in the constructor.
		tabs.setTitleAt(3, "Route Stops (" + rows.size() + ")");
		updateRouteStopsScope(scoped);
	}

	/** States which routes the route-stop tab currently lists. */
	private void updateRouteStopsScope(boolean scoped) {
		routeStopsScope.setText(scoped
				? "<html><font color='#666666'>Narrowed to the routes selected in the <b>Routes</b> tab."
						+ " Clear that selection to see all of them again.</font></html>"
				: "<html><font color='#666666'>Every route stop of the comparison. Select routes in the"
						+ " <b>Routes</b> tab to narrow this down, or filter by Line ID / Route ID.</font></html>");
	}

	// ############################################################################################
	// Column definitions per tab (name, type and value accessor).
	// ############################################################################################

	private List<Column<TransitComparisonManager.StopDiff>> stopColumns() {
		List<Column<TransitComparisonManager.StopDiff>> list = new ArrayList<>();
		list.add(new Column<>("Stop ID", String.class, TransitComparisonManager.StopDiff::getId));
		list.add(new Column<>("Status", String.class, TransitComparisonManager.ElementDiff::getStatus));
		list.add(new Column<>("Category", String.class, d -> d.getCategory().toString()));
		list.add(new Column<>("Changes", String.class, TransitComparisonManager.ElementDiff::getCategoriesLabel));
		list.add(new Column<>("Service Changed", Boolean.class, TransitComparisonManager.ElementDiff::isServiceChanged));
		list.add(new Column<>("Name A", String.class, d -> d.getA() != null ? d.getA().name : null));
		list.add(new Column<>("Name B", String.class, d -> d.getB() != null ? d.getB().name : null));
		list.add(new Column<>("Link A", String.class, d -> d.getA() != null ? d.getA().linkId : null));
		list.add(new Column<>("Link B", String.class, d -> d.getB() != null ? d.getB().linkId : null));
		list.add(new Column<>("Moved [m]", Double.class, d -> round(d.getMovedMeters(), 2)));
		list.add(new Column<>("Routes A", Integer.class, d -> d.getServingRoutesA().size()));
		list.add(new Column<>("Routes B", Integer.class, d -> d.getServingRoutesB().size()));
		list.add(new Column<>("Diff Routes", Integer.class, TransitComparisonManager.StopDiff::getDiffServingRoutes));
		list.add(new Column<>("Departures A", Integer.class, TransitComparisonManager.StopDiff::getDeparturesA));
		list.add(new Column<>("Departures B", Integer.class, TransitComparisonManager.StopDiff::getDeparturesB));
		list.add(new Column<>("Diff Departures", Integer.class, TransitComparisonManager.StopDiff::getDiffDepartures));
		list.add(new Column<>("X", Double.class, d -> round(d.getX(), 2)));
		list.add(new Column<>("Y", Double.class, d -> round(d.getY(), 2)));
		return list;
	}

	private List<Column<TransitComparisonManager.LineDiff>> lineColumns() {
		List<Column<TransitComparisonManager.LineDiff>> list = new ArrayList<>();
		list.add(new Column<>("Line ID", String.class, TransitComparisonManager.LineDiff::getId));
		list.add(new Column<>("Status", String.class, TransitComparisonManager.ElementDiff::getStatus));
		list.add(new Column<>("Category", String.class, d -> d.getCategory().toString()));
		list.add(new Column<>("Changes", String.class, TransitComparisonManager.ElementDiff::getCategoriesLabel));
		list.add(new Column<>("Service Changed", Boolean.class, TransitComparisonManager.ElementDiff::isServiceChanged));
		list.add(new Column<>("Name A", String.class, TransitComparisonManager.LineDiff::getNameA));
		list.add(new Column<>("Name B", String.class, TransitComparisonManager.LineDiff::getNameB));
		list.add(new Column<>("Routes A", Integer.class, TransitComparisonManager.LineDiff::getRoutesA));
		list.add(new Column<>("Routes B", Integer.class, TransitComparisonManager.LineDiff::getRoutesB));
		list.add(new Column<>("Diff Routes", Integer.class, TransitComparisonManager.LineDiff::getDiffRoutes));
		list.add(new Column<>("Departures A", Integer.class, TransitComparisonManager.LineDiff::getDeparturesA));
		list.add(new Column<>("Departures B", Integer.class, TransitComparisonManager.LineDiff::getDeparturesB));
		list.add(new Column<>("Diff Departures", Integer.class, TransitComparisonManager.LineDiff::getDiffDepartures));
		list.add(new Column<>("Routes only in A", String.class, d -> String.join(", ", d.getRoutesOnlyInA())));
		list.add(new Column<>("Routes only in B", String.class, d -> String.join(", ", d.getRoutesOnlyInB())));
		list.add(new Column<>("Routes w/ Service Change", Integer.class,
				d -> d.getRoutesWithServiceChange()));
		return list;
	}

	private List<Column<TransitComparisonManager.RouteDiff>> routeColumns() {
		List<Column<TransitComparisonManager.RouteDiff>> list = new ArrayList<>();
		list.add(new Column<>("Line ID", String.class, TransitComparisonManager.RouteDiff::getLineId));
		list.add(new Column<>("Route ID", String.class, TransitComparisonManager.RouteDiff::getRouteId));
		list.add(new Column<>("Status", String.class, TransitComparisonManager.ElementDiff::getStatus));
		list.add(new Column<>("Category", String.class, d -> d.getCategory().toString()));
		list.add(new Column<>("Changes", String.class, TransitComparisonManager.ElementDiff::getCategoriesLabel));
		list.add(new Column<>("Service Changed", Boolean.class, TransitComparisonManager.ElementDiff::isServiceChanged));
		list.add(new Column<>("Mode A", String.class, TransitComparisonManager.RouteDiff::getModeA));
		list.add(new Column<>("Mode B", String.class, TransitComparisonManager.RouteDiff::getModeB));
		list.add(new Column<>("Stops A", Integer.class, TransitComparisonManager.RouteDiff::getStopCountA));
		list.add(new Column<>("Stops B", Integer.class, TransitComparisonManager.RouteDiff::getStopCountB));
		list.add(new Column<>("Diff Stops", Integer.class, TransitComparisonManager.RouteDiff::getDiffStops));
		list.add(new Column<>("Departures A", Integer.class, TransitComparisonManager.RouteDiff::getDeparturesA));
		list.add(new Column<>("Departures B", Integer.class, TransitComparisonManager.RouteDiff::getDeparturesB));
		list.add(new Column<>("Diff Departures", Integer.class, TransitComparisonManager.RouteDiff::getDiffDepartures));
		list.add(new Column<>("First Dep. A", String.class, d -> time(d.getFirstDepartureA())));
		list.add(new Column<>("First Dep. B", String.class, d -> time(d.getFirstDepartureB())));
		list.add(new Column<>("Last Dep. A", String.class, d -> time(d.getLastDepartureA())));
		list.add(new Column<>("Last Dep. B", String.class, d -> time(d.getLastDepartureB())));
		list.add(new Column<>("Headway A [s]", Double.class, d -> round(d.getHeadwayA(), 1)));
		list.add(new Column<>("Headway B [s]", Double.class, d -> round(d.getHeadwayB(), 1)));
		list.add(new Column<>("Diff Headway [s]", Double.class, d -> round(d.getDiffHeadway(), 1)));
		list.add(new Column<>("Vehicles A", Integer.class, d -> d.getVehiclesA().size()));
		list.add(new Column<>("Vehicles B", Integer.class, d -> d.getVehiclesB().size()));
		list.add(new Column<>("Veh. Types A", String.class, d -> String.join(", ", d.getVehicleTypesA())));
		list.add(new Column<>("Veh. Types B", String.class, d -> String.join(", ", d.getVehicleTypesB())));
		list.add(new Column<>("Link Path Changed", Boolean.class,
				TransitComparisonManager.RouteDiff::isLinkPathChanged));
		return list;
	}

	private List<Column<RouteStopRow>> routeStopColumns() {
		List<Column<RouteStopRow>> list = new ArrayList<>();
		list.add(new Column<>("Line ID", String.class, r -> r.route().getLineId()));
		list.add(new Column<>("Route ID", String.class, r -> r.route().getRouteId()));
		list.add(new Column<>("Stop ID", String.class, r -> r.stop().getStopId()));
		list.add(new Column<>("Status", String.class, r -> r.stop().getStatus()));
		list.add(new Column<>("Index A", Integer.class, r -> index(r.stop().getIndexA())));
		list.add(new Column<>("Index B", Integer.class, r -> index(r.stop().getIndexB())));
		list.add(new Column<>("Arr. A", String.class, r -> offset(r.stop().getA(), true)));
		list.add(new Column<>("Arr. B", String.class, r -> offset(r.stop().getB(), true)));
		list.add(new Column<>("Dep. A", String.class, r -> offset(r.stop().getA(), false)));
		list.add(new Column<>("Dep. B", String.class, r -> offset(r.stop().getB(), false)));
		return list;
	}

	/**
	 * Negative indices are shown as empty cells, so a stop missing from one schedule has no index
	 * on that side.
	 */
	private static Integer index(int value) {
		return value < 0 ? null : value;
	}

	/** Arrival or departure offset of one route stop, formatted as a time. */
	private static String offset(ScheduleSnapshot.RouteStopSnapshot stop, boolean arrival) {
		if (stop == null) {
			return null;
		}
		return time(arrival ? stop.arrivalOffset : stop.departureOffset);
	}

	/**
	 * NaN seconds give an empty cell instead of a formatted time.
	 */
	private static String time(double seconds) {
		return Double.isNaN(seconds) ? null : MStudioTimeFormatUtils.writeTime(seconds);
	}

	/**
	 * NaN and infinite values give an empty cell; e.g. round(12.345, 2) multiplies by 100 to
	 * 1234.5, rounds to 1235 and returns 12.35.
	 */
	private static Double round(double value, int scale) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return null;
		}
		double factor = Math.pow(10, scale);
		return Math.round(value * factor) / factor;
	}

	// ############################################################################################
	// External API (map selection, selection mirroring).
	// ############################################################################################

	/** Pins the StopDiff/RouteDiff rows of the given elements and switches to the matching tab. */
	public void setSelectedElements(Collection<?> elements) {
		if (elements == null || elements.isEmpty()) {
			return;
		}
		// LinkedHashSet gives constant-time contains for each row checked by pinRowsIn.
		Set<Object> wanted = new LinkedHashSet<>(elements);
		// Both tabs are pinned even when the stops tab matched; the routes tab is only brought to
		// front when no stop matched.
		boolean inStops = stopsTab.pinRowsIn(wanted);
		boolean inRoutes = routesTab.pinRowsIn(wanted);
		if (inStops) {
			tabs.setSelectedIndex(0);
		} else if (inRoutes) {
			tabs.setSelectedIndex(2);
		}
	}

	/** All pinned StopDiff/LineDiff/RouteDiff objects (route-stop tab excluded). */
	public List<Object> pinnedElements() {
		List<Object> all = new ArrayList<>();
		all.addAll(stopsTab.pinnedRows());
		all.addAll(linesTab.pinnedRows());
		all.addAll(routesTab.pinnedRows());
		return all;
	}

	/** Row count of the route-stop tab. */
	public int routeStopRowCount() {
		return routeStopsTab.rows.size();
	}

	/** Opens the routes tab with the given route row selected. */
	public void selectRouteRow(TransitComparisonManager.RouteDiff route) {
		// indexOf uses equals; a route that is not among the rows, or is hidden by the filter
		// (view row -1), leaves the selection unchanged.
		int modelRow = routesTab.rows.indexOf(route);
		if (modelRow < 0) {
			return;
		}
		int viewRow = routesTab.table.convertRowIndexToView(modelRow);
		if (viewRow < 0) {
			return;
		}
		tabs.setSelectedIndex(2);
		routesTab.table.setRowSelectionInterval(viewRow, viewRow);
	}

	/**
	 * Selection -> map: replaces the map selection with the StopDiff/RouteDiff objects behind the
	 * selected (or, without selection, the pinned) rows, zooms to them and highlights the stop
	 * positions.
	 */
	private void showSelectedOnMap() {
		DiffTab<?> tab = currentTab();
		List<?> rows = tab.selectedRows();
		// Without a selection the pinned rows are shown; with neither the map is left unchanged.
		if (rows.isEmpty()) {
			rows = tab.pinnedRows();
		}
		if (rows.isEmpty()) {
			return;
		}

		Set<TransitComparisonManager.StopDiff> stops = new LinkedHashSet<>();
		Set<TransitComparisonManager.RouteDiff> routes = new LinkedHashSet<>();
		for (Object row : rows) {
			collectElements(row, stops, routes);
		}

		// replace the selection via the MStudio selection model and notify its listener
		panel.getSelectionModel().clearSelection();
		for (TransitComparisonManager.StopDiff stop : stops) {
			panel.getSelectionModel().addTransitStopDiffToSelection(stop);
		}
		for (TransitComparisonManager.RouteDiff route : routes) {
			panel.getSelectionModel().addTransitRouteDiffToSelection(route);
		}
		panel.getSelectionModel().notifyListener();
		// zoom to the selected elements and highlight the stop positions
		Envelope env = new Envelope();
		List<MStudioCoord> highlight = new ArrayList<>();
		for (TransitComparisonManager.StopDiff stop : stops) {
			// Stops without coordinates are neither zoomed to nor highlighted.
			if (!Double.isNaN(stop.getX()) && !Double.isNaN(stop.getY())) {
				env.expandToInclude(stop.getX(), stop.getY());
				highlight.add(new MStudioCoord(stop.getX(), stop.getY()));
			}
		}
		for (TransitComparisonManager.RouteDiff route : routes) {
			for (ScheduleSnapshot.Pt pt : route.getGeometry()) {
				env.expandToInclude(pt.x(), pt.y());
			}
		}
		// Clears the painter's comparison cache so the repaint draws the new selection.
		panel.getPainter().invalidateTransitComparisonCache();
		// An empty envelope, with no stop coordinates and no route geometry, leaves the zoom
		// unchanged.
		if (!env.isNull()) {
			panel.zoomToMatsimEnvelope(env);
			if (!highlight.isEmpty()) {
				panel.playPositionHighlight(highlight);
			}
		}
		panel.repaint();
		Window mainFrame = SwingUtilities.getWindowAncestor(panel);
		if (mainFrame != null) {
			mainFrame.toFront();
			mainFrame.requestFocus();
		}
	}

	/** Collects the StopDiff/RouteDiff objects behind a table row (hierarchy). */
	private void collectElements(Object row, Set<TransitComparisonManager.StopDiff> stops,
			Set<TransitComparisonManager.RouteDiff> routes) {
		if (row instanceof TransitComparisonManager.StopDiff stopDiff) {
			stops.add(stopDiff);
			return;
		}
		if (row instanceof TransitComparisonManager.RouteDiff routeDiff) {
			routes.add(routeDiff);
			return;
		}
		if (row instanceof RouteStopRow routeStopRow) {
			routes.add(routeStopRow.route());
			// a route stop also selects the StopDiff of its stop
			TransitComparisonManager.StopDiff stopDiff = manager.getStopDiff(routeStopRow.stop().getStopId());
			if (stopDiff != null) {
				stops.add(stopDiff);
			}
			return;
		}
		if (row instanceof TransitComparisonManager.LineDiff lineDiff) {
			// a line selects its routes (Line -> Route)
			for (TransitComparisonManager.RouteDiff routeDiff : manager.getRouteDiffs()) {
				// Compares getLineId with equals, so a route whose line ID is null would throw
				// here.
				if (routeDiff.getLineId().equals(lineDiff.getId())) {
					routes.add(routeDiff);
				}
			}
		}
	}

	// ############################################################################################
	// Inner classes.
	// ############################################################################################

	/** A result column: header name, value class (for sorting) and value accessor. */
	private record Column<T>(String name, Class<?> type, Function<T, Object> value) {}

	/** One tab with dynamic columns, a filter row and pinnable rows. */
	private final class DiffTab<T> {
		private final List<Column<T>> columns;
		private List<T> rows;
		/** Pinned rows (select-pinned) — identity-based. */
		private final Set<T> pinned = Collections.newSetFromMap(new IdentityHashMap<>());
		private final GenericModel model;
		private final JTable table;
		private final TableRowSorter<GenericModel> sorter;
		/** One filter text field per column. */
		private final List<JTextField> columnFilters = new ArrayList<>();
		/** Filter row, shown in the column header above the table. */
		private final JPanel filterPanel = new JPanel();
		private final JPanel component = new JPanel(new BorderLayout());

		DiffTab(List<Column<T>> columns, List<T> rows) {
			this.columns = columns;
			this.rows = rows;
			this.model = new GenericModel();
			this.table = new JTable(model);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			table.setCellSelectionEnabled(true);
			MStudioTableUtils.applyPinHeaderRenderer(table, 0, "Pinned");
			this.sorter = new TableRowSorter<>(model);
			table.setRowSorter(sorter);
			MStudioTableUtils.applySelectionRenderers(table);
			// The count includes the extra pin column 0.
			MStudioTableUtils.setupColumnFormatMenu(table, columns.size() + 1);
			// Esc unselects all highlighted cells.
			MStudioTableUtils.setupSelectionClearOnEscape(table);
			// first click toggles a pin checkbox, no double-click needed.
			MStudioTableUtils.setupImmediateCheckboxEdit(table);
			MStudioTableUtils.setupCtrlFSearch(table);
			MStudioTableUtils.setupPasteShortcut(table);

			filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
			DocumentListener filterListener = new DocumentListener() {
				@Override public void insertUpdate(DocumentEvent e) { updateFilters(); }
				@Override public void removeUpdate(DocumentEvent e) { updateFilters(); }
				@Override public void changedUpdate(DocumentEvent e) { updateFilters(); }
			};
			MStudioTableUtils.rebuildFilterPanel(filterPanel, table, model, columnFilters, filterListener);

			JScrollPane scroll = new JScrollPane(table);
			// filter row in the column header
			MStudioTableUtils.installFilterHeader(scroll, table, filterPanel, columnFilters);
			component.add(scroll, BorderLayout.CENTER);

			// keep each filter field aligned with its column after resize / sort
			table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
				@Override public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(); }
				@Override public void columnAdded(TableColumnModelEvent e) {}
				@Override public void columnRemoved(TableColumnModelEvent e) {}
				@Override public void columnMoved(TableColumnModelEvent e) {}
				@Override public void columnSelectionChanged(ListSelectionEvent e) {}
			});
			sorter.addRowSorterListener(e -> {
				if (e.getType() == RowSorterEvent.Type.SORTED) {
					// Deferred because the header has not yet laid out its columns when the SORTED
					// event fires, so widths read immediately could still be the old ones.
					SwingUtilities.invokeLater(this::syncFilterWidths);
				}
			});
			addContextMenu();
		}

		/** Right-click menu with the standard MStudio context actions for this table. */
		private void addContextMenu() {
			table.addMouseListener(new MouseAdapter() {
				@Override public void mousePressed(MouseEvent e) {
					if (!SwingUtilities.isRightMouseButton(e)) {
						return;
					}
					// first move the selection to the clicked row
					int viewRow = table.rowAtPoint(e.getPoint());
					// A right click on an unselected row selects only that row; on a row already
					// selected the multi-selection is kept.
					if (viewRow >= 0 && !table.isRowSelected(viewRow)) {
						table.setRowSelectionInterval(viewRow, viewRow);
					}
					if (table.getSelectedRowCount() == 0) {
						return;
					}
					JPopupMenu menu = new JPopupMenu();
					// Stores the clicked column so the standard menu items can act on that column.
					menu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
					MStudioTableUtils.addStandardContextMenuItems(menu, table);
					menu.addSeparator();
					JMenuItem showOnMap = new JMenuItem("Show on Map");
					showOnMap.addActionListener(ae -> showSelectedOnMap());
					menu.add(showOnMap);
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			});
		}

		/** Replaces all rows (route-stop tab on route selection). Prunes stale pins. */
		void setRows(List<T> rows) {
			this.rows = rows;
			// A HashSet copy of the pins makes the lookups constant-time; pins carry over to the
			// new row objects that equal a pinned row, pins on rows that are no longer listed are
			// dropped, so pinnedRows and the pin column never refer to rows of an earlier route
			// selection.
			Set<T> previous = new HashSet<>(pinned);
			pinned.clear();
			for (T row : rows) {
				if (previous.contains(row)) {
					pinned.add(row);
				}
			}
			model.fireTableDataChanged();
		}

		/** Model objects of the selected rows (view -> model row conversion). */
		List<T> selectedRows() {
			List<T> result = new ArrayList<>();
			for (int viewRow : table.getSelectedRows()) {
				int modelRow = table.convertRowIndexToModel(viewRow);
				// Guards against a selection that still refers to a row index of the previous rows
				// list after setRows shrank it.
				if (modelRow >= 0 && modelRow < rows.size()) {
					result.add(rows.get(modelRow));
				}
			}
			return result;
		}

		/** All pinned rows. */
		List<T> pinnedRows() {
			List<T> result = new ArrayList<>();
			// Iterates the rows instead of the pinned set so the result follows the model order
			// and leaves out pins of rows that are not listed.
			for (T row : rows) {
				if (pinned.contains(row)) {
					result.add(row);
				}
			}
			return result;
		}

		/**
		 * Pins all rows whose object is contained in {@code elements}; pinning brings them to the
		 * top. @return whether at least one row matched.
		 */
		boolean pinRowsIn(Set<Object> elements) {
			boolean any = false;
			for (T row : rows) {
				if (elements.contains(row)) {
					pinned.add(row);
					any = true;
				}
			}
			if (any) {
				// Sorting column 0 descending puts the checked (true) pins above the unchecked
				// rows; this replaces any sort the user had chosen.
				sorter.setSortKeys(List.of(
						new RowSorter.SortKey(0, SortOrder.DESCENDING)
				));
				sorter.sort();
				// Repaints the pin checkboxes, which changed in the pinned set without any model
				// event.
				model.fireTableDataChanged();
			}
			return any;
		}

		/** Applies all non-empty column filters (AND-combined). */
		private void updateFilters() {
			List<RowFilter<Object, Object>> activeFilters = new ArrayList<>();
			for (int viewCol = 0; viewCol < columnFilters.size(); viewCol++) {
				String text = columnFilters.get(viewCol).getText();
				if (text == null || text.trim().isEmpty()) {
					continue;
				}
				// Filter field viewCol sits over view column viewCol, so it is mapped to its model
				// column.
				int modelCol = table.convertColumnIndexToModel(viewCol);
				Class<?> columnClass = model.getColumnClass(modelCol);
				RowFilter<Object, Object> filter = MStudioTableUtils.buildColumnFilter(text, modelCol, columnClass);
				if (filter != null) {
					activeFilters.add(filter);
				}
			}
			// A null filter shows every row again once all filter fields are blank.
			sorter.setRowFilter(activeFilters.isEmpty() ? null : RowFilter.andFilter(activeFilters));
		}

		/** Keeps the filter fields at the width of the columns. */
		private void syncFilterWidths() {
			// Skips the sync while the filter fields and columns differ in count, so fields are
			// never sized from the wrong column.
			if (table.getColumnCount() != columnFilters.size() || table.getTableHeader() == null) {
				return;
			}
			for (int i = 0; i < table.getColumnCount(); i++) {
				Dimension size = new Dimension(table.getColumnModel().getColumn(i).getWidth(), 24);
				JTextField cell = columnFilters.get(i);
				cell.setMinimumSize(size);
				cell.setPreferredSize(size);
				cell.setMaximumSize(size);
			}
			// All filter fields share one parent panel, so revalidating the first field's parent
			// relayouts the whole filter row.
			JPanel parent = (JPanel) columnFilters.get(0).getParent();
			parent.revalidate();
			parent.repaint();
		}

		/** Table model: column 0 is the "Pinned" checkbox, followed by the data columns. */
		private final class GenericModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
			private static final long serialVersionUID = 1L;

			@Override public int getRowCount() {
				return rows.size();
			}

			@Override public int getColumnCount() {
				return columns.size() + 1;
			}

			@Override public String getColumnName(int col) {
				// Column 0 is the pin checkbox; data column i sits at model column i + 1, so all
				// accessors subtract one.
				return col == 0 ? "" : columns.get(col - 1).name();
			}

			@Override public Class<?> getColumnClass(int col) {
				return col == 0 ? Boolean.class : columns.get(col - 1).type();
			}

			@Override public Object getValueAt(int row, int col) {
				T element = rows.get(row);
				return col == 0 ? pinned.contains(element) : columns.get(col - 1).value().apply(element);
			}

			@Override public boolean isCellEditable(int row, int col) {
				// Only the pin checkbox can be edited; data cells are read-only.
				return col == 0;
			}

			@Override public void setValueAt(Object value, int row, int col) {
				if (col != 0) {
					return;
				}
				// Any value other than Boolean.TRUE, including null, unpins the row.
				setRowChecked(row, Boolean.TRUE.equals(value));
				fireTableRowsUpdated(row, row);
			}

			@Override public boolean isRowChecked(int modelRow) {
				return pinned.contains(rows.get(modelRow));
			}

			@Override public void setRowChecked(int modelRow, boolean checked) {
				T element = rows.get(modelRow);
				if (checked) {
					pinned.add(element);
				} else {
					pinned.remove(element);
				}
			}
		}
	}
}
