/*
 * Tests that PtRunIndex splits the stop visits recorded by PublicTransitAnalysisHandler into one
 * run per scheduled departure, and that it builds per-stop boarding, alighting and load profiles
 * for each run. Each test first fills the shared schedule through route, stop and departure. It
 * then writes a synthetic events XML built from driver and serve, and feeds it through process.
 * Finally it builds the index with indexOf from the same schedule and the handler's visits. The
 * schedule must be complete before indexOf runs, because build reads it. JUnit Jupiter creates a
 * new instance per test method, so every test starts with an empty schedule.
 */
package de.quavario.studio.transit.demand;

import de.quavario.analysis.PublicTransitAnalysisHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.io.EventsReader;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.simulationEvents.EventsProcessorNormal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class PtRunIndexTest{

	/**
	 * Relative to the working directory; each test writes its own file name here, and a rerun
	 * overwrites the file.
	 */
	private static final Path testOutputDir = Paths.get( "test/output/de/quavario/studio/transit/demand" );

	/**
	 * Shared by the builder helpers, which add to it, and indexOf, which reads it.
	 */
	private final PtSchedule schedule = new PtSchedule();

	/**
	 * Looks the id up first, so a stop used twice in a ring route or by two routes is the same
	 * facility object; new stops all sit at (0, 0).
	 */
	private PtStopFacility stop( String id ){
		Id<PtStopFacility> sid = Id.createId( id, PtStopFacility.class );
		PtStopFacility existing = this.schedule.getFacilities().get( sid );
		if( existing != null ){
			return existing;
		}
		PtStopFacility stop = new PtStopFacility( sid, new MStudioCoord( 0., 0. ), false );
		this.schedule.addStopFacility( stop );
		return stop;
	}

	/**
	 * Reuses an existing line, so several routes can share one line, as R_full and R_short do on
	 * L1.
	 */
	private PtRoute route( String lineId, String routeId, String... stopIds ){
		Id<PtLine> lid = Id.createId( lineId, PtLine.class );
		PtLine line = this.schedule.getPtLines().get( lid );
		if( line == null ){
			line = new PtLine( lid );
			this.schedule.addPtLine( line );
		}
		List<PtRouteStop> stops = new ArrayList<>();
		// Arrival and departure offsets are both i * 60 seconds, so stops A, B, C get offsets 0,
		// 60 and 120.
		for( int i = 0; i < stopIds.length; i++ ){
			stops.add( new PtRouteStop( stop( stopIds[i] ), MStudioTime.defined( i * 60 ),
					MStudioTime.defined( i * 60 ) ) );
		}
		PtRoute route = new PtRoute( Id.createId( routeId, PtRoute.class ), null, stops, "rail" );
		line.addPtRoute( route );
		return route;
	}

	/**
	 * The vehicle id string is the same one the test passes to serve, which ties the departure to
	 * that vehicle's events.
	 */
	private void departure( PtRoute route, String departureId, double time, String vehicleId ){
		PtDeparture dep = new PtDeparture( Id.createId( departureId, PtDeparture.class ), time );
		dep.setVehicleId( Id.createIdForVehicle( vehicleId ) );
		route.addPtDeparture( dep );
	}

	/**
	 * Processes a self-contained event file that consists only of driver starts,
	 * stop visits, boardings and alightings.
	 */
	private PublicTransitAnalysisHandler process( String fileName, String eventLines ) throws Exception{
		// Creating the directories does nothing if they already exist, and Files.write below
		// creates or truncates the file.
		Files.createDirectories( testOutputDir );
		Path eventsFile = testOutputDir.resolve( fileName );
		// Each entry in eventLines already ends with a newline, so concatenation keeps one event
		// per line inside the events root.
		Files.write( eventsFile,
				( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n" + eventLines + "</events>\n" )
						.getBytes( StandardCharsets.UTF_8 ) );

		PublicTransitAnalysisHandler handler = new PublicTransitAnalysisHandler();
		EventsProcessorNormal eventsManager = new EventsProcessorNormal();
		eventsManager.addProcessor( handler );
		// Reading dispatches every event to the handler; finishProcessing must run afterwards,
		// before indexOf asks for getVehicleStopVisits.
		new EventsReader( eventsManager ).readFile( eventsFile.toString() );
		handler.finishProcessing();
		return handler;
	}

	/**
	 * Time 0 puts the driver start ahead of every serve time the tests use.
	 */
	private static String driver( String driverId, String vehicleId ){
		return "  <event time=\"0.0\" type=\"TransitDriverStarts\" driverId=\"" + driverId + "\" vehicleId=\""
				+ vehicleId + "\"/>\n";
	}

	/** Serves one stop: arrival, alightings, boardings, departure. */
	private static String serve( String vehicle, String stop, double time, int board, int alight ){
		// Events follow a fixed order: arrival at time, alightings at time + 1, boardings at time
		// + 2, departure at time + 3. Person ids combine vehicle, direction, stop, time and index
		// (for example veh1_out_B_1100.0_0), so every generated person is distinct and no boarder
		// ever alights.
		StringBuilder sb = new StringBuilder();
		sb.append( "  <event time=\"" ).append( time ).append( "\" type=\"VehicleArrivesAtFacility\" vehicle=\"" )
				.append( vehicle ).append( "\" facility=\"" ).append( stop ).append( "\"/>\n" );
		for( int i = 0; i < alight; i++ ){
			sb.append( "  <event time=\"" ).append( time + 1. ).append( "\" type=\"PersonLeavesVehicle\" person=\"" )
					.append( vehicle ).append( "_out_" ).append( stop ).append( "_" ).append( time ).append( "_" )
					.append( i ).append( "\" vehicle=\"" ).append( vehicle ).append( "\"/>\n" );
		}
		for( int i = 0; i < board; i++ ){
			sb.append( "  <event time=\"" ).append( time + 2. ).append( "\" type=\"PersonEntersVehicle\" person=\"" )
					.append( vehicle ).append( "_in_" ).append( stop ).append( "_" ).append( time ).append( "_" )
					.append( i ).append( "\" vehicle=\"" ).append( vehicle ).append( "\"/>\n" );
		}
		sb.append( "  <event time=\"" ).append( time + 3. ).append( "\" type=\"VehicleDepartsAtFacility\" vehicle=\"" )
				.append( vehicle ).append( "\" facility=\"" ).append( stop ).append( "\"/>\n" );
		return sb.toString();
	}

	/**
	 * A new index is built on each call, so calling it twice on the same handler gives independent
	 * but equal results.
	 */
	private PtRunIndex indexOf( PublicTransitAnalysisHandler handler ){
		return PtRunIndex.build( this.schedule, handler.getVehicleStopVisits() );
	}

	@Test
	void singleRunProducesTheExpectedLoadProfile() throws Exception{
		PtRoute route = route( "L1", "R1", "A", "B", "C" );
		departure( route, "d1", 1000., "veh1" );

		PublicTransitAnalysisHandler handler = process( "run_single.xml",
				driver( "driver1", "veh1" )
						+ serve( "veh1", "A", 1000., 10, 0 )
						+ serve( "veh1", "B", 1100., 4, 6 )
						+ serve( "veh1", "C", 1200., 0, 8 ) );

		// The load is the previous load plus boardings minus alightings: A 0+10-0=10, B 10+4-6=8,
		// C 8+0-8=0, so no clamping occurs.
		List<PtRunIndex.Run> runs = indexOf( handler ).getRuns( route );
		Assertions.assertEquals( 1, runs.size() );
		PtRunIndex.Profile p = runs.get( 0 ).getProfile();
		Assertions.assertArrayEquals( new int[] { 10, 4, 0 }, p.getBoardings() );
		Assertions.assertArrayEquals( new int[] { 0, 6, 8 }, p.getAlightings() );
		Assertions.assertArrayEquals( new int[] { 10, 8, 0 }, p.getLoadAfterStop() );
		Assertions.assertFalse( p.wasClamped() );
	}

	@Test
	void twoDeparturesOfOneVehicleAreSeparateRuns() throws Exception{
		PtRoute route = route( "L1", "R1", "A", "B" );
		departure( route, "d1", 1000., "veh1" );
		departure( route, "d2", 5000., "veh1" );

		PublicTransitAnalysisHandler handler = process( "run_two_departures.xml",
				driver( "driver1", "veh1" )
						+ serve( "veh1", "A", 1000., 10, 0 )
						+ serve( "veh1", "B", 1100., 0, 10 )
						+ serve( "veh1", "A", 5000., 3, 0 )
						+ serve( "veh1", "B", 5100., 0, 3 ) );

		// The vehicle visits A at 1000 and again at 5000, and each block of visits must go to the
		// departure it follows.
		List<PtRunIndex.Run> runs = indexOf( handler ).getRuns( route );
		Assertions.assertEquals( 2, runs.size(), "one run per departure, not one per vehicle" );

		Assertions.assertEquals( 1000., runs.get( 0 ).getDepartureTime(), 1e-9 );
		Assertions.assertArrayEquals( new int[] { 10, 0 }, runs.get( 0 ).getProfile().getBoardings() );
		Assertions.assertArrayEquals( new int[] { 10, 0 }, runs.get( 0 ).getProfile().getLoadAfterStop() );

		Assertions.assertEquals( 5000., runs.get( 1 ).getDepartureTime(), 1e-9 );
		Assertions.assertArrayEquals( new int[] { 3, 0 }, runs.get( 1 ).getProfile().getBoardings() );
		Assertions.assertArrayEquals( new int[] { 3, 0 }, runs.get( 1 ).getProfile().getLoadAfterStop() );

		// aggregate sums the runs per stop position: boardings at A are 10+3=13, and the load
		// after A is 13, falling to 0 after B.
		PtRunIndex.Profile total = indexOf( handler ).aggregate( runs, route );
		Assertions.assertArrayEquals( new int[] { 13, 0 }, total.getBoardings() );
		Assertions.assertArrayEquals( new int[] { 13, 0 }, total.getLoadAfterStop() );
	}

	@Test
	void demandOfAVehicleSwitchingLinesStaysWithTheRightLine() throws Exception{
		PtRoute routeA = route( "L1", "R1", "A", "B" );
		PtRoute routeB = route( "L2", "R2", "C", "D" );
		departure( routeA, "d1", 1000., "veh1" );
		departure( routeB, "d2", 5000., "veh1" );

		PublicTransitAnalysisHandler handler = process( "run_line_switch.xml",
				driver( "driver1", "veh1" )
						+ serve( "veh1", "A", 1000., 7, 0 )
						+ serve( "veh1", "B", 1100., 0, 7 )
						+ serve( "veh1", "C", 5000., 2, 0 )
						+ serve( "veh1", "D", 5100., 0, 2 ) );

		// The same vehicle serves L1's route and then L2's route, so the visits must be split by
		// departure, not by vehicle.
		PtRunIndex index = indexOf( handler );
		List<PtRunIndex.Run> runsA = index.getRuns( routeA );
		Assertions.assertEquals( 1, runsA.size() );
		Assertions.assertArrayEquals( new int[] { 7, 0 }, runsA.get( 0 ).getProfile().getBoardings() );

		List<PtRunIndex.Run> runsB = index.getRuns( routeB );
		Assertions.assertEquals( 1, runsB.size() );
		Assertions.assertArrayEquals( new int[] { 2, 0 }, runsB.get( 0 ).getProfile().getBoardings() );

		// no demand must leak over to the other line
		Assertions.assertEquals( 7, boardingsOf( index.getRunsOfLine( this.schedule.getPtLines().get( Id.createId( "L1", PtLine.class ) ) ) ) );
		Assertions.assertEquals( 2, boardingsOf( index.getRunsOfLine( this.schedule.getPtLines().get( Id.createId( "L2", PtLine.class ) ) ) ) );
	}

	@Test
	void ringRouteGetsOneEntryPerVisitNotPerStopId() throws Exception{
		// the route contains stop A twice (ring)
		PtRoute route = route( "L1", "R1", "A", "B", "C", "A" );
		departure( route, "d1", 1000., "veh1" );

		PublicTransitAnalysisHandler handler = process( "run_ring.xml",
				driver( "driver1", "veh1" )
						+ serve( "veh1", "A", 1000., 12, 0 )
						+ serve( "veh1", "B", 1100., 3, 5 )
						+ serve( "veh1", "C", 1200., 1, 4 )
						+ serve( "veh1", "A", 1300., 0, 7 ) );

		PtRunIndex.Profile p = indexOf( handler ).getRuns( route ).get( 0 ).getProfile();
		Assertions.assertArrayEquals( new int[] { 12, 3, 1, 0 }, p.getBoardings(), "first and last A are different visits" );
		Assertions.assertArrayEquals( new int[] { 0, 5, 4, 7 }, p.getAlightings() );
		// The loads are 12, 12+3-5=10, 10+1-4=7 and 7+0-7=0.
		Assertions.assertArrayEquals( new int[] { 12, 10, 7, 0 }, p.getLoadAfterStop() );
		Assertions.assertFalse( p.wasClamped() );
	}

	@Test
	void shortRouteVariantAlignsOntoTheReferenceRoute() throws Exception{
		PtRoute full = route( "L1", "R_full", "A", "B", "C", "D" );
		// The short route covers only the middle stops B and C of the full route on the same line.
		PtRoute shortVariant = route( "L1", "R_short", "B", "C" );
		departure( full, "d1", 1000., "veh1" );
		departure( shortVariant, "d2", 1000., "veh2" );

		PublicTransitAnalysisHandler handler = process( "run_variant.xml",
				driver( "driver1", "veh1" ) + driver( "driver2", "veh2" )
						+ serve( "veh1", "A", 1000., 5, 0 )
						+ serve( "veh1", "B", 1100., 0, 1 )
						+ serve( "veh1", "C", 1200., 0, 1 )
						+ serve( "veh1", "D", 1300., 0, 3 )
						+ serve( "veh2", "B", 1000., 4, 0 )
						+ serve( "veh2", "C", 1100., 0, 4 ) );

		PtRunIndex index = indexOf( handler );
		List<PtRunIndex.Run> all = new ArrayList<>( index.getRuns( full ) );
		all.addAll( index.getRuns( shortVariant ) );

		// both runs align onto the stop sequence of the full route
		PtRunIndex.Profile total = index.aggregate( all, full );
		Assertions.assertArrayEquals( new int[] { 5, 4, 0, 0 }, total.getBoardings() );
		Assertions.assertArrayEquals( new int[] { 0, 1, 5, 3 }, total.getAlightings() );
		Assertions.assertArrayEquals( new int[] { 5, 8, 3, 0 }, total.getLoadAfterStop() );
	}

	@Test
	void visitsAtStopsOutsideTheRouteAreIgnored() throws Exception{
		PtRoute route = route( "L1", "R1", "A", "C" );
		departure( route, "d1", 1000., "veh1" );

		PublicTransitAnalysisHandler handler = process( "run_extra_stop.xml",
				driver( "driver1", "veh1" )
						+ serve( "veh1", "A", 1000., 6, 0 )
						+ serve( "veh1", "B", 1100., 0, 2 ) // detour, not part of the route
						+ serve( "veh1", "C", 1200., 0, 4 ) );

		// B is not on the route, so its two alightings are never subtracted and the load after C
		// is 6-4=2.
		PtRunIndex.Profile p = indexOf( handler ).getRuns( route ).get( 0 ).getProfile();
		Assertions.assertArrayEquals( new int[] { 6, 0 }, p.getBoardings() );
		Assertions.assertArrayEquals( new int[] { 0, 4 }, p.getAlightings() );
		Assertions.assertArrayEquals( new int[] { 6, 2 }, p.getLoadAfterStop() );
	}

	@Test
	void implausibleNegativeLoadIsClampedAndCounted() throws Exception{
		PtRoute route = route( "L1", "R1", "A", "B" );
		departure( route, "d1", 1000., "veh1" );

		PublicTransitAnalysisHandler handler = process( "run_negative.xml",
				driver( "driver1", "veh1" )
						+ serve( "veh1", "A", 1000., 0, 3 ) // 3 alightings out of nothing
						+ serve( "veh1", "B", 1100., 0, 0 ) );

		// At A the load is 0-3=-3, clamped to 0, and B adds nothing; one clamp gives a negative
		// load count of 1.
		PtRunIndex index = indexOf( handler );
		PtRunIndex.Profile p = index.getRuns( route ).get( 0 ).getProfile();
		Assertions.assertArrayEquals( new int[] { 0, 0 }, p.getLoadAfterStop(), "clamped at zero" );
		Assertions.assertTrue( p.wasClamped() );
		Assertions.assertEquals( 1, index.getNegativeLoadCount(), "the clamp must be counted for the log" );
	}

	@Test
	void departuresWithoutEventsYieldEmptyRuns() throws Exception{
		PtRoute route = route( "L1", "R1", "A", "B" );
		departure( route, "d1", 1000., "veh1" );

		PublicTransitAnalysisHandler handler = process( "run_no_events.xml", driver( "driver1", "veh1" ) );

		// Only the driver start is present, yet the departure still yields one run, with no visits
		// and a zero profile sized to the route's two stops.
		List<PtRunIndex.Run> runs = indexOf( handler ).getRuns( route );
		Assertions.assertEquals( 1, runs.size() );
		Assertions.assertTrue( runs.get( 0 ).getVisits().isEmpty() );
		Assertions.assertArrayEquals( new int[] { 0, 0 }, runs.get( 0 ).getProfile().getLoadAfterStop() );
	}

	@Test
	void visitsBeforeTheFirstDepartureAreDropped() throws Exception{
		PtRoute route = route( "L1", "R1", "A", "B" );
		departure( route, "d1", 5000., "veh1" );

		PublicTransitAnalysisHandler handler = process( "run_before_first.xml",
				driver( "driver1", "veh1" )
						+ serve( "veh1", "A", 1000., 9, 0 ) // before the first departure, cannot belong to any run
						+ serve( "veh1", "A", 5000., 2, 0 )
						+ serve( "veh1", "B", 5100., 0, 2 ) );

		// The visit at 1000 comes before the only departure at 5000; had it been kept, A would
		// show 9+2=11 boardings instead of 2.
		PtRunIndex.Profile p = indexOf( handler ).getRuns( route ).get( 0 ).getProfile();
		Assertions.assertArrayEquals( new int[] { 2, 0 }, p.getBoardings() );
	}

	/**
	 * Sums the boardings of the visits attached to each run directly, without going through the
	 * profile's stop alignment.
	 */
	private static int boardingsOf( List<PtRunIndex.Run> runs ){
		int total = 0;
		for( PtRunIndex.Run run : runs ){
			for( PublicTransitAnalysisHandler.StopVisit visit : run.getVisits() ){
				total += visit.getBoardings();
			}
		}
		return total;
	}
}
