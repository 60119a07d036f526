package de.quavario.simInfra;

import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.NetworkRoute;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for creating and manipulating network routes.
 */
public class MStudioRouteUtils {

    private MStudioRouteUtils() {}

    public static List<Id<Link>> fullLinkSequence(NetworkRoute route) {
        if (route == null) {
            return new ArrayList<>();
        }

        Id<Link> startLinkId = route.getStartLinkId();
        Id<Link> endLinkId = route.getEndLinkId();
        List<Id<Link>> middleLinkIds = route.getLinkIds();

        List<Id<Link>> sequence = new ArrayList<>(middleLinkIds.size() + 2);

        // Add start link if it exists
        if (startLinkId != null) {
            sequence.add(startLinkId);
        }

        // Add middle links
        sequence.addAll(middleLinkIds);

        // Add end link if it exists, unless the route has no middle links and ends on its start link.
        if (endLinkId != null) {
            // A route with no middle links and the same start and end link yields that link once,
            // not twice.
            if (!middleLinkIds.isEmpty() || !endLinkId.equals(startLinkId)) {
                sequence.add(endLinkId);
            }
        }
        
        return sequence;
    }

    public static NetworkRoute createNetworkRoute(List<Id<Link>> linkIds) {
        if (linkIds == null || linkIds.isEmpty()) {
            return null;
        }
        // A single id becomes both start and end link; two ids give no middle links.
        NetworkRoute route = new NetworkRoute(linkIds.get(0), linkIds.get(linkIds.size() - 1));
        if (linkIds.size() > 2) {
            // subList is a view on the caller's list, so later changes to that list show in the
            // route.
            route.setMiddleLinkIds(linkIds.subList(1, linkIds.size() - 1));
        }
        return route;
    }

    public static NetworkRoute createLinkNetworkRouteImpl(Id<Link> startLinkId, List<Id<Link>> linkIds, Id<Link> endLinkId) {
        NetworkRoute route = new NetworkRoute(startLinkId, endLinkId);
        // A null list of middle links becomes an empty list.
        List<Id<Link>> finalMiddleIds = (linkIds == null) ? new ArrayList<>() : new ArrayList<>(linkIds);
        route.setMiddleLinkIds(finalMiddleIds);
        return route;
    }
    
}
