/*
 * A modeless dialog that launches a JAR as a child process with arguments typed by the user and
 * streams the child's merged output into a text area. run builds and starts the command, then a
 * background reader thread drains the output and posts each line to the event thread. The volatile
 * process field is set when a child starts and cleared on the event thread once the reader
 * finishes; it allows one child at a time and is what stop and closeDialog act on. The Run and
 * Stop buttons are toggled together with that field.
 */
package de.quavario.studio;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Runs the custom executable JAR as a child process, {@code java -jar <jar> <arguments>}, in the
 * working directory, and shows its output (standard error merged into standard output).
 */
public class CustomJarRunnerDialog extends JDialog {

    private final String javaExecutable;
    private final String jarPath;
    private final String workingDirectory;
    private final JTextField argumentsField = new JTextField(40);
    private final JTextArea outputArea = new JTextArea(20, 80);
    private final JButton runButton = new JButton("Run");
    private final JButton stopButton = new JButton("Stop");
    /**
     * Non-null from a successful start until the reader thread's final reset; run, stop and
     * closeDialog all decide by it.
     */
    private volatile Process process;

    /**
     * @param javaExecutable   the java launcher used for the child process
     * @param jarPath          the JAR to run
     * @param workingDirectory the child's current directory
     */
    public CustomJarRunnerDialog(Frame owner, String javaExecutable, String jarPath, String workingDirectory) {
        // The false flag makes the dialog modeless, so the owner window stays usable while the JAR
        // runs.
        super(owner, "Run Custom JAR: " + new File(jarPath).getName(), false);
        this.javaExecutable = javaExecutable;
        this.jarPath = jarPath;
        this.workingDirectory = workingDirectory;

        JPanel top = new JPanel(new BorderLayout(5, 5));
        top.add(new JLabel("<html>JAR: " + jarPath + "<br>Working directory: " + workingDirectory + "</html>"),
                BorderLayout.NORTH);
        top.add(new JLabel("Arguments:"), BorderLayout.WEST);
        top.add(argumentsField, BorderLayout.CENTER);
        argumentsField.setToolTipText("Passed after the JAR; separate them by spaces, quote arguments with spaces.");
        // Pressing Enter in the field starts the JAR like the Run button; run ignores it while a
        // child is live.
        argumentsField.addActionListener(e -> run());

        outputArea.setEditable(false);
        outputArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        runButton.addActionListener(e -> run());
        stopButton.addActionListener(e -> stop());
        stopButton.setEnabled(false);
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> closeDialog());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(runButton);
        buttons.add(stopButton);
        buttons.add(closeButton);

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(top, BorderLayout.NORTH);
        content.add(new JScrollPane(outputArea), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);

        // Routing the window's close button through closeDialog keeps the stop-and-confirm step
        // from being skipped.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });
        pack();
        setLocationRelativeTo(owner);
    }

    /** Starts the JAR; its output is appended line by line on the event thread. */
    private void run() {
        if (process != null) return;
        List<String> command = new ArrayList<>(List.of(javaExecutable, "-jar", jarPath));
        // The typed text is split by splitArguments, e.g. -x "a b" becomes two arguments, -x and a
        // b, appended after the JAR path.
        command.addAll(splitArguments(argumentsField.getText()));
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(new File(workingDirectory));
        // With stderr merged, one reader thread drains everything, so the child cannot stall on an
        // unread error pipe.
        pb.redirectErrorStream(true);
        outputArea.append("Command: " + String.join(" ", command) + "\n");
        // The reader thread keeps its own reference, so it is unaffected by the field later being
        // reset to null.
        final Process started;
        try {
            started = pb.start();
        } catch (Exception ex) {
            outputArea.append("Failed to start the JAR: " + ex.getMessage() + "\n");
            return;
        }
        // The field and buttons change only after a successful start; a failed start leaves the
        // dialog ready to try again.
        process = started;
        runButton.setEnabled(false);
        stopButton.setEnabled(true);
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The lambda needs an effectively final copy, since line is reassigned on each
                    // loop pass.
                    final String capturedLine = line;
                    SwingUtilities.invokeLater(() -> outputArea.append(capturedLine + "\n"));
                }
                // End of stream comes when the child closes its output, normally as it exits;
                // waitFor then supplies the exit code.
                int exitCode = started.waitFor();
                SwingUtilities.invokeLater(() -> outputArea.append("Process finished with exit code: " + exitCode + "\n"));
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> outputArea.append("Error: " + ex.getMessage() + "\n"));
            } finally {
                // Runs on the event thread after success or error alike, so Run is enabled again
                // in every case.
                SwingUtilities.invokeLater(() -> {
                    process = null;
                    runButton.setEnabled(true);
                    stopButton.setEnabled(false);
                });
            }
        }, "custom-jar-output").start();
    }

    private void stop() {
        Process p = process;
        if (p != null) {
            outputArea.append("Stopping the process...\n");
            // stop does not clear the field itself; once the child is gone the reader sees end of
            // stream and its finally block does the reset.
            p.destroy();
        }
    }

    /** Closes the dialog; a running JAR is stopped first if the user agrees. */
    private void closeDialog() {
        // With no child running the dialog closes at once; otherwise No keeps it open and the
        // child running.
        if (process != null) {
            int choice = JOptionPane.showConfirmDialog(this, "The JAR is still running. Stop it and close?",
                    "Process Running", JOptionPane.YES_NO_OPTION);
            if (choice != JOptionPane.YES_OPTION) return;
            stop();
        }
        dispose();
    }

    /** Splits on blanks; double quotes group an argument that contains blanks. */
    private static List<String> splitArguments(String text) {
        // A quote toggles inQuotes and sets hasArg, so "" alone still yields an empty argument.
        // Example a "b c" "" gives a, b c and an empty string; quotes inside a word join it, ab"c
        // d"e gives abc de. An unclosed quote takes the rest as one argument, and blank input
        // gives an empty list.
        List<String> args = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        boolean hasArg = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                inQuotes = !inQuotes;
                hasArg = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (hasArg) args.add(cur.toString());
                cur.setLength(0);
                hasArg = false;
            } else {
                cur.append(c);
                hasArg = true;
            }
        }
        if (hasArg) args.add(cur.toString());
        return args;
    }
}
