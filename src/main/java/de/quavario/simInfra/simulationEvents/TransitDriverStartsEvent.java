/*
 * An immutable simulation event recording that a driver starts operating a transit vehicle,
 * optionally tied to a line, route and departure. Its attribute map carries only time, type,
 * driver and vehicle ids, so the line, route and departure values are reachable only through their
 * getters.
 */
package de.quavario.simInfra.simulationEvents;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;

import java.util.Map;

public class TransitDriverStartsEvent extends Event {

    private final Id<Person> driverId;
    private final Id<Vehicle> vehicleId;
    private final String transitLineId;
    private final String transitRouteId;
    private final String departureId;

    /**
     * Leaves line, route and departure ids null.
     */
    public TransitDriverStartsEvent(double time, Id<Person> driverId, Id<Vehicle> vehicleId) {
        this(time, driverId, vehicleId, null, null, null);
    }

    public TransitDriverStartsEvent(double time, Id<Person> driverId, Id<Vehicle> vehicleId, String transitLineId,
            String transitRouteId, String departureId) {
        super(time);
        this.driverId = driverId;
        this.vehicleId = vehicleId;
        this.transitLineId = transitLineId;
        this.transitRouteId = transitRouteId;
        this.departureId = departureId;
    }

    public Id<Person> getDriverId() {
        return driverId;
    }

    public Id<Vehicle> getVehicleId() {
        return vehicleId;
    }

    public String getTransitLineId() {
        return transitLineId;
    }

    public String getTransitRouteId() {
        return transitRouteId;
    }

    public String getDepartureId() {
        return departureId;
    }

    @Override
    public String getEventType() {
        // The same string is written under the "type" attribute key.
        return "TransitDriverStarts";
    }

    @Override
    public Map<String,String> getAttributes() {
        // driverId and vehicleId must be non-null here because toString is called on them; the
        // possibly null line, route and departure ids are kept out of this map.
        return Map.of(
                "time", String.valueOf(getTime()),
                "type", getEventType(),
                "driverId", driverId.toString(),
                "vehicleId", vehicleId.toString()
        );
    }
}
