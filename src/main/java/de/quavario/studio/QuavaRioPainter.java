package de.quavario.studio;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.studio.heatmap.HeatmapManager;
import de.quavario.studio.heatmap.HeatmapSource;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;

import de.quavario.analysis.ActivityAnalysisHandler.ActivityDelta;
import de.quavario.analysis.ActivityAnalysisHandler.PersonActivityInfo;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.DataPair;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.diffMapNetwork.NetworkComparisonManager;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.diffMapTransit.ScheduleSnapshot;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.network.NetworkChangeTimeline;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.signals.SignalMapGeometry;
import de.quavario.studio.signals.SignalPainter;
import de.quavario.studio.signals.SignalStyle;
import de.quavario.studio.style.StyleRuleGenerator;
import de.quavario.studio.style.StylerActivityEvent;
import de.quavario.studio.style.StylerActivityPlan;
import de.quavario.studio.style.StylerCounts;
import de.quavario.studio.style.StylerDrtFlow;
import de.quavario.studio.style.StylerDrtLeg;
import de.quavario.studio.style.StylerDrtZone;
import de.quavario.studio.style.StylerFacility;
import de.quavario.studio.style.StylerFlowDiffFlow;
import de.quavario.studio.style.StylerFlowDiffZone;
import de.quavario.studio.style.StylerLeg;
import de.quavario.studio.style.StylerLegFlow;
import de.quavario.studio.style.StylerLegPlan;
import de.quavario.studio.style.StylerLegZone;
import de.quavario.studio.style.StylerLink;
import de.quavario.studio.style.StylerNetworkComparison;
import de.quavario.studio.style.StylerNode;
import de.quavario.studio.style.StylerPersonFromEvents;
import de.quavario.studio.style.StylerPolygon;
import de.quavario.studio.style.StylerStop;
import de.quavario.studio.style.StylerTrain;
import de.quavario.studio.style.StylerTransitLine;
import de.quavario.studio.style.StylerTransitRouteComparison;
import de.quavario.studio.style.StylerTransitStopComparison;
import de.quavario.studio.style.StylerTrip;
import de.quavario.studio.style.StylerTripFlow;
import de.quavario.studio.style.StylerTripZone;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.style.StylerXyTime;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimeManager;
import de.quavario.studio.xyt.XyTimePoint;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.index.quadtree.Quadtree;

public class QuavaRioPainter {

    // --- Core References ---
    private final QuavaRioPanel panel;
    private final LegendPainter legendPainter;
    private final MapDecorationsPainter decorationsPainter;

    // --- Memory Caches ---
    private final List<Rectangle2D> screenLabelBounds = new ArrayList<>();

	// Collected labels from all layers that are drawn after all shapes have been painted
	private final List<PendingLabel> pendingLabels = new ArrayList<>();

    /**
     * Queued label: the bounds serve for overlap tests against the labels already placed, and the
     * command draws it once it is accepted.
     */
    private static class PendingLabel implements Comparable<PendingLabel> {
        double priorityValue;
        Rectangle2D screenBounds;
        Runnable drawCommand;

        public PendingLabel(double priorityValue, Rectangle2D screenBounds, Runnable drawCommand) {
            this.priorityValue = priorityValue;
            this.screenBounds = screenBounds;
            this.drawCommand = drawCommand;
        }

        @Override
        public int compareTo(PendingLabel o) {
            // Sortiert in absteigender Reihenfolge (wichtigstes Label zuerst)
            return Double.compare(o.priorityValue, this.priorityValue);
        }
    }

    // bitmap cache for a per-link layer: one transparent ARGB image per layer
    private static final class LinkCache {
        BufferedImage image = null;
        double lastViewX = 0.0, lastViewY = 0.0;       // view center the image was drawn at
        double lastViewScale = 0.0;                    // scale the image was drawn at...
        int lastPanelWidth = 0, lastPanelHeight = 0;   // ...and for that panel size
        boolean forceRedraw = false;                   // redraw regardless of view
        long lastProcessedTimeBin = -1;
        int lastProcessedChangeStep = -1;

        // Recorded paint ops of the last full build; lets a line-width change
        // re-rasterize without rebuilding the draw list.
        LayerDrawList drawList = null;
        float lastWidthUnit = Float.NaN;               // the unit those shapes were built for

        /** On-screen line-width size-step rasterizer - see {@link SizeStep}. */
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, LinkCache> linkCaches = new HashMap<>();
    // Modus für die dynamische Darstellung von Links
    private boolean dynamicLinkMode = false;

    private NodeCache nodeCacheFor(String layerId) {
        return nodeCaches.computeIfAbsent(layerId, id -> new NodeCache());
    }

    private LinkCache linkCacheFor(String layerId) {
        return linkCaches.computeIfAbsent(layerId, id -> new LinkCache());
    }

    private static final class FacilityCache {
        BufferedImage image = null;
        double lastViewX = 0.0;
        double lastViewY = 0.0;
        double lastViewScale = 0.0;
        int lastWidth = 0;
        int lastHeight = 0;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;
        LayerDrawList drawList = null;
        double lastSize = Double.NaN;               // the size those shapes were built for

        /** pacing for the background size-step re-raster (see paintFacilities). */
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, FacilityCache> facilityCaches = new HashMap<>();

    private FacilityCache facilityCacheFor(String layerId) {
        return facilityCaches.computeIfAbsent(layerId, id -> new FacilityCache());
    }

    /** Raster mode caches each layer's nodes as one image, rebuilt only when view or data changes. */
    private static final class NodeCache {
        BufferedImage image = null;
        double lastViewX = 0.0;
        double lastViewY = 0.0;
        double lastViewScale = 0.0;
        int lastWidth = 0;
        int lastHeight = 0;
        int lastSelectionHash = 0;
        double lastRadius = -1.0;
        boolean forceRedraw = false;
        long lastProcessedTimeBin = -1;

        /** World-space shape list recorded on the last rebuild; replayed for size-only changes. */
        LayerDrawList drawList = null;

        /** On-screen radius size-step rasterizer - see {@link SizeStep}. */
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, NodeCache> nodeCaches = new HashMap<>();
	/**
	 * Render state for one layer's activity cache: the cached image plus the view/time
	 * it was last painted at and the activity set it represents.
	 */
    private static final class ActivityCache {
        BufferedImage image = null;
        double lastViewX = 0;
        double lastViewY = 0;
        double lastViewScale = 0;
        int lastWidth = 0;
        int lastHeight = 0;
		/**
		 * Negative start values make the first frame count as a style change and a reset of the
		 * painted time.
		 */
		double lastSize = -1;

        double lastPaintedTime = -1.0;
        final Set<ActivityAnalysisHandler.PersonActivityInfo> visible = new HashSet<>();
    }
	/**
	 * One render cache per layer id, created on demand and dropped by invalidateActivityCache.
	 */
	private final Map<String, ActivityCache> activityCaches = new HashMap<>();

    private ActivityCache activityCacheFor(String layerId) {
        return activityCaches.computeIfAbsent(layerId, id -> new ActivityCache());
    }
    private Map<String, BufferedImage> iconSpriteCache = new HashMap<>();
	/**
	 * Keyed by identity, so two equal activity records still get their own cached rule.
	 */
	private Map<PersonActivityInfo, StyleRule> activityStyleCache = new IdentityHashMap<>();
    private final Map<String, Map<Id<Link>, Map<String, Object>>> dynamicAttributeCaches = new ConcurrentHashMap<>();
    private boolean isContinuousUpdateRequired = false;

	/**
	 * Cached bitmap of one population layer's plan legs, plus the view, size, selection and leg
	 * width it was drawn with; a change in any of these, or forceRedraw, means the image is stale.
	 */
    private static final class PlanLegCache {
        BufferedImage image = null;
        double lastViewX = 0.0, lastViewY = 0.0;
        double lastViewScale = 0.0;
        int lastWidth = 0, lastHeight = 0;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;

        /** Shape stream behind {@code image} - the input for size-step rasters and replays. */
        LayerDrawList drawList = null;
		/**
		 * NaN never compares equal to any width, so the first paint always counts as a change.
		 */
		float lastLegWidth = Float.NaN;

        /** On-screen leg-width size-step rasterizer - see {@link SizeStep}. */
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, PlanLegCache> planLegCaches = new HashMap<>();
    private PlanLegCache planLegCacheFor(String layerId) {
        return planLegCaches.computeIfAbsent(layerId, id -> new PlanLegCache());
    }
    private static final class PlanActCache {
        BufferedImage image = null;
        double lastViewX = 0.0, lastViewY = 0.0;
        double lastViewScale = 0.0;
        int lastWidth = 0, lastHeight = 0;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;

        /** Shape stream behind {@code image} - the input for size-step rasters and replays. */
        LayerDrawList drawList = null;
        /** Size the image was stamped with; {@code NaN} until the first stamp. */
        double lastSize = Double.NaN;

        /** On-screen marker-size size-step rasterizer - see {@link SizeStep}. */
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, PlanActCache> planActCaches = new HashMap<>();
    private PlanActCache planActCacheFor(String layerId) {
        return planActCaches.computeIfAbsent(layerId, id -> new PlanActCache());
    }
	// Time-bin tracker for comparison styler invalidation
	private long lastComparisonTimeBin = -1;

	/**
	 * Snapshot of a transit layer's rendered lines, including the device scale, so a change in
	 * screen scaling also counts as a change.
	 */
    private static final class TransitCache {
        BufferedImage image = null;

        // the view transform the buffer's content was drawn for
        double snapshotCx = 0, snapshotCy = 0, snapshotScale = 0;
        double snapshotDevScale = 1.0;
        int snapshotPanelWidth = 0, snapshotPanelHeight = 0;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;

		/**
		 * -1 is not a usable line width, so the first comparison always fails.
		 */
		double lastLineWidth = -1;

        LayerDrawList drawList = null;

        /** On-screen line-width size-step rasterizer - see {@link SizeStep}. */
        final SizeStep sizeStep = new SizeStep();
    }


    private final Map<String, TransitCache> transitCaches = new HashMap<>();
    /**
     * Extra pixels drawn around the transit buffer so that a small pan can still be shown from the
     * cached image.
     */
    private static final int TRANSIT_BUFFER_PADDING = 500;

    private TransitCache transitCacheFor(String layerId) {
        return transitCaches.computeIfAbsent(layerId, id -> new TransitCache());
    }
	/**
	 * Container for POLYGON layer cache data.
	 */
    private static final class PolygonCache {
        BufferedImage image = null;
        double lastViewX = 0.0;
        double lastViewY = 0.0;
        double lastScale = 0.0;
        int lastWidth = 0;
        int lastHeight = 0;
		int lastSelectionHash = 0; // For "Yellow Highlight" logic
        boolean forceRedraw = false;
    }
    private final Map<String, PolygonCache> polygonCaches = new HashMap<>();
    private PolygonCache polygonCacheFor(String layerId) {
        return polygonCaches.computeIfAbsent(layerId, id -> new PolygonCache());
    }
    // --- Stop cache state per layer ---
    private static final class StopCache {
        BufferedImage image = null;
        double lastViewX = 0.0;
        double lastViewY = 0.0;
        double lastViewScale = 0.0;
        int lastWidth = 0;
        int lastHeight = 0;
        int lastSelectionHash = 0;
        double lastRadius = -1.0;
        boolean forceRedraw = false;
        long lastProcessedTimeBin = -1;
    }
    private final Map<String, StopCache> stopCaches = new HashMap<>();

    private StopCache stopCacheFor(String layerId) {
        return stopCaches.computeIfAbsent(layerId, id -> new StopCache());
    }
    private boolean forceDrtStopRedraw = false;

    /**
     * A layer's cached rasterisation and the view it was drawn under. Kept per layer so one
     * can be replayed, resized or reused independently of the others. {@code drawList} is what the
     * cached image was recorded from; {@code lastUnit} is the width unit that produced it,
     * the reference for a {@link SizeStep}.
     */
    private static final class RowCache {
        BufferedImage image = null;
        double lastViewX = 0.0;
        double lastViewY = 0.0;
        double lastViewScale = 0;                // zoom level
        int lastWidth = 0;
        int lastHeight = 0;
		/**
		 * -1 marks "no time bin drawn yet" and is what the invalidate methods reset it to.
		 */
		long lastTimeBin = -1L;
        int lastSelectionHash = 0;                // selection state
        boolean forceRedraw = false;              // explicit redraw flag

        // Last tessellated draw list for {@link #paintTripFlows}: when only pan/zoom changed,
        // it is replayed from the recorded geometry instead of re-tessellating every flow.
        LayerDrawList drawList = null;

		// The stroke unit the image + drawList were captured at.
		float lastUnit = Float.NaN;

        // Background refinement state used when only the flow-width scale changed.
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, RowCache> tripZoneCaches = new HashMap<>();    // Trips: Origins/Dests
    private final Map<String, RowCache> tripFlowCaches = new HashMap<>();    // Trips: Flow
    private final Map<String, RowCache> tripRawCaches = new HashMap<>();     // Trips: Raw
    private final Map<String, RowCache> legZoneCaches = new HashMap<>();     // Legs: Origins/Dests
    private final Map<String, RowCache> legFlowCaches = new HashMap<>();     // Legs: Flow
    // One RowCache per leg layer, keyed by the layer's id
    private final Map<String, RowCache> legRawCaches = new HashMap<>();
    private final Map<String, RowCache> flowDiffZoneCaches = new HashMap<>(); // FlowDiff: Zones
    private final Map<String, RowCache> flowDiffFlowCaches = new HashMap<>(); // FlowDiff: Flow
    private static RowCache cacheFor(Map<String, RowCache> caches, String layerId) {
        return caches.computeIfAbsent(layerId, id -> new RowCache());
    }
    private static void invalidateAll(Map<String, RowCache> caches) {
        for (RowCache row : caches.values()) {
            row.image = null;
            row.forceRedraw = true;
        }
    }
    private final Map<String, RowCache> drtZoneCaches = new HashMap<>();  // DRT: Origins/Dests
    private final Map<String, RowCache> drtFlowCaches = new HashMap<>();  // DRT: Flow
    private final Map<String, RowCache> drtRawCaches = new HashMap<>();   // DRT: Raw
	/**
	 * Remembers per layer whether flows were drawn last time, so a toggle between zone and flow
	 * views can be detected.
	 */
	private final Map<String, Boolean> lastDrawDrtFlowsState = new HashMap<>();
    private final Map<String, Boolean> lastDrawTripFlowsState = new HashMap<>();
    private final Map<String, Boolean> lastDrawLegFlowsState = new HashMap<>();
    private final Map<String, Boolean> lastDrawFlowDiffState = new HashMap<>();

    private static final int TILE_SIZE = 256;
	/**
	 * Cooperative interruption handle; the render loops call its checkpoint.
	 */
	private RenderInterruption interruption;

    public QuavaRioPainter(QuavaRioPanel panel) {
        this.panel = panel;

        this.legendPainter = new LegendPainter(panel);

        this.decorationsPainter = new MapDecorationsPainter(panel);

        this.interruption = new RenderInterruption(panel);
    }

    RenderInterruption getRenderInterruption() {
        return interruption;
    }

    void setRenderInterruption(RenderInterruption interruption) {
        this.interruption = interruption;
    }

    /**
     * Starts a frame: the render interruption is armed only for on-screen paints while no
     * continuous update is required.
     */
    void beginFrame(boolean onScreen) {
        // Interruption is armed only for on-screen frames and not during continuous updates, which
        // presumably must complete every frame.
        interruption.beginFrame(onScreen && !isContinuousUpdateRequired);
        paintingOnScreen = onScreen;
    }

    /** Set by {@link #beginFrame} for the frame in flight - see {@link #lastFrameWasOnScreen}. */
    private boolean paintingOnScreen = false;

    /** Whether the most recent frame was painted on screen. */
    boolean lastFrameWasOnScreen() {
        return paintingOnScreen;
    }

    /** When set, size steps may run in the background even for off-screen frames. */
    boolean sizeStepsInBackgroundEverywhere = false;

    /** The number of size steps started in the background, plus a callback run when one is shown. */
    int sizeStepsStarted = 0;
    Runnable onSizeStepShown = null;

    /**
     * A size step starts in the background only when its raster is expected to take at least
     * this long ({@link LayerDrawList#expectedRasterNanos}).
     */
    static long backgroundSizeStepFromNanos = 25_000_000L;

    /** The single daemon worker that rasterizes size steps off the EDT. */
    private static final ExecutorService SIZE_STEPS =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "map-size-step");
                thread.setDaemon(true);
                return thread;
            });

    /** A running step is cancelled when a new unit is smaller than its unit by more than this factor... */
    private static final float CANCEL_LARGER_STEP_RATIO = 1.5f;

    /** ...and the running step is expected to take longer than this. */
    private static final long CANCEL_SLOW_STEP_NANOS = 250_000_000L;

	/**
	 * State of a size-only re-raster running in the background: the unit it
	 * renders for, its expected duration, and a {@link #cancel} flag that ends
	 * a superseded run.
	 */
    private static final class SizeStep {
        boolean running = false;
        float runningUnit = Float.NaN;
        /**
         * The expected time of the running step, kept for the cancel test.
         */
        long runningExpectedNanos = 0;
        /**
         * cancel is volatile because it is written on the EDT and read on the worker during the
         * raster.
         */
        volatile boolean cancel = false;
    }

    /** A finished size step's install on the EDT - see {@link #sizeStepInBackground}. */
    @FunctionalInterface
    private interface SizeStepInstall {
        boolean install(LayerDrawList shapes, float unit, BufferedImage scratch);
    }

    /** Thrown from inside the raster to abort a step that a newer one overtook. */
    private static final RuntimeException SIZE_STEP_OVERTAKEN = new CancellationException(
            "overtaken by a newer size step");

    /**
     * Rasterizes the shapes in the background if the step is expected to be slow. Returns true
     * when the step is handled off the EDT (started or still running), so the caller does not
     * paint it itself.
     */
    private boolean sizeStepInBackground(SizeStep step, LayerDrawList shapes, float unit, int width, int height,
            AffineTransform worldToDevice, SizeStepInstall install) {
        // Off-screen frames rasterize synchronously unless the override flag is set, so a snapshot
        // or export never returns before its layers are drawn.
        if (!paintingOnScreen && !sizeStepsInBackgroundEverywhere) {
            return false;
        }
        // A new step goes to the background only when its raster is expected to be slow; a step
        // that is already running is always left to finish or be cancelled.
        if (!step.running && shapes.expectedRasterNanos(unit) < backgroundSizeStepFromNanos) {
            return false;
        }
        // While a step is running the caller gets true, so at most one background raster per layer
        // exists at a time and the old image keeps showing meanwhile.
        if (step.running) {
            // Cancel only when the new unit is much smaller, e.g. running unit 3.0 and new unit
            // 1.8 (1.8 * 1.5 = 2.7 < 3.0), and the running raster is slow; a nearby unit lets the
            // step finish, since its result is close enough to show.
            if (unit * CANCEL_LARGER_STEP_RATIO < step.runningUnit
                    && step.runningExpectedNanos > CANCEL_SLOW_STEP_NANOS) {
                step.cancel = true;
            }
            return true;
        }
        step.running = true;
        step.runningUnit = unit;
        step.runningExpectedNanos = shapes.expectedRasterNanos(unit);
        step.cancel = false;
        sizeStepsStarted++;
        // The step takes a spare of the exact size when there is one, so panning and zooming do
        // not allocate a new ARGB image every step.
        BufferedImage spare = spareImages.remove(sizeKey(width, height));
        BufferedImage target = spare != null ? spare
                : new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The raster runs on the single worker thread; all cache fields are touched only in the
        // invokeLater block, which runs on the EDT.
        SIZE_STEPS.execute(() -> {
            RuntimeException failure = null;
            try {
                clear(target);
                shapes.raster(target, worldToDevice, unit,
                        () -> { if (step.cancel) throw SIZE_STEP_OVERTAKEN; }, this::drawShape);
            } catch (RuntimeException e) {
                failure = e;
            }
            // An effectively final copy is needed for capture by the EDT lambda.
            RuntimeException failed = failure;
            SwingUtilities.invokeLater(() -> {
                // running is reset before install, so the install callback, or a repaint it
                // triggers, can start the next step at once.
                step.running = false;
                // A failed or cancelled raster is never installed; install itself may also refuse
                // a result that no longer fits the layer's current state.
                boolean installed = failed == null && install.install(shapes, unit, target);
                if (!installed) {
                    // An image that was not installed goes back to the spare pool instead of being
                    // lost.
                    offerSpare(target);
                }
                if (installed && onSizeStepShown != null) {
                    onSizeStepShown.run();
                }
                // A step aborted by being overtaken is expected and is not logged; every other
                // failure is.
                if (failed != null && failed != SIZE_STEP_OVERTAKEN) {
                    LogManager.getLogger(QuavaRioPainter.class)
                            .error("Drawing a size step in the background failed", failed);
                }
                // Always repaint, so the frame either shows the new image or, after a refusal or
                // cancel, starts a new step.
                panel.repaint();
            });
        });
        return true;
    }

    /** Clears the image to full transparency. */
    private static void clear(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
    }

    /** Runs work on the size-step worker. */
    static Future<?> submitToSizeSteps(Runnable work) {
        return SIZE_STEPS.submit(work);
    }

    /**
     * Waits until the size-step worker is idle and the EDT has run everything queued so far,
     * so that a step's install on the EDT has landed as well.
     */
    void awaitSizeSteps() throws Exception {
        // The empty task on the single-threaded worker completes only after every earlier step;
        // the empty invokeAndWait then drains the EDT queue, which by then holds each step's
        // install.
        SIZE_STEPS.submit(() -> { }).get();
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The node layer's shape list, null before the first paint. */
    LayerDrawList nodeShapesFor(NetworkLayer networkLayer) {
        return nodeCacheFor(networkLayer.getLayerId()).drawList;
    }

    /** The facilities layer's shape list, null before the first paint. */
    LayerDrawList facilityShapesFor(FacilitiesManager facilitiesLayer) {
        return facilityCacheFor(facilitiesLayer.getLayerId()).drawList;
    }

    /** The transit layer's shape list, null before the first paint. */
    LayerDrawList transitShapesFor(TransitManager transitLayer) {
        return transitCacheFor(transitLayer.getLayerId()).drawList;
    }

    /** Whether the transit layer's stops are marked for redraw. */
    boolean stopsMarkedForRedraw(TransitManager transitLayer) {
        return stopCacheFor(transitLayer.getLayerId()).forceRedraw;
    }

    /** The row's shape list, null before the row's first paint. */
    LayerDrawList rowShapesFor(String row, String layerId) {
        // Only these five rows have a shape list lookup; any other name throws
        // IllegalArgumentException.
        Map<String, RowCache> caches = switch (row) {
            case "tripRaw" -> tripRawCaches;
            case "tripFlow" -> tripFlowCaches;
            case "legRaw" -> legRawCaches;
            case "legFlow" -> legFlowCaches;
            case "flowDiffFlow" -> flowDiffFlowCaches;
            default -> throw new IllegalArgumentException(row);
        };
        RowCache cache = caches.get(layerId);
        return cache == null ? null : cache.drawList;
    }

    /** The world-to-buffer transform for the view (cx, cy, s) at the buffer's devScale. */
    private static AffineTransform bufferTransform(double devScale, int reqW, int reqH,
                                                   double s, double cx, double cy) {
        // Device scale is applied first, then the origin is moved to the buffer centre in logical
        // pixels, then world units are scaled with y flipped so north points up, and last the view
        // centre is moved to the origin.
        AffineTransform bufferTx = new AffineTransform();
        bufferTx.scale(devScale, devScale);
        bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
        bufferTx.scale(s, -s);
        bufferTx.translate(-cx, -cy);
        return bufferTx;
    }

    /**
     * Finishes the frame.
     *
     * @return the result of the render interruption's end of frame.
     */
    boolean endFrame() {
        return interruption.endFrame();
    }

    /**
     * Images held for reuse, keyed by size, at most {@link #MAX_SPARE_SIZES} sizes; the oldest
     * size is dropped first.
     */
    private final Map<Long, BufferedImage> spareImages = new LinkedHashMap<>();
    private static final int MAX_SPARE_SIZES = 4;

    /** The rebuild target of this frame (see {@link #rebuildTarget}). */
    private BufferedImage pendingTarget = null;

    private static long sizeKey(int width, int height) {
        // Width goes in the upper 32 bits and height in the lower 32, masked so a negative int
        // does not spill into the width; 800 by 600 gives (800 << 32) | 600.
        return ((long) width << 32) | (height & 0xffffffffL);
    }

    /** Offers an image for reuse by the next rebuild of its size. */
    private void offerSpare(BufferedImage image) {
        if (image == null) {
            return;
        }
        long key = sizeKey(image.getWidth(), image.getHeight());
        // Removing first moves the key to the end of the insertion order, so a reused size counts
        // as newest and is evicted last.
        spareImages.remove(key); // the newest image of a size wins
        spareImages.put(key, image);
        // Eviction drops the first key in insertion order, which is the oldest size, until at most
        // four sizes remain.
        while (spareImages.size() > MAX_SPARE_SIZES) {
            spareImages.remove(spareImages.keySet().iterator().next());
        }
    }

    /**
     * The target for a buffer rebuild: the current image when it has the right size and may
     * not be abandoned, otherwise a spare of that size or a new image. The chosen image also
     * becomes {@link #pendingTarget}.
     */
    private BufferedImage rebuildTarget(BufferedImage current, int width, int height) {
        BufferedImage target;
        // The current image is reused in place only when the interruption cannot abandon it and
        // its size matches; otherwise drawing into it could leave a half-drawn image on screen.
        if (current != null && !interruption.mayAbandon(current)
                && current.getWidth() == width && current.getHeight() == height) {
            target = current;
        } else {
            target = spareImages.remove(sizeKey(width, height));
            // A spare that is the current image itself is not used, so the rebuild never draws
            // over the image being shown.
            if (target == null || target == current) {
                target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }
        }
        // pendingTarget must be read by the next rebuild call, which clears it, so every
        // rebuildTarget is to be followed by exactly one rebuild.
        pendingTarget = target;
        return target;
    }

    /** The number of completed buffer rebuilds. */
    private long buffersRebuilt = 0;

    long buffersRebuilt() {
        return buffersRebuilt;
    }

    private boolean rebuild(BufferedImage previous, Runnable draw) {
        BufferedImage target = pendingTarget;
        pendingTarget = null;
        boolean completed = interruption.run(previous, draw);
        if (completed) {
            buffersRebuilt++;
        }
        // Labels queued by a partial draw would refer to content that is never shown, and the
        // unused target goes back to the pool unless it is the shown image.
        if (!completed) {
            // an interrupted rebuild drops its queued labels and hands its target back
            pendingLabels.clear();
            if (target != previous) {
                offerSpare(target);
            }
        }
        return completed;
    }

    /** Makes target the layer's image, offering the previous one for reuse. */
    private BufferedImage swapIn(BufferedImage previous, BufferedImage target) {
        // The previous image is pooled only when it is a different object, so the target just
        // swapped in is never also offered as a spare.
        if (previous != null && previous != target) {
            offerSpare(previous);
        }
        return target;
    }


    /** A cache painted at {@code drawnScale} must be redrawn at any other scale (exact comparison). */
    private static boolean scaleDiffers(double drawnScale, double currentScale) {
        // Any change of scale, however small, forces a redraw, because the cached bitmap is bound
        // to the exact transform it was drawn with.
        return drawnScale != currentScale;
    }

    /** Whether the per-layer caches skip redrawing for now: while resizing or fast scrolling. */
    private boolean shouldFreezeCaches() {
        // While the panel resizes or scrolls fast, redrawing is skipped and the existing bitmaps
        // are stretched or shifted instead.
        return panel.isResizing()
                || (panel.getInteractionHandler() != null
                && panel.getInteractionHandler().isFastScrolling());
    }

    /**
     * Verwirft die Bilder der Polygon-Caches und markiert sie zum Neuzeichnen.
     */
    public void invalidatePolygonCache() {

        // Images are dropped along with the flag, so no stale polygon bitmap is shown even for a
        // frame.
        for (PolygonCache cache : polygonCaches.values()) {
            cache.image = null;
            cache.forceRedraw = true;
        }
        // Caches of layers the panel no longer knows are removed, so the maps do not grow with
        // deleted layers.
        polygonCaches.keySet().removeIf(id -> panel.getPolygonLayerById(id) == null);
        for (PolygonLayerManager.PolygonLayer layer : panel.getPolygonManager().getLayers()) {
            if (layer.styler != null) {
                layer.styler.invalidateCache();
            }
        }
        panel.repaint();
    }

    public void invalidateFacilityCache() {
        // only flag for redraw; the images are kept
        for (FacilityCache cache : facilityCaches.values()) {
            cache.forceRedraw = true;
        }
        facilityCaches.keySet().removeIf(id -> panel.getFacilitiesLayerById(id) == null);
        for (FacilitiesManager layer : panel.getFacilitiesLayers()) {
            if (layer.getStyler() != null) {
                layer.getStyler().invalidateCache();
            }
        }
        heatmapStale(HeatmapSource.FACILITIES);

        panel.repaint();
    }

    /** Flags heatmap source kinds as stale (no-op without a heatmap manager). */
    private void heatmapStale(HeatmapSource... kinds) {
        HeatmapManager heatmap = panel.getHeatmapManager();
        if (heatmap != null) {
            heatmap.markStale(kinds);
        }
    }

    public void invalidateNodeCache() {
        for (NodeCache cache : nodeCaches.values()) {
            cache.forceRedraw = true;
            // Resetting the bin to -1 makes the next paint treat the current time bin as new, even
            // if it equals the last one processed.
            cache.lastProcessedTimeBin = -1;
        }
        nodeCaches.keySet().removeIf(id -> panel.getNetworkLayerById(id) == null);
        heatmapStale(HeatmapSource.NODES);

        panel.repaint();
    }

    public void invalidateStopCache() {
        for (StopCache cache : stopCaches.values()) {
            cache.forceRedraw = true;
            cache.lastProcessedTimeBin = -1;
        }
        stopCaches.keySet().removeIf(id -> panel.getTransitLayerById(id) == null);
        // DRT stops are flagged separately, as they are not held in the per-layer stop caches.
        forceDrtStopRedraw = true;
        heatmapStale(HeatmapSource.TRANSIT_STOPS);

        panel.repaint();
    }

    public void invalidateTripLayersCache() {
        invalidateAll(tripFlowCaches);
        invalidateAll(tripRawCaches);
        invalidateAll(tripZoneCaches);
        heatmapStale(HeatmapSource.TRIP_ORIGINS, HeatmapSource.TRIP_DESTINATIONS);

        panel.repaint();
    }

    public void invalidateTransitLayerCache() {
        markEveryTransitCacheDirty();
        panel.repaint();
    }

    /**
     * @see #invalidateTripLayersCache()
     */
    public void invalidateLegLayersCache() {
        invalidateAll(legRawCaches);
        invalidateAll(legFlowCaches);
        invalidateAll(legZoneCaches);
        heatmapStale(HeatmapSource.LEG_ORIGINS, HeatmapSource.LEG_DESTINATIONS);

        panel.repaint();
    }

	/**
	 * Folded into every signed-buffer signature by {@link #paintSignedBuffer};
	 * bumping it makes every signed buffer rebuild against unchanged inputs.
	 */
	private long signedBufferGeneration = 0L;

	public void invalidateFlowComparisonCache() {
		invalidateAll(flowDiffZoneCaches);
		invalidateAll(flowDiffFlowCaches);

		for (FlowComparisonManager layer : panel.getFlowComparisonLayers()) {
			layer.getZoneStyler().invalidateCache();
			layer.getFlowStyler().invalidateCache();
		}

		// Entries are first marked stale and then dropped for layers that no longer exist, so the
		// maps do not keep bitmaps for deleted comparison layers.
		flowDiffZoneCaches.keySet().removeIf(id -> panel.getFlowComparisonLayerById(id) == null);
		flowDiffFlowCaches.keySet().removeIf(id -> panel.getFlowComparisonLayerById(id) == null);

		panel.repaint();
	}

	public void invalidateDrtLayersCache() {
		invalidateAll(drtRawCaches);
		invalidateAll(drtFlowCaches);
		invalidateAll(drtZoneCaches);
		// Resetting the time bin to -1 makes the next paint see a changed bin even when the
		// current time is unchanged, so the rebuild cannot be skipped.
		for (RowCache c : drtZoneCaches.values()) {
			c.lastTimeBin = -1L;
		}
		for (RowCache c : drtFlowCaches.values()) {
			c.lastTimeBin = -1L;
		}
		for (RowCache c : drtRawCaches.values()) {
			c.lastTimeBin = -1L;
		}
		panel.repaint();
	}

	public void invalidatePlanLegCache() {
		for (PlanLegCache cache : planLegCaches.values()) {
			cache.forceRedraw = true;
		}
		// Stale caches are flagged for redraw, and entries whose population layer is gone are
		// removed so their images can be released.
		planLegCaches.keySet().removeIf(id -> panel.getPopulationLayerById(id) == null);
		panel.repaint();
	}

	public void invalidatePlanActivityCache() {
		for (PlanActCache cache : planActCaches.values()) {
			cache.forceRedraw = true;
		}
		planActCaches.keySet().removeIf(id -> panel.getPopulationLayerById(id) == null);
		// Plan activities also feed the heatmap, so that source is marked stale together with the
		// activity bitmaps.
		heatmapStale(HeatmapSource.PLAN_ACTIVITIES);
		panel.repaint();
	}

	public void invalidateNetworkComparisonCache() {
		// -1 never equals a real time bin, so the next paint recomputes the comparison; bumping
		// the generation counter makes any buffer tagged with an older generation out of date.
		lastComparisonTimeBin = -1;
		signedBufferGeneration++;
		// The styler is only asked to drop its cache when comparison data is loaded.
		if (panel.getNetworkComparisonManager().hasData()) {
			panel.getNetworkComparisonManager().getStyler().invalidateCache();
		}
		panel.repaint();
	}

	/**
	 * All icon shapes lie roughly within -0.5..0.5 around the origin so one scale transform sizes
	 * them; a few parts, such as the car body at ±0.6 and the factory stack, reach past that box.
	 */
	private static final GeneralPath VEHICLE_ICON_SHAPE = createVehicleIconShape();

	private static GeneralPath createVehicleIconShape() {
		GeneralPath path = new GeneralPath();
		float L = 0.5f;
		float W = 0.25f;
		path.moveTo(-L, -W);
		path.lineTo(L * 0.5f, -W);
		path.quadTo(L, -W, L, -W * 0.5f);
		path.lineTo(L, W * 0.5f);
		path.quadTo(L, W, L * 0.5f, W);
		path.lineTo(-L, W);
		path.closePath();
		return path;
	}

	private static final GeneralPath STAR_ICON_SHAPE = createStarIconShape();

	private static GeneralPath createStarIconShape() {
		GeneralPath path = new GeneralPath();
		float outerRadius = 0.5f;
		float innerRadius = 0.2f;
		int numPoints = 5;
		// Ten vertices spaced PI/5 apart alternate between outer radius 0.5 and inner radius 0.2,
		// giving five points.
		double angle = Math.PI / numPoints;
		for (int i = 0; i < 2 * numPoints; i++) {
			float r = (i & 1) == 0 ? outerRadius : innerRadius;
			double a = i * angle;
			float x = (float) (r * Math.cos(a));
			float y = (float) (r * Math.sin(a));
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.closePath();
		return path;
	}

	/**
	 * Unlike the invalidate methods, these clear calls drop every cache entry and the remembered
	 * flow-toggle state, so the next paint builds all bitmaps for that family from scratch.
	 */
	public void clearTripLayerBitmapCache() {
		tripZoneCaches.clear();
		tripFlowCaches.clear();
		tripRawCaches.clear();
		lastDrawTripFlowsState.clear();
	}

	public void clearLegLayerBitmapCache() {
		legZoneCaches.clear();
		legFlowCaches.clear();
		legRawCaches.clear();
		lastDrawLegFlowsState.clear();
	}

	public void clearDrtLayerBitmapCache() {
		drtZoneCaches.clear();
		drtFlowCaches.clear();
		drtRawCaches.clear();
		lastDrawDrtFlowsState.clear();
	}

	private static final GeneralPath HOUSE_ICON_SHAPE = createHouseIconShape();

	private static GeneralPath createHouseIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;
		path.moveTo(s, 0);
		path.lineTo(s, -s);
		path.lineTo(-s, -s);
		path.lineTo(-s, 0);
		path.lineTo(0, s);
		path.closePath();
		return path;
	}

	private static final GeneralPath BICYCLE_ICON_SHAPE = createBicycleIconShape();

	private static GeneralPath createBicycleIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;
		float wheelRadius = 0.4f;
		float frameThickness = 0.08f;

		float wheelYPosition = -s * 0.15f;
		Point2D.Float rearWheelHub = new Point2D.Float(-s, wheelYPosition);
		Point2D.Float frontWheelHub = new Point2D.Float(s, wheelYPosition);
		Point2D.Float bottomBracket = new Point2D.Float(-s * 0.1f, -s * 0.1f);
		Point2D.Float seatPostTop = new Point2D.Float(-s * 0.4f, s * 0.8f);
		Point2D.Float headTubeTop = new Point2D.Float(s * 0.6f, s * 0.7f);

		path.append(new Ellipse2D.Float(rearWheelHub.x - wheelRadius, rearWheelHub.y - wheelRadius, wheelRadius * 2, wheelRadius * 2), false);
		path.append(new Ellipse2D.Float(frontWheelHub.x - wheelRadius, frontWheelHub.y - wheelRadius, wheelRadius * 2, wheelRadius * 2), false);

		path.moveTo(rearWheelHub.x, rearWheelHub.y);
		path.lineTo(seatPostTop.x, seatPostTop.y);
		path.lineTo(headTubeTop.x, headTubeTop.y);
		path.lineTo(frontWheelHub.x, frontWheelHub.y);
		path.lineTo(bottomBracket.x, bottomBracket.y);
		path.closePath();

		float seatWidth = s * 0.4f;
		float seatHeight = frameThickness * 1.5f;
		path.append(new Rectangle2D.Float(seatPostTop.x - seatWidth / 2f, seatPostTop.y, seatWidth, seatHeight), false);

		float handleStemHeight = s * 0.3f;
		float handleGripWidth = s * 0.4f;
		path.append(new Rectangle2D.Float(headTubeTop.x - frameThickness / 2f, headTubeTop.y, frameThickness, handleStemHeight), false);
		path.append(new Rectangle2D.Float(headTubeTop.x - handleGripWidth / 2f + frameThickness / 2f, headTubeTop.y + handleStemHeight, handleGripWidth, frameThickness), false);

		return path;
	}

	private static final GeneralPath WALK_ICON_SHAPE = createWalkIconShape();

	private static GeneralPath createWalkIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;

		float soleWidth = s * 0.7f;
		float soleHeight = s * 1.3f;
		float heelDiameter = s * 0.6f;

		float leftCenterX = -s * 0.4f;
		float leftCenterY = s * 0.3f;
		path.append(new Ellipse2D.Float(leftCenterX - soleWidth / 2f, leftCenterY - soleHeight / 2f, soleWidth, soleHeight), false);
		path.append(new Ellipse2D.Float(leftCenterX - heelDiameter / 2f, leftCenterY + soleHeight / 2f - heelDiameter / 1.5f, heelDiameter, heelDiameter), false);

		float rightCenterX = s * 0.4f;
		float rightCenterY = -s * 0.3f;
		path.append(new Ellipse2D.Float(rightCenterX - soleWidth / 2f, rightCenterY - soleHeight / 2f, soleWidth, soleHeight), false);
		path.append(new Ellipse2D.Float(rightCenterX - heelDiameter / 2f, rightCenterY + soleHeight / 2f - heelDiameter / 1.5f, heelDiameter, heelDiameter), false);

		return path;
	}

	private static final GeneralPath CAR_ICON_SHAPE = createCarIconShape();

	private static GeneralPath createCarIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;

		path.moveTo(-s * 1.2f, -s * 0.2f);
		path.lineTo(s * 1.2f, -s * 0.2f);
		path.lineTo(s * 1.1f, -s * 0.8f);
		path.lineTo(s * 0.5f, -s * 0.8f);
		path.lineTo(-s * 0.2f, -s * 1.4f);
		path.lineTo(-s * 0.8f, -s * 1.4f);
		path.lineTo(-s * 1.2f, -s * 0.7f);
		path.closePath();

		path.append(new Ellipse2D.Float(-s, -s * 0.4f, s * 0.8f, s * 0.8f), false);
		path.append(new Ellipse2D.Float(s * 0.4f, -s * 0.4f, s * 0.8f, s * 0.8f), false);
		return path;
	}

	private static final GeneralPath OFFICE_BUILDING_ICON_SHAPE = createOfficeBuildingIconShape();

	private static GeneralPath createOfficeBuildingIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;

		float baseWidth = s * 2.0f;
		float baseHeight = s * 0.2f;
		float baseY = -s * 0.8f;
		path.append(new Rectangle2D.Float(-baseWidth / 2, baseY, baseWidth, baseHeight), false);

		int numColumns = 4;
		float columnWidth = s * 0.3f;
		float columnHeight = s * 1.3f;
		float totalColumnSpan = baseWidth * 0.9f;
		// With span 0.9, four columns of 0.15 leave 0.3 over three gaps, so spacing is 0.1.
		// numColumns must be at least 2, or the gap count is zero.
		float columnSpacing = (totalColumnSpan - (numColumns * columnWidth)) / (numColumns - 1);
		float columnStartY = baseY + baseHeight;
		float firstColumnX = -totalColumnSpan / 2;

		for (int i = 0; i < numColumns; i++) {
			float columnX = firstColumnX + i * (columnWidth + columnSpacing);
			path.append(new Rectangle2D.Float(columnX, columnStartY, columnWidth, columnHeight), false);
		}

		//  Lintel
		float lintelY = columnStartY + columnHeight;
		float lintelHeight = s * 0.25f;
		path.append(new Rectangle2D.Float(-baseWidth / 2, lintelY, baseWidth, lintelHeight), false);

		//  Pediment (triangular roof)
		float roofY = lintelY + lintelHeight;
		float roofHeight = s * 0.5f;
		GeneralPath roof = new GeneralPath();
		roof.moveTo(-baseWidth / 2, roofY);
		roof.lineTo(baseWidth / 2, roofY);
		roof.lineTo(0, roofY + roofHeight);
		roof.closePath();
		path.append(roof, false);

		return path;
	}

	private static final GeneralPath FACTORY_ICON_SHAPE = createFactoryIconShape();

	private static GeneralPath createFactoryIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;

		float buildingWidth = s * 1.4f;
		float buildingHeight = s * 1.2f;
		float buildingX = -s * 1.2f;
		float buildingY = -s * 0.8f;
		path.append(new Rectangle2D.Float(buildingX, buildingY, buildingWidth, buildingHeight), false);

		int teeth = 3;
		// A roof width of 0.7 split into 3 teeth gives 0.2333 per tooth, with each peak at the
		// middle of its tooth.
		float toothWidth = buildingWidth / teeth;
		float roofHeight = s * 0.7f;
		float roofY = buildingY + buildingHeight;
		GeneralPath roof = new GeneralPath();
		roof.moveTo(buildingX, roofY);
		for (int i = 0; i < teeth; i++) {
			roof.lineTo(buildingX + i * toothWidth + toothWidth / 2, roofY + roofHeight); //  Peak
			roof.lineTo(buildingX + (i + 1) * toothWidth, roofY); //  Valley
		}
		roof.closePath();
		path.append(roof, false);

		float stackWidth = s * 0.4f;
		float stackHeight = s * 2.2f;
		float stackX = buildingX + buildingWidth + s * 0.15f;
		float stackY = -s * 0.8f;
		path.append(new Rectangle2D.Float(stackX, stackY, stackWidth, stackHeight), false);

		return path;
	}

	private static final GeneralPath SYMMETRIC_TRIANGLE_ICON_SHAPE = createSymmetricTriangleIconShape();

	private static GeneralPath createSymmetricTriangleIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;
		path.moveTo(0, s);
		path.lineTo(-s, -s);
		path.lineTo(s, -s);
		path.closePath();
		return path;
	}

	/**
	 * Fixed tuning values for labels and the grid: spacing is in screen pixels, and the grid is
	 * capped at 600 lines per paint.
	 */
	private static final float LINE_LABEL_SIZE_FACTOR = 10.0f;

	private static final double MIN_GRID_SPACING_PX = 8.0;

	private static final int MAX_GRID_LINES = 600;

	private String gridCrsName;
	private boolean  gridCrsIsGeographic;

	private void markEveryTransitCacheDirty() {
		for (TransitCache cache : transitCaches.values()) {
			cache.forceRedraw = true;
		}
		transitCaches.keySet().removeIf(id -> panel.getTransitLayerById(id) == null);
	}

	public void invalidateTransitLineCache() {
		markEveryTransitCacheDirty();
		panel.repaint();
	}

	public void paintLayers(Graphics2D g2dOriginal) {
		// Label bounds are collected anew on every paint, so overlap checks only see labels placed
		// in this frame.
		screenLabelBounds.clear();
		List<Layer.LayerKey> layerOrder = panel.getLayerOrder();
		boolean noNetworkMessageDrawn = false;
		boolean backgroundPatternDrawn = false;

		// Layers are walked from the end of the order list to the start, so the last entry is
		// painted first and the first entry ends up on top.
		for (int i = layerOrder.size() - 1; i >= 0; i--) {
			Layer.LayerKey layerKey = layerOrder.get(i);
			Layer.LayerType layerType = layerKey.type();
			if (layerType == Layer.LayerType.OSM_BACKGROUND) {
				float opacity = panel.getMapBackground().getTileOpacity();
				if (panel.getDrawOsmBackground() && opacity > 0.0f) {
					// Partial opacity goes through the faded path; full opacity paints the tiles
					// directly on a child context so the caller's transform and clip are not
					// changed.
					if (opacity < 1.0f) {
						paintFadedOsmBackground(g2dOriginal, opacity);
					} else {
						Graphics2D g2dBackground = (Graphics2D) g2dOriginal.create();
						paintOsmBackground(g2dBackground);
						g2dBackground.dispose();
					}
				}
			} else if (layerType != Layer.LayerType.BACKGROUND_COLOR) {
				// The background pattern is painted once, just before the first non-background
				// layer, so it lies above the OSM tiles but below every data layer; if no such
				// layer exists it is painted after the loop instead.
				if (!backgroundPatternDrawn) {
					paintBackgroundPattern(g2dOriginal);
					backgroundPatternDrawn = true;
				}
				// Each layer paints on its own child context, which is disposed right after, so
				// state set by one layer does not leak into the next.
				Graphics2D g2dLayer = (Graphics2D) g2dOriginal.create();
				// Only the first layer that reports drawing the no-network message gets false
				// here; later layers are told the message is already on screen, so it appears at
				// most once per paint.
				boolean messageWasDrawnByThisLayer = paintNetworkLayer(g2dLayer, layerKey, noNetworkMessageDrawn);
				g2dLayer.dispose();
				if (messageWasDrawnByThisLayer) {
					noNetworkMessageDrawn = true;
				}
			}
		}

		if (!backgroundPatternDrawn) {
			paintBackgroundPattern(g2dOriginal);
		}
		paintOverlays(g2dOriginal);
	}

    // ---------------------------------------------------------------------------------------------
    //  Screen-space layout buffers
    // ---------------------------------------------------------------------------------------------

    /**
     * A keyed buffer reused across paints: the rendered image and laid-out draw list, together with
     * the signature, view, size and size unit they were made for.
     */
    private static final class SignedBuffer {
        BufferedImage image = null;
        double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
        int lastWidth = 0, lastHeight = 0;
        Object[] signature = null;
        LayerDrawList drawList = null;
        /** The size unit the list was laid in; NaN until a layout has succeeded. */
        float lastUnit = Float.NaN;
        final SizeStep sizeStep = new SizeStep();
    }

    // ---------------------------------------------------------------------------------------------
    //  Background (grid)
    // ---------------------------------------------------------------------------------------------

    void paintBackgroundPattern(Graphics2D g2dOriginal) {
        MapBackground mb = panel.getMapBackground();
        if (mb.getPattern() != MapBackground.Pattern.GRID) return;

        Envelope extent = panel.visibleMapExtent();
        if (extent == null || extent.getWidth() <= 0 || extent.getHeight() <= 0) return;

        // The grid is a world (data-unit) pattern. Its spacing is the user's gap in metres,
        // converted here into the data's own units. (In a geographic CRS the degree axes are not
        // equal-length, so east and north carry their own units.)
        String crs = panel.getMatsimDataCrsName();
        // The CRS name is cached so the geographic check runs only when the name changes.
        // Objects.equals also covers a null name.
        if (!Objects.equals(crs, gridCrsName)) {
            gridCrsName = crs;
            gridCrsIsGeographic = GoToCoordinate.isGeographic(crs);
        }
        double gap = mb.getGridGapMetres();
        double gapX = gap;
        double gapY = gap;
        if (gridCrsIsGeographic) {
            // 111,320 m is the length of one degree of latitude; north spacing is the gap divided
            // by it, e.g. a 1000 m gap gives about 0.009 degrees.
            final double metresPerDegree = 111_320.0;
            gapY = gap / metresPerDegree;
            // A degree of longitude shrinks with the cosine of the latitude, taken at the view
            // centre. Flooring the cosine at 0.01 keeps the east spacing finite near the poles,
            // where it would otherwise divide by zero or explode.
            gapX = gap / (metresPerDegree * Math.max(0.01,
                    Math.cos(Math.toRadians(extent.centre().y))));
        }

        // Level-of-detail: a gap drawn below a few screen pixels reads as a solid block, so the
        // pattern thins out to every Nth line, judged by the tighter of the two axes.
        double pxPerGapX = gapX / extent.getWidth() * panel.getWidth();
        double pxPerGapY = gapY / extent.getHeight() * panel.getHeight();
        // A result of 0 means the grid cannot be thinned enough, so nothing is drawn.
        long factor = gridThinning(Math.min(pxPerGapX, pxPerGapY));
        if (factor <= 0) return;
        gapX *= factor;
        gapY *= factor;

        // Belt and braces: never enumerate more than a few hundred lines whatever else happens.
        // The grid is abandoned, not clipped.
        if (extent.getWidth() / gapX > MAX_GRID_LINES || extent.getHeight() / gapY > MAX_GRID_LINES) return;

        // One Path2D, a single draw call - cheaper than a line call per grid line.
        ViewState vs = panel.getViewState();
        Path2D.Double path = new Path2D.Double();
        final int segments = 8;
        // The first line starts at the first whole multiple of the gap at or above the left edge.
        // This keeps lines fixed in world position while panning. Example: minX 1234 with gap 500
        // starts at 1500.
        for (double x = Math.ceil(extent.getMinX() / gapX) * gapX; x <= extent.getMaxX(); x += gapX) {
            // Each line is split into 8 segments and each point is mapped on its own. When the
            // display is reprojected, a straight data line may bend on screen, and the segments
            // follow that curve.
            for (int k = 0; k <= segments; k++) {
                double y = extent.getMinY() + extent.getHeight() * k / (double) segments;
                Point2D p = vs.worldToScreen(panel.getDisplayCoord(new MStudioCoord(x, y)));
                if (k == 0) path.moveTo(p.getX(), p.getY());
                else path.lineTo(p.getX(), p.getY());
            }
        }
        for (double y = Math.ceil(extent.getMinY() / gapY) * gapY; y <= extent.getMaxY(); y += gapY) {
            for (int k = 0; k <= segments; k++) {
                double x = extent.getMinX() + extent.getWidth() * k / (double) segments;
                Point2D p = vs.worldToScreen(panel.getDisplayCoord(new MStudioCoord(x, y)));
                if (k == 0) path.moveTo(p.getX(), p.getY());
                else path.lineTo(p.getX(), p.getY());
            }
        }

        // Colour and stroke are set on a copy, so the caller's Graphics2D comes back unchanged.
        Graphics2D g = (Graphics2D) g2dOriginal.create();
        try {
            g.setColor(MapBackground.gridColorFor(panel.getBackgroundColor()));
            g.setStroke(new BasicStroke(1.0f));
            g.draw(path);
        } finally {
            g.dispose();
        }
    }

    /** Minimum screen pixels between drawn grid lines. */
    private static final double GRID_MIN_PX = 8.0;

    /**
     * The 1-2-5 "nice" step factor to draw the grid with: the smallest multiple of
     * {@code {1, 2, 5, 10, 20, ...}} that keeps gaps at least {@link #GRID_MIN_PX} apart, or 0 to
     * draw no grid at all.
     */
    static long gridThinning(double pixelsPerGap) {
        // Zero, negative, NaN and infinite inputs all give 0. The negated comparison catches NaN,
        // which a plain "<= 0" test would let through.
        if (!(pixelsPerGap > 0) || !Double.isFinite(pixelsPerGap)) return 0;
        long[] steps = {1, 2, 5};
        // The decade is capped at one billion, so step * decade stays far inside long range. Past
        // that the loop falls through to 0. Example: 0.3 px per gap gives 0.6, 1.5, 3, 6 and then
        // 9 at factor 30, so 30 is returned.
        for (long decade = 1; decade <= 1_000_000_000L; decade *= 10) {
            for (long step : steps) {
                long factor = step * decade;
                if (pixelsPerGap * factor >= GRID_MIN_PX) return factor;
            }
        }
        return 0; // zoomed out past every whole power of ten: blank beats a solid field
    }

    // ---------------------------------------------------------------------------------------------
    //  Layer dispatch
    // ---------------------------------------------------------------------------------------------

    /**
     * Paints one map layer, transforming {@code g2d} to world coordinates first.
     * @param g2d The Graphics2D object to paint on.
     */
    private boolean paintNetworkLayer(Graphics2D g2d, Layer.LayerKey layerKey,
                                      boolean anyPreviousLayerHasNetworkLegend) {

        Layer.LayerType layerType = layerKey.type();

        // Set rendering hints for better quality
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        Network network = panel.getNetwork();
        ViewState viewState = panel.getViewState();
        boolean networkIsEmpty = network == null || network.getNodes() == null || network.getNodes().isEmpty();

        boolean hasNetwork = !networkIsEmpty;
        boolean isNetworkTypeLayer = (layerType == Layer.LayerType.LINKS
                || layerType == Layer.LayerType.NODES
                || layerType == Layer.LayerType.STOPS
                || layerType == Layer.LayerType.TRANSIT_LINES
                || layerType == Layer.LayerType.VEHICLES
                || layerType == Layer.LayerType.ACTIVITIES
                || layerType == Layer.LayerType.TRAIN_STATES);
        // While a link is being drawn, layers stay paintable even without data, so the temporary
        // link still shows on an empty network.
        boolean isDrawingImportantTemporary = (panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_LINK
                || panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS);

        // Layers with their own network get their own emptiness check in their branch below.
        if (layerType == Layer.LayerType.NODES || layerType == Layer.LayerType.LINKS
                || layerType == Layer.LayerType.SIGNALS) {
            NetworkLayer nl = panel.getNetworkLayerById(layerKey.subId());
            // SIGNALS is checked here against its network layer, before the standalone network
            // test below can reject it.
            if ((nl == null || !nl.hasData()) && !isDrawingImportantTemporary) return false;
        } else if (layerType == Layer.LayerType.STOPS || layerType == Layer.LayerType.TRANSIT_LINES) {
            TransitManager run = panel.getTransitLayerById(layerKey.subId());
            if (run == null) return false;
            // Transit LINES follow their run's own network; stops do not depend on the network.
            if (layerType == Layer.LayerType.TRANSIT_LINES) {
                Network own = run.getNetwork();
                boolean ownEmpty = own == null || own.getNodes() == null || own.getNodes().isEmpty();
                if (ownEmpty && !isDrawingImportantTemporary) return false;
            }
        } else if (layerType == Layer.LayerType.VEHICLES || layerType == Layer.LayerType.ACTIVITIES
                || layerType == Layer.LayerType.PERSONS || layerType == Layer.LayerType.SIGNALS_FROM_EVENTS) {
            EventsProcessing run = panel.getEventsLayerById(layerKey.subId());
            if (run == null) return false;
            // Events layers are located on their run's own network.
            Network own = panel.networkFor(run);
            boolean ownEmpty = own == null || own.getNodes() == null || own.getNodes().isEmpty();
            if (ownEmpty && !isDrawingImportantTemporary) return false;
        } else if (!hasNetwork && isNetworkTypeLayer && !isDrawingImportantTemporary) {
            return false; // A standalone layer needs a network.
        }

        // Transform Graphics2D to world coordinates for map elements
        AffineTransform worldToScreenTransform = new AffineTransform();
        // Order matters: the view centre moves to the screen centre, then scaling applies, with y
        // negated so world north points up on screen. The last step translates the view centre to
        // the origin. AffineTransform applies these in reverse order to each point.
        worldToScreenTransform.translate(panel.getWidth() / 2.0, panel.getHeight() / 2.0);
        worldToScreenTransform.scale(viewState.getScale(), -viewState.getScale());
        worldToScreenTransform.translate(-viewState.getTranslateX(), -viewState.getTranslateY());
        g2d.transform(worldToScreenTransform);

        CoordinateTransformer transformer = panel.getCoordinateTransformer();

        // MATSim coordinates are used as-is unless the OSM background needs them transformed.
        final boolean useTransform = panel.getDrawOsmBackground() && transformer.isTransformNeeded();

        Function<MStudioCoord, MStudioCoord> getDisplayCoord = matsimCoord -> {
            if (useTransform) {
                MStudioCoord displayCoord = transformer.transformMatsimToOsm(matsimCoord);
                return displayCoord != null ? displayCoord : matsimCoord;
            } else {
                return matsimCoord;
            }
        };

        switch (layerType) {
            case TRANSIT_LINES: paintTransitLines(g2d, getDisplayCoord, panel.getTransitLayerById(layerKey.subId())); break;
            // The temporary link is painted after the links, so it lies on top of them.
            case LINKS: paintLinks(g2d, getDisplayCoord, panel.getNetworkLayerById(layerKey.subId())); paintTemporaryLink(g2d, getDisplayCoord); break;
            case STOPS: paintStops(g2d, getDisplayCoord, panel.getTransitLayerById(layerKey.subId())); break;
            case FACILITIES: paintFacilities(g2d, getDisplayCoord, panel.getFacilitiesLayerById(layerKey.subId())); break;
            case NODES: paintNodes(g2d, getDisplayCoord, panel.getNetworkLayerById(layerKey.subId())); break;
            case SIGNALS: paintSignals(g2d, worldToScreenTransform, panel.getNetworkLayerById(layerKey.subId())); break;
            case SIGNALS_FROM_EVENTS: paintSignalsFromEvents(g2d, worldToScreenTransform, panel.getEventsLayerById(layerKey.subId())); break;
            case VEHICLES: paintVehicles(g2d, getDisplayCoord, panel.getEventsLayerById(layerKey.subId())); break;
            case TRAIN_STATES: paintTrainStates(g2d, getDisplayCoord); break;
            case ACTIVITIES: paintActivities(g2d, getDisplayCoord, panel.getEventsLayerById(layerKey.subId())); break;
            case PERSONS: paintPersonsFromEvents(g2d, getDisplayCoord, panel.getEventsLayerById(layerKey.subId())); break;
            case ACTIVITIES_FROM_PLANS: paintPlanActivities(g2d, getDisplayCoord, panel.getPopulationLayerById(layerKey.subId())); break;
            case LEGS_FROM_PLANS: paintPlanLegs(g2d, getDisplayCoord, panel.getPopulationLayerById(layerKey.subId())); break;
            case FLOW_DIFF_ZONES: paintFlowDiffZones(g2d, getDisplayCoord, panel.getFlowComparisonLayerById(layerKey.subId())); break;
            case FLOW_DIFF_FLOWS: paintFlowDiffFlows(g2d, getDisplayCoord, panel.getFlowComparisonLayerById(layerKey.subId())); break;
            case TRIP_ZONES: paintTripZones(g2d, getDisplayCoord, panel.getTripsLayerById(layerKey.subId())); break;
            case TRIP_FLOWS: paintTripFlows(g2d, getDisplayCoord, panel.getTripsLayerById(layerKey.subId())); break;
            case POLYGONS: paintPolygons(g2d, getDisplayCoord, panel.getPolygonLayerById(layerKey.subId())); break;
            case TRIPS: paintTrips(g2d, getDisplayCoord, panel.getTripsLayerById(layerKey.subId())); break;
            case LEG_ZONES: paintLegZones(g2d, getDisplayCoord, panel.getLegsLayerById(layerKey.subId())); break;
            case LEG_FLOWS: paintLegFlows(g2d, getDisplayCoord, panel.getLegsLayerById(layerKey.subId())); break;
            case LEGS: paintLegs(g2d, getDisplayCoord, panel.getLegsLayerById(layerKey.subId())); break;
            case DRT_LEG_ZONES: paintDrtZones(g2d, getDisplayCoord, panel.getDrtCsvLayerById(layerKey.subId())); break;
            case DRT_LEG_FLOWS: paintDrtFlows(g2d, getDisplayCoord, panel.getDrtCsvLayerById(layerKey.subId())); break;
            case DRT_LEGS: paintDrtLegs(g2d, getDisplayCoord, panel.getDrtCsvLayerById(layerKey.subId())); break;
            case COUNTS: paintCounts(g2d, getDisplayCoord, panel.getCountsLayerById(layerKey.subId())); break;
            case NETWORK_COMPARISON: paintNetworkComparison(g2d, getDisplayCoord); break;
            case TRANSIT_STOP_COMPARISON: paintTransitStopComparison(g2d, getDisplayCoord); break;
            case TRANSIT_ROUTE_COMPARISON: paintTransitRouteComparison(g2d, getDisplayCoord); break;
            case XY_TIME_DATA: paintXyTimeData(g2d, panel.getXyTimeLayerById(layerKey.subId())); break;
            case ANNOTATIONS: paintAnnotations(g2d, getDisplayCoord); break;
            case DRT_AREA: paintDrtArea(g2d, getDisplayCoord, panel.getDrtAreaLayerById(layerKey.subId())); break;
            case DRT_STOPS: paintDrtStops(g2d, getDisplayCoord, panel.getDrtStopsLayerById(layerKey.subId())); break;
            default: break;
        }
        // Every path returns false, whatever the argument about a previous network legend.
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    //  Signals
    // ---------------------------------------------------------------------------------------------

    private void paintSignals(Graphics2D g2d, AffineTransform worldToScreen, NetworkLayer networkLayer) {
        if (networkLayer == null || !networkLayer.getDrawSignals()) return;
        paintSignals(g2d, worldToScreen, networkLayer, null,
                networkLayer.getSignalScale(), networkLayer.getSignalStyle());
    }

    private void paintSignalsFromEvents(Graphics2D g2d, AffineTransform worldToScreen, EventsProcessing run) {
        if (run == null || !run.getDrawSignals() || !run.hasSignalStates()) return;
        // The events layer draws its signals on its run's own network.
        paintSignals(g2d, worldToScreen, panel.signalNetworkOf(run), run,
                run.getSignalScale(), run.getSignalStyle());
    }

    /**
     * Paints a network's signals - live states from the events of {@code run} when given, else the
     * signals loaded from file - in screen space about each fixture's world position.
     */
    private void paintSignals(Graphics2D g2d, AffineTransform worldToScreen, NetworkLayer networkLayer,
                              EventsProcessing run, double scale, SignalStyle style) {
        if (networkLayer == null || !networkLayer.hasSignals()) return;
        SignalsData data = networkLayer.getSignals();
        SignalMapGeometry.Layout layout = panel.signalLayout(networkLayer, scale, style);
        if (layout.lights.isEmpty()) return;

        Graphics2D g = (Graphics2D) g2d.create();
        try {
            // back to screen space; the painter lays out its own fixed offsets from each fixture.
            try {
                // Undoing the world transform puts g back in screen pixels, so signal fixtures
                // keep a fixed on-screen size at every zoom. A singular view, such as scale 0,
                // paints nothing.
                g.transform(worldToScreen.createInverse());
            } catch (NoninvertibleTransformException nit) {
                return;
            }
            SelectionModel selection = panel.getSelectionModel();
            // Selection is compared by reference. Only the layer whose run owns the signal
            // selection shows it, and file signals use a null run.
            boolean selectionIsHere = selection.getSignalSelectionRun() == run;
            Set<Signal> selectedSignals = selectionIsHere
                    ? selection.getSelectedSignals() : Set.of();
            Set<SignalSystem> selectedSystems = selectionIsHere
                    ? selection.getSelectedSignalSystems() : Set.of();
            SignalPainter.paint(g, layout, data, style,
                    SignalPainter.statesOf(data, run, panel.getCurrentTime()),
                    selectedSignals, selectedSystems);
        } finally {
            g.dispose();
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  XY-Time data
    // ---------------------------------------------------------------------------------------------

    private void paintXyTimeData(Graphics2D g2d, XyTimeManager mgr) {
        if (mgr == null || !mgr.isVisible() || !mgr.hasData()) return;
        double currentTime = panel.getCurrentTime();
        StylerXyTime styler = mgr.getStyler();

        // Drop buffers of layers that no longer exist.
        xyTimeBuffers.keySet().removeIf(id -> panel.getXyTimeLayerById(id) == null);
        SignedBuffer buffer = xyTimeBuffers.computeIfAbsent(mgr.getLayerId(), id -> new SignedBuffer());
        Set<XyTimePoint> selectedXyPoints = panel.getSelectionModel().getSelectedXyTimePoints();
        // The version terms matter: re-loading data or editing rules must invalidate the buffer.
        Object[] signature = new Object[]{mgr.getPoints(), mgr.getDataVersion(),
                mgr.changesUpTo(currentTime), styler, styler.getVersion(),
                selectedXyPoints == null ? 0 : selectedXyPoints.hashCode()};

        // The size unit the marks are laid in.
        float unit = (float) mgr.getScale();
        paintSignedBuffer(g2d, buffer, signature, unit, (labels, env, scale, out) -> {
            // Cull against the screen envelope, with slack for the marks' size.
            double margin = 100.0 / scale;
            double minX = env.getMinX() - margin, maxX = env.getMaxX() + margin;
            double minY = env.getMinY() - margin, maxY = env.getMaxY() + margin;
            // When the display is reprojected, measure the rotation and scale of the data's
            // north axis at the view centre, so the marks follow the projection.
            boolean transformNeeded = panel.getDrawOsmBackground()
                    && panel.getCoordinateTransformer().isTransformNeeded();
            double gridRotationAngle = 0.0, projectionScale = 1.0;
            if (transformNeeded) {
                CoordinateTransformer transformer = panel.getCoordinateTransformer();
                // The point to measure at: the view's centre, in data coordinates.
                Point2D screenCenter = new Point2D.Double(panel.getWidth() / 2.0, panel.getHeight() / 2.0);
                Point2D worldCenter = panel.getViewState().screenToWorld(screenCenter);
                MStudioCoord nativeCenter = transformer.transformOsmToMatsim(
                        new MStudioCoord(worldCenter.getX(), worldCenter.getY()));
                if (nativeCenter != null) {
                    // North is sampled 1000 native units away, which is large enough to avoid
                    // rounding noise yet local to the view centre.
                    double delta = 1000.0;
                    MStudioCoord nativeUp = new MStudioCoord(nativeCenter.getX(), nativeCenter.getY() + delta);
                    MStudioCoord displayUp = transformer.transformMatsimToOsm(nativeUp);
                    MStudioCoord displayCenter = transformer.transformMatsimToOsm(nativeCenter);
                    if (displayUp != null && displayCenter != null) {
                        double dx = displayUp.getX() - displayCenter.getX();
                        double dy = displayUp.getY() - displayCenter.getY();
                        // the angle from "native north is up" to "display north is up", and
                        // the local length of one native unit as a multiple of one display unit.
                        gridRotationAngle = Math.atan2(dy, dx) - Math.PI / 2;
                        // Example: if 1000 native units become 1414 display units, marks are drawn
                        // 1.414 times larger.
                        projectionScale = Math.hypot(dx, dy) / delta;
                    }
                }
            }
            out.setXyRotation(transformNeeded ? gridRotationAngle : 0.0);
            // The selection halo has a minimum on-screen radius and is added per shape.
            double minHighlightRadius = 6.0 / scale;
            for (XyTimePoint pt : mgr.getPoints()) {
                // This is polled once per point, so a long layout can be interrupted before it
                // finishes.
                interruption.checkpoint();
                MStudioCoord rawCoord = pt.getCoord(); // x-y-t coordinates are in the MATSim CRS
                double rawX = rawCoord.getX(), rawY = rawCoord.getY();
                // Culling uses the raw MATSim coordinates against the view envelope. This assumes
                // env and the point share units.
                if (rawX < minX || rawX > maxX || rawY < minY || rawY > maxY) continue;
                StyleRule rule = styler.getRuleFor(mgr, pt, currentTime);
                if (rule == null || rule.getColor() == null || Boolean.FALSE.equals(rule.getVisible())) continue;
                MStudioCoord displayCoord = panel.getDisplayCoord(rawCoord);
                double x = displayCoord != null ? displayCoord.getX() : rawX;
                double y = displayCoord != null ? displayCoord.getY() : rawY;
                float radiusFactor = (float) ((rule.getWidth() != null ? rule.getWidth().doubleValue() : 1.0)
                        * projectionScale);
                StyleRule.ShapeType shape = rule.getShape();
                // Shape codes are circle 0, square 1 and triangle 2. Bit 4 marks the selection
                // halo variant below.
                byte shapeCode = shape == StyleRule.ShapeType.SQUARE ? (byte) 1
                        : shape == StyleRule.ShapeType.TRIANGLE ? (byte) 2 : (byte) 0;
                // The halo is added before the mark, so it is drawn underneath.
                if (selectedXyPoints != null && selectedXyPoints.contains(pt)) {
                    out.xyMark(x, y, Color.YELLOW, radiusFactor, (byte) (shapeCode | 4), minHighlightRadius);
                }
                out.xyMark(x, y, rule.getColor(), radiusFactor, shapeCode, 0.0);
                if (Boolean.TRUE.equals(rule.getShowLabel())) {
                    // A labelled layer cannot be replayed from the buffered list alone, because
                    // its labels are drawn separately.
                    out.markCannotReplay();
                    drawLabel(labels, rule, pt, new Point2D.Double(x, y),
                            0.0, (float) (2.0 * radiusFactor * unit));
                }
            }
        });
    }

    /** Invalidates the x-y-t buffers and repaints. */
    public void invalidateXyTimeCache() {
        // The cached marks are the old data's; the heatmaps built from them must be rebuilt too.
        signedBufferGeneration++;
        // Heatmaps are marked stale as well; raising the generation alone does not reach them.
        heatmapStale(HeatmapSource.XY_TIME);
        panel.repaint();
    }

    private final Map<String, SignedBuffer> xyTimeBuffers = new HashMap<>();

    /** This layer's buffered marks, or {@code null} if none are buffered. */
    LayerDrawList xyTimeShapesFor(XyTimeManager layer) {
        SignedBuffer buffer = xyTimeBuffers.get(layer.getLayerId());
        // The list may come from an earlier paint and may not match the current view or time.
        return buffer == null ? null : buffer.drawList;
    }

    /** Invalidates the signed buffers and the transit comparison stylers' caches. */
    public void invalidateTransitComparisonCache() {
        // This raises the generation for every signed buffer, not only transit ones, so x-y-t
        // buffers also rebuild on the next paint.
        signedBufferGeneration++;
        TransitComparisonManager mgr = panel.getTransitComparisonManager();
        // With no comparison loaded, only the generation bump takes effect.
        if (mgr == null) return;
        mgr.getStopStyler().invalidateCache();
        mgr.getRouteStyler().invalidateCache();
    }

	@FunctionalInterface
	private interface BufferRecorder {
		void record(Graphics2D labels, org.locationtech.jts.geom.Envelope env, double scale, LayerDrawList out);
	}

	private final SignedBuffer networkComparisonBuffer = new SignedBuffer();
	private final SignedBuffer transitRouteComparisonBuffer = new SignedBuffer();
	private final SignedBuffer transitStopComparisonBuffer = new SignedBuffer();

	private BufferedImage fadedTilesBuffer;

	private void paintSignedBuffer(Graphics2D g2d, SignedBuffer cache,
								   Object[] signature, float unit,
								   BufferRecorder recorder) {
		ViewState viewState = panel.getViewState();
		double cx = viewState.getTranslateX();
		double cy = viewState.getTranslateY();
		double s = viewState.getScale();
		int w = panel.getWidth();
		int h = panel.getHeight();

		double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
		// devScale is the device-pixel factor the graphics transform carries beyond the view
		// scale, rounded to two decimals so float noise doesn't force a rebuild; e.g. transform
		// scale 3.0 at view scale 1.5 gives 2.0. Values below 1 or NaN fall back to 1.
		double devScale = Math.round(currentTxScaleX / s * 100.0) / 100.0;
		if (devScale < 1.0 || Double.isNaN(devScale)) devScale = 1.0;

		// The buffer extends 400 px beyond each panel edge so small pans reuse it. It is redrawn
		// once the view has moved more than 350 px, leaving 50 px of slack before the unpainted
		// edge could show.
		int padding = 400;
		double paddingThreshold = padding - 50;
		double distMovedX = Math.abs((cx - cache.lastViewX) * s);
		double distMovedY = Math.abs((cy - cache.lastViewY) * s);
		// With no previous scale recorded (zero), the ratio is treated as 1 so the first frame
		// isn't judged by a division by zero.
		double scaleRatio = cache.lastViewScale > 0 ? s / cache.lastViewScale : 1.0;

		boolean viewChanged = scaleRatio > 2.0
				|| scaleRatio < 0.5
				|| scaleDiffers(cache.lastViewScale, s)
				|| w != cache.lastWidth
				|| h != cache.lastHeight
				|| distMovedX > paddingThreshold
				|| distMovedY > paddingThreshold;

		// The buffer size is in device pixels, e.g. an 800x600 panel at devScale 2 gives
		// (800+800)*2 = 3200 by (600+800)*2 = 2800.
		int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
		int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

		// Fold in the content generation: bumping it rebuilds a buffer whose
		// inputs are otherwise unchanged.
		Object[] fullSignature = Arrays.copyOf(signature, signature.length + 2);
		fullSignature[signature.length] = signedBufferGeneration;
		// The basemap flag is folded in too, so toggling it rebuilds the buffer
		// at once, without a map move.
		fullSignature[signature.length + 1] = panel.getDrawOsmBackground();
		// Content changes force a fresh recording; a unit change alone only re-rasterizes the
		// existing draw list (see sizeOnly).
		boolean contentChanged = viewChanged
				|| cache.image == null
				|| cache.image.getWidth() != reqW
				|| cache.image.getHeight() != reqH
				|| cache.drawList == null
				|| cache.drawList.cannotReplay()
				|| !Arrays.equals(fullSignature, cache.signature);
		boolean repaintBuffer = contentChanged
				|| unit != cache.lastUnit;
		// While the caches are frozen an existing image is kept as it is. A first
		// build is never frozen — without pixels there is nothing to show.
		if (shouldFreezeCaches() && cache.image != null) {
			repaintBuffer = false;
		}

		// A size-only step re-rasters the old draw list at the old view centre, because the
		// recorded coordinates belong to that centre.
		boolean sizeOnly = repaintBuffer && !contentChanged;
		double bufferCx = sizeOnly ? cache.lastViewX : cx;
		double bufferCy = sizeOnly ? cache.lastViewY : cy;

		// When the background step accepts the work, this frame keeps showing the current image
		// and no synchronous rebuild happens.
		if (sizeOnly && sizeStepInBackground(cache.sizeStep, cache.drawList, unit, reqW, reqH,
				bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy), (shapes, stepUnit, image) -> {
					// Guard before mutating: a different draw list may have been
					// adopted since the background step started — don't install a
					// stale image over it.
					boolean sameFrame = cache.drawList == shapes
							&& cache.image != null
							&& cache.image.getWidth() == image.getWidth()
							&& cache.image.getHeight() == image.getHeight();
					if (sameFrame) {
						cache.image = swapIn(cache.image, image);
						cache.lastUnit = stepUnit;
					}
					return sameFrame;
				})) {
			repaintBuffer = false;
		}

		if (repaintBuffer) {
			// Rasterizing goes into a separate target, never straight into the shown image, so an
			// interrupted rebuild leaves the current image intact.
			BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
			Graphics2D g2dCache = target.createGraphics();
			// Clear first so transparent areas don't keep pixels from an earlier frame when the
			// target image is reused.
			g2dCache.setComposite(AlphaComposite.Clear);
			g2dCache.fillRect(0, 0, reqW, reqH);
			g2dCache.setComposite(AlphaComposite.SrcOver);
			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
			// Single-element array so the lambda can replace the draw list; it keeps the cached
			// list when only the unit changed.
			LayerDrawList[] recorded = {cache.drawList};
			boolean completed = rebuild(cache.image, () -> {
				g2dCache.setTransform(bufferTx);
				if (contentChanged) {
					recorded[0] = new LayerDrawList();
					// Without a query envelope nothing is recorded and the new, empty draw list is
					// rastered, giving a blank buffer.
					org.locationtech.jts.geom.Envelope screenEnv = getQueryEnvelopeInNativeCRS();
					if (screenEnv != null) {
						// The screen padding converted to world units, e.g. 400 px at scale 2 is
						// 200 world units on each side.
						double worldPadding = padding / s;
						org.locationtech.jts.geom.Envelope bufferEnv = new org.locationtech.jts.geom.Envelope(
								screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding,
								screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding
						);
						recorder.record(g2dCache, bufferEnv, s, recorded[0]);
					}
				}
				// Rastering goes through the interruption checkpoint so a superseded rebuild can
				// stop mid-way.
				recorded[0].raster(target, bufferTx, unit, interruption::checkpoint, this::drawShape);
				flushLabels();
			});
			g2dCache.dispose();

			// An interrupted rebuild never publishes: the previous image stays
			// installed intact.
			if (completed) {
				cache.image = swapIn(cache.image, target);
				cache.lastViewX = bufferCx;
				cache.lastViewY = bufferCy;
				cache.lastViewScale = s;
				cache.lastWidth = w;
				cache.lastHeight = h;
				cache.signature = fullSignature;
				cache.drawList = recorded[0];
				cache.lastUnit = unit;
			}
		}

		if (cache.image == null) return;

		// Maps buffer pixels back to world space: centred on the view position the buffer was
		// drawn for, scaled by 1/(scale*devScale), with Y flipped because world Y points up while
		// image Y points down.
		AffineTransform imageToWorld = new AffineTransform();
		imageToWorld.translate(cache.lastViewX, cache.lastViewY);
		double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
		imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
		imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

		// drawImage with a transform leaves g2d's transform as it was; it is saved and restored
		// anyway.
		AffineTransform originalTransform = g2d.getTransform();
		g2d.drawImage(cache.image, imageToWorld, null);
		g2d.setTransform(originalTransform);
	}

	/**
	 * The recorded draw list of a comparison layer, looked up by row name; null
	 * until that layer has been recorded.
	 */
	LayerDrawList comparisonShapesFor(String row) {
		LayerDrawList drawList;
		switch (row) {
			case "network":
				drawList = networkComparisonBuffer.drawList;
				break;
			case "transitRoutes":
				drawList = transitRouteComparisonBuffer.drawList;
				break;
			case "transitStops":
				drawList = transitStopComparisonBuffer.drawList;
				break;
			default:
				throw new IllegalArgumentException(row);
		}
		return drawList;
	}

	private void paintTransitRouteComparison(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		TransitComparisonManager mgr = panel.getTransitComparisonManager();
		if (mgr == null || !mgr.isRoutesVisible() || !mgr.hasData()) return;
		Quadtree index = mgr.getRouteIndex();
		if (index == null) return;

		StylerTransitRouteComparison styler = mgr.getRouteStyler();
		float baseWidth = (float) mgr.getLineWidth();
		Set<TransitComparisonManager.RouteDiff> selected = panel.getSelectionModel().getSelectedTransitRouteDiffs();
		// The selection enters only by hash code, so a changed selection with an equal hash
		// doesn't rebuild the buffer.
		Object[] signature = {index, styler, styler.getVersion(), selected.hashCode()};

		paintSignedBuffer(g2d, transitRouteComparisonBuffer, signature, baseWidth, (labels, env, scale, out) -> {
			// The negated form also catches NaN widths.
			if (!(baseWidth > 0)) {
				// Shapes are skipped at a non-positive width, so this recording
				// cannot be replayed at another width.
				out.markCannotReplay();
			}
			//noinspection unchecked
			List<TransitComparisonManager.RouteDiff> visible = index.query(env);
			double[] xy = new double[64];
			for (TransitComparisonManager.RouteDiff route : visible) {
				interruption.checkpoint();
				List<ScheduleSnapshot.Pt> geometry = route.getGeometry();
				// A route needs at least two points to form a polyline.
				if (geometry.size() < 2) continue;
				StyleRule rule = styler.getRuleForRoute(route, panel);
				if (Boolean.FALSE.equals(rule.getVisible())) continue;
				Double ruleWidth = rule.getWidth();
				float w = (float) (ruleWidth != null ? ruleWidth.doubleValue() : 1.0);
				// Also skips routes whose rule width is zero or negative.
				if (baseWidth * w <= 0) continue;
				// The coordinate array grows to fit the longest route and is reused between
				// routes.
				if (xy.length < geometry.size() * 2) {
					xy = new double[geometry.size() * 2];
				}
				int n = 0;
				for (ScheduleSnapshot.Pt pt : geometry) {
					MStudioCoord display = getDisplayCoord.apply(new MStudioCoord(pt.x(), pt.y()));
					xy[2 * n] = display.getX();
					xy[2 * n + 1] = display.getY();
					n++;
				}
				// The orange highlight is recorded before the route, so it sits beneath it 2.5
				// times as wide.
				if (selected.contains(route)) {
					out.polyline(xy, n, Color.ORANGE, w * 2.5f, true);
				}
				out.polyline(xy, n, rule.getColor(), w, false);
				if (Boolean.TRUE.equals(rule.getShowLabel())) {
					// Labels are drawn while recording, so this recording cannot
					// be replayed.
					out.markCannotReplay();
					// The label sits at the middle vertex of the route, not its geometric
					// midpoint.
					ScheduleSnapshot.Pt mid = geometry.get(geometry.size() / 2);
					MStudioCoord display = getDisplayCoord.apply(new MStudioCoord(mid.x(), mid.y()));
					drawLabel(labels, rule, route, new Point2D.Double(display.getX(), display.getY()), 0.0, baseWidth * w * LINE_LABEL_SIZE_FACTOR);
				}
			}
		});
	}

	/**
	 * Paint transit stop comparison.
	 */
	private void paintTransitStopComparison(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		TransitComparisonManager mgr = panel.getTransitComparisonManager();
		if (mgr == null || !mgr.isStopsVisible() || !mgr.hasData()) return;
		Quadtree index = mgr.getStopIndex();
		if (index == null) return;

		StylerTransitStopComparison styler = mgr.getStopStyler();
		float baseSize = (float) mgr.getStopSize();
		Set<TransitComparisonManager.StopDiff> selected = panel.getSelectionModel().getSelectedTransitStopDiffs();
		Object[] signature = {index, styler, styler.getVersion(), selected.hashCode()};

		paintSignedBuffer(g2d, transitStopComparisonBuffer, signature, baseSize, (labels, env, scale, out) -> {
			if (!(baseSize > 0)) {
				// Shapes are skipped at a non-positive size, so this recording
				// cannot be replayed at another size.
				out.markCannotReplay();
			}
			//noinspection unchecked
			List<TransitComparisonManager.StopDiff> visible = index.query(env);
			for (TransitComparisonManager.StopDiff stop : visible) {
				interruption.checkpoint();
				double x = stop.getX(), y = stop.getY();
				// Stops without a position are skipped.
				if (Double.isNaN(x) || Double.isNaN(y)) continue;
				StyleRule rule = styler.getRuleForStop(stop, panel);
				if (Boolean.FALSE.equals(rule.getVisible())) continue;
				Double ruleWidth = rule.getWidth();
				float w = (float) (ruleWidth != null ? ruleWidth.doubleValue() : 1.0);
				if (baseSize * w <= 0) continue;

				MStudioCoord display = getDisplayCoord.apply(new MStudioCoord(x, y));

				// Selection highlight: a yellow disc under the stop.
				if (selected.contains(stop)) {
					out.disc(display.getX(), display.getY(), Color.YELLOW, w * 1.8f);
				}

				out.shape(display.getX(), display.getY(), rule.getColor(), rule, w);
				if (Boolean.TRUE.equals(rule.getShowLabel())) {
					// Labels are drawn while recording, so this recording cannot
					// be replayed.
					out.markCannotReplay();
					drawLabel(labels, rule, stop, new Point2D.Double(display.getX(), display.getY()), 0.0, baseSize * w);
				}
			}
		});
	}

	public void paintNetworkComparison(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		NetworkComparisonManager mgr = panel.getNetworkComparisonManager();
		if (!mgr.isVisible() || !mgr.hasData()) return;

		// Detect time bin change and invalidate comparison styler cache.
		// This ensures the comparison color changes as the simulation time bin advances.
		double minBinSize = mgr.getStyler().getMinBinSize();
		// An infinite minimum bin size means the styler has no time bins, so it is never
		// invalidated by time.
		if (minBinSize != Double.POSITIVE_INFINITY) {
			// E.g. time 3700 with bins of 900 gives bin 4; the styler cache is invalidated only
			// when that number changes.
			long currentTimeBin = (long) (panel.getCurrentTime() / minBinSize);
			if (currentTimeBin != lastComparisonTimeBin) {
				mgr.getStyler().invalidateCache();
				lastComparisonTimeBin = currentTimeBin;
			}
		}

		Quadtree index = mgr.getSpatialIndex();
		if (index == null) return;
		Network compNet = mgr.getComparisonNetwork();
		StylerNetworkComparison styler = mgr.getStyler();

		// Get global width scale from manager (for default width)
		double viewScale = panel.getViewState().getScale();
		float globalWidthScale = mgr.getWidthScale();
		double linkOffset = mgr.getLinkOffset();
		boolean aggregate = styler.isAggregateBothDirections();

		// The width unit isn't in the signature: it is passed as the unit, so zooming or a new
		// width scale re-rasters without recording again.
		Object[] signature = {compNet, index, styler, styler.getVersion(), aggregate, linkOffset};
		// Global width scale per view scale, applied to each rule's width factor.
		float widthUnit = (float) (globalWidthScale / viewScale);

		paintSignedBuffer(g2d, networkComparisonBuffer, signature, widthUnit, (labels, env, scale, out) -> {
			//noinspection unchecked
			List<Id<Link>> visibleIds = index.query(env);
			recordNetworkComparison(labels, getDisplayCoord, visibleIds, compNet, styler, aggregate, linkOffset, widthUnit, out);
		});

		// Selection highlights are drawn straight onto g2d each frame, outside the buffer, so
		// changing the selection never rebuilds it.
		Line2D.Double sharedLine = new Line2D.Double();
		Map<Float, BasicStroke> strokeCache = new java.util.HashMap<>();

		// Draw selection highlights for network comparison
		// Always use ORANGE as a separate overlay, drawn straight onto g2d outside the buffer
		Set<Link> selectedLinks = panel.getSelectionModel().getSelectedLinks();
		if (!selectedLinks.isEmpty()) {
			// Base simulation width * global width scale * 3, then divide by viewScale
			float highlightWidth = (float) (panel.getLinkStrokeWidth() * globalWidthScale * 3.0 / viewScale);
			g2d.setColor(Color.ORANGE);
			// Reuse stroke from cache or create new one
			BasicStroke hlStroke = strokeCache.computeIfAbsent(highlightWidth, w -> new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
			g2d.setStroke(hlStroke);
			for (Link link : selectedLinks) {
				// Only links that are the very object stored in the comparison network under that
				// id are highlighted.
				if (compNet.getLinks().get(link.getId()) != link) continue;
				MStudioCoord from = getDisplayCoord.apply(link.getFromNode().getCoord());
				MStudioCoord to = getDisplayCoord.apply(link.getToNode().getCoord());
				double x1 = from.getX(), y1 = from.getY();
				double x2 = to.getX(), y2 = to.getY();
				// Apply link offset (if not aggregated)
				double dx = x2 - x1;
				double dy = y2 - y1;
				double length = Math.sqrt(dx * dx + dy * dy);
				double currentLinkOffset = aggregate ? 0 : linkOffset;
				// The offset is skipped for zero-length links, where the normal vector would be
				// undefined.
				if (length > 1e-6 && Math.abs(currentLinkOffset) > 1e-9) {
					double offX = -dy / length * currentLinkOffset;
					double offY = dx / length * currentLinkOffset;
					x1 += offX; y1 += offY;
					x2 += offX; y2 += offY;
				}
				dx = x2 - x1;
				dy = y2 - y1;
				double angle = Math.atan2(dy, dx);
				double arrowSize = highlightWidth * 2.0;

				// The line stops short by one arrow length so the arrow head ends at the link end;
				// links shorter than the arrow get a plain line.
				if (length > arrowSize) {
					double ratio = (length - arrowSize) / length;
					double lineEndX = x1 + dx * ratio;
					double lineEndY = y1 + dy * ratio;
					sharedLine.setLine(x1, y1, lineEndX, lineEndY);
					g2d.draw(sharedLine);

					// Aggregated links stand for both directions, so they get no arrow head.
					if (!aggregate) {
						drawArrowHead(g2d, x2, y2, angle, arrowSize);
					}
				} else {
					sharedLine.setLine(x1, y1, x2, y2);
					g2d.draw(sharedLine);
				}
			}
		}

		// Flush comparison network labels
		flushLabels();
	}

	private void recordNetworkComparison(Graphics2D labels, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
										 List<Id<Link>> visibleIds, Network compNet,
										 StylerNetworkComparison styler, boolean aggregate,
										 double linkOffset, float widthUnit, LayerDrawList out) {
		Collection<Link> linksToDraw;
		if (aggregate) {
			java.util.Map<String, Link> aggregatedLinks = new java.util.HashMap<>();

			for (Id<Link> linkId : visibleIds) {
				Link link = compNet.getLinks().get(linkId);
				if (link == null) continue;

				// Links between the same two nodes share one key, whichever their direction
				String fId = link.getFromNode().getId().toString();
				String tId = link.getToNode().getId().toString();
				// Ordering the two node ids makes A→B and B→A produce the same key, e.g. nodes "5"
				// and "12" both give "12_5" by string order.
				String key = fId.compareTo(tId) < 0 ? fId + "_" + tId : tId + "_" + fId;

				Link existing = aggregatedLinks.get(key);
				if (existing == null) {
					// Create new aggregated copy
					Link aggLink = new Link(link.getId(), link.getFromNode(), link.getToNode());
					aggLink.setLengthMeters(link.getLengthMeters());
					aggLink.setFreespeed(link.getFreespeed());
					aggLink.setFlowCapacity(link.getFlowCapacity());
					aggLink.setNumberOfLanes(link.getNumberOfLanes());
					if (link.getAllowedModes() != null) {
						aggLink.setAllowedModes(new HashSet<>(link.getAllowedModes()));
					}
					// Copy existing attributes
					for (Map.Entry<String, Object> e : link.getAttributes().getAsMap().entrySet()) {
						aggLink.getAttributes().putAttribute(e.getKey(), e.getValue());
					}
					aggregatedLinks.put(key, aggLink);
				} else {
					// Sum numeric attributes
					for (Map.Entry<String, Object> e : link.getAttributes().getAsMap().entrySet()) {
						Object val = e.getValue();
						if (val instanceof Number) {
							Object existingVal = existing.getAttributes().getAttribute(e.getKey());
							double sum = ((Number) val).doubleValue() +
								(existingVal instanceof Number ? ((Number) existingVal).doubleValue() : 0.0);
							existing.getAttributes().putAttribute(e.getKey(), sum);
						}
					}
				}
			}
			linksToDraw = aggregatedLinks.values();
		} else {
			linksToDraw = new ArrayList<>();
			for (Id<Link> linkId : visibleIds) {
				Link link = compNet.getLinks().get(linkId);
				if (link != null) linksToDraw.add(link);
			}
		}

		for (Link link : linksToDraw) {
			interruption.checkpoint();
			MStudioCoord from = getDisplayCoord.apply(link.getFromNode().getCoord());
			MStudioCoord to = getDisplayCoord.apply(link.getToNode().getCoord());

			// Use styler to get color and width
			StyleRule rule = styler.getRuleForLink(link, panel);
			if (Boolean.FALSE.equals(rule.getVisible())) continue;
			Color c = rule.getColor();
			Double w = rule.getWidth();
			// A zero or negative rule width hides the link; a missing width counts as 1.
			if (w != null && w <= 0) continue;
			float widthFactor = (float) (w != null ? w : 1.0);
			float width = widthFactor * widthUnit;

			// Calculate offset for visualization
			double x1 = from.getX(), y1 = from.getY();
			double x2 = to.getX(), y2 = to.getY();

			// Apply link offset (if not aggregated)
			double currentLinkOffset = aggregate ? 0 : linkOffset;
			if (Math.abs(currentLinkOffset) > 1e-9) {
				// Apply perpendicular offset
				double dx = x2 - x1;
				double dy = y2 - y1;
				double length = Math.sqrt(dx * dx + dy * dy);
				if (length > 1e-6) {
					// Perpendicular offset (normalized normal vector * currentLinkOffset)
					double offX = -dy / length * currentLinkOffset;
					double offY = dx / length * currentLinkOffset;
					x1 += offX; y1 += offY;
					x2 += offX; y2 += offY;
				}
			}

			// The width factor is recorded, not the absolute width, so the draw list can be
			// rastered again at a new width unit.
			out.line(x1, y1, x2, y2, c, widthFactor);

			if (Boolean.TRUE.equals(rule.getShowLabel())) {
				// A label makes the recording non-replayable.
				out.markCannotReplay();
				Point2D.Double center = new Point2D.Double((x1 + x2) / 2, (y1 + y2) / 2);
				double angle = Math.atan2(y2 - y1, x2 - x1);
				// Label size follows the absolute width, which is why labels can't be replayed at
				// another unit.
				drawLabel(labels, rule, link, center, angle, width * LINE_LABEL_SIZE_FACTOR);
			}
		}
	}

    private void paintCounts(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, CountsManager countsManager) {
        if (countsManager == null || !countsManager.isVisible() || !countsManager.hasData()) return;
        Quadtree spatialIndex = countsManager.getSpatialIndex();
        Envelope queryEnvelope = getQueryEnvelopeInNativeCRS();
        if (spatialIndex == null || queryEnvelope == null) return;
        java.util.List<CountStation> visibleCounts = spatialIndex.query(queryEnvelope);
        if (visibleCounts.isEmpty()) return;
        java.util.Set<CountStation> selectedCounts = panel.getSelectionModel().getSelectedCounts();
        StylerCounts styler = countsManager.getStyler();
        Network network = panel.networkFor(countsManager);
        if (network == null) return;
        double globalScale = countsManager.getScale();
        double viewScale = panel.getViewState().getScale();
        for (CountStation count : visibleCounts) {
            Link link = network.getLinks().get(count.getLinkId());
            if (link == null) continue;
            MStudioCoord displayCoord;
            boolean isDragging = (count == panel.getCountBeingDragged());
            if (isDragging && panel.getCurrentSnapLink() != null) {
                MStudioCoord linkCoord = panel.getCurrentSnapLink().getCoord();
                displayCoord = getDisplayCoord.apply(linkCoord);
            } else {
                displayCoord = getDisplayCoord.apply(link.getCoord());
            }
            if (displayCoord == null) continue;
            StyleRule rule = styler.getRuleForCount(count, panel);
            if (Boolean.FALSE.equals(rule.getVisible())) continue;
            Double ruleWidth = rule.getWidth();
            double widthNotNull = (ruleWidth != null) ? ruleWidth : 1.0;
            float size = (float) (globalScale * widthNotNull);
            float minWorldSize = (float) (4.0 / viewScale);
            if (size < minWorldSize) size = minWorldSize;
            if (isDragging) {
                g2d.setColor(Color.CYAN);
                float highlightSize = size * 1.8f;
                g2d.fill(new Ellipse2D.Double(displayCoord.getX() - highlightSize / 2, displayCoord.getY() - highlightSize / 2, highlightSize, highlightSize));
            } else if (selectedCounts.contains(count)) {
                g2d.setColor(Color.YELLOW);
                float highlightSize = size * 1.5f;
                g2d.fill(new Ellipse2D.Double(displayCoord.getX() - highlightSize / 2, displayCoord.getY() - highlightSize / 2, highlightSize, highlightSize));
            }
            g2d.setColor(rule.getColor());
            AffineTransform originalTransform = g2d.getTransform();
            g2d.translate(displayCoord.getX(), displayCoord.getY());
            drawShape(g2d, rule, size);
            g2d.setTransform(originalTransform);
            drawLabel(g2d, rule, count, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), 0.0, size);
        }
        flushLabels();
    }

    private void paintLegs(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, LegsLayerManager layer) {
        if (layer == null) return;
        RowCache cache = cacheFor(legRawCaches, layer.getLayerId());
        LegsLayerManager mgr = layer;
        if (!layer.getDrawRaw() || !mgr.hasData()) return;
        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();
        java.util.Set<LegsLayerManager.SimpleLeg> selectedLegs = panel.getSelectionModel().getSelectedLegs();
        int currentSelectHash = selectedLegs.hashCode();
        double currentTime = panel.getCurrentTime();
        long currentBin = -1;
        if (mgr.isTimeLinked()) {
            currentBin = (long)(currentTime / mgr.getTimeBinSize());
        }
        // correct for screen scaling, rounded to two decimals so it stays stable across zoom steps
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) devScale = 1.0;
        int padding = 400;
        double paddingThreshold = padding - 50;
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        double scaleRatio = cache.lastViewScale > 0 ? s / cache.lastViewScale : 1.0;
        boolean cacheValid = cache.image != null
                && scaleRatio > 0.5 && scaleRatio < 2.0
                && !scaleDiffers(cache.lastViewScale, s)
                && distMovedX < paddingThreshold && distMovedY < paddingThreshold
                && w == cache.lastWidth && h == cache.lastHeight
                && currentSelectHash == cache.lastSelectionHash
                && currentBin == cache.lastTimeBin
                && !cache.forceRedraw
                && cache.drawList != null && !cache.drawList.cannotReplay();
        boolean contentChanged = !cacheValid
                || cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
                || cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);

        // width unit for the raster path, so a width change repaints the cached image
        float widthUnit = (float) (layer.getWidthScale() * (1.0 / s));
        cacheValid = !contentChanged && widthUnit == cache.lastUnit;

        // while caches are frozen, keep showing the existing image instead of rebuilding
        if (shouldFreezeCaches() && cache.image != null) cacheValid = true;

        int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
        int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
        // a fresh image follows the current centre, a reused one keeps the centre it was built around
        double bufferCx = contentChanged ? cx : cache.lastViewX;
        double bufferCy = contentChanged ? cy : cache.lastViewY;

        if (!cacheValid && !contentChanged
                && sizeStepInBackground(cache.sizeStep, cache.drawList, widthUnit, reqW, reqH,
                bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                (shapes, unit, image) -> {
                    if (cache.drawList != shapes
                            || cache.image == null
                            || cache.image.getWidth() != image.getWidth()
                            || cache.image.getHeight() != image.getHeight()) return false;
                    cache.image = swapIn(cache.image, image);
                    cache.lastUnit = unit;
                    return true;
                })) {
            cacheValid = true;
        }

        if (!cacheValid) {
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
            Graphics2D g2dCache = target.createGraphics();
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
            // holds the draw list the rebuild ends up with: the existing one on replay, a fresh one otherwise
            LayerDrawList[] recorded = { cache.drawList };
            g2dCache.setTransform(bufferTx);
            boolean completed = rebuild(cache.image,
                    () -> {
                        if (!contentChanged) {
                            // pure replay of the existing recording
                            recorded[0].raster(target, bufferTx, widthUnit, interruption::checkpoint, this::drawShape);
                            return;
                        }
                        recorded[0] = new LayerDrawList();
                        LayerDrawList out = recorded[0];
                        double worldPadding = padding / s;
                        Envelope screenEnv = getQueryEnvelopeInNativeCRS();
                        Envelope queryEnv = null;
                        if (screenEnv != null) {
                            queryEnv = new Envelope(screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding, screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding);
                        }
                        List<LegsLayerManager.SimpleLeg> visibleLegs;
                        if (mgr.isTimeLinked()) {
                            visibleLegs = mgr.getFilteredLegs();
                        } else if (queryEnv != null) {
                            visibleLegs = mgr.getLegSpatialIndex().query(queryEnv);
                        } else {
                            visibleLegs = new ArrayList<>();
                        }
                        if (!visibleLegs.isEmpty()) {
                            StylerLeg styler = layer.getRawStyler();
                            float widthScale = layer.getWidthScale();
                            float inverseScale = (float) (1.0 / s);
                            for (LegsLayerManager.SimpleLeg leg : visibleLegs) {
                                interruption.checkpoint();
                                MStudioCoord start = getDisplayCoord.apply(leg.start());
                                MStudioCoord end = getDisplayCoord.apply(leg.end());
                                if (start == null || end == null) continue;
                                boolean isSelected = selectedLegs.contains(leg);
                                StyleRule rule = styler.getRuleForLeg(leg, panel);
                                if (Boolean.FALSE.equals(rule.getVisible())) continue;
                                Double width = rule.getWidth();
                                if (width != null && width <= 0) continue;
                                float strokeWidth = width != null ? width.floatValue() : 1.0f;
                                strokeWidth *= (widthScale * inverseScale);
                                float widthFactor = width != null ? width.floatValue() : 1.0f;
                                if (isSelected) {
                                    out.arrow(start.getX(), start.getY(), end.getX(), end.getY(), Color.YELLOW, widthFactor * 2.5f);
                                }
                                out.arrow(start.getX(), start.getY(), end.getX(), end.getY(), rule.getColor(), widthFactor);
                                Point2D.Double center = new Point2D.Double((start.getX() + end.getX()) / 2, (start.getY() + end.getY()) / 2);
                                double labelAngle = Math.atan2(end.getY() - start.getY(), end.getX() - start.getX());
                                // a recording whose labels were queued cannot be replayed later
                                int queued = pendingLabels.size();
                                drawLabel(g2dCache, rule, leg, center, labelAngle, strokeWidth * LINE_LABEL_SIZE_FACTOR);
                                if (pendingLabels.size() > queued) out.markCannotReplay();
                            }
                        }
                        out.raster(target, bufferTx, widthUnit, interruption::checkpoint, this::drawShape);
                        flushLabels();
                    });
            g2dCache.dispose();
            if (completed) {
                cache.image = swapIn(cache.image, target);
                cache.lastViewX = bufferCx;
                cache.lastViewY = bufferCy;
                cache.lastViewScale = s;
                cache.lastWidth = w;
                cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectHash;
                cache.lastTimeBin = currentBin;
                cache.forceRedraw = false;
                cache.drawList = recorded[0];
                cache.lastUnit = widthUnit;
            }
        }
        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);
        AffineTransform originalTransform = g2d.getTransform();
        g2d.drawImage(cache.image, imageToWorld, null);
        g2d.setTransform(originalTransform);
    }

    // ============================================================
    // Layer paint (legs/flows/DRT-zone) + per-layer rebuild caches
    // ============================================================

    // ---- Per-layer rebuild machinery ----------------------------
    // Each leg layer gets its own cache. Time enters only through an integer
    // time bin (not raw float time), so a time-linked layer re-rasterises at
    // most once per bin; layers that are not time-linked stay on bin -1.


    // Leg zones
    private void paintLegZones(
        Graphics2D g2d,
        Function<MStudioCoord, MStudioCoord> getDisplayCoord,
        LegsLayerManager layer) {
        if (layer == null) return;

        // 1. Get or create the independent cache for THIS layer
        RowCache cache = cacheFor(legZoneCaches, layer.getLayerId());

        // 2. Check visibility
        if (!layer.getDrawZones()) return;
        if (!layer.hasData()) return;

        LegsLayerManager mgr = layer;


        // 3. Get current state
        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();

        Set<LegsLayerManager.LegZone> selectedZones = panel.getSelectionModel().getSelectedLegZones();
        int currentSelectHash = selectedZones.hashCode();

        // Linked zones animate: bucket the current time into a bin so the layer
        // re-rasterises at most once per bin; other layers stay on bin -1.
        double currentTime = panel.getCurrentTime();
        long currentBin = -1;
        if (mgr.isTimeLinked()) {
            // Truncating cast: with a bin size of 60 and time 125, the bin is 2; bins 2 and 3 meet
            // at 180. A negative time truncates toward zero, so -30 also lands in bin 0.
            currentBin = (long) (currentTime / mgr.getTimeBinSize());
        }
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // Round to the nearest 0.01 (e.g. 0.995 -> 1.0).
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;

        // Fall back to 1.0 when the read is below 1.0 or NaN.
        if (devScale < 1.0 || Double.isNaN(devScale)) {
            devScale = 1.0;
        }

        // Configuration for margins
        int padding = 400;
        // The cached image reaches 400 px past each edge, so panning up to 349 screen px still
        // shows buffered content. A pan of 350 px or more forces a rebuild before blank margin
        // appears.
        double paddingThreshold = padding - 50; // Trigger refresh when 50px of padding remain

        // Check if we need to repaint
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);

        // Scale check: If zoomed in/out significantly, repaint
        double scaleRatio = (cache.lastViewScale > 0) ? (s / cache.lastViewScale) : 1.0;
        // Zooming by a factor of 2 or more either way always forces a rebuild. Smaller zoom steps
        // rebuild only when scaleDiffers reports a change.
        boolean scaleOk = scaleRatio > 0.5 && scaleRatio < 2.0;
        boolean rebuild =
                cache.image == null
                        || scaleOk == false
                        || scaleDiffers(cache.lastViewScale, s)
                        || distMovedX >= paddingThreshold
                        || distMovedY >= paddingThreshold
                        || w != cache.lastWidth
                        || h != cache.lastHeight
                        || currentSelectHash != cache.lastSelectionHash
                        || currentBin != cache.lastTimeBin
                        || cache.forceRedraw;


        // Frame freeze: while caches are frozen, reuse the last image under the
        // current view instead of rebuilding it.
        if (shouldFreezeCaches() && cache.image != null) {
            rebuild = false;
        }

        if (rebuild) {
            // Padded buffer: for an 800x600 panel at devScale 2.0, the buffer is (800+800)*2 =
            // 3200 by (600+800)*2 = 2800 pixels.
            int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
            int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);

            Graphics2D g2dCache = target.createGraphics();
            //compatible background
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);

            // back to drawing
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Map the view center exactly to the center of the BufferedImage.
            AffineTransform bufferTx = new AffineTransform();
            bufferTx.scale(devScale, devScale);                // Scale units for high-res screens
            bufferTx.translate((reqW / (2.0 * devScale)), (reqH / (2.0 * devScale))); // Shift to the buffer center
            bufferTx.scale(s, -s);                    // Maintain Y-flip and standard scale
            bufferTx.translate(-cx, -cy);             // Pan using the exact view center

            // The rebuild can stop at any interruption checkpoint. The view stamps are updated
            // only when it completes, so an interrupted pass leaves the old image and its stamps
            // matching.
            boolean completed = rebuild(cache.image,()->{
                g2dCache.setTransform(bufferTx);

                // Zones Style
                StylerLegZone styler = layer.getZoneStyler();


                // Cache each zone's display shape; it is recomputed only when missing or
                // when the OSM mode changed. Without a transform the world shape is used as is.
                boolean isOsm = panel.getDrawOsmBackground();
                boolean transform_needed = isOsm&&panel.getCoordinateTransformer().isTransformNeeded();

                CoordinateTransformer coordinateTransformer = panel.getCoordinateTransformer();
                float inverseScale = 1.0f / (float) s;
                // Fetch the zones once so the shape pass and both render passes use the same collection.
                Collection<LegsLayerManager.LegZone> zonesSnapshot = mgr.getZones();
                for (LegsLayerManager.LegZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    // A shape is reused only if it was built in the same OSM mode; switching the
                    // background rebuilds every zone's shape once.
                    if (zone.getCachedShape() != null &&
                            zone.isCachedShapeOsm() == isOsm) {
                        continue;
                    }
                    Shape shapeToCache;

                    if (transform_needed) {
                        // Copy MATSim coordinates into an OSM-transformed path
                        GeneralPath transformedPath = new GeneralPath();
                        PathIterator pi = zone.shape().getPathIterator(null);
                        double[] coords = new double[6];
                        while (!pi.isDone()) {
                            int type = pi.currentSegment(coords);
                            MStudioCoord c = coordinateTransformer.transformMatsimToOsm(new MStudioCoord(coords[0], coords[1]));
                            // Points that fail to transform are dropped. Only move, line and close
                            // segments are copied, and only the first coordinate pair of each
                            // segment is read.
                            if (c != null) {
                                if (type == PathIterator.SEG_MOVETO) {
                                    transformedPath.moveTo(c.getX(), c.getY());
                                } else if (type == PathIterator.SEG_LINETO) {
                                    transformedPath.lineTo(c.getX(), c.getY());
                                } else if (type == PathIterator.SEG_CLOSE) {
                                    transformedPath.closePath();
                                }
                            }
                            pi.next();
                        }
                        shapeToCache = transformedPath;
                    } else {
                        // No OSM Transform. Save Matsim Area Shape as MApp Shape
                        shapeToCache = zone.shape();
                     }
                    zone.setCachedShape(shapeToCache, isOsm);
                }

                Composite originalComposite = g2dCache.getComposite();
                // Only the fill pass uses the layer's zone transparency; outlines and labels are
                // drawn after the original composite is restored.
                g2dCache.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, layer.getZoneTransparency()));
                //1. Fill
                for (LegsLayerManager.LegZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    Shape shape = zone.getCachedShape();
                    if (shape == null) {
                        continue;
                    }

                    // Choose Style rule depending on the layer coloring variant
                    StyleRule rule = styler.getRuleForZone(zone,panel);
                    // Hidden zones are skipped.
                    if (Boolean.FALSE.equals(rule.getVisible())) continue;

                    // Fill: selected zones in orange, others in the rule colour
                    if (selectedZones.contains(zone)) {
                        g2dCache.setColor(Color.ORANGE);
                    } else {
                        g2dCache.setColor(styler.getRuleForZone(zone,panel).getColor());
                    }
                    g2dCache.fill(shape);
                }

                g2dCache.setComposite(originalComposite);
                // 2. Lines
                BasicStroke selectionStroke = new BasicStroke(3f * inverseScale);

                // Strokes reused per width.
                Map<Float, BasicStroke> strokeCache = new HashMap<>();
                for (LegsLayerManager.LegZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    Shape shape = zone.getCachedShape();
                    if (shape == null) {
                        continue;
                    }

                    // Choose Style rule depending on the layer coloring variant
                    StyleRule rule = styler.getRuleForZone(zone,panel);
                    if (Boolean.FALSE.equals(rule.getVisible())) continue;

                    if (selectedZones.contains(zone)) {
                        g2dCache.setColor(Color.RED);

                        // Selection outline
                        g2dCache.setStroke(selectionStroke);
                        g2dCache.draw(shape);


                    } else {
                        if (rule.getStrokeWidth()>0) {
                            // Stroke from the rule's width and colour
                            g2dCache.setColor(rule.getStrokeColor());
                            float strokeW = (float) (rule.getStrokeWidth() * inverseScale);
                            // Keyed by final world width, so zones whose rules share a width share
                            // one stroke object within this pass.
                            BasicStroke cachedStroke = strokeCache.computeIfAbsent(strokeW, sw -> new BasicStroke(sw));
                            g2dCache.setStroke(cachedStroke);
                            g2dCache.draw(shape);
                        }
                    }

                    // Zone labels are anchored at the zone center.
                    if (Boolean.TRUE.equals(rule.getShowLabel())) {
                        Rectangle2D bounds = shape.getBounds2D();
                        MStudioCoord displayCenter = getDisplayCoord.apply(zone.center());
                        Point2D.Double center = new Point2D.Double(displayCenter.getX(), displayCenter.getY());
                        float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
                        drawLabel(g2dCache, rule, zone, center, 0, size);
                    }
                }
                // Labels queued by drawLabel during the zone pass are drawn here, inside the
                // rebuild, onto the cache image.
                flushLabels();
            });
            g2dCache.dispose();
            if (completed) {
                cache.image = swapIn(cache.image, target);
                // Update lastView state to match what we actually rendered
                cache.lastViewX = cx;
                cache.lastViewY = cy;
                cache.lastViewScale = s;
                cache.lastWidth = w;
                cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectHash;
                cache.lastTimeBin = currentBin;
                cache.forceRedraw = false;
            }
        }

        // Draw from Cache
        AffineTransform imageToWorld = new AffineTransform();

        // This is the inverse of the buffer transform built at the recorded view: image centre to
        // (lastViewX, lastViewY), pixels divided by lastViewScale times devScale, Y flipped. It
        // draws correctly under the current view without a rebuild.
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        // Map image pixels to world units
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

        // Shift center:
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        AffineTransform originalTransform = g2d.getTransform();

        g2d.drawImage(cache.image, imageToWorld, null);

        g2d.setTransform(originalTransform);
    }

    private void paintLegFlows(
        Graphics2D g2d,
        Function<MStudioCoord, MStudioCoord> getDisplayCoord,
        LegsLayerManager layer) {
        if (layer == null) return;

        // 1. Get or create the independent cache for THIS layer
        RowCache cache = cacheFor(legFlowCaches, layer.getLayerId());

        // 2. Check visibility
        if (!layer.getDrawFlows() && !layer.getDrawZones()) return;

        LegsLayerManager mgr = layer;
        if (!mgr.hasData()) return;

        // Selected zones and selected flows both enter the selection hash.
        java.util.Set<LegsLayerManager.LegZone> selZones =
                panel.getSelectionModel().getSelectedLegZones();
        boolean hasZoneSelection = !selZones.isEmpty();

        // Compares the current draw-flows flag with the one stored after the last completed
        // rebuild. A layer with nothing stored counts as changed.
        boolean visibilityChanged =
                !Boolean.valueOf(layer.getDrawFlows())
                        .equals(lastDrawLegFlowsState.get(layer.getLayerId()));

        // With flows switched off, the layer still paints while any leg zone is selected, so flows
        // touching it can be shown.
        if (!layer.getDrawFlows() && !hasZoneSelection) {
            return;
        }

        // 3. Get current state
        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();

        java.util.Set<LegsLayerManager.LegFlow> selectedFlows =
                panel.getSelectionModel().getSelectedLegFlows();

        // Flow and zone selection hashes are summed, so a change in either one forces a rebuild; a
        // matching sum in rare cases can hide a change.
        int currentSelectHash = selectedFlows.hashCode() + selZones.hashCode();

        // Linked flows animate: bucket the current time into a bin so the layer
        // re-rasterises at most once per bin; other layers stay on bin -1.
        double currentTime = panel.getCurrentTime();
        long currentBin = -1;
        if (mgr.isTimeLinked()) {
            currentBin = (long) (currentTime / mgr.getTimeBinSize());
        }

        // Get the hardware scale from the Graphics2D context
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // Round to the nearest 0.01 (e.g. 0.995 -> 1.0).
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;

        // Fall back to 1.0 when the read is below 1.0 or NaN.
        if (devScale < 1.0 || Double.isNaN(devScale)) {
            devScale = 1.0;
        }

        // Configuration for margins
        int padding = 400;
        double paddingThreshold = padding - 50; // Trigger refresh when 50px of padding remain

        // Check if we need to repaint
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);

        // Scale check: If zoomed in/out significantly, repaint
        double scaleRatio = (cache.lastViewScale > 0) ? (s / cache.lastViewScale) : 1.0;
        boolean scaleOk = scaleRatio > 0.5 && scaleRatio < 2.0;
        boolean rebuild =
                cache.image == null
                        || scaleOk == false
                        || scaleDiffers(cache.lastViewScale, s)
                        || distMovedX >= paddingThreshold
                        || distMovedY >= paddingThreshold
                        || w != cache.lastWidth
                        || h != cache.lastHeight
                        || currentSelectHash != cache.lastSelectionHash
                        || currentBin != cache.lastTimeBin
                        || visibilityChanged
                        || cache.forceRedraw
                        || cache.drawList == null
                        || cache.drawList.cannotReplay();

        // Content must be re-recorded when the cache is invalid or the target
        // image size no longer matches the padded viewport.
        boolean contentChanged = rebuild
                || cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
                || cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);

        float flowUnit = layer.getFlowWidthScale();
        // A change to the flow-width unit alone keeps the recorded content and only needs a new
        // raster.
        boolean drawListCurrent = !contentChanged && flowUnit == cache.lastUnit;

        // Frame freeze: while caches are frozen, keep showing the last image.
        if (shouldFreezeCaches() && cache.image != null) {
            drawListCurrent = true;
        }

        int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
        int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
        // Unchanged content replays at the view it was recorded at.
        double bufferCx = contentChanged ? cx : cache.lastViewX;
        double bufferCy = contentChanged ? cy : cache.lastViewY;

        // Only the flow-width unit changed: re-raster the recorded list in the
        // background, one size step at a time.
        if (!drawListCurrent
                && !contentChanged) {
            // The callback installs the background result only if no content rebuild replaced the
            // draw list in the meantime and the image size still matches. Otherwise it is dropped
            // and false is returned.
            if (sizeStepInBackground(cache.sizeStep, cache.drawList, flowUnit, reqW, reqH,
                    bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                    (shapes, unit, image) -> {
                        if (cache.drawList != shapes // a content rebuild superseded
                                || cache.image == null
                                || cache.image.getWidth() != image.getWidth()
                                || cache.image.getHeight() != image.getHeight()) {
                            return false;
                        }
                        cache.image = swapIn(cache.image, image);
                        cache.lastUnit = unit;
                        return true;
                    })) {
                drawListCurrent = true;
            }
        }

        if (!drawListCurrent) {
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);

            Graphics2D g2dCache = target.createGraphics();
            //compatible background
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);

            // back to drawing
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Map the buffer view center exactly to the center of the BufferedImage.
            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
            // An array holder lets the lambda publish the new list; it reaches the cache only when
            // the rebuild completes.
            LayerDrawList[] recorded = {cache.drawList};

            // Unchanged content replays the recorded list; otherwise the flows
            // are recorded into a new list and rasterised from it.
            Runnable rasterFlows = () -> {
                g2dCache.setTransform(bufferTx);
                if (!contentChanged) {
                    recorded[0].raster(target, bufferTx, flowUnit, interruption::checkpoint,
                            this::drawShape);
                    return;
                }
                recorded[0] = new LayerDrawList();
                LayerDrawList out = recorded[0];

                    StylerLegFlow styler = layer.getFlowStyler();
                    float globalScale = layer.getFlowWidthScale();
                    float viewScale = (float) s;
                    int minCountThreshold = layer.getMinFlowCount();

                    for (LegsLayerManager.LegFlow flow : mgr.getFlows()) {
                        interruption.checkpoint();
                        // Inactive flows are skipped; unselected flows must also reach
                        // the layer's minimum count.
                        boolean isSelected = selectedFlows.contains(flow);
                        int count = mgr.getActiveCount(flow.counts());
                        // Selected flows skip the minimum-count filter here, but case1 and case2
                        // below both require the minimum count again.
                        if (count == 0 || (!isSelected && count < minCountThreshold)) continue;
                        // Flows attached to a selected leg zone are drawn in CYAN.
                        boolean connectedToSelectedZone = hasZoneSelection
                                && (selZones.contains(flow.from()) || selZones.contains(flow.to()));

                        boolean case1 = layer.getDrawFlows() == false
                                && count >= minCountThreshold && isSelected;
                        boolean case2 = layer.getDrawFlows() != false
                                && count >= minCountThreshold;

                        if (!case1 && !case2) continue;

                        MStudioCoord start = getDisplayCoord.apply(flow.from().center());
                        MStudioCoord end = getDisplayCoord.apply(flow.to().center());

                        if (start != null && end != null) {
                            StyleRule rule = styler.getRuleForFlow(flow, panel);
                            // Hidden flows skip both the stroke and the label.
                            if (Boolean.FALSE.equals(rule.getVisible())) continue;
                            // 0 width = invisible: skip the stroke AND the label together
                            Double ruleWidth = rule.getWidth();
                            if (ruleWidth != null && ruleWidth <= 0) continue;
                            // null width = default factor 1.0 on the log-of-count width.
                            double widthNotNull = (ruleWidth != null) ? ruleWidth : 1.0;
                            // Calculate the screen-pixel width (e.g., a busy flow might be 5.0 pixels wide)
                            float rawScreenPixelWidth = (float) (Math.log(count + 1) * widthNotNull * globalScale);

                            // Floor the width at 0.01 px.
                            float finalScreenPixelWidth = Math.max(0.01f, rawScreenPixelWidth);

                            // Converts screen pixels to world units at the current zoom: 9.2 px at
                            // s=0.5 is 18.4 world units.
                            float worldStrokeWidth = finalScreenPixelWidth / viewScale;


                            boolean isBidirectional = flow.bidirectional();

                            // 1. Calculate the Offset Vector
                            double dx = end.getX() - start.getX();
                            double dy = end.getY() - start.getY();
                            double curveFactor = 0.15;
                            // 2. Calculate the Control Point (P1)
                            // Start at the midpoint, move 15% "left" of the path
                            double midX = (start.getX() + end.getX()) / 2.0;
                            double midY = (start.getY() + end.getY()) / 2.0;
                            // The control point is the midpoint moved 15% of the chord length
                            // along the chord's left normal (-dy, dx). For a chord (0,0)->(100,0),
                            // it sits at (50,15). A-to-B and B-to-A flows therefore bow to
                            // opposite sides.
                            double ctrlX = midX - (dy * curveFactor);
                            double ctrlY = midY + (dx * curveFactor);

                            // 3. Trim the Endpoint for the Arrow (P2)
                            // Move the endpoint backwards along the tangent by the arrow length.
                            double arrowLength = worldStrokeWidth * 3.0;
                            double tanDx = end.getX() - ctrlX;
                            double tanDy = end.getY() - ctrlY;
                            double tanLen = Math.sqrt(tanDx * tanDx + tanDy * tanDy);

                            double lineEndX = end.getX();
                            double lineEndY = end.getY();
                            double lineStartX = start.getX();

                            double lineStartY = start.getY();

                            // Trimming happens only when the tangent is longer than the arrow, so
                            // short flows keep their full endpoints.
                            if (tanLen > arrowLength) {
                                // Shorten the line end slightly so the arrowhead has "Clean Space"
                                double shortenRatio = arrowLength / tanLen;
                                lineEndX = end.getX() - (tanDx * shortenRatio);
                                lineEndY = end.getY() - (tanDy * shortenRatio);

                                // If Bidirectional, trim the START endpoint too!
                                if (isBidirectional) {
                                    // Tangent at start is pointing INWARDS towards the control point
                                    double startTanDx = start.getX() - ctrlX;
                                    double startTanDy = start.getY() - ctrlY;
                                    double startTanLen = Math.sqrt(startTanDx * startTanDx + startTanDy * startTanDy);

                                    // The start trim reuses arrowLength but does not check
                                    // startTanLen against it.
                                    double startShortenRatio = arrowLength / startTanLen;
                                    lineStartX = start.getX() - (startTanDx * startShortenRatio);
                                    lineStartY = start.getY() - (startTanDy * startShortenRatio);
                                }
                            }

                            // Selection / zone-attachment highlight via line colour:
                            // selected flows ORANGE, flows attached to a selected leg zone CYAN.
                            Color drawColor = rule.getColor();
                            if (isSelected) {
                                drawColor = Color.ORANGE;
                            } else if (connectedToSelectedZone) {
                                drawColor = Color.CYAN;
                            }

                            // Record the flow; flag bit 1 = highlighted, bit 2 = bidirectional.
                            double screenPxW = Math.log(count + 1) * widthNotNull; // screen px @ s=1
                            out.flow(start.getX(), start.getY(), end.getX(), end.getY(), drawColor,
                                    (float) screenPxW,
                                    (byte) ((isSelected || connectedToSelectedZone ? 1 : 0)
                                            | (isBidirectional ? 2 : 0)),
                                    1.0 / s);
                            // No label for very thin, unhighlighted flows.
                            if (!isSelected && !connectedToSelectedZone
                                    && rawScreenPixelWidth < 0.05f) {
                                continue;
                            }

                            // Label at the quadratic Bezier midpoint
                            // (0.25·p0 + 0.5·p1 + 0.25·p2).
                            double midCurveX = 0.25 * lineStartX + 0.5 * ctrlX + 0.25 * lineEndX;
                            double midCurveY = 0.25 * lineStartY + 0.5 * ctrlY + 0.25 * lineEndY;
                            // A queued label cannot be replayed from the list.
                            int queued = pendingLabels.size();
                            drawLabel(g2dCache, rule, flow,
                                    new Point2D.Double(midCurveX, midCurveY),
                                    0, worldStrokeWidth * LINE_LABEL_SIZE_FACTOR);
                            // A label queued during recording cannot be replayed from the list, so
                            // the list is marked and the next paint rebuilds it fully.
                            if (pendingLabels.size() > queued) out.markCannotReplay();
                        }
                    }

                    out.raster(target, bufferTx, flowUnit, interruption::checkpoint,
                            this::drawShape);
                    flushLabels();
            };
            boolean completed = rebuild(cache.image, rasterFlows);
            g2dCache.dispose();
            if (completed) {
                cache.image = swapIn(cache.image, target);
                // Stamp the view the buffer was drawn at
                cache.lastViewX = bufferCx;
                cache.lastViewY = bufferCy;
                cache.lastViewScale = s;
                cache.lastWidth = w;
                cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectHash;
                cache.lastTimeBin = currentBin;
                cache.forceRedraw = false;
                cache.drawList = recorded[0];
                cache.lastUnit = flowUnit;
                lastDrawLegFlowsState.put(layer.getLayerId(), layer.getDrawFlows());
            }
        }

        // Draw from Cache
        AffineTransform imageToWorld = new AffineTransform();

        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        // Map image pixels to world units
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

        // Shift center:
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        AffineTransform originalTransform = g2d.getTransform();

        g2d.drawImage(cache.image, imageToWorld, null);


        g2d.setTransform(originalTransform);
    }

    private long drtTimeBin(DrtDataRegistry.DrtMode layer) {
        if (layer.getLegs().isTimeLinked()) {
            // Same truncating bin as the leg layers: at a bin size of 300, time 899 is bin 2.
            return (long) (panel.getCurrentTime() / layer.getLegs().getTimeBinSize());
        }
        return -1; // not time-linked
    }

    /**
     * Draws the visible DRT legs with directional arrows into a padded off-screen
     * cache image and blits that image to the view.
     */
    private void paintDrtLegs(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, DrtDataRegistry.DrtMode drtLayer) {
        if (drtLayer == null || !drtLayer.isVisible(DrtDataRegistry.DrtLayerKind.LEGS)) { return; }

        RowCache cache = cacheFor(drtRawCaches, drtLayer.getLayerId());

        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s  = viewState.getScale();

        int w = panel.getWidth();
        int h = panel.getHeight();
        Set<DrtLegsLayerManager.DrtLeg> selectedLegs = panel.getSelectionModel().getSelectedDrtLegs();
        int currentSelectHash = selectedLegs.hashCode();
        long currentBin = drtTimeBin(drtLayer);

        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // Ratio of the device transform scale to the view scale, rounded to two decimals, giving
        // the output pixel density (for example 2.0 on a doubled display). Values below 1 or NaN
        // fall back to 1 so the buffer is never drawn below one pixel per logical pixel.
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) { devScale = 1.0; }

        // The buffer extends 400 logical pixels beyond each edge of the panel so small pans can
        // reuse it; the rebuild triggers 50 pixels before that margin is used up.
        int padding = 400;
        double paddingThreshold = padding - 50;

        // Pan distance is measured in screen pixels: world offset since the last build times the
        // current scale.
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        // Reuse the cached image only while zoom and pan stay within its padded coverage.
        double scaleRatio = cache.lastViewScale > 0.0 ? s / cache.lastViewScale : 1.0;
        boolean cacheValid = cache.image != null
                && scaleRatio > 0.5 && scaleRatio < 2.0
                && !scaleDiffers(cache.lastViewScale, s)
                && distMovedX < paddingThreshold && distMovedY < paddingThreshold
                && w == cache.lastWidth && h == cache.lastHeight
                && currentSelectHash == cache.lastSelectionHash
                && currentBin == cache.lastTimeBin
                && !cache.forceRedraw;
        // While caches are frozen, any existing image is reused regardless of view, size,
        // selection or time changes; only a missing image forces a build.
        if (shouldFreezeCaches() && cache.image != null) { cacheValid = true; }

        if (!cacheValid) {
            // Buffer size in device pixels, for example an 800x600 panel at devScale 2 gives
            // (800+800)*2 by (600+800)*2 = 3200x2800.
            int reqW = (int) Math.ceil((w + 2.0 * padding) * devScale);
            int reqH = (int) Math.ceil((h + 2.0 * padding) * devScale);
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
            Graphics2D g2dCache = target.createGraphics();
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Maps world coordinates to buffer pixels: device scaling, then the buffer centre as
            // origin, then view scale with y flipped, then the view centre (cx, cy) at the origin.
            // The image-to-world transform used for the blit depends on this centring.
            AffineTransform bufferTx = new AffineTransform();
            bufferTx.scale(devScale, devScale);
            bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
            bufferTx.scale(s, -s);
            bufferTx.translate(-cx, -cy);

            boolean completed = rebuild(cache.image, () -> {
                g2dCache.setTransform(bufferTx);

                // The 400-pixel padding converted to world units so the spatial query covers the
                // whole buffer, not only the visible screen.
                double worldPadding = padding / s;
                Envelope screenEnv = getQueryEnvelopeInNativeCRS();
                Envelope queryEnv = null;
                if (screenEnv != null) {
                    queryEnv = new Envelope(
                            screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding,
                            screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding
                    );
                }

                float widthScale = drtLayer.getLegWidthScale();
                float inverseScale = (float) (1.0 / s);
                Line2D.Double sharedLine = new Line2D.Double();
                Map<Float, BasicStroke> strokeCache = new HashMap<>();

                DrtLegsLayerManager mgr = drtLayer.getLegs();
                StylerDrtLeg styler = drtLayer.getLegStyler();

                List<DrtLegsLayerManager.DrtLeg> visibleLegs;
                // Time-linked layers draw the filtered leg list without a spatial query; otherwise
                // legs come from the spatial index, and with no query envelope nothing is drawn.
                if (mgr.isTimeLinked()) {
                    visibleLegs = mgr.getFilteredLegs();
                } else {
                    if (queryEnv != null) { visibleLegs = mgr.getLegSpatialIndex().query(queryEnv); }
                    else { visibleLegs = new ArrayList<>(); }
                }

                for (DrtLegsLayerManager.DrtLeg leg : visibleLegs) {
                    // Lets a long rebuild be abandoned between legs; the stale cache then stays in
                    // place.
                    interruption.checkpoint();
                    MStudioCoord start = getDisplayCoord.apply(leg.start());
                    MStudioCoord end = getDisplayCoord.apply(leg.end());
                    if (start == null || end == null) { continue; }

                    boolean isSelected = selectedLegs.contains(leg);
                    StyleRule rule = styler.getRuleForLeg(leg, panel);
                    if (Boolean.FALSE.equals(rule.getVisible())) { continue; }
                    Double width = rule.getWidth();
                    // A non-positive style width hides the leg; a missing width defaults to 1.
                    if (width != null && width <= 0.0) { continue; }
                    float strokeWidth = width != null ? width.floatValue() : 1.0f;
                    // Dividing by the view scale keeps the width constant in screen pixels,
                    // because the buffer transform multiplies by the scale again.
                    strokeWidth = strokeWidth * widthScale * inverseScale;

                    double dx = end.getX() - start.getX();
                    double dy = end.getY() - start.getY();
                    double length = Math.sqrt(dx*dx + dy*dy);
                    double angle = Math.atan2(dy, dx);

                    // The selection highlight is drawn first, wider and yellow, so the normal leg
                    // stroke is painted on top of it.
                    if (isSelected) {
                        g2dCache.setColor(Color.YELLOW);
                        float highlightWidth = strokeWidth * 2.5f;
                        double highlightArrowSize = highlightWidth * 2.5;
                        BasicStroke cachedHighlightStroke = strokeCache.computeIfAbsent(highlightWidth, sw -> new BasicStroke(sw));
                        g2dCache.setStroke(cachedHighlightStroke);
                        // The line is shortened by the arrow length so it ends at the base of the
                        // arrow head; a leg shorter than the arrow is drawn as a bare line with no
                        // head. Example: length 10 with arrow 2.5 gives ratio 0.75.
                        if (length > highlightArrowSize) {
                            double ratio = (length - highlightArrowSize) / length;
                            double hEndX = start.getX() + dx * ratio; double hEndY = start.getY() + dy * ratio;
                            sharedLine.setLine(start.getX(), start.getY(), hEndX, hEndY);
                            g2dCache.draw(sharedLine);
                            drawArrowHead(g2dCache, end.getX(), end.getY(), angle, highlightArrowSize);
                        } else {
                            sharedLine.setLine(start.getX(), start.getY(), end.getX(), end.getY());
                            g2dCache.draw(sharedLine);
                        }
                    }

                    g2dCache.setColor(rule.getColor());
                    // Strokes are shared per width within one rebuild, since many legs use the
                    // same width.
                    BasicStroke cachedStroke = strokeCache.computeIfAbsent(strokeWidth, sw -> new BasicStroke(sw));
                    g2dCache.setStroke(cachedStroke);
                    double arrowSize = strokeWidth * 2.5;
                    if (length > arrowSize) {
                        double ratio = (length - arrowSize) / length;
                        double lEndX = start.getX() + dx * ratio; double lEndY = start.getY() + dy * ratio;
                        sharedLine.setLine(start.getX(), start.getY(), lEndX, lEndY);
                        g2dCache.draw(sharedLine);
                        drawArrowHead(g2dCache, end.getX(), end.getY(), angle, arrowSize);
                    } else {
                        sharedLine.setLine(start.getX(), start.getY(), end.getX(), end.getY());
                        g2dCache.draw(sharedLine);
                    }

                    Point2D.Double center = new Point2D.Double((start.getX() + end.getX()) / 2.0, (start.getY() + end.getY()) / 2.0);
                    double labelAngle = Math.atan2(end.getY() - start.getY(), end.getX() - start.getX());
                    drawLabel(g2dCache, rule, leg, center, labelAngle, strokeWidth * LINE_LABEL_SIZE_FACTOR);
                }

                // Labels collected during the loop are emitted after all legs, so they end up
                // above the lines.
                flushLabels();
            });
            g2dCache.dispose();

            // Cache fields are updated only when the rebuild ran to the end; after an interrupted
            // rebuild the old image and its view remain, and the next paint compares against that
            // older view and tries again.
            if (completed) {
                cache.image = swapIn(cache.image, target);
                cache.lastViewX = cx; cache.lastViewY = cy; cache.lastViewScale = s;
                cache.lastWidth = w; cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectHash; cache.lastTimeBin = currentBin;
                cache.forceRedraw = false;
            }
        }

        // The blit uses the view stored with the cached image, not the current one, so a reused
        // image stays anchored in world space while the view pans within the padding. Image pixel
        // (W/2, H/2) maps to world (lastViewX, lastViewY), and the y axis is flipped back because
        // the buffer was drawn with a negative y scale.
        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        // One image pixel covers 1 / (scale * devScale) world units; at scale 2 and devScale 2
        // that is 0.25 world units per pixel.
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        AffineTransform originalTransform = g2d.getTransform();
        g2d.drawImage(cache.image, imageToWorld, null);
        g2d.setTransform(originalTransform);
    }

    /**
     * Draws the DRT zones into a padded off-screen cache image: each zone is filled
     * with its style color, outlined and optionally labelled; the image is then
     * blitted to the view.
     */
    private void paintDrtZones(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, DrtDataRegistry.DrtMode drtLayer) {
        if (drtLayer == null || !drtLayer.isVisible(DrtDataRegistry.DrtLayerKind.ZONES)) { return; }

        RowCache cache = cacheFor(drtZoneCaches, drtLayer.getLayerId());

        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s  = viewState.getScale();

        int w = panel.getWidth();
        int h = panel.getHeight();
        Set<DrtLegsLayerManager.DrtZone> selectedZones = panel.getSelectionModel().getSelectedDrtZones();
        int currentSelectHash = selectedZones.hashCode();
        long currentBin = drtTimeBin(drtLayer);

        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) { devScale = 1.0; }

        int padding = 400;
        double paddingThreshold = padding - 50;

        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        // Reuse the cached image only while zoom and pan stay within its padded coverage.
        double scaleRatio = cache.lastViewScale > 0.0 ? s / cache.lastViewScale : 1.0;
        boolean cacheValid = cache.image != null
                && scaleRatio > 0.5 && scaleRatio < 2.0
                && !scaleDiffers(cache.lastViewScale, s)
                && distMovedX < paddingThreshold && distMovedY < paddingThreshold
                && w == cache.lastWidth && h == cache.lastHeight
                && currentSelectHash == cache.lastSelectionHash
                && currentBin == cache.lastTimeBin
                && !cache.forceRedraw;
        if (shouldFreezeCaches() && cache.image != null) { cacheValid = true; }

        if (!cacheValid) {
            int reqW = (int) Math.ceil((w + 2.0 * padding) * devScale);
            int reqH = (int) Math.ceil((h + 2.0 * padding) * devScale);
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
            Graphics2D g2dCache = target.createGraphics();
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            AffineTransform bufferTx = new AffineTransform();
            bufferTx.scale(devScale, devScale);
            bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
            bufferTx.scale(s, -s);
            bufferTx.translate(-cx, -cy);

            boolean completed = rebuild(cache.image, () -> {
                g2dCache.setTransform(bufferTx);

                boolean isOsmEnabled = panel.getDrawOsmBackground();
                boolean transformNeeded = isOsmEnabled && panel.getCoordinateTransformer().isTransformNeeded();
                CoordinateTransformer transformer = panel.getCoordinateTransformer();
                float inverseScale = 1.0f / (float) s;
                BasicStroke selectionStroke = new BasicStroke(3.0f * inverseScale);
                Map<Float, BasicStroke> strokeCache = new HashMap<>();

                DrtLegsLayerManager mgr = drtLayer.getLegs();
                StylerDrtZone styler = drtLayer.getZoneStyler();

                Collection<DrtLegsLayerManager.DrtZone> zonesSnapshot = mgr.getZones();

                for (DrtLegsLayerManager.DrtZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    // A zone shape is projected again only when it has none yet or was cached for
                    // the other OSM-background setting.
                    if (zone.getCachedShape() == null || zone.isCachedShapeOsm() != isOsmEnabled) {
                        Shape shapeToCache;
                        // Only straight segments are projected; any other segment type is dropped,
                        // and a vertex that fails to transform is skipped, so the resulting
                        // outline may lose points.
                        if (transformNeeded) {
                            GeneralPath transformedPath = new GeneralPath();
                            PathIterator pi = zone.shape().getPathIterator(null);
                            double[] coords = new double[6];
                            while (!pi.isDone()) {
                                int type = pi.currentSegment(coords);
                                MStudioCoord c = transformer.transformMatsimToOsm(new MStudioCoord(coords[0], coords[1]));
                                if (c != null) {
                                    if (type == PathIterator.SEG_MOVETO) { transformedPath.moveTo(c.getX(), c.getY()); } 
                                    else if (type == PathIterator.SEG_LINETO) { transformedPath.lineTo(c.getX(), c.getY()); } 
                                    else if (type == PathIterator.SEG_CLOSE) { transformedPath.closePath(); }
                                }
                                pi.next();
                            }
                            shapeToCache = transformedPath;
                        } else {
                            shapeToCache = zone.shape();
                        }
                        // The cached shape is stored on the zone and so is shared across rebuilds
                        // and across any view drawing the same zone.
                        zone.setCachedShape(shapeToCache, isOsmEnabled);
                    }
                }

                // Fills use the layer transparency; the original composite is restored before
                // outlines so borders and labels are drawn opaque.
                Composite originalComposite = g2dCache.getComposite();
                g2dCache.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, drtLayer.getZoneTransparency()));

                // All fills are drawn before any outline, so no zone fill covers a neighbour's
                // border.
                for (DrtLegsLayerManager.DrtZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    Shape shape = zone.getCachedShape();
                    if (shape == null) { continue; }
                    StyleRule rule = styler.getRuleForZone(zone, panel);
                    if (Boolean.FALSE.equals(rule.getVisible())) { continue; }

                    if (selectedZones.contains(zone)) { g2dCache.setColor(Color.ORANGE); } else { g2dCache.setColor(rule.getColor()); }
                    g2dCache.fill(shape);
                }

                g2dCache.setComposite(originalComposite);

                for (DrtLegsLayerManager.DrtZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    Shape shape = zone.getCachedShape();
                    if (shape == null) { continue; }
                    StyleRule rule = styler.getRuleForZone(zone, panel);
                    if (Boolean.FALSE.equals(rule.getVisible())) { continue; }

                    // A selected zone always gets a red outline of 3 screen pixels, even if its
                    // style has no stroke.
                    if (selectedZones.contains(zone)) {
                        g2dCache.setColor(Color.RED);
                        g2dCache.setStroke(selectionStroke);
                        g2dCache.draw(shape);
                    } else if (rule.getStrokeWidth() > 0.0) {
                        g2dCache.setColor(rule.getStrokeColor());
                        float strokeW = (float) (rule.getStrokeWidth() * inverseScale);
                        BasicStroke cachedStroke = strokeCache.computeIfAbsent(strokeW, sw -> new BasicStroke(sw));
                        g2dCache.setStroke(cachedStroke);
                        g2dCache.draw(shape);
                    }

                    if (Boolean.TRUE.equals(rule.getShowLabel())) {
                        Rectangle2D bounds = shape.getBounds2D();
                        MStudioCoord displayCenter = getDisplayCoord.apply(zone.center());
                        // Labels sit at the zone centre, sized by the smaller side of the shape's
                        // bounds.
                        Point2D.Double center = new Point2D.Double(displayCenter.getX(), displayCenter.getY());
                        float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
                        drawLabel(g2dCache, rule, zone, center, 0.0, size);
                    }
                }

                flushLabels();
            });
            g2dCache.dispose();

            if (completed) {
                cache.image = swapIn(cache.image, target);
                cache.lastViewX = cx; cache.lastViewY = cy; cache.lastViewScale = s;
                cache.lastWidth = w; cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectHash; cache.lastTimeBin = currentBin;
                cache.forceRedraw = false;
            }
        }

        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        AffineTransform originalTransform = g2d.getTransform();
        g2d.drawImage(cache.image, imageToWorld, null);
        g2d.setTransform(originalTransform);
    }

	private void paintDrtFlows(Graphics2D g2d,
			Function<MStudioCoord, MStudioCoord> getDisplayCoord, DrtDataRegistry.DrtMode drtLayer) {
		if (drtLayer == null)
			return;
		if (!drtLayer.isVisible(DrtDataRegistry.DrtLayerKind.FLOWS) && !drtLayer.isVisible(DrtDataRegistry.DrtLayerKind.ZONES))
			return;
		RowCache cache = cacheFor(drtFlowCaches, drtLayer.getLayerId());

		Set<DrtLegsLayerManager.DrtZone> selZones =
				panel.getSelectionModel().getSelectedDrtZones();
		boolean hasZoneSelection = !selZones.isEmpty();

		boolean flowsOnForLayer = drtLayer.isVisible(DrtDataRegistry.DrtLayerKind.FLOWS);
		boolean visibilityChanged = !Boolean.valueOf(flowsOnForLayer).equals(
				lastDrawDrtFlowsState.get(drtLayer.getLayerId()));

		if (!flowsOnForLayer && !hasZoneSelection) {
			return;
		}


		ViewState viewState = panel.getViewState();
		double cx = viewState.getTranslateX();
		double cy = viewState.getTranslateY();
		double s = viewState.getScale();
		int w = panel.getWidth();
		int h = panel.getHeight();

		Set<DrtLegsLayerManager.DrtFlow> selectedFlows = panel.getSelectionModel().getSelectedDrtFlows();
		int currentSelectHash = selectedFlows.hashCode() + selZones.hashCode();
		long currentBin = drtTimeBin(drtLayer);

		// Ratio of device pixels to world units. For example, on a display with 2x scaling the
		// transform's scale is 2*s, so devScale becomes 2.0 and the buffer is rastered at twice
		// the pixel density.
		double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
		// Rounding to two decimals keeps small floating-point drift from changing the buffer size.
		// Values below 1 or NaN fall back to 1, so the buffer is never coarser than one pixel per
		// screen pixel.
		double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;

		if (devScale < 1.0 || Double.isNaN(devScale)) {
			devScale = 1.0;
		}

		//Cache invalidieren, wenn fast die komplette Puffer-Breite (PADDING) rausgePannt wird
		int padding = 400;
		// The buffer extends 400 px beyond each edge of the view. It is rebuilt once the view has
		// panned 350 px from the buffer centre, before the unpainted edge can come into sight.
		double paddingThreshold = padding - 50;
		double distMovedX = Math.abs((cx - cache.lastViewX) * s);
		double distMovedY = Math.abs((cy - cache.lastViewY) * s);
		// Without a previous scale the ratio is 1, so the image == null check alone decides
		// validity.
		double scaleRatio = cache.lastViewScale > 0 ? s / cache.lastViewScale : 1.0;

		// The selection is compared only by the hash sum. Two different selections with equal sums
		// reuse the old image.
		boolean cacheValid = cache.image != null
				&& scaleRatio > 0.5
				&& scaleRatio < 2.0
				&& !scaleDiffers(cache.lastViewScale, s)
				&& distMovedX < paddingThreshold
				&& distMovedY < paddingThreshold
				&& w == cache.lastWidth && h == cache.lastHeight
				&& currentSelectHash == cache.lastSelectionHash
				&& currentBin == cache.lastTimeBin
				&& !visibilityChanged
				&& !cache.forceRedraw;

		// While caches are frozen, any existing image is shown as it is, however stale.
		if (shouldFreezeCaches() && cache.image != null) {
			cacheValid = true;
		}

		if (!cacheValid) {

			// Buffer size in device pixels. For example, w=800, h=600 and devScale=2 give
			// reqW=(800+800)*2=3200 and reqH=(600+800)*2=2800.
			int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
			int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
			java.awt.image.BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
			Graphics2D g2dCache = target.createGraphics();

			// Clear entire buffer to fully transparent
			g2dCache.setComposite(java.awt.AlphaComposite.Clear);
			g2dCache.fillRect(0, 0, reqW, reqH);
			g2dCache.setComposite(java.awt.AlphaComposite.SrcOver);


			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(
					RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_PURE
			);

			AffineTransform bufferTx = new AffineTransform();

			// The transforms are applied in this order: device scale, move the origin to the
			// buffer centre, world scale with y flipped (world y points up), then centre the view
			// on cx/cy.
			bufferTx.scale(devScale, devScale);


			bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));

			bufferTx.scale(s, -s);
			bufferTx.translate(-cx, -cy);

			// If the rebuild does not complete, none of the cache fields below are updated. The
			// next paint therefore sees the cache as invalid again and retries.
			boolean completed = rebuild(cache.image, () -> {
				g2dCache.setTransform(bufferTx);

				float globalScale = drtLayer.getFlowWidthScale();
				float viewScale = (float) s;
				int minCountThreshold = drtLayer.getMinFlowCount();

				QuadCurve2D.Double sharedCurve = new QuadCurve2D.Double();
				Map<Float, BasicStroke> strokeCache = new HashMap<>();

				DrtLegsLayerManager mgr = drtLayer.getLegs();


				StylerDrtFlow styler = drtLayer.getFlowStyler();
				boolean flowsOnForMode = flowsOnForLayer;

				for (DrtLegsLayerManager.DrtFlow flow : mgr.getFlows()) {
					interruption.checkpoint();

					boolean isSelected = selectedFlows.contains(flow);
					int count = mgr.getActiveCount(flow.counts());

					// A selected flow is drawn even below the minimum count. A zero count is never
					// drawn.
					if (count == 0 || (!isSelected && count < minCountThreshold)) {
						continue;
					}

					// Flow gets drawn if:
					boolean connectedToSelectedZone = hasZoneSelection
							&& (selZones.contains(flow.from())
							|| selZones.contains(flow.to()));

					// 1: Div. Zonen-Flows ausgeblendet aber Zonen ausgewählt
					boolean case1 = !flowsOnForMode && count >= minCountThreshold && (isSelected || connectedToSelectedZone);
					// 2: Flows aus DrtLegsLayermanager ein (+ passend par. Slider)
					boolean case2 = flowsOnForMode && count >= minCountThreshold;


					if (!(case1 || case2)) continue;

					MStudioCoord from = getDisplayCoord.apply(flow.from().center());
					MStudioCoord to = getDisplayCoord.apply(flow.to().center());

					if (from == null || to == null) {
						continue;
					}

					// Logarithmische Skalierung der DRT-Flow-Dicke
					StyleRule rule = styler.getRuleForFlow(flow, panel);

					if (Boolean.FALSE.equals(rule.getVisible())) continue;

					Double ruleWidth = rule.getWidth();
					if (ruleWidth != null && ruleWidth <= 0) {
						continue;
					}

					double widthNotNull = (ruleWidth != null) ? ruleWidth : 1.0;

					// Width grows logarithmically with the count. For example, count=9, rule width
					// 1 and globalScale 2 give ln(10)*2 ≈ 4.6 px, while count=0 would give 0.
					float rawScreenPixelWidth = (float) (Math.log(count + 1) * widthNotNull * globalScale);

					// Ist der Flow sichtbar genug (ignoriere selektiert)
					if (!isSelected && !connectedToSelectedZone && rawScreenPixelWidth < 0.05f) {
						continue;
					}

					// The width is raised to at least 0.01 px so selected or zone-connected flows
					// never get a zero-width stroke.
					float finalScreenPixelWidth = Math.max(0.01f, rawScreenPixelWidth);
					// Dividing by the view scale turns screen pixels into world units, because the
					// buffer transform scales by s again.
					float worldStrokeWidth = finalScreenPixelWidth / viewScale;

					boolean isBidirectional = flow.bidirectional();

					// --- Geometrie für die gekrümmte Linie berechnen ---
					double dx = to.getX() - from.getX();
					double dy = to.getY() - from.getY();
					double curveFactor = 0.15;
					double midX = (from.getX() + to.getX()) / 2.0;
					double midY = (from.getY() + to.getY()) / 2.0;

					// The control point is offset perpendicular to from→to by 15% of its length,
					// always to the left of the travel direction. Flows in opposite directions
					// between the same zones therefore bow apart instead of overlapping.
					double ctrlX = midX - (dy * curveFactor);
					double ctrlY = midY + (dx * curveFactor);

					// The arrow head is three stroke widths long, so it scales with the line.
					double arrowLength = worldStrokeWidth * 3.0;

					// 1. Berechne den Tangenten-Vektor am Zielpunkt
					double tanDx = to.getX() - ctrlX;
					double tanDy = to.getY() - ctrlY;
					double tanLen = Math.sqrt((tanDx * tanDx) + (tanDy * tanDy));

					double lineEndX = to.getX();
					double lineEndY = to.getY();

					double lineStartX = from.getX();
					double lineStartY = from.getY();

					// Verkürze die Linie um die Pfeillänge, wenn der Tangentenvektor lang genug ist
					if (tanLen > arrowLength) {
						double shortenRatio = arrowLength / tanLen;
						lineEndX = to.getX() - (tanDx * shortenRatio);
						lineEndY = to.getY() - (tanDy * shortenRatio);

						// Für bidirektionale Pfeile verkürzen wir auch den Start
						if (isBidirectional) {
							double startTanDx = from.getX() - ctrlX;
							double startTanDy = from.getY() - ctrlY;
							double startTanLen = Math.sqrt((startTanDx * startTanDx) + (startTanDy * startTanDy));
							double startShortenRatio = arrowLength / startTanLen;
							lineStartX = from.getX() - (startTanDx * startShortenRatio);
							lineStartY = from.getY() - (startTanDy * startShortenRatio);
						}
					}

					sharedCurve.setCurve(lineStartX, lineStartY, ctrlX, ctrlY, lineEndX, lineEndY);

					// Farbe zuweisen
					Color drawColor = rule.getColor();

					if (isSelected) {
						drawColor = Color.ORANGE;
					} else if (connectedToSelectedZone) {
						drawColor = Color.CYAN;
					}

					g2dCache.setColor(drawColor);

					// Strokes are cached per world width
					BasicStroke cachedStroke = strokeCache.computeIfAbsent(worldStrokeWidth,
							sw -> new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g2dCache.setStroke(cachedStroke);

					// Haupt-Kurve zeichnen
					g2dCache.draw(sharedCurve);

					// --- Pfeilspitzen am Ziel (und am Start bei bidirektionalen Flows) zeichnen ---
					if ((isSelected || connectedToSelectedZone || finalScreenPixelWidth >= 3.0f)) {
						// Hauptpfeil am Ziel
						double arrowAngle = Math.atan2(tanDy, tanDx);
						drawArrowHead(g2dCache, to.getX(), to.getY(), arrowAngle, arrowLength);

						// Falls die Flows bidirektional sind, malen wir die Pfeilspitze am Start
						// in genau die entgegengesetzte Richtung.
						if (isBidirectional) {
							double startTanDx = from.getX() - ctrlX;
							double startTanDy = from.getY() - ctrlY;

							// Winkel von ctrl zum Start (entgegen der Fahrtrichtung)
							double revArrowAngle = Math.atan2(startTanDy, startTanDx);
							drawArrowHead(g2dCache, from.getX(), from.getY(), revArrowAngle, arrowLength);
						}
					}

					// This is the quadratic Bézier point at t=0.5, computed as 0.25*P0 + 0.5*P1 +
					// 0.25*P2, so the label sits on the curve itself rather than on the straight
					// midpoint.
					double midCurveX = 0.25 * lineStartX + 0.5 * ctrlX + 0.25 * lineEndX;
					double midCurveY = 0.25 * lineStartY + 0.5 * ctrlY + 0.25 * lineEndY;

					drawLabel(g2dCache, rule, flow, new Point2D.Double(midCurveX, midCurveY), 0, worldStrokeWidth * LINE_LABEL_SIZE_FACTOR);
				}

				// Labels queued while drawing flows are painted after all curves, so no curve
				// covers them.
				flushLabels();

			});

			g2dCache.dispose();

			if (completed) {
				cache.image = swapIn(cache.image, target);
				cache.lastViewX = cx;
				cache.lastViewY = cy;
				cache.lastViewScale = s;
				cache.lastWidth = w;
				cache.lastHeight = h;
				cache.lastSelectionHash = currentSelectHash;
				cache.lastTimeBin = currentBin;
				cache.forceRedraw = false;
				// The visibility is recorded only after a completed rebuild, so an interrupted
				// rebuild still counts as a visibility change next time.
				lastDrawDrtFlowsState.put(drtLayer.getLayerId(), flowsOnForLayer);
			}
		}

		// Puffer-Pixel in Weltkoordinaten
		AffineTransform imageToWorld = new AffineTransform();
		// This inverts the buffer transform. The view centre at rebuild time maps to the image
		// centre, and one buffer pixel spans 1/(s*devScale) world units, with y flipped back.
		imageToWorld.translate(cache.lastViewX, cache.lastViewY);

		double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
		imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

		// Korrektur für die versetzte Bildmitte
		imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

		AffineTransform originalTransform = g2d.getTransform(); // aktuelle Welt-Transform
		g2d.drawImage(cache.image, imageToWorld, null); // Bild zeichnen
		g2d.setTransform(originalTransform); // Transform zurücksetzen
	}

	// =====================================================================
	// Trips
	// =====================================================================
	private void paintTrips(Graphics2D g2d,
			Function<MStudioCoord, MStudioCoord> getDisplayCoord, TripsLayerManager layer) {
		if (layer == null)
			return;
		RowCache cache = cacheFor(tripRawCaches, layer.getLayerId());
		TripsLayerManager mgr = layer;

		// Raw trips
		if (layer.getDrawRaw() && mgr.hasData()) {
			ViewState viewState = panel.getViewState();
			double cx = viewState.getTranslateX();
			double cy = viewState.getTranslateY();
			double s = viewState.getScale();
			int w = panel.getWidth();
			int h = panel.getHeight();
			Set<TripsLayerManager.SimpleTrip> selectedTrips = panel.getSelectionModel().getSelectedTrips();
			int currentSelectHash = selectedTrips.hashCode();
			double currentTime = panel.getCurrentTime();
			// -1 marks "not time-linked", so moving the time does not invalidate the cache. For
			// example, time 3600 with a bin size of 900 gives bin 4.
			long currentBin = -1;
			if (mgr.isTimeLinked()) {
				currentBin = (long) (currentTime / mgr.getTimeBinSize());
			}
			// === Resolution: Dynamisches Caching basierend auf Viewport-Scale ===
			double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
			double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;

			if (devScale < 1.0 || Double.isNaN(devScale)) {
				devScale = 1.0;
			}

			int padding = 400;
			double paddingThreshold = padding - 50;

			double distMovedX = Math.abs((cx - cache.lastViewX) * s);
			double distMovedY = Math.abs((cy - cache.lastViewY) * s);
			double scaleRatio = cache.lastViewScale > 0 ? s / cache.lastViewScale : 1.0;

			// Invalid if the view moved, zoomed out of range, or size, selection or time bin changed.
			boolean cacheValid = cache.image != null
					&& scaleRatio > 0.5
					&& scaleRatio < 2.0
					&& !scaleDiffers(cache.lastViewScale, s) && distMovedX < paddingThreshold
					&& distMovedY < paddingThreshold && w == cache.lastWidth && h == cache.lastHeight
					&& currentSelectHash == cache.lastSelectionHash && currentBin == cache.lastTimeBin
					&& !cache.forceRedraw;
			// A recording is only reused if there is one and it can be replayed.
			cacheValid = cacheValid && cache.drawList != null && !cache.drawList.cannotReplay();
			// The buffer must also still have the required size.
			boolean contentChanged = !cacheValid
					|| cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
					|| cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);

			// Stroke width unit in world coordinates; a change alone only needs a re-raster
			// of the recording.
			float widthUnit = (float) (layer.getWidthScale() * (1.0 / s));
			cacheValid = cacheValid && !contentChanged && widthUnit == cache.lastUnit;

			if (shouldFreezeCaches() && cache.image != null) {
				cacheValid = true;
			}

			// Used by both the size step and the rebuild.
			int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
			int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
			// A re-raster keeps the buffer's centre; new content is centred on the view.
			double bufferCx = contentChanged ? cx : cache.lastViewX;
			double bufferCy = contentChanged ? cy : cache.lastViewY;

			if (!cacheValid && !contentChanged) {
				// Only the stroke size changed: re-raster the recording on a background
				// thread; the current buffer is shown until the result is installed.
				if (sizeStepInBackground(cache.sizeStep, cache.drawList, widthUnit, reqW, reqH,
						bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
						(shapes, unit, image) -> {
							// Install only if recording and buffer size are still the ones
							// the step was started for.
							if (cache.drawList == shapes && cache.image != null
									&& cache.image.getWidth() == image.getWidth()
									&& cache.image.getHeight() == image.getHeight()) {
								cache.image = swapIn(cache.image, image);
								cache.lastUnit = unit;
								return true;
							}
							return false;
						})) {
					cacheValid = true;
				}
			}

			if (!cacheValid) {

				java.awt.image.BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
				Graphics2D g2dCache = target.createGraphics();
				// Clear entire buffer to fully transparent
				g2dCache.setComposite(java.awt.AlphaComposite.Clear);
				g2dCache.fillRect(0, 0, reqW, reqH);
				g2dCache.setComposite(java.awt.AlphaComposite.SrcOver);

				g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2dCache.setRenderingHint(
						RenderingHints.KEY_STROKE_CONTROL,
						RenderingHints.VALUE_STROKE_PURE
				);

				AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);

				// An array is used because the lambda can only capture effectively final locals,
				// yet it has to replace the recording.
				LayerDrawList[] recorded = { cache.drawList };

				boolean completed = rebuild(cache.image, () -> {
					g2dCache.setTransform(bufferTx);


					if (!contentChanged) {
						// Same content: re-raster the existing recording.
						recorded[0].raster(target, bufferTx, widthUnit,
								interruption::checkpoint, this::drawShape);
						return;
					}

					recorded[0] = new LayerDrawList();
					LayerDrawList out = recorded[0];

					// 400 screen pixels of padding converted to world units, matching the buffer
					// margin.
					double worldPadding = padding / s;

					// Query envelope in the data's native CRS, widened by the padding.
					Envelope screenEnv = getQueryEnvelopeInNativeCRS();
					Envelope queryEnv = null;
					if (screenEnv != null) {
						queryEnv = new Envelope(
								screenEnv.getMinX() - worldPadding,
								screenEnv.getMaxX() + worldPadding,
								screenEnv.getMinY() - worldPadding,
								screenEnv.getMaxY() + worldPadding);
					}

					// Time-linked trips come pre-filtered; others are queried spatially.
					List<TripsLayerManager.SimpleTrip> visibleTrips;
					// Without a time link and without a query envelope, nothing is drawn.
					if (mgr.isTimeLinked()) {
						visibleTrips = mgr.getFilteredTrips();
					} else if (queryEnv != null) {
						visibleTrips = mgr.getTripSpatialIndex().query(queryEnv);
					} else {
						visibleTrips = new ArrayList<>();
					}

					if (!visibleTrips.isEmpty()) {
						// Styler and width scale hoisted: constant across the loop.
						StylerTrip styler = layer.getRawStyler();
						float widthScale = layer.getWidthScale();
						float inverseScale = (float) (1.0 / s);

						for (TripsLayerManager.SimpleTrip trip : visibleTrips) {
							interruption.checkpoint();

							MStudioCoord start = getDisplayCoord.apply(trip.start());
							MStudioCoord end = getDisplayCoord.apply(trip.end());

							if (start != null && end != null) {
								boolean isSelected = selectedTrips.contains(trip);
								StyleRule rule = styler.getRuleForTrip(trip, panel);

								if (Boolean.FALSE.equals(rule.getVisible()))
									continue;

								// 1. Definiere das Rohgewicht
								Double width = rule.getWidth();
								if (width != null && width <= 0)
									continue;

								float strokeWidth = (width != null) ? width.floatValue() : 1.0f;
								// Stroke width in world units. Here it is used only to size the
								// label.
								strokeWidth *= widthScale * inverseScale;

								float widthFactor = (width != null) ? width.floatValue() : 1.0f;

								// 2. Outline bei Selektion
								if (isSelected) {
									// The yellow outline is recorded first at 2.5x width, so the
									// normal arrow drawn over it leaves a halo.
									out.arrow(start.getX(), start.getY(), end.getX(), end.getY(),
											Color.YELLOW, widthFactor * 2.5f);
								}

								// 3. Pfeil aufzeichnen
								// Wir übergeben die Styler-Farbe und Basis-Dicke
								out.arrow(start.getX(), start.getY(), end.getX(), end.getY(),
										rule.getColor(), widthFactor);

								// 4. Label sammeln
								Point2D.Double center = new Point2D.Double(
										(start.getX() + end.getX()) / 2.0,
										(start.getY() + end.getY()) / 2.0);
								double labelAngle = Math.atan2(end.getY() - start.getY(), end.getX() - start.getX());

								// Queued labels are not part of the recording, so it cannot be replayed.
								int queued = pendingLabels.size();
								drawLabel(g2dCache, rule, trip, center, labelAngle, strokeWidth * LINE_LABEL_SIZE_FACTOR);
								if (pendingLabels.size() > queued)
									out.markCannotReplay();
							}
						}
					}

					// Shapes are rastered before the labels are flushed, so labels end up on top.
					out.raster(target, bufferTx, widthUnit, interruption::checkpoint, this::drawShape);
					flushLabels();

				});

				g2dCache.dispose();
				if (completed) {
					cache.image = swapIn(cache.image, target);
					cache.lastViewX = bufferCx;
					cache.lastViewY = bufferCy;
					cache.lastViewScale = s;
					cache.lastWidth = w;
					cache.lastHeight = h;
					cache.lastSelectionHash = currentSelectHash;
					cache.lastTimeBin = currentBin;
					cache.forceRedraw = false;
					// The new recording is kept only together with the image it produced.
					cache.drawList = recorded[0];
					cache.lastUnit = widthUnit;
				}
			}
			// =====================================================================
			// Bild auf Display mappen (immer, egal ob Cache neu oder gecacht)
			// =====================================================================
			AffineTransform imageToWorld = new AffineTransform();
			imageToWorld.translate(cache.lastViewX, cache.lastViewY);

			// Kehrwert der Puffer Skalierung, um die Fensterauflösung auszugleichen
			double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);

			imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

			// Bildmitte auf den Pufferursprung legen
			imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);
			AffineTransform originalTransform = g2d.getTransform(); // aktuelle Welt-Transform
			g2d.drawImage(cache.image, imageToWorld, null); // Bild zeichnen
			g2d.setTransform(originalTransform); // Transform zurücksetzen

		}

	}

	// ---------------------------------------------------------------------------
	// POLYGON RENDERER
	// ---------------------------------------------------------------------------

	private void paintPolygons(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, PolygonLayerManager.PolygonLayer layer) {
		if (layer == null || !layer.visible)
			return;

		PolygonCache cache = polygonCacheFor(layer.getLayerId());

		ViewState viewState = panel.getViewState();
		double cx = viewState.getTranslateX();
		double cy = viewState.getTranslateY();
		double s = viewState.getScale();

		int w = panel.getWidth();
		int h = panel.getHeight();

		Set<PolygonLayerManager.PolygonFeature> selectedPolygons = panel.getSelectionModel().getSelectedPolygons();
		int currentSelectionHash = selectedPolygons.hashCode();

		// --- CACHE CHECK LOGIC ---
		// Device scale of the target transform, rounded to two decimals
		double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());

		// Device-to-view ratio of the target transform: with a view scale of 2 and a transform
		// scale of 4 this gives 2.0, so the buffer is rasterised at 2 device pixels per screen
		// pixel. Rounding to two decimals keeps small float noise from changing the buffer size on
		// every paint.
		double devScale = currentTxScaleX / s;
		devScale = Math.round(devScale * 100.0) / 100.0;
		// A ratio below 1 or NaN (a view scale of 0 gives 0/0) falls back to 1.0, so the buffer is
		// never smaller than the panel plus padding.
		if (devScale < 1.0 || Double.isNaN(devScale))
			devScale = 1.0;

		// Padding: Buffer allows moving before the cache must be rebuilt
		final int padding = 400;
		// Rebuild 50 pixels before the padding is used up, so the edge of the buffer never shows
		// while panning.
		double paddingThreshold = padding - 50;

		// Pan distance since the last bake, measured in screen pixels: a world shift of 10 at
		// scale 5 counts as 50 pixels.
		double distMovedX = Math.abs((cx - cache.lastViewX) * s);
		double distMovedY = Math.abs((cy - cache.lastViewY) * s);

		// Relax Scale Check
		// 0.5 = We allow the image to be up to 2x smaller before re-rendering
		double scaleRatio = (cache.lastScale > 0) ? (s / cache.lastScale) : 1.0;
		// Every condition must hold to reuse the image; a changed selection hash forces a rebuild
		// so the yellow fill and red outline follow the selection.
		boolean cacheValid = (cache.image != null)
				&& (scaleRatio > 0.5 && scaleRatio < 2.0)
				&& !scaleDiffers(cache.lastScale, s)
				&& distMovedX < paddingThreshold
				&& distMovedY < paddingThreshold
				&& w == cache.lastWidth
				&& h == cache.lastHeight
				&& currentSelectionHash == cache.lastSelectionHash
				&& !cache.forceRedraw;

		// While caches are frozen, any existing image is reused whatever the view; only a missing
		// image still leads to a rebuild.
		if (shouldFreezeCaches() && cache.image != null)
			cacheValid = true;

		if (!cacheValid) {
			// Buffer covers the panel plus 400 pixels on every side, in device pixels: an 800x600
			// panel at devScale 2 needs 3200x2800.
			int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
			int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

			BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
			Graphics2D g2dCache = target.createGraphics();

			// The target may be a reused image, so it is cleared to full transparency before
			// drawing.
			g2dCache.setComposite(AlphaComposite.Clear);
			g2dCache.fillRect(0, 0, reqW, reqH);
			g2dCache.setComposite(AlphaComposite.SrcOver);

			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			// Maps world to buffer pixels: world (cx, cy) lands at the buffer centre, and the
			// negative y scale turns world y-up into image y-down.
			AffineTransform bufferTx = new AffineTransform();
			bufferTx.scale(devScale, devScale);
			bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
			bufferTx.scale(s, -s);
			bufferTx.translate(-cx, -cy);

			// The bake runs through rebuild; interruption.checkpoint inside the loops can end it
			// early, and then completed is false.
			boolean completed = rebuild(cache.image, () -> {
				g2dCache.setTransform(bufferTx);

				// Widens the query by the 400-pixel padding converted to world units, so features
				// in the off-screen margin are baked as well.
				double worldPadding = padding / s;
				Envelope screenEnv = getQueryEnvelopeInNativeCRS();
				Envelope queryEnv = null;
				if (screenEnv != null) {
					queryEnv = new Envelope(
							screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding,
							screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding);
				}

				if (queryEnv != null) {
					boolean isOsmEnabled = panel.getDrawOsmBackground();
					float inverseScale = (float) (1.0 / s);
					Composite originalComposite = g2dCache.getComposite();
					BasicStroke selectionStroke = new BasicStroke(3.0f * inverseScale);

					// Query the spatial index instead of looping all data
					List<PolygonLayerManager.PolygonFeature> visibleFeatures = layer.spatialIndex
							.query(queryEnv);

					// PASS 1: BUILD cached shapes

					if (!visibleFeatures.isEmpty()) {
						// Shapes are cached on the feature together with the OSM flag they were
						// built for; a change of that flag rebuilds the shape, since display
						// coordinates differ between the two modes.
						for (PolygonLayerManager.PolygonFeature feature : visibleFeatures) {
							interruption.checkpoint();
							if (feature.getCachedShape() != null && feature.isCachedShapeOsm() == isOsmEnabled) {
								continue;
							}
							Shape shape = geometryToPath(feature.getGeometry(), getDisplayCoord);
							feature.setCachedShape(shape, isOsmEnabled);
						}

						// PASS 2: FILL
						g2dCache.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, layer.transparency));

						// Fills are drawn in a separate pass before any outline, so a neighbour's
						// fill never covers an outline that was already drawn.
						for (PolygonLayerManager.PolygonFeature feature : visibleFeatures) {
							interruption.checkpoint();
							Shape shape = feature.getCachedShape();
							if (shape == null)
								continue;

							StyleRule rule = layer.styler.getRuleForPolygon(feature, panel);
							if (Boolean.FALSE.equals(rule.getVisible()))
								continue;

							// Selected polygons are always filled yellow, whatever colour the
							// style rule gives.
							if (selectedPolygons.contains(feature)) {
								g2dCache.setColor(Color.YELLOW);
							} else {
								g2dCache.setColor(rule.getColor());
							}
							g2dCache.fill(shape);
						}

						// PASS 3: STROKE & LABEL
						g2dCache.setComposite(originalComposite);

						// Map for zoom-dependent stroke scaling
						Map<Float, BasicStroke> strokeCache = new HashMap<>();

						for (PolygonLayerManager.PolygonFeature feature : visibleFeatures) {
							interruption.checkpoint();
							Shape shape = feature.getCachedShape();
							if (shape == null)
								continue;

							StyleRule rule = layer.styler.getRuleForPolygon(feature, panel);
							if (Boolean.FALSE.equals(rule.getVisible()))
								continue;

							boolean isSelected = selectedPolygons.contains(feature);

							// Draw Stroke
							if (isSelected) {
								g2dCache.setColor(Color.RED);
								g2dCache.setStroke(selectionStroke);
								g2dCache.draw(shape);
							} else if (rule.getStrokeWidth() > 0) {
								g2dCache.setColor(rule.getStrokeColor());
								// Stroke widths come in screen pixels, and the buffer transform
								// scales by s, so they are divided by s: width 2 at scale 4
								// becomes 0.5 world units.
								float strokeW = (float) (rule.getStrokeWidth() * inverseScale);
								// One BasicStroke is shared for each distinct width within this
								// pass.
								BasicStroke cachedStroke = strokeCache.computeIfAbsent(strokeW,
										BasicStroke::new);
								g2dCache.setStroke(cachedStroke);
								g2dCache.draw(shape);
							}

							// Draw Label
							if (Boolean.TRUE.equals(rule.getShowLabel())) {
								Rectangle2D bounds = shape.getBounds2D();

								// Instead of the bounding box center, ask the geometry for a safe interior
								// point
								Point interiorPt = feature.getGeometry().getInteriorPoint();
								MStudioCoord displayPt = getDisplayCoord
										.apply(new MStudioCoord(interiorPt.getX(), interiorPt.getY()));

								Point2D.Double center = new Point2D.Double(displayPt.getX(), displayPt.getY());

								// The smaller side of the shape bounds is passed to drawLabel as
								// the available size.
								float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
								drawLabel(g2dCache, rule, feature, center, 0, size);
							}
						}
					}
				}
				// Deferred labels are flushed inside the bake, so they are drawn into the same
				// buffer before it is swapped in.
				flushLabels(); // render deferred labels
			});
			g2dCache.dispose();

			// The view baseline is only updated together with the image, so the transform below
			// always matches the pixels that are actually shown.
			if (completed) {
				// Swap the fully-baked frame in. An interrupted (partial)
				// bake is discarded -- the previous complete image stays drawn below.
				cache.image = swapIn(cache.image, target);
				cache.lastViewX = cx;
				cache.lastViewY = cy;
				cache.lastScale = s;
				cache.lastWidth = w;
				cache.lastHeight = h;
				cache.lastSelectionHash = currentSelectionHash;
				cache.forceRedraw = false;
			}
		}

		// Inverse of the buffer transform, built from the stored baseline: it places the cached
		// image back in world space under the live g2d transform.
		AffineTransform imageToWorld = new AffineTransform();
		imageToWorld.translate(cache.lastViewX, cache.lastViewY);
		double pixelToWorldScale = 1.0 / (cache.lastScale * devScale);
		imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
		// cache.image is dereferenced here; if no bake has completed yet, it is null.
		imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

		AffineTransform originalTransform = g2d.getTransform();
		// Drawing failures are ignored so they don't abort the paint.
		try { g2d.drawImage(cache.image, imageToWorld, null); } catch (Exception ignore) {}
		g2d.setTransform(originalTransform);
	}

	private GeneralPath geometryToPath(Geometry geom, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		GeneralPath path = new GeneralPath();
		for (int n = 0; n < geom.getNumGeometries(); n++) {
			Geometry subGeom = geom.getGeometryN(n);
			if (subGeom instanceof Polygon) {
				Polygon poly = (Polygon) subGeom;
				appendRing(path, poly.getExteriorRing(), getDisplayCoord);
				for (int i = 0; i < poly.getNumInteriorRing(); i++) {
					appendRing(path, poly.getInteriorRingN(i), getDisplayCoord);
				}
			}
		}
		return path;
	}

	private void appendRing(GeneralPath path, LineString ring,
			Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		Coordinate[] coords = ring.getCoordinates();
		for (int i = 0; i < coords.length; i++) {
			MStudioCoord display = getDisplayCoord.apply(new MStudioCoord(coords[i].x, coords[i].y));
			if (i == 0)
				path.moveTo(display.getX(), display.getY());
			else
				path.lineTo(display.getX(), display.getY());
		}
		// Each ring becomes a closed subpath of one path, so interior rings are holes under the
		// default non-zero winding rule when their orientation is opposite to the shell.
		path.closePath();
	}

	// ---------------------------------------------------------------------------
	// FlowDiffFlow comparison RENDERER
	// ---------------------------------------------------------------------------

	private void paintFlowDiffFlows(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, FlowComparisonManager layer) {
		if (layer == null || !layer.hasData())
			return;

		RowCache cache = cacheFor(flowDiffFlowCaches, layer.getLayerId());
		Set<FlowComparisonManager.DiffZone> selZones = panel.getSelectionModel().getSelectedFlowDiffZones();
		boolean hasZoneSelection = !selZones.isEmpty();

		// 1. Check Visibility State
		boolean visibilityChanged = !Boolean.valueOf(layer.getDrawFlows())
				.equals(lastDrawFlowDiffState.get(layer.getLayerId()));

		// Early Exit: the cache is not cleared, nothing is drawn.
		if (!layer.getDrawFlows() && !hasZoneSelection) {
			return;
		}

		ViewState viewState = panel.getViewState();
		double cx = viewState.getTranslateX();
		double cy = viewState.getTranslateY();
		double s = viewState.getScale();

		int w = panel.getWidth();
		int h = panel.getHeight();

		Set<FlowComparisonManager.DiffFlow> selectedFlows = panel.getSelectionModel().getSelectedFlowDiffFlows();
		// Hash combines flow + zone selection to detect change
		int currentSelectHash = selectedFlows.hashCode() + selZones.hashCode();

		// --- CACHE CHECK LOGIC ---
		// Device scale of the target transform, rounded to two decimals
		double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());

		double devScale = currentTxScaleX / s;
		devScale = Math.round(devScale * 100.0) / 100.0;
		if (devScale < 1.0 || Double.isNaN(devScale))
			devScale = 1.0;

		// Padding allows moving before re-render
		final int padding = 400;
		double paddingThreshold = padding - 50;

		double distMovedX = Math.abs((cx - cache.lastViewX) * s);
		double distMovedY = Math.abs((cy - cache.lastViewY) * s);

		// Relax Scale Check
		double scaleRatio = (cache.lastViewScale > 0) ? (s / cache.lastViewScale) : 1.0;
		boolean cacheValid = (cache.image != null)
				&& (scaleRatio > 0.5 && scaleRatio < 2.0)
				&& !scaleDiffers(cache.lastViewScale, s)
				&& distMovedX < paddingThreshold
				&& distMovedY < paddingThreshold
				&& w == cache.lastWidth
				&& h == cache.lastHeight
				&& currentSelectHash == cache.lastSelectionHash
				&& !visibilityChanged && !cache.forceRedraw
				// Replay needs a complete captured record list.
				&& cache.drawList != null && !cache.drawList.cannotReplay();

		// Content must be rebuilt if the cache is invalid or the buffer size no longer
		// matches the view.
		boolean contentChanged = !cacheValid
				|| cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
				|| cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);

		// A changed flow width scale re-rasters the recorded draw list at the new unit
		// instead of rebuilding it.
		float flowUnit = layer.getFlowWidthScale();
		// A flow width scale change alone leaves contentChanged false and only marks the image as
		// stale.
		cacheValid = !contentChanged && flowUnit == cache.lastUnit;
		if (shouldFreezeCaches() && cache.image != null)
			cacheValid = true;
		int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
		int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
		// A content rebuild is centred on the current view; otherwise the previous
		// baseline is kept.
		double bufferCx = contentChanged ? cx : cache.lastViewX;
		double bufferCy = contentChanged ? cy : cache.lastViewY;
		// Unit-only change: try to re-raster the existing draw list in the background.
		if (!cacheValid && !contentChanged
				&& sizeStepInBackground(cache.sizeStep, cache.drawList, flowUnit, reqW, reqH,
						bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
						(shapes, unit, image) -> {
					// The background result is dropped if a full rebuild replaced the list or the
					// buffer size meanwhile, since its pixels would no longer line up.
					if (cache.drawList != shapes || cache.image == null
							|| cache.image.getWidth() != image.getWidth()
							|| cache.image.getHeight() != image.getHeight())
						return false; // buffer changed meanwhile = discard
					// lastView fields stay as they are, because the re-raster used the old
					// baseline.
					cache.image = swapIn(cache.image, image); // lastView unchanged
					cache.lastUnit = unit;
					return true;
				})) {
			cacheValid = true;
		}
		if (!cacheValid) {
			BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
			Graphics2D g2dCache = target.createGraphics();

			g2dCache.setComposite(AlphaComposite.Clear);
			g2dCache.fillRect(0, 0, reqW, reqH);
			g2dCache.setComposite(AlphaComposite.SrcOver);

			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
			// A full pass records the flows into a new draw list and rasterizes it;
			// a unit-only pass re-rasters the previous list.
			LayerDrawList[] recorded = { cache.drawList };
			boolean completed = rebuild(cache.image, () -> {
				g2dCache.setTransform(bufferTx);

				if (!contentChanged) {
					// Unit-only change: re-rasterize the previous record list at the new unit.
					recorded[0].raster(target, bufferTx, flowUnit, interruption::checkpoint, this::drawShape);
					return;
				}

				// Full encode: walk the FlowDiffFlows.
				recorded[0] = new LayerDrawList();
				LayerDrawList out = recorded[0];
				StylerFlowDiffFlow styler = layer.getFlowStyler();
				float globalScale = layer.getFlowWidthScale();
				float viewScale = (float) s;
				int minAbsDiff = layer.getMinAbsDiff();

				for (FlowComparisonManager.DiffFlow flow : layer.getFlows()) {
					interruption.checkpoint();
					int absDiff = flow.absDiff();
					// Flows with no difference, or below the minimum, are never recorded.
					if (absDiff == 0 || absDiff < minAbsDiff)
						continue;

					boolean isSelected = selectedFlows.contains(flow);
					// Flows connected to a selected zone are drawn cyan.
					boolean connectedToSelectedZone = hasZoneSelection
							&& (selZones.contains(flow.from()) || selZones.contains(flow.to()));

					// Fast Filter: Skip if hidden & not important
					if (!layer.getDrawFlows() && !isSelected && !connectedToSelectedZone)
						continue;

					MStudioCoord from = getDisplayCoord.apply(flow.from().center());
					MStudioCoord to = getDisplayCoord.apply(flow.to().center());
					if (from == null || to == null)
						continue;

					StyleRule rule = styler.getRuleForFlow(flow, panel);
					if (Boolean.FALSE.equals(rule.getVisible()))
						continue;

					Double ruleWidth = rule.getWidth();
					if (ruleWidth != null && ruleWidth <= 0)
						continue;

					double widthNotNull = (ruleWidth != null) ? ruleWidth.doubleValue() : 1.0;
					// Width grows with the log of the difference: absDiff 99, rule width 1 and
					// scale 2 give ln(100)*2, about 9.2 pixels.
					float rawScreenPixelWidth = (float) (Math.log(absDiff + 1) * widthNotNull * globalScale);

					// Minimum width keeps flows from disappearing completely
					float finalScreenPixelWidth = Math.max(0.01f, rawScreenPixelWidth);

					float worldStrokeWidth = finalScreenPixelWidth / viewScale;

					// 1. GEOMETRY CALCULATION (Curve)
					double dx = to.getX() - from.getX();
					double dy = to.getY() - from.getY();
					double curveFactor = 0.15;
					double midX = (from.getX() + to.getX()) / 2.0;
					double midY = (from.getY() + to.getY()) / 2.0;
					// The control point is moved off the midpoint at right angles, by 15% of the
					// from-to distance, so flows in opposite directions bend to opposite sides.
					double ctrlX = midX - (dy * curveFactor);
					double ctrlY = midY + (dx * curveFactor);

					// 2. ARROW GEOMETRY
					// Arrow length is 3x the line width
					double arrowLength = worldStrokeWidth * 3.0;

					// Vector from Control Point to Destination (direction of travel)
					double tanDx = to.getX() - ctrlX;
					double tanDy = to.getY() - ctrlY;
					double tanLen = Math.sqrt(tanDx * tanDx + tanDy * tanDy);

					// Calculate "Virtual Destination" (where line ends so arrow can attach to tip)
					double lineEndX = to.getX();
					double lineEndY = to.getY();

					// The line end is pulled back by the arrow length along the final tangent;
					// when the tangent is shorter than that, the line runs to the destination.
					if (tanLen > arrowLength) {
						double shortenRatio = arrowLength / tanLen;
						lineEndX = to.getX() - (tanDx * shortenRatio);
						lineEndY = to.getY() - (tanDy * shortenRatio);
					}

					Color drawColor = rule.getColor();
					if (isSelected) drawColor = Color.ORANGE;
					else if (connectedToSelectedZone) drawColor = Color.CYAN;
					// Record the flow; the byte flag marks selected or zone-connected flows.
					out.flow(from.getX(), from.getY(), to.getX(), to.getY(), drawColor,
							(float) (Math.log(absDiff + 1) * widthNotNull), (!isSelected && !connectedToSelectedZone) ? (byte) 0 : (byte) 1, 1.0 / s);

					// Optimization: Don't draw label if line is too thin & not selected
					if (!isSelected && !connectedToSelectedZone && rawScreenPixelWidth < 0.05f)
						continue;

					// Midpoint (B) for Text Label
					// Bezier Formula (t=0.5): 0.25*Start + 0.5*Control + 0.25*End
					double midCurveX = 0.25 * from.getX() + 0.5 * ctrlX + 0.25 * lineEndX;
					double midCurveY = 0.25 * from.getY() + 0.5 * ctrlY + 0.25 * lineEndY;

					// A deferred label makes the record list unsafe to replay without it.
					int queued = pendingLabels.size();
					drawLabel(g2dCache, rule, flow, new Point2D.Double(midCurveX, midCurveY), 0,
							worldStrokeWidth * LINE_LABEL_SIZE_FACTOR);
					// A label that was only queued, not drawn, marks the list as unsafe to replay.
					if (pendingLabels.size() > queued) out.markCannotReplay();
				}
				// Rasterize the freshly-encoded records into the build buffer.
				out.raster(target, bufferTx, flowUnit, interruption::checkpoint, this::drawShape);
				flushLabels(); // render deferred labels
			});
			g2dCache.dispose();

			if (completed) {
				// Swap the fully-baked frame in. An interrupted (partial)
				// bake is discarded -- the previous complete image stays drawn below.
				cache.image = swapIn(cache.image, target);
				// The baseline is bufferCx and bufferCy, the centre actually used for this buffer.
				cache.lastViewX = bufferCx;
				cache.lastViewY = bufferCy;
				cache.lastViewScale = s;
				cache.lastWidth = w;
				cache.lastHeight = h;
				cache.lastSelectionHash = currentSelectHash;
				cache.forceRedraw = false;
				cache.drawList = recorded[0];
				cache.lastUnit = flowUnit;

				// drawFlows state is only stored after a completed bake, so an interrupted bake is
				// retried on the next paint.
				lastDrawFlowDiffState.put(layer.getLayerId(), layer.getDrawFlows());
			}
		}

		AffineTransform imageToWorld = new AffineTransform();
		// Use the STORED baseline coordinates (not the function args) to ensure
		// perfect alignment between the buffered image content and the transform
		imageToWorld.translate(cache.lastViewX, cache.lastViewY);
		// Apply scaling
		double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
		imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
		// Undo the implicit translation offset of the buffer image (moving center to
		// 0,0)
		imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

		AffineTransform originalTransform = g2d.getTransform();
		// Unlike the polygon path, this drawImage is not wrapped in a try.
		g2d.drawImage(cache.image, imageToWorld, null);
		g2d.setTransform(originalTransform);
	}

    /**
     * Draws each flow-difference zone as a translucent fill using
     * {@link StylerFlowDiffZone}, then an outline, then its optional label, through a padded
     * cached image. Selected zones are filled orange and outlined red.
     */
    private void paintFlowDiffZones(Graphics2D g2d,
            Function<MStudioCoord, MStudioCoord> getDisplayCoord,
            FlowComparisonManager layer) {

        // Pre-check for performance
        if (layer == null || !layer.getDrawZones() || !layer.hasData()) return;
        RowCache cache = cacheFor(flowDiffZoneCaches, layer.getLayerId());

        // 1. View & Selection State
        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();

        Set<FlowComparisonManager.DiffZone> selectedZones = panel.getSelectionModel().getSelectedFlowDiffZones();
        int currentSelectHash = selectedZones.hashCode();

        // 2. RESOLUTION TRICK
        // Detects if Java2D is downsampling the drawing (High DPI / Zoom Out) and renders
        // the cache at that higher resolution to prevent jagged polygon edges.
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // devScale is the device pixels per screen unit, rounded to two decimals so float noise
        // does not change the cache size. Example: transform scale 3.0 at view scale 1.5 gives
        // 2.0, so the cache is drawn at twice the resolution. Values below 1 or NaN (e.g. scale 0)
        // fall back to 1.
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) devScale = 1.0;

        // 3. Cache Invalidation Logic
        int padding = 400;
        double paddingThreshold = padding - 50; // 350px buffer before recalculating

        // Pan distance is measured in screen pixels (world delta times scale), so it can be
        // compared with the padding threshold. Example: moving 100 world units at scale 2 is 200
        // px, still inside the 350 px buffer.
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        // Before the first build lastViewScale is 0; the ratio is forced to 1 so the division
        // never runs, and cache.image being null still forces the rebuild.
        double scaleRatio = (cache.lastViewScale > 0) ? (s / cache.lastViewScale) : 1.0;

        // The cache is reused only while the view stays within the padding, the zoom is unchanged,
        // the panel size and selection match, and no redraw was forced.
        boolean cacheValid = cache.image != null &&
                scaleRatio > 0.5 && scaleRatio < 2.0 &&
                !scaleDiffers(cache.lastViewScale, s) &&       // cache was drawn at ~the current live zoom
                distMovedX < paddingThreshold &&
                distMovedY < paddingThreshold &&
                w == cache.lastWidth && h == cache.lastHeight &&
                currentSelectHash == cache.lastSelectionHash &&
                !cache.forceRedraw;

        // While caches are frozen, reuse the existing image as-is.
        if (shouldFreezeCaches() && cache.image != null) cacheValid = true;

        // Even when cacheValid ends up true with no image, the blit below would have nothing to
        // draw; the freeze override is only taken when an image already exists.
        if (!cacheValid) {
            // --- REBUILD CACHE ---
            int reqW = (int) Math.ceil((w + (2 * padding)) * devScale);
            int reqH = (int) Math.ceil((h + (2 * padding)) * devScale);

            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);

            // Create an offscreen graphics context for the cache
            Graphics2D g2dCache = target.createGraphics();
            // The Clear composite wipes the reused target to full transparency; without it, zones
            // from the previous rebuild would show through the new one.
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // BUILD TRANSFORM FOR CACHE (render at devScale on a centered offscreen grid)
            AffineTransform bufferTx = new AffineTransform();
            bufferTx.scale(devScale, devScale);
            bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
            bufferTx.scale(s, -s); // Y-Flip + Zoom
            bufferTx.translate(-cx, -cy);

            // The new image is swapped in only after a completed pass; otherwise the previous
            // image and view state are kept.
            boolean completed = rebuild(cache.image, () -> {
            g2dCache.setTransform(bufferTx);

            StylerFlowDiffZone styler = layer.getZoneStyler();
            boolean isOsmEnabled = panel.getDrawOsmBackground();
            boolean transformNeeded = isOsmEnabled && panel.getCoordinateTransformer().isTransformNeeded();
            final CoordinateTransformer transformer = panel.getCoordinateTransformer();
            float inverseScale = 1.0f / (float) s;

            // Read the zone set once so all passes below see the same zones.
            Collection<FlowComparisonManager.DiffZone> zonesSnapshot = layer.getZones();

            // Cache each zone's shape, transformed to OSM coordinates when needed.
            for (FlowComparisonManager.DiffZone zone : zonesSnapshot) {
                interruption.checkpoint();
                // A zone's shape is re-cached when there is none yet or when it was cached for the
                // other coordinate system (OSM on or off).
                if (zone.getCachedShape() == null || (zone.isCachedShapeOsm() != isOsmEnabled)) {
                    Shape shapeToCache;

                    if (transformNeeded) {
                        GeneralPath transformedPath = new GeneralPath();
                        PathIterator pi = zone.shape().getPathIterator(null);
                        double[] coords = new double[6];

                        while (!pi.isDone()) {
                            int type = pi.currentSegment(coords);
                            // Only the first coordinate pair of each segment is transformed, and
                            // only MOVETO, LINETO and CLOSE are copied; curve segments are not
                            // rebuilt. Points the transformer returns null for are dropped.
                            MStudioCoord c = transformer.transformMatsimToOsm(new MStudioCoord(coords[0], coords[1]));
                            if (c != null) {
                                if (type == PathIterator.SEG_MOVETO)
                                    transformedPath.moveTo(c.getX(), c.getY());
                                else if (type == PathIterator.SEG_LINETO)
                                    transformedPath.lineTo(c.getX(), c.getY());
                                else if (type == PathIterator.SEG_CLOSE)
                                    transformedPath.closePath();
                            }
                            pi.next();
                        }
                        shapeToCache = transformedPath;
                    } else {
                        shapeToCache = zone.shape();
                    }
                    zone.setCachedShape(shapeToCache, isOsmEnabled);
                }
            }

            // --- PASS A: STACKED FILLS (Walls of Color) ---
            Composite originalComposite = g2dCache.getComposite();
            // Fills are drawn translucent in their own pass before any outline, so overlapping
            // fills blend and the outlines drawn afterwards stay on top.
            g2dCache.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, layer.getZoneTransparency()));

            for (FlowComparisonManager.DiffZone zone : zonesSnapshot) {
                interruption.checkpoint();
                Shape shape = zone.getCachedShape();
                if (shape == null) continue;

                // Fill and outline passes both look up the rule for each zone, so both passes skip
                // the same hidden zones.
                StyleRule rule = styler.getRuleForZone(zone,panel);
                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                g2dCache.setColor(selectedZones.contains(zone) ? Color.ORANGE : rule.getColor());
                g2dCache.fill(shape);
            }
            g2dCache.setComposite(originalComposite); // Restore

            // --- PASS B: CRISP STROKES + SELECTION + LABELS ---
            BasicStroke selectionStroke = new BasicStroke(3.0f * inverseScale);

            // Cache strokes based on width to avoid object creation inside the loop
            java.util.Map<Float, BasicStroke> strokeCache = new java.util.HashMap<>();

            for (FlowComparisonManager.DiffZone zone : zonesSnapshot) {
                interruption.checkpoint();
                Shape shape = zone.getCachedShape();
                if (shape == null) continue;

                StyleRule rule = styler.getRuleForZone(zone,panel);
                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                // Draw Strokes / Selection Outlines
                if (selectedZones.contains(zone)) {
                    g2dCache.setColor(Color.RED);
                    g2dCache.setStroke(selectionStroke);
                    g2dCache.draw(shape);
                } else if (rule.getStrokeWidth() > 0.0) {
                    g2dCache.setColor(rule.getStrokeColor());
                    float strokeW = (float) (rule.getStrokeWidth() * inverseScale);
                    // Strokes are shared by float width, so zones with the same rule width reuse
                    // one BasicStroke.
                    g2dCache.setStroke(strokeCache.computeIfAbsent(strokeW, BasicStroke::new));
                    g2dCache.draw(shape);
                }

                // Draw Labels
                if (Boolean.TRUE.equals(rule.getShowLabel())) {
                    Rectangle2D bounds = shape.getBounds2D();
                    MStudioCoord displayCenter = getDisplayCoord.apply(zone.center());
                    java.awt.geom.Point2D.Double center = new java.awt.geom.Point2D.Double(displayCenter.getX(), displayCenter.getY());

                    // Approximate font size based on zone size
                    float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
                    drawLabel(g2dCache, rule, zone, center, 0.0, size);
                }
            }
            // Flush queued labels
            flushLabels();
            });
            g2dCache.dispose();

            // Replace the viewport cache only when the rebuild completed; otherwise the previous
            // image and view state are kept.
            if (completed) {
                // View state is recorded only together with the new image, so the blit always
                // places the image at the center it was drawn for.
                cache.image = swapIn(cache.image, target);

                cache.lastViewX = cx;
                cache.lastViewY = cy;
                cache.lastViewScale = s;
                cache.lastWidth = w;
                cache.lastHeight = h;
                cache.lastSelectionHash=currentSelectHash;
                cache.forceRedraw = false;
            }
        }

        // 4. THE BLIT & UNDISTORT (Center the cached image on its view center)
        AffineTransform imageToWorld = new AffineTransform();
        // The blit reverses the buffer transform: it moves image pixels back to world units around
        // the center the cache was built for. A cache drawn at a slightly different center
        // therefore lands in the right place.
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);

        // Undistort for High-DPI / Pinch-Zoom
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
        // Shifting by half the image size puts the image center on lastViewX/lastViewY, matching
        // the centered grid used while rendering.
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        // Draw to the actual screen
        AffineTransform originalTransform = g2d.getTransform();

        // The saved transform is restored after drawing so later layers see the same transform
        // they would have seen otherwise.
        g2d.drawImage(cache.image, imageToWorld, null);

        g2d.setTransform(originalTransform);
    }

    /**
     * Paints the flows of a trip layer as curved arrows through a padded cached image.
     * Selected flows are drawn orange, flows connected to a selected zone cyan.
     */
    private void paintTripFlows(Graphics2D g2d,
                                Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                                TripsLayerManager layer
                                ) {
        if (layer == null) return;
        RowCache cache = cacheFor(tripFlowCaches, layer.getLayerId());
        // --- 1. State & Visibility Checks ---
        // Skip entirely only when neither flows nor zones are enabled
        if (!layer.getDrawFlows() && !layer.getDrawZones()) return;

        TripsLayerManager mgr = layer;
        if (!mgr.hasData()) return;

        Set<TripsLayerManager.TripZone> selZones = panel.getSelectionModel().getSelectedTripZones();
        boolean hasZoneSelection = !selZones.isEmpty();
        // A missing entry (first paint of the layer) never equals the current flag, so the first
        // paint counts as a visibility change.
        boolean visibilityChanged = (!Boolean.valueOf(layer.getDrawFlows()).equals(lastDrawTripFlowsState.get(layer.getLayerId())));

        // EXIT: Only shortcut if we have no general flows to draw AND no zones selected to highlight
        if (!layer.getDrawFlows() && !hasZoneSelection) return;

        // Cache view key to detect changes in view state
        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();
        // Flow and zone selection folded into one hash for cache invalidation
        Set<TripsLayerManager.TripFlow> selectedFlows = panel.getSelectionModel().getSelectedTripFlows();
        // Flow and zone hashes are added, so a change to either selection normally invalidates the
        // cache; two different selections can still give the same sum.
        int currentSelectHash = selectedFlows.hashCode() + selZones.hashCode() ;

        double currentTime = panel.getCurrentTime();
        long currentBin = -1;
        if (mgr.isTimeLinked()) {
            // The time bin is the current time divided by the bin size, rounded toward zero.
            // Example: time 7250 with bin size 3600 gives bin 2. Layers not linked to time keep
            // -1, so time never invalidates them.
            currentBin = (long) (currentTime / mgr.getTimeBinSize());
        }

        // 2. THE IMAGE CACHE (Pan/Zoom Optimization)
        // A. Detect Background Rasterization & Scaling
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) devScale = 1.0;

        // B. Padding & Thresholds
        int padding = 400;
        double paddingThreshold = padding - 50;

        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        double scaleRatio = (cache.lastViewScale > 0) ? (s / cache.lastViewScale) : 1.0;

        // C. Validation
        boolean cacheValid = cache.image != null &&
                scaleRatio > 0.5 && scaleRatio < 2.0 &&
                !scaleDiffers(cache.lastViewScale, s) &&       // cache was drawn at ~the current live zoom
                distMovedX < paddingThreshold &&
                distMovedY < paddingThreshold &&
                w == cache.lastWidth && h == cache.lastHeight &&
                currentSelectHash == cache.lastSelectionHash &&
                currentBin == cache.lastTimeBin &&
                !visibilityChanged &&
                !cache.forceRedraw &&
                cache.drawList != null &&
                !cache.drawList.cannotReplay();

        // Re-record the draw list when the cache is invalid or its image size no longer fits.
        boolean needRecord = !cacheValid || cache.image.getWidth()
                != (int) Math.ceil((w + (2 * padding)) * devScale)
                || cache.image.getHeight() != (int) Math.ceil((h + (2 * padding)) * devScale);
        // A changed flow-width scale alone keeps the recorded list but needs a new raster.
        float flowUnit = layer.getFlowWidthScale();
        boolean cacheUncontaminated = !needRecord;
        // A valid cache drawn with another flow-width scale is invalid for display but keeps its
        // recorded list; this is the refinement case below.
        cacheValid = cacheUncontaminated && flowUnit == cache.lastUnit;

        // While caches are frozen, reuse the existing image as-is.
        if (shouldFreezeCaches() && cache.image != null) cacheValid = true;

        // If cacheValid is false, we rebuild.
        // We check distances and scale differences to decide if we can reuse 'cache.image'
        // and just shift the coordinate system, or if we need to rasterize a fresh 'cache.image'.

        int reqW = (int) Math.ceil((w + (2 * padding)) * devScale);
        int reqH = (int) Math.ceil((h + (2 * padding)) * devScale);
        // A replay keeps the view center the recorded image was drawn around.
        double bufferCx = needRecord ? cx : cache.lastViewX;
        double bufferCy = needRecord ? cy : cache.lastViewY;

        // Only the flow-width scale changed: refine in the background from the recorded list.
        if (!cacheValid && !needRecord) {
            // The background result is taken only if the same draw list is still current and the
            // image size still matches; otherwise it is dropped and the current image stays.
            if (sizeStepInBackground(cache.sizeStep, cache.drawList, flowUnit, reqW, reqH,
                    bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                    (shapes, unit, image) -> {
                        if (cache.drawList == shapes && cache.image != null
                                && cache.image.getWidth() == image.getWidth()
                                && cache.image.getHeight() == image.getHeight()) {
                            cache.image = swapIn(cache.image, image);
                            cache.lastUnit = unit;
                            return true;
                        }
                        return false;
                    })) cacheValid = true;
        }

        if (!cacheValid) {
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
            Graphics2D g2dCache = target.createGraphics();

            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Build the buffer transform once per paint
            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);

            // 2-Phase Rendering: raster a recorded list, or tessellate, record and rasterize.
            // Pan/zoom only changes the raster transform; a content change re-tessellates,
            // which rebuilds the list. The cache is swapped in only when rebuild() completes.
            // One-element holder so the rebuild closure can publish a fresh draw list.
            LayerDrawList[] recorded = {cache.drawList};
            boolean completed = rebuild(cache.image, () -> {
            g2dCache.setTransform(bufferTx);
            // Replay path: the recorded geometry is drawn again with the current transform and
            // flow unit, without styling or selection work.
            if (!needRecord) {
                recorded[0].raster(target, bufferTx, flowUnit,
                        interruption::checkpoint, this::drawShape);
                return;
            }
            recorded[0] = new LayerDrawList();
            LayerDrawList out = recorded[0];

            // --- Visible Layer Flow Drawing Loop ---
            StylerTripFlow styler = layer.getFlowStyler();
            float globalScale = layer.getFlowWidthScale();
            float viewScale = (float) s;
            int minCountThreshold = layer.getMinFlowCount();

            for (TripsLayerManager.TripFlow flow : mgr.getFlows()) {
                interruption.checkpoint();
                final boolean isSelected = selectedFlows.contains(flow);
                // --- VISIBILITY FILTER ---
                int count = mgr.getActiveCount(flow.counts());
                // Flows with no active trips in the current selection or time are never recorded,
                // whatever their style.
                if (count == 0) continue;

                final boolean connectedToSelectedZone =
                        hasZoneSelection && (selZones.contains(flow.from()) || selZones.contains(flow.to()));

                // Draw when general flows are enabled, or, with them disabled, only a selected flow;
                // both require the minimum count
                boolean case1 = !layer.getDrawFlows() && (count >= minCountThreshold && isSelected);
                boolean case2 = layer.getDrawFlows() && (count >= minCountThreshold);

                // SKIP IF THE FLOW STATUS IS INVALID
                if (case1 || case2) {

                    MStudioCoord from = getDisplayCoord.apply(flow.from().center());
                    MStudioCoord to = getDisplayCoord.apply(flow.to().center());

                    if (from == null || to == null) continue;

                    // --- STYLE CALCULATION ---
                    StyleRule rule = styler.getRuleForFlow(flow, panel);
                    Double ruleWidth = rule.getWidth();
                    // A non-positive rule width hides the flow; a missing width counts as 1.
                    if (ruleWidth != null && ruleWidth <= 0) continue;

                    double widthNotNull = ruleWidth != null ? ruleWidth.doubleValue() : 1.0;
                    // Width grows with log(count+1), so large flows do not dominate. Example:
                    // count 99, rule width 2, global scale 1 gives about 9.21 px; at view scale 2
                    // that is about 4.6 world units.
                    float rawScreenPixelWidth = (float) (Math.log(count + 1) * widthNotNull * globalScale);
                    float finalScreenPixelWidth = Math.max(0.01f, rawScreenPixelWidth);
                    float worldStrokeWidth = finalScreenPixelWidth / viewScale;

                    boolean isBidirectional = (flow.bidirectional());

                    // --- GEOMETRY CALCULATION ---
                    double dx = to.getX() - from.getX();
                    double dy = to.getY() - from.getY();
                    double curveFactor = 0.15;
                    double midX = (from.getX() + to.getX()) / 2;
                    double midY = (from.getY() + to.getY()) / 2;
                    // The control point is moved sideways from the midpoint by 15% of the flow
                    // vector turned 90 degrees, so A→B and B→A curve to opposite sides and do not
                    // overlap.
                    double ctrlX = midX - (dy * curveFactor);
                    double ctrlY = midY + (dx * curveFactor);

                    // Shorten the curve to make room for the arrow head
                    double arrowLength = worldStrokeWidth * 3.0;

                    // Calc the vector from Control Point to End Point
                    double tanDx = to.getX() - ctrlX;
                    double tanDy = to.getY() - ctrlY;
                    double tanLen = Math.sqrt(tanDx * tanDx + tanDy * tanDy);

                    // Default to full length if the control point is super close
                    double lineEndX = to.getX();
                    double lineEndY = to.getY();
                    double lineStartX = from.getX();
                    double lineStartY = from.getY();

                    // The end is pulled back by three stroke widths along the control-to-end
                    // direction, leaving room for the arrow head. When the tangent is no longer
                    // than that, the line keeps its full length.
                    if (tanLen > arrowLength) {
                        double shortenRatio = arrowLength / tanLen;
                        lineEndX = to.getX() - (tanDx * shortenRatio);
                        lineEndY = to.getY() - (tanDy * shortenRatio);

                        if (isBidirectional) {
                            // Calc vector for the start arrow
                            double startTanDx = from.getX() - ctrlX;
                            double startTanDy = from.getY() - ctrlY;
                            double startTanLen = Math.sqrt(startTanDx * startTanDx + startTanDy * startTanDy);
                            // startTanLen is nonzero here: the control point is offset from the
                            // midpoint, so it meets from only when from and to coincide, and then
                            // tanLen is 0 and this branch is skipped.
                            double startShortenRatio = arrowLength / startTanLen;

                            // Pull back the Start Point
                            lineStartX = from.getX() - (startTanDx * startShortenRatio);
                            lineStartY = from.getY() - (startTanDy * startShortenRatio);
                        }
                    }

                    // Record the flow in the draw list
                    Color drawColor = rule.getColor();
                    if (isSelected)
                        drawColor = Color.ORANGE;
                    else if (connectedToSelectedZone)
                        drawColor = Color.CYAN; // Distinct color for connected flows

                    // Full endpoints are recorded along with the unscaled width; the flow unit and
                    // 1/s are applied at raster time, so a changed flow-width scale can reuse this
                    // list. Flag bit 0x1 marks highlighted flows, 0x2 bidirectional ones.
                    out.flow(from.getX(), from.getY(), to.getX(), to.getY(), drawColor,
                            (float) (Math.log(count + 1) * widthNotNull),
                            (byte) ((isSelected || connectedToSelectedZone ? 0x1 : 0) |
                                    (isBidirectional ? 0x2 : 0)),
                            1.0 / s);

                    // Only draw label for SIGNIFICANT flows to prevent unreadable clutter
                    // Skip when the flow is smaller than 0.05 pixels
                    if (!isSelected && !connectedToSelectedZone && rawScreenPixelWidth < 0.05f) continue;

                    // Calculate the exact mathematical middle of the curve at t=0.5.
                    // Quadratic Bezier equation: (0.25 * Start) + (0.50 * Control) + (0.25 * End)
                    double midCurveX = 0.25 * lineStartX + 0.5 * ctrlX + 0.25 * lineEndX;
                    double midCurveY = 0.25 * lineStartY + 0.5 * ctrlY + 0.25 * lineEndY;
                    int queued = pendingLabels.size();
                    drawLabel(g2dCache, rule, flow, new Point2D.Double(midCurveX, midCurveY), 0, worldStrokeWidth * LINE_LABEL_SIZE_FACTOR);
                    // A label was queued that a replay cannot reproduce: mark the list so the
                    // next frame rebuilds instead of replaying it.
                    if (pendingLabels.size() > queued) out.markCannotReplay();
                }
            }
            out.raster(target, bufferTx, flowUnit, interruption::checkpoint, this::drawShape);
            // Flush queued labels
            flushLabels();
            });
            g2dCache.dispose();

            // Swap the fresh cache in only on a completed rebuild; otherwise the previous
            // image and state are kept.
            if (completed) {
                cache.image = swapIn(cache.image, target);
                // The stored center is the buffer center, which on a replay is the older one; this
                // keeps the blit aligned with the rasterized image.
                cache.lastViewX = bufferCx;
                cache.lastViewY = bufferCy;
                cache.lastViewScale = s;
                cache.lastWidth = w;
                cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectHash;
                cache.lastTimeBin = currentBin;
                cache.forceRedraw = false;
                cache.drawList = recorded[0];
                cache.lastUnit = flowUnit;
                // The flag is stored only after a completed rebuild, so an interrupted rebuild
                // still counts as a visibility change on the next frame.
                lastDrawTripFlowsState.put(layer.getLayerId(), layer.getDrawFlows());
            }
        }

        // 4. THE BLIT & UNDISTORT (Center Offset & Scale Correction)
        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        // Same undistortion as for zones: one image pixel equals 1/(scale × devScale) world units,
        // and Y is flipped back.
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        AffineTransform originalTransform;
        originalTransform = g2d.getTransform();
        g2d.drawImage(cache.image, imageToWorld, null);
        g2d.setTransform(originalTransform);
    }

    private void paintTripZones(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, TripsLayerManager layer) {
        if (layer == null) return;
        RowCache cache = cacheFor(tripZoneCaches, layer.getLayerId());
        if (!layer.getDrawZones()) {
            return;
        }
        // video-style "image + transform" caching with bleeding canvas so panning stays smooth.
        if (layer.hasData()) {
            java.awt.image.BufferedImage currentImage = cache.image;
            TripsLayerManager mgr = layer;
            // current view state
            ViewState viewState = panel.getViewState();
            double cx = viewState.getTranslateX();
            double cy = viewState.getTranslateY();
            double s = viewState.getScale();
            int w = panel.getWidth();
            int h = panel.getHeight();

            // compute selection and time-bin hashes so we can detect when they change
            java.util.Set<TripsLayerManager.TripZone> selectedZones = panel.getSelectionModel().getSelectedTripZones();
            int currentSelectHash = selectedZones.hashCode();
            double currentTime = panel.getCurrentTime();
            long currentBin = -1;
            if (mgr.isTimeLinked()) {
                // Only a time-linked layer has a time bin; otherwise the bin stays -1 so time
                // changes never invalidate the cache. With a bin size of 900 and time 2000 the bin
                // is 2.
                currentBin = (long) (currentTime / mgr.getTimeBinSize());
            }
            // derive the device scale (transform scale / view scale), rounded to two decimals and at least 1
            double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
            // Device scale is the extra factor of the incoming transform beyond the view scale,
            // e.g. a transform scale of 3.0 at view scale 1.5 gives 2.0; rounding to two decimals
            // keeps tiny drift from changing the buffer size.
            double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
            if (devScale < 1.0 || Double.isNaN(devScale)) {
                devScale = 1.0;
            }

            // validate how far we've moved since the last rebuild
            int padding = 400; // must match validation logic
            // Panning up to 350 screen pixels is still covered by the 400 px bleed around the
            // visible area, so the cached image can be shifted instead of redrawn.
            double paddingThreshold = padding - 50; 
            double distMovedX = Math.abs((cx - cache.lastViewX) * s);
            double distMovedY = Math.abs((cy - cache.lastViewY) * s);
            double scaleRatio = cache.lastViewScale > 0 ? s / cache.lastViewScale : 1.0;

            // The cache is reused only while the view has moved less than the padding minus a 50
            // px margin, the scale stays within a factor of two and matches within tolerance, and
            // size, selection and time bin are unchanged; any mismatch forces a full rebuild.
            boolean cacheValid = currentImage != null 
                && scaleRatio > 0.5 && scaleRatio < 2.0 
                && !scaleDiffers(cache.lastViewScale, s)            // tolerate floating-point drift
                && distMovedX < paddingThreshold
                && distMovedY < paddingThreshold
                && w == cache.lastWidth
                && h == cache.lastHeight
                && currentSelectHash == cache.lastSelectionHash
                && currentBin == cache.lastTimeBin
                && !cache.forceRedraw;
            // freeze mode: keep the existing cache if there is one
            if (shouldFreezeCaches() && currentImage != null) {
                cacheValid = true;
            }
            if (!cacheValid) {
                // rebuild the offscreen cache (zoom change, panning, resize, selection, or time change)
                int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
                int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
                java.awt.image.BufferedImage target = rebuildTarget(currentImage, reqW, reqH);

                Graphics2D g2dCache = target.createGraphics();
                // Clearing with the Clear composite makes a reused buffer fully transparent before
                // SrcOver painting resumes.
                g2dCache.setComposite(java.awt.AlphaComposite.Clear);
                g2dCache.fillRect(0, 0, reqW, reqH);
                g2dCache.setComposite(java.awt.AlphaComposite.SrcOver);
                g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

                // Maps world coordinates into the buffer: device scale, then the buffer centre,
                // then view scale with y flipped, then the view centre at the origin. The inverse
                // of this is built for imageToWorld below, so both must change together.
                AffineTransform bufferTx = new AffineTransform();
                bufferTx.scale(devScale, devScale);
                bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
                bufferTx.scale(s, -s);
                bufferTx.translate(-cx, -cy);

                // the target is swapped in only when the pass completed
                boolean completed = rebuild(currentImage, () -> {
                    g2dCache.setTransform(bufferTx);
                    StylerTripZone styler = layer.getZoneStyler();
                    boolean isOsmEnabled = panel.getDrawOsmBackground();
                    boolean transformNeeded = isOsmEnabled && panel.getCoordinateTransformer().isTransformNeeded();
                    CoordinateTransformer transformer = panel.getCoordinateTransformer();

                    // Stroke widths are divided by the view scale so borders keep a constant
                    // on-screen width at any zoom.
                    float inverseScale = 1.0f / (float) s;

                    // cache each zone's shape in display coordinates
                    Collection<TripsLayerManager.TripZone> zonesSnapshot = mgr.getZones();
                    for (TripsLayerManager.TripZone zone : zonesSnapshot) {
                        interruption.checkpoint();
                        // re-transform only when no cached shape exists or the toggle has flipped
                        if (zone.getCachedShape() != null && zone.isCachedShapeOsm() == isOsmEnabled) continue;
                        Shape cached;
                        if (transformNeeded) {
                            // transform the path point by point
                            GeneralPath transformedPath = new GeneralPath();
                            PathIterator pi = zone.shape().getPathIterator(null);
                            double[] coords = new double[6];
                            while (!pi.isDone()) {
                                int type = pi.currentSegment(coords);
                                MStudioCoord c = transformer.transformMatsimToOsm(new MStudioCoord(coords[0], coords[1]));
                                // Points that fail to transform are dropped; only move, line and
                                // close segments are copied, so curve segments are flattened to
                                // their first point.
                                if (c != null) {
                                    if (type == PathIterator.SEG_MOVETO) transformedPath.moveTo(c.getX(), c.getY());
                                    else if (type == PathIterator.SEG_LINETO) transformedPath.lineTo(c.getX(), c.getY());
                                    else if (type == PathIterator.SEG_CLOSE) transformedPath.closePath();
                                }
                                pi.next();
                            }
                            cached = transformedPath;
                        } else {
                            cached = zone.shape();
                        }
                        zone.setCachedShape(cached, isOsmEnabled);
                    }

                    // pass 1: paint all zone fills at the layer's zone transparency. highlighted: orange fill
                    Composite originalComposite = g2dCache.getComposite();
                    // All fills share one alpha composite from the layer's zone transparency; the
                    // original composite is restored before borders and labels so they are drawn
                    // opaque.
                    g2dCache.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, layer.getZoneTransparency()));
                    for (TripsLayerManager.TripZone zone : zonesSnapshot) {
                        interruption.checkpoint();
                        Shape shape = zone.getCachedShape();
                        if (shape == null) continue;
                        // apply per-element style rule (hidden zones are skipped entirely; highlighted zones get orange)
                        StyleRule rule = styler.getRuleForZone(zone, panel);
                        // A rule with visible set to false hides the zone; a null visibility still
                        // draws it.
                        if (Boolean.FALSE.equals(rule.getVisible())) continue;
                        if (selectedZones.contains(zone)) {
                            g2dCache.setColor(Color.ORANGE);
                        } else {
                            g2dCache.setColor(styler.getRuleForZone(zone, panel).getColor());
                        }
                        g2dCache.fill(shape);
                    }
                    g2dCache.setComposite(originalComposite);

                    // pass 2: zone perimeters + labels. the selection stroke is created once and the
                    // per-width strokes are memoised.
                    BasicStroke selectionStroke = new BasicStroke(3.0f * inverseScale);
                    Map<Float, BasicStroke> strokeCache = new HashMap<>();
                    for (TripsLayerManager.TripZone zone : zonesSnapshot) {
                        interruption.checkpoint();
                        Shape shape = zone.getCachedShape();
                        if (shape == null) continue;
                        // zones without a stroke width get no border; selected zones always get the selection stroke
                        StyleRule rule = styler.getRuleForZone(zone, panel);
                        if (Boolean.FALSE.equals(rule.getVisible())) continue;
                        if (selectedZones.contains(zone)) {
                            g2dCache.setColor(Color.RED);
                            g2dCache.setStroke(selectionStroke);
                            g2dCache.draw(shape);
                        } else if (rule.getStrokeWidth() > 0) {
                            g2dCache.setColor(rule.getStrokeColor());
                            float strokeW = (float) (rule.getStrokeWidth() * inverseScale);
                            BasicStroke cachedStroke = strokeCache.computeIfAbsent(strokeW, sw -> new BasicStroke(sw));
                            g2dCache.setStroke(cachedStroke);
                            g2dCache.draw(shape);
                        }
                        // labels
                        if (Boolean.TRUE.equals(rule.getShowLabel())) {
                            Rectangle2D bounds = shape.getBounds2D();
                            MStudioCoord displayCenter = getDisplayCoord.apply(zone.center());
                            Point2D.Double center = new Point2D.Double(displayCenter.getX(), displayCenter.getY());
                            // The label size is the smaller side of the zone's bounds, so it fits
                            // inside narrow zones.
                            float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
                            drawLabel(g2dCache, rule, zone, center, 0.0, size);
                        }
                    }
                    // Labels are collected during drawing and written out here, after all
                    // perimeters, so they sit on top.
                    flushLabels();
                });
                g2dCache.dispose();

                // View state is recorded only together with a completed image, keeping image and
                // transform consistent.
                if (completed) {
                    cache.image = swapIn(currentImage, target);
                    cache.lastViewX = cx;
                    cache.lastViewY = cy;
                    cache.lastViewScale = s;
                    cache.lastWidth = w;
                    cache.lastHeight = h;
                    cache.lastSelectionHash = currentSelectHash;
                    cache.lastTimeBin = currentBin;
                    cache.forceRedraw = false;
                }
            }
            // draw the cached image back into world space
            AffineTransform imageToWorld = new AffineTransform();
            imageToWorld.translate(cache.lastViewX, cache.lastViewY);
            // One buffer pixel covers 1 / (view scale x device scale) world units, e.g. scale 0.5
            // at device scale 2.0 gives 1.0.
            double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
            imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
            // The image centre is placed on the view centre stored at rebuild time, so a cached
            // image stays anchored to the world while the view pans.
            imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

            AffineTransform originalTransform = g2d.getTransform();
            g2d.drawImage(cache.image, imageToWorld, null);
            g2d.setTransform(originalTransform);
        }
    }


    /** Fills an arrowhead with its tip at (x, y), pointing along the given angle. */
    private void drawArrowHead(Graphics2D g2d, double x, double y, double angle, double size) {
        Path2D.Double arrow = new Path2D.Double();
        // The arrow is built pointing along +x with its tip at the origin, so rotating by the
        // angle aims it and translating puts the tip at (x, y).
        arrow.moveTo(0, 0);
        arrow.lineTo(-size, -size / 2);
        arrow.lineTo(-size, size / 2);
        arrow.closePath();

        AffineTransform tx = new AffineTransform();
        tx.translate(x, y);
        tx.rotate(angle);
        g2d.fill(tx.createTransformedShape(arrow));
    }

    /** Paints all simulated PersonFromEvents. Uses PersonMovementHandler to fetch visible persons (culled by time and query envelope). */
    private void paintPersonsFromEvents(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, EventsProcessing eventsManager) {
        if (eventsManager == null || !eventsManager.getDrawPersonsFromEvents() || eventsManager.getPersonMovementHandler() == null) {
            return;
        }
        PersonMovementHandler personMovementHandler = eventsManager.getPersonMovementHandler();

        // With no query envelope nothing can be culled, so no persons are drawn.
        Envelope queryEnvelope = getQueryEnvelopeInNativeCRS();
        if (queryEnvelope == null) {
            return;
        }

        // fetch all visible persons from the handler (model coordinates)
        List<PersonMovementHandler.RenderablePerson> rpList = personMovementHandler.getVisiblePersonPositionsAtTime(panel.getCurrentTime(), queryEnvelope);

        if (rpList != null && !rpList.isEmpty()) {
            SelectionModel selectionModel = panel.getSelectionModel();
            String layerId = eventsManager.getLayerId();
            StylerPersonFromEvents personStyler = eventsManager.getPersonStyler();
            double basePersonSize = eventsManager.getPersonSize();

            for (PersonMovementHandler.RenderablePerson rp : rpList) {
                // apply the per-element rule at draw time; hidden persons are skipped
                StyleRule rule = personStyler.getRuleForPerson(rp);
                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                MStudioCoord displayCoord = getDisplayCoord.apply(new MStudioCoord(rp.x(), rp.y()));
                Double ruleWidth = rule.getWidth();
                // A missing width in the rule means the base person size is used unchanged.
                double widthNotNull = ruleWidth != null ? ruleWidth.doubleValue() : 1.0;
                float size = (float) (basePersonSize * widthNotNull);

                // check if selected here to consider yellow highlight
                boolean isPersonSelected = selectionModel.isPersonFromEventsSelected(layerId, rp.id());
                if (isPersonSelected) {
                    g2d.setColor(Color.YELLOW);
                    // The highlight disc is 1.5 times the symbol size and drawn first so the
                    // symbol covers its centre.
                    double highlightSize = size * 1.5;
                    g2d.fill(new Ellipse2D.Double(
                            displayCoord.getX() - highlightSize / 2.0,
                            displayCoord.getY() - highlightSize / 2.0,
                            highlightSize,
                            highlightSize
                    ));
                }

                // draw dot or shape - rotation is handled via graphics transform for ALL shapes
                g2d.setColor(rule.getColor());
                // Translate and rotate apply to the shared graphics, so the transform must be
                // restored before the next person and before the label.
                AffineTransform originalTransform = g2d.getTransform();
                g2d.translate(displayCoord.getX(), displayCoord.getY());
                g2d.rotate(rp.angle());
                // triangle and house shapes get an extra 3/2 pi rotation
                if (rule.getShape() == StyleRule.ShapeType.SYMMETRIC_TRIANGLE || rule.getShape() == StyleRule.ShapeType.HOUSE)
                    g2d.rotate(Math.PI * 1.5);
                // the walk icon gets an extra quarter turn
                if (rule.getShape() == StyleRule.ShapeType.WALK)
                    g2d.rotate(Math.toRadians(90));
                // draw symbol at the translated origin
                panel.getPainter().drawShape(g2d, rule, size);
                g2d.setTransform(originalTransform);

                // draw label at the display position
                Point2D.Double position = new Point2D.Double(displayCoord.getX(), displayCoord.getY());
                drawLabel(g2d, rule, rp, position, rp.angle(), size);
            }
            // Queued labels are drawn once after all persons so no symbol covers them.
            flushLabels();
        }
    }

    private void paintPlanActivities(Graphics2D g2d,
                              Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                              PopulationManager popManager) {
        if (popManager != null && popManager.getDrawActivities()) {
            PlanActCache cache = planActCacheFor(popManager.getLayerId());
            StylerActivityPlan styler = popManager.getActivityStyler();
            double baseSize = popManager.getActivitySize();
            SelectionModel selection = panel.getSelectionModel();
            Quadtree activityIndex = popManager.getActivitySpatialIndex();
            if (popManager != null && !popManager.getPopulation().getPersons().isEmpty() && activityIndex != null) {
                ViewState viewState = panel.getViewState();
                double cx = viewState.getTranslateX();
                double cy = viewState.getTranslateY();
                double s = viewState.getScale();
                int w = panel.getWidth();
                int h = panel.getHeight();
                int currentSelectHash = selection.getSelectedPlanActivities().hashCode();
                // Device pixels per view unit (HiDPI scaling of the target graphics)
                double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
                // Ratio of the target graphics' scale to the view scale, rounded to two decimals
                // so that jitter in the transform does not count as a size change. Example: a
                // transform scale of 3.0 at a view scale of 1.5 gives 2.0. NaN (scale 0) and
                // values below 1 fall back to 1.0.
                double devScale = Math.round(currentTxScaleX / s * 100.0) / 100.0;
                if (devScale < 1.0 || Double.isNaN(devScale)) {
                    devScale = 1.0;
                }
                // The cached buffer extends this many screen pixels beyond each panel edge
                int padding = 400;
                // The view may move up to 350 screen pixels, 50 less than the padding, before the
                // shifted buffer would expose an undrawn edge. Example: at scale 2, a pan of 200
                // world units is 400 pixels and forces a rebuild.
                double paddingThreshold = padding - 50;
                double distMovedX = Math.abs((cx - cache.lastViewX) * s);
                double distMovedY = Math.abs((cy - cache.lastViewY) * s);
                double scaleRatio = cache.lastViewScale > 0.0 ? s / cache.lastViewScale : 1.0;
                // The cached shapes stay reusable only if the view is nearly the same (zoom within
                // a factor of two, no scale change reported by scaleDiffers, pan inside the
                // padding), the panel size and selection are unchanged, no redraw is forced, and
                // the draw list can still be replayed. A lastViewScale of 0 means nothing was ever
                // stamped; cache.image is then null and the check fails.
                boolean cacheValid = cache.image != null && scaleRatio > 0.5 && scaleRatio < 2.0
                        && !scaleDiffers(cache.lastViewScale, s) && distMovedX < paddingThreshold
                        && distMovedY < paddingThreshold && w == cache.lastWidth && h == cache.lastHeight
                        && currentSelectHash == cache.lastSelectionHash && !cache.forceRedraw && cache.drawList != null
                        && !cache.drawList.cannotReplay();
                // contentChanged means the shapes themselves have to be queried again. A buffer
                // whose pixel size no longer matches the panel plus padding at the current device
                // scale also counts as changed, because the recorded list only covers the old
                // area. cache.image is only dereferenced once cacheValid was true, so it is not
                // null here.
                boolean contentChanged = !cacheValid
                        || cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
                        || cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);
                // Only the size differs: the recorded shapes can be re-rastered
                cacheValid = !contentChanged && baseSize == cache.lastSize;
                // While caches are frozen, any existing image is shown as it is, even if it is
                // stale.
                if (shouldFreezeCaches() && cache.image != null) {
                    cacheValid = true;
                }
                int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
                int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
                // When the content is unchanged, the buffer keeps its old centre so that the
                // recorded shapes, which were laid out around that centre, still line up.
                double bufferCx = contentChanged ? cx : cache.lastViewX;
                double bufferCy = contentChanged ? cy : cache.lastViewY;
                // Tries to re-raster the recorded shapes at the new size in the background. The
                // callback accepts the result only if the draw list is still the same one and the
                // cached image still has the same dimensions; otherwise a newer rebuild has
                // already replaced them. If this call returns true, the current image is shown for
                // now and no synchronous rebuild is made.
                if (!cacheValid && !contentChanged && sizeStepInBackground(cache.sizeStep, cache.drawList,
                        (float) baseSize, reqW, reqH, bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                        (shapes, unit, image) -> {
                    if (cache.drawList == shapes && cache.image != null && cache.image.getWidth() == image.getWidth()
                            && cache.image.getHeight() == image.getHeight()) {
                        cache.image = swapIn(cache.image, image);
                        cache.lastSize = baseSize;
                        return true;
                    }
                    return false;
                })) {
                    cacheValid = true;
                }
                if (!cacheValid) {
                    // The buffer is cleared to fully transparent first, because rebuildTarget may
                    // hand back the previous image for reuse. After the clear, the composite is
                    // set back to SrcOver so that overlapping shapes blend.
                    BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
                    Graphics2D cacheG2d = target.createGraphics();
                    cacheG2d.setComposite(AlphaComposite.Clear);
                    cacheG2d.fillRect(0, 0, reqW, reqH);
                    cacheG2d.setComposite(AlphaComposite.SrcOver);
                    cacheG2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    cacheG2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                    AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
                    // A one-element array, so that the lambda can replace the list; it is read
                    // again after rebuild returns.
                    LayerDrawList[] recorded = {cache.drawList};
                    boolean completed = rebuild(cache.image, () -> {
                        cacheG2d.setTransform(bufferTx);
                        // calculate world-space padding for Quadtree based on the current visual scale.
                        double worldPadding = padding / s;
                        // The index is only queried when the content has changed. Otherwise the
                        // existing list is kept and just re-rastered at the new size.
                        Envelope screenEnv = contentChanged ? getQueryEnvelopeInNativeCRS() : null;
                        if (contentChanged) {
                            recorded[0] = new LayerDrawList();
                        }
                        LayerDrawList out = recorded[0];
                        if (screenEnv != null) {
                            Envelope queryEnvelope = new Envelope(screenEnv.getMinX() - worldPadding,
                                    screenEnv.getMaxX() + worldPadding, screenEnv.getMinY() - worldPadding,
                                    screenEnv.getMaxY() + worldPadding);
                            // The query area is the visible envelope widened by the padding in
                            // world units, so the padded margins of the buffer are filled as well.
                            List<PlanElementId> visibleActivityIds = activityIndex.query(queryEnvelope);
                            for (PlanElementId id : visibleActivityIds) {
                                // This is where an interruption can stop the rebuild between
                                // elements. An interrupted rebuild leaves completed false, and the
                                // cache fields keep their old values.
                                interruption.checkpoint();
                                Person person = (Person) popManager.getPopulation().getPersons().get(id.personId());
                                if (person != null && id.planIndex() < person.getPlans().size()) {
                                    Plan plan = (Plan) person.getPlans().get(id.planIndex());
                                    Plan activePlan = person.getSelectedPlan();
                                    // A person without a selected plan is drawn with the first
                                    // plan.
                                    if (activePlan == null && !person.getPlans().isEmpty()) {
                                        activePlan = (Plan) person.getPlans().get(0);
                                    }
                                    // Only the active plan is drawn
                                    if (plan != activePlan || id.elementIndex() >= plan.getPlanElements().size()) {
                                        continue;
                                    }
                                    PlanElement element = plan.getPlanElements().get(id.elementIndex());
                                    if (element instanceof PlanActivity activity) {
                                        MStudioCoord activityDisplay = getDisplayCoord.apply(activity.getCoord());
                                        StyleRule rule = styler.getRuleForActivity(person, activity);
                                        if (Boolean.FALSE.equals(rule.getVisible())) {
                                            continue;
                                        }
                                        Double ruleWidth = rule.getWidth();
                                        float widthFactor = (float) (ruleWidth != null ? ruleWidth.doubleValue() : 1.0);
                                        // The yellow highlight disc is recorded before the
                                        // activity shape so that it lies underneath, at 1.5 times
                                        // the width.
                                        if (selection.getSelectedPlanActivities().contains(id)) {
                                            out.disc(activityDisplay.getX(), activityDisplay.getY(), Color.YELLOW,
                                                    widthFactor * 1.5F);
                                        }
                                        out.shape(activityDisplay.getX(), activityDisplay.getY(), rule.getColor(), rule,
                                                widthFactor);
                                        if (Boolean.TRUE.equals(rule.getShowLabel())) {
                                            // Labels are drawn directly, so the list can no longer be replayed alone
                                            out.markCannotReplay();
                                            float size = (float) (baseSize * widthFactor);
                                            Object elementForStyler = new DataPair<>(person, activity);
                                            drawLabel(cacheG2d, rule, elementForStyler,
                                                    new Point2D.Double(activityDisplay.getX(), activityDisplay.getY()),
                                                    0.0, size);
                                        }
                                    }
                                }
                            }
                        }
                        // The shapes are rasterized after the loop, so any labels that were drawn
                        // directly end up beneath the shapes unless flushLabels puts them on top.
                        out.raster(target, bufferTx, (float) baseSize, interruption::checkpoint, this::drawShape);
                        flushLabels();
                    });
                    cacheG2d.dispose();
                    // The cache is only updated when the rebuild completed. The view and size it
                    // records are the ones the new image was drawn for.
                    if (completed) {
                        cache.image = swapIn(cache.image, target);
                        cache.lastViewX = bufferCx;
                        cache.lastViewY = bufferCy;
                        cache.lastViewScale = s;
                        cache.lastWidth = w;
                        cache.lastHeight = h;
                        cache.lastSelectionHash = currentSelectHash;
                        cache.forceRedraw = false;
                        cache.drawList = recorded[0];
                        cache.lastSize = baseSize;
                    }
                }
                // Map the cached buffer (centred on its view centre, y flipped) back into world space
                AffineTransform imageToWorld = new AffineTransform();
                imageToWorld.translate(cache.lastViewX, cache.lastViewY);
                // The pixel scale includes devScale, so a HiDPI buffer maps back to the same world
                // extent. The negative y factor undoes the y flip that was used when the buffer
                // was drawn.
                double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
                imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
                imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);
                AffineTransform originalTransform = g2d.getTransform();
                g2d.drawImage(cache.image, imageToWorld, null);
                g2d.setTransform(originalTransform);
            }
            // Activities of the current plan are drawn in orange directly each frame, outside the
            // cache, at the base size.
            List<PlanActivity> currentActs = panel.getCurrentPlanActivities();
            if (!currentActs.isEmpty()) {
                g2d.setColor(Color.ORANGE);
                for (PlanActivity act : currentActs) {
                    MStudioCoord c = getDisplayCoord.apply(act.getCoord());
                    float r = (float) baseSize / 2.0F;
                    g2d.fill(new Ellipse2D.Double(
                            c.getX() - r, c.getY() - r, 2.0F * r, 2.0F * r));
                }
            }
        }
    }

    private void paintPlanLegs(Graphics2D g2d,
                        Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                        PopulationManager popManager) {
        if (popManager != null && popManager.getDrawLegs()) {
            PlanLegCache cache = planLegCacheFor(popManager.getLayerId());
            StylerLegPlan styler = popManager.getLegStyler();
            float baseWidth = (float) popManager.getLegWidth();
            SelectionModel selection = panel.getSelectionModel();
            Quadtree legIndex = popManager.getLegSpatialIndex();
            if (popManager != null && !popManager.getPopulation().getPersons().isEmpty() && legIndex != null) {
                ViewState viewState = panel.getViewState();
                double cx = viewState.getTranslateX();
                double cy = viewState.getTranslateY();
                double s = viewState.getScale();
                int w = panel.getWidth();
                int h = panel.getHeight();
                int currentSelectHash = selection.getSelectedPlanLegs().hashCode();
                // Device pixels per view unit (HiDPI scaling of the target graphics)
                double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
                double devScale = Math.round(currentTxScaleX / s * 100.0) / 100.0;
                if (devScale < 1.0 || Double.isNaN(devScale)) {
                    devScale = 1.0;
                }
                // The cached buffer extends this many screen pixels beyond each panel edge
                int padding = 400;
                double paddingThreshold = padding - 50;
                double distMovedX = Math.abs((cx - cache.lastViewX) * s);
                double distMovedY = Math.abs((cy - cache.lastViewY) * s);
                double scaleRatio = cache.lastViewScale > 0.0 ? s / cache.lastViewScale : 1.0;
                // Same validity rules as for activities, but with the leg selection and the stroke
                // width.
                boolean cacheValid = cache.image != null && scaleRatio > 0.5 && scaleRatio < 2.0
                        && !scaleDiffers(cache.lastViewScale, s) && distMovedX < paddingThreshold
                        && distMovedY < paddingThreshold && w == cache.lastWidth && h == cache.lastHeight
                        && currentSelectHash == cache.lastSelectionHash && !cache.forceRedraw && cache.drawList != null
                        && !cache.drawList.cannotReplay();
                boolean contentChanged = !cacheValid
                        || cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
                        || cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);
                // Only the width differs: the recorded shapes can be re-rastered
                cacheValid = !contentChanged && baseWidth == cache.lastLegWidth;
                if (shouldFreezeCaches() && cache.image != null) {
                    cacheValid = true;
                }
                int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
                int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
                double bufferCx = contentChanged ? cx : cache.lastViewX;
                double bufferCy = contentChanged ? cy : cache.lastViewY;
                if (!cacheValid && !contentChanged && sizeStepInBackground(cache.sizeStep, cache.drawList, baseWidth,
                        reqW, reqH, bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                        (shapes, unit, image) -> {
                    if (cache.drawList == shapes && cache.image != null && cache.image.getWidth() == image.getWidth()
                            && cache.image.getHeight() == image.getHeight()) {
                        cache.image = swapIn(cache.image, image);
                        cache.lastLegWidth = baseWidth;
                        return true;
                    }
                    return false;
                })) {
                    cacheValid = true;
                }
                if (!cacheValid) {
                    BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
                    Graphics2D cacheG2d = target.createGraphics();
                    cacheG2d.setComposite(AlphaComposite.Clear);
                    cacheG2d.fillRect(0, 0, reqW, reqH);
                    cacheG2d.setComposite(AlphaComposite.SrcOver);
                    cacheG2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    cacheG2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                    AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
                    LayerDrawList[] recorded = {cache.drawList};
                    boolean completed = rebuild(cache.image, () -> {
                        cacheG2d.setTransform(bufferTx);
                        // calculate world-space padding for Quadtree based on the current visual scale.
                        double worldPadding = padding / s;
                        Envelope screenEnv = contentChanged ? getQueryEnvelopeInNativeCRS() : null;
                        if (contentChanged) {
                            recorded[0] = new LayerDrawList();
                        }
                        LayerDrawList out = recorded[0];
                        if (screenEnv != null) {
                            Envelope queryEnvelope = new Envelope(screenEnv.getMinX() - worldPadding,
                                    screenEnv.getMaxX() + worldPadding, screenEnv.getMinY() - worldPadding,
                                    screenEnv.getMaxY() + worldPadding);
                            List<PlanElementId> visibleLegIds = legIndex.query(queryEnvelope);
                            for (PlanElementId legId : visibleLegIds) {
                                interruption.checkpoint();
                                Person person = (Person) popManager.getPopulation().getPersons().get(legId.personId());
                                if (person != null && legId.planIndex() < person.getPlans().size()) {
                                    Plan plan = (Plan) person.getPlans().get(legId.planIndex());
                                    Plan activePlan = person.getSelectedPlan();
                                    if (activePlan == null && !person.getPlans().isEmpty()) {
                                        activePlan = (Plan) person.getPlans().get(0);
                                    }
                                    // Only the active plan is drawn
                                    if (plan != activePlan) {
                                        continue;
                                    }
                                    List<PlanElement> elements = plan.getPlanElements();
                                    int elementIndex = legId.elementIndex();
                                    // A leg is drawn as a line between its neighbouring activities
                                    if (elementIndex > 0 && elementIndex < elements.size() - 1
                                            && elements.get(elementIndex) instanceof PlanLeg) {
                                        PlanElement prevElement = elements.get(elementIndex - 1);
                                        PlanElement nextElement = elements.get(elementIndex + 1);
                                        if (prevElement instanceof PlanActivity && nextElement instanceof PlanActivity) {
                                            PlanActivity fromAct = (PlanActivity) prevElement;
                                            PlanActivity toAct = (PlanActivity) nextElement;
                                            PlanLeg currentLeg = (PlanLeg) elements.get(elementIndex);
                                            MStudioCoord fromDisplay = getDisplayCoord.apply(fromAct.getCoord());
                                            MStudioCoord toDisplay = getDisplayCoord.apply(toAct.getCoord());
                                            StyleRule rule = styler.getRuleForLeg(person, currentLeg);
                                            if (Boolean.FALSE.equals(rule.getVisible())) {
                                                continue;
                                            }
                                            Double ruleWidth = rule.getWidth();
                                            float widthFactor = (float) (ruleWidth != null ? ruleWidth.doubleValue()
                                                    : 1.0);
                                            // The selection highlight is recorded first, at three
                                            // times the width, so the normal line is drawn on top
                                            // of it.
                                            if (selection.getSelectedPlanLegs().contains(legId)) {
                                                out.line(fromDisplay.getX(), fromDisplay.getY(), toDisplay.getX(),
                                                        toDisplay.getY(), Color.YELLOW, widthFactor * 3.0F);
                                            }
                                            out.line(fromDisplay.getX(), fromDisplay.getY(), toDisplay.getX(),
                                                    toDisplay.getY(), rule.getColor(), widthFactor);
                                            if (Boolean.TRUE.equals(rule.getShowLabel())) {
                                                // Labels are drawn directly, so the list can no longer be replayed alone
                                                out.markCannotReplay();
                                                float finalWidth = baseWidth * widthFactor;
                                                // The label sits at the midpoint of the line and is
                                                // rotated along it. Its size is ten times the final
                                                // stroke width; for example, a width of 2 and a
                                                // factor of 1.5 give 30.
                                                Point2D.Double labelPos = new Point2D.Double((fromDisplay.getX()
                                                        + toDisplay.getX()) / 2.0,
                                                        (fromDisplay.getY() + toDisplay.getY()) / 2.0);
                                                double angle = Math.atan2(toDisplay.getY() - fromDisplay.getY(),
                                                        toDisplay.getX() - fromDisplay.getX());
                                                drawLabel(cacheG2d, rule, new DataPair<>(person, currentLeg), labelPos,
                                                        angle, finalWidth * LINE_LABEL_SIZE_FACTOR);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        out.raster(target, bufferTx, baseWidth, interruption::checkpoint, this::drawShape);
                        flushLabels();
                    });
                    cacheG2d.dispose();
                    if (completed) {
                        cache.image = swapIn(cache.image, target);
                        cache.lastViewX = bufferCx;
                        cache.lastViewY = bufferCy;
                        cache.lastViewScale = s;
                        cache.lastWidth = w;
                        cache.lastHeight = h;
                        cache.lastSelectionHash = currentSelectHash;
                        cache.forceRedraw = false;
                        cache.drawList = recorded[0];
                        cache.lastLegWidth = baseWidth;
                    }
                }
                // Map the cached buffer (centred on its view centre, y flipped) back into world space
                AffineTransform imageToWorld = new AffineTransform();
                imageToWorld.translate(cache.lastViewX, cache.lastViewY);
                double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
                imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
                imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);
                AffineTransform originalTransform = g2d.getTransform();
                g2d.drawImage(cache.image, imageToWorld, null);
                g2d.setTransform(originalTransform);
            }
            List<PlanActivity> acts = panel.getCurrentPlanActivities();
            // The current plan's path needs at least two activities. Its consecutive activities
            // are joined directly in orange at double the base width.
            if (acts.size() > 1) {
                g2d.setColor(Color.ORANGE);
                g2d.setStroke(new BasicStroke(baseWidth * 2.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (int i = 0; i < acts.size() - 1; i++) {
                    MStudioCoord c1 = getDisplayCoord.apply(acts.get(i).getCoord());
                    MStudioCoord c2 = getDisplayCoord.apply(acts.get(i + 1).getCoord());
                    g2d.draw(new Line2D.Double(c1.getX(), c1.getY(), c2.getX(), c2.getY()));
                }
            }
        }
    }

    /**
     * Paints the OSM background (optionally faded) and draws transit lines through a cached,
     * incrementally rebuilt image.
     */

	private void paintFadedOsmBackground(Graphics2D g2dOriginal, float opacity) {
		int w = panel.getWidth();
		int h = panel.getHeight();
		if (w <= 0 || h <= 0) return;
		AffineTransform device = g2dOriginal.getTransform();
		// A device scale below 1 is treated as 1, so the buffer is never smaller than the panel.
		double sx = Math.max(1.0, Math.abs(device.getScaleX()));
		double sy = Math.max(1.0, Math.abs(device.getScaleY()));
		int bw = (int) Math.ceil(w * sx);
		int bh = (int) Math.ceil(h * sy);
		if (fadedTilesBuffer == null || fadedTilesBuffer.getWidth() != bw
				|| fadedTilesBuffer.getHeight() != bh) {
			fadedTilesBuffer = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
		}
		Graphics2D buffer = fadedTilesBuffer.createGraphics();
		try {
			// The reused buffer is cleared to transparent first, otherwise tiles from the previous
			// frame would show through missing tiles.
			buffer.setComposite(AlphaComposite.Clear);
			buffer.fillRect(0, 0, bw, bh);
			buffer.setComposite(AlphaComposite.SrcOver);
			buffer.setRenderingHints(g2dOriginal.getRenderingHints());
			buffer.scale(sx, sy);
			paintOsmBackground(buffer);
		} finally {
			buffer.dispose();
		}
		// A copy of the graphics keeps the opacity composite from affecting what the caller paints
		// afterwards.
		Graphics2D g = (Graphics2D) g2dOriginal.create();
		try {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			// Screen-space blit so opacity is applied once to the composed tiles.
			g.drawImage(fadedTilesBuffer, 0, 0, w, h, null);
		} finally {
			g.dispose();
		}
	}

	public void paintOsmBackground(Graphics2D g2d) {
		ViewState viewState = panel.getViewState();
		OsmTileFetcher tileFetcher = panel.getOsmTileFetcher(); // Get from panel

		// --- Zoom level calculation for Web Mercator (EPSG:3857) ---
		double earthCircumference = 40075016.68557849;

		// Use round to select closest zoom level, not floor
		double zoomFloat = Math.log( (earthCircumference / TILE_SIZE) * viewState.getScale() ) / Math.log(2);
		// Example: a scale of about 0.0001 pixels per metre gives log2(15.65) ≈ 3.97, which rounds
		// to zoom 4.
		int osmZoom = (int) Math.round(zoomFloat);
		// Zoom 0 is never requested; the floor of 1 also keeps the parent fallback loop from going
		// below zoom 1.
		osmZoom = Math.max(QuavaRioPanel.MIN_OSM_ZOOM, Math.min(QuavaRioPanel.MAX_OSM_ZOOM, osmZoom)); // Clamp to typical OSM range

		// --- World bounds of current view ---
		Point2D topLeftScreen = new Point2D.Double(0, 0);
		Point2D bottomRightScreen = new Point2D.Double(panel.getWidth(), panel.getHeight());
		Point2D topLeftWorldOsm = viewState.screenToWorld(topLeftScreen);
		Point2D bottomRightWorldOsm = viewState.screenToWorld(bottomRightScreen);
		// --- Tile range calculation ---
		int minTileX = OsmTileFetcher.worldToTileX(topLeftWorldOsm.getX(), osmZoom);
		int maxTileX = OsmTileFetcher.worldToTileX(bottomRightWorldOsm.getX(), osmZoom);

		// World Y is "up", tile Y is "down", so the range may come out reversed.
		int minTileY = OsmTileFetcher.worldToTileY(topLeftWorldOsm.getY(), osmZoom);
		int maxTileY = OsmTileFetcher.worldToTileY(bottomRightWorldOsm.getY(), osmZoom);

		// Ensure min <= max for loops
		if (minTileX > maxTileX) {
			int temp = minTileX;
			minTileX = maxTileX;
			maxTileX = temp;
		}
		if (minTileY > maxTileY) {
			int temp = minTileY;
			minTileY = maxTileY;
			maxTileY = temp;
		}

		// --- Render tiles ---
		for (int tx = minTileX; tx <= maxTileX; tx++) {
			for (int ty = minTileY; ty <= maxTileY; ty++) {
				// May be null while the tile is not available yet
				BufferedImage tileImage = tileFetcher.getTile(osmZoom, tx, ty);

				// Tile world coordinates (top-left of the tile)
				double tileWorldX = OsmTileFetcher.tileToWorldX(tx, osmZoom);
				double tileWorldY_TopLeft = OsmTileFetcher.tileToWorldY(ty, osmZoom);

				// Get screen coordinates of the tile's top-left corner
				Point2D tileScreenPos = viewState.worldToScreen(tileWorldX, tileWorldY_TopLeft);

				// Edge length of one tile in world units at this zoom level
				double tileWorldDimensionPerZoom = earthCircumference / Math.pow(2.0, osmZoom);

				// The size of this tile in screen pixels at the current view scale
				double tileScreenSize = tileWorldDimensionPerZoom * viewState.getScale();

				// Use round for position and ceil for bottom/right edges, then subtract to find width/height.
				int dx1 = (int) Math.round(tileScreenPos.getX());
				int dy1 = (int) Math.round(tileScreenPos.getY());
				// The right and bottom edges are rounded up from the rounded start, so
				// neighbouring tiles overlap rather than leave seams.
				int dx2 = (int) Math.ceil(dx1 + tileScreenSize);
				int dy2 = (int) Math.ceil(dy1 + tileScreenSize);

				if (tileImage == null) {
					// Fallback: Try to draw parent tile (zoom-N) as background
					for (int zOffset = 1; zOffset < 5; zOffset++) { // Try up to 4 levels up
						int parentZoom = osmZoom - zOffset;
						if (parentZoom < 1) break;

						// Example: a zoom 12 tile at x=2051 with zOffset 2 uses parent x=512 and
						// sub-tile column 3, a 64 px slice at source x=192.
						int zoomDivisor = 1 << zOffset; // 2^zOffset
						// Division and modulo assume non-negative tile indices; a negative index
						// would give a wrong parent and sub-tile.
						int parentTx = tx / zoomDivisor;
						int parentTy = ty / zoomDivisor;
						
						// Only the cache is checked for parents, so the fallback never starts
						// extra downloads for coarser zoom levels.
						BufferedImage parentTile = tileFetcher.getTileFromCacheOnly(parentZoom, parentTx, parentTy);
						if (parentTile != null) {
							// Calculate source sub-image
							int subTileSize = TILE_SIZE / zoomDivisor;
							int subTileX = tx % zoomDivisor;
							int subTileY = ty % zoomDivisor;
							
							int sx1 = subTileX * subTileSize;
							int sy1 = subTileY * subTileSize;
							int sx2 = sx1 + subTileSize;
							int sy2 = sy1 + subTileSize;
							
							g2d.drawImage(parentTile, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
							break; // Found parent, stop searching
						}
					}
				} else {
					// Draw the tile image, scaling to fit the calculated screen bounds
					g2d.drawImage(tileImage, dx1, dy1, dx2 - dx1, dy2 - dy1, null);
				}
			}
		}
	}

	private void paintTransitLines(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
								   TransitManager transitLayer)
	{
		// A layer is skipped when it is missing, hidden, or has no loaded schedule; its cache is
		// still looked up, and created, before the schedule check.
		if (transitLayer == null || transitLayer.getDrawTransitLines() == false) return;

		TransitCache cache = transitCacheFor(transitLayer.getLayerId());
		TransitManager transitManager = transitLayer;
		if (!transitManager.isTransitScheduleLoaded()) return;

		ViewState viewState = panel.getViewState();

		double currentCx = viewState.getTranslateX();
		double currentCy = viewState.getTranslateY();
		double currentScale = viewState.getScale();
		int w = panel.getWidth();
		int h = panel.getHeight();

		// 1. Detect User Transform (Device Scale)
		double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
		// Calculate raw ratio
		double rawDevScale = currentTxScaleX / currentScale;
		// Snap to 0.01 precision to handle floating point noise
		double currentDevScale = Math.round(rawDevScale * 100.0) / 100.0;
		// A ratio below 1 or NaN (zero scale gives 0/0) falls back to 1, so buffer sizes never
		// shrink below the panel in device pixels.
		if (currentDevScale < 1.0 || Double.isNaN(currentDevScale)) {
			currentDevScale = 1.0;
		}

		// 2. Detect State Changes (Selection is the main look-only trigger)
		SelectionModel selModel = panel.getSelectionModel();
		// The hash covers everything that changes how lines look, not only the selection; a change
		// in any item forces a direct redraw.
		int currentSelectionHash = Objects.hash(
				selModel.getSelectedTransitLines(),
				selModel.getSelectedTransitRoutes(),
				panel.linkOffsetFor(transitLayer), // Visual state includes offsets
				panel.getCurrentMode(), // Mode affects highlighting logic
				panel.getActiveSnappedRoute() // Highlighting route is visual
		);

		// If only selection/state changed, FAST PATH: Draw directly to screen
		// instead of rebuilding the off-screen buffer.
		boolean selectionChanged = currentSelectionHash != cache.lastSelectionHash;
		// Selection or forced changes skip the buffer entirely and draw straight to the screen;
		// the image is dropped so the next plain repaint rebuilds it in the new state.
		boolean needsFullRedraw = selectionChanged || cache.forceRedraw;

		if (needsFullRedraw) {
			Envelope screenEnv = getQueryEnvelopeInNativeCRS();
			if (screenEnv != null) {
				// Add small padding to prevent clipping artifacts at the edges
				double buffer = (screenEnv.getMaxX() - screenEnv.getMinX()) * 0.05;
				Envelope drawEnv = new Envelope(
						screenEnv.getMinX() - buffer, screenEnv.getMaxX() + buffer,
						screenEnv.getMinY() - buffer, screenEnv.getMaxY() + buffer
				);
				LayerDrawList direct = new LayerDrawList();
				drawTransitLinesToGraphics(g2d, getDisplayCoord, currentScale, drawEnv, transitManager, direct);
				// Immediate draw onto the screen graphics
				direct.drawOnto(g2d, (float) transitManager.getLineWidth(), this::drawShape);
				flushLabels();
			}
			cache.lastSelectionHash = currentSelectionHash;
			cache.forceRedraw = false;
			// Invalidate buffer cache so the correct state is rendered when interaction stops
			cache.image = null;
			return;
		}

		// 3. Check Buffer Validity (Translation, Pan, Scale)
		// Buffer: 500px padding on each side
		double paddingThreshold = 450.0;
		// Drift is the pan since the snapshot in screen pixels; past 450 px the 500 px padding on
		// that side no longer covers the view and the buffer must be rebuilt.
		double distMovedX = Math.abs((currentCx - cache.snapshotCx) * currentScale);
		double distMovedY = Math.abs((currentCy - cache.snapshotCy) * currentScale);
		double scaleRatio = (cache.snapshotScale > 0) ? (currentScale / cache.snapshotScale) : 1.0;

		// Total buffer size in device pixels with fixed padding
		int totalBufferW = (int) Math.ceil((w + 1000) * currentDevScale);
		int totalBufferH = (int) Math.ceil((h + 1000) * currentDevScale);

		double lineWidth = transitManager.getLineWidth();

		// Case A: Pan/Scale triggers complete rebuild (too much drift or zoom)
		boolean contentChanged =
				cache.image == null ||
						!(scaleRatio > 0.5 && scaleRatio < 2.0) ||
						scaleDiffers(cache.snapshotScale, currentScale) ||
						!(distMovedX < paddingThreshold) ||
						!(distMovedY < paddingThreshold) ||
						w != cache.snapshotPanelWidth ||
						h != cache.snapshotPanelHeight ||
						cache.image.getWidth() != totalBufferW ||
						cache.image.getHeight() != totalBufferH ||
						cache.drawList == null ||
						cache.drawList.cannotReplay();

		// Case B: line width changed without a content change
		boolean shouldRebuild = contentChanged || lineWidth != cache.lastLineWidth;
		// While caches are frozen an existing image is reused even if stale, so only the first
		// image is ever built in that state.
		if (shouldFreezeCaches() && cache.image != null) {
			shouldRebuild = false;
		}

		// A pure line width change keeps the old center so the new image aligns with the old one.
		double bufferCx = contentChanged ? currentCx : cache.snapshotCx;
		double bufferCy = contentChanged ? currentCy : cache.snapshotCy;

		// Size-tracking: when only the line width changed, let the size step swap in a
		// re-rastered image from the background instead of rebuilding here.
		if (shouldRebuild && !contentChanged && sizeStepInBackground(cache.sizeStep,
				cache.drawList, (float) lineWidth, totalBufferW, totalBufferH,
				bufferTransform(currentDevScale, totalBufferW, totalBufferH,
						currentScale, bufferCx, bufferCy),
				(shapes, unit, image) -> {
					// The swap is refused if the draw list or image size changed while the
					// background raster ran, so a result for an outdated buffer is never
					// installed.
					if (cache.drawList != shapes || cache.image == null
							|| cache.image.getWidth() != image.getWidth()
							|| cache.image.getHeight() != image.getHeight()) {
						return false;
					}
					cache.image = swapIn(cache.image, image);
					cache.lastLineWidth = lineWidth;
					return true;
				})) {
			shouldRebuild = false;
		}

		if (shouldRebuild) {
			// --- RE-RENDER IMAGE ---
			BufferedImage target = rebuildTarget(cache.image, totalBufferW, totalBufferH);
			Graphics2D g2dCache = target.createGraphics();

			// Clear/Setup
			g2dCache.setComposite(AlphaComposite.Clear);
			g2dCache.fillRect(0, 0, totalBufferW, totalBufferH);
			g2dCache.setComposite(AlphaComposite.SrcOver);
			// Quality hints
			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			// World coords -> Buffer Pixels
			AffineTransform bufferTx = bufferTransform(currentDevScale, totalBufferW,
					totalBufferH, currentScale, bufferCx, bufferCy);

			final BufferedImage targetImage = target;
			LayerDrawList[] recorded = { cache.drawList };
			// rebuild may stop the raster at an interruption checkpoint; only a completed run
			// replaces the image and snapshot, so the screen keeps showing the last full image.
			boolean completed = rebuild(cache.image, () -> {
				// Apply transform
				g2dCache.setTransform(bufferTx);
				// Without a content change the recorded geometry is rastered again and the query
				// and recording steps are skipped.
				if (!contentChanged) {
					// Geometry is the recorded one already: raster it at the new line width.
					recorded[0].raster(targetImage, bufferTx, (float) lineWidth,
							interruption::checkpoint, this::drawShape);
					return;
				}
				// Padding: 500 device pixels converted to world units
				double worldPadding = TRANSIT_BUFFER_PADDING / currentScale;

				Envelope screenEnv = getQueryEnvelopeInNativeCRS(); // Get screen envelope in World CRS
				Envelope bufferEnv;

				if (screenEnv != null) {
					bufferEnv = new Envelope(
							screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding,
							screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding
					);
				} else {
					// With no screen envelope the query is unbounded, so every line is recorded.
					bufferEnv = new Envelope(-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE);
				}

				// Record the shapes, then rasterise them at the buffer scale.
				recorded[0] = new LayerDrawList();
				drawTransitLinesToGraphics(
						g2dCache, getDisplayCoord, currentScale,
						bufferEnv, transitManager, recorded[0]);
				recorded[0].raster(targetImage, bufferTx, (float) lineWidth,
						interruption::checkpoint, this::drawShape);
				flushLabels();
			});
			g2dCache.dispose();

			if (completed) { // An incomplete rebuild keeps the old image
				// Update State
				cache.image = swapIn(cache.image, target);
				cache.drawList = recorded[0];
				cache.snapshotCx = bufferCx;
				cache.snapshotCy = bufferCy;
				cache.snapshotScale = currentScale;
				cache.snapshotDevScale = currentDevScale;
				cache.snapshotPanelWidth = w;
				cache.snapshotPanelHeight = h;
				cache.lastLineWidth = lineWidth;
			}
		}

		// 4. Draw Image (always, using the last valid snapshot): map buffer pixels back to world
		// coordinates, centered on the snapshot center with the Y axis flipped.
		AffineTransform imageToWorld = new AffineTransform();
		imageToWorld.translate(cache.snapshotCx, cache.snapshotCy);
		// Example: snapshot scale 0.01 at device scale 2 maps one buffer pixel to 50 world units;
		// the negative Y factor undoes the downward screen Y axis.
		double pixelToWorldScale = 1.0 / (cache.snapshotScale * cache.snapshotDevScale);
		imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
		// Shifting by half the image size puts the buffer center on the snapshot center, matching
		// the centered layout used when the buffer was drawn.
		imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);
		g2d.drawImage(cache.image, imageToWorld, null);
	}

    /**
     * Haupt-Painter-Klasse für das QuavaRio.
     */


    /**
     * Zeichnet die Linienrouten eines angegebenen {@link TransitManager}.
     * <p>
     * Über den Spatial Index werden die im Anzeigebereich liegenden Routen ermittelt. Für jede Route werden
     * Farbe und Breite (Bearbeitung, Auswahl oder Stil-Regel) bestimmt und ihre Links an den
     * {@link StackedLineFilter} übergeben; bei aktivierten Labels werden zwischen aufeinanderfolgenden
     * Haltestellen Labels vorgemerkt. Abschließend gibt der {@link StackedLineFilter} die gestapelten Links,
     * soweit sie im Anzeigebereich liegen, als Linien in die Zeichenliste aus.
     *
     * @param g2d             Der Graphics2D-Kontext.
     * @param getDisplayCoord Eine Funktion, die Koordinaten transformiert.
     * @param currentScale    Der aktuelle Zoom-Faktor für die Label-Sichtbarkeit.
     * @param queryEnvelope   Der Anzeigebereich in nativen Koordinaten für die Abfrage des Spatial Index.
     * @param transitManager  Das Manager-Objekt, das die Daten und Stil-Regeln für diesen Layer enthält.
     * @param out             Die Zeichenliste, in die die Linien geschrieben werden.
     */
    private void drawTransitLinesToGraphics(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, double currentScale, Envelope queryEnvelope, TransitManager transitManager, LayerDrawList out) {
        Quadtree routeIndex = transitManager.getRouteSpatialIndex();
        if (routeIndex == null || queryEnvelope == null) return;

        @SuppressWarnings("unchecked")
        List<Id<PtRoute>> visibleRouteIds = routeIndex.query(queryEnvelope);
        if (visibleRouteIds.isEmpty()) return;

        // Verwende das Modell für Daten und den Stil-Manager für die Regeln
        final SelectionModel selectionModel = panel.getSelectionModel();
        final StylerTransitLine transitLineStyler = transitManager.getLineStyler();
        // The manager's own network is preferred, and the panel network is only used when the
        // manager has none.
        final Network network = transitManager.getNetwork() != null ? transitManager.getNetwork() : panel.getNetwork();

        final double linkOffset = panel.linkOffsetFor(transitManager);
        final float baseWidth = (float) transitManager.getLineWidth();
        // The negated test also catches NaN, not just zero or negative widths. The width factor
        // below divides by baseWidth, so such a list is marked as not replayable.
        if (!(baseWidth > 0.0f)) out.markCannotReplay();

        final double qMinX = queryEnvelope.getMinX();
        final double qMaxX = queryEnvelope.getMaxX();
        final double qMinY = queryEnvelope.getMinY();
        final double qMaxY = queryEnvelope.getMaxY();

        // Korrekter Zugriff auf den Auswahl-Zustand über das Modell
        final boolean hasSelection = !selectionModel.getSelectedTransitRoutes().isEmpty() || !selectionModel.getSelectedTransitLines().isEmpty();
        final Set<PtRoute> selectedRoutes = selectionModel.getSelectedTransitRoutes();
        final Set<PtLine> selectedLines = selectionModel.getSelectedTransitLines();

        final StackedLineFilter stacked = new StackedLineFilter();

        // 1) Zeichne Linien
        for (Id<PtRoute> routeId : visibleRouteIds) {
            // A checkpoint per route lets a long render be interrupted between routes.
            interruption.checkpoint();
            PtLine transitLine = transitManager.findParentLine(routeId);
            if (transitLine == null) continue;
            PtRoute transitRoute = transitLine.getRoutes().get(routeId);
            if (transitRoute == null) continue;
            NetworkRoute networkRoute = transitRoute.getNetworkRoute();
            if (networkRoute == null) continue;

            // Routen-Sichtbarkeit per Regel abfragen
            StyleRule rule = transitLineStyler.getRule(transitRoute, panel);
            // Only an explicit FALSE hides a route. A null visibility counts as visible.
            if (Boolean.FALSE.equals(rule.getVisible())) continue;

            // Editier-Batch anzeigen
            boolean isBeingEdited = false;
            if (panel.getCurrentMode() == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE) {
                List<PtRoute> batch = panel.getInteractionHandler().getActiveRouteBatch();
                if (batch != null && batch.contains(transitRoute)) isBeingEdited = true;
            }

            // farbe und breite ermitteln
            Color colorToUse;
            float finalWidth;
            // Edit highlighting takes precedence over selection highlighting and over the styling
            // rule.
            if (isBeingEdited) {
                colorToUse = new Color(100, 200, 255);
                finalWidth = transitLineStyler.getWidth(transitRoute, transitManager.getTransitSchedule(), baseWidth, panel) * 2.2f;
            } else if (hasSelection) {
                if (selectedRoutes.contains(transitRoute)) {
                    colorToUse = Color.ORANGE;
                    finalWidth = transitLineStyler.getWidth(transitRoute, transitManager.getTransitSchedule(), baseWidth, panel) * 1.8f;
                } else if (selectedLines.contains(transitLine) && selectedRoutes.isEmpty()) {
                    colorToUse = Color.ORANGE.brighter();
                    finalWidth = transitLineStyler.getWidth(transitRoute, transitManager.getTransitSchedule(), baseWidth, panel) * 1.4f;
                } else {
                    colorToUse = transitLineStyler.getColor(transitRoute, transitManager.getTransitSchedule(), panel);
                    finalWidth = transitLineStyler.getWidth(transitRoute, transitManager.getTransitSchedule(), baseWidth, panel);
                }
            } else {
                colorToUse = transitLineStyler.getColor(transitRoute, transitManager.getTransitSchedule(), panel);
                finalWidth = transitLineStyler.getWidth(transitRoute, transitManager.getTransitSchedule(), baseWidth, panel);
            }

            // Routes whose styled width is zero or negative are neither stacked nor labelled.
            if (finalWidth <= 0) continue;

            // kandidaten fuer stacking merken
            float widthFactor = finalWidth / baseWidth;
            Id<Link> lastLinkId = null;
            Id<Link> startLinkId = networkRoute.getStartLinkId();
            if (startLinkId != null) {
                lastLinkId = startLinkId;
                stacked.add(startLinkId, colorToUse, widthFactor);
            }
            if (networkRoute.getLinkIds() != null) {
                for (Id<Link> linkId : networkRoute.getLinkIds()) {
                    stacked.add(linkId, colorToUse, widthFactor);
                    lastLinkId = linkId;
                }
            }
            Id<Link> endLinkId = networkRoute.getEndLinkId();
            // The end link is added only when it differs from the last link added. A route whose
            // link list already ends on the end link therefore does not stack that link twice.
            if (endLinkId != null && (lastLinkId == null || !lastLinkId.equals(endLinkId))) {
                stacked.add(endLinkId, colorToUse, widthFactor);
            }

            // labels zeichnen
            double screenPixelWidth = finalWidth * currentScale;
            if (Boolean.TRUE.equals(rule.getShowLabel())) {
                // Labels go into pendingLabels rather than into the draw list. A list holding a
                // route that shows labels can therefore not be replayed on its own.
                out.markCannotReplay();
            }
            // Segment labels are only prepared when the route's width exceeds 1.5 screen pixels.
            // Thinner lines draw without labels, even if the rule enables them.
            if (Boolean.TRUE.equals(rule.getShowLabel()) && screenPixelWidth > 1.5) {
                List<PtRouteStop> stops = transitRoute.getPtRouteStops();
                if (stops != null && stops.size() > 1) {
                    for (int i = 0; i < stops.size() - 1; i++) {
                        PtStopFacility stopA = stops.get(i).getPtStopFacility();
                        PtStopFacility stopB = stops.get(i + 1).getPtStopFacility();
                        MStudioCoord nA = stopA.getCoord();
                        MStudioCoord nB = stopB.getCoord();
                        double lMinX = Math.min(nA.getX(), nB.getX());
                        double lMaxX = Math.max(nA.getX(), nB.getX());
                        double lMinY = Math.min(nA.getY(), nB.getY());
                        double lMaxY = Math.max(nA.getY(), nB.getY());
                        // This skips stop pairs whose bounding box lies fully outside the query
                        // envelope, before any display transform is done. Quadtree hits are only
                        // candidates, so each segment needs this test.
                        if (lMaxX < qMinX || lMinX > qMaxX || lMaxY < qMinY || lMinY > qMaxY) continue;
                        MStudioCoord cA = getDisplayCoord.apply(nA);
                        MStudioCoord cB = getDisplayCoord.apply(nB);
                        double dx = cB.getX() - cA.getX();
                        double dy = cB.getY() - cA.getY();
                        Point2D.Double center = new Point2D.Double(cA.getX() + dx * 0.5, cA.getY() + dy * 0.5);
                        double angle = Math.atan2(dy, dx);
                        drawLabel(g2d, rule, transitRoute, center, angle, finalWidth * LINE_LABEL_SIZE_FACTOR);
                    }
                }
            }
        }

        // 2) Zeichne Stacking (fuehrt die Instruktionen in die Out-Liste aus)
        stacked.emit(interruption::checkpoint, (linkId, color, widthFactor) -> {
            Link link = network.getLinks().get(linkId);
            if (link == null) return;
            MStudioCoord fromNative = link.getFromNode().getCoord();
            MStudioCoord toNative = link.getToNode().getCoord();
            double minX = Math.min(fromNative.getX(), toNative.getX());
            double maxX = Math.max(fromNative.getX(), toNative.getX());
            double minY = Math.min(fromNative.getY(), toNative.getY());
            double maxY = Math.max(fromNative.getY(), toNative.getY());
            // This applies the same envelope test per link. A visible route can still contain many
            // links outside the current view.
            if (maxX < qMinX || minX > qMaxX || maxY < qMinY || minY > qMaxY) return;
            MStudioCoord fromDisp = getDisplayCoord.apply(fromNative);
            MStudioCoord toDisp = getDisplayCoord.apply(toNative);
            double x1 = fromDisp.getX();
            double y1 = fromDisp.getY();
            double x2 = toDisp.getX();
            double y2 = toDisp.getY();
            // The link is shifted along its left normal (-dy, dx) by 1.3 times the layer offset.
            // For example, a link running along +x with offset 1 moves by +1.3 in y.
            if (Math.abs(linkOffset) > 1e-9) {
                double dx1 = x2 - x1;
                double dy1 = y2 - y1;
                double length = Math.sqrt(dx1 * dx1 + dy1 * dy1);
                // Zero-length links keep their position, because normalising would divide by zero.
                if (length > 1e-9) {
                    double effectiveOffset = linkOffset * 1.3;
                    double offX = (-dy1 / length) * effectiveOffset;
                    double offY = (dx1 / length) * effectiveOffset;
                    x1 += offX;
                    y1 += offY;
                    x2 += offX;
                    y2 += offY;
                }
            }
            out.line(x1, y1, x2, y2, color, widthFactor);
        });
    }


    // Interner Helfer zum Zeichnen der Labels
    /**
     * Bereitet das Zeichnen eines intelligenten Labels vor.
     * <p>
     * Diese Methode berechnet dabei alle Geometrien und Transformationen (z.B. Position,
     * Rotation, Bounds für die Kollisionserkennung). Anstatt das Label sofort auf dem
     * Graphics-Objekt zu zeichnen, wird der komplette Zeichenvorgang inklusive der
     * notwendigen Transformationen in einem `Runnable` gekapselt.
     * <p>
     * Dieses Runnable wird zusammen mit seinen Metadaten (Priorität, Bounds) in einer
     * Liste gespeichert. Dadurch kann das Hauptpainting später alle Labels priorisieren
     * und kollisionsfrei in der korrekten Reihenfolge rendern.
     *
     * @param g         Der zu verwendende Graphics-Kontext zur Messung.
     * @param rule      Die anzuwendende Stil-Regel zur Definition von Aussehen und Verdrängung.
     * @param element   Das zu zeichnende PT-Element, dessen Attribut als Label dient.
     * @param centerWorld Die Position für das abschnitt-zentrierte Label, die beim Zeichnen verwendet wird.
     * @param angleRad  Die Rotation für das Zeichnen
     * @param sizeWorld Basisgröße für den vertikalen Versatz des Labels
     */
    private void drawLabel(Graphics2D g, StyleRule rule, Object element, Point2D.Double centerWorld, double angleRad, float sizeWorld) {

        if (Boolean.FALSE.equals(rule.getShowLabel())) return;

        final Object labelValueObj = rule.getAttribute(element, rule.getLabelAttributeName(), panel);
        if (labelValueObj == null) return;

        String rawStr = labelValueObj.toString();
        if (rawStr.isEmpty()) return;

        String tempLabelText;
        double numericVal = 0.0;

        try {
            numericVal = Double.parseDouble(rawStr);
            double scaledVal = numericVal * rule.getLabelScaleFactor();

            Integer decimals = rule.getLabelDecimals();

            if (decimals != null && decimals >= 0) {
                // Locale.US forces a dot as decimal separator. For example, decimals 2 builds the
                // pattern "%.2f", so 3.14159 becomes "3.14".
                tempLabelText = String.format(Locale.US, "%." + decimals + "f", scaledVal);
            } else {
                tempLabelText = StyleRuleGenerator.formatNumber(scaledVal);
            }
        } catch (NumberFormatException e) {
            tempLabelText = rawStr;
        }

        final String labelText = tempLabelText;

        // Labels are prioritised by absolute numeric value. Non-numeric labels keep 0.0 and so
        // rank lowest.
        final double priorityValue = Math.abs(numericVal);

        // The font size is converted from screen pixels to world units. For example, label size 12
        // at scale 4 gives 3. The next check drops labels that would be under one pixel.
        final float fontSizeWorld = (float) (rule.getLabelSize() / panel.getViewState().getScale());
        if (fontSizeWorld * panel.getViewState().getScale() < 1.0) return;

        final Font originalFont = g.getFont();
        final Font scaledFont = originalFont.deriveFont(fontSizeWorld);
        g.setFont(scaledFont);
        // Metrics are taken with the scaled font and the original font is restored at once, so
        // measuring leaves g unchanged.
        FontMetrics fm = g.getFontMetrics();
        g.setFont(originalFont);

        final float textWidthWorld = fm.stringWidth(labelText);
        final float textHeightWorld = fm.getHeight();
        final float textX_world = -textWidthWorld / 2;
        // This places the baseline so the text is vertically centred on the local origin. For
        // example, ascent 10 and descent 2 give (10 - 2) / 2 - 10 = -6.
        final float textY_world_baseline = (fm.getAscent() - fm.getDescent()) / 2f - fm.getAscent();
        final float paddingWorld = fontSizeWorld * 0.2f;
        final Rectangle2D.Double localBounds = new Rectangle2D.Double(
                textX_world - paddingWorld,
                -textY_world_baseline - fm.getAscent() - paddingWorld,
                textWidthWorld + paddingWorld * 2,
                textHeightWorld + paddingWorld * 2);

        final AffineTransform testTx = new AffineTransform(g.getTransform());
        testTx.translate(centerWorld.getX(), centerWorld.getY());
        testTx.rotate(angleRad);

        final double offsetDistanceWorld = sizeWorld * rule.getLabelVerticalOffset();
        testTx.translate(0, -offsetDistanceWorld);

        // The y axis is mirrored here exactly as in drawAction. The bounds used for collision
        // tests and the drawn text only coincide while both sequences of translate, rotate,
        // translate and scale stay identical.
        testTx.scale(1, -1);

        final Shape screenShape = testTx.createTransformedShape(localBounds);
        final Rectangle2D screenBounds = screenShape.getBounds2D();
        // The transform at preparation time is captured, so the label is drawn later in the same
        // frame it was measured in, whatever transform g has by then.
        final AffineTransform capturedTransform = g.getTransform();

        Runnable drawAction = () -> {
            AffineTransform oldTx = g.getTransform();
            Font oldFont = g.getFont();

            g.setTransform(capturedTransform);
            g.setFont(scaledFont);
            g.translate(centerWorld.getX(), centerWorld.getY());
            g.rotate(angleRad);
            g.translate(0, -offsetDistanceWorld);
            if (rule.getLabelBackgroundColor() != null) {
                g.setColor(rule.getLabelBackgroundColor());
                g.scale(1,-1);
                g.fill(localBounds);
                g.scale(1,-1);
            }
            g.setColor(rule.getLabelColor());
            g.scale(1, -1);
            g.drawString(labelText, textX_world, -textY_world_baseline);

            // Transform und Font wiederherstellen
            g.setTransform(oldTx);
            g.setFont(oldFont);
        };

        pendingLabels.add(new PendingLabel(priorityValue, screenBounds, drawAction));
    }

    /**
     * Berechnet die Bounding Box einer PT-Route in nativen Netzwerkkoordinaten
     * anhand des Netzwerks des Panels.
     *
     * @param route Die zu analysierende Route.
     * @return Ein {@link Rectangle2D} Objekt mit den nativen Koordinaten, oder {@code null}.
     */
    public Rectangle2D getRouteNativeBounds(PtRoute route) {
        return getRouteNativeBounds(route, panel.getNetwork());
    }

    /**
     * Berechnet die Bounding Box einer PT-Route in nativen Netzwerkkoordinaten.
     *
     * @param route Die zu analysierende Route.
     * @param network Das Netzwerk, das die Link-Geometrien enthält.
     * @return Ein {@link Rectangle2D} Objekt mit den nativen Koordinaten, oder {@code null}.
     */
    public Rectangle2D getRouteNativeBounds(PtRoute route, Network network) {
        if (route == null || network == null) {
            return null;
        }

        NetworkRoute networkRoute = route.getNetworkRoute();
        if (networkRoute == null) {
            return null;
        }

        // Sammelt alle Link-IDs der Route
        List<Id<Link>> routeLinkIds = new ArrayList<>();
        if (networkRoute.getStartLinkId() != null) {
            routeLinkIds.add(networkRoute.getStartLinkId());
        }
        if (networkRoute.getLinkIds() != null) {
            routeLinkIds.addAll(networkRoute.getLinkIds());
        }
        // The end link is skipped when it equals the last collected link, matching how
        // drawTransitLinesToGraphics collects a route's links.
        if (networkRoute.getEndLinkId() != null && (routeLinkIds.isEmpty() || !routeLinkIds.get(routeLinkIds.size() - 1).equals(networkRoute.getEndLinkId()))) {
            routeLinkIds.add(networkRoute.getEndLinkId());
        }

        if (routeLinkIds.isEmpty()) {
            return null;
        }

        Rectangle2D.Double nativeBounds = null;
        for (Id<Link> linkId : routeLinkIds) {
            Link link = network.getLinks().get(linkId);
            if (link == null) continue;

            MStudioCoord fromNative = link.getFromNode().getCoord();
            MStudioCoord toNative = link.getToNode().getCoord();

            // The rectangle starts at the first found link's from-node with zero size.
            // Rectangle2D.add then grows it. If no link id resolves in the network, null is
            // returned.
            if (nativeBounds == null) {
                nativeBounds = new Rectangle2D.Double(fromNative.getX(), fromNative.getY(), 0, 0);
            }
            nativeBounds.add(fromNative.getX(), fromNative.getY());
            nativeBounds.add(toNative.getX(), toNative.getY());
        }

        return nativeBounds;
    }

    /**
     * Berechnet die aktuelle Anzeigegrenze im nativen Koordinatensystem.
     * Bei aktivem OSM-Hintergrund werden die Ecken bei Bedarf aus dem OSM-System zurücktransformiert.
     * @return Envelope in nativen Koordinaten oder null, falls nichts berechnet werden kann.
     */
    private Envelope getQueryEnvelopeInNativeCRS() {
        ViewState viewState = panel.getViewState();
        // 4 Screen-Ecken → World
        Point2D[] screenCorners = {
                new Point2D.Double(0, 0),
                new Point2D.Double(panel.getWidth(), 0),
                new Point2D.Double(panel.getWidth(), panel.getHeight()),
                new Point2D.Double(0, panel.getHeight())
        };

        boolean isOsmEnabled = panel.getDrawOsmBackground();
        // Corners are transformed back from OSM coordinates only when the OSM background is shown
        // and the transformer reports that a transform is needed.
        boolean transformNeeded = isOsmEnabled && panel.getCoordinateTransformer().isTransformNeeded();
        CoordinateTransformer transformer = panel.getCoordinateTransformer();

        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        for (Point2D pScreen : screenCorners) {
            Point2D pWorld = viewState.screenToWorld(pScreen);
            MStudioCoord cNative;
            if (transformNeeded) {
                cNative = transformer.transformOsmToMatsim(new MStudioCoord(pWorld.getX(), pWorld.getY()));
            } else {
                cNative = new MStudioCoord(pWorld.getX(), pWorld.getY());
            }
            if (cNative == null) continue;
            if (cNative.getX() < minX) minX = cNative.getX();
            if (cNative.getX() > maxX) maxX = cNative.getX();
            if (cNative.getY() < minY) minY = cNative.getY();
            if (cNative.getY() > maxY) maxY = cNative.getY();
        }

        // If every corner failed to transform, minX is still untouched and no envelope can be
        // built.
        if (minX == Double.MAX_VALUE) return null;

        return new Envelope(minX, maxX, minY, maxY);
    }

    /**
     * Zeichnet ausgewählte Links hervorgehoben mit Richtungspfeil direkt auf der Karte.
     */
    private void drawSelectedLinksHighlight(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, NetworkLayer networkLayer) {
        final Set<Link> selectedLinks = panel.getSelectionModel().getSelectedLinks();
        if (selectedLinks.isEmpty()) return;
        if (networkLayer == null || networkLayer.getNetwork() == null) return;

        final ViewState viewState = panel.getViewState();

        final float highlightBase = (float) networkLayer.getLinkStrokeWidth();
        // The stroke is 2.5 times the layer's link width in pixels, converted to world units by
        // dividing by the view scale.
        final float selectedLinkWorldStroke = (highlightBase * 2.5f) / (float) viewState.getScale();

        final double arrowSizeDisplay = selectedLinkWorldStroke * 2.5;

        g2d.setColor(Color.ORANGE);
        g2d.setStroke(new BasicStroke(selectedLinkWorldStroke));

        final Network layerNetwork = networkLayer.getNetwork();
        final double layerLinkOffset = networkLayer.getLinkOffset();

        for (Link link : selectedLinks) {
            // The identity comparison skips selected links that do not belong to this layer's
            // network, even when the id matches.
            if (layerNetwork.getLinks().get(link.getId()) != link) continue;

            final MStudioCoord fromDisplay = getDisplayCoord.apply(link.getFromNode().getCoord());
            final MStudioCoord toDisplay = getDisplayCoord.apply(link.getToNode().getCoord());

            final double dx = toDisplay.getX() - fromDisplay.getX();
            final double dy = toDisplay.getY() - fromDisplay.getY();
            final double length = Math.sqrt(dx * dx + dy * dy);
            double offX = 0, offY = 0;

            if (length > 1e-6 && layerLinkOffset != 0) {
                offX = (-dy / length) * layerLinkOffset;
                offY = (dx / length) * layerLinkOffset;
            }

            Point2D.Double p1_off = new Point2D.Double(fromDisplay.getX() + offX, fromDisplay.getY() + offY);
            Point2D.Double p2_off = new Point2D.Double(toDisplay.getX() + offX, toDisplay.getY() + offY);

            // Arrowheads are only drawn on links longer than 1.5 arrow sizes. Shorter links get a
            // plain line.
            if (length > arrowSizeDisplay * 1.5) {
                // The line stops at the arrowhead base, which lies size times cos 30 degrees
                // behind the tip. For example, arrow size 10 gives 8.66.
                double shortenLength = arrowSizeDisplay * Math.cos(Math.PI / 6);
                Point2D.Double p2_shortened = new Point2D.Double(
                        p2_off.getX() - shortenLength * (dx / length),
                        p2_off.getY() - shortenLength * (dy / length)
                );
                g2d.draw(new Line2D.Double(p1_off, p2_shortened));

                double angle = Math.atan2(dy, dx);
                GeneralPath arrowhead = new GeneralPath();
                arrowhead.moveTo(p2_off.getX(), p2_off.getY());
                arrowhead.lineTo(p2_off.getX() - arrowSizeDisplay * Math.cos(angle - Math.PI / 6), p2_off.getY() - arrowSizeDisplay * Math.sin(angle - Math.PI / 6));
                arrowhead.lineTo(p2_off.getX() - arrowSizeDisplay * Math.cos(angle + Math.PI / 6), p2_off.getY() - arrowSizeDisplay * Math.sin(angle + Math.PI / 6));
                arrowhead.closePath();
                g2d.fill(arrowhead);
            } else {
                g2d.draw(new Line2D.Double(p1_off, p2_off));
            }
        }
    }

    /**
     * Setzt den Zeichenmodus für Links und verwirft bei einer Änderung den Link-Cache.
     */
    public void setDynamicLinkMode(boolean dynamicLinkMode) {
        // The link cache is discarded only on an actual change of mode, so repeated calls with the
        // same value keep it.
        if (this.dynamicLinkMode != dynamicLinkMode) {
            this.dynamicLinkMode = dynamicLinkMode;
            invalidateLinkCache();
        }
    }

    long lastLinkBinFor(NetworkLayer networkLayer) {
        return linkCacheFor(networkLayer.getLayerId()).lastProcessedTimeBin;
    }

    int lastLinkChangeStepFor(NetworkLayer networkLayer) {
        return linkCacheFor(networkLayer.getLayerId()).lastProcessedChangeStep;
    }

    /**
     * Forces cache invalidation for all network layers.
     */
    public void invalidateLinkCache() {
        // Resetting the processed bin and step forces the next paint to treat dynamic data as
        // changed.
        for (LinkCache cache : linkCaches.values()) {
            cache.forceRedraw = true;
            cache.lastProcessedTimeBin = -1;
            cache.lastProcessedChangeStep = -1;
        }
        // Purge link-cache entries whose layer has been removed.
        linkCaches.keySet().removeIf(id -> panel.getNetworkLayerById(id) == null);
        // Dynamic attribute values are read again after invalidation.
        dynamicAttributeCaches.clear();
        for (NodeCache cache : nodeCaches.values()) {
            cache.forceRedraw = true;
            cache.lastProcessedTimeBin = -1;
        }
        // Link/node geometry feeds the heatmap, so mark it stale too.
        heatmapStale(HeatmapSource.LINKS, HeatmapSource.NODES);
        panel.repaint();
    }

    private long getCurrentTimeBin(double timeInSeconds, double binSize) {
        // Example: 5400 s with 900 s bins is bin 6; the cast truncates toward zero.
        return (long) (timeInSeconds / binSize);
    }

    private void paintSelectedVehiclePath(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        Set<SelectionModel.SelectedVehicle> selectedVehicles = panel.getSelectionModel().getSelectedVehicleRefs();
        // The path is drawn only when exactly one vehicle is selected.
        if (selectedVehicles.isEmpty() || selectedVehicles.size() != 1) return;

        SelectionModel.SelectedVehicle selectedVehicleRef = selectedVehicles.iterator().next();
        Id<Vehicle> selectedVehicleId = selectedVehicleRef.vehicleId();
        EventsProcessing eventsManager = panel.getEventsLayerById(selectedVehicleRef.layerId());
        Network network = eventsManager != null ? panel.networkFor(eventsManager) : null;
        if (eventsManager == null || network == null || !eventsManager.isVehicleTracked(selectedVehicleId)) return;

        List<VehicleMovementHandler.VehicleLinkInfo> history = eventsManager.getMovementHistory(selectedVehicleId);
        if (history == null || history.isEmpty()) return;

        double currentTime = panel.getCurrentTime();
        double linkOffset = panel.linkOffsetFor(eventsManager);
        double scale = panel.getViewState().getScale();

        Color pastColor = new Color(255, 200, 0, 100);
        Color futureColor = new Color(255, 200, 0, 100);
        Color currentColor = new Color(255, 200, 0, 100);

        float baseLinkWidth = (float) (panel.getLinkStrokeWidth() / scale);
        float pathStrokeWidth = baseLinkWidth * 5.0f;
        BasicStroke pathStroke = new BasicStroke(pathStrokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
        BasicStroke currentLinkStroke = new BasicStroke(pathStrokeWidth * 1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        for (VehicleMovementHandler.VehicleLinkInfo info : history) {
            Link link = network.getLinks().get(info.linkId());
            if (link == null) continue;

            MStudioCoord fromDisplay = getDisplayCoord.apply(link.getFromNode().getCoord());
            MStudioCoord toDisplay = getDisplayCoord.apply(link.getToNode().getCoord());

            // Shift the segment sideways by the layer's link offset
            double offX = 0.0;
            double offY = 0.0;
            if (linkOffset != 0.0) {
                double dx = toDisplay.getX() - fromDisplay.getX();
                double dy = toDisplay.getY() - fromDisplay.getY();
                double len = Math.sqrt(dx * dx + dy * dy);
                // Zero-length links get no offset, which avoids dividing by zero.
                if (len > 1e-6) {
                    // Perpendicular to the segment direction, scaled to the offset distance.
                    offX = -dy / len * linkOffset;
                    offY = dx / len * linkOffset;
                }
            }

            // Enter time is inclusive and leave time exclusive, so at a boundary only the next
            // link counts as current.
            boolean isCurrent = currentTime >= info.enterTime() && currentTime < info.leaveTime();
            if (isCurrent) {
                g2d.setColor(currentColor);
                g2d.setStroke(currentLinkStroke);
            } else if (currentTime >= info.leaveTime()) {
                g2d.setColor(pastColor);
                g2d.setStroke(pathStroke);
            } else {
                g2d.setColor(futureColor);
                g2d.setStroke(pathStroke);
            }
            g2d.draw(new Line2D.Double(fromDisplay.getX() + offX, fromDisplay.getY() + offY,
                    toDisplay.getX() + offX, toDisplay.getY() + offY));
        }
    }

    /**
     * Bin size for the given layer's link styler (the panel's styler when the
     * layer is null).
     */
    double determineLinkBinSize(NetworkLayer networkLayer) {
        return determineLinkBinSize(networkLayer != null
                ? networkLayer.getLinkStyler() : null);
    }

    /**
     * Returns hourly bins (3600 s) when the rules only reference hourly
     * attributes (…_hour / …_3600), otherwise 15 min bins (900 s).
     */
    private double determineLinkBinSize(StylerLink styler) {
        boolean referencesHourly = false;
        boolean referencesSubHourly = false;
        // A null styler falls back to the panel's styler.
        List<StyleRule> rules = (styler != null ? styler : panel.getLinkStyler()).getRules();

        for (StyleRule rule : rules) {
            String attr = rule.getAttributeName();
            if (attr != null) {
                // Hourly bins are chosen only when nothing references sub-hourly data; any
                // 15-minute reference, or none at all, gives 900 s.
                if (attr.contains("_hour") || attr.contains("_3600")) referencesHourly = true;
                if (attr.contains("_15min") || attr.contains("_900")) referencesSubHourly = true;
            }
            // Label attributes count only when labels are shown.
            if (Boolean.TRUE.equals(rule.getShowLabel())) {
                String labelAttr = rule.getLabelAttributeName();
                if (labelAttr != null) {
                    if (labelAttr.contains("_hour") || labelAttr.contains("_3600")) referencesHourly = true;
                    if (labelAttr.contains("_15min") || labelAttr.contains("_900")) referencesSubHourly = true;
                }
            }
        }

        if (referencesHourly && !referencesSubHourly) {
            return 3600.0;
        }
        return 900.0;
    }

    private void paintLinks(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, NetworkLayer networkLayer) {
        if (networkLayer == null || !networkLayer.getDrawLinks()) return;

        // 0. Check if snapping is in progress and paint the temporary path directly
        LinkCache linkCache = linkCacheFor(networkLayer.getLayerId());
        boolean isEditLayer = (networkLayer == panel.getEditNetworkLayer());
        // The temporary snapped path is drawn before and under the cached network buffer, which is
        // drawn afterwards.
        if (isEditLayer && panel.isRouteSnappingInProgress()) {
            List<List<Id<Link>>> pathsToDraw = new ArrayList<>();

            if (panel.getCurrentMode() == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE) {
                Map<PtRoute, List<Id<Link>>> draggedPaths = panel.getInteractionHandler().getActiveDraggedPaths();
                if (draggedPaths != null && !draggedPaths.isEmpty()) {
                    pathsToDraw.addAll(draggedPaths.values());
                }
            } else if (panel.getTemporarySnappedPath() != null) {
                pathsToDraw.add(panel.getTemporarySnappedPath());
            }

            if (!pathsToDraw.isEmpty()) {
                // Use a bright, semi-transparent color
                if (panel.getCurrentMode() == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE) {
                    g2d.setColor(new Color(255, 0, 255, 150)); // Magenta for edit
                } else {
                    g2d.setColor(new Color(255, 100, 0, 150));
                }

                float linkWorldWidth = (float) (panel.getLinkStrokeWidth() / panel.getViewState().getScale());
                float transitWorldWidth = (float) panel.getTransitLineBaseWorldStrokeWidth();
                // Draw significantly thicker (2x the max of base widths)
                float strokeWidth = Math.max(transitWorldWidth, linkWorldWidth) * 2.0f;

                g2d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

                double linkOffset = panel.getLinkOffset();
                double effectiveOffset = linkOffset;
                if (panel.getCurrentMode() == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE ||
                        panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE ||
                        panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS) {
                    // Route editing modes push the preview 30% further out than the plain link
                    // offset.
                    effectiveOffset = linkOffset * 1.3;
                }

                for (List<Id<Link>> path : pathsToDraw) {
                    for (Id<Link> linkId : path) {
                        Link link = panel.getNetwork().getLinks().get(linkId);
                        if (link != null) {
                            MStudioCoord from = getDisplayCoord.apply(link.getFromNode().getCoord());
                            MStudioCoord to = getDisplayCoord.apply(link.getToNode().getCoord());

                            double x1 = from.getX();
                            double y1 = from.getY();
                            double x2 = to.getX();
                            double y2 = to.getY();

                            // Offsets near zero skip the sideways shift.
                            if (Math.abs(effectiveOffset) > 1e-9) {
                                double dx = x2 - x1;
                                double dy = y2 - y1;
                                double len = Math.sqrt(dx * dx + dy * dy);
                                if (len > 1e-6) {
                                    double ox = -dy / len * effectiveOffset;
                                    double oy = dx / len * effectiveOffset;
                                    x1 += ox;
                                    y1 += oy;
                                    x2 += ox;
                                    y2 += oy;
                                }
                            }
                            g2d.draw(new Line2D.Double(x1, y1, x2, y2));
                        }
                    }
                }
            }
        }

        ViewState viewState = panel.getViewState();

        // Check if the current styler needs event data
        Set<String> knownDynamicAttrs = new HashSet<>();
        if (panel.getRailsimDynamicLinkAttributes() != null) {
            knownDynamicAttrs.addAll(panel.getRailsimDynamicLinkAttributes().getKnownDynamicAttributeNames());
        }
        EventsProcessing layerRun = panel.runFor(networkLayer);
        if (layerRun != null) {
            knownDynamicAttrs.addAll(layerRun.getKnownDynamicLinkAttributesFromEvents());
        }

        // A styler that reads an attribute of the change timeline needs a
        // re-raster whenever the change step moves, same as a binned read.
        boolean styleUsesBinnedData = networkLayer.getLinkStyler().referencesDynamicAttributes(knownDynamicAttrs);
        NetworkChangeTimeline changeTimeline = networkLayer.getChangeTimeline();
        boolean styleUsesChangeEvents = changeTimeline != null
                && networkLayer.getLinkStyler().referencesDynamicAttributes(changeTimeline.getAttributeNames());
        boolean styleUsesDynamicData = styleUsesBinnedData || styleUsesChangeEvents;

        boolean isContinuous = isContinuousUpdateRequired;
        double binSize = determineLinkBinSize(networkLayer);
        double currentTime = panel.getCurrentTime();
        long currentBin = getCurrentTimeBin(currentTime, binSize);
        // Minus one when the styler ignores the change timeline; it is stored into
        // lastProcessedChangeStep only after a completed data-driven rebuild.
        int currentChangeStep = styleUsesChangeEvents ? changeTimeline.stepAt(currentTime) : -1;
        // The bin and change-step comparisons are gated by their own flags, so a styler reading
        // only timeline attributes ignores bin moves and vice versa.
        boolean binChanged = (styleUsesBinnedData && currentBin != linkCache.lastProcessedTimeBin)
                || (styleUsesChangeEvents && currentChangeStep != linkCache.lastProcessedChangeStep);

        // Continuous mode treats dynamic data as changed on every paint; otherwise only a moved
        // time bin or change step triggers it, and only when the styler reads dynamic data at all.
        boolean dataChanged = styleUsesDynamicData && (isContinuous ? true : binChanged);

        // Render the cache at the device pixel ratio carried by the graphics
        // transform, so HiDPI screens get a full-resolution buffer.
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // Device pixel ratio is the graphics scale divided by the view scale, rounded to two
        // decimals to absorb float noise. Example: transform scale 3.0 with view scale 1.5 gives
        // 2.0, so the buffer is twice the panel resolution.
        double devScale = Math.round((currentTxScaleX / viewState.getScale()) * 100.0) / 100.0;
        // A NaN ratio or one below 1 falls back to 1, so the buffer is never smaller than the
        // logical panel size.
        if (devScale < 1.0 || Double.isNaN(devScale)) {
            devScale = 1.0;
        }

        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();

        // The buffer covers the panel plus padding on all sides, so small pans reuse it
        int padding = isContinuousUpdateRequired ? 50 : 400;
        // A pan is tolerated up to 50 px less than the padding, so the visible area always stays
        // inside the buffer. Example: padding 400 gives a 350 px threshold; padding 50 gives 0, so
        // any pan rebuilds.
        double paddingThreshold = Math.max(0, padding - 50);

        // View translation is in world units; multiplying by the scale gives screen pixels,
        // matching the pixel threshold.
        double distMovedX = Math.abs((cx - linkCache.lastViewX) * s);
        double distMovedY = Math.abs((cy - linkCache.lastViewY) * s);
        // A cache with no recorded scale yet counts as ratio 1; the rebuild then comes from the
        // null image instead.
        double scaleRatio = (linkCache.lastViewScale > 0) ? (s / linkCache.lastViewScale) : 1.0;
        // Rebuild on large zoom jumps, a changed scale, a resized panel or a pan beyond the padding
        boolean viewChanged = scaleRatio > 2.0 || scaleRatio < 0.5
                || QuavaRioPainter.scaleDiffers(linkCache.lastViewScale, s)
                || w != linkCache.lastPanelWidth
                || h != linkCache.lastPanelHeight
                || distMovedX > paddingThreshold || distMovedY > paddingThreshold;

        // Example: an 800x600 panel with padding 400 at device ratio 2.0 needs a 3200x2800 buffer.
        int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
        int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

        boolean isSpiderOverlayActive = panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW
                && panel.getSpiderManager().hasData();

        // Stroke width in world units for the raster
        float widthUnit = (isSpiderOverlayActive ? 0.1f : (float) networkLayer.getLinkStrokeWidth())
                * (1.0f / (float) s);

        boolean contentChanged = viewChanged || linkCache.forceRedraw || dataChanged
                || linkCache.image == null
                || linkCache.image.getWidth() != reqW
                || linkCache.image.getHeight() != reqH
                || linkCache.drawList == null || linkCache.drawList.cannotReplay();

        // A width-only change replays the recorded draw list in the background;
        // content changes rebuild the buffer.
        boolean widthDirty = widthUnit != linkCache.lastWidthUnit;
        boolean repaintBuffer = contentChanged || widthDirty;
        // While caches are frozen, keep the last built image.
        if (shouldFreezeCaches() && linkCache.image != null) repaintBuffer = false;
        boolean widthOnly = repaintBuffer && !contentChanged;
        // A width-only re-raster keeps the cached view point.
        double bufferCx = widthOnly ? linkCache.lastViewX : cx;
        double bufferCy = widthOnly ? linkCache.lastViewY : cy;

        // The background resize only takes effect when the callback confirms the draw list and
        // buffer size are unchanged since the request; a stale result returns false and is
        // dropped. Returning true skips the synchronous rebuild this frame.
        if (widthOnly && sizeStepInBackground(linkCache.sizeStep, linkCache.drawList, widthUnit, reqW, reqH,
                bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy), (shapes, unit, image) -> {
                    if (linkCache.drawList != shapes || linkCache.image == null
                            || linkCache.image.getWidth() != image.getWidth()
                            || linkCache.image.getHeight() != image.getHeight()) return false;
                    linkCache.image = swapIn(linkCache.image, image);
                    linkCache.lastWidthUnit = unit;
                    return true;
                })) repaintBuffer = false;

        if (repaintBuffer) {
            // The styler cache is dropped only on new data or forced redraws, not on plain pans,
            // so style lookups survive view changes.
            if (dataChanged || linkCache.forceRedraw) {
                networkLayer.getLinkStyler().invalidateCache();
            }

            BufferedImage target = rebuildTarget(linkCache.image, reqW, reqH);

            Graphics2D g2dLink = target.createGraphics();
            // Clear composite wipes the reused target to full transparency; SrcOver is restored
            // before drawing.
            g2dLink.setComposite(AlphaComposite.Clear);
            g2dLink.fillRect(0, 0, reqW, reqH);
            g2dLink.setComposite(AlphaComposite.SrcOver);
            g2dLink.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dLink.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
            g2dLink.setTransform(bufferTx);

            // Clear cache if data changed (either snapshot or bin)
            if (dataChanged) {
                getDynamicAttributeCache(networkLayer).clear();
            }

            // Expand query envelope by padding (in world units) to at least panel coverage
            double worldPadding = (padding) / s;
            Envelope screenEnv = getQueryEnvelopeInNativeCRS();
            Envelope bufferEnv = null;
            // With no screen envelope the query envelope stays null.
            if (screenEnv != null) {
                bufferEnv = new Envelope(
                        screenEnv.getMinX() - worldPadding,
                        screenEnv.getMaxX() + worldPadding,
                        screenEnv.getMinY() - worldPadding,
                        screenEnv.getMaxY() + worldPadding);
            }

            Envelope linkQueryEnv = bufferEnv;
            // Style values are pre-warmed only when they were just invalidated.
            boolean preWarm = dataChanged || linkCache.forceRedraw;

            // Record a new draw list on content changes, then raster it into the target
            LayerDrawList[] recorded = {linkCache.drawList};
            boolean completed = rebuild(linkCache.image, () -> {
                if (contentChanged) {
                    recorded[0] = new LayerDrawList();
                    drawLinksToBuffer(g2dLink, getDisplayCoord, s, preWarm, linkQueryEnv, networkLayer, recorded[0]);
                }

                recorded[0].raster(target, bufferTx, widthUnit, interruption::checkpoint, this::drawShape);

                flushLabels();
            });
            g2dLink.dispose();
            // Only complete buffers become current; an interrupted render keeps the last good frame.
            if (completed) {
                linkCache.image = swapIn(linkCache.image, target);
                // The processed bin and step advance only after a data rebuild, so a view-only
                // rebuild cannot hide a pending data change.
                if (dataChanged) {
                    linkCache.lastProcessedTimeBin = currentBin;
                    linkCache.lastProcessedChangeStep = currentChangeStep;
                }
                linkCache.lastViewX = bufferCx;
                linkCache.lastViewY = bufferCy;
                linkCache.lastViewScale = s;
                linkCache.lastPanelWidth = w;
                linkCache.lastPanelHeight = h;
                linkCache.forceRedraw = false;
                linkCache.drawList = recorded[0];
                linkCache.lastWidthUnit = widthUnit;
            }
        }

        // 1. Map buffer pixels back to world coordinates around the cached view center
        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(linkCache.lastViewX, linkCache.lastViewY);
        // Inverse of the buffer transform: buffer pixels back to world units, with Y flipped
        // because world Y points up and image Y points down.
        double pixelToWorldScale = 1.0 / (linkCache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
        // The buffer is centered on the cached view point, so its middle pixel maps to that point.
        imageToWorld.translate(-linkCache.image.getWidth() / 2.0,
                -linkCache.image.getHeight() / 2.0);

        AffineTransform originalTransform = g2d.getTransform();
        try {
            g2d.drawImage(linkCache.image, imageToWorld, null);
        } catch (Exception e) {
            // Drawing failures are ignored; the frame is shown without the link buffer
        }
        // The transform is restored whether or not drawImage threw.
        g2d.setTransform(originalTransform);

        // 2. Draw selected links on top of the main network
        drawSelectedLinksHighlight(g2d, getDisplayCoord, networkLayer);

        // 3. Draw temporary overlays (always dynamic)
        if (isEditLayer) {
            paintTemporaryPath(g2d);
            paintSelectedVehiclePath(g2d, getDisplayCoord);
            
            if (panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW || panel.getSpiderManager().isDialogVisible()) {
                panel.getSpiderManager().paintOverlay(g2d, getDisplayCoord);
            }
            
            // Transit Route Construction (Click-Mode) Visualization
            paintTransitRouteConstructionOverlay(g2d, getDisplayCoord);
        }
    }

    // ======================================================================
    // PAINTING METHODS
    // ======================================================================

    // --- HIGHLIGHT BEI DER ERSTELLUNG EINER OEV-ROUTE -------
    private void paintTransitRouteConstructionOverlay(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        if (panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE ||
                panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS) {
            List<Id<Link>> currentRouteLinks = panel.getCurrentRouteLinkIds();
            if (currentRouteLinks == null || currentRouteLinks.isEmpty()) return;
            g2d.setColor(Color.GREEN);
            // Dividing by the view scale keeps the stroke at a constant on-screen width whatever
            // the zoom; at scale 2 and link width 3 the stroke is 3 world units and shows as 6
            // pixels. The factor 2 makes the route twice as wide as a normal link so it stays
            // visible on top of it.
            float strokeWidth = (float) (panel.getLinkStrokeWidth() * 2 / panel.getViewState().getScale());
            g2d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Network network = panel.getNetwork();
            // The offset is 1.3 times the normal link offset, so the route highlight sits beside
            // the link it traces rather than covering it.
            final double effectiveOffset = panel.getLinkOffset() * 1.3;
            for (Id<Link> linkId : currentRouteLinks) {
                Link link = network.getLinks().get(linkId);
                // Route link ids that no longer exist in the network are skipped silently.
                if (link != null) {
	                MStudioCoord from = getDisplayCoord.apply(link.getFromNode().getCoord());
					MStudioCoord to = getDisplayCoord.apply(link.getToNode().getCoord());
					double offX = 0, offY = 0;
					// Near-zero offsets skip the normal computation entirely and draw the link on
					// its centre line.
					if (Math.abs(effectiveOffset) > 1.0E-9) {
					double dx = to.getX() - from.getX();
					double dy = to.getY() - from.getY();
					double length = Math.sqrt(dx * dx + dy * dy);
					// Zero-length links have no direction, so they are drawn without offset
					// instead of dividing by zero.
					if (length > 1.0E-6) {
						// (-dy, dx)/length is the unit normal to the link direction, so every link
						// is shifted sideways by the same distance. A link from (0,0) to (10,0)
						// with offset 2 is drawn from (0,2) to (10,2).
						offX = -dy / length * effectiveOffset;
						offY = dx / length * effectiveOffset;
						}
					}
	                g2d.draw(new Line2D.Double(
	                	from.getX() + offX, 
	                	from.getY() + offY, 
	                	to.getX() + offX, 
	                	to.getY() + offY));
                }
            }
        }
    }

    /**
     * Zeichnet alle sichtbaren Annotationen (inkl. laufender Polygon-Zeichnung).
     */
    private void paintAnnotations(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        if (!panel.getDrawAnnotations()) return;
        AnnotationManager am = panel.getAnnotationManager();
        // Nichts zeichnen, wenn weder Daten noch eine laufende Zeichnung vorliegen.
        if (!am.hasData() && am.getCurrentDrawing() == null) return;
        for (AnnotationManager.Annotation a : am.getAnnotations()) {
            drawAnnotation(g2d, a, getDisplayCoord);
        }
        if (am.getCurrentDrawing() != null) {
            drawAnnotation(g2d, am.getCurrentDrawing(), getDisplayCoord);
        }
    }

    /**
     * Renders the DRT service areas: the styled finished polygons (with selection highlight,
     * vertex handles and labels) and the polygon currently being drawn (blue outline, rubber
     * band to the cursor, red vertex handles; the first one turns green once the polygon can
     * be closed).
     */
    private void paintDrtArea(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                              DrtAreaManager drtMgr) {
        if (drtMgr == null || !drtMgr.isVisible()) return;

        float inverseScale = 1.0f / (float) panel.getViewState().getScale();
        float strokeWidth = 2.0f * inverseScale;
        double vertexSize = 8.0 / panel.getViewState().getScale();

        Set<DrtAreaManager.DrtPolygon> selectedPolygons = panel.getSelectionModel().getSelectedDrtAreas();
        QuavaRioPanel.Mode mode = panel.getCurrentMode();
        // Vertex handles appear only in the DRT edit modes, and only for the panel's own manager.
        // Any other manager passed in is drawn without handles.
        boolean showVertices = (mode == QuavaRioPanel.Mode.ADD_DRT_AREA
            || mode == QuavaRioPanel.Mode.ADJUST_DRT_AREA)
            && drtMgr == panel.getDrtAreaManager();

        if (drtMgr.hasPolygons()) {
            StylerPolygon styler = drtMgr.getStyler();
            // The cache is invalidated on every repaint, so rule lookups always reflect the
            // current style settings and feature data.
            styler.invalidateCache();
            List<PolygonLayerManager.PolygonFeature> features = drtMgr.getStyleFeatures();
            Composite originalComposite = g2d.getComposite();

            List<DrtAreaManager.DrtPolygon> polygons = drtMgr.getPolygons();
            for (int p = 0; p < polygons.size(); p++) {
                DrtAreaManager.DrtPolygon poly = polygons.get(p);
                List<DrtAreaManager.Vertex> vertices = poly.getVertices();
                // Polygons without vertices are skipped before their style rule is looked up.
                if (vertices.isEmpty()) continue;

                // features.get(p) assumes the style features are index-aligned with getPolygons();
                // both lists must have the same order and length.
                StyleRule rule = styler.getRuleForPolygon(features.get(p), panel);
                // Only an explicit FALSE hides the polygon; a null visibility counts as visible.
                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                GeneralPath path = new GeneralPath();
                for (int i = 0; i < vertices.size(); i++) {
                    MStudioCoord displayCoord = getDisplayCoord.apply(vertices.get(i).coord);
                    if (i == 0) path.moveTo(displayCoord.getX(), displayCoord.getY());
                    else path.lineTo(displayCoord.getX(), displayCoord.getY());
                }
                path.closePath();

                if (rule.getColor() != null) {
                    // The manager's opacity applies only to the fill. The original composite is
                    // restored right after, so outlines, highlights and labels stay opaque.
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, drtMgr.getOpacity()));
                    g2d.setColor(rule.getColor());
                    g2d.fill(path);
                    g2d.setComposite(originalComposite);
                }

                // An outline is drawn only when the rule has both a stroke colour and a positive
                // width.
                if (rule.getStrokeColor() != null && rule.getStrokeWidth() > 0) {
                    g2d.setColor(rule.getStrokeColor());
                    g2d.setStroke(new BasicStroke((float) (rule.getStrokeWidth() * inverseScale)));
                    g2d.draw(path);
                }

                // The selection highlight is drawn after fill and outline so it lies on top of
                // them.
                if (selectedPolygons.contains(poly)) {
                    g2d.setColor(new Color(255, 255, 0, 180));
                    float highlightStrokeWidth = 4.0f * inverseScale;
                    g2d.setStroke(new BasicStroke(highlightStrokeWidth));
                    g2d.draw(path);
                }

                if (showVertices) {
                    g2d.setColor(Color.RED);
                    for (DrtAreaManager.Vertex v : vertices) {
                        MStudioCoord displayCoord = getDisplayCoord.apply(v.coord);
                        g2d.fill(new Ellipse2D.Double(
                            displayCoord.getX() - vertexSize / 2, displayCoord.getY() - vertexSize / 2,
                            vertexSize, vertexSize));
                    }
                }

                if (Boolean.TRUE.equals(rule.getShowLabel()) && poly.getJtsPolygon() != null) {
                    Rectangle2D bounds = path.getBounds2D();
                    // The JTS interior point always lies inside the polygon, unlike a centroid, so
                    // the label stays inside concave areas.
                    Point interiorPt = poly.getJtsPolygon().getInteriorPoint();
                    MStudioCoord displayPt = getDisplayCoord.apply(new MStudioCoord(interiorPt.getX(), interiorPt.getY()));
                    // The label size is the smaller side of the on-screen bounding box, so labels
                    // shrink with narrow polygons.
                    float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
                    drawLabel(g2d, rule, features.get(p), new Point2D.Double(displayPt.getX(), displayPt.getY()), 0, size);
                }
            }
            // Labels collected during the loop are drawn together once all polygons are painted,
            // which keeps them above every fill.
            flushLabels();
        }

        // Live drawing preview: the polygon currently being drawn, with a rubber band to the cursor.
        List<DrtAreaManager.Vertex> currentVertices = drtMgr.getCurrentVertices();
        if (currentVertices.isEmpty()) return;
        g2d.setStroke(new BasicStroke(strokeWidth));

        GeneralPath path = new GeneralPath();
        MStudioCoord lastPoint = null;
        for (int i = 0; i < currentVertices.size(); i++) {
            MStudioCoord displayCoord = getDisplayCoord.apply(currentVertices.get(i).coord);
            if (i == 0) path.moveTo(displayCoord.getX(), displayCoord.getY());
            else path.lineTo(displayCoord.getX(), displayCoord.getY());
            lastPoint = displayCoord;
        }
        g2d.setColor(new Color(0, 100, 255));
        g2d.draw(path);

        if (lastPoint != null && panel.getMouseWorldCoords() != null) {
            g2d.setColor(new Color(0, 100, 255, 150));
            Point2D mouse = panel.getMouseWorldCoords();
            // The mouse position is used as-is, without getDisplayCoord, so the rubber band
            // assumes the mouse coordinates are already in the drawing space.
            g2d.draw(new Line2D.Double(lastPoint.getX(), lastPoint.getY(), mouse.getX(), mouse.getY()));
        }

        for (DrtAreaManager.Vertex v : currentVertices) {
            MStudioCoord displayCoord = getDisplayCoord.apply(v.coord);
            // The first vertex turns green once three or more vertices exist, marking the point
            // that closes the polygon.
            if (v == currentVertices.get(0) && currentVertices.size() >= 3) {
                g2d.setColor(Color.GREEN);
            } else {
                g2d.setColor(Color.RED);
            }
            g2d.fill(new Ellipse2D.Double(
                displayCoord.getX() - vertexSize / 2, displayCoord.getY() - vertexSize / 2,
                vertexSize, vertexSize));
        }
    }
    // --- POLYGON EDIT (ADD_POLYGON / ADJUST_POLYGON) ----------------------

    /**
     * Zeichnet die Polygon-Layer-Overlays: Stützpunkte der sichtbaren Features im
     * ADJUST_POLYGON-Modus, das aktuelle Snap-Ziel und das gerade neu gezeichnete
     * Polygon inkl. Gummiband im ADD_POLYGON-Modus.
     */
    private void paintPolygonEditOverlay(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        QuavaRioPanel.Mode mode = panel.getCurrentMode();
        boolean drawing = mode == QuavaRioPanel.Mode.ADD_POLYGON;
        boolean adjusting = mode == QuavaRioPanel.Mode.ADJUST_POLYGON;
        if (!drawing && !adjusting) return;
        PolygonLayerManager mgr = panel.getPolygonManager();
        if (mgr == null) return;

        float strokeWidth = 2.0f / (float) panel.getViewState().getScale();
        double vertexSize = 8.0 / panel.getViewState().getScale();
        Color editColor = new Color(140, 0, 190);

        // Stützpunkte im Adjust-Modus. Liegen mehr als maxFeaturesWithHandles Features im
        // Sichtbereich, werden nur die Stützpunkte der selektierten Features gezeichnet.
        PolygonLayerManager.PolygonLayer editable = mgr.getEditableLayer();
        if (adjusting && editable != null) {
            // A null query envelope means no view bounds are available, so all features of the
            // editable layer are used.
            Envelope queryEnv = getQueryEnvelopeInNativeCRS();
            Set<PolygonLayerManager.PolygonFeature> selected = panel.getSelectionModel().getSelectedPolygons();
            List<PolygonLayerManager.PolygonFeature> inView = queryEnv == null
                ? editable.features
                : editable.spatialIndex.query(queryEnv);
            // Above 300 features in view, handles are drawn only for selected features. This
            // bounds the cost of drawing every vertex.
            int maxFeaturesWithHandles = 300;
            List<PolygonLayerManager.PolygonFeature> toDraw;
            if (inView.size() <= maxFeaturesWithHandles) {
                toDraw = inView;
            } else {
                toDraw = new ArrayList<>();
                for (PolygonLayerManager.PolygonFeature feature : inView) {
                    if (selected.contains(feature)) {
                        toDraw.add(feature);
                    }
                }
            }
            for (PolygonLayerManager.PolygonFeature feature : toDraw) {
                Geometry geom = feature.getGeometry();
                if (geom == null) continue;
                boolean isSelected = selected.contains(feature);
                g2d.setColor(isSelected ? Color.RED : editColor);
                // Selected features get red handles that are 25% larger, e.g. 10 units instead of
                // 8 at scale 1.
                double size = isSelected ? vertexSize * 1.25 : vertexSize;
                for (int n = 0; n < geom.getNumGeometries(); n++) {
                    Geometry sub = geom.getGeometryN(n);
                    // Only polygon parts of multi-geometries get handles; other geometry types are
                    // ignored.
                    if (sub instanceof Polygon poly) {
                        drawRingHandles(g2d, poly.getExteriorRing(), getDisplayCoord, size);
                        for (int i = 0; i < poly.getNumInteriorRing(); i++) {
                            drawRingHandles(g2d, poly.getInteriorRingN(i), getDisplayCoord, size);
                        }
                    }
                }
            }
        }

        // Aktuelles Snap-Ziel als grüner Ring.
        MStudioCoord snapTarget = panel.getPolygonSnapTarget();
        if (snapTarget != null) {
            MStudioCoord display = getDisplayCoord.apply(snapTarget);
            double ringSize = vertexSize * 2.0;
            g2d.setColor(new Color(0, 170, 0));
            g2d.setStroke(new BasicStroke(2.0f / (float) panel.getViewState().getScale()));
            g2d.draw(new Ellipse2D.Double(
                display.getX() - ringSize / 2, display.getY() - ringSize / 2, ringSize, ringSize));
        }

        // The snap ring is also shown while adjusting, but the in-progress polygon exists only in
        // ADD_POLYGON mode.
        if (!drawing) return;

        // Aktuelles Polygon im Bau: Linie durch die gesetzten Stützpunkte + Gummiband.
        List<MStudioCoord> vertices = mgr.getCurrentVertices();
        if (vertices.isEmpty()) return;
        g2d.setStroke(new BasicStroke(strokeWidth));

        GeneralPath path = new GeneralPath();
        MStudioCoord lastPoint = null;
        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord displayCoord = getDisplayCoord.apply(vertices.get(i));
            if (i == 0) path.moveTo(displayCoord.getX(), displayCoord.getY());
            else path.lineTo(displayCoord.getX(), displayCoord.getY());
            lastPoint = displayCoord;
        }
        g2d.setColor(editColor);
        g2d.draw(path);

        if (lastPoint != null && panel.getMouseWorldCoords() != null) {
            g2d.setColor(new Color(140, 0, 190, 150));
            Point2D mouse = panel.getMouseWorldCoords();
            g2d.draw(new Line2D.Double(lastPoint.getX(), lastPoint.getY(), mouse.getX(), mouse.getY()));
        }

        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord displayCoord = getDisplayCoord.apply(vertices.get(i));
            // Wie bei DRT-Areas: der erste Stützpunkt wird grün, sobald ein schließbares
            // Polygon (≥ 3 Vertices) entsteht.
            g2d.setColor(i == 0 && vertices.size() >= 3 ? Color.GREEN : editColor);
            g2d.fill(new Ellipse2D.Double(
                displayCoord.getX() - vertexSize / 2, displayCoord.getY() - vertexSize / 2,
                vertexSize, vertexSize));
        }
    }

    /** Zeichnet die Stützpunkte eines Rings als kleine Quadrate (ADJUST_POLYGON). */
    private void drawRingHandles(Graphics2D g2d, LineString ring, Function<MStudioCoord, MStudioCoord> getDisplayCoord, double size) {
        Coordinate[] coords = ring.getCoordinates();
        // A closed JTS ring repeats its first coordinate at the end, so the last point is dropped
        // to avoid a double handle. A single coordinate is kept.
        int count = coords.length > 1 ? coords.length - 1 : coords.length; // ggf. doppelter Schlusspunkt
        for (int i = 0; i < count; i++) {
            MStudioCoord display = getDisplayCoord.apply(new MStudioCoord(coords[i].x, coords[i].y));
            g2d.fill(new Rectangle2D.Double(display.getX() - size / 2, display.getY() - size / 2, size, size));
        }
    }

    /** Draws the population modifier area: vertices during drawing, polygon when complete. */
    private void paintPopModifierArea(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        List<MStudioCoord> vertices = panel.getPopModifierVertices();
        Polygon finalized = panel.getPopModifierPolygon();
        float strokeWidth = 2.0f / (float) panel.getViewState().getScale();
        double vertexSize = 8.0 / panel.getViewState().getScale();

        // Once a polygon is finalized, it takes precedence and the in-progress vertex list is
        // ignored.
        if (finalized != null) {
            // Finalized polygon: filled + outlined
            Coordinate[] coords = finalized.getExteriorRing().getCoordinates();
            GeneralPath path = new GeneralPath();
            for (int i = 0; i < coords.length; i++) {
                MStudioCoord dc = getDisplayCoord.apply(new MStudioCoord(coords[i].x, coords[i].y));
                if (i == 0) path.moveTo(dc.getX(), dc.getY());
                else path.lineTo(dc.getX(), dc.getY());
            }
            path.closePath();
            g2d.setColor(new Color(255, 140, 0, 60));
            g2d.fill(path);
            g2d.setColor(new Color(255, 140, 0));
            g2d.setStroke(new BasicStroke(strokeWidth));
            g2d.draw(path);

            // Draw vertices
            for (Coordinate c : coords) {
                MStudioCoord dc = getDisplayCoord.apply(new MStudioCoord(c.x, c.y));
                g2d.setColor(new Color(200, 80, 0));
                g2d.fill(new Ellipse2D.Double(dc.getX() - vertexSize / 2, dc.getY() - vertexSize / 2, vertexSize, vertexSize));
            }
            return;
        }

        // In-progress drawing
        if (vertices.isEmpty()) return;
        g2d.setStroke(new BasicStroke(strokeWidth));

        GeneralPath path = new GeneralPath();
        MStudioCoord lastPoint = null;
        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord dc = getDisplayCoord.apply(vertices.get(i));
            if (i == 0) path.moveTo(dc.getX(), dc.getY());
            else path.lineTo(dc.getX(), dc.getY());
            lastPoint = dc;
        }

        g2d.setColor(new Color(255, 140, 0));
        g2d.draw(path);

        if (lastPoint != null && panel.getMouseWorldCoords() != null) {
            g2d.setColor(new Color(255, 140, 0, 150));
            Point2D mouse = panel.getMouseWorldCoords();
            g2d.draw(new Line2D.Double(lastPoint.getX(), lastPoint.getY(), mouse.getX(), mouse.getY()));
        }

        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord dc = getDisplayCoord.apply(vertices.get(i));
            // Highlight the first vertex when the polygon is closable (>= 3 vertices)
            g2d.setColor(i == 0 && vertices.size() >= 3 ? Color.GREEN : new Color(200, 80, 0));
            g2d.fill(new Ellipse2D.Double(dc.getX() - vertexSize / 2, dc.getY() - vertexSize / 2, vertexSize, vertexSize));
        }
    }

    /**
     * Draws the polygon-select area: a light fill, a dashed outline, a rubber band to the
     * cursor and vertex handles while the user draws.
     */
    private void paintPolygonSelectArea(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        List<MStudioCoord> vertices = panel.getPolygonSelectVertices();
        if (vertices.isEmpty()) return;

        float strokeWidth = 2.0f / (float) panel.getViewState().getScale();
        double vertexSize = 10.0 / panel.getViewState().getScale();

        // Build the path through the vertices
        GeneralPath path = new GeneralPath();
        MStudioCoord lastPoint = null;
        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord dc = getDisplayCoord.apply(vertices.get(i));
            if (i == 0) path.moveTo(dc.getX(), dc.getY());
            else path.lineTo(dc.getX(), dc.getY());
            lastPoint = dc;
        }

        // With two or more vertices and a known cursor, the fill preview closes through the
        // cursor, so a triangle already shows while placing the third point.
        if (vertices.size() >= 2 && panel.getMouseWorldCoords() != null) {
            // Filled preview of the polygon-in-progress (light blue)
            GeneralPath fillPath = (GeneralPath) path.clone();
            Point2D mouse = panel.getMouseWorldCoords();
            fillPath.lineTo(mouse.getX(), mouse.getY());
            fillPath.closePath();
            g2d.setColor(new Color(0, 120, 255, 30));
            g2d.fill(fillPath);
        } else if (vertices.size() >= 3) {
            // No cursor position: fill the closed polygon
            GeneralPath fillPath = (GeneralPath) path.clone();
            fillPath.closePath();
            g2d.setColor(new Color(0, 120, 255, 30));
            g2d.fill(fillPath);
        }

        // Dashed outline for drawing phase
        float dashLength = 6.0f / (float) panel.getViewState().getScale();
        g2d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_ROUND, 1.0f, new float[]{dashLength, dashLength}, 0));
        g2d.setColor(new Color(0, 120, 255, 220));
        g2d.draw(path);

        // Rubber-band to cursor
        if (lastPoint != null && panel.getMouseWorldCoords() != null) {
            float rubberDashLength = 4.0f / (float) panel.getViewState().getScale();
            g2d.setStroke(new BasicStroke(strokeWidth * 0.8f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_ROUND, 1.0f, new float[]{rubberDashLength, rubberDashLength}, 0));
            g2d.setColor(new Color(0, 120, 255, 140));
            Point2D mouse = panel.getMouseWorldCoords();
            g2d.draw(new Line2D.Double(lastPoint.getX(), lastPoint.getY(), mouse.getX(), mouse.getY()));
        }

        // Vertex handles: filled circle with white center
        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord dc = getDisplayCoord.apply(vertices.get(i));
            double x = dc.getX();
            double y = dc.getY();

            double outerRadius = vertexSize;
            // The inner circle is half the outer one, leaving a coloured ring around a white
            // centre. At scale 1 this is a 10-unit disc with a 5-unit white core.
            double innerRadius = vertexSize * 0.5;

            // Color code the first vertex green when the ring is closable
            if (i == 0 && vertices.size() >= 3) {
                g2d.setColor(new Color(46, 204, 113));
            } else {
                g2d.setColor(new Color(0, 120, 255));
            }
            g2d.fill(new Ellipse2D.Double(
                x - outerRadius / 2, y - outerRadius / 2, outerRadius, outerRadius));

            g2d.setColor(Color.WHITE);
            g2d.fill(new Ellipse2D.Double(
                x - innerRadius / 2, y - innerRadius / 2, innerRadius, innerRadius));
        }
    }

    /**
     * Encapsulates the custom painting logic for the QuavaRioPanel,
     * including nodes, links, annotations and interactive elements.
     */


    private void drawAnnotation(Graphics2D g, AnnotationManager.Annotation a,
                                Function<MStudioCoord, MStudioCoord> getDisplayCoord) {

        if (a instanceof AnnotationManager.Drawing d) {
            if (d.points.isEmpty()) return;
            boolean isSelected = panel.getSelectionModel().getSelectedAnnotations().contains(d);

            g.setColor(d.color);
            // Dividing by the view scale keeps the stroke at a constant screen width whatever the
            // zoom.
            float strokeWidth = d.strokeWidth / (float) panel.getViewState().getScale();
            g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            GeneralPath path = new GeneralPath();
            MStudioCoord firstPoint = getDisplayCoord.apply(d.points.get(0));
            path.moveTo(firstPoint.getX(), firstPoint.getY());
            for (int i = 1; i < d.points.size(); i++) {
                MStudioCoord point = getDisplayCoord.apply(d.points.get(i));
                path.lineTo(point.getX(), point.getY());
            }
            g.draw(path);
            if (isSelected) {
                g.setColor(new Color(255, 255, 0, 180));
                // The highlight is 2.5 times the stroke plus 2 screen pixels, so thin strokes
                // still show a visible halo.
                float highlightWidth = (strokeWidth * 2.5f) + (2.0f / (float) panel.getViewState().getScale());
                g.setStroke(new BasicStroke(highlightWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(path);
            }
        } else if (a instanceof AnnotationManager.Comment c) {
            // The comment under edit is skipped because its editor is shown in its place.
            if (panel.getCommentBeingEdited() == c) return;
            boolean isSelected = panel.getSelectionModel().getSelectedAnnotations().contains(c);
            AffineTransform originalTransform = g.getTransform();
            Stroke originalStroke = g.getStroke();

            MStudioCoord displayCoord = getDisplayCoord.apply(c.position);
            g.translate(displayCoord.getX(), displayCoord.getY());
            double scale = panel.getViewState().getScale();
            // Undoes the world scale and flips Y so text is drawn upright in screen pixels at the
            // comment position.
            g.scale(1.0 / scale, -1.0 / scale);
            Font font = new Font("SansSerif", Font.PLAIN, 12);
            g.setFont(font);
            FontMetrics fm = panel.getAppReference().getFontMetrics(font);
            String[] lines = c.text.split("\n");
            int maxWidth = 0;
            for (String line : lines) {
                maxWidth = Math.max(maxWidth, fm.stringWidth(line));
            }
            int textHeight = fm.getHeight() * lines.length;
            int padding = 8;
            int boxWidth = maxWidth + padding * 2;
            int boxHeight = textHeight + padding * 2;
            int shadowOffset = 4;
            g.setColor(new Color(0, 0, 0, 80));
            g.fillRoundRect(shadowOffset, shadowOffset, boxWidth, boxHeight, 8, 8);
            g.setColor(c.color);
            g.fillRoundRect(0, 0, boxWidth, boxHeight, 8, 8);
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(1.0f));
            g.drawRoundRect(0, 0, boxWidth, boxHeight, 8, 8);
            if (isSelected) {
                g.setColor(Color.YELLOW);
                g.setStroke(new BasicStroke(3.0f));
                g.drawRoundRect(-2, -2, boxWidth + 4, boxHeight + 4, 12, 12);
            }
            g.setColor(Color.BLACK);
            int lineY = padding + fm.getAscent();
            for (String line : lines) {
                g.drawString(line, padding, lineY);
                lineY += fm.getHeight();
            }
            // Transform and stroke are restored so later annotations are not drawn in this local
            // text space.
            g.setTransform(originalTransform);
            g.setStroke(originalStroke);
        }
    }

    /** The link ids of every selected count station whose counts layer belongs to {@code network}. */
    Set<Id<Link>> linksOfSelectedCountsIn(Network network) {
        // Stations without a link id are skipped; several stations on one link give the id once.
        Set<Id<Link>> linkIds = new HashSet<>();
        for (CountStation count : panel.getSelectionModel().getSelectedCounts()) {
            if (count.getLinkId() == null) continue;
            // Only stations whose counts layer maps to this exact network instance count, so the
            // same link id in another layer is not marked.
            if (panel.networkFor(panel.getCountsLayerFor(count)) != network) continue;
            linkIds.add(count.getLinkId());
        }
        return linkIds;
    }

    private void drawLinksToBuffer(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, double scale,
                                   boolean preWarmCache, Envelope queryEnvelope,
                                   NetworkLayer networkLayer, LayerDrawList out) {
        StylerLink linkStyler = networkLayer.getLinkStyler();
        Quadtree linkIndex = networkLayer.getLinkSpatialIndex();
        Network network = networkLayer.getNetwork();

        List<Id<Link>> visibleLinkIds = null;
        if (linkIndex != null && queryEnvelope != null) {
            visibleLinkIds = linkIndex.query(queryEnvelope);
        }

        if (visibleLinkIds != null) {
            boolean isSpiderOverlayActive = panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW && panel.getSpiderManager().hasData();
            // World-space width unit for this layer's link labels.
            float widthUnit = (isSpiderOverlayActive ? 0.1f : (float) networkLayer.getLinkStrokeWidth()) * (1.0f / (float) scale);

            Set<Id<Link>> linksWithSelectedCounts = linksOfSelectedCountsIn(network);
            // Parallel-edge separation for this layer's links.
            double globalLinkOffset = networkLayer.getLinkOffset();
            Set<Link> selectedLinks = panel.getSelectionModel().getSelectedLinks();

            for (Id<Link> linkId : visibleLinkIds) {

                // Can abort a long link pass when the view changes; the caller decides what
                // happens to a partly drawn buffer.
                interruption.checkpoint();

                Link link = network.getLinks().get(linkId);
                if (link == null) continue;

                StyleRule rule = linkStyler.getRuleForLink(link, panel);

                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                Color linkColor = rule.getColor();
                Double widthMultiplier = rule.getWidth();

                // A zero or negative width rule hides the link, like an explicit invisible rule.
                if (widthMultiplier != null && widthMultiplier <= 0.0) continue;

                float widthFactor = (widthMultiplier != null) ? widthMultiplier.floatValue() : 1.0f;
                if (linkColor == null) linkColor = Color.GRAY;

                boolean isSelected = selectedLinks.contains(link);
                // Links of selected count stations are shown red and 1.8 times wider, except when
                // the link is itself selected.
                if (!isSelected && linksWithSelectedCounts.contains(linkId)) {
                    linkColor = Color.RED;
                    widthFactor *= 1.8f;
                }
                MStudioCoord from = getDisplayCoord.apply(link.getFromNode().getCoord());
                MStudioCoord to = getDisplayCoord.apply(link.getToNode().getCoord());

                // Parallel-edge separation: shift each link along its normal. An offset
                // of 0 leaves the line untouched.
                double dx = to.getX() - from.getX();
                double dy = to.getY() - from.getY();
                double offX = 0.0;
                double offY = 0.0;
                if (globalLinkOffset != 0.0) {
                    // Links shorter than 1e-6 have no usable normal and are drawn unshifted.
                    double length = Math.sqrt(dx * dx + dy * dy);
                    if (length > 1.0e-6) {
                        // The unit normal (-dy, dx) times the offset moves the line sideways; a
                        // link from (0,0) to (10,0) with offset 2 is drawn at y = 2, and its
                        // reverse at y = -2.
                        offX = -dy / length * globalLinkOffset;
                        offY = dx / length * globalLinkOffset;
                    }
                }

                out.line(from.getX() + offX, from.getY() + offY,
                        to.getX() + offX, to.getY() + offY, linkColor, widthFactor);

                if (Boolean.TRUE.equals(rule.getShowLabel())) {
                    // Labels are queued and drawn later, so this list must not be replayed.
                    out.markCannotReplay();
                    float width = widthFactor * widthUnit;
                    Point2D.Double center = new Point2D.Double(
                            (from.getX() + to.getX()) / 2.0 + offX,
                            (from.getY() + to.getY()) / 2.0 + offY);
                    // The label angle follows link direction, so reverse links get opposite
                    // angles.
                    double angle = Math.atan2(dy, dx);
                    drawLabel(g2d, rule, link, center, angle, width * LINE_LABEL_SIZE_FACTOR);
                }

            }
        }
    }

    private void drawConnectTarget(Graphics2D g2d) {
        PanelInteractionHandler handler = panel.getInteractionHandler();
        ElementLocator locator = panel.getElementLocator();
        ViewState viewState = panel.getViewState();
        Node target = handler.getTargetNode();

        if (target != null) {
            Color color = new Color(0, 255, 0, 150); // Green, semi-transparent
            MStudioCoord displayCoord = locator.getDisplayCoord(target.getCoord());
            Point2D screenPos = viewState.worldToScreen(displayCoord);

            double nodeScreenRadius = panel.getNodeRadius() * viewState.getScale();
            // The ring is at least 1.5 times the node radius or 8 px beyond it, and never under 12
            // px, so tiny nodes still get a visible target.
            double screenRadius = Math.max(nodeScreenRadius * 1.5, nodeScreenRadius + 8);

            screenRadius = Math.max(screenRadius, 12);
            g2d.setColor(color);
            g2d.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.CAP_ROUND));
            g2d.draw(new Ellipse2D.Double(screenPos.getX() - screenRadius, screenPos.getY() - screenRadius,
                    screenRadius * 2, screenRadius * 2));
        }
    }

    public void updateDynamicMode() {
        if (panel.getRailsimDynamicLinkAttributes() != null &&
                panel.getRailsimDynamicLinkAttributes().getMaxTime() > 0) {
            // Railsim data with a positive max time needs every frame redrawn; otherwise updates
            // go by time bin.
            this.isContinuousUpdateRequired = true;
            System.out.println("INFO: Continuous update mode enabled for Railsim link states.");
        } else {
            this.isContinuousUpdateRequired = false;
            System.out.println("INFO: Binned update mode enabled for high performance.");
        }
        // The link cache is cleared so the next frame uses the new update mode.
        invalidateLinkCache();
    }

    private void paintNodes(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, NetworkLayer networkLayer) {
        if (networkLayer == null || !networkLayer.getDrawNodes()) return;
        final Quadtree nodeIndex = networkLayer.getNodeSpatialIndex();
        if (nodeIndex == null) return;
        final Network network = networkLayer.getNetwork();
        if (network == null) return;

        // Cache lives per node layer (see nodeCacheFor); each layer redraws its own buffer.
        NodeCache nodeCache = nodeCacheFor(networkLayer.getLayerId());

        ViewState viewState = panel.getViewState();
        final double cx = viewState.getTranslateX();
        final double cy = viewState.getTranslateY();
        final double s = viewState.getScale();
        final int w = panel.getWidth();
        final int h = panel.getHeight();
        final SelectionModel selection = panel.getSelectionModel();
        final Set<Node> selectedNodes = selection.getSelectedNodes();
        // The selection is compared by hash, so a change that keeps the hash equal does not
        // trigger a rebuild.
        final int currentSelectionHash = selectedNodes.hashCode();
        final double baseNodeRadius = networkLayer.getNodeRadius();

        // Check whether node colors and widths must be recalculated due to timed styling
        StylerNode nodeStyler = networkLayer.getNodeStyler();
        Set<String> knownDynamicNodeAttrs = new HashSet<>();
        
        EventsProcessing nodeLayerRun = panel.runFor(networkLayer);
        if (nodeLayerRun != null) {
            knownDynamicNodeAttrs.addAll(nodeLayerRun.getKnownDynamicNodeAttributesFromEvents());
        }

        final boolean styleUsesDynamicData = (nodeStyler != null) && nodeStyler.referencesDynamicAttributes(knownDynamicNodeAttrs);
        final double binSize = determineLinkBinSize(networkLayer);
        final long currentBin = getCurrentTimeBin(panel.getCurrentTime(), binSize);
        // Dynamic styling only forces a rebuild when the time bin changes, not on every time step.
        final boolean dataChanged = (styleUsesDynamicData && currentBin != nodeCache.lastProcessedTimeBin);

        // The device scale of the target graphics context. Snap tiny float drift to
        // stable values (1.0, 2.0, 3.0, 4.0...) for a cleaner cache check.
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // g2d maps world to device pixels, so its scale divided by the view scale is the display's
        // pixel density; at a view scale of 0.5 and a transform scale of 1.0 this gives 2.0.
        double devScale = currentTxScaleX / s;
        // Rounding to two decimals keeps tiny float drift from changing reqW and reqH and so
        // forcing a rebuild every frame.
        devScale = (double)Math.round(devScale * 100) / 100.0;
        // A NaN or sub-unity density is treated as 1.0 so the buffer is never smaller than the
        // logical panel.
        if (devScale < 1.0 || Double.isNaN(devScale)) devScale = 1.0;

        // PADDING: Increase padding to allow for panning without re-calculation
        final int padding = 400;
        // Panning is absorbed by the 400 px margin; a rebuild is forced 50 px before the margin
        // runs out so no uncovered edge is shown.
        final double paddingThreshold = padding - 50;

        // The world-space pan since the last rebuild, in logical screen pixels; moving 0.5 world
        // units at scale 800 is 400 px and exceeds the 350 px threshold.
        double distMovedX = Math.abs((cx - nodeCache.lastViewX) * s);
        double distMovedY = Math.abs((cy - nodeCache.lastViewY) * s);
        // Without a previous rebuild (lastViewScale 0) the ratio is taken as 1.0, which avoids
        // dividing by zero.
        double scaleRatio = (nodeCache.lastViewScale > 0) ? s / nodeCache.lastViewScale : 1.0;

        boolean viewChanged =
                (scaleRatio > 2.0) || (scaleRatio < 0.5) ||
                        scaleDiffers(nodeCache.lastViewScale, s) ||
                        (w != nodeCache.lastWidth) || (h != nodeCache.lastHeight) ||
                        distMovedX > paddingThreshold || distMovedY > paddingThreshold;

        // Calculate the required physical pixel allocation for the whole buffer (screen + padding on all 4 sides)
        int reqW = (int)Math.ceil((w + (2 * padding)) * devScale);
        int reqH = (int)Math.ceil((h + (2 * padding)) * devScale);

        Node draggedNode = nodeBeingDraggedSnapshot();

        // A recorded list that cannot replay forces a full rebuild instead of a size step.
        boolean contentChanged = viewChanged || nodeCache.forceRedraw || dataChanged ||
                currentSelectionHash != nodeCache.lastSelectionHash || (nodeCache.image == null) ||
                (nodeCache.image.getWidth() != reqW || nodeCache.image.getHeight() != reqH) ||
                (nodeCache.drawList == null) || nodeCache.drawList.cannotReplay();

        // A radius change alone alters only symbol sizes, so it repaints without re-recording the
        // shape list.
        boolean repaintBuffer = contentChanged || (baseNodeRadius != nodeCache.lastRadius);
        // Re-record the shape list when content changed or a node is being dragged.
        boolean record = contentChanged || draggedNode != null;

        // While caches are frozen the last image is reused as is; the null check keeps a first
        // image from being skipped.
        if (shouldFreezeCaches() && nodeCache.image != null) {
            repaintBuffer = false;
        }

        // While a multi-point path is being drawn the node image is kept as is, so the stale
        // buffer is shown until the path ends.
        if (panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS
                && panel.getCurrentPathPoints() != null && !panel.getCurrentPathPoints().isEmpty()
                && nodeCache.image != null) {
            repaintBuffer = false;
        }

        // A size-only change is re-rasterised in the background from the recorded list.
        boolean sizeOnly = repaintBuffer && !record;
        // A size-only step keeps the previous buffer centre, because the recorded list was laid
        // out around it.
        double bufferCx = sizeOnly ? nodeCache.lastViewX : cx;
        double bufferCy = sizeOnly ? nodeCache.lastViewY : cy;
        float sizeUnit = (float)(baseNodeRadius * 2.0 / s);
        // The callback runs when the background step finishes; it only takes the result if the
        // list and image size are unchanged since the step started, otherwise the stale result is
        // discarded.
        if (sizeOnly && this.sizeStepInBackground(nodeCache.sizeStep, nodeCache.drawList,
                sizeUnit, reqW, reqH, this.bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                (list, size, image) -> {
                    if (nodeCache.drawList != list || nodeCache.image == null || nodeCache.image.getWidth() != image.getWidth() || nodeCache.image.getHeight() != image.getHeight()) {
                        return false;
                    }
                    nodeCache.image = swapIn(nodeCache.image, image);
                    nodeCache.lastRadius = baseNodeRadius;
                    return true;
                })) {
            // When the background step is accepted, this frame draws the existing image and no
            // synchronous rebuild follows.
            repaintBuffer = false;
        }
        final boolean willRepaint = repaintBuffer;

        if (willRepaint) {
            // Styler results are cached, so new time-bin data or a forced redraw must clear them
            // before rules are reread.
            if (dataChanged || nodeCache.forceRedraw) {
                networkLayer.getNodeStyler().invalidateCache();
            }

            // We must draw on a temp image to avoid "dirty" states if the loop breaks/aborts
            BufferedImage target = rebuildTarget(nodeCache.image, reqW, reqH);

            Graphics2D g2dCache = target.createGraphics();

            g2dCache.setComposite(AlphaComposite.Clear);
            // Always use the full image dimensions for clearing, rather than any coordinate-based bounds.
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);

            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Calculate the drawing transform based on the requested location (bufferCx, bufferCy).
            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);

            final LayerDrawList[] recorded = { nodeCache.drawList };
            // The rebuild can be cut short through interruption.checkpoint; only when it completes
            // is the new target swapped in and the view state stored, so an aborted rebuild leaves
            // the previous cache consistent.
            boolean completed = rebuild(nodeCache.image, () -> {
                g2dCache.setTransform(bufferTx);
                // On a size-only replay the previous list is rastered again with the new size unit
                // instead of querying nodes.
                if (record) {
                    recorded[0] = new LayerDrawList();
                    // Expand the query by the padding margin, in world units.
                    double worldPadding = padding / s;

                    // The current visible region in the network's native coordinates.
                    Envelope screenEnv = getQueryEnvelopeInNativeCRS();

                    // Without a query envelope the new list stays empty and this layer draws no
                    // nodes.
                    if (screenEnv != null) {
                        Envelope bufferEnv = new Envelope(
                                screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding,
                                screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding
                        );
                        drawNodesToBuffer(g2dCache, getDisplayCoord, s, bufferEnv, selectedNodes, baseNodeRadius, draggedNode, networkLayer, recorded[0]);
                    }
                }
                // Labels queued during recording are flushed after the shapes so they lie on top
                // of the nodes.
                recorded[0].raster(target, bufferTx, sizeUnit,
                        interruption::checkpoint, this::drawShape);
                flushLabels();
            });
            g2dCache.dispose();

            if (completed) {
                nodeCache.image = swapIn(nodeCache.image, target);
                nodeCache.lastViewX = bufferCx; nodeCache.lastViewY = bufferCy; nodeCache.lastViewScale = s;
                nodeCache.lastWidth = w; nodeCache.lastHeight = h; nodeCache.lastSelectionHash = currentSelectionHash;
                nodeCache.lastRadius = baseNodeRadius; nodeCache.lastProcessedTimeBin = currentBin; nodeCache.forceRedraw = false;
                nodeCache.drawList = recorded[0];
            }
        }

        // Maps buffer pixels back to world units: centre on the stored view, undo the scale and
        // density, flip Y, then shift by half the image so the buffer centre lands on that view
        // centre.
        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(nodeCache.lastViewX, nodeCache.lastViewY);
        double pixelToWorldScale = 1.0 / (nodeCache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

        // Offset the image's coordinates to center the padded offscreen buffer over the view
        double imgCenterX = nodeCache.image.getWidth() / 2.0;
        double imgCenterY = nodeCache.image.getHeight() / 2.0;
        imageToWorld.translate(-imgCenterX, -imgCenterY);

        AffineTransform originalTransform = g2d.getTransform();
        g2d.drawImage(nodeCache.image, imageToWorld, null);
        g2d.setTransform(originalTransform);
        // The dragged node is left out of the buffer and drawn live each frame, so moving it does
        // not require a rebuild.
        if (draggedNode != null) {
            MStudioCoord displayCoord = getDisplayCoord.apply(draggedNode.getCoord());

            // nodeStyler is not checked for null here, although styleUsesDynamicData allows for
            // it.
            StyleRule rule = nodeStyler.getRuleForNode(draggedNode, panel);
            Double ruleWidth = rule.getWidth();
            double widthFactor = (ruleWidth != null) ? ruleWidth : 1.0;

            float size = (float) (baseNodeRadius * 2.0 * widthFactor / s);
            g2d.setColor(Color.CYAN);

            // The cyan halo is 1.8 times the node size, drawn under the symbol.
            float highlightSize = size * 1.8f;
            g2d.fill(new Ellipse2D.Double(displayCoord.getX() - highlightSize / 2.0f, displayCoord.getY() - highlightSize / 2.0f, highlightSize, highlightSize));
            g2d.setColor(rule.getColor());

            AffineTransform t = g2d.getTransform();

            g2d.translate(displayCoord.getX(), displayCoord.getY());
            drawShape(g2d, rule, size);

            g2d.setTransform(t);
        }
    }

    /** The node being dragged, or else the node being connected; null without an interaction handler. */
    private Node nodeBeingDraggedSnapshot() {
        PanelInteractionHandler ih = panel.getInteractionHandler();
        if (ih == null) return null;
        Node n = ih.getNodeBeingDragged();
        return (n != null) ? n : ih.getNodeToConnect();
    }

    private void drawNodesToBuffer(Graphics2D g2dBuffer, Function<MStudioCoord, MStudioCoord> getDisplayCoord, double scale, Envelope queryEnvelope,
                                   Set<Node> selectedNodes, double baseNodeRadius, Node draggedNode,
                                   NetworkLayer networkLayer, LayerDrawList out) {
        Quadtree nodeIndex = networkLayer.getNodeSpatialIndex();
        Network network = networkLayer.getNetwork();
        StylerNode nodeStyler = networkLayer.getNodeStyler();
        List<Id<Node>> visibleNodeIds = nodeIndex.query(queryEnvelope);
        for (Id<Node> nodeId : visibleNodeIds) {

            interruption.checkpoint();

            Node node = network.getNodes().get(nodeId);
            // The dragged node is skipped here and drawn on top per frame instead.
            if (node == null || node == draggedNode) continue;
            MStudioCoord displayCoord = getDisplayCoord.apply(node.getCoord());
            StyleRule rule = nodeStyler.getRuleForNode(node, panel);

            if (Boolean.FALSE.equals(rule.getVisible())) continue;

            Double ruleWidth = rule.getWidth();
            float widthFactor = (float) ((ruleWidth != null) ? ruleWidth : 1.0);
            // Selected nodes get a yellow disc 1.5 times their size, recorded before the node so
            // it sits beneath it.
            if (selectedNodes.contains(node)) {
                out.disc(displayCoord.getX(), displayCoord.getY(),
                        Color.YELLOW, widthFactor * 1.5f);
            }
            out.shape(displayCoord.getX(), displayCoord.getY(),
                    rule.getColor(), rule, widthFactor);
            // Labels are shown unless the rule explicitly turns them off, which differs from
            // links, where they must be turned on.
            if (!Boolean.FALSE.equals(rule.getShowLabel())) {
                float size = (float) (baseNodeRadius * 2.0 * widthFactor / scale);
                // Only a label that drawLabel really queued marks the list as unable to replay.
                int queued = this.pendingLabels.size();
                drawLabel(g2dBuffer, rule, node, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), 0.0, size);
                // A queued label is drawn later, so such a list must not replay.
                if (this.pendingLabels.size() > queued) {
                    out.markCannotReplay();
                }
            }
        }
    }

    /**
     * Paints a facilities layer from a padded, cached off-screen buffer, together with the
     * selection highlights and the drag and connector previews.
     */
    private void paintFacilities(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                                FacilitiesManager facilitiesLayer) {
        if (facilitiesLayer == null || !facilitiesLayer.isVisible() || !facilitiesLayer.isFacilitiesLoaded()) {
            return;
        }

        FacilityCache cache = facilityCacheFor(facilitiesLayer.getLayerId());

        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();
        SelectionModel selection = panel.getSelectionModel();
        final int currentSelectionHash = selection.getSelectedFacilities().hashCode();

        // Compute the device pixels per world unit so the buffer is high-resolution regardless of zoom level.
        //    This avoids blurry raster scaling at extreme zooms.
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // Device pixels per world unit, rounded to two decimals so tiny transform jitter does not
        // resize the buffer. Example: a transform scale of 3.0 at view scale 1.5 gives 2.0. Values
        // under 1 or NaN fall back to 1, so the buffer is never coarser than logical pixels.
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) {
            devScale = 1.0;
        }

        // Add an 400px physical-space padding to prevent nodes/links from popping off the edges of the screen when panning
        final int padding = 400;

        // Detect if we need to re-render the heavy off-screen image (if the view has changed significantly or geometry/styling changed)
        final double paddingThreshold = padding - 50; // repaint when within 50px of the buffer edge
        // Pan distance since the last rebuild, in screen pixels (world delta times scale). Past
        // the threshold of 350 the padding margin is nearly used up, so the buffer is re-centred.
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        // A cache that was never drawn has lastViewScale 0; the ratio then defaults to 1 and the
        // zoom-ratio test alone does not trigger a rebuild.
        double scaleRatio = cache.lastViewScale > 0 ? (s / cache.lastViewScale) : 1.0;
        boolean viewChanged = scaleRatio > 2.0 || scaleRatio < 0.5 || scaleDiffers(cache.lastViewScale, s)
                || w != cache.lastWidth || h != cache.lastHeight
                || distMovedX > paddingThreshold || distMovedY > paddingThreshold;

        // Buffer size in device pixels covers the panel plus padding on both sides. Example: an
        // 800px wide panel at devScale 2 gives (800 + 800) * 2 = 3200.
        int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
        int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

        final double baseSize = facilitiesLayer.getSize();

        // a list that cannotReplay() (a label was drawn) has to be recorded again
        boolean contentChanged = viewChanged || cache.forceRedraw || currentSelectionHash != cache.lastSelectionHash
                || cache.image == null || cache.image.getWidth() != reqW || cache.image.getHeight() != reqH
                || (cache.drawList == null || cache.drawList.cannotReplay());

        // a size change alone only re-rasters the cached list at the new size

        boolean repaintBuffer = contentChanged || baseSize != cache.lastSize;
        // A drag forces a re-record even when nothing else changed, because the dragged facility
        // is left out of the recorded list and drawn live on top.
        boolean record = contentChanged || panel.getFacilityBeingDragged() != null;
        // while caches are frozen, keep showing the existing image unchanged
        if (shouldFreezeCaches() && cache.image != null) {
            // Freezing only applies once an image exists; the first frame still has to build one.
            repaintBuffer = false;
        }
        // only the symbol size differs: no re-record, the cached list is re-rastered in the background
        // at the cache's own view centre
        boolean sizeOnly = repaintBuffer && !record;
        // A size-only re-raster reuses the stored view centre, because the recorded list and the
        // stored image both belong to that centre, not to the current pan.
        double bufferCx = sizeOnly ? cache.lastViewX : cx;
        double bufferCy = sizeOnly ? cache.lastViewY : cy;
        // When the background size step takes over, this frame skips the synchronous repaint and
        // keeps showing the old image until the new one is swapped in.
        if (sizeOnly && sizeStepInBackground(cache.sizeStep, cache.drawList, (float) baseSize, reqW, reqH,
                bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                (shapes, unit, image) -> {
                    // The background result is dropped if the draw list was replaced or the buffer
                    // dimensions changed while it ran, since it would then no longer match the
                    // cache.
                    if (cache.drawList != shapes || cache.image == null
                            || cache.image.getWidth() != image.getWidth()
                            || cache.image.getHeight() != image.getHeight()) {
                        return false;
                    }
                    cache.image = swapIn(cache.image, image);
                    cache.lastSize = baseSize;
                    return true;
                })) {
            repaintBuffer = false;
        }

        if (repaintBuffer) {
            // Everything is drawn into a separate target and only swapped in on completion, so an
            // interrupted run never leaves a half-drawn image in the cache.
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
            Graphics2D g2dCache = target.createGraphics();

            // Clear for transparent backgrounds
            g2dCache.setComposite(AlphaComposite.Clear);
            // Clearing with the Clear composite resets a reused target to fully transparent
            // pixels; SrcOver is restored before any drawing.
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);

            // Ensure the buffer is also anti-aliased
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Apply the device scale to the buffer so that it covers reqW x reqH pixels with high-res data
            // and the local coordinate space matches the on-screen viewState translation.
            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);

            // record and replay into 'target'; the cache is only updated if the rebuild completed
            LayerDrawList[] recorded = {cache.drawList};
            // The recorded list is kept in a one-element array so the lambda can replace it; only
            // a completed run copies it into cache.drawList.
            boolean completed = rebuild(cache.image, () -> {
                g2dCache.setTransform(bufferTx);
                if (record) {
                    recorded[0] = new LayerDrawList();

                    // Query envelope in native CRS, widened by the padding
                    double worldPadding = padding / s;
                    // Without a query envelope nothing is recorded, and the new empty list is
                    // rastered as-is.
                    Envelope screenEnv = getQueryEnvelopeInNativeCRS();
                    if (screenEnv != null) {
                        Envelope bufferEnv = new Envelope(
                                screenEnv.getMinX() - worldPadding,
                                screenEnv.getMaxX() + worldPadding,
                                screenEnv.getMinY() - worldPadding,
                                screenEnv.getMaxY() + worldPadding
                        );
                        drawFacilitiesToBuffer(g2dCache, getDisplayCoord, s, bufferEnv, facilitiesLayer, recorded[0]);
                    }
                }

                // replay is straight — the cached list carries its own world coordinates, the buffer transform carries the view
                recorded[0].raster(target, bufferTx, (float) baseSize, interruption::checkpoint, this::drawShape);
                flushLabels(); // commit the pending labels
            });
            g2dCache.dispose();

            if (completed) {
                cache.image = swapIn(cache.image, target);

                // All cache keys are written together and only after success, so the next frame
                // compares against the view the image was really drawn for.
                cache.lastViewX = bufferCx;
                cache.lastViewY = bufferCy;
                cache.lastViewScale = s;
                cache.lastWidth = w;
                cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectionHash;
                cache.forceRedraw = false;
                cache.drawList = recorded[0];
                cache.lastSize = baseSize;
            }
            // an incomplete run leaves cache.image and its draw list as they were, so the next frame tries the re-record again
        }

        // Selection highlights are painted first, then the cached image, then the drag and connector previews.
        Set<Facility> selectedFacilities = selection.getSelectedFacilities();
        if (!selectedFacilities.isEmpty()) {
            g2d.setColor(Color.YELLOW);
            StylerFacility styler = facilitiesLayer.getStyler();
            for (Facility facility : selectedFacilities) {
                // Selected facilities that belong to another layer, or have been replaced in this
                // one, are skipped by identity so each layer only highlights its own.
                if (facilitiesLayer.getFacilities().getFacilities().get(facility.getId()) != facility) {
                    continue;
                }
                MStudioCoord displayCoord = getDisplayCoord.apply(facility.getCoord());
                StyleRule rule = styler.getRuleForFacility(facility, panel);
                Double ruleWidth = rule.getWidth();
                // A rule without a width counts as factor 1. The highlight is drawn before the
                // cached image, so it shows as a ring around the symbol.
                double widthNotNull = ruleWidth != null ? ruleWidth : 1.0d;
                float size = (float) (baseSize * widthNotNull);
                float highlightSize = size * 1.5f;
                g2d.fill(new Ellipse2D.Double(displayCoord.getX() - highlightSize / 2, displayCoord.getY() - highlightSize / 2, highlightSize, highlightSize));
            }
        }

        // The current image was drawn at cache.lastViewX, cache.lastViewY with cache.lastViewScale and devScale.
        // Build a transform that maps the image's local pixels to World (MATSim coordinate) space.
        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        // Compute inverse scale: 1 / (cache.lastViewScale * devScale)
        // Note: use same Y-inverted approach: local_y maps to (cy - local_y/totalScale).
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

        // The image center in local pixel space is (width/2, height/2), which maps to (cx, cy) in world.
        // To translate the image's pixel (0,0) to World coordinate origin:
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        // Save current Graphics transform and draw the cached image
        AffineTransform originalTransform = g2d.getTransform();
        // The image is placed with the stored view, not the current one, so a pan inside the
        // padding margin just moves the old image without a redraw.
        g2d.drawImage(cache.image, imageToWorld, null);
        g2d.setTransform(originalTransform); // Restore

        // Draw the facility currently being dragged, so it gets moved in real-time, properly styled
        Facility draggedFacility = panel.getFacilityBeingDragged();
        // The dragged facility is drawn only by the layer that owns it, so it is not painted more
        // than once when several layers are shown.
        if (draggedFacility != null && panel.getFacilitiesLayerFor(draggedFacility) == facilitiesLayer) {
            g2d.setColor(Color.CYAN); // Big cyan highlight
            StylerFacility styler = facilitiesLayer.getStyler();
            MStudioCoord displayCoord = getDisplayCoord.apply(draggedFacility.getCoord());
            if (displayCoord != null) {
                StyleRule rule = styler.getRuleForFacility(draggedFacility, panel);
                Double ruleWidth = rule.getWidth();
                double widthNotNull = ruleWidth != null ? ruleWidth : 1.0d;
                float size = (float) (baseSize * widthNotNull);
                float highlightSize = size * 1.8f; // Bigger than other state highlights
                g2d.fill(new Ellipse2D.Double(displayCoord.getX() - highlightSize / 2, displayCoord.getY() - highlightSize / 2, highlightSize, highlightSize));

                // Also draw the actual shape of the dragged facility on top using its current style
                g2d.setColor(rule.getColor());
                AffineTransform originalTransformDrag = g2d.getTransform();
                g2d.translate(displayCoord.getX(), displayCoord.getY());
                drawShape(g2d, rule, size);
                g2d.setTransform(originalTransformDrag);
            }
        }

        // Draw visual connector line while dragging a facility's connector
        Facility draggedConnector = panel.getFacilityConnectorBeingDragged();
        if (draggedConnector != null && panel.getFacilitiesLayerFor(draggedConnector) == facilitiesLayer) {
            MStudioCoord displayCoord = getDisplayCoord.apply(draggedConnector.getCoord());
            MStudioCoord targetCoord = null;

            Link snapLink = panel.getCurrentSnapLink();
            if (snapLink != null) {
                // Snap link connector: from midpoint of snap link to dragged facility.
                MStudioCoord from = snapLink.getFromNode().getCoord();
                MStudioCoord to = snapLink.getToNode().getCoord();
                double offX = 0.0, offY = 0.0;
                double linkOffset = connectorOffsetFor(facilitiesLayer);
                // Offsets below 1e-9 are treated as zero. The normal (-dy, dx) divided by length
                // turns the offset to the left of the link direction. A zero-length link gets no
                // offset, which avoids a division by zero.
                if (Math.abs(linkOffset) > 1e-9) {
                    double dx = to.getX() - from.getX(), dy = to.getY() - from.getY();
                    double len = Math.sqrt(dx * dx + dy * dy);
                    if (len > 0) {
                        offX = -dy / len * linkOffset; offY = dx / len * linkOffset;
                    }
                }
                targetCoord = getDisplayCoord.apply(new MStudioCoord((from.getX() + to.getX()) / 2.0 + offX, (from.getY() + to.getY()) / 2.0 + offY));
            } else if (panel.getMouseWorldCoords() != null) {
                // EMPTY connector: from mouse cursor to dragged facility.
                Point2D mousePos = panel.getMouseWorldCoords();
                // With an OSM background that needs transforming, the mouse position is in OSM
                // coordinates and is converted to MATSim coordinates before use.
                targetCoord = panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded() ?
                        panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(mousePos.getX(), mousePos.getY())) :
                        new MStudioCoord(mousePos.getX(), mousePos.getY());
            }

            if (targetCoord != null && displayCoord != null) {
                g2d.setColor(Color.CYAN);
                // Stroke width and dash length are divided by scale so they stay at a fixed 2px
                // and 5px on screen at any zoom.
                g2d.setStroke(new BasicStroke((float) (2.0 / s), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{(float) (5.0 / s)}, 0.0f));
                g2d.draw(new Line2D.Double(displayCoord.getX(), displayCoord.getY(), targetCoord.getX(), targetCoord.getY()));
                // Draw a midpoint marker square
                double squareSize = 6.0 / s;
                g2d.setColor(Color.CYAN);
                g2d.fill(new Rectangle2D.Double(targetCoord.getX() - squareSize / 2.0, targetCoord.getY() - squareSize / 2.0, squareSize, squareSize));
            }
        }
    }

    /** world-unit connector offset of a facilities layer, as the panel gives it; 0 without a layer. */
    double connectorOffsetFor(FacilitiesManager facilitiesLayer) {
        // Without a layer there is no offset, so callers get a midpoint-centred connector.
        return facilitiesLayer == null ? 0.0 : panel.linkOffsetFor(facilitiesLayer);
    }

    // Helper method to perform actual drawing into the offscreen buffer
    private void drawFacilitiesToBuffer(Graphics2D g2dBuffer, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                                        double scale, Envelope queryEnvelope, FacilitiesManager facilitiesLayer, LayerDrawList out) {
        StylerFacility styler = facilitiesLayer.getStyler();
        double baseSize = facilitiesLayer.getSize();
        Quadtree facilityIndex = facilitiesLayer.getSpatialIndex();
        // the network this layer is bound to; connectors point at the midpoints of its links
        Network facilityNetwork = panel.boundNetworkOf(facilitiesLayer);

        List<Id<Facility>> visibleFacilityIds = facilityIndex.query(queryEnvelope);

        // Draw each visible facility in the provided buffer Graphics
        Facility draggedFacility = panel.getFacilityBeingDragged();
        for (Id<Facility> id : visibleFacilityIds) {
            // Checking for interruption at each facility lets a long rasterization stop early; the
            // caller then keeps its previous cache.
            interruption.checkpoint();
            Facility facility = facilitiesLayer.getFacilities().getFacilities().get(id);
            // The dragged facility is left out of the buffer, so its old position does not stay
            // visible while it is being drawn live.
            if (facility == null || facility == draggedFacility) { // Skip if null or if currently being dragged
                continue;
            }

            MStudioCoord displayCoord = getDisplayCoord.apply(facility.getCoord());
            StyleRule rule = styler.getRuleForFacility(facility, panel);

            // Only an explicit FALSE hides a facility; a null visibility still draws it.
            if (Boolean.FALSE.equals(rule.getVisible())) {
                continue;
            }

            Double ruleWidth = rule.getWidth();
            float widthFactor = (float) (ruleWidth != null ? ruleWidth : 1.0d);

            out.shape(displayCoord.getX(), displayCoord.getY(), rule.getColor(), rule, widthFactor);

            if (facilitiesLayer.isDrawConnectors()) {
                Id<Link> linkId = facility.getLinkId();
                // When the facility has no link id, a "linkId" attribute is used instead,
                // converted with toString.
                if (linkId == null && facility.hasAttributes() && facility.getAttributes().getAttribute("linkId") != null) {
                    linkId = Id.createIdForLink(facility.getAttributes().getAttribute("linkId").toString());
                }
                if (linkId != null && facilityNetwork != null) {
                    Link link = facilityNetwork.getLinks().get(linkId);
                    if (link != null) {
                        MStudioCoord from = link.getFromNode().getCoord();
                        MStudioCoord to = link.getToNode().getCoord();
                        double offX = 0.0;
                        double offY = 0.0;
                        double linkOffset = connectorOffsetFor(facilitiesLayer);
                        if (Math.abs(linkOffset) > 1e-9) {
                            double dx = to.getX() - from.getX();
                            double dy = to.getY() - from.getY();
                            double len = Math.sqrt(dx * dx + dy * dy);
                            if (len > 0) {
                                // Perpendicular normal vector (-dy, dx) to apply constant display-distance offset
                                offX = -dy / len * linkOffset;
                                offY = dx / len * linkOffset;
                            }
                        }
                        // Offset link midpoint in native coordinates
                        MStudioCoord linkCenterNative = new MStudioCoord((from.getX() + to.getX()) / 2.0 + offX, (from.getY() + to.getY()) / 2.0 + offY);
                        MStudioCoord linkCenter = getDisplayCoord.apply(linkCenterNative);

                        if (linkCenter != null) {
                            // Connector width, dash and marker size are converted to world units
                            // at record time with this scale, so a list recorded at one zoom is
                            // not rescaled when replayed.
                            out.fixedLine(displayCoord.getX(), displayCoord.getY(), linkCenter.getX(), linkCenter.getY(),
                                    Color.GRAY, (float) (2.0D / scale), (float) (5.0D / scale));
                            out.fixedSquare(linkCenter.getX(), linkCenter.getY(), Color.GRAY, (float) (6.0D / scale));
                        }
                    }
                }
            }

            if (Boolean.TRUE.equals(rule.getShowLabel())) {
                // labels are drawn directly, not recorded, so the list cannot be replayed
                out.markCannotReplay();
                float size = (float) (baseSize * widthFactor);
                drawLabel(g2dBuffer, rule, facility, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), 0, size);
            }
        }
    }

    private void paintTemporaryPath(Graphics2D g2d) {
        // Draw a temporary path if a link drawing is in progress
        if (panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS && !panel.getCurrentPathPoints().isEmpty()) {
            List<Point2D> pathPoints = panel.getCurrentPathPoints();
            // At least two points are needed to draw a segment.
            if (pathPoints.size() < 2) {
                return;
            }

            g2d.setColor(Color.ORANGE); // A distinct color for temporary links
            // Stroke width is divided by the view scale so the line keeps the same screen
            // thickness at any zoom.
            g2d.setStroke(new BasicStroke((float) (panel.getLinkStrokeWidth() / panel.getViewState().getScale()), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            // Draw lines between all added points
            GeneralPath path = new GeneralPath();
            Point2D firstPoint = pathPoints.get(0);
            path.moveTo(firstPoint.getX(), firstPoint.getY());
            for (int i = 1; i < pathPoints.size(); i++) {
                Point2D p = pathPoints.get(i);
                path.lineTo(p.getX(), p.getY());
            }
            g2d.draw(path);
        }
    }

    // Draw DRT stops
    private void paintDrtStops(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, DrtStopsManager drtStopsManager) {
        if (drtStopsManager == null || !drtStopsManager.isVisible()) {
            return;
        }
        if (!drtStopsManager.hasStops()) {
            return;
        }

        // Use per-manager spatial index
        Quadtree drtStopIndex = drtStopsManager.getSpatialIndex();
        Envelope queryEnvelope = getQueryEnvelopeInNativeCRS();
        if (drtStopIndex == null || queryEnvelope == null) {
            return;
        }
        List<Id<PtStopFacility>> visibleStopIds = drtStopIndex.query(queryEnvelope);

        // Styler is per-manager
        StylerStop drtStopStyler = drtStopsManager.getStyler();

        // A pending redraw invalidates the style caches of every DRT stop layer, not only this
        // one, and then clears the flag so it runs only once.
        if (forceDrtStopRedraw) {
            // Invalidate all DRT stop stylers
            for (DrtStopsManager layer : panel.getDrtStopsLayers()) {
                if (layer.getStyler() != null) {
                    layer.getStyler().invalidateCache();
                }
            }
            forceDrtStopRedraw = false;
        }

        SelectionModel selectionModel = panel.getSelectionModel();

        // Base size is per-manager
        double baseStopSize = drtStopsManager.getSize();

        // Get selected stops set once
        Set<PtStopFacility> selectedStops = selectionModel.getSelectedDrtStops();

        // Draw each visible stop individually
        for (Id<PtStopFacility> stopId : visibleStopIds) {
            // Ids in the spatial index that no longer resolve in the schedule are skipped.
            PtStopFacility stop = drtStopsManager.getDrtSchedule().getFacilities().get(stopId);
            if (stop == null) {
                continue;
            }

            boolean isSelected = selectedStops.contains(stop);

            // Coordinate transformation inside the loop
            MStudioCoord displayCoord = getDisplayCoord.apply(stop.getCoord());

            StyleRule rule = drtStopStyler.getRuleForStop(stop, panel);
            if (Boolean.FALSE.equals(rule.getVisible())) {
                continue;
            }

            Double ruleWidth = rule.getWidth();
            double widthNotNull = ruleWidth != null ? ruleWidth : 1.0d;
            float size = (float) (baseStopSize * widthNotNull);

            // Draw highlight if selected
            if (isSelected) {
                // The highlight is filled before the stop symbol so it shows as a ring behind it.
                g2d.setColor(Color.YELLOW);
                float highlightSize = size * 1.5f;
                g2d.fill(new Ellipse2D.Double(
                        displayCoord.getX() - highlightSize / 2,
                        displayCoord.getY() - highlightSize / 2,
                        highlightSize, highlightSize));
            }

            g2d.setColor(rule.getColor());

            // Using the same drawing helpers as Facilities/Networks
            AffineTransform originalTransform = g2d.getTransform();
            g2d.translate(displayCoord.getX(), displayCoord.getY());

            drawShape(g2d, rule, size);
            // The transform is restored after each stop, so translations do not add up across the
            // loop.
            g2d.setTransform(originalTransform);

            drawLabel(g2d, rule, stop, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), 0, size);
        }
        // Labels collected in the loop are committed once, after all stop symbols are drawn.
        flushLabels();
    }

    private void paintStops(
            Graphics2D g2d,
            Function<MStudioCoord, MStudioCoord> getDisplayCoord,
            TransitManager transitManager) {
if (transitManager == null || !transitManager.getDrawStops() || !transitManager.isTransitScheduleLoaded()) {
    return;
}

// Get or create the cache for this specific layer ID
final StopCache cache = stopCacheFor(transitManager.getLayerId());

// --- Context Retrieval ---
ViewState viewState = panel.getViewState();
double cx = viewState.getTranslateX();
double cy = viewState.getTranslateY();
double s = viewState.getScale();

int w = panel.getWidth();
int h = panel.getHeight();

SelectionModel selection = panel.getSelectionModel();
Set<PtStopFacility> selectedStops = selection.getSelectedStopFacilities();
List<TransitManager.TransitStopEntry> currentRouteStops = panel.getCurrentRouteStopEntries();

// The sum of the selection and route hash codes stands in for the selection state. Different
// selections can collide and skip a repaint, and an equal hash is treated as unchanged.
int currentSelectionHash = selectedStops.hashCode() + (currentRouteStops != null ? currentRouteStops.hashCode() : 0);
double baseStopSize = transitManager.getStopSize();

// --- Dynamic Data and Time Change Check ---
NetworkLayer stopNetworkLayer = panel.networkLayerFor(transitManager);
EventsProcessing stopRun = (stopNetworkLayer == null) ? null : panel.runFor(stopNetworkLayer);

boolean styleUsesDynamicData = stopRun != null &&
        transitManager.getStopStyler() != null
        && transitManager.getStopStyler()
                .referencesDynamicAttributes(stopRun.getKnownDynamicStopAttributesFromEvents());
double binSize = determineLinkBinSize(stopNetworkLayer);
long currentBin = getCurrentTimeBin(panel.getCurrentTime(), binSize);
// Time only invalidates the cache when the stop style reads dynamic attributes, and then only once
// the current time crosses into a new bin, not on every frame.
boolean dataChanged = styleUsesDynamicData && currentBin != cache.lastProcessedTimeBin;

// --- Resolution-Aware Scaling Logic ---
// Calculate the current Device Pixel Ratio (Standard: 1.0, Retina: 2.0)
double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
// Device pixel ratio is the graphics transform's scale divided by the view scale, rounded to two
// decimals so float noise doesn't resize the buffer each frame. Example: transform scale 3.0 at
// view scale 1.5 gives 2.0. Values below 1 and NaN (a zero view scale) fall back to 1.0.
double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
if (devScale < 1.0 || Double.isNaN(devScale))
    devScale = 1.0;

// --- Buffer Sizing Logic ---
final int padding = 400;
// The buffer extends 400 pixels past each screen edge, so panning redraws only after moving more
// than 350 screen pixels; the 50-pixel margin keeps stops near the edge drawn before the buffer
// runs out.
final double paddingThreshold = (double) (padding - 50);

// The distance panned is measured in screen pixels: the world-space difference in view centre
// times the current scale.
double distMovedX = Math.abs((cx - cache.lastViewX) * s);
double distMovedY = Math.abs((cy - cache.lastViewY) * s);
// With no cached scale yet (0.0 at start), the ratio is treated as unchanged; the null image check
// still forces the first draw.
double scaleRatio = cache.lastViewScale > 0 ? (s / cache.lastViewScale) : 1.0;

boolean viewChanged = scaleRatio > 2.0 || scaleRatio < 0.5 ||
        scaleDiffers(cache.lastViewScale, s) ||
        w != cache.lastWidth || h != cache.lastHeight ||
        distMovedX > paddingThreshold || distMovedY > paddingThreshold;

// Calculate required buffer size in device pixels
int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

boolean repaintBuffer = viewChanged || cache.forceRedraw || dataChanged ||
        currentSelectionHash != cache.lastSelectionHash ||
        baseStopSize != cache.lastRadius || cache.image == null ||
        cache.image.getWidth() != reqW || cache.image.getHeight() != reqH;

// Display Lock: Freeze existing cache if enabled
if (shouldFreezeCaches() && cache.image != null) {
    // While caches are frozen, the existing image is reused even if the view, selection or data
    // changed; the first draw still happens because the image is null.
    repaintBuffer = false;
}

// --- Redraw Buffer Image ---
if (repaintBuffer) {
    // Dynamic data changes or a forced redraw clear the styler's own cache before drawing, so
    // rules are recomputed from the new time bin.
    if ((dataChanged || cache.forceRedraw) && transitManager.getStopStyler() != null) {
        transitManager.getStopStyler().invalidateCache();
    }

    BufferedImage target = rebuildTarget(cache.image, reqW, reqH);

    Graphics2D g2dCache = target.createGraphics();
    // The target may be a reused image, so it is cleared to full transparency first; SrcOver is
    // restored afterwards so stops blend normally.
    g2dCache.setComposite(AlphaComposite.Clear);
    g2dCache.fillRect(0, 0, reqW, reqH);
    g2dCache.setComposite(AlphaComposite.SrcOver);

    g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

    // The order matters: device scale first, then the origin moves to the buffer centre in logical
    // pixels, then the world transform. The y scale is negated so world north points up on screen.
    AffineTransform bufferTx = new AffineTransform();

    // 1. Scale to Hi-DPI
    bufferTx.scale(devScale, devScale);
    // 2. Move origin to Buffer Center
    bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
    // 3. Apply World-to-Screen transformations
    bufferTx.scale(s, -s);
    bufferTx.translate(-cx, -cy);

    // The drawing can be interrupted. The cache fields are only updated when it completed, so a
    // partial image is never recorded as matching the current view.
    boolean completed = rebuild(cache.image, () -> {
        g2dCache.setTransform(bufferTx);

        // The 400-pixel padding is converted into world units at the current scale and added to
        // the visible envelope, so stops in the padded border get drawn too.
        double worldPadding = (double) padding / s;
        Envelope screenEnv = getQueryEnvelopeInNativeCRS();
        if (screenEnv != null) {
            Envelope bufferEnv = new Envelope(
                    screenEnv.getMinX() - worldPadding,
                    screenEnv.getMaxX() + worldPadding,
                    screenEnv.getMinY() - worldPadding,
                    screenEnv.getMaxY() + worldPadding);

            drawStopsToBuffer(g2dCache, getDisplayCoord, s, bufferEnv,
                    selectedStops, currentRouteStops, baseStopSize, transitManager);
        }
    });
    g2dCache.dispose();
    if (completed) {
        cache.image = swapIn(cache.image, target);
        cache.lastViewX = cx;
        cache.lastViewY = cy;
        cache.lastViewScale = s;
        cache.lastWidth = w;
        cache.lastHeight = h;
        cache.lastSelectionHash = currentSelectionHash;
        cache.lastRadius = baseStopSize;
        cache.lastProcessedTimeBin = currentBin;
        cache.forceRedraw = false;
    }
}

// --- Final Drawing ---
AffineTransform imageToWorld = new AffineTransform();
// The image is mapped back to the world using the view recorded when it was drawn, not the current
// view, so a buffer that was skipped or frozen still lands at its original position.
imageToWorld.translate(cache.lastViewX, cache.lastViewY);

// Divide by (viewScale * devScale) to account for high-resolution buffer density
double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

// Center the image on the stored View X/Y
imageToWorld.translate(-(cache.image.getWidth() / 2.0), -(cache.image.getHeight() / 2.0));

// The graphics transform is restored after drawing the image, so later layers see an unchanged
// state.
AffineTransform originalTransform = g2d.getTransform();
g2d.drawImage(cache.image, imageToWorld, null);
g2d.setTransform(originalTransform);
    }

    /**
     * Draws every indexed stop inside queryEnvelope into the buffer. A quadtree query can return
     * candidates beyond the envelope, which only draws a few extra stops.
     */
    private void drawStopsToBuffer(
            Graphics2D g2dBuffer,
            Function<MStudioCoord, MStudioCoord> getDisplayCoord,
            double scale,
            Envelope queryEnvelope,
            Set<PtStopFacility> selectedStops,
            List<TransitManager.TransitStopEntry> currentRouteStops,
            double baseStopSize,
            TransitManager transitManager) {
        Quadtree stopIndex = transitManager.getStopSpatialIndex();
        StylerStop stopStyler = transitManager.getStopStyler();
        List<Id<PtStopFacility>> visibleStopIds = stopIndex.query(queryEnvelope);

        Set<Id<PtStopFacility>> currentRouteStopIds = new HashSet<>();
        // Route stops are only highlighted on the layer being edited; other layers skip the route
        // highlight.
        if (currentRouteStops != null && transitManager == panel.getEditTransitLayer()) {
            for (TransitManager.TransitStopEntry tse : currentRouteStops) {
                currentRouteStopIds.add(tse.getStopFacilityId());
            }
        }

        // Re-use one ellipse for all highlights
        java.awt.geom.Ellipse2D.Double sharedHighlight = new java.awt.geom.Ellipse2D.Double();

        for (Id<PtStopFacility> stopId : visibleStopIds) {
            // Checked once per stop so a long redraw can be abandoned in the middle.
            interruption.checkpoint();
            PtStopFacility stop = transitManager.getTransitSchedule().getFacilities().get(stopId);
            // Ids left in the spatial index without a facility in the schedule are skipped.
            if (stop == null)
                continue;

            boolean isPartOfCurrentRoute = currentRouteStopIds.contains(stop.getId());
            boolean isSelected = selectedStops.contains(stop);

            MStudioCoord displayCoord = getDisplayCoord.apply(stop.getCoord());
            StyleRule rule = stopStyler.getRuleForStop(stop, panel);

            // Only an explicit FALSE hides the stop; a null visibility counts as visible.
            if (Boolean.FALSE.equals(rule.getVisible())) {
                continue;
            }

            Double ruleWidth = rule.getWidth();
            // A null rule width means a factor of 1, so the stop gets the layer's base size.
            double widthNotNull = ruleWidth != null ? ruleWidth : 1.0;
            float size = (float) (baseStopSize * widthNotNull);

            // The highlight is drawn before the stop so it shows as a 1.5-times-size ring behind
            // it. Yellow for a selected stop wins over cyan for a route stop.
            if (isSelected || isPartOfCurrentRoute) {
                g2dBuffer.setColor(isSelected ? Color.YELLOW : Color.CYAN.darker());
                float highlightSize = size * 1.5F;
                sharedHighlight.setFrame(
                        displayCoord.getX() - highlightSize / 2,
                        displayCoord.getY() - highlightSize / 2,
                        highlightSize, highlightSize);
                g2dBuffer.fill(sharedHighlight);
            }

            g2dBuffer.setColor(rule.getColor());

            // Shapes are drawn around the origin, so the translation is undone right after. A
            // failing drawShape would leave the buffer transform shifted.
            g2dBuffer.translate(displayCoord.getX(), displayCoord.getY());
            drawShape(g2dBuffer, rule, size);
            g2dBuffer.translate(-displayCoord.getX(), -displayCoord.getY()); // Reset manually

            if (Boolean.TRUE.equals(rule.getShowLabel())) {
                drawLabel(g2dBuffer, rule, stop, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), 0, size);
            }
        }
        // Labels are queued during the loop and drawn together at the end, so they sit above all
        // stop shapes.
        flushLabels();
    }

    private void paintVehicles(
            Graphics2D g2d,
            Function<MStudioCoord, MStudioCoord> getDisplayCoord,
            EventsProcessing eventsManager) {
        // Nothing is drawn while animation data is loading or before vehicle movements are
        // analysed.
        if (eventsManager == null || !eventsManager.getDrawVehicles() || panel.isAnimationDataLoading()
                || !eventsManager.isVehicleMovementsAnalyzed()) {
            return;
        }

        StylerVehicle vehicleStyler = eventsManager.getVehicleStyler();
        SelectionModel selectionModel = panel.getSelectionModel();
        TransitManager transitManager = panel.transitLayerFor(eventsManager);
        Network network = panel.networkFor(eventsManager);
        if (network == null)
            return;

        // Set this events layer as the context for the duration of this pass.
        panel.setEventsLayerInContext(eventsManager);

        try {
            // 1. Viewport Culling using Quadtree
            Envelope queryEnvelope = getQueryEnvelopeInNativeCRS();
            if (queryEnvelope == null)
                return;

            // Query the Quadtree to get only links inside the camera view
            List<Id<Link>> visibleLinkIds = panel.linkSpatialIndexFor(eventsManager).query(queryEnvelope);

            Set<Id<Link>> visibleLinkIdsSet;
            // The query result is reused when it already is a Set; otherwise it is copied into a
            // HashSet for fast lookups.
            if (visibleLinkIds instanceof Set) {
                visibleLinkIdsSet = (Set<Id<Link>>) (Set<?>) visibleLinkIds;
            } else {
                visibleLinkIdsSet = new HashSet<>(visibleLinkIds);
            }

            List<VehicleMovementHandler.RenderableVehicle> vehiclesToDraw =
                    eventsManager.getVisibleVehiclePositionsAtTime(
                            panel.getCurrentTime(), network, visibleLinkIdsSet);
            if (vehiclesToDraw == null || vehiclesToDraw.isEmpty()) {
                return;
            }

            double linkOffset = panel.linkOffsetFor(eventsManager);
            VehicleTraceManager traceMgr = eventsManager.getVehicleTraceManager();
            // Traces are recorded and drawn before the vehicles, so vehicles paint on top of them.
            if (traceMgr.isEnabled()) {
                traceMgr.recordPositions(panel.getCurrentTime(), vehiclesToDraw, network, linkOffset);
                traceMgr.drawTraces(g2d, panel, getDisplayCoord);
            }

            final String layerId = eventsManager.getLayerId();
            double baseVehicleSize = eventsManager.getVehicleSize();

            for (VehicleMovementHandler.RenderableVehicle rv : vehiclesToDraw) {
                // --- Apply Visual Offset for vehicles on the same link ---
                double vehX = rv.x();
                double vehY = rv.y();
                // Vehicles are shifted sideways from their link by linkOffset so that opposite
                // directions on parallel links don't overlap. Offsets below 1e-9 and links of zero
                // length are left unshifted.
                if (Math.abs(linkOffset) > 1e-9 && network != null) {
                    Link link = network.getLinks().get(rv.linkId());
                    if (link != null) {
                        MStudioCoord from = link.getFromNode().getCoord();
                        MStudioCoord to = link.getToNode().getCoord();
                        double dx = to.getX() - from.getX();
                        double dy = to.getY() - from.getY();
                        double len = Math.sqrt(dx * dx + dy * dy);
                        if (len > 0) {
                            // Perpendicular offset vector
                            double offX = -dy / len * linkOffset;
                            double offY = dx / len * linkOffset;
                            vehX += offX;
                            vehY += offY;
                        }
                    }
                }

                MStudioCoord displayCoord = getDisplayCoord.apply(new MStudioCoord(vehX, vehY));
                StyleRule rule = vehicleStyler.getRuleForVehicleId(
                        rv.id(), transitManager != null ? transitManager.getVehicles() : null, panel);

                if (Boolean.FALSE.equals(rule.getVisible()))
                    continue;

                Double ruleWidth = rule.getWidth();
                double widthNotNull = ruleWidth != null ? ruleWidth : 1.0;
                float size = (float) (baseVehicleSize * widthNotNull);

                // 2. Highlight selected vehicles
                if (selectionModel.isVehicleFromEventsSelected(layerId, rv.id())) {
                    g2d.setColor(Color.YELLOW);
                    double highlightSize = size * 1.5;
                    g2d.fill(new Ellipse2D.Double(
                            displayCoord.getX() - highlightSize / 2.0,
                            displayCoord.getY() - highlightSize / 2.0,
                            highlightSize,
                            highlightSize));
                }

                // 3. Draw the vehicle shape
                g2d.setColor(rule.getColor());
                // The transform is saved before translating and rotating, and restored after
                // drawing, so each vehicle starts from the same state.
                AffineTransform originalTransform = g2d.getTransform();
                g2d.translate(displayCoord.getX(), displayCoord.getY());
                // The heading rotation is applied first; the shape corrections below add their
                // turn on top of it.
                g2d.rotate(rv.angle()); // Apply the vehicle's heading angle
                // rotate 270 degrees for symmetric triangle
                if (rule.getShape() == StyleRule.ShapeType.SYMMETRIC_TRIANGLE) {
                    g2d.rotate(3 * Math.PI / 2); // 270 degrees in radians
                }
                // rotate 270 degrees for house
                if (rule.getShape() == StyleRule.ShapeType.HOUSE) {
                    g2d.rotate(3 * Math.PI / 2); // 270 degrees in radians
                }
                // rotate 90 degrees for walk icon
                if (rule.getShape() == StyleRule.ShapeType.WALK) {
                    g2d.rotate(Math.toRadians(90)); // 90 degrees in radians
                }
                drawShape(g2d, rule, size);
                g2d.setTransform(originalTransform);

                // 4. Draw label
                drawLabel(g2d, rule, rv, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), rv.angle(), size);
            }
            flushLabels();
        } finally {
            panel.setEventsLayerInContext(null);
        }
    }

    // Draws the rule's shape centred at the current origin
    public void drawShape(Graphics2D g2d, StyleRule rule, float size) {
        StyleRule.ShapeType shape = rule.getShape();
        if (shape == null)
            shape = StyleRule.ShapeType.CIRCLE;
        switch (shape) {
            case SQUARE:
                g2d.fill(new Rectangle2D.Double(-size / 2, -size / 2, size, size));
                break;
            case PLUS:
                // The bars are a third of the size thick. Example: size 9 gives a 9-by-3 bar.
                float thickness = size / 3f;
                g2d.fill(new Rectangle2D.Double(-size / 2, -thickness / 2, size, thickness));
                g2d.fill(new Rectangle2D.Double(-thickness / 2, -size / 2, thickness, size));
                break;
            case MINUS:
                float thicknessMinus = size / 3f;
                g2d.fill(new Rectangle2D.Double(-size / 2, -thicknessMinus / 2f, size, thicknessMinus));
                break;

            case LONG_VEHICLE_ICON_1_2: {
                // Scale the "long" raw shape by 2 in the X-axis
                AffineTransform scaleTransformLong1to2 = AffineTransform.getScaleInstance(2 * size, size);
                g2d.fill(VEHICLE_ICON_SHAPE.createTransformedShape(scaleTransformLong1to2));
                break;
            }
            case LONG_VEHICLE_ICON_1_3: {
                // Scale the "long" raw shape by 3 in the X-axis (for even longer vehicles)
                AffineTransform scaleTransformLong1to3 = AffineTransform.getScaleInstance(3 * size, size);
                g2d.fill(VEHICLE_ICON_SHAPE.createTransformedShape(scaleTransformLong1to3));
                break;
            }
            case LONG_VEHICLE_ICON_1_4: {
                // Scale the "long" raw shape by 4 in the X-axis (for even longer vehicles)
                AffineTransform scaleTransformLong1to4 = AffineTransform.getScaleInstance(4 * size, size);
                g2d.fill(VEHICLE_ICON_SHAPE.createTransformedShape(scaleTransformLong1to4));
                break;
            }


            case STAR: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(STAR_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }            
            case HOUSE: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(HOUSE_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case BICYCLE: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(BICYCLE_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }

            case CAR: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(CAR_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case WALK: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(WALK_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case OFFICE: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(OFFICE_BUILDING_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case FACTORY: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(FACTORY_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case SYMMETRIC_TRIANGLE: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(SYMMETRIC_TRIANGLE_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case TRIANGLE:
                // Triangle pointing East; the caller's rotation orients it.
                GeneralPath triangle = new GeneralPath();
                // Tip at +size, base at -size/2, so the shape is 1.5 times size long and size
                // wide.
                triangle.moveTo(size * 1.0, 0);
                triangle.lineTo(-size * 0.5, size * 0.5);
                triangle.lineTo(-size * 0.5, -size * 0.5);
                triangle.closePath();
                g2d.fill(triangle);
                break;
            case LONG_TRIANGLE:
                GeneralPath triangleLong = new GeneralPath();
                triangleLong.moveTo(size * 1.5, 0);
                triangleLong.lineTo(-size * 0.5, size * 0.4);
                triangleLong.lineTo(-size * 0.5, -size * 0.4);
                triangleLong.closePath();
                g2d.fill(triangleLong);
                break;
            case VEHICLE_ICON: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(VEHICLE_ICON_SHAPE.createTransformedShape(scaleTransform));                
                break;
            }

            case CIRCLE:
            default:
                g2d.fill(new Ellipse2D.Double(-size / 2, -size / 2, size, size));
                break;
        }
    }

	private void paintActivities(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, EventsProcessing eventsManager) {
		if (eventsManager == null || !eventsManager.getDrawActivities() || panel.isAnimationDataLoading() || !eventsManager.isActivityEventsAnalyzed()) {
			return;
		}
		ActivityCache cache = activityCacheFor(eventsManager.getLayerId());
		Set<PersonActivityInfo> cachedVisibleActivities = cache.visible;

		ViewState viewState = panel.getViewState();
		double currentScale = viewState.getScale();
		double currentTime = panel.getCurrentTime();
		double tx = viewState.getTranslateX();
		double ty = viewState.getTranslateY();
		int w = panel.getWidth();
		int h = panel.getHeight();

		// 1. CACHE VALIDATION
		boolean viewChanged = Math.abs(tx - cache.lastViewX) > 1e-9 ||
				Math.abs(ty - cache.lastViewY) > 1e-9 ||
				Math.abs(currentScale - cache.lastViewScale) > 1e-9 ||
				w != cache.lastWidth || h != cache.lastHeight;

		double currentActivitySize = eventsManager.getActivitySize();
		boolean styleChanged = Math.abs(currentActivitySize - cache.lastSize) > 1e-9 || cache.image == null;
		// Moving back in time cannot be undone from a forward delta, so any earlier time forces a
		// full rebuild.
		boolean timeReset = currentTime < cache.lastPaintedTime;

		// While frozen, the existing cache image is kept as it is.
		boolean freezeActivityCache = shouldFreezeCaches() && cache.image != null;

		// A new or resized image starts empty, so the full redraw is forced to fill it.
		if (!freezeActivityCache && (cache.image == null || cache.image.getWidth() != w || cache.image.getHeight() != h)) {
			cache.image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
			viewChanged = true; // Force Full Redraw
		}

		// 2. DETERMINE GRANULARITY
		// FastMode is active ONLY when we are truly zoomed out (Scale < 0.8)
		boolean fastMode = currentScale < 0.8;
		StylerActivityEvent activityStyler = eventsManager.getActivityStyler();

		// 3. PROCESS DELTA
		ActivityDelta delta = eventsManager.getActivityAnalysisHandler().getTimelineDelta(currentTime, false);

		// 4. UPDATE CACHED VISIBLE SET & DECIDE RENDER MODE
		// A full redraw is only needed when the view, the activity size or the time direction
		// changed; otherwise the visible set is updated from the timeline delta.

		Envelope env = getQueryEnvelopeInNativeCRS();
		boolean fullRedrawNeeded = false;

		// Skipped while frozen: the cache keeps its stale bitmap and its stale visible set.
		if (freezeActivityCache) {
			// Stale point cloud on purpose.
		} else if (viewChanged || styleChanged || timeReset) {
			cachedVisibleActivities.clear();
			cachedVisibleActivities.addAll(eventsManager.getActivityAnalysisHandler().getVisibleActivities(env));
			fullRedrawNeeded = true;
		} else {
			// Time changes are incremental: only add/remove the activities
			// that started / ended since the last update.
			for (PersonActivityInfo act : delta.ended()) {
				cachedVisibleActivities.remove(act);
			}
			// Started activities are only added when a query envelope exists; without one the set
			// can only shrink until the next full rebuild.
			if (env != null) {
				for (PersonActivityInfo act : delta.started()) {
					MStudioCoord c = act.coord();
					if (env.contains(c.getX(), c.getY())) {
						cachedVisibleActivities.add(act);
					}
				}
			}
		}

		boolean completed = true;
		// 5. REBUILD THE CACHED ACTIVITY BITMAP (only while not frozen)
		if (!freezeActivityCache) if (fastMode && fullRedrawNeeded) {
			// FAST MODE FULL REDRAW:
			// The visible activities are drawn as pixel squares into a separate target image,
			// which replaces the cache image once the rebuild has completed.

			// Render into a separate copy (live image must remain untouched).
			BufferedImage target = rebuildTarget(cache.image, w, h);
			int[] targetPixels = ((DataBufferInt) target.getRaster().getDataBuffer()).getData();
			// The rebuild loop calls the interruption checkpoint per activity; when it reports the
			// rebuild as not completed, the live cache image is left as it was and the next frame
			// repeats the full redraw.
			completed = rebuild(cache.image, () -> {
				Arrays.fill(targetPixels, 0);
				for (PersonActivityInfo act : cachedVisibleActivities) {
					interruption.checkpoint();
					renderActivityPixel(act, targetPixels, w, h, getDisplayCoord, activityStyler, currentActivitySize);
				}
			});
			// Only a finished target replaces the cache image, so an interrupted rebuild never
			// shows a half-filled bitmap.
			if (completed) cache.image = swapIn(cache.image, target);
		} else if (fastMode) {
			// FAST MODE INCREMENTAL:
			// Just add the new pixels without clearing the image, as long as no activity ended.

			int[] pixels = ((DataBufferInt) cache.image.getRaster().getDataBuffer()).getData();

			// While activities have just ended, only adding the new ones would leave their
			// pixels behind, so in that frame the whole set is painted again.
			int imgWidth = cache.image.getWidth();
			int imgHeight = cache.image.getHeight();
			if (delta.ended().isEmpty()) {
				for (PersonActivityInfo act : delta.started()) {
					// Only activities that passed the envelope check are drawn, so started
					// activities outside the view stay off the bitmap.
					if (cachedVisibleActivities.contains(act)) {
						renderActivityPixel(act, pixels, imgWidth, imgHeight, getDisplayCoord, activityStyler, currentActivitySize);
					}
				}
			}
			// When any activity ended, the started ones are not drawn on their own; the whole
			// visible set, which already contains them, is repainted instead.
			if (!delta.ended().isEmpty()) {
				// Just clear the image and redraw all visible activities.
				Arrays.fill(pixels, 0);
				for (PersonActivityInfo act : cachedVisibleActivities) {
					renderActivityPixel(act, pixels, imgWidth, imgHeight, getDisplayCoord, activityStyler, currentActivitySize);
				}
			}
		} else if (fullRedrawNeeded) {
			// High zoom full redraw into a separate target image
			BufferedImage target = rebuildTarget(cache.image, w, h);
			Graphics2D g2dCache = target.createGraphics();
			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2dCache.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// The Clear composite empties the target, including alpha, before SrcOver drawing
			// resumes.
			g2dCache.setComposite(AlphaComposite.Clear);
			g2dCache.fillRect(0, 0, w, h);
			g2dCache.setComposite(AlphaComposite.SrcOver);
			completed = rebuild(cache.image, () -> {
				for (PersonActivityInfo act : cachedVisibleActivities) {
					interruption.checkpoint();
					drawActivityToCache(g2dCache, act, getDisplayCoord, activityStyler, currentActivitySize, false);
				}
			});
			g2dCache.dispose();
			if (completed) cache.image = swapIn(cache.image, target);
		} else {
			// High zoom incremental update
			Graphics2D g2dCache = cache.image.createGraphics();
			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2dCache.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if (!delta.ended().isEmpty()) {
				// An activity has just ENDED, so its dot may still be in the cache. Erasing
				// only a bounding box would cut through neighbouring dots, so the whole image
				// is cleared and the visible set is drawn again.
				g2dCache.setComposite(AlphaComposite.Clear);
				g2dCache.fillRect(0, 0, w, h);
				g2dCache.setComposite(AlphaComposite.SrcOver);
				for (PersonActivityInfo act : cachedVisibleActivities) {
					drawActivityToCache(g2dCache, act, getDisplayCoord, activityStyler, currentActivitySize, false);
				}
			} else {
				for (PersonActivityInfo act : delta.started()) {
					if (cachedVisibleActivities.contains(act)) {
						drawActivityToCache(g2dCache, act, getDisplayCoord, activityStyler, currentActivitySize, false);
					}
				}
			}
			g2dCache.dispose();
		}

		// Only a COMPLETED full rebuild may advance these; an unfinished rebuild is
		// simply repeated the following frame.
		if (fullRedrawNeeded && completed) {
			cache.lastViewX = tx;
			cache.lastViewY = ty;
			cache.lastViewScale = currentScale;
			cache.lastWidth = w;
			cache.lastHeight = h;
			cache.lastSize = currentActivitySize;
		}
		// Remembered so that the next frame can detect a time reset.
		if (completed) cache.lastPaintedTime = currentTime;

		// 6. DRAW SELECTED HIGHLIGHTS
		SelectionModel selectionModel = panel.getSelectionModel();
		Set<PersonActivityInfo> selectedActivities = selectionModel.getSelectedActivitiesFromEvents(eventsManager.getLayerId());
		if (!selectedActivities.isEmpty()) {
			g2d.setColor(Color.YELLOW);
			for (PersonActivityInfo activity : selectedActivities) {
				StyleRule rule = activityStyleCache.get(activity);
				if (rule == null) {
					rule = activityStyler.getRuleForActivity(activity);
					activityStyleCache.put(activity, rule);
				}
				// Calculate highlight size
				Double ruleWidth = rule.getWidth();
				// A missing or non-positive rule width counts as 1.
				double widthNotNull = (ruleWidth != null) ? ruleWidth : 1.0;
				float relativeScale = (float) ((widthNotNull > 0) ? widthNotNull : 1.0);
				// The highlight is never smaller than 3 pixels or 1.5 times the fast-mode square.
				double worldSize = currentActivitySize * relativeScale;
				double screenSize = worldSize * currentScale;
				// The lower bound is 3 pixels, or 1.5 times the fast-mode square of 0.6 times the
				// scaled size; for example size 10 at scale 0.5 gives 5 pixels on screen, raised
				// to 9, so the world size is 18.
				double minScreenSize = Math.max(screenSize,  Math.max(3.0, currentActivitySize * relativeScale * 0.6 * 1.5));
				double highlightSize = minScreenSize / currentScale;

				MStudioCoord displayCoord = getDisplayCoord.apply(activity.coord());
				if (displayCoord == null) {
					continue; // activity coordinate has no display coordinate
				}

				g2d.fill(new Ellipse2D.Double(
						displayCoord.getX() - highlightSize / 2.0,
						displayCoord.getY() - highlightSize / 2.0,
						highlightSize, highlightSize));
			}
		}

		// 7. PAINT CACHE IMAGE
		// Draw immediately without clip

	AffineTransform imageToWorld = new AffineTransform();
	// The image was painted in screen pixels for the stored view, so it is mapped back to world
	// units with Y flipped and centred on the stored translation; for example scale 2 makes each
	// image pixel half a world unit.
	imageToWorld.translate(cache.lastViewX, cache.lastViewY);
	double pixelToWorldScale = 1.0 / cache.lastViewScale;
	imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
	imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

	AffineTransform originalTransform = g2d.getTransform();
	// A failed image draw is printed and skipped; the finally block restores the caller's
	// transform either way.
	try {
		g2d.drawImage(cache.image, imageToWorld, null);
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		g2d.setTransform(originalTransform);
	}

	// Also draw labels when zoomed in, on top of the cached image
	if (!fastMode) {
		for (PersonActivityInfo act : cachedVisibleActivities) {
			StyleRule rule = activityStyleCache.get(act);
			if (rule == null) {
				rule = activityStyler.getRuleForActivity(act);
				activityStyleCache.put(act, rule);
			}
			if (Boolean.TRUE.equals(rule.getShowLabel())) {
				MStudioCoord displayCoord = getDisplayCoord.apply(act.coord());
				if (displayCoord == null) {
					continue;
				}
				Double ruleWidth = rule.getWidth();
				double widthNotNull = (ruleWidth != null) ? ruleWidth : 1.0;
				float size = (float) (currentActivitySize * widthNotNull);
				Point2D.Double center = new Point2D.Double(displayCoord.getX(), displayCoord.getY());
				drawLabel(g2d, rule, act, center, 0.0, size);
			}
			// Flush labels

			flushLabels();
		}
	}

	// 8. DRAW ANIMATIONS (opt-in)
	if (eventsManager.getActivityAnimationScale() > 0.01) {
		drawActivityAnimations(g2d, cachedVisibleActivities, getDisplayCoord, activityStyler, currentActivitySize, fastMode, eventsManager.getActivityAnimationScale());
	}
}

/**
 * Draws an enlarged shape, shrinking back to its normal size, for each activity that
 * started or ended less than the animation duration ago.
 */
private void drawActivityAnimations(Graphics2D g2d, Collection<PersonActivityInfo> visibleActs, Function<MStudioCoord, MStudioCoord> getDisplayCoord, StylerActivityEvent styler, double baseSize, boolean fastMode, double animScale) {
	double currentTime = panel.getCurrentTime();
	double duration = 900.0;
	double viewScale = panel.getViewState().getScale();

	Composite originalComposite = g2d.getComposite();
	Object originalInterpolation = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
	g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));

	Color lastColor = null;
	AffineTransform originalTransform = g2d.getTransform();

	for (PersonActivityInfo act : visibleActs) {
		Double animProgress = null;
		// An activity still within 900 time units of its start animates from its start; otherwise
		// one with a finite end animates from its end. Progress runs from 0 to just below 1, so
		// the extra size shrinks from animScale times the rule width towards 0.
		double timeSinceStart = currentTime - act.startTime();
		if (timeSinceStart >= 0.0 && timeSinceStart < duration) {
			animProgress = timeSinceStart / duration;
		} else if (act.endTime() != Double.POSITIVE_INFINITY) {
			double timeSinceEnd = currentTime - act.endTime();
			if (timeSinceEnd >= 0.0 && timeSinceEnd < duration) {
				animProgress = timeSinceEnd / duration;
			}
		}
		if (animProgress != null) {
			StyleRule rule = activityStyleCache.get(act);
			if (rule == null) {
				rule = styler.getRuleForActivity(act);
				activityStyleCache.put(act, rule);
			}

			MStudioCoord displayCoord = getDisplayCoord.apply(act.coord());
			if (displayCoord == null) {
				continue;
			}

			// Animated size: static size plus a bonus that shrinks as the animation progresses.
			Double widthFromRule = rule.getWidth();
			double widthNotNull = (widthFromRule != null) ? widthFromRule : 1.0;
			float ruleWidth = (float) (widthNotNull > 0 ? widthNotNull : 1.0);
			float staticSize = (float) (baseSize * ruleWidth);
			float animExtraSize = (float) (animScale * ruleWidth * (1.0 - animProgress));
			float animatedSize = staticSize + animExtraSize;

			if (fastMode) {
				// FAST MODE: Draw simple Square
				if (rule.getColor() != lastColor) {
					g2d.setColor(rule.getColor());
					lastColor = rule.getColor();
				}

				// Size in world coords
				int d = (int) animatedSize;
				// The fast-mode square is never smaller than 2 units.
				if (d < 2) {
					d = 2;
				}

				// Draw centered square
				int x = (int) (displayCoord.getX() - d / 2);
				int y = (int) (displayCoord.getY() - d / 2);
				g2d.fillRect(x, y, d, d);
			} else {
				// NORMAL MODE: Draw Shape Icon

				// Anmerkung: g2d hat bereits die World-To-Screen Transformation (Pan/Zoom).
				// Wir uebersetzen und skalieren relativ zum Parent Transform.

				// Skalierungsgroesse berechnen
				double screenPixelSize = animatedSize * viewScale;

				// Texturgroesse: Rasterisierte Icons werden gecached, in 16-px-Stufen von 16 bis 512.
				int requestPx = (int) (Math.ceil(screenPixelSize / 16.0) * 16.0);
				if (requestPx < 16) requestPx = 16;
				if (requestPx > 512) requestPx = 512;

				// Draw icon via cache
				BufferedImage sprite = getCachedIcon(rule, requestPx);

				// Manuelle Transformation
				if (sprite != null) {
					// Translate to object center (world)
					g2d.translate(displayCoord.getX(), displayCoord.getY());

					// Apply scaling: go from Sprite-Pixel-Space to World-Unit-Space, with Y flipped.
					double scaleX = (double) animatedSize / sprite.getWidth();
					double scaleY = (double) animatedSize / sprite.getHeight();
					// The negative Y scale undoes the world's upward Y so the sprite appears
					// upright; the transform is restored after each item so the scales do not add
					// up.
					g2d.scale(scaleX, -scaleY);

					// Zentriere Bild (in Sprite-Pixeln)
					int halfW = sprite.getWidth() / 2;
					int halfH = sprite.getHeight() / 2;

					g2d.drawImage(sprite, -halfW, -halfH, null);

					// Reset for next item
					g2d.setTransform(originalTransform);
				}
			}
		}
	}

	g2d.setComposite(originalComposite);
	// The interpolation hint is restored only when the graphics had one set before.
	if (originalInterpolation != null) {
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, originalInterpolation);
	}
}

private void renderActivityPixel(PersonActivityInfo activity, int[] pixels, int width, int height, Function<MStudioCoord, MStudioCoord> getDisplayCoord, StylerActivityEvent styler, double baseSize) {
	MStudioCoord display = getDisplayCoord.apply(activity.coord());
	if (display == null) return;

	ViewState vs = panel.getViewState();
	Point2D screenP = vs.worldToScreen(display.getX(), display.getY());

	int center_x = (int) screenP.getX();
	int center_y = (int) screenP.getY();

	StyleRule rule = activityStyleCache.get(activity);
	if (rule == null) {
		rule = styler.getRuleForActivity(activity);
		activityStyleCache.put(activity, rule);
	}

	if (Boolean.FALSE.equals(rule.getVisible())) return;
	// Square size from the style rule width, scaled by the base size.
	Double widthFromRule = rule.getWidth();
	double widthNotNull = (widthFromRule != null) ? widthFromRule : 1.0;
	double relativeScale = widthNotNull > 0 ? widthNotNull : 1.0;
	// The fast-mode square is 0.6 times the scaled activity size, truncated to whole pixels; for
	// example size 10 with rule width 1.5 gives (int) 9.0 = 9 pixels, and a size of 0 or 1 draws
	// nothing because the bounds check below finds an empty range.
	int size = (int) (baseSize * relativeScale * 0.6);

	int half = size / 2;
	int startX = center_x - half;
	int startY = center_y - half;
	int endX = startX + size;
	int endY = startY + size;

	// Simple bounds clipping
	if (startX < 0) startX = 0;
	if (startY < 0) startY = 0;
	if (endX > width) endX = width;
	if (endY > height) endY = height;

	// Skip if off-screen
	if (startX >= endX || startY >= endY) return;

	int srcColor = rule.getColor().getRGB();
	int alpha = (srcColor >> 24) & 0xFF;

	// A fully transparent colour would leave every pixel unchanged, so it returns before touching
	// the buffer.
	if (alpha == 0) return;

	// Optimization: If Alpha is 255 (Opaque), just fill the buffer directly.
	if (alpha == 255) {
		for (int y = startY; y < endY; y++) {
			int rowOffset = y * width;
			Arrays.fill(pixels, rowOffset + startX, rowOffset + endX, srcColor);
		}
		return;
	}

	// Alpha Blending Mode (Standard Mode) - Slower (w[D]*D + w[S]*S)
	// Done with raw bitwise operations instead of Color/AlphaComposite

	int rS = (srcColor >> 16) & 0xFF;
	int gS = (srcColor >> 8) & 0xFF;
	int bS = srcColor & 0xFF;
	int invAlpha = 255 - alpha;

	for (int y = startY; y < endY; y++) {
		int rowOffset = y * width;
		for (int x = startX; x < endX; x++) {
			int idx = rowOffset + x;
			int dstColor = pixels[idx];

			int aD = (dstColor >> 24) & 0xFF;
			int rD = (dstColor >> 16) & 0xFF;
			int gD = (dstColor >> 8) & 0xFF;
			int bD = dstColor & 0xFF;

			// Standard Alpha Blending
			// Out = Src * Alpha + Dst * (1 - Alpha)

			int a = alpha + ((aD * invAlpha) >> 8);
			int r = (rS * alpha + rD * invAlpha) >> 8;
			int g = (gS * alpha + gD * invAlpha) >> 8;
			int b = (bS * alpha + bD * invAlpha) >> 8;

			pixels[idx] = (a << 24) | (r << 16) | (g << 8) | b;
		}
	}
}

/**
 * The per-layer image caches, sprites and style rules are all dropped together, so changed style
 * rules are picked up on the next paint.
 */
public void invalidateActivityCache() {
	activityCaches.clear();
	iconSpriteCache.clear();
	activityStyleCache.clear();
}

/**
 * Drops the activity image caches, the shape sprite cache and the style cache.
 */
public void invalidateEventsCaches() {
	invalidateActivityCache();
}

private BufferedImage getCachedIcon(StyleRule rule, int sizePx) {
	// Include Color RGB in key to ensure different colors of same shape type get different sprites
	String key = (rule.getShape() != null ? rule.getShape() : StyleRule.ShapeType.CIRCLE).name() + "_" + rule.getColor().getRGB() + "_" + sizePx;

	BufferedImage sprite = iconSpriteCache.get(key);
	if (sprite == null) {
		// Sprite creation, rendered at twice the requested size

		double resolutionFactor = 2.0;
		// The canvas holds the shape at twice the requested size with 4 pixels of margin; for
		// example 48 requested gives a 100 by 100 image.
		int canvasSize = (int) (sizePx * resolutionFactor) + 4;

		sprite = new BufferedImage(canvasSize, canvasSize, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sprite.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		g.setColor(rule.getColor());
		g.translate(canvasSize / 2.0, canvasSize / 2.0);

		// The shape is drawn around the canvas centre with Y flipped, matching the flip applied
		// when the sprite is drawn back into world units.
		g.scale(resolutionFactor, -resolutionFactor);

		drawShape(g, rule, sizePx);

		g.dispose();
		iconSpriteCache.put(key, sprite);
	}
	return sprite;
}

	private void drawActivityToCache(Graphics2D g, ActivityAnalysisHandler.PersonActivityInfo activity,
									 Function<MStudioCoord, MStudioCoord> getDisplayCoord, StylerActivityEvent styler, double baseSize, boolean fastMode) {
		MStudioCoord display = getDisplayCoord.apply(activity.coord());
		if (display == null) return;

		ViewState vs = panel.getViewState();
		Point2D screenP = vs.worldToScreen(display.getX(), display.getY());
		int x = (int) screenP.getX();
		int y = (int) screenP.getY();

		// skip draw if outside
		if (x < -20 || y < -20 || x > panel.getWidth() + 20 || y > panel.getHeight() + 20) return;

		// get cached rule or apply rules
		StyleRule rule = activityStyleCache.get(activity);
		if (rule == null) {
			rule = styler.getRuleForActivity(activity);
			activityStyleCache.put(activity, rule);
		}

		// for hiding
		if (Boolean.FALSE.equals(rule.getVisible())) return;

		if (fastMode) {
			// filled rect instead of the icon sprite
			g.setColor(rule.getColor());
			Double widthFromRule = rule.getWidth();
			final double widthNotNull = widthFromRule != null ? widthFromRule : 1.0;
			// The fast-mode square is 40% of the icon size and at least 1 px, so every visible
			// activity still leaves a mark. Example: baseSize 10 and width 1.5 give 15 * 0.4 = 6
			// px.
			final int fastSize = Math.max(1, (int) (baseSize * widthNotNull * 0.4));
			g.fillRect(x - fastSize / 2, y - fastSize / 2, fastSize, fastSize);
		} else {
			Double widthFromRule = rule.getWidth();
			final double widthNotNull = widthFromRule != null ? widthFromRule : 1.0;
			int sizePx = (int) (baseSize * widthNotNull);
			// A size that truncates to zero skips the sprite entirely. Fast mode instead clamps
			// the size up to 1 px.
			if (sizePx < 1) return;
			BufferedImage sprite = getCachedIcon(rule, sizePx);
			if (sprite != null) {
				int offset = sizePx / 2;
				g.drawImage(sprite, x - offset, y - offset, sizePx, sizePx, null);
			}
		}
	}

	private void paintTemporaryLink(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		if (panel.getMouseWorldCoords() != null && panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_LINK && panel.getFromNodeForLink() != null) {
			MStudioCoord fromNodeDisplay = getDisplayCoord.apply(panel.getFromNodeForLink().getCoord());
			Point2D p1_display = new Point2D.Double(fromNodeDisplay.getX(), fromNodeDisplay.getY());
			Point2D p2_display = panel.getMouseWorldCoords();

			g2d.setColor(Color.DARK_GRAY);
			// This stroke is divided by the view scale, while the highlight strokes below are
			// multiplied by it.
			float tempLinkDisplayStroke = (float) (panel.getLinkStrokeWidth() * 0.8 / panel.getViewState().getScale());
			g2d.setStroke(new BasicStroke(tempLinkDisplayStroke));

			double dx = p2_display.getX() - p1_display.getX();
			double dy = p2_display.getY() - p1_display.getY();
			double length = Math.sqrt(dx * dx + dy * dy);
			double offX = 0, offY = 0;
			double displayOffset = panel.getLinkOffset();

			// Shifts the line sideways by linkOffset along the left-hand normal (-dy, dx)/length.
			// This keeps the two directions of a link apart. A near-zero length is skipped to
			// avoid dividing by it.
			if (length > 1e-6 && displayOffset != 0.0) {
				offX = -dy / length * displayOffset;
				offY = dx / length * displayOffset;
			}
			g2d.draw(new Line2D.Double(
					p1_display.getX() + offX, p1_display.getY() + offY,
					p2_display.getX() + offX, p2_display.getY() + offY
			));
		}
	}

	private void drawSnapLinkHighlight(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		Link snapLink = panel.getCurrentSnapLink();
		if (snapLink == null) {
			return;
		}

		ViewState viewState = panel.getViewState();
		double linkOffset = panel.getLinkOffset();

		MStudioCoord fromDisplay = getDisplayCoord.apply(snapLink.getFromNode().getCoord());
		MStudioCoord toDisplay = getDisplayCoord.apply(snapLink.getToNode().getCoord());

		double dx = toDisplay.getX() - fromDisplay.getX();
		double dy = toDisplay.getY() - fromDisplay.getY();
		double length = Math.sqrt(dx * dx + dy * dy);
		double offX = 0, offY = 0;
		if (length > 1e-6 && linkOffset != 0.0) {
			offX = -dy / length * linkOffset;
			offY = dx / length * linkOffset;
		}
		// The offset is applied in display coordinates before the conversion to screen
		// coordinates. This keeps the highlight aligned with the offset link it covers.
		Point2D p1 = viewState.worldToScreen(fromDisplay.getX() + offX, fromDisplay.getY() + offY);
		Point2D p2 = viewState.worldToScreen(toDisplay.getX() + offX, toDisplay.getY() + offY);

		g2d.setColor(Color.CYAN);
		// The highlight is 2.5 times the link stroke in screen pixels, with a 2 px floor. Example:
		// a stroke of 1.0 at scale 0.5 gives max(2, 0.5) * 2.5 = 5 px.
		float highlightWidth = (float) (Math.max(2.0, panel.getLinkStrokeWidth() * viewState.getScale()) * 2.5);
		g2d.setStroke(new BasicStroke(highlightWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(new Line2D.Double(p1, p2));

		g2d.setColor(Color.BLACK);
		g2d.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		// The link id is drawn at the midpoint of the offset screen segment.
		g2d.drawString(snapLink.getId().toString(), (int) ((p1.getX() + p2.getX()) / 2), (int) ((p1.getY() + p2.getY()) / 2));
	}

	private void drawSplitLinkPreview(Graphics2D g2d) {
		Link link = panel.getSplitPreviewLink();
		MStudioCoord splitCoord = panel.getSplitPreviewCoord();
		if (link == null || splitCoord == null) {
			return;
		}

		MStudioCoord fromDisplay = panel.getDisplayCoord(link.getFromNode().getCoord());
		MStudioCoord toDisplay = panel.getDisplayCoord(link.getToNode().getCoord());
		MStudioCoord splitDisplay = panel.getDisplayCoord(splitCoord);
		if (fromDisplay == null || toDisplay == null || splitDisplay == null) {
			return;
		}

		double offX = 0, offY = 0;
		double linkOffset = panel.getLinkOffset();
		// The split marker uses the same offset as the link, so the dot sits on the drawn line and
		// not on the link's centreline.
		if (linkOffset != 0.0) {
			double dx = toDisplay.getX() - fromDisplay.getX();
			double dy = toDisplay.getY() - fromDisplay.getY();
			double length = Math.sqrt(dx * dx + dy * dy);
			if (length > 1e-6) {
				offX = -dy / length * linkOffset;
				offY = dx / length * linkOffset;
			}
		}

		ViewState viewState = panel.getViewState();
		Point2D p1 = viewState.worldToScreen(fromDisplay.getX() + offX, fromDisplay.getY() + offY);
		Point2D p2 = viewState.worldToScreen(toDisplay.getX() + offX, toDisplay.getY() + offY);
		Point2D pSplit = viewState.worldToScreen(splitDisplay.getX() + offX, splitDisplay.getY() + offY);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float highlightWidth = (float) (Math.max(2.0, panel.getLinkStrokeWidth() * viewState.getScale()) * 2.5);
		g2d.setColor(new Color(255, 140, 0, 170));
		g2d.setStroke(new BasicStroke(highlightWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(new Line2D.Double(p1, p2));

		// The marker grows with the highlight stroke but is never smaller than a 5 px radius.
		double markerRadius = Math.max(5.0, highlightWidth * 0.8);
		g2d.setColor(Color.RED);
		g2d.fill(new Ellipse2D.Double(
				pSplit.getX() - markerRadius,
				pSplit.getY() - markerRadius,
				markerRadius * 2,
				markerRadius * 2));
		g2d.setColor(Color.WHITE);
		g2d.setStroke(new BasicStroke(2f));
		g2d.draw(new Ellipse2D.Double(
				pSplit.getX() - markerRadius,
				pSplit.getY() - markerRadius,
				markerRadius * 2,
				markerRadius * 2));

		Link oppositeLink = panel.getSplitPreviewOppositeLink();
		// The label names the opposite-direction link too when one is split along with this one.
		String label = "Split " + link.getId() + (oppositeLink != null ? " + " + oppositeLink.getId() : "");
		g2d.setColor(Color.BLACK);
		g2d.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		g2d.drawString(label, (int) (pSplit.getX() + markerRadius + 4), (int) (pSplit.getY() - markerRadius - 4));
	}

	private void paintOverlays(Graphics2D g2dOriginal) {
		if (panel.getCurrentMode() == QuavaRioPanel.Mode.CONNECT_NETWORK) {
			// Separate graphics copies keep the state changes from the connect target and the
			// split preview out of the overlays painted after them.
			Graphics2D g2dOverlay = (Graphics2D) g2dOriginal.create();
			drawConnectTarget(g2dOverlay);
			g2dOverlay.dispose();
		}

		if (panel.getCurrentMode() == QuavaRioPanel.Mode.MOVE_COUNT || (panel.getCurrentMode() == QuavaRioPanel.Mode.MOVE_FACILITY && panel.getFacilityConnectorBeingDragged() != null)) {
			drawSnapLinkHighlight(g2dOriginal, panel::getDisplayCoord);
		}

		if (panel.getCurrentSnapFacility() != null) {
			drawSnapFacilityHighlight(g2dOriginal, panel::getDisplayCoord);
		}

		if (panel.getCurrentMode() == QuavaRioPanel.Mode.SPLIT_LINK && panel.getSplitPreviewLink() != null) {
			Graphics2D g2dSplit = (Graphics2D) g2dOriginal.create();
			drawSplitLinkPreview(g2dSplit);
			g2dSplit.dispose();
		}

		if (panel.getSelectionRectangle() != null && (panel.getCurrentMode() == QuavaRioPanel.Mode.SELECT || panel.getCurrentMode() == QuavaRioPanel.Mode.ZOOM_IN || panel.getCurrentMode() == QuavaRioPanel.Mode.ZOOM_OUT || panel.getCurrentMode() == QuavaRioPanel.Mode.EXPORT_3D || panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW)) {
			g2dOriginal.setColor(new Color(0, 100, 255, 30));
			g2dOriginal.fill(panel.getSelectionRectangle());
			g2dOriginal.setColor(new Color(0, 100, 255, 150));
			g2dOriginal.draw(panel.getSelectionRectangle());
		}

		HeatmapManager heatmap = panel.getHeatmapManager();
		if (heatmap != null && heatmap.isActive()) {
			Graphics2D g2dHeat = (Graphics2D) g2dOriginal.create();
			// A failing heatmap is logged and skipped, so the remaining overlays and the legend
			// still paint. finally releases the graphics copy on both paths.
			try {
				heatmap.paintOverlay(g2dHeat, panel);
			} catch (RuntimeException e) {
				LogManager.getLogger(QuavaRioPainter.class).error("The heatmap could not be drawn", e);
			} finally {
				g2dHeat.dispose();
			}
		}

		// Paint the measurement line
		if (panel.getCurrentMode() == QuavaRioPanel.Mode.MEASURE) {
			drawMeasurementOverlay(g2dOriginal);
		}

		if (panel.getIsochroneManager().isDialogVisible()) {
			panel.getIsochroneManager().paintOverlay(g2dOriginal, panel::getDisplayCoord);
		}

		// paint routing path + destination cross
		if (panel.getRoutingManager() != null && panel.getRoutingManager().isDialogVisible()) {
			panel.getRoutingManager().paintOverlay(g2dOriginal, panel::getDisplayCoord);
		}

		PersonComparisonManager personComparison = panel.getPersonComparisonManager();
		if (personComparison != null && personComparison.isOverlayActive()) {
			personComparison.paintOverlay(g2dOriginal, panel, panel::getDisplayCoord);
		}

		// tile attribution while the OSM background is shown
		OsmTileFetcher tileFetcher = panel.getOsmTileFetcher();
		if (tileFetcher != null) {
			// Attribution bounds are cleared when the background is off, so a stale attribution
			// area is not kept.
			if (panel.getDrawOsmBackground()) {
				tileFetcher.drawAttribution(g2dOriginal, panel.getWidth(), panel.getHeight());
			} else {
				tileFetcher.clearAttributionBounds();
			}
		}

		if (panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW || this.panel.getSpiderManager().isDialogVisible()) {
			this.panel.getSpiderManager().paintHoverInfo(g2dOriginal, panel.getLastMousePosition());
		}
		// The ring animation runs only while progress is below 1.0.
		if (panel.getHighlightAnimationProgress() < 1.0f) {
			List<MStudioCoord> targets = panel.getHighlightAnimationCoords();
			float progress = panel.getHighlightAnimationProgress(); // 0.0 -> 1.0

			// calculate ease-out cubic
			float invertProgress = 1.0f - progress;

			// radius logic (in screen pixels)
			// start at +200px and shrink to 20px
			double currentRadiusOffset = 200.0 * (invertProgress * invertProgress * invertProgress);
			double baseRadius = 20.0; // Minimum size
			double currentRadius = baseRadius + currentRadiusOffset;

			// opacity logic
			// fade out in last 20%
			float alpha = progress > 0.8f ? 1.0f - ((progress - 0.8f) * 5.0f) : 1.0f;
			Color c = new Color(255, 255, 0, (int)(255 * alpha));

			g2dOriginal.setColor(c);
			g2dOriginal.setStroke(new BasicStroke(3));

			ViewState viewState = panel.getViewState();

			for (MStudioCoord matsimCoord : targets) {
				MStudioCoord displayCoord = panel.getDisplayCoord(matsimCoord);
				Point2D screenPos = viewState.worldToScreen(displayCoord);

				// draw shrinking ring at the target
				g2dOriginal.draw(new Ellipse2D.Double(
						screenPos.getX() - currentRadius,
						screenPos.getY() - currentRadius,
						currentRadius * 2,
						currentRadius * 2));
			}
		}
		// Draws in world coordinates on a copy of the graphics, so the transform and rendering
		// hints stay off g2dOriginal. The order is: move the origin to the panel centre, scale
		// with a negated y so world north points up, then shift by the view translation. A world
		// point equal to (translateX, translateY) lands in the panel centre.
		Graphics2D g2dWorld = (Graphics2D) g2dOriginal.create();
		try {
			g2dWorld.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dWorld.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			ViewState viewState = panel.getViewState();
			AffineTransform worldToScreenTransform = new AffineTransform();
			worldToScreenTransform.translate(panel.getWidth() / 2.0, panel.getHeight() / 2.0);
			worldToScreenTransform.scale(viewState.getScale(), -viewState.getScale());
			worldToScreenTransform.translate(-viewState.getTranslateX(), -viewState.getTranslateY());
			g2dWorld.transform(worldToScreenTransform);
			paintPopModifierArea(g2dWorld, panel::getDisplayCoord);
			paintPolygonSelectArea(g2dWorld, panel::getDisplayCoord);
			paintPolygonEditOverlay(g2dWorld, panel::getDisplayCoord);
		} finally {
			g2dWorld.dispose();
		}
		// Screen-space decorations are painted last, on top of the map overlays.
		drawGoToMarker(g2dOriginal);
		legendPainter.drawLegend(g2dOriginal);
		decorationsPainter.drawScaleBar(g2dOriginal);
		decorationsPainter.drawNorthArrow(g2dOriginal);
	}

	/**
	 * Paints a red crosshair marker at the go-to marker coordinate.
	 * Uses screen-space graphics (independent of map zoom).
	 */
	private void drawGoToMarker(Graphics2D g2dOriginal) {
		MStudioCoord marker = panel.getGoToMarker();
		if (marker == null) {
			return;
		}
		Point2D p = panel.getViewState().worldToScreen(panel.getDisplayCoord(marker));
		Graphics2D g = (Graphics2D) g2dOriginal.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			double x = p.getX();
			double y = p.getY();
			double r = 7;
			Ellipse2D.Double circle = new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
			// Each shape is drawn twice: a wide white stroke first, then a narrow red one on top.
			// This gives the crosshair a white outline on any background. The arm gaps of ±2 px
			// leave the centre point uncovered.
			g.setStroke(new BasicStroke(4f));
			g.setColor(Color.WHITE);
			g.draw(circle);
			g.draw(new Line2D.Double(x - r - 5, y, x - 2, y));
			g.draw(new Line2D.Double(x + 2, y, x + r + 5, y));
			g.draw(new Line2D.Double(x, y - r - 5, x, y - 2));
			g.draw(new Line2D.Double(x, y + 2, x, y + r + 5));

			g.setStroke(new BasicStroke(2f));
			g.setColor(new Color(220, 30, 60));
			g.draw(circle);
			g.draw(new Line2D.Double(x - r - 5, y, x - 2, y));
			g.draw(new Line2D.Double(x + 2, y, x + r + 5, y));
			g.draw(new Line2D.Double(x, y - r - 5, x, y - 2));
			g.draw(new Line2D.Double(x, y + 2, x, y + r + 5));
		} finally {
			g.dispose();
		}
	}

	private void drawSnapFacilityHighlight(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		Facility f = panel.getCurrentSnapFacility();

		MStudioCoord displayCoord = getDisplayCoord.apply(f.getCoord());
		if (displayCoord == null) {
			return;
		}

		Point2D screenPos = panel.getViewState().worldToScreen(displayCoord.getX(), displayCoord.getY());

		// draw cyan circle
		g2d.setColor(java.awt.Color.CYAN);
		float strokeWidth = 3f;
		g2d.setStroke(new BasicStroke(strokeWidth));
		double radius = 10.0;

		// draw ellipse
		g2d.draw(new Ellipse2D.Double(
				screenPos.getX() - radius,
				screenPos.getY() - radius,
				radius * 2,
				radius * 2
		));
	}

	/**
	 * Paints the live measurement line and segment distances while in MEASURE mode.
	 *
	 *
	 * @param g2d The graphics context.
	 */
	private void drawMeasurementOverlay(Graphics2D g2d) {
		List<MStudioCoord> points = panel.getMeasurementPoints();
		// With no points there is nothing to draw and no last point for the rubber band.
		if (points.isEmpty()) return;

		// Setup Styles
		g2d.setColor(Color.RED); // Line color
		g2d.setStroke(new BasicStroke(2));

		ViewState viewState = panel.getViewState();
		Function<MStudioCoord, MStudioCoord> getDisplayCoord = panel::getDisplayCoord;

		GeneralPath path = new GeneralPath();
		Point2D lastPt = null;

		// Draw Confirmed Segments
		for (int i = 0; i < points.size(); i++) {
			MStudioCoord c = points.get(i);
			MStudioCoord displayC = getDisplayCoord.apply(c);
			Point2D screenPt = viewState.worldToScreen(displayC.getX(), displayC.getY());

			if (i == 0) {
				path.moveTo(screenPt.getX(), screenPt.getY());
			} else {
				path.lineTo(screenPt.getX(), screenPt.getY());
			}
			lastPt = screenPt;

			// Draw anchor point
			g2d.fill(new Ellipse2D.Double(screenPt.getX() - 3, screenPt.getY() - 3, 6, 6));
		}
		g2d.draw(path);

		// Draw "Live" elastic line to mouse cursor (RubberBand)
		if (!panel.isFreehandMeasurement() && lastPt != null && panel.getLastMousePosition() != null) {
			java.awt.Point mousePos = panel.getLastMousePosition();

			// Draw dashed style for temporary line
			g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{5}, 0));
			g2d.setColor(new Color(255, 0, 0, 150)); // Semi-transparent red

			// Draw line from last confirmed point to current mouse pos
			g2d.draw(new Line2D.Double(lastPt.getX(), lastPt.getY(), mousePos.getX(), mousePos.getY()));

			// Calculate distance for segment label
			Point2D mouseWorld = viewState.screenToWorld(mousePos);
			MStudioCoord nativeMouse;

			// The mouse position is in display coordinates. When the OSM background requires a
			// transform, it is mapped back into the native system, so the distance is measured in
			// the same system as the stored points.
			if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
				nativeMouse = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(mouseWorld.getX(), mouseWorld.getY()));
			} else {
				nativeMouse = new MStudioCoord(mouseWorld.getX(), mouseWorld.getY());
			}

			if (nativeMouse != null) {
				// The stored points are native coordinates, so the last one pairs directly with
				// nativeMouse.
				MStudioCoord lastNative = points.get(points.size() - 1);
				double segDist = MStudioNetworkUtils.getEuclideanDistance(lastNative, nativeMouse);
				String segText = String.format("+%.2f m", segDist);

				g2d.drawString(segText, (int) mousePos.getX() + 10, (int) mousePos.getY() - 10);
			}
		}
	}

	/**
	 * Builds a GeneralPath for a train by connecting the tail, the end nodes of all
	 * occupied links except the last one, and the head.
	 *
	 * @param train           The renderable train containing position and link information.
	 * @param getDisplayCoord A function to map world coordinates to display coordinates.
	 * @return A GeneralPath representing the train's shape, or null if data is invalid.
	 */
	private GeneralPath buildTrainPath(TrainStatesProcessing.RenderableTrain train,
                                        Function<MStudioCoord, MStudioCoord> getDisplayCoord) {

		List<Id<Link>> occupiedLinks = train.occupiedLinks();
		Network network = panel.getNetwork();

		// A null result tells callers to draw a straight tail-to-head line instead.
		if (occupiedLinks == null || occupiedLinks.isEmpty() || network == null) {
			// Fallback handled by caller
			return null;
		}

		GeneralPath trainPath = new GeneralPath();

		// 1. Start at the tail end of the train
		MStudioCoord tailDisplay = getDisplayCoord.apply(train.tail());
		trainPath.moveTo(tailDisplay.getX(), tailDisplay.getY());

		// 2. Trace through all occupied links except the last one
		for (int i = 0; i < occupiedLinks.size() - 1; i++) {
			// Link ids not found in the network are skipped, so the path cuts straight to the next
			// known node.
			Link currentLink = network.getLinks().get(occupiedLinks.get(i));
			if (currentLink != null) {
				// Draw to the "toNode" of this occupied link
				MStudioCoord toNodeCoord = getDisplayCoord.apply(currentLink.getToNode().getCoord());
				trainPath.lineTo(toNodeCoord.getX(), toNodeCoord.getY());
			}
		}

		// 3. End at the head of the train
		MStudioCoord headDisplay = getDisplayCoord.apply(train.head());
		trainPath.lineTo(headDisplay.getX(), headDisplay.getY());

		return trainPath;
	}

	/**
	 * Renders the current states of all trains onto the provided Graphics2D context.
	 * <p>
	 * This method retrieves the train positions from the {@link TrainStatesProcessing}
	 * manager for the panel's current simulation time. Selected trains are first drawn
	 * with a yellow highlight, then every visible train is drawn using the colors and
	 * widths provided by the {@link StylerTrain}, and its label is queued and flushed.
	 * </p>
	 *
	 * @param g2d             The {@link Graphics2D} context to use for drawing.
	 * @param getDisplayCoord A function to map world coordinates to display coordinates.
	 */
	private void paintTrainStates(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		TrainStatesProcessing trainStatesManager = panel.getTrainStatesManager();
		StylerTrain trainStyler = panel.getTrainStyler();
		Set<Id<Vehicle>> selectedTrainIds = panel.getSelectionModel().getSelectedTrainIds();

		// Pre-checks for manager/styler and toggle state
		if (!panel.getDrawTrainStates() || trainStatesManager == null || trainStyler == null) {
			return;
		}
		// Fetch the train positions at the current time
		List<TrainStatesProcessing.RenderableTrain> trainsToDraw = trainStatesManager.getTrainPositionsAtTime(panel.getCurrentTime());
		// With no trains, the method returns before flushLabels, so labels queued elsewhere are
		// not flushed by this call.
		if (trainsToDraw.isEmpty()) {
			return;
		}

		float baseTrainWidth = (float) panel.getTrainWidth();
		for (TrainStatesProcessing.RenderableTrain train : trainsToDraw) {
			// This pass runs before the body pass, so the doubled-width yellow stroke stays
			// visible as an outline around each selected train's normal body.
			if (selectedTrainIds.contains(train.id())) {
				StyleRule rule = trainStyler.getRuleForTrain(train);
				// Only an explicit FALSE hides a train. A null visibility counts as visible.
				if (Boolean.FALSE.equals(rule.getVisible())) continue;

				Double widthFromRule = rule.getWidth();
				// A missing width means a factor of 1.0. A negative factor falls back to the base
				// width instead of scaling it. Example: base 4 with factor 1.5 gives 6, and with
				// -2 gives 4.
				double widthNotNull = widthFromRule != null ? widthFromRule : 1.0;
				float finalWidth = widthNotNull >= 0 ? (float)(baseTrainWidth * widthNotNull) : baseTrainWidth;

				g2d.setColor(Color.YELLOW); // Use a bright, contrasting color
				// Make it thicker to create a visible outline, and stand out
				g2d.setStroke(new BasicStroke(finalWidth * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

				GeneralPath trainPath = buildTrainPath(train, getDisplayCoord);

				if (trainPath != null) {
					g2d.draw(trainPath);
				} else {
					MStudioCoord headDisplay = getDisplayCoord.apply(train.head());
					MStudioCoord tailDisplay = getDisplayCoord.apply(train.tail());
					g2d.draw(new Line2D.Double(tailDisplay.getX(), tailDisplay.getY(), headDisplay.getX(), headDisplay.getY()));
				}
			}
		}

		// --- First Pass: Draw all train bodies ---
		for (TrainStatesProcessing.RenderableTrain train : trainsToDraw) {
			// The style rule is fetched again here, so a selected train is highlighted and drawn
			// with the same visibility and width decisions.
			StyleRule rule = trainStyler.getRuleForTrain(train);
			if (Boolean.FALSE.equals(rule.getVisible())) continue;

			Color trainColor = rule.getColor();
			Double widthFromRule = rule.getWidth();
			double widthNotNull = widthFromRule != null ? widthFromRule : 1.0;
			float finalWidth = widthNotNull >= 0 ? (float)(baseTrainWidth * widthNotNull) : baseTrainWidth;

			g2d.setColor(trainColor);
			g2d.setStroke(new BasicStroke(finalWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

			GeneralPath trainPath = buildTrainPath(train, getDisplayCoord);

			if (trainPath != null) {
				g2d.draw(trainPath);
			} else {
				MStudioCoord headDisplay = getDisplayCoord.apply(train.head());
				MStudioCoord tailDisplay = getDisplayCoord.apply(train.tail());
				g2d.draw(new Line2D.Double(tailDisplay.getX(), tailDisplay.getY(), headDisplay.getX(), headDisplay.getY()));
			}

			// --- Label Calculation for THIS train ---
			MStudioCoord headDisplay = getDisplayCoord.apply(train.head());
			MStudioCoord tailDisplay = getDisplayCoord.apply(train.tail());

			// Get the center point for the label
			Point2D.Double center = new Point2D.Double((tailDisplay.getX() + headDisplay.getX()) / 2.0, (tailDisplay.getY() + headDisplay.getY()) / 2.0);

			// Get the angle of the straight line between head and tail
			double angle = Math.atan2(headDisplay.getY() - tailDisplay.getY(), headDisplay.getX() - tailDisplay.getX());

			// Queue the label for this train
			drawLabel(g2d, rule, train, center, angle, finalWidth * LINE_LABEL_SIZE_FACTOR);
		}

		// --- Second Pass: Draw all labels on top ---
		flushLabels();
	}

    /**
     * The clock is drawn centred at (x, y) with diameter size. The transform, stroke and
     * antialiasing hint are restored at the end. The color, font and rendering-quality hint are
     * left changed.
     */
    public void drawAnalogClock(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // --- 1. Time Calculation ---
        double secondsOnly = totalSeconds % 60;
        // The cast truncates toward zero, so a negative totalSeconds gives negative minutes. The %
        // results are then negative too, and the angles run counter-clockwise.
        int currentMinute = (int) (totalSeconds / 60);
        // The minute value comes from the integer minute, so the minute hand jumps once per
        // minute. The hour hand below creeps smoothly, because it divides the integer minute by
        // 60.0.
        double displayMinutes = currentMinute % 60;
        double displayHours = (currentMinute / 60.0) % 12;

        // Dividing by 58.5 rather than 60 makes the second hand sweep a full turn in 58.5 s. From
        // 58.5 s up to 60 s, progress is at least 1.0, so the hand waits at 12 o'clock. Example:
        // 29.25 s gives progress 0.5, pointing straight down.
        double secondHandProgress = secondsOnly / 58.5;
        double secondAngle = (secondHandProgress >= 1.0) ? -Math.PI / 2 : (2 * Math.PI * secondHandProgress) - Math.PI / 2;

        // Subtracting 15 minutes (or 3 hours below) turns Java's 3 o'clock zero angle into a 12
        // o'clock zero angle. Example: 0 minutes gives -π/2, pointing up.
        double minuteAngle = (2 * Math.PI * (displayMinutes - 15)) / 60;
        double hourAngle = (2 * Math.PI * (displayHours - 3)) / 12;

        // --- 2. Coordinate Setup ---
        // Translate to clock center
        g.translate(x, y);
        int radius = size / 2;

        // --- 3. Draw Clock Face ---
        // A. The "Paper" Face (Solid white circle to cover the gray panel background)
        float tickEndRadius = radius;
        // The face extends 4% of size beyond the tick radius, so the tick ends stay inside the
        // white disc and its outline.
        float faceRadius = radius + (size*.04f);

        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(-faceRadius, -faceRadius, faceRadius * 2, faceRadius * 2));
        g.setColor(Color.GRAY.brighter());
        g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.025f)));
        g.draw(new Ellipse2D.Double(-faceRadius, -faceRadius, faceRadius * 2, faceRadius * 2));

        // B. The Tick Marks (ending at the clock radius)
        g.setColor(Color.BLACK);
        for (int i = 0; i < 60; i++) {
            double angle = 2 * Math.PI * i / 60;

            // This ensures the ring stays anchored to the size parameter
            double startX, startY;
            // Every fifth tick is an hour mark, drawn longer and thicker. The Math.max floors keep
            // small clocks legible.
            if (i % 5 == 0) {
                g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.035f)));
                double startD = tickEndRadius - (size * .1);
                startX = startD * Math.cos(angle);
                startY = startD * Math.sin(angle);
            } else {
                g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.015f)));
                double startD = tickEndRadius - (size * .03);
                startX = startD * Math.cos(angle);
                startY = startD * Math.sin(angle);
            }
            double endX = tickEndRadius * Math.cos(angle);
            double endY = tickEndRadius * Math.sin(angle);
            g.draw(new Line2D.Double(startX, startY, endX, endY));
        }

        // C. AM/PM Indicator
        double hourOfDay = (totalSeconds / 3600.0) % 24;
        String ampmText = hourOfDay < 12 ? "a.m." : "p.m.";
        g.setFont(new Font("SansSerif", Font.BOLD, (int)(size * 0.125)));
        FontMetrics fm = g.getFontMetrics();
        int textWidth = fm.stringWidth(ampmText);
        g.drawString(ampmText, -textWidth / 2, radius / 2);

        // --- 4. Draw Hands (Size-scalable) ---

        // Hour Hand (Solid Black)
        g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.055f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        int hLen = (int)(radius * 0.65);
        int hBack = (int)(radius * 0.15);
        g.draw(new Line2D.Double(
                -hBack * Math.cos(hourAngle), -hBack * Math.sin(hourAngle),
                hLen * Math.cos(hourAngle), hLen * Math.sin(hourAngle)
        ));

        // Minute Hand (Solid Black - Thinner)
        g.setStroke(new BasicStroke(Math.max(1.2f, size * 0.05f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        int mLen = (int)(radius * 0.92);
        int mBack = (int)(radius * 0.20);
        g.draw(new Line2D.Double(
                -mBack * Math.cos(minuteAngle), -mBack * Math.sin(minuteAngle),
                mLen * Math.cos(minuteAngle), mLen * Math.sin(minuteAngle)
        ));

        // Second Hand (Red)
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.018f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        int sLen = (int)(radius * 0.70);
        int sBack = (int)(radius * 0.18);
        // The tip is rounded to int so the end of the line and the red dot drawn below share the
        // same point.
        int endXSh = (int)(sLen * Math.cos(secondAngle));
        int endYSh = (int)(sLen * Math.sin(secondAngle));
        g.draw(new Line2D.Double(
                -sBack * Math.cos(secondAngle), -sBack * Math.sin(secondAngle),
                endXSh, endYSh
        ));

        // Circle at the second hand tip
        double pivotRadius = Math.max(1.5, size * 0.045);
        g.fill(new Ellipse2D.Double(endXSh - pivotRadius, endYSh - pivotRadius, pivotRadius * 2, pivotRadius * 2));

        // Restore state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * This clock has no tick ring, only four markers at 12, 3, 6 and 9, with hours and minutes
     * moving smoothly. Like the others, it restores the transform, stroke and antialiasing, but
     * not the color.
     */
    public void drawBauhausClock(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Time
        double hours = (totalSeconds / 3600.0) % 12;
        double minutes = (totalSeconds / 60.0) % 60;
        double seconds = totalSeconds % 60;

        double hourAngle = 2 * Math.PI * (hours / 12) - Math.PI / 2;
        double minuteAngle = 2 * Math.PI * (minutes / 60) - Math.PI / 2;

        // Coordinates
        g.translate(x, y);
        int radius = size / 2;

        // --- 1. Face (Off-White / Bone) ---
        g.setColor(new Color(245, 243, 235));
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // --- 2. Geometric Markers (Orthogonal) ---
        g.setColor(new Color(40, 40, 40));
        for (int i = 0; i < 4; i++) {
            // i = 0 gives -π/2, which is 12 o'clock. Each step turns a quarter clockwise in screen
            // coordinates.
            double angle = i * (Math.PI / 2) - (Math.PI / 2);
            int markLen = (int) (radius * 0.15);
            int markW = (int) (size * 0.04);

            // Position marks slightly inside the edge
            double startX = (radius - markLen) * Math.cos(angle);
            double startY = (radius - markLen) * Math.sin(angle);
            double endX = (radius - size*.02) * Math.cos(angle);
            double endY = (radius - size*.02) * Math.sin(angle);

            // The BasicStroke width is an int here, truncated from size * 0.04.
            g.setStroke(new BasicStroke(markW, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            g.draw(new Line2D.Double(startX, startY, endX, endY));
        }

        // --- 3. Hands (Black and Deep Blue) ---
        // Hour Hand: Black, chunky, centered

        double lwC = 0.06;
        double lwD = 0.04;
        g.setColor(Color.BLACK);
        double hHandLen = radius * 0.6;
        g.setStroke(new BasicStroke((float)(size * lwC), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.draw(new Line2D.Double(0, 0, hHandLen * Math.cos(hourAngle), hHandLen * Math.sin(hourAngle)));

        // Minute Hand: Deep Blue, longer
        g.setColor(new Color(20, 40, 100)); // Deep Blue
        double mHandLen = radius * 0.9;
        g.setStroke(new BasicStroke((float)(size * lwD), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.draw(new Line2D.Double(0, 0, mHandLen * Math.cos(minuteAngle), mHandLen * Math.sin(minuteAngle)));

        // --- 4. Climbing Dot Seconds Hand ---
        double secondAngleRad = 2 * Math.PI * (seconds / 60.0) - (Math.PI / 2);
        double dotDist = radius * 0.75;

        double dotX = dotDist * Math.cos(secondAngleRad);
        double dotY = dotDist * Math.sin(secondAngleRad);
        double dotR = size * 0.04;

        g.setColor(new Color(200, 30, 30)); // Bauhaus Red
        g.fill(new Ellipse2D.Double(dotX - dotR, dotY - dotR, dotR * 2, dotR * 2));

        // --- 5. Center Pivot (Simple Black Dot) ---
        g.setColor(Color.BLACK);
        g.fill(new Ellipse2D.Double(-size * 0.02, -size * 0.02, size * 0.04, size * 0.04));

        // Restore
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    public void drawChronometerClock(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.translate(x, y);
        int radius = size / 2;

        // --- 1. Face ---
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(1f));
        g.draw(new Ellipse2D.Double(-radius, -radius, size, size));

        // --- 2. Tick Marks ---
        for (int i = 0; i < 300; i++) {
            double angle = 2 * Math.PI * i / 300;
            double len;
            float weight;

            if (i % 25 == 0) { // Major
                len = size * 0.10;
                weight = 2.0f;
            } else if (i % 5 == 0) { // Minor
                len = size * 0.06;
                weight = 1.0f;
            } else { // Micro
                len = size * 0.03;
                weight = 0.5f;
            }

            // Ticks end at 95% of the radius, leaving a margin inside the 1px rim.
            double rOut = radius * 0.95;
            double rIn = rOut - len;
            g.setStroke(new BasicStroke(weight));
            g.draw(new Line2D.Double(rOut * Math.cos(angle), rOut * Math.sin(angle),
                    rIn * Math.cos(angle), rIn * Math.sin(angle)));
        }

        // --- 3. Time Unit Calculation ---
        double hours = (totalSeconds / 3600.0) % 12;
        double minutes = (totalSeconds / 60.0) % 60;
        double seconds = totalSeconds % 60;

        // Angles (adjusted by -PI/2 to start at 12 o'clock)
        double hAngle = (2 * Math.PI * (hours / 12)) - (Math.PI / 2);
        double mAngle = (2 * Math.PI * (minutes / 60)) - (Math.PI / 2);
        double sAngle = (2 * Math.PI * (seconds / 60)) - (Math.PI / 2);


        // --- 4. Hands ---
        g.setColor(Color.BLACK);
        // Hour
        g.setStroke(new BasicStroke((float)(size*.03)));
        g.draw(new Line2D.Double(-radius * 0.15 * Math.cos(hAngle), -radius * 0.15 * Math.sin(hAngle),
                radius * 0.6 * Math.cos(hAngle), radius * 0.6 * Math.sin(hAngle)));
        // Minute
        g.setStroke(new BasicStroke((float)(size*.02)));
        g.draw(new Line2D.Double(-radius * 0.15 * Math.cos(mAngle), -radius * 0.15 * Math.sin(mAngle),
                radius * 0.9 * Math.cos(mAngle), radius * 0.9 * Math.sin(mAngle)));
        // Second
        g.setColor(new Color(200, 0, 0));
        g.setStroke(new BasicStroke((float)(size*.01)));
        g.draw(new Line2D.Double(-radius * 0.20 * Math.cos(sAngle), -radius * 0.20 * Math.sin(sAngle),
                radius * 0.95 * Math.cos(sAngle), radius * 0.95 * Math.sin(sAngle)));

        g.fill(new Ellipse2D.Double((-(size*.015)), (-(size*.015)), (size*.03), size*.03));

        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    public void drawSectorClock(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.translate(x, y);
        int radius = size / 2;

        // Time Units
        double hours = (totalSeconds / 3600.0) % 12;
        double minutes = (totalSeconds / 60.0) % 60;
        double seconds = totalSeconds % 60;

        // Arc extents (Negative number means Clockwise)
        // 12 o'clock is 90 degrees in Java Graphics
        double hExt = -(hours / 12.0) * 360.0;
        double mExt = -(minutes / 60.0) * 360.0;
        double sExt = -(seconds / 60.0) * 360.0;

        // Background Face
        g.setColor(new Color(230, 230, 230));
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // Draw Hour Sector (Largest / Outer)
        g.setColor(new Color(100, 150, 255, 100)); // Translucent Blue
        g.fill(new Arc2D.Double(-radius, -radius, size, size, 90, hExt, Arc2D.PIE));

        // Draw Minute Sector (Middle)
        int mRad = (int)(radius * 0.75);
        g.setColor(new Color(50, 100, 200, 150)); // Stronger Blue
        g.fill(new Arc2D.Double(-mRad, -mRad, mRad * 2, mRad * 2, 90, mExt, Arc2D.PIE));

        // Draw Second Sector (Innermost)
        int sRad = (int)(radius * 0.40);
        g.setColor(new Color(20, 50, 150, 200)); // Deepest Blue
        g.fill(new Arc2D.Double(-sRad, -sRad, sRad * 2, sRad * 2, 90, sExt, Arc2D.PIE));

        // Boundary Lines
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(2f));
        g.draw(new Ellipse2D.Double(-radius, -radius, size, size));
        g.draw(new Ellipse2D.Double(-mRad, -mRad, mRad * 2, mRad * 2));
        g.draw(new Ellipse2D.Double(-sRad, -sRad, sRad * 2, sRad * 2));

        // Restore
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * Draws an analog clock centred at (x, y) with diameter size, for the time of day
     * totalSeconds. The transform, stroke and antialias hint are saved first and put back at the
     * end. The colour and anything else this method sets stay changed on g after it returns.
     */
    public void drawNeonClockDarkMode(Graphics2D g, double totalSeconds,
                                      int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // translate to center of clock
        g.translate(x, y);
        int radius = size/2;

        // Draw neon glowing clock face background
        g.setColor(Color.BLACK);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // Draw outer glow ring (thick, semi-transparent)
        g.setColor(new Color(0, 255, 255, 50));
        g.setStroke(new BasicStroke(size * 0.08f));
        g.draw(new Ellipse2D.Double(-radius * 0.95, -radius * 0.95, radius * 1.9, radius * 1.9));

        // Draw inner neon ring
        g.setColor(Color.CYAN);
        g.setStroke(new BasicStroke(size * 0.02f));
        g.draw(new Ellipse2D.Double(-radius * 0.95, -radius * 0.95, radius * 1.9, radius * 1.9));

        // Clock angles
        double hours   = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;
        double seconds = totalSeconds % 60;

        // Java2D's y axis points down, so angle 0 is 3 o'clock and positive angles run clockwise.
        // Subtracting a quarter turn moves 0 to 12 o'clock. Example: 11700 s gives hours = 3.25
        // and hAngle = 1.7017 - 1.5708 = 0.131 rad, just past 3 o'clock.
        double hAngle = 2 * Math.PI * (hours / 12) - Math.PI / 2;
        double mAngle = 2 * Math.PI * (minutes / 60) - Math.PI / 2;
        double sAngle = 2 * Math.PI * (seconds / 60) - Math.PI / 2;

        // Function to draw neon hand with glow
        BiConsumer<Double, Color> drawGlowHand = (angle, color) -> {
            int len = (int)(radius * 0.85);
            int back = (int)(radius * 0.15);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            // Draw glow (wider, semi-transparent)
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 60));
            g.setStroke(new BasicStroke(size * 0.06f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new Line2D.Double(-back * cos, -back * sin, len * cos, len * sin));

            // Draw core (bright, thin)
            g.setColor(color);
            g.setStroke(new BasicStroke(size * 0.02f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new Line2D.Double(-back * cos, -back * sin, len * cos, len * sin));
        };

        // Draw hands with glow effect
        drawGlowHand.accept(hAngle, Color.MAGENTA);    // Hour hand - magenta
        drawGlowHand.accept(mAngle, Color.GREEN);      // Minute hand - green

        // Second hand - draw without the glow effect
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(size * 0.01f));
        double sLen = radius * 0.9;
        g.draw(new Line2D.Double(0, 0, sLen * Math.cos(sAngle), sLen * Math.sin(sAngle)));

        // Restore previous state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * Dark tactical dial with wedge-shaped hands and a digital readout. It has no second hand, but
     * the readout still shows seconds.
     */
    public void drawTacticalClockDarkMode(Graphics2D g, double totalSeconds,
                                                          int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Move to center
        g.translate(x, y);
        int radius = size / 2;

        // Background
        g.setColor(new Color(40, 40, 40));
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // Draw tactical rings
        g.setColor(new Color(60, 60, 60));
        g.setStroke(new BasicStroke(size * 0.05f));
        g.draw(new Ellipse2D.Double(-radius * 0.97, -radius * 0.97, radius * 1.94, radius * 1.94));

        // Draw hour markers (orange/amber tactical style)
        g.setColor(new Color(255, 190, 0));
        for (int i = 0; i < 12; i++) {
            // No quarter-turn offset is needed here. The twelve markers are evenly spaced, so
            // starting at 3 o'clock still covers every position.
            double angle = i * Math.PI / 6;
            double r1 = radius * 0.85;
            double r2 = radius * 0.95;
            // When i is 0, 3, 6 or 9, the marker falls on 3, 6, 9 and 12 o'clock, so all four
            // cardinal points get the thick stroke.
            float w = (i % 3 == 0) ? size * 0.04f : size * 0.015f; // Thicker at cardinal points
            g.setStroke(new BasicStroke(w));
            g.draw(new Line2D.Double(
                    r1 * Math.cos(angle), r1 * Math.sin(angle),
                    r2 * Math.cos(angle), r2 * Math.sin(angle)
            ));
        }

        // Hour angles calculation
        double hours   = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;

        double hAngle = 2 * Math.PI * (hours / 12) - Math.PI / 2;
        double mAngle = 2 * Math.PI * (minutes / 60) - Math.PI / 2;

        // Draw triangular hands
        AffineTransform handTx = g.getTransform();

        // Hour hand
        g.rotate(hAngle);

        // Hour hand shape (wider at base, tapered at tip)
        GeneralPath hHand = new GeneralPath();
        // The hand is built pointing along +x, which is where the rotation above aims it. Its base
        // is 0.04 × size wide and it tapers to a point at 0.6 radius.
        hHand.moveTo(0, size * 0.02);
        hHand.lineTo(radius * 0.6, 0);
        hHand.lineTo(0, -size * 0.02);
        hHand.closePath();

        g.setColor(Color.DARK_GRAY);
        g.fill(hHand);
        g.setColor(new Color(255, 190, 0));
        g.setStroke(new BasicStroke(1.5f));
        g.draw(hHand);

        g.setTransform(handTx); // Reset transform

        // Minute hand
        g.rotate(mAngle);

        // Minute hand shape
        GeneralPath mHand = new GeneralPath();
        // This is narrower than the hour hand (0.03 × size at the base) and longer (0.85 radius).
        mHand.moveTo(0, size * 0.015);
        mHand.lineTo(radius * 0.85, 0);
        mHand.lineTo(0, -size * 0.015);
        mHand.closePath();

        g.setColor(Color.DARK_GRAY);
        g.fill(mHand);
        g.setColor(new Color(255, 190, 0));
        // This reuses the 1.5f stroke set for the hour hand outline.
        g.draw(mHand);

        g.setTransform(handTx); // Reset transform

        // Digital readout
        g.setFont(new Font("Monospaced", Font.PLAIN, (int)(size * 0.15)));
        String timeStr = MStudioTimeFormatUtils.writeTime(totalSeconds, "HH:MM:SS");
        FontMetrics fm = g.getFontMetrics();
        g.setColor(new Color(255, 190, 0));
        // The x offset centres the text horizontally. The y value is the text baseline, placed
        // below the centre at 0.6 radius so it sits clear of the hub.
        g.drawString(timeStr, -fm.stringWidth(timeStr) / 2, (int)(radius * 0.6));

        // Restore previous state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * Orbital dial. Each hand is a dot circling the centre at its own radius. Orbit rings are
     * drawn for the hour and minute dots only.
     */
    public void drawOrbitalClockDarkMode(Graphics2D g, double totalSeconds,
                                                         int x, int y, int size){
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Move to center
        g.translate(x, y);
        int radius = size / 2;

        // Deep space background
        g.setColor(new Color(10, 15, 40));
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // Calculate angles
        double hours   = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;
        double seconds = totalSeconds % 60;

        double hAngle = 2 * Math.PI * (hours / 12) - Math.PI / 2;
        double mAngle = 2 * Math.PI * (minutes / 60) - Math.PI / 2;
        double sAngle = 2 * Math.PI * (seconds / 60) - Math.PI / 2;

        // Orbital paths - radius for each hand
        double hRad = radius * 0.45;
        double mRad = radius * 0.70;
        // The seconds dot moves on the outermost radius, inside the face edge at 1.0 radius.
        double sRad = radius * 0.90; // Second orbital radius

        // Draw orbital paths
        g.setColor(new Color(80, 100, 140));
        g.setStroke(new BasicStroke(1.0f));

        // Draw hour orbit
        g.draw(new Ellipse2D.Double(-hRad, -hRad, hRad*2, hRad*2));

        // Draw minute orbit
        g.draw(new Ellipse2D.Double(-mRad, -mRad, mRad*2, mRad*2));

        // Draw planets (hour and minute markers)
        // Hour planet
        double hx = hRad * Math.cos(hAngle);
        double hy = hRad * Math.sin(hAngle);
        double hSize = size * 0.08;

        g.setColor(new Color(255, 150, 50)); // Orange planet
        // The ellipse is offset by half its size so that the dot is centred on the computed point.
        g.fill(new Ellipse2D.Double(hx - hSize/2, hy - hSize/2, hSize, hSize));

        // Minute planet
        double mx = mRad * Math.cos(mAngle);
        double my = mRad * Math.sin(mAngle);
        double mSize = size * 0.06;

        g.setColor(new Color(100, 200, 255)); // Blue planet
        g.fill(new Ellipse2D.Double(mx - mSize/2, my - mSize/2, mSize, mSize));

        // Draw second planet
        double sx = sRad * Math.cos(sAngle);
        double sy = sRad * Math.sin(sAngle);
        double sSize = size * 0.03;

        g.setColor(Color.WHITE); // White planet for seconds
        g.fill(new Ellipse2D.Double(sx - sSize/2, sy - sSize/2, sSize, sSize));

        // Center star
        g.setColor(new Color(255, 255, 200, 50));
        g.fill(new Ellipse2D.Double(-size * 0.06, -size * 0.06, size * 0.12, size * 0.12));
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(-size * 0.02, -size * 0.02, size * 0.04, size * 0.04));

        // Restore previous state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    // Modern futuristic clock
    public void drawFuturisticClock(Graphics2D g, double totalSeconds,
                                    int x, int y,int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        // Set quality hints
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        // Calculate time values
        double hours = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;
        double seconds = totalSeconds % 60;

        // Angles for arcs (start at top, negative for clockwise)
        int startAngle = 90; // Top of the circle
        // The int cast truncates toward zero. At the exact start of a period the extent is 0 and
        // no arc is drawn.
        int hourArc = (int)(-(hours / 12) * 360);
        int minuteArc = (int)(-(minutes / 60) * 360);
        int secondArc = (int)(-(seconds / 60) * 360);

        // Convert x, y to use as center point - translate to center of component
        g.translate(x, y);

        // Define arc dimensions and properties using the size parameter
        int hourRadius = (int)(size * 0.28);    // ~210 for 750px
        // Each radius is cast to int. For example, size 750 gives 210, 285 and 360.
        int minuteRadius = (int)(size * 0.38);  // ~285 for 750px
        int secondRadius = (int)(size * 0.48);  // ~360 for 750px

        // The Math.max floors keep strokes visible on small clocks. For example, size 20 gives 20
        // × 0.02 = 0.4 for the second stroke, raised to 1.
        Stroke hourStroke = new BasicStroke(Math.max(2, size * 0.08f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Stroke minuteStroke = new BasicStroke(Math.max(1.5f, size * 0.05f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Stroke secondStroke = new BasicStroke(Math.max(1, size * 0.02f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        // Draw inactive background tracks, semi-transparent
        g.setColor(new Color(100, 100, 100, 80));
        // Background tracks (full circles) - centered at origin
        g.setStroke(hourStroke);
        // Full grey tracks are drawn first so the coloured progress arcs are painted over them.
        g.drawOval(-hourRadius, -hourRadius, hourRadius*2, hourRadius*2);
        g.setStroke(minuteStroke);
        g.drawOval(-minuteRadius, -minuteRadius, minuteRadius*2, minuteRadius*2);
        g.setStroke(secondStroke);
        g.drawOval(-secondRadius, -secondRadius, secondRadius*2, secondRadius*2);

        // Draw active progress arcs - centered at origin
        g.setColor(new Color(0, 150, 255)); // Bright blue for seconds
        g.setStroke(secondStroke);
        g.drawArc(-secondRadius, -secondRadius, secondRadius*2, secondRadius*2, startAngle, secondArc);

        g.setColor(new Color(0, 200, 150)); // Green for minutes
        g.setStroke(minuteStroke);
        g.drawArc(-minuteRadius, -minuteRadius, minuteRadius*2, minuteRadius*2, startAngle, minuteArc);

        g.setColor(new Color(255, 150, 0)); // Orange for hours
        g.setStroke(hourStroke);
        g.drawArc(-hourRadius, -hourRadius, hourRadius*2, hourRadius*2, startAngle, hourArc);

        // Draw digital time display in center
        String timeString = MStudioTimeFormatUtils.writeTime(totalSeconds, "HH:MM:SS");

        g.setColor(Color.WHITE);
        g.setFont(new Font("Monospaced", Font.BOLD, (int)(size * 0.15))); // Scale font size
        FontMetrics fm = g.getFontMetrics();
        int textWidth = fm.stringWidth(timeString);
        // drawString places the text by its baseline. Lowering it by a third of the ascent brings
        // the digits close to the vertical centre.
        g.drawString(timeString, -textWidth/2, fm.getAscent()/3); // Roughly centered vertically

        // Restore previous state
        g.setTransform(oldTransform);

        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);

    }

    /**
     * Light analog dial with 60 ticks and curved hands.
     */
    public void drawClassicClock(Graphics2D g, double totalSeconds,
                                 int x, int y, int size){
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        // Calculate time values
        double hours = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;
        double seconds = totalSeconds % 60;

        // Angles for hands (0° at top, clockwise)
        double hourAngle = Math.PI * 2 * (hours / 12) - Math.PI/2;
        double minuteAngle = Math.PI * 2 * (minutes / 60) - Math.PI/2;
        double secondAngle = Math.PI * 2 * (seconds / 60) - Math.PI/2;

        // Move to center - use x,y as center point
        g.translate(x, y);

        // Calculate radius based on size parameter
        int radius = size / 2;

        // Draw clock face
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(Math.max(1, size * 0.02f)));
        g.draw(new Ellipse2D.Double(-radius, -radius, size, size));

        // Draw minute ticks - larger for 5-minute marks
        for (int i = 0; i < 60; i++) {
            // Dividing by 60.0 keeps the division in floating point. Integer division i / 60 would
            // put all 60 ticks at the same angle.
            double angle = Math.PI * 2 * (i / 60.0) - Math.PI/2;
            double startX, startY, endX, endY;

            // Every fifth tick is longer (starting at 0.88 radius instead of 0.94) and thicker.
            // All ticks end on the rim.
            if (i % 5 == 0) {
                // Major tick (5-minute mark)
                g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.025f)));
                double innerRadius = radius * 0.88;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
            } else {
                // Minor tick (minute mark)
                g.setStroke(new BasicStroke(Math.max(1, size * 0.01f)));
                double innerRadius = radius * 0.94;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
            }

            endX = radius * Math.cos(angle);
            endY = radius * Math.sin(angle);

            g.draw(new Line2D.Double(startX, startY, endX, endY));
        }

        // Save current transform before drawing hands
        AffineTransform originalHandTransform = g.getTransform();

        // Draw hour hand
        g.rotate(hourAngle);
        g.setColor(Color.BLACK);

        // Create a more stylish hour hand (wider in the middle)
        GeneralPath hourHand = new GeneralPath();
        float hhLength = radius * 0.55f;
        float hhWidth = size * 0.04f;

        hourHand.moveTo(0, 0);
        // The two quadratic curves form a lens from the centre to the tip. A quadratic reaches
        // only half its control offset, so the widest half-width is hhWidth / 2, which is 0.02 ×
        // size.
        hourHand.quadTo(hhLength * 0.8f, -hhWidth, hhLength, 0);
        hourHand.quadTo(hhLength * 0.8f, hhWidth, 0, 0);

        g.fill(hourHand);

        // Reset transform
        g.setTransform(originalHandTransform);

        // Draw minute hand
        g.rotate(minuteAngle);

        float mhLength = radius * 0.8f;
        float mhWidth = size * 0.03f;

        GeneralPath minuteHand = new GeneralPath();
        minuteHand.moveTo(0, 0);
        minuteHand.quadTo(mhLength * 0.9f, -mhWidth, mhLength, 0);
        minuteHand.quadTo(mhLength * 0.9f, mhWidth, 0, 0);

        g.fill(minuteHand);

        // Reset transform
        g.setTransform(originalHandTransform);

        // Draw second hand (red)
        g.rotate(secondAngle);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(Math.max(1, size * 0.01f)));

        // Counterweight at the end, plus long hand
        float shLength = radius * 0.85f;
        float shBackLength = radius * 0.15f;

        // The line passes through the centre so the hand has a short tail behind the pivot.
        g.draw(new Line2D.Double(-shBackLength, 0, shLength, 0));
        // The counterweight disc, 0.04 × size across, is centred on the tail end at -shBackLength.
        g.fill(new Ellipse2D.Double(-shBackLength - size*0.02, -size*0.02, size*0.04, size*0.04));

        // Reset transform
        g.setTransform(originalHandTransform);

        // Restore original state
        g.setTransform(oldTransform);

        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);

    }

    /**
     * Same layout and proportions as drawClassicClock, with a grey face instead of a white one.
     * Keep the two in step when changing the geometry.
     */
    public void drawClassicClockDarkMode(Graphics2D g, double totalSeconds,
                                    int x, int y, int size){
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        // Calculate time values
        double hours = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;
        double seconds = totalSeconds % 60;

        // Angles for hands (0° at top, clockwise)
        double hourAngle = Math.PI * 2 * (hours / 12) - Math.PI/2;
        double minuteAngle = Math.PI * 2 * (minutes / 60) - Math.PI/2;
        double secondAngle = Math.PI * 2 * (seconds / 60) - Math.PI/2;

        // Move to center - use x,y as center point
        g.translate(x, y);

        // Calculate radius based on size parameter
        int radius = size / 2;

        // Draw clock face
        g.setColor(Color.GRAY);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(Math.max(1, size * 0.02f)));
        g.draw(new Ellipse2D.Double(-radius, -radius, size, size));

        // Draw minute ticks - larger for 5-minute marks
        for (int i = 0; i < 60; i++) {
            // The division by 60.0 is floating point on purpose, so each tick gets its own angle.
            double angle = Math.PI * 2 * (i / 60.0) - Math.PI/2;
            double startX, startY, endX, endY;

            if (i % 5 == 0) {
                // Major tick (5-minute mark)
                g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.025f)));
                double innerRadius = radius * 0.88;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
            } else {
                // Minor tick (minute mark)
                g.setStroke(new BasicStroke(Math.max(1, size * 0.01f)));
                double innerRadius = radius * 0.94;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
            }

            endX = radius * Math.cos(angle);
            endY = radius * Math.sin(angle);

            g.draw(new Line2D.Double(startX, startY, endX, endY));
        }

        // Save current transform before drawing hands
        AffineTransform originalHandTransform = g.getTransform();

        // Draw hour hand
        g.rotate(hourAngle);
        g.setColor(Color.BLACK);

        // Create a more stylish hour hand (wider in the middle)
        GeneralPath hourHand = new GeneralPath();
        float hhLength = radius * 0.55f;
        float hhWidth = size * 0.04f;

        hourHand.moveTo(0, 0);
        // This makes the same lens-shaped hand as the light dial, with half-width 0.02 × size at
        // its widest.
        hourHand.quadTo(hhLength * 0.8f, -hhWidth, hhLength, 0);
        hourHand.quadTo(hhLength * 0.8f, hhWidth, 0, 0);

        g.fill(hourHand);

        // Reset transform
        g.setTransform(originalHandTransform);

        // Draw minute hand
        g.rotate(minuteAngle);

        float mhLength = radius * 0.8f;
        float mhWidth = size * 0.03f;

        GeneralPath minuteHand = new GeneralPath();
        minuteHand.moveTo(0, 0);
        minuteHand.quadTo(mhLength * 0.9f, -mhWidth, mhLength, 0);
        minuteHand.quadTo(mhLength * 0.9f, mhWidth, 0, 0);

        g.fill(minuteHand);

        // Reset transform
        g.setTransform(originalHandTransform);

        // Draw second hand (red)
        g.rotate(secondAngle);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(Math.max(1, size * 0.01f)));

        // Counterweight at the end, plus long hand
        float shLength = radius * 0.85f;
        float shBackLength = radius * 0.15f;

        g.draw(new Line2D.Double(-shBackLength, 0, shLength, 0));
        // The counterweight disc is centred on the tail end of the second hand.
        g.fill(new Ellipse2D.Double(-shBackLength - size*0.02, -size*0.02, size*0.04, size*0.04));

        // Reset transform
        g.setTransform(originalHandTransform);

        // Restore original state
        g.setTransform(oldTransform);

        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);

    }

    /**
     * Modern clock face in light mode.
     */
    public void drawModernClock(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Hours, minutes and seconds are continuous fractions, so every hand sweeps smoothly. For
        // example, 5400 s gives hours 1.5 and minutes 30. A negative totalSeconds gives negative
        // remainders, and the hands turn the other way from 12.
        double hours = (totalSeconds / 3600.0) % 12;
        double minutes = (totalSeconds / 60.0) % 60;
        double seconds = totalSeconds % 60;

        double hourAngle = 2 * Math.PI * (hours / 12.0);
        double minuteAngle = 2 * Math.PI * (minutes / 60.0);
        double secondAngle = 2 * Math.PI * (seconds / 60.0);

        g.translate(x, y);
        // After this rotation, angle 0 and the +x axis point to 12 o'clock. The hand rectangles
        // are therefore laid along +x, and positive angles turn clockwise in screen space.
        g.rotate(-Math.PI / 2); // 12 o'clock position

        int radius = size / 2;

        // 1. Draw white circular clock face
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // 2. Draw 12 dark hour ticks on the white face
        g.setColor(Color.BLACK);
        // This holds the translated and rotated base frame. Each tick loop and each hand restores
        // it, so their rotations never add up.
        AffineTransform originalTickTransform = g.getTransform();
        float tickWidth = size * 0.025f;
        float tickHeight = size * 0.08f;
        for (int i = 0; i < 12; i++) {
            // The tick runs from the rim inward along -y. In the rotated frame, -y points to 9
            // o'clock, so the first tick lands at 9 rather than 12. The 12 ticks are evenly
            // spaced, so the full set looks the same.
            g.fill(new Rectangle2D.Double(-tickWidth / 2, -radius, tickWidth, tickHeight));
            g.rotate(Math.PI / 6); // Rotate 30 degrees
        }
        // This resets the 12 × 30° rotation (a full turn) and removes any floating-point drift
        // before the hands are drawn.
        g.setTransform(originalTickTransform);

        // 3. Draw hour hand (black)
        g.rotate(hourAngle);
        float hhWidth = size * 0.06f;
        float hhLength = radius * 0.5f;
        g.fill(new Rectangle2D.Double(0, -hhWidth / 2, hhLength, hhWidth));
        g.setTransform(originalTickTransform);

        // 4. Draw minute hand (black)
        g.rotate(minuteAngle);
        float mhWidth = size * 0.04f;
        float mhLength = radius * 0.8f;
        g.fill(new Rectangle2D.Double(0, -mhWidth / 2, mhLength, mhWidth));
        g.setTransform(originalTickTransform);

        // 5. Draw a vibrant blue second hand
        g.rotate(secondAngle);
        g.setColor(new Color(0, 180, 216)); // vibrant blue
        g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.015f)));
        float shLength = radius * 0.85f;
        g.draw(new Line2D.Double(0, 0, shLength, 0));
        g.setTransform(originalTickTransform);

        // 6. Draw dark center cap pin on top
        g.setColor(Color.BLACK);
        double pinRadius = size * 0.04;
        g.fill(new Ellipse2D.Double(-pinRadius, -pinRadius, pinRadius * 2, pinRadius * 2));

        // Restore Graphics2D state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * Dark-mode compatible modern clock.
     */
    public void drawModernClockDarkMode(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        double hours = (totalSeconds / 3600.0) % 12;
        double minutes = (totalSeconds / 60.0) % 60;
        double seconds = totalSeconds % 60;

        double hourAngle = 2 * Math.PI * (hours / 12.0);
        double minuteAngle = 2 * Math.PI * (minutes / 60.0);
        double secondAngle = 2 * Math.PI * (seconds / 60.0);

        g.translate(x, y);
        g.rotate(-Math.PI / 2); // 12 o'clock position

        int radius = size / 2;

        // 1. Draw classic Dark Gray clock face
        g.setColor(Color.DARK_GRAY);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // 2. Draw the 12 hour ticks in black
        g.setColor(Color.BLACK);
        AffineTransform originalTickTransform = g.getTransform();
        float tickWidth = size * 0.025f;
        float tickHeight = size * 0.08f;
        for (int i = 0; i < 12; i++) {
            g.fill(new Rectangle2D.Double(-tickWidth / 2, -radius, tickWidth, tickHeight));
            g.rotate(Math.PI / 6); // Rotate 30 degrees
        }
        g.setTransform(originalTickTransform);

        // 3. Draw hour hand (Black)
        g.rotate(hourAngle);
        float hhWidth = size * 0.06f;
        float hhLength = radius * 0.5f;
        g.fill(new Rectangle2D.Double(0, -hhWidth / 2, hhLength, hhWidth));
        g.setTransform(originalTickTransform);

        // 4. Draw minute hand (Black)
        g.rotate(minuteAngle);
        float mhWidth = size * 0.04f;
        float mhLength = radius * 0.8f;
        g.fill(new Rectangle2D.Double(0, -mhWidth / 2, mhLength, mhWidth));
        g.setTransform(originalTickTransform);

        // 5. Draw a vibrant blue second hand
        g.rotate(secondAngle);
        g.setColor(new Color(0, 180, 216)); // vibrant blue
        g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.015f)));
        float shLength = radius * 0.85f;
        g.draw(new Line2D.Double(0, 0, shLength, 0));
        g.setTransform(originalTickTransform);

        // 6. Draw dark center cap pin on top
        g.setColor(Color.BLACK);
        double pinRadius = size * 0.04;
        g.fill(new Ellipse2D.Double(-pinRadius, -pinRadius, pinRadius * 2, pinRadius * 2));

        // Restore Graphics2D state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * SBB-style station clock for dark mode; the second hand completes its
     * sweep in 58.5 seconds and waits at 12 until the minute is over.
     */
    public void drawSbbClockDarkMode(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Whole minutes are taken before reducing, so the minute and hour hands jump once per
        // minute instead of creeping. For example, 3725.4 s gives currentMinute 62, displayMinutes
        // 2 and displayHours about 1.033.
        double secondsOnly = totalSeconds % 60.0;
        int currentMinute = (int) (totalSeconds / 60.0);
        double displayMinutes = currentMinute % 60;
        double displayHours = ((double) currentMinute / 60.0) % 12.0;

        // The second hand covers a full turn in 58.5 s. From 58.5 s to 60 s the progress is at
        // least 1.0 and the hand is held at 12, giving the pause before the minute hand jumps.
        double secondHandProgress = secondsOnly / 58.5;
        double secondAngle = (secondHandProgress >= 1.0) ? -Math.PI / 2 : 2 * Math.PI * secondHandProgress - Math.PI / 2;

        // This face is not rotated, so angle 0 points to 3 o'clock. Subtracting 15 minutes (or 3
        // hours for the hour hand) moves zero to 12. For example, displayMinutes 0 gives -π/2,
        // pointing straight up.
        double minuteAngle = 2 * Math.PI * (displayMinutes - 15.0) / 60.0;
        double hourAngle = 2 * Math.PI * (displayHours - 3.0) / 12.0;

        g.translate(x, y);

        int radius = size / 2;

        // Design Colors (Dark mode compatible: dark body, light accents)
        Color faceColor = new Color(45, 45, 45); // dark charcoal body
        Color markColor = new Color(220, 220, 220); // off-white tick marks
        Color bezelColor = new Color(120, 120, 120); // gray bezel

        float tickEndRadius = radius;
        // The face extends 4% of size beyond the tick radius, so the bezel ring sits outside the
        // tick marks.
        float faceRadius = radius + size * 0.04f;

        // 1. Draw dark background face + ring
        g.setColor(faceColor);
        g.fill(new Ellipse2D.Double(-faceRadius, -faceRadius, faceRadius * 2, faceRadius * 2));
        g.setColor(bezelColor);
        g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.025f)));
        g.draw(new Ellipse2D.Double(-faceRadius, -faceRadius, faceRadius * 2, faceRadius * 2));

        // 2. Draw tick scales (light color accents)
        g.setColor(markColor);
        for (int i = 0; i < 60; i++) {
            double angle = (2 * Math.PI * i) / 60.0;
            double startX, startY, endX, endY;
            if (i % 5 == 0) {
                g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.035f)));
                double innerRadius = tickEndRadius - size * 0.10;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
                endX = tickEndRadius * Math.cos(angle);
                endY = tickEndRadius * Math.sin(angle);
                g.draw(new Line2D.Double(startX, startY, endX, endY));
            } else {
                g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.015f)));
                double innerRadius = tickEndRadius - size * 0.03;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
                endX = tickEndRadius * Math.cos(angle);
                endY = tickEndRadius * Math.sin(angle);
                g.draw(new Line2D.Double(startX, startY, endX, endY));
            }
        }

        // 3. Draw "a.m." / "p.m." text indicator
        double hourOfDay = (totalSeconds / 3600.0) % 24;
        String ampmText = hourOfDay < 12.0 ? "a.m." : "p.m.";
        g.setFont(new Font("SansSerif", Font.BOLD, (int) (size * 0.125)));
        FontMetrics fm = g.getFontMetrics();
        int textWidth = fm.stringWidth(ampmText);
        g.drawString(ampmText, -textWidth / 2, radius / 2);

        // 4. Draw hour hand
        g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.055f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Double(
                -(radius * 0.15) * Math.cos(hourAngle), -(radius * 0.15) * Math.sin(hourAngle),
                (radius * 0.65) * Math.cos(hourAngle), (radius * 0.65) * Math.sin(hourAngle)));

        // 5. Draw minute hand
        g.setStroke(new BasicStroke(Math.max(1.2f, size * 0.05f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Double(
                -(radius * 0.2) * Math.cos(minuteAngle), -(radius * 0.2) * Math.sin(minuteAngle),
                (radius * 0.92) * Math.cos(minuteAngle), (radius * 0.92) * Math.sin(minuteAngle)));

        // 6. Draw second hand with counterweight and a circle at its tip (red)
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.018f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        int secondHandLength = (int) (radius * 0.70);
        int secondHandBackLength = (int) (radius * 0.18);
        // The tip is rounded to whole pixels, and the tip circle uses the same rounded point, so
        // the circle stays centred on the line end.
        int endX = (int) (secondHandLength * Math.cos(secondAngle));
        int endY = (int) (secondHandLength * Math.sin(secondAngle));

        g.draw(new Line2D.Double(
                -secondHandBackLength * Math.cos(secondAngle), -secondHandBackLength * Math.sin(secondAngle),
                endX, endY));

        double circleRadius = Math.max(1.5, size * 0.045);
        g.fill(new Ellipse2D.Double(endX - circleRadius, endY - circleRadius, circleRadius * 2, circleRadius * 2));

        // Restore Graphics2D configurations
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * Each network layer gets its own per-link attribute map, created on first request. A null
     * layer shares the map stored under the empty-string key. The maps are concurrent, so they can
     * be read and written from several threads.
     */
    public Map<Id<Link>, Map<String, Object>> getDynamicAttributeCache(NetworkLayer networkLayer) {
        String key = networkLayer != null ? networkLayer.getLayerId() : "";
        return dynamicAttributeCaches.computeIfAbsent(key, id -> new ConcurrentHashMap<>());
    }

    public LegendPainter getLegendPainter() {
        return legendPainter;
    }

    public MapDecorationsPainter getDecorationsPainter() {
        return decorationsPainter;
    }

    /**
     * Pending labels are drawn greedily in descending priority. Any label whose screen box
     * overlaps an already-drawn label is dropped. screenLabelBounds is not cleared here, so boxes
     * drawn earlier still block new labels until it is cleared elsewhere.
     */
    public void flushLabels() {
        if (pendingLabels.isEmpty()) {
            return;
        }
        // While shouldFreezeCaches() is true, queued labels are discarded without drawing, so they
        // do not pile up for a later frame.
        if (shouldFreezeCaches()) {
            pendingLabels.clear();
            return;
        }
        Collections.sort(pendingLabels);
        for (PendingLabel pl : pendingLabels) {
            // The cap is checked before each label. Once more than 3000 boxes are stored, all
            // remaining lower-priority labels are skipped. The check is O(n) per label, so the cap
            // also bounds the quadratic collision cost.
            if (screenLabelBounds.size() > 3000) {
                break; // cap the number of drawn labels
            }
            boolean collision = false;
            for (Rectangle2D existing : screenLabelBounds) {
                if (pl.screenBounds.intersects(existing)) {
                    collision = true;
                    break;
                }
            }
            if (!collision) {
                pl.drawCommand.run();
                screenLabelBounds.add(pl.screenBounds);
            }
        }
        pendingLabels.clear();
    }
}
