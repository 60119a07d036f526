/*
 * Holds one vehicle's values as plain mutable fields; the constructor and setters store them as
 * given, with no checks on the service window or the capacity.
 */
package de.quavario.simInfra.drt;

/**
 * A DRT (DVRP) vehicle: id, start link, service window [t0, t1] in seconds and capacity.
 */
public class DrtVehicle {

	/**
	 * The id is also the key under which DrtVehicles.addVehicle files the vehicle; changing it
	 * later with setId does not re-key that map, so the old key stays.
	 */
	private String id;
	private String startLink;
	private double t0;
	private double t1;
	private int capacity;

	public DrtVehicle(String id, String startLink, double t0, double t1, int capacity) {
		this.id = id;
		this.startLink = startLink;
		this.t0 = t0;
		this.t1 = t1;
		this.capacity = capacity;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStartLink() {
		return startLink;
	}

	public void setStartLink(String startLink) {
		this.startLink = startLink;
	}

	public double getT0() {
		return t0;
	}

	public void setT0(double t0) {
		this.t0 = t0;
	}

	public double getT1() {
		return t1;
	}

	public void setT1(double t1) {
		this.t1 = t1;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}
}
