package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * GUI-free logic of the transfer analysis: given a PtSchedule and the
 * parameters, it collects the arrival and departure events at the stops of
 * interest (the selected stops plus those within the search radius) and
 * determines which arrivals connect to departures of other lines.
 *
 * A stop of a route contributes an arrival event when alighting is allowed
 * there and a departure event when boarding is allowed. For each arrival and
 * each departing route stop of another line, the first departure is taken with
 * <ul>
 *   <li>departure &ge; arrival + required transfer time</li>
 *   <li>departure - arrival &le; {@value #MAX_WAIT_SECONDS} seconds</li>
 * </ul>
 * Arrivals must lie within the time window.
 */
public final class TransferAnalysis {

    /** Maximum time between arrival and departure in seconds: 2 h. */
    public static final double MAX_WAIT_SECONDS = 2 * 3600.0;

    private TransferAnalysis() {
    }

    /** A stop of a concrete route (equals/hashCode over the Ids). */
    public static final class RouteStopPair {
        public final PtLine line;
        public final PtRoute route;
        public final PtStopFacility stop;

        public RouteStopPair(PtLine line, PtRoute route, PtStopFacility stop) {
            this.line = line;
            this.route = route;
            this.stop = stop;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RouteStopPair that = (RouteStopPair) o;
            // Equality by ids only, so pairs built from separate lookups of the same line, route
            // and stop match as map keys.
            return line.getId().equals(that.line.getId())
                    && route.getId().equals(that.route.getId())
                    && stop.getId().equals(that.stop.getId());
        }

        @Override
        public int hashCode() {
            return Objects.hash(line.getId(), route.getId(), stop.getId());
        }
    }

    /** An arrival or departure event at a stop, at a concrete time of day. */
    public static final class StopEvent {
        public final RouteStopPair pair;
        public final double time;

        public StopEvent(RouteStopPair pair, double time) {
            this.pair = pair;
            this.time = time;
        }
    }

    /** A transfer: an arrival connects with a departure. */
    public static final class Connection {
        public final StopEvent arrival;
        public final StopEvent departure;
        /** Time from arrival to departure in seconds. */
        public final double totalTime;
        /** Minimum time needed for the transfer in seconds. */
        public final double requiredTime;
        /** Waiting time beyond the required transfer time: {@code totalTime - requiredTime}, clamped at 0. */
        public final double pureWaitTime;

        public Connection(StopEvent arrival, StopEvent departure, double requiredTime) {
            this.arrival = arrival;
            this.departure = departure;
            this.totalTime = departure.time - arrival.time;
            this.requiredTime = requiredTime;
            // Example: arrival 600, departure 900, required 180 gives totalTime 300 and
            // pureWaitTime 120; clamped to 0 when the departure is inside the required time.
            this.pureWaitTime = Math.max(0.0, totalTime - requiredTime);
        }
    }

    /**
     * The inputs the analysis reads: time window, transfer settings, active
     * modes, selected stops and the search radius.
     */
    public record Parameters(double startTime, double endTime, double fallbackTransfer,
                             double walkSpeedMs, Set<String> activeModes,
                             Set<Id<PtStopFacility>> selectedStopIds,
                             double searchRadius) {
    }

    /** All arrival/departure events at the stops of interest and the connections found. */
    public record Result(List<StopEvent> arrivals, List<StopEvent> departures,
                         List<Connection> connections, Set<Id<PtStopFacility>> activeStopIds) {
    }

    /**
     * The effective transfer time between two stops in seconds: the scheduled
     * minimum transfer time from one to the other if there is one, otherwise
     * the larger of the fallback value and the walking time of the distance.
     */
    public static double requiredTransferTime(PtSchedule schedule, PtStopFacility from,
                                              PtStopFacility to, double fallback, double walkSpeedMs) {
        Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> minTransfers
                = schedule.getMinimumTransferTimes();
        // A scheduled transfer time wins even when it is smaller than the fallback or walking
        // time.
        if (minTransfers.containsKey(from.getId())) {
            Double exact = minTransfers.get(from.getId()).get(to.getId());
            if (exact != null) {
                return exact;
            }
        }
        double distance = distanceBetween(from, to);
        // With no coordinates or a non-positive walking speed, walking time counts as 0 and only
        // the fallback applies. Example: 150 m at 1.25 m/s is 120 s, so a 60 s fallback yields
        // 120.
        double walkTime = (walkSpeedMs > 0 && distance != Double.MAX_VALUE) ? distance / walkSpeedMs : 0.0;
        return Math.max(fallback, walkTime);
    }

    /**
     * The Euclidean distance of two stops, or {@link Double#MAX_VALUE}
     * if at least one coordinate is missing.
     */
    public static double distanceBetween(PtStopFacility f1, PtStopFacility f2) {
        if ((f1.getCoord() == null) || (f2.getCoord() == null)) {
            return Double.MAX_VALUE;
        }
        double dx = f1.getCoord().getX() - f2.getCoord().getX();
        double dy = f1.getCoord().getY() - f2.getCoord().getY();
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Carries out the analysis. The routes of the active modes are scanned for
     * the stops of interest, and the arrival and departure events there are
     * collected. Each arrival is then matched against the departures of each
     * target route stop by binary search on the departure time.
     */
    @SuppressWarnings("null")
    public static Result compute(PtSchedule schedule, Parameters parameters) {
        Set<Id<PtStopFacility>> activeStopIds = stopsWithinRadius(
                schedule, parameters.selectedStopIds(), parameters.searchRadius());

        List<StopEvent> arrivals = new ArrayList<>();
        List<StopEvent> departures = new ArrayList<>();

        for (PtLine line : schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                // Routes whose mode is not among the active modes add no events at all.
                if (!parameters.activeModes().contains(TransferAnalysisDialog.modeOf(route))) {
                    continue;
                }
                // collect the events at the stops of interest of this route:
                // arrival events if alighting is allowed, departure events if
                // boarding is allowed.
                for (PtRouteStop rs : route.getPtRouteStops()) {
                    PtStopFacility facility = rs.getPtStopFacility();
                    if (!activeStopIds.contains(facility.getId())) {
                        continue;
                    }
                    double arrOffset = rs.getArrivalTimeOffset().orElse(Double.NaN);
                    double depOffset = rs.getDepartureTimeOffset().orElse(Double.NaN);
                    if (Double.isNaN(arrOffset) && Double.isNaN(depOffset)) {
                        continue; // stop without any time offset
                    }
                    // A stop with only one offset uses it for both arrival and departure.
                    if (Double.isNaN(arrOffset)) {
                        arrOffset = depOffset;
                    }
                    if (Double.isNaN(depOffset)) {
                        depOffset = arrOffset;
                    }
                    boolean canAlight = rs.isAllowAlighting();
                    boolean canBoard = rs.isAllowBoarding();
                    if (!canAlight && !canBoard) {
                        continue;
                    }
                    RouteStopPair pair = new RouteStopPair(line, route, facility);
                    for (PtDeparture dep : route.getPtDepartures().values()) {
                        // Offsets are relative to each trip's start, so each departure of the
                        // route yields its own event time.
                        double actualArr = dep.getDepartureTime() + arrOffset;
                        double actualDep = dep.getDepartureTime() + depOffset;
                        if (canAlight
                                && (actualArr >= parameters.startTime())
                                && (actualArr <= parameters.endTime())) {
                            arrivals.add(new StopEvent(pair, actualArr));
                        }
                        if (canBoard
                                && (actualDep >= parameters.startTime())
                                && (actualDep <= (parameters.endTime() + MAX_WAIT_SECONDS))) {
                            departures.add(new StopEvent(pair, actualDep));
                        }
                    }
                }
            }
        }

        // Both lists are returned sorted by time; the departure sort also fixes the order inside
        // each pair array.
        arrivals.sort(Comparator.comparingDouble(e -> e.time));
        departures.sort(Comparator.comparingDouble(e -> e.time));

        // The departures per target pair, sorted by time for binary search.
        Map<RouteStopPair, StopEvent[]> departuresByPair = departuresByPair(departures);
        // Group the target pairs by stop, so the transfer time is computed
        // once per arrival and stop.
        List<TargetStop> targetStops = targetStopsOf(departuresByPair);

        List<Connection> connections = new ArrayList<>();
        for (StopEvent arrival : arrivals) {
            for (TargetStop target : targetStops) {
                double requiredTime = requiredTransferTime(schedule, arrival.pair.stop,
                        target.stop, parameters.fallbackTransfer(), parameters.walkSpeedMs());
                // A required time over two hours means no departure could satisfy both limits, so
                // the target stop is skipped.
                if (requiredTime > MAX_WAIT_SECONDS) {
                    continue; // no matching departure can ever fall within the wait limit
                }
                for (RouteStopPair toPair : target.pairs) {
                    // Different routes of the same line never count as transfers.
                    if (arrival.pair.line.getId().equals(toPair.line.getId())) {
                        continue; // transfers only between different lines
                    }
                    StopEvent[] candidates = departuresByPair.get(toPair);
                    // First departure at or after arrival + requiredTime, within MAX_WAIT_SECONDS of the arrival.
                    int index = firstAtOrAfter(candidates, arrival.time + requiredTime);
                    // Index equal to the array length means no departure at or after the
                    // threshold.
                    if (index >= candidates.length) {
                        continue;
                    }
                    StopEvent departure = candidates[index];
                    // Only the earliest feasible departure is examined; if it is already too late,
                    // all later ones are as well.
                    if ((departure.time - arrival.time) > MAX_WAIT_SECONDS) {
                        continue;
                    }
                    connections.add(new Connection(arrival, departure, requiredTime));
                }
            }
        }

        return new Result(arrivals, departures, connections, activeStopIds);
    }

    /** The target stops of the departures, each with their target pairs. */
    private record TargetStop(PtStopFacility stop, List<RouteStopPair> pairs) {
    }

    @SuppressWarnings("null")
    private static List<TargetStop> targetStopsOf(Map<RouteStopPair, StopEvent[]> departuresByPair) {
        // Insertion order keeps the target stops in the iteration order of the departure map.
        Map<Id<PtStopFacility>, TargetStop> byStop = new LinkedHashMap<>();
        for (RouteStopPair pair : departuresByPair.keySet()) {
            byStop.computeIfAbsent(pair.stop.getId(), k -> new TargetStop(pair.stop, new ArrayList<>()))
                    .pairs().add(pair);
        }
        return new ArrayList<>(byStop.values());
    }

    /**
     * Expands the selection: a stop counts as active if its straight-line
     * distance from any selected stop is &le; the radius.
     * A spatial grid with cell size = radius limits the check to the
     * neighbouring cells.
     */
    static Set<Id<PtStopFacility>> stopsWithinRadius(PtSchedule schedule,
                                                     Set<Id<PtStopFacility>> selectedStopIds,
                                                     double searchRadius) {
        Set<Id<PtStopFacility>> active = new HashSet<>(selectedStopIds);
        // A zero or negative radius means just the selected stops, without distance checks;
        // selected ids are kept even if unknown to the schedule.
        if (searchRadius <= 0) {
            return active;
        }
        Collection<PtStopFacility> allStops = schedule.getFacilities().values();
        Map<GridCell, List<PtStopFacility>> grid = new HashMap<>();
        for (PtStopFacility facility : allStops) {
            if (facility.getCoord() == null) {
                continue;
            }
            // Cells have the size of the radius, so any stop within the radius lies in the same or
            // one of the eight neighbouring cells.
            grid.computeIfAbsent(cellOf(facility, searchRadius), k -> new ArrayList<>()).add(facility);
        }
        for (Id<PtStopFacility> selectedId : selectedStopIds) {
            PtStopFacility selected = schedule.getFacilities().get(selectedId);
            if ((selected == null) || (selected.getCoord() == null)) {
                continue;
            }
            GridCell cell = cellOf(selected, searchRadius);
            // Example: radius 500, stop at (1200, -300) lies in cell (2, -1); cells 1..3 by -2..0
            // are checked.
            for (long dx = -1; dx <= 1; dx++) {
                for (long dy = -1; dy <= 1; dy++) {
                    List<PtStopFacility> neighbours = grid.get(new GridCell(
                            cell.x() + dx, cell.y() + dy));
                    if (neighbours == null) {
                        continue;
                    }
                    for (PtStopFacility other : neighbours) {
                        // The grid only narrows candidates; this exact distance check decides, and
                        // includes the selected stop itself.
                        if (distanceBetween(selected, other) <= searchRadius) {
                            active.add(other.getId());
                        }
                    }
                }
            }
        }
        return active;
    }

    private record GridCell(long x, long y) {
    }

    private static GridCell cellOf(PtStopFacility facility, double cellSize) {
        // floor rather than truncation so negative coordinates land in the correct cell, e.g.
        // -300/500 gives -1, not 0.
        return new GridCell(
                (long) Math.floor(facility.getCoord().getX() / cellSize),
                (long) Math.floor(facility.getCoord().getY() / cellSize));
    }

    /** The departures grouped by target pair, each sorted by time. */
    private static Map<RouteStopPair, StopEvent[]> departuresByPair(List<StopEvent> departures) {
        Map<RouteStopPair, List<StopEvent>> collected = new HashMap<>();
        for (StopEvent dep : departures) {
            collected.computeIfAbsent(dep.pair, k -> new ArrayList<>()).add(dep);
        }
        Map<RouteStopPair, StopEvent[]> byPair = new HashMap<>(collected.size());
        for (Map.Entry<RouteStopPair, List<StopEvent>> entry : collected.entrySet()) {
            StopEvent[] events = entry.getValue().toArray(new StopEvent[0]);
            Arrays.sort(events, Comparator.comparingDouble(e -> e.time));
            byPair.put(entry.getKey(), events);
        }
        return byPair;
    }

    /** The first index with {@code events[i].time >= threshold} in the time-sorted array. */
    static int firstAtOrAfter(StopEvent[] events, double threshold) {
        int low = 0;
        int high = events.length;
        while (low < high) {
            // Unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            if (events[mid].time < threshold) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // Returns the insertion point: 0 for an empty array, length when every time is below the
        // threshold.
        return low;
    }
}
