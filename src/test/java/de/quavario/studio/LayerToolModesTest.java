package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Polygon;

/**
 * The map tools that edit the other layers (transit, population, facilities, counts, DRT,
 * annotations, polygons) and the measuring/routing tools, driven through the panel's own mouse
 * listeners after the tool's mode is set. Dialogs a tool opens are answered the way a person would
 * confirm their suggestions.
 */
@Timeout(120)
public class LayerToolModesTest {

	private static QuavaRioGuiApp app;
	private static QuavaRioPanel panel;
	private static MapMouse mouse;
	private static List<String> dialogs;

	@BeforeAll
	public static void startApplication(@TempDir Path workDir) throws Exception {
		DemoScenarioTestSupport.allowInMemorySwing();
		app = DemoScenarioTestSupport.startWithDemoScenario(workDir);
		panel = app.getNetworkPanel();
		mouse = new MapMouse(panel);
		dialogs = MapMouse.answerDialogs();
	}

	@AfterAll
	public static void disposeApplication() {
		MapMouse.stopAnsweringDialogs();
		if (app != null) {
			DemoScenarioTestSupport.onEdt(app::dispose);
		}
	}

	@BeforeEach
	public void plainSelection() {
		DemoScenarioTestSupport.onEdt(() -> {
			panel.setMode(QuavaRioPanel.Mode.MOVE_MAP);
			panel.getSelectionModel().clearSelection();
		});
		dialogs.clear();
	}

	private static void undoOnce() {
		DemoScenarioTestSupport.onEdt(() -> app.getUndoRedoManager().undoFromUi(1, panel));
	}

	/** Clicks the toolbar button with this tooltip, as the user does. */
	private static void pressToolbarButton(String tooltip) {
		DemoScenarioTestSupport.onEdt(() -> Assertions.assertTrue(pressByTooltip(app.getContentPane(), tooltip),
				"toolbar button '" + tooltip + "'"));
	}

	private static boolean pressByTooltip(Container root, String tooltip) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton b && tooltip.equals(b.getToolTipText())) {
				b.doClick();
				return true;
			}
			if (c instanceof Container inner && pressByTooltip(inner, tooltip)) {
				return true;
			}
		}
		return false;
	}

	/** Add Transit Stop: a click on a link, confirmed with the suggested id, adds a stop; undo removes it. */
	@Test
	public void transitStopOnLinkClick() {
		Set<Id<PtStopFacility>> before = new HashSet<>(panel.getTransitManager().getTransitSchedule().getFacilities().keySet());
		mouse.setMode(QuavaRioPanel.Mode.ADD_TRANSIT_STOP);
		mouse.click(new MStudioCoord(2683200, 1248200)); // middle of n3_0 - n3_1
		Set<Id<PtStopFacility>> added = new HashSet<>(panel.getTransitManager().getTransitSchedule().getFacilities().keySet());
		added.removeAll(before);
		Assertions.assertEquals(1, added.size(), "one stop is added");
		PtStopFacility stop = panel.getTransitManager().getTransitSchedule().getFacilities().get(added.iterator().next());
		Assertions.assertEquals(1, dialogs.size(), "the id prompt: " + dialogs);
		Assertions.assertEquals(1248200, stop.getCoord().getY(), 1e-9, "at an end node of the clicked link");
		Assertions.assertTrue(stop.getCoord().getX() == 2683000 || stop.getCoord().getX() == 2683400, stop.getCoord().toString());

		undoOnce();
		Assertions.assertEquals(before, panel.getTransitManager().getTransitSchedule().getFacilities().keySet(), "undo removes it");
	}

	/** Add Transit Route (first and final stop): two stop clicks route between them; undo removes the route. */
	@Test
	public void snappedTransitRouteBetweenTwoStops() {
		mouse.setMode(QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE);
		mouse.click(new MStudioCoord(2683800, 1247000)); // stop_n1_2-n0_2, the only stop there
		mouse.click(new MStudioCoord(2683800, 1248200)); // stop_n2_2-n3_2

		Assertions.assertEquals(1, dialogs.size(), "the route details: " + dialogs);
		PtRoute route = panel.getActiveSnappedRoute();
		Assertions.assertNotNull(route, "the second stop click creates the route");
		List<String> stops = new ArrayList<>();
		route.getPtRouteStops().forEach(s -> stops.add(s.getPtStopFacility().getId().toString()));
		Assertions.assertEquals("stop_n1_2-n0_2", stops.get(0));
		Assertions.assertEquals("stop_n2_2-n3_2", stops.get(stops.size() - 1));
		PtLine line = panel.getTransitManager().findParentLine(route.getId());
		Assertions.assertNotNull(line, "the route is in the schedule");

		undoOnce();
		Assertions.assertNull(panel.getTransitManager().findParentLine(route.getId()), "undo removes the route");
	}

	/** Add Transit Route: after a stop, a click on a link away from the stop it carries adds that stop. */
	@Test
	public void transitRouteTakesTheStopOfAClickedLink() {
		mouse.setMode(QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE);
		try {
			mouse.click(new MStudioCoord(2683000, 1247400)); // stop_n1_1-n1_0, the only stop there
			// The middle of n1_0 - n1_1 on the side it is drawn; its stop sits at n1_1.
			mouse.click(new MStudioCoord(2683200, 1247400 + panel.getLinkOffset()));
			List<String> stops = new ArrayList<>();
			panel.getCurrentRouteStopEntries().forEach(e -> stops.add(e.getStopFacilityId().toString()));
			Assertions.assertEquals(List.of("stop_n1_1-n1_0", "stop_n1_0-n1_1"), stops, dialogs.toString());
		} finally {
			DemoScenarioTestSupport.onEdt(panel::resetTransitRouteBuildingState);
		}
	}

	/** Add Person/Plan: two clicks make two activities; Finalize adds the person; undo removes it. */
	@Test
	public void planFromClicksAndFinalize() {
		PopulationManager population = panel.getPopulationManager();
		int before = population.getPopulation().getPersons().size();
		mouse.setMode(QuavaRioPanel.Mode.ADD_PLAN);
		mouse.click(new MStudioCoord(2683200, 1247200));
		mouse.click(new MStudioCoord(2684400, 1248000));
		Assertions.assertEquals(2, dialogs.size(), "one activity dialog per click: " + dialogs);
		pressToolbarButton("Finalize Person/Plan");
		Assertions.assertEquals(before + 1, population.getPopulation().getPersons().size(), "finalizing adds the person");

		// Move Plan Activity: the home activity is dragged somewhere else.
		mouse.setMode(QuavaRioPanel.Mode.MOVE_PLAN_ACTIVITY);
		mouse.drag(new MStudioCoord(2683200, 1247200), new MStudioCoord(2683300, 1247100));
		var person = population.getPopulation().getPersons().values().stream()
				.filter(p -> p.getSelectedPlan().getPlanElements().get(0) instanceof de.quavario.simInfra.population.PlanActivity a
						&& Math.abs(a.getCoord().getY() - 1247100) < 3).findFirst();
		Assertions.assertTrue(person.isPresent(), "the home activity follows the drag");
		undoOnce();
		var home = (de.quavario.simInfra.population.PlanActivity) person.get().getSelectedPlan().getPlanElements().get(0);
		Assertions.assertEquals(1247200, home.getCoord().getY(), 3.0, "undo puts it back");

		undoOnce();
		Assertions.assertEquals(before, population.getPopulation().getPersons().size(), "undo removes the person");
	}

	/** Add Facility and Move Facility, each undone. */
	@Test
	public void facilityAddAndMove() {
		var facilities = panel.getFacilitiesManager().getFacilities().getFacilities();
		Set<Object> before = new HashSet<>(facilities.keySet());
		MStudioCoord at = new MStudioCoord(2683600, 1247600);
		mouse.setMode(QuavaRioPanel.Mode.ADD_FACILITY);
		mouse.click(at);
		Set<Object> added = new HashSet<>(facilities.keySet());
		added.removeAll(before);
		Assertions.assertEquals(1, added.size(), "a click adds one facility");
		var facility = facilities.get(added.iterator().next());
		Assertions.assertEquals(at.getX(), facility.getCoord().getX(), 1.0);

		mouse.setMode(QuavaRioPanel.Mode.MOVE_FACILITY);
		mouse.drag(at, new MStudioCoord(2683700, 1247700));
		Assertions.assertEquals(2683700, facility.getCoord().getX(), 2.0, "the drag moves it");
		Assertions.assertEquals(1247700, facility.getCoord().getY(), 2.0);

		undoOnce();
		Assertions.assertEquals(at.getX(), facility.getCoord().getX(), 1.0, "undo moves it back");
		undoOnce();
		Assertions.assertEquals(before, facilities.keySet(), "and then removes it");
	}

	/** Add Count Station: a click on a link, confirmed in the count dialog, adds a station; undo removes it. */
	@Test
	public void countStationOnLink() {
		var counts = panel.getCountsManager().getCounts().getCounts();
		Set<Id<Link>> before = new HashSet<>(counts.keySet());
		mouse.setMode(QuavaRioPanel.Mode.ADD_COUNT);
		mouse.click(new MStudioCoord(2684000, 1248200)); // middle of n3_2 - n3_3
		Set<Id<Link>> added = new HashSet<>(counts.keySet());
		added.removeAll(before);
		Assertions.assertEquals(1, added.size(), "one station is added: " + dialogs);
		Assertions.assertTrue(added.iterator().next().toString().matches("n3_2-n3_3|n3_3-n3_2"));

		undoOnce();
		Assertions.assertEquals(before, counts.keySet(), "undo removes it");
	}

	/** Add DRT Stop and Add DRT Area, each undone. */
	@Test
	public void drtStopAndArea() {
		var drtStops = panel.getDrtStopsManager().getDrtSchedule().getFacilities();
		int stopsBefore = drtStops.size();
		mouse.setMode(QuavaRioPanel.Mode.ADD_DRT_STOP);
		mouse.click(new MStudioCoord(2683200, 1247000)); // middle of n0_0 - n0_1
		Assertions.assertEquals(stopsBefore + 1, drtStops.size(), "a click on a link adds a DRT stop: " + dialogs);
		undoOnce();
		Assertions.assertEquals(stopsBefore, drtStops.size(), "undo removes it");

		mouse.setMode(QuavaRioPanel.Mode.ADD_DRT_AREA);
		int areasBefore = panel.getDrtAreaManager().getPolygons().size();
		mouse.click(new MStudioCoord(2683100, 1247100));
		mouse.click(new MStudioCoord(2683300, 1247100));
		mouse.click(new MStudioCoord(2683300, 1247300));
		Assertions.assertEquals(areasBefore, panel.getDrtAreaManager().getPolygons().size(), "still drawing");
		mouse.click(new MStudioCoord(2683100, 1247100)); // back on the first vertex closes the area
		Assertions.assertEquals(areasBefore + 1, panel.getDrtAreaManager().getPolygons().size(), "closing adds the area");

		mouse.setMode(QuavaRioPanel.Mode.ADJUST_DRT_AREA);
		var area = panel.getDrtAreaManager().getPolygons().get(areasBefore);
		mouse.drag(new MStudioCoord(2683300, 1247300), new MStudioCoord(2683400, 1247400));
		Assertions.assertTrue(area.getVertices().stream().anyMatch(v -> Math.abs(v.coord.getX() - 2683400) < 3
				&& Math.abs(v.coord.getY() - 1247400) < 3), "Adjust DRT Area drags the corner");
		undoOnce();
		Assertions.assertTrue(panel.getDrtAreaManager().getPolygons().get(areasBefore).getVertices().stream()
				.anyMatch(v -> Math.abs(v.coord.getX() - 2683300) < 3 && Math.abs(v.coord.getY() - 1247300) < 3),
				"undo puts the corner back");
		undoOnce();
		Assertions.assertEquals(areasBefore, panel.getDrtAreaManager().getPolygons().size(), "undo removes it");
	}

	/** Add Comment, Draw on Map and Move Annotation, each undone. */
	@Test
	public void annotationsCommentDrawAndMove() {
		AnnotationManager annotations = panel.getAnnotationManager();
		int before = annotations.getAnnotations().size();
		MStudioCoord at = new MStudioCoord(2683600, 1248000);

		mouse.setMode(QuavaRioPanel.Mode.ANNOTATION_COMMENT);
		mouse.click(at);
		Assertions.assertEquals(before + 1, annotations.getAnnotations().size(), "a click adds a comment");
		AnnotationManager.Comment comment = (AnnotationManager.Comment) annotations.getAnnotations().get(before);
		Assertions.assertEquals(at.getX(), comment.position.getX(), 2.0);
		// Typed first, then committed in a later event, as the keys and the next click arrive.
		DemoScenarioTestSupport.onEdt(() -> panel.getInlineCommentEditor().setText("Meeting point"));
		DemoScenarioTestSupport.onEdt(panel::commitInlineCommentEdit);
		Assertions.assertEquals("Meeting point", comment.text, "the typed text is kept");

		mouse.setMode(QuavaRioPanel.Mode.ANNOTATION_DRAW);
		mouse.drag(new MStudioCoord(2684100, 1247100), new MStudioCoord(2684500, 1247300));
		Assertions.assertEquals(before + 2, annotations.getAnnotations().size(), "a drag adds a drawing");

		mouse.setMode(QuavaRioPanel.Mode.ANNOTATION_MOVE);
		MStudioCoord grab = new MStudioCoord(comment.position.getX() + 2, comment.position.getY());
		mouse.drag(grab, new MStudioCoord(grab.getX() + 150, grab.getY() + 100));
		Assertions.assertEquals(at.getX() + 150, comment.position.getX(), 3.0, "the comment follows the drag");
		Assertions.assertEquals(at.getY() + 100, comment.position.getY(), 3.0);

		undoOnce();
		Assertions.assertEquals(at.getX(), comment.position.getX(), 2.0, "undo moves it back");
		undoOnce();
		Assertions.assertEquals(before + 1, annotations.getAnnotations().size(), "undo removes the drawing");
		undoOnce();
		Assertions.assertEquals(before, annotations.getAnnotations().size(), "and the comment");
	}

	/** Draw polygon and Edit polygon geometry through the map: clicks draw, a drag moves a corner. */
	@Test
	public void polygonDrawAndAdjustOnTheMap() {
		PolygonLayerManager polygons = panel.getPolygonManager();
		DemoScenarioTestSupport.onEdt(() -> {
			polygons.clear();
			polygons.createLayer("zones");
		});
		PolygonLayerManager.PolygonLayer layer = polygons.getActiveLayer();

		mouse.setMode(QuavaRioPanel.Mode.ADD_POLYGON);
		mouse.click(new MStudioCoord(2683100, 1247500));
		mouse.click(new MStudioCoord(2683300, 1247500));
		mouse.click(new MStudioCoord(2683300, 1247700));
		mouse.click(new MStudioCoord(2683100, 1247700));
		Assertions.assertTrue(layer.features.isEmpty(), "still drawing");
		mouse.click(new MStudioCoord(2683100, 1247500)); // back on the first corner closes the ring
		Assertions.assertEquals(1, layer.features.size(), "closing adds the polygon");
		PolygonLayerManager.PolygonFeature square = layer.features.get(0);
		Assertions.assertEquals(40000, square.getGeometry().getArea(), 800);

		mouse.setMode(QuavaRioPanel.Mode.ADJUST_POLYGON);
		mouse.drag(new MStudioCoord(2683300, 1247700), new MStudioCoord(2683500, 1247900));
		Assertions.assertEquals(2683500, ((Polygon) square.getGeometry()).getEnvelopeInternal().getMaxX(), 2.0,
				"the dragged corner moves");

		undoOnce();
		Assertions.assertEquals(2683300, square.getGeometry().getEnvelopeInternal().getMaxX(), 2.0, "undo moves the corner back");
		undoOnce();
		Assertions.assertTrue(layer.features.isEmpty(), "undo removes the polygon");
		DemoScenarioTestSupport.onEdt(polygons::clear);
	}

	/** Measure Distance adds a point per click; Compute Route routes between two clicked points. */
	@Test
	public void measureAndRoute() throws Exception {
		mouse.setMode(QuavaRioPanel.Mode.MEASURE);
		mouse.click(new MStudioCoord(2683000, 1247000));
		mouse.click(new MStudioCoord(2683300, 1247400));
		List<MStudioCoord> points = panel.getMeasurementPoints();
		Assertions.assertEquals(2, points.size(), "one point per click");
		Assertions.assertEquals(2683300, points.get(1).getX(), 2.0);

		mouse.setMode(QuavaRioPanel.Mode.ROUTING);
		mouse.click(new MStudioCoord(2683000, 1247000)); // at n0_0
		mouse.click(new MStudioCoord(2684600, 1248200)); // at n3_4
		// The route is computed in the background and its links are selected when it is found.
		long deadline = System.currentTimeMillis() + 20_000;
		while (panel.getSelectionModel().getSelectedLinks().isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		Set<Link> path = new HashSet<>(panel.getSelectionModel().getSelectedLinks());
		Assertions.assertEquals(7, path.size(), "the shortest path across the grid has 4 + 3 links");
		DemoScenarioTestSupport.onEdt(() -> panel.setMode(QuavaRioPanel.Mode.MOVE_MAP));
	}

	/**
	 * Add Transit Route (each stop and link): a stop, two links and a stop, then Finalize Transit
	 * Route adds the route; undo removes it. Cancel Transit Route drops a route being drawn.
	 */
	@Test
	public void transitRouteStopByStopThenFinalize() {
		// Both directions of a two-way street lie on one line unless the links are drawn apart; the
		// offset (the layer's "link offset" style) puts each direction on its own side.
		double offset = panel.getEditNetworkLayer().getLinkOffset();
		DemoScenarioTestSupport.onEdt(() -> panel.getEditNetworkLayer().setLinkOffset(20));
		try {
			mouse.setMode(QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE);
			mouse.click(new MStudioCoord(2683000, 1247400)); // stop_n1_1-n1_0, the only stop there
			Assertions.assertEquals(1, panel.getCurrentRouteStopEntries().size(), "the first stop is taken");
			pressToolbarButton("Cancel Transit Route");
			Assertions.assertTrue(panel.getCurrentRouteStopEntries().isEmpty(), "cancel drops the route being drawn");
			Assertions.assertTrue(panel.getCurrentRouteLinkIds().isEmpty());

			mouse.setMode(QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE);
			mouse.click(new MStudioCoord(2683800, 1247000)); // stop_n1_2-n0_2, ends at n0_2
			mouse.click(new MStudioCoord(2684000, 1247020)); // n0_2 -> n0_3, drawn north of its twin
			mouse.click(new MStudioCoord(2684180, 1247200)); // n0_3 -> n1_3, drawn west of its twin
			mouse.click(new MStudioCoord(2684600, 1247400)); // stop_n1_3-n1_4 (asks arrival and departure)
			Assertions.assertEquals(List.of("n1_2-n0_2", "n0_2-n0_3", "n0_3-n1_3", "n1_3-n1_4"),
					panel.getCurrentRouteLinkIds().stream().map(Object::toString).toList(), "links in click order: " + dialogs);
			Assertions.assertEquals(2, panel.getCurrentRouteStopEntries().size());

			dialogs.clear();
			pressToolbarButton("Finalize Transit Route");
			Assertions.assertEquals(1, dialogs.size(), "the route details: " + dialogs);
			Assertions.assertTrue(panel.getCurrentRouteLinkIds().isEmpty(), "the drawn route is handed over");
			PtRoute route = null;
			for (PtLine line : panel.getTransitManager().getTransitSchedule().getPtLines().values()) {
				for (PtRoute r : line.getRoutes().values()) {
					if (r.getPtRouteStops().get(0).getPtStopFacility().getId().toString().equals("stop_n1_2-n0_2")) {
						route = r;
					}
				}
			}
			Assertions.assertNotNull(route, "the finalized route is in the schedule");
			Assertions.assertEquals(2, route.getPtRouteStops().size());

			undoOnce();
			Assertions.assertNull(panel.getTransitManager().findParentLine(route.getId()), "undo removes it");
		} finally {
			DemoScenarioTestSupport.onEdt(() -> panel.getEditNetworkLayer().setLinkOffset(offset));
		}
	}

	/** Move Count Station: a count dragged onto another link moves there (after asking); undo moves it back. */
	@Test
	public void countStationMovesToAnotherLink() {
		var counts = panel.getCountsManager().getCounts().getCounts();
		Set<Id<Link>> before = new HashSet<>(counts.keySet());
		mouse.setMode(QuavaRioPanel.Mode.ADD_COUNT);
		mouse.click(new MStudioCoord(2683200, 1247800)); // middle of n2_0 - n2_1
		Set<Id<Link>> added = new HashSet<>(counts.keySet());
		added.removeAll(before);
		Assertions.assertEquals(1, added.size(), "a station to move: " + dialogs);
		Id<Link> first = added.iterator().next();

		mouse.setMode(QuavaRioPanel.Mode.MOVE_COUNT);
		mouse.drag(new MStudioCoord(2683200, 1247800), new MStudioCoord(2683400, 1247600)); // onto n1_1 - n2_1
		Assertions.assertFalse(counts.containsKey(first), "the station left its link: " + dialogs);
		Set<Id<Link>> now = new HashSet<>(counts.keySet());
		now.removeAll(before);
		Assertions.assertTrue(now.iterator().next().toString().matches("n1_1-n2_1|n2_1-n1_1"), now.toString());

		undoOnce();
		Assertions.assertTrue(counts.containsKey(first), "undo puts it back on its link");
		undoOnce();
		Assertions.assertEquals(before, counts.keySet());
	}

	/** The links of a drawn route must form a chain: each starts where the one before it ends. */
	private static void assertChained(List<Id<Link>> linkIds) {
		for (int k = 1; k < linkIds.size(); k++) {
			Link before = panel.getNetwork().getLinks().get(linkIds.get(k - 1));
			Link next = panel.getNetwork().getLinks().get(linkIds.get(k));
			Assertions.assertSame(before.getToNode(), next.getFromNode(), "gap between " + before.getId() + " and " + next.getId());
		}
	}

	private static PtRoute routeStartingAt(String stopId) {
		for (PtLine line : panel.getTransitManager().getTransitSchedule().getPtLines().values()) {
			for (PtRoute r : line.getRoutes().values()) {
				if (r.getPtRouteStops().get(0).getPtStopFacility().getId().toString().equals(stopId)) {
					return r;
				}
			}
		}
		return null;
	}

	/** Add Transit Route (each stop): three stop clicks are routed into one chain; Finalize adds it. */
	@Test
	public void transitRouteThroughEachClickedStop() {
		mouse.setMode(QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS);
		mouse.click(new MStudioCoord(2683000, 1247400)); // stop_n1_1-n1_0
		mouse.click(new MStudioCoord(2683800, 1247000)); // stop_n1_2-n0_2
		mouse.click(new MStudioCoord(2684600, 1247400)); // stop_n1_3-n1_4
		Assertions.assertEquals(3, panel.getCurrentRouteStopEntries().size(), "each click adds a stop: " + dialogs);
		List<Id<Link>> links = new ArrayList<>(panel.getCurrentRouteLinkIds());
		Assertions.assertEquals("n1_1-n1_0", links.get(0).toString());
		Assertions.assertEquals("n1_3-n1_4", links.get(links.size() - 1).toString());
		assertChained(links);

		pressToolbarButton("Finalize Transit Route");
		PtRoute route = routeStartingAt("stop_n1_1-n1_0");
		Assertions.assertNotNull(route, "finalizing adds the route: " + dialogs);
		Assertions.assertEquals(3, route.getPtRouteStops().size());
		undoOnce();
		Assertions.assertNull(routeStartingAt("stop_n1_1-n1_0"), "undo removes it");
	}

	/** Add Transit Route (new nodes, links and stops): each click builds a stop; Finalize adds the line; all undoable. */
	@Test
	public void newTransitLineFromClicks() {
		int nodesBefore = panel.getNetwork().getNodes().size();
		int linksBefore = panel.getNetwork().getLinks().size();
		int stopsBefore = panel.getTransitManager().getTransitSchedule().getFacilities().size();
		mouse.setMode(QuavaRioPanel.Mode.ADD_NEW_TRANSIT_LINE);
		mouse.click(new MStudioCoord(2683200, 1248000));
		mouse.click(new MStudioCoord(2683600, 1248000));
		mouse.click(new MStudioCoord(2684000, 1248000));
		Assertions.assertEquals(nodesBefore + 3, panel.getNetwork().getNodes().size(), "a node per click");
		Assertions.assertEquals(stopsBefore + 3, panel.getTransitManager().getTransitSchedule().getFacilities().size(), "a stop per click");
		List<Id<Link>> links = new ArrayList<>(panel.getCurrentRouteLinkIds());
		Assertions.assertEquals(5, links.size(), "three stop loops and two connections");
		assertChained(links);
		String firstStop = panel.getCurrentRouteStopEntries().get(0).getStopFacilityId().toString();

		pressToolbarButton("Finalize Transit Route");
		PtRoute route = routeStartingAt(firstStop);
		Assertions.assertNotNull(route, "finalizing adds the line: " + dialogs);
		Assertions.assertEquals(3, route.getPtRouteStops().size());

		undoOnce();
		Assertions.assertNull(routeStartingAt(firstStop), "undo removes the route");
		DemoScenarioTestSupport.onEdt(() -> app.getUndoRedoManager().undoFromUi(6, panel));
		Assertions.assertEquals(nodesBefore, panel.getNetwork().getNodes().size(), "and then what each click built");
		Assertions.assertEquals(linksBefore, panel.getNetwork().getLinks().size());
		Assertions.assertEquals(stopsBefore, panel.getTransitManager().getTransitSchedule().getFacilities().size());
	}

	/** Show Isochrone: a double-click sets the centre and the reachable area is drawn; a click clears it. */
	@Test
	public void isochroneFromDoubleClick() {
		mouse.setMode(QuavaRioPanel.Mode.ISOCHRONE);
		java.awt.image.BufferedImage before = DemoScenarioTestSupport.render(panel);
		MStudioCoord centre = new MStudioCoord(2683800, 1247400);
		mouse.click(centre, 0, 1);
		mouse.click(centre, 0, 2);
		java.awt.image.BufferedImage reached = DemoScenarioTestSupport.render(panel);
		Assertions.assertTrue(DemoScenarioTestSupport.percentageOfPixelsChanged(before, reached) > 1,
				"the reachable links are drawn over the network");
		mouse.click(centre, 0, 1);
		java.awt.image.BufferedImage cleared = DemoScenarioTestSupport.render(panel);
		Assertions.assertTrue(DemoScenarioTestSupport.percentageOfPixelsChanged(before, cleared) < 0.5,
				"a single click clears them");
		DemoScenarioTestSupport.onEdt(() -> panel.setMode(QuavaRioPanel.Mode.MOVE_MAP));
	}

	/** Escape, the window's key for "deselect all", drops a polygon or DRT area being drawn. */
	@Test
	public void escapeAbortsDrawing() {
		Runnable escape = () -> {
			var rootPane = app.getRootPane();
			Object key = rootPane.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW)
					.get(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0));
			rootPane.getActionMap().get(key).actionPerformed(new java.awt.event.ActionEvent(rootPane, 0, "escape"));
		};
		mouse.setMode(QuavaRioPanel.Mode.ADD_POLYGON);
		mouse.click(new MStudioCoord(2683100, 1247500));
		mouse.click(new MStudioCoord(2683300, 1247500));
		Assertions.assertEquals(2, panel.getPolygonManager().getCurrentVertices().size());
		DemoScenarioTestSupport.onEdt(escape);
		Assertions.assertTrue(panel.getPolygonManager().getCurrentVertices().isEmpty(), "Escape drops the polygon being drawn");

		mouse.setMode(QuavaRioPanel.Mode.ADD_DRT_AREA);
		mouse.click(new MStudioCoord(2683100, 1247100));
		mouse.click(new MStudioCoord(2683300, 1247100));
		DemoScenarioTestSupport.onEdt(escape);
		Assertions.assertTrue(panel.getDrtAreaManager().getCurrentVertices().isEmpty(), "and the DRT area being drawn");
	}
}
