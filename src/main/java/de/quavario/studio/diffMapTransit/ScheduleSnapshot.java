package de.quavario.studio.diffMapTransit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.studio.transit.TransitManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serialisable capture of everything diff-relevant from a {@link PtSchedule}
 * together with the vehicle registry it references.
 *
 * <p>The snapshot holds <em>plain data</em> (strings, numbers and small holder
 * records) with no references into the live schedule or network.</p>
 *
 * <p>Capture choices:
 *
 * <ul>
 *   <li>Stops are read via {@link PtSchedule#getFacilities()}.</li>
 *   <li>Route link sequences are read from {@link PtRoute#getNetworkRoute()}:
 *       start link, intermediate links and end link. The end link is not
 *       added again when it equals the last link already collected.</li>
 *   <li>Departure vehicle types are resolved against the layer's
 *       {@link Vehicles} container.</li>
 *   <li>{@link #hadNetwork} reflects whether the snapshot was captured while a
 *       non-empty {@link Network} was loaded.</li>
 * </ul>
 * </p>
 */
public class ScheduleSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    // ============================================================== holders

    /** Plain position holder for route polylines. Equality is exact-coord. */
    public record Pt(double x, double y) implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /** A physical stop facility. {@code linkId} and {@code stopAreaId} may be null. */
    public static final class StopSnapshot implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String id;
        public final String name;
        public final String linkId;
        public final String stopAreaId;
        public final boolean blocking;
        public final double x;
        public final double y;
        public final Map<String, String> attributes;
        StopSnapshot(String id, String name, String linkId, String stopAreaId,
                     boolean blocking, double x, double y, Map<String, String> attributes) {
            this.id = id; this.name = name; this.linkId = linkId; this.stopAreaId = stopAreaId;
            this.blocking = blocking; this.x = x; this.y = y; this.attributes = attributes;
        }
    }

    /** One stop within a route. {@code NaN} offsets = unknown. */
    public static final class RouteStopSnapshot implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String stopId;
        public final double arrivalOffset;
        public final double departureOffset;
        public final boolean awaitDeparture;
        public final double minStopDuration;
        public final boolean allowBoarding;
        public final boolean allowAlighting;
        RouteStopSnapshot(String stopId, double arrivalOffset, double departureOffset,
                          boolean awaitDeparture, double minStopDuration,
                          boolean allowBoarding, boolean allowAlighting) {
            this.stopId = stopId; this.arrivalOffset = arrivalOffset;
            this.departureOffset = departureOffset; this.awaitDeparture = awaitDeparture;
            this.minStopDuration = minStopDuration;
            this.allowBoarding = allowBoarding; this.allowAlighting = allowAlighting;
        }
    }

    /** A scheduled trip on a route. Vehicle holds the type id when known. */
    public static final class DepartureSnapshot implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String id;
        public final double time;
        public final String vehicleId;          // null if none assigned
        public final String vehicleTypeId;      // null if vehicle missing in Vehicles
        DepartureSnapshot(String id, double time, String vehicleId, String vehicleTypeId) {
            this.id = id; this.time = time; this.vehicleId = vehicleId; this.vehicleTypeId = vehicleTypeId;
        }
    }

    /** A route on a line. Stops are kept ordered exactly as the schedule has them. */
    public static final class RouteSnapshot implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String lineId;
        public final String routeId;
        public final String mode;
        public final String description;
        public final List<RouteStopSnapshot> routeStops;
        public final List<String> linkIds;
        public final List<Pt> geometry;
        public final List<DepartureSnapshot> departures;
        public final Map<String, String> attributes;
        RouteSnapshot(String lineId, String routeId, String mode, String description,
                      List<RouteStopSnapshot> routeStops, List<String> linkIds, List<Pt> geometry,
                      List<DepartureSnapshot> departures, Map<String, String> attributes) {
            this.lineId = lineId; this.routeId = routeId; this.mode = mode; this.description = description;
            this.routeStops = routeStops; this.linkIds = linkIds; this.geometry = geometry;
            this.departures = departures; this.attributes = attributes;
        }

        /** Convenience: {@code lineId||routeId} for maps keyed by route. */
        public String key() { return lineId + "||" + routeId; }

        /** Convenience: ordered stop ids. */
        public List<String> stopIds() {
            List<String> ids = new ArrayList<>(routeStops.size());
            for (RouteStopSnapshot rs : routeStops) ids.add(rs.stopId);
            return ids;
        }
    }

    /** A line with its routes. */
    public static final class LineSnapshot implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String id;
        public final String name;
        public final Map<String, String> attributes;
        public final Map<String, RouteSnapshot> routes = new LinkedHashMap<>();
        LineSnapshot(String id, String name, Map<String, String> attributes) {
            this.id = id; this.name = name; this.attributes = attributes;
        }
    }

    // ============================================================== contents

    private final Map<String, StopSnapshot> stops = new LinkedHashMap<>();
    private final Map<String, LineSnapshot> lines = new LinkedHashMap<>();

    /** Flat (by route key, see {@link RouteSnapshot#key()}) shortcut across all lines. */
    private final Map<String, RouteSnapshot> routes = new LinkedHashMap<>();

    /** {@code true} when the active {@link Network} held at least one link during capture. */
    private boolean hadNetwork;

    public Map<String, StopSnapshot> getStops() { return stops; }
    public Map<String, LineSnapshot> getLines() { return lines; }
    public Map<String, RouteSnapshot> getRoutes() { return routes; }
    public boolean hadNetwork() { return hadNetwork; }

    public int stopCount()  { return stops.size(); }
    public int lineCount()  { return lines.size(); }
    public int routeCount() { return routes.size(); }

    // ============================================================== capture

    /**
     * Reads a {@link TransitManager}'s schedule + vehicles into a detached
     * snapshot. Returns an empty snapshot when the layer or its schedule is null.
     */
    public static ScheduleSnapshot capture(TransitManager layer) {
        ScheduleSnapshot snap = new ScheduleSnapshot();
        if (layer == null) return snap;
        PtSchedule schedule = layer.getTransitSchedule();
        if (schedule == null) return snap;

        Network network = layer.getNetwork();
        // True only when a network exists and holds at least one link; an empty network counts as
        // none.
        snap.hadNetwork = (network != null && !network.getLinks().isEmpty());

        Vehicles vehicles = layer.getVehicles();

        // ---- stops ----
        for (PtStopFacility stop : schedule.getFacilities().values()) {
            MStudioCoord c = stop.getCoord();
            // Stops are keyed by id string, so a later facility with the same id string replaces
            // an earlier one. A missing coord is stored as NaN x and y.
            snap.stops.put(stop.getId().toString(),
                    new StopSnapshot(
                            stop.getId().toString(),
                            stop.getPtStopName(),
                            stop.getLinkId() != null ? stop.getLinkId().toString() : null,
                            stop.getPtStopAreaId() != null ? stop.getPtStopAreaId().toString() : null,
                            stop.isBlocking(),
                            c != null ? c.getX() : Double.NaN,
                            c != null ? c.getY() : Double.NaN,
                            asStringMap(stop.getAttributes().getAsMap())));
        }

        // ---- lines + routes ----
        for (PtLine line : schedule.getPtLines().values()) {
            LineSnapshot lineSnap = new LineSnapshot(
                    line.getId().toString(), line.getName(),
                    asStringMap(line.getAttributes().getAsMap()));
            // Lines are keyed by id string; a later line with the same id string replaces the
            // earlier entry.
            snap.lines.put(lineSnap.id, lineSnap);
            for (PtRoute route : line.getRoutes().values()) {
                RouteSnapshot routeSnap = captureRoute(lineSnap.id, route, network, vehicles);
                lineSnap.routes.put(routeSnap.routeId, routeSnap);
                // The flat map uses the "lineId||routeId" key because route ids alone may repeat
                // across lines; within a line, routes are keyed by routeId only.
                snap.routes.put(routeSnap.key(), routeSnap);
            }
        }
        return snap;
    }

    // -------------------------------------------------------------- internals

    private static RouteSnapshot captureRoute(String lineId, PtRoute route, Network network,
                                              Vehicles vehicles) {
        List<RouteStopSnapshot> routeStops = new ArrayList<>();
        // A null stop list is read as empty; a stop with no facility is still kept, with a null
        // stopId, so stop positions line up with the schedule.
        for (PtRouteStop rs : route.getPtRouteStops() != null ? route.getPtRouteStops() : Collections.<PtRouteStop>emptyList()) {
            PtStopFacility facility = rs.getPtStopFacility();
            routeStops.add(new RouteStopSnapshot(
                    facility != null ? facility.getId().toString() : null,
                    rs.getArrivalTimeOffset() != null ? rs.getArrivalTimeOffset().orElse(Double.NaN) : Double.NaN,
                    rs.getDepartureTimeOffset() != null ? rs.getDepartureTimeOffset().orElse(Double.NaN) : Double.NaN,
                    rs.isAwaitPtDeparture(),
                    rs.getMinimumStopDuration() != null ? rs.getMinimumStopDuration().doubleValue() : 0d,
                    rs.isAllowBoarding(),
                    rs.isAllowAlighting()));
        }

        // The full link sequence comes from the network route: start link,
        // body links, end link. The end link is skipped when it equals the
        // last link already collected.
        List<String> linkIds = new ArrayList<>();
        NetworkRoute networkRoute = route.getNetworkRoute();
        if (networkRoute != null) {
            if (networkRoute.getStartLinkId() != null) {
                linkIds.add(networkRoute.getStartLinkId().toString());
            }
            for (Id<Link> l : networkRoute.getLinkIds()) {
                if (l != null) linkIds.add(l.toString());
            }
            // This avoids listing the same link twice when the body already ends on the end link.
            // Only an adjacent duplicate is removed; repeats elsewhere in the sequence stay.
            if (networkRoute.getEndLinkId() != null
                    && (linkIds.isEmpty() || !linkIds.get(linkIds.size() - 1).equals(networkRoute.getEndLinkId().toString()))) {
                linkIds.add(networkRoute.getEndLinkId().toString());
            }
        }

        List<DepartureSnapshot> departures = new ArrayList<>();
        for (PtDeparture dep : route.getPtDepartures().values()) {
            String vehicleId = (dep.getVehicleId() != null) ? dep.getVehicleId().toString() : null;
            String vehicleTypeId = null;
            // vehicleTypeId stays null when there is no vehicle id, no Vehicles container, an
            // unknown vehicle, or a vehicle without a type, so null does not tell these cases
            // apart.
            if (vehicleId != null && vehicles != null) {
                Vehicle v = vehicles.getVehicles().get(dep.getVehicleId());
                if (v != null && v.getVehicleType() != null) {
                    vehicleTypeId = v.getVehicleType().getId().toString();
                }
            }
            departures.add(new DepartureSnapshot(
                    dep.getId().toString(),
                    dep.getDepartureTime(),
                    vehicleId,
                    vehicleTypeId));
        }
        // Sort departures by time for a stable order.
        departures.sort((a, b) -> Double.compare(a.time, b.time));

        return new RouteSnapshot(
                lineId,
                route.getId().toString(),
                route.getTransportMode(),
                route.getDescription(),
                routeStops,
                linkIds,
                resolveGeometry(route, linkIds, network),
                departures,
                asStringMap(route.getAttributes().getAsMap()));
    }

    /**
     * Polyline for a route, built from the from/to node coords of its links.
     * Falls back to the route-stop facility coords when the network yields
     * fewer than two points.
     */
    private static List<Pt> resolveGeometry(PtRoute route, List<String> linkIds, Network network) {
        List<Pt> geometry = new ArrayList<>();
        if (network != null) {
            for (String linkIdString : linkIds) {
                // Link ids are parsed back from strings because only the string ids are kept;
                // links missing from this network are skipped, not treated as errors.
                Link link = network.getLinks().get(Id.createId(linkIdString, Link.class));
                if (link == null) continue;
                Pt from = new Pt(link.getFromNode().getCoord().getX(), link.getFromNode().getCoord().getY());
                Pt to = new Pt(link.getToNode().getCoord().getX(), link.getToNode().getCoord().getY());
                // The from-node is added only when it differs from the previous point, so
                // consecutive links share their junction point. Example: links A→B and B→C give A,
                // B, C.
                if (geometry.isEmpty() || !geometry.get(geometry.size() - 1).equals(from)) {
                    geometry.add(from);
                }
                geometry.add(to);
            }
        }
        // Fall back to the stop topology when the network could not supply
        // geometry (no network, or unresolved link ids).
        if (geometry.size() >= 2) return geometry;
        geometry.clear();
        for (PtRouteStop rs : route.getPtRouteStops() != null ? route.getPtRouteStops() : Collections.<PtRouteStop>emptyList()) {
            PtStopFacility facility = rs.getPtStopFacility();
            if (facility != null && facility.getCoord() != null) {
                geometry.add(new Pt(facility.getCoord().getX(), facility.getCoord().getY()));
            }
        }
        return geometry;
    }

    /** Converts attribute values to strings; null values stay null. */
    private static Map<String, String> asStringMap(Map<String, Object> source) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : source.entrySet()) {
            // Values are converted to strings with String.valueOf, so the snapshot holds no
            // references to the live attribute objects.
            result.put(e.getKey(), e.getValue() != null ? String.valueOf(e.getValue()) : null);
        }
        return result;
    }

}
