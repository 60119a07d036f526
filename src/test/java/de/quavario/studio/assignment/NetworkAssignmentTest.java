/*
 * Builds a six-node car network and 40 identical home-to-work car trips before each test. The
 * tests run NetworkAssignment's demand matrix, assignment and event generation on them, reading
 * each link's assigned flow from the "assign_volume_total" attribute.
 * NetworkAssignment.lastRunAssignedRoutes is static state: runAssignment fills it, generateEvents
 * takes it as input, and AssignmentDialog saves, clears and reloads it. One more test routes
 * transit trips over the bundled demo network and schedule.
 */
package de.quavario.studio.assignment;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.population.Population;
import de.quavario.simInfra.io.NetworkReader;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.transit.TransitManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The static assignment as the wizard runs it: demand matrix from a population, then
 * {@link NetworkAssignment#runAssignment} with one method per mode.
 *
 * <p>Network: an origin link "in", a short path s1-s2 and a long path l1-l2 between the same
 * nodes, and a destination link "out".
 */
class NetworkAssignmentTest {

	/**
	 * Both fields are rebuilt by setUp, so each test starts from an unassigned network.
	 */
	private Network network;
	private Population population;

	@BeforeEach
	void setUp() {
		network = new Network();
		Node n0 = node("0", -1000, 0), n1 = node("1", 0, 0), n2 = node("2", 1000, 0);
		Node n3 = node("3", 2000, 0), n4 = node("4", 1000, 2000), n5 = node("5", 3000, 0);
		// Free-flow times at 10 m/s: s1 and s2 together are 2000 m, or 200 s, and l1 and l2 are
		// 4600 m, or 460 s, so the short path wins when nothing is congested.
		link("in", n0, n1, 1000);
		link("s1", n1, n2, 1000);
		link("s2", n2, n3, 1000);
		link("l1", n1, n4, 2300);
		link("l2", n4, n3, 2300);
		link("out", n3, n5, 1000);

		population = new Population();
		// All 40 people make the same trip, from link "in" to link "out".
		for (int i = 0; i < 40; i++) {
			Person p = new Person(Id.createIdForPerson("p" + i));
			Plan plan = new Plan(p);
			PlanActivity home = new PlanActivity("home", new MStudioCoord(-1000, 0));
			home.setLinkId(Id.createIdForLink("in"));
			// 8 * 3600 + 60 = 28860 s, which falls in hour bin 8.
			home.setActivityEndTime(8 * 3600 + 60);
			PlanActivity work = new PlanActivity("work", new MStudioCoord(3000, 0));
			work.setLinkId(Id.createIdForLink("out"));
			plan.addPlanActivity(home);
			plan.addPlanLeg(new PlanLeg("car"));
			plan.addPlanActivity(work);
			p.addPlanToPerson(plan);
			p.setSelectedPlan(plan);
			population.addPerson(p);
		}
	}

	private Node node(String id, double x, double y) {
		Node n = new Node(Id.createIdForNode(id), new MStudioCoord(x, y));
		network.addNode(n);
		return n;
	}

	private void link(String id, Node from, Node to, double length) {
		Link l = new Link(Id.createIdForLink(id), from, to);
		l.setLengthMeters(length);
		l.setFreespeed(10.0);
		// Only s1 and s2 get capacity 10, so 40 trips overload the short path while every other
		// link has room.
		l.setFlowCapacity(id.startsWith("s") ? 10.0 : 1000.0);
		l.setNumberOfLanes(1.0);
		l.setAllowedModes(Set.of("car"));
		network.addLink(l);
	}

	private List<NetworkAssignment.DemandEntry> demand() {
		// With 3600 s bins the 28860 s departure lands in bin 8; the message callback is ignored.
		NetworkAssignment.DemandResult result = NetworkAssignment.generateDemandMatrix(population, network,
				new Facilities(), 3600, Map.of("car", 5.0), 500.0, Set.of("pt"), msg -> { });
		return result.entries;
	}

	private int volume(String linkId) {
		Object v = network.getLinks().get(Id.createIdForLink(linkId)).getAttributes()
				.getAttribute("assign_volume_total");
		// Links that carried no flow have no attribute, and that reads as 0.
		return v == null ? 0 : ((Number) v).intValue();
	}

	private final NetworkAssignment.CostSettings cost =
			new NetworkAssignment.CostSettings(0.15, 4.0, 1.0, 1.0, 1.0, 0.0, "", 0.0);

	private static Map<String, NetworkAssignment.ModeSettings> modes(NetworkAssignment.AssignmentType type) {
		// Each call builds a car-only mode map with the chosen assignment type.
		return Map.of("car", new NetworkAssignment.ModeSettings(false, type, new double[] { 0.5, 0.5 }, 20));
	}

	private String assign(QuavaRioPanel panel, NetworkAssignment.AssignmentType type) {
		return NetworkAssignment.runAssignment(network, demand(), panel, 3600, modes(type), cost, null,
				Set.of("pt"), msg -> { });
	}

	private String assign(NetworkAssignment.AssignmentType type) throws Exception {
		// A fresh panel over the test network; the other constructor arguments are null.
		return assign(new QuavaRioPanel(network, null, null, null, null), type);
	}

	@Test
	void populationTripsBecomeOneOdPairInTheirHourBin() {
		List<NetworkAssignment.DemandEntry> entries = demand();
		// Forty trips with the same links and bin collapse into one entry whose count is 40.0.
		assertEquals(1, entries.size());
		NetworkAssignment.DemandEntry e = entries.get(0);
		assertEquals("in", e.fromLink.getId().toString());
		assertEquals("out", e.toLink.getId().toString());
		assertEquals(8, e.timeBin);
		assertEquals(40.0, e.count, 1e-9);
	}

	@Test
	void allOrNothingPutsAllTripsOnTheFreeFlowShortestPath() throws Exception {
		// All-or-nothing uses free-flow times only, so all 40 trips take the 200 s short path and
		// none take the 460 s long one.
		String report = assign(NetworkAssignment.AssignmentType.ALL_OR_NOTHING);
		assertTrue(report.startsWith("ASSIGNMENT COMPLETE"), report);
		assertEquals(40, volume("s1"));
		assertEquals(40, volume("s2"));
		assertEquals(0, volume("l1"));
		assertEquals(40, volume("in"));
		assertEquals(40, volume("out"));
	}

	@Test
	void disaggregationTurnsTheAssignedFlowIntoOneAgentPerTrip() throws Exception {
		QuavaRioPanel panel = new QuavaRioPanel(network, null, null, null, null);
		assign(panel, NetworkAssignment.AssignmentType.ALL_OR_NOTHING);
		// generateEvents uses the routes left by the runAssignment call just above, so the order
		// of the two calls matters.
		String report = NetworkAssignment.generateEvents(network, demand(), panel, 3600,
				modes(NetworkAssignment.AssignmentType.ALL_OR_NOTHING), cost, null, Set.of("pt"),
				NetworkAssignment.lastRunAssignedRoutes, "Uniform", 1.0, false, 0, 0, msg -> { });
		// One agent is created per trip, so the 40 assigned trips become 40 road agents.
		assertTrue(report.contains("Road      : 40 agents"), report);
	}

	@Test
	void agentsOfOneWeightedRowGetTheirOwnPersonIds() throws Exception {
		QuavaRioPanel panel = new QuavaRioPanel(network, null, null, null, null);
		// A single row with count 2 and a single trip record "a" still has to produce two agents,
		// each with its own person id starting with "a".
		List<NetworkAssignment.DemandEntry> row = List.of(new NetworkAssignment.DemandEntry(
				network.getLinks().get(Id.createIdForLink("in")), network.getLinks().get(Id.createIdForLink("out")),
				8, "car", 2, new java.util.ArrayList<>(List.of(new NetworkAssignment.TripRecord("a", "home", "work")))));
		Map<String, NetworkAssignment.ModeSettings> modes = modes(NetworkAssignment.AssignmentType.ALL_OR_NOTHING);
		NetworkAssignment.runAssignment(network, row, panel, 3600, modes, cost, null, Set.of("pt"), msg -> { });
		NetworkAssignment.generateEvents(network, row, panel, 3600, modes, cost, null, Set.of("pt"),
				NetworkAssignment.lastRunAssignedRoutes, "Uniform", 1.0, false, 0, 0, msg -> { });
		// Waits until the tasks already queued on the Swing event thread have run, so the events
		// layer is filled before it is read.
		javax.swing.SwingUtilities.invokeAndWait(() -> { });
		assertEquals(2, panel.getEditEventsLayer().getAllActivities().stream()
				.map(a -> a.personId().toString()).filter(id -> id.startsWith("a")).distinct().count());
	}

	@Test
	void congestedMethodsShiftTripsToTheLongPathAndKeepTheTotal() throws Exception {
		// Both methods run on the same network, and each run's volumes replace the previous run's;
		// otherwise the sum would grow past 40.
		for (NetworkAssignment.AssignmentType type : List.of(NetworkAssignment.AssignmentType.MSA,
				NetworkAssignment.AssignmentType.INCREMENTAL)) {
			assign(type);
			// Forty trips on a capacity of 10 raise the cost of the short path until some trips
			// choose l1.
			assertTrue(volume("l1") > 0, type + ": the congested short path must push trips onto the long one");
			assertTrue(volume("s1") > 0, type.toString());
			assertEquals(40, volume("s1") + volume("l1"), type.toString());
		}
	}

	@Test
	void transitTripsRideTheScheduleWithATransferAtTheCrossing(@TempDir Path dir) throws Exception {
		Path[] files = new Path[2];
		String[] names = { "network.xml.gz", "schedule.xml.gz" };
		for (int i = 0; i < 2; i++) {
			files[i] = dir.resolve(names[i]);
			// The demo files are copied out of the classpath because the readers take file paths.
			try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/" + names[i])) {
				Files.copy(in, files[i], StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Network demo = new Network();
		new NetworkReader(demo).readFile(files[0].toString());
		TransitManager transit = new TransitManager(demo);
		transit.loadTransitSchedule(files[1].toFile(), s -> { }, false);
		QuavaRioPanel panel = new QuavaRioPanel(demo, transit, null, null, null);

		// from the first stop of line A (west end) to the last stop of line B (north end), 07:00-08:00
		NetworkAssignment.DemandEntry trip = new NetworkAssignment.DemandEntry(
				demo.getLinks().get(Id.createIdForLink("n1_0-n1_1")), demo.getLinks().get(Id.createIdForLink("n2_2-n3_2")),
				7, "pt", 10, null);
		// short walks only, so the trip cannot walk the 400 m from the crossing to its destination
		PtScheduleRouter.Params params = new PtScheduleRouter.Params();
		// Access and egress radii of 100 m and a transfer radius of 50 m, so the trip has to ride
		// line B instead of walking from the crossing.
		params.accessRadius = 100;
		params.egressRadius = 100;
		params.transferRadius = 50;
		String report = NetworkAssignment.runAssignment(demo, List.of(trip), panel, 3600,
				Map.of("pt", new NetworkAssignment.ModeSettings(false, NetworkAssignment.AssignmentType.ALL_OR_NOTHING, null)),
				cost, params, Set.of("pt"), msg -> { });

		// Each of the 10 trips boards line A and then line B, which makes 20 boardings and 10
		// transfers.
		assertTrue(report.contains("Boardings                      : 20"), report);
		assertTrue(report.contains("Transfers                      : 10"), report);
		assertEquals(10, ((Number) demo.getLinks().get(Id.createIdForLink("n1_1-n1_2")).getAttributes()
				.getAttribute("assign_volume_total")).intValue());
		assertEquals(10, ((Number) demo.getLinks().get(Id.createIdForLink("n1_2-n2_2")).getAttributes()
				.getAttribute("assign_volume_total")).intValue());
		// The link of line A beyond the crossing gets no attribute, because the trips change lines
		// before it.
		assertEquals(null, demo.getLinks().get(Id.createIdForLink("n1_3-n1_4")).getAttributes()
				.getAttribute("assign_volume_total"), "the trip leaves line A at the crossing");
	}

	@Test
	void projectSettingsKeepTheLastAssignedRoutes(@TempDir Path dir) throws Exception {
		assign(NetworkAssignment.AssignmentType.ALL_OR_NOTHING);
		Map<NetworkAssignment.ODRouteKey, List<NetworkAssignment.ODRoute>> routes = NetworkAssignment.lastRunAssignedRoutes;
		// All 40 trips share one OD pair, so there is one key.
		assertEquals(1, routes.size());
		java.io.File file = dir.resolve("assignment_settings.bin").toFile();
		AssignmentDialog.saveSettingsToFile(file);

		// forgetScenarioState clears the static routes, which shows that the following load
		// refills them.
		AssignmentDialog.forgetScenarioState();
		assertTrue(NetworkAssignment.lastRunAssignedRoutes.isEmpty());
		// The loaded routes are tied to the given network, and their link ids match the route that
		// all-or-nothing chose.
		AssignmentDialog.loadSettingsFromFile(file, network);
		assertEquals(routes.keySet(), NetworkAssignment.lastRunAssignedRoutes.keySet());
		NetworkAssignment.ODRoute route = NetworkAssignment.lastRunAssignedRoutes.values().iterator().next().get(0);
		assertEquals(List.of("in", "s1", "s2", "out"), route.linkIds.stream().map(Object::toString).toList());
	}

	@Test
	void aRunWithOtherBinsDropsTheTurningSeriesOfTheRunBefore() throws Exception {
		assign(NetworkAssignment.AssignmentType.ALL_OR_NOTHING);
		Node junction = network.getNodes().get(Id.createIdForNode("1"));
		// A run with 3600 s bins writes an hourly turning series on junction node 1.
		assertTrue(junction.getAttributes().getAttribute("ts_A_assign_transition_hour") != null);
		// Rerunning with 900 s bins writes the 15-minute series and removes the hourly one.
		NetworkAssignment.runAssignment(network, demand(), new QuavaRioPanel(network, null, null, null, null), 900,
				modes(NetworkAssignment.AssignmentType.ALL_OR_NOTHING), cost, null, Set.of("pt"), msg -> { });
		assertTrue(junction.getAttributes().getAttribute("ts_A_assign_transition_15min") != null);
		assertEquals(null, junction.getAttributes().getAttribute("ts_A_assign_transition_hour"));
	}

	@Test
	void settingsThatCannotBeWrittenFailTheProjectSave(@TempDir Path dir) {
		// The parent folder "missing" does not exist, so the write fails, and the failure surfaces
		// as a RuntimeException.
		java.io.File file = dir.resolve("missing").resolve("assignment_settings.bin").toFile();
		assertThrows(RuntimeException.class, () -> AssignmentDialog.saveSettingsToFile(file));
	}
}
