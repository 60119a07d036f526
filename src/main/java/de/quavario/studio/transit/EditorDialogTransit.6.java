package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioIdInput;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

public class EditorDialogTransit extends JFrame implements QuavaRioGuiApp.DataChangeListener {
	/**
	 * This panel contains the UI and logic for a single transit layer.
	 */
	public class LayerTab extends JPanel {
		private TransitManager transitManager;

		// Components for the stops table
		private JTable allStopsTable;
		private AllStopsTableModel allStopsTableModel;
		private TableRowSorter<AllStopsTableModel> stopsSorter;
		private List<JTextField> stopColumnFilters;

		// Components for the transit lines table
		private JTable linesTable;
		private TransitLinesTableModel linesTableModel;
		private TableRowSorter<TransitLinesTableModel> linesSorter;
		private List<JTextField> lineColumnFilters;

		// Components for the routes table
		private JTable routesForLineTable;
		private RoutesForLineTableModel routesTableModel;

		// Components for the route stops table
		private JTable routeStopsTable;
		private RouteStopsTableModel routeStopsTableModel;
		private TableRowSorter<RouteStopsTableModel> routeStopsSorter;
		private List<JTextField> routeStopColumnFilters;
		final Set<String> checkedRouteStopRowIds = new HashSet<>();
		/**
		 * Helper to create and configure the panel for route stops.
		 */
		private JPanel createRouteStopsPanel() {
			JPanel routeStopsPanel = new JPanel(new BorderLayout(5, 5));

			// Initialize model and table
			routeStopsTableModel = new RouteStopsTableModel(this, transitManager, true);
			routeStopsTable = new JTable(routeStopsTableModel);
			routeStopsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			routeStopsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			routeStopsTable.setCellSelectionEnabled(true);

			// Apply Utilities
			MStudioTableUtils.applyPinHeaderRenderer(routeStopsTable, 0, "Pinned");
			MStudioTableUtils.applySelectionRenderers(routeStopsTable);
			MStudioTableUtils.setupSelectionClearOnEscape(routeStopsTable);
			MStudioTableUtils.setupImmediateCheckboxEdit(routeStopsTable);
			// Passing null for the rename action leaves route stops with no rename entry in the
			// context menu.
			addRightClickContextMenu(routeStopsTable, "route stop", null); // null = no rename action for stops

			// Apply column format menu using base column count
			MStudioTableUtils.setupColumnFormatMenu(routeStopsTable, RouteStopsTableModel.BASE_COLUMN_NAMES.length);

			// Setup sorter
			routeStopsSorter = new TableRowSorter<>(routeStopsTableModel);
			routeStopsTable.setRowSorter(routeStopsSorter);

			// Setup column filters
			JPanel columnFilterPanel = new JPanel();
			columnFilterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
			columnFilterPanel.setLayout(new BoxLayout(columnFilterPanel, BoxLayout.X_AXIS));
			routeStopColumnFilters = new ArrayList<>();

			DocumentListener listener = new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					updateRouteStopsCombinedFilter();
				}

				public void removeUpdate(DocumentEvent e) {
					updateRouteStopsCombinedFilter();
				}

				public void changedUpdate(DocumentEvent e) {
					updateRouteStopsCombinedFilter();
				}
			};

			rebuildFilterPanel(columnFilterPanel, routeStopsTable, routeStopsTableModel, routeStopColumnFilters, listener);

			// Setup scroll pane and header
			JScrollPane scrollPane = new JScrollPane(routeStopsTable);
			scrollPane.setBorder(null);
			MStudioTableUtils.installFilterHeader(scrollPane, routeStopsTable, columnFilterPanel, routeStopColumnFilters);

			routeStopsPanel.add(scrollPane, BorderLayout.CENTER);

			// Keep the filter field widths in sync with the table columns
			routeStopsTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
				@Override
				public void columnMarginChanged(ChangeEvent e) {
					syncFilterWidths(routeStopsTable, routeStopColumnFilters);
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

			routeStopsSorter.addRowSorterListener(e -> {
				// Column widths are resynced after the sort has finished laying out. With no rows
				// there is nothing to align, so the sync is skipped.
				if (e.getType() == RowSorterEvent.Type.SORTED && routeStopsTable.getRowCount() > 0) {
					SwingUtilities.invokeLater(() -> syncFilterWidths(routeStopsTable, routeStopColumnFilters));
				}
			});

			// Rebuild the filter fields when the column structure changes
			routeStopsTableModel.addTableModelListener(e -> {
				// A HEADER_ROW update means the column structure changed. The filter fields are
				// then rebuilt and resized later on the event thread, once the table has applied
				// the new columns.
				if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					SwingUtilities.invokeLater(() -> {
						rebuildFilterPanel(columnFilterPanel, routeStopsTable, routeStopsTableModel, routeStopColumnFilters, listener);
						syncFilterWidths(routeStopsTable, routeStopColumnFilters);
					});
				}
			});

			// Setup bottom button panel
			JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

			// "Show on Map" Button
			JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.png", 24);
			showOnMapButton.addActionListener(e -> {
				showRouteStopsOnMap();
			});
			buttonPanel.add(showOnMapButton);

			JButton selectPinnedButtonRouteStops = MStudioTableUtils.createSelectPinnedButton();
			MStudioTableUtils.bindSelectPinnedButton(selectPinnedButtonRouteStops, routeStopsTable);
			buttonPanel.add(selectPinnedButtonRouteStops);

			JButton showStopsForRouteStopsBtn = new ButtonUtils().createActionButtonWithIcon("Show Transit Stop(s) for selected route stop(s)", "add_stop.svg", 24);
			showStopsForRouteStopsBtn.addActionListener(this::showStopsForRouteStopsAction);
			buttonPanel.add(showStopsForRouteStopsBtn);

			JButton showLinesForRouteStopsBtn = new ButtonUtils().createActionButtonWithIcon("Show Transit Line(s) for selected route stop(s)", "add_route.svg", 24);
			showLinesForRouteStopsBtn.addActionListener(this::showLinesForRouteStopsAction);
			buttonPanel.add(showLinesForRouteStopsBtn);

			JButton showVehiclesForRouteStopsBtn = new ButtonUtils().createActionButtonWithIcon("Show Transit Vehicle(s) for selected route stop(s)", "vehicle.svg", 24);
			showVehiclesForRouteStopsBtn.addActionListener(this::showVehiclesForRouteStopsAction);
			buttonPanel.add(showVehiclesForRouteStopsBtn);

			routeStopsPanel.add(buttonPanel, BorderLayout.SOUTH);

			return routeStopsPanel;
		}

		/**
		 * Rebuilds the whole route-stop row filter from every filter field on each keystroke. The
		 * list index i is used as the model column index, so the fields must stay in model column
		 * order.
		 */
		private void updateRouteStopsCombinedFilter() {
			List<RowFilter<Object, Object>> filters = new ArrayList<>();
			for (int i = 0; i < routeStopColumnFilters.size(); i++) {
				String text = routeStopColumnFilters.get(i).getText();
				if (text != null && !text.trim().isEmpty()) {

					// 1. Time columns
					if (i == 6 || i == 7 || i == 8 || i == 11 || i == 14 || i == 15) {
						RowFilter<Object, Object> timeFilter = createRouteStopsTimeFilter(text, i);
						if (timeFilter != null) {
							filters.add(timeFilter);
							continue;
						}
					}

					// 2. Numeric columns
					if (i == 9 || i == 17) {
						RowFilter<Object, Object> numFilter = createNumericFilter(text, i);
						if (numFilter != null) {
							filters.add(numFilter);
							continue;
						}
					}

					// 3. FALLBACK: case-insensitive literal text match
					filters.add(RowFilter.regexFilter("(?i)" + Pattern.quote(text), i));
				}
			}
			// All non-empty column filters are ANDed. A null filter shows every row, so clearing
			// every field restores the full table.
			routeStopsSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
		}

		// --- TIME PARSING FILTER ---
		private RowFilter<Object, Object> createRouteStopsTimeFilter(String text, int columnIndex) {
			MStudioTableUtils.TimeExpression expression = MStudioTableUtils.parseTimeExpression(text);
			if (expression == null) {
				return null;
			}

			return new RowFilter<Object, Object>() {
				@Override
				public boolean include(Entry<? extends Object, ? extends Object> entry) {
					RouteStopsTableModel model = (RouteStopsTableModel) entry.getModel();
					// The entry identifier is the model row index. The lookup therefore works on
					// the underlying data whatever the current sort order.
					RouteStopDepartureWrapper w = model.getWrapperAt((Integer) entry.getIdentifier());

					if (w == null) {
						return false;
					}

					// Extract raw times in seconds (Double)
					double arrOff = (w.routeStop.getArrivalTimeOffset() != null) ? w.routeStop.getArrivalTimeOffset().orElse(Double.NaN) : Double.NaN;
					double depOff = (w.routeStop.getDepartureTimeOffset() != null) ? w.routeStop.getDepartureTimeOffset().orElse(Double.NaN) : Double.NaN;
					double routeDep = (w.departure != null) ? w.departure.getDepartureTime() : Double.NaN;

					double cellSec = Double.NaN;

					// Calculate the exact value of this specific cell based on the column
					switch (columnIndex) {
						// With no route departure the cell falls back to the bare offset. For
						// example, departure 28800 plus arrival offset 120 gives 28920 (08:02:00);
						// without a departure it is just 120.
						case 6: // departure + arrival offset
							if (!Double.isNaN(routeDep) && !Double.isNaN(arrOff)) {
								cellSec = routeDep + arrOff;
							} else if (!Double.isNaN(arrOff)) {
								cellSec = arrOff;
							}
							break;
						case 7: // departure + departure offset
							if (!Double.isNaN(routeDep) && !Double.isNaN(depOff)) {
								cellSec = routeDep + depOff;
							} else if (!Double.isNaN(depOff)) {
								cellSec = depOff;
							}
							break;
						// Dwell time is depOff minus arrOff. For example, 180 minus 120 gives 60.
						// A negative difference leaves the cell as NaN, so the row never matches.
						case 8: // Duration (Positive difference)
							if (!Double.isNaN(arrOff) && !Double.isNaN(depOff)) {
								double diff = depOff - arrOff;
								if (diff >= 0) {
									cellSec = diff;
								}
							}
							break;
						case 11: // departure only
							if (!Double.isNaN(routeDep)) {
								cellSec = routeDep;
							}
							break;
						case 14: // raw arrival offset
							cellSec = arrOff;
							break;
						case 15: // raw departure offset
							cellSec = depOff;
							break;
					}

					// Rows with no value for this column are always excluded while a time filter
					// is active.
					if (Double.isNaN(cellSec)) {
						return false;
					}
					return expression.matches(cellSec);
				}
			};
		}

		/**
		 * Selects on the map the distinct stop facilities behind the selected route-stop rows.
		 * Rows with no facility are ignored, and duplicates collapse in the set.
		 */
		private void showStopsForRouteStopsAction(ActionEvent e) {
			int[] selectedViewRows = routeStopsTable.getSelectedRows();
			if (selectedViewRows.length == 0) {
				JOptionPane.showMessageDialog(this, "Please select one or more route stops.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			Set<PtStopFacility> relevantStops = new HashSet<>();
			for (int viewRow : selectedViewRows) {
				int modelRow = routeStopsTable.convertRowIndexToModel(viewRow);
				RouteStopDepartureWrapper wrapper = routeStopsTableModel.getWrapperAt(modelRow);
				if (wrapper != null && wrapper.routeStop != null && wrapper.routeStop.getPtStopFacility() != null) {
					relevantStops.add(wrapper.routeStop.getPtStopFacility());
				}
			}

			if (relevantStops.isEmpty()) {
				JOptionPane.showMessageDialog(this, "The selected route stop(s) have no associated stop facilities.", "No Matches", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// 'true' to use the highlight color
			setSelectedElements(new ArrayList<>(relevantStops), null, true);
		}

		/**
		 * Same pattern as the stops action, but it collects the distinct lines the selected rows
		 * belong to.
		 */
		private void showLinesForRouteStopsAction(ActionEvent e) {
			int[] selectedViewRows = routeStopsTable.getSelectedRows();
			if (selectedViewRows.length == 0) {
				JOptionPane.showMessageDialog(this, "Please select one or more route stops.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			Set<PtLine> relevantLines = new HashSet<>();
			for (int viewRow : selectedViewRows) {
				int modelRow = routeStopsTable.convertRowIndexToModel(viewRow);
				RouteStopDepartureWrapper wrapper = routeStopsTableModel.getWrapperAt(modelRow);
				if (wrapper != null && wrapper.line != null) {
					relevantLines.add(wrapper.line);
				}
			}

			if (relevantLines.isEmpty()) {
				JOptionPane.showMessageDialog(this, "The selected route stop(s) have no associated transit lines.", "No Matches", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// 'true' to use the highlight color
			setSelectedElements(null, new ArrayList<>(relevantLines), true);
		}

		/**
		 * Only rows with a departure that has a vehicle id contribute. The vehicle editor opens
		 * only when the parent is the main app frame.
		 */
		private void showVehiclesForRouteStopsAction(ActionEvent e) {
			Set<Id<Vehicle>> vehicleIds = new HashSet<>();
			int[] selectedViewRows = routeStopsTable.getSelectedRows();

			if (selectedViewRows.length == 0) {
				JOptionPane.showMessageDialog(this, "Please select one or more route stops.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			for (int viewRow : selectedViewRows) {
				int modelRow = routeStopsTable.convertRowIndexToModel(viewRow);
				RouteStopDepartureWrapper wrapper = routeStopsTableModel.getWrapperAt(modelRow);
				if (wrapper != null && wrapper.departure != null && wrapper.departure.getVehicleId() != null) {
					vehicleIds.add(wrapper.departure.getVehicleId());
				}
			}

			if (vehicleIds.isEmpty()) {
				JOptionPane.showMessageDialog(this, "The selected route stop(s) have no specific vehicles assigned (they might not have departures yet).", "No Vehicles", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// Open the Vehicle Editor Dialog with the vehicle IDs
			if (parentFrame instanceof QuavaRioGuiApp) {
				((QuavaRioGuiApp) parentFrame).showTransitVehiclesEditorDialog(vehicleIds);
			}
		}

		/**
		 * Adds the selected rows to the checked set before resolving stops, so either a selection
		 * or earlier checks are enough. Rows already checked stay checked.
		 */
		private void showRouteStopsOnMap() {
			// 1. Force sync visual selection into data state
			int[] selectedViewRows = routeStopsTable.getSelectedRows();
			if (selectedViewRows.length > 0) {
				for (int viewRow : selectedViewRows) {
					int modelRow = routeStopsTable.convertRowIndexToModel(viewRow);
					RouteStopDepartureWrapper wrapper = routeStopsTableModel.getWrapperAt(modelRow);
					if (wrapper != null) {
						checkedRouteStopRowIds.add(routeStopsTableModel.getRowKey(wrapper));
					}
				}
				routeStopsTable.repaint();
			}

			// 2. Resolve the relevant Stop Facilities
			List<PtStopFacility> stopsToFocus = new ArrayList<>();
			// The map selection is cleared first so only the route stops synced below remain
			// selected.
			networkPanel.getSelectionModel().clearSelection();

			// Checked routeStops; the stop facility id is the second part of the row key
			syncSelectionToMap();
			for (String rsKey : checkedRouteStopRowIds) {
				String[] parts = rsKey.split("::");
				if (parts.length >= 2) {
					Id<PtStopFacility> sId = Id.createId(parts[1], PtStopFacility.class);
					PtStopFacility stop = (PtStopFacility) transitManager.getTransitSchedule().getFacilities().get(sId);
					if (stop != null) {
						stopsToFocus.add(stop);
					}
				}
			}

			if (stopsToFocus.isEmpty()) {
				JOptionPane.showMessageDialog(this, "Please select at least one route stop to show on the map.");
				return;
			}

			// 3. Calculate Envelope and map coordinates
			Envelope envelope = new Envelope();
			List<MStudioCoord> coordsToAnimate = new ArrayList<>();

			// A single stop is centered on directly, with no zoom change. Note that its coordinate
			// is used without a null check here.
			if (stopsToFocus.size() == 1) {
				networkPanel.centerOnCoord(stopsToFocus.get(0).getCoord());
				coordsToAnimate.add(stopsToFocus.get(0).getCoord());
			} else {
				for (PtStopFacility stop : stopsToFocus) {
					if (stop.getCoord() != null) {
						envelope.expandToInclude(stop.getCoord().getX(), stop.getCoord().getY());
						coordsToAnimate.add(stop.getCoord());
					}
				}
				if (!envelope.isNull()) {
					// When several stops share one point, the envelope has zero size. It is padded
					// by 500 map units on each side so the zoom stays finite.
					if (envelope.getWidth() == 0 && envelope.getHeight() == 0) {
						envelope.expandBy(500.0);
					}
					networkPanel.zoomToMatsimEnvelope(envelope);
				}
			}

			// 4. Refresh network map
			networkPanel.getSelectionModel().notifyListener();
			networkPanel.playPositionHighlight(coordsToAnimate);
			networkPanel.repaint();

			// 5. Bring main map frame to front
			if (parentFrame != null) {
				parentFrame.toFront();
				parentFrame.requestFocus();
			}
		}

		/**
		 * Transfer times are per stop, so exactly one selected row is required.
		 */
		private void showTransferTimesAction(ActionEvent e) {
			if (allStopsTable.getSelectedRowCount() != 1) {
				JOptionPane.showMessageDialog(this, "Please select exactly one stop facility to view its transfer times.", "Selection Required", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			int viewRow = allStopsTable.getSelectedRow();
			int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
			PtStopFacility selectedStop = allStopsTableModel.getStopAt(modelRow);
			if (selectedStop != null) {
				EditorDialogTransferTimes dialog = new EditorDialogTransferTimes(EditorDialogTransit.this, selectedStop, transitManager);
				dialog.setVisible(true);
			}
		}

		/**
		 * Selected rows that resolve to no stop are dropped. The dialog can still open with an
		 * empty list if none resolve.
		 */
		private void showConnectionAnalysisAction(ActionEvent e) {
			int[] selectedViewRows = allStopsTable.getSelectedRows();
			if (selectedViewRows.length == 0) {
				JOptionPane.showMessageDialog(this, "Please select one or more stop facilities to analyze transfers.", "Selection Required", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			List<PtStopFacility> selectedStops = new ArrayList<>();
			for (int viewRow : selectedViewRows) {
				int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
				PtStopFacility stop = allStopsTableModel.getStopAt(modelRow);
				if (stop != null) {
					selectedStops.add(stop);
				}
			}
			TransferAnalysisDialog dialog = new TransferAnalysisDialog(EditorDialogTransit.this, selectedStops, transitManager);
			dialog.setVisible(true);
		}

		/**
		 * Unlike the route-stops filter, the column type decides how each field is parsed. A field
		 * whose text yields no filter is simply ignored.
		 */
		private void updateLinesCombinedFilter() {
			List<RowFilter<Object, Object>> filters = new ArrayList<>();
			for (int i = 0; i < lineColumnFilters.size(); i++) {
				String text = lineColumnFilters.get(i).getText();
				if (text != null && !text.trim().isEmpty()) {
					Class<?> columnClass = linesTableModel.getColumnClass(i);
					RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, i, columnClass);
					if (columnFilter != null) {
						filters.add(columnFilter);
					}
				}
			}
			linesSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
		}

		private void updateStopsCombinedFilter() {
			List<RowFilter<Object, Object>> filters = new ArrayList<>();
			for (int i = 0; i < stopColumnFilters.size(); i++) {
				String text = stopColumnFilters.get(i).getText();
				if (text != null && !text.trim().isEmpty()) {
					Class<?> columnClass = allStopsTableModel.getColumnClass(i);
					RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, i, columnClass);
					if (columnFilter != null) {
						filters.add(columnFilter);
					}
				}
			}
			stopsSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
		}

		/**
		 * Returns null unless exactly one line row is selected, so a multi-selection clears the
		 * routes table.
		 */
		private PtLine getSelectedLine() {
			if (linesTable.getSelectedRowCount() != 1) {
				return null;
			}
			int selectedViewRow = linesTable.getSelectedRow();
			if (selectedViewRow >= 0) {
				int modelRow = linesTable.convertRowIndexToModel(selectedViewRow);
				return linesTableModel.getLineAt(modelRow);
			}
			return null;
		}

		/**
		 * Returns null unless exactly one route row is selected.
		 */
		private PtRoute getSelectedRoute() {
			if (routesForLineTable.getSelectedRowCount() != 1) {
				return null;
			}
			int selectedViewRow = routesForLineTable.getSelectedRow();
			if (selectedViewRow >= 0) {
				int modelRow = routesForLineTable.convertRowIndexToModel(selectedViewRow);
				return routesTableModel.getRouteAt(modelRow);
			}
			return null;
		}

		/**
		 * A copy of the line's routes is handed over, so the table model does not hold the line's
		 * live map values.
		 */
		private void updateRoutesForSelectedLine() {
			PtLine selectedLine = getSelectedLine();
			if (selectedLine != null) {
				routesTableModel.setRoutes(new ArrayList<>(selectedLine.getRoutes().values()));
			} else {
				routesTableModel.setRoutes(new ArrayList<>());
			}
		}

		/**
		 * The table is only refreshed after the undo record has been made and the change has been
		 * marked. A null or blank id means the dialog was cancelled, and nothing happens.
		 */
		private void addLineAction(ActionEvent e) {
			String lineIdStr = MStudioIdInput.askForId(this, "Enter ID for the new Transit Line:", transitManager.suggestNextTransitLineId());
			if (lineIdStr != null && !lineIdStr.trim().isEmpty()) {
				Id<PtLine> lineId = Id.createId(lineIdStr.trim(), PtLine.class);
				// A null result means the id is already taken, and no undo entry is recorded.
				if (transitManager.addTransitLine(lineId) != null) {

					getURM().recordTransitLinesAddition(Collections.singletonList(lineId), transitManager);

					markUnsavedChange();
					linesTableModel.refresh();
				} else {
					JOptionPane.showMessageDialog(this, "A line with ID '" + lineId + "' already exists.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

	}
	private final JFrame parentFrame;
	private final QuavaRioPanel networkPanel;
}
