/*
 * Records that a vehicle entered a link at a given simulation time, holding both ids, and renders
 * itself as an ordered attribute map under the type string "entered link" so it can be written as
 * an event record.
 */
package de.quavario.simInfra.simulationEvents;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.Vehicle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A vehicle enters the given link.
 */
public class EnteredLinkEvent extends Event {
    private final Id<Vehicle> vehicleId;
    private final Id<Link> linkId;

    public EnteredLinkEvent(double time, Id<Vehicle> vehicleId, Id<Link> linkId) {
        super(time);
        this.vehicleId = vehicleId;
        this.linkId = linkId;
    }

    public Id<Vehicle> getVehicleId() {
        return vehicleId;
    }

    public Id<Link> getLinkId() {
        return linkId;
    }

    @Override
    public String getEventType() {
        return "entered link";
    }

    @Override
    public Map<String, String> getAttributes() {
        // Null ids are left out instead of failing.
        Map<String, String> attr = new LinkedHashMap<>();
        // The LinkedHashMap keeps insertion order, so keys come out as time, type, vehicle, link;
        // time is String.valueOf of the double, e.g. 3600.0 for one hour.
        attr.put("time", String.valueOf(getTime()));
        attr.put("type", getEventType());
        if (vehicleId != null) attr.put("vehicle", vehicleId.toString());
        if (linkId != null) attr.put("link", linkId.toString());
        return attr;
    }
}
