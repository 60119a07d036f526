package de.quavario.studio.assignment;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Population;
import de.quavario.studio.QuavaRioPanel;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class AssignmentDialog extends JDialog {

    private Network network;
    private Population population;
    private Facilities facilities;
    private QuavaRioPanel panel;
    private List<NetworkAssignment.DemandEntry> generatedDemand = null;
    private int currentBinSize = 3600;

    private JLabel demandStatusLabel;

    // Demand matrix table
    private DemandTableModel tableModel;

    private JComboBox<String> colFromLink;
    private JComboBox<String> colToLink;
    private JComboBox<String> colDepTime;
    private JComboBox<String> colMode;
    private JComboBox<String> colCount;
    private JComboBox<String> colPerson;
    private JComboBox<String> colActO;
    private JComboBox<String> colActD;
    private JTextField csvFallbackModeField;
    private JSpinner searchRadiusSpinner;

    private ModeSpeedsTableModel modeSpeedsModel;

    public enum DemandSource {
        POPULATION("Population (selected plans)"),
        TRIPS_CSV("Trips table (CSV layer)"),
        LEGS_CSV("Legs table (CSV layer)"),
        MANUAL("Manual entry only");

        private final String label;

        DemandSource(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private Runnable scaleHintUpdater = () -> {};

    private SwingWorker<?, ?> activeWorker = null;

    // Settings of the last assignment run; reset when the demand changes.
    private Map<String, NetworkAssignment.ModeSettings> lastRunModeSettings = null;
    private PtScheduleRouter.Params lastRunPtParams = null;
    private Set<String> lastRunPtModes = null;

    // Set once an assignment has run on the current demand
    private boolean assignmentDone = false;

    /**
     * A CSV row with the start and end coordinates of its layer feature, used when a link cell is
     * blank.
     */
    private record CsvSourceRow(String[] data, MStudioCoord start, MStudioCoord end) {}

    /**
     * Converts the selected CSV layer into the row form the engine
     * consumes. Rows whose departure time cannot be interpreted are skipped
     * after a single warning rather than silently entering the first bin.
     *
     * @return the rows, or null if the user asked to abort.
     */
    private List<NetworkAssignment.DemandRow> buildCsvRows() {
        List<CsvSourceRow> raw = csvSourceRows();

        int iFrom = mappedIndex(colFromLink);
        int iTo = mappedIndex(colToLink);
        int iTime = mappedIndex(colDepTime);
        int iMode = mappedIndex(colMode);
        int iCount = mappedIndex(colCount);
        int iPerson = mappedIndex(colPerson);
        int iActO = mappedIndex(colActO);
        int iActD = mappedIndex(colActD);

        // Without a time column every row gets departure 0, so the user must agree to that first.
        if (iTime < 0) {
            int choice = JOptionPane.showConfirmDialog(this,
                    "<html>No departure time column is mapped.<br>"
                            + "Every trip would land in the first time bin, which makes the temporal "
                            + "resolution meaningless.<br><br>Continue anyway?</html>",
                    "No departure time", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.YES_OPTION) {
                return null;
            }
        }

        // A blank fallback becomes "car", so every row always gets a mode.
        String fallbackMode = csvFallbackModeField.getText().trim();
        if (fallbackMode.isEmpty()) {
            fallbackMode = "car";
        }

        List<NetworkAssignment.DemandRow> out = new ArrayList<>(raw.size());
        int unreadableTimes = 0;

        for (CsvSourceRow src : raw) {
            String[] r = src.data();

            // With no time column every row departs at 0 s; with one, an unreadable cell skips the
            // row.
            double dep = 0;
            if (iTime >= 0) {
                Double t = parseTimeCell(cell(r, iTime));
                if (t == null) {
                    unreadableTimes++;
                    continue;
                }
                dep = t;
            }

            String mode = cell(r, iMode);
            if (mode == null || mode.isBlank()) {
                mode = fallbackMode;
            }

            // Count defaults to 1. A missing, unreadable, zero or negative value keeps 1, so "0"
            // and "-2" count as one trip.
            double count = 1.0;
            if (iCount >= 0) {
                try {
                    double v = Double.parseDouble(cell(r, iCount));
                    if (v > 0) {
                        count = v;
                    }
                } catch (Exception ignored) {
                }
            }

            // Blank link cells become null ids; the engine then has only the start and end
            // coordinates to go on.
            out.add(new NetworkAssignment.DemandRow(
                    linkIdOf(cell(r, iFrom)), src.start(),
                    linkIdOf(cell(r, iTo)), src.end(),
                    dep, mode.trim(), count,
                    cell(r, iPerson), cell(r, iActO), cell(r, iActD)));
        }

        // The prompt counts rows after skipping, e.g. 1,000 rows with 40 unreadable times gives
        // 960 remaining.
        if (unreadableTimes > 0) {
            int choice = JOptionPane.showConfirmDialog(this,
                    String.format(
                            "<html><div style='width:420px;'>%,d of %,d rows have a departure time "
                                    + "that could not be read as HH:MM:SS or as seconds, and will be "
                                    + "skipped.<br><br>Continue with the remaining %,d rows?</div></html>",
                            unreadableTimes, raw.size(), out.size()),
                    "Unreadable departure times", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.YES_OPTION) {
                return null;
            }
        }

        return out;
    }

    /** Null for an unmapped column (-1) or a blank cell. */
    private static String cell(String[] row, int idx) {
        // Short rows give null instead of an index error, so missing trailing cells count as
        // blank.
        if (idx < 0 || row == null || idx >= row.length) {
            return null;
        }
        String v = row[idx];
        return (v == null || v.isBlank()) ? null : v.trim();
    }

    /** Null for a missing or blank cell. */
    private static Id<Link> linkIdOf(String raw) {
        return (raw == null || raw.isBlank()) ? null : Id.createIdForLink(raw.trim());
    }

    /**
     * Parse either HH:MM:SS or raw seconds. Returns null for anything
     * unreadable so the caller can skip the row instead of planting it
     * in bin 0.
     */
    private static Double parseTimeCell(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            double t;
            // A colon means clock form, e.g. "07:30:00" gives 27000 s; otherwise plain seconds
            // such as "27000".
            if (raw.contains(":")) {
                t = MStudioTimeFormatUtils.parseTime(raw);
            } else {
                t = Double.parseDouble(raw);
            }
            // NaN and infinite values are rejected, because they would not fall in any time bin.
            return (Double.isNaN(t) || Double.isInfinite(t)) ? null : t;
        } catch (Exception e) {
            return null;
        }
    }

    // =====================================================================
    // DEMAND GENERATION
    // =====================================================================

    private void doGenerateDemand() {
        DemandSource source = selectedSource();
        int finalBin = selectedBinSize();

        // MANUAL: empty matrix, user fills using "Add Row..."
        if (source == DemandSource.MANUAL) {
            // Asks only when rows would be lost; an empty or absent matrix is replaced without a
            // prompt.
            if (generatedDemand != null && !generatedDemand.isEmpty()) {
                int choice = JOptionPane.showConfirmDialog(this,
                        "Discard the current matrix and start an empty one?", "Start Empty Matrix",
                        JOptionPane.YES_NO_OPTION);
                if (choice != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // The bin size is fixed when the matrix is created and later assignment and event runs
            // use it.
            currentBinSize = finalBin;
            generatedDemand = new ArrayList<>();
            tableModel.fireTableDataChanged();
            demandStatusLabel.setText("Status: Empty matrix. Use \"Add Row...\" to enter OD-pairs.");
            rebuildModesContainer();
            scaleHintUpdater.run();

            assignmentDone = false;
            lastRunModeSettings = null;
            lastRunPtParams = null;
            lastRunPtModes = null;
            setBusy(false);
            return;
        }

        if (source == DemandSource.POPULATION && population == null) {
            JOptionPane.showMessageDialog(this, "No population is loaded.", "No demand source",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The CSV sources are read here, before the worker starts.
        List<NetworkAssignment.DemandRow> csvRows;
        if (source == DemandSource.TRIPS_CSV || source == DemandSource.LEGS_CSV) {
            csvRows = buildCsvRows();
            if (csvRows == null) {
                return; // user aborted at a warning prompt
            }
            // An empty list means the layer had no rows or every row was skipped for an unreadable
            // time.
            if (csvRows.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "The selected CSV layer has no usable rows. Load a table, or relax its filters.",
                        "No demand source", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Make sure the speeds table lists every mode the CSV uses.
            modeSpeedsModel.ensureModes(csvRows.stream()
                    .map(NetworkAssignment.DemandRow::mode)
                    .collect(Collectors.toSet()));
        } else {
            csvRows = null;
        }

        double searchRadiusMeters = ((Number) searchRadiusSpinner.getValue()).doubleValue();
        Map<String, Double> speedsMap = modeSpeedsModel.getSpeedMap();
        Set<String> transitModes = ptModes();

        // Lock the UI while work is in progress
        setBusy(true);

        // Create dedicated progress reporting dialog
        JDialog progressDialog = new JDialog(this, "Generating Demand Matrix", false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel progressLabel = new JLabel("Preparing to generate demand...");
        JButton cancelButton = new JButton("Cancel");
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(cancelButton);
        JPanel wrapper = new JPanel(new BorderLayout(10, 10));
        wrapper.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        wrapper.add(progressLabel, BorderLayout.NORTH);
        wrapper.add(progressBar, BorderLayout.CENTER);
        wrapper.add(bottomPanel, BorderLayout.SOUTH);
        progressDialog.add(wrapper);
        progressDialog.pack();
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
        progressDialog.setLocationRelativeTo(this);
        // Closing the window must go through Cancel, otherwise the worker would keep running with
        // no dialog to report to.
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Background worker
        this.activeWorker = new SwingWorker<NetworkAssignment.DemandResult, String>() {

            @Override
            protected NetworkAssignment.DemandResult doInBackground() throws Exception {
                if (csvRows != null) {
                    return NetworkAssignment.generateDemandMatrixFromRows(csvRows, network, facilities, finalBin,
                            speedsMap, searchRadiusMeters, transitModes, progressMessage -> publish(progressMessage));
                }

                return NetworkAssignment.generateDemandMatrix(population, network, facilities, finalBin, speedsMap,
                        searchRadiusMeters, transitModes, progressMessage -> publish(progressMessage));
            }

            @Override
            protected void process(List<String> chunks) {
                // Show the latest progress message
                progressLabel.setText(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                // Cleared first so that a new run started from a message box shown below is not
                // blocked by this finished worker.
                activeWorker = null; // clear worker handle
                progressDialog.dispose();
                setBusy(false); // unlock the UI

                try {
                    // Only touch the status label if the dialog still exists; done() can run after
                    // the dialog was disposed.
                    if (isCancelled()) {
                        if (AssignmentDialog.this.isDisplayable()) {
                            demandStatusLabel.setText("Status: Generation cancelled.");
                            setBusy(false);
                        }
                        return;
                    }

                    NetworkAssignment.DemandResult res = get();
                    // Replacing the demand invalidates the earlier assignment, so the last-run
                    // settings are reset below together with assignmentDone.
                    generatedDemand = res.entries;

                    currentBinSize = finalBin;
                    tableModel.fireTableDataChanged();

                    // Add speed rows for any new modes
                    modeSpeedsModel.ensureModes(generatedDemand.stream().map(d -> d.mode).collect(Collectors.toSet()));

                    double totalSum = generatedDemand.stream().mapToDouble(d -> d.count).sum();
                    demandStatusLabel.setText("Status: Ready from " + source + ". " + generatedDemand.size()
                            + " OD-pairs (Total Demand: " + (int) totalSum + ")");

                    // Rebuild container and update dynamic scale hint
                    rebuildModesContainer();
                    scaleHintUpdater.run();

                    // New demand invalidates the previous assignment.
                    assignmentDone = false;

                    lastRunModeSettings = null;
                    lastRunPtParams = null;
                    lastRunPtModes = null;
                    setBusy(false);
                    showDemandWarnings(res);
                } catch (Exception ex) {
                    // get() throws CancellationException itself, not wrapped, so its getCause() is
                    // normally null and this test does not catch it; cancels are caught by
                    // isCancelled() above.
                    if (!(ex.getCause() instanceof CancellationException)) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(AssignmentDialog.this,
                                "Error generating demand: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };

        cancelButton.addActionListener(e -> {
            if (activeWorker != null) {
                activeWorker.cancel(true);
            }
            cancelButton.setEnabled(false);
            cancelButton.setText("Cancelling...");
        });

        activeWorker.execute();
        // The progress dialog is modeless, so setVisible returns at once and the worker can start
        // before it shows; done() disposes it either way.
        progressDialog.setVisible(true);
    }

    // Runs the assignment on the current demand matrix in a background worker.
    private void doRunAssignment() {
        // Read the settings first, so invalid input is reported before the
        // progress dialog opens.
        saveState();

        NetworkAssignment.CostSettings cost = getCostSettings();
        // Null means a cost field could not be parsed; stop before any worker starts.
        if (cost == null) {
            JOptionPane.showMessageDialog(this,
                    "The cost model on tab 2 could not be read.\n"
                            + "Check that Alpha, Beta and the weight fields are valid numbers.",
                    "Invalid Cost Model", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Map<String, NetworkAssignment.ModeSettings> modeSettings = buildModeSettings();
        // Null from buildModeSettings stops the run; no message is shown here.
        if (modeSettings == null) {
            return;
        }
        // Recorded before the run starts, so these hold the settings of the latest attempt even if
        // it is cancelled or fails.
        lastRunModeSettings = modeSettings;
        PtScheduleRouter.Params ptParams = getPtParams();
        lastRunPtParams = ptParams;
        Set<String> transitModes = ptModes();
        lastRunPtModes = transitModes;

        // Lock the UI while work in progress
        setBusy(true);

        // Same progress-dialog pattern as doGenerateDemand above.
        JDialog progressDialog = new JDialog(this, "Running Assignment", false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel progressLabel = new JLabel("Preparing assignment...");
        JButton cancelButton = new JButton("Cancel");
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(cancelButton);
        JPanel wrapper = new JPanel(new BorderLayout(10, 10));
        wrapper.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        wrapper.add(progressLabel, BorderLayout.NORTH);
        wrapper.add(progressBar, BorderLayout.CENTER);
        wrapper.add(bottomPanel, BorderLayout.SOUTH);
        progressDialog.add(wrapper);
        progressDialog.pack();
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
        progressDialog.setLocationRelativeTo(this);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        this.activeWorker = new SwingWorker<String, String>() {

            @Override
            protected String doInBackground() throws Exception {
                // Reads generatedDemand and currentBinSize from the worker thread as they are when
                // the run begins.
                return NetworkAssignment.runAssignment(network, generatedDemand, panel, currentBinSize, modeSettings,
                        cost, ptParams, transitModes, progressMessage -> publish(progressMessage));
            }

            @Override
            protected void process(List<String> chunks) {
                progressLabel.setText(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                activeWorker = null;
                progressDialog.dispose();
                setBusy(false);

                try {
                    // cancel(true) makes isCancelled() true even while doInBackground is still
                    // running, so this branch can fire before the engine has stopped; the result
                    // is never read.
                    if (isCancelled()) {
                        if (AssignmentDialog.this.isDisplayable()) {
                            JOptionPane.showMessageDialog(AssignmentDialog.this, "Assignment cancelled by user.",
                                    "Cancelled", JOptionPane.WARNING_MESSAGE);
                        }
                        return;
                    }

                    String summary = get();

                    // A cancelled run may still return normally with a
                    // summary saying so.
                    if (summary.contains("cancelled")) {
                        JOptionPane.showMessageDialog(AssignmentDialog.this, summary, "Cancelled",
                                JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // Mark the assignment as done
                    assignmentDone = true;
                    setBusy(false);

                    // Refresh the map first, then the time slider range and layer controls, which
                    // depend on the new flows.
                    panel.onDataChanged();

                    if (panel.getAppReference() != null) {
                        panel.getAppReference().updateAnimationTimeRange();
                        panel.getAppReference().rebuildLayerControls();
                    }

                    String additionalInfo = "\nNEXT STEP\n" + "To enable count comparisons, node flows, spider views and advanced transit\n" + "analysis, switch to tab 4 (Disaggregate Flows) and generate microscopic\n" + "events. The map and time slider already show the static assignment result,\n" + "but the advanced analysis tools need event data.\n";

                    showReport("Assignment Summary", summary + additionalInfo, true);

                } catch (Exception ex) {
                    if (!(ex.getCause() instanceof CancellationException)) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(AssignmentDialog.this,
                                "Error during assignment: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };

        cancelButton.addActionListener(e -> {
            if (activeWorker != null) {
                activeWorker.cancel(true);
            }
            cancelButton.setEnabled(false);
            cancelButton.setText("Cancelling...");
        });

        activeWorker.execute();
        progressDialog.setVisible(true);
    }

    /**
     * Generates microscopic events from the last assigned routes in a
     * background worker and refreshes the panel when done.
     */
    private void doDisaggregateFlows(String distribution, double scaleFactor,
            NetworkAssignment.CostSettings cost,
            List<NetworkAssignment.DemandEntry> demand,
            Map<String, NetworkAssignment.ModeSettings> modeSettings,
            PtScheduleRouter.Params ptParams, Set<String> transitModes,
            boolean emitEmptySchedule, double scheduleFromSec,
            double scheduleToSec) {
        // Ignore a second start while a worker is still running.
        if (activeWorker != null) {
            return;
        }

        // Save the settings before the run.
        saveState();

        // Block the UI while generation runs.
        setBusy(true);

        // Modeless progress dialog with live status and a cancel button.
        JDialog progressDialog = new JDialog(this, "Disaggregating Flows", false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel progressLabel = new JLabel("Preparing event generation...");
        JButton cancelButton = new JButton("Cancel");
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(cancelButton);
        JPanel wrapper = new JPanel(new BorderLayout(10, 10));
        wrapper.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        wrapper.add(progressLabel, BorderLayout.NORTH);
        wrapper.add(progressBar, BorderLayout.CENTER);
        wrapper.add(bottomPanel, BorderLayout.SOUTH);
        progressDialog.add(wrapper);
        progressDialog.pack();
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
        progressDialog.setLocationRelativeTo(this);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        this.activeWorker = new SwingWorker<String, String>() {

            @Override
            protected String doInBackground() throws Exception {
                // A null demand list is replaced by an empty one so the engine never sees null.
                // The routes come from the last assignment run, not from the demand argument.
                return NetworkAssignment.generateEvents(network, demand != null ? demand : Collections.emptyList(), panel, currentBinSize, modeSettings, cost, ptParams, transitModes, NetworkAssignment.lastRunAssignedRoutes, distribution, scaleFactor, emitEmptySchedule, scheduleFromSec, scheduleToSec, progressMessage -> publish(progressMessage));
            }

            @Override
            protected void process(List<String> chunks) {
                progressLabel.setText(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                activeWorker = null; // clear the handle so a new run can start
                progressDialog.dispose();
                setBusy(false);

                // Interruption and cancellation are reported as a cancel,
                // not as an error.
                try {
                    if (isCancelled()) {
                        JOptionPane.showMessageDialog(AssignmentDialog.this, "Event generation cancelled.", "Cancelled", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    String summary = get();

                    // Refresh the panel and the time slider range.
                    panel.onDataChanged();
                    if (panel.getAppReference() != null) {
                        panel.getAppReference().updateAnimationTimeRange();
                        panel.getAppReference().rebuildLayerControls();
                    }

                    showReport("Disaggregation Complete", summary);

                } catch (Exception ex) {
                    // get() wraps failures in an ExecutionException, so the real cause sits one
                    // level down; a bare exception without a cause is used as is.
                    Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
                    if (cause instanceof InterruptedException || cause instanceof CancellationException) {
                        JOptionPane.showMessageDialog(AssignmentDialog.this, "Event generation cancelled.", "Cancelled", JOptionPane.WARNING_MESSAGE);
                    } else {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(AssignmentDialog.this, "Error generating events: " + cause.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };

        cancelButton.addActionListener(e -> {
            if (activeWorker != null) {
                activeWorker.cancel(true);
            }
            cancelButton.setEnabled(false);
            cancelButton.setText("Cancelling...");
        });

        activeWorker.execute();
        progressDialog.setVisible(true);
    }

}
