/*
 * Describes a signal placed on a link, with optional lane ids and target link ids that limit the
 * turns it controls. hasTurningMoveRestrictions is true when the flag is set or when any target
 * link is listed. Setting the flag to false therefore has no effect while toLinkIds is non-empty.
 */
package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;

import java.util.ArrayList;
import java.util.List;

public class Signal {
	private Id<Signal> id;
	private Id<Link> linkId;
	private final List<String> laneIds = new ArrayList<>();
	private final List<Id<Link>> toLinkIds = new ArrayList<>();
	private boolean turningMoveRestrictions;

	public Signal(Id<Signal> id, Id<Link> linkId) {
		this.id = id;
		this.linkId = linkId;
	}

	public Id<Signal> getId() {
		return id;
	}

	public void setId(Id<Signal> id) {
		this.id = id;
	}

	public Id<Link> getLinkId() {
		return linkId;
	}

	public void setLinkId(Id<Link> linkId) {
		this.linkId = linkId;
	}

	public List<String> getLaneIds() {
		return laneIds;
	}

	public List<Id<Link>> getToLinkIds() {
		return toLinkIds;
	}

	public boolean hasTurningMoveRestrictions() {
		return turningMoveRestrictions || !toLinkIds.isEmpty();
	}

	public void setTurningMoveRestrictions(boolean present) {
		this.turningMoveRestrictions = present;
	}

	/**
	 * Both lists are copied into the new signal's own lists, so later edits to either signal's
	 * lists stay separate.
	 */
	Signal copy() {
		Signal c = new Signal(id, linkId);
		c.laneIds.addAll(laneIds);
		c.toLinkIds.addAll(toLinkIds);
		c.turningMoveRestrictions = turningMoveRestrictions;
		return c;
	}

	@Override
	public String toString() {
		// String.valueOf gives "null" for a null id instead of throwing.
		return String.valueOf(id);
	}
}
