/*
 * Describes a vehicle type with a fixed id, optional size and performance values, and three nested
 * parts. Capacity and engine information are created with the type and cannot be replaced, only
 * edited through their getters; cost information starts null and is replaced as a whole by
 * setCostInformation. CostInformation holds three nullable cost values and its own attributes.
 */
package de.quavario.simInfra.pt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;

/**
 * A vehicle type. Numeric values are boxed and stay null until set, so writers can leave
 * undefined values out. Capacity and engine information always exist; cost information is optional.
 */
public class VehicleType {

	/** How passengers board and alight: one after another, or through all doors at once. */
	public enum DoorOperationMode { serial, parallel }

	/** Cost information of a vehicle type. */
	public static class CostInformation {

		/**
		 * All three cost values stay null until set, so null means not given rather than zero.
		 */
		private Double fixedCostsPerDay;
		private Double costsPerMeter;
		private Double costsPerSecond;
		private final MStudioAttributes attributes = new MStudioAttributes();

		public CostInformation() {
		}

		public Double getFixedCostsPerDay() {
			return fixedCostsPerDay;
		}

		public void setFixedCostsPerDay(Double fixedCostsPerDay) {
			this.fixedCostsPerDay = fixedCostsPerDay;
		}

		public Double getCostsPerMeter() {
			return costsPerMeter;
		}

		public void setCostsPerMeter(Double costsPerMeter) {
			this.costsPerMeter = costsPerMeter;
		}

		public Double getCostsPerSecond() {
			return costsPerSecond;
		}

		public void setCostsPerSecond(Double costsPerSecond) {
			this.costsPerSecond = costsPerSecond;
		}

		public MStudioAttributes getAttributes() {
			return attributes;
		}
	}

	private final Id<VehicleType> id;
	private String description;
	/**
	 * Final and created eagerly, so getVehicleCapacity never returns null; its isDefined tells
	 * whether any capacity value was set.
	 */
	private final VehicleCapacity vehicleCapacity = new VehicleCapacity();
	private final VehicleEngineInfo engineInformation = new VehicleEngineInfo();
	/**
	 * Null until setCostInformation is called, so callers check for null before reading costs.
	 */
	private CostInformation costInformation;
	/**
	 * Read through getVehicleLength and written through setLength; the getter and setter names
	 * differ.
	 */
	private Double length;
	private Double width;
	private Double maxVelocity;
	private Double pce;
	private String networkMode;
	private Double flowEfficiencyFactor;
	/**
	 * Attributes of the type itself, separate from those held by the cost and engine parts.
	 */
	private final MStudioAttributes attributes = new MStudioAttributes();

	public VehicleType(Id<VehicleType> id) {
		this.id = id;
	}

	public Id<VehicleType> getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public VehicleCapacity getVehicleCapacity() {
		return vehicleCapacity;
	}

	public VehicleEngineInfo getEngineInformation() {
		return engineInformation;
	}

	public CostInformation getCostInformation() {
		return costInformation;
	}

	/**
	 * Passing null removes the cost information again.
	 */
	public void setCostInformation(CostInformation costInformation) {
		this.costInformation = costInformation;
	}

	public Double getVehicleLength() {
		return length;
	}

	public void setLength(Double length) {
		this.length = length;
	}

	public Double getWidth() {
		return width;
	}

	public void setWidth(Double width) {
		this.width = width;
	}

	public Double getMaxVelocity() {
		return maxVelocity;
	}

	public void setMaxVelocity(Double maxVelocity) {
		this.maxVelocity = maxVelocity;
	}

	public Double getPCE() {
		return pce;
	}

	public void setPCE(Double pce) {
		this.pce = pce;
	}

	public String getNetworkMode() {
		return networkMode;
	}

	public void setNetworkMode(String networkMode) {
		this.networkMode = networkMode;
	}

	public Double getFlowEfficiencyFactor() {
		return flowEfficiencyFactor;
	}

	public void setFlowEfficiencyFactor(Double flowEfficiencyFactor) {
		this.flowEfficiencyFactor = flowEfficiencyFactor;
	}

	public MStudioAttributes getAttributes() {
		return attributes;
	}
}
