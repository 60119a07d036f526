package de.quavario.studio.assignment;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Immutable, index-based structural + free-flow view of the road network. All
 * hot-path arrays are primitive, indexed by graph position, so the shortest-path
 * inner loop allocates nothing and never touches a Map or {@code Id} hash lookup.
 *
 * <p>Cost model: a link's generalized cost is the BPR time plus the optional
 * distance and custom-attribute terms, weighted by the user-supplied scales.
 * {@link #freeCost} is the cost at zero volume.</p>
 */
final class AssignmentGraph {

    final Network network;

    /** Graph-position -> link / node (indexed arrays). */
    final Link[] links;
    final Node[] nodes;

    /** Position lookups by id. */
    final Map<Id<Link>, Integer> linkIndex;
    final Map<Id<Node>, Integer> nodeIndex;

    /** Structural arrays indexed by graph position. */
    final int[] linkFrom, linkTo;
    final double[] length, t0, cap, custom, freeTime, freeCost;

    /** CSR adjacency: outgoing link positions of node {@code u} are
     *  {@code outLinks[outStart[u] .. outStart[u+1])}. */
    final int[] outStart, outLinks;

    private final NetworkAssignment.CostSettings cost;
    private final boolean betaIsSmallInt;
    private final int betaInt;

    /** Per-mode admissibility masks, computed lazily and cached (modes repeat). */
    private final Map<String, boolean[]> allowedCache = new ConcurrentHashMap<>();

    AssignmentGraph(Network network, NetworkAssignment.CostSettings cost, int binSizeSeconds) {
        this.network = network;
        this.cost = cost;
        double b = cost.beta;
        // Exponents that are whole numbers from 0 to 12 take the multiply loop in powBeta instead
        // of Math.pow; for example beta 4.0 gives betaInt 4, while beta 4.5 or 13 uses Math.pow.
        this.betaIsSmallInt = (b == Math.rint(b)) && b >= 0 && b <= 12;
        this.betaInt = betaIsSmallInt ? (int) b : 0;
        // Capacity is per hour, so it is scaled to one bin; for example 1800 s gives a factor of
        // 0.5, and a 2000 veh/h link gets cap 1000 before capScale.
        final double capacityFactor = binSizeSeconds / 3600.0;

        // Indexed node table (dense, array-backed by linkFrom/linkTo).
        int nn = network.getNodes().size();
        nodes = new Node[nn];
        // Sized so that nn entries stay under the default 0.75 load factor without a rehash; for
        // example nn = 700 gives 1001.
        nodeIndex = new HashMap<>(Math.max(16, (int) (nn / 0.7f) + 1));
        int i = 0;
        for (Node n : network.getNodes().values()) {
            nodes[i] = n;
            nodeIndex.put(n.getId(), i);
            i++;
        }

        int nl = network.getLinks().size();
        links = new Link[nl];
        linkIndex = new HashMap<>(Math.max(16, (int) (nl / 0.7f) + 1));
        linkFrom = new int[nl];
        linkTo = new int[nl];
        length = new double[nl];
        t0 = new double[nl];
        cap = new double[nl];
        custom = new double[nl];
        freeTime = new double[nl];
        freeCost = new double[nl];

        final boolean useCustom = cost.customAttrName != null && !cost.customAttrName.isEmpty()
                && !cost.customAttrName.equals("None");
        // cost at zero volume includes the BPR free-flow term (alpha * 0^beta).
        final double zeroFactor = 1.0 + cost.alpha * powBeta(0.0);

        int[] outDeg = new int[nn];
        i = 0;
        for (Link l : network.getLinks().values()) {
            links[i] = l;
            linkIndex.put(l.getId(), i);
            Integer f = nodeIndex.get(l.getFromNode() != null ? l.getFromNode().getId() : null);
            Integer t = nodeIndex.get(l.getToNode() != null ? l.getToNode().getId() : null);
            // Unresolvable endpoints get -1 -> never relaxed, never a target.
            linkFrom[i] = f != null ? f : -1;
            linkTo[i] = t != null ? t : -1;
            if (linkFrom[i] >= 0) outDeg[linkFrom[i]]++;

            length[i] = l.getLengthMeters();
            // A missing or non-positive free speed falls back to 13.89 m/s before speedScale is
            // applied.
            double fs = l.getFreespeed() > 0 ? l.getFreespeed() : 13.89;
            fs *= cost.speedScale;
            // A speed that is still zero or negative after scaling makes the free time infinite,
            // and PathTree skips infinite costs.
            t0[i] = fs > 0 ? length[i] / fs : Double.POSITIVE_INFINITY;
            double c = l.getFlowCapacity() * capacityFactor * cost.capScale;
            // A non-positive capacity becomes 1.0 so volume / cap never divides by zero.
            cap[i] = c <= 0 ? 1.0 : c;
            custom[i] = useCustom ? readCustom(l, cost.customAttrName) : 0.0;
            // With beta 0, powBeta(0.0) returns 1, so the free time is t0 * (1 + alpha) rather
            // than t0; any other beta gives t0.
            freeTime[i] = t0[i] * zeroFactor;
            freeCost[i] = freeTime[i] * cost.timeWeight
                    + length[i] * cost.distWeight
                    + custom[i] * cost.customWeight;
            i++;
        }

        // Build CSR adjacency over node positions.
        outStart = new int[nn + 1];
        // Prefix sums of the out-degrees; for example degrees {2,0,1} give outStart {0,2,2,3}.
        for (int n = 0; n < nn; n++) outStart[n + 1] = outStart[n] + outDeg[n];
        outLinks = new int[outStart[nn]];
        int[] cursor = new int[nn];
        for (int li = 0; li < nl; li++) {
            int f = linkFrom[li];
            // Links keep ascending index order within each node's slice because the loop walks li
            // upward.
            if (f >= 0) outLinks[outStart[f] + (cursor[f]++)] = li;
        }
    }

    /** Fill {@code out} with every link's generalized cost at the given volumes. */
    void computeCosts(double[] volumes, double[] out) {
        for (int k = 0; k < links.length; k++) {
            out[k] = linkCost(k, volumes[k]);
        }
    }

    /** Generalized cost of one link at {@code volume}. */
    double linkCost(int k, double volume) {
        // Zero or negative volume returns the precomputed free cost, which keeps the cost at zero
        // flow consistent with freeCost.
        if (volume <= 0) return freeCost[k];
        double tt = t0[k] * (1.0 + cost.alpha * powBeta(volume / cap[k]));
        return tt * cost.timeWeight
                + length[k] * cost.distWeight
                + custom[k] * cost.customWeight;
    }

    /** BPR travel time (seconds) only. */
    double travelTime(int k, double volume) {
        if (volume <= 0) return freeTime[k];
        return t0[k] * (1.0 + cost.alpha * powBeta(volume / cap[k]));
    }

    private double powBeta(double x) {
        if (betaIsSmallInt) {
            double r = 1.0;
            for (int j = 0; j < betaInt; j++) r *= x;
            return r;
        }
        return Math.pow(x, cost.beta);
    }

    /** Cached admissibility mask for a mode (links without allowed modes admit every mode). */
    boolean[] allowed(String mode) {
        // Built once per mode; concurrent callers share the same mask, which must not be written
        // to.
        return allowedCache.computeIfAbsent(mode, m -> {
            boolean[] a = new boolean[links.length];
            for (int k = 0; k < links.length; k++) {
                Set<String> am = links[k].getAllowedModes();
                // A link with no allowed-mode set admits every mode here, while LinkLocator.allows
                // admits no non-PT mode on such a link.
                a[k] = (am == null) || am.contains(m);
            }
            return a;
        });
    }

    private static double readCustom(Link l, String attrName) {
        Object v = l.getAttributes().getAttribute(attrName);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v != null) {
            try {
                return Double.parseDouble(v.toString());
            } catch (Exception e) {
                return 0.0;
            }
        }
        return 0.0;
    }

}
