package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.transit.demand.TransitDemandAnalysisDialog;
import de.quavario.studio.transit.schematic.SchematicViewDialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

/**
 * The main dialog for editing public transit data.
 */
public class EditorDialogTransit extends JFrame implements QuavaRioGuiApp.DataChangeListener {
    private final QuavaRioPanel networkPanel;
    private final JFrame parentFrame;

    /**
     * Per-layer tab listing stops, lines and routes of one TransitManager. The three checked-id
     * sets persist across actions and are the fallback selection when no table rows are selected;
     * they hold ids, not objects, so entries must be re-resolved against the schedule and may no
     * longer exist.
     */
    public class LayerTab extends JPanel {
        private TransitManager transitManager;

        private JTable allStopsTable;
        private AllStopsTableModel allStopsTableModel;
        private JTable linesTable;
        private TransitLinesTableModel linesTableModel;
        private JTable routesForLineTable;
        private RoutesForLineTableModel routesTableModel;
        final Set<Id<PtStopFacility>> checkedStopIds = new HashSet<>();
        final Set<Id<PtLine>> checkedLineIds = new HashSet<>();
        final Set<Id<PtRoute>> checkedRouteIds = new HashSet<>();

        /**
         * sourceTabMode: 1 = lines, 2 = routes, 3 = stops; any other value still opens the dialog
         * but with an empty map selection and no tab switch. Selected rows win over the checked
         * sets, and selected items are added to the checked sets, so they remain the fallback on
         * later calls.
         */
        private void openDemandAnalysis(int sourceTabMode) {
            // Check if the data component is available
            if (!hasDemandData()) {
                JOptionPane.showMessageDialog(this, "No public transit demand data available for " + transitManager.getDisplayName() + ". Please run public transit analysis first.", "No Data", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // 1. Clear the current map selection to ensure a clean state.
            networkPanel.getSelectionModel().clearSelection();
            
            // 2. Populate the selection based on the provided sourceTabMode.
            if (sourceTabMode == 1) { // Lines Tab
                int[] lineRows = linesTable.getSelectedRows();
                // Explicit row selection takes priority; the checked set is only used when nothing
                // is selected in the table.
                if (lineRows.length > 0) {
                    // Prioriteit aan expliciete selectie
                    for (int r : lineRows) {
                        // Rows must be converted from view to model index because the table may be
                        // sorted or filtered; using the view index directly would pick the wrong
                        // line.
                        int modelRow = linesTable.convertRowIndexToModel(r);
                        PtLine line = linesTableModel.getLineAt(modelRow);
                        if (line != null) {
                            checkedLineIds.add(line.getId());
                            for (PtRoute route : line.getRoutes().values()) {
                                networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                                for (PtRouteStop rs : route.getPtRouteStops()) {
                                    networkPanel.getSelectionModel().addStopFacilityToSelection(rs.getPtStopFacility());
                                }
                            }
                        }
                    }
                    // Repaint so that the newly checked rows show their checked state.
                    linesTable.repaint();
                } else {
                    for (Id<PtLine> lId : checkedLineIds) {
                        // Re-resolve each id against the current schedule; ids of lines deleted
                        // since they were checked return null and are skipped.
                        PtLine line = transitManager.getTransitSchedule().getPtLines().get(lId);
                        if (line != null) {
                            for (PtRoute route : line.getRoutes().values()) {
                                networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                                for (PtRouteStop rs : route.getPtRouteStops()) {
                                    networkPanel.getSelectionModel().addStopFacilityToSelection(rs.getPtStopFacility());
                                }
                            }
                        }
                    }
                }
            } else if (sourceTabMode == 2) { // Routes Tab
                int[] routeRows = routesForLineTable.getSelectedRows();
                if (routeRows.length > 0) {
                    for (int r : routeRows) {
                        int modelRow = routesForLineTable.convertRowIndexToModel(r);
                        PtRoute route = routesTableModel.getRouteAt(modelRow);
                        if (route != null) {
                            checkedRouteIds.add(route.getId());
                            // The route is only added to the map selection when its parent line is
                            // found, but its stops are selected either way.
                            PtLine line = transitManager.findParentLine(route.getId());
                            if (line != null) {
                                networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                            }
                            for (PtRouteStop rs : route.getPtRouteStops()) {
                                networkPanel.getSelectionModel().addStopFacilityToSelection(rs.getPtStopFacility());
                            }
                        }
                    }
                    routesForLineTable.repaint();
                } else {
                    for (Id<PtRoute> rId : checkedRouteIds) {
                        PtLine line = transitManager.findParentLine(rId);
                        // Both checks are needed: the parent line may be gone, or the route may no
                        // longer belong to it.
                        if (line != null && line.getRoutes().containsKey(rId)) {
                            PtRoute route = line.getRoutes().get(rId);
                            networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                            for (PtRouteStop rs : route.getPtRouteStops()) {
                                networkPanel.getSelectionModel().addStopFacilityToSelection(rs.getPtStopFacility());
                            }
                        }
                    }
                }
            } else if (sourceTabMode == 3) { // Stops Tab
                int[] stopRows = allStopsTable.getSelectedRows();
                if (stopRows.length > 0) {
                    for (int r : stopRows) {
                        int modelRow = allStopsTable.convertRowIndexToModel(r);
                        PtStopFacility stop = allStopsTableModel.getStopAt(modelRow);
                        if (stop != null) {
                            checkedStopIds.add(stop.getId());
                            networkPanel.getSelectionModel().addStopFacilityToSelection(stop);
                        }
                    }
                    allStopsTable.repaint();
                } else {
                    for (Id<PtStopFacility> sId : checkedStopIds) {
                        PtStopFacility stop = transitManager.getTransitSchedule().getFacilities().get(sId);
                        if (stop != null) {
                            networkPanel.getSelectionModel().addStopFacilityToSelection(stop);
                        }
                    }
                }
            }
            
            // 3. Notify listeners so the map updates.
            networkPanel.getSelectionModel().notifyListener();

            // 4. Open the dialog. It will inherit the context we just built.
            TransitDemandAnalysisDialog dialog = null;
            // Inside the main app the dialog is obtained through the app, which may return null;
            // otherwise a new dialog is created and shown directly.
            if (parentFrame instanceof QuavaRioGuiApp) {
                QuavaRioGuiApp app = (QuavaRioGuiApp) parentFrame;
                dialog = app.showTransitDemandAnalysisDialog(transitManager);
            } else {
                dialog = new TransitDemandAnalysisDialog(parentFrame, transitManager, networkPanel);
                dialog.setVisible(true);
            }
            if (dialog == null) return;
            // Pull the selection built above into the dialog before choosing its tab.
            dialog.updateSelectionFromMap();
            if (sourceTabMode == 3) {
                dialog.switchToStopsTab();
            } else if (sourceTabMode == 1 || sourceTabMode == 2) {
                dialog.switchToRoutesTab();
            }
            final TransitDemandAnalysisDialog finalDialog = dialog;
            // Deferred so the raise runs after pending window events; this frame is raised first
            // so the dialog ends up on top of it and receives focus.
            SwingUtilities.invokeLater(() -> {
                EditorDialogTransit.this.toFront();
                finalDialog.toFront();
                finalDialog.requestFocus();
            });
        }
        
        /**
         * Selects on the map every route that calls at any of the selected stops, then highlights
         * the lines owning those routes. Unlike the lines and routes actions, the stops themselves
         * are not selected.
         */
        private void showAttachedLinesAndRoutesAction(ActionEvent e) {
            int[] selectedViewRows = allStopsTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more stops.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            Set<Id<PtStopFacility>> selectedStopIds = new HashSet<>();
            for (int viewRow : selectedViewRows) {
                int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                // getStopAt is assumed non-null here; there is no null check as in
                // openDemandAnalysis.
                selectedStopIds.add(allStopsTableModel.getStopAt(modelRow).getId());
            }

            List<PtLine> relevantLines = new ArrayList<>();
            List<PtRoute> relevantRoutes = new ArrayList<>(); // List of individual routes to select.
            
            for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
                boolean lineMatches = false;
                for (PtRoute route : line.getRoutes().values()) {
                    boolean routeMatches = false;
                    for (PtRouteStop stop : route.getPtRouteStops()) {
                        if (selectedStopIds.contains(stop.getPtStopFacility().getId())) {
                            routeMatches = true;
                            // One matching stop is enough to include the route; the remaining
                            // stops are not scanned.
                            break;
                        }
                    }
                    if (routeMatches) {
                        relevantRoutes.add(route);
                        lineMatches = true;
                    }
                }
                if (lineMatches) {
                    relevantLines.add(line);
                }
            }

            if (relevantLines.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No lines or routes use the selected stop(s).", "No Matches", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Select the matching routes on the map
            if (networkPanel != null && networkPanel.getSelectionModel() != null) {
                networkPanel.getSelectionModel().clearSelection();
                for (PtRoute route : relevantRoutes) {
                    // findParentLine is called again per route although the owning line was known
                    // in the loop above.
                    networkPanel.getSelectionModel().addTransitRouteToSelection(route, transitManager.findParentLine(route.getId()));
                }
            }
            setSelectedElements(null, relevantLines, true); // useHighlightColor = true
            
        }

        private void showStopsForLinesAction(ActionEvent e) {
            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // A set, so a stop served by several routes or lines is highlighted once; the
            // resulting order is unspecified.
            Set<PtStopFacility> relevantStops = new HashSet<>();
            for (int viewRow : selectedViewRows) {
                int modelRow = linesTable.convertRowIndexToModel(viewRow);
                PtLine line = linesTableModel.getLineAt(modelRow);
                // Null from getLineAt is not guarded here, unlike showVehiclesForLinesAction.
                for (PtRoute route : line.getRoutes().values()) {
                    for (PtRouteStop stop : route.getPtRouteStops()) {
                        relevantStops.add(stop.getPtStopFacility());
                    }
                }
            }

            // Reached only when every selected line has no routes or only routes without stops.
            if (relevantStops.isEmpty()) {
                JOptionPane.showMessageDialog(this, "The selected line(s) have no stops.", "No Matches", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            // Call the central selection method
            setSelectedElements(new ArrayList<>(relevantStops), null, true); // useHighlightColor = true
        }

        private void showStopsForRoutesAction(ActionEvent e) {
            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            Set<PtStopFacility> relevantStops = new HashSet<>();
            for (int viewRow : selectedViewRows) {
                int modelRow = routesForLineTable.convertRowIndexToModel(viewRow);
                PtRoute route = routesTableModel.getRouteAt(modelRow);
                for (PtRouteStop stop : route.getPtRouteStops()) {
                    relevantStops.add(stop.getPtStopFacility());
                }
            }

            if (relevantStops.isEmpty()) {
                JOptionPane.showMessageDialog(this, "The selected route(s) have no stops.", "No Matches", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            setSelectedElements(new ArrayList<>(relevantStops), null, true); // useHighlightColor = true
        }
        
        // Opens a schematic view of all routes serving the selected stops.
        private void showStopSchematicAction(ActionEvent e) {
            int[] selectedViewRows = allStopsTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more stops to view.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Gather the IDs of all selected stops for efficient lookup.
            Set<Id<PtStopFacility>> selectedStopIds = new HashSet<>();
            Id<PtStopFacility> primaryStopId = null;
            for (int viewRow : selectedViewRows) {
                int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                PtStopFacility stop = allStopsTableModel.getStopAt(modelRow);
                selectedStopIds.add(stop.getId());
                if (primaryStopId == null) {
                    primaryStopId = stop.getId(); // Use the first selected stop as the "primary"
                }
            }

            // Find all routes that serve ANY of the selected stops.
            Map<PtRoute, PtLine> relevantRoutesMap = new LinkedHashMap<>();
            for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
                for (PtRoute route : line.getRoutes().values()) {
                    for (PtRouteStop stop : route.getPtRouteStops()) {
                        if (selectedStopIds.contains(stop.getPtStopFacility().getId())) {
                            relevantRoutesMap.put(route, line);
                            break; // Found a match for this route, no need to check other stops on it.
                        }
                    }
                }
            }

            if (relevantRoutesMap.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No routes pass through the selected stop(s).", "No Routes Found", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Prepare the data structures required by the schematic dialog constructor.
            List<PtRoute> routesToShow = new ArrayList<>(relevantRoutesMap.keySet());
            // The schematic dialog looks lines up by route id, so the route-keyed map is re-keyed
            // here.
            Map<Id<PtRoute>, PtLine> routeToLineMap = new HashMap<>();
            relevantRoutesMap.forEach((route, line) -> routeToLineMap.put(route.getId(), line));

            SchematicViewDialog dialog = new SchematicViewDialog(
                    EditorDialogTransit.this, // Parent of the new dialog
                    routesToShow,
                    routeToLineMap,
                    primaryStopId, // Pass the primary stop ID
                    styledRouteColour()
            );
            dialog.setVisible(true);
        }
        
        private RowFilter<Object, Object> createNumericFilter(String textFilter, int columnIndex) {
            return MStudioTableUtils.createNumericFilter(textFilter, columnIndex);
        }
        
        private double parseTimeToSeconds(String timeStr) {
            return MStudioTableUtils.parseTimeToSeconds(timeStr);
        }
        
        private RowFilter<Object, Object> createTimeFilter(String textFilter, int columnIndex) {
            return MStudioTableUtils.createTimeFilter(textFilter, columnIndex);
        }
        
        /**
         * Gives each filter field exactly the width of its column so the filter row lines up with
         * the table. Does nothing when the field count differs from the column count, for example
         * while columns are being rebuilt.
         */
        private void syncFilterWidths(JTable table, List<JTextField> filters) {
            if (table == null || table.getColumnModel() == null || filters == null || table.getColumnCount() != filters.size()) {
                return;
            }
            int filterHeight = 24;
            for (int i = 0; i < table.getColumnCount(); i++) {
                int colWidth = table.getColumnModel().getColumn(i).getWidth();
                JTextField filterField = filters.get(i);
                Dimension size = new Dimension(colWidth, filterHeight);
                filterField.setMinimumSize(size);
                filterField.setPreferredSize(size);
                filterField.setMaximumSize(size);
            }
            if (!filters.isEmpty()) {
                // Assumes all filter fields share one JPanel parent; the cast fails if a field
                // sits in another container type.
                JPanel parent = (JPanel) filters.get(0).getParent();
                parent.revalidate();
                parent.repaint();
            }
        }
        
        /**
         * Collects the distinct vehicles used by any departure of the selected lines; with no
         * selection an empty set is passed. Nothing happens unless the parent frame is the main
         * app.
         */
        private void showVehiclesForLinesAction(ActionEvent e) {
            Set<Id<Vehicle>> vehicleIds = new HashSet<>();
            int[] selectedLineRows = linesTable.getSelectedRows();
            for (int viewRow : selectedLineRows) {
                int modelRow = linesTable.convertRowIndexToModel(viewRow);
                PtLine line = linesTableModel.getLineAt(modelRow);
                if (line != null) {
                    for (PtRoute route : line.getRoutes().values()) {
                        for (PtDeparture departure : route.getPtDepartures().values()) {
                            vehicleIds.add(departure.getVehicleId());
                        }
                    }
                }
            }
            if (parentFrame instanceof QuavaRioGuiApp) {
                ((QuavaRioGuiApp) parentFrame).showTransitVehiclesEditorDialog(vehicleIds);
            }
        }

        /**
         * Same as the lines variant, for the selected routes.
         */
        private void showVehiclesForRoutesAction(ActionEvent e) {
            Set<Id<Vehicle>> vehicleIds = new HashSet<>();
            int[] selectedRouteRows = routesForLineTable.getSelectedRows();
            for (int viewRow : selectedRouteRows) {
                int modelRow = routesForLineTable.convertRowIndexToModel(viewRow);
                PtRoute route = routesTableModel.getRouteAt(modelRow);
                if (route != null) {
                    for (PtDeparture departure : route.getPtDepartures().values()) {
                        vehicleIds.add(departure.getVehicleId());
                    }
                }
            }
            if (parentFrame instanceof QuavaRioGuiApp) {
                ((QuavaRioGuiApp) parentFrame).showTransitVehiclesEditorDialog(vehicleIds);
            }
        }

        private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, List<JTextField> filters, javax.swing.event.DocumentListener listener) {
            MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
        }

        /**
         * Installs the shared context menu on a table. A right click on an unselected table first
         * selects the clicked row; a click outside all rows shows no menu. Rename is offered only
         * for a single selected row and only if a renameAction is given.
         */
        private void addRightClickContextMenu(JTable table, String itemNoun, Runnable renameAction) {
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (!SwingUtilities.isRightMouseButton(e)) return;
                    int[] selectedRows = table.getSelectedRows();
                    if (selectedRows.length == 0) {
                        int row = table.rowAtPoint(e.getPoint());
                        if (row < 0) return;
                        table.setRowSelectionInterval(row, row);
                        selectedRows = table.getSelectedRows();
                    }

                    JPopupMenu popupMenu = new JPopupMenu();
                    // The clicked column is stored on the menu so the standard menu items can act
                    // on it.
                    popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
                    MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);
                    if (renameAction != null && selectedRows.length == 1) {
                        popupMenu.add(new JSeparator());
                        JMenuItem renameItem = new JMenuItem("Rename " + itemNoun);
                        renameItem.addActionListener(evt -> renameAction.run());
                        popupMenu.add(renameItem);
                    }
                    JMenuItem pasteItem = new JMenuItem("Paste");
                    URL pasteIconUrl = getClass().getResource("/logos/paste.svg");
                    if (pasteIconUrl != null) {
                        pasteItem.setIcon(new ImageIcon(pasteIconUrl));
                    }
                    pasteItem.addActionListener(ae -> {
                        // Pasting starts at the lead selected cell, not at the clicked cell.
                        int startRow = table.getSelectedRow();
                        int startCol = table.getSelectedColumn();
                        if (startRow == -1 || startCol == -1) return;
                        try {
                            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                            String data = (String) clipboard.getData(DataFlavor.stringFlavor);
                            // Clipboard text is read as a grid: lines are rows and tabs are
                            // columns, e.g. "a\tb\nc" writes a and b into two columns of the start
                            // row and c into the next row. A trailing carriage return from Windows
                            // clipboards stays in the last value of each line.
                            String[] rows = data.split("\n");
                            List<Object> affectedElements = new ArrayList<>();
                            // Undo state is recorded for all target rows before any cell changes,
                            // so one undo restores the whole paste. Rows past the end of the table
                            // are ignored.
                            for (int i = 0; i < rows.length; i++) {
                                int targetRow = startRow + i;
                                if (targetRow < table.getRowCount()) {
                                    int modelRow = table.convertRowIndexToModel(targetRow);
                                    if (table.getModel() instanceof AllStopsTableModel) {
                                        affectedElements.add(((AllStopsTableModel) table.getModel()).getStopAt(modelRow));
                                    } else if (table.getModel() instanceof TransitLinesTableModel) {
                                        affectedElements.add(((TransitLinesTableModel) table.getModel()).getLineAt(modelRow));
                                    } else if (table.getModel() instanceof RoutesForLineTableModel) {
                                        affectedElements.add(((RoutesForLineTableModel) table.getModel()).getRouteAt(modelRow));
                                    }
                                }
                            }
                            if (!affectedElements.isEmpty()) {
                                getURM().recordStateBeforeEdit(affectedElements);
                                markUnsavedChange();
                            }
                            // Cells beyond the table or not editable are skipped silently; the
                            // rest of the paste still applies.
                            for (int i = 0; i < rows.length; i++) {
                                String[] values = rows[i].split("\t");
                                for (int j = 0; j < values.length; j++) {
                                    int targetRow = startRow + i;
                                    int targetCol = startCol + j;
                                    if (targetRow < table.getRowCount() && targetCol < table.getColumnCount() && table.isCellEditable(targetRow, targetCol)) {
                                        table.setValueAt(values[j], targetRow, targetCol);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(EditorDialogTransit.this, "Error pasting data: " + ex.getMessage(), "Paste Error", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                    popupMenu.add(pasteItem);
                    int viewRow = table.rowAtPoint(e.getPoint());
                    int viewColumn = table.columnAtPoint(e.getPoint());
                    if (viewRow >= 0 && viewColumn >= 0) {
                        if (table.isCellEditable(viewRow, viewColumn)) {
                            popupMenu.add(new JSeparator());
                            // Bulk edit is offered only when the clicked cell is editable; other
                            // selected rows are not checked for editability.
                            JMenuItem setValueItem = new JMenuItem("Set value for " + selectedRows.length + " selected " + itemNoun + "(s)...");
                            setValueItem.addActionListener(actionEvent -> {
                                String columnName = table.getColumnName(viewColumn);
                                String newValueStr = JOptionPane.showInputDialog(EditorDialogTransit.this, "Enter new value for column '" + columnName + "':", "Bulk Edit", JOptionPane.PLAIN_MESSAGE);
                                if (newValueStr != null) {
                                    AbstractTableModel model = (AbstractTableModel) table.getModel();
                                    List<Object> affectedElements = new ArrayList<>();
                                    // The selection is read again when the item is chosen, not
                                    // when the menu opened.
                                    for (int selectedViewRow : table.getSelectedRows()) {
                                        int modelRow = table.convertRowIndexToModel(selectedViewRow);
                                        if (model instanceof AllStopsTableModel) affectedElements.add(((AllStopsTableModel) model).getStopAt(modelRow));
                                        else if (model instanceof TransitLinesTableModel) affectedElements.add(((TransitLinesTableModel) model).getLineAt(modelRow));
                                        else if (model instanceof RoutesForLineTableModel) affectedElements.add(((RoutesForLineTableModel) model).getRouteAt(modelRow));
                                    }
                                    if (!affectedElements.isEmpty()) {
                                        getURM().recordStateBeforeEdit(affectedElements);
                                        markUnsavedChange();
                                    }
                                    for (int selectedViewRow : table.getSelectedRows()) {
                                        int modelRow = table.convertRowIndexToModel(selectedViewRow);
                                        // The view column index is passed to the model; this is
                                        // only correct while columns have not been reordered or
                                        // hidden.
                                        model.setValueAt(newValueStr, modelRow, viewColumn);
                                    }
                                }
                            });
                            popupMenu.add(setValueItem);
                        }
                    }
                    // Always true here because Paste is always added; kept as a guard for an empty
                    // menu.
                    if (popupMenu.getComponentCount() > 0) {
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });
        }
    }
}
