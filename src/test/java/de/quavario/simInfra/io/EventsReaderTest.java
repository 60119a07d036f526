/*
 * Writes one events document to disk as plain XML and as gzip before any test runs. Each test then
 * has an EventsReader read one of the two files into an EventsProcessorNormal, whose single
 * registered processor records every event it dispatches. Both tests share one assertion helper,
 * so the plain and compressed files must yield the same twelve events with the same times, ids and
 * attributes. setUpAll has to finish first, because both tests read the files it creates through
 * the static paths.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.simulationEvents.ActEndEvent;
import de.quavario.simInfra.simulationEvents.ActEndEventProcessor;
import de.quavario.simInfra.simulationEvents.ActStartEvent;
import de.quavario.simInfra.simulationEvents.ActStartEventProcessor;
import de.quavario.simInfra.simulationEvents.DepartureEvent;
import de.quavario.simInfra.simulationEvents.DepartureEventProcessor;
import de.quavario.simInfra.simulationEvents.EnteredLinkEvent;
import de.quavario.simInfra.simulationEvents.EnteredLinkEventProcessor;
import de.quavario.simInfra.simulationEvents.Event;
import de.quavario.simInfra.simulationEvents.EventsProcessorNormal;
import de.quavario.simInfra.simulationEvents.LeftLinkEvent;
import de.quavario.simInfra.simulationEvents.LeftLinkEventProcessor;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEvent;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEventProcessor;
import de.quavario.simInfra.simulationEvents.PersonLeavesVehicleEvent;
import de.quavario.simInfra.simulationEvents.PersonLeavesVehicleEventProcessor;
import de.quavario.simInfra.simulationEvents.TransitDriverStartsEvent;
import de.quavario.simInfra.simulationEvents.TransitDriverStartsEventProcessor;
import de.quavario.simInfra.simulationEvents.VehicleArrivesAtFacilityEvent;
import de.quavario.simInfra.simulationEvents.VehicleArrivesAtFacilityEventProcessor;
import de.quavario.simInfra.simulationEvents.VehicleDepartsAtFacilityEvent;
import de.quavario.simInfra.simulationEvents.VehicleDepartsAtFacilityEventProcessor;
import de.quavario.simInfra.simulationEvents.VehicleEntersTrafficEvent;
import de.quavario.simInfra.simulationEvents.VehicleEntersTrafficEventProcessor;
import de.quavario.simInfra.simulationEvents.VehicleLeavesTrafficEvent;
import de.quavario.simInfra.simulationEvents.VehicleLeavesTrafficEventProcessor;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventsReaderTest
{

    /**
     * Relative path, so it resolves against the working directory of the test run; setUpAll
     * creates it, including missing parent directories.
     */
    private static final Path testOutputDir = Paths.get( "test/output/de/quavario/simInfra/io" );
    /**
     * Holds the same UTF-8 bytes as the gzipped file below; the two files differ only in
     * compression.
     */
    private static final Path eventsFile = testOutputDir.resolve( "reader_test_events.xml" );
    private static final Path gzippedEventsFile = testOutputDir.resolve( "reader_test_events.xml.gz" );

    // A simple handler implementing all processors to collect any event and allow for inspection.
    private static class GenericEventCollectorHandler implements
            ActStartEventProcessor, ActEndEventProcessor, DepartureEventProcessor,
            PersonEntersVehicleEventProcessor, VehicleEntersTrafficEventProcessor,
            EnteredLinkEventProcessor, LeftLinkEventProcessor,
            VehicleLeavesTrafficEventProcessor, PersonLeavesVehicleEventProcessor,
            TransitDriverStartsEventProcessor, VehicleArrivesAtFacilityEventProcessor,
            VehicleDepartsAtFacilityEventProcessor
    {
        /**
         * Grows in dispatch order and is only cleared by reset; each test builds its own
         * collector, so counts never carry over between tests.
         */
        private final List<Event> collectedEvents = new ArrayList<>();

        /**
         * Returns the live list itself, so assertEvents sees exactly what was appended during the
         * read.
         */
        public List<Event> getCollectedEvents()
        {
            return collectedEvents;
        }

        /**
         * Every process overload appends the event unchanged, so the list keeps dispatch order and
         * its size counts every dispatched event of these twelve types.
         */
        @Override
        public void process( ActStartEvent event )
        {
            collectedEvents.add( event );
        }

        @Override
        public void process( ActEndEvent event )
        {
            collectedEvents.add( event );
        }

        @Override
        public void process( DepartureEvent event )
        {
            collectedEvents.add( event );
        }

        @Override
        public void process( PersonEntersVehicleEvent event )
        {
            collectedEvents.add( event );
        }

        @Override
        public void process( VehicleEntersTrafficEvent event )
        {
            collectedEvents.add( event );
        }

        @Override
        public void process( EnteredLinkEvent event )
        {
            collectedEvents.add( event );
        }

        @Override
        public void process( LeftLinkEvent event )
        {
            collectedEvents.add( event );
        }

        @Override
        public void process( VehicleLeavesTrafficEvent event )
        {
            collectedEvents.add( event );
        }

        @Override
        public void process( PersonLeavesVehicleEvent event )
        {
            collectedEvents.add( event );
        }

        @Override
        public void process( TransitDriverStartsEvent event )
        {
            collectedEvents.add( event );
        }

        @Override
        public void process( VehicleArrivesAtFacilityEvent event )
        {
            collectedEvents.add( event );
        }

        @Override
        public void process( VehicleDepartsAtFacilityEvent event )
        {
            collectedEvents.add( event );
        }

        /**
         * Uses isInstance, so a subclass of the requested type also matches; the first match in
         * dispatch order wins. An empty Optional means no such event arrived, and orElseThrow in
         * assertEvents then fails the test with NoSuchElementException.
         */
        public <T extends Event> Optional<T> findFirst( Class<T> eventClass )
        {
            return collectedEvents.stream()
                    .filter( eventClass::isInstance )
                    .map( eventClass::cast )
                    .findFirst();
        }

        /**
         * Empties the shared list so one collector could take a second read without mixing
         * results.
         */
        public void reset()
        {
            collectedEvents.clear();
        }
    }


    /**
     * Runs once per class before any test, which is why it and the paths are static; Files.write
     * truncates existing files, so each run starts from fresh content.
     */
    @BeforeAll
    static void setUpAll() throws Exception
    {
        Files.createDirectories( testOutputDir );

        // The closing delimiter sits on the last content line, so the least indented line sets the
        // stripped margin: the XML declaration starts at column zero as XML requires, and the text
        // has no trailing newline. Each event has a distinct time from 10.0 to 120.0, so a time
        // identifies its source line. The type values mix lowercase, spaced and camel-case
        // spellings, and the reader must map each literal.
        String xmlContent = """
                <?xml version="1.0" encoding="utf-8"?>
                <events version="1.0">
                    <event time="10.0" type="actstart" person="p1" link="l1" facility="f1" actType="home" x="100" y="200"/>
                    <event time="20.0" type="actend" person="p1" link="l1" facility="f1" actType="home"/>
                    <event time="30.0" type="departure" person="p1" link="l1" legMode="car"/>
                    <event time="40.0" type="PersonEntersVehicle" person="p1" vehicle="v1"/>
                    <event time="50.0" type="vehicle enters traffic" person="p1" link="l1" vehicle="v1" networkMode="car"/>
                    <event time="60.0" type="entered link" vehicle="v1" link="l2"/>
                    <event time="70.0" type="left link" vehicle="v1" link="l2"/>
                    <event time="80.0" type="vehicle leaves traffic" person="p1" link="l3" vehicle="v1" networkMode="car"/>
                    <event time="90.0" type="PersonLeavesVehicle" person="p1" vehicle="v1"/>
                    <event time="100.0" type="TransitDriverStarts" driverId="d1" vehicleId="bus-1"/>
                    <event time="110.0" type="VehicleArrivesAtFacility" vehicle="bus-1" facility="stop-A"/>
                    <event time="120.0" type="VehicleDepartsAtFacility" vehicle="bus-1" facility="stop-A"/>
                </events>""";

        // Create plain XML file
        Files.write( eventsFile, xmlContent.getBytes( StandardCharsets.UTF_8 ) );

        // Create gzipped XML file
        try( OutputStream os = new GZIPOutputStream( Files.newOutputStream( gzippedEventsFile ) ) )
        {
            // Closing the GZIPOutputStream through try-with-resources writes the gzip trailer;
            // without that close the compressed file would be incomplete and unreadable.
            os.write( xmlContent.getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    @Test
    void testReadFileParsesAllEventTypesCorrectly()
    {
        // --- ARRANGE ---
        EventsProcessorNormal eventsManager = new EventsProcessorNormal();
        GenericEventCollectorHandler collector = new GenericEventCollectorHandler();
        // Registered before the read starts, so every event dispatched during readFile reaches the
        // collector.
        eventsManager.addProcessor( collector );

        // The reader gets the processor at construction; readFile below then feeds every parsed
        // event into it.
        EventsReader reader = new EventsReader( eventsManager );

        // --- ACT ---
        reader.readFile( eventsFile.toString() );

        // --- ASSERT ---
        assertEvents( collector );
    }

    /**
     * Same arrangement as the plain test except for the input file, so any difference in outcome
     * comes from reading the compressed form.
     */
    @Test
    void testReadGzippedFileParsesAllEventTypesCorrectly()
    {
        // --- ARRANGE ---
        EventsProcessorNormal eventsManager = new EventsProcessorNormal();
        GenericEventCollectorHandler collector = new GenericEventCollectorHandler();
        eventsManager.addProcessor( collector );

        EventsReader reader = new EventsReader( eventsManager );

        // --- ACT ---
        reader.readFile( gzippedEventsFile.toString() );

        // --- ASSERT ---
        assertEvents( collector );
    }

    private void assertEvents( GenericEventCollectorHandler collector )
    {
        // --- ASSERT ---

        List<Event> events = collector.getCollectedEvents();
        // Twelve is one per event element in the document; a dropped, unrecognised or duplicated
        // event changes this count before any field is checked.
        Assertions.assertEquals( 12, events.size(), "Should have parsed and dispatched exactly 12 events." );

        // 1. Check ActStartEvent
        ActStartEvent actStart = collector.findFirst( ActStartEvent.class ).orElseThrow();
        // Exact double equality is sound here because "10.0" parses to exactly 10.0.
        Assertions.assertEquals( 10.0, actStart.getTime() );
        // Comparison relies on equality of ids made by the same factory, not on identity of the
        // objects.
        Assertions.assertEquals( Id.createIdForPerson( "p1" ), actStart.getPersonId() );
        Assertions.assertEquals( Id.createIdForLink( "l1" ), actStart.getLinkId() );
        // The attributes x="100" and y="200" are written as integers, so this checks that they
        // parse as 100.0 and 200.0 and that MStudioCoord compares by value.
        Assertions.assertEquals( new MStudioCoord( 100.0, 200.0 ), actStart.getCoord() );
        Assertions.assertEquals( "home", actStart.getActType() );

        // 2. Check ActEndEvent
        ActEndEvent actEnd = collector.findFirst( ActEndEvent.class ).orElseThrow();
        Assertions.assertEquals( 20.0, actEnd.getTime() );
        Assertions.assertEquals( Id.createIdForPerson( "p1" ), actEnd.getPersonId() );

        // 3. Check DepartureEvent
        DepartureEvent departure = collector.findFirst( DepartureEvent.class ).orElseThrow();
        Assertions.assertEquals( 30.0, departure.getTime() );
        // The legMode attribute reaches the event as the plain string "car".
        Assertions.assertEquals( "car", departure.getLegMode() );

        // 4. Check PersonEntersVehicleEvent
        PersonEntersVehicleEvent entersVehicle = collector.findFirst( PersonEntersVehicleEvent.class ).orElseThrow();
        Assertions.assertEquals( 40.0, entersVehicle.getTime() );
        Assertions.assertEquals( Id.createIdForPerson( "p1" ), entersVehicle.getPersonId() );
        // Checks that the vehicle attribute is mapped to a vehicle id, separately from the person
        // id above.
        Assertions.assertEquals( Id.createIdForVehicle( "v1" ), entersVehicle.getVehicleId() );

        // 5. Check VehicleEntersTrafficEvent
        VehicleEntersTrafficEvent entersTraffic = collector.findFirst( VehicleEntersTrafficEvent.class ).orElseThrow();
        Assertions.assertEquals( 50.0, entersTraffic.getTime() );
        Assertions.assertEquals( Id.createIdForVehicle( "v1" ), entersTraffic.getVehicleId() );

        // 6. Check EnteredLinkEvent
        EnteredLinkEvent linkEnter = collector.findFirst( EnteredLinkEvent.class ).orElseThrow();
        Assertions.assertEquals( 60.0, linkEnter.getTime() );
        // Link l2 differs from l1 in the earlier events, so this checks that the link is read from
        // this element and not from an earlier one.
        Assertions.assertEquals( Id.createIdForLink( "l2" ), linkEnter.getLinkId() );

        // 7. Check LeftLinkEvent
        LeftLinkEvent linkLeave = collector.findFirst( LeftLinkEvent.class ).orElseThrow();
        Assertions.assertEquals( 70.0, linkLeave.getTime() );
        Assertions.assertEquals( Id.createIdForLink( "l2" ), linkLeave.getLinkId() );

        // 8. Check VehicleLeavesTrafficEvent
        VehicleLeavesTrafficEvent leavesTraffic = collector.findFirst( VehicleLeavesTrafficEvent.class ).orElseThrow();
        Assertions.assertEquals( 80.0, leavesTraffic.getTime() );
        // The document gives l3 here and l1 when the vehicle enters traffic, so a mixed-up link
        // would show up as a mismatch.
        Assertions.assertEquals( Id.createIdForLink( "l3" ), leavesTraffic.getLinkId() );

        // 9. Check PersonLeavesVehicleEvent
        PersonLeavesVehicleEvent leavesVehicle = collector.findFirst( PersonLeavesVehicleEvent.class ).orElseThrow();
        Assertions.assertEquals( 90.0, leavesVehicle.getTime() );
        Assertions.assertEquals( Id.createIdForPerson( "p1" ), leavesVehicle.getPersonId() );

        // 10. Check TransitDriverStartsEvent
        TransitDriverStartsEvent driverStarts = collector.findFirst( TransitDriverStartsEvent.class ).orElseThrow();
        Assertions.assertEquals( 100.0, driverStarts.getTime() );
        // This element uses driverId and vehicleId as attribute names, unlike the person and
        // vehicle names elsewhere; the driver is expected as a person id.
        Assertions.assertEquals( Id.createIdForPerson( "d1" ), driverStarts.getDriverId() );

        // 11. Check VehicleArrivesAtFacilityEvent
        VehicleArrivesAtFacilityEvent arrivesAtFacility = collector.findFirst( VehicleArrivesAtFacilityEvent.class ).orElseThrow();
        Assertions.assertEquals( 110.0, arrivesAtFacility.getTime() );
        // The id bus-1 contains a hyphen and must pass through the reader unchanged; here it comes
        // from the vehicle attribute.
        Assertions.assertEquals( Id.createIdForVehicle( "bus-1" ), arrivesAtFacility.getVehicleId() );

        // 12. Check VehicleDepartsAtFacilityEvent
        VehicleDepartsAtFacilityEvent departsAtFacility = collector.findFirst( VehicleDepartsAtFacilityEvent.class ).orElseThrow();
        Assertions.assertEquals( 120.0, departsAtFacility.getTime() );
        // Arrival and departure name the same vehicle and stop, so only the type and the time
        // 120.0 tell this event apart from the one above.
        Assertions.assertEquals( Id.createIdForVehicle( "bus-1" ), departsAtFacility.getVehicleId() );
    }
}
