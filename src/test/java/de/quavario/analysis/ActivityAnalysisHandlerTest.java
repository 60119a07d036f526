/*
 * Writes a small events XML fixture once, feeds it through EventsReader into an
 * EventsProcessorNormal that forwards each event to ActivityAnalysisHandler, and then checks what
 * the handler answers. The handler is checked for known activity types, the latest event time,
 * where a person is at a given time, timeline deltas and spatial queries. The delta calls at 10,
 * 600, 1050 and 2200 seconds run in that order against one handler, and the expected counts only
 * hold if each delta covers the span since the previous call. The spatial queries in turn depend
 * on the delta calls made just before them.
 */
package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.EventsReader;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.simulationEvents.EventsProcessorNormal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Envelope;

class ActivityAnalysisHandlerTest {

    /**
     * Relative path, so the fixture lands under whatever working directory the test runner uses.
     */
    private static final Path TEST_OUTPUT_DIR = Paths.get("test/output/de/quavario/analysis");
    private static final Path EVENTS_FILE = TEST_OUTPUT_DIR.resolve("activity_test_events.xml");

    @BeforeAll
    static void setUpAll() throws Exception {
        // Runs once before any test; createDirectories does nothing if the folder already exists,
        // so repeated runs do not fail here.
        Files.createDirectories(TEST_OUTPUT_DIR);

        // The declaration line sits at the least indentation, so after the text block strips
        // incidental whitespace it starts at column 0. An XML parser needs that. The p2 event at
        // 500s comes after the 2100s event in file order, so file order is not time order.
        String xmlContent = """
            <?xml version="1.0" encoding="utf-8"?>
            <events version="1.0">
                <!-- p1: Startet Home -->
                <event time="0.0" type="actstart" person="p1" link="link1" actType="home" x="10.0" y="10.0"/>
                <!-- p1: Beendet Home -->
                <event time="1000.0" type="actend" person="p1" link="link1" actType="home" x="10.0" y="10.0"/>
            
                <!-- p1: Fährt mit Vehikel -->
                <event time="1100.0" type="PersonEntersVehicle" person="p1" vehicle="veh1"/>
                <event time="2000.0" type="PersonLeavesVehicle" person="p1" vehicle="veh1"/>
            
                <!-- p1: Startet Work -->
                <event time="2100.0" type="actstart" person="p1" link="link2" actType="work" x="100.0" y="100.0"/>
            
                <!-- p2: Beendet Sleep ohne vorheriges ActStart (simuliert Start um t=0) -->
                <event time="500.0" type="actend" person="p2" link="link3" actType="sleep" x="50.0" y="50.0"/>
            </events>""";
        // Default write options create or truncate the file, so each run replaces the previous
        // fixture completely.
        Files.write(EVENTS_FILE, xmlContent.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void testActivityAnalysisLogic() {
        Network network = new Network();
        // An empty Network is enough here, because every event carries its own x and y
        // coordinates.
        ActivityAnalysisHandler handler = new ActivityAnalysisHandler(network);

        // Konfiguriere den Event-Reader und Ausführer
        EventsProcessorNormal eventsManager = new EventsProcessorNormal();
        // The handler must be registered before reading starts, otherwise the reader's events
        // reach no processor.
        eventsManager.addProcessor(handler);
        EventsReader reader = new EventsReader(eventsManager);

        Id<Person> p1Id = Id.createIdForPerson("p1");
        Id<Person> p2Id = Id.createIdForPerson("p2");
        Id<Vehicle> veh1Id = Id.createIdForVehicle("veh1");

        reader.readFile(EVENTS_FILE.toString());
        // Called after the whole file is read and before any query, so that all of the following
        // results are computed on the complete event set.
        handler.finishProcessing();

        // =========================================================================
        // TEST 1: Grundstruktur und Zeitachse
        // =========================================================================
        Set<String> knownTypes = handler.getKnownActivityTypes();
        Assertions.assertTrue(knownTypes.contains("home"), "Aktivitätstyp 'home' sollte erkannt werden.");
        Assertions.assertTrue(knownTypes.contains("work"), "Aktivitätstyp 'work' sollte erkannt werden.");
        Assertions.assertTrue(knownTypes.contains("sleep"), "Aktivitätstyp 'sleep' sollte erkannt werden.");
        // 2100 is the largest event time in the fixture (p1's work start), even though the 500s
        // event appears later in the file.
        Assertions.assertEquals(2100.0, handler.getMaxTime(), "Die maximale erfasste Zeit sollte 2100s sein.");

        // =========================================================================
        // TEST 2: Personen-Positionen abrufen (Warmstart & Fahrzeugintegration)
        // =========================================================================
        // Person 1 sollte bei 500s zu Hause sein
        Object locP1Home = handler.getPersonLocation(p1Id, 500.0);
        // p1's home runs from 0 to 1000s, so 500s falls inside it.
        Assertions.assertTrue(locP1Home instanceof ActivityAnalysisHandler.PersonActivityInfo);
        Assertions.assertEquals("home", ((ActivityAnalysisHandler.PersonActivityInfo) locP1Home).actType());

        // Person 2 sollte um 400s den Warm-Start Status 'sleep' besitzen
        Object locP2Sleep = handler.getPersonLocation(p2Id, 400.0);
        // p2 only has an actend at 500s, so at 400s the handler must treat sleep as having been
        // active since the start.
        Assertions.assertTrue(locP2Sleep instanceof ActivityAnalysisHandler.PersonActivityInfo);
        Assertions.assertEquals("sleep", ((ActivityAnalysisHandler.PersonActivityInfo) locP2Sleep).actType());

        // Person 1 sollte um 1500s im Fahrzeug veh1 sitzen
        Object locP1Vehicle = handler.getPersonLocation(p1Id, 1500.0);
        Assertions.assertNotNull(locP1Vehicle);
        // Between entering at 1100s and leaving at 2000s the location is the vehicle Id itself
        // rather than an activity record; the check relies on Id equality, not identity.
        Assertions.assertEquals(veh1Id, locP1Vehicle, "Person p1 sollte um 1500s im Fahrzeug veh1 sein.");

        // Person 1 sollte nach Ankunft bei t=2500s wieder bei 'work' sein
        Object locP1Work = handler.getPersonLocation(p1Id, 2500.0);
        // Work starts at 2100s and never ends, so 2500s is still inside it.
        Assertions.assertTrue(locP1Work instanceof ActivityAnalysisHandler.PersonActivityInfo);
        Assertions.assertEquals("work", ((ActivityAnalysisHandler.PersonActivityInfo) locP1Work).actType());

        // =========================================================================
        // TEST 3: Delta-Abfrage für exakte UI-Zeitsprünge
        // =========================================================================
        // Bei t=10s (inkrementelle Vorwärts-Bewegung von Start)
        ActivityAnalysisHandler.ActivityDelta delta1 = handler.getTimelineDelta(10.0, true);
        // Up to 10s, p1's home (started at 0) and p2's assumed sleep start both count, giving 2
        // started and none ended.
        Assertions.assertEquals(2, delta1.started().size(), "Zwei Aktivitäten sollten bei t=10s gestartet sein.");
        Assertions.assertEquals(0, delta1.ended().size(), "Noch keine Aktivität sollte bei t=10s beendet sein.");

        // Bei t=600s (sleep von p2 endet vor dem Ende von home von p1)
        ActivityAnalysisHandler.ActivityDelta delta2 = handler.getTimelineDelta(600.0, true);
        Assertions.assertEquals(0, delta2.started().size());
        // From 10s to 600s the only change is p2's sleep ending at 500s; home was already
        // reported, so nothing new starts.
        Assertions.assertEquals(1, delta2.ended().size());
        Assertions.assertEquals("sleep", delta2.ended().get(0).actType());

        // =========================================================================
        // TEST 4: Quadtree-Rendering & Fallback-Verhalten
        // =========================================================================
        // Quadtree abfragen für den Bereich um das 'home' der Person 1 (Koordinaten 10, 10)
        Envelope visibleArea = new Envelope(0, 20, 0, 20);
        List<ActivityAnalysisHandler.PersonActivityInfo> visibleActs = handler.getVisibleActivities(visibleArea);

        // The box 0..20 contains home at (10,10) but not sleep at (50,50) nor work at (100,100).
        Assertions.assertEquals(1, visibleActs.size(), "Im Quadranten (0-20,0-20) sollte genau 1 Aktivität gefunden werden.");
        Assertions.assertEquals("home", visibleActs.get(0).actType());

        // Fallback-Test: Zeitsprung im Timeslider -> ActEnd von Person 1 bei 1000s abarbeiten (inkrementeller Modus)
        ActivityAnalysisHandler.ActivityDelta deltaNoSync = handler.getTimelineDelta(1050.0, false);
        // From 600s to 1050s, p1's home end at 1000s is the only event, passed here with false as
        // the second argument.
        Assertions.assertEquals(1, deltaNoSync.ended().size(), "Home-Aktivität sollte beendet sein.");

        // Quadtree abfragen -> Muss im Fallback-Modus leer sein!
        List<ActivityAnalysisHandler.PersonActivityInfo> fallbackActs = handler.getVisibleActivities(visibleArea);
        // After that call the earlier box query must no longer return home.
        Assertions.assertTrue(fallbackActs.isEmpty(), "Aktivitätenliste sollte nach ActEnd (im Fallback-Modus) leer sein.");

        // =========================================================================
        // TEST 5: Automatisches Quadtree-Resynchronisieren bei Zeitsprung
        // =========================================================================
        // Zeitsprung vorwärts an t=2200 (Person p1 befindet sich ab t=2100 im 'work')
        ActivityAnalysisHandler.ActivityDelta deltaReSync = handler.getTimelineDelta(2200.0, true);
        // From 1050s to 2200s, the work start at 2100s is the only new start, this time passed
        // with true.
        Assertions.assertEquals(1, deltaReSync.started().size(), "Work-Aktivität sollte bei t=2100s als gestartet gemeldet werden.");
        Assertions.assertEquals("work", deltaReSync.started().get(0).actType());

        // Quadtree abfragen -> nach dem Resync sollte der Quadtree
        // die aktive 'work'-Aktivität in der Umgebung von 100, 100 finden!
        Envelope workArea = new Envelope(90, 110, 90, 110);
        List<ActivityAnalysisHandler.PersonActivityInfo> workActs = handler.getVisibleActivities(workArea);

        // Work at (100,100) lies inside 90..110, so after the call with true the query finds
        // exactly that one activity.
        Assertions.assertEquals(1, workActs.size(), "Die neue Work-Aktivität sollte erfolgreich via Quadtree (Resync) gefunden werden.");
        Assertions.assertEquals("work", workActs.get(0).actType());
    }
}
