package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioRouteUtils;
import de.quavario.simInfra.io.NetworkReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.studio.QuavaRioGuiApp;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Rerouting a demo route whose stops stand on ordinary links, as the map's route drag does.
 */
class TransitRouteRerouteTest {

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
	void reroutedRouteFollowsTheNewLinksAndKeepsTheStopsOnThem() throws Exception {
		Network network = new Network();
		new NetworkReader(network).readFile(demo("network.xml.gz").getAbsolutePath());
		TransitManager transit = new TransitManager(network);
		transit.loadTransitSchedule(demo("schedule.xml.gz"), s -> { }, false);
		PtLine lineA = transit.getTransitSchedule().getPtLines().get(Id.createId("A", PtLine.class));
		Id<PtRoute> eastId = Id.createId("A_east", PtRoute.class);

		// A_east dragged one block north between its first and last stop.
		List<Id<Link>> detour = List.of("n1_0-n1_1", "n1_1-n2_1", "n2_1-n2_2", "n2_2-n2_3", "n2_3-n1_3", "n1_3-n1_4")
				.stream().map(Id::createIdForLink).collect(Collectors.toList());
		transit.updateRoutePathAndStops(lineA.getRoutes().get(eastId), detour, s -> { });

		PtRoute east = lineA.getRoutes().get(eastId);
		assertEquals(detour, MStudioRouteUtils.fullLinkSequence(east.getNetworkRoute()));
		assertEquals(List.of("stop_n1_0-n1_1", "stop_n1_3-n1_4"), east.getPtRouteStops().stream()
				.map(rs -> rs.getPtStopFacility().getId().toString()).collect(Collectors.toList()));
		assertEquals(0.0, east.getPtRouteStops().get(0).getArrivalTimeOffset().orElse(-1), "the trip starts at its first stop");
		assertEquals(4, east.getPtDepartures().size());
	}
}
