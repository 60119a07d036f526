package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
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
import de.quavario.studio.counts.DialogCountAttributes;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Mouse handler of the studio panel. A mouse press is dispatched by the current
 * mode to annotation, polygon, DRT, transit, count and network editing behaviour.
 */
public class PanelInteractionHandler extends MouseAdapter {
    private final QuavaRioPanel panel;
    private final ViewState viewState;
    private final SelectionModel selectionModel;
    private final ElementLocator locator;  
    private final CoordinateTransformer transformer;
    private Point lastMousePosition; // Coordinates of the last mouse event

    private Point dragStartPoint; // Press point of the current drag
    private Node nodeBeingDragged;
    private PlanElementId draggedPlanActivityId = null;
    private Point2D nodeDragStartDisplayCoord;
    private List<PtStopFacility> stopsToMoveWithNode = new ArrayList<>();
    private Node nodeToConnect;
    private MStudioCoord nodeToConnectOriginalCoord;
    private Point2D rotationPivotPoint;
    private double initialRotationAngle;
    // Node coordinates at the start of a rotation, and stops that follow the selected nodes
    private Map<Id<Node>, MStudioCoord> selectionRotationStartCoords;
    private Map<Id<PtStopFacility>, Id<Node>> stopsToMoveWithSelection;
    private TransitManager transitManager;
    private boolean isDraggingSelection = false;
    private boolean isDraggingRoute = false;
    private Boolean isDraggingRouteStart = null;
    private boolean isRightClickInteraction = false;
    private List<PtRoute> activeRouteBatch = new ArrayList<>();

    static class RouteEditContext {
        List<Id<Link>> prefix;
        List<Id<Link>> suffix;
        Link anchorStart;
        Link anchorEnd;
        Boolean isDraggingStart;
    }
    private Map<PtRoute, RouteEditContext> routeEditContexts = new HashMap<>();
    private Map<Id<Node>, MStudioCoord> selectionDragStartCoords; // For undo when moving selection
    private Facility facilityBeingDragged;
    private Point2D facilityDragStartDisplayCoord;
    // Activities located at the facility being dragged
    private List<PlanActivity> activitiesAffectedByMove = new ArrayList<>();
    private AnnotationManager.Annotation annotationBeingDragged;
    private Point2D annotationDragOffset; // Offset from mouse click to item's start point

    // For DRT Area Adjustment
    private DrtAreaManager.Vertex vertexBeingDragged;
    private Point2D vertexDragStartDisplayCoord;

    // For Polygon Adjustment
    private PolygonLayerManager.VertexRef polygonVertexBeingDragged;
    private Point2D polygonVertexDragStartDisplayCoord;

    @Override
    public void mousePressed(MouseEvent e) {
        OsmTileFetcher fetcher = panel.getOsmTileFetcher();
        if (SwingUtilities.isLeftMouseButton(e) && fetcher != null
                && fetcher.handleAttributionClick(e.getPoint(), panel)) {
            e.consume();
            return;
        }
        // Finish any active inline comment editing on mouse press elsewhere
        if (panel.getCommentBeingEdited() != null) {
            if (!panel.getInlineCommentEditor().getBounds().contains(e.getPoint())) {
                panel.commitInlineCommentEdit();
                e.consume();
                return;
            }
            return;
        }

        lastMousePosition = e.getPoint();
        stopsToMoveWithNode.clear(); // Clear stops from previous drag
        panel.setMouseWorldCoords(viewState.screenToWorld(e.getPoint())); // Convert screen to world for comparison

        // A right-click or popup trigger only records the press point and ends here, so no mode
        // logic below runs for it.
        if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
            isRightClickInteraction = true;
            dragStartPoint = e.getPoint();
            return; // Handled
        }
        isRightClickInteraction = false;

        // Modes that are handled completely on a left click
        if (SwingUtilities.isLeftMouseButton(e)) {
            switch (panel.getCurrentMode()) {
                case ANNOTATION_MOVE:
                    AnnotationManager.Annotation found = panel.getAnnotationManager().findAnnotationAt(panel.getMouseWorldCoords(), 8.0 , panel);
                    if (found != null) {
                        panel.getAppReference().getUndoRedoManager().saveAnnotationBeforeMove(found); // Save state before moving
                        annotationBeingDragged = found;
                        dragStartPoint = e.getPoint();
                        // Calculate offset from mouse click to the item's origin point
                        if (annotationBeingDragged instanceof AnnotationManager.Comment) {
                            // Convert world position to display coordinate for comparison
                            MStudioCoord displayCoord = panel.getDisplayCoord(((AnnotationManager.Comment) annotationBeingDragged).position);
                            Point2D commentScreenPos = panel.getViewState().worldToScreen(displayCoord);
                            annotationDragOffset = new Point2D.Double(e.getPoint().getX() - commentScreenPos.getX(), e.getPoint().getY() - commentScreenPos.getY());
                        } else {
                            annotationDragOffset = new Point2D.Double(0, 0); // No specific origin for now
                        }
                    } else {
                        // If no annotation was found, allow normal selection behavior
                        handleSingleSelection(e.getPoint(), e.isControlDown() || e.isShiftDown());
                    }
                    return;
                case ANNOTATION_DRAW:
                case ANNOTATION_HIGHLIGHT:
                    Color color = (panel.getCurrentMode() == QuavaRioPanel.Mode.ANNOTATION_HIGHLIGHT) ? new Color(255, 255, 0, 100) : Color.RED;
                    float strokeWidth = (panel.getCurrentMode() == QuavaRioPanel.Mode.ANNOTATION_HIGHLIGHT) ? 15f : 2f;

    
                    // --- COORDINATE CONVERSION LOGIC  ---
                    Point2D startPointDisplay = panel.getMouseWorldCoords();
                    MStudioCoord startPointNative;
    
                    // If the OSM background is visible, we must convert the display coordinate back to the native (MATSim) system.
                    if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                        startPointNative = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(startPointDisplay.getX(), startPointDisplay.getY()));
                    } else {
                        startPointNative = new MStudioCoord(startPointDisplay.getX(), startPointDisplay.getY());
                    }
    
                    // If conversion fails (e.g., outside projection bounds), ignore the click.
                    if (startPointNative == null) {
                        return;
                    }
                    // --- END OF CONVERSION LOGIC ---
    
                    // Pass the converted MATSim coordinate to the AnnotationManager.
                    panel.getAnnotationManager().startDrawing(new Point2D.Double(startPointNative.getX(), startPointNative.getY()), color, strokeWidth, 
                        (panel.getCurrentMode() == QuavaRioPanel.Mode.ANNOTATION_DRAW ? AnnotationManager.Tool.PEN : AnnotationManager.Tool.HIGHLIGHTER));
                    return;
                    
                case ANNOTATION_COMMENT:
                    Point2D clickCoords = viewState.screenToWorld(e.getPoint());
                    MStudioCoord matsimCoordForAnnotation;

                    if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                        matsimCoordForAnnotation = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(clickCoords.getX(), clickCoords.getY()));
                    } else {
                        matsimCoordForAnnotation = new MStudioCoord(clickCoords.getX(), clickCoords.getY());
                    }

                    if (matsimCoordForAnnotation == null) {
                        return; // Don't add a comment if the click was outside the map area
                    }

                    AnnotationManager.Comment newComment = new AnnotationManager.Comment(matsimCoordForAnnotation, "New Comment...", new Color(255, 255, 160));
                    panel.getAnnotationManager().addAnnotation(newComment);
                    if (panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().recordAnnotationAddition(newComment);
                    }

                    // Start inline editing immediately
                    panel.startInlineCommentEdit(newComment, e.getPoint());
                    panel.getAppReference().rebuildLayerControls();
                    panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
                    return;

                case ANNOTATION_ERASE:
                    AnnotationManager.Annotation toErase = panel.getAnnotationManager().findAnnotationAt(panel.getMouseWorldCoords(), 10.0, panel);
                    if (toErase != null) {
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            panel.getAppReference().getUndoRedoManager().recordDeletion(null, null, null, null, null, null, null, null, Collections.singleton(toErase), null);
                        }
                        panel.getAnnotationManager().removeAnnotation(toErase);
                        panel.repaint();
                    }
                    return;
                case ADD_DRT_AREA:
                    Point2D clickCoords2 = panel.getMouseWorldCoords(); // Use world coords
                    MStudioCoord matsimCoord;

                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        matsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(clickCoords2.getX(), clickCoords2.getY()));
                    } else {
                        matsimCoord = new MStudioCoord(clickCoords2.getX(), clickCoords2.getY());
                    }
                    if (matsimCoord != null) {
                        panel.getDrtAreaManager().addVertex(matsimCoord);
                        panel.getAppReference().rebuildLayerControls();
                        panel.repaint();
                    }
                    return;
                case ADD_POLYGON: {
                    // Convert click to native coordinates (handles OSM reprojection).
                    MStudioCoord polygonCoord = toMatsimCoord(e.getPoint());
                    if (polygonCoord == null) return; // click outside definition area

                    PolygonLayerManager polygonMgr = panel.getPolygonManager();

                    // Snap onto an existing vertex or edge unless Shift overrides it.
                    if (!e.isShiftDown()) {
                        // Dividing by the view scale turns a fixed pixel distance into world
                        // units. For example, at a scale of 2 pixels per unit, 10 pixels is 5
                        // world units.
                        double tolerance = 10.0 / viewState.getScale(); // 10 pixels in world units
                        MStudioCoord snapped = polygonMgr.findSnapTarget(polygonCoord, tolerance, null);
                        if (snapped != null) {
                            polygonCoord = snapped;
                        }
                    }

                    PolygonLayerManager.PolygonFeature created = polygonMgr.addVertex(polygonCoord);
                    if (created != null) {
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            panel.getAppReference().getUndoRedoManager().recordPolygonCreation(created);
                        }
                        panel.getPainter().invalidatePolygonCache();
                        panel.getAppReference().rebuildLayerControls();
                        panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
                        panel.onDataChanged();
                    }
                    panel.repaint();
                    return;
                }
                case ADJUST_POLYGON: {
                    MStudioCoord adjustPolygonCoord = toMatsimCoord(e.getPoint());
                    if (adjustPolygonCoord == null) return;
                    PolygonLayerManager polygonMgr = panel.getPolygonManager();
                    double tolerance = 8.0 / viewState.getScale(); // 8 screen pixels to world units

                    PolygonLayerManager.VertexRef clickedPolygonVertex = polygonMgr.findVertexAt(adjustPolygonCoord, tolerance);

                    // Alt-click is tested before the double-click and drag branches, so Alt on a
                    // corner always deletes it and never starts a drag.
                    if (clickedPolygonVertex != null && e.isAltDown()) {
                        // Alt-click removes a corner; a ring must keep at least three.
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            panel.getAppReference().getUndoRedoManager().recordPolygonGeometry(clickedPolygonVertex.feature);
                        }
                        boolean removed = polygonMgr.deleteVertex(clickedPolygonVertex);
                        if (!removed) {
                            JOptionPane.showMessageDialog(panel,
                                    "A polygon ring needs at least three corners.",
                                    "Delete Vertex", JOptionPane.INFORMATION_MESSAGE);
                        }
                        panel.getPainter().invalidatePolygonCache();
                        panel.onDataChanged();
                        panel.repaint();
                        return;
                    }

                    // A double-click inserts a corner only when it does not hit an existing
                    // corner.
                    if (clickedPolygonVertex == null && e.getClickCount() == 2) {
                        // Double-click on the ring inserts a corner exactly there.
                        PolygonLayerManager.VertexRef inserted = polygonMgr.insertVertexAt(adjustPolygonCoord, tolerance);
                        if (inserted != null) {
                            if (panel.getAppReference().getUndoRedoManager() != null) {
                                panel.getAppReference().getUndoRedoManager().recordPolygonGeometryBeforeInsert(inserted);
                            }
                            panel.getPainter().invalidatePolygonCache();
                            panel.onDataChanged();
                            panel.repaint();
                        }
                        return;
                    }

                    if (clickedPolygonVertex != null) {
                        // Start dragging the clicked corner.
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            panel.getAppReference().getUndoRedoManager().recordPolygonGeometry(clickedPolygonVertex.feature);
                        }
                        polygonVertexBeingDragged = clickedPolygonVertex;
                        dragStartPoint = e.getPoint();
                        MStudioCoord displayVertexCoord = locator.getDisplayCoord(clickedPolygonVertex.coord);
                        polygonVertexDragStartDisplayCoord = new Point2D.Double(displayVertexCoord.getX(), displayVertexCoord.getY());
                    } else {
                        // Only features of the editable layer can be selected here.
                        PolygonLayerManager.PolygonFeature clickedFeature = locator.findPolygonAtScreenPos(e.getPoint());
                        // Polygons from layers that cannot be edited are treated as a click on
                        // empty space.
                        if (clickedFeature != null && polygonMgr.getLayerOf(clickedFeature) != polygonMgr.getEditableLayer()) {
                            clickedFeature = null;
                        }
                        if (clickedFeature != null) {
                            selectionModel.toggleSelection(clickedFeature);
                            selectionModel.notifyListener();
                        } else if (!e.isShiftDown() && !e.isControlDown()) {
                            selectionModel.clearPolygonSelection();
                            selectionModel.notifyListener();
                        }
                        panel.repaint();
                    }
                    return;
                }
                case DRAW_POP_MODIFIER_AREA:
                    // Add vertex to pop modifier polygon
                    Point2D pmClickCoords = panel.getMouseWorldCoords();
                    MStudioCoord pmMatsimCoord;

                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        pmMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(pmClickCoords.getX(), pmClickCoords.getY()));
                    } else {
                        pmMatsimCoord = new MStudioCoord(pmClickCoords.getX(), pmClickCoords.getY());
                    }
                    if (pmMatsimCoord != null) {
                        panel.addPopModifierVertex(pmMatsimCoord);
                        panel.repaint();
                    }
                    return;
                case POLYGON_SELECT:
                    // Add vertex to polygon selection polygon
                    Point2D psClickCoords = panel.getMouseWorldCoords();
                    MStudioCoord psMatsimCoord;
                    
                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        psMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(psClickCoords.getX(), psClickCoords.getY()));
                    } else {
                        psMatsimCoord = new MStudioCoord(psClickCoords.getX(), psClickCoords.getY());
                    }
                    if (psMatsimCoord != null) {
                        // If starting a new polygon selection (no vertices yet), clear existing selection unless appending
                        if (panel.getPolygonSelectVertices().isEmpty() && !e.isShiftDown() && !e.isControlDown()) {
                            selectionModel.clearSelection();
                            selectionModel.notifyListener();
                        }
                        panel.addPolygonSelectVertex(psMatsimCoord, e.isShiftDown() || e.isControlDown());
                        panel.repaint();
                    }
                    return;
                case SPLIT_LINK:
                    handleSplitLinkClick(e);                    
                    return;
                case ADJUST_DRT_AREA:
                    Point2D adjustClickCoords = panel.getMouseWorldCoords();
                    MStudioCoord adjustMatsimCoord;

                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        adjustMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(adjustClickCoords.getX(), adjustClickCoords.getY()));
                    } else {
                        adjustMatsimCoord = new MStudioCoord(adjustClickCoords.getX(), adjustClickCoords.getY());
                    }

                    if (adjustMatsimCoord == null) return;

                    // A clicked vertex starts a drag; otherwise the clicked polygon is toggled in the selection.
                    DrtAreaManager.Vertex clickedVertex = panel.getDrtAreaManager().findVertexAt(adjustMatsimCoord, 10.0 / viewState.getScale());
                    if (clickedVertex != null) {
                        // When starting to adjust a vertex, find its parent polygon and save its state for undo.
                        DrtAreaManager.DrtPolygon parentPolygon = panel.getDrtAreaManager().getPolygons().stream()
                                .filter(p -> p.getVertices().contains(clickedVertex))
                                .findFirst().orElse(null);
                        if (parentPolygon != null) {
                            // This undo manager is called without the null check used elsewhere.
                            panel.getAppReference().getUndoRedoManager().recordDrtAreaAdjust(parentPolygon);
                        }
                        vertexBeingDragged = clickedVertex;
                        dragStartPoint = e.getPoint();
                        MStudioCoord displayVertexCoord = locator.getDisplayCoord(vertexBeingDragged.coord);
                        vertexDragStartDisplayCoord = new Point2D.Double(displayVertexCoord.getX(), displayVertexCoord.getY());
                    } else {
                        DrtAreaManager.DrtPolygon clickedPolygon = locator.findDrtAreaAtScreenPos(e.getPoint());
                        if (clickedPolygon != null) selectionModel.toggleSelection(clickedPolygon);
                        else if (!e.isShiftDown() && !e.isControlDown()) selectionModel.clearDrtAreaSelection();
                    }
                    return;
            }
        }

        QuavaRioPanel.Mode studioPanelMode = panel.getCurrentMode();
        UndoRedoManager undoMgr = panel.getAppReference().getUndoRedoManager();
        // For move modes the pre-move state is saved at press time, before the mode branches below
        // begin the drag.
        if (SwingUtilities.isLeftMouseButton(e) && undoMgr != null) {
            if (studioPanelMode == QuavaRioPanel.Mode.MOVE_NODE) {
                // Just check if clicked on a node to save its state
                Node clickedNode = locator.findNodeAtScreenPos(e.getPoint(), 8.0);
                if (clickedNode != null) {
                    undoMgr.saveNodeBeforeMove(clickedNode);
                }
            } else if (studioPanelMode == QuavaRioPanel.Mode.MOVE_FACILITY) {
                // Just check if clicked on a facility to save its state
                Facility clickedFac = locator.findFacilityAtScreenPos(e.getPoint(), 8.0);
                if (clickedFac != null) {
                    undoMgr.saveFacilityBeforeMove(clickedFac);
                }
            } else if (studioPanelMode == QuavaRioPanel.Mode.MOVE_PLAN_ACTIVITY) {
                // Just check if we're grabbing an activity.
                PlanElementId pid = locator.findPlanActivityAtScreenPos(e.getPoint(), 8.0);
                if (pid != null) {
                     // The located activity id is resolved through person, plan index and element
                     // index, and only a real activity is saved.
                     Person p = panel.getPopulationManager().getPopulation().getPersons().get(pid.personId());
                     Plan plan = p.getPlans().get(pid.planIndex());
                     PlanElement pe = plan.getPlanElements().get(pid.elementIndex());
                     if (pe instanceof PlanActivity) {
                         undoMgr.saveActivityBeforeMove(pid, (PlanActivity)pe);
                     }
                }
            }
        }
        QuavaRioPanel.Mode currentMode = panel.getCurrentMode();
        // SPIDER_VIEW is matched here already, so its own empty branch further down is never
        // reached.
        if (currentMode == QuavaRioPanel.Mode.MOVE_MAP || 
            currentMode == QuavaRioPanel.Mode.SELECT || currentMode == QuavaRioPanel.Mode.ZOOM_IN || 
            currentMode == QuavaRioPanel.Mode.ZOOM_OUT || currentMode == QuavaRioPanel.Mode.EXPORT_3D ||
            currentMode == QuavaRioPanel.Mode.SPIDER_VIEW) {
            // Navigation and selection modes: remember the press point and clear the selection rectangle
            dragStartPoint = e.getPoint();
            panel.setSelectionRectangle(null);
        } else if (currentMode == QuavaRioPanel.Mode.MEASURE) {
            if (SwingUtilities.isLeftMouseButton(e)) {  
                panel.addMeasurementPoint(e.getPoint(), false);
            } 
        } else if (currentMode == QuavaRioPanel.Mode.SPIDER_VIEW) {
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_NODE) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Node clickedNode = locator.findNodeAtScreenPos(e.getPoint(), 8.0);
                if (clickedNode != null) {
                    nodeBeingDragged = clickedNode;
                    dragStartPoint = e.getPoint(); // Store initial mouse press point
                    MStudioCoord matsimNodeCoord = clickedNode.getCoord();
                    MStudioCoord displayNodeCoord = matsimNodeCoord; // Default to native

                    // The drag start is kept in display coordinates to match mouse movement; if
                    // the transform fails, the native coordinate is used.
                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        MStudioCoord transformed = transformer.transformMatsimToOsm(matsimNodeCoord);
                        if (transformed != null) {
                            displayNodeCoord = transformed;
                        }
                    }
                    nodeDragStartDisplayCoord = new Point2D.Double(displayNodeCoord.getX(), displayNodeCoord.getY());
                    if (panel.getTransitManager() != null && 
                        panel.getTransitManager().getTransitSchedule() != null && 
                        panel.getTransitManager().getTransitSchedule().getFacilities() != null) {
                            // store the node's native coord before dragging
                            MStudioCoord originalNodeMatsimCoord = clickedNode.getCoord();
                            // The facilities are copied before the loop, so changes to the
                            // schedule during the scan do not affect it.
                            Collection<PtStopFacility> facilitiesToIterate = new ArrayList<>(panel.getTransitManager().getTransitSchedule().getFacilities().values());
                            for (PtStopFacility stop : facilitiesToIterate) {
                                // Stops follow a node only when their coordinate is exactly equal
                                // to the node's, not merely close to it.
                                if (stop.getCoord().equals(originalNodeMatsimCoord)) {
                                    stopsToMoveWithNode.add(stop);
                                }
                            }
                    }
                    // Find DRT stops (which are PtStopFacilities too)
                    if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
                        MStudioCoord originalNodeMatsimCoord = clickedNode.getCoord();
                        for (PtStopFacility stop : panel.getDrtStopsManager().getDrtSchedule().getFacilities().values()) {
                            if (stop.getCoord().equals(originalNodeMatsimCoord)) {
                                stopsToMoveWithNode.add(stop);
                            }
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_PLAN_ACTIVITY) {
            PlanElementId activityToMove = locator.findPlanActivityAtScreenPos(e.getPoint(), 8.0);
            if (activityToMove != null) {
                draggedPlanActivityId = activityToMove;
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_FACILITY) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Point2D clickCoords = viewState.screenToWorld(e.getPoint());
                // Unlike the other modes, this transform runs whenever the background is drawn,
                // without checking whether a transform is needed.
                MStudioCoord matsimCoord = panel.getDrawOsmBackground() ? transformer.transformOsmToMatsim(new MStudioCoord(clickCoords.getX(), clickCoords.getY())) : new MStudioCoord(clickCoords.getX(), clickCoords.getY());

                if (matsimCoord != null) {
                    String idStr = panel.getFacilitiesManager().suggestNextFacilityId();
                    // A blank or null suggested id means no facility is created.
                    if (idStr != null && !idStr.trim().isEmpty()) {
                    
                        Id<Facility> newId = Id.createId(idStr.trim(), Facility.class);
            
                        Facility newFacility = panel.getFacilitiesManager().createAndAddFacility(newId, matsimCoord);
                        // A null return means the id is already taken.
                        if (newFacility == null) {
                            JOptionPane.showMessageDialog(panel, "Facility with ID '" + newId + "' already exists.", "ID Exists", JOptionPane.WARNING_MESSAGE);
                        } else {
                            if (panel.getAppReference().getUndoRedoManager() != null) {
                                panel.getAppReference().getUndoRedoManager().recordFacilityAddition(newFacility.getId());
                            }
                            panel.onDataChanged();
                            panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
                            selectionModel.notifyListener();
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_FACILITY) {
            if (SwingUtilities.isLeftMouseButton(e)) {

                // --- Check if we clicked near a facility connector "blob" ---
                if (panel.getDrawFacilityConnectors() && panel.getFacilitiesManager() != null && panel.getNetwork() != null) {
                    Point2D mousePos = e.getPoint();
                    double tolerance = 8.0; // Pixels tolerance
                    Facility clickedConnectorFac = null;
                    Facility clickedSelectedConnectorFac = null;
                    double minDist = Double.MAX_VALUE;
                    double minSelectedDist = Double.MAX_VALUE;

                    // We need to iterate facilities to check distance to their connectors
                    double linkOffset = panel.getLinkOffset();

                    for (Facility f : panel.getFacilitiesManager().getFacilities().getFacilities().values()) {
                        // The facility's link id is preferred; otherwise the "linkId" attribute is
                        // used, and without either the facility has no connector.
                        Id<Link> linkId = f.getLinkId() != null ? f.getLinkId() : (f.getAttributes().getAttribute("linkId") != null ? Id.createIdForLink(f.getAttributes().getAttribute("linkId").toString()) : null);
                        if (linkId != null) {
                            Link link = panel.getNetwork().getLinks().get(linkId);
                            if (link != null) {
                                MStudioCoord from = link.getFromNode().getCoord();
                                MStudioCoord to = link.getToNode().getCoord();
                                // Calculate offset vector
                                double offX = 0, offY = 0;
                                // The connector sits at the link midpoint, shifted sideways by
                                // linkOffset along the left-hand normal (-dy, dx). For example, a
                                // link from (0,0) to (10,0) with an offset of 2 gives a center of
                                // (5,2).
                                if (Math.abs(linkOffset) > 1e-9) {
                                     double dx = to.getX() - from.getX();
                                     double dy = to.getY() - from.getY();
                                     double len = Math.sqrt(dx*dx + dy*dy);
                                     if (len > 0) {
                                         offX = -dy/len * linkOffset;
                                         offY = dx/len * linkOffset;
                                     }
                                }

                                // Midpoint calculation (Native)
                                MStudioCoord centerNative = new MStudioCoord(
                                    (from.getX() + to.getX()) / 2.0 + offX,
                                    (from.getY() + to.getY()) / 2.0 + offY
                                );
                                
                                MStudioCoord center = locator.getDisplayCoord(centerNative);
                                if (center != null) {
                                    Point2D screenCenter = viewState.worldToScreen(center.getX(), center.getY());
                                    double dist = screenCenter.distance(mousePos);
                                    if (dist < tolerance) {
                                        // Selected facilities are ranked apart from the rest, so a
                                        // selected connector within tolerance wins over a closer
                                        // unselected one.
                                        if (panel.getSelectionModel().isSelected(f) && dist < minSelectedDist) {
                                            minSelectedDist = dist;
                                            clickedSelectedConnectorFac = f;
                                        } else if (dist < minDist) {
                                            minDist = dist;
                                            clickedConnectorFac = f;
                                        }
                                    }
                                }
                            }
                        }
                    }
                            if (clickedSelectedConnectorFac != null) clickedConnectorFac = clickedSelectedConnectorFac;

                    if (clickedConnectorFac != null) {
                        panel.setFacilityConnectorBeingDragged(clickedConnectorFac);
                        panel.getSelectionModel().clearSelection();
                        panel.getSelectionModel().toggleSelection(clickedConnectorFac);
                        panel.getSelectionModel().notifyListener();
                        dragStartPoint = e.getPoint();
                        
                        // Store link for snapping
                        Link link = null;
                        // Here the attribute fallback has no null check, unlike the scan above.
                        Id<Link> linkId = clickedConnectorFac.getLinkId() != null ? clickedConnectorFac.getLinkId() : Id.createIdForLink(clickedConnectorFac.getAttributes().getAttribute("linkId").toString());
                        if (linkId != null) link = panel.getNetwork().getLinks().get(linkId);
                        panel.setCurrentSnapLink(link);
                        
                        panel.getPainter().invalidateFacilityCache();
                        panel.repaint();
                        return; // Consume click, skip regular facility check
                    }
                }
                // -----------------------------------------------------------------

                facilityBeingDragged = locator.findFacilityAtScreenPos(e.getPoint(), 8.0);
                if (facilityBeingDragged != null) {
                    // Select only the dragged facility
                    panel.getSelectionModel().clearSelection(); 
                    panel.getSelectionModel().toggleSelection(facilityBeingDragged);
                    panel.getSelectionModel().notifyListener();
                    panel.getPainter().invalidateFacilityCache(); 
                    dragStartPoint = e.getPoint();
                    facilityDragStartDisplayCoord = new Point2D.Double(locator.getDisplayCoord(facilityBeingDragged.getCoord()).getX(), locator.getDisplayCoord(facilityBeingDragged.getCoord()).getY());
                    
                    // --- Find all affected activities ---
                    activitiesAffectedByMove.clear();
                    if (panel.getPopulationManager() != null && panel.getPopulationManager().getPopulation() != null) {                        
                        Id<Facility> fId = facilityBeingDragged.getId();
                        for (Person p : panel.getPopulationManager().getPopulation().getPersons().values()) {
                            for (Plan plan : p.getPlans()) {
                                for (PlanElement pe : plan.getPlanElements()) {                                    
                                    if (pe instanceof PlanActivity act && fId.equals(act.getFacilityId())) {
                                        activitiesAffectedByMove.add(act);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_COUNT) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                CountStation clickedCount = locator.findCountAtScreenPos(e.getPoint(), 8.0);
                if (clickedCount != null) {
                    panel.setCountBeingDragged(clickedCount);
                    dragStartPoint = e.getPoint();
                    // Initialize the snapping link
                    if (panel.getNetwork() != null) {
                        Link l = panel.getNetwork().getLinks().get(clickedCount.getLinkId());
                        panel.setCurrentSnapLink(l);
                        panel.repaint();
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_COUNT) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Link clickedLink = locator.findLinkAtScreenPos(e.getPoint(), 8.0);
                if (clickedLink != null) {
                    // Count stations are keyed by link id, so each link can carry at most one
                    // station.
                    if (panel.getCountsManager().getCounts().getCounts().containsKey(clickedLink.getId())) {
                        JOptionPane.showMessageDialog(panel, "A count station already exists on Link " + clickedLink.getId(), "Duplicate", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // 1. Create the station immediately so it exists in the manager
                    CountStation newCount = panel.getCountsManager().getCounts().createAndAddCount(clickedLink.getId(), "New Station");

                    if (panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().recordCountAddition(clickedLink.getId());
                    }

                    // 2. Open the unified attributes dialog
                    DialogCountAttributes dialog = new DialogCountAttributes(panel.getAppReference(), newCount, panel);
                    dialog.setVisible(true);

                    if (dialog.isConfirmed()) {
                        // 3. Extract new attributes if changed
                        Id<Link> newLinkId = dialog.getNewLinkId();
                        String newName = dialog.getNewStationName();

                        // A changed link in the dialog replaces the station with a new one on that
                        // link; the undo entry still refers to the first link.
                        if (!newLinkId.equals(clickedLink.getId())) {
                            panel.getCountsManager().getCounts().removeCount(clickedLink.getId());
                            newCount = panel.getCountsManager().getCounts().createAndAddCount(newLinkId, newName);
                        } else {
                            newCount.setStationName(newName);
                        }

                        // 4. Map edited data into the new station
                        for (Map.Entry<String, Map<Double, Double>> entry : dialog.getRawWorkingData().entrySet()) {
                            // Data keys have the form "mode|type"; if there is no type, "volumes"
                            // is used.
                            String[] parts = entry.getKey().split("\\|");
                            String mode = parts[0];
                            String type = parts.length > 1 ? parts[1] : "volumes";
                            int interval = dialog.getIntervalFor(mode, type);

                            CountMeasurement m = newCount.createMeasurement(mode, type, interval);
                            for (Map.Entry<Double, Double> tVal : entry.getValue().entrySet()) {
                                m.addValue(tVal.getKey(), tVal.getValue());
                            }
                        }

                        panel.onDataChanged();
                        panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
                        panel.repaint();
                    } else {
                        // Dialog was cancelled, undo the immediate creation to keep the model clean
                        panel.getCountsManager().getCounts().getCounts().remove(clickedLink.getId());
                        panel.repaint();
                    }
                } else {
                    JOptionPane.showMessageDialog(panel, "Please click on a Link to add a Count Station.", "No Link Found", JOptionPane.WARNING_MESSAGE);
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_SELECTION) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Object clickedElement = locator.findElementAtScreenPos(e.getPoint(), 8.0);
                // A drag starts only from an element that is already selected; pressing elsewhere
                // does nothing.
                if (clickedElement != null && selectionModel.isSelected(clickedElement)) {
                    // Only allow dragging if the clicked element is selected.
                    if (panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().saveNodesBeforeMove(selectionModel.getSelectedNodes());
                    }

                    isDraggingSelection = true;
                    dragStartPoint = e.getPoint();
                    
                    // Store original coordinates of all selected nodes for undo purposes
                    selectionDragStartCoords = new HashMap<>();
                    for (Node node : selectionModel.getSelectedNodes()) {
                        selectionDragStartCoords.put(node.getId(), node.getCoord());
                    }

                    stopsToMoveWithSelection = new HashMap<>();
                    // Find all transit stops associated with the selected nodes
                    if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
                        for (Node node : selectionModel.getSelectedNodes()) {
                            for (PtStopFacility stop : panel.getTransitManager().getTransitSchedule().getFacilities().values()) {
                                if (stop.getCoord().equals(node.getCoord())) {
                                    stopsToMoveWithSelection.put(stop.getId(), node.getId());
                                }
                            }
                        }
                    }
                    if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
                        for (Node node : selectionModel.getSelectedNodes()) {
                            for (PtStopFacility stop : panel.getDrtStopsManager().getDrtSchedule().getFacilities().values()) {
                                if (stop.getCoord().equals(node.getCoord())) {
                                    stopsToMoveWithSelection.put(stop.getId(), node.getId());
                                }
                            }
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ROTATE_SELECTED) {
            if (SwingUtilities.isLeftMouseButton(e) && !selectionModel.getSelectedNodes().isEmpty()) {
                Object clickedElement = locator.findElementAtScreenPos(e.getPoint(), 8.0); // Must click on a selected element to start rotating
                if (clickedElement != null && selectionModel.isSelected(clickedElement)) {
                    if (panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().saveNodesBeforeMove(selectionModel.getSelectedNodes());
                    }
                    isDraggingSelection = true; // Re-use flag for interaction state
                    dragStartPoint = e.getPoint();
                    // Calculate the geometric center of the selection (pivot)
                    double totalX = 0, totalY = 0;
                    for (Node node : selectionModel.getSelectedNodes()) {
                        MStudioCoord displayCoord = locator.getDisplayCoord(node.getCoord());
                        totalX += displayCoord.getX();
                        totalY += displayCoord.getY();
                    }
                    // The pivot is the average of the selected nodes in display coordinates. For
                    // example, nodes at (0,0) and (4,2) give a pivot of (2,1). The isEmpty check
                    // above rules out dividing by zero.
                    rotationPivotPoint = new Point2D.Double(totalX / selectionModel.getSelectedNodes().size(), totalY / selectionModel.getSelectedNodes().size());
                    // Record the initial angle of the mouse relative to the pivot
                    Point2D mouseWorldPos = viewState.screenToWorld(e.getPoint());
                    // Later rotation is measured from this starting angle of the mouse around the
                    // pivot.
                    initialRotationAngle = Math.atan2(mouseWorldPos.getY() - rotationPivotPoint.getY(), mouseWorldPos.getX() - rotationPivotPoint.getX());

                    selectionRotationStartCoords = new HashMap<>();
                    for (Node node : selectionModel.getSelectedNodes()) {
                        selectionRotationStartCoords.put(node.getId(), node.getCoord());
                    }

                    stopsToMoveWithSelection = new HashMap<>();
                    // Find all transit stops associated with the selected nodes
                    if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
                        for (Node node : selectionModel.getSelectedNodes()) {
                            for (PtStopFacility stop : panel.getTransitManager().getTransitSchedule().getFacilities().values()) {
                                if (stop.getCoord().equals(node.getCoord())) {
                                    stopsToMoveWithSelection.put(stop.getId(), node.getId());
                                }
                            }
                        }
                    }
                    if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
                        for (Node node : selectionModel.getSelectedNodes()) {
                            for (PtStopFacility stop : panel.getDrtStopsManager().getDrtSchedule().getFacilities().values()) {
                                if (stop.getCoord().equals(node.getCoord())) {
                                    stopsToMoveWithSelection.put(stop.getId(), node.getId());
                                }
                            }
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.CONNECT_NETWORK) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Node clickedNode = locator.findNodeAtScreenPos(e.getPoint(), 8.0);
                if (clickedNode != null) {
                    nodeToConnect = clickedNode;
                    // A copy of the original coordinate is kept so the node can be put back if the
                    // connection is not made.
                    nodeToConnectOriginalCoord = new MStudioCoord(clickedNode.getCoord().getX(), clickedNode.getCoord().getY());
                    dragStartPoint = e.getPoint();
                    // Clear any previous transit stops
                    stopsToMoveWithNode.clear();

                    // Find any transit stops located at the same original coordinate as the node
                    if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
                        for (PtStopFacility stop : panel.getTransitManager().getTransitSchedule().getFacilities().values()) {
                            if (stop.getCoord().equals(nodeToConnect.getCoord())) {
                                stopsToMoveWithNode.add(stop);
                            }
                        }
                    }
                    if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
                        for (PtStopFacility stop : panel.getDrtStopsManager().getDrtSchedule().getFacilities().values()) {
                            if (stop.getCoord().equals(nodeToConnect.getCoord())) {
                                stopsToMoveWithNode.add(stop);
                            }
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_NODE) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // --- PRE-CHECK FOR NODE LAYER ---
                if (!panel.getDrawNodes()) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot add node: 'Show Nodes' layer is inactive.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
                // New elements are found by comparing id sets before and after the call, so the
                // undo records exactly what was added.
                Set<Id<Node>> preNodes = new HashSet<>(panel.getNetwork().getNodes().keySet());
                panel.addNode(panel.getMouseWorldCoords()); 
                if (panel.getAppReference().getUndoRedoManager() != null) {
                    Set<Id<Node>> newNodes = new HashSet<>(panel.getNetwork().getNodes().keySet());
                    newNodes.removeAll(preNodes);
                    if (!newNodes.isEmpty()) {
                        panel.getAppReference().getUndoRedoManager().recordNetworkAddition(newNodes, null);
                    }
                }
                panel.onDataChanged();
                selectionModel.notifyListener(); // To update properties panel
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_LINK) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                
                // --- PRE-CHECK FOR NETWORK LAYERS ---
                if (!panel.getDrawNodes() || !panel.getDrawLinks()) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot add link: 'Show Nodes' and/or 'Show Links' layer is inactive.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
                Node clickedNode = locator.findNodeAtScreenPos(e.getPoint(), 8.0);
                if (clickedNode != null) {
                    // The first click picks the start node, a second click on the same node
                    // cancels, a click on another node creates the link, and a click on empty
                    // space clears the pending start.
                    if (panel.getFromNodeForLink() == null) {
                        selectionModel.clearSelection();
                        panel.setFromNodeForLink(clickedNode);
                        if (panel.getFromNodeForLink() != null) selectionModel.addNodeToSelection(panel.getFromNodeForLink());
                        selectionModel.notifyListener();
                    } else if (clickedNode.equals(panel.getFromNodeForLink())) {
                        panel.setFromNodeForLink(null);
                        selectionModel.clearSelection(); 
                        selectionModel.notifyListener();
                    } else {
                        Set<Id<Link>> preLinks = new HashSet<>(panel.getNetwork().getLinks().keySet());
                        panel.addLink(panel.getFromNodeForLink(), clickedNode);
                        panel.setFromNodeForLink(null);
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            Set<Id<Link>> newLinks = new HashSet<>(panel.getNetwork().getLinks().keySet());
                            newLinks.removeAll(preLinks);
                            if (!newLinks.isEmpty()) {
                                panel.getAppReference().getUndoRedoManager().recordNetworkAddition(null, newLinks);
                            }
                        }
                        panel.onDataChanged();
                        selectionModel.notifyListener();
                    }
                } else { 
                    if (panel.getFromNodeForLink() != null) { 
                        panel.setFromNodeForLink(null);
                        selectionModel.clearSelection();
                        selectionModel.notifyListener();
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // --- PRE-CHECK FOR LINK LAYER ---
                if (!panel.getDrawLinks()) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot draw path: 'Show Links' layer is inactive.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                panel.resetMultipleNodeLinkDrawingState();
                panel.getCurrentPathPoints().add(panel.getMouseWorldCoords());
                dragStartPoint = e.getPoint();
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_TRANSIT_STOP) {
            if (SwingUtilities.isLeftMouseButton(e) && panel.getTransitManager() != null) {
                // --- PRE-CHECK FOR REQUIRED LAYERS ---
                if (!panel.getDrawLinks() || !panel.getDrawStops()) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot add stop: Ensure 'Show Links', and 'Show Stops' layers are active.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                Link clickedLink = locator.findLinkAtScreenPos(e.getPoint(), 8.0);
        
                if (clickedLink != null) {
                    PtStopFacility newStop = panel.addTransitStopViaDialog(clickedLink);
                    if (newStop != null && panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().recordTransitStopAddition(newStop.getId());
                    }
                    panel.onDataChanged();
                    panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_DRT_STOP) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // --- PRE-CHECK FOR REQUIRED LAYERS ---
                if (!panel.getDrawLinks() || !panel.getDrawDrtStops()) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot add DRT stop: Ensure 'Show Links' and 'Show DRT Stops' layers are active.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                Link clickedLink = locator.findLinkAtScreenPos(e.getPoint(), 8.0);
                if (clickedLink != null) {
                    PtStopFacility newStop = panel.addDrtStopViaDialog(clickedLink);
                    if (newStop != null && panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().recordDrtStopAddition(newStop.getId());
                    }
                    panel.onDataChanged();
                    panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());

                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE) {
            if (SwingUtilities.isLeftMouseButton(e) && panel.getTransitManager() != null) {
                // The check should depend on the expectation.
                boolean stopLayerOK = panel.isExpectingStopForRoute() ? panel.getDrawStops() : true;
                boolean linkLayerOK = !panel.isExpectingStopForRoute() ? panel.getDrawLinks() : true;

                if (!stopLayerOK || !linkLayerOK) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot add to route: Ensure 'Show Stops', and 'Show Links' layers are active.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                handleTransitRouteClick(e.getPoint());
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                PtStopFacility clickedStop = locator.findStopFacilityAtScreenPos(e.getPoint(), 8.0);

                if (clickedStop != null) {
                    if (panel.getStartStopForSnappedRoute() == null) {
                        // --- FIRST CLICK: START sequence ---
                        panel.setStartStopForSnappedRoute(clickedStop);
                        selectionModel.clearAndSelect(clickedStop); // Select the start stop
                        panel.repaint();
                    } else {
                        // --- SECOND CLICK: END sequence and CREATE route ---
                        panel.createAndFinalizeSnappedRoute(panel.getStartStopForSnappedRoute(), clickedStop);

                        PtRoute newRoute = panel.getActiveSnappedRoute();
                        if (newRoute != null && panel.getAppReference().getUndoRedoManager() != null) {
                            PtLine parentLine = panel.getTransitManager().findParentLine(newRoute.getId());
                            if (parentLine != null) {
                                panel.getAppReference().getUndoRedoManager().recordTransitRouteAddition(parentLine.getId(), newRoute.getId());
                            }
                        }
                        if (newRoute != null) {
                            selectionModel.clearSelection();
                            for (PtRouteStop routeStop : newRoute.getPtRouteStops()) {
                                selectionModel.addStopFacilityToSelection(routeStop.getPtStopFacility());
                            }
                            selectionModel.notifyListener();
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                PtRoute activeRoute = panel.getActiveSnappedRoute();
                // While a batch is active, a press counts as belonging to it if a batch route lies
                // within 32 pixels or the clicked stop is served by a batch route; any other press
                // clears the batch.
                if (activeRoute != null && !activeRouteBatch.isEmpty()) {
                    boolean belongsToActiveBatch = false;
                    List<PtRoute> routesUnderCursor = locator.findTransitRoutesAtScreenPos(e.getPoint(), 32.0);
                    if (routesUnderCursor != null) {
                        for (PtRoute r : activeRouteBatch) if (routesUnderCursor.contains(r)) { belongsToActiveBatch = true; break; }
                    }
                    if (!belongsToActiveBatch) {
                       PtStopFacility clickedStop = locator.findStopFacilityAtScreenPos(e.getPoint(), 16.0);
                       if (clickedStop != null) {
                           for (PtRoute r : activeRouteBatch) if (r.getPtRouteStops().stream().anyMatch(s -> s.getPtStopFacility().getId().equals(clickedStop.getId()))) { belongsToActiveBatch = true; break; }
                       }
                    }
                    if (belongsToActiveBatch) {
                        // A double-click on the active batch starts no drag and leaves the batch
                        // as it is.
                        if (e.getClickCount() == 2) {
                            return;
                        }
                        isDraggingRoute = true; 
                        dragStartPoint = e.getPoint();
                        isDraggingRouteStart = null; 
                        routeEditContexts.clear();

                        Network network = panel.getNetwork();
                        // Find clicked elements at the beginning of the drag
                        PtStopFacility clickedStop = locator.findStopFacilityAtScreenPos(e.getPoint(), 16.0);
                        Link clickedLink = locator.findLinkAtScreenPos(e.getPoint(), 32.0);

                        for (PtRoute r : activeRouteBatch) {
                            List<Id<Link>> fullLinks = new ArrayList<>();
                            // Builds the full link sequence of the route: start link, inner links,
                            // then the end link unless it already closes the list, so a route
                            // whose end link repeats the last inner link does not list it twice.
                            if (r.getNetworkRoute().getStartLinkId() != null) fullLinks.add(r.getNetworkRoute().getStartLinkId());
                            if (r.getNetworkRoute().getLinkIds() != null) fullLinks.addAll(r.getNetworkRoute().getLinkIds());
                            if (r.getNetworkRoute().getEndLinkId() != null && (fullLinks.isEmpty() || !fullLinks.get(fullLinks.size() - 1).equals(r.getNetworkRoute().getEndLinkId()))) {
                                fullLinks.add(r.getNetworkRoute().getEndLinkId());
                            }

                            // --- Locate the clicked position within the route ---
                            int clickedIndex = -1;
                            if (clickedLink != null) {
                                clickedIndex = fullLinks.indexOf(clickedLink.getId());
                            }
                            if (clickedIndex == -1 && clickedStop != null && clickedStop.getLinkId() != null) {
                                clickedIndex = fullLinks.indexOf(clickedStop.getLinkId());
                            }
                            // Fall back to the opposite-direction link of the clicked link
                            if (clickedIndex == -1 && clickedLink != null) {
                                Link oppositeClicked = getOppositeLink(clickedLink, network);
                                if (oppositeClicked != null) {
                                    clickedIndex = fullLinks.indexOf(oppositeClicked.getId());
                                }
                            }

                            if (clickedIndex == -1 && clickedStop != null && clickedStop.getLinkId() != null) {
                                Link stopLink = network.getLinks().get(clickedStop.getLinkId());
                                if (stopLink != null) {
                                    Link oppositeStopLink = getOppositeLink(stopLink, network);
                                    if (oppositeStopLink != null) {
                                        clickedIndex = fullLinks.indexOf(oppositeStopLink.getId());
                                    }
                                }
                            }
                            
                            // When neither the clicked link, the clicked stop's link nor their
                            // opposite-direction links lie on this route, the middle link is used
                            // so every route in the batch still gets an edit context. An empty
                            // route gives index 0, and the anchor loops below would then read an
                            // element that does not exist.
                            if (clickedIndex == -1) {
                                clickedIndex = fullLinks.size() / 2; // Default fallback
                            }

                            Set<Id<Link>> stopLinks = new HashSet<>();
                            for (PtRouteStop stop : r.getPtRouteStops()) {
                                if (stop.getPtStopFacility().getLinkId() != null) {
                                    stopLinks.add(stop.getPtStopFacility().getLinkId());
                                }
                            }

                            // Walks back from the clicked index to the nearest link that carries a
                            // stop of this route; if none is found the anchor stays at index 0,
                            // the route's first link.
                            int anchorStartIdx = 0;
                            for (int i = clickedIndex; i >= 0; i--) {
                                if (stopLinks.contains(fullLinks.get(i))) {
                                    anchorStartIdx = i;
                                    break;
                                }
                            }

                            // Walks forward from the clicked index to the nearest stop link; if
                            // none is found the anchor stays at the last link. Example: with 10
                            // links, a click at index 4 and stop links at 2 and 7 give anchors 2
                            // and 7.
                            int anchorEndIdx = fullLinks.size() - 1;
                            for (int i = clickedIndex; i < fullLinks.size(); i++) {
                                if (stopLinks.contains(fullLinks.get(i))) {
                                    anchorEndIdx = i;
                                    break;
                                }
                            }
                            
                            RouteEditContext ctx = new RouteEditContext();
                            // The prefix keeps links 0 through the start anchor inclusive and the
                            // suffix keeps the end anchor through the last link, so only the
                            // stretch between the two anchors is rerouted while dragging.
                            ctx.prefix = new ArrayList<>(fullLinks.subList(0, anchorStartIdx + 1));
                            ctx.suffix = new ArrayList<>(fullLinks.subList(anchorEndIdx, fullLinks.size()));
                            ctx.anchorStart = network.getLinks().get(fullLinks.get(anchorStartIdx));
                            ctx.anchorEnd = network.getLinks().get(fullLinks.get(anchorEndIdx));

                            // Determine which endpoint is being dragged using the clicked stop
                            ctx.isDraggingStart = null;

                            if (clickedStop != null && !r.getPtRouteStops().isEmpty()) {
                                Id<PtStopFacility> firstStopId = r.getPtRouteStops().get(0).getPtStopFacility().getId();
                                Id<PtStopFacility> lastStopId = r.getPtRouteStops().get(r.getPtRouteStops().size() - 1).getPtStopFacility().getId();

                                // Dragging the first or last stop moves that end of the route, so
                                // the list on that side is emptied and only the far side stays
                                // fixed.
                                if (clickedStop.getId().equals(firstStopId)) {
                                    ctx.isDraggingStart = true;
                                    ctx.prefix = new ArrayList<>(); // Freeze the first stop
                                    // isDraggingRouteStart tracks only the active route; the other
                                    // routes in the batch keep their own direction in their
                                    // contexts.
                                    if (r.equals(activeRoute)) isDraggingRouteStart = true;
                                } else if (clickedStop.getId().equals(lastStopId)) {
                                    ctx.isDraggingStart = false;
                                    ctx.suffix = new ArrayList<>(); // Freeze the last stop
                                    if (r.equals(activeRoute)) isDraggingRouteStart = false;
                                }
                            }
                            routeEditContexts.put(r, ctx);
                        }
                    } else {
                        panel.resetActiveSnappedRoute();
                        activeRouteBatch.clear();
                        panel.getAppReference().getInfoText().append("\nRoute(s) deselected.");
                        panel.repaint();
                    }
                    return;
                }

                List<PtRoute> clickedRoutes = locator.findTransitRoutesAtScreenPos(e.getPoint(), 16.0);
                if (clickedRoutes != null && !clickedRoutes.isEmpty()) {
                    activeRouteBatch.clear();
                    PtRoute routeToActivate = null;

                    // A single hit is activated at once; several hits open a list with every entry
                    // preselected, and cancelling leaves the batch empty and activates no route.
                    if (clickedRoutes.size() == 1) {
                        routeToActivate = clickedRoutes.get(0);
                        activeRouteBatch.add(routeToActivate);
                    } else {
                        String[] routeOptions = clickedRoutes.stream()
                            .map(route -> { PtLine parent = transitManager.findParentLine(route.getId()); String lineIdStr = (parent != null) ? parent.getId().toString() : "UNKNOWN"; return String.format("Line: %s, Route: %s", lineIdStr, route.getId()); })
                            .toArray(String[]::new);
                        JList<String> list = new JList<>(routeOptions);
                        list.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                        list.setSelectionInterval(0, routeOptions.length - 1);
                        JScrollPane scrollPane = new JScrollPane(list);
                        scrollPane.setPreferredSize(new Dimension(450, 250));
                        int confirm = JOptionPane.showConfirmDialog(panel, scrollPane, "Multiple routes found. Select routes to edit:", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                        if (confirm == JOptionPane.OK_OPTION) {
                            int[] selectedIndices = list.getSelectedIndices();
                            for (int idx : selectedIndices) activeRouteBatch.add(clickedRoutes.get(idx));
                            if (!activeRouteBatch.isEmpty()) routeToActivate = activeRouteBatch.get(0); 
                        }
                    }
                    if (routeToActivate != null) panel.setActiveSnappedRoute(routeToActivate);
                    return;
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                PtStopFacility clickedStop = locator.findStopFacilityAtScreenPos(e.getPoint(), 8.0);
                if (clickedStop != null) {
                    panel.handleMultiStopRouteAdd(clickedStop);
                }
            }            
        } else if (currentMode == QuavaRioPanel.Mode.ADD_NEW_TRANSIT_LINE) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Begin the new interactive line drawing process
                panel.buildNewTransitLineStop(panel.getMouseWorldCoords());
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_SWITCH || 
                    currentMode == QuavaRioPanel.Mode.ADD_CROSSING ||
                    currentMode == QuavaRioPanel.Mode.ADD_UNDERPASS ||
                    currentMode == QuavaRioPanel.Mode.ADD_STATION ||
                    currentMode == QuavaRioPanel.Mode.ADD_BIKE_HIGHWAY ||
                    currentMode == QuavaRioPanel.Mode.ADD_BIKE_BRIDGE ||
                    currentMode == QuavaRioPanel.Mode.ADD_BIKE_TUNNEL) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Set<Id<Node>> preNodes = new HashSet<>(panel.getNetwork().getNodes().keySet());
                Set<Id<Link>> preLinks = new HashSet<>(panel.getNetwork().getLinks().keySet());

                Point2D clickDisplayCoord = panel.getViewState().screenToWorld(e.getPoint());
                MStudioCoord matsimCoord;
                if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                    matsimCoord = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(clickDisplayCoord.getX(), clickDisplayCoord.getY()));
                    // Here a failed transform is reported to the user instead of being silently
                    // ignored.
                    if (matsimCoord == null) { JOptionPane.showMessageDialog(panel, "Coordinate transformation failed.", "Error", JOptionPane.ERROR_MESSAGE); return; }
                } else { matsimCoord = new MStudioCoord(clickDisplayCoord.getX(), clickDisplayCoord.getY()); }
                // CALL METHODS ON THE PANEL TO PERFORM ACTIONS AND MODIFY DATA
                switch (currentMode) {
                    case ADD_SWITCH: panel.createSwitch(matsimCoord); break;
                    case ADD_CROSSING: panel.createCrossing(matsimCoord); break;
                    case ADD_UNDERPASS: panel.createUnderpass(matsimCoord); break;
                    case ADD_STATION: panel.createStation(matsimCoord); break;
                    case ADD_BIKE_HIGHWAY: BicycleBuildingBlocks.showDialog(panel.getAppReference(), BicycleBuildingBlocks.Type.HIGHWAY, matsimCoord); break;
                    case ADD_BIKE_BRIDGE: BicycleBuildingBlocks.showDialog(panel.getAppReference(), BicycleBuildingBlocks.Type.BRIDGE, matsimCoord); break;
                    case ADD_BIKE_TUNNEL: BicycleBuildingBlocks.showDialog(panel.getAppReference(), BicycleBuildingBlocks.Type.TUNNEL, matsimCoord); break;
                }
                if (panel.getAppReference().getUndoRedoManager() != null) {
                    Set<Id<Node>> newNodes = new HashSet<>(panel.getNetwork().getNodes().keySet()); newNodes.removeAll(preNodes);
                    Set<Id<Link>> newLinks = new HashSet<>(panel.getNetwork().getLinks().keySet()); newLinks.removeAll(preLinks);
                    if (!newNodes.isEmpty() || !newLinks.isEmpty()) panel.getAppReference().getUndoRedoManager().recordNetworkAddition(newNodes, newLinks);
                }
                panel.onDataChanged();
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_PLAN) {
            // Delegate logic to the panel
            panel.addActivityToPlan(e.getPoint());
            return;
        }
        panel.repaint();
    }

}
