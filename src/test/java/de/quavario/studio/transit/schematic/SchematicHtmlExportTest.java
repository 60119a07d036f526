/*
 * Checks that the schematic panel exports the demo schedule as one HTML page, and that it paints
 * when some routes have no line. Each test loads the demo schedule into a fresh TransitManager
 * through demoTransit. It then builds the panel from three inputs: a flat route list, a
 * route-to-line map and a line-colour map. The layout is computed in the background, so awaitHtml
 * polls toHtml on the event thread until the page is non-empty. Swing objects are created and
 * called only inside invokeAndWait.
 */
package de.quavario.studio.transit.schematic;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.transit.TransitManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The schematic view of the demo schedule exported as a self-contained HTML page. */
class SchematicHtmlExportTest {

	@Test
	void exportedPageHoldsEveryLineAndStation(@TempDir Path dir) throws Exception {
		// demoTransit copies the gzipped demo schedule from the classpath into the temp dir before
		// loading it.
		TransitManager transit = demoTransit(dir);
		List<PtRoute> routes = new ArrayList<>();
		Map<Id<PtRoute>, PtLine> routeToLine = new HashMap<>();
		Map<Id<PtLine>, Color> colours = new HashMap<>();
		for (PtLine line : transit.getTransitLines().values()) {
			// Line A is red and every other line is blue; the check below looks for #ff0000 and
			// #0000ff, the hex forms of Color.RED and Color.BLUE.
			colours.put(line.getId(), line.getId().toString().equals("A") ? Color.RED : Color.BLUE);
			for (PtRoute route : line.getRoutes().values()) {
				routes.add(route);
				// Each route maps back to its owning line, which is how the panel can find a line
				// and its colour for a route.
				routeToLine.put(route.getId(), line);
			}
		}

		// Both layout methods must yield a page with the same content.
		for (SchematicLayoutMethod method : List.of(SchematicLayoutMethod.GEOGRAPHIC, SchematicLayoutMethod.DEFAULT)) {
			AtomicReference<CombinedSchematicPanel> panel = new AtomicReference<>();
			// The AtomicReference carries the panel built on the event thread back to the test
			// thread.
			SwingUtilities.invokeAndWait(() -> panel.set(new CombinedSchematicPanel(routes, routeToLine, colours, method)));
			String html = awaitHtml(panel.get());
			// An empty page means awaitHtml ran out of polls before the layout was ready.
			assertFalse(html.isEmpty(), method + ": no layout");
			assertTrue(html.startsWith("<!DOCTYPE html>"));
			assertTrue(html.contains("<title>Demo</title>"));
			assertTrue(html.contains("#ff0000") && html.contains("#0000ff"), method + ": both line colours are drawn");
			for (String station : List.of("A n1_0", "A n1_4", "B n0_2", "B n3_2", "A n1_2")) {
				// Labels are matched as ">label<", so each station name must be the whole text of
				// an element.
				assertTrue(html.contains(">" + station + "<"), method + ": station label " + station);
			}
			// indexOf equals lastIndexOf only when "<svg" occurs once; with no SVG both give -1.
			assertEquals(html.indexOf("<svg"), html.lastIndexOf("<svg"), "one SVG");
		}
	}

	@Test
	void straightLegsArePaintedWhenARouteHasNoLine(@TempDir Path dir) throws Exception {
		TransitManager transit = demoTransit(dir);
		List<PtRoute> routes = new ArrayList<>();
		Map<Id<PtRoute>, PtLine> routeToLine = new HashMap<>();
		for (PtLine line : transit.getTransitLines().values()) {
			for (PtRoute route : line.getRoutes().values()) {
				routes.add(route);
				// Routes of line B stay in the route list but get no line entry.
				if (!line.getId().toString().equals("B")) routeToLine.put(route.getId(), line);
			}
		}
		AtomicReference<CombinedSchematicPanel> panel = new AtomicReference<>();
		// An empty colour map gives no line a colour either.
		SwingUtilities.invokeAndWait(() -> panel.set(new CombinedSchematicPanel(routes, routeToLine, new HashMap<>(),
				SchematicLayoutMethod.GEOGRAPHIC)));
		assertFalse(awaitHtml(panel.get()).isEmpty(), "no layout");
		// The off-screen canvas stands in for a screen; the test passes as long as painting throws
		// nothing.
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			// The size is set before painting so the panel draws at the canvas size.
			panel.get().setSize(800, 600);
			panel.get().paintComponent(image.createGraphics());
		});
	}

	private static TransitManager demoTransit(Path dir) throws Exception {
		Path schedule = dir.resolve("schedule.xml.gz");
		try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/schedule.xml.gz")) {
			Files.copy(in, schedule);
		}
		TransitManager transit = new TransitManager(new Network());
		transit.loadTransitSchedule(schedule.toFile(), s -> { }, false);
		return transit;
	}

	/** The page once the layout, computed in the background, is ready ("" if it never is). */
	private static String awaitHtml(CombinedSchematicPanel panel) throws Exception {
		String html = "";
		// At most 600 polls of 50 ms each, about 30 seconds, and the loop stops as soon as the
		// page is non-empty.
		for (int i = 0; i < 600 && html.isEmpty(); i++) {
			Thread.sleep(50);
			AtomicReference<String> out = new AtomicReference<>();
			SwingUtilities.invokeAndWait(() -> out.set(panel.toHtml("Demo")));
			html = out.get();
		}
		return html;
	}
}
