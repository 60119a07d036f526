package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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

public class EditorDialogTransit extends JFrame implements QuavaRioGuiApp.DataChangeListener {
    private final QuavaRioPanel networkPanel;

    public class LayerTab extends JPanel {
        private TransitManager transitManager;
        private JTable linesTable;
        private TransitLinesTableModel linesTableModel;
        private JTable routesForLineTable;
        private RoutesForLineTableModel routesTableModel;

        private void cutLineAction(ActionEvent e) {
            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines to modify.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // 1. Collect all unique stops from all selected lines
            Set<PtStopFacility> uniqueStops = new LinkedHashSet<>();
            // A segment is one consecutive stop pair within a route. Going through a LinkedHashSet
            // keeps the same pair from several routes or lines out of the dialog twice, provided
            // SegmentWrapper defines equality on its endpoints.
            Set<TransitStopRemovalDialog.SegmentWrapper> uniqueSegments = new LinkedHashSet<>();
            for (int viewRow : selectedViewRows) {
                PtLine line = linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow));
                for (PtRoute route : line.getRoutes().values()) {
                    List<PtRouteStop> stops = route.getPtRouteStops();
                    for (int i = 0; i < stops.size(); i++) {
                        PtStopFacility currentStop = stops.get(i).getPtStopFacility();
                        uniqueStops.add(currentStop);
                        // The last stop of a route has no successor, so a route with n stops adds
                        // n-1 segments. For example, A-B-C gives A->B and B->C, and a single-stop
                        // route adds only its stop.
                        if (i < stops.size() - 1) {
                            PtStopFacility nextStop = stops.get(i + 1).getPtStopFacility();
                            uniqueSegments.add(new TransitStopRemovalDialog.SegmentWrapper(currentStop, nextStop));
                        }
                    }
                }
            }

            if (uniqueStops.isEmpty()) {
                JOptionPane.showMessageDialog(this, "The selected line(s) have no stops to modify.", "No Stops", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // 2. Open the advanced dialog
            List<TransitStopRemovalDialog.SegmentWrapper> sortedSegments = new ArrayList<>(uniqueSegments);
            // Segments are sorted by their display name for the dialog, while stops keep the route
            // order in which they were first met, because the LinkedHashSet preserves insertion
            // order.
            sortedSegments.sort(Comparator.comparing(s -> s.displayName));
            // The dialog is opened with setVisible and its result is read on the next line, so
            // setVisible has to block; the dialog is expected to be modal.
            TransitStopRemovalDialog dialog = new TransitStopRemovalDialog(EditorDialogTransit.this, new ArrayList<>(uniqueStops), sortedSegments);
            dialog.setVisible(true);

            if (dialog.isOkPressed()) {
                // The line list is built again from the same view rows only after the dialog
                // closes. The table is not refreshed until the end of this method.
                List<PtLine> selectedLines = new ArrayList<>();
                for (int viewRow : selectedViewRows) {
                    selectedLines.add(linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow)));
                }

                // The undo snapshot is taken before any cutter call changes a route, so that undo
                // can restore the state the lines had before the edit.
                getURM().recordTransitLinesStateBeforeEdit(selectedLines, transitManager);
                markUnsavedChange();

                TransitStopRemovalDialog.CutMode mode = dialog.getSelectedMode();
                // Route counts are summed over all selected lines before and after the cut. For
                // example, 2 lines with 3 routes each give 6, and if one route is split in two the
                // final count is 7.
                int initialTotalRouteCount = selectedLines.stream().mapToInt(line -> line.getRoutes().size()).sum();
                TransitRouteCutter.CutOutcome outcome = new TransitRouteCutter.CutOutcome();

                if (mode == TransitStopRemovalDialog.CutMode.REMOVE_STOPS) {
                    Set<Id<PtStopFacility>> stopsToRemove = dialog.getSelectedStopIds();
                    if (stopsToRemove.isEmpty()) {
                        // Returning here means the snapshot has been recorded and the change
                        // marked unsaved even though no route was changed.
                        return; // User didn't select any stops.
                    }
                    for (PtLine line : selectedLines) {
                        // A copy of the route collection is passed because the cutter can add or
                        // remove routes on the line while it works through them.
                        outcome.add(TransitRouteCutter.removeStopsFromRoutes(
                            transitManager, network, line, new ArrayList<>(line.getRoutes().values()), stopsToRemove));
                    }
                } else if (mode == TransitStopRemovalDialog.CutMode.INTERRUPT_SERVICE) {
                    List<TransitStopRemovalDialog.SegmentWrapper> segments = dialog.getSelectedSegments();
                    if (segments.isEmpty()) {
                        JOptionPane.showMessageDialog(this, "No service segments were selected for interruption.", "No Selection", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // The outer loop is over segments, so each later segment is applied to the
                    // routes that earlier segments produced; a fresh copy of each line's routes is
                    // taken on every pass.
                    for (TransitStopRemovalDialog.SegmentWrapper segment : segments) {
                        for (PtLine line : selectedLines) {
                            outcome.add(TransitRouteCutter.interruptRoutesAt(
                                transitManager, network, line, new ArrayList<>(line.getRoutes().values()),
                                segment.from.getId(), segment.to.getId()));
                        }
                    }
                }

                // 3. Report results and refresh UI
                int finalTotalRouteCount = selectedLines.stream().mapToInt(line -> line.getRoutes().size()).sum();
                String summaryMessage = String.format(
                    "Operation completed on %d line(s).\n\n" +
                    "Initial total routes: %d\n" +
                    "Final total routes: %d\n" +
                    "Routes skipped (loops): %d",
                    selectedLines.size(), initialTotalRouteCount,
                    finalTotalRouteCount, outcome.getLoopRoutesSkipped());
                String unchanged = outcome.unchangedReport();
                if (!unchanged.isEmpty()) {
                    summaryMessage += "\n\n" + unchanged;
                }
                JOptionPane.showMessageDialog(this, summaryMessage, "Operation Summary", JOptionPane.INFORMATION_MESSAGE);

                linesTableModel.refresh();
                // The route table is emptied because its rows may point to routes that were
                // replaced by the cut.
                routesTableModel.setRoutes(new ArrayList<>());
                // The route-to-line map is rebuilt after the cut, because the cutter may have
                // created or dropped routes.
                transitManager.rebuildRouteToLineMap();

                if (networkPanel != null) {
                    networkPanel.onDataChanged();
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.getSelectionModel().clearSelection();
                    for (PtLine line : selectedLines) {
                        // The line is looked up again by id in the schedule, and it is skipped if
                        // the cut removed it, so that the map selection shows the routes as they
                        // are after the edit.
                        PtLine updatedLine = transitManager.getTransitSchedule().getPtLines().get(line.getId());
                        if (updatedLine != null) {
                            for (PtRoute route : updatedLine.getRoutes().values()) {
                                networkPanel.getSelectionModel().addTransitRouteToSelection(route, updatedLine);
                            }
                        }
                    }
                    networkPanel.repaint();
                }
            }
        }

        private void duplicateLineAction(ActionEvent e) {
            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            List<PtLine> linesToDuplicate = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                linesToDuplicate.add(linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow)));
            }

            // The line ids are recorded before and after the duplication, and the difference
            // between the two sets gives the new ids to record for undo. The undo record is made
            // after the change because this is an addition.
            Set<Id<PtLine>> before = new HashSet<>(transitManager.getTransitSchedule().getPtLines().keySet());
            for (PtLine line : linesToDuplicate) {
                transitManager.duplicateTransitLine(line.getId());
            }
            Set<Id<PtLine>> after = new HashSet<>(transitManager.getTransitSchedule().getPtLines().keySet());
            after.removeAll(before);
            getURM().recordTransitLinesAddition(new ArrayList<>(after), transitManager);
            markUnsavedChange();

            linesTableModel.refresh();
            // The count reported is the number of lines requested, not the number of new ids
            // actually found.
            JOptionPane.showMessageDialog(this, linesToDuplicate.size() + " line(s) were duplicated.", "Duplication Complete", JOptionPane.INFORMATION_MESSAGE);
        }

        private void duplicateRouteAction(ActionEvent e) {
            int[] selectedRouteViewRows = routesForLineTable.getSelectedRows();
            if (selectedRouteViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The routes table only shows routes of the selected line, so duplication needs that
            // parent line.
            PtLine parentLine = getSelectedLine();
            if (parentLine == null) {
                JOptionPane.showMessageDialog(this, "A parent line must be selected to duplicate routes.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            List<PtRoute> routesToDuplicate = new ArrayList<>();
            for (int viewRow : selectedRouteViewRows) {
                routesToDuplicate.add(routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow)));
            }

            // This uses the same before and after difference as for lines, but over the parent
            // line's route ids, with one undo entry for each new route.
            Set<Id<PtRoute>> before = new HashSet<>(parentLine.getRoutes().keySet());
            for (PtRoute route : routesToDuplicate) {
                transitManager.duplicateTransitRoute(parentLine.getId(), route.getId());
            }
            Set<Id<PtRoute>> after = new HashSet<>(parentLine.getRoutes().keySet());
            after.removeAll(before);
            for (Id<PtRoute> rId : after) {
                getURM().recordTransitRouteAddition(parentLine.getId(), rId, transitManager);
            }
            markUnsavedChange();

            updateRoutesForSelectedLine();
            linesTableModel.refresh();
            JOptionPane.showMessageDialog(this, routesToDuplicate.size() + " route(s) were duplicated within line '" + parentLine.getId() + "'.", "Duplication Complete", JOptionPane.INFORMATION_MESSAGE);
        }

        private void cutRouteAction(ActionEvent e) {
            int[] selectedRouteViewRows = routesForLineTable.getSelectedRows();
            if (selectedRouteViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes to modify.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            PtLine parentLine = getSelectedLine();
            // Unlike duplicateRouteAction, this returns with no message when no parent line is
            // selected.
            if (parentLine == null) return;

            List<PtRoute> selectedRoutes = new ArrayList<>();
            for (int viewRow : selectedRouteViewRows) {
                selectedRoutes.add(routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow)));
            }

            // 1. Collect all unique stops and segments ONLY from the selected routes
            Set<PtStopFacility> uniqueStops = new LinkedHashSet<>();
            Set<TransitStopRemovalDialog.SegmentWrapper> uniqueSegments = new LinkedHashSet<>();
            for (PtRoute route : selectedRoutes) {
                List<PtRouteStop> stops = route.getPtRouteStops();
                for (int i = 0; i < stops.size(); i++) {
                    PtStopFacility currentStop = stops.get(i).getPtStopFacility();
                    uniqueStops.add(currentStop);
                    if (i < stops.size() - 1) {
                        PtStopFacility nextStop = stops.get(i + 1).getPtStopFacility();
                        uniqueSegments.add(new TransitStopRemovalDialog.SegmentWrapper(currentStop, nextStop));
                    }
                }
            }

            if (uniqueStops.isEmpty()) {
                JOptionPane.showMessageDialog(this, "The selected route(s) have no stops to modify.", "No Stops", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // 2. Open the advanced dialog
            List<TransitStopRemovalDialog.SegmentWrapper> sortedSegments = new ArrayList<>(uniqueSegments);
            sortedSegments.sort(Comparator.comparing(s -> s.displayName));
            TransitStopRemovalDialog dialog = new TransitStopRemovalDialog(EditorDialogTransit.this, new ArrayList<>(uniqueStops), sortedSegments);
            dialog.setVisible(true);

            // 3. If user accepts, perform the action on the selected routes and parent line
            if (dialog.isOkPressed()) {
                // Only the parent line is snapshotted for undo, because only the selected routes
                // of that one line are changed.
                getURM().recordTransitLinesStateBeforeEdit(Collections.singletonList(parentLine), transitManager);
                markUnsavedChange();

                TransitStopRemovalDialog.CutMode mode = dialog.getSelectedMode();
                int initialRouteCount = parentLine.getRoutes().size();
                TransitRouteCutter.CutOutcome outcome = new TransitRouteCutter.CutOutcome();

                if (mode == TransitStopRemovalDialog.CutMode.REMOVE_STOPS) {
                    Set<Id<PtStopFacility>> stopsToRemove = dialog.getSelectedStopIds();
                    if (stopsToRemove.isEmpty()) {
                        return; // User didn't select any stops.
                    }
                    // The routes selected in the table are passed directly, not the whole line, so
                    // routes that were not selected are not touched.
                    outcome.add(TransitRouteCutter.removeStopsFromRoutes(
                        transitManager, network, parentLine, selectedRoutes, stopsToRemove));
                } else if (mode == TransitStopRemovalDialog.CutMode.INTERRUPT_SERVICE) {
                    List<TransitStopRemovalDialog.SegmentWrapper> segments = dialog.getSelectedSegments();
                    if (segments.isEmpty()) {
                        JOptionPane.showMessageDialog(this, "No service segments were selected for interruption.", "No Selection", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    for (TransitStopRemovalDialog.SegmentWrapper segment : segments) {
                        // Every segment works on the same list of routes selected before the cut;
                        // routes created by an earlier segment are not in that list.
                        outcome.add(TransitRouteCutter.interruptRoutesAt(
                            transitManager, network, parentLine, selectedRoutes,
                            segment.from.getId(), segment.to.getId()));
                    }
                }

                // 4. Report results and refresh UI
                int finalRouteCount = parentLine.getRoutes().size();
                String summaryMessage = String.format(
                    "Operation completed on %d route(s) from line '%s'.\n\n" +
                    "Initial routes on line: %d\n" +
                    "Final routes on line: %d\n" +
                    "Routes skipped (loops): %d",
                    selectedRoutes.size(), parentLine.getId(),
                    initialRouteCount, finalRouteCount, outcome.getLoopRoutesSkipped());
                String unchanged = outcome.unchangedReport();
                if (!unchanged.isEmpty()) {
                    summaryMessage += "\n\n" + unchanged;
                }
                JOptionPane.showMessageDialog(this, summaryMessage, "Operation Summary", JOptionPane.INFORMATION_MESSAGE);

                linesTableModel.refresh();
                updateRoutesForSelectedLine();
                transitManager.rebuildRouteToLineMap();

                if (networkPanel != null) {
                    networkPanel.onDataChanged();
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.getSelectionModel().clearSelection();
                    PtLine updatedLine = transitManager.getTransitSchedule().getPtLines().get(parentLine.getId());
                    if (updatedLine != null) {
                        for (PtRoute route : updatedLine.getRoutes().values()) {
                            networkPanel.getSelectionModel().addTransitRouteToSelection(route, updatedLine);
                        }
                    }
                    networkPanel.repaint();
                }
            }
        }

        private Network network;
        private JTable allStopsTable;
        private AllStopsTableModel allStopsTableModel;
        private TableRowSorter<AllStopsTableModel> stopsSorter;
        private List<JTextField> stopColumnFilters;

        private JPanel createAllStopsPanel() {
            JPanel allStopsPanel = new JPanel(new BorderLayout(5, 5));
            allStopsTableModel = new AllStopsTableModel(this, transitManager);
            allStopsTable = new JTable(allStopsTableModel);
            // Auto-resize is turned off so that column widths stay fixed and the filter fields
            // placed above the columns can be matched to them.
            allStopsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            allStopsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            allStopsTable.setCellSelectionEnabled(true);
            MStudioTableUtils.applyPinHeaderRenderer(allStopsTable, 0, "Pinned");
            MStudioTableUtils.applySelectionRenderers(allStopsTable);
            MStudioTableUtils.setupSelectionClearOnEscape(allStopsTable);
            MStudioTableUtils.setupImmediateCheckboxEdit(allStopsTable);
            addRightClickContextMenu(allStopsTable, "stop", null);
            // Only the first BASE_COLUMN_NAMES.length columns get the format menu.
            MStudioTableUtils.setupColumnFormatMenu(allStopsTable, AllStopsTableModel.BASE_COLUMN_NAMES.length);

            stopsSorter = new TableRowSorter<>(allStopsTableModel);
            // After the sorter is installed, view rows and model rows differ, so every lookup has
            // to go through convertRowIndexToModel.
            allStopsTable.setRowSorter(stopsSorter);

            // This first scroll pane is replaced in BorderLayout.CENTER by the one added further
            // down, which also carries the filter header.
            allStopsPanel.add(new JScrollPane(allStopsTable), BorderLayout.CENTER);

            JPanel columnFilterPanel = new JPanel();
            columnFilterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
            columnFilterPanel.setLayout(new BoxLayout(columnFilterPanel, BoxLayout.X_AXIS));            
            stopColumnFilters = new ArrayList<>();
            
            // Every kind of edit in any filter field rebuilds one combined row filter across all
            // columns.
            DocumentListener listener = new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { updateStopsCombinedFilter(); }
                @Override public void removeUpdate(DocumentEvent e) { updateStopsCombinedFilter(); }
                @Override public void changedUpdate(DocumentEvent e) { updateStopsCombinedFilter(); }
            };

            // The filter fields are built from the model's current columns, one field for each
            // column.
            rebuildFilterPanel(columnFilterPanel, allStopsTable, allStopsTableModel, stopColumnFilters, listener);

            JScrollPane scrollPane = new JScrollPane(allStopsTable);
            scrollPane.setBorder(null);
            MStudioTableUtils.installFilterHeader(scrollPane, allStopsTable, columnFilterPanel, stopColumnFilters);
            allStopsPanel.add(scrollPane, BorderLayout.CENTER);
            
            allStopsTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                // A change to the column margins or widths resizes the filter fields so they stay
                // lined up with their columns.
                @Override public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(allStopsTable, stopColumnFilters); }
                @Override public void columnAdded(TableColumnModelEvent e) {}
                @Override public void columnRemoved(TableColumnModelEvent e) {}
                @Override public void columnMoved(TableColumnModelEvent e) {}
                @Override public void columnSelectionChanged(ListSelectionEvent e) {}
            });
            stopsSorter.addRowSorterListener(e -> {
                if (e.getType() == RowSorterEvent.Type.SORTED && allStopsTable.getRowCount() > 0) {
                    // The width sync is deferred until the sort has finished laying out the table,
                    // and it is skipped when the table is empty.
                    SwingUtilities.invokeLater(() -> syncFilterWidths(allStopsTable, stopColumnFilters));
                }
            });

            allStopsTableModel.addTableModelListener(e -> {
            	// An UPDATE on HEADER_ROW means the column structure changed, for example an
            	// attribute column was added, so the filter fields are rebuilt and then resized.
            	// This runs later on the event thread.
            	if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    SwingUtilities.invokeLater(() -> {
                        rebuildFilterPanel(columnFilterPanel, allStopsTable, allStopsTableModel, stopColumnFilters, listener);
                        syncFilterWidths(allStopsTable, stopColumnFilters);
                    });
                }
            });

            JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(0);
            JButton addStopButton = new ButtonUtils().createActionButtonWithIcon("Add Stop", "add.png", 24);
            addStopButton.addActionListener(this::addStopAction);
            JButton removeStopButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected Stop(s)", "delete.png", 24);
            removeStopButton.addActionListener(this::removeSelectedStopsAction);
            JButton addAttributeButton = new ButtonUtils().createActionButtonWithIcon("Add/Edit Attribute", "add_attribute.png", 24);
            addAttributeButton.addActionListener(this::addStopAttributeAction);
            JButton removeAttributeButton = new ButtonUtils().createActionButtonWithIcon("Remove Attribute", "remove_attribute.png", 24);
            removeAttributeButton.addActionListener(this::removeStopAttributeAction);
            JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.png", 24);
            showOnMapButton.addActionListener(e -> showStopsOnMap());
            JButton selectPinnedButtonStops = MStudioTableUtils.createSelectPinnedButton();
            MStudioTableUtils.bindSelectPinnedButton(selectPinnedButtonStops, allStopsTable);
            JButton showSchematicBtnStops = new ButtonUtils().createActionButtonWithIcon("Show Schematic View", "schematic.png", 24);
            showSchematicBtnStops.addActionListener(this::showStopSchematicAction);
            JButton cleanStopsButton = new ButtonUtils().createActionButtonWithIcon("Clean Stops...", "clean.svg", 24);
            cleanStopsButton.addActionListener(this::cleanStopsAction);
            JButton showTransfersButton = new ButtonUtils().createActionButtonWithIcon("Show Minimum Transfer Times", "transfers.svg", 24);
            showTransfersButton.addActionListener(this::showTransferTimesAction);
            JButton analyzeConnectionsBtn = new ButtonUtils().createActionButtonWithIcon("Analyze Transfer Waiting Times", "matrix.png", 24);
            analyzeConnectionsBtn.addActionListener(this::showConnectionAnalysisAction);
            JButton showAttachedLinesRoutesBtn = new ButtonUtils().createActionButtonWithIcon("Show transit lines and routes attached to the selected stop(s)", "add_route.svg", 24);
            showAttachedLinesRoutesBtn.addActionListener(this::showAttachedLinesAndRoutesAction);
            JButton demandBtnStops = new ButtonUtils().createActionButtonWithIcon("Show in Transit Demand Analysis", "transit_demand.svg", 24);
            // The argument 3 picks the view inside openDemandAnalysis; its meaning is set there.
            demandBtnStops.addActionListener(e -> openDemandAnalysis(3));
            buttonPanel.add(addStopButton);
            buttonPanel.add(removeStopButton);
            buttonPanel.add(addAttributeButton);
            buttonPanel.add(removeAttributeButton);
            buttonPanel.add(MStudioTableUtils.createFieldCalculatorButton(allStopsTable));
            buttonPanel.add(showOnMapButton);
            buttonPanel.add(selectPinnedButtonStops);
            buttonPanel.add(showSchematicBtnStops);
            buttonPanel.add(cleanStopsButton);
            buttonPanel.add(showTransfersButton);
            buttonPanel.add(analyzeConnectionsBtn);
            buttonPanel.add(showAttachedLinesRoutesBtn);
            buttonPanel.add(demandBtnStops);
            allStopsPanel.add(buttonPanel, BorderLayout.SOUTH);
            return allStopsPanel;
        }

    }




}
