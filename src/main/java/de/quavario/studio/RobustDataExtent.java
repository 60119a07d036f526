package de.quavario.studio;

import java.util.function.Consumer;

import org.locationtech.jts.geom.Envelope;

/**
 * Refuses to enlarge the data window for a handful of far-away data points.
 * <p>
 * Algorithm: bin the points into a fixed 256*256 grid, then trim the four
 * outer boundary lines while at least {@value #KEPT_SHARE_PERCENT}% of the
 * points stay inside, always removing the line that sheds the fewest points
 * next. Occupied neighbouring lines are then added back. The trimmed extent
 * is only used when it is much smaller than the full one.
 */
final class RobustDataExtent {

    /** The grid resolution per axis; the grid has <code>GRID*GRID</code> cells. */
    static final int GRID = 256;

    /** Below this number of points the full extent is always used. */
    static final int MIN_POINTS = 50;

    /** Share of the points that may be trimmed away at most. */
    static final double MAX_LOST_SHARE = 0.005;

    private static final String KEPT_SHARE_PERCENT = "99.5";

    /** The trimmed area must be below this share of the full area to count as much smaller. */
    static final double MAX_AREA_SHARE = 0.25;

    /** Or one trimmed side must be below this share of the full side. */
    static final double MAX_SIDE_SHARE = 0.5;

    /**
     * Receives the points one by one.
     */
    @FunctionalInterface
    interface PointSink {

        void accept(final double x, final double y);
    }

    /**
     * The result of the extent decision: the extent to frame, the full
     * extent, the number of points, and how many lie outside the framed extent.
     */
    record Result(Envelope framed, Envelope full, long total, long outside) {

        /** Whether the window was really shrunk. */
        boolean trimmed() {
            // Identity comparison: compute returns the same Envelope instance for both fields
            // exactly when no trimming was accepted.
            return this.framed != this.full;
        }
    }

    private RobustDataExtent() {
    }

    /**
     * Computes the extent to frame. Passes a sink to <code>points</code>
     * up to three times, so the source must deliver the same points each time.
     *
     * @return a result whose framed extent equals the full one when no
     *         trimming was accepted
     */
    static Result compute(final Consumer<PointSink> points) {
        final Envelope full = new Envelope();
        final long[] total = {0};

        points.accept((x, y) -> {
            full.expandToInclude(x, y);
            total[0]++;
        });

        final long n = total[0];

        // Too few points, no points, or all points on a single spot leave nothing to trim. An
        // extent that is a line in one axis still proceeds, and that axis then maps every point to
        // cell 0.
        if (n < MIN_POINTS || full.isNull() || full.getWidth() <= 0 && full.getHeight() <= 0) {
            return new Result(full, full, n, 0);
        }

        final double minX = full.getMinX();
        final double minY = full.getMinY();
        final double cellW = full.getWidth() / GRID;
        final double cellH = full.getHeight() / GRID;

        final int[][] cells = new int[GRID][GRID];

        // Second pass; this relies on the source delivering the same points as in the first pass.
        points.accept((x, y) -> cells[cell(x, minX, cellW)][cell(y, minY, cellH)]++);

        // Example: 10,000 points give a budget of 50 points that may be trimmed away.
        final long budget = (long) Math.floor(n * MAX_LOST_SHARE);

        int c0 = 0;
        int c1 = GRID - 1;
        int r0 = 0;
        int r1 = GRID - 1;
        long lost = 0;

        while (true) {
            // A side that has met its opposite side gets Long.MAX_VALUE, so the last remaining
            // column or row is never removed.
            final long left = c0 < c1 ? column(cells, c0, r0, r1) : Long.MAX_VALUE;
            final long right = c0 < c1 ? column(cells, c1, r0, r1) : Long.MAX_VALUE;
            final long bottom = r0 < r1 ? row(cells, r0, c0, c1) : Long.MAX_VALUE;
            final long top = r0 < r1 ? row(cells, r1, c0, c1) : Long.MAX_VALUE;

            final long cheapest = Math.min(Math.min(left, right), Math.min(bottom, top));

            // Stop when no line can be removed or the cheapest one exceeds the budget.
            if (cheapest == Long.MAX_VALUE || lost + cheapest > budget) {
                break;
            }

            lost += cheapest;

            // On ties, left is removed before right, then bottom, then top.
            if (cheapest == left) {
                c0++;
            } else if (cheapest == right) {
                c1--;
            } else if (cheapest == bottom) {
                r0++;
            } else {
                r1--;
            }
        }

        // Grow back over occupied neighbouring lines until none is left.
        boolean grew = true;

        while (grew) {
            grew = false;

            // Growing back only adds lines that hold points, so the trimmed count can only fall;
            // the loop ends because each pass either grows a bound or stops.
            if (c0 > 0 && column(cells, c0 - 1, r0, r1) > 0) {
                c0--;
                grew = true;
            }

            if (c1 < GRID - 1 && column(cells, c1 + 1, r0, r1) > 0) {
                c1++;
                grew = true;
            }

            if (r0 > 0 && row(cells, r0 - 1, c0, c1) > 0) {
                r0--;
                grew = true;
            }

            if (r1 < GRID - 1 && row(cells, r1 + 1, c0, c1) > 0) {
                r1++;
                grew = true;
            }
        }

        final int fc0 = c0;
        final int fc1 = c1;
        final int fr0 = r0;
        final int fr1 = r1;

        final Envelope trimmed = new Envelope();
        final long[] inside = {0};

        // Third pass: the exact extent of the points inside the kept cells, which can be tighter
        // than the cell bounds.
        points.accept((x, y) -> {
            final int cx = cell(x, minX, cellW);
            final int cy = cell(y, minY, cellH);

            if (cx >= fc0 && cx <= fc1 && cy >= fr0 && cy <= fr1) {
                trimmed.expandToInclude(x, y);
                inside[0]++;
            }
        });

        // Keep the full extent when nothing was trimmed or the gain is too small.
        if (inside[0] == n || trimmed.isNull() || !muchSmaller(trimmed, full)) {
            return new Result(full, full, n, 0);
        }

        return new Result(trimmed, full, n, n - inside[0]);
    }

    /**
     * Whether the trimmed extent is much smaller than the full one: its area
     * is below MAX_AREA_SHARE of the full area, or its width or height is
     * below MAX_SIDE_SHARE of the full one.
     */
    private static boolean muchSmaller(final Envelope trimmed, final Envelope full) {
        final double fullArea = full.getWidth() * full.getHeight();


        final boolean getSize = fullArea > 0 && trimmed.getWidth() * trimmed.getHeight()
                < MAX_AREA_SHARE * fullArea;

        if (getSize) {
            return true;
        }

        // The side test also covers an extent that is flat in one axis, where the full area is
        // zero.
        return full.getWidth() > 0 && trimmed.getWidth() < MAX_SIDE_SHARE * full.getWidth()
                || full.getHeight() > 0 && trimmed.getHeight() < MAX_SIDE_SHARE * full.getHeight();
    }

    private static int cell(final double v, final double min, final double size) {
        if (size <= 0) {
            return 0;
        }

        // The maximum coordinate lands exactly at index GRID and is clamped into the last cell.
        int i = (int) ((v - min) / size);

        return Math.max(0, Math.min(GRID - 1, i));
    }

    private static long column(final int[][] cells, final int c, final int r0, final int r1) {
        long sum = 0;

        for (int r = r0; r <= r1; r++) {
            sum += cells[c][r];
        }

        return sum;
    }

    private static long row(final int[][] cells, final int r, final int c0, final int c1) {
        long sum = 0;

        for (int c = c0; c <= c1; c++) {
            sum += cells[c][r];
        }

        return sum;
    }
}
