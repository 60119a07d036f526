/*
 * Drives the main window of the application started on the demo scenario and checks the model
 * after each command, as a user would see it. One app and panel are started in startApplication,
 * with the demo events loaded, and are shared by the tests, so tests undo or rename back what they
 * change. Key strokes are resolved through the root pane's input map to the bound Action, which is
 * then called directly. Dialogs are answered by DialogAnswers handlers registered before the
 * command that opens them and awaited after it. Swing and model calls run through
 * DemoScenarioTestSupport.onEdt, with results carried out of the lambdas in one-element arrays.
 */
package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.studio.network.NetworkLayer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main window's commands on the demo scenario with its events: keyboard shortcuts, the
 * animation strip, Go to Coordinate, the layer entries of the Network menu and of the layer rows,
 * the Studio Mode menu, saving and loading styles, Load Directory's sorting of files, and the
 * screenshot.
 */
public class MainWindowCommandsTest {

    /**
     * Platform menu shortcut modifier, Ctrl on most systems and Command on macOS, so the tests
     * look up the same bindings the window registers on the platform running them.
     */
    private static final int MASK = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    /**
     * Interactive flag as it was before the suite, put back in disposeApplication.
     */
    private static boolean wasInteractive;
    private static QuavaRioGuiApp app;
    private static QuavaRioPanel panel;

    @BeforeAll
    public static void startApplication(@TempDir Path workDir) throws Exception {
        DemoScenarioTestSupport.allowInMemorySwing();
        wasInteractive = QuavaRioGuiApp.isInteractive();
        // Switched off before the app is created, so startup already runs in non-interactive mode.
        QuavaRioGuiApp.setInteractive(false);
        app = DemoScenarioTestSupport.startWithDemoScenario(workDir);
        panel = app.getNetworkPanel();
        File events = workDir.resolve("events.xml.gz").toFile();
        // The events resource is copied to a real file because loadEventsFile takes a File, not a
        // stream.
        try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/events.xml.gz")) {
            Files.copy(in, events.toPath());
        }
        // The load completes asynchronously: its callback counts the latch down, and the 120
        // second wait fails the setup instead of hanging if it never does.
        CountDownLatch loaded = new CountDownLatch(1);
        DemoScenarioTestSupport.onEdt(() -> app.loadEventsFile(events, loaded::countDown));
        assertTrue(loaded.await(120, TimeUnit.SECONDS), "events did not load");
    }

    @AfterAll
    public static void disposeApplication() {
        // app stays null when startup failed, so there is nothing to dispose.
        if (app != null) DemoScenarioTestSupport.onEdt(app::dispose);
        QuavaRioGuiApp.setInteractive(wasInteractive);
    }

    /** Runs the action the main window binds to this key stroke. */
    private static void press(int keyCode, int modifiers) {
        DemoScenarioTestSupport.onEdt(() -> {
            Action action = boundAction(keyCode, modifiers);
            assertNotNull(action, "nothing bound to " + KeyStroke.getKeyStroke(keyCode, modifiers));
            // Calling actionPerformed directly means keyboard focus plays no part; the root pane
            // is the event source and the command string is null.
            action.actionPerformed(new ActionEvent(app.getRootPane(), ActionEvent.ACTION_PERFORMED, null));
        });
    }

    private static Action boundAction(int keyCode, int modifiers) {
        JRootPane root = app.getRootPane();
        // Only the root pane's WHEN_IN_FOCUSED_WINDOW map is consulted, so a stroke bound
        // elsewhere, or bound to a key with no action in the action map, yields null.
        Object key = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(keyCode, modifiers));
        return key == null ? null : root.getActionMap().get(key);
    }

    private static boolean hasLink(Id<Link> id) {
        // Captured locals must be effectively final, so the lambda writes its answer into the
        // array slot.
        boolean[] has = new boolean[1];
        DemoScenarioTestSupport.onEdt(() -> has[0] = panel.getNetwork().getLinks().containsKey(id));
        return has[0];
    }

    private static void select(Link link) {
        DemoScenarioTestSupport.onEdt(() -> {
            panel.getSelectionModel().addLinkToSelection(link);
            // Listeners are notified after the add, so dependants such as the Delete button's
            // enabled state see the new selection.
            panel.getSelectionModel().notifyListener();
        });
    }

    @Test
    public void shortcutsDeleteUndoRedoDeselectAndZoomToExtent() throws Exception {
        // Any link will do: whichever the map yields first is deleted and finally restored by
        // undo.
        Link link = panel.getNetwork().getLinks().values().iterator().next();
        Id<Link> id = link.getId();
        select(link);
        assertTrue(app.getDeleteSelectedButton().isEnabled(), "a selected link can be deleted");

        // The handler is registered before the key press so it is waiting when the confirmation
        // opens; awaiting it afterwards proves the dialog was answered with Yes.
        CompletableFuture<Void> confirmed = DialogAnswers.when("Confirm Deletion", DialogAnswers.answer(JOptionPane.YES_OPTION));
        press(KeyEvent.VK_DELETE, 0);
        DialogAnswers.await(confirmed);
        assertFalse(hasLink(id), "Delete removes the selected link");
        press(KeyEvent.VK_Z, MASK);
        assertTrue(hasLink(id), "Ctrl+Z brings it back");
        press(KeyEvent.VK_Y, MASK);
        assertFalse(hasLink(id), "Ctrl+Y deletes it again");
        press(KeyEvent.VK_Z, MASK);
        // After the undo on the previous line the link is back, so Ctrl+Shift+Z must delete it
        // again to pass.
        press(KeyEvent.VK_Z, MASK | InputEvent.SHIFT_DOWN_MASK);
        assertFalse(hasLink(id), "Ctrl+Shift+Z redoes as well");
        // The last undo leaves the link in the network for the other tests sharing it.
        press(KeyEvent.VK_Z, MASK);
        assertTrue(hasLink(id));
        DemoScenarioTestSupport.onEdt(() -> {
            // assertSame checks identity: Backspace and Ctrl+D must reach the very Action instance
            // Delete does.
            assertSame(boundAction(KeyEvent.VK_DELETE, 0), boundAction(KeyEvent.VK_BACK_SPACE, 0));
            assertSame(boundAction(KeyEvent.VK_DELETE, 0), boundAction(KeyEvent.VK_D, MASK));
        });

        select(panel.getNetwork().getLinks().get(id));
        press(KeyEvent.VK_ESCAPE, 0);
        assertTrue(panel.getSelectionModel().getSelectedLinks().isEmpty(), "Esc clears the selection");
        assertFalse(app.getDeleteSelectedButton().isEnabled(), "nothing left to delete");

        // Zoomed far into one corner, Ctrl+0 brings every node back into view.
        DemoScenarioTestSupport.onEdt(() -> panel.getViewState().setTransform(0, 0, 50));
        press(KeyEvent.VK_0, MASK);
        DemoScenarioTestSupport.onEdt(() -> {
            Rectangle2D visible = panel.getViewState().getVisibleWorldArea();
            panel.getNetwork().getNodes().values().forEach(n -> {
                // Node coordinates are turned into display coordinates before the containment
                // test, because the visible area is in display space.
                MStudioCoord d = panel.getDisplayCoord(n.getCoord());
                assertTrue(visible.contains(d.getX(), d.getY()), "node out of view after Ctrl+0: " + n.getId());
            });
        });
    }

    @Test
    public void animationStripKeysAndJumpButtonsMoveTheClock() {
        // The strip shows because startApplication loaded the demo events.
        assertTrue(app.isAnimationPanelVisible(), "events show the animation strip");
        press(KeyEvent.VK_RIGHT, MASK);
        assertTrue(app.isAnimationPlaying(), "Ctrl+Right starts playing");
        int[] speed = new int[1];
        DemoScenarioTestSupport.onEdt(() -> {
            // The speed starts from the slider's minimum and is read back, so the step of 10 up
            // and down has room.
            app.getSpeedSlider().setValue(app.getSpeedSlider().getMinimum());
            speed[0] = app.getSpeedSlider().getValue();
        });
        press(KeyEvent.VK_RIGHT, MASK);
        assertEquals(speed[0] + 10, app.getSpeedSlider().getValue(), "Ctrl+Right again speeds up");
        press(KeyEvent.VK_LEFT, MASK);
        assertEquals(speed[0], app.getSpeedSlider().getValue(), "Ctrl+Left slows down");
        press(KeyEvent.VK_DOWN, MASK);
        assertFalse(app.isAnimationPlaying(), "Ctrl+Down stops");

        // The jump buttons of the strip move the time and stop at the ends of the slider.
        DemoScenarioTestSupport.onEdt(() -> {
            JSlider time = app.getTimeSlider();
            // Starting 30 past the minimum, the slider counting in seconds: +1m gives +90, -10s
            // gives +80, and -1h would fall below the minimum, so the value is clamped to it.
            time.setValue(time.getMinimum() + 30);
            button("Jump Forward 1 Minute (+1m)").doClick();
            assertEquals(time.getMinimum() + 90, time.getValue());
            button("Jump Back 10 Seconds (-10s)").doClick();
            assertEquals(time.getMinimum() + 80, time.getValue());
            button("Jump Back 1 Hour (-1h)").doClick();
            assertEquals(time.getMinimum(), time.getValue(), "held at the start");
        });
    }

    private static JButton button(String toolTip) {
        JButton found = findButton(app.getContentPane(), toolTip);
        assertNotNull(found, "no button '" + toolTip + "'");
        return found;
    }

    /**
     * Depth-first search of the component tree; the first button whose tool tip equals the text
     * wins, and null means none matched.
     */
    private static JButton findButton(Container parent, String toolTip) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JButton b && toolTip.equals(b.getToolTipText())) return b;
            if (c instanceof Container inner) {
                JButton found = findButton(inner, toolTip);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The right-click menu of the layer row tagged with this layer name, handed over instead of shown. */
    private static JPopupMenu rowMenu(String layer) {
        JPopupMenu[] menu = new JPopupMenu[1];
        DemoScenarioTestSupport.onEdt(() -> {
            JComponent row = findRow(app.getContentPane(), layer);
            assertNotNull(row, "no layer row " + layer);
            // The hook receives the popup instead of showing it; it is cleared in finally, so a
            // failing dispatch does not leave it set for later tests.
            app.layerPopupForTest = p -> menu[0] = p;
            try {
                // A synthetic right-button press at (5, 5) with the popup-trigger flag set,
                // dispatched straight to the row.
                row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
            } finally {
                app.layerPopupForTest = null;
            }
        });
        assertNotNull(menu[0], "no menu on the row " + layer);
        return menu[0];
    }

    /**
     * A row matches when it carries HAS_LAYER_MENU and its "quavario.layerRow.key" property, as a
     * string, equals the name; a missing key becomes "null" through String.valueOf.
     */
    private static JComponent findRow(Container parent, String layer) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JComponent j && j.getClientProperty(QuavaRioGuiApp.HAS_LAYER_MENU) != null
                    && layer.equals(String.valueOf(j.getClientProperty("quavario.layerRow.key")))) return j;
            if (c instanceof Container inner) {
                JComponent found = findRow(inner, layer);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Only direct children of the popup are searched, so items inside submenus are not found; a
     * miss fails the test instead of returning null.
     */
    private static JMenuItem entry(JPopupMenu menu, String text) {
        for (Component c : menu.getComponents()) {
            if (c instanceof JMenuItem item && text.equals(item.getText())) return item;
        }
        throw new AssertionError("no entry '" + text + "'");
    }

    @Test
    public void layerRowMenusZoomToAndRenameTheirLayer() {
        JPopupMenu stopsMenu = rowMenu("Transit Stops");
        // The cast fails if the first component is not a menu item, such as a separator, which
        // also fails the order check.
        assertEquals("Zoom to Layer Extent", ((JMenuItem) stopsMenu.getComponent(0)).getText(), "zoom comes first");
        DemoScenarioTestSupport.onEdt(() -> {
            // The view is zoomed far into one corner first, so the check can only pass if the
            // command moved it.
            panel.getViewState().setTransform(0, 0, 50);
            entry(stopsMenu, "Zoom to Layer Extent").doClick();
            Rectangle2D visible = panel.getViewState().getVisibleWorldArea();
            app.getTransitManager().getTransitSchedule().getFacilities().values().forEach(stop -> {
                MStudioCoord d = panel.getDisplayCoord(stop.getCoord());
                assertTrue(visible.contains(d.getX(), d.getY()), "stop out of view: " + stop.getId());
            });
        });

        // The Links row renames this first layer; its name is kept to restore it.
        NetworkLayer layer = panel.getNetworkLayerObjects().get(0);
        String name = layer.getName();
        JPopupMenu linksMenu = rowMenu("Links");
        try {
            DemoScenarioTestSupport.onEdt(() -> {
                // This hook supplies the name the rename prompt would otherwise ask for, and is
                // reset to null in the finally block.
                app.setLayerNameForTest("Roads");
                entry(linksMenu, "Rename Network...").doClick();
            });
            assertEquals("Roads", layer.getName());
            // The rows are rebuilt with the new name; the fresh Links row renames it back.
            JPopupMenu rebuilt = rowMenu("Links");
            // The earlier menu belongs to the replaced row, so the fresh one is used to rename
            // back.
            DemoScenarioTestSupport.onEdt(() -> {
                app.setLayerNameForTest(name);
                entry(rebuilt, "Rename Network...").doClick();
            });
            assertEquals(name, layer.getName());
        } finally {
            DemoScenarioTestSupport.onEdt(() -> app.setLayerNameForTest(null));
        }
    }

    @Test
    public void goToCoordinateCentresTheMapAndMarksThePlace() {
        // The target is given in the scenario's data CRS, the same CRS passed to setInput below.
        MStudioCoord target = new MStudioCoord(2684200, 1248200);
        DemoScenarioTestSupport.onEdt(() -> {
            GoToCoordinateDialog dialog = app.showGoToCoordinateDialog();
            dialog.setInput("2684200", "1248200", panel.getMatsimDataCrsName());
            assertTrue(dialog.go(), dialog.getMessage());
            assertEquals(target.getX(), panel.getGoToMarker().getX(), 1e-6);
            assertEquals(target.getY(), panel.getGoToMarker().getY(), 1e-6);
            Point2D onScreen = panel.getViewState().worldToScreen(panel.getDisplayCoord(target));
            // A two-pixel tolerance allows for rounding between world and screen coordinates.
            assertEquals(panel.getWidth() / 2.0, onScreen.getX(), 2.0, "centred horizontally");
            assertEquals(panel.getHeight() / 2.0, onScreen.getY(), 2.0, "centred vertically");

            // The same place as latitude/longitude: the fields turn into Lat/Lon.
            dialog.setInput("47.3770", "8.5410", "EPSG:4326");
            // A geographic CRS changes the field labels to latitude first, then longitude.
            assertEquals(List.of("Lat:", "Lon:"), dialog.getFieldLabels());
            assertTrue(dialog.go(), dialog.getMessage());
            // The WGS84 input is converted into the data CRS, so only closeness within 5000 units
            // is checked.
            assertEquals(2683000, panel.getGoToMarker().getX(), 5000, "WGS84 input lands near the scenario");
            assertEquals(1248000, panel.getGoToMarker().getY(), 5000, "WGS84 input lands near the scenario");

            // The marker object is kept so that assertSame can show a failed go neither moves nor
            // replaces it.
            MStudioCoord before = panel.getGoToMarker();
            dialog.setInput("east", "1248200", panel.getMatsimDataCrsName());
            assertFalse(dialog.go(), "text is no coordinate");
            assertFalse(dialog.getMessage().isBlank(), "the dialog says why");
            assertSame(before, panel.getGoToMarker(), "a failed lookup leaves the marker");

            dialog.clickRemoveMarker();
            // Removing the marker clears it to null.
            assertNull(panel.getGoToMarker());
            dialog.clickClose();
            assertFalse(dialog.isVisible());
        });
    }

    @Test
    public void networkMenuAddsRenamesAndDeletesALayer() {
        int before = panel.getNetworkLayerObjects().size();
        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "Network", "New Network Layer").doClick());
        assertEquals(before + 1, panel.getNetworkLayerObjects().size(), "New Network Layer");
        // The new layer is recognised as the one without data; findFirst takes the first such
        // layer.
        NetworkLayer added = panel.getNetworkLayerObjects().stream()
                .filter(l -> !l.hasData()).findFirst().orElseThrow();
        String oldName = added.getName();

        DemoScenarioTestSupport.onEdt(() -> {
            // The choice hook returns the added layer's index among the candidates offered, and
            // the name hook supplies "Draft"; both are reset in finally.
            app.setLayerChoiceForTest(candidates -> candidates.indexOf(added));
            app.setLayerNameForTest("Draft");
            try {
                DialogAnswers.menuItem(app, "Network", "Rename Network Layer...").doClick();
            } finally {
                app.setLayerChoiceForTest(null);
                app.setLayerNameForTest(null);
            }
        });
        assertEquals("Draft", added.getName(), "Rename Network Layer...");
        // The rename went onto the undo stack, so Ctrl+Z restores the previous name.
        press(KeyEvent.VK_Z, MASK);
        assertEquals(oldName, added.getName(), "the rename is undone by Ctrl+Z");

        DemoScenarioTestSupport.onEdt(() ->
                DialogAnswers.menuItem(app, "Network", "Delete Network", "Network (" + added.getName() + ")").doClick());
        assertEquals(before, panel.getNetworkLayerObjects().size(), "Delete Network");
        assertFalse(panel.getNetworkLayerObjects().contains(added));
    }

    @Test
    public void studioModeMenuSetsTheRunArgument() {
        // The studio mode is stored in user preferences for the package; the value found before
        // the test is put back afterwards when there was one.
        Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
        String stored = prefs.get(QuavaRioGuiApp.STUDIO_MODE_PREF, null);
        try {
            DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "Settings", "Studio Mode", StudioMode.RAILSIM.getLabel()).doClick());
            // RAILSIM yields the run argument "railsim"; STANDARD yields none at all.
            assertEquals("railsim", app.resolveRunArgument());
            DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "Settings", "Studio Mode", StudioMode.STANDARD.getLabel()).doClick());
            assertNull(app.resolveRunArgument());
        } finally {
            if (stored != null) prefs.put(QuavaRioGuiApp.STUDIO_MODE_PREF, stored);
        }
    }

    @Test
    public void mergingVehiclesWithAnIdPrefixAddsThePrefixedCopies(@TempDir Path dir) throws Exception {
        File vehicles = dir.resolve("more_vehicles.xml.gz").toFile();
        try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/vehicles.xml.gz")) {
            Files.copy(in, vehicles.toPath());
        }
        // The merge/replace question: choose Merge and type a prefix, then OK.
        CompletableFuture<Void> asked = DialogAnswers.when("Load Vehicles Option", dialog -> {
            JOptionPane pane = DialogAnswers.find(dialog, JOptionPane.class);
            DialogAnswers.find(pane, javax.swing.JRadioButton.class).doClick();
            DialogAnswers.find(pane, javax.swing.JTextField.class).setText("copy_");
            pane.setValue(JOptionPane.OK_OPTION);
        });
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // The callback completes the future with the load's success flag, awaited below for up to
        // 90 seconds.
        DemoScenarioTestSupport.onEdt(() -> app.loadVehiclesFile(vehicles, done::complete));
        DialogAnswers.await(asked);
        assertTrue(done.get(90, java.util.concurrent.TimeUnit.SECONDS), "the merge reports success");
        // Vehicle ids of the first transit layer, turned into strings for comparison.
        var loaded = panel.getTransitLayers().get(0).getVehicles().getVehicles().keySet().stream().map(Object::toString).toList();
        // bus_A_east_0 is in the demo vehicles, so both the original and its prefixed copy must be
        // present.
        assertTrue(loaded.contains("bus_A_east_0") && loaded.contains("copy_bus_A_east_0"),
                "the existing vehicles stay and the file's vehicles come in under the prefix: " + loaded);
    }

    @Test
    public void loadEventsFromTheImportMenuWaitsItsTurnAtTheLoadGate(@TempDir Path dir) throws Exception {
        File events = dir.resolve("run2.events.xml.gz").toFile();
        try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/events.xml.gz")) {
            Files.copy(in, events.toPath());
        }
        // Only layers holding data are counted, before and after the load.
        long before = panel.getEventsLayers().stream().filter(e -> e.hasData()).count();
        CompletableFuture<Void> chosen = DialogAnswers.when("Load MATSim Events File", DialogAnswers.chooseFile(events));
        boolean[] gated = new boolean[1];
        DemoScenarioTestSupport.onEdt(() -> {
            DialogAnswers.menuItem(app, "File", "Import", "Load Events...").doClick();
            // Still inside the same event: the load has started but cannot have finished.
            gated[0] = app.getLoadGate().isBusy(LoadGate.Kind.EVENTS);
        });
        DialogAnswers.await(chosen);
        assertTrue(gated[0], "an events load from the menu is known to the load gate");
        // Waits for the background load to finish before counting layers.
        ScenarioFilesRoundTripTest.waitUntilIdle(app);
        // The demo events loaded in startApplication stay, so the second file adds one more layer.
        assertEquals(before + 1, panel.getEventsLayers().stream().filter(e -> e.hasData()).count(),
                "a second run becomes a layer of its own");
    }

    @Test
    public void loadDirectorySortsItsFilesByContent(@TempDir Path dir) throws Exception {
        // A schedule without lines named like DRT stops, a network without its DOCTYPE, and a stray file.
        Files.writeString(dir.resolve("drt_stops.xml"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE transitSchedule SYSTEM "http://www.matsim.org/files/dtd/transitSchedule_v2.dtd">
                <transitSchedule>
                	<transitStops>
                		<stopFacility id="d1" x="2683400.0" y="1247400.0" linkRefId="n1_0-n1_1"/>
                		<stopFacility id="d2" x="2684200.0" y="1247800.0" linkRefId="n1_2-n2_2"/>
                	</transitStops>
                </transitSchedule>
                """);
        // With no DOCTYPE this file is reported as a likely network but not loaded, and is counted
        // among the skipped files.
        Files.writeString(dir.resolve("roads.xml"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <network>
                	<nodes><node id="a" x="0" y="0"/></nodes>
                </network>
                """);
        // A file of no known kind, the other skipped file.
        Files.writeString(dir.resolve("notes.txt"), "not a scenario file");
        // Network layer count before the import, compared afterwards.
        int networks = panel.getNetworkLayerObjects().size();

        CompletableFuture<Void> chosen = DialogAnswers.when("Load Directory", DialogAnswers.chooseFile(dir.toFile()));
        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Import", "Load Directory...").doClick());
        DialogAnswers.await(chosen);
        ScenarioFilesRoundTripTest.waitUntilIdle(app);

        DemoScenarioTestSupport.onEdt(() -> {
            // The two stopFacility entries of drt_stops.xml are expected as DRT stops, summed over
            // all DRT stops layers.
            assertEquals(2, panel.getDrtStopsLayers().stream().mapToInt(l -> l.getDrtSchedule().getFacilities().size()).sum(),
                    "a schedule of stops only becomes DRT stops");
            assertEquals(networks, panel.getNetworkLayerObjects().size(), "a network without DOCTYPE is not loaded");
            String info = app.getInfoText().getText();
            assertTrue(info.contains("'roads.xml' appears to be a network file but is missing the required DOCTYPE"), info);
            assertTrue(info.contains("Processed 1 recognized file(s). Skipped 2 unrecognized file(s)."), info);
        });
    }

    @Test
    public void stylesSavedToAFileComeBackWhenLoaded(@TempDir Path dir) throws Exception {
        // Width 7.5 and nodes on are saved, then overwritten, so only loading the file can bring
        // them back.
        NetworkLayer layer = panel.getNetworkLayerObjects().get(0);
        DemoScenarioTestSupport.onEdt(() -> {
            layer.setLinkStrokeWidth(7.5);
            layer.setDrawNodes(true);
        });
        File styles = dir.resolve("look.mgs").toFile();
        // Both handlers are registered before the menu click: the file chooser is answered with
        // the target file, and the success message is closed.
        CompletableFuture<Void> chosen = DialogAnswers.when("Save Graphic Settings As...", DialogAnswers.chooseFile(styles));
        CompletableFuture<Void> saved = DialogAnswers.when("Save Successful", DialogAnswers.close());
        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Export", "Save Styles to File...").doClick());
        DialogAnswers.await(chosen);
        DialogAnswers.await(saved);

        DemoScenarioTestSupport.onEdt(() -> {
            // Different values, so the load below has something to restore.
            layer.setLinkStrokeWidth(2.0);
            layer.setDrawNodes(false);
        });
        chosen = DialogAnswers.when("Load Graphic Styles", DialogAnswers.chooseFile(styles));
        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Import", "Load Styles from File...").doClick());
        DialogAnswers.await(chosen);
        // Loading styles can finish after the menu action returns, so the checks wait for the app
        // to be idle.
        ScenarioFilesRoundTripTest.waitUntilIdle(app);
        DemoScenarioTestSupport.onEdt(() -> {
            assertEquals(7.5, layer.getLinkStrokeWidth(), 1e-9, "link width from the styles file");
            assertTrue(layer.getDrawNodes(), "node toggle from the styles file");
        });
    }

    @Test
    public void screenshotKeyWritesTheMapAsPng(@TempDir Path dir) throws Exception {
        File png = dir.resolve("map.png").toFile();
        CompletableFuture<Void> chosen = DialogAnswers.when("Save Screenshot As...", DialogAnswers.chooseFile(png));
        CompletableFuture<Void> saved = DialogAnswers.when("Screenshot Saved", DialogAnswers.close());
        // Ctrl+P, or Command+P on macOS, opens the save dialog answered by the handlers above.
        press(KeyEvent.VK_P, MASK);
        DialogAnswers.await(chosen);
        DialogAnswers.await(saved);
        // ImageIO.read returns null when no reader understands the file, which the next line
        // reports as no PNG.
        BufferedImage image = ImageIO.read(png);
        assertNotNull(image, "no PNG written");
        // The image must be at least the panel's size; a larger image passes.
        Rectangle bounds = panel.getBounds();
        assertTrue(image.getWidth() >= bounds.width && image.getHeight() >= bounds.height,
                "image " + image.getWidth() + "x" + image.getHeight() + " smaller than the map " + bounds.width + "x" + bounds.height);
    }
}
