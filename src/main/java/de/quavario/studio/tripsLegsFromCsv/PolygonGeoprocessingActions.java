/*
 * Turns the polygon operations into menu and toolbar actions: tools() builds one list of Tool
 * records, and button() and geometryToolsMenu() wrap each record's Runnable. Each action reads the
 * current selection and polygon layers, asks for parameters in a Form dialog, then hands
 * PolygonTaskRunner two lambdas. The first lambda only computes geometries. The second runs the
 * beforeChange hook and then changes the model through an apply method, which records undo, edits
 * the PolygonLayerManager, re-indexes layers and calls app.polygonsChangedByTool. When the app is
 * not interactive, inform() shows nothing and Form.ask() returns false, so every action that needs
 * a dialog stops before computing.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.SelectionModel;
import de.quavario.studio.UndoRedoManager;
import de.quavario.studio.transit.TransitManager;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;

/**
 * The wrappers around {@link PolygonGeoprocessing} and {@link PolygonMergeSplit}
 * that appear in the UI: the <b>Geometry Tools</b> menu and the toolbar
 * buttons share one list of {@link Tool tools}.
 * <p>
 * This class collects what the operations need from the GUI (the selection,
 * the layers), runs the heavy step via {@link PolygonTaskRunner}, and then
 * applies the result like any other edit: undo, spatial index, attribute
 * columns and rendering included.
 */
public final class PolygonGeoprocessingActions {

    /**
     * Reached through app for the undo manager, the info text and the change notification after
     * every edit.
     */
    private final QuavaRioGuiApp app;
    /**
     * The network panel is fetched once, in the constructor. Selection, polygon manager,
     * interaction handler and networks are all read through this one instance.
     */
    private final QuavaRioPanel panel;

    public PolygonGeoprocessingActions(QuavaRioGuiApp app) {
        this.app = app;
        this.panel = app.getNetworkPanel();
    }

    // ==================== Tools: the one list both menus show ====================

    /**
     * An operation as shown in the menu and as a toolbar button: label, tooltip
     * and the icon it uses.
     */
    public record Tool(String label, String tooltip, String icon, Runnable action) {}

    /**
     * Builds the tools. The actions read the state present when they run, not
     * when the list was built.
     *
     * @param preferredLayer the layer the attribute dialogs should start on
     * @param beforeChange   run before a change is applied
     */
    public List<Tool> tools(Supplier<PolygonLayerManager.PolygonLayer> preferredLayer, Component owner,
            Runnable beforeChange) {
        // A null supplier becomes one that yields null, so startLayer falls back to the selection,
        // the active layer or the first layer. A null hook becomes a no-op, so the actions can
        // call before.run() without null checks.
        Supplier<PolygonLayerManager.PolygonLayer> layer = preferredLayer == null ? (() -> null) : preferredLayer;
        Runnable before = beforeChange == null ? (() -> {}) : beforeChange;
        // The order of this list is the order of the menu items and the toolbar buttons. The layer
        // suppliers are called inside the lambdas, so each dialog starts on the layer that is
        // preferred at the moment of the click.
        return List.of(
                new Tool("Select Elements Inside Selected Polygons",
                        "Select everything visible on the map that lies inside the selected polygons — "
                                + "links, nodes, stops, facilities, activities, other polygons …",
                        "select_inside_polygon.svg",
                        () -> selectInsideSelectedPolygonsAction(owner)),
                new Tool("Merge Selected Polygons...",
                        "Merge the selected polygons of one layer into one polygon",
                        "merge_polygons.svg",
                        () -> app.mergeSelectedPolygonsAction(owner, before)),
                new Tool("Split Selected Polygon",
                        "Split the one selected polygon in the middle into two halves",
                        "split_polygon.svg",
                        () -> app.splitSelectedPolygonAction(owner, before)),
                new Tool("Subtract From First Selected Polygon",
                        "Cut the other selected polygons out of the polygon selected first "
                                + "(polygon A minus polygon B). The others stay as they are.",
                        "subtract_polygons.svg",
                        () -> subtractFromFirstSelectedAction(owner, before)),
                new Tool("Dissolve by Attribute...",
                        "Merge all polygons with the same value of an attribute into one, "
                                + "e.g. neighbourhoods into districts, and add up their numbers",
                        "dissolve_polygons.svg",
                        () -> dissolveAction(layer.get(), owner, before)),
                new Tool("Overlay Layers (Clip, Difference, Intersection, Union)...",
                        "Combine two polygon layers into a new one: "
                                + "cut to an area, remove an area, or intersect them",
                        "overlay_polygons.svg",
                        () -> overlayAction(layer.get(), owner, before)),
                new Tool("Buffer Around Selection...",
                        "Polygons around the selected links, transit routes, stops, nodes, facilities or polygons, "
                                + "e.g. a 300 m corridor along a bus line",
                        "buffer_polygons.svg",
                        () -> bufferAction(owner, before)),
                new Tool("Simplify Polygons...",
                        "Reduce the number of corners of the selected polygons or a whole layer",
                        "simplify_polygons.svg",
                        () -> simplifyAction(layer.get(), owner, before)));
    }

    /** The toolbar button of a tool. */
    public static JButton button(Tool tool) {
        // "..." is stripped because a button opens no menu: "Merge Selected Polygons..." becomes
        // the button name "Merge Selected Polygons". The icon is requested at size 24.
        String name = tool.label().replace("...", "");
        JButton b = new ButtonUtils().createActionButtonWithIcon(name, tool.icon(), 24);
        b.setToolTipText(tooltip(tool));
        // The button runs the same Runnable as the menu item, so both fire the same action.
        b.addActionListener(e -> tool.action().run());
        return b;
    }

    /** The tooltip of a tool: bold name, then what it does. */
    public static String tooltip(Tool tool) {
        // Uses the same "..." stripping as button(), so the bold heading matches the button name,
        // for example "<b>Dissolve by Attribute</b><br>Merge all polygons…".
        return "<html><b>" + tool.label().replace("...", "") + "</b><br>" + tool.tooltip() + "</html>";
    }

    /** The <b>Geometry Tools</b> menu, the same tools as menu items. */
    public JMenu geometryToolsMenu(Component owner) {
        JMenu menu = new JMenu("Geometry Tools");
        // Built with null supplier and null hook: the menu's dialogs start on the layer chosen by
        // startLayer's fallbacks, and nothing runs before a change.
        for (Tool tool : tools(null, owner, null)) {
            JMenuItem item = new JMenuItem(tool.label());
            item.setToolTipText(tool.tooltip());
            item.addActionListener(e -> tool.action().run());
            menu.add(item);
        }
        return menu;
    }

    // ==================== The actions ====================

    private PolygonLayerManager manager() { return panel.getPolygonManager(); }

    private SelectionModel selection() { return panel.getSelectionModel(); }

    private UndoRedoManager undo() { return app.getUndoRedoManager(); }

    private void log(String line) {
        // Writes to the info text only when it exists; each entry starts on a new line.
        if (app.getInfoText() != null) app.getInfoText().append("\n" + line);
    }

    /** A message dialog, suppressed in a headless run. */
    private static void inform(Component owner, String message, String title) {
        // Actions report empty selections and empty results through this method, so in a headless
        // run they end silently instead of blocking on a dialog.
        if (!QuavaRioGuiApp.isInteractive()) return;
        JOptionPane.showMessageDialog(owner, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    // ---------- Select what lies inside ----------

    /**
     * Replaces the selection with everything that lies inside the selected
     * polygons. The selected polygons themselves are not part of the result.
     */
    private void selectInsideSelectedPolygonsAction(Component owner) {
        // The selection is copied into a list so that the compute step and the later check work on
        // the sources as they were when clicked, even after selectInside clears the selection.
        List<PolygonLayerManager.PolygonFeature> sources =
                new ArrayList<>(selection().getSelectedPolygons());
        if (sources.isEmpty()) {
            inform(owner, "Select one or more polygons first.", "Select Elements Inside");
            return;
        }
        // The compute lambda only forms the union of the sources. Every selection change happens
        // in the second lambda through selectInside.
        PolygonTaskRunner.run(owner, "Select Elements Inside",
                progress -> {
                    progress.report(0, 0, "Joining " + sources.size() + " polygon(s)…");
                    // Optional.ofNullable wraps the union, which is null when no source has a
                    // non-empty geometry. The apply step unwraps it with orElse(null).
                    return java.util.Optional.ofNullable(unionOfFeatures(sources));
                },
                area -> {
                    // found counts every category, so a polygon layer plus links inside gives
                    // their sum; the sources themselves are never part of it.
                    int found = selectInside(sources, area.orElse(null));
                    log("Selected " + found + " element(s) inside " + sources.size() + " polygon(s).");
                    // Zero is reported as a hint about hidden layers, because the handler only
                    // finds elements that are shown.
                    if (found == 0) {
                        inform(owner, "Nothing visible lies inside the selected polygon(s).\n"
                                        + "Only layers that are switched on in the layer panel are searched.",
                                "Select Elements Inside");
                    }
                });
    }

    /**
     * Puts everything that lies inside one of the given polygons into the
     * selection, computing the union of the polygons on the calling thread.
     *
     * @return the number of selected elements afterwards
     */
    public int selectInside(Collection<PolygonLayerManager.PolygonFeature> sources) {
        // Runs the union synchronously, unlike the menu action, so a caller gets the count on
        // return.
        return selectInside(sources, unionOfFeatures(sources));
    }

    /**
     * Selects everything the interaction handler considers inside the
     * (already computed) area, then removes the source polygons and every
     * other polygon whose interior point is not covered by the area.
     */
    private int selectInside(Collection<PolygonLayerManager.PolygonFeature> sources, Geometry area) {
        SelectionModel sm = selection();
        // The old selection is cleared first. The result is then exactly what the handler adds,
        // minus the polygons dropped below.
        sm.clearSelection();
        // With a null or empty area no handler call is made. The selection stays empty and the
        // method returns 0.
        if (area != null && !area.isEmpty()) {
            // The handler takes single polygons; the parts of a union are disjoint, so selecting
            // part by part selects the same elements as the whole area.
            for (int i = 0; i < area.getNumGeometries(); i++) {
                // Parts that are not Polygons, such as lines or points in a mixed collection, are
                // skipped and select nothing.
                if (area.getGeometryN(i) instanceof org.locationtech.jts.geom.Polygon part) {
                    panel.getInteractionHandler().handlePolygonSelection(part, true);
                }
            }
        }
        // Sources are matched by identity, two polygons may share an id.
        PreparedGeometry prepared = area == null ? null : PreparedGeometryFactory.prepare(area);
        // An identity set keeps a source out of the result even when another polygon has the same
        // id and compares as equal.
        Set<PolygonLayerManager.PolygonFeature> sourceSet =
                Collections.newSetFromMap(new IdentityHashMap<>());
        sourceSet.addAll(sources);
        List<PolygonLayerManager.PolygonFeature> drop = new ArrayList<>();
        // The handler may select polygons that only touch or overlap the area. This loop decides
        // which selected polygons stay.
        for (PolygonLayerManager.PolygonFeature p : sm.getSelectedPolygons()) {
            // Polygons that are not sources are tested only when an area exists. Sources, and
            // every polygon when prepared is null, fall through to the drop below.
            if (!sourceSet.contains(p) && prepared != null) {
                try {
                    // A polygon is kept when one interior point lies in the area, so a polygon
                    // that is mostly inside but sticks out still counts. A polygon whose interior
                    // point lies outside is removed even if part of it overlaps.
                    if (!prepared.covers(p.getGeometry().getInteriorPoint())) drop.add(p);
                } catch (RuntimeException ignored) {
                    // a polygon that cannot be tested stays selected
                }
                // Skips the unconditional drop, so only polygons that failed the test are in drop.
                continue;
            }
            drop.add(p);
        }
        // All removals happen in one call, then listeners are told once, instead of once per
        // polygon.
        sm.removePolygonsFromSelection(drop);
        sm.notifyListener();
        panel.repaint();
        // Counted after the drop, so only polygons that stayed selected add to the number.
        return countSelected(sm);
    }

    /** The total number of selected elements, over every category. */
    private static int countSelected(SelectionModel sm) {
        // Sums the sizes of every selection category, so a selection of 4 links and 2 nodes gives
        // 6.
        return sm.getSelectedNodes().size()
                + sm.getSelectedLinks().size()
                + sm.getSelectedStopFacilities().size()
                + sm.getSelectedTransitRoutes().size()
                + sm.getSelectedFacilities().size()
                + sm.getSelectedPolygons().size()
                + sm.getSelectedPlanActivities().size()
                + sm.getSelectedPlanLegs().size()
                + sm.getSelectedCounts().size()
                + sm.getSelectedDrtStops().size()
                + sm.getSelectedTrips().size()
                + sm.getSelectedLegs().size()
                + sm.getSelectedTripZones().size()
                + sm.getSelectedLegZones().size()
                + sm.getSelectedTripFlows().size()
                + sm.getSelectedLegFlows().size()
                + sm.getSelectedAnnotations().size()
                + sm.getSelectedXyTimePoints().size()
                + sm.getSelectedVehicleIds().size()
                + sm.getSelectedDrtAreas().size();
    }

    /** union of the features' non-empty geometries, or null when there are none */
    private static Geometry unionOfFeatures(Collection<PolygonLayerManager.PolygonFeature> features) {
        // Null and empty geometries are left out, so a feature without a shape neither joins the
        // union nor causes an error.
        List<Geometry> geometries = new ArrayList<>();
        for (PolygonLayerManager.PolygonFeature f : features) {
            if (f.getGeometry() != null && !f.getGeometry().isEmpty()) geometries.add(f.getGeometry());
        }
        // No usable geometry: callers read null as "nothing to work with".
        if (geometries.isEmpty()) return null;
        // A single geometry is returned as it is, without an overlay run; it is the feature's own
        // geometry object.
        if (geometries.size() == 1) return geometries.get(0);
        // OverlayNGRobust.union tries several precision strategies before it throws.
        try {
            return OverlayNGRobust.union(geometries);
        } catch (RuntimeException e) {
            // Retry on repaired copies of the geometries.
            List<Geometry> fixed = new ArrayList<>();
            // GeometryFixer repairs invalid inputs such as self-intersecting rings. If the union
            // of the repaired copies also fails, that exception reaches the caller.
            for (Geometry g : geometries) fixed.add(GeometryFixer.fix(g));
            return OverlayNGRobust.union(fixed);
        }
    }

    // ---------- Subtract From First Selected Polygon ----------

    /** the outcome of a subtraction */
    private record Subtraction(Geometry rest, String problem) {}

    /**
     * The geometry left of the first polygon after all others are cut out.
     *
     * @return the geometry ({@code null} on a problem) and, on a problem, a message
     */
    private static Subtraction subtraction(List<PolygonLayerManager.PolygonFeature> ordered) {
        // A subtraction needs a polygon to cut from and at least one to cut with. Fewer than two,
        // or a null list, gives only a message.
        if (ordered == null || ordered.size() < 2)
            return new Subtraction(null, "Select at least two polygons.");
        PolygonLayerManager.PolygonFeature first = ordered.get(0);
        // Everything after the first polygon is joined into one cutter, so one difference removes
        // all of them at once.
        Geometry cutter = unionOfFeatures(ordered.subList(1, ordered.size()));
        if (cutter == null)
            return new Subtraction(null, "The polygons to cut out have no geometry.");
        // overlayOrRepair reports failures through this counter instead of throwing, so the count
        // is checked before the result is trusted.
        java.util.concurrent.atomic.AtomicInteger failed = new java.util.concurrent.atomic.AtomicInteger();
        // failed counts the overlays that did not succeed even after repair.
        Geometry rest = PolygonMergeSplit.polygonalOnly(
                PolygonGeoprocessing.overlayOrRepair(first.getGeometry(), cutter,
                        OverlayNG.DIFFERENCE, failed));
        // Any failed overlay makes the whole subtraction a problem; no partial result is applied.
        if (failed.get() > 0)
            return new Subtraction(null, "The polygons could not be overlaid, even after repairing them.");
        // A null from polygonalOnly is read as "no polygonal area left", the case where the first
        // polygon lies wholly inside the cutter.
        if (rest == null)
            return new Subtraction(null, "Nothing of polygon '" + first.getId() + "' would be left — it lies "
                    + "completely inside the others. Delete it instead.");
        // Slivers are removed before the area comparison, so tiny fragments left by the difference
        // do not count as a change.
        rest = PolygonMergeSplit.removeSlivers(rest, 0);
        double before = first.getGeometry().getArea();
        // A relative tolerance catches cutters that only touch. For a first polygon of 2,000,000
        // m² the limit is 0.000002 m², and a remainder within that area difference counts as
        // "nothing to cut".
        if (Math.abs(before - rest.getArea()) <= before * 1e-12)
            return new Subtraction(null, "The polygons do not overlap; nothing to cut.");
        return new Subtraction(rest, null);
    }

    /**
     * Applies a subtraction: the first polygon gets the reduced geometry; the
     * others stay unchanged.
     *
     * @return the problem message, or {@code null} on success
     */
    public String subtractFromFirst(List<PolygonLayerManager.PolygonFeature> ordered) {
        // Computes and applies on the calling thread. There is no confirmation dialog and no
        // beforeChange hook, and the problem message is returned instead of shown.
        Subtraction result = subtraction(ordered);
        if (result.problem() != null) return result.problem();
        applySubtraction(ordered, result.rest());
        return null;
    }

    /**
     * Cuts the other selected polygons out of the polygon that was selected
     * first and gives that polygon the remainder. The other polygons stay
     * unchanged.
     */
    private void subtractFromFirstSelectedAction(Component owner, Runnable before) {
        // The first element of the selection's iteration order is the polygon that is cut from.
        // All later ones only form the cutter.
        List<PolygonLayerManager.PolygonFeature> ordered =
                new ArrayList<>(selection().getSelectedPolygons());
        if (ordered.size() < 2) {
            inform(owner, "Select the polygon to cut from first, then (Shift/Ctrl+click) "
                            + "the polygon(s) to cut out of it.",
                    "Subtract Polygons");
            return;
        }
        PolygonLayerManager.PolygonFeature first = ordered.get(0);
        // The confirmation names the target by id, so the user can see which polygon will change
        // before anything is computed.
        if (QuavaRioGuiApp.isInteractive()) {
            int answer = JOptionPane.showConfirmDialog(owner,
                    "<html>Cut " + (ordered.size() - 1) + " polygon(s) out of polygon "
                            + "<b>'" + first.getId() + "'</b>, the one selected first?<br>"
                            + "The other polygons stay as they are.</html>",
                    "Subtract Polygons",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) return;
        }
        // subtraction() runs inside the task and returns a record instead of throwing, so the
        // apply step can choose between a warning and an edit.
        PolygonTaskRunner.run(owner, "Subtract Polygons",
                progress -> {
                    progress.report(0, 0, "Cutting " + (ordered.size() - 1)
                            + " polygon(s) out of '" + first.getId() + "'…");
                    return subtraction(ordered);
                },
                result -> {
                    if (result.problem() != null) {
                        if (QuavaRioGuiApp.isInteractive())
                            JOptionPane.showMessageDialog(owner, result.problem(),
                                    "Subtract Polygons", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // The hook runs only after a successful subtraction. A problem leaves the
                    // model and the hook untouched.
                    before.run();
                    applySubtraction(ordered, result.rest());
                });
    }

    /**
     * Only the first polygon's geometry changes. The rest of the list is used only for the count
     * in the log line.
     */
    private void applySubtraction(List<PolygonLayerManager.PolygonFeature> ordered,
                                  Geometry rest) {
        PolygonLayerManager.PolygonFeature first = ordered.get(0);
        // The layer is looked up before the edit and may be null; then no re-index happens.
        PolygonLayerManager.PolygonLayer layer = manager().getLayerOf(first);
        // Recorded while the feature still holds its old geometry, so undo can restore it.
        if (undo() != null) undo().recordPolygonGeometry(first);
        manager().setGeometry(first, rest);
        // Re-indexing after setGeometry keeps spatial lookups in step with the new shape.
        if (layer != null) layer.reindex();
        app.polygonsChangedByTool(List.of(first));
        log("Cut " + (ordered.size() - 1) + " polygon(s) out of polygon '" + first.getId() + "'.");
    }

    // ---------- Dissolve by Attribute ----------

    private void dissolveAction(PolygonLayerManager.PolygonLayer preferred, Component owner,
                                Runnable before) {
        // Only layers with at least one polygon are offered. With none, the dialog is not opened.
        List<PolygonLayerManager.PolygonLayer> layers = layersWithPolygons();
        if (layers.isEmpty()) {
            inform(owner, "No polygon layer with polygons is loaded.", "Dissolve by Attribute");
            return;
        }

        JComboBox<PolygonLayerManager.PolygonLayer> layerBox =
                layerBox(layers, startLayer(preferred, layers));
        JComboBox<String> attributeBox = new JComboBox<>();
        JCheckBox selectedOnly = new JCheckBox();
        // The attribute box and the checkbox depend on the chosen layer, so they are rebuilt on
        // every layer change and once before the dialog opens.
        Runnable refresh = () -> {
            PolygonLayerManager.PolygonLayer chosen = (PolygonLayerManager.PolygonLayer) layerBox.getSelectedItem();
            attributeBox.removeAllItems();
            if (chosen == null) return;
            // Attributes in alphabetical order.
            for (String name : new java.util.TreeSet<>(chosen.availableAttributes)) {
                attributeBox.addItem(name);
            }
            // n is the number of this layer's polygons in the selection. With no selection the
            // checkbox is disabled, and it starts checked only for two or more polygons, since
            // dissolving a single one merges nothing.
            int n = selectedIn(chosen).size();
            selectedOnly.setText("Only the " + n + " selected polygon(s) of this layer");
            selectedOnly.setEnabled(n > 0);
            selectedOnly.setSelected(n > 1);
        };
        layerBox.addActionListener(e -> refresh.run());
        refresh.run();

        JComboBox<PolygonMergeSplit.AttributeMode> modeBox =
                new JComboBox<>(PolygonMergeSplit.AttributeMode.values());
        // Summing is the preset for the other attributes, matching the tooltip's example of adding
        // up numbers.
        modeBox.setSelectedItem(PolygonMergeSplit.AttributeMode.COMBINE_SUM);
        // The gap width starts at 0, which closes no gaps.
        JTextField gapField = new JTextField("0", 6);
        gapField.setToolTipText("Gaps between neighbouring polygons narrower than this are closed, "
                + "as when merging.");
        JRadioButton newLayer = new JRadioButton("Into a new layer", true);
        JRadioButton replace = new JRadioButton("Replace the polygons in this layer");
        group(newLayer, replace);

        Form form = new Form();
        form.row("Layer:", layerBox);
        form.row("Dissolve by:", attributeBox);
        form.row("", selectedOnly);
        form.row("Other attributes:", modeBox);
        form.row("Close gaps up to:", withUnit(gapField, "m"));
        form.row("Result:", newLayer);
        form.row("", replace);
        // false means either Cancel or a headless run; in both cases nothing is computed.
        if (!form.ask(owner, "Dissolve by Attribute")) return;

        PolygonLayerManager.PolygonLayer layer = (PolygonLayerManager.PolygonLayer) layerBox.getSelectedItem();
        String attribute = (String) attributeBox.getSelectedItem();
        // The attribute is null when the chosen layer has no attributes, so the box stayed empty.
        if (layer == null || attribute == null) {
            inform(owner, "This layer has no attributes to dissolve by.", "Dissolve by Attribute");
            return;
        }
        // The input is either the selected polygons in layer order or a copy of all features. The
        // copy is fixed now, so later changes to the layer do not reach the running task.
        List<PolygonLayerManager.PolygonFeature> features =
                selectedOnly.isSelected() && selectedOnly.isEnabled()
                        ? selectedIn(layer) : new ArrayList<>(layer.features);
        PolygonMergeSplit.AttributeMode mode =
                (PolygonMergeSplit.AttributeMode) modeBox.getSelectedItem();
        // An unreadable gap falls back to 0; "1,5" is read as 1.5 by parse.
        double gaps = parse(gapField, 0);
        boolean replaceInLayer = replace.isSelected();

        // dissolve returns pieces (id, geometry, attributes). They are written only in the second
        // lambda, after the hook.
        PolygonTaskRunner.run(owner, "Dissolve by Attribute",
                progress -> PolygonGeoprocessing.dissolve(features, attribute, mode, gaps, progress),
                pieces -> {
                    // The hook runs before any layer change, whether the result replaces the
                    // sources or goes to a new layer.
                    before.run();
                    PolygonLayerManager.PolygonLayer target =
                            applyDissolve(layer, features, attribute, pieces, replaceInLayer);
                    log("Dissolved " + features.size() + " polygon(s) of layer '" + layer.name
                            + "' by '" + attribute + "' into " + pieces.size() + " polygon(s) in layer '"
                            + target.name + "'.");
                });
    }

    /**
     * Writes the dissolve result: with {@code replaceInLayer} the source
     * polygons are replaced by the merged ones in their layer (the delete and
     * the creations form one undo step). Without it, a new layer is created
     * and the source polygons stay where they are.
     */
    public PolygonLayerManager.PolygonLayer applyDissolve(PolygonLayerManager.PolygonLayer layer,
                                                          List<PolygonLayerManager.PolygonFeature> features,
                                                          String attribute,
                                                          List<PolygonGeoprocessing.Piece> pieces,
                                                          boolean replaceInLayer) {
        // A new layer is named after source layer and attribute: layer "quarters" dissolved by
        // "district" gives "quarters by district".
        if (!replaceInLayer) {
            return addToNewLayer(layer.name + " by " + attribute, pieces);
        }
        // Ids of the polygons that stay in the layer are taken.
        Set<String> taken = new java.util.HashSet<>();
        // The polygons being replaced are held in an identity set so that their ids do not count
        // as taken and the new pieces may reuse them.
        Set<PolygonLayerManager.PolygonFeature> going =
                Collections.newSetFromMap(new IdentityHashMap<>());
        going.addAll(features);
        // Only ids of polygons that remain in the layer go into taken.
        for (PolygonLayerManager.PolygonFeature f : layer.features) {
            if (!going.contains(f)) taken.add(f.getId());
        }
        List<PolygonLayerManager.PolygonFeature> created = new ArrayList<>();
        // Each piece's attributes are copied into a new map, so the created feature does not share
        // its map with the piece.
        for (PolygonGeoprocessing.Piece piece : pieces) {
            created.add(new PolygonLayerManager.PolygonFeature(
                    PolygonGeoprocessing.unique(piece.id(), taken), piece.geometry(),
                    new LinkedHashMap<>(piece.attributes())));
        }
        // Deletion and creations go into one compound edit, so one undo brings back the sources
        // and removes the merged polygons together.
        if (undo() != null) undo().beginCompoundEdit(
                "Dissolve " + UndoRedoManager.count(features.size(), "polygon", "polygons"));
        // Deletion is recorded before the features are removed, and creation after they are added,
        // inside the compound edit.
        try {
            if (undo() != null) undo().recordPolygonDeletion(features);
            manager().removeFeatures(features);
            for (PolygonLayerManager.PolygonFeature f : created) {
                manager().addFeature(layer, f);
            }
            if (undo() != null) undo().recordPolygonCreation(created);
        } finally {
            // The finally block ends the compound edit even when removing or adding throws, so the
            // undo manager is not left inside an open edit.
            if (undo() != null) undo().endCompoundEdit();
        }
        // Re-index and attribute refresh run once, after the whole batch.
        layer.reindex();
        layer.refreshAvailableAttributes();
        app.polygonsChangedByTool(created);
        return layer;
    }

    // ---------- Overlay layers ----------

    private void overlayAction(PolygonLayerManager.PolygonLayer preferred, Component owner,
                               Runnable before) {
        List<PolygonLayerManager.PolygonLayer> layers = layersWithPolygons();
        if (layers.isEmpty()) {
            inform(owner, "No polygon layer with polygons is loaded.", "Overlay Layers");
            return;
        }
        PolygonLayerManager.PolygonLayer startA = startLayer(preferred, layers);
        // Layer B starts on the first layer other than A. With layers [A, B, C] and A preferred, B
        // starts on B; with only one layer, both boxes start on the same layer.
        PolygonLayerManager.PolygonLayer startB = layers.stream()
                .filter(l -> l != startA).findFirst().orElse(startA);
        JComboBox<PolygonLayerManager.PolygonLayer> boxA = layerBox(layers, startA);
        JComboBox<PolygonLayerManager.PolygonLayer> boxB = layerBox(layers, startB);
        JCheckBox onlySelectedA = new JCheckBox("Only its selected polygons");
        JCheckBox onlySelectedB = new JCheckBox("Only its selected polygons");
        // Both checkboxes are refreshed whichever box changed. Each label shows the selection
        // count of its own layer.
        Runnable refresh = () -> {
            for (var pair : List.of(Map.entry(boxA, onlySelectedA), Map.entry(boxB, onlySelectedB))) {
                PolygonLayerManager.PolygonLayer l = (PolygonLayerManager.PolygonLayer) pair.getKey().getSelectedItem();
                int n = l == null ? 0 : selectedIn(l).size();
                pair.getValue().setText("Only its " + n + " selected polygon(s)");
                pair.getValue().setEnabled(n > 0);
                // A box whose layer has no selection is unchecked, so a checked box always means
                // selected polygons exist. A box is never checked automatically.
                if (n == 0) pair.getValue().setSelected(false);
            }
        };
        boxA.addActionListener(e -> refresh.run());
        boxB.addActionListener(e -> refresh.run());
        refresh.run();

        JComboBox<PolygonGeoprocessing.OverlayOperation> operationBox =
                new JComboBox<>(PolygonGeoprocessing.OverlayOperation.values());
        // Difference is the preset operation.
        operationBox.setSelectedItem(PolygonGeoprocessing.OverlayOperation.DIFFERENCE);
        JTextField prefixField = new JTextField("b_", 6);
        prefixField.setToolTipText("Attributes of layer B are taken over with this prefix, "
                + "so a column both layers have is kept from both.");
        Form form = new Form();
        form.note("<html>The result goes into a new polygon layer; A and B are not changed.</html>");
        form.row("Layer A (input):", boxA);
        form.row("", onlySelectedA);
        form.row("Layer B (overlay):", boxB);
        form.row("", onlySelectedB);
        form.row("Operation:", operationBox);
        // What the highlighted operation keeps of A and B, as pictures.
        OverlayOperationsHelp help = new OverlayOperationsHelp(
                () -> (PolygonGeoprocessing.OverlayOperation) operationBox.getSelectedItem(),
                operationBox::setSelectedItem);
        // The help picture reads the operation box through its supplier, so a repaint on every
        // change shows the new choice. Its second callback lets a click in the picture set the
        // box.
        operationBox.addActionListener(e -> help.repaint());
        form.wide(help);
        form.row("Prefix for B's attributes:", prefixField);
        if (!form.ask(owner, "Overlay Layers")) return;

        PolygonLayerManager.PolygonLayer a = (PolygonLayerManager.PolygonLayer) boxA.getSelectedItem();
        PolygonLayerManager.PolygonLayer b = (PolygonLayerManager.PolygonLayer) boxB.getSelectedItem();
        // A missing layer ends the action silently.
        if (a == null || b == null) return;
        // Only isSelected is checked here; refresh unchecks the boxes of layers without a
        // selection.
        List<PolygonLayerManager.PolygonFeature> featuresA =
                onlySelectedA.isSelected() ? selectedIn(a) : new ArrayList<>(a.features);
        List<PolygonLayerManager.PolygonFeature> featuresB =
                onlySelectedB.isSelected() ? selectedIn(b) : new ArrayList<>(b.features);
        PolygonGeoprocessing.OverlayOperation operation =
                (PolygonGeoprocessing.OverlayOperation) operationBox.getSelectedItem();
        // The prefix is trimmed, so " b_ " becomes "b_". An empty prefix is passed on as it is.
        String prefix = prefixField.getText().trim();

        PolygonTaskRunner.run(owner, "Overlay Layers",
                progress -> PolygonGeoprocessing.overlay(featuresA, featuresB, operation, prefix, progress),
                result -> {
                    // An empty result creates no layer and does not run the hook. For a difference
                    // the message adds the case where B covers all of A.
                    if (result.pieces().isEmpty()) {
                        inform(owner, "The " + operation.word + " is empty — the layers do not overlap"
                                        + (operation == PolygonGeoprocessing.OverlayOperation.DIFFERENCE
                                        ? ", or B covers all of A." : "."),
                                "Overlay Layers");
                        return;
                    }
                    // The hook runs only when there is something to add.
                    before.run();
                    PolygonLayerManager.PolygonLayer target = applyOverlay(a, b, operation, result.pieces());
                    log("Overlay " + operation.word + " of '" + a.name + "' and '" + b.name + "': "
                            + result.pieces().size() + " polygon(s) in new layer '" + target.name + "'.");
                    // Failed pairs are reported after the layer exists, so the warning describes a
                    // result that is already applied.
                    if (result.failed() > 0 && QuavaRioGuiApp.isInteractive()) {
                        JOptionPane.showMessageDialog(owner,
                                result.failed() + " pair(s) of polygons could not be overlaid, "
                                        + "even after repairing their geometry, and are missing from the result.",
                                "Overlay Layers", JOptionPane.WARNING_MESSAGE);
                    }
                });
    }

    /**
     * Always writes to a new layer named from both layer names and the operation word; A and B
     * keep their polygons.
     */
    public PolygonLayerManager.PolygonLayer applyOverlay(PolygonLayerManager.PolygonLayer a,
                                                        PolygonLayerManager.PolygonLayer b,
                                                        PolygonGeoprocessing.OverlayOperation operation,
                                                        List<PolygonGeoprocessing.Piece> pieces) {
        return addToNewLayer(a.name + " " + operation.word + " " + b.name, pieces);
    }

    // ---------- Buffer around selection ----------

    /**
     * One buffered element: what kind of element it was (for the attributes),
     * its id, and the geometry to grow.
     */
    public record BufferSource(String type, String id, Geometry geometry) {}

    /**
     * Everything currently selected that lies on the map — links, transit
     * routes, stops, DRT stops, nodes, facilities and polygons — as input of
     * the buffer. Routes are turned into their network link chain (stop to
     * stop for routes without one).
     */
    public List<BufferSource> bufferSources() {
        // Sources are listed by type in a fixed order: links, routes, stops, DRT stops, nodes,
        // facilities, polygons. This order drives the headline and the index pairing with the
        // buffers in applyBuffer.
        SelectionModel sm = selection();
        List<BufferSource> sources = new ArrayList<>();
        for (Link link : sm.getSelectedLinks()) {
            sources.add(new BufferSource("link", link.getId().toString(),
                    PolygonGeoprocessing.line(List.of(
                            coordinate(link.getFromNode().getCoord()),
                            coordinate(link.getToNode().getCoord())))));
        }
        // A route whose geometry comes back null is left out.
        for (PtRoute route : sm.getSelectedTransitRoutes()) {
            Geometry g = routeGeometry(route);
            if (g != null) sources.add(new BufferSource("transit_route", route.getId().toString(), g));
        }
        for (PtStopFacility stop : sm.getSelectedStopFacilities()) {
            sources.add(new BufferSource("stop", stop.getId().toString(),
                    point(stop.getCoord())));
        }
        for (PtStopFacility stop : sm.getSelectedDrtStops()) {
            sources.add(new BufferSource("drt_stop", stop.getId().toString(),
                    point(stop.getCoord())));
        }
        for (Node node : sm.getSelectedNodes()) {
            sources.add(new BufferSource("node", node.getId().toString(),
                    point(node.getCoord())));
        }
        for (Facility facility : sm.getSelectedFacilities()) {
            // Facilities without a coordinate are skipped here. Stops and nodes with a null
            // coordinate get a null point, which the removeIf below drops.
            if (facility.getCoord() == null) continue;
            sources.add(new BufferSource("facility", facility.getId().toString(),
                    point(facility.getCoord())));
        }
        for (PolygonLayerManager.PolygonFeature polygon : sm.getSelectedPolygons()) {
            sources.add(new BufferSource("polygon", polygon.getId(), polygon.getGeometry()));
        }
        // Sources without usable geometry are removed, so every remaining source can be buffered
        // and an empty list means nothing was usable.
        sources.removeIf(s -> s.geometry() == null || s.geometry().isEmpty());
        return sources;
    }

    /** the link chain of a route, as a line string */
    private Geometry routeGeometry(PtRoute route) {
        // Coordinates are gathered from the network route first and from the stop chain only when
        // that produced nothing.
        List<Coordinate> coords = new ArrayList<>();
        // The route's own transit layer picks the network its link ids refer to. Without one, the
        // panel's network is used.
        TransitManager transitLayer = panel.getTransitLayerForRoute(route);
        Network network = transitLayer != null ? panel.networkFor(transitLayer) : panel.getNetwork();
        NetworkRoute networkRoute = route.getNetworkRoute();
        // Links run in route order: start link, inner links, end link. Each adds both end nodes,
        // so the shared node of consecutive links appears twice in a row.
        if (network != null && networkRoute != null) {
            List<Id<Link>> ids = new ArrayList<>();
            if (networkRoute.getStartLinkId() != null) ids.add(networkRoute.getStartLinkId());
            ids.addAll(networkRoute.getLinkIds());
            if (networkRoute.getEndLinkId() != null) ids.add(networkRoute.getEndLinkId());
            for (Id<Link> id : ids) {
                Link link = network.getLinks().get(id);
                // Link ids missing from the network are skipped, so a route with only unknown ids
                // falls back to the stops.
                if (link == null) continue;
                coords.add(coordinate(link.getFromNode().getCoord()));
                coords.add(coordinate(link.getToNode().getCoord()));
            }
        }
        // For the stop chain, stops without a facility or without a coordinate are skipped.
        if (coords.isEmpty() && route.getPtRouteStops() != null) {
            // no usable network route: the stop chain
            for (PtRouteStop stop : route.getPtRouteStops()) {
                if (stop.getPtStopFacility() != null && stop.getPtStopFacility().getCoord() != null) {
                    coords.add(coordinate(stop.getPtStopFacility().getCoord()));
                }
            }
        }
        return PolygonGeoprocessing.line(coords);
    }

    /**
     * Only x and y are carried over into the JTS coordinate.
     */
    private static Coordinate coordinate(MStudioCoord c) {
        return new Coordinate(c.getX(), c.getY());
    }

    /**
     * A null coordinate gives a null point instead of an exception, which bufferSources then
     * filters out.
     */
    private static Geometry point(MStudioCoord c) {
        return c == null ? null : PolygonGeoprocessing.point(c.getX(), c.getY());
    }

    private void bufferAction(Component owner, Runnable before) {
        // Sources are taken when the action starts, before the dialog, so the headline and the
        // buffers describe the same elements.
        List<BufferSource> sources = bufferSources();
        if (sources.isEmpty()) {
            inform(owner, "Select links, a transit route, stops, nodes, facilities or polygons first.",
                    "Buffer Around Selection");
            return;
        }
        // Count per type, for the headline and for deciding the defaults.
        Map<String, Integer> byType = new LinkedHashMap<>();
        // Counts per type in first-seen order. Two links and a transit route give {link=2,
        // transit_route=1}.
        for (BufferSource s : sources) byType.merge(s.type(), 1, Integer::sum);
        StringBuilder what = new StringBuilder();
        // Builds the headline text: {link=2, transit_route=1} becomes "2 links, 1 transit route",
        // with underscores turned into spaces and an "s" when the count is not 1.
        byType.forEach((type, n) -> what.append(what.length() == 0 ? "" : ", ")
                .append(n).append(" ").append(type.replace('_', ' ')).append(n == 1 ? "" : "s"));

        JTextField distanceField = new JTextField("300", 6);
        // Merging starts checked only for more than one source including at least one link, so a
        // corridor along links comes out as one polygon by default.
        JCheckBox dissolve = new JCheckBox("Merge all buffers into one polygon",
                sources.size() > 1 && byType.containsKey("link"));
        // With a single source there is nothing to merge, so the box is disabled; merge below
        // needs it enabled and checked.
        dissolve.setEnabled(sources.size() > 1);
        // Every layer is offered as a target, including empty ones, unlike the layer boxes of the
        // other dialogs.
        List<PolygonLayerManager.PolygonLayer> layers = new ArrayList<>(manager().getLayers());
        JComboBox<Object> targetBox = new JComboBox<>();
        targetBox.addItem("New layer");
        for (PolygonLayerManager.PolygonLayer l : layers) targetBox.addItem(l);
        targetBox.setRenderer(layerRenderer());
        Form form = new Form();
        form.note("<html>Buffer around <b>" + what + "</b>.</html>");
        form.row("Distance:", withUnit(distanceField, "m"));
        form.row("", dissolve);
        form.row("Add to:", targetBox);
        // The note appears only when inDegrees() matches the map CRS name; the number is passed on
        // unchanged either way.
        if (inDegrees()) {
            form.note("<html><font color='#b06000'>The map CRS is in degrees: the distance is "
                    + "taken in degrees, not metres.</font></html>");
        }
        if (!form.ask(owner, "Buffer Around Selection")) return;

        // An unreadable distance becomes 0 and is refused just below, like a typed 0. Negative
        // distances go through.
        double distance = parse(distanceField, 0);
        if (distance == 0) {
            inform(owner, "A buffer of 0 m is no area.", "Buffer Around Selection");
            return;
        }
        boolean merge = dissolve.isSelected() && dissolve.isEnabled();
        // The "New layer" entry is a String, not a layer, so choosing it gives target null and
        // applyBuffer creates a layer.
        PolygonLayerManager.PolygonLayer target = targetBox.getSelectedItem() instanceof PolygonLayerManager.PolygonLayer l ? l : null;
        List<Geometry> geometries = new ArrayList<>();
        // geometries has the same order as sources, so buffer i belongs to source i when not
        // merged.
        for (BufferSource s : sources) geometries.add(s.geometry());

        PolygonTaskRunner.run(owner, "Buffer Around Selection",
                progress -> PolygonGeoprocessing.buffer(geometries, distance, merge, progress),
                buffers -> {
                    // The hook runs before applyBuffer knows whether any polygon is left. A null
                    // return then only informs the user.
                    before.run();
                    PolygonLayerManager.PolygonLayer layer = applyBuffer(sources, buffers, distance, merge, target);
                    if (layer == null) {
                        inform(owner, "The buffer is empty — a negative distance leaves nothing of "
                                        + "points and lines.",
                                "Buffer Around Selection");
                        return;
                    }
                    log("Buffer of " + formatNumber(distance) + " m around " + what
                            + " added to polygon layer '" + layer.name + "'.");
                });
    }

    /**
     * Writes the buffers: merged into one polygon, or one polygon per selected
     * element, into {@code target} — or a new layer, when it is {@code null}.
     */
    public PolygonLayerManager.PolygonLayer applyBuffer(List<BufferSource> sources,
                                                        List<Geometry> buffers,
                                                        double distance, boolean merged,
                                                        PolygonLayerManager.PolygonLayer target) {
        List<PolygonGeoprocessing.Piece> pieces = new ArrayList<>();
        Set<String> taken = new java.util.HashSet<>();
        // Ids already in the target are collected so new buffer ids do not collide with them;
        // addToLayer checks ids against the layer once more.
        if (target != null) for (PolygonLayerManager.PolygonFeature f : target.features) taken.add(f.getId());
        if (merged) {
            // A merged buffer is taken as the first list element. When that is null, no piece is
            // made and the method returns null.
            if (!buffers.isEmpty() && buffers.get(0) != null) {
                Map<String, Object> attributes = new LinkedHashMap<>();
                attributes.put("buffer_m", numberValue(distance));
                attributes.put("n_elements", sources.size());
                pieces.add(new PolygonGeoprocessing.Piece(
                        PolygonGeoprocessing.unique("buffer", taken), buffers.get(0), attributes));
            }
        } else {
            // Buffers are paired with sources by index, up to the shorter list. A null buffer, for
            // example a point shrunk by a negative distance, is skipped without a piece.
            for (int i = 0; i < sources.size() && i < buffers.size(); i++) {
                if (buffers.get(i) == null) continue;
                BufferSource s = sources.get(i);
                Map<String, Object> attributes = new LinkedHashMap<>();
                attributes.put("source_type", s.type());
                attributes.put("source_id", s.id());
                attributes.put("buffer_m", numberValue(distance));
                pieces.add(new PolygonGeoprocessing.Piece(
                        PolygonGeoprocessing.unique("buffer_" + s.id(), taken), buffers.get(i), attributes));
            }
        }
        // null tells the caller that no piece was left, so no layer is created or changed.
        if (pieces.isEmpty()) return null;
        // The new layer name carries the distance: 300 gives "buffer 300 m", 12.5 gives "buffer
        // 12.5 m".
        if (target == null) return addToNewLayer("buffer " + formatNumber(distance) + " m", pieces);
        return addToLayer(target, pieces);
    }

    // ---------- Simplify ----------

    private void simplifyAction(PolygonLayerManager.PolygonLayer preferred, Component owner,
                                Runnable beforeChange) {
        // Only layers with polygons can be simplified; with none, the dialog is not opened.
        List<PolygonLayerManager.PolygonLayer> layers = layersWithPolygons();
        if (layers.isEmpty()) {
            inform(owner, "No polygon layer with polygons is loaded.", "Simplify Polygons");
            return;
        }
        JComboBox<PolygonLayerManager.PolygonLayer> layerBox =
                layerBox(layers, startLayer(preferred, layers));
        JCheckBox selectedOnly = new JCheckBox();
        JLabel corners = new JLabel();
        Runnable refresh = () -> {
            PolygonLayerManager.PolygonLayer chosen = (PolygonLayerManager.PolygonLayer) layerBox.getSelectedItem();
            if (chosen == null) return;
            int n = selectedIn(chosen).size();
            selectedOnly.setText("Only the " + n + " selected polygon(s)");
            selectedOnly.setEnabled(n > 0);
            // Unlike dissolve, a single selected polygon already checks the box, because
            // simplifying one polygon is useful.
            selectedOnly.setSelected(n > 0);
            // The corner total covers the whole layer, not the selection, as a scale for the
            // corner limit.
            int total = 0;
            for (PolygonLayerManager.PolygonFeature polygon : chosen.features) {
                total += PolygonGeoprocessing.vertexCount(polygon.getGeometry());
            }
            corners.setText(chosen.features.size() + " polygon(s) with " + total
                    + " corners in this layer");
        };
        layerBox.addActionListener(e -> refresh.run());
        refresh.run();

        JRadioButton byCorners = new JRadioButton("At most", true);
        JTextField cornersField = new JTextField("50", 5);
        JRadioButton byTolerance = new JRadioButton("Tolerance");
        JTextField toleranceField = new JTextField("10", 5);
        toleranceField.setToolTipText("Corners closer than this to the line through their "
                + "neighbours are removed.");
        group(byCorners, byTolerance);
        JPanel cornersRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        cornersRow.add(byCorners);
        cornersRow.add(cornersField);
        cornersRow.add(new JLabel("corners per polygon"));
        JPanel toleranceRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        toleranceRow.add(byTolerance);
        toleranceRow.add(toleranceField);
        // The unit label follows the CRS check, so the tolerance reads as degrees in a
        // degree-based CRS.
        toleranceRow.add(new JLabel(inDegrees() ? "degrees" : "m"));

        Form form = new Form();
        form.row("Layer:", layerBox);
        form.row("", corners);
        form.row("", selectedOnly);
        form.row("Simplify to:", cornersRow);
        form.row("", toleranceRow);
        form.note("<html>The polygons are changed in place; neighbouring polygons are simplified "
                + "each on its own,<br>so shared edges may no longer meet exactly.</html>");
        if (!form.ask(owner, "Simplify Polygons")) return;

        PolygonLayerManager.PolygonLayer layer = (PolygonLayerManager.PolygonLayer) layerBox.getSelectedItem();
        if (layer == null) return;
        // Either the selected polygons in layer order or all of them. This list is paired by index
        // with the simplified geometries later.
        List<PolygonLayerManager.PolygonFeature> features =
                selectedOnly.isSelected() && selectedOnly.isEnabled()
                        ? selectedIn(layer) : new ArrayList<>(layer.features);
        boolean cornersMode = byCorners.isSelected();
        // At least 3 corners, so polygons stay polygons. "2" becomes 3, "50.7" becomes 50,
        // unreadable input becomes 50.
        int maxCorners = (int) Math.max(3, parse(cornersField, 50));
        double tolerance = parse(toleranceField, 0);
        // The tolerance is checked only in tolerance mode; corner mode ignores it. An unreadable
        // tolerance becomes 0 and is refused.
        if (cornersMode == false && tolerance <= 0) {
            inform(owner, "The tolerance has to be larger than 0.", "Simplify Polygons");
            return;
        }

        // The originals are snapshotted in feature order so the task works on a fixed list and its
        // result can be matched by index.
        List<Geometry> originals = new ArrayList<>();
        for (PolygonLayerManager.PolygonFeature f : features) originals.add(f.getGeometry());
        PolygonTaskRunner.run(owner, "Simplify Polygons",
                progress -> PolygonGeoprocessing.simplifyAll(originals, cornersMode, maxCorners, tolerance, progress),
                simplified -> {
                    // The before count is taken in the apply step, just before the edit, from the
                    // features' current geometries.
                    int before = 0;
                    for (PolygonLayerManager.PolygonFeature polygon : features) {
                        before += PolygonGeoprocessing.vertexCount(polygon.getGeometry());
                    }
                    // The hook runs even when no geometry turns out to change.
                    beforeChange.run();
                    // Only geometries that really differ are written. The after count then
                    // reflects the applied state.
                    int changed = applyGeometries(features, simplified);
                    int after = 0;
                    for (PolygonLayerManager.PolygonFeature polygon : features) {
                        after += PolygonGeoprocessing.vertexCount(polygon.getGeometry());
                    }
                    log("Simplified " + changed + " of " + features.size()
                            + " polygon(s) in layer '" + layer.name + "': "
                            + before + " → " + after + " corners.");
                    inform(owner, "Simplified " + changed + " of " + features.size()
                                    + " polygon(s): " + before + " → " + after + " corners.",
                            "Simplify Polygons");
                });
    }

    /**
     * Replaces the geometries of the features — one undo step for the whole
     * batch, one re-index per affected layer — and refreshes the view.
     *
     * @return the number of polygons whose geometry changed (null or empty
     *         new geometries are left alone and not counted)
     */
    public int applyGeometries(List<PolygonLayerManager.PolygonFeature> features,
                               List<Geometry> geometries) {
        // Indexes to change are collected first, so a batch with no real change creates no undo
        // step and triggers no refresh.
        List<Integer> changed = new ArrayList<>();
        // Features and geometries are paired by index, up to the shorter list.
        for (int i = 0; i < features.size() && i < geometries.size(); i++) {
            Geometry g = geometries.get(i);
            // Null, empty and exactly equal geometries are skipped. A simplification that keeps
            // every corner therefore counts as unchanged.
            if (g == null || g.isEmpty() || g.equalsExact(features.get(i).getGeometry())) continue;
            changed.add(i);
        }
        // Returning here skips the undo step, re-index and notification entirely.
        if (changed.isEmpty()) return 0;
        Set<PolygonLayerManager.PolygonLayer> touched = new LinkedHashSet<>();
        // One compound edit for the whole batch, so one undo restores all simplified polygons.
        if (undo() != null) undo().beginCompoundEdit(
                "Change geometry of " + UndoRedoManager.count(changed.size(), "polygon", "polygons"));
        try {
            // Each geometry is recorded before it is replaced, so undo gets the old shape.
            for (int i : changed) {
                PolygonLayerManager.PolygonFeature f = features.get(i);
                if (undo() != null) undo().recordPolygonGeometry(f);
                manager().setGeometry(f, geometries.get(i));
                PolygonLayerManager.PolygonLayer l = manager().getLayerOf(f);
                if (l != null) touched.add(l);
            }
        } finally {
            if (undo() != null) undo().endCompoundEdit();
        }
        // Each touched layer is re-indexed once, after all edits; the LinkedHashSet drops
        // duplicates.
        for (PolygonLayerManager.PolygonLayer l : touched) l.reindex();
        // Only the changed features are passed on, in their original order.
        List<PolygonLayerManager.PolygonFeature> result = new ArrayList<>();
        for (int i : changed) result.add(features.get(i));
        app.polygonsChangedByTool(result);
        return changed.size();
    }

    // ==================== Helpers ====================

    /** Adds the result polygons as a new layer with the given name, with an undo step. */
    private PolygonLayerManager.PolygonLayer addToNewLayer(String name,
                                                          List<PolygonGeoprocessing.Piece> pieces) {
        // The layer is created before any feature exists, then filled through addToLayer like an
        // existing one.
        PolygonLayerManager.PolygonLayer layer = manager().createLayer(name);
        return addToLayer(layer, pieces);
    }

    /** Adds the result polygons to an existing layer, with an undo step. */
    private PolygonLayerManager.PolygonLayer addToLayer(PolygonLayerManager.PolygonLayer layer,
                                                       List<PolygonGeoprocessing.Piece> pieces) {
        // Piece ids are made unique against the ids already in the layer, so a piece id "buffer"
        // next to an existing "buffer" gets a different id from unique().
        Set<String> taken = new java.util.HashSet<>();
        for (PolygonLayerManager.PolygonFeature f : layer.features) taken.add(f.getId());
        List<PolygonLayerManager.PolygonFeature> created = new ArrayList<>();
        for (PolygonGeoprocessing.Piece piece : pieces) {
            PolygonLayerManager.PolygonFeature feature = new PolygonLayerManager.PolygonFeature(
                    PolygonGeoprocessing.unique(piece.id(), taken), piece.geometry(),
                    new LinkedHashMap<>(piece.attributes()));
            // Features are added one at a time; the creation record comes after all additions.
            manager().addFeature(layer, feature);
            created.add(feature);
        }
        // The attribute list is refreshed so the layer knows the columns the new features bring.
        layer.refreshAvailableAttributes();
        // One creation record for all added features, so one undo removes the whole result.
        if (undo() != null) undo().recordPolygonCreation(created);
        app.polygonsChangedByTool(created);
        return layer;
    }

    /**
     * Returns an empty list when there is no polygon manager, so the dialogs report that no
     * polygon layer is loaded.
     */
    private List<PolygonLayerManager.PolygonLayer> layersWithPolygons() {
        List<PolygonLayerManager.PolygonLayer> layers = new ArrayList<>();
        if (manager() == null) return layers;
        for (PolygonLayerManager.PolygonLayer l : manager().getLayers()) {
            if (!l.features.isEmpty()) layers.add(l);
        }
        return layers;
    }

    /**
     * The layer the dialogs start on: the preferred one, else the layer of the
     * selected polygons, else the active layer, else the first.
     */
    private PolygonLayerManager.PolygonLayer startLayer(PolygonLayerManager.PolygonLayer preferred,
                                                       List<PolygonLayerManager.PolygonLayer> layers) {
        // The preferred layer wins only when it has polygons, that is, when it is in the offered
        // list.
        if (preferred != null && layers.contains(preferred)) return preferred;
        // Next comes the first layer, in the order groupSelectedByLayer returns, that holds
        // selected polygons and is offered.
        for (PolygonLayerManager.PolygonLayer l : manager()
                .groupSelectedByLayer(selection().getSelectedPolygons()).keySet()) {
            if (layers.contains(l)) return l;
        }
        PolygonLayerManager.PolygonLayer active = manager().getActiveLayer();
        if (active != null && layers.contains(active)) return active;
        // Callers check for an empty list before this, so a first layer always exists here.
        return layers.get(0);
    }

    /**
     * Keeps the layer's own feature order, not the selection order, and leaves out selected
     * polygons of other layers.
     */
    private List<PolygonLayerManager.PolygonFeature> selectedIn(PolygonLayerManager.PolygonLayer layer) {
        Set<PolygonLayerManager.PolygonFeature> selected = selection().getSelectedPolygons();
        List<PolygonLayerManager.PolygonFeature> result = new ArrayList<>();
        for (PolygonLayerManager.PolygonFeature f : layer.features) {
            if (selected.contains(f)) result.add(f);
        }
        return result;
    }

    /**
     * A null coordinate transformer or CRS name counts as not in degrees.
     */
    private boolean inDegrees() {
        String crs = panel.getCoordinateTransformer() == null ? null
                : panel.getCoordinateTransformer().getCurrentMatsimCrsName();
        // Matched by substring: "EPSG:4326" and names with "WGS84" count as degrees, "EPSG:25832"
        // does not.
        return crs != null && (crs.contains("4326") || crs.contains("WGS84"));
    }

    // ---------- Small dialog builder ----------

    private static JComboBox<PolygonLayerManager.PolygonLayer> layerBox(
            List<PolygonLayerManager.PolygonLayer> layers,
            PolygonLayerManager.PolygonLayer selected) {
        // The layers are copied into the model in list order, so the box shows the same order as
        // the caller's list.
        JComboBox<PolygonLayerManager.PolygonLayer> box =
                new JComboBox<>(layers.toArray(new PolygonLayerManager.PolygonLayer[0]));
        box.setRenderer(layerRenderer());
        // The box starts on the layer startLayer picked.
        box.setSelectedItem(selected);
        return box;
    }

    /**
     * A new renderer each call, so the layer boxes and the buffer target box each get their own
     * instance.
     */
    private static DefaultListCellRenderer layerRenderer() {
        return new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                         boolean isSelected, boolean cellHasFocus) {
                // A layer is shown as "name  (n polygons)" with its current size. Anything else,
                // such as the "New layer" string, is shown as it is.
                Object shown = value instanceof PolygonLayerManager.PolygonLayer l
                        ? l.name + "  (" + l.features.size() + " polygons)" : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        };
    }

    /**
     * Puts the radio buttons into one ButtonGroup so that only one of them can be on.
     */
    private static void group(JRadioButton... buttons) {
        ButtonGroup group = new ButtonGroup();
        for (JRadioButton b : buttons) group.add(b);
    }

    /**
     * Puts the unit label right after the field, left-aligned, for values such as "300 m".
     */
    private static JPanel withUnit(JTextField field, String unit) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        row.add(field);
        row.add(new JLabel(unit));
        return row;
    }

    /**
     * Surrounding spaces are trimmed and a comma is taken as the decimal point: " 2,5 " gives 2.5.
     * Input that still does not parse gives the fallback.
     */
    private static double parse(JTextField field, double fallback) {
        try {
            return Double.parseDouble(field.getText().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A number attribute as long when it is whole, else as double. */
    private static Object numberValue(double value) {
        // Whole values become Long (300.0 gives 300), others stay Double (12.5). The 1e15 bound
        // keeps the long cast exact. NaN fails the equality and Infinity fails the bound, so both
        // stay Double.
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? (Object) (long) value : value;
    }

    /**
     * Because whole values become Long, the text has no ".0": 300.0 is shown as "300".
     */
    private static String formatNumber(double value) {
        return String.valueOf(numberValue(value));
    }

    /**
     * A simple label / control form on a grid.
     */
    private static final class Form {
        /**
         * All controls go into one two-column grid panel, which ask() shows inside the dialog.
         */
        private final JPanel panel = new JPanel(new GridBagLayout());
        /**
         * Shared by row, wide and note, so elements are stacked in the order they are added.
         */
        private int row = 0;

        void row(String label, JComponent control) {
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(3, 3, 3, 3);
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            // Each call takes the next free grid row.
            c.gridy = row++;
            c.gridx = 0;
            panel.add(new JLabel(label), c);
            c.gridx = 1;
            // Only the control column takes extra width, so labels keep their natural size.
            c.weightx = 1;
            panel.add(control, c);
        }

        /**
         * Spans both columns and is centered without fill; the larger top inset sets it apart from
         * the rows above.
         */
        void wide(JComponent component) {
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(8, 3, 3, 3);
            c.anchor = GridBagConstraints.CENTER;
            c.gridy = row++;
            c.gridx = 0;
            c.gridwidth = 2;
            panel.add(component, c);
        }

        /**
         * A note also spans both columns, left-aligned, with extra space below it.
         */
        void note(String html) {
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(3, 3, 6, 3);
            c.anchor = GridBagConstraints.WEST;
            c.gridy = row++;
            c.gridx = 0;
            c.gridwidth = 2;
            panel.add(new JLabel(html), c);
        }

        /** @return true on OK */
        boolean ask(Component owner, String title) {
            // In a headless run the dialog is never shown and false is returned, so every calling
            // action stops as if Cancel had been pressed.
            if (!QuavaRioGuiApp.isInteractive()) return false;
            return JOptionPane.showConfirmDialog(owner, panel, title,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
        }
    }
}
