/*
 * Writes a lanes file through MStudioStreams.newXmlWriter and reads it with LanesReader, which
 * returns each link's lanes in file order, each lane mapped to the links it reaches. toLane
 * references are followed on to the target lane's links, and each link appears once. A reference
 * back to a lane already visited ends the chain. The second test expects other roots, and a link
 * assignment without linkIdRef, to fail with a SAXException.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A lanes file read by {@link LanesReader} as, per link and lane, the links the lane leads to.
 */
class LanesReaderTest {

    @TempDir
    Path dir;

    @Test
    void lanesAreFlattenedToTheLinksTheyLeadTo() throws Exception {
        Path lanes = dir.resolve("lanes.xml.gz");
        try (var w = MStudioStreams.newXmlWriter(lanes.toString())) {
            w.write("""
                    <?xml version="1.0" encoding="UTF-8"?>
                    <laneDefinitions xmlns="http://www.matsim.org/files/dtd">
                      <lanesToLinkAssignment linkIdRef="1">
                        <lane id="1.ol">
                          <leadsTo><toLane refId="1.l"/><toLane refId="1.r"/></leadsTo>
                          <representedLanes number="2"/>
                        </lane>
                        <lane id="1.l"><leadsTo><toLink refId="2"/><toLink refId="3"/></leadsTo></lane>
                        <lane id="1.r"><leadsTo><toLink refId="3"/><toLink refId="4"/><toLane refId="1.ol"/></leadsTo></lane>
                      </lanesToLinkAssignment>
                      <lanesToLinkAssignment linkIdRef="5">
                        <lane id="5.ol"/>
                      </lanesToLinkAssignment>
                    </laneDefinitions>
                    """);
        }
        assertTrue(LanesReader.isLanesFile(lanes.toFile()));

        Map<Id<Link>, Map<String, List<Id<Link>>>> read = LanesReader.read(lanes.toString());

        Map<String, List<Id<Link>>> link1 = read.get(Id.createIdForLink("1"));
        // Lane keys keep the order of the file; they are not sorted.
        assertEquals(List.of("1.ol", "1.l", "1.r"), List.copyOf(link1.keySet()));
        // The chain over both connecting lanes, each link once; the cycle back to 1.ol ends.
        assertEquals(List.of(link("2"), link("3"), link("4")), link1.get("1.ol"));
        assertEquals(List.of(link("2"), link("3")), link1.get("1.l"));
        // 1.r lists its own links 3 and 4 first, then reaches 1.l through 1.ol and adds 2; 3 is
        // not repeated, and the step from 1.ol back to 1.r stops.
        assertEquals(List.of(link("3"), link("4"), link("2")), link1.get("1.r"));
        // A lane without leadsTo maps to an empty list rather than being left out.
        assertEquals(Map.of("5.ol", List.of()), read.get(Id.createIdForLink("5")));
    }

    @Test
    void otherFilesAreRefused() throws Exception {
        Path signals = dir.resolve("signalSystems.xml");
        Files.writeString(signals, "<signalSystems/>", StandardCharsets.UTF_8);
        assertFalse(LanesReader.isLanesFile(signals.toFile()));
        assertThrows(SAXException.class, () -> LanesReader.read(signals.toString()));

        Path noLink = dir.resolve("noLink.xml");
        Files.writeString(noLink, "<laneDefinitions><lanesToLinkAssignment><lane id=\"x\"/></lanesToLinkAssignment></laneDefinitions>");
        // Without linkIdRef the lanes have no link to belong to, and the message names the
        // attribute.
        SAXException e = assertThrows(SAXException.class, () -> LanesReader.read(noLink.toString()));
        assertTrue(e.getMessage().contains("linkIdRef"), e.getMessage());
    }

    private static Id<Link> link(String id) {
        return Id.createIdForLink(id);
    }
}
