/*
 * Runs the static helpers of TransitRouteRepair on NetworkRoutes built from string ids.
 * getFullLinkSequence lists a route's links in order, and replaceLinks rewrites a route from a map
 * of dropped link ids, each to a replacement or to null. usesAnyLink detects given ids, and
 * isContiguous checks a route against real links in a network. Only the contiguity tests add nodes
 * and links; the other tests work on ids alone and compare routes as lists of strings.
 */
package de.quavario.studio.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.network.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests for the repair of {@link NetworkRoute}s after their links were replaced.
 */
class TransitRouteRepairTest {

    /**
     * Only the isContiguous tests put nodes and links into this network.
     */
    private Network network;

    @BeforeEach
    void setUp() {
        network = new Network();
    }

    /**
     * All nodes lie on the x axis, with y fixed at 0.
     */
    private Node addNode(String id, double x) {
        Node node = new Node(Id.createIdForNode(id), new MStudioCoord(x, 0.0));
        network.addNode(node);
        return node;
    }

    /**
     * Only the endpoints are set; no other attribute is given to these links.
     */
    private Link addLink(String id, Node from, Node to) {
        Link link = new Link(Id.createIdForLink(id), from, to);
        network.addLink(link);
        return link;
    }

    /**
     * The middle ids go into a new ArrayList, so the route gets a mutable list that replaceLinks
     * can edit.
     */
    private NetworkRoute route(String startLink, List<String> middleLinks, String endLink) {
        NetworkRoute route = new NetworkRoute(Id.createIdForLink(startLink), Id.createIdForLink(endLink));
        List<Id<Link>> middle = new ArrayList<>();
        for (String linkId : middleLinks) {
            middle.add(Id.createIdForLink(linkId));
        }
        route.setMiddleLinkIds(middle);
        return route;
    }

    /**
     * A HashMap is used because it accepts null values, unlike Map.of; a null replacement means
     * the dropped link has no successor and is removed.
     */
    private Map<Id<Link>, Id<Link>> replacements(String dropped, String replacement) {
        Map<Id<Link>, Id<Link>> replacements = new HashMap<>();
        replacements.put(Id.createIdForLink(dropped),
                replacement == null ? null : Id.createIdForLink(replacement));
        return replacements;
    }

    /**
     * The ids are turned into strings so that expected sequences can be written as plain string
     * lists.
     */
    private List<String> sequenceOf(NetworkRoute route) {
        return TransitRouteRepair.getFullLinkSequence(route).stream().map(Id::toString).toList();
    }

    @Test
    void fullSequenceListsSingleLinkRouteOnce() {
        // A route whose start and end are both "A" lists that link once, not twice.
        assertEquals(List.of("A"), sequenceOf(route("A", List.of(), "A")));
        assertEquals(List.of("A", "B", "C"), sequenceOf(route("A", List.of("B"), "C")));
    }

    @Test
    void replacesDroppedLinkByTheSurvivingOne() {
        NetworkRoute route = route("A", List.of("B", "C"), "D");

        // replaceLinks returns true when the route was changed, and start and end stay as they
        // were because only a middle link was replaced.
        assertTrue(TransitRouteRepair.replaceLinks(route, replacements("C", "C_kept")));

        assertEquals(List.of("A", "B", "C_kept", "D"), sequenceOf(route));
        assertEquals("A", route.getStartLinkId().toString());
        assertEquals("D", route.getEndLinkId().toString());
    }

    @Test
    void dropsLinkThatHasNoSuccessor() {
        NetworkRoute route = route("A", List.of("B", "C"), "D");

        // B has no successor, so it is removed and the remaining order A, C, D is kept.
        assertTrue(TransitRouteRepair.replaceLinks(route, replacements("B", null)));

        assertEquals(List.of("A", "C", "D"), sequenceOf(route));
    }

    @Test
    void replacesLinkAtRouteStartAndEnd() {
        NetworkRoute route = route("A", List.of("B"), "C");
        Map<Id<Link>, Id<Link>> replacements = replacements("A", "A_kept");
        replacements.putAll(replacements("C", null));

        // A becomes A_kept at the start; C is dropped as the end, so the last remaining link B
        // becomes the end.
        assertTrue(TransitRouteRepair.replaceLinks(route, replacements));

        assertEquals("A_kept", route.getStartLinkId().toString());
        assertEquals("B", route.getEndLinkId().toString());
        assertEquals(List.of("A_kept", "B"), sequenceOf(route));
    }

    @Test
    void keepsReplacementOnlyOnceWhenItIsAlreadyThePreviousLink() {
        // C is replaced by B, which directly precedes it, so B must appear only once.
        NetworkRoute route = route("A", List.of("B", "C"), "D");

        // A plain substitution would give A, B, B, D; the repeated B is expected to be collapsed
        // into one.
        assertTrue(TransitRouteRepair.replaceLinks(route, replacements("C", "B")));

        assertEquals(List.of("A", "B", "D"), sequenceOf(route));
    }

    @Test
    void keepsReplacementOnlyOnceWhenItIsTheFollowingLink() {
        // B is merged into C, which directly follows it, so C must appear only once.
        NetworkRoute route = route("A", List.of("B", "C"), "D");

        // A plain substitution would give A, C, C, D; the repeated C is expected to be collapsed
        // into one.
        assertTrue(TransitRouteRepair.replaceLinks(route, replacements("B", "C")));

        assertEquals(List.of("A", "C", "D"), sequenceOf(route));
    }

    @Test
    void leavesRouteUntouchedWhenItDoesNotUseAnyReplacedLink() {
        NetworkRoute route = route("A", List.of("B"), "C");

        // No key of the map occurs in the route, so it returns false and the sequence stays the
        // same.
        assertFalse(TransitRouteRepair.replaceLinks(route, replacements("X", "Y")));

        assertEquals(List.of("A", "B", "C"), sequenceOf(route));
    }

    @Test
    void leavesRouteUntouchedWhenAllLinksWouldBeDropped() {
        NetworkRoute route = route("A", List.of(), "A");

        // Dropping the only link would leave an empty route, so nothing is changed and false is
        // returned.
        assertFalse(TransitRouteRepair.replaceLinks(route, replacements("A", null)));
        assertEquals(List.of("A"), sequenceOf(route));
    }

    @Test
    void detectsWhetherARouteUsesGivenLinks() {
        NetworkRoute route = route("A", List.of("B"), "C");

        // Both a middle link and the end link count as used.
        assertTrue(TransitRouteRepair.usesAnyLink(route, Set.of(Id.createIdForLink("B"))));
        assertTrue(TransitRouteRepair.usesAnyLink(route, Set.of(Id.createIdForLink("C"))));
        assertFalse(TransitRouteRepair.usesAnyLink(route, Set.of(Id.createIdForLink("X"))));
    }

    @Test
    void acceptsRouteWhoseLinksFormAChain() {
        Node n1 = addNode("1", 0.0);
        Node n2 = addNode("2", 100.0);
        Node n3 = addNode("3", 200.0);
        addLink("A", n1, n2);
        addLink("B", n2, n3);

        // A ends at n2, where B starts, so the links join.
        assertTrue(TransitRouteRepair.isContiguous(network, route("A", List.of(), "B")));
    }

    @Test
    void rejectsRouteWithAGapBetweenTwoLinks() {
        Node n1 = addNode("1", 0.0);
        Node n2 = addNode("2", 100.0);
        Node n3 = addNode("3", 200.0);
        Node n4 = addNode("4", 300.0);

        addLink("A", n1, n2);
        // A ends at n2 but B starts at n3, leaving a gap between them.
        addLink("B", n3, n4);

        assertFalse(TransitRouteRepair.isContiguous(network, route("A", List.of(), "B")));
    }

    @Test
    void rejectsRouteReferencingAnUnknownLink() {
        Node n1 = addNode("1", 0.0);
        Node n2 = addNode("2", 100.0);
        addLink("A", n1, n2);

        // "gone" is not in the network, so the route is expected to be rejected rather than cause
        // an exception.
        assertFalse(TransitRouteRepair.isContiguous(network, route("A", List.of(), "gone")));
    }

}
