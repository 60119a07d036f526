package de.quavario.studio;

import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.style.StylerTrip;
import de.quavario.studio.style.StylerTripFlow;
import de.quavario.studio.style.StylerTripZone;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.xyt.XyTimeManager;
import de.quavario.studio.xyt.XyTimePoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JPanel;

public class QuavaRioPanel extends JPanel {

    // XYTime layers. Points without an owning layer fall back to the default layer.
    private final List<XyTimeManager> xyTimeLayers = new ArrayList<>();
    private XyTimeManager defaultXyTimeLayer;

    private final SelectionModel selectionModel;

    // Trips import layers; tripsLayerManager is the active one.
    private final List<TripsLayerManager> tripsLayers = new ArrayList<>();
    private TripsLayerManager tripsLayerManager;

    // Legs import layers.
    private final List<LegsLayerManager> legsLayers = new ArrayList<>();
    private final List<FlowComparisonManager> flowComparisonLayers = new ArrayList<>();
    private final List<VehiclesManager> vehiclesLayers = new ArrayList<>();
    private VehiclesManager vehiclesManager;
    private LegsLayerManager legsLayerManager;

    // DRT data layers; may be null.
    private DrtDataRegistry drtDataRegistry;
    private float drtLegWidthScale = 1.0F;
    private float drtZoneTransparency = 0.6F;
    private float drtFlowWidthScale = 1.0F;
    private int minDrtFlowCount = 0;
    private PolygonLayerManager polygonManager;

    private List<Layer.LayerKey> layerOrder = Layer.defaultLayerKeyOrder();

    public DrtDataRegistry getDrtDataRegistry() { return drtDataRegistry; }

    public DrtLegsLayerManager getActiveDrtLegs() {
        return drtDataRegistry == null ? null : drtDataRegistry.getActiveLegs();
    }
    private boolean isDrtLayerVisible(DrtDataRegistry.DrtLayerKind kind) {
        return drtDataRegistry != null && drtDataRegistry.isLayerVisibleForAnyMode(kind);
    }
    private void setDrtLayerVisible(DrtDataRegistry.DrtLayerKind kind, boolean v) {
        if (drtDataRegistry == null) return;
        drtDataRegistry.setLayerVisibleForAllModes(kind, v);
        repaint();
    }
    public boolean getDrawDrtLegs() { return isDrtLayerVisible(DrtDataRegistry.DrtLayerKind.LEGS); }
    public void setDrawDrtLegs(boolean v) { setDrtLayerVisible(DrtDataRegistry.DrtLayerKind.LEGS, v); }
    public boolean getDrawDrtZones() { return isDrtLayerVisible(DrtDataRegistry.DrtLayerKind.ZONES); }
    public void setDrawDrtZones(boolean v) { setDrtLayerVisible(DrtDataRegistry.DrtLayerKind.ZONES, v); }
    public boolean getDrawDrtFlows() { return isDrtLayerVisible(DrtDataRegistry.DrtLayerKind.FLOWS); }
    public void setDrawDrtFlows(boolean v) { setDrtLayerVisible(DrtDataRegistry.DrtLayerKind.FLOWS, v); }

    /** Lookup the DrtMode bundle backing a layer order entry. */
    public DrtDataRegistry.DrtMode getDrtCsvLayerById(String layerId) {
        if (drtDataRegistry == null) return null;
        // A null layer id resolves to the registry's active mode.
        if (layerId == null) return drtDataRegistry.getActiveMode();
        return drtDataRegistry.getById(layerId);
    }
    /** Sync layerOrder slots (legs/zones/flows ×mode) to registry mode order. */
    public void syncDrtCsvLayerKeys() {
        // With no registry the ids list is empty, so every DRT sub-layer key is removed from
        // layerOrder. All three kinds are synced to the same ids before the registry is reordered.
        List<String> ids = drtDataRegistry == null ? new ArrayList<>() : drtDataRegistry.layerIds();
        syncSubLayerKeys(Layer.LayerType.DRT_LEGS, ids);
        syncSubLayerKeys(Layer.LayerType.DRT_LEG_ZONES, ids);
        syncSubLayerKeys(Layer.LayerType.DRT_LEG_FLOWS, ids);
        reorderDrtCsvLayersFromLayerOrder();
    }
    /** Reorder registry modes to follow DRT_LEG_ZONES keys in layerOrder. */
    public void reorderDrtCsvLayersFromLayerOrder() {
        // The registry order follows the DRT_LEG_ZONES keys only; the legs and flows keys do not
        // affect it.
        if (drtDataRegistry == null) return;
        List<String> ids = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() == Layer.LayerType.DRT_LEG_ZONES && key.subId() != null) ids.add(key.subId());
        }
        drtDataRegistry.reorderTo(ids);
    }

    // DRT scalars are read from the active mode when there is one. Setters store
    // the value here and apply it to every mode of the registry.
    public float getDrtLegWidthScale() {
        DrtDataRegistry.DrtMode m = drtDataRegistry == null ? null : drtDataRegistry.getActiveMode();
        return m == null ? drtLegWidthScale : m.getLegWidthScale();
    }
    public void setDrtLegWidthScale(float v) {
        drtLegWidthScale = v;
        if (drtDataRegistry != null)
            for (DrtDataRegistry.DrtMode m : drtDataRegistry.getModes()) m.setLegWidthScale(v);
        repaint();
    }

    // DRT zone transparency.
    public float getDrtZoneTransparency() {
        DrtDataRegistry.DrtMode m = drtDataRegistry == null ? null : drtDataRegistry.getActiveMode();
        return m == null ? drtZoneTransparency : m.getZoneTransparency();
    }
    public void setDrtZoneTransparency(float v) {
        drtZoneTransparency = v;
        if (drtDataRegistry != null)
            for (DrtDataRegistry.DrtMode m : drtDataRegistry.getModes()) m.setZoneTransparency(v);
        repaint();
    }

    // DRT flow width scale.
    public float getDrtFlowWidthScale() {
        DrtDataRegistry.DrtMode m = drtDataRegistry == null ? null : drtDataRegistry.getActiveMode();
        return m == null ? drtFlowWidthScale : m.getFlowWidthScale();
    }
    public void setDrtFlowWidthScale(float v) {
        drtFlowWidthScale = v;
        if (drtDataRegistry != null)
            for (DrtDataRegistry.DrtMode m : drtDataRegistry.getModes()) m.setFlowWidthScale(v);
        repaint();
    }

    // Minimum DRT flow count filter.
    public int getMinDrtFlowCount() {
        DrtDataRegistry.DrtMode m = drtDataRegistry == null ? null : drtDataRegistry.getActiveMode();
        return m == null ? minDrtFlowCount : m.getMinFlowCount();
    }
    public void setMinDrtFlowCount(int v) {
        minDrtFlowCount = v;
        if (drtDataRegistry != null)
            for (DrtDataRegistry.DrtMode m : drtDataRegistry.getModes()) m.setMinFlowCount(v);
        repaint();
    }

    /** Active trips import layer. */
    public TripsLayerManager getTripsLayerManager() {
        return tripsLayerManager;
    }

    // Convenience accessors to the Trips zone styler.
    public StylerTripZone getTripZoneStyler() {
        // Reads from the active trips layer only, and throws if no trips layer is active.
        return tripsLayerManager.getZoneStyler();
    }

    // Convenience accessors to the Trips flow styler
    public StylerTripFlow getTripFlowStyler() {
        return tripsLayerManager.getFlowStyler();
    }

    // Raw trips styler of the active layer; raw trips visibility spans all trips layers.
    public StylerTrip getTripStyler() {
        return tripsLayerManager.getRawStyler();
    }
    /**
     * True if any trips layer draws raw trips; the setter applies the flag to every trips layer.
     */
    public boolean getDrawTrips() { for (TripsLayerManager l : tripsLayers) if (l.getDrawRaw()) return true; return false; }
    public void setDrawTrips(boolean v) { for (TripsLayerManager l : tripsLayers) l.setDrawRaw(v); repaint(); }
    public float getTripWidthScale() {
        return tripsLayerManager.getWidthScale();
    }
    public void setTripWidthScale(float scale) {
        tripsLayerManager.setWidthScale(scale);
        repaint();
    }

    // Aggregated Trips zone & trips flow visibility flags, delegated to TripsLayerManager.
    public boolean getDrawTripZones() { for (TripsLayerManager l : tripsLayers) if (l.getDrawZones()) return true; return false; }
    public void setDrawTripZones(boolean v) { for (TripsLayerManager l : tripsLayers) l.setDrawZones(v); repaint(); }

    public boolean getDrawTripFlows()  { for (TripsLayerManager l : tripsLayers) if (l.getDrawFlows()) return true; return false; }
    public void setDrawTripFlows(boolean v) { for (TripsLayerManager l : tripsLayers) l.setDrawFlows(v); repaint(); }

    /** Returns an unmodifiable view of the flow comparison layers. */
    public List<FlowComparisonManager> getFlowComparisonLayers() {
        return Collections.unmodifiableList(flowComparisonLayers);
    }

    public FlowComparisonManager getFlowComparisonLayerById(String layerId) {
        if (layerId == null)
            return null;
        for (FlowComparisonManager layer : flowComparisonLayers) {
            if (layer.getLayerId().equals(layerId))
                return layer;
        }
        return null;
    }

    /**
     * New layers go to the front of the list, index 0, and their keys are synced into layerOrder
     * at once.
     */
    public FlowComparisonManager addFlowComparisonLayer(String name) {
        FlowComparisonManager layer = new FlowComparisonManager();
        layer.setName(name);
        flowComparisonLayers.add(0, layer);
        syncFlowComparisonLayerKeys();
        return layer;
    }

    /**
     * Selection is cleared because it may refer to an item of the removed layer.
     */
    public void removeFlowComparisonLayer(FlowComparisonManager layer) {
        if (layer == null)
            return;
        flowComparisonLayers.remove(layer);
        if (selectionModel != null)
            selectionModel.clearSelection();
        syncFlowComparisonLayerKeys();
    }

    public int indexOfFlowComparisonLayer(FlowComparisonManager layer) {
        return flowComparisonLayers.indexOf(layer);
    }

    public void insertFlowComparisonLayer(FlowComparisonManager layer, int index) {
        if (layer == null || flowComparisonLayers.contains(layer))
            return;
        // The index is clamped into 0..size and duplicates are ignored.
        flowComparisonLayers.add(Math.max(0, Math.min(index, flowComparisonLayers.size())), layer);
        syncFlowComparisonLayerKeys();
    }

    /**
     * Names are collected from the current layers so the numbered name does not clash with any of
     * them.
     */
    public String nextFlowComparisonLayerName() {
        Set<String> taken = new HashSet<>();
        for (FlowComparisonManager layer : flowComparisonLayers)
            taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    public boolean hasAnyFlowComparisonData() {
        for (FlowComparisonManager layer : flowComparisonLayers) {
            if (layer.hasData())
                return true;
        }
        return false;
    }

    // Aggregated flow comparison visibility flags, delegated to the owning layer.
    public boolean getDrawFlowDiffZones() { for (FlowComparisonManager l : flowComparisonLayers) if (l.getDrawZones()) return true; return false; }
    public boolean getDrawFlowDiffFlows()  { for (FlowComparisonManager l : flowComparisonLayers) if (l.getDrawFlows()) return true; return false; }

    /**
     * The owning comparison layer is taken from the zone or flow itself; null input gives null.
     */
    public FlowComparisonManager flowComparisonFor(FlowComparisonManager.DiffZone zone) {
        return zone == null ? null : zone.owner();
    }

    public FlowComparisonManager flowComparisonFor(FlowComparisonManager.DiffFlow flow) {
        return flow == null ? null : flow.owner();
    }

    /** Returns the default XYTime layer. */
    public XyTimeManager getXyTimeManager() {
        return defaultXyTimeLayer;
    }

    public void setXyTimeManager(XyTimeManager manager) {
        // Replaces every XYTime layer with a single one; a null argument yields a fresh empty
        // manager, so the list is never empty afterwards. The spatial index is built before the
        // key sync and repaint so the new points can be found.
        xyTimeLayers.clear();
        xyTimeLayers.add(manager != null ? manager : new XyTimeManager());
        defaultXyTimeLayer = xyTimeLayers.get(0);
        defaultXyTimeLayer.buildSpatialIndex();
        syncXyTimeLayerKeys();
        repaint();
    }

    public List<XyTimeManager> getXyTimeLayers() {
        return Collections.unmodifiableList(xyTimeLayers);
    }

    public XyTimeManager getDefaultXyTimeLayer() {
        return defaultXyTimeLayer;
    }

    public void setDefaultXyTimeLayer(XyTimeManager layer) {
        // Only a layer already in the list can become the default; other values leave the default
        // unchanged.
        if (layer != null && xyTimeLayers.contains(layer))
            defaultXyTimeLayer = layer;
    }

    /** Resolves a layer id. A null id resolves to the first layer. */
    public XyTimeManager getXyTimeLayerById(String layerId) {
        if (layerId == null)
            return xyTimeLayers.isEmpty() ? null : xyTimeLayers.get(0);
        for (XyTimeManager layer : xyTimeLayers) {
            if (layer.getLayerId().equals(layerId))
                return layer;
        }
        // An unknown id gives null rather than the default layer.
        return null;
    }

    /** Returns the owning layer of a point, falling back to the default layer. */
    public XyTimeManager getXyTimeLayerFor(XyTimePoint point) {
        // The recorded owner is used only if it is still one of the layers; otherwise the layers
        // are scanned for the point, and anything unmatched, including null, goes to the default
        // layer.
        if (point != null) {
            if (point.getOwner() != null && xyTimeLayers.contains(point.getOwner()))
                return point.getOwner();
            for (XyTimeManager layer : xyTimeLayers) {
                if (layer.getPoints().contains(point))
                    return layer;
            }
        }
        return defaultXyTimeLayer;
    }

    public XyTimeManager addXyTimeLayer(String name) {
        XyTimeManager layer = new XyTimeManager(name);
        layer.setExplicit(true);
        xyTimeLayers.add(0, layer);
        syncXyTimeLayerKeys();
        return layer;
    }

    public void removeXyTimeLayer(XyTimeManager layer) {
        // At least one XYTime layer always remains, so defaultXyTimeLayer can fall back to index 0
        // and is never left pointing at a removed layer.
        if (layer == null || xyTimeLayers.size() <= 1)
            return;
        xyTimeLayers.remove(layer);
        if (defaultXyTimeLayer == layer)
            defaultXyTimeLayer = xyTimeLayers.get(0);
        syncXyTimeLayerKeys();
    }

    public int indexOfXyTimeLayer(XyTimeManager layer) {
        return xyTimeLayers.indexOf(layer);
    }

    public void insertXyTimeLayer(XyTimeManager layer, int index) {
        if (layer == null || xyTimeLayers.contains(layer))
            return;
        // Out-of-range indexes are clamped, e.g. index 9 with 3 layers inserts at 3 and index -2
        // inserts at 0. Layers already present are ignored so one manager never appears twice.
        int at = Math.max(0, Math.min(index, xyTimeLayers.size()));
        xyTimeLayers.add(at, layer);
        // An inserted layer gets its spatial index built here, while a layer made by
        // addXyTimeLayer does not.
        layer.buildSpatialIndex();
        syncXyTimeLayerKeys();
    }

    public String nextXyTimeLayerName() {
        Set<String> taken = new HashSet<>();
        for (XyTimeManager layer : xyTimeLayers)
            taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    public boolean hasAnyXyTimeData() {
        for (XyTimeManager layer : xyTimeLayers) {
            if (layer.hasData())
                return true;
        }
        return false;
    }

    public void syncXyTimeLayerKeys() {
        // The keys of live layers already in layerOrder keep their relative order; keys of new
        // layers go in front of them, and keys whose layer is gone are dropped. All XY_TIME_DATA
        // keys are then re-inserted as one block at the anchor position, capped to the list size
        // because removing the old keys can shorten the list.
        int anchor = layerOrderAnchorFor(Layer.LayerType.XY_TIME_DATA);
        List<Layer.LayerKey> existing = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != Layer.LayerType.XY_TIME_DATA)
                continue;
            for (XyTimeManager layer : xyTimeLayers) {
                if (layer.getLayerId().equals(key.subId())) {
                    existing.add(key);
                    break;
                }
            }
        }
        List<Layer.LayerKey> wanted = new ArrayList<>();
        for (XyTimeManager layer : xyTimeLayers) {
            Layer.LayerKey key = Layer.LayerKey.of(Layer.LayerType.XY_TIME_DATA, layer.getLayerId());
            if (!existing.contains(key))
                wanted.add(key);
        }
        wanted.addAll(existing);
        layerOrder.removeIf(key -> key.type() == Layer.LayerType.XY_TIME_DATA);
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
        // xyTimeLayers is then rebuilt from the new key order, so both lists agree after every
        // add, remove or insert.
        reorderXyTimeLayersFromLayerOrder();
    }

    public void reorderXyTimeLayersFromLayerOrder() {
        // Layers follow the order of their XY_TIME_DATA keys in layerOrder; a layer with no key is
        // appended at the end in its previous relative order, so no layer is ever lost. Keys with
        // a null subId are skipped.
        List<XyTimeManager> reordered = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != Layer.LayerType.XY_TIME_DATA || key.subId() == null)
                continue;
            for (XyTimeManager layer : xyTimeLayers) {
                if (layer.getLayerId().equals(key.subId()) && !reordered.contains(layer))
                    reordered.add(layer);
            }
        }
        for (XyTimeManager layer : xyTimeLayers) {
            if (!reordered.contains(layer))
                reordered.add(layer);
        }
        xyTimeLayers.clear();
        xyTimeLayers.addAll(reordered);
    }

    /**
     * True as soon as one XYTime layer is visible; the setter sets every layer to the same
     * visibility.
     */
    public boolean getDrawXyTimeData() {
        for (XyTimeManager layer : xyTimeLayers) {
            if (layer.isVisible())
                return true;
        }
        return false;
    }

    public void setDrawXyTimeData(boolean draw) {
        for (XyTimeManager layer : xyTimeLayers)
            layer.setVisible(draw);
        repaint();
    }

    public List<TripsLayerManager> getTripsLayers() {
        return Collections.unmodifiableList(tripsLayers);
    }

    public List<LegsLayerManager> getLegsLayers() {
        return Collections.unmodifiableList(legsLayers);
    }

    public TripsLayerManager getTripsLayerById(String layerId) {
        // A null id resolves to the active trips layer, not to the first one.
        if (layerId == null)
            return tripsLayerManager;
        for (TripsLayerManager layer : tripsLayers) {
            if (layer.getLayerId().equals(layerId))
                return layer;
        }
        return null;
    }

    public LegsLayerManager getLegsLayerById(String layerId) {
        // A null id resolves to the active legs layer.
        if (layerId == null)
            return legsLayerManager;
        for (LegsLayerManager layer : legsLayers) {
            if (layer.getLayerId().equals(layerId))
                return layer;
        }
        return null;
    }

    public void setTripsLayerManager(TripsLayerManager layer) {
        // Only a layer already in tripsLayers can become active; anything else is ignored.
        if (layer != null && tripsLayers.contains(layer))
            tripsLayerManager = layer;
    }

    public void setLegsLayerManager(LegsLayerManager layer) {
        if (layer != null && legsLayers.contains(layer))
            legsLayerManager = layer;
    }

    /**
     * The new layer is placed first, becomes the active layer and shares the panel's polygon
     * manager.
     */
    public TripsLayerManager addTripsLayer(String name) {
        TripsLayerManager layer = new TripsLayerManager();
        layer.setName(name);
        layer.setExplicit(true);
        layer.setPolygonLayerManager(polygonManager);
        tripsLayers.add(0, layer);
        tripsLayerManager = layer;
        syncTripsLayerKeys();
        return layer;
    }

    public LegsLayerManager addLegsLayer(String name) {
        LegsLayerManager layer = new LegsLayerManager();
        layer.setName(name);
        layer.setExplicit(true);
        layer.setPolygonLayerManager(polygonManager);
        legsLayers.add(0, layer);
        legsLayerManager = layer;
        syncLegsLayerKeys();
        return layer;
    }

    public void removeTripsLayer(TripsLayerManager layer) {
        // At least one trips layer always remains, so the active layer can fall back to index 0.
        if (layer == null || tripsLayers.size() <= 1)
            return;
        tripsLayers.remove(layer);
        if (tripsLayerManager == layer)
            tripsLayerManager = tripsLayers.get(0);
        if (selectionModel != null)
            selectionModel.clearSelection();
        syncTripsLayerKeys();
    }

    public void removeLegsLayer(LegsLayerManager layer) {
        // At least one legs layer always remains, so the active legs layer can fall back to index
        // 0.
        if (layer == null || legsLayers.size() <= 1)
            return;
        legsLayers.remove(layer);
        if (legsLayerManager == layer)
            legsLayerManager = legsLayers.get(0);
        if (selectionModel != null)
            selectionModel.clearSelection();
        syncLegsLayerKeys();
    }

    public int indexOfTripsLayer(TripsLayerManager layer) {
        return tripsLayers.indexOf(layer);
    }

    public int indexOfLegsLayer(LegsLayerManager layer) {
        return legsLayers.indexOf(layer);
    }

    public void insertTripsLayer(TripsLayerManager layer, int index) {
        if (layer == null || tripsLayers.contains(layer))
            return;
        tripsLayers.add(Math.max(0, Math.min(index, tripsLayers.size())), layer);
        syncTripsLayerKeys();
    }

    public void insertLegsLayer(LegsLayerManager layer, int index) {
        if (layer == null || legsLayers.contains(layer))
            return;
        legsLayers.add(Math.max(0, Math.min(index, legsLayers.size())), layer);
        syncLegsLayerKeys();
    }

    public String nextTripsLayerName() {
        Set<String> taken = new HashSet<>();
        for (TripsLayerManager layer : tripsLayers)
            taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    public String nextLegsLayerName() {
        Set<String> taken = new HashSet<>();
        for (LegsLayerManager layer : legsLayers)
            taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    public boolean hasAnyTripsData() {
        for (TripsLayerManager layer : tripsLayers) {
            if (layer.hasData())
                return true;
        }
        return false;
    }

    public boolean hasAnyLegsData() {
        for (LegsLayerManager layer : legsLayers) {
            if (layer.hasData())
                return true;
        }
        return false;
    }

    /**
     * Finds the layer whose raw trips contain the trip; an unmatched or null trip resolves to the
     * active layer.
     */
    public TripsLayerManager getTripsLayerFor(TripsLayerManager.SimpleTrip trip) {
        if (trip != null) {
            for (TripsLayerManager layer : tripsLayers) {
                if (layer.getRawTrips().contains(trip))
                    return layer;
            }
        }
        return tripsLayerManager;
    }

    /**
     * Finds the layer whose raw legs contain the leg; an unmatched or null leg resolves to the
     * active legs layer.
     */
    public LegsLayerManager getLegsLayerFor(LegsLayerManager.SimpleLeg leg) {
        if (leg != null) {
            for (LegsLayerManager layer : legsLayers) {
                if (layer.getRawLegs().contains(leg))
                    return layer;
            }
        }
        return legsLayerManager;
    }

    public TripsLayerManager getTripsLayerFor(TripsLayerManager.TripZone zone) {
        if (zone != null) {
            for (TripsLayerManager layer : tripsLayers) {
                if (layer.getZones().contains(zone))
                    return layer;
            }
        }
        return tripsLayerManager;
    }

    public TripsLayerManager getTripsLayerFor(TripsLayerManager.TripFlow flow) {
        if (flow != null) {
            for (TripsLayerManager layer : tripsLayers) {
                if (layer.getFlows().contains(flow))
                    return layer;
            }
        }
        return tripsLayerManager;
    }

    public LegsLayerManager getLegsLayerFor(LegsLayerManager.LegZone zone) {
        if (zone != null) {
            for (LegsLayerManager layer : legsLayers) {
                if (layer.getZones().contains(zone))
                    return layer;
            }
        }
        return legsLayerManager;
    }

    public LegsLayerManager getLegsLayerFor(LegsLayerManager.LegFlow flow) {
        if (flow != null) {
            for (LegsLayerManager layer : legsLayers) {
                if (layer.getFlows().contains(flow))
                    return layer;
            }
        }
        return legsLayerManager;
    }

    public List<VehiclesManager> getVehiclesLayers() {
        return Collections.unmodifiableList(vehiclesLayers);
    }

    public VehiclesManager getVehiclesManager() {
        return vehiclesManager;
    }

    public void setVehiclesManager(VehiclesManager layer) {
        // Only a layer already in vehiclesLayers can be selected.
        if (layer != null && vehiclesLayers.contains(layer))
            vehiclesManager = layer;
    }

}
