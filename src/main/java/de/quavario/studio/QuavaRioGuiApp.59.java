/*
 * The main application window and its startup sequence. `main` sets platform and rendering
 * properties, then decides the OpenGL state from three preference keys (`graphics.openglPipeline`,
 * `graphics.openglConfirmed` and the start marker `graphics.openglStarting`). It applies the look
 * and feel, shows a splash screen and builds the window in a SwingWorker; the worker's `done` then
 * finishes the start on the event thread. On macOS, project files handed over before the window
 * exists are buffered under a lock shared with `done`, and later files go to a second instance
 * started with `open -n`. The instance methods also capture style snapshots and invalidate every
 * painter cache so the map is redrawn with the current styles.
 */
package de.quavario.studio;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.studio.demo.DemoTourGuide;
import de.quavario.studio.diffMapPersons.PersonComparisonDialog;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.heatmap.HeatmapManager;
import de.quavario.studio.licensing.LicenseManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StyleSnapshot;
import de.quavario.studio.style.StylerSettings;
import java.awt.Desktop;
import java.awt.GraphicsConfiguration;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The main graphical user interface (GUI) for the QuavaRio application.
 * This class serves as the primary entry point and coordinates all major UI components,
 * including menus, panels, and dialogs.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    // --- Class Dependencies ---
    private final Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
    /**
     * The map panel. `captureStyleSnapshot` and `invalidateAllStyleCaches` reach the painter,
     * heatmap, layers and person comparison through it, so it must be set before either is called.
     */
    private QuavaRioPanel networkPanel;
    /**
     * Status log of the window. `followUpOpenGlStart` and the startup code in `main` append lines
     * to it, each starting with a newline.
     */
    private JTextArea infoTextArea;
    /**
     * Read by `isAnimationPanelVisible`, which fails if this is still null.
     */
    private JPanel animationPanel;

    /**
     * Creates a string of formatted attributes for display in the info panel.
     * It filters out common, already displayed properties.
     *
     * @param attributes The map of custom attributes.
     * @param df         The DecimalFormat to use for number formatting.
     * @return A formatted string of the attributes.
     */
    private String formatAttributes(Map<String, Object> attributes, DecimalFormat df) {
        // Keys are compared in lower case, so the filter list is lower case too.
        return attributes.entrySet().stream()
                .filter(entry -> !Set.of("x", "y", "linkid", "name", "isblockinglane", "length", "freespeed", "capacity", "permlanes", "modes", "from", "to")
                        .contains(entry.getKey().toLowerCase()))
                .map(entry -> {
                    Object val = entry.getValue();
                    // Null values print as the word null, Numbers go through df's pattern and
                    // everything else through toString. For example, with {"Capacity"=900,
                    // "lanes"=2, "tag"=null}, "Capacity" is dropped because its lower-case form is
                    // in the filter set, leaving "lanes=<df-formatted 2>, tag=null" in map
                    // iteration order.
                    String valStr = (val == null) ? "null" : (val instanceof Number) ? df.format(val) : val.toString();
                    return entry.getKey() + "=" + valStr;
                })
                .collect(Collectors.joining(", "));
    }

    /**
     * Scans every line of the schedule in map order and returns the first line whose route map
     * contains the route id. A missing transit manager, a missing schedule or a null id gives null
     * without scanning. The cost grows with the number of lines.
     */
    private Id<PtLine> findParentLineId(Id<PtRoute> routeId) {
        if (getTransitManager() == null
                || getTransitManager().getTransitSchedule() == null
                || routeId == null) {
            return null;
        }
        for (Map.Entry<Id<PtLine>, PtLine> entry : getTransitManager().getTransitSchedule().getPtLines().entrySet()) {
            if (entry.getValue().getRoutes().containsKey(routeId)) {
                return entry.getKey();
            }
        }
        // No line owns the route; callers must handle null here as well as in the early return
        // above.
        return null;
    }


    // --- Private Helper Methods ---
    private String getTitleBase() {
        return "QuavaRio";
    }

    /**
     * Hook for look-and-feel specific visual tuning. Currently switched off.
     */
    private static void applyUiTuning() {
        boolean useTheUItuning = false;
    }

    /**
     * Whether the OpenGL pipeline is to be enabled: only when the stored opt-in
     * is set, the {@code sun.java2d.opengl} property has not been given
     * explicitly, and the operating system is Windows.
     *
     * @param osName           the value of {@code os.name}
     * @param explicitProperty the raw {@code sun.java2d.opengl} property, or
     *                         {@code null} when unset
     * @param preference       the stored "use the OpenGL pipeline" opt-in
     * @return {@code true} when the OpenGL pipeline should be requested at startup
     */
    static boolean shouldEnableOpenGl(String osName, String explicitProperty, boolean preference) {
        // The checks run in order. Without the opt-in nothing else matters. Any non-blank explicit
        // property, even "false", is treated as the user's own choice and never overridden; a
        // blank value counts as unset.
        if (!preference) {
            return false;
        }
        if (explicitProperty != null && !explicitProperty.isBlank()) {
            return false;
        }
        // Lower-casing makes the match case-insensitive, so "Windows 11" gives true. A null name
        // gives false instead of throwing.
        return osName != null && osName.toLowerCase().contains("win");
    }

    /**
     * How the OpenGL pipeline relates to the current start.
     */
    enum OpenGlStart {
        /** Not used for this start. */
        OFF,
        /** Enabled but not yet confirmed. */
        TRIAL,
        /** Confirmed earlier and used by this start. */
        CONFIRMED,
        /** The previous start with the pipeline never finished. */
        FELL_BACK
    }

    /**
     * Whether a start should run with the OpenGL pipeline, and in which state.
     * A start marker that is still set from a previous start means that start
     * did not finish.
     *
     * @param osName           the value of {@code os.name}
     * @param explicitProperty the raw {@code sun.java2d.opengl} property, or
     *                         {@code null} when unset
     * @param preference       the stored "use the OpenGL pipeline" opt-in
     * @param confirmed        the opt-in has been confirmed
     * @param markLeftBehind   a previous start set the marker and never removed it
     * @return how this start relates to the pipeline
     */
    static OpenGlStart openGlStart(String osName, String explicitProperty, boolean preference,
                                   boolean confirmed, boolean markLeftBehind) {
        // OFF is decided first, so a leftover marker is ignored while the opt-in is off. The
        // marker is checked before confirmation: with the opt-in, the confirmation and a leftover
        // marker all set on Windows, the result is FELL_BACK, so even a confirmed pipeline is
        // withdrawn once a start fails to finish.
        if (!shouldEnableOpenGl(osName, explicitProperty, preference)) {
            return OpenGlStart.OFF;
        }
        if (markLeftBehind) {
            return OpenGlStart.FELL_BACK;
        }
        return confirmed ? OpenGlStart.CONFIRMED : OpenGlStart.TRIAL;
    }

    /**
     * Called from `done` only after the window is visible and the license check has passed, so the
     * start marker is cleared only once this start has got that far.
     */
    private void followUpOpenGlStart(OpenGlStart start) {
        switch (start) {
            case TRIAL -> {
                // When not interactive, the question is never asked and keep is false, so a trial
                // start without a user always reverts the opt-in.
                boolean keep = isInteractive() && askToKeepOpenGl();
                // The marker goes in both branches before the decision is written, so the next
                // start is not taken for one that did not finish.
                prefs.remove("graphics.openglStarting");
                if (keep) {
                    prefs.putBoolean("graphics.openglConfirmed", true);
                    infoTextArea.append("\nOpenGL graphics acceleration kept.");
                } else {
                    prefs.putBoolean("graphics.openglPipeline", false);
                    prefs.putBoolean("graphics.openglConfirmed", false);
                    infoTextArea.append("\nOpenGL graphics acceleration switched off again; "
                        + "the next start draws as before.");
                }
                // Flushes now so that the decision reaches the store even if the process ends
                // abruptly afterwards.
                flushPrefs();
            }
            case CONFIRMED -> {
                // Clear the start marker after a short delay.
                Timer clear = new Timer(5000, e -> {
                    prefs.remove("graphics.openglStarting");
                    flushPrefs();
                });
                clear.setRepeats(false);
                clear.start();
            }
            // `main` has already reset the opt-in, the confirmation and the marker before the look
            // and feel was set, so here the user is only informed. The dialog appears only when
            // interactive.
            case FELL_BACK -> {
                infoTextArea.append("\nThe last start with OpenGL graphics acceleration did not "
                    + "finish. It has been switched off; this start draws as before.");
                if (isInteractive()) {
                    JOptionPane.showMessageDialog(this,
                        "The last start with OpenGL graphics acceleration did not finish properly.\n"
                            + "QuavaRio has switched it off and started as before.\n\n"
                            + "You can try it again under Settings > Graphics Acceleration (OpenGL).",
                        "Graphics Acceleration", JOptionPane.WARNING_MESSAGE);
                }
            }
            default -> {
                // Nothing to do for this start.
            }
        }
    }

    /**
     * Asks whether the newly enabled OpenGL pipeline is kept. Without an answer
     * within the countdown it is switched off again.
     */
    private boolean askToKeepOpenGl() {
        // The lambdas must change the remaining seconds, so the count lives in a one-element
        // array. The Swing timer ticks once a second on the event thread while the modal dialog is
        // open. After 20 ticks the count reaches 0, the value is set to the revert option and the
        // dialog is disposed, which makes `setVisible` return. The revert option is also the
        // initial selection.
        String keepOption = "Keep OpenGL";
        String revertOption = "Switch it off";
        JLabel message = new JLabel();
        int[] remaining = {20};
        Runnable text = () -> message.setText(
            "<html>QuavaRio now draws with <b>OpenGL</b> graphics acceleration.<br><br>"
                + "Does everything look right \u2014 the map, menus and dialogs?<br><br>"
                + "Without an answer it is switched off again in <b>" + remaining[0]
                + " s</b> (from the next start on).</html>");
        text.run();
        JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
                                           JOptionPane.DEFAULT_OPTION, null,
                                           new Object[]{keepOption, revertOption},
                                           revertOption);
        javax.swing.JDialog dialog = pane.createDialog(this, "Graphics Acceleration");
        Timer countdown = new Timer(1000, e -> {
            remaining[0]--;
            text.run();
            if (remaining[0] <= 0) {
                pane.setValue(revertOption);
                dialog.dispose();
            }
        });
        // Started before `setVisible` because that call blocks until the modal dialog closes;
        // stopped right after it, so no tick runs once an answer exists.
        countdown.start();
        dialog.setVisible(true);
        countdown.stop();
        // The literal stands on the left because the value may be null or uninitialized when the
        // window is closed without a button. Any such value counts as switching OpenGL off.
        return keepOption.equals(pane.getValue());
    }

    private void flushPrefs() {
        try {
            // A failed write is only logged, so the caller carries on without an exception.
            prefs.flush();
        } catch (java.util.prefs.BackingStoreException e) {
            startupLogger().warn("Could not write the preferences: " + e.getMessage());
        }
    }

    /**
     * The name of the Java 2D pipeline a graphics configuration belongs to,
     * derived from the configuration's class name.
     */
    static String graphicsPipelineName(GraphicsConfiguration config) {
        // Maps class-name prefixes to pipeline names. For example, a class name starting with
        // "WGL" gives "OpenGL", "D3D" gives "Direct3D" and "Win32" gives "software". Any other
        // name is returned unchanged, so an unknown configuration still shows up in the log.
        if (config == null) {
            return "unknown";
        }
        String name = config.getClass().getSimpleName();
        if (name.startsWith("WGL") || name.startsWith("GLX") || name.startsWith("CGL")) {
            return "OpenGL";
        }
        if (name.startsWith("D3D")) {
            return "Direct3D";
        }
        if (name.startsWith("MTL")) {
            return "Metal";
        }
        if (name.startsWith("Win32")) {
            return "software";
        }
        return name;
    }

    /**
     * @param args Command-line arguments.
     */
    public static void main(String[] args) {

        // Lower-cased once and reused for the macOS checks and for `openGlStart`. The macOS
        // properties are set here, before any window or toolkit work.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.application.name", "QuavaRio");
            System.setProperty("apple.awt.application.appearance", "system");
        }

        // Project files opened through the Finder before the application is
        // running are buffered here and opened at the end of the startup.
        final List<File> macOpenFiles = new ArrayList<>();
        // Stays null until `done` registers the finished window. The file handler reads it under
        // the same lock that guards the buffer.
        final AtomicReference<QuavaRioGuiApp> runningApp = new AtomicReference<>();
        if (os.contains("mac") && Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                // The handler may fire before or after startup completes. Names not ending in
                // `.msproj` in any letter case are skipped.
                desktop.setOpenFileHandler(e -> {
                    for (File f : e.getFiles()) {
                        if (!f.getName().toLowerCase().endsWith(".msproj")) {
                            continue;
                        }
                        // Read the registration and buffer the file in one step.
                        QuavaRioGuiApp running;
                        // The lock makes "read the registration and buffer" one step against
                        // `done`'s "drain and register". A file is either added before the drain
                        // or sees the running window; without the lock, a file added between the
                        // drain and the registration would never be opened.
                        synchronized (macOpenFiles) {
                            running = runningApp.get();
                            if (running == null) {
                                macOpenFiles.add(f);
                            }
                        }
                        if (running == null) {
                            continue;
                        }
                        // An instance is already running: open the file in a
                        // second instance, or in this one if that cannot be started.
                        if (!launchSecondInstanceFor(f)) {
                            QuavaRioGuiApp target = running;
                            SwingUtilities.invokeLater(() -> target.openProjectFile(f));
                        }
                    }
                });
            }
        }

        // Essential for Native-like Flat Design on macOS
        System.setProperty("flatlaf.useWindowDecorations", "true");
        System.setProperty("flatlaf.menuBarEmbedded", "false"); // Prevents menu overlapping the title
        System.setProperty("apple.awt.application.appearance", "system");

        // Both properties are set on every platform, before any graphics initialization reads
        // them.
        System.setProperty("sun.java2d.d3d", "true");
        System.setProperty("sun.java2d.noddraw", "true");

        // The same node the `prefs` field uses. Its OpenGL keys feed `openGlStart`, and the same
        // keys are rewritten below and in `followUpOpenGlStart`.
        Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
        OpenGlStart openGlStart = openGlStart(os, System.getProperty("sun.java2d.opengl"),
            prefs.getBoolean("graphics.openglPipeline", false),
            prefs.getBoolean("graphics.openglConfirmed", false),
            prefs.getBoolean("graphics.openglStarting", false));
        // On FELL_BACK the state is reset before `sun.java2d.opengl` could be set, so this start
        // draws without OpenGL. For TRIAL or CONFIRMED the property is set and the marker raised.
        // The marker is cleared later by `followUpOpenGlStart` or by the license-failure path; if
        // the process dies first, it stays behind and the next start is FELL_BACK.
        if (openGlStart == OpenGlStart.FELL_BACK) {
            // The previous start did not finish: withdraw the opt-in.
            prefs.putBoolean("graphics.openglPipeline", false);
            prefs.putBoolean("graphics.openglConfirmed", false);
            prefs.remove("graphics.openglStarting");
        } else if (openGlStart != OpenGlStart.OFF) {
            System.setProperty("sun.java2d.opengl", "true");
            prefs.putBoolean("graphics.openglStarting", true);
        }
        try {
            // Flushing before the window exists puts the marker in the store even if graphics
            // initialization kills the process.
            prefs.flush();
        } catch (java.util.prefs.BackingStoreException ignored) {
        }

        // 1. Load Last Saved Preference
        String savedTheme = prefs.get("theme", "com.formdev.flatlaf.FlatLightLaf");

        // Use look-and-feel window decorations for frames and dialogs
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);

        try {
            // The value "SYSTEM_DEFAULT" selects the platform look and feel; any other value is
            // taken as a look-and-feel class name. Any failure, such as an unknown class, falls
            // back to FlatLightLaf.
            if ("SYSTEM_DEFAULT".equals(savedTheme)) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else {
                UIManager.setLookAndFeel(savedTheme);
            }
        } catch (Exception e) {
            System.err.println("Failed to initialize LaF: " + savedTheme);
            FlatLightLaf.setup();
        }

        applyUiTuning();
        // Route every flat SVG icon through the dark-mode color mapper.
        FlatSVGIcon.ColorFilter.getInstance().setMapper(DARK_ICON_COLOR_MAPPER);

        // Check for Proj4J dependency early
        try {
            // Only loads the class to check that it is present. When it is missing, a warning
            // dialog without a parent is shown and startup continues.
            Class.forName("org.locationtech.proj4j.ProjCoordinate");
        } catch (ClassNotFoundException e) {
            System.err.println("Proj4J library not found in classpath. Coordinate transformations and OSM background will likely not work correctly.");
            JOptionPane.showMessageDialog(null, "Proj4J library not found. OSM background and CRS features may be disabled or incorrect.", "Library Missing", JOptionPane.WARNING_MESSAGE);
        }
        // Shown before the worker starts and disposed in `done`, on success as well as on failure.
        JWindow splashScreen = createAndShowSplashScreen();

        // Used from both threads: the worker prewarms its time check in the background, and `done`
        // runs the startup check on the event thread.
        LicenseManager licenseManager = new LicenseManager();

        // Use a SwingWorker for background initialization (time check + App Construction)
        SwingWorker<QuavaRioGuiApp, Void> worker = new SwingWorker<>() {
            @Override
            protected QuavaRioGuiApp doInBackground() throws Exception {
                // The measured time covers the prewarm and the window construction together.
                long startTime = System.currentTimeMillis();

                licenseManager.prewarmTimeCheck();

                // Initialize GUI app on the background thread
                QuavaRioGuiApp app = new QuavaRioGuiApp(licenseManager);

                // Ensure a minimum splash screen display duration
                long elapsedTime = System.currentTimeMillis() - startTime;
                // Pads the start to 2800 ms. If the prewarm and construction took 1200 ms, the
                // worker sleeps 1600 ms; at 3000 ms the remainder is negative and there is no
                // sleep. An interrupt restores the flag and returns the window early.
                long remainingTime = 2800 - elapsedTime; // 2.8s total splash time
                if (remainingTime > 0) {
                    try {
                        Thread.sleep(remainingTime);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return app;
            }

            @Override
            protected void done() {
                try {
                    // If `doInBackground` threw, `get` rethrows it wrapped in an
                    // ExecutionException, which lands in the catch below and ends the process with
                    // status 1.
                    QuavaRioGuiApp app = get();
                    splashScreen.setVisible(false);
                    splashScreen.dispose();
                    app.setVisible(true);

                    // Read after the window is shown and reported three times: to the log, to
                    // standard output and to the info panel.
                    String pipeline = "Graphics pipeline: "
                            + graphicsPipelineName(app.getGraphicsConfiguration());
                    startupLogger().info(pipeline);
                    System.out.println(pipeline);
                    app.getInfoText().append("\n" + pipeline);

                    // Runs after the window is visible because the check receives the window. On
                    // failure, only the start marker is cleared before exiting;
                    // `followUpOpenGlStart` never runs.
                    boolean licenseOk = licenseManager.startupCheck(app);
                    if (!licenseOk) {
                        // Clear the start marker so the next start is not taken
                        // for one that did not finish.
                        prefs.remove("graphics.openglStarting");
                        app.dispose();
                        System.exit(0);
                        return;
                    }

                    // Follow up on the OpenGL state once the main window is shown.
                    app.followUpOpenGlStart(openGlStart);

                    app.checkAndPromptForWorkingDirectory();

                    // Open a project file named on the command line.
                    if (args.length > 0) {
                        File projectFile = new File(args[0]);
                        if (projectFile.exists() && projectFile.getName().toLowerCase().endsWith(".msproj")) {
                            SwingUtilities.invokeLater(() -> app.openProjectFile(projectFile));
                        }
                    }
                    // Drain the buffered files and register the running app in one step.
                    List<File> bufferedProjectFiles;
                    // Copying, clearing and registering happen under the handler's lock, so every
                    // later file handed over by macOS takes the running-window path.
                    synchronized (macOpenFiles) {
                        bufferedProjectFiles = new ArrayList<>(macOpenFiles);
                        macOpenFiles.clear();
                        runningApp.set(app);
                    }
                    // The first buffered file opens in this window and each further one in its own
                    // instance. Every open is queued on the event thread; the launch results are
                    // not used here.
                    if (!bufferedProjectFiles.isEmpty()) {
                        SwingUtilities.invokeLater(() -> {
                            app.openProjectFile(bufferedProjectFiles.get(0));
                            // Every further file is opened in its own instance.
                            for (File f : bufferedProjectFiles.subList(1, bufferedProjectFiles.size())) {
                                launchSecondInstanceFor(f);
                            }
                        });
                    }
                    app.performUpdateCheck(true);

                    // A fresh local handle to the same node; it shadows the outer `prefs`.
                    Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
                    boolean skipTour = prefs.getBoolean("skipDemoTourAtStartup", false);

                    // The tour is offered only when nothing was opened at startup and it is not
                    // switched off. It starts from a 500 ms one-shot timer on the event thread.
                    if (shouldOfferTourAtStartup(args, bufferedProjectFiles, skipTour)) {
                        Timer tourStartTimer = new Timer(500, e -> {
                            new DemoTourGuide(app).start();
                        });
                        tourStartTimer.setRepeats(false);
                        tourStartTimer.start();
                    }


                } catch (Exception e) {
                    // Any failure in `done`, including one rethrown by `get`, closes the splash,
                    // shows the message and exits with status 1.
                    splashScreen.dispose();
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null, "A critical error occurred during application startup:\n" + e.getMessage(), "Startup Error", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            }
        };

        // Returns at once. From here the start continues on the worker thread and then on the
        // event thread.
        worker.execute(); // Start the background initialization
    }

    /**
     * The logger the startup diagnostics report through, resolved per call.
     */
    private static Logger startupLogger() {
        // Fetched through LogManager on every call instead of being held in a static field.
        return LogManager.getLogger(QuavaRioGuiApp.class);
    }

    /**
     * Finds the enclosing {@code .app} bundle of the given paths, checked in order:
     * first the {@code jpackage.app-path} value, then {@code java.home}.
     *
     * @param jpackageAppPath the value of the {@code jpackage.app-path} property, or {@code null}
     * @param javaHome        the value of the {@code java.home} property, or {@code null}
     * @return the bundle directory, or {@code null} when none is found
     */
    static File macAppBundleOf(String jpackageAppPath, String javaHome) {
        // Tries each candidate in order and walks up its parent chain, the path itself included,
        // returning the first directory whose name ends in `.app`. For example,
        // "/A/X.app/Contents/MacOS/X" yields "/A/X.app". The walk stops when `getParentFile`
        // returns null; null or blank candidates are skipped.
        for (String candidate : new String[]{jpackageAppPath, javaHome}) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            for (File f = new File(candidate); f != null; f = f.getParentFile()) {
                if (f.getName().endsWith(".app")) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The command that starts a new instance of the application bundle
     * ({@code open -n}) and passes it the project file as argument.
     *
     * @param appBundle   the bundle to open
     * @param projectFile the project file to hand over
     * @return the command, or {@code null} when one of the arguments is missing
     */
    static List<String> secondInstanceCommand(File appBundle, File projectFile) {
        if (appBundle == null || projectFile == null) {
            return null;
        }
        // Both paths are made absolute. `-n` forces a new instance, `-a` names the bundle, and
        // everything after `--args` reaches the new process's `main` as `args[0]`, which opens it
        // there.
        return List.of("/usr/bin/open", "-n", "-a", appBundle.getAbsolutePath(),
            "--args", projectFile.getAbsolutePath());
    }

    /**
     * Opens a project file in a second instance of the application.
     *
     * @param projectFile the project file to open
     * @return {@code true} when a second instance was started; {@code false} when
     *         no bundle was found or the command could not be started, in which
     *         case the caller is to open the file here
     */
    static boolean launchSecondInstanceFor(File projectFile) {
        // The bundle is looked up again from system properties on each call.
        List<String> command = secondInstanceCommand(
            macAppBundleOf(System.getProperty("jpackage.app-path"),
                           System.getProperty("java.home")),
            projectFile);
        if (command == null) {
            startupLogger().warn("No application bundle to start a second instance "
                + "from; opening " + projectFile.getName() + " in this window instead.");
            return false;
        }
        try {
            // Starts the process without waiting for it, so only a failure to launch is detected,
            // not whether the new instance opens the file.
            new ProcessBuilder(command).start();
            startupLogger().info("Opening " + projectFile.getName()
                + " in a second QuavaRio instance.");
            return true;
        } catch (IOException e) {
            startupLogger().warn("Could not start a second QuavaRio instance for "
                + projectFile.getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Whether the demo tour is offered once the start has finished. It is not
     * offered when the tour is switched off, or when a file was named on the
     * command line or handed over by macOS.
     *
     * @param args               the command-line arguments
     * @param macOpenFiles       the project files buffered from macOS events
     * @param skipTourPreference whether the tour is switched off
     * @return {@code true} when the start should end with the tour
     */
    static boolean shouldOfferTourAtStartup(String[] args, List<File> macOpenFiles,
                                                    boolean skipTourPreference) {
        // The checks run in order. Null arguments or a null list count as nothing opened.
        if (skipTourPreference) {
            return false;
        }
        if (args != null && args.length > 0) {
            return false;
        }
        return macOpenFiles == null || macOpenFiles.isEmpty();
    }

    public JTextArea getInfoText() {
        return infoTextArea;
    }

    public boolean isAnimationPanelVisible() {
        return animationPanel.isVisible();
    }

    /**
     * Opens a file chooser dialog and saves the current graphic settings to a .mgs file.
     */
    private void saveGraphicSettings() {
        // Shows the save dialog and writes the current settings as JSON through the style mapper
        // after the user confirms a target file.
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Save Graphic Settings As...");
        fc.setFileFilter(new FileNameExtensionFilter("QuavaRio Styler Settings (*.mgs)", "mgs"));
        fc.setSelectedFile(new File("my-styles.mgs"));

        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            // The extension check ignores letter case: "styles" becomes "styles.mgs", while
            // "A.MGS" is kept as it is. The extension is added before the existence check, so the
            // overwrite question concerns the file actually written.
            if (!file.getName().toLowerCase().endsWith(".mgs")) {
                file = new File(file.getParentFile(), file.getName() + ".mgs");
            }
            if (file.exists()) {
                int result = JOptionPane.showConfirmDialog(this, "The file \"" + file.getName() + "\" already exists.\nDo you want to overwrite it?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (result != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // Failures while gathering or writing the settings are printed and shown in a dialog,
            // never thrown to the caller.
            try {
                StylerSettings settings = getSettings();
                getStyleObjectMapper().writeValue(file, settings);
                JOptionPane.showMessageDialog(this, "Graphic settings saved successfully.", "Save Successful", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, "Error saving settings: " + ex.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Captures the current appearance settings, including those of the heatmap,
     * network layers, events layers and person comparison, into a snapshot.
     */
    StyleSnapshot captureStyleSnapshot() {
        // Pairs each extra object with the codec that stores its look. The identity map keys by
        // reference, so distinct objects that are `equals` to each other all keep their own entry.
        // Heatmap stylers and every network and events layer's signal style use BEAN; the person
        // comparison uses its own codec. A missing heatmap or comparison is left out.
        Map<Object, StyleSnapshot.LookCodec> extra = new IdentityHashMap<>();
        HeatmapManager heatmap = networkPanel.getHeatmapManager();
        if (heatmap != null) {
            for (Object styler : heatmap.getSettings().ownStylers()) {
                extra.put(styler, StyleSnapshot.BEAN);
            }
        }
        for (NetworkLayer networkLayer : networkPanel.getNetworkLayerObjects()) {
            extra.put(networkLayer.getSignalStyle(), StyleSnapshot.BEAN);
        }
        for (EventsProcessing run : networkPanel.getEventsLayers()) {
            extra.put(run.getSignalStyle(), StyleSnapshot.BEAN);
        }
        if (networkPanel.getPersonComparisonManager() != null) {
            extra.put(networkPanel.getPersonComparisonManager(),
                PERSON_COMPARISON_LOOK);
        }
        return StyleSnapshot.capture(getSettings(), extra, getStyleObjectMapper());
    }

    /**
     * Writes the look exported by the person comparison as a JSON string and reads it back as a
     * Settings value passed to `applyLook`. The target must be a PersonComparisonManager, or the
     * cast throws.
     */
    private static final StyleSnapshot.LookCodec PERSON_COMPARISON_LOOK =
        new StyleSnapshot.LookCodec() {
            @Override
            public String write(Object target, ObjectMapper mapper) throws Exception {
                return mapper.writeValueAsString(((PersonComparisonManager) target).exportLook());
            }

            @Override
            public void read(Object target, String json, ObjectMapper mapper) throws Exception {
                ((PersonComparisonManager) target).applyLook(
                    mapper.readValue(json,
                        PersonComparisonManager.Settings.class));
            }
        };
    private StylerSettings pendingStyles;

    /**
     * Drops every cached rendering so that the map is redrawn with the
     * current styles.
     */
    void invalidateAllStyleCaches() {
        // Clears every painter cache one by one, so a cache type added to the painter must be
        // added here too, or it keeps drawing old styles.
        QuavaRioPainter painter = networkPanel.getPainter();
        painter.invalidateNodeCache();
        painter.invalidateLinkCache();
        painter.invalidateStopCache();
        painter.invalidateTransitLineCache();
        painter.invalidateTransitLayerCache();
        painter.invalidatePlanActivityCache();
        painter.invalidatePlanLegCache();
        painter.invalidateFacilityCache();
        painter.invalidatePolygonCache();
        painter.invalidateTripLayersCache();
        painter.invalidateLegLayersCache();
        painter.invalidateFlowComparisonCache();
        painter.invalidateDrtLayersCache();
        painter.invalidateNetworkComparisonCache();
        painter.invalidateTransitComparisonCache();
        painter.invalidateXyTimeCache();
        painter.invalidateEventsCaches();
        // The heatmap is told its rules changed and drops its points; without a heatmap this step
        // is skipped.
        HeatmapManager heatmap = networkPanel.getHeatmapManager();
        if (heatmap != null) {
            heatmap.getSettings().ownRulesChanged();
            heatmap.invalidatePoints();
        }
        // Let an open person comparison settings dialog reload its controls.
        PersonComparisonManager personComparison = networkPanel.getPersonComparisonManager();
        // The pattern match binds the window only when it is a PersonComparisonDialog; null or any
        // other window type is skipped.
        if (personComparison != null
                && personComparison.getSettingsWindow()
                instanceof PersonComparisonDialog window) {
            window.reloadControls();
        }
        // The repaint comes last, so the redraw starts from the cleared caches.
        networkPanel.repaint();
    }
}
