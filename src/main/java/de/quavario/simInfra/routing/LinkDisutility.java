package de.quavario.simInfra.routing;

import de.quavario.simInfra.network.Link;

/**
 * Link-cost calculation for Dijkstra's algorithm.
 *
 * <p>Calculates the cost (disutility) of traversing a link.
 * This default implementation uses free-flow travel time.
 *
 */
public class LinkDisutility {

	/**
	 * Calculates the disutility (cost) of traversing a link.
	 *
	 * <p>Default implementation: link length divided by free-flow speed.
	 *
	 * @param link the link to calculate cost for
	 * @return the cost, or positive infinity if the free-flow speed is not positive
	 */
	public double getLinkDisutility(Link link) {
		// Cost is seconds per link when length is meters and speed is meters per second, for
		// example 500 m at 10 m/s gives 50.
		if (link.getFreespeed() > 0) {
			return link.getLengthMeters() / link.getFreespeed();
		}
		return Double.POSITIVE_INFINITY; // Unreachable link
	}
}
