package de.quavario.simInfra.drt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The vehicles of a DRT fleet, keyed by vehicle id in insertion order. The map is live.
 */
public class DrtVehicles {

	private final Map<String, DrtVehicle> vehicles = new LinkedHashMap<>();

	public Map<String, DrtVehicle> getVehicles() {
		return vehicles;
	}

	/** Adds a vehicle under its id; a vehicle with the same id is replaced. */
	public void addVehicle(DrtVehicle vehicle) {
		this.vehicles.put(vehicle.getId(), vehicle);
	}
}
