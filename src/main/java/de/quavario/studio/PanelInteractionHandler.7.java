package de.quavario.studio;

import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.network.LinkSplitter;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.xyt.XyTimePoint;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Mouse handler for the studio panel. It sets the cursor for the current mode and resolves a click
 * to one selected element by layer order.
 */
public class PanelInteractionHandler extends MouseAdapter {

    private final QuavaRioPanel panel;
    private final ViewState viewState;
    private final SelectionModel selectionModel;
    private final ElementLocator locator;
    private TransitManager transitManager;

    // Editor-specific state
    private boolean isDraggingRoute = false;
    private List<PtRoute> activeRouteBatch = new ArrayList<>();

    /**
     * Picks the cursor, and in some modes the preview state, for the current mode. Modes not
     * listed fall through to the default cursor. A null point leaves the cursor unchanged.
     */
    public void updateCursor(Point screenPoint) {
        if (screenPoint == null) return; // Safety check

        Cursor newCursor = Cursor.getDefaultCursor();
        switch (panel.getCurrentMode()) {
            case ADD_POLYGON:
                // Snap-Preview, wenn über einem existierenden Polygon gezeichnet wird
                MStudioCoord drawCoord = toMatsimCoord(screenPoint);
                // The snap radius is 10 screen pixels turned into world units by dividing by the
                // view scale. At scale 2 the radius is 5 units, so the snap area stays the same
                // size on screen at any zoom.
                panel.setPolygonSnapTarget(drawCoord != null && panel.getPolygonManager() != null
                        ? panel.getPolygonManager().findSnapTarget(drawCoord, 10.0 / viewState.getScale(), null)
                        : null);
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ADJUST_POLYGON: {
                // Hover-Feedback am Ziehpunkt-Editor: über einem Knoten mit Hand-Cursor
                MStudioCoord hoverCoord = toMatsimCoord(screenPoint);
                // Same pixel-to-world conversion as the snap radius, with 8 pixels. At scale 4
                // this is 2 world units.
                boolean overVertex = hoverCoord != null && panel.getPolygonManager() != null
                        && panel.getPolygonManager().findVertexAt(hoverCoord, 8.0 / viewState.getScale()) != null;
                newCursor = Cursor.getPredefinedCursor(overVertex ? Cursor.HAND_CURSOR : Cursor.CROSSHAIR_CURSOR);
                break;
            }
            case POLYGON_SELECT:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case SPLIT_LINK:
                // Links can only be split while the link layer is drawn. A hidden link never gets
                // a preview or the hand cursor.
                Link linkToSplit = panel.getDrawLinks() ? locator.findLinkAtScreenPos(screenPoint, 8) : null;
                if (linkToSplit != null) {
                    MStudioCoord hoverCoord = toMatsimCoord(screenPoint);
                    if (hoverCoord != null) {
                        // The ratio is where along the link the cursor projects. The new node
                        // coordinate is taken from that ratio, so the preview shows the exact
                        // split point.
                        double ratio = LinkSplitter.computeSplitRatio(linkToSplit, hoverCoord);
                        MStudioCoord newNodeCoord = LinkSplitter.computeSplitCoord(linkToSplit, ratio);
                        panel.setSplitLinkPreview(linkToSplit, newNodeCoord,
                                LinkSplitter.findOppositeLinkToSplit(panel, linkToSplit));
                    } else {
                        // No world coordinate means no valid split point, so any stale preview is
                        // removed.
                        panel.clearSplitLinkPreview();
                    }
                } else {
                    panel.clearSplitLinkPreview();
                }
                // The hand cursor shows only when a link is under the cursor, whether or not a
                // preview could be built.
                newCursor = (linkToSplit != null) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case MEASURE:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case EXPORT_3D:
                // For 3D Export, we want a crosshair for precision
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case SPIDER_VIEW:
                boolean overLink = panel.getDrawLinks() && locator.findLinkAtScreenPos(screenPoint, 8) != null;
                newCursor = overLink ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case MOVE_SELECTION:
            case MOVE_FACILITY:
                boolean overFacility = panel.getDrawFacilities() && locator.findFacilityAtScreenPos(screenPoint, 8) != null;
                boolean overConnector = false;
                // Connectors are checked only when no facility was hit, and only when connectors
                // are drawn and a network is loaded. Every facility is scanned, so the cost grows
                // with the facility count.
                if (!overFacility && panel.getDrawFacilityConnectors() && panel.getFacilitiesManager() != null && panel.getNetwork() != null) {
                    for (Facility f : panel.getFacilitiesManager().getFacilities().getFacilities().values()) {
                        Id<Link> linkId = f.getLinkId();
                        // Falls back to a "linkId" attribute when the facility has no link id set.
                        if (linkId == null && f.getAttributes().getAttribute("linkId") != null) {
                            linkId = Id.createIdForLink(f.getAttributes().getAttribute("linkId").toString());
                        }
                        if (linkId != null) {
                            Link link = panel.getNetwork().getLinks().get(linkId);
                            if (link != null) {
                                MStudioCoord from = link.getFromNode().getCoord();
                                MStudioCoord to = link.getToNode().getCoord();
                                double offX = 0, offY = 0;
                                double linkOffset = panel.getLinkOffset();
                                // With a nonzero link offset, links are drawn shifted sideways.
                                // The connector point must follow the same shift to line up with
                                // what is drawn.
                                if (Math.abs(linkOffset) > 1e-9) {
                                    double dx = to.getX() - from.getX();
                                    double dy = to.getY() - from.getY();
                                    double len = Math.sqrt(dx * dx + dy * dy);
                                    // Guards the division for zero-length links, whose from and to
                                    // nodes share a coordinate. They keep no offset.
                                    if (len > 0) {
                                        // (-dy, dx)/len is the unit left normal scaled by the
                                        // offset. For a link from (0,0) to (10,0) with offset 2,
                                        // offX = 0 and offY = 2.
                                        offX = -dy / len * linkOffset;
                                        offY = dx / len * linkOffset;
                                    }
                                }
                                // The connector is the midpoint of the link plus the offset,
                                // mapped to the display coordinate before the screen test.
                                MStudioCoord center = locator.getDisplayCoord(new MStudioCoord(
                                    (from.getX() + to.getX()) / 2.0 + offX,
                                    (from.getY() + to.getY()) / 2.0 + offY
                                ));
                                if (center != null) {
                                    Point2D screenCenter = viewState.worldToScreen(center.getX(), center.getY());
                                    // The 8-pixel hit radius matches the other hover tests in this
                                    // mode. The loop stops at the first hit.
                                    if (screenCenter.distance(screenPoint) < 8) {
                                        overConnector = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                newCursor = (overFacility || overConnector) ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case ROTATE_SELECTED:
                // Rotation is offered only over an element that is already selected.
                Object element = locator.findElementAtScreenPos(screenPoint, 8);
                newCursor = (element != null && selectionModel.isSelected(element)) ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case CONNECT_NETWORK:
            case MOVE_NODE:
                boolean overNode = panel.getDrawNodes() && locator.findNodeAtScreenPos(screenPoint, 8) != null;
                newCursor = overNode ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case MOVE_PLAN_ACTIVITY:
                boolean overPlanActivity = panel.getDrawPlanActivities() && locator.findPlanActivityAtScreenPos(screenPoint, 8) != null;
                newCursor = overPlanActivity ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case MOVE_MAP:
                newCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                break;
            case ADD_NODE:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ADD_FACILITY:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ADD_PLAN:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ADD_LINK:
                newCursor = (locator.findNodeAtScreenPos(screenPoint, 8) != null) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case ADD_TRANSIT_STOP:
                newCursor = (locator.findLinkAtScreenPos(screenPoint, 8) != null) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case ADD_TRANSIT_ROUTE:
                boolean overLink2 = panel.getDrawLinks() && locator.findLinkAtScreenPos(screenPoint, 8) != null;
                // Stops count only while a transit schedule is loaded, so an empty schedule never
                // gives the hand cursor.
                boolean overStop = panel.getDrawStops() && transitManager.isTransitScheduleLoaded() && locator.findStopFacilityAtScreenPos(screenPoint, 8) != null;
                newCursor = (overStop || overLink2) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case EDIT_TRANSIT_ROUTE:
                // While a route is being dragged, the hand cursor is kept without any hit testing.
                if (isDraggingRoute) {
                    newCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                } else {
                    // Check if we are dragging (active batch)
                    boolean isDraggingActive = !activeRouteBatch.isEmpty();
                    boolean overRouteEdit = false;
                    if (transitManager.isTransitScheduleLoaded()) {
                        if (isDraggingActive) {
                            // The wider 16-pixel tolerance makes routes and stops easier to grab
                            // than the 8 pixels used elsewhere.
                            double activeTolerance = 16.0;
                            List<PtRoute> routesUnderCursor = locator.findTransitRoutesAtScreenPos(screenPoint, activeTolerance);
                            if (routesUnderCursor != null) {
                                for (PtRoute r : activeRouteBatch) {
                                    // Routes are matched by id, not by object identity.
                                    if (routesUnderCursor.stream().anyMatch(ur -> ur.getId().equals(r.getId()))) {
                                        overRouteEdit = true;
                                        break;
                                    }
                                }
                            }
                            if (!overRouteEdit) {
                                PtStopFacility hoveredStop = locator.findStopFacilityAtScreenPos(screenPoint, activeTolerance);
                                if (hoveredStop != null) {
                                    for (PtRoute r : activeRouteBatch) {
                                        // A stop counts if any route in the batch serves that stop
                                        // facility, again matched by id.
                                        if (r.getPtRouteStops().stream().anyMatch(s -> s.getPtStopFacility().getId().equals(hoveredStop.getId()))) {
                                            overRouteEdit = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Also check if hovering over any link of the active routes (tolerance 16px)
                            if (!overRouteEdit) {
                                Link hoveredLink = locator.findLinkAtScreenPos(screenPoint, activeTolerance);
                                if (hoveredLink != null) {
                                    // Without a link offset both directions are drawn on top of each other,
                                    // so the opposite link counts as well.
                                    boolean isZeroOffset = Math.abs(panel.getLinkOffset()) < 1e-9;
                                    // With an offset of about zero (below 1e-9), both directions
                                    // overlap on screen. The hovered link may be either direction,
                                    // so the opposite link is also checked.
                                    Link oppositeLink = isZeroOffset ? getOppositeLink(hoveredLink, panel.getNetwork()) : null;
                                    for (PtRoute r : activeRouteBatch) {
                                        if (r.getNetworkRoute() != null) {
                                            // The start and end links are kept apart from the
                                            // middle link ids. All three parts are joined so a
                                            // hover on the first or last link also counts. Null
                                            // parts are skipped.
                                            List<Id<Link>> routeLinks = new ArrayList<>();
                                            if (r.getNetworkRoute().getStartLinkId() != null) routeLinks.add(r.getNetworkRoute().getStartLinkId());
                                            if (r.getNetworkRoute().getLinkIds() != null) routeLinks.addAll(r.getNetworkRoute().getLinkIds());
                                            if (r.getNetworkRoute().getEndLinkId() != null) routeLinks.add(r.getNetworkRoute().getEndLinkId());
                                            
                                            if (routeLinks.contains(hoveredLink.getId()) ||
                                                (oppositeLink != null && routeLinks.contains(oppositeLink.getId()))) {
                                                overRouteEdit = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // No active batch: look for any route under the cursor
                            overRouteEdit = locator.findTransitRouteAtScreenPos(screenPoint, 16) != null;
                        }
                    }
                    newCursor = overRouteEdit ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                }
                break;
            case ADD_NEW_TRANSIT_LINE:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ADD_SNAPPED_TRANSIT_ROUTE:
                // Show DEFAULT cursor if not hovering over a stop in ADD_SNAPPED_TRANSIT_ROUTE mode
                boolean overStop2 = panel.getDrawStops() && transitManager.isTransitScheduleLoaded() && locator.findStopFacilityAtScreenPos(screenPoint, 8) != null;
                newCursor = overStop2 ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case ZOOM_IN:
            case ZOOM_OUT:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ISOCHRONE:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            default:
                break;
        }
        // The cursor is set on every call, so a mode without its own case resets it to the
        // default.
        panel.setCursor(newCursor);
    }

    /**
     * Resolves a click to at most one element and toggles it. Without append, the earlier
     * selection is cleared first. The listener is notified exactly once at the end.
     */
    private void handleSingleSelection(Point screenClickPoint, boolean append) {
        if (!append) {
            selectionModel.clearSelection();
        }
        // Clear spider data only when there is some
        // and no dialog is open to display it.
        if (panel.getSpiderManager().hasData()
                && !panel.getSpiderManager().isDialogVisible()) {
            panel.getSpiderManager().clear();
        }

        // Clicking on an element only works if the corresponding
        // layer is shown in the panel
        Object clickedVehicle = null;
        if (panel.getDrawVehicles() && panel.getEventsManager() != null) {
            List<VehicleMovementHandler.RenderableVehicle> vehicles = panel.getEventsManager().getVehiclePositionsAtTime(panel.getCurrentTime(), panel.getNetwork());
            // Vehicles are scanned from the end of the list, so a later entry wins when two
            // vehicles overlap at the click.
            for (int i = vehicles.size() - 1; i >= 0; i--) {
                VehicleMovementHandler.RenderableVehicle rv = vehicles.get(i);
                Point2D screenPos = getVehicleScreenPosWithOffset(rv);
                if (screenPos != null && screenPos.distance(screenClickPoint) < 8.0) {
                    clickedVehicle = rv;
                    break;
                }
            }
        }
        Object clickedPerson = panel.getDrawPersonsFromEvents() ? locator.findPersonAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedTrain = panel.getDrawTrainStates() ? locator.findTrainAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedEventActivity = panel.getDrawActivities() ? locator.findActivityAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedPlanActivity = panel.getDrawPlanActivities() ? locator.findPlanActivityAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedPlanLeg = panel.getDrawPlanLegs() ? locator.findPlanLegAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedFacility = panel.getDrawFacilities() ? locator.findFacilityAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedStop = panel.getDrawStops() ? locator.findStopFacilityAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedDrtStop = panel.getDrawDrtStops() ? locator.findDrtStopAtScreenPos(screenClickPoint, 8.0) : null;
        // Transit routes use a 40-pixel tolerance, much wider than the 8 pixels for the other
        // layers.
        Object clickedRoute = panel.getDrawTransitLines() ? locator.findTransitRouteAtScreenPos(screenClickPoint, 40.0) : null;
        Object clickedNode = panel.getDrawNodes() ? locator.findNodeAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedLink = panel.getDrawLinks() ? locator.findLinkAtScreenPos(screenClickPoint, 8.0) : null;
        // Comparison links depend on a comparison manager being present, not on a draw flag.
        Object clickedComparisonLink = panel.getNetworkComparisonManager() != null ? findComparisonLinkAtScreenPos(screenClickPoint, 8.0) : null;

        Object clickedTripFlow = panel.getDrawTripFlows() ? locator.findTripFlowAtScreenPos(screenClickPoint, 8.0) : null;

        // Zones, polygons and DRT areas take no tolerance. They are tested by the click point
        // alone.
        Object clickedTripZone = panel.getDrawTripZones() ? locator.findTripZoneAtScreenPos(screenClickPoint) : null;
        Object clickedPolygon = (panel.getPolygonManager() != null && panel.getPolygonManager().isVisible()) ? locator.findPolygonAtScreenPos(screenClickPoint) : null;
        Object clickedDrtArea = panel.getDrawDrtArea() ? locator.findDrtAreaAtScreenPos(screenClickPoint) : null;
        Object clickedTrip = panel.getDrawTrips() ? locator.findTripAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedLegZone = panel.getDrawLegZones() ? locator.findLegZoneAtScreenPos(screenClickPoint) : null;
        Object clickedLegFlow = panel.getDrawLegFlows() ? locator.findLegFlowAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedLeg = panel.getDrawLegs() ? locator.findLegAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedCount = panel.getDrawCounts() ? locator.findCountAtScreenPos(screenClickPoint, 8.0) : null;
        Object clickedXyTimePoint = panel.getDrawXyTimeData() ? locator.findXYTAtScreenPos(screenClickPoint, 8.0) : null;
        // Annotations are hit-tested with the stored mouse world coordinates, not the click point
        // passed in.
        Object clickedAnnotation = panel.getDrawAnnotations() 
            ? panel.getAnnotationManager().findAnnotationAt(panel.getMouseWorldCoords(), 8.0, panel)
            : null;

        // Layer order decides priority: the first layer with a hit wins
        Object toSelect = null;
        // Every layer is hit-tested first. The layer order then picks the winner, so reordering
        // layers changes which element a click selects.
        for (Layer.LayerType layer : panel.getLayerOrder()) {
            Object foundElement = null;
            switch (layer) {
                case VEHICLES: foundElement = clickedVehicle; break;
                case PERSONS: foundElement = clickedPerson; break;
                case TRAIN_STATES: foundElement = clickedTrain; break;
                case ACTIVITIES: foundElement = clickedEventActivity; break;
                case ACTIVITIES_FROM_PLANS: foundElement = clickedPlanActivity; break;
                case LEGS_FROM_PLANS: foundElement = clickedPlanLeg; break;
                case FACILITIES: foundElement = clickedFacility; break;
                case STOPS: foundElement = clickedStop; break;
                case DRT_STOPS: foundElement = clickedDrtStop; break;
                case TRANSIT_LINES: foundElement = clickedRoute; break;
                case NODES: foundElement = clickedNode; break;
                case LINKS: foundElement = clickedLink; break;
                case NETWORK_COMPARISON: foundElement = clickedComparisonLink; break;
                case TRIP_FLOWS: foundElement = clickedTripFlow; break;
                case TRIP_ZONES: foundElement = clickedTripZone; break;
                case LEG_FLOWS: foundElement = clickedLegFlow; break;
                case LEG_ZONES: foundElement = clickedLegZone; break;
                case POLYGONS: foundElement = clickedPolygon; break;
                case TRIPS: foundElement = clickedTrip; break;
                case LEGS: foundElement = clickedLeg; break;
                case COUNTS: foundElement = clickedCount; break;
                case XY_TIME_DATA: foundElement = clickedXyTimePoint; break;
                case ANNOTATIONS: foundElement = clickedAnnotation; break;
                case DRT_AREA: foundElement = clickedDrtArea; break;
                default: break;
            }
            if (foundElement != null) {
                toSelect = foundElement;
                break;
            }
        }

        // toggle, so that existing objects can also be selected away in this way
        if (toSelect != null) {
            // Transit and DRT stops share the PtStopFacility type. A stop whose id is in the DRT
            // schedule goes to the DRT selection.
            if (toSelect instanceof PtStopFacility) {
                PtStopFacility clickedS = (PtStopFacility)toSelect;
                DrtStopsManager drtStopsManager = panel.getDrtStopsManager();
                if (drtStopsManager != null && drtStopsManager.getDrtSchedule().getFacilities().containsKey(clickedS.getId())) {
                    selectionModel.toggleDrtStopSelection(clickedS);
                } else {
                    selectionModel.toggleSelection(toSelect);
                }
            } else if(toSelect instanceof PlanElementId) {
                // plan element contains both activity and legs!
                PlanElementId id = (PlanElementId)toSelect;
                // The element index refers to the person's selected plan. That element's type
                // decides whether an activity or a leg is toggled.
                Person person = (Person) panel.getPopulationManager().getPopulation().getPersons().get(id.personId());
                Object planElement = person.getSelectedPlan().getPlanElements().get(id.elementIndex());
                if (planElement instanceof PlanActivity) {
                    selectionModel.togglePlanActivitySelection(id);
                } else {
                    selectionModel.togglePlanLegSelection(id);
                }
            } else if (toSelect instanceof TripsLayerManager.TripZone) {
                TripsLayerManager.TripZone clickedZone = (TripsLayerManager.TripZone) toSelect;
                selectionModel.toggleSelection(clickedZone);
                // Find all active flows connected to this zone and add them
                if (panel.getTripsLayerManager() != null) {
                    for (TripsLayerManager.TripFlow flow: panel.getTripsLayerManager().getFlows()) {
                        // Only flows touching the zone with a nonzero active count are added. They
                        // are added rather than toggled, so deselecting the zone leaves them
                        // selected.
                        if ((flow.from().equals(clickedZone) || flow.to().equals(clickedZone)))
                            if (panel.getTripsLayerManager().getActiveCount(flow.counts()) > 0)
                            selectionModel.addTripFlowToSelection(flow);
                    }
                }
            } else if (toSelect instanceof LegsLayerManager.LegZone) {
                LegsLayerManager.LegZone clickedZone = (LegsLayerManager.LegZone) toSelect;
                selectionModel.toggleSelection(clickedZone);
                if (panel.getLegsLayerManager() != null) {
                    for (LegsLayerManager.LegFlow flow: panel.getLegsLayerManager().getFlows()) {
                         // Same rule as for trip zones: active flows touching the leg zone are
                         // added, not toggled.
                         if ((flow.from().equals(clickedZone) || flow.to().equals(clickedZone)))
                             if (panel.getLegsLayerManager().getActiveCount(flow.counts()) > 0)
                                 selectionModel.addLegFlowToSelection(flow);
                    }
                }
            } else if (toSelect instanceof CountStation){
                selectionModel.toggleSelection(toSelect);
                // link rendering may depend on the selected count station, invalidate the painter link cache
                panel.getPainter().invalidateLinkCache();
            } else if (toSelect instanceof XyTimePoint) {
                XyTimePoint pt = (XyTimePoint) toSelect;
                // XY-time points are toggled by hand on the selected set instead of through
                // toggleSelection.
                if (selectionModel.getSelectedXyTimePoints().contains(pt))
                    selectionModel.getSelectedXyTimePoints().remove(pt);
                else
                    selectionModel.addXyTimePointToSelection(pt);
            } else {
                selectionModel.toggleSelection(toSelect);
            }
        }
        // Called even when nothing was hit, so a cleared selection without append is still
        // reported.
        selectionModel.notifyListener(); // Process the aggregated selection change
    }

    /**
     * Converts an envelope to a geometry with a new default GeometryFactory on each call.
     */
    private static Geometry envelopeAsGeometry(Envelope envelope) {
        return new GeometryFactory()
                .toGeometry(envelope);
    }

}
