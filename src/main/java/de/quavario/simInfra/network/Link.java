package de.quavario.simInfra.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;

import java.util.Set;

/**
 * Represents a directed link in the transport network.
 */
public class Link {

    /**
     * Links are directed from fromNode to toNode; Network.addLink registers them in those nodes'
     * outgoing and ingoing maps.
     */
    final Id<Link> id;

    Node fromNode;
    Node toNode;

	/** link type */
	private String type;

	/** original link id, as a string */
	private String origId;

	/** length in meters */
    double length = 0.0;
    /** free-flow speed */
    double freespeed = 0.0;
    /** flow capacity */
    double flowCapacity = 0.0;
    /** number of lanes */
    double lanes = 1.0;
    /** allowed transport modes */
    Set<String> allowedModes = new ModeSet();
    /** link attributes */
	final MStudioAttributes attributes = new MStudioAttributes();
	/** whether this link can only be traversed in the from-node → to-node direction */
	private boolean isOneway = true;

    /**
     * Neither node is checked here; a null node is rejected only when the link is added to a
     * Network.
     */
    public Link(Id<Link> id, Node from, Node to) {

        this.id = id;
        this.fromNode = from;
        this.toNode = to;
    }

    public Id<Link> getId() {
        return id;
    }

    public Node getFromNode() {
        return fromNode;
    }

    public Node getToNode() {
        return toNode;
    }

    /**
     * Changing an endpoint does not move the link between the nodes' link maps, so a link already
     * in a network keeps its old registration.
     */
    public void setFromNode(Node fromNode) {
        this.fromNode = fromNode;
    }

    public void setToNode(Node toNode) {
        this.toNode = toNode;
    }

    public double getLengthMeters() {
        return length;
    }

    public void setLengthMeters(double length) {
        this.length = length;
    }

    public double getFreespeed() {
        return freespeed;
    }

    public void setFreespeed(double freespeed) {
        this.freespeed = freespeed;
    }

    public double getFlowCapacity() {
        return flowCapacity;
    }

	public void setFlowCapacity(double capacity) {
		this.flowCapacity = capacity;
	}

    public double getNumberOfLanes() {
        return lanes;
    }

    public void setNumberOfLanes(double lanes) {
        this.lanes = lanes;
    }

    public Set<String> getAllowedModes() {
        return allowedModes;
    }

    /**
     * The given set is stored as is, not copied, so later changes by the caller show through this
     * link.
     */
    public void setAllowedModes(Set<String> modes) {
        this.allowedModes = modes;
    }

	public MStudioAttributes getAttributes() {
		return attributes;
	}

	/**
	 * @return link type
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return original id from the imported network
	 */
	public String getOrigId() {
		return origId;
	}

	public void setOrigId(String origId) {
		this.origId = origId;
	}

	/**
	 * @return the coordinates of the point in the centre of the link, i.e., an average
	 * 		of from- and to-Node coordinates.
	 */
	public MStudioCoord getCoord() {
		// Both nodes and their coordinates must be non-null. Example: from (0,0,0) and to (10,4,2)
		// give (5,2,1).
		MStudioCoord fromCoord = getFromNode().getCoord();
		MStudioCoord toCoord = getToNode().getCoord();
		return new MStudioCoord(
				(fromCoord.getX() + toCoord.getX()) / 2.0,
				(fromCoord.getY() + toCoord.getY()) / 2.0,
				(fromCoord.getZ() + toCoord.getZ()) / 2.0
		);
	}

	public void setOneway(boolean isOneway) {
		this.isOneway = isOneway;
	}

	public boolean isOneway() {
		return isOneway;
	}
}
