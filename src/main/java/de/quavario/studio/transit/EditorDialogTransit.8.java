package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.DialogNewAttribute;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.locationtech.jts.geom.Envelope;

public class EditorDialogTransit extends JFrame implements QuavaRioGuiApp.DataChangeListener {

    private final JFrame parentFrame;
    private final QuavaRioPanel networkPanel;

    static final Map<String, Class<?>> stopAttributeColumnClasses = new HashMap<>();

    /* ========================================================================================== */
    /* == MAIN TAB PANEL                                                                      == */
    /* ========================================================================================== */
    public class LayerTab extends JPanel
    {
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

        /** Manual network-route verification: opens the check dialog for the routes with issues
         *  and registers it with the app. Returns the dialog, or null when no network is assigned
         *  or everything is consistent. */
        public TransitNetworkRouteCheckDialog verifyNetworkRoutes(List<PtRoute> routes) {
            // Stops here with null when no network is assigned, before any route is checked.
            if (refusesWithoutANetwork("Verifying network routes")) {
                return null;
            }
            List<TransitNetworkRouteCheck.RouteReport> reports = checkNetworkRoutes(routes);
            String networkName = networkNameOfSchedule();
            // No dialog is opened when every route is consistent; the user only sees a
            // confirmation message and null is returned.
            if (reports.isEmpty()) {
                JOptionPane.showMessageDialog(this, "All " + routes.size() + " checked route(s) are consistent with network '" + networkName + "':\n" +
                        "every link exists, is reachable from the previous one, and all stops lie on the route.",
                        "Network Routes OK",
                        JOptionPane.INFORMATION_MESSAGE);
                return null;
            }
            TransitNetworkRouteCheckDialog dialog = new TransitNetworkRouteCheckDialog(
                    SwingUtilities.getWindowAncestor(this),
                    transitManager.getDisplayName(),
                    networkName,
                    routes.size(),
                    reports,
                    this::applyNetworkRouteDecisions,
                    this::showCheckedRouteOnMap);
            // Registering the dialog with the app is skipped when the panel or its app reference
            // is absent; the dialog is still shown.
            if (networkPanel != null && networkPanel.getAppReference() != null) {
                networkPanel.getAppReference().setTransitRouteCheckWindow(dialog);
            }
            dialog.setVisible(true);
            return dialog;
        }

        /** Display name of the schedule's network ('' when none assigned). */
        private String networkNameOfSchedule() {
            Network net = scheduleNetwork();
            if (net == null) {
                // An empty name is returned only when no network is assigned; a network that no
                // layer holds gets the fallback text below.
                return "";
            }
            if (networkPanel != null) {
                NetworkLayer layer = networkPanel.networkLayerHolding(net);
                if (layer != null) {
                    return layer.getDisplayName();
                }
            }
            return "assigned network";
        }

        /** Checks the routes against the schedule's network and returns the reports with issues. */
        public List<TransitNetworkRouteCheck.RouteReport> checkNetworkRoutes(List<PtRoute> routes) {
            List<TransitNetworkRouteCheck.RouteReport> reports = new ArrayList<>();
            Network net = scheduleNetwork();
            if (net == null) {
                return reports;
            }
            for (PtRoute route : routes) {
                PtLine line = transitManager.findParentLine(route.getId());
                // Routes with no parent line cannot be checked and are left out of the reports
                // rather than reported as broken.
                if (line == null) {
                    continue;
                }
                TransitNetworkRouteCheck.RouteReport report = TransitNetworkRouteCheck.check(net, line, route);
                if (report.hasIssues()) {
                    reports.add(report);
                }
            }
            return reports;
        }

        /** Applies the dialog decisions as one undoable edit of all touched lines, then refreshes
         *  all views. Returns {repaired, deleted, stale}. */
        public int[] applyNetworkRouteDecisions(Map<TransitNetworkRouteCheck.RouteReport, TransitNetworkRouteCheckDialog.Decision> decisions) {
            // Validate first, before any edit or snapshot: routes whose line was changed or which
            // were deleted after the dialog was opened are counted as stale and skipped.
            Set<PtLine> affectedLines = new LinkedHashSet<>();
            Map<TransitNetworkRouteCheck.RouteReport, TransitNetworkRouteCheckDialog.Decision> valid = new LinkedHashMap<>();
            int skipped = 0;
            for (Map.Entry<TransitNetworkRouteCheck.RouteReport, TransitNetworkRouteCheckDialog.Decision> entry : decisions.entrySet()) {
                TransitNetworkRouteCheck.RouteReport r = entry.getKey();
                // IGNORE entries are dropped silently and are not counted as stale, so the third
                // result only counts routes that changed underneath the dialog.
                if (entry.getValue() == TransitNetworkRouteCheckDialog.Decision.IGNORE) {
                    continue;
                }
                PtLine line = transitManager.findParentLine(r.getRoute().getId());
                // A route counts as stale when its line no longer exists or the line now holds a
                // different route object under the same id; identity comparison catches routes
                // replaced after the dialog was opened, not just deleted ones.
                if (line == null || line.getRoutes().get(r.getRoute().getId()) != r.getRoute()) {
                    skipped++;
                    continue;
                }
                // A REPAIR request for a report without a repaired sequence is skipped without
                // being counted anywhere, so it adds neither to affectedLines nor to the undo
                // snapshot.
                if (entry.getValue() == TransitNetworkRouteCheckDialog.Decision.REPAIR && !r.isRepairable()) {
                    continue;
                }
                // LinkedHashSet keeps each line once, in first-seen order, so two routes of the
                // same line are snapshotted together as one line state.
                affectedLines.add(line);
                valid.put(r, entry.getValue());
            }
            // Returning before the snapshot keeps an all-ignored or all-stale decision set from
            // leaving an empty undo step or marking the project as changed.
            if (valid.isEmpty()) {
                return new int[] { 0, 0, skipped };
            }
            // one undo snapshot for everything that follows
            getURM().recordTransitLinesStateBeforeEdit(new ArrayList<>(affectedLines), transitManager);
            // Marked before any route is touched, so the project counts as changed even if every
            // remove or replace call below reports failure.
            markUnsavedChange();
            int repaired = 0;
            int deleted = 0;
            for (Map.Entry<TransitNetworkRouteCheck.RouteReport, TransitNetworkRouteCheckDialog.Decision> entry : valid.entrySet()) {
                TransitNetworkRouteCheck.RouteReport r = entry.getKey();
                if (entry.getValue() == TransitNetworkRouteCheckDialog.Decision.DELETE) {
                    // Deleted only counts routes the manager reports as removed; a failed removal
                    // still sits inside the undo snapshot taken above.
                    if (transitManager.removeTransitRoute(r.getRoute().getId())) {
                        deleted++;
                    }
                } else {
                    if (transitManager.replaceNetworkRoute(r.getRoute().getId(), r.getRepairedSequence()) != null) {
                        repaired++;
                    }
                }
            }
            // The lines table is refreshed before the routes view so the routes list is rebuilt
            // against the updated line data.
            linesTableModel.refresh();
            updateRoutesForSelectedLine();
            if (networkPanel != null) {
                // Clearing the map selection avoids keeping selected routes that were just deleted
                // or whose link sequence was replaced.
                networkPanel.getSelectionModel().clearSelection();
                if (networkPanel.getAppReference() != null) {
                    networkPanel.getAppReference().rebuildLayerControls();
                }
                networkPanel.onDataChanged();
            }
            return new int[] { repaired, deleted, skipped };
        }

        /** Map view action: selects the route's links (old or repaired sequence) and its stops on
         *  the network map and zooms to them. */
        private void showCheckedRouteOnMap(TransitNetworkRouteCheck.RouteReport report, boolean repaired) {
            Network net = scheduleNetwork();
            if (net == null || networkPanel == null) {
                return;
            }
            // The repaired flag picks which sequence is shown, so the user can compare the old
            // path with the proposed one on the same map.
            List<Id<Link>> sequence = repaired ? report.getRepairedSequence() : report.getOldSequence();
            networkPanel.getSelectionModel().clearSelection();
            Envelope envelope = new Envelope();
            for (Id<Link> id : sequence) {
                Link link = net.getLinks().get(id);
                // Link ids absent from the network are skipped, which is expected for the old
                // sequence of a broken route.
                if (link == null) {
                    continue;
                }
                networkPanel.getSelectionModel().addLinkToSelection(link);
                envelope.expandToInclude(link.getFromNode().getCoord().getX(), link.getFromNode().getCoord().getY());
                envelope.expandToInclude(link.getToNode().getCoord().getX(), link.getToNode().getCoord().getY());
            }
            for (PtRouteStop stop : report.getRoute().getPtRouteStops()) {
                PtStopFacility f = stop.getPtStopFacility();
                if (f == null) {
                    continue;
                }
                networkPanel.getSelectionModel().addStopFacilityToSelection(f);
                if (f.getCoord() != null) {
                    envelope.expandToInclude(f.getCoord().getX(), f.getCoord().getY());
                }
            }
            // An envelope that nothing expanded stays null; zooming is skipped in that case so the
            // view does not jump.
            if (!envelope.isNull()) {
                networkPanel.zoomToMatsimEnvelope(envelope);
            }
            networkPanel.getSelectionModel().notifyListener();
            networkPanel.repaint();
        }


        private void removeSelectedStopsAction(ActionEvent e) {
            int[] selectedViewRows = allStopsTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more stops to remove from the table.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }

            List<Id<PtStopFacility>> stopsToDeleteList = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                // View rows differ from model rows once the table is sorted or filtered, so every
                // selected index is converted before lookup.
                int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                stopsToDeleteList.add(this.allStopsTableModel.getStopAt(modelRow).getId());
            }

            int choice = JOptionPane.showConfirmDialog(this,
                    "Delete " + stopsToDeleteList.size() + " stop(s)?\n\n" +
                            "This will remove the stops from all route schedules but will NOT change the physical vehicle paths.\n" +
                            "Vehicles will pass through the old stop locations without stopping.",
                    "Confirm Fast Deletion",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);

            if (choice == JOptionPane.YES_OPTION) {
                // The set removes duplicate ids, and its size is what the completion message
                // reports.
                Set<Id<PtStopFacility>> stopsToDeleteSet = new HashSet<>(stopsToDeleteList);
                applyStopFacilityDeletion(stopsToDeleteSet);
                JOptionPane.showMessageDialog(this, stopsToDeleteSet.size() + " stops were removed from schedules.", "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        private void addStopAttributeAction(ActionEvent e) {
            List<String> existingKeys = this.allStopsTableModel.getAttributeColumnKeys();
            // typed attribute dialog for stops
            DialogNewAttribute.Result input = DialogNewAttribute.show(this, "Add/Edit Stop Attribute",
                    existingKeys, k -> existingKeys.contains(k)
                            ? EditorDialogTransit.stopAttributeColumnClasses.getOrDefault(k, String.class) : null,
                    true);
            if (input == null) {
                return;
            }
            String key = input.name();
            Object value = input.value();

            int[] selectedViewRows = allStopsTable.getSelectedRows();
            if (selectedViewRows.length > 0) {
                // --- LOGIC FOR SELECTED STOPS ---
                List<Object> affectedElements = new ArrayList<>();
                for (int viewRow : selectedViewRows) {
                    affectedElements.add(this.allStopsTableModel.getStopAt(allStopsTable.convertRowIndexToModel(viewRow)));
                }
                // The undo snapshot is taken before the column type and values change, so undo
                // restores the previous attribute values of exactly these stops.
                getURM().recordStateBeforeEdit(affectedElements);
                // The column class is registered only once the edit is confirmed, so a cancelled
                // bulk edit leaves the column types unchanged.
                stopAttributeColumnClasses.put(key, input.type().javaClass());
                markUnsavedChange();

                for (int viewRow : selectedViewRows) {
                    int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                    PtStopFacility stop = this.allStopsTableModel.getStopAt(modelRow);
                    if (stop != null) {
                        stop.getAttributes().putAttribute(key, value);
                    }
                }
            } else {
                // --- LOGIC FOR NO SELECTION (BULK OPERATION) ---
                int choice = JOptionPane.showConfirmDialog(this,
                        "No stops are selected. Apply this attribute to all " + transitManager.getTransitSchedule().getFacilities().size() + " stops?",
                        "Confirm Bulk Edit",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

                if (choice == JOptionPane.YES_OPTION) {
                    // The bulk path snapshots every facility because every facility is about to be
                    // written.
                    getURM().recordStateBeforeEdit(transitManager.getTransitSchedule().getFacilities().values());
                    stopAttributeColumnClasses.put(key, input.type().javaClass());
                    markUnsavedChange();
                    for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
                        stop.getAttributes().putAttribute(key, value);
                    }
                }
            }

            // Refresh the table to show the new column and updated values.
            allStopsTableModel.refresh();
            refreshStopsOnMap();
        }

        private void removeStopAttributeAction(ActionEvent e) {
            // --- ACTION REQUIRES A SELECTION ---
            if (allStopsTable.getSelectedRowCount() == 0) {
                JOptionPane.showMessageDialog(this,
                        "Please select one or more stops to remove an attribute from.",
                        "No Selection",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            List<String> attributeKeys = this.allStopsTableModel.getAttributeColumnKeys();
            if (attributeKeys.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "There are no custom attributes to remove.",
                        "No Attributes",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            JComboBox<String> keyComboBox = new JComboBox<>(attributeKeys.toArray(new String[0]));
            int result = JOptionPane.showConfirmDialog(this, keyComboBox,
                    "Select Attribute to Remove from Selected Stops",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

            if (result == JOptionPane.OK_OPTION) {
                // The snapshot covers all facilities even though only the selected stops are
                // edited; the change is marked before the key is read, so a null key still leaves
                // the project marked as changed.
                getURM().recordStateBeforeEdit(transitManager.getTransitSchedule().getFacilities().values());
                markUnsavedChange();
                
                String keyToRemove = (String) keyComboBox.getSelectedItem();
                // This return also skips the table and map refresh below, which is fine because
                // nothing was removed.
                if (keyToRemove == null) return;

                int[] selectedViewRows = allStopsTable.getSelectedRows();
                for (int viewRow : selectedViewRows) {
                    int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                    PtStopFacility stop = this.allStopsTableModel.getStopAt(modelRow);
                    if (stop != null) {
                        // Simply remove the element. If it doesn't exist, this does nothing.
                        stop.getAttributes().removeAttribute(keyToRemove);
                    }
                }
                allStopsTableModel.refresh();
                refreshStopsOnMap();
            }
        }

        private void showStopsOnMap() {
            int[] selectedViewRows = this.allStopsTable.getSelectedRows();
            if (selectedViewRows.length > 0) {
                for (int viewRow : selectedViewRows) {
                    int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                    PtStopFacility stop = allStopsTableModel.getStopAt(modelRow);
                    // Selected rows are added to the persistent checked set, so earlier checked
                    // stops stay included together with the new selection.
                    if (stop != null) checkedStopIds.add(stop.getId());
                }
                allStopsTable.repaint();
            }

            List<PtStopFacility> stopsToFocus = new ArrayList<>();
            networkPanel.getSelectionModel().clearSelection();

            for (Id<PtStopFacility> sId : checkedStopIds) {
                // Stops in the checked set that were deleted since being checked are skipped here
                // rather than removed from the set.
                PtStopFacility stop = this.transitManager.getTransitSchedule().getFacilities().get(sId);
                if (stop != null) {
                    stopsToFocus.add(stop);
                    networkPanel.getSelectionModel().addStopFacilityToSelection(stop);
                }
            }

            if (stopsToFocus.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please select at least one stop to show on the map.");
                return;
            }

            List<MStudioCoord> coordsToAnimate = new ArrayList<>();

            if (stopsToFocus.size() == 1) {
                // A single stop is centred instead of zoomed, because an envelope around one point
                // has no extent.
                networkPanel.centerOnCoord(stopsToFocus.get(0).getCoord());
                coordsToAnimate.add(stopsToFocus.get(0).getCoord());
            } else {
                Envelope envelope = new Envelope();
                for (PtStopFacility stop : stopsToFocus) {
                    if (stop.getCoord() != null) {
                        envelope.expandToInclude(stop.getCoord().getX(), stop.getCoord().getY());
                        coordsToAnimate.add(stop.getCoord());
                    }
                }
                if (!envelope.isNull()) {
                    // Several stops sharing one coordinate give a zero-sized envelope; widening it
                    // by 500 in map units on each side makes the zoom usable, e.g. a point at
                    // (1000, 2000) becomes 500..1500 by 1500..2500.
                    if (envelope.getWidth() == 0 && envelope.getHeight() == 0) {
                        envelope.expandBy(500);
                    }
                    networkPanel.zoomToMatsimEnvelope(envelope);
                }
            }

            // Listeners are notified only after the whole selection is built, so they receive a
            // single update.
            networkPanel.getSelectionModel().notifyListener();
            networkPanel.playPositionHighlight(coordsToAnimate);
            networkPanel.repaint();

            // The parent frame is brought forward so the map is visible over this editor window.
            if (parentFrame != null) {
                parentFrame.toFront();
                parentFrame.requestFocus();
            }
        }

        private void showRoutesOnMap() {
            int[] selectedViewRows = this.routesForLineTable.getSelectedRows();
            if (selectedViewRows.length > 0) {
                for (int viewRow : selectedViewRows) {
                    int modelRow = routesForLineTable.convertRowIndexToModel(viewRow);
                    PtRoute route = routesTableModel.getRouteAt(modelRow);
                    if (route != null) {
                        // ADD the ID when checked.
                        this.checkedRouteIds.add(route.getId());
                    }
                }
                // Repaint the whole table to show the updated full set of checkboxes.
                routesForLineTable.repaint();
            }

            List<PtRoute> routesToFocus = new ArrayList<>();
            networkPanel.getSelectionModel().clearSelection();

            for (Id<PtRoute> rId : this.checkedRouteIds) {
                PtLine line = transitManager.findParentLine(rId);
                // The containsKey check also drops routes that were deleted from their line after
                // being checked.
                if (line != null && line.getRoutes().containsKey(rId)) {
                    PtRoute route = line.getRoutes().get(rId);
                    routesToFocus.add(route);
                    networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                }
            }

            if (routesToFocus.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please select at least one route to show on the map.");
                return;
            }

            Envelope envelope = new Envelope();
            List<MStudioCoord> coordsToAnimate = new ArrayList<>();

            for (PtRoute route : routesToFocus) {
                Rectangle2D bounds = networkPanel.getPainter().getRouteNativeBounds(route, transitManager.getNetwork());
                // Routes without computable bounds add neither extent nor stop highlights.
                if (bounds != null) {
                    envelope.expandToInclude(bounds.getMinX(), bounds.getMinY());
                    envelope.expandToInclude(bounds.getMaxX(), bounds.getMaxY());

                    // Add all stops from the route to the animation list
                    for (PtRouteStop routeStop : route.getPtRouteStops()) {
                        coordsToAnimate.add(routeStop.getPtStopFacility().getCoord());
                    }
                }
            }

            if (!envelope.isNull()) {
                networkPanel.zoomToMatsimEnvelope(envelope);
            }

            networkPanel.getSelectionModel().notifyListener();
            networkPanel.playPositionHighlight(coordsToAnimate);
            networkPanel.repaint();

            if (parentFrame != null) {
                parentFrame.toFront();
                parentFrame.requestFocus();
            }
        }

        private void showLinesOnMap() {
            // First, add the currently selected table rows to the checked set
            int[] selectedViewRows = this.linesTable.getSelectedRows();
            if (selectedViewRows.length > 0) {
                for (int viewRow : selectedViewRows) {
                    int modelRow = linesTable.convertRowIndexToModel(viewRow);
                    PtLine line = linesTableModel.getLineAt(modelRow);
                    if (line != null) {
                        this.checkedLineIds.add(line.getId());
                    }
                }
                // Repaint to show the updated set of checkboxes immediately.
                linesTable.repaint();
            }

            // Now, build the list of focused objects based on the complete checkedLineIds set.
            List<PtLine> linesToFocus = new ArrayList<>();
            networkPanel.getSelectionModel().clearSelection();

            for (Id<PtLine> lId : this.checkedLineIds) {
                // Lines are looked up in the schedule each time, so lines deleted since being
                // checked are skipped.
                PtLine line = this.transitManager.getTransitSchedule().getPtLines().get(lId);
                if (line != null) {
                    linesToFocus.add(line);
                    for (PtRoute route : line.getRoutes().values()) {
                        networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                    }
                }
            }

            if (linesToFocus.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please select at least one line to show on the map.");
                return;
            }

            // Zoom and Animate using the full linesToFocus list.
            Envelope envelope = new Envelope();
            List<MStudioCoord> coordsToAnimate = new ArrayList<>();

            for (PtLine line : linesToFocus) {
                // Every route of each checked line counts toward the zoom extent, not only the
                // selected routes.
                for (PtRoute route : line.getRoutes().values()) {
                    Rectangle2D bounds = networkPanel.getPainter().getRouteNativeBounds(route, transitManager.getNetwork());
                    if (bounds != null) {
                        envelope.expandToInclude(bounds.getMinX(), bounds.getMinY());
                        envelope.expandToInclude(bounds.getMaxX(), bounds.getMaxY());

                        for (PtRouteStop routeStop : route.getPtRouteStops()) {
                            coordsToAnimate.add(routeStop.getPtStopFacility().getCoord());
                        }
                    }
                }
            }

            if (!envelope.isNull()) {
                networkPanel.zoomToMatsimEnvelope(envelope);
            }

            networkPanel.getSelectionModel().notifyListener();
            networkPanel.playPositionHighlight(coordsToAnimate);
            networkPanel.repaint();

            if (parentFrame != null) {
                parentFrame.toFront();
                parentFrame.requestFocus();
            }
        }
    }
}
