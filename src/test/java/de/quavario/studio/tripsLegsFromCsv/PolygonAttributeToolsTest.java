/*
 * Exercises two polygon tools on 100-by-100 squares built by square. PolygonCountDialog.compute
 * returns one number per zone, in zone order, from a network layer. It measures link kilometres,
 * filtered by the mode in the last Config argument, or counts nodes. PolygonCsvTable.read parses a
 * commented, semicolon CSV with typed columns. PolygonAttributeJoin.joinRows writes the table's
 * columns into the features' mutable attribute maps, matching on a key.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.network.NetworkLayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The polygon attribute tools: "Count in Zones" (the count dialog's compute over a source layer)
 * and "Join with CSV Table" (the table reader and the row join).
 */
class PolygonAttributeToolsTest {

	private static final GeometryFactory GF = new GeometryFactory();

	/**
	 * The square spans x0 to x0+100 and 0 to 100, and its ring is closed by repeating the first
	 * corner.
	 */
	private static PolygonLayerManager.PolygonFeature square(String id, double x0, Map<String, Object> attrs) {
		Coordinate[] ring = { new Coordinate(x0, 0), new Coordinate(x0 + 100, 0), new Coordinate(x0 + 100, 100),
				new Coordinate(x0, 100), new Coordinate(x0, 0) };
		return new PolygonLayerManager.PolygonFeature(id, GF.createPolygon(ring), attrs);
	}

	@Test
	void linkLengthIsSharedByTheZonesItCrossesAndNodesCountOnce() {
		Network network = new Network();
		// Node a is in the left square and node b in the right, so the link crosses the shared
		// edge at x = 100 halfway along.
		Node a = new Node(Id.createIdForNode("a"), new MStudioCoord(50, 50));
		Node b = new Node(Id.createIdForNode("b"), new MStudioCoord(150, 50));
		network.addNode(a);
		network.addNode(b);
		Link link = new Link(Id.createIdForLink("ab"), a, b);
		// The 100 m link splits 50/50 between left and right, giving 0.05 km each; the far square
		// at x 500 to 600 gets 0.
		link.setLengthMeters(100);
		// With only car allowed, the "bike" filter gives all zeros, while "" counts every mode.
		link.setAllowedModes(Set.of("car"));
		network.addLink(link);
		NetworkLayer layer = new NetworkLayer(network, "net");
		List<PolygonLayerManager.PolygonFeature> zones = List.of(square("left", 0, new HashMap<>()),
				square("right", 100, new HashMap<>()), square("far", 500, new HashMap<>()));

		double[] km = PolygonCountDialog.compute(new PolygonCountDialog.Config(
				new PolygonCountDialog.Source(PolygonCountDialog.Kind.LINK_KM, "net", layer), "network_km", null, false, ""),
				zones);
		assertArrayEquals(new double[] { 0.05, 0.05, 0.0 }, km, 1e-9);

		double[] bikeKm = PolygonCountDialog.compute(new PolygonCountDialog.Config(
				new PolygonCountDialog.Source(PolygonCountDialog.Kind.LINK_KM, "net", layer), "network_km", null, false, "bike"),
				zones);
		assertArrayEquals(new double[] { 0, 0, 0 }, bikeKm, 1e-9);

		double[] nodes = PolygonCountDialog.compute(new PolygonCountDialog.Config(
				new PolygonCountDialog.Source(PolygonCountDialog.Kind.NODES, "net", layer), "n_nodes", null, false, ""),
				zones);
		// Each node is counted in one zone only, not once per link end.
		assertArrayEquals(new double[] { 1, 1, 0 }, nodes, 1e-9);
	}

	@Test
	void csvTableJoinsByKeyFirstRowWinsAndUnmatchedColumnsAreCleared(@TempDir Path dir) throws Exception {
		Path csv = dir.resolve("zones.csv");
		// The "# census" line is not a row; Z1 appears twice, and Z2 has an empty pop cell.
		Files.writeString(csv, String.join("\n",
				"# census",
				"zone;pop;share",
				"Z1;120;0.5",
				"Z1;999;0.9",
				"Z2;;0.25", ""));
		PolygonCsvTable table = PolygonCsvTable.read(csv);
		assertEquals(List.of("zone", "pop", "share"), table.header());
		// Three rows: the comment line and the header are not counted.
		assertEquals(3, table.rows().size());
		// Whole-number cells type the column as Integer, while decimals make it Double.
		assertEquals(Integer.class, table.types().get("pop"));
		assertEquals(Double.class, table.types().get("share"));

		// The attribute maps are wrapped in HashMap because the join adds and removes keys in
		// them.
		PolygonLayerManager.PolygonFeature z1 = square("p1", 0, new HashMap<>(Map.of("code", "Z1")));
		PolygonLayerManager.PolygonFeature z2 = square("p2", 100, new HashMap<>(Map.of("code", "Z2", "pop", "old")));
		PolygonLayerManager.PolygonFeature z3 = square("p3", 200, new HashMap<>(Map.of("code", "Z3", "pop", "stale")));

		PolygonAttributeJoin.Result r = PolygonAttributeJoin.joinRows(List.of(z1, z2, z3), "code", table.rows(),
				"zone", PolygonAttributeJoin.prefixed(List.of("pop", "share"), ""));
		assertEquals(2, r.matched());
		assertEquals(1, r.unmatched());
		// Z1 and Z2 match and Z3 does not; the second Z1 row counts as a duplicate key, and only
		// the first row's values are used.
		assertEquals(1, r.duplicateKeys());
		assertEquals("120", z1.getAttributes().get("pop"));
		assertFalse(z2.getAttributes().containsKey("pop"), "an empty source cell removes the old value");
		assertEquals("0.25", z2.getAttributes().get("share"));
		assertFalse(z3.getAttributes().containsKey("pop"), "an unmatched polygon loses the joined columns");
	}
}
