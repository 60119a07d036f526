package de.quavario.simInfra.population;

import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.MStudioTimeUtils;

public class PlanLeg implements PlanElement {

    /**
     * The routing mode is kept as a custom attribute, so it appears among the leg's attributes.
     */
    private static final String ROUTING_MODE_ATTRIBUTE = "routingMode";

    private String transportMode;
    private double departureTime;
    private double travelTime;
    private Route route;
    private volatile MStudioAttributes attributes;

    /**
     * Departure and travel time start undefined, stored as negative values.
     */
    public PlanLeg(final String mode) {
        this.departureTime = -1.0; // negative means undefined
        this.travelTime = -1.0;  // negative values mean undefined
        this.transportMode = mode;
    }

    /**
     * Returns the transport mode e.g. "car" or "pt".
     * @return the transport mode.
     */
    public String getTransportMode() {
        return this.transportMode;
    }

    /**
     * Returns the time at which the agent with this leg should depart
     *
     * @return time in seconds after midnight when the agent should depart
     */
    public MStudioTime getDepartureTime() {
        return MStudioTimeUtils.doubleToOptionalTime(this.departureTime);
    }

    /**
     * Returns the total time the agent is expected to spend within
     * this Leg. Negative stored values mean undefined.
     *
     * @return time in seconds
     */
    public MStudioTime getTravelTime() {
        return MStudioTimeUtils.doubleToOptionalTime(this.travelTime);
    }

    /**
     * Sets the time at which the agent with this leg should depart
     *
     * @param time time in seconds after midnight when the agent should depart
     */
    public void setDepartureTime(final double time) {
        this.departureTime = time;
    }

    public void setTransportMode(final String mode) {
        this.transportMode = mode;
    }

    /**
     * Sets the routing mode of this leg.
     *
     * The routing mode specifies the mode used by the router.
     */
    public void setRoutingMode(String routingMode) {
        // Creates the attributes object if needed; a null routing mode is passed through to the
        // attributes unchanged.
        this.getAttributes().putAttribute(ROUTING_MODE_ATTRIBUTE, routingMode);
    }

    /**
     * Returns custom attributes of the leg
     *
     * @return custom attributes of the leg
     */
    public MStudioAttributes getAttributes() {
        // The first read avoids locking once attributes exist; the check under the lock creates
        // only one instance.
        MStudioAttributes a = attributes;
        if (a != null) {
            return a;
        }
        synchronized (this) {
            if (attributes == null) {
                attributes = new MStudioAttributes();
            }
            return attributes;
        }
    }

    public boolean hasAttributes() {
        MStudioAttributes a = attributes;
        return a != null && !a.isEmpty();
    }

    /**
     * Returns the route of the agent during this leg.
     * @return route the route of this leg
     */
    public Route getRoute() {
        return this.route;
    }

    /**
     * Sets the route the agent follows with this leg.
     */
    public void setRoute(final Route route) {
        this.route = route;
    }

    /**
     * Retrieves the routing mode of the current leg.
     *
     * The routing mode specifies the mode used by the router.
     * If no routingMode has been set, this method returns
     * <code>null</code>
     */
    public String getRoutingMode() {
        // Reads the field directly so that asking for the routing mode never creates an attributes
        // object.
        var a = attributes;
        if (a == null) {
            return null;
        }
        // The cast fails if another value type was stored under the routing mode key.
        return (String)  a.getAttribute(ROUTING_MODE_ATTRIBUTE);
    }

    public void setTravelTime(final double travTime) {
        this.travelTime = travTime;
    }
}
