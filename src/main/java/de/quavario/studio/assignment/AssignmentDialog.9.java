package de.quavario.studio.assignment;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class AssignmentDialog extends JDialog {

    /** Per-network snapshot of the dialog's cached settings. Mirrors
     *  the static cached* fields one-to-one. */
    private static final class NetworkSettings {
        // Demand + bin size + main weights
        List<NetworkAssignment.DemandEntry> demand;
        int binSize;
        String alpha, beta, timeW, distW;
        String customAttrName, customW;
        double capScale, speedScale;
        // Matching
        double searchRadius;
        Map<String, Double> modeSpeeds;
        int resIdx;
        String sourceName;
        // PT GTFS
        String ptModes;
        // CSV
        Map<String, String> csvMapping;
        String csvFallbackMode;
        boolean csvUseFilters;
        // Per-mode overrides + PT
        Map<String, NetworkAssignment.ModeSettings> modeSettings;
        double ptTransferRadius;
        double ptMinTransferTime;
        double ptAccessRadius;
        double ptEgressRadius;
        int ptMaxTransfers;
        int ptMaxTravelTime;
        // Distribution + schedule
        String distributionType;
        double disaggScale;
        boolean emitSchedule;
        int schedFrom, schedTo;
    }

    // Static cache of the dialog settings, shared across dialog instances.
    private static Network cachedNetwork = null;
    private static final Map<String, NetworkSettings> SETTINGS_BY_NETWORK = new LinkedHashMap<>();
    private static List<NetworkAssignment.DemandEntry> cachedDemand = null;
    private static int cachedBinSize = 3600;
    private static String cachedAlpha = "0.15", cachedBeta = "4.0", cachedTimeW = "1.0", cachedDistW = "0.0";
    private static String cachedCustomAttrName = "None", cachedCustomW = "0.0";
    private static double cachedCapScale = 1.0, cachedSpeedScale = 1.0;
    private static double cachedSearchRadius = 5000.0;
    private static Map<String, Double> cachedModeSpeeds = new HashMap<>();
    private static int cachedResIdx = 0;
    private static String cachedSourceName = null;
    private static String cachedPtModes = "pt";
    private static Map<String, String> cachedCsvMapping = new LinkedHashMap<>();
    private static String cachedCsvFallbackMode = "car";
    private static boolean cachedCsvUseFilters = true;
    private static Map<String, NetworkAssignment.ModeSettings> cachedModeSettings = new HashMap<>();
    private static double cachedPtTransferRadius = 800.0;
    private static double cachedPtMinTransferTime = 2.0;
    private static double cachedPtAccessRadius = 1500.0;
    private static double cachedPtEgressRadius = 1500.0;
    private static int cachedPtMaxTransfers = 3;
    private static int cachedPtMaxTravelTime = 180;
    private static String cachedDistributionType = "Uniform (Random within bin)";
    private static double cachedDisaggScale = 1.0;
    private static boolean cachedEmitSchedule = false;
    private static int cachedSchedFrom = 0;
    private static int cachedSchedTo = 24;

    // --- capture / restore the per-network snapshot ---

    /** Snapshot the current static caches into a NetworkSettings record. */
    private static NetworkSettings captureCachedSettings() {
        NetworkSettings out = new NetworkSettings();
        out.demand              = cachedDemand != null ? new ArrayList<>(cachedDemand) : null;
        out.binSize             = cachedBinSize;
        out.alpha               = cachedAlpha;
        out.beta                = cachedBeta;
        out.timeW               = cachedTimeW;
        out.distW               = cachedDistW;
        out.customAttrName      = cachedCustomAttrName;
        out.customW             = cachedCustomW;
        out.capScale            = cachedCapScale;
        out.speedScale          = cachedSpeedScale;
        out.searchRadius        = cachedSearchRadius;
        out.modeSpeeds          = new HashMap<>(cachedModeSpeeds);
        out.resIdx              = cachedResIdx;
        out.sourceName          = cachedSourceName;
        out.ptModes             = cachedPtModes;
        out.csvMapping          = new LinkedHashMap<>(cachedCsvMapping);
        out.csvFallbackMode     = cachedCsvFallbackMode;
        out.csvUseFilters       = cachedCsvUseFilters;
        out.modeSettings        = new HashMap<>(cachedModeSettings);
        out.ptTransferRadius    = cachedPtTransferRadius;
        out.ptMinTransferTime   = cachedPtMinTransferTime;
        out.ptAccessRadius      = cachedPtAccessRadius;
        out.ptEgressRadius      = cachedPtEgressRadius;
        out.ptMaxTransfers      = cachedPtMaxTransfers;
        out.ptMaxTravelTime     = cachedPtMaxTravelTime;
        out.distributionType    = cachedDistributionType;
        out.disaggScale         = cachedDisaggScale;
        out.emitSchedule        = cachedEmitSchedule;
        out.schedFrom           = cachedSchedFrom;
        out.schedTo             = cachedSchedTo;
        return out;
    }

    /** Install a NetworkSettings snapshot back into the static caches. */
    private static void restoreCachedSettings(NetworkSettings in) {
        cachedDemand              = in.demand != null ? new ArrayList<>(in.demand) : null;
        cachedBinSize             = in.binSize;
        cachedAlpha               = in.alpha;
        cachedBeta                = in.beta;
        cachedTimeW               = in.timeW;
        cachedDistW               = in.distW;
        cachedCustomAttrName      = in.customAttrName;
        cachedCustomW             = in.customW;
        cachedCapScale            = in.capScale;
        cachedSpeedScale          = in.speedScale;
        cachedSearchRadius        = in.searchRadius;
        cachedModeSpeeds          = new HashMap<>(in.modeSpeeds);
        cachedResIdx              = in.resIdx;
        cachedSourceName          = in.sourceName;
        cachedPtModes             = in.ptModes;
        cachedCsvMapping          = new LinkedHashMap<>(in.csvMapping);
        cachedCsvFallbackMode     = in.csvFallbackMode;
        cachedCsvUseFilters       = in.csvUseFilters;
        cachedModeSettings        = new HashMap<>(in.modeSettings);
        cachedPtTransferRadius    = in.ptTransferRadius;
        cachedPtMinTransferTime   = in.ptMinTransferTime;
        cachedPtAccessRadius      = in.ptAccessRadius;
        cachedPtEgressRadius      = in.ptEgressRadius;
        cachedPtMaxTransfers      = in.ptMaxTransfers;
        cachedPtMaxTravelTime     = in.ptMaxTravelTime;
        cachedDistributionType    = in.distributionType;
        cachedDisaggScale         = in.disaggScale;
        cachedEmitSchedule        = in.emitSchedule;
        cachedSchedFrom           = in.schedFrom;
        cachedSchedTo             = in.schedTo;
    }

    // Disposes any open AssignmentDialog, clears the per-network cache,
    // resets the static caches to their defaults and drops the results of
    // the last assignment run.
    public static void forgetScenarioState() {
        Runnable disposeOpenDialogs = () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof AssignmentDialog d && d.isDisplayable()) {
                    d.dispose();
                }
            }
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                disposeOpenDialogs.run();
            } else {
                SwingUtilities.invokeAndWait(disposeOpenDialogs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SETTINGS_BY_NETWORK.clear();
        cachedNetwork = null;
        resetCachedSettingsToDefaults();
        // Stale post-assignment artifacts must not bleed across scenarios.
        NetworkAssignment.lastRunAssignedRoutes =
                Collections.emptyMap();
        NetworkAssignment.lastRunConvergence =
                Collections.emptyMap();
    }

    /** Reset every static cache field to its declared default. Called
     *  from {@link #forgetScenarioState()}. */
    private static void resetCachedSettingsToDefaults() {
        cachedDemand              = null;
        cachedBinSize             = 3600;
        cachedAlpha               = "0.15";
        cachedBeta                = "4.0";
        cachedTimeW               = "1.0";
        cachedDistW               = "0.0";
        cachedCustomAttrName      = "None";
        cachedCustomW             = "0.0";
        cachedCapScale            = 1.0;
        cachedSpeedScale          = 1.0;
        cachedSearchRadius        = 5000.0;
        cachedModeSpeeds          = new HashMap<>();
        cachedResIdx              = 0;
        cachedSourceName          = null;
        cachedPtModes             = "pt";
        cachedCsvMapping          = new LinkedHashMap<>();
        cachedCsvFallbackMode     = "car";
        cachedCsvUseFilters       = true;
        cachedModeSettings        = new HashMap<>();
        cachedPtTransferRadius    = 800.0;
        cachedPtMinTransferTime   = 2.0;
        cachedPtAccessRadius      = 1500.0;
        cachedPtEgressRadius      = 1500.0;
        cachedPtMaxTransfers      = 3;
        cachedPtMaxTravelTime     = 180;
        cachedDistributionType    = "Uniform (Random within bin)";
        cachedDisaggScale         = 1.0;
        cachedEmitSchedule        = false;
        cachedSchedFrom           = 0;
        cachedSchedTo             = 24;
    }

    /** Find any still-open AssignmentDialog and run its saveState() so the
     *  static caches reflect what is currently on screen. */
    private static void flushOpenDialogState() {
        Runnable flush = () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof AssignmentDialog d && d.isDisplayable()) {
                    d.saveState();
                }
            }
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) flush.run();
            else SwingUtilities.invokeAndWait(flush);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void saveSettingsToFile(File fileToSave) {
        // Make sure any open dialog has been flushed into the static caches
        // before we snapshot them.
        flushOpenDialogState();
        AssignmentConfig config = new AssignmentConfig();

        // --- Save UI Settings from static cache ---
        config.binSize = cachedBinSize;
        config.alpha = cachedAlpha;
        config.beta = cachedBeta;
        config.timeW = cachedTimeW;
        config.distW = cachedDistW;
        config.customAttrName = cachedCustomAttrName;
        config.customW = cachedCustomW;
        config.capScale = cachedCapScale;
        config.speedScale = cachedSpeedScale;
        config.searchRadius = cachedSearchRadius;
        config.modeSpeeds = new HashMap<>(cachedModeSpeeds);
        config.resIdx = cachedResIdx;
        config.demandSource = cachedSourceName;
        config.ptModes = cachedPtModes;
        config.csvMapping = new LinkedHashMap<>(cachedCsvMapping);
        config.csvFallbackMode = cachedCsvFallbackMode;
        config.csvUseFilters = cachedCsvUseFilters;
        config.ptTransferRadius = cachedPtTransferRadius;
        config.ptMinTransferTime = cachedPtMinTransferTime;
        config.ptAccessRadius = cachedPtAccessRadius;
        config.ptEgressRadius = cachedPtEgressRadius;
        config.ptMaxTransfers = cachedPtMaxTransfers;
        config.ptMaxTravelTime = cachedPtMaxTravelTime;
        config.modeSettings = new HashMap<>(cachedModeSettings);

        // --- Save Demand Elements (only if populated) ---
        if (cachedDemand != null) {
            config.demand = new ArrayList<>();
            for (NetworkAssignment.DemandEntry d : cachedDemand) {
                config.demand.add(new DemandEntryProxy(d));
            }
        }

        // --- Save Distribution and Schedule Settings ---
        config.distributionType = cachedDistributionType;
        config.disaggScale = cachedDisaggScale;
        config.emitSchedule = cachedEmitSchedule;
        config.schedFrom = cachedSchedFrom;
        config.schedTo = cachedSchedTo;

        // --- Save last-run assignment results ---
        config.assignedRoutes = new HashMap<>(NetworkAssignment.lastRunAssignedRoutes);

        // Write GZIP-compressed and buffered; loadSettingsFromFile sniffs the
        // magic bytes so uncompressed files still load.
        try (ObjectOutputStream oos = new ObjectOutputStream(
                 new GZIPOutputStream(
                 new BufferedOutputStream(new FileOutputStream(fileToSave), 64 * 1024)))) {
            oos.writeObject(config);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    // --- LOAD FROM FILE ---
    public static void loadSettingsFromFile(File fileToLoad, Network network) {
        try {
            // Sniff the GZIP magic bytes so uncompressed files still load.
            InputStream fileIn = new FileInputStream(fileToLoad);
            InputStream bufferedIn = new BufferedInputStream(fileIn, 64 * 1024);
            InputStream in;
            // Peek two bytes from a buffered stream; mark/reset works on Buffered.
            bufferedIn.mark(2);
            int magic1 = bufferedIn.read(), magic2 = bufferedIn.read();
            bufferedIn.reset();
            if (magic1 == 0x1f && magic2 == 0x8b) {
                in = new GZIPInputStream(bufferedIn);
            } else {
                in = bufferedIn;
            }
            try (ObjectInputStream ois = MStudioSerialization.newObjectInputStream(in)) {
                AssignmentConfig config = (AssignmentConfig) ois.readObject();

                // --- Update static UI Settings cache ---
                cachedBinSize = config.binSize;
                cachedAlpha = config.alpha;
                cachedBeta = config.beta;
                cachedTimeW = config.timeW;
                cachedDistW = config.distW;
                cachedCustomAttrName = config.customAttrName;
                cachedCustomW = config.customW;
                cachedCapScale = config.capScale;
                cachedSpeedScale = config.speedScale;
                if (config.searchRadius > 0) cachedSearchRadius = config.searchRadius;
                if (config.modeSpeeds != null) cachedModeSpeeds = config.modeSpeeds;
                cachedResIdx = config.resIdx;
                cachedSourceName = config.demandSource;
                cachedPtModes = (config.ptModes != null && !config.ptModes.isBlank()) ? config.ptModes : "pt";
                cachedCsvMapping = config.csvMapping != null ? new LinkedHashMap<>(config.csvMapping) : new LinkedHashMap<>();
                cachedCsvFallbackMode = (config.csvFallbackMode != null && !config.csvFallbackMode.isBlank())
                    ? config.csvFallbackMode : "car";
                cachedCsvUseFilters = config.csvUseFilters == null || config.csvUseFilters;  // null → default true
                // A zero transfer radius means the file carries no PT settings; keep the current ones.
                if (config.ptTransferRadius != 0) {
                    cachedPtTransferRadius = config.ptTransferRadius;
                    cachedPtMinTransferTime = config.ptMinTransferTime;
                    cachedPtAccessRadius = config.ptAccessRadius;
                    cachedPtEgressRadius = config.ptEgressRadius;
                    cachedPtMaxTransfers = config.ptMaxTransfers;
                    cachedPtMaxTravelTime = config.ptMaxTravelTime;
                }
                if (config.modeSettings != null) {
                    cachedModeSettings = config.modeSettings;
                }

                // --- Reconstruct Demand Elements tethered to the provided Network ---
                cachedNetwork = network;
                if (config.demand != null) {
                    cachedDemand = new ArrayList<>();
                    for (DemandEntryProxy p : config.demand) {
                        Link from = network.getLinks().get(Id.createIdForLink(p.fromId));
                        Link to = network.getLinks().get(Id.createIdForLink(p.toId));
                        if (from != null && to != null) {
                            cachedDemand.add(new NetworkAssignment.DemandEntry(from, to, p.timeBin, p.mode, p.count, p.trips));
                        }
                    }
                } else {
                    cachedDemand = null;
                }

                // --- Restore Distribution and Schedule Settings ---
                if (config.distributionType != null) cachedDistributionType = config.distributionType;
                // A non-positive scale keeps the current value.
                if (config.disaggScale > 0) cachedDisaggScale = config.disaggScale;
                cachedEmitSchedule = config.emitSchedule;
                cachedSchedFrom = config.schedFrom;
                // schedFrom=0, schedTo=0 keeps the current end hour
                if (config.schedTo > 0 || config.schedFrom > 0) {
                    cachedSchedTo = config.schedTo;
                }

                // --- Restore last-run assignment results ---
                // A missing field clears the last-run results.
                if (config.assignedRoutes != null) {
                    NetworkAssignment.lastRunAssignedRoutes =
                        config.assignedRoutes;
                } else {
                    NetworkAssignment.lastRunAssignedRoutes =
                        Collections.emptyMap();
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    // --- DATA HIERARCHY ---
    public static class DemandEntryProxy implements Serializable {
        private static final long serialVersionUID = 2L;
        public String fromId;
        public String toId;
        public String mode;
        public int timeBin;
        public double count;
        public List<NetworkAssignment.TripRecord> trips;

        public DemandEntryProxy(NetworkAssignment.DemandEntry d) {
            this.fromId = d.fromLink.getId().toString();
            this.toId = d.toLink.getId().toString();
            this.mode = d.mode;
            this.timeBin = d.timeBin;
            this.count = d.count;
            this.trips = d.trips;
        }
    }
}
