/*
 * Manages the main window's layer rows for trips, legs, persons, vehicles and events layers. Each
 * row gets a right-click menu and a double-click rename. Renames reject case-insensitive
 * duplicates of the same kind and go through renameUndoably. Removals ask for confirmation unless
 * the window is non-interactive, and are recorded with the undo manager before the panel drops the
 * layer. New layers take a name derived from their source file, made unique among layers of the
 * same kind. Several CSV files load one after another: each loader gets a continuation that starts
 * the next file. After every change the window syncs layer keys and order from networkPanel,
 * rebuilds the layer controls and repaints.
 */
package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.vehicles.EditorDialogVehicles;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The frame registers itself as a QuavaRioPanel selection listener and owns the per-layer
 * controls built from networkPanel's layer lists.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * May be null; every use here checks it first, and file entries are only added or removed when
     * it exists.
     */
    private ScenarioFilesPanel scenarioFilesPanel;
    /**
     * Whenever a vehicles layer is created or renamed, this is disposed and reset to null, so no
     * dialog stays open across that change.
     */
    private EditorDialogVehicles normalVehiclesDialog = null;
    private QuavaRioPanel networkPanel;
    /**
     * These control maps are keyed by an events layer's id, as removeEventsLayer shows, and keep
     * insertion order. All seven maps must lose a layer's entry when that layer is removed.
     */
    private final Map<String, JSlider> vehicleSizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> activitySizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> activityAnimationSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> personSizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> traceSliders = new LinkedHashMap<>();
    private final Map<String, JComboBox<VehicleMovementHandler.LinkPlacement>> linkPlacementBoxes = new LinkedHashMap<>();
    private final Map<String, JSlider> traceWidthSliders = new LinkedHashMap<>();
    private JTextArea infoTextArea;
    /**
     * A cached copy of the panel's layer order; it is reassigned after every layer-key sync, so
     * reading it between a panel mutation and the sync gives stale keys.
     */
    private List<Layer.LayerKey> layerOrder;
    /**
     * May be null; every record call is guarded, so layer changes still work without undo support.
     */
    private UndoRedoManager undoRedoManager;

    /**
     * Shared by the CSV layer kinds; the caller supplies each menu action as a Runnable.
     * isLoadTarget and removable are captured when the row is installed, so the menu shows them as
     * they were then until the row is rebuilt.
     */
    private void installCsvLayerContextMenu(JPanel layerPanel, String name, File sourceFile, String noun,
            Runnable rename, Runnable makeLoadTarget, boolean isLoadTarget, Runnable loadInto, Runnable remove,
            boolean removable, Consumer<JPopupMenu> styleItems, CrsLayer crsLayer) {
        // The first letter of noun is capitalised here, so noun must be non-empty. Example: noun
        // "trips", layer "Run1", file "Run1.csv" gives: Trips layer "Run1" — Run1.csv
        // (double-click to rename, right-click for layer options).
        layerPanel.setToolTipText(Character.toUpperCase(noun.charAt(0)) + noun.substring(1) + " layer \""
                + name + "\"" + (sourceFile != null ? " — " + sourceFile.getName() : "")
                + " (double-click to rename, right-click for layer options)");
        MouseAdapter adapter = new MouseAdapter() {
            // A new popup is built on each trigger. Pressed and released both call this because
            // Swing reports the popup trigger on different events on different platforms.
            private void maybeShowPopup(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                JPopupMenu popup = new JPopupMenu();
                JMenuItem renameItem = new JMenuItem("Rename Layer...");
                renameItem.addActionListener(ev -> rename.run());
                popup.add(renameItem);
                JMenuItem targetItem = new JMenuItem("Load Next " + noun.substring(0, 1).toUpperCase()
                        + noun.substring(1) + " CSV Into This Layer");
                // Disabled when this layer already receives the next load, so it cannot be chosen
                // twice.
                targetItem.setEnabled(!isLoadTarget);
                targetItem.addActionListener(ev -> makeLoadTarget.run());
                popup.add(targetItem);
                JMenuItem loadItem = new JMenuItem("Load " + noun + " CSV into this Layer...");
                loadItem.addActionListener(ev -> loadInto.run());
                popup.add(loadItem);
                popup.addSeparator();
                JMenuItem removeItem = new JMenuItem("Remove this Layer");
                removeItem.setEnabled(removable);
                removeItem.addActionListener(ev -> remove.run());
                popup.add(removeItem);
                popup.addSeparator();
                // Style copy/paste items are optional; when null, the CRS items follow the
                // separator directly.
                if (styleItems != null) {
                    styleItems.accept(popup);   // copy/paste Style of this layer type
                }
                addCrsMenuItems(popup, crsLayer);
                showLayerPopup(popup, e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left double click renames; right clicks are left to the popup handling
                // above.
                if (javax.swing.SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    rename.run();
                }
            }
        };
        // Marks the row with a client property before the listener is attached, so code that
        // inspects row panels can tell this row has its own menu.
        layerPanel.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
        layerPanel.addMouseListener(adapter);
    }

    /**
     * Blank or cancelled input leaves the name as it is. The duplicate check skips this layer, so
     * changing only the case of its own name is allowed.
     */
    private void renameTripsLayer(TripsLayerManager layer) {
        String input = askForLayerName("Trips", layer.getName());
        if (input == null || input.trim().isEmpty()) {
            return;
        }
        String name = input.trim();
        for (TripsLayerManager other : networkPanel.getTripsLayers()) {
            if (other != layer && other.getName().equalsIgnoreCase(name)) {
                JOptionPane.showMessageDialog(this, "A trips layer named '" + name + "' already exists.",
                        "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // The apply step is a consumer of the name, so it uses whatever name renameUndoably hands
        // it and then refreshes the controls, listeners and map.
        renameUndoably(layer.getName(), name, n -> {
            layer.setName(n);
            rebuildLayerControls();
            notifyDataChanged();
            networkPanel.repaint();
        });
    }

    /**
     * Follows the trips rename exactly, checking duplicates against the legs layers only.
     */
    private void renameLegsLayer(LegsLayerManager layer) {
        String input = askForLayerName("Legs", layer.getName());
        if (input == null || input.trim().isEmpty()) {
            return;
        }
        String name = input.trim();
        for (LegsLayerManager other : networkPanel.getLegsLayers()) {
            if (other != layer && other.getName().equalsIgnoreCase(name)) {
                JOptionPane.showMessageDialog(this, "A legs layer named '" + name + "' already exists.",
                        "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        renameUndoably(layer.getName(), name, n -> {
            layer.setName(n);
            rebuildLayerControls();
            notifyDataChanged();
            networkPanel.repaint();
        });
    }

    /**
     * At least one trips layer always remains. In non-interactive mode the confirmation is skipped
     * and treated as a yes.
     */
    void removeTripsLayer(TripsLayerManager layer) {
        if (networkPanel.getTripsLayers().size() <= 1) {
            JOptionPane.showMessageDialog(this, "The last trips layer cannot be removed.",
                    "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int choice = !isInteractive() ? JOptionPane.YES_OPTION
                : JOptionPane.showConfirmDialog(this,
                "Remove trips layer '" + layer.getName() + "' with " + layer.getRowCount() + " trip(s)?",
                "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        // The removal is recorded while the layer is still in the panel; the panel removal and key
        // sync follow.
        if (undoRedoManager != null) {
            undoRedoManager.recordTripsLayerRemoved(layer);
        }
        networkPanel.removeTripsLayer(layer);
        syncTripsLayerKeys();
        if (scenarioFilesPanel != null) {
            scenarioFilesPanel.removeFile(tripsFileEntryName(layer));
        }
        // The painter's cached trip-layer state is invalidated so the removed rows are no longer
        // drawn.
        networkPanel.getPainter().invalidateTripLayersCache();
        rebuildLayerControls();
        // Controls are enabled only while the edit network has data, and the animation range is
        // recomputed from the remaining layers.
        setControlsEnabled(editNetworkHasData());
        updateAnimationTimeRange();
        networkPanel.repaint();
        infoTextArea.append("\nTrips layer '" + layer.getName() + "' removed.");
    }

    /**
     * Mirrors removeTripsLayer for legs: the last legs layer is kept, and the painter's leg cache
     * is invalidated.
     */
    void removeLegsLayer(LegsLayerManager layer) {
        if (networkPanel.getLegsLayers().size() <= 1) {
            JOptionPane.showMessageDialog(this, "The last legs layer cannot be removed.",
                    "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int choice = !isInteractive() ? JOptionPane.YES_OPTION
                : JOptionPane.showConfirmDialog(this,
                "Remove legs layer '" + layer.getName() + "' with " + layer.getRowCount() + " leg(s)?",
                "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        if (undoRedoManager != null) {
            undoRedoManager.recordLegsLayerRemoved(layer);
        }
        networkPanel.removeLegsLayer(layer);
        syncLegsLayerKeys();
        if (scenarioFilesPanel != null) {
            scenarioFilesPanel.removeFile(legsFileEntryName(layer));
        }
        networkPanel.getPainter().invalidateLegLayersCache();
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        updateAnimationTimeRange();
        networkPanel.repaint();
        infoTextArea.append("\nLegs layer '" + layer.getName() + "' removed.");
    }

    public void loadTripsFiles(java.util.List<File> files, Runnable onComplete) {
        loadCsvLayerFilesSequentially(files, 0, onComplete, this::loadTripsFile);
    }

    public void loadLegsFiles(java.util.List<File> files, Runnable onComplete) {
        loadCsvLayerFilesSequentially(files, 0, onComplete, this::loadLegsFile);
    }

    /**
     * Loads one file per call and hands the loader a continuation for index + 1, so the next file
     * starts only when the loader calls it. That works for asynchronous loaders too. Example with
     * [a, b]: load(a, k1); k1 loads b with k2; k2 runs onComplete. A null or empty list runs
     * onComplete at once. A loader that never calls its continuation stops the chain.
     */
    private void loadCsvLayerFilesSequentially(java.util.List<File> files, int index, Runnable onComplete,
                                               java.util.function.BiConsumer<File, Runnable> load) {
        if (files == null || index >= files.size()) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        load.accept(files.get(index), () -> loadCsvLayerFilesSequentially(files, index + 1, onComplete, load));
    }

    /**
     * Passing null as except means every existing vehicles layer's name counts as taken.
     */
    private de.quavario.studio.vehicles.VehiclesManager addVehiclesLayerFor(File file) {
        // Name after the vehicles file.
        de.quavario.studio.vehicles.VehiclesManager layer =
                networkPanel.addVehiclesLayer(vehiclesLayerNameFor(file, null));
        if (undoRedoManager != null) {
            undoRedoManager.recordVehiclesLayerAdded(layer);
        }
        return layer;
    }

    /** Scenario-files entry name of a vehicles layer (a sole unnamed one keeps the plain name). */
    private String vehiclesFileEntryName(de.quavario.studio.vehicles.VehiclesManager layer) {
        // With a single non-explicit layer the entry is "Normal Vehicles". With two layers, one
        // named Fleet gives "Vehicles: Fleet".
        return networkPanel.getVehiclesLayers().size() <= 1 && !layer.isExplicit()
                ? "Normal Vehicles" : "Vehicles: " + layer.getName();
    }

    /** Start a new (empty) vehicles layer for future loads; the current files stay as they are. */
    public de.quavario.studio.vehicles.VehiclesManager createNewVehiclesLayer() {
        // The new layer takes the panel's next numbered name and is recorded for undo before the
        // controls are rebuilt.
        de.quavario.studio.vehicles.VehiclesManager layer =
                networkPanel.addVehiclesLayer(networkPanel.nextVehiclesLayerName());
        if (undoRedoManager != null) {
            undoRedoManager.recordVehiclesLayerAdded(layer);
        }
        if (normalVehiclesDialog != null) {
            normalVehiclesDialog.dispose();
            normalVehiclesDialog = null;
        }
        rebuildLayerControls();
        refreshDataLayersPanel();
        infoTextArea.append("\nNew vehicles layer '" + layer.getName() + "' created; further files load into it.");
        return layer;
    }

    /** The vehicles layer to act on: the only one, or one the user picks. */
    private de.quavario.studio.vehicles.VehiclesManager chooseVehiclesLayer(String message, String title) {
        // Returns null when there are no vehicles layers and the single layer without asking.
        // Otherwise the choice goes to pickLayerVertically with the panel's current vehicles
        // manager and getDisplayName for the labels.
        java.util.List<de.quavario.studio.vehicles.VehiclesManager> candidates =
                networkPanel.getVehiclesLayers();
        if (candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        return pickLayerVertically(candidates, message, title,
                networkPanel.getVehiclesManager(),
                de.quavario.studio.vehicles.VehiclesManager::getDisplayName);
    }

    private void renameVehiclesLayer(de.quavario.studio.vehicles.VehiclesManager layer) {
        // Unlike the trips, legs and events renames, the input is used untrimmed. Only cancel or
        // an exactly empty string aborts.
        String name = askForLayerName("Vehicles", layer.getName());
        if (name == null || name.isEmpty()) {
            return;
        }
        for (de.quavario.studio.vehicles.VehiclesManager other : networkPanel.getVehiclesLayers()) {
            if (other != layer && other.getName().equalsIgnoreCase(name)) {
                JOptionPane.showMessageDialog(this, "A vehicles layer named '" + name + "' already exists.",
                        "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // an open vehicles dialog is closed after the rename
        renameUndoably(layer.getName(), name, n -> {
            layer.setName(n);
            if (normalVehiclesDialog != null) {
                normalVehiclesDialog.dispose();
                normalVehiclesDialog = null;
            }
            rebuildLayerControls();
            refreshDataLayersPanel();
            infoTextArea.append("\nVehicles layer renamed to '" + n + "'.");
        });
    }

    // ------------------------------------------------------------------
    // Persons CSV layers
    // ------------------------------------------------------------------

    private void addPersonsCsvLayerFor(File file) {
        // The new layer is named from the file and recorded for undo; the caller receives nothing
        // back.
        PersonsCsvManager layer =
                networkPanel.addPersonsCsvLayer(personsCsvLayerNameFor(file, null));
        if (undoRedoManager != null) {
            undoRedoManager.recordPersonsCsvLayerAdded(layer);
        }
    }

    /** Scenario-files entry name of a persons layer; a sole unnamed layer keeps the plain name. */
    private String personsCsvFileEntryName(PersonsCsvManager layer) {
        // Example: a single non-explicit layer gives "Persons (CSV)". Two layers, one named
        // Households, give "Persons (CSV): Households".
        return networkPanel.getPersonsCsvLayers().size() <= 1 && !layer.isExplicit()
                ? "Persons (CSV)" : "Persons (CSV): " + layer.getName();
    }

    public void loadPersonsCsvFiles(java.util.List<File> files, Runnable onComplete) {
        loadCsvLayerFilesSequentially(files, 0, onComplete, this::loadPersonsCsvFile);
    }

    // ------------------------------------------------------------------
    // CSV layer naming. Every trips/legs/persons layer is named after the file
    // that filled it (extensions stripped), made unique among its layers.
    // ------------------------------------------------------------------

    private void addTripsLayerFor(File file) {
        // Keys are synced right after the add so that layerOrder includes the new trips layer.
        TripsLayerManager layer = networkPanel.addTripsLayer(tripsLayerNameFor(file, null));
        if (undoRedoManager != null) {
            undoRedoManager.recordTripsLayerAdded(layer);
        }
        syncTripsLayerKeys();
    }

    private void addLegsLayerFor(File file) {
        // Same order as for trips: add, record for undo, then sync the legs keys and the cached
        // layer order.
        LegsLayerManager layer = networkPanel.addLegsLayer(legsLayerNameFor(file, null));
        if (undoRedoManager != null) {
            undoRedoManager.recordLegsLayerAdded(layer);
        }
        syncLegsLayerKeys();
    }

    /**
     * The suffix checks ignore case but keep the original case of the name. Example:
     * "Run1.Trips.csv.gz" loses ".csv.gz" and then ".Trips", giving "Run1". The tag loop does not
     * break, so "a.legs.trips" loses ".trips" and then ".legs", giving "a". A null file, or a name
     * that is blank after stripping such as ".csv", gives the fallback.
     */
    private static String csvLayerNameFor(File file, String fallback) {
        if (file == null) {
            return fallback;
        }
        String name = file.getName();
        // At most one compressed or plain CSV suffix is removed, because the loop breaks on the
        // first match.
        for (String suffix : new String[]{".csv.gz", ".csv.zst", ".csv"}) {
            if (name.toLowerCase().endsWith(suffix)) {
                name = name.substring(0, name.length() - suffix.length());
                break;
            }
        }
        // XML extensions are stripped as well
        for (String suffix : new String[]{".xml.gz", ".xml.zst", ".xml"}) {
            if (name.toLowerCase().endsWith(suffix)) {
                name = name.substring(0, name.length() - suffix.length());
                break;
            }
        }
        for (String tag : new String[]{".trips", ".legs"}) {
            if (name.toLowerCase().endsWith(tag)) {
                name = name.substring(0, name.length() - tag.length());
            }
        }
        return name.isBlank() ? fallback : name;
    }

    /**
     * The except layer's own name is left out of the taken set, so a layer being renamed does not
     * collide with itself. A null or blank file name falls back to the panel's next numbered trips
     * name before the uniqueness step.
     */
    private String tripsLayerNameFor(File file, TripsLayerManager except) {
        Set<String> taken = new HashSet<>();
        for (TripsLayerManager layer : networkPanel.getTripsLayers()) {
            if (layer != except) {
                taken.add(layer.getName());
            }
        }
        return Layer.uniqueLayerName(csvLayerNameFor(file, networkPanel.nextTripsLayerName()), taken);
    }

    /**
     * Same scheme as tripsLayerNameFor, against the legs layers and the next numbered legs name.
     */
    private String legsLayerNameFor(File file, LegsLayerManager except) {
        Set<String> taken = new HashSet<>();
        for (LegsLayerManager layer : networkPanel.getLegsLayers()) {
            if (layer != except) {
                taken.add(layer.getName());
            }
        }
        return Layer.uniqueLayerName(csvLayerNameFor(file, networkPanel.nextLegsLayerName()), taken);
    }

    /** A vehicles layer takes the name recorded for its source file,
     *  else the vehicles file's own name, else a numbered fallback. */
    private String vehiclesLayerNameFor(File file, de.quavario.studio.vehicles.VehiclesManager except) {
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (de.quavario.studio.vehicles.VehiclesManager layer : networkPanel.getVehiclesLayers()) {
            if (layer != except) {
                taken.add(layer.getName());
            }
        }
        // A recorded name also goes through uniqueLayerName, so it can still be changed to avoid a
        // name already taken.
        String recorded = recordedLayerNameFor(file);
        String base = recorded != null ? recorded
                : csvLayerNameFor(file, networkPanel.nextVehiclesLayerName());
        return Layer.uniqueLayerName(base, taken);
    }

    /**
     * Same scheme as the other kinds, with the next numbered persons name as the fallback.
     */
    private String personsCsvLayerNameFor(File file, PersonsCsvManager except) {
        Set<String> taken = new HashSet<>();
        for (PersonsCsvManager layer : networkPanel.getPersonsCsvLayers()) {
            if (layer != except) {
                taken.add(layer.getName());
            }
        }
        return Layer.uniqueLayerName(csvLayerNameFor(file, networkPanel.nextPersonsCsvLayerName()), taken);
    }

    private String tripsFileEntryName(TripsLayerManager layer) {
        // Example: a single non-explicit layer gives "Trips", while an explicit layer named Peak
        // gives "Trips: Peak". The entry name depends on the current layer count, so it can differ
        // before and after a removal.
        return networkPanel.getTripsLayers().size() <= 1 && !layer.isExplicit()
                ? "Trips" : "Trips: " + layer.getName();
    }

    private String legsFileEntryName(LegsLayerManager layer) {
        // Example: a single non-explicit layer gives "Legs", while two layers, one named Bike,
        // give "Legs: Bike".
        return networkPanel.getLegsLayers().size() <= 1 && !layer.isExplicit()
                ? "Legs" : "Legs: " + layer.getName();
    }

    /** Re-stamps the trips domain's {@link Layer.LayerKey}s after a layer mutation. */
    private void syncTripsLayerKeys() {
        networkPanel.syncTripsLayerKeys();
        // Reads the order only after the panel has re-stamped the keys, so the cache matches the
        // panel.
        layerOrder = networkPanel.getLayerOrder();
    }

    private void syncLegsLayerKeys() {
        // Same two-step sync for the legs domain.
        networkPanel.syncLegsLayerKeys();
        layerOrder = networkPanel.getLayerOrder();
    }

    /**
     * Installs the context menu and double-click rename handler of an events layer row
     * (mirrors {@link #installCsvLayerContextMenu}).
     */
    private void installEventsLayerContextMenu(JPanel layerPanel, EventsProcessing eventsLayer) {
        // The tooltip is fixed when the row is installed; a rename shows up only because
        // renameEventsLayer rebuilds the layer controls.
        layerPanel.setToolTipText("Events layer \"" + eventsLayer.getName() + "\""
                + (eventsLayer.getSourceFile() != null ? " — " + eventsLayer.getSourceFile().getName() : "")
                + " (double-click to rename, right-click for layer options)");
        MouseAdapter adapter = new MouseAdapter() {
            private void maybeShowPopup(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                JPopupMenu popup = new JPopupMenu();
                JMenuItem renameItem = new JMenuItem("Rename Layer...");
                renameItem.addActionListener(ev -> renameEventsLayer(eventsLayer));
                popup.add(renameItem);
                // make this layer the target of the next events load
                JMenuItem loadTargetItem = new JMenuItem("Load Next Events File Into This Layer");
                // Unlike the CSV menu, this check runs each time the popup opens, so it follows
                // the current edit layer.
                loadTargetItem.setEnabled(eventsLayer != networkPanel.getEditEventsLayer());
                loadTargetItem.addActionListener(ev -> {
                    // Controls are re-enabled from the new edit layer's data, because they follow
                    // whichever layer is the edit target.
                    networkPanel.setEditEventsLayer(eventsLayer);
                    rebuildLayerControls();
                    setControlsEnabled(editNetworkHasData());
                });
                popup.add(loadTargetItem);
                JMenuItem loadItem = new JMenuItem("Load Events File into this Layer...");
                loadItem.addActionListener(ev -> {
                    // The edit layer is set before loadEventsFile runs, so the file loads into
                    // this layer.
                    networkPanel.setEditEventsLayer(eventsLayer);
                    rebuildLayerControls();
                    loadEventsFile();
                });
                popup.add(loadItem);
                popup.addSeparator();
                JMenuItem bindItem = new JMenuItem("Bind to Network...");
                // Rebinding makes sense only when there is more than one network layer to choose
                // from.
                bindItem.setEnabled(networkPanel.getNetworkLayers().size() > 1);
                bindItem.addActionListener(ev -> {
                    // Refreshes and reports only when bindLayerToNetwork returns true. The message
                    // says "no network" when networkFor finds none for this layer.
                    if (bindLayerToNetwork(eventsLayer, null)) {
                        rebuildLayerControls();
                        networkPanel.repaint();
                        infoTextArea.append("\nRun '" + eventsLayer.getName() + "' re-bound to '"
                                + (networkPanel.networkFor(eventsLayer) != null
                                        ? networkPanel.networkLayerFor(eventsLayer).getName() : "no network") + "'.");
                    }
                });
                popup.add(bindItem);
                popup.addSeparator();
                JMenuItem removeItem = new JMenuItem("Remove this Layer");
                removeItem.addActionListener(ev -> removeEventsLayer(eventsLayer));
                popup.add(removeItem);
                popup.addSeparator();
                // The copy/paste style items for the events style kind come last, after the remove
                // item.
                addStyleCopyPasteItems(popup, eventsStyleKind(), eventsLayer);
                showLayerPopup(popup, e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    renameEventsLayer(eventsLayer);
                }
            }
        };
        layerPanel.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
        layerPanel.addMouseListener(adapter);
    }

    /**
     * Renames an events layer through an input dialog and updates its Files panel
     * entry, whose key embeds the name.
     */
    private void renameEventsLayer(EventsProcessing eventsLayer) {
        // A cancelled dialog returns null and stops here. A name that is blank after trimming also
        // stops the rename.
        String input = askForLayerName("Events", eventsLayer.getName());
        if (input == null) {
            return;
        }
        String name = input.trim();
        if (name.isEmpty()) {
            return;
        }
        for (EventsProcessing other : networkPanel.getEventsLayers()) {
            if (other != eventsLayer && other.getName().equalsIgnoreCase(name)) {
                JOptionPane.showMessageDialog(this,
                        "An events layer named '" + name + "' already exists.",
                        "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        renameUndoably(eventsLayer.getName(), name, n -> {
            // The old entry name is taken before setName, because the entry key contains the name.
            // It is needed to remove the stale entry.
            String previousFileEntry = eventsFileEntryName(eventsLayer);
            java.io.File source = eventsLayer.getSourceFile();
            eventsLayer.setName(n);
            // The Files panel is updated only when it exists and the layer has a source file;
            // otherwise only the name changes.
            if (scenarioFilesPanel != null && source != null) {
                scenarioFilesPanel.removeFile(previousFileEntry);
                scenarioFilesPanel.setFile(eventsFileEntryName(eventsLayer), source);
            }
            rebuildLayerControls();
            networkPanel.repaint();
            infoTextArea.append("\nEvents layer renamed to '" + n + "'.");
        });
    }

    /**
     * Removes an events layer: drops its vehicles, legs and activities from the map,
     * refreshes the signal tables and removes its run from the Files panel.
     */
    void removeEventsLayer(EventsProcessing eventsLayer) {
        // Unlike trips and legs, there is no last-layer guard here, so the only events layer can
        // be removed too.
        int choice = !isInteractive() ? JOptionPane.YES_OPTION
                : JOptionPane.showConfirmDialog(this,
                "Remove events layer '" + eventsLayer.getName() + "'?\n"
                        + "Its vehicles, persons' legs and activities disappear from the map.",
                "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        // drop this layer's control state, keyed by its layer id
        vehicleSizeSliders.remove(eventsLayer.getLayerId());
        activitySizeSliders.remove(eventsLayer.getLayerId());
        activityAnimationSliders.remove(eventsLayer.getLayerId());
        personSizeSliders.remove(eventsLayer.getLayerId());
        traceSliders.remove(eventsLayer.getLayerId());
        linkPlacementBoxes.remove(eventsLayer.getLayerId());
        traceWidthSliders.remove(eventsLayer.getLayerId());
        // Recorded before the panel removal, like the CSV layers. The key sync then refreshes the
        // cached layer order.
        if (undoRedoManager != null) {
            undoRedoManager.recordEventsLayerRemoved(eventsLayer);
        }
        networkPanel.removeEventsLayer(eventsLayer);
        syncEventsLayerKeys();
        if (scenarioFilesPanel != null) {
            scenarioFilesPanel.removeFile(eventsFileEntryName(eventsLayer));
        }
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        updateAnimationTimeRange();
        networkPanel.repaint();
        // The signal tables are refreshed last, after the map and controls no longer include this
        // layer's data.
        refreshSignalTables();
        infoTextArea.append("\nEvents layer '" + eventsLayer.getName() + "' removed.");
    }

}
