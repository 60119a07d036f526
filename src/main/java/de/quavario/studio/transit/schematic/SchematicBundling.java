package de.quavario.studio.transit.schematic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared-edge logic of the schematic layout: from station positions, the legs
 * between stations with their bends, and the station sequences of the routes,
 * it builds a graph of pieces (node pairs) that several routes may share, the
 * node path of every leg and route, and the order of the lines on each piece.
 * <p>
 * Where a leg passes over an existing node, it is split there, so legs that
 * run over the same straight stretch share the same pieces.
 */
final class SchematicBundling {

    /** Coordinates are merged if they are closer to each other than this. */
    private static final double EPS = 1.0e-4;

    /** All nodes: station and bend positions, de-duplicated. */
    final List<double[]> nodes = new ArrayList<>();
    /** Node index per station (positionally identical to the input). */
    final int[] stationNode;
    /** Graph edges as node pairs, in order of first appearance. */
    final List<int[]> pieces = new ArrayList<>();
    /** Per leg: node path station &rarr; [nodes passed] &rarr; station. */
    final List<int[]> legNodes = new ArrayList<>();
    /** Per route: deduplicated node path over all its legs. */
    final List<int[]> routeNodes = new ArrayList<>();
    /** Line per route (input). */
    final int[] lineOfRoute;

    /** Per piece: the line order computed by {@link SchematicLineOrder}. */
    final int[][] lineOrder;

    private final Map<Long, Integer> nodeAt = new HashMap<>();
    private final Map<Long, Integer> pieceIndex = new HashMap<>();

    /**
     * @param stationPos     position per station
     * @param legStations    per leg: its two station indexes
     * @param legBends       per leg: bend positions
     * @param routeStations  per route: the station sequence
     * @param lineOfRoute    line index per route
     */
    SchematicBundling(final double[][] stationPos, final int[][] legStations, final double[][][] legBends,
            final List<int[]> routeStations, final int[] lineOfRoute) {
        // The line array is cloned, so later changes to the caller's array do not alter this
        // layout.
        this.lineOfRoute = lineOfRoute.clone();
        this.stationNode = new int[stationPos.length];
        for (int s = 0; s < stationPos.length; s++) {
            // Stations at the same grid position within EPS share one node, so stationNode may
            // hold the same index for several stations.
            stationNode[s] = node(stationPos[s]);
        }

        // All legs get a node chain: station [bends] station.
        final List<List<Integer>> chains = new ArrayList<>();
        // All station and bend nodes must exist before the split pass below; otherwise a leg could
        // miss a bend of a later leg lying on its straight part.
        for (int e = 0; e < legStations.length; e++) {
            final List<Integer> chain = new ArrayList<>();
            chain.add(stationNode[legStations[e][0]]);
            for (final double[] b : legBends[e]) {
                chain.add(node(b));
            }
            chain.add(stationNode[legStations[e][1]]);
            chains.add(chain);
        }
        // Per leg: the sequence of all nodes its chain passes, including
        // existing nodes lying on its straight parts; each consecutive pair
        // becomes a piece.
        final Map<Long, Integer> legOf = new HashMap<>();
        for (int e = 0; e < legStations.length; e++) {
            final List<Integer> chain = chains.get(e);
            final List<Integer> full = new ArrayList<>();
            full.add(chain.get(0));
            for (int i = 1; i < chain.size(); i++) {
                // Nodes lying on a stretch are added in order along it, so legs sharing a stretch
                // get the same consecutive pairs and thus the same pieces.
                for (final int n : nodesOnSegment(chain.get(i - 1), chain.get(i))) {
                    addIfNew(full, n);
                }
                addIfNew(full, chain.get(i));
            }
            final int[] path = full.stream().mapToInt(Integer::intValue).toArray();
            legNodes.add(path);
            for (int i = 1; i < path.length; i++) {
                piece(path[i - 1], path[i]);
            }
            // Legs are keyed by their unordered station pair; when two legs join the same
            // stations, the later one wins.
            legOf.put(pairKey(legStations[e][0], legStations[e][1]), e);
        }

        // Route path = concatenated leg paths along the station sequence,
        // each leg walked in the route's direction; stops at the first
        // station pair without a leg.
        for (final int[] seq : routeStations) {
            final List<Integer> path = new ArrayList<>();
            for (int i = 0; i + 1 < seq.length; i++) {
                // A station pair with no leg cuts the route short; the rest of its sequence is
                // dropped.
                final Integer e = legOf.get(pairKey(seq[i], seq[i + 1]));
                if (e == null) {
                    break;
                }
                final int[] ln = legNodes.get(e);
                // A leg stored as b to a is walked backwards for a route going a to b.
                final boolean forward = legStations[e][0] == seq[i];
                for (int k = 0; k < ln.length; k++) {
                    // addIfNew drops the joint node, which is repeated where one leg ends and the
                    // next begins.
                    addIfNew(path, forward ? ln[k] : ln[ln.length - 1 - k]);
                }
            }
            routeNodes.add(path.stream().mapToInt(Integer::intValue).toArray());
        }

        // Layout graph of the pieces and the routes with at least two nodes.
        // The graph gets zero coordinates; the node positions are passed to
        // the ordering separately.
        final double[] zeros = new double[nodes.size()];
        final List<int[]> seqs = new ArrayList<>();
        final List<Integer> lines = new ArrayList<>();
        for (int r = 0; r < routeNodes.size(); r++) {
            // Routes with fewer than two nodes have no piece and are left out of the ordering
            // graph.
            if (routeNodes.get(r).length >= 2) {
                seqs.add(routeNodes.get(r));
                lines.add(lineOfRoute[r]);
            }
        }
        final SchematicLayoutGraph g = new SchematicLayoutGraph(zeros, zeros.clone(), pieces, seqs,
                lines.stream().mapToInt(Integer::intValue).toArray());
        double[][] pos = nodes.toArray(new double[0][]);
        // Each piece is given an empty array of extra data; lineOrder is indexed like pieces.
        this.lineOrder = SchematicLineOrder.order(g, pos, new double[pieces.size()][0][]);
    }

    /** Piece index for a node pair (order irrelevant), or -1. */
    int pieceOf(final int a, final int b) {
        final Integer p = pieceIndex.get(pairKey(a, b));
        return p == null ? -1 : p;
    }

    /** Maximum number of lines over all pieces incident to a node. */
    int maxLinesAt(final int n) {
        int max = 0;
        for (int p = 0; p < pieces.size(); p++) {
            if (pieces.get(p)[0] == n || pieces.get(p)[1] == n) {
                max = Math.max(max, lineOrder[p].length);
            }
        }
        return max;
    }

    /** Number of lines on a leg (maximum over its pieces). */
    int maxLinesOnLeg(final int e) {
        final int[] ln = legNodes.get(e);
        int max = 0;
        for (int i = 1; i < ln.length; i++) {
            // Every consecutive pair of a leg path was registered as a piece, so pieceOf never
            // returns -1 here.
            max = Math.max(max, lineOrder[pieceOf(ln[i - 1], ln[i])].length);
        }
        return max;
    }

    private void addIfNew(final List<Integer> path, final int n) {
        // Only a node equal to the last one is dropped, not one seen earlier, so a path may
        // revisit a node.
        if (path.isEmpty() || path.get(path.size() - 1) != n) {
            path.add(n);
        }
    }

    /**
     * Existing nodes that lie (within {@link #EPS}) on the straight piece
     * a&ndash;b strictly between the endpoints, sorted by position along it.
     */
    private List<Integer> nodesOnSegment(final int a, final int b) {
        final double[] p = nodes.get(a);
        final double[] q = nodes.get(b);
        final double dx = q[0] - p[0];
        final double dy = q[1] - p[1];
        final double len2 = dx * dx + dy * dy;
        final List<double[]> hits = new ArrayList<>();                   // {t, node}
        // A degenerate stretch whose endpoints nearly coincide has no direction, so no node is
        // taken to lie on it.
        if (len2 < 1.0e-8) {
            return List.of();
        }
        final double len = Math.sqrt(len2);
        final double minX = Math.min(p[0], q[0]) - EPS;
        final double maxX = Math.max(p[0], q[0]) + EPS;
        final double minY = Math.min(p[1], q[1]) - EPS;
        final double maxY = Math.max(p[1], q[1]) + EPS;
        for (int n = 0; n < nodes.size(); n++) {
            if (n == a || n == b) {
                continue;
            }
            final double[] r = nodes.get(n);
            if (r[0] < minX || r[0] > maxX || r[1] < minY || r[1] > maxY) {
                continue;
            }
            // Perpendicular distance from the line through a and b, from the cross product divided
            // by its length.
            final double dist = Math.abs(dx * (r[1] - p[1]) - dy * (r[0] - p[0])) / len;
            if (dist > EPS) {
                continue;
            }
            final double t = ((r[0] - p[0]) * dx + (r[1] - p[1]) * dy) / len2;
            // t is the projection along a to b in units of its length; hits are only kept strictly
            // inside, so the endpoints never reappear.
            if (t > 0.0 && t < 1.0) {
                hits.add(new double[] {t, n});
            }
        }
        hits.sort((x, y) -> Double.compare(x[0], y[0]));
        final List<Integer> out = new ArrayList<>();
        for (final double[] h : hits) {
            out.add((int) h[1]);
        }
        return out;
    }

    /** Index of the node at the position (grid-based de-duplication). */
    private int node(final double[] p) {
        // Coordinates are rounded to an EPS grid, with x in the high and y in the low 32 bits;
        // points closer than EPS can still round to neighbouring cells and stay separate.
        final long key = (Math.round(p[0] / EPS) << 32) ^ (Math.round(p[1] / EPS) & 0xFFFFFFFFL);
        final Integer n = nodeAt.get(key);
        if (n != null) {
            return n;
        }
        nodes.add(p.clone());
        nodeAt.put(key, nodes.size() - 1);
        return nodes.size() - 1;
    }

    /** Registers a piece (node pair) once. */
    private void piece(final int a, final int b) {
        final long key = pairKey(a, b);
        if (pieceIndex.containsKey(key)) {
            return;
        }
        pieceIndex.put(key, pieces.size());
        pieces.add(new int[] {a, b});
    }

    private static long pairKey(final int a, final int b) {
        // The smaller index goes first, so (a, b) and (b, a) give the same key.
        return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xFFFFFFFFL);
    }
}
