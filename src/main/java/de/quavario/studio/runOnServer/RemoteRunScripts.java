package de.quavario.studio.runOnServer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;

/**
 * Builder of every remote script the GUI sends to a server - pure string construction.
 * Anything variable that must stay one shell word is escaped with {@link #quote}.
 *
 * <p>Layout of one run on the server:
 * <pre>
 * &lt;base&gt;/                               e.g. matsim-runs (relative to the remote home)
 *   &lt;jobname&gt;/                            one directory per run
 *     run.sh                                  the start script
 *     run.log / java.pid / exit_code          output, PID and exit status of the run
 *     stopped                                 marker: a stop was requested
 *     slurm_job_id                            the SLURM job id (scheduler-managed runs only)
 *     job.properties / inputs.txt             provenance (label, timestamps, inputs)
 *   .jars/&lt;shortsha&gt;-&lt;name&gt;               cross-run jar cache
 * </pre>
 * Most single-run scripts take {@code runDir} - the full path of that one run directory.</p>
 */
public final class RemoteRunScripts {

    // === Directories and markers on the remote side ===========================

    /** Run script inside a job directory. */
    public static final String RUN_SCRIPT = "run.sh";

    /** Output of the run inside a job directory. */
    public static final String RUN_LOG = "run.log";

    /** PID of the java process, written by run.sh. */
    public static final String JAVA_PID = "java.pid";

    /** Exit status of the finished run, written after the java process ends. */
    public static final String EXIT_CODE = "exit_code";

    /** Stop marker inside a job directory, created by the stop script. */
    public static final String STOPPED = "stopped";

    /** SLURM job id inside a job directory (scheduler-managed runs only). */
    public static final String SLURM_JOB_ID = "slurm_job_id";

    /** Provenance file: label, created, kind, jar, config, iteration span. */
    public static final String JOB_PROPERTIES = "job.properties";

    /** List of the uploaded input files. */
    public static final String INPUTS = "inputs.txt";

    /** Cross-run jar cache directory on the server. */
    public static final String JAR_CACHE = ".jars";

    /** Bookkeeping file names of a job directory. */
    public static final Set<String> BOOKKEEPING = Set.of(
            RUN_SCRIPT, JAVA_PID, EXIT_CODE, STOPPED, SLURM_JOB_ID, JOB_PROPERTIES, INPUTS);

    /** Field separator of the overview line. */
    static final char SEP = '|';

    private RemoteRunScripts() {
    }

    /** Single-quotes a string as one shell word, escaping embedded single quotes. */
    public static String quote(String s) {
        // Example: it's becomes 'it'\''s': close the quote, an escaped quote, reopen.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /** Base directory normalized for shell use: "~" and empty become ".", a leading "~/" and trailing slashes are dropped. */
    public static String normalizeBase(String dir) {
        String d = dir == null ? "" : dir.trim();
        if (d.equals("~") || d.isEmpty()) {
            return ".";
        }
        if (d.startsWith("~/")) {
            d = d.substring(2);
        }
        // Stops at length 1 so "/" stays the root instead of becoming empty.
        while (d.length() > 1 && d.endsWith("/")) {
            d = d.substring(0, d.length() - 1);
        }
        // After stripping "~/", "~/" itself leaves an empty string, mapped to "." here.
        return d.isEmpty() ? "." : d;
    }

    /** Full path of a run directory inside the base directory. */
    public static String runDir(String base, String runName) {
        String b = normalizeBase(base);
        // With "." the run name stands alone, so paths read "job" not "./job".
        return b.equals(".") ? runName : b + "/" + runName;
    }

    private static final DateTimeFormatter RUN_NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Default run-directory name: start time, followed by a slug of the label.
     *
     * @param label free-text label; reduced to a filesystem- and shell-safe slug, may be empty
     */
    public static String newRunName(String label, LocalDateTime start) {
        // Example: "  My Run #2!! " becomes "my-run-2-"; the last step drops the trailing dash,
        // giving "my-run-2". Leading dots are removed too, so the name never turns hidden.
        String slug = label == null ? ""
                : label.trim().toLowerCase()
                        .replaceAll("[^a-z0-9._-]+", "-")
                        .replaceAll("-{2,}", "-")
                        .replaceAll("^[-.]+|-+$", "");
        if (slug.length() > 40) {
            // Cutting at 40 can leave a trailing dash, removed again here.
            slug = slug.substring(0, 40).replaceAll("-+$", "");
        }
        String time = RUN_NAME_TIME.format(start);
        // Example: start 2024-01-02 03:04:05 with slug "a" gives "20240102-030405-a".
        return slug.isEmpty() ? time : time + "-" + slug;
    }

    /**
     * Guard rails for a run-folder name: no path separators, no traversal,
     * no leading dot.
     *
     * @return the name unchanged
     * @throws IllegalArgumentException when the name must be rejected
     */
    static String checkRunName(String runName) {
        // These rules protect deleteScript: a traversal or a slash would let "rm -rf" leave the
        // jobs folder.
        if (runName == null || runName.isEmpty()
                || runName.equals(".") || runName.equals("..")
                || runName.contains("/")
                || runName.startsWith(".")) {
            throw new IllegalArgumentException("Not a run directory name: " + runName);
        }
        return runName;
    }

    /**
     * The java command of a job, without {@code &} or output redirection.
     *
     * @param heapGb   memory cap in GB, {@code null} = plain {@code java} without {@code -Xmx}
     * @param jarName  jar file name inside the job directory
     * @param runClass main class of a thin jar, blank = fat jar ({@code -jar})
     * @param config   config file argument, blank = none
     * @param args     additional command line parameters, blank = none
     */
    public static String javaCommand(Integer heapGb, String jarName, String runClass, String config, String args) {
        StringBuilder sb = new StringBuilder("java");
        if (heapGb != null) {
            sb.append(" -Xmx").append(heapGb).append('G');
        }
        String cls = runClass == null ? "" : runClass.trim();
        // A thin jar needs -cp plus the main class; a blank class means the jar's manifest picks
        // it.
        sb.append(cls.isEmpty() ? " -jar " : " -cp ").append(jarName);
        if (!cls.isEmpty()) {
            sb.append(' ').append(cls);
        }
        if (config != null && !config.isBlank()) {
            // Config and args are appended unquoted, so the caller's text is taken as shell words
            // as written.
            sb.append(' ').append(config.trim());
        }
        if (args != null && !args.isBlank()) {
            sb.append(' ').append(args.trim());
        }
        return sb.toString();
    }

    /**
     * Cache file name for a jar under {@code .jars/} - the sha256 prefix keeps two
     * different jars with the same name apart.
     *
     * @param sha256Hex hex sha256 of the jar
     */
    public static String cachedJarName(String sha256Hex, String jarName) {
        // 16 hex characters = 64 bits of the hash; a shorter input is used whole.
        return sha256Hex.substring(0, Math.min(16, sha256Hex.length())) + "-" + jarName;
    }

    /**
     * The content of run.sh: it runs java in the background, records its PID, waits
     * for it and writes its exit code. For scheduler runs, {@code #SBATCH} directives
     * and the setup lines come first.
     *
     * @param javaCommand command of {@link #javaCommand}
     * @param slurm       resources and setup lines for scheduler runs; {@code null} = server mode
     * @param jobName     name of the run - for the scheduler's queue listing (SLURM)
     */
    public static String runScript(String javaCommand, SlurmOptions slurm, String jobName) {
        StringBuilder sb = new StringBuilder();
        sb.append("#!/bin/bash\n");
        if (slurm != null) {
            sb.append("#SBATCH --job-name=").append(slurmJobName(jobName)).append('\n');
            // Relative to the submit directory, so sbatch writes the log where the overview script
            // looks for run.log.
            sb.append("#SBATCH --output=").append(RUN_LOG).append('\n');
            sb.append("#SBATCH --nodes=1\n");
            sb.append("#SBATCH --ntasks=1\n");
            sb.append("#SBATCH --cpus-per-task=").append(slurm.cpus()).append('\n');
            sb.append("#SBATCH --mem=").append(slurm.memoryGb()).append("G\n");
            sb.append("#SBATCH --time=").append(slurm.timeLimit()).append('\n');
            if (!slurm.partition().isEmpty()) {
                sb.append("#SBATCH --partition=").append(slurm.partition()).append('\n');
            }
            if (!slurm.account().isEmpty()) {
                sb.append("#SBATCH --account=").append(slurm.account()).append('\n');
            }
        }
        sb.append("# Written by QuavaRio (Run MATSim on Server).\n");
        // SLURM_SUBMIT_DIR under sbatch, otherwise the directory of the script.
        sb.append("cd \"${SLURM_SUBMIT_DIR:-$(dirname \"$0\")}\" || exit 1\n");
        if (slurm != null && !slurm.setupLines().isEmpty()) {
            sb.append(slurm.setupLines().replace("\r", "")).append('\n');
        }
        // Stale markers from earlier attempts must not misclassify this one.
        sb.append("rm -f ").append(EXIT_CODE).append(' ').append(STOPPED).append('\n');
        // Record the PID, then wait for exactly this java and record its exit code.
        sb.append(stripBackgrounding(javaCommand)).append(" &\n");
        sb.append("echo $! > ").append(JAVA_PID).append('\n');
        sb.append("wait $!\n");
        sb.append("code=$?\n");
        sb.append("echo $code > ").append(EXIT_CODE).append('\n');
        sb.append("exit $code\n");
        return sb.toString();
    }

    /** Remove a leading nohup and trailing backgrounding/redirection from a java command. */
    static String stripBackgrounding(String javaCommand) {
        String c = javaCommand == null ? "" : javaCommand.trim();
        if (c.startsWith("nohup ")) {
            c = c.substring("nohup ".length()).trim();
        }
        if (c.endsWith("&")) {
            c = c.substring(0, c.length() - 1).trim();
        }
        // Drops only a trailing "> file 2>&1"; other redirections are kept as written.
        return c.replaceAll("\\s*>\\s*\\S+\\s+2>&1\\s*$", "");
    }

    /** Job name for the scheduler: characters outside [A-Za-z0-9._-] become "_". */
    private static String slurmJobName(String jobName) {
        String n = jobName == null ? "" : jobName.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() ? "matsim" : n;
    }

    // === Control and overview scripts ==========================================

    /**
     * Start script for servers: start run.sh detached under {@code nohup} with its
     * output in run.log, and print "started". SLURM runs {@link #submitCommand submit}
     * instead.
     */
    public static String startCommand(String runDir) {
        return "cd " + quote(runDir) + " || exit 1\n"
                + "nohup bash run.sh > run.log 2>&1 < /dev/null &\n"
                + "echo started\n";
    }

    /**
     * Submit script for scheduler runs: {@code sbatch} the uploaded run.sh, record the
     * job id in {@link #SLURM_JOB_ID} and print it.
     */
    public static String submitCommand(String runDir) {
        return "cd " + quote(runDir) + " || exit 1\n"
                + "id=$(sbatch --parsable run.sh) || exit 1\n"
                + "id=${id%%;*}\n"
                + "echo \"$id\" > " + SLURM_JOB_ID + "\n"
                + "echo \"$id\"\n";
    }

    /**
     * Overview script over all job directories of a jobs folder. Emits one line per
     * directory: {@code name|probe|exitcode|stopped|iteration|sizekb|firstIteration|lastIteration|created|label}
     * (probe: alive/dead/nopid for server runs; for SLURM runs the scheduler state word,
     * nojob when there is no job id file, or empty when the scheduler reports nothing).
     *
     * @param slurm true: probe the scheduler ({@code squeue}, falling back to
     *              {@code sacct}) instead of the local PID
     */
    public static String overviewScript(String base, boolean slurm) {
        StringBuilder sb = new StringBuilder();
        // A missing jobs folder is no error: exit 0 with no lines means "no jobs".
        sb.append("cd ").append(quote(normalizeBase(base))).append(" 2>/dev/null || exit 0\n");
        sb.append("for d in */; do\n");
        sb.append("  [ -d \"$d\" ] || continue\n");
        sb.append("  n=${d%/}\n");
        sb.append("  ec=$(cat \"$n/").append(EXIT_CODE).append("\" 2>/dev/null | tr -cd '0-9')\n");
        sb.append("  st=no; [ -f \"$n/").append(STOPPED).append("\" ] && st=yes\n");
        if (slurm) {
            // Underscore is allowed so array job ids such as 123_4 survive.
            sb.append("  j=$(cat \"$n/").append(SLURM_JOB_ID).append("\" 2>/dev/null | tr -cd '0-9_')\n");
            // No job id file vs. unknown to the scheduler - two different probes.
            sb.append("  if [ -z \"$j\" ]; then pr=nojob; else\n");
            sb.append("    pr=$(squeue -h -j \"$j\" -o %T 2>/dev/null | head -n 1)\n");
            // squeue forgets finished jobs quickly; sacct still knows their final state.
            sb.append("    [ -n \"$pr\" ] || pr=$(sacct -n -X -P -j \"$j\" -o State 2>/dev/null | head -n 1)\n");
            // Keeps only the first word, e.g. "CANCELLED by 1000" becomes CANCELLED.
            sb.append("    pr=$(printf '%s' \"$pr\" | awk '{print $1}')\n");
            sb.append("  fi\n");
        } else {
            sb.append("  p=$(cat \"$n/").append(JAVA_PID).append("\" 2>/dev/null | tr -cd '0-9')\n");
            // kill -0 only tests that the PID exists; after a reboot a reused PID can look alive.
            sb.append("  if [ -z \"$p\" ]; then pr=nopid; elif kill -0 \"$p\" 2>/dev/null; then pr=alive; else pr=dead; fi\n");
        }
        sb.append("  it=$(grep -o 'ITERATION [0-9]* BEGINS' \"$n/").append(RUN_LOG).append("\" 2>/dev/null | tail -n 1 | tr -cd '0-9')\n");
        sb.append("  sz=$(du -sk \"$n\" 2>/dev/null | cut -f1)\n");
        sb.append("  pf=\"$n/").append(JOB_PROPERTIES).append("\"\n");
        // First match only, digits only.
        sb.append("  fi=$(sed -n 's/^firstIteration=//p' \"$pf\" 2>/dev/null | head -n 1 | tr -cd '0-9')\n");
        sb.append("  li=$(sed -n 's/^lastIteration=//p' \"$pf\" 2>/dev/null | head -n 1 | tr -cd '0-9')\n");
        // First match only; field separators and CR removed.
        sb.append("  cr=$(sed -n 's/^created=//p' \"$pf\" 2>/dev/null | head -n 1 | tr -d '").append(SEP).append("\\r')\n");
        sb.append("  lb=$(sed -n 's/^label=//p' \"$pf\" 2>/dev/null | head -n 1 | tr -d '").append(SEP).append("\\r')\n");
        sb.append("  echo \"$n").append(SEP).append("$pr").append(SEP).append("$ec").append(SEP).append("$st").append(SEP)
                .append("$it").append(SEP).append("$sz").append(SEP).append("$fi").append(SEP).append("$li").append(SEP)
                .append("$cr").append(SEP).append("$lb\"\n");
        sb.append("done\n");
        return sb.toString();
    }

    /**
     * Stop script: set the stop marker, then stop the run. Servers: signal the java
     * process via {@link #JAVA_PID} with a SIGKILL fallback after 60 s if no exit code
     * was recorded by then. SLURM: {@code scancel} the recorded job id.
     */
    public static String stopScript(String runDir, boolean slurm) {
        StringBuilder sb = new StringBuilder();
        sb.append("cd ").append(quote(runDir)).append(" || exit 1\n");
        // The marker is written before signalling, so the run's exit code is read as a stop, not a
        // failure.
        sb.append("touch ").append(STOPPED).append('\n');
        if (slurm) {
            sb.append("j=$(cat ").append(SLURM_JOB_ID).append(" 2>/dev/null | tr -cd '0-9_')\n");
            sb.append("[ -n \"$j\" ] && scancel \"$j\"\n");
        } else {
            sb.append("p=$(cat ").append(JAVA_PID).append(" 2>/dev/null | tr -cd '0-9')\n");
            sb.append("if [ -n \"$p\" ]; then\n");
            sb.append("  kill \"$p\" 2>/dev/null\n");
            // If no exit code shows up within 60 s, escalate to kill -9.
            sb.append("  nohup sh -c \"sleep 60; [ -f ").append(EXIT_CODE).append(" ] || kill -9 $p\" > /dev/null 2>&1 < /dev/null &\n");
            sb.append("fi\n");
        }
        sb.append("exit 0\n");
        return sb.toString();
    }

    /** Delete script for one run directory; the name is {@link #checkRunName validated} first. */
    public static String deleteScript(String base, String runName) {
        // The name is checked before the path is built, so rm -rf only ever gets one directory
        // inside the base.
        return "rm -rf -- " + quote(runDir(base, checkRunName(runName))) + "\n";
    }

    /** Last lines of run.log. */
    public static String logTailScript(String runDir, int lines) {
        // lines is an int, so it needs no quoting.
        return "tail -n " + lines + " " + quote(runDir + "/" + RUN_LOG) + " 2>&1"
                + " || echo '[no run.log found]'\n";
    }

    /**
     * Read-only process list: one load line plus the header and all java processes,
     * sorted by CPU where {@code ps --sort} is supported, lines cut at 400 characters.
     */
    public static String javaProcessesScript() {
        return """
                echo "$(hostname 2>/dev/null): $(uptime 2>/dev/null | sed 's/.*load/load/')"
                if ps -eo pid --sort=-pcpu >/dev/null 2>&1; then
                  ps -eo user:16,pid,etime,pcpu,pmem,rss,args --sort=-pcpu
                else
                  ps -eo user,pid,etime,pcpu,pmem,rss,args
                fi | awk 'NR==1 || /[j]ava/' | cut -c1-400
                """;
    }

    /**
     * One-round-trip check of the server: CPUs, memory, architecture, OS, free disk
     * space at the base directory, sbatch and the java version, reported as
     * {@code key=value} lines. The setup lines run in a subshell before the java check.
     */
    public static String serverInfoScript(String base, String setupLines) {
        String b = quote(normalizeBase(base));
        // The setup lines come from the user and run unquoted, e.g. module loads that put java on
        // the path.
        String setup = setupLines == null || setupLines.isBlank()
                ? "" : setupLines.strip().replace("\r", "") + "\n";
        return """
                echo "cpus=$(nproc 2>/dev/null)"
                echo "memkb=$(awk '/^MemTotal:/{print $2}' /proc/meminfo 2>/dev/null)"
                echo "arch=$(uname -m 2>/dev/null)"
                echo "os=$(. /etc/os-release 2>/dev/null; echo "$PRETTY_NAME")"
                mkdir -p %s 2>/dev/null
                echo "diskkb=$(df -Pk %s 2>/dev/null | awk 'NR==2{print $4}')"
                echo "sbatch=$(command -v sbatch 2>/dev/null)"
                (
                %secho "java=$(java -version 2>&1 | head -n 1)"
                ) 2>/dev/null
                """.formatted(b, b, setup);
    }

    /**
     * Java 21 installer via the system package manager (apt-get, dnf or yum); sudo is
     * skipped as root and non-interactive otherwise. Exit 2 when no known package
     * manager is found.
     */
    public static String installJavaScript() {
        return """
                if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
                if command -v apt-get >/dev/null 2>&1; then
                  $S env DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=300 update -q && $S env DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=300 install -y -q openjdk-21-jre-headless || exit 1
                elif command -v dnf >/dev/null 2>&1; then
                  $S dnf install -y -q java-21-openjdk-headless || $S dnf install -y -q java-21-amazon-corretto-headless || exit 1
                elif command -v yum >/dev/null 2>&1; then
                  $S yum install -y -q java-21-openjdk-headless || $S yum install -y -q java-21-amazon-corretto-headless || exit 1
                else
                  echo 'Neither apt-get nor dnf nor yum found - please install Java 21 by hand.' >&2
                  exit 2
                fi
                java -version 2>&1 | head -n 1
                """;
    }

    /**
     * Puts a cached jar into a run directory under its own name: symlink, else hard
     * link, else copy.
     *
     * @param cachedJarName name under {@code .jars/}, see {@link #cachedJarName}
     */
    public static String linkJarScript(String runDir, String cachedJarName, String jarName) {
        // The link target is relative, "../.jars/...", so it resolves from inside the run
        // directory.
        String cached = quote("../" + JAR_CACHE + "/" + cachedJarName);
        String jar = quote(jarName);
        return "cd " + quote(runDir) + " || exit 1\n"
                + "rm -f " + jar + "\n"
                + "ln -s " + cached + " " + jar + " 2>/dev/null || ln " + cached + " " + jar
                + " 2>/dev/null || cp " + cached + " " + jar + "\n";
    }

    /**
     * Content of the provenance file - key=value lines. Values are flattened to one
     * line so the overview script can read them with sed.
     *
     * @param created        pre-formatted run start time
     * @param firstIteration first iteration of the plan, may be {@code null}
     * @param lastIteration  last iteration of the plan, may be {@code null}
     */
    public static String jobProperties(String label, String created, RemoteRunKind kind,
                                       String jarName, String configName, Integer firstIteration, Integer lastIteration) {
        StringBuilder sb = new StringBuilder();
        sb.append("label=").append(oneLine(label)).append('\n');
        sb.append("created=").append(oneLine(created)).append('\n');
        sb.append("kind=").append(kind.name()).append('\n');
        sb.append("jar=").append(oneLine(jarName)).append('\n');
        sb.append("config=").append(oneLine(configName)).append('\n');
        // An absent key gives an empty field in the overview, which RemoteJob turns into null.
        if (firstIteration != null) {
            // Only when known.
            sb.append("firstIteration=").append(firstIteration).append('\n');
        }
        if (lastIteration != null) {
            sb.append("lastIteration=").append(lastIteration).append('\n');
        }
        return sb.toString();
    }

    private static String oneLine(String s) {
        // '|' becomes '/' so a value cannot break the overview line's field split.
        return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ').replace(SEP, '/').trim();
    }
}
