package de.quavario.simInfra.network;

import de.quavario.simInfra.Id;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A route through the network, defined by a start link, an end link
 * and the list of links in between.
 * The start and end link ids may be null.
 */
public class NetworkRoute {

	private Id<Link> start;
	private Id<Link> end;
	/**
	 * Holds only the links strictly between the start and end link.
	 */
	private List<Id<Link>> middleLinks = new ArrayList<>();

	public NetworkRoute() {
		start = null;
		end = null;
	}

	public NetworkRoute(final Id<Link> start, final Id<Link> end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * The list is stored without copying; a null list makes getLinkIds return empty while addLink
	 * would throw.
	 */
	public void setMiddleLinkIds(List<Id<Link>> links) {
		this.middleLinks = links;
	}

	public Id<Link> getStartLinkId() {
		return this.start;
	}

	public Id<Link> getEndLinkId() {
		return this.end;
	}

	public List<Id<Link>> getLinkIds() {
		// Callers get a read-only view, so changes go through addLink or setMiddleLinkIds.
		return (this.middleLinks != null && !this.middleLinks.isEmpty()) ? Collections.unmodifiableList( this.middleLinks ) : Collections.<Id<Link>>emptyList();
	}

	public void addLink(Id<Link> linkId) {
		this.middleLinks.add(linkId);
	}

	public void setStartLink(Id<Link> firstLinkFromStop) {
		this.start=firstLinkFromStop;
	}

	public void setEndLink(Id<Link> lastLinkFromStop) {
		this.end=lastLinkFromStop;
	}
}
