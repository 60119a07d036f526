/*
 * A Swing frame that exports data files into a directory on a background worker and restores
 * per-file settings from a scenario layers manifest. Export first collects the file names to check
 * for overwrites, then runs the export tasks on a SwingWorker that drives a progress dialog and
 * reports success through a callback. The manifest and its directory are stored together, and the
 * lookups use the manifest only for files in that same directory. Workers are registered with
 * loadGate before they start.
 */
package de.quavario.studio;

import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
    private QuavaRioPanel networkPanel;
    private JTextArea infoTextArea;
    // Messages from the load gate are written to the info text area.
    final LoadGate loadGate = new LoadGate(msg -> {
    	// The callback can fire before infoTextArea is assigned, and any message arriving then is
    	// dropped.
    	if (infoTextArea != null) {
    		infoTextArea.append(msg); // Append messages to the UI text area
    	}
    });

    // Manifest currently being restored and the directory it was read from.
    private ScenarioLayersBundle restoringLayerManifest;
    /**
     * Always set together with restoringLayerManifest, so a lookup never uses a manifest with the
     * wrong directory.
     */
    private File restoringLayerManifestDirectory;


    /**
     * Core logic to export all relevant data files with progress dialog and cancel functionality.
     * Starts the export on a SwingWorker and hands the outcome to onDone when it finishes.
     *
     * @param directory The directory to save files to.
     * @param showDialog Whether to show a dialog at the end.
     * @param forceOverwrite If true, skips the overwrite confirmation dialog.
     * @param onDone Receives whether the export succeeded; may be null.
     */
    private void exportAllFilesTo(File directory, boolean showDialog,
                                  boolean forceOverwrite, Consumer<Boolean> onDone) {
        final File finalDirectory = directory;

        List<String> plannedFiles = new ArrayList<>();
        // Only the names are wanted here, so the tasks go into a list that is thrown away. The
        // worker repeats this call with the same arguments, so the overwrite check sees the names
        // it will export.
        buildExportTasks(finalDirectory, plannedFiles, new ArrayList<>(), false);
        
        List<String> existingFiles = new ArrayList<>();
        for (String name : plannedFiles) {
            if (new File(finalDirectory, name).exists()) {
                existingFiles.add(name);
            }
        }

        // If files exist and confirm dialog is not inhibited, ask for confirmation
        if (!forceOverwrite && !existingFiles.isEmpty()) {
            String message = "The following file(s) already exist in the target directory and will be overwritten:\n\n" +
                             String.join("\n", existingFiles) + "\n\nDo you want to continue?";
            // A non-interactive run uses 0, which equals JOptionPane.YES_OPTION, so it overwrites
            // without asking.
            int choice = !isInteractive() ? 0 : JOptionPane.showConfirmDialog(this, message, "Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.YES_OPTION) {
                infoTextArea.append("\nExport cancelled by user to avoid overwriting files.");
                // No dialog or worker is created on this path, and onDone gets false at once.
                if (onDone != null) onDone.accept(false);
                return;
            }
        }

        // Progress dialog setup
        final JDialog progressDialog = new JDialog(this, "Exporting All Files", false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel progressLabel = new JLabel("Preparing to export...");
        JButton cancelButton = new JButton("Cancel");

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(cancelButton);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        panel.add(progressLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(bottomPanel, BorderLayout.SOUTH);

        progressDialog.add(panel);
        progressDialog.pack();
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
        progressDialog.setLocationRelativeTo(this);
        // Closing the window does nothing, so only Cancel or the worker finishing removes the
        // dialog.
        progressDialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // SwingWorker for background export
        final SwingWorker<String, String> worker = new SwingWorker<String, String>() {
            @Override
            protected String doInBackground() throws Exception {
                File baseDir = finalDirectory;
                if (!baseDir.exists()) {
                    baseDir.mkdirs();
                }

                List<Runnable> exportTasks = new ArrayList<>();
                List<String> taskNames = new ArrayList<>();

                // Add all export tasks
                buildExportTasks(finalDirectory, taskNames, exportTasks, false);

                int totalSteps = exportTasks.size();
                // Cancellation is checked only between tasks, so a task that has started runs to
                // its end unless it reacts to the interrupt from cancel(true).
                for (int i = 0; i < totalSteps; i++) {
                    if (isCancelled()) {
                        return "Export cancelled by user.";
                    }

                    String taskName = taskNames.get(i);
                    publish("Exporting " + taskName + " (" + (i + 1) + "/" + totalSteps + ")...");

                    exportTasks.get(i).run();
                }

                return "All files exported successfully to: " + finalDirectory.getAbsolutePath();
            }

            @Override
            protected void process(List<String> chunks) {
                if (!chunks.isEmpty()) {
                    // Messages published in quick succession can arrive in one batch. Only the
                    // last is shown and logged, so if "(1/5)" and "(2/5)" come together, only
                    // "(2/5)" appears.
                    String latestMsg = chunks.get(chunks.size() - 1);
                    progressLabel.setText(latestMsg);
                    infoTextArea.append("\n" + latestMsg);
                }
            }

            @Override
            protected void done() {
                progressDialog.dispose();
                boolean success = false;
                try {
                    // After a cancel, get() would throw CancellationException. Returning here
                    // leaves success false, and the finally block still runs onDone.
                    if (isCancelled()) {
                        infoTextArea.append("\nExport all files cancelled by user.");
                        return;
                    }
                    String result = get();
                    infoTextArea.append("\n" + result);
                    // The message the loop returns when it sees a cancellation contains
                    // "cancelled", so that outcome counts as a failure.
                    success = !result.contains("cancelled");
                    if (showDialog && success) {
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                            result + "\n(Network CRS: " + networkPanel.getMatsimDataCrsName() + ")",
                            "Export Successful", JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception e) {
                    // get() wraps a task's exception in ExecutionException, so the cause is
                    // unwrapped to report the real message.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    cause.printStackTrace();
                    JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error exporting files: " + cause.getMessage(),
                            "Export Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // This runs on every path through done(), so onDone is called exactly once, on
                    // the event thread.
                    if (onDone != null) onDone.accept(success);
                }
            }
        };

        cancelButton.addActionListener(e -> {
            // cancel(true) marks the worker cancelled and interrupts its thread. done() runs soon
            // after, even if the current task is still running in the background.
            worker.cancel(true);
            cancelButton.setEnabled(false);
            cancelButton.setText("Cancelling...");
        });

        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }


    // true iff at least two layers satisfy hasData; stops scanning at the second match.
    private static <T> boolean severalWithData(Iterable<T> layers, Predicate<T> hasData) {
        int n = 0;
        for (T layer : layers) {
            // Because of short-circuiting, ++n runs only when the predicate matches. With matches
            // at the first and third of four layers, n reaches 2 at the third and the fourth is
            // never tested.
            if (hasData.test(layer) && ++n > 1) return true;
        }
        return false;
    }

    ScenarioLayersBundle getRestoringLayerManifest() {
        return restoringLayerManifest;
    }

    private void setRestoringLayerManifest(ScenarioLayersBundle manifest, File directory) {
        this.restoringLayerManifest = manifest;
        this.restoringLayerManifestDirectory = directory;
    }

    // Looks up the CRS the manifest records for a file, scoped to the directory
    // the manifest came from so files elsewhere never inherit it.
    private String recordedCrsFor(File file) {
        if (restoringLayerManifest == null || file == null) return null;
        // With a manifest read from dir, dir/a.shp is looked up as "a.shp", while other/a.shp gets
        // null. File.equals compares abstract paths, so a relative and an absolute path to the
        // same directory do not match.
        if (restoringLayerManifestDirectory == null
                || !restoringLayerManifestDirectory.equals(file.getParentFile())) return null;
        return restoringLayerManifest.crsForFile(file.getName());
    }

    // Only settled CRS names from a fixed source are written to the manifest.
    private static String crsForManifest(CrsLayer layer) {
        LayerCrs state = layer.layerCrs();
        // This returns null when the CRS is not settled or its source is not fixed, so nothing is
        // recorded for that layer.
        return state.isSettled() && state.source().isFixed() ? state.name() : null;
    }

    // Looks up the layer name the manifest records for a file.
    private String recordedLayerNameFor(File file) {
        if (restoringLayerManifest == null || file == null) return null;
        if (restoringLayerManifestDirectory == null
                || !restoringLayerManifestDirectory.equals(file.getParentFile())) return null;
        return restoringLayerManifest.layerNameForFile(file.getName());
    }

    // Renames a layer to the name the manifest records for its file, if that differs.
    private void renameToRecordedName(File file, Supplier<String> currentName,
            Consumer<String> rename) {
        String recorded = recordedLayerNameFor(file);
        // Nothing happens when the manifest records no name. If currentName supplies null, a
        // recorded name still differs, so the rename happens.
        if (recorded != null && !recorded.equals(currentName.get())) {
            rename.accept(recorded);
        }
    }

}
