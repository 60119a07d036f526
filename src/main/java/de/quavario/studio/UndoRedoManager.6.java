package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.FacilityActivityOption;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.locationtech.jts.geom.Geometry;

public class UndoRedoManager {

    private final QuavaRioPanel panel;

    private interface UndoableAction {
        /**
         * Reverts one recorded change in the panel's current model; implementations look targets
         * up afresh where those may have been replaced.
         */
        void restore() throws Exception;
    }

    private interface Memento {
        void restore();

        /**
         * Captures the target's current state as a new memento, typically taken just before
         * restore so the change can be reversed again.
         */
        Memento createNewFromCurrent();
    }

    /**
     * Stores only the layer id and resolves it on demand, so an undo entry does not hold a layer
     * object that may since have been removed and re-created.
     */
    private final class DrtAreaLayerRef {
        private final String layerId;

        DrtAreaLayerRef(DrtAreaManager.DrtPolygon polygon) {
            DrtAreaManager layer = panel.getDrtAreaLayerFor(polygon);
            // A polygon that is not in any layer yields a null id, and get then returns whatever
            // drtAreaLayerFromId returns for null.
            this.layerId = layer != null ? layer.getLayerId() : null;
        }

        DrtAreaLayerRef(DrtAreaManager layer) {
            this.layerId = layer != null ? layer.getLayerId() : null;
        }

        DrtAreaManager get() {
            return drtAreaLayerFromId(this.layerId);
        }
    }

    private final class NetworkLayerRef {
        private final String layerId;

        NetworkLayerRef(String layerId) {
            this.layerId = layerId;
        }

        String id() {
            return layerId;
        }

        Network get() {
            return networkFromId(this.layerId);
        }
    }

    private class LineMemento implements Memento {
        PtLine line;
        Map<String, Object> attrs;

        LineMemento(PtLine l) {
            this.line = l;
            // The attribute map is copied, so later edits to the line do not change the snapshot;
            // the values themselves are shared, not deep copied.
            attrs = new HashMap<>(l.getAttributes().getAsMap());
        }

        @Override
        public void restore() {
            // The key set is copied before removal because removing attributes while iterating the
            // live map would invalidate the iterator.
            List<String> keys = new ArrayList<>(line.getAttributes().getAsMap().keySet());
            // Existing attributes are removed first so that keys added after the snapshot
            // disappear on restore, not just overwritten keys.
            for (String k : keys) line.getAttributes().removeAttribute(k);
            for (Map.Entry<String, Object> e : attrs.entrySet())
                line.getAttributes().putAttribute(e.getKey(), e.getValue());
        }

        @Override
        public Memento createNewFromCurrent() {
            return new LineMemento(line);
        }
    }

    private class BatchEditAction implements UndoableAction {
        List<Memento> mementos;
        List<Vehicle> associatedVehicles;
        final TransitManager vehiclesOwner;

        BatchEditAction(List<Memento> mementos) {
            this.mementos = mementos;
            // Collect the vehicles of all touched routes so they can be put back on restore
            List<PtDeparture> allDeps = new ArrayList<>();
            List<PtRoute> touchedRoutes = new ArrayList<>();
            // A null memento list is tolerated here but not in restore, which iterates the list
            // unconditionally.
            if (mementos != null) {
                for (Memento m : mementos) {
                    if (m instanceof RouteMemento) {
                        PtRoute r = ((RouteMemento) m).route;
                        if (r != null) {
                            allDeps.addAll(r.getPtDepartures().values());
                            touchedRoutes.add(r);
                        }
                    } else if (m instanceof LineMemento) {
                        PtLine l = ((LineMemento) m).line;
                        if (l != null) {
                            for (PtRoute r : l.getRoutes().values()) {
                                allDeps.addAll(r.getPtDepartures().values());
                                touchedRoutes.add(r);
                            }
                        }
                    }
                }
            }
            // The vehicle owner is resolved once, at construction, from the routes touched at that
            // moment; routes added to a line after this action is built are not covered on
            // restore.
            this.vehiclesOwner = transitOwnerOfRoutes(touchedRoutes);
            this.associatedVehicles = extractVehiclesFromDepartures(allDeps, vehiclesOwner);
        }

        @Override
        public void restore() {
            for (Memento m : mementos) {
                m.restore();
            }
            restoreLightweightVehicles(associatedVehicles, vehiclesOwner);
        }
    }

    private class DrtAreaMemento implements Memento {
        DrtAreaManager.DrtPolygon drtPolygon;
        Map<String, Object> attributes;

        DrtAreaMemento(DrtAreaManager.DrtPolygon polygon) {
            this.drtPolygon = polygon;
            this.attributes = new HashMap<>(polygon.getAttributes());
        }

        @Override
        public void restore() {
            // Clearing before putAll drops attributes added after the snapshot; putAll alone would
            // leave them in place.
            drtPolygon.getAttributes().clear();
            drtPolygon.getAttributes().putAll(attributes);
        }

        @Override
        public Memento createNewFromCurrent() {
            return new DrtAreaMemento(drtPolygon);
        }
    }

    private class NodeMemento implements Memento {
        Node node;
        MStudioCoord coord;
        Map<String, Object> attrs;

        NodeMemento(Node n) {
            this.node = n;
            // The coordinate reference is kept as is, not copied; this relies on the node being
            // given a new coordinate object rather than having the stored one mutated.
            this.coord = n.getCoord();
            this.attrs = new HashMap<>(n.getAttributes().getAsMap());
        }

        @Override
        public void restore() {
            node.setCoord(coord);
            List<String> keys = new ArrayList<>(node.getAttributes().getAsMap().keySet());
            for (String k : keys) node.getAttributes().removeAttribute(k);
            for (Map.Entry<String, Object> e : attrs.entrySet())
                node.getAttributes().putAttribute(e.getKey(), e.getValue());
        }

        @Override
        public Memento createNewFromCurrent() {
            return new NodeMemento(node);
        }
    }

    private class LinkMemento implements Memento {
        Link link;
        Node from, to;
        double len, fs, cap, lanes;
        Set<String> modes;
        Map<String, Object> attrs;

        LinkMemento(Link l) {
            this.link = l;
            this.from = l.getFromNode();
            this.to = l.getToNode();
            this.len = l.getLengthMeters();
            this.fs = l.getFreespeed();
            this.cap = l.getFlowCapacity();
            this.lanes = l.getNumberOfLanes();
            // Modes are copied into a new set so later edits to the link's mode set do not leak
            // into the snapshot.
            this.modes = new HashSet<>(l.getAllowedModes());
            this.attrs = new HashMap<>(l.getAttributes().getAsMap());
        }

        @Override
        public void restore() {
            // Endpoints are restored as node references, so undo only works while those node
            // objects still exist in the network.
            link.setFromNode(from);
            link.setToNode(to);
            link.setLengthMeters(len);
            link.setFreespeed(fs);
            link.setFlowCapacity(cap);
            link.setNumberOfLanes(lanes);
            // The same set instance is handed back on every restore, so a second undo of this
            // memento passes a set that the link may have mutated in between.
            link.setAllowedModes(modes);
            List<String> keys = new ArrayList<>(link.getAttributes().getAsMap().keySet());
            for (String k : keys) link.getAttributes().removeAttribute(k);
            for (Map.Entry<String, Object> e : attrs.entrySet())
                link.getAttributes().putAttribute(e.getKey(), e.getValue());
        }

        @Override
        public Memento createNewFromCurrent() {
            return new LinkMemento(link);
        }
    }

    private class FacilityMemento implements Memento {
        Facility fac;
        MStudioCoord coord;
        Id<Link> linkId;
        Map<String, Object> attrs;
        List<FacilityActivityOption> options;

        FacilityMemento(Facility f) {
            this.fac = f;
            this.coord = f.getCoord();
            this.linkId = f.getLinkId();
            this.attrs = new HashMap<>(f.getAttributes().getAsMap());
            this.options = new ArrayList<>();
            if (f.getFacilityActivityOptions() != null) {
                for (FacilityActivityOption opt : f.getFacilityActivityOptions()) {
                    // Each activity option is rebuilt field by field so that later edits to the
                    // live options cannot alter the snapshot.
                    FacilityActivityOption copy = new FacilityActivityOption(opt.getActivityType());
                    copy.setCapacity(opt.getCapacity());
                    // Options without open times yield an empty list instead of calling
                    // getOpenTimes, which avoids a null or missing list.
                    for (FacilityActivityOption.OpenTime ot : (opt.hasOpenTimes() ? opt.getOpenTimes() : List.<FacilityActivityOption.OpenTime>of())) {
                        copy.addOpenTime(ot.getDay(), ot.getStartTime(), ot.getEndTime());
                    }
                    options.add(copy);
                }
            }
        }

        @Override
        public void restore() {
            fac.setCoord(coord);
            fac.setLinkId(linkId);
            List<String> keys = new ArrayList<>(fac.getAttributes().getAsMap().keySet());
            for (String k : keys) fac.getAttributes().removeAttribute(k);
            for (Map.Entry<String, Object> e : attrs.entrySet())
                fac.getAttributes().putAttribute(e.getKey(), e.getValue());

            // Options are cleared before re-adding, so options created after the snapshot are
            // removed and none are duplicated.
            fac.clearActivityOptions();
            for (FacilityActivityOption opt : options) {
                fac.addFacilityActivityOption(opt);
            }
        }

        @Override
        public Memento createNewFromCurrent() {
            return new FacilityMemento(fac);
        }
    }

    private class StopMemento implements Memento {
        PtStopFacility stop;
        MStudioCoord coord;
        Id<Link> linkId;
        String name;
        boolean blocks;
        Map<String, Object> attrs;

        StopMemento(PtStopFacility s) {
            this.stop = s;
            this.coord = s.getCoord();
            this.linkId = s.getLinkId();
            this.name = s.getPtStopName();
            this.blocks = s.isBlocking();
            this.attrs = new HashMap<>(s.getAttributes().getAsMap());
        }

        @Override
        public void restore() {
            stop.setCoord(coord);
            stop.setLinkId(linkId);
            stop.setPtStopName(name);
            stop.setIsBlocking(blocks);
            List<String> keys = new ArrayList<>(stop.getAttributes().getAsMap().keySet());
            for (String k : keys) stop.getAttributes().removeAttribute(k);
            for (Map.Entry<String, Object> e : attrs.entrySet())
                stop.getAttributes().putAttribute(e.getKey(), e.getValue());
        }

        @Override
        public Memento createNewFromCurrent() {
            return new StopMemento(stop);
        }
    }

    private class DrtAreaAdjustAction implements UndoableAction {
        final DrtAreaManager.DrtPolygon drtPolygon;
        final List<DrtAreaManager.Vertex> savedVertices;
        final DrtAreaLayerRef layerRef;

        DrtAreaAdjustAction(DrtAreaManager.DrtPolygon polygon) {
            this.drtPolygon = polygon;
            this.layerRef = new DrtAreaLayerRef(polygon);
            // Vertices are deep-copied down to their coordinates, because the polygon's vertex
            // objects may be moved in place during an adjust.
            this.savedVertices = polygon.getVertices().stream()
                    .map(v -> new DrtAreaManager.Vertex(new MStudioCoord(v.coord.getX(), v.coord.getY())))
                    .collect(Collectors.toList());
        }

        @Override
        public void restore() {
            // The list is cleared and refilled in place instead of replaced, so holders of the
            // polygon's vertex list see the restored vertices.
            drtPolygon.getVertices().clear();
            drtPolygon.getVertices().addAll(savedVertices);
            // The layer is looked up by id at restore time; if it is gone, the vertices are still
            // restored but the JTS polygon is not rebuilt.
            DrtAreaManager owner = layerRef.get();
            if (owner != null) {
                drtPolygon.updateJtsPolygon(owner.getGeometryFactory());
            }
        }
    }

    private class LinkModesRestoreAction implements UndoableAction {
        final Map<Id<Link>, Set<String>> savedModes;
        final NetworkLayerRef target;

        LinkModesRestoreAction(Map<Id<Link>, Set<String>> modes, String networkLayerId) {
            this.savedModes = modes;
            this.target = new NetworkLayerRef(networkLayerId);
        }

        @Override
        public void restore() {
            // Modes are applied to whichever network currently has this layer id; if the layer is
            // gone the action does nothing.
            Network net = target.get();
            if (net == null) return;
            for (Map.Entry<Id<Link>, Set<String>> entry : savedModes.entrySet()) {
                Link l = net.getLinks().get(entry.getKey());
                // Links deleted since the snapshot are skipped silently.
                if (l != null) l.setAllowedModes(entry.getValue());
            }
        }
    }

    private static class PolygonEntry {
        final PolygonLayerManager.PolygonLayer layer;
        final PolygonLayerManager.PolygonFeature feature;
        final int index;

        PolygonEntry(PolygonLayerManager.PolygonLayer layer, PolygonLayerManager.PolygonFeature feature, int index) {
            this.layer = layer;
            this.feature = feature;
            this.index = index;
        }
    }

    private List<PolygonEntry> toPolygonEntries(Collection<PolygonLayerManager.PolygonFeature> features) {
        List<PolygonEntry> entries = new ArrayList<>();
        if (features == null || this.panel.getPolygonManager() == null) return entries;
        for (PolygonLayerManager.PolygonFeature feature : features) {
            PolygonLayerManager.PolygonLayer layer = this.panel.getPolygonManager().getLayerOf(feature);
            if (layer == null) continue;
            // The index is taken at capture time so a removed feature can be reinserted at its old
            // position; it is -1 if the layer does not contain the feature.
            entries.add(new PolygonEntry(layer, feature, layer.features.indexOf(feature)));
        }
        return entries;
    }

    private class PolygonsCreatedAction implements UndoableAction {
        final List<PolygonEntry> entries;

        PolygonsCreatedAction(List<PolygonEntry> entries) {
            this.entries = new ArrayList<>(entries);
        }

        @Override
        public void restore() {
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

        @Override
        public void restore() {
            if (panel.getPolygonManager() == null) return;
            // Entries are reinserted in list order; with several features from one layer, earlier
            // insertions shift positions, so ascending index order keeps each feature at its
            // recorded slot.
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

        PolygonGeometryAction(PolygonLayerManager.PolygonFeature feature,
                              Geometry geometry) {
            this.feature = feature;
            // The geometry is copied both when saved and when restored, so the stored snapshot is
            // never shared with the live feature and the action can be applied repeatedly.
            this.savedGeometry = geometry == null ? null : geometry.copy();
        }

        @Override
        public void restore() {
            // A feature captured without geometry is left untouched on restore, not cleared.
            if (savedGeometry == null || panel.getPolygonManager() == null) return;
            panel.getPolygonManager().setGeometry(feature, savedGeometry.copy());
        }
    }

    private class PolygonFeatureMemento implements Memento {
        final PolygonLayerManager.PolygonFeature feature;
        final Map<String, Object> attributes;

        PolygonFeatureMemento(PolygonLayerManager.PolygonFeature feature) {
            this.feature = feature;
            this.attributes = new HashMap<>(feature.getAttributes());
        }

        @Override
        public void restore() {
            feature.getAttributes().clear();
            feature.getAttributes().putAll(attributes);
            PolygonLayerManager.PolygonLayer layer = panel.getPolygonManager() == null
                    ? null
                    : panel.getPolygonManager().getLayerOf(feature);
            // The layer's attribute list is refreshed because restore can add or remove attribute
            // keys.
            if (layer != null) layer.refreshAvailableAttributes();
        }

        @Override
        public Memento createNewFromCurrent() {
            return new PolygonFeatureMemento(feature);
        }
    }

    private class DrtAreaRestoredAction implements UndoableAction {
        final DrtAreaManager.DrtPolygon drtArea;
        final DrtAreaLayerRef layerRef;

        DrtAreaRestoredAction(DrtAreaManager.DrtPolygon area, DrtAreaLayerRef layerRef) {
            this.drtArea = area;
            this.layerRef = layerRef;
        }

        @Override
        public void restore() {
            DrtAreaManager owner = layerRef.get();
            // The holds check keeps a repeated restore from adding the same polygon twice.
            if (owner != null && !owner.holds(drtArea)) owner.getPolygons().add(drtArea);
        }
    }

    private class DrtAreaCreatedAction implements UndoableAction {
        final DrtAreaManager.DrtPolygon drtArea;
        final DrtAreaLayerRef layerRef;

        DrtAreaCreatedAction(DrtAreaManager.DrtPolygon area) {
            this(area, null);
        }

        DrtAreaCreatedAction(DrtAreaManager.DrtPolygon area, DrtAreaLayerRef layerRef) {
            this.drtArea = area;
            // With no explicit layer, the layer is taken from the polygon's current owner, so the
            // polygon must already be in its layer when this action is created.
            this.layerRef = layerRef != null ? layerRef : new DrtAreaLayerRef(area);
        }

        @Override
        public void restore() {
            DrtAreaManager owner = layerRef.get();
            // A missing layer makes this a no-op; the polygon is removed from its layer only.
            if (owner != null) owner.getPolygons().remove(drtArea);
        }
    }

    private class DrtAreasCreatedAction implements UndoableAction {
        final List<DrtAreaManager.DrtPolygon> drtAreas;
        final DrtAreaLayerRef layerRef;

        DrtAreasCreatedAction(List<DrtAreaManager.DrtPolygon> areas, DrtAreaLayerRef layerRef) {
            this.drtAreas = new ArrayList<>(areas);
            this.layerRef = layerRef;
        }

        @Override
        public void restore() {
            DrtAreaManager owner = layerRef.get();
            if (owner != null) owner.getPolygons().removeAll(drtAreas);
        }
    }

    private class DrtAreasRestoredAction implements UndoableAction {
        final List<DrtAreaManager.DrtPolygon> drtAreas;
        final DrtAreaLayerRef layerRef;

        DrtAreasRestoredAction(List<DrtAreaManager.DrtPolygon> areas, DrtAreaLayerRef layerRef) {
            this.drtAreas = new ArrayList<>(areas);
            this.layerRef = layerRef;
        }

        @Override
        public void restore() {
            DrtAreaManager owner = layerRef.get();
            if (owner == null) return;
            for (DrtAreaManager.DrtPolygon area : drtAreas) {
                // Polygons already present are skipped, so redoing a partial removal creates no
                // duplicates.
                if (!owner.holds(area)) owner.getPolygons().add(area);
            }
        }
    }

    private class DrtAreaLayerAddedAction implements UndoableAction {
        final DrtAreaManager layer;
        final int index;
        final String previousEditLayerId;

        DrtAreaLayerAddedAction(DrtAreaManager layer, int index, String previousEditLayerId) {
            this.layer = layer;
            this.index = index;
            this.previousEditLayerId = previousEditLayerId;
        }

        @Override
        public void restore() {
            // The edit layer is switched back only if the previously selected layer still exists;
            // otherwise selection is left to removeDrtAreaLayer.
            panel.removeDrtAreaLayer(layer);
            DrtAreaManager previous = previousEditLayerId != null
                    ? panel.getDrtAreaLayerById(previousEditLayerId) : null;
            if (previous != null) panel.setEditDrtAreaLayer(previous);
        }
    }

    private class PolygonLayerRemovedAction implements UndoableAction {
        final PolygonLayerManager.PolygonLayer layer;
        final int index;

        PolygonLayerRemovedAction(PolygonLayerManager.PolygonLayer layer, int index) {
            this.layer = layer;
            this.index = index;
        }

        @Override
        public void restore() {
            if (panel.getPolygonManager() == null) return;
            // Layer keys are synced after insertion because the reinserted layer is otherwise
            // unknown to the panel's key bookkeeping.
            panel.getPolygonManager().insertLayer(layer, index);
            panel.syncPolygonLayerKeys();
        }
    }

    private class DrtAreaLayerRemovedAction implements UndoableAction {
        final DrtAreaManager layer;
        final int index;
        final String editLayerIdAfterwards;

        DrtAreaLayerRemovedAction(DrtAreaManager layer, int index, String editLayerIdAfterwards) {
            this.layer = layer;
            this.index = index;
            this.editLayerIdAfterwards = editLayerIdAfterwards;
        }

        @Override
        public void restore() {
            // The restored layer becomes the edit layer again; editLayerIdAfterwards is not used
            // on restore.
            panel.insertDrtAreaLayer(layer, index);
            panel.setEditDrtAreaLayer(layer);
        }
    }

    private class AnnotationMoveAction implements UndoableAction {
        final UUID annotationId;
        final MStudioCoord savedCommentCoord;
        final List<MStudioCoord> savedDrawingPoints;

        AnnotationMoveAction(AnnotationManager.Annotation annotation) {
            this.annotationId = annotation.id;
            if (annotation instanceof AnnotationManager.Comment c) {
                this.savedCommentCoord = new MStudioCoord(c.position.getX(), c.position.getY());
                this.savedDrawingPoints = null;
            } else if (annotation instanceof AnnotationManager.Drawing d) {
                this.savedDrawingPoints = d.points.stream()
                        .map(p -> new MStudioCoord(p.getX(), p.getY()))
                        .collect(Collectors.toList());
                this.savedCommentCoord = null;
            } else {
                this.savedCommentCoord = null;
                this.savedDrawingPoints = null;
            }
        }

        @Override
        public void restore() {
            // The annotation is found by id, not held by reference, so an annotation deleted since
            // the move makes this a no-op.
            AnnotationManager.Annotation annotation = panel.getAnnotationManager().findAnnotationById(annotationId);
            if (annotation == null) return;
            // The saved state is applied only when the annotation kind matches what was captured;
            // other kinds capture nothing and restore nothing.
            if (annotation instanceof AnnotationManager.Comment && savedCommentCoord != null) {
                ((AnnotationManager.Comment) annotation).position = savedCommentCoord;
            } else if (annotation instanceof AnnotationManager.Drawing && savedDrawingPoints != null) {
                ((AnnotationManager.Drawing) annotation).points = new ArrayList<>(savedDrawingPoints);
            }
        }
    }

    private class CommentMemento implements Memento {
        AnnotationManager.Comment comment;
        MStudioCoord position;
        String text;
        Color color;

        CommentMemento(AnnotationManager.Comment c) {
            this.comment = c;
            // The position is copied because the comment's position object could otherwise change
            // along with the live comment.
            this.position = new MStudioCoord(c.position.getX(), c.position.getY());
            this.text = c.text;
            this.color = c.color;
        }

        @Override
        public void restore() {
            comment.position = position;
            comment.text = text;
            comment.color = color;
        }

        @Override
        public Memento createNewFromCurrent() {
            return new CommentMemento(comment);
        }
    }

    private class DrawingMemento implements Memento {
        AnnotationManager.Drawing drawing;
        List<MStudioCoord> points;
        Color color;
        float strokeWidth;

        DrawingMemento(AnnotationManager.Drawing d) {
            this.drawing = d;
            // Only the list is copied; the point objects are shared with the drawing.
            this.points = new ArrayList<>(d.points);
            this.color = d.color;
            this.strokeWidth = d.strokeWidth;
        }

        @Override
        public void restore() {
            drawing.points = new ArrayList<>(points);
            drawing.color = color;
            drawing.strokeWidth = strokeWidth;
        }

        @Override
        public Memento createNewFromCurrent() {
            return new DrawingMemento(drawing);
        }
    }
}
