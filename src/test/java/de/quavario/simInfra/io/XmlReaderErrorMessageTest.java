/*
 * Checks that a reader failure caused by one bad attribute surfaces as an exception whose message
 * points at the problem. Each test writes a broken file, expects readFile to throw and searches
 * the message text for the attribute, the element, an identifying value or the position. Three
 * tests target the network reader, two of them through the shared writeNetwork template, and one
 * targets the facilities reader.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.network.Network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A one-attribute mistake in an input file must reach the user as a message
 * naming the element and its position in the file.
 */
public class XmlReaderErrorMessageTest {

    @Test
    public void missingRequiredLinkAttributeNamesElementAndPosition(@TempDir Path dir) throws Exception {
        // link without freespeed (#REQUIRED)
        Path file = writeNetwork(dir, """
            <link id="a" from="1" to="2" length="100" capacity="1000" permlanes="1"/>""");

        // Exception.class accepts any exception type, so the tests constrain only the message, not
        // the class thrown.
        Exception e = assertThrows(Exception.class,
            () -> new NetworkReader(new Network()).readFile(file.toString(), msg -> {}));
        // String.valueOf turns a null message into the text null, so the contains checks fail with
        // a readable assertion instead of a NullPointerException.
        String message = String.valueOf(e.getMessage());

        assertTrue(message.contains("freespeed"), "must name the missing attribute: " + message);
        assertTrue(message.contains("link"), "must name the element: " + message);
        // The id is matched together with its quotes, so a message that merely contains the letter
        // a somewhere does not pass.
        assertTrue(message.contains("id=\"a\""), "must name the element's id: " + message);
        // Only the word line is required, not a particular number, so any message that mentions
        // the line position satisfies it.
        assertTrue(message.contains("line"), "must name the position in the file: " + message);
    }

    @Test
    public void nonNumericValueIsReportedWithTheOffendingText(@TempDir Path dir) throws Exception {
        // freespeed is declared CDATA in the DTD, so only the parser rejects it
        Path file = writeNetwork(dir, """
            <link id="a" from="1" to="2" length="100" freespeed="fast" capacity="1000" permlanes="1"/>""");

        Exception e = assertThrows(Exception.class,
            () -> new NetworkReader(new Network()).readFile(file.toString(), msg -> {}));
        String message = String.valueOf(e.getMessage());

        assertTrue(message.contains("freespeed"), "must name the attribute: " + message);
        // The raw text fast must appear, so a message that reports only a generic number-format
        // problem fails.
        assertTrue(message.contains("fast"), "must quote the offending value: " + message);
    }

    @Test
    public void missingNodeCoordinateIsReported(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("network.xml");
        // Node 1 has x but no y, and the links element is empty, so no link can fail first.
        Files.writeString(file, """
            <?xml version="1.0" encoding="utf-8"?>
            <!DOCTYPE network SYSTEM "http://www.matsim.org/files/dtd/network_v2.dtd">
            <network name="broken">
              <nodes>
                <node id="1" x="0"/>
              </nodes>
              <links/>
            </network>
            """, StandardCharsets.UTF_8);

        Exception e = assertThrows(Exception.class,
            () -> new NetworkReader(new Network()).readFile(file.toString(), msg -> {}));
        String message = String.valueOf(e.getMessage());

        // The coordinate name is matched inside single quotes, so the message must quote it in
        // exactly that form.
        assertTrue(message.contains("'y'"), "must name the missing coordinate: " + message);
        assertTrue(message.contains("node"), "must name the element: " + message);
    }

    @Test
    public void facilitiesReaderAlsoReportsMissingCoordinates(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("facilities.xml");
        // The facility keeps x and omits y, mirroring the node case for the facilities reader.
        Files.writeString(file, """
            <?xml version="1.0" encoding="utf-8"?>
            <!DOCTYPE facilities SYSTEM "http://www.matsim.org/files/dtd/facilities_v2.dtd">
            <facilities name="broken">
              <facility id="f1" x="0">
                <activity type="shop"/>
              </facility>
            </facilities>
            """, StandardCharsets.UTF_8);

        Exception e = assertThrows(Exception.class,
            () -> new FacilitiesReader(new MStudioScenarioContainer())
                .readFile(file.toString(), msg -> {}));
        String message = String.valueOf(e.getMessage());

        assertTrue(message.contains("'y'"), "must name the missing coordinate: " + message);
        assertTrue(message.contains("facility"), "must name the element: " + message);
    }

    /**
     * Places the given link markup inside the links element of a fixed two-node v2 network, so the
     * files of the two callers differ only in that one line.
     */
    private static Path writeNetwork(Path dir, String linkElement) throws IOException {
        Path file = dir.resolve("network.xml");
        Files.writeString(file, """
            <?xml version="1.0" encoding="utf-8"?>
            <!DOCTYPE network SYSTEM "http://www.matsim.org/files/dtd/network_v2.dtd">
            <network name="broken">
              <nodes>
                <node id="1" x="0" y="0"/>
                <node id="2" x="100" y="0"/>
              </nodes>
              <links capperiod="01:00:00">
                %s
              </links>
            </network>
            """.formatted(linkElement), StandardCharsets.UTF_8);
        return file;
    }
}
