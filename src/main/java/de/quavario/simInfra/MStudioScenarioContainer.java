/*
 * Bundles one network, transit schedule, vehicle set, population and facility set into a single
 * holder, handing each out by reference through its getter.
 */
package de.quavario.simInfra;

import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Population;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.Vehicles;

public class MStudioScenarioContainer {
	/**
	 * Final and built with the container, so each getter returns the same instance on every call;
	 * callers change it in place.
	 */
	private final Network network = new Network();
	private final PtSchedule schedule =  new PtSchedule();
	private final Vehicles vehicles = new Vehicles();
	private final Population population = new Population();
	private final Facilities facilities = new Facilities();
	public Network getNetwork() {
		return network;
	}
	public PtSchedule getPtSchedule() {
		return schedule;
	}
	public Vehicles getVehicles() {
		return vehicles;
	}
	public Population getPopulation() {
		return population;
	}
	public Facilities getFacilities() {
		return facilities;
	}
}
