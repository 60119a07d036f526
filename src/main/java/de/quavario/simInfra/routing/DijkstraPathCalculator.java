package de.quavario.simInfra.routing;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Dijkstra's Algorithm for least-cost path calculation.
 *
 * <p>Calculates the least-cost path from a source node to a destination node
 * in a network. Uses a priority queue for efficiency.
 *
 * <p>The algorithm minimizes total travel cost, not just distance or time.
 * The cost calculation can be customized through {@link LinkDisutility}.
 *
 * <pre>
 * DijkstraPathCalculator calculator = new DijkstraPathCalculator(disutility, travelTime);
 * RoutePath path = calculator.calcLeastCostPath(fromNode, toNode, 0.0, person, vehicle);
 * </pre>
 *
 */
public class DijkstraPathCalculator {

	private final LinkDisutility disutility;
	private final LinkTime travelTime;

	/**
	 * Creates a new Dijkstra path calculator.
	 *
	 * @param disutility the disutility calculator for links
	 * @param travelTime the travel time calculator for links
	 */
	public DijkstraPathCalculator(LinkDisutility disutility, LinkTime travelTime) {
		this.disutility = disutility;
		this.travelTime = travelTime;
	}

	/**
	 * Calculates the least-cost path between two nodes.
	 *
	 * @param fromNode   the source node
	 * @param toNode     the destination node
	 * @param startTime  the departure time
	 * @param person     the person making the trip
	 * @param vehicle    the vehicle used for the trip
	 * @return the path, or null if no path exists
	 */
	public RoutePath calcLeastCostPath(Node fromNode, Node toNode, double startTime, Person person, Vehicle vehicle) {
		Map<Id<Node>, Double> costs = new HashMap<>();
		Map<Id<Node>, Link> prevLinks = new HashMap<>();
		PriorityQueue<NodeData> queue = new PriorityQueue<>();

		// The source starts at cost zero; if fromNode equals toNode, the first poll returns a path
		// with one node and no links.
		costs.put(fromNode.getId(), 0.0);
		queue.add(new NodeData(fromNode, 0.0));

		while (!queue.isEmpty()) {
			NodeData current = queue.poll();
			Node currentNode = current.node;

			// Skip if we've found a better path to this node
			if (current.cost > costs.getOrDefault(currentNode.getId(), Double.POSITIVE_INFINITY)) {
				continue;
			}

			// Found destination
			if (currentNode.getId().equals(toNode.getId())) {
				// The first time the destination is polled with its current cost, that cost is
				// final as long as every link disutility is non-negative; negative costs would
				// make this early return unsound.
				return constructPath(fromNode, toNode, prevLinks, costs, startTime, person, vehicle);
			}

			// Expand to neighbors over outgoing links only
			for (Link outLink : currentNode.getOutgoingLinks().values()) {
				Node nextNode = outLink.getToNode();
				// A link with non-positive free speed yields positive infinity here, so newCost is
				// infinite and never beats the default, which leaves such links unused.
				double linkCost = disutility.getLinkDisutility(outLink);
				double newCost = current.cost + linkCost;

				// Only a strictly lower cost replaces a predecessor, so on equal-cost ties the
				// first link found is kept.
				if (newCost < costs.getOrDefault(nextNode.getId(), Double.POSITIVE_INFINITY)) {
					costs.put(nextNode.getId(), newCost);
					prevLinks.put(nextNode.getId(), outLink);
					queue.add(new NodeData(nextNode, newCost));
				}
			}
		}

		// No path found
		return null;
	}

	/**
	 * Constructs a RoutePath from the Dijkstra search results.
	 */
	private RoutePath constructPath(Node from, Node to,
									Map<Id<Node>, Link> prevLinks,
									Map<Id<Node>, Double> costs,
									double startTime,
									Person person,
									Vehicle vehicle) {
		List<Link> links = new ArrayList<>();
		List<Node> nodes = new ArrayList<>();
		double totalTime = 0;

		// Backtrack from destination to origin
		Node curr = to;
		// Walks predecessor links back from the destination, prepending each one so nodes and
		// links come out in travel order from origin to destination.
		while (curr != null && !curr.getId().equals(from.getId())) {
			nodes.add(0, curr);
			Link prevLink = prevLinks.get(curr.getId());
			if (prevLink == null) {
				break; // Chain of predecessors is broken
			}
			links.add(0, prevLink);
			// Travel time is summed from LinkTime, independent of the disutility used for the
			// search, so travelTime and travelCost can differ.
			totalTime += travelTime.getLinkTime(prevLink);
			curr = prevLink.getFromNode();
		}

		if (curr != null) {
			nodes.add(0, curr);
		}

		return new RoutePath(nodes, links, totalTime, costs.get(to.getId()));
	}

	/**
	 * Helper class for priority queue.
	 */
	private static class NodeData implements Comparable<NodeData> {
		final Node node;
		final double cost;

		NodeData(Node node, double cost) {
			this.node = node;
			this.cost = cost;
		}

		@Override
		public int compareTo(NodeData other) {
			// Orders the priority queue by ascending cost so the cheapest known node is always
			// polled first.
			return Double.compare(this.cost, other.cost);
		}
	}
}
