/*
 * One QuavaRioGuiApp is started for all tests, and its Views tab panel and view state are kept in
 * static fields that every test shares. A test captures a view, moves the map and polls until the
 * fly-back ends on the captured transform. Another test writes serialized views to a file, loads
 * them through the app and closes the confirmation box. The last test builds a lone MapViewsPanel
 * in its own frame. It checks that a name or number typed into the editor goes to the view it was
 * typed for, even when the list selection changes before the focus leaves the field. Swing work
 * goes through onEdt, and waits poll with a 10-second limit.
 */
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
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saved map views in the main window's Views tab: capture, fly back, save and load. */
class MapViewsTest {

    /**
     * These fields are shared across tests and set once in startApp.
     */
    private static QuavaRioGuiApp app;
    private static MapViewsPanel views;
    private static ViewState viewState;

    @TempDir
    Path dir;

    @BeforeAll
    static void startApp() throws Exception {
        // Headless mode is turned off before the first window is made, so the app and its dialogs
        // can be created.
        System.setProperty("java.awt.headless", "false");
        app = onEdt(() -> new QuavaRioGuiApp(new LicenseManager()));
        onEdt(() -> {
            // Gives the network panel a fixed 800 × 600 size before any view is captured or flown
            // to.
            app.getNetworkPanel().setSize(800, 600);
            return null;
        });
        // Searched outside the event thread once the app has been built.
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
            // This transform is what the captured view stores.
            viewState.setTransform(1000, 2000, 0.5);
            views.setViews(List.of());
            // The padded name is trimmed on capture, as the assertion on "Harbour" shows.
            views.addCurrentView("  Harbour ");
            MapView v = views.getViews().get(0);
            v.setFlySeconds(0.3);
            // The map moves away, so the flight has distance to cover.
            viewState.setTransform(5000, -3000, 2.0);
            views.flyTo(v);
            return v;
        });
        assertEquals("Harbour", harbour.getName());
        // The test polls isFlying on the event thread every 20 ms for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (onEdt(views::isFlying)) {
            assertTrue(System.currentTimeMillis() < deadline, "the flight did not end");
            Thread.sleep(20);
        }
        // After the flight the map sits exactly on the captured transform.
        assertEquals(1000, viewState.getTranslateX(), 1e-6);
        assertEquals(2000, viewState.getTranslateY(), 1e-6);
        assertEquals(0.5, viewState.getScale(), 1e-9);
    }

    @Test
    void viewsWrittenByTheProjectExportAreLoadedBack() throws Exception {
        // The arguments are the name, three numbers and two CRS names. The checks on b show that
        // the third number is the scale and the last name is the display CRS.
        MapView a = new MapView("A", 1, 2, 3, "EPSG:25832", "EPSG:25832");
        a.setClockSeconds(3600.0);
        a.setStyles("{\"x\":1}", "my styles");
        MapView b = new MapView("B", 4, 5, 6, "EPSG:25832", "EPSG:3857");
        File file = dir.resolve("views.msv").toFile();
        // The views are written as one serialized ArrayList, the form that loadViewsFromFile reads
        // back.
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

    @Test
    void aNameOrNumberBeingTypedGoesToItsViewWhenAnotherViewIsClicked() throws Exception {
        MapView a = new MapView("A", 1, 2, 3, "EPSG:25832", "EPSG:25832");
        MapView b = new MapView("B", 4, 5, 6, "EPSG:25832", "EPSG:25832");
        // Every Host method does nothing and returns null, so the panel runs without the app.
        MapViewsPanel.Host host = (MapViewsPanel.Host) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MapViewsPanel.Host.class}, (proxy, method, args) -> null);
        JFrame frame = onEdt(JFrame::new);
        MapViewsPanel panel = onEdt(() -> new MapViewsPanel(host));
        JList<?> list = onEdt(() -> {
            frame.add(panel);
            frame.pack();
            // The frame must be showing for the focus to move between its components.
            frame.setVisible(true);
            panel.setViews(List.of(a, b));
            JList<?> l = (JList<?>) first(panel, c -> c instanceof JList);
            // Selecting A fills the editor fields with A's values.
            l.setSelectedIndex(0);
            return l;
        });
        // The name field is picked out as the text field that shows A's name.
        JTextField name = onEdt(() -> (JTextField) first(panel, c -> c instanceof JTextField t && "A".equals(t.getText())));
        try {
            // "Harbour" is typed while A is selected, and then B is selected; A must get the name
            // and B must stay "B".
            typeThenSelect(name, "Harbour", list, 1);
            assertEquals("Harbour", a.getName());
            assertEquals("B", b.getName());

            // The same for a number typed into a spinner, now from B back to A.
            double aFly = a.getFlySeconds();
            // The first formatted text field is the spinner editor for the fly time, as the checks
            // on getFlySeconds show.
            JFormattedTextField fly = onEdt(() -> (JFormattedTextField) first(panel, c -> c instanceof JFormattedTextField));
            typeThenSelect(fly, "42", list, 0);
            assertEquals(42.0, b.getFlySeconds());
            assertEquals(aFly, a.getFlySeconds());
        } finally {
            onEdt(() -> { frame.dispose(); return null; });
        }
    }

    /** Types into a field of the editor, then selects another view, as a mouse click into the list does. */
    private static void typeThenSelect(JTextField field, String text, JList<?> list, int index) throws Exception {
        // The field must own the focus before the text is set, as it does when a user types.
        onEdt(field::requestFocusInWindow);
        waitFor(field::isFocusOwner);
        // The selection moves first, the focus after.
        onEdt(() -> {
            // The text is set without committing it, then the selection changes while the field
            // still has focus. The editor must apply the edit to the view it was typed for.
            field.setText(text);
            list.setSelectedIndex(index);
            return list.requestFocusInWindow();
        });
        // The edit is checked only once the list owns the focus.
        waitFor(list::isFocusOwner);
    }

    /**
     * Polls the condition on the event thread every 20 ms for up to 10 seconds; it is only used to
     * wait for focus.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!onEdt(condition)) {
            assertTrue(System.currentTimeMillis() < deadline, "the focus did not move");
            Thread.sleep(20);
        }
    }

    /**
     * Searches the tree depth-first and checks each component before its children; returns null if
     * none matches.
     */
    private static Component first(Container root, java.util.function.Predicate<Component> test) {
        for (Component c : root.getComponents()) {
            if (test.test(c)) return c;
            Component found = c instanceof Container inner ? first(inner, test) : null;
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Every 20 ms, looks through all windows for a showing dialog whose title starts with "Load ",
     * for up to 10 seconds.
     */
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
                // Queues an empty task behind the resumed load, so this returns only after the
                // load's remaining work on the event thread.
                SwingUtilities.invokeAndWait(() -> { });
                // The title is still readable after dispose; it must report success.
                assertEquals("Load Successful", box.get().getTitle());
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no message box appeared");
    }

    /**
     * Depth-first search for the first MapViewsPanel; returns null if there is none.
     */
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

    /**
     * Runs the work on the event thread and hands its result back. A checked exception it throws
     * is rethrown on the calling thread.
     */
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
