/*
 * Cuts the routes of a public-transit line, either by removing a set of stops or by interrupting a
 * route between two consecutive stops. Each line-level entry point records the line's route ids,
 * hands a copy of the route list to the matching route-level method, and then counts which ids
 * disappeared or appeared. The route-level methods skip routes that visit a stop twice and process
 * each route still on the line. createRouteFromStops builds each surviving piece from a slice of
 * the original network path and clones its departures onto suffixed vehicles in the shared
 * Vehicles container. A route is replaced only once at least one piece was built; otherwise it
 * stays as it was, and CutOutcome records the reason.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioRouteUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.pt.Vehicles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every operation is static and changes the given PtLine and the TransitManager's vehicles in
 * place.
 */
public final class TransitRouteCutter {

    private static final Logger log = LogManager.getLogger(TransitRouteCutter.class);

    /**
     * Tells the user what the cut did <em>not</em> do. A route cut can leave a route
     * untouched when that route turns out to be unusable; this collects every route that was
     * deliberately left as it was, and why.
     */
    public static final class CutOutcome {

        /**
         * Counts routes skipped because they visit some stop facility more than once; add() sums
         * these across outcomes.
         */
        private int loopRoutesSkipped = 0;
        /**
         * Insertion order is kept, so unchangedReport lists routes in the order they were
         * processed; a repeated id replaces the reason but keeps its first position.
         */
        private final Map<Id<PtRoute>, String> routesLeftUnchanged = new LinkedHashMap<>();

        public int getLoopRoutesSkipped() {
            return loopRoutesSkipped;
        }

        /** Every route the cut left untouched, and the reason &mdash; keyed by route id. */
        public Map<Id<PtRoute>, String> getRoutesLeftUnchanged() {
            // A read-only view rather than a copy, so reasons recorded later still show through
            // it.
            return Collections.unmodifiableMap(routesLeftUnchanged);
        }

        /**
         * Package-private, so that only the cutting code can record results.
         */
        void loopSkipped() {
            this.loopRoutesSkipped++;
        }

        void leftUnchanged(final Id<PtRoute> routeId, final String reason) {
            this.routesLeftUnchanged.put(routeId, reason);
        }

        /** Folds another outcome into this one, so a single summary can cover a whole line. */
        public void add(final CutOutcome other) {
            // A null outcome is ignored, so callers can fold results without checking them first.
            if (other == null) {
                return;
            }
            this.loopRoutesSkipped += other.loopRoutesSkipped;
            // If both outcomes name the same route, the reason from the other outcome wins.
            this.routesLeftUnchanged.putAll(other.routesLeftUnchanged);
        }

        /** A ready-to-display list of the routes left unchanged, or an empty string when none was. */
        public String unchangedReport() {
            // The empty string lets toDisplayString test isEmpty() and leave the section out.
            if (this.routesLeftUnchanged.isEmpty()) {
                return "";
            }
            final StringBuilder sb = new StringBuilder();
            // With two entries this yields "2 route(s) left unchanged:" followed by one "  - id:
            // reason" line per route.
            sb.append(this.routesLeftUnchanged.size()).append(" route(s) left unchanged:");
            for (final Map.Entry<Id<PtRoute>, String> entry : this.routesLeftUnchanged.entrySet()) {
                sb.append("\n  - ").append(entry.getKey()).append(": ").append(entry.getValue());
            }
            return sb.toString();
        }
    }

    /**
     * One segment of a route after an edit: a new route, or the reason no new route could be
     * made. The reason names the data that broke the route, so the user can repair it rather
     * than guess.
     */
    private record Snippet(PtRoute route, String reason) {

        /**
         * A built segment; its reason stays null.
         */
        static Snippet of(final PtRoute route) {
            return new Snippet(route, null);
        }

        static Snippet failed(final String reason) {
            return new Snippet(null, reason);
        }

        /**
         * Failure is judged only by the missing route, so a failed snippet must carry a null
         * route.
         */
        boolean failed() {
            return this.route == null;
        }
    }

    public static OperationSummary removeStopsFromLine(final TransitManager transitManager, final Network network, final PtLine line, final Set<Id<PtStopFacility>> stopsToRemove) {
        log.info("Processing line {}. Applying {} stop removals to all its routes.", line.getId(), stopsToRemove.size());

        // The route ids are taken as a snapshot before any route is changed, because they are
        // compared with the ids read afterwards.
        Set<Id<PtRoute>> originalRouteIds = Set.copyOf(line.getRoutes().keySet());
        // The values are copied into a new list so that removing and adding routes on the line
        // does not disturb the loop over them.
        final CutOutcome outcome = removeStopsFromRoutes(transitManager, network, line, new ArrayList<>(line.getRoutes().values()), stopsToRemove);
        Set<Id<PtRoute>> finalRouteIds = line.getRoutes().keySet();

        // A trimmed route keeps its id and counts as neither removed nor added; route R split into
        // R_partA and R_partB counts as one removed and two added.
        long removedCount = originalRouteIds.stream().filter(id -> !finalRouteIds.contains(id)).count();
        long addedCount = finalRouteIds.stream().filter(id -> !originalRouteIds.contains(id)).count();

        log.info("Stop removal for line {} complete. Initial routes: {}, Final routes: {}", line.getId(), originalRouteIds.size(), finalRouteIds.size());
        return new OperationSummary(originalRouteIds.size(), finalRouteIds.size(), removedCount, addedCount, outcome);
    }

    public static CutOutcome removeStopsFromRoutes(final TransitManager transitManager, final Network network, final PtLine parentLine, final List<PtRoute> routesToProcess, final Set<Id<PtStopFacility>> stopsToRemove) {
        log.info("Applying stop removals to {} specific route(s) from line {}", routesToProcess.size(), parentLine.getId());

        final CutOutcome outcome = new CutOutcome();
        for (PtRoute route : routesToProcess) {
            // Loop routes are counted and left alone before any other check.
            if (isLoopRoute(route)) {
                log.info("Skipping route {} because it is a loop route.", route.getId());
                outcome.loopSkipped();
                continue;
            }
            // Routes in the list that are not (or no longer) on the parent line are ignored
            // without a count or a reason.
            if (parentLine.getRoutes().containsKey(route.getId())) {
                final String reason = processRouteWithRemovals(transitManager, network, parentLine, route, stopsToRemove);
                if (reason != null) {
                    outcome.leftUnchanged(route.getId(), reason);
                }
            }
        }
        return outcome;
    }

    /**
     * Cuts a route into its surviving pieces.
     *
     * @return {@code null} when the route was cut, or the reason it had to be left untouched.
     */
    private static String processRouteWithRemovals(final TransitManager transitManager, final Network network, final PtLine parentLine, final PtRoute routeToProcess, final Set<Id<PtStopFacility>> stopsToRemove) {
        // Each removed stop closes the current run, and empty runs are never stored. For stops A B
        // C D E, removing C gives [A,B] and [D,E]; removing A gives [B,C,D,E]; removing every stop
        // gives no runs at all.
        List<List<PtRouteStop>> snippets = new ArrayList<>();
        List<PtRouteStop> currentSnippet = new ArrayList<>();
        for (PtRouteStop stop : routeToProcess.getPtRouteStops()) {
            if (stopsToRemove.contains(stop.getPtStopFacility().getId())) {
                if (!currentSnippet.isEmpty()) {
                    snippets.add(currentSnippet);
                    currentSnippet = new ArrayList<>();
                }
            } else {
                currentSnippet.add(stop);
            }
        }
        // Stores the run that follows the last removed stop.
        if (!currentSnippet.isEmpty()) snippets.add(currentSnippet);
        // A route that contains none of the removed stops stays exactly as it is.
        if (snippets.size() == 1 && snippets.get(0).size() == routeToProcess.getPtRouteStops().size()) {
            return null;
        }

        // If every stop was removed, snippets is empty, no route is built, and the route is
        // reported as unchanged below.
        List<PtRoute> newRoutes = new ArrayList<>();
        String firstFailure = null;
        // A letter is used up by every run of two or more stops, even one that then fails to
        // build. So if part A fails, the next part is still called _partB.
        char suffixChar = 'A';
        for (List<PtRouteStop> snippetStops : snippets) {
            // A run of a single stop cannot form a route and is dropped without using a letter.
            if (snippetStops.size() >= 2) {
                final String idSuffix = "_part" + (suffixChar++);
                final Snippet snippet = createRouteFromStops(routeToProcess, snippetStops, idSuffix, transitManager, network);
                if (snippet.failed()) {
                    // Only the first failure becomes the reported reason; later ones are only
                    // logged.
                    if (firstFailure == null) {
                        firstFailure = snippet.reason();
                    }
                    log.warn("Route {}: part {} could not be built — {}", routeToProcess.getId(), idSuffix, snippet.reason());
                    continue;
                }
                newRoutes.add(snippet.route());
            }
        }

        if (newRoutes.isEmpty()) {
            // Nothing usable — every stop was cut out, or no segment was buildable. Leave the
            // route exactly as it was, rather than delete it.
            final String reason = firstFailure != null ? firstFailure : "no segment of at least two stops remained";
            log.warn("Route {} was left unchanged — {}", routeToProcess.getId(), reason);
            return reason;
        }

        // The original is removed only now that at least one replacement exists.
        parentLine.removePtRoute(routeToProcess);
        if (newRoutes.size() == 1) {
            // A single surviving piece is rebuilt under the original route id, so a trim keeps the
            // route's identity. Its departures and vehicles still carry the suffix given in
            // createRouteFromStops, for example _partA, or _partB if part A failed.
            PtRoute finalRoute = cloneRouteWithNewId(newRoutes.get(0), routeToProcess.getId(), transitManager);
            parentLine.addPtRoute(finalRoute);
            log.info("Route {} was TRIMMED.", routeToProcess.getId());
        } else {
            for (PtRoute r : newRoutes) parentLine.addPtRoute(r);
            log.info("Route {} was SPLIT into {} parts.", routeToProcess.getId(), newRoutes.size());
        }
        return null;
    }

    /**
     * Builds a route under a new id from the same network route, stop list and departure objects
     * as the given route.
     */
    private static PtRoute cloneRouteWithNewId(PtRoute original, Id<PtRoute> newId, TransitManager transitManager) {
        PtRoute newRoute = new PtRoute(newId, original.getNetworkRoute(), original.getPtRouteStops(), original.getTransportMode());
        for (PtDeparture dep : original.getPtDepartures().values()) {
            newRoute.addPtDeparture(dep);
        }
        Vehicles vehicles = transitManager.getVehicles();
        for (PtDeparture dep : newRoute.getPtDepartures().values()) {
            // A departure whose vehicle is absent gets one made from the vehicle whose id is the
            // text before the last "_part", with the same type. For example, "bus7_partA" looks up
            // "bus7".
            if (!vehicles.getVehicles().containsKey(dep.getVehicleId())) {
                String originalVehicleIdStr = dep.getVehicleId().toString().substring(0, dep.getVehicleId().toString().lastIndexOf("_part"));
                Vehicle oldVeh = transitManager.getVehicles().getVehicles().get(Id.createId(originalVehicleIdStr, Vehicle.class));
                if (oldVeh != null) {
                    Vehicle newVeh = new Vehicle(dep.getVehicleId(), oldVeh.getVehicleType());
                    vehicles.addVehicle(newVeh);
                } else {
                    log.warn("Could not find original vehicle for {} to clone it.", dep.getVehicleId());
                }
            }
        }
        return newRoute;
    }

    private static Snippet createRouteFromStops(final PtRoute originalRoute,
                                                final List<PtRouteStop> newStops,
                                                final String idSuffix,
                                                final TransitManager transitManager,
                                                final Network network) {
        // The new segment runs from the link of its first stop's facility to the link of its last
        // stop's facility.
        Id<Link> startLink = newStops.get(0).getPtStopFacility().getLinkId();
        Id<Link> endLink = newStops.get(newStops.size() - 1).getPtStopFacility().getLinkId();

        // surgical path direcly from the original route segments
        List<Id<Link>> originalPathLinks = new ArrayList<>();
        if (originalRoute.getNetworkRoute() != null) {
            // The full path is built as start link, inner links, end link, so that a stop lying on
            // either end link can be found.
            originalPathLinks.add(originalRoute.getNetworkRoute().getStartLinkId());
            originalPathLinks.addAll(originalRoute.getNetworkRoute().getLinkIds());
            originalPathLinks.add(originalRoute.getNetworkRoute().getEndLinkId());

            // find the start and end of our new segment within the original path.
            int pathStartIndex = originalPathLinks.indexOf(startLink);
            // For the path [L1,L2,L3,L4], a first stop on L2 and a last stop on L4 give indexes 1
            // and 3 and the slice [L2,L3,L4]. Equal indexes also fail, so a segment whose end
            // stops share one link cannot be built.
            int pathEndIndex = originalPathLinks.lastIndexOf(endLink); // Use lastIndexOf in case the route crosses a link twice

            // if the sequence of the stops does not match the sequence of the found links, link creation will fail.
            if (pathStartIndex == -1 || pathEndIndex == -1 || pathStartIndex >= pathEndIndex) {
                return Snippet.failed("no valid path from link " + startLink + " to link " + endLink
                        + " within the route's own network path");
            }

            // extract the new path by taking a sub-list from the original path.
            List<Id<Link>> newPathSegment = originalPathLinks.subList(pathStartIndex, pathEndIndex + 1);

            // The network route needs the original start/end links, and all links in between.
            List<Id<Link>> linksInBetween = newPathSegment.size() > 2 ? newPathSegment.subList(1, newPathSegment.size() - 1) : new ArrayList<>();
            NetworkRoute newNetworkRoute = MStudioRouteUtils.createLinkNetworkRouteImpl(startLink, linksInBetween, endLink);

            // --- VEHICLE AND DEPARTURE CLONING LOGIC ---
            // Each route gets its OWN vehicle instance to prevent conflicts.
            // The original route's vehicles and departures are cloned for the new part parts.
            Vehicles vehicles = transitManager.getVehicles();
            Collection<PtDeparture> departures = originalRoute.getPtDepartures().values();

            // a route carrying departures cannot be cloned without the vehicles they drive,
            // so a missing or incomplete vehicle set fails this one route rather than throwing.
            if (!departures.isEmpty()) {
                // These checks run before any vehicle is added for this part, so a failure here
                // adds nothing to Vehicles.
                if (vehicles == null || vehicles.getVehicles() == null || vehicles.getVehicles().isEmpty()) {
                    return Snippet.failed("the transit vehicles are not loaded, and cutting a route with departures needs them");
                }
                for (PtDeparture dep : departures) {
                    if (vehicles.getVehicles().get(dep.getVehicleId()) == null) {
                        return Snippet.failed("departure " + dep.getId() + " names vehicle " + dep.getVehicleId()
                                + ", which the transit vehicles do not contain");
                    }
                }
            }

            // The route id is the original id plus the suffix; for example "R1" with "_partA"
            // becomes "R1_partA".
            Id<PtRoute> newRouteId = Id.createId(originalRoute.getId().toString() + idSuffix, PtRoute.class);
            PtRoute newRoute = new PtRoute(newRouteId, newNetworkRoute, newStops, originalRoute.getTransportMode());

            for (PtDeparture dep : departures) {
                // The check above ensures that each departure's vehicle exists when the route has
                // departures; with no departures this loop does nothing.
                VehicleType type = vehicles.getVehicles().get(dep.getVehicleId()).getVehicleType();
                Id<Vehicle> newVehicleId = Id.createId(dep.getVehicleId().toString() + idSuffix, Vehicle.class);

                // A vehicle that already has the suffixed id is reused. For example, two
                // departures on vehicle V both end up on one V_partA.
                if (!vehicles.getVehicles().containsKey(newVehicleId)) {
                    Vehicle newVehicle = new Vehicle(newVehicleId, type);
                    vehicles.addVehicle(newVehicle);
                }

                Id<PtDeparture> newDepartureId = Id.createId(dep.getId() + idSuffix, PtDeparture.class);
                // The departure time is copied unchanged; only the ids get the suffix.
                PtDeparture newDeparture = new PtDeparture(newDepartureId, dep.getDepartureTime());
                newDeparture.setVehicleId(newVehicleId);
                newRoute.addPtDeparture(newDeparture);
            }

            return Snippet.of(newRoute);
        }
        // A route without a network route cannot be sliced, so it is left unchanged with this
        // reason.
        return Snippet.failed("the route has no network path to cut");
    }

    // --- INTERRUPTION ---

    public static OperationSummary interruptLineAt(final TransitManager transitManager,
                                                   final Network network,
                                                   final PtLine line,
                                                   final Id<PtStopFacility> fromStopId,
                                                   final Id<PtStopFacility> toStopId) {
        log.info("Processing line {}. Applying interruption between {} and {}.", line.getId(), fromStopId, toStopId);
        // As in removeStopsFromLine, the ids are recorded before the change and the route list is
        // copied, so edits during the loop do not disturb the iteration.
        Set<Id<PtRoute>> originalRouteIds = Set.copyOf(line.getRoutes().keySet());
        final CutOutcome outcome = interruptRoutesAt(transitManager, network, line, new ArrayList<>(line.getRoutes().values()), fromStopId, toStopId);
        Set<Id<PtRoute>> finalRouteIds = line.getRoutes().keySet();

        // Counted the same way as for stop removal. An interruption never reuses an original id,
        // so every cut route counts as removed.
        long removedCount = originalRouteIds.stream().filter(id -> !finalRouteIds.contains(id)).count();
        long addedCount = finalRouteIds.stream().filter(id -> !originalRouteIds.contains(id)).count();

        log.info("Interruption for line {} complete. Initial routes: {}, Final routes: {}", line.getId(), originalRouteIds.size(), finalRouteIds.size());
        return new OperationSummary(originalRouteIds.size(), finalRouteIds.size(), removedCount, addedCount, outcome);
    }

    public static CutOutcome interruptRoutesAt(final TransitManager transitManager,
                                               final Network network,
                                               final PtLine parentLine,
                                               final List<PtRoute> routesToProcess,
                                               final Id<PtStopFacility> fromStopId,
                                               final Id<PtStopFacility> toStopId) {
        log.info("Applying interruption to {} specific routes from line {}", routesToProcess.size(), parentLine.getId());

        final CutOutcome outcome = new CutOutcome();
        for (PtRoute route : routesToProcess) {
            // Loop routes are skipped, just as in stop removal.
            if (isLoopRoute(route)) {
                log.info("Skipping route {} because it is a loop route.", route.getId());
                outcome.loopSkipped();
                continue;
            }
            // Routes not on the parent line are ignored without a count or a reason.
            if (parentLine.getRoutes().containsKey(route.getId())) {
                final String reason = processRouteWithInterruption(transitManager, network, parentLine, route, fromStopId, toStopId);
                if (reason != null) {
                    outcome.leftUnchanged(route.getId(), reason);
                }
            }
        }
        return outcome;
    }

    /**
     * Returns true at the first stop facility seen a second time, for example at the second A in A
     * B C A.
     */
    private static boolean isLoopRoute(PtRoute route) {
        Set<Id<PtStopFacility>> stopsInRoute = new HashSet<>();
        for (PtRouteStop stop : route.getPtRouteStops()) {
            if (stopsInRoute.contains(stop.getPtStopFacility().getId())) {
                return true;
            }
            stopsInRoute.add(stop.getPtStopFacility().getId());
        }
        return false;
    }

    /**
     * Cuts a route at the given stop segment.
     *
     * @return {@code null} when the route was cut, or the reason it had to be left untouched.
     */
    private static String processRouteWithInterruption(final TransitManager transitManager,
                                                       final Network network,
                                                       final PtLine parentLine,
                                                       final PtRoute routeToProcess,
                                                       final Id<PtStopFacility> fromStopId,
                                                       final Id<PtStopFacility> toStopId) {
        // Finds the first place where fromStopId is immediately followed by toStopId. Direction
        // matters: a route running C then B does not match an interruption from B to C.
        int fromIndex = -1;
        List<PtRouteStop> stops = routeToProcess.getPtRouteStops();
        for (int i = 0; i < stops.size() - 1; i++) {
            if (stops.get(i).getPtStopFacility().getId().equals(fromStopId) &&
                    stops.get(i + 1).getPtStopFacility().getId().equals(toStopId)) {
                fromIndex = i;
                break;
            }
        }

        if (fromIndex == -1) {
            log.debug("Interruption segment {} -> {} not found on route {}. Skipping.", fromStopId, toStopId, routeToProcess.getId());
            // A route that lacks the segment is left as it is but returns null, so it is listed
            // neither as cut nor as unchanged.
            return null;
        }

        // For stops A B C D interrupted between B and C, the parts are [A,B] and [C,D]. For the
        // pair A then B, the first part [A] is too short and only [B,C,D] remains.
        List<PtRouteStop> firstSnippetStops = new ArrayList<>(stops.subList(0, fromIndex + 1));
        List<PtRouteStop> secondSnippetStops = new ArrayList<>(stops.subList(fromIndex + 1, stops.size()));
        List<PtRoute> newRoutes = new ArrayList<>();
        String firstFailure = null;

        if (firstSnippetStops.size() >= 2) {
            // The suffixes are fixed, and unlike stop removal, a single surviving part keeps its
            // _partA or _partB id instead of taking back the original id.
            final Snippet firstPart = createRouteFromStops(routeToProcess, firstSnippetStops, "_partA", transitManager, network);
            if (firstPart.failed()) {
                firstFailure = firstPart.reason();
            } else {
                newRoutes.add(firstPart.route());
            }
        }
        if (secondSnippetStops.size() >= 2) {
            final Snippet secondPart = createRouteFromStops(routeToProcess, secondSnippetStops, "_partB", transitManager, network);
            if (secondPart.failed()) {
                // The first part's failure takes precedence as the reported reason.
                if (firstFailure == null) {
                    firstFailure = secondPart.reason();
                }
            } else {
                newRoutes.add(secondPart.route());
            }
        }

        if (newRoutes.isEmpty()) {
            // neither side was buildable — leave the route exactly as it was.
            final String reason = firstFailure != null ? firstFailure : "no part of at least two stops remained";
            log.warn("Route {} was left unchanged — {}", routeToProcess.getId(), reason);
            return reason;
        }

        // The original is removed only once at least one part was built.
        parentLine.removePtRoute(routeToProcess);
        for (PtRoute newRoute : newRoutes) {
            parentLine.addPtRoute(newRoute);
        }

        log.info("Route {} was INTERRUPTED into {} parts.", routeToProcess.getId(), newRoutes.size());
        return null;
    }

    /**
     * Holds the route counts and the outcome of one line-level cut, for display to the user.
     */
    public static class OperationSummary {
        private final int initialRouteCount;
        private final int finalRouteCount;
        private final long routesRemoved;
        private final long routesAdded;
        /**
         * Copied from the outcome's loop count when the summary is built, so loops counted later
         * are not reflected.
         */
        private final long routesSkipped;
        private final CutOutcome outcome;

        public OperationSummary(int initialRouteCount, int finalRouteCount, long routesRemoved, long routesAdded, final CutOutcome outcome) {
            this.initialRouteCount = initialRouteCount;
            this.finalRouteCount = finalRouteCount;
            this.routesRemoved = routesRemoved;
            this.routesAdded = routesAdded;
            // A null outcome becomes an empty one, so the getters and the report never have to
            // handle null.
            this.outcome = outcome != null ? outcome : new CutOutcome();
            this.routesSkipped = this.outcome.getLoopRoutesSkipped();
        }

        /** The routes the operation left untouched, and the reason for each. */
        public Map<Id<PtRoute>, String> getRoutesLeftUnchanged() {
            return this.outcome.getRoutesLeftUnchanged();
        }

        public String toDisplayString(Id<PtLine> lineId, String operationType) {
            StringBuilder sb = new StringBuilder();
            // The operation type is given by the caller, so the same summary serves both stop
            // removal and interruption.
            sb.append(operationType).append(" Summary for Line: ").append(lineId).append("\n\n");
            sb.append("Initial routes: ").append(initialRouteCount).append("\n");
            sb.append("Routes removed: ").append(routesRemoved).append("\n");
            sb.append("New routes added: ").append(routesAdded).append("\n");
            sb.append("Routes skipped (loops): ").append(routesSkipped).append("\n");
            sb.append("Final routes: ").append(finalRouteCount).append("\n\n");
            // The unchanged-route section appears only when at least one route was left unchanged.
            final String unchanged = this.outcome.unchangedReport();
            if (!unchanged.isEmpty()) {
                sb.append(unchanged).append("\n\n");
            }
            // The note follows from the trim path, where a single surviving piece is given back
            // the original route id.
            sb.append("Note: A trimmed route that retains its original ID is not counted as removed or added.");
            return sb.toString();
        }
    }
}
