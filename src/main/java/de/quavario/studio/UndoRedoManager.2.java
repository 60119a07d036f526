package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.locationtech.jts.geom.Geometry;

public class UndoRedoManager {

    private final QuavaRioPanel panel;
    private final Deque<Step> undoStack = new ArrayDeque<>();

    // ------------------------------------------------------------------ interfaces

    private interface UndoableAction {
        void restore() throws Exception;
    }

    private interface Memento {
        void restore();
        Memento createNewFromCurrent();  // snapshot of the current state
    }

    // ------------------------------------------------------------------ DRT area mementos

    private class DrtAreaMemento implements Memento {
        DrtAreaManager.DrtPolygon drtPolygon; // referenced polygon
        Map<String, Object> attributes;

        DrtAreaMemento(DrtAreaManager.DrtPolygon p){
            this.drtPolygon = p;
            // The copy is required because restore clears the polygon's live map before refilling
            // it; holding the live map itself would make restore wipe the attributes.
            this.attributes = new HashMap<>(p.getAttributes()); // create a copy!
        }

        @Override public void restore() {
            // restore referenced object to the saved values
            drtPolygon.getAttributes().clear();
            drtPolygon.getAttributes().putAll(this.attributes);
        }

        @Override public Memento createNewFromCurrent() {
            return new DrtAreaMemento(drtPolygon);
        }
    }

    private class DrtAreaAdjustAction implements UndoableAction {
        final DrtAreaManager.DrtPolygon drtPolygon;
        final List<DrtAreaManager.Vertex> savedVertices;
        final DrtAreaLayerRef layerRef;

        DrtAreaAdjustAction(DrtAreaManager.DrtPolygon p) {
            this.drtPolygon = p;
            this.layerRef = new DrtAreaLayerRef(p);
            // Each vertex is rebuilt with a fresh MStudioCoord, so later in-place moves of the
            // live vertices cannot reach the saved list.
            this.savedVertices = p.getVertices().stream()
                    .map(v -> new DrtAreaManager.Vertex(
                            new MStudioCoord(v.coord.getX(), v.coord.getY())))
                    .collect(Collectors.toList());
        }

        @Override public void restore() {
            // Vertices are replaced in the existing list rather than swapping the list, so holders
            // of the polygon's vertex list see the restored shape.
            drtPolygon.getVertices().clear();
            drtPolygon.getVertices().addAll(savedVertices);
            // The JTS polygon is rebuilt only while the owning manager can still be found; if not,
            // the vertices are restored but the derived geometry is left as it was.
            DrtAreaManager owner = layerRef.get();
            if (owner != null) {
                drtPolygon.updateJtsPolygon(owner.getGeometryFactory());
            }
        }
    }

    private static class PolygonEntry {
        final PolygonLayerManager.PolygonLayer layer;
        final PolygonLayerManager.PolygonFeature feature;
        final int index;
        PolygonEntry(PolygonLayerManager.PolygonLayer layer,
                     PolygonLayerManager.PolygonFeature feature, int index) {
            this.layer = layer;
            this.feature = feature;
            this.index = index;
        }
    }

    private class PolygonsCreatedAction implements UndoableAction {
        final List<PolygonEntry> entries;
        PolygonsCreatedAction(List<PolygonEntry> entries) {
            // The entries are copied so later changes to the caller's list do not change what undo
            // removes.
            this.entries = new ArrayList<>(entries);
        }
        @Override public void restore() {
            // Without a polygon manager undo is a silent no-op.
            if (panel.getPolygonManager() == null) return;
            List<PolygonLayerManager.PolygonFeature> features = new ArrayList<>();
            for (PolygonEntry e : entries) features.add(e.feature);
            panel.getPolygonManager().removeFeatures(features);
        }
    }

    private class PolygonsRestoredAction implements UndoableAction {
        final List<PolygonEntry> entries;
        PolygonsRestoredAction(List<PolygonEntry> entries) {
            this.entries = new ArrayList<>(entries);
        }
        @Override public void restore() {
            if (panel.getPolygonManager() == null) return;
            // Features are re-added one by one with their saved index, in the order recorded; each
            // insert may shift the positions seen by the next.
            for (PolygonEntry e : entries) {
                panel.getPolygonManager().addFeature(e.layer, e.feature, e.index);
            }
        }
    }

    private class PolygonGeometryAction implements UndoableAction {
        final PolygonLayerManager.PolygonFeature feature;
        final Geometry savedGeometry;
        PolygonGeometryAction(PolygonLayerManager.PolygonFeature feature) {
            this(feature, feature.getGeometry());
        }
        PolygonGeometryAction(PolygonLayerManager.PolygonFeature feature, Geometry geometry) {
            this.feature = feature;
            // The geometry is copied on record and copied again on restore, so the feature never
            // shares an instance with this action and undo can be applied more than once to the
            // same saved shape.
            this.savedGeometry = geometry == null ? null : geometry.copy();
        }
        @Override public void restore() {
            // A null saved geometry makes undo do nothing rather than clear the feature's shape.
            if (savedGeometry == null || panel.getPolygonManager() == null) return;
            panel.getPolygonManager().setGeometry(feature, savedGeometry.copy());
        }
    }

    /** Undo removes the area from the manager found through its layer reference. */
    private class DrtAreaCreatedAction implements UndoableAction {
        final DrtAreaManager.DrtPolygon drtArea;
        final DrtAreaLayerRef layerRef;

        DrtAreaCreatedAction(DrtAreaManager.DrtPolygon p) {
            this(p, null);
        }

        DrtAreaCreatedAction(DrtAreaManager.DrtPolygon p, DrtAreaLayerRef ref) {
            this.drtArea = p;
            // When no layer reference is passed, one is resolved from the polygon at record time,
            // so it points at the manager the area belongs to now.
            this.layerRef = ref != null ? ref : new DrtAreaLayerRef(p);
        }

        @Override public void restore() {
            DrtAreaManager owner = layerRef.get();
            if (owner != null) {
                // If the owning manager is gone, undo leaves nothing to remove and does nothing.
                owner.getPolygons().remove(drtArea);
            }
        }
    }

    // ============================================================ public record API

    /**
     * Records the creation of persons/facilities together with the layer ids of
     * {@code population} and {@code facilitiesOwner}.
     */
    public void recordPersonsAndFacilitiesAddition(Collection<Id<Person>> personIds,
                                                   Collection<Id<Facility>> facilityIds,
                                                   FacilitiesManager facilitiesOwner,
                                                   PopulationManager population) {
        // Nothing is recorded when both collections are null or empty; one non-empty collection is
        // enough.
        if ((personIds == null || personIds.isEmpty())
                && (facilityIds == null || facilityIds.isEmpty())) return;
        addToUndoStack(new PersonsAndFacilitiesCreatedAction(
                personIds, facilityIds,
                facilitiesOwner != null ? facilitiesOwner.getLayerId() : null,
                population != null ? population.getLayerId() : null),
                personsAndFacilitiesLabel(personIds, facilityIds));
    }

    /** Records an in-place edit of one DRT area's attributes. {@code oldAttributes}
     *  must be a snapshot taken BEFORE the new values were applied; the memento
     *  puts it back on undo. */
    public void recordDrtAreaEdit(DrtAreaManager.DrtPolygon p, Map<String, Object> oldAttributes) {
        // A null polygon is ignored and no step is added.
        if (p == null) return;
        // The anonymous subclass runs its initializer after the DrtAreaMemento constructor, so the
        // copy of the polygon's current attributes is replaced by a copy of oldAttributes. Without
        // it undo would restore the already edited values. The later copy also keeps the caller's
        // map from changing the saved state.
        List<Memento> mementos = Collections.singletonList(new DrtAreaMemento(p){{
            this.attributes = new HashMap<>(oldAttributes);
        }});
        addToUndoStack(new BatchEditAction(mementos), "Edit DRT area attributes");
    }

    /** Records the vertices of a DRT area before they are changed in place. */
    public void recordDrtAreaAdjust(DrtAreaManager.DrtPolygon p) {
        // Must be called before the vertices change, since the constructor snapshots the current
        // ones.
        if (p == null) return;
        addToUndoStack(new DrtAreaAdjustAction(p));
    }

    /** Records the creation of a new DRT area polygon. Undo removes it from its
     *  owning manager. */
    public void recordDrtAreaCreation(DrtAreaManager.DrtPolygon p) {
        if (p == null) return;
        addToUndoStack(new DrtAreaCreatedAction(p));
    }

    public void recordPolygonCreation(PolygonLayerManager.PolygonFeature feature) {
        if (feature == null) return;
        recordPolygonCreation(Collections.singletonList(feature));
    }

    public void recordPolygonCreation(Collection<PolygonLayerManager.PolygonFeature> features) {
        List<PolygonEntry> entries = toPolygonEntries(features);
        // Empty or null input gives no entries and no step, so no empty "Add 0 polygons" step
        // appears.
        if (entries.isEmpty()) return;
        addToUndoStack(new PolygonsCreatedAction(entries),
                "Add " + count(entries.size(), "polygon", "polygons"));
    }

    public void recordPolygonDeletion(Collection<PolygonLayerManager.PolygonFeature> features) {
        List<PolygonEntry> entries = toPolygonEntries(features);
        if (entries.isEmpty()) return;
        addToUndoStack(new PolygonsRestoredAction(entries),
                "Delete " + count(entries.size(), "polygon", "polygons"));
    }

    public void recordPolygonGeometry(PolygonLayerManager.PolygonFeature feature) {
        if (feature == null) return;
        addToUndoStack(new PolygonGeometryAction(feature));
    }

    /** Records the geometry as it was before the referenced vertex was inserted. */
    public void recordPolygonGeometryBeforeInsert(PolygonLayerManager.VertexRef ref) {
        // The before-insert shape is computed from the current geometry with the vertex taken out;
        // if that fails (null), no step is recorded.
        if (ref == null || panel.getPolygonManager() == null) return;
        Geometry before = panel.getPolygonManager().geometryWithoutVertex(ref);
        if (before == null) return;
        addToUndoStack(new PolygonGeometryAction(ref.feature, before));
    }

    public void recordCountsLayerAdded(CountsManager layer) {
        // The layer's index is read now, before it is removed or after it was added, so undo can
        // put it back at the same position. The currently edited layer id is saved alongside.
        addToUndoStack(new CountsLayerAddedAction(layer, panel.indexOfCountsLayer(layer),
                editCountsLayerId()), layerLabel("Add", "counts", layer.getName()));
    }

    public void recordCountsLayerRemoved(CountsManager layer) {
        addToUndoStack(new CountsLayerRemovedAction(layer, panel.indexOfCountsLayer(layer),
                editCountsLayerId()), layerLabel("Remove", "counts", layer.getName()));
    }

    public void recordDrtStopsLayerAdded(DrtStopsManager layer) {
        addToUndoStack(new DrtStopsLayerAddedAction(layer, panel.indexOfDrtStopsLayer(layer),
                editDrtStopsLayerId()), layerLabel("Add", "DRT stops", layer.getName()));
    }

    public void recordDrtStopsLayerRemoved(DrtStopsManager layer) {
        addToUndoStack(new DrtStopsLayerRemovedAction(layer, panel.indexOfDrtStopsLayer(layer),
                editDrtStopsLayerId()), layerLabel("Remove", "DRT stops", layer.getName()));
    }

    public void recordTransitLayerAdded(TransitManager layer) {
        addToUndoStack(new TransitLayerAddedAction(layer, panel.indexOfTransitLayer(layer),
                editTransitLayerId()), layerLabel("Add", "schedule", layer.getName()));
    }

    public void recordTransitLayerRemoved(TransitManager layer) {
        addToUndoStack(new TransitLayerRemovedAction(layer, panel.indexOfTransitLayer(layer),
                editTransitLayerId()), layerLabel("Remove", "schedule", layer.getName()));
    }

    public void recordNetworkLayerAdded(NetworkLayer layer) {
        addToUndoStack(new NetworkLayerAddedAction(layer, panel.indexOfNetworkLayer(layer),
                editNetworkLayerId()), layerLabel("Add", "network", layer.getName()));
    }

    public void recordNetworkLayerRemoved(NetworkLayer layer) {
        addToUndoStack(new NetworkLayerRemovedAction(layer, panel.indexOfNetworkLayer(layer),
                editNetworkLayerId()), layerLabel("Remove", "network", layer.getName()));
    }

    private String editTransitLayerId() {
        TransitManager l = panel.getEditTransitLayer();
        return l != null ? l.getLayerId() : null;
    }

    public void recordPopulationLayerAdded(PopulationManager layer) {
        addToUndoStack(new PopulationLayerAddedAction(layer, panel.indexOfPopulationLayer(layer),
                editPopulationLayerId()), layerLabel("Add", "population", layer.getName()));
    }

    public void recordPopulationLayerRemoved(PopulationManager layer) {
        addToUndoStack(new PopulationLayerRemovedAction(layer, panel.indexOfPopulationLayer(layer),
                editPopulationLayerId()), layerLabel("Remove", "population", layer.getName()));
    }

    private String editPopulationLayerId() {
        PopulationManager l = panel.getEditPopulationLayer();
        return l != null ? l.getLayerId() : null;
    }

    public void recordXyTimeLayerAdded(XyTimeManager layer) {
        addToUndoStack(new XyTimeLayerAddedAction(layer, panel.indexOfXyTimeLayer(layer),
                defaultXyTimeLayerId()), layerLabel("Add", "XY-time", layer.getName()));
    }

    public void recordXyTimeLayerRemoved(XyTimeManager layer) {
        addToUndoStack(new XyTimeLayerRemovedAction(layer, panel.indexOfXyTimeLayer(layer),
                defaultXyTimeLayerId()), layerLabel("Remove", "XY-time", layer.getName()));
    }

    public void recordVehiclesLayerAdded(VehiclesManager layer) {
        addToUndoStack(new VehiclesLayerAddedAction(layer, panel.indexOfVehiclesLayer(layer),
                loadTargetVehiclesLayerId()), layerLabel("Add", "vehicles", layer.getName()));
    }

    public void recordVehiclesLayerRemoved(VehiclesManager layer) {
        addToUndoStack(new VehiclesLayerRemovedAction(layer, panel.indexOfVehiclesLayer(layer),
                loadTargetVehiclesLayerId()), layerLabel("Remove", "vehicles", layer.getName()));
    }

    private String loadTargetVehiclesLayerId() {
        VehiclesManager l = panel.getVehiclesManager();
        return l != null ? l.getLayerId() : null;
    }

    public void recordPersonsCsvLayerAdded(PersonsCsvManager layer) {
        addToUndoStack(new PersonsCsvLayerAddedAction(layer, panel.indexOfPersonsCsvLayer(layer),
                loadTargetPersonsCsvLayerId()), layerLabel("Add", "persons", layer.getName()));
    }

    public void recordPersonsCsvLayerRemoved(PersonsCsvManager layer) {
        addToUndoStack(new PersonsCsvLayerRemovedAction(layer, panel.indexOfPersonsCsvLayer(layer),
                loadTargetPersonsCsvLayerId()), layerLabel("Remove", "persons", layer.getName()));
    }

    private String loadTargetPersonsCsvLayerId() {
        PersonsCsvManager l = panel.getPersonsCsvManager();
        return l != null ? l.getLayerId() : null;
    }

    public void recordTripsLayerAdded(TripsLayerManager layer) {
        addToUndoStack(new TripsLayerAddedAction(layer, panel.indexOfTripsLayer(layer),
                loadTargetTripsLayerId()), layerLabel("Add", "trips", layer.getName()));
    }

    public void recordTripsLayerRemoved(TripsLayerManager layer) {
        addToUndoStack(new TripsLayerRemovedAction(layer, panel.indexOfTripsLayer(layer),
                loadTargetTripsLayerId()), layerLabel("Remove", "trips", layer.getName()));
    }

    public void recordLegsLayerAdded(LegsLayerManager layer) {
        addToUndoStack(new LegsLayerAddedAction(layer, panel.indexOfLegsLayer(layer),
                loadTargetLegsLayerId()), layerLabel("Add", "legs", layer.getName()));
    }

    public void recordLegsLayerRemoved(LegsLayerManager layer) {
        addToUndoStack(new LegsLayerRemovedAction(layer, panel.indexOfLegsLayer(layer),
                loadTargetLegsLayerId()), layerLabel("Remove", "legs", layer.getName()));
    }

    private String loadTargetTripsLayerId() {
        TripsLayerManager l = panel.getTripsLayerManager();
        return l != null ? l.getLayerId() : null;
    }

    private String loadTargetLegsLayerId() {
        LegsLayerManager l = panel.getLegsLayerManager();
        return l != null ? l.getLayerId() : null;
    }

    public void recordEventsLayerAdded(EventsProcessing layer) {
        addToUndoStack(new EventsLayerAddedAction(layer, panel.indexOfEventsLayer(layer),
                editEventsLayerId()), layerLabel("Add", "run", layer.getName()));
    }

    public void recordEventsLayerRemoved(EventsProcessing layer) {
        addToUndoStack(new EventsLayerRemovedAction(layer, panel.indexOfEventsLayer(layer),
                editEventsLayerId()), layerLabel("Remove", "run", layer.getName()));
    }

    private String editEventsLayerId() {
        EventsProcessing l = panel.getEditEventsLayer();
        return l != null ? l.getLayerId() : null;
    }

    private String defaultXyTimeLayerId() {
        XyTimeManager l = panel.getDefaultXyTimeLayer();
        return l != null ? l.getLayerId() : null;
    }

    private String editDrtStopsLayerId() {
        DrtStopsManager l = panel.getEditDrtStopsLayer();
        return l != null ? l.getLayerId() : null;
    }

    public void recordFacilitiesLayerAdded(FacilitiesManager layer) {
        addToUndoStack(new FacilitiesLayerAddedAction(layer, panel.indexOfFacilitiesLayer(layer),
                editFacilitiesLayerId()), layerLabel("Add", "facilities", layer.getName()));
    }

    public void recordFacilitiesLayerRemoved(FacilitiesManager layer) {
        addToUndoStack(new FacilitiesLayerRemovedAction(layer, panel.indexOfFacilitiesLayer(layer),
                editFacilitiesLayerId()), layerLabel("Remove", "facilities", layer.getName()));
    }

    private String editCountsLayerId() {
        CountsManager l = panel.getEditCountsLayer();
        return l != null ? l.getLayerId() : null;
    }

    private String editFacilitiesLayerId() {
        FacilitiesManager l = panel.getEditFacilitiesLayer();
        return l != null ? l.getLayerId() : null;
    }

    public void recordCountAddition(Id<Link> linkId) {
        addToUndoStack(new CountCreatedAction(linkId), "Add count station on link " + linkId);
    }

    /** Records the station now on {@code linkId} together with the owner's layer id. */
    public void recordCountAddition(Id<Link> linkId, CountsManager owner) {
        // This overload quietly skips when there is no owner, no counts or no station on the link,
        // unlike the single-argument overload which always records.
        if (linkId == null || owner == null || owner.getCounts() == null) return;
        CountStation cs = owner.getCounts().getCounts().get(linkId);
        if (cs == null) return; // no station on that link
        addToUndoStack(new CountCreatedAction(cs, owner.getLayerId()), "Add count station on link " + linkId);
    }

    public void recordCountMove(CountStation oldStation, Id<Link> newLinkId) {
        addToUndoStack(new CountMoveAction(oldStation, newLinkId), "Move count station to link " + newLinkId);
    }

    public void recordNetworkMerge(Node deletedNode, List<Link> deletedLinks, List<Link> createdLinks,
                                   MStudioCoord originalCoord,
                                   Map<PtStopFacility, MStudioCoord> oldStopCoords,
                                   Map<PtStopFacility, Id<Link>> oldStopLinks,
                                   Map<PtStopFacility, MStudioCoord> newStopCoords,
                                   Map<PtStopFacility, Id<Link>> newStopLinks) {
        addToUndoStack(new NetworkMergeAction(deletedNode, deletedLinks, createdLinks, originalCoord,
                oldStopCoords, oldStopLinks, newStopCoords, newStopLinks),
                "Merge node " + (deletedNode != null ? deletedNode.getId() : ""));
    }

    public void recordPersonAddition(Id<Person> personId) {
        if (personId == null) return;
        addToUndoStack(new PersonCreatedAction(personId), "Add person " + personId);
    }

    public void recordPersonAddition(Id<Person> personId, PopulationManager owner) {
        if (personId == null || owner == null) return;
        addToUndoStack(new PersonCreatedAction(personId, owner.getLayerId()), "Add person " + personId);
    }

    /** Drops the most recent step if it records the creation of {@code annotation}. */
    public void discardAnnotationCreation(AnnotationManager.Annotation annotation) {
        // Only the top step is checked; an older creation step for the same annotation is left in
        // place.
        if (undoStack.isEmpty()) return;
        UndoableAction lastAction = undoStack.peek().action;
        if (lastAction instanceof AnnotationCreatedAction
                && ((AnnotationCreatedAction) lastAction).annotation == annotation) {
            undoStack.pop();
            // The buttons are refreshed because the stack changed outside addToUndoStack.
            updateButtons();
        }
    }

    public void recordPersonsAddition(Collection<Id<Person>> personIds) {
        if (personIds == null || personIds.isEmpty()) return;
        addToUndoStack(new PersonsBatchCreatedAction(personIds),
                "Add " + count(personIds.size(), "person", "persons"));
    }

    public void recordAnnotationAddition(AnnotationManager.Annotation annotation) {
        if (annotation == null) return;
        addToUndoStack(new AnnotationCreatedAction(annotation));
    }

    public void recordDeletion(Collection<Node> nodes, Collection<Link> links, Collection<Facility> facilities,
                               Collection<PtStopFacility> stops, Collection<PtStopFacility> drtStops,
                               Collection<PtLine> lines, Collection<Person> persons,
                               Collection<CountStation> counts,
                               Collection<AnnotationManager.Annotation> annotations,
                               Collection<DrtAreaManager.DrtPolygon> drtAreas) {
        recordWithHouseholdCleanup(new ElementsDeletedAction(nodes, links, facilities, stops, drtStops, lines,
                persons, counts, annotations, drtAreas));
    }

    /** Like the overload above, additionally saving the link ids of
     *  {@code facilitiesToClearLinkId} as they are now. */
    public void recordDeletion(Collection<Node> nodes, Collection<Link> links, Collection<Facility> facilities,
                               Collection<PtStopFacility> stops, Collection<PtStopFacility> drtStops,
                               Collection<PtLine> lines, Collection<Person> persons,
                               Collection<CountStation> counts,
                               Collection<AnnotationManager.Annotation> annotations,
                               Collection<DrtAreaManager.DrtPolygon> drtAreas,
                               Collection<Facility> facilitiesToClearLinkId) {
        // A LinkedHashMap keeps the given facility order, and the link ids must be captured here,
        // before the deletion clears them.
        Map<Facility, Id<Link>> clearedFacilityLinks = new LinkedHashMap<>();
        if (facilitiesToClearLinkId != null) {
            for (Facility f : facilitiesToClearLinkId) {
                clearedFacilityLinks.put(f, f.getLinkId());
            }
        }
        recordWithHouseholdCleanup(new ElementsDeletedAction(nodes, links, facilities, stops, drtStops, lines,
                persons, counts, annotations, drtAreas, clearedFacilityLinks));
    }

    /** When persons are deleted, they are also detached from their households
     *  within one compound undo step. */
    private void recordWithHouseholdCleanup(ElementsDeletedAction deletion) {
        // Without deleted persons no household detachment is needed, so one plain step is
        // recorded.
        if (deletion.persons.isEmpty()) {
            addToUndoStack(deletion, deletionLabel(deletion));
            return;
        }
        beginCompoundEdit(deletionLabel(deletion));
        // The deletion is added before the household detachment, both inside one compound step, so
        // a single undo reverses both.
        try {
            addToUndoStack(deletion);
            detachFromHouseholds(deletion.persons, deletion.personLayerIds);
        } finally {
            endCompoundEdit();
        }
    }
}
