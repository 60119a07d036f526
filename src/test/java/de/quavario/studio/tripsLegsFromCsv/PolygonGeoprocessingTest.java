/*
 * Tests the geometry engines on axis-aligned boxes with attribute maps. dissolve groups features
 * by an attribute value, unions their shapes and sums their numbers. overlay cuts layer A by layer
 * B and copies B's attributes under a prefix. mergeGeometry and split join polygons and halve them
 * again, and buffer grows points into areas, united or not.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonFeature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The engines behind the geometry tools: dissolve by attribute, overlay of two layers, merge and
 * split of selected polygons, and buffer.
 */
class PolygonGeoprocessingTest {

	private static final GeometryFactory GF = new GeometryFactory();

	/**
	 * The ring runs from (x0,y0) around the box and closes on its first corner.
	 */
	private static Geometry box(double x0, double y0, double x1, double y1) {
		return GF.createPolygon(new Coordinate[] { new Coordinate(x0, y0), new Coordinate(x1, y0),
				new Coordinate(x1, y1), new Coordinate(x0, y1), new Coordinate(x0, y0) });
	}

	private static PolygonFeature feature(String id, Geometry g, Object... kv) {
		Map<String, Object> attrs = new HashMap<>();
		// Arguments alternate key, value; a key must be a String, and an odd count overruns the
		// array.
		for (int i = 0; i < kv.length; i += 2) attrs.put((String) kv[i], kv[i + 1]);
		return new PolygonFeature(id, g, attrs);
	}

	@Test
	void dissolveMergesEqualValuesAndSumsTheirNumbers() {
		// a and b share the edge x = 10 in district N, c is alone in S, and d has no district at
		// all.
		List<PolygonFeature> features = List.of(
				feature("a", box(0, 0, 10, 10), "district", "N", "pop", "100"),
				feature("b", box(10, 0, 20, 10), "district", "N", "pop", "50"),
				feature("c", box(30, 0, 40, 10), "district", "S", "pop", "7"),
				feature("d", box(50, 0, 60, 10), "pop", "1"));
		List<PolygonGeoprocessing.Piece> pieces = PolygonGeoprocessing.dissolve(features, "district",
				PolygonMergeSplit.AttributeMode.COMBINE_SUM, 0.0);

		// Three pieces: N, S and one for features without the attribute.
		assertEquals(3, pieces.size());
		PolygonGeoprocessing.Piece north = pieces.get(0);
		assertEquals(200.0, north.geometry().getArea(), 1e-6);
		// pop values 100 + 50 are summed to 150 and come back as a Long, though they were given as
		// strings.
		assertEquals(150L, north.attributes().get("pop"));
		assertEquals("N", north.attributes().get("district"));
		// The feature without a district is the third piece and carries NO_VALUE_ID.
		assertEquals(PolygonGeoprocessing.NO_VALUE_ID, pieces.get(2).id());
	}

	@Test
	void overlayCutsLayerAByLayerB() {
		List<PolygonFeature> a = List.of(feature("a", box(0, 0, 10, 10), "name", "A"));
		// B covers x 5 to 15, so it overlaps the right half of A.
		List<PolygonFeature> b = List.of(feature("b", box(5, 0, 15, 10), "name", "B"));

		PolygonGeoprocessing.OverlayResult inter = PolygonGeoprocessing.overlay(a, b,
				PolygonGeoprocessing.OverlayOperation.INTERSECTION, "b_");
		assertEquals(1, inter.pieces().size());
		// The overlap is 5 by 10 = 50; A's attributes keep their names, and B's get the "b_"
		// prefix.
		assertEquals(50.0, inter.pieces().get(0).geometry().getArea(), 1e-6);
		assertEquals("A", inter.pieces().get(0).attributes().get("name"));
		assertEquals("B", inter.pieces().get(0).attributes().get("b_name"));

		PolygonGeoprocessing.OverlayResult diff = PolygonGeoprocessing.overlay(a, b,
				PolygonGeoprocessing.OverlayOperation.DIFFERENCE, "b_");
		assertEquals(50.0, diff.pieces().get(0).geometry().getArea(), 1e-6);
		// What is left of A is x 0 to 5, so its minimum x is 0.
		assertEquals(0.0, diff.pieces().get(0).geometry().getEnvelopeInternal().getMinX(), 1e-9);
	}

	@Test
	void mergeThenSplitGivesBackTwoEqualHalves() {
		Geometry merged = PolygonMergeSplit.mergeGeometry(List.of(box(0, 0, 10, 10), box(10, 0, 20, 10)));
		assertEquals(200.0, merged.getArea(), 1e-6);
		// The boxes share the edge x = 10, so the union is one Polygon and not a MultiPolygon.
		assertEquals("Polygon", merged.getGeometryType(), "neighbours merge into one polygon");

		PolygonMergeSplit.Halves halves = PolygonMergeSplit.split(merged);
		assertEquals(100.0, halves.first().getArea(), 1e-6);
		assertEquals(100.0, halves.second().getArea(), 1e-6);
		// The first half ends at x = 10, so it is the left box again.
		assertEquals(10.0, halves.first().getEnvelopeInternal().getMaxX(), 1e-9);
		// A point cannot be split, so split returns null.
		assertNull(PolygonMergeSplit.split(GF.createPoint(new Coordinate(1, 1))));
	}

	@Test
	void dissolvedBufferIsOneAreaAroundAllSources() {
		List<Geometry> single = PolygonGeoprocessing.buffer(
				List.of(GF.createPoint(new Coordinate(0, 0)), GF.createPoint(new Coordinate(5, 0))), 10, true);
		assertEquals(1, single.size());
		List<Geometry> each = PolygonGeoprocessing.buffer(
				List.of(GF.createPoint(new Coordinate(0, 0)), GF.createPoint(new Coordinate(5, 0))), 10, false);
		assertEquals(2, each.size());
		double circle = each.get(0).getArea();
		double union = single.get(0).getArea();
		// An overlap means the union is larger than one circle and smaller than two.
		assertEquals(true, union > circle && union < 2 * circle, "overlapping buffers are united");
	}
}
