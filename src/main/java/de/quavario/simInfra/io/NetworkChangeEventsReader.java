/*
 * Decides whether a file holds MATSim network change events and reads them into a caller-owned
 * container. Both entry points open the file through MStudioStreams, so decompression follows the
 * file name, and then sniff up to the first 4096 bytes for "<networkChangeEvents". readFile then
 * rewinds to the mark and hands the whole stream to a SAX parser driven by Handler. Handler builds
 * one event at a time in its current field between the start and end tags of each
 * networkChangeEvent, and appends it to the container's list only when that event's end tag is
 * seen.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.NetworkChangeEvent;
import de.quavario.simInfra.network.NetworkChangeEvents;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A reader for MATSim network change events files (<code>*.xml</code>, optionally compressed).
 * It fills in the given {@link NetworkChangeEvents}.
 */
public class NetworkChangeEventsReader {

    /**
     * The container that readFile fills; it is passed on to each Handler, which appends to its
     * event list.
     */
    private final NetworkChangeEvents events;

    public NetworkChangeEventsReader(NetworkChangeEvents events) {
        this.events = events;
    }

    /**
     * Checks whether a file is a MATSim network change events file, by peeking at its leading
     * bytes - without a full parse.
     */
    public static boolean looksLikeNetworkChangeEvents(File file) {
        try(InputStream is = MStudioStreams.openMaybeCompressed(file)) {
            BufferedInputStream marked = MStudioStreams.markForSniff(is);
            return MStudioStreams.readHeader(marked, "a network change events file")
                    .contains("<networkChangeEvents");
        } catch(Exception e) {
            // Any failure counts as "not this kind of file": a missing file, a broken compressed
            // stream, or an empty file, for which readHeader throws a SAXException.
            return false;
        }
    }

    /**
     * Reads a MATSim network change events file into the {@link NetworkChangeEvents} given at
     * construction. The file's header is checked before it is parsed, so that a file of another
     * kind fails with a clear message.
     */
    public void readFile(String filename) throws Exception {
        try (InputStream is = MStudioStreams.openMaybeCompressed(filename)) {
            BufferedInputStream marked = MStudioStreams.markForSniff(is);
            String header = MStudioStreams.readHeader(marked, "a MATSim network change events file");
            // This is a plain substring test on the decoded header, so the root tag must start
            // within the first 4096 bytes for the file to be accepted.
            if(!header.contains("<networkChangeEvents")) {
                throw new SAXException("The file is not a MATSim network change events file "
                        + "(no <networkChangeEvents> element at its start).");
            }
            // The sniff consumed up to 4096 bytes; rewinding to the mark set by markForSniff lets
            // the parser see the document from its first byte.
            marked.reset();
            SAXParser parser = MStudioXmlParsers.newSaxParser(true);
            parser.parse(marked, new Handler(events));
        }
    }

    /**
     * Streams the document, collecting one {@link NetworkChangeEvent} per {@code <networkChangeEvent>}.
     * Elements the event model has no field for are skipped rather than rejected.
     */
    private static final class Handler extends DefaultHandler {

        private final NetworkChangeEvents events;
        /**
         * The event being built; null outside a networkChangeEvent, which is how child elements
         * outside an event get skipped.
         */
        private NetworkChangeEvent current;
        /** 1-based position of the event being read - only used to make parse errors point somewhere */
        private int eventNumber;

        Handler(NetworkChangeEvents events) {
            this.events = events;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // SAX may leave localName empty when namespace processing is off, so the qualified
            // name is the fallback.
            String tag = localName.isEmpty() ? qName : localName;
            switch(tag) {
                case "networkChangeEvent" -> {
                    // Counted before any validation, so an error in the third event reports "no.
                    // 3" even when that event is rejected.
                    eventNumber++;
                    String start = atts.getValue("startTime");
                    if(start == null) {
                        throw fail("has no startTime");
                    }
                    double seconds;
                    try {
                        // The time is trimmed first, so " 07:30:00 " is handed to the parser as
                        // "07:30:00".
                        seconds = MStudioTimeFormatUtils.parseTime(start.trim());
                    } catch(NumberFormatException e) {
                        throw fail("has an unreadable startTime \"" + start + "\"");
                    }
                    current = new NetworkChangeEvent(seconds);
                }
                case "link" -> {
                    if(current == null) {
                        return;
                    }
                    String refId = atts.getValue("refId");
                    if(refId == null) {
                        throw fail("has a <link> without refId");
                    }
                    current.getLinkIds().add(refId);
                }
                case "freespeed", "flowCapacity", "lanes" -> {
                    if(current == null) {
                        return;
                    }
                    NetworkChangeEvent.ChangeValue change = change(tag, atts);
                    // Only the three tags of the outer case reach here, so the default branch
                    // always means "lanes".
                    switch(tag) {
                        case "freespeed" -> current.setFreespeedChange(change);
                        case "flowCapacity" -> current.setFlowCapacityChange(change);
                        default -> current.setLanesChange(change);
                    }
                }
                case "attribute" -> {
                    if(current == null) {
                        return;
                    }
                    String name = atts.getValue("name");
                    if(name == null) {
                        throw fail("has an <attribute> without name");
                    }
                    // Uses the same type and value rules as the link-level changes; error messages
                    // name the tag as <attribute>.
                    current.getAttributeChanges().add(new NetworkChangeEvent.AttributeChange(name, change(tag, atts)));
                }
                default -> {
                    // an element the model has no field for
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String tag = localName.isEmpty() ? qName : localName;
            // An end tag is ignored unless an event is open, and current is cleared so that later
            // children are not attached to an event that has already been stored.
            if("networkChangeEvent".equals(tag) && current != null) {
                events.getEvents().add(current);
                current = null;
            }
        }

        private NetworkChangeEvent.ChangeValue change(String tag, Attributes atts) throws SAXException {
            String typeText = atts.getValue("type");
            NetworkChangeEvent.ChangeType type = NetworkChangeEvent.ChangeType.fromXml(typeText);
            // A missing type is accepted and is not checked here; only a type that is given but
            // that fromXml does not recognise is rejected.
            if(typeText != null && type == null) {
                throw fail("has <" + tag + "> with an unknown type \"" + typeText
                        + "\" (expected absolute, scaleFactor or offset)");
            }
            String valueText = atts.getValue("value");
            if(valueText == null) {
                throw fail("has <" + tag + "> without a value");
            }
            try {
                // The value is required and trimmed, so value=" 0.5 " yields 0.5.
                return new NetworkChangeEvent.ChangeValue(type, Double.parseDouble(valueText.trim()));
            } catch(NumberFormatException e) {
                throw fail("has <" + tag + "> with a value that is not a number: \"" + valueText + "\"");
            }
        }

        /**
         * Returns the exception rather than throwing it, so that callers write "throw fail(...)"
         * and the compiler sees the branch end. The result reads, for example, "Network change
         * event no. 2 has no startTime."
         */
        private SAXException fail(String what) {
            return new SAXException("Network change event no. " + eventNumber + " " + what + ".");
        }
    }
}
