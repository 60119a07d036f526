/*
 * Manages per-layer graphic styles in the main frame: it applies styles from a loaded .mgs
 * settings file to layers as they gain data, copies and pastes a style from one layer to another,
 * and serializes style entries to JSON. Each style family is described once as a StyleKind, and
 * every generic helper works through that record's functions, so adding a family means adding one
 * factory method. Pending .mgs styles live in pendingStyles together with two identity sets that
 * record which entries were used and which layers were already considered. Copy and paste go
 * through a single copiedStyle slot, and each paste records a JSON snapshot of the layer's
 * previous style with the undo manager.
 */
package de.quavario.studio;

import com.fasterxml.jackson.databind.ObjectMapper;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.style.StyleSnapshot;
import de.quavario.studio.style.StyleTargetChooser;
import de.quavario.studio.style.StylerSettings;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Source of the layer lists for every style kind, and the painter or repaint target that each
     * kind's invalidate step uses.
     */
    private QuavaRioPanel networkPanel;

    // Asks the user which loaded layer each saved style belongs to when the saved styles can't
    // be assigned automatically by matching name.
    private StyleTargetChooser styleTargetChooser = StyleTargetChooser.forApp(this);

    /**
     * Log area where copy, paste and style application report what they did or why they failed.
     */
    private JTextArea infoTextArea;

    // Undo/Redo Manager
    private UndoRedoManager undoRedoManager;

    // Graphic settings loaded from a .mgs file that are still waiting to be applied to layers.
    private StylerSettings pendingStyles;
    // pendingStyles entries that were applied to a layer, so they can't go to another one by chance.
    private final java.util.Set<Object> pendingStylesUsed =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    // Layers that have had their chance at the pending styles.
    private final java.util.Set<Object> layersPastPendingStyles =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * One kind of per-layer style: where the styles live in the settings, their names, the layers
     * they can be applied to, how a layer matches a saved style, whether a layer holds data, and
     * how a style is applied to a layer.
     */
    private record StyleKind<L, S>(
            String label,
            java.util.function.Function<StylerSettings, List<S>> saved,
            java.util.function.Function<S, String> savedName,
            java.util.function.Supplier<List<L>> layers,
            java.util.function.Function<L, String> layerName,
            java.util.function.BiPredicate<L, S> sameName,
            java.util.function.Predicate<L> hasData,
            java.util.function.BiConsumer<L, S> apply,
            Runnable invalidate) {
        /**
         * Builds a kind whose sameName test compares layerName and savedName with Objects.equals,
         * so matching is exact and case-sensitive: "Zones" does not match "zones", and two null
         * names do match.
         */
        static <L, S> StyleKind<L, S> byName(String label,
                java.util.function.Function<StylerSettings, List<S>> saved,
                java.util.function.Function<S, String> savedName,
                java.util.function.Supplier<List<L>> layers,
                java.util.function.Function<L, String> layerName,
                java.util.function.Predicate<L> hasData,
                java.util.function.BiConsumer<L, S> apply,
                Runnable invalidate) {
            return new StyleKind<>(label, saved, savedName, layers, layerName,
                    (l, s) -> java.util.Objects.equals(layerName.apply(l), savedName.apply(s)),
                    hasData, apply, invalidate);
        }
    }

    /**
     * Flow comparison kind: a match overwrites all seven drawing properties, and invalidate drops
     * the painter's flow comparison cache so the new style is redrawn.
     */
    private StyleKind<FlowComparisonManager, StylerSettings.NamedFlowDiffStyle> flowComparisonStyleKind() {
        return StyleKind.byName("flow comparison",
                StylerSettings::getFlowComparisonStylers, st -> st.name,
                networkPanel::getFlowComparisonLayers, FlowComparisonManager::getName,
                FlowComparisonManager::hasData,
                (layer, match) -> {
                    // Every property is copied unconditionally, so a saved entry with a null
                    // styler still replaces the layer's styler.
                    layer.setZoneStyler(match.zoneStyler);
                    layer.setFlowStyler(match.flowStyler);
                    layer.setFlowWidthScale(match.flowWidthScale);
                    layer.setZoneTransparency(match.zoneTransparency);
                    layer.setMinAbsDiff(match.minAbsDiff);
                    layer.setDrawZones(match.drawZones);
                    layer.setDrawFlows(match.drawFlows);
                },
                () -> networkPanel.getPainter().invalidateFlowComparisonCache());
    }

    /**
     * XY-time kind: it needs no cache invalidation, so its invalidate step does nothing.
     */
    private StyleKind<XyTimeManager, StylerSettings.NamedXyTimeStyle> xyTimeStyleKind() {
        return StyleKind.byName("XY-time",
                StylerSettings::getXyTimeStylers, st -> st.name,
                networkPanel::getXyTimeLayers, XyTimeManager::getName, XyTimeManager::hasData,
                (layer, match) -> {
                    // An entry without a styler leaves the layer completely unchanged, including
                    // its scale and visibility.
                    if (match.styler == null) return;
                    layer.setStyler(match.styler);
                    layer.setScale(match.scale);
                    layer.setVisible(match.visible);
                }, () -> {});
    }

    /**
     * DRT stops kind: matched exactly by name, and a layer counts as holding data only when it has
     * stops.
     */
    private StyleKind<DrtStopsManager, StylerSettings.NamedDrtStopsStyle> drtStopsStyleKind() {
        return StyleKind.byName("DRT stops",
                StylerSettings::getDrtStopsStylers, st -> st.name,
                networkPanel::getDrtStopsLayers, DrtStopsManager::getName, DrtStopsManager::hasStops,
                (layer, match) -> {
                    // As with XY-time, a null styler skips the whole entry, so size and visibility
                    // stay as they were.
                    if (match.styler == null) return;
                    layer.setStyler(match.styler);
                    layer.setSize(match.size);
                    layer.setVisible(match.visible);
                }, () -> {});
    }

    /**
     * DRT area kind is built directly rather than through byName because it needs a looser match.
     * Example: a layer named "Zone.GPKG" has the stem "Zone", which is compared with
     * sameIgnoringCase against a saved fileName of "zone".
     */
    StyleKind<DrtAreaManager, StylerSettings.NamedDrtAreaStyle> drtAreaStyleKind() {
        return new StyleKind<>("DRT area",
                StylerSettings::getDrtAreaStylers, st -> st.name,
                networkPanel::getDrtAreaLayers, DrtAreaManager::getName,
                // Matches by layer name, or the saved file name against the file stem of the
                // layer name or of the layer's source file.
                (layer, saved) -> sameIgnoringCase(layer.getName(), saved.name)
                        || (saved.fileName != null && (sameIgnoringCase(drtAreaFileStem(layer.getName()),
                                saved.fileName)
                                || (layer.getSourceFile() != null
                                        && sameIgnoringCase(drtAreaFileStem(layer.getSourceFile().getName()),
                                                saved.fileName)))),
                DrtAreaManager::hasPolygons,
                (layer, match) -> {
                    // Use a copy of the saved styler.
                    if (match.styler != null && match.styler != layer.getStyler()) {
                        // Skipped when the layer already holds this very styler object, so
                        // applying an entry twice does not replace the styler with a fresh copy.
                        layer.setStyler(PolygonLayerManager.copyStyler(match.styler));
                    }
                    // Opacity and visibility are applied even when the entry has no styler, unlike
                    // the XY-time and DRT stops kinds.
                    layer.setOpacity(match.opacity);
                    layer.setVisible(match.visible);
                }, networkPanel::repaint);
    }

    /** File stem of a name: strips a ".gpkg" or ".shp" suffix, ignoring case. */
    private static String drtAreaFileStem(String name) {
        // A null name yields null, which the DRT area matcher passes on to sameIgnoringCase.
        if (name == null) return null;
        // The suffix test runs on a lower-case copy, but the cut is made on the original, so the
        // case of the stem is kept.
        String lower = name.toLowerCase();
        for (String suffix : new String[] {".gpkg", ".shp"}) {
            // At most one suffix is stripped: "a.shp.gpkg" becomes "a.shp", and "Area.SHP" becomes
            // "Area".
            if (lower.endsWith(suffix)) return name.substring(0, name.length() - suffix.length());
        }
        // Names without a known suffix come back unchanged.
        return name;
    }

    /**
     * Applies the saved styles of one kind to the loaded layers of that kind and returns the
     * result of applying the named styles; an empty list when there are no saved styles.
     */
    private <L, S> List<S> applyStyleKind(StyleKind<L, S> kind, StylerSettings settings,
            StyleTargetChooser chooser) {
        // The saved list comes from the given settings, not from the pending .mgs styles.
        List<S> saved = kind.saved().apply(settings);
        if (saved == null || saved.isEmpty()) return List.of();
        // applyNamedStyles receives a copy of the layer list rather than the kind's own list.
        List<S> applied = applyNamedStyles(kind, saved,
                new ArrayList<>(kind.layers().get()), chooser);
        // Invalidation runs once per kind after all its layers are styled, not once per layer.
        kind.invalidate().run();
        return applied;
    }

    /** Marks the layers of a kind that already hold data as past the pending styles. */
    private <L, S> void markLayersWithData(StyleKind<L, S> kind) {
        // A marked layer fails the add test in applyPendingStyles, so pending styles never reach
        // layers that already held data when this ran.
        for (L layer : kind.layers().get()) {
            if (kind.hasData().test(layer)) {
                layersPastPendingStyles.add(layer);
            }
        }
    }

    /** A style copied from a layer, kept by value so it can be pasted onto another layer later. */
    private record CopiedStyle(String kind, Object source, String sourceName, Object entry) {}
    /** The currently copied layer style (all style kinds share one copy slot). */
    private CopiedStyle copiedStyle;

    /** Appends "Copy Style" / "Paste Style" to a layer popup menu. */
    private <L, S> void addStyleCopyPasteItems(JPopupMenu popup, StyleKind<L, S> kind, L layer) {
        // The copy item is always enabled, and copyLayerStyle itself reports when the layer has no
        // style.
        JMenuItem copyItem = new JMenuItem("Copy Style");
        copyItem.addActionListener(ev -> copyLayerStyle(kind, layer));
        popup.add(copyItem);
        // Reads the shared slot once, so the enabled state and the label are computed from the
        // same copy.
        CopiedStyle copied = copiedStyle;
        // Pasting needs a copy of the same kind label, and pasting onto the layer the style was
        // copied from is disabled.
        boolean canPaste = copied != null && copied.kind().equals(kind.label()) && copied.source() != layer;
        // The label names the source layer whenever a same-kind copy exists, even when that layer
        // is this one and the item is disabled.
        JMenuItem pasteItem = new JMenuItem(copied != null && copied.kind().equals(kind.label())
                ? "Paste Style from Layer \"" + copied.sourceName() + "\""
                : "Paste Style");
        pasteItem.setEnabled(canPaste);
        pasteItem.addActionListener(ev -> pasteLayerStyle(kind, layer));
        popup.add(pasteItem);
    }

    /** Copies the style of {@code layer} (if it has one) as a deep copy into the copy buffer. */
    <L, S> boolean copyLayerStyle(StyleKind<L, S> kind, L layer) {
        // Looks in the current settings and copies the first entry whose name matches the layer
        // under the kind's sameName rule.
        List<S> entries = kind.saved().apply(getSettings());
        if (entries == null) return false;
        for (S entry : entries) {
            if (!kind.sameName().test(layer, entry)) continue;
            try {
                ObjectMapper mapper = getStyleObjectMapper();
                // A JSON write and read round trip through the style mapper produces a deep copy,
                // so later edits to the live entry do not change the copied style.
                Object copy = mapper.readValue(mapper.writeValueAsString(entry), entry.getClass());
                // Copying replaces any earlier copy, including one of a different kind, because
                // all kinds share this slot.
                copiedStyle = new CopiedStyle(kind.label(), layer, kind.layerName().apply(layer), copy);
                infoTextArea.append("\nCopied the style of " + kind.label() + " layer '"
                        + copiedStyle.sourceName() + "'.");
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                infoTextArea.append("\nCould not copy the style: " + ex.getMessage());
                return false;
            }
        }
        // Reached when the settings list is empty or no entry matches this layer's name.
        infoTextArea.append("\nThis layer has no style to copy yet.");
        return false;
    }

    /** Pastes the copied style of a layer of the same kind onto {@code layer}. */
    <L, S> boolean pasteLayerStyle(StyleKind<L, S> kind, L layer) {
        CopiedStyle copied = copiedStyle;
        // A missing copy or a copy of another kind leaves the layer untouched.
        if (copied == null || !copied.kind().equals(kind.label())) return false;
        UndoRedoManager.LayerLookSlot slot = layerLookSlot(kind, layer);
        Object before;
        try {
            // The current style is captured before the paste so that undo can bring it back.
            before = slot.capture();
            slot.restore(copied.entry());
        } catch (Exception ex) {
            ex.printStackTrace();
            infoTextArea.append("\nCould not paste the style: " + ex.getMessage());
            return false;
        }
        // Without an undo manager the paste still takes effect but cannot be undone.
        if (undoRedoManager != null) undoRedoManager.recordLayerLookChange(slot, before);
        infoTextArea.append("\nPasted the style of '" + copied.sourceName() + "' onto '"
                + kind.layerName().apply(layer) + "'.");
        return true;
    }

    /** An undoable slot that holds the style entry of one layer by value, as JSON snapshot. */
    private <L, S> UndoRedoManager.LayerLookSlot layerLookSlot(StyleKind<L, S> kind, L layer) {
        // The slot works on JSON copies, so snapshots held by the undo history are never shared
        // with a live layer.
        ObjectMapper mapper = getStyleObjectMapper();
        return new UndoRedoManager.LayerLookSlot() {
            @Override
            public Object capture() throws Exception {
                // Yields null when the layer has no live entry, for example when the settings and
                // layer lists differ in length.
                S live = liveStyleEntryOf(kind, layer);
                return live == null ? null
                        : mapper.readValue(mapper.writeValueAsString(live), live.getClass());
            }
            @Override
            @SuppressWarnings("unchecked")
            public void restore(Object look) throws Exception {
                // A null snapshot is ignored, so undoing back to a state with no entry leaves the
                // current style in place.
                if (look == null) return;
                // The snapshot is copied again before use, so the same snapshot object can be
                // restored again later for redo.
                S entry = (S) mapper.readValue(mapper.writeValueAsString(look), look.getClass());
                // Passes the copied entry, the layer's current live entry and the mapper to
                // StyleSnapshot.reuseLiveStylers before the entry is applied.
                StyleSnapshot.reuseLiveStylers(entry, liveStyleEntryOf(kind, layer), mapper);
                kind.apply().accept(layer, entry);
                // After applying, the kind's cache is invalidated, the layer controls are rebuilt
                // and the panel is repainted so the UI reflects the restored style.
                kind.invalidate().run();
                rebuildLayerControls();
                networkPanel.repaint();
            }
        };
    }

    /** The live style entry of a layer, looked up by its index in the kind's layer list. */
    private <L, S> S liveStyleEntryOf(StyleKind<L, S> kind, L layer) {
        // Relies on the settings entries and the layers of a kind being in the same order and of
        // the same count: the entry at a layer's index is its style.
        List<L> layers = kind.layers().get();
        List<S> entries = kind.saved().apply(getSettings());
        // A size mismatch means the positions cannot be trusted, so no entry is returned.
        if (entries == null || entries.size() != layers.size()) return null;
        for (int i = 0; i < layers.size(); i++) {
            // Layers are found by identity, not by name, so two layers with equal names still get
            // their own entries.
            if (layers.get(i) == layer) return entries.get(i);
        }
        return null;
    }

    /** Copies the style of the given layer; false when it has none. */
    boolean copyStyleOf(Object layer) {
        // The first kind whose layer list contains this exact object decides the copy, and an
        // unknown object yields false.
        for (StyleKind<?, ?> kind : styleKinds()) {
            if (ownsLayer(kind, layer)) return copyOwnLayerStyle(kind, layer);
        }
        return false;
    }

    /** Pastes the copied style onto the given layer; false when no usable style was copied. */
    boolean pasteStyleOnto(Object layer) {
        // Paste is dispatched the same way as copy, by layer identity over all style kinds.
        for (StyleKind<?, ?> kind : styleKinds()) {
            if (ownsLayer(kind, layer)) return pasteOwnLayerStyle(kind, layer);
        }
        return false;
    }

    /**
     * Uses == so only the very object in the kind's current list counts, and a removed layer no
     * longer belongs to any kind.
     */
    private static <L, S> boolean ownsLayer(StyleKind<L, S> kind, Object layer) {
        for (L candidate : kind.layers().get()) {
            if (candidate == layer) return true;
        }
        return false;
    }

    private <L, S> boolean copyOwnLayerStyle(StyleKind<L, S> kind, Object layer) {
        // The cast holds because callers pass only layers that ownsLayer found in this kind's
        // list.
        return copyLayerStyle(kind, (L) layer);
    }

    private <L, S> boolean pasteOwnLayerStyle(StyleKind<L, S> kind, Object layer) {
        return pasteLayerStyle(kind, (L) layer);
    }

    /** Drops the pending styles. */
    private void clearPendingStyles() {
        // Clearing both identity sets as well means the next .mgs file starts with every layer and
        // entry unused.
        pendingStyles = null;
        pendingStylesUsed.clear();
        layersPastPendingStyles.clear();
    }

    /**
     * Applies the loaded .mgs styles to layers that hold data and have not had their chance at
     * them yet. A layer gets a style when the .mgs entry matches it by name, or when the .mgs has
     * exactly one entry of that type that nobody has used yet. If some entries remain afterwards,
     * the user is asked where they belong.
     */
    void applyPendingStylesToNewLayers() {
        // Does nothing until a .mgs file has supplied pending styles.
        if (pendingStyles == null) return;
        boolean anyApplied = false;
        for (StyleKind<?, ?> kind : styleKinds()) {
            // The |= with no short-circuit runs every kind, even after an earlier kind already
            // applied a style.
            anyApplied |= applyPendingStyles(kind);
        }
        if (anyApplied) {
            // One repaint covers all kinds, and only when some layer actually changed.
            networkPanel.repaint();
        }
    }

    private <L, S> boolean applyPendingStyles(StyleKind<L, S> kind) {
        // The .mgs entries of this kind, which stay the same for every layer in the loop below.
        List<S> saved = kind.saved().apply(pendingStyles);
        boolean anyApplied = false;
        List<L> undecided = new ArrayList<>();
        // Iterates a copy of the layer list, because applying a style may change the kind's own
        // list.
        for (L layer : new ArrayList<>(kind.layers().get())) {
            // Layers without data are skipped before being marked, so they get their chance later
            // once data arrives. A layer with data is marked even when this kind has no pending
            // entries, so it is never considered again for this .mgs.
            if (!kind.hasData().test(layer) || !layersPastPendingStyles.add(layer) || saved == null || saved.isEmpty()) {
                continue;
            }
            S match = null;
            for (S entry : saved) {
                // The first unused entry that matches by name wins. Used entries are tracked by
                // identity, so two equal entries stay distinct.
                if (!pendingStylesUsed.contains(entry) && kind.sameName().test(layer, entry)) {
                    match = entry;
                    break;
                }
            }
            // Fallback: a .mgs with exactly one entry of this kind gives it to the first layer
            // that does not match by name. Example: a single entry "A" goes to a layer "B", and a
            // later layer "C" finds it used and gets nothing.
            if (match == null && saved.size() == 1 && !pendingStylesUsed.contains(saved.get(0))) {
                match = saved.get(0);
            }
            if (match != null) {
                kind.apply().accept(layer, match);
                pendingStylesUsed.add(match);
                anyApplied = true;
                infoTextArea.append("\nApplied the loaded " + kind.label() + " style to '"
                        + kind.layerName().apply(layer) + "'.");
            } else if (remainingPendingEntries(saved).size() > 0) {
                undecided.add(layer);
            }
        }
        if (anyApplied) kind.invalidate().run();
        if (!undecided.isEmpty()) {
            // The pending set is captured now, so the deferred dialog can tell whether it was
            // replaced or cleared in the meantime.
            StylerSettings held = pendingStyles;
            // The dialog is scheduled with invokeLater, so it opens after the current event has
            // finished rather than in the middle of loading.
            javax.swing.SwingUtilities.invokeLater(() -> askForPendingStyles(kind, held, undecided));
        }
        return anyApplied;
    }

    private <S> List<S> remainingPendingEntries(List<S> saved) {
        List<S> remaining = new ArrayList<>();
        for (S entry : saved) {
            if (!pendingStylesUsed.contains(entry)) remaining.add(entry);
        }
        return remaining;
    }

    /** Asks, for a batch of one layer kind, which unused pending styles belong to which loaded layer. */
    private <L, S> void askForPendingStyles(StyleKind<L, S> kind, StylerSettings held, List<L> layers) {
        if (held != pendingStyles) return; // the pending styles were replaced or cleared meanwhile
        // Unused entries are recomputed at dialog time, since others may have been used between
        // scheduling and now.
        List<S> remaining = remainingPendingEntries(kind.saved().apply(held));
        List<L> stillThere = new ArrayList<>();
        for (L layer : layers) {
            // Layers removed while the dialog was waiting are dropped from the batch.
            if (ownsLayer(kind, layer)) stillThere.add(layer);
        }
        if (remaining.isEmpty() || stillThere.isEmpty()) return;
        List<String> layerNames = new ArrayList<>();
        for (L layer : stillThere) layerNames.add(kind.layerName().apply(layer));
        List<String> savedNames = namesOf(remaining, kind.savedName());
        int[] proposal = new int[stillThere.size()];
        // The proposal pairs layers with entries by position, and -1 means no style. Example:
        // three layers and two remaining entries give [0, 1, -1].
        for (int i = 0; i < proposal.length; i++) proposal[i] = (i < remaining.size()) ? i : -1;
        int[] answer = styleTargetChooser.chooseMapping(kind.label(),
                Collections.unmodifiableList(layerNames), Collections.unmodifiableList(savedNames), proposal);
        // A cancelled dialog (null) or an answer of the wrong length applies nothing.
        if (answer == null || answer.length != stillThere.size()) return;
        boolean anyApplied = false;
        for (int i = 0; i < answer.length; i++) {
            // Negative or out-of-range choices leave that layer unstyled.
            if (answer[i] < 0 || answer[i] >= remaining.size()) continue;
            S match = remaining.get(answer[i]);
            kind.apply().accept(stillThere.get(i), match);
            // Chosen entries are marked used, so later layers can no longer receive them
            // automatically.
            pendingStylesUsed.add(match);
            anyApplied = true;
        }
        if (anyApplied) {
            kind.invalidate().run();
            // Unlike the automatic path, the controls are also rebuilt here, because the dialog
            // runs outside the normal load flow.
            rebuildLayerControls();
            networkPanel.repaint();
        }
    }

    /**
     * Only .mgs files are offered, and cancelling the dialog leaves the pending styles as they
     * are.
     */
    private void loadGraphicSettingsFromDialog() {
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Load Graphic Styles");
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "QuavaRio Styler Settings (*.mgs)", "mgs"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            loadGraphicSettingsFromFile(file);
        }
    }

    /**
     * A new mapper is built on each call, so every caller gets the same configuration and the
     * color handling below.
     */
    ObjectMapper getStyleObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT);
        // Unknown JSON properties are ignored, so a style file that contains fields these classes
        // lack still loads.
        mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        
        com.fasterxml.jackson.databind.module.SimpleModule colorModule = new com.fasterxml.jackson.databind.module.SimpleModule();
        colorModule.addSerializer(Color.class, new com.fasterxml.jackson.databind.JsonSerializer<Color>() {
            @Override
            public void serialize(Color value, com.fasterxml.jackson.core.JsonGenerator gen, com.fasterxml.jackson.databind.SerializerProvider serializers) throws java.io.IOException {
                if (value == null) {
                    gen.writeNull();
                } else {
                    String hex;
                    // Opaque colors are written as #rrggbb. Translucent ones are written with
                    // alpha first as #aarrggbb, for example Color(255,0,0,128) becomes
                    // "#80ff0000".
                    if (value.getAlpha() == 255) {
                        hex = String.format("#%02x%02x%02x", value.getRed(), value.getGreen(), value.getBlue());
                    } else {
                        hex = String.format("#%02x%02x%02x%02x", value.getAlpha(), value.getRed(), value.getGreen(), value.getBlue());
                    }
                    gen.writeString(hex);
                }
            }
        });
        colorModule.addDeserializer(Color.class, new com.fasterxml.jackson.databind.JsonDeserializer<Color>() {
            @Override
            public Color deserialize(com.fasterxml.jackson.core.JsonParser p, com.fasterxml.jackson.databind.DeserializationContext ctxt) throws java.io.IOException {
                // A null or empty value reads back as a null color rather than an error.
                String hex = p.getValueAsString();
                if (hex == null || hex.isEmpty()) return null;
                if (hex.startsWith("#")) hex = hex.substring(1);
                try {
                    if (hex.length() == 6) {
                        // Six hex digits give an opaque color, because Color(int) always sets
                        // alpha to 255.
                        return new Color(Integer.parseInt(hex, 16));
                    } else if (hex.length() == 8) {
                        // Eight digits are parsed as a long, because a value such as ff000000 is
                        // too large for an int.
                        long val = Long.parseLong(hex, 16);
                        int a = (int)((val >> 24) & 0xFF);
                        int r = (int)((val >> 16) & 0xFF);
                        int g = (int)((val >> 8) & 0xFF);
                        int b = (int)(val & 0xFF);
                        // The bytes are unpacked alpha first, matching the writer: "#80ff0000"
                        // yields a=128, r=255, g=0, b=0.
                        return new Color(r, g, b, a);
                    }
                } catch (NumberFormatException e) {
                    throw new java.io.IOException("Failed to parse color hex: #" + hex, e);
                }
                // Any length other than 6 or 8 digits is rejected with an IOException, which fails
                // the whole read.
                throw new java.io.IOException("Invalid color hex format: #" + hex);
            }
        });
        mapper.registerModule(colorModule);
        return mapper;
    }

}
