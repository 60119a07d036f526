package de.quavario.simInfra.routing;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Least-cost paths of {@link DijkstraPathCalculator} on a small one-way network:
 * a-b direct (1000 m at 10 m/s = 100 s) or over c (2 x 300 m at 10 m/s = 60 s).
 */
class DijkstraPathCalculatorTest {

    private final Network network = new Network();
    private final Node a = node("a"), b = node("b"), c = node("c");
    private final Link ab = link("ab", a, b, 1000), ac = link("ac", a, c, 300), cb = link("cb", c, b, 300);

    @Test
    void cheapestPathIsTakenAndTimedByTheLinkTime() {
        RoutePath path = new DijkstraPathCalculator(new LinkDisutility(), new LinkTime())
                .calcLeastCostPath(a, b, 0.0, null, null);
        assertEquals(List.of(ac, cb), path.links());
        assertEquals(List.of(a, c, b), path.nodes());
        assertEquals(60.0, path.travelCost(), 1e-9);
        assertEquals(60.0, path.travelTime(), 1e-9);

        // A disutility that makes the detour dear sends the path over the direct link; the time is
        // still the link time, not the cost.
        LinkDisutility avoidC = new LinkDisutility() {
            @Override
            public double getLinkDisutility(Link link) {
                return link == ac ? 1000.0 : super.getLinkDisutility(link);
            }
        };
        path = new DijkstraPathCalculator(avoidC, new LinkTime()).calcLeastCostPath(a, b, 0.0, null, null);
        assertEquals(List.of(ab), path.links());
        assertEquals(100.0, path.travelCost(), 1e-9);
        assertEquals(100.0, path.travelTime(), 1e-9);
    }

    @Test
    void noPathAgainstTheOneWayLinksAndAnEmptyPathToItself() {
        DijkstraPathCalculator router = new DijkstraPathCalculator(new LinkDisutility(), new LinkTime());
        assertNull(router.calcLeastCostPath(b, a, 0.0, null, null));

        RoutePath self = router.calcLeastCostPath(a, a, 0.0, null, null);
        assertEquals(List.of(a), self.nodes());
        assertEquals(List.of(), self.links());
        assertEquals(0.0, self.travelCost());

        // A link that cannot be driven (no free speed) is never used.
        ac.setFreespeed(0.0);
        assertEquals(List.of(ab), router.calcLeastCostPath(a, b, 0.0, null, null).links());
    }

    private Node node(String id) {
        Node n = new Node(Id.createIdForNode(id), new MStudioCoord(0, 0));
        network.addNode(n);
        return n;
    }

    private Link link(String id, Node from, Node to, double length) {
        Link l = new Link(Id.createIdForLink(id), from, to);
        l.setLengthMeters(length);
        l.setFreespeed(10.0);
        network.addLink(l);
        return l;
    }
}
