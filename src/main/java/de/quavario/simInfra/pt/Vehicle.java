/*
 * Pairs a vehicle id with its vehicle type and its own attribute container. The id and type are
 * fixed at construction, while entries are added through the container that getAttributes returns.
 */
package de.quavario.simInfra.pt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;

public class Vehicle {

	private final Id<Vehicle> id;
	private final VehicleType vehicleType;
	private final MStudioAttributes attributes = new MStudioAttributes();

	public Vehicle(Id<Vehicle> id, VehicleType vehicleType) {
		this.id = id;
		this.vehicleType = vehicleType;
	}

	public Id<Vehicle> getId() {
		return id;
	}

	public VehicleType getVehicleType() {
		return vehicleType;
	}

	public MStudioAttributes getAttributes() {
		return attributes;
	}

	/**
	 * True once the shared container holds any entry.
	 */
	public boolean hasAttributes() {
		return !attributes.isEmpty();
	}
}
