/*
 * Shows every stop facility of the loaded transit schedule in a sortable table with pin checkboxes
 * and scaled total boardings and alightings, above a bar chart of demand for the selected rows.
 * The constructor seeds the pins from the map's selection. If public transit analysis has run, it
 * builds a run index from the vehicle stop visits and then the UI. Changing the row selection
 * rebuilds the line and route filter lists, and each repaint recomputes the chart. Without a
 * filter, the chart uses per-stop totals from the events. With a filter, it sums visits of
 * matching runs. Pins are kept in step with the map selection in both directions, and
 * `scaleMultiplier` is applied only when values are shown or exported.
 */
package de.quavario.studio.transit.demand;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PublicTransitAnalysisHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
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
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

/**
 * When public transit analysis is missing, only a label is added and every UI field stays null,
 * which the null checks in `setScaleMultiplier` and `updateSelectionFromMap` account for.
 */
public class TransitStopDemandPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final TransitManager transitManager;
	private final EventsProcessing events;

	private final QuavaRioPanel networkPanel;

	// --- HELPER METHODS & STATE ---

	private boolean belongsToThisSchedule(PtStopFacility stop) {
		// Uses identity (`==`), not equality, so a stop object from another schedule that happens
		// to share an id is rejected.
		return stop != null && transitManager != null && transitManager.getTransitSchedule() != null
				&& transitManager.getTransitSchedule().getFacilities().get(stop.getId()) == stop;
	}

	/**
	 * Shared pin state: column 0 reads it live, and it is written by the constructor,
	 * `setRowChecked`, `showOnMap` and `updateSelectionFromMap`.
	 */
	public final java.util.Set<Id<PtStopFacility>> pinnedStopIds = new java.util.HashSet<>();

	/**
	 * Stays null when the placeholder label is shown; `collectFilteredDemandPerStop` then returns
	 * all-zero arrays.
	 */
	private PtRunIndex runIndex;
	private JTable stopTable;
	private StopTableModel stopTableModel;
	/**
	 * Because sorting and filtering reorder rows, every lookup from a selected view row must go
	 * through `convertRowIndexToModel` before `getStopAt`.
	 */
	private javax.swing.table.TableRowSorter<StopTableModel> stopSorter;
	private JPanel chartPanel;

	private JComboBox<String> lineFilterBox;
	private JComboBox<String> routeFilterBox;
	private JComboBox<String> timeResolutionBox;

	/**
	 * These labels also act as keys: code compares combo items to them with `equals` to decide
	 * whether a filter is active and which time resolution is chosen.
	 */
	private static final String ALL_OPTION = "All";
	private static final String HOURLY_OPTION = "Hourly Distribution";
	private static final String DAILY_OPTION = "Daily Total";

	/**
	 * Multiplies raw counts in table columns 4 and 5, in the chart and in the chart export,
	 * rounding to whole numbers; for example, 3 raw boardings at the default 10.0 show as 30.
	 */
	private double scaleMultiplier = 10.0;

	public void setScaleMultiplier(double scale) {
		this.scaleMultiplier = scale;
		if (stopTableModel != null) {
			// Fire table changed so columns 4 and 5 refresh
			stopTableModel.fireTableDataChanged(); 
		}
		// The chart reads `scaleMultiplier` at paint time, so a repaint is enough to rescale it.
		if (chartPanel != null) {
			chartPanel.repaint();
		}
	}

	// Uses the events of the network panel
	public TransitStopDemandPanel(TransitManager transitManager, QuavaRioPanel networkPanel) {
		// `networkPanel` must be non-null here, because its events manager is fetched before
		// delegating.
		this(transitManager, networkPanel, networkPanel.getEventsManager());
	}
	
	/**
	 * Constructor taking an explicit EventsProcessing source.
	 */
	public TransitStopDemandPanel(TransitManager transitManager, QuavaRioPanel networkPanel, EventsProcessing events) {
		this.transitManager = transitManager;
		this.networkPanel = networkPanel;
		this.events = events;
		this.setLayout(new BorderLayout());
		
		// Populate initial pins from the application's global selection
		try {
			// Any exception while reading the map selection only leaves the pins empty; stops that
			// belong to a different schedule are skipped.
			if (networkPanel.getSelectionModel() != null && networkPanel.getSelectionModel().getSelectedStopFacilities() != null) {
				for (de.quavario.simInfra.pt.PtStopFacility s : networkPanel.getSelectionModel().getSelectedStopFacilities()) {
					if (belongsToThisSchedule(s)) pinnedStopIds.add(s.getId());
				}
			}
		} catch (Exception e) {
			// Ignore
		}

		// Both conditions are needed because the table model and the run index read per-stop and
		// per-visit data that exists only after the public transit analysis.
		if (events != null && events.isPublicTransitAnalyzed()) {
			// The run index is used only for charts filtered by line or route; unfiltered views
			// read the aggregated per-stop values instead.
			this.runIndex = PtRunIndex.build(transitManager.getTransitSchedule(), events.getPtVehicleStopVisits());
			initUI();
		} else {
			this.add(new JLabel("No events data loaded or Public Transit analysis not executed.", JLabel.CENTER),
					BorderLayout.CENTER);
		}
	}

	private void initUI() {
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setResizeWeight(0.5);

		// --- TOP: SELECTION TABLE ---
		JPanel topPanel = new JPanel(new BorderLayout());
		
		// Totals are read from `events` once here, so later scale changes re-render the existing
		// numbers rather than querying again.
		stopTableModel = new StopTableModel(transitManager, events);
		stopTable = new JTable(stopTableModel);
		stopSorter = new javax.swing.table.TableRowSorter<>(stopTableModel);
		stopTable.setRowSorter(stopSorter);

		stopTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		stopTable.setCellSelectionEnabled(true);

		// Apply shared table utilities and renderers
		MStudioTableUtils.applyPinHeaderRenderer(stopTable, 0, "Pinned");
		MStudioTableUtils.applySelectionRenderers(stopTable);
		MStudioTableUtils.setupSelectionClearOnEscape(stopTable);
		MStudioTableUtils.setupImmediateCheckboxEdit(stopTable);

		// Sorting column 0 descending puts checked (true) rows first, so the pinned stops appear
		// at the top. They are then selected so the chart shows them straight away.
		if (!pinnedStopIds.isEmpty()) {
			// The sort key must be set before the loop, because the view indices used for
			// selecting depend on the sort order.
			stopSorter.setSortKeys(java.util.List.of(new javax.swing.RowSorter.SortKey(0, javax.swing.SortOrder.DESCENDING)));
			for (int i = 0; i < stopTable.getRowCount(); i++) {
				int modelRow = stopTable.convertRowIndexToModel(i);
				PtStopFacility s = stopTableModel.getStopAt(modelRow);
				if (s != null && pinnedStopIds.contains(s.getId())) {
					// The selection listener and the filter combos are created further down, so
					// these initial selections do not fill the combos. Their empty state yields a
					// null selected item, which the chart treats as unfiltered.
					stopTable.addRowSelectionInterval(i, i);
				}
			}
		}

		JToolBar tableToolbar = new JToolBar();
		tableToolbar.setFloatable(false);
		tableToolbar.add(createCsvExportButton(stopTable, this));
		
		JButton btnShowInEditor = new ButtonUtils().createActionButtonWithIcon("Show in Transit Editor", "add_stop.svg", 24);
		btnShowInEditor.addActionListener(e -> showInTransitEditor());
		tableToolbar.add(btnShowInEditor);

		JButton btnShowOnMap = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		btnShowOnMap.addActionListener(e -> showOnMap());
		tableToolbar.add(btnShowOnMap);

		JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
		MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, stopTable);
		tableToolbar.add(selectPinnedButton);

		topPanel.add(tableToolbar, BorderLayout.NORTH);

		MStudioTableUtils.setupColumnFormatMenu(stopTable, StopTableModel.BASE_COLUMN_NAMES.length);

		JPopupMenu menu = new JPopupMenu();
		MStudioTableUtils.addStandardContextMenuItems(menu, stopTable);
		stopTable.setComponentPopupMenu(menu);

		JPanel headerStack = new JPanel(new BorderLayout());
		// The filter header is built on the same sorter as the table, so filtering and sorting
		// share one view-to-model mapping.
		TableColumnFilterHeader filterHeader = new TableColumnFilterHeader(stopTable, stopSorter);
		stopTable.putClientProperty("filterPanel", filterHeader);
		
		headerStack.add(filterHeader, BorderLayout.SOUTH);

		// Refresh the line/route filters when the table selection changes
		stopTable.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				updateFiltersContext();
			}
		});

		JScrollPane stopScrollPane = new JScrollPane(stopTable);

		// Installs the header with the filter row once the scroll pane is showing
		stopScrollPane.addHierarchyListener(he -> {
			// `JTable` puts its own header into an enclosing scroll pane when it joins the
			// hierarchy. Deferring this work until the pane is showing lets the stack (header
			// above the filter row) replace it. The deferred step runs again on every change to
			// showing.
			if ((he.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0 && stopScrollPane.isShowing()) {
				javax.swing.SwingUtilities.invokeLater(() -> {
					headerStack.add(stopTable.getTableHeader(), BorderLayout.CENTER);
					stopScrollPane.setColumnHeaderView(headerStack);
				});
			}
		});

		topPanel.add(stopScrollPane, BorderLayout.CENTER);

		splitPane.setTopComponent(topPanel);

		// --- BOTTOM: CHART PANEL & FILTERS ---
		JPanel bottomContainer = new JPanel(new BorderLayout());

		// Filter controls
		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));

		lineFilterBox = new JComboBox<>();
		routeFilterBox = new JComboBox<>();
		// The hourly view is the first item and therefore the default.
		timeResolutionBox = new JComboBox<>(new String[] { HOURLY_OPTION, DAILY_OPTION });

		lineFilterBox.setPreferredSize(new Dimension(150, 25));
		routeFilterBox.setPreferredSize(new Dimension(150, 25));
		timeResolutionBox.setPreferredSize(new Dimension(150, 25));

		// Line and route options are populated when the table selection changes
		controls.add(new JLabel("Line:"));
		controls.add(lineFilterBox);
		controls.add(new JLabel("Route:"));
		controls.add(routeFilterBox);
		controls.add(new JLabel("View:"));
		controls.add(timeResolutionBox);
		
		controls.add(createChartCsvExportButton(this));

		bottomContainer.add(controls, BorderLayout.NORTH);

		// Custom Panel to handle chart drawing
		chartPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				drawChart((Graphics2D) g, events);
			}
		};
		chartPanel.setBackground(Color.WHITE);
		bottomContainer.add(chartPanel, BorderLayout.CENTER);

		// Attach Listeners
		ActionListener filterListener = e -> {
			if (e.getSource() == lineFilterBox) {
				updateRouteFilterOptions();
			}
			chartPanel.repaint();
		};
		lineFilterBox.addActionListener(filterListener);
		routeFilterBox.addActionListener(filterListener);
		// The time resolution affects only the chart, not the filter lists, so it simply repaints.
		timeResolutionBox.addActionListener(e -> chartPanel.repaint());

		splitPane.setBottomComponent(bottomContainer);

		this.add(splitPane, BorderLayout.CENTER);
	}

	// Dynamically calculates the number of hourly bins required up to the maximum time present in the simulation events
	private int getHourBinCount() {
		double maxTime = (events != null) ? events.getMaxTime() : 0;
		if (Double.isInfinite(maxTime) || Double.isNaN(maxTime) || maxTime <= 0) {
			return 24; 
		}
		return Math.max(24, (int) (maxTime / 3600.0) + 1);
	}

	/**
	 * A null or "All" value removes that restriction, and ids are matched by their string form;
	 * with both at "All", every route of every line is returned.
	 */
	private List<PtRoute> getFilteredRoutes(String lineIdStr, String routeIdStr) {
		boolean allLines = lineIdStr == null || ALL_OPTION.equals(lineIdStr);
		boolean allRoutes = routeIdStr == null || ALL_OPTION.equals(routeIdStr);

		List<PtRoute> routes = new ArrayList<>();
		for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
			if (allLines || line.getId().toString().equals(lineIdStr)) {
				for (PtRoute route : line.getRoutes().values()) {
					if (allRoutes || route.getId().toString().equals(routeIdStr)) {
						routes.add(route);
					}
				}
			}
		}
		return routes;
	}

	// Collect boardings and alightings per stop per time bin for the selected routes
	private Map<Id<PtStopFacility>, int[][]> collectFilteredDemandPerStop(List<PtRoute> routes,
			Set<Id<PtStopFacility>> stopIds, int bins, boolean isHourly) {
		Map<Id<PtStopFacility>, int[][]> perStop = new HashMap<>();
		for (Id<PtStopFacility> stopId : stopIds) {
			perStop.put(stopId, new int[2][bins]); // index 0: boardings, index 1: alightings
		}
		if (runIndex == null)
			return perStop;

		for (PtRunIndex.Run run : runIndex.getRuns(routes)) {
			for (PublicTransitAnalysisHandler.StopVisit visit : run.getVisits()) {
				int[][] counts = perStop.get(visit.getStopId());
				if (counts == null)
					continue;

				int bin = isHourly ? visit.getHour() : 0;
				if (bin >= 0 && bin < bins) {
					counts[0][bin] += visit.getBoardings();
					counts[1][bin] += visit.getAlightings();
				}
			}
		}
		return perStop;
	}

	/**
	 * Builds the union of pinned stops (first) and selected rows, with no duplicates. Pins whose
	 * id is no longer in the schedule are dropped. If neither exists, a message is shown and
	 * nothing opens.
	 */
	private void showInTransitEditor() {
		List<PtStopFacility> selectedStops = new ArrayList<>();
		for (Id<PtStopFacility> sId : pinnedStopIds) {
			PtStopFacility s = transitManager.getTransitSchedule().getFacilities().get(sId);
			if (s != null) selectedStops.add(s);
		}

		for (int r : stopTable.getSelectedRows()) {
			PtStopFacility s = stopTableModel.getStopAt(stopTable.convertRowIndexToModel(r));
			if (s != null && !selectedStops.contains(s)) {
				selectedStops.add(s);
			}
		}

		if (selectedStops.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please select or pin stops first.");
			return;
		}
		if (networkPanel.getAppReference() != null) {
			// An empty second list is passed; with no application reference, the call is silently
			// skipped.
			networkPanel.getAppReference().showTransitEditorDialog(selectedStops, new java.util.ArrayList<>(), transitManager);
		}
	}

	private void showOnMap() {
		List<PtStopFacility> stopsToSelect = new ArrayList<>();
		List<PtStopFacility> stopsToZoom = new ArrayList<>();

		int[] selectedRows = stopTable.getSelectedRows();
		// Row selection decides the zoom target: if rows are selected, the map zooms to them;
		// otherwise it zooms to the pins. Either way the map selection gets both.
		boolean hasBlueSelection = selectedRows.length > 0;

		for (Id<PtStopFacility> sId : pinnedStopIds) {
			PtStopFacility s = transitManager.getTransitSchedule().getFacilities().get(sId);
			if (s != null && !stopsToSelect.contains(s)) {
				stopsToSelect.add(s);
				if (!hasBlueSelection) stopsToZoom.add(s);
			}
		}

		if (hasBlueSelection) {
			for (int r : selectedRows) {
				PtStopFacility s = stopTableModel.getStopAt(stopTable.convertRowIndexToModel(r));
				if (s != null) {
					if (!stopsToSelect.contains(s)) stopsToSelect.add(s);
					if (!stopsToZoom.contains(s)) stopsToZoom.add(s);
					// Selecting rows and pressing the button also pins them, so they stay checked
					// after the map selection is rewritten.
					pinnedStopIds.add(s.getId());
				}
			}
		}

		if (stopsToSelect.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please select or pin stops first.");
			return;
		}

		if (stopTableModel != null) {
			// Refreshes the checkbox column for the pins just added.
			stopTableModel.fireTableDataChanged();
		}

		// The map selection is cleared and refilled, and listeners are notified once at the end,
		// not for each stop.
		networkPanel.getSelectionModel().clearSelection();
		for (PtStopFacility s : stopsToSelect) {
			networkPanel.getSelectionModel().addStopFacilityToSelection(s);
		}
		networkPanel.getSelectionModel().notifyListener();

		org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope();
		List<MStudioCoord> coords = new ArrayList<>();

		for (PtStopFacility s : stopsToZoom) {
			MStudioCoord c = s.getCoord();
			if (c != null) {
				env.expandToInclude(c.getX(), c.getY());
				coords.add(c);
			}
		}

		// The envelope stays null if no stop has a coordinate. A single stop gives a zero-size
		// box, which is grown by 500 on every side (1000 by 1000 units) so the zoom has an area to
		// fit.
		if (!env.isNull()) {
			if (env.getWidth() == 0 && env.getHeight() == 0) {
				env.expandBy(500);
			}
			networkPanel.zoomToMatsimEnvelope(env);
			networkPanel.playPositionHighlight(coords);
		}

		networkPanel.repaint();

		// Brings the map's window forward so the zoom and highlight are visible.
		java.awt.Window mapWindow = javax.swing.SwingUtilities.getWindowAncestor(networkPanel);
		if (mapWindow != null) {
			mapWindow.toFront();
			mapWindow.requestFocus();
		}
	}

	// --- CROSS-PANEL SYNC ---

	public void updateSelectionFromMap() {
		boolean changed = false;
		try {
			if (networkPanel.getSelectionModel() != null && networkPanel.getSelectionModel().getSelectedStopFacilities() != null) {
				
				// Overwrite behavior: replace existing stops to act as 1-to-1 reflection of the map
				Set<Id<PtStopFacility>> newPins = new HashSet<>();
				for (de.quavario.simInfra.pt.PtStopFacility s : networkPanel.getSelectionModel().getSelectedStopFacilities()) {
					if (belongsToThisSchedule(s)) {
						newPins.add(s.getId());
					}
				}

				if (!newPins.equals(pinnedStopIds)) {
					pinnedStopIds.clear();
					pinnedStopIds.addAll(newPins);
					changed = true;
					if (stopTable != null) {
						// Clears the old row selection so only the new pins end up selected.
						stopTable.clearSelection();
					}
				}
			}
		} catch (Exception e) {
			// Ignore and skip dynamic synchronization safely
		}

		if (changed && stopTableModel != null) {
			stopTableModel.fireTableDataChanged();
			if (stopSorter != null) {
				// The resort puts the new pins on top before their view rows are looked up below.
				stopSorter.setSortKeys(java.util.List.of(new javax.swing.RowSorter.SortKey(0, javax.swing.SortOrder.DESCENDING)));
			}
			
			// Reflect the new absolute state into the JTable Selection Model (Blue highlight)
			if (stopTable != null) {
				for (int i = 0; i < stopTable.getRowCount(); i++) {
					int modelRow = stopTable.convertRowIndexToModel(i);
					PtStopFacility s = stopTableModel.getStopAt(modelRow);
					if (s != null && pinnedStopIds.contains(s.getId())) {
						// Each added row fires the selection listener, so the filter lists and
						// chart follow the new pins.
						stopTable.addRowSelectionInterval(i, i);
					}
				}
			}
		}
	}

	/**
	 * Writes a semicolon-separated file of the table as currently shown: rows in view order after
	 * sorting and filtering, with scaled values. Columns with an empty name, such as the checkbox
	 * column, are left out.
	 */
	private JButton createCsvExportButton(JTable table, Component parent) {
		JButton exportButton = new ButtonUtils().createActionButtonWithIcon(
				"Export the overview table to semicolon-separated CSV file", "export_files.svg", 24);

		exportButton.addActionListener(e -> {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setDialogTitle("Specify a file to save the CSV export");
			fileChooser.setFileFilter(new FileNameExtensionFilter("CSV Files", "csv"));

			int userSelection = fileChooser.showSaveDialog(parent);

			if (userSelection == JFileChooser.APPROVE_OPTION) {
				File fileToSave = fileChooser.getSelectedFile();
				// Appends ".csv" when the chosen name lacks it (case-insensitive check); an
				// existing file at that path is overwritten.
				if (!fileToSave.getPath().toLowerCase().endsWith(".csv")) {
					fileToSave = new File(fileToSave.getPath() + ".csv");
				}

				try (java.io.FileWriter fw = new java.io.FileWriter(fileToSave)) {
					List<Integer> validCols = new ArrayList<>();
					for (int i = 0; i < table.getColumnCount(); i++) {
						if (!table.getColumnName(i).isEmpty()) {
							validCols.add(i);
						}
					}

					for (int i = 0; i < validCols.size(); i++) {
						fw.write(table.getColumnName(validCols.get(i))
								+ (i < validCols.size() - 1 ? ";" : ""));
					}
					fw.write("\n");

					for (int i = 0; i < table.getRowCount(); i++) {
						for (int j = 0; j < validCols.size(); j++) {
							Object value = table.getValueAt(i, validCols.get(j));
							String valueStr = (value == null) ? "" : value.toString();
							// Values containing a semicolon or a quote are wrapped in quotes with
							// inner quotes doubled; for example, a"b becomes "a""b". Header names
							// are written without this quoting.
							if (valueStr.contains(";") || valueStr.contains("\"")) {
								valueStr = "\"" + valueStr.replace("\"", "\"\"") + "\"";
							}
							fw.write(valueStr + (j < validCols.size() - 1 ? ";" : ""));
						}
						fw.write("\n");
					}

					JOptionPane.showMessageDialog(parent, "Table data successfully exported.", "Export Successful",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (java.io.IOException ex) {
					JOptionPane.showMessageDialog(parent, "Error exporting data: " + ex.getMessage(), "Export Error",
							JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
				}
			}
		});

		return exportButton;
	}
	
	/**
	 * Exports the same data the chart uses, but keeps one series per stop instead of one summed
	 * series.
	 */
	private JButton createChartCsvExportButton(Component parent) {
	    JButton exportButton = new ButtonUtils().createActionButtonWithIcon(
	            "Export the data from the current chart view to a CSV file", "export_files.svg", 24);

	    exportButton.addActionListener(e -> {
	        // An empty selection is rejected before the file chooser opens, because the export
	        // reads the selected rows.
	        int[] viewRows = stopTable.getSelectedRows();
	        if (viewRows.length == 0) {
	            JOptionPane.showMessageDialog(parent,
	                    "At least one stop must be selected to export chart data.", "Export Failed",
	                    JOptionPane.WARNING_MESSAGE);
	            return;
	        }

	        JFileChooser fileChooser = new JFileChooser();
	        fileChooser.setDialogTitle("Specify a file to save");
	        fileChooser.setFileFilter(new FileNameExtensionFilter("CSV Files", "csv"));

	        if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
	            File fileToSave = fileChooser.getSelectedFile();
	            if (!fileToSave.getPath().toLowerCase().endsWith(".csv")) {
	                fileToSave = new File(fileToSave.getPath() + ".csv");
	            }
	            try {
	                exportChartDataToFile(fileToSave);
	                JOptionPane.showMessageDialog(parent, "Chart data successfully exported.", "Export Successful",
	                        JOptionPane.INFORMATION_MESSAGE);
	            } catch (java.io.IOException ex) {
	                JOptionPane.showMessageDialog(parent, "Error exporting data: " + ex.getMessage(), "Export Error",
	                        JOptionPane.ERROR_MESSAGE);
	                ex.printStackTrace();
	            }
	        }
	    });
	    return exportButton;
	}

	/**
	 * Follows `drawChart` step by step (selection, filter check, bin count, data source) so the
	 * file matches what is plotted, apart from the per-stop split.
	 */
	private void exportChartDataToFile(File fileToSave) throws java.io.IOException {
	    int[] viewRows = stopTable.getSelectedRows();
	    Set<Id<PtStopFacility>> selectedStopIds = new HashSet<>();
	    for (int viewRow : viewRows) {
	        int modelRow = stopTable.convertRowIndexToModel(viewRow);
	        selectedStopIds.add(stopTableModel.getStopAt(modelRow).getId());
	    }

	    String selLine = (String) lineFilterBox.getSelectedItem();
	    String selRoute = (String) routeFilterBox.getSelectedItem();
	    boolean filterActive = (selLine != null && !ALL_OPTION.equals(selLine))
	            || (selRoute != null && !ALL_OPTION.equals(selRoute));

	    boolean isHourly = HOURLY_OPTION.equals(timeResolutionBox.getSelectedItem());
	    int bins = isHourly ? getHourBinCount() : 1;

	    Map<Id<PtStopFacility>, int[]> stopBoardings = new HashMap<>();
	    Map<Id<PtStopFacility>, int[]> stopAlightings = new HashMap<>();
	    for (Id<PtStopFacility> stopId : selectedStopIds) {
	        stopBoardings.put(stopId, new int[bins]);
	        stopAlightings.put(stopId, new int[bins]);
	    }

	    if (!filterActive) {
	        if (isHourly) {
	            for (int hr = 0; hr < bins; hr++) {
	                // Each hour's value is looked up at a time one second into that hour; for
	                // example, hour 2 queries t = 7201.
	                double t = hr * 3600.0 + 1;
	                for (Id<PtStopFacility> stopId : selectedStopIds) {
	                    Integer b = events.getStopBoardingAlightingPerBinTypeAndTime(stopId, "boardings_hour", t);
	                    Integer a = events.getStopBoardingAlightingPerBinTypeAndTime(stopId, "alightings_hour", t);
	                    stopBoardings.get(stopId)[hr] += (b != null ? b : 0);
	                    stopAlightings.get(stopId)[hr] += (a != null ? a : 0);
	                }
	            }
	        } else {
	            for (Id<PtStopFacility> stopId : selectedStopIds) {
	                Integer b = events.getStopBoardingAlightingPerBinTypeAndTime(stopId, "boardings_total", 0.0);
	                Integer a = events.getStopBoardingAlightingPerBinTypeAndTime(stopId, "alightings_total", 0.0);
	                stopBoardings.get(stopId)[0] += (b != null ? b : 0);
	                stopAlightings.get(stopId)[0] += (a != null ? a : 0);
	            }
	        }
	    } else {
	        // The filtered result has an entry for every selected stop, so replacing the
	        // pre-filled arrays never leaves a stop without data.
	        Map<Id<PtStopFacility>, int[][]> demand = collectFilteredDemandPerStop(
	                getFilteredRoutes(selLine, selRoute), selectedStopIds, bins, isHourly);
	        for (Map.Entry<Id<PtStopFacility>, int[][]> entry : demand.entrySet()) {
	            stopBoardings.put(entry.getKey(), entry.getValue()[0]);
	            stopAlightings.put(entry.getKey(), entry.getValue()[1]);
	        }
	    }

	    List<Id<PtStopFacility>> sortedStopIds = new ArrayList<>(selectedStopIds);
	    // Stops are written in id-string order so the output is stable regardless of hash set
	    // order.
	    sortedStopIds.sort(Comparator.comparing(Id::toString));

	    try (java.io.FileWriter fw = new java.io.FileWriter(fileToSave)) {
	        if (isHourly) {
	            // One row per stop and hour, with scaling applied
	            fw.write("Stop ID;Hour;Boardings;Alightings\n");
	            for (Id<PtStopFacility> stopId : sortedStopIds) {
	                int[] b = stopBoardings.get(stopId);
	                int[] a = stopAlightings.get(stopId);
	                for (int i = 0; i < bins; i++) {
	                    // `Math.round` of a double returns a long, which `%d` accepts; for
	                    // example, 7 raw boardings at scale 10 are written as 70.
	                    fw.write(String.format("%s;%d;%d;%d\n", 
	                            stopId.toString(), 
	                            i, 
	                            Math.round(b[i] * this.scaleMultiplier),
	                            Math.round(a[i] * this.scaleMultiplier)));
	                }
	            }
	        } else {
	            // One row per stop with scaled totals
	            fw.write("Stop ID;Total Boardings;Total Alightings\n");
	            for (Id<PtStopFacility> stopId : sortedStopIds) {
	                int[] b = stopBoardings.get(stopId);
	                int[] a = stopAlightings.get(stopId);
	                fw.write(String.format("%s;%d;%d\n", 
	                        stopId.toString(), 
	                        Math.round(b[0] * this.scaleMultiplier),
	                        Math.round(a[0] * this.scaleMultiplier)));
	            }
	        }
	    }
	}

	/**
	 * Rebuilds the line list from scratch on every selection change, so a chosen line or route
	 * resets to "All". With no rows selected, both combos are emptied and the chart shows its
	 * prompt.
	 */
	private void updateFiltersContext() {
		int[] viewRows = stopTable.getSelectedRows();
		if (viewRows.length == 0) {
			lineFilterBox.removeAllItems();
			routeFilterBox.removeAllItems();
			chartPanel.repaint();
			return;
		}

		Set<Id<PtStopFacility>> selectedStopIds = new HashSet<>();
		for (int viewRow : viewRows) {
			int modelRow = stopTable.convertRowIndexToModel(viewRow);
			selectedStopIds.add(stopTableModel.getStopAt(modelRow).getId());
		}

		// A `TreeSet` sorts line ids as strings, so "10" comes before "2".
		Set<String> lines = new TreeSet<>();
		for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
			boolean lineHasStop = line.getRoutes().values().stream().anyMatch(
					route -> route.getPtRouteStops().stream().anyMatch(rs -> selectedStopIds.contains(rs.getPtStopFacility().getId()))
			);
			if (lineHasStop) {
				lines.add(line.getId().toString());
			}
		}

		// Batch update to prevent UI jumping/chart reloading
		ActionListener[] listeners = lineFilterBox.getActionListeners();
		for (ActionListener l : listeners) lineFilterBox.removeActionListener(l);
		lineFilterBox.removeAllItems();
		lineFilterBox.addItem(ALL_OPTION);
		for (String l : lines) lineFilterBox.addItem(l);
		for (ActionListener l : listeners) lineFilterBox.addActionListener(l);

		updateRouteFilterOptions();
		chartPanel.repaint();
	}

	/**
	 * Keeps only routes that stop at one of the selected stops, within the chosen line or within
	 * all lines. With no selection it returns and leaves the list as it was.
	 */
	private void updateRouteFilterOptions() {
		int[] viewRows = stopTable.getSelectedRows();
		if (viewRows.length == 0) return;

		Set<Id<PtStopFacility>> selectedStopIds = new HashSet<>();
		for (int viewRow : viewRows) {
			int modelRow = stopTable.convertRowIndexToModel(viewRow);
			selectedStopIds.add(stopTableModel.getStopAt(modelRow).getId());
		}

		String selectedLineStr = (String) lineFilterBox.getSelectedItem();
		boolean allLines = ALL_OPTION.equals(selectedLineStr) || selectedLineStr == null;

		Set<String> routes = new TreeSet<>();
		for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
			if (allLines || line.getId().toString().equals(selectedLineStr)) {
				for (PtRoute route : line.getRoutes().values()) {
					boolean routeHasStop = route.getPtRouteStops().stream()
							.anyMatch(rs -> selectedStopIds.contains(rs.getPtStopFacility().getId()));
					if (routeHasStop) {
						routes.add(route.getId().toString());
					}
				}
			}
		}

		// Batch update to prevent UI jumping/chart reloading
		ActionListener[] listeners = routeFilterBox.getActionListeners();
		for (ActionListener l : listeners) routeFilterBox.removeActionListener(l);
		routeFilterBox.removeAllItems();
		routeFilterBox.addItem(ALL_OPTION);
		for (String r : routes)
			routeFilterBox.addItem(r);
		for (ActionListener l : listeners) routeFilterBox.addActionListener(l);
	}

	/**
	 * Sums demand over all selected stops into one boarding series and one alighting series, then
	 * scales them and finds the largest value for the y axis. For example, stops with 3 and 4
	 * boardings in hour 8 at scale 10 plot 70 in bin 8.
	 */
	private void drawChart(Graphics2D g2, EventsProcessing events) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = chartPanel.getWidth();
		int h = chartPanel.getHeight();

		int[] viewRows = stopTable.getSelectedRows();
		if (viewRows.length == 0) {
			drawCenteredString(g2, "Select one or more Stops to view temporal demand.", w, h);
			return;
		}

		Set<Id<PtStopFacility>> selectedStopIds = new HashSet<>();
		for (int viewRow : viewRows) {
			int modelRow = stopTable.convertRowIndexToModel(viewRow);
			selectedStopIds.add(stopTableModel.getStopAt(modelRow).getId());
		}

		String selLine = (String) lineFilterBox.getSelectedItem();
		String selRoute = (String) routeFilterBox.getSelectedItem();
		boolean filterActive = (selLine != null && !ALL_OPTION.equals(selLine))
				|| (selRoute != null && !ALL_OPTION.equals(selRoute));

		int[] boardings;
		int[] alightings;
		boolean isHourly = HOURLY_OPTION.equals(timeResolutionBox.getSelectedItem());
		int bins = isHourly ? getHourBinCount() : 1;

		if (!filterActive) {
			boardings = new int[bins];
			alightings = new int[bins];

			if (isHourly) {
				for (int hr = 0; hr < bins; hr++) {
					// The hour is turned into a time one second into that hour for the lookup, as
					// in the export.
					double t = hr * 3600 + 1;
					for (Id<PtStopFacility> stopId : selectedStopIds) {
						Integer b = events.getStopBoardingAlightingPerBinTypeAndTime(stopId, "boardings_hour", t);
						Integer a = events.getStopBoardingAlightingPerBinTypeAndTime(stopId, "alightings_hour", t);
						boardings[hr] += (b != null ? b : 0);
						alightings[hr] += (a != null ? a : 0);
					}
				}
			} else {
				for (Id<PtStopFacility> stopId : selectedStopIds) {
					Integer b = events.getStopBoardingAlightingPerBinTypeAndTime(stopId, "boardings_total", 0.0);
					Integer a = events.getStopBoardingAlightingPerBinTypeAndTime(stopId, "alightings_total", 0.0);
					boardings[0] += (b != null ? b : 0);
					alightings[0] += (a != null ? a : 0);
				}
			}
		} else {
			// Aggregate from routes
			boardings = new int[bins];
			alightings = new int[bins];
			Map<Id<PtStopFacility>, int[][]> demand = collectFilteredDemandPerStop(
					getFilteredRoutes(selLine, selRoute), selectedStopIds, bins, isHourly);
			for (int[][] counts : demand.values()) {
				for (int i = 0; i < bins; i++) {
					boardings[i] += counts[0][i];
					alightings[i] += counts[1][i];
				}
			}
		}
		
		// Apply user-defined scaling factor to chart values
		for (int i = 0; i < bins; i++) {
		    // Scaling happens before the maximum is taken, so the axis fits the scaled values.
		    boardings[i] = (int) Math.round(boardings[i] * this.scaleMultiplier);
		    alightings[i] = (int) Math.round(alightings[i] * this.scaleMultiplier);
		}

		int maxVal = 0;
		for (int i = 0; i < bins; i++)
			maxVal = Math.max(maxVal, Math.max(boardings[i], alightings[i]));

		drawChartGraphics(g2, w, h, bins, maxVal, boardings, alightings, isHourly);
	}

	private void drawChartGraphics(Graphics2D g2, int w, int h, int bins, int maxVal, int[] boardings,
			int[] alightings, boolean isHourly) {
		// A 40 px margin surrounds the plot on all sides, and the bottom margin holds the x-axis
		// labels.
		int padding = 40;
		int graphW = w - 2 * padding;
		int graphH = h - 2 * padding;
		int zeroY = h - padding;

		g2.setColor(Color.BLACK);
		g2.drawLine(padding, zeroY, w - padding, zeroY); // X axis
		g2.drawLine(padding, padding, padding, zeroY); // Y axis

		// Clamping the maximum to at least 1 keeps the divisions below from dividing by zero when
		// every bin is zero.
		int displayMaxVal = Math.max(1, maxVal);

		// Draw Y axis labels and grid lines automatically
		if (displayMaxVal <= 5) {
			for (int val = 0; val <= displayMaxVal; val++) {
				int y = zeroY - (int) (((double) val / displayMaxVal) * graphH);
				g2.setColor(Color.BLACK);
				g2.drawString(String.valueOf(val), 5, y + 5);
				
				if (val > 0) {
					g2.setColor(Color.LIGHT_GRAY);
					g2.drawLine(padding, y, w - padding, y);
				}
			}
		} else {
			int lastY = Integer.MAX_VALUE;
			for (int i = 0; i <= 5; i++) {
				int val = (int) Math.round(displayMaxVal / 5.0 * i);
				int y = zeroY - (int) (((double) val / displayMaxVal) * graphH);
				
				if (y < lastY) {
					g2.setColor(Color.BLACK);
					g2.drawString(String.valueOf(val), 5, y + 5);
					
					if (i > 0) {
						g2.setColor(Color.LIGHT_GRAY);
						g2.drawLine(padding, y, w - padding, y);
					}
					lastY = y;
				}
			}
		}

		// Each bin gets an equal share of the plot width, and each bar is at least 10 px wide. For
		// example, a panel 1040 px wide gives 960 / 24 = 40 px per hourly bin and 16 px bars.
		double stepX = (double) graphW / bins;
		int barWidth = Math.max(10, (int) (stepX * 0.4));

		for (int i = 0; i < bins; i++) {
			int xCenter = padding + (int) (i * stepX + stepX / 2);

			if (isHourly) {
				// Only even hours are labelled, so labels don't crowd when there are many bins.
				if (i % 2 == 0) {
					g2.setColor(Color.BLACK);
					g2.drawString(String.valueOf(i), xCenter - 5, zeroY + 15);
				}
			} else {
				g2.setColor(Color.BLACK);
				g2.drawString("Total", xCenter - 15, zeroY + 15);
			}

			// Boardings (Green)
			int hB = (displayMaxVal == 0) ? 0 : (int) (((double) boardings[i] / displayMaxVal) * graphH);
			g2.setColor(new Color(0, 150, 0, 180));
			// The boarding bar sits left of the bin centre and the alighting bar right of it; a
			// value equal to the maximum reaches the top of the plot area.
			g2.fillRect(xCenter - barWidth, zeroY - hB, barWidth, hB);

			// Alightings (Red)
			int hA = (displayMaxVal == 0) ? 0 : (int) (((double) alightings[i] / displayMaxVal) * graphH);
			g2.setColor(new Color(200, 50, 0, 180));
			g2.fillRect(xCenter, zeroY - hA, barWidth, hA);
		}

		// The legend is fixed 100 px from the right edge, so it may overlap tall bars near that
		// edge.
		g2.setColor(new Color(0, 150, 0));
		g2.fillRect(w - 100, 20, 10, 10);
		g2.setColor(Color.BLACK);
		g2.drawString("Boarding", w - 85, 30);
		g2.setColor(new Color(200, 50, 0));
		g2.fillRect(w - 100, 40, 10, 10);
		g2.setColor(Color.BLACK);
		g2.drawString("Alighting", w - 85, 50);
	}

	/**
	 * Centres the text horizontally by its width and vertically using the font height and ascent.
	 */
	private void drawCenteredString(Graphics2D g, String text, int width, int height) {
		FontMetrics fm = g.getFontMetrics();
		int x = (width - fm.stringWidth(text)) / 2;
		int y = (height - fm.getHeight()) / 2 + fm.getAscent();
		g.setColor(Color.GRAY);
		g.drawString(text, x, y);
	}

	/**
	 * Table model for selecting stops. Total boardings and alightings are read once at construction.
	 */
	private class StopTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
	    private static final long serialVersionUID = 1L;
	    private final List<PtStopFacility> stops;
	    private final List<Integer> boardings;
	    private final List<Integer> alightings;
	    
	    /**
	     * The empty first name is what the table export uses to skip the checkbox column; indices
	     * 4 and 5 are the scaled integer columns.
	     */
	    public static final String[] BASE_COLUMN_NAMES = {
	    	    "", 
	    	    "Stop ID", 
	    	    "Name", 
	    	    "Link ID", 
	    	    "Total Boardings",
	    	    "Total Alightings"
	    	};

	    /**
	     * While set, row check changes do not push to the map one by one; ending the bulk change
	     * schedules a single sync.
	     */
	    private boolean inBulkSelectionChange = false;

	    @Override
	    public void beginBulkSelectionChange() {
	        inBulkSelectionChange = true;
	    }

	    @Override
	    public void endBulkSelectionChange() {
	        inBulkSelectionChange = false;
	        SwingUtilities.invokeLater(() -> syncPinnedStopsToMap());
	    }

	    /**
	     * Requires non-null `events`; the enclosing panel creates this model only after confirming
	     * the analysis ran.
	     */
	    public StopTableModel(TransitManager tm, EventsProcessing events) {
	        this.stops = new ArrayList<>(tm.getTransitSchedule().getFacilities().values());
	        stops.sort(Comparator.comparing(s -> s.getId().toString()));

	        this.boardings = new ArrayList<>();
	        this.alightings = new ArrayList<>();

	        for (PtStopFacility stop : stops) {
	            Integer b = events.getStopBoardingAlightingPerBinTypeAndTime(stop.getId(), "boardings_total", 0.0);
	            Integer a = events.getStopBoardingAlightingPerBinTypeAndTime(stop.getId(), "alightings_total", 0.0);
	            boardings.add(b != null ? b : 0);
	            alightings.add(a != null ? a : 0);
	        }
	    }

	    @Override
	    public boolean isRowChecked(int modelRow) {
	        // Read live from the shared pin set, so pins changed elsewhere show up after the table
	        // fires a data change.
	        return pinnedStopIds.contains(getStopAt(modelRow).getId());
	    }

	    @Override
	    public void setRowChecked(int modelRow, boolean checked) {
	        Id<PtStopFacility> sId = getStopAt(modelRow).getId();
	        if (checked) {
	            pinnedStopIds.add(sId);
	        } else {
	            pinnedStopIds.remove(sId);
	        }

	        if (!inBulkSelectionChange) {
	            // The map sync is deferred to a later event-queue turn, after the current edit has
	            // finished.
	            javax.swing.SwingUtilities.invokeLater(() -> syncPinnedStopsToMap());
	        }
	    }

	    /**
	     * Rewrites the map selection so it holds exactly the pinned stops that are rows of this
	     * table, in row order, then notifies and repaints once.
	     */
	    private void syncPinnedStopsToMap() {
	        networkPanel.getSelectionModel().clearSelection();
	        for (PtStopFacility s : stops) {
	            if (pinnedStopIds.contains(s.getId())) {
	                networkPanel.getSelectionModel().addStopFacilityToSelection(s);
	            }
	        }
	        networkPanel.getSelectionModel().notifyListener();
	        networkPanel.repaint();
	    }

	    public PtStopFacility getStopAt(int row) {
	        return stops.get(row);
	    }

	    @Override public int getRowCount() { return stops.size(); }
	    @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length; }
	    @Override public String getColumnName(int col) { return BASE_COLUMN_NAMES[col]; }

	    /**
	     * Column 0 returns a Boolean so the checkbox renderer and editor apply; columns 4 and 5
	     * round the scaled total to an int.
	     */
	    @Override public Object getValueAt(int row, int col) {
	        if (col == 0) return isRowChecked(row);
	        PtStopFacility s = stops.get(row);
	        switch (col) {
	            case 1: return s.getId().toString();
	            case 2: return s.getPtStopName() != null ? s.getPtStopName() : "";
	            case 3: return s.getLinkId() != null ? s.getLinkId().toString() : "";
	            case 4: return (int) Math.round(boardings.get(row) * scaleMultiplier);
	            case 5: return (int) Math.round(alightings.get(row) * scaleMultiplier);
	            default: return null;
	        }
	    }
	    
	    @Override 
	    public Class<?> getColumnClass(int col) { 
	        // Declaring columns 4 and 5 as `Integer` makes the sorter compare them as numbers
	        // rather than as text.
	        if (col == 0) return Boolean.class; // Boolean identifies JCheckBox
	        return col >= 4 ? Integer.class : String.class; 
	    }

	    @Override
	    public boolean isCellEditable(int rowIndex, int columnIndex) {
	        return columnIndex == 0;
	    }

	    /**
	     * Only the checkbox column is editable; the value arrives as a Boolean from the checkbox
	     * editor, and the row is redrawn afterwards.
	     */
	    @Override
	    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	        if (columnIndex == 0) {
	            setRowChecked(rowIndex, (Boolean) aValue);
	            fireTableRowsUpdated(rowIndex, rowIndex);
	        }
	    }
	}
}
