package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Loading another events file into a layer that holds events (Replace layer) reads the new file. */
class EventsReplaceTest {

    @TempDir
    Path dir;

    @Test
    void replacingALayerReadsTheNewFile() throws Exception {
        Network network = new Network();
        Node n1 = new Node(Id.createIdForNode("n1"), new MStudioCoord(0, 0));
        Node n2 = new Node(Id.createIdForNode("n2"), new MStudioCoord(500, 0));
        network.addNode(n1);
        network.addNode(n2);
        network.addLink(new Link(Id.createIdForLink("l1"), n1, n2));
        Set<EventsProcessing.AnalysisOption> options = EnumSet.of(EventsProcessing.AnalysisOption.LINK_VOLUMES);

        EventsProcessing layer = new EventsProcessing();
        File first = events("first.xml", "car1");
        layer.parseEventsFile(first, options, null, network, null, null, null);
        layer.setSourceFile(first);
        File second = events("second.xml", "car1", "car2");
        layer.parseEventsFile(second, options, null, network, null, null, null);

        assertEquals(2, layer.getTotalDailyLinkVolume(Id.createIdForLink("l1")));
    }

    private File events(String name, String... vehicles) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n");
        for (String vehicle : vehicles) {
            xml.append("<event time=\"120.0\" type=\"entered link\" vehicle=\"").append(vehicle).append("\" link=\"l1\"/>\n");
        }
        Path file = dir.resolve(name);
        Files.writeString(file, xml.append("</events>\n"));
        return file.toFile();
    }
}
