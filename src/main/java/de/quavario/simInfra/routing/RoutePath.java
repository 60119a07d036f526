package de.quavario.simInfra.routing;

import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;

import java.util.Collections;
import java.util.List;

/**
 * Represents a route calculated by Dijkstra's algorithm.
 *
 * <p>Contains the sequence of nodes and links forming the route,
 * along with the total travel cost/time.
 *
 * <pre>
 * RoutePath path = calculator.calcLeastCostPath(from, to, departureTime, person, vehicle);
 * List&lt;Link&gt; route = path.links();
 * double totalTime = path.travelTime();
 * </pre>
 *
 */
public class RoutePath {

	/**
	 * Nodes run from origin to destination and hold one more entry than links when the path is
	 * complete.
	 */
	final List<Node> nodes;
	final List<Link> links;
	final double travelTime;
	/**
	 * Sum of link disutilities along the path, taken from the search cost of the destination node.
	 */
	final double travelCost;

	/**
	 * Creates a new RoutePath.
	 *
	 * @param nodes      the nodes along the path
	 * @param links      the links along the path
	 * @param travelTime the total travel time
	 * @param travelCost the total travel cost
	 */
	RoutePath(List<Node> nodes, List<Link> links, double travelTime, double travelCost) {
		// Wraps the given lists as read-only views, so callers cannot change the path, but changes
		// made through the original lists would still show here.
		this.nodes = Collections.unmodifiableList(nodes);
		this.links = Collections.unmodifiableList(links);
		this.travelTime = travelTime;
		this.travelCost = travelCost;
	}

	/**
	 * Returns the nodes in the path.
	 *
	 * @return list of nodes
	 */
	public List<Node> nodes() {
		return nodes;
	}

	/**
	 * Returns the links in the path.
	 *
	 * @return list of links
	 */
	public List<Link> links() {
		return links;
	}

	/**
	 * Returns the total travel time.
	 *
	 * @return travel time
	 */
	public double travelTime() {
		return travelTime;
	}

	/**
	 * Returns the total travel cost.
	 *
	 * @return travel cost
	 */
	public double travelCost() {
		return travelCost;
	}

}
