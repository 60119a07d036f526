/*
 * Reloads the bundled demo network, schedule and vehicles into a fresh Network and TransitManager
 * before each test, copying each resource into the temp dir first, so edits made by one test never
 * reach the next. Each test then runs one TransitManager job or analysis class on that state. It
 * checks counts, ids and times that follow from the demo data. The jobs covered are saving and
 * rereading, merging with conflict prompts, creating missing and removing unused vehicles, and
 * checking and repairing a route's links. Also covered are transfer waits, rebuilding a network
 * from a schedule alone, rerouting a route and exporting a vehicle whose type is undefined.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioRouteUtils;
import de.quavario.simInfra.io.NetworkReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.QuavaRioGuiApp;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Transit jobs on the bundled demo scenario (two lines A and B crossing at one stop, 16 buses):
 * schedule and vehicle files, the vehicle consistency tools, the network-route check and repair,
 * the transfer analysis, the network rebuilt from a schedule, rerouting a route and exporting a
 * vehicle of an undefined type.
 */
class TransitScheduleJobsTest {

	@TempDir
	Path dir;

	/**
	 * Both are set anew in loadDemo, and the manager works on this network.
	 */
	private Network network;
	private TransitManager transit;

	private File demo(String name) throws Exception {
		Path target = dir.resolve(name);
		try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/" + name)) {
			// REPLACE_EXISTING lets a test copy a resource that loadDemo already copied, as the
			// network rebuild does with schedule.xml.gz.
			Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		return target.toFile();
	}

	@BeforeEach
	void loadDemo() throws Exception {
		network = new Network();
		new NetworkReader(network).readFile(demo("network.xml.gz").getAbsolutePath());
		transit = new TransitManager(network);
		// The schedule is loaded before the vehicles; both callbacks ignore progress messages.
		transit.loadTransitSchedule(demo("schedule.xml.gz"), s -> { }, false);
		transit.loadVehicles(demo("vehicles.xml.gz"), true, s -> { });
	}

	private static Id<PtLine> line(String id) {
		return Id.createId(id, PtLine.class);
	}

	@Test
	void savedScheduleAndVehiclesReadBackAndMergeSkipsDuplicates() throws Exception {
		File schedule = dir.resolve("out_schedule.xml.gz").toFile();
		File vehicles = dir.resolve("out_vehicles.xml.gz").toFile();
		transit.saveTransitSchedule(schedule);
		transit.saveVehicles(vehicles);

		TransitManager reread = new TransitManager(network);
		reread.loadTransitSchedule(schedule, s -> { }, false);
		reread.loadVehicles(vehicles, true, s -> { });
		// After the round trip: 14 stop facilities, 4 departures on line A's first route, and 16
		// buses.
		assertEquals(14, reread.getTransitSchedule().getFacilities().size());
		assertEquals(4, reread.getTransitSchedule().getPtLines().get(line("A")).getRoutes().values().iterator().next()
				.getPtDepartures().size());
		assertEquals(16, reread.getVehicles().getVehicles().size());

		// A file with line A again plus a copy of it: only the copy is new.
		transit.duplicateTransitLine(line("A"));
		File withCopy = dir.resolve("with_copy.xml").toFile();
		transit.saveTransitSchedule(withCopy);
		List<String> asked = new ArrayList<>();
		// The conflict callback records the question and answers false, and the merge must then
		// throw CancellationException.
		assertThrows(CancellationException.class,
				() -> reread.mergeTransitSchedule(withCopy, null, msg -> asked.add(msg) && false, false, null));
		// Still lines A and B only.
		assertEquals(2, reread.getTransitSchedule().getPtLines().size(), "an aborted merge changes nothing");
		reread.mergeTransitSchedule(withCopy, null, msg -> true, false, null);
		// Answering true adds A_duplicate with both of A's routes, so 2 lines become 3 and line A
		// is not added a second time.
		assertEquals(3, reread.getTransitSchedule().getPtLines().size());
		assertEquals(2, reread.getTransitSchedule().getPtLines().get(line("A_duplicate")).getRoutes().size());
		// One question over both merges, since the accepting merge answered through its own
		// callback and not this list.
		assertEquals(1, asked.size(), "the conflicts were put to the user");
	}

	@Test
	void missingVehiclesAreCreatedAndUnusedOnesRemoved() {
		Id<Vehicle> gone = Id.createIdForVehicle("bus_B_north_2");
		// a vehicles file that lacks one bus of the schedule
		transit.getVehicles().removeVehicle(gone);
		// A spare vehicle of the first listed type is added that no departure uses; it is the one
		// removed later.
		transit.getOrCreateVehicle(transit.getVehicleTypes().keySet().iterator().next(), Id.createIdForVehicle("spare"));
		// Only bus_B_north_2 is missing, so the count is 1.
		assertEquals(1, transit.countMissingVehicles());

		TransitManager.CreateMissingResult created = transit.createMissingVehicles();
		assertEquals(1, created.createdVehicles.size());
		// The recreated bus gets a newly created type, bus_defaultType.
		assertEquals("bus_defaultType", created.createdTypes.get(0).getId().toString());
		assertEquals(0, transit.countMissingVehicles());

		String removed = transit.removeUnusedVehiclesAndTypes();
		// Only the spare goes. bus_defaultType stays because the recreated bus uses it, leaving 16
		// vehicles.
		assertEquals("Removed 1 unused vehicle(s) and 0 unused vehicle type(s).", removed);
		assertEquals(16, transit.getVehicles().getVehicles().size());
	}

	@Test
	void brokenNetworkRouteIsReportedAndRepairedBetweenItsStops() {
		PtRoute east = transit.getTransitSchedule().getPtLines().get(line("A")).getRoutes()
				.get(Id.createId("A_east", PtRoute.class));
		List<Id<Link>> original = MStudioRouteUtils.fullLinkSequence(east.getNetworkRoute());
		List<Id<Link>> gap = new ArrayList<>(original);
		// Dropping the second link breaks the route between its first and third links.
		gap.remove(1);
		PtRoute broken = transit.replaceNetworkRoute(east.getId(), gap);

		TransitNetworkRouteCheck.RouteReport report = TransitNetworkRouteCheck.check(network,
				transit.findParentLine(broken.getId()), broken);
		// The check must report both a gap and a stop off the route, and its repair must restore
		// exactly the original link sequence.
		assertTrue(report.has(TransitNetworkRouteCheck.IssueType.NOT_CONNECTED), report.summary());
		assertTrue(report.has(TransitNetworkRouteCheck.IssueType.STOP_NOT_ON_ROUTE), report.summary());
		assertEquals(original, report.getRepairedSequence());

		PtRoute repaired = transit.replaceNetworkRoute(broken.getId(), report.getRepairedSequence());
		// Replacing the link sequence keeps the route's 4 departures.
		assertEquals(4, repaired.getPtDepartures().size());
		// An empty result means no line of the schedule has any issue left.
		assertTrue(TransitNetworkRouteCheck.checkLines(network, transit.getTransitLines().values()).isEmpty());
	}

	@Test
	void provisionalRouteWithoutTwoStopsLeavesTheExistingLineAsItIs() {
		// The links that carry stops, so that the path below can avoid all of them.
		Set<Id<Link>> stopLinks = transit.getTransitSchedule().getFacilities().values().stream()
				.map(PtStopFacility::getLinkId).collect(Collectors.toSet());
		// The first two links, in key-set order, that carry no stop.
		List<Id<Link>> path = network.getLinks().keySet().stream().filter(l -> !stopLinks.contains(l))
				.limit(2).collect(Collectors.toList());
		// A path without stops yields null, and line A keeps its two routes.
		assertNull(transit.createProvisionalTransitRoute("A", "A_new", "bus", path));
		assertEquals(2, transit.getTransitSchedule().getPtLines().get(line("A")).getRoutes().size());
	}

	@Test
	void departureKeepsItsAttributesWhenItsTimeIsEdited() {
		// DepartureData is an inner class, so it is created through the manager; 8 * 3600 s is
		// 08:00:00.
		TransitManager.DepartureData data = transit.new DepartureData(8 * 3600, Id.createIdForVehicle("bus_B_north_2"), null);
		data.attributes.putAttribute("platform", "2");
		DeparturesTableModel model = new DeparturesTableModel(new ArrayList<>(List.of(data)), transit);
		// Editing the time to 08:05:00 must carry the platform attribute over.
		model.setValueAt("08:05:00", 0, DeparturesTableModel.COL_DEPARTURE_TIME);
		assertEquals("2", model.getAllDepartureData().get(0).attributes.getAttribute("platform"));
	}

	@Test
	void transferWaitIsTheTimeToTheNextDepartureOfAnotherLineBeyondTheTransferTime() {
		Id<PtStopFacility> crossing = Id.createId("stop_n1_1-n1_2", PtStopFacility.class);
		// Analyses around the crossing stop. The 10 m radius takes in all four stops there, and
		// the transfer time is 120 s.
		TransferAnalysis.Result result = TransferAnalysis.compute(transit.getTransitSchedule(),
				new TransferAnalysis.Parameters(7 * 3600, 7 * 3600 + 120, 120, 1.0, Set.of("bus"), Set.of(crossing), 10));
		assertEquals(4, result.activeStopIds().size(), "the four stops at the crossing lie within 10 m");

		TransferAnalysis.Connection eastToNorth = result.connections().stream()
				.filter(c -> c.arrival.pair.route.getId().toString().equals("A_east")
						&& c.departure.pair.route.getId().toString().equals("B_north"))
				.findFirst().orElseThrow();
		assertEquals(7 * 3600 + 75, eastToNorth.arrival.time, 1e-9);
		assertEquals(7 * 3600 + 900, eastToNorth.departure.time, 1e-9);
		// Arrival at 07:01:15 and the next B_north departure at 07:15:00 leave 825 s; minus the
		// 120 s transfer time, that is 705 s of pure wait.
		assertEquals(825 - 120, eastToNorth.pureWaitTime, 1e-9);
		// Lines are compared by reference, so two routes of the same line never form a connection.
		assertTrue(result.connections().stream().noneMatch(c -> c.arrival.pair.line == c.departure.pair.line),
				"routes of one line are no transfer");
	}

	@Test
	void scheduleWithoutANetworkRebuildsTheLinksItsRoutesUse() throws Exception {
		// Reads the schedule file alone, with no network given.
		ScheduleNetworkReconstructor.Result rebuilt = ScheduleNetworkReconstructor.reconstruct(demo("schedule.xml.gz"),
				s -> { });
		// All four routes of lines A and B are used for the rebuild.
		assertEquals(4, rebuilt.routesUsed());
		Network net = rebuilt.network();
		for (PtLine l : transit.getTransitLines().values()) {
			for (PtRoute r : l.getRoutes().values()) {
				// Every link of every route must exist in the rebuilt network.
				for (Id<Link> link : MStudioRouteUtils.fullLinkSequence(r.getNetworkRoute())) {
					assertTrue(net.getLinks().containsKey(link), link.toString());
				}
			}
		}
		assertTrue(TransitNetworkRouteCheck.checkLines(net, transit.getTransitLines().values()).isEmpty(),
				"the routes are consistent with the rebuilt network");
	}

	@Test
	void reroutedRouteFollowsTheNewLinksAndKeepsTheStopsOnThem() {
		PtLine lineA = transit.getTransitSchedule().getPtLines().get(line("A"));
		Id<PtRoute> eastId = Id.createId("A_east", PtRoute.class);

		// A_east (stops on ordinary links) dragged one block north between its first and last stop.
		List<Id<Link>> detour = List.of("n1_0-n1_1", "n1_1-n2_1", "n2_1-n2_2", "n2_2-n2_3", "n2_3-n1_3", "n1_3-n1_4")
				.stream().map(Id::createIdForLink).collect(Collectors.toList());
		// Both A_east's first and last stops lie on the detour's end links, so they can stay on
		// the route.
		transit.updateRoutePathAndStops(lineA.getRoutes().get(eastId), detour, s -> { });

		PtRoute east = lineA.getRoutes().get(eastId);
		assertEquals(detour, MStudioRouteUtils.fullLinkSequence(east.getNetworkRoute()));
		// Only the stops on the detour's links remain: stop_n1_0-n1_1 on the first and
		// stop_n1_3-n1_4 on the last.
		assertEquals(List.of("stop_n1_0-n1_1", "stop_n1_3-n1_4"), east.getPtRouteStops().stream()
				.map(rs -> rs.getPtStopFacility().getId().toString()).collect(Collectors.toList()));
		// orElse(-1) makes a missing offset fail instead of reading as 0.
		assertEquals(0.0, east.getPtRouteStops().get(0).getArrivalTimeOffset().orElse(-1), "the trip starts at its first stop");
		assertEquals(4, east.getPtDepartures().size());
	}

	@Test
	void vehicleOfUndefinedTypeIsExportedWithDefaultType() throws Exception {
		File in = dir.resolve("vehicles_in.xml").toFile();
		// The vehicle refers to type tram, which the file never defines.
		Files.writeString(in.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<vehicleDefinitions xmlns=\"http://www.matsim.org/files/dtd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/vehicleDefinitions_v2.0.xsd\">\n"
				+ "\t<vehicle id=\"bus_A_east_0\" type=\"tram\"/>\n"
				+ "</vehicleDefinitions>\n");
		transit.loadVehicles(in, true, s -> { });

		File out = dir.resolve("vehicles_out.xml").toFile();
		transit.saveVehicles(out);

		TransitManager reread = new TransitManager(network);
		reread.loadVehicles(out, true, s -> { });
		Vehicle vehicle = reread.getVehicles().getVehicles().get(Id.createIdForVehicle("bus_A_east_0"));
		// After saving and rereading, the vehicle carries bus_defaultType instead of the undefined
		// tram.
		assertEquals("bus_defaultType", vehicle.getVehicleType().getId().toString());
	}
}
