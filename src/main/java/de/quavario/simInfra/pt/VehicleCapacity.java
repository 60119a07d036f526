/*
 * Stores five optional capacity values, each null until its setter is called, plus a flag that
 * records whether any setter has run.
 */
package de.quavario.simInfra.pt;

/**
 * Capacity of a vehicle type. All values are null until set; {@link #isDefined()} turns true
 * once any setter has been called.
 */
public class VehicleCapacity {

	private Integer seats;
	private Integer standingRoom;
	private Double volumeInCubicMeters;
	private Double weightInTons;
	private Double other;
	/**
	 * Set by every setter, even when it is passed null, and never reset; after setSeats(null) all
	 * values are null, yet isDefined returns true.
	 */
	private boolean defined = false;

	public boolean isDefined() {
		return defined;
	}

	/**
	 * Reads the value that setSeats stores.
	 */
	public Integer getNumberOfSeats() {
		return seats;
	}

	public void setSeats(Integer seats) {
		this.seats = seats;
		this.defined = true;
	}

	public Integer getStandingRoom() {
		return standingRoom;
	}

	public void setStandingRoom(Integer standingRoom) {
		this.standingRoom = standingRoom;
		this.defined = true;
	}

	public Double getVolumeInCubicMeters() {
		return volumeInCubicMeters;
	}

	public void setVolumeInCubicMeters(Double volumeInCubicMeters) {
		this.volumeInCubicMeters = volumeInCubicMeters;
		this.defined = true;
	}

	public Double getWeightInTons() {
		return weightInTons;
	}

	public void setWeightInTons(Double weightInTons) {
		this.weightInTons = weightInTons;
		this.defined = true;
	}

	public Double getOther() {
		return other;
	}

	public void setOther(Double other) {
		this.other = other;
		this.defined = true;
	}
}
