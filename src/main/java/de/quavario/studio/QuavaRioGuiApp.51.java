/*
 * Loads MATSim transit schedules into the transit layers of a Swing map editor, merges them into
 * those layers, and exports them again. A load first picks a target layer, either silently or
 * through dialogs. It then reads the file on a SwingWorker thread and applies the result on the
 * event thread in done(). Last, it binds the layer to a network, updates undo history, controls
 * and view, and reports success to an optional callback. If no network holds data, a straight-line
 * network is first rebuilt from the schedule and the load is re-entered. Several files are chained
 * one at a time through loadGate.
 */
package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.transit.ScheduleNetworkReconstructor;
import de.quavario.studio.transit.TransitManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main window. It shares the edit network, the current transit layer, the stop-size sliders and
 * the info area across all load and save steps.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    private ScenarioFilesPanel scenarioFilesPanel;

    private QuavaRioPanel networkPanel;

    private Network network;

    private TransitManager transitManager;

    /**
     * Stop-size sliders keyed by transit layer id, as looked up in done() after a load.
     */
    private final Map<String, JSlider> stopSizeSliders = new LinkedHashMap<>();
    private JTextArea infoTextArea;

    /** Runs the loads one after another; its messages go to the info area. */
    final LoadGate loadGate = new LoadGate(msg -> {
        // The lambda only runs when a message arrives, and infoTextArea is assigned after this
        // field initializer, so messages sent before the area exists are dropped.
        if (infoTextArea != null) {
            infoTextArea.append(msg);
        }
    });

    private UndoRedoManager undoRedoManager;

    /**
     * Reads or merges a schedule file into a chosen transit layer. onCompletion is called with
     * true only when every step in done() finished, with false on refusal, cancellation or error.
     */
    private void loadTransitScheduleFromFileNow(File scheduleFile, boolean clearExistingScheduleDataInTM,
                                                   Consumer<Boolean> onCompletion) {
        // With no edit network there are no links to bind stops to. So the network is rebuilt and
        // this method runs again with the same arguments, and onCompletion doubles as the failure
        // callback.
        if (!editNetworkHasData()) {
            if (askToReconstructNetwork(1)) {
                reconstructNetworkForSchedule(scheduleFile,
                        () -> loadTransitScheduleFromFileNow(scheduleFile, clearExistingScheduleDataInTM, onCompletion),
                        onCompletion);
            } else if (onCompletion != null) onCompletion.accept(false);
            return;
        }

        // Null means the user cancelled the choice, or the dialog could not be shown from a
        // non-event thread.
        TransitLoadTarget target = askForTransitTargetLayer(scheduleFile);
        if (target == null) {
            infoTextArea.append("\nTransit loading cancelled.");
            if (onCompletion != null) onCompletion.accept(false);
            return;
        }
        TransitManager transitLayer = target.layer();
        boolean freshlyCreated = target.freshlyCreated();
        boolean merge = target.merge();
        String operationVerb = merge ? "Merging" : "Loading";
        infoTextArea.append("\n" + operationVerb + " transit schedule: " + scheduleFile.getName() + " into layer '"
                + transitLayer.getName() + "'...");

        // Only replacing an existing layer snapshots its old state here. A fresh layer is recorded
        // as an addition after success, and a merge records nothing.
        if (!freshlyCreated && !merge && undoRedoManager != null) {
            undoRedoManager.recordTransitLayerStateBeforeEdit(
                    transitLayer,
                    "Load " + scheduleFile.getName() + " into schedule layer “" + transitLayer.getName() + "”");
        }

        // One-element arrays let the anonymous worker hand results from the background thread to
        // done(), since captured locals must be effectively final.
        final boolean[] loadSucceeded = {false};
        final TransitManager.ReadSchedule[] readSchedule = new TransitManager.ReadSchedule[1]; // For reading
        final PtSchedule[] toMerge = new PtSchedule[1]; // For merging read data
        // Use SwingWorker for background processing and communication with UI
        SwingWorker<Void, String> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                if (merge) {
                    // Runs on the worker thread, so the confirm dialog is shown on the event
                    // thread with invokeAndWait and the read blocks until the user answers. If the
                    // dialog fails, the conflict counts as declined.
                    TransitManager.MergeConflictCallback callback = msg -> {
                        final java.util.concurrent.atomic.AtomicBoolean result = new java.util.concurrent.atomic.AtomicBoolean(false);
                        try {
                            SwingUtilities.invokeAndWait(() -> {
                                int ans = JOptionPane.showConfirmDialog(QuavaRioGuiApp.this, msg, "Merge Conflicts Detected", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                                result.set(ans == JOptionPane.YES_OPTION);
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                        return result.get();
                    };
                    // Read the file into 'toMerge' for merging
                    toMerge[0] = transitLayer.readScheduleToMerge(scheduleFile, chunk -> publish(chunk), callback,
                            declared -> networkPanel.getCrsService().incoming(declared, transitLayer));
                } else {
                          // Replace also only reads here; the layer itself is changed on the event
                          // thread in done().
                          readSchedule[0] = TransitManager.readTransitSchedule(scheduleFile,
                                  chunk -> publish(chunk));
                }
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                // process() runs on the event thread with the chunks published since its last
                // call, in order.
                for (String msg : chunks) infoTextArea.append(msg);
            }

            @Override
            protected void done() {
                try {
                    // On cancellation a layer created just for this load is removed again, so no
                    // empty layer is left behind.
                    if (isCancelled()) {
                        infoTextArea.append("\nOperation cancelled.");
                        discardFreshTransitLayer(transitLayer, freshlyCreated);
                        return;
                    }
                    // Open transit editors are closed before the layer changes. get() then
                    // rethrows any background failure, wrapped in an ExecutionException, which the
                    // catch below handles.
                    disposeTransitEditors();
                    get();
                    if (merge) {
                        transitLayer.mergeReadSchedule(toMerge[0]
                                , msg -> infoTextArea.append(msg), false);
                    } else {
                        transitLayer.adoptTransitSchedule(readSchedule[0], false);
                    }
                    // Binds the layer to a network using at most 501 link ids from its stops.
                    bindTransitLayerToNetwork(transitLayer, referencedTransitLinkIds(transitLayer));
                    if (!merge) {
                        // Only a full replace marks the layer's coordinates as loaded; a merge
                        // keeps the layer's existing state.
                        transitLayer.layerCrs().markLoaded(true);
                    }
                    if (isInteractive()) {
                        transitLayer.validateAgainstBoundNetwork();
                    }
                    if (undoRedoManager != null && freshlyCreated) {
                        undoRedoManager.recordTransitLayerAdded(transitLayer);
                    }
                    transitLayer.setSourceFile(scheduleFile);
                    syncTransitLayerKeys();
                    networkPanel.onDataChanged();
                    infoTextArea.append("\n -> Transit Schedule '" + transitLayer.getName() + "': "
                            + transitLayer.getTransitSchedule().getFacilities().size() + " stops, "
                            + transitLayer.getTransitSchedule().getPtLines().size() + " lines.");
                    scenarioFilesPanel.setFile(transitFileEntryName(transitLayer), scheduleFile);
                    
                    // Auto-fit to accommodate new stops
                    networkPanel.fitToView();

                    // Auto-size stops only when no stop size was chosen yet.
                    if (!transitLayer.isStopSizeChosen() && networkPanel.getWidth() > 0 && networkPanel.getViewState().getScale() > 0) {
                        double viewWorldWidth = networkPanel.getWidth() / networkPanel.getViewState().getScale();
                        double newStopSize = viewWorldWidth / 800.0; // 1/800 of the visible width
                        newStopSize = Math.max(1.0, Math.min(25000.0, newStopSize));
                        transitLayer.setStopSize(newStopSize);
                        JSlider stopSlider = stopSizeSliders.get(transitLayer.getLayerId());
                        if (stopSlider != null) {
                            stopSlider.setValue(powerSliderPosition(newStopSize, 1.0, 25000.0, 3.0));
                        }
                    }
                    // Set last, so any exception above leaves the callback result false.
                    loadSucceeded[0] = true;
                } catch (java.util.concurrent.CancellationException ce) {
                    infoTextArea.append("\nMerge aborted by user.");
                    discardFreshTransitLayer(transitLayer, freshlyCreated);
                } catch (Exception e) {
                    // A cancellation raised inside the background work arrives wrapped as the
                    // cause. It is reported as an abort without an error dialog; other errors show
                    // their message.
                    if (e.getCause() instanceof java.util.concurrent.CancellationException) {
                        infoTextArea.append("\nMerge aborted by user.");
                    } else {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    discardFreshTransitLayer(transitLayer, freshlyCreated);
                } finally {
                    // Runs on every path, including the early cancel return, so controls, enabled
                    // state and the map always match the layers.
                    rebuildLayerControls();
                    QuavaRioGuiApp.this.setControlsEnabled(editNetworkHasData());
                    networkPanel.repaint();
                    // Deferred with invokeLater, so the next queued load starts only after this
                    // done() has finished.
                    if (onCompletion != null) SwingUtilities.invokeLater(() -> onCompletion.accept(loadSucceeded[0]));
                }
            }
        };

        String dialogTitle = operationVerb + " Schedule";
        // The dialog is tied to the worker so the user can cancel it. The worker is tracked by
        // loadGate and started before the dialog is shown, so showing it does not delay the read.
        JDialog progressDialog = createCancellableProgressDialog(dialogTitle, "Processing...", worker);
        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }

    /** Asks whether to reconstruct a network from the schedule; false when not interactive. */
    private boolean askToReconstructNetwork(int scheduleCount) {
        // Headless runs never reconstruct, so callers report failure instead.
        if (!isInteractive()) return false;
        String what = scheduleCount == 1
                ? "the schedule itself"
                : "each schedule itself (one network per schedule)";
        int choice = JOptionPane.showOptionDialog(this,
                scheduleNeedsEditNetworkMessage() + "\n\nOr reconstruct a network from " + what
                        + ": one straight-line link for\n"
                        + "every link id the schedule refers to, with stops at their places and speeds\n"
                        + "that keep the timetable. The schedule keeps its link ids, so it can be edited\n"
                        + "and saved for the real network.",
                "Network Required", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                new Object[]{"Reconstruct Network", "Cancel"}, "Reconstruct Network");
        // YES_OPTION is 0, the index of "Reconstruct Network". Choosing "Cancel" gives 1 and
        // closing the dialog gives -1, and both count as refusal.
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Reconstructs a network from the schedule on a background worker, fills
     * the empty Edit layer with it or adds it as a new layer, and then runs
     * {@code then}; otherwise {@code onFailure} gets false.
     */
    private void reconstructNetworkForSchedule(File scheduleFile, Runnable then, Consumer<Boolean> onFailure) {
        // Reads and rebuilds off the event thread; all layer and panel changes happen in done().
        SwingWorker<ScheduleNetworkReconstructor.Result, String> worker =
                new SwingWorker<>() {
                    @Override
                    protected ScheduleNetworkReconstructor.Result doInBackground() throws Exception {
                        publish("\nReconstructing a network from " + scheduleFile.getName() + "...");
                        return ScheduleNetworkReconstructor.reconstruct(scheduleFile, chunk -> publish(chunk));
                    }

                    @Override
                    protected void process(List<String> chunks) {
                        for (String msg : chunks) infoTextArea.append(msg);
                    }

                    @Override
                    protected void done() {
                    try {
                        if (isCancelled()) {
                            infoTextArea.append("\nNetwork reconstruction cancelled.");
                            if (onFailure != null) onFailure.accept(false);
                            return;
                        }
                        ScheduleNetworkReconstructor.Result result = get();
                        Network newNetwork = result.network();
                        // Example: "bus.xml.gz" becomes "bus (reconstructed)".
                        String name = stripScheduleExtension(scheduleFile.getName()) + " (reconstructed)";
                        NetworkLayer emptyLayer = networkPanel.getEditNetworkLayer();
                        NetworkLayer addedLayer;
                        // An Edit layer without data is reused. Transit layers already bound to
                        // its id are switched to the new network so they do not keep pointing at
                        // the old empty one.
                        if (emptyLayer != null && !emptyLayer.hasData()) {
                            // The existing layer is overwritten in place, so a full-state snapshot
                            // is taken as the undo point rather than a layer-addition record.
                            if (undoRedoManager != null) {
                                undoRedoManager.recordFullStateBeforeEdit(
                                        "Reconstruct network from " + scheduleFile.getName());
                            }
                            // An empty Edit layer exists: fill it instead of
                            // stacking another layer next to it.
                            emptyLayer.setNetwork(newNetwork);
                            // Passes the layer's current name, its setter and the reconstructed
                            // name, leaving the rename decision to adoptFileNameIfAutoNamed.
                            adoptFileNameIfAutoNamed(emptyLayer.getName(), emptyLayer::setName, () -> name);
                            for (TransitManager t : networkPanel.getTransitLayers()) {
                                if (emptyLayer.getLayerId().equals(t.getNetworkLayerId())) {
                                    t.setNetwork(newNetwork);
                                }
                            }
                            addedLayer = emptyLayer;
                        } else {
                            // Otherwise the network becomes a new layer, and its addition is
                            // recorded for undo.
                            addedLayer = networkPanel.addNetworkLayer(newNetwork, name);
                            if (undoRedoManager != null) {
                                undoRedoManager.recordNetworkLayerAdded(addedLayer);
                            }
                        }
                        // Mark the layer's coordinates as loaded and show the
                        // reconstruction as links, not nodes.
                        addedLayer.layerCrs().markLoaded(true);
                        addedLayer.setDrawLinks(true);
                        addedLayer.setDrawNodes(false);
                        // Making it the edit layer and refreshing the network field from the panel
                        // makes the reloaded schedule bind to this network. New transit layers
                        // created afterwards get it too.
                        networkPanel.setEditNetworkLayer(addedLayer);
                        setNetworkFieldFromPanel();
                        syncNetworkLayerKeys();
                        networkPanel.onDataChanged();
                        infoTextArea.append("\nNetwork '" + addedLayer.getName() + "' reconstructed: "
                                + newNetwork.getNodes().size() + " nodes, "
                                + newNetwork.getLinks().size() + " links from "
                                + result.routesUsed() + " routes."
                                + (result.routesWithoutLinks() > 0
                                ? " " + result.routesWithoutLinks() + " routes name no links; their stops' links"
                                        + " are joined instead, the routes themselves stay without a path."
                                : "")
                                + (result.stopsWithoutLink() > 0
                                ? " " + result.stopsWithoutLink() + " stops have no link." : "")
                                + " Links are straight lines between the stops; do not save it"
                                + " over the real network.");
                        rebuildLayerControls();
                        QuavaRioGuiApp.this.setControlsEnabled(editNetworkHasData());
                        // An empty result is still left in place, but `then` is skipped and the
                        // caller is told it failed.
                        if (newNetwork.getNodes().isEmpty()) {
                            // Nothing could be reconstructed.
                            JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                                    "The schedule refers to no links, so no network could be reconstructed.",
                                    "Network Required", JOptionPane.WARNING_MESSAGE);
                            if (onFailure != null) onFailure.accept(false);
                            return;
                        }
                        // Typically re-enters the schedule load, which now finds an edit network
                        // with data.
                        then.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                                "Error reconstructing the network: " + QuavaRioGuiApp.describeForUser(e),
                                "Network Reconstruction Error", JOptionPane.ERROR_MESSAGE);
                        if (onFailure != null) onFailure.accept(false);
                    }
                    }
                };
        JDialog progressDialog = createCancellableProgressDialog(
                "Reconstructing Network", "Reading " + scheduleFile.getName() + "...", worker);
        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }

    private static String stripScheduleExtension(String fileName) {
        // Case-insensitive. "Lines.XML.gz" and "lines.xml" both give "Lines"/"lines", while
        // "lines.gz" stays unchanged.
        return fileName.replaceFirst("(?i)\\.xml(\\.gz)?$", "");
    }

    private void saveTransitScheduleToFileDialog() throws Exception {
        // Null covers both no layer and a cancelled choice, and both show the same warning.
        TransitManager schedule = chooseTransitLayer("Export which transit schedule?",
                "Export Transit Schedule", true);
        
        if (schedule == null) {
            JOptionPane.showMessageDialog(this, "No transit schedule data to save.", "Save Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Save MATSim Transit Schedule '" + schedule.getName() + "' As...");
        fc.setSelectedFile(new File("schedule_" + safeFileNamePart(schedule.getName())));
        fc.setFileFilter(new FileNameExtensionFilter("Schedule GZipped XML (*.xml.gz)", "xml.gz", "gz"));
        fc.addChoosableFileFilter(new FileNameExtensionFilter("Schedule XML (*.xml)", "xml"));

        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            // The overwrite check uses the path after extension handling, so it tests the file
            // that will actually be written.
            String path = ensureFileExtension(file.getAbsolutePath(), fc);
            File fileToCheck = new File(path);

            if (fileToCheck.exists()) {
                int result = JOptionPane.showConfirmDialog(this,
                        "The file \"" + fileToCheck.getName() + "\" already exists.\n" +
                                "Do you want to overwrite it?",
                        "Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (result != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // Written in the coordinate system returned by exportCrs for this layer.
            schedule.saveTransitSchedule(new File(path), exportCrs(schedule));
            JOptionPane.showMessageDialog(this, "Transit schedule '" + schedule.getName() + "' saved to:\n" + path, "Save Successful", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Decides where an incoming transit schedule goes: a reused-and-empty
     * layer, silently in headless mode, or via a dialog offering a brand new
     * layer versus replacing or merging into an existing one. freshlyCreated
     * tells the caller whether to record an undo of the layer addition.
     */
    private TransitLoadTarget askForTransitTargetLayer(File scheduleFile) {
        // First schedule load: an empty edit layer is filled rather than adding a layer. It is not
        // fresh, so no addition is recorded.
        if (!networkPanel.hasAnyTransitData()) {
            TransitManager target = networkPanel.getEditTransitLayer();
            if (target != null && !target.hasData()) {
                return new TransitLoadTarget(target, false, false);
            }
        }
        List<de.quavario.studio.transit.TransitManager> scheduleLayers = networkPanel.getTransitLayers();
        // When agentReplacesTheOnlyLayer accepts the layer count, the single layer is replaced
        // without a dialog.
        if (agentReplacesTheOnlyLayer(scheduleLayers.size())) {
            TransitManager only = scheduleLayers.get(0);
            networkPanel.setEditTransitLayer(only);
            transitManager = only;
            return new TransitLoadTarget(only, false, false);
        }
        // Headless mode never asks and always adds a new layer named after the file.
        if (!isInteractive()) {
            TransitManager layer = networkPanel.addTransitLayer(transitLayerNameFor(scheduleFile), network);
            networkPanel.setEditTransitLayer(layer);
            transitManager = layer;
            syncTransitLayerKeys();
            return new TransitLoadTarget(layer, true, false);
        }
        final TransitLoadTarget[] result = new TransitLoadTarget[1];
        Runnable ask = () -> {
            List<de.quavario.studio.transit.TransitManager> existing = networkPanel.getTransitLayers();
            boolean single = existing.size() == 1;
            String replaceLabel = single
                    ? "Replace layer " + existing.get(0).getDisplayName() : "Replace an existing layer...";
            String mergeLabel = single
                    ? "Merge into layer " + existing.get(0).getDisplayName() : "Merge into an existing layer...";
            // Returns the index of the chosen button: 0 adds, 1 replaces, 2 merges. Any other
            // value leaves result null, which the caller treats as cancel.
            int choice = askVertically(this,
                    "Load Transit Schedule",
                    "A transit schedule is already loaded.\nHow should '" + scheduleFile.getName() + "' be added?",
                    "Add as new layer", replaceLabel, mergeLabel);
            if (choice == 0) {
                TransitManager layer = networkPanel.addTransitLayer(transitLayerNameFor(scheduleFile), network);
                networkPanel.setEditTransitLayer(layer);
                transitManager = layer;
                syncTransitLayerKeys();
                result[0] = new TransitLoadTarget(layer, true, false);
            } else if (choice == 1 || choice == 2) {
                boolean merge = choice == 2;
                // With several layers the user picks one from a list that starts on the current
                // edit layer; cancelling yields null and thus no target.
                TransitManager target = single ? existing.get(0)
                        : (TransitManager) JOptionPane.showInputDialog(this,
                                "Which layer should '" + scheduleFile.getName() + "' "
                                        + (merge ? "be merged into?" : "replace?"),
                                merge ? "Merge Into Transit Layer" : "Replace Transit Layer",
                                JOptionPane.QUESTION_MESSAGE, null, existing.toArray(),
                                networkPanel.getEditTransitLayer());
                if (target != null) {
                    networkPanel.setEditTransitLayer(target);
                    transitManager = target;
                    result[0] = new TransitLoadTarget(target, false, merge);
                }
            }
        };
        // The dialogs must run on the event thread. From any other thread the call blocks in
        // invokeAndWait, and a failure there counts as cancel.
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

    /**
     * The chosen target layer. freshlyCreated means the caller must record
     * the undoable layer addition; merge means the schedule was merged into
     * it instead of replacing it.
     */
    private record TransitLoadTarget(TransitManager layer, boolean freshlyCreated, boolean merge) {}

    private String transitLayerNameFor(File file) {
        return transitLayerNameFor(file, null);
    }

    /**
     * A layer name from the schedule's file name, the prefix
     * "transitSchedule_" stripped, made unique among the existing
     * layers (optionally ignoring one layer).
     */
    private String transitLayerNameFor(File file, TransitManager except) {
        String base = fileBaseName(file);
        // Case-insensitive prefix strip, for example "transitSchedule_bus" becomes "bus". The
        // length test keeps a name that is only the prefix as it is.
        if (base.toLowerCase().startsWith("transitschedule_") && base.length() > "transitschedule_".length()) {
            base = base.substring("transitschedule_".length());
        }
        // A blank name falls back to the panel's next default layer name.
        if (base.isBlank()) base = networkPanel.nextTransitLayerName();
        Set<String> taken = new HashSet<>();
        for (TransitManager layer : networkPanel.getTransitLayers()) {
            // `except` lets a layer being renamed keep its own current name.
            if (layer != except) {
                taken.add(layer.getName());
            }
        }
        return Layer.uniqueLayerName(base, taken);
    }

    /**
     * The link ids the schedule's stops refer to, capped at 501 ids.
     */
    private Set<Id<Link>> referencedTransitLinkIds(TransitManager transitLayer) {
        // Stops without a link id are skipped. The size test runs after each add, so at most 501
        // ids are returned, taken in the facilities map's iteration order.
        Set<Id<Link>> ids = new HashSet<>();
        if (transitLayer.getTransitSchedule() == null) return ids;
        for (PtStopFacility stop
                : transitLayer.getTransitSchedule().getFacilities().values()) {
            if (stop.getLinkId() != null) {
                ids.add(stop.getLinkId());
            }
            if (ids.size() > 500) return ids;
        }
        return ids;
    }

    /**
     * Loads schedules with their matched vehicle files. Null lists count as empty, and the lists
     * are copied so sorting never touches the caller's lists.
     */
    public void loadTransitFiles(List<File> scheduleFiles, List<File> vehiclesFiles, Runnable onComplete) {
        List<File> schedules = scheduleFiles == null ? new ArrayList<>() : new ArrayList<>(scheduleFiles);
        List<File> vehicles = vehiclesFiles == null ? new ArrayList<>() : new ArrayList<>(vehiclesFiles);
        if (schedules.isEmpty()) {
            // With no schedules, only the first vehicles file is loaded.
            if (!vehicles.isEmpty()) loadVehiclesFile(vehicles.get(0), onComplete);
            else if (onComplete != null) onComplete.run();
            return;
        }
        // Process the latest name (alphabetical) first.
        schedules.sort(Comparator.comparing((File f) -> f.getName().toLowerCase()).reversed());
        // One entry per schedule in the same order; a null entry means no vehicles file was paired
        // with that schedule.
        List<File> paired = pairTransitVehicles(schedules, vehicles);
        if (schedules.size() == 1) {
            if (paired.get(0) != null) {
                // editNetworkHasData() is evaluated now, before any loading changes the network.
                loadScheduleAndVehicles(schedules.get(0), paired.get(0), !editNetworkHasData(), onComplete);
            } else {
                loadTransitScheduleFromFile(schedules.get(0), !editNetworkHasData(), onComplete);
            }
        } else {
            boolean reconstruct = false;
            // With several files the reconstruct question is asked once for all of them, and
            // refusing completes without loading anything.
            if (!networkPanel.isNetworkLoaded()) {
                if (!askToReconstructNetwork(schedules.size())) {
                    if (onComplete != null) onComplete.run();
                    return;
                }
                reconstruct = true;
            }
            loadTransitFilesSequentially(schedules, paired, 0, reconstruct, onComplete);
        }
    }

    /**
     * Queues one step per schedule on loadGate under the TRANSIT kind, so each file starts only
     * after the previous load finishes. An index past the end is labelled "Transit files".
     */
    private void loadTransitFilesSequentially(List<File> schedules, List<File> vehicles, int index, boolean reconstruct, Runnable onComplete) {
        loadGate.run(LoadGate.Kind.TRANSIT,
                index < schedules.size() ? "Schedule " + schedules.get(index).getName() : "Transit files", () -> {
        // Without a network, first reconstruct one from this schedule and then
        // load it; if that fails, go on with the next file.
        if (reconstruct && index < schedules.size()) {
            // A successful rebuild continues with this same index. A failed rebuild ignores the
            // result and moves on to index + 1, so one bad file does not stop the rest.
            reconstructNetworkForSchedule(schedules.get(index),
                    () -> loadTransitFilesSequentiallyNow(schedules, vehicles, index, reconstruct, onComplete),
                    ok -> loadTransitFilesSequentially(schedules, vehicles, index + 1, reconstruct, onComplete));
        } else {
            loadTransitFilesSequentiallyNow(schedules, vehicles, index, reconstruct, onComplete);
        }
        });
    }

}
