package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Attribute operations on a polygon layer:
 * {@linkplain #countInZones(PolygonLayerManager.PolygonLayer, Component, Runnable, Runnable)
 * count elements per zone},
 * {@linkplain #joinWithLayer(PolygonLayerManager.PolygonLayer, Component, Runnable, Runnable)
 * join the attributes of another polygon layer} and
 * {@linkplain #joinWithCsv(PolygonLayerManager.PolygonLayer, Component, Runnable, Runnable)
 * join a CSV table}.
 * <p>
 * This class holds neither selection nor status state, so all actions are driven by the
 * target layer passed in. They write only attributes, never geometry, and record one undo
 * snapshot before each edit.
 * <p>
 * The matching itself is the headless {@link PolygonAttributeJoin}. After each action the
 * target layer's available attributes are refreshed, so the new columns show up as real
 * attributes.
 */
public final class PolygonAttributeActions {

    private final QuavaRioPanel panel;

    public PolygonAttributeActions(QuavaRioPanel panel) {
        this.panel = panel;
    }

    private QuavaRioGuiApp app() {
        return panel.getAppReference();
    }

    /**
     * Picks the target polygon layer. When only one layer with polygons is loaded that layer
     * is used silently; otherwise a dialog preselects the layer of the current selection
     * (falling back to the active layer).
     */
    public PolygonLayerManager.PolygonLayer chooseTarget(Component owner, String title) {
        List<PolygonLayerManager.PolygonLayer> layers = new ArrayList<>();
        PolygonLayerManager manager = panel.getPolygonManager();
        if (manager != null) {
            for (PolygonLayerManager.PolygonLayer l : Layer.inTabOrder(manager.getLayers())) {
                if (!l.features.isEmpty()) {
                    layers.add(l);
                }
            }
        }
        if (layers.isEmpty()) {
            inform(owner, "No polygon layer with polygons is loaded.", title);
            return null;
        }
        if (layers.size() == 1) {
            return layers.get(0);
        }
        PolygonLayerManager.PolygonLayer start = null;
        for (PolygonLayerManager.PolygonLayer l
                : manager.groupSelectedByLayer(panel.getSelectionModel().getSelectedPolygons()).keySet()) {
            if (layers.contains(l)) {
                start = l;
                break;
            }
        }
        // The active layer is offered only if it is in the candidate list, since a layer with no
        // polygons must never be preselected.
        if (start == null && layers.contains(manager.getActiveLayer())) {
            start = manager.getActiveLayer();
        }
        JComboBox<PolygonLayerManager.PolygonLayer> box = new JComboBox<>(layers.toArray(new PolygonLayerManager.PolygonLayer[0]));
        box.setSelectedItem(start != null ? start : layers.get(0));
        int choice = JOptionPane.showConfirmDialog(owner, new Object[]{"Polygon layer (zones):", box},
                title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return choice == JOptionPane.OK_OPTION ? (PolygonLayerManager.PolygonLayer) box.getSelectedItem() : null;
    }

    // --- 0) Count elements per zone ------------------------------------------------------

    /**
     * Asks which data to count and writes the result as a new or overwritten column on every
     * polygon of the target layer.
     * <p>
     * The counting runs on a {@link SwingWorker}; the snapshot is taken once on the EDT
     * before the attributes are written, so the action lands as one undo step.
     */
    public void countInZones(PolygonLayerManager.PolygonLayer target, Component owner,
                             Runnable onBusy, Runnable onDone) {
        if (target == null) {
            return;
        }
        if (target.features.isEmpty()) {
            inform(owner, "This layer has no polygons.", "Count in Zones");
            return;
        }
        List<PolygonCountDialog.Source> sources = PolygonCountDialog.sources(panel, target);
        if (sources.isEmpty()) {
            inform(owner, "Nothing to count: load a population, facilities, a transit schedule, "
                    + "a network, XY-time data or another polygon layer first.", "Count in Zones");
            return;
        }
        PolygonCountDialog.Config cfg = PolygonCountDialog.show(window(owner), target, sources);
        if (cfg == null) {
            return;
        }
        // Snapshot the target's polygons now, on the EDT, for the background pass.
        List<PolygonLayerManager.PolygonFeature> zones = new ArrayList<>(target.features);
        owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<double[], Void>() {
            @Override
            protected double[] doInBackground() {
                return PolygonCountDialog.compute(cfg, zones);
            }

            @Override
            protected void done() {
                // The cursor is reset before get(), so it is restored even when counting fails.
                owner.setCursor(Cursor.getDefaultCursor());
                final double[] sums;
                try {
                    sums = get();
                } catch (Exception ex) {
                    // get() wraps worker failures in an ExecutionException, so the cause is
                    // unwrapped to show the real error.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    JOptionPane.showMessageDialog(owner, "Counting failed: " + cause,
                            "Count in Zones", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String message = applyCount(target, zones, sums, cfg, onBusy);
                if (onDone != null) {
                    onDone.run();
                }
                inform(owner, message, "Count in Zones");
            }
        }.execute();
    }

    /**
     * Writes the counts as column values on the zones still present in the layer and returns
     * the status message. The column's value type is registered with
     * {@link EditorDialogPolygons}, so an integral count lands as {@link Integer}.
     */
    String applyCount(PolygonLayerManager.PolygonLayer target,
                      List<PolygonLayerManager.PolygonFeature> zones, double[] sums,
                      PolygonCountDialog.Config cfg, Runnable onBusy) {
        // Membership is by identity, not equals, so a zone counts as still present only if that
        // same feature object is still in the layer, even when another feature compares equal to
        // it.
        Set<PolygonLayerManager.PolygonFeature> still = Collections.newSetFromMap(new IdentityHashMap<>());
        still.addAll(target.features);
        List<PolygonLayerManager.PolygonFeature> kept = new ArrayList<>();
        for (PolygonLayerManager.PolygonFeature z : zones) {
            if (still.contains(z)) {
                kept.add(z);
            }
        }
        if (onBusy != null) {
            onBusy.run();
        }
        // The undo snapshot covers only the surviving zones and is taken before any attribute is
        // written, so undo restores exactly the values this count overwrites.
        app().getUndoRedoManager().recordStateBeforeEdit(kept);
        boolean integral = cfg.source().kind().integral;
        double total = 0d;
        int nonZero = 0;
        // The sums and zones lists are parallel: sums[i] belongs to zones.get(i), the list
        // captured on the EDT before the worker started.
        for (int i = 0; i < sums.length; i++) {
            if (!still.contains(zones.get(i))) {
                continue; // removed from the layer during the count
            }
            double v = sums[i];
            total += v;
            if (v != 0d) {
                nonZero++;
            }
            // Integral sources are rounded to an Integer, for example 4.6 becomes 5. Others keep
            // three decimals, for example 2.34567 becomes 2.346.
            zones.get(i).getAttributes().put(cfg.column(),
                    integral ? (Object) (Integer) (int) Math.round(v) : (Double) (Math.round(v * 1000d) / 1000d));
        }
        // The column type is registered after the values are written, so the editor reads the
        // column as Integer or Double rather than guessing from the values.
        EditorDialogPolygons.setColumnClass(cfg.column(), integral ? Integer.class : Double.class);
        attributesChanged(target);
        // Locale.ROOT keeps the decimal point fixed, for example 12.5 prints as "12.500" in every
        // locale.
        String totalText = integral ? String.valueOf(Math.round(total))
                : String.format(Locale.ROOT, "%.3f", total);
        return "Column '" + cfg.column() + "': " + totalText + " in total, in " + nonZero + " of "
                + kept.size() + " polygons.";
    }

    // --- 1) Join attributes of an adjacent layer -----------------------------------------

    /**
     * Joins the attribute table of another loaded polygon layer onto {@code target}: every
     * polygon whose key matches the key of a polygon of the other layer receives that
     * polygon's mapped columns. The whole join is one undoable edit.
     */
    public void joinWithLayer(PolygonLayerManager.PolygonLayer target, Component owner,
                              Runnable onBusy, Runnable onDone) {
        if (target == null) {
            return;
        }
        List<PolygonJoinDialog.LayerSource> candidates = new ArrayList<>();
        // Candidate layers may be empty. In that case the join simply matches nothing and clears
        // the mapped columns.
        for (PolygonLayerManager.PolygonLayer l : Layer.inTabOrder(panel.getPolygonManager().getLayers())) {
            if (l != target) {
                candidates.add(new PolygonJoinDialog.LayerSource(l));
            }
        }
        if (candidates.isEmpty()) {
            inform(owner, "There is no other polygon layer to join with.", "Join");
            return;
        }
        applyJoin(target, PolygonJoinDialog.show(window(owner), target, candidates), owner, onBusy, onDone);
    }

    // --- 2) Join a CSV table --------------------------------------------------------------

    /** Like {@link #joinWithLayer} but the other table is a plain CSV/TSV file of attribute rows. */
    public void joinWithCsv(PolygonLayerManager.PolygonLayer target, Component owner,
                            Runnable onBusy, Runnable onDone) {
        if (target == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser(app().getWorkingDirectory());
        chooser.setDialogTitle("Join with CSV Table");
        chooser.setFileFilter(new FileNameExtensionFilter(
                "CSV / text table (*.csv, *.tsv, *.txt)", "csv", "tsv", "txt"));
        if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        PolygonCsvTable table;
        try {
            table = PolygonCsvTable.read(file.toPath());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(owner, "Could not read " + file.getName() + ":\n" + ex.getMessage(),
                    "Join", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A file with only a header would leave every polygon unmatched and strip its mapped
        // columns, so the join is refused here instead.
        if (table.rows().isEmpty()) {
            JOptionPane.showMessageDialog(owner, file.getName() + " has a header but no rows.",
                    "Join", JOptionPane.WARNING_MESSAGE);
            return;
        }
        applyJoin(target, PolygonJoinDialog.show(window(owner), target,
                List.of(new PolygonJoinDialog.CsvSource(file.getName(), table))), owner, onBusy, onDone);
    }

    /** Runs the confirmed join and reports the outcome in one message. */
    private void applyJoin(PolygonLayerManager.PolygonLayer target, PolygonJoinDialog.Config cfg,
                           Component owner, Runnable onBusy, Runnable onDone) {
        if (cfg == null) {
            return;
        }
        PolygonAttributeJoin.Result r = applyJoin(target, cfg, onBusy);
        if (onDone != null) {
            onDone.run();
        }
        boolean csv = cfg.source() instanceof PolygonJoinDialog.CsvSource;
        StringBuilder msg = new StringBuilder()
                .append(r.matched()).append(" of ").append(target.features.size())
                .append(" polygons joined with '").append(cfg.source().name()).append("'.");
        if (r.unmatched() > 0) {
            msg.append("\n").append(r.unmatched()).append(" without a partner — their new columns are empty.");
        }
        if (r.duplicateKeys() > 0) {
            msg.append("\n").append(r.duplicateKeys()).append(csv
                    ? " rows of the table" : " polygons of the other layer").append(" repeated a key and were ignored.");
        }
        // The join has already been applied by this point. Only the report is suppressed in
        // headless runs.
        if (!QuavaRioGuiApp.isInteractive()) {
            return;
        }
        JOptionPane.showMessageDialog(owner, msg.toString(), "Join",
                r.matched() == 0 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Applies a confirmed join: records one undo snapshot, copies the mapped columns onto
     * every target polygon, registers the new columns' types on the class-level
     * {@link EditorDialogPolygons} map, then refreshes the layer's attributes and marks it
     * modified.
     */
    PolygonAttributeJoin.Result applyJoin(PolygonLayerManager.PolygonLayer target,
                                          PolygonJoinDialog.Config cfg, Runnable onBusy) {
        // The layer's features are copied once, so the undo snapshot and the join see the same
        // polygon list.
        List<PolygonLayerManager.PolygonFeature> all = new ArrayList<>(target.features);
        if (onBusy != null) {
            onBusy.run();
        }
        // The snapshot is recorded before the join, because the join also removes columns on
        // unmatched polygons and undo must restore them.
        app().getUndoRedoManager().recordStateBeforeEdit(all);

        PolygonAttributeJoin.Result r;
        if (cfg.source() instanceof PolygonJoinDialog.CsvSource s) {
            r = PolygonAttributeJoin.joinRows(all, cfg.targetKey(), s.table().rows(),
                    cfg.sourceKey(), cfg.columns());
            for (Map.Entry<String, String> c : cfg.columns().entrySet()) {
                // Column types come from the CSV's detected types, and a column without a detected
                // type becomes String.
                EditorDialogPolygons.setColumnClass(c.getValue(), s.table().types().getOrDefault(c.getKey(), String.class));
            }
        } else {
            PolygonLayerManager.PolygonLayer src =
                    ((PolygonJoinDialog.LayerSource) cfg.source()).layer();
            r = PolygonAttributeJoin.join(all, cfg.targetKey(), src.features,
                    cfg.sourceKey(), cfg.columns());
            for (Map.Entry<String, String> c : cfg.columns().entrySet()) {
                // A layer source only carries over a type that is already registered for the
                // source column, and otherwise the target column's type is left unchanged.
                Class<?> t = EditorDialogPolygons.columnClass(c.getKey());
                if (t != null) {
                    EditorDialogPolygons.setColumnClass(c.getValue(), t);
                }
            }
        }
        attributesChanged(target);
        return r;
    }

    /** After attributes have changed: refresh the cached attribute set, mark the layer modified and redraw. */
    void attributesChanged(PolygonLayerManager.PolygonLayer layer) {
        layer.refreshAvailableAttributes();
        panel.getPolygonManager().markModified(layer);
        panel.getPainter().invalidatePolygonCache();
        panel.repaint();
    }

    private static Window window(Component owner) {
        // If the owner is itself a window it is used directly; otherwise its enclosing window is
        // used, which may be null.
        return owner instanceof Window w ? w : SwingUtilities.getWindowAncestor(owner);
    }

    /** Modal notice in interactive sessions; silent in headless runs. */
    private static void inform(Component owner, String message, String title) {
        if (!QuavaRioGuiApp.isInteractive()) {
            return;
        }
        JOptionPane.showMessageDialog(owner, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
