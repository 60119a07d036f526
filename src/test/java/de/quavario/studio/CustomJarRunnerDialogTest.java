/*
 * Builds a small runnable JAR at test time and runs it through CustomJarRunnerDialog, then reads
 * the dialog's output area. The compiled program prints its arguments, prints its working
 * directory name to stderr, and exits with code 3. The test checks that all three reach the
 * dialog's output area.
 */
package de.quavario.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Run a custom JAR: the JAR runs as a child process in the working directory, its output shown. */
class CustomJarRunnerDialogTest {

    @TempDir
    Path dir;

    @Test
    void theJarRunsWithTheTypedArgumentsInTheWorkingDirectory() throws Exception {
        // Swing windows cannot be created in headless mode, so the property is set before any
        // dialog is built.
        System.setProperty("java.awt.headless", "false");
        // The program joins its arguments with "|" so that argument boundaries show in the output.
        // It prints the name of its working directory to stderr and exits with 3, so the exit code
        // is not the default 0.
        Path src = Files.writeString(dir.resolve("Hello.java"),
                "public class Hello { public static void main(String[] a) {"
                        + " System.out.println(\"args=\" + String.join(\"|\", a));"
                        + " System.err.println(\"dir=\" + new java.io.File(\".\").getAbsoluteFile().getParentFile().getName());"
                        + " System.exit(3); } }");
        // The system compiler returns 0 on success, and the class file lands in dir next to the
        // source.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Hello");
        Path jar = dir.resolve("hello.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("Hello.class"));
            Files.copy(dir.resolve("Hello.class"), (OutputStream) out);
        }
        Path work = Files.createDirectories(dir.resolve("scenario"));
        // The child process uses the java launcher of the JVM running the test.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();

        // The references carry the dialog and its output area out of the lambda that runs on the
        // event thread.
        AtomicReference<CustomJarRunnerDialog> dialog = new AtomicReference<>();
        AtomicReference<JTextArea> output = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            CustomJarRunnerDialog d = new CustomJarRunnerDialog(null, java, jar.toString(), work.toString());
            dialog.set(d);
            List<Component> all = new ArrayList<>();
            collect(d.getContentPane(), all);
            for (Component c : all) {
                // Every text field gets the same input. The quoted part must reach the program as
                // the single argument "two three", giving args=one|two three.
                if (c instanceof JTextField f) f.setText("one \"two three\"");
                if (c instanceof JTextArea a) output.set(a);
            }
            for (Component c : all) {
                // Clicking Run starts the child process asynchronously, so the output is polled
                // below instead of being read right away.
                if (c instanceof AbstractButton b && "Run".equals(b.getText())) b.doClick();
            }
        });
        try {
            // Polls every 50 ms for up to 30 s, reading the text area on the event thread each
            // time, until the finish line appears.
            long deadline = System.currentTimeMillis() + 30_000;
            String text = "";
            while (!text.contains("Process finished")) {
                assertTrue(System.currentTimeMillis() < deadline, "no end of the process in: " + text);
                Thread.sleep(50);
                AtomicReference<String> now = new AtomicReference<>();
                SwingUtilities.invokeAndWait(() -> now.set(output.get().getText()));
                text = now.get();
            }
            assertTrue(text.contains("args=one|two three\n"), text);
            // "scenario" is the name of the work directory, so this line shows the process ran
            // there rather than in the test's own directory.
            assertTrue(text.contains("dir=scenario\n"), text);
            assertTrue(text.contains("Process finished with exit code: 3"), text);
        } finally {
            // The dialog is disposed on the event thread even when an assertion fails.
            SwingUtilities.invokeAndWait(() -> dialog.get().dispose());
        }
    }

    /**
     * Adds every component under root to the list, depth first, at any nesting level.
     */
    private static void collect(Container root, List<Component> all) {
        for (Component c : root.getComponents()) {
            all.add(c);
            if (c instanceof Container inner) collect(inner, all);
        }
    }
}
