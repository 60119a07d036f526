/*
 * Handles, for the main frame, loading counts files and network change events files and editing
 * traffic signals. Counts and change-event loads first pass the load gate, which makes them wait
 * behind any running load. Each file is then read on a SwingWorker, and the worker's done() method
 * updates layers, the scenario files panel, the animation time range and the controls on the EDT.
 * Several change-event files are read one at a time: each finished file re-enters the loader with
 * the rest, and onComplete runs once, after the last. Signal edits snapshot undo state, change
 * SignalsData, select the result and call onSignalsChanged, which repaints at once and merges a
 * burst's remaining refresh into one queued task.
 */
package de.quavario.studio;
import de.quavario.simInfra.io.NetworkChangeEventsReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.NetworkChangeEvents;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalSystemGenerator;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.counts.EditorDialogCounts;
import de.quavario.studio.network.NetworkChangeEventsSet;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.signals.EditorDialogSignals;
import de.quavario.studio.signals.SignalRunViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
    // === Fields ===
    private ScenarioFilesPanel scenarioFilesPanel;
    /** Current counts editor dialog (if any) */
    private EditorDialogCounts countsDialog = null;
    /**
     * Holds the network and counts layers, the selection model and the painter that nearly every
     * method here reaches through; onNetworkChangeEventsChanged and onSignalsChanged do nothing
     * while it is still null.
     */
    private QuavaRioPanel networkPanel;
    /**
     * Running log of loads and edits. Messages start with a newline, so each lands on a fresh
     * line. The load gate's callback checks it for null, but the load and signal methods append to
     * it without a check.
     */
    private JTextArea infoTextArea;
    /** Serializes the data loads: a load arriving while another one runs
     *  waits its turn. Its messages go to the info text area. */
    final LoadGate loadGate = new LoadGate(msg -> {
        // The gate may report before the text area exists; such messages are dropped rather than
        // failing.
        if (infoTextArea != null) {
            infoTextArea.append(msg);
        }
    });
    /**
     * Optional: every recording call below sits behind a null check, so edits still go through,
     * only without undo history, when it is absent.
     */
    private UndoRedoManager undoRedoManager;
    /** The traffic-signals editor window (at most one) */
    private EditorDialogSignals signalsDialog;
    /** The signal-run viewer window (at most one) */
    private SignalRunViewer signalRunViewer;
    /** True while a signal-change refresh is already queued on the EDT - debounces the
     *  bursts of notifications a single edit fires. */
    private boolean signalsRefreshPending;

    // =========================================
    // === Counts Operations
    // =========================================

    /**
     * Decides where a dropped (or loaded) counts file goes: an empty edit
     * counts layer while no counts are loaded at all, and replacing the only
     * counts layer are settled silently; everything else is asked - add as
     * a new layer, or replace the edit counts layer. Returns null when the
     * user cancels the question.
     */
    private CountsManager askForCountsTargetLayer(File file) {
        // First silent case: no counts anywhere and an empty edit layer, which simply gets filled.
        // A null edit layer, or one that already holds data, falls through to the checks below.
        if (!networkPanel.hasAnyCountsData()) {
            CountsManager target = networkPanel.getEditCountsLayer();
            if (target != null && !target.hasData()) {
                return target;
            }
        }
        // Second silent case, decided by agentReplacesTheOnlyLayer from the layer count; when it
        // holds, the first layer of the list is the target and no question is asked.
        if (agentReplacesTheOnlyLayer(networkPanel.getCountsLayers().size())) {
            return networkPanel.getCountsLayers().get(0);
        }
        // A one-element array lets the lambda, which may run on the EDT under invokeAndWait, hand
        // back its answer; it stays null when the question is dismissed.
        final CountsManager[] result = new CountsManager[1];
        Runnable ask = () -> {
            CountsManager editLayer = networkPanel.getEditCountsLayer();
            // Choice 0 is handled as the first option (add a layer) and 1 as the second (replace);
            // any other value, such as closing the dialog, leaves result[0] null, which is the
            // cancel return.
            int choice = askVertically(this, "Load Counts",
                "Counts are already loaded.\nHow should '" + file.getName() + "' be added?",
                "Add as new layer",
                "Replace layer " + editLayer.getDisplayName());
            if (choice == 0) {
                // The new layer is created, made the edit layer, synced into the layer keys and
                // recorded for undo right away, so it exists, still empty, as soon as this method
                // returns.
                CountsManager layer = networkPanel.addCountsLayer(countsLayerNameFor(file));
                networkPanel.setEditCountsLayer(layer);
                syncCountsLayerKeys();
                if (undoRedoManager != null) {
                    undoRedoManager.recordCountsLayerAdded(layer);
                }
                result[0] = layer;
            } else if (choice == 1) {
                // Replacing keeps the current edit layer; the undo snapshot of its old data is
                // taken only when the load runs, in loadCountsFileIntoNow.
                result[0] = editLayer;
            }
        };
        // Dialogs must run on the EDT: directly when already there, otherwise this thread blocks
        // in invokeAndWait until the user has answered.
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (Exception e) {
                // An interrupted or failed invokeAndWait is treated as a cancel.
                return null;
            }
        }
        return result[0];
    }

    /** A layer name for a counts file: the name recorded for it, else the
     *  file's base name with the "counts_" prefix stripped ("counts_car"
     *  becomes "car"). Unique against the existing counts layers. */
    private String countsLayerNameFor(File file) {
        // A null except means the name of every existing layer counts as taken.
        return countsLayerNameFor(file, null);
    }

    /** Like {@link #countsLayerNameFor(File)}, but ignoring one layer's
     *  current name when checking uniqueness - a replace must keep its
     *  name, not be renamed away from itself. */
    private String countsLayerNameFor(File file, CountsManager except) {
        // A recorded name is used as it stands, prefix included; only a name taken from the file
        // gets the "counts_" prefix stripped, so a base name "counts_car" becomes "car".
        String recorded = recordedLayerNameFor(file);
        String base = recorded != null ? recorded : fileBaseName(file);
        // The prefix test ignores case ("Counts_Car" gives "Car"), and a base that is exactly
        // "counts_" is left alone rather than stripped to an empty string.
        if (recorded == null && base.toLowerCase().startsWith("counts_")
                && base.length() > "counts_".length()) {
            base = base.substring("counts_".length());
        }
        // A blank base, for example a name of only spaces, falls back to the panel's next generic
        // counts layer name.
        if (base.isBlank()) {
            base = networkPanel.nextCountsLayerName();
        }
        Set<String> taken = new HashSet<>();
        for (CountsManager layer : networkPanel.getCountsLayers()) {
            // Identity comparison: the excepted layer's own name stays out of the taken set, so
            // reloading into layer "car" need not be renamed away from "car".
            if (layer != except) {
                taken.add(layer.getName());
            }
        }
        // Any clash with the taken names is resolved by uniqueLayerName.
        return Layer.uniqueLayerName(base, taken);
    }

    /**
     * Asks which counts file to load; null when the user cancels.
     */
    private File chooseCountsFileToLoad() {
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Load Counts File");
        // The "gz" extension admits compressed .xml.gz files; the filter looks only at the text
        // after the last dot, so any .gz file passes.
        fc.setFileFilter(new FileNameExtensionFilter("Counts Files (*.xml, *.xml.gz)", "xml", "gz"));
        // Anything other than APPROVE_OPTION, such as cancel or an error, yields null.
        return fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
    }

    /**
     * Loads one counts file into the target layer, on a background
     * thread with live progress output.
     */
    public void loadCountsFileInto(File file, CountsManager targetLayer) {
        // The cast selects the Consumer overload; a bare null would be ambiguous between the
        // Runnable and Consumer versions.
        loadCountsFileInto(file, targetLayer, (Consumer<Boolean>) null);
    }

    /** Convenience overload without an exit status. */
    public void loadCountsFileInto(File file, CountsManager targetLayer, Runnable onComplete) {
        // Wraps the Runnable so it ignores the success flag; a null Runnable stays null, so no
        // callback runs.
        loadCountsFileInto(file, targetLayer,
                onComplete == null ? null : (Boolean ok) -> onComplete.run());
    }

    /**
     * Loads one counts file into the target layer, on a background
     * thread with live progress output. Serialized through {@link LoadGate}:
     * a load arriving while another data load runs waits in line.
     * onComplete (if given) gets a flag telling whether the counts are in.
     */
    public void loadCountsFileInto(File file, CountsManager targetLayer,
            Consumer<Boolean> onComplete) {
        // Only hands the work to the gate: the checks and the read happen when the gate runs it,
        // so this may return before anything has been read.
        loadGate.run(LoadGate.Kind.COUNTS, "Counts " + file.getName(),
                () -> loadCountsFileIntoNow(file, targetLayer, onComplete));
    }

    /** The load itself, run when the load gate lets it through. */
    private void loadCountsFileIntoNow(File file, CountsManager targetLayer,
            Consumer<Boolean> onComplete) {
        // Checked when the gate runs the load, not when it was queued, so the state left by loads
        // that ran earlier is what counts.
        if (!offersCountsLoad()) {
            JOptionPane.showMessageDialog(this,
                "A network must be loaded before loading counts.",
                "Network Required", JOptionPane.WARNING_MESSAGE);
            if (onComplete != null) {
                // Failure callbacks are posted with invokeLater, so onComplete always runs on the
                // EDT, as it does in done() on the success path.
                SwingUtilities.invokeLater(() -> onComplete.accept(false));
            }
            return;
        }
        // A null target, which is what askForCountsTargetLayer returns on cancel, ends the load
        // without a message and reports false.
        if (targetLayer == null) {
            if (onComplete != null) {
                SwingUtilities.invokeLater(() -> onComplete.accept(false));
            }
            return;
        }
        // Only auto-chosen names follow the file; one the user typed
        // themselves stays.
        adoptFileNameIfAutoNamed(targetLayer.getName(), targetLayer::setName,
                () -> countsLayerNameFor(file, targetLayer));
        // Full-state snapshot before data already in the layer is replaced.
        if (targetLayer.hasData() && undoRedoManager != null) {
            // Taken before loadCounts overwrites the layer, so undo can bring back the old counts;
            // an empty layer needs no snapshot.
            undoRedoManager.recordFullStateBeforeEdit("Load " + file.getName()
                    + " into counts layer “" + targetLayer.getName() + "”");
        }
        // The worker's own progress lines follow this message in the same area, delivered through
        // publish and process.
        infoTextArea.append("\nLoading counts from: " + file.getName()
            + " into layer '" + targetLayer.getName() + "'...");
        // An open counts dialog is closed when the load is done.

        // [0] = load succeeded
        boolean[] loadSucceeded = {false};
        // The Void result carries nothing; the String chunks are progress lines that process
        // appends on the EDT, possibly several at once.
        SwingWorker<Void, String> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs off the EDT; each line loadCounts reports is passed to publish, and Swing
                // batches those lines into process calls.
                targetLayer.loadCounts(file, line -> publish(line));
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String msg : chunks) {
                    infoTextArea.append(msg);
                }
            }

            @Override
            protected void done() {
                try {
                    // Runs before get(), so an open counts dialog is disposed whether the load
                    // succeeded or failed.
                    if (countsDialog != null) {
                        countsDialog.dispose();
                        countsDialog = null;
                    }
                    get(); // propagates any load error
                    // Reached only when get() did not throw, that is, when the background load
                    // finished normally.
                    infoTextArea.append("\nCounts loaded successfully into layer '"
                        + targetLayer.getName() + "'.");
                    // Record the file in the scenario files panel.
                    scenarioFilesPanel.setFile(countsFileEntryName(targetLayer), file);
                    // Bind the layer to the network by its counted link ids.
                    bindLayerToNetwork(targetLayer, targetLayer.getCounts() != null
                        ? new ArrayList<>(targetLayer.getCounts().getCounts().keySet())
                        : null);
                    // Mark the layer's CRS as loaded.
                    targetLayer.layerCrs().markLoaded(true);
                    // An exception from any of these UI steps is caught below as well, is reported
                    // as a counts loading error and yields false.
                    networkPanel.onDataChanged();
                    // Counts become visible directly
                    targetLayer.setVisible(true);
                    syncCountsLayerKeys();
                    rebuildLayerControls();
                    setControlsEnabled(editNetworkHasData());
                    // Zoom to show both network and counts
                    networkPanel.fitToView();
                    // Refresh the animation time range
                    updateAnimationTimeRange();
                    networkPanel.repaint();
                    // Set last, so the flag is true only when every step above has completed.
                    loadSucceeded[0] = true;
                } catch (Exception e) {
                    // A load failure reaches here wrapped in the ExecutionException thrown by
                    // get(); the dialog shows that exception's message.
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                        "Error loading counts: " + e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    if (onComplete != null) {
                        // The finally block makes sure onComplete runs exactly once per load, with
                        // false after any exception.
                        onComplete.accept(loadSucceeded[0]);
                    }
                }
            }
        };
        // The worker is registered with the gate before execute(), so it is tracked before it can
        // possibly finish.
        loadGate.track(worker);
        worker.execute();
    }

    /**
     * Loads several counts files one after another. files is copied, so the
     * caller may reuse its list.
     */
    public void loadCountsFiles(List<File> files, Runnable onComplete) {
        // A null or empty list completes at once and still calls onComplete.
        if (files == null || files.isEmpty()) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        // The copy leaves the caller free to change or reuse its own list while the files load one
        // by one, starting at index 0.
        loadCountsFilesSequentially(new ArrayList<>(files), 0, onComplete);
    }

    // =========================================
    // === Network Change Events
    // =========================================

    /**
     * Loads dropped network change events files, each into the network
     * picked for it; nothing at all without a network.
     */
    public void loadNetworkChangeEventsFiles(List<File> files, Runnable onComplete) {
        // With a null target, each file picks its own network.
        loadNetworkChangeEventsFiles(files, null, onComplete);
    }

    /**
     * Loads dropped network change events files into target - or, with
     * target null, into the network picked for each file (see
     * {@link #networkLayerForChangeEventsFile}). Read off the EDT, with a
     * confirmation when the target already carries a set of its own, and
     * nothing at all without a network.
     */
    private void loadNetworkChangeEventsFiles(List<File> files, NetworkLayer target,
            Runnable onComplete) {
        // Every recursive call for the remaining files also comes through here, so each file
        // queues at the gate again rather than holding it for the whole list.
        loadGate.run(LoadGate.Kind.CHANGE_EVENTS, "Network change events",
                () -> loadNetworkChangeEventsFilesNow(files, target, onComplete));
    }

    private void loadNetworkChangeEventsFilesNow(List<File> files, NetworkLayer target,
            Runnable onComplete) {
        // The recursion ends here: after the last file rest is empty, so onComplete runs exactly
        // once, after all the files.
        if (files == null || files.isEmpty()) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        // Only loads without an explicit target need an edit network with data; an explicit target
        // skips this check.
        if (target == null && !editNetworkHasData()) {
            String msg = "Network change events belong to a network. Please load a"
                    + " network first, or drop the network file at the same time.";
            infoTextArea.append("\n" + msg);
            // Every dialog in this path depends on isInteractive; without interaction the log line
            // is the only report.
            if (isInteractive()) {
                JOptionPane.showMessageDialog(this, msg, "Network Required",
                        JOptionPane.WARNING_MESSAGE);
            }
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        File file = files.get(0);
        // One file at a time: the rest waits for this file's read.
        List<File> rest = new ArrayList<>(files.subList(1, files.size()));
        NetworkLayer into = target != null ? target : networkLayerForChangeEventsFile(file);
        // Declining skips only this file; the loader then goes on with the rest.
        if (!confirmReplacingChangeEvents(into, file)) {
            infoTextArea.append("\nKept the network change events of Network ("
                    + into.getName() + "); " + file.getName() + " was not loaded.");
            loadNetworkChangeEventsFiles(rest, target, onComplete);
            return;
        }
        SwingWorker<NetworkChangeEvents, Void> worker =
                new SwingWorker<>() {
            @Override
            protected NetworkChangeEvents doInBackground() throws Exception {
                // The file is read into a fresh object off the EDT; the network layer is changed
                // only later, in done() on the EDT.
                NetworkChangeEvents read = new NetworkChangeEvents();
                new NetworkChangeEventsReader(read).readFile(file.getAbsolutePath());
                // Sent as a bound "message" property change; a listener on the worker receives it
                // on the EDT.
                firePropertyChange("message", null,
                        "Read " + read.size() + " change event(s) from " + file.getName());
                return read;
            }

            @Override
            protected void done() {
                // A cancelled read still goes on with the remaining files, so onComplete is still
                // reached.
                if (isCancelled()) {
                    infoTextArea.append("\nLoading network change events from "
                            + file.getName() + " cancelled.");
                    // Cancelled: go on with the remaining files.
                    loadNetworkChangeEventsFiles(rest, target, onComplete);
                    return;
                }
                try {
                    // A read error makes get() throw an ExecutionException; its cause is unwrapped
                    // below for the message.
                    NetworkChangeEvents read = get();
                    // Sets the layer's change events from the new set, together with the file and
                    // a name taken from NetworkChangeEventsSet.nameForFile.
                    into.setChangeEventsFromFile(read, file,
                            NetworkChangeEventsSet.nameForFile(file));
                    // The entry key includes the network's name, so each network layer keeps its
                    // own change-events entry in the scenario files panel.
                    if (scenarioFilesPanel != null) {
                        scenarioFilesPanel.setFile(
                                "Network Change Events (" + into.getName() + ")", file);
                    }
                    infoTextArea.append("\nLoaded " + read.size()
                            + " network change event(s) from " + file.getName()
                            + " into Network (" + into.getName() + ")."
                            + " View/edit them via Network > View/Edit"
                            + " Network Change Events...; style the links by capacity_dynamic"
                            + " & co. to see them over time.");
                    // Both refreshes run only after a successful read.
                    notifyDataChanged();
                    onNetworkChangeEventsChanged();
                } catch (Exception e) {
                    // The cause, when there is one, carries the reader's own message rather than
                    // the wrapper's.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    infoTextArea.append("\nFailed to read network change events from "
                            + file.getName() + ": " + cause.getMessage());
                    if (isInteractive()) {
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                                "Failed to read network change events:\n" + cause.getMessage(),
                                "Load Error", JOptionPane.ERROR_MESSAGE);
                    }
                } finally {
                    // Runs after success and after failure alike, so one unreadable file never
                    // stops the files after it.
                    loadNetworkChangeEventsFiles(rest, target, onComplete);
                }
            }
        };
        // The dialog receives the worker; it is built before execute() and shown only after the
        // read has already started.
        JDialog progressDialog = createCancellableProgressDialog("Loading Network Change Events",
                "Loading " + file.getName() + " into Network (" + into.getName() + ")...", worker);
        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }

    /**
     * Asks before replacing the network change events of a network that
     * already carries a set - to compare two sets, the network can be loaded
     * a second time as a new layer. Without interaction the new file
     * replaces the existing set.
     */
    private boolean confirmReplacingChangeEvents(NetworkLayer into, File file) {
        // With nothing to replace, or no one to ask, the load goes ahead; without interaction the
        // new file silently replaces the existing set.
        if (!into.hasNetworkChangeEvents() || !isInteractive()) {
            return true;
        }
        // The current set may have no file; the message then leaves out the "from ..." part.
        File current = into.getChangeEvents().getFile();
        String message = "Network (" + into.getName() + ") already has "
                + into.getChangeEvents().getEvents().size() + " network change event(s)"
                + (current != null ? " from " + current.getName() : "") + ".\n"
                + "A network has one set of change events. Replace them with "
                + file.getName() + "?\n\n"
                + "To compare two sets of change events, load the network a second"
                + " time as a new layer.";
        int answer = JOptionPane.showConfirmDialog(this, message,
                "Replace Network Change Events", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // Cancel and closing the dialog both count as no.
        return answer == JOptionPane.OK_OPTION;
    }

    /**
     * Called whenever a network layer's change events change: refreshes the
     * data layers panel, the link drawing cache, the animation time range
     * and the controls.
     */
    public void onNetworkChangeEventsChanged() {
        // May be called before the panel exists, in which case nothing is refreshed.
        if (networkPanel == null) {
            return;
        }
        refreshDataLayersPanel();
        // The cached link drawing is dropped so that links are drawn again with the new events.
        networkPanel.getPainter().invalidateLinkCache();
        updateAnimationTimeRange();
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
    }

    // =========================================
    // === Signals Operations
    // =========================================

    /**
     * Called whenever a network's signal data changes - marks the layer's
     * signal data as changed and refreshes the UI: the layer controls, the
     * animation time range, the signals editor and the signal-run viewer if
     * open. Repaints at once, but the rest of the refresh is coalesced on the
     * EDT, as edits fire several notifications in a burst.
     */
    public void onSignalsChanged(NetworkLayer layer) {
        // The mark is set even before a panel exists, so the change is recorded whether or not
        // there is a UI to refresh.
        if (layer != null) {
            layer.getSignals().markChanged();
        }
        if (networkPanel == null) {
            return;
        }
        networkPanel.repaint(); // immediate feedback on every notification
        // For example, an edit that fires three notifications repaints three times but queues a
        // single refresh. The flag is cleared when that refresh starts, so a later edit queues a
        // new one.
        if (signalsRefreshPending) {
            return; // a refresh is already queued for this burst
        }
        signalsRefreshPending = true;
        // Rebuilding the controls, the time range and the open windows happens once per burst, in
        // this queued task.
        SwingUtilities.invokeLater(() -> {
            signalsRefreshPending = false;
            rebuildLayerControls();
            updateAnimationTimeRange();
            setControlsEnabled(editNetworkHasData());
            // A disposed window stays referenced in its field; isDisplayable skips it.
            if (signalsDialog != null && signalsDialog.isDisplayable()) {
                signalsDialog.refreshAll();
            }
            if (signalRunViewer != null && signalRunViewer.isDisplayable()) {
                signalRunViewer.refreshAll();
            }
            networkPanel.repaint();
        });
    }

    /** True if any network layer carries traffic signals. */
    boolean hasAnySignals() {
        return networkPanel.hasAnySignals();
    }

    /** Selects exactly element, notifies the selection listener and repaints. */
    private void selectOnly(Object element) {
        // Clearing first matters: toggling alone would deselect the element if it were already
        // selected, rather than leaving it as the only selection.
        SelectionModel sm = networkPanel.getSelectionModel();
        sm.clearSelection();
        sm.toggleSelection(element);
        sm.notifyListener();
        networkPanel.repaint();
    }

    /**
     * Places one traffic signal on link, in the signal system of link's
     * to-node (created if the node has none). A link that already carries a
     * signal of that system gets no second one: the existing signal is
     * selected instead. Undoable. Returns the new signal, or null when
     * nothing changed.
     */
    public Signal placeSignalOn(Link link) {
        // A link found in no network layer yields null, with nothing changed.
        NetworkLayer layer = networkPanel.getNetworkLayerForLink(link);
        if (layer == null) {
            return null;
        }
        SignalsData data = layer.getSignals();
        // The system id is derived from the link's to-node, so signals on links into the same node
        // belong to one system.
        SignalSystem system = data.getSystem(SignalSystemGenerator.systemIdFor(link.getToNode()));
        if (system != null) {
            // Only a signal of this node's system on the same link id blocks placement; that
            // signal is selected instead, and null is returned.
            for (Signal existing : system.getSignals().values()) {
                if (link.getId().equals(existing.getLinkId())) {
                    infoTextArea.append("\nLink " + link.getId() + " already has signal \""
                            + existing.getId() + "\" of signal system \"" + system.getId()
                            + "\".");
                    selectOnly(existing);
                    return null;
                }
            }
        }
        if (undoRedoManager != null) {
            // The snapshot is taken before placeSignal changes the data, so undo restores the
            // earlier state; it is taken even if placeSignal then returns null.
            undoRedoManager.recordSignalsBeforeEdit(layer);
        }
        // Captured before placing, since placing creates the system when it is missing; the flag
        // then adds "new signal system" to the message.
        boolean newSystem = system == null;
        Signal signal = SignalSystemGenerator.placeSignal(data, link);
        if (signal == null) {
            return null;
        }
        infoTextArea.append("\nPlaced traffic signal \"" + signal.getId() + "\" on link "
                + link.getId()
                + (newSystem ? " — new signal system \"" + link.getToNode().getId() + "\"" : "")
                + ". It has a group of its own and no green time yet: set one in the"
                + " signals table or the green-time diagram.");
        // The new signal becomes the only selection before the signals refresh runs.
        selectOnly(signal);
        onSignalsChanged(layer);
        return signal;
    }

    /** The creation parameters picked by {@link #askSignalTemplate}. */
    public record SignalTemplateChoice(SignalSystemGenerator.Template template, int cycle, int intergreen) {}

    /**
     * The template dialog for creating a signal system: a template combo
     * (with the selected template's description below it, updating live),
     * cycle time and intergreen time, with intro as the leading explanation
     * (HTML is fine). Returns the choice, or null when the user cancels.
     * Without interaction the defaults are returned without showing anything.
     */
    SignalTemplateChoice askSignalTemplate(Component parent, String title, String intro) {
        // Defaults are two phases, a 90 s cycle and a 5 s intergreen; they are returned as they
        // are when there is no interaction.
        SignalTemplateChoice defaults = new SignalTemplateChoice(SignalSystemGenerator.Template.TWO_PHASES, 90, 5);
        if (!isInteractive()) {
            return defaults;
        }
        JComboBox<SignalSystemGenerator.Template> templateBox = new JComboBox<>(SignalSystemGenerator.Template.values());
        JLabel description = new JLabel();
        // The fixed-width HTML div makes the label wrap long descriptions; the listener below
        // re-runs this on every template change.
        Runnable describe = () -> description.setText("<html><div style='width:360px'><i>"
                + ((SignalSystemGenerator.Template) templateBox.getSelectedItem()).getDescription()
                + "</i></div></html>");
        templateBox.addActionListener(e -> describe.run());
        describe.run();
        // The cycle ranges from 10 to 3600 s in steps of 5, and the intergreen from 0 to 60 s in
        // steps of 1; both start at the defaults.
        JSpinner cycleSpinner = new JSpinner(new SpinnerNumberModel(defaults.cycle(), 10, 3600, 5));
        JSpinner gapSpinner = new JSpinner(new SpinnerNumberModel(defaults.intergreen(), 0, 60, 1));
        // Two columns and as many rows as needed: the label on the left, the control on the right.
        JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
        form.add(new JLabel("Template:"));
        form.add(templateBox);
        form.add(new JLabel("Cycle time (s):"));
        form.add(cycleSpinner);
        form.add(new JLabel("Gap between the phases (s):"));
        form.add(gapSpinner);
        JPanel message = new JPanel(new BorderLayout(6, 6));
        message.add(new JLabel("<html>" + intro + "</html>"), BorderLayout.NORTH);
        message.add(form, BorderLayout.CENTER);
        message.add(description, BorderLayout.SOUTH);
        // Falls back to this frame when no parent is given.
        int answer = JOptionPane.showConfirmDialog(parent != null ? parent : this, message, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) {
            return null;
        }
        // The spinner models were built from int values, so their values are Integers and these
        // casts hold.
        return new SignalTemplateChoice((SignalSystemGenerator.Template) templateBox.getSelectedItem(),
                (Integer) cycleSpinner.getValue(), (Integer) gapSpinner.getValue());
    }

    /**
     * Creates a signal system at node after a template dialog (template,
     * cycle time and intergreen time). An existing system of the node is
     * replaced. Undoable. Returns the new (selected) system, or null when
     * cancelled.
     */
    public SignalSystem createSignalSystemForNode(Node node) {
        return createSignalSystemForNode(node, this);
    }

    /**
     * Like {@link #createSignalSystemForNode(Node)}, but with a caller-chosen
     * parent component for the template dialog and the messages.
     */
    public SignalSystem createSignalSystemForNode(Node node, Component parent) {
        return createSignalSystemForNode(node, parent, null);
    }

    /**
     * Like {@link #createSignalSystemForNode(Node, Component)}, but a
     * non-null {@code preset} skips the template dialog and builds with it.
     * Afterwards the parent's window is brought to the front again.
     */
    public SignalSystem createSignalSystemForNode(Node node, Component parent,
            SignalTemplateChoice preset) {
        // A node found in no network layer yields null.
        NetworkLayer layer = networkPanel.getNetworkLayerForNode(node);
        if (layer == null) {
            return null;
        }
        // A node without incoming links has nothing to put a signal on; the note appears only when
        // interactive.
        if (node.getIngoingLinks().isEmpty()) {
            if (isInteractive()) {
                JOptionPane.showMessageDialog(parent,
                        "Node " + node.getId() + " has no incoming link to put a signal on.",
                        "Create Signal System", JOptionPane.INFORMATION_MESSAGE);
            }
            return null;
        }
        // An existing system of the node is replaced; the dialog says so.
        SignalSystem existing = layer.getSignals().getSystem(
                SignalSystemGenerator.systemIdFor(node));
        // A preset skips the dialog. Otherwise the intro gives the number of incoming links and,
        // in red, names the existing system that will be replaced.
        SignalTemplateChoice choice = preset != null ? preset : askSignalTemplate(parent, "Create Signal System for Node",
                "Signals for the " + node.getIngoingLinks().size()
                        + " incoming link(s) of node <b>" + node.getId() + "</b>,"
                        + " phases and a fixed-time plan, after a template."
                        + (existing != null
                                ? "<br><font color='#b00000'>The node's signal system " + "\""
                                        + existing.getId() + "\" is replaced.</font>"
                                : ""));
        // A cancel comes before any undo snapshot, so it leaves no undo step behind.
        if (choice == null) {
            return null;
        }
        if (undoRedoManager != null) {
            undoRedoManager.recordSignalsBeforeEdit(layer);
        }
        // The same node-derived id as the lookup above is passed, so the generator builds under
        // the existing system's id.
        SignalSystem system = SignalSystemGenerator.createForNode(layer.getSignals(), node,
                SignalSystemGenerator.systemIdFor(node), choice.template(),
                choice.cycle(), choice.intergreen());
        if (system == null) {
            return null;
        }
        infoTextArea.append("\nCreated signal system \"" + system.getId() + "\" ("
                + choice.template() + ") with " + system.getSignals().size()
                + " signal(s) and a " + choice.cycle() + " s fixed-time plan.");
        selectOnly(system);
        onSignalsChanged(layer);
        // Bring the caller's window (if it is not this frame) back to the front.
        Window window = parent == null ? null : parent instanceof Window w
                ? w : SwingUtilities.getWindowAncestor(parent);
        // This frame itself is never raised. invokeLater queues toFront behind the tasks already
        // posted, including a refresh that onSignalsChanged may have queued.
        if (window != null && window != this) {
            SwingUtilities.invokeLater(window::toFront);
        }
        return system;
    }

    /**
     * Deletes the selected signals and signal systems of the edit network:
     * signals are removed from their system, systems go whole. Undoable.
     * Does nothing while a signal selection run is set.
     *
     * @return the number of deleted elements
     */
    int deleteSelectedSignalsInEditNetwork() {
        SelectionModel sm = networkPanel.getSelectionModel();
        // While a signal selection run is set, nothing is deleted and 0 is returned.
        if (sm.getSignalSelectionRun() != null) {
            return 0;
        }
        NetworkLayer editLayer = networkPanel.getEditNetworkLayer();
        List<Signal> signals = new ArrayList<>();
        for (Signal s : sm.getSelectedSignals()) {
            // Only elements of the edit network qualify; selected signals of other layers stay
            // selected and untouched.
            if (networkPanel.networkLayerOfSignal(s) == editLayer) {
                signals.add(s);
            }
        }
        List<SignalSystem> systems = new ArrayList<>();
        for (SignalSystem s : sm.getSelectedSignalSystems()) {
            if (networkPanel.networkLayerOfSignalSystem(s) == editLayer) {
                systems.add(s);
            }
        }
        if (signals.isEmpty() && systems.isEmpty()) {
            return 0;
        }
        // One snapshot covers the whole batch, so a single undo brings back every deleted element.
        if (undoRedoManager != null) {
            undoRedoManager.recordSignalsBeforeEdit(editLayer);
        }
        SignalsData data = editLayer.getSignals();
        for (Signal s : signals) {
            // A signal whose system is not found is still deselected and counted, though nothing
            // is removed for it.
            SignalSystem system = data.systemOf(s);
            if (system != null) {
                data.removeSignal(system, s);
            }
            sm.toggleSelection(s);
        }
        for (SignalSystem system : systems) {
            // Each system is removed by its id as a whole, then deselected like the signals above.
            data.removeSystem(system.getId());
            sm.toggleSelection(system);
        }
        infoTextArea.append("\nDeleted " + signals.size() + " traffic signal(s) and "
                + systems.size() + " signal system(s).");
        // The listener is notified once, after all the toggles, rather than once per element.
        sm.notifyListener();
        onSignalsChanged(editLayer);
        // For example, two signals and one system selected in the edit network return 3.
        return signals.size() + systems.size();
    }

    /**
     * Opens the traffic-signals editor window - or refreshes the one already
     * open - and selects the given signals and signal systems in it.
     * Returns null when there is neither a network nor any signal.
     */
    public EditorDialogSignals showSignalsEditor(Collection<Signal> signals, Collection<SignalSystem> systems) {
        // The editor opens only when the edit network has data or some layer already carries
        // signals.
        if (!editNetworkHasData() && !hasAnySignals()) {
            if (isInteractive()) {
                JOptionPane.showMessageDialog(this,
                    "Traffic signals belong to a network. Please load a network first.",
                    "Network Required", JOptionPane.WARNING_MESSAGE);
            }
            return null;
        }
        // An open window is reused and refreshed; a missing or disposed one is replaced by a new
        // editor.
        if (signalsDialog != null && signalsDialog.isDisplayable()) {
            signalsDialog.refreshAll();
        } else {
            signalsDialog = new EditorDialogSignals(this, networkPanel);
        }
        // Copied into fresh lists, so the editor gets lists of its own whatever collection type
        // the caller passed.
        signalsDialog.setSelectionFromMap(new ArrayList<>(signals), new ArrayList<>(systems));
        signalsDialog.setVisible(true);
        signalsDialog.toFront();
        return signalsDialog;
    }
}
