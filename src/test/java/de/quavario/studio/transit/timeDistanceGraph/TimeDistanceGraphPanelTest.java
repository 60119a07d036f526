package de.quavario.studio.transit.timeDistanceGraph;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.NetworkReader;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.transit.TransitManager;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The time-distance graph of the demo route A_east (4 stops 400 m apart, last arrival 00:03:45,
 * trips at 07:00 to 07:45).
 */
class TimeDistanceGraphPanelTest {

	@TempDir
	Path dir;

	private File demo(String name) throws Exception {
		Path target = dir.resolve(name);
		try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/" + name)) {
			Files.copy(in, target);
		}
		return target.toFile();
	}

	@Test
	void lastStopIsPlottedAtItsArrivalOffset() throws Exception {
		Network network = new Network();
		new NetworkReader(network).readFile(demo("network.xml.gz").getAbsolutePath());
		TransitManager transit = new TransitManager(network);
		transit.loadTransitSchedule(demo("schedule.xml.gz"), s -> { }, false);
		PtLine lineA = transit.getTransitSchedule().getPtLines().get(Id.createId("A", PtLine.class));
		PtRoute east = lineA.getRoutes().get(Id.createId("A_east", PtRoute.class));

		String[] tooltip = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			TimeDistanceGraphPanel panel = new TimeDistanceGraphPanel(List.of(east), Map.of(east.getId(), lineA), network);
			panel.setSize(1150, 750);
			panel.setReferenceRoute(east);
			panel.frameView();
			// The framed view puts the last stop at the right edge (x = 1100) and the latest time at
			// the top (y = 50): the 07:45 trip's arrival at its last stop, 07:48:45.
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 1100, 50, 0, false));
			tooltip[0] = panel.getToolTipText();
		});
		assertNotNull(tooltip[0], "a trip reaches the last stop at the latest time of the graph");
	}
}
