package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns mouse drags on the panel into mode-specific edits. Display (world) coordinates may differ
 * from the stored native coordinates when the OSM background is shown, so every stored position is
 * converted back before it is written.
 */
public class PanelInteractionHandler extends MouseAdapter {

    private final QuavaRioPanel panel;
    private final ViewState viewState;
    private final SelectionModel selectionModel;
    private final ElementLocator locator;
    private final CoordinateTransformer transformer;

    private Point lastMousePosition;
    private Point dragStartPoint;
    private Node nodeBeingDragged;
    private PlanElementId draggedPlanActivityId = null;
    private Point2D nodeDragStartDisplayCoord;
    private List<PtStopFacility> stopsToMoveWithNode = new ArrayList<>();

    private Node nodeToConnect;
    private Node targetNode;

    private Point2D rotationPivotPoint;
    private double initialRotationAngle;
    private Map<Id<Node>, MStudioCoord> selectionRotationStartCoords;

    private Map<Id<Node>, MStudioCoord> selectionDragStartCoords;
    private Map<Id<PtStopFacility>, Id<Node>> stopsToMoveWithSelection;
    private boolean isDraggingSelection = false;
    private boolean isDraggingRoute = false;
    private Boolean isDraggingRouteStart = null;
    private boolean isRightClickInteraction = false;
    private List<PtRoute> activeRouteBatch = new ArrayList<>();

    /**
     * Per-route state for a transit route drag. anchorStart and anchorEnd bound the part that is
     * rerouted, prefix and suffix hold the link ids kept unchanged outside it, and isDraggingStart
     * is true for the start, false for the end, and null for a via point in between.
     */
    static class RouteEditContext {
        Link anchorStart;
        Link anchorEnd;
        List<Id<Link>> prefix;
        List<Id<Link>> suffix;
        Boolean isDraggingStart;
    }
    private Map<PtRoute, RouteEditContext> routeEditContexts = new HashMap<>();
    private Map<PtRoute, List<Id<Link>>> activeDraggedPaths = new HashMap<>();
    private Map<PtRoute, List<Id<Link>>> activeDraggedIntermediatePaths = new HashMap<>();
    private Facility facilityBeingDragged;
    private Point2D facilityDragStartDisplayCoord;
    private List<PlanActivity> activitiesAffectedByMove = new ArrayList<>();
    private AnnotationManager.Annotation annotationBeingDragged;
    private Point2D annotationDragOffset;
    private DrtAreaManager.Vertex vertexBeingDragged;
    private Point2D vertexDragStartDisplayCoord;
    private PolygonLayerManager.VertexRef polygonVertexBeingDragged;
    private Point2D polygonVertexDragStartDisplayCoord;

    @Override
    public void mouseDragged(MouseEvent e) {
        // The world position under the cursor is updated before any mode runs, so the modes that
        // read getMouseWorldCoords see this event's position and not the previous one.
        panel.setMouseWorldCoords(viewState.screenToWorld(e.getPoint()));

        // A right-button drag always pans, whatever the current mode, and skips all of the mode
        // handling below.
        if (isRightClickInteraction) {
            if (lastMousePosition != null) {
                double dxScreen = e.getX() - lastMousePosition.getX();
                double dyScreen = e.getY() - lastMousePosition.getY();
                // Screen y grows downward and world y grows upward, so x is negated and y is not.
                // A 20 px drag to the right at scale 2 pans by -10 world units in x.
                viewState.pan(-dxScreen / viewState.getScale(), dyScreen / viewState.getScale());
                // Resetting the anchor on every event makes each pan step relative to the previous
                // event rather than to the press point, so the deltas never add up twice.
                lastMousePosition = e.getPoint();
                panel.repaint();
            }
            return;
        }

        QuavaRioPanel.Mode currentMode = panel.getCurrentMode();

        switch (currentMode) {
            case ANNOTATION_MOVE:
                // The drag offset keeps the grab point at the same place inside the box. Without
                // it, the box's top-left corner would jump to the cursor.
                if (annotationBeingDragged instanceof AnnotationManager.Comment && dragStartPoint != null) {
                    // 1. Calculate where the top-left of the box should be on the screen
                    Point2D newScreenTopLeft = new Point2D.Double(
                            e.getPoint().getX() - annotationDragOffset.getX(),
                            e.getPoint().getY() - annotationDragOffset.getY()
                    );

                    // 2. Convert that screen position to the correct world coordinate
                    Point2D newDisplayWorldPos = panel.getViewState().screenToWorld(newScreenTopLeft);

                    // 3. Convert the final world coordinate back to native coordinates for storage
                    MStudioCoord newNativePosition;
                    if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                        newNativePosition = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(newDisplayWorldPos.getX(), newDisplayWorldPos.getY()));
                    } else {
                        newNativePosition = new MStudioCoord(newDisplayWorldPos.getX(), newDisplayWorldPos.getY());
                    }

                    // A failed OSM-to-native transform returns null here. The event is then
                    // ignored, and the annotation keeps its last valid position.
                    if (newNativePosition != null) {
                        ((AnnotationManager.Comment) annotationBeingDragged).position = newNativePosition;
                        panel.repaint();
                    }
                }
                break;
            case ANNOTATION_DRAW:
            case ANNOTATION_HIGHLIGHT:
                MStudioCoord dragPointNative;
                Point2D dragPointDisplay = panel.getMouseWorldCoords();
                if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                    dragPointNative = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(dragPointDisplay.getX(), dragPointDisplay.getY()));
                } else {
                    dragPointNative = new MStudioCoord(dragPointDisplay.getX(), dragPointDisplay.getY());
                }
                // Points that cannot be transformed are dropped, so the stroke never gets a null
                // vertex.
                if (dragPointNative == null) return;
                panel.getAnnotationManager().addPointToCurrentDrawing(new Point2D.Double(dragPointNative.getX(), dragPointNative.getY()));
                panel.repaint();
                break;
            case ADJUST_POLYGON:
                if (polygonVertexBeingDragged != null && dragStartPoint != null && polygonVertexDragStartDisplayCoord != null) {
                    double dxScreen = e.getX() - dragStartPoint.getX();
                    double dyScreen = e.getY() - dragStartPoint.getY();

                    MStudioCoord newDisplayCoord = new MStudioCoord(
                            polygonVertexDragStartDisplayCoord.getX() + (dxScreen / viewState.getScale()),
                            polygonVertexDragStartDisplayCoord.getY() - (dyScreen / viewState.getScale())
                    );

                    MStudioCoord newNativePolygonCoord;
                    if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                        newNativePolygonCoord = panel.getCoordinateTransformer().transformOsmToMatsim(newDisplayCoord);
                    } else {
                        newNativePolygonCoord = newDisplayCoord;
                    }
                    if (newNativePolygonCoord != null) {
                        // The snap radius of 10 screen pixels is turned into world units, for
                        // example 5 units at scale 2, so snapping feels the same at every zoom
                        // level. Holding Shift turns snapping off.
                        MStudioCoord snapTarget = e.isShiftDown() ? null : panel.getPolygonManager().findSnapTarget(newNativePolygonCoord, 10.0 / viewState.getScale(), polygonVertexBeingDragged);
                        panel.setPolygonSnapTarget(snapTarget);
                        panel.getPolygonManager().moveVertex(polygonVertexBeingDragged, snapTarget != null ? snapTarget : newNativePolygonCoord);
                        // The polygon cache is cleared after the vertex moves. Otherwise the old
                        // shape would be repainted.
                        panel.getPainter().invalidatePolygonCache();
                        panel.repaint();
                    }
                }
                break;
            case ADJUST_DRT_AREA:
                if (vertexBeingDragged != null && dragStartPoint != null) {
                    double dx_screen = e.getX() - dragStartPoint.getX();
                    double dy_screen = e.getY() - dragStartPoint.getY();

                    double dx_world_display = dx_screen / viewState.getScale();
                    double dy_world_display = -dy_screen / viewState.getScale(); // Y-flipped

                    MStudioCoord newDisplayCoord = new MStudioCoord(
                            vertexDragStartDisplayCoord.getX() + dx_world_display,
                            vertexDragStartDisplayCoord.getY() + dy_world_display
                    );

                    MStudioCoord newNativeCoord;
                    if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                        newNativeCoord = panel.getCoordinateTransformer().transformOsmToMatsim(newDisplayCoord);
                    } else {
                        newNativeCoord = newDisplayCoord;
                    }

                    if (newNativeCoord != null) {
                        vertexBeingDragged.coord = newNativeCoord;
                        // The DRT polygon is rebuilt from its vertices, so it must be rebuilt
                        // after every vertex change.
                        panel.getDrtAreaManager().rebuildPolygon();
                        panel.repaint();
                    }
                }
                break;
            case MEASURE:
                // In freehand measuring, every drag event adds a point. In the other measuring
                // mode, the panel only repaints, presumably to redraw the rubber band to the
                // cursor.
                if (panel.isFreehandMeasurement()) {
                    panel.addMeasurementPoint(e.getPoint(), true);
                } else {
                    panel.repaint();
                }
                break;
            case MOVE_MAP:
                if (lastMousePosition != null) {
                    double dxScreen = e.getX() - lastMousePosition.getX();
                    double dyScreen = e.getY() - lastMousePosition.getY();

                    viewState.pan(-dxScreen / viewState.getScale(), dyScreen / viewState.getScale());

                    lastMousePosition = e.getPoint();
                    panel.repaint();
                }
                break;
            case MOVE_NODE:
                if (nodeBeingDragged != null && nodeDragStartDisplayCoord != null && dragStartPoint != null) {
                    double dx_screen = e.getX() - dragStartPoint.getX();
                    double dy_screen = e.getY() - dragStartPoint.getY();

                    double dx_world_display = dx_screen / viewState.getScale();
                    double dy_world_display = -dy_screen / viewState.getScale();

                    Point2D.Double newDisplayCoord = new Point2D.Double(
                            nodeDragStartDisplayCoord.getX() + dx_world_display,
                            nodeDragStartDisplayCoord.getY() + dy_world_display
                    );

                    // Transformation Step
                    MStudioCoord newMatsimCoord;
                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        newMatsimCoord = transformer.transformOsmToMatsim(
                                new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY()));
                        // A failed transform returns from the whole handler, so the node and its
                        // attached stops stay where they were for this event.
                        if (newMatsimCoord == null) return;
                    } else {
                        newMatsimCoord = new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY());
                    }

                    nodeBeingDragged.setCoord(newMatsimCoord);

                    //move stops
                    for (PtStopFacility stopToMove : stopsToMoveWithNode) {
                        // Each stop gets its own new coordinate object, so it does not share an
                        // instance with the node.
                        stopToMove.setCoord(new MStudioCoord(newMatsimCoord.getX(), newMatsimCoord.getY()));
                    }

                    // Links, transit lines and stops are all drawn from node positions, so all
                    // three caches must be cleared together.
                    panel.getPainter().invalidateLinkCache();
                    panel.getPainter().invalidateTransitLineCache();
                    panel.getPainter().invalidateStopCache();
                    panel.repaint();
                }
                break;
            case MOVE_FACILITY:
                // While a facility connector is being dragged, only the snap link under the cursor
                // is shown. The facility itself does not move.
                if (panel.getFacilityConnectorBeingDragged() != null) {
                    Link snapLink = locator.findLinkAtScreenPos(e.getPoint(), 30.0);
                    panel.setCurrentSnapLink(snapLink);
                    panel.repaint();
                } else if (facilityBeingDragged != null) {
                    double dx_screen = e.getX() - dragStartPoint.getX();
                    double dy_screen = e.getY() - dragStartPoint.getY();

                    double dx_world_display = dx_screen / viewState.getScale();
                    double dy_world_display = -dy_screen / viewState.getScale();

                    Point2D.Double newDisplayCoord = new Point2D.Double(
                            facilityDragStartDisplayCoord.getX() + dx_world_display,
                            facilityDragStartDisplayCoord.getY() + dy_world_display
                    );

                    // Transformation Step
                    MStudioCoord newMatsimCoord = panel.getDrawOsmBackground() && transformer.isTransformNeeded()
                            ? transformer.transformOsmToMatsim(new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY()))
                            : new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY());

                    if (newMatsimCoord != null) {
                        facilityBeingDragged.setCoord(newMatsimCoord);

                        // Also update the plan activities affected by this move.
                        for (PlanActivity act : activitiesAffectedByMove) {
                            act.setCoord(newMatsimCoord);
                        }

                        // The plan caches are cleared only when some activity actually moved.
                        if (!activitiesAffectedByMove.isEmpty()) {
                            panel.getPainter().invalidatePlanLegCache();
                            panel.getPainter().invalidatePlanActivityCache();
                        }

                        panel.repaint();
                    }
                }
                break;
            case MOVE_PLAN_ACTIVITY:
                if (draggedPlanActivityId != null) {
                    // Snapping to a facility within 8 px takes the facility's native coordinate
                    // directly, so no transform is done for it.
                    Facility snapFacility = locator.findFacilityAtScreenPos(e.getPoint(), 8.0);
                    MStudioCoord newMatsimCoord;

                    if (snapFacility != null) {
                        newMatsimCoord = snapFacility.getCoord();
                        panel.setCurrentSnapFacility(snapFacility);
                    } else {
                        panel.setCurrentSnapFacility(null);
                        Point2D newDisplayCoord = panel.getMouseWorldCoords();
                        if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                            newMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY()));
                        } else {
                            newMatsimCoord = new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY());
                        }
                    }

                    if (newMatsimCoord != null) {
                        panel.getPopulationManager().moveActivity(draggedPlanActivityId, newMatsimCoord);
                        panel.getPainter().invalidatePlanLegCache();
                        panel.getPainter().invalidatePlanActivityCache();
                        panel.repaint();
                    }
                }
                break;
            case MOVE_COUNT:
                if (panel.getCountBeingDragged() != null) {
                    Link snapLink = locator.findLinkAtScreenPos(e.getPoint(), 30.0);
                    panel.setCurrentSnapLink(snapLink);
                    panel.repaint();
                }
                break;
            case MOVE_SELECTION:
                if (isDraggingSelection) {
                    double dx_screen = e.getX() - dragStartPoint.getX();
                    double dy_screen = e.getY() - dragStartPoint.getY();

                    double dx_world_display = dx_screen / viewState.getScale();
                    double dy_world_display = -dy_screen / viewState.getScale();

                    for (Node node : selectionModel.getSelectedNodes()) {
                        // Start coordinates are stored in native form and turned into display form
                        // again on each event. Nodes that were not captured when the drag began
                        // are skipped.
                        MStudioCoord originalMatsimCoord = selectionDragStartCoords.get(node.getId());
                        if (originalMatsimCoord == null) continue;

                        MStudioCoord originalDisplayCoord = locator.getDisplayCoord(originalMatsimCoord);

                        Point2D.Double newDisplayCoord = new Point2D.Double(
                                originalDisplayCoord.getX() + dx_world_display,
                                originalDisplayCoord.getY() + dy_world_display
                        );

                        MStudioCoord newMatsimCoord;
                        if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                            newMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY()));
                        } else {
                            newMatsimCoord = new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY());
                        }

                        if (newMatsimCoord != null) {
                            node.setCoord(newMatsimCoord);
                        }
                    }

                    // Stops take on their parent node's coordinate after all nodes have moved.
                    // This is why stops follow nodes even when a transform failed and the node
                    // kept its old position. A stop is looked up first in the transit schedule and
                    // then in the DRT schedule.
                    if (stopsToMoveWithSelection != null) {
                        for (Map.Entry<Id<PtStopFacility>, Id<Node>> entry : stopsToMoveWithSelection.entrySet()) {
                            PtStopFacility stop = panel.getTransitManager().getTransitSchedule().getFacilities().get(entry.getKey());
                            if (stop == null && panel.getDrtStopsManager() != null) {
                                stop = panel.getDrtStopsManager().getDrtSchedule().getFacilities().get(entry.getKey());
                            }
                            Node parentNode = panel.getNetwork().getNodes().get(entry.getValue());
                            if (stop != null && parentNode != null) {
                                stop.setCoord(parentNode.getCoord());
                            }
                        }
                    }

                    panel.getPainter().invalidateLinkCache();
                    panel.getPainter().invalidateTransitLineCache();
                    panel.getPainter().invalidateStopCache();
                    panel.repaint();
                }
                break;
            case ROTATE_SELECTED:
                if (isDraggingSelection) {
                    Point2D currentMouseWorldPos = viewState.screenToWorld(e.getPoint());

                    // The rotation angle is the change in the cursor's bearing around the pivot
                    // since the press. The rotation is worked out in display space, so the node
                    // positions are not distorted when a transform is in use.
                    double currentAngle = Math.atan2(
                            currentMouseWorldPos.getY() - rotationPivotPoint.getY(),
                            currentMouseWorldPos.getX() - rotationPivotPoint.getX()
                    );

                    double deltaAngle = currentAngle - initialRotationAngle;

                    for (Node node : selectionModel.getSelectedNodes()) {
                        MStudioCoord originalMatsimCoord = selectionRotationStartCoords.get(node.getId());
                        if (originalMatsimCoord == null) continue;

                        MStudioCoord originalDisplayCoord = locator.getDisplayCoord(originalMatsimCoord);

                        double dx = originalDisplayCoord.getX() - rotationPivotPoint.getX();
                        double dy = originalDisplayCoord.getY() - rotationPivotPoint.getY();

                        // Standard 2D rotation about the pivot. For example, with dx=1, dy=0 and a
                        // delta of 90 degrees, the node lands at pivot+(0,1).
                        double rotatedX = rotationPivotPoint.getX() + dx * Math.cos(deltaAngle) - dy * Math.sin(deltaAngle);
                        double rotatedY = rotationPivotPoint.getY() + dx * Math.sin(deltaAngle) + dy * Math.cos(deltaAngle);

                        MStudioCoord newMatsimCoord;
                        if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                            newMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(rotatedX, rotatedY));
                        } else {
                            newMatsimCoord = new MStudioCoord(rotatedX, rotatedY);
                        }

                        if (newMatsimCoord != null) {
                            node.setCoord(newMatsimCoord);
                        }
                    }

                    //Move stops
                    if (stopsToMoveWithSelection != null) {
                        for (Map.Entry<Id<PtStopFacility>, Id<Node>> entry : stopsToMoveWithSelection.entrySet()) {
                            PtStopFacility stop = panel.getTransitManager().getTransitSchedule().getFacilities().get(entry.getKey());
                            if (stop == null && panel.getDrtStopsManager() != null) {
                                stop = panel.getDrtStopsManager().getDrtSchedule().getFacilities().get(entry.getKey());
                            }
                            Node parentNode = panel.getNetwork().getNodes().get(entry.getValue());
                            if (stop != null && parentNode != null) {
                                stop.setCoord(parentNode.getCoord());
                            }
                        }
                    }

                    panel.getPainter().invalidateLinkCache();
                    panel.getPainter().invalidateTransitLineCache();
                    panel.getPainter().invalidateStopCache();
                    panel.repaint();
                }
                break;
            case CONNECT_NETWORK:
                // The node follows the cursor exactly, without a press offset. The nearest node
                // within 30 is then kept as the connect target, and it can be null.
                if (nodeToConnect == null) break;

                Point2D newDisplayCoord = viewState.screenToWorld(e.getPoint());
                MStudioCoord newMatsimCoord = panel.getDrawOsmBackground() && transformer.isTransformNeeded()
                        ? transformer.transformOsmToMatsim(new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY()))
                        : new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY());

                if (newMatsimCoord != null) {
                    nodeToConnect.setCoord(newMatsimCoord);

                    for (PtStopFacility stopToMove : stopsToMoveWithNode) {
                        stopToMove.setCoord(newMatsimCoord);
                    }
                }

                // The search starts from the node's position that was just updated.
                targetNode = locator.findNearestNode(nodeToConnect, 30.0);

                panel.getPainter().invalidateLinkCache();
                panel.getPainter().invalidateTransitLineCache();
                panel.getPainter().invalidateStopCache();
                panel.repaint();
                break;
            case ADD_MULTIPLE_NODES_AND_LINKS:
                // Path points are only added after a press has been recorded.
                if (dragStartPoint == null) {
                    break;
                }

                panel.getCurrentPathPoints().add(panel.getMouseWorldCoords());
                panel.repaint();
                break;

            case EDIT_TRANSIT_ROUTE:
                if (isDraggingRoute) {
                    panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                    Link viaLink = null;
                    PtStopFacility stopUnderMouse = locator.findStopFacilityAtScreenPos(e.getPoint(), 8.0);
                    // A stop under the cursor makes its link the via link. Bare links are only
                    // picked while dragging a via point, when isDraggingRouteStart is null, so
                    // start and end drags snap only to stops.
                    if (stopUnderMouse != null && stopUnderMouse.getLinkId() != null) {
                        viaLink = panel.getNetwork().getLinks().get(stopUnderMouse.getLinkId());
                    } else if (isDraggingRouteStart == null) {
                        viaLink = locator.findLinkAtScreenPos(e.getPoint(), 8.0);
                    }

                    // The previous preview is cleared first, so a failed or skipped route does not
                    // keep showing an old path.
                    activeDraggedPaths.clear();
                    panel.setTemporarySnappedPath(null);

                    if (viaLink == null || panel.getActiveSnappedRoute() == null || activeRouteBatch.isEmpty()) {
                        panel.repaint();
                        break;
                    }

                    for (PtRoute route : activeRouteBatch) {
                        RouteEditContext ctx = routeEditContexts.get(route);
                        if (ctx == null || ctx.anchorStart == null || ctx.anchorEnd == null) continue;

                        // 1. DIRECTION FILTER: use the opposite link if the via link points against the route
                        Link routeViaLink = viaLink;
                        double ctxDx = ctx.anchorEnd.getCoord().getX() - ctx.anchorStart.getCoord().getX();
                        double ctxDy = ctx.anchorEnd.getCoord().getY() - ctx.anchorStart.getCoord().getY();
                        double viaDx = viaLink.getToNode().getCoord().getX() - viaLink.getFromNode().getCoord().getX();
                        double viaDy = viaLink.getToNode().getCoord().getY() - viaLink.getFromNode().getCoord().getY();

                        // A negative dot product means the via link points against the
                        // anchor-to-anchor direction, so the opposite link is used instead. A
                        // route with no opposite link is skipped for this event.
                        if ((ctxDx * viaDx + ctxDy * viaDy) < 0) {
                            Link opposite = getOppositeLink(viaLink, panel.getNetwork());
                            if (opposite != null) {
                                routeViaLink = opposite;
                            } else {
                                continue;
                            }
                        }

                        // 2. PATH BUILDING
                        Link startLink = ctx.anchorStart;
                        Link endLink = ctx.anchorEnd;

                        List<Id<Link>> newIntermediatePath;
                        // The argument order follows isDraggingStart. A start drag routes from the
                        // via link to the end anchor, an end drag routes from the start anchor to
                        // the via link, and a via drag goes start to end through the via link. The
                        // dragged anchor is then replaced by the via link.
                        if (Boolean.TRUE.equals(ctx.isDraggingStart)) {
                            newIntermediatePath = panel.calculateConstrainedShortestPath(routeViaLink, endLink, startLink);
                            startLink = routeViaLink;
                        } else if (Boolean.FALSE.equals(ctx.isDraggingStart)) {
                            newIntermediatePath = panel.calculateConstrainedShortestPath(startLink, routeViaLink, endLink);
                            endLink = routeViaLink;
                        } else {
                            newIntermediatePath = panel.calculateConstrainedShortestPath(startLink, endLink, routeViaLink);
                        }

                        if (newIntermediatePath == null) continue;

                        // 3. STITCH PATHS (join the static parts with the dragged parts)
                        List<Id<Link>> fullVizPath = new ArrayList<>();

                        // When there is no prefix or suffix, the dragged start or end link is
                        // added on its own, so the preview still begins or ends on it.
                        if (ctx.prefix != null && !ctx.prefix.isEmpty()) {
                            fullVizPath.addAll(ctx.prefix);
                        } else if (Boolean.TRUE.equals(ctx.isDraggingStart)) {
                            fullVizPath.add(startLink.getId());
                        }

                        fullVizPath.addAll(newIntermediatePath);

                        if (ctx.suffix != null && !ctx.suffix.isEmpty()) {
                            fullVizPath.addAll(ctx.suffix);
                        } else if (Boolean.FALSE.equals(ctx.isDraggingStart)) {
                            fullVizPath.add(endLink.getId());
                        }

                        // 4. CLEAN UP AND SAVE FOR LIVE PREVIEW
                        if (fullVizPath.size() > 1) {
                            List<Id<Link>> cleanedPath = new ArrayList<>();
                            cleanedPath.add(fullVizPath.get(0));
                            for (int i = 1; i < fullVizPath.size(); i++) {
                                // Filter consecutive duplicates
                                if (!fullVizPath.get(i).equals(fullVizPath.get(i - 1))) {
                                    cleanedPath.add(fullVizPath.get(i));
                                }
                            }
                            activeDraggedPaths.put(route, cleanedPath);
                        } else {
                            activeDraggedPaths.put(route, fullVizPath);
                        }

                        // The intermediate path is cleaned the same way, separately from the full
                        // path, and stored for the commit step.
                        if (!newIntermediatePath.isEmpty()) {
                            List<Id<Link>> cleanedInter = new ArrayList<>();
                            cleanedInter.add(newIntermediatePath.get(0));
                            for (int i = 1; i < newIntermediatePath.size(); i++) {
                                if (!newIntermediatePath.get(i).equals(newIntermediatePath.get(i - 1))) {
                                    cleanedInter.add(newIntermediatePath.get(i));
                                }
                            }
                            activeDraggedIntermediatePaths.put(route, cleanedInter);
                        } else {
                            activeDraggedIntermediatePaths.put(route, newIntermediatePath);
                        }
                    }

                    panel.repaint();
                }
                break;

            case SELECT:
            case ZOOM_IN:
            case ZOOM_OUT:
            case EXPORT_3D:
            case SPIDER_VIEW:
                // These modes draw a rubber-band rectangle in screen pixels. It is normalised with
                // min and abs, so it works for a drag in any direction.
                if (dragStartPoint != null) {
                    Point dragCurrent = e.getPoint();
                    panel.setSelectionRectangle(new Rectangle2D.Double(
                            Math.min(dragStartPoint.x, dragCurrent.x),
                            Math.min(dragStartPoint.y, dragCurrent.y),
                            Math.abs(dragStartPoint.x - dragCurrent.x),
                            Math.abs(dragStartPoint.y - dragCurrent.y)));
                    panel.repaint();
                }
                break;

            default:
                break;
        }
    }

}
