package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.countstations.Counts;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.locationtech.jts.geom.Envelope;

/**
 * Mouse interaction handler of the studio panel. The release of the mouse button finishes
 * drags, selections, zooms and route edits.
 */
public class PanelInteractionHandler extends MouseAdapter {

    // --- References to other manager/view objects ---
    private final QuavaRioPanel panel;
    private final ViewState viewState;
    private final SelectionModel selectionModel;
    private final CoordinateTransformer transformer;

    // =================================================================================
    // == Interaction Handler State Fields
    // =================================================================================
    private Point lastMousePosition;
    private Point dragStartPoint;

    // State for dragging a node in the MOVE_NODE mode
    private Node nodeBeingDragged;
    // State for dragging a plan activity
    private PlanElementId draggedPlanActivityId = null;
    private Point2D nodeDragStartDisplayCoord;
    private List<PtStopFacility> stopsToMoveWithNode = new ArrayList<>();

    // State for dragging a node in the CONNECT_NETWORK mode
    private Node nodeToConnect;
    private Node targetNode;
    private MStudioCoord nodeToConnectOriginalCoord;

    // State for dragging a selection in MOVE_SELECTION/ROTATE_SELECTED modes
    private Point2D rotationPivotPoint;
    private Map<Id<Node>, MStudioCoord> selectionRotationStartCoords;
    private Map<Id<PtStopFacility>, Id<Node>> stopsToMoveWithSelection;
    private TransitManager transitManager;
    private boolean isDraggingSelection = false;

    private boolean isDraggingRoute = false;
    private Boolean isDraggingRouteStart = null;// true=start, false=end, null=middle
    private boolean isRightClickInteraction = false;
    private List<PtRoute> activeRouteBatch = new ArrayList<>();

    // Verwaltet die Kontexte für alle Routen im aktuellen Drag-Vorgang
    private Map<PtRoute, RouteEditContext> routeEditContexts = new HashMap<>();
    // Speichert die resultierenden "vollen" Pfade (Anfang->Mitte->Ende)
    private Map<PtRoute, List<Id<Link>>> activeDraggedPaths = new HashMap<>();
    // Speichert die "mittleren" Pfade
    private Map<PtRoute, List<Id<Link>>> activeDraggedIntermediatePaths = new HashMap<>();
    private Map<Id<Node>, MStudioCoord> selectionDragStartCoords;

    private Facility facilityBeingDragged;
    private Point2D facilityDragStartDisplayCoord;
    private List<PlanActivity> activitiesAffectedByMove = new ArrayList<>();

    // --- State for Annotation Interaction ---
    private AnnotationManager.Annotation annotationBeingDragged;

    // --- Drag state for ADJUST_DRT_AREA mode ---
    private DrtAreaManager.Vertex vertexBeingDragged;

    private PolygonLayerManager.VertexRef polygonVertexBeingDragged;
    private Point2D polygonVertexDragStartDisplayCoord;

    @Override
    public void mouseReleased(MouseEvent e) {
        // Modes with their own drag lifecycle are finished first and return early, so a release in
        // these modes never reaches the right-click or generic handling below.
        switch (panel.getCurrentMode()) {
            case ANNOTATION_MOVE:
                annotationBeingDragged = null;
                dragStartPoint = null;
                panel.repaint(); // Just redraw
                return; // Done
            case ANNOTATION_DRAW:
            case ANNOTATION_HIGHLIGHT:
                if (panel.getAnnotationManager().getCurrentDrawing() != null && panel.getAnnotationManager().getCurrentDrawing().points.size() > 1) {
                    if (panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().recordAnnotationAddition(panel.getAnnotationManager().getCurrentDrawing());
                    }
                }
                panel.getAnnotationManager().finishDrawing();
                panel.getAppReference().rebuildLayerControls();
                panel.onDataChanged();
                panel.repaint();
                return;
            case ADJUST_POLYGON:
                if (polygonVertexBeingDragged != null) {
                    panel.getPainter().invalidatePolygonCache();
                    panel.onDataChanged();
                }
                polygonVertexBeingDragged = null;
                polygonVertexDragStartDisplayCoord = null;
                dragStartPoint = null;
                panel.setPolygonSnapTarget(null);
                panel.repaint();
                return;
            case ADJUST_DRT_AREA:
                vertexBeingDragged = null;
                dragStartPoint = null;
                panel.onDataChanged();
                panel.repaint();
                return;
        }

        // Right-click handling comes after the early-return modes, so in annotation, polygon and
        // DRT modes a right release never opens the context menu here.
        if (isRightClickInteraction || e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
            boolean dragged = false;
            if (dragStartPoint != null) {
                // A press-to-release movement of 5 pixels or more counts as a drag (for example, a
                // 3,4 offset is exactly 5 and counts), so the context menu opens only for a
                // near-stationary right click.
                if (e.getPoint().distance(dragStartPoint) >= 5) {
                    dragged = true;
                }
            }

            if (!dragged) {
                showContextMenu(e);
            }

            // The right-click flag and drag anchors are cleared on every right release, whether or
            // not the menu was shown, so the next left interaction starts clean.
            isRightClickInteraction = false;
            lastMousePosition = null;
            dragStartPoint = null;
            return;
        }

        QuavaRioPanel.Mode currentMode = panel.getCurrentMode();

        if (currentMode == QuavaRioPanel.Mode.MOVE_MAP) {
            lastMousePosition = null;

        } else if (currentMode == QuavaRioPanel.Mode.SELECT) {
            try {
                if (dragStartPoint != null) {
                    double dx_drag = e.getX() - dragStartPoint.getX();
                    double dy_drag = e.getY() - dragStartPoint.getY();
                    double distance = Math.sqrt(dx_drag * dx_drag + dy_drag * dy_drag);
                    // Under 5 pixels of movement the release is treated as a click on a single
                    // item; Ctrl or Shift adds to the existing selection instead of replacing it.
                    if (distance < 5) {
                        handleSingleSelection(e.getPoint(), e.isControlDown() || e.isShiftDown());
                    } else if (panel.getSelectionRectangle() != null && (panel.getSelectionRectangle().getWidth() > 5 || panel.getSelectionRectangle().getHeight() > 5)) {
                        handleBoxSelection(e.isControlDown() || e.isShiftDown());
                    }
                }
            } finally {
                // The finally block clears the rubber band and anchor even when the selection
                // handler throws, so a failed selection never leaves a stale rectangle on screen.
                panel.setSelectionRectangle(null);
                dragStartPoint = null;
                panel.repaint();
            }

        } else if (currentMode == QuavaRioPanel.Mode.SPIDER_VIEW) {
            try {
                if (dragStartPoint != null) {
                    double dx_drag = e.getX() - dragStartPoint.getX();
                    double dy_drag = e.getY() - dragStartPoint.getY();
                    double distance = Math.sqrt(dx_drag * dx_drag + dy_drag * dy_drag);
                    boolean append = e.isControlDown() || e.isShiftDown();

                    if (distance < 5) {
                        handleSpiderSingleSelection(e.getPoint(), append);
                    } else if (panel.getSelectionRectangle() != null && (panel.getSelectionRectangle().getWidth() > 5 || panel.getSelectionRectangle().getHeight() > 5)) {
                        handleSpiderBoxSelection(append);
                    }
                }
            } finally {
                panel.setSelectionRectangle(null);
                dragStartPoint = null;
                panel.repaint();
            }

        } else if (currentMode == QuavaRioPanel.Mode.MOVE_NODE) {
            if (nodeBeingDragged != null) {
                System.out.println("Moved node " + nodeBeingDragged.getId() + " to new position: " + nodeBeingDragged.getCoord());
                // Stops can be moved along with the node, so the transit line and stop caches must
                // be rebuilt before repainting.
                panel.getPainter().invalidateTransitLineCache();
                panel.getPainter().invalidateStopCache();
                nodeBeingDragged = null;
                nodeDragStartDisplayCoord = null;
                stopsToMoveWithNode.clear();
                panel.onDataChanged();
                panel.repaint();
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS) {
            // If we have at least two points, proceed to create the network and save its state for Undo
            if (dragStartPoint != null && panel.getCurrentPathPoints() != null && panel.getCurrentPathPoints().size() > 1) {
                String lengthStr = JOptionPane.showInputDialog(panel,
                        "Enter minimum link length (in meters):",
                        "100.0");
                if (lengthStr != null) {
                    try {
                        double minLength = Double.parseDouble(lengthStr);
                        // Zero or negative lengths are routed into the same error dialog as
                        // unparsable text by throwing NumberFormatException.
                        if (minLength <= 0) {
                            throw new NumberFormatException();
                        }
                        // Snapshot: vor dem Anlegen
                        java.util.Set<Id<Node>> preNodes = new java.util.HashSet<>(panel.getNetwork().getNodes().keySet());
                        java.util.Set<Id<Link>> preLinks = new java.util.HashSet<>(panel.getNetwork().getLinks().keySet());
                        panel.createNodesAndLinksFromPath(new ArrayList<>(panel.getCurrentPathPoints()), minLength);
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            // Snapshot: danach
                            java.util.Set<Id<Node>> newNodes = new java.util.HashSet<>(panel.getNetwork().getNodes().keySet());
                            newNodes.removeAll(preNodes);
                            java.util.Set<Id<Link>> newLinks = new java.util.HashSet<>(panel.getNetwork().getLinks().keySet());
                            newLinks.removeAll(preLinks);
                            panel.getAppReference().getUndoRedoManager().recordNetworkAddition(newNodes, newLinks);
                        }
                        panel.onDataChanged();
                    } catch (NumberFormatException ex) {
                        JOptionPane.showMessageDialog(panel, "Invalid length. Please enter a positive number.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            // The drawing state is reset on every outcome, including a cancelled dialog or an
            // invalid length, so the drawn path is discarded either way.
            panel.resetMultipleNodeLinkDrawingState();
            dragStartPoint = null;

        } else if (currentMode == QuavaRioPanel.Mode.MOVE_SELECTION && isDraggingSelection) {
            isDraggingSelection = false;
            dragStartPoint = null;
            selectionDragStartCoords = null;
            stopsToMoveWithSelection = null;
            panel.onDataChanged();

        } else if (currentMode == QuavaRioPanel.Mode.ROTATE_SELECTED) {
            if (isDraggingSelection) {
                isDraggingSelection = false;
                dragStartPoint = null;
                rotationPivotPoint = null;
                selectionRotationStartCoords = null;
                stopsToMoveWithSelection = null;

                panel.onDataChanged();
                // Rotation changes link geometry, so the link cache is rebuilt after the
                // data-change notification.
                panel.getPainter().invalidateLinkCache();
                panel.repaint();
            }
        } else if (currentMode == QuavaRioPanel.Mode.CONNECT_NETWORK) {
            boolean merged = false;
            // A node is never merged with itself; a release over the dragged node's own id leads
            // to the snap-back below.
            if (nodeToConnect != null && targetNode != null && !nodeToConnect.getId().equals(targetNode.getId())) {
                merged = mergeNodes(nodeToConnect, targetNode);
            }

            // If we didn't merge, snap the node and its stops back to the original position.
            if (!merged && nodeToConnect != null && nodeToConnectOriginalCoord != null) {
                // Each target gets its own new coordinate object, so the node and the stops never
                // share one mutable instance.
                nodeToConnect.setCoord(new MStudioCoord(nodeToConnectOriginalCoord.getX(), nodeToConnectOriginalCoord.getY()));
                for (PtStopFacility stopToMove : stopsToMoveWithNode) {
                    stopToMove.setCoord(new MStudioCoord(nodeToConnectOriginalCoord.getX(), nodeToConnectOriginalCoord.getY()));
                }
            }

            nodeToConnect = null;
            targetNode = null;
            nodeToConnectOriginalCoord = null;
            stopsToMoveWithNode.clear();

            // Invalidate caches and repaint as positions changed
            panel.getPainter().invalidateLinkCache();
            panel.getPainter().invalidateTransitLineCache();
            panel.getPainter().invalidateStopCache();
            panel.repaint();
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_PLAN_ACTIVITY) {
            if (draggedPlanActivityId != null) {
                Person person = panel.getPopulationManager().getPopulation().getPersons().get(draggedPlanActivityId.personId());
                if (person != null) {
                    Plan plan = person.getSelectedPlan();
                    // The stored element index is checked against the current plan size, because
                    // the plan may have changed since the drag began.
                    if (plan != null && draggedPlanActivityId.elementIndex() < plan.getPlanElements().size()) {
                        PlanElement pe = plan.getPlanElements().get(draggedPlanActivityId.elementIndex());
                        if (pe instanceof PlanActivity movedActivity) {
                            // Option A: Move to new facility
                            if (panel.getCurrentSnapFacility() != null) {
                                movedActivity.setFacilityId(panel.getCurrentSnapFacility().getId());
                                panel.getAppReference().getInfoText().append("\nActivity moved to Facility " + panel.getCurrentSnapFacility().getId());
                            }
                            // Option B: Move to empty canvas
                            else {
                                // Only ask if it was previously attached to a facility
                                if (movedActivity.getFacilityId() != null) {
                                    int response = JOptionPane.showConfirmDialog(panel,
                                            "This activity is currently registered at facility " + movedActivity.getFacilityId() + ".\n" +
                                                    "Moving it to an empty location will detach it from the facility.\n\n" +
                                                    "Do you want to continue?", "Detach Activity", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                                    if (response == JOptionPane.YES_OPTION) {
                                        movedActivity.setFacilityId(null);
                                        panel.getAppReference().getInfoText().append("\nActivity detached from facility due to move.");
                                    }
                                    // If NO: We revert the coordinate to the facility's position
                                    else {
                                        if (panel.getFacilitiesManager() != null && panel.getFacilitiesManager().isFacilitiesLoaded()) {
                                            Facility f = panel.getFacilitiesManager().getFacilities().getFacilities().get(movedActivity.getFacilityId());
                                            if (f != null) movedActivity.setCoord(f.getCoord());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                draggedPlanActivityId = null;
                panel.setCurrentSnapFacility(null);
                panel.onDataChanged();
            }
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_FACILITY) {
            if (panel.getFacilityConnectorBeingDragged() != null) {
                // --- Moving the facility connector ---
                Facility f = panel.getFacilityConnectorBeingDragged();
                Link targetLink = panel.getCurrentSnapLink();

                if (targetLink != null) {
                    Id<Link> oldId = f.getLinkId();
                    // Facilities that carry their link only as a "linkId" attribute are read from
                    // there, so the comparison below sees their real current link.
                    if (oldId == null && f.getAttributes().getAttribute("linkId") != null) {
                        oldId = Id.createIdForLink(f.getAttributes().getAttribute("linkId").toString());
                    }

                    // Only update if actually changed
                    if (!targetLink.getId().equals(oldId)) {
                        // Record undo
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            // The undo state is recorded before the link id changes, so the
                            // snapshot holds the old connector.
                            panel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(java.util.Collections.singletonList(f));
                        }

                        f.setLinkId(targetLink.getId());
                        // Remove old attribute if exists to avoid confusion
                        if (f.getAttributes() != null) f.getAttributes().removeAttribute("linkId");

                        panel.getAppReference().getInfoText().append("\nMoved facility connector from Link " + oldId + " to Link " + targetLink.getId());
                    }
                }
                // Reset
                panel.setFacilityConnectorBeingDragged(null);
                panel.setCurrentSnapLink(null);
                panel.getPainter().invalidateFacilityCache(); // Redraw to remove highlight
                panel.onDataChanged();
                panel.repaint();

            } else if (facilityBeingDragged != null) {
                // --- Moving the facility itself ---
                facilityBeingDragged = null;
                facilityDragStartDisplayCoord = null;
                dragStartPoint = null;
                activitiesAffectedByMove.clear();
                panel.getPainter().invalidateFacilityCache();
                panel.onDataChanged();
            }
        } else if (currentMode == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE && isDraggingRoute) {
            try {
                // The update runs only when at least one route produced a dragged path and a batch
                // exists; otherwise only the finally cleanup runs.
                if (!activeDraggedPaths.isEmpty() && panel.getActiveSnappedRoute() != null && !activeRouteBatch.isEmpty()) {

                    PtRoute representativeRoute = panel.getActiveSnappedRoute();
                    List<Id<Link>> newPath = activeDraggedPaths.get(representativeRoute);

                    // Fallback if representative didn't move (use first one found)
                    if (newPath == null) {
                        for (PtRoute r : activeRouteBatch) {
                            if (activeDraggedPaths.containsKey(r)) {
                                representativeRoute = r;
                                newPath = activeDraggedPaths.get(r);
                                break;
                            }
                        }
                    }

                    if (newPath != null) {
                        // --- 1. Calculate Stats ---
                        Network network = panel.getNetwork();

                        // Old Stats
                        double oldLength = 0.0;
                        if (representativeRoute.getNetworkRoute() != null) {
                            for (Id<Link> linkId : representativeRoute.getNetworkRoute().getLinkIds()) {
                                Link link = network.getLinks().get(linkId);
                                if (link != null) oldLength += link.getLengthMeters();
                            }
                        }
                        // The old length counts only the route's intermediate link ids and skips
                        // ids missing from the network, while the new length below covers the full
                        // dragged path, so the two lengths are measured over different link sets.
                        String oldRouteInfo = String.format("Stops: %d, Length: %.0f m", representativeRoute.getPtRouteStops().size(), oldLength);

                        // New Stats
                        double newLength = 0.0;
                        int newStopCount = 0;
                        Set<Id<PtStopFacility>> stopsFound = new HashSet<>();

                        // Each stop is counted once through stopsFound, even when it is reached
                        // both directly and through a loop link.
                        for (Id<Link> linkId : newPath) {
                            Link link = network.getLinks().get(linkId);
                            if (link != null) newLength += link.getLengthMeters();

                            // Check Direct
                            for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
                                if (linkId.equals(stop.getLinkId())) {
                                    if (!stopsFound.contains(stop.getId())) {
                                        newStopCount++;
                                        stopsFound.add(stop.getId());
                                    }
                                }
                            }
                            // Check stops on loop links at the link's end node
                            for (Link outlink : link.getToNode().getOutgoingLinks().values()) {
                                if (outlink.getToNode().getId().equals(outlink.getFromNode().getId())) {
                                    for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
                                        if (outlink.getId().equals(stop.getLinkId())) {
                                            if (!stopsFound.contains(stop.getId())) {
                                                newStopCount++;
                                                stopsFound.add(stop.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        String newRouteInfo = String.format("Stops: %d, Length: %.0f m", newStopCount, newLength);

                        // --- 2. Prepare Batch & Check U-Turns ---
                        List<PtRoute> updatedRoutes = new ArrayList<>();
                        List<PtRoute> skippedRoutes = new ArrayList<>();

                        // Batch routes with no computed path are kept out of the update and only
                        // reported to the user.
                        for (PtRoute r : activeRouteBatch) {
                            if (activeDraggedPaths.containsKey(r)) {
                                updatedRoutes.add(r);
                            } else {
                                skippedRoutes.add(r);
                            }
                        }

                        // U-Turn Check
                        boolean hasUturn = false;
                        for (PtRoute r : updatedRoutes) {
                            List<Id<Link>> p = activeDraggedPaths.get(r);
                            if (p == null) continue;

                            // WICHTIG: Old Path muss ALLE Links enthalten (Anfang + Mitte + Ende),
                            // damit er mit dem neuen vollen Pfad vergleichbar ist.
                            List<Id<Link>> oldFullPath = new ArrayList<>();
                            // Start and end links are added around the intermediate ids, and the
                            // end link is left out when it already ends the list, so a route that
                            // starts and ends on one link is not counted twice.
                            if (r.getNetworkRoute() != null) {
                                if (r.getNetworkRoute().getStartLinkId() != null)
                                    oldFullPath.add(r.getNetworkRoute().getStartLinkId());
                                if (r.getNetworkRoute().getLinkIds() != null)
                                    oldFullPath.addAll(r.getNetworkRoute().getLinkIds());
                                if (r.getNetworkRoute().getEndLinkId() != null)
                                    if (oldFullPath.isEmpty() || !oldFullPath.get(oldFullPath.size() - 1).equals(r.getNetworkRoute().getEndLinkId())) {
                                        oldFullPath.add(r.getNetworkRoute().getEndLinkId());
                                    }
                            }

                            // Jetzt vergleichen wir Äpfel mit Äpfeln (Volle Pfade mit Duplikaten-Check)
                            int oldRepeats = countDirectionalRepeats(oldFullPath, network);
                            int newRepeats = countDirectionalRepeats(p, network);

                            // Only an increase in repeated or reversed segments compared to the
                            // old path raises the warning, so loops already in the route do not
                            // trigger it; the first such route is enough.
                            if (newRepeats > oldRepeats) {
                                hasUturn = true;
                                break; // Genug Warnungen
                            }
                        }

                        String uTurnWarning = hasUturn ?
                                "\n\n⚠️ WARNING: The path contains a U-turn or loop (travels the same segment multiple times or in both directions). " +
                                        "This usually happens if you forgot to detach a stop that is no longer on the path." : "";

                        String skipWarning = "";
                        if (!skippedRoutes.isEmpty()) {
                            skipWarning = "\n\n⚠️ NOTE: " + skippedRoutes.size() + " route(s) will NOT be updated because no valid opposite links were found for their direction, e.g., 1-way streets. Please adjust these routes individually.";
                        }

                        // --- 3. Confirm ---
                        String message = "Do you want to update " + updatedRoutes.size() + " transit route(s)?\n\n" +
                                "Representative Route: " + representativeRoute.getId() + "\n" +
                                "Current Route: " + oldRouteInfo + "\n" +
                                "New Path:      " + newRouteInfo +
                                uTurnWarning +
                                skipWarning;

                        int choice = JOptionPane.showConfirmDialog(panel, message,
                                "Confirm Route Update",
                                JOptionPane.YES_NO_OPTION,
                                hasUturn || !skippedRoutes.isEmpty() ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE);

                        // --- 4. Execute ---
                        if (choice == JOptionPane.YES_OPTION) {

                            java.util.function.Consumer<String> logger = panel.getAppReference().getInfoText()::append;

                            // Undo Record
                            if (panel.getAppReference().getUndoRedoManager() != null) {
                                // One undo record covers all routes updated in this batch, taken
                                // before any of them changes.
                                panel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(updatedRoutes);
                            }

                            for (PtRoute r : updatedRoutes) {
                                List<Id<Link>> routeFullPath = activeDraggedPaths.get(r);
                                if (routeFullPath != null) {
                                    // Der Manager erhält nur den mittleren Pfad (ohne ersten und letzten Link).
                                    List<Id<Link>> intermediatePath = new ArrayList<>();
                                    // The manager receives the full path without its first and
                                    // last link; a path of two links or fewer becomes an empty
                                    // intermediate path.
                                    if (routeFullPath.size() > 2) {
                                        // subList is a view on the dragged path, which stays valid
                                        // because activeDraggedPaths is cleared only in the
                                        // finally block after this loop.
                                        intermediatePath = routeFullPath.subList(1, routeFullPath.size() - 1);
                                    }
                                    transitManager.updateRoutePathAndStops(r, intermediatePath, logger);
                                    panel.getAppReference().getInfoText().append("\nRoute " + r.getId() + " updated.");
                                }
                            }

                            if (!skippedRoutes.isEmpty()) {
                                panel.getAppReference().getInfoText().append("\n" + skippedRoutes.size() + " route(s) were skipped due to missing opposite links.");
                            }


                            // --- Refresh Selection ---
                            selectionModel.clearSelection();
                            for (PtRoute r : updatedRoutes) {
                                // Find fresh instance of the route in the schedule
                                PtLine parentLine = transitManager.findParentLine(r.getId());
                                if (parentLine != null) {
                                    PtRoute freshRoute = parentLine.getRoutes().get(r.getId());
                                    if (freshRoute != null) {
                                        for (PtRouteStop routeStop : freshRoute.getPtRouteStops()) {
                                            selectionModel.addStopFacilityToSelection(routeStop.getPtStopFacility());
                                        }
                                    }
                                }
                            }
                            // The listener is notified once, after all stops are added, rather
                            // than for each stop.
                            selectionModel.notifyListener();

                            panel.onDataChanged();
                        } else {
                            panel.getAppReference().getInfoText().append("\nRoute update cancelled.");
                        }
                    } else {
                        // No dragged path for any route in the batch
                        return;
                    }
                }
            } finally {
                // The finally block ends the route drag on every exit, including the early return
                // and a cancelled dialog, and removes the temporary path preview.
                isDraggingRoute = false;
                isDraggingRouteStart = null;
                dragStartPoint = null;
                routeEditContexts.clear();
                activeDraggedPaths.clear();
                activeDraggedIntermediatePaths.clear();
                panel.setTemporarySnappedPath(null); // Global reset
                panel.repaint();
            }

        } else if (currentMode == QuavaRioPanel.Mode.ZOOM_IN || currentMode == QuavaRioPanel.Mode.ZOOM_OUT) {
            // Zoom boxes need more than 10 pixels in one dimension; smaller drags and plain clicks
            // step the zoom by a factor of 1.05 around the cursor instead.
            if (dragStartPoint != null && panel.getSelectionRectangle() != null && (panel.getSelectionRectangle().getWidth() > 10 || panel.getSelectionRectangle().getHeight() > 10)) {
                Point2D worldTopLeft = viewState.screenToWorld(new Point2D.Double(panel.getSelectionRectangle().getMinX(), panel.getSelectionRectangle().getMinY()));
                Point2D worldBottomRight = viewState.screenToWorld(new Point2D.Double(panel.getSelectionRectangle().getMaxX(), panel.getSelectionRectangle().getMaxY()));
                // The screen corners are sorted with min and abs because a screen top-left can map
                // to the world bottom-left when the y axis is flipped.
                Rectangle2D.Double worldRectInDisplayCrs = new Rectangle2D.Double(Math.min(worldTopLeft.getX(), worldBottomRight.getX()), Math.min(worldTopLeft.getY(), worldBottomRight.getY()), Math.abs(worldTopLeft.getX() - worldBottomRight.getX()), Math.abs(worldTopLeft.getY() - worldBottomRight.getY()));
                if (currentMode == QuavaRioPanel.Mode.ZOOM_IN) {
                    viewState.zoomToBox(worldRectInDisplayCrs);
                } else {
                    Point2D rectCenterScreen = new Point2D.Double(panel.getSelectionRectangle().getCenterX(), panel.getSelectionRectangle().getCenterY());
                    Point2D worldCenterDisplay = viewState.screenToWorld(rectCenterScreen);
                    // Zoom-out by box centres the view on the box and divides the scale by about
                    // 1.575, whatever size the box is.
                    viewState.setTransform(worldCenterDisplay.getX(), worldCenterDisplay.getY(), viewState.getScale() / 1.5750000000000002);
                }
            } else {
                Point2D mouseWorldDisplayPos = viewState.screenToWorld(e.getPoint());
                if (currentMode == QuavaRioPanel.Mode.ZOOM_IN) {
                    viewState.zoom(1.05, mouseWorldDisplayPos);
                } else {
                    viewState.zoom(1.0 / 1.05, mouseWorldDisplayPos);
                }
            }
            panel.setSelectionRectangle(null);
            dragStartPoint = null;
            panel.repaint();
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_COUNT) {
            if (panel.getCountBeingDragged() != null) {
                Link targetLink = panel.getCurrentSnapLink();

                // Dropping a count on its own link, or away from any link, asks nothing and
                // changes nothing.
                if (targetLink != null && !targetLink.getId().equals(panel.getCountBeingDragged().getLinkId())) {
                    // Ask for confirmation
                    int confirm = JOptionPane.showConfirmDialog(panel,
                            "Move count station '" + panel.getCountBeingDragged().getStationName() + "' to Link " + targetLink.getId() + "?",
                            "Confirm Move", JOptionPane.YES_NO_OPTION);

                    if (confirm == JOptionPane.YES_OPTION) {
                        Counts container = panel.getCountsManager().getCounts();

                        // 1. Old and new link IDs
                        Id<Link> oldId = panel.getCountBeingDragged().getLinkId();
                        Id<Link> newId = targetLink.getId();

                        // Check if new link already has a count
                        if (container.getCounts().containsKey(newId)) {
                            JOptionPane.showMessageDialog(panel, "A count station already exists on the target link.", "Move Failed", JOptionPane.ERROR_MESSAGE);
                        } else {
                            // 2. Create new one with the same content and delete the old one

                            CountStation oldCount = panel.getCountBeingDragged();
                            String oldName = oldCount.getStationName();
                            // The measurements map is read before removal, and each measurement is
                            // copied value by value into the new station, which is created under
                            // the new link key with the same name.
                            Map<String, CountMeasurement> oldMeasurements = oldCount.getMeasurements();

                            // Remove old
                            container.getCounts().remove(oldId);

                            // Create new
                            CountStation newCount = container.createAndAddCount(newId, oldName);

                            // Copy measurements
                            for (Map.Entry<String, CountMeasurement> entry : oldMeasurements.entrySet()) {
                                CountMeasurement mOld = entry.getValue();
                                CountMeasurement mNew = newCount.createMeasurement(mOld.getNetworkMode(), mOld.getType(), mOld.getInterval());
                                for (Map.Entry<Double, Double> valEntry : mOld.getValues().entrySet()) {
                                    mNew.addValue(valEntry.getKey(), valEntry.getValue());
                                }
                            }

                            if (panel.getAppReference().getUndoRedoManager() != null) {
                                // The undo record gets the old station object and the new link id,
                                // since the station itself was replaced rather than moved.
                                panel.getAppReference().getUndoRedoManager().recordCountMove(oldCount, newId);
                            }
                            panel.getAppReference().getInfoText().append("\nMoved count station from Link " + oldId + " to Link " + newId);
                        }
                    }
                }

                // Reset
                panel.setCountBeingDragged(null);
                panel.setCurrentSnapLink(null);
                panel.onDataChanged();
                panel.repaint();
            }

        } else if (currentMode == QuavaRioPanel.Mode.EXPORT_3D) {
            // Wenn ein Rechteck gezogen wurde
            if (dragStartPoint != null && panel.getSelectionRectangle() != null &&
                    (panel.getSelectionRectangle().getWidth() > 5 || panel.getSelectionRectangle().getHeight() > 5)) {

                // 1. Bildschirm-Rechteck -> Welt-Koordinaten (Display CRS)
                Point2D worldTopLeft = viewState.screenToWorld(new Point2D.Double(
                        panel.getSelectionRectangle().getMinX(), panel.getSelectionRectangle().getMinY()));
                Point2D worldBottomRight = viewState.screenToWorld(new Point2D.Double(
                        panel.getSelectionRectangle().getMaxX(), panel.getSelectionRectangle().getMaxY()));

                // Dies ist unsere Auswahl im "Display CRS"
                Envelope displayBounds = new Envelope(
                        worldTopLeft.getX(), worldBottomRight.getX(),
                        worldTopLeft.getY(), worldBottomRight.getY()
                );

                // By default the selection is passed on as is, taking the network and display
                // coordinates to be the same system.
                Envelope matsimBounds = displayBounds; // Standard: Das Netzwerk nutzt das gleiche System wie der Display-Mode.

                // 2. Rückwärts-Transformation (Display -> Lokales System), falls nötig
                if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                    // Transformiere Display CRS ZURÜCK nach Lokalem System
                    // displayBounds Min/Max sind die Ecken des Viewports
                    MStudioCoord lowerCorner = transformer.transformOsmToMatsim(new MStudioCoord(displayBounds.getMinX(), displayBounds.getMaxY()));
                    MStudioCoord upperCorner = transformer.transformOsmToMatsim(new MStudioCoord(displayBounds.getMaxX(), displayBounds.getMinY()));

                    if (lowerCorner != null && upperCorner != null) {
                        // Wir bauen den Envelope im Lokalen System (Network CRS)
                        matsimBounds = new Envelope(lowerCorner.getX(), upperCorner.getX(), upperCorner.getY(), lowerCorner.getY());
                    }
                }

                // 3. Starten mit den korrekten Grenzen
                panel.launch3dViewer(matsimBounds);
            }

            // Reset
            panel.setSelectionRectangle(null);
            dragStartPoint = null;
            panel.repaint();
        }

        // Cleared after every mode branch, so a map pan never continues from a previous press.
        lastMousePosition = null;
    }
}
