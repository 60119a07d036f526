package de.quavario.studio.runOnServer;

import java.util.Locale;

/**
 * One row model of the "Jobs on the Server" table: what is known about a run directory
 * in a server jobs folder. The status is derived differently per
 * {@link RemoteRunKind}: SSH/Cloud servers run {@code run.sh} under {@code nohup} and
 * record the exit code on termination, SLURM clusters are asked via
 * {@code squeue}/{@code sacct}. Both end up in the same {@link State} vocabulary.
 *
 * @param state          coarse job state
 * @param detail         free-form text shown next to the state (failure reason, ...), "" if none
 * @param iteration      last {@code ITERATION n BEGINS} found in run.log, {@code null} if none
 * @param sizeKb         total size of the run directory in KB, {@code -1} if unknown
 * @param created        run start as written into {@code job.properties}, "" if absent
 * @param firstIteration plan span copied from {@code job.properties}, {@code null} if absent
 */
public record RemoteJob(
        String runName,
        String label,
        State state,
        String detail,
        Integer iteration,
        Integer firstIteration,
        Integer lastIteration,
        long sizeKb,
        String created) {

    public enum State {
        QUEUED("Queued"),
        RUNNING("Running"),
        FINISHED("Finished"),
        FAILED("Failed"),
        STOPPED("Stopped"),
        ABORTED("Aborted"),
        UNKNOWN("Unknown");

        private final String text;

        State(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }

        /** Whether the run is still queued or running. */
        public boolean isActive() {
            return this == QUEUED || this == RUNNING;
        }
    }

    /**
     * Parse one line of the jobs-overview script output (10 fields separated by
     * {@link RemoteRunScripts#SEP}): name, probe, exitCode, stopped, iteration,
     * sizeKb, firstIteration, lastIteration, created, label.
     *
     * @param slurm true for SLURM clusters (probe = job state), false otherwise (probe = liveness)
     * @return the row, or {@code null} for a line that is not a job line
     */
    public static RemoteJob parse(String line, boolean slurm) {
        if (line == null) {
            return null;
        }
        // The limit of 10 keeps any further '|' inside the label, the last field, instead of
        // splitting it; the CR is removed first because the remote shell may emit CRLF.
        String[] f = line.replace("\r", "").split("\\|", 10);
        // Blank lines, shell noise and a line with an empty name are not job lines and yield null.
        if (f.length < 10 || f[0].isEmpty()) {
            return null;
        }
        String probe = f[1].trim();
        String exit = f[2].trim();
        boolean stopped = "yes".equals(f[3].trim());
        StateAndDetail sd = slurm
                ? interpretSlurm(probe, exit, stopped)
                : interpretDirect(probe, exit, stopped);
        // Field order follows the overview echo: size is f[5] but firstIteration f[6], so the
        // columns are not in record order.
        return new RemoteJob(f[0], f[9].trim(), sd.state, sd.detail,
                intOrNull(f[4]), intOrNull(f[6]), intOrNull(f[7]), longOr(f[5], -1L), f[8].trim());
    }

    private record StateAndDetail(State state, String detail) {
    }

    /** A recorded exit code decides first; otherwise the process probe does. */
    static StateAndDetail interpretDirect(String probe, String exit, boolean stopped) {
        // Any recorded exit code outranks the liveness probe, even if a reused PID happens to look
        // alive.
        if (!exit.isEmpty()) {
            return fromExitCode(exit, stopped);
        }
        switch (probe) {
            case "alive":
                return new StateAndDetail(State.RUNNING, "");
            case "nopid":
                return new StateAndDetail(State.UNKNOWN, "no PID file (started by an older version?)");
            default:
                // Process ended but no exit code was recorded.
                return stopped
                        ? new StateAndDetail(State.STOPPED, "")
                        : new StateAndDetail(State.ABORTED,
                                "ended without an exit code (server restarted, or the process was killed)");
        }
    }

    static StateAndDetail interpretSlurm(String probe, String exit, boolean stopped) {
        // Upper-cased with ROOT so a locale such as Turkish cannot change the letters being
        // compared.
        String s = probe.toUpperCase(Locale.ROOT);
        switch (s) {
            case "PENDING":
            case "CONFIGURING":
            case "REQUEUED":
            case "RESV_DEL_HOLD":
            case "REQUEUE_HOLD":
            case "REQUEUE_FED":
                return new StateAndDetail(State.QUEUED, "waiting in the queue");
            case "SUSPENDED":
                return new StateAndDetail(State.QUEUED, "suspended");
            case "RUNNING":
            case "COMPLETING":
            case "STAGE_OUT":
                return new StateAndDetail(State.RUNNING, "");
            case "COMPLETED":
                // A non-zero recorded exit beats "COMPLETED".
                return !exit.isEmpty() && !exit.equals("0")
                        ? fromExitCode(exit, stopped)
                        : new StateAndDetail(State.FINISHED, "");
            case "CANCELLED":
                // A cancel without our stop marker is reported as such.
                return new StateAndDetail(State.STOPPED, stopped ? "" : "cancelled on the cluster");
            case "TIMEOUT":
            case "DEADLINE":
                return new StateAndDetail(State.FAILED, "time limit reached");
            case "OUT_OF_MEMORY":
                return new StateAndDetail(State.FAILED, "out of memory (raise the memory of the job)");
            case "FAILED":
            case "NODE_FAIL":
            case "BOOT_FAIL":
            case "PREEMPTED":
                // Same rule as COMPLETED: a recorded non-zero code gives a sharper detail than the
                // bare scheduler word, e.g. NODE_FAIL alone becomes "node fail".
                return !exit.isEmpty() && !exit.equals("0")
                        ? fromExitCode(exit, stopped)
                        : new StateAndDetail(State.FAILED, s.toLowerCase(Locale.ROOT).replace('_', ' '));
            default:
                // Past the scheduler's memory (empty probe) a recorded exit code is still the best
                // evidence of the outcome.
                if (!exit.isEmpty()) {
                    return fromExitCode(exit, stopped);
                }
                // "" = the scheduler knows the job id no more; NOJOB = no slurm_job_id file;
                // anything else is a state code not handled above.
                if (s.isEmpty() || s.equals("NOJOB")) {
                    return new StateAndDetail(State.UNKNOWN,
                            s.isEmpty() ? "job not known to the scheduler any more" : "no SLURM job id");
                }
                return new StateAndDetail(State.UNKNOWN, s);
        }
    }

    /** Shared outcome interpretation for a recorded exit code. */
    private static StateAndDetail fromExitCode(String exit, boolean stopped) {
        // Checked before "0", so a stopped run that happened to exit cleanly still shows as
        // STOPPED.
        if (stopped) {
            // A requested stop wins over whatever exit code it caused.
            return new StateAndDetail(State.STOPPED, "");
        }
        if (exit.equals("0")) {
            return new StateAndDetail(State.FINISHED, "");
        }
        String detail = switch (exit) {
            // 137 = 128 + 9 (SIGKILL) and 143 = 128 + 15 (SIGTERM), the shell's encoding of death
            // by signal.
            case "137" -> "exit code 137: killed (often: out of memory)";
            case "143" -> "exit code 143: terminated";
            default -> "exit code " + exit + " (see the log)";
        };
        return new StateAndDetail(State.FAILED, detail);
    }

    /** "1234", "1000 / 3000", or "" when no iteration has run yet. */
    public String progressText() {
        if (iteration == null) {
            return "";
        }
        // Example: iteration 1000 with lastIteration 3000 gives "1000 / 3000".
        return lastIteration == null ? String.valueOf(iteration) : iteration + " / " + lastIteration;
    }

    /** Human-readable size: "512 KB" / "3.2 MB" / "1.4 GB", "" when unknown. */
    public String sizeText() {
        if (sizeKb < 0) {
            return "";
        }
        if (sizeKb < 1024) {
            return sizeKb + " KB";
        }
        // Example: 3355 KB is 3.3 MB; at 1048576 KB and above it switches to GB.
        if (sizeKb < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f MB", sizeKb / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f GB", sizeKb / (1024.0 * 1024.0));
    }

    /** Single status string: "Finished" / "Failed — exit code 143: terminated" ... */
    public String statusText() {
        // Detail may be null when a record is built directly rather than through parse.
        return detail == null || detail.isEmpty() ? state.text() : state.text() + " — " + detail;
    }

    private static Integer intOrNull(String s) {
        try {
            // Any non-number gives null rather than an exception, so one odd field never loses the
            // whole row.
            return s == null || s.isBlank() ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long longOr(String s, long fallback) {
        try {
            return s == null || s.isBlank() ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
