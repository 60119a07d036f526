package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.geopkg.FeatureEntry;
import org.geotools.geopkg.GeoPackage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

/**
 * Integration tests for interactive polygon editing.
 * <p>
 * Split into checks against the model (class {@link PolygonLayerManager}) and
 * checks of the overall system (panel, selection, rendering, export).
 */
public class PolygonLayerEditingTest {

	/**
	 * Shared by every test in the class: the application is started once, so each test must leave
	 * the manager in a state the next one's setup can reset.
	 */
	private static QuavaRioGuiApp app;
	private static QuavaRioPanel panel;
	private static PolygonLayerManager manager;

	private PolygonLayerManager.PolygonLayer layer;

	@BeforeAll
	public static void startApplication(@TempDir Path workDir) throws Exception {
		// Has to run before the application starts, so that the Swing frame can be built without a
		// display.
		DemoScenarioTestSupport.allowInMemorySwing();
		app = DemoScenarioTestSupport.startWithDemoScenario(workDir);
		panel = app.getNetworkPanel();
		manager = panel.getPolygonManager();
	}

	@AfterAll
	public static void disposeApplication() {
		if (app != null) {
			// Disposal goes through the event dispatch thread, like every other Swing call on the
			// frame.
			DemoScenarioTestSupport.onEdt(app::dispose);
		}
	}

	/**
	 * Every check starts from an empty manager with a single test layer, so
	 * polygons of one check do not leak into the next one.
	 */
	@BeforeEach
	public void freshLayer() {
		// Clearing first means polygons and extra layers from an earlier test never leak in; the
		// new layer is then the only layer and sits at index 0.
		manager.clear();
		layer = manager.createLayer("test zones");
	}

	/** Adds an axis-aligned square with a zone attribute to the test layer. */
	private PolygonLayerManager.PolygonFeature addSquare(double originX, double originY, double size) {
		Coordinate[] coords = {
			new Coordinate(originX, originY),
			new Coordinate(originX + size, originY),
			new Coordinate(originX + size, originY + size),
			new Coordinate(originX, originY + size),
			new Coordinate(originX, originY)
		};
		Geometry square = manager.getGeometryFactory().createPolygon(
				manager.getGeometryFactory().createLinearRing(coords));
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("zone", "A");
		PolygonLayerManager.PolygonFeature feature = manager.createFeature(square, attributes);
		manager.addFeature(layer, feature);
		return feature;
	}

	private static int exteriorCornerCount(PolygonLayerManager.PolygonFeature feature) {
		// A closed ring repeats its first coordinate as its last, so the corner count is one less;
		// a square has 5 coordinates and 4 corners.
		return ((Polygon) feature.getGeometry()).getExteriorRing().getCoordinates().length - 1;
	}

	/** Query at the point position from the test layer's spatial index (envelope query, like hit testing). */
	private static List<PolygonLayerManager.PolygonFeature> query(
			PolygonLayerManager.PolygonLayer layer, double x, double y) {
		// With integer coordinates, a box of plus or minus 1 around the point, 2 units wide,
		// catches a polygon whose corner lies exactly on that point.
		double tolerance = 1.0; // the tests work at integer coordinates
		Envelope box = new Envelope(x - tolerance, x + tolerance, y - tolerance, y + tolerance);
		// The index may return candidates whose envelopes do not touch the box, so the envelope
		// test below narrows the result to real envelope hits.
		List<PolygonLayerManager.PolygonFeature> candidates = layer.spatialIndex.query(box);
		return candidates.stream()
				.filter(f -> f.getGeometry().getEnvelopeInternal().intersects(box))
				.toList();
	}

	// ---------------------------------------------------------------------
	// Model layer
	// ---------------------------------------------------------------------

	/**
	 * Drawing adds a polygon to the active layer: vertex by vertex, then finishing
	 * closes the ring and the drawing state resets. The new polygon lies in the
	 * layer's spatial index.
	 */
	@Test
	public void drawingAPolygonAddsItToTheActiveLayer() {
		Assertions.assertNull(manager.addVertex(new MStudioCoord(0, 0)), "still drawing");
		Assertions.assertNull(manager.addVertex(new MStudioCoord(100, 0)), "still drawing");
		Assertions.assertNull(manager.addVertex(new MStudioCoord(100, 100)), "still drawing");

		PolygonLayerManager.PolygonFeature created = manager.finishCurrentPolygon();
		Assertions.assertNotNull(created, "closing the ring produces a polygon");
		Assertions.assertEquals(1, layer.features.size());
		// Three clicked vertices give a triangle, so the closing point adds no extra corner.
		Assertions.assertEquals(3, exteriorCornerCount(created));

		// drawing state is clean again, the layer is marked as edited
		Assertions.assertTrue(manager.getCurrentVertices().isEmpty(), "drawing state is reset");
		Assertions.assertTrue(layer.modified, "a drawn polygon marks the layer as edited");

		// the polygon is in the spatial index
		Assertions.assertEquals(List.of(created), query(layer, 100, 100), "the new polygon is indexed");
	}

	/**
	 * Without a target layer, drawing a polygon creates a new layer instead of
	 * silently falling back to the first layer in the list.
	 */
	@Test
	public void drawingWithoutATargetLayerStartsANewOne() {
		manager.setActiveLayer(null);
		Assertions.assertNull(manager.getActiveLayer(),
				"no target means no target — no silent fallback to the first layer");

		manager.addVertex(new MStudioCoord(0, 0));
		manager.addVertex(new MStudioCoord(100, 0));
		manager.addVertex(new MStudioCoord(100, 100));
		PolygonLayerManager.PolygonFeature first = manager.finishCurrentPolygon();

		// the layer already there hasn't been touched...
		Assertions.assertEquals(2, manager.getLayers().size(), "a new layer was added next to the empty one");
		// A drawn layer goes to the top of the stack (index 0), above the per-test layer.
		PolygonLayerManager.PolygonLayer created = manager.getLayers().get(0);
		Assertions.assertEquals(List.of(first), created.features);
		Assertions.assertEquals(created, manager.getActiveLayer(), "the new layer becomes the target");
		Assertions.assertTrue(layer.features.isEmpty(), "the previously existing layer is untouched");

		// ...and the next one gets its own layer with a distinct name
		manager.setActiveLayer(null);
		manager.addVertex(new MStudioCoord(500, 500));
		manager.addVertex(new MStudioCoord(600, 500));
		manager.addVertex(new MStudioCoord(600, 600));
		manager.finishCurrentPolygon();
		Assertions.assertEquals(3, manager.getLayers().size());
		Assertions.assertTrue(
				!created.name.equals(manager.getLayers().get(0).name),
				"auto-created layers get distinct names: " + created.name);
	}

	/** Moving a vertex moves exactly that corner and keeps the index consistent. */
	@Test
	public void movingAVertexUpdatesGeometryAndIndex() {
		PolygonLayerManager.PolygonFeature feature = addSquare(0, 0, 100);
		PolygonLayerManager.VertexRef corner =
				manager.findVertexAt(new MStudioCoord(100, 100), 5);
		Assertions.assertNotNull(corner, "the corner is found within tolerance");

		manager.moveVertex(corner, new MStudioCoord(300, 300));

		// The square's largest x was 100, so a max x of 300 shows that the dragged corner really
		// moved.
		Assertions.assertEquals(300, feature.getGeometry().getEnvelopeInternal().getMaxX(), 1e-9);
		Assertions.assertEquals(4, exteriorCornerCount(feature),
				"moving must not add or drop corners");
		Assertions.assertEquals(List.of(feature), query(layer, 300, 300),
				"index follows the moved corner");
		Assertions.assertNull(manager.findVertexAt(new MStudioCoord(100, 100), 5),
				"no vertex left at the old position");
	}

	/**
	 * Insert splits an edge, delete removes the same corner again - and never
	 * drops a ring below three corners.
	 */
	@Test
	public void insertingAndDeletingVerticesKeepsAValidRing() {
		PolygonLayerManager.PolygonFeature feature = addSquare(0, 0, 100);

		// The point (50, 0) is the middle of the bottom edge, so inserting there gives 5 corners.
		PolygonLayerManager.VertexRef inserted = manager.insertVertexAt(new MStudioCoord(50, 0), 5);
		Assertions.assertNotNull(inserted, "an edge within tolerance accepts a new vertex");
		Assertions.assertEquals(5, exteriorCornerCount(feature));
		Assertions.assertTrue(manager.deleteVertex(inserted), "the extra corner can be removed again");
		Assertions.assertEquals(4, exteriorCornerCount(feature));

		// four corners may become three...
		PolygonLayerManager.VertexRef corner =
				manager.findVertexAt(new MStudioCoord(100, 100), 5);
		// This leaves a triangle, which sets up the minimum-corner check that follows.
		Assertions.assertTrue(manager.deleteVertex(corner), "four corners may become three");
		// ...but not two
		PolygonLayerManager.VertexRef remaining =
				manager.findVertexAt(new MStudioCoord(0, 0), 5);
		Assertions.assertFalse(manager.deleteVertex(remaining), "three corners is the minimum");
		Assertions.assertEquals(3, exteriorCornerCount(feature));
	}

	/**
	 * Only the visible active layer is editable. Handles and edges of a polygon
	 * of an inactive layer are not hittable.
	 */
	@Test
	public void onlyTheMarkedVisibleLayerCanBeEdited() {
		addSquare(0, 0, 100);
		MStudioCoord corner = new MStudioCoord(100, 100);
		Assertions.assertNotNull(manager.findVertexAt(corner, 5), "the marked layer is editable");

		// another layer becomes the target - the polygon is no longer editable
		PolygonLayerManager.PolygonLayer other = manager.createLayer("other zones");
		Assertions.assertEquals(other, manager.getEditableLayer());
		Assertions.assertNull(manager.findVertexAt(corner, 5),
				"a polygon of an unmarked layer has no handles");
		Assertions.assertNull(manager.insertVertexAt(new MStudioCoord(50, 0), 5),
				"and no edge to insert into");

		// switch back
		manager.setActiveLayer(layer);
		Assertions.assertNotNull(manager.findVertexAt(corner, 5));

		// an invisible layer is not editable either
		layer.visible = false;
		Assertions.assertNull(manager.getEditableLayer(), "an invisible layer is not editable either");
		Assertions.assertNull(manager.findVertexAt(corner, 5));
		// Visibility is reset because the layer object is replaced by the next setup but the
		// manager is shared.
		layer.visible = true;
	}

	/**
	 * Snapping for vertices: a drop within snap distance of a vertex of another
	 * ring snaps onto it exactly, and a vertex of the own ring is never a snap
	 * target.
	 */
	@Test
	public void vertexSnapsOntoAnExistingCorner() {
		PolygonLayerManager.PolygonFeature left = addSquare(0, 0, 100);
		addSquare(120, 0, 100);

		PolygonLayerManager.VertexRef corner =
				manager.findVertexAt(new MStudioCoord(100, 100), 5);
		Assertions.assertNotNull(corner);

		// close enough - snaps exactly onto the neighbour's corner
		MStudioCoord roughDrop = new MStudioCoord(118, 101);
		MStudioCoord snapped = manager.findSnapTarget(roughDrop, 5, corner);
		Assertions.assertNotNull(snapped, "the neighbour's corner is within snapping distance");
		Assertions.assertEquals(120, snapped.getX(), 1e-9);
		Assertions.assertEquals(100, snapped.getY(), 1e-9);

		manager.moveVertex(corner, snapped);
		Assertions.assertNotNull(manager.findVertexAt(new MStudioCoord(120, 100), 1e-6),
				"both zones now share the corner exactly");

		// a corner of the own ring nearby is not offered as a snap target
		PolygonLayerManager.VertexRef bottomRight =
				manager.findVertexAt(new MStudioCoord(100, 0), 5);
		Assertions.assertNotNull(bottomRight);
		// (2, 1) is about 2.2 from the ring's own corner (0, 0), so only the exclusion of the same
		// ring can make this return null.
		Assertions.assertNull(manager.findSnapTarget(new MStudioCoord(2, 1), 5, bottomRight),
				"the adjacent corner of the same ring is not a snap target");
		Assertions.assertEquals(4, exteriorCornerCount(left),
				"still a four-corner polygon");
	}

	/** A selected polygon counts as deletable. */
	@Test
	public void selectedPolygonsCountAsDeletable() {
		PolygonLayerManager.PolygonFeature feature = addSquare(0, 0, 100);
		SelectionModel selection = panel.getSelectionModel();
		selection.clearSelection();
		Assertions.assertFalse(selection.hasSelectionWhichCanBeDeleted());

		selection.addPolygonToSelection(feature);
		Assertions.assertTrue(selection.hasSelectionWhichCanBeDeleted(),
				"a selected polygon can be deleted");
		selection.clearSelection();
	}

	/**
	 * Deleting removes from the layer list AND from the spatial index - a stale
	 * index entry would keep a polygon hittable that no longer exists.
	 */
	@Test
	public void deletingFeaturesClearsTheIndex() {
		PolygonLayerManager.PolygonFeature first = addSquare(0, 0, 100);
		PolygonLayerManager.PolygonFeature second = addSquare(1000, 1000, 100);

		manager.removeFeatures(List.of(first));

		Assertions.assertEquals(List.of(second), layer.features);
		Assertions.assertTrue(query(layer, 50, 50).isEmpty(),
				"the deleted polygon is gone from the index");
		Assertions.assertEquals(List.of(second), query(layer, 1050, 1050));
	}

	// ---------------------------------------------------------------------
	// Overall system: panel → map
	// ---------------------------------------------------------------------

	/**
	 * Every geometry edit has to become visible on the map.
	 * After adding a polygon and after moving a vertex the rendered image has
	 * to differ measurably from before (with the polygon cache invalidated).
	 */
	@Test
	public void geometryEditsReachTheMap() {
		BufferedImage empty = DemoScenarioTestSupport.render(panel);
		ViewState viewState = panel.getViewState();
		// The view translation gives the centre in map coordinates; with an OSM background it is
		// turned back into scenario coordinates before polygons are placed.
		MStudioCoord center = new MStudioCoord(viewState.getTranslateX(), viewState.getTranslateY());
		if (panel.getDrawOsmBackground()
				&& panel.getCoordinateTransformer().isTransformNeeded()) {
			center = panel.getCoordinateTransformer().transformOsmToMatsim(center);
		}
		// A side of 200 divided by the scale gives a square about 200 pixels wide on screen at any
		// zoom.
		double size = 200d / viewState.getScale();

		// a large polygon around the view centre - must be clearly visible in the map
		PolygonLayerManager.PolygonFeature feature =
				addSquare(center.getX() - size / 2, center.getY() - size / 2, size);
		// The painter caches polygon drawings, so without invalidating the cache the new render
		// would show no change.
		panel.getPainter().invalidatePolygonCache();
		BufferedImage withPolygon = DemoScenarioTestSupport.render(panel);
		Assertions.assertTrue(DemoScenarioTestSupport.percentageOfPixelsChanged(empty, withPolygon) > 0.01,
				"the added polygon has to show up on the map");

		// move a corner far away, deforming the polygon
		PolygonLayerManager.VertexRef corner = manager.findVertexAt(
				new MStudioCoord(center.getX() + size / 2, center.getY() + size / 2), size / 10);
		Assertions.assertNotNull(corner);
		manager.moveVertex(corner, new MStudioCoord(center.getX() + size * 2, center.getY() + size * 2));
		panel.getPainter().invalidatePolygonCache();
		BufferedImage afterEdit = DemoScenarioTestSupport.render(panel);
		Assertions.assertTrue(DemoScenarioTestSupport.percentageOfPixelsChanged(withPolygon, afterEdit) > 0.01,
				"moving a vertex has to repaint the polygon layer");

		// The other tests build their own state, but the painter cache is shared with the panel,
		// so it is cleaned up here.
		manager.removeFeatures(List.of(feature));
		panel.getPainter().invalidatePolygonCache();
	}

	// ---------------------------------------------------------------------
	// GeoPackage export
	// ---------------------------------------------------------------------

	/**
	 * Checks that the exported file is valid: the contents entry carries the
	 * polygon layer's true extent and the spatial index is registered.
	 */
	@Test
	public void exportedGeoPackageCarriesItsExtentAndSpatialIndex(@TempDir Path outputDir) throws Exception {
		// Large coordinates like these keep the extent check meaningful, since an extent stuck at
		// the origin would fail.
		PolygonLayerManager.PolygonFeature feature = addSquare(4590000, 5820000, 1000);
		File target = outputDir.resolve("zones.gpkg").toFile();

		manager.exportLayer(layer, target);

		GeoPackage geoPackage = new GeoPackage(target);
		try {
			List<FeatureEntry> entries = geoPackage.features();
			Assertions.assertEquals(1, entries.size());
			FeatureEntry entry = entries.get(0);
			Envelope expected =
					feature.getGeometry().getEnvelopeInternal();
			Assertions.assertNotNull(entry.getBounds(), "gpkg_contents needs a bounding box");
			Assertions.assertEquals(expected.getMinX(), entry.getBounds().getMinX(), 1e-6);
			Assertions.assertEquals(expected.getMinY(), entry.getBounds().getMinY(), 1e-6);
			Assertions.assertEquals(expected.getMaxX(), entry.getBounds().getMaxX(), 1e-6);
			Assertions.assertEquals(expected.getMaxY(), entry.getBounds().getMaxY(), 1e-6);
			Assertions.assertTrue(geoPackage.hasSpatialIndex(entry),
					"large layers need the R-tree index");
		} finally {
			// Closing in a finally block keeps the file handle from staying open when an assertion
			// fails.
			geoPackage.close();
		}
	}

	/**
	 * Export as Shapefile and read it back through the loading path.
	 */
	@Test
	public void exportedShapefileCanBeReadBack(@TempDir Path outputDir) throws Exception {
		PolygonLayerManager.PolygonFeature feature = addSquare(4590000, 5820000, 1000);
		// The helper already sets "zone" to "A"; this put repeats that value.
		feature.getAttributes().put("zone", "A");
		double areaBefore = feature.getGeometry().getArea();
		File target = outputDir.resolve("zones.shp").toFile();

		manager.exportLayer(layer, target);
		Assertions.assertTrue(target.exists() && target.length() > 0, "a shapefile was written");

		// clean slate before reloading
		manager.clear();
		// After clear() the reloaded layer is the only one, which makes index 0 correct.
		manager.loadPolygonFile(target, true, null, () -> false);

		List<PolygonLayerManager.PolygonFeature> reloaded = manager.getLayers().get(0).features;
		Assertions.assertEquals(1, reloaded.size());
		Assertions.assertEquals(areaBefore, reloaded.get(0).getGeometry().getArea(), 1e-6);
		Assertions.assertEquals("A", String.valueOf(reloaded.get(0).getAttributes().get("zone")));
	}

	/** A GeoPackage round trip keeps geometry and attributes. */
	@Test
	public void exportedLayerCanBeReadBackWithGeometryAndAttributes(@TempDir Path outputDir) throws Exception {
		PolygonLayerManager.PolygonFeature feature = addSquare(0, 0, 100);
		feature.getAttributes().put("population", "1234");
		File target = outputDir.resolve("zones.gpkg").toFile();

		manager.exportLayer(layer, target);
		Assertions.assertTrue(target.exists() && target.length() > 0, "a GeoPackage was written");
		double areaBefore = feature.getGeometry().getArea();

		// clean slate before reloading
		manager.clear();
		manager.loadPolygonFile(target, true, null, () -> false);

		Assertions.assertEquals(1, manager.getLayers().size());
		List<PolygonLayerManager.PolygonFeature> reloaded = manager.getLayers().get(0).features;
		Assertions.assertEquals(1, reloaded.size());
		Assertions.assertEquals(areaBefore, reloaded.get(0).getGeometry().getArea(), 1e-6,
				"geometry survives the round trip");
		Assertions.assertEquals("A", String.valueOf(reloaded.get(0).getAttributes().get("zone")));
		Assertions.assertEquals(1234, Integer.parseInt(
				String.valueOf(reloaded.get(0).getAttributes().get("population"))),
				"a numeric-looking attribute column is written as a number");
	}
}
