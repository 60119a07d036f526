package de.quavario.studio.transit.schematic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Orders the lines sharing each leg of the schematic: by the turns they take
 * where they part ahead of the leg, else where they joined behind it, else
 * by line number.
 */
final class SchematicLineOrder {

    private SchematicLineOrder() {
    }

    /**
     * Per edge, the lines running on it, in their side-by-side order as seen
     * walking from the edge's first endpoint.
     */
    static int[][] order(SchematicLayoutGraph g, double[][] pos, double[][][] bends) {
        int edges = g.edges.length;
        List<TreeSet<Integer>> linesOn = new ArrayList<>();
        for (int e = 0; e < edges; e++) {
            linesOn.add(new TreeSet<>());
        }
        // Per edge and line, where the longest sequence of that line walks
        // the edge (sequence index, position in it).
        Map<Long, int[]> occurrence = new HashMap<>();
        // Records every line on every leg, and for each leg-and-line pair the position in the
        // longest sequence that walks it.
        for (int s = 0; s < g.sequences.size(); s++) {
            int[] seq = g.sequences.get(s);
            int line = g.lineOfSequence[s];
            for (int i = 0; i + 1 < seq.length; i++) {
                int e = g.edge(seq[i], seq[i + 1]);
                linesOn.get(e).add(line);
                // The key is e times lineCount plus line; clamping to 1 keeps keys distinct when
                // lineCount is 0.
                long key = (long) e * Math.max(1, g.lineCount) + line;
                int[] old = occurrence.get(key);
                // Only a strictly longer sequence replaces the entry, so the first of equally long
                // sequences is kept.
                if (old == null || g.sequences.get(old[0]).length < seq.length) {
                    occurrence.put(key, new int[]{s, i});
                }
            }
        }
        int[][] order = new int[edges][];
        for (int e = 0; e < edges; e++) {
            List<Integer> lines = new ArrayList<>(linesOn.get(e));
            // A leg with one line or none needs no ordering; its TreeSet order is kept.
            if (lines.size() > 1) {
                // Each line's walk through this edge, from the first end.
                int[][] walks = new int[g.lineCount][];
                int[] at = new int[g.lineCount];
                for (int line : lines) {
                    // This key skips the clamp used above; the two agree here because a leg with
                    // lines means lineCount is at least 1.
                    int[] occ = occurrence.get((long) e * g.lineCount + line);
                    int[] seq = g.sequences.get(occ[0]);
                    if (seq[occ[1]] == g.edges[e][0]) {
                        walks[line] = seq;
                        at[line] = occ[1];
                    } else {
                        walks[line] = reversed(seq);
                        // Reversing the sequence maps position i to length-1-i for the station, so
                        // the leg's start moves to length-2-i.
                        at[line] = seq.length - 2 - occ[1];
                    }
                }
                // Insertion sort with the pairwise comparison below.
                for (int i = 1; i < lines.size(); i++) {
                    int x = lines.get(i);
                    int j = i - 1;
                    while (j >= 0 && compare(g, pos, bends,
                            walks[lines.get(j)], at[lines.get(j)], lines.get(j),
                            walks[x], at[x], x) > 0) {
                        lines.set(j + 1, lines.get(j));
                        --j;
                    }
                    lines.set(j + 1, x);
                }
            }
            order[e] = lines.stream().mapToInt(Integer::intValue).toArray();
        }
        return order;
    }

    /**
     * Negative when line {@code a} comes before line {@code b} on the edge
     * each walk crosses at its {@code at} position.
     */
    private static int compare(SchematicLayoutGraph g, double[][] pos, double[][][] bends,
                               int[] walkA, int atA, int lineA,
                               int[] walkB, int atB, int lineB) {
        // Ahead: at the station where the walks part, order by the turn
        // each takes.
        int j = 1;
        // Steps forward while both walks still share a station and looks at the first point where
        // their next stations differ.
        while (atA + 1 + j < walkA.length && atB + 1 + j < walkB.length) {
            int nextA = walkA[atA + 1 + j];
            int nextB = walkB[atB + 1 + j];
            if (nextA != nextB) {
                // Turns are only compared when the walks part at the same station; otherwise the
                // ahead check gives no answer.
                if (walkA[atA + j] == walkB[atB + j]) {
                    double[] in = arriving(g, pos, bends, walkA[atA + j - 1], walkA[atA + j]);
                    double[] outA = SchematicOctilinear.away(g, pos, bends,
                            g.edge(walkA[atA + j], nextA), walkA[atA + j]);
                    double[] outB = SchematicOctilinear.away(g, pos, bends,
                            g.edge(walkA[atA + j], nextB), walkA[atA + j]);
                    // The line turning more clockwise (smaller signed angle) comes first;
                    // differences within 1e-9 count as ties.
                    double ta = turn(in, outA), tb = turn(in, outB);
                    if (Math.abs(ta - tb) > 1e-9) {
                        return ta < tb ? -1 : 1;
                    }
                }
                break;
            }
            if (walkA[atA + j] != walkB[atB + j]) {
                break;
            }
            ++j;
        }
        // Behind: at the station where the walks joined, the same with the
        // result mirrored.
        j = 1;
        // Scans backwards past the shared stretch to the station where the walks joined.
        while (atA - j >= 0 && atB - j >= 0) {
            int prevA = walkA[atA - j];
            int prevB = walkB[atB - j];
            if (prevA == prevB) {
                ++j;
                continue;
            }
            int cur = walkA[atA - j + 1];
            if (cur == walkB[atB - j + 1]) {
                double[] in = arriving(g, pos, bends, walkA[atA - j + 2], cur);
                double[] outA = SchematicOctilinear.away(g, pos, bends,
                        g.edge(cur, prevA), cur);
                double[] outB = SchematicOctilinear.away(g, pos, bends,
                        g.edge(cur, prevB), cur);
                double ta = turn(in, outA), tb = turn(in, outB);
                if (Math.abs(ta - tb) > 1e-9) {
                    // The result is mirrored here because, seen walking forward, the joining side
                    // is the opposite of the turn when walking backwards.
                    return ta < tb ? 1 : -1;
                }
            }
            break;
        }
        // Otherwise by line number, reversed when the edge's first stretch
        // heads towards negative x (or negative y when vertical).
        double[] p = pos[walkA[atA]];
        double[] q = pos[walkA[atA + 1]];
        // The leg's first bend, if it has one, gives its true starting direction instead of the
        // chord to the far station.
        double[][] b = bends[g.edge(walkA[atA], walkA[atA + 1])];
        if (b != null && b.length > 0) {
            q = b[0];
        }
        double dx = q[0] - p[0];
        double dy = q[1] - p[1];
        // "Backwards" means heading towards negative x, or towards negative y when the leg is
        // vertical within 1e-9.
        boolean backwards = dx < -1e-9 || Math.abs(dx) <= 1e-9 && dy < 0;
        int byNumber = Integer.compare(lineA, lineB);
        return backwards ? -byNumber : byNumber;
    }

    /** The direction of travel arriving at {@code to} from {@code from}. */
    private static double[] arriving(SchematicLayoutGraph g, double[][] pos,
                                      double[][][] bends, int from, int to) {
        // Negates the direction leaving "to" along the leg, giving the direction of travel when
        // arriving there.
        double[] away = SchematicOctilinear.away(g, pos, bends, g.edge(from, to), to);
        return new double[]{-away[0], -away[1]};
    }

    /** Signed angle from {@code in} to {@code out}, between -π and π. */
    static double turn(double[] in, double[] out) {
        double cross = in[0] * out[1] - in[1] * out[0];
        double dot = in[0] * out[0] + in[1] * out[1];
        // Using atan2 with the cross and dot products gives the signed angle without normalising
        // the vectors, e.g. from (1, 0) to (0, 1) it is π/2.
        return Math.atan2(cross, dot);
    }

    private static int[] reversed(int[] seq) {
        int[] r = new int[seq.length];
        for (int i = 0; i < seq.length; i++) {
            r[i] = seq[seq.length - 1 - i];
        }
        return r;
    }

}
