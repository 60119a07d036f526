/*
 * Stores a line's id, a name that is null until set, free attributes and its routes in a map keyed
 * by each route's id.
 */
package de.quavario.simInfra.pt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A transit line with its routes (keyed by id, in insertion order).
 */
public class PtLine {

	private final Id<PtLine> id;
	private String name;
	private final Map<Id<PtRoute>, PtRoute> routes = new LinkedHashMap<>();
	private final MStudioAttributes attributes = new MStudioAttributes();

	public PtLine(Id<PtLine> id) {
		this.id = id;
	}

	public Id<PtLine> getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<Id<PtRoute>, PtRoute> getRoutes() {
		return routes;
	}

	/**
	 * A route whose id is already present replaces the stored one but keeps the original position
	 * in the order.
	 */
	public void addPtRoute(PtRoute route) {
		this.routes.put(route.getId(), route);
	}

	/**
	 * Removes whatever is stored under this route's id, even a different object.
	 */
	public void removePtRoute(PtRoute route) {
		this.routes.remove(route.getId());
	}

	public MStudioAttributes getAttributes() {
		return attributes;
	}
}
