package de.quavario.studio;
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
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UndoRedoManager {

	private final QuavaRioPanel panel;

	// Interfaces
	private interface UndoableAction { void restore() throws Exception; }

	private interface Memento {
		void restore();

		Memento createNewFromCurrent();
	}

	// -------------------------------------------------------------------------
	// Layer targets, stored by layer id and resolved on demand
	// -------------------------------------------------------------------------

	private final class TransitTarget implements Serializable {

		private static final long serialVersionUID = 1L;
		private final String layerId;

		/**
		 * A stop or line with no resolvable layer leaves layerId null, so get() later resolves
		 * with a null id.
		 */
		TransitTarget(PtStopFacility stop) {
			TransitManager m = panel.getTransitLayerForStop(stop);
			layerId = m != null ? m.getLayerId() : null;
		}

		TransitTarget(PtLine line) {
			TransitManager m = panel.getTransitLayerForLine(line);
			layerId = m != null ? m.getLayerId() : null;
		}

		TransitTarget() {
			TransitManager m = panel.getEditTransitLayer();
			layerId = m != null ? m.getLayerId() : null;
		}

		TransitTarget(String layerId) {
			this.layerId = layerId;
		}

		String id() {
			return layerId;
		}

		TransitManager get() {
			return transitLayerFromId(layerId);
		}
	}

	/**
	 * Same scheme as TransitTarget, for population layers.
	 */
	private final class PopulationTarget implements Serializable {

		private static final long serialVersionUID = 1L;
		private final String layerId;

		PopulationTarget() {
			PopulationManager m = panel.getEditPopulationLayer();
			layerId = m != null ? m.getLayerId() : null;
		}

		PopulationTarget(String layerId) {
			this.layerId = layerId;
		}

		String id() {
			return layerId;
		}

		PopulationManager get() {
			return populationLayerFromId(layerId);
		}
	}

	// -------------------------------------------------------------------------
	// Action classes
	// -------------------------------------------------------------------------

	// ---- Elements Restored ----
	private class ElementsRestoredAction implements UndoableAction {
		final Map<CountStation, String> countsLayerIds;
		final Map<Facility, String> facilitiesLayerIds;
		final Map<Node, String> nodeLayerIds;
		final Map<Link, String> linkLayerIds;
		final Map<Person, String> personLayerIds;
		final Map<PtStopFacility, String> stopLayerIds;
		final Map<PtLine, String> lineLayerIds;
		final Map<DrtAreaManager.DrtPolygon, String> drtAreasLayerIds;
		final TransitManager vehiclesOwner;
		final List<Node> nodes;
		final List<Link> links;
		final List<Person> persons;
		final List<PtStopFacility> stops;
		final List<PtLine> lines;
		final List<Facility> facilities;
		final List<CountStation> countStations;
		final List<AnnotationManager.Annotation> annotations;
		final List<DrtAreaManager.DrtPolygon> drtAreas;
		final List<PtStopFacility> drtStops;
		final Map<PtStopFacility, String> drtStopsLayerIds;
		final Map<Facility, Id<Link>> clearedFacilityLinks;
		final List<Vehicle> associatedVehicles;

		/**
		 * A null layer-id map makes the constructor capture the current layer of each element.
		 * Capture happens now, at construction, so the action still targets the right layer after
		 * the panel's edit layer changes. A null element collection becomes an empty list.
		 */
		ElementsRestoredAction(Collection<Node> n, Collection<Link> l, Collection<Facility> f, Collection<PtStopFacility> s, Collection<PtStopFacility> drtStops, Collection<PtLine> ptLines, Collection<Person> p, Collection<CountStation> c, Collection<AnnotationManager.Annotation> a, Collection<DrtAreaManager.DrtPolygon> drtAreas, Map<Facility, Id<Link>> clearedFacilityLinks, Map<CountStation, String> countsLayerIds, Map<Facility, String> facilitiesLayerIds, Map<Node, String> nodeLayerIds, Map<Link, String> linkLayerIds, Map<PtStopFacility, String> stopLayerIds, Map<PtLine, String> lineLayerIds, Map<Person, String> personLayerIds, Map<DrtAreaManager.DrtPolygon, String> drtAreasLayerIds, Map<PtStopFacility, String> drtStopsLayerIds) {
			this.drtAreasLayerIds = drtAreasLayerIds != null ? new HashMap<>(drtAreasLayerIds) : captureDrtAreaLayerIds(drtAreas);
			this.nodeLayerIds = nodeLayerIds != null ? new HashMap<>(nodeLayerIds) : captureNetworkLayerIdsForNodes(n);
			this.linkLayerIds = linkLayerIds != null ? new HashMap<>(linkLayerIds) : captureNetworkLayerIdsForLinks(l);
			this.countsLayerIds = countsLayerIds != null ? new HashMap<>(countsLayerIds) : captureCountsLayerIds(c);
			this.facilitiesLayerIds = facilitiesLayerIds != null ? new HashMap<>(facilitiesLayerIds) : captureFacilitiesLayerIds(f);
			this.clearedFacilityLinks = clearedFacilityLinks != null ? new HashMap<>(clearedFacilityLinks) : Collections.<Facility, Id<Link>>emptyMap();
			this.nodes = n != null ? new ArrayList<>(n) : Collections.<Node>emptyList();
			this.links = l != null ? new ArrayList<>(l) : Collections.<Link>emptyList();
			this.persons = p != null ? new ArrayList<>(p) : Collections.<Person>emptyList();
			// This uses the copied persons list, not p, so a null p yields an empty map rather
			// than a capture over null.
			this.personLayerIds = personLayerIds != null ? new HashMap<>(personLayerIds) : capturePopulationLayerIds(persons);
			this.stops = s != null ? new ArrayList<>(s) : Collections.<PtStopFacility>emptyList();
			this.lines = ptLines != null ? new ArrayList<>(ptLines) : Collections.<PtLine>emptyList();
			this.stopLayerIds = stopLayerIds != null ? new HashMap<>(stopLayerIds) : captureTransitLayerIdsForStops(stops);
			this.lineLayerIds = lineLayerIds != null ? new HashMap<>(lineLayerIds) : captureTransitLayerIdsForLines(lines);
			this.facilities = f != null ? new ArrayList<>(f) : Collections.<Facility>emptyList();
			this.countStations = c != null ? new ArrayList<>(c) : Collections.<CountStation>emptyList();
			this.annotations = a != null ? new ArrayList<>(a) : Collections.<AnnotationManager.Annotation>emptyList();
			this.drtAreas = drtAreas != null ? new ArrayList<>(drtAreas) : Collections.<DrtAreaManager.DrtPolygon>emptyList();
			this.drtStops = drtStops != null ? new ArrayList<>(drtStops) : Collections.<PtStopFacility>emptyList();
			this.drtStopsLayerIds = drtStopsLayerIds != null ? new HashMap<>(drtStopsLayerIds) : captureDrtStopsLayerIds(this.drtStops);
			List<PtDeparture> allDeps = new ArrayList<>();
			if (ptLines != null) {
				for (PtLine line : ptLines)
					for (PtRoute r : line.getRoutes().values())
						allDeps.addAll(r.getPtDepartures().values());
			}
			// Vehicles are collected from all departures of the given lines now, while the
			// departures still exist. restore() may run after those lines are gone.
			this.vehiclesOwner = transitOwnerOfLines(lines);
			this.associatedVehicles = extractVehiclesFromDepartures(allDeps, this.vehiclesOwner);
		}

		/**
		 * Removal order matters here: people and lines go before stops and facilities, and links
		 * go before the nodes they reference. Every layer lookup may resolve to null when the
		 * layer is gone, and that element is then skipped rather than failing.
		 */
		@Override public void restore() {
			for (Person p : persons) {
				PopulationManager populationOwner = populationLayerFromId(personLayerIds.get(p));
				// Only remove the person if the layer still holds this exact instance.
				if (populationOwner != null
					&& populationOwner.getPopulation().getPersons().get(p.getId()) == p)
					populationOwner.removePersons(Collections.singleton(p.getId()));
			}
			// Stops are grouped per owning layer so each layer gets one
			// removeStopsFromScheduleFast call instead of one call per stop.
			Map<TransitManager, Set<Id<PtStopFacility>>> stopsByOwner = new HashMap<>();
			for (PtStopFacility stop : stops) {
				TransitManager owner = transitLayerFromId(stopLayerIds.get(stop));
				// The identity check (==), not an id match, keeps this from deleting an element
				// that was later re-added under the same id as a different instance.
				if (owner != null && owner.getTransitSchedule().getFacilities().get(stop.getId()) == stop)
					stopsByOwner.computeIfAbsent(owner, k -> new HashSet<>()).add(stop.getId());
			}
			for (Map.Entry<TransitManager, Set<Id<PtStopFacility>>> e : stopsByOwner.entrySet())
				e.getKey().removeStopsFromScheduleFast(e.getValue());
			for (PtLine line : lines) {
				TransitManager owner = transitLayerFromId(lineLayerIds.get(line));
				if (owner == null) continue;
				owner.removeTransitLineAndAssociatedData(line.getId());
			}
			for (PtStopFacility stop : drtStops) {
				DrtStopsManager owner = drtStopsLayerFromId(drtStopsLayerIds.get(stop));
				if (owner != null && owner.getDrtSchedule().getFacilities().get(stop.getId()) == stop) {
					owner.getDrtSchedule().getFacilities().remove(stop.getId());
					// The spatial index is rebuilt after each removal so later lookups in that
					// layer stop finding the removed DRT stop.
					owner.buildSpatialIndex();
				}
			}
			for (Map.Entry<Facility, String> entry : facilitiesLayerIds.entrySet()) {
				FacilitiesManager owner = facilitiesLayerFromId(entry.getValue());
				if (owner != null)
					owner.removeFacilities(Collections.singleton(entry.getKey().getId()));
			}
			for (CountStation cs : countStations) {
				CountsManager owner = countsLayerFromId(countsLayerIds.get(cs));
				if (owner != null)
					owner.removeCountStation(cs);
			}
			if (panel.getAnnotationManager() != null)
				for (AnnotationManager.Annotation ann : annotations)
					panel.getAnnotationManager().removeAnnotation(ann);
			for (DrtAreaManager.DrtPolygon area : drtAreas) {
				DrtAreaManager owner = drtAreaLayerFromId(drtAreasLayerIds.get(area));
				if (owner != null)
					owner.getPolygons().remove(area);
			}
			for (Link l : links) {
				Network net = networkFromId(linkLayerIds.get(l));
				if (net != null && net.getLinks().get(l.getId()) == l)
					net.removeLink(l.getId());
			}
			for (Node n : nodes) {
				Network net = networkFromId(nodeLayerIds.get(n));
				if (net != null && net.getNodes().get(n.getId()) == n)
					net.removeNode(n.getId());
			}
			// Clear the link bindings recorded for these facilities.
			for (Facility f : clearedFacilityLinks.keySet()) {
				f.setLinkId(null);
			}
			// Vehicles come last, after the lines whose departures referenced them have been
			// removed.
			removeLightweightVehicles(associatedVehicles, vehiclesOwner);
		}
	}

	// ---- Facility Move ----
	private class FacilityMoveAction implements UndoableAction {
		final Facility facility;
		final MStudioCoord savedFacilityCoord;
		final Map<PlanElementId, MStudioCoord> savedActivityCoords = new HashMap<>();

		FacilityMoveAction(Facility f) {
			this.facility = f;
			// The coordinate is copied so later moves of the facility cannot change the saved
			// value. A null facility or coordinate makes restore() a no-op.
			this.savedFacilityCoord = (f != null && f.getCoord() != null) ? new MStudioCoord(f.getCoord().getX(), f.getCoord().getY()) : null;
			findAndSaveAssociatedActivities(f != null ? f.getId() : null);
		}

		/**
		 * Activities are keyed by plan and element index across all population layers. Only
		 * activities whose facility id equals the moved facility's id are saved.
		 */
		private void findAndSaveAssociatedActivities(Id<Facility> facilityIdToFind) {
			if (facilityIdToFind == null) return;
			for (PopulationManager populationLayer : panel.getPopulationLayers()) {
				if (populationLayer.getPopulation() == null) continue;
				for (Person person : populationLayer.getPopulation().getPersons().values()) {
					for (int planIdx = 0; planIdx < person.getPlans().size(); planIdx++) {
						Plan plan = person.getPlans().get(planIdx);
						for (int elemIdx = 0; elemIdx < plan.getPlanElements().size(); elemIdx++) {
							PlanElement pe = plan.getPlanElements().get(elemIdx);
							if (pe instanceof PlanActivity act && facilityIdToFind.equals(act.getFacilityId())) {
								PlanElementId actId = populationLayer.planElementId(person, planIdx, elemIdx);
								savedActivityCoords.put(actId, new MStudioCoord(act.getCoord().getX(), act.getCoord().getY()));
							}
						}
					}
				}
			}
		}

		@Override public void restore() {
			if (savedFacilityCoord == null || facility == null) return;
			// The facility is restored first, then each linked activity gets its own saved
			// coordinate back.
			facility.setCoord(savedFacilityCoord);
			for (Map.Entry<PlanElementId, MStudioCoord> entry : savedActivityCoords.entrySet()) {
				PlanElementId actId = entry.getKey();
				MStudioCoord savedCoord = entry.getValue();
				Person p = personOf(actId);
				// Indices are re-checked because plans or elements may have been removed since
				// capture. Out-of-range or non-activity entries are skipped silently.
				if (p != null && actId.planIndex() < p.getPlans().size()) {
					Plan plan = p.getPlans().get(actId.planIndex());
					if (plan != null && actId.elementIndex() < plan.getPlanElements().size()) {
						PlanElement pe = plan.getPlanElements().get(actId.elementIndex());
						if (pe instanceof PlanActivity) {
							((PlanActivity) pe).setCoord(savedCoord);
						}
					}
				}
			}
		}
	}

	// ---- Person Created ----
	private class PersonCreatedAction implements UndoableAction {
		final Id<Person> personId;
		final PopulationTarget target;

		/**
		 * The one-argument form binds to the edit population layer current at construction, not at
		 * undo time.
		 */
		PersonCreatedAction(Id<Person> personId) { this(personId, new PopulationTarget().id()); }
		PersonCreatedAction(Id<Person> personId, String layerId) {
			this.personId = personId;
			this.target = new PopulationTarget(layerId);
		}

		@Override public void restore() {
			PopulationManager owner = target.get();
			// Undoing a creation removes the person by id, whichever instance currently holds that
			// id.
			if (personId != null && owner != null) owner.removePersons(Collections.singleton(personId));
		}
	}

	// ---- Person Restored ----
	private class PersonRestoredAction implements UndoableAction {
		final List<Person> persons;
		final Map<Person, String> personLayerIds;

		PersonRestoredAction(List<Person> persons) { this(persons, null); }
		PersonRestoredAction(List<Person> persons, Map<Person, String> personLayerIds) {
			this.persons = persons;
			this.personLayerIds = personLayerIds != null ? new HashMap<>(personLayerIds) : capturePopulationLayerIds(persons);
		}

		/**
		 * Re-adds each person to the layer recorded at construction. Persons whose layer no longer
		 * resolves are dropped.
		 */
		@Override public void restore() {
			if (persons == null) return;
			for (Person p : persons) {
				PopulationManager owner = populationLayerFromId(personLayerIds.get(p));
				if (owner != null)
					owner.getPopulation().addPerson(p);
			}
		}
	}

	// ---- Line Memento ----
	private class LineMemento implements Memento {
		PtLine line;
		Map<String, Object> attrs;

		LineMemento(PtLine l) {
			this.line = l;
			this.attrs = new HashMap<>(l.getAttributes().getAsMap());
		}

		@Override public void restore() {
			// The keys are copied first so attributes can be removed while iterating without
			// modifying the map being walked.
			List<String> keys = new ArrayList<>(line.getAttributes().getAsMap().keySet());
			for (String k : keys) line.getAttributes().removeAttribute(k);
			// After clearing, the saved attributes are written back, so attributes added since the
			// snapshot disappear.
			for (Map.Entry<String, Object> e : attrs.entrySet()) line.getAttributes().putAttribute(e.getKey(), e.getValue());
		}

		/**
		 * Snapshots the current state, for use as the opposite-direction entry when this memento
		 * is restored.
		 */
		@Override public Memento createNewFromCurrent() { return new LineMemento(line); }
	}

	// ---- Transit Lines Created ----
	private class TransitLinesCreatedAction implements UndoableAction {
		final List<Id<PtLine>> lineIds;
		final List<Vehicle> associatedVehicles;
		final TransitTarget target;

		TransitLinesCreatedAction(List<Id<PtLine>> ids) { this(ids, new TransitTarget().id()); }
		/**
		 * Departures are gathered before restore() removes the lines, because their vehicles can
		 * no longer be found afterwards. Ids unknown to the layer are skipped.
		 */
		TransitLinesCreatedAction(List<Id<PtLine>> ids, String layerId) {
			this.lineIds = new ArrayList<>(ids);
			this.target = new TransitTarget(layerId);
			TransitManager owner = target.get();
			List<PtDeparture> allDeps = new ArrayList<>();
			if (owner != null) {
				for (Id<PtLine> id : lineIds) {
					PtLine line = owner.getTransitSchedule().getPtLines().get(id);
					if (line != null) for (PtRoute r : line.getRoutes().values()) allDeps.addAll(r.getPtDepartures().values());
				}
			}
			this.associatedVehicles = extractVehiclesFromDepartures(allDeps, target.get());
		}

		@Override public void restore() {
			TransitManager owner = target.get();
			if (owner == null) return;
			// Undoing a creation removes every created line by id, then the vehicles captured at
			// creation time.
			for (Id<PtLine> id : lineIds) owner.removeTransitLineAndAssociatedData(id);
			removeLightweightVehicles(associatedVehicles, owner);
		}
	}

	// ---- Lines State ----
	private class LinesStateAction implements UndoableAction {
		final List<PtLine> savedLines;
		final List<Id<PtLine>> governedIds;
		final List<Vehicle> associatedVehicles;
		final TransitTarget target;
		final TransitManager vehiclesOwner;

		LinesStateAction(List<PtLine> l) { this(l, null); }
		LinesStateAction(List<PtLine> l, String layerId) { this(l, layerId, null); }
		LinesStateAction(List<PtLine> l, String layerId, List<Id<PtLine>> governedIds) {
			this.savedLines = l;
			// With no explicit layer id, the layer is taken from the first saved line. A null or
			// empty list falls back to the TransitTarget(PtLine) constructor with a null line.
			this.target = layerId != null ? new TransitTarget(layerId) : new TransitTarget(l != null && !l.isEmpty() ? l.get(0) : null);
			if (governedIds != null) {
				this.governedIds = new ArrayList<>(governedIds);
			} else {
				this.governedIds = new ArrayList<>();
				// Without explicit governedIds, the governed set is exactly the ids of the
				// non-null saved lines.
				for (PtLine line : savedLines) {
					if (line != null) this.governedIds.add(line.getId());
				}
			}
			List<PtDeparture> allDeps = new ArrayList<>();
			for (PtLine line : savedLines)
				if (line != null) for (PtRoute r : line.getRoutes().values()) allDeps.addAll(r.getPtDepartures().values());
			this.vehiclesOwner = target.get();
			this.associatedVehicles = extractVehiclesFromDepartures(allDeps, vehiclesOwner);
		}

		/**
		 * Each saved line is removed and then re-added as a clone, so savedLines itself is never
		 * put into the schedule. Later edits to the schedule therefore cannot alter this snapshot,
		 * and the action can be restored more than once.
		 */
		@Override public void restore() {
			TransitManager owner = target.get();
			if (owner == null) return;
			Set<Id<PtLine>> saved = new HashSet<>();
			for (PtLine sl : savedLines) {
				owner.removeTransitLineAndAssociatedData(sl.getId());
				owner.getTransitSchedule().addPtLine(clonePtLine(sl));
				saved.add(sl.getId());
			}
			// Lines governed by this action but absent from the snapshot existed only after the
			// snapshot was taken, so they are dropped. Example: governedIds {A,B,C} with
			// savedLines {A,B} removes C.
			for (Id<PtLine> id : governedIds) {
				if (!saved.contains(id)) owner.removeTransitLineAndAssociatedData(id);
			}
			// The route-to-line map is rebuilt once, after all removals and additions, instead of
			// once per line.
			owner.rebuildRouteToLineMap();
			restoreLightweightVehicles(associatedVehicles, vehiclesOwner);
		}
	}

	// ---- Line Rename ----
	private class LineRenameAction implements UndoableAction {
		final Id<PtLine> oldId;
		final Id<PtLine> newId;
		final TransitTarget target;

		/**
		 * Binds to the edit transit layer current at construction.
		 */
		LineRenameAction(Id<PtLine> o, Id<PtLine> n) { this(o, n, new TransitTarget().id()); }
		LineRenameAction(Id<PtLine> o, Id<PtLine> n, String layerId) { this.oldId = o; this.newId = n; this.target = new TransitTarget(layerId); }

		@Override public void restore() {
			TransitManager owner = target.get();
			// Undo renames in reverse, from newId back to oldId.
			if (owner != null) owner.renameTransitLine(newId, oldId);
		}
	}

	// ---- Route Rename ----
	private class RouteRenameAction implements UndoableAction {
		final Id<PtLine> lineId;
		final Id<PtRoute> oldId;
		final Id<PtRoute> newId;
		final TransitTarget target;

		RouteRenameAction(Id<PtLine> l, Id<PtRoute> o, Id<PtRoute> n) { this(l, o, n, new TransitTarget().id()); }
		RouteRenameAction(Id<PtLine> l, Id<PtRoute> o, Id<PtRoute> n, String layerId) { this.lineId = l; this.oldId = o; this.newId = n; this.target = new TransitTarget(layerId); }

		@Override public void restore() {
			TransitManager owner = target.get();
			// Same reverse rename, scoped to one line's routes.
			if (owner != null) owner.renameTransitRoute(lineId, newId, oldId);
		}
	}

}
