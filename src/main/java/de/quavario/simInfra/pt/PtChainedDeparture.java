package de.quavario.simInfra.pt;

import de.quavario.simInfra.Id;

/**
 * A departure that follows another one with the same vehicle. Line and route id may be null.
 */
public class PtChainedDeparture {

	private final Id<PtDeparture> toDepartureId;
	private final Id<PtLine> toTransitLineId;
	private final Id<PtRoute> toTransitRouteId;

	public PtChainedDeparture(Id<PtDeparture> toDepartureId, Id<PtLine> toTransitLineId, Id<PtRoute> toTransitRouteId) {
		this.toDepartureId = toDepartureId;
		this.toTransitLineId = toTransitLineId;
		this.toTransitRouteId = toTransitRouteId;
	}

	public Id<PtDeparture> getToDepartureId() {
		return toDepartureId;
	}

	public Id<PtLine> getToTransitLineId() {
		return toTransitLineId;
	}

	public Id<PtRoute> getToTransitRouteId() {
		return toTransitRouteId;
	}
}
