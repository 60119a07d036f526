/*
 * Pairs a fleet id with its vehicle container; the id can be changed, but the container is created
 * once and never replaced.
 */
package de.quavario.simInfra.drt;

/**
 * A named DRT fleet and its vehicles.
 */
public class DrtFleet {

	private String fleetId;
	private final DrtVehicles vehicles = new DrtVehicles();

	public DrtFleet(String fleetId) {
		this.fleetId = fleetId;
	}

	public String getFleetId() {
		return fleetId;
	}

	public void setFleetId(String fleetId) {
		this.fleetId = fleetId;
	}

	public DrtVehicles getVehicles() {
		return vehicles;
	}
}
