/*
 * Starts one demo-scenario application for the whole class and shares its network panel's DRT area
 * manager across all tests, clearing its polygons before each test so areas never leak between
 * tests. Each test adds axis-aligned squares straight into the manager's polygon list and calls
 * the export. It then either opens the written GeoPackage with GeoTools to check its single
 * layer's bounds and spatial index, or loads the file back through the manager to compare areas.
 */
package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.drt.DrtAreaManager;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.geotools.geopkg.FeatureEntry;
import org.geotools.geopkg.GeoPackage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests the DRT area export: the written GeoPackages must carry the real
 * extent of the exported areas, have a spatial index, and be readable again.
 */
public class DrtAreaExportTest {

    /**
     * Static because the before-all setup starts the application once and every test reuses it; it
     * is disposed once after all tests.
     */
    private static QuavaRioGuiApp app;
    private static QuavaRioPanel panel;
    private static DrtAreaManager manager;

    @BeforeAll
    public static void startApplication(@TempDir Path workDir) throws Exception {
        // Called before the application is started, so the helper's setting is in place when the
        // app is built.
        DemoScenarioTestSupport.allowInMemorySwing();
        app = DemoScenarioTestSupport.startWithDemoScenario(workDir);
        panel = app.getNetworkPanel();
        manager = panel.getDrtAreaManager();
    }

    @AfterAll
    public static void disposeApplication() {
        // Guarded because a failing setup can leave app null; dispose is run through the helper's
        // onEdt.
        if (app != null) DemoScenarioTestSupport.onEdt(app::dispose);
    }

    @BeforeEach
    public void freshAreas() {
        // The manager is shared, so without this the second test would export four squares instead
        // of two.
        manager.clear();
    }

    /** Adds a square area with the given side length whose south-west corner is (originX, originY). */
    private void addArea(double originX, double originY, double size) {
        List<DrtAreaManager.Vertex> vertices = new ArrayList<>();
        vertices.add(new DrtAreaManager.Vertex(new MStudioCoord(originX, originY)));
        vertices.add(new DrtAreaManager.Vertex(new MStudioCoord(originX + size, originY)));
        vertices.add(new DrtAreaManager.Vertex(new MStudioCoord(originX + size, originY + size)));
        vertices.add(new DrtAreaManager.Vertex(new MStudioCoord(originX, originY + size)));
        // Vertices run counter-clockwise from the south-west corner, and the polygon is built with
        // the manager's own geometry factory.
        manager.getPolygons().add(new DrtAreaManager.DrtPolygon(vertices, manager.getGeometryFactory()));
    }

    /** Asserts that the file holds exactly one layer whose bounding box starts at (minX, minY). */
    private static void assertHasRealExtent(File file, double expectedMinX, double expectedMinY)
            throws Exception {
        assertTrue(file.exists() && file.length() > 0, "no file written: " + file.getName());
        GeoPackage geoPackage = new GeoPackage(file);
        try {
            List<FeatureEntry> entries = geoPackage.features();
            assertEquals(1, entries.size(), "expected exactly one layer in " + file.getName());
            FeatureEntry entry = entries.get(0);
            assertNotNull(entry.getBounds(), "gpkg_contents carries no bounding box");
            // The 1e-6 tolerance absorbs floating-point rounding in the stored bounds.
            assertEquals(expectedMinX, entry.getBounds().getMinX(), 1e-6);
            assertEquals(expectedMinY, entry.getBounds().getMinY(), 1e-6);
            // Only the minimum corner is pinned; a positive width rules out a degenerate box.
            assertTrue(entry.getBounds().getWidth() > 0, "empty bounding box");
            assertTrue(geoPackage.hasSpatialIndex(entry), "no spatial index");
        } finally {
            // Closing in finally releases the file even when an assertion fails.
            geoPackage.close();
        }
    }

    @Test
    public void singleFileExportCarriesTheExtentOfAllAreas(@TempDir Path outputDir) throws Exception {
        // Two separate 1 km squares far apart: the overall extent spans both of them.
        addArea(4590000, 5820000, 1000);
        // Two 1000-wide squares at (4590000, 5820000) and (4600000, 5830000) give a combined x
        // range of 4590000 to 4601000, so the minimum is the first square's corner.
        addArea(4600000, 5830000, 1000);

        File target = outputDir.resolve("drt_area.gpkg").toFile();
        manager.exportToGPKGorShapefile(target, true, true); // one file

        assertHasRealExtent(target, 4590000, 5820000);
    }

    @Test
    public void separateFileExportCarriesEachAreasOwnExtent(@TempDir Path outputDir) throws Exception {
        addArea(4590000, 5820000, 1000);
        addArea(4600000, 5830000, 1000);

        File base = outputDir.resolve("drt_area.gpkg").toFile();
        // Unlike the single-file test, false here asks for one file per area, and the test expects
        // the base name to gain _1 and _2 suffixes in polygon order.
        manager.exportToGPKGorShapefile(base, false, true); // one file per area

        // Each area gets its own file, numbered from _1.
        assertHasRealExtent(outputDir.resolve("drt_area_1.gpkg").toFile(), 4590000, 5820000);
        assertHasRealExtent(outputDir.resolve("drt_area_2.gpkg").toFile(), 4600000, 5830000);
    }

    @Test
    public void exportedAreasCanBeReadBack(@TempDir Path outputDir) throws Exception {
        addArea(4590000, 5820000, 1000);
        // A 1000 by 1000 square, so the recorded area is 1,000,000 square units.
        double areaBefore = manager.getPolygons().get(0).getJtsPolygon().getArea();
        File target = outputDir.resolve("drt_area.gpkg").toFile();
        manager.exportToGPKGorShapefile(target, true, true);

        // Clearing first means the one polygon counted afterwards can only come from the file.
        manager.clear();
        manager.loadFromSpatialFile(target);
        assertEquals(1, manager.getPolygons().size());
        assertEquals(areaBefore, manager.getPolygons().get(0).getJtsPolygon().getArea(), 1e-6);
    }
}
