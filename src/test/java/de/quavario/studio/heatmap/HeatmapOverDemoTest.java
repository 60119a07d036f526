/*
 * Starts the demo studio once for the whole class in a temporary directory, takes its network
 * panel and drives the panel's heatmap manager through three cases: all nodes under the layer
 * style, a styler that hides some nodes, and a transit-stop source with no schedule loaded.
 * Settings are changed directly on the shared settings object. Picture computation and styler
 * swaps run through DemoStudio.onEdt. The collected point count and the problem text are read
 * after each picture. The app is disposed once all tests have run.
 */
package de.quavario.studio.heatmap;

import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.crs.DemoStudio;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerNode;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The heatmap overlay computed over the demo network (20 nodes, 62 links, no schedule loaded). */
class HeatmapOverDemoTest {

    /**
     * Static because the BeforeAll and AfterAll methods are static under JUnit's default
     * per-method lifecycle; the one app is shared by every test in the class.
     */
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
    void nodeHeatmapFollowsTheLayerStyleAndMissingSourcesAreReported() {
        HeatmapManager heatmap = panel.getHeatmapManager();
        HeatmapSettings settings = heatmap.getSettings();
        settings.setEnabled(true);
        settings.setSource(HeatmapSource.NODES);
        settings.setRuleSource(HeatmapSettings.RuleSource.LAYER_STYLE);

        // A one-element array lets the lambda that runs on the event thread hand the picture back,
        // since a captured local must be effectively final.
        BufferedImage[] picture = new BufferedImage[1];
        DemoStudio.onEdt(() -> picture[0] = heatmap.pictureFor(panel, 400, 300));
        assertNull(heatmap.problem());
        assertEquals(20, heatmap.collectedPointCount());
        assertNotNull(picture[0]);
        assertTrue(heatmap.lastFullDensity() > 0);
        assertTrue(hasPaint(picture[0]));

        // Nodes the map hides (the bottom row, "n0_*") are left out of the heatmap as well.
        StylerNode original = panel.getNodeStyler();
        StyleRule hide = new StyleRule();
        hide.setAttributeName("id");
        hide.setMatchType(StyleRule.MatchType.PREFIX);
        hide.setMatchValue("n0_");
        hide.setVisible(false);
        StylerNode styler = new StylerNode();
        styler.setRules(List.of(hide, new StyleRule()));
        try {
            DemoStudio.onEdt(() -> {
                panel.setNodeStyler(styler);
                heatmap.invalidatePoints();
                heatmap.pictureFor(panel, 400, 300);
            });
            // The 20 demo nodes minus the five whose id starts with n0_ give 15; invalidatePoints
            // before pictureFor makes the points be collected again under the new styler.
            assertEquals(15, heatmap.collectedPointCount());
        } finally {
            // Restoring in finally puts the shared panel back to its original styler even when the
            // count assertion fails.
            DemoStudio.onEdt(() -> panel.setNodeStyler(original));
        }

        // No schedule is loaded: the stop heatmap draws nothing and says why.
        settings.setSource(HeatmapSource.TRANSIT_STOPS);
        DemoStudio.onEdt(() -> picture[0] = heatmap.pictureFor(panel, 400, 300));
        assertNull(picture[0]);
        assertTrue(heatmap.problem().contains("transit stops"));
        assertEquals(0, heatmap.collectedPointCount());
        settings.setEnabled(false);
    }

    /**
     * Samples every second pixel in both directions and returns true at the first one whose alpha
     * byte (the top 8 bits of the ARGB value) is nonzero. An image that is fully transparent
     * returns false. A 400 x 300 picture is checked at no more than 200 x 150 = 30000 points.
     */
    private static boolean hasPaint(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2) {
                if ((image.getRGB(x, y) >>> 24) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
