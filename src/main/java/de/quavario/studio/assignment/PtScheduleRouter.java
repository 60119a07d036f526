package de.quavario.studio.assignment;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A schedule-based PT router built directly from a {@link PtSchedule}.
 *
 * <p><b>Algorithm</b> — earliest-arrival multimodal search with foot links at
 * both ends: a state is (stop, absoluteTime, boardings). From a state you may
 * walk to any stop within the transfer radius (Euclidean distance over assumed
 * walk speed) or ride any route that serves the stop with its next trip
 * leaving after the current time (plus the minimum transfer time when the
 * state was reached by a ride). Each stop is settled at most once per search,
 * in order of arrival time.</p>
 *
 * <p><b>Extraction</b> — {@link #extract} picks the reached stop with the
 * earliest arrival including the egress walk, backtracks its parent chain and
 * merges consecutive chain entries on the same run into one ride leg. A
 * direct walk is returned instead when it is close enough and faster.</p>
 *
 * <p><b>Materialized expansion</b> — per-route sorted departure times and
 * per-stop arrival/departure offsets are built once at construction.</p>
 */
public final class PtScheduleRouter {

    // ==================== PARAMS + RESULT TYPES ====================

    /** Search knobs. */
    public static final class Params {
        /** Assumed walking speed on all foot legs (transfers + access + egress). */
        public double walkSpeedMs = 1.1111111111111112;        // 4 km/h
        /** Foot-transfer cap between stops, meters. */
        public double transferRadius = 800.0;
        /** Maximum number of transfers; boardings are capped at maxTransfers + 1. */
        public int maxTransfers = 3;
        /** Minimum time after alighting before boarding another run, seconds. */
        public double minTransferSec = 120.0;
        /** Origin/destination walk cap to stops, meters. */
        public double accessRadius = 1500.0;
        public double egressRadius = 1500.0;
        /** Arrivals later than depTime + this are ignored, seconds. */
        public double maxTravelTimeSec = 10800.0;
    }

    /** One leg of a trip: a bus/rail ride or a foot leg. */
    public static final class Leg {
        public final boolean walk;
        public final Id<PtStopFacility> fromStop;
        public final Id<PtStopFacility> toStop;
        public final PtRoute route;          // null for walk legs
        public final PtDeparture departure;  // null for walk legs
        public final Id<PtLine> lineId;      // null for walk legs
        public final double depTime;
        public final double arrTime;
        /** Link sequence of this ride leg (board->alight order) when the
         *  route has a NetworkRoute; empty when unknown or for walk legs. */
        public final List<Id<Link>> linkIds;

        Leg(boolean walk, Id<PtStopFacility> fromStop, Id<PtStopFacility> toStop,
                PtRoute route, PtDeparture departure, Id<PtLine> lineId,
                double depTime, double arrTime, List<Id<Link>> linkIds) {
            this.walk = walk; this.fromStop = fromStop; this.toStop = toStop;
            this.route = route; this.departure = departure; this.lineId = lineId;
            this.depTime = depTime; this.arrTime = arrTime;
            // A null link list is replaced with an immutable empty list, so readers never see
            // null.
            this.linkIds = linkIds == null ? Collections.emptyList() : linkIds;
        }
    }

    /** One reconstructed trip of an OD pair. */
    public static final class Trip {
        public final List<Leg> legs;          // walk and ride legs in travel order
        public final double departureTime;
        public final double arrivalTime;
        public final int rides;

        Trip(List<Leg> legs, double departureTime, double arrivalTime, int rides) {
            this.legs = legs; this.departureTime = departureTime;
            this.arrivalTime = arrivalTime; this.rides = rides; }

        /**
         * A trip with zero rides, such as a direct walk, reports 0 transfers rather than -1.
         */
        public int transfers() { return Math.max(0, rides - 1); }
        public double travelTime() { return arrivalTime - departureTime; }
    }

    // ==================== INTERNALS ====================

    static final class State implements Comparable<State> {
        final Id<PtStopFacility> stopId;
        final MStudioCoord coord;
        final double absTime;
        final int boardings;
        final State parent;
        final boolean isWalk;
        final PtRoute route;          // ride legs into this state only
        final PtDeparture departure;

        State(Id<PtStopFacility> stopId, MStudioCoord coord, double absTime,
                int boardings, State parent, boolean isWalk,
                PtRoute route, PtDeparture departure) {
            this.stopId = stopId; this.coord = coord; this.absTime = absTime;
            this.boardings = boardings; this.parent = parent;
            this.isWalk = isWalk; this.route = route; this.departure = departure; }

        /**
         * The comparison orders by time only. States with the same time come out of the queue in
         * no fixed order.
         */
        @Override public int compareTo(State o) { return Double.compare(absTime, o.absTime); }
    }

    private static final class RouteStopIndex {
        final PtRoute route; final int stopIndex;
        RouteStopIndex(PtRoute route, int stopIndex) { this.route = route; this.stopIndex = stopIndex; }
    }

    /** Uniform grid over all stop facilities for radius lookups. */
    private static final class StopGrid {
        private final double cellSize;
        private final Map<Long, List<PtStopFacility>> cells = new HashMap<>();

        StopGrid(Collection<PtStopFacility> facilities, double cellSize) {
            this.cellSize = cellSize;
            for (PtStopFacility f : facilities) {
                cells.computeIfAbsent(key(cx(f.getCoord().getX()),
                        cy(f.getCoord().getY())), k -> new ArrayList<>()).add(f);
            }
        }
        private int cx(double x) { return (int) Math.floor(x / cellSize); }
        private int cy(double y) { return (int) Math.floor(y / cellSize); }
        /**
         * Packs the signed cell x into the high 32 bits and the cell y into the low 32 bits. The
         * mask stops a negative y from sign-extending into the x half.
         */
        private static long key(int cx, int cy) { return ((long) cx << 32) ^ (cy & 0xffffffffL); }

        /**
         * Returns every stop in the cells that touch the bounding square, which can include stops
         * beyond the radius. Callers still filter by exact distance.
         */
        List<PtStopFacility> query(MStudioCoord c, double radius) {
            List<PtStopFacility> out = new ArrayList<>();
            int minX = cx(c.getX() - radius), maxX = cx(c.getX() + radius);
            int minY = cy(c.getY() - radius), maxY = cy(c.getY() + radius);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    List<PtStopFacility> cell = cells.get(key(x, y));
                    if (cell != null) out.addAll(cell);
                }
            }
            return out;
        }
    }

    // ==================== INSTANCE DATA ====================

    private final Params params;
    private final StopGrid grid;

    // materialized, sorted departures per route + line, depRefs parallel
    private final Map<PtRoute, double[]> depTimesByRoute = new HashMap<>();
    private final Map<PtRoute, PtDeparture[]> depRefsByRoute = new HashMap<>();
    // per route: offsets (vs vehicle departure) for each stop index
    private final Map<PtRoute, double[]> arrOffsetByRoute = new HashMap<>();
    private final Map<PtRoute, double[]> depOffsetByRoute = new HashMap<>();
    // stop -> (route, stop index) where the stop allows boarding
    private final Map<Id<PtStopFacility>, List<RouteStopIndex>> routesAtStop = new HashMap<>();
    private final Map<PtRoute, Id<PtLine>> lineOfRoute = new HashMap<>();

    /**
     * Builds the router from a PtSchedule.
     */
    public PtScheduleRouter(PtSchedule schedule, Params params) {
        this.params = params;

        for (PtLine line : schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                lineOfRoute.put(route, line.getId());

                // materialize + sort departures
                List<PtDeparture> deps = new ArrayList<>(route.getPtDepartures().values());
                deps.sort((a, b) -> Double.compare(a.getDepartureTime(), b.getDepartureTime()));
                double[] times = new double[deps.size()];
                PtDeparture[] refs = new PtDeparture[deps.size()];
                for (int i = 0; i < deps.size(); i++) {
                    times[i] = deps.get(i).getDepartureTime();
                    refs[i] = deps.get(i);
                }
                depTimesByRoute.put(route, times);
                depRefsByRoute.put(route, refs);

                // materialize arrival/departure offsets per stop index
                List<PtRouteStop> stops = route.getPtRouteStops();
                double[] arrOff = new double[stops.size()];
                double[] depOff = new double[stops.size()];
                for (int i = 0; i < stops.size(); i++) {
                    PtRouteStop rs = stops.get(i);
                    double a = safeOffset(rs.getArrivalTimeOffset());
                    double d = safeOffset(rs.getDepartureTimeOffset());
                    // A missing arrival offset falls back to the departure offset, and then to 0.
                    // A missing departure offset falls back to the arrival offset. Afterwards
                    // neither array holds NaN.
                    if (Double.isNaN(a)) a = Double.isNaN(d) ? 0.0 : d;
                    if (Double.isNaN(d)) d = a;
                    arrOff[i] = a;
                    depOff[i] = d;
                    // Only stops that allow boarding are indexed, so a stop served only for
                    // alighting offers no rides in the search.
                    if (rs.isAllowBoarding()) {
                        routesAtStop.computeIfAbsent(rs.getPtStopFacility().getId(),
                                sid -> new ArrayList<>()).add(new RouteStopIndex(route, i));
                    }
                }
                arrOffsetByRoute.put(route, arrOff);
                depOffsetByRoute.put(route, depOff);
            }
        }

        // The cell size is at least the largest radius used for queries, so a radius query never
        // spans more than 3x3 cells. The floor of 100 m prevents tiny cells when every radius is
        // small.
        double cell = Math.max(params.transferRadius,
                Math.max(params.accessRadius, params.egressRadius));
        this.grid = new StopGrid(schedule.getFacilities().values(), Math.max(100.0, cell));
    }

    /** Result of one forward search; reusable for any number of destinations. */
    public static final class Search {
        final MStudioCoord origin;
        final double depTime;
        final Map<Id<PtStopFacility>, State> settled;
        Search(MStudioCoord origin, double depTime, Map<Id<PtStopFacility>, State> settled) {
            this.origin = origin; this.depTime = depTime; this.settled = settled; }
        public int reachedStops() { return settled.size(); }
    }

    // ==================== SEARCH ====================

    /**
     * Earliest-arrival multimodal search from origin starting at depTime
     * (foot access to all stops within the access radius). The returned
     * {@link Search} can be reused for any number of destinations.
     */
    public Search search(MStudioCoord origin, double depTime) {
        PriorityQueue<State> pq = new PriorityQueue<>();
        Map<Id<PtStopFacility>, State> settled = new HashMap<>();
        double horizon = depTime + params.maxTravelTimeSec;

        // The root has a null stopId and is never queued. It only anchors the parent chain, and
        // its isWalk flag marks the first hop as a walk.
        State root = new State(null, origin, depTime, 0, null, true, null, null);
        for (PtStopFacility f : grid.query(origin, params.accessRadius)) {
            double d = MStudioNetworkUtils.getEuclideanDistance(origin, f.getCoord());
            if (d <= params.accessRadius) {
                pq.add(new State(f.getId(), f.getCoord(),
                        depTime + d / params.walkSpeedMs, 0, root, true, null, null));
            }
        }

        while (!pq.isEmpty()) {
            State cur = pq.poll();
            // The queue is ordered by absTime, so once one state lies past the horizon, every
            // remaining state does too.
            if (cur.absTime > horizon) break;
            // States are polled in absTime order, so the first state polled for a stop carries its
            // earliest arrival. Later duplicates for that stop are dropped here.
            if (settled.containsKey(cur.stopId)) continue;   // earlier label already settled (Dijkstra pop order)
            settled.put(cur.stopId, cur);

            // foot transfers to nearby stops
            for (PtStopFacility f : grid.query(cur.coord, params.transferRadius)) {
                // This filters the stop itself and stops already settled. Unsettled targets may
                // still get several states, and only the earliest of them survives the settle
                // check.
                if (f.getId().equals(cur.stopId) || settled.containsKey(f.getId())) continue;
                double d = MStudioNetworkUtils.getEuclideanDistance(cur.coord, f.getCoord());
                if (d > params.transferRadius) continue;
                double arr = cur.absTime + d / params.walkSpeedMs;
                if (arr > horizon) continue;
                // walking does not count as a transfer
                pq.add(new State(f.getId(), f.getCoord(), arr, cur.boardings,
                        cur, true, null, null));
            }

            // no further boarding once maxTransfers + 1 boardings are used up
            if (cur.boardings >= params.maxTransfers + 1) continue;

            // rides departing from this stop
            List<RouteStopIndex> served = routesAtStop.get(cur.stopId);
            if (served == null) continue;
            for (RouteStopIndex rsi : served) {
                PtRoute route = rsi.route;
                double[] depTimes = depTimesByRoute.get(route);
                double[] depOff = depOffsetByRoute.get(route);
                double[] arrOff = arrOffsetByRoute.get(route);
                PtDeparture[] refs = depRefsByRoute.get(route);

                // The minimum transfer time applies only when this state was reached by a ride.
                // The access walk from the root, and foot transfers, allow boarding at the arrival
                // time.
                double earliest = cur.absTime
                        + ((cur.parent != null && !cur.isWalk) ? params.minTransferSec : 0.0);
                // Offsets are relative to the vehicle's departure time, so the earliest usable
                // vehicle is the first whose departure time is at least earliest minus this stop's
                // departure offset. Example: earliest 3600 and offset 300 means the search for a
                // vehicle starts at 3300.
                int idx = lowerBound(depTimes, earliest - depOff[rsi.stopIndex]);
                if (idx >= depTimes.length) continue;

                // Only the first feasible run of each route is expanded. A later run of the same
                // route reaches each of its stops no earlier, given that the offsets are the same
                // for every run.
                PtDeparture dep = refs[idx];
                List<PtRouteStop> stops = route.getPtRouteStops();
                for (int j = rsi.stopIndex + 1; j < stops.size(); j++) {
                    double arr = dep.getDepartureTime() + arrOff[j];
                    // Arrival times along the run are assumed to rise with stop index, so the
                    // first stop past the horizon ends this run.
                    if (arr > horizon) break;
                    PtRouteStop rs = stops.get(j);
                    // Stops that allow no alighting are skipped but do not end the run. Stops
                    // further down the route may still allow alighting.
                    if (!rs.isAllowAlighting()) continue;
                    Id<PtStopFacility> sid = rs.getPtStopFacility().getId();
                    if (settled.containsKey(sid)) continue;
                    pq.add(new State(sid, rs.getPtStopFacility().getCoord(), arr,
                            cur.boardings + 1, cur, false, route, dep));
                }
            }
        }
        return new Search(origin, depTime, settled);
    }

    /**
     * Reconstructs the trip to a destination from a finished search: the
     * reached stop within the egress radius with the earliest arrival
     * including the egress walk wins, and its parent chain is turned into
     * walk and ride legs. A direct walk is returned instead when the
     * destination lies within the larger of access/egress radius and the
     * walk arrives earlier. Null when neither is possible.
     */
    public Trip extract(Search prep, MStudioCoord dest) {
        State best = null;
        double bestArr = Double.MAX_VALUE;
        for (PtStopFacility f : grid.query(dest, params.egressRadius)) {
            State st = prep.settled.get(f.getId());
            if (st == null) continue;
            double d = MStudioNetworkUtils.getEuclideanDistance(st.coord, dest);
            if (d > params.egressRadius) continue;
            double arr = st.absTime + d / params.walkSpeedMs;
            if (arr < bestArr) {
                bestArr = arr;
                best = st;
            }
        }

        // direct walk when close enough and faster than any PT trip
        double directWalk = MStudioNetworkUtils.getEuclideanDistance(prep.origin, dest);
        // A direct walk is considered only up to the larger radius, even when no PT trip exists at
        // all.
        if (directWalk <= Math.max(params.accessRadius, params.egressRadius)) {
            double arr = prep.depTime + directWalk / params.walkSpeedMs;
            // The comparison is strict, so a tie favours the PT trip.
            if (arr < bestArr) {
                List<Leg> only = new ArrayList<>(1);
                only.add(new Leg(true, null, null, null, null, null,
                        prep.depTime, arr, null));
                return new Trip(only, prep.depTime, arr, 0);
            }
        }

        if (best == null) {
            return null;
        }

        // backtrack chain
        List<State> chain = new ArrayList<>();
        // The chain runs from best back to the root and is reversed, so index 0 is the root with a
        // null stopId. The first leg therefore has a null fromStop.
        for (State s = best; s != null; s = s.parent) {
            chain.add(s);
        }
        Collections.reverse(chain);

        List<Leg> legs = new ArrayList<>();
        int rides = 0;
        // The loop starts at 1 because every leg is built from a pair of consecutive chain
        // entries.
        for (int i = 1; i < chain.size(); ) {
            State from = chain.get(i - 1);
            State to = chain.get(i);
            if (to.isWalk) {
                legs.add(new Leg(true, from.stopId, to.stopId, null, null, null,
                        from.absTime, to.absTime, null));
                i++;
                continue;
            }
            // ride leg: extend over consecutive chain entries on same run
            int j = i;
            // Chain entries are merged only when they share the same route and departure objects.
            // Each ride state's parent is the boarding state, so consecutive ride entries on one
            // run are uncommon, but merging them keeps such a run as a single leg.
            while (j + 1 < chain.size() && !chain.get(j + 1).isWalk
                    && chain.get(j + 1).route == to.route
                    && chain.get(j + 1).departure == to.departure) {
                j++;
            }
            State alight = chain.get(j);
            legs.add(new Leg(false, from.stopId, alight.stopId, to.route,
                    to.departure, lineOfRoute.get(to.route),
                    from.absTime, alight.absTime,
                    extractLinks(to.route, from.stopId, alight.stopId)));
            rides++;
            i = j + 1;
        }
        // The egress leg goes from the chosen stop to the destination. Its null toStop marks the
        // destination coordinate.
        legs.add(new Leg(true, best.stopId, null, null, null, null,
                best.absTime, bestArr, null));

        return new Trip(legs, prep.depTime, bestArr, rides);
    }

    /** Link sequence of a ride leg, board->alight stop order; empty when the
     *  route has no NetworkRoute or the stops cannot be located on it. Stop
     *  links are matched in order along the route's links; if that fails,
     *  the first occurrence of the boarding stop's link and the last
     *  occurrence of the alighting stop's link bound the sequence. */
    private static List<Id<Link>> extractLinks(PtRoute route,
            Id<PtStopFacility> boardStop, Id<PtStopFacility> alightStop) {
        if (route.getNetworkRoute() == null) return Collections.emptyList();
        List<PtRouteStop> stops = route.getPtRouteStops();
        int boardIdx = -1, alightIdx = -1;
        // The boarding stop is taken at its first occurrence, and the alighting stop at its first
        // occurrence after that. This handles routes that visit a stop more than once.
        for (int k = 0; k < stops.size(); k++) {
            Id<PtStopFacility> sid = stops.get(k).getPtStopFacility().getId();
            if (boardIdx < 0 && sid.equals(boardStop)) boardIdx = k;
            if (sid.equals(alightStop) && boardIdx >= 0 && k > boardIdx) { alightIdx = k; break; }
        }
        if (boardIdx < 0 || alightIdx < 0) return Collections.emptyList();
        NetworkRoute nr = route.getNetworkRoute();
        List<Id<Link>> full = new ArrayList<>();
        if (nr.getStartLinkId() != null) full.add(nr.getStartLinkId());
        if (nr.getLinkIds() != null) { full.addAll(nr.getLinkIds()); }
        // The end link is appended unless it equals the last link already present, which avoids a
        // doubled link when the route ends on its final listed link.
        if (nr.getEndLinkId() != null
                && (full.isEmpty() || !full.get(full.size() - 1).equals(nr.getEndLinkId()))) {
            full.add(nr.getEndLinkId());
        }
        int lStart = -1, lEnd = -1;
        int cursor = 0;
        // Stop links are matched greedily in route order, so a repeated link maps to the
        // occurrence reached by the running cursor. A stop whose link never matches blocks every
        // later stop.
        for (int j = 0; j < full.size() && cursor < stops.size(); j++) {
            Id<Link> l = stops.get(cursor).getPtStopFacility().getLinkId();
            if (full.get(j).equals(l)) {
                if (cursor == boardIdx) lStart = j;
                if (cursor == alightIdx) lEnd = j;
                cursor++;
            }
        }
        // The fallback bounds are the boarding link's first occurrence and the alighting link's
        // last occurrence. On a looping route the resulting span may include extra links.
        if (lStart < 0 || lEnd < 0 || lStart > lEnd) {
            // alignment failed (stop without stop-facility link, or
            // irregular route): fall back to links bounded by stop links
            lStart = full.indexOf(stops.get(boardIdx).getPtStopFacility().getLinkId());
            lEnd = full.lastIndexOf(stops.get(alightIdx).getPtStopFacility().getLinkId());
            if (lStart < 0 || lEnd < 0 || lStart > lEnd) return Collections.emptyList();
        }
        // Returns a copy, so the caller does not hold a view into the local list.
        return new ArrayList<>(full.subList(lStart, lEnd + 1));
    }

    /**
     * Coupled schedule of ONE run: per-stop absolute arrival/departure times
     * plus the run's link chain and each stop's position within it — all
     * from the same materialized data the router searched.
     *
     * <p>Link-chain positions are assigned by matching stop links in order
     * along the link chain, so repeated links map to their actual occurrence.
     * -1 means the stop's link could not be located.</p>
     */
    public static final class RunSchedule {
        public final PtRoute route;
        public final PtDeparture departure;
        public final List<Id<PtStopFacility>> stopIds; //PT-route order
        public final double[] arrTimes;               //absolute sec, per stop
        public final double[] depTimes;
        public final List<Id<Link>> linkIds;          //full link chain of the route
        public final int[] stopLinkIndex;             //per stop: link position, -1 unknown

        RunSchedule(PtRoute route, PtDeparture departure,
                List<Id<PtStopFacility>> stopIds, double[] arrTimes, double[] depTimes,
                List<Id<Link>> linkIds, int[] stopLinkIndex) {
            this.route = route; this.departure = departure;
            this.stopIds = stopIds; this.arrTimes = arrTimes; this.depTimes = depTimes;
            this.linkIds = linkIds; this.stopLinkIndex = stopLinkIndex; }
    }

    /** Per-run key: route-id#departure-id. */
    public static String runKey(PtRoute route, PtDeparture dep) {
        // The key joins the route and departure ids with '#'. It is unique only if no route id
        // contains '#' in a way that could collide.
        return route.getId() + "#" + dep.getId();
    }

    /** RunSchedule for every departure whose departure time lies in [fromSec,toSec]. */
    public List<RunSchedule> allRunSchedules(double fromSec, double toSec) {
        List<RunSchedule> out = new ArrayList<>();
        for (Map.Entry<PtRoute, PtDeparture[]> e : depRefsByRoute.entrySet()) {
            for (PtDeparture dep : e.getValue()) {
                double t = dep.getDepartureTime();
                // Both bounds are inclusive.
                if (t < fromSec || t > toSec) continue;
                RunSchedule rs = runSchedule(e.getKey(), dep);
                if (rs != null) out.add(rs);
            }
        }
        return out;
    }

    /** Coupled schedule of one materialized run; null for routes the
     *  materialization did not cover. Link positions are assigned by
     *  in-order matching of stop links. */
    public RunSchedule runSchedule(PtRoute route, PtDeparture dep) {
        double[] arrOff = arrOffsetByRoute.get(route);
        double[] depOff = depOffsetByRoute.get(route);
        // A null result means the route was not part of the schedule this router was built from.
        // Routes are used as map keys by identity or equality.
        if (arrOff == null || depOff == null) return null;

        List<PtRouteStop> stops = route.getPtRouteStops();
        double base = dep.getDepartureTime();
        List<Id<PtStopFacility>> ids = new ArrayList<>(stops.size());
        double[] arr = new double[stops.size()];
        double[] dpt = new double[stops.size()];
        for (int i = 0; i < stops.size(); i++) {
            ids.add(stops.get(i).getPtStopFacility().getId());
            arr[i] = base + arrOff[i];
            dpt[i] = base + depOff[i];
        }

        List<Id<Link>> full = new ArrayList<>();
        if (route.getNetworkRoute() != null) {
            NetworkRoute nr = route.getNetworkRoute();
            if (nr.getStartLinkId() != null) full.add(nr.getStartLinkId());
            if (nr.getLinkIds() != null) { full.addAll(nr.getLinkIds()); }
            if (nr.getEndLinkId() != null
                    && (full.isEmpty() || !full.get(full.size() - 1).equals(nr.getEndLinkId()))) {
                full.add(nr.getEndLinkId());
            }
        }
        int[] idx = new int[stops.size()];
        Arrays.fill(idx, -1);
        // The matching is the same greedy in-order scheme as in extractLinks, with no fallback.
        // Unmatched stops keep -1, and once one stop fails to match, every later stop stays at -1.
        for (int j = 0, cursor = 0; j < full.size() && cursor < stops.size(); j++) {
            if (full.get(j).equals(stops.get(cursor).getPtStopFacility().getLinkId())) {
                idx[cursor++] = j;
            }
        }
        return new RunSchedule(route, dep, ids, arr, dpt, full, idx);
    }

    // ==================== HELPERS ====================

    private static double safeOffset(MStudioTime t) {
        return t == null ? Double.NaN : t.orElse(Double.NaN);
    }

    /** First index with arr[idx] >= value. */
    private static int lowerBound(double[] arr, double value) {
        // Returns arr.length when every element is less than value. The search caller treats that
        // as "no run left today".
        int lo = 0, hi = arr.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (arr[mid] < value) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }
}
