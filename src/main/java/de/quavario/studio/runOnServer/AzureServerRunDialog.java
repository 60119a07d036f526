/*
 * Swing dialog for running a MATSim scenario on Azure Batch in an existing pool, following its job
 * and reading its output. Credentials typed in the first tab are copied into the cachedX fields by
 * cacheCredentials, which each flow calls before it uses them. Starting a job uploads the JAR and
 * the top-level files of the working directory to Blob Storage under a per-job prefix. It then
 * creates a Batch job with one task whose resource files are read-only SAS URLs to those blobs.
 * The overview tab lists the account's jobs, shows the first task's state with its stdout and
 * stderr, and can terminate a job. All network calls run in a SwingWorker or a plain thread, and
 * the results go back to the UI on the event thread.
 */
package de.quavario.studio.runOnServer;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.ParallelTransferOptions;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.microsoft.azure.batch.BatchClient;
import com.microsoft.azure.batch.auth.BatchSharedKeyCredentials;
import com.microsoft.azure.batch.protocol.models.AutoUserScope;
import com.microsoft.azure.batch.protocol.models.AutoUserSpecification;
import com.microsoft.azure.batch.protocol.models.CloudJob;
import com.microsoft.azure.batch.protocol.models.CloudTask;
import com.microsoft.azure.batch.protocol.models.ElevationLevel;
import com.microsoft.azure.batch.protocol.models.JobAddParameter;
import com.microsoft.azure.batch.protocol.models.PoolInformation;
import com.microsoft.azure.batch.protocol.models.ResourceFile;
import com.microsoft.azure.batch.protocol.models.TaskAddParameter;
import com.microsoft.azure.batch.protocol.models.TaskState;
import com.microsoft.azure.batch.protocol.models.UserIdentity;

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
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Modeless dialog with three tabs (Credentials, Start New Job, Job Overview) and a shared status
 * bar; several handlers refer to the tabs by index, so their order matters.
 */
public class AzureServerRunDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Supplies the icons, the default JAR path and working directory, and the component the dialog
     * is centred on.
     */
    private final QuavaRioGuiApp mainApp;

    // Cached Credentials
    private String cachedBatchAccount;
    private String cachedBatchUrl;
    private String cachedBatchKey;
    private String cachedStorageConn;

    // UI Fields
    private JTextField azBatchAccountField;
    private JTextField azBatchUrlField;
    private JPasswordField azBatchKeyField;
    private JTextField azStorageConnStrField;
    private JTextField azPoolIdField;

    private JTextField jarPathField;
    private JTextField workDirField;
    private JTextField configField;
    private JTextField runClassField;
    private JTextField runArgsField;
    private JTextField heapField;
    private JTextField runCommandField;

    /**
     * Only config, runClass, runArgs and heapGb are stored here, and startJob writes them only
     * after every check has passed; the credentials and the pool ID are never saved, so they last
     * only as long as this dialog instance.
     */
    private final Preferences prefs = Preferences.userRoot().node("de/quavario/studio/remoteAzure");

    // --- Global reference to prevent multiple windows ---
    private static AzureServerRunDialog open;

    // Status UI
    private JProgressBar progressBar;
    private JLabel statusLabel;
    private JButton startButton;

    // Overview Table UI
    private DefaultTableModel jobTableModel;
    /**
     * Rows mirror jobTableModel one to one because no sorter is installed, so a selected view row
     * can be used directly as a model row.
     */
    private JTable jobTable;
    /**
     * Shown instead of data when cacheCredentials reports a missing field; refreshJobList toggles
     * it.
     */
    private JLabel overviewHintLabel;


    /**
     * Singleton access point – reuse or create the dialog.
     */
    public static void showFor(QuavaRioGuiApp mainApp) {
        // A dialog closed with DISPOSE_ON_CLOSE is no longer displayable, so a fresh one is built;
        // otherwise the open one is reused with its typed credentials kept, and only the JAR and
        // working directory fields are refreshed, and then only from non-blank app values.
        if (open == null || !open.isDisplayable()) {
            open = new AzureServerRunDialog(mainApp);
        } else {
            String jar = mainApp.getMatsimJarPath();
            if (jar != null && !jar.isBlank()) {
                open.jarPathField.setText(jar);
            }
            String wd = mainApp.getWorkingDirectory();
            if (wd != null && !wd.isBlank()) {
                open.workDirField.setText(wd);
            }
        }
        open.setVisible(true);
        open.toFront();
    }

    public AzureServerRunDialog(QuavaRioGuiApp mainApp) {
        // A null owner and modeless type keep the dialog independent of the main window, which
        // stays usable while it is open.
        super((Window)null, "Azure Batch Manager", ModalityType.MODELESS);
        this.setIconImages(mainApp.getIconImages());
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.mainApp = mainApp;
        this.setSize(950, 500);
        this.setLocationRelativeTo(mainApp);
        this.setLayout(new BorderLayout());

        JTabbedPane tabs = new JTabbedPane();
        // Tab indices are fixed by this order: the OK button selects index 1 and the change
        // listener below watches index 2.
        tabs.addTab("Credentials", createCredentialsPanel());
        tabs.addTab("Start New Job", createRunPanel());
        tabs.addTab("Job Overview", createOverviewPanel());

        // LISTENER: When tab changes, refresh the list
        tabs.addChangeListener(e -> {
            // Fires each time the overview tab becomes selected; without complete credentials
            // refreshJobList only clears the table and shows the hint, so no network call is made.
            if (tabs.getSelectedIndex() == 2) { // Overview Tab Index
                refreshJobList();
            }
        });

        add(
            ServerDialogHeader.create(
                "Run the scenario in an existing Azure Batch pool, follow the job and download the logs.<br>"
                    + "Enter the credentials, then start a job in <b>Start New Job</b>."),
            BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        add(createStatusBar(), BorderLayout.SOUTH);
    }

    private JPanel createCredentialsPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel creds = new JPanel(new GridBagLayout());
        creds.setBorder(BorderFactory.createTitledBorder("Azure Credentials"));

        // Each addRow call takes the next grid row from the number of labels already in the panel,
        // so the call order here is the top-to-bottom order on screen.
        azBatchAccountField = addRow(creds, "Batch Account Name:");
        azBatchUrlField = addRow(creds, "Batch Account URL:");
        azBatchKeyField = addPasswordRow(creds, "Batch Account Key:");
        azStorageConnStrField = addRow(creds, "Storage Conn. String:");
        p.add(creds);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            // cacheCredentials both copies and checks the fields; the values are held only in
            // memory fields, which is what "for this session" means.
            if (cacheCredentials()) {
                JOptionPane.showMessageDialog(AzureServerRunDialog.this,
                        "Credentials have been saved for this session.", "Success",
                        JOptionPane.INFORMATION_MESSAGE);

                // Walks up from the clicked button to its tabbed pane and switches to Start New
                // Job; the null check covers a button not placed inside tabs.
                JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class,
                        (Component) e.getSource());
                if (tabs != null) {
                    tabs.setSelectedIndex(1);
                }
            } else {
                JOptionPane.showMessageDialog(AzureServerRunDialog.this,
                        "Please fill in all credential fields before proceeding.",
                        "Missing Information", JOptionPane.WARNING_MESSAGE);
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);

        p.add(buttonPanel);
        p.add(Box.createVerticalGlue());
        RemoteSSHRunDialog.alignLeft(p);
        return p;
    }

    private JPanel createStatusBar() {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        statusLabel = new JLabel("Ready");
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.ITALIC));

        // Hidden until setBusy(true); string painting lets the bar show the same message as the
        // status label.
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setVisible(false);

        p.add(statusLabel, BorderLayout.WEST);
        p.add(progressBar, BorderLayout.CENTER);
        return p;
    }

    private JScrollPane createRunPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel job = new JPanel(new GridBagLayout());
        job.setBorder(BorderFactory.createTitledBorder("Job Configuration"));

        // Pool ID takes grid row 0, so the JAR is row 1 and the working directory row 2, which is
        // why the Browse buttons below are placed at gbc(2, 1) and gbc(2, 2).
        azPoolIdField = addRow(job, "Pool ID:");

        jarPathField = addRow(job, "MATSim JAR:");
        String defaultJar = mainApp.getMatsimJarPath();
        if (defaultJar != null)
            jarPathField.setText(defaultJar);

        JButton browseJar = new JButton("Browse...");
        browseJar.addActionListener(e -> chooseFile(jarPathField, JFileChooser.FILES_ONLY));
        job.add(browseJar, gbc(2, 1));

        workDirField = addRow(job, "Working Directory:");
        String defaultWd = mainApp.getWorkingDirectory();
        if (defaultWd != null)
            workDirField.setText(defaultWd);

        JButton browseDir = new JButton("Browse...");
        browseDir.addActionListener(e -> chooseFile(workDirField, JFileChooser.DIRECTORIES_ONLY));
        job.add(browseDir, gbc(2, 2));

        configField = addRow(job, "Config file:");
        // The defaults apply only on first use; after a submission the last values used come back
        // from prefs.
        configField.setText(prefs.get("config", "config.xml"));
        configField.setToolTipText("The MATSim config in the working directory");

        runClassField = addRow(job, "Run class (optional):");
        runClassField.setText(prefs.get("runClass", ""));
        runClassField.setToolTipText("Empty: the JAR's default main class (-jar); "
                + "with a class the JAR goes on the class path (-cp).");

        runArgsField = addRow(job, "Extra arguments (optional):");
        runArgsField.setText(prefs.get("runArgs", ""));
        runArgsField.setToolTipText("Appended after the config file");

        // Built outside addRow so it can sit in a panel with its "GB RAM" label; that label is a
        // child of heapRow, not of job, so it does not shift the row count that addRow takes from
        // the job panel's direct labels.
        heapField = new JTextField(4);
        heapField.setText(prefs.get("heapGb", "10"));
        heapField.setToolTipText("Java heap (-Xmx). Empty: Java's default. Keep it below "
                + "the pool nodes' memory.");
        JPanel heapRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        heapRow.add(heapField);
        heapRow.add(new JLabel("  GB RAM"));
        addRow(job, "Memory:", heapRow);

        // Editable, but any change to the five watched fields below rebuilds it and drops manual
        // edits; startJob sends whatever text it holds.
        runCommandField = addRow(job, "Run Command:");
        runCommandField.setToolTipText("Put together from the fields above. You can edit it, "
                + "but a change to one of the fields above writes it anew.");

        // The working directory and pool ID are not watched because they do not appear in the
        // command; the JAR path feeds only its file name.
        for (JTextField tf : new JTextField[] {jarPathField, configField, runClassField,
                runArgsField, heapField}) {
            tf.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    updateCommandSuggestion();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    updateCommandSuggestion();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                    updateCommandSuggestion();
                }
            });
        }
        // Fills the command once from the defaults set above, since setting those texts happened
        // before the listeners were attached.
        updateCommandSuggestion();

        p.add(job);
        p.add(Box.createVerticalStrut(10));

        startButton = new JButton("Start Simulation");
        startButton.setFont(startButton.getFont().deriveFont(Font.BOLD, 14f));
        startButton.addActionListener(e -> startJob());

        JPanel btn = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btn.add(startButton);
        p.add(btn);

        RemoteSSHRunDialog.alignLeft(p);
        return new JScrollPane(p);
    }

    private void chooseFile(JTextField target, int mode) {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(mode);
        // Starts the chooser at the current text when that path exists; for an existing file
        // JFileChooser opens its parent directory.
        if (!target.getText().isEmpty()) {
            File f = new File(target.getText());
            if (f.exists())
                fc.setCurrentDirectory(f);
        }
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            target.setText(fc.getSelectedFile().getAbsolutePath());
            updateCommandSuggestion();
        }
    }

    // The JAR is uploaded into the node's working directory, so its file name
    // is enough.
    private void updateCommandSuggestion() {
        // Returns until runCommandField exists, so calls made while the run panel is still being
        // built do nothing.
        if (runCommandField == null)
            return;
        // Only the file name is used, e.g. "/opt/sim/matsim-run.jar" becomes "matsim-run.jar";
        // blank JAR and config fields fall back to "matsim.jar" and "config.xml", while the run
        // class and arguments are passed untrimmed for RemoteRunScripts.javaCommand to assemble.
        String jarName = jarPathField.getText().isBlank() ? "matsim.jar"
                : new File(jarPathField.getText().trim()).getName();
        String config = configField.getText().isBlank() ? "config.xml" : configField.getText().trim();
        runCommandField.setText(RemoteRunScripts.javaCommand(heapGbOrNull(), jarName,
                runClassField.getText(), config, runArgsField.getText()));
    }

    /** The heap in GB, or null when the field is empty or no positive number – i.e. Java's default. */
    private Integer heapGbOrNull() {
        try {
            // Examples: " 8 " trims to 8; "0" and "-2" give null; "4.5" or "abc" throw
            // NumberFormatException and also give null, so updateCommandSuggestion omits -Xmx and
            // startJob rejects a non-blank such value.
            int gb = Integer.parseInt(heapField.getText().trim());
            return gb > 0 ? gb : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private JPanel createOverviewPanel() {
        JPanel p = new JPanel(new BorderLayout(10, 10));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // 1. The Table
        overviewHintLabel = new JLabel("Please enter credentials in the 'Credentials' tab.");
        overviewHintLabel.setHorizontalAlignment(SwingConstants.CENTER);

        String[] cols = {"Job ID", "State", "Created Time"};
        // Cells are read-only; rows are only ever written by refreshJobList.
        jobTableModel = new DefaultTableModel(cols, 0) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
        jobTable = new JTable(jobTableModel);
        jobTable.setRowHeight(24);
        jobTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Custom Renderer for State (Colors)
        jobTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f,
                    int r, int c) {
                // The superclass call sets text, background and selection styling first; only the
                // foreground is changed afterwards.
                super.getTableCellRendererComponent(t, v, s, f, r, c);
                // A null cell becomes "null" here and falls through to black.
                String val = String.valueOf(v).toLowerCase();
                if (val.equals("active") || val.equals("running"))
                    setForeground(new Color(0, 128, 0));
                else if (val.equals("completed"))
                    setForeground(Color.BLUE);
                else if (val.contains("fail"))
                    setForeground(Color.RED);
                else
                    setForeground(Color.BLACK);
                return this;
            }
        });

        p.add(new JScrollPane(jobTable), BorderLayout.CENTER);
        p.add(overviewHintLabel, BorderLayout.NORTH);

        // 2. Buttons
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton btnLogs = new JButton("View Output / Logs");
        btnLogs.addActionListener(e -> viewSelectedJobLogs());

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

    // --- ACTION: REFRESH LIST ---
    private void refreshJobList() {
        // Credentials are re-read from the fields on every refresh, so an edit in the Credentials
        // tab takes effect without pressing OK.
        if (!cacheCredentials()) {
            jobTableModel.setRowCount(0);
            overviewHintLabel.setVisible(true);
            return;
        }
        overviewHintLabel.setVisible(false);
        setBusy(true, "Fetching job list...");

        new SwingWorker<List<CloudJob>, Void>() {
            @Override
            protected List<CloudJob> doInBackground() throws Exception {
                // A new client is opened per call from the cached values; listJobs returns every
                // job in the account, not only those this dialog created.
                BatchClient client = BatchClient.open(new BatchSharedKeyCredentials(cachedBatchUrl,
                        cachedBatchAccount, cachedBatchKey));
                return client.jobOperations().listJobs();
            }

            @Override
            protected void done() {
                setBusy(false, "Ready");
                try {
                    List<CloudJob> jobs = get();
                    // Cleared only after get() succeeds, so on an error the previous rows stay
                    // visible beside the error message.
                    jobTableModel.setRowCount(0);
                    // Dates are shown to the minute in the JVM's default time zone after
                    // conversion to java.util.Date; a missing creation time shows "-".
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                    for (CloudJob j : jobs) {
                        String time =
                                j.creationTime() == null ? "-" : sdf.format(j.creationTime().toDate());
                        jobTableModel.addRow(new Object[] {j.id(), j.state(), time});
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(AzureServerRunDialog.this,
                            "Error fetching jobs: " + e.getMessage());
                }
            }
        }.execute();
    }

    private void viewSelectedJobLogs() {
        // Does nothing without a selection; the job ID comes from model column 0, which holds the
        // job's id string.
        int row = jobTable.getSelectedRow();
        if (row < 0)
            return;
        String jobId = (String) jobTableModel.getValueAt(row, 0);

        setBusy(true, "Fetching status for " + jobId + "...");

        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                BatchClient client = BatchClient.open(new BatchSharedKeyCredentials(cachedBatchUrl,
                        cachedBatchAccount, cachedBatchKey));

                // For jobs created by startJob the list holds the single "simulation-task", so the
                // first task is that task.
                List<CloudTask> tasks = client.taskOperations().listTasks(jobId);
                if (tasks.isEmpty()) {
                    return "No tasks found. The job might be empty.";
                }

                CloudTask task = tasks.get(0);
                StringBuilder sb = new StringBuilder();
                sb.append("=== TASK STATUS ===\n");
                sb.append("State:       ").append(task.state()).append("\n");
                sb.append("Task ID:     ").append(task.id()).append("\n");
                sb.append("Command:     ").append(task.commandLine()).append("\n");

                if (task.nodeInfo() != null) {
                    sb.append("Node ID:     ").append(task.nodeInfo().nodeId()).append("\n");
                    sb.append("Pool ID:     ").append(task.nodeInfo().poolId()).append("\n");
                } else {
                    sb.append("Node ID:     [Waiting for assignment]\n");
                }

                sb.append("\n--------------------------------------------------\n");

                TaskState state = task.state();
                // A queued or preparing task has no output files yet, so these branches return the
                // status text with hints instead of trying the downloads; the pool hint quotes the
                // Pool ID currently typed in the Start tab.
                if (state == TaskState.ACTIVE) {
                    sb.append("\n[!] The task is queued but not running yet.\n");
                    sb.append("Possible reasons:\n");
                    sb.append(" - The Pool ID '" + azPoolIdField.getText()
                            + "' does not exist.\n");
                    sb.append(" - The Pool has 0 nodes (Check Azure Portal -> Batch -> Pools).\n");
                    sb.append(" - The Nodes are currently restarting or resizing.\n");
                    return sb.toString();
                } else if (state == TaskState.PREPARING) {
                    sb.append("\n[!] The task is preparing.\n");
                    sb.append("Status: Downloading JAR and Config files to the node...\n");
                    return sb.toString();
                }

                // Running, completed and other states reach here; each file download failure is
                // turned into inline text by downloadTaskFile, so a missing stderr does not hide
                // stdout.
                sb.append("=== STDOUT.txt ===\n");
                sb.append(downloadTaskFile(client, jobId, task.id(), "stdout.txt"));

                sb.append("\n\n=== STDERR.txt ===\n");
                sb.append(downloadTaskFile(client, jobId, task.id(), "stderr.txt"));

                return sb.toString();
            }

            @Override
            protected void done() {
                setBusy(false, "Ready");
                try {
                    String result = get();
                    showLogWindow(jobId, result);
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(AzureServerRunDialog.this,
                            "Error retrieving details:\n" + e.getMessage(), "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private String downloadTaskFile(BatchClient client, String jobId, String taskId,
            String fileName) {
        // The whole file is buffered in memory and decoded as UTF-8; any failure returns a
        // bracketed message instead of throwing, so the caller always gets text.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            client.fileOperations().getFileFromTask(jobId, taskId, fileName, outputStream);
            return outputStream.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "[Could not retrieve " + fileName + ": " + e.getMessage() + "]";
        }
    }

    /**
     * Input stream wrapper that counts bytes as they are read and reports the whole-number
     * percentage of totalBytes, calling back only when that percentage changes. Example with
     * totalBytes 200 and single-byte reads: the first byte reports 0 (lastPercent starts at -1),
     * the second reports 1, and so on. A totalBytes of 0 or less produces no callbacks.
     */
    private static class ProgressInputStream extends FilterInputStream {
        private final long totalBytes;
        private long bytesRead = 0;
        private final Consumer<Integer> progressCallback;
        private int lastPercent = -1;

        protected ProgressInputStream(InputStream in, long totalBytes,
                Consumer<Integer> progressCallback) {
            super(in);
            this.totalBytes = totalBytes;
            this.progressCallback = progressCallback;
        }

        @Override
        public int read() throws IOException {
            // End of stream (-1) is not counted, so bytesRead stays equal to the bytes actually
            // delivered.
            int b = super.read();
            if (b != -1)
                update(1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n != -1)
                update(n);
            return n;
        }

        private void update(long len) {
            bytesRead += len;
            if (totalBytes > 0) {
                // The product is computed in long, so files over about 21 MB do not overflow as
                // they would with int arithmetic.
                int percent = (int) ((bytesRead * 100) / totalBytes);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progressCallback.accept(percent);
                }
            }
        }
    }

    private void showLogWindow(String title, String content) {
        // Each call opens a separate ownerless modeless window, so several jobs' logs can be open
        // at once and outlive this dialog.
        JDialog d = new JDialog((Window)null, "Logs: " + title, ModalityType.MODELESS);
        d.setIconImages(this.getIconImages());
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.setSize(800, 600);
        d.setLocationRelativeTo(this);

        JTextArea ta = new JTextArea(content);
        ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        d.add(new JScrollPane(ta));
        d.setVisible(true);
    }

    private void stopSelectedJob() {
        int row = jobTable.getSelectedRow();
        if (row < 0)
            return;
        String jobId = (String) jobTableModel.getValueAt(row, 0);

        // Any answer other than Yes, including closing the prompt, cancels.
        if (JOptionPane.showConfirmDialog(this, "Stop job " + jobId + "?", "Confirm",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;

        setBusy(true, "Stopping job...");
        // terminateJob blocks on the network, so it runs off the event thread; the UI updates are
        // posted back with invokeLater.
        new Thread(() -> {
            try {
                BatchClient client = BatchClient.open(new BatchSharedKeyCredentials(cachedBatchUrl,
                        cachedBatchAccount, cachedBatchKey));
                client.jobOperations().terminateJob(jobId, "User terminated");
                // The refresh also resets the busy state set above; on error, it is reset before the
                // error dialog.
                SwingUtilities.invokeLater(() -> refreshJobList());
            } catch (Exception e) {
                // On failure the busy state is cleared first, so the wait cursor and bar are gone
                // before the modal error shows.
                SwingUtilities.invokeLater(() -> {
                    setBusy(false, "Ready");
                    JOptionPane.showMessageDialog(this, "Error: " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Checks run in order (credentials, JAR exists, working directory is a directory, memory is a
     * positive whole number or blank), and the first failure shows a message and returns before
     * anything is saved or uploaded.
     */
    private void startJob() {
        if (!cacheCredentials()) {
            JOptionPane.showMessageDialog(this, "Missing Credentials");
            return;
        }

        File jarFile = new File(jarPathField.getText());
        File workDir = new File(workDirField.getText());
        if (!jarFile.exists()) {
            JOptionPane.showMessageDialog(this,
                    "JAR file not found: " + jarFile.getAbsolutePath());
            return;
        }
        if (!workDir.exists() || !workDir.isDirectory()) {
            JOptionPane.showMessageDialog(this,
                    "Working directory invalid: " + workDir.getAbsolutePath());
            return;
        }
        // Blank is allowed and means Java's default; "0", "4.5" or "abc" are rejected here because
        // heapGbOrNull returns null for them.
        if (!heapField.getText().isBlank() && heapGbOrNull() == null) {
            JOptionPane.showMessageDialog(this,
                    "Memory must be a whole number of GB, e.g. 4 – or empty for Java's default.");
            return;
        }

        prefs.put("config", configField.getText().trim());
        prefs.put("runClass", runClassField.getText().trim());
        prefs.put("runArgs", runArgsField.getText().trim());
        prefs.put("heapGb", heapField.getText().trim());

        final String poolId = azPoolIdField.getText().trim();
        // The command is taken verbatim from the field, so manual edits are what the node runs.
        final String command = runCommandField.getText().trim();
        // The job ID is "matsim-" plus the current epoch milliseconds; it also serves as the blob
        // prefix, tying the uploaded files to this job.
        final String jobId = "matsim-" + System.currentTimeMillis();

        // Disabled until done(), which re-enables it on both success and failure.
        startButton.setEnabled(false);
        setBusy(true, "Preparing upload...");

        // SwingWorker for Upload & Submission
        SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() throws Exception {
                // publish hands messages to process on the event thread, where they become the
                // status text.
                publish("Connecting to Storage...");
                BlobServiceClient blobSvc =
                        new BlobServiceClientBuilder().connectionString(cachedStorageConn)
                                .buildClient();
                BlobContainerClient container =
                        blobSvc.getBlobContainerClient("quavario-jobs");
                if (!container.exists())
                    container.create();

                List<ResourceFile> batchResources = new ArrayList<>();
                List<File> filesToUpload = new ArrayList<>();
                // The JAR goes first, then only plain files at the top level of the working
                // directory; subdirectories are skipped, and a JAR lying inside that directory is
                // skipped so it is not uploaded twice. listFiles returns null on an I/O error, and
                // then only the JAR is sent.
                filesToUpload.add(jarFile);

                File[] dirFiles = workDir.listFiles();
                if (dirFiles != null) {
                    for (File f : dirFiles) {
                        if (f.isFile() && !f.getAbsolutePath().equals(jarFile.getAbsolutePath())) {
                            filesToUpload.add(f);
                        }
                    }
                }

                int count = 0;
                int totalFiles = filesToUpload.size();

                // Example: a JAR plus three directory files gives totalFiles 4 and messages from
                // "(1/4)" to "(4/4)".
                for (File f : filesToUpload) {
                    count++;
                    String baseMsg =
                            "Uploading " + f.getName() + " (" + count + "/" + totalFiles + ")";
                    // Calculate total size of current file for percentage
                    long fileSize = f.length();

                    // The blob name is the file name under this job's ID inside one shared
                    // container, so later jobs do not replace the blobs of an earlier job.
                    BlobClient blob = container.getBlobClient(jobId + "/" + f.getName());

                    // Define options with Progress Receiver
                    ParallelTransferOptions transferOptions =
                            new ParallelTransferOptions().setProgressReceiver(bytesTransferred -> {
                                // Example: a 50 MB file with 25 MB transferred reports 50%; a
                                // zero-byte file reports nothing, which avoids dividing by zero.
                                if (fileSize > 0) {
                                    int percent = (int) ((bytesTransferred * 100) / fileSize);
                                    publish(baseMsg + ": " + percent + "%");
                                }
                            });

                    // Upload with options
                    blob.uploadFromFile(f.getAbsolutePath(), transferOptions,
                            null, null, null, null, null);

                    // The ResourceFile path is the bare file name, so Batch places every file flat
                    // in the task's working directory; that is why the command refers to the JAR
                    // by name only.
                    String sas = generateSasToken(blob);
                    batchResources.add(new ResourceFile().withFilePath(f.getName())
                            .withHttpUrl(blob.getBlobUrl() + "?" + sas));
                }

                publish("Submitting Job " + jobId + "...");
                BatchClient batchClient = BatchClient.open(new BatchSharedKeyCredentials(cachedBatchUrl,
                        cachedBatchAccount, cachedBatchKey));

                // The job must exist before a task can be added to it; it is bound to the pool by
                // ID, and the pool itself is not created or checked here.
                batchClient.jobOperations()
                        .createJob(new JobAddParameter().withId(jobId)
                                .withPoolInfo(new PoolInformation().withPoolId(poolId)));

                // The fixed task ID is unique because every job is new and gets exactly this one
                // task.
                batchClient.taskOperations().createTask(jobId,
                        new TaskAddParameter().withId("simulation-task")
                                .withResourceFiles(batchResources)
                                .withCommandLine("/bin/bash -c \"" + command + "\"")
                                .withUserIdentity(new UserIdentity()
                                        .withAutoUser(new AutoUserSpecification()
                                                .withScope(AutoUserScope.TASK)
                                                .withElevationLevel(ElevationLevel.ADMIN))));
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                // Publishes may be coalesced, so only the newest message of each batch is shown.
                if (!chunks.isEmpty()) {
                    String msg = chunks.get(chunks.size() - 1);
                    statusLabel.setText(msg);
                    progressBar.setString(msg);
                }
            }

            @Override
            protected void done() {
                startButton.setEnabled(true);
                // Stops the busy state without changing the text; the branches below then set the
                // outcome message.
                setBusy(false, null);
                try {
                    get();
                    setBusy(false, "Job Submitted");
                    JOptionPane.showMessageDialog(AzureServerRunDialog.this,
                            "Job started successfully!");
                    AzureServerRunDialog.this.refreshJobList();
                } catch (InterruptedException | ExecutionException e) {
                    // get() wraps failures from doInBackground in ExecutionException, so its cause
                    // holds the useful Azure or I/O message.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    setBusy(false, "Job submission failed");
                    JOptionPane.showMessageDialog(AzureServerRunDialog.this,
                            "Error: " + cause.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    private String generateSasToken(BlobClient blob) {
        // Grants read-only access for seven days from submission; Batch fetches the files when the
        // task is scheduled onto a node, so a task that waits longer than that would find the URLs
        // expired.
        BlobServiceSasSignatureValues values = new BlobServiceSasSignatureValues(
                OffsetDateTime.now().plusDays(7), new BlobSasPermission().setReadPermission(true));
        // Signed with the storage credentials from the connection string the service client was
        // built with.
        return blob.generateSas(values);
    }

    private boolean cacheCredentials() {
        // Fields are trimmed and copied on every call, so the cached values always match what is
        // typed at that moment.
        cachedBatchAccount = azBatchAccountField.getText().trim();
        cachedBatchUrl = azBatchUrlField.getText().trim();
        cachedBatchKey = new String(azBatchKeyField.getPassword()).trim();
        cachedStorageConn = azStorageConnStrField.getText().trim();
        // True only when all four values are non-empty; their format is not checked here, so a
        // wrong key or URL surfaces only as an error from the Azure call.
        return !cachedBatchAccount.isEmpty() && !cachedBatchUrl.isEmpty()
                && !cachedBatchKey.isEmpty() && !cachedStorageConn.isEmpty();
    }

    /**
     * A null message leaves the current text; the bar is indeterminate while busy because uploads
     * report progress through the message text rather than the bar's value.
     */
    private void setBusy(boolean busy, String msg) {
        progressBar.setVisible(busy);
        progressBar.setIndeterminate(busy);
        if (msg != null) {
            statusLabel.setText(msg);
            progressBar.setString(msg);
        }
        setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
                : Cursor.getDefaultCursor());
    }

    private JTextField addRow(JPanel p, String label) {
        JTextField f = new JTextField(30);
        // The new row index equals the number of JLabels already directly in the panel; in the
        // credentials panel the account row gets 0, the URL row 1, and so on. Buttons are not
        // labels, so the Browse buttons do not shift the count.
        int y = -1;
        for (Component c : p.getComponents())
            if (c instanceof JLabel)
                y++;
        y++;
        p.add(new JLabel(label), gbc(0, y));
        p.add(f, gbc(1, y));
        return f;
    }

    // A row with a freely chosen component (e.g. a panel with the GB field).
    private void addRow(JPanel p, String label, JComponent field) {
        // Same row rule as the other addRow, for a caller-built component such as the heap panel.
        int y = -1;
        for (Component c : p.getComponents())
            if (c instanceof JLabel)
                y++;
        y++;
        p.add(new JLabel(label), gbc(0, y));
        p.add(field, gbc(1, y));
    }

    private JPasswordField addPasswordRow(JPanel p, String label) {
        JPasswordField f = new JPasswordField(30);
        // Same row rule as addRow, with a masked field for the key.
        int y = -1;
        for (Component c : p.getComponents())
            if (c instanceof JLabel)
                y++;
        y++;
        p.add(new JLabel(label), gbc(0, y));
        p.add(f, gbc(1, y));
        return f;
    }

    /**
     * Shared constraints: 4-pixel insets and left anchoring everywhere, and only column 1 (the
     * input fields) stretches horizontally with weight 1, so labels and buttons keep their
     * preferred width when the dialog is resized.
     */
    private GridBagConstraints gbc(int x, int y) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = x;
        g.gridy = y;
        g.insets = new Insets(4, 4, 4, 4);
        g.anchor = GridBagConstraints.WEST;
        if (x == 1) {
            g.fill = GridBagConstraints.HORIZONTAL;
            g.weightx = 1.0;
        }
        return g;
    }

}
