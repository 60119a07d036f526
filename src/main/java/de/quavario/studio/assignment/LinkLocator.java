package de.quavario.studio.assignment;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.PlanActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Matches plan activities to the network links used to enter/leave them.
 *
 * <ol>
 *   <li><b>Fast path</b> - the activity carries a linkId, or its facility carries
 *       one: used <i>only&nbsp;if</i> traversable for the mode; a non-admissible
 *       hint counts as a fallback and resolution continues by coordinate below.</li>
 *   <li><b>Fallback</b> - use the activity/facility coordinate, grid-snap to the
 *       nearest node with a mode-traversable boundary link (a uniform grid built
 *       once), then pick the first admissible boundary link.</li>
 * </ol>
 * <p>Every link eligibility test is {@link #allows}, which treats a null or PT mode
 * as all-links and otherwise requires the mode in {@code allowedModes}. Results are
 * cached by (kind, mode, linkId, facilityId, coords). Ties on the nearest node break
 * on the node index.</p>
 */
final class LinkLocator {

    /** A resolved link plus how many bindings were rejected / had to fall back. */
    static final class Resolved {
        final Link link;
        final int fallbacks;
        /** Id of the first hinted link that exists but is not traversable by the
         *  mode. Null in every other case. */
        final Id<Link> rejectedLink;
        Resolved(Link link, int fallbacks) { this(link, fallbacks, null); }
        Resolved(Link link, int fallbacks, Id<Link> rejectedLink) {
            this.link = link; this.fallbacks = fallbacks; this.rejectedLink = rejectedLink;
        }
    }

    /**
     * A shared result with no link and no fallbacks; it is also the value that gets cached.
     */
    private static final Resolved NONE = new Resolved(null, 0);

    private final Network network;
    private final Facilities facilities;
    /** The PT-mode set resolution is checked against. */
    private final Set<String> ptModes;

    /** Indexed node table (dense array, index == grid id) for the grid snap. */
    private final Node[] nodes;
    private final double[] nx, ny;
    private final Map<Id<Node>, Integer> nodeIndex;

    /** Uniform grid over all nodes (cell lists in one flat array). */
    private final double minX, minY, cellSize;
    private final int cols, rows;
    private final int[] cellStart, cellItems;
    private final double maxSearchRadius2;

    /** Nodes that have at least one traversable outgoing/incoming link, per mode. */
    private final Map<String, boolean[]> outCaps = new ConcurrentHashMap<>();
    private final Map<String, boolean[]> inCaps = new ConcurrentHashMap<>();

    /** Resolution cache keyed by every binding input (see class doc). */
    private final Map<String, Resolved> resolveCache = new ConcurrentHashMap<>();

    LinkLocator(Network network, Facilities facilities, double searchRadiusMeters) {
        this(network, facilities, searchRadiusMeters, NetworkAssignment.DEFAULT_PT_MODES);
    }

    LinkLocator(Network network, Facilities facilities, double searchRadiusMeters,
                Set<String> ptModes) {
        this.network = network;
        this.facilities = facilities;
        this.ptModes = NetworkAssignment.normalisePtModes(ptModes);
        this.maxSearchRadius2 = searchRadiusMeters * searchRadiusMeters;

        int n = network.getNodes().size();
        nodes = new Node[n];
        nx = new double[n];
        ny = new double[n];
        nodeIndex = new HashMap<>(Math.max(16, (int) (n / 0.7f) + 1));
        // The loops start from extreme values so the first node sets both the low and the high
        // bounds.
        double loX = Double.MAX_VALUE, loY = Double.MAX_VALUE;
        double hiX = -Double.MAX_VALUE, hiY = -Double.MAX_VALUE;
        int i = 0;
        for (Node node : network.getNodes().values()) {
            MStudioCoord c = node.getCoord();
            // Nodes without a coordinate are placed at (0,0), which stretches the bounding box to
            // include the origin.
            double x = c != null ? c.getX() : 0.0;
            double y = c != null ? c.getY() : 0.0;
            nodes[i] = node;
            nx[i] = x;
            ny[i] = y;
            nodeIndex.put(node.getId(), i);
            if (x < loX) loX = x;
            if (y < loY) loY = y;
            if (x > hiX) hiX = x;
            if (y > hiY) hiY = y;
            i++;
        }
        // An empty network gets a one-cell empty grid, and nearestNode returns null before it
        // touches the grid.
        if (n == 0) {
            minX = 0; minY = 0; cellSize = 1; cols = 1; rows = 1;
            cellStart = new int[]{0, 0}; cellItems = new int[0];
            return;
        }
        this.minX = loX;
        this.minY = loY;
        // Roughly two nodes per cell on average; for example 200 nodes give a 10 by 10 grid along
        // the longer axis.
        int dim = Math.max(1, (int) Math.ceil(Math.sqrt(n / 2.0)));
        // The span has a floor of 1 so that identical coordinates never give a zero cell size.
        double span = Math.max(Math.max(hiX - loX, hiY - loY), 1.0);
        cellSize = span / dim;
        // The +1 keeps the node at hiX inside the grid; the clamp below guards against rounding at
        // the edge.
        cols = (int) ((hiX - loX) / cellSize) + 1;
        rows = (int) ((hiY - loY) / cellSize) + 1;

        int cellCount = cols * rows;
        int[] counts = new int[cellCount + 1];
        int[] cellOf = new int[n];
        for (int k = 0; k < n; k++) {
            int cx = clamp((int) ((nx[k] - minX) / cellSize), 0, cols - 1);
            int cy = clamp((int) ((ny[k] - minY) / cellSize), 0, rows - 1);
            int c = cy * cols + cx;
            cellOf[k] = c;
            counts[c + 1]++;
        }
        // counts becomes a CSR offset table: the nodes of cell c lie in cellItems[cellStart[c] ..
        // cellStart[c+1]).
        for (int c = 0; c < cellCount; c++) counts[c + 1] += counts[c];
        cellStart = counts;
        cellItems = new int[n];
        int[] cursor = new int[cellCount];
        for (int k = 0; k < n; k++) {
            int c = cellOf[k];
            cellItems[cellStart[c] + cursor[c]++] = k;
        }
    }

    /** Resolves the link a trip of the given mode leaves the activity on. */
    Resolved resolveOrigin(PlanActivity act, String mode) {
        return resolve(act, mode, true);
    }

    /** Resolves the link a trip of the given mode arrives at the activity on. */
    Resolved resolveDestination(PlanActivity act, String mode) {
        return resolve(act, mode, false);
    }

    /** Spatially binds an origin coordinate to the nearest mode-traversable
     *  boundary link. */
    Resolved resolveCoordOrigin(MStudioCoord coord, String mode) {
        return resolveCoord(coord, mode, true);
    }

    /** Spatially binds a destination coordinate to the nearest mode-traversable
     *  boundary link. */
    Resolved resolveCoordDestination(MStudioCoord coord, String mode) {
        return resolveCoord(coord, mode, false);
    }

    /** Resolves a possibly-explicit link binding, falling back to {@code coord}
     *  by grid-snap. */
    Resolved resolveLinkId(Id<Link> linkId, MStudioCoord coord, String mode, boolean origin) {
        int fallbacks = 0;
        Id<Link> rejected = null;
        if (linkId != null) {
            Link l = network.getLinks().get(linkId);
            if (l != null) {
                // A traversable hint returns with zero fallbacks; a hint id that is not in the
                // network is ignored without counting as a fallback.
                if (allows(l, mode)) return new Resolved(l, 0);
                fallbacks = 1;
                rejected = l.getId();               // resolvable but not traversable
            }
        }
        // With no coordinate, a rejected hint is still reported with a null link so callers can
        // count the failed binding.
        if (coord == null) return fallbacks == 0 ? NONE : new Resolved(null, fallbacks, rejected);
        Resolved byCoord = resolveCoord(coord, mode, origin);
        return new Resolved(byCoord.link, fallbacks, rejected);
    }

    /** Coordinate-fallback binding, cached per (kind, mode, coord). */
    private Resolved resolveCoord(MStudioCoord coord, String mode, boolean origin) {
        if (coord == null) return NONE;
        // The "CO"/"CD" prefix keeps these keys apart from the activity keys that start with
        // 'O'/'D'. A null mode appears as "null" in the key.
        String key = (origin ? "CO|" : "CD|") + mode + "|" + coord.getX() + "," + coord.getY();
        Resolved cached = resolveCache.get(key);
        if (cached != null) return cached;
        Resolved computed = computeCoord(coord, mode, origin);
        // If another thread stores a result first, its value is kept; both results come from the
        // same inputs.
        resolveCache.putIfAbsent(key, computed);
        return computed;
    }

    private Resolved computeCoord(MStudioCoord coord, String mode, boolean origin) {
        boolean[] caps = caps(mode, origin);
        Node nearest = nearestNode(coord.getX(), coord.getY(), caps);
        // No flagged node was found inside the search radius.
        if (nearest == null) return NONE;
        Map<Id<Link>, ? extends Link> candidates = origin
                ? nearest.getOutgoingLinks() : nearest.getIngoingLinks();
        // First admissible link in the node's link-map order.
        for (Link l : candidates.values()) {
            if (allows(l, mode)) return new Resolved(l, 0);
        }
        return NONE;
    }

    /** The activity's coordinate, or else its facility's. */
    MStudioCoord coordOf(PlanActivity act) {
        if (act.getCoord() != null) return act.getCoord();
        Facility f = facilityOf(act);
        return f != null ? f.getCoord() : null;
    }

    private Resolved resolve(PlanActivity act, String mode, boolean origin) {
        String key = cacheKey(act, mode, origin);
        Resolved cached = resolveCache.get(key);
        if (cached != null) return cached;
        Resolved computed = compute(act, mode, origin);
        resolveCache.putIfAbsent(key, computed);
        return computed;
    }

    /** Cache key over every binding input. */
    private String cacheKey(PlanActivity act, String mode, boolean origin) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(origin ? 'O' : 'D').append('|').append(mode).append('|');
        sb.append(act.getLinkId() != null ? act.getLinkId().toString() : "-").append('|');
        sb.append(act.getFacilityId() != null ? act.getFacilityId().toString() : "-").append('|');
        MStudioCoord c = act.getCoord();
        // Coordinates are compared by their exact double text, so nearby but different points are
        // cached separately.
        if (c != null) sb.append(c.getX()).append(',').append(c.getY());
        else sb.append('-');
        return sb.toString();
    }

    private Resolved compute(PlanActivity act, String mode, boolean origin) {
        int fallbacks = 0;
        Id<Link> rejected = null;
        // Fast path: explicit link on the activity.
        if (act.getLinkId() != null) {
            Link l = network.getLinks().get(act.getLinkId());
            if (l != null) {
                if (allows(l, mode)) return new Resolved(l, fallbacks);
                // Each existing but non-admissible hint adds one fallback, so the count can reach
                // 2 when both the activity link and the facility link are rejected.
                fallbacks++;
                rejected = l.getId();          // resolvable but not traversable
            }
        }
        // Fast path: the facility's link.
        Facility f = facilityOf(act);
        if (f != null && f.getLinkId() != null) {
            Link l = network.getLinks().get(f.getLinkId());
            if (l != null) {
                if (allows(l, mode)) return new Resolved(l, fallbacks, rejected);
                fallbacks++;
                // Only the first rejected id is reported, so the activity's own link takes
                // precedence over the facility's.
                if (rejected == null) rejected = l.getId();
            }
        }
        // Fallback: nearest mode-traversable node's admissible boundary link.
        MStudioCoord coord = act.getCoord() != null ? act.getCoord()
                : (f != null ? f.getCoord() : null);
        if (coord == null) return fallbacks == 0 ? NONE : new Resolved(null, fallbacks, rejected);

        boolean[] caps = caps(mode, origin);
        Node nearest = nearestNode(coord.getX(), coord.getY(), caps);
        if (nearest == null) return new Resolved(null, fallbacks, rejected);
        Map<Id<Link>, ? extends Link> candidates = origin
                ? nearest.getOutgoingLinks() : nearest.getIngoingLinks();
        // First admissible link in the node's link-map order (see computeCoord).
        for (Link l : candidates.values()) {
            if (allows(l, mode)) return new Resolved(l, fallbacks, rejected);
        }
        return new Resolved(null, fallbacks, rejected);
    }

    private Facility facilityOf(PlanActivity act) {
        if (act.getFacilityId() == null || facilities == null || facilities.getFacilities() == null) {
            return null;
        }
        return facilities.getFacilities().get(act.getFacilityId());
    }

    /** The mode traverses this link. A null or PT mode is accepted on every link;
     *  any other mode requires it in the link's {@code allowedModes} (missing
     *  allowedModes => nobody). */
    private boolean allows(Link l, String mode) {
        if (mode == null || NetworkAssignment.isPtMode(mode, ptModes)) return true;
        Set<String> allowed = l.getAllowedModes();
        return allowed != null && allowed.contains(mode);
    }

    // ---- mode-traversable node grid ----

    private boolean[] caps(String mode, boolean origin) {
        // A null mode is stored under a sentinel key, but buildCaps still receives null, which
        // allows every link.
        String k = mode == null ? "*ANY*" : mode;      // ConcurrentHashMap rejects null keys
        Map<String, boolean[]> cache = origin ? outCaps : inCaps;
        return cache.computeIfAbsent(k, m -> buildCaps(mode, origin));
    }

    private boolean[] buildCaps(String mode, boolean origin) {
        boolean[] flags = new boolean[nodes.length];
        for (Link l : network.getLinks().values()) {
            if (!allows(l, mode)) continue;
            // Origins need a node where an admissible link leaves; destinations need one where an
            // admissible link arrives.
            Node n = origin ? l.getFromNode() : l.getToNode();
            if (n == null) continue;
            Integer idx = nodeIndex.get(n.getId());
            if (idx != null) flags[idx] = true;
        }
        return flags;
    }

    /** Nearest flagged node within the snap radius, rings expanding from the cell of
     *  the point; deterministic (distance, then node index) on exact ties. */
    private Node nearestNode(double x, double y, boolean[] caps) {
        if (nodes.length == 0) return null;
        int cx = clamp((int) ((x - minX) / cellSize), 0, cols - 1);
        int cy = clamp((int) ((y - minY) / cellSize), 0, rows - 1);
        int best = -1;
        double bestD2 = Double.MAX_VALUE;
        // Number of grid rings that cover the search radius; for example a 500 m radius with 200 m
        // cells gives 3.
        int searchCells = (int) Math.ceil(Math.sqrt(maxSearchRadius2) / cellSize);
        int maxR = Math.min(Math.max(cols, rows), searchCells);
        for (int r = 0; r <= maxR; r++) {
            int gxLo = cx - r, gxHi = cx + r, gyLo = cy - r, gyHi = cy + r;
            for (int gx = gxLo; gx <= gxHi; gx++) {
                if (gx < 0 || gx >= cols) continue;
                boolean edgeX = (gx == gxLo || gx == gxHi);
                for (int gy = gyLo; gy <= gyHi; gy++) {
                    if (gy < 0 || gy >= rows) continue;
                    // For r > 0 only the border cells of the square are scanned; inner cells were
                    // covered by smaller rings.
                    if (r > 0 && !edgeX && gy != gyLo && gy != gyHi) continue; // ring only
                    int c = gy * cols + gx;
                    for (int p = cellStart[c]; p < cellStart[c + 1]; p++) {
                        int ni = cellItems[p];
                        if (!caps[ni]) continue;
                        double dx = nx[ni] - x, dy = ny[ni] - y;
                        double d2 = dx * dx + dy * dy;
                        if (d2 <= maxSearchRadius2
                                && (d2 < bestD2 || (d2 == bestD2 && ni < best))) {
                            bestD2 = d2;
                            best = ni;
                        }
                    }
                }
            }
            // Nodes in rings beyond r lie at least r * cellSize away: stop once the
            // best found is within that bound.
            if (best >= 0) {
                // This is a conservative bound because the point can lie anywhere in its cell; a
                // found node within r*cellSize cannot be beaten by an unscanned ring.
                double safe = r * cellSize;
                if (bestD2 <= safe * safe) break;
            }
        }
        return best >= 0 ? nodes[best] : null;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
