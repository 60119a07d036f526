package de.quavario.studio;

import de.quavario.studio.style.StyleRule;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A recorded list of map symbols, stored columnar: one entry per field in
 * a set of parallel primitive arrays instead of an object per symbol.
 *
 * <p>Drawing reuses its shape objects (Ellipse2D, Line2D, paths) across
 * entries and rebuilds the stroke only when width, dash or kind changes.
 */
final class LayerDrawList {

    private static final byte LINE = 0, SHAPE = 1, DISC = 2, FIXED_LINE = 3,
            FIXED_SQUARE = 4, ARROW = 5, FLOW = 6, POLYLINE_BUTT = 7, POLYLINE_ROUND = 8,
            XY_MARK = 9;

    /** {@link #xyMark} shape codes (stored in the flags column). */
    static final byte XY_CIRCLE = 0, XY_SQUARE = 1, XY_TRIANGLE = 2;
    /** Added to an XY_MARK's flag byte: draw an enlarged highlight instead of the plain mark. */
    static final byte XY_HIGHLIGHT = 4;

    /** FLOW flag bits. An unforced flow thinner than 0.05 pixels is skipped. */
    static final byte FLOW_FORCED = 1, FLOW_BOTH_WAYS = 2;
    /** How far a flow bulges out of the straight line between its ends, as a fraction of its length. */
    private static final double FLOW_CURVE_FACTOR = 0.15;

    /**
     * Layers with fewer entries than this rasterize on a single thread.
     * Fanning out over strips only pays once rasterization outweighs the
     * per-thread Graphics2D setup and the extent pass.
     */
    static int parallelFrom = 2000;
    /** Below this many rows per strip the pass-per-strip overhead outweighs the win. */
    private static final int MIN_STRIP_ROWS = 32;
    /** Raster threads; the quavario.rasterThreads property overrides the processor count. */
    private static final int THREADS = Math.max(1,
            Integer.getInteger("quavario.rasterThreads", Runtime.getRuntime().availableProcessors()));
    /** Fixed per-entry cost, in pixels, added to each entry's work estimate. */
    private static final double SETUP_PIXELS = 40;

    /** Entries between cancellation checks in a strip; a power of two, used as a mask. */
    private static final int CANCEL_STRIDE = 512;

    /** Daemon pool shared by all layers; a redraw blocks on its own layer's strips. */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(THREADS, runnable -> {
        // Daemon threads keep an idle pool from holding the JVM open at exit.
        Thread t = new Thread(runnable, "map-raster");
        t.setDaemon(true);
        return t;
    });

    @FunctionalInterface
    interface ShapeDrawer {
        void draw(Graphics2D g, StyleRule shape, float size);
    }

    // Parallel columns; capacity grows by doubling.
    private byte[] kind = new byte[1024];
    private double[] ax = new double[1024], ay = new double[1024];
    private double[] bx = new double[1024], by = new double[1024];
    private Color[] color = new Color[1024];
    private float[] factor = new float[1024];
    private StyleRule[] rule = new StyleRule[1024];
    private float[] dash = new float[1024];
    private byte[] flags = new byte[1024];
    // POLYLINE: vertices interleaved x,y in a shared array; polyFrom[i] is where
    // entry i's run starts, polyCount[i] its vertex count.
    private int[] polyFrom = new int[1024], polyCount = new int[1024];
    private double[] points = new double[4096];
    private int pointsUsed = 0;
    /** World units per screen pixel captured when the last flow was recorded; sizes FLOW pixel widths in world units. */
    private float flowWorldPerPixel = 1f;
    /** Rotation (radians) applied to square XY marks when drawing. */
    private double xyRotation = 0;

    void setXyRotation(double angle) {
        xyRotation = angle;
    }

    private int size = 0;
    // Consecutive symbols almost always carry the same color; a null color
    // repeats the previous one, starting from WHITE.
    private Color lastColor = Color.WHITE;
    // Set by callers when this list cannot be replayed.
    private boolean cannotReplay = false;

    /** Recorded entry count. */
    int size() {
        return size;
    }

    /**
     * Predicted rasterize time for this list at {@code unit}, from the last
     * measured pass: scaled by the square of the unit ratio when {@code unit}
     * grew, the measured time otherwise. {@code 0} before any pass has been
     * measured.
     */
    long expectedRasterNanos(float unit) {
        // The volatile fields are read once into locals so the check and the scaling use a
        // consistent pair.
        long last = lastRasterNanos;
        float base = lastRasterUnit;
        // Before any pass the unit is NaN, so the comparison fails and the result is 0. A smaller
        // or equal unit returns the measured time unchanged.
        if (base > 0 && unit > base) {
            // Cost grows with area, hence the square. For example, a unit going from 1 to 2
            // predicts four times the last time.
            double ratio = unit / base;
            // The cap keeps the cast from a very large product within range of a long.
            return (long) Math.min(Long.MAX_VALUE / 2, last * ratio * ratio);
        }
        return last;
    }

    // Last measured rasterize pass and the unit it ran at, written after a
    // completed pass; 0 means not yet measured.
    private volatile long lastRasterNanos = 0;
    private volatile float lastRasterUnit = Float.NaN;

    boolean cannotReplay() {
        return cannotReplay;
    }

    void markCannotReplay() {
        this.cannotReplay = true;
    }

    void line(double x1, double y1, double x2, double y2, Color c, float width) {
        int i = add(LINE, c, width);
        ax[i] = x1;
        ay[i] = y1;
        bx[i] = x2;
        by[i] = y2;
    }

    /**
     * @param size symbol size factor, multiplied by the unit when drawn
     */
    void shape(double cx, double cy, Color c, StyleRule shape, float size) {
        int i = add(SHAPE, c, size);
        ax[i] = cx;
        ay[i] = cy;
        this.rule[i] = shape;
    }

    void disc(double cx, double cy, Color c, float screenDiameter) {
        int i = add(DISC, c, screenDiameter);
        ax[i] = cx;
        ay[i] = cy;
    }

    /**
     * A line whose stroke width is fixed (not multiplied by the unit), with an
     * optional dash length.
     *
     * @param dashPitchPixels dash and gap length, or 0 for solid
     */
    void fixedLine(double x1, double y1, double x2, double y2, Color c, float width, float dashPitchPixels) {
        int i = add(FIXED_LINE, c, width);
        ax[i] = x1;
        ay[i] = y1;
        bx[i] = x2;
        by[i] = y2;
        dash[i] = dashPitchPixels;
    }

    /** A filled square whose side is fixed (not multiplied by the unit). */
    void fixedSquare(double cx, double cy, Color c, float sizePixels) {
        int i = add(FIXED_SQUARE, c, sizePixels);
        ax[i] = cx;
        ay[i] = cy;
    }

    /**
     * A straight arrow from (x1,y1) to (x2,y2) with the shaft trimmed at its
     * head. Stroke width and head size scale with the unit.
     */
    void arrow(double x1, double y1, double x2, double y2, Color c, float width) {
        int i = add(ARROW, c, width);
        ax[i] = x1;
        ay[i] = y1;
        bx[i] = x2;
        by[i] = y2;
    }

    /**
     * A curved arrow from (x1,y1) to (x2,y2), head at the end. The curvature
     * is deterministic in the two endpoints.
     *
     * @param widthPixels stroke width factor in screen pixels, multiplied by the unit
     * @param flags bitwise OR of {@link #FLOW_BOTH_WAYS} and {@link #FLOW_FORCED}
     * @param worldPerPixel world units one screen pixel spans at record time
     */
    void flow(double x1, double y1, double x2, double y2, Color c, float widthPixels, byte flags,
            double worldPerPixel) {
        int i = add(FLOW, c, widthPixels);
        ax[i] = x1;
        ay[i] = y1;
        bx[i] = x2;
        by[i] = y2;
        this.flags[i] = flags;
        // A single value is shared by all flows in the list. Each call overwrites it, so the last
        // recorded flow sets the scale for every FLOW.
        this.flowWorldPerPixel = (float) worldPerPixel;
    }

    /** A polyline. Vertices are copied in, so callers can reuse their array.
        The color is inherited: pass null to keep the previous symbol's.
        @param round round caps instead of butt caps; joins are always round. */
    void polyline(double[] xy, int count, Color c, float width, boolean round) {
        int i = add(round ? POLYLINE_ROUND : POLYLINE_BUTT, c, width);
        // The point array doubles until the run fits, independently of the per-entry columns.
        while (pointsUsed + count * 2 > points.length) {
            points = java.util.Arrays.copyOf(points, points.length * 2);
        }
        System.arraycopy(xy, 0, points, pointsUsed, count * 2);
        // Vertices stay in one shared array; each entry keeps only its offset and count.
        polyFrom[i] = pointsUsed;
        polyCount[i] = count;
        pointsUsed += count * 2;
        // The first vertex is read directly from the caller's array, so count must be at least 1.
        ax[i] = xy[0];
        ay[i] = xy[1]; // anchor = first vertex so extents can stand in for the run
        bx[i] = xy[0];
        by[i] = xy[1];
    }

    /**
     * A scatter mark at (x,y): circle, square or triangle.
     *
     * @param size mark radius factor, multiplied by the unit; pass 0 for the
     *        highlight's minimum alone
     * @param shapeCode XY_CIRCLE, XY_SQUARE or XY_TRIANGLE, optionally OR'd
     *        with {@link #XY_HIGHLIGHT}
     * @param minimum smallest highlight radius in world units
     */
    void xyMark(double x, double y, Color c, float size, byte shapeCode, double minimum) {
        int i = add(XY_MARK, c, size);
        ax[i] = x;
        ay[i] = y;
        // For XY_MARK, bx holds the highlight's minimum radius rather than an x coordinate. The
        // extents and drawing code read it that way.
        bx[i] = minimum;
        by[i] = y;
        // Set after add(), which clears flags for every new entry.
        flags[i] = shapeCode;
    }

    private int add(byte k, Color c, float factor) {
        if (size == kind.length) {
            grow();
        }
        // The first symbol recorded with a null color gets WHITE.
        if (c != null) {
            lastColor = c; // null means "same color as the previous symbol"
        }
        int i = size++;
        kind[i] = k;
        color[i] = lastColor;
        this.factor[i] = factor;
        // The flags column is reset because grown or reused slots may hold a value left by an
        // earlier entry.
        this.flags[i] = 0;
        return i;
    }

    private void grow() {
        // All per-entry columns grow together and must keep the same length, since add() only
        // checks the length of kind.
        int n = kind.length * 2;
        kind = Arrays.copyOf(kind, n);
        ax = Arrays.copyOf(ax, n);
        ay = Arrays.copyOf(ay, n);
        bx = Arrays.copyOf(bx, n);
        by = Arrays.copyOf(by, n);
        color = Arrays.copyOf(color, n);
        factor = Arrays.copyOf(factor, n);
        rule = Arrays.copyOf(rule, n);
        dash = Arrays.copyOf(dash, n);
        flags = Arrays.copyOf(flags, n);
        polyFrom = Arrays.copyOf(polyFrom, n);
        polyCount = Arrays.copyOf(polyCount, n);
    }

    /**
     * Draws every recorded symbol into a device-space pixel image and records
     * how long the pass took.
     *
     * <p>Large lists are split into horizontal row-bands rasterized on separate
     * threads, each with its own Graphics2D clipped to its band and writing a
     * disjoint set of scanlines. An entry overlapping two bands is drawn by both.
     */
    void raster(BufferedImage layer, AffineTransform screenToDevice, float unit, Runnable cooperative,
            ShapeDrawer drawShape) {
        long started = System.nanoTime();
        rasterStrips(layer, screenToDevice, unit, cooperative, drawShape);
        // Timing is recorded only when the pass completes; an exception from the strips leaves the
        // previous measurement in place.
        lastRasterNanos = System.nanoTime() - started;
        lastRasterUnit = unit;
    }

    private void rasterStrips(BufferedImage layer, AffineTransform screenToDevice, float unit,
            Runnable cooperative, ShapeDrawer drawShape) {
        int height = layer.getHeight();
        // Small lists, and a single raster thread, draw in one unclipped pass on the calling
        // thread.
        if (size < parallelFrom || THREADS == 1) {
            drawStrip(layer, screenToDevice, unit, drawShape, 0, height, false, null, cooperative);
            return;
        }
        // Up to one strip per thread, but never strips under MIN_STRIP_ROWS rows. For example, a
        // 100-row image gives 100 / 32 = 3 strips at most.
        int strips = Math.max(1, Math.min(THREADS, height / MIN_STRIP_ROWS));
        if (strips == 1) {
            drawStrip(layer, screenToDevice, unit, drawShape, 0, height, false, null, cooperative);
            return;
        }
        // These three arrays are indexed by entry, so they hold size values each and are shared
        // read-only by every strip task.
        float[] top = new float[size];
        float[] bottom = new float[size];
        float[] cost = new float[size];
        // The extents must be computed before the strips are balanced, since balancing reads the
        // cost and row band of every entry.
        extents(screenToDevice, unit, top, bottom, cost);
        AtomicBoolean cancelled = new AtomicBoolean();
        int[] rows = balancedStrips(top, bottom, cost, height, strips);
        List<Future<?>> futures = new ArrayList<>(strips);
        for (int strip = 0; strip < strips; strip++) {
            int y0 = rows[strip], y1 = rows[strip + 1];
            // A strip with no rows after balancing gets no task.
            if (y1 <= y0) {
                continue;
            }
            // Strips run with no cooperative callback; only the waiting thread calls it. Every
            // strip shares the same extents and cancel flag.
            futures.add(POOL.submit(() -> drawStrip(layer, screenToDevice, unit, drawShape, y0, y1, true,
                    new Culling(top, bottom, cancelled), null)));
        }
        try {
            for (Future<?> future : futures) {
                while (true) {
                    try {
                        // The short timed wait lets the calling thread keep running the
                        // cooperative callback while strips draw.
                        future.get(2, TimeUnit.MILLISECONDS);
                        break;
                    } catch (TimeoutException pending) {
                        cooperative.run();
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while drawing a layer", e);
        } catch (ExecutionException e) {
            // A strip's RuntimeException is rethrown as is, so callers see the original type;
            // checked causes are wrapped.
            throw e.getCause() instanceof RuntimeException runtime
                    ? runtime : new IllegalStateException(e.getCause());
        } finally {
            // On any exit, normal or by exception, the flag tells the remaining strips to stop at
            // their next check. Each strip is then awaited, so none is still writing into the
            // image once this method returns.
            cancelled.set(true);
            boolean interrupted = false;
            for (Future<?> future : futures) {
                while (true) {
                    try {
                        future.get();
                        break;
                    } catch (InterruptedException again) {
                        interrupted = true;
                    } catch (Exception ignored) {
                        break;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Gives each strip roughly equal expected rasterization work. */
    private int[] balancedStrips(float[] top, float[] bottom, float[] cost, int height, int strips) {
        // The size is height + 2 because an entry clamped to the last row still writes its end
        // marker at index height + 1.
        double[] difference = new double[height + 2];
        for (int i = 0; i < size; i++) {
            int y0 = Math.max(0, Math.min(height, (int) top[i]));
            int y1 = Math.max(0, Math.min(height, (int) bottom[i]));
            // Each entry's cost is spread evenly over the rows it covers, endpoints included. For
            // example, a cost of 90 over rows 10..19 puts 9 on each row.
            double rowCost = cost[i] / (y1 - y0 + 1);
            // This is a difference array: add at the first row and subtract after the last, so the
            // running sum below rebuilds the per-row load in one pass.
            difference[y0] += rowCost;
            difference[y1 + 1] -= rowCost;
        }
        double[] estimate = new double[height];
        double rolling = 0, total = 0;
        for (int y = 0; y < height; y++) {
            rolling += difference[y];
            // Clamped at zero so float round-off in the running sum never makes a row look like
            // negative work.
            estimate[y] = Math.max(0, rolling);
            total += estimate[y];
        }
        int[] bounds = new int[strips + 1];
        bounds[strips] = height;
        double preceding = 0;
        int strip = 1;
        for (int y = 0; y < height && strip < strips; y++) {
            preceding += estimate[y];
            // Boundary k is placed after the first row where the cumulative load reaches k/strips
            // of the total. Several boundaries can land on the same row, which leaves empty strips
            // that the caller skips.
            while (strip < strips && preceding * strips >= total * strip) {
                bounds[strip++] = y + 1;
            }
        }
        // If the loop ran out of rows first, the remaining boundaries collapse onto the bottom
        // edge.
        while (strip < strips) {
            bounds[strip++] = height;
        }
        return bounds;
    }

    private record Culling(float[] top, float[] bottom, AtomicBoolean cancelled) {

        boolean isCancelled() {
            return cancelled.get();
        }
    }

    /** Conservative device-space row band and a rough rasterization cost for each entry. */
    private void extents(AffineTransform tx, float unit, float[] top, float[] bottom, float[] cost) {
        double sx = tx.getScaleX(), hx = tx.getShearX(), hy = tx.getShearY();
        double sy = tx.getScaleY(), ty = tx.getTranslateY();
        // The square root of the absolute determinant is the transform's mean linear scale, used
        // to turn world-unit sizes into device pixels.
        double diameterToArea = Math.sqrt(Math.abs(tx.getDeterminant()));
        for (int i = 0; i < size; i++) {
            // Only device y matters for row bands; this is the y row of the affine transform
            // applied to the anchor.
            double y1 = hy * ax[i] + sy * ay[i] + ty, y2 = y1;
            boolean fixed = kind[i] == FIXED_LINE || kind[i] == FIXED_SQUARE;
            // A FLOW's width is in screen pixels: floored like the drawing code, then converted to
            // world units by the recorded scale and then to device pixels.
            double d = kind[i] == FLOW ? Math.max(0.01, factor[i] * unit)
                    * flowWorldPerPixel * diameterToArea : factor[i] * (fixed ? 1f : unit) * diameterToArea;
            double halo;
            if (kind[i] == XY_MARK) {
                double radius = d;
                if ((flags[i] & XY_HIGHLIGHT) != 0) {
                    // This mirrors drawXyMark: a highlight is 1.8 times the radius but never below
                    // the recorded minimum, which is stored in bx.
                    radius = Math.max(radius * 1.8, bx[i] * diameterToArea);
                }
                halo = radius * 1.5;
                cost[i] = (float) (SETUP_PIXELS + (2 * radius + 1) * (2 * radius + 1));
            } else if (kind[i] == POLYLINE_BUTT || kind[i] == POLYLINE_ROUND) {
                // Bends can leave the anchor's row; cover every vertex.
                double minY = y1, maxY = y2;
                double length = 0;
                double previousX = ax[i], previousY = ay[i];
                // Starts at vertex 1 because the anchor in ax/ay is vertex 0.
                for (int j = 1; j < polyCount[i]; j++) {
                    double px = points[polyFrom[i] + 2 * j];
                    double py = points[polyFrom[i] + 2 * j + 1];
                    double projected = hy * px + sy * py + ty;
                    minY = Math.min(minY, projected);
                    maxY = Math.max(maxY, projected);
                    length += Math.hypot(sx * (px - previousX) + hx * (py - previousY),
                            hy * (px - previousX) + sy * (py - previousY));
                    previousX = px;
                    previousY = py;
                }
                y1 = minY;
                y2 = maxY;
                // Stroke plus join/cap slack.
                halo = d / 2 + 1;
                // Setup is charged per vertex, because every segment adds path work.
                cost[i] = (float) (SETUP_PIXELS * polyCount[i] + (length + 1) * (d + 1));
            } else if (kind[i] == FIXED_LINE || kind[i] == LINE || kind[i] == ARROW) {
                y2 = hy * bx[i] + sy * by[i] + ty;
                // Arrow heads extend beyond the stroke by their own length.
                halo = kind[i] == ARROW ? d * 2 : d / 2;
                double length = Math.hypot(sx * (bx[i] - ax[i]) + hx * (by[i] - ay[i]), y2 - y1);
                cost[i] = (float) (SETUP_PIXELS + (length + 1) * (d + 1));
            } else if (kind[i] == FLOW) {
                y2 = hy * bx[i] + sy * by[i] + ty;
                double controlX = (ax[i] + bx[i]) / 2 - (by[i] - ay[i]) * FLOW_CURVE_FACTOR;
                double controlY = (ay[i] + by[i]) / 2 + (bx[i] - ax[i]) * FLOW_CURVE_FACTOR;
                // The quadratic curve lies inside the hull of its endpoints and its control point,
                // so bounding all three covers the bulge.
                double controlDeviceY = hy * controlX + sy * controlY + ty;
                double minY = Math.min(y1, Math.min(y2, controlDeviceY));
                double maxY = Math.max(y1, Math.max(y2, controlDeviceY));
                y1 = minY;
                y2 = maxY;
                // Heads are three stroke widths long, so the margin is wider than the stroke
                // alone.
                halo = d * 3.5;
                double deviceX = sx * (bx[i] - ax[i]) + hx * (by[i] - ay[i]);
                double deviceY = y2 - y1;
                cost[i] = (float) (SETUP_PIXELS
                        + (Math.hypot(deviceX, deviceY) + 1) * (d + 1));
            } else if (kind[i] == DISC || kind[i] == FIXED_SQUARE) {
                halo = d / 2 * 1.5;
                cost[i] = (float) (SETUP_PIXELS + (d + 1) * (d + 1));
            } else {
                halo = d * 4.0; // catch-all for glyph figures with no dedicated case above
                cost[i] = (float) (SETUP_PIXELS + (d + 1) * (d + 1));
            }
            // Two extra pixels of slack on each side cover antialiasing and rounding from the
            // float cast.
            top[i] = (float) (Math.min(y1, y2) - halo - 2);
            bottom[i] = (float) (Math.max(y1, y2) + halo + 2);
        }
    }

    /** Draws the entries into one row-band of the image, optionally clipped to it. */
    private void drawStrip(BufferedImage layer, AffineTransform screenToDevice, float unit, ShapeDrawer drawShape,
            int y0, int y1, boolean clip, Culling culling, Runnable cooperative) {
        Graphics2D g = layer.createGraphics();
        try {
            if (clip) {
                // The clip confines writes to this strip's rows, so parallel strips never write
                // the same pixels.
                g.setClip(0, y0, layer.getWidth(), y1 - y0);
            }
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setTransform(screenToDevice);
            drawEntries(g, unit, drawShape, y0, y1, culling, cooperative);
        } finally {
            g.dispose();
        }
    }

    /** Draws the whole list into the Graphics2D state already configured by the caller. */
    void drawOnto(Graphics2D g, float unit, ShapeDrawer drawShape) {
        // A copy is drawn into, so the stroke, color and transform changes made here do not leak
        // into the caller's Graphics2D.
        Graphics2D state = (Graphics2D) g.create();
        try {
            // No culling and no cooperative callback are passed, so every entry is drawn; the row
            // bounds go unused.
            drawEntries(state, unit, drawShape, 0, 0, null, null);
        } finally {
            state.dispose();
        }
    }

    /**
     * The entry walk shared by strips and {@link #drawOnto}; the working shapes
     * are allocated once so per-entry code allocates nothing.
     */
    private void drawEntries(Graphics2D g, float unit, ShapeDrawer drawShape, int y0, int y1,
                             Culling culling, Runnable cooperative) {
        AffineTransform base = g.getTransform();
        Line2D.Double line = new Line2D.Double();
        Ellipse2D.Double disc = new Ellipse2D.Double();
        Rectangle2D.Double square = new Rectangle2D.Double();
        QuadCurve2D.Double flowCurve = new QuadCurve2D.Double();
        Path2D.Double flowFlat = new Path2D.Double();
        Path2D.Double poly = new Path2D.Double();
        Path2D.Double arrowHead = new Path2D.Double();
        // Flatness is in user space. Dividing by the device scale keeps the flattening error near
        // 0.05 device pixels at any zoom.
        double flowFlatness = 0.05 / Math.sqrt(Math.abs(base.getDeterminant()));
        // Stroke-bearing kinds rebuild the stroke only when (width, dash, kind) changes.
        Color current = null;
        BasicStroke stroke = null;
        float strokeWidth = Float.NaN;
        float strokeDash = 0f;
        byte strokeKind = -1;

        for (int i = 0; i < size; i++) {
            if (cooperative != null) {
                cooperative.run();
            }
            if (culling != null) {
                // CANCEL_STRIDE is a power of two, so the mask is true once every 512 entries and
                // keeps the atomic read off the per-entry path.
                if ((i & (CANCEL_STRIDE - 1)) == 0 && culling.isCancelled()) {
                    return;
                }
                // This skips entries whose conservative band misses this strip. An entry spanning
                // a strip boundary is drawn by both strips, and the clip keeps each copy inside
                // its own rows.
                if (culling.bottom[i] < y0 || culling.top[i] > y1) {
                    continue;
                }
            }
            // Compared by identity: add() stores the same Color reference for runs of symbols, so
            // repeats skip setColor.
            if (color[i] != current) {
                current = color[i];
                g.setColor(current);
            }
            byte k = kind[i];
            // FIXED kinds ignore the unit; every other factor scales with it.
            float w = factor[i] * (k == FIXED_LINE || k == FIXED_SQUARE ? 1f : unit);
            switch (k) {
                case LINE, ARROW, FIXED_LINE -> {
                    float d = k == FIXED_LINE ? dash[i] : 0f;
                    // A dashed line gets a new stroke whenever its dash length differs, even at
                    // the same width.
                    if (stroke == null || w != strokeWidth || d != strokeDash || strokeKind != k) {
                        strokeWidth = w;
                        strokeDash = d;
                        strokeKind = k;
                        // Arrows use the default BasicStroke caps and joins, unlike plain lines,
                        // which use butt caps and miter joins.
                        stroke = k == ARROW ? new BasicStroke(w)
                                : d > 0
                                ? new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {d}, 0f)
                                : new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
                        g.setStroke(stroke);
                    }
                    if (k == ARROW) {
                        double deltaX = bx[i] - ax[i], deltaY = by[i] - ay[i];
                        double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                        double headLength = w * 2.5;
                        // A shaft no longer than its head is drawn as a bare line with no head.
                        if (length > headLength) {
                            // Shorten the shaft to the head's base so the stroke
                            // does not poke through the tip.
                            double keep = (length - headLength) / length;
                            line.setLine(ax[i], ay[i], ax[i] + deltaX * keep, ay[i] + deltaY * keep);
                            g.draw(line);
                            fillHead(g, arrowHead, bx[i], by[i], Math.atan2(deltaY, deltaX), headLength);
                        } else {
                            line.setLine(ax[i], ay[i], bx[i], by[i]);
                            g.draw(line);
                        }
                    } else {
                        line.setLine(ax[i], ay[i], bx[i], by[i]);
                        g.draw(line);
                    }
                }
                case DISC -> {
                    disc.setFrame(ax[i] - w / 2, ay[i] - w / 2, w, w);
                    g.fill(disc);
                }
                case FIXED_SQUARE -> {
                    square.setFrame(ax[i] - w / 2, ay[i] - w / 2, w, w);
                    g.fill(square);
                }
                case POLYLINE_BUTT, POLYLINE_ROUND -> {
                    // strokeDash is reset so a later FIXED_LINE with dash 0 is not matched against
                    // a stale value.
                    if (stroke == null || w != strokeWidth || strokeKind != k) {
                        strokeWidth = w;
                        strokeDash = 0f;
                        strokeKind = k;
                        stroke = new BasicStroke(w, k == POLYLINE_ROUND ? BasicStroke.CAP_ROUND : BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_ROUND);
                        g.setStroke(stroke);
                    }
                    // One path per run, stroked in a single call.
                    poly.reset();
                    int from = polyFrom[i];
                    poly.moveTo(points[from], points[from + 1]);
                    for (int j = 1; j < polyCount[i]; j++) {
                        poly.lineTo(points[from + 2 * j], points[from + 2 * j + 1]);
                    }
                    g.draw(poly);
                }
                case FLOW -> {
                    // Width is in screen pixels, converted to world units with
                    // the scale captured when the flow was recorded.
                    float pixels = factor[i] * unit;
                    boolean forced = (flags[i] & FLOW_FORCED) != 0;
                    // Hairlines are skipped before the stroke is touched, so a skipped flow never
                    // changes the cached stroke.
                    if (!forced && pixels < 0.05f) {
                        break; // hairline, skipped unless forced
                    }
                    float screenWidth = Math.max(0.01f, pixels);
                    // Arrow heads only from three pixels wide, unless forced.
                    float world = screenWidth * flowWorldPerPixel;
                    if (stroke == null || world != strokeWidth || strokeKind != FLOW) {
                        strokeWidth = world;
                        strokeDash = 0;
                        strokeKind = FLOW;
                        stroke = new BasicStroke(world, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                        g.setStroke(stroke);
                    }
                    drawFlow(g, flowCurve, flowFlat, flowFlatness, arrowHead, i, world,
                            forced || pixels >= 3f);
                }
                case SHAPE -> {
                    // The rule draws around the origin, so the transform is moved to the anchor
                    // and then restored to base rather than undone step by step.
                    g.translate(ax[i], ay[i]);
                    drawShape.draw(g, rule[i], w);
                    g.setTransform(base);
                }
                case XY_MARK -> drawXyMark(g, base, disc, square, poly, i, w);
                default -> {
                }
            }
        }
    }

    /** A filled triangle whose tip sits at (tipX,tipY) pointing at {@code angle}. */
    private static void fillHead(Graphics2D g, java.awt.geom.Path2D.Double head, double tipX, double tipY,
                                 double angle, double headLength) {
        double cosAngle = Math.cos(angle), sinAngle = Math.sin(angle);
        // In local space the tip is at the origin and the rear corners sit headLength back and
        // half a head length to either side. For example, a length of 10 gives a base 10 wide.
        double rearX = -headLength, rearY = headLength / 2; // head-local corners, rotated below
        head.reset();
        head.moveTo(tipX, tipY);
        // Negating rearY gives the mirrored corner. The same rotation is applied to both corners.
        head.lineTo(tipX + rearX * cosAngle - -rearY * sinAngle, tipY + rearX * sinAngle + -rearY * cosAngle);
        head.lineTo(tipX + rearX * cosAngle - rearY * sinAngle, tipY + rearX * sinAngle + rearY * cosAngle);
        head.closePath();
        g.fill(head);
    }

    /** One FLOW: a quadratic bulge from -> to, arrow heads as flagged. */
    private void drawFlow(Graphics2D g, java.awt.geom.QuadCurve2D.Double curve,
                          java.awt.geom.Path2D.Double flat, double flatness, java.awt.geom.Path2D.Double head,
                          int i, double world, boolean withHeads) {
        double fromX = ax[i], fromY = ay[i], toX = bx[i], toY = by[i];
        boolean bothWays = (flags[i] & FLOW_BOTH_WAYS) != 0;
        double deltaX = toX - fromX, deltaY = toY - fromY;
        double controlX = (fromX + toX) / 2 - deltaY * FLOW_CURVE_FACTOR;
        double controlY = (fromY + toY) / 2 + deltaX * FLOW_CURVE_FACTOR;
        double hl = world * 3;
        double endX = toX, endY = toY;
        double blen = Math.sqrt((toX - controlX) * (toX - controlX) + (toY - controlY) * (toY - controlY));
        double startX = fromX, startY = fromY;
        // The curve is shortened only when heads are drawn and the end segment is longer than the
        // head. Otherwise the full curve is drawn.
        if (withHeads && blen > hl) {
            // Pull the curve's ends back to the heads' bases.
            double k = hl / blen;
            endX = toX - (toX - controlX) * k;
            endY = toY - (toY - controlY) * k;
            if (bothWays) {
                double l2 = Math.sqrt((fromX - controlX) * (fromX - controlX) + (fromY - controlY) * (fromY - controlY));
                double k2 = hl / l2;
                startX = fromX - (fromX - controlX) * k2;
                startY = fromY - (fromY - controlY) * k2;
            }
        }
        curve.setCurve(startX, startY, controlX, controlY, endX, endY);
        // Draw the curve as a flattened path, with flatness tied to the device scale.
        flat.reset();
        flat.append(new FlatteningPathIterator(curve.getPathIterator(null), flatness), false);
        g.draw(flat);
        if (withHeads) {
            // Heads point along the end tangent, which runs from the control point to the end.
            fillHead(g, head, toX, toY, Math.atan2(toY - controlY, toX - controlX), hl);
            if (bothWays) {
                fillHead(g, head, fromX, fromY, Math.atan2(fromY - controlY, fromX - controlX), hl);
            }
        }
    }

    private void drawXyMark(Graphics2D g, AffineTransform base, Ellipse2D.Double disc,
                            java.awt.geom.Rectangle2D.Double square, java.awt.geom.Path2D.Double triangle,
                            int i, double w) {
            double cx = ax[i], cy = ay[i];
            // Only the low two bits are the shape code; bit 4 is the highlight flag.
            byte shapeCode = (byte) (flags[i] & 3);
            // Only squares rotate, and near-zero angles skip the extra transform work.
            boolean rotate = shapeCode == XY_SQUARE && Math.abs(xyRotation) > 0.001;
            if ((flags[i] & XY_HIGHLIGHT) != 0) {
                // Enlarged mark, never smaller than the recorded minimum radius.
                double hw = Math.max(w * 1.8, bx[i]);
                if (rotate) {
                    g.translate(cx, cy);
                    g.rotate(xyRotation);
                    square.setFrame(-hw, -hw, 2 * hw, 2 * hw);
                    g.fill(square);
                    g.setTransform(base);
                } else {
                    disc.setFrame(cx - hw, cy - hw, 2 * hw, 2 * hw);
                    g.fill(disc);
                }
            } else {
                double d = w * 2;
                if (rotate) {
                    g.translate(cx, cy);
                    g.rotate(xyRotation);
                    square.setFrame(-w, -w, d, d);
                    g.fill(square);
                    g.setTransform(base);
                } else if (shapeCode == XY_SQUARE) {
                    square.setFrame(cx - w, cy - w, d, d);
                    g.fill(square);
                } else if (shapeCode == XY_TRIANGLE) {
                    triangle.reset();
                    triangle.moveTo(cx, cy - w);
                    triangle.lineTo(cx + w, cy + w);
                    triangle.lineTo(cx - w, cy + w);
                    triangle.closePath();
                    g.fill(triangle);
                } else {
                    disc.setFrame(cx - w, cy - w, d, d);
                    g.fill(disc);
                }
            }
    }

}
