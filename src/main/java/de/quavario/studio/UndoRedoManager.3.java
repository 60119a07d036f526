package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Household;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.crs.LayerCrsService;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StyleSnapshot;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Manages the "Undo" history for the GUI app.
 * It is designed around a modular "UndoableAction" interface
 * that allows any GUI action to be recorded in a consistent and reusable way.
 */
public class UndoRedoManager {
    private final QuavaRioGuiApp app;
    private final QuavaRioPanel panel;
    /** Collects the steps of an open compound edit; null while none is open. */
    private List<Step> compoundBuffer = null;

    /**
     * A generalized interface for a single, reversible operation.
     */
    private interface UndoableAction {
        void restore() throws Exception;
    }

    /**
     * Snapshot of one element's editable state that can be written back to it.
     */
    private interface Memento {
        void restore();
        Memento createNewFromCurrent();
    }

    private class DrtAreaMemento implements Memento {
        DrtAreaManager.DrtPolygon drtPolygon;
        Map<String, Object> attributes;

        DrtAreaMemento(DrtAreaManager.DrtPolygon p) {
            this.drtPolygon = p;
            this.attributes = new HashMap<>(p.getAttributes());
        }

        @Override
        public void restore() {
            // The live map is cleared and refilled, not replaced, so holders of the map reference
            // see the restored values.
            drtPolygon.getAttributes().clear();
            drtPolygon.getAttributes().putAll(attributes);
        }

        @Override public Memento createNewFromCurrent() {
            return new DrtAreaMemento(drtPolygon);
        }
    }

    /**
     * Memento for {@link Node}.
     */
    private class NodeMemento implements Memento {
        Node node;
        MStudioCoord coord;
        Map<String, Object> attrs;
        
        NodeMemento(Node n) { 
            this.node = n;
            this.coord = n.getCoord();
            this.attrs = new HashMap<>(n.getAttributes().getAsMap());
        }
        @Override public void restore() { 
            // The saved coordinate object itself is set back; it is not copied at snapshot time.
            node.setCoord(coord);
            // Keys are copied first, because removing attributes while iterating the live key set
            // could fail.
            List<String> keys = new ArrayList<>(node.getAttributes().getAsMap().keySet());
            for (String k : keys) {
                node.getAttributes().removeAttribute(k);
            }
            for (Map.Entry<String, Object> e : attrs.entrySet()) {
                node.getAttributes().putAttribute(e.getKey(), e.getValue());
            }        
        }
        @Override public Memento createNewFromCurrent() { return new NodeMemento(node); }
    }

    private class CommentMemento implements Memento {
        AnnotationManager.Comment comment;
        
        MStudioCoord position;
        String text;
        Color color;
        
        CommentMemento(AnnotationManager.Comment c) {
            this.comment = c;
            // The position is copied because restore assigns this object back to the comment, and
            // a shared object could be changed in place.
            this.position = new MStudioCoord(c.position.getX(), c.position.getY());
            this.text = c.text;
            this.color = c.color;
        }
        @Override public void restore() {
            comment.position = position;
            comment.text = text;
            comment.color = color;
            
        }
        @Override public Memento createNewFromCurrent() { return new CommentMemento(comment); }
    }

    private class DrawingMemento implements Memento {
        AnnotationManager.Drawing drawing;
        
        List<MStudioCoord> points;
        Color color;
        float strokeWidth;

        DrawingMemento(AnnotationManager.Drawing d) {
            this.drawing = d;
            // The points are copied on both capture and restore so the snapshot never shares a
            // list with the live drawing.
            this.points = new ArrayList<>(d.points);
            this.color = d.color;
            this.strokeWidth = d.strokeWidth;
        }
        @Override public void restore() {
            drawing.points = new ArrayList<>(points);
            drawing.color = color;
            drawing.strokeWidth = strokeWidth;
        }
        @Override public Memento createNewFromCurrent() { return new DrawingMemento(drawing); }
    }

    private class PolygonFeatureMemento implements Memento {
        final PolygonLayerManager.PolygonFeature feature;
        final Map<String, Object> attributes;

        PolygonFeatureMemento(PolygonLayerManager.PolygonFeature f) {
            this.feature = f;
            this.attributes = new HashMap<>(f.getAttributes());
        }

        @Override public void restore() {
            feature.getAttributes().clear();
            feature.getAttributes().putAll(attributes);
            // Attribute keys may have been added or removed since the snapshot;
            // let the owning layer refresh its list of available attributes.
            PolygonLayerManager.PolygonLayer layer = panel.getPolygonManager() == null ? null
                    : panel.getPolygonManager().getLayerOf(feature);
            if (layer != null) {
                layer.refreshAvailableAttributes();
            }
        }

        @Override public Memento createNewFromCurrent() {
            return new PolygonFeatureMemento(feature);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Typed transit targets                                              */
    /* ------------------------------------------------------------------ */

    /**
     * Identifies the transit layer that owns a recorded transit element. Only the layer id is
     * stored; it is resolved via {@link #transitLayerFromId} when the action is restored.
     */
    private final class TransitTarget implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String layerId;

        /** Precise: resolve a concrete owning layer via the panel's layer queries. */
        TransitTarget(de.quavario.simInfra.pt.PtStopFacility stop) {
            TransitManager layer = panel.getTransitLayerForStop(stop);
            // The layer id is null when no layer owns the stop; get() then resolves the null id.
            layerId = layer != null ? layer.getLayerId() : null;
        }

        TransitTarget(de.quavario.simInfra.pt.PtLine line) {
            TransitManager layer = panel.getTransitLayerForLine(line);
            layerId = layer != null ? layer.getLayerId() : null;
        }

        /**
         * Approximation: the panel's current edit layer, for code paths where the owning layer
         * is not otherwise known.
         */
        TransitTarget() {
            TransitManager layer = panel.getEditTransitLayer();
            layerId = layer != null ? layer.getLayerId() : null;
        }

        TransitTarget(String layerId) {
            this.layerId = layerId;
        }

        String id() {
            return layerId;
        }

        TransitManager get() {
            // The layer is resolved at restore time, so a layer removed in the meantime is looked
            // up by id again.
            return transitLayerFromId(layerId);
        }
    }

    private class CrsChangeAction implements UndoableAction {
        final LayerCrsService.Snapshot state;

        CrsChangeAction(LayerCrsService.Snapshot state) {
            this.state = state;
        }

        @Override
        public void restore() throws Exception {
            panel.getCrsService().restore(state);
            // Changing the coordinate reference system moves coordinates, so dependent views are
            // refreshed after the restore.
            panel.afterCoordinatesMoved();
        }
    }

    /** Removes the given persons from every household of their population layer that lists them. */
    private void detachFromHouseholds(Collection<Person> persons, Map<Person, String> personLayerIds) {
        // Groups the ids by population layer, in the order layers are first met, so each layer's
        // households are scanned only once.
        Map<PopulationManager, Set<Id<Person>>> byLayer = new LinkedHashMap<>();
        for (Person p : persons) {
            PopulationManager layer = populationLayerFromId(personLayerIds.get(p));
            // Persons with no resolvable layer, or whose layer has no households, are skipped.
            if (layer != null && layer.hasHouseholds()) {
                byLayer.computeIfAbsent(layer, k -> new HashSet<>()).add(p.getId());
            }
        }
        boolean changed = false;
        for (Map.Entry<PopulationManager, Set<Id<Person>>> e : byLayer.entrySet()) {
            List<Household> touched = new ArrayList<>();
            for (Household h : e.getKey().getHouseholds().inOrder()) {
                for (Id<Person> id : h.getMemberIds()) {
                    if (e.getValue().contains(id)) {
                        touched.add(h);
                        // One matching member is enough to mark the household; break so it is not
                        // added twice.
                        break;
                    }
                }
            }
            if (touched.isEmpty()) {
                continue;
            }
            // The touched households are recorded before any member is removed, so undo can bring
            // the memberships back.
            recordHouseholdsBeforeEdit(e.getKey(), touched);
            for (Household h : touched) {
                // Removes every deleted person from the household, not just the first match.
                h.getMemberIds().removeIf(e.getValue()::contains);
            }
            changed = true;
        }
        // Tables are refreshed only if some household changed, and only when an app is present.
        if (changed && app != null) {
            app.refreshChangeEventsAndHouseholdsTables();
        }
    }

    public void recordNetworkDeletion(Collection<Node> nodes, Collection<Link> links, Collection<PtLine> lines,
            String networkLayerId, TransitManager lineOwner) {
        // Records nothing if all three collections are null or empty. Parentheses are not needed:
        // && binds tighter than ||.
        if (nodes != null && !nodes.isEmpty() || links != null && !links.isEmpty() || lines != null && !lines.isEmpty()) {
            Map<Node, String> nodeLayerIds = new HashMap<>();
            if (nodes != null) {
                for (Node n : nodes) {
                    nodeLayerIds.put(n, networkLayerId);
                }
            }
            Map<Link, String> linkLayerIds = new HashMap<>();
            if (links != null) {
                for (Link l : links) {
                    linkLayerIds.put(l, networkLayerId);
                }
            }
            Map<PtLine, String> lineLayerIds = new HashMap<>();
            // Lines get layer ids only when an owner is given; otherwise the map stays empty.
            if (lines != null && lineOwner != null) {
                for (PtLine l : lines) {
                    lineLayerIds.put(l, lineOwner.getLayerId());
                }
            }
            // Every node and link is tagged with the same network layer id.
            addToUndoStack(new ElementsDeletedAction(nodes, links, null, null, null, lines, null, null, null, null,
                    null, null, null, nodeLayerIds, linkLayerIds, null, lineLayerIds, null),
                    deletionLabel(nodes, links, lines));
            return;
        }
    }

    public void recordPersonsDeletion(Collection<Person> persons, PopulationManager populationOwner) {
        // A null or empty collection records nothing. With no owner the layer-id map stays null.
        if (persons != null && !persons.isEmpty()) {
            Map<Person, String> personLayerIds = null;
            if (populationOwner != null) {
                personLayerIds = new HashMap<>();
                for (Person p : persons) {
                    personLayerIds.put(p, populationOwner.getLayerId());
                }
            }
            // Goes through the household-cleanup path so that household memberships of deleted
            // persons are also undone.
            recordWithHouseholdCleanup(new ElementsDeletedAction(null, null, null, null, null, null, persons, null,
                    null, null, null, null, null, null, null, null, null, personLayerIds));
            return;
        }
    }

    public void recordTransitRouteAddition(Id<PtLine> lineId, Id<PtRoute> routeId) {
        addToUndoStack(new TransitRouteCreatedAction(lineId, routeId),
                "Add transit route " + routeId + " on line " + lineId);
    }

    public void recordTransitRouteAddition(Id<PtLine> lineId, Id<PtRoute> routeId, TransitManager owner) {
        // Without an owner, the panel's current edit layer is used as an approximation.
        addToUndoStack(new TransitRouteCreatedAction(lineId, routeId,
                owner != null ? owner.getLayerId() : new TransitTarget().id()),
                "Add transit route " + routeId + " on line " + lineId);
    }

    public void recordTransitRouteEdit(PtRoute routeToEdit) {
        // The owning layer is looked up now, at record time, while the route still belongs to it.
        addToUndoStack(new TransitRouteEditAction(routeToEdit, panel.getTransitLayerForRoute(routeToEdit)),
                "Edit transit route " + (routeToEdit != null ? routeToEdit.getId() : ""));
    }

    public void recordCutOperation(List<Link> links, List<Node> clonedNodes, Map<Link, Node> undoFrom,
            Map<Link, Node> undoTo, Map<Link, Node> redoFrom, Map<Link, Node> redoTo) {
        addToUndoStack(new CutOperationAction(links, clonedNodes, undoFrom, undoTo, redoFrom, redoTo),
                "Cut " + count(size(links), "link", "links"));
    }

    /** The id of the network layer holding the first link that has one, else the edit layer's id. */
    private String networkLayerIdOfLinks(Collection<Link> links) {
        // Links with no owning layer are skipped. A null or empty collection, or links that are
        // all unowned, fall back to the edit layer's id.
        if (links != null) {
            for (Link link : links) {
                NetworkLayer layer = panel.getNetworkLayerForLink(link);
                if (layer != null) {
                    return layer.getLayerId();
                }
            }
        }
        return editNetworkLayerId();
    }

    public void recordStateBeforeEdit(Collection<?> elements) {
        if (elements != null && !elements.isEmpty()) {
            List<Memento> mementos = new ArrayList<>();
            // Elements of unknown types are silently skipped. Order matters for subtypes: the
            // first matching instanceof check decides which memento is used.
            for (Object el : elements) {
                if (el instanceof Node) {
                    mementos.add(new NodeMemento((Node) el));
                    continue;
                }
                if (el instanceof Link) {
                    mementos.add(new LinkMemento((Link) el));
                    continue;
                }
                if (el instanceof Facility) {
                    mementos.add(new FacilityMemento((Facility) el));
                    continue;
                }
                if (el instanceof Person) {
                    mementos.add(new PersonMemento((Person) el));
                    continue;
                }
                if (el instanceof PtStopFacility) {
                    mementos.add(new StopMemento((PtStopFacility) el));
                    continue;
                }
                if (el instanceof PlanActivity) {
                    mementos.add(new ActivityMemento((PlanActivity) el));
                    continue;
                }
                if (el instanceof PlanLeg) {
                    mementos.add(new LegMemento((PlanLeg) el));
                    continue;
                }
                if (el instanceof PtRoute) {
                    mementos.add(new RouteMemento((PtRoute) el, panel.getTransitLayerForRoute((PtRoute) el)));
                    continue;
                }
                if (el instanceof PtLine) {
                    mementos.add(new LineMemento((PtLine) el));
                    continue;
                }
                if (el instanceof CountStation) {
                    mementos.add(new CountMemento((CountStation) el));
                    continue;
                }
                if (el instanceof AnnotationManager.Comment) {
                    mementos.add(new CommentMemento((AnnotationManager.Comment) el));
                    continue;
                }
                if (el instanceof AnnotationManager.Drawing) {
                    mementos.add(new DrawingMemento((AnnotationManager.Drawing) el));
                    continue;
                }
                if (el instanceof DrtAreaManager.DrtPolygon) {
                    mementos.add(new DrtAreaMemento((DrtAreaManager.DrtPolygon) el));
                    continue;
                }
                if (el instanceof PolygonLayerManager.PolygonFeature) {
                    mementos.add(new PolygonFeatureMemento((PolygonLayerManager.PolygonFeature) el));
                }
            }
            // Adds no undo step if none of the elements has a known type.
            if (!mementos.isEmpty()) {
                // The label counts all elements, including those that got no memento.
                addToUndoStack(new BatchEditAction(mementos), "Edit " + elementsLabel(elements));
            }
            return;
        }
    }

    public void recordCrsChange(LayerCrsService.Snapshot before) {
        addToUndoStack(new CrsChangeAction(before));
    }

    private String deletionLabel(ElementsDeletedAction d) {
        List<String> parts = new ArrayList<>();
        if (size(d.nodes) > 0) {
            parts.add(count(d.nodes.size(), "node", "nodes"));
        }
        if (size(d.links) > 0) {
            parts.add(count(d.links.size(), "link", "links"));
        }
        if (size(d.facilities) > 0) {
            parts.add(count(d.facilities.size(), "facility", "facilities"));
        }
        if (size(d.stops) > 0) {
            parts.add(count(d.stops.size(), "transit stop", "transit stops"));
        }
        if (size(d.drtStops) > 0) {
            parts.add(count(d.drtStops.size(), "DRT stop", "DRT stops"));
        }
        if (size(d.lines) > 0) {
            parts.add(count(d.lines.size(), "transit line", "transit lines"));
        }
        if (size(d.persons) > 0) {
            parts.add(count(d.persons.size(), "person", "persons"));
        }
        if (size(d.counts) > 0) {
            parts.add(count(d.counts.size(), "count station", "count stations"));
        }
        if (size(d.annotations) > 0) {
            parts.add(count(d.annotations.size(), "annotation", "annotations"));
        }
        if (size(d.drtAreas) > 0) {
            parts.add(count(d.drtAreas.size(), "DRT area", "DRT areas"));
        }
        // With no non-empty collection the label is just "Delete".
        return parts.isEmpty() ? "Delete" : "Delete " + joinParts(parts);
    }

    private static String deletionLabel(Collection<Node> nodes, Collection<Link> links, Collection<PtLine> lines) {
        List<String> parts = new ArrayList<>();
        if (size(nodes) > 0) {
            parts.add(count(nodes.size(), "node", "nodes"));
        }
        if (size(links) > 0) {
            parts.add(count(links.size(), "link", "links"));
        }
        if (size(lines) > 0) {
            parts.add(count(lines.size(), "transit line", "transit lines"));
        }
        // Callers only reach this with at least one non-empty collection, so the list is never
        // empty here.
        return "Delete " + joinParts(parts);
    }

    /** Describes the elements by kind and count, e.g. "2 nodes and 1 link". */
    static String elementsLabel(Collection<?> elements) {
        Map<String, Integer> byKind = new LinkedHashMap<>();
        for (Object el : elements) {
            // Any type not listed is counted as "annotation".
            String kind = el instanceof Node ? "node"
                    : el instanceof Link ? "link"
                    : el instanceof Facility ? "facility"
                    : el instanceof Person ? "person"
                    : el instanceof PtStopFacility ? "stop"
                    : el instanceof PlanActivity ? "activity"
                    : el instanceof PlanLeg ? "leg"
                    : el instanceof PtRoute ? "transit route"
                    : el instanceof PtLine ? "transit line"
                    : el instanceof CountStation ? "count station"
                    : el instanceof DrtAreaManager.DrtPolygon ? "DRT area"
                    : el instanceof PolygonLayerManager.PolygonFeature ? "polygon" : "annotation";
            // Counts per kind in first-seen order; for example node, link, node gives "2 nodes"
            // then "1 link".
            byKind.merge(kind, 1, Integer::sum);
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> e : byKind.entrySet()) {
            parts.add(count(e.getValue(), e.getKey(), plural(e.getKey())));
        }
        return joinParts(parts);
    }

    private static String plural(String kind) {
        String s;
        switch (kind) {
            case "facility":
                s = "facilities";
                break;
            case "activity":
                s = "activities";
                break;
            default:
                // A default plural adds "s", for example "DRT area" becomes "DRT areas".
                s = kind + "s";
                break;
        }
        return s;
    }

    private static String linesLabel(String verb, List<Id<PtLine>> ids) {
        if (ids != null && !ids.isEmpty()) {
            // A single line is named by its id; several lines are given only as a count.
            if (ids.size() == 1) {
                return verb + " transit line " + ids.get(0);
            }
            return verb + " " + count(ids.size(), "transit line", "transit lines");
        }
        // A null or empty id list gives a label with no count.
        return verb + " transit lines";
    }

    private static String personsAndFacilitiesLabel(Collection<?> personIds, Collection<?> facilityIds) {
        List<String> parts = new ArrayList<>();
        if (size(personIds) > 0) {
            parts.add(count(size(personIds), "person", "persons"));
        }
        if (size(facilityIds) > 0) {
            parts.add(count(size(facilityIds), "facility", "facilities"));
        }
        return "Add " + joinParts(parts);
    }

    private void addToUndoStack(UndoableAction action) {
        addToUndoStack(action, defaultLabel(action));
    }

    private void addToUndoStack(UndoableAction action, String label) {
        // A null or blank label falls back to the action's default label, so every step has a
        // displayable label.
        addToUndoStack(new Step(action, label != null && !label.isBlank() ? label : defaultLabel(action)));
    }

    private void addToUndoStack(Step step) {
        // Inside a compound edit the step is buffered until endCompoundEdit.
        if (compoundBuffer != null) {
            // Buffered steps still clear the redo stack at once, since a new edit makes earlier
            // redo steps stale even before the compound edit closes.
            compoundBuffer.add(step);
            redoStack.clear();
            return;
        }
        undoStack.push(step);
        // Keep at most 50 undo steps; drop the oldest.
        if (undoStack.size() > 50) {
            // The stack is pushed at the front, so removeLast drops the oldest step; with 51
            // entries the oldest one goes and 50 remain.
            undoStack.removeLast();
        }
        redoStack.clear();
        // Buttons are refreshed only for real pushes, not for steps held in a compound buffer.
        updateButtons();
    }

    public void recordFullStateBeforeEdit() {
        recordFullStateBeforeEdit(null);
    }

    public void recordFullStateBeforeEdit(String label) {
        // Sets the title shown while the full snapshot is being taken.
        heavyTitle = "Preparing Undo";
        try {
            // A failure while taking the full snapshot is printed and swallowed, so the edit goes
            // on without an undo step.
            addToUndoStack(new FullSnapshotAction(), label);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void beginCompoundEdit() {
        beginCompoundEdit(null);
    }

    public void beginCompoundEdit(String label) {
        // Only the outermost begin opens a buffer; nested begins share it and only count depth, so
        // inner ends do not flush early.
        if (compoundDepth == 0) {
            compoundBuffer = new ArrayList<>();
            compoundLabel = label;
        } else if (compoundLabel == null) {
            compoundLabel = label;
        }
        compoundDepth++;
    }

    /** Closes a compound edit; at the outermost level its buffered steps become one undo step. */
    public void endCompoundEdit() {
        // An unmatched endCompoundEdit is ignored, so compoundDepth never goes negative.
        if (compoundDepth == 0) {
            return;
        }
        compoundDepth--;
        if (compoundDepth > 0) {
            return;
        }
        List<Step> buf = compoundBuffer;
        // Read the label before clearing the buffer state, so a nested begin/end from inside
        // addToUndoStack or later code starts fresh.
        String label = compoundLabel;
        compoundBuffer = null;
        compoundLabel = null;
        // A compound edit that recorded nothing adds no undo step.
        if (buf != null && !buf.isEmpty()) {
            if (buf.size() == 1) {
                Step only = buf.get(0);
                // A compound edit with one step is pushed as that step, not wrapped; an outer
                // label passed to beginCompoundEdit replaces the step's own label.
                addToUndoStack(label != null ? new Step(only.action, label) : only);
                return;
            }
            List<UndoableAction> actions = new ArrayList<>(buf.size());
            for (Step s : buf) {
                actions.add(s.action);
            }
            // Several buffered steps become one CompoundAction; without an outer label the first
            // buffered step's label names the whole edit.
            addToUndoStack(new Step(new CompoundAction(actions), label != null ? label : buf.get(0).label));
            return;
        }
    }

    private class StyleSnapshotAction implements UndoableAction {
        final StyleSnapshot snapshot;

        StyleSnapshotAction(StyleSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public void restore() throws Exception {
            snapshot.restore(app.getStyleObjectMapper());
        }
    }

    private class LayerLookAction implements UndoableAction {
        final LayerLookSlot slot;
        final Object look;

        LayerLookAction(LayerLookSlot slot, Object look) {
            this.slot = slot;
            this.look = look;
        }

        @Override
        public void restore() throws Exception {
            slot.restore(look);
        }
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
            // Applies the saved name; the other name is kept but not used here.
            apply.accept(name);
        }
    }

    private class CompoundAction implements UndoableAction {
        final List<UndoableAction> actions;

        CompoundAction(List<UndoableAction> actions) {
            this.actions = actions;
        }

        @Override
        public void restore() throws Exception {
            // Sub-actions are restored in recording order; an exception from one stops the rest.
            for (UndoableAction a : actions) {
                a.restore();
            }
        }
    }

    public void recordTransitLinesAddition(List<Id<PtLine>> lineIds) {
        addToUndoStack(new TransitLinesCreatedAction(lineIds), linesLabel("Add", lineIds));
    }

    public void recordTransitLinesAddition(List<Id<PtLine>> lineIds, TransitManager owner) {
        addToUndoStack(new TransitLinesCreatedAction(lineIds,
                owner != null ? owner.getLayerId() : new TransitTarget().id()), linesLabel("Add", lineIds));
    }

    public void recordTransitLinesStateBeforeEdit(List<PtLine> linesToSave) {
        if (linesToSave != null && !linesToSave.isEmpty()) {
            // Clones are stored so later edits to the live lines do not change the saved state.
            List<PtLine> cloned = linesToSave.stream().map(this::clonePtLine).collect(Collectors.toList());
            addToUndoStack(new LinesStateAction(cloned),
                    linesLabel("Edit", linesToSave.stream().map(PtLine::getId).toList()));
            return;
        }
    }

    public void recordTransitLinesStateBeforeEdit(List<PtLine> linesToSave, TransitManager owner) {
        if (linesToSave != null && !linesToSave.isEmpty()) {
            List<PtLine> cloned = linesToSave.stream().map(this::clonePtLine).collect(Collectors.toList());
            // Without an owner, the edit layer is assumed to own the lines.
            addToUndoStack(new LinesStateAction(cloned, owner != null ? owner.getLayerId() : new TransitTarget().id()),
                    linesLabel("Edit", linesToSave.stream().map(PtLine::getId).toList()));
            return;
        }
    }

    public void recordLineRename(Id<PtLine> oldId, Id<PtLine> newId) {
        addToUndoStack(new LineRenameAction(oldId, newId), "Rename transit line " + oldId + " to " + newId);
    }

    public void recordLineRename(Id<PtLine> oldId, Id<PtLine> newId, TransitManager owner) {
        addToUndoStack(new LineRenameAction(oldId, newId, owner != null ? owner.getLayerId() : new TransitTarget().id()),
                "Rename transit line " + oldId + " to " + newId);
    }

    public void recordRouteRename(Id<PtLine> lineId, Id<PtRoute> oldId, Id<PtRoute> newId) {
        addToUndoStack(new RouteRenameAction(lineId, oldId, newId), "Rename transit route " + oldId + " to " + newId);
    }

}
