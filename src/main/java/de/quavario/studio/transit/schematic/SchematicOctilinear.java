package de.quavario.studio.transit.schematic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Octilinear geometry for schematic layouts: every line uses only horizontal, vertical, or 45-degree
 * segments.
 *
 * <p>The degree-2 vertices form maximal chains ("corridors") between key vertices (degree ≠ 2); the inner
 * stops of a corridor are placed along a path of at most one bend between its two ends.
 */
final class SchematicOctilinear {

    private SchematicOctilinear() {
    }

    /**
     * One eighth of a full turn, so rounding an angle to a multiple of it yields one of the eight
     * octilinear directions.
     */
    private static final double SNAP_STEP = Math.PI / 4;

    /** Snapped (octilinear) point at the original distance of {@code (dx,dy)} from the origin. */
    static double[] snapped(double dx, double dy) {
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len == 0) {
            return new double[]{0.0, 0.0};
        }
        // Example: (3,1) has an angle of about 0.32 rad, which is 0.41 steps and rounds to 0,
        // giving (3.162, 0) with the length √10 kept.
        double angle = Math.round(Math.atan2(dy, dx) / SNAP_STEP) * SNAP_STEP;
        return new double[]{len * Math.cos(angle), len * Math.sin(angle)};
    }

    /** Angular distance of the direction {@code (dx,dy)} from the nearest octilinear direction (radians). */
    static double deviation(double dx, double dy) {
        if (dx == 0 && dy == 0) {
            return 0.0;
        }
        double a = Math.atan2(dy, dx) / SNAP_STEP;
        // Example: (2,1) is 0.59 steps, so it is 0.41 steps or about 0.32 rad off; the result
        // never exceeds π/8.
        return Math.abs(a - Math.round(a)) * SNAP_STEP;
    }

    /** Is the direction {@code (dx,dy)} (relative tolerance) exactly one of the eight octilinear directions? */
    static boolean isOctilinear(double dx, double dy) {
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        // Tolerance scales with the larger component, with a floor of 1e-6 so tiny vectors still
        // get a usable bound.
        double eps = 1e-6 * Math.max(1.0, Math.max(ax, ay));
        return ax < eps || ay < eps || Math.abs(ax - ay) < eps;
    }

    /** Interior angle in radians between two direction vectors (0 for degenerate ones). */
    static double angleBetween(double[] u, double[] v) {
        double lu = Math.hypot(u[0], u[1]);
        double lv = Math.hypot(v[0], v[1]);
        if (lu == 0 || lv == 0) {
            return 0.0;
        }
        double c = (u[0] * v[0] + u[1] * v[1]) / (lu * lv);
        // Rounding can push the cosine just past ±1, where acos would return NaN, so it is
        // clamped.
        return Math.acos(Math.max(-1.0, Math.min(1.0, c)));
    }

    /**
     * Path from {@code a} to {@code b}. For a non-octilinear segment, variant 0 starts with the diagonal part
     * and variant 1 with the straight part, giving one bend; any other variant, or an already octilinear
     * segment, gives the direct segment.
     */
    static double[][] path(double[] a, double[] b, int variant) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        if (variant >= 2 || isOctilinear(dx, dy)) {
            return new double[][]{a, b};
        }
        // Both components are nonzero here, since axis-parallel segments already passed the
        // octilinear test. Example: a=(0,0), b=(4,1) gives d=1, a diagonal part of (1,1) and a
        // rest of (3,0), so variant 0 bends at (1,1) and variant 1 at (3,0).
        double d = Math.min(Math.abs(dx), Math.abs(dy));
        double[] ortho = new double[]{Math.signum(dx) * d, Math.signum(dy) * d};
        double[] remaining = new double[]{dx - ortho[0], dy - ortho[1]};
        double[] first = variant == 0 ? ortho : remaining;
        return new double[][]{a, {a[0] + first[0], a[1] + first[1]}, b};
    }

    /** Geometric length of a polyline. */
    static double length(double[][] path) {
        double total = 0;
        for (int i = 1; i < path.length; i++) {
            total += Math.hypot(path[i][0] - path[i - 1][0], path[i][1] - path[i - 1][1]);
        }
        return total;
    }

    /** Point at fraction {@code f} of the polyline's geometric length (leg placement along a chain). */
    static double[] pointAlong(double[][] path, double fraction) {
        double target = fraction * length(path);
        for (int i = 1; i < path.length; i++) {
            double seg = Math.hypot(path[i][0] - path[i - 1][0], path[i][1] - path[i - 1][1]);
            // The last segment takes any leftover target, and t is capped at 1, so fractions at or
            // above 1 end exactly on the last point.
            if (target <= seg || i == path.length - 1) {
                // Zero-length segments give t = 0 instead of dividing by zero.
                double t = seg > 0 ? Math.min(1.0, target / seg) : 0.0;
                return new double[]{path[i - 1][0] + t * (path[i][0] - path[i - 1][0]),
                        path[i - 1][1] + t * (path[i][1] - path[i - 1][1])};
            }
            target -= seg;
        }
        return path[path.length - 1].clone();
    }

    /**
     * Single bend for the segment {@code a -> b}, choosing between the two candidates the one whose ends
     * continue the other edges at {@code a} and {@code b} most straightly and overlap none of them. Returns
     * an empty array for an already octilinear segment.
     */
    static double[][] bend(double[] a, double[] b,
                           List<double[]> othersA, List<double[]> othersB) {
        if (isOctilinear(b[0] - a[0], b[1] - a[1])) {
            return new double[0][];
        }
        double best = Double.MAX_VALUE;
        double[] bestBend = null;
        for (int variant = 0; variant < 2; variant++) {
            double[] c = path(a, b, variant)[1];
            double cost = endCost(new double[]{c[0] - a[0], c[1] - a[1]}, othersA)
                    + endCost(new double[]{c[0] - b[0], c[1] - b[1]}, othersB);
            // Variant 0 is always taken first because best starts at MAX_VALUE, so bestBend is
            // never null. Variant 1 must be clearly cheaper to win a near tie.
            if (cost < best - 1e-9) {
                best = cost;
                bestBend = c;
            }
        }
        return new double[][]{bestBend};
    }

    private static double endCost(double[] away, List<double[]> others) {
        if (others.isEmpty()) {
            return 0.0;
        }
        // The smallest angle to a reversed other edge is 0 when the bend leg continues that edge
        // straight through the node.
        double straightest = Math.PI;
        double overlap = 0.0;
        for (double[] o : others) {
            straightest = Math.min(straightest, angleBetween(away, new double[]{-o[0], -o[1]}));
            // A leg leaving within 0.01 rad of another edge would draw on top of it. The penalty
            // of 100 outweighs any angle cost, which is at most π.
            if (angleBetween(away, o) < 0.01) {
                overlap += 100.0;
            }
        }
        return straightest + overlap;
    }

    /** Direction from {@code node} along edge {@code e}: towards its nearest bend, or the other end. */
    static double[] away(SchematicLayoutGraph g, double[][] pos, double[][][] bends, int e, int node) {
        int[] edge = g.edges[e];
        int other = edge[0] == node ? edge[1] : edge[0];
        double[][] b = bends[e];
        // Bends are stored in order from edge[0] to edge[1], so the end nearest the node is the
        // first bend or the last one.
        double[] next = b != null && b.length != 0
                ? (edge[0] == node ? b[0] : b[b.length - 1]) : pos[other];
        return new double[]{next[0] - pos[node][0], next[1] - pos[node][1]};
    }

    /**
     * Bends for every edge left {@code null}, chosen against the surrounding edges at both ends. Two rounds
     * let fresh bends see each other. Edges still unset afterwards get no bend.
     */
    static double[][][] routeRemaining(SchematicLayoutGraph g, double[][] pos, double[][][] bends) {
        // Edges that were set on entry stay fixed. The others are chosen in edge order, and the
        // second round repeats them once every edge has a bend to compare against.
        double[][][] out = bends.clone();
        boolean[] fixed = new boolean[bends.length];
        for (int e = 0; e < bends.length; e++) {
            fixed[e] = bends[e] != null;
        }
        for (int round = 0; round < 2; round++) {
            for (int e = 0; e < g.edges.length; e++) {
                if (!fixed[e]) {
                    int a = g.edges[e][0];
                    int b = g.edges[e][1];
                    out[e] = bend(pos[a], pos[b],
                            othersAt(g, pos, out, a, e), othersAt(g, pos, out, b, e));
                }
            }
        }
        // Ensures the result holds no null entry.
        for (int e = 0; e < out.length; e++) {
            if (out[e] == null) {
                out[e] = new double[0][];
            }
        }
        return out;
    }

    /**
     * Uses the bends chosen so far, so an edge sees bends picked earlier in the same round.
     */
    static List<double[]> othersAt(SchematicLayoutGraph g, double[][] pos,
                                   double[][][] bends, int node, int except) {
        List<double[]> dirs = new ArrayList<>();
        for (int nb : g.adjacency[node]) {
            int e = g.edge(node, nb);
            if (e != except) {
                dirs.add(away(g, pos, bends, e, node));
            }
        }
        return dirs;
    }

    /** Key vertices and the maximal corridors between them. */
    static final class Corridors {

        final boolean[] isKey;
        final List<int[]> chains = new ArrayList<>();
        final int[] chainOfEdge;

        Corridors(SchematicLayoutGraph g) {
            int n = g.size();
            isKey = new boolean[n];
            for (int i = 0; i < n; i++) {
                // Endpoints, branches and isolated vertices are keys; only pass-through stops lie
                // inside corridors.
                isKey[i] = g.degree(i) != 2;
            }
            Set<Integer> usedEdges = new HashSet<>();
            for (int k = 0; k < n; k++) {
                if (isKey[k]) {
                    collectFrom(g, k, usedEdges);
                }
            }
            // Cycles made only of degree-2 vertices: promote a vertex to key and start a chain there.
            for (int i = 0; i < n; i++) {
                for (int nb : g.adjacency[i]) {
                    if (!usedEdges.contains(g.edge(i, nb))) {
                        isKey[i] = true;
                        collectFrom(g, i, usedEdges);
                    }
                }
            }
            chainOfEdge = new int[g.edges.length];
            // Each edge lies in at most one chain; -1 marks an edge in none.
            Arrays.fill(chainOfEdge, -1);
            for (int c = 0; c < chains.size(); c++) {
                int[] chain = chains.get(c);
                for (int m = 1; m < chain.length; m++) {
                    chainOfEdge[g.edge(chain[m - 1], chain[m])] = c;
                }
            }
        }

        private void collectFrom(SchematicLayoutGraph g, int k, Set<Integer> usedEdges) {
            for (int first : g.adjacency[k]) {
                // An edge already walked from the other end of its corridor is skipped, so each
                // corridor is recorded once.
                if (usedEdges.contains(g.edge(k, first))) {
                    continue;
                }
                List<Integer> chain = new ArrayList<>();
                chain.add(k);
                int prev = k;
                int cur = first;
                usedEdges.add(g.edge(prev, cur));
                while (!isKey[cur]) {
                    chain.add(cur);
                    // A degree-2 vertex has exactly two neighbours; the walk continues to the one
                    // it did not come from.
                    int next = g.adjacency[cur][0] == prev ? g.adjacency[cur][1] : g.adjacency[cur][0];
                    prev = cur;
                    cur = next;
                    usedEdges.add(g.edge(prev, cur));
                }
                chain.add(cur);
                chains.add(chain.stream().mapToInt(Integer::intValue).toArray());
            }
        }

        boolean isRing(int c) {
            int[] chain = chains.get(c);
            return chain[0] == chain[chain.length - 1];
        }

        /** Number of edges in chain {@code c}. */
        int legs(int c) {
            return chains.get(c).length - 1;
        }
    }

    /**
     * Places the inner stops of every corridor along the path between its ends ({@code variant[c]} picks the
     * path), overwriting their {@code pos} slots. Returns per-edge bends: the path's bend on the edge that
     * contains it, empty arrays for the other edges of a bent or octilinear corridor, and {@code null} where
     * the bend is still open.
     */
    static double[][][] placeCorridors(SchematicLayoutGraph g, Corridors corr, double[][] pos,
                                       int[] variant, double[][] geo, double geoShare) {
        double[][][] bends = new double[g.edges.length][][];
        for (int c = 0; c < corr.chains.size(); c++) {
            int[] chain = corr.chains.get(c);
            int a = chain[0];
            int b = chain[chain.length - 1];
            if (a == b) {
                // Ring: the inner stops keep their geographic shape, shifted along with the anchor.
                double sx = pos[a][0] - geo[a][0];
                double sy = pos[a][1] - geo[a][1];
                for (int m = 1; m < chain.length - 1; m++) {
                    pos[chain[m]] = new double[]{geo[chain[m]][0] + sx, geo[chain[m]][1] + sy};
                }
                continue;
            }
            double[][] path = path(pos[a], pos[b], variant[c]);
            int legs = chain.length - 1;
            double[] f = stopFractions(chain, geo, geoShare);
            for (int m = 1; m < legs; m++) {
                pos[chain[m]] = pointAlong(path, f[m]);
            }
            if (path.length == 3) {
                // Example: the path (0,0)→(1,1)→(4,1) has length 4.41 with its bend at fraction
                // 0.32. With three even legs, only the first edge, spanning 0 to 0.33, gets the
                // bend.
                double bendFraction = Math.hypot(path[1][0] - path[0][0], path[1][1] - path[0][1]) / length(path);
                for (int m = 0; m < legs; m++) {
                    double f0 = f[m];
                    double f1 = f[m + 1];
                    int e = g.edge(chain[m], chain[m + 1]);
                    // A bend that falls on a stop within 1e-9 goes to no edge, because the stop
                    // itself sits on the corner.
                    if (bendFraction > f0 + 1e-9 && bendFraction < f1 - 1e-9) {
                        bends[e] = new double[][]{path[1].clone()};
                    } else {
                        bends[e] = new double[0][];
                    }
                }
            } else if (isOctilinear(path[1][0] - path[0][0], path[1][1] - path[0][1])) {
                for (int m = 0; m < legs; m++) {
                    bends[g.edge(chain[m], chain[m + 1])] = new double[0][];
                }
            }
        }
        return bends;
    }

    /** Fractions of the chain's stops along it: even spacing blended with geographic arc length by {@code geoShare}. */
    static double[] stopFractions(int[] chain, double[][] geo, double geoShare) {
        int legs = chain.length - 1;
        double[] cum = new double[chain.length];
        for (int m = 1; m < chain.length; m++) {
            cum[m] = cum[m - 1] + Math.hypot(geo[chain[m]][0] - geo[chain[m - 1]][0],
                    geo[chain[m]][1] - geo[chain[m - 1]][1]);
        }
        // f[0] is always 0 and f[legs] always 1. When all stops share one point, the total is 0
        // and spacing falls back to even.
        double total = cum[legs];
        double[] f = new double[chain.length];
        for (int m = 0; m < chain.length; m++) {
            // Example: two legs of geographic length 1 and 3 with geoShare 0.5 give 0.5·0.5 +
            // 0.5·0.25 = 0.375 for the middle stop.
            double even = m / (double) legs;
            double real = total > 0 ? cum[m] / total : even;
            f[m] = (1.0 - geoShare) * even + geoShare * real;
        }
        return f;
    }

    /** Reduced graph over key vertices (one edge per key pair; parallel corridors keep the longest span). */
    static final class Reduced {

        final List<Integer> keys = new ArrayList<>();
        final int[] keyIndex;
        final List<int[]> edges = new ArrayList<>();
        final List<Integer> legs = new ArrayList<>();

        Reduced(SchematicLayoutGraph g, Corridors corr) {
            keyIndex = new int[g.size()];
            Arrays.fill(keyIndex, -1);
            for (int i = 0; i < g.size(); i++) {
                if (corr.isKey[i]) {
                    keyIndex[i] = keys.size();
                    keys.add(i);
                }
            }
            Map<Long, Integer> seen = new HashMap<>();
            for (int c = 0; c < corr.chains.size(); c++) {
                if (corr.isRing(c)) {
                    // Ring chains are skipped, so a key that only anchors rings gets no edge here.
                    continue;  // Rings have no key-to-key span.
                }
                int[] chain = corr.chains.get(c);
                int a = keyIndex[chain[0]];
                int b = keyIndex[chain[chain.length - 1]];
                // Packs the smaller index into the high 32 bits, making the key independent of
                // direction. Example: keys 3 and 1 give (1<<32)|3.
                long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
                Integer idx = seen.get(key);
                if (idx == null) {
                    seen.put(key, edges.size());
                    edges.add(new int[]{a, b});
                    legs.add(chain.length - 1);
                } else {
                    // Parallel corridors between one key pair share a reduced edge that keeps the
                    // largest stop count.
                    legs.set(idx, Math.max(legs.get(idx), chain.length - 1));
                }
            }
        }
    }

}
