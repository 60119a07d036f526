/*
 * Shows per-stop transfer statistics from a public transit event analysis: a sortable, filterable
 * stop table on top and, for the selected rows, a Sankey chart and a flow detail table below.
 * initData builds vehicle-to-line and vehicle-to-route lookups from the schedule, and
 * StopTableModel sums each stop's boardings, alightings and vehicle-to-vehicle transfers once.
 * Every selection or option change runs updateChartsAndTable, which resolves each vehicle to a
 * label through the aggregation box, optionally splits walk counts by origin or destination,
 * scales them, and fills both the flow table and the chart. pinnedStopIds is shared by the
 * checkbox column, the buttons and the map selection of networkPanel, which are synchronised in
 * both directions. The table and chart are built only when analysed events exist; otherwise the
 * panel holds just a message label.
 */
package de.quavario.studio.transit.demand;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PublicTransitAnalysisHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class TransitTransferAnalysisPanel extends JPanel
{
	/**
	 * Source of the per-stop transfer statistics; when it is null or not analysed, the constructor
	 * skips initData and initUI and leaves all UI fields null.
	 */
	private final EventsProcessing events;
	private final TransitManager transitManager;
	private final QuavaRioPanel networkPanel; // Für den Live-Zugriff auf den Karten-Status

	// Hilfsmethode, um sicherzustellen, dass ein Stop in diesem Transit-Netz existiert
	private boolean belongsToThisSchedule(PtStopFacility stop)
	{
		// The identity check (==) rather than an id lookup alone means a stop object from another
		// schedule that shares an id returns false, so a map selection spanning several networks
		// pins only this schedule's stops.
		if (stop == null || transitManager == null || transitManager.getTransitSchedule() == null) return false;
		return transitManager.getTransitSchedule().getFacilities().get(stop.getId()) == stop;
	}
	
	// --- HAUPTKOMPONENTEN ---
	public final Set<Id<PtStopFacility>> pinnedStopIds = new HashSet<>();
	
	/**
	 * Sorted and filtered through stopSorter, so its view row indices differ from model indices;
	 * every lookup below converts with convertRowIndexToModel before calling getStopAt.
	 */
	private JTable stopTable;
	private StopTableModel stopTableModel;
	private TableRowSorter<StopTableModel> stopSorter;

	// Bezeichnung fuer alles, was keine Umsteigebewegung an dieser Haltestelle ist
	static final String WALK_OUTSIDE = "Walk / Outside";

	/**
	 * Its item strings are compared literally in resolveVehicle, so a renamed item must be renamed
	 * there too, or every vehicle resolves to "Unknown".
	 */
	private JComboBox<String> aggregationBox;
	private JCheckBox splitAccessEgressBox;
	private SankeyChartPanel chartPanel;
	private JTable flowTable;
	private DefaultTableModel flowTableModel;

	// --- DATEN UND LOOKUPS ---
	private final Map<Id<Vehicle>, PtLine> vehToLineMap = new HashMap<>();
	/**
	 * Filled only by initData; each vehicle id maps to the route of the last departure visited
	 * that uses it.
	 */
	private final Map<Id<Vehicle>, PtRoute> vehToRouteMap = new HashMap<>();
	/**
	 * A TreeSet keeps attribute keys unique and sorted, so the aggregation box lists them
	 * alphabetically.
	 */
	private final Set<String> availableLineAttributes = new TreeSet<>();
	private final Set<String> availableRouteAttributes = new TreeSet<>();

	/**
	 * Multiplies every count shown in the stop table's total column, in the flow table and in the
	 * chart; with 10.0 a raw count of 3 is shown as 30.
	 */
	private double scaleMultiplier = 10.0; // Standard ist x10

	/**
	 * When the UI was never built, stopTableModel is null and only the field changes; otherwise
	 * the table rereads the scaled totals and the chart and flow table are recomputed.
	 */
	public void setScaleMultiplier(double scale)
	{
		this.scaleMultiplier = scale;
		if (stopTableModel != null)
		{
			stopTableModel.fireTableDataChanged();
			updateChartsAndTable();
		}
	}

	public TransitTransferAnalysisPanel(TransitManager transitManager, QuavaRioPanel networkPanel)
	{
		// Takes the events from the network panel, so the panel must already provide an events
		// manager.
		this(transitManager, networkPanel, networkPanel.getEventsManager());
	}

	public TransitTransferAnalysisPanel(TransitManager transitManager, QuavaRioPanel networkPanel,
			EventsProcessing events)
	{
		this.transitManager = transitManager;
		this.networkPanel = networkPanel;
		this.events = events;

		setLayout(new BorderLayout());

		// Pins are seeded from the current map selection before initUI runs, so the new table can
		// sort and select them straight away.
		try
		{
			if (networkPanel.getSelectionModel() != null
					&& networkPanel.getSelectionModel().getSelectedStopFacilities() != null)
			{
				for (PtStopFacility s : networkPanel.getSelectionModel().getSelectedStopFacilities())
					if (belongsToThisSchedule(s))
						pinnedStopIds.add(s.getId());
			}
		} catch (Exception e)
		{
		}

		// Analysed events are required because initData and StopTableModel both read the transfer
		// statistics and schedule built from them.
		if (events == null || !events.isPublicTransitAnalyzed())
		{
			add(new JLabel("No events data loaded or Public Transit analysis not executed.", SwingConstants.CENTER),
					BorderLayout.CENTER);
		} else
		{
			initData();
			initUI();
		}
	}

	private void initData()
	{
		// Walks lines, then routes, then departures, collecting the attribute keys offered for
		// aggregation and linking each departure's vehicle to its line and route.
		for (PtLine line : transitManager.getTransitSchedule().getPtLines().values())
		{
			availableLineAttributes.addAll(line.getAttributes().getAsMap().keySet());
			for (PtRoute route : line.getRoutes().values())
			{
				availableRouteAttributes.addAll(route.getAttributes().getAsMap().keySet());
				for (PtDeparture dep : route.getPtDepartures().values())
				{
					// If one vehicle id serves departures on several routes, the last route
					// visited wins, so aggregation attributes that vehicle to a single route and
					// line.
					vehToLineMap.put(dep.getVehicleId(), line);
					vehToRouteMap.put(dep.getVehicleId(), route);
				}
			}
		}
	}

	private void initUI()
	{
		JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// The stop table gets 30% of any extra height, the chart and flow table the rest.
		mainSplit.setResizeWeight(0.3);

		// ---------------------------------------------------------
		// OBERES PANEL: TABELLE NUR FÜR HALTESTELLEN
		// ---------------------------------------------------------
		JPanel topPanel = new JPanel(new BorderLayout());

		// Transfer totals are summed once in this constructor; later fireTableDataChanged calls
		// only rescale them and do not recount.
		stopTableModel = new StopTableModel(transitManager, events);
		stopTable = new JTable(stopTableModel);
		stopSorter = new TableRowSorter<>(stopTableModel);
		stopTable.setRowSorter(stopSorter);
		stopTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Cell selection with multiple intervals still reports whole rows through getSelectedRows,
		// which is what the chart and the buttons read.
		stopTable.setCellSelectionEnabled(true);
		MStudioTableUtils.applyPinHeaderRenderer(stopTable, 0, "Pinned");
		// Passing the column count limits the format menu to the model's fixed columns.
		MStudioTableUtils.setupColumnFormatMenu(stopTable, StopTableModel.BASE_COLUMN_NAMES.length);
		MStudioTableUtils.applySelectionRenderers(stopTable);
		MStudioTableUtils.setupSelectionClearOnEscape(stopTable);
		MStudioTableUtils.setupImmediateCheckboxEdit(stopTable);

		// Column 0 is Boolean, so a descending sort puts checked (pinned) rows above unchecked
		// ones; each pinned row is then also selected in view coordinates.
		if (!pinnedStopIds.isEmpty())
		{
			stopSorter.setSortKeys(java.util.List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));

			for (int i = 0; i < stopTable.getRowCount(); i++)
			{
				int modelRow = stopTable.convertRowIndexToModel(i);
				PtStopFacility s = stopTableModel.getStopAt(modelRow);
				if (s != null && pinnedStopIds.contains(s.getId()))
				{
					// The selection listener is attached further down, after this loop, so these
					// initial selections do not call updateChartsAndTable before aggregationBox
					// and chartPanel exist.
					stopTable.addRowSelectionInterval(i, i);
				}
			}
		}

		JPopupMenu menu = new JPopupMenu();
		MStudioTableUtils.addStandardContextMenuItems(menu, stopTable);
		stopTable.setComponentPopupMenu(menu);

		JPanel headerStack = new JPanel(new BorderLayout());
		TableColumnFilterHeader filterHeader = new TableColumnFilterHeader(stopTable, stopSorter);
		// Kept on the table under the key "filterPanel" for any code that reads that client
		// property.
		stopTable.putClientProperty("filterPanel", filterHeader);
		headerStack.add(filterHeader, BorderLayout.SOUTH);

		JToolBar tableToolbar = new JToolBar();
		tableToolbar.setFloatable(false);
		tableToolbar.add(createCsvExportButton(stopTable, this));

		JButton btnShowInEditor = new ButtonUtils().createActionButtonWithIcon("Show in Transit Editor",
				"add_stop.svg", 24);
		btnShowInEditor.addActionListener(e -> showInTransitEditor());
		tableToolbar.add(btnShowInEditor);

		JButton btnShowOnMap = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		btnShowOnMap.addActionListener(e -> showOnMap());
		tableToolbar.add(btnShowOnMap);

		JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
		MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, stopTable);
		tableToolbar.add(selectPinnedButton);

		topPanel.add(tableToolbar, BorderLayout.NORTH);

		// Adjusting events are skipped so a mouse-drag selection recomputes the chart once, when
		// the drag ends.
		stopTable.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				updateChartsAndTable();
		});

		JScrollPane stopScrollPane = new JScrollPane(stopTable);
		// JTable installs its own header as the scroll pane's column header when it is added to a
		// showing hierarchy, so the header is swapped for headerStack (table header above the
		// filter row) on a later event-dispatch turn, after that installation.
		stopScrollPane.addHierarchyListener(he -> {
			if ((he.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0
					&& stopScrollPane.isShowing())
			{
				javax.swing.SwingUtilities.invokeLater(() -> {
					headerStack.add(stopTable.getTableHeader(), BorderLayout.CENTER);
					stopScrollPane.setColumnHeaderView(headerStack);
				});
			}
		});

		topPanel.add(stopScrollPane, BorderLayout.CENTER);
		mainSplit.setTopComponent(topPanel);

		// ---------------------------------------------------------
		// UNTERES PANEL: DIAGRAMM UND DETAIL TABELLE
		// ---------------------------------------------------------
		JSplitPane bottomSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// The Sankey chart gets 60% of extra height, the flow table 40%.
		bottomSplit.setResizeWeight(0.6);

		// 1. SANKEY DIAGRAMM
		JPanel sankeyContainer = new JPanel(new BorderLayout());
		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
		aggregationBox = new JComboBox<>();

		// Ergänzt um echte Attribute!
		aggregationBox.addItem("Route ID");
		aggregationBox.addItem("Line ID");
		aggregationBox.addItem("Transport Mode");
		// Attribute entries carry a fixed prefix that resolveVehicle strips to recover the key; a
		// line attribute "x" becomes the item "Line Attr: x".
		for (String attr : availableLineAttributes)
			aggregationBox.addItem("Line Attr: " + attr);
		for (String attr : availableRouteAttributes)
			aggregationBox.addItem("Route Attr: " + attr);

		// Any change of aggregation rebuilds the flows for the current selection.
		aggregationBox.addActionListener(e -> updateChartsAndTable());
		controls.add(new JLabel("Aggregate Transfers By:"));
		controls.add(aggregationBox);

		// Ticked by default, so walk counts are broken down unless the user turns it off.
		splitAccessEgressBox = new JCheckBox(
				"Break down Walk / Outside (walk, car, transfer via another stop)", true);
		splitAccessEgressBox.setToolTipText(
				"<html>'Walk / Outside' holds everything that is not a transfer <i>at this stop</i>. "
						+ "Ticked, it is broken down by what the passengers actually did before boarding resp. "
						+ "after alighting:<br>"
						+ "<b>Walk</b> - the trip really starts or ends at this stop.<br>"
						+ "<b>Car, Bike, ...</b> - the leg before/after the walk to this stop, e.g. park and ride.<br>"
						+ "<b>Transfer walk: X</b> - the passenger walked over from/to another stop, i.e. a transfer "
						+ "that a per-stop view cannot show as one.<br><br>"
						+ "This only subdivides that one node. Both column totals stay the same either way, so the "
						+ "boardings and alightings still match the stop table.</html>");
		splitAccessEgressBox.addActionListener(e -> updateChartsAndTable());
		controls.add(splitAccessEgressBox);

		sankeyContainer.add(controls, BorderLayout.NORTH);

		// Sankey Canvas
		chartPanel = new SankeyChartPanel();

		// Das Sankey-Canvas in ein ScrollPane packen
		JScrollPane sankeyScroll = new JScrollPane(chartPanel);

		sankeyContainer.add(sankeyScroll, BorderLayout.CENTER);
		bottomSplit.setTopComponent(sankeyContainer);

		// 2. TRANSFER DETAIL TABELLE
		JPanel flowPanel = new JPanel(new BorderLayout());
		// Rows are rebuilt from scratch on every updateChartsAndTable call; column 2 is declared
		// Integer so passenger counts sort numerically.
		flowTableModel = new DefaultTableModel(new Object[] { "Arriving From", "Departing To", "Passengers" }, 0)
		{
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}

			public Class<?> getColumnClass(int columnIndex)
			{
				if (columnIndex == 2)
					return Integer.class; // Macht die Spalte numerisch sortierbar
				return String.class;
			}
		};

		flowTable = new JTable(flowTableModel);
		// The auto-created sorter keeps its sort keys while rows are replaced, so a chosen sort
		// order survives recomputation.
		flowTable.setAutoCreateRowSorter(true); // Standard Sortierung aktivieren

		JToolBar tableToolbar2 = new JToolBar();
		tableToolbar2.setFloatable(false);
		tableToolbar2.add(createCsvExportButton(flowTable, this));
		MStudioTableUtils.setupColumnFormatMenu(flowTable, flowTable.getColumnCount());
		flowPanel.add(tableToolbar2, BorderLayout.NORTH);
		flowPanel.add(new JScrollPane(flowTable), BorderLayout.CENTER);

		bottomSplit.setBottomComponent(flowPanel);
		mainSplit.setBottomComponent(bottomSplit);

		add(mainSplit, BorderLayout.CENTER);
	}

	// --- Synchronisiert die Karte mit der Tabelle ---
	public void updateSelectionFromMap()
	{
		boolean changed = false;
		try
		{
			// Pins are rebuilt entirely from the map selection, so a pin set only in this table
			// but absent on the map is dropped.
			if (networkPanel.getSelectionModel() != null
					&& networkPanel.getSelectionModel().getSelectedStopFacilities() != null)
			{
				// Kompletter Reset für dieses Fenster (keine schwebenden Pins!)
				Set<Id<PtStopFacility>> newPins = new HashSet<>();
				for (PtStopFacility s : networkPanel.getSelectionModel().getSelectedStopFacilities())
				{
					if (belongsToThisSchedule(s))
					{
						newPins.add(s.getId());
					}
				}

				// Comparing first avoids resetting sort and selection when a map selection event
				// leaves this schedule's stops unchanged.
				if (!newPins.equals(pinnedStopIds))
				{
					pinnedStopIds.clear();
					pinnedStopIds.addAll(newPins);
					changed = true;
					if (stopTable != null)
					{
						// Clearing fires the selection listener, so the chart empties before
						// pinned rows are reselected below; each reselected row fires it again and
						// recomputes.
						stopTable.clearSelection();
					}
				}
			}
		} catch (Exception e)
		{
		}

		if (changed && stopTableModel != null)
		{
			stopTableModel.fireTableDataChanged();

			if (stopSorter != null)
			{
				// Re-sorting on column 0 brings the new pins to the top, as in initUI.
				stopSorter.setSortKeys(java.util.List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
			}

			// Gepinnte Stops in der Tabelle blau markieren
			if (stopTable != null)
			{
				for (int i = 0; i < stopTable.getRowCount(); i++)
				{
					int modelRow = stopTable.convertRowIndexToModel(i);
					PtStopFacility s = stopTableModel.getStopAt(modelRow);
					if (s != null && pinnedStopIds.contains(s.getId()))
					{
						stopTable.addRowSelectionInterval(i, i);
					}
				}
			}
		}
	}

	private void showInTransitEditor()
	{
		// Pinned stops come first, then selected rows not already in the list, so a stop both
		// pinned and selected appears once.
		List<PtStopFacility> selectedStops = new ArrayList<>();
		for (Id<PtStopFacility> sId : pinnedStopIds)
		{
			// Pins whose id is no longer in the schedule are skipped.
			PtStopFacility s = transitManager.getTransitSchedule().getFacilities().get(sId);
			if (s != null)
				selectedStops.add(s);
		}

		// Zusätzlich alles was jetzt blau selektiert ist
		for (int r : stopTable.getSelectedRows())
		{
			PtStopFacility s = stopTableModel.getStopAt(stopTable.convertRowIndexToModel(r));
			if (s != null && !selectedStops.contains(s))
				selectedStops.add(s);
		}

		if (selectedStops.isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Please select or pin stops first.");
			return;
		}

		// Without an application reference nothing is opened and no message is shown.
		if (networkPanel.getAppReference() != null)
		{
			networkPanel.getAppReference().showTransitEditorDialog(selectedStops, new ArrayList<>(), transitManager);
		}
	}

	// --- Karten-Highlighting ---
	private void showOnMap()
	{
		// Map selection gets the pins plus the selected rows; zoom targets are the selected rows
		// when there are any, otherwise the pins.
		List<PtStopFacility> stopsToSelect = new ArrayList<>();
		List<PtStopFacility> stopsToZoom = new ArrayList<>();

		int[] selectedRows = stopTable.getSelectedRows();
		boolean hasBlueSelection = selectedRows.length > 0;

		for (Id<PtStopFacility> sId : pinnedStopIds)
		{
			PtStopFacility s = transitManager.getTransitSchedule().getFacilities().get(sId);
			if (s != null && !stopsToSelect.contains(s))
			{
				stopsToSelect.add(s);
				// Pins are zoom targets only when no table row is selected, so a row selection
				// narrows the zoom to those rows while the pins stay highlighted.
				if (!hasBlueSelection)
					stopsToZoom.add(s);
			}
		}

		if (hasBlueSelection)
		{
			for (int r : selectedRows)
			{
				PtStopFacility s = stopTableModel.getStopAt(stopTable.convertRowIndexToModel(r));
				if (s != null)
				{
					if (!stopsToSelect.contains(s))
						stopsToSelect.add(s);
					if (!stopsToZoom.contains(s))
						stopsToZoom.add(s);
					// Every shown row becomes a pin, and it stays pinned after this call.
					pinnedStopIds.add(s.getId()); // AUTO-PIN
				}
			}
		}

		if (stopsToSelect.isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Please select or pin stops first.");
			return;
		}

		// Erzwinge Tabellen-Update, damit die Checkbox sofort gesetzt wird
		if (stopTableModel != null)
			stopTableModel.fireTableDataChanged();

		// The map selection is replaced rather than extended, and listeners are notified once
		// after all stops are added.
		networkPanel.getSelectionModel().clearSelection();
		for (PtStopFacility s : stopsToSelect)
		{
			networkPanel.getSelectionModel().addStopFacilityToSelection(s);
		}
		networkPanel.getSelectionModel().notifyListener();

		org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope();
		List<MStudioCoord> coords = new ArrayList<>();
		for (PtStopFacility s : stopsToZoom)
		{
			MStudioCoord c = s.getCoord();
			if (c != null)
			{
				env.expandToInclude(c.getX(), c.getY());
				coords.add(c);
			}
		}
		// The envelope stays null when no zoom stop has a coordinate, and then no zoom or
		// highlight happens.
		if (!env.isNull())
		{
			// A single stop, or stops at one point, gives a zero-size box; expanding by 500 on
			// every side gives the zoom an area, e.g. point (1000, 2000) becomes 500..1500 by
			// 1500..2500.
			if (env.getWidth() == 0 && env.getHeight() == 0)
				env.expandBy(500);
			networkPanel.zoomToMatsimEnvelope(env);
			networkPanel.playPositionHighlight(coords);
		}

		networkPanel.repaint();

		// Karte in den Vordergrund holen
		java.awt.Window mapWindow = javax.swing.SwingUtilities.getWindowAncestor(networkPanel);
		if (mapWindow != null)
		{
			// Brings the map window forward so the highlight is visible even when this panel sits
			// in another window.
			mapWindow.toFront();
			mapWindow.requestFocus();
		}
	}

	// --- Löst ein Fahrzeug nach der gewählten Aggregation auf ---
	private String resolveVehicle(Id<Vehicle> vehId, String aggMode)
	{
		// A null vehicle stands for the walk side; flowEndLabel also passes its vehicle here, so a
		// missing one becomes WALK_OUTSIDE.
		if (vehId == null)
			return WALK_OUTSIDE;
		PtLine line = vehToLineMap.get(vehId);
		PtRoute route = vehToRouteMap.get(vehId);

		// aggMode must equal a combo box item exactly; vehicles missing from the lookups resolve
		// to "Unknown" and are pooled into one node.
		if ("Route ID".equals(aggMode))
			return route != null ? route.getId().toString() : "Unknown";
		if ("Line ID".equals(aggMode))
			return line != null ? line.getId().toString() : "Unknown";
		if ("Transport Mode".equals(aggMode))
			return route != null && route.getTransportMode() != null ? route.getTransportMode() : "Unknown";

		// The attribute key is the item text after the prefix; a missing attribute gives
		// "Unknown", otherwise its value's toString is the label.
		if (aggMode.startsWith("Line Attr: "))
		{
			String attr = aggMode.substring("Line Attr: ".length());
			return line != null && line.getAttributes().getAttribute(attr) != null ? line.getAttributes()
					.getAttribute(attr).toString() : "Unknown";
		}
		if (aggMode.startsWith("Route Attr: "))
		{
			String attr = aggMode.substring("Route Attr: ".length());
			return route != null && route.getAttributes().getAttribute(attr) != null ? route.getAttributes()
					.getAttribute(attr).toString() : "Unknown";
		}

		return "Unknown";
	}

	private void updateChartsAndTable()
	{
		// flows maps from-label to to-label to scaled count; leftTotals and rightTotals are
		// per-label sums of outgoing and incoming volume.
		Map<String, Map<String, Integer>> flows = new HashMap<>();
		Map<String, Integer> leftTotals = new HashMap<>();
		Map<String, Integer> rightTotals = new HashMap<>();

		String aggMode = (String) aggregationBox.getSelectedItem();
		boolean split = splitAccessEgressBox.isSelected();

		// Statistics of all selected stops are added into the same maps, so flows with equal
		// labels at different stops merge into one band.
		int[] viewRows = stopTable.getSelectedRows();
		for (int viewRow : viewRows)
		{
			int modelRow = stopTable.convertRowIndexToModel(viewRow);
			Id<PtStopFacility> stopId = stopTableModel.getStopAt(modelRow).getId();

			// Stops without statistics contribute nothing.
			PublicTransitAnalysisHandler.StopTransferStats stats = events.getStopTransferStats().get(stopId);
			if (stats != null)
			{
				// Einsteiger werden - sofern bekannt - nach ihrer Herkunft vor dem Einsteigen aufgeteilt.
				// Die Summe je Fahrzeug bleibt dabei unverändert.
				for (Map.Entry<Id<Vehicle>, Integer> entry : stats.walkToVeh.entrySet())
				{
					String to = resolveVehicle(entry.getKey(), aggMode);
					// With the checkbox off the breakdown is null, so splitCounts puts the whole
					// boarding count under WALK_OUTSIDE; scaling is applied to each part after
					// splitting.
					for (Map.Entry<String, Integer> part : splitCounts(entry.getValue(),
							split ? stats.walkToVehBySource.get(entry.getKey()) : null, aggMode).entrySet())
						addFlow(part.getKey(), to, scaled(part.getValue()), flows, leftTotals, rightTotals);
				}

				// Aussteiger werden - sofern bekannt - nach ihrem weiteren Weg nach dem Aussteigen aufgeteilt.
				for (Map.Entry<Id<Vehicle>, Integer> entry : stats.vehToWalk.entrySet())
				{
					String from = resolveVehicle(entry.getKey(), aggMode);
					// Alightings mirror boardings: the vehicle is the left node and the onward way
					// after alighting is the right node.
					for (Map.Entry<String, Integer> part : splitCounts(entry.getValue(),
							split ? stats.vehToWalkByTarget.get(entry.getKey()) : null, aggMode).entrySet())
						addFlow(from, part.getKey(), scaled(part.getValue()), flows, leftTotals, rightTotals);
				}

				for (Map.Entry<Id<Vehicle>, Map<Id<Vehicle>, Integer>> fromEntry : stats.vehToVeh.entrySet())
				{
					String fromStr = resolveVehicle(fromEntry.getKey(), aggMode);
					for (Map.Entry<Id<Vehicle>, Integer> toEntry : fromEntry.getValue().entrySet())
					{
						String toStr = resolveVehicle(toEntry.getKey(), aggMode);
						// Different vehicles resolving to the same label add up, e.g. two vehicles
						// of one line with 3 and 4 transfers give one "Line ID" flow of 7, shown
						// as 70 at x10.
						addFlow(fromStr, toStr, scaled(toEntry.getValue()), flows, leftTotals, rightTotals);
					}
				}
			}
		}

		// Detail Tabelle befüllen
		flowTableModel.setRowCount(0);
		// Row order follows HashMap iteration, not any sort, until the user sorts the flow table.
		for (String from : flows.keySet())
		{
			for (String to : flows.get(from).keySet())
			{
				flowTableModel.addRow(new Object[] { from, to, flows.get(from).get(to) });
			}
		}

		// The maps are freshly created on each call, so handing them to the chart without copying
		// leaves it with no shared mutable state.
		chartPanel.setData(leftTotals, rightTotals, flows);
	}

	private int scaled(int volume)
	{
		// Math.round rounds halves up; 3 at x10 gives 30, 2 at x0.25 gives 0.5 and rounds to 1.
		return (int) Math.round(volume * scaleMultiplier);
	}

	// Teilt eine Gesamtzahl nach den bekannten Herkunfts-/Zielangaben auf; der nicht zuordenbare Rest
	// fällt an "Walk / Outside", sodass die Summe erhalten bleibt.
	private Map<String, Integer> splitCounts(int total, Map<PublicTransitAnalysisHandler.FlowEnd, Integer> breakdown,
			String aggMode)
	{
		// A LinkedHashMap keeps the breakdown order, with the WALK_OUTSIDE remainder last.
		Map<String, Integer> result = new LinkedHashMap<>();

		int covered = 0;
		if (breakdown != null)
		{
			for (Map.Entry<PublicTransitAnalysisHandler.FlowEnd, Integer> entry : breakdown.entrySet())
			{
				// Several flow ends can share a label, e.g. transfer walks from two vehicles of
				// the same line, so their counts are summed.
				result.merge(flowEndLabel(entry.getKey(), aggMode), entry.getValue(), Integer::sum);
				covered += entry.getValue();
			}
		}
		// The remainder is added only when positive; a total of 10 with a breakdown covering 6
		// yields those parts plus WALK_OUTSIDE 4.
		if (covered < total)
			result.merge(WALK_OUTSIDE, total - covered, Integer::sum);
		return result;
	}

	private String flowEndLabel(PublicTransitAnalysisHandler.FlowEnd end, String aggMode)
	{
		// Walks to or from another stop are labelled by the other vehicle, resolved with the
		// current aggregation.
		if (end.isTransferWalk())
			return "Transfer walk: " + resolveVehicle(end.ptVehicle(), aggMode);
		String mode = end.legMode();
		// A missing or blank leg mode counts as WALK_OUTSIDE.
		if (mode == null || mode.isBlank())
			return WALK_OUTSIDE;
		// Only the first character is upper-cased, e.g. "car" becomes "Car"; "walk" becomes
		// "Walk", which the chart colours like WALK_OUTSIDE.
		return Character.toUpperCase(mode.charAt(0)) + mode.substring(1);
	}

	private void addFlow(String from, String to, int vol, Map<String, Map<String, Integer>> flows,
						 Map<String, Integer> leftTotals, Map<String, Integer> rightTotals)
	{
		// Repeated from/to pairs accumulate, and each volume also adds to both column totals, so
		// the left and right totals each sum to the same overall count.
		flows.computeIfAbsent(from, k -> new HashMap<>()).merge(to, vol, Integer::sum);
		leftTotals.merge(from, vol, Integer::sum);
		rightTotals.merge(to, vol, Integer::sum);
	}

	// --- TABELLENMODELL ---
	private class StopTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel
	{
		/**
		 * A sorted copy of the schedule's stops; a model row index is a position in this list.
		 */
		private final java.util.List<PtStopFacility> stops;
		private final Map<Id<PtStopFacility>, Integer> transferCounts = new HashMap<>();

		/**
		 * The empty first name marks the pin column; the CSV export skips columns with empty
		 * names, so pins are never exported.
		 */
		public static final String[] BASE_COLUMN_NAMES = { "", "Stop ID", "Name", "Link ID", "Total Transfers" };

		/**
		 * While set, individual checkbox changes do not sync to the map; endBulkSelectionChange
		 * syncs once instead.
		 */
		private boolean inBulkSelectionChange = false;

		@Override
		public void beginBulkSelectionChange()
		{
			inBulkSelectionChange = true;
		}

		@Override
		public void endBulkSelectionChange()
		{
			inBulkSelectionChange = false;
			// Deferred so the map update runs after the bulk change's own event handling has
			// finished.
			javax.swing.SwingUtilities.invokeLater(() -> syncPinnedStopsToMap());
		}

		public StopTableModel(TransitManager tm, EventsProcessing events)
		{
			this.stops = new ArrayList<>(tm.getTransitSchedule().getFacilities().values());
			// Sorted by id string, so "10" comes before "9".
			this.stops.sort(Comparator.comparing(s -> s.getId().toString()));

			for (PtStopFacility stop : stops)
			{
				// The total adds boardings, alightings and vehicle-to-vehicle transfers, e.g. 5 +
				// 3 + 2 = 10, shown as 100 at x10.
				int total = 0;
				PublicTransitAnalysisHandler.StopTransferStats stats = events.getStopTransferStats().get(stop.getId());
				if (stats != null)
				{
					for (int vol : stats.walkToVeh.values())
						total += vol;
					for (int vol : stats.vehToWalk.values())
						total += vol;
					for (Map<Id<Vehicle>, Integer> toMap : stats.vehToVeh.values())
						for (int vol : toMap.values())
							total += vol;
				}
				// Stops without statistics get 0, so column 4 always finds an entry.
				transferCounts.put(stop.getId(), total);
			}
		}

		@Override
		public boolean isRowChecked(int modelRow)
		{
			// The checkbox value is derived from pinnedStopIds rather than stored in the model.
			return pinnedStopIds.contains(getStopAt(modelRow).getId());
		}

		@Override
		public void setRowChecked(int modelRow, boolean checked)
		{
			Id<PtStopFacility> sId = getStopAt(modelRow).getId();
			if (checked)
				pinnedStopIds.add(sId);
			else
				pinnedStopIds.remove(sId);

			if (!inBulkSelectionChange)
			{
				// Deferring lets the table finish its edit before the map selection changes.
				javax.swing.SwingUtilities.invokeLater(() -> syncPinnedStopsToMap());
			}
		}

		private void syncPinnedStopsToMap()
		{
			// The whole map selection is replaced with the pins present in this model, so pins
			// whose ids are not in the list are not shown on the map.
			networkPanel.getSelectionModel().clearSelection();
			for (PtStopFacility s : stops)
			{
				if (pinnedStopIds.contains(s.getId()))
				{
					networkPanel.getSelectionModel().addStopFacilityToSelection(s);
				}
			}
			networkPanel.getSelectionModel().notifyListener();
			networkPanel.repaint();
		}

		public PtStopFacility getStopAt(int row)
		{
			// Expects a model index; callers convert from view rows first.
			return stops.get(row);
		}

		@Override
		public int getRowCount()
		{
			return stops.size();
		}

		@Override
		public int getColumnCount()
		{
			return BASE_COLUMN_NAMES.length;
		}

		@Override
		public String getColumnName(int col)
		{
			return BASE_COLUMN_NAMES[col];
		}

		@Override
		public Class<?> getColumnClass(int col)
		{
			// Boolean makes column 0 render as a checkbox; column 4 is Integer so totals sort
			// numerically.
			if (col == 0)
				return Boolean.class;
			// Gesamtzahl als Integer, damit numerisch sortiert wird
			if (col == 4)
				return Integer.class;
			return String.class;
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			if (col == 0)
				return isRowChecked(row);

			PtStopFacility s = stops.get(row);
			switch (col)
			{
			case 1:
				return s.getId().toString();
			case 2:
				return s.getPtStopName() != null ? s.getPtStopName() : "";
			case 3:
				return s.getLinkId().toString();
			// Skaliert mit dem eingestellten Faktor
			case 4:
				// Scaling happens on read, so setScaleMultiplier needs only fireTableDataChanged
				// to update the column.
				return (int) Math.round(transferCounts.get(s.getId()) * scaleMultiplier);
			default:
				return null;
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// Only the pin checkbox is editable.
			return columnIndex == 0;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			if (columnIndex == 0)
			{
				// Column 0 is Boolean, so the editor supplies a Boolean value.
				setRowChecked(rowIndex, (Boolean) aValue);
				fireTableRowsUpdated(rowIndex, rowIndex);
			}
		}
	}

	// =========================================================================
	// CUSTOM SANKEY CHART PANEL (JAVA2D, SCROLLFÄHIG)
	// =========================================================================
	private static class SankeyChartPanel extends JPanel implements javax.swing.Scrollable
	{
		/**
		 * These three maps are replaced as a whole by setData, never modified in place.
		 */
		private Map<String, Integer> leftTotals = new HashMap<>();
		private Map<String, Integer> rightTotals = new HashMap<>();
		private Map<String, Map<String, Integer>> flows = new HashMap<>();

		/**
		 * The same font is used for measuring in updateDimensions and for node labels in
		 * paintComponent, so the computed width fits the drawn labels.
		 */
		private final Font labelFont = new Font("SansSerif", Font.BOLD, 12);

		private static class SankeyNode
		{
			/**
			 * currentFlowY is the next free y on the node; each drawn band starts there and
			 * advances it, so bands stack without overlapping.
			 */
			double y, height, currentFlowY;

			SankeyNode(double y, double height)
			{
				this.y = y;
				this.height = height;
				this.currentFlowY = y;
			}
		}

		public SankeyChartPanel()
		{
			setBackground(Color.WHITE);
		}

		public void setData(Map<String, Integer> leftTotals, Map<String, Integer> rightTotals,
				Map<String, Map<String, Integer>> flows)
		{
			this.leftTotals = leftTotals;
			this.rightTotals = rightTotals;
			this.flows = flows;

			// Bevorzugte Größe neu berechnen, damit das umgebende ScrollPane passt
			updateDimensions();
			repaint();
		}

		private void updateDimensions()
		{
			// With no flows the previous preferred size is kept and paintComponent shows a hint
			// instead.
			if (this.flows.isEmpty())
				return;

			FontMetrics fm = getFontMetrics(labelFont);
			// The widest "label (total)" string on each side sets that side's label margin; 100 is
			// used only when a side has no labels.
			int maxLeftWidth = leftTotals.keySet().stream()
					.mapToInt(k -> fm.stringWidth(k + " (" + leftTotals.get(k) + ")")).max().orElse(100);
			int maxRightWidth = rightTotals.keySet().stream()
					.mapToInt(k -> fm.stringWidth(k + " (" + rightTotals.get(k) + ")")).max().orElse(100);

			// 300 px is left for the two node bars and the curves between them.
			int reqWidth = maxLeftWidth + maxRightWidth + 300;
			int maxNodes = Math.max(leftTotals.size(), rightTotals.size());
			int paddingY = 40;
			int spacing = 15;

			// For 10 nodes: 10*15 + 10*15 + 2*40 = 380 px.
			int minReqHeightByNodes = maxNodes * 15 + (maxNodes * spacing) + 2 * paddingY;

			// At least 600 x 300 px, so small data sets still get a readable chart.
			setPreferredSize(new Dimension(Math.max(600, reqWidth), Math.max(300, minReqHeightByNodes)));
			revalidate(); // Benachrichtigt das äußere Pane, dass wir wachsen.
		}

		// Viewport-Größe entspricht der bevorzugten Größe
		@Override
		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			return 20;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			return 50;
		}

		@Override
		public boolean getScrollableTracksViewportWidth()
		{
			// The panel stretches to a wider viewport; when the viewport is narrower, it keeps its
			// preferred width and scrolls horizontally.
			return getParent() instanceof javax.swing.JViewport
					&& (getParent().getWidth() > getPreferredSize().width);
		}

		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			return getParent() instanceof javax.swing.JViewport
					&& (getParent().getHeight() > getPreferredSize().height);
		}

		private Color getColor(String name)
		{
			// Walking nodes share a fixed green; other labels get a hue from their hash code, so a
			// label keeps its colour across repaints.
			if (WALK_OUTSIDE.equals(name) || "Walk".equals(name))
				return new Color(34, 139, 34);
			int hash = Math.abs(name.hashCode());
			return Color.getHSBColor((float) (hash % 360) / 360f, 0.65f, 0.8f);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			// Centring is approximate, offsetting the text by a fixed 150 px.
			if (flows.isEmpty())
			{
				g.setColor(Color.GRAY);
				g.drawString("Select a stop with passenger demand to view the transfer flow.", getWidth() / 2 - 150,
						getHeight() / 2);
				return;
			}

			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setFont(labelFont);
			FontMetrics fm = g2.getFontMetrics();

			int maxLeftWidth = leftTotals.keySet().stream()
					.mapToInt(k -> fm.stringWidth(k + " (" + leftTotals.get(k) + ")")).max().orElse(100);
			int maxRightWidth = rightTotals.keySet().stream()
					.mapToInt(k -> fm.stringWidth(k + " (" + rightTotals.get(k) + ")")).max().orElse(100);

			int paddingXLeft = maxLeftWidth + 20;
			int paddingXRight = maxRightWidth + 20;
			int paddingY = 40;
			int nodeWidth = 20;

			int maxNodes = Math.max(leftTotals.size(), rightTotals.size());
			// Dynamischer Abstand (max. 15px)
			int spacing = Math.min(15, Math.max(2, (getHeight() - 2 * paddingY - 20) / Math.max(1, maxNodes)));

			int totalL = leftTotals.values().stream().mapToInt(Integer::intValue).sum();
			int totalR = rightTotals.values().stream().mapToInt(Integer::intValue).sum();
			// Height left for bars after padding and gaps, at least 10 px.
			double availableHeight = Math.max(10, getHeight() - 2 * paddingY - (maxNodes * spacing));
			// Pixels per passenger, based on the larger column total so both columns fit; 270 px
			// for a total of 540 gives 0.5 px per passenger.
			double scale = availableHeight / Math.max(1, Math.max(totalL, totalR));

			Map<String, SankeyNode> leftNodes = new HashMap<>();
			Map<String, SankeyNode> rightNodes = new HashMap<>();

			List<String> sortedLeft = new ArrayList<>(leftTotals.keySet());
			// Largest totals first, so the biggest nodes sit at the top.
			sortedLeft.sort((a, b) -> Integer.compare(leftTotals.get(b), leftTotals.get(a)));
			List<String> sortedRight = new ArrayList<>(rightTotals.keySet());
			sortedRight.sort((a, b) -> Integer.compare(rightTotals.get(b), rightTotals.get(a)));

			double runningY = paddingY;
			for (String key : sortedLeft)
			{
				// Nodes are at least 2 px tall, so tiny totals stay visible.
				double h = Math.max(2, leftTotals.get(key) * scale);
				leftNodes.put(key, new SankeyNode(runningY, h));
				runningY += h + spacing;
			}
			runningY = paddingY;
			for (String key : sortedRight)
			{
				double h = Math.max(2, rightTotals.get(key) * scale);
				rightNodes.put(key, new SankeyNode(runningY, h));
				runningY += h + spacing;
			}

			// Flüsse zeichnen
			for (String from : sortedLeft)
			{
				// A left label with no entry in flows draws no bands.
				Map<String, Integer> toMap = flows.get(from);
				if (toMap == null)
					continue;

				// Walking right nodes in their sorted order stacks each left node's bands in the
				// same top-to-bottom order as their targets, which reduces crossings.
				for (String to : sortedRight)
				{
					Integer vol = toMap.get(to);
					if (vol == null || vol == 0)
						continue;

					SankeyNode ln = leftNodes.get(from);
					SankeyNode rn = rightNodes.get(to);
					// At least 1 px, so small flows remain visible.
					double flowHeight = Math.max(1, vol * scale);

					double x1 = paddingXLeft + nodeWidth;
					double y1 = ln.currentFlowY;
					double x2 = getWidth() - paddingXRight;
					double y2 = rn.currentFlowY;

					Path2D.Double path = new Path2D.Double();
					// Control points at 40% of the horizontal distance give each band horizontal
					// tangents at both ends, drawing an S-curve.
					double cx1 = x1 + (x2 - x1) * 0.4;
					double cx2 = x2 - (x2 - x1) * 0.4;

					// The band's top edge runs left to right along one curve, and its bottom edge
					// returns along a parallel curve offset by flowHeight.
					path.moveTo(x1, y1);
					path.curveTo(cx1, y1, cx2, y2, x2, y2);
					path.lineTo(x2, y2 + flowHeight);
					path.curveTo(cx2, y2 + flowHeight, cx1, y1 + flowHeight, x1, y1 + flowHeight);
					path.closePath();

					Color baseColor = getColor(from);
					// Alpha 120 keeps overlapping bands see-through and tints each band by its
					// source node.
					g2.setColor(new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), 120));
					g2.fill(path);

					ln.currentFlowY += flowHeight;
					rn.currentFlowY += flowHeight;
				}
			}

			// Nodes Linke Spalte
			for (String key : sortedLeft)
			{
				SankeyNode n = leftNodes.get(key);
				g2.setColor(getColor(key));
				g2.fill(new Rectangle2D.Double(paddingXLeft, n.y, nodeWidth, n.height));
				g2.setColor(Color.DARK_GRAY);
				String label = key + " (" + leftTotals.get(key) + ")";
				// Left labels are right-aligned 8 px before the bar and vertically centred on it.
				g2.drawString(label, paddingXLeft - fm.stringWidth(label) - 8,
						(int) (n.y + n.height / 2 + fm.getAscent() / 2));
			}

			// Nodes Rechte Spalte
			for (String key : sortedRight)
			{
				SankeyNode n = rightNodes.get(key);
				g2.setColor(getColor(key));
				g2.fill(new Rectangle2D.Double(getWidth() - paddingXRight, n.y, nodeWidth, n.height));
				g2.setColor(Color.DARK_GRAY);
				String label = key + " (" + rightTotals.get(key) + ")";
				// Right labels start 8 px after the bar.
				g2.drawString(label, getWidth() - paddingXRight + nodeWidth + 8,
						(int) (n.y + n.height / 2 + fm.getAscent() / 2));
			}

			g2.setFont(new Font("SansSerif", Font.BOLD, 14));
			String arrivingText = "Arriving From";
			// The caption ends at the right edge of the left bar column.
			g2.drawString(arrivingText, paddingXLeft - fm.stringWidth(arrivingText) + nodeWidth, 25);
			g2.drawString("Departing To", getWidth() - paddingXRight, 25);
		}
	}

	// --- HELPER: CSV EXPORT ---
	private JButton createCsvExportButton(JTable table, Component parent)
	{
		JButton exportButton = new ButtonUtils().createActionButtonWithIcon(
				"Export to a semicolon-separated CSV file", "export_files.svg", 24);
		exportButton.addActionListener(e -> {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileFilter(new FileNameExtensionFilter("CSV Files", "csv"));
			if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
			{
				File fileToSave = fileChooser.getSelectedFile();
				// The extension check ignores case; a name without ".csv" gets it appended.
				if (!fileToSave.getPath().toLowerCase().endsWith(".csv"))
					fileToSave = new File(fileToSave.getPath() + ".csv");
				try (FileWriter fw = new FileWriter(fileToSave))
				{
					// Only columns with non-empty names are written, which leaves out the stop
					// table's pin column.
					java.util.List<Integer> validCols = new ArrayList<>();
					for (int i = 0; i < table.getColumnCount(); i++)
					{
						if (!table.getColumnName(i).isEmpty())
							validCols.add(i);
					}
					for (int i = 0; i < validCols.size(); i++)
						fw.write(table.getColumnName(validCols.get(i)) + (i < validCols.size() - 1 ? ";" : ""));
					fw.write("\n");
					// JTable row and column indices are view indices, so the export follows the
					// current sort, filter and column order.
					for (int i = 0; i < table.getRowCount(); i++)
					{
						for (int j = 0; j < validCols.size(); j++)
						{
							Object val = table.getValueAt(i, validCols.get(j));
							// Null cells are written as empty fields and other values as their
							// toString, joined by semicolons.
							fw.write((val == null ? "" : val.toString()) + (j < validCols.size() - 1 ? ";" : ""));
						}
						fw.write("\n");
					}
					JOptionPane.showMessageDialog(parent, "Data exported successfully.", "Export Successful",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException ex)
				{
					JOptionPane.showMessageDialog(parent, "Error exporting: " + ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		return exportButton;
	}

}
