package de.quavario.studio.runOnServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scripts of a run on a SLURM cluster, as the run manager sends them, executed by a local
 * bash. The cluster's sbatch, squeue, sacct and scancel are small local scripts: sbatch runs the
 * job at once and prints the job id, sacct reports a fixed final state per job.
 */
class RemoteRunScriptsTest {

    @TempDir
    Path root;

    private Path fakeBin;

    private String bash(String script) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("bash", "-c", script).directory(root.toFile()).redirectErrorStream(true);
        pb.environment().put("PATH", fakeBin + ":" + System.getenv("PATH"));
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return out;
    }

    private void tool(String name, String body) throws IOException {
        Path f = fakeBin.resolve(name);
        Files.writeString(f, "#!/bin/bash\n" + body + "\n");
        f.toFile().setExecutable(true);
    }

    @Test
    void aSubmittedJobIsListedWithItsOutcomeAndAStoppedOneAsStopped() throws Exception {
        fakeBin = Files.createDirectories(root.resolve("bin"));
        tool("sbatch", "bash \"${@: -1}\" > run.log 2>&1; echo \"$(basename \"$PWD\" | tr -cd 0-9);cluster\"");
        tool("squeue", "exit 0");
        tool("sacct", "case \"$*\" in *'-j 1 '*) echo COMPLETED;; *) echo 'CANCELLED by 1000';; esac");
        tool("scancel", "echo \"$1\" >> " + root.resolve("scancelled.txt"));
        String base = root.resolve("matsim-runs").toString();
        SlurmOptions slurm = new SlurmOptions("short", "", "", 2, 0, "module load java\n");

        String[] commands = {
                "nohup sh -c 'echo ITERATION 4 BEGINS; echo ITERATION 5 BEGINS' > run.log 2>&1 &",
                "sh -c 'exit 3'" };
        for (int i = 0; i < 2; i++) {
            String runName = "matsim-" + (i + 1);
            Path runDir = Files.createDirectories(Path.of(RemoteRunScripts.runDir(base + "/", runName)));
            String script = RemoteRunScripts.runScript(commands[i], slurm, runName);
            assertTrue(script.contains("#SBATCH --mem=1G\n#SBATCH --time=24:00:00\n#SBATCH --partition=short\n"), script);
            // "module" does not exist here: the setup line fails, and the job goes on as on a cluster.
            Files.writeString(runDir.resolve(RemoteRunScripts.RUN_SCRIPT), script);
            assertEquals(String.valueOf(i + 1), bash(RemoteRunScripts.submitCommand(runDir.toString())).trim());
        }
        bash(RemoteRunScripts.stopScript(RemoteRunScripts.runDir(base, "matsim-2"), true));
        assertEquals("2\n", Files.readString(root.resolve("scancelled.txt")));

        List<RemoteJob> jobs = new ArrayList<>();
        for (String line : bash(RemoteRunScripts.overviewScript(base, true)).split("\n")) {
            RemoteJob job = RemoteJob.parse(line, true);
            if (job != null) jobs.add(job);
        }
        assertEquals(2, jobs.size());
        assertEquals("matsim-1", jobs.get(0).runName());
        assertEquals("Finished", jobs.get(0).statusText());
        assertEquals(Integer.valueOf(5), jobs.get(0).iteration());
        assertTrue(jobs.get(0).sizeKb() >= 0);
        assertEquals("Stopped", jobs.get(1).statusText());
        assertEquals("3", Files.readString(root.resolve("matsim-runs/matsim-2/" + RemoteRunScripts.EXIT_CODE)).trim());
    }
}
