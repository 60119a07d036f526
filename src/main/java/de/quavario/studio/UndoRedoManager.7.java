package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioPopulationUtils;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records undo state for the studio panel. Snapshots refer to layers by id and look the layer up
 * again when restored, so the target is resolved at restore time rather than held directly.
 */
public class UndoRedoManager {

    private final QuavaRioPanel panel;

    /**
     * Holds only the id of a transit layer, which is serializable. The manager is found again
     * through transitLayerFromId on each get(). If no layer matched when this was built, the id is
     * null.
     */
    private final class TransitTarget implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String layerId;

        TransitTarget(PtStopFacility stop) {
            TransitManager tm = panel.getTransitLayerForStop(stop);
            this.layerId = tm != null ? tm.getLayerId() : null;
        }

        TransitTarget(PtLine line) {
            TransitManager tm = panel.getTransitLayerForLine(line);
            this.layerId = tm != null ? tm.getLayerId() : null;
        }

        /**
         * Falls back to whichever transit layer is currently the edit layer.
         */
        TransitTarget() {
            TransitManager tm = panel.getEditTransitLayer();
            this.layerId = tm != null ? tm.getLayerId() : null;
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
     * Network counterpart of TransitTarget. It stores only the layer id, and get() resolves it
     * through networkFromId.
     */
    private final class NetworkLayerRef {
        private final String layerId;

        NetworkLayerRef(String layerId) {
            this.layerId = layerId;
        }

        String id() {
            return layerId;
        }

        Network get() {
            return networkFromId(layerId);
        }
    }

    /**
     * Stores only the population layer id. The no-argument form captures the current edit layer,
     * and its id is null when there is none.
     */
    private final class PopulationTarget implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String layerId;

        PopulationTarget() {
            PopulationManager pm = panel.getEditPopulationLayer();
            this.layerId = pm != null ? pm.getLayerId() : null;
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

    /**
     * A snapshot that can write itself back onto its live object. createNewFromCurrent captures
     * the state as it is now, so the caller can keep the opposite direction before restoring.
     */
    private interface Memento {

        void restore();

        Memento createNewFromCurrent();
    }

    /**
     * Snapshot of one plan activity. It keeps the same object reference and copies its scalar
     * fields and a copy of the attribute map.
     */
    private class ActivityMemento implements Memento {

        PlanActivity act;
        String type;
        MStudioCoord coord;
        Id<Facility> facId;
        double endTime;
        Map<String, Object> attrs;

        ActivityMemento(PlanActivity a) {
            this.act = a;
            this.type = a.getType();
            this.coord = a.getCoord();
            this.facId = a.getFacilityId();
            // An undefined end time is stored as NaN, so it can be told apart from any real number
            // of seconds.
            this.endTime = a.getActivityEndTime().isDefined() ? a.getActivityEndTime().inSeconds() : Double.NaN;
            this.attrs = new HashMap<>(a.getAttributes().getAsMap());
        }

        @Override
        public void restore() {
            act.setActivityType(type);
            act.setCoord(coord);
            act.setFacilityId(facId);
            // NaN is never passed to the setter. An undefined time goes back as NEGATIVE_INFINITY.
            act.setActivityEndTime(Double.isNaN(endTime) ? Double.NEGATIVE_INFINITY : endTime);

            // The keys are copied first so the loop never iterates the map it removes from.
            // Clearing everything before putting the snapshot back also drops attributes that were
            // added after the snapshot.
            List<String> currentKeys = new ArrayList<>(act.getAttributes().getAsMap().keySet());
            for (String key : currentKeys) {
                act.getAttributes().removeAttribute(key);
            }
            for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                act.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public Memento createNewFromCurrent() {
            return new ActivityMemento(act);
        }
    }

    /**
     * Leg counterpart of ActivityMemento. Departure time and travel time each use NaN for
     * undefined, the same way as the activity end time.
     */
    private class LegMemento implements Memento {

        PlanLeg leg;
        String mode;
        double depTime;
        double travTime;
        Map<String, Object> attrs;

        LegMemento(PlanLeg l) {
            this.leg = l;
            this.mode = l.getTransportMode();
            this.depTime = l.getDepartureTime().isDefined() ? l.getDepartureTime().inSeconds() : Double.NaN;
            this.travTime = l.getTravelTime().isDefined() ? l.getTravelTime().inSeconds() : Double.NaN;
            this.attrs = new HashMap<>(l.getAttributes().getAsMap());
        }

        @Override
        public void restore() {
            leg.setTransportMode(mode);
            // Undefined times are written back as NEGATIVE_INFINITY, never as NaN.
            leg.setDepartureTime(Double.isNaN(depTime) ? Double.NEGATIVE_INFINITY : depTime);
            leg.setTravelTime(Double.isNaN(travTime) ? Double.NEGATIVE_INFINITY : travTime);

            List<String> currentKeys = new ArrayList<>(leg.getAttributes().getAsMap().keySet());
            for (String key : currentKeys) {
                leg.getAttributes().removeAttribute(key);
            }
            for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                leg.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public Memento createNewFromCurrent() {
            return new LegMemento(leg);
        }
    }

    /**
     * Snapshot of a transit route, taken as a new PtRoute with the same id. The network route and
     * stop list are new lists. The stops, departures and attribute values themselves are the same
     * objects as in the original.
     */
    private class RouteMemento implements Memento {

        PtRoute route;
        Id<PtLine> lineId;
        PtRoute clonedRoute;
        TransitManager tm;

        RouteMemento(PtRoute r, TransitManager tm) {
            this.route = r;
            this.tm = tm;
            // findParentLine must find a line for this route id, because getId() is called on its
            // result. The line id is resolved once here so restore() can find the line even after
            // the route object has been swapped.
            this.lineId = tm.findParentLine(r.getId()).getId();

            NetworkRoute origNetRoute = r.getNetworkRoute();
            NetworkRoute clonedNetRoute = null;
            if (origNetRoute != null) {
                clonedNetRoute = new NetworkRoute(origNetRoute.getStartLinkId(), origNetRoute.getEndLinkId());
                clonedNetRoute.setMiddleLinkIds(new ArrayList<>(origNetRoute.getLinkIds()));
            }
            List<PtRouteStop> clonedStops = new ArrayList<>(r.getPtRouteStops());

            this.clonedRoute = new PtRoute(r.getId(), clonedNetRoute, clonedStops, r.getTransportMode());
            this.clonedRoute.setDescription(r.getDescription());
            for (Map.Entry<String, Object> entry : r.getAttributes().getAsMap().entrySet()) {
                this.clonedRoute.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }

            for (PtDeparture dep : r.getPtDepartures().values()) {
                this.clonedRoute.addPtDeparture(dep);
            }
        }

        @Override
        public void restore() {
            // If the line is gone, restore does nothing. Otherwise any route with the same id is
            // removed before the snapshot is added, so the line never holds two routes with one
            // id.
            PtLine line = tm.getTransitSchedule().getPtLines().get(lineId);
            if (line != null) {
                PtRoute currentVersion = line.getRoutes().get(route.getId());
                if (currentVersion != null) {
                    line.removePtRoute(currentVersion);
                }
                line.addPtRoute(clonedRoute);
            }
        }

        @Override
        public Memento createNewFromCurrent() {
            // restore() puts clonedRoute in place of the live route, so the live object is looked
            // up by id. The stored reference is only a fallback when it is missing.
            PtLine line = tm.getTransitSchedule().getPtLines().get(lineId);
            PtRoute currentRoute = (line != null) ? line.getRoutes().get(route.getId()) : null;

            return new RouteMemento((currentRoute != null) ? currentRoute : route, tm);
        }
    }

    /**
     * Snapshot of a count station. Each measurement is copied into a new CountMeasurement with its
     * own values map, so later edits to the station's measurements do not reach the snapshot.
     */
    private class CountMemento implements Memento {

        CountStation count;
        String name;
        String id;
        String refType;
        String desc;
        Double x;
        Double y;
        Id<Link> linkId;
        Map<String, CountMeasurement> ms;

        CountMemento(CountStation c) {
            this.count = c;
            this.name = c.getStationName();
            this.linkId = c.getLinkId();
            this.id = c.getId();
            this.refType = c.getRefType();
            this.desc = c.getDescription();
            this.x = c.getX();
            this.y = c.getY();
            this.ms = new HashMap<>();
            for (Map.Entry<String, CountMeasurement> entry : c.getMeasurements().entrySet()) {
                CountMeasurement orig = entry.getValue();
                CountMeasurement clone = new CountMeasurement(orig.getNetworkMode(), orig.getInterval());
                clone.setType(orig.getType());
                clone.getValues().putAll(orig.getValues());
                ms.put(entry.getKey(), clone);
            }
        }

        @Override
        public void restore() {
            count.setStationName(name);
            count.setLinkId(linkId);
            count.setId(id);
            count.setRefType(refType);
            count.setDescription(desc);
            count.setX(x);
            count.setY(y);
            // The station's map is cleared and refilled, so measurements added after the snapshot
            // are dropped. The snapshot's measurement copies are put in directly.
            count.getMeasurements().clear();
            count.getMeasurements().putAll(ms);
        }

        @Override
        public Memento createNewFromCurrent() {
            return new CountMemento(count);
        }
    }

    /**
     * Copies a plan element by element through MStudioPopulationUtils. Elements that are neither
     * activity nor leg are left out. The copy has the same person, the same type, and the score
     * when it is not null.
     */
    private Plan clonePlan(Plan original) {
        Plan clone = new Plan(original.getPerson());

        if (original.getScore() != null) {
            clone.setScore(original.getScore());
        }
        clone.setType(original.getType());

        for (PlanElement pe : original.getPlanElements()) {
            if (pe instanceof PlanActivity) {
                clone.addPlanActivity(MStudioPopulationUtils.createPLanActivity((PlanActivity) pe));
            } else if (pe instanceof PlanLeg) {
                clone.addPlanLeg(MStudioPopulationUtils.createPlanLeg((PlanLeg) pe));
            }
        }
        return clone;
    }

    /**
     * Snapshot of a person's attributes and plans. The plans are stored as clones, and the
     * selected plan is held as the clone at the same list position.
     */
    private class PersonMemento implements Memento {

        Person person;
        Map<String, Object> attrs;
        List<Plan> plans;
        Plan selectedPlan;

        PersonMemento(Person p) {
            this.person = p;
            this.attrs = new HashMap<>(p.getAttributes().getAsMap());
            this.plans = new ArrayList<>();
            for (Plan origPlan : p.getPlans()) {
                this.plans.add(clonePlan(origPlan));
            }
            // indexOf gives -1 when the selected plan is not among the plans, for example when no
            // plan is selected. In that case no plan is restored as selected.
            int selIdx = p.getPlans().indexOf(p.getSelectedPlan());
            this.selectedPlan = (selIdx >= 0) ? this.plans.get(selIdx) : null;
        }

        @Override
        public void restore() {
            List<String> currentKeys = new ArrayList<>(person.getAttributes().getAsMap().keySet());
            for (String key : currentKeys) {
                person.getAttributes().removeAttribute(key);
            }
            for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                person.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }

            // Plans are removed from a copy of the list so the loop does not iterate the list it
            // changes.
            List<Plan> currentPlans = new ArrayList<>(person.getPlans());
            for (Plan p : currentPlans) {
                person.removePlanFromPerson(p);
            }

            for (Plan origPlan : plans) {
                // Each restore clones the stored plans again, so later edits to the restored plans
                // cannot change this snapshot. The check below compares by reference against the
                // stored selected clone.
                Plan clone = clonePlan(origPlan);
                person.addPlanToPerson(clone);
                if (origPlan == selectedPlan) {
                    person.setSelectedPlan(clone);
                }
            }
        }

        @Override
        public Memento createNewFromCurrent() {
            return new PersonMemento(person);
        }
    }

    /**
     * A one-way step that reverts an edit. Unlike Memento, it does not produce its own inverse.
     */
    private interface UndoableAction {

        void restore() throws Exception;
    }

    /**
     * Reverts or replays a link cut that moved links onto newly created nodes. The flag decides
     * which pair of endpoint maps is applied.
     */
    private class CutOperationAction implements UndoableAction {

        List<Link> links;
        List<Node> clonedNodes;
        Map<Link, Node> undoFrom;
        Map<Link, Node> undoTo;
        Map<Link, Node> redoFrom;
        Map<Link, Node> redoTo;
        boolean isUndoDirection;
        final NetworkLayerRef target;

        /**
         * This constructor copies the lists and maps so later changes by the caller do not reach
         * this action. The network layer is taken from the links.
         */
        CutOperationAction(List<Link> links, List<Node> clonedNodes,
                Map<Link, Node> undoFrom, Map<Link, Node> undoTo,
                Map<Link, Node> redoFrom, Map<Link, Node> redoTo) {
            this.links = new ArrayList<>(links);
            this.clonedNodes = new ArrayList<>(clonedNodes);
            this.undoFrom = new HashMap<>(undoFrom);
            this.undoTo = new HashMap<>(undoTo);
            this.redoFrom = new HashMap<>(redoFrom);
            this.redoTo = new HashMap<>(redoTo);
            this.isUndoDirection = true;
            this.target = new NetworkLayerRef(networkLayerIdOfLinks(this.links));
        }

        /**
         * This constructor keeps the given collections as they are, without copying, and uses an
         * explicit direction and layer id.
         */
        CutOperationAction(List<Link> links, List<Node> clonedNodes,
                Map<Link, Node> undoFrom, Map<Link, Node> undoTo,
                Map<Link, Node> redoFrom, Map<Link, Node> redoTo,
                boolean isUndoDirection, String networkLayerId) {
            this.links = links;
            this.clonedNodes = clonedNodes;
            this.undoFrom = undoFrom;
            this.undoTo = undoTo;
            this.redoFrom = redoFrom;
            this.redoTo = redoTo;
            this.isUndoDirection = isUndoDirection;
            this.target = new NetworkLayerRef(networkLayerId);
        }

        @Override
        public void restore() {
            Network network = target.get();
            if (network == null) {
                return;
            }

            if (isUndoDirection) {
                // Each link is removed and added again around the endpoint change, so the network
                // sees the link with its new nodes. The cloned nodes are removed only after no
                // link points at them.
                for (Link link : links) {
                    network.removeLink(link.getId());
                    link.setFromNode(undoFrom.get(link));
                    link.setToNode(undoTo.get(link));
                    network.addLink(link);
                }
                for (Node node : clonedNodes) {
                    network.removeNode(node.getId());
                }
            } else {
                // The cloned nodes are added before any link is pointed at them.
                for (Node node : clonedNodes) {
                    network.addNode(node);
                }
                for (Link link : links) {
                    network.removeLink(link.getId());
                    link.setFromNode(redoFrom.get(link));
                    link.setToNode(redoTo.get(link));
                    network.addLink(link);
                }
            }
        }
    }

    /**
     * Undoes the creation of an annotation by removing it from the panel's annotation manager. A
     * null annotation does nothing.
     */
    private class AnnotationCreatedAction implements UndoableAction {

        final AnnotationManager.Annotation annotation;

        AnnotationCreatedAction(AnnotationManager.Annotation anno) {
            this.annotation = anno;
        }

        @Override
        public void restore() {
            if (annotation != null) {
                panel.getAnnotationManager().removeAnnotation(annotation);
            }
        }
    }

    /**
     * Undoes a deletion by adding the same annotation object back.
     */
    private class AnnotationRestoredAction implements UndoableAction {

        final AnnotationManager.Annotation annotation;

        AnnotationRestoredAction(AnnotationManager.Annotation anno) {
            this.annotation = anno;
        }

        @Override
        public void restore() {
            if (annotation != null) {
                panel.getAnnotationManager().addAnnotation(annotation);
            }
        }
    }

    /**
     * Replaces an edited route with a copy taken before the edit, then puts back the vehicles that
     * were found through its departures at that time.
     */
    private class TransitRouteEditAction implements UndoableAction {

        Id<PtRoute> routeId;
        Id<PtLine> lineId;
        PtRoute oldRoute;
        final List<Vehicle> associatedVehicles;
        final TransitTarget target;

        TransitRouteEditAction(PtRoute r, TransitManager tm) {
            this.routeId = r.getId();
            this.lineId = tm.findParentLine(routeId).getId();
            this.target = new TransitTarget(tm.getLayerId());

            NetworkRoute origNetRoute = r.getNetworkRoute();
            NetworkRoute clonedNetRoute = null;
            if (origNetRoute != null) {
                clonedNetRoute = new NetworkRoute(origNetRoute.getStartLinkId(), origNetRoute.getEndLinkId());
                clonedNetRoute.setMiddleLinkIds(new ArrayList<>(origNetRoute.getLinkIds()));
            }
            List<PtRouteStop> clonedStops = new ArrayList<>(r.getPtRouteStops());

            this.oldRoute = new PtRoute(r.getId(), clonedNetRoute, clonedStops, r.getTransportMode());
            this.oldRoute.setDescription(r.getDescription());
            for (Map.Entry<String, Object> entry : r.getAttributes().getAsMap().entrySet()) {
                this.oldRoute.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
            for (PtDeparture dep : r.getPtDepartures().values()) {
                this.oldRoute.addPtDeparture(dep);
            }

            // The vehicles are collected now, while the departures still name them.
            this.associatedVehicles = extractVehiclesFromDepartures(r.getPtDepartures().values(), tm);
        }

        @Override
        public void restore() {
            TransitManager tm = target.get();
            if (tm == null) return;
            PtLine line = tm.getTransitSchedule().getPtLines().get(lineId);
            if (line == null) return;
            PtRoute currentVersion = line.getRoutes().get(routeId);
            if (currentVersion != null) {
                line.removePtRoute(currentVersion);
            }
            line.addPtRoute(oldRoute);
            restoreLightweightVehicles(associatedVehicles, tm);
        }
    }

    /**
     * Undoes the creation of a route by removing it, together with the vehicles and vehicle types
     * that were found for it when this action was built.
     */
    private class TransitRouteCreatedAction implements UndoableAction {

        final Id<PtLine> lineId;
        final Id<PtRoute> routeId;
        final List<Vehicle> associatedVehicles;
        final List<VehicleType> associatedVehicleTypes;
        final TransitTarget target;

        TransitRouteCreatedAction(Id<PtLine> lineId, Id<PtRoute> routeId) {
            this(lineId, routeId, new TransitTarget().id());
        }

        TransitRouteCreatedAction(Id<PtLine> lineId, Id<PtRoute> routeId, String transitLayerId) {
            this.lineId = lineId;
            this.routeId = routeId;
            this.target = new TransitTarget(transitLayerId);
            TransitManager tm = target.get();
            // If the layer, line or route cannot be found, the vehicle list is null. That null is
            // passed on to extractTypesForVehicles.
            PtLine line = (tm != null) ? tm.getTransitSchedule().getPtLines().get(lineId) : null;
            PtRoute route = (line != null) ? line.getRoutes().get(routeId) : null;
            this.associatedVehicles = (route != null)
                                ? extractVehiclesFromDepartures(route.getPtDepartures().values(), target.get())
                                : null;
            this.associatedVehicleTypes = extractTypesForVehicles(associatedVehicles, target.get());
        }

        TransitRouteCreatedAction(Id<PtLine> lineId, Id<PtRoute> routeId,
                List<Vehicle> associatedVehicles,
                List<VehicleType> associatedVehicleTypes,
                String transitLayerId) {
            this.lineId = lineId;
            this.routeId = routeId;
            this.target = new TransitTarget(transitLayerId);
            this.associatedVehicles = associatedVehicles;
            this.associatedVehicleTypes = associatedVehicleTypes;
        }

        @Override
        public void restore() {
            TransitManager tm = target.get();
            if (tm != null) {
                tm.removeTransitRoute(routeId);
            }
            removeLightweightVehicles(associatedVehicles, tm);
            removeLightweightVehicleTypes(associatedVehicleTypes, tm);
        }
    }

    /**
     * Undoes a route deletion by adding the same route object back, along with its captured
     * vehicles and types.
     */
    private class TransitRouteDeletedAction implements UndoableAction {

        final Id<PtLine> lineId;
        final PtRoute route;
        final List<Vehicle> associatedVehicles;
        final List<VehicleType> associatedVehicleTypes;
        final TransitTarget target;

        TransitRouteDeletedAction(Id<PtLine> lineId, PtRoute route, String transitLayerId) {
            this.lineId = lineId;
            this.route = route;
            this.target = new TransitTarget(transitLayerId);
            this.associatedVehicles = (route != null)
                            ? extractVehiclesFromDepartures(route.getPtDepartures().values(), target.get())
                            : null;
            this.associatedVehicleTypes = extractTypesForVehicles(associatedVehicles, target.get());
        }

        @Override
        public void restore() {
            if (route == null) return;
            TransitManager tm = target.get();
            if (tm == null) {
                return;
            }
            PtLine line = tm.getTransitSchedule().getPtLines().get(lineId);
            // If the line was removed together with its last route, an empty line with the old id
            // is created first.
            if (line == null) {
                line = new PtLine(lineId);
                tm.getTransitSchedule().addPtLine(line);
            }
            line.addPtRoute(route);
            // The route-to-line map is rebuilt after the route is added. Vehicle types are
            // restored before the vehicles.
            tm.rebuildRouteToLineMap();
            restoreLightweightVehicleTypes(associatedVehicleTypes, tm);
            restoreLightweightVehicles(associatedVehicles, tm);
        }
    }

    /**
     * Undoes the creation of a batch of persons by removing them by id from the layer captured at
     * construction.
     */
    private class PersonsBatchCreatedAction implements UndoableAction {

        final List<Id<Person>> personIds;
        final PopulationTarget target;

        PersonsBatchCreatedAction(Collection<Id<Person>> ids) {
            this(ids, new PopulationTarget().id());
        }

        PersonsBatchCreatedAction(Collection<Id<Person>> ids, String populationLayerId) {
            this.personIds = new ArrayList<>(ids);
            this.target = new PopulationTarget(populationLayerId);
        }

        @Override
        public void restore() {
            PopulationManager pm = target.get();
            if (pm != null) {
                pm.removePersons(new HashSet<>(personIds));
            }
        }
    }

    /**
     * Undoes a move of nodes. The LinkedHashMap keeps the order of the given nodes. Null nodes and
     * nodes without a coordinate are skipped, and each saved coordinate is a new object.
     */
    private class NodesMoveAction implements UndoableAction {

        final Map<Node, MStudioCoord> savedCoords = new LinkedHashMap<>();

        NodesMoveAction(Collection<Node> nodes) {
            for (Node n : nodes) {
                if (n != null && n.getCoord() != null) {
                    savedCoords.put(n, new MStudioCoord(n.getCoord().getX(), n.getCoord().getY()));
                }
            }
        }

        @Override
        public void restore() {
            for (Map.Entry<Node, MStudioCoord> entry : savedCoords.entrySet()) {
                Node node = entry.getKey();
                MStudioCoord preMoveCoord = entry.getValue();
                MStudioCoord postMoveCoord = node.getCoord();

                // Stops are matched at the node's current, moved position. This must happen before
                // the node is moved back, because afterwards they would no longer match. Each stop
                // gets its own coordinate copy.
                for (PtStopFacility stop : panel.stopsAtCoordInLayersOf(node, postMoveCoord)) {
                    stop.setCoord(new MStudioCoord(preMoveCoord.getX(), preMoveCoord.getY()));
                }
                node.setCoord(preMoveCoord);
            }
        }
    }

    /**
     * Stores only the id of a counts layer. get() resolves it through countsLayerFromId.
     */
    private final class CountsLayerRef {
        private final String layerId;

        CountsLayerRef(CountStation station) {
            CountsManager cm = panel.getCountsLayerFor(station);
            this.layerId = cm != null ? cm.getLayerId() : null;
        }

        CountsLayerRef(String layerId) {
            this.layerId = layerId;
        }

        String id() {
            return layerId;
        }

        CountsManager get() {
            return countsLayerFromId(layerId);
        }
    }

    /**
     * Stores only the id of a DRT area layer. get() falls back as described in drtAreaLayerFromId.
     */
    private final class DrtAreaLayerRef {
        private final String layerId;

        DrtAreaLayerRef(DrtAreaManager.DrtPolygon polygon) {
            DrtAreaManager dm = panel.getDrtAreaLayerFor(polygon);
            this.layerId = dm != null ? dm.getLayerId() : null;
        }

        DrtAreaLayerRef(DrtAreaManager layer) {
            this.layerId = layer != null ? layer.getLayerId() : null;
        }

        DrtAreaManager get() {
            return drtAreaLayerFromId(layerId);
        }
    }

    /**
     * When the id is null or no layer has that id, this returns the current DRT edit layer. The
     * result can still be null when there is no edit layer either.
     */
    private DrtAreaManager drtAreaLayerFromId(String layerId) {
        DrtAreaManager dm = layerId != null ? panel.getDrtAreaLayerById(layerId) : null;
        return dm != null ? dm : panel.getEditDrtAreaLayer();
    }
}
