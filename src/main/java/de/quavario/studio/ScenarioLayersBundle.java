package de.quavario.studio;

import de.quavario.simInfra.MStudioSerialization;
import de.quavario.studio.network.NetworkChangeEventsSet;
import de.quavario.studio.signals.SignalStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Serializable snapshot of all loaded scenario layers. */
public class ScenarioLayersBundle implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One public-transit layer pair: the schedule and vehicles file basenames plus
     *  the (possibly custom) layer name, and the network layer to attach to. */
    public static class TransitEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        public String scheduleFileName;
        public String vehiclesFileName;
        public String layerName;
        /** Network layer name this PT layer attaches to. */
        public String networkLayerName;

        public TransitEntry() {}

        public TransitEntry(String scheduleFileName, String vehiclesFileName,
                String layerName, String networkLayerName) {
            this.scheduleFileName = scheduleFileName;
            this.vehiclesFileName = vehiclesFileName;
            this.layerName = layerName;
            this.networkLayerName = networkLayerName;
        }
    }

    /** One events run: file basename plus the (possibly custom) run layer name, and
     *  the network/transit layers it is bound to. */
    public static class EventsEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        public String fileName;
        public String layerName;
        /** Network layer name this run is bound to. */
        public String networkLayerName;
        /** PT layer name this run is bound to. */
        public String transitLayerName;

        public EventsEntry() {}

        public EventsEntry(String fileName, String layerName, String networkLayerName,
                String transitLayerName) {
            this.fileName = fileName;
            this.layerName = layerName;
            this.networkLayerName = networkLayerName;
            this.transitLayerName = transitLayerName;
        }
    }

    /**
     * Defaults apply only when constructed; deserialized fields take the stored values, or Java
     * defaults if absent from the stream.
     */
    public static class NetworkEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        public String fileName;          // file basename, e.g. "network_1.xml"
        public String layerName;
        public boolean drawNodes = false; // Each network entry carries its own draw flags (nodes off by default)
        public boolean drawLinks = true;
        public String runLayerName;      // name of the associated run (optional)
        /** Basenames of the attached change-events files (optional). */
        public List<String> changeEventsFileNames;
        /** Layer names displayed for the attached change-events files (parallel to
         *  changeEventsFileNames; entries may be null). */
        public List<String> changeEventsSetNames;
        /** Legacy single basename; only used when the plural form is absent. */
        public String changeEventsFileName;
        /** Basenames of the signal files (optional). */
        public List<String> signalFileNames;
        /** Draw flag of the signal overlay (null = not recorded). */
        public Boolean drawSignals;
        /** Display scale of the signal overlay (null = default). */
        public Double signalScale;
        /** Display style of the signal overlay (null = default). */
        public SignalStyle signalStyle;

        /** The attached change-events files with their layer names (names parallel to
         *  fileNames, may be null), falling back to the singular legacy field; the plural
         *  entries win when present. */
        public List<String[]> changeEventsFilesAndNames() {
            // Always returns a list, empty when neither field is set; each element is {fileName,
            // layerName-or-null}.
            List<String[]> out = new ArrayList<>();
            if (changeEventsFileNames != null) {
                for (int i = 0; i < changeEventsFileNames.size(); i++) {
                    // A shorter or missing names list yields null names for the unmatched files
                    // instead of an index error.
                    String name = changeEventsSetNames != null && i < changeEventsSetNames.size()
                            ? changeEventsSetNames.get(i) : null;
                    out.add(new String[] {changeEventsFileNames.get(i), name});
                }
            } else if (changeEventsFileName != null) {
                out.add(new String[] {changeEventsFileName, null});
            }
            return out;
        }
        
        /** Transient cache of loaded change-event sets (not serialized). */
        public transient List<NetworkChangeEventsSet> loadedChangeEventsSets;

        public NetworkEntry() {
        }
        public NetworkEntry(String fileName, String layerName, boolean drawNodes, boolean drawLinks) {
            this.fileName = fileName;
            this.layerName = layerName;
            this.drawNodes = drawNodes;
            this.drawLinks = drawLinks;
        }
    }
    
    /** One CRS-carrying layer: the file basename, the layer name, and the CRS
     *  (null = unknown). */
    public static class LayerEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        public String fileName;
        public String layerName;
        public String crs;

        public LayerEntry() {}

        public LayerEntry(String fileName, String layerName) {
            this.fileName = fileName;
            this.layerName = layerName;
        }
    }

    /** The CRS-carrying layers in bundle order. Fields absent from older bundles
     *  deserialize as null and read as empty. */
    public List<LayerEntry> countsLayers = new ArrayList<>();
    public List<LayerEntry> facilitiesLayers = new ArrayList<>();
    public List<LayerEntry> populationLayers = new ArrayList<>();
    public List<LayerEntry> vehiclesLayers = new ArrayList<>();
    public List<LayerEntry> drtStopsLayers = new ArrayList<>();
    public List<LayerEntry> tripsLayers = new ArrayList<>();
    public List<LayerEntry> legsLayers = new ArrayList<>();
    public List<LayerEntry> personsCsvLayers = new ArrayList<>();
    public List<LayerEntry> xyTimeLayers = new ArrayList<>();

    /** All CRS-carrying layers in catalog order. */
    public List<LayerEntry> layerEntries() {
        // Returns a fresh list, so adding to it does not change the bundle.
        List<LayerEntry> all = new ArrayList<>();
        for (List<LayerEntry> list : layerEntryLists()) {
            all.addAll(list);
        }
        return all;
    }

    private static List<LayerEntry> nullSafe(List<LayerEntry> list) {
        return list != null ? list : new ArrayList<>();
    }

    /**
     * The order here defines catalog order, and thus which entry wins in the lookups by file name
     * when a basename repeats.
     */
    private List<List<LayerEntry>> layerEntryLists() {
        // nullSafe: older bundles lack these fields (null after deserialization);
        // everything downstream then only ever sees non-null lists.
        return List.of(nullSafe(countsLayers), nullSafe(facilitiesLayers),
                nullSafe(populationLayers), nullSafe(vehiclesLayers), nullSafe(drtStopsLayers),
                nullSafe(tripsLayers), nullSafe(legsLayers), nullSafe(personsCsvLayers),
                nullSafe(xyTimeLayers));
    }

    /** The recorded CRS for a layer file basename (null if unknown or unbundled). */
    public String crsForFile(String fileName) {
        if (fileName == null) {
            return null;
        }
        for (LayerEntry e : layerEntries()) {
            // The first match in catalog order wins, so a basename listed under two kinds gives
            // the earlier kind's CRS.
            if (fileName.equals(e.fileName)) {
                return e.crs;
            }
        }
        return null;
    }

    /** The recorded layer name for a layer file basename, null if unknown. */
    public String layerNameForFile(String fileName) {
        if (fileName == null) {
            return null;
        }
        for (LayerEntry e : layerEntries()) {
            if (fileName.equals(e.fileName)) {
                return e.layerName;
            }
        }
        return null;
    }

    /** The index of {@code fileName} within its own list (networks first, then events
     *  runs, then the CRS-carrying layers). PT and the attached files have no position (-1). */
    public int stackPositionOf(String fileName) {
        if (fileName == null) {
            return -1;
        }
        // Networks and events lists are searched before the layer lists, and positions are per
        // list, so unrelated files can share the same index.
        for (int i = 0; i < networks.size(); i++) {
            if (fileName.equals(networks.get(i).fileName)) {
                return i;
            }
        }
        List<EventsEntry> runs = eventsLayers();
        for (int i = 0; i < runs.size(); i++) {
            if (fileName.equals(runs.get(i).fileName)) {
                return i;
            }
        }
        for (List<LayerEntry> list : layerEntryLists()) {
            for (int i = 0; i < list.size(); i++) {
                if (fileName.equals(list.get(i).fileName)) {
                    return i;
                }
            }
        }
        return -1;
    }
    /**
     * Older bundles lacking this field deserialize it as null, which readObject turns into an
     * empty list.
     */
    public List<NetworkEntry> networks = new ArrayList<>();
    /** All PT layer pairs in bundle order; empty for bundles without PT. */
    public List<TransitEntry> transitLayers = new ArrayList<>();
    /** All events runs in bundle order; empty for bundles without events. */
    public List<EventsEntry> eventsLayers = new ArrayList<>();
    /** Network layer name the DRT vehicles layer is bound to. */
    public String drtVehiclesNetworkLayerName;
    /** True if the DRT vehicles layer was explicitly unbound from its network. */
    public boolean drtVehiclesDeliberatelyUnbound;

    /** Whether this bundle carries any DRT vehicles binding (bound or deliberately unbound). */
    public boolean hasDrtVehiclesBinding() {
        // A deliberate unbinding counts as a binding, so a bundle with only that flag still has
        // data.
        return drtVehiclesNetworkLayerName != null || drtVehiclesDeliberatelyUnbound;
    }
    /** The events runs in bundle order, null-safe. */
    public List<EventsEntry> eventsLayers() {
        // Only eventsLayers gets a null-safe accessor; networks and transitLayers are used
        // directly.
        return eventsLayers != null ? eventsLayers : new ArrayList<>();
    }

    /** Every data file basename the network, transit and events entries refer to. */
    public Set<String> referencedFileNames() {
        // Keeps first-seen order and drops duplicate basenames shared by several entries.
        Set<String> names = new LinkedHashSet<>();
        for (NetworkEntry e : networks) {
            if (e.fileName != null) {
                names.add(e.fileName);
            }
            for (String[] fileAndName : e.changeEventsFilesAndNames()) {
                // Change-events basenames are added even if null, as they are not null-checked
                // here.
                names.add(fileAndName[0]);
            }
            if (e.signalFileNames != null) {
                names.addAll(e.signalFileNames);
            }
        }
        for (TransitEntry e : transitLayers) {
            if (e.scheduleFileName != null) {
                names.add(e.scheduleFileName);
            }
            if (e.vehiclesFileName != null) {
                names.add(e.vehiclesFileName);
            }
        }
        for (EventsEntry e : eventsLayers()) {
            if (e.fileName != null) {
                names.add(e.fileName);
            }
        }
        return names;
    }

    /** True if the bundle carries anything worth importing. */
    public boolean hasData() {
        // CRS-carrying layer lists are only counted if non-empty, and layerEntries already treats
        // missing lists as empty.
        return !networks.isEmpty() || !transitLayers.isEmpty() || !eventsLayers().isEmpty()
                || !layerEntries().isEmpty() || hasDrtVehiclesBinding();
    }

    // ---- Serialization ----

    public void saveToFile(File file) throws Exception {
        // Gzipped Java serialization; the whole object graph must be Serializable, transient
        // caches excepted.
        try (ObjectOutputStream oos = new ObjectOutputStream(
                new GZIPOutputStream(new FileOutputStream(file)))) {
            oos.writeObject(this);
        }
    }

    public static ScenarioLayersBundle loadFromFile(File file) throws Exception {
        // Loading goes through MStudioSerialization's stream rather than a plain
        // ObjectInputStream, while writing uses a plain ObjectOutputStream.
        try (FileInputStream fis = new FileInputStream(file);
                ObjectInputStream ois = MStudioSerialization
                .newObjectInputStream(new GZIPInputStream(fis))) {
            // The cast fails with ClassCastException when the file holds some other serialized
            // type.
            return (ScenarioLayersBundle) ois.readObject();
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Older bundles lack the network and transit lists; they read as empty, not null.
        if (networks == null) networks = new ArrayList<>();
        if (transitLayers == null) transitLayers = new ArrayList<>();
    }
}
