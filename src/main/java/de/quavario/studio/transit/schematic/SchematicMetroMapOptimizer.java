package de.quavario.studio.transit.schematic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Places the key stations of a metro map on grid cells by a local search.
 * Each station is moved to nearby free cells and each corridor may switch
 * between its two octilinear shapes, as long as the weighted cost keeps
 * falling. The cost weighs closeness to the geographic position, the
 * direction and length of each corridor, bends and turns, crossings,
 * overlaps and the order of the corridors around a station.
 */
final class SchematicMetroMapOptimizer {

    /** Weights of the cost terms. */
    record Weights(double geo, double orientation, double bend, double turn,
            double length, double tooShort, double crossing, double overlap,
            double order, double minSpacing, double spacing,
            double centreExponent, double cellsPerLeg, double stopGeoShare) {

        /** Stays close to the geography. */
        static final Weights EXACT = new Weights(1.5, 4.0, 0.5, 0.5,
                0.05, 20.0, 40.0, 60.0, 40.0, 0.5, 1.0, 1.0, 2.0, 0.7);
        /** Near the geography, with a little more freedom for the shapes. */
        static final Weights CLOSE_TO_GEOGRAPHY = new Weights(0.4, 3.0, 1.0, 1.0,
                0.15, 20.0, 40.0, 60.0, 40.0, 0.5, 1.0, 0.85, 0.5, 0.35);
        /** Favours few bends and even spacing over the geography. */
        static final Weights CLEAN = new Weights(0.12, 2.0, 2.5, 2.0,
                0.5, 20.0, 40.0, 60.0, 40.0, 0.8, 1.2, 0.8, 0.8, 0.0);
        /** Far from the geography. */
        static final Weights ABSTRACT = new Weights(0.06, 2.0, 3.0, 3.0,
                1.0, 20.0, 40.0, 60.0, 40.0, 1.0, 1.0, 0.75, 1.0, 0.0);
    }

    private final SchematicOctilinear.Corridors corr;
    private final Weights w;

    /** The two end stations of each corridor. */
    private final int[] corridorA, corridorB;
    private final int[] legs;
    /** Grid cell of each key station. */
    final double[][] cell;
    private final double[][] geoCell;
    /** Which of the two shapes from end A to end B each corridor uses. */
    final int[] variant;

    /** Geographic direction of the first leg of each corridor, seen from each of its ends. */
    private final double[][][] geoAway;

    private final List<Integer>[] corridorsAt;
    private final List<int[]>[] passesAt;          // [corridor, other corridor, count]

    /** Cells taken by key stations; no two stations share a cell. */
    private final Set<Long> occupied = new HashSet<>();

    private final List<Integer> keys = new ArrayList<>();
    private final List<Integer> activeCorridors = new ArrayList<>();

    @SuppressWarnings("unchecked")
    SchematicMetroMapOptimizer(SchematicLayoutGraph g, SchematicOctilinear.Corridors corr,
                               double[][] keyCells, double[][] geoCells, Weights weights) {
        this.corr = corr;
        this.w = weights;
        int n = g.size();
        int c = corr.chains.size();
        corridorA = new int[c];
        corridorB = new int[c];
        legs = new int[c];
        variant = new int[c];
        cell = new double[n][];
        geoCell = geoCells;
        geoAway = new double[c][][];
        for (int k = 0; k < c; k++) {
            int[] chain = corr.chains.get(k);
            int a = chain[0], a1 = chain[1];
            int b = chain[chain.length - 1], b1 = chain[chain.length - 2];
            geoAway[k] = new double[][] {
                    {geoCells[a1][0] - geoCells[a][0], geoCells[a1][1] - geoCells[a][1]},
                    {geoCells[b1][0] - geoCells[b][0], geoCells[b1][1] - geoCells[b][1]}};
        }
        corridorsAt = new List[n];
        passesAt = new List[n];

        for (int i = 0; i < n; i++) {
            if (corr.isKey[i]) {
                keys.add(i);
                // Cloned so that moves never write into the caller's array.
                cell[i] = keyCells[i].clone();
                occupied.add(key(cell[i]));
                corridorsAt[i] = new ArrayList<>();
                passesAt[i] = new ArrayList<>();
            }
        }
        for (int k = 0; k < c; k++) {
            int[] chain = corr.chains.get(k);
            corridorA[k] = chain[0];
            corridorB[k] = chain[chain.length - 1];
            legs[k] = chain.length - 1;
            if (corridorA[k] != corridorB[k]) { // rings have no second end to move
                activeCorridors.add(k);
                corridorsAt[corridorA[k]].add(k);
                corridorsAt[corridorB[k]].add(k);
            }
        }

        // Parallel corridors between the same two stations start on alternating shapes.
        Map<Long, Integer> parallel = new HashMap<>();
        for (int k : activeCorridors) {
            // Unordered pair key: smaller end in the high 32 bits, larger in the low, so both
            // directions of a pair share one key. Station indices must be non-negative, or the OR
            // would overwrite the high half.
            long pk = (long) Math.min(corridorA[k], corridorB[k]) << 32 | Math.max(corridorA[k], corridorB[k]);
            // merge returns the running count for this pair, so the first corridor gets shape 0,
            // the second shape 1, the third shape 0 again.
            variant[k] = parallel.merge(pk, 1, Integer::sum) % 2 == 1 ? 0 : 1;
        }

        // For each key station, the pairs of corridors that lines run through it on,
        // with how many lines do so. These feed the turn costs.
        Map<Long, int[]> passes = new HashMap<>();
        for (int s = 0; s < g.sequences.size(); s++) {
            int[] seq = g.sequences.get(s);
            for (int i = 1; i + 1 < seq.length; i++) {
                int k = seq[i];
                if (!corr.isKey[k]) continue;
                int cin = corr.chainOfEdge[g.edge(seq[i - 1], k)];
                int cout = corr.chainOfEdge[g.edge(k, seq[i + 1])];
                // Staying on one corridor is not a turn at a key station, and rings are not active
                // corridors, so they have no drawn direction to compare.
                if (cin == cout || corr.isRing(cin) || corr.isRing(cout)) continue;
                // Packs (station, lower corridor, higher corridor) into one number in mixed radix
                // c, so both travel directions of a line add to the same entry. Example with c =
                // 10: station 3 between corridors 2 and 7 gives (3*10+2)*10+7 = 327.
                long pk = ((long) k * c + Math.min(cin, cout)) * c + Math.max(cin, cout);
                // The triple is listed at the station only when first seen; later lines just raise
                // its count in p[2].
                int[] p = passes.computeIfAbsent(pk, x -> {
                    int[] np = new int[]{Math.min(cin, cout), Math.max(cin, cout), 0};
                    passesAt[k].add(np);
                    return np;
                });
                p[2]++;
            }
        }
    }

    /**
     * Moves the stations and flips the corridor shapes as long as the cost
     * keeps getting lower, starting with large moves and ending with small ones.
     */
    void optimize() {
        // Falling radii: coarse moves first, then fine ones. The last radius is repeated, giving
        // unit moves a second round of up to six passes.
        int[] radii = {4, 3, 2, 1, 1};
        for (int r : radii) {
            for (int pass = 0; pass < 6; pass++) {
                boolean improved = false;
                for (int k : keys) improved |= tryMoves(k, r);
                for (int c : activeCorridors) improved |= tryFlip(c);
                // Each radius stops early after a pass in which no move and no flip helped.
                if (!improved) break;
            }
        }
    }

    /**
     * Tries to move a station to a free nearby cell that lowers its cost.
     * Every station keeps a cell of its own.
     */
    private boolean tryMoves(int k, int r) {
        // A key station with no active corridor has no term that depends on its cell.
        if (corridorsAt[k].isEmpty()) return false;
        double[] orig = cell[k];
        double before = nodeCost(k);
        double best = before;
        double[] bestCell = null;
        for (double[] cand : candidates(k, r)) {
            // Free cells only, which keeps one station per cell. The station's own cell is never a
            // candidate.
            if (occupied.contains(key(cand))) continue;
            cell[k] = cand;
            double c = nodeCost(k);
            // The 1e-9 margin stops moves that only gain by rounding, so a pass with no real gain
            // reports no improvement and the loop can end.
            if (c < best - 1e-9) {
                best = c;
                bestCell = cand;
            }
        }
        // The old cell is put back before the occupied set is updated; if no candidate wins,
        // nothing changes.
        cell[k] = orig;
        if (bestCell == null) return false;
        occupied.remove(key(orig));
        cell[k] = bestCell;
        occupied.add(key(bestCell));
        return true;
    }

    private List<double[]> candidates(int k, int r) {
        List<double[]> out = new ArrayList<>();
        double[] at = cell[k];
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx == 0 && dy == 0) continue;
                out.add(new double[] {at[0] + dx * r, at[1] + dy * r});
            }
        }
        // The rounded geographic cell lets a station jump straight back home at any radius.
        out.add(new double[] {Math.round(geoCell[k][0]), Math.round(geoCell[k][1])});
        for (int c : corridorsAt[k]) {
            int o = corridorA[c] == k ? corridorB[c] : corridorA[c];
            double current = Math.max(Math.abs(at[0] - cell[o][0]), Math.abs(at[1] - cell[o][1]));
            // Candidate lengths along each corridor: the minimum spacing (at least one cell), the
            // target spacing, and the present Chebyshev length, which keeps the length while
            // changing the direction.
            double[] lengths = {
                    Math.max(1, Math.round(legs[c] * w.minSpacing)),
                    Math.round(legs[c] * w.spacing),
                    current};
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0) continue;
                    for (double len : lengths) {
                        // On a diagonal the steps are scaled so the drawn length stays about len.
                        double steps = dx != 0 && dy != 0 ? Math.max(1, Math.round(len / Math.sqrt(2))) : len;
                        out.add(new double[] {cell[o][0] + dx * steps, cell[o][1] + dy * steps});
                    }
                }
            }
        }
        return out;
    }

    private boolean tryFlip(int c) {
        // Only the terms that a change of this corridor's shape can reach are compared.
        double before = flipCost(c);
        variant[c] ^= 1;
        double after = flipCost(c);
        // A flip is kept only on a strict gain; otherwise the shape is restored and the cost is
        // the same as before.
        if (after < before - 1e-9) return true;
        variant[c] ^= 1;
        return false;
    }

    /**
     * The part of the cost that depends on the station's cell: its distance to
     * the geographic position, its corridors with their conflicts and the
     * stations they run over, other corridors running over it, and the turn
     * and order costs at it and at the far ends of its corridors.
     */
    private double nodeCost(int k) {
        double cost = w.geo * Math.hypot(cell[k][0] - geoCell[k][0], cell[k][1] - geoCell[k][1]);
        // A set, because two corridors can share a far end and its turn and order costs must be
        // added only once.
        Set<Integer> turnNodes = new HashSet<>();
        turnNodes.add(k);
        List<Integer> mine = corridorsAt[k];
        for (int c : mine) {
            cost += corridorCost(c);
            turnNodes.add(corridorA[c] == k ? corridorB[c] : corridorA[c]);
            double[][] pc = path(c);
            for (int d : activeCorridors) {
                if (d == c) continue;
                // Both corridors change with this station's cell, so each pair among them is
                // costed from one side only; a pair with a far corridor is always counted.
                if (mine.contains(d) && d < c) continue; // pairs at this station are counted once
                cost += conflict(c, pc, d, path(d));
            }
            cost += foreignStations(c, pc);
        }
        for (int d : activeCorridors) { // running on top of the station itself
            if (mine.contains(d) || !onPath(cell[k], path(d))) continue;
            cost += w.overlap;
        }
        for (int t : turnNodes) cost += turnCost(t) + orderCost(t);
        return cost;
    }

    private double flipCost(int c) {
        double cost = corridorCost(c);
        double[][] pc = path(c);
        for (int d : activeCorridors) {
            if (d == c) continue;
            cost += conflict(c, pc, d, path(d));
        }
        cost += foreignStations(c, pc);
        return cost + turnCost(corridorA[c]) + turnCost(corridorB[c])
                + orderCost(corridorA[c]) + orderCost(corridorB[c]);
    }

    /**
     * Cost for a cyclic order of the corridors around a station that differs
     * from their geographic order. Only stations with three or more corridors
     * count.
     */
    private double orderCost(int k) {
        List<Integer> mine = corridorsAt[k];
        int m = mine.size();
        if (m < 3) return 0;
        double[][] byReal = new double[m][2];
        for (int i = 0; i < m; i++) {
            int c = mine.get(i);
            double[] real = geoAway[c][corridorA[c] == k ? 0 : 1];
            double[] drawn = awayFrom(c, k);
            byReal[i][0] = Math.atan2(real[1], real[0]);
            byReal[i][1] = Math.atan2(drawn[1], drawn[0]);
        }
        Arrays.sort(byReal, (x, y) -> Double.compare(x[0], y[0]));
        // A cyclic order that matches the geographic one has exactly one descent;
        // each further descent adds to the cost.
        int descents = 0;
        for (int i = 0; i < m; i++) {
            // Angles come from atan2 in (-pi, pi]. A drawn order that matches the geographic one,
            // read round the circle, falls exactly once where it wraps. Equal drawn angles count
            // as a fall, so corridors drawn on top of each other cost too.
            if (byReal[(i + 1) % m][1] <= byReal[i][1] + 1e-9) descents++;
        }
        // Example: four corridors whose drawn order has three falls cost 2 * w.order.
        return w.order * Math.max(0, descents - 1);
    }

    private double corridorCost(int c) {
        double[][] p = path(c);
        double len = SchematicOctilinear.length(p);
        // A three-point path has one bend.
        double cost = p.length == 3 ? w.bend : 0;
        double min = legs[c] * w.minSpacing;
        // Shortness grows with the square of the gap; extra length grows linearly, divided by the
        // square root of the leg count, so long corridors are stretched more easily.
        if (len < min) cost += w.tooShort * (min - len) * (min - len);
        double target = legs[c] * w.spacing;
        if (len > target) cost += w.length * (len - target) / Math.sqrt(legs[c]);
        double[] real = {geoCell[corridorB[c]][0] - geoCell[corridorA[c]][0],
                geoCell[corridorB[c]][1] - geoCell[corridorA[c]][1]};
        double[] now = {cell[corridorB[c]][0] - cell[corridorA[c]][0],
                cell[corridorB[c]][1] - cell[corridorA[c]][1]};
        // The angle between the geographic and drawn direction, in whole octants: 0 is aligned, 4
        // is reversed.
        int octants = (int) Math.round(SchematicOctilinear.angleBetween(real, now) / (Math.PI / 4));
        if (octants == 1) {
            // One octant off is cheap; larger deviations grow fast.
            cost += 0.3 * w.orientation;
        } else if (octants > 1) {
            // Example: two octants off gives 4 + 10 = 14 times the weight, against 0.3 for one
            // octant.
            cost += w.orientation * octants * octants + 10 * w.orientation * (octants - 1);
        }
        return cost;
    }

    private double turnCost(int k) {
        double cost = 0;
        for (int[] p : passesAt[k]) {
            double[] u = awayFrom(p[0], k);
            double[] v = awayFrom(p[1], k);
            // u and v both point away from the station, so opposite directions, an angle of pi,
            // count as straight. Each octant of deviation turns the line more.
            int octants = (int) Math.round((Math.PI - SchematicOctilinear.angleBetween(u, v)) / (Math.PI / 4));
            double penalty = switch (octants) {
                // Running straight through costs nothing.
                case 0 -> 0;
                case 1 -> 1;
                case 2 -> 3;
                case 3 -> 8;
                default -> 15;
            };
            // The square root of the line count makes a shared turn cost more than one line but
            // less than the sum.
            cost += w.turn * penalty * Math.sqrt(p[2]);
        }
        return cost;
    }

    private double[] awayFrom(int c, int k) {
        double[][] p = path(c);
        // Seen from end A the first leg; otherwise the last leg reversed, so the vector always
        // leaves station k.
        if (corridorA[c] == k) return new double[] {p[1][0] - p[0][0], p[1][1] - p[0][1]};
        int last = p.length - 1;
        return new double[] {p[last - 1][0] - p[last][0], p[last - 1][1] - p[last][1]};
    }

    double[][] path(int c) {
        return SchematicOctilinear.path(cell[corridorA[c]], cell[corridorB[c]], variant[c]);
    }

    /** Overlaps and crossings between two paths, segment by segment. */
    private double conflict(int c, double[][] pc, int d, double[][] pd) {
        double cost = 0;
        for (int i = 1; i < pc.length; i++) {
            for (int j = 1; j < pd.length; j++) {
                cost += segmentConflict(pc[i - 1], pc[i], pd[j - 1], pd[j]);
            }
        }
        return cost;
    }

    private double segmentConflict(double[] p1, double[] p2, double[] q1, double[] q2) {
        if (Math.max(p1[0], p2[0]) < Math.min(q1[0], q2[0])
                || Math.max(q1[0], q2[0]) < Math.min(p1[0], p2[0])
                || Math.max(p1[1], p2[1]) < Math.min(q1[1], q2[1])
                || Math.max(q1[1], q2[1]) < Math.min(p1[1], p2[1])) return 0;
        double o1 = orient(p1, p2, q1), o2 = orient(p1, p2, q2);
        double o3 = orient(q1, q2, p1), o4 = orient(q1, q2, p2);
        // Both ends of q lie on p's line. The overlap is measured as the part of q's projection
        // that falls on p, with parameters clamped to [0, 1].
        if (o1 == 0 && o2 == 0) {
            double[] dir = {p2[0] - p1[0], p2[1] - p1[1]};
            double len2 = dir[0] * dir[0] + dir[1] * dir[1];
            if (len2 == 0) return 0;
            double t1 = ((q1[0] - p1[0]) * dir[0] + (q1[1] - p1[1]) * dir[1]) / len2;
            double t2 = ((q2[0] - p1[0]) * dir[0] + (q2[1] - p1[1]) * dir[1]) / len2;
            double lo = Math.max(0, Math.min(t1, t2)), hi = Math.min(1, Math.max(t1, t2));
            return hi - lo > 1e-9 ? w.overlap : 0; // touching at a single point is free
        }
        boolean shareEnd = same(p1, q1) || same(p1, q2) || same(p2, q1) || same(p2, q2);
        if (shareEnd) return 0; // running from or to a common station looks like branching off
        // Strict signs on both sides: a proper crossing. A segment end that lies on the other
        // segment without being a shared end also counts as a crossing just below.
        if (o1 * o2 < 0 && o3 * o4 < 0) return w.crossing;
        if ((o1 == 0 && within(p1, p2, q1)) || (o2 == 0 && within(p1, p2, q2))
                || (o3 == 0 && within(q1, q2, p1)) || (o4 == 0 && within(q1, q2, p2))) {
            return w.crossing;
        }
        return 0;
    }

    /** Cost for a path that runs over stations other than its own two ends. */
    private double foreignStations(int c, double[][] pc) {
        double cost = 0;
        for (int k : keys) {
            if (k == corridorA[c] || k == corridorB[c]) continue;
            if (onPath(cell[k], pc)) cost += w.overlap;
        }
        return cost;
    }

    private static boolean onPath(double[] p, double[][] path) {
        for (int i = 1; i < path.length; i++) {
            // Touching a segment only at its end point does not count as running over.
            if (orient(path[i - 1], path[i], p) == 0 && within(path[i - 1], path[i], p)
                    && !same(p, path[i - 1]) && !same(p, path[i])) return true;
        }
        return false;
    }

    private static double orient(double[] a, double[] b, double[] c) {
        double v = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
        // Small cross products are treated as zero so that grid points are judged collinear
        // despite rounding.
        return Math.abs(v) < 1e-9 ? 0 : Math.signum(v);
    }

    private static boolean within(double[] a, double[] b, double[] p) {
        return p[0] >= Math.min(a[0], b[0]) - 1e-9 && p[0] <= Math.max(a[0], b[0]) + 1e-9
                && p[1] >= Math.min(a[1], b[1]) - 1e-9 && p[1] <= Math.max(a[1], b[1]) + 1e-9;
    }

    private static boolean same(double[] a, double[] b) {
        return Math.abs(a[0] - b[0]) < 1e-9 && Math.abs(a[1] - b[1]) < 1e-9;
    }

    private static long key(double[] c) {
        // Cell key: rounded x in the high 32 bits, rounded y masked to the low 32 bits, so
        // negative y does not spill into x.
        return (Math.round(c[0]) << 32) ^ (Math.round(c[1]) & 0xFFFFFFFFL);
    }

    // -- Measurements --

    double totalCost() {
        double cost = 0;
        for (int k : keys) {
            // Sums every term once, unlike nodeCost and flipCost, which add only the local terms
            // that a change touches.
            cost += w.geo * Math.hypot(cell[k][0] - geoCell[k][0], cell[k][1] - geoCell[k][1]);
            cost += turnCost(k) + orderCost(k);
        }
        for (int i = 0; i < activeCorridors.size(); i++) {
            int c = activeCorridors.get(i);
            double[][] pc = path(c);
            cost += corridorCost(c) + foreignStations(c, pc);
            for (int j = i + 1; j < activeCorridors.size(); j++) {
                int d = activeCorridors.get(j);
                cost += conflict(c, pc, d, path(d));
            }
        }
        return cost;
    }

    int crossings() {
        int count = 0;
        for (int i = 0; i < activeCorridors.size(); i++) {
            for (int j = i + 1; j < activeCorridors.size(); j++) {
                int c = activeCorridors.get(i), d = activeCorridors.get(j);
                double[][] pc = path(c), pd = path(d);
                for (int a = 1; a < pc.length; a++) {
                    for (int b = 1; b < pd.length; b++) {
                        // Counted only where a segment pair scores exactly the crossing weight. If
                        // the overlap and crossing weights were equal, overlaps would be counted
                        // too.
                        if (segmentConflict(pc[a - 1], pc[a], pd[b - 1], pd[b]) == w.crossing) count++;
                    }
                }
            }
        }
        return count;
    }
}
