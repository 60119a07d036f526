/*
 * Starts the demo studio, copies the bundled demo events file into a temp dir and loads it,
 * waiting up to 120 s for the load callback. It then drives the spider manager on the EDT. The
 * panel is painted into offscreen images and the differing pixels are counted. A link used by line
 * A's buses must change more than 100 pixels, while an unused link must change none and append "No
 * paths found" to the info text.
 */
package de.quavario.studio.spider;

import de.quavario.simInfra.Id;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.crs.DemoStudio;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The spider view over the demo run: selecting a link the buses of line A drive over draws the
 * paths through it on the map; a link no vehicle uses draws nothing and says so.
 */
class SpiderViewTest {

    private static QuavaRioGuiApp app;
    private static QuavaRioPanel panel;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        app = DemoStudio.start(dir, true);
        panel = app.getNetworkPanel();
        Path events = dir.resolve("events.xml.gz");
        // A missing resource gives a null stream, and Files.copy then fails.
        try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/events.xml.gz")) {
            Files.copy(in, events);
        }
        CountDownLatch loaded = new CountDownLatch(1);
        // The load signals completion through the callback, which releases the latch awaited
        // below.
        DemoStudio.onEdt(() -> app.loadEventsFile(events.toFile(), loaded::countDown));
        assertTrue(loaded.await(120, TimeUnit.SECONDS));
        // An empty EDT task waits for EDT work queued by the load before painting starts.
        DemoStudio.onEdt(() -> { });
    }

    @AfterAll
    static void stop() {
        DemoStudio.onEdt(() -> panel.getSpiderManager().closeDialog());
        DemoStudio.dispose(app);
    }

    @Test
    void pathsThroughASelectedLinkAreDrawnAndAnUnusedLinkIsReported() {
        SpiderManager spider = panel.getSpiderManager();
        DemoStudio.onEdt(spider::initMode);
        // Baseline image in spider mode, before any link is chosen.
        BufferedImage plain = render();

        DemoStudio.onEdt(() -> spider.setSpiderLink(Id.createIdForLink("n1_1-n1_2")));
        BufferedImage withPaths = render();
        assertTrue(changedPixels(plain, withPaths) > 100, "the paths through the link are drawn");

        // Only text appended after this length is searched, so earlier messages cannot satisfy the
        // check.
        int infoBefore = app.getInfoText().getText().length();
        DemoStudio.onEdt(() -> spider.setSpiderLink(Id.createIdForLink("n3_0-n3_1")));
        assertTrue(app.getInfoText().getText().substring(infoBefore).contains("No paths found"));
        // Zero changed pixels also shows that choosing the unused link cleared the paths drawn for
        // the previous one.
        assertEquals(0, changedPixels(plain, render()));
    }

    private static BufferedImage render() {
        // A fixed 1200×800 canvas, so every render can be compared pixel by pixel.
        BufferedImage image = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            DemoStudio.onEdt(() -> panel.paint(g));
        } finally {
            g.dispose();
        }
        return image;
    }

    private static int changedPixels(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                // Counts positions whose RGB differs; two renders that differ in 150 pixels give
                // 150. b must be at least as large as a.
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    n++;
                }
            }
        }
        return n;
    }
}
