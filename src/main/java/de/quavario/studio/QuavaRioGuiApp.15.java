/*
 * Builds the Swing controls and dialogs through which the user manages network layers in the
 * studio frame. These are the per-network link card (visibility, edit-mode switch, style, ID
 * search, width, offset, run selection), generic layer pickers, file-derived layer naming, and
 * rename and removal through a context menu. Every control writes into a NetworkLayer or the
 * panel, then invalidates the painter caches that depend on the changed setting and repaints.
 * Per-layer sliders are kept in maps keyed by layer id and dropped when the layer goes. Structural
 * changes follow one order: change the panel, re-read the network field, sync keys, notify,
 * rebuild cards, re-enable controls, repaint.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StylerDialogLink;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main studio window; implements the panel's SelectionListener interface alongside building the
 * layer controls.
 */
public class QuavaRioGuiApp extends JFrame
        implements QuavaRioPanel.SelectionListener {

    /**
     * The map panel through which every layer lookup, edit-layer switch, cache invalidation and
     * repaint here is routed.
     */
    private QuavaRioPanel networkPanel;
    /**
     * Cached reference taken from networkPanel.getNetwork(); it goes stale when the edit layer
     * changes, which is why every path that adds, removes or switches a network calls
     * setNetworkFieldFromPanel afterwards.
     */
    private Network network;
    /**
     * Reassigned from the panel's edit-transit layer in onEditTransitLayerChanged.
     */
    private TransitManager transitManager;
    /**
     * Slider maps are keyed by network layer id; rebuilding a card overwrites the entry for the
     * same id, and removeNetworkLayer deletes all three entries of a removed layer.
     */
    private final Map<String, JSlider> nodeSizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> linkWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> linkOffsetSliders = new LinkedHashMap<>();
    private JTextArea infoTextArea;

    /**
     * When non-null, pickLayerVertically calls this instead of showing a dialog; it receives a
     * copy of the candidates and returns the index to pick.
     */
    private ToIntFunction<List<?>> layerChoiceForTest;

    private String layerNameForTest;

    /**
     * Icon shown on the edit-mode button of the layer that is currently the edit target; the
     * inactive icon below is used on all other layers.
     */
    private ImageIcon editTargetIcon;

    private ImageIcon editTargetInactiveIcon;

    /**
     * May be null; every recording call below checks for that first.
     */
    private UndoRedoManager undoRedoManager;

    /**
     * Returns null when the key's sub-id names no loaded network layer, so callers must handle a
     * missing card.
     */
    private JPanel createLinkControlsPanel(Layer.LayerKey layerKey) {
        NetworkLayer networkLayer = networkPanel.getNetworkLayerById(layerKey.subId());
        if (networkLayer == null) return null;
        JButton showLinksButton = createLayerVisibilityButton(
                "Toggle the Links of " + networkLayer.getName(),
                networkLayer.getDrawLinks(),
                isVisible -> {
            // Hiding links also clears the link selection, so no invisible link stays selected;
            // the link cache is dropped either way so the painter rebuilds it for the new
            // visibility.
            networkLayer.setDrawLinks(isVisible);
            if (!isVisible) {
                networkPanel.getSelectionModel().clearLinkSelection();
            }
            networkPanel.getPainter().invalidateLinkCache();
            // Visibility can change whether the edit network counts as having data, so the control
            // enable state is recomputed.
            setControlsEnabled(editNetworkHasData());
        });
        // Null when there is only one network, in which case the button is simply not added.
        JButton editTargetBtn = createNetworkEditTargetButton(networkLayer);
        // Caches are invalidated after setVisible returns, so the map redraws with whatever styler
        // settings the dialog left behind.
        JComponent styleButton = createStyleButton(e -> {
            StylerDialogLink dialog = new StylerDialogLink(
                    this, networkLayer.getLinkStyler(),
                    networkLayer.getNetwork(), networkPanel);
            dialog.setVisible(true);
            networkPanel.getPainter().invalidateLinkCache();
            networkPanel.repaint();
        });
        JPanel topRowPanel = new JPanel(new BorderLayout());
        JPanel leftSide = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        leftSide.setOpaque(false);
        leftSide.add(showLinksButton);
        if (editTargetBtn != null) leftSide.add(editTargetBtn);
        topRowPanel.add(leftSide, BorderLayout.WEST);
        topRowPanel.add(styleButton, BorderLayout.EAST);
        JTextField searchField = new JTextField(8);
        JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
        // Blank input or a layer without a network does nothing; otherwise the trimmed text is
        // turned into a link Id and looked up exactly in this layer's link map only, not in other
        // networks.
        findButton.addActionListener(e -> {
            String idStr = searchField.getText().trim();
            if (idStr.isEmpty() || networkLayer.getNetwork() == null) return;
            Link link = networkLayer.getNetwork().getLinks().get(Id.createIdForLink(idStr));
            if (link != null) {
                networkPanel.centerOnAndSelect(link);
            } else {
                JOptionPane.showMessageDialog(this,
                        "Link with ID '" + idStr + "' not found in '" + networkLayer.getName() + "'.",
                        "Search Result", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        JPanel searchPanel = createLayerSearchPanel(searchField, findButton);
        // The listener converts the raw slider position back using the same minimum, maximum and
        // exponent given to createPowerSlider; if one side changes, the other must change with it
        // or the width jumps on first drag.
        JSlider widthSlider = createPowerSlider("Link Width", 0.005, 100.0, networkLayer.getLinkStrokeWidth(), 3.0, e -> {
            double value = powerSliderValue(((JSlider) e.getSource()).getValue(), 0.005, 100.0, 3.0);
            networkLayer.setLinkStrokeWidth(value);
            networkPanel.repaint();
        });
        // Stored by layer id so the slider can be found again for this layer.
        linkWidthSliders.put(networkLayer.getLayerId(), widthSlider);
        // The listener passes only the magnitude 1000.0 and exponent 3.0, which must match the
        // -1000..1000 range given here. An offset change drops the link, transit line, stop and
        // facility caches together, so everything drawn along links is rebuilt at the new offset.
        JSlider offsetSlider = createSymmetricPowerSlider("Link Offset", -1000.0, 1000.0, networkLayer.getLinkOffset(), 3.0, e -> {
            double value = symmetricPowerSliderValue(((JSlider) e.getSource()).getValue(), 1000.0, 3.0);
            networkLayer.setLinkOffset(value);
            networkPanel.getPainter().invalidateLinkCache();
            networkPanel.getPainter().invalidateTransitLineCache();
            networkPanel.getPainter().invalidateStopCache();
            networkPanel.getPainter().invalidateFacilityCache();
            networkPanel.repaint();
        });
        // Inverted orientation puts the slider's maximum at its starting end.
        offsetSlider.setInverted(true);
        linkOffsetSliders.put(networkLayer.getLayerId(), offsetSlider);
        // Sets only the initial enabled state at card build time: off while the layer has no data
        // or its links are hidden.
        widthSlider.setEnabled(networkLayer.hasData() && networkLayer.getDrawLinks());
        offsetSlider.setEnabled(networkLayer.hasData() && networkLayer.getDrawLinks());
        // The run chooser only exists while a simulation run measured in this network is loaded.
        JComponent runChooser = createRunChooser(networkLayer);
        JPanel panel = runChooser == null
                ? createReorderableLayerPanel(layerKey, networkRowLabel("Links", networkLayer),
                        topRowPanel, searchPanel, widthSlider, offsetSlider)
                : createReorderableLayerPanel(layerKey, networkRowLabel("Links", networkLayer),
                        topRowPanel, searchPanel, widthSlider, offsetSlider, runChooser);
        // The context menu is attached to the whole card, so right-click and double-click work
        // anywhere on it.
        installNetworkLayerContextMenu(panel, networkLayer);
        return panel;
    }

    /**
     * The "Styled by run" switcher of a network's link panel: a labelled combo listing the
     * simulation runs measured in THIS network. Returns {@code null} while no run
     * measured in this network is loaded.
     */
    private JComponent createRunChooser(NetworkLayer networkLayer) {
        // The candidate runs come from the panel, filtered to this layer's network; an empty list
        // means no chooser row at all.
        List<EventsProcessing> candidates = networkPanel.eventsLayersForNetwork(networkLayer.getNetwork());
        if (candidates.isEmpty()) return null;
        JPanel row = new JPanel(new BorderLayout(5, 0));
        row.setOpaque(false);
        JLabel label = new JLabel("Styled by run:");
        label.setToolTipText("Which simulation run the dynamic link and node attributes of this network are read from.");
        row.add(label, BorderLayout.WEST);
        JComboBox<EventsProcessing> box = new JComboBox<>(candidates.toArray(EventsProcessing[]::new));
        // The combo holds the run objects themselves; this renderer only replaces the shown text
        // with the run's name.
        box.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof EventsProcessing run) setText(run.getName());
                return c;
            }
        });
        // The current run is preselected before the action listener is added, so the preselection
        // does not trigger the handler and its cache invalidation.
        box.setSelectedItem(networkPanel.runFor(networkLayer));
        // With a single run there is nothing to switch between: show it, but do not offer a choice.
        box.setEnabled(candidates.size() > 1);
        if (candidates.size() == 1) box.setToolTipText("The only run measured in this network.");
        box.addActionListener(e -> {
            // The pattern test also rejects a null selection, so an empty combo changes nothing.
            if (!(box.getSelectedItem() instanceof EventsProcessing chosen)) return;
            // Only the layer's run id is stored; the painter reads the run through it on the next
            // paint, after the link, node and stop caches are cleared.
            networkLayer.setRunLayerId(chosen.getLayerId());
            // Dynamic styling now reads from another run: drop the caches built from the previous one.
            networkPanel.getPainter().invalidateLinkCache();
            networkPanel.getPainter().invalidateNodeCache();
            networkPanel.getPainter().invalidateStopCache();
            networkPanel.repaint();
        });
        row.add(box, BorderLayout.CENTER);
        return row;
    }

    private JButton createNetworkEditTargetButton(NetworkLayer networkLayer) {
        // With one network or none there is nothing to switch edit mode to, so no button is made.
        if (networkPanel.getNetworkLayerObjects().size() <= 1) {
            return null;
        }
        // Identity comparison: the card is the edit target only if the panel holds this exact
        // layer object.
        boolean isEditTarget = networkPanel.getEditNetworkLayer() == networkLayer;
        JButton editTargetBtn = createLayerIconToggleButton(
                isEditTarget
                        ? "Edit mode is on: network edits, routing and analysis use this network."
                        : "Switch edit mode to this network, so map edits and analysis apply to it",
                isEditTarget ? editTargetIcon : editTargetInactiveIcon);
        // Order matters: the edit layer is switched first so that setNetworkFieldFromPanel
        // re-reads the new network. The cards are rebuilt last so every card's icon and tooltip
        // reflect the new target.
        editTargetBtn.addActionListener(e -> {
            networkPanel.setEditNetworkLayer(networkLayer);
            setNetworkFieldFromPanel();
            networkPanel.onDataChanged();
            // The edit-mode selector lives in each layer card, so moving it must redraw the cards.
            rebuildLayerControls();
            setControlsEnabled(editNetworkHasData());
            networkPanel.repaint();
        });
        return editTargetBtn;
    }

    // ── Layer selection & naming ──────────────────────────────────────────────

    /**
     * Creates a new, empty network layer and switches edit mode to it, so subsequent
     * drawing (nodes, links) goes into this network. Returns the created layer.
     */
    public NetworkLayer createNewNetworkLayer() {
        // The new layer gets an empty network and the panel's next auto name; nodes start hidden
        // and links drawn.
        NetworkLayer layer = networkPanel.addNetworkLayer(
                MStudioNetworkUtils.createNetwork(), networkPanel.nextNetworkLayerName());
        layer.setDrawNodes(false);
        layer.setDrawLinks(true);
        // The addition is recorded before the layer becomes the edit target.
        if (undoRedoManager != null) {
            undoRedoManager.recordNetworkLayerAdded(layer);
        }
        networkPanel.setEditNetworkLayer(layer);
        setNetworkFieldFromPanel();
        // Layer keys are synced before the cards are rebuilt, so the rebuilt list includes the new
        // layer.
        syncNetworkLayerKeys();
        networkPanel.onDataChanged();
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
        infoTextArea.append("\nNew empty network layer '" + layer.getName()
                + "' created and set to edit mode. Drawing tools now add to this network.");
        return layer;
    }

    /**
     * Lets the user pick one of the loaded network layers (or returns the only one).
     * The currently active edit-network is preselected. Returns {@code null} when cancelled
     * or when there are no networks.
     */
    private NetworkLayer chooseNetworkLayer(String message, String title) {
        // The dialog only appears with two or more networks; a single network is returned without
        // asking.
        List<NetworkLayer> candidates = networkPanel.getNetworkLayerObjects();
        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1) return candidates.get(0);
        return pickLayerVertically(candidates, message, title,
                networkPanel.getEditNetworkLayer(), NetworkLayer::getDisplayName);
    }

    /**
     * Pick one of {@code candidates} as a vertical radio dialog (each entry on its own
     * line), with {@code preselect} pre-chosen. Returns the picked element, or
     * {@code null} when cancelled.
     */
    private <L> L pickLayerVertically(List<L> candidates, String message, String title,
            L preselect, Function<L, String> label) {
        // Labels are built in candidate order while the loop finds the preselected element by
        // identity; if it is absent the index stays 0. Example: candidates [A, B, C] with
        // preselect C give index 2; picking the second radio button returns B, and cancel gives
        // -1, which maps to null.
        String[] labels = new String[candidates.size()];
        int preselectIdx = 0;
        for (int i = 0; i < candidates.size(); i++) {
            labels[i] = label.apply(candidates.get(i));
            if (candidates.get(i) == preselect) preselectIdx = i;
        }
        // The test hook gets a copy, so it cannot alter the caller's list; an index it returns
        // outside the list also yields null.
        int choice = layerChoiceForTest != null
                ? layerChoiceForTest.applyAsInt(new ArrayList<>(candidates))
                : askVerticallyPreselected(this, title, message, preselectIdx, labels);
        return choice >= 0 && choice < candidates.size() ? candidates.get(choice) : null;
    }

    /**
     * Passing null restores the real dialog.
     */
    void setLayerChoiceForTest(ToIntFunction<List<?>> choice) {
        layerChoiceForTest = choice;
    }

    void setLayerNameForTest(String name) {
        layerNameForTest = name;
    }

    /**
     * A vertical radio dialog: the {@code question} as label lines, the {@code options}
     * as a radio-button list with {@code preselect} pre-chosen, OK/Cancel. Returns the
     * picked option index, or {@code -1} when cancelled.
     */
    static int askVerticallyPreselected(Component parent, String title, String question,
            int preselect, String... options) {
        // GridLayout with zero rows and one column stacks any number of lines vertically.
        JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Each newline in the question becomes its own label, and a blank label then separates the
        // text from the options.
        for (String line : question.split("\n")) {
            panel.add(new JLabel(line));
        }
        panel.add(new JLabel(" "));
        ButtonGroup group = new ButtonGroup();
        JRadioButton[] buttons = new JRadioButton[options.length];
        // An out-of-range preselect falls back to the first option. With no options there are no
        // buttons, and OK still returns -1.
        int pre = (preselect >= 0 && preselect < options.length) ? preselect : 0;
        for (int i = 0; i < options.length; i++) {
            buttons[i] = new JRadioButton(options[i], i == pre);
            group.add(buttons[i]);
            panel.add(buttons[i]);
        }
        int result = JOptionPane.showConfirmDialog(parent, panel, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Cancel and closing the window both give a result other than OK_OPTION and map to -1.
        if (result != JOptionPane.OK_OPTION) return -1;
        // The ButtonGroup lets at most one button be selected, so the first selected index found
        // is the answer.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isSelected()) return i;
        }
        return -1;
    }

    /** Same as {@link #chooseNetworkLayer} for transit layers, preselecting the edit-transit.
     *  When {@code requireData} is set, layers without a loaded schedule are skipped. */
    private TransitManager chooseTransitLayer(String message, String title, boolean requireData) {
        // With requireData set, layers whose schedule is not loaded are not offered; the empty and
        // single-layer shortcuts then apply to the filtered list.
        List<TransitManager> candidates = new ArrayList<>();
        for (TransitManager t : networkPanel.getTransitLayers()) {
            if (requireData && !t.isTransitScheduleLoaded()) continue;
            candidates.add(t);
        }
        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1) return candidates.get(0);
        return pickLayerVertically(candidates, message, title,
                networkPanel.getEditTransitLayer(), TransitManager::getDisplayName);
    }

    /** Same as {@link #chooseTransitLayer} for population layers, preselecting the
     *  edit-population; {@code requireData} skips layers without a loaded population. */
    private PopulationManager choosePopulationLayer(String message, String title, boolean requireData) {
        // Filters on hasData the same way the transit chooser filters on a loaded schedule.
        List<PopulationManager> candidates = new ArrayList<>();
        for (PopulationManager p : networkPanel.getPopulationLayers()) {
            if (requireData && !p.hasData()) continue;
            candidates.add(p);
        }
        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1) return candidates.get(0);
        return pickLayerVertically(candidates, message, title,
                networkPanel.getEditPopulationLayer(), PopulationManager::getDisplayName);
    }

    /** As {@link #networkLayerNameFor(File, NetworkLayer)} without excluding any layer. */
    private String networkLayerNameFor(File file) {
        return networkLayerNameFor(file, null);
    }

    /**
     * Suggests an auto name for an imported network layer: the file's base name, with the
     * conventional {@code network_} prefix stripped, made unique against the loaded network
     * layers. {@code except} relaxes the uniqueness check for one existing layer, which may
     * keep its own name.
     */
    private String networkLayerNameFor(File file, NetworkLayer except) {
        // Example: "network_berlin.xml.gz" becomes "network_berlin" and then "berlin". The prefix
        // test ignores case, and a bare "network_" is kept because nothing would remain.
        String base = fileBaseName(file);
        if (base.toLowerCase().startsWith("network_") && base.length() > "network_".length()) {
            base = base.substring("network_".length());
        }
        // A null file yields an empty base, so the panel's next auto name is used instead.
        if (base.isBlank()) base = networkPanel.nextNetworkLayerName();
        Set<String> taken = new HashSet<>();
        // Names of all loaded network layers except except are taken, so renaming a layer from its
        // own file can keep its current name.
        for (NetworkLayer layer : networkPanel.getNetworkLayerObjects()) {
            if (layer != except) taken.add(layer.getName());
        }
        return Layer.uniqueLayerName(base, taken);
    }

    /**
     * Strips the directory and a known data-file extension (including compound ones like
     * .xml.gz) from a file name, e.g. "/data/models/berlin_network.xml.gz" -> "berlin_network".
     */
    private static String fileBaseName(File file) {
        // A null file gives an empty name, which networkLayerNameFor replaces with an auto name.
        if (file == null) return "";
        String base = file.getName();
        // Longest suffixes first so the compound .x.gz / .x.zst forms strip wholly.
        for (String suffix : new String[]{".xml.gz", ".xml.zst", ".csv.gz", ".csv.zst",
                ".txt.gz", ".gz", ".zst", ".xml", ".csv", ".txt"}) {
            // Only the first matching suffix is removed; "a.xml.xml" becomes "a.xml".
            if (base.toLowerCase().endsWith(suffix)) {
                return base.substring(0, base.length() - suffix.length());
            }
        }
        return base;
    }

    /**
     * Applies a file-derived display name only while the layer still carries an
     * auto-assigned name. A name the user set themselves is left untouched.
     */
    private static void adoptFileNameIfAutoNamed(String currentName, Consumer<String> setName,
            Supplier<String> nameFromFile) {
        // The supplier is called only for auto-named layers, so deriving a name from the file
        // costs nothing when the user's own name stays. A null or blank derived name is ignored.
        if (!Layer.isAutoAssignedName(currentName)) return;
        String name = nameFromFile.get();
        if (name == null || name.isBlank()) return;
        setName.accept(name);
    }

    /**
     * Re-synchronises the references derived from the edit-network layer after it
     * changed.
     */
    public void onEditNetworkLayerChanged() {
        setNetworkFieldFromPanel();
    }

    public void onEditTransitLayerChanged() {
        // Only the transit reference is refreshed here; the network field is refreshed by
        // onEditNetworkLayerChanged.
        transitManager = networkPanel.getEditTransitLayer();
    }

    private void setNetworkFieldFromPanel() {
        this.network = networkPanel.getNetwork();
    }

    /**
     * Package-visible wrapper for {@link #setNetworkFieldFromPanel()}, so other code can
     * re-sync the network reference with the panel's edit layer.
     */
    void setNetworkFromEditLayer() {
        setNetworkFieldFromPanel();
    }

    // ── Network layer rename / remove (via context menu) ──────────────────────

    /**
     * Right-click context menu for a network layer row (rename, export, remove, style
     * copy/paste, CRS). Also keeps the double-click-to-rename gesture.
     */
    private void installNetworkLayerContextMenu(JPanel layerPanel, NetworkLayer networkLayer) {
        // The tooltip names the source file only when the layer has one.
        layerPanel.setToolTipText("Network layer \"" + networkLayer.getName() + "\""
                + (networkLayer.getSourceFile() != null ? " — " + networkLayer.getSourceFile().getName() : "")
                + " (double-click to rename, right-click for layer options)");
        MouseAdapter adapter = new MouseAdapter() {
            // Popup triggers differ per platform (press or release), so both are checked.
            private void maybeShowPopup(MouseEvent e) {
                // The menu is built fresh on every trigger, so enabled states such as export
                // (needs data) and remove (needs another network) reflect the layer's current
                // state.
                if (!e.isPopupTrigger()) return;
                JPopupMenu popup = new JPopupMenu();

                JMenuItem renameItem = new JMenuItem("Rename Network...");
                renameItem.addActionListener(ev -> renameNetworkLayer(networkLayer));
                popup.add(renameItem);

                JMenuItem exportItem = new JMenuItem("Export this Network...");
                exportItem.setEnabled(networkLayer.hasData());
                exportItem.addActionListener(ev -> exportNetworkLayer(networkLayer));
                popup.add(exportItem);

                popup.addSeparator();

                JMenuItem removeItem = new JMenuItem("Remove this Network");
                // Mirrors the last-network guard in removeNetworkLayer, so the item is greyed out
                // rather than leading to the info dialog.
                removeItem.setEnabled(networkPanel.getNetworkLayerObjects().size() > 1);
                removeItem.addActionListener(ev -> removeNetworkLayer(networkLayer));
                popup.add(removeItem);

                popup.addSeparator();
                addStyleCopyPasteItems(popup, networkStyleKind(), networkLayer);

                addCrsMenuItems(popup, networkLayer);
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

            // Double-click to rename.
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double click renames; right clicks are left to the popup
                // handlers.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    renameNetworkLayer(networkLayer);
                }
            }
        };
        // The flag is stored under a fixed key string, which must match the key used wherever this
        // property is read.
        layerPanel.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
        layerPanel.addMouseListener(adapter);
    }

    private void renameNetworkLayer(NetworkLayer networkLayer) {
        String input = askForLayerName(Layer.LayerType.NODES + "\"/\"" + Layer.LayerType.LINKS, networkLayer.getName());
        // A null answer ends the rename, and so does input that trims to empty.
        if (input == null) return;
        String name = input.trim();
        if (name.isEmpty()) return;
        // Reject duplicate names (case-insensitive) among the network layers.
        for (NetworkLayer other : networkPanel.getNetworkLayerObjects()) {
            if (other != networkLayer && other.getName().equalsIgnoreCase(name)) {
                JOptionPane.showMessageDialog(this,
                        "A network layer named '" + name + "' already exists.",
                        "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // The callback applies whatever name it is given instead of capturing the new one, so the
        // same code can set either the old or the new name.
        renameUndoably(networkLayer.getName(), name, n -> {
            networkLayer.setName(n);
            rebuildLayerControls();
            notifyDataChanged();
            networkPanel.repaint();
            infoTextArea.append("\nNetwork layer renamed to '" + n + "'.");
        });
    }

    void removeNetworkLayer(NetworkLayer networkLayer) {
        // The last network can never be removed; interactive and headless callers alike stop here,
        // after the info dialog.
        if (networkPanel.getNetworkLayerObjects().size() <= 1) {
            JOptionPane.showMessageDialog(this, "The last network cannot be removed.",
                    "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // A loaded transit schedule without its network is useless data: block removal
        // until the schedule is removed or emptied first. An empty schedule does not block.
        TransitManager owningSchedule = networkPanel.transitLayerOwning(networkLayer.getLayerId());
        if (owningSchedule != null && owningSchedule.hasData()) {
            // Headless callers never get a blocking dialog; the removal is skipped.
            if (!QuavaRioGuiApp.isInteractive()) return;
            JOptionPane.showMessageDialog(this, networkLayer.getDisplayName()
                            + " belongs to " + owningSchedule.getDisplayName() + ".\n\n"
                            + "Remove that schedule first, or empty it — a schedule cannot be left without its network.",
                    "Network In Use", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // List the other layers that reference this network before removing it — removing
        // an in-use network would leave them without their base layer.
        List<String> dependents = new ArrayList<>();
        for (CountsManager l : networkPanel.getCountsLayers()) {
            if (networkLayer.getLayerId().equals(l.getNetworkLayerId())) {
                dependents.add("Counts: " + l.getName());
            }
        }
        for (FacilitiesManager l : networkPanel.getFacilitiesLayers()) {
            if (networkLayer.getLayerId().equals(l.getNetworkLayerId())) {
                dependents.add("Facilities: " + l.getName());
            }
        }
        for (DrtStopsManager l : networkPanel.getDrtStopsLayers()) {
            if (networkLayer.getLayerId().equals(l.getNetworkLayerId())) {
                dependents.add("DRT Stops: " + l.getName());
            }
        }
        for (EventsProcessing l : networkPanel.getEventsLayers()) {
            if (networkLayer.getLayerId().equals(l.getNetworkLayerId())) {
                dependents.add("Simulation run: " + l.getName());
            }
        }
        for (PopulationManager l : networkPanel.getPopulationLayers()) {
            if (networkLayer.getLayerId().equals(l.getNetworkLayerId())) {
                dependents.add("Population: " + l.getName());
            }
        }
        // Signal systems are removed together with the network, so they are named in the confirmation.
        if (networkLayer.hasSignals()) {
            dependents.add("Traffic Signals: " + networkLayer.getSignals().getSystems().size()
                    + " signal system(s), removed with the network");
        }
        StringBuilder message = new StringBuilder(
                "Remove network layer '" + networkLayer.getName() + "'?");
        if (!dependents.isEmpty()) {
            message.append("\n\nThese layers refer to it and would lose their network:\n");
            // At most eight dependents are listed; with eleven, eight lines appear followed by
            // "... and 3 more.".
            dependents.stream().limit(8)
                    .forEach(d -> message.append("- ").append(d).append("\n"));
            if (dependents.size() > 8) {
                message.append("... and ").append(dependents.size() - 8).append(" more.\n");
            }
        }
        // Headless callers remove without asking.
        int choice = !QuavaRioGuiApp.isInteractive() ? JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(this, message.toString(),
                "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) return;

        // Slider entries are dropped so the maps do not keep controls of a removed layer.
        nodeSizeSliders.remove(networkLayer.getLayerId());
        linkWidthSliders.remove(networkLayer.getLayerId());
        linkOffsetSliders.remove(networkLayer.getLayerId());
        // Record before removal so undo can restore the layer.
        if (undoRedoManager != null) {
            undoRedoManager.recordNetworkLayerRemoved(networkLayer);
        }
        networkPanel.removeNetworkLayer(networkLayer);
        // Traffic signals go with the network.
        forgetSignalsOf(networkLayer);
        // The removed layer may have been the edit target, so the network field is re-read from
        // the panel, and the selection is cleared because it may point into the removed network.
        setNetworkFieldFromPanel();
        networkPanel.getSelectionModel().clearSelection();
        // Keys are synced before the cards are rebuilt so the removed layer's card disappears.
        syncNetworkLayerKeys();
        networkPanel.onDataChanged();
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
        infoTextArea.append("\nNetwork layer '" + networkLayer.getName() + "' removed.");
        // The dependent tables are refreshed last, after the layer and its signals are gone.
        refreshChangeEventsAndHouseholdsTables();
        refreshSignalTables();
    }

}
