/*
 * Indexes the scheduled transit runs of a schedule, attaches the simulated stop visits of each
 * vehicle to them, and derives per-run and aggregated boarding, alighting and load profiles and
 * origin-destination flow matrices on the stop grid of a chosen reference route. build is the only
 * way to obtain an instance; it fills the per-route and overall run lists and the
 * visit-to-vehicle-list map that the flow methods later read. profileOf and alignVisits match
 * visits to reference stops with the same forward scan, so profile positions and flow matrix
 * indices refer to the same stop. Every negative load found by any profile computation increments
 * one counter shared by the whole index.
 */
package de.quavario.studio.transit.demand;

import de.quavario.analysis.PublicTransitAnalysisHandler.RunKey;
import de.quavario.analysis.PublicTransitAnalysisHandler.StopVisit;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gruppiert die Fahrzeug-Besuche der Simulationsausgabe nach Fahrten (Linie x Route x Abfahrt) und liefert je Fahrt
 * Ein-/Aussteigemengen, Ladekurve und Quelle-Ziel-Fluesse. Besuche werden ueber den Run-Key ihrer Fahrt zugeordnet, wo
 * vorhanden, ansonsten der letzten Fahrt des Fahrzeugs, die hoechstens 1s nach der Ankunft abfaehrt. Fahrten ohne Fahrzeug
 * werden nicht aufgenommen.
 */
public final class PtRunIndex {

    private static final Logger log = LogManager.getLogger(PtRunIndex.class);

    /**
     * Tolerance in seconds for matching a visit to a departure: a visit arriving at 99.5 still
     * belongs to a run departing at 100.0, since 99.5 >= 100.0 - 1.0.
     */
    private static final double DEPARTURE_MATCH_TOLERANCE = 1.0;
    /**
     * Only the first five negative loads are logged with details; later ones only raise the
     * counter.
     */
    private static final int MAX_DETAILED_WARNINGS = 5;

    /** Fahrgastmengen je Referenz-Route-Halt (Route-Array-Indizes), bereinigt um implausible Lasten. */
    public static final class Profile {
        private final int[] boardings;
        private final int[] alightings;
        private final int[] loadAfterStop;
        /**
         * Set by profileOf when the running load fell below zero and was reset; aggregate ORs it
         * over all runs.
         */
        private boolean clamped;

        private Profile(int size) {
            this.boardings = new int[size];
            this.alightings = new int[size];
            this.loadAfterStop = new int[size];
        }

        public int size() {
            return boardings.length;
        }

        /**
         * Returns the backing array itself, so writes by a caller change this profile, including
         * the one cached by Run.getProfile.
         */
        public int[] getBoardings() {
            return boardings;
        }

        public int[] getAlightings() {
            return alightings;
        }

        public int[] getLoadAfterStop() {
            return loadAfterStop;
        }

        /** true, wenn unterwegs mehr Aussteiger als Einsteiger gebucht waren. */
        public boolean wasClamped() {
            return clamped;
        }
    }

    /** Eine Fahrt: line x route x departure x vehicle, mit ihren Besuchen. */
    public final class Run {
        private final PtLine line;
        private final PtRoute route;
        private final PtDeparture departure;
        /**
         * Filled by build and sorted by arrival time before the run is published; the stop
         * matching in profileOf and alignVisits depends on that order.
         */
        private final List<StopVisit> visits;
        /**
         * Computed on the first getProfile call against the run's own route and then reused; later
         * calls do not recompute it.
         */
        private Profile ownProfile;

        private Run(PtLine line, PtRoute route, PtDeparture departure, List<StopVisit> visits) {
            this.line = line;
            this.route = route;
            this.departure = departure;
            this.visits = visits;
        }

        public PtLine getLine() {
            return line;
        }

        public PtRoute getRoute() {
            return route;
        }

        public PtDeparture getDeparture() {
            return departure;
        }

        public double getDepartureTime() {
            return departure.getDepartureTime();
        }

        public Id<Vehicle> getVehicleId() {
            return departure.getVehicleId();
        }

        public List<StopVisit> getVisits() {
            return Collections.unmodifiableList(visits);
        }

        /**
         * The first call may log warnings and raise the index-wide negative load counter; later
         * calls return the cached result.
         */
        public Profile getProfile() {
            if (ownProfile == null) {
                ownProfile = profileOf(this, route);
            }
            return ownProfile;
        }
    }

    /**
     * Keyed by reference identity, so getRuns finds runs only for the same PtRoute instance that
     * came from the schedule.
     */
    private final Map<PtRoute, List<Run>> runsByRoute = new IdentityHashMap<>();
    private final List<Run> allRuns = new ArrayList<>();
    private int negativeLoadCount;
    /** Besuch -> alle Besuche desselben Fahrzeugs. Grundlage fuer die Flussmatrizen. */
    private final Map<StopVisit, List<StopVisit>> vehicleListOfVisit = new IdentityHashMap<>();

    private PtRunIndex() {
    }

    /** Baut den Index aus dem Fahrplan und den Fahrzeug-Besuchen (Simulationsausgabe). */
    public static PtRunIndex build(PtSchedule schedule, Map<Id<Vehicle>, List<StopVisit>> visits) {
        PtRunIndex index = new PtRunIndex();
        // A null schedule yields an empty index, and the visits are then ignored.
        if (schedule == null) {
            return index;
        }
        Map<Id<Vehicle>, List<Run>> byVehicle = new HashMap<>();
        // Holds every departure, including those without a vehicle, so visits that name such a run
        // are attached to it here but dropped again in the publishing loop.
        Map<RunKey, Run> byKey = new HashMap<>();
        for (PtLine line : schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                for (PtDeparture departure : route.getPtDepartures().values()) {
                    Run run = index.new Run(line, route, departure, new ArrayList<>());
                    // The key is built from the string forms of the three ids, so a visit's RunKey
                    // matches only if it carries the same strings.
                    byKey.put(new RunKey(line.getId().toString(), route.getId().toString(), departure.getId().toString()), run);
                    Id<Vehicle> vehId = departure.getVehicleId();
                    if (vehId != null) {
                        byVehicle.computeIfAbsent(vehId, k -> new ArrayList<>()).add(run);
                    }
                }
            }
        }
        for (List<Run> runs : byVehicle.values()) {
            // Departure order per vehicle lets the fallback matching below advance a single
            // pointer r forward only.
            runs.sort(Comparator.comparingDouble(Run::getDepartureTime));
        }
        if (visits != null) {
            for (Map.Entry<Id<Vehicle>, List<StopVisit>> entry : visits.entrySet()) {
                List<Run> runs = byVehicle.getOrDefault(entry.getKey(), Collections.emptyList());
                // r is never reset within a vehicle, which assumes the vehicle's visits arrive in
                // time order; a visit earlier than the current run's departure minus the tolerance
                // is not assigned.
                int r = 0;
                for (StopVisit visit : entry.getValue()) {
                    // Every visit is recorded, even one that matches no run, because alighting
                    // targets in addFlows are positions in this same per-vehicle list.
                    index.vehicleListOfVisit.put(visit, entry.getValue());
                    if (visit.getRun() != null) {
                        // A visit whose key names no scheduled run is dropped and does not fall
                        // back to time-based matching.
                        Run named = byKey.get(visit.getRun());
                        if (named != null) {
                            named.visits.add(visit);
                        }
                        continue;
                    }
                    if (runs.isEmpty()) {
                        continue;
                    }
                    // Moves to the last run whose departure minus tolerance is at or before the
                    // arrival; with runs at 100 and 500, a visit at 499.2 moves r to the run at
                    // 500 because 499.2 >= 499.0.
                    while (r + 1 < runs.size() && visit.getArrivalTime() >= runs.get(r + 1).getDepartureTime() - DEPARTURE_MATCH_TOLERANCE) {
                        r++;
                    }
                    // Visits before the first run's departure minus the tolerance stay unassigned.
                    if (visit.getArrivalTime() >= runs.get(r).getDepartureTime() - DEPARTURE_MATCH_TOLERANCE) {
                        runs.get(r).visits.add(visit);
                    }
                }
            }
        }
        for (Run run : byKey.values()) {
            if (run.getVehicleId() == null) {
                continue;
            }
            // Named and time-matched visits may be appended in mixed order, and profile matching
            // needs them sorted by arrival.
            run.visits.sort(Comparator.comparingDouble(StopVisit::getArrivalTime));
            index.runsByRoute.computeIfAbsent(run.getRoute(), k -> new ArrayList<>()).add(run);
            index.allRuns.add(run);
        }
        for (List<Run> runs : index.runsByRoute.values()) {
            // byKey is a HashMap with no defined iteration order, so the departure order is
            // restored here and for allRuns below.
            runs.sort(Comparator.comparingDouble(Run::getDepartureTime));
        }
        index.allRuns.sort(Comparator.comparingDouble(Run::getDepartureTime));
        return index;
    }

    /** Fahrten einer Route, nach Abfahrtszeit. */
    public List<Run> getRuns(PtRoute route) {
        List<Run> runs = runsByRoute.get(route);
        return runs == null ? Collections.emptyList() : Collections.unmodifiableList(runs);
    }

    /** Fahrten mehrerer Routen, nach Abfahrtszeit. */
    public List<Run> getRuns(Collection<PtRoute> routes) {
        List<Run> result = new ArrayList<>();
        for (PtRoute route : routes) {
            result.addAll(getRuns(route));
        }
        // Each per-route list is already sorted, but the concatenation is not, so the merged list
        // is sorted again.
        result.sort(Comparator.comparingDouble(Run::getDepartureTime));
        return result;
    }

    /** Alle Fahrten einer Linie (ueber alle ihre Routen). */
    public List<Run> getRunsOfLine(PtLine line) {
        return getRuns(line.getRoutes().values());
    }

    public List<Run> getAllRuns() {
        return Collections.unmodifiableList(allRuns);
    }

    /**
     * Fahrgastmengen einer Fahrt je Stop der {@code reference}-Route. Besuche werden in Stop-Reihenfolge zugeordnet; Stops
     * ohne passenden Besuch bleiben 0. Negative Lasten werden gemeldet und auf 0 gesetzt.
     */
    public Profile profileOf(Run run, PtRoute reference) {
        List<PtRouteStop> stops = reference.getPtRouteStops();
        Profile profile = new Profile(stops.size());
        int nextVisit = 0;
        int load = 0;
        // For each reference stop the scan starts after the last matched visit; a stop not found
        // leaves nextVisit unchanged. With stops A,B,C and visits A,C: A matches visit 0, B finds
        // nothing, and C matches visit 1. Visits skipped by the scan, such as X in A,X,B, are
        // never counted.
        for (int si = 0; si < stops.size(); si++) {
            Id<PtStopFacility> wanted = stops.get(si).getPtStopFacility().getId();
            int match = nextVisit;
            while (match < run.visits.size() && !run.visits.get(match).getStopId().equals(wanted)) {
                match++;
            }
            if (match < run.visits.size()) {
                profile.boardings[si] = run.visits.get(match).getBoardings();
                profile.alightings[si] = run.visits.get(match).getAlightings();
                nextVisit = match + 1;
            }
            // Running load across the reference stops; with 3 boardings at A and 5 alightings at B
            // it becomes 3, then -2, which is reported and reset to 0.
            load += profile.boardings[si] - profile.alightings[si];
            if (load < 0) {
                reportNegativeLoad(run, stops.get(si), load);
                profile.clamped = true;
                load = 0;
            }
            profile.loadAfterStop[si] = load;
        }
        return profile;
    }

    /**
     * Fluesse einer Fahrt auf den Stops der {@code reference}-Route: f[i][j] = Fahrgaeste, die an Stop i ein- und an Stop j
     * aussteigen. Aussteiger an Besuchen, die keinem Referenz-Stop zugeordnet sind, werden nicht gezaehlt.
     */
    public int[][] flowsOf(Run run, PtRoute reference) {
        int n = reference.getPtRouteStops().size();
        // Rows are the boarding reference stop index and columns the alighting reference stop
        // index.
        int[][] flows = new int[n][n];
        addFlows(run, reference, flows);
        return flows;
    }

    /** Wie {@link #flowsOf}, fuer mehrere Fahrten: die Matrizen werden addiert. */
    public int[][] aggregateFlows(Collection<Run> runs, PtRoute reference) {
        int n = reference.getPtRouteStops().size();
        int[][] flows = new int[n][n];
        for (Run run : runs) {
            addFlows(run, reference, flows);
        }
        return flows;
    }

    private void addFlows(Run run, PtRoute reference, int[][] flows) {
        // Uses the same alignment as profileOf, so matrix indices line up with profile positions.
        Map<StopVisit, Integer> stopIndexOfVisit = alignVisits(run, reference);
        for (Map.Entry<StopVisit, Integer> boarding : stopIndexOfVisit.entrySet()) {
            StopVisit from = boarding.getKey();
            // The map's keys are positions of the alighting visit in the vehicle's visit list and
            // its values are passenger counts.
            if (from.getAlightingsAtVisit().isEmpty()) {
                continue;
            }
            List<StopVisit> vehicleVisits = vehicleListOfVisit.get(from);
            if (vehicleVisits == null) {
                continue;
            }
            for (Map.Entry<Integer, Integer> alighting : from.getAlightingsAtVisit().entrySet()) {
                int target = alighting.getKey();
                // Targets outside the vehicle's visit list are skipped.
                if (target < 0 || target >= vehicleVisits.size()) {
                    continue;
                }
                Integer to = stopIndexOfVisit.get(vehicleVisits.get(target));
                // A target visit not aligned to this run's reference stops, for example one on a
                // later run of the same vehicle, is not counted.
                if (to == null) {
                    continue;
                }
                flows[boarding.getValue()][to] += alighting.getValue();
            }
        }
    }

    /** Ordnet die Besuche der Fahrt ihren Referenz-Stops zu (Besuch -> Referenz-Stop-Index); nicht zugeordnete Besuche fehlen. */
    private static Map<StopVisit, Integer> alignVisits(Run run, PtRoute reference) {
        // Identity keys, because visits are matched by instance rather than by value.
        Map<StopVisit, Integer> result = new IdentityHashMap<>();
        List<PtRouteStop> stops = reference.getPtRouteStops();
        int nextVisit = 0;
        for (int si = 0; si < stops.size(); si++) {
            Id<PtStopFacility> wanted = stops.get(si).getPtStopFacility().getId();
            int match = nextVisit;
            while (match < run.visits.size() && !run.visits.get(match).getStopId().equals(wanted)) {
                match++;
            }
            if (match < run.visits.size()) {
                result.put(run.visits.get(match), si);
                nextVisit = match + 1;
            }
        }
        return result;
    }

    /** Aggregiert Fahrten auf das Raster der {@code reference}-Route: Fahrgastmengen sowie Ladekurve (Summe aller Fahrten). */
    public Profile aggregate(Collection<Run> runs, PtRoute reference) {
        Profile total = new Profile(reference.getPtRouteStops().size());
        for (Run run : runs) {
            // Only a run on the same route instance uses its cached profile; for any other run the
            // profile is recomputed on each call, so its negative loads are reported and counted
            // again every time.
            Profile p = run.getRoute() == reference ? run.getProfile() : profileOf(run, reference);
            for (int i = 0; i < total.size(); i++) {
                total.boardings[i] += p.boardings[i];
                total.alightings[i] += p.alightings[i];
                // Each run's load was already clamped, so the summed load is the sum of clamped
                // loads, not one recomputed from the summed boardings and alightings.
                total.loadAfterStop[i] += p.loadAfterStop[i];
            }
            total.clamped |= p.clamped;
        }
        return total;
    }

    /** Anzahl der implausiblen (negativen) Beladungen seit dem letzten Index-Bau. */
    public int getNegativeLoadCount() {
        return negativeLoadCount;
    }

    private void reportNegativeLoad(Run run, PtRouteStop stop, int load) {
        negativeLoadCount++;
        // The fifth warning is logged with details followed by the notice below; from the sixth on
        // nothing is logged.
        if (negativeLoadCount <= MAX_DETAILED_WARNINGS) {
            log.warn("Implausible passenger load {} after stop {} on route {} (line {}), departure at {}s, vehicle {}: more alightings than boardings were booked up to this point. The load is clamped to 0.", load, stop.getPtStopFacility().getId(), run.getRoute().getId(), run.getLine().getId(), run.getDepartureTime(), run.getVehicleId());
            if (negativeLoadCount == MAX_DETAILED_WARNINGS) {
                log.warn("Further implausible loads are only counted, see PtRunIndex.getNegativeLoadCount().");
            }
        }
    }
}
