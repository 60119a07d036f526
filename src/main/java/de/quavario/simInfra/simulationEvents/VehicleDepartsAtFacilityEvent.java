/*
 * Records, at a given simulation time, that a vehicle departs from a public transport stop
 * facility. Both ids are fixed at construction, and getAttributes flattens the event into a string
 * map of time, type, vehicle and facility.
 */
package de.quavario.simInfra.simulationEvents;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;

import java.util.Map;

/**
 * The given vehicle departs at the given facility.
 */
public class VehicleDepartsAtFacilityEvent extends Event {

	private final Id<Vehicle> vehicleId;
	private final Id<PtStopFacility> facilityId;

	public VehicleDepartsAtFacilityEvent( final double time, final Id<Vehicle> vehicleId, final Id<PtStopFacility> facilityId) {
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

	@Override
	public String getEventType() {
		return "VehicleDepartsAtFacility";
	}

	@Override
	public Map<String, String> getAttributes() {
		// Map.of returns an unmodifiable map and throws NullPointerException on a null value, so
		// both ids must be non-null by the time attributes are requested.
		return Map.of(
				"time", String.valueOf(getTime()),
				"type", getEventType(),
				"vehicle", this.vehicleId.toString(),
				"facility", this.facilityId.toString()
				);
	}
}
