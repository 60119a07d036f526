package de.quavario.studio.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.ViewState;
import de.quavario.studio.licensing.LicenseManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saved map views in the main window's Views tab: capture, fly back, save and load. */
class MapViewsTest {

    private static QuavaRioGuiApp app;
    private static MapViewsPanel views;
    private static ViewState viewState;

    @TempDir
    Path dir;

    @BeforeAll
    static void startApp() throws Exception {
        System.setProperty("java.awt.headless", "false");
        app = onEdt(() -> new QuavaRioGuiApp(new LicenseManager()));
        onEdt(() -> {
            app.getNetworkPanel().setSize(800, 600);
            return null;
        });
        views = find(app.getContentPane());
        assertNotNull(views, "the Views tab is part of the main window");
        viewState = app.getNetworkPanel().getViewState();
    }

    @AfterAll
    static void closeApp() throws Exception {
        onEdt(() -> {
            app.dispose();
            return null;
        });
    }

    @Test
    void aCapturedViewIsFlownBackTo() throws Exception {
        MapView harbour = onEdt(() -> {
            viewState.setTransform(1000, 2000, 0.5);
            views.setViews(List.of());
            views.addCurrentView("  Harbour ");
            MapView v = views.getViews().get(0);
            v.setFlySeconds(0.3);
            viewState.setTransform(5000, -3000, 2.0);
            views.flyTo(v);
            return v;
        });
        assertEquals("Harbour", harbour.getName());
        long deadline = System.currentTimeMillis() + 10_000;
        while (onEdt(views::isFlying)) {
            assertTrue(System.currentTimeMillis() < deadline, "the flight did not end");
            Thread.sleep(20);
        }
        assertEquals(1000, viewState.getTranslateX(), 1e-6);
        assertEquals(2000, viewState.getTranslateY(), 1e-6);
        assertEquals(0.5, viewState.getScale(), 1e-9);
    }

    @Test
    void viewsWrittenByTheProjectExportAreLoadedBack() throws Exception {
        MapView a = new MapView("A", 1, 2, 3, "EPSG:25832", "EPSG:25832");
        a.setClockSeconds(3600.0);
        a.setStyles("{\"x\":1}", "my styles");
        MapView b = new MapView("B", 4, 5, 6, "EPSG:25832", "EPSG:3857");
        File file = dir.resolve("views.msv").toFile();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ArrayList<>(List.of(a, b)));
        }

        // The load confirms with a message box; it is closed once it shows.
        SwingUtilities.invokeLater(() -> app.loadViewsFromFile(file));
        closeMessageBox();

        List<MapView> loaded = onEdt(views::getViews);
        assertEquals(List.of("A", "B"), loaded.stream().map(MapView::getName).toList());
        assertEquals(3600.0, loaded.get(0).getClockSeconds());
        assertEquals("my styles", loaded.get(0).getStylesLabel());
        assertEquals("EPSG:3857", loaded.get(1).getDisplayCrsName());
        assertEquals(6, loaded.get(1).getScale());
    }

    private static void closeMessageBox() throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            AtomicReference<JDialog> box = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing() && d.getTitle().startsWith("Load ")) box.set(d);
                }
            });
            if (box.get() != null) {
                SwingUtilities.invokeAndWait(() -> box.get().dispose());
                SwingUtilities.invokeAndWait(() -> { });
                assertEquals("Load Successful", box.get().getTitle());
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no message box appeared");
    }

    private static MapViewsPanel find(Container root) {
        for (Component c : root.getComponents()) {
            if (c instanceof MapViewsPanel p) return p;
            if (c instanceof Container inner) {
                MapViewsPanel found = find(inner);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }
}
