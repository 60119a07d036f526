/*
 * Loads a counts XML file into a CountsManager over a one-link network and checks the volume
 * lookups by time and by mode, the time range, the known modes and the spatial index. It then
 * removes and re-adds a station and exports with a coordinate transform before reading the export
 * back. A second test adds two stations for one link.
 */
package de.quavario.studio.counts;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Envelope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "Load Counts..." into a counts layer over a network, the volumes it shows, and "Export Counts...". */
class CountsLayerTest {

    /**
     * Station "ab" matches the network link and has car volumes at 3600 and 7200 plus a bike
     * volume at 3600, besides a velocity series. Station "gone" names no link; the final "" gives
     * the text a trailing newline.
     */
    private static final String COUNTS = String.join("\n",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
            "<counts xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"counts_v2.xsd\"",
            "  name=\"test\" source=\"manual\" year=\"2024\">",
            "  <location refId=\"ab\" name=\"Bridge\" x=\"500.0\" y=\"0.0\">",
            "    <measurements type=\"volumes\" networkMode=\"car\" interval=\"3600\">",
            "      <value t=\"3600\" val=\"100.0\" /><value t=\"7200\" val=\"250.0\" />",
            "    </measurements>",
            "    <measurements type=\"volumes\" networkMode=\"bike\" interval=\"3600\">",
            "      <value t=\"3600\" val=\"20.0\" />",
            "    </measurements>",
            "    <measurements type=\"velocities\" networkMode=\"car\" interval=\"3600\">",
            "      <value t=\"0\" val=\"48.0\" />",
            "    </measurements>",
            "  </location>",
            "  <location refId=\"gone\" name=\"Off network\"/>",
            "</counts>", "");

    @Test
    void countsLoadOntoTheNetworkShowVolumesOverTimeAndExport(@TempDir Path dir) throws Exception {
        Network network = new Network();
        Node a = new Node(Id.createIdForNode("a"), new MStudioCoord(0, 0));
        Node b = new Node(Id.createIdForNode("b"), new MStudioCoord(1000, 0));
        network.addNode(a);
        network.addNode(b);
        Link ab = new Link(Id.createIdForLink("ab"), a, b);
        ab.setAllowedModes(Set.of("car"));
        network.addLink(ab);

        File file = dir.resolve("counts.xml").toFile();
        Files.writeString(file.toPath(), COUNTS);
        CountsManager layer = new CountsManager(network, "Counts");
        // The second argument receives messages, which this test ignores.
        layer.loadCounts(file, s -> { });

        // Both locations are stored, including "gone", even though it never reaches the map.
        assertEquals(2, layer.getCounts().getCounts().size());
        CountStation bridge = layer.getCounts().getCounts().get(Id.createIdForLink("ab"));
        // Volumes of all modes add up, held from their bin on; before the first bin the first value counts.
        assertEquals(120.0, layer.getVolumeAtTime(bridge, 5000));
        assertEquals(270.0, layer.getVolumeAtTime(bridge, 9000));
        assertEquals(120.0, layer.getVolumeAtTime(bridge, 0));
        // Only the car series counts here, and a mode without a series gives 0.
        assertEquals(250.0, layer.getVolumeAtTimeForMode(bridge, "car", 9000));
        assertEquals(0.0, layer.getVolumeAtTimeForMode(bridge, "bus", 9000));
        assertEquals(0.0, layer.getMinTime());
        assertEquals(7200.0, layer.getMaxTime());
        // The modes come from the networkMode of the volume series, car and bike.
        assertEquals(Set.of("car", "bike"), layer.getKnownModes());
        // Only the station on a link of the network is on the map, at the link's position.
        assertEquals(1, layer.getSpatialIndex().query(new Envelope(-1e6, 1e6, -1e6, 1e6)).size());

        // Removing and re-adding a station updates the map, and the export reads back the same.
        layer.removeCountStation(bridge);
        assertTrue(layer.getSpatialIndex().query(new Envelope(-1e6, 1e6, -1e6, 1e6)).isEmpty());
        layer.addCountStation(bridge);
        File out = dir.resolve("out.xml.gz").toFile();
        // The transform adds 10 to x on export, so the station at x 500 is written, and read back,
        // at 510.
        layer.saveCounts(out, c -> new MStudioCoord(c.getX() + 10, c.getY()));
        CountsManager reloaded = new CountsManager(network, "Reloaded");
        reloaded.loadCounts(out, s -> { });
        CountStation again = reloaded.getCounts().getCounts().get(Id.createIdForLink("ab"));
        // 270 at 9000 s shows that both the car and the bike series survived the round trip.
        assertEquals(270.0, reloaded.getVolumeAtTime(again, 9000));
        assertEquals(510.0, again.getX());
        assertEquals("Bridge", again.getStationName());
    }

    @Test
    void aSecondStationOnALinkReplacesTheFirstOnTheMap() {
        Network network = new Network();
        Node a = new Node(Id.createIdForNode("a"), new MStudioCoord(0, 0));
        Node b = new Node(Id.createIdForNode("b"), new MStudioCoord(1000, 0));
        network.addNode(a);
        network.addNode(b);
        // No modes are set on this link, and the stations are built without coordinates.
        network.addLink(new Link(Id.createIdForLink("ab"), a, b));
        CountsManager layer = new CountsManager(network, "Counts");
        layer.addCountStation(new CountStation(Id.createIdForLink("ab"), "Old"));
        CountStation second = new CountStation(Id.createIdForLink("ab"), "New");
        layer.addCountStation(second);
        // The index holds one entry per link, so adding the second station removes the first.
        assertEquals(List.of(second), layer.getSpatialIndex().query(new Envelope(-1e6, 1e6, -1e6, 1e6)));
    }
}
