/*
 * A network node with an id, a coordinate, optional type and original id, attributes, and two maps
 * of the links entering and leaving it. Network.addLink and removeLink fill and empty the
 * package-private link maps, keeping them in step with the network's own link map. LinkedHashMap
 * keeps links in the order they were added, and the getters return the live maps.
 */
package de.quavario.simInfra.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;

import java.util.LinkedHashMap;
import java.util.Map;

public class Node {

    private final Id<Node> id;
    private final MStudioAttributes attributes = new MStudioAttributes();
	private String type;
	private String origId;

	private MStudioCoord coord;

	final Map<Id<Link>, Link> ingoingLinks = new LinkedHashMap<>();
	final Map<Id<Link>, Link> outgoingLinks = new LinkedHashMap<>();

	public Node(Id<Node> id, MStudioCoord coord) {
		this.id = id;
		this.coord = coord;
	}

	public Id<Node> getId() {
		return id;
	}

	public MStudioCoord getCoord() {
		return coord;
	}

	public Map<Id<Link>, Link> getIngoingLinks() {
		return ingoingLinks;
	}

	public Map<Id<Link>, Link> getOutgoingLinks() {
		return outgoingLinks;
	}

	public MStudioAttributes getAttributes() {
		return attributes;
	}

	public void setCoord(MStudioCoord coord) {
		this.coord = coord;
	}

	/**
	 * @return node type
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
}
