package de.quavario.studio;

import de.quavario.studio.licensing.LicenseManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assertions;

/**
 * Shared driver for tests that exercise the GUI against the bundled demo scenario. It stands the real
 * {@link QuavaRioGuiApp} up in-memory - no window is ever shown - loads the bundled demo network and
 * transit schedule, and hands back the application. The network panel is rendered into an offscreen
 * image ({@link #render}).
 */
final class DemoScenarioTestSupport {

    /** Size given to the network panel. */
    static final Dimension VIEWPORT = new Dimension(1200, 800);

    private DemoScenarioTestSupport() {
    }

    /**
     * Allow Swing components in this JVM - the test equivalent of running with {@code -Djava.awt.headless=false}.
     */
    static void allowInMemorySwing() {
        // Must run before any AWT class reads the headless flag, or the application cannot be
        // constructed in this JVM.
        System.setProperty("java.awt.headless", "false");
    }

    /**
     * Stands the application up, loads the demo network and the demo transit schedule, and fits the viewport to it.
     *
     * @param workDir scratch directory the demo files are copied into
     */
    static QuavaRioGuiApp startWithDemoScenario(Path workDir) throws Exception {
        // The lambda cannot assign a local variable, so the application built on the EDT is passed
        // out through this one-element array.
        final QuavaRioGuiApp[] holder = new QuavaRioGuiApp[1];
        onEdt(() -> {
            try {
                holder[0] = new QuavaRioGuiApp(new LicenseManager());
            } catch (Exception e) {
                throw new IllegalStateException("could not construct the application", e);
            }
        });
        QuavaRioGuiApp app = holder[0];
        // The panel is never shown, so it has no size until one is set; render needs a positive
        // size and fitting to the view uses it.
        app.getNetworkPanel().setSize(VIEWPORT);

        Path network = copyDemoResource(workDir, "network.xml.gz");
        Path schedule = copyDemoResource(workDir, "schedule.xml.gz");
        Path vehicles = copyDemoResource(workDir, "vehicles.xml.gz");

        CountDownLatch networkLoaded = new CountDownLatch(1);
        final boolean[] networkOk = new boolean[1];
        // The callback records the outcome and a failed load fails the test once the latch is
        // released. If the callback never arrives, the latch times out instead.
        onEdt(() -> app.loadNetworkFromFile(network.toFile(), ok -> {
            networkOk[0] = Boolean.TRUE.equals(ok);
            networkLoaded.countDown();
        }));
        // Loading finishes asynchronously, so the schedule is only loaded once the network is in
        // place.
        await(networkLoaded, "demo network");
        if (!networkOk[0]) {
            Assertions.fail("the demo network did not load");
        }

        CountDownLatch scheduleLoaded = new CountDownLatch(1);
        onEdt(() -> app.loadScheduleAndVehicles(schedule.toFile(), vehicles.toFile(), true, scheduleLoaded::countDown));
        await(scheduleLoaded, "demo transit schedule");

        // Background tiles are switched off so the rendered image depends only on the scenario.
        onEdt(() -> {
            QuavaRioPanel panel = app.getNetworkPanel();
            panel.setDrawOsmBackground(false);
            panel.setDrawLinks(true);
            panel.setDrawNodes(true);
            panel.setDrawStops(true);
            panel.setDrawTransitLines(true);
            panel.fitToView();
        });
        return app;
    }

    /**
     * Renders the panel into an offscreen image.
     */
    static BufferedImage render(QuavaRioPanel panel) {
        Dimension size = panel.getSize();
        // BufferedImage cannot be created with a zero or negative dimension.
        if (size.width <= 0 || size.height <= 0) {
            throw new IllegalArgumentException("cannot render a panel of size " + size);
        }
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            // Painting runs on the EDT, but the graphics context is disposed afterwards on the
            // calling thread, even if painting fails.
            onEdt(() -> panel.paint(g));
        } finally {
            g.dispose();
        }
        return image;
    }

    /** Share of pixels that differ between two renders, as a percentage. */
    static double percentageOfPixelsChanged(BufferedImage before, BufferedImage after) {
        // Both images are assumed to be the same size; the loop is bounded by the first image. For
        // example, 12,000 differing pixels out of 1200x800 gives 1.25.
        long changed = 0;
        for (int y = 0; y < before.getHeight(); y++) {
            for (int x = 0; x < before.getWidth(); x++) {
                if (before.getRGB(x, y) != after.getRGB(x, y)) {
                    changed++;
                }
            }
        }
        // The cast to long keeps the pixel count from overflowing int for very large images.
        return 100.0 * changed / ((long) before.getWidth() * before.getHeight());
    }

    /** Runs the work on the EDT and waits for it to finish. */
    static void onEdt(Runnable work) {
        // invokeAndWait throws when called from the EDT itself, so this helper must be called off
        // the EDT.
        try {
            SwingUtilities.invokeAndWait(work);
        } catch (Exception e) {
            throw new IllegalStateException("failed to run on the EDT", e);
        }
    }

    private static Path copyDemoResource(Path dir, String name) throws Exception {
        Path target = dir.resolve(name);
        // The resource path is absolute, resolved from the classpath root rather than the class's
        // package.
        try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/" + name)) {
            if (in == null) {
                throw new IllegalStateException("bundled demo resource missing: " + name);
            }
            // A copy left over from an earlier run in the same directory is overwritten.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    private static void await(CountDownLatch latch, String what) throws InterruptedException {
        // Allows up to 180 seconds per load before the test fails.
        if (!latch.await(180, TimeUnit.SECONDS)) {
            Assertions.fail("timed out loading " + what);
        }
    }
}
