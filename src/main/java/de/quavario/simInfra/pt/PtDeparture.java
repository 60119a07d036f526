/*
 * Holds one departure of a transit route. The id and time are fixed at construction, while the
 * vehicle, the free attributes and the list of chained departures can change afterwards. The
 * has-methods let callers skip empty attribute and chain sections.
 */
package de.quavario.simInfra.pt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * One departure of a transit route: its id, departure time in seconds and the vehicle serving it.
 */
public class PtDeparture {

	/**
	 * Final, so the key under which PtRoute.addPtDeparture stores this departure always matches
	 * its id.
	 */
	private final Id<PtDeparture> id;
	private final double departureTime;
	private Id<Vehicle> vehicleId;
	private final MStudioAttributes attributes = new MStudioAttributes();
	/**
	 * Kept in the order added; duplicates are not filtered out.
	 */
	private final List<PtChainedDeparture> chainedDepartures = new ArrayList<>();

	public PtDeparture(Id<PtDeparture> id, double departureTime) {
		this.id = id;
		this.departureTime = departureTime;
	}

	public Id<PtDeparture> getId() {
		return id;
	}

	public double getDepartureTime() {
		return departureTime;
	}

	public Id<Vehicle> getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(Id<Vehicle> vehicleId) {
		this.vehicleId = vehicleId;
	}

	public MStudioAttributes getAttributes() {
		return attributes;
	}

	public boolean hasAttributes() {
		return !attributes.isEmpty();
	}

	public List<PtChainedDeparture> getChainedDepartures() {
		return chainedDepartures;
	}

	public void addChainedDeparture(PtChainedDeparture chainedDeparture) {
		this.chainedDepartures.add(chainedDeparture);
	}

	public boolean hasChainedDepartures() {
		return !chainedDepartures.isEmpty();
	}
}
