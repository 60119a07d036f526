/*
 * Turns files or folders dragged onto the panel into load requests on the app: drop accepts only
 * file lists and hands them to processFiles, which walks folders, orders files by path depth and
 * sorts each into a kind by its first five lines or by its name. Kinds allowed once per dropped
 * root go through PerRootFiles, single-slot kinds through resolveCollision, and every loser or
 * unmatched file is counted as skipped. Polygons, DRT areas and annotations load at once; then a
 * project file is opened, or a .net or MATSim network is loaded with a callback that on success
 * applies settings and views, starts the facilities, population, households and object-attributes
 * chain, and drains a task queue that TaskProcessor advances one task per call. Helpers read only
 * the head of possibly compressed files to spot transit lines or transit-like vehicles.
 */
package de.quavario.studio;

import de.quavario.simInfra.io.MStudioStreams;
import de.quavario.simInfra.io.SignalsReader;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.objectAttributes.ObjectAttributesImporter;
import de.quavario.studio.objectAttributes.ObjectAttributesReader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class PanelDropTargetListener implements DropTargetListener {

    /**
     * Parent for every dialog shown here and the component repainted after facilities or
     * annotations have loaded.
     */
    private final QuavaRioPanel panel;
    /**
     * Receives every load request and supplies the info text, the mode switch, the network check
     * and the restore manifest read by sortForRestore.
     */
    private final QuavaRioGuiApp appReference;

    /**
     * Groups DRT area files by directory and base name (without the .shp/.gpkg
     * extension and a trailing numeric suffix). A group of several files is kept
     * together only if all its GeoPackages are parts of one per-area export;
     * otherwise each file becomes a group of its own.
     */
    static List<List<File>> groupDrtAreaFilesByLayer(List<File> drtAreaFiles) {
        // Key: parent directory plus lower-case base name
        LinkedHashMap<String, List<File>> byGroup = new LinkedHashMap<>();
        // Example: in one folder drt_area_1.gpkg and drt_area_2.gpkg both reduce to base drt_area
        // and share a key; Drt_Area.shp in that folder maps there too because the base is
        // lower-cased, while the same name in another folder gets its own key.
        for (File drtArea : drtAreaFiles) {
            File parent = drtArea.getAbsoluteFile().getParentFile();
            // The extension is stripped case-insensitively first, then one trailing run of
            // _digits, so zones_12.shp gives zones but zones_12_a.shp keeps zones_12_a.
            String base = drtArea.getName().replaceFirst("(?i)\\.(shp|gpkg)$", "").replaceFirst("_\\d+$", "");
            // A file without a parent contributes an empty directory part; the | keeps directory
            // and base apart in the key.
            String key = (parent == null ? "" : parent.getAbsolutePath()) + "|" + base.toLowerCase();
            byGroup.computeIfAbsent(key, k -> new ArrayList<>()).add(drtArea);
        }
        // LinkedHashMap keeps groups in the order their first file appeared, which follows the
        // depth-sorted input from processFiles.
        List<List<File>> groups = new ArrayList<>();
        for (List<File> group : byGroup.values()) {
            // A single file always stays as it is; only a group of two or more is checked and, if
            // it fails, split into one-file groups.
            if (group.size() > 1 && !allArePartsOfOnePerAreaExport(group)) {
                // Same base name but not one per-area export: each file is loaded alone
                for (File file : group) {
                    groups.add(List.of(file));
                }
            } else {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Non-GeoPackage members such as shapefiles never veto; the answer is false as soon as one
     * .gpkg is not a per-area export part according to DrtAreaManager, and true for a group
     * holding no .gpkg at all.
     */
    private static boolean allArePartsOfOnePerAreaExport(List<File> files) {
        for (File f : files) {
            boolean geoPackage = f.getName().toLowerCase().endsWith(".gpkg");

            if (geoPackage && !DrtAreaManager.isPerAreaExportPart(f)) {
                return false;
            }
        }
        return true;
    }

    public PanelDropTargetListener(QuavaRioPanel panel, QuavaRioGuiApp appReference) {
        this.panel = panel;
        this.appReference = appReference;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        // Only file lists are accepted, and only as a copy, so any other dragged data shows a
        // rejected drop cursor.
        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            dtde.rejectDrag();
        }
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        // No action needed
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        // No action needed
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        // No action needed
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        // Checked again at drop time because the flavour offered can differ from what dragEnter
        // saw.
        if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            dtde.rejectDrop();
            return;
        }

        // The drop has to be accepted before getTransferData is called, as the AWT drag-and-drop
        // protocol requires.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        Transferable transferable = dtde.getTransferable();

        try {
            @SuppressWarnings("unchecked")
            List<File> droppedFiles = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            // A null or empty list ends the drop without any message.
            if (droppedFiles != null && !droppedFiles.isEmpty()) {
                processFiles(droppedFiles);
            }
        } catch (Exception ex) {
            // processFiles catches its own exceptions, so this branch mostly reports a failure of
            // getTransferData itself.
            ex.printStackTrace();
            JOptionPane.showMessageDialog(panel, "Error getting dropped files: " + ex.getMessage(), "Drop Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Success is reported in every case, including after the error dialog, so the drag
            // source always finishes its operation.
            dtde.dropComplete(true);
        }
    }

    /**
     * Depth-first walk: a regular file is appended and, when rootOf is given, mapped to the
     * top-level dropped item it came from; a directory recurses into each child; a path that is
     * neither, such as one removed since the drop, is ignored.
     */
    private void collectFiles(File root, File currentFile, List<File> fileList, Map<File, File> rootOf) {
        // Recursive scan of directories; each file remembers the dropped root it came from
        if (currentFile.isFile()) {
            fileList.add(currentFile);
            if (rootOf != null) {
                // For a dropped plain file the root is the file itself, so it forms a root of its
                // own in PerRootFiles.
                rootOf.put(currentFile, root);
            }
        } else if (currentFile.isDirectory()) {
            // listFiles returns null for an unreadable directory, which then contributes nothing.
            File[] children = currentFile.listFiles();
            if (children != null) {
                for (File child : children) {
                    collectFiles(root, child, fileList, rootOf);
                }
            }
        }
    }

    /**
     * Keeps one file of a kind per dropped root. Files named like an export layer
     * ("&lt;prefix&gt;_...") are kept separately and all loaded; for other files a
     * collision within the same root is decided by {@link #resolveCollision}, and the
     * loser is recorded as skipped.
     */
    private final class PerRootFiles {
        /**
         * Keyed by dropped root; insertion order is the order roots were first met, and since the
         * input is depth-sorted the first file kept for a root comes from its shallowest folder.
         */
        final Map<File, File> chosen = new LinkedHashMap<>();
        /** Export layer files ("&lt;prefix&gt;_..."); each of these is loaded. */
        final List<File> namedLayers = new ArrayList<>();
        /**
         * Core name used to rank collisions and to tell bare or output_ names apart from export
         * layers.
         */
        final String coreName;
        /**
         * Prefix that marks an export layer; it equals the core name except for population, whose
         * core is plans.
         */
        final String exportPrefix;

        /**
         * Prefix and core are the same, e.g. network layers are recognised by the prefix network_.
         */
        PerRootFiles(String coreName) {
            this(coreName, coreName);
        }

        PerRootFiles(String coreName, String exportPrefix) {
            this.coreName = coreName;
            this.exportPrefix = exportPrefix;
        }

        /**
         * collisionFlag is a one-element array shared by every instance in processFiles, so a
         * collision in any kind raises one flag the caller reads later. Example: a folder with
         * output_network.xml.gz and network_bike.xml.gz keeps both, the first in the root slot and
         * the second as an export layer.
         */
        void add(File file, Map<File, File> rootOf, List<File> unrecognized, boolean[] collisionFlag) {
            if (isExportLayerFile(file, exportPrefix, coreName)) {
                namedLayers.add(file);
                return;
            }
            // A file missing from rootOf counts as its own root, so it cannot collide with files
            // from other roots.
            File root = rootOf.getOrDefault(file, file);
            File current = chosen.get(root);
            if (current == null) {
                chosen.put(root, file);
                return;
            }
            collisionFlag[0] = true;
            // resolveCollision puts the losing file into unrecognized and returns the winner,
            // which replaces the slot for this root.
            chosen.put(root, resolveCollision(current, file, unrecognized, coreName));
        }

        List<File> toList() {
            // Chosen files come first in root order, then export layers in the order added; each
            // call builds a new list, so calling it just to test emptiness, as processFiles does,
            // changes nothing.
            List<File> all = new ArrayList<>(chosen.values());
            all.addAll(namedLayers);
            return all;
        }
    }

    /**
     * Sorts files for loading. While a project's layer manifest is being restored,
     * files are ordered by descending stack position in the manifest (files not in
     * the manifest last, ties by name descending).
     *
     * Without a manifest, files are sorted by name in descending order.
     */
    private void sortForRestore(List<File> files) {
        // A non-null manifest switches both comparators below to manifest order.
        ScenarioLayersBundle manifest = appReference.getRestoringLayerManifest();

        if (manifest != null) {
            files.sort(Comparator
                    .comparingInt((File f) -> { int p = manifest.stackPositionOf(f.getName());
                            // Example: positions 4, 1 and not found (negative) become keys -4, -1
                            // and Integer.MAX_VALUE, so the file at 4 loads first and the unknown
                            // one last; ties then fall back to name descending.
                            p = (p < 0) ? Integer.MAX_VALUE : -p; return p; })
                    .thenComparing(f -> f.getName().toLowerCase(), Comparator.reverseOrder()));
        } else {
            // Example: trips_b.csv sorts before trips_a.csv; case is ignored because both names
            // are lower-cased.
            files.sort(Comparator.comparing((File f) -> f.getName().toLowerCase()).reversed());
        }
    }

    /**
     * Classifies every collected file, reports what was recognised, then starts loading: immediate
     * loads first, then the network load whose success callback drives the rest. The method only
     * classifies and schedules; the order in which data actually loads comes from each loader
     * invoking the continuation it is given.
     */
    public void processFiles(List<File> rawFiles) {
        try {
            List<File> droppedFiles = new ArrayList<>();
            // Keyed by identity because the very File objects collected here are looked up later
            // in PerRootFiles.add; the same path reached from two dropped roots stays two entries.
            Map<File, File> rootOf = new IdentityHashMap<>(); // file -> originating root

            // Recursively collect all files
            for (File rootFile : rawFiles) {
                collectFiles(rootFile, rootFile, droppedFiles, rootOf);
            }

            // A drop of nothing but empty or unreadable folders ends here silently.
            if (droppedFiles.isEmpty()) {
                return; // No files to process
            }

            // Sort by depth: shortest distance to root first
            droppedFiles.sort(Comparator.comparingInt(this::getDepth));

            // Lists for categorized files
            List<File> networkFiles = new ArrayList<>();
            List<File> scheduleFiles = new ArrayList<>();
            // Single-slot kinds: the first file found fills the slot and each later one goes
            // through resolveCollision against it, across all dropped roots rather than per root.
            File visumNetworkFile = null;
            File visumAttFile = null;
            List<File> drtStopsFiles = new ArrayList<>();
            List<File> transitVehiclesFiles = new ArrayList<>();
            File drtVehiclesFile = null;
            List<File> normalVehiclesFiles = new ArrayList<>();
            List<File> eventsFiles = new ArrayList<>();
            File trainStatesFile = null;
            File dynamicLinkAttributesFile = null;
            File settingsFile = null;
            List<File> populationFiles = new ArrayList<>();
            List<File> facilitiesFiles = new ArrayList<>();
            File viewsFile = null;
            List<File> tripsFiles = new ArrayList<>();
            List<File> legsFiles = new ArrayList<>();
            List<File> personsCsvFiles = new ArrayList<>();
            List<File> countsFiles = new ArrayList<>();
            File xyTimeFile = null;
            List<File> activitiesCsvFiles = new ArrayList<>();
            List<File> polygonFiles = new ArrayList<>();
            File annotationFile = null;
            File projectFile = null;
            List<File> drtAreaFiles = new ArrayList<>();  // DRT service areas
            List<File> drtLegsFiles = new ArrayList<>();  // DRT legs
            List<File> drtVehicleStatsFiles = new ArrayList<>();  // DRT vehicle statistics
            List<File> drtCustomerStatsFiles = new ArrayList<>();  // DRT customer statistics
            List<File> networkChangeEventsFiles = new ArrayList<>();  // Network change events
            List<File> householdsFiles = new ArrayList<>();  // Households
            List<File> signalFiles = new ArrayList<>();  // Signal systems
            List<File> objectAttributesFiles = new ArrayList<>();  // Object attributes
            // One file per kind and dropped root; PerRootFiles resolves collisions.
            PerRootFiles networkPerRoot = new PerRootFiles("network");
            PerRootFiles countsPerRoot = new PerRootFiles("counts");
            // Population is ranked against the core name plans but export layers are recognised by
            // the prefix population_, so population_freight.xml.gz loads as an extra layer while
            // output_plans.xml.gz takes the root slot.
            PerRootFiles populationPerRoot = new PerRootFiles("plans", "population");
            PerRootFiles facilitiesPerRoot = new PerRootFiles("facilities");
            PerRootFiles eventsPerRoot = new PerRootFiles("events");
            PerRootFiles schedulePerRoot = new PerRootFiles("transitschedule");
            PerRootFiles transitVehiclesPerRoot = new PerRootFiles("transitvehicles");
            PerRootFiles tripsPerRoot = new PerRootFiles("trips");
            PerRootFiles legsPerRoot = new PerRootFiles("legs");
            PerRootFiles personsCsvPerRoot = new PerRootFiles("persons");
            PerRootFiles normalVehiclesPerRoot = new PerRootFiles("vehicles");
            PerRootFiles activitiesCsvPerRoot = new PerRootFiles("activities");
            // One-element array so that PerRootFiles.add can set it through the shared reference.
            boolean[] perRootCollision = new boolean[1];

            // Collects both files no rule matched and the losers of every collision, so its size
            // counts every file that will not load.
            List<File> unrecognizedFiles = new ArrayList<>();
            // Bulk means a folder was dropped or more than one file was collected; missing-DOCTYPE
            // warnings then go to the info text instead of one modal dialog per file.
            boolean isBulkLoad = rawFiles.stream().anyMatch(File::isDirectory) || droppedFiles.size() > 1;
            boolean fileCollisionDetected = false;

            // Categorize files
            for (File file : droppedFiles) {
                String lowerCaseName = file.getName().toLowerCase();
                // Only the first five lines, joined without separators, are inspected; a DOCTYPE
                // or root tag further down is not seen, and an empty or unreadable file falls
                // through to the name rules.
                String signature = getFileSignature(file, 5);

                // The first matching branch wins and content signatures come before name patterns,
                // so a file whose head holds the network DOCTYPE is a network even if its name
                // contains legs.csv.
                if (ObjectAttributesReader.isObjectAttributesHeader(signature)) {
                    objectAttributesFiles.add(file);
                } else if (signature.contains("<networkChangeEvents")) {
                    networkChangeEventsFiles.add(file);
                } else if (SignalsReader.detectFromHeader(signature) != null) {
                    signalFiles.add(file);
                } else if (signature.contains("<households")) {
                    householdsFiles.add(file);
                } else if (signature.contains("<!DOCTYPE network")) {
                    networkPerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                } else if (signature.contains("<!DOCTYPE counts") || signature.contains("<counts")) {
                    countsPerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                } else if (signature.contains("<!DOCTYPE population") || signature.contains("<!DOCTYPE plans")) {
                    populationPerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                } else if (signature.contains("<!DOCTYPE facilities")) {
                    facilitiesPerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                } else if (signature.contains("<events version")) {
                    eventsPerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                } else if (signature.contains("<!DOCTYPE transitSchedule")) {
                    // Files named like stops, DRT or taxi files that hold no transit lines are DRT stops
                    boolean isSchedule = lowerCaseName.contains("schedule");
                    boolean isStops = lowerCaseName.contains("stops");
                    boolean isDrt = lowerCaseName.contains("drt") || lowerCaseName.contains("taxi");

                    // Example: transitSchedule.xml has schedule without stops and is a schedule
                    // without further reading; drt_stops.xml is read until a transitLine or the
                    // closing tag and becomes DRT stops only if no line was found; a name with
                    // none of these markers is always a schedule.
                    boolean isStopsOnly = false;
                    if (isSchedule && !isStops) {
                        isStopsOnly = false;
                    } else if (isStops || isDrt) {
                        isStopsOnly = !hasTransitLines(file);
                    }

                    if (isStopsOnly) {
                        drtStopsFiles.add(file);
                    } else {
                        schedulePerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                    }
                } else if (signature.contains("dvrp_vehicles_v1.dtd") || signature.contains("<!DOCTYPE vehicles")) {
                    // DVRP vehicle files and the vehicles DOCTYPE share one slot across all roots;
                    // a file here also switches the app to DRT mode further down.
                    if (drtVehiclesFile == null) {
                        drtVehiclesFile = file;
                    } else {
                        fileCollisionDetected = true;
                        drtVehiclesFile = resolveCollision(drtVehiclesFile, file, unrecognizedFiles, "vehicles");
                    }
                } else if (signature.contains("<vehicleDefinitions")) {
                    // Only the word transit in the name decides here; a lone normal vehicles file
                    // may still be moved to transit by the question asked after classification.
                    if (lowerCaseName.contains("transit")) {
                        transitVehiclesPerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                    } else {
                        normalVehiclesPerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                    }
                } else if (lowerCaseName.contains("persons") && (lowerCaseName.endsWith(".csv") || lowerCaseName.endsWith(".csv.gz") || lowerCaseName.endsWith(".csv.zst"))) {
                    // This rule precedes the DRT and trips rules, so a CSV name containing persons
                    // is always a persons file.
                    personsCsvPerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                } else if (lowerCaseName.contains("drt_legs") && isCsvName(lowerCaseName)) {
                    // One set of files per DRT mode may be dropped at once
                    drtLegsFiles.add(file);
                } else if (lowerCaseName.contains("drt_vehicle_stats") && isCsvName(lowerCaseName)) {
                    drtVehicleStatsFiles.add(file);
                } else if (lowerCaseName.contains("drt_customer_stats") && isCsvName(lowerCaseName)) {
                    drtCustomerStatsFiles.add(file);
                } else if (lowerCaseName.contains("activities") && isCsvName(lowerCaseName)) {
                    // Activities are loaded as an XY-Time layer
                    activitiesCsvPerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                } else if (lowerCaseName.contains("trips.csv")) {
                    // The drt_ rules sit above, so output_drt_legs.csv, which also contains
                    // legs.csv, goes to the DRT list and not to legsPerRoot; contains rather than
                    // endsWith lets trips.csv.gz match too.
                    tripsPerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                } else if (lowerCaseName.contains("legs.csv")) {
                    legsPerRoot.add(file, rootOf, unrecognizedFiles, perRootCollision);
                } else if ((lowerCaseName.contains("xyt") || lowerCaseName.contains("emission") || lowerCaseName.contains("immission")) && (lowerCaseName.endsWith(".csv") || lowerCaseName.endsWith(".csv.gz") || lowerCaseName.endsWith(".csv.zst"))) {
                    // Ranked against core xyt; example: between emissions.csv and
                    // immissions_grid.csv neither is bare and neither has output_, so the shorter
                    // emissions.csv wins whichever came first.
                    if (xyTimeFile == null) {
                        xyTimeFile = file;
                    } else {
                        fileCollisionDetected = true;
                        xyTimeFile = resolveCollision(xyTimeFile, file, unrecognizedFiles, "xyt");
                    }
                } else if (signature.contains("<network>") && !lowerCaseName.contains("att_network")) {
                    // Fallback: User dropped a network but forgot the DOCTYPE
                    unrecognizedFiles.add(file);
                    // The DOCTYPE hint is appended only for a single-file drop, where the message
                    // appears in a dialog; the file still counts as skipped.
                    String message = "The file '" + file.getName() + "' appears to be a network file but is missing the required DOCTYPE declaration." + ((isBulkLoad) ? "" : "\n\nPlease ensure the file contains a line like:\n<!DOCTYPE network SYSTEM \"...network_v2.dtd\">");
                    if (isBulkLoad) {
                        appReference.getInfoText().append("\nWARNING: " + message);
                    } else {
                        JOptionPane.showMessageDialog(panel, message, "Invalid File Format", JOptionPane.ERROR_MESSAGE);
                    }
                } else if (signature.contains("<population>") || signature.contains("<plans>")) {
                    // Fallback: User dropped a population but forgot the DOCTYPE
                    unrecognizedFiles.add(file);
                    // Same handling as the network case: skipped, with the hint only when the
                    // message goes to a dialog.
                    String message = "The file '" + file.getName() + "' appears to be a population file but is missing the required DOCTYPE declaration." + ((isBulkLoad) ? "" : "\n\nPlease ensure the file contains a line like:\n<!DOCTYPE population SYSTEM \"...population_v6.dtd\">");
                    if (isBulkLoad) {
                        appReference.getInfoText().append("\nWARNING: " + message);
                    } else {
                        JOptionPane.showMessageDialog(panel, message, "Invalid File Format", JOptionPane.ERROR_MESSAGE);
                    }
                } else if (lowerCaseName.contains("railsimtrainstates") && (lowerCaseName.endsWith(".csv") || lowerCaseName.endsWith(".csv.gz") || lowerCaseName.endsWith(".csv.zst"))) {
                    if (trainStatesFile == null) {
                        trainStatesFile = file;
                    } else {
                        fileCollisionDetected = true;
                        trainStatesFile = resolveCollision(trainStatesFile, file, unrecognizedFiles, "railsimtrainstates");
                    }
                } else if (lowerCaseName.contains("railsimlinkstates") && (lowerCaseName.endsWith(".csv") || lowerCaseName.endsWith(".csv.gz") || lowerCaseName.endsWith(".csv.zst"))) {
                    if (dynamicLinkAttributesFile == null) {
                        dynamicLinkAttributesFile = file;
                    } else {
                        fileCollisionDetected = true;
                        dynamicLinkAttributesFile = resolveCollision(dynamicLinkAttributesFile, file, unrecognizedFiles, "railsimlinkstates");
                    }
                } else if (lowerCaseName.endsWith(".mgs")) {
                    if (settingsFile == null) {
                        settingsFile = file;
                    } else {
                        fileCollisionDetected = true;
                        settingsFile = resolveCollision(settingsFile, file, unrecognizedFiles, "styles");
                    }
                } else if (lowerCaseName.endsWith(".msv")) {
                    if (viewsFile == null) {
                        viewsFile = file;
                    } else {
                        fileCollisionDetected = true;
                        viewsFile = resolveCollision(viewsFile, file, unrecognizedFiles, "views");
                    }
                } else if (lowerCaseName.endsWith(".shp") || lowerCaseName.endsWith(".gpkg")) {
                    // Check if it's a DRT service area (name contains 'drt' or 'taxi')
                    if (lowerCaseName.contains("drt") || lowerCaseName.contains("taxi")) {
                        // drt or taxi anywhere in the name, e.g. taxi_zones.gpkg, makes it a
                        // service area; these are later grouped by groupDrtAreaFilesByLayer, while
                        // other polygons load one by one.
                        drtAreaFiles.add(file);
                    } else {
                        polygonFiles.add(file);
                    }
                } else if (lowerCaseName.endsWith(".anno")) {
                    if (annotationFile == null) {
                        annotationFile = file;
                    } else {
                        fileCollisionDetected = true;
                        annotationFile = resolveCollision(annotationFile, file, unrecognizedFiles, "annotations");
                    }
                } else if (lowerCaseName.endsWith(".msproj")) {
                    if (projectFile == null) {
                        // Only one project file is opened; when present it takes precedence over
                        // every network file found in the same drop.
                        projectFile = file;
                    } else {
                        fileCollisionDetected = true;
                        projectFile = resolveCollision(projectFile, file, unrecognizedFiles, "project");
                    }
                } else if (lowerCaseName.endsWith(".net")) {
                    if (visumNetworkFile == null) {
                        visumNetworkFile = file;
                    } else {
                        fileCollisionDetected = true;
                        visumNetworkFile = resolveCollision(visumNetworkFile, file, unrecognizedFiles, "visum");
                    }
                } else if (lowerCaseName.endsWith(".att")) {
                    if (visumAttFile == null) {
                        visumAttFile = file;
                    } else {
                        fileCollisionDetected = true;
                        visumAttFile = resolveCollision(visumAttFile, file, unrecognizedFiles, "visum_att");
                    }
                } else {
                    // Unmatched files are not loaded and are named in the closing summary if a
                    // collision also happened.
                    unrecognizedFiles.add(file);
                }
            }

            // Example: 10 collected files with 2 unmatched and 1 collision loser give
            // processedCount 7.
            int processedCount = droppedFiles.size() - unrecognizedFiles.size();

            // UI: Report results
            if (processedCount == 0) {
                // A single file gets the detailed HTML help; several get one count warning; in
                // both cases nothing is loaded.
                if (droppedFiles.size() == 1) {
                    showUnrecognizedFileDialog(panel, droppedFiles.get(0));
                } else {
                    JOptionPane.showMessageDialog(panel, "None of the " + droppedFiles.size() + " files were recognized as valid QuavaRio/MATSim formats.", "Unrecognized Files", JOptionPane.WARNING_MESSAGE);
                }
                return;
            }

            // Report recognized and skipped files
            if (!unrecognizedFiles.isEmpty()) {
                // The skipped count includes collision losers as well as unmatched files.
                appReference.getInfoText().append("\nProcessed " + processedCount + " recognized file(s). Skipped " + unrecognizedFiles.size() + " unrecognized file(s).");
            } else if (processedCount > 1) {
                appReference.getInfoText().append("\nProcessed " + processedCount + " recognized file(s).");
            }

            // If DRT files were identified, set the mode automatically
            if (drtVehiclesFile != null || !drtAreaFiles.isEmpty()) {
                // Set before any load starts, from either DRT vehicles or DRT area files.
                appReference.setMode("DRT");
            }

            // Merged before the question so that per-root results count towards the single-file
            // test.
            normalVehiclesFiles.addAll(normalVehiclesPerRoot.toList());

            // The question is asked only when exactly one normal vehicles file exists and no
            // transit vehicles file was found by name. The per-root transit results are merged
            // into transitVehiclesFiles only further down, so they are checked here directly.
            if (normalVehiclesFiles.size() == 1 && transitVehiclesFiles.isEmpty() && transitVehiclesPerRoot.toList().isEmpty()) {
                File normalVehiclesFile = normalVehiclesFiles.get(0);
                if (looksLikeTransitVehicles(normalVehiclesFile)) {
                    Object[] options = { "Load as Transit Vehicles", "Load as Normal Vehicles", "Cancel" };
                    int choice = JOptionPane.showOptionDialog(
                            panel,
                            "The dropped file '" + normalVehiclesFile.getName() + "' was initially recognized as Normal Vehicles.\n" +
                                    "However, its contents look like Transit Vehicles (e.g., buses, trains, or high passenger capacity).\n\n" +
                                    "If you want to avoid this dialog in the next session, please either:\n" +
                                    "- Rename the TRANSIT vehicles file to include 'transit' in its name (e.g., 'transitVehicles.xml').\n" +
                                    "- Or load the vehicles explicitly via the menu, e.g., File > Import > Load Transit Vehicles.)\n\n" +
                                    "How would you like to load this file this time?",
                            "Transit Vehicles Detected",
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            options,
                            options[0]
                    );
                    // Option 0 moves the file to the transit list, option 1 keeps it as normal
                    // vehicles, and Cancel or closing the dialog drops it from this load.
                    if (choice == 0) {
                        transitVehiclesFiles.add(normalVehiclesFile);
                        normalVehiclesFiles.clear();
                    } else if (choice == 2 || choice == JOptionPane.CLOSED_OPTION) {
                        normalVehiclesFiles.clear();
                    }
                }
            }

            // ================= LAZY SEQUENTIAL LOADING =================

            java.util.Queue<Runnable> postNetworkTasks = new java.util.LinkedList<>();

            // Per-root results are merged into the plain lists the loaders take; each then holds
            // chosen files first and export layers after, until sortForRestore reorders it.
            countsFiles.addAll(countsPerRoot.toList());
            populationFiles.addAll(populationPerRoot.toList());
            facilitiesFiles.addAll(facilitiesPerRoot.toList());
            eventsFiles.addAll(eventsPerRoot.toList());
            scheduleFiles.addAll(schedulePerRoot.toList());
            transitVehiclesFiles.addAll(transitVehiclesPerRoot.toList());
            networkFiles.addAll(networkPerRoot.toList());
            // Per-root collisions raise the same flag as single-slot collisions so the closing
            // summary covers both.
            if (perRootCollision[0]) fileCollisionDetected = true;
            sortForRestore(networkFiles);
            sortForRestore(drtStopsFiles);
            sortForRestore(normalVehiclesFiles);
            sortForRestore(eventsFiles);
            sortForRestore(countsFiles);
            activitiesCsvFiles.addAll(activitiesCsvPerRoot.toList());

            // Effectively final copies, because the lambdas below cannot capture the slot
            // variables that were reassigned during classification.
            File finalDrtVehiclesFile = drtVehiclesFile;
            File finalTrainStatesFile = trainStatesFile;
            File finalDynamicLinkAttributesFile = dynamicLinkAttributesFile;
            File finalXyTimeFile = xyTimeFile;
            File finalVisumAttFile = visumAttFile;
            boolean finalCollisionDetected = fileCollisionDetected;
            // Snapshot of every file that will not load, both unmatched files and collision
            // losers, shown by the closing summary.
            List<File> finalSkippedFiles = new ArrayList<>(unrecognizedFiles);

            // Runs the next queued task; once the queue is empty, lists the files skipped because of collisions
            class TaskProcessor implements Runnable {
                @Override
                public void run() {
                    // Each call runs one queued task; every task hands this processor to its
                    // loader, so the next task runs only when a loader invokes it and loads happen
                    // one after another.
                    if (!postNetworkTasks.isEmpty()) {
                        postNetworkTasks.poll().run();
                    } else if (finalCollisionDetected && QuavaRioGuiApp.isInteractive()) {
                        SwingUtilities.invokeLater(() -> {
                            StringBuilder skipped = new StringBuilder();
                            int shown = 0;
                            for (File skippedFile : finalSkippedFiles) {
                                // Example: with 8 skipped files the first five names are listed,
                                // then the sixth pass appends the line for 3 more and stops; with
                                // exactly 5 no such line appears.
                                if (shown++ == 5) {
                                    skipped.append("    \u2026and ").append(finalSkippedFiles.size() - 5).append(" more\n");
                                    break;
                                }
                                skipped.append("    ").append(skippedFile.getName()).append('\n');
                            }
                            JOptionPane.showMessageDialog(panel,
                                    "The dropped directory held several files of the same kind, and only one\n" +
                                            "of each was loaded \u2014 the way a MATSim run output directory is typically read.\n\n" +
                                            (skipped.length() > 0 ? "Not loaded:\n" + skipped + "\n" : "") +
                                            "Check the 'Data Sources' tab to see what was loaded.",
                                    "Some files were not loaded", JOptionPane.INFORMATION_MESSAGE);
                        });
                    }
                }
            }
            TaskProcessor taskProcessor = new TaskProcessor();

            // If Transit exists, register a Task
            if (!scheduleFiles.isEmpty() || !transitVehiclesFiles.isEmpty()) {
                // Queued first, so transit data loads before DRT stops, vehicles and the rest;
                // registration order below is the load order.
                postNetworkTasks.add(() -> appReference.loadTransitFiles(scheduleFiles, transitVehiclesFiles, taskProcessor));
            }

            // Register DRT Tasks
            if (!drtStopsFiles.isEmpty()) {
                postNetworkTasks.add(() -> appReference.loadDrtStopsFiles(drtStopsFiles, taskProcessor));
            }
            if (finalDrtVehiclesFile != null) {
                postNetworkTasks.add(() -> appReference.loadDrtVehiclesFile(finalDrtVehiclesFile, taskProcessor));
            }

            // Register other Tasks
            if (!normalVehiclesFiles.isEmpty()) {
                postNetworkTasks.add(() -> appReference.loadNormalVehiclesFiles(normalVehiclesFiles, taskProcessor));
            }

            if (!signalFiles.isEmpty()) {
                List<File> finalSignalFiles = new ArrayList<>(signalFiles);
                // Copied so the task keeps its own list independent of the classification list.
                postNetworkTasks.add(() -> appReference.loadDroppedSignalFiles(finalSignalFiles, taskProcessor));
            }

            if (!eventsFiles.isEmpty()) {
                postNetworkTasks.add(() -> appReference.loadEventsFiles(eventsFiles, taskProcessor));
            }
            if (!countsFiles.isEmpty()) {
                postNetworkTasks.add(() -> appReference.loadCountsFiles(countsFiles, taskProcessor));
            }
            if (!networkChangeEventsFiles.isEmpty()) {
                List<File> finalChangeEventsFiles = new ArrayList<>(networkChangeEventsFiles);
                postNetworkTasks.add(() -> appReference.loadNetworkChangeEventsFiles(finalChangeEventsFiles, taskProcessor));
            }
            if (finalTrainStatesFile != null) {
                postNetworkTasks.add(() -> appReference.loadTrainStatesFile(finalTrainStatesFile, taskProcessor));
            }
            if (finalDynamicLinkAttributesFile != null) {
                postNetworkTasks.add(() -> appReference.loadDynamicLinkAttributesFile(finalDynamicLinkAttributesFile, taskProcessor));
            }

            // Merged after earlier tasks were queued; this is enough because the queue only starts
            // once onNetworkLoadedCallback runs, and the lambdas read these lists at that time.
            personsCsvFiles.addAll(personsCsvPerRoot.toList());
            tripsFiles.addAll(tripsPerRoot.toList());
            legsFiles.addAll(legsPerRoot.toList());
            sortForRestore(personsCsvFiles);
            sortForRestore(tripsFiles);
            sortForRestore(legsFiles);

            if (!personsCsvFiles.isEmpty()) {
                postNetworkTasks.add(() -> appReference.loadPersonsCsvFiles(personsCsvFiles, taskProcessor));
            }
            if (!tripsFiles.isEmpty()) {
                postNetworkTasks.add(() -> appReference.loadTripsFiles(tripsFiles, taskProcessor));
            }
            if (!legsFiles.isEmpty()) {
                postNetworkTasks.add(() -> appReference.loadLegsFiles(legsFiles, taskProcessor));
            }

            // Add DRT CSV tasks
            if (!drtLegsFiles.isEmpty() || !drtVehicleStatsFiles.isEmpty() || !drtCustomerStatsFiles.isEmpty()) {
                // One task covers all three DRT CSV kinds and is queued when any list has entries,
                // so the loader may receive empty lists for the others.
                postNetworkTasks.add(() -> appReference.loadDrtCsvFiles(drtLegsFiles, drtVehicleStatsFiles, drtCustomerStatsFiles, taskProcessor));
            }

            if (finalXyTimeFile != null) {
                postNetworkTasks.add(() -> appReference.loadXyTimeFile(finalXyTimeFile, taskProcessor));
            }
            if (!activitiesCsvFiles.isEmpty()) {
                // Activities CSV files are handed to the XY-Time loader, separate from the single
                // xyTimeFile slot.
                postNetworkTasks.add(() -> appReference.loadXyTimeFilesAutomatically(activitiesCsvFiles, taskProcessor));
            }
            if (finalVisumAttFile != null) {
                // Queued last, after every other file-based task.
                postNetworkTasks.add(() -> appReference.loadVisumAttFile(finalVisumAttFile, taskProcessor));
            }

            // Register Settings, Views, and Facilities
            File finalSettingsFile = settingsFile;
            // Settings and views are applied in onNetworkLoadedCallback before the facilities
            // chain and task queue start.
            File finalViewsFile = viewsFile;

            sortForRestore(populationFiles);
            List<File> finalPopulationFiles = populationFiles;
            List<File> finalHouseholdsFiles = new ArrayList<>(householdsFiles);
            List<File> finalObjectAttributesFiles = new ArrayList<>(objectAttributesFiles);

            // Last link of the facilities chain: households load with a null callback, so the
            // object-attribute import starts as soon as that call returns, one file at a time.
            Runnable loadPopulationAndTasks = () -> {
                if (!finalHouseholdsFiles.isEmpty()) {
                    appReference.loadHouseholdsFiles(finalHouseholdsFiles, null);
                }

                importObjectAttributesOneByOne(new ArrayDeque<>(finalObjectAttributesFiles));
            };

            // Continuation for loadFacilitiesFiles; layer controls are rebuilt first, then
            // population loads and hands over to the households and attributes step.
            Runnable onFacilitiesLoaded = () -> {
                // Facilities add layers, so we must rebuild the UI
                appReference.rebuildLayerControls();
                appReference.setControlsEnabled(appReference.editNetworkHasData());
                panel.repaint();

                if (!finalPopulationFiles.isEmpty()) {
                    appReference.loadPopulationFiles(finalPopulationFiles, loadPopulationAndTasks);
                } else {
                    loadPopulationAndTasks.run();
                }
            };

            sortForRestore(facilitiesFiles);
            List<File> finalFacilitiesFiles = facilitiesFiles;
            // Entry of the chain; without facilities it goes straight to population, and with
            // neither straight to households and object attributes.
            Runnable loadFacilitiesThenPopulation = () -> {
                if (!finalFacilitiesFiles.isEmpty()) {
                    appReference.loadFacilitiesFiles(finalFacilitiesFiles, onFacilitiesLoaded);
                } else if (!finalPopulationFiles.isEmpty()) {
                    appReference.loadPopulationFiles(finalPopulationFiles, loadPopulationAndTasks);
                } else {
                    loadPopulationAndTasks.run();
                }
            };

            // Next Step: Callback executed after the Network is loaded (only when successful)
            Consumer<Boolean> onNetworkLoadedCallback = (success) -> {
                // On failure nothing that follows the network runs; on success the facilities
                // chain and the task queue are both started here, the chain first, and each then
                // advances through its own callbacks.
                if (success) {
                    if (finalSettingsFile != null) { appReference.loadGraphicSettingsFromFile(finalSettingsFile); }
                    if (finalViewsFile != null) { appReference.loadViewsFromFile(finalViewsFile); }
                    loadFacilitiesThenPopulation.run();
                    taskProcessor.run();
                }
            };

            // ================= EXECUTE IMMEDIATE TASKS =================

            // Load Polygons
            for (File poly : polygonFiles) {
                // Polygons load right away, independent of whether any network loads.
                appReference.loadPolygonsFile(poly);
            }

            // Load DRT Service Areas
            appReference.loadDrtAreaFileGroups(groupDrtAreaFilesByLayer(drtAreaFiles));

            // Load annotations file
            if (annotationFile != null) {
                // Layer controls are rebuilt and the panel repainted only when the annotation load
                // reports success.
                appReference.loadAnnotationsFile(annotationFile, success -> {
                    if (success) {
                        appReference.rebuildLayerControls();
                        panel.repaint();
                    }
                });
            }

            // Load Project File
            if (projectFile != null) {
                // onNetworkLoadedCallback is not passed here, so in this branch neither the task
                // queue nor the facilities chain starts.
                appReference.openProjectFile(projectFile);
            }
            // Else: Network Loading Strategy
            else if (visumNetworkFile != null) {
                // A .net network is preferred over MATSim network files dropped together with it.
                appReference.loadVisumFile(visumNetworkFile, onNetworkLoadedCallback);
            }
            else if (!networkFiles.isEmpty()) {
                // All MATSim network files go in one call, already in manifest or name-descending
                // order.
                appReference.loadNetworkFiles(networkFiles, onNetworkLoadedCallback);
            }
            // No Network loaded - Kick off the queue if we have standalone additions
            else {
                // Railsim states without a transit schedule need a network that is already loaded
                boolean requiresNetwork = scheduleFiles.isEmpty() && (trainStatesFile != null || dynamicLinkAttributesFile != null);

                // Example: dropping only railsimTrainStates.csv.gz sets requiresNetwork and
                // proceeds only if a network is already loaded; dropping it with a transit
                // schedule, or dropping only events or CSV files, starts the chain at once.
                if (!requiresNetwork || appReference.editNetworkHasData()) {
                    // Runs settings, views, the facilities chain and the queue exactly as after a
                    // successful network load.
                    onNetworkLoadedCallback.accept(true); // Start task queue
                } else {
                    JOptionPane.showMessageDialog(panel, "A file requiring a network (e.g., railsim train states, railsim link states) was dropped.\nPlease load a network first, or drop the network file at the same time.", "Network Required", JOptionPane.WARNING_MESSAGE);
                }
            }

        } catch (Exception ex) {
            // Any exception from classification or from a synchronously running loader ends
            // processing here with one error dialog.
            ex.printStackTrace();
            JOptionPane.showMessageDialog(panel, "Error processing dropped files: " + ex.getMessage(), "Drop Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ================= HELPERS =================

    /**
     * Uses a FAST heuristic on the first lines of a vehicle XML file.
     * Fully supports .xml, .gz, and .zst via Zstd Airlift.
     */
    private boolean looksLikeTransitVehicles(File file) {
        try {
            java.io.BufferedReader reader;

            // Detect the compression format by file extension
            reader = new java.io.BufferedReader(new java.io.InputStreamReader(MStudioStreams.openMaybeCompressed(file)));

            // Mode words must stand alone between non-word characters, underscores or line ends:
            // Bus_Standard or id="tram" match, while busy or trainee do not.
            java.util.regex.Pattern p = java.util.regex.Pattern.compile("(^|\\W|_)(bus|buses|train|trains|rail|railways?|subways?|trams?|funicular|ferr(y|ies))($|\\W|_)", java.util.regex.Pattern.CASE_INSENSITIVE);
            String line;
            int linesRead = 0;

            // Use try-with-resources to ensure the reader is closed
            try (reader) {
                while ((line = reader.readLine()) != null) {
                    // Check for modes like bus, train, rail using RegEx with word boundaries
                    if (p.matcher(line).find()) return true;

                    // Check for high capacity (Max 1000 lines for speed)
                    // (More than 10 seats and standing places together)
                    if (line.contains("<capacity")) {
                        // Only capacity elements with the attributes on the same line are
                        // measured, and a missing or non-numeric attribute counts as 0. Example:
                        // seats 8 and standingRoomInPersons 5 sum to 13 and flag the file; seats 4
                        // alone gives 4 and does not.
                        int seats = extractAttributeValue(line, "seats");
                        int standing = extractAttributeValue(line, "standingRoomInPersons");
                        if (seats + standing > 10) return true;
                    }

                    linesRead++;
                    // Lines are counted after both checks, so at most 1000 lines are examined; no
                    // match in that range means normal vehicles.
                    if (linesRead >= 1000) break; // SAFETY BREAK: Don't read a whole large file
                }
            }
        } catch (Exception e) {
            // A read failure is logged and the method falls through to false, so the file stays
            // normal vehicles without a question.
            System.err.println("Warning: Fast transit vehicles check failed for " + file.getName() + " - " + e.getMessage());
        }
        return false;
    }

    /** Safely extracts a numeric attribute value from an XML line without full parsing */
    private int extractAttributeValue(String line, String attrName) {
        // Example: for a line holding seats="40" and attrName seats, the text between the quotes,
        // 40, is parsed; a value such as 4.5, a missing attribute or an unclosed quote yields 0.
        String search = attrName + "=\"";
        int start = line.indexOf(search);
        if (start != -1) {
            start += search.length();
            int end = line.indexOf("\"", start);
            if (end != -1) {
                try {
                    return Integer.parseInt(line.substring(start, end));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Scans line by line until a transitLine tag or the closing schedule tag, with no line limit;
     * end of file or any read error returns false, which makes a drt-, taxi- or stops-named
     * schedule a DRT stops file.
     */
    private boolean hasTransitLines(File file) {
        try {
            java.io.BufferedReader reader;

            reader = new java.io.BufferedReader(new java.io.InputStreamReader(MStudioStreams.openMaybeCompressed(file)));

            String line;
            try (reader) {
                while ((line = reader.readLine()) != null) {
                    // If we find a transitLine tag, it's a real schedule.
                    if (line.contains("<transitLine")) {
                        return true;
                    }
                    // If we hit the end and didn't find a line, it's a stops-only file
                    if (line.contains("</transitSchedule>")) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Warning: Fast transit line check failed for " + file.getName() + " - " + e.getMessage());
        }
        return false;
    }

    private static boolean isCsvName(String lowerName) {
        // Covers plain, gzip and zstd CSV names; several rules in processFiles spell out the same
        // three endings inline.
        return lowerName.endsWith(".csv") || lowerName.endsWith(".csv.gz") || lowerName.endsWith(".csv.zst");
    }

    private void showUnrecognizedFileDialog(Component parent, File file) {
        String htmlContent = "<html>" +
                "<body style='font-family: sans-serif; width: 500px;'>" +
                "<h3>Unrecognized File Dropped</h3>" +
                "<p>The file '<b>" + file.getName() + "</b>' could not be recognized by its name or content.</p>" +
                "<p>Please ensure the dropped files meet one of the following criteria:</p>" +
                "<hr>" +
                "<h4>Accepted File Types:</h4>" +
                "<ul>" +
                "<li><b>MATSim Network:</b> An XML file containing the signature <code>&lt;!DOCTYPE network...&gt;</code></li>" +
                "<li><b>MATSim Population/Plans:</b> An XML file with the signature <code>&lt;!DOCTYPE population...&gt;</code> or <code>&lt;!DOCTYPE plans...&gt;</code></li>" +
                "<li><b>MATSim Facilities:</b> An XML file with the signature <code>&lt;!DOCTYPE facilities...&gt;</code></li>" +
                "<li><b>MATSim Transit Schedule:</b> An XML file with the signature <code>&lt;!DOCTYPE transitSchedule...&gt;</code> (Files named 'drt', 'taxi', or 'stops' that do not contain transit lines are treated as DRT stop files).</li>" +
                "<li><b>MATSim Transit/Normal Vehicles:</b> An XML file with the signature <code>&lt;vehicleDefinitions...&gt;</code></li>" +
                "<li><b>MATSim DRT Vehicles:</b> An XML file with the signature <code>dvrp_vehicles_v1.dtd</code></li>" +
                "<li><b>MATSim Counts:</b> An XML file with the signature <code>&lt;!DOCTYPE counts...&gt;</code> or <code>&lt;counts...&gt;</code></li>" +
                "<li><b>MATSim Events:</b> An XML file containing the signature <code>&lt;events version...&gt;</code></li>" +
                "<li><b>Trips/Legs CSV:</b> A CSV file with <code>trips.csv</code> or <code>legs.csv</code> in its name.</li>" +
                "<li><b>DRT CSV:</b> A CSV file with <code>drt_legs</code>, <code>drt_vehicle_stats</code> or <code>drt_customer_stats</code> in its name (e.g. <code>output_drt_legs_drt2.csv</code>). The DRT mode is taken from the part after that marker, so one set of files per mode can be dropped at once.</li>" +
                "<li><b>Persons CSV:</b> A CSV file with <code>persons</code> in its name.</li>" +
                "<li><b>XY-Time CSV:</b> A CSV file containing <code>xyt</code>, <code>emission</code>, or <code>immission</code> in its name.</li>" +
                "<li><b>Activities CSV:</b> A CSV file with <code>activities</code> in its name (e.g. <code>output_activities.csv.gz</code>) is loaded straight away as an XY-Time layer, one point per activity.</li>" +
                "<li><b>Shapefile:</b> A file with a <code>.shp</code> extension. Shapefiles with 'drt' or 'taxi' in the name are treated as DRT service areas.</li>" +
                "<li><b>QuavaRio Settings/Views:</b> Files ending in <code>.mgs</code> or <code>.msv</code>.</li>" +
                "<li><b>QuavaRio Annotations:</b> Files ending in <code>.anno</code>.</li>" +
                "<li><b>QuavaRio Project Files:</b> Files ending in <code>.msproj</code>.</li>" +
                "<li><b>VISUM Files:</b> Network files ending in <code>.net</code> and attribute files ending in <code>.att</code>.</li>" +
                "</ul>" +
                "<hr>" +
                "<p><b>Please note:</b> If drag-and-drop is not working as expected, you can always load files manually using the '<b>File &gt; Load...</b>' menu options.</p>" +
                "</body>" +
                "</html>";

        // The HTML content type renders the list; HONOR_DISPLAY_PROPERTIES makes the pane use the
        // component font, and the 650 by 450 scroll pane keeps the long list from stretching the
        // dialog.
        JEditorPane messagePane = new JEditorPane("text/html", htmlContent);
        messagePane.setEditable(false);
        messagePane.setOpaque(false);
        messagePane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        JScrollPane scrollPane = new JScrollPane(messagePane);
        scrollPane.setPreferredSize(new Dimension(650, 450));
        scrollPane.setBorder(null);
        JOptionPane.showMessageDialog(parent, scrollPane, "Unrecognized File Format", JOptionPane.WARNING_MESSAGE);
    }

    private void importObjectAttributesOneByOne(Deque<File> files) {
        // Polls one file and passes a continuation that recurses on the same deque, so each import
        // starts only when the previous one calls back; an empty deque ends the chain.
        File file = files.poll();
        if (file == null) {
            return;
        }
        ObjectAttributesImporter.importFile(appReference, file, () -> importObjectAttributesOneByOne(files));
    }

    /**
     * Reads the first lines of a file and joins them into one string.
     * Fully supports .xml, .gz, and .zst via Zstd Airlift.
     */
    private String getFileSignature(File file, int numLines) {
        // A zero-length file is reported and yields an empty signature without being opened, so
        // only the name rules in processFiles can still match it.
        if (file.length() == 0) {
            System.err.println("Warning: File " + file.getName() + " is completely empty (0 bytes).");
            return "";
        }
        StringBuilder signature = new StringBuilder();
        try {
            java.io.BufferedReader reader;

            // Detect the compression format by file extension
            reader = new java.io.BufferedReader(new java.io.InputStreamReader(MStudioStreams.openMaybeCompressed(file)));

            try (reader) {
                // Stops early at end of input, so a file shorter than numLines gives just the
                // lines it has.
                for (int i = 0; i < numLines; i++) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    signature.append(line);
                }
            }
        } catch (java.io.EOFException e) {
            // Caught separately from other errors; the lines read before the truncation are kept
            // and still returned for classification.
            System.err.println("Warning: Unexpected end of compressed file while reading signature of " + file.getName() + ". The file might be corrupted or incomplete.");
        } catch (Exception e) {
            System.err.println("Warning: Could not read signature from " + file.getName() + " - " + e.getMessage());
        }
        return signature.toString();
    }

    /**
     * Counts parent links of the path as given, without making it absolute. Example:
     * /data/run/output_network.xml.gz has depth 3; the sort that uses this is stable, so files at
     * equal depth keep walk order.
     */
    private int getDepth(File file) {
        int depth = 0;
        File parent = file.getParentFile();
        while (parent != null) {
            depth++;
            parent = parent.getParentFile();
        }
        return depth;
    }

    /**
     * Whether the file is named like an export layer: its name starts with
     * "&lt;prefix&gt;_" and is not one of the bare or output_ names of the core type.
     */
    boolean isExportLayerFile(File file, String exportPrefix, String coreName) {
        // Example with prefix and core network: network_cars.xml.gz starts with network_ and is
        // neither bare nor output_, so it is a layer; network.xml.gz and output_network.xml.gz
        // both fail the prefix test.
        String name = file.getName().toLowerCase();
        String fullPrefix = exportPrefix.toLowerCase() + "_";
        if (!name.startsWith(fullPrefix)) {
            return false;
        }
        return !isBareOrOutputCore(name, coreName);
    }

    /** matches the idiom names "core.ext" and "output_core.ext" for the core type */
    private static boolean isBareOrOutputCore(String name, String core) {
        // endsWith also accepts a run prefix such as run7.output_network.xml.gz; the core names
        // passed in processFiles are lower-case, matching the already lower-cased name.
        for (String ext : new String[] { ".xml", ".xml.gz", ".xml.zst", ".csv", ".csv.gz", ".csv.zst" }) {
            if (name.equals(core + ext) || name.endsWith("output_" + core + ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides between two files collected for one file type and adds the loser to
     * unrecognized: a bare or output_&lt;core&gt;.ext name wins; if neither has one,
     * a name containing "output_" or else the shorter name wins.
     */
    private File resolveCollision(File currentFile, File newFile, List<File> unrecognizedFiles, String expectedCoreName) {
        // Example with core network: current mynet.xml against new output_network.xml.gz, only the
        // new name is exact and wins; current output_a.xml against new b.xml, neither is exact,
        // the new one lacks output_ but is shorter and wins. Both exact, or equal length, keeps
        // the current, shallower file.
        String curName = currentFile.getName().toLowerCase();
        String newName = newFile.getName().toLowerCase();
        File winner = currentFile;
        File loser = newFile;
        boolean curExact = isBareOrOutputCore(curName, expectedCoreName);
        boolean newExact = isBareOrOutputCore(newName, expectedCoreName);

        if (newExact && !curExact) {
            winner = newFile;
            loser = currentFile;
        } else if (!newExact && !curExact) {
            if (newName.contains("output_") && !curName.contains("output_")) {
                winner = newFile;
                loser = currentFile;
            } else if (newName.length() < curName.length()) {
                winner = newFile;
                loser = currentFile;
            }
        }

        // The loser always lands in unrecognizedFiles, which is how collisions reach the skipped
        // count and the closing summary.
        unrecognizedFiles.add(loser);
        return winner;
    }
}
