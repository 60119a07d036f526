/*
 * Checks that PersonMovementHandler turns activity and departure events into per-person trips and
 * derives positions from them. Trip start and end coordinates are taken from the activity events.
 * A one-time setup writes events for two completed straight-line trips and one trip that never
 * arrives. The handler is registered with an EventsProcessorNormal, fed by an EventsReader, and
 * finished with finishProcessing. The test then checks the stored trips, the linearly interpolated
 * positions and headings mid-trip, the absence of a position before and after a trip, and the
 * filtering of positions by a JTS Envelope.
 */
package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.EventsReader;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.simulationEvents.EventsProcessorNormal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Envelope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test-Suite für den PersonMovementHandler.
 */
class PersonMovementHandlerTest {

    private static final Path testOutputDir = Paths.get("test/output/de/quavario/analysis");
    private static final Path eventsFile = testOutputDir.resolve("person_movement_test_events.xml");

    /**
     * Used only for interpolated coordinates and angles. Values taken straight from the events are
     * compared exactly.
     */
    private static final double EPSILON = 1e-6;

    @BeforeAll
    static void setUpAll() throws Exception {
        Files.createDirectories(testOutputDir);

        // x and y on actend give a trip's start point and on actstart its end point. p3 has no
        // actstart, so its trip is never completed.
        String xmlContent = """
            <?xml version="1.0" encoding="utf-8"?>
            <events version="1.0">
                <!-- P1: Trip von links nach rechts -->
                <event time="100.0" type="actend" person="p1" link="l1" actType="home" x="10.0" y="20.0"/>
                <event time="110.0" type="departure" person="p1" link="l1" legMode="walk"/>
                <event time="210.0" type="actstart" person="p1" link="l2" actType="work" x="110.0" y="20.0"/>
                
                <!-- P2: Trip von oben nach unten -->
                <event time="300.0" type="actend" person="p2" link="l3" actType="shop" x="50.0" y="50.0"/>
                <event time="310.0" type="departure" person="p2" link="l3" legMode="car"/>
                <event time="360.0" type="actstart" person="p2" link="l4" actType="leisure" x="50.0" y="-50.0"/>
                
                <!-- P3: Stuck Agent, startet aber kommt nie an -->
                <event time="400.0" type="actend" person="p3" link="l5" actType="err" x="0.0" y="0.0"/>
                <event time="410.0" type="departure" person="p3" link="l5" legMode="bike"/>
            </events>""";
        // Default write options overwrite any earlier file from a previous run.
        Files.write(eventsFile, xmlContent.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void testPersonMovementHandlerLogic() {
        PersonMovementHandler handler = new PersonMovementHandler();
        EventsProcessorNormal eventsManager = new EventsProcessorNormal();
        eventsManager.addProcessor(handler);

        EventsReader reader = new EventsReader(eventsManager);
        Id<Person> p1Id = Id.createIdForPerson("p1");
        Id<Person> p2Id = Id.createIdForPerson("p2");
        Id<Person> p3Id = Id.createIdForPerson("p3");
        
        // This network has no links. It is passed only to the state queries, which here rely on
        // the event coordinates.
        Network network = new Network(); // Leeres Netzwerk, keine Bewegung zwischen Links relevant
        reader.readFile(eventsFile.toString());
        // Called after the whole file has been read and before any query.
        handler.finishProcessing();

        // --- TESTFÄLLE ---

        // 1. Testfall: Bewegungshistorie korrekt?
        List<PersonMovementHandler.PersonFromEventsLegInfo> p1History = handler.getMovementHistory(p1Id);
        assertNotNull(p1History, "Für p1 sollte eine Bewegungshistorie existieren.");
        // p1 has one actend/departure/actstart sequence, so one leg is expected.
        assertEquals(1, p1History.size(), "p1 sollte genau einen abgeschlossenen Trip haben.");
        PersonMovementHandler.PersonFromEventsLegInfo p1Leg = p1History.get(0);
        // The departure time is taken from the departure event at 110.0, not from the actend at
        // 100.0.
        assertEquals(110.0, p1Leg.departureTime());
        assertEquals(210.0, p1Leg.arrivalTime());
        assertEquals("walk", p1Leg.mode());
        // Start x comes from the actend coordinates (10, 20), and end x from the actstart
        // coordinates (110, 20).
        assertEquals(10.0, p1Leg.start().getX());
        assertEquals(110.0, p1Leg.end().getX());

        // A person without a completed trip yields null, not an empty list.
        assertNull(handler.getMovementHistory(p3Id), "Der 'stuck agent' p3 sollte keine abgeschlossene Bewegung haben.");

        // 2. Testfall: Interpolierter Personen-Status mitten im Trip
        PersonMovementHandler.RenderablePerson p1State = handler.getPersonStateAtTime(p1Id, 160.0, network);
        // At 160 s the fraction is (160 - 110) / (210 - 110) = 0.5, which puts p1 halfway from
        // (10, 20) to (110, 20).
        assertNotNull(p1State);
        assertEquals(60.0, p1State.x(), EPSILON, "X-Koordinate auf halber Strecke sollte 10 + 100/2 = 60 sein.");
        assertEquals(20.0, p1State.y(), EPSILON, "Y-Koordinate sollte sich nicht ändern.");
        // With a movement of (100, 0), the expected angle matches atan2(dy, dx) = atan2(0, 100) =
        // 0.
        assertEquals(0.0, p1State.angle(), EPSILON, "Winkel bei Bewegung nach rechts sollte 0 sein.");

        // At 335 s the fraction is (335 - 310) / (360 - 310) = 0.5 along p2's movement from (50,
        // 50) to (50, -50).
        PersonMovementHandler.RenderablePerson p2State = handler.getPersonStateAtTime(p2Id, 335.0, network);
        assertNotNull(p2State);
        assertEquals(50.0, p2State.x(), EPSILON, "X-Koordinate sollte sich nicht ändern.");
        assertEquals(0.0, p2State.y(), EPSILON, "Y-Koordinate auf halber Strecke sollte 50 + (-100)/2 = 0 sein.");
        // A movement of (0, -100) gives atan2(-100, 0) = -PI/2, the same convention as for p1.
        assertEquals(-Math.PI / 2.0, p2State.angle(), EPSILON, "Winkel bei Bewegung nach unten sollte -PI/2 sein.");

        // 3. Testfall: Grenzfälle außerhalb der Bewegung
        assertNull(handler.getPersonStateAtTime(p1Id, 50.0, network), "Vor dem Trip sollte die Person nicht auf der Strecke sein.");
        // 250 s is after the arrival at 210, so p1 is no longer moving.
        assertNull(handler.getPersonStateAtTime(p1Id, 250.0, network), "Nach dem Trip sollte die Person nicht mehr auf der Strecke sein.");

        // 4. Testfall: Envelope-basierte Abfrage korrekt?
        Envelope p1Envelope = new Envelope(0, 120, 15, 25);
        // JTS Envelope(x1, x2, y1, y2) spans x 0..120 and y 15..25. p1 at (60, 20) lies inside,
        // and p2 has not departed yet at 160 s.
        List<PersonMovementHandler.RenderablePerson> visibleP1 = handler.getVisiblePersonPositionsAtTime(160.0, p1Envelope);
        assertEquals(1, visibleP1.size(), "Zur Zeit 160s sollte genau eine Person im Envelope sichtbar sein.");
        assertEquals(p1Id, visibleP1.get(0).id());

        List<PersonMovementHandler.RenderablePerson> visibleNone = handler.getVisiblePersonPositionsAtTime(335.0, p1Envelope);
        // At 335 s p1 has arrived, and p2 at (50, 0) lies below the envelope's y range of 15..25.
        assertTrue(visibleNone.isEmpty(), "Zur Zeit 335s sollte keine Person im p1-Envelope sichtbar sein.");
        
        Envelope emptyEnvelope = new Envelope(500, 600, 500, 600);
        List<PersonMovementHandler.RenderablePerson> visibleEmpty = handler.getVisiblePersonPositionsAtTime(160.0, emptyEnvelope);
        // No point of any trip comes near x or y 500..600, so the result is empty at any query
        // time.
        assertTrue(visibleEmpty.isEmpty(), "In einem leeren Envelope sollte nie eine Person gefunden werden.");
    }
}
