package de.quavario.studio.transit.schematic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The topology a schematic layout works on: stations with their seed
 * coordinates, the network edges between them, and the station chains
 * walked by the lines.
 */
public final class SchematicLayoutGraph {

    /**
     * Seed coordinates, indexed by station; both arrays have the same length, which is checked on
     * construction.
     */
    final double[] geoX;
    final double[] geoY;
    /**
     * Each edge is a pair of station indices; an edge's position in this array is its edge index.
     */
    final int[][] edges;
    final int[][] adjacency;
    /** Station chains walked by the lines. */
    final List<int[]> sequences;
    /** Which line each sequence belongs to — line-order ties break on this. */
    final int[] lineOfSequence;
    /** Number of lines: the highest line index plus one. */
    final int lineCount;
    /**
     * Keyed by the unordered station pair, so edge(a, b) and edge(b, a) give the same index.
     */
    private final Map<Long, Integer> edgeIndex = new HashMap<>();

    /**
     * A graph without line sequences. {@code geoX}/{@code geoY} are the
     * seed coordinates.
     */
    public SchematicLayoutGraph(double[] geoX, double[] geoY, List<int[]> edges) {
        this(geoX, geoY, edges, List.of(), new int[0]);
    }

    /**
     * @param sequences     station chains per line, used for line order
     * @param lineOfSequence line index per sequence
     */
    public SchematicLayoutGraph(double[] geoX, double[] geoY, List<int[]> edges,
                         List<int[]> sequences, int[] lineOfSequence) {
        // Station count is taken from geoX, so a length mismatch would give adjacency and seeds
        // different sizes.
        if (geoX.length != geoY.length) {
            throw new IllegalArgumentException("x and y differ in length");
        }
        if (sequences.size() != lineOfSequence.length) {
            throw new IllegalArgumentException("one line per sequence");
        }
        this.geoX = geoX;
        this.geoY = geoY;
        this.edges = edges.toArray(new int[0][]);
        this.sequences = List.copyOf(sequences);
        this.lineOfSequence = lineOfSequence.clone();
        // Line count is the highest index plus one, e.g. line indices {0, 3} give 4; gaps get no
        // sequences.
        int lines = 0;
        for (int l : lineOfSequence) {
            lines = Math.max(lines, l + 1);
        }
        this.lineCount = lines;
        List<List<Integer>> adj = new ArrayList<>();
        for (int i = 0; i < geoX.length; i++) {
            adj.add(new ArrayList<>());
        }
        for (int e = 0; e < this.edges.length; e++) {
            int[] edge = this.edges[e];
            adj.get(edge[0]).add(edge[1]);
            adj.get(edge[1]).add(edge[0]);
            // For duplicate station pairs, the later edge wins in the lookup, but both appear in
            // the adjacency.
            edgeIndex.put(pairKey(edge[0], edge[1]), e);
        }
        this.adjacency = new int[geoX.length][];
        for (int i = 0; i < geoX.length; i++) {
            adjacency[i] = adj.get(i).stream().mapToInt(Integer::intValue).toArray();
        }
        for (int[] s : sequences) {
            for (int i = 1; i < s.length; i++) {
                if (edge(s[i - 1], s[i]) < 0) {
                    // A sequence walking a leg the graph doesn't have.
                    // Better here than as an index error deep in the orders.
                    throw new IllegalArgumentException("sequence uses a missing leg");
                }
            }
        }
    }

    public int size() {
        return geoX.length;
    }

    int degree(int node) {
        return adjacency[node].length;
    }

    /** The edge index between two adjacent nodes, or -1. */
    int edge(int a, int b) {
        Integer e = edgeIndex.get(pairKey(a, b));
        return e == null ? -1 : e;
    }

    private static long pairKey(int a, int b) {
        // The smaller index goes in the high 32 bits, so the key does not depend on argument
        // order; the mask stops a negative index from spreading its sign bits.
        return (long) Math.min(a, b) << 32 | (Math.max(a, b) & 0xFFFFFFFFL);
    }
}
