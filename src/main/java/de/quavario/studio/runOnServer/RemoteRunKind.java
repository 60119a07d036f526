package de.quavario.studio.runOnServer;

/**
 * The four ways a MATSim run can be started from the GUI, and the kind-specific
 * facts the flow needs.
 *
 * <p>SSH Server, Oracle VM and AWS EC2 differ only in their defaults (user, base
 * directory, preference node). A SLURM cluster runs jobs through {@code sbatch},
 * with their lifetime owned by the scheduler instead of {@code nohup}.
 * {@link #isSlurm} is the flag the flow branches on.</p>
 */
public enum RemoteRunKind {

    SSH_SERVER("SSH Server", "remoteSSH", "root", "/root/matsim-runs", false),
    ORACLE_CLOUD("Oracle Cloud", "remoteOracle", "ubuntu", "matsim-runs", false),
    AWS_EC2("Amazon AWS (EC2)", "remoteAws", "ubuntu", "matsim-runs", false),
    /**
     * SLURM has no default user; the login name must be entered.
     */
    SLURM("SLURM Cluster", "remoteSlurm", "", "matsim-runs", true);

    private final String title;
    private final String prefsNode;
    private final String defaultUser;
    private final String defaultRemoteDir;
    private final boolean slurm;

    RemoteRunKind(String title, String prefsNode, String defaultUser, String defaultRemoteDir, boolean slurm) {
        this.title = title;
        this.prefsNode = prefsNode;
        this.defaultUser = defaultUser;
        this.defaultRemoteDir = defaultRemoteDir;
        this.slurm = slurm;
    }

    public String title() {
        return title;
    }

    /** Dedicated preference node per kind so the four setups never clobber each other. */
    public String prefsNode() {
        // The stored node name is a suffix; the full path is built here, so the four kinds stay
        // apart under a shared root.
        return "de/quavario/studio/" + prefsNode;
    }

    public String defaultUser() {
        return defaultUser;
    }

    /** Suggested base directory; a relative one is relative to the remote home. */
    public String defaultRemoteDir() {
        return defaultRemoteDir;
    }

    public boolean isSlurm() {
        return slurm;
    }

    /** Whether "Install Java" is offered: not on scheduler-managed clusters. */
    public boolean canInstallJava() {
        return !slurm;
    }
}
