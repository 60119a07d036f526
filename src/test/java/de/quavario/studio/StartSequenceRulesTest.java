/*
 * Pins down the pure decision helpers behind startup and session launching by feeding them plain
 * strings, lists, files and a throwaway preferences node, with no window or process started. Each
 * test reads as a truth table: one call per case, with the expected outcome beside it.
 */
package de.quavario.studio;

import de.quavario.studio.QuavaRioGuiApp.OpenGlStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the start sequence and the session commands rest on: the OpenGL trial, the demo tour
 * offer, the remembered working directory, and the commands that start a second instance or a new
 * session.
 */
public class StartSequenceRulesTest {

    @Test
    public void openGlIsTriedOnlyOnWindowsAndWithdrawnAfterAnUnfinishedStart() {
        // A non-Windows name gives OFF even with every flag set.
        assertEquals(OpenGlStart.OFF, QuavaRioGuiApp.openGlStart("Linux", null, true, true, false));
        assertEquals(OpenGlStart.OFF, QuavaRioGuiApp.openGlStart("Windows 11", "false", true, false, false),
                "an explicit property is the user's own choice");
        assertEquals(OpenGlStart.OFF, QuavaRioGuiApp.openGlStart("Windows 11", null, false, false, true),
                "without the opt-in a leftover marker means nothing");
        // An empty property counts as unset, so the opted-in first run is a TRIAL.
        assertEquals(OpenGlStart.TRIAL, QuavaRioGuiApp.openGlStart("Windows 11", "", true, false, false));
        assertEquals(OpenGlStart.CONFIRMED, QuavaRioGuiApp.openGlStart("Windows 10", null, true, true, false));
        // The fifth argument outranks the fourth: the same inputs as the CONFIRMED case plus a
        // leftover marker give FELL_BACK.
        assertEquals(OpenGlStart.FELL_BACK, QuavaRioGuiApp.openGlStart("Windows 10", null, true, true, true),
                "a start that never finished withdraws even a confirmed pipeline");
    }

    @Test
    public void theDemoTourIsOfferedOnlyWhenNothingWasOpened() {
        assertTrue(QuavaRioGuiApp.shouldOfferTourAtStartup(new String[0], List.of(), false));
        // The third flag alone suppresses the offer when nothing is being opened.
        assertFalse(QuavaRioGuiApp.shouldOfferTourAtStartup(new String[0], List.of(), true));
        assertFalse(QuavaRioGuiApp.shouldOfferTourAtStartup(new String[]{"a.msproj"}, List.of(), false));
        // Null arguments are treated like an empty array, so only the file list decides here.
        assertFalse(QuavaRioGuiApp.shouldOfferTourAtStartup(null, List.of(new File("b.msproj")), false));
    }

    @Test
    public void aRememberedContinueSkipsThePromptOnlyForThatExistingDirectory(@TempDir Path dir) throws Exception {
        // The nanoTime suffix gives each run its own node, so remembered values never leak into
        // the real user preferences or another run.
        Preferences prefs = Preferences.userRoot().node("de/quavario/studio/test-" + System.nanoTime());
        try {
            String wd = dir.toString();
            assertFalse(WorkingDirectoryStartupDecision.shouldSkipPrompt(prefs, wd));
            WorkingDirectoryStartupDecision.remember(prefs, wd);
            assertTrue(WorkingDirectoryStartupDecision.shouldSkipPrompt(prefs, wd));
            // The remembered value is matched to the exact path, and a child of it does not count.
            assertFalse(WorkingDirectoryStartupDecision.shouldSkipPrompt(prefs, dir.resolve("other").toString()),
                    "another directory asks again");
            Files.delete(dir);
            assertFalse(WorkingDirectoryStartupDecision.shouldSkipPrompt(prefs, wd), "a vanished directory asks again");
            // Recreating the directory makes the final false come from forget alone, not from the
            // directory being missing.
            Files.createDirectory(dir);
            WorkingDirectoryStartupDecision.forget(prefs);
            assertFalse(WorkingDirectoryStartupDecision.shouldSkipPrompt(prefs, wd));
        } finally {
            // The node is removed even when an assertion fails, so nothing persists past the test.
            prefs.removeNode();
        }
    }

    @Test
    public void newSessionsAndSecondInstancesStartTheRightProgram(@TempDir Path dir) throws Exception {
        File bundle = dir.resolve("QuavaRio.app").toFile();
        String launcherInBundle = new File(bundle, "Contents/MacOS/QuavaRio").getPath();
        assertEquals(bundle, QuavaRioGuiApp.macAppBundleOf(launcherInBundle, "/usr/lib/jvm/17"));
        // The bundle is also found from a Java home nested under Contents/runtime when no launcher
        // path is given.
        assertEquals(bundle, QuavaRioGuiApp.macAppBundleOf(null, new File(bundle, "Contents/runtime/Contents/Home").getPath()));
        assertNull(QuavaRioGuiApp.macAppBundleOf(null, "/usr/lib/jvm/17"));

        File project = dir.resolve("p.msproj").toFile();
        assertEquals(List.of("/usr/bin/open", "-n", "-a", bundle.getAbsolutePath(), "--args", project.getAbsolutePath()),
                QuavaRioGuiApp.secondInstanceCommand(bundle, project));
        // Without a bundle there is no second-instance command, and a null result tells the caller
        // to choose another route.
        assertNull(QuavaRioGuiApp.secondInstanceCommand(null, project));

        // The Mac new-session command is the same open call without --args, because a new session
        // opens no project.
        assertEquals(List.of("/usr/bin/open", "-n", "-a", bundle.getAbsolutePath()),
                QuavaRioGuiApp.newSessionCommand("Mac OS X", launcherInBundle, null, "java", List.of(), "cp", "Main"));
        // The launcher is created as a real file first, so the expectation never depends on a path
        // that does not exist.
        File launcher = Files.createFile(dir.resolve("quavario")).toFile();
        assertEquals(List.of(launcher.getPath()),
                QuavaRioGuiApp.newSessionCommand("Linux", launcher.getPath(), null, "java", List.of(), "cp", "Main"));
        // The fallback keeps only ordinary options in their order, drops the jdwp, javaagent and
        // Xdebug entries, and then appends -cp, the class path and the main class.
        assertEquals(List.of("/jdk/bin/java", "-Xmx4g", "-Dx=y", "-cp", "a.jar:b.jar", "Main"),
                QuavaRioGuiApp.newSessionCommand("Linux", null, "/jdk", "/jdk/bin/java",
                        List.of("-Xmx4g", "-agentlib:jdwp=transport=dt_socket", "-javaagent:x.jar", "-Dx=y", "-Xdebug"),
                        "a.jar:b.jar", "Main"),
                "the new JVM keeps its options but no debugger or agent");
    }
}
