package de.quavario.studio.crs;

import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.licensing.LicenseManager;

import java.awt.Dimension;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assertions;

/**
 * The main window built in memory (never shown) with the bundled demo network and schedule, for the
 * job tests of the studio sub-packages; the same start as the root package's demo-scenario tests.
 */
public final class DemoStudio {

    private DemoStudio() {
    }

    /** Builds the window, loads the demo network (and, if asked, the demo schedule) and fits the view. */
    public static QuavaRioGuiApp start(Path workDir, boolean withSchedule) throws Exception {
        System.setProperty("java.awt.headless", "false");
        QuavaRioGuiApp[] holder = new QuavaRioGuiApp[1];
        onEdt(() -> {
            try {
                holder[0] = new QuavaRioGuiApp(new LicenseManager());
            } catch (Exception e) {
                throw new IllegalStateException("could not construct the application", e);
            }
        });
        QuavaRioGuiApp app = holder[0];
        app.getNetworkPanel().setSize(new Dimension(1200, 800));

        CountDownLatch network = new CountDownLatch(1);
        Path net = copy(workDir, "network.xml.gz");
        onEdt(() -> app.loadNetworkFromFile(net.toFile(), ok -> {
            Assertions.assertTrue(Boolean.TRUE.equals(ok), "the demo network did not load");
            network.countDown();
        }));
        await(network);
        if (withSchedule) {
            CountDownLatch schedule = new CountDownLatch(1);
            Path s = copy(workDir, "schedule.xml.gz");
            Path v = copy(workDir, "vehicles.xml.gz");
            onEdt(() -> app.loadScheduleAndVehicles(s.toFile(), v.toFile(), true, schedule::countDown));
            await(schedule);
        }
        onEdt(() -> {
            app.getNetworkPanel().setDrawOsmBackground(false);
            app.getNetworkPanel().fitToView();
        });
        return app;
    }

    /** Runs the work on the EDT and waits for it. */
    public static void onEdt(Runnable work) {
        try {
            SwingUtilities.invokeAndWait(work);
        } catch (Exception e) {
            throw new IllegalStateException("failed on the EDT", e);
        }
    }

    public static void dispose(QuavaRioGuiApp app) {
        if (app != null) {
            onEdt(app::dispose);
        }
    }

    private static Path copy(Path dir, String name) throws Exception {
        Path target = dir.resolve(name);
        try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/" + name)) {
            Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        Assertions.assertTrue(latch.await(120, TimeUnit.SECONDS), "timed out loading the demo data");
    }
}
