package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.NetworkChangeEvent;
import de.quavario.simInfra.network.NetworkChangeEvents;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Writes a {@link NetworkChangeEvents} container back to a MATSim network change events file
 * (<code>.xml</code> or <code>.xml.gz</code>). Gzip compression is chosen by the file name alone (a name
 * ending with <code>.gz</code>).
 * <p>
 *   Elements that the model does not represent were skipped by {@link NetworkChangeEventsReader}
 *   and are therefore not written back.
 * </p>
 */
public class NetworkChangeEventsWriter {

    private final NetworkChangeEvents events;

    public NetworkChangeEventsWriter(NetworkChangeEvents events) {
        this.events = events;
    }

    /** Writes the events to the given file, compressed transparently based on its name. */
    public void write(String filename) throws IOException {
        try(BufferedWriter w = MStudioStreams.newXmlWriter(filename)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<networkChangeEvents xmlns=\"http://www.matsim.org/files/dtd\" "
                    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xsi:schemaLocation=\"http://www.matsim.org/files/dtd "
                    + "http://www.matsim.org/files/dtd/networkChangeEvents.xsd\">\n");
            for(NetworkChangeEvent event : events.getEvents()) {
                // Link ids are escaped but the start time is not, as writeTime output goes in as
                // is.
                w.write("\t<networkChangeEvent startTime=\"" + MStudioTimeFormatUtils.writeTime(event.getStartTime()) + "\">\n");
                for(String linkId : event.getLinkIds()) {
                    w.write("\t\t<link refId=\"" + MStudioXmlEscape.attributeValue(linkId) + "\"/>\n");
                }
                // The order flowCapacity, freespeed, lanes, attributes is fixed here, whatever
                // order the source file had.
                writeChange(w, "flowCapacity", null, event.getFlowCapacityChange());
                writeChange(w, "freespeed", null, event.getFreespeedChange());
                writeChange(w, "lanes", null, event.getLanesChange());
                for(NetworkChangeEvent.AttributeChange a : event.getAttributeChanges()) {
                    writeChange(w, "attribute", a.getName(), a.getChange());
                }
                w.write("\t</networkChangeEvent>\n");
            }
            w.write("</networkChangeEvents>\n");
        }
    }

    private static void writeChange(BufferedWriter w, String tag, String name, NetworkChangeEvent.ChangeValue change) throws IOException {
        // An absent change writes nothing, so a null value round-trips as a missing element.
        if(change == null) {
            return;
        }
        w.write("\t\t<" + tag);
        if(name != null) {
            w.write(" name=\"" + MStudioXmlEscape.attributeValue(name) + "\"");
        }
        if(change.getType() != null) {
            // The type attribute is omitted when null, matching the reader, which accepts a change
            // without a type.
            w.write(" type=\"" + change.getType().xmlName() + "\"");
        }
        w.write(" value=\"" + formatValue(change.getValue()) + "\"/>\n");
    }

    /**
     * Formats a change value: whole numbers without a decimal point (<code>1500</code>), fractions
     * as-is (<code>0.4</code>). Non-finite and very large values fall back to Java's rendering.
     */
    public static String formatValue(double value) {
        // The 1e15 bound keeps the long cast exact; e.g. 1500.0 becomes "1500", while 2e20 and NaN
        // fall through to Double.toString.
        if(value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
}
