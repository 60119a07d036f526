/*
 * Immutable record of a vehicle arriving at a transit stop facility. It is exposed through getters
 * and as a flat string attribute map.
 */
package de.quavario.simInfra.simulationEvents;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;

import java.util.Map;

public class VehicleArrivesAtFacilityEvent extends Event {
    private final Id<Vehicle> vehicleId;
    private final Id<PtStopFacility> facilityId;

    public VehicleArrivesAtFacilityEvent(double time, Id<Vehicle> vehicleId, Id<PtStopFacility> facilityId) {
        super(time);
        this.vehicleId = vehicleId;
        this.facilityId = facilityId;
    }

    public Id<Vehicle> getVehicleId() {
        return vehicleId;
    }

    public Id<PtStopFacility> getFacilityId() {
        return facilityId;
    }

    /**
     * Mixed-case type tag. Matching on a type string is case-sensitive, so this exact spelling is
     * required.
     */
    @Override
    public String getEventType() {
        return "VehicleArrivesAtFacility";
    }

    /**
     * Map.of needs vehicleId and facilityId to be non-null, and both are converted with toString.
     */
    @Override
    public Map<String, String> getAttributes() {
        return Map.of(
                "time", String.valueOf(getTime()),
                "type", getEventType(),
                "vehicle", vehicleId.toString(),
                "facility", facilityId.toString()
        );
    }
}
