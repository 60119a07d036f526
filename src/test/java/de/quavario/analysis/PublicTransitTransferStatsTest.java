package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.EventsReader;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.simulationEvents.EventsProcessorNormal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests for the pt transfer flow ("Sankey") analysis.
 * <p>
 * Two boardings at the same stop only count as a transfer if there is
 * no real activity in between.
 */
class PublicTransitTransferStatsTest {

	private static final Path testOutputDir = Paths.get("test/output/de/quavario/analysis");

	private static final Id<PtStopFacility> STOP1 = Id.createId("stop1", PtStopFacility.class);
	private static final Id<PtStopFacility> STOP2 = Id.createId("stop2", PtStopFacility.class);
	private static final Id<PtStopFacility> STOP3 = Id.createId("stop3", PtStopFacility.class);
	private static final Id<Vehicle> BUS1 = Id.createIdForVehicle("bus1");
	private static final Id<Vehicle> BUS2 = Id.createIdForVehicle("bus2");
	private static final Id<Vehicle> TRAM1 = Id.createIdForVehicle("tram1");

	private static final String WALK = "Walk / Outside";

	/**
	 * Writes the given events XML body into a file and feeds it through an
	 * {@link EventsReader} into a fresh {@link PublicTransitAnalysisHandler}.
	 * <p>
	 * The caller passes only the {@code <event/>} children; the surrounding
	 * {@code <events>} element is added here.
	 */
	private PublicTransitAnalysisHandler process(String fileName, String eventLines) throws Exception {
		// The directory is created on demand, and each test writes its own file name so tests do
		// not overwrite each other's input.
		Files.createDirectories(testOutputDir);
		Path eventsFile = testOutputDir.resolve(fileName);

		// The events body is put inside the <events> root; every fragment line already ends in a
		// newline, so the closing tag begins on its own line.
		String xml = """
			<?xml version="1.0" encoding="utf-8"?>
			<events version="1.0">
			%s</events>
			""".formatted(eventLines);
		Files.write(eventsFile, xml.getBytes(StandardCharsets.UTF_8));

		PublicTransitAnalysisHandler handler = new PublicTransitAnalysisHandler();
		EventsProcessorNormal eventsManager = new EventsProcessorNormal();
		eventsManager.addProcessor(handler);

		new EventsReader(eventsManager).readFile(eventsFile.toString());
		// This must run after reading; it closes trips that are still open, such as one with no
		// final activity. Without it the egress flows of those trips would be missing.
		handler.finishProcessing();
		return handler;
	}

	// --- Event fragments ---------------------------------------------------

	/** bus1, tram1 and bus2 are each driven by a dedicated driver. */
	private static String drivers() {
		return """
				  <event time="0.0" type="TransitDriverStarts" driverId="driver1" vehicleId="bus1"/>
				  <event time="0.0" type="PersonEntersVehicle" person="driver1" vehicle="bus1"/>
				  <event time="0.0" type="TransitDriverStarts" driverId="driver2" vehicleId="tram1"/>
				  <event time="0.0" type="PersonEntersVehicle" person="driver2" vehicle="tram1"/>
				  <event time="0.0" type="TransitDriverStarts" driverId="driver3" vehicleId="bus2"/>
				  <event time="0.0" type="PersonEntersVehicle" person="driver3" vehicle="bus2"/>
				""";
	}

	private static String actEnd(String person, double time, String actType) {
		return "  <event time=\"" + time + "\" type=\"actend\" person=\"" + person
				+ "\" link=\"l1\" actType=\"" + actType + "\"/>\n";
	}

	private static String actStart(String person, double time, String actType) {
		return "  <event time=\"" + time + "\" type=\"actstart\" person=\"" + person
				+ "\" link=\"l1\" actType=\"" + actType + "\"/>\n";
	}

	private static String leg(String person, double time, String legMode) {
		return "  <event time=\"" + time + "\" type=\"departure\" person=\"" + person
				+ "\" link=\"l1\" legMode=\"" + legMode + "\"/>\n"
				+ "  <event time=\"" + (time + 1.0) + "\" type=\"personArrival\" person=\"" + person
				+ "\" link=\"l1\" legMode=\"" + legMode + "\"/>\n";
	}

	/** Activity end, walk to the stop, then the pt departure. */
	private static String accessWalk(String person, double time, String actType) {
		// The pt departure is two seconds after the activity end, following the walk leg and a
		// one-second pt interaction. Callers board at time + 10 so the boarding comes later.
		return actEnd(person, time, actType) + leg(person, time, "walk")
				+ actStart(person, time + 1.0, "pt interaction")
				+ actEnd(person, time + 2.0, "pt interaction")
				+ "  <event time=\"" + (time + 2.0) + "\" type=\"departure\" person=\"" + person
				+ "\" link=\"l1\" legMode=\"pt\"/>\n";
	}

	/** Park&ride: the passenger drives to the station and walks only the last metres. */
	private static String accessByCar(String person, double time, String actType) {
		// The car leg comes first, then the walk, so that access is reported as car while the walk
		// is only the last metres.
		return actEnd(person, time, actType)
				+ "  <event time=\"" + time + "\" type=\"departure\" person=\"" + person
				+ "\" link=\"l1\" legMode=\"car\"/>\n"
				+ "  <event time=\"" + (time + 1.0) + "\" type=\"PersonEntersVehicle\" person=\"" + person
				+ "\" vehicle=\"" + person + "_car\"/>\n"
				+ "  <event time=\"" + (time + 2.0) + "\" type=\"PersonLeavesVehicle\" person=\"" + person
				+ "\" vehicle=\"" + person + "_car\"/>\n"
				+ "  <event time=\"" + (time + 2.0) + "\" type=\"personArrival\" person=\"" + person
				+ "\" link=\"l1\" legMode=\"car\"/>\n"
				+ actStart(person, time + 2.0, "car interaction")
				+ actEnd(person, time + 3.0, "car interaction")
				+ leg(person, time + 3.0, "walk")
				+ actStart(person, time + 4.0, "pt interaction")
				+ actEnd(person, time + 5.0, "pt interaction")
				+ "  <event time=\"" + (time + 5.0) + "\" type=\"departure\" person=\"" + person
				+ "\" link=\"l1\" legMode=\"pt\"/>\n";
	}

	/** "pt interaction" without any mode events in between (e.g. changing the platform). */
	private static String ptInteraction(String person, double time) {
		// Only a pt interaction and a new pt departure, with no leg in between, so the next
		// boarding counts as a transfer when the stop is the same.
		return actStart(person, time, "pt interaction")
				+ actEnd(person, time + 1.0, "pt interaction")
				+ "  <event time=\"" + (time + 1.0) + "\" type=\"departure\" person=\"" + person
				+ "\" link=\"l1\" legMode=\"pt\"/>\n";
	}

	/** Transfer walk between two different stop facilities. */
	private static String transferWalk(String person, double time) {
		return actStart(person, time, "pt interaction")
				+ actEnd(person, time + 1.0, "pt interaction")
				+ leg(person, time + 1.0, "walk")
				+ actStart(person, time + 2.0, "pt interaction")
				+ actEnd(person, time + 3.0, "pt interaction")
				+ "  <event time=\"" + (time + 3.0) + "\" type=\"departure\" person=\"" + person
				+ "\" link=\"l1\" legMode=\"pt\"/>\n";
	}

	/** Final walk leg from the stop to a non-pt activity. */
	private static String egressWalk(String person, double time, String actType) {
		// Ends in actStart of a real activity; this actstart is what closes the pt trip.
		return actStart(person, time, "pt interaction")
				+ actEnd(person, time + 1.0, "pt interaction")
				+ leg(person, time + 1.0, "walk")
				+ actStart(person, time + 2.0, actType);
	}

	/** Egress by car: a short walk to the car, then a car leg to the activity. */
	private static String egressByCar(String person, double time, String actType) {
		return actStart(person, time, "pt interaction")
				+ actEnd(person, time + 1.0, "pt interaction")
				+ leg(person, time + 1.0, "walk")
				+ actStart(person, time + 2.0, "car interaction")
				+ actEnd(person, time + 3.0, "car interaction")
				+ "  <event time=\"" + (time + 3.0) + "\" type=\"departure\" person=\"" + person
				+ "\" link=\"l1\" legMode=\"car\"/>\n"
				+ "  <event time=\"" + (time + 4.0) + "\" type=\"PersonEntersVehicle\" person=\"" + person
				+ "\" vehicle=\"" + person + "_car\"/>\n"
				+ "  <event time=\"" + (time + 5.0) + "\" type=\"PersonLeavesVehicle\" person=\"" + person
				+ "\" vehicle=\"" + person + "_car\"/>\n"
				+ "  <event time=\"" + (time + 5.0) + "\" type=\"personArrival\" person=\"" + person
				+ "\" link=\"l1\" legMode=\"car\"/>\n"
				+ actStart(person, time + 6.0, actType);
	}

	private static String board(String person, String vehicle, String stop, double time) {
		// The vehicle arrives one second before the person enters and departs one second after, so
		// the boarding always falls inside an open stop visit and the stop id is known.
		return "  <event time=\"" + (time - 1.0) + "\" type=\"VehicleArrivesAtFacility\" vehicle=\"" + vehicle
				+ "\" facility=\"" + stop + "\"/>\n"
				+ "  <event time=\"" + time + "\" type=\"PersonEntersVehicle\" person=\"" + person
				+ "\" vehicle=\"" + vehicle + "\"/>\n"
				+ "  <event time=\"" + (time + 1.0) + "\" type=\"VehicleDepartsAtFacility\" vehicle=\"" + vehicle
				+ "\" facility=\"" + stop + "\"/>\n";
	}

	private static String alight(String person, String vehicle, String stop, double time) {
		// Same framing as board(): the person leaves the vehicle while the vehicle is at the
		// facility, which is how the alighting is tied to the stop.
		return "  <event time=\"" + (time - 1.0) + "\" type=\"VehicleArrivesAtFacility\" vehicle=\"" + vehicle
				+ "\" facility=\"" + stop + "\"/>\n"
				+ "  <event time=\"" + time + "\" type=\"PersonLeavesVehicle\" person=\"" + person
				+ "\" vehicle=\"" + vehicle + "\"/>\n"
				+ "  <event time=\"" + (time + 1.0) + "\" type=\"VehicleDepartsAtFacility\" vehicle=\"" + vehicle
				+ "\" facility=\"" + stop + "\"/>\n";
	}

	// --- Assertion helpers -------------------------------------------------

	/** Sums up all entries of a nested volume matrix. */
	private static int sumNested(Map<Id<Vehicle>, Map<Id<Vehicle>, Integer>> map) {
		// Adds up every cell of the vehicle x vehicle matrix; an empty outer or inner map adds 0.
		return map.values().stream()
				.flatMap(m -> m.values().stream())
				.mapToInt(Integer::intValue)
				.sum();
	}

	private static PublicTransitAnalysisHandler.StopTransferStats statsOf(
			PublicTransitAnalysisHandler handler,
			Id<PtStopFacility> stopId) {
		// Fails the test when the stop has no stats entry, so a missing stop gives a clear message
		// and not a NullPointerException further down.
		PublicTransitAnalysisHandler.StopTransferStats stats = handler.getStopTransferStats().get(stopId);
		Assertions.assertTrue(stats != null, "expected transfer stats for " + stopId);
		return stats;
	}

	// --- Tests -------------------------------------------------------------

	@Test
	void singleTripProducesOnlyWalkFlows() throws Exception {
		// a single bus trip: the boarding at stop1 only shows up in the
		// walk -> bus1 flow, the alighting at stop2 only in the bus1 -> walk flow.
		PublicTransitAnalysisHandler handler = process("transfer_single_trip.xml", drivers()
				+ accessWalk("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop2", 2000.0)
				+ egressWalk("p1", 2010.0, "work"));

		PublicTransitAnalysisHandler.StopTransferStats s1 = statsOf(handler, STOP1);
		Assertions.assertEquals(1, s1.walkToVeh.get(BUS1),
				"boarding at stop1 comes from outside the PT system");
		Assertions.assertTrue(s1.vehToWalk.isEmpty(),
				"nobody alights at stop1");
		Assertions.assertTrue(s1.vehToVeh.isEmpty(),
				"no transfer at stop1");

		PublicTransitAnalysisHandler.StopTransferStats s2 = statsOf(handler, STOP2);
		Assertions.assertEquals(1, s2.vehToWalk.get(BUS1),
				"alighting at stop2 leaves the PT system");
		Assertions.assertTrue(s2.walkToVeh.isEmpty(),
				"nobody boards at stop2");
		Assertions.assertTrue(s2.vehToVeh.isEmpty(),
				"no transfer at stop2");

		// no transfer counted at stop2
		Assertions.assertEquals(0, handler.getAttributeAtTime(STOP2, "transfers_total", 0.));
	}

	@Test
	void sameStopTransferIsBookedAsVehicleToVehicle() throws Exception {
		// alighting bus1 at stop3, then boarding tram1 there with only a pt
		// interaction in between: one transfer bus1 -> tram1.
		PublicTransitAnalysisHandler handler = process("transfer_same_stop.xml", drivers()
				+ accessWalk("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop3", 3000.0)
				+ ptInteraction("p1", 3010.0)
				+ board("p1", "tram1", "stop3", 3100.0)
				+ alight("p1", "tram1", "stop2", 4000.0)
				+ egressWalk("p1", 4010.0, "work"));

		PublicTransitAnalysisHandler.StopTransferStats s3 = statsOf(handler, STOP3);
		Assertions.assertEquals(1, s3.vehToVeh.get(BUS1).get(TRAM1),
				"bus1 -> tram1 transfer at stop3");
		// Null and not 0: the same-stop alighting must not create a vehToWalk key at all.
		Assertions.assertNull(s3.vehToWalk.get(BUS1),
				"the alighting must not be double-booked as vehToWalk");
		Assertions.assertTrue(s3.walkToVeh.isEmpty(),
				"the boarding must not be booked as coming from walk");

		Assertions.assertEquals(1, handler.getAttributeAtTime(STOP3, "transfers_total", 0.));
		Assertions.assertEquals(1, handler.getAttributeAtTime(STOP3, "boardings_total", 0.));
		Assertions.assertEquals(1, handler.getAttributeAtTime(STOP3, "alightings_total", 0.));
	}

	@Test
	void laterBoardingAtSameStopAfterRealActivityIsNotATransfer() throws Exception {
		// round trip home -> work -> home: the work activity between the two
		// boardings at stop2 ends the pt trip, so the return trip is no transfer.
		PublicTransitAnalysisHandler handler = process("transfer_return_trip.xml", drivers()
				+ accessWalk("p1", 28800.0, "home")
				+ board("p1", "bus1", "stop1", 28810.0)
				+ alight("p1", "bus1", "stop2", 29400.0)
				+ egressWalk("p1", 29410.0, "work")
				+ accessWalk("p1", 61200.0, "work")
				+ board("p1", "bus2", "stop2", 61210.0)
				+ alight("p1", "bus2", "stop1", 61800.0)
				+ egressWalk("p1", 61810.0, "home"));

		PublicTransitAnalysisHandler.StopTransferStats s2 = statsOf(handler, STOP2);
		Assertions.assertEquals(1, s2.vehToWalk.get(BUS1),
				"morning alighting leaves the PT system");
		Assertions.assertEquals(1, s2.walkToVeh.get(BUS2),
				"evening boarding enters the PT system from outside");
		Assertions.assertTrue(s2.vehToVeh.isEmpty(),
				"a boarding after a real activity is not a transfer");
		Assertions.assertEquals(0, handler.getAttributeAtTime(STOP2, "transfers_total", 0.),
				"the return trip of a round trip must not be counted as a transfer");

		Assertions.assertEquals(0, handler.getAttributeAtTime(STOP1, "transfers_total", 0.));
	}

	@Test
	void withoutActivityEventsALaterBoardingCannotBeDistinguished() throws Exception {
		// identical round trip, but without activity events: the handler has to
		// assume a transfer bus1 -> bus2 at stop2.
		PublicTransitAnalysisHandler handler = process("transfer_no_act_events.xml", drivers()
				+ board("p1", "bus1", "stop1", 28800.0)
				+ alight("p1", "bus1", "stop2", 29400.0)
				+ board("p1", "bus2", "stop2", 61200.0)
				+ alight("p1", "bus2", "stop1", 61800.0));

		PublicTransitAnalysisHandler.StopTransferStats s2 = statsOf(handler, STOP2);
		Assertions.assertEquals(1, s2.vehToVeh.get(BUS1).get(BUS2),
				"without activity events the handler has to assume a transfer");
		Assertions.assertEquals(1, handler.getAttributeAtTime(STOP2, "transfers_total", 0.));
	}

	@Test
	void transferBetweenDifferentStopFacilitiesIsBookedAsWalk() throws Exception {
		// changing from stop2 to stop3 is no vehicle-to-vehicle transfer; it is
		// booked as an alighting into walk and a boarding from walk.
		PublicTransitAnalysisHandler handler = process("transfer_cross_stop.xml", drivers()
				+ accessWalk("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop2", 2000.0)
				+ ptInteraction("p1", 2010.0)
				+ board("p1", "tram1", "stop3", 2100.0)
				+ alight("p1", "tram1", "stop1", 3000.0)
				+ egressWalk("p1", 3010.0, "work"));

		Assertions.assertEquals(1, statsOf(handler, STOP2).vehToWalk.get(BUS1));
		Assertions.assertEquals(1, statsOf(handler, STOP3).walkToVeh.get(TRAM1));
		Assertions.assertTrue(statsOf(handler, STOP2).vehToVeh.isEmpty());
		Assertions.assertTrue(statsOf(handler, STOP3).vehToVeh.isEmpty());
	}

	@Test
	void sankeyColumnTotalsMatchBoardingsAndAlightings() throws Exception {
		// A mixed scenario with walk access/egress, one transfer (stop3) and a
		// round trip. Builds the two Sankey columns ("Arriving From" on the
		// left, "Departing To" on the right) from the collected stats and
		// checks their totals against the stop attributes.
		PublicTransitAnalysisHandler handler = process("transfer_identities.xml", drivers()
				// p1: transfer bus1 -> tram1 at stop3
				+ accessWalk("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop3", 3000.0)
				+ ptInteraction("p1", 3010.0)
				+ board("p1", "tram1", "stop3", 3100.0)
				+ alight("p1", "tram1", "stop2", 4000.0)
				+ egressWalk("p1", 4010.0, "work")
				// p2: single trip bus1 stop1 -> stop2
				+ accessWalk("p2", 1000.0, "home")
				+ board("p2", "bus1", "stop1", 1012.0)
				+ alight("p2", "bus1", "stop2", 5000.0)
				+ egressWalk("p2", 5010.0, "work")
				// p3: plain round trip bus2 stop1 -> stop2, then home again
				+ accessWalk("p3", 6000.0, "home")
				+ board("p3", "bus2", "stop1", 6010.0)
				+ alight("p3", "bus2", "stop2", 7000.0)
				+ egressWalk("p3", 7010.0, "shopping")
				+ accessWalk("p3", 20000.0, "shopping")
				+ board("p3", "bus2", "stop2", 20010.0)
				+ alight("p3", "bus2", "stop1", 21000.0)
				+ egressWalk("p3", 21010.0, "home"));

		// The left column is keyed by where the flow comes from (WALK or a vehicle id) and the
		// right column by where it goes to; stops are merged, so each node totals the volume over
		// all stops.
		Map<String, Integer> leftTotals = new HashMap<>();
		Map<String, Integer> rightTotals = new HashMap<>();
		for (PublicTransitAnalysisHandler.StopTransferStats stats : handler.getStopTransferStats().values()) {
			stats.walkToVeh.forEach((veh, vol) -> {
				leftTotals.merge(WALK, vol, Integer::sum);
				rightTotals.merge(veh.toString(), vol, Integer::sum);
			});
			stats.vehToWalk.forEach((veh, vol) -> {
				leftTotals.merge(veh.toString(), vol, Integer::sum);
				rightTotals.merge(WALK, vol, Integer::sum);
			});
			stats.vehToVeh.forEach((from, toMap) ->
				toMap.forEach((to, vol) -> {
					leftTotals.merge(from.toString(), vol, Integer::sum);
					rightTotals.merge(to.toString(), vol, Integer::sum);
				}));
		}

		int boardings = 0;
		int alightings = 0;
		int transfers = 0;
		// Only stops with transfer stats are summed; a stop with counts but no stats entry would
		// be left out of these totals.
		for (Id<PtStopFacility> stopId : handler.getStopTransferStats().keySet()) {
			boardings += handler.getAttributeAtTime(stopId, "boardings_total", 0.).intValue();
			alightings += handler.getAttributeAtTime(stopId, "alightings_total", 0.).intValue();
			transfers += handler.getAttributeAtTime(stopId, "transfers_total", 0.).intValue();
		}

		Assertions.assertEquals(5, boardings, "p1 boards twice, p2 once, p3 twice");
		Assertions.assertEquals(5, alightings);
		Assertions.assertEquals(1, transfers, "only p1 transfers");

		int vehToVeh = handler.getStopTransferStats().values().stream()
				.mapToInt(s -> sumNested(s.vehToVeh))
				.sum();
		// Each vehToVeh entry stands for one same-stop transfer, so the sum of the nested matrices
		// must equal transfers_total; here 1 for p1 at stop3.
		Assertions.assertEquals(transfers, vehToVeh,
				"the vehToVeh flows are exactly the transfers");

		// Summed over all stops, the left vehicle nodes equal the alightings
		// and the right vehicle nodes equal the boardings.
		int leftVehicleNodes = leftTotals.entrySet().stream()
				.filter(e -> !WALK.equals(e.getKey()))
				.mapToInt(Map.Entry::getValue)
				.sum();
		int rightVehicleNodes = rightTotals.entrySet().stream()
				.filter(e -> !WALK.equals(e.getKey()))
				.mapToInt(Map.Entry::getValue)
				.sum();
		// Every alighting leaves a vehicle and is booked either in vehToWalk or as the "from" side
		// of vehToVeh, so the vehicle nodes of the left column add up to 5.
		Assertions.assertEquals(alightings, leftVehicleNodes,
				"left ('Arriving From') vehicle nodes must sum to all alightings");
		// Every boarding enters a vehicle and is booked either in walkToVeh or as the "to" side of
		// vehToVeh, so the vehicle nodes of the right column add up to 5.
		Assertions.assertEquals(boardings, rightVehicleNodes,
				"right ('Departing To') vehicle nodes must sum to all boardings");

		// Transfers are excluded from the walk columns since they appear
		// separately in the vehicle columns.
		Assertions.assertEquals(boardings - transfers, leftTotals.get(WALK),
				"left 'Walk / Outside' = boardings that are not transfers");
		Assertions.assertEquals(alightings - transfers, rightTotals.get(WALK),
				"right 'Walk / Outside' = alightings that are not transfers");

		int leftTotal = leftTotals.values().stream().mapToInt(Integer::intValue).sum();
		int rightTotal = rightTotals.values().stream().mapToInt(Integer::intValue).sum();
		Assertions.assertEquals(leftTotal, rightTotal,
				"both Sankey columns must carry the same volume");
		// Worked totals: 5 boardings + 5 alightings - 1 transfer = 9 on each side, because a
		// transfer appears once in vehToVeh instead of once as an alighting and once as a
		// boarding.
		Assertions.assertEquals(boardings + alightings - transfers, leftTotal);
	}

	@Test
	void transitDriversAreNotCountedAsPassengers() throws Exception {
		PublicTransitAnalysisHandler handler = process("transfer_drivers.xml", drivers()
				+ board("driver1", "bus1", "stop1", 1000.0)
				+ alight("driver1", "bus1", "stop2", 2000.0));

		Assertions.assertTrue(handler.getStopTransferStats().isEmpty(),
				"driver events must not create stop stats");
	}

	@Test
	void eventsOutsideAStopVisitAreIgnored() throws Exception {
		// boarding and alighting after the vehicle has already departed from
		// the stop: no stop id is known, the events must not be booked anywhere.
		PublicTransitAnalysisHandler handler = process("transfer_outside_stop.xml", drivers()
				+ """
				  <event time="1000.0" type="VehicleArrivesAtFacility" vehicle="bus1" facility="stop1"/>
				  <event time="1001.0" type="VehicleDepartsAtFacility" vehicle="bus1" facility="stop1"/>
				  <event time="1002.0" type="PersonEntersVehicle" person="p1" vehicle="bus1"/>
				  <event time="1003.0" type="PersonLeavesVehicle" person="p1" vehicle="bus1"/>
				""");

		Assertions.assertTrue(handler.getStopTransferStats().isEmpty());
		// With no stats, the stop attribute reads as 0 at time 0.
		Assertions.assertEquals(0, handler.getAttributeAtTime(STOP1, "boardings_total", 0.));
	}

	@Test
	void accessAndEgressOnFootAreReportedAsWalk() throws Exception {
		// home -> walk -> bus1 -> walk -> work: access and egress are both
		// booked as walk.
		PublicTransitAnalysisHandler handler = process("access_walk.xml", drivers()
				+ accessWalk("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop2", 2000.0)
				+ egressWalk("p1", 2010.0, "work"));

		Assertions.assertEquals(
				Map.of(PublicTransitAnalysisHandler.WALK, 1),
				statsOf(handler, STOP1).walkToVehBySource.get(BUS1));
		Assertions.assertEquals(
				Map.of(PublicTransitAnalysisHandler.WALK, 1),
				statsOf(handler, STOP2).vehToWalkByTarget.get(BUS1));
	}

	@Test
	void parkAndRideIsReportedAsCarOnBothSides() throws Exception {
		// the passenger drives to the station and walks only the last metres:
		// access and egress are booked as car.
		PublicTransitAnalysisHandler handler = process("access_car.xml", drivers()
				+ accessByCar("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop2", 2000.0)
				+ egressByCar("p1", 2010.0, "work"));

		PublicTransitAnalysisHandler.FlowEnd car = PublicTransitAnalysisHandler.FlowEnd.ofLegMode("car");
		// In accessByCar the last leg before pt is a walk, yet the source is car; the flow end
		// comes from the main mode of the access, not from the final walk.
		Assertions.assertEquals(Map.of(car, 1), statsOf(handler, STOP1).walkToVehBySource.get(BUS1),
				"the passenger drove to the station, the walk is only the last metres");
		Assertions.assertEquals(Map.of(car, 1), statsOf(handler, STOP2).vehToWalkByTarget.get(BUS1));

		// the undivided flows still count the boarding and the alighting.
		Assertions.assertEquals(1, statsOf(handler, STOP1).walkToVeh.get(BUS1));
		Assertions.assertEquals(1, statsOf(handler, STOP2).vehToWalk.get(BUS1));
	}

	@Test
	void walkTransferToAnotherStopIsReportedAsTransferWalk() throws Exception {
		// home -> walk -> bus1 ... bus1 -> walk -> stop3 -> tram1 -> walk ->
		// work: the passenger walks from the stop facility stop2 to stop3. The
		// alighting at stop2 continues into tram1, the boarding at stop3 comes
		// from bus1.
		PublicTransitAnalysisHandler handler = process("access_transfer_walk.xml", drivers()
				+ accessWalk("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop2", 2000.0)
				+ transferWalk("p1", 2010.0)
				+ board("p1", "tram1", "stop3", 2100.0)
				+ alight("p1", "tram1", "stop1", 3000.0)
				+ egressWalk("p1", 3010.0, "work"));

		Assertions.assertEquals(
				Map.of(PublicTransitAnalysisHandler.FlowEnd.ofPtVehicle(TRAM1), 1),
				statsOf(handler, STOP2).vehToWalkByTarget.get(BUS1),
				"the bus1 alighting at stop2 continued into tram1");
		Assertions.assertEquals(
				Map.of(PublicTransitAnalysisHandler.FlowEnd.ofPtVehicle(BUS1), 1),
				statsOf(handler, STOP3).walkToVehBySource.get(TRAM1),
				"the tram1 boarding at stop3 came from bus1");

		// the walk between the stop facilities is no transfer.
		Assertions.assertTrue(statsOf(handler, STOP2).vehToVeh.isEmpty());
		Assertions.assertTrue(statsOf(handler, STOP3).vehToVeh.isEmpty());
		// The stops differ, so this still counts as no transfer even though the breakdown names
		// bus1 and tram1.
		Assertions.assertEquals(0, handler.getAttributeAtTime(STOP3, "transfers_total", 0.));
	}

	@Test
	void sameStopTransferHasNoAccessOrEgressEntry() throws Exception {
		// a transfer at one and the same stop has no access or egress entry
		// in the breakdown.
		PublicTransitAnalysisHandler handler = process("access_same_stop.xml", drivers()
				+ accessWalk("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop3", 3000.0)
				+ ptInteraction("p1", 3010.0)
				+ board("p1", "tram1", "stop3", 3100.0)
				+ alight("p1", "tram1", "stop2", 4000.0)
				+ egressWalk("p1", 4010.0, "work"));

		PublicTransitAnalysisHandler.StopTransferStats s3 = statsOf(handler, STOP3);
		// A same-stop transfer goes only into vehToVeh, so there is no key for bus1 or tram1 in
		// either breakdown map.
		Assertions.assertNull(s3.vehToWalkByTarget.get(BUS1),
				"the bus1 alighting is booked as a transfer, not as an exit");
		Assertions.assertNull(s3.walkToVehBySource.get(TRAM1),
				"the tram1 boarding is booked as a transfer, not as an entry");
	}

	@Test
	void breakdownAlwaysAddsUpToTheUndividedCounts() throws Exception {
		// the access and egress breakdown has to add up to the undivided
		// walkToVeh/vehToWalk counts for every vehicle at every stop.
		PublicTransitAnalysisHandler handler = process("access_identities.xml", drivers()
				// walk access, bus1 -> walk -> work
				+ accessWalk("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop2", 2000.0)
				+ egressWalk("p1", 2010.0, "work")
				// park&ride on both sides with bus1
				+ accessByCar("p2", 1000.0, "home")
				+ board("p2", "bus1", "stop1", 1020.0)
				+ alight("p2", "bus1", "stop2", 2020.0)
				+ egressByCar("p2", 2030.0, "work")
				// walk transfer to tram1 at another stop, then home again
				+ accessWalk("p3", 1000.0, "home")
				+ board("p3", "bus1", "stop1", 1030.0)
				+ alight("p3", "bus1", "stop2", 2040.0)
				+ transferWalk("p3", 2050.0)
				+ board("p3", "tram1", "stop3", 2100.0)
				+ alight("p3", "tram1", "stop1", 3000.0)
				+ egressWalk("p3", 3010.0, "home")
				// transfer at one and the same stop, then egress by walk
				+ accessWalk("p4", 1000.0, "home")
				+ board("p4", "bus1", "stop1", 1040.0)
				+ alight("p4", "bus1", "stop3", 3100.0)
				+ ptInteraction("p4", 3110.0)
				+ board("p4", "tram1", "stop3", 3200.0)
				+ alight("p4", "tram1", "stop2", 4000.0)
				+ egressWalk("p4", 4010.0, "work")
				// bus2 trip without final activity
				+ accessWalk("p5", 5000.0, "home")
				+ board("p5", "bus2", "stop1", 5010.0)
				+ alight("p5", "bus2", "stop2", 6000.0));

		for (Map.Entry<Id<PtStopFacility>, PublicTransitAnalysisHandler.StopTransferStats> entry
				: handler.getStopTransferStats().entrySet()) {
			PublicTransitAnalysisHandler.StopTransferStats stats = entry.getValue();
			// For each vehicle, the undivided boarding count must equal the sum of its access
			// breakdown; a missing breakdown counts as 0 through sumOf.
			for (Map.Entry<Id<Vehicle>, Integer> boarding : stats.walkToVeh.entrySet()) {
				Assertions.assertEquals(boarding.getValue().intValue(), sumOf(stats.walkToVehBySource.get(boarding.getKey())),
						"access breakdown at " + entry.getKey() + " for " + boarding.getKey());
			}
			for (Map.Entry<Id<Vehicle>, Integer> alighting : stats.vehToWalk.entrySet()) {
				Assertions.assertEquals(alighting.getValue().intValue(), sumOf(stats.vehToWalkByTarget.get(alighting.getKey())),
						"egress breakdown at " + entry.getKey() + " for " + alighting.getKey());
			}
			// the breakdown must not contain vehicles that are missing in the
			// undivided counts.
			for (Id<Vehicle> veh : stats.walkToVehBySource.keySet()) {
				Assertions.assertTrue(stats.walkToVeh.containsKey(veh), "stray access entry for " + veh);
			}
			for (Id<Vehicle> veh : stats.vehToWalkByTarget.keySet()) {
				Assertions.assertTrue(stats.vehToWalk.containsKey(veh), "stray egress entry for " + veh);
			}
		}

		Assertions.assertEquals(1, sumNested(statsOf(handler, STOP3).vehToVeh),
				"only p4 transfers at one and the same stop");
		// p3's egress from bus1 at stop2 is attributed to tram1 because the trip continued by pt
		// after the transfer walk.
		Assertions.assertEquals(1, statsOf(handler, STOP2).vehToWalkByTarget.get(BUS1)
				.get(PublicTransitAnalysisHandler.FlowEnd.ofPtVehicle(TRAM1)),
				"p3 walked over from stop2 to stop3");
	}

	@Test
	void tripWithoutFinalActivityIsClosedOnFinishProcessing() throws Exception {
		// the last leg has no closing activity; finishProcessing() has to close
		// the open trip anyway, otherwise the egress flow of bus1 would be
		// missing.
		PublicTransitAnalysisHandler handler = process("access_unfinished.xml", drivers()
				+ accessWalk("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop2", 2000.0));

		Assertions.assertEquals(Map.of(PublicTransitAnalysisHandler.WALK, 1),
				statsOf(handler, STOP2).vehToWalkByTarget.get(BUS1),
				"finishProcessing() has to close the open trip");
	}

	@Test
	void withoutDepartureEventsEverythingFallsBackToWalk() throws Exception {
		// no departure/personArrival events at all: the mode is unknown, every
		// entry and exit is therefore booked against the walk default.
		PublicTransitAnalysisHandler handler = process("access_no_departures.xml", drivers()
				+ actEnd("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop2", 2000.0)
				+ actStart("p1", 2010.0, "work"));

		// Without departure events no mode is recorded, so both ends fall back to
		// PublicTransitAnalysisHandler.WALK.
		Assertions.assertEquals(Map.of(PublicTransitAnalysisHandler.WALK, 1),
				statsOf(handler, STOP1).walkToVehBySource.get(BUS1));
		Assertions.assertEquals(Map.of(PublicTransitAnalysisHandler.WALK, 1),
				statsOf(handler, STOP2).vehToWalkByTarget.get(BUS1));
	}

	private static int sumOf(Map<PublicTransitAnalysisHandler.FlowEnd, Integer> map) {
		// A null breakdown counts as 0, so a vehicle that has undivided counts but no breakdown
		// fails the equality check and does not throw.
		return map == null ? 0 : map.values().stream().mapToInt(Integer::intValue).sum();
	}

	@Test
	void resetClearsTransferStats() throws Exception {
		PublicTransitAnalysisHandler handler = process("transfer_reset.xml", drivers()
				+ accessWalk("p1", 1000.0, "home")
				+ board("p1", "bus1", "stop1", 1010.0)
				+ alight("p1", "bus1", "stop2", 2000.0)
				+ egressWalk("p1", 2010.0, "work"));

		Assertions.assertFalse(handler.getStopTransferStats().isEmpty());

		// After reset the stats map is empty and the attributes read 0 again, so the handler can
		// be reused for another run.
		handler.reset();

		Assertions.assertTrue(handler.getStopTransferStats().isEmpty());
		Assertions.assertEquals(0, handler.getAttributeAtTime(STOP1, "boardings_total", 0.));
	}
}
