package de.quavario.studio.drtFromCsv;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.Layer;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.style.StylerDrtFlow;
import de.quavario.studio.style.StylerDrtLeg;
import de.quavario.studio.style.StylerDrtZone;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Container holding the loaded DRT "Legs (CSV)" layers.
 *
 * <p>Each mode owns a single {@link DrtLegsLayerManager}, shared by the mode's
 * three sub-layers (Legs / Zones / Flows).
 *
 * <p>Visibility flags are tracked per (mode, kind), so each sub-layer of a
 * mode can be shown or hidden on its own.
 */
public class DrtDataRegistry {

    /** Sub-layer kind for visibility lookups. */
    public enum DrtLayerKind { LEGS, ZONES, FLOWS }

    /** Per-mode container: a single shared data manager plus visibility/styler/sidecar metadata. */
    public static class DrtMode implements CrsLayer {
        /**
         * A generated id of the form drt-csv-N that stays fixed; only the display name changes on
         * rename.
         */
        private final String layerId;
        private String name;
        private String mode;
        private File sourceDirectory;
        private final DrtLegsLayerManager legs;
        private File legsFile;
        /** Vehicle statistics of a DRT iteration (null when absent). */
        private DrtIterationStats vehicleStats;
        private File vehicleStatsFile;
        /** Customer statistics of a DRT iteration (null when absent). */
        private DrtIterationStats customerStats;
        private File customerStatsFile;
        // Default visibility (set in the constructor): LEGS off, ZONES on, FLOWS off.
        private final EnumMap<DrtLayerKind, Boolean> layerVisibility = new EnumMap<>(DrtLayerKind.class);
        // Per-layer stylers.
        private StylerDrtLeg legStyler = new StylerDrtLeg();
        private StylerDrtZone zoneStyler = new StylerDrtZone();
        private StylerDrtFlow flowStyler = new StylerDrtFlow();
        // Visual params carried per mode.
        private float legWidthScale = 1f;
        private float zoneTransparency = 0.6f;
        private float flowWidthScale = 1f;
        private int minFlowCount = 1;

        DrtMode(String layerId, String name, String mode) {
            this.layerId = layerId;
            this.name = name;
            this.mode = mode;
            // The legs manager is created once per mode and shared by its Legs, Zones and Flows
            // sub-layers.
            this.legs = new DrtLegsLayerManager(name);
            this.layerVisibility.put(DrtLayerKind.LEGS, false);
            this.layerVisibility.put(DrtLayerKind.ZONES, true);
            this.layerVisibility.put(DrtLayerKind.FLOWS, false);
        }
        public String getLayerId() { return layerId; }
        public String getName() { return name; }
        public void setName(String n) {
            // Blank or null names are ignored, so a mode always keeps a non-blank name.
            if (n == null || n.isBlank()) return;
            this.name = n.trim();
            // Keep the inner manager's label aligned with the layer name.
            legs.setLabel(this.name);
        }
        public String getMode() { return mode; }
        public void setMode(String m) {
            if (m == null || m.isBlank()) return;
            this.mode = m.trim();
        }
        public File getSourceDirectory() { return sourceDirectory; }
        public void setSourceDirectory(File dir) { this.sourceDirectory = dir; }
        public DrtLegsLayerManager getLegs() { return legs; }

        public boolean isVisible(DrtLayerKind kind) {
            // Kinds with no entry count as hidden rather than raising an error.
            return Boolean.TRUE.equals(layerVisibility.get(kind));
        }
        public void setVisible(DrtLayerKind kind, boolean v) {
            layerVisibility.put(kind, v);
        }
        public boolean isAnyLayerVisible() {
            for (DrtLayerKind k : DrtLayerKind.values()) if (isVisible(k)) return true;
            return false;
        }
        public void setAllLayersVisible(boolean v) {
            for (DrtLayerKind k : DrtLayerKind.values()) setVisible(k, v);
        }

        // --- Styler accessors ---

        public StylerDrtLeg  getLegStyler()  { return legStyler;  }
        public StylerDrtZone getZoneStyler() { return zoneStyler; }
        public StylerDrtFlow getFlowStyler() { return flowStyler; }

        /**
         * Null stylers are ignored, so the getters never return null.
         */
        public void setLegStyler(StylerDrtLeg s)   { if (s != null) this.legStyler  = s; }
        public void setZoneStyler(StylerDrtZone s) { if (s != null) this.zoneStyler = s; }
        public void setFlowStyler(StylerDrtFlow s) { if (s != null) this.flowStyler = s; }

        // --- Visual param accessors (per-mode) ---

        public float getLegWidthScale() { return legWidthScale; }
        public void  setLegWidthScale(float v) { this.legWidthScale = v; }

        public float getZoneTransparency() { return zoneTransparency; }
        public void  setZoneTransparency(float v) { this.zoneTransparency = v; }

        public float getFlowWidthScale() { return flowWidthScale; }
        public void  setFlowWidthScale(float v) { this.flowWidthScale = v; }

        public int getMinFlowCount() { return minFlowCount; }
        public void setMinFlowCount(int v) { this.minFlowCount = v; }

        public File getLegsFile() { return legsFile; }
        public void setLegsFile(File f) { this.legsFile = f; }

        public DrtIterationStats getVehicleStats() { return vehicleStats; }
        public void setVehicleStats(DrtIterationStats s, File f) { this.vehicleStats = s; this.vehicleStatsFile = f; }
        public File getVehicleStatsFile() { return vehicleStatsFile; }

        public DrtIterationStats getCustomerStats() { return customerStats; }
        public void setCustomerStats(DrtIterationStats s, File f) { this.customerStats = s; this.customerStatsFile = f; }
        public File getCustomerStatsFile() { return customerStatsFile; }

        // --- CrsLayer: delegated to the legs manager ---

        @Override public LayerCrs layerCrs() { return legs.layerCrs(); }

        @Override public String crsLabel() { return "DRT (" + getName() + ")"; }

        /**
         * false reprojects the current rows; reprojectFresh passes true for the other path of the
         * same manager call.
         */
        @Override public void reproject(UnaryOperator<MStudioCoord> op) { legs.reprojectRows(false, op); }

        @Override public void reprojectFresh(UnaryOperator<MStudioCoord> op) { legs.reprojectRows(true, op); }

        @Override public boolean hasCoordinates() { return legs.hasData(); }

        /** Aggregate statistics for this layer, computed from the legs matching the current
         *  filters ({@code legs.getLegsMatchingFilters()}) and whatever vehicle/customer stats
         *  are attached. See {@link DrtStatistics}. */
        public DrtStatistics computeStatistics() {
            return DrtStatistics.compute(legs, legs.getLegsMatchingFilters(), vehicleStats, customerStats);
        }
    }

    private final List<DrtMode> layers = new ArrayList<>();
    private String activeLayerId = null;
    /**
     * Only ever increments and is never reset, even by clear, so layer ids are not reused while
     * this registry exists.
     */
    private int layerCounter = 0;
    private PolygonLayerManager polygonManager;

    /**
     * Set the project's {@link PolygonLayerManager}. It is passed to every
     * registered mode's {@link DrtLegsLayerManager} and to modes added later.
     */
    public void setPolygonLayerManager(PolygonLayerManager mgr) {
        this.polygonManager = mgr;
        // Propagate to already-registered modes.
        for (DrtMode m : layers) m.getLegs().setPolygonLayerManager(mgr);
    }

    /**
     * Register a freshly-loaded mode and return its layer record.
     *
     * @param mode            the {@code mode} tag for this layer
     * @param wantedName      caller-supplied layer name; falls back to the
     *                        mode name if null or blank
     * @param sourceDirectory directory containing the loaded CSVs
     */
    public DrtMode addLayer(String mode, String wantedName, File sourceDirectory) {
        String base = (wantedName != null && !wantedName.isBlank()) ? wantedName : mode;
        // Collision-safe: never reuse an existing layer's name.
        String name = Layer.uniqueLayerName(base, layerNames());
        DrtMode m = new DrtMode("drt-csv-" + (++layerCounter), name, mode);
        m.setSourceDirectory(sourceDirectory);
        if (polygonManager != null) m.getLegs().setPolygonLayerManager(polygonManager);
        layers.add(m);
        // The first mode added becomes active; later additions do not change the active mode.
        if (activeLayerId == null) activeLayerId = m.getLayerId();
        return m;
    }

    public DrtMode getById(String layerId) {
        if (layerId == null) return null;
        for (DrtMode m : layers) if (m.getLayerId().equals(layerId)) return m;
        return null;
    }

    public DrtMode getByName(String name) {
        if (name == null) return null;
        for (DrtMode m : layers) {
            // Matches case-insensitively and returns the first mode in list order.
            if (m.getName().equalsIgnoreCase(name)) return m;
        }
        return null;
    }

    /**
     * Return the mode already registered for {@code (directory, mode)}, or {@code null}.
     * Mode and canonical directory path are compared case-insensitively; a mode without a
     * source directory matches only a {@code null} directory.
     */
    public DrtMode findForSource(File directory, String mode) {
        if (mode == null) return null;
        String wantedDir = canonicalPath(directory);
        for (DrtMode m : layers) {
            if (!mode.equalsIgnoreCase(m.getMode())) continue;
            String haveDir = canonicalPath(m.getSourceDirectory());
            // A mode with a directory never matches a null directory, and a mode without one never
            // matches a given directory.
            if (haveDir != null && wantedDir != null) {
                if (haveDir.equalsIgnoreCase(wantedDir)) return m;
            } else if (haveDir == null && wantedDir == null) {
                return m;
            }
        }
        return null;
    }

    private static String canonicalPath(File dir) {
        if (dir == null) return null;
        try { return dir.getCanonicalPath(); }
        catch (IOException e) { return dir.getAbsolutePath(); }
    }

    /** Names of every registered mode, in list order. */
    public List<String> layerNames() {
        List<String> names = new ArrayList<>();
        for (DrtMode m : layers) names.add(m.getName());
        return names;
    }

    /** Rename a mode to a name not used by any other mode (via {@link Layer#uniqueLayerName})
     *  and return that name. Returns {@code null} when {@code layer} is {@code null}. The
     *  {@code layerId} is left untouched. */
    public String renameLayer(DrtMode layer, String wantedName) {
        if (layer == null) return null;
        List<String> taken = new ArrayList<>();
        // The layer's own current name is excluded, so renaming it to its present name keeps that
        // name unchanged.
        for (DrtMode m : layers) if (m != layer) taken.add(m.getName());
        String name = Layer.uniqueLayerName(wantedName, taken);
        layer.setName(name);
        return name;
    }

    /** True when {@code layer} is currently registered in this registry. */
    public boolean contains(DrtMode layer) {
        return layer != null && layers.contains(layer);
    }

    /** Position of {@code layer} in the layer list, or {@code -1} if absent. */
    public int indexOf(DrtMode layer) {
        return layers.indexOf(layer);
    }

    /** Re-insert a previously-removed {@code layer} at {@code index} (clamped) — undo of a
     *  layer removal. No-op if null or already registered. */
    public void insertLayer(int index, DrtMode layer) {
        if (layer == null || layers.contains(layer)) return;
        // The index is clamped to 0..size, so an out-of-range undo index puts the layer at either
        // end instead of throwing.
        int at = Math.max(0, Math.min(index, layers.size()));
        layers.add(at, layer);
        if (polygonManager != null) layer.getLegs().setPolygonLayerManager(polygonManager);
        if (activeLayerId == null) activeLayerId = layer.getLayerId();
    }

    /** Copy of the registered modes in their current order. */
    public List<DrtMode> getModes() { return new ArrayList<>(layers); }

    /** Reorder the modes to match the given layer-id sequence. Ids not present are skipped;
     *  registered modes missing from the list keep their relative order at the end. */
    public void reorderTo(List<String> layerIds) {
        if (layerIds == null || layerIds.isEmpty()) return;
        List<DrtMode> ordered = new ArrayList<>();
        for (String id : layerIds) {
            DrtMode layer = getById(id);
            // Repeated ids are added once; unknown ids are dropped.
            if (layer != null && !ordered.contains(layer)) ordered.add(layer);
        }
        for (DrtMode layer : layers) if (!ordered.contains(layer)) ordered.add(layer);
        layers.clear();
        layers.addAll(ordered);
    }

    /** All mode layer ids in their current order. */
    public List<String> layerIds() {
        List<String> ids = new ArrayList<>();
        for (DrtMode m : layers) ids.add(m.getLayerId());
        return ids;
    }

    /** Names of every registered DRT mode. Same output as {@link #layerNames()}. */
    public List<String> getModeNames() {
        return layerNames();
    }

    /** Count of registered DRT modes. */
    public int size() {
        return layers.size();
    }

    /** Remove a mode from the registry, re-selecting the active layer if it was removed. */
    public void remove(DrtMode layer) {
        if (layer == null) return;
        layers.remove(layer);
        // When the active mode is removed the first remaining mode becomes active, or null when
        // none are left.
        if (layer.getLayerId().equals(activeLayerId)) {
            activeLayerId = layers.isEmpty() ? null : layers.get(0).getLayerId();
        }
    }

    /** Remove every mode. */
    public void clear() {
        layers.clear();
        activeLayerId = null;
    }

    public List<DrtMode> getVisibleModes(DrtLayerKind kind) {
        List<DrtMode> result = new ArrayList<>();
        for (DrtMode m : layers) {
            // Modes without legs data are left out even when the kind is switched on.
            if (m.isVisible(kind) && m.getLegs().hasData()) result.add(m);
        }
        return result;
    }

    public List<DrtMode> getModesWithData() {
        List<DrtMode> result = new ArrayList<>();
        for (DrtMode m : layers) if (m.getLegs().hasData()) result.add(m);
        return result;
    }

    /**
     * Set visibility for one sub-layer kind across every mode at once.
     */
    public void setLayerVisibleForAllModes(DrtLayerKind kind, boolean visible) {
        for (DrtMode m : layers) m.setVisible(kind, visible);
    }

    public boolean isLayerVisibleForAnyMode(DrtLayerKind kind) {
        return !getVisibleModes(kind).isEmpty();
    }

    /** True when any mode has data and at least one visible sub-layer. */
    public boolean hasVisibleData() {
        for (DrtMode m : layers) {
            if (m.getLegs().hasData() && m.isAnyLayerVisible()) return true;
        }
        return false;
    }

    /** Order-sensitive signature over every mode's layer id, per-kind
     *  visibility (LEGS/ZONES/FLOWS) and whether it has legs data. */
    public int visibilitySignature() {
        // Uses the same 31-multiplier scheme as List.hashCode, so both reordering and any
        // visibility or data change alter the value.
        int hash = 1;
        for (DrtMode m : layers) {
            hash = 31 * hash + m.getLayerId().hashCode();
            for (DrtLayerKind k : DrtLayerKind.values()) {
                hash = 31 * hash + (m.isVisible(k) ? 1 : 0);
            }
            hash = 31 * hash + (m.getLegs().hasData() ? 1 : 0);
        }
        return hash;
    }

    public String getActiveLayerId() {
        return activeLayerId;
    }

    public void setActiveLayerId(String layerId) {
        // Unknown ids are ignored, so the active id is null or a registered mode, apart from the
        // unchecked value set by insertLayer.
        if (layerId == null || getById(layerId) != null) {
            this.activeLayerId = layerId;
        }
    }

    public DrtMode getActiveMode() {
        return getById(activeLayerId);
    }

    public DrtLegsLayerManager getActiveLegs() {
        DrtMode m = getActiveMode();
        return m == null ? null : m.getLegs();
    }

    public boolean hasActiveData() {
        DrtLegsLayerManager legs = getActiveLegs();
        return legs != null && legs.hasData();
    }

    public boolean hasAnyMode() {
        return !layers.isEmpty();
    }

    public boolean hasData() {
        for (DrtMode m : layers) {
            if (m.getLegs().hasData()) return true;
        }
        return false;
    }

    public void updateCurrentTime(double time) {
        for (DrtMode m : layers) m.getLegs().updateCurrentTime(time);
    }

    /** True iff any mode's legs manager is time-linked. */
    public boolean isAnyTimeLinked() {
        for (DrtMode m : layers) if (m.getLegs().isTimeLinked()) return true;
        return false;
    }
}
