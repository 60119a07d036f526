/*
 * Builds a one-link network and a short events file in a temporary folder, parses the file into an
 * EventsProcessing layer with a chosen set of analysis options, and checks the analyses that
 * result. The first test saves the layer, loads it back and calls reattach with the network before
 * querying, because the speed query at the end depends on that network. The second passes a time
 * window as the last two parse arguments and checks that events outside it are dropped. The third
 * parses a second file into the same layer and expects its results to replace those of the first,
 * not add to them.
 */
package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.signals.SignalGroupState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An events layer as the program builds it: parsed from an events file with
 * {@link EventsProcessing#parseEventsFile}, saved with {@link EventsProcessing#saveToFile} and read
 * back with {@link EventsProcessing#loadFromFile}.
 */
class EventsProcessingTest {

    @TempDir
    Path dir;

    @Test
    void savedLayerLoadsBackWithItsAnalyses() throws Exception {
        Network network = network();
        Path events = events();

        EventsProcessing layer = new EventsProcessing();
        layer.setName("run 1");
        // Name and vehicle size are set before parsing and compared after loading, so they must be
        // part of the saved state.
        layer.setVehicleSize(55.0);
        // The last two arguments, null here, are the window bounds that the next test sets to 110
        // and 160; with null the work activity at 190 is still seen.
        layer.parseEventsFile(events.toFile(), EnumSet.of(EventsProcessing.AnalysisOption.LINK_VOLUMES,
                        EventsProcessing.AnalysisOption.ACTIVITIES, EventsProcessing.AnalysisOption.VEHICLE_MOVEMENTS,
                        EventsProcessing.AnalysisOption.SIGNALS),
                null, network, null, null, null);

        File saved = dir.resolve("events_layer.bin.gz").toFile();
        layer.saveToFile(saved);
        EventsProcessing loaded = EventsProcessing.loadFromFile(saved);
        // The speed query at the end relies on the network handed over here.
        loaded.reattach(network, null);

        assertEquals("run 1", loaded.getName());
        assertEquals(55.0, loaded.getVehicleSize());
        assertEquals(layer.getLoadedOptions(), loaded.getLoadedOptions());
        assertEquals(layer.getMinTime(), loaded.getMinTime());
        assertEquals(layer.getMaxTime(), loaded.getMaxTime());
        // car1 enters l1 once, at 120, so the link's volume is 1.
        assertEquals(1, loaded.getTotalDailyLinkVolume(Id.createIdForLink("l1")));
        assertTrue(loaded.getKnownActivityTypes().contains("work"));
        assertTrue(loaded.isVehicleTracked(Id.createIdForVehicle("car1")));
        // At 140 car1 is between entering l1 at 120 and leaving it at 170, so it has a position.
        assertFalse(loaded.getVehiclePositionsAtTime(140.0, network).isEmpty());
        // The group switched to GREEN at 150 and nothing changes it later, so 160 reads GREEN.
        assertEquals(SignalGroupState.GREEN, loaded.getSignalStates().stateAt("s1", "g1", 160.0));
        // The speed needs the network that reattach hands back: 500 m in 50 s.
        assertEquals(10.0, (Double) loaded.getVehicleAttributeFromEventsAtTime(Id.createIdForVehicle("car1"), "speed", 140.0), 1e-9);
    }

    @Test
    void timeWindowKeepsOnlyItsEventsAndStartsAtItsBeginning() throws Exception {
        Network network = network();
        EventsProcessing layer = new EventsProcessing();
        layer.parseEventsFile(events().toFile(), EnumSet.of(EventsProcessing.AnalysisOption.LINK_VOLUMES,
                        EventsProcessing.AnalysisOption.ACTIVITIES, EventsProcessing.AnalysisOption.SIGNALS),
                null, network, null, 110.0, 160.0);

        // The file starts at 100, but the layer's minimum time is the window start.
        assertEquals(110.0, layer.getMinTime());
        assertEquals(1, layer.getTotalDailyLinkVolume(Id.createIdForLink("l1")));
        assertEquals(SignalGroupState.GREEN, layer.getSignalStates().stateAt("s1", "g1", 160.0));
        // The activities before and after the window are not seen.
        assertTrue(layer.getKnownActivityTypes().isEmpty(), layer.getKnownActivityTypes().toString());
        // Only the three requested options are recorded as loaded, and VEHICLE_MOVEMENTS is not
        // among them.
        assertEquals(3, layer.getLoadedOptions().size());
    }

    /** Loading another events file into a layer that holds events (Replace layer) reads the new file. */
    @Test
    void replacingALayerReadsTheNewFile() throws Exception {
        Network network = network();
        EnumSet<EventsProcessing.AnalysisOption> options = EnumSet.of(EventsProcessing.AnalysisOption.LINK_VOLUMES);
        EventsProcessing layer = new EventsProcessing();
        File first = events().toFile();
        layer.parseEventsFile(first, options, null, network, null, null, null);
        // Records the first file as the layer's source, as the layer would after a normal load.
        layer.setSourceFile(first);

        Path second = dir.resolve("second.xml");
        Files.writeString(second, """
            <?xml version="1.0" encoding="utf-8"?>
            <events version="1.0">
                <event time="120.0" type="entered link" vehicle="car1" link="l1"/>
                <event time="130.0" type="entered link" vehicle="car2" link="l1"/>
            </events>""", StandardCharsets.UTF_8);
        layer.parseEventsFile(second.toFile(), options, null, network, null, null, null);

        // The first file put one entry on l1 and the second file put two; 2 means the first file's
        // count was discarded, while 3 would mean the results were added.
        assertEquals(2, layer.getTotalDailyLinkVolume(Id.createIdForLink("l1")));
    }

    /**
     * Two nodes 500 apart, joined by link l1 of length 500 and freespeed 10; the 500 m length is
     * what the speed check divides by.
     */
    private static Network network() {
        Network network = new Network();
        Node n1 = new Node(Id.createIdForNode("n1"), new MStudioCoord(0, 0));
        Node n2 = new Node(Id.createIdForNode("n2"), new MStudioCoord(500, 0));
        network.addNode(n1);
        network.addNode(n2);
        Link link = new Link(Id.createIdForLink("l1"), n1, n2);
        link.setLengthMeters(500.0);
        link.setFreespeed(10.0);
        network.addLink(link);
        return network;
    }

    /**
     * Writes one trip of person p1 in car1 over l1: leaving home at 100, on the link from 120 to
     * 170, and starting work at 190, with group g1 of system s1 turning GREEN at 150.
     */
    private Path events() throws Exception {
        Path events = dir.resolve("events.xml");
        Files.writeString(events, """
            <?xml version="1.0" encoding="utf-8"?>
            <events version="1.0">
                <event time="100.0" type="actend" person="p1" link="l1" actType="home" x="0.0" y="0.0"/>
                <event time="100.0" type="vehicle enters traffic" person="p1" link="l1" vehicle="car1" networkMode="car"/>
                <event time="110.0" type="PersonEntersVehicle" person="p1" vehicle="car1"/>
                <event time="120.0" type="entered link" vehicle="car1" link="l1"/>
                <event time="150.0" type="signalGroupStateChanged" signalSystemId="s1" signalGroupId="g1" signalGroupState="GREEN"/>
                <event time="170.0" type="left link" vehicle="car1" link="l1"/>
                <event time="180.0" type="vehicle leaves traffic" person="p1" link="l1" vehicle="car1" networkMode="car"/>
                <event time="190.0" type="actstart" person="p1" link="l1" actType="work" x="500.0" y="0.0"/>
            </events>""", StandardCharsets.UTF_8);
        return events;
    }
}
