/*
 * Swing frame that loads DRT service-area file groups and creates, renames, removes, exports,
 * deletes from and merges polygon layers, along with renaming persons CSV layers. All layer data
 * lives in networkPanel. Each change follows the same order: record an undo entry when
 * undoRedoManager exists, change the data, resync layer keys and the cached layerOrder, invalidate
 * the polygon paint cache, rebuild the layer controls and repaint. infoTextArea collects a
 * one-line log of each action, and isInteractive() decides whether confirmation and option dialogs
 * are shown or defaults are used.
 */
package de.quavario.studio;

import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPersonsCsv;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPolygons;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonMergeSplit;
import de.quavario.studio.tripsLegsFromCsv.PolygonTaskRunner;
import de.quavario.studio.tripsLegsFromCsv.PolygonZoneBuilder;
import de.quavario.studio.tripsLegsFromCsv.PolygonZoneBuilderDialog;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.locationtech.jts.geom.Geometry;

/**
 * Acts as the selection listener of its QuavaRioPanel.
 */
public class QuavaRioGuiApp extends JFrame
        implements QuavaRioPanel.SelectionListener {

    private ScenarioFilesPanel scenarioFilesPanel;
    /**
     * Editor dialog for polygon layers; it is disposed and set back to null whenever any polygon
     * layer is removed.
     */
    private EditorDialogPolygons polygonsDialog = null;
    private QuavaRioPanel networkPanel;
    private JTextArea infoTextArea;
    /**
     * Editor dialog for persons CSV layers; it is disposed and set back to null after a persons
     * CSV layer is renamed.
     */
    private EditorDialogPersonsCsv personsCsvDialog = null;
    /**
     * Cached copy of the panel's layer order, reread from networkPanel after every polygon key
     * sync.
     */
    private List<Layer.LayerKey> layerOrder;
    /**
     * May be null; every use is null-checked, and without it changes are simply not recorded for
     * undo.
     */
    private UndoRedoManager undoRedoManager;

    /**
     * Loads groups of DRT service-area files, each group into its own DRT
     * area layer. A single group holding a single file behaves exactly like
     * an ordinary area file load.
     */
    public void loadDrtAreaFileGroups(List<List<File>> groups) {
        // A null or empty group list does nothing.
        if (groups == null || groups.isEmpty()) return;

        // Single file group: behave like an ordinary area-file open.
        if (groups.size() == 1 && groups.get(0).size() == 1) {
            // The single file goes through loadDrtAreaFile, which picks its own target layer, so
            // no layer is added here.
            loadDrtAreaFile(groups.get(0).get(0));
            return;
        }

        // Groups are assigned last to first. Only the starter layer is ever
        // reused, and only while it is still fully free; every other group
        // gets a newly added layer.
        DrtAreaManager editLayer = networkPanel.getEditDrtAreaLayer();
        // The starter layer counts as free only if it exists, holds no polygons, and the panel
        // reports no DRT area data in any layer.
        boolean starterLayerIsFree = editLayer != null && !editLayer.hasPolygons()
                && !networkPanel.hasAnyDrtAreaData();

        List<List<File>> orderedGroups = new ArrayList<>();
        List<DrtAreaManager> targets = new ArrayList<>();
        // Walks backwards so the last group is assigned first. Example with a free starter and
        // groups [A], [B, C], [D]: D goes into the starter, then [B, C] gets a new layer named
        // from B, then A gets a new layer named from A.
        for (int i = groups.size() - 1; i >= 0; i--) {
            List<File> group = groups.get(i);
            // Null or empty groups are skipped without creating a layer, so orderedGroups and
            // targets stay the same length and index-aligned.
            if (group == null || group.isEmpty()) continue;
            DrtAreaManager target;
            if (starterLayerIsFree) {
                target = editLayer;
                starterLayerIsFree = false;
            } else {
                // A new layer's undo entry is recorded as soon as the layer is added, before any
                // file is loaded into it.
                target = networkPanel.addDrtAreaLayer(drtAreaLayerNameFor(group.get(0)));
                if (undoRedoManager != null) undoRedoManager.recordDrtAreaLayerAdded(target);
            }
            orderedGroups.add(group);
            targets.add(target);
        }
        // Every group was empty, so nothing was added and the edit layer stays unchanged.
        if (targets.isEmpty()) return;

        // The last target is the layer assigned to the first non-empty group. In the example above
        // this is A's layer, and it becomes the edit layer.
        DrtAreaManager topMost = targets.get(targets.size() - 1);
        networkPanel.setEditDrtAreaLayer(topMost);
        // Layer keys are synced before loading, so the layers added above are already known to the
        // panel when files arrive in them.
        syncDrtAreaLayerKeys();

        // Load each group into its layer, in the order the layers were assigned.
        for (int i = 0; i < orderedGroups.size(); i++) {
            for (File f : orderedGroups.get(i)) {
                loadDrtAreaFileInto(f, targets.get(i));
            }
        }
    }

    // ─── POLYGON LAYERS ────────────────────────────────────────────────────

    /** Rename a polygon layer (triggered from the layer panel). */
    private void renamePolygonLayer(PolygonLayerManager.PolygonLayer layer) {
        // A null answer means the dialog was cancelled, and the layer keeps its name.
        String input = askForLayerName(Layer.LayerType.POLYGONS.toString(), layer.name);
        if (input == null) return;
        // Blank input restores the layer's originalName rather than cancelling.
        String name = input.trim().isEmpty() ? layer.originalName : input.trim();
        // Duplicate name check
        PolygonLayerManager plm = networkPanel.getPolygonManager();
        if (plm != null) {
            for (PolygonLayerManager.PolygonLayer pl : plm.getLayers()) {
                // The comparison ignores case and skips the layer itself. Changing only the case
                // of its own name is therefore allowed, while 'Zones' is rejected if another layer
                // is named 'zones'.
                if (pl != layer && pl.name != null && pl.name.equalsIgnoreCase(name)) {
                    JOptionPane.showMessageDialog(this,
                            "A polygon layer named '" + name + "' already exists.",
                            "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        }
        // The callback reads the current name at the moment it runs rather than capturing it here.
        // This way bindings are repointed from whatever name the layer holds whenever
        // renameUndoably applies a name.
        renameUndoably(layer.name, name, n -> {
            String oldName = layer.name;
            layer.name = n;
            // Trips, legs and DRT legs layers reference their polygon layer
            // by name, so those references follow the rename.
            repointPolygonLayerBindings(oldName, n);
            networkPanel.getPainter().invalidatePolygonCache();
            rebuildLayerControls();
            notifyDataChanged();
            networkPanel.repaint();
            infoTextArea.append("\nPolygon layer renamed to '" + n + "'.");
        });
    }
    /**
     * Moves every trips, legs and DRT legs reference to a polygon layer
     * along with the layer's name.
     */
    private void repointPolygonLayerBindings(String fromName, String toName) {
        // Nothing to do when the old name is null or unchanged. The later equals calls start from
        // fromName, so layers with no active polygon layer never match.
        if (fromName == null || fromName.equals(toName)) return;
        for (TripsLayerManager trips : networkPanel.getTripsLayers()) {
            if (fromName.equals(trips.getActivePolygonLayerName()))
                trips.setActivePolygonLayerName(toName);
        }
        for (LegsLayerManager legs : networkPanel.getLegsLayers()) {
            if (fromName.equals(legs.getActivePolygonLayerName()))
                legs.setActivePolygonLayerName(toName);
        }
        DrtDataRegistry reg = networkPanel.getDrtDataRegistry();
        // A missing DRT registry is treated as having no modes, and modes without a legs layer are
        // skipped.
        for (DrtDataRegistry.DrtMode drt : (reg == null ? new ArrayList<DrtDataRegistry.DrtMode>() : reg.getModes())) {
            DrtLegsLayerManager drtLegs = drt.getLegs();
            if (drtLegs != null && fromName.equals(drtLegs.getActivePolygonLayerName()))
                drtLegs.setActivePolygonLayerName(toName);
        }
    }

    /** Removes a polygon layer from the network panel. */
    void removePolygonLayer(PolygonLayerManager.PolygonLayer layer) {
        PolygonLayerManager plm = networkPanel.getPolygonManager();
        if (plm == null || layer == null) return;
        // Without interaction the removal proceeds without asking, as if Yes had been chosen.
        int confirm = isInteractive() ? JOptionPane.showConfirmDialog(this,
                "Remove polygon layer '" + layer.name + "' with " + layer.features.size() + " polygon(s)?",
                "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                : JOptionPane.YES_OPTION;
        if (confirm == JOptionPane.YES_OPTION) {
            // The undo entry is recorded while the layer is still in the manager.
            if (undoRedoManager != null) undoRedoManager.recordPolygonLayerRemoved(layer);
            // Deselect all polygons of that layer.
            networkPanel.getSelectionModel().removePolygonsFromSelection(layer.features);
            plm.removeLayer(layer);
            syncPolygonLayerKeys();
            // Layer gone — take its editor dialog down with it.
            if (polygonsDialog != null) { polygonsDialog.dispose(); polygonsDialog = null; }
            networkPanel.getPainter().invalidatePolygonCache();
            rebuildLayerControls();
            setControlsEnabled(editNetworkHasData());
            notifyDataChanged();
            networkPanel.repaint();
            // The name is still read from the removed layer object, which keeps its fields.
            infoTextArea.append("\nPolygon layer '" + layer.name + "' removed.");
        }
    }
    /**
     * Synchronizes the polygon layer keys with the current polygon layers
     * and refreshes the layer order and the polygon toolbar buttons.
     * Called whenever a polygon layer is added or removed.
     */
    private void syncPolygonLayerKeys() {
        networkPanel.syncPolygonLayerKeys();
        // The panel's sync can change the layer order, so the cached list is refreshed right after
        // it.
        layerOrder = networkPanel.getLayerOrder();
        updatePolygonToolbarButtons();
    }

    // ─── PERSONS CSV LAYERS ─────────────────────────────────────────────────

    /** Rename a persons CSV layer (triggered from the layer panel). */
    private void renamePersonsCsvLayer(PersonsCsvManager layer) {
        String input = askForLayerName("Persons (CSV)", layer.getName());
        if (input == null) return;
        // Unlike a polygon rename, blank input cancels here instead of restoring an earlier name.
        String name = input.trim();
        if (name.isEmpty()) return;
        // The duplicate check ignores case and skips the layer being renamed.
        for (PersonsCsvManager other : networkPanel.getPersonsCsvLayers()) {
            if (other != layer && other.getName().equalsIgnoreCase(name)) {
                JOptionPane.showMessageDialog(this,
                        "A persons CSV layer named '" + name + "' already exists.",
                        "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // Via renameUndoably so the rename enters the undo history.
        renameUndoably(layer.getName(), name, n -> {
            layer.setName(n);
            // The open persons CSV editor is closed after the rename.
            if (personsCsvDialog != null) {
                personsCsvDialog.dispose();
                personsCsvDialog = null;
            }
            rebuildLayerControls();
            notifyDataChanged();
            infoTextArea.append("\nPersons CSV layer renamed to '" + n + "'.");
        });
    }

    // ─── POLYGON CREATION ───────────────────────────────────────────────────────

    /** Creates a new EMPTY polygon layer — ready to receive freshly drawn polygons. */
    private void createNewPolygonLayer() {
        PolygonLayerManager plm = networkPanel.getPolygonManager();
        if (plm == null) return;
        // The new layer is named by nextLayerName and starts with no features.
        PolygonLayerManager.PolygonLayer layer = plm.createLayer(plm.nextLayerName());
        syncPolygonLayerKeys();
        infoTextArea.append("\nCreated polygon layer '" + layer.name
                + "'. Use the 'Draw Polygon' tool to add polygons.");

        rebuildLayerControls();
        // Controls are re-enabled according to editNetworkHasData now that a layer exists.
        setControlsEnabled(editNetworkHasData());
        networkPanel.getPainter().invalidatePolygonCache();
        networkPanel.repaint();
    }

    /**
     * Opens the Polygon Zone Builder dialog for the given target layer,
     * owned by the given window or, if none is given, by this frame.
     */
    public void showPolygonZoneBuilder(PolygonLayerManager.PolygonLayer target, Window owner) {
        if (networkPanel.getPolygonManager() == null) return;
        // The frame is passed as the application, and the given window, or the frame when none is
        // given, as the dialog owner.
        PolygonZoneBuilderDialog.open(this, networkPanel, target, owner != null ? owner : this);
    }

    /**
     * Inserts newly created zones as polygon features into the target layer.
     * Returns the layer that actually received the zones — if none was given
     * (or the given one no longer exists), a new layer with the next free
     * name is created.
     */
    public PolygonLayerManager.PolygonLayer addCreatedZonesToPolygonLayer(
            PolygonLayerManager.PolygonLayer target,
            List<PolygonZoneBuilder.Zone> zones, String description) {
        PolygonLayerManager plm = networkPanel.getPolygonManager();
        // With no manager or no zones the target is returned unchanged, possibly null, and no
        // layer is created.
        if (plm == null || zones == null || zones.isEmpty()) return target;
        PolygonLayerManager.PolygonLayer layer = target;
        // A target that is no longer in the manager, for example because it was removed while the
        // builder was open, is handled like a missing one.
        boolean layerIsNew = (layer == null || !plm.getLayers().contains(layer));
        if (layerIsNew) layer = plm.createLayer(plm.nextLayerName());
        List<PolygonLayerManager.PolygonFeature> created = new ArrayList<>(zones.size());
        for (PolygonZoneBuilder.Zone zone : zones) {
            PolygonLayerManager.PolygonFeature f = new PolygonLayerManager.PolygonFeature(
                    zone.id(), zone.geometry(), new LinkedHashMap<>(zone.attributes()));
            plm.addFeature(layer, f);
            created.add(f);
        }
        // Available attributes are refreshed once, after all zones are added.
        layer.refreshAvailableAttributes();
        // Only the created features go into the undo record, as one entry.
        if (undoRedoManager != null) undoRedoManager.recordPolygonCreation(created);
        syncPolygonLayerKeys();

        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        networkPanel.getPainter().invalidatePolygonCache();
        networkPanel.onDataChanged();
        networkPanel.repaint();
        // Example: three zones added to a null target log 'Created 3 zone(s) (<description>) in
        // polygon layer '<next name>' (new layer).'
        infoTextArea.append("\nCreated " + created.size() + " zone(s) (" + description
                + ") in polygon layer '" + layer.name + "'"
                + (layerIsNew ? " (new layer)." : "."));
        return layer;
    }

    // ─── POLYGON EXPORT / DELETE ───────────────────────────────────────────────────

    /** Export a polygon layer as a GeoPackage or shapefile (triggered from the layer panel). */
    public void exportPolygonLayer(PolygonLayerManager.PolygonLayer layer) {
        PolygonLayerManager mgr = networkPanel.getPolygonManager();
        // A missing manager and a manager without data get the same message.
        if (mgr == null || !mgr.hasData()) {
            JOptionPane.showMessageDialog(this, "No polygon data loaded.", "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        List<PolygonLayerManager.PolygonLayer> layers = mgr.getLayers();

        // With no layer given, a single layer is picked automatically; otherwise the user chooses
        // by name, with the first layer preselected.
        if (layer == null) {
            // No explicit layer given – ask, if there is more than one
            if (layers.size() == 1) {
                layer = layers.get(0);
            } else {
                String[] names = layers.stream().map(pl -> pl.name).toArray(String[]::new);
                String chosen = (String) JOptionPane.showInputDialog(this,
                        "Which polygon layer do you want to export?", "Export Polygon Layer",
                        JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
                if (chosen == null) return;
                // The chosen name is matched exactly, and the first match wins.
                for (PolygonLayerManager.PolygonLayer pl : layers)
                    if (pl.name.equals(chosen)) { layer = pl; break; }
            }
        }
        // Covers a chosen name that matched no layer.
        if (layer == null) return;
        // An empty layer is not exported.
        if (layer.features.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Layer '" + layer.name + "' contains no polygons.", "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Export Polygon Layer '" + layer.name + "'");
        // Only the GeoPackage and Shapefile filters are offered, and GeoPackage is the default.
        fc.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter gpkgFilter =
                new FileNameExtensionFilter("GeoPackage (*.gpkg)", "gpkg");
        FileNameExtensionFilter shpFilter  =
                new FileNameExtensionFilter("Shapefile (*.shp)",   "shp");
        fc.addChoosableFileFilter(gpkgFilter);
        fc.addChoosableFileFilter(shpFilter);
        fc.setFileFilter(gpkgFilter);
        // The proposed file name comes from exportFileBaseName applied to the layer name, with a
        // .gpkg extension added.
        String baseName = PolygonLayerManager.exportFileBaseName(layer.name);
        fc.setSelectedFile(new File(baseName + ".gpkg"));
        // Keeps the proposed file name's extension matched to the filter the user selects.
        UIUtils.syncFileNameExtensionWithFilter(fc);
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File target = fc.getSelectedFile();
        String lower = target.getName().toLowerCase();
        // A name without either extension gets the one that matches the active filter. 'zones'
        // with the Shapefile filter becomes 'zones.shp', and 'zones.txt' with the GeoPackage
        // filter becomes 'zones.txt.gpkg'.
        if (!lower.endsWith(".gpkg") && !lower.endsWith(".shp")) {
            String ext = (fc.getFileFilter() == shpFilter) ? ".shp" : ".gpkg";
            target = new File(target.getAbsolutePath() + ext);
        }
        // The overwrite check runs after the extension is appended, so it tests the file that will
        // actually be written.
        if (target.exists()) {
            int overwrite = JOptionPane.showConfirmDialog(this,
                    "The file \"" + target.getName() + "\" already exists.\nDo you want to overwrite it?",
                    "Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (overwrite != JOptionPane.YES_OPTION) return;
        }
        final PolygonLayerManager.PolygonLayer finalLayer = layer;
        final File finalTarget = target;
        try {
            mgr.exportLayer(finalLayer, finalTarget);
            infoTextArea.append("\nExported " + finalLayer.features.size()
                    + " polygon(s) of layer '" + finalLayer.name + "' to " + finalTarget.getName());
            if (scenarioFilesPanel != null) {
                // The scenario entry label uses the upper-cased extension, e.g. 'Polygons (GPKG) -
                // zones.gpkg'.
                String ext = getExtension(finalTarget.getName()).toUpperCase();
                scenarioFilesPanel.setFile("Polygons (" + ext + ") - " + finalTarget.getName(), finalTarget);
            }
        } catch (Exception ex) {
            // Any exception from the export is printed and shown. The log line and the
            // scenario-panel entry are only reached when exportLayer returns normally.
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Failed to export polygons: " + ex.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Deletes the given features, asking first only when askForConfirmation is true. A null or
     * empty list does nothing.
     */
    public void deleteSelectedPolygons(List<PolygonLayerManager.PolygonFeature> toDelete, boolean askForConfirmation) {
        if (toDelete == null || toDelete.isEmpty()) return;
        if (askForConfirmation) {
            int confirm = JOptionPane.showConfirmDialog(this, "Delete " + toDelete.size() + " selected polygon(s)?", "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) return;
        }
        // The deletion is recorded before the features are removed, so the record is made while
        // they are still in their layers.
        if (undoRedoManager != null) undoRedoManager.recordPolygonDeletion(toDelete);
        networkPanel.getPolygonManager().removeFeatures(toDelete);
        // The whole selection is cleared, not just the deleted polygons, and the listener is
        // notified afterwards so it sees the empty selection.
        networkPanel.getSelectionModel().clearSelection();
        networkPanel.getSelectionModel().notifyListener();
        networkPanel.getPainter().invalidatePolygonCache();
        networkPanel.onDataChanged();

        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
        infoTextArea.append("\n" + toDelete.size() + " polygon(s) deleted.");
    }

    /** Selected polygons grouped by their layer. */
    private Map<PolygonLayerManager.PolygonLayer, List<PolygonLayerManager.PolygonFeature>>
            selectedPolygonsByLayer() {
        PolygonLayerManager plm = networkPanel.getPolygonManager();
        // Without a manager the result is an empty map, which the merge action treats as 'select
        // at least two'.
        if (plm == null) return Map.of();
        return plm.groupSelectedByLayer(networkPanel.getSelectionModel().getSelectedPolygons());
    }

    /**
     * Merges the selected polygons, grouped by layer. If the selection
     * contains at least two polygons FROM THE SAME LAYER, opens the merge
     * dialog (ID, attribute mode, optional gap closing) and merges them in
     * the background. For other selections it only shows an information
     * message.
     */
    public void mergeSelectedPolygonsAction(Component owner, Runnable beforeChange) {
        Map<PolygonLayerManager.PolygonLayer, List<PolygonLayerManager.PolygonFeature>> byLayer =
                selectedPolygonsByLayer();
        // Proceeds only when exactly one layer is involved and it has at least two selected
        // features. Three from layer A plus one from B gives two groups and the 'different layers'
        // message; one polygon, or none, gives 'select at least two'.
        if (byLayer.size() != 1 || byLayer.values().iterator().next().size() < 2) {
            // Without interaction an unusable selection is ignored silently.
            if (!isInteractive()) return;
            JOptionPane.showMessageDialog(owner,
                    byLayer.size() > 1 ? "The selected polygons belong to different polygon layers."
                            : "Select at least two polygons of one layer first.",
                    "Merge Polygons", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Map.Entry<PolygonLayerManager.PolygonLayer, List<PolygonLayerManager.PolygonFeature>> entry
                = byLayer.entrySet().iterator().next();
        List<PolygonLayerManager.PolygonFeature> features = entry.getValue();

        // ID proposal: first selected polygon; attribute mode: COMBINE.
        String proposedId = features.get(0).getId();
        PolygonMergeSplit.AttributeMode mode = PolygonMergeSplit.AttributeMode.COMBINE;
        double closeGaps = 0;

        if (isInteractive()) {
            JTextField idField = new JTextField(proposedId, 18);
            JComboBox<PolygonMergeSplit.AttributeMode> modeBox =
                    new JComboBox<>(PolygonMergeSplit.AttributeMode.values());
            modeBox.setSelectedItem(mode);
            JTextField gapField = new JTextField("0", 8);
            gapField.setToolTipText("Gaps between the polygons narrower than this are closed — holes inside "
                    + "the result as well as cracks that run in from its edge. 0 still removes the hairline gaps "
                    + "that floating-point arithmetic leaves between polygons whose edges should meet exactly.");

            JPanel p = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(3, 3, 3, 3);
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0; c.gridy = 0; c.gridwidth = 2;
            p.add(new JLabel("<html>Merge <b>" + features.size()
                    + "</b> polygons of layer '" + entry.getKey().name + "' into one.<br>"
                    + "The polygons that go in are replaced by the merged one.</html>"), c);
            c.gridwidth = 1;
            c.gridx = 0; c.gridy = 1; c.weightx = 0;
            p.add(new JLabel("Resulting ID:"), c);
            c.gridx = 1; c.weightx = 1;
            p.add(idField, c);
            c.gridx = 0; c.gridy = 2; c.weightx = 0;
            p.add(new JLabel("Attributes:"), c);
            c.gridx = 1; c.weightx = 1;
            p.add(modeBox, c);
            c.gridx = 0; c.gridy = 3; c.weightx = 0;
            p.add(new JLabel("Close gaps up to:"), c);
            c.gridx = 1; c.weightx = 1;
            JPanel gapRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            gapRow.add(gapField);
            gapRow.add(new JLabel("m"));
            p.add(gapRow, c);

            int answer = JOptionPane.showConfirmDialog(owner, p, "Merge Polygons",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) return;
            proposedId = idField.getText().trim();
            mode = (PolygonMergeSplit.AttributeMode) modeBox.getSelectedItem();
            // Commas are accepted as decimal separators, so '2,5' gives 2.5. Negative values clamp
            // to 0 ('-3' gives 0), and unparseable text also gives 0.
            try { closeGaps = Math.max(0, Double.parseDouble(gapField.getText().trim().replace(',', '.'))); }
            catch (NumberFormatException ignored) { closeGaps = 0; }
        }

        if (!isInteractive()) {
            // Without a dialog the merge runs right away on this thread.
            if (beforeChange != null) beforeChange.run();
            try {
                mergePolygons(entry.getKey(), features, proposedId, mode, closeGaps);
            } catch (RuntimeException ex) {
                // A merge failure is only logged to the info area, and the method returns
                // normally.
                infoTextArea.append("\nThese polygons could not be merged: " + ex.getMessage());
            }
            return;
        }

        // The union runs in the background via PolygonTaskRunner; the result
        // is applied once it is done.
        final PolygonLayerManager.PolygonLayer layer = entry.getKey();
        // The geometries are collected on the calling thread before the task starts. The
        // background step then only sees this list and not the feature objects.
        List<Geometry> geoms = new ArrayList<>();
        for (PolygonLayerManager.PolygonFeature f : features) geoms.add(f.getGeometry());
        final String id = proposedId;
        final PolygonMergeSplit.AttributeMode attrMode = mode;
        final double gapMetres = closeGaps;
        // The task computes only the merged geometry and reports progress. beforeChange and
        // applyMergedPolygon run together in the result callback, so nothing changes unless a
        // merged geometry is delivered.
        PolygonTaskRunner.run(owner, "Merge Polygons",
                progress -> PolygonMergeSplit.mergeGeometry(geoms, gapMetres, progress),
                merged -> {
                    if (beforeChange != null) beforeChange.run();
                    applyMergedPolygon(layer, features, id, merged, attrMode);
                });
    }

    /**
     * Actual merge without a dialog — callable programmatically, without
     * gap closing. Returns the new polygon or null if nothing was merged.
     */
    public PolygonLayerManager.PolygonFeature mergePolygons(PolygonLayerManager.PolygonLayer layer,
            List<PolygonLayerManager.PolygonFeature> features,
            String newId, PolygonMergeSplit.AttributeMode mode) {
        // Delegates with a gap width of 0.
        return mergePolygons(layer, features, newId, mode, 0);
    }

    /**
     * Actual merge without a dialog — callable programmatically. Returns the
     * new polygon or null if fewer than two features (or no layer) were given.
     * Gaps narrower than {@code closeGapsMetres} — holes in the result as well
     * as cracks running in from its edge — are closed on merge.
     */
    public PolygonLayerManager.PolygonFeature mergePolygons(PolygonLayerManager.PolygonLayer layer,
            List<PolygonLayerManager.PolygonFeature> features,
            String newId, PolygonMergeSplit.AttributeMode mode,
            double closeGapsMetres) {
        PolygonLayerManager plm = networkPanel.getPolygonManager();
        // Returns null without touching data when there is no manager, no layer, or fewer than two
        // features.
        if (plm == null || layer == null || features == null || features.size() < 2) return null;
        List<Geometry> geoms = new ArrayList<>();
        for (PolygonLayerManager.PolygonFeature f : features) geoms.add(f.getGeometry());
        // The union runs synchronously on the caller's thread, without progress reporting.
        Geometry merged =
                PolygonMergeSplit.mergeGeometry(geoms, closeGapsMetres);
        // applyMergedPolygon replaces the features with the merged one, and its result is returned
        // as is.
        return applyMergedPolygon(layer, features, newId, merged, mode);
    }

}
