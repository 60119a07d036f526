/*
 * Runs the run manager's generated shell scripts in a local bash whose PATH puts a temp bin
 * directory first, then parses the overview output into RemoteJob rows. The first test writes fake
 * sbatch, squeue, sacct and scancel tools there, submits two runs, stops the second and checks the
 * status parsed for each. The second test drives the SSH run dialog through reflection. It uses a
 * Mockito spy whose session, SFTP channel and remote exec are served by the local file system and
 * bash, while a daemon thread answers every option pane with Yes. Each test must set fakeBin
 * before its first bash call.
 */
package de.quavario.studio.runOnServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;

import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.licensing.LicenseManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scripts of a run, as the run manager sends them, executed by a local bash. The cluster's
 * sbatch, squeue, sacct and scancel are small local scripts: sbatch runs the job at once and prints
 * the job id, sacct reports a fixed final state per job.
 */
class RemoteRunScriptsTest {

    @TempDir
    Path root;

    /**
     * Directory put at the front of PATH by bash(); the dialog test points it at the temp root,
     * which holds no tools.
     */
    private Path fakeBin;

    private String bash(String script) throws IOException, InterruptedException {
        // Runs in the temp root so relative files such as run.log land there; stderr is merged
        // into the returned text.
        ProcessBuilder pb = new ProcessBuilder("bash", "-c", script).directory(root.toFile()).redirectErrorStream(true);
        pb.environment().put("PATH", fakeBin + ":" + System.getenv("PATH"));
        Process p = pb.start();
        // Output is read to its end before waitFor, so the process does not stall on a full pipe.
        // A run longer than 30 s fails the assertion.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return out;
    }

    private void tool(String name, String body) throws IOException {
        Path f = fakeBin.resolve(name);
        Files.writeString(f, "#!/bin/bash\n" + body + "\n");
        // Without the executable bit, bash would not run the file it finds on PATH.
        f.toFile().setExecutable(true);
    }

    @Test
    void aSubmittedJobIsListedWithItsOutcomeAndAStoppedOneAsStopped() throws Exception {
        fakeBin = Files.createDirectories(root.resolve("bin"));
        // The fake sbatch runs its last argument, the job script, at once. It prints the digits of
        // the working directory's name plus ";cluster": for matsim-2 that is "2;cluster", and the
        // submit command's output must leave only "2".
        tool("sbatch", "bash \"${@: -1}\" > run.log 2>&1; echo \"$(basename \"$PWD\" | tr -cd 0-9);cluster\"");
        tool("squeue", "exit 0");
        // Prints COMPLETED when the arguments contain "-j 1 " and 'CANCELLED by 1000' otherwise,
        // so job 1 reads as finished and job 2 as cancelled.
        tool("sacct", "case \"$*\" in *'-j 1 '*) echo COMPLETED;; *) echo 'CANCELLED by 1000';; esac");
        // Each scancel appends its first argument to scancelled.txt, which the stop check reads
        // back.
        tool("scancel", "echo \"$1\" >> " + root.resolve("scancelled.txt"));
        String base = root.resolve("matsim-runs").toString();
        // The asserted header shows partition short together with --mem=1G and --time=24:00:00 for
        // these values.
        SlurmOptions slurm = new SlurmOptions("short", "", "", 2, 0, "module load java\n");

        // Run 1 starts a background job that logs iterations 4 and 5. Run 2 exits with code 3,
        // which later appears in its exit-code file.
        String[] commands = {
                "nohup sh -c 'echo ITERATION 4 BEGINS; echo ITERATION 5 BEGINS' > run.log 2>&1 &",
                "sh -c 'exit 3'" };
        for (int i = 0; i < 2; i++) {
            String runName = "matsim-" + (i + 1);
            // The base is given with a trailing slash here and without one in the stop and
            // overview calls; all three must name the same directory, as the exit-code path read
            // below shows.
            Path runDir = Files.createDirectories(Path.of(RemoteRunScripts.runDir(base + "/", runName)));
            String script = RemoteRunScripts.runScript(commands[i], slurm, runName);
            assertTrue(script.contains("#SBATCH --mem=1G\n#SBATCH --time=24:00:00\n#SBATCH --partition=short\n"), script);
            // "module" does not exist here: the setup line fails, and the job goes on as on a cluster.
            Files.writeString(runDir.resolve(RemoteRunScripts.RUN_SCRIPT), script);
            // Job ids follow the run directory names, so run i+1 is submitted as job i+1.
            assertEquals(String.valueOf(i + 1), bash(RemoteRunScripts.submitCommand(runDir.toString())).trim());
        }
        bash(RemoteRunScripts.stopScript(RemoteRunScripts.runDir(base, "matsim-2"), true));
        // Stopping matsim-2 must cancel job 2 alone, leaving exactly one line "2".
        assertEquals("2\n", Files.readString(root.resolve("scancelled.txt")));

        List<RemoteJob> jobs = new ArrayList<>();
        // Lines for which RemoteJob.parse returns null are dropped. Exactly two jobs must remain,
        // in run order.
        for (String line : bash(RemoteRunScripts.overviewScript(base, true)).split("\n")) {
            RemoteJob job = RemoteJob.parse(line, true);
            if (job != null) jobs.add(job);
        }
        assertEquals(2, jobs.size());
        assertEquals("matsim-1", jobs.get(0).runName());
        assertEquals("Finished", jobs.get(0).statusText());
        // 5 is the last ITERATION line that run 1 wrote to its log.
        assertEquals(Integer.valueOf(5), jobs.get(0).iteration());
        assertTrue(jobs.get(0).sizeKb() >= 0);
        assertEquals("Stopped", jobs.get(1).statusText());
        // The stopped run still records its own exit code of 3.
        assertEquals("3", Files.readString(root.resolve("matsim-runs/matsim-2/" + RemoteRunScripts.EXIT_CODE)).trim());
    }

    @Test
    void aServerRunStartedByTheDialogIsListedAsRunningAndStopJobStopsIt() throws Exception {
        // The dialog needs a non-headless AWT; this property is set for the whole JVM.
        System.setProperty("java.awt.headless", "false");
        // No fake tools here: bash sees the temp root ahead of the real PATH.
        fakeBin = root;
        Path jar = Files.writeString(root.resolve("model.jar"), "jar");
        Path base = root.resolve("matsim-runs");
        // The one-element array lets the EDT lambda hand the constructed dialog back to this
        // thread.
        RemoteSSHRunDialog[] d = new RemoteSSHRunDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            try { d[0] = new RemoteSSHRunDialog(new QuavaRioGuiApp(new LicenseManager()), RemoteRunKind.SSH_SERVER); }
            catch (Exception e) { throw new IllegalStateException(e); }
        });
        String[][] fields = {{"hostField", "server"}, {"passwordField", "secret"}, {"jarPathField", jar.toString()},
                {"workDirField", root.toString()}, {"remoteDirField", base.toString()},
                {"runCommandField", "nohup sleep 60 > run.log 2>&1 &"}};
        // Fills the dialog's private text fields by reflection. The run command sleeps 60 s in the
        // background, so the run is still alive when it is listed.
        for (String[] f : fields) ((JTextField) field(d[0], f[0])).setText(f[1]);
        // The server is the local bash and file system; the dialog's message and confirm dialogs are answered with OK/Yes.
        Session session = mock(Session.class);
        ChannelSftp sftp = mock(ChannelSftp.class);
        doReturn(sftp).when(session).openChannel("sftp");
        Path[] cd = new Path[1];
        // cd records the remote directory. Both put variants then copy into it, one from a local
        // path and one from a stream.
        doAnswer(i -> cd[0] = Path.of((String) i.getArgument(0))).when(sftp).cd(anyString());
        doAnswer(i -> Files.copy(Path.of((String) i.getArgument(0)), cd[0].resolve((String) i.getArgument(1))))
                .when(sftp).put(anyString(), anyString(), any(SftpProgressMonitor.class));
        doAnswer(i -> Files.copy((InputStream) i.getArgument(0), cd[0].resolve((String) i.getArgument(1))))
                .when(sftp).put(any(InputStream.class), anyString());
        // startJob and stopSelectedJob are invoked on this spy, so their calls to openSession and
        // execAndWait reach the stubs. execAndWait runs its second argument, the command text, in
        // the local bash.
        RemoteSSHRunDialog dialog = spy(d[0]);
        doReturn(session).when(dialog).openSession();
        doAnswer(i -> bash(i.getArgument(1))).when(dialog).execAndWait(any(), anyString());
        Thread answers = new Thread(() -> {
            // Every 100 ms, each showing JDialog whose first content component is a JOptionPane
            // gets YES_OPTION set, which answers confirms with Yes and messages with OK.
            while (true) {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof JDialog j && j.getContentPane().getComponent(0) instanceof JOptionPane o)
                        SwingUtilities.invokeLater(() -> o.setValue(JOptionPane.YES_OPTION));
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if the interrupt below is never
        // reached.
        answers.setDaemon(true);
        answers.start();
        // Mockito copies the wrapped dialog's field values into the spy, so this is the table of
        // the dialog on screen.
        JTable table = (JTable) field(dialog, "jobTable");
        try {
            call(dialog, "startJob");
            // status waits until the single row shows the expected text and selects that row,
            // which stopSelectedJob then acts on.
            assertEquals("Running", status(table, "Running"));
            call(dialog, "stopSelectedJob");
            assertEquals("Stopped", status(table, "Stopped"));
        } finally {
            // Later tests in this JVM answer their own dialogs.
            answers.interrupt();
            // Disposes the original dialog and its owner, the QuavaRioGuiApp window created for
            // it.
            SwingUtilities.invokeAndWait(() -> { d[0].dispose(); ((Window) d[0].getOwner()).dispose(); });
        }
        // The only run directory under base is the one startJob created.
        Path runDir = Files.list(base).findFirst().orElseThrow();
        long pid = Long.parseLong(Files.readString(runDir.resolve(RemoteRunScripts.JAVA_PID)).trim());
        // The process recorded under JAVA_PID must no longer exist after the stop.
        assertTrue(ProcessHandle.of(pid).isEmpty());
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // Looks fields up on RemoteSSHRunDialog itself, because the spy's class is a subclass and
        // its getDeclaredField would not find them.
        java.lang.reflect.Field f = RemoteSSHRunDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void call(RemoteSSHRunDialog dialog, String method) throws Exception {
        java.lang.reflect.Method m = RemoteSSHRunDialog.class.getDeclaredMethod(method);
        m.setAccessible(true);
        // Runs the private method on the EDT and waits; a reflection failure is rethrown as
        // IllegalStateException.
        SwingUtilities.invokeAndWait(() -> {
            try { m.invoke(dialog); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        });
    }

    /** The status of the only run once the overview shows the expected one (or after 20 s), with that row selected. */
    private static String status(JTable table, String expected) throws Exception {
        String[] s = new String[1];
        // Up to 100 polls 200 ms apart, 20 s in all. Returns the last value seen, or null if the
        // table never had exactly one row.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                s[0] = table.getRowCount() == 1 ? String.valueOf(table.getValueAt(0, 1)) : null;
                // Selecting row 0 makes this run the target of a following stopSelectedJob.
                if (s[0] != null) table.setRowSelectionInterval(0, 0);
            });
            if (expected.equals(s[0])) break;
        }
        return s[0];
    }
}
