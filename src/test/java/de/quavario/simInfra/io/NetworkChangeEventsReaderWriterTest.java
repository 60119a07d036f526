/*
 * Reads a network change events file with NetworkChangeEventsReader, writes it to a .gz path with
 * NetworkChangeEventsWriter and reads that again, then checks each event's start time, link ids,
 * change values and attribute changes. The second test expects a SAXException whose message
 * identifies the event by its position and quotes the bad value. It also expects
 * looksLikeNetworkChangeEvents to reject a network file.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.network.NetworkChangeEvent;
import de.quavario.simInfra.network.NetworkChangeEvent.ChangeType;
import de.quavario.simInfra.network.NetworkChangeEvent.ChangeValue;
import de.quavario.simInfra.network.NetworkChangeEvents;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Network change events read by {@link NetworkChangeEventsReader} and written back by
 * {@link NetworkChangeEventsWriter}.
 */
class NetworkChangeEventsReaderWriterTest {

    @TempDir
    Path dir;

    @Test
    void readWriteReadKeepsEveryChange() throws Exception {
        Path in = dir.resolve("changeEvents.xml");
        // Start times appear both as hh:mm:ss and as plain seconds, and one link id holds an
        // escaped ampersand. The first event changes freespeed, lanes and an attribute, while the
        // second changes only flow capacity.
        Files.writeString(in, """
                <?xml version="1.0" encoding="UTF-8"?>
                <networkChangeEvents xmlns="http://www.matsim.org/files/dtd">
                  <networkChangeEvent startTime="07:30:00">
                    <link refId="1"/><link refId="a&amp;b"/>
                    <freespeed type="scaleFactor" value="0.5"/>
                    <lanes type="offset" value="-1"/>
                    <attribute name="toll" type="absolute" value="2.5"/>
                  </networkChangeEvent>
                  <networkChangeEvent startTime="64800">
                    <link refId="2"/>
                    <flowCapacity type="absolute" value="1500"/>
                  </networkChangeEvent>
                </networkChangeEvents>
                """, StandardCharsets.UTF_8);
        assertTrue(NetworkChangeEventsReader.looksLikeNetworkChangeEvents(in.toFile()));

        NetworkChangeEvents first = new NetworkChangeEvents();
        new NetworkChangeEventsReader(first).readFile(in.toString());
        Path out = dir.resolve("changeEvents_out.xml.gz");
        new NetworkChangeEventsWriter(first).write(out.toString());
        NetworkChangeEvents second = new NetworkChangeEvents();
        new NetworkChangeEventsReader(second).readFile(out.toString());

        assertEquals(2, second.size());
        NetworkChangeEvent morning = second.getEvents().get(0);
        // 07:30:00 is 7 × 3600 + 30 × 60 = 27000 seconds.
        assertEquals(27000.0, morning.getStartTime());
        assertEquals(List.of("1", "a&b"), morning.getLinkIds());
        // The type scaleFactor maps to FACTOR, offset maps to OFFSET and absolute maps to
        // ABSOLUTE; the offset keeps its sign.
        assertEquals(new ChangeValue(ChangeType.FACTOR, 0.5), morning.getFreespeedChange());
        assertEquals(new ChangeValue(ChangeType.OFFSET, -1), morning.getLanesChange());
        // A change the event does not name stays null rather than becoming a zero change.
        assertNull(morning.getFlowCapacityChange());
        assertEquals(List.of(new NetworkChangeEvent.AttributeChange("toll", new ChangeValue(ChangeType.ABSOLUTE, 2.5))),
                morning.getAttributeChanges());
        NetworkChangeEvent evening = second.getEvents().get(1);
        // A start time given in seconds is taken as it stands.
        assertEquals(64800.0, evening.getStartTime());
        assertEquals(new ChangeValue(ChangeType.ABSOLUTE, 1500), evening.getFlowCapacityChange());
        assertNull(evening.getFreespeedChange());
    }

    @Test
    void badEventIsRejectedWithItsNumber() throws Exception {
        Path type = dir.resolve("type.xml");
        Files.writeString(type, "<networkChangeEvents><networkChangeEvent startTime=\"0\"/>"
                + "<networkChangeEvent startTime=\"10\"><freespeed type=\"double\" value=\"2\"/></networkChangeEvent></networkChangeEvents>");
        // The first event is valid, so the unknown type double in the second is reported as event
        // no. 2; counting starts at 1.
        SAXException e = assertThrows(SAXException.class, () -> new NetworkChangeEventsReader(new NetworkChangeEvents()).readFile(type.toString()));
        assertTrue(e.getMessage().startsWith("Network change event no. 2 ") && e.getMessage().contains("\"double\""), e.getMessage());

        Path time = dir.resolve("time.xml");
        // A start time that is neither a clock time nor a number is rejected, and the message
        // quotes it.
        Files.writeString(time, "<networkChangeEvents><networkChangeEvent startTime=\"noon\"/></networkChangeEvents>");
        e = assertThrows(SAXException.class, () -> new NetworkChangeEventsReader(new NetworkChangeEvents()).readFile(time.toString()));
        assertTrue(e.getMessage().contains("\"noon\""), e.getMessage());

        Path network = dir.resolve("network.xml");
        Files.writeString(network, "<network><nodes/></network>");
        assertFalse(NetworkChangeEventsReader.looksLikeNetworkChangeEvents(network.toFile()));
        // A network root is refused by the quick check and by a full read.
        assertThrows(SAXException.class, () -> new NetworkChangeEventsReader(new NetworkChangeEvents()).readFile(network.toString()));
    }
}
