/*
 * Drives the running demo application through editing and view jobs after its events file has been
 * loaded once for the whole class. Clicks and drags go through MapMouse. Each dialog that appears
 * is recorded in a shared list, so the tests count errors by its size. Buttons, labels, text
 * fields and layer rows are found by walking the Swing component tree. Every test that changes the
 * mode or follows a vehicle restores the normal state at its end, because the application, its
 * network and its loaded data are shared by all tests.
 */
package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.PlanActivity;

import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Editing and view jobs on the demo scenario after its events are loaded: Move Plan Activity on a
 * population loaded after the events, Move Count Station, a refused Edit Attributes input, and
 * following a vehicle from the "Vehicles from Events" row.
 */
@Timeout(180)
public class EditAndFollowJobsTest {

	private static QuavaRioGuiApp app;
	private static QuavaRioPanel panel;
	private static MapMouse mouse;
	private static List<String> dialogs;
	private static Path dir;

	@BeforeAll
	public static void startApplication(@TempDir Path workDir) throws Exception {
		// Called before the application starts so that Swing can be used in the test environment.
		DemoScenarioTestSupport.allowInMemorySwing();
		dir = workDir;
		app = DemoScenarioTestSupport.startWithDemoScenario(workDir);
		panel = app.getNetworkPanel();
		mouse = new MapMouse(panel);
		// From here on, dialogs are answered automatically and their records collect in this list.
		// The tests clear it before a step and then count the entries.
		dialogs = MapMouse.answerDialogs();
		File events = workDir.resolve("events.xml.gz").toFile();
		try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/events.xml.gz")) {
			Files.copy(in, events.toPath());
		}
		// Loading runs asynchronously, so the callback counts the latch down and setup waits up to
		// 120 s for it.
		CountDownLatch loaded = new CountDownLatch(1);
		DemoScenarioTestSupport.onEdt(() -> app.loadEventsFile(events, loaded::countDown));
		Assertions.assertTrue(loaded.await(120, TimeUnit.SECONDS), "events did not load");
	}

	@AfterAll
	public static void disposeApplication() {
		// Dialog answering is stopped first. The app is null-checked because startup may have
		// failed before it was assigned.
		MapMouse.stopAnsweringDialogs();
		if (app != null) {
			DemoScenarioTestSupport.onEdt(app::dispose);
		}
	}

	/**
	 * Returns the first component of the type found depth first. With a null text, any component
	 * of the type matches. Otherwise it must be a button whose text or tooltip equals the text,
	 * which lets icon buttons be found by their tooltip.
	 */
	private static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || (c instanceof AbstractButton b
					&& (text.equals(b.getText()) || text.equals(b.getToolTipText()))))) {
				return type.cast(c);
			}
			if (c instanceof Container inner) {
				T found = find(inner, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * A layer row is a component marked with the layer-menu property whose row key equals the
	 * layer name. String.valueOf turns a missing key into "null" instead of throwing.
	 */
	private static JComponent row(Container root, String layer) {
		for (Component c : root.getComponents()) {
			if (c instanceof JComponent j && j.getClientProperty(QuavaRioGuiApp.HAS_LAYER_MENU) != null
					&& layer.equals(String.valueOf(j.getClientProperty("quavario.layerRow.key")))) return j;
			if (c instanceof Container inner) {
				JComponent found = row(inner, layer);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Move Plan Activity on a population loaded after the events: the drag moves the activity. */
	@Test
	public void movePlanActivityOnPopulationLoadedAfterEvents() throws Exception {
		Path plans = dir.resolve("plans.xml");
		Files.writeString(plans, """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE population SYSTEM "http://www.matsim.org/files/dtd/population_v6.dtd">
				<population>
					<person id="late">
						<plan selected="yes">
							<activity type="home" link="n1_0-n1_1" x="2683400.0" y="1247400.0" end_time="07:00:00"/>
							<leg mode="car"/>
							<activity type="work" link="n1_3-n1_4" x="2684600.0" y="1247400.0"/>
						</plan>
					</person>
				</population>
				""");
		CountDownLatch loaded = new CountDownLatch(1);
		// The population is loaded after the events, which is the case under test, and the wait is
		// up to 120 s on its callback.
		DemoScenarioTestSupport.onEdt(() -> app.loadPopulationFile(plans.toFile(), ok -> loaded.countDown()));
		Assertions.assertTrue(loaded.await(120, TimeUnit.SECONDS), "population did not load");

		DemoScenarioTestSupport.onEdt(() -> find(app.getContentPane(), AbstractButton.class, "Move Plan Activity").doClick());
		mouse.drag(new MStudioCoord(2683400, 1247400), new MStudioCoord(2683500, 1247300));
		// The home activity is the first plan element of person late's selected plan. Its Y must
		// move from 1247400 to the dragged 1247300, within 3.
		PlanActivity home = (PlanActivity) panel.getPopulationManager().getPopulation().getPersons()
				.get(Id.createIdForPerson("late")).getSelectedPlan().getPlanElements().get(0);
		Assertions.assertEquals(1247300, home.getCoord().getY(), 3.0, "the home activity follows the drag");
		// Returns the panel to map moving, so the next test does not start in an editing mode.
		DemoScenarioTestSupport.onEdt(() -> panel.setMode(QuavaRioPanel.Mode.MOVE_MAP));
	}

	/** Move Count Station keeps the station's id, X/Y, ref type, description and attributes. */
	@Test
	public void movedCountStationKeepsItsDetails() {
		var counts = panel.getCountsManager().getCounts().getCounts();
		// The keys present before the click are recorded, so the set difference afterwards
		// contains exactly the newly added station.
		Set<Id<Link>> before = new HashSet<>(counts.keySet());
		mouse.setMode(QuavaRioPanel.Mode.ADD_COUNT);
		mouse.click(new MStudioCoord(2683200, 1247800)); // middle of n2_0 - n2_1
		Set<Id<Link>> added = new HashSet<>(counts.keySet());
		added.removeAll(before);
		Assertions.assertEquals(1, added.size(), "a station to move: " + dialogs);
		CountStation station = counts.get(added.iterator().next());
		station.setId("st7");
		station.setRefType("link");
		station.setDescription("bridge");
		station.setX(2683210.0);
		station.setY(1247790.0);
		station.getAttributes().putAttribute("owner", "city");

		mouse.setMode(QuavaRioPanel.Mode.MOVE_COUNT);
		mouse.drag(new MStudioCoord(2683200, 1247800), new MStudioCoord(2683400, 1247600)); // onto n1_1 - n2_1
		// Stations are keyed by link id, so a move changes the key. The difference from the
		// original keys finds the station on its new link, which may be either direction of the
		// n1_1–n2_1 pair.
		Set<Id<Link>> now = new HashSet<>(counts.keySet());
		now.removeAll(before);
		CountStation moved = counts.get(now.iterator().next());
		Assertions.assertTrue(moved.getLinkId().toString().matches("n1_1-n2_1|n2_1-n1_1"), "moved: " + dialogs);
		// All kept details are joined into one string, so a single failure message shows every
		// field at once.
		Assertions.assertEquals("st7 link bridge 2683210.0 1247790.0 city", moved.getId() + " " + moved.getRefType() + " "
				+ moved.getDescription() + " " + moved.getX() + " " + moved.getY() + " " + moved.getAttributes().getAttribute("owner"));
		DemoScenarioTestSupport.onEdt(() -> panel.setMode(QuavaRioPanel.Mode.MOVE_MAP));
	}

	/** Edit Attributes with a bad Capacity, then Cancel: the link keeps its length and freespeed. */
	@Test
	public void refusedLinkAttributesChangeNothing() {
		Link link = panel.getNetwork().getLinks().values().iterator().next();
		double length = link.getLengthMeters();
		double freespeed = link.getFreespeed();
		dialogs.clear();
		DemoScenarioTestSupport.onEdt(() -> {
			DialogAttribute dialog = new DialogAttribute(app, link, panel);
			// Length and freespeed are valid, but Capacity "lots" is not, so OK must refuse the
			// whole input and apply none of the valid fields.
			for (String[] typed : new String[][] {{"Length:", "999"}, {"Freespeed:", "33"}, {"Capacity:", "lots"}}) {
				JLabel label = null;
				for (Component c : dialog.getContentPane().getComponents()) {
					// The label == null guard keeps the first label found among the top-level
					// containers.
					if (label == null && c instanceof Container inner) label = findLabel(inner, typed[0]);
				}
				// The text field for a label is the component that follows it in the same parent.
				Container rowPanel = label.getParent();
				int at = List.of(rowPanel.getComponents()).indexOf(label);
				((JTextField) rowPanel.getComponent(at + 1)).setText(typed[1]);
			}
			find(dialog.getContentPane(), AbstractButton.class, "OK").doClick();
			find(dialog.getContentPane(), AbstractButton.class, "Cancel").doClick();
		});
		// Exactly one dialog, the input error, must appear. The unchanged length and freespeed
		// then show that Cancel applied nothing.
		Assertions.assertEquals(1, dialogs.size(), "the input error: " + dialogs);
		Assertions.assertEquals(length, link.getLengthMeters(), 1e-9, "length unchanged");
		Assertions.assertEquals(freespeed, link.getFreespeed(), 1e-9, "freespeed unchanged");
	}

	/** Edit Attributes of an activity with a bad End Time: one error, and the dialog stays open. */
	@Test
	public void refusedActivityEndTimeKeepsTheDialogOpen() {
		PlanActivity activity = new PlanActivity("home", new MStudioCoord(2683400, 1247400));
		dialogs.clear();
		DemoScenarioTestSupport.onEdt(() -> {
			DialogAttribute dialog = new DialogAttribute(app, activity,
					new de.quavario.studio.population.PlanElementId(null, Id.createIdForPerson("p"), 0, 0));
			type(dialog, "End Time (HH:MM:SS):", "soon");
			find(dialog.getContentPane(), AbstractButton.class, "OK").doClick();
			// Checked inside the event-thread block, before Cancel is clicked, while the dialog is
			// still open after the refused OK.
			Assertions.assertFalse(dialog.isApplied(), "applied despite the bad end time");
			find(dialog.getContentPane(), AbstractButton.class, "Cancel").doClick();
		});
		Assertions.assertEquals(1, dialogs.size(), "the input error: " + dialogs);
	}

	/** Edit Attributes with a mode listed twice: the link gets that mode once. */
	@Test
	public void repeatedAllowedModeIsAppliedOnce() {
		Link link = panel.getNetwork().getLinks().values().iterator().next();
		Set<String> modes = new HashSet<>(link.getAllowedModes());
		dialogs.clear();
		DemoScenarioTestSupport.onEdt(() -> {
			DialogAttribute dialog = new DialogAttribute(app, link, panel);
			type(dialog, "Allowed Modes:", "bike, bike");
			find(dialog.getContentPane(), AbstractButton.class, "OK").doClick();
		});
		Assertions.assertEquals(Set.of("bike"), link.getAllowedModes(), "modes: " + dialogs);
		// The original modes are put back, since the link is shared with the other tests.
		link.setAllowedModes(modes);
	}

	private static void type(DialogAttribute dialog, String labelText, String text) {
		JLabel label = null;
		for (Component c : dialog.getContentPane().getComponents()) {
			if (label == null && c instanceof Container inner) label = findLabel(inner, labelText);
		}
		Container rowPanel = label.getParent();
		((JTextField) rowPanel.getComponent(List.of(rowPanel.getComponents()).indexOf(label) + 1)).setText(text);
	}

	private static JLabel findLabel(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof JLabel l && text.equals(l.getText())) return l;
			if (c instanceof Container inner) {
				JLabel found = findLabel(inner, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Vehicles from Events: Find with Follow checked keeps the map centred on the vehicle as time moves. */
	@Test
	public void vehiclesRowFollowsTheFoundVehicle() {
		EventsProcessing events = panel.getEventsLayers().get(0);
		var net = panel.networkFor(events);
		// A vehicle on the network at one time and elsewhere a minute later.
		VehicleMovementHandler.RenderableVehicle first = null;
		VehicleMovementHandler.RenderableVehicle later = null;
		int t = (int) events.getMinTime();
		// Steps through the event times 60 s apart and stops at the first vehicle that moves more
		// than 50 m in that minute. After the inner break, the loop still adds 60 before it tests
		// later, so t ends one step past the found time.
		for (; t < events.getMaxTime() && later == null; t += 60) {
			for (VehicleMovementHandler.RenderableVehicle rv : events.getVehiclePositionsAtTime(t, net)) {
				VehicleMovementHandler.RenderableVehicle next = events.getVehicleStateAtTime(rv.id(), t + 60, net);
				if (next != null && Math.hypot(next.x() - rv.x(), next.y() - rv.y()) > 50) {
					first = rv;
					later = next;
					break;
				}
			}
		}
		Assertions.assertNotNull(later, "a moving vehicle in the demo events");
		// This undoes the extra step: if the vehicle was found at t = 3600, the loop leaves t at
		// 3660 and start is 3600 again.
		int start = t - 60;
		String vehicle = first.id().toString();
		DemoScenarioTestSupport.onEdt(() -> {
			app.getTimeSlider().setValue(start);
			JComponent vehiclesRow = row(app.getContentPane(), "Vehicles from Events");
			find(vehiclesRow, JTextField.class, null).setText(vehicle);
			// Follow is checked before Find, so the search starts following. Moving the slider by
			// 60 s must then move the map to the vehicle's later position.
			find(vehiclesRow, JCheckBox.class, "Follow").doClick();
			find(vehiclesRow, AbstractButton.class, "Find").doClick();
			app.getTimeSlider().setValue(start + 60);
		});
		// The vehicle position is converted to display coordinates before it is compared with the
		// centre of the visible world area, to within 1 unit.
		MStudioCoord expected = panel.getDisplayCoord(new MStudioCoord(later.x(), later.y()));
		Rectangle2D view = panel.getViewState().getVisibleWorldArea();
		Assertions.assertEquals(expected.getX(), view.getCenterX(), 1.0, "the map follows the vehicle");
		Assertions.assertEquals(expected.getY(), view.getCenterY(), 1.0);
		// Stops following so that later time changes do not move the map.
		DemoScenarioTestSupport.onEdt(app::stopFollowing);
	}
}
