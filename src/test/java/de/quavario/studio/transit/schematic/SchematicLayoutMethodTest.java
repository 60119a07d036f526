/*
 * Runs the layout methods on a small graph of two lines that cross at station 2. The geographic
 * method must keep the input positions and have no bends. Every other method must give each
 * station its own rounded place and keep lines continuous. Every leg, taken as station, bends,
 * station, must run in a multiple of 45 degrees. Finally the DEFAULT layout must keep the rough
 * west-east and north-south orientation of the input.
 */
package de.quavario.studio.transit.schematic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The layout methods of the schematic view on two crossing lines: the geographic method keeps the
 * stations, the metro-map methods give every station its own place and draw every leg in
 * 45-degree steps.
 */
class SchematicLayoutMethodTest {

	/** Line 0 runs west-east over stations 0-1-2-3-4, line 1 south-north over 5-2-6, slightly skewed. */
	private static SchematicLayoutGraph crossing() {
		// Index 2 at (800, 0) is the crossing; stations 5 and 6 sit off the vertical, which makes
		// the second line skewed.
		double[] x = { 0, 410, 800, 1230, 1600, 760, 850 };
		double[] y = { 0, 30, 0, -40, 10, -420, 390 };
		// Edge order matters: bends()[e] holds the bend points of edges[e].
		List<int[]> edges = List.of(new int[] { 0, 1 }, new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 },
				new int[] { 5, 2 }, new int[] { 2, 6 });
		return new SchematicLayoutGraph(x, y, edges, List.of(new int[] { 0, 1, 2, 3, 4 }, new int[] { 5, 2, 6 }),
				new int[] { 0, 1 });
	}

	@Test
	void geographicLayoutKeepsTheStationsAndDrawsStraightLegs() {
		SchematicLayout layout = SchematicLayoutMethod.GEOGRAPHIC.layout(crossing());
		assertNull(layout.bends());
		// Station 3 keeps its input coordinates (1230, -40) exactly.
		assertArrayEquals(new double[] { 1230, -40 }, layout.positions()[3], 1e-9);
	}

	@Test
	void metroMapLayoutsAreOctilinearWithOneStationPerPlace() {
		SchematicLayoutGraph g = crossing();
		for (SchematicLayoutMethod method : SchematicLayoutMethod.values()) {
			if (method == SchematicLayoutMethod.GEOGRAPHIC) continue;
			SchematicLayout layout = method.layout(g);
			assertTrue(layout.continuousLines(), method.toString());
			Set<String> places = new HashSet<>();
			for (double[] p : layout.positions()) {
				// Positions are rounded to whole units, so the set is smaller than the station
				// count exactly when two stations round to one point.
				places.add(Math.round(p[0]) + "/" + Math.round(p[1]));
			}
			assertEquals(g.size(), places.size(), method + ": two stations share a place");

			for (int e = 0; e < g.edges.length; e++) {
				List<double[]> polyline = new ArrayList<>();
				polyline.add(layout.positions()[g.edges[e][0]]);
				polyline.addAll(List.of(layout.bends()[e]));
				polyline.add(layout.positions()[g.edges[e][1]]);
				for (int i = 1; i < polyline.size(); i++) {
					double dx = polyline.get(i)[0] - polyline.get(i - 1)[0];
					double dy = polyline.get(i)[1] - polyline.get(i - 1)[1];
					// Zero-length segments, such as a bend on top of a station, have no direction
					// and are skipped.
					if (Math.hypot(dx, dy) < 1e-6) continue;
					// The angle divided by 45 degrees must be a whole number; for example, dx = 10
					// and dy = 10 give pi/4 divided by pi/4, which is 1.0.
					double steps = Math.atan2(dy, dx) / (Math.PI / 4);
					assertEquals(Math.rint(steps), steps, 1e-6, method + ": leg " + e + " is not octilinear");
				}
			}
		}
		// the west-east line stays west-east
		SchematicLayout layout = SchematicLayoutMethod.DEFAULT.layout(g);
		assertTrue(layout.positions()[0][0] < layout.positions()[4][0]);
		// Station 5 starts at y = -420 and station 6 at y = 390, so the smaller y must stay with
		// station 5.
		assertTrue(layout.positions()[5][1] < layout.positions()[6][1]);
	}
}
