package de.quavario.studio;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.diffMapEtc.NetworkComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.xyt.XyTimePoint;
import java.awt.event.MouseAdapter;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

public class PanelInteractionHandler extends MouseAdapter {

    // Collects every visible map element inside the dragged rectangle and adds it to the selection.
    private void handleBoxSelection(boolean append) {
        // The old selection is cleared before the empty-rectangle check, so a plain click-drag of
        // zero size still deselects everything.
        if (!append) selectionModel.clearSelection();
        Rectangle2D.Double sRect = panel.getSelectionRectangle();
        // A zero or negative width or height means the drag produced no box; there is nothing to
        // hit-test and no listener is notified.
        if (sRect == null || sRect.getWidth() <= 0 || sRect.getHeight() <= 0) return;

        boolean selectionChanged = false;
        Network currentNetwork = panel.getNetwork();
        TransitManager currentTransitManager = panel.getTransitManager();

        // --- Coordinate Space Unification ---
        // 1. Get the bounding box of the selection rectangle in the current "DISPLAY" space (shifted OSM).
        Point2D worldTopLeft = viewState.screenToWorld(new Point2D.Double(sRect.getMinX(), sRect.getMinY()));
        Point2D worldBottomRight = viewState.screenToWorld(new Point2D.Double(sRect.getMaxX(), sRect.getMaxY()));
        Envelope displayEnvelope = new Envelope(worldTopLeft.getX(), worldBottomRight.getX(), worldTopLeft.getY(), worldBottomRight.getY());

        // 2. Transform this display-space box into the original MATSIM native space for all queries.
        Envelope nativeEnvelope;
        // Only when an OSM background is drawn and the transformer reports a shift do display and
        // native coordinates differ; every spatial index below is queried in native space, so
        // without this step a shifted map would make boxes select the wrong area.
        if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
            // Inverse transform: Un-shift display coordinates to get original MATSIM coordinates.
            MStudioCoord nativeTopLeft = transformer.transformOsmToMatsim(new MStudioCoord(displayEnvelope.getMinX(), displayEnvelope.getMaxY()));
            MStudioCoord nativeBottomRight = transformer.transformOsmToMatsim(new MStudioCoord(displayEnvelope.getMaxX(), displayEnvelope.getMinY()));
            // If either corner cannot be transformed back, nothing is selected; the clear done
            // above for a non-append selection is not undone.
            if (nativeTopLeft == null || nativeBottomRight == null) return; // Cannot unproject
            // The JTS Envelope constructor takes x1, x2, y1, y2 and orders each pair itself, so
            // the argument order only has to keep X and Y apart.
            nativeEnvelope = new Envelope(nativeTopLeft.getX(), nativeBottomRight.getX(), nativeBottomRight.getY(), nativeTopLeft.getY());
        } else {
            // If no OSM background, display space IS the native space.
            nativeEnvelope = displayEnvelope;
        }

        // --- Batch containers for Plan Elements ---
        List<PlanElementId> activitiesToAdd = new ArrayList<>();
        List<PlanElementId> legsToAdd = new ArrayList<>();

        // Maps a native coordinate to its on-screen display coordinate.
        Function<MStudioCoord, MStudioCoord> getDisplayCoordFunc = matsimCoord -> locator.getDisplayCoord(matsimCoord);

        // --- Handle Comparison Network ---
        if (panel.getNetworkComparisonManager() != null && panel.getNetworkComparisonManager().isVisible() && panel.getNetworkComparisonManager().hasData()) {
            NetworkComparisonManager compMgr = panel.getNetworkComparisonManager();
            double linkOffset = compMgr.getLinkOffset();

            Envelope queryEnv = new Envelope(nativeEnvelope);
            // Links are drawn shifted sideways by the offset, so a link whose true geometry lies
            // just outside the box can still appear inside it; widening the query by the absolute
            // offset keeps such links among the candidates.
            if (Math.abs(linkOffset) > 0) queryEnv.expandBy(Math.abs(linkOffset));

            List<Id<Link>> candidates = compMgr.getSpatialIndex().query(queryEnv);
            Network compNet = compMgr.getComparisonNetwork();
            for (Id<Link> linkId : candidates) {
                Link link = compNet.getLinks().get(linkId);
                // A link already selected from the main network is skipped here too, since both
                // layers share one link selection.
                if (link == null || selectionModel.getSelectedLinks().contains(link)) continue;

                // Use the display lambda and apply the offset logic.
                MStudioCoord fromDisplay = getDisplayCoordFunc.apply(link.getFromNode().getCoord());
                MStudioCoord toDisplay = getDisplayCoordFunc.apply(link.getToNode().getCoord());
                if (fromDisplay == null || toDisplay == null) continue;

                // Offsets below 1e-9 are treated as zero, so the perpendicular shift is skipped
                // for effectively unshifted drawing.
                if (Math.abs(linkOffset) > 1e-9) {
                    double dx = toDisplay.getX() - fromDisplay.getX(), dy = toDisplay.getY() - fromDisplay.getY(), len = Math.sqrt(dx * dx + dy * dy);
                    // A zero-length link has no direction to shift along, so it is hit-tested
                    // unshifted rather than dividing by zero.
                    if (len > 0) {
                        // The unit vector (-dy, dx) / len is the left-hand normal of the link
                        // direction; for a link from (0,0) to (10,0) with offset 2 the shift is
                        // (0, 2).
                        double ox = (-dy / len) * linkOffset, oy = (dx / len) * linkOffset;
                        fromDisplay = new MStudioCoord(fromDisplay.getX() + ox, fromDisplay.getY() + oy);
                        toDisplay = new MStudioCoord(toDisplay.getX() + ox, toDisplay.getY() + oy);
                    }
                }

                // Hit-test against the user-visible rectangle.
                Point2D fromScreen = viewState.worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                Point2D toScreen = viewState.worldToScreen(toDisplay.getX(), toDisplay.getY());
                // The test is done in screen space against the drawn rectangle, so the result
                // matches what the user sees after offset and transform.
                if (new Line2D.Double(fromScreen, toScreen).intersects(sRect)) {
                    // Only an explicit FALSE from the styler hides an element; a null visibility
                    // counts as visible, and the same rule holds for every layer below.
                    if (!Boolean.FALSE.equals(compMgr.getStyler().getRuleForLink(link, panel).getVisible())) {
                        selectionModel.addLinkToSelection(link);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle DRT Stops ---
        if (panel.getDrawDrtStops() && panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
            List<Id<PtStopFacility>> candidateIds = panel.getDrtStopSpatialIndex().query(nativeEnvelope);
            for (Id<PtStopFacility> stopId : candidateIds) {
                PtStopFacility stop = panel.getDrtStopsManager().getDrtSchedule().getFacilities().get(stopId);
                if (stop == null || selectionModel.getSelectedDrtStops().contains(stop)) continue;

                // The true native center is stop.getCoord(). We use the display lambda for hit-testing.
                MStudioCoord displayCoord = getDisplayCoordFunc.apply(stop.getCoord());
                Point2D stopScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());

                // Point elements are selected only when their drawn centre lies inside the box,
                // not when any part of their symbol overlaps it.
                if (sRect.contains(stopScreenPos) && !Boolean.FALSE.equals(panel.getDrtStopStyler().getRuleForStop(stop, panel).getVisible())) {
                    selectionModel.addDrtStopToSelection(stop);
                    selectionChanged = true;
                }
            }
        }

        // --- Handle Xy-Time Data ---
        if (panel.getDrawXyTimeData() && panel.getXyTimeManager() != null && panel.getXyTimeManager().hasData()) {
            List<XyTimePoint> candidates = panel.getXyTimeManager().getSpatialIndex().query(nativeEnvelope);
            for (XyTimePoint pt : candidates) {
                if (selectionModel.getSelectedXyTimePoints().contains(pt)) continue;
                // Get display position directly from the point's native coordinate.
                Point2D screenPos = getScreenPos(pt.getCoord());
                if (screenPos != null && sRect.contains(screenPos)) {
                    // The value at the current time decides the style rule, so the same point may
                    // be selectable at one time step and hidden at another.
                    double val = panel.getXyTimeManager().getValueAtTime(pt, panel.getCurrentTime());
                    if (!Boolean.FALSE.equals(panel.getXyTimeManager().getStyler().getRuleForValue(val).getVisible())) {
                        selectionModel.addXyTimePointToSelection(pt);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Nodes ---
        if (panel.getDrawNodes() && currentNetwork != null && panel.getNodeSpatialIndex() != null) {
            List<Id<Node>> candidateIds = panel.getNodeSpatialIndex().query(nativeEnvelope);
            for (Id<Node> nodeId : candidateIds) {
                Node node = currentNetwork.getNodes().get(nodeId);
                if (node == null || selectionModel.getSelectedNodes().contains(node)) continue;
                MStudioCoord displayCoord = getDisplayCoordFunc.apply(node.getCoord());
                Point2D nodeScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
                if (sRect.contains(nodeScreenPos) && !Boolean.FALSE.equals(panel.getNodeStyler().getRuleForNode(node, panel).getVisible())) {
                    selectionModel.addNodeToSelection(node);
                    selectionChanged = true;
                }
            }
        }

        // --- Handle Counts ---
        if (panel.getDrawCounts() && panel.getCountsManager() != null && panel.getCountsManager().hasData()) {
            List<CountStation> counts = panel.getCountsManager().getSpatialIndex().query(nativeEnvelope);
            for (CountStation c : counts) {
                if (!selectionModel.getSelectedCounts().contains(c)) {
                    if (!Boolean.FALSE.equals(panel.getCountsManager().getStyler().getRuleForCount(c, panel).getVisible())) {
                        // Counts use toggleSelection, but the contains check above means this
                        // branch only ever adds them.
                        selectionModel.toggleSelection(c);
                        // Selecting a count changes how links are painted, so the painter's link
                        // cache is dropped for each newly added count.
                        panel.getPainter().invalidateLinkCache();
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Main Network Links ---
        if (panel.getDrawLinks() && currentNetwork != null && panel.getLinkSpatialIndex() != null) {
            double linkOffset = panel.getLinkOffset();

            // Expand the search area in MATSIM's native space to catch offset links.
            Envelope linkQueryEnvelope = new Envelope(nativeEnvelope);
            // Same widening as for the comparison network; without it offset links near the box
            // edge would never be tested.
            if (Math.abs(linkOffset) > 0) linkQueryEnvelope.expandBy(Math.abs(linkOffset));

            List<Id<Link>> candidateIds = panel.getLinkSpatialIndex().query(linkQueryEnvelope);
            for (Id<Link> linkId : candidateIds) {
                Link link = currentNetwork.getLinks().get(linkId);
                if (link == null || selectionModel.getSelectedLinks().contains(link)) continue;

                // Get both nodes in the current DISPLAY space.
                MStudioCoord fromDisplay = getDisplayCoordFunc.apply(link.getFromNode().getCoord());
                MStudioCoord toDisplay = getDisplayCoordFunc.apply(link.getToNode().getCoord());

                // Now apply the 2D geometric offset to this display-space line.
                if (Math.abs(linkOffset) > 1e-9) {
                    double dx = toDisplay.getX() - fromDisplay.getX(), dy = toDisplay.getY() - fromDisplay.getY(), len = Math.sqrt(dx * dx + dy * dy);
                    if (len > 0) {
                        double ox = (-dy / len) * linkOffset, oy = (dx / len) * linkOffset;
                        fromDisplay = new MStudioCoord(fromDisplay.getX() + ox, fromDisplay.getY() + oy);
                        toDisplay = new MStudioCoord(toDisplay.getX() + ox, toDisplay.getY() + oy);
                    }
                }
                
                // Hit-test on the user-visible, offset coordinates.
                Point2D fromScreen = viewState.worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                Point2D toScreen = viewState.worldToScreen(toDisplay.getX(), toDisplay.getY());
                if (new Line2D.Double(fromScreen, toScreen).intersects(sRect)) {
                    if (!Boolean.FALSE.equals(panel.getLinkStyler().getRuleForLink(link, panel).getVisible())) {
                        selectionModel.addLinkToSelection(link);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Facilities ---
        if (panel.getDrawFacilities() && panel.getFacilitiesManager() != null && panel.getFacilitiesManager().isFacilitiesLoaded()) {
            List<Id<Facility>> candidateIds = panel.getFacilitySpatialIndex().query(nativeEnvelope);
            for (Id<Facility> facilityId : candidateIds) {
                Facility facility = panel.getFacilitiesManager().getFacilities().getFacilities().get(facilityId);
                if (facility == null || selectionModel.isSelected(facility)) continue;
                MStudioCoord displayCoord = getDisplayCoordFunc.apply(facility.getCoord());
                Point2D facilityScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
                if (sRect.contains(facilityScreenPos) && !Boolean.FALSE.equals(panel.getFacilityStyler().getRuleForFacility(facility).getVisible())) {
                    // toggleSelection is safe as an add here because isSelected was checked first.
                    selectionModel.toggleSelection(facility);
                    selectionChanged = true;
                }
            }
        }

        // --- Handle Public Transit Stops and Lines ---
        if (panel.getDrawStops() && currentTransitManager != null && currentTransitManager.isTransitScheduleLoaded()) {
            List<Id<PtStopFacility>> candidateIds = panel.getStopSpatialIndex().query(nativeEnvelope);
            for (Id<PtStopFacility> stopId : candidateIds) {
                PtStopFacility stop = currentTransitManager.getTransitSchedule().getFacilities().get(stopId);
                if (stop == null || selectionModel.getSelectedStopFacilities().contains(stop)) continue;
                MStudioCoord displayCoord = getDisplayCoordFunc.apply(stop.getCoord());
                Point2D stopScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
                if (sRect.contains(stopScreenPos) && !Boolean.FALSE.equals(panel.getStopStyler().getRuleForStop(stop, panel).getVisible())) {
                    selectionModel.addStopFacilityToSelection(stop);
                    selectionChanged = true;
                }
            }
        }

        if (panel.getDrawTransitLines() && currentTransitManager != null && currentTransitManager.isTransitScheduleLoaded()) {
            List<Id<PtRoute>> candidateIds = panel.getTransitRouteSpatialIndex().query(nativeEnvelope);
            for (Id<PtRoute> routeId : candidateIds) {
                PtLine line = currentTransitManager.findParentLine(routeId);
                if (line == null) continue;
                PtRoute route = line.getRoutes().get(routeId);
                if (route == null || selectionModel.getSelectedTransitRoutes().contains(route) || route.getNetworkRoute() == null) continue;
                List<Id<Link>> linkIds = route.getNetworkRoute().getLinkIds();
                if (linkIds.isEmpty()) continue;

                for (Id<Link> linkId : linkIds) {
                    // Uses the main network to resolve route links; transit routes are hit-tested
                    // only through links present in it.
                    Link link = currentNetwork.getLinks().get(linkId);
                    if (link == null) continue;

                    // Get both nodes in the current DISPLAY space.
                    MStudioCoord fromDisplay = getDisplayCoordFunc.apply(link.getFromNode().getCoord());
                    MStudioCoord toDisplay = getDisplayCoordFunc.apply(link.getToNode().getCoord());

                    // Transit lines sit slightly further out than the plain link offset.
                    double offX = 0, offY = 0;
                    // Transit lines are drawn 1.3 times as far from the link as plain links, so
                    // the hit test reproduces that larger offset; with a link offset of 2 the line
                    // sits 2.6 units out.
                    double effectiveOffset = panel.getLinkOffset() * 1.3;

                    if (Math.abs(effectiveOffset) > 1e-9) {
                        double dx = toDisplay.getX() - fromDisplay.getX();
                        double dy = toDisplay.getY() - fromDisplay.getY();
                        double len = Math.sqrt(dx * dx + dy * dy);
                        if (len > 0) {
                            offX = (-dy / len) * effectiveOffset;
                            offY = (dx / len) * effectiveOffset;
                        }
                    }

                    // Hit-test on the user-visible, offset coordinates.
                    Point2D fromScreen = viewState.worldToScreen(fromDisplay.getX() + offX, fromDisplay.getY() + offY);
                    Point2D toScreen = viewState.worldToScreen(toDisplay.getX() + offX, toDisplay.getY() + offY);

                    if (new Line2D.Double(fromScreen, toScreen).intersects(sRect)) {
                        if (!Boolean.FALSE.equals(panel.getTransitLineStyler().getRule(line, panel).getVisible())) {
                            selectionModel.addTransitRouteToSelection(route, line);
                            selectionChanged = true;
                        }
                        // The loop stops at the first crossing link even when the route is hidden
                        // by its style, so a hidden route is not tested again on later links.
                        break; // The first hit decides the route; move to the next candidate.
                    }
                }
            }
        }

        // --- Handle Vehicles from Events ---
        if (panel.getDrawVehicles() && panel.getEventsManager() != null) {
            List<VehicleMovementHandler.RenderableVehicle> vehiclesOnScreen = panel.getEventsManager().getVehiclePositionsAtTime(panel.getCurrentTime(), panel.getNetwork());
            for (VehicleMovementHandler.RenderableVehicle rv : vehiclesOnScreen) {
                // Hit-testing must use the final screen position, including the perpendicular offset.
                Point2D vehicleScreenPos = getVehicleScreenPosWithOffset(rv);

                // Vehicle style rules may depend on transit vehicle data, which is passed as null
                // when no transit manager is loaded.
                if (sRect.contains(vehicleScreenPos) && !Boolean.FALSE.equals(panel.getVehicleStyler().getRuleForVehicleId(rv.id(), panel.getTransitManager() != null ? panel.getTransitManager().getVehicles() : null, panel).getVisible())) {
                    if (!selectionModel.getSelectedVehicleIds().contains(rv.id())) {
                        selectionModel.addVehicleToSelection(rv.id());
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Persons from Events ---
        if (panel.getDrawPersonsFromEvents() && panel.getEventsManager() != null && panel.getEventsManager().getPersonMovementHandler() != null) {
            List<PersonMovementHandler.RenderablePerson> personsOnScreen = panel.getEventsManager().getPersonMovementHandler().getPersonPositionsAtTime(panel.getCurrentTime(), panel.getNetwork());
            for (PersonMovementHandler.RenderablePerson rp : personsOnScreen) {
                // The source coordinate `rp.x(), rp.y()` is in MATSIM's NATIVE space.
                // Convert it to the DISPLAY space for hit-testing.
                MStudioCoord displayCoord = getDisplayCoordFunc.apply(new MStudioCoord(rp.x(), rp.y()));
                Point2D personScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());

                if (sRect.contains(personScreenPos) && !Boolean.FALSE.equals(panel.getPersonStyler().getRuleForPerson(rp).getVisible())) {
                    if (!selectionModel.getSelectedPersonsFromEvents().contains(rp.id())) {
                        selectionModel.addPersonFromEventsToSelection(rp.id());
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Trains ---
        if (panel.getDrawTrainStates() && panel.getTrainStatesManager() != null) {
            // Get ALL trains present at the current time.
            List<TrainStatesProcessing.RenderableTrain> trainsOnScreen = panel.getTrainStatesManager().getTrainPositionsAtTime(panel.getCurrentTime());

            for (TrainStatesProcessing.RenderableTrain train : trainsOnScreen) {
                // Use the display lambda for BOTH head and tail coordinates.
                MStudioCoord headDisplay = getDisplayCoordFunc.apply(train.head());
                MStudioCoord tailDisplay = getDisplayCoordFunc.apply(train.tail());

                Point2D headScreen = viewState.worldToScreen(headDisplay.getX(), headDisplay.getY());
                Point2D tailScreen = viewState.worldToScreen(tailDisplay.getX(), tailDisplay.getY());

                // Both points are in the same visible screen space.
                if (new Line2D.Double(headScreen, tailScreen).intersects(sRect)) {
                    if (!Boolean.FALSE.equals(panel.getTrainStyler().getRuleForTrain(train).getVisible())) {
                        if (!selectionModel.getSelectedTrainIds().contains(train.id())) {
                            selectionModel.addTrainToSelection(train.id());
                            selectionChanged = true;
                        }
                    }
                }
            }
        }

        // --- Handle Incremental Activities ---
        if (panel.getDrawActivities() && panel.getEventsManager() != null && panel.getEventsManager().getActivityAnalysisHandler() != null) {
            Set<ActivityAnalysisHandler.PersonActivityInfo> activeActivities = panel.getEventsManager().getActivityAnalysisHandler().getActivitiesAtTimeIncremental(panel.getCurrentTime());
            for (ActivityAnalysisHandler.PersonActivityInfo activity : activeActivities) {
                MStudioCoord matsimCoord = activity.coord();
                // Handle case where the activity only has a link ID, not a direct coordinate.
                if (matsimCoord == null) {
                    Link link = currentNetwork.getLinks().get(activity.linkId());
                    if (link == null) continue;
                    matsimCoord = link.getCoord();
                }

                MStudioCoord displayCoord = getDisplayCoordFunc.apply(matsimCoord);
                if (displayCoord == null) continue;
                Point2D activityScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());

                if (sRect.contains(activityScreenPos) && !Boolean.FALSE.equals(panel.getActivityStyler().getRuleForActivity(activity).getVisible())) {
                    if (!selectionModel.getSelectedActivitiesFromEvents().contains(activity)) {
                        selectionModel.addActivityToSelection(activity);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- PLAN ACTIVITY SELECTION (Spatially Indexed) ---
        if (panel.getDrawPlanActivities() && panel.getPopulationManager() != null) {
            List<PlanElementId> candidateIds = panel.getPlanActivitySpatialIndex().query(nativeEnvelope);
            for (PlanElementId id : candidateIds) {
                if (selectionModel.getSelectedPlanActivities().contains(id)) continue;

                Person person = panel.getPopulationManager().getPopulation().getPersons().get(id.personId());
                if (person == null) continue;
                Plan plan = person.getSelectedPlan();
                // The index may be stale relative to the selected plan, so element indices beyond
                // the plan size are skipped rather than thrown on.
                if (plan == null || id.elementIndex() >= plan.getPlanElements().size()) continue;
                
                if (plan.getPlanElements().get(id.elementIndex()) instanceof PlanActivity activity) {
                    MStudioCoord displayCoord = getDisplayCoordFunc.apply(activity.getCoord());
                    Point2D activityScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
                    if (sRect.contains(activityScreenPos) && !Boolean.FALSE.equals(panel.getActivityFromPlanStyler().getRuleForActivity(person, activity).getVisible())) {
                        activitiesToAdd.add(id);
                    }
                }
            }
        }

        // --- PLAN LEG SELECTION (Spatially Indexed) ---
        if (panel.getDrawPlanLegs() && panel.getPopulationManager() != null) {
            List<PlanElementId> candidateIds = panel.getPlanLegSpatialIndex().query(nativeEnvelope);
            for (PlanElementId id : candidateIds) {
                if (selectionModel.getSelectedPlanLegs().contains(id)) continue;
                Person person = panel.getPopulationManager().getPopulation().getPersons().get(id.personId());
                if (person == null) continue;
                // Legs are looked up by plan index while activities use the selected plan, so leg
                // ids carry their own plan position.
                Plan plan = person.getPlans().get(id.planIndex());
                // A leg needs an activity on each side, so the first and last element indices are
                // rejected before reading neighbours.
                if (plan == null || id.elementIndex() <= 0 || id.elementIndex() >= plan.getPlanElements().size() - 1) continue;

                // Assumes plans alternate activity and leg; a leg next to another leg would throw
                // a ClassCastException here.
                PlanActivity fromAct = (PlanActivity) plan.getPlanElements().get(id.elementIndex() - 1);
                PlanActivity toAct = (PlanActivity) plan.getPlanElements().get(id.elementIndex() + 1);

                // Get display coordinates of the connecting activities for the hit-test.
                Point2D fromScreen = viewState.worldToScreen(getDisplayCoordFunc.apply(fromAct.getCoord()));
                Point2D toScreen = viewState.worldToScreen(getDisplayCoordFunc.apply(toAct.getCoord()));

                if (new Line2D.Double(fromScreen, toScreen).intersects(sRect)) {
                    PlanLeg leg = (PlanLeg) plan.getPlanElements().get(id.elementIndex());
                    if (Boolean.FALSE.equals(panel.getPlanLegStyler().getRuleForLeg(person, leg).getVisible())) continue;
                    legsToAdd.add(id);
                }
            }
        }

        // --- SINGLE POINT OF MODIFICATION FOR PLAN ELEMENTS ---
        if (!activitiesToAdd.isEmpty() || !legsToAdd.isEmpty()) {
            selectionModel.addPlanElementsInBatch(activitiesToAdd, legsToAdd);
            selectionChanged = true;
        }

        if (panel.getDrawTripZones() && panel.getTripsLayerManager().hasData()) {
            List<TripsLayerManager.TripZone> candidates = panel.getTripsLayerManager().getZoneSpatialIndex().query(nativeEnvelope);
            for (TripsLayerManager.TripZone z : candidates) {
                if (selectionModel.getSelectedTripZones().contains(z)) continue;
                Point2D centerScreen = getScreenPos(z.center());
                // A zone is selected when its centre is inside the box, or otherwise when its
                // shape overlaps the native envelope.
                if (centerScreen != null && sRect.contains(centerScreen)) {
                    if (!Boolean.FALSE.equals(panel.getTripZoneStyler().getRuleForZone(z, panel).getVisible())) {
                        selectionModel.addTripZoneToSelection(z);
                        selectionChanged = true;
                    }
                } else if (z.shape().intersects(nativeEnvelope.getMinX(), nativeEnvelope.getMinY(), nativeEnvelope.getWidth(), nativeEnvelope.getHeight())) {
                    if (!Boolean.FALSE.equals(panel.getTripZoneStyler().getRuleForZone(z, panel).getVisible())) {
                        selectionModel.addTripZoneToSelection(z);
                        selectionChanged = true;
                    }
                }
            }
        }

        // Polygon layers are tested here and again further below; the contains check in the later
        // pass keeps features from being added twice.
        if (panel.getPolygonManager() != null && panel.getPolygonManager().isVisible()) {
            Geometry boxGeometry = envelopeAsGeometry(nativeEnvelope);
            for (PolygonLayerManager.PolygonLayer layer : panel.getPolygonManager().getLayers()) {
                if (!layer.visible) continue;
                List<PolygonLayerManager.PolygonFeature> candidates = layer.spatialIndex.query(nativeEnvelope);
                for (PolygonLayerManager.PolygonFeature poly : candidates) {
                    if (selectionModel.getSelectedPolygons().contains(poly)) continue;
                    if (Boolean.FALSE.equals(layer.styler.getRuleForPolygon(poly, panel).getVisible())) continue;

                    if (poly.getGeometry() != null && poly.getGeometry().intersects(boxGeometry)) {
                        selectionModel.addPolygonToSelection(poly);
                        selectionChanged = true;
                    }
                }
            }
        }
        if (panel.getDrawTripFlows() && panel.getTripsLayerManager().hasData()) {
            Envelope flowQueryEnv = new Envelope(nativeEnvelope);
            // Flows are curves between zone centres, so an index built on their ends may miss a
            // curve that bulges into the box; the query is widened by 5000 native units to catch
            // such flows.
            double buffer = 5000.0;
            flowQueryEnv.expandBy(buffer);
            List<TripsLayerManager.TripFlow> candidates = panel.getTripsLayerManager().getFlowSpatialIndex().query(flowQueryEnv);
            int minCountThreshold = panel.getMinTripFlowCount();

            for (TripsLayerManager.TripFlow f : candidates) {
                if (selectionModel.getSelectedTripFlows().contains(f)) continue;

                int count = panel.getTripsLayerManager().getActiveCount(f.counts());
                // Flows below the current minimum count are not drawn, so they must not be
                // selectable either.
                if (count < minCountThreshold) continue;

                // --- Generate Coordinates ---
                MStudioCoord fromNative = f.from().center();
                MStudioCoord toNative = f.to().center();
                MStudioCoord fromDisplay = locator.getDisplayCoord(fromNative);
                MStudioCoord toDisplay = locator.getDisplayCoord(toNative);

                if (fromDisplay != null && toDisplay != null) {
                    double dx = toDisplay.getX() - fromDisplay.getX();
                    double dy = toDisplay.getY() - fromDisplay.getY();
                    // The control point sits beside the midpoint at 0.15 of the span, turned left;
                    // for a flow from (0,0) to (100,0) it lies at (50, 15). This has to stay equal
                    // to the drawing code or hits will not match the visible curve.
                    double curveFactor = 0.15;
                    double midX = (fromDisplay.getX() + toDisplay.getX()) / 2.0;
                    double midY = (fromDisplay.getY() + toDisplay.getY()) / 2.0;
                    double ctrlX = midX - dy * curveFactor;
                    double ctrlY = midY + dx * curveFactor;

                    // --- CONVERT TO SCREEN COORDS FOR HIT DETECTION ---
                    Point2D p1 = viewState.worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                    Point2D p2 = viewState.worldToScreen(toDisplay.getX(), toDisplay.getY());
                    Point2D pc = viewState.worldToScreen(ctrlX, ctrlY);

                    // The curve is built from screen points, so the bulge is tested exactly as
                    // drawn after the view transform.
                    QuadCurve2D.Double curve = new QuadCurve2D.Double(p1.getX(), p1.getY(), pc.getX(), pc.getY(), p2.getX(), p2.getY());
                    if (curve.intersects(sRect)) {
                        if (!Boolean.FALSE.equals(panel.getTripFlowStyler().getRuleForFlow(f, panel).getVisible())) {
                            selectionModel.addTripFlowToSelection(f);
                            selectionChanged = true;
                        }
                    }
                }
            }
        }

        // Trips are tested as straight lines between start and end in screen space.
        if (panel.getDrawTrips() && panel.getTripsLayerManager().hasData()) {
            List<TripsLayerManager.SimpleTrip> candidates = panel.getTripsLayerManager().getTripSpatialIndex().query(nativeEnvelope);

            for (TripsLayerManager.SimpleTrip t : candidates) {
                if (selectionModel.getSelectedTrips().contains(t)) continue;

                // Convert to Display/Screen for hit test
                MStudioCoord s = locator.getDisplayCoord(t.start());
                MStudioCoord e = locator.getDisplayCoord(t.end());
                Point2D p1 = viewState.worldToScreen(s.getX(), s.getY());
                Point2D p2 = viewState.worldToScreen(e.getX(), e.getY());

                if (new Line2D.Double(p1, p2).intersects(sRect)) {
                    if (!Boolean.FALSE.equals(panel.getTripStyler().getRuleForTrip(t, panel).getVisible())) {
                        selectionModel.addTripToSelection(t);
                        selectionChanged = true;
                    }
                }
            }
        }
        if (panel.getDrawLegZones() && panel.getLegsLayerManager().hasData()) {
            List<LegsLayerManager.LegZone> candidates = panel.getLegsLayerManager().getZoneSpatialIndex().query(nativeEnvelope);

            for (LegsLayerManager.LegZone z : candidates) {
                if (selectionModel.getSelectedLegZones().contains(z)) continue;

                // Center Check
                Point2D centerScreen = getScreenPos(z.center());
                if (centerScreen != null && sRect.contains(centerScreen)) {
                    if (!Boolean.FALSE.equals(panel.getLegZoneStyler().getRuleForZone(z, panel).getVisible())) {
                        selectionModel.addLegZoneToSelection(z);
                        selectionChanged = true;
                    }
                } else if (z.shape().intersects(nativeEnvelope.getMinX(), nativeEnvelope.getMinY(), nativeEnvelope.getWidth(), nativeEnvelope.getHeight())) {
                    if (!Boolean.FALSE.equals(panel.getLegZoneStyler().getRuleForZone(z, panel).getVisible())) {
                        selectionModel.addLegZoneToSelection(z);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Leg Flows ---
        if (panel.getDrawLegFlows() && panel.getLegsLayerManager().hasData()) {
            Envelope flowQueryEnv = new Envelope(nativeEnvelope);
            double buffer = 5000.0;
            flowQueryEnv.expandBy(buffer);

            // Same 5000-unit widening as for trip flows, for the same reason.
            List<LegsLayerManager.LegFlow> candidates = panel.getLegsLayerManager().getFlowSpatialIndex().query(flowQueryEnv);
            int minCountThreshold = panel.getMinLegFlowCount();

            for (LegsLayerManager.LegFlow f : candidates) {
                if (selectionModel.getSelectedLegFlows().contains(f)) continue;

                // --- FILTER CHECK ---
                int count = panel.getLegsLayerManager().getActiveCount(f.counts());
                if (count < minCountThreshold) continue;

                // Convert to Display/Screen for Hit Test
                MStudioCoord fromNative = f.from().center();
                MStudioCoord toNative = f.to().center();
                MStudioCoord fromDisplay = locator.getDisplayCoord(fromNative);
                MStudioCoord toDisplay = locator.getDisplayCoord(toNative);

                if (fromDisplay != null && toDisplay != null) {
                    // Reconstruct the curve
                    double dx = toDisplay.getX() - fromDisplay.getX();
                    double dy = toDisplay.getY() - fromDisplay.getY();
                    // Must match the curvature used when drawing leg flows.
                    double curveFactor = 0.15;
                    double midX = (fromDisplay.getX() + toDisplay.getX()) / 2.0;
                    double midY = (fromDisplay.getY() + toDisplay.getY()) / 2.0;
                    double ctrlX = midX - dy * curveFactor;
                    double ctrlY = midY + dx * curveFactor;

                    Point2D p1 = viewState.worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                    Point2D p2 = viewState.worldToScreen(toDisplay.getX(), toDisplay.getY());
                    Point2D pc = viewState.worldToScreen(ctrlX, ctrlY);

                    QuadCurve2D.Double curve = new QuadCurve2D.Double(p1.getX(), p1.getY(), pc.getX(), pc.getY(), p2.getX(), p2.getY());

                    if (curve.intersects(sRect)) {
                        if (!Boolean.FALSE.equals(panel.getLegFlowStyler().getRuleForFlow(f, panel).getVisible())) {
                            selectionModel.addLegFlowToSelection(f);
                            selectionChanged = true;
                        }
                    }
                }
            }
        }

        // --- Select Individual Leg Lines ---
        if (panel.getDrawLegs() && panel.getLegsLayerManager().hasData()) {
            List<LegsLayerManager.SimpleLeg> candidates = panel.getLegsLayerManager().getLegSpatialIndex().query(nativeEnvelope);

            for (LegsLayerManager.SimpleLeg l : candidates) {
                if (selectionModel.getSelectedLegs().contains(l)) continue;

                // Convert to Display/Screen for Hit Test
                MStudioCoord s = locator.getDisplayCoord(l.start());
                MStudioCoord e = locator.getDisplayCoord(l.end());
                Point2D p1 = viewState.worldToScreen(s.getX(), s.getY());
                Point2D p2 = viewState.worldToScreen(e.getX(), e.getY());

                if (new Line2D.Double(p1, p2).intersects(sRect)) {
                    if (!Boolean.FALSE.equals(panel.getLegStyler().getRuleForLeg(l, panel).getVisible())) {
                        selectionModel.addLegToSelection(l);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- HANDLE GENERAL POLYGONS ---
        if (panel.getPolygonManager() != null && panel.getPolygonManager().hasData() && panel.getPolygonManager().isVisible()) {
            // A fresh GeometryFactory is enough here, as it only turns the native envelope into a
            // box polygon for exact intersection tests.
            GeometryFactory gf = new GeometryFactory();
            Geometry searchBoxGeom = gf.toGeometry(nativeEnvelope); // Query box in Native coords

            for (PolygonLayerManager.PolygonLayer layer : panel.getPolygonManager().getLayers()) {
                if (!layer.visible) continue;

                // 1. Query the spatial index for overlapping features
                List<PolygonLayerManager.PolygonFeature> candidates = layer.spatialIndex.query(nativeEnvelope);

                for (PolygonLayerManager.PolygonFeature poly : candidates) {
                    if (selectionModel.getSelectedPolygons().contains(poly)) continue;

                    // 2. Exact geometry check (only on the candidate list)
                    if (poly.getGeometry() == null || !poly.getGeometry().intersects(searchBoxGeom)) continue;

                    // 3. Check Rule Visibility
                    if (!Boolean.FALSE.equals(layer.styler.getRuleForPolygon(poly, panel).getVisible())) {
                        selectionModel.addPolygonToSelection(poly);
                        selectionChanged = true;
                    }
                }
            }
        }

        if (panel.getDrawDrtArea() && panel.getDrtAreaManager() != null && panel.getDrtAreaManager().hasPolygons()) {
            // 1. Create a JTS Polygon from the selection rectangle (in MATSim's native space)
            GeometryFactory gf = panel.getDrtAreaManager().getGeometryFactory();
            // The ring is closed by repeating the first corner, as JTS requires for a polygon
            // shell.
            Coordinate[] coords = new Coordinate[]{
                    new Coordinate(nativeEnvelope.getMinX(), nativeEnvelope.getMinY()),
                    new Coordinate(nativeEnvelope.getMinX(), nativeEnvelope.getMaxY()),
                    new Coordinate(nativeEnvelope.getMaxX(), nativeEnvelope.getMaxY()),
                    new Coordinate(nativeEnvelope.getMaxX(), nativeEnvelope.getMinY()),
                    new Coordinate(nativeEnvelope.getMinX(), nativeEnvelope.getMinY())
            };
            Polygon queryPoly = gf.createPolygon(coords);

            // 2. Iterate over all polygons
            for (DrtAreaManager.DrtPolygon drtPoly : panel.getDrtAreaManager().getPolygons()) {
                if (drtPoly == null || selectionModel.isSelected(drtPoly)) continue;

                // 3. Use JTS .intersects() for an exact check
                if (drtPoly.getJtsPolygon().intersects(queryPoly)) {
                    // The isSelected check above means this toggle only ever adds.
                    selectionModel.toggleSelection(drtPoly);
                    selectionChanged = true;
                }
            }
        }
        if (panel.getDrawAnnotations() && panel.getAnnotationManager().hasData()) {
            for (AnnotationManager.Annotation annotation : panel.getAnnotationManager().getAnnotations()) {
                if (selectionModel.isSelected(annotation)) continue;

                boolean intersects = false;
                // A comment annotation is hit when its anchor position lies inside the box.
                if (annotation instanceof AnnotationManager.Comment c) {
                    Point2D screenPos = getScreenPos(c.position);
                    if (screenPos != null && sRect.contains(screenPos)) {
                        intersects = true;
                    }
                } else if (annotation instanceof AnnotationManager.Drawing d) {
                    // A drawing is hit when any segment between consecutive points crosses the
                    // box; a drawing with a single point has no segment and is never hit.
                    for (int i = 0; i < d.points.size() - 1; i++) {
                        Point2D p1 = getScreenPos(d.points.get(i));
                        Point2D p2 = getScreenPos(d.points.get(i + 1));
                        if (p1 != null && p2 != null) {
                            if (new Line2D.Double(p1, p2).intersects(sRect)) {
                                intersects = true;
                                break;
                            }
                        } else if (p1 != null && sRect.contains(p1)) {
                            intersects = true;
                            break;
                        }
                    }
                }
                if (intersects) {
                    selectionModel.toggleSelection(annotation);
                    selectionChanged = true;
                }
            }
        }

        // Listeners are notified once after all layers, and only when something was added, so a
        // box over empty space does not fire an update even though a non-append selection was
        // cleared.
        if (selectionChanged) selectionModel.notifyListener();
    }

    private final QuavaRioPanel panel;
    private final ViewState viewState;
    private final SelectionModel selectionModel;
    private final ElementLocator locator;
    private final CoordinateTransformer transformer;

}
