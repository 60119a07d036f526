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

public class QuavaRioPainter {

    // --- Core References ---
    private final QuavaRioPanel panel;
    private final LegendPainter legendPainter;
    private final MapDecorationsPainter decorationsPainter;

    // --- Memory Caches ---
    private final List<Rectangle2D> screenLabelBounds = new ArrayList<>();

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
            // Higher priority value comes first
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

        LayerDrawList drawList = null;                 // the layer's link shapes
        float lastWidthUnit = Float.NaN;               // the unit those shapes were built for

        /** On-screen line-width size-step rasterizer - see {@link SizeStep}. */
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, LinkCache> linkCaches = new HashMap<>();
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

        /** On-screen size-step rasterizer - see {@link SizeStep}. */
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, FacilityCache> facilityCaches = new HashMap<>();

    private FacilityCache facilityCacheFor(String layerId) {
        return facilityCaches.computeIfAbsent(layerId, id -> new FacilityCache());
    }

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

        LayerDrawList drawList = null;

        /** On-screen radius size-step rasterizer - see {@link SizeStep}. */
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, NodeCache> nodeCaches = new HashMap<>();
    private static final class ActivityCache {
        BufferedImage image = null;
        double lastViewX = 0;
        double lastViewY = 0;
        double lastViewScale = 0;
        int lastWidth = 0;
        int lastHeight = 0;
        double lastSize = -1.0;

        double lastPaintedTime = -1.0;
        final Set<ActivityAnalysisHandler.PersonActivityInfo> visible = new HashSet<>();
    }
    private final Map<String, ActivityCache> activityCaches = new HashMap<>();

    private ActivityCache activityCacheFor(String layerId) {
        return activityCaches.computeIfAbsent(layerId, id -> new ActivityCache());
    }
    private Map<String, BufferedImage> iconSpriteCache = new HashMap<>();
    private Map<ActivityAnalysisHandler.PersonActivityInfo, StyleRule> activityStyleCache = new IdentityHashMap<>();
    private final Map<String, Map<Id<Link>, Map<String, Object>>> dynamicAttributeCaches = new ConcurrentHashMap<>();
    private boolean isContinuousUpdateRequired = false;

    // bitmap caches for the plan overlay layers, keyed by layer id
    private static final class PlanLegCache {
        BufferedImage image = null;
        double lastViewX = 0.0, lastViewY = 0.0;
        double lastViewScale = 0.0;
        int lastWidth = 0, lastHeight = 0;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;

        LayerDrawList drawList = null;
        float lastLegWidth = Float.NaN;             // the leg width those shapes were built for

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

        LayerDrawList drawList = null;
        double lastSize = Double.NaN;           // the size those shapes were built for

        /** On-screen marker-size size-step rasterizer - see {@link SizeStep}. */
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, PlanActCache> planActCaches = new HashMap<>();
    private PlanActCache planActCacheFor(String layerId) {
        return planActCaches.computeIfAbsent(layerId, id -> new PlanActCache());
    }
    private long lastComparisonTimeBin = -1;

    // Cache für das gezeichnete Bild
    private static final class TransitCache {
        BufferedImage image = null;

        // the view transform the buffer's content was drawn for
        double snapshotCx = 0, snapshotCy = 0, snapshotScale = 0;
        double snapshotDevScale = 1.0;
        int snapshotPanelWidth = 0, snapshotPanelHeight = 0;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;

        // the line width every cached shape was built for
        double lastLineWidth = -1.0;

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
    private static final class PolygonCache {
        BufferedImage image = null;
        double lastViewX = 0.0;
        double lastViewY = 0.0;
        double lastScale = 0.0;
        int lastWidth = 0;
        int lastHeight = 0;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;
    }
    private final Map<String, PolygonCache> polygonCaches = new HashMap<>();
    private PolygonCache polygonCacheFor(String layerId) {
        return polygonCaches.computeIfAbsent(layerId, id -> new PolygonCache());
    }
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

    // One cache per (row, layer id).
    private static final class RowCache {
        BufferedImage image = null;
        double lastViewX = 0.0;
        double lastViewY = 0.0;
        double lastViewScale = 0.0;
        int lastWidth = 0;
        int lastHeight = 0;
        long lastTimeBin = -1;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;

        LayerDrawList drawList = null;

        // the world-per-pixel unit those shapes were built for
        float lastUnit = Float.NaN;

        /** On-screen size-step rasterizer - see {@link SizeStep}. */
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, RowCache> tripZoneCaches = new HashMap<>();    // Trips: Origins/Dests
    private final Map<String, RowCache> tripFlowCaches = new HashMap<>();    // Trips: Flow
    private final Map<String, RowCache> tripRawCaches = new HashMap<>();     // Trips: Raw
    private final Map<String, RowCache> legZoneCaches = new HashMap<>();     // Legs: Origins/Dests
    private final Map<String, RowCache> legFlowCaches = new HashMap<>();     // Legs: Flow
    private final Map<String, RowCache> legRawCaches = new HashMap<>();      // Legs: Raw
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
    private final Map<String, Boolean> lastDrawDrtFlowsState = new HashMap<>();
    private final Map<String, Boolean> lastDrawTripFlowsState = new HashMap<>();
    private final Map<String, Boolean> lastDrawLegFlowsState = new HashMap<>();
    private final Map<String, Boolean> lastDrawFlowDiffState = new HashMap<>();

    private static final int TILE_SIZE = 256;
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

    /** State of the background size step of one cached layer. */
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
}
