/*
 * Checks that PathAnalysisHandler records, for each link, the complete link sequence of every
 * passenger trip that used it, together with the trip's departure and arrival times. A one-time
 * setup writes an events file covering three scenarios: a plain car trip, a transit driver whose
 * path must not be recorded, and a public-transport trip with one transfer. The handler is
 * registered with an EventsProcessorNormal, and an EventsReader replays the file into it. The test
 * then queries paths per link, checks that a transfer joins both vehicles' links into one path,
 * and checks that reset empties the stored paths.
 */
package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.EventsReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.simulationEvents.EventsProcessorNormal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test-Suite für den PathAnalysisHandler.
 */
class PathAnalysisHandlerTest {

    /**
     * Shares its directory with the other analysis tests. The file name keeps their outputs apart.
     */
    private static final Path testOutputDir = Paths.get("test/output/de/quavario/analysis");
    private static final Path eventsFile = testOutputDir.resolve("path_test_events.xml");

    @BeforeAll
    static void setUpAll() throws Exception {
        Files.createDirectories(testOutputDir);

        // Each trip runs from an actend to the next actstart whose type is not "pt interaction".
        // The link path is built from the entered-link events of whichever vehicle the person is
        // in at the time. The transit driver's path is expected to stay unrecorded.
        String xmlContent = """
            <?xml version="1.0" encoding="utf-8"?>
            <events version="1.0">
                <!-- Szenario 1: p1 macht einen einfachen Auto-Trip (link1 -> link2) -->
                <event time="0.0" type="actend" person="p1" link="start_link" actType="home"/>
                <event time="10.0" type="PersonEntersVehicle" person="p1" vehicle="car1"/>
                <event time="20.0" type="entered link" vehicle="car1" link="link1"/>
                <event time="30.0" type="entered link" vehicle="car1" link="link2"/>
                <event time="40.0" type="PersonLeavesVehicle" person="p1" vehicle="car1"/>
                <event time="50.0" type="actstart" person="p1" link="end_link" actType="work"/>
                
                <!-- Szenario 2: PT-Fahrer (driver1) startet, sein Pfad soll ignoriert werden -->
                <event time="100.0" type="TransitDriverStarts" driverId="driver1" vehicleId="bus1"/>
                <event time="110.0" type="PersonEntersVehicle" person="driver1" vehicle="bus1"/>
                
                <!-- Szenario 3: p2 macht einen PT-Trip mit Umstieg (bus1 -> tram1) -->
                <!-- Trip startet nach Beenden der 'work' Aktivit\u00e4t -->
                <event time="200.0" type="actend" person="p2" link="work_link" actType="work"/>
                <event time="210.0" type="PersonEntersVehicle" person="p2" vehicle="bus1"/>
                <!-- Bus durchquert link2 und link3. Fahrer und p2 sind an Bord. -->
                <event time="220.0" type="entered link" vehicle="bus1" link="link2"/>
                <event time="230.0" type="entered link" vehicle="bus1" link="link3"/>
                <event time="240.0" type="PersonLeavesVehicle" person="p2" vehicle="bus1"/>
                <!-- Umstieg: 'pt interaction' beendet den Gesamt-Trip NICHT! -->
                <event time="250.0" type="actstart" person="p2" link="transfer" actType="pt interaction"/>
                <event time="260.0" type="actend" person="p2" link="transfer" actType="pt interaction"/>
                <!-- Zweites Fahrzeug (tram1) durchquert link4 -->
                <event time="270.0" type="PersonEntersVehicle" person="p2" vehicle="tram1"/>
                <event time="280.0" type="entered link" vehicle="tram1" link="link4"/>
                <event time="290.0" type="PersonLeavesVehicle" person="p2" vehicle="tram1"/>
                <!-- Trip endet mit dem Start der echten 'home' Aktivit\u00e4t -->
                <event time="300.0" type="actstart" person="p2" link="home_link" actType="home"/>
            </events>""";
        // Default write options truncate any earlier file, so each run replays exactly these
        // events.
        Files.write(eventsFile, xmlContent.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void testPathAnalysisHandlerLogic() {
        PathAnalysisHandler handler = new PathAnalysisHandler();
        EventsProcessorNormal eventsManager = new EventsProcessorNormal();
        // Unlike the other analysis tests, no network is supplied. Only event order and ids are
        // used here.
        eventsManager.addProcessor(handler);

        EventsReader reader = new EventsReader(eventsManager);
        // Each id string must equal a link attribute in the XML for the lookups below to find the
        // recorded paths.
        Id<Link> link1Id = Id.createIdForLink("link1"); // start
        Id<Link> link2Id = Id.createIdForLink("link2"); // p1 & p2 kreuzen hier
        Id<Link> link3Id = Id.createIdForLink("link3"); // p2 auf bus
        Id<Link> link4Id = Id.createIdForLink("link4"); // p2 auf tram
        
        // Paths are queried right after reading, with no separate finishing call.
        reader.readFile(eventsFile.toString());

        // 1. Test: Pfade auf link1
        List<PathAnalysisHandler.TimedPath> pathsLink1 = handler.getPathsForLink(link1Id);
        assertNotNull(pathsLink1);
        // Only car1 enters link1, so exactly one path is expected here.
        assertEquals(1, pathsLink1.size(), "Auf link1 sollte nur der Pfad von p1 sein.");
        
        PathAnalysisHandler.TimedPath tp1 = pathsLink1.get(0);
        List<Id<Link>> p1ExpectedPath = List.of(link1Id, link2Id);
        assertEquals(p1ExpectedPath, tp1.path);
        // The departure time comes from the actend at 0.0, not from boarding at 10.0.
        assertEquals(0.0, tp1.departureTime, 1e-9);
        // The arrival time comes from the actstart at 50.0, not from leaving the vehicle at 40.0.
        assertEquals(50.0, tp1.arrivalTime, 1e-9);

        // 2. Test: link2 wird von p1 (Auto) UND p2 (Bus) befahren
        // W\u00fcrde fehlschlagen, wenn der Pfad des PT-Fahrers mitgez\u00e4hlt w\u00fcrde.
        List<PathAnalysisHandler.TimedPath> pathsLink2 = handler.getPathsForLink(link2Id);
        assertNotNull(pathsLink2);
        // bus1 enters link2 with both driver1 and p2 on board. Recording the driver's path would
        // raise this count to 3.
        assertEquals(2, pathsLink2.size(), "Auf link2 sollten genau zwei Pfade erfasst sein (p1 und p2).");
        
        List<Id<Link>> p2ExpectedPath = List.of(link2Id, link3Id, link4Id);
        
        // The order of paths within the list is not asserted, so only the raw link lists are
        // compared as a set of candidates.
        List<List<Id<Link>>> rawPathsLink2 = pathsLink2.stream().map(tp -> tp.path).collect(Collectors.toList());
        assertTrue(rawPathsLink2.contains(p1ExpectedPath), "Der Pfad von p1 [link1, link2] muss enthalten sein.");
        assertTrue(rawPathsLink2.contains(p2ExpectedPath), "Der Pfad von p2 [link2, link3, link4] muss enthalten sein.");

        // p2's entry is selected by its content for the same reason. orElse(null) lets the
        // assertNotNull below report a missing path.
        PathAnalysisHandler.TimedPath tp2 = pathsLink2.stream().filter(tp -> tp.path.equals(p2ExpectedPath)).findFirst().orElse(null);
        assertNotNull(tp2);
        // 200.0 is the actend of the work activity. The pt interaction actend at 260.0 does not
        // restart the trip.
        assertEquals(200.0, tp2.departureTime, 1e-9);
        // 300.0 is the actstart of home. The pt interaction actstart at 250.0 did not end the
        // trip.
        assertEquals(300.0, tp2.arrivalTime, 1e-9);

        // 3. Test: Kombination der Multi-Modal und Umstieg-Path-Session (Pfad wird über zwei Vehicles verkettet!)
        List<PathAnalysisHandler.TimedPath> pathsLink3 = handler.getPathsForLink(link3Id);
        assertNotNull(pathsLink3);
        // Only bus1 enters link3, and only p2's path is recorded for that vehicle.
        assertEquals(1, pathsLink3.size(), "Auf link3 sollte nur der Pfad von p2 sein.");
        // link4 comes from tram1, boarded after the transfer, yet it is appended to the same path
        // as the bus links.
        assertEquals(p2ExpectedPath, pathsLink3.get(0).path, "Der Pfad sollte den Umstieg nahtlos kombinieren.");
        assertEquals(200.0, pathsLink3.get(0).departureTime, 1e-9);
        assertEquals(300.0, pathsLink3.get(0).arrivalTime, 1e-9);

        // Only tram1 enters link4, so the single expected path is p2's full path.
        List<PathAnalysisHandler.TimedPath> pathsLink4 = handler.getPathsForLink(link4Id);
        assertNotNull(pathsLink4);
        assertEquals(1, pathsLink4.size(), "Auf link4 sollte nur der fortgesetzte Pfad von p2 sein.");
        // The same three-link path is stored under link2, link3 and link4. Each link keeps the
        // whole trip, not just its own segment.
        assertEquals(p2ExpectedPath, pathsLink4.get(0).path, "Auf jedem betretenen Link muss der komplette Pfad hinterlegt werden.");

        // 4. Test: Reset l\u00f6scht alles
        handler.reset();
        // size() is called directly, so after reset the handler must return an empty list for an
        // unknown link, not null.
        assertEquals(0, handler.getPathsForLink(link1Id).size(), "Nach einem Reset sollte die Path-Map leer sein.");
    }
}
