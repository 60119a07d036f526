package de.quavario.studio.isochrone;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.io.PtScheduleReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.index.quadtree.Quadtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Isochrones as the isochrone tool computes them: on the network from a node, and on the schedule. */
class IsochroneCalculationTest {

    /** A chain a - b - c of 1000 m links at 10 m/s, and a walk-only link c - d. */
    @Test
    void networkIsochroneFromANodeFollowsLinkDirectionModeAndBudget() {
        Network net = new Network();
        Quadtree index = new Quadtree();
        Node a = node(net, index, "a", 0), b = node(net, index, "b", 1000), c = node(net, index, "c", 2000),
                d = node(net, index, "d", 3000);
        link(net, "ab", a, b, "car");
        link(net, "bc", b, c, "car");
        link(net, "cd", c, d, "walk");

        // 150 s from a: the walk to a is 0 s, ab takes 100 s, bc is entered at 100 s and half done.
        NetworkIsochroneCalculator.Result from = NetworkIsochroneCalculator.calculate(net, index, a.getCoord(),
                "car", 150, 1.0, 50.0, l -> 10.0, NetworkIsochroneCalculator.Direction.FROM_ORIGIN);
        assertEquals(100.0, from.nodeTimes().get(b.getId()), 1e-9);
        assertFalse(from.nodeTimes().containsKey(c.getId()));
        assertEquals(0.5, from.linkFractions().get(Id.createIdForLink("bc")), 1e-9);
        assertFalse(from.linkTimes().containsKey(Id.createIdForLink("cd")));

        // The mode cap slows every link: at most 5 m/s, ab takes 200 s and bc is not entered.
        NetworkIsochroneCalculator.Result capped = NetworkIsochroneCalculator.calculate(net, index, a.getCoord(),
                "car", 150, 1.0, 5.0, l -> 10.0, NetworkIsochroneCalculator.Direction.FROM_ORIGIN);
        assertEquals(0.75, capped.linkFractions().get(Id.createIdForLink("ab")), 1e-9);
        assertFalse(capped.linkTimes().containsKey(Id.createIdForLink("bc")));

        // Towards a node, only links leading into it count: from a nothing leads in.
        NetworkIsochroneCalculator.Result to = NetworkIsochroneCalculator.calculate(net, index, a.getCoord(),
                "car", 150, 1.0, 50.0, l -> 10.0, NetworkIsochroneCalculator.Direction.TO_ORIGIN);
        assertTrue(to.linkTimes().isEmpty());

        // The area is the walk circle joined with the buffered reached stretches (1000 m + 500 m).
        Geometry area = IsochronePolygons.networkArea(a.getCoord(), from, net, 150, 1.0, 20.0);
        assertNotNull(area);
        assertEquals(1520.0, area.getEnvelopeInternal().getMaxX(), 1.0);
    }

    /** Demo schedule: line A leaves "A n1_1" eastwards every 15 minutes from 07:00. */
    @Test
    void transitIsochroneReachesDownstreamStopsOfTheNextDeparture(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("schedule.xml.gz");
        try (InputStream in = getClass().getResourceAsStream("/demo/schedule.xml.gz")) {
            Files.copy(in, file);
        }
        MStudioScenarioContainer scenario = new MStudioScenarioContainer();
        new PtScheduleReader(scenario).readFile(file.toString());
        PtSchedule schedule = scenario.getPtSchedule();
        PtStopFacility start = schedule.getFacilities().get(Id.createId("stop_n1_0-n1_1", PtStopFacility.class));

        // From 06:58 with a 5 minute window and 10 minutes of budget: the departure is shifted
        // within the window to catch the 07:00 bus, which reaches the last stop 3:45 later.
        PtIsochroneCalculator.PtIsoResult result = PtIsochroneCalculator.calculate(start.getCoord(),
                7 * 3600 - 120, 300, 600, 1.2, 0, 0, 60, schedule);
        Double last = result.reachedStopsRelativeTime.get(Id.createId("stop_n1_3-n1_4", PtStopFacility.class));
        assertNotNull(last);
        assertEquals(225.0, last, 1.0);

        // A one minute window does not stretch to the 07:00 bus: the last stop, 1200 m away, is
        // out of walking reach and not reached.
        PtIsochroneCalculator.PtIsoResult shortWindow = PtIsochroneCalculator.calculate(start.getCoord(),
                7 * 3600 - 120, 60, 600, 1.2, 0, 0, 60, schedule);
        assertFalse(shortWindow.reachedStopsRelativeTime.containsKey(Id.createId("stop_n1_3-n1_4", PtStopFacility.class)));

        // With one minute of budget only what is in walking reach counts.
        PtIsochroneCalculator.PtIsoResult shortBudget = PtIsochroneCalculator.calculate(start.getCoord(),
                7 * 3600 - 120, 300, 60, 1.2, 0, 0, 60, schedule);
        assertFalse(shortBudget.reachedStopsRelativeTime.containsKey(Id.createId("stop_n1_3-n1_4", PtStopFacility.class)));

        // With 20 minutes of budget the last stop is in walking reach too (1200 m, 1000 s); the
        // faster time by the 07:00 bus is kept.
        PtIsochroneCalculator.PtIsoResult longBudget = PtIsochroneCalculator.calculate(start.getCoord(),
                7 * 3600 - 120, 300, 1200, 1.2, 0, 0, 60, schedule);
        assertEquals(225.0, longBudget.reachedStopsRelativeTime.get(Id.createId("stop_n1_3-n1_4", PtStopFacility.class)), 1.0);
    }

    private static Node node(Network net, Quadtree index, String id, double x) {
        Node n = new Node(Id.createIdForNode(id), new MStudioCoord(x, 0));
        net.addNode(n);
        index.insert(new Envelope(x, x, 0, 0), n.getId());
        return n;
    }

    private static void link(Network net, String id, Node from, Node to, String mode) {
        Link l = new Link(Id.createIdForLink(id), from, to);
        l.setLengthMeters(1000);
        l.setFreespeed(10);
        l.setAllowedModes(Set.of(mode));
        net.addLink(l);
    }
}
