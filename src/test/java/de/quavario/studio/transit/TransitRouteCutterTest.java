/*
 * Tests TransitRouteCutter.removeStopsFromLine in three scenarios, each with its own
 * TransitManager, network and line, so no state is shared between tests. A hand-built triangle
 * route that passes stops twice must be skipped. A route read from a schedule file must be split
 * around a removed middle stop into "_partA" and "_partB" routes that keep their departures. A
 * route that holds none of the removed stops must stay the same object. The schedule scenario
 * needs a network, which the helper at the end builds from every link id the schedule mentions.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioRouteUtils;
import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.io.PtScheduleReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.pt.Vehicles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test mutates the line passed to removeStopsFromLine and then checks that line's route map
 * directly, so the cutter is expected to edit the line in place.
 */
class TransitRouteCutterTest {

    /**
     * Tests the removal of a stop from a loop route to ensure that no invalid 
     * snippets are generated. The test verifies that the original route remains 
     * unmodified, a "skipped" status is reported, and no "partA" route is created.
     */
    @Test
    void testCutTransitLineWithLoop() {
        // 1. SETUP
        Network net = new Network();
        // The three coordinates form a triangle, so L1, L2 and L3 close the cycle n1 to n2 to n3
        // and back to n1.
        Node n1 = new Node(Id.createIdForNode("n1"), new MStudioCoord(0, 0));
        Node n2 = new Node(Id.createIdForNode("n2"), new MStudioCoord(100, 0));
        Node n3 = new Node(Id.createIdForNode("n3"), new MStudioCoord(50, 100));

        Link l1 = new Link(Id.createIdForLink("L1"), n1, n2);
        // Every link gets the same 100 m length, so no link is favoured by distance.
        l1.setLengthMeters(100.0);
        Link l2 = new Link(Id.createIdForLink("L2"), n2, n3);
        l2.setLengthMeters(100.0);
        Link l3 = new Link(Id.createIdForLink("L3"), n3, n1);
        l3.setLengthMeters(100.0);

        net.addLink(l1);
        net.addLink(l2);
        net.addLink(l3);

        TransitManager manager = new TransitManager(net);

        // Each stop is attached to the link that leaves its node: S1 to L1, S2 to L2, S3 to L3.
        PtStopFacility s1 = new PtStopFacility(Id.createId("S1", PtStopFacility.class), n1.getCoord(), false);
        s1.setLinkId(l1.getId());
        PtStopFacility s2 = new PtStopFacility(Id.createId("S2", PtStopFacility.class), n2.getCoord(), false);
        s2.setLinkId(l2.getId());
        PtStopFacility s3 = new PtStopFacility(Id.createId("S3", PtStopFacility.class), n3.getCoord(), false);
        s3.setLinkId(l3.getId());

        manager.getTransitSchedule().addStopFacility(s1);
        manager.getTransitSchedule().addStopFacility(s2);
        manager.getTransitSchedule().addStopFacility(s3);

        // Loop Route: S1 -> S2 -> S3 -> S1 -> S2 (Terminus is S2)
        List<PtRouteStop> stops = new ArrayList<>();
        // The repeated facilities at indices 3 and 4 are what makes the stop sequence revisit S1
        // and S2.
        stops.add(new PtRouteStop(s1, MStudioTime.undefined(), MStudioTime.undefined()));
        stops.add(new PtRouteStop(s2, MStudioTime.undefined(), MStudioTime.undefined()));
        stops.add(new PtRouteStop(s3, MStudioTime.undefined(), MStudioTime.undefined()));
        stops.add(new PtRouteStop(s1, MStudioTime.undefined(), MStudioTime.undefined()));
        stops.add(new PtRouteStop(s2, MStudioTime.undefined(), MStudioTime.undefined()));

        // Create specific NetworkRoute (Circular Node Sequence)
        List<Id<Link>> intermediateLinks = new ArrayList<>();
        // The middle links L2, L3, L1 sit between start L1 and end L2, giving L1, L2, L3, L1, L2,
        // so the network route repeats links just as the stop list repeats stops.
        intermediateLinks.add(l2.getId());
        intermediateLinks.add(l3.getId());
        intermediateLinks.add(l1.getId());
        
        NetworkRoute netRoute = MStudioRouteUtils.createLinkNetworkRouteImpl(l1.getId(), intermediateLinks, l2.getId());

        PtRoute route = new PtRoute(Id.createId("LoopRoute", PtRoute.class), netRoute, stops, "bus");

        // The vehicle and its type are registered in the manager before the departure refers to
        // the vehicle id.
        Id<Vehicle> vehId = Id.createIdForVehicle("v1");
        VehicleType type = new VehicleType(Id.createId("busType", VehicleType.class));
        manager.getVehicles().addVehicleType(type);
        manager.getVehicles().addVehicle(new Vehicle(vehId, type));
        
        // One departure at time 0.0 is enough, since this test only checks that the route is
        // skipped.
        PtDeparture dep = new PtDeparture(Id.createId("d1", PtDeparture.class), 0.0);
        dep.setVehicleId(vehId);
        route.addPtDeparture(dep);

        PtLine line = new PtLine(Id.createId("LoopLine", PtLine.class));
        line.addPtRoute(route);
        manager.getTransitSchedule().addPtLine(line);

        // 2. ACTION
        // Remove S3. indices: S1(0), S2(1), S3(2), S1(3)...
        Set<Id<PtStopFacility>> toRemove = new HashSet<>();
        // S3 occurs only once, at index 2, yet the whole route is still expected to be skipped
        // because of the repeated stops around it.
        toRemove.add(s3.getId());

        // The returned summary is only read as text below, while the real effect is checked on
        // line.getRoutes().
        TransitRouteCutter.OperationSummary summary = TransitRouteCutter.removeStopsFromLine(manager, net, line, toRemove);

        // 3. ASSERTIONS
        
        // The original route MUST still be there (Skipped)
        assertTrue(line.getRoutes().containsKey(route.getId()), 
            "The original route should remain in the line because loops are skipped.");
        
        // NO Part A should have been created
        Id<PtRoute> partAId = Id.createId("LoopRoute_partA", PtRoute.class);
        // The part id follows the same pattern as in the split test: the original route id plus
        // "_partA".
        assertFalse(line.getRoutes().containsKey(partAId), 
            "No split snippets (Part A) should be created for loop routes.");
            
        // Summary should report a skip
        String output = summary.toDisplayString(line.getId(), "Stop Removal");
        // This check depends on the exact wording of toDisplayString, so any change to that text
        // breaks the test even if the logic is correct.
        assertTrue(output.contains("Routes skipped (loops): 1"), 
            "The summary should report that 1 route was skipped due to loops.");

        System.out.println("Loop Test Passed: Logic correctly identified and skipped the loop route.");
    }

    /**
     * Tests the removal of a middle stop from a standard route.
     * Verifies that the route is split into two parts without the removed stop,
     * that both parts keep the same departures, and that part A's network route
     * contains no link twice.
     */
    @Test
    void testCutTransitLineStops() throws Exception {
        // 1. SETUP
        Path scheduleFile = Paths.get("test/input/de/quavario/simInfra/io/transit/transitSchedule_ch_notZipped.xml");
        // The relative path is resolved against the working directory; the absolute path in the
        // message shows where the file was looked for.
        assertTrue(Files.exists(scheduleFile), "Input file not found: " + scheduleFile.toAbsolutePath());

        MStudioScenarioContainer scenario = new MStudioScenarioContainer();
        PtScheduleReader reader = new PtScheduleReader(scenario);
        // The reader fills the scenario's schedule, which is then read back through getPtSchedule.
        reader.readFile(scheduleFile.toString());
        PtSchedule schedule = scenario.getPtSchedule();

        // The schedule file brings no network, so a synthetic one is built to give every
        // referenced link id a Link object.
        Network network = createSyntheticNetworkFromSchedule(schedule);
        TransitManager transitManager = new TransitManager(network);

        // Facilities are added before lines so that every stop a route uses is already in the
        // manager's schedule.
        for (PtStopFacility f : schedule.getFacilities().values()) {
            transitManager.getTransitSchedule().addStopFacility(f);
        }
        for (PtLine l : schedule.getPtLines().values()) {
            transitManager.getTransitSchedule().addPtLine(l);
        }

        Vehicles vehicles = transitManager.getVehicles();
        // A single dummy type serves all vehicles, since only the vehicle ids named by departures
        // matter here.
        VehicleType dummyType = new VehicleType(Id.createId("dummy_type", VehicleType.class));
        vehicles.addVehicleType(dummyType);
        
        for (PtLine line : schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                for (PtDeparture dep : route.getPtDepartures().values()) {
                     // Several departures can share one vehicle id, so each id is added only once.
                     if (!vehicles.getVehicles().containsKey(dep.getVehicleId())) {
                         Vehicle v = new Vehicle(dep.getVehicleId(), dummyType);
                         vehicles.addVehicle(v);
                     }
                }
            }
        }

        // 2. SELECTION
        PtLine targetLine = null;
        PtRoute targetRoute = null;
        PtStopFacility stopToRemove = null;

        // The label lets the inner break leave both loops at the first match; which route that is
        // depends on the iteration order of the line and route maps.
        outerLoop:
        for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                // At least five stops keeps the middle stop away from both ends: with 5 stops,
                // midIndex is 2, leaving indices 0 to 1 before it and 3 to 4 after; with 6 stops,
                // midIndex is 3, leaving three stops before and two after.
                if (route.getPtRouteStops().size() < 5) continue;

                targetLine = line;
                targetRoute = route;
                int midIndex = route.getPtRouteStops().size() / 2;
                stopToRemove = route.getPtRouteStops().get(midIndex).getPtStopFacility();
                break outerLoop;
            }
        }

        // All three variables are set together, but the separate checks give a clearer message for
        // each setup failure.
        assertNotNull(targetLine, "Setup failed: Could not find a line with sufficient stops (>4).");
        assertNotNull(targetRoute, "Setup failed: Route is null.");
        assertNotNull(stopToRemove, "Setup failed: Could not identify a middle stop to remove.");

        Id<PtRoute> originalRouteId = targetRoute.getId();
        System.out.println("Test Target: Line " + targetLine.getId() + ", Route " + originalRouteId);
        System.out.println("Removing Stop: " + stopToRemove.getId());

        // 3. ACTION
        Set<Id<PtStopFacility>> stopsToRemove = new HashSet<>();
        stopsToRemove.add(stopToRemove.getId());

        TransitRouteCutter.OperationSummary summary = TransitRouteCutter.removeStopsFromLine(transitManager, network, targetLine, stopsToRemove);
        
        System.out.println(summary.toDisplayString(targetLine.getId(), "Stop Removal"));
        
        // 4. ASSERTIONS
        String output = summary.toDisplayString(targetLine.getId(), "Test");
        // Only the presence of the label is checked, not the count that follows it.
        assertTrue(output.contains("Routes removed:"), "Summary should track removed routes");

        assertFalse(targetLine.getRoutes().containsKey(originalRouteId), "Original route " + originalRouteId + " should be removed.");

        // The parts are expected under ids made by appending "_partA" and "_partB" to the original
        // route id.
        Id<PtRoute> partAId = Id.createId(originalRouteId.toString() + "_partA", PtRoute.class);
        Id<PtRoute> partBId = Id.createId(originalRouteId.toString() + "_partB", PtRoute.class);

        assertTrue(targetLine.getRoutes().containsKey(partAId), "Snippet Part A should exist.");
        assertTrue(targetLine.getRoutes().containsKey(partBId), "Snippet Part B should exist.");

        PtRoute partA = targetLine.getRoutes().get(partAId);
        PtRoute partB = targetLine.getRoutes().get(partBId);

        // Stops are compared by facility id, so an equal facility under a different object would
        // still count as the removed stop.
        for (PtRouteStop s : partA.getPtRouteStops()) {
            assertFalse(s.getPtStopFacility().getId().equals(stopToRemove.getId()), "Removed stop found in Part A");
        }
        for (PtRouteStop s : partB.getPtRouteStops()) {
            assertFalse(s.getPtStopFacility().getId().equals(stopToRemove.getId()), "Removed stop found in Part B");
        }

        assertNotNull(partA.getNetworkRoute(), "Part A must have a network route.");
        // Part B's departures are covered by the size comparison on the next line.
        assertFalse(partA.getPtDepartures().isEmpty(), "Part A should retain departures.");
        // Equal counts show that the departures were carried over to both halves.
        assertEquals(partA.getPtDepartures().size(), partB.getPtDepartures().size(), "Part A and B should have equal departures.");
        
        System.out.println("Success: Route split into " + partAId + " and " + partBId);
        
        // The start, middle and end links of part A are collected into one set, and any link seen
        // twice throws, which fails the test. The set is still empty when the start link is
        // checked, so that first check cannot fire.
        Set<Id<Link>> allLinks = new HashSet<>();
        System.out.println("Start Link: " + partA.getNetworkRoute().getStartLinkId());
        
        if (allLinks.contains(partA.getNetworkRoute().getStartLinkId())) throw new RuntimeException("Link already in route");
        allLinks.add(partA.getNetworkRoute().getStartLinkId());
        
        for (Id<Link> link : partA.getNetworkRoute().getLinkIds()){
        	System.out.println("Middle Link: " + link);
        	if (allLinks.contains(link)) throw new RuntimeException("Link already in route");
            allLinks.add(link);
        }
        // The end link is checked against the start and middle links, so a route that starts and
        // ends on the same link also fails.
        System.out.println("End Link: " + partA.getNetworkRoute().getEndLinkId());
        if (allLinks.contains(partA.getNetworkRoute().getEndLinkId())) throw new RuntimeException("Link already in route");
        allLinks.add(partA.getNetworkRoute().getEndLinkId());
    }

    /**
     * A route that holds none of the removed stops stays on the line as it is: same route, same
     * departure and no extra vehicle.
     */
    @Test
    void routeWithoutRemovedStopsIsLeftAsItIs() {
        // Three nodes in a straight line give two adjacent links; no lengths are set because
        // nothing here depends on distance.
        Network net = new Network();
        Node n1 = new Node(Id.createIdForNode("n1"), new MStudioCoord(0, 0));
        Node n2 = new Node(Id.createIdForNode("n2"), new MStudioCoord(100, 0));
        Node n3 = new Node(Id.createIdForNode("n3"), new MStudioCoord(200, 0));
        Link l1 = new Link(Id.createIdForLink("L1"), n1, n2);
        Link l2 = new Link(Id.createIdForLink("L2"), n2, n3);
        net.addLink(l1);
        net.addLink(l2);
        TransitManager manager = new TransitManager(net);

        List<PtRouteStop> stops = new ArrayList<>();
        // The stop ids come from the link ids, giving "SL1" and "SL2", each placed at the to-node
        // of its link.
        for (Link l : List.of(l1, l2)) {
            PtStopFacility s = new PtStopFacility(Id.createId("S" + l.getId(), PtStopFacility.class), l.getToNode().getCoord(), false);
            s.setLinkId(l.getId());
            manager.getTransitSchedule().addStopFacility(s);
            stops.add(new PtRouteStop(s, MStudioTime.undefined(), MStudioTime.undefined()));
        }
        // The middle list is empty because L1 and L2 meet at n2, so the route is just start L1 and
        // end L2.
        NetworkRoute netRoute = MStudioRouteUtils.createLinkNetworkRouteImpl(l1.getId(), new ArrayList<>(), l2.getId());
        PtRoute route = new PtRoute(Id.createId("R1", PtRoute.class), netRoute, stops, "bus");
        VehicleType type = new VehicleType(Id.createId("busType", VehicleType.class));
        manager.getVehicles().addVehicleType(type);
        manager.getVehicles().addVehicle(new Vehicle(Id.createIdForVehicle("v1"), type));
        PtDeparture dep = new PtDeparture(Id.createId("d1", PtDeparture.class), 0.0);
        dep.setVehicleId(Id.createIdForVehicle("v1"));
        route.addPtDeparture(dep);
        PtLine line = new PtLine(Id.createId("L", PtLine.class));
        line.addPtRoute(route);
        manager.getTransitSchedule().addPtLine(line);

        // "S9" matches no facility on the route, and the summary is ignored because only the
        // untouched state of the line is checked.
        TransitRouteCutter.removeStopsFromLine(manager, net, line, Set.of(Id.createId("S9", PtStopFacility.class)));

        // assertSame checks identity, so a rebuilt route with equal content would still fail.
        assertSame(route, line.getRoutes().get(route.getId()), "The route must not be rebuilt.");
        // Only v1 was registered, so a count of 1 shows that no copy vehicle was created for split
        // departures.
        assertEquals(1, manager.getVehicles().getVehicles().size(), "No vehicle may be added.");
    }

    /**
     * Collects every link id named by a stop facility or by a route's start, middle or end links,
     * and creates one 100 m link for each. Every link runs from the single dummy node back to
     * itself, so the network holds the right ids but no real topology.
     */
    private Network createSyntheticNetworkFromSchedule(PtSchedule schedule) {
        Network net = new Network();
        Node dummyNode = new Node(Id.createIdForNode("dummy"), new MStudioCoord(0, 0));
        
        Set<Id<Link>> createdLinks = new HashSet<>();

        for (PtStopFacility facility : schedule.getFacilities().values()) {
            // Null link ids and missing network routes are skipped, so incomplete schedule entries
            // do not add a null key.
            if (facility.getLinkId() != null) {
                createdLinks.add(facility.getLinkId());
            }
        }

        for (PtLine line : schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                if (route.getNetworkRoute() != null) {
                    if (route.getNetworkRoute().getStartLinkId() != null) 
                        createdLinks.add(route.getNetworkRoute().getStartLinkId());
                    if (route.getNetworkRoute().getEndLinkId() != null) 
                        createdLinks.add(route.getNetworkRoute().getEndLinkId());
                    if (route.getNetworkRoute().getLinkIds() != null) 
                        createdLinks.addAll(route.getNetworkRoute().getLinkIds());
                }
            }
        }

        // The set removes duplicates, so each link id is added to the network exactly once even
        // when many routes share it.
        for (Id<Link> linkId : createdLinks) {
            Link link = new Link(linkId, dummyNode, dummyNode);
            link.setLengthMeters(100.0);
            net.addLink(link);
        }

        return net;
    }
}
