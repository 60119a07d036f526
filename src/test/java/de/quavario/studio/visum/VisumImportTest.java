/*
 * Converts a small Visum .net export into a network and a transit schedule, then joins a Visum
 * .att attributes file onto the result. The tests check units, fallback values, skipped rows,
 * generated stop and gap links, and link ids. Each test writes its text to a temporary file and
 * passes it to VisumConverter.convertNetwork with a fresh TransitManager. Only then does it call
 * applyAttributes on the returned network.
 */
package de.quavario.studio.visum;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.studio.transit.TransitManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "Load Network/Schedule from Visum (.net)..." and "(.att)...": a tiny Visum export converted. */
class VisumImportTest {

    /**
     * Each table starts with a $NAME: header that lists its semicolon-separated columns, followed
     * by one row per record; an empty field leaves that value unset. Link 102 starts at node 9,
     * which no $NODE row defines, and journey 3 has no DEP.
     */
    private static final String NET = String.join("\n",
            "$VISION",
            "* three nodes, a link type, two links (one with its own speed), one bus line",
            "$LINKTYPE:NO;CAPPRT;V0PRT;NUMLANES",
            "10;1500;72;2",
            "$NODE:NO;XCOORD;YCOORD",
            "1;0;0",
            "2;300;400",
            "3;600;400",
            "$LINK:NO;FROMNODENO;TONODENO;TYPENO;LENGTH;V0PRT;TSYSSET",
            "100;1;2;10;0.55;;B,C",
            "101;2;1;10;;36;B,C",
            "102;9;1;10;;;",
            "$STOPPOINT:NO;NODENO;NAME",
            "7;1;Station",
            "8;3;Terminus",
            "$LINE:NAME;TSYSCODE",
            "L1;bus",
            "$LINEROUTE:LINENAME;NAME;DIRECTIONCODE",
            "L1;R;>",
            "$LINEROUTEITEM:LINENAME;LINEROUTENAME;DIRECTIONCODE;INDEX;NODENO;STOPPOINTNO",
            "L1;R;>;1;1;7",
            "L1;R;>;2;2;",
            "L1;R;>;3;3;8",
            "$TIMEPROFILE:LINENAME;LINEROUTENAME;DIRECTIONCODE;NAME",
            "L1;R;>;TP",
            "$TIMEPROFILEITEM:LINENAME;LINEROUTENAME;DIRECTIONCODE;TIMEPROFILENAME;LRITEMINDEX;ARR;DEP",
            "L1;R;>;TP;1;;00:00:00",
            "L1;R;>;TP;3;00:04:00;",
            "$VEHJOURNEY:NO;DEP;LINENAME;LINEROUTENAME;DIRECTIONCODE;TIMEPROFILENAME",
            "1;07:00:00;L1;R;>;TP",
            "2;07:30:00;L1;R;>;TP",
            "3;;L1;R;>;TP",
            "");

    @Test
    void netFileBecomesNetworkAndScheduleAndAttFileJoinsOntoIt(@TempDir Path dir) throws Exception {
        File net = dir.resolve("tiny.net").toFile();
        Files.writeString(net.toPath(), NET);
        TransitManager transit = new TransitManager(MStudioNetworkUtils.createNetwork());
        List<String> log = new ArrayList<>();
        // convertNetwork returns the road network and also fills the schedule of the
        // TransitManager passed in.
        Network network = VisumConverter.convertNetwork(net, new VisumConfig(), transit, log::add);

        assertEquals(3, network.getNodes().size());
        Link l100 = network.getLinks().get(Id.createIdForLink("100"));
        // LENGTH is in km; speed, capacity and lanes come from the link type (72 km/h).
        assertEquals(550.0, l100.getLengthMeters(), 1e-9);
        // 72 km/h divided by 3.6 gives 20 m/s.
        assertEquals(20.0, l100.getFreespeed(), 1e-9);
        assertEquals(1500.0, l100.getFlowCapacity(), 1e-9);
        assertEquals(2.0, l100.getNumberOfLanes(), 1e-9);
        assertEquals("B,C", l100.getAttributes().getAttribute("visum_modes"));
        // Without LENGTH the straight line counts; the link's own V0PRT wins over its type.
        Link l101 = network.getLinks().get(Id.createIdForLink("101"));
        // Node 2 at (300, 400) and node 1 at (0, 0) form a 3-4-5 triangle, so they are 500 m
        // apart.
        assertEquals(500.0, l101.getLengthMeters(), 1e-9);
        // The link's own 36 km/h is 10 m/s.
        assertEquals(10.0, l101.getFreespeed(), 1e-9);
        assertNull(network.getLinks().get(Id.createIdForLink("102")));
        // Node 9 does not exist, so link 102 is left out and named in the log instead of failing
        // the import.
        assertTrue(log.stream().anyMatch(s -> s.contains("Skipped link 102")));

        // Stops sit on loop links; the route runs loop, 100, a gap link 2-3, loop.
        PtStopFacility station = transit.getTransitSchedule().getFacilities()
                .get(Id.createId("visum_stop_7", PtStopFacility.class));
        assertEquals("Station", station.getPtStopName());
        // Stop point 7 at node 1 becomes facility visum_stop_7 on its own link, which allows only
        // pt.
        assertEquals(Set.of("pt"), network.getLinks().get(station.getLinkId()).getAllowedModes());
        PtLine line = transit.getTransitSchedule().getPtLines().get(Id.createId("L1", PtLine.class));
        PtRoute route = line.getRoutes().get(Id.createId("L1_R_>_TP", PtRoute.class));
        assertEquals("bus", route.getTransportMode());
        // Only route items 1 and 3 name a stop point, so item 2 at node 2 gives no route stop.
        assertEquals(2, route.getPtRouteStops().size());
        // Item 3 arrives at 00:04:00, four minutes after the 00:00:00 departure at item 1, which
        // gives 240 s.
        assertEquals(240.0, route.getPtRouteStops().get(1).getArrivalTimeOffset().inSeconds(), 1e-9);
        NetworkRoute path = route.getNetworkRoute();
        assertEquals("stop_loop_1", path.getStartLinkId().toString());
        assertEquals(List.of(Id.createIdForLink("100"), Id.createIdForLink("pt_gap_2_3")), path.getLinkIds());
        assertEquals("stop_loop_3", path.getEndLinkId().toString());
        // No $LINK row joins nodes 2 and 3, so the path is closed by a generated link open only to
        // the line's mode, bus.
        assertEquals(Set.of("bus"), network.getLinks().get(Id.createIdForLink("pt_gap_2_3")).getAllowedModes());
        // The journey without a departure time gives no departure.
        assertEquals(2, route.getPtDepartures().size());

        File att = dir.resolve("tiny.att").toFile();
        // Rows are matched by from and to node: 2;1 is link 101, while 3;1 matches no link. Node 2
        // gets a CONTROLTYPE.
        Files.writeString(att.toPath(), String.join("\n",
                "$VISION", "$LINK:FROMNODENO;TONODENO;VOLCAPRATIO;NAME", "2;1;0.75;Main St", "3;1;1;none",
                "$NODE:NO;XCOORD;CONTROLTYPE", "2;999;4", ""));
        VisumConverter.applyAttributes(network, att, log::add);
        // Attribute keys are the lower-cased column names, and numeric cells become numbers: 0.75
        // here and the integer 4 below.
        assertEquals(0.75, l101.getAttributes().getAttribute("volcapratio"));
        assertEquals("Main St", l101.getAttributes().getAttribute("name"));
        assertEquals(4, network.getNodes().get(Id.createIdForNode("2")).getAttributes().getAttribute("controltype"));
        // The summary counts the rows that matched: link 2;1 and node 2.
        assertTrue(log.get(log.size() - 1).contains("1 links and 1 nodes"));
    }

    @Test
    void bothDirectionsOfARoadSharingOneNumberAreKept(@TempDir Path dir) throws Exception {
        File net = dir.resolve("road.net").toFile();
        Files.writeString(net.toPath(), String.join("\n",
                "$NODE:NO;XCOORD;YCOORD", "1;0;0", "2;300;400",
                "$LINK:NO;FROMNODENO;TONODENO", "5;1;2", "5;2;1", ""));
        Network network = VisumConverter.convertNetwork(net, new VisumConfig(),
                new TransitManager(MStudioNetworkUtils.createNetwork()), s -> { });
        assertEquals(2, network.getLinks().size());
        // The first row keeps the plain id "5"; the second becomes "5_2_1", built from its number,
        // from node and to node.
        Link forward = network.getLinks().get(Id.createIdForLink("5"));
        assertEquals("1", forward.getFromNode().getId().toString());

        // An attributes file names both directions by the one number too.
        File att = dir.resolve("road.att").toFile();
        // NO together with FROMNODENO and TONODENO picks the direction each name belongs to.
        Files.writeString(att.toPath(), String.join("\n",
                "$LINK:NO;FROMNODENO;TONODENO;NAME", "5;1;2;North", "5;2;1;South", ""));
        VisumConverter.applyAttributes(network, att, s -> { });
        assertEquals("North", forward.getAttributes().getAttribute("name"));
        assertEquals("South", network.getLinks().get(Id.createIdForLink("5_2_1")).getAttributes().getAttribute("name"));
    }
}
