/*
 * Handles the polygon side of the main frame: merging and splitting polygon features, building and
 * enabling the polygon toolbar buttons, loading polygon files in the background, and exporting or
 * importing saved map views. Every polygon edit goes through the panel's polygon manager and is
 * grouped into one compound undo edit when an undo manager exists. Each edit then ends in
 * selectPolygonsAfterEdit, which selects the result and refreshes the painter cache, layer
 * controls and control state. Polygon loads pass through loadGate and share the
 * pendingPolygonLoads counter, which decides whether a new load may offer to replace layers or
 * must merge.
 */
package de.quavario.studio;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPolygons;
import de.quavario.studio.tripsLegsFromCsv.PolygonAttributeActions;
import de.quavario.studio.tripsLegsFromCsv.PolygonGeoprocessingActions;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonMergeSplit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.locationtech.jts.geom.Geometry;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    private ScenarioFilesPanel scenarioFilesPanel;
    /**
     * Disposed and reset to null after each successful polygon load.
     */
    private EditorDialogPolygons polygonsDialog = null;

    /**
     * Per-package user preferences node; it persists whether the polygon toolbar is shown across
     * sessions.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);

    private QuavaRioPanel networkPanel;
    private JTextArea infoTextArea;
    
    /**
     * Gate messages are appended only once the info text area exists, since field initializers run
     * before the area is assigned.
     */
    final LoadGate loadGate = new LoadGate(msg -> {
        if (infoTextArea != null) infoTextArea.append(msg);
    });
    
    /**
     * May be null; every recording call below checks it, so polygon edits still apply, just
     * without undo entries.
     */
    private UndoRedoManager undoRedoManager;

    /** Polygon-Werkzeugleisten-Schaltflächen, für Sichtbarkeit und (De-)Aktivierung je nach Auswahl. */
    private final List<JButton> polygonToolbarButtons = new ArrayList<>();
    /** Ob die Polygon-Geometrie-Werkzeugleiste angezeigt wird. Standardmäßig aus. */
    private boolean polygonToolbarVisible = prefs.getBoolean("polygonToolbarVisible", false);

    /** Keeps track of how many polygon background tasks are currently running. */
    private AtomicInteger pendingPolygonLoads = new AtomicInteger(0);

    /** Geometrie-Werkzeuge für Polygone, erst bei Bedarf erzeugt. */
    private PolygonGeoprocessingActions polygonTools;

    /** Replaces the given polygons of a layer by one merged polygon with combined attributes. */
    private PolygonLayerManager.PolygonFeature applyMergedPolygon(PolygonLayerManager.PolygonLayer layer,
            List<PolygonLayerManager.PolygonFeature> originals, String id,
            Geometry geometry, PolygonMergeSplit.AttributeMode attributeMode) {
        // Without a polygon manager nothing is changed and null is returned.
        PolygonLayerManager pm = networkPanel.getPolygonManager();
        if (pm == null) return null;

        // Attribute maps of all originals are combined into one map according to the chosen
        // attribute mode.
        List<Map<String, Object>> attrMaps = new ArrayList<>();
        for (PolygonLayerManager.PolygonFeature f : originals) attrMaps.add(f.getAttributes());
        Map<String, Object> mergedAttrs = PolygonMergeSplit.mergeAttributes(attrMaps, attributeMode);

        // The merged polygon takes the slot of the earliest original: originals at indices 4 and 2
        // give insertAt 2. All originals lie at or after that index, so removing them leaves index
        // 2 pointing at the same place.
        int insertAt = Integer.MAX_VALUE;
        for (PolygonLayerManager.PolygonFeature f : originals) {
            insertAt = Math.min(insertAt, layer.features.indexOf(f));
        }
        // An original not found in the layer yields -1, and an untouched MAX_VALUE would be out of
        // range; both fall back to the front of the list.
        if (insertAt < 0 || insertAt == Integer.MAX_VALUE) insertAt = 0;

        // A null or blank id falls back to the first original's id; a given id is trimmed.
        String finalId = (id != null && !id.isBlank()) ? id.trim() : originals.get(0).getId();
        PolygonLayerManager.PolygonFeature merged =
                new PolygonLayerManager.PolygonFeature(finalId, geometry, mergedAttrs);
        // The deletion and creation are recorded inside one compound edit, so a single undo
        // restores all originals.
        if (undoRedoManager != null) undoRedoManager.beginCompoundEdit(
                "Merge " + UndoRedoManager.count(originals.size(), "polygon", "polygons"));
        // The finally block closes the compound edit even if removing or adding a feature throws.
        try {
            if (undoRedoManager != null) undoRedoManager.recordPolygonDeletion(originals);
            pm.removeFeatures(originals);
            pm.addFeature(layer, merged, insertAt);
            if (undoRedoManager != null) undoRedoManager.recordPolygonCreation(List.of(merged));
        } finally {
            if (undoRedoManager != null) undoRedoManager.endCompoundEdit();
        }
        // Run after the manager changes, so the layer's index and attribute list match the new
        // feature set.
        layer.reindex();
        layer.refreshAvailableAttributes();
        // The merged polygon becomes the only selection, and the map and controls are refreshed.
        selectPolygonsAfterEdit(List.of(merged));
        infoTextArea.append("\n" + originals.size() + " polygons of layer '" + layer.name
                + "' merged into '" + finalId + "'.");
        return merged;
    }

    /**  cut the selected polygon in two across its middle. */
    public void splitSelectedPolygonAction(Component owner, Runnable beforeChange) {
        Map<PolygonLayerManager.PolygonLayer, List<PolygonLayerManager.PolygonFeature>> groups =
                selectedPolygonsByLayer();
        // Exactly one layer with exactly one selected feature is required; otherwise the hint
        // dialog appears only when interactive.
        if (groups.size() != 1 || groups.values().iterator().next().size() != 1) {
            if (isInteractive()) JOptionPane.showMessageDialog(owner,
                    "Select a single polygon to split it.", "Split Polygon", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Map.Entry<PolygonLayerManager.PolygonLayer, List<PolygonLayerManager.PolygonFeature>> e =
                groups.entrySet().iterator().next();
        // The callback runs only after the selection has been validated, just before the geometry
        // is cut.
        if (beforeChange != null) beforeChange.run();
        java.util.List<PolygonLayerManager.PolygonFeature> halves = splitPolygon(e.getKey(), e.getValue().get(0));
        // An empty result means no halves were produced (or no manager was available), and nothing
        // in the layer changed.
        if (halves.isEmpty()) JOptionPane.showMessageDialog(owner,
                "This polygon has no middle to cut through — it is too thin to be split.",
                "Split Polygon", JOptionPane.WARNING_MESSAGE);
    }

    public java.util.List<PolygonLayerManager.PolygonFeature> splitPolygon(
            PolygonLayerManager.PolygonLayer layer, PolygonLayerManager.PolygonFeature original) {
        PolygonLayerManager pm = networkPanel.getPolygonManager();
        // Missing manager, layer or feature yields an empty list and no change.
        if (pm == null || layer == null || original == null) return java.util.List.of();
        PolygonMergeSplit.Halves halves = PolygonMergeSplit.split(original.getGeometry());
        // A null result from the split means the geometry could not be cut, and the layer is left
        // untouched.
        if (halves == null) return java.util.List.of();

        // Ids of all other features are collected, leaving out the original's own id, so splitIds
        // can avoid collisions with the rest of the layer.
        Set<String> used = new HashSet<>();
        for (PolygonLayerManager.PolygonFeature f : layer.features) {
            if (f != original) used.add(f.getId());
        }
        String[] ids = PolygonMergeSplit.splitIds(original.getId(), used);

        // Each half gets its own LinkedHashMap copy of the attributes, keeping their order, so
        // editing one half's attributes does not touch the other.
        PolygonLayerManager.PolygonFeature first = new PolygonLayerManager.PolygonFeature(
                ids[0], halves.first(), new LinkedHashMap<>(original.getAttributes()));
        PolygonLayerManager.PolygonFeature second = new PolygonLayerManager.PolygonFeature(
                ids[1], halves.second(), new LinkedHashMap<>(original.getAttributes()));

        // The halves fill the original's slot in order: an original at index 3 gives first at 3
        // and second at 4 after removal.
        int insertAt = layer.features.indexOf(original);
        if (insertAt < 0) insertAt = 0;
        // Removal and the two additions form one compound edit, so one undo brings the original
        // back.
        if (undoRedoManager != null) undoRedoManager.beginCompoundEdit(
                "Split polygon " + original.getId());
        try {
            if (undoRedoManager != null)
                undoRedoManager.recordPolygonDeletion(java.util.List.of(original));
            pm.removeFeatures(java.util.List.of(original));
            pm.addFeature(layer, first, insertAt);
            pm.addFeature(layer, second, insertAt + 1);
            if (undoRedoManager != null)
                undoRedoManager.recordPolygonCreation(java.util.List.of(first, second));
        } finally {
            if (undoRedoManager != null) undoRedoManager.endCompoundEdit();
        }
        layer.reindex();
        layer.refreshAvailableAttributes();
        // Both halves are selected so they can be styled or edited right away.
        selectPolygonsAfterEdit(java.util.List.of(first, second));
        infoTextArea.append("\nPolygon '" + original.getId() + "' split into '" + ids[0]
                + "' and '" + ids[1] + "'.");
        return java.util.List.of(first, second);
    }

    public PolygonGeoprocessingActions polygonTools() {
        // Created lazily on first use, with this frame passed to it.
        if (polygonTools == null) polygonTools = new PolygonGeoprocessingActions(this);
        return polygonTools;
    }

    private List<JButton> polygonAttributeToolbarButtons() {
        // A new attribute-actions helper is built on each call, bound to the current network
        // panel.
        PolygonAttributeActions attrs = new PolygonAttributeActions(networkPanel);

        // On click, the user first picks a target layer, then counts run with notifyDataChanged as
        // the completion callback.
        JButton countInZones = PolygonGeoprocessingActions.button(new PolygonGeoprocessingActions.Tool(
                "Count in Zones...",
                "Count activities, facilities, stops, departures, network length, nodes, polygons or XY-time points in each polygon of a layer, into a new column",
                "count_in_zones.svg",
                () -> attrs.countInZones(attrs.chooseTarget(this, "Count in Zones"), this, null, this::notifyDataChanged)));
        // This client property is the key that updatePolygonToolbarButtons switches on to choose
        // the enable rule.
        countInZones.putClientProperty("polygonTool", "count_in_zones.svg");

        // The Join button opens this popup, offering a polygon layer or a CSV table as the source.
        JPopupMenu joinMenu = new JPopupMenu();
        JMenuItem joinPolygon = new JMenuItem("Join with Polygon Layer…");
        joinPolygon.addActionListener(e -> attrs.joinWithLayer(attrs.chooseTarget(this, "Join"), this, null, this::notifyDataChanged));
        JMenuItem joinCsv = new JMenuItem("Join with CSV Table…");
        joinCsv.addActionListener(e -> attrs.joinWithCsv(attrs.chooseTarget(this, "Join"), this, null, this::notifyDataChanged));
        joinMenu.add(joinPolygon);
        joinMenu.add(joinCsv);

        // holder so the button's own action can open the menu below it
        JButton[] joinButton = new JButton[1];
        // The lambda reads joinButton[0] at click time, after it is assigned, and shows the menu
        // at the button's lower-left corner (y = its height).
        joinButton[0] = PolygonGeoprocessingActions.button(new PolygonGeoprocessingActions.Tool(
                "Join...",
                "Take over columns of another polygon layer or a CSV table, matched by a key column (e.g. the zone id)",
                "join_layers.svg",
                () -> joinMenu.show(joinButton[0], 0, joinButton[0].getHeight())));
        joinButton[0].putClientProperty("polygonTool", "join_layers.svg");

        // Both buttons are returned in a fixed, immutable list.
        return List.of(countInZones, joinButton[0]);
    }

    public void setPolygonToolbarVisible(boolean visible) {
        this.polygonToolbarVisible = visible;
        // Stored in preferences, so the choice survives restarts.
        prefs.putBoolean("polygonToolbarVisible", visible);
        for (JButton b : polygonToolbarButtons) b.setVisible(visible);
        // The first button's container is revalidated and repainted, so the layout opens or closes
        // the space the buttons take.
        if (!polygonToolbarButtons.isEmpty()) {
            Container parent = polygonToolbarButtons.get(0).getParent();
            if (parent != null) {
                parent.revalidate();
                parent.repaint();
            }
        }
    }

    public boolean isPolygonToolbarVisible() {
        return polygonToolbarVisible;
    }

    /**  keeps the polygon buttons in step with the current selection. without a polygon
     * or a suitable selection they are disabled, with a tooltip on why. */
    private void updatePolygonToolbarButtons() {
        // Nothing to do before any toolbar button has been registered.
        if (polygonToolbarButtons.isEmpty()) return;
        SelectionModel sm = networkPanel.getSelectionModel();
        PolygonLayerManager pm = networkPanel.getPolygonManager();
        boolean anyPolygon = pm != null && pm.hasFeatures();
        int nSelPoly = sm.getSelectedPolygons().size();
        // Grouping by layer tells merge and split whether the selection stays within one layer;
        // with no manager the map is empty.
        Map<PolygonLayerManager.PolygonLayer, List<PolygonLayerManager.PolygonFeature>> groups =
                pm == null ? Map.of() : pm.groupSelectedByLayer(sm.getSelectedPolygons());
        boolean oneLayer = groups.size() == 1;
        boolean hasSelectedLinks = !sm.getSelectedLinks().isEmpty();
        boolean hasSelectedRoutes = !sm.getSelectedTransitRoutes().isEmpty();
        boolean hasSelectedStops = !sm.getSelectedStopFacilities().isEmpty();
        boolean hasSelectedDrt = !sm.getSelectedDrtStops().isEmpty();
        boolean hasSelectedNodes = !sm.getSelectedNodes().isEmpty();
        boolean hasSelectedFacilities = !sm.getSelectedFacilities().isEmpty();
        // Buffering accepts any selected link, route, stop, DRT stop, node, facility or polygon.
        boolean canBuffer = nSelPoly > 0 || hasSelectedLinks || hasSelectedRoutes || hasSelectedStops
                || hasSelectedDrt || hasSelectedNodes || hasSelectedFacilities;

        // Each button's icon key picks its rule. A null reason enables the button, and a non-null
        // reason disables it and explains why.
        for (JButton b : polygonToolbarButtons) {
            String icon = (String) b.getClientProperty("polygonTool");
            String reason;
            switch (icon) {
                // Two polygons from two layers give groups.size() 2 and the "different layers"
                // text; a single selected polygon gives "at least two".
                case "merge_polygons.svg": reason = (nSelPoly < 2 || !oneLayer)
                        ? (groups.size() > 1 ? "The selected polygons belong to different polygon layers."
                                : "Select at least two polygons of one layer.") : null; break;
                case "split_polygon.svg": reason = (nSelPoly != 1 || !oneLayer) ? "Select a single polygon." : null; break;
                // Subtract only needs two selected polygons; no same-layer check is made here.
                case "subtract_polygons.svg": reason = nSelPoly < 2
                        ? "Select the polygon to cut from first, then the polygon(s) to cut out of it."
                        : null; break;
                // Count and join only need some polygon to be loaded.
                case "count_in_zones.svg":
                case "join_layers.svg": reason = anyPolygon ? null : "No polygons loaded."; break;
                case "buffer_polygons.svg": reason = canBuffer ? null
                        : "Select links, transit routes, stops, nodes, facilities or polygons first."; break;
                case "select_inside_polygon.svg": reason = nSelPoly > 0 ? null : "Select one or more polygons first."; break;
                // Any other tool key needs at least one loaded polygon.
                default: reason = anyPolygon ? null : "No polygons loaded."; break;
            }
            // The original tooltip is saved on the first pass, so later updates start from it
            // rather than stacking reasons.
            if (b.getClientProperty("baseTooltip") == null) b.putClientProperty("baseTooltip", b.getToolTipText());
            String base = (String) b.getClientProperty("baseTooltip");
            b.setEnabled(reason == null);
            // The reason is added as an italic line before the closing html tag of the saved
            // tooltip.
            b.setToolTipText(reason == null ? base : base.replace("</html>", "<br><i>" + reason + "</i></html>"));
        }
    }

    /** Checkbox for showing the Polygon Geometry Tools (merge, split, ... , join) in the toolbar. */
    private JCheckBoxMenuItem polygonToolbarMenuItem(String label, JMenu viewRoot) {
        // Starts from the current field value.
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, polygonToolbarVisible);
        item.addActionListener(e -> setPolygonToolbarVisible(item.isSelected()));
        // Re-syncs the checkbox every time the View menu opens, since setPolygonToolbarVisible can
        // be called from elsewhere.
        viewRoot.addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) { item.setSelected(polygonToolbarVisible); }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }
        });
        item.setToolTipText("Show the polygon Geometry Tools (merge, split, subtract, dissolve, overlay, buffer, "
                + "simplify, select inside, count in zones, join) as buttons in the toolbar.");
        return item;
    }

    /** shared hook for the polygon geometry tools: syncs the polygon layer keys, selects the
     * result for immediate styling, and refreshes dependent panels. */
    public void polygonsChangedByTool(List<PolygonLayerManager.PolygonFeature> result) {
        // Layer keys are synced before the result is selected and the panels refresh.
        syncPolygonLayerKeys();
        // A null result is treated as empty, which simply clears the selection.
        selectPolygonsAfterEdit(result == null ? List.of() : result);
    }

    private void selectPolygonsAfterEdit(List<PolygonLayerManager.PolygonFeature> result) {
        SelectionModel sm = networkPanel.getSelectionModel();
        // The old selection is cleared and listeners are notified once, after all result features
        // are added.
        sm.clearSelection();
        for (PolygonLayerManager.PolygonFeature f : result) sm.addPolygonToSelection(f);
        sm.notifyListener();
        // The polygon cache is dropped before onDataChanged and repaint, so changed geometries are
        // redrawn.
        networkPanel.getPainter().invalidatePolygonCache();
        networkPanel.onDataChanged();
        rebuildLayerControls();
        // Controls are enabled or disabled by whether any editable data remains.
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
    }

    /** Convenience overload without callback. */
    public void loadPolygonsFile(File polyFile) {
        loadPolygonsFile(polyFile, null);
    }

    public void loadPolygonsFile(File polyFile, Runnable onComplete) {
        // The actual load is handed to loadGate with the POLYGONS kind and a label.
        loadGate.run(LoadGate.Kind.POLYGONS, "Polygons " + polyFile.getName(),
                () -> loadPolygonsFileNow(polyFile, onComplete));
    }

    private void loadPolygonsFileNow(File polyFile, Runnable onComplete) {
        // Action 0 merges into existing layers; action 1 is a fresh load, which also replaces
        // layers when clearExisting is set.
        int action = 0; // 0 = Merge, 1 = Load / Replace
        boolean clearExisting = false;
        boolean anyLayerExists = networkPanel.getPolygonManager() != null
                && networkPanel.getPolygonManager().hasFeatures();
        boolean anyTaskRunning = pendingPolygonLoads.get() > 0;

        // Empty manager and no running load: plain load. A running load always forces merge, so it
        // cannot be cleared mid-load. Otherwise the user is asked.
        if (!anyLayerExists && !anyTaskRunning) {

            // Nothing loaded and no tasks running: plain load, no dialog.
            action = 1;

        } else if (anyTaskRunning) {

            // Background tasks are running: enforce MERGE without a dialog.
            action = 0;

        } else {
            // Layers exist and no active tasks: ask whether to merge or replace.
            JPanel p = new JPanel(new GridLayout(0, 1, 5, 5));
            p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            JLabel label = new JLabel("Polygons are already loaded. How to proceed?");
            JRadioButton rbMerge = new JRadioButton("Add as new layer", true);
            JRadioButton rbReplace = new JRadioButton("Replace all existing layers");
            ButtonGroup group = new ButtonGroup();
            group.add(rbMerge);
            group.add(rbReplace);

            p.add(label);
            p.add(rbMerge);
            p.add(rbReplace);

            // Merge is preselected; only OK with Replace selected clears the existing layers.
            int choice = JOptionPane.showConfirmDialog(
                    this, p, "Load Polygons Option",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE
            );

            // If canceled, notify callback and return
            if (choice == JOptionPane.CANCEL_OPTION
                    || choice == JOptionPane.CLOSED_OPTION) {
                if (onComplete != null) {
                    onComplete.run();
                }
                return;
            }

            if (rbReplace.isSelected()) {
                action = 1;
                clearExisting = true;
            }
        }

        // Proceed with clearing logic
        if (clearExisting) {
            // Clearing the manager, syncing layer keys and dropping file entries keep the map,
            // layer list and file panel consistent.
            networkPanel.getPolygonManager().clear();
            syncPolygonLayerKeys();
            // clear GUI file panel records
            if (scenarioFilesPanel != null) {
                // Keys are collected first and removed afterwards, so the loaded-files key set is
                // not changed while it is being iterated.
                List<String> keysToRemove = new ArrayList<>();
                for (String k : scenarioFilesPanel.getLoadedFiles().keySet()) {
                    // This matches the "Polygons (" prefix that done() uses when registering a
                    // loaded file.
                    if (k != null && k.startsWith("Polygons (")) {
                        keysToRemove.add(k);
                    }
                }
                for (String k : keysToRemove) {
                    scenarioFilesPanel.removeFile(k);
                }
            }
            rebuildLayerControls();
            networkPanel.repaint();
        }

        // Determine context for the progress frame title
        String opVerb = (action == 0) ? "Merging" : "Loading";

        infoTextArea.append("\n" + opVerb + " polygons from: " + polyFile.getName() + "...");

        // Increment pending counter
        pendingPolygonLoads.incrementAndGet();

        // === PROGRESS UI ===
        JDialog progressDialog = new JDialog(this, opVerb + " Polygons", false);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        JLabel lblMsg = new JLabel("Reading Data...");
        JButton cancelBtn = new JButton("Cancel");

        JPanel pInfo = new JPanel(new BorderLayout(10, 10));
        pInfo.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        pInfo.add(lblMsg, BorderLayout.NORTH);
        pInfo.add(bar, BorderLayout.CENTER);

        JPanel pBtn = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pBtn.add(cancelBtn);
        pInfo.add(pBtn, BorderLayout.SOUTH);

        progressDialog.add(pInfo);
        progressDialog.pack();
        // Enforces a minimum width of 400 while keeping the packed height.
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
        progressDialog.setLocationRelativeTo(this);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // === WORKER ===
        SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs off the event thread; progress text is published, and cancellation is
                // polled through isCancelled.
                networkPanel.getPolygonManager().loadPolygonFile(
                        polyFile,
                        false,
                        msg -> publish(msg),
                        this::isCancelled
                );
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String msg : chunks) {
                    if (msg.startsWith("WARNING")) {
                        infoTextArea.append("\n" + msg + "\n");
                    } else {
                        lblMsg.setText(msg);
                    }
                }
            }

            @Override
            protected void done() {
                // Decrement pending counter
                pendingPolygonLoads.decrementAndGet();

                progressDialog.dispose();

                try {
                    // On cancel, get() is skipped and nothing is registered, but the finally block
                    // still runs onComplete.
                    if (isCancelled()) {
                        infoTextArea.append("\nPolygon " + opVerb.toLowerCase() + " cancelled by user.");
                        return;
                    }
                    if (polygonsDialog != null) {
                        polygonsDialog.dispose();
                        polygonsDialog = null;
                    }
                    get(); // check for exceptions
                    syncPolygonLayerKeys();

                    // Total counts features across all layers, not only the new file.
                    int count = networkPanel.getPolygonManager()
                            .getFeatures().size();

                    infoTextArea.append(
                            "\nPolygon layer added successfully. Total features: " + count
                    );

                    if (scenarioFilesPanel != null) {
                        // The extension is the text after the last dot, uppercased:
                        // "zones.geojson" gives the key "Polygons (GEOJSON) - zones.geojson". A
                        // name without a dot uses the whole name uppercased.
                        String extension = polyFile.getName()
                                .substring(polyFile.getName().lastIndexOf('.') + 1)
                                .toUpperCase();

                        scenarioFilesPanel.setFile(
                                "Polygons (" + extension + ") - " + polyFile.getName(),
                                polyFile
                        );
                    }

                    rebuildLayerControls();
                    setControlsEnabled(editNetworkHasData());
                    networkPanel.repaint();

                } catch (Exception e) {
                    e.printStackTrace();
                    Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                    String errorMsg =
                            "Error loading polygons: " + cause.getMessage();
                    infoTextArea.append("\n" + errorMsg);
                    JOptionPane.showMessageDialog(
                            QuavaRioGuiApp.this,
                            errorMsg,
                            "Load Error",
                            JOptionPane.ERROR_MESSAGE
                    );
                } finally {
                    // onComplete runs on success, cancel and failure alike.
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }
        };

        // cancel(true) may interrupt the worker thread. The button is disabled so cancel is
        // requested only once.
        cancelBtn.addActionListener(e -> {
            worker.cancel(true);
            cancelBtn.setEnabled(false);
            lblMsg.setText("Cancelling...");
        });

        // The worker is tracked by the gate before it starts; the dialog is shown after execute,
        // and since it is modeless this call does not block.
        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }

    private void saveViewsToFile() {
        // With no saved views, the user is told so and no file dialog opens.
        if (getMapViewsPanel().getViews().isEmpty()) {
            JOptionPane.showMessageDialog(this, "There are no saved views to export.", "Export Views", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        JFileChooser fileChooser = createFileChooser();
        fileChooser.setDialogTitle("Save Views to File...");
        fileChooser.setFileFilter(new FileNameExtensionFilter("QuavaRio Views (*.msv)", "msv"));
        fileChooser.setSelectedFile(new File("my-views.msv"));

        int userSelection = fileChooser.showSaveDialog(this);

        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToSave = fileChooser.getSelectedFile();
            // The .msv suffix is checked case-insensitively and appended if missing: "views"
            // becomes "views.msv", while "A.MSV" is kept as is.
            if (!fileToSave.getName().toLowerCase().endsWith(".msv")) {
                fileToSave = new File(fileToSave.getParentFile(), fileToSave.getName() + ".msv");
            }

            // Any answer other than Yes cancels the save and leaves the existing file as it is.
            if (fileToSave.exists()) {
                int choice = JOptionPane.showConfirmDialog(
                        this,
                        "The file \"" + fileToSave.getName() + "\" already exists.\nDo you want to overwrite it?",
                        "Confirm Overwrite",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE
                );
                if (choice != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // Views are written with Java serialization as an ArrayList copy; the stream is closed
            // by try-with-resources.
            try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileToSave), 8192))) {
                oos.writeObject(new ArrayList<>(getMapViewsPanel().getViews()));
                JOptionPane.showMessageDialog(this, "Views saved successfully to:\n" + fileToSave.getAbsolutePath(), "Save Successful", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, "Error saving views: " + ex.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void loadViewsFromFileDialog() {
        // Only the file choice is made here; reading the file is left to loadViewsFromFile.
        JFileChooser fileChooser = createFileChooser();
        fileChooser.setDialogTitle("Load Views from File");
        fileChooser.setFileFilter(new FileNameExtensionFilter("QuavaRio Views (*.msv)", "msv"));

        int userSelection = fileChooser.showOpenDialog(this);
        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToLoad = fileChooser.getSelectedFile();
            loadViewsFromFile(fileToLoad);
        }
    }

}
