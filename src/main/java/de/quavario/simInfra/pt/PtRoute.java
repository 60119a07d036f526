/*
 * Combines a fixed id and network route with a stop list and a departure map; the mode,
 * description and attributes stay editable. The short constructor delegates to the full one with
 * an empty stop list and a null transport mode.
 */
package de.quavario.simInfra.pt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.network.NetworkRoute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A transit route: its network route, the ordered route stops and the departures (keyed by id, in insertion order).
 */
public class PtRoute {

	private final Id<PtRoute> id;
	private final NetworkRoute networkRoute;
	/**
	 * The reference is final, but the list is the caller's own, so edits through getPtRouteStops
	 * or through the list passed in show up in both places.
	 */
	private final List<PtRouteStop> ptRouteStops;
	private String transportMode;
	private String description;
	/**
	 * Keyed by departure id; adding a departure whose id is already present replaces the old one
	 * in place, and removal goes by id alone.
	 */
	private final Map<Id<PtDeparture>, PtDeparture> ptDepartures = new LinkedHashMap<>();
	private final MStudioAttributes attributes = new MStudioAttributes();

	public PtRoute(Id<PtRoute> id, NetworkRoute networkRoute) {
		this(id, networkRoute, new ArrayList<>(), null);
	}

	/** The stop list is kept as given (not copied). */
	public PtRoute(Id<PtRoute> id, NetworkRoute networkRoute, List<PtRouteStop> ptRouteStops, String transportMode) {
		this.id = id;
		this.networkRoute = networkRoute;
		this.ptRouteStops = ptRouteStops;
		this.transportMode = transportMode;
	}

	public Id<PtRoute> getId() {
		return id;
	}

	public NetworkRoute getNetworkRoute() {
		return networkRoute;
	}

	public List<PtRouteStop> getPtRouteStops() {
		return ptRouteStops;
	}

	public String getTransportMode() {
		return transportMode;
	}

	public void setTransportMode(String transportMode) {
		this.transportMode = transportMode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Map<Id<PtDeparture>, PtDeparture> getPtDepartures() {
		return ptDepartures;
	}

	public void addPtDeparture(PtDeparture departure) {
		this.ptDepartures.put(departure.getId(), departure);
	}

	public void removePtDeparture(PtDeparture departure) {
		this.ptDepartures.remove(departure.getId());
	}

	public MStudioAttributes getAttributes() {
		return attributes;
	}
}
