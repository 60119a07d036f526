package de.quavario.simInfra.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.MStudioTimeUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.Vehicle;

/**
 * The route of a plan leg: its type (e.g. "links"), start and end link, distance, travel time,
 * vehicle and the route description (for "links" routes the link ids separated by spaces).
 */
public class Route {

    private String type;
    private Id<Link> startLinkId;
    private Id<Link> endLinkId;
    /**
     * NaN while undefined.
     */
    private double distance = Double.NaN;
    /**
     * Null until set, so a route read without trav_time is written without it again.
     */
    private MStudioTime travelTime;
    private Id<Vehicle> vehicleId;
    private String routeDescription;

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public Id<Link> getStartLinkId() {
        return startLinkId;
    }

    public void setStartLinkId(final Id<Link> startLinkId) {
        this.startLinkId = startLinkId;
    }

    public Id<Link> getEndLinkId() {
        return endLinkId;
    }

    public void setEndLinkId(final Id<Link> endLinkId) {
        this.endLinkId = endLinkId;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(final double distance) {
        this.distance = distance;
    }

    /**
     * @return the travel time, or <code>null</code> if none was set.
     */
    public MStudioTime getTravelTime() {
        return travelTime;
    }

    /**
     * @param travelTime in seconds; the undefined time (-1) gives an undefined travel time.
     */
    public void setTravelTime(final double travelTime) {
        this.travelTime = MStudioTimeUtils.doubleToOptionalTime(travelTime);
    }

    public Id<Vehicle> getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(final Id<Vehicle> vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public void setRouteDescription(final String routeDescription) {
        this.routeDescription = routeDescription;
    }
}
