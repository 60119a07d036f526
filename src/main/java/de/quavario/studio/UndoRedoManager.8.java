package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.network.NetworkLayer;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UndoRedoManager {

    private static final Logger log = LogManager.getLogger(UndoRedoManager.class);

    /** Main panel — resolves layers by id and finds the layer an element belongs to. */
    private final QuavaRioPanel panel;

    /**
     * Base interface for undoable actions.
     */
    private interface UndoableAction {
        /** Reverses the action (e.g. removes created elements). */
        void restore() throws Exception;
    }

    // ===== DRT AREA LAYER PINNING =====

    /** Records the id of the DRT area layer each polygon belongs to; polygons without a
     *  layer are left out. */
    private Map<DrtAreaManager.DrtPolygon, String> captureDrtAreaLayerIds(Collection<DrtAreaManager.DrtPolygon> polygons) {
        // Must run while the polygons are still in their layers, or they are left out of the map.
        Map<DrtAreaManager.DrtPolygon, String> owners = new HashMap<>();
        if (polygons == null) return owners;
        for (DrtAreaManager.DrtPolygon polygon : polygons) {
            DrtAreaManager layer = panel.getDrtAreaLayerFor(polygon);
            if (layer != null) owners.put(polygon, layer.getLayerId());
        }
        return owners;
    }

    // ===== DRT STOPS LAYER PINNING =====

    /** Resolves the DRT-stops layer a pinned stop belongs to, falling back to the one currently in
     *  edit mode when the pin is missing or stale. */
    private DrtStopsManager drtStopsLayerFromId(String layerId) {
        // A null id or an id of a layer that no longer exists both give the layer currently in
        // edit mode.
        DrtStopsManager layer = layerId != null ? panel.getDrtStopsLayerById(layerId) : null;
        return layer != null ? layer : panel.getEditDrtStopsLayer();
    }

    /** Records the id of the DRT-stops layer each stop belongs to; stops without a layer
     *  are left out. */
    private Map<PtStopFacility, String> captureDrtStopsLayerIds(Collection<PtStopFacility> stops) {
        // Must run while the stops are still in their layers, or they are left out of the map.
        Map<PtStopFacility, String> owners = new HashMap<>();
        if (stops == null) return owners;
        for (PtStopFacility stop : stops) {
            DrtStopsManager layer = panel.getDrtStopsLayerFor(stop);
            if (layer != null) owners.put(stop, layer.getLayerId());
        }
        return owners;
    }

    /** Refers to a DRT-stops layer by id and resolves it on each use. */
    private final class DrtStopsLayerRef {
        private final String layerId;
        DrtStopsLayerRef(PtStopFacility stop) {
            // The owning layer is resolved once, at construction; if none owns the stop, the id is
            // null and every later get() falls back to the edit layer.
            DrtStopsManager layer = UndoRedoManager.this.panel.getDrtStopsLayerFor(stop);
            this.layerId = layer != null ? layer.getLayerId() : null;
        }
        DrtStopsLayerRef(String layerId) { this.layerId = layerId; }
        String id() { return layerId; }
        DrtStopsManager get() { return UndoRedoManager.this.drtStopsLayerFromId(layerId); }
    }

    // ===== COUNTS AND FACILITIES LAYER PINNING =====

    /** Records the id of the counts layer each station belongs to; stations without a layer
     *  are left out. */
    private Map<CountStation, String> captureCountsLayerIds(Collection<CountStation> stations) {
        // Must run while the stations are still in their layers, or they are left out of the map.
        Map<CountStation, String> owners = new HashMap<>();
        if (stations == null) return owners;
        for (CountStation station : stations) {
            CountsManager layer = panel.getCountsLayerFor(station);
            if (layer != null) owners.put(station, layer.getLayerId());
        }
        return owners;
    }

    /** Records the id of the facilities layer each facility belongs to; facilities without a
     *  layer are left out. */
    private Map<Facility, String> captureFacilitiesLayerIds(Collection<Facility> facilities) {
        // Must run while the facilities are still in their layers, or they are left out of the
        // map.
        Map<Facility, String> owners = new HashMap<>();
        if (facilities == null) return owners;
        for (Facility facility : facilities) {
            FacilitiesManager layer = panel.getFacilitiesLayerFor(facility);
            if (layer != null) owners.put(facility, layer.getLayerId());
        }
        return owners;
    }

    // ===== NETWORK LAYER PINNING =====

    /** Records the id of the network layer each node belongs to; nodes without a layer are
     *  left out. */
    private Map<Node, String> captureNetworkLayerIdsForNodes(Collection<Node> nodes) {
        // Must run while the nodes are still in their network layers, or they are left out of the
        // map.
        Map<Node, String> owners = new HashMap<>();
        if (nodes == null) return owners;
        for (Node node : nodes) {
            NetworkLayer layer = panel.getNetworkLayerForNode(node);
            if (layer != null) owners.put(node, layer.getLayerId());
        }
        return owners;
    }

    /** Links twin of {@link #captureNetworkLayerIdsForNodes}. */
    private Map<Link, String> captureNetworkLayerIdsForLinks(Collection<Link> links) {
        Map<Link, String> owners = new HashMap<>();
        if (links == null) return owners;
        for (Link link : links) {
            NetworkLayer layer = panel.getNetworkLayerForLink(link);
            if (layer != null) owners.put(link, layer.getLayerId());
        }
        return owners;
    }

    /** Resolves the network of a pinned layer, falling back to the network in edit mode when
     *  the pin is missing or stale. */
    private Network networkFromId(String layerId) {
        // A null pin is still served by falling back to the network in edit mode, but the warning
        // is logged.
        if (layerId == null) {
            log.warn("Undo step without a network layer pin \u2014 falling back to the network in edit mode. The caller recorded the deletion after removing the elements.");
        }
        // An id whose layer no longer exists also falls back to the edit-mode network.
        NetworkLayer layer = layerId != null ? panel.getNetworkLayerById(layerId) : null;
        return layer != null ? layer.getNetwork() : panel.getNetwork();
    }

    /** Id of the network layer currently in edit mode, or null when there is none. */
    private String editNetworkLayerId() {
        NetworkLayer layer = panel.getEditNetworkLayer();
        return layer != null ? layer.getLayerId() : null;
    }

    // ===== TRANSIT LAYER PINNING =====

    /** Refers to a transit layer by id and resolves it on each use. */
    private final class TransitTarget implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String layerId;
        TransitTarget(PtStopFacility stop) {
            // A stop with no owning layer leaves the id null, so get() falls back to the edit
            // layer.
            TransitManager manager = UndoRedoManager.this.panel.getTransitLayerForStop(stop);
            this.layerId = manager != null ? manager.getLayerId() : null;
        }
        /** Pins the transit layer owning the line. */
        TransitTarget(PtLine line) {
            TransitManager manager = UndoRedoManager.this.panel.getTransitLayerForLine(line);
            this.layerId = manager != null ? manager.getLayerId() : null;
        }
        TransitTarget() {
            // The edit layer is pinned by id now, so a later change of edit layer does not change
            // the target.
            TransitManager manager = UndoRedoManager.this.panel.getEditTransitLayer();
            this.layerId = manager != null ? manager.getLayerId() : null;
        }
        /** Pins the layer with the given id. */
        TransitTarget(String layerId) {
            this.layerId = layerId;
        }
        String id() {
            return layerId;
        }
        TransitManager get() {
            // The layer is resolved on each call, so a layer removed and added again under the
            // same id is still found.
            return UndoRedoManager.this.transitLayerFromId(layerId);
        }
    }

    /** Returns the transit layer that owns the first of the given routes that has one, or
     *  {@code panel.getEditTransitLayer()} when no route has an owner. */
    private TransitManager transitOwnerOfRoutes(Collection<PtRoute> routes) {
        // Only the first route with an owner counts; the other routes are not checked against it.
        if (routes != null) {
            for (PtRoute route : routes) {
                TransitManager manager = UndoRedoManager.this.panel.getTransitLayerForRoute(route);
                if (manager != null) return manager;
            }
        }
        // Null, empty or ownerless routes give the edit layer, which may be null.
        return UndoRedoManager.this.panel.getEditTransitLayer();
    }

    /** Lines twin of {@link #transitOwnerOfRoutes}. */
    private TransitManager transitOwnerOfLines(Collection<PtLine> lines) {
        if (lines != null) {
            for (PtLine line : lines) {
                TransitManager manager = UndoRedoManager.this.panel.getTransitLayerForLine(line);
                if (manager != null) return manager;
            }
        }
        return UndoRedoManager.this.panel.getEditTransitLayer();
    }

    /** Resolves the transit layer a pinned id belongs to, falling back to the one currently in edit
     *  mode when the pin is missing or stale. */
    private TransitManager transitLayerFromId(String layerId) {
        // A null or stale id gives the transit layer in edit mode, which may itself be null.
        TransitManager layer = layerId != null ? panel.getTransitLayerById(layerId) : null;
        return layer != null ? layer : panel.getEditTransitLayer();
    }

    /** Per-stop owning transit layer ids; stops without a layer are left out. */
    private Map<PtStopFacility, String> captureTransitLayerIdsForStops(Collection<PtStopFacility> stops) {
        // Must run while the stops are still in a schedule, or they are left out of the map.
        Map<PtStopFacility, String> map = new HashMap<>();
        if (stops == null) return map;
        for (PtStopFacility stop : stops) {
            TransitManager layer = UndoRedoManager.this.panel.getTransitLayerForStop(stop);
            if (layer != null) {
                map.put(stop, layer.getLayerId());
            }
        }
        return map;
    }

    /** Per-line owning transit layer ids: the first layer whose schedule holds this very line
     *  instance under its id. */
    private Map<PtLine, String> captureTransitLayerIdsForLines(Collection<PtLine> lines) {
        Map<PtLine, String> map = new HashMap<>();
        if (lines == null) return map;
        for (PtLine line : lines) {
            // Matching by identity rather than by id means a line with the same id in another
            // layer is not taken for this one; the first layer holding this very instance wins.
            for (TransitManager layer : panel.getTransitLayers()) {
                if (layer.getTransitSchedule() != null
                        && layer.getTransitSchedule().getPtLines().get(line.getId()) == line) {
                    map.put(line, layer.getLayerId());
                    break;
                }
            }
        }
        return map;
    }

    /** Finds a transit stop with the given id in any transit layer. */
    private PtStopFacility findStopInAnyTransitLayer(Id<PtStopFacility> stopId) {
        return panel.findTransitStopInAnyLayer(stopId);
    }

    /** Refers to a network layer by id and resolves its network on each use. */
    private final class NetworkLayerRef {
        private final String layerId;
        NetworkLayerRef(String layerId) {
            this.layerId = layerId;
        }
        String id() {
            return layerId;
        }
        /** The layer's network, resolved on each call. */
        Network get() {
            // The network is resolved on each call rather than held, so a replaced layer with the
            // same id is used.
            return UndoRedoManager.this.networkFromId(layerId);
        }
    }

    /** Resolves the counts layer a pinned id belongs to, falling back to the one currently in
     *  edit mode when the pin is missing or stale. */
    private CountsManager countsLayerFromId(String layerId) {
        CountsManager layer = layerId != null ? panel.getCountsLayerById(layerId) : null;
        return layer != null ? layer : panel.getEditCountsLayer();
    }

    /** Facilities twin of {@link #countsLayerFromId}. */
    private FacilitiesManager facilitiesLayerFromId(String layerId) {
        FacilitiesManager layer = layerId != null ? panel.getFacilitiesLayerById(layerId) : null;
        return layer != null ? layer : panel.getEditFacilitiesLayer();
    }

    // ===== POPULATION LAYER PINNING =====

    /** Refers to a population layer by id and resolves it on each use. */
    private final class PopulationTarget implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String layerId;
        PopulationTarget() {
            PopulationManager layer = UndoRedoManager.this.panel.getEditPopulationLayer();
            this.layerId = layer != null ? layer.getLayerId() : null;
        }
        PopulationTarget(String layerId) {
            this.layerId = layerId;
        }
        String id() {
            return layerId;
        }
        PopulationManager get() {
            return UndoRedoManager.this.populationLayerFromId(layerId);
        }
    }

    /** The person a plan element belongs to, looked up in the element's population layer. */
    private Person personOf(PlanElementId id) {
        // A null id gives no person rather than an exception.
        if (id == null) return null;
        PopulationManager owner = populationLayerFromId(id.layerId());
        // The person is null when the layer holds no person with that id or no layer resolves.
        return owner != null ? owner.getPopulation().getPersons().get(id.personId()) : null;
    }

    /** Population twin of {@link #countsLayerFromId}. */
    private PopulationManager populationLayerFromId(String layerId) {
        PopulationManager layer = layerId != null ? panel.getPopulationLayerById(layerId) : null;
        return layer != null ? layer : panel.getEditPopulationLayer();
    }

    /** Records the id of the population layer owning each person; persons no layer owns are
     *  left out and counted in a warning. */
    private Map<Person, String> capturePopulationLayerIds(Collection<Person> persons) {
        Map<Person, String> owners = new HashMap<>();
        if (persons == null) return owners;
        // Persons no layer owns are counted, so that a single warning covers them all.
        int unattributed = 0;
        for (Person person : persons) {
            String layerId = null;
            // A person owned by several layers is assigned to the first one listed.
            for (PopulationManager layer : panel.getPopulationLayers()) {
                if (layer.owns(person)) {
                    layerId = layer.getLayerId();
                    break;
                }
            }
            if (layerId != null) {
                owners.put(person, layerId);
            } else {
                unattributed++;
            }
        }
        if (unattributed > 0) {
            log.warn("{} person(s) could not be attributed to a population when the undo step was recorded \u2014 undo will fall back to the population in edit mode. The caller recorded after removing them; it should name the population instead.",
                    unattributed);
        }
        return owners;
    }

    // ===== FACILITIES ACTIONS =====

    /** Refers to a facilities layer by id and resolves it on each use. */
    private final class FacilitiesTarget implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String layerId;
        FacilitiesTarget(Facility facility) {
            FacilitiesManager layer = UndoRedoManager.this.panel.getFacilitiesLayerFor(facility);
            this.layerId = layer != null ? layer.getLayerId() : null;
        }
        FacilitiesTarget() {
            FacilitiesManager layer = UndoRedoManager.this.panel.getEditFacilitiesLayer();
            this.layerId = layer != null ? layer.getLayerId() : null;
        }
        FacilitiesTarget(String layerId) {
            this.layerId = layerId;
        }
        String id() {
            return layerId;
        }
        FacilitiesManager get() {
            return UndoRedoManager.this.facilitiesLayerFromId(layerId);
        }
    }

    /** Undoes the creation of one facility by removing it again. */
    private class FacilityCreatedAction implements UndoableAction {
        final Facility facility;
        final FacilitiesTarget target;

        /**
         * The facility is looked up in the panel's facilities manager when the action is built, so
         * it must already be there. If it is not found, the facility is null and restore does
         * nothing.
         */
        FacilityCreatedAction(Id<Facility> id) {
            this.facility = UndoRedoManager.this.panel.getFacilitiesManager().getFacilities().getFacilities()
                    .get(id);
            this.target = new FacilitiesTarget(facility);
        }

        FacilityCreatedAction(Facility f, String layerId) {
            this.facility = f;
            this.target = new FacilitiesTarget(layerId);
        }

        @Override
        public void restore() {
            if (target.get() != null && facility != null) {
                target.get().removeFacilities(Collections.singleton(facility.getId()));
            }
        }
    }

    /** Undoes the creation of persons and facilities by removing them again; each person is
     *  removed from its named population layer, else from the pinned one. */
    private class PersonsAndFacilitiesCreatedAction implements UndoableAction {
        final List<Id<Person>> personIds;
        final List<Id<Facility>> facilityIds;
        final FacilitiesTarget target;
        final PopulationTarget populationTarget;
        final Map<Id<Person>, String> personLayerIds;

        PersonsAndFacilitiesCreatedAction(Collection<Id<Person>> pIds, Collection<Id<Facility>> fIds) {
            this(pIds, fIds, null, null);
        }

        PersonsAndFacilitiesCreatedAction(Collection<Id<Person>> pIds, Collection<Id<Facility>> fIds, String layerId) {
            this(pIds, fIds, layerId, null);
        }

        PersonsAndFacilitiesCreatedAction(Collection<Id<Person>> pIds, Collection<Id<Facility>> fIds, String layerId,
                String populationLayerId) {
            this(pIds, fIds, layerId, populationLayerId, Collections.emptyMap());
        }

        PersonsAndFacilitiesCreatedAction(Collection<Id<Person>> pIds, Collection<Id<Facility>> fIds, String layerId,
                String populationLayerId, Map<Id<Person>, String> personLayerIds) {
            // With no layer id, the facilities layer in edit mode at construction time is pinned,
            // not the one in edit mode at undo time.
            this.target = layerId != null ? new FacilitiesTarget(layerId) : new FacilitiesTarget();
            this.populationTarget = populationLayerId != null ? new PopulationTarget(populationLayerId)
                    : new PopulationTarget();
            // The id collections are copied, so later changes by the caller do not alter this
            // step; null becomes empty.
            this.personIds = pIds != null ? new ArrayList<>(pIds) : Collections.emptyList();
            this.facilityIds = fIds != null ? new ArrayList<>(fIds) : Collections.emptyList();
            // Null person layer ids become an empty map, so every person then uses the population
            // pin.
            this.personLayerIds = personLayerIds != null ? new HashMap<>(personLayerIds) : Collections.emptyMap();
        }

        @Override
        public void restore() {
            if (!personIds.isEmpty()) {
                // Grouping persons by their resolved layer means removePersons runs once per layer
                // rather than once per person.
                Map<PopulationManager, Set<Id<Person>>> byOwner = new HashMap<>();
                for (Id<Person> id : personIds) {
                    // A per-person layer id takes precedence over the action-wide population pin.
                    String namedLayer = personLayerIds.get(id);
                    PopulationManager owner = namedLayer != null
                            ? UndoRedoManager.this.populationLayerFromId(namedLayer) : populationTarget.get();
                    // Persons whose layer cannot be resolved at all are skipped rather than
                    // failing the whole undo.
                    if (owner == null) continue;
                    byOwner.computeIfAbsent(owner, k -> new HashSet<>()).add(id);
                }
                // Persons are removed before facilities, in the same order on every undo.
                byOwner.forEach((layer, ids) -> layer.removePersons(ids));
            }
            if (target.get() != null && !facilityIds.isEmpty()) {
                target.get().removeFacilities(facilityIds);
            }
        }
    }

    /** Undoes the removal of persons and facilities by adding them back. */
    private class PersonsAndFacilitiesRestoredAction implements UndoableAction {
        final List<Person> persons;
        final List<Facility> facilities;
        final FacilitiesTarget target;
        final Map<Person, String> personLayerIds;

        PersonsAndFacilitiesRestoredAction(List<Person> p, List<Facility> f, String layerId) {
            this.target = new FacilitiesTarget(layerId);
            // The lists are kept as given, not copied; null becomes an empty list.
            this.persons = p != null ? p : Collections.emptyList();
            this.facilities = f != null ? f : Collections.emptyList();
            // Owners are captured when the action is built, so it must be built while the persons
            // are still in their layers. Persons no layer owns get no entry and fall back to the
            // edit population on undo.
            this.personLayerIds = UndoRedoManager.this.capturePopulationLayerIds(persons);
        }

        @Override
        public void restore() {
            for (Person p : persons) {
                // A missing entry gives a null id, which resolves to the population currently in
                // edit mode.
                PopulationManager populationOwner = UndoRedoManager.this.populationLayerFromId(personLayerIds.get(p));
                if (populationOwner != null) {
                    populationOwner.getPopulation().addPerson(p);
                }
            }
            if (target.get() != null) {
                for (Facility f : facilities) {
                    target.get().getFacilities().addFacility(f);
                }
                // The spatial index is rebuilt once after all additions rather than once per
                // facility.
                target.get().buildSpatialIndex();
            }
        }
    }

    /** Undoes the creation of several facilities by removing them again. */
    private class FacilitiesBatchCreatedAction implements UndoableAction {
        final List<Id<Facility>> facilityIds;
        final FacilitiesTarget target;

        FacilitiesBatchCreatedAction(Collection<Id<Facility>> ids) {
            this(ids, null);
        }

        FacilitiesBatchCreatedAction(Collection<Id<Facility>> ids, String layerId) {
            // ids must not be null; the ids are copied at construction.
            this.facilityIds = new ArrayList<>(ids);
            this.target = layerId != null ? new FacilitiesTarget(layerId) : new FacilitiesTarget();
        }

        @Override
        public void restore() {
            if (target.get() != null) {
                target.get().removeFacilities(facilityIds);
            }
        }
    }

    /** Undoes the removal of several facilities by adding them back. */
    private class FacilitiesBatchRestoredAction implements UndoableAction {
        final List<Facility> facilities;
        final FacilitiesTarget target;

        FacilitiesBatchRestoredAction(List<Facility> facilities, String layerId) {
            this.facilities = facilities;
            this.target = new FacilitiesTarget(layerId);
        }

        @Override
        public void restore() {
            if (target.get() != null && facilities != null) {
                for (Facility f : facilities) {
                    target.get().getFacilities().addFacility(f);
                }
                // The index is rebuilt after all facilities are added back, so lookups by position
                // see them.
                target.get().buildSpatialIndex();
                return;
            }
        }
    }

    /** Undoes the removal of one facility by adding it back. */
    private class FacilityRestoredAction implements UndoableAction {
        final Facility facility;
        final FacilitiesTarget target;

        FacilityRestoredAction(Facility f, String layerId) {
            this.facility = f;
            this.target = new FacilitiesTarget(layerId);
        }

        @Override
        public void restore() {
            // With no resolvable layer the undo does nothing.
            if (target.get() == null) return;
            target.get().getFacilities().addFacility(facility);
            target.get().buildSpatialIndex();
        }
    }

    // ===== DRT AND TRANSIT STOP ACTIONS =====

    /** Undoes the creation of a DRT stop by removing it from its layer's schedule. */
    private class DrtStopCreatedAction implements UndoableAction {
        final PtStopFacility stop;
        final DrtStopsLayerRef layerRef;

        /**
         * The stop is looked up in the panel's DRT stops manager at construction; a missing stop
         * leaves it null and undo does nothing.
         */
        DrtStopCreatedAction(Id<PtStopFacility> id) {
            this.stop = UndoRedoManager.this.panel.getDrtStopsManager().getDrtSchedule().getFacilities()
                    .get(id);
            this.layerRef = new DrtStopsLayerRef(stop);
        }

        DrtStopCreatedAction(PtStopFacility s, String layerId) {
            this.stop = s;
            this.layerRef = new DrtStopsLayerRef(layerId);
        }

        @Override
        public void restore() {
            DrtStopsManager layer = layerRef.get();
            if (layer != null && stop != null) {
                layer.getDrtSchedule().getFacilities().remove(stop.getId());
                // The spatial index is rebuilt so the removed stop no longer turns up in position
                // lookups.
                layer.buildSpatialIndex();
            }
        }
    }

    /** Undoes the removal of a DRT stop by adding it back to its layer's schedule. */
    private class DrtStopRestoredAction implements UndoableAction {
        final PtStopFacility stop;
        final DrtStopsLayerRef layerRef;

        DrtStopRestoredAction(PtStopFacility s, String layerId) {
            this.stop = s;
            this.layerRef = new DrtStopsLayerRef(layerId);
        }

        @Override
        public void restore() {
            DrtStopsManager layer = layerRef.get();
            if (layer != null && stop != null) {
                layer.getDrtSchedule().addStopFacility(stop);
                // Rebuilding the index lets the stop be found by position again after it is added
                // back.
                layer.buildSpatialIndex();
            }
        }
    }

    /** Undoes the creation of a transit stop by removing it from its layer's schedule. */
    private class TransitStopCreatedAction implements UndoableAction {
        final PtStopFacility stop;
        final TransitTarget target;

        /**
         * The stop is searched for in every transit layer, and its owning layer is pinned while it
         * is still in the schedule.
         */
        TransitStopCreatedAction(Id<PtStopFacility> id) {
            this.stop = UndoRedoManager.this.findStopInAnyTransitLayer(id);
            this.target = new TransitTarget(stop);
        }

        TransitStopCreatedAction(PtStopFacility stop, String layerId) {
            this.stop = stop;
            this.target = new TransitTarget(layerId);
        }

        @Override
        public void restore() {
            TransitManager owner = target.get();
            if (owner != null && stop != null) {
                // The stop is removed by id from the pinned layer's schedule.
                owner.removeStopsFromScheduleFast(Collections.singleton(stop.getId()));
            }
        }
    }

    /** Undoes the removal of a transit stop by adding it back to its layer's schedule. */
    private class TransitStopRestoredAction implements UndoableAction {
        final PtStopFacility stop;
        final TransitTarget target;

        TransitStopRestoredAction(PtStopFacility s, String layerId) {
            this.stop = s;
            this.target = new TransitTarget(layerId);
        }

        @Override
        public void restore() {
            TransitManager owner = target.get();
            // The stop is added back to the pinned layer's schedule; nothing happens when no layer
            // resolves.
            if (owner != null) {
                owner.getTransitSchedule().addStopFacility(stop);
            }
        }
    }

    // ===== LAYER ACTIONS =====

    /** Undoes adding a counts layer: removes it and puts the previous edit layer back in edit mode. */
    private class CountsLayerAddedAction implements UndoableAction {
        final CountsManager layer;
        final int index;
        final String previousEditLayerId;

        CountsLayerAddedAction(CountsManager layer, int index, String previousEditLayerId) {
            this.layer = layer;
            this.index = index;
            this.previousEditLayerId = previousEditLayerId;
        }

        @Override
        public void restore() {
            // The added layer is removed first; the previous edit layer is then put back only if
            // it still exists by id.
            UndoRedoManager.this.panel.removeCountsLayer(layer);
            CountsManager previous = previousEditLayerId != null
                    ? UndoRedoManager.this.panel.getCountsLayerById(previousEditLayerId) : null;
            // If the previous edit layer is gone, the edit layer is left as the removal set it.
            if (previous != null) {
                UndoRedoManager.this.panel.setEditCountsLayer(previous);
            }
        }
    }

    /** Undoes removing a counts layer: inserts it at its old index and puts it in edit mode. */
    private class CountsLayerRemovedAction implements UndoableAction {
        final CountsManager layer;
        final int index;
        final String editLayerIdAfterwards;

        CountsLayerRemovedAction(CountsManager layer, int index, String editLayerIdAfterwards) {
            this.layer = layer;
            this.index = index;
            this.editLayerIdAfterwards = editLayerIdAfterwards;
        }

        @Override
        public void restore() {
            // The layer is put back at its recorded index, then put in edit mode, so it returns in
            // its old position.
            UndoRedoManager.this.panel.insertCountsLayer(layer, index);
            UndoRedoManager.this.panel.setEditCountsLayer(layer);
        }
    }

    /** Facilities twin of {@link CountsLayerAddedAction}. */
    private class FacilitiesLayerAddedAction implements UndoableAction {
        final FacilitiesManager layer;
        final int index;
        final String previousEditLayerId;

        FacilitiesLayerAddedAction(FacilitiesManager layer, int index, String previousEditLayerId) {
            this.layer = layer;
            this.index = index;
            this.previousEditLayerId = previousEditLayerId;
        }

        @Override
        public void restore() {
            // The facilities layer is removed first; the previous edit layer is then put back only
            // if it can still be found by id.
            UndoRedoManager.this.panel.removeFacilitiesLayer(layer);
            FacilitiesManager previous = previousEditLayerId != null
                    ? UndoRedoManager.this.panel.getFacilitiesLayerById(previousEditLayerId) : null;
            if (previous != null) {
                UndoRedoManager.this.panel.setEditFacilitiesLayer(previous);
            }
        }
    }

    /** Facilities twin of {@link CountsLayerRemovedAction}. */
    private class FacilitiesLayerRemovedAction implements UndoableAction {
        final FacilitiesManager layer;
        final int index;
        final String editLayerIdAfterwards;

        FacilitiesLayerRemovedAction(FacilitiesManager layer, int index, String editLayerIdAfterwards) {
            this.layer = layer;
            this.index = index;
            this.editLayerIdAfterwards = editLayerIdAfterwards;
        }

        @Override
        public void restore() {
            // The layer is put back at its recorded index, then put in edit mode.
            UndoRedoManager.this.panel.insertFacilitiesLayer(layer, index);
            UndoRedoManager.this.panel.setEditFacilitiesLayer(layer);
        }
    }

}
