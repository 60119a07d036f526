package de.quavario.studio.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.network.TurnRestrictionsRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An in-memory clipboard for network geometry — nodes and the links that join them.
 *
 * <p>Self-contained, deep copies: it stores its own plain-data snapshot, so the original network can
 * be edited or even discarded afterwards. {@link #copy} captures the *whole* selection — the chosen
 * nodes plus the endpoints of any chosen links, with every selected link — so paste is never left
 * with dangling link endpoints. Pasting rebuilds Nodes/Links in a target {@link Network}, keeping the
 * original ids where they are free and adding a "_copy" suffix otherwise, carrying over coordinates,
 * types, modes and attributes, offset so the pasted block lands where the captured centre should go.
 * Turn restrictions travel with their links, remapped to the freshly-pasted link ids.
 */
public final class NetworkClipboard {

    /** Attribute blob carrying a link's turn-restriction registry (see {@link de.quavario.simInfra.network.TurnRestrictionsRegistry}). */
    static final String TURN_RESTRICTIONS_KEY = "disallowedNextLinks";

    /**
     * Snapshot of one node; attributes are stored as [key, value, className] triples, ready to be
     * handed back to putAttribute on paste.
     */
    private record CopiedNode(String id, double x, double y, double z, String type, String origId, List<Object[]> attributes) {}

    /**
     * from and to are positions in the clipboard's node list, not ids, so a link can be rewired to
     * whichever node its endpoint becomes on paste.
     */
    private record CopiedLink(String id, int from, int to, double length, double freespeed, double capacity, double lanes,
                              Set<String> modes, String type, String origId, boolean oneway, List<Object[]> attributes) {}

    private final List<CopiedNode> nodes = new ArrayList<>();
    private final List<CopiedLink> links = new ArrayList<>();
    /** Centre of the copied selection's node bounding box — the paste anchor. */
    private double centreX;
    private double centreY;

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    public int nodeCount() {
        return nodes.size();
    }

    public int linkCount() {
        return links.size();
    }

    /** The pasted nodes and links, as handed back to the caller. */
    public record Pasted(List<Node> nodes, List<Link> links) {}

    /**
     * Snapshots the selection into this clipboard, replacing its previous contents.
     * The node set is the selected nodes plus every endpoint of a selected link, and all selected
     * links are taken too — so the paste result is structurally complete and coherent.
     *
     * @return false (previous contents kept) when there is nothing to copy
     */
    public boolean copy(Collection<Node> selectedNodes, Collection<Link> selectedLinks) {
        // Deterministic, deduplicated node set: selected nodes first, then link endpoints.
        Map<Node, Integer> index = new IdentityHashMap<>();
        // Insertion order of the nodes; each node's position here is the index stored in the
        // links' from/to.
        List<Node> order = new ArrayList<>();
        for (Node n : selectedNodes) addNode(n, index, order);
        for (Link l : selectedLinks) {
            addNode(l.getFromNode(), index, order);
            addNode(l.getToNode(), index, order);
        }
        // Checked before clearing, so an empty selection leaves the previous clipboard contents
        // intact.
        if (order.isEmpty()) return false;

        nodes.clear();
        links.clear();

        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (Node n : order) {
            MStudioCoord c = n.getCoord();
            nodes.add(new CopiedNode(n.getId().toString(), c.getX(), c.getY(), c.getZ(),
                    n.getType(), n.getOrigId(), attributesOf(n.getAttributes(), false)));
            minX = Math.min(minX, c.getX());
            minY = Math.min(minY, c.getY());
            maxX = Math.max(maxX, c.getX());
            maxY = Math.max(maxY, c.getY());
        }
        // Midpoint of the bounding box, not the mean of the nodes: nodes at x = 0, 1 and 10 give
        // centreX = 5.
        centreX = (minX + maxX) / 2.0;
        centreY = (minY + maxY) / 2.0;

        // Every selected link between copied nodes — dedupe in case the caller passed one twice.
        Set<Link> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Link l : selectedLinks) {
            // Identity-based, so a link passed twice is copied once, while two distinct Link
            // objects that compare equal are both kept.
            if (!seen.add(l)) continue;
            links.add(new CopiedLink(l.getId().toString(),
                    index.get(l.getFromNode()), index.get(l.getToNode()),
                    l.getLengthMeters(), l.getFreespeed(), l.getFlowCapacity(), l.getNumberOfLanes(),
                    new HashSet<>(l.getAllowedModes()), l.getType(), l.getOrigId(), l.isOneway(),
                    attributesOf(l.getAttributes(), true)));
        }
        return true;
    }

    private static void addNode(Node n, Map<Node, Integer> index, List<Node> order) {
        // Null endpoints are skipped. Identity is used rather than equals, so each Node object
        // gets exactly one index.
        if (n == null || index.containsKey(n)) return;
        index.put(n, order.size());
        order.add(n);
    }

    /** Snapshots attribute entries. Null values are skipped; turn-restriction registries are copied out as plain maps. */
    private static List<Object[]> attributesOf(MStudioAttributes attributes, boolean isLink) {
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<String, MStudioAttributes.AttributeEntry> e : attributes.getEntries()) {
            Object value = e.getValue().getValue();
            if (value == null) continue;
            // The registry is flattened to a plain map so the snapshot no longer points at the
            // source link's live registry; paste rebuilds it with the new link ids.
            if (isLink && value instanceof TurnRestrictionsRegistry reg) {
                value = new LinkedHashMap<>(reg.getReadonlyMap());
            }
            out.add(new Object[] { e.getKey(), value, e.getValue().getClassName() });
        }
        return out;
    }

    /**
     * Pastes the clipboard into {@code target}, with the copied block re-centred on {@code at},
     * returning the newly created (already registered) nodes and links.
     */
    public Pasted paste(Network target, MStudioCoord at) {
        // Offset that moves the captured centre onto at. For example, a centre of (100, 50) pasted
        // at (130, 40) gives dx = 30 and dy = -10.
        double dx = at.getX() - centreX;
        double dy = at.getY() - centreY;

        List<Node> newNodes = new ArrayList<>();
        for (CopiedNode c : nodes) {
            Id<Node> id = freeNodeId(target, c.id());
            // An infinite z is treated as "no elevation", so the two-argument coordinate is used
            // instead of carrying the infinite value across.
            MStudioCoord coord = Double.isInfinite(c.z())
                    ? new MStudioCoord(c.x() + dx, c.y() + dy)
                    : new MStudioCoord(c.x() + dx, c.y() + dy, c.z());
            Node n = new Node(id, coord);
            if (c.type() != null) n.setType(c.type());
            if (c.origId() != null) n.setOrigId(c.origId());
            // Attributes are applied before addNode, so the node is already complete when it is
            // registered.
            for (Object[] a : c.attributes()) n.getAttributes().putAttribute((String) a[0], a[1], (String) a[2]);
            target.addNode(n);
            newNodes.add(n);
        }

        // Reserve every new link id up front so turn-restriction remapping sees them all.
        Map<String, Id<Link>> newLinkIds = new LinkedHashMap<>();
        // Ids handed out in this paste. Links are only added to target later, so without this set
        // two copied links could both pick the same "_copy" id.
        Set<Id<Link>> taken = new HashSet<>();
        for (CopiedLink c : links) {
            Id<Link> id = freeLinkId(target, c.id(), taken);
            taken.add(id);
            newLinkIds.put(c.id(), id);
        }

        List<Link> newLinks = new ArrayList<>();
        for (CopiedLink c : links) {
            // newNodes has the same order as nodes, so the stored from/to indices resolve to the
            // pasted endpoints.
            Link l = new Link(newLinkIds.get(c.id()), newNodes.get(c.from()), newNodes.get(c.to()));
            l.setLengthMeters(c.length());
            l.setFreespeed(c.freespeed());
            l.setFlowCapacity(c.capacity());
            l.setNumberOfLanes(c.lanes());
            l.setAllowedModes(new HashSet<>(c.modes()));
            if (c.type() != null) l.setType(c.type());
            if (c.origId() != null) l.setOrigId(c.origId());
            l.setOneway(c.oneway());
            for (Object[] a : c.attributes()) {
                // Turn restrictions are rewritten onto the new link ids. If nothing survives the
                // remapping, the attribute is left off entirely.
                if (TURN_RESTRICTIONS_KEY.equals(a[0]) && a[1] instanceof Map<?, ?> byMode) {
                    TurnRestrictionsRegistry reg = remap(byMode, newLinkIds);
                    if (reg != null) l.getAttributes().putAttribute((String) a[0], reg, (String) a[2]);
                } else {
                    l.getAttributes().putAttribute((String) a[0], a[1], (String) a[2]);
                }
            }
            target.addLink(l);
            newLinks.add(l);
        }
        return new Pasted(newNodes, newLinks);
    }

    /**
     * Rewrites a copied turn-restriction block onto the freshly-pasted link ids. Paths that use a
     * link outside the copy are dropped; null when nothing remains.
     */
    private static TurnRestrictionsRegistry remap(Map<?, ?> byMode, Map<String, Id<Link>> newLinkIds) {
        TurnRestrictionsRegistry reg = new TurnRestrictionsRegistry();
        boolean any = false;
        for (Map.Entry<?, ?> e : byMode.entrySet()) {
            // Entries map a mode key to a collection of link-id paths. Anything of another shape
            // is ignored.
            if (!(e.getValue() instanceof Collection<?> paths)) continue;
            for (Object p : paths) {
                if (!(p instanceof List<?> path)) continue;
                List<Id<Link>> mapped = new ArrayList<>();
                boolean complete = true;
                for (Object linkId : path) {
                    Id<Link> m = newLinkIds.get(String.valueOf(linkId));
                    // A path naming a link that was not copied is dropped as a whole rather than
                    // shortened.
                    if (m == null) { complete = false; break; }
                    mapped.add(m);
                }
                // any only turns true when registerRestriction accepts a path, so an all-rejected
                // block gives null.
                if (complete && reg.registerRestriction(String.valueOf(e.getKey()), mapped)) any = true;
            }
        }
        return any ? reg : null;
    }

    private static Id<Node> freeNodeId(Network network, String base) {
        Id<Node> id = Id.createIdForNode(base);
        if (!network.getNodes().containsKey(id)) return id;
        int i = 1;
        while (true) {
            // Candidates go base, base_copy, base_copy2, base_copy3 and so on. There is no
            // base_copy1.
            id = Id.createIdForNode(base + (i == 1 ? "_copy" : "_copy" + i));
            if (!network.getNodes().containsKey(id)) return id;
            i++;
        }
    }

    private static Id<Link> freeLinkId(Network network, String base, Set<Id<Link>> taken) {
        Id<Link> id = Id.createIdForLink(base);
        // A candidate must be free both in the network and among ids already reserved in this
        // paste.
        if (!network.getLinks().containsKey(id) && !taken.contains(id)) return id;
        int i = 1;
        while (true) {
            id = Id.createIdForLink(base + (i == 1 ? "_copy" : "_copy" + i));
            if (!network.getLinks().containsKey(id) && !taken.contains(id)) return id;
            i++;
        }
    }
}
