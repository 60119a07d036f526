/*
 * Models a public-transport stop with a fixed id, a position, a blocking flag, and optional
 * references to a network link and a stop area. Everything except the id and the attribute
 * container can be changed through setters after construction.
 */
package de.quavario.simInfra.pt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;

public class PtStopFacility {
	
	private final Id<PtStopFacility> id;
	private MStudioCoord coord;
	/**
	 * Created once per stop; getAttributes hands out this same instance, so callers add entries to
	 * it directly.
	 */
	private final MStudioAttributes attributes = new MStudioAttributes();
	private Id<Link> linkId;
	private String ptStopName;
	private boolean isBlocking;
	private Id<PtStopArea> ptStopAreaId;

	public PtStopFacility(final Id<PtStopFacility> id, final MStudioCoord coord, final boolean isBlocking) {
		this.id = id;
		this.coord = coord;
		this.isBlocking = isBlocking;
		// The display name starts as the id's string form and keeps it until setPtStopName is
		// called.
		this.ptStopName = id.toString();
	}

	public Id<PtStopFacility> getId() {
		return id;
	}

	public MStudioCoord getCoord() {
		return coord;
	}

	/**
	 * Returns null until setLinkId has been called, since the constructor leaves the link unset.
	 */
	public Id<Link> getLinkId() {
		return this.linkId;
	}
	
	public MStudioAttributes getAttributes() {
		return this.attributes;
	}

	public boolean hasAttributes() {
		return !this.attributes.isEmpty();
	}
	
	public String getPtStopName() {
		return this.ptStopName;
	}

	public void setPtStopName(String name) {
		this.ptStopName = name;
	}

	public boolean isBlocking() {
		return isBlocking;
	}
	
	public void setLinkId(Id<Link> id) {
		this.linkId = id;
	}

	/**
	 * Returns null until setPtStopAreaId has been called.
	 */
	public Id<PtStopArea> getPtStopAreaId() {
		return ptStopAreaId;
	}

	public void setPtStopAreaId(Id<PtStopArea> id) {
		this.ptStopAreaId = id;
	}

	public void setCoord(MStudioCoord coord) { this.coord = coord;}

	public void setIsBlocking(boolean isBlocking) { this.isBlocking = isBlocking;}
}
