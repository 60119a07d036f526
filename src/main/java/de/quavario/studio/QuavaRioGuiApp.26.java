/*
 * Loads vehicle files, DRT area files and bundled demo data into the main window, and also empties
 * and exports counts layers and saves vehicles. Each load asks the user where the data should go.
 * It then runs the file reading in a SwingWorker that loadGate tracks, while a progress dialog is
 * shown. The worker's done() runs on the event thread and applies the result: it updates the info
 * text area, the scenario files panel and the layer controls. Undo state is recorded before any
 * change is made, and completion callbacks let loads be chained, as the demo loader does.
 */
package de.quavario.studio;

import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.counts.EditorDialogCounts;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drt.EditorDialogDrtArea;
import de.quavario.studio.vehicles.EditorDialogVehicles;
import de.quavario.studio.vehicles.VehiclesManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main studio frame; it also receives selection callbacks from QuavaRioPanel.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Cached counts editor; emptying a counts layer disposes it and sets it to null, so the next
     * open builds a fresh dialog.
     */
    private EditorDialogCounts countsDialog = null;

    /**
     * Cached DRT area editor, disposed and cleared whenever a DRT area load finishes, including a
     * cancelled one.
     */
    private EditorDialogDrtArea drtAreaDialog = null;

    /**
     * Cached vehicles editor, disposed only when a load targets the panel's primary vehicles
     * manager.
     */
    private EditorDialogVehicles normalVehiclesDialog = null;

    private DrtVehiclesManager drtVehiclesManager = new DrtVehiclesManager();

    private QuavaRioPanel networkPanel;

    private JTextArea infoTextArea;

    /**
     * Messages are appended only once infoTextArea exists, because this field initializer runs
     * before the text area is assigned.
     */
    final LoadGate loadGate = new LoadGate(msg -> {
        if (infoTextArea != null) {
            infoTextArea.append(msg);
        }
    });

    /**
     * May be null; every use here except none checks it first, and undo is then skipped.
     */
    private UndoRedoManager undoRedoManager;

    private ScenarioFilesPanel scenarioFilesPanel;

    /**
     * Normal vehicles are layered; all other types have a single target. choice 0 merges into the
     * target and 1 replaces its content, so loading into an empty manager replaces it without
     * asking. Cancelling the dialog still runs onCompletion, so that chained loads continue.
     */
    private void loadGenericVehiclesFile(File vehiclesFile, Runnable onCompletion, VehiclesManager manager, String typeName) {
        boolean layered = "Normal".equals(typeName);
        // 0 merges into the target, 1 replaces its content
        int choice = 1;
        boolean addingAsNewLayer = false;

        // Asks only when the target already holds vehicles. A layered load skips the question when
        // agentReplacesTheOnlyLayer accepts the current layer count.
        if (manager.getVehicles() != null
            && !manager.getVehicles().getVehicles().isEmpty()
            && !(layered && agentReplacesTheOnlyLayer(networkPanel.getVehiclesLayers().size()))) {
            // A layered load without a user always goes to a new layer and is never merged.
            if (layered && !isInteractive()) {
                manager = addVehiclesLayerFor(vehiclesFile);
                addingAsNewLayer = true;
            } else {
                JPanel dialogPanel = new JPanel(new GridLayout(0, 1, 5, 5));
                dialogPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                dialogPanel.add(new JLabel(typeName + " vehicle definitions are already loaded. How to proceed?"));

                JRadioButton newLayerRadio = new JRadioButton("Add as new layer", true);
                JRadioButton mergeRadio = new JRadioButton("Merge into layer " + manager.getDisplayName());
                JRadioButton replaceRadio = new JRadioButton("Replace layer " + manager.getDisplayName());
                ButtonGroup group = new ButtonGroup();
                // The new-layer option exists only for layered loads, where it is preselected
                // because it was built with true.
                if (layered) {
                    group.add(newLayerRadio);
                    dialogPanel.add(newLayerRadio);
                }
                group.add(mergeRadio);
                group.add(replaceRadio);
                dialogPanel.add(mergeRadio);
                dialogPanel.add(replaceRadio);
                // Without layers, replacing is preselected instead.
                if (!layered) {
                    mergeRadio.setText("Merge with existing vehicles");
                    replaceRadio.setText("Replace existing vehicles");
                    replaceRadio.setSelected(true);
                }

                int result = JOptionPane.showConfirmDialog(this, dialogPanel, "Load " + typeName + " Vehicles Option", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                    if (onCompletion != null) onCompletion.run();
                    return;
                }
                if (layered && newLayerRadio.isSelected()) {
                    manager = addVehiclesLayerFor(vehiclesFile);
                    addingAsNewLayer = true;
                }
                // Picking the new layer leaves mergeRadio unselected, so choice is 1 and the fresh
                // layer is cleared before loading, which has no effect on it.
                choice = mergeRadio.isSelected() ? 0 : 1;
            }
        }

        final VehiclesManager target = manager;
        final int finalChoice = choice;

        if (layered && finalChoice != 0) {
            adoptFileNameIfAutoNamed(target.getName(), target::setName, () -> vehiclesLayerNameFor(vehiclesFile, target));
        }

        // Undo state is taken before the worker changes the target. A new layer records nothing
        // here. A layered target records only its own vehicles, while other types record the full
        // state.
        if (!addingAsNewLayer && undoRedoManager != null) {
            if (layered) {
                undoRedoManager.recordGeneralVehiclesStateBeforeEdit(target);
            } else {
                undoRedoManager.recordFullStateBeforeEdit("Replace vehicles from " + vehiclesFile.getName());
            }
        }

        String operationVerb = (finalChoice == 0) ? "Merging" : "Loading";
        infoTextArea.append("\n" + operationVerb + " " + typeName + " vehicles: " + vehiclesFile.getName() + "...");

        SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() throws Exception {
                boolean shouldClear = finalChoice == 1;
                // Progress messages come from the worker thread through publish and reach
                // process() on the event thread in batches.
                target.loadVehicles(vehiclesFile, shouldClear, msg -> publish(msg));
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String msg : chunks) infoTextArea.append(msg + "\n");
            }

            @Override
            protected void done() {
                try {
                    // The editor is disposed before the cancel check, so it is dropped on cancel
                    // too.
                    if (target == networkPanel.getVehiclesManager() && normalVehiclesDialog != null) {
                        normalVehiclesDialog.dispose();
                        normalVehiclesDialog = null;
                    }
                    if (isCancelled()) {
                        return;
                    }
                    get();
                    if (layered) {
                        target.setSourceFile(vehiclesFile);
                    }
                    infoTextArea.append("\n" + typeName + " Vehicles: " + target.getVehicles().getVehicles().size() + " vehicles, " + target.getVehicles().getVehicleTypes().size() + " types.");
                    if (scenarioFilesPanel != null) {
                        // Layered targets get an entry named after their layer; other types use a
                        // fixed entry such as "DRT Vehicles".
                        scenarioFilesPanel.setFile(layered ? vehiclesFileEntryName(target) : typeName + " Vehicles", vehiclesFile);
                    }
                    if (layered) {
                        rebuildLayerControls();
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error " + operationVerb.toLowerCase() + " vehicles: " + e.getMessage(), "Load Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // This also runs after the early return on cancel and after errors. The
                    // callback is deferred with invokeLater so it starts only after done() has
                    // finished.
                    setControlsEnabled(editNetworkHasData());
                    if (onCompletion != null) {
                        SwingUtilities.invokeLater(onCompletion);
                    }
                }
            }
        };

        // The dialog is built before execute and shown last, so the worker is already running when
        // setVisible is called.
        JDialog progressDialog = createCancellableProgressDialog(operationVerb + " " + typeName + " Vehicles", operationVerb + " " + vehiclesFile.getName() + "...", worker);
        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }

    private void saveGenericVehiclesToFileDialog(VehiclesManager manager, String typeName) {
        // Refuses to save when there is no manager or it holds no vehicles.
        if (manager == null || manager.getVehicles().getVehicles().isEmpty()) {
            JOptionPane.showMessageDialog(this, "No " + typeName + " vehicle data to save.", "Save Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Save MATSim " + typeName + " Vehicles As...");
        fc.setSelectedFile(new File("exported_" + typeName.toLowerCase() + "_vehicles"));
        fc.setFileFilter(new FileNameExtensionFilter("Vehicles GZipped XML (*.xml.gz)", "xml.gz", "gz"));
        fc.addChoosableFileFilter(new FileNameExtensionFilter("Vehicles XML (*.xml)", "xml"));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            // The path is passed through ensureFileExtension with the chosen filter, and the
            // overwrite check uses that final path rather than the raw selection.
            String path = ensureFileExtension(file.getAbsolutePath(), fc);
            File fileToCheck = new File(path);
            if (fileToCheck.exists() && JOptionPane.showConfirmDialog(this, "Overwrite?", "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            manager.saveVehicles(new File(path));
            JOptionPane.showMessageDialog(this, typeName + " vehicles saved to:\n" + path, "Save Successful", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Delegates to the panel each time, so it always returns the panel's current manager.
     */
    public VehiclesManager getNormalVehiclesManager() {
        return networkPanel.getVehiclesManager();
    }

    public DrtVehiclesManager getDrtVehiclesManager() {
        return drtVehiclesManager;
    }

    /**
     * Runs a task that cannot be cancelled behind a modal wait dialog that cannot be closed.
     * execute() must come before setVisible(true), because showing a modal dialog blocks until
     * done() disposes it; onDone then runs on the event thread.
     */
    private void runBackgroundCapture(String title, String message, Runnable backgroundTask, Runnable onDone) {
        JDialog waitDialog = new JDialog(this, title, true);
        waitDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        waitDialog.setResizable(false);
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        JLabel lblMessage = new JLabel(message);
        panel.add(lblMessage, BorderLayout.NORTH);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        bar.setStringPainted(false);
        bar.setPreferredSize(new Dimension(280, 12));
        panel.add(bar, BorderLayout.CENTER);
        waitDialog.add(panel);
        waitDialog.pack();
        waitDialog.setLocationRelativeTo(this);
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                backgroundTask.run();
                return null;
            }

            @Override
            protected void done() {
                waitDialog.dispose();
                onDone.run();
            }
        };
        loadGate.track(worker);
        worker.execute();
        waitDialog.setVisible(true);
    }

    /**
     * Targets the panel's current edit counts layer.
     */
    void createNewCounts() {
        createNewCounts(networkPanel.getEditCountsLayer());
    }

    /**
     * Empties one counts layer and leaves the others alone. A null argument falls back to the edit
     * layer, and with no edit layer nothing happens. A layer with data needs confirmation, which
     * is answered yes automatically when the app is not interactive.
     */
    void createNewCounts(CountsManager layer) {
        if (!offersNewLayerCreation()) {
            JOptionPane.showMessageDialog(this,
                    "A network must be loaded first.",
                    "Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        CountsManager emptied = (layer != null) ? layer : networkPanel.getEditCountsLayer();
        if (emptied == null) return;

        if (emptied.hasData()) {
            int choice = !isInteractive() ? JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(this,
                            "This empties counts layer '" + emptied.getName() + "' ("
                            + emptied.getCounts().getCounts().size() + " count station(s)).\n"
                            + "Other counts layers are not touched. Continue?",
                            "Confirm", JOptionPane.YES_NO_OPTION);
            if (choice != JOptionPane.YES_OPTION) return;
        }

        // The entry name is computed before the layer is cleared and its keys are synced.
        String emptiedEntryName = countsFileEntryName(emptied);
        if (undoRedoManager != null) {
            // The full state is recorded before clearing, so an undo brings back the emptied
            // stations.
            undoRedoManager.recordFullStateBeforeEdit("Delete counts of \u201c" + emptied.getName() + "\u201d");
        }
        networkPanel.clearCountsLayer(emptied);
        syncCountsLayerKeys();
        if (countsDialog != null) {
            countsDialog.dispose();
            countsDialog = null;
        }
        rebuildLayerControls();

        if (scenarioFilesPanel != null) {
            scenarioFilesPanel.removeFile(emptiedEntryName);
            // When this is the only counts layer, the generic "Counts" entry is removed as well.
            if (networkPanel.getCountsLayers().size() == 1) scenarioFilesPanel.removeFile("Counts");
        }
        infoTextArea.append("\nCounts layer '" + emptied.getName() + "' emptied.");
    }

    public void openCountsEditor() {
        // The current counts selection is copied into a new list for the editor.
        showCountsEditorDialog(new ArrayList<>(networkPanel.getSelectionModel().getSelectedCounts()));
    }

    private void exportCounts() {
        CountsManager layer = chooseCountsLayer("Export which counts layer?", "Export Counts", true);
        if (layer == null) return;
        exportCountsLayer(layer);
    }

    /**
     * Lists the counts layers, leaving out empty ones when requireData is set. An empty list shows
     * a message and returns null, and a single candidate is returned without asking. With more
     * than one, the user picks from a list that starts on the edit layer, and cancelling returns
     * null.
     */
    private CountsManager chooseCountsLayer(String message, String title, boolean requireData) {
        List<CountsManager> candidates = new ArrayList<>();
        for (CountsManager layer : networkPanel.getCountsLayers()) {
            if (requireData && !layer.hasData()) continue;
            candidates.add(layer);
        }
        if (candidates.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No counts to export.", "Info", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        if (candidates.size() == 1) return candidates.get(0);
        return (CountsManager) JOptionPane.showInputDialog(this, message, title, JOptionPane.QUESTION_MESSAGE, null, candidates.toArray(), networkPanel.getEditCountsLayer());
    }

    private void loadTripsAction() {
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Load Trips CSV");
        fc.setFileFilter(new FileFilter() {
            // Directories must be accepted so the user can move through folders. The name is
            // lowercased, so "Day.TRIPS.CSV.GZ" also matches.
            @Override public boolean accept(File f) {
                if (f.isDirectory()) return true;
                String name = f.getName().toLowerCase();
                return name.endsWith(".trips.csv") || name.endsWith(".trips.csv.gz");
            }
            @Override public String getDescription() { return "Trips CSV (*.trips.csv, *.trips.csv.gz)"; }
        });
        fc.addChoosableFileFilter(ALL_CSV_FILES_FILTER);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            loadTripsFile(fc.getSelectedFile(), null);
        }
    }

    /**
     * Copies the bundled demo files into a temporary directory, then loads network, schedule,
     * vehicles and events in turn, each step starting from the previous step's completion
     * callback. The wait cursor is reset on every way out: a failed network load, the end of the
     * chain, or an exception.
     */
    private void loadDemoScenarios() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            Path tempDir = Files.createTempDirectory("mobility_demo_");
            // The directory is registered for deletion before its files. deleteOnExit deletes in
            // reverse order of registration, so the files are removed before the directory, which
            // must be empty to be deleted.
            tempDir.toFile().deleteOnExit();

            Path netPath = tempDir.resolve("network.xml.gz");
            Path schedPath = tempDir.resolve("schedule.xml.gz");
            Path vehPath = tempDir.resolve("vehicles.xml.gz");
            Path eventsPath = tempDir.resolve("events.xml.gz");

            try (InputStream is = getClass().getResourceAsStream("/demo/network.xml.gz")) {
                // A missing resource is skipped, which leaves its target file absent.
                if (is != null) Files.copy(is, netPath, StandardCopyOption.REPLACE_EXISTING);
            }
            try (InputStream is = getClass().getResourceAsStream("/demo/schedule.xml.gz")) {
                if (is != null) Files.copy(is, schedPath, StandardCopyOption.REPLACE_EXISTING);
            }
            try (InputStream is = getClass().getResourceAsStream("/demo/vehicles.xml.gz")) {
                if (is != null) Files.copy(is, vehPath, StandardCopyOption.REPLACE_EXISTING);
            }
            try (InputStream is = getClass().getResourceAsStream("/demo/events.xml.gz")) {
                if (is != null) Files.copy(is, eventsPath, StandardCopyOption.REPLACE_EXISTING);
            }

            File netFile = netPath.toFile(); netFile.deleteOnExit();
            File schedFile = schedPath.toFile(); schedFile.deleteOnExit();
            File vehFile = vehPath.toFile(); vehFile.deleteOnExit();
            File eventsFile = eventsPath.toFile(); eventsFile.deleteOnExit();

            loadNetworkFromFile(netFile, success -> {
                if (success) {
                    getNetworkPanel().setDrawOsmBackground(true);
                    getNetworkPanel().setDrawTransitLines(true);
                    loadTransitScheduleFromFile(schedFile, true, () -> loadVehiclesFile(vehFile, () -> {
                        Runnable finish = () -> SwingUtilities.invokeLater(() -> {
                            setCursor(Cursor.getDefaultCursor());
                            getNetworkPanel().repaint();
                        });
                        // Events are optional and load only when the copied file exists and is not
                        // empty.
                        if (eventsFile.exists() && eventsFile.length() > 0) {
                            loadEventsFile(eventsFile, finish);
                        } else {
                            finish.run();
                        }
                    }));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Runs the load through loadGate under the DRT_AREAS kind.
     */
    public void loadDrtAreaFile(File file) { loadGate.run(LoadGate.Kind.DRT_AREAS, "DRT areas " + file.getName(), () -> loadDrtAreaFileNow(file)); }

    private void loadDrtAreaFileNow(File file) {
        DrtAreaManager target = askForDrtAreaTargetLayer(file);
        // A null target means the user declined or the question could not be asked.
        if (target == null) {
            infoTextArea.append("\nDRT Area loading cancelled.");
            return;
        }
        loadDrtAreaFileInto(file, target);
    }

    private DrtAreaManager askForDrtAreaTargetLayer(File file) {
        // Fast path: when no DRT area data is loaded anywhere and the edit layer has no polygons,
        // the edit layer is reused without asking.
        if (!networkPanel.hasAnyDrtAreaData()) {
            DrtAreaManager target = networkPanel.getEditDrtAreaLayer();
            if (target != null && !target.hasPolygons()) {
                return target;
            }
        }
        // A one-element array carries the result out of the lambda, which cannot assign to a local
        // variable.
        DrtAreaManager[] result = new DrtAreaManager[1];
        Runnable ask = () -> {
            DrtAreaManager editLayer = networkPanel.getEditDrtAreaLayer();
            if (!isInteractive()) {
                result[0] = editLayer;
                return;
            }
            int choice = askVertically(this, "Load DRT Area",
                "DRT areas are already loaded.\nHow should '" + file.getName() + "' be added?",
                "Add as new layer",
                "Add to layer " + editLayer.getDisplayName());
            // 0 creates a layer named after the file and makes it the edit layer, and 1 uses the
            // current edit layer. Any other value, such as closing the dialog, leaves the result
            // null.
            if (choice == 0) {
                DrtAreaManager layer = networkPanel.addDrtAreaLayer(drtAreaLayerNameFor(file));
                networkPanel.setEditDrtAreaLayer(layer);
                if (undoRedoManager != null) undoRedoManager.recordDrtAreaLayerAdded(layer);
                syncDrtAreaLayerKeys();
                result[0] = layer;
            } else if (choice == 1) {
                result[0] = editLayer;
            }
        };
        // The question has to run on the event thread; from a worker thread, invokeAndWait blocks
        // until it has been answered.
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (Exception e) {
                return null;
            }
        }
        return result[0];
    }

    private String drtAreaLayerNameFor(File file) { return drtAreaLayerNameFor(file, null); }

    /**
     * Builds a unique layer name from the file's base name. For a per-area export part, a trailing
     * "_<digits>" is stripped, so "zones_3" becomes "zones". Names of all layers except except are
     * treated as taken, so a layer being renamed after a file does not conflict with its own name.
     */
    private String drtAreaLayerNameFor(File file, DrtAreaManager except) {
        String base = fileBaseName(file);
        if (DrtAreaManager.isPerAreaExportPart(file)) base = base.replaceFirst("_\\d+$", "");
        // A blank base name falls back to the panel's next generated layer name.
        if (base.isBlank()) base = networkPanel.nextDrtAreaLayerName();
        Set<String> taken = new HashSet<>();
        for (DrtAreaManager layer : networkPanel.getDrtAreaLayers()) if (layer != except) taken.add(layer.getName());
        return Layer.uniqueLayerName(base, taken);
    }

    public void loadDrtAreaFileInto(File file, DrtAreaManager targetLayer) {
        loadGate.run(LoadGate.Kind.DRT_AREAS, "DRT areas " + file.getName(), () -> loadDrtAreaFileIntoNow(file, targetLayer));
    }

    /**
     * The file is read in the background and the polygons are added on the event thread in done().
     * A null target is ignored.
     */
    private void loadDrtAreaFileIntoNow(File file, DrtAreaManager targetLayer) {
        if (targetLayer == null) return;
        adoptFileNameIfAutoNamed(targetLayer.getName(), targetLayer::setName,
            () -> drtAreaLayerNameFor(file, targetLayer));

        SwingWorker<List<DrtAreaManager.DrtPolygon>, Void> worker = new SwingWorker<List<DrtAreaManager.DrtPolygon>, Void>() {
            @Override
            protected List<DrtAreaManager.DrtPolygon> doInBackground() throws Exception {
                return targetLayer.readSpatialFile(file);
            }

            @Override
            protected void done() {
                try {
                    if (drtAreaDialog != null) {
                        drtAreaDialog.dispose();
                        drtAreaDialog = null;
                    }
                    if (isCancelled()) {
                        infoTextArea.append("\nDRT Area loading cancelled.");
                        return;
                    }
                    List<DrtAreaManager.DrtPolygon> newPolygons = get();
                    targetLayer.addLoadedPolygons(newPolygons, file);
                    // The undo entry is recorded only when polygons were actually added.
                    if (undoRedoManager != null && !newPolygons.isEmpty()) {
                        undoRedoManager.recordDrtAreasCreation(newPolygons, targetLayer);
                    }
                    targetLayer.setVisible(true);
                    syncDrtAreaLayerKeys();
                    infoTextArea.append("\n" + newPolygons.size() + " DRT Area(s) loaded successfully from " + file.getName() + " into layer '" + targetLayer.getName() + "'.");
                    scenarioFilesPanel.setFile(drtAreaFileEntryName(targetLayer), file);
                    rebuildLayerControls();
                    setControlsEnabled(editNetworkHasData());
                    networkPanel.zoomToLayerExtent();
                    networkPanel.repaint();
                } catch (Exception e) {
                    // Uses the cause wrapped by get() so that the dialog shows the reader's own
                    // message.
                    Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                    cause.printStackTrace();
                    JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error loading DRT Area: " + cause.getMessage(), "Load Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        JDialog progressDialog = createCancellableProgressDialog("Loading DRT Area", "Reading spatial file...", worker);
        // Closing the progress window cancels the worker with an interrupt, and done() then
        // reports the load as cancelled.
        progressDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                worker.cancel(true);
            }
        });

        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }

    /**
     * Each file becomes its own one-file group; a null list is ignored.
     */
    public void loadDrtAreaFiles(List<File> files) {
        if (files == null) return;
        List<List<File>> groups = new ArrayList<>();
        for (File f : files) groups.add(List.of(f));
        loadDrtAreaFileGroups(groups);
    }

}
