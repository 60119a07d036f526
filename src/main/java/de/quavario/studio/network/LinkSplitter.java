/*
 * Splits a network link at a picked point by inserting one new node and replacing the link with
 * two halves. In two-way mode, the reverse link is split the same way. splitLink is the editor
 * entry point. It picks the links and opens a compound undo edit that records their prior state.
 * It then calls applySplit to change the network, redirects transit routes, transit and DRT stops,
 * facilities and count stations from each removed link to its halves, and finally records the new
 * node and links. applySplit touches only the network and needs no panel.
 */
package de.quavario.studio.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UndoRedoManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LinkSplitter {

    /**
     * removedLinks and createdLinks are parallel lists: removed link i matches created links 2i
     * (the half from its from-node to the new node) and 2i+1 (the half from the new node to its
     * to-node); splitLink depends on this pairing.
     */
    public static final class SplitResult {
        public final Node newNode;
        public final List<Link> removedLinks;
        public final List<Link> createdLinks;

        SplitResult(Node newNode, List<Link> removedLinks, List<Link> createdLinks) {
            this.newNode = newNode;
            this.removedLinks = removedLinks;
            this.createdLinks = createdLinks;
        }
    }

    private LinkSplitter() {
    }

    /**
     * Any non-zero offset, positive or negative beyond 1e-9, limits the split to the clicked link
     * alone.
     */
    public static boolean splitsBothDirections(QuavaRioPanel panel) {
        return Math.abs(panel.getLinkOffset()) < 1e-9;
    }

    /**
     * Returns null in one-direction mode even when a reverse link exists.
     */
    public static Link findOppositeLinkToSplit(QuavaRioPanel panel, Link link) {
        return splitsBothDirections(panel) ? findOppositeLink(link) : null;
    }

    /**
     * Scans the to-node's outgoing links for the first one leading back to this link's from-node,
     * comparing node ids; with several parallel reverse links, whichever the map yields first is
     * returned. For a self-loop, the link itself can match.
     */
    public static Link findOppositeLink(Link link) {
        if (link == null) {
            return null;
        }
        for (Link out : link.getToNode().getOutgoingLinks().values()) {
            if (out.getToNode().getId().equals(link.getFromNode().getId())) {
                return out;
            }
        }
        return null;
    }

    /**
     * Projects coord onto the straight segment between the end nodes and clamps the fraction t so
     * neither half is degenerate. Example: from (0,0) to (100,0) with coord (30,40) gives t =
     * 3000/10000 = 0.3; minRatio is min(0.1, 1/100) = 0.01, so t is kept within [0.01, 0.99]. A 5
     * m link gets minRatio 0.1. Points past either end are clamped. Near-zero geometry splits at
     * 0.5.
     */
    public static double computeSplitRatio(Link link, MStudioCoord coord) {
        MStudioCoord from = link.getFromNode().getCoord();
        MStudioCoord to = link.getToNode().getCoord();
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double lengthSq = dx * dx + dy * dy;
        if (lengthSq < 1e-12) {
            return 0.5;
        }
        double t = ((coord.getX() - from.getX()) * dx + (coord.getY() - from.getY()) * dy) / lengthSq;
        double euclideanLength = Math.sqrt(lengthSq);
        double minRatio = Math.min(0.1, 1.0 / euclideanLength);
        return Math.max(minRatio, Math.min(1.0 - minRatio, t));
    }

    /**
     * Linear interpolation along the link: ratio 0.3 on (0,0)-(100,0) gives (30,0). A z value is
     * interpolated only when both end coordinates carry one; otherwise the result is 2D.
     */
    public static MStudioCoord computeSplitCoord(Link link, double ratio) {
        MStudioCoord from = link.getFromNode().getCoord();
        MStudioCoord to = link.getToNode().getCoord();
        double x = from.getX() + ratio * (to.getX() - from.getX());
        double y = from.getY() + ratio * (to.getY() - from.getY());
        if (from.hasZ() && to.hasZ()) {
            return new MStudioCoord(x, y, from.getZ() + ratio * (to.getZ() - from.getZ()));
        }
        return new MStudioCoord(x, y);
    }

    /**
     * Returns null with no change for a missing network, link or coordinate, or a self-loop; these
     * checks run before any undo edit is opened.
     */
    public static SplitResult splitLink(QuavaRioPanel panel, Link clickedLink, MStudioCoord splitCoord) {
        Network network = panel.getNetwork();
        if (network == null || clickedLink == null || splitCoord == null) {
            return null;
        }
        if (clickedLink.getFromNode().getId().equals(clickedLink.getToNode().getId())) {
            return null;
        }

        boolean includeOppositeDirection = splitsBothDirections(panel);
        List<Link> linksToSplit = collectLinksToSplit(clickedLink, includeOppositeDirection);

        UndoRedoManager undoManager = panel.getAppReference() != null
                ? panel.getAppReference().getUndoRedoManager() : null;
        if (undoManager != null) {
            undoManager.beginCompoundEdit();
        }
        // The finally block closes the compound edit on every exit, including the null return from
        // applySplit and any exception.
        try {
            // Capture the affected links before references are redirected to the split halves.
            if (undoManager != null) {
                undoManager.recordDeletion(null, new ArrayList<>(linksToSplit), null, null, null, null, null, null, null, null);
            }
            // applySplit rebuilds the same link list from the same unchanged inputs, so its
            // removed links match linksToSplit in order.
            SplitResult result = applySplit(network, clickedLink, splitCoord, includeOppositeDirection);
            if (result == null) {
                return null;
            }
            // Each removed link is paired with created links 2i and 2i+1.
            for (int i = 0; i < result.removedLinks.size(); i++) {
                updateReferences(panel, undoManager, result.removedLinks.get(i),
                        result.createdLinks.get(2 * i), result.createdLinks.get(2 * i + 1));
            }
            // The addition is recorded after the reference edits, so the compound edit holds the
            // deletion, the reference changes and the additions in that order.
            if (undoManager != null) {
                Set<Id<Node>> newNodeIds = new LinkedHashSet<>();
                newNodeIds.add(result.newNode.getId());
                Set<Id<Link>> newLinkIds = new LinkedHashSet<>();
                for (Link l : result.createdLinks) newLinkIds.add(l.getId());
                undoManager.recordNetworkAddition(newNodeIds, newLinkIds);
            }
            return result;
        } finally {
            if (undoManager != null) {
                undoManager.endCompoundEdit();
            }
        }
    }

    /**
     * The clicked link always comes first; in two-way mode, the reverse link is appended when one
     * exists and is not the clicked link itself.
     */
    private static List<Link> collectLinksToSplit(Link clickedLink, boolean includeOppositeDirection) {
        List<Link> linksToSplit = new ArrayList<>();
        linksToSplit.add(clickedLink);
        if (!includeOppositeDirection) {
            return linksToSplit;
        }
        Link oppositeLink = findOppositeLink(clickedLink);
        if (oppositeLink != null && !oppositeLink.getId().equals(clickedLink.getId())) {
            linksToSplit.add(oppositeLink);
        }
        return linksToSplit;
    }

    public static SplitResult applySplit(Network network, Link clickedLink, MStudioCoord splitCoord,
            boolean includeOppositeDirection) {
        if (network == null || clickedLink == null || splitCoord == null) {
            return null;
        }
        if (clickedLink.getFromNode().getId().equals(clickedLink.getToNode().getId())) {
            return null;
        }

        double ratio = computeSplitRatio(clickedLink, splitCoord);
        // One node is shared by both directions, so the forward and reverse halves meet at the
        // same point.
        Node newNode = new Node(createUniqueNodeId(network), computeSplitCoord(clickedLink, ratio));
        network.addNode(newNode);

        List<Link> createdLinks = new ArrayList<>();
        List<Link> removedLinks = new ArrayList<>();
        for (Link original : collectLinksToSplit(clickedLink, includeOppositeDirection)) {
            // The two halves add up to the original link's length:
            // the clicked link splits at the picked fraction, the opposite link at the mirrored fraction.
            double linkRatio = original == clickedLink ? ratio : 1.0 - ratio;
            // Example: with ratio 0.3, the clicked link gets halves of 0.3 and 0.7 of its length,
            // and the reverse link gets 0.7 and 0.3, matching the geometry seen from its own
            // from-node.
            Link first = createPart(network, original, original.getFromNode(), newNode, "_split1", linkRatio);
            Link second = createPart(network, original, newNode, original.getToNode(), "_split2", 1.0 - linkRatio);
            network.removeLink(original.getId());
            network.addLink(first);
            network.addLink(second);
            removedLinks.add(original);
            createdLinks.add(first);
            createdLinks.add(second);
        }
        return new SplitResult(newNode, removedLinks, createdLinks);
    }

    /**
     * The length falls back to the straight-line distance between the original's end nodes when
     * the stored length is zero or negative, and is then scaled by lengthRatio. Speed, capacity,
     * lanes, type, origin id and oneway flag are copied, and the modes go into a new set.
     */
    private static Link createPart(Network network, Link original, Node fromNode, Node toNode,
            String suffix, double lengthRatio) {
        Id<Link> newId = createUniqueLinkId(network, original.getId().toString() + suffix);
        Link part = new Link(newId, fromNode, toNode);
        double originalLength = original.getLengthMeters();
        if (originalLength <= 0.0) {
            originalLength = MStudioNetworkUtils.getEuclideanDistance(
                    original.getFromNode().getCoord(), original.getToNode().getCoord());
        }
        part.setLengthMeters(originalLength * lengthRatio);
        part.setFreespeed(original.getFreespeed());
        part.setFlowCapacity(original.getFlowCapacity());
        part.setNumberOfLanes(original.getNumberOfLanes());
        part.setAllowedModes(new HashSet<>(original.getAllowedModes()));
        part.setType(original.getType());
        part.setOrigId(original.getOrigId());
        part.setOneway(original.isOneway());

        MStudioAttributes attributes = original.getAttributes();
        // Any attribute whose value prints as the original link id is rewritten to this half's new
        // id, stored as a String; every other attribute keeps its value and class name.
        for (Map.Entry<String, MStudioAttributes.AttributeEntry> entry : attributes.getEntries()) {
            Object value = entry.getValue().getValue();
            if (value != null && value.toString().equals(original.getId().toString())) {
                part.getAttributes().putAttribute(entry.getKey(), newId.toString(), String.class.getName());
            } else {
                part.getAttributes().putAttribute(entry.getKey(), value, entry.getValue().getClassName());
            }
        }
        return part;
    }

    /**
     * Transit routes receive both halves in place of the old id. Stops, DRT stops, facilities and
     * count stations move to the second half, the one ending at the original to-node. Each group's
     * prior state is recorded before it is changed, so undo can restore the old ids.
     */
    private static void updateReferences(QuavaRioPanel panel, UndoRedoManager undoManager,
            Link original, Link first, Link second) {
        Id<Link> oldId = original.getId();
        if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
            for (PtLine line : panel.getTransitManager().getTransitSchedule().getPtLines().values()) {
                for (PtRoute route : line.getRoutes().values()) {
                    NetworkRoute networkRoute = route.getNetworkRoute();
                    // containsLink also checks the start and end links, because a route keeps
                    // those apart from its inner ids.
                    if (networkRoute != null && containsLink(networkRoute, oldId)) {
                        if (undoManager != null) {
                            undoManager.recordTransitRouteEdit(route);
                        }
                        replaceLinkInRoute(networkRoute, oldId, first.getId(), second.getId());
                    }
                }
            }
            // Matches are collected first so that a single before-edit record covers all of them
            // before any stop is changed.
            List<PtStopFacility> stopsToUpdate = new ArrayList<>();
            for (PtStopFacility stop : panel.getTransitManager().getTransitSchedule().getFacilities().values()) {
                if (oldId.equals(stop.getLinkId())) {
                    stopsToUpdate.add(stop);
                }
            }
            if (!stopsToUpdate.isEmpty()) {
                if (undoManager != null) {
                    undoManager.recordStateBeforeEdit(stopsToUpdate);
                }
                for (PtStopFacility stop : stopsToUpdate) {
                    stop.setLinkId(second.getId());
                }
            }
        }
        if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().getDrtSchedule() != null) {
            List<PtStopFacility> drtStopsToUpdate = new ArrayList<>();
            for (PtStopFacility stop : panel.getDrtStopsManager().getDrtSchedule().getFacilities().values()) {
                if (oldId.equals(stop.getLinkId())) {
                    drtStopsToUpdate.add(stop);
                }
            }
            if (!drtStopsToUpdate.isEmpty()) {
                if (undoManager != null) {
                    undoManager.recordStateBeforeEdit(drtStopsToUpdate);
                }
                for (PtStopFacility stop : drtStopsToUpdate) {
                    stop.setLinkId(second.getId());
                }
            }
        }
        if (panel.getFacilitiesManager() != null && panel.getFacilitiesManager().getFacilities() != null) {
            List<Facility> facilitiesToUpdate = new ArrayList<>();
            for (Facility facility : panel.getFacilitiesManager().getFacilities().getFacilities().values()) {
                if (oldId.equals(facility.getLinkId())) {
                    facilitiesToUpdate.add(facility);
                }
            }
            if (!facilitiesToUpdate.isEmpty()) {
                if (undoManager != null) {
                    undoManager.recordStateBeforeEdit(facilitiesToUpdate);
                }
                for (Facility facility : facilitiesToUpdate) {
                    facility.setLinkId(second.getId());
                    // The "linkId" attribute is rewritten only when the facility already has one,
                    // keeping it in step with getLinkId.
                    if (facility.getAttributes().getAttribute("linkId") != null) {
                        facility.getAttributes().putAttribute("linkId", second.getId().toString());
                    }
                }
            }
        }
        if (panel.getCountsManager() != null && panel.getCountsManager().getCounts() != null) {
            Map<Id<Link>, CountStation> counts = panel.getCountsManager().getCounts().getCounts();
            // Count stations are keyed by link id, so a moved station is taken out under the old
            // key and put back under the second half's id.
            CountStation count = counts.get(oldId);
            if (count != null) {
                if (undoManager != null) {
                    undoManager.recordCountMove(count, second.getId());
                }
                counts.remove(oldId);
                count.setLinkId(second.getId());
                counts.put(second.getId(), count);
            }
        }
    }

    private static boolean containsLink(NetworkRoute route, Id<Link> linkId) {
        if (linkId.equals(route.getStartLinkId()) || linkId.equals(route.getEndLinkId())) {
            return true;
        }
        return route.getLinkIds().contains(linkId);
    }

    /**
     * Works on the full sequence, including the start and end links, so an old id at either end
     * expands too. Each occurrence becomes first then second: for example, [a, X, b] becomes [a,
     * X_split1, X_split2, b].
     */
    public static void replaceLinkInRoute(NetworkRoute route, Id<Link> oldId, Id<Link> firstId, Id<Link> secondId) {
        List<Id<Link>> replaced = new ArrayList<>();
        for (Id<Link> id : TransitRouteRepair.getFullLinkSequence(route)) {
            if (oldId.equals(id)) {
                replaced.add(firstId);
                replaced.add(secondId);
            } else {
                replaced.add(id);
            }
        }
        TransitRouteRepair.setFullLinkSequence(route, replaced);
    }

    /**
     * Strips each node id down to its digits, parses them, and starts one above the largest: for
     * ids "n12" and "7", this gives 12 and 7, so the candidate is 13. Digits from separate runs
     * join, so "a1b2" counts as 12. Digit strings too long for a long count as 0. The loop then
     * steps past any candidate already used as an id.
     */
    private static Id<Node> createUniqueNodeId(Network network) {
        long maxId = network.getNodes().keySet().stream()
                .map(id -> id.toString().replaceAll("[^0-9]", ""))
                .filter(s -> !s.isEmpty())
                .mapToLong(s -> {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException e) {
                        return 0L;
                    }
                })
                .max()
                .orElse(0L);
        long candidate = maxId + 1;
        while (network.getNodes().containsKey(Id.createIdForNode(String.valueOf(candidate)))) {
            candidate++;
        }
        return Id.createIdForNode(String.valueOf(candidate));
    }

    /**
     * Tries preferredId first, then appends _2, _3 and so on until the id is free: if "L5_split1"
     * is taken, it tries "L5_split1_2". Halves of the opposite link are checked against the halves
     * already added for the clicked link.
     */
    private static Id<Link> createUniqueLinkId(Network network, String preferredId) {
        Id<Link> candidate = Id.createIdForLink(preferredId);
        int counter = 2;
        while (network.getLinks().containsKey(candidate)) {
            candidate = Id.createIdForLink(preferredId + "_" + counter);
            counter++;
        }
        return candidate;
    }
}
