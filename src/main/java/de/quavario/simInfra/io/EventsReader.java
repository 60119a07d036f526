/*
 * Streams an XML events file into an EventsProcessor using two threads. The calling thread runs a
 * SAX parser whose handler turns each event element into a typed Event and puts it on a bounded
 * queue. A separate consumer thread takes events off that queue and hands them to the processor in
 * file order. The two sides share the queue, a parsing flag and a slot for the consumer's
 * exception, so a consumer failure makes the handler abort parsing. readFile then waits for the
 * consumer, clears the Id cache and reports the failure.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.signals.SignalGroupState;
import de.quavario.simInfra.simulationEvents.ActEndEvent;
import de.quavario.simInfra.simulationEvents.ActStartEvent;
import de.quavario.simInfra.simulationEvents.DepartureEvent;
import de.quavario.simInfra.simulationEvents.EnteredLinkEvent;
import de.quavario.simInfra.simulationEvents.Event;
import de.quavario.simInfra.simulationEvents.EventsProcessor;
import de.quavario.simInfra.simulationEvents.LeftLinkEvent;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEvent;
import de.quavario.simInfra.simulationEvents.PersonLeavesVehicleEvent;
import de.quavario.simInfra.simulationEvents.PositionEvent;
import de.quavario.simInfra.simulationEvents.SignalGroupStateChangedEvent;
import de.quavario.simInfra.simulationEvents.TransitDriverStartsEvent;
import de.quavario.simInfra.simulationEvents.VehicleArrivesAtFacilityEvent;
import de.quavario.simInfra.simulationEvents.VehicleDepartsAtFacilityEvent;
import de.quavario.simInfra.simulationEvents.VehicleEntersTrafficEvent;
import de.quavario.simInfra.simulationEvents.VehicleLeavesTrafficEvent;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventsReader {

    /**
     * Receives every parsed event, and it is called only from the consumer thread.
     */
    private final EventsProcessor eventsManager;

    public EventsReader(EventsProcessor eventsManager) {
        this.eventsManager = eventsManager;
    }

    /**
     * Convenience entry that prints status messages to standard output and turns any checked
     * failure into a RuntimeException carrying the file name.
     */
    public void readFile(String filename) {
        try {
            // Forward to the default verbose wrapper
            readFile(filename, System.out::println);
        } catch (Exception e) {
            throw new RuntimeException("Error reading events file: " + filename, e);
        }
    }

    /**
     * Blocks until both parsing and processing are done. It throws when the file lacks the events
     * root element, when parsing fails, or when the processor threw during analysis; in the last
     * case the processor's exception is the cause.
     */
    public void readFile(String filename, Consumer<String> statusConsumer) throws Exception {
        // Bounded queue between parser and consumer keeps memory use limited.
        BlockingQueue<Event> queue = new ArrayBlockingQueue<>(100000);

        // Cleared only in the finally block after parsing ends; together with an empty queue it is
        // the consumer's stop condition.
        AtomicBoolean isParsing = new AtomicBoolean(true);
        // Holds the exception that ended the consumer thread; the parser's handler checks it so it
        // stops feeding a consumer that has died.
        AtomicReference<Exception> consumerError = new AtomicReference<>(null);

        // QUEUE THREAD — sole consumer of events, feeds all loaded analytics
        Thread consumerThread = new Thread(() -> {
            try {
                // Keeps draining after isParsing drops, so events queued just before the end are
                // still processed.
                while(isParsing.get() || !queue.isEmpty()) {
                    // The timed poll, rather than take, lets the loop wake every 50 ms to re-check
                    // isParsing; a blocking take would hang forever once the parser stops
                    // producing.
                    Event event = queue.poll(50, TimeUnit.MILLISECONDS);
                    if (event != null) {
                        eventsManager.process(event);
                    }
                }
            } catch (Exception e) {
                // Any processor failure ends the thread and leaves the remaining queued events
                // unprocessed; the parser sees the error before its next offer.
                consumerError.set(e);
            }
        }, "Events-Consumer-Thread");

        // Started before parsing so the queue is drained while the parser fills it; with 100000
        // slots the parser would otherwise stall on a full queue.
        consumerThread.start();

        // --- EXECUTE PARSING ---
        try (InputStream is = MStudioStreams.openMaybeCompressed(filename)) {

            // Mark the stream for sniffing and parse the header
            InputStream bufferedIs = MStudioStreams.markForSniff(new BufferedInputStream(is, 8 * 1024 * 1024));

            // The header is read from the marked start, so the file can be checked before any
            // event is parsed.
            String header = MStudioStreams.readHeader(bufferedIs, "a MATSim events file");

            // Check for the root element
            if (!header.contains("<events version")) {
                // This rejection happens before the parser runs, and the finally block still stops
                // and joins the consumer thread.
                throw new SAXException("The provided file does not appear to be a valid MATSim events file. The root element '<events version=\"...\"...>' was not found.");
            }

            // Warn about version mismatch
            if (!header.contains("<events version=\"1.0\">")) {
                // Only the exact text <events version="1.0"> avoids the warning, so single quotes
                // or another attribute after the version also trigger it; parsing continues either
                // way.
                System.out.println("Header triggers warning...");
                System.err.println("WARNING: Events file version is not 1.0. (No root element <events version=\"1.0\"> was found in the xml file.) " +
                        "This reader is designed for version '1.0'. Proceeding, but analysis should be interpreted carefully as the event format may have changed."
                );
            }


            // --- For valid files, reset the stream and start the SAX parser ---
            bufferedIs.reset();

            // The stream was reset to its mark just above, so the parser reads from the first
            // byte, including the header already sniffed.
            SAXParser saxParser = MStudioXmlParsers.newSaxParser();
            // The handler gets the queue and the error slot, not the processor, so all processing
            // stays on the consumer thread.
            saxParser.parse(bufferedIs, new EventsHandler(queue, consumerError));

        } catch (SAXException e) {
            // Catch our fail-fast SAXExceptions
            if (consumerError.get() == null) throw e;
        } catch (Exception e) {
            // Non-SAX failures such as I/O errors clear the cache and are wrapped with the file
            // name. A SAXException caused by a consumer failure is swallowed above, so the
            // consumer's own exception is reported after the join instead.
            Id.clearCache();
            throw new Exception("Error parsing events file: " + filename, e);
        } finally {
            // Must be set on every exit path, successful or not, or the consumer loop never ends
            // and join blocks forever.
            isParsing.set(false);
            statusConsumer.accept("Parsing finished. Waiting for analytics handlers to complete...");
            try {
                // Waiting here ensures that every queued event has been processed, or the consumer
                // has failed, before readFile returns or throws.
                consumerThread.join();
            } finally {
                // Runs even if join is interrupted, so the Id cache is released on every path.
                Id.clearCache();
                statusConsumer.accept("Event ID Cache cleared to free up memory.");
            }
        }

        // Report a failure of the consumer thread
        if (consumerError.get() != null) {
            Id.clearCache();
            // Reached when parsing ended normally or its SAXException was swallowed, but the
            // processor failed; the processor's exception becomes the cause.
            throw new Exception("Error occurred during event analysis processing!", consumerError.get());
        }
    }

    /**
     * SAX callback that runs on the parsing thread. It keeps no per-element state and only turns
     * each event element into an Event and pushes it onto the shared queue.
     */
    private static class EventsHandler extends DefaultHandler {
        private final BlockingQueue<Event> queue;
        private final AtomicReference<Exception> consumerError;

        EventsHandler(BlockingQueue<Event> queue, AtomicReference<Exception> consumerError) {
            this.queue = queue;
            this.consumerError = consumerError;
        }

        /** Fast path for plain decimal seconds such as "123.45"; anything else goes to Double.parseDouble. */
        private double fastParseTime(String text) {
            // A missing or empty time yields 0.0 instead of an error.
            if (text == null || text.isEmpty()) return 0.0;
            long value = 0;
            int decimals = 0;
            boolean isDecimal = false;
            // Accumulates all digits into one integer and counts those after the point. For
            // example, "123.45" gives value 12345 with decimals 2 and returns 123.45, while "3600"
            // returns 3600.0.
            for (int i = 0, len = text.length(); i < len; i++) {
                char c = text.charAt(i);
                if (c == '.') {
                    isDecimal = true;
                } else if (c >= '0' && c <= '9') {
                    value = value * 10 + (c - '0');
                    if (isDecimal) decimals++;
                } else {
                    // Hit a non-numeric character (like ':') or scientific notation (like 'E'), fallback!
                    return Double.parseDouble(text);
                }
            }
            // Fixed divisors for up to three decimals avoid a Math.pow call in the common cases.
            if (decimals == 0) return value;
            if (decimals == 1) return value / 10.0;
            if (decimals == 2) return value / 100.0;
            if (decimals == 3) return value / 1000.0;
            return value / Math.pow(10, decimals);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Every other element, including the events root, is ignored.
            if (!"event".equals(qName)) return;

            double time = fastParseTime(attributes.getValue("time"));
            String type = attributes.getValue("type");
            // Stays null for unknown types and for position or signal events that miss required
            // attributes, so such elements are dropped silently.
            Event event = null;

            switch (type) {
                case "entered link" -> event = new EnteredLinkEvent(time, Id.createIdForVehicle(attributes.getValue("vehicle")), Id.createIdForLink(attributes.getValue("link")));
                case "left link"    -> event = new LeftLinkEvent(time, Id.createIdForVehicle(attributes.getValue("vehicle")), Id.createIdForLink(attributes.getValue("link")));
                case "vehicle enters traffic"       -> event = new VehicleEntersTrafficEvent(time, Id.createIdForVehicle(attributes.getValue("vehicle")), Id.createIdForLink(attributes.getValue("link")), attributes.getValue("networkMode"));
                case "vehicle leaves traffic"       -> event = new VehicleLeavesTrafficEvent(time, Id.createIdForVehicle(attributes.getValue("vehicle")), Id.createIdForLink(attributes.getValue("link")));
                case "PersonEntersVehicle"       -> event = new PersonEntersVehicleEvent(time, Id.createIdForPerson(attributes.getValue("person")), Id.createIdForVehicle(attributes.getValue("vehicle")));
                case "PersonLeavesVehicle"       -> event = new PersonLeavesVehicleEvent(time, Id.createIdForPerson(attributes.getValue("person")), Id.createIdForVehicle(attributes.getValue("vehicle")));
                case "actend" -> {
                    Id<Person> personId = Id.createIdForPerson(attributes.getValue("person"));
                    String actType = attributes.getValue("actType");
                    Id<Link> linkId = Id.createIdForLink(attributes.getValue("link"));
                    Id<Facility> facilityId = Id.createId(attributes.getValue("facility"), Facility.class);
                    // Coordinates are optional: when x is present, y is parsed too; otherwise the
                    // event carries a null coordinate.
                    MStudioCoord coord = attributes.getValue("x") != null ? new MStudioCoord(
                            Double.parseDouble(attributes.getValue("x")),
                            Double.parseDouble(attributes.getValue("y"))
                    ) : null;

                    event = new ActEndEvent(time, personId, actType, coord, linkId, facilityId);
                }
                case "actstart" -> {
                    Id<Person> personId = Id.createIdForPerson(attributes.getValue("person"));
                    String actType = attributes.getValue("actType");
                    Id<Link> linkId = Id.createIdForLink(attributes.getValue("link"));
                    Id<Facility> facilityId = Id.createId(attributes.getValue("facility"), Facility.class);
                    MStudioCoord coord = attributes.getValue("x") != null ? new MStudioCoord(
                            Double.parseDouble(attributes.getValue("x")),
                            Double.parseDouble(attributes.getValue("y"))
                    ) : null;

                    event = new ActStartEvent(time, personId, actType, coord, linkId, facilityId);
                }
                // Transit driver events use the driverId and vehicleId attribute names, unlike the
                // person and vehicle names used elsewhere; line, route and departure stay plain
                // strings.
                case "TransitDriverStarts" -> event = new TransitDriverStartsEvent(time,
                        Id.createIdForPerson(attributes.getValue("driverId")),
                        Id.createIdForVehicle(attributes.getValue("vehicleId")),
                        attributes.getValue("transitLineId"),
                        attributes.getValue("transitRouteId"),
                        attributes.getValue("departureId")
                );
                case "VehicleArrivesAtFacility" -> event = new VehicleArrivesAtFacilityEvent(time,
                        Id.createIdForVehicle(attributes.getValue("vehicle")),
                        Id.createId(attributes.getValue("facility"), PtStopFacility.class)
                );
                case "VehicleDepartsAtFacility" -> event = new VehicleDepartsAtFacilityEvent(time,
                        Id.createIdForVehicle(attributes.getValue("vehicle")),
                        Id.createId(attributes.getValue("facility"), PtStopFacility.class)
                );
                case "departure" -> event = new DepartureEvent(time,
                        Id.createIdForPerson(attributes.getValue("person")),
                        Id.createIdForLink(attributes.getValue("link")),
                        attributes.getValue("legMode")
                );
                // Position events need vehicleId, linkId, x and y, while state may be absent.
                case "position" -> {
                    String vehicle = attributes.getValue("vehicleId");
                    String link = attributes.getValue("linkId");
                    String x = attributes.getValue("x");
                    String y = attributes.getValue("y");
                    if (vehicle != null && link != null
                            && x != null && y != null) {
                        event = new PositionEvent(time,
                                Id.createIdForVehicle(vehicle),
                                Id.createIdForLink(link),
                                Double.parseDouble(x),
                                Double.parseDouble(y),
                                attributes.getValue("state"));
                    }
                }
                // Both spellings of the type are read into the same event.
                case "signalGroupStateChangedEvent",
                     "signalGroupStateChanged" -> {
                    // The state text goes through SignalGroupState.parse; a null result drops the
                    // event, as a missing system or group id does.
                    SignalGroupState state = SignalGroupState.parse(attributes.getValue("signalGroupState"));
                    String system = attributes.getValue("signalSystemId");
                    String group = attributes.getValue("signalGroupId");

                    // Only create the event if all parts are valid
                    if (state != null && system != null && group != null) {
                        event = new SignalGroupStateChangedEvent(time, system, group, state);
                    }
                }
            }

            if (event != null) {
                // Checked before offering so a failed consumer stops parsing at the next event
                // instead of after the queue fills.
                if (consumerError.get() != null) {
                    throw new SAXException("Aborting XML parsing because the consumer thread stopped.", consumerError.get());
                }
                try {
                    // Each offer waits at most 100 ms. While the queue stays full the loop retries
                    // with no limit and re-checks for a consumer failure each time, so a stopped
                    // consumer cannot leave the parser blocked.
                    while (!queue.offer(event, 100, TimeUnit.MILLISECONDS)) {
                        if (consumerError.get() != null) {
                            throw new SAXException("Aborting XML parsing because the consumer thread stopped.", consumerError.get());
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before aborting so callers can still see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                    throw new SAXException("XML Parser thread was interrupted while waiting for the Event Queue", e);
                }
            }
        }
    }
}
