package de.quavario.simInfra.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A transport network of nodes and links.
 */
public class Network {

    /**
     * Insertion-ordered maps keep iteration order of nodes and links stable between runs.
     */
    final Map<Id<Node>, Node> nodes = new LinkedHashMap<>();
    final Map<Id<Link>, Link> links = new LinkedHashMap<>();
    final MStudioAttributes attributes = new MStudioAttributes();
    /**
     * Defaults: capacities per 3600 s, 7.5 m cells and 3.75 m lanes.
     */
    private double capacityPeriod = 3600.0;
    private double cellSize = 7.5;
    private double laneWidth = 3.75;
    private String name = "";

    public Map<Id<Node>, Node> getNodes() {
        return nodes;
    }

    public Map<Id<Link>, Link> getLinks() {
        return links;
    }

    public void addNode(Node node) {
        nodes.put(node.getId(), node);
    }

    public void addLink(Link link) {
        // Both endpoints must be set; the message names whichever nodes are missing.
        if (link.getFromNode() == null || link.getToNode() == null) {
            throw new IllegalArgumentException("Link \"" + link.getId() + "\" can't be added to the network because its " +
                (link.getFromNode() == null ? (link.getToNode() == null ? "start and end nodes" : "start node") : "end node") +
                " could not be found.");
        } else {
            // Re-adding a link id replaces the earlier entry in all three maps, keyed by the same
            // id.
            links.put(link.getId(), link);
            link.getFromNode().outgoingLinks.put(link.getId(), link);
            link.getToNode().ingoingLinks.put(link.getId(), link);
        }
    }

	public Node removeNode(Id<Node> nodeId) {
		Node node = nodes.remove(nodeId);
		if (node != null) {
			// The key sets are copied first because removeLink changes these maps during the
			// iteration.
			new HashSet<>(node.getIngoingLinks().keySet()).forEach(this::removeLink);
			new HashSet<>(node.getOutgoingLinks().keySet()).forEach(this::removeLink);
		}
		return node;
	}

	public Link removeLink(Id<Link> linkId) {
		Link link = links.remove(linkId);
		if (link != null) {
			// The removed link's endpoint nodes must be non-null, which addLink ensures for links
			// it added.
			link.getFromNode().outgoingLinks.remove(linkId);
			link.getToNode().ingoingLinks.remove(linkId);
		}
		return link;
	}

	public MStudioAttributes getAttributes() {
		return attributes;
	}

	/**
	 * Sets the default capacity period (to which all link capacities are normalized)
	 *
	 * @param capPeriod length of the capacity period, e.g. 3600 seconds to obtain a capacity value expressed in
	 *                  veh/h. Default is 3600.0
	 */
	public void setCapacityPeriod(double capPeriod) {
		this.capacityPeriod = capPeriod;
	}

	/**
	 * Sets the default cell size
	 *
	 * @param cellSize cell size in meters. Default is 7.5
	 */
	public void setEffectiveCellSize(double cellSize) {
		this.cellSize = cellSize;
	}

	/**
	 * Sets the default lane width
	 *
	 * @param laneWidth lane width in meters. Default is 3.75
	 */
	public void setEffectiveLaneWidth(double laneWidth) {
		this.laneWidth = laneWidth;
	}

	public double getCapacityPeriod() {
		return this.capacityPeriod;
	}

	public double getEffectiveCellSize() {
		return cellSize;
	}


	public double getEffectiveLaneWidth() {
		return laneWidth;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
