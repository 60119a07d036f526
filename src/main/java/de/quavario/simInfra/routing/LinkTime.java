package de.quavario.simInfra.routing;

import de.quavario.simInfra.network.Link;

/**
 * Link travel time for Dijkstra's algorithm.
 *
 * <p>Calculates the travel time on a link.
 * This default implementation uses free-flow speed.
 *
 */
public class LinkTime {

	/**
	 * Calculates the travel time on a link.
	 *
	 * <p>Default implementation: link length divided by free-flow speed.
	 *
	 * @param link the link to calculate time for
	 * @return the travel time, or positive infinity if the free-flow speed is not positive
	 */
	public double getLinkTime(Link link) {
		// Same formula as LinkDisutility, for example 1000 m at 20 m/s gives 50.
		if (link.getFreespeed() > 0) {
			return link.getLengthMeters() / link.getFreespeed();
		}
		return Double.POSITIVE_INFINITY; // Unreachable link
	}
}
