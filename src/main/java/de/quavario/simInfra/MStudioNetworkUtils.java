/*
 * Creates, copies and edits simulation networks, and keeps per-link turn restrictions as a link
 * attribute under one fixed key. cleanNetwork is the main path: for each requested mode it finds
 * the largest strongly connected component with an iterative Tarjan search and strips that mode
 * from links outside it. It then deletes links left with no modes and nodes left with no links.
 * Turn restrictions are checked before and after those deletions, and any restriction sequence
 * that no longer forms a connected chain of existing links is dropped. All turn restriction
 * helpers read and write the same attribute, so a registry fetched from a link is the one stored
 * on it.
 */
package de.quavario.simInfra;

import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.network.TurnRestrictionsRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * Utility class for creating, manipulating, and querying Network objects.
 */
public class MStudioNetworkUtils {

    /**
     * Key under which a link's TurnRestrictionsRegistry is stored among its attributes; every turn
     * restriction helper below goes through it.
     */
    private static final String TURN_RESTRICTIONS_ATTRIBUTE = "disallowedNextLinks";

    private MStudioNetworkUtils() {}

    public static Network createNetwork() {
        return new Network();
    }

    /**
     * Calculates the Euclidean distance (straight-line distance) between two coordinates.
     *
     * @param fromCoord The first coordinate, must not be null.
     * @param toCoord The second coordinate, must not be null.
     * @return The distance between the two coordinates in the same units as the coordinates (e.g., meters).
     * @throws IllegalArgumentException if either coordinate is null.
     */
    public static double getEuclideanDistance(MStudioCoord fromCoord, MStudioCoord toCoord) {
        // Null is rejected before use, so callers get an IllegalArgumentException rather than a
        // NullPointerException. Example: (0,0) to (3,4) gives deltas -3 and -4, and sqrt(9+16) =
        // 5; Z is ignored, so the result is the planar distance.
        if (fromCoord == null || toCoord == null) {
            throw new IllegalArgumentException("Coordinates cannot be null.");
        }
        double deltaX = fromCoord.getX() - toCoord.getX();
        double deltaY = fromCoord.getY() - toCoord.getY();

        return Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Creates a deep copy of a given Network object.
     * All nodes, links, and their attributes are duplicated in the new network.
     *
     * @param source The Network object to copy from.
     * @return A new Network object that is an exact copy of the source.
     */
    public static Network copyNetwork(Network source) {
        Network copy = createNetwork();
        // A null source yields an empty new network rather than an exception.
        if (source == null) {
            return copy;
        }

        // Copy network-level attributes
        copy.setName(source.getName());
        copy.setCapacityPeriod(source.getCapacityPeriod());
        copy.setEffectiveCellSize(source.getEffectiveCellSize());
        copy.setEffectiveLaneWidth(source.getEffectiveLaneWidth());
        // putAll copies entry references, so attribute values themselves are not duplicated by
        // this step; the same holds for node and link attributes below.
        copy.getAttributes().getAsMap().putAll(source.getAttributes().getAsMap());

        // Copy nodes
        for (Node node : source.getNodes().values()) {
            MStudioCoord originalCoord = node.getCoord();
            // A fresh coordinate object is built so the copy does not share coordinates with the
            // source; a missing coordinate stays null.
            MStudioCoord newCoord = (originalCoord == null) ? null : new MStudioCoord(originalCoord.getX(), originalCoord.getY(), originalCoord.getZ());
            Node newNode = new Node(node.getId(), newCoord);
            newNode.setType(node.getType());
            newNode.setOrigId(node.getOrigId());
            newNode.getAttributes().getAsMap().putAll(node.getAttributes().getAsMap());
            copy.addNode(newNode);
        }

        // Copy links, linking them to the new nodes
        for (Link link : source.getLinks().values()) {
            // Nodes are all copied first, so the new links can be wired to the copy's nodes looked
            // up by id instead of to the source's nodes.
            Node newFromNode = copy.getNodes().get(link.getFromNode().getId());
            Node newToNode = copy.getNodes().get(link.getToNode().getId());

            // A link whose end node id is not in the copied node map is skipped silently, so the
            // copy can hold fewer links than the source.
            if (newFromNode != null && newToNode != null) {
                Link newLink = new Link(link.getId(), newFromNode, newToNode);
                newLink.setLengthMeters(link.getLengthMeters());
                newLink.setFreespeed(link.getFreespeed());
                newLink.setFlowCapacity(link.getFlowCapacity());
                newLink.setNumberOfLanes(link.getNumberOfLanes());
                // A new set is built so that changing allowed modes on the copy does not alter the
                // source link's mode set.
                newLink.setAllowedModes(new HashSet<>(link.getAllowedModes()));
                newLink.setType(link.getType());
                newLink.setOrigId(link.getOrigId());
                newLink.setOneway(link.isOneway());
                newLink.getAttributes().getAsMap().putAll(link.getAttributes().getAsMap());
                copy.addLink(newLink);
            }
        }
        return copy;
    }

    public static Node createNode(Id<Node> nodeId, MStudioCoord coord) {
        return new Node(nodeId, coord);
    }

    /**
     * The link is returned without being added to any network; the caller must add it itself.
     */
    public static Link createLink(Id<Link> linkId, Node fromNode, Node toNode, Network network, double length, double freespeed, double capacity, double lanes) {
        Link link = new Link(linkId, fromNode, toNode);
        link.setLengthMeters(length);
        link.setFreespeed(freespeed);
        link.setFlowCapacity(capacity);
        link.setNumberOfLanes(lanes);
        return link;
    }

    public static TurnRestrictionsRegistry getTurnRestrictionsRegistry(Link link) {
        // The cast throws ClassCastException if something other than a registry is stored under
        // this key; getOrCreateTurnRestrictionsRegistry treats a null result as no registry.
        return (TurnRestrictionsRegistry) link.getAttributes().getAttribute(TURN_RESTRICTIONS_ATTRIBUTE);
    }

    public static TurnRestrictionsRegistry getOrCreateTurnRestrictionsRegistry(Link link) {
        // A registry is created and attached only on first use, so later calls return and mutate
        // the same stored instance.
        TurnRestrictionsRegistry turnRestrictions = getTurnRestrictionsRegistry(link);
        if (turnRestrictions == null) {
            turnRestrictions = new TurnRestrictionsRegistry();
            setTurnRestrictionsRegistry(link, turnRestrictions);
        }
        return turnRestrictions;
    }

    public static void setTurnRestrictionsRegistry(Link link, TurnRestrictionsRegistry turnRestrictionsRegistry) {
        link.getAttributes().putAttribute(TURN_RESTRICTIONS_ATTRIBUTE, turnRestrictionsRegistry);
    }
    
    public static boolean addRestrictedNextLinks(Link link, String mode, List<Id<Link>> linkIds) {
        // The result is whatever the registry reports for the registration; the registry is
        // created on the link even if that registration adds nothing.
        TurnRestrictionsRegistry turnRestrictionsRegistry = getOrCreateTurnRestrictionsRegistry(link);
        return turnRestrictionsRegistry.registerRestriction(mode, linkIds);
    }

    public static void removeTurnRestrictions(Link link) {
        link.getAttributes().removeAttribute(TURN_RESTRICTIONS_ATTRIBUTE);
    }

    /**
     * Cleans a network by removing links and nodes that are not part of the largest strongly
     * connected component for the given modes.
     *
     * @param network      The Network object to clean.
     * @param modesToClean A set of transport modes for which to perform cleaning.
     * @return A CleaningStats object with the summary.
     */
    public static CleaningStats cleanNetwork(Network network, Set<String> modesToClean) {
        // With no modes nothing is examined or changed, and all three counts are zero.
        if (modesToClean == null || modesToClean.isEmpty()) {
            return new CleaningStats(0, 0, 0);
        }

        // Nulls are dropped, and all whitespace is removed, not only at the ends: " c ar " becomes
        // "car". Duplicates that differ only in whitespace merge into one mode.
        Set<String> sanitizedModes = modesToClean.stream()
                .filter(m -> m != null)
                .map(m -> m.trim().replaceAll("\\s+", ""))
                .collect(Collectors.toSet());

        // Reached when every given mode was null; the network is left untouched.
        if (sanitizedModes.isEmpty()) {
            return new CleaningStats(0, 0, 0);
        }

        // A set, so a link stripped of several modes counts once in linksModified.
        Set<Id<Link>> modifiedLinks = new HashSet<>();

        for (String mode : sanitizedModes) {
            Set<Id<Node>> largestClusterNodes = findLargestStronglyConnectedComponent(network, mode);
            
            for (Link link : network.getLinks().values()) {
                if (link.getAllowedModes().contains(mode)) {
                    // A link keeps the mode only if both ends lie in the largest component.
                    // Example: a one-way spur A→B leaving a loop puts B in its own component, so
                    // A→B loses the mode even though A is in the cluster.
                    boolean belongsToCluster = largestClusterNodes.contains(link.getFromNode().getId()) &&
                                               largestClusterNodes.contains(link.getToNode().getId());
                    if (!belongsToCluster) {
                        // A new set is assigned rather than removing from the link's own set in
                        // place.
                        Set<String> newAllowedModes = new HashSet<>(link.getAllowedModes());
                        newAllowedModes.remove(mode);
                        link.setAllowedModes(newAllowedModes);
                        modifiedLinks.add(link.getId());
                    }
                }
            }
        }

        // Before removing links and nodes, clean up any invalid turn restrictions that might reference them.
        removeInvalidTurnRestrictions(network); 

        // Links are removed before nodes because node removal keeps only nodes still touched by a
        // remaining link.
        int linksRemovedCount = removeLinksWithoutModes(network);
        int nodesRemovedCount = removeNodesWithoutLinks(network);

        // After removing links and nodes, perform a final cleanup on remaining turn restrictions.
        removeInvalidTurnRestrictions(network);

        return new CleaningStats(modifiedLinks.size(), linksRemovedCount, nodesRemovedCount);
    }
    
    private static Set<Id<Node>> findLargestStronglyConnectedComponent(Network network, String mode) {
        // Directed graph of the mode only: an edge from each mode-carrying link's from node to its
        // to node. Nodes without such links are left out entirely.
        Map<Id<Node>, List<Id<Node>>> adjacency = new HashMap<>();
        Set<Id<Node>> relevantNodes = new HashSet<>();

        for (Link link : network.getLinks().values()) {
            if (link.getAllowedModes().contains(mode)) {
                Id<Node> from = link.getFromNode().getId();
                Id<Node> to = link.getToNode().getId();
                adjacency.computeIfAbsent(from, k -> new ArrayList<>()).add(to);
                relevantNodes.add(from);
                relevantNodes.add(to);
            }
        }

        if (relevantNodes.isEmpty()) {
            // A mode carried by no link has no component, and the caller then finds no link to
            // change for it.
            return Collections.emptySet();
        }

        TarjanState state = new TarjanState();
        List<Set<Id<Node>>> sccs = new ArrayList<>();

        // Each node not yet reached starts a new search, so nodes unreachable from earlier starts
        // are still covered.
        for (Id<Node> node : relevantNodes) {
            if (!state.visited.contains(node)) {
                tarjanDFS(node, adjacency, state, sccs);
            }
        }

        Set<Id<Node>> largestSCC = Collections.emptySet();
        // Starting below zero ensures the first component is taken. With a strict comparison, of
        // several equally large components the first found wins, and that order follows the
        // HashSet iteration of relevantNodes.
        int maxSize = -1;
        for (Set<Id<Node>> scc : sccs) {
            if (scc.size() > maxSize) {
                maxSize = scc.size();
                largestSCC = scc;
            }
        }
        return largestSCC;
    }

    /**
     * Shared state for all searches of one mode. ids holds each node's discovery index, low the
     * smallest index reachable while still on the stack, and onStack mirrors stack for quick
     * membership checks.
     */
    private static class TarjanState {
        int index = 0;
        Stack<Id<Node>> stack = new Stack<>();
        Map<Id<Node>, Integer> ids = new HashMap<>();
        Map<Id<Node>, Integer> low = new HashMap<>();
        Set<Id<Node>> onStack = new HashSet<>();
        Set<Id<Node>> visited = new HashSet<>();
    }
    
    /**
     * Iterative Tarjan: workStack of frames replaces recursion, so search depth is not limited by
     * the thread's call stack. Example for A→B, B→A starting at A: A gets 0, B gets 1; B sees A on
     * the stack and low[B] becomes 0; B finishes and passes 0 to A; B is not a root (1≠0); A
     * finishes with id 0 equal to low 0 and pops B and A as one component.
     */
    private static void tarjanDFS(Id<Node> startNode, Map<Id<Node>, List<Id<Node>>> adjacency, TarjanState state, List<Set<Id<Node>>> sccs) {
        Stack<DFSFrame> workStack = new Stack<>();
        workStack.push(new DFSFrame(startNode, adjacency));
        initializeNode(startNode, state);

        while (!workStack.isEmpty()) {
            DFSFrame frame = workStack.peek();

            // Each loop step handles only one outgoing edge of the top frame, then re-reads the
            // top, imitating a recursive call.
            if (frame.childrenIterator.hasNext()) {
                Id<Node> child = frame.childrenIterator.next();
                if (!state.visited.contains(child)) {
                    workStack.push(new DFSFrame(child, adjacency));
                    initializeNode(child, state);
                } else if (state.onStack.contains(child)) {
                    // An edge to a node still on the stack lies within the current component, so
                    // that node's discovery index can lower this node's low value.
                    state.low.put(frame.node, Math.min(state.low.get(frame.node), state.ids.get(child)));
                }
            } else {
                workStack.pop();
                if (!workStack.isEmpty()) {
                    DFSFrame parent = workStack.peek();
                    // When a node is finished, its low value passes to the node that reached it,
                    // as the return from a recursive call would.
                    state.low.put(parent.node, Math.min(state.low.get(parent.node), state.low.get(frame.node)));
                }

                // A node whose low equals its own index is the root of a component; everything
                // above it on the stack, down to it, forms that component.
                if (state.ids.get(frame.node).equals(state.low.get(frame.node))) {
                    Set<Id<Node>> scc = new HashSet<>();
                    Id<Node> node;
                    do {
                        node = state.stack.pop();
                        state.onStack.remove(node);
                        scc.add(node);
                    } while (!node.equals(frame.node));
                    sccs.add(scc);
                }
            }
        }
    }
    
    /**
     * Marks a node discovered and gives it the next index as both id and initial low value; this
     * must happen before any of its edges are followed.
     */
    private static void initializeNode(Id<Node> at, TarjanState state) {
        state.stack.push(at);
        state.onStack.add(at);
        state.visited.add(at);
        state.ids.put(at, state.index);
        state.low.put(at, state.index);
        state.index++;
    }

    /**
     * Keeps one node's own iterator, so the search resumes at the next unvisited edge after
     * returning from a child. A node with no outgoing mode edge gets an empty iterator and
     * finishes at once.
     */
    private static class DFSFrame {
        final Id<Node> node;
        final Iterator<Id<Node>> childrenIterator;

        DFSFrame(Id<Node> node, Map<Id<Node>, List<Id<Node>>> adjacency) {
            this.node = node;
            List<Id<Node>> children = adjacency.get(node);
            this.childrenIterator = (children != null) ? children.iterator() : Collections.emptyIterator();
        }
    }

    private static int removeLinksWithoutModes(Network network) {
        // Ids are collected first and removed afterwards, so the link map is not changed while it
        // is being streamed.
        List<Id<Link>> linkIdsToRemove = network.getLinks().values().stream()
                .filter(l -> l.getAllowedModes().isEmpty())
                .map(Link::getId)
                .collect(Collectors.toList());
        for (Id<Link> linkId : linkIdsToRemove) {
            network.removeLink(linkId);
        }
        return linkIdsToRemove.size();
    }

    private static int removeNodesWithoutLinks(Network network) {
        // A node counts as used if any remaining link starts or ends at it, regardless of the
        // link's modes.
        Set<Id<Node>> activeNodes = new HashSet<>();
        for (Link link : network.getLinks().values()) {
            activeNodes.add(link.getFromNode().getId());
            activeNodes.add(link.getToNode().getId());
        }
        List<Id<Node>> nodeIdsToRemove = network.getNodes().keySet().stream()
                .filter(nodeId -> !activeNodes.contains(nodeId))
                .collect(Collectors.toList());
        for (Id<Node> nodeId : nodeIdsToRemove) {
            network.removeNode(nodeId);
        }
        return nodeIdsToRemove.size();
    }

    private static void removeInvalidTurnRestrictions(Network network) {
        for (Link currentLink : network.getLinks().values()) {
            TurnRestrictionsRegistry restrictions = getTurnRestrictionsRegistry(currentLink);
            if (restrictions == null) {
                continue;
            }

            // An empty registry is detached at once so links do not keep empty restriction
            // attributes.
            if (restrictions.hasNoRestrictions()) {
                removeTurnRestrictions(currentLink);
                continue;
            }
            
            // The mode keys are copied because clearing and re-registering below may change the
            // registry's map while this loop runs.
            Set<String> modes = new HashSet<>(restrictions.getReadonlyMap().keySet());
            for (String mode : modes) {
                Set<List<Id<Link>>> originalSequences = restrictions.getRestrictionsForMode(mode);
                if (originalSequences.isEmpty()) {
                    continue;
                }
                
                List<List<Id<Link>>> validSequences = new ArrayList<>();
                for (List<Id<Link>> sequence : originalSequences) {
                    if (isSequenceValid(currentLink, sequence, network)) {
                        validSequences.add(sequence);
                    }
                }

                // The mode is rebuilt only if at least one sequence failed; otherwise the registry
                // is left as it was.
                if (validSequences.size() < originalSequences.size()) {
                    restrictions.clearRestrictions(mode); // Clear old ones
                    for (List<Id<Link>> validSequence : validSequences) { // Add only the valid ones
                        restrictions.registerRestriction(mode, validSequence);
                    }
                }
            }

            // After modification, if the registry is now empty, remove the attribute
            if (restrictions.hasNoRestrictions()) {
                removeTurnRestrictions(currentLink);
            }
        }
    }

    /**
     * A sequence is valid only if each link exists and starts at the node where the previous one
     * ended, beginning at the start link's to node. Example: start link ends at N2; [L2, L3]
     * passes if L2 leaves N2 and L3 leaves L2's to node. An empty sequence is invalid.
     */
    private static boolean isSequenceValid(Link startLink, List<Id<Link>> sequence, Network network) {
        if (sequence.isEmpty()) {
            return false;
        }

        Node previousNode = startLink.getToNode();
        for (Id<Link> nextLinkId : sequence) {
            Link nextLink = network.getLinks().get(nextLinkId);

            if (nextLink == null) {
                return false; // Check #1: Link does not exist in the network.
            }

            if (!nextLink.getFromNode().getId().equals(previousNode.getId())) {
                return false; // Check #2: Link is not a valid next step in the sequence.
            }

            previousNode = nextLink.getToNode();
        }
        
        return true; // Sequence is topologically valid.
    }


    /**
     * Counts from one cleanNetwork call: links that lost at least one mode, links deleted for
     * having no modes left, and nodes deleted for having no links left.
     */
    public static class CleaningStats {
        public final int linksModified;
        public final int linksRemoved;
        public final int nodesRemoved;

        public CleaningStats(int linksModified, int linksRemoved, int nodesRemoved) {
            this.linksModified = linksModified;
            this.linksRemoved = linksRemoved;
            this.nodesRemoved = nodesRemoved;
        }

        @Override
        public String toString() {
            return String.format("Cleaning Stats: %d links modified, %d links removed, %d nodes removed.",
                    linksModified, linksRemoved, nodesRemoved);
        }
    }
}
