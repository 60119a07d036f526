package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StyleSnapshot;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class UndoRedoManager {

    private final QuavaRioGuiApp app;
    private final QuavaRioPanel panel;

    // Undo/Redo Actions

    private interface UndoableAction {
        void restore() throws Exception;
    }

    // Restores the whole style state captured in the snapshot
    private class StyleSnapshotAction implements UndoableAction {
        final StyleSnapshot snapshot;
        StyleSnapshotAction(StyleSnapshot snapshot) { this.snapshot = snapshot; }

        @Override
        public void restore() throws Exception {
            snapshot.restore(app.getStyleObjectMapper());
        }
    }

    private class LayerLookAction implements UndoableAction {
        final LayerLookSlot slot;
        final Object look;
        LayerLookAction(LayerLookSlot slot, Object look) { this.slot = slot; this.look = look; }
        @Override public void restore() throws Exception { slot.restore(look); }
    }

    private class LayerRenameAction implements UndoableAction {
        final String name;
        final String other;
        final Consumer<String> apply;
        LayerRenameAction(String name, String other, Consumer<String> apply) {
            this.name = name;
            this.other = other;
            this.apply = apply;
        }

        @Override
        public void restore() {
            apply.accept(name);
        }
    }

    /**
     * Compound action for combining multiple UndoableActions into a single rollback operation.
     */
    private class CompoundAction implements UndoableAction {
        final List<UndoableAction> actions;
        CompoundAction(List<UndoableAction> actions) { this.actions = actions; }
        @Override 
        public void restore() throws Exception {
            // Iterate forward because the list is already in the correct order
            for (UndoableAction action : actions) action.restore();
        }
    }

    /**
     * Saved state of one element, used by batch edits.
     */
    private interface Memento {
        void restore();
        /**
         * Returns a memento of the element's present state. This lets a batch edit build its own
         * counterpart at undo time.
         */
        Memento createNewFromCurrent(); // Required to perform mirrored undo/redo actions
    }

    private class DrtAreaAdjustAction implements UndoableAction {
        final DrtAreaManager.DrtPolygon drtPolygon;
        final List<DrtAreaManager.Vertex> savedVertices;
        final DrtAreaLayerRef layerRef;

        DrtAreaAdjustAction(DrtAreaManager.DrtPolygon polygon) {
            this.drtPolygon = polygon;
            this.layerRef = new DrtAreaLayerRef(polygon);
            // Vertices are copied with fresh coordinates, so later edits to the live polygon
            // cannot change the saved shape.
            this.savedVertices = polygon.getVertices().stream()
                    .map(v -> new DrtAreaManager.Vertex(new MStudioCoord(v.coord.getX(), v.coord.getY())))
                    .collect(Collectors.toList());
        }

        @Override
        public void restore() {
            // The live vertex list is refilled in place rather than replaced, so holders of that
            // list see the restored vertices.
            drtPolygon.getVertices().clear();
            drtPolygon.getVertices().addAll(savedVertices);
            DrtAreaManager owner = layerRef.get();
            // The JTS geometry is rebuilt only when the owning layer still exists. Otherwise only
            // the vertex list is restored.
            if (owner != null) {
                drtPolygon.updateJtsPolygon(owner.getGeometryFactory());
            }
        }
    }

    private class LinkModesRestoreAction implements UndoableAction {
        final Map<Id<Link>, Set<String>> savedModes;
        // Resolves the network layer by its id when restoring.
        final NetworkLayerRef target;

        LinkModesRestoreAction(Map<Id<Link>, Set<String>> modes, String networkLayerId) {
            this.savedModes = modes;
            this.target = new NetworkLayerRef(networkLayerId);
        }

        @Override
        public void restore() {
            Network net = target.get();
            // If the network layer is gone this does nothing; links missing from it are skipped.
            if (net == null) return;
            for (Map.Entry<Id<Link>, Set<String>> entry : savedModes.entrySet()) {
                Link l = net.getLinks().get(entry.getKey());
                if (l != null) {
                    l.setAllowedModes(entry.getValue());
                }
            }
        }
    }

    private class PolygonsCreatedAction implements UndoableAction {
        final List<PolygonEntry> entries;
        PolygonsCreatedAction(List<PolygonEntry> entries) { this.entries = new ArrayList<>(entries); }

        @Override
        public void restore() {
            // Undoing creation removes the very feature objects that were added, so the same
            // entries can re-add them on redo.
            if (panel.getPolygonManager() == null) return;
            List<PolygonLayerManager.PolygonFeature> features = 
                    new ArrayList<>();
            for (PolygonEntry e : entries) features.add(e.feature);
            panel.getPolygonManager().removeFeatures(features);
        }
    }

    private class PolygonsRestoredAction implements UndoableAction {
        final List<PolygonEntry> entries;
        PolygonsRestoredAction(List<PolygonEntry> entries) { this.entries = new ArrayList<>(entries); }

        @Override
        public void restore() {
            if (panel.getPolygonManager() == null) return;
            for (PolygonEntry e : entries) {
                // Each feature goes back into its recorded layer at its recorded index, in list
                // order.
                panel.getPolygonManager().addFeature(e.layer, e.feature, e.index);
            }
        }
    }

    private class DrtAreaRestoredAction implements UndoableAction {
        final DrtAreaManager.DrtPolygon drtArea;
        final DrtAreaLayerRef layerRef;
        DrtAreaRestoredAction(DrtAreaManager.DrtPolygon area, DrtAreaLayerRef ref) {
            this.drtArea = area;
            this.layerRef = ref;
        }

        @Override
        public void restore() {
            DrtAreaManager owner = layerRef.get();
            // The holds check keeps a repeated restore from adding the polygon twice.
            if (owner != null && !owner.holds(drtArea)) {
                owner.getPolygons().add(drtArea);
            }
        }
    }

    /**
     * Builds the action that reverts what restoring the given action does, capturing the current state where needed.
     */
    private UndoableAction createInverseAction(UndoableAction source) throws Exception {
        if (source instanceof CompoundAction compound) {
            List<UndoableAction> inv = new ArrayList<>();
            // Children are inverted last to first. If the compound restores A then B, the inverse
            // must undo B before A, or a later child could see state an earlier child has not yet
            // reverted.
            for (int i = compound.actions.size() - 1; i >= 0; i--) {
                // Invert each child recursively, in reverse order
                inv.add(createInverseAction(compound.actions.get(i)));
            }
            // The new list is already in reverse order, so CompoundAction.restore can keep
            // iterating forward for both directions.
            return new CompoundAction(inv);
        }
        if (source instanceof LayerLookAction action) {
            // The slot's current look is captured now, so the inverse returns to whatever is
            // showing before the source look is applied.
            return new LayerLookAction(action.slot, action.slot.capture());
        }
        if (source instanceof LayerRenameAction action) {
            // Swapping the two names turns a rename back into the forward rename; the same
            // consumer applies both.
            return new LayerRenameAction(action.other, action.name, action.apply);
        }
        if (source instanceof StyleSnapshotAction action) {
            // The snapshot is re-taken against the current style state, so the inverse holds the
            // styles present before the source snapshot is applied.
            return new StyleSnapshotAction(action.snapshot.recapture(app.getStyleObjectMapper()));
        }
        if (source instanceof NodesMoveAction) {
            // Only the node ids are reused; the new action saves the nodes' current coordinates
            // itself.
            return new NodesMoveAction(((NodesMoveAction)source).savedCoords.keySet());
        }
        if (source instanceof FacilityMoveAction) {
            return new FacilityMoveAction(((FacilityMoveAction)source).facility);
        }
        if (source instanceof DrtAreaAdjustAction) {
            // Re-reads the polygon's current vertices, so the inverse restores the shape present
            // before the source's saved vertices are put back.
            return new DrtAreaAdjustAction(((DrtAreaAdjustAction)source).drtPolygon);
        }
        if (source instanceof DrtAreaCreatedAction action) {
            // Created and restored DRT areas pair up: undoing a creation removes the area, and its
            // inverse puts the same polygon object back through the same layer reference.
            return new DrtAreaRestoredAction(action.drtArea, action.layerRef);
        }
        if (source instanceof DrtAreaRestoredAction action) {
            return new DrtAreaCreatedAction(action.drtArea, action.layerRef);
        }
        if (source instanceof DrtAreasCreatedAction action) {
            return new DrtAreasRestoredAction(action.drtAreas, action.layerRef);
        }
        if (source instanceof DrtAreasRestoredAction action) {
            return new DrtAreasCreatedAction(action.drtAreas, action.layerRef);
        }
        if (source instanceof DrtAreaLayerAddedAction action) {
            // The layer and its position are carried over unchanged, and the edit-layer ids swap
            // roles. The id that was active before the add becomes the one to return to after
            // removal, and the reverse.
            return new DrtAreaLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        if (source instanceof DrtAreaLayerRemovedAction action) {
            return new DrtAreaLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        if (source instanceof PolygonsCreatedAction action) {
            return new PolygonsRestoredAction(action.entries);
        }
        if (source instanceof PolygonsRestoredAction action) {
            return new PolygonsCreatedAction(action.entries);
        }
        if (source instanceof PolygonGeometryAction action) {
            return new PolygonGeometryAction(action.feature);
        }
        // The inverse holds the CRS state present when this runs, not the state saved in the
        // source.
        if (source instanceof CrsChangeAction) {
            return new CrsChangeAction(panel.getCrsService().snapshot());
        }
        if (source instanceof DrtVehiclesStateAction action) {
            return new DrtVehiclesStateAction(action.vm);
        }
        if (source instanceof BatchEditAction action) {
            List<Memento> redoMementos = new ArrayList<>();
            for (Memento m : action.mementos) {
                // Every memento snapshots its element's current state, so a batch undo can be
                // redone and a redo undone any number of times.
                redoMementos.add(m.createNewFromCurrent());
            }
            return new BatchEditAction(redoMementos);
        }
        if (source instanceof CutOperationAction cut) {
            // The same cut data is reused and only the direction flips, so one action type serves
            // both undo and redo.
            return new CutOperationAction(cut.links, cut.clonedNodes, cut.undoFrom, cut.undoTo, cut.redoFrom, cut.redoTo, !cut.isUndoDirection, cut.target.id());
        }
        if (source instanceof TransitRouteEditAction action) {
            TransitManager editOwner = action.target.get();
            // The route is looked up again by line and route id because the route object may have
            // been replaced since the action was recorded.
            PtLine line = editOwner != null ? editOwner.getTransitSchedule().getPtLines().get(action.lineId) : null;
            PtRoute currentRoute = line != null ? line.getRoutes().get(action.routeId) : null;
            if (currentRoute == null) {
                // Without the route there is nothing precise to save, so the whole state is
                // snapshotted instead.
                System.err.println("[Undo/Redo] WARN: TransitRouteEditAction inverse — route " + action.routeId + " on line " + action.lineId + " not found; falling back to FullSnapshotAction.");
                return new FullSnapshotAction();
            }
            return new TransitRouteEditAction(currentRoute, editOwner);
        }
        if (source instanceof TransitRouteCreatedAction action) {
            TransitManager owner = action.target.get();
            PtLine line = owner != null ? owner.getTransitSchedule().getPtLines().get(action.lineId) : null;
            // The route is read before it is deleted so the deleted action can put it back. If the
            // layer or line is gone this is null, and the created action built from it later
            // passes a null route id.
            PtRoute routeToSave = line != null ? line.getRoutes().get(action.routeId) : null;
            return new TransitRouteDeletedAction(action.lineId, routeToSave, action.target.id());
        }
        if (source instanceof TransitRouteDeletedAction action) {
            return new TransitRouteCreatedAction(action.lineId,
                action.route != null ? action.route.getId() : null, action.associatedVehicles, action.associatedVehicleTypes, action.target.id());
        }
        if (source instanceof FacilityCreatedAction fa) {
            return new FacilityRestoredAction(fa.facility, fa.target.id());
        }
        if (source instanceof FacilityRestoredAction fr) {
            return new FacilityCreatedAction(fr.facility, fr.target.id());
        }
        if (source instanceof TransitStopCreatedAction sc) {
            return new TransitStopRestoredAction(sc.stop, sc.target.id());
        }
        if (source instanceof TransitStopRestoredAction sr) {
            return new TransitStopCreatedAction(sr.stop, sr.target.id());
        }
        if (source instanceof DrtStopCreatedAction da) {
            return new DrtStopRestoredAction(da.stop, da.layerRef.id());
        }
        if (source instanceof DrtStopRestoredAction dr) {
            return new DrtStopCreatedAction(dr.stop, dr.layerRef.id());
        }
        if (source instanceof CountsLayerAddedAction action) {
            return new CountsLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        if (source instanceof CountsLayerRemovedAction action) {
            return new CountsLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        if (source instanceof DrtStopsLayerAddedAction action) {
            return new DrtStopsLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        if (source instanceof DrtStopsLayerRemovedAction action) {
            return new DrtStopsLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        if (source instanceof VehiclesLayerAddedAction action) {
            return new VehiclesLayerRemovedAction(action.layer, action.index, action.previousLoadTargetId);
        }
        if (source instanceof VehiclesLayerRemovedAction action) {
            return new VehiclesLayerAddedAction(action.layer, action.index, action.loadTargetIdAfterwards);
        }
        if (source instanceof PersonsCsvLayerAddedAction action) {
            return new PersonsCsvLayerRemovedAction(action.layer, action.index, action.previousLoadTargetId);
        }
        if (source instanceof PersonsCsvLayerRemovedAction action) {
            return new PersonsCsvLayerAddedAction(action.layer, action.index, action.loadTargetIdAfterwards);
        }
        if (source instanceof TripsLayerAddedAction action) {
            return new TripsLayerRemovedAction(action.layer, action.index, action.previousLoadTargetId);
        }
        if (source instanceof TripsLayerRemovedAction action) {
            return new TripsLayerAddedAction(action.layer, action.index, action.loadTargetIdAfterwards);
        }
        if (source instanceof LegsLayerAddedAction action) {
            return new LegsLayerRemovedAction(action.layer, action.index, action.previousLoadTargetId);
        }
        if (source instanceof LegsLayerRemovedAction action) {
            return new LegsLayerAddedAction(action.layer, action.index, action.loadTargetIdAfterwards);
        }
        if (source instanceof EventsLayerAddedAction action) {
            return new EventsLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        if (source instanceof EventsLayerRemovedAction action) {
            return new EventsLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        if (source instanceof XyTimeLayerAddedAction action) {
            return new XyTimeLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        if (source instanceof XyTimeLayerRemovedAction action) {
            return new XyTimeLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        if (source instanceof PopulationLayerAddedAction action) {
            return new PopulationLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        if (source instanceof PopulationLayerRemovedAction action) {
            return new PopulationLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        if (source instanceof NetworkLayerAddedAction action) {
            return new NetworkLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        if (source instanceof NetworkLayerRemovedAction action) {
            return new NetworkLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        if (source instanceof TransitLayerAddedAction action) {
            return new TransitLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        if (source instanceof TransitLayerRemovedAction action) {
            return new TransitLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        if (source instanceof FacilitiesLayerAddedAction action) {
            return new FacilitiesLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        if (source instanceof FacilitiesLayerRemovedAction action) {
            return new FacilitiesLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        if (source instanceof CountCreatedAction ca) {
            return new CountRestoredAction(ca.count, ca.layerRef.id());
        }
        if (source instanceof CountRestoredAction ra) {
            return new CountCreatedAction(ra.count, ra.layerRef.id());
        }
        if (source instanceof NetworkMergeAction action) {
            // Merge and merge-redo carry the same captured data in both directions; only the
            // action class decides which way it is applied.
            return new NetworkMergeRedoAction(action.deletedNode, action.deletedLinks, action.createdLinks, action.restoreCoord, action.oldStopCoords, action.oldStopLinks, action.newStopCoords, action.newStopLinks, action.target.id());
        }
        if (source instanceof NetworkMergeRedoAction action) {
            return new NetworkMergeAction(action.deletedNode, action.deletedLinks, action.createdLinks, action.restoreCoord, action.oldStopCoords, action.oldStopLinks, action.newStopCoords, action.newStopLinks, action.target.id());
        }
        if (source instanceof CountMoveAction action) {
            CountsManager layer = action.layerRef.get();
            CountStation current =
                    layer != null ? layer.getCounts().getCounts().get(action.newLinkId) : null;
            if (current != null) return new CountMoveAction(current, action.oldLinkId, action.layerRef.id());
            System.err.println("[Undo/Redo] WARN: CountMoveAction inverse — no count at link " + action.newLinkId + "; falling back to FullSnapshotAction.");
            return new FullSnapshotAction();
        }
        if (source instanceof AnnotationMoveAction) {
            // Annotations are looked up by id so the inverse saves the annotation's current
            // position.
            AnnotationManager.Annotation anno = panel.getAnnotationManager().findAnnotationById(((AnnotationMoveAction)source).annotationId);
            if (anno != null) {
                return new AnnotationMoveAction(anno);
            }
            System.err.println("[Undo/Redo] WARN: AnnotationMoveAction inverse — annotation id " + ((AnnotationMoveAction)source).annotationId + " not found; falling back to FullSnapshotAction.");
            return new FullSnapshotAction();
        }
        if (source instanceof AnnotationCreatedAction) {
            return new AnnotationRestoredAction(((AnnotationCreatedAction)source).annotation);
        }
        if (source instanceof AnnotationRestoredAction) {
            return new AnnotationCreatedAction(((AnnotationRestoredAction)source).annotation);
        }
        if (source instanceof ElementCreatedAction action) {
            // Only elements still present in the network are saved; ids whose node or link has
            // already been removed are silently dropped.
            java.util.List<Node> nodesToSave = new java.util.ArrayList<>();
            java.util.List<Link> linksToSave = new java.util.ArrayList<>();
            Network net = action.target.get();
            if (net != null) {
                if (action.createdNodeIds != null) for (Id<Node> id : action.createdNodeIds) if (net.getNodes().containsKey(id)) nodesToSave.add(net.getNodes().get(id));
                if (action.createdLinkIds != null) for (Id<Link> id : action.createdLinkIds) if (net.getLinks().containsKey(id)) linksToSave.add(net.getLinks().get(id));
            }
            return new ElementRestoredAction(nodesToSave, linksToSave, action.target.id());
        }
        if (source instanceof ElementRestoredAction action) {
            java.util.List<Id<Node>> nIds = new java.util.ArrayList<>();
            java.util.List<Id<Link>> lIds = new java.util.ArrayList<>();
            // Only ids are kept for the created action; the restored objects themselves are not
            // referenced.
            action.nodes.forEach(n -> nIds.add(n.getId()));
            action.links.forEach(l -> lIds.add(l.getId()));
            return new ElementCreatedAction(nIds, lIds, action.target.id());
        }
        if (source instanceof PersonCreatedAction pca) {
            Id<Person> personId = pca.personId;
            PopulationManager owner = pca.target.get();
            // The person is read from the population before the creation is undone, so it can be
            // restored later.
            Person personToSave = owner != null ? owner.getPopulation().getPersons().get(personId) : null;
            if (personToSave != null) {
                return new PersonRestoredAction(Collections.singletonList(personToSave));
            }
            System.err.println("[Undo/Redo] WARN: PersonCreatedAction inverse — person " + personId + " not found; falling back to FullSnapshotAction.");
            return new FullSnapshotAction();
        }
        if (source instanceof PersonsBatchCreatedAction pbca) {
            java.util.List<Person> personsToSave = new java.util.ArrayList<>();
            PopulationManager owner = pbca.target.get();
            if (owner != null) {
                for (Id<Person> id : pbca.personIds) {
                    Person p = owner.getPopulation().getPersons().get(id);
                    if (p != null) personsToSave.add(p);
                }
            }
            // Missing persons are skipped, so the restored action may hold fewer persons than ids
            // were created, and may be empty.
            return new PersonRestoredAction(personsToSave);
        }
        if (source instanceof PersonRestoredAction pra) {
            // The whole batch is pinned to the layer of its first person, so a mixed-layer batch
            // loses the other layers. With no persons the layer id is null.
            String layerId = pra.persons.isEmpty() ? null : pra.personLayerIds.get(pra.persons.get(0));
            return new PersonsBatchCreatedAction(
                    pra.persons.stream().map(Person::getId).collect(java.util.stream.Collectors.toList()),
                    layerId);
        }
        if (source instanceof FacilitiesBatchCreatedAction fbca) {
            java.util.List<Facility> facsToSave = new java.util.ArrayList<>();
            FacilitiesManager facilitiesOwner = fbca.target.get();
            if (facilitiesOwner != null) {
                for (Id<Facility> id : fbca.facilityIds) {
                    Facility f = facilitiesOwner.getFacilities().getFacilities().get(id);
                    if (f != null) facsToSave.add(f);
                }
            }
            return new FacilitiesBatchRestoredAction(facsToSave, fbca.target.id());
        }
        if (source instanceof FacilitiesBatchRestoredAction fbra) {
            return new FacilitiesBatchCreatedAction(
                    fbra.facilities.stream().map(Facility::getId).collect(java.util.stream.Collectors.toList()),
                    fbra.target.id());
        }
        if (source instanceof PersonsAndFacilitiesCreatedAction pafca) {
            java.util.List<Person> personsToSave = new java.util.ArrayList<>();
            if (pafca.personIds != null) {
                for (Id<Person> id : pafca.personIds) {
                    String pinnedLayer = pafca.personLayerIds.get(id);
                    // A person pinned to a layer id is looked up in that layer. Persons without a
                    // pin fall back to the action's population target. Persons whose layer cannot
                    // be resolved are skipped.
                    PopulationManager owner = pinnedLayer != null ? populationLayerFromId(pinnedLayer) : pafca.populationTarget.get();
                    if (owner == null) continue;
                    Person p = owner.getPopulation().getPersons().get(id);
                    if (p != null) personsToSave.add(p);
                }
            }
            java.util.List<Facility> facsToSave = new java.util.ArrayList<>();
            FacilitiesManager facilitiesOwner = pafca.target.get();
            if (pafca.facilityIds != null && facilitiesOwner != null) {
                for (Id<Facility> id : pafca.facilityIds) {
                    Facility f = facilitiesOwner.getFacilities().getFacilities().get(id);
                    if (f != null) facsToSave.add(f);
                }
            }
            return new PersonsAndFacilitiesRestoredAction(personsToSave, facsToSave, pafca.target.id());
        }
        if (source instanceof PersonsAndFacilitiesRestoredAction pafra) {
            // Re-key the person layer ids by person id for the created action.
            Map<Id<Person>, String> byId = new HashMap<>();
            pafra.personLayerIds.forEach((p, s) -> {
                if (p != null && s != null) byId.put(p.getId(), s);
            });
            return new PersonsAndFacilitiesCreatedAction(
                    pafra.persons.stream().map(Person::getId).collect(java.util.stream.Collectors.toList()),
                    pafra.facilities.stream().map(Facility::getId).collect(java.util.stream.Collectors.toList()),
                    pafra.target.id(), null, byId);
        }
        if (source instanceof ElementsDeletedAction elementsDeleted) {
            // Deleted and restored element actions share their object lists and per-element layer
            // maps. Deletion and restoration touch the same instances, not copies.
            return new ElementsRestoredAction(elementsDeleted.nodes, elementsDeleted.links,
                    elementsDeleted.facilities, elementsDeleted.stops, elementsDeleted.drtStops, elementsDeleted.lines,
                    elementsDeleted.persons, elementsDeleted.counts, elementsDeleted.annotations, elementsDeleted.drtAreas,
                    elementsDeleted.clearedFacilityLinks,
                    elementsDeleted.countsLayerIds, elementsDeleted.facilitiesLayerIds, elementsDeleted.nodeLayerIds,
                    elementsDeleted.linkLayerIds, elementsDeleted.stopLayerIds, elementsDeleted.lineLayerIds,
                    elementsDeleted.personLayerIds, elementsDeleted.drtAreasLayerIds, elementsDeleted.drtStopsLayerIds);
        }
        if (source instanceof ElementsRestoredAction elementsRestored) {
            java.util.List<Node> nodes = elementsRestored.nodes;
            java.util.List<Link> links = elementsRestored.links;
            java.util.List<Facility> facilities = elementsRestored.facilities;
            java.util.List<PtStopFacility> stops = elementsRestored.stops;
            java.util.List<PtLine> lines = elementsRestored.lines;
            java.util.List<Person> persons = elementsRestored.persons;
            java.util.List<PtStopFacility> drtStops = elementsRestored.drtStops;

            return new ElementsDeletedAction(nodes, links, facilities, stops, drtStops, lines, persons,
                    elementsRestored.countStations, elementsRestored.annotations, elementsRestored.drtAreas,
                    elementsRestored.clearedFacilityLinks,
                    elementsRestored.countsLayerIds, elementsRestored.facilitiesLayerIds, elementsRestored.nodeLayerIds,
                    elementsRestored.linkLayerIds, elementsRestored.stopLayerIds, elementsRestored.lineLayerIds,
                    elementsRestored.personLayerIds, elementsRestored.drtAreasLayerIds);
        }
        if (source instanceof ActivityMoveAction) return new ActivityMoveAction(((ActivityMoveAction)source).actId);
        if (source instanceof TransitLinesCreatedAction tlca) {
            java.util.List<PtLine> savedLines = new java.util.ArrayList<>();
            TransitManager linesOwner = tlca.target.get();
            if (linesOwner != null) {
                for (Id<PtLine> id : tlca.lineIds) {
                    PtLine current = linesOwner.getTransitSchedule().getPtLines().get(id);
                    // Lines are cloned so later edits to the live schedule do not alter the saved
                    // state. Line ids not present now are simply absent from the saved list.
                    if (current != null) savedLines.add(clonePtLine(current));
                }
            }
            return new LinesStateAction(savedLines, tlca.target.id(), tlca.lineIds);
        }
        if (source instanceof LinesStateAction action) {
            TransitManager statesOwner = action.target.get();
            List<PtLine> currentLines = new ArrayList<>();
            // The current state of every governed line is cloned. Ids with no current line
            // contribute nothing, so restoring the inverse reflects that those lines do not exist.
            for (Id<PtLine> id : action.governedIds) {
                PtLine current = statesOwner != null ? statesOwner.getTransitSchedule().getPtLines().get(id) : null;
                if (current != null) currentLines.add(clonePtLine(current));
            }
            // governedIds is unchanged — the inverse governs exactly the same set.
            return new LinesStateAction(currentLines, action.target.id(), action.governedIds);
        }
        if (source instanceof LineRenameAction action) {
            // Swapping old and new id reverses the rename.
            return new LineRenameAction(action.newId, action.oldId, action.target.id());
        }
        if (source instanceof RouteRenameAction action) {
            return new RouteRenameAction(action.lineId, action.newId, action.oldId, action.target.id());
        }
        if (source instanceof TransferTimesEditAction action) {
            // Transfer times from this stop are copied into a fresh map so later edits to the
            // schedule do not change the saved values.
            PtSchedule schedule = action.target.get().getTransitSchedule();
            Map<Id<PtStopFacility>, Double> currentFrom = new HashMap<>();
            if (schedule.getMinimumTransferTimes().containsKey(action.stopId)) {
                currentFrom.putAll(schedule.getMinimumTransferTimes().get(action.stopId));
            }
            Map<Id<PtStopFacility>, Double> currentTo = new HashMap<>();
            // Incoming times are collected by scanning every origin stop for an entry pointing at
            // this stop. For example, 20 origins means 20 row lookups.
            for (Map.Entry<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> entry : schedule.getMinimumTransferTimes().entrySet()) {
                if (entry.getValue().containsKey(action.stopId)) {
                    currentTo.put(entry.getKey(), entry.getValue().get(action.stopId));
                }
            }
            return new TransferTimesEditAction(action.stopId, currentFrom, currentTo, action.target.id());
        }
        if (source instanceof AllTransferTimesEditAction action) {
            Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> currentTimes = new HashMap<>();
            TransitManager timesOwner = action.target.get();
            if (timesOwner != null) {
                PtSchedule schedule = timesOwner.getTransitSchedule();
                for (Map.Entry<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> entry : schedule.getMinimumTransferTimes().entrySet()) {
                    // Each inner map is copied, giving a two-level copy. A shallow copy would
                    // share the rows the schedule later mutates.
                    currentTimes.put(entry.getKey(), new HashMap<>(entry.getValue()));
                }
            }
            return new AllTransferTimesEditAction(currentTimes, action.target.id());
        }
        if (source instanceof LinkModesRestoreAction action) {
            // Only the links named in the source are captured, and each mode set is copied so
            // later mode edits do not leak into the saved state.
            Map<Id<Link>, Set<String>> currentModes = new HashMap<>();
            Network net = action.target.get();
            if (net != null) {
                for (Id<Link> id : action.savedModes.keySet()) {
                    Link l = net.getLinks().get(id);
                    // Links that no longer exist are left out and are skipped again on restore.
                    if (l != null) currentModes.put(id, new HashSet<>(l.getAllowedModes()));
                }
            }
            return new LinkModesRestoreAction(currentModes, action.target.id());
        }
        if (source instanceof MissingVehiclesCreatedAction action) {
            return new MissingVehiclesRestoredAction(action.createdVehicles, action.createdTypes, action.target.id());
        }
        if (source instanceof MissingVehiclesRestoredAction action) {
            return new MissingVehiclesCreatedAction(action.createdVehicles, action.createdTypes, action.target.id());
        }
        if (source instanceof ChangeEventsChangedAction action) {
            return action.inverse();
        }
        if (source instanceof SignalsSnapshotAction action) {
            // Counterpart: copy the signals as they are *now* (already mutated by source.restore()), so the
            // next undo restores forward changes symmetrically.
            return new SignalsSnapshotAction(action.layer, action.layer.getSignals().copy());
        }
        if (source instanceof ChangeEventsAddedAction action) {
            return new ChangeEventsRemovedAction(action.set,
                    positionsOf(action.set.getEvents().getEvents(), action.added), app::refreshChangeEventsAndHouseholdsTables);
        }
        if (source instanceof ChangeEventsRemovedAction action) {
            // The removed entries are added back from the position map's values, in the map's
            // iteration order.
            return new ChangeEventsAddedAction(action.set, new ArrayList<>(action.removedAt.values()));
        }
        if (source instanceof HouseholdsChangedAction action) {
            return action.inverse();
        }
        if (source instanceof HouseholdsAddedAction action) {
            return new HouseholdsRemovedAction(action.layer,
                    positionsOf(action.layer.getHouseholds().inOrder(), action.added), app::refreshChangeEventsAndHouseholdsTables);
        }
        if (source instanceof HouseholdsRemovedAction action) {
            return new HouseholdsAddedAction(action.layer, new ArrayList<>(action.removedAt.values()));
        }
        if (source instanceof VehiclesSnapshotAction vsa) {
            TransitManager owner = vsa.target.get();
            if (owner == null) return new FullSnapshotAction();
            // Vehicles are serialized to bytes through the owner's normal save path, so the
            // inverse does not depend on the live objects staying unchanged.
            byte[] currentData = writeToBytes(file -> owner.saveVehicles(file));
            return new VehiclesSnapshotAction(currentData, vsa.target.id());
        }
        if (source instanceof TransitLayerSnapshotAction tlsa) {
            TransitManager owner = tlsa.target.get();
            if (owner == null) return new FullSnapshotAction();
            // A part that is not loaded is stored as null rather than written, so restoring can
            // tell it apart from an empty schedule or vehicle set.
            byte[] currentSchedule = owner.isTransitScheduleLoaded()
                ? writeToBytes(file -> owner.saveTransitSchedule(file)) : null;
            byte[] currentVehicles = owner.getVehicles() != null
                ? writeToBytes(file -> owner.saveVehicles(file)) : null;
            return new TransitLayerSnapshotAction(currentSchedule, currentVehicles, tlsa.target.id());
        }
        if (source instanceof GeneralVehiclesSnapshotAction gvs) {
            byte[] currentData = writeToBytes(file -> gvs.vm.saveVehicles(file));
            return new GeneralVehiclesSnapshotAction(gvs.vm, currentData);
        }
        // A full snapshot's inverse is a fresh full snapshot of the current state.
        if (source instanceof FullSnapshotAction) return new FullSnapshotAction();
        // Last resort for action types without a dedicated branch: a heavy full snapshot, reported loudly.
        System.err.println("[Undo/Redo] WARN: no precise inverse for " + source.getClass().getSimpleName() + " — falling back to FullSnapshotAction (heavy). This action type is unhandled in createInverseAction.");
        // This fallback always succeeds but is costly, and it is logged so that unhandled action
        // types show up.
        return new FullSnapshotAction();
    }
}
