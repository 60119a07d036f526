package de.quavario.studio.transit.schematic;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * How the stations of the schematic are positioned. {@link #GEOGRAPHIC} keeps the stations where
 * they are and draws every leg straight (a station-only layout without bends). The metro map
 * methods place the key stations on a grid with the {@link SchematicMetroMapOptimizer}, lay the
 * corridors between them out octilinearly and deliver the bends of every leg; they differ in how
 * far they may move away from the geography.
 */
public enum SchematicLayoutMethod {
    /**
     * The label is what toString returns, so it is what the layout combo box displays.
     */
    GEOGRAPHIC("Geographic", null),
    EXACT("Metro map: exact", SchematicMetroMapOptimizer.Weights.EXACT),
    CLOSE_TO_GEOGRAPHY("Metro map: close to geography", SchematicMetroMapOptimizer.Weights.CLOSE_TO_GEOGRAPHY),
    CLEAN("Metro map: clean", SchematicMetroMapOptimizer.Weights.CLEAN),
    ABSTRACT("Metro map: abstract", SchematicMetroMapOptimizer.Weights.ABSTRACT);

    /** The method a new schematic view starts with. */
    public static final SchematicLayoutMethod DEFAULT = CLOSE_TO_GEOGRAPHY;

    private final String label;
    /** Null for the station-only geographic layout. */
    private final SchematicMetroMapOptimizer.Weights weights;

    SchematicLayoutMethod(String label, SchematicMetroMapOptimizer.Weights weights) {
        this.label = label;
        this.weights = weights;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Lays out the graph. The result is in the coordinate system of the graph's seed coordinates;
     * its bends are null for the geographic method and given for every leg otherwise.
     */
    public SchematicLayout layout(SchematicLayoutGraph g) {
        int n = g.size();
        if (weights == null || n == 0) {
            double[][] positions = new double[n][];
            for (int i = 0; i < n; i++) {
                positions[i] = new double[]{g.geoX[i], g.geoY[i]};
            }
            return new SchematicLayout(positions, weights == null ? null : new double[g.edges.length][0][]);
        }

        // Seed coordinates relative to their centre, pulled towards it by the centre exponent
        // (1 keeps them), then scaled so the median leg spans cellsPerLeg grid cells.
        double cx = Arrays.stream(g.geoX).average().orElse(0);
        double cy = Arrays.stream(g.geoY).average().orElse(0);
        double maxR = 0;
        for (int i = 0; i < n; i++) {
            maxR = Math.max(maxR, Math.hypot(g.geoX[i] - cx, g.geoY[i] - cy));
        }
        double[][] geo = new double[n][];
        for (int i = 0; i < n; i++) {
            double dx = g.geoX[i] - cx;
            double dy = g.geoY[i] - cy;
            double r = Math.hypot(dx, dy);
            double f = r > 0 && maxR > 0 ? maxR * Math.pow(r / maxR, weights.centreExponent()) / r : 1.0;
            geo[i] = new double[]{dx * f, dy * f};
        }
        double[] legLengths = Arrays.stream(g.edges)
                .mapToDouble(e -> Math.hypot(geo[e[1]][0] - geo[e[0]][0], geo[e[1]][1] - geo[e[0]][1]))
                .filter(l -> l > 0).sorted().toArray();
        double medianLeg = legLengths.length == 0 ? 1.0 : legLengths[legLengths.length / 2];
        double cellSize = medianLeg / weights.cellsPerLeg();
        double[][] geoCells = new double[n][];
        for (int i = 0; i < n; i++) {
            geoCells[i] = new double[]{geo[i][0] / cellSize, geo[i][1] / cellSize};
        }

        // Every key station starts on the free cell nearest to its scaled position.
        SchematicOctilinear.Corridors corr = new SchematicOctilinear.Corridors(g);
        double[][] keyCells = new double[n][];
        Set<Long> taken = new HashSet<>();
        for (int i = 0; i < n; i++) {
            if (corr.isKey[i]) {
                keyCells[i] = freeCellNear(geoCells[i], taken);
            }
        }
        SchematicMetroMapOptimizer optimizer = new SchematicMetroMapOptimizer(g, corr, keyCells, geoCells, weights);
        optimizer.optimize();

        double[][] pos = new double[n][];
        for (int i = 0; i < n; i++) {
            pos[i] = corr.isKey[i] ? optimizer.cell[i].clone() : geoCells[i].clone();
        }
        double[][][] bends = SchematicOctilinear.placeCorridors(g, corr, pos, optimizer.variant, geoCells,
                weights.stopGeoShare());
        bends = SchematicOctilinear.routeRemaining(g, pos, bends);

        // Back from grid cells to the seed coordinate system.
        for (double[] p : pos) {
            toSeed(p, cellSize, cx, cy);
        }
        for (double[][] legBends : bends) {
            for (double[] p : legBends) {
                toSeed(p, cellSize, cx, cy);
            }
        }
        return new SchematicLayout(pos, bends);
    }

    private static void toSeed(double[] p, double cellSize, double cx, double cy) {
        p[0] = cx + p[0] * cellSize;
        p[1] = cy + p[1] * cellSize;
    }

    /** The free grid cell nearest to {@code at}, searched in growing squares; it is marked taken. */
    private static double[] freeCellNear(double[] at, Set<Long> taken) {
        long x0 = Math.round(at[0]);
        long y0 = Math.round(at[1]);
        for (int r = 0; ; r++) {
            double[] best = null;
            double bestDist = Double.MAX_VALUE;
            for (long dx = -r; dx <= r; dx++) {
                for (long dy = -r; dy <= r; dy++) {
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != r || taken.contains(cellKey(x0 + dx, y0 + dy))) {
                        continue;
                    }
                    double d = Math.hypot(x0 + dx - at[0], y0 + dy - at[1]);
                    if (d < bestDist) {
                        bestDist = d;
                        best = new double[]{x0 + dx, y0 + dy};
                    }
                }
            }
            if (best != null) {
                taken.add(cellKey((long) best[0], (long) best[1]));
                return best;
            }
        }
    }

    private static long cellKey(long x, long y) {
        return x << 32 ^ (y & 0xFFFFFFFFL);
    }
}
