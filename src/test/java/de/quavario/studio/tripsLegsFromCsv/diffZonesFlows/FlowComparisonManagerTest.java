/*
 * Two trip layers are loaded from small semicolon CSV files, put on the same 1000-unit square grid
 * and compared with FlowComparisonManager. The checks cover counts, differences and presence per
 * flow, and the outgoing difference per zone. Changing only one layer's cell size makes the next
 * comparison report a zoning mismatch.
 */
package de.quavario.studio.tripsLegsFromCsv.diffZonesFlows;

import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Flow &amp; zone comparison of two trips layers: B − A per flow and zone, and the zoning check. */
class FlowComparisonManagerTest {

	/**
	 * Writes the header and one row per trip (start x/y, end x/y) to a temp CSV, loads it and sets
	 * 1000-unit square cells, so both layers share the same zoning.
	 */
	private static TripsLayerManager layer(Path dir, String name, String... rows) throws Exception {
		Path file = dir.resolve(name + ".csv");
		Files.writeString(file, "start_x;start_y;end_x;end_y\n" + String.join("\n", rows) + "\n");
		TripsLayerManager trips = new TripsLayerManager();
		trips.loadTrips(file.toFile());
		trips.setConfiguration(1000, TripsLayerManager.GridType.SQUARE, null);
		return trips;
	}

	@Test
	void differencesAreBMinusAAndFlowsOfOneSideAreMarked(@TempDir Path dir) throws Exception {
		// With 1000-unit cells, the test expects a trip from (100,100) to (5100,100) to land in
		// flow "0_0-5_0": twice in A, three times in B, and B has one more trip to "0_0-0_2".
		TripsLayerManager a = layer(dir, "a", "100;100;5100;100", "100;100;5100;100");
		TripsLayerManager b = layer(dir, "b", "100;100;5100;100", "100;100;5100;100", "100;100;5100;100",
				"100;100;100;2100");

		FlowComparisonManager comparison = new FlowComparisonManager();
		comparison.compareDirectly(a, b);
		assertTrue(comparison.hasData());
		// Null here means both layers use the same zoning.
		assertNull(comparison.getZoningMismatch());

		FlowComparisonManager.DiffFlow common = comparison.getFlow("0_0-5_0");
		assertEquals(2, common.countA());
		assertEquals(3, common.countB());
		assertEquals(1, common.diff());
		// The relative difference is taken against A: (3 − 2) / 2 = 0.5.
		assertEquals(0.5, common.relDiff(), 1e-9);
		assertEquals(FlowComparisonManager.Presence.B_ONLY, comparison.getFlow("0_0-0_2").presence());

		FlowComparisonManager.DiffZone origin = comparison.getZones().stream()
				.filter(z -> z.id().equals("0_0")).findFirst().orElseThrow();
		// Zone 0_0 sends 2 trips in A and 4 in B (three east, one north), so B − A = 2.
		assertEquals(2, origin.diffOutgoing());

		// Only B moves to 500-unit cells, so the two zonings no longer match and the comparison
		// reports it.
		b.setConfiguration(500, TripsLayerManager.GridType.SQUARE, null);
		comparison.compareDirectly(a, b);
		assertTrue(comparison.getZoningMismatch().startsWith("zoning"), comparison.getZoningMismatch());
	}
}
