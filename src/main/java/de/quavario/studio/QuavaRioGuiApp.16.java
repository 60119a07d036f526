/*
 * Manages the per-layer controls of a Swing frame for network and transit schedule layers:
 * exporting a layer to XML, building the stop-controls row and its context menu, renaming,
 * creating and removing transit layers paired with network layers, and choosing which network a
 * schedule belongs to. The panel in networkPanel is the source of truth for layers and edit
 * targets, while transitManager, layerOrder and the slider maps keyed by layer id are local
 * mirrors that must be kept in step with it. After any structural change the methods follow the
 * same order: update the panel, re-read the edit transit layer, sync the layer keys, notify data
 * changes, rebuild the controls, re-enable them and repaint. When an UndoRedoManager is present,
 * additions and removals are recorded, with paired changes grouped into one compound edit.
 */
package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.io.NetworkWriter;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StylerDialogStop;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComponent;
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
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    // --- UI state ---
    private ScenarioFilesPanel scenarioFilesPanel;
    /**
     * Holds the layer lists, edit targets, painter and selection model; every layer lookup below
     * goes through it rather than through local copies.
     */
    private QuavaRioPanel networkPanel;
    /** The transit layer currently being edited; mirrors the panel's edit transit layer. */
    private TransitManager transitManager;
    /**
     * Slider maps are keyed by layer id, so a rebuild replaces a layer's slider and
     * removeTransitLayer drops a removed layer's entries; the insertion order is kept.
     */
    private final Map<String, JSlider> nodeSizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> linkWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> linkOffsetSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> stopSizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> transitLineWidthSliders = new LinkedHashMap<>();
    private JTextArea infoTextArea;
    /** The panel's layer order, refreshed whenever the layer keys are synced. */
    private List<Layer.LayerKey> layerOrder;
    /** Records layer additions and removals for undo/redo; may be null. */
    private UndoRedoManager undoRedoManager;

    /** Saves a network layer to XML via a file chooser. */
    private void exportNetworkLayer(NetworkLayer layer) {
        // A null or empty layer gets a warning before any file chooser opens, so nothing is ever
        // written for a layer without data.
        if (layer == null || !layer.hasData()) {
            JOptionPane.showMessageDialog(this, "No network data to save.", "Save Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Save MATSim Network As...");
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // a layer named "Bus Net/2" proposes the file name "Bus_Net_2".
        fc.setSelectedFile(new File(layer.getName().replaceAll("[^A-Za-z0-9._-]", "_")));
        // The gzipped filter is installed as the default and plain XML is added as an alternative.
        fc.setFileFilter(new FileNameExtensionFilter("Network GZipped XML (*.xml.gz)", "xml.gz", "gz"));
        fc.addChoosableFileFilter(new FileNameExtensionFilter("Network XML (*.xml)", "xml"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The chooser is passed to ensureFileExtension together with the path, and the existence
        // check below runs on the adjusted name, so the overwrite prompt refers to the file that
        // will actually be written.
        File fileToSave = new File(ensureFileExtension(fc.getSelectedFile().getAbsolutePath(), fc));
        if (fileToSave.exists()) {
            int result = JOptionPane.showConfirmDialog(this,
                    "The file \"" + fileToSave.getName() + "\" already exists.\nDo you want to overwrite it?",
                    "Confirm Overwrite",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // Anything other than Yes, including closing the dialog, cancels the save.
            if (result != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The log line and the success dialog are only reached when the write returns normally;
        // any exception is printed and shown with its message instead.
        try {
            // Write in the layer's export CRS.
            new NetworkWriter(layer.getNetwork()).setCoordinateTransform(exportCrs(layer)).write(fileToSave.getAbsolutePath());
            infoTextArea.append("\nNetwork layer '" + layer.getName() + "' saved to: " + fileToSave.getAbsolutePath());
            JOptionPane.showMessageDialog(this,
                    "Network saved successfully to:\n" + fileToSave.getName(),
                    "Save Successful",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error saving network: " + e.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    // --- Panel creation methods ---

    /** The stops row of the schedule layer identified by {@code layerKey}'s sub-id, or
     * {@code null} when that layer no longer exists. */
    private JPanel createStopControlsPanel(Layer.LayerKey layerKey) {
        // The row is built from the key's sub-id; a null result tells the caller to skip this row.
        TransitManager transitLayer = networkPanel.getTransitLayerById(layerKey.subId());
        if (transitLayer == null) {
            return null;
        }
        // The toggle callback invalidates the painter's stop cache before repainting, otherwise
        // the cached stop drawing would still show the old visibility; controls are then
        // re-enabled according to whether the edit network has data.
        JButton showStopsButton = createLayerVisibilityButton(
                "Toggle stops of " + transitLayer.getName(), transitLayer.getDrawStops(), isVisible -> {
                    transitLayer.setDrawStops(isVisible);
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.repaint();
                    setControlsEnabled(editNetworkHasData());
                });

        JButton editTargetBtn = createTransitEditTargetButton(transitLayer);
        // The styler needs a schedule; after setVisible returns, the stop cache is invalidated and
        // the panel repainted so style changes become visible.
        JComponent styleButton = createStyleButton(e -> {
            if (transitLayer.getTransitSchedule() != null) {
                StylerDialogStop dialog = new StylerDialogStop(this, transitLayer.getStopStyler(),
                        transitLayer.getTransitSchedule(), networkPanel, false);
                dialog.setVisible(true);
                networkPanel.getPainter().invalidateStopCache();
                networkPanel.repaint();
            } else {
                JOptionPane.showMessageDialog(this, "Cannot open styler without a transit schedule.", "Info", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Visibility and edit-target buttons sit left and the style button right; the edit-target
        // button can be null and is then simply left out.
        JPanel topRowPanel = new JPanel(new BorderLayout());
        JPanel leftSide = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        leftSide.setOpaque(false);
        leftSide.add(showStopsButton);
        if (editTargetBtn != null) {
            leftSide.add(editTargetBtn);
        }
        topRowPanel.add(leftSide, BorderLayout.WEST);
        topRowPanel.add(styleButton, BorderLayout.EAST);

        JTextField searchField = new JTextField(8);
        JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
        findButton.addActionListener(e -> {
            // The typed id is trimmed, and a blank field or a layer without a schedule makes the
            // button do nothing, without any message.
            String idStr = searchField.getText().trim();
            if (idStr.isEmpty() || transitLayer.getTransitSchedule() == null) {
                return;
            }
            // The stop is looked up in the schedule's facilities by an id built for
            // PtStopFacility; a miss shows a message naming the id and the layer.
            PtStopFacility stop = (PtStopFacility) transitLayer.getTransitSchedule().getFacilities()
                    .get(Id.createId(idStr, PtStopFacility.class));
            if (stop != null) {
                networkPanel.centerOnAndSelect(stop);
            } else {
                JOptionPane.showMessageDialog(this,
                        "Stop with ID '" + idStr + "' not found in '" + transitLayer.getName() + "'.",
                        "Search Result", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        JPanel searchPanel = createLayerSearchPanel(searchField, findButton);

        // The slider maps its position to 1 to 25000 with exponent 3, and the listener converts
        // back with powerSliderValue using the same three constants, so changing one call without
        // the other would make the stored size disagree with the slider.
        JSlider sizeSlider = createPowerSlider("Stop Size", 1.0, 25000.0,
                transitLayer.getStopSize(), 3.0, e -> {
                    double value = powerSliderValue(((JSlider) e.getSource()).getValue(), 1.0, 25000.0, 3.0);
                    transitLayer.setStopSize(value);
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.repaint();
                });
        // The size slider is only usable while a schedule is loaded and stops are drawn.
        sizeSlider.setEnabled(transitLayer.isTransitScheduleLoaded() && transitLayer.getDrawStops());
        // Registering by layer id replaces the slider from an earlier rebuild of the same layer.
        stopSizeSliders.put(transitLayer.getLayerId(), sizeSlider);

        JPanel panel = createReorderableLayerPanel(layerKey,
                transitRowLabel("Transit Stops", transitLayer), topRowPanel, searchPanel, sizeSlider);
        // The context menu is attached to the finished row panel, so right-clicks anywhere on the
        // row reach it.
        installTransitLayerContextMenu(panel, transitLayer);
        return panel;
    }

    /** Row label of a transit-derived row; the layer name is dropped when only one
     * transit layer exists. */
    String transitRowLabel(String rowName, TransitManager transitLayer) {
        // A count of zero also counts as only one, so the layer name is dropped then as well.
        boolean onlyOne = networkPanel.getTransitLayers().size() <= 1;
        return Layer.rowLabel(rowName, transitLayer.getName(), onlyOne);
    }

    /** Row label of a network row — see {@link #transitRowLabel}. */
    String networkRowLabel(String rowName, NetworkLayer networkLayer) {
        // Same rule as for transit rows, counted over network layers.
        boolean onlyOne = networkPanel.getNetworkLayerObjects().size() <= 1;
        return Layer.rowLabel(rowName, networkLayer.getName(), onlyOne);
    }

    /** Double-click on a transit row renames that layer; a right-click opens a popup
     * acting on this layer: rename, schedule table, export, create/remove, style
     * copy/paste and CRS options. */
    private void installTransitLayerContextMenu(JPanel layerPanel, TransitManager transitLayer) {
        // The source file name is appended after an em dash only when the layer has a source file.
        layerPanel.setToolTipText("Transit layer \"" + transitLayer.getName() + "\""
                + (transitLayer.getSourceFile() != null ? " \u2014 " + transitLayer.getSourceFile().getName() : "")
                + " (double-click to rename, right-click for layer options)");
        MouseAdapter adapter = new MouseAdapter() {
            private void maybeShowPopup(MouseEvent e) {
                // The popup check runs on both press and release because Swing platforms differ in
                // which of the two events reports the popup trigger.
                if (!e.isPopupTrigger()) {
                    return;
                }
                JPopupMenu popup = new JPopupMenu();

                JMenuItem renameItem = new JMenuItem("Rename Layer...");
                renameItem.addActionListener(ev -> renameTransitLayer(transitLayer));
                popup.add(renameItem);

                JMenuItem tableItem = new JMenuItem("View Schedule Table...");
                // Table and export items are disabled for layers without data, matching the guard
                // in exportTransitLayer.
                tableItem.setEnabled(transitLayer.hasData());
                // The schedule table is opened through this layer's STOPS key.
                tableItem.addActionListener(ev -> openTableForLayer(
                        Layer.LayerKey.of(Layer.LayerType.STOPS, transitLayer.getLayerId())));
                popup.add(tableItem);

                JMenuItem exportItem = new JMenuItem("Export this Schedule...");
                exportItem.setEnabled(transitLayer.hasData());
                exportItem.addActionListener(ev -> exportTransitLayer(transitLayer));
                popup.add(exportItem);

                popup.addSeparator();
                JMenuItem newLayerItem = new JMenuItem("New Transit Layer");
                newLayerItem.addActionListener(ev -> createNewTransitLayer());
                popup.add(newLayerItem);
                JMenuItem removeItem = new JMenuItem("Remove this Layer");
                // Removal is disabled while only one transit layer exists, matching the refusal in
                // removeTransitLayer.
                removeItem.setEnabled(networkPanel.getTransitLayers().size() > 1);
                removeItem.addActionListener(ev -> removeTransitLayer(transitLayer));
                popup.add(removeItem);

                popup.addSeparator();
                addStyleCopyPasteItems(popup, transitStyleKind(), transitLayer);
                addCrsMenuItems(popup, transitLayer);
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
                // Only a left double-click renames; right-clicks are handled by the popup methods.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    renameTransitLayer(transitLayer);
                }
            }
        };
        // Marks the row as having its own context menu.
        layerPanel.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
        // A new adapter is added on every call, so calling this twice on one panel would open two
        // popups per click.
        layerPanel.addMouseListener(adapter);
    }

    /** Exports one transit layer's schedule to XML — the per-layer counterpart of
     * {@link #exportNetworkLayer}. Writes in the layer's export CRS. */
    private void exportTransitLayer(TransitManager transitLayer) {
        // Same structure as exportNetworkLayer, but the default file name is prefixed with
        // transitSchedule_ and the same character replacement is applied.
        if (transitLayer == null || !transitLayer.hasData()) {
            JOptionPane.showMessageDialog(this, "No transit schedule data to save.", "Save Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Save Transit Schedule '" + transitLayer.getName() + "' As...");
        fc.setSelectedFile(new File("transitSchedule_" + transitLayer.getName().replaceAll("[^A-Za-z0-9._-]", "_")));
        fc.setFileFilter(new FileNameExtensionFilter("Schedule GZipped XML (*.xml.gz)", "xml.gz", "gz"));
        fc.addChoosableFileFilter(new FileNameExtensionFilter("Schedule XML (*.xml)", "xml"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The adjusted path is kept as a string because the log line and success dialog show the
        // full path, not just the file name.
        String path = ensureFileExtension(fc.getSelectedFile().getAbsolutePath(), fc);
        File fileToWrite = new File(path);
        if (fileToWrite.exists()) {
            int result = JOptionPane.showConfirmDialog(this,
                    "The file \"" + fileToWrite.getName() + "\" already exists.\nDo you want to overwrite it?",
                    "Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.YES_OPTION) {
                return;
            }
        }
        try {
            // The layer writes its own schedule, converted to the CRS chosen for its export.
            transitLayer.saveTransitSchedule(fileToWrite, exportCrs(transitLayer));
            infoTextArea.append("\nTransit layer '" + transitLayer.getName() + "' saved to: " + path);
            JOptionPane.showMessageDialog(this, "Transit schedule saved to:\n" + path,
                    "Save Successful", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error saving schedule: " + e.getMessage(),
                    "Save Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void renameTransitLayer(TransitManager transitLayer) {
        // The prompt names both row types, because the one name is shown on the stops row and the
        // transit lines row of this layer.
        String input = askForLayerName(Layer.LayerType.STOPS + "\"/\"" + Layer.LayerType.TRANSIT_LINES,
                transitLayer.getName());
        // Cancelling returns null, and a name that is blank after trimming is ignored in the same
        // way, so the layer keeps its name.
        if (input == null) return;
        String name = input.trim();
        if (name.isEmpty()) return;
        // Names are compared case-insensitively against the other layers only, so changing the
        // case of the layer's own name is allowed: "Bus" can become "BUS", but not if another
        // layer is named "bus".
        for (TransitManager other : networkPanel.getTransitLayers()) {
            if (other != transitLayer && other.getName().equalsIgnoreCase(name)) {
                JOptionPane.showMessageDialog(this, "A transit layer named '" + name + "' already exists.",
                        "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // The change goes through renameUndoably with the old and new name; the callback applies
        // its argument n rather than name and performs the full refresh itself.
        renameUndoably(transitLayer.getName(), name, n -> {
            transitLayer.setName(n);
            rebuildLayerControls();
            notifyDataChanged();
            networkPanel.repaint();
            infoTextArea.append("\nTransit layer renamed to '" + n + "'.");
        });
    }

    // --- Layer add / remove helpers ---

    /**
     * Appends a new transit layer together with its own empty network layer of the
     * same name, and makes both the edit targets. An empty edit network that no
     * schedule owns yet is adopted instead of creating another network layer.
     *
     * @return the new transit layer
     */
    public TransitManager createNewTransitLayer() {
        // An empty edit network that no transit layer owns is reused, so repeated "New Transit
        // Layer" clicks do not pile up empty network layers.
        NetworkLayer pencilNetwork = networkPanel.getEditNetworkLayer();
        if (pencilNetwork != null && !pencilNetwork.hasData()
                && networkPanel.transitLayerOwning(pencilNetwork.getLayerId()) == null) {
            return createTransitLayerOn(pencilNetwork);
        }
        // Both new layers share one generated pair name.
        String pairName = networkPanel.nextLayerPairName();
        NetworkLayer networkLayer = networkPanel.addNetworkLayer(MStudioNetworkUtils.createNetwork(), pairName);
        // The new network shows links but not nodes.
        networkLayer.setDrawNodes(false);
        networkLayer.setDrawLinks(true);
        TransitManager layer = networkPanel.addTransitLayer(pairName, networkLayer.getNetwork());
        // Setting both the owning network layer id and the network object pairs the schedule with
        // its own network.
        layer.setNetworkLayerId(networkLayer.getLayerId());
        layer.setNetwork(networkLayer.getNetwork());
        layer.setDrawStops(true);
        layer.setDrawTransitLines(true);
        // A compound edit makes one undo remove both layers; endCompoundEdit sits in finally so a
        // failing record call still closes the group.
        if (undoRedoManager != null) {
            undoRedoManager.beginCompoundEdit("Add schedule layer");
            try {
                undoRedoManager.recordNetworkLayerAdded(networkLayer);
                undoRedoManager.recordTransitLayerAdded(layer);
            } finally {
                undoRedoManager.endCompoundEdit();
            }
        }
        // The edit target is set before syncing keys and rebuilding controls, so the rebuilt rows
        // show the new layer as the edit target.
        networkPanel.setEditTransitLayer(layer);
        transitManager = layer;
        setNetworkFieldFromPanel();
        syncNetworkLayerKeys();
        syncTransitLayerKeys();
        // This only calls notifyDataChanged.
        disposeTransitEditors();
        networkPanel.onDataChanged();
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
        infoTextArea.append("\nNew transit layer '" + layer.getName()
                + "' created on its own network layer '" + networkLayer.getName()
                + "', both in edit mode.");
        return layer;
    }

    /**
     * Creates a new transit layer paired with the given network layer and makes it
     * the edit target. Unlike {@link #createNewTransitLayer} no network layer is
     * created.
     */
    TransitManager createTransitLayerOn(NetworkLayer networkLayer) {
        // The transit layer takes the network layer's name, and only the transit addition is
        // recorded, as a single edit.
        TransitManager layer = networkPanel.addTransitLayer(networkLayer.getName(), networkLayer.getNetwork());
        layer.setNetworkLayerId(networkLayer.getLayerId());
        layer.setNetwork(networkLayer.getNetwork());
        layer.setDrawStops(true);
        layer.setDrawTransitLines(true);
        if (undoRedoManager != null) {
            undoRedoManager.recordTransitLayerAdded(layer);
        }
        networkPanel.setEditTransitLayer(layer);
        transitManager = layer;
        setNetworkFieldFromPanel();
        syncNetworkLayerKeys();
        syncTransitLayerKeys();
        disposeTransitEditors();
        networkPanel.onDataChanged();
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
        infoTextArea.append("\nNew transit layer '" + layer.getName()
                + "' created on network layer '" + networkLayer.getName()
                + "', both in edit mode.");
        return layer;
    }

    /** The transit layer that schedule edits on the edit network apply to. */
    TransitManager transitLayerForEditNetwork() {
        // A null edit network returns the edit transit layer unchanged.
        return transitLayerFor(networkPanel.getEditNetworkLayer());
    }

    /** The transit layer to edit on {@code networkLayer}. The edit transit layer is
     * used unless it belongs to another network; in that case the transit layer owning
     * {@code networkLayer} is returned, or a new one is created on it.
     *
     * @return the transit layer to edit, or the edit transit layer (possibly null)
     *         when {@code networkLayer} is null
     */
    TransitManager transitLayerFor(NetworkLayer networkLayer) {
        // Example: with the edit schedule on network A and networkLayer B, the schedule owning B
        // is returned; if B has none, one is created on B, which also makes it the edit target.
        TransitManager pencil = networkPanel.getEditTransitLayer();
        if (networkLayer == null) {
            return pencil;
        }
        // With no edit transit layer nothing is created, and null is returned.
        if (pencil == null) {
            return null;
        }
        // When the edit schedule owns no network layer, its id is null and it is returned for any
        // network.
        String pencilNetworkId = networkPanel.networkLayerIdOwnedBy(pencil);
        if (pencilNetworkId != null && !pencilNetworkId.equals(networkLayer.getLayerId())) {
            TransitManager owner = networkPanel.transitLayerOwning(networkLayer.getLayerId());
            if (owner != null) {
                return owner;
            }
            infoTextArea.append("\nNetwork layer '" + networkLayer.getName()
                    + "' had no transit schedule of its own; a new one was created for it"
                    + " rather than drawing into another network's.");
            return createTransitLayerOn(networkLayer);
        }
        return pencil;
    }

    /**
     * Removes a transit layer and the slider state keyed by it. The last transit
     * layer cannot be removed. If the layer owns an empty network layer and other
     * network layers remain, that network layer is removed with it.
     */
    void removeTransitLayer(TransitManager transitLayer) {
        // At least one transit layer always remains; emptying it is left to the menu named in the
        // message.
        if (networkPanel.getTransitLayers().size() <= 1) {
            JOptionPane.showMessageDialog(this,
                    "The last transit layer cannot be removed. Use Transit > Delete Transit Schedule to empty it.",
                    "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Simulation runs bound to this layer are listed in the confirmation.
        List<String> dependents = new ArrayList<>();
        // Simulation runs whose transit layer id matches are collected for the confirmation text
        // only; nothing here unbinds them.
        for (EventsProcessing run : networkPanel.getEventsLayers()) {
            if (transitLayer.getLayerId().equals(run.getTransitLayerId())) {
                dependents.add("Simulation run: " + run.getName());
            }
        }
        // The message reads the stop and line counts straight from the schedule.
        StringBuilder message = new StringBuilder("Remove transit layer '" + transitLayer.getName()
                + "' with " + transitLayer.getTransitSchedule().getFacilities().size() + " stop(s) and "
                + transitLayer.getTransitSchedule().getPtLines().size() + " line(s)?");
        if (!dependents.isEmpty()) {
            message.append("\n\nThese layers refer to it and would lose their transit binding:\n");
            // At most eight dependents are listed; with eleven, eight lines are shown followed by
            // "... and 3 more.".
            dependents.stream().limit(8).forEach(d -> message.append("- ").append(d).append("\n"));
            if (dependents.size() > 8) {
                message.append("... and ").append(dependents.size() - 8).append(" more.\n");
            }
        }
        // Without an interactive session the removal proceeds as if Yes was chosen.
        int choice = isInteractive() ? JOptionPane.showConfirmDialog(this, message.toString(),
                "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) : JOptionPane.YES_OPTION;
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        NetworkLayer ownNetwork = networkPanel.networkLayerOwnedBy(transitLayer);
        // The owned network is removed too only when it is empty and not the last network layer;
        // this is decided before any removal changes the counts.
        boolean removeOwnNetwork = ownNetwork != null && !ownNetwork.hasData()
                && networkPanel.getNetworkLayerObjects().size() > 1;
        // Slider entries are dropped by layer id before the rebuild so no slider remains for the
        // removed layer.
        stopSizeSliders.remove(transitLayer.getLayerId());
        transitLineWidthSliders.remove(transitLayer.getLayerId());
        // The transit removal is recorded before the network removal inside one compound edit, so
        // one undo restores both.
        if (undoRedoManager != null) {
            undoRedoManager.beginCompoundEdit("Remove schedule layer \u201c" + transitLayer.getName() + "\u201d");
            try {
                undoRedoManager.recordTransitLayerRemoved(transitLayer);
                if (removeOwnNetwork) {
                    undoRedoManager.recordNetworkLayerRemoved(ownNetwork);
                }
            } finally {
                undoRedoManager.endCompoundEdit();
            }
        }
        // The transit layer leaves the panel before its network, and network keys and the network
        // field are resynced only when a network was removed.
        networkPanel.removeTransitLayer(transitLayer);
        if (removeOwnNetwork) {
            nodeSizeSliders.remove(ownNetwork.getLayerId());
            linkWidthSliders.remove(ownNetwork.getLayerId());
            linkOffsetSliders.remove(ownNetwork.getLayerId());
            networkPanel.removeNetworkLayer(ownNetwork);
            syncNetworkLayerKeys();
            setNetworkFieldFromPanel();
            infoTextArea.append("\nIts empty network layer '" + ownNetwork.getName() + "' was removed with it.");
        }
        // The edit transit layer is re-read from the panel because the removed layer may have been
        // the edit target, and the selection is cleared since it may refer to removed stops.
        transitManager = networkPanel.getEditTransitLayer();
        networkPanel.getSelectionModel().clearSelection();
        syncTransitLayerKeys();
        if (scenarioFilesPanel != null) {
            // The scenario-files entry is found by a name built from the layer's current name, so
            // it must match the name used when the entry was added.
            scenarioFilesPanel.removeFile(transitFileEntryName(transitLayer));
        }
        disposeTransitEditors();
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
        infoTextArea.append("\nTransit layer '" + transitLayer.getName() + "' removed.");
    }

    // --- Transit editors ---

    /** Refreshes the transit editors after a change to the transit layers. */
    private void disposeTransitEditors() {
        notifyDataChanged();
    }

    /** The scenario-files entry name of one transit layer's vehicles. */
    private String transitVehiclesEntryName(TransitManager layer) {
        // The entry name wraps the layer's current name, so it changes when the layer is renamed.
        return "Transit Vehicles (" + layer.getName() + ")";
    }

    /** The scenario-files entry name of one transit layer's schedule. */
    private String transitFileEntryName(TransitManager layer) {
        return "Transit Schedule (" + layer.getName() + ")";
    }

    /** Syncs the panel's transit layer keys and refreshes the local layer order. */
    private void syncTransitLayerKeys() {
        networkPanel.syncTransitLayerKeys();
        // The panel recomputes its order during the sync, so the local copy is refreshed right
        // after it.
        layerOrder = networkPanel.getLayerOrder();
    }

    /**
     * Pairs a transit layer with a network layer (see
     * {@link #claimNetworkForTransitLayer}) and points the layer at that network.
     * Returns false when no pairing was made.
     */
    private boolean bindTransitLayerToNetwork(TransitManager transitLayer, Collection<Id<Link>> linkIds) {
        // A failed or cancelled claim leaves the layer's network object untouched.
        if (!claimNetworkForTransitLayer(transitLayer, linkIds, false)) {
            return false;
        }
        // The network object is taken from whatever network layer the claim recorded.
        transitLayer.setNetwork(networkPanel.networkFor(transitLayer));
        return true;
    }

    /**
     * Assigns {@code transitLayer} a network layer no other schedule has claimed.
     * Without a free network one is created; a single free network is taken directly
     * unless {@code askEvenIfOnlyOneCandidate} is set. Otherwise the network matching
     * the most of {@code linkIds} is preselected and, when interactive, the user
     * chooses. Returns false when the user cancels.
     */
    private boolean claimNetworkForTransitLayer(TransitManager transitLayer,
                                                Collection<Id<Link>> linkIds, boolean askEvenIfOnlyOneCandidate) {
        // A null layer counts as success without any change.
        if (transitLayer == null) {
            return true;
        }
        List<QuavaRioPanel.NetworkLayerRef> free = networkPanel.freeNetworkLayers(transitLayer);
        if (free.isEmpty()) {
            // Without a free network a new one is created, and its result is returned.
            return createNetworkForTransitLayer(transitLayer, linkIds);
        }
        // One free network is taken without asking, unless the caller forces the choice dialog.
        if (free.size() == 1 && !askEvenIfOnlyOneCandidate) {
            transitLayer.setNetworkLayerId(free.get(0).id());
            return true;
        }
        // The network containing the most of the schedule's links is the best match;
        // the first free network wins ties.
        QuavaRioPanel.NetworkLayerRef bestMatch = free.get(0);
        // Scoring runs only when link ids are given; otherwise the first free network stays
        // preselected. Because the start score is -1 and the comparison is strict, the first
        // candidate wins even with zero matches, and with scores 3, 5, 5 the second network is
        // chosen.
        if (linkIds != null && !linkIds.isEmpty()) {
            int bestScore = -1;
            for (QuavaRioPanel.NetworkLayerRef candidate : free) {
                int score = networkPanel.countMatchingLinks(candidate, linkIds);
                if (score > bestScore) {
                    bestScore = score;
                    bestMatch = candidate;
                }
            }
        }
        // Without an interactive session the best match is assigned without a dialog.
        if (!isInteractive()) {
            transitLayer.setNetworkLayerId(bestMatch.id());
            return true;
        }
        // The dialog lists the free networks with the best match preselected; JOptionPane shows
        // each option through its toString.
        QuavaRioPanel.NetworkLayerRef chosen = (QuavaRioPanel.NetworkLayerRef) JOptionPane.showInputDialog(this,
                "Which network does " + transitLayer.getDisplayName()
                        + " belong to?\nOnly networks no other schedule has claimed are listed.",
                "Network For Schedule", JOptionPane.QUESTION_MESSAGE, null, free.toArray(), bestMatch);
        // A cancelled dialog returns null and leaves the layer's network id unchanged.
        if (chosen == null) {
            return false;
        }
        transitLayer.setNetworkLayerId(chosen.id());
        return true;
    }

}
