/*
 * Checks that LinkVolumeCounter counts vehicles, vehicles per network mode and occupants on one
 * link, and that it fills hourly and 15-minute aggregates, including a block-average speed. A
 * one-time setup writes an events XML file. The test then builds a one-link network, hands it to
 * the counter and registers the counter with an EventsProcessorNormal. An EventsReader replays the
 * file into that processor. After finishProcessing, the test compares the counter's totals, its
 * per-time attributes and its time series against values worked out by hand from the event
 * timestamps and the link's length and freespeed.
 */
package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.EventsReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.simulationEvents.EventsProcessorNormal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test-Suite für den LinkVolumeCounter.
 */
class LinkVolumeCounterTest {

    /**
     * The path is relative, so it resolves against the JVM working directory. The other analysis
     * tests write into the same directory, each under its own file name.
     */
    private static final Path testOutputDir = Paths.get("test/output/de/quavario/analysis");
    private static final Path eventsFile = testOutputDir.resolve("counter_test_events.xml");

    @BeforeAll
    static void setUpAll() throws Exception {
        // createDirectories does not fail when the directory already exists, so repeated runs do
        // not fail here.
        Files.createDirectories(testOutputDir);

        // Events are grouped per vehicle rather than sorted by time, so timestamps fall back to
        // 0.0 at each group. The bus is identified through TransitDriverStarts, and driver1 boards
        // it before p2 and p3. Its group ends with the link exit and has no leaves-traffic event.
        String xmlContent = """
            <?xml version="1.0" encoding="utf-8"?>
            <events version="1.0">
                <!-- Car 1: 1 Person, normale Geschwindigkeit -->
                <event time="0.0" type="vehicle enters traffic" person="p1" link="start" vehicle="car1" networkMode="car"/>
                <event time="10.0" type="PersonEntersVehicle" person="p1" vehicle="car1"/>
                <event time="28800.0" type="entered link" vehicle="car1" link="link1"/>
                <event time="28850.0" type="left link" vehicle="car1" link="link1"/>
                <event time="28900.0" type="vehicle leaves traffic" person="p1" link="end" vehicle="car1" networkMode="car"/>
                
                <!-- Car 2: 1 Person, extrem schnell, nur 1 Sekunde auf dem Link -->
                <event time="0.0" type="vehicle enters traffic" person="p4" link="start" vehicle="car2" networkMode="car"/>
                <event time="15.0" type="PersonEntersVehicle" person="p4" vehicle="car2"/>
                <event time="28810.0" type="entered link" vehicle="car2" link="link1"/>
                <event time="28811.0" type="left link" vehicle="car2" link="link1"/>
                <event time="28820.0" type="vehicle leaves traffic" person="p4" link="end" vehicle="car2" networkMode="car"/>
                
                <!-- Bus 1: 1 PT-Fahrer, 2 Passagiere, sehr langsam -->
                <event time="0.0" type="TransitDriverStarts" driverId="driver1" vehicleId="bus1"/>
                <event time="10.0" type="PersonEntersVehicle" person="driver1" vehicle="bus1"/>
                <event time="20.0" type="vehicle enters traffic" person="driver1" link="start" vehicle="bus1" networkMode="pt"/>
                <event time="30.0" type="PersonEntersVehicle" person="p2" vehicle="bus1"/>
                <event time="35.0" type="PersonEntersVehicle" person="p3" vehicle="bus1"/>
                <event time="29100.0" type="entered link" vehicle="bus1" link="link1"/>
                <event time="29200.0" type="left link" vehicle="bus1" link="link1"/>
            </events>""";
        // Files.write with default options creates or truncates the file, so each run starts from
        // this exact content.
        Files.write(eventsFile, xmlContent.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void testLinkVolumeCounterLogic() {
        // The string must match the link attribute "link1" in the XML, or no event would be
        // attributed to this link.
        Id<Link> link1Id = Id.createIdForLink("link1");

        Network network = new Network();
        Id<Node> startNodeId = Id.createIdForNode("node_start");
        Id<Node> endNodeId = Id.createIdForNode("node_end");
        // Both nodes are built only to give the link its endpoints. No other link or node is added
        // to the network.
        Link link = new Link(link1Id, new Node(startNodeId, null), new Node(endNodeId, null));

        // Länge 500m, Freespeed 15 m/s -> Minimale Reisezeit = 33.33 Sekunden
        link.setLengthMeters(500.0);
        link.setFreespeed(15.0);
        // Putting the link into the network's link map is the only way the test gives the counter
        // this length and freespeed, which the speed expectation depends on.
        network.getLinks().put(link1Id, link);

        LinkVolumeCounter counter = new LinkVolumeCounter();
        // The network is set before any events are read, because speeds are computed from link
        // data.
        counter.setNetwork(network);

        EventsProcessorNormal eventsManager = new EventsProcessorNormal();
        eventsManager.addProcessor(counter);

        EventsReader reader = new EventsReader(eventsManager);
        reader.readFile(eventsFile.toString());
        // This is called after the whole file is read and before any query. The assertions below
        // read the aggregated results it leaves behind.
        counter.finishProcessing();

        // --- TESTFÄLLE ---

        // 1. Gesamtes Fahrzeugvolumen auf dem Link
        // LinkVolumeCounter z\u00e4hlt jegliches Fahrzeug (inklusive Busse).
        assertEquals(3, counter.getTotalVolumeForLink(link1Id),
                "Es sollten insgesamt 3 Fahrzeuge auf dem Link gewesen sein.");

        // 2. Fahrzeugvolumen nach Netzwerkmodus
        assertEquals(2, counter.getTotalVolumeForLink(link1Id, "car"),
                "Es sollte genau 2 Autos geben.");
        // The mode comes from networkMode on each vehicle's enters-traffic event: car1 and car2
        // are "car", and bus1 is "pt".
        assertEquals(1, counter.getTotalVolumeForLink(link1Id, "pt"),
                "Es sollte genau 1 Bus geben.");

        // 3. Gesamtes Passagiervolumen auf dem Link (InsassenCount)
        // Car1 (1) + Car2 (1) + Bus1 (2) = 4 Passagiere. Driver wird hier nicht mitgezählt!
        assertEquals(4, counter.getTotalPassengersForLink(link1Id),
                "Es sollten 4 Personen gezählt werden (PT Fahrer exkludiert).");

        // 4. Aggregations-Check: Sind alle in der Stunde ab 28800s (Stunde 8)?
        Integer volHour = counter.getAttributeAtTime(link1Id, "volume_hour", 28800.0);
        // 28800 s / 3600 = hour 8. The entries at 28800, 28810 and 29100 all fall in [28800,
        // 32400).
        assertEquals(3, volHour, "In der Stunde ab 28800s sollten alle 3 Fahrzeuge erfasst sein.");

        Integer ptVol15min = counter.getAttributeAtTime(link1Id, "volume_15min_pt", 28800.0);
        // The 15-minute block starting at 28800 covers [28800, 29700), so the bus entry at 29100
        // still falls inside it.
        assertEquals(1, ptVol15min, "In der 15-Minuten-Periode sollte 1 PT-Fahrzeug sein.");

        Integer passengers15min = counter.getAttributeAtTime(link1Id, "passengers_15min", 28800.0);
        // All link entries fall in the same 15-minute block, so the block total equals the
        // whole-run total of 4 checked above.
        assertEquals(4, passengers15min, "In der 15-Min-Periode sollten 4 Insassen (2 Car, 2 PT) erfasst sein.");

        // 5. Durchschnittsgeschwindigkeit prüfen
        // Car1: 28850 - 28800 = 50s -> 500m / 50s = 10 m/s
        // Car2: 28811 - 28810 = 1s, liegt unter der minimalen Reisezeit und wird auf 33.33s gekappt -> 15 m/s
        // Bus1: 29200 - 29100 = 100s -> 5 m/s
        // Average = 10 m/s

        Integer averageSpeed = counter.getAttributeAtTime(link1Id, "speed_15min", 28800.0);
        // Checked first so that a missing attribute fails with a clear null message instead of
        // inside the value comparison.
        assertNotNull(averageSpeed);
        // (10 + 15 + 5) / 3 = 10 exactly, so the Integer result does not depend on how the counter
        // rounds.
        assertEquals(10, averageSpeed, "Die Durchschnittsgeschwindigkeit sollte exakt 10 m/s betragen (Freespeed-Capping griff ein).");

        // 6. Zeitserie prüfen: Existiert ein "volume_15min" Buffer mit den Daten?
        Map<Double, Integer> timeSeries = counter.getLinkVolumeTimeSeries(link1Id, "volume_15min");
        // Keys are block start times as Double, so the lookup below has to use 28800.0 and not an
        // int.
        assertNotNull(timeSeries);
        // Alle Einfahrten liegen im 15-Minuten-Block ab 28800s
        assertTrue(timeSeries.containsKey(28800.0));
        // Each entry counts vehicles, not occupants, so the value is 3 even though 4 occupants
        // passed.
        assertEquals(3, timeSeries.get(28800.0));

        // 7. The speed series holds the block's average speed, not its vehicle count.
        assertEquals(Map.of(28800.0, 10), counter.getLinkVolumeTimeSeries(link1Id, "speed_15min"));
    }
}
