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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class UndoRedoManager {
    private final QuavaRioPanel panel;

    private interface UndoableAction {
        void restore() throws Exception;
    }

    /**
     * Keeps only the layer id and resolves it on every call. An action then works on whatever
     * network is registered under that id when it runs, and sees null once the layer is gone.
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


    /** Undoable network merge: restores deleted node/links and stop coordinates. */
    private class NetworkMergeAction implements UndoableAction {
        final Node deletedNode;
        final List<Link> deletedLinks;
        final List<Link> createdLinks;
        final MStudioCoord restoreCoord;
        final Map<PtStopFacility, MStudioCoord> oldStopCoords;
        final Map<PtStopFacility, Id<Link>> oldStopLinks;
        final Map<PtStopFacility, MStudioCoord> newStopCoords;
        final Map<PtStopFacility, Id<Link>> newStopLinks;
        final NetworkLayerRef target;
        NetworkMergeAction(Node delNode, List<Link> delLinks, List<Link> newLinks,
                           MStudioCoord origCoord,
                           Map<PtStopFacility, MStudioCoord> oldCoords,
                           Map<PtStopFacility, Id<Link>> oldLinks,
                           Map<PtStopFacility, MStudioCoord> newCoords,
                           Map<PtStopFacility, Id<Link>> newStopLinkIds) {
            this(delNode, delLinks, newLinks, origCoord, oldCoords, oldLinks,
                    newCoords, newStopLinkIds, null);
        }

        NetworkMergeAction(Node delNode, List<Link> delLinks, List<Link> newLinks,
                           MStudioCoord origCoord,
                           Map<PtStopFacility, MStudioCoord> oldCoords,
                           Map<PtStopFacility, Id<Link>> oldLinks,
                           Map<PtStopFacility, MStudioCoord> newCoords,
                           Map<PtStopFacility, Id<Link>> newStopLinkIds,
                           String networkLayerId) {
            // Without an explicit layer id, the layer is derived from the links the merge created.
            this.target = new NetworkLayerRef(networkLayerId != null ? networkLayerId
                    : networkLayerIdOfLinks(newLinks));
            this.deletedNode   = delNode;
            this.deletedLinks  = new ArrayList<>(delLinks);
            this.createdLinks  = new ArrayList<>(newLinks);
            this.restoreCoord  = origCoord;
            this.oldStopCoords = oldCoords;
            this.oldStopLinks  = oldLinks;
            this.newStopCoords = newCoords;
            this.newStopLinks  = newStopLinkIds;
        }
        @Override public void restore() {
            // The layer may have been closed since the merge. In that case undo does nothing.
            Network net = target.get();
            if (net == null) {
                // Target network layer is no longer available.
                return;
            }

            // First remove the links created by the merge.
            for (Link l : createdLinks)
                if (net.getLinks().containsKey(l.getId())) net.removeLink(l.getId());

            // Re-add the node at its original location.
            if (!net.getNodes().containsKey(deletedNode.getId())) {
                // This moves the node object itself. Any other holder of this node sees the
                // restored coordinate too.
                if (restoreCoord != null) deletedNode.setCoord(restoreCoord);
                net.addNode(deletedNode);
            }

            // Add back the deleted link objects, replacing any link with the same id.
            for (Link l : deletedLinks) {
                // A link that now holds the id of a deleted one is replaced, so the original link
                // object is the one in the network after undo.
                if (net.getLinks().containsKey(l.getId())) {
                    net.removeLink(l.getId());
                }
                net.addLink(l);
            }

            // Restore stop-facility coordinates and their referenced network links.
            if (oldStopCoords != null) {
                for (Map.Entry<PtStopFacility, MStudioCoord> entry : oldStopCoords.entrySet()) {
                    PtStopFacility stop = entry.getKey();
                    stop.setCoord(entry.getValue());
                    // oldStopLinks is expected to hold every stop in oldStopCoords. A missing
                    // entry gives null, and the stop's link id is set to null.
                    stop.setLinkId(oldStopLinks.get(stop));
                }
            }
        }
    }

    /** Undoable action for redo: Re-applies the network merge. */
    private class NetworkMergeRedoAction implements UndoableAction {
        final Node deletedNode;
        final List<Link> deletedLinks;
        final List<Link> createdLinks;
        final MStudioCoord restoreCoord;
        final Map<PtStopFacility, MStudioCoord> oldStopCoords;
        final Map<PtStopFacility, Id<Link>> oldStopLinks;
        final Map<PtStopFacility, MStudioCoord> newStopCoords;
        final Map<PtStopFacility, Id<Link>> newStopLinks;
        final NetworkLayerRef target;
        NetworkMergeRedoAction(Node delNode, List<Link> delLinks, List<Link> newLinks,
                               MStudioCoord origCoord,
                               Map<PtStopFacility, MStudioCoord> oldCoords,
                               Map<PtStopFacility, Id<Link>> oldLinks,
                               Map<PtStopFacility, MStudioCoord> newCoords,
                               Map<PtStopFacility, Id<Link>> newStopLinkIds,
                               String networkLayerId) {
            this.target = new NetworkLayerRef(networkLayerId != null ? networkLayerId
                    : networkLayerIdOfLinks(newLinks));
            this.deletedNode = delNode;
            // Unlike the undo action, these lists are kept as passed rather than copied. Later
            // changes to the caller's lists are seen here.
            this.deletedLinks = delLinks;
            this.createdLinks = newLinks;
            this.restoreCoord = origCoord;
            this.oldStopCoords = oldCoords;
            this.oldStopLinks = oldLinks;
            this.newStopCoords = newCoords;
            this.newStopLinks = newStopLinkIds;
        }
        @Override public void restore() {
            Network net = target.get();
            if (net == null) return;
            // Links are removed before their node, so no link is left pointing at a node that is
            // no longer in the network.
            for (Link l : deletedLinks) net.removeLink(l.getId());
            net.removeNode(deletedNode.getId());
            for (Link l : createdLinks) {
                // Links already present are skipped, so running redo twice does not add
                // duplicates.
                if (!net.getLinks().containsKey(l.getId())) net.addLink(l);
            }
            // Re-apply the merged stop coordinates
            if (newStopCoords != null) {
                for (Map.Entry<PtStopFacility, MStudioCoord> entry : newStopCoords.entrySet()) {
                    PtStopFacility stop = entry.getKey();
                    stop.setCoord(entry.getValue());
                    // newStopLinks is expected to hold every stop in newStopCoords. A missing
                    // entry sets the stop's link id to null.
                    stop.setLinkId(newStopLinks.get(stop));
                }
            }
        }
    }

    /** Undoable action for creating network elements — undo removes them again. */
    private class ElementCreatedAction implements UndoableAction {
        final List<Id<Node>> createdNodeIds;
        final List<Id<Link>> createdLinkIds;
        final NetworkLayerRef target;
        ElementCreatedAction(Collection<Id<Node>> nodes, Collection<Id<Link>> links,
                             String networkLayerId) {
            this.createdNodeIds = nodes != null ? new ArrayList<>(nodes) : null;
            this.createdLinkIds = links != null ? new ArrayList<>(links) : null;
            this.target = new NetworkLayerRef(networkLayerId);
        }
        @Override public void restore() {
            Network net = target.get();
            if (net == null) return;
            // Links are removed before nodes, mirroring how they were created on top of those
            // nodes.
            if (createdLinkIds != null) {
                for (Id<Link> id : createdLinkIds) {
                    net.removeLink(id);
                }
            }
            if (createdNodeIds != null) {
                for (Id<Node> id : createdNodeIds) {
                    net.removeNode(id);
                }
            }
        }
    }

    /** Undoable action for restoring previously deleted/removed network elements. */
    private class ElementRestoredAction implements UndoableAction {
        final List<Node> nodes;
        final List<Link> links;
        final NetworkLayerRef target;
        ElementRestoredAction(List<Node> nodes, List<Link> links, String networkLayerId) {
            this.nodes = nodes;
            this.links = links;
            this.target = new NetworkLayerRef(networkLayerId);
        }
        @Override public void restore() {
            Network net = target.get();
            if (net == null) return;
            // Elements whose id is already in the network are skipped, so a repeated restore never
            // adds the same node or link twice.
            for (Node n : nodes) {
                if (!net.getNodes().containsKey(n.getId())) {
                    net.addNode(n);
                }
            }
            for (Link l : links) {
                if (!net.getLinks().containsKey(l.getId())) {
                    net.addLink(l);
                }
            }
        }
    }

    /** Stores an old population activity location and linked facility ID. */
    private class ActivityMoveAction implements UndoableAction {
        final PlanElementId actId;
        final MStudioCoord savedCoord;
        final Id<Facility> savedFacilityId;
        ActivityMoveAction(PlanElementId id, PlanActivity act) {
            this.actId = id;
            // The coordinate is copied, so later moves of the activity do not change the saved
            // position.
            this.savedCoord = new MStudioCoord(act.getCoord().getX(), act.getCoord().getY());
            this.savedFacilityId = act.getFacilityId();
        }
        /** Captures the current state of the activity the id points to, if any. */
        ActivityMoveAction(PlanElementId id) {
            this.actId = id;
            Person p = personOf(id);
            PlanActivity act = null;
            if (p != null) {
                Plan plan = p.getPlans().get(id.planIndex());
                // The element index is bounds-checked because the plan may have shrunk since the
                // id was taken.
                if (plan != null && id.elementIndex() < plan.getPlanElements().size()) {
                    PlanElement pe = plan.getPlanElements().get(id.elementIndex());
                    if (pe instanceof PlanActivity) act = (PlanActivity) pe;
                }
            }
            if (act != null) {
                this.savedCoord = new MStudioCoord(act.getCoord().getX(), act.getCoord().getY());
                this.savedFacilityId = act.getFacilityId();
            } else {
                this.savedCoord = null;
                this.savedFacilityId = null;
            }
        }
        @Override public void restore() {
            Person p = personOf(actId);
            if (p != null) {
                Plan plan = p.getPlans().get(actId.planIndex());
                if (plan != null && actId.elementIndex() < plan.getPlanElements().size()) {
                    PlanElement pe = plan.getPlanElements().get(actId.elementIndex());
                    // Restore only writes when the element at that position is still an activity.
                    // Otherwise the plan is left unchanged.
                    if (pe instanceof PlanActivity) {
                        PlanActivity act = (PlanActivity) pe;
                        act.setCoord(savedCoord);
                        act.setFacilityId(savedFacilityId);
                    }
                }
            }
        }
    }

    /**
     * Copies the line, its attributes and its routes into new objects. Each route gets its own
     * list of route stops. The stop entries, the network route and the departure objects
     * themselves are shared with the original.
     */
    private PtLine clonePtLine(PtLine original) {
        PtLine clonedLine = new PtLine(original.getId());
        for (Map.Entry<String,Object> e : original.getAttributes().getAsMap().entrySet())
            clonedLine.getAttributes().putAttribute(e.getKey(), e.getValue());
        for (PtRoute r : original.getRoutes().values()) {
            PtRoute clonedRoute = new PtRoute(r.getId(), r.getNetworkRoute(), new ArrayList<>(r.getPtRouteStops()), r.getTransportMode());
            clonedRoute.setDescription(r.getDescription());
            for (Map.Entry<String,Object> e : r.getAttributes().getAsMap().entrySet())
                clonedRoute.getAttributes().putAttribute(e.getKey(), e.getValue());
            for (PtDeparture d : r.getPtDepartures().values()) clonedRoute.addPtDeparture(d);
            clonedLine.addPtRoute(clonedRoute);
        }
        return clonedLine;
    }

    /** Undoable deletion: restores nodes, links, facilities, PT objects, persons, counts, annotations and DRT elements. */
    private class ElementsDeletedAction implements UndoableAction {
        final List<CountStation> counts;
        final Map<CountStation, String> countsLayerIds;
        final Map<Facility, String> facilitiesLayerIds;
        final Map<PtStopFacility, String> drtStopsLayerIds;
        final Map<DrtAreaManager.DrtPolygon, String> drtAreasLayerIds;
        final Map<Node, String> nodeLayerIds;
        final Map<Link, String> linkLayerIds;
        final Map<Person, String> personLayerIds;
        final Map<PtStopFacility, String> stopLayerIds;
        final Map<PtLine, String> lineLayerIds;
        final TransitManager vehiclesOwner;
        final List<Node> nodes;
        final List<Link> links;
        final List<Facility> facilities;
        final List<PtStopFacility> stops;
        final List<PtLine> lines;
        final List<Person> persons;
        final List<AnnotationManager.Annotation> annotations;
        final List<DrtAreaManager.DrtPolygon> drtAreas;
        final List<PtStopFacility> drtStops;
        final Map<Facility, Id<Link>> clearedFacilityLinks;
        final List<Vehicle> associatedVehicles;
        ElementsDeletedAction(Collection<Node> n, Collection<Link> l,
                              Collection<Facility> f, Collection<PtStopFacility> s,
                              Collection<PtStopFacility> drtStops,
                              Collection<PtLine> ptLines,
                              Collection<Person> p, Collection<CountStation> c,
                              Collection<AnnotationManager.Annotation> a,
                              Collection<DrtAreaManager.DrtPolygon> drtAreas) {
            this(n, l, f, s, drtStops, ptLines, p, c, a, drtAreas, null);
        }

        ElementsDeletedAction(Collection<Node> n, Collection<Link> l,
                              Collection<Facility> f, Collection<PtStopFacility> s,
                              Collection<PtStopFacility> drtStops,
                              Collection<PtLine> ptLines,
                              Collection<Person> p, Collection<CountStation> c,
                              Collection<AnnotationManager.Annotation> a,
                              Collection<DrtAreaManager.DrtPolygon> drtAreas,
                              Map<Facility, Id<Link>> clearedFacilityLinks) {
            this(n, l, f, s, drtStops, ptLines, p, c, a, drtAreas, clearedFacilityLinks,
                    null, null, null, null);
        }

        ElementsDeletedAction(Collection<Node> n, Collection<Link> l,
                              Collection<Facility> f, Collection<PtStopFacility> s,
                              Collection<PtStopFacility> drtStops,
                              Collection<PtLine> ptLines,
                              Collection<Person> p, Collection<CountStation> c,
                              Collection<AnnotationManager.Annotation> a,
                              Collection<DrtAreaManager.DrtPolygon> drtAreas,
                              Map<Facility, Id<Link>> clearedFacilityLinks,
                              Map<CountStation, String> countsLayerIds,
                              Map<Facility, String> facilitiesLayerIds,
                              Map<Node, String> nodeLayerIds,
                              Map<Link, String> linkLayerIds) {
            this(n, l, f, s, drtStops, ptLines, p, c, a, drtAreas, clearedFacilityLinks,
                    countsLayerIds, facilitiesLayerIds, nodeLayerIds, linkLayerIds, null,
                    null, null);
        }

        ElementsDeletedAction(Collection<Node> n, Collection<Link> l,
                              Collection<Facility> f, Collection<PtStopFacility> s,
                              Collection<PtStopFacility> drtStops,
                              Collection<PtLine> ptLines,
                              Collection<Person> p, Collection<CountStation> c,
                              Collection<AnnotationManager.Annotation> a,
                              Collection<DrtAreaManager.DrtPolygon> drtAreas,
                              Map<Facility, Id<Link>> clearedFacilityLinks,
                              Map<CountStation, String> countsLayerIds,
                              Map<Facility, String> facilitiesLayerIds,
                              Map<Node, String> nodeLayerIds,
                              Map<Link, String> linkLayerIds,
                              Map<PtStopFacility, String> stopLayerIds,
                              Map<PtLine, String> lineLayerIds,
                              Map<Person, String> personLayerIds) {
            this(n, l, f, s, drtStops, ptLines, p, c, a, drtAreas, clearedFacilityLinks,
                    countsLayerIds, facilitiesLayerIds, nodeLayerIds, linkLayerIds,
                    stopLayerIds, lineLayerIds, personLayerIds, null);
        }

        ElementsDeletedAction(Collection<Node> n, Collection<Link> l,
                              Collection<Facility> f, Collection<PtStopFacility> s,
                              Collection<PtStopFacility> drtStops,
                              Collection<PtLine> ptLines,
                              Collection<Person> p, Collection<CountStation> c,
                              Collection<AnnotationManager.Annotation> a,
                              Collection<DrtAreaManager.DrtPolygon> drtAreas,
                              Map<Facility, Id<Link>> clearedFacilityLinks,
                              Map<CountStation, String> countsLayerIds,
                              Map<Facility, String> facilitiesLayerIds,
                              Map<Node, String> nodeLayerIds,
                              Map<Link, String> linkLayerIds,
                              Map<PtStopFacility, String> stopLayerIds,
                              Map<PtLine, String> lineLayerIds,
                              Map<Person, String> personLayerIds,
                              Map<DrtAreaManager.DrtPolygon, String> drtAreasLayerIds) {
            // When no owner map is passed, owners are derived from the given elements as this
            // constructor runs. For that to work, the action must be built while the elements are
            // still in their layers.
            this.drtAreasLayerIds = drtAreasLayerIds != null
                    ? new HashMap<>(drtAreasLayerIds)
                    : captureDrtAreaLayerIds(drtAreas);
            this.nodeLayerIds = nodeLayerIds != null
                    ? new HashMap<>(nodeLayerIds)
                    : captureNetworkLayerIdsForNodes(n);
            this.linkLayerIds = linkLayerIds != null
                    ? new HashMap<>(linkLayerIds)
                    : captureNetworkLayerIdsForLinks(l);
            this.personLayerIds = personLayerIds != null
                    ? new HashMap<>(personLayerIds)
                    : capturePopulationLayerIds(p);
            this.stopLayerIds = stopLayerIds != null
                    ? new HashMap<>(stopLayerIds)
                    : captureTransitLayerIdsForStops(s);
            Map<PtLine, String> originalLineOwners = lineLayerIds != null
                    ? new HashMap<>(lineLayerIds)
                    : captureTransitLayerIdsForLines(ptLines);
            this.countsLayerIds = countsLayerIds != null
                    ? new HashMap<>(countsLayerIds)
                    : captureCountsLayerIds(c);
            this.facilitiesLayerIds = facilitiesLayerIds != null
                    ? new HashMap<>(facilitiesLayerIds)
                    : captureFacilitiesLayerIds(f);
            // DRT stop owners cannot be passed in and are always derived from the given stops at
            // construction.
            this.drtStopsLayerIds = captureDrtStopsLayerIds(drtStops);
            this.clearedFacilityLinks = clearedFacilityLinks != null
                    ? new HashMap<>(clearedFacilityLinks)
                    : Collections.emptyMap();
            // A null collection becomes an empty list, so restore can loop over every category
            // without null checks.
            this.counts = c != null ? new ArrayList<>(c) : Collections.emptyList();
            this.nodes = n != null ? new ArrayList<>(n) : Collections.emptyList();
            this.links = l != null ? new ArrayList<>(l) : Collections.emptyList();
            this.facilities = f != null ? new ArrayList<>(f) : Collections.emptyList();
            this.stops = s != null ? new ArrayList<>(s) : Collections.emptyList();
            // Lines are cloned at capture time, so the action keeps its own line and route
            // objects. Stops, network routes and departures are still the shared instances.
            this.lines = ptLines != null
                    ? ptLines.stream().map(UndoRedoManager.this::clonePtLine).collect(Collectors.toList())
                    : Collections.emptyList();
            // The restored lines are clones, so owners recorded against the original lines cannot
            // be looked up by those clones. This pairs each original with its clone by position.
            // It relies on the stream in the assignment above keeping the iteration order of
            // ptLines.
            this.lineLayerIds = new HashMap<>();
            if (ptLines != null) {
                int index = 0;
                for (PtLine original : ptLines) {
                    String owner = originalLineOwners.get(original);
                    if (owner != null && index < lines.size())
                        this.lineLayerIds.put(lines.get(index), owner);
                    index++;
                }
            }
            this.persons = p != null ? new ArrayList<>(p) : Collections.emptyList();
            this.annotations = a != null ? new ArrayList<>(a) : Collections.emptyList();
            this.drtAreas = drtAreas != null ? new ArrayList<>(drtAreas) : Collections.emptyList();
            this.drtStops = drtStops != null ? new ArrayList<>(drtStops) : Collections.emptyList();
            // Collect the departures of the deleted lines to find their vehicles.
            List<PtDeparture> allDeps = new ArrayList<>();
            if (ptLines != null) {
                for (PtLine line : ptLines)
                    for (PtRoute r : line.getRoutes().values())
                        allDeps.addAll(r.getPtDepartures().values());
            }
            // Vehicles belong to the first recorded line owner, or else to the
            // lines' current owner.
            this.vehiclesOwner = !this.lineLayerIds.isEmpty()
                    ? transitLayerFromId(this.lineLayerIds.values().iterator().next())
                    : transitOwnerOfLines(ptLines);
            this.associatedVehicles = extractVehiclesFromDepartures(allDeps, vehiclesOwner);
        }
        @Override public void restore() {
            // Nodes are restored before links, so every link's end nodes are back in their network
            // when the link is added.
            for (Node n : nodes) {
                // Each element returns to the layer it was recorded in. Elements whose layer no
                // longer resolves are dropped silently.
                Network net = networkFromId(nodeLayerIds.get(n));
                if (net != null && !net.getNodes().containsKey(n.getId())) net.addNode(n);
            }
            for (Link l : links) {
                Network net = networkFromId(linkLayerIds.get(l));
                if (net != null && !net.getLinks().containsKey(l.getId())) net.addLink(l);
            }
            for (Facility f : facilities) {
                FacilitiesManager owner = facilitiesLayerFromId(facilitiesLayerIds.get(f));
                if (owner != null) owner.getFacilities().addFacility(f);
            }
            // Spatial indexes are rebuilt once, after all facilities are added, and for every
            // facilities layer rather than only the touched ones.
            for (FacilitiesManager facilitiesLayer : panel.getFacilitiesLayers())
                facilitiesLayer.buildSpatialIndex();
            for (PtStopFacility s : stops) {
                TransitManager owner = transitLayerFromId(stopLayerIds.get(s));
                if (owner != null) owner.getTransitSchedule().addStopFacility(s);
            }
            // Each transit layer's route-to-line map is rebuilt once, after all of its lines are
            // back.
            Set<TransitManager> touched = new HashSet<>();
            for (PtLine line : lines) {
                TransitManager owner = transitLayerFromId(lineLayerIds.get(line));
                if (owner == null) continue;
                // A fresh clone goes into the schedule, so the stored copy never becomes part of a
                // live schedule. Later edits to the restored line therefore do not change what a
                // repeated restore adds.
                owner.getTransitSchedule().addPtLine(clonePtLine(line));
                touched.add(owner);
            }
            for (TransitManager owner : touched)
                owner.rebuildRouteToLineMap();
            for (Person p : persons) {
                PopulationManager populationOwner = populationLayerFromId(personLayerIds.get(p));
                if (populationOwner != null) populationOwner.getPopulation().addPerson(p);
            }
            for (CountStation c : counts) {
                CountsManager owner = countsLayerFromId(countsLayerIds.get(c));
                if (owner != null) owner.addCountStation(c);
            }
            // Annotations have no per-layer owner. They all go back to the panel's single
            // annotation manager, if there is one.
            if (panel.getAnnotationManager() != null) {
                for (AnnotationManager.Annotation a : annotations) {
                    panel.getAnnotationManager().addAnnotation(a);
                }
            }
            for (DrtAreaManager.DrtPolygon area : drtAreas) {
                DrtAreaManager owner = drtAreaLayerFromId(drtAreasLayerIds.get(area));
                // holds() prevents adding the same polygon twice when restore runs more than once.
                if (owner != null && !owner.holds(area)) owner.getPolygons().add(area);
            }
            for (PtStopFacility s : drtStops) {
                DrtStopsManager owner = drtStopsLayerFromId(drtStopsLayerIds.get(s));
                if (owner != null) owner.getDrtSchedule().addStopFacility(s);
            }
            // DRT stop indexes are rebuilt after all stops are back in their schedules.
            for (DrtStopsManager drtStopsLayer : panel.getDrtStopsLayers())
                drtStopsLayer.buildSpatialIndex();
            // Facility link ids are restored last, after the links they point to are back in their
            // networks.
            for (Map.Entry<Facility, Id<Link>> e : clearedFacilityLinks.entrySet())
                e.getKey().setLinkId(e.getValue());
            // Vehicles are restored into the same layer chosen at construction, even if the lines
            // went to several layers.
            restoreLightweightVehicles(associatedVehicles, vehiclesOwner);
        }
    }

}
