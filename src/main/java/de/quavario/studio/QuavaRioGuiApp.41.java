/*
 * Restores a saved project into the editor and writes the current session back out as a zipped
 * bundle. Network, change-event, schedule and vehicle files are read off the EDT in a SwingWorker
 * into lists that line up with the bundle entries by index. Once the read finishes, those lists
 * are turned into display layers on the EDT, and each layer gets its saved names, draw flags,
 * signals and bindings. Follow-up loads (processed events, assignment settings, trip settings) use
 * Swing timers to wait until the data they depend on exists. The shared state is the editable
 * network and transit fields, the info text area used as a log, parked run-layer names and a
 * counter of trip settings still pending.
 */
package de.quavario.studio;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.io.NetworkChangeEventsReader;
import de.quavario.simInfra.io.NetworkReader;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkChangeEvents;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drtFromCsv.DrtProjectBundle;
import de.quavario.studio.network.NetworkChangeEventsSet;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.signals.EditorDialogSignals;
import de.quavario.studio.signals.SignalRunViewer;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * The main editor frame and panel selection listener; its methods touch Swing components and the
 * log area, so apart from the worker's background step they are meant to run on the EDT.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * May be null; every use below checks for null first, so restoring works without the scenario
     * files panel.
     */
    private ScenarioFilesPanel scenarioFilesPanel;

    /** Number of saved trip-layer settings that are still waiting to be applied.
     * Each one decrements this when it is done or fails, so a failed item
     * cannot leave the counter stuck. */
    private final java.util.concurrent.atomic.AtomicInteger pendingCsvSettingsApplications = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Holds the editable network; it is set from the last bundle network during restore and then
     * re-derived from the panel.
     */
    private QuavaRioPanel networkPanel;
    private Network network;

    /**
     * The transit layer being edited; after a restore it is replaced by the panel's selected edit
     * transit layer.
     */
    private TransitManager transitManager;
    /**
     * Created up front so a DRT binding can be applied at any time; applyDrtVehiclesBinding still
     * checks it for null.
     */
    private DrtVehiclesManager drtVehiclesManager = new DrtVehiclesManager();
    private JTextArea infoTextArea;
    /** Tracks running loads; its messages are appended to {@link #infoTextArea}
     * once that exists. */
    final LoadGate loadGate = new LoadGate(msg -> {
        // The null check is needed because this field is initialised before the text area exists;
        // messages sent before then are dropped, not queued.
        if (infoTextArea != null) infoTextArea.append(msg);
    });
    /**
     * May be null; when set, it is reset after a restore so undo cannot step back into the
     * previous session.
     */
    private UndoRedoManager undoRedoManager;

    /** Rebuilds every network/transit layer from a {@link ScenarioLayersBundle}.
     *  Reading runs off the EDT (network files can be large); the layer objects
     *  are then assembled on the EDT, with the last bundle network as the editable
     *  base. The {@code onDone} callback runs after installing — or after a failed
     *  read — so callers can sequence a follow-up load behind the restore. */
    private void restoreScenarioLayers(File bundleDir, ScenarioLayersBundle bundle, Runnable onDone) {
        // Runs on the calling thread, which must be the EDT, before the worker starts.
        infoTextArea.append("\nRestoring network and transit layers...");
        SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
            // Both lists are filled only in doInBackground and are read in done(), which
            // SwingWorker runs after the background step has finished. One element is added per
            // bundle entry, so index i matches bundle.networks or bundle.transitLayers at i.
            final List<Network> networks = new ArrayList<>();
            final List<TransitManager> schedules = new ArrayList<>();

            @Override protected Void doInBackground() throws Exception {
                for (ScenarioLayersBundle.NetworkEntry nw : bundle.networks) {
                    // An empty network is added even when its file is missing, so the list stays
                    // index-aligned with bundle.networks.
                    Network net = MStudioNetworkUtils.createNetwork();
                    File netFile = new File(bundleDir, nw.fileName);
                    if (netFile.exists()) {
                        publish("\nReading " + nw.fileName + "...");
                        // Progress from the reader itself is discarded; only the per-file message
                        // above reaches the log.
                        new NetworkReader(net).readFile(netFile.getAbsolutePath(), m -> { });
                    }
                    networks.add(net);
                    // Change-event sets are read too so the EDT install step can
                    // spot a project that carries more than one set.
                    nw.loadedChangeEventsSets = readChangeEventsSets(bundleDir, nw, m -> publish(m));
                }
                for (ScenarioLayersBundle.TransitEntry tw : bundle.transitLayers) {
                    // Binding goes by name to an index in bundle.networks, which is also the index
                    // of the loaded network. Example: a transit entry naming the second network
                    // layer gets networks.get(1).
                    int netIdx = indexOfNetwork(tw.networkLayerName);
                    Network bound = (netIdx >= 0 && netIdx < networks.size()) ? networks.get(netIdx) : null;
                    // The manager gets a null network when no name matches; applyTransitEntry
                    // later binds it by name again.
                    TransitManager mgr = new TransitManager(bound);
                    if (tw.scheduleFileName != null) {
                        File schedFile = new File(bundleDir, tw.scheduleFileName);
                        if (schedFile.exists()) {
                            publish("\nReading " + tw.scheduleFileName + "...");
                            mgr.loadTransitSchedule(schedFile, m -> { }, false);
                            // The source file is recorded only when the schedule exists;
                            // applyTransitEntry later uses it to list the file in the scenario
                            // files panel.
                            mgr.setSourceFile(schedFile);
                        }
                    }
                    if (tw.vehiclesFileName != null) {
                        File vehFile = new File(bundleDir, tw.vehiclesFileName);
                        if (vehFile.exists()) {
                            publish("\nReading " + tw.vehiclesFileName + "...");
                            mgr.loadVehicles(vehFile, true, m -> { });
                        }
                    }
                    // Added even when neither file existed, which keeps the list aligned with
                    // bundle.transitLayers.
                    schedules.add(mgr);
                }
                return null;
            }

            // Linear search; if two network entries share a name, the first one wins.
            private int indexOfNetwork(String layerName) {
                if (layerName == null) return -1;
                for (int i = 0; i < bundle.networks.size(); i++) {
                    if (layerName.equals(bundle.networks.get(i).layerName)) return i;
                }
                return -1;
            }

            // Runs on the EDT with the batched publish messages, so appending to the text area
            // here is allowed.
            @Override protected void process(List<String> chunks) {
                for (String s : chunks) infoTextArea.append(s);
            }

            @Override protected void done() {
                try {
                    get();
                    installRestoredLayers(bundleDir, bundle, networks, schedules);
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                            "Failed to restore the network and transit layers: "
                                    + describeForUser(e),
                            "Open Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // The finally block makes sure a follow-up load queued behind this restore
                    // still starts after a failure or cancellation.
                    if (onDone != null) onDone.run();
                }
            }
        };
        JDialog dlg = createCancellableProgressDialog("Restoring Layers",
                "Reading networks and schedules...", worker);
        // The worker is registered with the load gate before it starts, and the progress dialog is
        // shown last.
        loadGate.track(worker);
        worker.execute();
        dlg.setVisible(true);
    }

    /** EDT step: wrap the bundle networks into the base edit layer plus one
     * further layer per additional network (lists are index-aligned with the
     * bundle), attach each transit schedule to the matching layer, restore
     * per-layer draw/CRS state and finish the GUI wiring. */
    void installRestoredLayers(File bundleDir, ScenarioLayersBundle bundle,
            List<Network> networks, List<TransitManager> schedules) {
        // An empty bundle installs nothing: layers, undo history and controls stay as they were.
        if (networks.isEmpty()) return;
        int last = networks.size() - 1;
        // -1 when there are no schedules; only the primary schedule lookup and the guarded block
        // below use it.
        int lastTransit = schedules.size() - 1;
        // The last bundle network becomes the editable base layer; the others
        // are added as further layers.
        TransitManager primarySchedule = schedules.isEmpty()
                ? new TransitManager(networks.get(last)) : schedules.get(lastTransit);
        this.network = networks.get(last);
        this.transitManager = primarySchedule;
        networkPanel.setNetwork(networks.get(last), primarySchedule, false);

        Map<String, NetworkLayer> netLayerByName = new HashMap<>();
        // This relies on setNetwork leaving the base network's layer at index 0 of the panel's
        // layer list.
        NetworkLayer baseNetLayer = networkPanel.getNetworkLayerObjects().get(0);
        applyNetworkEntry(baseNetLayer, bundle.networks.get(last), bundleDir);
        netLayerByName.put(bundle.networks.get(last).layerName, baseNetLayer);
        // Further layers are added from the second-to-last index down to 0. Example: with three
        // networks, index 2 is the base layer, then 1 and then 0 are added. A duplicate layer name
        // overwrites the earlier map entry, so the lower index wins lookups.
        for (int i = last - 1; i >= 0; i--) {
            NetworkLayer displayLayer = networkPanel.addNetworkLayer(
                    networks.get(i), bundle.networks.get(i).layerName);
            applyNetworkEntry(displayLayer, bundle.networks.get(i), bundleDir);
            netLayerByName.put(bundle.networks.get(i).layerName, displayLayer);
        }

        if (!schedules.isEmpty()) {
            // schedules and bundle.transitLayers line up because the worker added exactly one
            // manager per transit entry.
            applyTransitEntry(primarySchedule, bundle.transitLayers.get(lastTransit), netLayerByName);
            for (int i = lastTransit - 1; i >= 0; i--) {
                TransitManager stackedSchedule = schedules.get(i);
                // Each earlier schedule is inserted at position 0, going downwards. Example: with
                // three schedules, 1 and then 0 go in front, so the panel ends up in bundle order
                // 0, 1, ahead of the primary.
                networkPanel.insertTransitLayer(stackedSchedule, 0);
                applyTransitEntry(stackedSchedule, bundle.transitLayers.get(i), netLayerByName);
            }
        }

        // Select the first network and transit layers for editing, then
        // re-derive the network field from the panel.
        if (!networkPanel.getNetworkLayerObjects().isEmpty())
            networkPanel.setEditNetworkLayer(networkPanel.getNetworkLayerObjects().get(0));
        if (!networkPanel.getTransitLayers().isEmpty()) {
            networkPanel.setEditTransitLayer(networkPanel.getTransitLayers().get(0));
            // The field follows the panel's selection from here on, replacing the primary schedule
            // chosen above.
            transitManager = networkPanel.getEditTransitLayer();
        }

        // Every layer's CRS is marked as loaded below so restored layers are not treated as still
        // needing a CRS.
        setNetworkFieldFromPanel();
        for (NetworkLayer nl : networkPanel.getNetworkLayerObjects()) nl.layerCrs().markLoaded(true);
        for (TransitManager tm : networkPanel.getTransitLayers()) tm.layerCrs().markLoaded(true);
        syncNetworkLayerKeys();
        syncTransitLayerKeys();
        if (undoRedoManager != null) undoRedoManager.reset();
        networkPanel.onDataChanged();
        rebuildLayerControls();
        // Editing controls are enabled only when the edit network actually holds data.
        setControlsEnabled(editNetworkHasData());
        networkPanel.fitToView();
        infoTextArea.append("\nRestored " + networks.size() + " network layer(s) and "
                + schedules.size() + " transit layer(s).");
    }

    /** Run layer names parked by {@link #applyNetworkEntry}, keyed by network
     * layer name (network layer name → run layer name). */
    private final Map<String, String> pendingNetworkRunNames = new HashMap<>();
    private EditorDialogSignals signalsDialog;
    private SignalRunViewer signalRunViewer;
    private boolean signalsRefreshPending;
    // Preference keys and settings for the OpenGL rendering pipeline.
    static final String PREF_OPENGL_PIPELINE = "graphics.openglPipeline";
    /**
     * The standard Java2D system property that switches the OpenGL rendering pipeline on or off.
     */
    static final String OPENGL_PROPERTY = "sun.java2d.opengl";
    static final String PREF_OPENGL_CONFIRMED = "graphics.openglConfirmed";
    static final String PREF_OPENGL_STARTING = "graphics.openglStarting";
    static final int OPENGL_CONFIRM_SECONDS = 20;

    /** Applies the persisted state of one network layer: name, draw flags,
     * its (single kept) change-events set, any signals and their style. */
    private void applyNetworkEntry(NetworkLayer layer, ScenarioLayersBundle.NetworkEntry entry, File bundleDir) {
        layer.setName(entry.layerName);
        // The layer starts detached from any run; remember the run layer name
        // so the run can be re-attached later.
        layer.setRunLayerId(null);
        // Layers without a saved run name leave no entry, so no run is re-attached for them.
        if (entry.runLayerName != null) {
            pendingNetworkRunNames.put(entry.layerName, entry.runLayerName);
        }
        layer.setDrawNodes(entry.drawNodes);
        layer.setDrawLinks(entry.drawLinks);
        File netFile = new File(bundleDir, entry.fileName);
        // The source file and the scenario files panel entry are set only when the network file
        // still exists in the bundle folder.
        if (netFile.exists()) {
            layer.setSourceFile(netFile);
            // List the layer's file in the scenario files panel.
            if (scenarioFilesPanel != null)
                scenarioFilesPanel.setFile("Network (" + entry.layerName + ")", netFile);
        }
        // Change events: keep the first non-empty set; any further set is
        // dropped with a note.
        List<NetworkChangeEventsSet> sets = entry.loadedChangeEventsSets != null
                ? entry.loadedChangeEventsSets
                : readChangeEventsSets(bundleDir, entry, m -> { });
        NetworkChangeEventsSet keptEvents = null;
        // Empty sets are skipped without a note. Example: sets [A empty, B with 5 events, C with 3
        // events] keep B and log that C was not loaded.
        for (NetworkChangeEventsSet set : sets) {
            if (keptEvents == null && !set.isEmpty()) {
                keptEvents = set;
            } else if (!set.isEmpty()) {
                infoTextArea.append("\nNetwork (" + entry.layerName
                        + ") has one set of change events; the project's further set '"
                        + set.getName() + "' (" + set.getEvents().size() + " events) was not loaded.");
            }
        }
        // Either copying or clearing always runs, so the layer never keeps events from earlier
        // content.
        if (keptEvents != null) {
            layer.getChangeEvents().copyFrom(keptEvents);
        } else {
            layer.getChangeEvents().clear();
        }
        // Cleared so the preloaded sets are not held on to, and a later apply reads the files
        // again.
        entry.loadedChangeEventsSets = null;
        // Signals are re-read from the saved signal files through the shared loader.
        layer.getSignals().clear();
        layer.getSignalFiles().clear();
        // A missing flag (null) counts as drawing signals on.
        layer.setDrawSignals(entry.drawSignals == null || entry.drawSignals);
        if (entry.signalScale != null) layer.setSignalScale(entry.signalScale);
        // Each layer restores its own signal style.
        if (entry.signalStyle != null) layer.getSignalStyle().copyFrom(entry.signalStyle);
        if (entry.signalFileNames != null) {
            java.util.Map<de.quavario.simInfra.io.SignalsReader.FileType, File> signalFiles
                    = new java.util.EnumMap<>(de.quavario.simInfra.io.SignalsReader.FileType.class);
            // Missing files and files whose type cannot be detected are skipped; two files of the
            // same type leave only the later one in the map.
            for (String name : entry.signalFileNames) {
                File signalFile = new File(bundleDir, name);
                de.quavario.simInfra.io.SignalsReader.FileType type_ = signalFile.exists()
                        ? de.quavario.simInfra.io.SignalsReader.detect(signalFile) : null;
                if (type_ != null) signalFiles.put(type_, signalFile);
            }
            // The shared loader is called only when at least one usable signal file was found.
            if (!signalFiles.isEmpty()) loadSignalFiles(signalFiles, layer);
        }
    }

    /** Reads each change-events file recorded for the layer into a named set;
     *  a file without a saved name is named after the file. Read failures are
     *  logged directly on the EDT, otherwise reported through {@code progress}. */
    private List<NetworkChangeEventsSet> readChangeEventsSets(File bundleDir,
            ScenarioLayersBundle.NetworkEntry nw, java.util.function.Consumer<String> progress) {
        List<NetworkChangeEventsSet> sets = new ArrayList<>();
        // Each pair is {file name, saved set name}; files missing from the folder are skipped
        // without a message.
        for (String[] fileAndName : nw.changeEventsFilesAndNames()) {
            File eventsFile = new File(bundleDir, fileAndName[0]);
            if (!eventsFile.exists()) continue;
            progress.accept("\nReading " + fileAndName[0] + "...");
            try {
                NetworkChangeEvents events = new NetworkChangeEvents();
                new NetworkChangeEventsReader(events).readFile(eventsFile.getAbsolutePath());
                // Example: an entry with no saved name gets its set name from
                // NetworkChangeEventsSet.nameForFile on the events file.
                NetworkChangeEventsSet set = new NetworkChangeEventsSet(
                        fileAndName[1] != null ? fileAndName[1]
                                : NetworkChangeEventsSet.nameForFile(eventsFile));
                set.setEvents(events);
                sets.add(set);
            } catch (Exception e) {
                String msg = "\nFailed to read " + fileAndName[0] + ": " + e.getMessage();
                // Called from the worker, logging has to go through progress (publish); called on
                // the EDT, it can append directly.
                if (SwingUtilities.isEventDispatchThread()) infoTextArea.append(msg);
                else progress.accept(msg);
            }
        }
        return sets;
    }

    /** Applies persisted name and draw flags to one transit layer, binds it to
     * its network layer by name and lists its source file in the scenario
     * files panel. */
    private void applyTransitEntry(TransitManager tm, ScenarioLayersBundle.TransitEntry entry,
            Map<String, NetworkLayer> networksByName) {
        tm.setName(entry.layerName);
        // Stops and transit lines are always drawn after a restore; the saved entry does not
        // decide these two flags.
        tm.setExplicit(true);
        tm.setDrawStops(true);
        tm.setDrawTransitLines(true);
        NetworkLayer bound = networksByName.get(entry.networkLayerName);
        // When the named network layer is absent, the manager keeps the network it was built with,
        // which may be null.
        if (bound != null) {
            tm.setNetworkLayerId(bound.getLayerId());
            tm.setNetwork(bound.getNetwork());
        }
        if (scenarioFilesPanel != null && tm.getSourceFile() != null)
            scenarioFilesPanel.setFile(transitFileEntryName(tm), tm.getSourceFile());
    }

    /** Binds the restored DRT fleet to the state recorded at save time:
     * a fleet that was assigned is bound by network-layer name, an unassigned
     * one is cleared. */
    void applyDrtVehiclesBinding(ScenarioLayersBundle bundle) {
        // Returns without a message when the bundle recorded no DRT binding at all.
        if (bundle == null || drtVehiclesManager == null || !bundle.hasDrtVehiclesBinding()) return;
        if (bundle.drtVehiclesNetworkLayerName == null) {
            drtVehiclesManager.clearNetworkBinding();
            infoTextArea.append("\nDRT vehicles: restored as not assigned to a network.");
            return;
        }
        // Compares against the panel's current layer names; the first match wins.
        for (NetworkLayer nl : networkPanel.getNetworkLayerObjects()) {
            if (bundle.drtVehiclesNetworkLayerName.equals(nl.getName())) {
                drtVehiclesManager.setNetworkLayerId(nl.getLayerId());
                infoTextArea.append("\nDRT vehicles: restored as belonging to '" + nl.getName() + "'.");
                return;
            }
        }
        // With no match, the manager's binding is left unchanged.
        infoTextArea.append("\nDRT vehicles: the network '"
                + bundle.drtVehiclesNetworkLayerName + "' they belonged to is not in this project; "
                + "they are bound on load instead.");
    }

    /** Writes the current session to a single zipped project bundle: the full
     * project export set is produced into a temporary directory and zipped.
     * Throws on failure; the temp files are always cleaned up. */
    void writeProjectBundleTo(File targetFile) throws Exception {
        // Every export goes into this temp directory first, so the target zip is written only
        // after all tasks have produced their files.
        java.nio.file.Path temp = java.nio.file.Files.createTempDirectory("mstudio_project_");
        try {
            List<String> taskNames = new ArrayList<>();
            List<Runnable> tasks = new ArrayList<>();
            buildExportTasks(temp.toFile(), taskNames, tasks, true);
            // Tasks run one after another on the calling thread; the first exception stops the
            // rest and skips the zip, and the finally block still deletes the temp directory.
            for (Runnable task : tasks) task.run();
            zipDirectoryContents(temp.toFile(), targetFile);
        } finally {
            deleteRecursively(temp.toFile());
        }
    }

    /** Reads the given DRT manifest file, or {@code null} when it does not
     *  exist or cannot be read. Logging uses {@link #infoTextArea}, so call on
     *  the EDT. */
    private DrtProjectBundle readDrtManifest(File manifestFile) {
        // A missing manifest returns null without logging; only a failed read is logged.
        if (!manifestFile.exists()) return null;
        try {
            return DrtProjectBundle.loadFromFile(manifestFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            infoTextArea.append("\nFailed to read DRT manifest: " + ex.getMessage());
            return null;
        }
    }

    /** Reads the given layers manifest file, or {@code null} when it does not
     *  exist, cannot be read or holds no layers. Logging uses
     *  {@link #infoTextArea}, so call on the EDT. */
    private ScenarioLayersBundle readScenarioLayers(File manifestFile) {
        if (!manifestFile.exists()) return null;
        try {
            ScenarioLayersBundle bundle = ScenarioLayersBundle.loadFromFile(manifestFile);
            // A manifest that reads fine but holds no layers is treated the same as a missing one.
            return bundle.hasData() ? bundle : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            infoTextArea.append("\nFailed to read the layer manifest: " + ex.getMessage());
            return null;
        }
    }

    /** Counts the transit schedule files ("transitschedule*.xml" or ".xml.gz",
     *  case-insensitive) in a bundle folder. */
    private static int countScheduleFiles(File bundleDir) {
        int n = 0;
        // listFiles returns null when the path is not a readable directory, which gives 0.
        // Example: "TransitSchedule_2.xml.gz" counts, "transitSchedule.json" does not.
        File[] files = bundleDir.listFiles();
        if (files != null) for (File f : files) {
            String lower = f.getName().toLowerCase();
            if (lower.startsWith("transitschedule")
                    && (lower.endsWith(".xml") || lower.endsWith(".xml.gz"))) n++;
        }
        return n;
    }

    /** Loads the processed events files once the edit network has data; a saved
     *  events file binds by file name to the EventsEntry that recorded it. */
    private void loadProcessedEventsFilesWhenReady(List<File> processedEventsFiles,
                                                   ScenarioLayersBundle scenarioLayers) {
        // System.nanoTime measures elapsed time regardless of clock changes; the 500 ms timer
        // fires on the EDT and gives up after five minutes.
        final long startTime = System.nanoTime();
        final long timeout = TimeUnit.MINUTES.toNanos(5);

        Timer timer = new Timer(500, null);
        timer.addActionListener(e -> {
            if (editNetworkHasData()) {
                timer.stop();
                // All files are loaded in the same tick, as soon as the edit network has data.
                for (File ef : processedEventsFiles) {
                    ScenarioLayersBundle.EventsEntry matched = null;
                    if (scenarioLayers != null) {
                        for (ScenarioLayersBundle.EventsEntry ee : scenarioLayers.eventsLayers()) {
                            // The match is by exact file name; a file with no matching entry is
                            // loaded with a null entry.
                            if (ef.getName().equals(ee.fileName)) { matched = ee; break; }
                        }
                    }
                    loadProcessedEventsFile(ef, matched);
                }
            } else if (System.nanoTime() - startTime > timeout) {
                timer.stop();
                infoTextArea.append("\nTimed out waiting for network to load; processed events were not restored.");
            }
        });
        // Repeating ticks keep polling until one of the branches stops the timer.
        timer.setRepeats(true);
        timer.start();
    }

    /** Reads an assignment settings file once the edit network has loaded. */
    private void loadAssignmentSettingsWhenReady(File settingsFile) {
        final long startTime = System.nanoTime();
        final long timeout = TimeUnit.MINUTES.toNanos(5);
        Timer timer = new Timer(500, null);
        timer.addActionListener(e -> {
            if (editNetworkHasData()) {
                timer.stop();
                // The settings are applied to whatever network the panel holds at the moment it
                // first has data.
                de.quavario.studio.assignment.AssignmentDialog
                        .loadSettingsFromFile(settingsFile, networkPanel.getNetwork());
                infoTextArea.append("\nAssignment settings restored successfully.");
            } else if (System.nanoTime() - startTime > timeout) {
                timer.stop();
                infoTextArea.append("\nTimed out waiting for network to load; assignment settings were not restored.");
            }
        });
        timer.setRepeats(true);
        timer.start();
    }

    /** Finds the settings sidecars {@code <stem>_settings.bin} and
     *  {@code <stem>_<name>_settings.bin} in the folder. The plain sidecar is
     *  ordered first, the rest by name, ignoring case. */
    private static List<File> settingsSidecars(File bundleDir, String manifestStem) {
        List<File> found = new ArrayList<>();
        File[] children = bundleDir.listFiles();
        // A folder that cannot be listed gives an empty list instead of an error.
        if (children == null) return found;
        for (File child : children) {
            String name = child.getName();
            // The plain sidecar matches the first test; the second test takes any other name of
            // the form stem_..._settings.bin, and each file is added once.
            if (name.equals(manifestStem + "_settings.bin")
                    || (name.startsWith(manifestStem + "_") && name.endsWith("_settings.bin"))) {
                found.add(child);
            }
        }
        // Example with stem "proj": proj_settings.bin comes first, then proj_A_settings.bin and
        // proj_b_settings.bin, compared without regard to case.
        found.sort((a, b) -> {
            boolean aPrimary = a.getName().equals(manifestStem + "_settings.bin");
            boolean bPrimary = b.getName().equals(manifestStem + "_settings.bin");
            if (aPrimary != bPrimary) return aPrimary ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
        });
        return found;
    }

    /** Applies each saved trip-layer settings file to the trip layer at the
     *  same index; every file is polled and applied independently so a failed
     *  or absent load cannot block the others. */
    private void applyTripsSettingsWhenReady(List<File> settingsFiles) {
        for (int i = 0; i < settingsFiles.size(); i++) {
            // The counter goes up before the item is scheduled, and the single-file method brings
            // it back down when it finishes or fails.
            pendingCsvSettingsApplications.incrementAndGet();
            applyTripsSettingsWhenReady(settingsFiles.get(i), i);
        }
    }

    /**
     * Handles one settings file bound to the trip layer at layerIndex. The file is read at once,
     * and it is applied only when polling finds both the trip layer and any needed polygon grid
     * ready.
     */
    private void applyTripsSettingsWhenReady(File settingsFile, final int layerIndex) {
        try {
            // A read failure here is caught below, which decrements the counter and logs the error
            // without polling.
            TripsLayerManager.Settings settings =
                    TripsLayerManager.loadSettingsFromFile(settingsFile);
            pollAndApply("trips settings",
                    () -> {
                        // The layer is looked up by index on every poll, so a trip layer created
                        // after scheduling is still found.
                        TripsLayerManager tlm = tripsLayerAt(layerIndex);
                        boolean tripsReady = tlm != null && tlm.hasData();
                        // A polygon manager with data is needed only when the saved grid type is
                        // POLYGONS_LAYER; any other type, or none, counts as ready.
                        boolean gridReady = settings.gridType == null
                                || !settings.gridType.name().equals("POLYGONS_LAYER")
                                || (networkPanel.getPolygonManager() != null
                                        && networkPanel.getPolygonManager().hasData());
                        return tripsReady && gridReady;
                    },
                    () -> {
                        try {
                            TripsLayerManager tlm = tripsLayerAt(layerIndex);
                            // If the layer is gone by apply time, nothing is applied, but the
                            // finally block still decrements the counter.
                            if (tlm == null) return;
                            // The polygon manager is attached before applySettings so
                            // polygon-based settings have a grid to refer to.
                            tlm.setPolygonLayerManager(networkPanel.getPolygonManager());
                            tlm.applySettings(settings);
                            infoTextArea.append("\nApplied saved trip layer settings ("
                                    + (settings.filters != null ? settings.filters.size() : 0) + " filter(s)).");
                            rebuildLayerControls();
                            // The trip layer cache is invalidated before the repaint so the trips
                            // are drawn with the new settings rather than from the cache.
                            networkPanel.getPainter().invalidateTripLayersCache();
                            networkPanel.repaint();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            infoTextArea.append("\nFailed to apply trip settings: " + ex.getMessage());
                        } finally {
                            pendingCsvSettingsApplications.decrementAndGet();
                        }
                    });
        } catch (Exception e) {
            pendingCsvSettingsApplications.decrementAndGet();
            e.printStackTrace();
            infoTextArea.append("\nFailed to read trip settings: " + e.getMessage());
        }
    }

}
