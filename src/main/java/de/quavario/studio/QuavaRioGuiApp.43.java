package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.StreamCorruptedException;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import org.apache.logging.log4j.LogManager;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
    private ScenarioFilesPanel scenarioFilesPanel;
    private final Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
    private JMenuItem workingDirectoryLabel; 
    private QuavaRioPanel networkPanel;
    private Network network;
    private JTextArea infoTextArea; 
    private JComboBox<Object> mapStyleComboBox; // OSM tile style selector (or the custom-maps manager item)
    private boolean mapStyleComboRefilling;
    final LoadGate loadGate = new LoadGate(msg -> {
        if (infoTextArea != null) {
            infoTextArea.append(msg);
        }
    });
    private String workingDirectory;
    private String baseWorkingDirectory;

    /**
     * Fits the view onto the loaded project once loading has settled, but only
     * if the view was not changed in the meantime. Waits until no load is busy
     * and the loaded data has stopped changing for two seconds.
     */
    private void fitToViewWhenProjectSettled() {
        final ViewState view = networkPanel.getViewState();
        final double[] untouchedView = { view.getTranslateX(), view.getTranslateY(), view.getScale() };
        final long[] lastChangeNanos = { System.nanoTime() };
        final long[] lastFingerprint = { Long.MIN_VALUE };
        pollAndApply("the project's initial view",
                () -> {
                    if (loadGate.isBusy()) {
                        return false;
                    }
                    long fingerprint = loadedDataFingerprint();
                    if (fingerprint != lastFingerprint[0]) {
                        lastFingerprint[0] = fingerprint;
                        lastChangeNanos[0] = System.nanoTime();
                        return false;
                    }
                    return System.nanoTime() - lastChangeNanos[0] >= TimeUnit.SECONDS.toNanos(2);
                },
                () -> {
                    ViewState now = networkPanel.getViewState();
                    if (now.getTranslateX() != untouchedView[0] || now.getTranslateY() != untouchedView[1]
                            || now.getScale() != untouchedView[2]) {
                        return; // view was changed meanwhile: keep it
                    }
                    networkPanel.fitToView();
                    networkPanel.repaint();
                });
    }

    /**
     * Cheap fingerprint of all loaded layer data: the settle wait ends once
     * this stops changing.
     */
    private long loadedDataFingerprint() {
        long fingerprint = 0;
        for (NetworkLayer layer : networkPanel.getNetworkLayerObjects()) {
            if (layer.getNetwork() != null) {
                fingerprint += layer.getNetwork().getNodes().size();
            }
        }
        for (TransitManager layer : networkPanel.getTransitLayers()) {
            if (layer.getTransitSchedule() != null) {
                fingerprint += layer.getTransitSchedule().getFacilities().size();
            }
        }
        for (PopulationManager layer : networkPanel.getPopulationLayers()) {
            fingerprint += layer.getPopulation().getPersons().size();
        }
        for (FacilitiesManager layer : networkPanel.getFacilitiesLayers()) {
            fingerprint += layer.getFacilities().getFacilities().size();
        }
        for (CountsManager layer : networkPanel.getCountsLayers()) {
            fingerprint += layer.getCounts().getCounts().size();
        }
        for (TripsLayerManager layer : networkPanel.getTripsLayers()) {
            fingerprint += layer.getRawTrips().size();
        }
        for (LegsLayerManager layer : networkPanel.getLegsLayers()) {
            fingerprint += layer.getRawLegs().size();
        }
        if (networkPanel.getDrtDataRegistry() != null) {
            for (DrtDataRegistry.DrtMode mode
                    : networkPanel.getDrtDataRegistry().getModes()) {
                fingerprint += mode.getLegs().getRawLegs().size();
            }
        }
        for (XyTimeManager layer : networkPanel.getXyTimeLayers()) {
            fingerprint += layer.hasData() ? 1 : 0;
        }
        return fingerprint;
    }

    /**
     * Loads a processed events file into a new events layer.
     */
    public void loadProcessedEventsFile(File processedEventsFile) {
        loadProcessedEventsFile(processedEventsFile, null);
    }

    /**
     * True when the load failure looks like a serialization/version incompatibility
     * rather than damaged data.
     *
     * A StreamCorruptedException/EOFException anywhere in the cause chain counts
     * as damaged data.
     */
    static boolean isVersionIncompatibility(Throwable failure) {
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof StreamCorruptedException
                    || current instanceof EOFException) {
                return false; // data damage wins even if a class error is in the chain
            }
            if (current instanceof InvalidClassException) {
                return true;
            }
            if (current instanceof ReflectiveOperationException) {
                return true; // e.g. ClassNotFoundException for stale classes
            }
            if (current instanceof NoSuchMethodError || current instanceof NoSuchFieldError) {
                return true;
            }
            if (current instanceof IllegalArgumentException
                    && current.getMessage() != null
                    && current.getMessage().contains("Invalid lambda deserialization")) {
                return true;
            }
            if (current.getCause() == current) {
                break;
            }
        }
        return false;
    }

    /**
     * Loads a processed-events file, optionally bound to a saved layer entry.
     */
    public void loadProcessedEventsFile(File processedEventsFile,
                                        ScenarioLayersBundle.EventsEntry boundEntry) {
        loadGate.run(LoadGate.Kind.EVENTS, "Processed events " + processedEventsFile.getName(),
                () -> loadProcessedEventsFileNow(processedEventsFile, boundEntry));
    }

    private void loadProcessedEventsFileNow(File processedEventsFile,
                                            ScenarioLayersBundle.EventsEntry boundEntry) {
        infoTextArea.append("\nRestoring processed events from: " + processedEventsFile.getName() + "...");
        
        // Create a fresh layer, using the saved layer name when the entry has one.
        EventsProcessing eventsLayer = networkPanel.addEventsLayer(
                boundEntry != null && boundEntry.layerName != null
                ? boundEntry.layerName : networkPanel.nextEventsLayerName());
        eventsLayer.setExplicit(networkPanel.getEventsLayers().size() > 1);
        // Bind the identity from the bundle entry right away, before deserialization runs.
        bindRestoredEventsLayer(eventsLayer, boundEntry);
        syncEventsLayerKeys();
        // network/schedule the loaded events are reattached to
        final Network layerNetwork =
                networkPanel.networkFor(eventsLayer) != null
                ? networkPanel.networkFor(eventsLayer) : network;
        final TransitManager layerTransit =
                networkPanel.transitLayerFor(eventsLayer);
        SwingWorker<EventsProcessing, Void> worker = new SwingWorker<EventsProcessing, Void>() {
            @Override
            protected EventsProcessing doInBackground() throws Exception {
                EventsProcessing loaded = EventsProcessing.loadFromFile(processedEventsFile);
                // cooperative cancellation: drop a result that came too late
                if (isCancelled()) {
                    return null;
                }
                loaded.reattach(layerNetwork, layerTransit);
                return loaded;
            }

            @Override
            protected void done() {
                try {
                    if (isCancelled()) {
                        infoTextArea.append("\nProcessed events restoration cancelled.");
                        discardFreshEventsLayer(eventsLayer, true);
                        return;
                    }
                    EventsProcessing loaded = get();
                    // carry the placeholder layer's identity over to the loaded layer
                    loaded.setName(eventsLayer.getName());
                    loaded.setExplicit(eventsLayer.isExplicit());
                    loaded.setNetworkLayerId(eventsLayer.getNetworkLayerId());
                    loaded.setTransitLayerId(eventsLayer.getTransitLayerId());
                    loaded.setSourceFile(processedEventsFile);
                    int idx = networkPanel.indexOfEventsLayer(eventsLayer);
                    networkPanel.removeEventsLayer(eventsLayer);
                    networkPanel.insertEventsLayer(loaded, idx);
                    networkPanel.setEditEventsLayer(loaded);
                    syncEventsLayerKeys();
                    if (scenarioFilesPanel != null) {
                        scenarioFilesPanel.setFile(eventsFileEntryName(loaded), processedEventsFile);
                    }
                    rebuildLayerControls();
                    updateAnimationTimeRange();
                    setControlsEnabled(editNetworkHasData());
                    infoTextArea.append("\nProcessed events restored into layer '" + loaded.getName()
                            + "' (" + loaded.getLoadedOptions().size() + " analysis option(s)).");
                    networkPanel.repaint();
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    LogManager.getLogger(QuavaRioGuiApp.class).warn(
                            "Could not restore processed events from "
                            + processedEventsFile.getName() + ": " + cause, cause);
                    // remove the blank layer from the workspace
                    discardFreshEventsLayer(eventsLayer, true);
                    if (isVersionIncompatibility(cause)) {
                        // written by an older program version
                        infoTextArea.append("\nCould not load the simulation results: this project file was created with an older program version. Network, schedule and vehicles were opened successfully.");
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                                "This project file was created with an older program version, so its simulation results (events) cannot be loaded.\n\nThe network, schedule and vehicles were opened successfully.",
                                "Simulation Results Not Loaded",
                                JOptionPane.WARNING_MESSAGE);
                    } else {
                        // broken results data — do not claim "other program version"
                        infoTextArea.append("\nCould not load the simulation results from this project file (the events data may be damaged or from an incompatible version). Network, schedule and vehicles were opened successfully.");
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                                "The simulation results (events) in this project file could not be read.\nThe file may be damaged or created with an incompatible program version.\n\nThe network, schedule and vehicles were opened successfully.",
                                "Simulation Results Not Loaded",
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        };
        JDialog progressDialog = createCancellableProgressDialog("Restoring Processed Events",
                "Reading and attaching event data...", worker);
        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }

    // ======== ZIP helpers ========
    private static void zipDirectoryContents(File dir, File outZip) throws IOException {
        File[] children = dir.listFiles();
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outZip), 65536))) {
            if (children != null) {
                byte[] buf = new byte[65536];
                for (File f : children) {
                    if (f.isFile()) {
                        ZipEntry entry = new ZipEntry(f.getName());
                        zos.putNextEntry(entry);
                        try (InputStream in = new BufferedInputStream(new FileInputStream(f), 65536)) {
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                zos.write(buf, 0, n);
                            }
                        }
                        zos.closeEntry();
                    }
                }
            }
        }
    }

    private static void unzipFile(File archive, File targetDir) throws IOException {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        String targetCanonical = targetDir.getCanonicalPath();
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive), 65536))) {
            ZipEntry entry;
            byte[] buf = new byte[65536];
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    zis.closeEntry();
                    continue;
                }
                File outFile = new File(targetDir, entry.getName());
                String outCanonical = outFile.getCanonicalPath();
                // Zip-slip guard: never write outside the target directory
                if (!outCanonical.startsWith(targetCanonical + File.separator)
                        && !outCanonical.equals(targetCanonical)) {
                    throw new IOException("Refusing to extract entry outside target dir: " + entry.getName());
                }
                File parent = outFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (FileOutputStream fos = new FileOutputStream(outFile);
                     BufferedOutputStream bos = new BufferedOutputStream(fos, 65536)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) {
                        bos.write(buf, 0, n);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    private static void deleteRecursively(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    deleteRecursively(k);
                }
            }
        }
        f.delete();
    }

    private JFileChooser createFileChooser() {
        JFileChooser fc = new JFileChooser();
        // Set current working directory if it exists
        if (workingDirectory != null && !workingDirectory.isEmpty()) {
            File wd = new File(workingDirectory);
            if (wd.exists()) {
                fc.setCurrentDirectory(wd);
            }
        } else if (baseWorkingDirectory != null && !baseWorkingDirectory.isEmpty()) {
            File bd = new File(baseWorkingDirectory);
            if (bd.exists()) {
                fc.setCurrentDirectory(bd);
            }
        }
        return fc;
    }
    
    /**
     * Lets the user choose the base working directory and stores it, also as the
     * current working directory, in the preferences.
     */
    private void setWorkingDirectory() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Set Base Working Directory");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        
        // Set current directory to the current base working directory
        if (baseWorkingDirectory != null) {
            fc.setCurrentDirectory(new File(baseWorkingDirectory));
        }
        
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File directory = fc.getSelectedFile();
            try {
                // Create directory if it doesn't exist
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                baseWorkingDirectory = directory.getAbsolutePath();
                workingDirectory = baseWorkingDirectory;
                prefs.put("baseWorkingDirectory", baseWorkingDirectory);
                prefs.put("workingDirectory", workingDirectory);
                WorkingDirectoryStartupDecision.forget(prefs);
                updateWorkingDirDisplay();
                if (workingDirectoryLabel != null) {
                    workingDirectoryLabel.setText(baseWorkingDirectory);
                }
                JOptionPane.showMessageDialog(this, 
                        "Base working directory set to: " + baseWorkingDirectory,
                        "Working Directory Set",
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, 
                        "Error setting working directory: " + ex.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    
    /**
     * Rebuilds the style dropdown (tile styles + the custom-background-maps
     * manager entry) while the refilling flag is set.
     */
    private void refillMapStyleComboBox() {
        mapStyleComboRefilling = true;
        try {
            mapStyleComboBox.removeAllItems();
            for (Object entry : CustomTileSource.dropdownEntries()) {
                mapStyleComboBox.addItem(entry);
            }
            mapStyleComboBox.addItem("Custom background maps\u2026");
            // reselect the fetcher's current style
            OsmTileFetcher fetcher = networkPanel == null ? null : networkPanel.getOsmTileFetcher();
            if (fetcher != null) {
                mapStyleComboBox.setSelectedItem(fetcher.getCurrentSelection());
            }
        } finally {
            mapStyleComboRefilling = false;
        }
    }

    /**
     * Opens the custom-background-maps manager; a picked map becomes the
     * active background.
     */
    private void manageCustomBackgroundMaps() {
        OsmTileFetcher fetcher = networkPanel.getOsmTileFetcher();
        CustomTileSource chosen = CustomTileSourceDialog.showManager(this, fetcher,
                previewTileForCustomMaps(), fetcher.getCustomSource());
        CustomTileSource current = fetcher.getCustomSource();
        if (chosen != null) {
            networkPanel.selectMapStyle(chosen);
        } else if (current != null && !CustomTileSource.load().contains(current)) {
            // active map was deleted in the manager: fall back to the first built-in style
            networkPanel.selectMapStyle(OsmTileFetcher.getSelectableStyles()[0]);
        }
        refillMapStyleComboBox();
    }

    /**
     * Tile for the manager preview: the tile at the centre of the current view
     * when the background is drawn, else a fixed default location.
     *
     * @return {zoom, tileX, tileY}.
     */
    private int[] previewTileForCustomMaps() {
        if (networkPanel.getDrawOsmBackground()) {
            ViewState view = networkPanel.getViewState();
            Point2D centre = view.screenToWorld(
                    new Point2D.Double(networkPanel.getWidth() / 2.0, networkPanel.getHeight() / 2.0));
            int zoom = (int) Math.round(
                    Math.log(156543.03392804097 * view.getScale()) / Math.log(2));
            zoom = Math.max(1, Math.min(19, zoom));
            return new int[] { zoom, OsmTileFetcher.worldToTileX(centre.getX(), zoom),
                    OsmTileFetcher.worldToTileY(centre.getY(), zoom) };
        }
        // background off: default location
        return new int[] { 12, OsmTileFetcher.worldToTileX(1491000.0, 12),
                OsmTileFetcher.worldToTileY(6894000.0, 12) };
    }

}
