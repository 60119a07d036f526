package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.MStudioIdInput;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.locationtech.jts.geom.Envelope;

public class EditorDialogTransit extends JFrame implements QuavaRioGuiApp.DataChangeListener {
    private final QuavaRioPanel networkPanel;
    boolean hasUnsavedChanges = false;

    public class LayerTab extends JPanel {
        private TransitManager transitManager;
        private Network network;
        private AllStopsTableModel allStopsTableModel;
        private JTable linesTable;
        private TransitLinesTableModel linesTableModel;
        private JTable routesForLineTable;
        private RoutesForLineTableModel routesTableModel;

        private void removeLineAction(ActionEvent e) {
            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            List<PtLine> linesToDelete = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                linesToDelete.add(linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow)));
            }
            // The line objects are resolved before the modal confirm dialog opens, so the deletion
            // set does not depend on selection or sorting changes made while it is shown.
            int choice = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete " + linesToDelete.size() + " line(s) and all their routes?", "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice == JOptionPane.YES_OPTION) {
                // The undo record is taken before removeTransitLineAndAssociatedData runs, so it
                // still captures the lines with their routes intact; reversing these two steps
                // would record already-emptied lines.
                getURM().recordDeletion(null, null, null, null, null, linesToDelete, null, null, null, null);
                markUnsavedChange();
                for (PtLine line : linesToDelete) {
                    transitManager.removeTransitLineAndAssociatedData(line.getId());
                }
                linesTableModel.refresh();
                if (networkPanel != null) {
                    // The selection is cleared because it may still point at routes or stops of
                    // the deleted lines.
                    networkPanel.getSelectionModel().clearSelection();
                    networkPanel.onDataChanged();
                    // Both painter caches are dropped because removing a line also removes its
                    // routes and associated data, and cached geometry would keep drawing them
                    // until invalidated.
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.repaint();
                }
            }
        }

        private void addRouteAction(ActionEvent e) {
            PtLine selectedLine = getSelectedLine();
            if (selectedLine == null) {
                JOptionPane.showMessageDialog(this, "Please select a single line from the table above to add a route to.", "Select Line", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (networkPanel == null) {
                JOptionPane.showMessageDialog(this, "Route editor panel not available to create a new route path.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Routes are drawn interactively in the network panel; only explain how.
            JOptionPane.showMessageDialog(this, "Change to 'Add Transit Stop' or 'Add Transit Route' interaction mode.\n1. 'Add Transit Stop': Click on existing links to add stops.\n2. 'Add Transit Route': Click on stops and links to define the route path.\n3. Click 'Finalize Route' when done.", "Create New Route", JOptionPane.INFORMATION_MESSAGE);
        }

        private void removeRouteAction(ActionEvent e) {
            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            List<PtRoute> routesToDelete = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                routesToDelete.add(routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow)));
            }
            // The line row is captured before the confirm dialog and the refresh, because
            // linesTableModel.refresh() loses the selection and it is restored below by view
            // index.
            int selectedLineViewRow = linesTable.getSelectedRow();
            int choice = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete " + routesToDelete.size() + " route(s)?", "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice == JOptionPane.YES_OPTION) {
                // A set is used so that several selected routes of one line record that line's
                // state only once.
                Set<PtLine> parentLines = new HashSet<>();
                for (PtRoute route : routesToDelete) {
                    parentLines.add(transitManager.findParentLine(route.getId()));
                }
                // The whole parent lines are snapshotted, not just the routes, so undo can restore
                // each line to its exact pre-edit state; this must happen before any
                // removeTransitRoute call.
                getURM().recordTransitLinesStateBeforeEdit(new ArrayList<>(parentLines), transitManager);
                markUnsavedChange();
                // Removal continues after a failure so the remaining routes are still deleted; the
                // user gets one combined error message afterwards.
                boolean success = true;
                for (PtRoute route : routesToDelete) {
                    if (!transitManager.removeTransitRoute(route.getId())) {
                        success = false;
                    }
                }
                if (!success) {
                    JOptionPane.showMessageDialog(this, "Failed to remove one or more routes.", "Error", JOptionPane.ERROR_MESSAGE);
                }
                linesTableModel.refresh();
                if (networkPanel != null) {
                    networkPanel.onDataChanged();
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.repaint();
                }
                // Restore the line selection lost by the table refresh.
                if (selectedLineViewRow >= 0 && selectedLineViewRow < linesTable.getRowCount()) {
                    linesTable.setRowSelectionInterval(selectedLineViewRow, selectedLineViewRow);
                }
            }
        }

        private void editRouteScheduleAction(ActionEvent e) {
            PtRoute selectedRoute = getSelectedRoute();
            if (selectedRoute == null) {
                JOptionPane.showMessageDialog(this, "Please select a single route to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The line row is taken before the schedule dialog opens because the dialog's changes
            // followed by refresh() clear the selection.
            int selectedLineViewRow = linesTable.getSelectedRow();
            EditorDialogSchedule dialog = new EditorDialogSchedule(EditorDialogTransit.this, selectedRoute, transitManager, network, networkPanel);
            // The code after this line reads the dialog's result, so it relies on
            // EditorDialogSchedule blocking until it is closed.
            dialog.setVisible(true);
            if (dialog.wasModifiedAndSaved()) {
                // The flag is set directly, without markUnsavedChange(), because the schedule
                // dialog has already applied and saved its changes.
                hasUnsavedChanges = true;
                linesTableModel.refresh();
                if (selectedLineViewRow >= 0 && selectedLineViewRow < linesTable.getRowCount()) {
                    linesTable.setRowSelectionInterval(selectedLineViewRow, selectedLineViewRow);
                }
            }
        }

        private void addStopAction(ActionEvent e) {
            JTextField nodeIdField = new JTextField();
            JTextField stopIdField = new JTextField("");
            MStudioIdInput.restrictToValidId(nodeIdField);
            MStudioIdInput.restrictToValidId(stopIdField);
            // Suggest a stop facility id whenever the node id changes.
            nodeIdField.getDocument().addDocumentListener(new DocumentListener() {
                private void update() {
                    String nodeText = nodeIdField.getText().trim();
                    if (!nodeText.isEmpty()) {
                        // The suggestion overwrites whatever the user typed in the stop id field
                        // each time the node id changes, so the stop id should be edited after the
                        // node id.
                        String suggestion = transitManager.suggestNextStopFacilityId(nodeText);
                        stopIdField.setText(suggestion);
                    } else {
                        stopIdField.setText("");
                    }
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    update();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    update();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    update();
                }
            });
            JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
            panel.add(new JLabel("Node ID to place stop at:"));
            panel.add(nodeIdField);
            panel.add(new JLabel("New Stop Facility ID:"));
            panel.add(stopIdField);
            int result = JOptionPane.showConfirmDialog(this, panel, "Add New Stop Facility", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                try {
                    String nodeIdStr = nodeIdField.getText().trim();
                    String stopIdStr = stopIdField.getText().trim();
                    if (nodeIdStr.isEmpty()) {
                        JOptionPane.showMessageDialog(this, "Node ID cannot be empty.", "Input Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    if (stopIdStr.isEmpty()) {
                        // A blank stop id falls back to the same suggestion the listener would
                        // have produced, so a stop is never created with an empty id.
                        stopIdStr = transitManager.suggestNextStopFacilityId(nodeIdStr);
                    }
                    if (refusesWithoutANetwork("Placing a stop on a node")) {
                        return;
                    }
                    Node node = scheduleNetwork().getNodes().get(Id.createIdForNode(nodeIdStr));
                    if (node != null) {
                        // The change is marked before the add, so a failed add (null result) still
                        // leaves the editor flagged as modified.
                        markUnsavedChange();
                        PtStopFacility newStop = transitManager.addTransitStopFacility(node, stopIdStr, null);
                        if (newStop != null) {
                            // The addition is recorded only after it has succeeded, so a rejected
                            // duplicate id leaves no undo entry.
                            getURM().recordTransitStopAddition(newStop, transitManager);
                            // The new stop is added to the spatial index as a zero-size envelope
                            // at its coordinate; without this it would not be found by spatial
                            // lookups until the index is rebuilt. No index is kept when
                            // getStopSpatialIndex() returns null.
                            if (transitManager.getStopSpatialIndex() != null) {
                                MStudioCoord c = newStop.getCoord();
                                Envelope stopEnvelope = new Envelope(c.getX(), c.getX(), c.getY(), c.getY());
                                transitManager.getStopSpatialIndex().insert(stopEnvelope, newStop.getId());
                            }
                            if (networkPanel != null) {
                                if (networkPanel.getAppReference() != null) {
                                    networkPanel.getAppReference().rebuildLayerControls();
                                }
                                networkPanel.repaint();
                            }
                            allStopsTableModel.refresh();
                        } else {
                            JOptionPane.showMessageDialog(this, "Failed to add stop. An existing stop may have the same ID.", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    } else {
                        JOptionPane.showMessageDialog(this, "Node with ID '" + nodeIdStr + "' not found in the network.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, "An error occurred: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        private void cleanStopsAction(ActionEvent e) {
            String[] options = {"Remove unused stops", "Remove stops with invalid link", "Clean orphaned transfer times (From & To)"};
            String selectedValue = (String) JOptionPane.showInputDialog(this, "Choose a clean-up action for stop facilities:", "Clean Stop Facilities", JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            if (selectedValue == null) {
                return;
            }
            // The chosen label is mapped back to its index so the branches below depend on the
            // position in options, not on the label text; reordering options changes which action
            // runs.
            int choice = -1;
            for (int i = 0; i < options.length; i++) {
                if (options[i].equals(selectedValue)) {
                    choice = i;
                    break;
                }
            }
            Set<Id<PtStopFacility>> stopsToRemove = new HashSet<>();
            String confirmationMessage = "";
            if (choice == 0) {
                // Stops referenced by no route stop of any line are unused.
                Set<Id<PtStopFacility>> usedStopIds = new HashSet<>();
                for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
                    for (PtRoute route : line.getRoutes().values()) {
                        for (PtRouteStop stop : route.getPtRouteStops()) {
                            usedStopIds.add(stop.getPtStopFacility().getId());
                        }
                    }
                }
                for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
                    if (!usedStopIds.contains(stop.getId())) {
                        stopsToRemove.add(stop.getId());
                    }
                }
                confirmationMessage = "This will permanently remove " + stopsToRemove.size() + " stop facilities that are not part of any transit route. Are you sure?";
            } else if (choice == 1) {
                if (refusesWithoutANetwork("Removing stops with invalid link references")) {
                    return;
                }
                stopsToRemove.addAll(stopsWithInvalidLinkReferences());
                confirmationMessage = "This will permanently remove " + stopsToRemove.size() + " stop facilities that reference a non-existent network link. This may affect routes using these stops. Are you sure?";
            } else if (choice == 2) {
                // This option reports its result and returns at once, skipping the shared empty
                // check and confirmation below.
                int[] removed = cleanOrphanedTransferTimes();
                JOptionPane.showMessageDialog(this, "Clean-up Complete. Removed orphaned transfer times:\n\n- Invalid 'From' Stops removed: " + removed[0] + "\n- Invalid 'To' Stops removed: " + removed[1], "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (stopsToRemove.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No stops found matching the selected criteria.", "Nothing to Clean", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            int confirmDelete = JOptionPane.showConfirmDialog(this, confirmationMessage, "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirmDelete == JOptionPane.YES_OPTION) {
                applyStopFacilityDeletion(stopsToRemove);
                JOptionPane.showMessageDialog(this, stopsToRemove.size() + " stops were removed.", "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        public void applyStopFacilityDeletion(Set<Id<PtStopFacility>> stopsToRemove) {
            // A null or empty set does nothing: no undo entry is recorded and nothing is marked
            // unsaved.
            if (stopsToRemove != null && !stopsToRemove.isEmpty()) {
                // Facilities are looked up and recorded for undo before
                // removeStopsFromScheduleFast deletes them, because afterwards the lookup would
                // return null. Ids with no facility are dropped by the filter.
                getURM().recordDeletion(null, null, null, stopsToRemove.stream().map(id -> transitManager.getTransitSchedule().getFacilities().get(id)).filter(Objects::nonNull).collect(Collectors.toList()), null, null, null, null, null, null);
                markUnsavedChange();
                transitManager.removeStopsFromScheduleFast(stopsToRemove);
                for (Id<PtStopFacility> stopId : stopsToRemove) {
                    // Transfer-time entries keyed by a removed stop are deleted here, because they
                    // would otherwise stay behind as orphans.
                    transitManager.getTransitSchedule().getMinimumTransferTimes().remove(stopId);
                }
                allStopsTableModel.refresh();
                linesTableModel.refresh();
                updateRoutesForSelectedLine();
                if (networkPanel != null) {
                    if (networkPanel.getAppReference() != null) {
                        networkPanel.getAppReference().rebuildLayerControls();
                    }
                    networkPanel.onDataChanged();
                }
            }
        }

        private void cleanLinesAction(ActionEvent e) {
            int[] selectedViewLines = linesTable.getSelectedRows();
            if (selectedViewLines.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines to clean.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (refusesWithoutANetwork("Cleaning routes with missing network links")) return;
            Network scheduleNetwork = scheduleNetwork();
            // A map from route to line keeps each invalid route once and remembers its line, so
            // the undo snapshot can cover exactly the affected lines.
            Map<PtRoute, PtLine> invalidRoutesMap = new HashMap<>();
            for (int viewRow : selectedViewLines) {
                PtLine line = linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow));
                for (PtRoute route : line.getRoutes().values()) {
                    for (PtRouteStop rStop : route.getPtRouteStops()) {
                        PtStopFacility facility = rStop.getPtStopFacility();
                        // A route counts as invalid if any of its stops has no link id or a link
                        // id missing from the network; the first such stop is enough, hence the
                        // break.
                        if (facility.getLinkId() == null || scheduleNetwork.getLinks().get(facility.getLinkId()) == null) {
                            invalidRoutesMap.put(route, line);
                            break;
                        }
                    }
                }
            }
            if (invalidRoutesMap.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No routes with invalid stops were found across the selected lines.", "Nothing to Clean", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            int confirm = JOptionPane.showConfirmDialog(this, "Found " + invalidRoutesMap.size() + " route(s) across the selected lines that contain stops with missing network links.\n\nAre you sure you want to remove all of them?", "Confirm Clean Selected Lines", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm == JOptionPane.YES_OPTION) {
                // Duplicate lines are removed via the set, so each line is snapshotted once before
                // any of its routes are removed.
                List<PtLine> affectedLines = new ArrayList<>(new HashSet<>(invalidRoutesMap.values()));
                getURM().recordTransitLinesStateBeforeEdit(affectedLines, transitManager);
                markUnsavedChange();
                for (PtRoute route : invalidRoutesMap.keySet()) {
                    transitManager.removeTransitRoute(route.getId());
                }
                linesTableModel.refresh();
                updateRoutesForSelectedLine();
                if (networkPanel != null) {
                    networkPanel.getSelectionModel().clearSelection();
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.repaint();
                }
                JOptionPane.showMessageDialog(this, invalidRoutesMap.size() + " invalid routes were removed.", "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        private void cleanRoutesAction(ActionEvent e) {
            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes to clean.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (refusesWithoutANetwork("Cleaning routes with missing network links")) return;
            Network scheduleNetwork = scheduleNetwork();
            List<PtRoute> invalidSelectedRoutes = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                PtRoute route = routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow));
                for (PtRouteStop rStop : route.getPtRouteStops()) {
                    PtStopFacility facility = rStop.getPtStopFacility();
                    if (facility.getLinkId() == null || scheduleNetwork.getLinks().get(facility.getLinkId()) == null) {
                        invalidSelectedRoutes.add(route);
                        break;
                    }
                }
            }
            if (invalidSelectedRoutes.isEmpty()) {
                JOptionPane.showMessageDialog(this, "None of the selected routes have stops with missing network links.", "Nothing to Clean", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            int confirm = JOptionPane.showConfirmDialog(this, "Found " + invalidSelectedRoutes.size() + " selected route(s) that contain stops with missing network links.\n\nAre you sure you want to remove them?", "Confirm Clean Selected Routes", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm == JOptionPane.YES_OPTION) {
                Set<PtLine> affectedLines = new HashSet<>();
                for (PtRoute route : invalidSelectedRoutes) {
                    // Parent lines are looked up before removal, since findParentLine by route id
                    // may no longer find a route that has already been deleted.
                    affectedLines.add(transitManager.findParentLine(route.getId()));
                }
                getURM().recordTransitLinesStateBeforeEdit(new ArrayList<>(affectedLines), transitManager);
                markUnsavedChange();
                for (PtRoute route : invalidSelectedRoutes) {
                    transitManager.removeTransitRoute(route.getId());
                }
                linesTableModel.refresh();
                updateRoutesForSelectedLine();
                if (networkPanel != null) {
                    networkPanel.getSelectionModel().clearSelection();
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.repaint();
                }
                JOptionPane.showMessageDialog(this, invalidSelectedRoutes.size() + " invalid routes were removed.", "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        private void showCleanMenu(JButton button, Consumer<ActionEvent> removeInvalidStopRoutes, Consumer<ActionEvent> verifyNetworkRoutes) {
            JPopupMenu menu = new JPopupMenu();
            JMenuItem invalidStops = new JMenuItem("Remove routes with invalid stops");
            invalidStops.setToolTipText("Deletes routes that have a stop on a link that does not exist in the network.");
            invalidStops.addActionListener(removeInvalidStopRoutes::accept);
            JMenuItem verify = new JMenuItem("Clean/Verify network routes...");
            verify.setToolTipText("Checks that every link of the network route exists and is reachable from the previous one, and that the stops lie on the route; offers to ignore, delete or repair each route.");
            verify.addActionListener(verifyNetworkRoutes::accept);
            menu.add(invalidStops);
            menu.add(verify);
            // The menu opens directly below the button, aligned with its left edge.
            menu.show(button, 0, button.getHeight());
        }

        private void verifyNetworkRoutesOfSelectedLines(ActionEvent e) {
            int[] selectedViewLines = linesTable.getSelectedRows();
            if (selectedViewLines.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines to verify.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            List<PtRoute> routes = new ArrayList<>();
            for (int viewRow : selectedViewLines) {
                PtLine line = linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow));
                // Null lines are skipped. All routes of each selected line go into one
                // verification batch.
                if (line != null) routes.addAll(line.getRoutes().values());
            }
            verifyNetworkRoutes(routes);
        }

        private void verifyNetworkRoutesOfSelectedRoutes(ActionEvent e) {
            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes to verify.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            List<PtRoute> routes = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                PtRoute route = routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow));
                if (route != null) routes.add(route);
            }
            verifyNetworkRoutes(routes);
        }
    }
}
