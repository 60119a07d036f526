/*
 * Main window of the studio: it loads MATSim population files into population layers, records
 * videos of the map panel and finalizes interactively built plans. Population loads pass through
 * loadGate, which runs each step; a step either reads directly into a layer or first asks whether
 * to add a new layer, merge or replace. Reading runs in a SwingWorker behind a cancellable
 * progress dialog, and its done() binds the result to networks and facilities and updates undo
 * history, layer controls and the info area. Batches chain one file after another through
 * completion callbacks. The video recorder, its timer and the record button form one start/stop
 * cycle driven by toggleRecording.
 */
package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.Population;
import de.quavario.studio.network.EditorDialogNetworkChangeEvents;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.EditorDialogHouseholds;
import de.quavario.studio.population.EditorDialogPopulation;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.videoRecording.AnimatedSpinnerIcon;
import de.quavario.studio.videoRecording.RecordTimerLabel;
import de.quavario.studio.videoRecording.VideoFormat;
import de.quavario.studio.videoRecording.VideoRecorder;
import de.quavario.studio.videoRecording.VideoRecordingSettingsDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    private ScenarioFilesPanel scenarioFilesPanel;

    /**
     * The dialog for editing the population.
     */
    private EditorDialogPopulation populationDialog = null;

    private QuavaRioPanel networkPanel;
    private PopulationManager populationManager;

    private JTextArea infoTextArea;

    /**
     * Button that starts / stops the video recording.
     */
    private JButton recordStopButton;

    /** Runs and tracks long loading tasks; its messages go to the info area. */
    final LoadGate loadGate = new LoadGate(msg -> {
        if (infoTextArea != null) {
            infoTextArea.append(msg);
        }
    });

    /** Keys of layers whose controls are shown collapsed. */
    private final Set<String> collapsedLayers = new HashSet<>(Set.of(Layer.LayerKey.of(Layer.LayerType.BACKGROUND_COLOR).id()));

    /** Recorder instance active while a video recording is in progress (may be null). */
    private VideoRecorder videoRecorder;
    /** Label showing the length of the running recording. */
    private RecordTimerLabel recordTimerLabel = new RecordTimerLabel();
    /**
     * Replaced on each new recording; the old timer is stopped first so only one timer ever
     * updates the label.
     */
    private Timer recordTimer; // shows elapsed seconds of the recording
    private AnimatedSpinnerIcon loadingIcon;

    private UndoRedoManager undoRedoManager;

    private ImageIcon recordIcon;
    private ImageIcon stopIcon;

    private EditorDialogHouseholds householdsDialog;
    private EditorDialogNetworkChangeEvents networkChangeEventsDialog;

    /**
     * Starts / stops recording a video of the map editor panel.
     */
    private void toggleRecording() {
        // A non-null recorder that is recording means this call stops it; any other state,
        // including a recorder left over but not recording, starts a new recording.
        if (videoRecorder != null && videoRecorder.isRecording()) {
            // Saving the video can take a while, so it runs in a SwingWorker while
            // the controls stay locked.
            if (recordTimer != null) {
                recordTimer.stop();
            }

            // Created once, on first stop, and reused for every later save.
            if (loadingIcon == null) {
                loadingIcon = new AnimatedSpinnerIcon(recordStopButton, 24);
            }

            // Replaces the button icon for the duration of the background save
            recordStopButton.setIcon(loadingIcon);
            loadingIcon.start();

            // Lock the controls while the video file is being written.
            recordStopButton.setEnabled(false);
            setControlsEnabled(false);

            // A null worker means nothing is saved in the background, and the button and controls
            // stay as set above.
            SwingWorker<Void, Void> stopper = videoRecorder.stopRecording();
            if (stopper != null) {
                stopper.addPropertyChangeListener(evt -> {
                    // SwingWorker fires "state" changes on the event thread, so the dialogs and
                    // button updates here run on the GUI thread. Only the DONE transition is
                    // handled.
                    if ("state".equals(evt.getPropertyName())
                            && SwingWorker.StateValue.DONE == evt.getNewValue()) {
                        // The recorder is always released below.
                        try {
                            stopper.get(); // any exception the save threw surfaces here
                            JOptionPane.showMessageDialog(this,
                                    "Recording saved successfully!", "Success",
                                    JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            JOptionPane.showMessageDialog(this,
                                    "Failed to save video: " + ex.getMessage(), "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        } finally {
                            loadingIcon.stop();
                            recordStopButton.setIcon(recordIcon);
                            recordStopButton.setToolTipText("Record Video");
                            recordTimerLabel.end();

                            // Controls are re-enabled only if the edit network has data, matching
                            // the state they had before recording.
                            setControlsEnabled(editNetworkHasData());
                            recordStopButton.setEnabled(true);

                            // Clearing the recorder makes the next toggle start a fresh recording;
                            // the timer lambda also stops updating once this is null.
                            videoRecorder = null;
                        }
                    }
                });
                loadGate.track(stopper);
                stopper.execute();
            }
        } else {
            // Ask for the recording settings and where to put the file
            VideoRecordingSettingsDialog.Settings settings = VideoRecordingSettingsDialog.show(this);
            if (settings == null) {
                return; // cancelled
            }
            VideoFormat format = settings.format;

            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Save Video As...");
            fc.setFileFilter(new FileNameExtensionFilter(format.getLabel() + " Video", format.getExtension()));

            // The pattern uses only hyphens and underscores, so the default name such as
            // QuavaRio_<date>_<time>.<ext> stays valid as a file name on common file
            // systems.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String timestamp = sdf.format(new Date());
            fc.setSelectedFile(new File("QuavaRio_" + timestamp + "." + format.getExtension()));

            if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            // Enforce the chosen format's extension
            File outputFile = format.withExtension(fc.getSelectedFile().getAbsoluteFile());

            try {
                videoRecorder = settings.recorder;
                // The recorder is assigned before start, so a failed start must reset it to null
                // in the catch below. Otherwise the next toggle would treat it as live.
                videoRecorder.startRecording(networkPanel, outputFile, settings.fps);
                recordStopButton.setIcon(stopIcon);
                recordStopButton.setToolTipText("Stop Recording");

                recordTimerLabel.begin(recordTimerLabel.getParent(), recordStopButton);

                if (recordTimer != null) {
                    recordTimer.stop();
                }

                // Updates the shown length of the recording twice a second
                recordTimer = new Timer(500, e -> {
                    if (videoRecorder != null) {
                        long elapsedSeconds = videoRecorder.getRecordedSeconds();
                        recordTimerLabel.showSeconds(elapsedSeconds);
                    }
                });
                recordTimer.start();
            } catch (IOException ex) {
                ex.printStackTrace();
                videoRecorder = null;
                JOptionPane.showMessageDialog(this, "Failed to start recorder: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Hands the currently built plan to the population manager to be finalized.
     */
    private void finalizeCurrentPlan() {
        // Works only in ADD_PLAN mode with at least one activity placed; otherwise nothing
        // changes.
        if (networkPanel.getCurrentMode() != QuavaRioPanel.Mode.ADD_PLAN
                || networkPanel.getCurrentPlanActivities().isEmpty()) {
            return;
        }
        List<PlanActivity> activities = networkPanel.getCurrentPlanActivities();
        // A null id means the manager did not finalize the plan (for example the user backed out).
        // Layer controls are still rebuilt, but the panel's plan-building state is kept.
        Id<Person> finalizedPersonId = getPopulationManager().interactiveFinalizePlan(this, activities);
        rebuildLayerControls();

        if (finalizedPersonId != null) {
            // Track the update in the undo stack
            if (undoRedoManager != null) {
                undoRedoManager.recordPersonAddition(finalizedPersonId);
            }

            infoTextArea.append("\nSuccessfully updated plan for person: " + finalizedPersonId);
            // Resetting after a successful finalize lets the next click start a new plan instead
            // of extending the stored one.
            networkPanel.resetPlanBuildingState();
            networkPanel.onDataChanged();
            networkPanel.repaint();

            setControlsEnabled(editNetworkHasData());
        }
    }

    /**
     * Opens a file chooser to load a MATSim Population XML file.
     */
    private void loadPopulationFileDialog() {
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Load MATSim Population/Plans File");
        fc.setFileFilter(new FileNameExtensionFilter("Plans files (*.xml, *.xml.gz)", "xml", "gz"));

        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            loadPopulationFile(file, null);
        }
    }

    /**
     * Loads a batch of MATSim population files one after another, then runs {@code onComplete}.
     */
    public void loadPopulationFiles(List<File> files, Runnable onComplete) {
        // Null or empty input runs onComplete at once, on the calling thread, without going
        // through loadGate.
        if (files == null || files.isEmpty()) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        // A copy is chained through all steps, so later changes to the caller's list do not shift
        // the indices.
        loadPopulationFilesSequentially(new ArrayList<>(files), 0, onComplete);
    }

    /** Loads batch file {@code index} and chains to the next one. */
    private void loadPopulationFilesSequentially(List<File> files, int index, Runnable onComplete) {
        // Each step is its own loadGate job labelled with its file name. The step past the last
        // index only runs onComplete, so it gets the generic label.
        loadGate.run(LoadGate.Kind.POPULATION, index < files.size()
                ? "Population " + files.get(index).getName() : "Population files",
                () -> loadPopulationFilesSequentiallyNow(files, index, onComplete));
    }

    /**
     * Performs one step of the batch. Example for three files into a project without population:
     * file 0 fills the empty edit layer, and files 1 and 2 each get a new layer, which becomes the
     * edit layer.
     */
    private void loadPopulationFilesSequentiallyNow(List<File> files, int index, Runnable onComplete) {
        if (index >= files.size()) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        File file = files.get(index);
        // The chain advances whatever the outcome: the success flag is ignored, so one failed or
        // cancelled file does not stop the rest of the batch.
        Runnable next = () -> loadPopulationFilesSequentially(files, index + 1, onComplete);

        PopulationManager editLayer = networkPanel.getEditPopulationLayer();
        // Both checks are needed: the edit layer must be empty and no other layer may hold
        // persons. Otherwise the file goes to a new layer or to the interactive flow.
        if (editLayer != null && !editLayer.hasData() && !networkPanel.hasAnyPopulationData()) {
            // No population loaded yet: the file loads into the empty edit layer.
            renameToRecordedName(file, editLayer::getName, editLayer::setName);
            loadPopulationFileInto(file, editLayer, 1, "", false,
                    success -> next.run());
        } else if (files.size() > 1) {
            // Each further file of a batch gets its own layer (named after the file)
            PopulationManager target = networkPanel.addPopulationLayer(populationLayerNameFor(file));
            networkPanel.setEditPopulationLayer(target);
            populationManager = target;
            // Run after the new layer becomes the edit layer, so the key set already includes it
            // before loading starts.
            syncPopulationLayerKeys();
            loadPopulationFileInto(file, target, 1, "", true,
                    success -> next.run());
        } else {
            // A single file joins the regular population load flow
            loadPopulationFile(file, success -> next.run());
        }
    }

    /** Runs the population-file chooser, or returns null if the user cancels. */
    private File choosePopulationFileToLoad() {
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Load MATSim Population/Plans File");
        fc.setFileFilter(new FileNameExtensionFilter("Plans files (*.xml, *.xml.gz)", "xml", "gz"));
        // Returns null for both Cancel and closing the chooser.
        return (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) ? fc.getSelectedFile() : null;
    }

    /**
     * Loads one MATSim population file directly into the given population layer, replacing
     * its data, without asking how to proceed.
     */
    public void loadPopulationFileInto(File file, PopulationManager targetLayer, Runnable onCompletion) {
        loadGate.run(LoadGate.Kind.POPULATION, "Population " + file.getName(),
                () -> loadPopulationFileIntoNow(file, targetLayer, onCompletion));
    }

    /**
     * Always uses replace mode with no prefix and freshLayer false, so a target that already holds
     * data gets an undo snapshot first. The Boolean outcome is dropped when adapting to the
     * Runnable.
     */
    private void loadPopulationFileIntoNow(File file, PopulationManager targetLayer, Runnable onCompletion) {
        loadPopulationFileInto(file, targetLayer, 1, "", false,
                onCompletion == null ? null : ok -> onCompletion.run());
    }

    /**
     * Loads a MATSim population XML file into the project's population data layer.
     */
    public void loadPopulationFile(File file, Consumer<Boolean> onCompletion) {
        loadGate.run(LoadGate.Kind.POPULATION, "Population " + file.getName(),
                () -> loadPopulationFileNow(file, onCompletion));
    }

    /**
     * choice and prefix keep their defaults (replace into the edit layer, empty prefix) when no
     * population is loaded yet. A null edit layer then ends in loadPopulationFileInto reporting
     * failure.
     */
    private void loadPopulationFileNow(File file, Consumer<Boolean> onCompletion) {
        int choice = 1; // 0: merge, 1: load/replace

        String prefix = "";
        PopulationManager target = networkPanel.getEditPopulationLayer();
        boolean freshLayer = false;
        // When agentReplacesTheOnlyLayer approves for the current layer count, the edit layer is
        // replaced without a dialog.
        if (networkPanel.hasAnyPopulationData()
                && agentReplacesTheOnlyLayer(networkPanel.getPopulationLayers().size())) {
            choice = 1;
        } else if (networkPanel.hasAnyPopulationData()) {
            // a population is already loaded: load into a new layer, merge into or replace
            // the edit layer, by the user's choice; on merge an optional prefix for the
            // new persons' ids can be given
            JPanel dialogPanel = new JPanel(new GridLayout(0, 1, 5, 5));
            dialogPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            dialogPanel.add(new JLabel("A population is already loaded. How to proceed?"));

            // New layer is preselected, so pressing OK without a change never touches existing
            // data.
            JRadioButton newLayerRadio = new JRadioButton("Load as a new population layer", true);
            JRadioButton mergeRadio = new JRadioButton("Merge into " + target.getDisplayName());
            JRadioButton replaceRadio = new JRadioButton("Replace '" + target.getName() + "'");
            ButtonGroup group = new ButtonGroup();
            group.add(newLayerRadio);
            group.add(mergeRadio);
            group.add(replaceRadio);

            // The prefix is only used when merging
            JTextField prefixField = new JTextField();
            // Starts disabled to match the preselected option; the three listeners keep it enabled
            // only while Merge is selected.
            prefixField.setEnabled(false);
            JPanel prefixPanel = new JPanel(new BorderLayout(5, 0));
            JLabel prefixLabel = new JLabel("ID Prefix for new persons (optional):");
            prefixPanel.add(prefixLabel, BorderLayout.WEST);
            prefixPanel.add(prefixField, BorderLayout.CENTER);

            newLayerRadio.addActionListener(e -> prefixField.setEnabled(false));
            mergeRadio.addActionListener(e -> prefixField.setEnabled(true));
            replaceRadio.addActionListener(e -> prefixField.setEnabled(false));

            dialogPanel.add(newLayerRadio);
            dialogPanel.add(mergeRadio);
            dialogPanel.add(replaceRadio);
            dialogPanel.add(prefixPanel);

            int result = JOptionPane.showConfirmDialog(this,
                    dialogPanel, "Load Population Option",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            // -1 is JOptionPane.CLOSED_OPTION (window closed). Both end the load and report false
            // to the caller.
            if (result == JOptionPane.CANCEL_OPTION || result == -1) {
                // Cancel / dialog closed
                if (onCompletion != null) {
                    onCompletion.accept(Boolean.FALSE);
                }
                return;
            }

            if (newLayerRadio.isSelected()) {
                // Replace mode into an empty new layer has the same effect as a plain load.
                choice = 1; // a fresh layer carries no data, the file loads fully
                target = networkPanel.addPopulationLayer(populationLayerNameFor(file));
                networkPanel.setEditPopulationLayer(target);
                populationManager = target;
                syncPopulationLayerKeys();
                freshLayer = true;
            } else {
                choice = mergeRadio.isSelected() ? 0 : 1;
                if (choice == 0) {
                    // Trimmed, so a prefix of only spaces becomes empty. The prefix is read only
                    // for Merge.
                    prefix = prefixField.getText().trim();
                }
            }
        }

        loadPopulationFileInto(file, target, choice, prefix, freshLayer, onCompletion);
    }

    /** A name for a new population layer holding {@code file}'s persons. */
    private String populationLayerNameFor(File file) {
        return populationLayerNameFor(file, null);
    }

    /**
     * A name for a population layer holding {@code file}'s persons: the recorded layer name
     * if there is one, otherwise the file's base name without a leading "population_".
     * The name is made unique among the project's population layers.
     *
     * @param except a layer whose own current name does not count as taken
     */
    private String populationLayerNameFor(File file, PopulationManager except) {
        // A recorded name is used as it stands. Only a name derived from the file loses the
        // "population_" prefix, e.g. base "population_berlin" gives "berlin".
        String recorded = recordedLayerNameFor(file);
        String base = recorded != null ? recorded : fileBaseName(file);
        // The length check keeps a base that is exactly "population_" instead of stripping it to
        // an empty string.
        if (recorded == null && base.toLowerCase().startsWith("population_")
                && base.length() > "population_".length()) {
            base = base.substring("population_".length());
        }
        // An empty or whitespace-only base falls back to the panel's next generated layer name.
        if (base.isBlank()) {
            base = networkPanel.nextPopulationLayerName();
        }
        Set<String> taken = new HashSet<>();
        for (PopulationManager layer : networkPanel.getPopulationLayers()) {
            // Leaving out `except` keeps a layer being renamed from counting its own name as
            // taken, so it keeps that name instead of getting a suffixed one.
            if (layer != except) {
                taken.add(layer.getName());
            }
        }
        return Layer.uniqueLayerName(base, taken);
    }

    /**
     * Reads a population file into the given layer in the background, showing a
     * cancellable progress dialog.
     *
     * @param choice 1: load or replace, 0: merge
     */
    private void loadPopulationFileInto(File file, PopulationManager targetLayer, int choice,
                                        String prefix, boolean freshLayer,
                                        Consumer<Boolean> onCompletion) {
        // Without a target nothing is read; the caller still gets false, so a batch chain keeps
        // moving.
        if (targetLayer == null) {
            if (onCompletion != null) {
                onCompletion.accept(Boolean.FALSE);
            }
            return;
        }
        PopulationManager populationLayer = targetLayer;

        // An automatically named layer takes its name from the file.
        if (choice != 0) {
            adoptFileNameIfAutoNamed(populationLayer.getName(), populationLayer::setName,
                    () -> populationLayerNameFor(file, populationLayer));
        }

        boolean freshlyCreated = freshLayer;
        final int finalChoice = choice;
        // Snapshot only when existing, non-fresh data will be replaced. Merges, empty layers and
        // fresh layers (recorded as additions in done()) get no snapshot.
        if (!freshlyCreated && choice == 1
                && populationLayer.hasData() && undoRedoManager != null) {
            // The layer's data will be replaced, make this undoable
            undoRedoManager.recordFullStateBeforeEdit("Replace population "
                    + "\u201c" + populationLayer.getName() + "\u201d from " + file.getName());
        }

        final String finalPrefix = prefix;
        final String operationVerb = finalChoice == 0 ? "Merging" : "Loading";
        // Integer division rounds down: a 150.7 MB file gives 150 and triggers the branch, while a
        // 100.9 MB file gives 100 and does not.
        long fileSizeInMB = file.length() / (1024 * 1024);
        if (fileSizeInMB > 100) {
            // Hide activities and legs of large populations to keep drawing fast
            populationLayer.setDrawActivities(false);
            populationLayer.setDrawLegs(false);
            collapsedLayers.add(Layer.LayerType.ACTIVITIES_FROM_PLANS.name());
            collapsedLayers.add(Layer.LayerType.LEGS_FROM_PLANS.name());
            infoTextArea.append("\nLarge population file detected (>100MB). Hiding Activities and Legs layers by default to improve performance.");
        }

        // Non-modal progress dialog with a cancel button
        JDialog progressDialog = new JDialog(this, operationVerb + " Population", false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel progressLabel = new JLabel("Starting to process population...");
        JButton cancelButton = new JButton("Cancel");

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        panel.add(progressLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(cancelButton);
        panel.add(bottomPanel, BorderLayout.SOUTH);

        progressDialog.add(panel);
        progressDialog.pack();
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
        progressDialog.setLocationRelativeTo(this);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Track success to trigger the completion callback
        boolean[] loadSucceeded = {false};
        @SuppressWarnings("unchecked")
        List<Person>[] toMerge = new List[1];

        SwingWorker<Population, Object> worker = new SwingWorker<>() {
            @Override
            protected Population doInBackground() throws Exception {
                // Runs on a worker thread. Both readers get isCancelled as a stop check and
                // publish progress as Integer person counts or String messages.
                Facilities facilitiesForRead = facilitiesForPopulationRead(populationLayer);
                if (finalChoice == 0) {
                    // Merge: only read the persons here, they are added to the layer in done()
                    toMerge[0] = populationLayer.readPersonsToMerge(facilitiesForRead, file, finalPrefix, chunk -> publish(chunk), this::isCancelled,
                            declared -> networkPanel.getCrsService().incoming(declared, populationLayer));
                    return null;
                } else {
                    return populationLayer.loadPopulation(facilitiesForRead, file, chunk -> publish(chunk), this::isCancelled);
                }
            }

            @Override
            protected void process(List<Object> chunks) {
                // Published chunks can arrive batched; only the last one of a batch is used, so
                // the label shows the newest count.
                if (chunks.isEmpty()) return;
                Object lastUpdate = chunks.get(chunks.size() - 1);
                if (lastUpdate instanceof Integer) {
                    progressLabel.setText("Processed " + lastUpdate + " persons...");
                } else if (lastUpdate instanceof String) {
                    infoTextArea.append((String) lastUpdate);
                }
            }

            @Override
            protected void done() {
                // The progress dialog goes first, so error dialogs below are not hidden behind it.
                progressDialog.dispose();
                try {
                    // An open population editor is closed because the layer's persons are about to
                    // change.
                    if (populationDialog != null) {
                        populationDialog.dispose();
                        populationDialog = null;
                    }

                    // Throws CancellationException after Cancel and ExecutionException if the
                    // background read failed. The catches below treat them differently. In merge
                    // mode this returns null and toMerge holds the persons.
                    Population loadedPopulation = get(); // This can throw an exception if the task failed

                    // Activities placed by link only cannot be located without a network.
                    if (networkPanel.getNetworkLayers().isEmpty() && PopulationManager.hasLinkOnlyActivities(
                            finalChoice == 1
                                    ? loadedPopulation.getPersons().values() : toMerge[0])) {
                        // Goes to the general catch; its getCause() is null, so the user sees
                        // "Error loading population file: its activities are placed by link
                        // only...". The layer is left unchanged.
                        throw new Exception("its activities are placed by link only (no coordinates, no facility). "
                                + "Please load the network first.");
                    }

                    if (finalChoice == 1) {
                        populationLayer.setPopulation(loadedPopulation);
                    } else {
                        populationLayer.addMergedPersons(toMerge[0]);
                    }
                    // Bind the layer to the network and facilities it references
                    Set<Id<Link>> linkIds = referencedLinkIds(populationLayer);
                    if (!linkIds.isEmpty()) {
                        bindLayerToNetwork(populationLayer, linkIds);
                    }
                    boolean namesFacilities = !referencedFacilityIds(populationLayer).isEmpty();
                    if (namesFacilities) {
                        bindPopulationToFacilities(populationLayer);
                    }
                    // The layer's CRS is marked loaded only on load/replace; a merge keeps the CRS
                    // state the layer already had.
                    if (finalChoice == 1) {
                        populationLayer.layerCrs().markLoaded(true);
                        networkPanel.getCrsService().settlePending();
                    }
                    // Coordinates are resolved after binding and after the CRS step, facilities
                    // first and then links.
                    if (namesFacilities) {
                        resolveActivityCoordsFromFacilities(populationLayer);
                    }
                    if (!linkIds.isEmpty()) {
                        resolveActivityCoordsFromLinks(populationLayer);
                    }
                    // Recorded only after success, so a cancelled or failed load into a fresh
                    // layer leaves no undo entry for it.
                    if (freshlyCreated && undoRedoManager != null) {
                        undoRedoManager.recordPopulationLayerAdded(populationLayer);
                    }
                    populationLayer.setSourceFile(file);

                    infoTextArea.append("\nSuccessfully " + operationVerb.toLowerCase() + " population: " + file.getName() + " with " + populationLayer.getPopulation().getPersons().size() + " total persons into layer '" + populationLayer.getName() + "'.");
                    scenarioFilesPanel.setFile(populationFileEntryName(populationLayer), file);
                    syncPopulationLayerKeys();

                    networkPanel.onDataChanged();

                    // Zooms only when the current population manager holds persons, not the target
                    // layer.
                    if (getPopulationManager() != null && !getPopulationManager().getPopulation().getPersons().isEmpty()) {
                        networkPanel.zoomToLayerExtent();
                    }

                    // Set last in the try, so any exception above leaves the reported outcome
                    // false.
                    loadSucceeded[0] = true;

                } catch (CancellationException e) {
                    infoTextArea.append("\nPopulation " + operationVerb.toLowerCase() + " was cancelled by the user.");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unwraps ExecutionException to show the reader's own message; exceptions
                    // thrown directly in done() have no cause and are shown as is.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    String errorMessage = "Error " + operationVerb.toLowerCase() + " population file: " + cause.getMessage();
                    JOptionPane.showMessageDialog(QuavaRioGuiApp.this, errorMessage, "Load Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Runs on success, cancel and error alike, so the layer controls, enabled
                    // state and map always reflect the layer's current data before the caller
                    // hears the outcome.
                    rebuildLayerControls();
                    setControlsEnabled(editNetworkHasData()); // Re-enable controls
                    networkPanel.repaint();

                    // Notify the caller of the outcome
                    if (onCompletion != null) {
                        onCompletion.accept(Boolean.valueOf(loadSucceeded[0]));
                    }
                }
            }
        };

        cancelButton.addActionListener(e -> {
            // cancel(true) also interrupts the worker thread, and the readers poll isCancelled.
            // Disabling the button prevents repeated cancels while the worker winds down.
            worker.cancel(true);
            cancelButton.setEnabled(false);
            cancelButton.setText("Cancelling...");
        });

        // The worker is registered with loadGate before it starts, so the gate sees it from its
        // first moment.
        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }

    /**
     * Refreshes open change-event and household dialogs and marks the change events of
     * every network layer as changed.
     */
    public void refreshChangeEventsAndHouseholdsTables() {
        // isDisplayable skips dialogs that were created but have since been disposed.
        if (networkChangeEventsDialog != null && networkChangeEventsDialog.isDisplayable()) {
            networkChangeEventsDialog.onScenarioChanged();
        }
        if (householdsDialog != null && householdsDialog.isDisplayable()) {
            householdsDialog.onScenarioChanged();
        }
        if (networkPanel != null) {
            // Every network layer's change events are marked changed, whether or not they hold
            // any.
            for (NetworkLayer l : networkPanel.getNetworkLayerObjects()) {
                l.getChangeEvents().markChanged();
            }
            onNetworkChangeEventsChanged();
        }
    }

    /**
     * Refreshes the data layers panel and the map after the households changed.
     */
    public void onHouseholdsChanged() {
        if (networkPanel == null) {
            return;
        }
        // Requires the network panel; before it exists the call does nothing.
        refreshDataLayersPanel();
        networkPanel.repaint();
    }

    /** Network layers carrying change events. */
    List<NetworkLayer> networksWithChangeEvents() {
        ArrayList<NetworkLayer> result = new ArrayList<>();
        // Unlike the methods above, this one does not check networkPanel for null, so it must not
        // be called before the panel exists. If no layer has change events the list is empty.
        for (NetworkLayer l : networkPanel.getNetworkLayerObjects()) {
            if (!l.getChangeEvents().isEmpty()) {
                result.add(l);
            }
        }
        return result;
    }
}
