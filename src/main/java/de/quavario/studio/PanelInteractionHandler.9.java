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
import de.quavario.simInfra.population.PlanElement;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

public class PanelInteractionHandler extends MouseAdapter {

	private final QuavaRioPanel panel;
	private final SelectionModel selectionModel;

	/**
	 * Selects every visible item of each enabled layer that falls inside or touches the
	 * given polygon. Without {@code append}, the current selection is cleared first.
	 */
	public void handlePolygonSelection(Polygon polygon, boolean append) {
		if (!append) {
			selectionModel.clearSelection();
		}

		boolean selectionChanged = false;
		Network currentNetwork = panel.getNetwork();
		TransitManager currentTransitManager = panel.getTransitManager();
		Envelope nativeEnvelope = polygon.getEnvelopeInternal();

		// Each layer is tested only when it is drawn and its data and index exist. A layer that is
		// switched off contributes nothing, even if its items lie inside the polygon.
		if (panel.getDrawNodes() && currentNetwork != null && panel.getNodeSpatialIndex() != null) {
			// The spatial index only narrows candidates by bounding box. The exact contains or
			// intersects test below decides membership.
			List<Id<Node>> candidateIds = panel.getNodeSpatialIndex().query(nativeEnvelope);
			for (Id<Node> nodeId : candidateIds) {
				Node node = currentNetwork.getNodes().get(nodeId);
				// Items already selected are skipped, so append mode never adds duplicates and
				// does not set the change flag for them.
				if (node != null && !selectionModel.getSelectedNodes().contains(node)) {
					org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(node.getCoord().getX(), node.getCoord().getY()));
					// Hidden items are not selectable. Only an explicit FALSE from the style rule
					// hides an item, so a null visibility counts as visible.
					if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getNodeStyler().getRuleForNode(node, panel).getVisible())) {
						selectionModel.addNodeToSelection(node);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawLinks() && currentNetwork != null && panel.getLinkSpatialIndex() != null) {
			List<Id<Link>> candidateIds = panel.getLinkSpatialIndex().query(nativeEnvelope);
			for (Id<Link> linkId : candidateIds) {
				Link link = currentNetwork.getLinks().get(linkId);
				if (link != null && !selectionModel.getSelectedLinks().contains(link)) {
					MStudioCoord from = link.getFromNode().getCoord();
					MStudioCoord to = link.getToNode().getCoord();
					Coordinate[] lineCoords = { new Coordinate(from.getX(), from.getY()), new Coordinate(to.getX(), to.getY()) };
					LineString line = polygon.getFactory().createLineString(lineCoords);
					// Links are tested as straight segments between their node coordinates, and
					// intersects also accepts links that merely cross or touch the boundary.
					// Point-like items use contains instead, so a point lying exactly on the
					// boundary is not selected.
					if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getLinkStyler().getRuleForLink(link, panel).getVisible())) {
						selectionModel.addLinkToSelection(link);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawStops() && currentTransitManager != null && currentTransitManager.isTransitScheduleLoaded()) {
			List<Id<PtStopFacility>> candidateIds = panel.getStopSpatialIndex().query(nativeEnvelope);
			for (Id<PtStopFacility> stopId : candidateIds) {
				PtStopFacility stop = currentTransitManager.getTransitSchedule().getFacilities().get(stopId);
				if (stop != null && !selectionModel.getSelectedStopFacilities().contains(stop)) {
					org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(stop.getCoord().getX(), stop.getCoord().getY()));
					if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getStopStyler().getRuleForStop(stop, panel).getVisible())) {
						selectionModel.addStopFacilityToSelection(stop);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawFacilities() && panel.getFacilitiesManager() != null && panel.getFacilitiesManager().isFacilitiesLoaded()) {
			List<Id<Facility>> candidateIds = panel.getFacilitySpatialIndex().query(nativeEnvelope);
			for (Id<Facility> facilityId : candidateIds) {
				Facility facility = panel.getFacilitiesManager().getFacilities().getFacilities().get(facilityId);
				// Facilities, counts, DRT areas and annotations are added through toggleSelection.
				// The isSelected or contains check in front is what keeps this from deselecting an
				// item that is already selected.
				if (facility != null && !selectionModel.isSelected(facility)) {
					org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(facility.getCoord().getX(), facility.getCoord().getY()));
					if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getFacilityStyler().getRuleForFacility(facility).getVisible())) {
						selectionModel.toggleSelection(facility);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawDrtStops() && panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
			List<Id<PtStopFacility>> candidateIds = panel.getDrtStopSpatialIndex().query(nativeEnvelope);
			for (Id<PtStopFacility> stopId : candidateIds) {
				PtStopFacility stop = panel.getDrtStopsManager().getDrtSchedule().getFacilities().get(stopId);
				if (stop != null && !selectionModel.getSelectedDrtStops().contains(stop)) {
					org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(stop.getCoord().getX(), stop.getCoord().getY()));
					if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getDrtStopStyler().getRuleForStop(stop, panel).getVisible())) {
						selectionModel.addDrtStopToSelection(stop);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawCounts() && panel.getCountsManager() != null && panel.getCountsManager().hasData()) {
			List<CountStation> counts = panel.getCountsManager().getSpatialIndex().query(nativeEnvelope);
			for (CountStation c : counts) {
				if (!selectionModel.getSelectedCounts().contains(c)) {
					// Count stations have no coordinate of their own and are placed at their
					// link's coordinate. A station whose link is missing from the current network
					// is never selected.
					Link countLink = (currentNetwork != null) ? currentNetwork.getLinks().get(c.getLinkId()) : null;
					if (countLink != null) {
						MStudioCoord coord = countLink.getCoord();
						org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(coord.getX(), coord.getY()));
						if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getCountsManager().getStyler().getRuleForCount(c, panel).getVisible())) {
							selectionModel.toggleSelection(c);
							selectionChanged = true;
						}
					}
				}
			}
		}

		if (panel.getNetworkComparisonManager() != null && panel.getNetworkComparisonManager().isVisible() && panel.getNetworkComparisonManager().hasData()) {
			NetworkComparisonManager compMgr = panel.getNetworkComparisonManager();
			List<Id<Link>> candidates = compMgr.getSpatialIndex().query(nativeEnvelope);
			Network compNet = compMgr.getComparisonNetwork();
			for (Id<Link> linkId : candidates) {
				Link link = compNet.getLinks().get(linkId);
				// Comparison-network links go into the same selected-link set as base-network
				// links, and the duplicate check is shared between the two.
				if (link != null && !selectionModel.getSelectedLinks().contains(link)) {
					MStudioCoord from = link.getFromNode().getCoord();
					MStudioCoord to = link.getToNode().getCoord();
					Coordinate[] lineCoords = { new Coordinate(from.getX(), from.getY()), new Coordinate(to.getX(), to.getY()) };
					LineString line = polygon.getFactory().createLineString(lineCoords);
					if (polygon.intersects(line) && !Boolean.FALSE.equals(compMgr.getStyler().getRuleForLink(link, panel).getVisible())) {
						selectionModel.addLinkToSelection(link);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawXyTimeData() && panel.getXyTimeManager() != null && panel.getXyTimeManager().hasData()) {
			List<XyTimePoint> candidates = panel.getXyTimeManager().getSpatialIndex().query(nativeEnvelope);
			for (XyTimePoint pt : candidates) {
				if (selectionModel.getSelectedXyTimePoints().contains(pt)) {
					continue;
				}
				org.locationtech.jts.geom.Point jtsPt = polygon.getFactory().createPoint(new Coordinate(pt.getCoord().getX(), pt.getCoord().getY()));
				if (polygon.contains(jtsPt)) {
					// Visibility for xy-time points depends on the value at the panel's current
					// time, so the same polygon can select different points at different times.
					double val = panel.getXyTimeManager().getValueAtTime(pt, panel.getCurrentTime());
					if (!Boolean.FALSE.equals(panel.getXyTimeManager().getStyler().getRuleForValue(val).getVisible())) {
						selectionModel.addXyTimePointToSelection(pt);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawTransitLines() && currentTransitManager != null && currentTransitManager.isTransitScheduleLoaded()) {
			List<Id<PtRoute>> candidateIds = panel.getTransitRouteSpatialIndex().query(nativeEnvelope);
			for (Id<PtRoute> routeId : candidateIds) {
				PtLine line = currentTransitManager.findParentLine(routeId);
				if (line == null) {
					continue;
				}

				PtRoute route = line.getRoutes().get(routeId);
				// Routes without a network route, or with an empty link list, can't be placed and
				// are skipped.
				if (route != null && !selectionModel.getSelectedTransitRoutes().contains(route) && route.getNetworkRoute() != null) {
					List<Id<Link>> linkIds = route.getNetworkRoute().getLinkIds();
					if (linkIds.isEmpty()) {
						continue;
					}

					boolean intersects = false;
					for (Id<Link> linkId : linkIds) {
						// Route links are resolved against the base network. This branch assumes
						// currentNetwork is non-null whenever a transit schedule is loaded.
						Link link = currentNetwork.getLinks().get(linkId);
						if (link == null) {
							continue;
						}

						MStudioCoord from = link.getFromNode().getCoord();
						MStudioCoord to = link.getToNode().getCoord();
						Coordinate[] lineCoords = { new Coordinate(from.getX(), from.getY()), new Coordinate(to.getX(), to.getY()) };
						LineString jtsLine = polygon.getFactory().createLineString(lineCoords);
						// A route qualifies as soon as any one of its links touches the polygon.
						// The scan stops at the first hit.
						if (polygon.intersects(jtsLine)) {
							intersects = true;
							break;
						}
					}

					// Visibility is decided by the parent line's rule, so all routes of a hidden
					// line are excluded.
					if (intersects && !Boolean.FALSE.equals(panel.getTransitLineStyler().getRule(line, panel).getVisible())) {
						selectionModel.addTransitRouteToSelection(route, line);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawVehicles() && panel.getEventsManager() != null) {
			// Vehicles, persons, trains and event activities are positioned at the panel's current
			// time, so the result depends on the time shown when the polygon is drawn.
			List<VehicleMovementHandler.RenderableVehicle> vehiclesOnScreen = panel.getEventsManager().getVehiclePositionsAtTime(panel.getCurrentTime(), panel.getNetwork());
			for (VehicleMovementHandler.RenderableVehicle rv : vehiclesOnScreen) {
				if (selectionModel.getSelectedVehicleIds().contains(rv.id())) {
					continue;
				}

				org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(rv.x(), rv.y()));
				if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getVehicleStyler().getRuleForVehicleId(rv.id(), panel.getTransitManager() != null ? panel.getTransitManager().getVehicles() : null, panel).getVisible())) {
					selectionModel.addVehicleToSelection(rv.id());
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawPersonsFromEvents() && panel.getEventsManager() != null && panel.getEventsManager().getPersonMovementHandler() != null) {
			List<PersonMovementHandler.RenderablePerson> personsOnScreen = panel.getEventsManager().getPersonMovementHandler().getPersonPositionsAtTime(panel.getCurrentTime(), panel.getNetwork());
			for (PersonMovementHandler.RenderablePerson rp : personsOnScreen) {
				if (selectionModel.getSelectedPersonsFromEvents().contains(rp.id())) {
					continue;
				}

				org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(rp.x(), rp.y()));
				if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getPersonStyler().getRuleForPerson(rp).getVisible())) {
					selectionModel.addPersonFromEventsToSelection(rp.id());
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawTrainStates() && panel.getTrainStatesManager() != null) {
			List<TrainStatesProcessing.RenderableTrain> trainsOnScreen = panel.getTrainStatesManager().getTrainPositionsAtTime(panel.getCurrentTime());
			for (TrainStatesProcessing.RenderableTrain train : trainsOnScreen) {
				if (selectionModel.getSelectedTrainIds().contains(train.id())) {
					continue;
				}
				// A train is treated as the straight segment from head to tail. It is selected
				// when any part of it crosses the polygon.
				Coordinate[] lineCoords = { new Coordinate(train.head().getX(), train.head().getY()), new Coordinate(train.tail().getX(), train.tail().getY()) };
				LineString line = polygon.getFactory().createLineString(lineCoords);
				if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getTrainStyler().getRuleForTrain(train).getVisible())) {
					selectionModel.addTrainToSelection(train.id());
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawActivities() && panel.getEventsManager() != null && panel.getEventsManager().getActivityAnalysisHandler() != null) {
			Set<ActivityAnalysisHandler.PersonActivityInfo> activeActivities = panel.getEventsManager().getActivityAnalysisHandler().getActivitiesAtTimeIncremental(panel.getCurrentTime());
			for (ActivityAnalysisHandler.PersonActivityInfo activity : activeActivities) {
				if (selectionModel.getSelectedActivitiesFromEvents().contains(activity)) {
					continue;
				}

				MStudioCoord matsimCoord = activity.coord();
				// An activity without its own coordinate falls back to its link's coordinate, read
				// from currentNetwork without a null check. If neither is available, the activity
				// is skipped.
				if (matsimCoord == null) {
					Link link = currentNetwork.getLinks().get(activity.linkId());
					if (link != null) {
						matsimCoord = link.getCoord();
					}
				}

				if (matsimCoord != null) {
					org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(matsimCoord.getX(), matsimCoord.getY()));
					if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getActivityStyler().getRuleForActivity(activity).getVisible())) {
						selectionModel.addActivityToSelection(activity);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getPolygonManager() != null && panel.getPolygonManager().hasData() && panel.getPolygonManager().isVisible()) {
			for (PolygonLayerManager.PolygonLayer layer : panel.getPolygonManager().getLayers()) {
				// Polygon layers are filtered per layer, so a hidden layer is excluded even while
				// the polygon manager as a whole is visible.
				if (!layer.visible) {continue;}
				List<PolygonLayerManager.PolygonFeature> candidates = layer.spatialIndex.query(nativeEnvelope);
				for (PolygonLayerManager.PolygonFeature poly : candidates) {
					if (!selectionModel.getSelectedPolygons().contains(poly) && poly.getGeometry().intersects(polygon)) {
						if (!Boolean.FALSE.equals(layer.styler.getRuleForPolygon(poly, panel).getVisible())) {
							selectionModel.addPolygonToSelection(poly);
							selectionChanged = true;
						}
					}
				}
			}
		}

		if (panel.getDrawDrtArea() && panel.getDrtAreaManager() != null && panel.getDrtAreaManager().hasPolygons()) {
			for (DrtAreaManager.DrtPolygon drtPoly : panel.getDrtAreaManager().getPolygons()) {
				// DRT areas are tested one by one without an index, and they are selected on any
				// overlap with the polygon.
				if (drtPoly != null && !selectionModel.isSelected(drtPoly) && drtPoly.getJtsPolygon().intersects(polygon)) {
					selectionModel.toggleSelection(drtPoly);
					selectionChanged = true;
				}
			}
		}

		List<PlanElementId> activitiesToAdd = new ArrayList<>();
		List<PlanElementId> legsToAdd = new ArrayList<>();

		if (panel.getDrawPlanActivities() && panel.getPopulationManager() != null) {
			List<PlanElementId> candidateIds = panel.getPlanActivitySpatialIndex().query(nativeEnvelope);
			for (PlanElementId id : candidateIds) {
				if (selectionModel.getSelectedPlanActivities().contains(id)) {continue;}
				Person person = panel.getPopulationManager().getPopulation().getPersons().get(id.personId());
				if (person == null) {continue;}
				Plan plan = person.getSelectedPlan();
				// The stored element index can be stale if the plan changed after indexing. It is
				// checked against the current size, and the element type is rechecked below.
				if (plan != null && id.elementIndex() < plan.getPlanElements().size()) {
					PlanElement pe = plan.getPlanElements().get(id.elementIndex());
					if (pe instanceof PlanActivity activity && activity.getCoord() != null) {
						org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(activity.getCoord().getX(), activity.getCoord().getY()));
						if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getActivityFromPlanStyler().getRuleForActivity(person, activity).getVisible())) {
							activitiesToAdd.add(id);
						}
					}
				}
			}
		}

		if (panel.getDrawPlanLegs() && panel.getPopulationManager() != null) {
			List<PlanElementId> candidateIds = panel.getPlanLegSpatialIndex().query(nativeEnvelope);
			for (PlanElementId id : candidateIds) {
				if (selectionModel.getSelectedPlanLegs().contains(id)) {continue;}
				Person person = panel.getPopulationManager().getPopulation().getPersons().get(id.personId());
				if (person == null) {continue;}
				// Legs are looked up by the plan index stored in the id, not the selected plan the
				// activity branch uses, so legs of non-selected plans can be selected too. A plan
				// index out of range for this person's plan list is not guarded here.
				Plan plan = person.getPlans().get(id.planIndex());
				// A leg is drawn between its neighbouring elements, so its index must have an
				// element on both sides. Index 0 and the last index are skipped, because they
				// would read outside the list. Both neighbours are cast to PlanActivity, so a plan
				// where they are not activities throws ClassCastException.
				if (plan != null && id.elementIndex() > 0 && id.elementIndex() < plan.getPlanElements().size() - 1) {
					PlanActivity fromAct = (PlanActivity) plan.getPlanElements().get(id.elementIndex() - 1);
					PlanActivity toAct = (PlanActivity) plan.getPlanElements().get(id.elementIndex() + 1);
					if (fromAct.getCoord() != null && toAct.getCoord() != null) {
						Coordinate[] lineCoords = { new Coordinate(fromAct.getCoord().getX(), fromAct.getCoord().getY()), new Coordinate(toAct.getCoord().getX(), toAct.getCoord().getY()) };
						LineString line = polygon.getFactory().createLineString(lineCoords);
						if (polygon.intersects(line)) {
							PlanLeg leg = (PlanLeg) plan.getPlanElements().get(id.elementIndex());
							if (!Boolean.FALSE.equals(panel.getPlanLegStyler().getRuleForLeg(person, leg).getVisible())) {
								legsToAdd.add(id);
							}
						}
					}
				}
			}
		}

		// Plan activities and legs found above are collected first and added in one batch call, so
		// that the selection model receives them together rather than one item at a time.
		if (!activitiesToAdd.isEmpty() || !legsToAdd.isEmpty()) {
			selectionModel.addPlanElementsInBatch(activitiesToAdd, legsToAdd);
			selectionChanged = true;
		}

		// Unlike the other layers, the trips, legs and annotation managers are not null-checked
		// here. These branches assume the panel always returns an instance.
		if (panel.getDrawTripZones() && panel.getTripsLayerManager().hasData()) {
			List<TripsLayerManager.TripZone> candidates = panel.getTripsLayerManager().getZoneSpatialIndex().query(nativeEnvelope);
			for (TripsLayerManager.TripZone z : candidates) {
				if (selectionModel.getSelectedTripZones().contains(z)) { continue; }
				org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(z.center().getX(), z.center().getY()));
				if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getTripZoneStyler().getRuleForZone(z, panel).getVisible())) {
					selectionModel.addTripZoneToSelection(z);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawTripFlows() && panel.getTripsLayerManager().hasData()) {
			Envelope flowQueryEnv = new Envelope(nativeEnvelope);
			// Flow lines join two zone centres and can be much longer than the polygon, so the
			// index query box is widened by 5000 on each side before the exact intersects test. A
			// flow whose endpoints both lie more than 5000 outside the polygon's bounding box can
			// still be missed.
			flowQueryEnv.expandBy(5000);
			List<TripsLayerManager.TripFlow> candidates = panel.getTripsLayerManager().getFlowSpatialIndex().query(flowQueryEnv);
			int minCountThreshold = panel.getMinTripFlowCount();

			for (TripsLayerManager.TripFlow f : candidates) {
				if (selectionModel.getSelectedTripFlows().contains(f)) { continue; }
				// Flows below the panel's minimum active count are not drawn, so they are skipped
				// here as well. A polygon can only pick what the user can see.
				if (panel.getTripsLayerManager().getActiveCount(f.counts()) < minCountThreshold) { continue; }
				Coordinate[] lineCoords = { new Coordinate(f.from().center().getX(), f.from().center().getY()), new Coordinate(f.to().center().getX(), f.to().center().getY()) };
				LineString line = polygon.getFactory().createLineString(lineCoords);
				if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getTripFlowStyler().getRuleForFlow(f, panel).getVisible())) {
					selectionModel.addTripFlowToSelection(f);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawTrips() && panel.getTripsLayerManager().hasData()) {
			List<TripsLayerManager.SimpleTrip> candidates = panel.getTripsLayerManager().getTripSpatialIndex().query(nativeEnvelope);
			for (TripsLayerManager.SimpleTrip t : candidates) {
				if (selectionModel.getSelectedTrips().contains(t)) { continue; }
				Coordinate[] lineCoords = { new Coordinate(t.start().getX(), t.start().getY()), new Coordinate(t.end().getX(), t.end().getY()) };
				LineString line = polygon.getFactory().createLineString(lineCoords);
				if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getTripStyler().getRuleForTrip(t, panel).getVisible())) {
					selectionModel.addTripToSelection(t);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawLegZones() && panel.getLegsLayerManager().hasData()) {
			List<LegsLayerManager.LegZone> candidates = panel.getLegsLayerManager().getZoneSpatialIndex().query(nativeEnvelope);
			for (LegsLayerManager.LegZone z : candidates) {
				if (selectionModel.getSelectedLegZones().contains(z)) { continue; }
				org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(z.center().getX(), z.center().getY()));
				if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getLegZoneStyler().getRuleForZone(z, panel).getVisible())) {
					selectionModel.addLegZoneToSelection(z);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawLegFlows() && panel.getLegsLayerManager().hasData()) {
			Envelope flowQueryEnv = new Envelope(nativeEnvelope);
			flowQueryEnv.expandBy(5000);
			List<LegsLayerManager.LegFlow> candidates = panel.getLegsLayerManager().getFlowSpatialIndex().query(flowQueryEnv);
			int minCountThreshold = panel.getMinLegFlowCount();

			for (LegsLayerManager.LegFlow f : candidates) {
				if (selectionModel.getSelectedLegFlows().contains(f)) { continue; }
				if (panel.getLegsLayerManager().getActiveCount(f.counts()) < minCountThreshold) { continue; }
				Coordinate[] lineCoords = { new Coordinate(f.from().center().getX(), f.from().center().getY()), new Coordinate(f.to().center().getX(), f.to().center().getY()) };
				LineString line = polygon.getFactory().createLineString(lineCoords);
				if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getLegFlowStyler().getRuleForFlow(f, panel).getVisible())) {
					selectionModel.addLegFlowToSelection(f);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawLegs() && panel.getLegsLayerManager().hasData()) {
			List<LegsLayerManager.SimpleLeg> candidates = panel.getLegsLayerManager().getLegSpatialIndex().query(nativeEnvelope);
			for (LegsLayerManager.SimpleLeg l : candidates) {
				if (selectionModel.getSelectedLegs().contains(l)) { continue; }
				Coordinate[] lineCoords = { new Coordinate(l.start().getX(), l.start().getY()), new Coordinate(l.end().getX(), l.end().getY()) };
				LineString line = polygon.getFactory().createLineString(lineCoords);
				if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getLegStyler().getRuleForLeg(l, panel).getVisible())) {
					selectionModel.addLegToSelection(l);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawAnnotations() && panel.getAnnotationManager().hasData()) {
			for (AnnotationManager.Annotation annotation : panel.getAnnotationManager().getAnnotations()) {
				if (selectionModel.isSelected(annotation)) {continue;}
				boolean intersects = false;
				// Annotations have no style rule applied. Only their geometry decides, and other
				// annotation types never match.
				if (annotation instanceof AnnotationManager.Comment c) {
					if (c.position != null) {
						org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(c.position.getX(), c.position.getY()));
						if (polygon.contains(pt))
							intersects = true;
					}
				} else if (annotation instanceof AnnotationManager.Drawing d) {
					if (d.points != null && !d.points.isEmpty()) {
						// A one-point drawing cannot form a LineString, because JTS needs at least
						// two points, so it is tested as a point instead.
						if (d.points.size() == 1) {
							org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(d.points.get(0).getX(), d.points.get(0).getY()));
							if (polygon.contains(pt))
								intersects = true;
						} else {
							Coordinate[] coords = new Coordinate[d.points.size()];
							for (int i = 0; i < d.points.size(); i++) {coords[i] = new Coordinate(d.points.get(i).getX(), d.points.get(i).getY());}
							LineString line = polygon.getFactory().createLineString(coords);
							if (polygon.intersects(line))
								intersects = true;
						}
					}
				}
				if (intersects) {
					selectionModel.toggleSelection(annotation);
					selectionChanged = true;
				}
			}
		}

		// Listeners are notified once, only when something was actually added. A clear alone,
		// without append and with no matches, does not trigger this notification.
		if (selectionChanged) {
			selectionModel.notifyListener();
		}
	}

}
