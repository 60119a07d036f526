package de.quavario.studio.tripsLegsFromCsv.diffZonesFlows;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.style.StylerFlowDiffFlow;
import de.quavario.studio.style.StylerFlowDiffZone;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingWorker;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * A Flow Comparison layer shows the difference between two aggregated movement
 * layers &mdash; two trip layers or two leg layers.
 *
 * <p>It holds references to the source layers rather than a copy; the
 * comparison keeps showing its numbers until it is recomputed explicitly.</p>
 *
 * <p>Zones match by zone id and flows by the flow id of the sources; counts
 * are kept per grouping key.</p>
 *
 * <p>Results are not kept on disk: {@link #compare} derives everything in
 * memory. The settings (layer choice, styles) can be saved to a file.</p>
 */
public class FlowComparisonManager {

    /** Whether the compared layers are trip or leg layers. */
    public static enum SourceKind {
        /**
         * The label is what toString shows.
         */
        TRIPS("Trips"), LEGS("Legs");
        private final String label;
        SourceKind(String s) { label = s; }
        @Override public String toString() { return label; }
    }

    /**
     * Shared by all instances so each gets a distinct id within one run.
     */
    private static final AtomicLong ID_SEQUENCE = new AtomicLong();

    // =========================================================================
    //  DEFINITION
    // =========================================================================

    /** Unique identifier per layer instance. */
    private final String layerId = "flowdiff-" + ID_SEQUENCE.incrementAndGet();

    /** User-given name ("1", "2", ...). */
    private String name = "1";

    private SourceKind sourceKind = SourceKind.TRIPS;

    /** Bindings to the two source layers &mdash; by ID, with the display name
     *  kept as a fallback. */
    private String layerIdA;
    private String layerNameA;
    private String layerIdB;
    private String layerNameB;

    private String labelA = "Empty";
    private String labelB = "Empty";

    // =========================================================================
    //  RESULT
    // =========================================================================

    /**
     * {@link #compare} builds a complete new result off the EDT and publishes
     * it by re-assigning these volatile fields, so readers see either the
     * previous result or the new one, never a half-rebuilt collection.
     */
    private volatile List<DiffZone> zones = new ArrayList<>();
    private volatile List<DiffFlow> flows = new ArrayList<>();

    /** Flow lookup by id, rebuilt by {@link #compare}. */
    private volatile Map<String, DiffFlow> flowLookup = new HashMap<>();

    private volatile Quadtree zoneSpatialIndex = new Quadtree();
    private volatile Quadtree flowSpatialIndex = new Quadtree();

    /** Union of the grouping keys found in either side, sorted. */
    private volatile List<String> groupKeys = new ArrayList<>();

    /** Description of the differences in zoning and aggregation between the
     *  two sides, or {@code null} when there are none. */
    private String zoningMismatch;

    // =========================================================================
    //  DISPLAY
    // =========================================================================

    private boolean drawZones = true;
    private boolean drawFlows = true;

    private float zoneTransparency = 0.6f;

    /** Multiplier for the flow widths. */
    private float flowWidthScale = 1.0f;

    /** Minimum absolute difference; never negative. */
    private int minAbsDiff = 0;

    // Stylers
    private StylerFlowDiffZone zoneStyler = new StylerFlowDiffZone();
    private StylerFlowDiffFlow flowStyler = new StylerFlowDiffFlow();

    // =========================================================================
    //  GETTERS / SETTERS
    // =========================================================================

    public String getLayerId() { return layerId; }

    /**
     * Blank or null names fall back to "1" for both reading and writing.
     */
    public String getName() { return (name != null && !name.isBlank()) ? name : "1"; }
    /**
     * Names are trimmed when stored.
     */
    public void setName(String name) { this.name = (name != null && !name.isBlank()) ? name.trim() : "1"; }
    public String getDisplayName() { return Layer.rowLabel("Flow Comparison", getName(), false); }
    @Override public String toString() { return getDisplayName(); }

    public SourceKind getSourceKind() { return sourceKind; }

    public String getLayerIdOfA() { return layerIdA; }
    public String getLayerIdOfB() { return layerIdB; }
    public String getLayerNameOfA() { return layerNameA; }
    public String getLayerNameOfB() { return layerNameB; }
    public String getLabelA() { return labelA; }
    public String getLabelB() { return labelB; }

    public boolean getDrawZones() { return drawZones; }
    public void setDrawZones(boolean drawZones) { this.drawZones = drawZones; }

    public boolean getDrawFlows() { return drawFlows; }
    public void setDrawFlows(boolean drawFlows) { this.drawFlows = drawFlows; }

    public float getZoneTransparency() { return zoneTransparency; }
    public void setZoneTransparency(float zoneTransparency) {
        // Clamped to 0..1, e.g. 1.4 becomes 1.0.
        this.zoneTransparency = Math.max(0.0f, Math.min(1.0f, zoneTransparency));
    }

    public float getFlowWidthScale() { return flowWidthScale; }
    public void setFlowWidthScale(float flowWidthScale) {
        // Floor of 0.1 keeps flows visible; there is no upper bound.
        this.flowWidthScale = Math.max(0.1f, flowWidthScale);
    }

    public int getMinAbsDiff() { return minAbsDiff; }
    /**
     * Negative input becomes 0, which keeps the never-negative rule.
     */
    public void setMinAbsDiff(int minAbsDiff) { this.minAbsDiff = Math.max(0, minAbsDiff); }

    public StylerFlowDiffZone getZoneStyler() { return zoneStyler; }
    public void setZoneStyler(StylerFlowDiffZone zoneStyler) {
        // A null styler is ignored, so the field is never null.
        if (zoneStyler != null) this.zoneStyler = zoneStyler;
    }

    public StylerFlowDiffFlow getFlowStyler() { return flowStyler; }
    public void setFlowStyler(StylerFlowDiffFlow flowStyler) {
        if (flowStyler != null) this.flowStyler = flowStyler;
    }

    /**
     * A read-only view of the current list; compare replaces the list and does not mutate it.
     */
    public Collection<DiffZone> getZones() { return Collections.unmodifiableCollection(zones); }

    public Collection<DiffFlow> getFlows() { return Collections.unmodifiableCollection(flows); }

    public DiffFlow getFlow(String flowId) { return flowLookup.get(flowId); }

    public Quadtree getZoneSpatialIndex() { return zoneSpatialIndex; }

    public Quadtree getFlowSpatialIndex() { return flowSpatialIndex; }

    public List<String> getGroupKeys() { return Collections.unmodifiableList(groupKeys); }

    public String getZoningMismatch() { return zoningMismatch; }

    /** @return true when a comparison has been computed. */
    public boolean hasData() { return !zones.isEmpty() || !flows.isEmpty(); }

    /** @return the number of rows (zones plus flows). */
    public int getRowCount() { return zones.size() + flows.size(); }

    /**
     * Drops the cached display shapes of all zones so the next paint rebuilds
     * them.
     */
    public void invalidateZoneShapeCache() {
        // Walks the current result only; zones of a later result start with an empty cache.
        for (DiffZone zone : zones) {
            zone.clearCache();
        }
    }

    // =========================================================================
    //  TYPES
    // =========================================================================

    /**
     * How a zone or flow is present in the comparison.
     */
    public static enum Presence {
        BOTH("Both"), A_ONLY("A only"), B_ONLY("B only");
        private final String label;
        Presence(String s) { label = s; }
        @Override public String toString() { return label; }
    }

    /**
     * One zone of the comparison: the geometry of the side that has it
     * (preferring side A) plus, per side, the incoming and outgoing flow
     * counts per grouping key.
     */
    public static final class DiffZone {

        private final String id;
        private final MStudioCoord center;
        private final Shape shape;

        private final Map<String, Integer> incomingA;
        private final Map<String, Integer> incomingB;
        private final Map<String, Integer> outgoingA;
        private final Map<String, Integer> outgoingB;

        private final Presence presence;
        private final FlowComparisonManager owner;

        /**
         * The maps are held as given; computeFrom passes fresh copies.
         */
        DiffZone(String id, MStudioCoord center, Shape shape,
                  Map<String, Integer> incomingA, Map<String, Integer> incomingB,
                  Map<String, Integer> outgoingA, Map<String, Integer> outgoingB,
                  Presence presence, FlowComparisonManager owner) {
            this.id = id;
            this.center = center;
            this.shape = shape;
            this.incomingA = incomingA;
            this.incomingB = incomingB;
            this.outgoingA = outgoingA;
            this.outgoingB = outgoingB;
            this.presence = presence;
            this.owner = owner;
        }

        public String id() { return id; }
        public MStudioCoord center() { return center; }
        public Shape shape() { return shape; }
        public Presence presence() { return presence; }
        public FlowComparisonManager owner() { return owner; }

        public Map<String, Integer> incomingA() { return incomingA; }
        public Map<String, Integer> incomingB() { return incomingB; }
        public Map<String, Integer> outgoingA() { return outgoingA; }
        public Map<String, Integer> outgoingB() { return outgoingB; }

        public int incomingCountA() { return sum(incomingA); }
        public int incomingCountB() { return sum(incomingB); }
        public int outgoingCountA() { return sum(outgoingA); }
        public int outgoingCountB() { return sum(outgoingB); }

        public int totalA() { return incomingCountA() + outgoingCountA(); }
        public int totalB() { return incomingCountB() + outgoingCountB(); }

        /**
         * Differences are always B minus A, so positive means more movement in B.
         */
        public int diffIncoming() { return incomingCountB() - incomingCountA(); }
        public int diffOutgoing() { return outgoingCountB() - outgoingCountA(); }
        public int diffTotal() { return totalB() - totalA(); }

        /** Absolute and relative difference of the total movement. The
         *  relative difference of a zone without any movement in A is
         *  infinite when B has movement. */
        public int absDiffTotal() { return Math.abs(diffTotal()); }
        public double relDiffTotal() { return relativeDifference(totalA(), totalB()); }

        /** Total difference of one grouping key. */
        public int diffOfGroup(String groupKey) {
            // A key absent on a side counts as zero, e.g. B in 3 out 2, A in 4 gives +1.
            return incomingB.getOrDefault(groupKey, 0) + outgoingB.getOrDefault(groupKey, 0)
                 - incomingA.getOrDefault(groupKey, 0) - outgoingA.getOrDefault(groupKey, 0);
        }

        // --- Display shape cache ---

        private Shape cachedDisplayShape = null;
        /**
         * Records the mode the cached shape was built for, so callers can detect a stale cache.
         */
        private boolean isCachedShapeOsm = false;

        public Shape getCachedShape() { return cachedDisplayShape; }
        public boolean isCachedShapeOsm() { return isCachedShapeOsm; }
        public void setCachedShape(Shape s, boolean osm) {
            this.cachedDisplayShape = s;
            this.isCachedShapeOsm = osm;
        }
        /**
         * The OSM flag is left as is, since a null shape is rebuilt anyway.
         */
        public void clearCache() { this.cachedDisplayShape = null; }
    }

    /**
     * One flow of the comparison, from {@code from} to {@code to}, with the
     * counts per grouping key per side. The from/to are resolved to the merged
     * zones by ID.
     */
    public static final class DiffFlow {

        private final String id;
        private final DiffZone from;
        private final DiffZone to;

        private final Map<String, Integer> countsA;
        private final Map<String, Integer> countsB;

        private final Presence presence;

        /** Whether the source flow (side A if present, else side B) covers
         *  both travel directions of this relation. */
        private final boolean bidirectional;

        private final FlowComparisonManager owner;

        DiffFlow(String id, DiffZone from, DiffZone to,
                 Map<String, Integer> countsA, Map<String, Integer> countsB,
                 Presence presence, boolean bidirectional, FlowComparisonManager owner) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.countsA = countsA;
            this.countsB = countsB;
            this.presence = presence;
            this.bidirectional = bidirectional;
            this.owner = owner;
        }

        public String id() { return id; }
        public DiffZone from() { return from; }
        public DiffZone to() { return to; }
        public Map<String, Integer> countsA() { return countsA; }
        public Map<String, Integer> countsB() { return countsB; }
        public Presence presence() { return presence; }
        public boolean bidirectional() { return bidirectional; }
        public FlowComparisonManager owner() { return owner; }

        public int countA() { return sum(countsA); }
        public int countB() { return sum(countsB); }

        public int diff() { return countB() - countA(); }

        public int absDiff() { return Math.abs(diff()); }

        public double relDiff() { return relativeDifference(countA(), countB()); }

        public int diffOfGroup(String groupKey) {
            return countsB.getOrDefault(groupKey, 0) - countsA.getOrDefault(groupKey, 0);
        }
    }

    // =========================================================================
    //  HELPERS
    // =========================================================================

    /** Sum of a count map, treating null values as zero. */
    private static int sum(Map<String, Integer> counts) {
        int sum = 0;
        for (Integer v : counts.values()) {
            // Null counts count as zero; sums can overflow int for huge counts.
            sum += (v == null ? 0 : v);
        }
        return sum;
    }

    /**
     * Relative difference as a ratio: {@code (b - a) / a}, so +0.25 means
     * 25 % more and -0.5 means 50 % less. Zero &rarr; non-zero is an infinite
     * relative change with the sign of {@code b}, zero &rarr; zero is no change.
     */
    private static double relativeDifference(int a, int b) {
        // Ratio relative to A, e.g. a=40, b=50 gives 0.25 and a=40, b=20 gives -0.5.
        if (a != 0) return (b - a) / (double) a;
        // Zero in both sides counts as no change rather than NaN.
        if (b == 0) return 0d;
        return b > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    }

    // =========================================================================
    //  COMPUTATION
    // =========================================================================

    /** Everything the computation needs from one side. */
    private static final class Side {

        /** zones by id in insertion order */
        private final Map<String, ZoneInput> zones = new LinkedHashMap<>();

        /** flows by id in insertion order */
        private final Map<String, FlowInput> flows = new LinkedHashMap<>();

        private final Set<String> groupKeys = new LinkedHashSet<>();

        private boolean aggregateBothDirections;
        private boolean timeLinked;

        /** human description of the zoning, for the mismatch message */
        private String zoningDescription = "";

        /** row count of the source layer */
        private int rowCount;

        static Side of(TripsLayerManager layer) {
            Side s = new Side();
            for (TripsLayerManager.TripZone zone : layer.getZones()) {
                // A later zone with the same id replaces the earlier one but keeps its first
                // insertion position.
                s.zones.put(zone.id(),
                        new ZoneInput(zone.id(), zone.center(), zone.shape(), zone.incoming(), zone.outgoing()));
                // Keys are collected from zones and flows, so a key seen only in zone counts still
                // appears.
                s.groupKeys.addAll(zone.incoming().keySet());
                s.groupKeys.addAll(zone.outgoing().keySet());
            }
            for (TripsLayerManager.TripFlow flow : layer.getFlows()) {
                s.flows.put(flow.id(), new FlowInput(flow.id(), flow.from().id(), flow.to().id(),
                        flow.counts(), flow.bidirectional()));
                s.groupKeys.addAll(flow.counts().keySet());
            }
            s.aggregateBothDirections = layer.isAggregateBothDirections();
            s.timeLinked = layer.isTimeLinked();
            s.zoningDescription = zoningDescriptionOf(layer.getGridType().name(),
                    layer.getCellSize(), layer.getActivePolygonLayerName());
            s.rowCount = layer.getRowCount();
            return s;
        }

        static Side of(LegsLayerManager layer) {
            Side s = new Side();
            for (LegsLayerManager.LegZone zone : layer.getZones()) {
                s.zones.put(zone.id(),
                        new ZoneInput(zone.id(), zone.center(), zone.shape(), zone.incoming(), zone.outgoing()));
                s.groupKeys.addAll(zone.incoming().keySet());
                s.groupKeys.addAll(zone.outgoing().keySet());
            }
            for (LegsLayerManager.LegFlow flow : layer.getFlows()) {
                s.flows.put(flow.id(), new FlowInput(flow.id(), flow.from().id(), flow.to().id(),
                        flow.counts(), flow.bidirectional()));
                s.groupKeys.addAll(flow.counts().keySet());
            }
            s.aggregateBothDirections = layer.isAggregateBothDirections();
            s.timeLinked = layer.isTimeLinked();
            s.zoningDescription = zoningDescriptionOf(layer.getGridType().name(),
                    layer.getCellSize(), layer.getActivePolygonLayerName());
            s.rowCount = layer.getRowCount();
            return s;
        }

        private static String zoningDescriptionOf(String gridType, double cellSize,
                                                   String polygonLayerName) {
            // The grid type name is compared as text; every other type is described by its cell
            // size, cut to whole meters.
            if ("POLYGONS_LAYER".equals(gridType)) {
                return "polygons (" + (polygonLayerName == null ? "all layers" : polygonLayerName) + ")";
            }
            // Cell sizes are truncated, so 250.7 and 250.2 give the same description and raise no
            // mismatch.
            return gridType.toLowerCase() + " grid, " + (long) cellSize + " m";
        }
    }

    /** One zone as the computation needs it. */
    private static final class ZoneInput {
        final String id;
        final MStudioCoord center;
        final Shape shape;
        final Map<String, Integer> incoming;
        final Map<String, Integer> outgoing;

        ZoneInput(String id, MStudioCoord center, Shape shape,
                  Map<String, Integer> incoming, Map<String, Integer> outgoing) {
            this.id = id;
            this.center = center;
            this.shape = shape;
            this.incoming = incoming;
            this.outgoing = outgoing;
        }
    }

    /** One flow as the computation needs it. */
    private static final class FlowInput {
        final String id; // flow id of the sources
        final String fromId;
        final String toId;
        final Map<String, Integer> counts;
        final boolean bidirectional;

        FlowInput(String id, String fromId, String toId, Map<String, Integer> counts,
                  boolean bidirectional) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.counts = counts;
            this.bidirectional = bidirectional;
        }
    }

    /**
     * Builds the comparison from the current layers on a background thread.
     *
     * <p>The source layers are read on the calling thread; the comparison
     * itself runs in a {@link SwingWorker}.</p>
     *
     * @param progressListener called with progress 0&ndash;100 on the EDT, or null.
     */
    public void compare(QuavaRioPanel mapPanel, Runnable callback, Consumer<Integer> progressListener) {
        // Read the sources on the calling thread
        Side a = readSide(mapPanel, layerIdA);
        Side b = readSide(mapPanel, layerIdB);
        if (a == null || b == null) {
            // The callback runs even when a side cannot be resolved, so callers always get their
            // continuation; the previous result stays in place.
            if (callback != null) callback.run();
            return;
        }
        // The mismatch text is set before the worker starts, so until it finishes it describes the
        // new sources while zones and flows still hold the previous result.
        zoningMismatch = describeZoningMismatch(a, b);

        SwingWorker<Void, Integer> worker = new SwingWorker<Void, Integer>() {
            @Override
            protected Void doInBackground() {
                // computeFrom runs off the EDT and touches only the Side snapshots plus the
                // volatile result fields; publish() hands progress back for process() on the EDT.
                computeFrom(a, b, progress -> publish(progress));
                return null;
            }

            @Override
            protected void process(List<Integer> chunks) {
                // publish may coalesce several values into one chunk list; only the latest value
                // matters.
                if (progressListener != null && !chunks.isEmpty()) {
                    progressListener.accept(chunks.get(chunks.size() - 1));
                }
            }

            @Override
            protected void done() {
                try {
                    get(); // surfaces worker exceptions
                    // This runs on the EDT after the new result is published, so it reads the
                    // fresh zones and flows.
                    fitDefaultStylesToTheData();
                    if (progressListener != null) progressListener.accept(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (callback != null) callback.run();
            }
        };
        worker.execute();
    }

    /** Synchronous variant of {@link #compare}. */
    public void compareNow(QuavaRioPanel mapPanel) {
        Side a = readSide(mapPanel, layerIdA);
        Side b = readSide(mapPanel, layerIdB);
        if (a == null || b == null) {
            return;
        }
        compareSides(a, b);
    }

    /**
     * Binds the two given layers as sides A and B and computes the comparison
     * synchronously.
     */
    public void compareDirectly(TripsLayerManager layerA, TripsLayerManager layerB) {
        setSourceA(layerA);
        setSourceB(layerB);
        compareSides(Side.of(layerA), Side.of(layerB));
    }

    /** Legs variant of {@link #compareDirectly(TripsLayerManager, TripsLayerManager)}. */
    public void compareDirectly(LegsLayerManager layerA, LegsLayerManager layerB) {
        setSourceA(layerA);
        setSourceB(layerB);
        compareSides(Side.of(layerA), Side.of(layerB));
    }

    /**
     * Same steps as the worker path, run synchronously on the calling thread and with no progress
     * reporting.
     */
    private void compareSides(Side a, Side b) {
        zoningMismatch = describeZoningMismatch(a, b);
        computeFrom(a, b, null);
        fitDefaultStylesToTheData();
    }

    private Side readSide(QuavaRioPanel mapPanel, String layerId) {
        if (mapPanel == null || layerId == null) {
            return null;
        }
        // sourceKind decides which layer list the ids are looked up in; a side bound as the other
        // kind resolves to null.
        if (sourceKind == SourceKind.TRIPS) {
            TripsLayerManager layer = mapPanel.getTripsLayerById(layerId);
            return layer == null ? null : Side.of(layer);
        }
        LegsLayerManager layer = mapPanel.getLegsLayerById(layerId);
        return layer == null ? null : Side.of(layer);
    }

    // =========================================================================
    //  SOURCE SELECTION
    // =========================================================================

    /** Binds side A to a trip layer. */
    public void setSourceA(TripsLayerManager layer) {
        sourceKind = SourceKind.TRIPS;
        // Id and display name are both stored so tripsLayerFor can fall back to the name when the
        // id no longer resolves.
        layerIdA = layer == null ? null : layer.getLayerId();
        layerNameA = layer == null ? null : layer.getDisplayName();
        // The label records the row count at binding time and is not refreshed when the layer
        // changes.
        labelA = describe(layer == null ? null : layer.getDisplayName(),
                layer == null ? 0 : layer.getRowCount(), "trips");
    }

    /** Binds side B to a trip layer. */
    public void setSourceB(TripsLayerManager layer) {
        // Every binding setter also sets sourceKind, so binding B to the other kind than A leaves
        // A's id looked up in the wrong list.
        sourceKind = SourceKind.TRIPS;
        layerIdB = layer == null ? null : layer.getLayerId();
        layerNameB = layer == null ? null : layer.getDisplayName();
        labelB = describe(layer == null ? null : layer.getDisplayName(),
                layer == null ? 0 : layer.getRowCount(), "trips");
    }

    /** Binds side A to a leg layer. */
    public void setSourceA(LegsLayerManager layer) {
        sourceKind = SourceKind.LEGS;
        layerIdA = layer == null ? null : layer.getLayerId();
        layerNameA = layer == null ? null : layer.getDisplayName();
        labelA = describe(layer == null ? null : layer.getDisplayName(),
                layer == null ? 0 : layer.getRowCount(), "legs");
    }

    /** Binds side B to a leg layer. */
    public void setSourceB(LegsLayerManager layer) {
        sourceKind = SourceKind.LEGS;
        layerIdB = layer == null ? null : layer.getLayerId();
        layerNameB = layer == null ? null : layer.getDisplayName();
        labelB = describe(layer == null ? null : layer.getDisplayName(),
                layer == null ? 0 : layer.getRowCount(), "legs");
    }

    private static String describe(String displayName, int rowCount, String rowsName) {
        return displayName == null ? "Empty" : (displayName + " \u2014 " + rowCount + " " + rowsName);
    }

    /** @return true when side A is bound to a layer ID. */
    public boolean isAReady() { return layerIdA != null; }

    public boolean isBReady() { return layerIdB != null; }

    /** Resolves side A/B to the live trip layer by ID, falling back to the
     *  display name. */
    public TripsLayerManager sourceLayerA(QuavaRioPanel mapPanel) {
        return tripsLayerFor(mapPanel, layerIdA, layerNameA);
    }

    public TripsLayerManager sourceLayerB(QuavaRioPanel mapPanel) {
        return tripsLayerFor(mapPanel, layerIdB, layerNameB);
    }

    /** Resolves side A/B to the live leg layer by ID, falling back to the
     *  display name. */
    public LegsLayerManager legsSourceLayerA(QuavaRioPanel mapPanel) {
        return legsLayerFor(mapPanel, layerIdA, layerNameA);
    }

    public LegsLayerManager legsSourceLayerB(QuavaRioPanel mapPanel) {
        return legsLayerFor(mapPanel, layerIdB, layerNameB);
    }

    private static TripsLayerManager tripsLayerFor(QuavaRioPanel mapPanel, String layerId, String layerName) {
        if (mapPanel == null) return null;
        if (layerId != null) {
            // The id lookup wins; the name scan returns the first layer with a matching display
            // name.
            TripsLayerManager byId = mapPanel.getTripsLayerById(layerId);
            if (byId != null) return byId;
        }
        if (layerName == null) return null;
        for (TripsLayerManager layer : mapPanel.getTripsLayers()) {
            if (layerName.equals(layer.getDisplayName())) {
                return layer;
            }
        }
        return null;
    }

    private static LegsLayerManager legsLayerFor(QuavaRioPanel mapPanel, String layerId, String layerName) {
        if (mapPanel == null) return null;
        if (layerId != null) {
            LegsLayerManager byId = mapPanel.getLegsLayerById(layerId);
            if (byId != null) return byId;
        }
        if (layerName == null) return null;
        for (LegsLayerManager layer : mapPanel.getLegsLayers()) {
            if (layerName.equals(layer.getDisplayName())) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Re-binds the sources by display name.
     */
    public boolean bindSourcesByName(QuavaRioPanel mapPanel, SourceKind kind, String nameA, String nameB) {
        return bindSources(mapPanel, kind, nameA, nameB, null, null);
    }

    /**
     * As {@link #bindSourcesByName}, but first tries the layer whose source
     * file name equals {@code bundleA}/{@code bundleB} &mdash; two layers may
     * share a display name. Fails when either side is missing or both sides
     * resolve to the same layer.
     */
    public boolean bindSources(QuavaRioPanel mapPanel, SourceKind kind, String nameA, String nameB,
                               String bundleA, String bundleB) {
        // A null kind falls back to TRIPS, matching the field's default.
        sourceKind = kind == null ? SourceKind.TRIPS : kind;
        boolean ok;
        if (sourceKind == SourceKind.TRIPS) {
            // The source file name is tried first because two layers may share a display name; the
            // display name is the fallback.
            TripsLayerManager a = tripsLayerBySourceFile(mapPanel, bundleA);
            if (a == null) a = tripsLayerFor(mapPanel, null, nameA);
            TripsLayerManager b = tripsLayerBySourceFile(mapPanel, bundleB);
            if (b == null) b = tripsLayerFor(mapPanel, null, nameB);
            // Binding fails unless both sides resolve to two distinct layers; on failure the
            // previous bindings stay, but sourceKind has already changed.
            if (a != null && b != null && a != b) {
                setSourceA(a);
                setSourceB(b);
                ok = true;
            }
            else {
                ok = false;
            }
        }
        else {
            LegsLayerManager a = legsLayerBySourceFile(mapPanel, bundleA);
            if (a == null) a = legsLayerFor(mapPanel, null, nameA);
            LegsLayerManager b = legsLayerBySourceFile(mapPanel, bundleB);
            if (b == null) b = legsLayerFor(mapPanel, null, nameB);
            if (a != null && b != null && a != b) {
                setSourceA(a);
                setSourceB(b);
                ok = true;
            }
            else {
                ok = false;
            }
        }
        return ok;
    }

    private static TripsLayerManager tripsLayerBySourceFile(QuavaRioPanel mapPanel, String sourceFileName) {
        if (mapPanel == null || sourceFileName == null) return null;
        for (TripsLayerManager layer : mapPanel.getTripsLayers()) {
            java.io.File src = layer.getSourceFile();
            if (src != null && src.getName().equals(sourceFileName)) {
                return layer;
            }
        }
        return null;
    }

    private static LegsLayerManager legsLayerBySourceFile(QuavaRioPanel mapPanel, String sourceFileName) {
        if (mapPanel == null || sourceFileName == null) return null;
        for (LegsLayerManager layer : mapPanel.getLegsLayers()) {
            java.io.File src = layer.getSourceFile();
            if (src != null && src.getName().equals(sourceFileName)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Describes why the two sides are not directly comparable, or returns null
     * when they are.
     */
    private String describeZoningMismatch(Side a, Side b) {
        List<String> problems = new ArrayList<>();
        if (!a.zoningDescription.equals(b.zoningDescription)) {
            problems.add("zoning: A uses " + a.zoningDescription
                    + ", B uses " + b.zoningDescription);
        }
        if (a.aggregateBothDirections != b.aggregateBothDirections) {
            problems.add("one side aggregates both directions of a relation into one flow "
                    + "and the other does not");
        }
        // Any time-linked side raises a note, even when both sides match.
        if (a.timeLinked || b.timeLinked) {
            // Stated on every comparison involving a time-linked side
            problems.add("a time-linked layer only aggregates the time bin the animation "
                    + "currently shows, so this compares that bin rather than the whole day");
        }
        // Problems are joined with "; ", and null means no differences.
        return problems.isEmpty() ? null : String.join("; ", problems);
    }

    /**
     * Computes zones and flows as the union by id of both sides; flows whose
     * endpoint zones are missing are dropped.
     *
     * @param progress called with 0&ndash;100, or null.
     */
    private void computeFrom(Side a, Side b, Consumer<Integer> progress) {
        // Union of the grouping keys, in sorted order
        Set<String> allGroupKeys = new TreeSet<>();
        allGroupKeys.addAll(a.groupKeys);
        allGroupKeys.addAll(b.groupKeys);

        // ---------------- zones ----------------
        Set<String> allZoneIds = new LinkedHashSet<>(a.zones.keySet());
        allZoneIds.addAll(b.zones.keySet());

        List<DiffZone> newZones = new ArrayList<>(allZoneIds.size());
        Map<String, DiffZone> zoneLookup = new HashMap<>();
        Quadtree newZoneIndex = new Quadtree();

        int done = 0;
        // Total counts every zone plus every flow of both sides, so flows present on both sides
        // and dropped flows make the bar stop short of 100; the floor of 1 avoids dividing by zero
        // when both sides are empty.
        int total = Math.max(1, allZoneIds.size() + a.flows.size() + b.flows.size());

        for (String zoneId : allZoneIds) {
            ZoneInput za = a.zones.get(zoneId);
            ZoneInput zb = b.zones.get(zoneId);

            // Side A's center and shape win when both sides have the zone, so differing geometry
            // in B is never shown or indexed.
            ZoneInput geometrySource = (za != null) ? za : zb; // prefer side A
            Presence presence = (za != null && zb != null) ? Presence.BOTH
                    : ((za != null) ? Presence.A_ONLY : Presence.B_ONLY);

            // Counts are copied into fresh maps so the result does not change when a source layer
            // later re-aggregates; a missing side becomes an empty map, so its sums are zero.
            DiffZone zone = new DiffZone(zoneId, geometrySource.center, geometrySource.shape,
                    copyOf(za == null ? null : za.incoming), copyOf(zb == null ? null : zb.incoming),
                    copyOf(za == null ? null : za.outgoing), copyOf(zb == null ? null : zb.outgoing),
                    presence, this);

            newZones.add(zone);
            zoneLookup.put(zoneId, zone);

            Rectangle2D bnd = geometrySource.shape.getBounds2D();
            // The index stores the bounding box of the shape; queries return candidates that still
            // need an exact test.
            newZoneIndex.insert(new Envelope(bnd.getMinX(), bnd.getMaxX(), bnd.getMinY(), bnd.getMaxY()), zone);

            done++;
            reportProgress(progress, done, total);
        }

        // ---------------- flows ----------------
        Set<String> allFlowIds = new LinkedHashSet<>(a.flows.keySet());
        allFlowIds.addAll(b.flows.keySet());

        List<DiffFlow> newFlows = new ArrayList<>(allFlowIds.size());
        Map<String, DiffFlow> newFlowLookup = new HashMap<>();
        Quadtree newFlowIndex = new Quadtree();

        for (String flowId : allFlowIds) {
            FlowInput fa = a.flows.get(flowId);
            FlowInput fb = b.flows.get(flowId);
            // Endpoints and direction come from side A when it has the flow, otherwise from B; the
            // other side's endpoints are not checked against them.
            FlowInput any = (fa != null) ? fa : fb;

            DiffZone fromZone = zoneLookup.get(any.fromId);
            DiffZone toZone = zoneLookup.get(any.toId);
            // Zones come from both sides, so this triggers only when a source flow names a zone id
            // that neither side's zone list contains.
            if (fromZone == null || toZone == null) {
                // an endpoint zone is not part of the comparison
                continue;
            }

            Presence presence = (fa != null && fb != null) ? Presence.BOTH
                    : ((fa != null) ? Presence.A_ONLY : Presence.B_ONLY);

            DiffFlow flow = new DiffFlow(flowId, fromZone, toZone,
                    copyOf(fa == null ? null : fa.counts), copyOf(fb == null ? null : fb.counts),
                    presence, any.bidirectional, this);

            newFlows.add(flow);
            newFlowLookup.put(flowId, flow);
            newFlowIndex.insert(flowEnvelope(fromZone, toZone), flow);

            done++;
            reportProgress(progress, done, total);
        }

        // ---------------- publish ----------------

        // Replace the results by volatile writes (see the volatile fields)
        zones = newZones;
        flows = newFlows;
        flowLookup = newFlowLookup;
        zoneSpatialIndex = newZoneIndex;
        flowSpatialIndex = newFlowIndex;
        // The TreeSet gives sorted keys, independent of which side named them first.
        groupKeys = new ArrayList<>(allGroupKeys);
    }

    /**
     * Fits the default styler rules to the largest absolute differences
     * &mdash; but only when the user has not customized a styler.
     */
    private void fitDefaultStylesToTheData() {
        int maxAbsDiffTotal = 0;
        for (DiffZone z : zones) {
            maxAbsDiffTotal = Math.max(maxAbsDiffTotal, z.absDiffTotal());
        }
        int maxAbsDiff = 0;
        for (DiffFlow f : flows) {
            maxAbsDiff = Math.max(maxAbsDiff, f.absDiff());
        }

        // Default styles use the absolute differences (style "diff")
        if (maxAbsDiffTotal > 0 && !zoneStyler.isCustomized()) {
            zoneStyler.applyGeneratedRules(StylerFlowDiffZone.getDiffRules(maxAbsDiffTotal, "diff"));
        }
        if (maxAbsDiff > 0 && !flowStyler.isCustomized()) {
            flowStyler.applyGeneratedRules(StylerFlowDiffFlow.getDiffRules(maxAbsDiff, "diff"));
        }
    }

    /** An envelope containing both zone centers and the control point of the
     *  curved flow line, with a margin. */
    private static Envelope flowEnvelope(DiffZone from, DiffZone to) {
        // Worked example: from (0,0) to (1000,0) gives midpoint (500,0) and control point
        // (500,500), and the envelope covers x 0..1000 and y 0..500 before the margin.
        double dx = to.center().getX() - from.center().getX();
        double dy = to.center().getY() - from.center().getY();
        double mx = (from.center().getX() + to.center().getX()) / 2.0;
        double my = (from.center().getY() + to.center().getY()) / 2.0;
        // Control point offset perpendicular to the line
        double px = mx - dy * 0.5;
        double py = my + dx * 0.5;
        // JTS Envelope orders its min and max itself, so from/to need not be sorted.
        Envelope env = new Envelope(from.center().getX(), to.center().getX(),
                from.center().getY(), to.center().getY());
        env.expandToInclude(px, py);
        // The 2000 margin is in the coordinate units of the zone centers and keeps the drawn curve
        // inside the indexed box.
        env.expandBy(2000.0); // room for the rendered curve
        return env;
    }

    /**
     * Null becomes an empty map so count sums never see null.
     */
    private static Map<String, Integer> copyOf(Map<String, Integer> map) {
        return (map == null) ? new HashMap<>() : new HashMap<>(map);
    }

    private static void reportProgress(Consumer<Integer> progress, int done, int total) {
        if (progress == null) {
            return;
        }
        // Progress is reported only every 500 items, so a comparison with fewer than 500 zones and
        // flows reports nothing until done() sends 100; the value is done/total scaled to 0–100,
        // e.g. 1500 of 3000 gives 50.
        if ((done % 500) != 0) {
            return;
        }
        progress.accept((int) (done / (double) total * 100));
    }

    // =========================================================================
    //  SETTINGS (persisted)
    // =========================================================================

    /**
     * The persistable part of a Flow Comparison layer.
     *
     * <p>The computed result is not part of it &mdash; it can be recomputed
     * from the referenced layers.</p>
     */
    public static class Settings implements Serializable {
        /**
         * Changing the field layout of Settings breaks loading of existing files unless this stays
         * compatible.
         */
        private static final long serialVersionUID = 1L;

        public String name = "1";
        public SourceKind sourceKind = SourceKind.TRIPS;
        public String layerNameA;
        public String layerNameB;

        /**
         * Source file names of the two layers, used to re-bind the sources
         * before falling back to the display names.
         */
        public String bundleFileA;
        public String bundleFileB;

        public boolean drawZones = true;
        public boolean drawFlows = true;
        public float zoneTransparency = 0.6f;
        public float flowWidthScale = 1.0f;
        public int minAbsDiff = 0;
        public StylerFlowDiffZone zoneStyler;
        public StylerFlowDiffFlow flowStyler;
    }

    public Settings exportSettings() {
        Settings s = new Settings();
        s.name = getName();
        s.sourceKind = sourceKind;
        // Layer ids are not exported because they are not stable across runs.
        s.layerNameA = layerNameA;
        s.layerNameB = layerNameB;
        s.drawZones = drawZones;
        s.drawFlows = drawFlows;
        s.zoneTransparency = zoneTransparency;
        // Fields go out raw; applySettings clamps them on the way back in.
        s.flowWidthScale = flowWidthScale;
        s.minAbsDiff = minAbsDiff;
        // The styler object itself is stored, not a copy.
        s.zoneStyler = zoneStyler;
        s.flowStyler = flowStyler;
        return s;
    }

    public void applySettings(Settings s) {
        if (s == null) {
            return;
        }
        setName(s.name);
        // Source bindings are not restored here; bindSources does that with the names and file
        // names.
        sourceKind = (s.sourceKind == null) ? SourceKind.TRIPS : s.sourceKind;
        drawZones = s.drawZones;
        drawFlows = s.drawFlows;
        // Setters are used so loaded values are clamped like user input.
        setZoneTransparency(s.zoneTransparency);
        setFlowWidthScale(s.flowWidthScale);
        setMinAbsDiff(s.minAbsDiff);
        if (s.zoneStyler != null) {
            zoneStyler = s.zoneStyler;
        }
        if (s.flowStyler != null) {
            flowStyler = s.flowStyler;
        }
    }

    // -------------------------------------------------------------------------
    //  Gzipped settings files
    // -------------------------------------------------------------------------

    public void saveSettingsToFile(File file, String bundleFileA, String bundleFileB) throws IOException {
        Settings s = exportSettings();
        s.bundleFileA = bundleFileA;
        s.bundleFileB = bundleFileB;
        // The file holds gzip-compressed Java serialization of Settings.
        try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            oos.writeObject(s);
        }
    }

    /** Saves the settings without source file names. */
    public void saveSettingsToFile(File file) throws IOException {
        // The file name fields stay null, so rebinding later relies on display names.
        try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            oos.writeObject(exportSettings());
        }
    }

    /** Returns the settings object; the caller applies it. */
    public static Settings loadSettingsFromFile(File file) throws IOException, ClassNotFoundException {
        // Reading is done through MStudioSerialization.newObjectInputStream; the cast fails for
        // another stored type.
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = MStudioSerialization.newObjectInputStream(new GZIPInputStream(fis))) {
            return (Settings) ois.readObject();
        }
    }
}
