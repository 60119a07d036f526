/*
 * Checks that the stop passenger analysis handler builds one timed path per boarding stop and per
 * alighting stop for a single rider. A Mockito stub of the schedule maps two stop facilities to
 * links. A small events XML, written once for the class, drives p1 on one bus trip from stop1 to
 * stop2. The test reads the file through a processor into the handler. It then checks the path
 * links and the start and end times, that no paths appear at the wrong stops, and that reset
 * empties both lookups.
 */
package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.EventsReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.simulationEvents.EventsProcessorNormal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class StopPassengerAnalysisHandlerTest {

    private static final Path testOutputDir = Paths.get("test/output/de/quavario/analysis");
    private static final Path eventsFile = testOutputDir.resolve("stop_passenger_test_events.xml");
    private static PtSchedule mockSchedule;

    @BeforeAll
    static void setUpAll() throws Exception {
        // This is the same directory as the transit handler test but a different file name, so the
        // two event files do not overwrite each other.
        Files.createDirectories(testOutputDir);

        // --- MOCK-DEFINITIONEN ---
        mockSchedule = mock(PtSchedule.class);

        // Erstelle und konfiguriere stop1
        Map<Id<PtStopFacility>, PtStopFacility> facilities = new HashMap<>();
        final Id<PtStopFacility> stop1Id = Id.createId("stop1", PtStopFacility.class);
        // Only getId and getLinkId are stubbed on each facility. Other calls return Mockito
        // defaults.
        PtStopFacility stop1 = mock(PtStopFacility.class);
        when(stop1.getId()).thenReturn(stop1Id);
        // link_b is also where p1 arrives on foot and waits in the pt interaction, which ties the
        // walk to stop1.
        when(stop1.getLinkId()).thenReturn(Id.createIdForLink("link_b"));
        facilities.put(stop1Id, stop1);

        // Erstelle und konfiguriere stop2
        final Id<PtStopFacility> stop2Id = Id.createId("stop2", PtStopFacility.class);
        PtStopFacility stop2 = mock(PtStopFacility.class);
        when(stop2.getId()).thenReturn(stop2Id);
        // link_d is the last link the bus enters, at 150, before it arrives at stop2.
        when(stop2.getLinkId()).thenReturn(Id.createIdForLink("link_d"));
        facilities.put(stop2Id, stop2);

        // The same HashMap is returned on every call, so iteration order over the two stops is not
        // fixed.
        when(mockSchedule.getFacilities()).thenReturn(facilities);
        // ---------------------------------------------

        final String xmlContent = String.join("\n",
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>",
            "<events version=\"1.0\">",
            "    <!-- PT-Fahrer soll ignoriert werden -->",
            "    <event time=\"0.0\" type=\"TransitDriverStarts\" driverId=\"driver1\" vehicleId=\"bus1\"/>",
            "    <event time=\"10.0\" type=\"PersonEntersVehicle\" person=\"driver1\" vehicle=\"bus1\"/>",
            "",
            "    <!-- p1 verlässt Heim-Aktivität -->",
            "    <event time=\"100.0\" type=\"actend\" person=\"p1\" link=\"start\" actType=\"home\"/>",
            "    <event time=\"100.0\" type=\"departure\" person=\"p1\" link=\"start\" legMode=\"transit_walk\"/>",
            "    <event time=\"110.0\" type=\"personArrival\" person=\"p1\" link=\"link_b\" legMode=\"transit_walk\"/>",
            "    <!-- Wartezeit am Bahnhof (pt interaction) -->",
            "    <event time=\"110.0\" type=\"actstart\" person=\"p1\" link=\"link_b\" actType=\"pt interaction\"/>",
            "    <event time=\"120.0\" type=\"actend\" person=\"p1\" link=\"link_b\" actType=\"pt interaction\"/>",
            "",
            "    <!-- Sauberes Boarding an stop1 über VehicleArrivesAtFacility (OHNE p1_walk Fake-Events!) -->",
            "    <event time=\"120.0\" type=\"VehicleArrivesAtFacility\" vehicle=\"bus1\" facility=\"stop1\"/>",
            "    <event time=\"130.0\" type=\"PersonEntersVehicle\" person=\"p1\" vehicle=\"bus1\"/>",
            "    <event time=\"135.0\" type=\"VehicleDepartsAtFacility\" vehicle=\"bus1\" facility=\"stop1\"/>",
            "",
            "    <!-- Fahrt über das Netz -->",
            "    <event time=\"140.0\" type=\"entered link\" vehicle=\"bus1\" link=\"link_c\"/>",
            "    <event time=\"150.0\" type=\"entered link\" vehicle=\"bus1\" link=\"link_d\"/>",
            "",
            "    <!-- Alighting an stop2 -->",
            "    <event time=\"155.0\" type=\"VehicleArrivesAtFacility\" vehicle=\"bus1\" facility=\"stop2\"/>",
            "    <event time=\"160.0\" type=\"PersonLeavesVehicle\" person=\"p1\" vehicle=\"bus1\"/>",
            "    <event time=\"165.0\" type=\"VehicleDepartsAtFacility\" vehicle=\"bus1\" facility=\"stop2\"/>",
            "    <event time=\"170.0\" type=\"actstart\" person=\"p1\" link=\"end\" actType=\"work\"/>",
            "</events>"
        );
        // The bytes are encoded as UTF-8 to match the encoding declared in the XML header.
        Files.write(eventsFile, xmlContent.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void testStopPassengerAnalysisHandlerLogic() {
        // The stubbed schedule is passed in at construction, before any event is read.
        StopPassengerAnalysisHandler handler = new StopPassengerAnalysisHandler(mockSchedule);
        EventsProcessorNormal eventsManager = new EventsProcessorNormal();
        eventsManager.addProcessor(handler);
        EventsReader reader = new EventsReader(eventsManager);

        final Id<PtStopFacility> stop1Id = Id.createId("stop1", PtStopFacility.class);
        final Id<PtStopFacility> stop2Id = Id.createId("stop2", PtStopFacility.class);
        final Id<Link> linkC = Id.createIdForLink("link_c");
        final Id<Link> linkD = Id.createIdForLink("link_d");
        // The path holds only links the bus enters after boarding: link_c at 140 and link_d at
        // 150. link_b, where p1 boards, has no entered-link event and is not expected.
        final List<Id<Link>> expectedRidePath = List.of(linkC, linkD);

        // No finishProcessing call follows, so every path asserted below must already be complete
        // once the work actstart at 170 has been read.
        reader.readFile(eventsFile.toString());

        // --- BOARDING TEST (an stop1) ---
        List<PathAnalysisHandler.TimedPath> boardingPathsStop1 = handler.getBoardingPathsForStop(stop1Id);
        assertNotNull(boardingPathsStop1, "Boarding-Liste für stop1 darf nicht null sein.");
        // Exactly one path is expected at stop1, from p1's PersonEntersVehicle at 130 during the
        // bus1 visit from 120 to 135.
        assertEquals(1, boardingPathsStop1.size(), "Das Boarding an stop1 muss ohne Fake-Walk-Fahrzeug erfasst werden.");
        // Assertions: first link of ride, then last link before alighting
        assertEquals(expectedRidePath, boardingPathsStop1.get(0).path, "Der Pfad muss die vom ÖV durchfahrenen Links enthalten.");
        // The departure is the home actend at 100, not the pt interaction end at 120 or the
        // boarding at 130, so the trip is measured from leaving the activity.
        assertEquals(100.0, boardingPathsStop1.get(0).departureTime, 1e-9, "Abfahrtszeit muss das ursprüngliche Verlassen der Heim-Aktivität sein (100.0).");
        // The arrival is the work actstart at 170, 10 seconds after p1 left the bus at 160.
        assertEquals(170.0, boardingPathsStop1.get(0).arrivalTime, 1e-9, "Ankunftszeit muss das Erreichen der Arbeits-Aktivität sein (170.0).");

        // --- ALIGHTING TEST (an stop2) ---
        List<PathAnalysisHandler.TimedPath> alightingPathsStop2 = handler.getAlightingPathsForStop(stop2Id);
        assertNotNull(alightingPathsStop2, "Alighting-Liste für stop2 darf nicht null sein.");
        // p1's PersonLeavesVehicle at 160 falls within the stop2 visit from 155 to 165.
        assertEquals(1, alightingPathsStop2.size(), "Es sollte genau ein 'alighting path' für stop2 geben.");
        // Assertions: path is complete ride path, departure is original activity end, arrival is the PersonLeavesVehicle time at target stop
        assertEquals(expectedRidePath, alightingPathsStop2.get(0).path, "Der Pfad muss die durchfahrenen Links umfassen.");
        assertEquals(100.0, alightingPathsStop2.get(0).departureTime, 1e-9);
        // For alighting, the end time is the PersonLeavesVehicle at 160, so the same trip ends 10
        // seconds earlier than its boarding path.
        assertEquals(160.0, alightingPathsStop2.get(0).arrivalTime, 1e-9, "Ausstiegszeit muss 160.0 sein.");

        // --- NEGATIV-TESTS ---
        assertTrue(handler.getBoardingPathsForStop(stop2Id).isEmpty(), "stop2 sollte keine Boarding-Pfade haben.");
        // Each stop has paths only in its own role, and an empty list rather than null is expected
        // for the other role.
        assertTrue(handler.getAlightingPathsForStop(stop1Id).isEmpty(), "stop1 sollte keine Alighting-Pfade haben.");

        // --- RESET TEST ---
        handler.reset();
        // After reset, size() is called directly on the result, so the lookups must return empty
        // lists, not null.
        assertEquals(0, handler.getBoardingPathsForStop(stop1Id).size(), "Nach Reset muss die Boarding-Map leer sein.");
        assertEquals(0, handler.getAlightingPathsForStop(stop2Id).size(), "Nach Reset muss die Alighting-Map leer sein.");
    }
}
