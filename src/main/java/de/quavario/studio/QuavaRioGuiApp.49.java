/*
 * Part of the main Swing frame: it manages counts layers and loads network files. For counts, that
 * covers loading one or more files, choosing a target layer per file, building each layer's
 * control row (visibility, edit target, style, search, size slider) and its context menu, and
 * rename, add, remove and export. Every file load is passed to loadGate.run as a labelled task.
 * File lists are walked recursively, and each step starts the next only from its own completion
 * callback. Layer changes record to undoRedoManager when one exists, dispose any open counts
 * dialog, rebuild the layer controls and repaint. Network files are read in a SwingWorker behind a
 * cancellable progress dialog.
 */
package de.quavario.studio;

import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.io.NetworkReader;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.counts.EditorDialogCounts;
import de.quavario.studio.network.EditorDialogNetwork;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StylerDialogCounts;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Frame that holds the map panel, the scenario file list, the layer control rows and the info text
 * area.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    private ScenarioFilesPanel scenarioFilesPanel;
    /**
     * Null while no network editor is open; it is disposed and cleared when a network layer is
     * added, so no dialog built for the old layer set stays around.
     */
    private EditorDialogNetwork networkDialog = null;
    /**
     * Null while closed; it is disposed and cleared on every counts layer rename, add or remove.
     */
    private EditorDialogCounts countsDialog = null;
    private QuavaRioPanel networkPanel;
    /**
     * One size slider per counts layer, keyed by layer id in insertion order; a rebuild overwrites
     * the entry for the same id, and removing a layer drops its entry.
     */
    private final Map<String, JSlider> countsScaleSliders = new LinkedHashMap<>();
    private JTextArea infoTextArea;

    // --- ICONS (Icon variables for Edit Mode) ---
    private ImageIcon editTargetIcon;
    /**
     * The edit-target toggle shows editTargetIcon on the layer that currently receives map edits
     * and this icon on the others.
     */
    private ImageIcon editTargetInactiveIcon;

    /** Gates file loads; its messages go to the info area. */
    final LoadGate loadGate = new LoadGate(msg -> {
        // Field initializers run before the constructor body, so this sink can be called while
        // infoTextArea is still null; the check drops such messages.
        if (infoTextArea != null) infoTextArea.append(msg);
    });

    /**
     * May be null; every record call below checks it first, and without one the changes are simply
     * not undoable.
     */
    private UndoRedoManager undoRedoManager;

    /**
     * Maps a change-events file to a network layer, falling back to the edit layer when the name
     * carries no known layer.
     */
    private NetworkLayer networkLayerForChangeEventsFile(File file) {
        // Strips .xml, .xml.gz or .xml.zst, ignoring case: "networkChangeEvents_Berlin.xml.gz"
        // becomes "networkChangeEvents_Berlin".
        String base = file.getName().replaceAll("(?i)\\.xml(\\.gz|\\.zst)?$", "");
        String prefix = "networkChangeEvents_";
        if (base.regionMatches(true, 0, prefix, 0, prefix.length())) {
            // For that example the layer name becomes "Berlin"; a name without the prefix skips
            // the loop and goes to the edit layer.
            String layerName = base.substring(prefix.length());
            for (NetworkLayer layer : networkPanel.getNetworkLayerObjects()) {
                // A layer matches on its sanitized name or its raw name, ignoring case, so
                // "berlin" also matches; the first match in layer order wins.
                if (sanitizeFileBaseName(layer.getName()).equalsIgnoreCase(layerName)
                        || layer.getName().equalsIgnoreCase(layerName)) {
                    return layer;
                }
            }
        }
        return networkPanel.getEditNetworkLayer();
    }

    private void loadCountsFilesSequentially(List<File> files, int index, Runnable onComplete) {
        // The label names the current file, or reads "Counts files" for the last step past the
        // end, which only runs onComplete.
        loadGate.run(LoadGate.Kind.COUNTS,
                index < files.size() ? "Counts " + files.get(index).getName() : "Counts files",
                () -> loadCountsFilesSequentiallyNow(files, index, onComplete));
    }

    private void loadCountsFilesSequentiallyNow(List<File> files, int index, Runnable onComplete) {
        // Past the end of the list the chain finishes; onComplete may be null.
        if (index >= files.size()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        File file = files.get(index);
        // The next step goes back through the gate, not straight to the Now method, so every file
        // is a separate gated task.
        Runnable next = () -> loadCountsFilesSequentially(files, index + 1, onComplete);
        CountsManager editLayer = networkPanel.getEditCountsLayer();
        CountsManager target;
        // Reuses the empty edit layer only when no counts layer holds data anywhere; the file's
        // recorded name is then applied to it.
        if (editLayer != null && !editLayer.hasData() && !networkPanel.hasAnyCountsData()) {
            target = editLayer;
            renameToRecordedName(file, editLayer::getName, editLayer::setName);
        } else if (files.size() > 1) {
            target = networkPanel.addCountsLayer(countsLayerNameFor(file));
            networkPanel.setEditCountsLayer(target);
            syncCountsLayerKeys();
        } else {
            // Single file: the user picks the target, and a cancel (null) skips this file but
            // still moves the chain on.
            target = askForCountsTargetLayer(file);
            if (target == null) { next.run(); return; }
        }
        // next is handed to loadCountsFileInto, so the chain advances only when that call runs it.
        loadCountsFileInto(file, target, next);
    }

    /**
     * Entry name for a counts layer's file: carries the layer name when more
     * than one counts layer exists.
     */
    private String countsFileEntryName(CountsManager layer) {
        // With layers "A" and "B" this yields "Counts: A"; with a single layer it is just
        // "Counts".
        return networkPanel.getCountsLayers().size() > 1
                ? "Counts: " + layer.getName()
                : "Counts";
    }

    private void exportCountsLayer(CountsManager layer) {
        // Refuses a null layer or one without data before any file dialog opens.
        if (layer == null || !layer.hasData()) {
            JOptionPane.showMessageDialog(this, "No counts to export.", "Info", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Save MATSim Counts As...");
        // Proposes the layer name as the file name, with every character other than letters,
        // digits, dot, underscore and dash replaced: "Weekday counts" becomes "Weekday_counts".
        fc.setSelectedFile(new File(layer.getName().replaceAll("[^A-Za-z0-9._-]", "_")));
        // The gzipped filter is set as the current filter, and plain XML is offered as an
        // alternative.
        fc.setFileFilter(new FileNameExtensionFilter("Counts GZipped XML (*.xml.gz)", "xml.gz", "gz"));
        fc.addChoosableFileFilter(new FileNameExtensionFilter("Counts XML (*.xml)", "xml"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

        // The extension is completed by ensureFileExtension, which receives the chooser along with
        // the chosen path.
        File fileToSave = new File(ensureFileExtension(fc.getSelectedFile().getAbsolutePath(), fc));
        // The overwrite question comes only for an existing file; any answer other than Yes aborts
        // without writing.
        if (fileToSave.exists()) {
            int result = JOptionPane.showConfirmDialog(this,
                    "The file \"" + fileToSave.getName() + "\" already exists.\nDo you want to overwrite it?",
                    "Confirm Overwrite",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.YES_OPTION) return;
        }
        try {
            // Writes in the CRS chosen by exportCrs for this layer; a failure shows an error
            // dialog and leaves the info area unchanged.
            layer.saveCounts(fileToSave, exportCrs(layer));
            infoTextArea.append("\nCounts layer '" + layer.getName() + "' saved to: " + fileToSave.getAbsolutePath());
            JOptionPane.showMessageDialog(this, "Counts saved successfully to:\n" + fileToSave.getName(), "Save Successful", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error saving counts: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds one counts layer row; it returns null when the key's sub-id matches no layer, so
     * callers must skip null.
     */
    private JPanel createCountsControlsPanel(Layer.LayerKey layerKey) {
        CountsManager countsLayer = networkPanel.getCountsLayerById(layerKey.subId());
        if (countsLayer == null) return null;
        // Captured once when the row is built and used only for the slider's enabled state; the
        // handlers below re-check hasData when clicked.
        boolean hasData = countsLayer.hasData();

        // --- 1. Visibility button ---
        JButton visBtn = createLayerVisibilityButton(
                "Toggle " + countsLayer.getName(), countsLayer.isVisible(), v -> {
                    countsLayer.setVisible(v);
                    networkPanel.repaint();
                    // Visibility can change which controls apply, so their enabled state is
                    // recomputed after every toggle.
                    setControlsEnabled(editNetworkHasData());
                });

        // --- 2. Edit-target toggle button, only when there is more than one counts layer ---
        JButton editTargetBtn = null;
        // The edit-target toggle appears only when there are at least two counts layers.
        if (networkPanel.getCountsLayers().size() > 1) {
            boolean isEditTarget = (networkPanel.getEditCountsLayer() == countsLayer);
            editTargetBtn = createLayerIconToggleButton(
                    isEditTarget
                            ? "Edit mode is on: count stations added, moved or deleted on the map belong to this layer."
                            : "Switch edit mode to this layer, so map edits apply to it",
                    isEditTarget ? editTargetIcon : editTargetInactiveIcon);
            editTargetBtn.addActionListener(e -> {
                networkPanel.setEditCountsLayer(countsLayer);
                // The whole layer list is rebuilt so every row's edit-target icon and tooltip
                // follow the new target.
                rebuildLayerControls();
                setControlsEnabled(editNetworkHasData());
            });
        }

        // --- 3. Style button (opens StylerDialogCounts) ---
        JComponent styleBtn = createStyleButton(e -> {
            // Checks for data at click time, because stations may have been added since the row
            // was built.
            if (countsLayer.hasData()) {
                new StylerDialogCounts(this, countsLayer, networkPanel).setVisible(true);
                networkPanel.repaint();
            } else {
                JOptionPane.showMessageDialog(this, "Layer '" + countsLayer.getName() + "' holds no count stations yet.", "Info", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        JPanel top = new JPanel(new BorderLayout());

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);
        left.add(visBtn);
        if (editTargetBtn != null) left.add(editTargetBtn);
        top.add(left, BorderLayout.WEST);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        right.add(styleBtn);
        top.add(right, BorderLayout.EAST);

        JTextField searchField = new JTextField(8);
        JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
        findButton.addActionListener(e -> {
            try {
                String idStr = searchField.getText().trim();
                // An empty or blank search text does nothing.
                if (idStr.isEmpty()) return;
                if (countsLayer.hasData()) {
                    // Takes the first station, in map iteration order, whose link id (as text) or
                    // station name equals the input, ignoring case.
                    CountStation foundCount = countsLayer.getCounts().getCounts().values().stream()
                            .filter(c -> {
                                if (c.getLinkId() != null && c.getLinkId().toString().equalsIgnoreCase(idStr)) return true;
                                String name = c.getStationName();
                                return name != null && name.equalsIgnoreCase(idStr);
                            })
                            .findFirst()
                            .orElse(null);
                    if (foundCount != null) {
                        Network countsNetwork = networkPanel.networkFor(countsLayer);
                        // The map jumps to the station only if its link exists in the network this
                        // counts layer belongs to; otherwise a warning names the missing link.
                        if (countsNetwork != null && countsNetwork.getLinks().containsKey(foundCount.getLinkId())) {
                            networkPanel.centerOnAndSelect(foundCount);
                        } else {
                            JOptionPane.showMessageDialog(this, "Count found, but the associated Link (" + foundCount.getLinkId() + ") is missing from the network '" + countsLayer.getName() + "' belongs to.", "Link Not Found", JOptionPane.WARNING_MESSAGE);
                        }
                    } else {
                        JOptionPane.showMessageDialog(this, "No Count found with Link ID or Name '" + idStr + "' in layer '" + countsLayer.getName() + "'.", "Search Result", JOptionPane.INFORMATION_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "Layer '" + countsLayer.getName() + "' holds no counts.", "Info", JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, "An error occurred during search:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
        JPanel searchPanel = createLayerSearchPanel(searchField, findButton);

        // Slider positions map onto 1 to 25000 on a power curve with exponent 3; the listener must
        // invert with the same bounds and exponent, or the stored scale drifts from the knob.
        JSlider scaleSlider = createPowerSlider("Size Scale", 1.0, 25000.0, countsLayer.getScale(), 3.0, e -> {
            double val = powerSliderValue(((JSlider) e.getSource()).getValue(), 1.0, 25000.0, 3.0);
            countsLayer.setScale(val);
            networkPanel.repaint();
        });
        // Enabled for a visible layer that has data, or while
        // QuavaRioPanel.Mode.ADD_COUNT is active.
        boolean inAddMode = (networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_COUNT);
        // In that example a hidden layer keeps the slider disabled even in add mode, because
        // visibility is required in every case.
        scaleSlider.setEnabled((hasData || inAddMode) && countsLayer.isVisible());
        countsScaleSliders.put(countsLayer.getLayerId(), scaleSlider);

        // rowLabel gets true when this is the only counts layer.
        JPanel panel = createReorderableLayerPanel(layerKey,
                Layer.rowLabel(Layer.LayerType.COUNTS.toString(), countsLayer.getName(),
                        networkPanel.getCountsLayers().size() <= 1), top, searchPanel, scaleSlider);
        installCountsLayerContextMenu(panel, countsLayer);
        return panel;
    }

    /**
     * Installs a right-click context menu and double-click rename handler on
     * a counts layer panel.
     */
    private void installCountsLayerContextMenu(JPanel layerPanel, CountsManager countsLayer) {
        // The tooltip appends an em dash and the source file name only when the layer came from a
        // file.
        layerPanel.setToolTipText("Counts layer \"" + countsLayer.getName() + "\""
                + (countsLayer.getSourceFile() != null ? " \u2014 " + countsLayer.getSourceFile().getName() : "")
                + " (double-click to rename, right-click for layer options)");
        MouseAdapter adapter = new MouseAdapter() {
            // Checked on both press and release, because Swing platforms differ in which of the
            // two events is the popup trigger.
            private void maybeShowPopup(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                JPopupMenu popup = new JPopupMenu();
                JMenuItem renameItem = new JMenuItem("Rename Layer...");
                renameItem.addActionListener(ev -> renameCountsLayer(countsLayer));
                popup.add(renameItem);
                JMenuItem loadItem = new JMenuItem("Load Counts File into this Layer...");
                loadItem.addActionListener(ev -> {
                    // A cancelled chooser returns null and loads nothing; a chosen file goes
                    // straight into this layer, without the target choice of the sequential path.
                    File file = chooseCountsFileToLoad();
                    if (file != null) loadCountsFileInto(file, countsLayer);
                });
                popup.add(loadItem);
                JMenuItem exportItem = new JMenuItem("Export this Layer...");
                // Export is greyed out for a layer without data, matching the guard in
                // exportCountsLayer.
                exportItem.setEnabled(countsLayer.hasData());
                exportItem.addActionListener(ev -> exportCountsLayer(countsLayer));
                popup.add(exportItem);
                popup.addSeparator();
                JMenuItem newLayerItem = new JMenuItem("New Counts Layer");
                newLayerItem.addActionListener(ev -> createNewCountsLayer());
                popup.add(newLayerItem);
                JMenuItem removeItem = new JMenuItem("Remove this Layer");
                // Removal is greyed out for the last layer; removeCountsLayer repeats this check
                // for other callers.
                removeItem.setEnabled(networkPanel.getCountsLayers().size() > 1);
                removeItem.addActionListener(ev -> removeCountsLayer(countsLayer));
                popup.add(removeItem);
                popup.addSeparator();
                addStyleCopyPasteItems(popup, countsStyleKind(), countsLayer);
                addCrsMenuItems(popup, countsLayer);
                showLayerPopup(popup, e);
            }
            @Override public void mousePressed(MouseEvent e) { maybeShowPopup(e); }
            @Override public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }
            @Override public void mouseClicked(MouseEvent e) {
                // A left double-click renames; other buttons and single clicks only reach the
                // popup logic.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    renameCountsLayer(countsLayer);
                }
            }
        };
        // Flags the row as carrying its own context menu.
        layerPanel.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
        layerPanel.addMouseListener(adapter);
    }

    /** Renames a counts layer, undoably, with a duplicate-name guard. */
    private void renameCountsLayer(CountsManager countsLayer) {
        String input = askForLayerName(Layer.LayerType.COUNTS.toString(), countsLayer.getName());
        // A cancelled prompt returns null and a blank entry trims to empty; both leave the name
        // unchanged.
        if (input == null) return;
        String name = input.trim();
        if (name.isEmpty()) return;
        for (CountsManager other : networkPanel.getCountsLayers()) {
            // The duplicate check ignores case but skips the layer itself, so renaming "A" to "a"
            // is allowed while "B" to "a" is refused.
            if (other != countsLayer && other.getName().equalsIgnoreCase(name)) {
                JOptionPane.showMessageDialog(this, "A counts layer named '"
                        + name + "' already exists.", "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // renameUndoably gets the old name, the new name and an applier; the same applier sets
        // either name, so it also disposes the dialog and rebuilds the rows on undo and redo.
        renameUndoably(countsLayer.getName(), name, n -> {
            countsLayer.setName(n);
            if (countsDialog != null) { countsDialog.dispose(); countsDialog = null; }
            rebuildLayerControls();
            networkPanel.repaint();
            infoTextArea.append("\nCounts layer renamed to '" + n + "'.");
        });
    }

    /** Adds a fresh, empty counts layer (named via {@link QuavaRioPanel#nextCountsLayerName()}) and makes it the edit target. */
    public void createNewCountsLayer() {
        // The name comes from the panel's next free counts name, and the layer starts visible.
        CountsManager layer = networkPanel.addCountsLayer(networkPanel.nextCountsLayerName());
        layer.setVisible(true);
        // Record the new layer so its creation can be undone.
        if (undoRedoManager != null) undoRedoManager.recordCountsLayerAdded(layer);
        // The new layer becomes the edit target.
        networkPanel.setEditCountsLayer(layer);
        // Layer keys are synced before the rebuild so the new layer gets a row.
        syncCountsLayerKeys();
        if (countsDialog != null) { countsDialog.dispose(); countsDialog = null; }
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
        infoTextArea.append("\nNew counts layer '" + layer.getName() + "' created and set to edit mode.");
    }

    /** Confirms and removes a counts layer (undoably). */
    void removeCountsLayer(CountsManager countsLayer) {
        // At least one counts layer always remains; emptying the last one goes through the menu
        // named in the message.
        if (networkPanel.getCountsLayers().size() <= 1) {
            JOptionPane.showMessageDialog(this,
                    "The last counts layer cannot be removed. Use Counts > Delete Counts to empty it.",
                    "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Without interaction, removal goes ahead as if confirmed; the prompt shows the station
        // count read from the layer.
        int choice = !isInteractive() ? JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(this,
                "Remove counts layer '" + countsLayer.getName() + "' with "
                        + countsLayer.getCounts().getCounts().size() + " count station(s)?",
                "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) return;
        // The slider entry is dropped first, so no slider stays registered for a layer that is
        // gone.
        countsScaleSliders.remove(countsLayer.getLayerId());
        // Record for undo before the layer is removed.
        if (undoRedoManager != null) undoRedoManager.recordCountsLayerRemoved(countsLayer);
        networkPanel.removeCountsLayer(countsLayer);
        // The selection is cleared as a whole rather than filtered to the removed layer's
        // stations.
        networkPanel.getSelectionModel().clearSelection();
        syncCountsLayerKeys();
        if (countsDialog != null) { countsDialog.dispose(); countsDialog = null; }
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        // The animation time range is recomputed, since the layer set it is derived from has
        // changed.
        updateAnimationTimeRange();
        networkPanel.repaint();
        // getName still works after removal because the object is only detached from the panel.
        infoTextArea.append("\nCounts layer '" + countsLayer.getName() + "' removed.");
    }

    // =================================================================================================

    /**
     * Loads network files one after another: the first via loadNetworkFromFile,
     * the others as additional network layers. Reports true for an empty list.
     */
    public void loadNetworkFiles(List<File> files, Consumer<Boolean> onCompletion) {
        // A null or empty list counts as success, and the callback still runs.
        if (files == null || files.isEmpty()) {
            if (onCompletion != null) onCompletion.accept(true);
            return;
        }
        // Works on a copy, so changes the caller makes to its list do not affect the running
        // chain.
        loadNetworkFilesSequentially(new ArrayList<>(files), 0, onCompletion);
    }

    private void loadNetworkFilesSequentially(List<File> files, int index, Consumer<Boolean> onCompletion) {
        if (index >= files.size()) {
            if (onCompletion != null) onCompletion.accept(true);
            return;
        }
        File f = files.get(index);
        // The chain stops at the first failure: with three files and the second failing, the third
        // is never read and onCompletion gets false once.
        Consumer<Boolean> next = success -> {
            if (!success) {
                if (onCompletion != null) onCompletion.accept(false);
            } else {
                loadNetworkFilesSequentially(files, index + 1, onCompletion);
            }
        };
        // Only the first file goes through loadNetworkFromFile; every later one becomes an extra
        // layer.
        if (index == 0) {
            loadNetworkFromFile(f, next);
        } else {
            loadAdditionalNetworkAsLayer(f, next);
        }
    }

    /** Loads an additional network file as a new network layer and makes it the edit target. */
    private void loadAdditionalNetworkAsLayer(File networkFile, Consumer<Boolean> onCompletion) {
        loadGate.run(LoadGate.Kind.NETWORK, "Network " + networkFile.getName(),
                () -> loadAdditionalNetworkAsLayerNow(networkFile, onCompletion));
    }

    private void loadAdditionalNetworkAsLayerNow(File networkFile, Consumer<Boolean> onCompletion) {
        // The title shows the file being loaded until done() sets the final title.
        setTitle(getTitleBase() + " - Loading: " + networkFile.getName());
        SwingWorker<Network, String> worker = new SwingWorker<Network, String>() {
            @Override
            protected Network doInBackground() throws Exception {
                // publish hands messages to process(), which appends them to the info area on the
                // event thread.
                publish("\n\nLoading network from: " + networkFile.getName() + "... \n");
                Network newNetwork = MStudioNetworkUtils.createNetwork();
                NetworkReader reader = new NetworkReader(newNetwork);
                // The reader's progress lines are published the same way while parsing runs off
                // the event thread.
                reader.readFile(networkFile.getAbsolutePath(), text -> publish(text));
                return newNetwork;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String msg : chunks) infoTextArea.append(msg);
            }

            @Override
            protected void done() {
                boolean success = false;
                try {
                    // Returning here still runs the finally block, so the controls are rebuilt and
                    // the callback gets false.
                    if (isCancelled()) { infoTextArea.append("\nNetwork loading was cancelled."); return; }
                    if (networkDialog != null) { networkDialog.dispose(); networkDialog = null; }
                    // get() rethrows a reading failure wrapped in an ExecutionException, which the
                    // general catch reports.
                    Network newNetwork = get();
                    NetworkLayer addedLayer = networkPanel.addNetworkLayer(newNetwork, networkLayerNameFor(networkFile));
                    addedLayer.setSourceFile(networkFile);
                    // The layer's CRS is marked as loaded from the file.
                    addedLayer.layerCrs().markLoaded(true);
                    addedLayer.setDrawLinks(true);
                    // A new layer draws links but not nodes.
                    addedLayer.setDrawNodes(false);
                    // The added layer becomes the edit target before the undo record and key sync.
                    networkPanel.setEditNetworkLayer(addedLayer);
                    setNetworkFieldFromPanel();
                    if (undoRedoManager != null) undoRedoManager.recordNetworkLayerAdded(addedLayer);
                    syncNetworkLayerKeys();
                    networkPanel.onDataChanged();
                    scenarioFilesPanel.setFile("Network (" + addedLayer.getName() + ")", networkFile);
                    infoTextArea.append("\nNetwork added as layer '" + addedLayer.getName()
                            + "': " + newNetwork.getNodes().size() + " nodes, "
                            + newNetwork.getLinks().size() + " links.");
                    setTitle(getTitleBase() + " - " + networkFile.getName());
                    // Reached only if every step above succeeded; any exception leaves success
                    // false.
                    success = true;
                } catch (CancellationException ce) {
                    infoTextArea.append("\nNetwork loading was cancelled.");
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                            "Error loading network: " + describeForUser(e),
                            "Network Loading Error", JOptionPane.ERROR_MESSAGE);
                    setTitle(getTitleBase() + " (Error)");
                } finally {
                    // Runs on success, failure and cancel alike, so the rows and enabled states
                    // always match the panel.
                    rebuildLayerControls();
                    setControlsEnabled(editNetworkHasData());
                    networkPanel.repaint();
                    if (onCompletion != null) {
                        boolean finalSuccess = success;
                        // Deferred with invokeLater, so the next file starts only after done() has
                        // returned.
                        SwingUtilities.invokeLater(() -> onCompletion.accept(finalSuccess));
                    }
                }
            }
        };
        // The progress dialog gets the worker, which lets it offer cancelling the load.
        JDialog progressDialog = createCancellableProgressDialog("Loading Network",
                "Loading " + networkFile.getName() + "...", worker);
        loadGate.track(worker);
        // The worker starts before setVisible, so the load is already running even if showing the
        // dialog blocks.
        worker.execute();
        progressDialog.setVisible(true);
    }

    public void loadNetworkFromFile(File networkFile, Consumer<Boolean> onCompletion) {
        // Like the other loads, the primary network load runs as a NETWORK task of the gate,
        // labelled with the file name.
        loadGate.run(LoadGate.Kind.NETWORK, "Network " + networkFile.getName(),
                () -> loadNetworkFromFileNow(networkFile, onCompletion));
    }
}
