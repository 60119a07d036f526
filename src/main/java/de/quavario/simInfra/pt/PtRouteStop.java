package de.quavario.simInfra.pt;

import de.quavario.simInfra.MStudioTime;

/**
 * A stop of a transit route: the stop facility plus arrival/departure offsets from the route start.
 * The flags default to the DTD defaults (boarding and alighting allowed, no waiting for the departure).
 */
public class PtRouteStop {

	private PtStopFacility ptStopFacility;
	private MStudioTime arrivalTimeOffset;
	private MStudioTime departureTimeOffset;
	private boolean awaitPtDeparture = false;
	private boolean allowBoarding = true;
	private boolean allowAlighting = true;
	private Double minimumStopDuration;

	public PtRouteStop(PtStopFacility ptStopFacility, MStudioTime arrivalTimeOffset, MStudioTime departureTimeOffset) {
		this.ptStopFacility = ptStopFacility;
		this.arrivalTimeOffset = arrivalTimeOffset;
		this.departureTimeOffset = departureTimeOffset;
	}

	public PtStopFacility getPtStopFacility() {
		return ptStopFacility;
	}

	public MStudioTime getArrivalTimeOffset() {
		return arrivalTimeOffset;
	}

	public MStudioTime getDepartureTimeOffset() {
		return departureTimeOffset;
	}

	public boolean isAwaitPtDeparture() {
		return awaitPtDeparture;
	}

	public void setAwaitPtDeparture(boolean awaitPtDeparture) {
		this.awaitPtDeparture = awaitPtDeparture;
	}

	public boolean isAllowBoarding() {
		return allowBoarding;
	}

	public void setAllowBoarding(boolean allowBoarding) {
		this.allowBoarding = allowBoarding;
	}

	public boolean isAllowAlighting() {
		return allowAlighting;
	}

	public void setAllowAlighting(boolean allowAlighting) {
		this.allowAlighting = allowAlighting;
	}

	/** @return the minimum stop duration in seconds, or null when not set */
	public Double getMinimumStopDuration() {
		return minimumStopDuration;
	}

	public void setMinimumStopDuration(double minimumStopDuration) {
		this.minimumStopDuration = minimumStopDuration;
	}
}
