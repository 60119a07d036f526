package de.quavario.studio.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioRouteUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Small network-editor helpers for rewriting stored transit routes after a link edit.
 *
 * <p>A transit route stores links in three parts: start link, optional middle links and end link.
 * The editor needs the full sequence for display and checks, but writes the parts back separately.
 */
public final class TransitRouteRepair {
    private TransitRouteRepair() {
    }

    /** The full route link sequence: start + middle + end. */
    public static List<Id<Link>> getFullLinkSequence(NetworkRoute route) {
        return MStudioRouteUtils.fullLinkSequence(route);
    }

    /** Writes a full sequence back into the start/middle/end route representation. */
    public static void setFullLinkSequence(NetworkRoute route, List<Id<Link>> sequence) {
        // An empty sequence is ignored because a route always needs a start and an end link.
        if (route == null || sequence.isEmpty()) {
            return;
        }
        route.setStartLink(sequence.get(0));
        route.setEndLink(sequence.get(sequence.size() - 1));
        // Middle is the elements strictly between the first and last. A single-element sequence
        // gives start = end and subList(1, 1), which is empty; [a, b, c] gives [b].
        route.setMiddleLinkIds(new ArrayList<>(sequence.subList(Math.min(1, sequence.size()), Math.max(1, sequence.size() - 1))));
    }

    /** Whether a route touches any link from the affected set. */
    public static boolean usesAnyLink(NetworkRoute route, Set<Id<Link>> linkIds) {
        for (Id<Link> id : getFullLinkSequence(route)) {
            if (linkIds.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces link ids in the route. A null replacement removes the link from the sequence, and a
     * replacement equal to the preceding link is not repeated.
     *
     * @return true when the route was rewritten
     */
    public static boolean replaceLinks(NetworkRoute route, Map<Id<Link>, Id<Link>> replacements) {
        if (route == null || replacements.isEmpty()) {
            return false;
        }
        List<Id<Link>> sequence = getFullLinkSequence(route);
        List<Id<Link>> rewritten = new ArrayList<>();
        boolean changed = false;
        boolean lastReplaced = false;
        for (Id<Link> id : sequence) {
            if (!replacements.containsKey(id)) {
                if (!lastReplaced || rewritten.isEmpty() || !id.equals(rewritten.get(rewritten.size() - 1))) {
                    rewritten.add(id);
                }
                lastReplaced = false;
                continue;
            }
            changed = true;
            lastReplaced = true;
            Id<Link> replacement = replacements.get(id);
            // Stops consecutive duplicates that arise from the replacement. For example, [a, b, c]
            // with b→a and c→a rewrites to [a].
            if (replacement != null && (rewritten.isEmpty() || !replacement.equals(rewritten.get(rewritten.size() - 1)))) {
                rewritten.add(replacement);
            }
        }
        // If every link was removed, the route is left as it was and false is returned, since an
        // empty sequence cannot be written back.
        if (changed && !rewritten.isEmpty()) {
            setFullLinkSequence(route, rewritten);
            return true;
        }
        return false;
    }

    /** Sanity check: all links exist and consecutive links share their nodes. */
    public static boolean isContiguous(Network network, NetworkRoute route) {
        List<Id<Link>> sequence = getFullLinkSequence(route);
        if (sequence.isEmpty()) {
            return false;
        }
        Link previous = null;
        for (Id<Link> id : sequence) {
            Link link = network.getLinks().get(id);
            if (link == null) {
                return false;
            }
            // Consecutive links must connect: the previous link's to-node must be the next link's
            // from-node.
            if (previous != null && !previous.getToNode().getId().equals(link.getFromNode().getId())) {
                return false;
            }
            previous = link;
        }
        return true;
    }
}
