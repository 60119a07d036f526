/*
 * Groups a line, one of its routes, one departure and one stop on that route into a single value
 * with package-visible fields, for passing that combination around together.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;

class RouteStopDepartureWrapper {

    PtLine line;
    PtRoute route;
    PtDeparture departure;
    PtRouteStop routeStop;

    public RouteStopDepartureWrapper(PtLine line, PtRoute route, PtDeparture departure, PtRouteStop routeStop) {
        this.line = line;
        this.route = route;
        this.departure = departure;
        this.routeStop = routeStop;
    }

}
