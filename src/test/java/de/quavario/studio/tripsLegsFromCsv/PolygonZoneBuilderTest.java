/*
 * Builds zones two ways: regular square and hexagon grids over an envelope, and catchments around
 * stop sites. Grids must cover the extent with no gap, agree with estimateZoneCount, and refuse a
 * cell size that gives too many zones. Stop catchments can be Voronoi-clipped with co-located
 * stops merged, or plain circles and squares, one per stop.
 */
package de.quavario.studio.tripsLegsFromCsv;

import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** "Generate Zones": grids over an extent and stop catchments. */
class PolygonZoneBuilderTest {

	@Test
	void gridsCoverTheWholeExtentAndRefuseTooManyZones() {
		// A JTS envelope takes x bounds first, so this is x 250 to 1250 and y 0 to 400.
		Envelope extent = new Envelope(250, 1250, 0, 400);
		List<PolygonZoneBuilder.Zone> squares = PolygonZoneBuilder.buildGrid(PolygonZoneBuilder.ZoneType.SQUARE_GRID,
				500, extent);
		// The test expects three 500 m cells over a width of 1000, one more than 1000/500.
		assertEquals(3, squares.size());
		assertEquals(3, PolygonZoneBuilder.estimateZoneCount(PolygonZoneBuilder.ZoneType.SQUARE_GRID, 500, extent));
		assertEquals("0_0", squares.get(0).id());

		Geometry area = new GeometryFactory().toGeometry(extent);
		for (PolygonZoneBuilder.ZoneType type : List.of(PolygonZoneBuilder.ZoneType.SQUARE_GRID,
				PolygonZoneBuilder.ZoneType.HEXAGON_GRID)) {
			List<Geometry> cells = PolygonZoneBuilder.buildGrid(type, 200, extent).stream()
					.map(PolygonZoneBuilder.Zone::geometry).toList();
			// Subtracting the union of cells from the extent must leave zero area, so the grid has
			// no gap.
			assertEquals(0.0, area.difference(UnaryUnionOp.union(cells)).getArea(), 1e-6, type + " leaves a gap");
		}
		// Cells of size 1 over 1000 by 1000 would be a million zones, and buildGrid must throw
		// instead.
		assertThrows(IllegalStateException.class,
				() -> PolygonZoneBuilder.buildGrid(PolygonZoneBuilder.ZoneType.SQUARE_GRID, 1, new Envelope(0, 1000, 0, 1000)));
	}

	@Test
	void voronoiCatchmentsDoNotOverlapAndStopsAtOnePointShareAZone() {
		// s2 and s3 share the point (100, 0).
		List<PolygonZoneBuilder.StopSite> sites = List.of(
				new PolygonZoneBuilder.StopSite("s1", 0, 0, Map.of("name", "A")),
				new PolygonZoneBuilder.StopSite("s2", 100, 0, Map.of("name", "B")),
				new PolygonZoneBuilder.StopSite("s3", 100, 0, Map.of("name", "B2")));
		List<PolygonZoneBuilder.Zone> zones = PolygonZoneBuilder.buildStopCircles(sites, 100,
				PolygonZoneBuilder.CatchmentShape.CIRCLE, true, null);
		assertEquals(2, zones.size());
		assertEquals(2, zones.get(1).attributes().get("stops"));
		// With the flag true, s2 and s3 form one zone with stops = 2, and the two zones do not
		// overlap.
		assertEquals(0.0, zones.get(0).geometry().intersection(zones.get(1).geometry()).getArea(), 1e-6);

		List<PolygonZoneBuilder.Zone> plain = PolygonZoneBuilder.buildStopCircles(sites, 100,
				PolygonZoneBuilder.CatchmentShape.SQUARE, false, null);
		assertEquals(3, plain.size());
		// A square with radius 100 has side 200, so its area is 40000; with the flag false, each
		// stop gets its own zone.
		assertEquals(40000.0, plain.get(0).geometry().getArea(), 1e-6);
	}
}
