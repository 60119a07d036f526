/*
 * Swing dialog that runs a simulation JAR on a remote machine over SSH, either directly or as a
 * SLURM batch job, and lists, tails and stops those runs. The Connection tab fills cached
 * credentials, which every later SSH call reads through openSession; the Start New Job tab uploads
 * the JAR, the top-level files of a local directory and a generated run.sh into a fresh remote run
 * directory, then starts or submits it. The overview tab lists run directories by executing a
 * generated script and parsing each output line. Long SSH work runs on SwingWorkers or a plain
 * thread, and results return to the event thread before touching components.
 */
package de.quavario.studio.runOnServer;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;

import de.quavario.studio.QuavaRioGuiApp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog whose behaviour (title, defaults, preferences node, SLURM or not) is set by the
 * RemoteRunKind passed in.
 */
public class RemoteSSHRunDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final QuavaRioGuiApp mainApp;
	/** Which kind of server this dialog sets up: its defaults, its preferences and SSH vs SLURM. */
	private final RemoteRunKind kind;

	// Cached credentials (in memory for this dialog instance)
	private String cachedHost, cachedUser, cachedPassword, cachedKeyPath;
	/**
	 * Filled by cacheCredentials; stays 22 when the port field does not parse as an integer.
	 */
	private int cachedPort = 22;

	// Credential and job fields
	private JTextField hostField, portField, userField, keyPathField;
	private JPasswordField passwordField;
	private JTextField jarPathField, workDirField, remoteDirField, runCommandField;
	// SLURM job resources (only built for a SLURM cluster)
	private JTextField partitionField, accountField, timeLimitField, cpusField, memoryField, setupLinesField;
	/**
	 * Status widgets shared by setBusy and by the start worker's progress messages.
	 */
	JProgressBar progressBar;
	JLabel statusLabel;
	JButton startButton;

	// Job Overview
	private DefaultTableModel jobTableModel;
	/**
	 * Rows hold run name, status text and size text; column 0 is what the view and stop actions
	 * read back.
	 */
	private JTable jobTable;
	private JLabel overviewHintLabel;

	// Preferences storage, one node per kind
	private final Preferences PREFS;

	/** Opens the run manager for the given kind of server. */
	public static void showFor(QuavaRioGuiApp mainApp, RemoteRunKind kind) {
		new RemoteSSHRunDialog(mainApp, kind).setVisible(true);
	}

	public RemoteSSHRunDialog(QuavaRioGuiApp mainApp) {
		this(mainApp, RemoteRunKind.SSH_SERVER);
	}

	public RemoteSSHRunDialog(QuavaRioGuiApp mainApp, RemoteRunKind kind) {
		super(mainApp, kind.title() + " Run Manager", true);
		this.mainApp = mainApp;
		this.kind = kind;
		// Must be set before the tabs are built, because createRunPanel reads the SLURM defaults
		// from this node.
		this.PREFS = Preferences.userRoot().node(kind.prefsNode());
		setSize(950, 520);
		setLocationRelativeTo(mainApp);
		setLayout(new BorderLayout());

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Connection", createConnectionPanel());
		tabs.addTab("Start New Job", createRunPanel());
		tabs.addTab("Job Overview", createOverviewPanel());

		// Index 2 is the overview tab, so reordering the addTab calls above changes which tab
		// triggers the remote listing.
		tabs.addChangeListener(e -> {
			if (tabs.getSelectedIndex() == 2) {
				refreshJobList();
			}
		});

		add(tabs, BorderLayout.CENTER);
		add(createStatusBar(), BorderLayout.SOUTH);

		// Runs last because it writes into fields created by the panel builders; stored values
		// replace the defaults those builders set.
		loadSettingsFromDisk();
	}

	// ============================================================
	// 1. Connection Tab
	// ============================================================

	private JPanel createConnectionPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// --- Beta notice ---
		p.add(buildBetaWarning());
		p.add(Box.createVerticalStrut(15));

		// --- Credentials ---
		JPanel creds = new JPanel(new GridBagLayout());
		// Rows are numbered in call order: host 0, port 1, user 2, password 3, key 4.
		creds.setBorder(BorderFactory.createTitledBorder("SSH Connection"));

		hostField = addRow(creds, "Host / IP:");
		portField = addRow(creds, "SSH Port:"); portField.setText("22");
		userField = addRow(creds, "Username:"); userField.setText(kind.defaultUser());
		passwordField = addPasswordRow(creds, "Password:");
		keyPathField = addRow(creds, "SSH Key (optional):");

		JButton browseKey = new JButton("Browse...");
		browseKey.addActionListener(e -> chooseFile(keyPathField, JFileChooser.FILES_ONLY));
		// Row 4 puts the browse button beside the key field, in the third column.
		creds.add(browseKey, gbc(2, 4));

		p.add(creds);

		// OK button
		JButton okButton = new JButton("OK");
		// Credentials are cached and persisted only when valid; the password is cached in memory
		// but never written to preferences.
		okButton.addActionListener(e -> {
			if (cacheCredentials()) {
				saveSettingsToDisk();
				JOptionPane.showMessageDialog(this,
						"Connection details saved for this session and next start.",
						"Success",
						JOptionPane.INFORMATION_MESSAGE);
				// Zum nächsten Tab wechseln
				JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(
						JTabbedPane.class, (Component) e.getSource());
				if (tabs != null) {
					tabs.setSelectedIndex(1);
				}
			} else {
				JOptionPane.showMessageDialog(this,
						"Please provide host, username and either a password or an SSH key.",
						"Missing Information",
						JOptionPane.WARNING_MESSAGE);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		p.add(buttonPanel);

		p.add(Box.createVerticalGlue());
		return p;
	}

	// ============================================================
	// 2. Run Job Tab
	// ============================================================

	private JScrollPane createRunPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// --- Beta notice ---
		p.add(buildBetaWarning());
		p.add(Box.createVerticalStrut(15));

		JPanel job = new JPanel(new GridBagLayout());
		job.setBorder(BorderFactory.createTitledBorder("Job Configuration"));

		jarPathField = addRow(job, "MATSim JAR:");
		String defaultJar = mainApp.getMatsimJarPath();
		if (defaultJar != null) jarPathField.setText(defaultJar);

		JButton browseJar = new JButton("Browse...");
		browseJar.addActionListener(e -> chooseFile(jarPathField, JFileChooser.FILES_ONLY));
		// Column 2 of row 0, beside the JAR field; the working directory browse button below uses
		// row 1.
		job.add(browseJar, gbc(2, 0));

		workDirField = addRow(job, "Local Working Dir:");
		String defaultWd = mainApp.getWorkingDirectory();
		if (defaultWd != null) workDirField.setText(defaultWd);

		JButton browseDir = new JButton("Browse...");
		browseDir.addActionListener(e -> chooseFile(workDirField, JFileChooser.DIRECTORIES_ONLY));
		job.add(browseDir, gbc(2, 1));

		remoteDirField = addRow(job, "Remote Dir:");
		remoteDirField.setText(kind.defaultRemoteDir());
		runCommandField = addRow(job, "Run Command:");
		// Needs both jarPathField and runCommandField to exist, so it comes after both rows are
		// added.
		updateCommandSuggestion();
		p.add(job);

		// The SLURM panel and its fields exist only for a SLURM kind; otherwise those fields stay
		// null and slurmOptions must not be called.
		if (kind.isSlurm()) {
			// These become the #SBATCH lines of run.sh; the setup lines run before java.
			JPanel slurm = new JPanel(new GridBagLayout());
			slurm.setBorder(BorderFactory.createTitledBorder("SLURM Job"));
			partitionField = addRow(slurm, "Partition:");
			accountField = addRow(slurm, "Account (optional):");
			timeLimitField = addRow(slurm, "Time Limit:");
			cpusField = addRow(slurm, "CPUs:");
			memoryField = addRow(slurm, "Memory (GB):");
			setupLinesField = addRow(slurm, "Setup Lines:");
			partitionField.setText(PREFS.get("partition", ""));
			accountField.setText(PREFS.get("account", ""));
			// Defaults when nothing is stored yet: 24:00:00, 4 CPUs, 12 GB; these values are
			// written back only when a job is started.
			timeLimitField.setText(PREFS.get("timeLimit", "24:00:00"));
			cpusField.setText(String.valueOf(PREFS.getInt("cpus", 4)));
			memoryField.setText(String.valueOf(PREFS.getInt("memoryGb", 12)));
			setupLinesField.setText(PREFS.get("setupLines", ""));
			p.add(Box.createVerticalStrut(10));
			p.add(slurm);
		}

		p.add(Box.createVerticalStrut(10));

		// Start button
		startButton = new JButton("Start Simulation");
		startButton.setFont(startButton.getFont().deriveFont(Font.BOLD, 14f));
		startButton.addActionListener(e -> startJob());

		JPanel btn = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		btn.add(startButton);
		p.add(btn);

		return new JScrollPane(p);
	}

	/**
	 * Rebuilds the command from the JAR's file name, replacing whatever the user typed. For
	 * "/opt/sim/model.jar" it yields "nohup java -Xmx10G -jar model.jar config.xml > run.log 2>&1
	 * &"; with an empty field the name falls back to matsim.jar.
	 */
	private void updateCommandSuggestion() {
		String jarName = "matsim.jar";
		if (!jarPathField.getText().isEmpty()) {
			jarName = new File(jarPathField.getText()).getName();
		}
		runCommandField.setText("nohup java -Xmx10G -jar " + jarName + " config.xml > run.log 2>&1 &");
	}

	// ============================================================
	// 3. Job Overview Tab
	// ============================================================

	private JPanel createOverviewPanel() {
		JPanel p = new JPanel(new BorderLayout(10, 10));
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		overviewHintLabel = new JLabel("Please enter connection details in the 'Connection' tab.");
		overviewHintLabel.setHorizontalAlignment(SwingConstants.CENTER);

		String[] cols = {"Run Directory", "Status", "Log Size"};
		jobTableModel = new DefaultTableModel(cols, 0) {
			// Cells are read-only so the run name in column 0 stays what the server reported.
			@Override public boolean isCellEditable(int r, int c) { return false; }
		};
		jobTable = new JTable(jobTableModel);
		jobTable.setRowHeight(24);
		// Single selection because view and stop each act on exactly one run.
		jobTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		p.add(new JScrollPane(jobTable), BorderLayout.CENTER);
		p.add(overviewHintLabel, BorderLayout.NORTH);

		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnLogs = new JButton("View Log");
		btnLogs.addActionListener(e -> viewSelectedJobLog());

		JButton btnRefresh = new JButton("Refresh");
		btnRefresh.addActionListener(e -> refreshJobList());

		JButton btnStop = new JButton("Stop Job");
		btnStop.addActionListener(e -> stopSelectedJob());

		btnPanel.add(btnLogs);
		btnPanel.add(btnStop);
		btnPanel.add(btnRefresh);
		p.add(btnPanel, BorderLayout.SOUTH);

		return p;
	}

	/**
	 * Without valid credentials it clears the table and shows the hint instead of connecting.
	 */
	final void refreshJobList() {
		if (!cacheCredentials()) {
			jobTableModel.setRowCount(0);
			overviewHintLabel.setVisible(true);
			return;
		}
		overviewHintLabel.setVisible(false);
		setBusy(true, "Fetching remote runs...");

		new SwingWorker<List<String[]>, Void>() {
			@Override protected List<String[]> doInBackground() throws Exception {
				String baseDir = remoteDirField.getText().trim();
				// A SLURM job runs on a compute node, so the scheduler is asked for its state; a
				// server run is probed by the PID that run.sh recorded.
				List<String[]> rows = new ArrayList<>();
				// Output is split into lines and each is parsed; lines for which RemoteJob.parse
				// returns null are dropped, so an empty reply gives an empty table.
				for (String line : runRemoteCommand(RemoteRunScripts.overviewScript(baseDir, kind.isSlurm())).split("\n")) {
					RemoteJob job = RemoteJob.parse(line, kind.isSlurm());
					if (job != null) rows.add(new String[]{job.runName(), job.statusText(), job.sizeText()});
				}
				return rows;
			}
			@Override protected void done() {
				setBusy(false, "Ready");
				try {
					// The table is cleared before get(), so on failure the old rows are gone and
					// only the error dialog remains.
					jobTableModel.setRowCount(0);
					for (String[] r : get()) jobTableModel.addRow(r);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(RemoteSSHRunDialog.this, "Error: " + ex.getMessage());
				}
			}
		}.execute();
	}

	private void viewSelectedJobLog() {
		int row = jobTable.getSelectedRow();
		// -1 means no row is selected; the action then does nothing.
		if (row < 0) return;
		String runName = (String) jobTableModel.getValueAt(row, 0);
		setBusy(true, "Fetching log for " + runName + "...");
		new SwingWorker<String, Void>() {
			@Override protected String doInBackground() throws Exception {
				// With base "/home/u/runs" and run "matsim-42" this reads
				// "/home/u/runs/matsim-42/run.log".
				String remotePath = remoteDirField.getText().trim() + "/" + runName + "/run.log";
				// Only the last 500 lines are fetched; stderr is merged into the output, and if
				// tail fails the echo text is returned instead, so a missing log still opens a
				// window.
				return runRemoteCommand("tail -n 500 \"" + remotePath + "\" 2>&1 || echo '[no run.log found]'");
			}
			@Override protected void done() {
				setBusy(false, "Ready");
				try {
					showLogWindow(runName, get());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(RemoteSSHRunDialog.this, "Error: " + ex.getMessage());
				}
			}
		}.execute();
	}

	private void stopSelectedJob() {
		int row = jobTable.getSelectedRow();
		if (row < 0) return;
		String runName = (String) jobTableModel.getValueAt(row, 0);
		// Anything but an explicit Yes cancels without contacting the server.
		if (JOptionPane.showConfirmDialog(this, "Stop run " + runName + "?", "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		setBusy(true, "Stopping...");
		// A plain thread is used here, so every UI update below is posted back with invokeLater.
		new Thread(() -> {
			try {
				// scancel the recorded job id (SLURM), or kill the java whose PID run.sh recorded.
				runRemoteCommand(RemoteRunScripts.stopScript(RemoteRunScripts.runDir(remoteDirField.getText(), runName), kind.isSlurm()));
				SwingUtilities.invokeLater(this::afterStop);
			} catch (Exception ex) {
				SwingUtilities.invokeLater(() -> {
					setBusy(false, "Ready");
					JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage());
				});
			}
		}).start();
	}

	/**
	 * Clears the busy state, then refreshes the list, which sets its own busy state while
	 * fetching.
	 */
	private void afterStop() {
		setBusy(false, "Ready");
		refreshJobList();
	}

	/**
	 * Starts a new MATSim job by uploading files and executing the run command.
	 */
	private void startJob() {
		// Checks run in order credentials, JAR file, working directory; the first failure shows a
		// message and aborts before any network work.
		if (!cacheCredentials()) {
			JOptionPane.showMessageDialog(this, "Missing connection details");
			return;
		}
		File jarFile = new File(jarPathField.getText());
		File workDir = new File(workDirField.getText());
		if (!jarFile.exists()) { JOptionPane.showMessageDialog(this, "JAR not found: " + jarFile.getAbsolutePath()); return; }
		if (!workDir.exists() || !workDir.isDirectory()) { JOptionPane.showMessageDialog(this, "Working dir invalid: " + workDir.getAbsolutePath()); return; }

		String command = runCommandField.getText().trim();
		// Read on the event thread before the worker starts; this also stores the SLURM values in
		// preferences.
		SlurmOptions slurm = kind.isSlurm() ? slurmOptions() : null;
		// The millisecond timestamp names a new remote directory per start, so earlier runs are
		// not overwritten.
		String runName = "matsim-" + System.currentTimeMillis();
		String remoteBase = remoteDirField.getText().trim();
		String remoteRun = remoteBase + "/" + runName;

		// Disabled until done() so a second click cannot start a parallel upload.
		startButton.setEnabled(false);
		setBusy(true, "Preparing upload...");

		SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
			@Override
			protected Void doInBackground() throws Exception {
				// One session serves mkdir, upload and start, and is closed in the outer finally
				// whether or not a step throws.
				Session session = openSession();
				try {
					// 1. Create remote directory
					publish("Creating remote directory...");
					// -p makes the call succeed when parent directories are missing or the
					// directory already exists.
					execAndWait(session, "mkdir -p \"" + remoteRun + "\"");

					// 2. Upload files via SFTP
					List<File> filesToUpload = new ArrayList<>();
					// The JAR goes first; directory files follow, skipping subdirectories and the
					// JAR itself when it lives in the working directory, compared by absolute
					// path.
					filesToUpload.add(jarFile);
					File[] dirFiles = workDir.listFiles();
					if (dirFiles != null) {
						for (File f : dirFiles) {
							if (f.isFile() && !f.getAbsolutePath().equals(jarFile.getAbsolutePath())) {
								filesToUpload.add(f);
							}
						}
					}

					ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
					sftp.connect();
					try {
						// Uploads below use bare file names, so they land in the run directory
						// selected here.
						sftp.cd(remoteRun);
						int count = 0;
						int total = filesToUpload.size();
						for (File f : filesToUpload) {
							count++;
							final String baseMsg = "Uploading " + f.getName() + " (" + count + "/" + total + ")";
							long fileSize = f.length();
							sftp.put(f.getAbsolutePath(), f.getName(), new SftpProgressMonitor() {
								long done = 0;
								@Override public void init(int op, String src, String dest, long max) {}
								@Override public boolean count(long c) {
									done += c;
									// Percent of this file sent so far, e.g. 5 MB of 20 MB gives
									// 25; empty files publish nothing, which also avoids dividing
									// by zero.
									if (fileSize > 0) publish(baseMsg + ": " + (int)((done*100)/fileSize) + "%");
									// Returning true tells JSch to continue the transfer.
									return true;
								}
								@Override public void end() {}
							});
						}
						// run.sh carries the #SBATCH resources (SLURM), starts the java command and
						// records its PID and exit code.
						byte[] script = RemoteRunScripts.runScript(command, slurm, runName).getBytes(StandardCharsets.UTF_8);
						// The script is streamed from memory rather than written to a local file
						// first.
						sftp.put(new ByteArrayInputStream(script), RemoteRunScripts.RUN_SCRIPT);
					} finally {
						sftp.disconnect();
					}

					// 3. Start simulation
					if (slurm != null) {
						publish("Submitting job...");
						String jobId = execAndWait(session, RemoteRunScripts.submitCommand(remoteRun)).trim();
						// The trimmed output of the submit command is treated as the job id; empty
						// output is turned into an error shown by done().
						if (jobId.isEmpty()) throw new Exception("sbatch did not accept the job (see the remote error output).");
						return null;
					}
					publish("Starting simulation...");
					// run.sh runs from inside the new run directory, so relative names such as
					// config.xml refer to the uploaded files. It is started detached, so the call
					// returns at once, not when the simulation ends.
					execAndWait(session, RemoteRunScripts.startCommand(remoteRun));

				} finally {
					if (session.isConnected()) session.disconnect();
				}
				return null;
			}

			@Override
			protected void process(List<String> chunks) {
				// Publishes are coalesced, so only the newest message in each batch is displayed.
				if (!chunks.isEmpty()) {
					// Nur den letzten Stand anzeigen
					String msg = chunks.get(chunks.size() - 1);
					statusLabel.setText(msg);
					progressBar.setString(msg);
				}
			}

			@Override
			protected void done() {
				startButton.setEnabled(true);
				// The status text is set before get(), so it reads Job Submitted even when the
				// error dialog follows.
				setBusy(false, "Job Submitted");
				try {
					get();
					JOptionPane.showMessageDialog(RemoteSSHRunDialog.this, "Job started successfully!");
					// The credentials were validated at the start of startJob, so this refresh
					// connects instead of showing the hint.
					refreshJobList(); // Jetzt ist cachedUser gesetzt
				} catch (InterruptedException | ExecutionException e) {
					// The worker's exception arrives wrapped in an ExecutionException; its cause
					// carries the useful message.
					Throwable cause = e.getCause() != null ? e.getCause() : e;
					JOptionPane.showMessageDialog(RemoteSSHRunDialog.this, "Error: " + cause.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		worker.execute();
	}

	// ============================================================
	// 4. SSH Core & GUI Helpers
	// ============================================================

	final Session openSession() throws Exception {
		JSch jsch = new JSch();
		// A key is added only when a path is set, and a password only when one is typed, so either
		// or both can authenticate.
		if (cachedKeyPath != null && !cachedKeyPath.isEmpty()) jsch.addIdentity(cachedKeyPath);
		Session session = jsch.getSession(cachedUser, cachedHost, cachedPort);
		// Unknown or changed host keys are put to the user instead of being refused.
		SshHostKeyPolicy.apply(jsch, session, this);
		if (cachedPassword != null && !cachedPassword.isEmpty()) session.setPassword(cachedPassword);
		// Connection attempt times out after 15000 ms, surfacing as an exception from the caller's
		// worker.
		session.connect(15000);
		return session;
	}

	/**
	 * Opens a session for one command and always disconnects it, even when the command throws.
	 */
	private String runRemoteCommand(String command) throws Exception {
		Session session = openSession();
		try {
			return execAndWait(session, command);
		} finally {
			if (session.isConnected()) session.disconnect();
		}
	}

	/**
	 * Polls the channel every 100 ms, collecting stdout until the remote side closes; stderr goes
	 * to System.err and the exit status is not read, so callers judge results by the output alone.
	 */
	final String execAndWait(Session session, String command) throws Exception {
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setCommand(command);
		channel.setErrStream(System.err);
		InputStream in = channel.getInputStream();
		channel.connect();
		
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[1024];
		while (true) {
			while (in.available() > 0) {
				int n = in.read(buf, 0, buf.length);
				if (n < 0) break;
				sb.append(new String(buf, 0, n));
			}
			if (channel.isClosed()) {
				// After close, bytes may still be buffered, so the loop drains them before
				// leaving.
				if (in.available() > 0) continue;
				break;
			}
			Thread.sleep(100);
		}
		channel.disconnect();
		return sb.toString();
	}

	private JPanel buildBetaWarning() {
		JPanel warningPanel = new JPanel(new BorderLayout(10, 10));
		warningPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(255, 204, 0)),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)
				));
		warningPanel.setBackground(new Color(255, 255, 224));
		warningPanel.add(new JLabel(UIManager.getIcon("OptionPane.warningIcon")), BorderLayout.WEST);
		warningPanel.add(new JLabel("<html><b>Beta Version</b><br>The 'Run on " + kind.title() + "' functionality is experimental.<br>Ensure Java is installed on the target server.</html>"), BorderLayout.CENTER);
		return warningPanel;
	}

	/**
	 * The progress bar stays hidden until setBusy shows it.
	 */
	private JPanel createStatusBar() {
		JPanel p = new JPanel(new BorderLayout(5, 5));
		p.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		statusLabel = new JLabel("Ready");
		statusLabel.setFont(statusLabel.getFont().deriveFont(Font.ITALIC));
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		JButton helpButton = new JButton("Setup Guide");
		helpButton.addActionListener(e -> {
			// The plain SSH server kind gets its own help dialog; every other kind gets the
			// generic guide for that kind.
			if (kind == RemoteRunKind.SSH_SERVER) HetznerSetupHelpDialog.showDialog(this);
			else ServerSetupGuideDialog.showDialog(this, kind);
		});
		p.add(statusLabel, BorderLayout.WEST);
		p.add(progressBar, BorderLayout.CENTER);
		p.add(helpButton, BorderLayout.EAST);
		return p;
	}

	/**
	 * After any approved choice the run command is regenerated, even when the key or directory
	 * field changed.
	 */
	private void chooseFile(JTextField target, int mode) {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(mode);
		if (!target.getText().isEmpty()) {
			File f = new File(target.getText());
			// Starts the chooser at the current path when it exists; JFileChooser uses a file's
			// parent directory in that case.
			if (f.exists()) fc.setCurrentDirectory(f);
		}
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			target.setText(fc.getSelectedFile().getAbsolutePath());
			updateCommandSuggestion();
		}
	}

	private void showLogWindow(String title, String content) {
		// Modal, so the worker's done() blocks here until the window is closed.
		JDialog d = new JDialog(this, "Log: " + title, true);
		d.setSize(800, 600);
		d.setLocationRelativeTo(this);
		JTextArea ta = new JTextArea(content);
		ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
		d.add(new JScrollPane(ta));
		d.setVisible(true);
	}
	
	/**
	 * Copies every connection field into the cache and reports whether they suffice. Host "h",
	 * user "u", no password, key "/k/id" gives true; an empty host or user, or neither password
	 * nor key, gives false.
	 */
	private boolean cacheCredentials() {
		cachedHost = hostField.getText().trim();
		cachedUser = userField.getText().trim();
		cachedPassword = new String(passwordField.getPassword()).trim();
		cachedKeyPath = keyPathField.getText().trim();
		try {
			cachedPort = Integer.parseInt(portField.getText().trim());
		} catch (NumberFormatException ex) {
			cachedPort = 22;
		}

		// Host + User sind Pflicht, aber entweder Passwort ODER Schlüsseldatei
		boolean haveAuth = !cachedPassword.isEmpty() || !cachedKeyPath.isEmpty();
		return !cachedHost.isEmpty() && !cachedUser.isEmpty() && haveAuth;
	}

	/**
	 * A null message keeps the current text; busy also switches to the wait cursor.
	 */
	final void setBusy(boolean busy, String msg) {
		progressBar.setVisible(busy);
		progressBar.setIndeterminate(busy);
		if (msg != null) { statusLabel.setText(msg); progressBar.setString(msg); }
		setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
	}

	/**
	 * The row index is the number of labels already in the panel, so the third call finds 2 and
	 * uses row 2; browse buttons are not labels and do not shift rows.
	 */
	private JTextField addRow(JPanel p, String label) {
		JTextField f = new JTextField(30);
		int y = -1;
		for (Component c : p.getComponents()) if (c instanceof JLabel) y++;
		y++;
		p.add(new JLabel(label), gbc(0, y));
		p.add(f, gbc(1, y));
		return f;
	}

	private JPasswordField addPasswordRow(JPanel p, String label) {
		JPasswordField f = new JPasswordField(30);
		int y = -1;
		for (Component c : p.getComponents()) if (c instanceof JLabel) y++;
		y++;
		p.add(new JLabel(label), gbc(0, y));
		p.add(f, gbc(1, y));
		return f;
	}

	private GridBagConstraints gbc(int x, int y) {
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = x; g.gridy = y;
		g.insets = new Insets(4, 4, 4, 4);
		g.anchor = GridBagConstraints.WEST;
		// Only column 1, the input column, stretches to take extra width.
		if (x == 1) { g.fill = GridBagConstraints.HORIZONTAL; g.weightx = 1.0; }
		return g;
	}
	
	/**
	 * Stores host, port, user, key path and remote directory; the password is left out.
	 */
	private void saveSettingsToDisk() {
		PREFS.put("host", cachedHost);
		PREFS.putInt("port", cachedPort);
		PREFS.put("user", cachedUser);
		PREFS.put("keyPath", cachedKeyPath == null ? "" : cachedKeyPath);
		PREFS.put("remoteDir", remoteDirField.getText().trim());
	}

	private void loadSettingsFromDisk() {
		hostField.setText(PREFS.get("host", ""));
		portField.setText(String.valueOf(PREFS.getInt("port", 22)));
		userField.setText(PREFS.get("user", kind.defaultUser()));
		keyPathField.setText(PREFS.get("keyPath", ""));
		String rd = PREFS.get("remoteDir", kind.defaultRemoteDir());
		remoteDirField.setText(rd);
	}

	/** The SLURM resources as entered; they are remembered for the next job. */
	private SlurmOptions slurmOptions() {
		SlurmOptions o = new SlurmOptions(partitionField.getText(), accountField.getText(), timeLimitField.getText(),
				parseInt(cpusField.getText(), 1), parseInt(memoryField.getText(), 1), setupLinesField.getText());
		PREFS.put("partition", o.partition());
		PREFS.put("account", o.account());
		PREFS.put("timeLimit", o.timeLimit());
		PREFS.putInt("cpus", o.cpus());
		PREFS.putInt("memoryGb", o.memoryGb());
		PREFS.put("setupLines", o.setupLines());
		return o;
	}

	/**
	 * Surrounding whitespace is trimmed before parsing, so " 8 " gives 8.
	 */
	private static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** Left-aligns the children of a vertical box panel, so they line up with each other. */
	static void alignLeft(JPanel panel) {
		for (Component c : panel.getComponents()) {
			// Only JComponent children are changed; other components keep their alignment.
			if (c instanceof JComponent jc) jc.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
	}
}
