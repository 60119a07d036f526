/*
 * Checks that LinkSplitter.applySplit replaces one link by two parts that meet at a new node
 * placed on the link near a given coordinate. The parts must keep the source's attributes, and the
 * opposite-direction link must be split too when the flag asks for it. New ids must avoid existing
 * ones. The file also checks how replaceLinkInRoute rewrites a route's start, middle and
 * single-link cases, and when findOppositeLink finds the reverse link. Each test starts from the
 * fresh two-node network that setUp builds.
 */
package de.quavario.studio.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.network.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests for the splitting of a selected {@link Link} into two links that meet at a newly created
 * node.
 */
class LinkSplitterTest {

    /**
     * Reassigned before every test by setUp, so no test sees links or nodes added by another.
     */
    private Network network;
    private Node nodeA;
    private Node nodeB;

    @BeforeEach
    void setUp() {
        // The nodes sit at (0,0) and (100,0), so a link between them lies on the x axis and a
        // position along it equals its x value.
        network = new Network();
        nodeA = new Node(Id.createIdForNode("1"), new MStudioCoord(0.0, 0.0));
        nodeB = new Node(Id.createIdForNode("2"), new MStudioCoord(100.0, 0.0));
        network.addNode(nodeA);
        network.addNode(nodeB);
    }

    /**
     * Every attribute gets a non-default value, so a split can be checked for carrying each one
     * over to both parts; the length of 100 matches the distance between the two nodes.
     */
    private Link addLink(String id, Node from, Node to) {
        Link link = new Link(Id.createIdForLink(id), from, to);
        link.setLengthMeters(100.0);
        link.setFreespeed(13.89);
        link.setFlowCapacity(1200.0);
        link.setNumberOfLanes(2.0);
        link.setAllowedModes(Set.of("car"));
        link.setType("motorway");
        network.addLink(link);
        return link;
    }

    @Test
    void splitsSingleLinkIntoTwoNamedParts() {
        Link source = addLink("A", nodeA, nodeB);

        // The point (25, 5) lies 5 off the link; the assertions below expect the new node on the
        // link at (25, 0).
        LinkSplitter.SplitResult result = LinkSplitter.applySplit(network, source,
                new MStudioCoord(25.0, 5.0), true);

        assertNotNull(result);
        // The source link must be gone from the network's link map, not just detached from its
        // nodes.
        assertNull(network.getLinks().get(Id.createIdForLink("A")));

        // The parts take the source id with "_split1" and "_split2" appended, the first part
        // starting at the source's from-node.
        Link first = network.getLinks().get(Id.createIdForLink("A_split1"));
        Link second = network.getLinks().get(Id.createIdForLink("A_split2"));
        assertNotNull(first);
        assertNotNull(second);

        assertEquals(nodeA.getId(), first.getFromNode().getId());
        assertEquals(result.newNode.getId(), first.getToNode().getId());
        assertEquals(result.newNode.getId(), second.getFromNode().getId());
        assertEquals(nodeB.getId(), second.getToNode().getId());

        assertEquals(25.0, result.newNode.getCoord().getX(), 1.0E-9);
        assertEquals(0.0, result.newNode.getCoord().getY(), 1.0E-9);

        // Part lengths follow the new node's position: 25 from nodeA to the new node and 100 - 25
        // = 75 from the new node to nodeB.
        assertEquals(25.0, first.getLengthMeters(), 1.0E-9);
        assertEquals(75.0, second.getLengthMeters(), 1.0E-9);

        for (Link part : List.of(first, second)) {
            assertEquals(13.89, part.getFreespeed(), 1.0E-9);
            assertEquals(1200.0, part.getFlowCapacity(), 1.0E-9);
            assertEquals(2.0, part.getNumberOfLanes(), 1.0E-9);
            assertEquals("motorway", part.getType());
            assertEquals(Set.of("car"), part.getAllowedModes());
        }
    }

    @Test
    void splitsOppositeDirectionAtTheSamePosition() {
        Link forward = addLink("A", nodeA, nodeB);
        addLink("B", nodeB, nodeA);

        // Passing true asks for the reverse link B to be split at the same new node.
        LinkSplitter.SplitResult result = LinkSplitter.applySplit(network, forward,
                new MStudioCoord(25.0, 0.0), true);

        // Both A and B are removed, and each is replaced by two parts, giving four created links.
        assertEquals(2, result.removedLinks.size());
        assertEquals(4, result.createdLinks.size());

        assertFalse(network.getLinks().containsKey(Id.createIdForLink("B")));

        Link backFirst = network.getLinks().get(Id.createIdForLink("B_split1"));
        Link backSecond = network.getLinks().get(Id.createIdForLink("B_split2"));
        assertNotNull(backFirst);
        assertNotNull(backSecond);

        // B runs from nodeB to nodeA, so its first part goes from nodeB to the new node and is the
        // longer one: 75 against 25.
        assertEquals(nodeB.getId(), backFirst.getFromNode().getId());
        assertEquals(result.newNode.getId(), backFirst.getToNode().getId());
        assertEquals(nodeA.getId(), backSecond.getToNode().getId());

        assertEquals(75.0, backFirst.getLengthMeters(), 1.0E-9);
        assertEquals(25.0, backSecond.getLengthMeters(), 1.0E-9);
    }

    @Test
    void leavesOppositeDirectionUntouchedWhenOnlyOneDirectionIsSplit() {
        Link forward = addLink("A", nodeA, nodeB);
        Link backward = addLink("B", nodeB, nodeA);

        // Passing false splits only the given link, even though a reverse link exists.
        LinkSplitter.SplitResult result = LinkSplitter.applySplit(network, forward,
                new MStudioCoord(25.0, 0.0), false);

        assertEquals(1, result.removedLinks.size());
        assertEquals(2, result.createdLinks.size());

        assertFalse(network.getLinks().containsKey(Id.createIdForLink("A")));
        // The very same Link instance must remain under its id, with its endpoints unchanged.
        assertEquals(backward, network.getLinks().get(Id.createIdForLink("B")));
        assertEquals(nodeB.getId(), backward.getFromNode().getId());
        assertEquals(nodeA.getId(), backward.getToNode().getId());

        assertNull(network.getLinks().get(Id.createIdForLink("B_split1")));
    }

    @Test
    void keepsMinimumDistanceToBothNodes() {
        Link source = addLink("A", nodeA, nodeB);

        // x = -500 lies beyond nodeA; the new node is expected to stay strictly inside the link,
        // so neither part collapses to zero length.
        LinkSplitter.SplitResult result = LinkSplitter.applySplit(network, source,
                new MStudioCoord(-500.0, 0.0), true);

        Link first = network.getLinks().get(Id.createIdForLink("A_split1"));
        assertTrue(first.getLengthMeters() > 0.0);
        assertTrue(result.newNode.getCoord().getX() > 0.0);
    }

    @Test
    void avoidsIdCollisionsWithExistingLinks() {
        Link source = addLink("A", nodeA, nodeB);
        Node nodeC = new Node(Id.createIdForNode("3"), new MStudioCoord(0.0, 100.0));
        network.addNode(nodeC);
        // occupy the preferred first piece id with an unrelated link
        addLink("A_split1", nodeA, nodeC);

        // The second part's plain id is still free and is used as is, while the taken first id
        // gets "_2" appended.
        LinkSplitter.applySplit(network, source, new MStudioCoord(50.0, 0.0), true);

        assertNotNull(network.getLinks().get(Id.createIdForLink("A_split1_2")));
        assertNotNull(network.getLinks().get(Id.createIdForLink("A_split2")));
        // the pre-existing link must stay untouched
        assertEquals(nodeC.getId(),
                network.getLinks().get(Id.createIdForLink("A_split1")).getToNode().getId());
    }

    @Test
    void replacesSplitLinkInTransitRoute() {
        // The route has start "start", middle links A then C, and end "end"; only A is to be
        // replaced.
        NetworkRoute route = new NetworkRoute(Id.createIdForLink("start"), Id.createIdForLink("end"));
        route.setMiddleLinkIds(new ArrayList<>(List.of(Id.createIdForLink("A"), Id.createIdForLink("C"))));

        // A is replaced in place by its two parts in travel order, and the start and end links
        // stay as they were.
        LinkSplitter.replaceLinkInRoute(route, Id.createIdForLink("A"),
                Id.createIdForLink("A_split1"), Id.createIdForLink("A_split2"));

        assertEquals("start", route.getStartLinkId().toString());
        assertEquals("end", route.getEndLinkId().toString());
        assertEquals(List.of("A_split1", "A_split2", "C"),
                route.getLinkIds().stream().map(Id::toString).toList());
    }

    @Test
    void replacesSplitLinkAtRouteStart() {
        // A is the start link and there are no middle links.
        NetworkRoute route = new NetworkRoute(Id.createIdForLink("A"), Id.createIdForLink("end"));

        LinkSplitter.replaceLinkInRoute(route, Id.createIdForLink("A"),
                Id.createIdForLink("A_split1"), Id.createIdForLink("A_split2"));

        // The first part becomes the new start, and the second part moves to the head of the
        // middle list, before the unchanged end.
        assertEquals("A_split1", route.getStartLinkId().toString());
        assertEquals("end", route.getEndLinkId().toString());
        assertEquals(List.of("A_split2"), route.getLinkIds().stream().map(Id::toString).toList());
    }

    @Test
    void replacesSplitLinkOnSingleLinkRoute() {
        // A is both the start and the end, so the route covers that single link.
        NetworkRoute route = new NetworkRoute(Id.createIdForLink("A"), Id.createIdForLink("A"));

        LinkSplitter.replaceLinkInRoute(route, Id.createIdForLink("A"),
                Id.createIdForLink("A_split1"), Id.createIdForLink("A_split2"));

        // The first part becomes the start and the second part the end, leaving the middle list
        // empty.
        assertEquals("A_split1", route.getStartLinkId().toString());
        assertEquals("A_split2", route.getEndLinkId().toString());
        assertTrue(route.getLinkIds().isEmpty());
    }

    @Test
    void findsOppositeLinkOnlyWhenItExists() {
        Link forward = addLink("A", nodeA, nodeB);
        // Before B exists nothing runs from nodeB back to nodeA, so the lookup yields null; after
        // B is added it is found.
        assertNull(LinkSplitter.findOppositeLink(forward));

        Link backward = addLink("B", nodeB, nodeA);
        assertEquals(backward.getId(), LinkSplitter.findOppositeLink(forward).getId());
    }
}
