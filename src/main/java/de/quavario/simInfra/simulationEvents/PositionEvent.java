/*
 * Immutable snapshot of a vehicle's position: its link, planar x/y coordinates and an optional
 * state string. The type tag is shared through EVENT_TYPE.
 */
package de.quavario.simInfra.simulationEvents;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.Vehicle;

import java.util.Map;

public class PositionEvent extends Event {
    /**
     * Public constant that getEventType returns, so the tag can be compared without creating an
     * event.
     */
    public static final String EVENT_TYPE = "position";
    private final Id<Vehicle> vehicleId;
    private final Id<Link> linkId;
    private final double x;
    private final double y;
    private final String state;

    public PositionEvent(double time, Id<Vehicle> vehicleId, Id<Link> linkId, double x, double y, String state) {
        super(time);
        this.vehicleId = vehicleId;
        this.linkId = linkId;
        this.x = x;
        this.y = y;
        this.state = state;
    }

    public Id<Vehicle> getVehicleId() {
        return vehicleId;
    }

    public Id<Link> getLinkId() {
        return linkId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public String getState() {
        return state;
    }

    @Override
    public String getEventType() {
        return EVENT_TYPE;
    }

    /**
     * state is the only field allowed to be null; it becomes an empty string because Map.of
     * rejects nulls. vehicleId and linkId are dereferenced by toString and must be set.
     * Coordinates are written with String.valueOf, so 12.5 becomes "12.5".
     */
    @Override
    public Map<String, String> getAttributes() {
        return Map.of(
            "time", String.valueOf(getTime()),
            "type", getEventType(),
            "vehicleId", vehicleId.toString(),
            "linkId", linkId.toString(),
            "x", String.valueOf(x),
            "y", String.valueOf(y),
            "state", state != null ? state : ""
        );
    }
}
