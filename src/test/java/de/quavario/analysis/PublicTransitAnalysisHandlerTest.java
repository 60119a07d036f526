/*
 * Checks the public transit analysis handler end to end. A small events XML is written once for
 * the class, then read through an events reader into a processor that forwards each event to a
 * fresh handler, which is then queried. The scenario mixes a private car trip, two transit
 * drivers, three riders on one bus and a bus-to-tram transfer at one stop. The first test checks
 * per-stop totals, 15-minute binned counts and vehicle occupancy at chosen instants. The second
 * checks the ordered stop visits per vehicle and that reset clears them.
 */
package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.EventsReader;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.simulationEvents.EventsProcessorNormal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PublicTransitAnalysisHandlerTest {

    /**
     * This is a relative path, so it resolves against the JVM working directory, and both tests
     * read the one file written here in setUpAll.
     */
    private static final Path testOutputDir = Paths.get("test/output/de/quavario/analysis");
    private static final Path eventsFile = testOutputDir.resolve("pt_analysis_test_events.xml");

    @BeforeAll
    static void setUpAll() throws Exception {
        // createDirectories does not fail when the directory already exists, so repeated runs work
        // without cleanup.
        Files.createDirectories(testOutputDir);

        // --- DEFINITION DER TEST-ZEITEN FÜR 15 UND 60 MINUTEN ABSCHNITTE ---
        // 15-Minuten Intervalle
        final double time15min_Bin1 = 100.0;      // Wird zu [0, 900)
        // 1000 / 900 rounds down to 1, so this time lands in the second 15-minute bin. bus1
        // arrives at stop1 at this time, which puts the boardings of p1 and p3 in that bin too.
        final double time15min_Bin2 = 1000.0;     // Wird zu [900, 1800)

        final double time60min = 9999.0;             // Liegt weit über der 1-Stunden-Marke

        // Events are listed in time order. Each driver's PersonEntersVehicle follows its
        // TransitDriverStarts, and the assertions below expect those drivers to be kept out of
        // boardings and occupancy.
        final String xmlContent = String.join("\n",
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>",
            "<events version=\"1.0\">",
            "    <!-- 1. Privates Auto für Occupancy-Test -->",
            "    <event time=\"" + time15min_Bin1 + "\" type=\"PersonEntersVehicle\" person=\"p_car\" vehicle=\"car1\"/>",
            "    <event time=\"" + (time15min_Bin1 + 100) + "\" type=\"PersonLeavesVehicle\" person=\"p_car\" vehicle=\"car1\"/>",
            "",
            "    <!-- 2. PT-Fahrer startet, PT-Fahrzeug wird registriert -->",
            "    <event time=\"500.0\" type=\"TransitDriverStarts\" driverId=\"driver1\" vehicleId=\"bus1\"/>",
            "    <event time=\"510.0\" type=\"PersonEntersVehicle\" person=\"driver1\" vehicle=\"bus1\"/>",
            "    <event time=\"600.0\" type=\"TransitDriverStarts\" driverId=\"driver2\" vehicleId=\"tram1\"/>",
            "    <event time=\"601.0\" type=\"PersonEntersVehicle\" person=\"driver2\" vehicle=\"tram1\"/>",
            "",
            "    <!-- 3. Person p1 und p3 steigen bei stop1 ein -->",
            "    <event time=\"" + time15min_Bin2 + "\" type=\"VehicleArrivesAtFacility\" vehicle=\"bus1\" facility=\"stop1\"/>",
            "    <event time=\"1010.0\" type=\"PersonEntersVehicle\" person=\"p1\" vehicle=\"bus1\"/>",
            "    <event time=\"1015.0\" type=\"PersonEntersVehicle\" person=\"p3\" vehicle=\"bus1\"/>",
            "    <event time=\"1020.0\" type=\"VehicleDepartsAtFacility\" vehicle=\"bus1\" facility=\"stop1\"/>",
            "",
            "    <!-- 4. Person p1 steigt bei stop2 aus, p2 steigt ein -->",
            "    <event time=\"2000.0\" type=\"VehicleArrivesAtFacility\" vehicle=\"bus1\" facility=\"stop2\"/>",
            "    <event time=\"2010.0\" type=\"PersonLeavesVehicle\" person=\"p1\" vehicle=\"bus1\"/>",
            "    <event time=\"2020.0\" type=\"PersonEntersVehicle\" person=\"p2\" vehicle=\"bus1\"/>",
            "    <event time=\"2030.0\" type=\"VehicleDepartsAtFacility\" vehicle=\"bus1\" facility=\"stop2\"/>",
            "",
            "    <!-- 5. Person p2 steigt bei stop3 aus für einen Transfer -->",
            "    <event time=\"3000.0\" type=\"VehicleArrivesAtFacility\" vehicle=\"bus1\" facility=\"stop3\"/>",
            "    <event time=\"3010.0\" type=\"PersonLeavesVehicle\" person=\"p2\" vehicle=\"bus1\"/>",
            "    <event time=\"3020.0\" type=\"VehicleDepartsAtFacility\" vehicle=\"bus1\" facility=\"stop3\"/>",
            "",
            "    <!-- 6. Person p2 steigt in tram1 ein (Abschluss des Transfers) -->",
            "    <event time=\"3100.0\" type=\"VehicleArrivesAtFacility\" vehicle=\"tram1\" facility=\"stop3\"/>",
            "    <event time=\"3110.0\" type=\"PersonEntersVehicle\" person=\"p2\" vehicle=\"tram1\"/>",
            "    <event time=\"3120.0\" type=\"VehicleDepartsAtFacility\" vehicle=\"tram1\" facility=\"stop3\"/>",
            "</events>"
        );
        // The bytes are encoded as UTF-8 to match the encoding declared in the XML header.
        Files.write(eventsFile, xmlContent.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void testPublicTransitAnalysisHandlerLogic() {
        // A new handler and processor for each test keep state from the other test out of the
        // assertions.
        PublicTransitAnalysisHandler handler = new PublicTransitAnalysisHandler();
        EventsProcessorNormal eventsManager = new EventsProcessorNormal();
        eventsManager.addProcessor(handler);
        EventsReader reader = new EventsReader(eventsManager);

        final Id<PtStopFacility> stop1 = Id.createId("stop1", PtStopFacility.class);
        final Id<PtStopFacility> stop2 = Id.createId("stop2", PtStopFacility.class);
        final Id<PtStopFacility> stop3 = Id.createId("stop3", PtStopFacility.class);
        final Id<Vehicle> car1 = Id.createIdForVehicle("car1");
        final Id<Vehicle> bus1 = Id.createIdForVehicle("bus1");
        final Id<Person> p1 = Id.createIdForPerson("p1");
        final Id<Person> p2 = Id.createIdForPerson("p2");
        final Id<Person> p3 = Id.createIdForPerson("p3");
        final Id<Person> pCar = Id.createIdForPerson("p_car");

        reader.readFile(eventsFile.toString());
        handler.finishProcessing();

        // --- Aggregations-Tests ---
        // stop1: p1, p3
        assertEquals(2, handler.getAttributeAtTime(stop1, "boardings_total", 0), "stop1 sollte 2 Einsteiger haben (p1, p3).");
        // Like the boarding total above, this is queried at time 0 although every stop event
        // happens after 1000s, so the totals are expected to cover the whole run rather than the
        // moment asked about.
        assertEquals(0, handler.getAttributeAtTime(stop1, "alightings_total", 0), "stop1 sollte 0 Aussteiger haben.");
        // stop2: p2 steigt ein, p1 steigt aus
        assertEquals(1, handler.getAttributeAtTime(stop2, "boardings_total", 0), "stop2 sollte 1 Einsteiger haben (p2).");
        // Both events fall inside the one bus1 visit to stop2 (2000 to 2030). Next, p2 leaving
        // bus1 at 3010 and entering tram1 at 3110, both at stop3, is expected to count as one
        // transfer. For the 15-minute check, p1 at 1010 and p3 at 1015 both fall in the bin
        // starting at 900.
        assertEquals(1, handler.getAttributeAtTime(stop2, "alightings_total", 0), "stop2 sollte 1 Aussteiger haben (p1).");
        // stop3: p2 steigt vom Bus in tram1 um (Transfer).
        assertEquals(1, handler.getAttributeAtTime(stop3, "transfers_total", 0), "stop3 sollte 1 Transfer haben (p2).");

        // Test für 15-Minuten Intervalle
        assertEquals(2, handler.getAttributeAtTime(stop1, "boardings_15min", 900), "In der 15-Min-Bin ab 900s sollten 2 Einsteiger bei stop1 sein.");

        // --- Zeitgesteuerte Tests für Passagiere ---
        assertEquals(0, handler.getPassengersInVehicle(car1, 99), "Vor dem Einsteigen sollte das Auto leer sein.");
        // The query times sit just before, between and just after the car events at 100 and 200,
        // so the event instants themselves are never queried.
        assertEquals(1, handler.getPassengersInVehicle(car1, 150), "Während der Fahrt sollte das Auto 1 Person haben.");
        assertEquals(0, handler.getPassengersInVehicle(car1, 201), "Nach dem Aussteigen sollte das Auto wieder leer sein.");
        // driver1 entered bus1 at 510, yet 0 is expected here, so a transit driver must not count
        // as a passenger.
        assertEquals(0, handler.getPassengersInVehicle(bus1, 1005), "Vor p1/p3's Einstieg sollte der Bus 0 Passagiere haben.");
        assertEquals(2, handler.getPassengersInVehicle(bus1, 1018), "Nach p1/p3's Einstieg sollten 2 Passagiere im Bus sein.");
        // Each query time lies a few seconds after one event: 1018 after p3 boards at 1015, 2015
        // after p1 leaves at 2010, 2025 after p2 boards at 2020, and 3015 after p2 leaves at 3010.
        assertEquals(1, handler.getPassengersInVehicle(bus1, 2015), "Nach p1's Ausstieg sollten 1 Passagier (p3) im Bus sein.");
        assertEquals(2, handler.getPassengersInVehicle(bus1, 2025), "Nach p2's Einstieg sollten 2 Passagiere (p3, p2) im Bus sein.");
        assertEquals(1, handler.getPassengersInVehicle(bus1, 3015), "Nach p2's Ausstieg sollte noch 1 Passagier (p3) im Bus sein.");
        // 9999 is past the last event, and p3 has no leave event, so the expected 1 means the
        // handler keeps p3 on board through the end of the run.
        assertEquals(1, handler.getPassengersInVehicle(bus1, 9999.0), "Dank finishProcessing() sollte p3 am Ende noch im Bus sein.");

        // --- Identitäts-Tests für Passagiere ---
        Set<Id<Person>> passengersCar = handler.getPassengersInVehicleAtTime(car1, 150);
        // The set-returning query checks who is aboard, not only how many, so a count that is
        // right but built from the wrong people would still fail.
        assertEquals(1, passengersCar.size());
        assertTrue(passengersCar.contains(pCar));
        Set<Id<Person>> passengersBus1 = handler.getPassengersInVehicleAtTime(bus1, 1018);
        assertEquals(2, passengersBus1.size(), "Sollte p1 und p3 enthalten.");
        assertTrue(passengersBus1.contains(p1));
        assertTrue(passengersBus1.contains(p3));

        Set<Id<Person>> passengersBus2 = handler.getPassengersInVehicleAtTime(bus1, 2025);
        assertEquals(2, passengersBus2.size(), "Sollte p2 und p3 enthalten.");
        assertTrue(passengersBus2.contains(p2));
        assertTrue(passengersBus2.contains(p3));

        // 4000 is after the last bus1 event at 3020, so only p3, who never alights, is expected to
        // remain.
        Set<Id<Person>> passengersBus3 = handler.getPassengersInVehicleAtTime(bus1, 4000);
        assertEquals(1, passengersBus3.size(), "Sollte nur den verbleibenden p3 enthalten.");
        assertTrue(passengersBus3.contains(p3));

        // 900 is after driver1 boarded at 510 but before the first stop arrival at 1000, so the
        // empty set again shows drivers are excluded.
        assertTrue(handler.getPassengersInVehicleAtTime(bus1, 900).isEmpty(), "Der Bus sollte vor dem ersten Fahrgast leer sein.");
    }

    @Test
    void testStopVisitsAreRecordedInOrderWithTheirCounts() {
        PublicTransitAnalysisHandler handler = new PublicTransitAnalysisHandler();
        EventsProcessorNormal eventsManager = new EventsProcessorNormal();
        eventsManager.addProcessor(handler);
        new EventsReader(eventsManager).readFile(eventsFile.toString());
        handler.finishProcessing();

        // Vehicles are expected as keys only when they have facility arrival or departure events.
        Map<Id<Vehicle>, List<PublicTransitAnalysisHandler.StopVisit>> visits = handler.getVehicleStopVisits();

        // car1 hält an keiner Haltestelle und darf daher keine Besuche haben.
        assertFalse(visits.containsKey(Id.createIdForVehicle("car1")));

        List<PublicTransitAnalysisHandler.StopVisit> busVisits = visits.get(Id.createIdForVehicle("bus1"));
        assertNotNull(busVisits);
        // Visits are expected in the order of the arrival events: 1000, 2000 and 3000.
        assertEquals(3, busVisits.size(), "bus1 bedient stop1, stop2 und stop3 - in dieser Reihenfolge.");

        // stop1: p1 und p3 steigen ein (1010/1015).
        assertEquals("stop1", busVisits.get(0).getStopId().toString());
        // These values come from the VehicleArrivesAtFacility at 1000 and the
        // VehicleDepartsAtFacility at 1020. The 1e-9 tolerance avoids comparing doubles exactly.
        assertEquals(1000.0, busVisits.get(0).getArrivalTime(), 1e-9);
        assertEquals(1020.0, busVisits.get(0).getDepartureTime(), 1e-9);
        // Boardings are credited to the visit they happen in: 1010 and 1015 lie between 1000 and
        // 1020.
        assertEquals(2, busVisits.get(0).getBoardings(), "p1 und p3 steigen an stop1 ein.");
        assertEquals(0, busVisits.get(0).getAlightings());

        // stop2: p2 steigt ein (2020), p1 steigt aus (2010).
        assertEquals("stop2", busVisits.get(1).getStopId().toString());
        // p1's exit at 2010 and p2's entry at 2020 both fall inside the 2000 to 2030 visit.
        assertEquals(1, busVisits.get(1).getBoardings(), "p2 steigt an stop2 ein.");
        assertEquals(1, busVisits.get(1).getAlightings(), "p1 steigt an stop2 aus.");

        // stop3: p2 steigt aus (3010).
        assertEquals("stop3", busVisits.get(2).getStopId().toString());
        // In the 3000 to 3020 visit p2 leaves at 3010, and nobody boards.
        assertEquals(0, busVisits.get(2).getBoardings());
        assertEquals(1, busVisits.get(2).getAlightings(), "p2 steigt an stop3 aus.");

        // Summe der Einstiege im Bus (driver1 zählt nicht mit).
        int busBoardings = busVisits.stream().mapToInt(PublicTransitAnalysisHandler.StopVisit::getBoardings).sum();
        // The sum is 2 + 1 + 0 = 3. driver1's entry at 510 happens before any stop visit and is
        // expected not to add to it.
        assertEquals(3, busBoardings, "driver1 zählt nicht mit.");

        // tram1: p2 steigt für den Transfer ein (3110).
        List<PublicTransitAnalysisHandler.StopVisit> tramVisits = visits.get(Id.createIdForVehicle("tram1"));
        assertNotNull(tramVisits);
        // tram1 has one visit, at stop3 from 3100 to 3120, and p2 boards it at 3110.
        assertEquals(1, tramVisits.size());
        assertEquals("stop3", tramVisits.get(0).getStopId().toString());
        assertEquals(1, tramVisits.get(0).getBoardings(), "p2 steigt für den Transfer in tram1 ein.");
        // Both the arrival at 3100 and the boarding at 3110 are below 3600 seconds, so the visit
        // falls in hour 0.
        assertEquals(0, tramVisits.get(0).getHour(), "3110s liegt in der ersten Stunde.");

        handler.reset();
        // reset is expected to drop every recorded visit, leaving an empty map.
        assertTrue(handler.getVehicleStopVisits().isEmpty(), "Nach reset() darf kein Besuch übrig bleiben.");
    }
}
