/*
 * Finds, for each transit stop, the shortest travel time from a coordinate by walking to stops,
 * riding scheduled vehicles and walking between stops. The constructor indexes the schedule once
 * into a grid of stops, per-route departures sorted by time and, per stop, the routes that allow
 * boarding there; every call to the instance calculate reuses these maps. calculate seeds stops
 * within walking distance and rides their departures inside the window, then takes queued arrivals
 * in order of travel time, expanding walk transfers and further boardings. traceRoute rides one
 * vehicle stop by stop. Per-stop Pareto sets decide which arrivals are kept and queued.
 */
package de.quavario.studio.isochrone;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Computes a public-transport isochrone from a geographic point using a
 * Pareto-Dijkstra search.
 *
 * Multicriteria Pareto profiles: each stop keeps Pareto-optimal
 * (absoluteTime, travelTime, numberOfBoardings) triples.
 *
 * Walking transfers to stops within the transfer radius are allowed; boarding after
 * alighting honours the minimum transfer time, with per-stop-pair overrides taken
 * from the schedule.
 */
public class PtIsochroneCalculator {

    /**
     * The grid is built with this cell size, and the queries in calculate use it too.
     */
    private static final double CELL_SIZE = 500.0;

    /**
     * A null schedule leaves every index empty, and calculate then returns an empty result.
     */
    private final PtSchedule schedule;

    /**
     * Travel times are measured from the moment the traveller leaves the origin coordinate, not
     * from simTime, and only the smallest per stop is kept.
     */
    public static class PtIsoResult {
        public Map<Id<PtStopFacility>, Double> reachedStopsRelativeTime = new HashMap<>();
    }

    /**
     * A stop's position in a route's stop list, so a ride can be traced from the following stop.
     */
    private static class RouteStopIndex {
        PtRoute route;
        int stopIndex;
        RouteStopIndex(PtRoute route, int stopIndex) {
            this.route = route;
            this.stopIndex = stopIndex;
        }
    }

    /**
     * absTime is the absolute arrival time at the stop and absLeaveTime the absolute time the
     * traveller left the origin; their difference is the travel time that orders the queue.
     */
    private static class StopArrival implements Comparable<StopArrival> {
        Id<PtStopFacility> stopId;
        double absTime;
        double absLeaveTime;
        int boardings;
        double timeAlighted; // absolute time of the last alighting from a vehicle
        Id<PtStopFacility> alightedStopId; // stop of the last alighting from a vehicle

        StopArrival(Id<PtStopFacility> stopId, double absTime, double absLeaveTime, int boardings, double timeAlighted, Id<PtStopFacility> alightedStopId) {
            this.stopId = stopId;
            this.absTime = absTime;
            this.absLeaveTime = absLeaveTime;
            this.boardings = boardings;
            this.timeAlighted = timeAlighted;
            this.alightedStopId = alightedStopId;
        }

        double getTravelTime() { return absTime - absLeaveTime; }

        @Override
        public int compareTo(StopArrival o) {
            return Double.compare(getTravelTime(), o.getTravelTime());
        }
    }

    private static class ParetoSet {
        List<double[]> points = new ArrayList<>();

        /** Returns true if the candidate triple is Pareto-non-dominated. */
        boolean add(double absTime, double travelTime, int boardings) {
            // A stored point no larger in every value, including an identical triple, rejects the
            // candidate; points no smaller in every value are removed, with i stepped back so the
            // shifted point is still checked. With (100, 50, 1) stored, (90, 60, 1) is kept beside
            // it, (110, 60, 2) is rejected and (100, 40, 1) replaces it.
            for (int i = 0; i < points.size(); i++) {
                double[] p = points.get(i);
                if (p[0] <= absTime && p[1] <= travelTime && p[2] <= boardings) {
                    return false;
                }
                if (p[0] >= absTime && p[1] >= travelTime && p[2] >= boardings) {
                    points.remove(i);
                    i--;
                }
            }
            points.add(new double[]{absTime, travelTime, boardings});
            return true;
        }
    }

    /**
     * Cell keys are "x_y" of floored coordinates divided by CELL_SIZE, so negative coordinates
     * land in negative cells: x = -10 falls in cell -1.
     */
    private final Map<String, List<PtStopFacility>> stopGrid = new HashMap<>();
    /**
     * The early break when seeding and the first-fit search on transfers both rely on these lists
     * being in departure-time order.
     */
    private final Map<PtRoute, List<PtDeparture>> sortedDepartures = new HashMap<>();
    /**
     * Only positions that allow boarding are listed, so a route that only lets passengers alight
     * at a stop is never boarded there.
     */
    private final Map<Id<PtStopFacility>, List<RouteStopIndex>> routesAtStop = new HashMap<>();

    public PtIsochroneCalculator(PtSchedule schedule) {
        this.schedule = schedule;
        if (schedule == null) return;

        for (PtStopFacility stop : schedule.getFacilities().values()) {
            int gridX = (int) Math.floor(stop.getCoord().getX() / CELL_SIZE);
            int gridY = (int) Math.floor(stop.getCoord().getY() / CELL_SIZE);
            stopGrid.computeIfAbsent(gridX + "_" + gridY, k -> new ArrayList<>()).add(stop);
        }

        for (PtLine line : schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                List<PtDeparture> deps = new ArrayList<>(route.getPtDepartures().values());
                deps.sort((d1, d2) -> Double.compare(d1.getDepartureTime(), d2.getDepartureTime()));
                sortedDepartures.put(route, deps);

                List<PtRouteStop> stops = route.getPtRouteStops();
                for (int i = 0; i < stops.size(); i++) {
                    if (stops.get(i).isAllowBoarding())
                    routesAtStop.computeIfAbsent(stops.get(i).getPtStopFacility().getId(), k -> new ArrayList<>())
                            .add(new RouteStopIndex(route, i));
                }
            }
        }
    }

    /**
     * Rebuilds all indexes on each call; building one calculator and calling the instance method
     * avoids that for repeated queries on one schedule.
     */
    public static PtIsoResult calculate(
            MStudioCoord centerCoord,
            double simTime, double windowSec,
            double maxTimeSec, double walkSpeedMs, double transferRadius,
            int maxTransfers, double minTransferTimeSec,
            PtSchedule schedule
    ) {
        PtIsochroneCalculator calculator = new PtIsochroneCalculator(schedule);
        return calculator.calculate(centerCoord, simTime, windowSec, maxTimeSec, walkSpeedMs, transferRadius, maxTransfers, minTransferTimeSec);
    }

    public PtIsoResult calculate(
            MStudioCoord centerCoord,
            double simTime, double windowSec,
            double maxTimeSec, double walkSpeedMs, double transferRadius,
            int maxTransfers, double minTransferTimeSec
    ) {
        PtIsoResult result = new PtIsoResult();
        if (schedule == null || schedule.getFacilities().isEmpty()) return result;

        PriorityQueue<StopArrival> pq = new PriorityQueue<>();
        Map<Id<PtStopFacility>, ParetoSet> visitedStops = new HashMap<>();

        double maxWalkDist = maxTimeSec * walkSpeedMs;
        // The scanned cells cover the square of half-width maxTimeSec * walkSpeedMs; with x = 1200
        // and 840 m this spans cells 0 to 4, and the walk-time test then drops stops outside the
        // circle.
        int minWalkX = (int) Math.floor((centerCoord.getX() - maxWalkDist) / CELL_SIZE);
        int maxWalkX = (int) Math.floor((centerCoord.getX() + maxWalkDist) / CELL_SIZE);
        int minWalkY = (int) Math.floor((centerCoord.getY() - maxWalkDist) / CELL_SIZE);
        int maxWalkY = (int) Math.floor((centerCoord.getY() + maxWalkDist) / CELL_SIZE);

        for (int x = minWalkX; x <= maxWalkX; x++) {
            for (int y = minWalkY; y <= maxWalkY; y++) {
                List<PtStopFacility> cellStops = stopGrid.get(x + "_" + y);
                if (cellStops != null) {
                    for (PtStopFacility stop : cellStops) {
                        double dist = MStudioNetworkUtils.getEuclideanDistance(centerCoord, stop.getCoord());
                        double walkTime = dist / walkSpeedMs;
                        if (walkTime <= maxTimeSec) {
                            result.reachedStopsRelativeTime.merge(stop.getId(), walkTime, Math::min);
                            // The walk-only label counts zero boardings and prunes later arrivals
                            // it dominates, but it is not queued, so boardings from this stop
                            // start right here and walk transfers start only from stops reached by
                            // a ride.
                            visitedStops.computeIfAbsent(stop.getId(), k -> new ParetoSet()).add(simTime + walkTime, walkTime, 0);

                            List<RouteStopIndex> availableRoutes = routesAtStop.getOrDefault(stop.getId(), Collections.emptyList());
                            for (RouteStopIndex rsi : availableRoutes) {
                                PtRoute route = rsi.route;
                                PtRouteStop startRouteStop = route.getPtRouteStops().get(rsi.stopIndex);
                                List<PtDeparture> deps = sortedDepartures.get(route);

                                for (PtDeparture dep : deps) {
                                    // Boarding offset: the stop's departure offset, else its arrival offset, else zero.
                                    double depOffset = getSafeOffsetDouble(startRouteStop.getDepartureTimeOffset());
                                    if (Double.isNaN(depOffset)) {
                                        depOffset = getSafeOffsetDouble(startRouteStop.getArrivalTimeOffset());
                                    }
                                    if (Double.isNaN(depOffset)) {
                                        depOffset = 0.0;
                                    }
                                    double absDepTime = dep.getDepartureTime() + depOffset;

                                    // The traveller is taken to leave just in time to walk to the
                                    // departure, but not before simTime: with simTime 28800, a 300
                                    // s walk and a departure at 29400, leaving is 29100, and the
                                    // ride is traced if that is within simTime + windowSec.
                                    if (absDepTime >= simTime + walkTime) {
                                        double absLeaveTime = Math.max(simTime, absDepTime - walkTime);
                                        if (absLeaveTime <= simTime + windowSec) {
                                            traceRoute(route, rsi.stopIndex, dep, absLeaveTime, maxTimeSec, 1, pq, visitedStops, result);
                                        } else if (absDepTime - walkTime > simTime + windowSec) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        while (!pq.isEmpty()) {
            StopArrival curr = pq.poll();
            if (curr.getTravelTime() > maxTimeSec) continue;

            // Walk-radius transfer at this stop.
            PtStopFacility currStop = schedule.getFacilities().get(curr.stopId);
            if (currStop == null) continue;
            // Transfer candidates come from the cells covering a square of half-width
            // transferRadius around the current stop, then are filtered by exact distance.
            int tMinX = (int) Math.floor((currStop.getCoord().getX() - transferRadius) / CELL_SIZE);
            int tMaxX = (int) Math.floor((currStop.getCoord().getX() + transferRadius) / CELL_SIZE);
            int tMinY = (int) Math.floor((currStop.getCoord().getY() - transferRadius) / CELL_SIZE);
            int tMaxY = (int) Math.floor((currStop.getCoord().getY() + transferRadius) / CELL_SIZE);

            for (int x = tMinX; x <= tMaxX; x++) {
                for (int y = tMinY; y <= tMaxY; y++) {
                    List<PtStopFacility> cellStops = stopGrid.get(x + "_" + y);
                    if (cellStops != null) {
                        for (PtStopFacility nextStop : cellStops) {
                            if (nextStop.getId().equals(curr.stopId)) continue;
                            double dist = MStudioNetworkUtils.getEuclideanDistance(currStop.getCoord(), nextStop.getCoord());
                            if (dist <= transferRadius) {
                                double walkTime = dist / walkSpeedMs;
                                // A walk transfer keeps the leave time, boardings and last
                                // alighting, so the walk counts toward both travel time and the
                                // minimum transfer time.
                                double newAbsTime = curr.absTime + walkTime;
                                double newTravelTime = newAbsTime - curr.absLeaveTime;
                                if (newTravelTime <= maxTimeSec && visitedStops.computeIfAbsent(nextStop.getId(), k -> new ParetoSet()).add(newAbsTime, newTravelTime, curr.boardings)) {
                                    result.reachedStopsRelativeTime.merge(nextStop.getId(), newTravelTime, Math::min);
                                    pq.add(new StopArrival(nextStop.getId(), newAbsTime, curr.absLeaveTime, curr.boardings, curr.timeAlighted, curr.alightedStopId));
                                }
                            }
                        }
                    }
                }
            }

            // Vehicle-route transfers with min-transfer-time enforcement.
            if (curr.boardings <= maxTransfers) {
                // Queued labels come from rides, so boardings is at least 1 here; with
                // maxTransfers 1 a label with one boarding may board again and one with two may
                // not.
                double effectiveMinTransferTime = minTransferTimeSec;

                // If we just transferred from curr.alightedStopId to this stop, check
                // the per-pair minimum-transfer-time override.
                if (curr.alightedStopId != null) {
                    // For a label straight off a vehicle, alightedStopId equals stopId, so the
                    // override looked up is the stop paired with itself.
                    Map<Id<PtStopFacility>, Double> customTransfers = schedule.getMinimumTransferTimes().get(curr.alightedStopId);
                    if (customTransfers != null && customTransfers.containsKey(curr.stopId)) {
                        effectiveMinTransferTime = customTransfers.get(curr.stopId);
                    }
                }

                List<RouteStopIndex> availableRoutes = routesAtStop.getOrDefault(curr.stopId, Collections.emptyList());
                for (RouteStopIndex rsi : availableRoutes) {
                    PtRoute route = rsi.route;
                    int startIndex = rsi.stopIndex;
                    PtRouteStop startRouteStop = route.getPtRouteStops().get(startIndex);

                    PtDeparture bestDep = null;
                    List<PtDeparture> deps = sortedDepartures.get(route);

                    // Boarding waits both for arrival and for the transfer time after alighting:
                    // alighting at 1000, walking in at 1060 and a 120 s minimum give 1120.
                    double earliestBoardingTime = Math.max(curr.absTime, curr.timeAlighted + effectiveMinTransferTime);

                    // Only the first fitting departure per route is ridden; later ones reach every
                    // stop later with the same leave time and boardings, so their labels would be
                    // dominated.
                    for (PtDeparture dep : deps) {
                        double depOffset = getSafeOffsetDouble(startRouteStop.getDepartureTimeOffset());
                        if (Double.isNaN(depOffset)) {
                            depOffset = getSafeOffsetDouble(startRouteStop.getArrivalTimeOffset());
                        }
                        if (Double.isNaN(depOffset)) {
                            depOffset = 0.0;
                        }
                        double absDepTime = dep.getDepartureTime() + depOffset;

                        if (absDepTime >= earliestBoardingTime) {
                            bestDep = dep;
                            break;
                        }
                    }

                    if (bestDep != null) {
                        // The ride keeps the original leave time, so travel stays measured from
                        // leaving the origin, and adds one boarding.
                        traceRoute(route, startIndex, bestDep, curr.absLeaveTime, maxTimeSec, curr.boardings + 1, pq, visitedStops, result);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Rides one departure from the stop after startIndex to the route's end, labelling stops that
     * allow alighting.
     */
    private static void traceRoute(
            PtRoute route, int startIndex, PtDeparture dep, double absLeaveTime,
            double maxTimeSec, int boardings, PriorityQueue<StopArrival> pq,
            Map<Id<PtStopFacility>, ParetoSet> visitedStops, PtIsoResult result
    ) {
        List<PtRouteStop> stops = route.getPtRouteStops();
        for (int j = startIndex + 1; j < stops.size(); j++) {
            PtRouteStop nextRs = stops.get(j);
            // The arrival offset falls back to the departure offset, then to zero, the reverse of
            // the order used for boarding.
            double arrOffset = getSafeOffsetDouble(nextRs.getArrivalTimeOffset());
            if (Double.isNaN(arrOffset)) {
                arrOffset = getSafeOffsetDouble(nextRs.getDepartureTimeOffset());
            }
            if (Double.isNaN(arrOffset)) {
                arrOffset = 0.0;
            }
            double absArrTime = dep.getDepartureTime() + arrOffset;
            double travelTime = absArrTime - absLeaveTime;

            // Stops the ride at the first stop over the budget, even if later offsets are smaller;
            // the negated test also stops on NaN.
            if (!(travelTime <= maxTimeSec)) break;

            // Stops that forbid alighting get no label but do not end the ride.
            if (nextRs.isAllowAlighting()) {
                Id<PtStopFacility> nextStopId = nextRs.getPtStopFacility().getId();
                if (visitedStops.computeIfAbsent(nextStopId, k -> new ParetoSet()).add(absArrTime, travelTime, boardings)) {
                    result.reachedStopsRelativeTime.merge(nextStopId, travelTime, Math::min);
                    // This stop and time become the last alighting, which the minimum-transfer
                    // rule uses for the next boarding.
                    pq.add(new StopArrival(nextStopId, absArrTime, absLeaveTime, boardings, absArrTime, nextStopId));
                }
            }
        }
    }

    /**
     * Returns NaN for a null offset and passes NaN as the orElse fallback, so callers test
     * Double.isNaN to choose another offset.
     */
    private static double getSafeOffsetDouble(MStudioTime offset) {
        if (offset == null) return Double.NaN;
        return offset.orElse(Double.NaN);
    }
}
