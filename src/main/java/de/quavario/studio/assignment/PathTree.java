package de.quavario.studio.assignment;

/**
 * Allocation-free Dijkstra with per-query early stop.
 *
 * <p>Each query relaxes from one source only until all of its target nodes are
 * settled, so the search frontier stays smaller than a full tree.</p>
 *
 * <p>All scratch arrays are reused, indexed by dense graph position, and versioned
 * by a per-query {@code stamp} so re-initialising costs nothing. The priority
 * queue is a primitive binary heap.</p>
 */
final class PathTree {

    private final AssignmentGraph g;
    private final double[] dist;
    private final int[] prevLink;
    private final int[] distStamp, settledStamp, targetStamp;
    private int stamp = 0;
    private int source = -1;

    // Primitive binary-heap, keyed by node graph position.
    private int[] heapNode = new int[1024];
    private double[] heapKey = new double[1024];
    private int heapSize = 0;

    // Shared, grown-on-demand buffer for the last reconstructed path (no per-trip alloc).
    private int[] pathBuf = new int[256];

    PathTree(AssignmentGraph g) {
        this.g = g;
        int n = g.nodes.length;
        this.dist = new double[n];
        this.prevLink = new int[n];
        this.distStamp = new int[n];
        this.settledStamp = new int[n];
        this.targetStamp = new int[n];
    }

    /**
     * Single-source Dijkstra under the supplied per-link weights.
     *
     * @param linkCost  per-link generalized cost (graph-position indexed).
     * @param allowed   per-link admissibility mask for the trip's mode.
     * @param targets   node positions to stop at once all are settled; without any
     *                  valid target nothing is searched.
     * @param targetCount number of valid entries in {@code targets}.
     */
    void compute(int src, double[] linkCost, boolean[] allowed, int[] targets, int targetCount) {
        // Bumping the stamp makes every dist, settled and target entry from the earlier query
        // stale without clearing the arrays.
        stamp++;
        source = src;
        heapSize = 0;

        int remaining = 0;
        for (int i = 0; i < targetCount; i++) {
            int t = targets[i];
            // Duplicate and negative targets are counted once or not at all, so remaining counts
            // distinct valid nodes.
            if (t >= 0 && targetStamp[t] != stamp) {
                targetStamp[t] = stamp;
                remaining++;
            }
        }
        if (src < 0 || remaining == 0) return;

        dist[src] = 0.0;
        distStamp[src] = stamp;
        // This entry marks the source; buildPath stops the walk at source before it reads it.
        prevLink[src] = -1;
        push(src, 0.0);

        while (heapSize > 0 && remaining > 0) {
            int u = heapNode[0];
            double k = heapKey[0];
            pop();
            // Lazy deletion: stale heap entries with a larger key than the current best are
            // skipped instead of being decreased in place.
            if (settledStamp[u] == stamp || distStamp[u] != stamp || k > dist[u]) continue;
            settledStamp[u] = stamp;
            if (targetStamp[u] == stamp) remaining--;

            int end = g.outStart[u + 1];
            for (int p = g.outStart[u]; p < end; p++) {
                int li = g.outLinks[p];
                if (!allowed[li]) continue;
                int v = g.linkTo[li];
                // Links whose end node was never resolved carry -1 and are never relaxed.
                if (v < 0 || settledStamp[v] == stamp) continue;
                double c = linkCost[li];
                if (c == Double.POSITIVE_INFINITY || Double.isNaN(c)) continue; // closed / never traversable
                double nd = k + c;
                // A node not yet reached in this query counts as infinitely far, whatever its old
                // dist value holds.
                if (distStamp[v] != stamp || nd < dist[v]) {
                    dist[v] = nd;
                    distStamp[v] = stamp;
                    prevLink[v] = li;
                    push(v, nd);
                }
            }
        }
    }

    /**
     * Reconstructs the settled source->target path into the internal buffer.
     * @return link count, or -1 if target is unsettled/unreachable in this tree.
     *         (The path is {@link #buffer()} [0, count).)
     */
    int buildPath(int target) {
        if (target < 0) return -1;
        // The source yields an empty path even when no search ran.
        if (target == source) return 0;
        if (distStamp[target] != stamp || settledStamp[target] != stamp) return -1;
        int len = 0, cur = target;
        while (cur != source) {
            int li = prevLink[cur];
            if (li < 0) return -1;
            len++;
            cur = g.linkFrom[li];
            // The walk cannot be longer than the number of links in the graph, so a longer walk
            // means prevLink is inconsistent.
            if (len > g.links.length) return -1;             // cycle guard
        }
        // The buffer grows at least by doubling; the caller must read it before the next buildPath
        // call overwrites it.
        if (pathBuf.length < len) pathBuf = new int[Math.max(len, pathBuf.length * 2)];
        cur = target;
        for (int i = len - 1; i >= 0; i--) {
            int li = prevLink[cur];
            pathBuf[i] = li;
            cur = g.linkFrom[li];
        }
        return len;
    }

    int[] buffer() {
        return pathBuf;
    }

    double distanceTo(int node) {
        // This returns the tentative distance for nodes that were reached but not settled;
        // buildPath accepts only settled nodes.
        return node >= 0 && distStamp[node] == stamp ? dist[node] : Double.POSITIVE_INFINITY;
    }

    // ---- primitive binary min-heap ----

    private void push(int node, double key) {
        if (heapSize == heapNode.length) {
            int cap = heapNode.length * 2;
            int[] hn = new int[cap];
            double[] hk = new double[cap];
            System.arraycopy(heapNode, 0, hn, 0, heapSize);
            System.arraycopy(heapKey, 0, hk, 0, heapSize);
            heapNode = hn;
            heapKey = hk;
        }
        int i = heapSize++;
        heapNode[i] = node;
        heapKey[i] = key;
        while (i > 0) {
            int parent = (i - 1) >>> 1;
            if (heapKey[parent] <= heapKey[i]) break;
            swap(parent, i);
            i = parent;
        }
    }

    private void pop() {
        heapSize--;
        // The last element replaces the root and sifts down; the caller reads the root before
        // calling pop, since pop does not return it.
        heapNode[0] = heapNode[heapSize];
        heapKey[0] = heapKey[heapSize];
        int i = 0;
        while (true) {
            int l = 2 * i + 1, r = l + 1, m = i;
            if (l < heapSize && heapKey[l] < heapKey[m]) m = l;
            if (r < heapSize && heapKey[r] < heapKey[m]) m = r;
            if (m == i) break;
            swap(i, m);
            i = m;
        }
    }

    private void swap(int a, int b) {
        int tn = heapNode[a];
        heapNode[a] = heapNode[b];
        heapNode[b] = tn;
        double tk = heapKey[a];
        heapKey[a] = heapKey[b];
        heapKey[b] = tk;
    }
}
