package de.quavario.studio.crs;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.annotations.AnnotationManager;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A layer's CRS on the demo map (EPSG:2056, set by the network): annotations saved in the older
 * Swiss grid EPSG:21781 are loaded, drawn in the map CRS, exported in their own CRS, and declared
 * anew with "Change CRS...".
 */
class LayerCrsChangeTest {

    private static QuavaRioGuiApp app;
    private static QuavaRioPanel panel;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        app = DemoStudio.start(dir, false);
        panel = app.getNetworkPanel();
    }

    @AfterAll
    static void stop() {
        DemoStudio.dispose(app);
    }

    @Test
    void annotationsInAnotherCrsAreReprojectedExportedAndReDeclared(@TempDir Path dir) throws Exception {
        AnnotationManager source = new AnnotationManager();
        MStudioCoord fileCoord = new MStudioCoord(683000, 247000);
        source.addAnnotation(new AnnotationManager.Comment(fileCoord, "old grid", Color.RED));
        File file = dir.resolve("lv03.anno").toFile();
        source.saveToFile(file, null, "EPSG:21781");

        CountDownLatch loaded = new CountDownLatch(1);
        DemoStudio.onEdt(() -> app.loadAnnotationsFile(file, ok -> loaded.countDown()));
        assertTrue(loaded.await(60, TimeUnit.SECONDS));
        DemoStudio.onEdt(() -> { });

        AnnotationManager layer = panel.getAnnotationManager();
        LayerCrsService crs = panel.getCrsService();
        assertEquals("EPSG:2056", panel.getMatsimDataCrsName());
        assertEquals("EPSG:21781", layer.layerCrs().name());
        assertEquals(LayerCrs.Source.FILE, layer.layerCrs().source());
        MStudioCoord shown = comment(layer).position;
        // LV03 to LV95 is a shift by 2,000,000 / 1,000,000 metres (to within a few metres).
        assertEquals(2683000, shown.getX(), 5);
        assertEquals(1247000, shown.getY(), 5);
        // The way back out gives the file coordinate exactly.
        MStudioCoord back = crs.toFile(layer).apply(shown);
        assertEquals(683000.0, back.getX());
        assertEquals(247000.0, back.getY());

        // Re-declaring the layer as EPSG:2056 reads the file coordinates as such: no shift any more.
        LayerCrsService.Snapshot before = crs.snapshot();
        crs.setLayerCrs(layer, "2056");
        assertEquals(LayerCrs.Source.USER, layer.layerCrs().source());
        assertEquals(683000.0, comment(layer).position.getX(), 1e-6);
        assertEquals("EPSG:2056", panel.getMatsimDataCrsName());

        // Undo restores the earlier declaration and position.
        crs.restore(before);
        assertEquals("EPSG:21781", layer.layerCrs().name());
        assertEquals(2683000, comment(layer).position.getX(), 5);

        assertThrows(IllegalArgumentException.class, () -> crs.setLayerCrs(layer, "no such crs"));
        assertSame(layer, panel.crsLayers().get(panel.crsLayers().size() - 1));
    }

    private static AnnotationManager.Comment comment(AnnotationManager layer) {
        return (AnnotationManager.Comment) layer.getAnnotations().get(0);
    }
}
