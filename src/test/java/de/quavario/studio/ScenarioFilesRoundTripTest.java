/*
 * Builds one shared window at startup: the demo network and schedule, plus one small file of every
 * further kind loaded through the Import methods, plus a polygon zone, a DRT area and a comment
 * drawn directly. The result is recorded as a count string by summary(). The ordered tests then
 * open that window's menus and compare summary() against the recorded string. Before each click a
 * test registers DialogAnswers futures keyed by dialog title, and after it waits for those
 * futures. waitUntilIdle polls the load gate, because many jobs finish in the background. The
 * three Order(0) tests only read or export the loaded state. Later tests replace it: a project
 * round trip, Export All with Delete all and Load Directory, a second network layer, the demo
 * data, and last the working-directory preferences.
 */
package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.drt.DrtFleet;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The main window's file jobs on the demo scenario plus one file of every further kind, loaded the
 * way the Import menu loads them: the table editors and the Data Layers tab, the single exports,
 * Export All Files, Delete all Loaded Data, Import > Load Directory, saving and opening a project
 * file (*.msproj), Load Demo Data, Delete Loaded Events, and the working directory with its
 * scenario name. The tests run in order and share the one window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ScenarioFilesRoundTripTest {

    /**
     * Saved before the tests switch to non-interactive mode, so that disposeApplication can put
     * back whatever mode was set before.
     */
    private static boolean wasInteractive;
    private static QuavaRioGuiApp app;
    /** What the scenario holds after the imports, see {@link #summary()}. */
    private static String loaded;

    /**
     * Starts with the demo network and schedule, then loads one file of every further kind through
     * the method the Import menu calls.
     */
    @BeforeAll
    public static void startApplication(@TempDir Path workDir) throws Exception {
        // Everything below assumes the in-memory Swing setup is in place before the window is
        // built.
        DemoScenarioTestSupport.allowInMemorySwing();
        // No confirmation dialogs: the jobs take their non-interactive answers.
        wasInteractive = QuavaRioGuiApp.isInteractive();
        QuavaRioGuiApp.setInteractive(false);
        app = DemoScenarioTestSupport.startWithDemoScenario(workDir);

        // The demo events are stored as a classpath resource, but loadEventsFile takes a File, so
        // they are first copied into the temporary working directory.
        File events = workDir.resolve("events.xml.gz").toFile();
        try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/events.xml.gz")) {
            Files.copy(in, events.toPath());
        }
        // Loads whose callback is a plain Runnable go through await; loads whose callback reports
        // a Boolean go through awaitOk, which also fails on a reported failure.
        await(done -> app.loadEventsFile(events, done));
        File population = write(workDir, "plans.xml", POPULATION);
        awaitOk(done -> app.loadPopulationFile(population, done));
        File households = write(workDir, "households.xml", HOUSEHOLDS);
        // The household lists p1 and p2, the persons of the population loaded just before it.
        await(done -> app.loadHouseholdsFiles(List.of(households), done));
        File facilities = write(workDir, "facilities.xml", FACILITIES);
        awaitOk(done -> app.loadFacilitiesFile(facilities, done));
        File counts = write(workDir, "counts.xml", COUNTS);
        awaitOk(done -> app.loadCountsFile(counts, done));
        File changeEvents = write(workDir, "changeEvents.xml", CHANGE_EVENTS);
        await(done -> app.loadNetworkChangeEventsFiles(List.of(changeEvents), done));
        File cars = write(workDir, "cars.xml", CARS);
        await(done -> app.loadNormalVehiclesFile(cars, done));
        File drt = write(workDir, "drtVehicles.xml", DRT_VEHICLES);
        await(done -> app.loadDrtVehiclesFile(drt, done));
        // Every callback has run by this point; the load gate is still polled until it stays quiet
        // before the drawn layers are added on top.
        waitUntilIdle();
        // Layers drawn on the map rather than loaded: a polygon zone, a DRT area and a comment.
        DemoScenarioTestSupport.onEdt(() -> {
            QuavaRioPanel p = app.getNetworkPanel();
            PolygonLayerManager polygons = p.getPolygonManager();
            GeometryFactory gf = polygons.getGeometryFactory();
            // An 800 by 800 square whose last coordinate repeats the first, since a JTS polygon
            // ring has to be closed.
            Coordinate[] ring = {new Coordinate(2683000, 1247000), new Coordinate(2683800, 1247000),
                    new Coordinate(2683800, 1247800), new Coordinate(2683000, 1247800), new Coordinate(2683000, 1247000)};
            polygons.addFeature(polygons.createLayer("zones"),
                    polygons.createFeature(gf.createPolygon(ring), new HashMap<>(Map.of("zone", "A"))));
            List<DrtAreaManager.Vertex> area = new ArrayList<>();
            // subList(0, 4) drops that closing repeat, so the DRT area gets the four corners once
            // each.
            for (Coordinate c : List.of(ring).subList(0, 4)) area.add(new DrtAreaManager.Vertex(new MStudioCoord(c.x, c.y)));
            p.getDrtAreaManager().getPolygons().add(new DrtAreaManager.DrtPolygon(area, p.getDrtAreaManager().getGeometryFactory()));
            p.getAnnotationManager().addAnnotation(
                    new AnnotationManager.Comment(new MStudioCoord(2683400, 1247400), "Depot", Color.RED));
            // The three layers were changed directly rather than through a loader, so the panel is
            // told of the change here.
            p.onDataChanged();
        });

        // This exact string is the reference for the later round trips; events=1 counts events
        // layers holding data, not single events.
        loaded = summary();
        assertEquals("links=62 stops=14 lines=2 transitVehicles=16 events=1 persons=2 households=1"
                + " facilities=2 counts=1 changeEvents=1 vehicles=2 drtVehicles=2 polygons=1 drtAreas=1"
                + " annotations=1", loaded);
    }

    @AfterAll
    public static void disposeApplication() {
        // app stays null if the startup failed before the window existed, and then there is
        // nothing to dispose.
        if (app != null) DemoScenarioTestSupport.onEdt(app::dispose);
        QuavaRioGuiApp.setInteractive(wasInteractive);
    }

    @Test
    @Order(2)
    public void exportAllFilesThenDeleteAllAndLoadTheDirectoryAgain(@TempDir Path dir) throws Exception {
        // Order(2) runs after the project round trip, so the scenario still matches loaded when it
        // is exported here.
        File out = Files.createDirectories(dir.resolve("export")).toFile();
        // The futures are registered before the click, so each answer waits for a dialog with that
        // title; the awaits then hold the test until both dialogs have been answered.
        CompletableFuture<Void> chosen = DialogAnswers.when("Export All Files", DialogAnswers.chooseFile(out));
        CompletableFuture<Void> exported = DialogAnswers.when("Export Successful", DialogAnswers.close());
        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Export", "Export All Files...").doClick());
        DialogAnswers.await(chosen);
        DialogAnswers.await(exported);
        // Every name the application plans to write for this folder must exist as a file, and the
        // network file must be among them.
        List<String> planned = app.plannedExportFileNames(out);
        assertTrue(planned.contains("network.xml.gz"), "planned: " + planned);
        for (String name : planned) {
            assertTrue(new File(out, name).isFile(), "not written: " + name);
        }

        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Delete all Loaded Data").doClick());
        waitUntilIdle();
        // hasLoadedData has to be false before the reload; otherwise the comparison below could
        // pass on data that was never deleted.
        assertFalse(app.hasLoadedData(), "Delete all Loaded Data left data behind: " + summary());

        // chosen is reused for the second chooser, which Load Directory opens under its own title.
        chosen = DialogAnswers.when("Load Directory", DialogAnswers.chooseFile(out));
        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Import", "Load Directory...").doClick());
        DialogAnswers.await(chosen);
        waitUntilIdle();
        // Export All Files writes the scenario's input files; raw events are not among them.
        assertEquals(loaded.replace("events=1", "events=0"), summary(), "after Load Directory of the exported files");
    }

    @Test
    @Order(0)
    public void exportMenuEntriesWriteTheirFiles(@TempDir Path dir) throws Exception {
        // Menu entry, chooser title, name typed into the chooser, file written, message shown after, element counted.
        String[][] exports = {
                {"Export Network...", "Save MATSim Network '", "net", "net.xml.gz", "Export Successful", "<link "},
                {"Export Network as GPKG...", "Export Network as GeoPackage", "net", "net.gpkg", "GPKG Export Successful", null},
                {"Export Network Change Events...", "Export Network Change Events", "nce", "nce.xml.gz", null, "<networkChangeEvent "},
                {"Export Counts...", "Save MATSim Counts As...", "counts", "counts.xml.gz", "Save Successful", "<location "},
                {"Export Transit Schedule...", "Save MATSim Transit Schedule '", "pt", "pt.xml.gz", "Save Successful", "<stopFacility "},
                {"Export Population/Plans...", "Save MATSim Population '", "plans", "plans.xml.gz", "Save Successful", "<person "},
                {"Export Households...", "Export Households", "hh", "hh.xml.gz", null, "<household "},
        };
        // Collects one line per export that names an element to count, in the order of the rows
        // above.
        StringBuilder written = new StringBuilder();
        for (String[] e : exports) {
            CompletableFuture<Void> chosen = DialogAnswers.when(e[1], DialogAnswers.chooseFile(dir.resolve(e[2]).toFile()));
            // The change-events and households exports show no message afterwards, so for them
            // only the file chooser is awaited.
            CompletableFuture<Void> done = e[4] == null ? null : DialogAnswers.when(e[4], DialogAnswers.close());
            DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Export", e[0]).doClick());
            DialogAnswers.await(chosen);
            if (done != null) DialogAnswers.await(done);
            File file = dir.resolve(e[3]).toFile();
            assertTrue(file.length() > 0, e[0] + " wrote no " + file.getName());
            // Each count has to match what was loaded: 62 links, 1 change event, 1 count location,
            // 14 stop facilities, 2 persons and 1 household, as the expected text below spells
            // out.
            if (e[5] != null) written.append(e[0]).append(' ').append(countIn(file, e[5])).append('\n');
        }
        assertEquals("""
                Export Network... 62
                Export Network Change Events... 1
                Export Counts... 1
                Export Transit Schedule... 14
                Export Population/Plans... 2
                Export Households... 1
                """, written.toString());
    }

    @Test
    @Order(0)
    public void dataLayersTabListsWhatWasLoaded() {
        List<String> contents = new ArrayList<>();
        DemoScenarioTestSupport.onEdt(() -> {
            // Column 3 of the Data Layers table holds the contents text; it is read on the event
            // dispatch thread and copied into a list for checking afterwards.
            javax.swing.table.TableModel model = app.getDataLayersPanelForTest().getTableModel();
            for (int row = 0; row < model.getRowCount(); row++) contents.add(String.valueOf(model.getValueAt(row, 3)));
        });
        for (String expected : List.of("62 links", "14 stops", "16 vehicles", "2 persons", "1 households",
                "2 facilities", "1 stations", "1 events", "1 annotations")) {
            // startsWith allows each cell to carry more text after the leading count.
            assertTrue(contents.stream().anyMatch(c -> c.startsWith(expected)), "'" + expected + "' missing from " + contents);
        }
    }

    @Test
    @Order(0)
    public void tableEditorsOpenFromTheirMenus() throws Exception {
        // Each row is a menu name followed by an item name, which is the path handed to
        // DialogAnswers.menuItem.
        String[][] entries = {
                {"Network", "View/Edit Network..."}, {"Network", "View/Edit Network Change Events..."},
                {"Transit", "View/Edit Transit Schedule..."}, {"Transit", "View/Edit Transit Vehicles..."},
                {"Vehicles", "View/Edit Vehicles..."}, {"Population", "View/Edit Population..."},
                {"Population", "View/Edit Households..."}, {"Facilities", "View/Edit Facilities..."},
                {"Counts", "View/Edit Counts..."}, {"DRT", "View/Edit DRT Vehicles..."},
                {"DRT", "View/Edit DRT Area(s)..."}, {"Polygons", "View/Edit Polygons Table..."},
                {"Annotations", "View/Edit Annotations..."}};
        List<String> missing = new ArrayList<>();
        for (String[] entry : entries) {
            // Windows that were already open are taken as a snapshot, so that only a window opened
            // by this click counts.
            Set<Window> before = Set.of(Window.getWindows());
            // invokeLater rather than onEdt: a modal dialog opened by doClick runs its own event
            // loop until it is closed, and waiting for that call would hold up the polling below.
            SwingUtilities.invokeLater(() -> DialogAnswers.menuItem(app, entry).doClick());
            Window opened = null;
            // Polls for up to 100 × 50 ms = 5 s; if several new windows show, the last one found
            // in the pass is taken.
            for (int i = 0; i < 100 && opened == null; i++) {
                Thread.sleep(50);
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && !before.contains(w)) opened = w;
                }
            }
            if (opened == null) {
                missing.add(entry[1]);
                continue;
            }
            // A message instead of a table names itself by its title.
            if (opened instanceof JDialog d && d.getContentPane().getComponentCount() == 1
                    && d.getContentPane().getComponent(0) instanceof JOptionPane) {
                // Such a message means the editor did not open, for example because its data was
                // missing, so the title is recorded next to the entry's name.
                missing.add(entry[1] + " (message '" + d.getTitle() + "')");
            }
            Window w = opened;
            // Each window is disposed before the next entry, so the next snapshot of open windows
            // starts clean.
            DemoScenarioTestSupport.onEdt(w::dispose);
        }
        // All misses are collected first, so a single failure reports every editor that did not
        // open.
        assertTrue(missing.isEmpty(), "no table editor opened for: " + missing);
    }

    /** How often the text occurs in the (possibly gzipped) file. */
    private static int countIn(File file, String text) throws Exception {
        // Decompression is chosen by the file name alone; closing the outer stream also closes the
        // raw stream it wraps.
        try (InputStream raw = Files.newInputStream(file.toPath());
             InputStream in = file.getName().endsWith(".gz") ? new GZIPInputStream(raw) : raw) {
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int n = 0;
            // The search restarts one character after each match, so overlapping matches would
            // count too; the tags counted here cannot overlap.
            for (int i = content.indexOf(text); i >= 0; i = content.indexOf(text, i + 1)) n++;
            return n;
        }
    }

    @Test
    @Order(1)
    public void projectFileOpensWithTheSavedLayers(@TempDir Path dir) throws Exception {
        // Order(1) saves the state exactly as loaded, so opening the project again has to give
        // back the same summary, events included.
        File project = dir.resolve("demo.msproj").toFile();
        CompletableFuture<Void> chosen = DialogAnswers.when("Save Project File", DialogAnswers.chooseFile(project));
        CompletableFuture<Void> saved = DialogAnswers.when("Project Saved", DialogAnswers.close());
        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Save Project File...").doClick());
        DialogAnswers.await(chosen);
        DialogAnswers.await(saved);
        assertTrue(project.length() > 0, "no project file written");

        chosen = DialogAnswers.when("Open Project File", DialogAnswers.chooseFile(project));
        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Open Project File...").doClick());
        DialogAnswers.await(chosen);
        waitUntilIdle();
        assertEquals(loaded, summary(), "after opening the project");
        // Opening replaces the session instead of adding to it, so there is still exactly one
        // network layer.
        assertEquals(1, app.getNetworkPanel().getNetworkLayerObjects().size(), "network layers");
    }

    @Test
    @Order(3)
    public void projectKeepsSeveralNamedNetworkLayersAndTheTransitBinding(@TempDir Path dir) throws Exception {
        // A path relative to the process's working directory.
        File extra = new File("test/input/de/quavario/simInfra/io/network/network_ch.xml.gz");
        awaitOk(done -> app.loadNetworkFromFile(extra, done));
        waitUntilIdle();
        DemoScenarioTestSupport.onEdt(() -> {
            List<NetworkLayer> layers = app.getNetworkPanel().getNetworkLayerObjects();
            assertEquals(2, layers.size(), "a second network file becomes a second layer");
            for (NetworkLayer layer : List.copyOf(layers)) {
                // For each layer the test hooks answer the layer-choice prompt with that layer's
                // index and the name prompt with the new name; the demo network is recognised by
                // its 62 links and named Base.
                app.setLayerChoiceForTest(candidates -> candidates.indexOf(layer));
                app.setLayerNameForTest(layer.getNetwork().getLinks().size() == 62 ? "Base" : "Extra");
                // The loop runs over a copy of the list, so the renaming cannot disturb the
                // iteration.
                DialogAnswers.menuItem(app, "Network", "Rename Network Layer...").doClick();
            }
            // The hooks are reset to null so that later uses of the menus are no longer answered
            // by them.
            app.setLayerChoiceForTest(null);
            app.setLayerNameForTest(null);
        });
        String before = networkLayers();
        // The string ends with transit->Base, which means the one transit layer is bound to the
        // demo network and not to the added one.
        assertTrue(before.contains("Base:62") && before.contains("Extra:") && before.endsWith("transit->Base"), before);

        File project = dir.resolve("two-networks.msproj").toFile();
        CompletableFuture<Void> chosen = DialogAnswers.when("Save Project File", DialogAnswers.chooseFile(project));
        CompletableFuture<Void> saved = DialogAnswers.when("Project Saved", DialogAnswers.close());
        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Save Project File...").doClick());
        DialogAnswers.await(chosen);
        DialogAnswers.await(saved);
        chosen = DialogAnswers.when("Open Project File", DialogAnswers.chooseFile(project));
        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Open Project File...").doClick());
        DialogAnswers.await(chosen);
        waitUntilIdle();
        // The names, the link counts and the transit binding all have to come back unchanged from
        // the project file.
        assertEquals(before, networkLayers(), "network layers after opening the project");
    }

    /** Each network layer as "name:links", in panel order, then the network each transit layer is bound to. */
    private static String networkLayers() {
        StringBuilder s = new StringBuilder();
        DemoScenarioTestSupport.onEdt(() -> {
            QuavaRioPanel p = app.getNetworkPanel();
            for (NetworkLayer l : p.getNetworkLayerObjects()) {
                // Builds, for example, "Base:62 Extra:n transit->Base"; a transit layer with no
                // binding, or one whose layer cannot be found, appends transit->null.
                s.append(l.getName()).append(':').append(l.getNetwork().getLinks().size()).append(' ');
            }
            for (TransitManager tm : p.getTransitLayers()) {
                NetworkLayer bound = tm.getNetworkLayerId() == null ? null : p.getNetworkLayerById(tm.getNetworkLayerId());
                s.append("transit->").append(bound == null ? null : bound.getName()).append(' ');
            }
        });
        return s.toString().trim();
    }

    @Test
    @Order(4)
    public void loadDemoDataFillsAnEmptySessionAndItsEventsCanBeDeleted() throws Exception {
        // Order(4) starts from an empty session, so afterwards only what the demo itself brings
        // can be counted.
        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Delete all Loaded Data").doClick());
        waitUntilIdle();
        // The demo switches the background map on; its tiles would come from a closed local port.
        System.setProperty(OsmTileFetcher.TILES_URL_PROPERTY, "http://127.0.0.1:9/{z}/{x}/{y}.png");
        try {
            DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "Help", "Load Demo Data...").doClick());
            waitUntilIdle();
            // Drawing of the background map is turned off before the property is cleared, so no
            // later repaint asks a real tile server.
            DemoScenarioTestSupport.onEdt(() -> app.getNetworkPanel().setDrawOsmBackground(false));
        } finally {
            System.clearProperty(OsmTileFetcher.TILES_URL_PROPERTY);
        }
        // Only the demo network, the schedule, the transit vehicles and one events layer are
        // loaded; every other kind counts zero.
        assertEquals("links=62 stops=14 lines=2 transitVehicles=16 events=1 persons=0 households=0 facilities=0"
                + " counts=0 changeEvents=0 vehicles=0 drtVehicles=0 polygons=0 drtAreas=0 annotations=0", summary());
        assertTrue(app.isAnimationPanelVisible(), "the demo events bring up the animation strip");

        DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Delete Loaded Events").doClick());
        // The surrounding spaces keep the match on the events field as a whole word.
        assertTrue(summary().contains(" events=0 "), "Delete Loaded Events");
        assertTrue(summary().startsWith("links=62 stops=14"), "the rest stays");
        assertFalse(app.isAnimationPanelVisible(), "no events, no animation strip");
    }

    @Test
    @Order(5)
    public void workingDirectoryAndScenarioNameDecideWhereFilesGo(@TempDir Path dir) throws Exception {
        // These three preference keys are changed by the menus below; their values are saved first
        // and restored in the finally block, where a key that had no value is removed.
        Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
        String[] keys = {"baseWorkingDirectory", "workingDirectory", WorkingDirectoryStartupDecision.PREF_REMEMBERED_DIRECTORY};
        String[] stored = new String[keys.length];
        for (int i = 0; i < keys.length; i++) stored[i] = prefs.get(keys[i], null);
        try {
            CompletableFuture<Void> chosen = DialogAnswers.when("Set Base Working Directory", DialogAnswers.chooseFile(dir.toFile()));
            CompletableFuture<Void> told = DialogAnswers.when("Working Directory Set", DialogAnswers.close());
            DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Working Directory", "Set/Change...").doClick());
            DialogAnswers.await(chosen);
            DialogAnswers.await(told);
            CompletableFuture<Void> named = DialogAnswers.when("Set Scenario Name", DialogAnswers.input("run A"));
            DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Scenario Name", "Set/Change...").doClick());
            DialogAnswers.await(named);
            assertEquals("run A", scenarioNameShown());

            // Ctrl+S exports into the scenario's folder without asking where.
            CompletableFuture<Void> exported = DialogAnswers.when("Export Successful", DialogAnswers.close());
            // The platform's menu shortcut modifier: Ctrl on most systems, Command on macOS.
            int mask = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
            DemoScenarioTestSupport.onEdt(() -> {
                JRootPane root = app.getRootPane();
                // The action bound to the keystroke is looked up in the root pane's maps and run
                // directly, so no focus or key event is needed.
                Object key = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_S, mask));
                root.getActionMap().get(key).actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, null));
            });
            DialogAnswers.await(exported);
            // The export goes into a folder named after the scenario inside the base directory.
            assertTrue(dir.resolve("run A").resolve("network.xml.gz").toFile().isFile(), "Ctrl+S wrote into the scenario folder");

            // Setting the base directory again leaves the scenario, and so does a blank name.
            chosen = DialogAnswers.when("Set Base Working Directory", DialogAnswers.chooseFile(dir.toFile()));
            told = DialogAnswers.when("Working Directory Set", DialogAnswers.close());
            DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Working Directory", "Set/Change...").doClick());
            DialogAnswers.await(chosen);
            DialogAnswers.await(told);
            // Choosing the base directory again resets the scenario name, so the menu shows Not
            // set again.
            assertEquals("Not set", scenarioNameShown());
            named = DialogAnswers.when("Set Scenario Name", DialogAnswers.input("run B"));
            DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Scenario Name", "Set/Change...").doClick());
            DialogAnswers.await(named);
            assertEquals("run B", scenarioNameShown());
            // A name of one space counts as blank and clears the scenario name.
            named = DialogAnswers.when("Set Scenario Name", DialogAnswers.input(" "));
            DemoScenarioTestSupport.onEdt(() -> DialogAnswers.menuItem(app, "File", "Scenario Name", "Set/Change...").doClick());
            DialogAnswers.await(named);
            assertEquals("Not set", scenarioNameShown());
        } finally {
            for (int i = 0; i < keys.length; i++) {
                if (stored[i] == null) prefs.remove(keys[i]);
                else prefs.put(keys[i], stored[i]);
            }
        }
    }

    private static String scenarioNameShown() {
        // A one-element array carries the text out of the lambda; the first entry of the Scenario
        // Name submenu shows the current name.
        String[] text = new String[1];
        DemoScenarioTestSupport.onEdt(() -> text[0] = ((JMenuItem) ((JMenu) DialogAnswers.menuItem(app, "File", "Scenario Name"))
                .getMenuComponent(0)).getText());
        return text[0];
    }

    /** Counts of what every layer kind holds, summed over the layers of that kind. */
    private static String summary() {
        StringBuilder s = new StringBuilder();
        DemoScenarioTestSupport.onEdt(() -> {
            QuavaRioPanel p = app.getNetworkPanel();
            int stops = 0, lines = 0, transitVehicles = 0;
            for (TransitManager tm : p.getTransitLayers()) {
                // A transit layer adds stops and lines only once its schedule is loaded, and adds
                // vehicles only when it has any.
                if (tm.isTransitScheduleLoaded()) {
                    stops += tm.getTransitSchedule().getFacilities().size();
                    lines += tm.getTransitSchedule().getPtLines().size();
                }
                if (tm.getVehicles() != null) transitVehicles += tm.getVehicles().getVehicles().size();
            }
            int persons = 0, households = 0;
            for (PopulationManager pm : p.getPopulationLayers()) {
                persons += pm.getPopulation().getPersons().size();
                // A population layer without households adds 0.
                households += pm.getHouseholds() == null ? 0 : pm.getHouseholds().size();
            }
            int facilities = 0;
            for (FacilitiesManager fm : p.getFacilitiesLayers()) facilities += fm.getFacilities().getFacilities().size();
            int counts = 0;
            for (CountsManager cm : p.getCountsLayers()) counts += cm.getCounts().getCounts().size();
            int changeEvents = 0;
            for (NetworkLayer nl : p.getNetworkLayerObjects()) changeEvents += nl.getChangeEvents().getEvents().size();
            int drtVehicles = 0;
            // DRT vehicles are summed over every fleet of the app-wide manager, not over layers.
            for (DrtFleet fleet : app.getDrtVehiclesManager().getFleets().values()) drtVehicles += fleet.getVehicles().getVehicles().size();
            // The field order matches the strings compared in the tests; vehicles are read from
            // the panel's single vehicles manager.
            s.append("links=").append(p.getNetwork().getLinks().size())
                    .append(" stops=").append(stops).append(" lines=").append(lines)
                    .append(" transitVehicles=").append(transitVehicles)
                    .append(" events=").append(p.getEventsLayers().stream().filter(e -> e.hasData()).count())
                    .append(" persons=").append(persons).append(" households=").append(households)
                    .append(" facilities=").append(facilities).append(" counts=").append(counts)
                    .append(" changeEvents=").append(changeEvents)
                    .append(" vehicles=").append(p.getVehiclesManager().getVehicles().getVehicles().size())
                    .append(" drtVehicles=").append(drtVehicles)
                    .append(" polygons=").append(p.getPolygonManager().getLayers().stream().mapToInt(l -> l.features.size()).sum())
                    .append(" drtAreas=").append(p.getDrtAreaLayers().stream().mapToInt(a -> a.getPolygons().size()).sum())
                    .append(" annotations=").append(p.getAnnotationManager().getAnnotations().size());
        });
        return s.toString();
    }

    private static File write(Path dir, String name, String content) throws Exception {
        // The content is written as UTF-8, matching the encoding the XML headers declare.
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    /** Starts a load with a completion callback on the EDT and waits for the callback. */
    private static void await(Consumer<Runnable> load) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        DemoScenarioTestSupport.onEdt(() -> load.accept(done::countDown));
        // The callback has to run within 120 s, or the test fails.
        assertTrue(done.await(120, TimeUnit.SECONDS), "load did not finish");
    }

    /** As {@link #await}, for loads that report success. */
    private static void awaitOk(Consumer<Consumer<Boolean>> load) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean ok = new AtomicBoolean();
        DemoScenarioTestSupport.onEdt(() -> load.accept(r -> {
            // A null result counts as a failure, as false does.
            ok.set(Boolean.TRUE.equals(r));
            done.countDown();
        }));
        assertTrue(done.await(120, TimeUnit.SECONDS), "load did not finish");
        assertTrue(ok.get(), "load reported a failure");
    }

    /**
     * Two persons whose activities sit on links of the demo grid, one travelling by car and one by
     * public transport.
     */
    private static final String POPULATION = """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE population SYSTEM "http://www.matsim.org/files/dtd/population_v6.dtd">
            <population>
            	<person id="p1">
            		<plan selected="yes">
            			<activity type="home" link="n1_0-n1_1" x="2683400.0" y="1247400.0" end_time="07:00:00"/>
            			<leg mode="car"/>
            			<activity type="work" link="n1_3-n1_4" x="2684600.0" y="1247400.0"/>
            		</plan>
            	</person>
            	<person id="p2">
            		<plan selected="yes">
            			<activity type="home" link="n0_0-n0_1" x="2683400.0" y="1247000.0" end_time="08:00:00"/>
            			<leg mode="pt"/>
            			<activity type="work" link="n1_2-n2_2" x="2683800.0" y="1247800.0"/>
            		</plan>
            	</person>
            </population>
            """;

    private static final String HOUSEHOLDS = """
            <?xml version="1.0" encoding="UTF-8"?>
            <households xmlns="http://www.matsim.org/files/dtd">
            	<household id="h1">
            		<members><personId refId="p1"/><personId refId="p2"/></members>
            		<income currency="CHF" period="month">6000</income>
            	</household>
            </households>
            """;

    private static final String FACILITIES = """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE facilities SYSTEM "http://www.matsim.org/files/dtd/facilities_v2.dtd">
            <facilities name="demo facilities">
            	<facility id="home_1" x="2683400.0" y="1247400.0" linkId="n1_0-n1_1">
            		<activity type="home"/>
            	</facility>
            	<facility id="work_1" x="2684600.0" y="1247400.0">
            		<activity type="work"><capacity value="50"/></activity>
            	</facility>
            </facilities>
            """;

    /**
     * One count location, on link n1_1-n1_2, with a single hourly value.
     */
    private static final String COUNTS = """
            <?xml version="1.0" encoding="UTF-8"?>
            <counts xmlns="http://www.matsim.org/files/dtd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                    xsi:schemaLocation="http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/counts_v2.xsd" name="demo counts" year="2024">
            	<location refId="n1_1-n1_2" id="C1" name="Station A">
            		<measurements type="volumes" networkMode="car" interval="3600">
            			<value t="25200" val="120.0"/>
            		</measurements>
            	</location>
            </counts>
            """;

    /**
     * One change of the free speed on link n1_1-n1_2.
     */
    private static final String CHANGE_EVENTS = """
            <?xml version="1.0" encoding="UTF-8"?>
            <networkChangeEvents xmlns="http://www.matsim.org/files/dtd">
            	<networkChangeEvent startTime="07:30:00">
            		<link refId="n1_1-n1_2"/>
            		<freespeed type="absolute" value="5.0"/>
            	</networkChangeEvent>
            </networkChangeEvents>
            """;

    /**
     * Two cars, named p1 and p2 like the two persons.
     */
    private static final String CARS = """
            <?xml version="1.0" encoding="UTF-8"?>
            <vehicleDefinitions xmlns="http://www.matsim.org/files/dtd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                    xsi:schemaLocation="http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/vehicleDefinitions_v2.0.xsd">
            	<vehicleType id="car">
            		<capacity seats="4" standingRoomInPersons="0"/>
            		<networkMode networkMode="car"/>
            	</vehicleType>
            	<vehicle id="p1" type="car"/>
            	<vehicle id="p2" type="car"/>
            </vehicleDefinitions>
            """;

    /**
     * Two DRT vehicles, each starting on a demo link and available for the whole day.
     */
    private static final String DRT_VEHICLES = """
            <!DOCTYPE vehicles SYSTEM "http://matsim.org/files/dtd/dvrp_vehicles_v1.dtd">
            <vehicles>
            	<vehicle id="drt0" start_link="n1_1-n1_2" t_0="0.0" t_1="86400.0" capacity="4"/>
            	<vehicle id="drt1" start_link="n2_2-n1_2" t_0="0.0" t_1="86400.0" capacity="4"/>
            </vehicles>
            """;

    private static void waitUntilIdle() throws InterruptedException {
        waitUntilIdle(app);
    }

    /** Waits until no load is running or waiting, checked three times in a row a moment apart. */
    static void waitUntilIdle(QuavaRioGuiApp app) throws InterruptedException {
        // Gives up with a failure after 120 s if the gate never stays quiet.
        long end = System.currentTimeMillis() + 120_000;
        int quiet = 0;
        while (quiet < 3) {
            if (System.currentTimeMillis() > end) fail("loads did not finish");
            Thread.sleep(300);
            boolean[] busy = new boolean[1];
            DemoScenarioTestSupport.onEdt(() -> busy[0] = app.getLoadGate().isBusy());
            // Any busy reading resets the streak, so at least three checks 300 ms apart, about 0.9
            // s, have to find the gate idle one after another.
            quiet = busy[0] ? 0 : quiet + 1;
        }
    }
}
