/*
 * Handles traffic signals and network change events in the Swing frame: it loads dropped signal
 * files into a network, writes and exports signal files, adds and removes the signals layer of a
 * network, builds the layer-panel rows for signals, and loads and exports change events. Every
 * method finds its networks through networkPanel and reports its outcome as text appended to
 * infoTextArea. Signal removals go through undoRedoManager, which must record a layer before it is
 * cleared. Open signal tables are refreshed through signalsDialog and signalRunViewer.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.io.NetworkChangeEventsWriter;
import de.quavario.simInfra.io.SignalsReader;
import de.quavario.simInfra.io.SignalsWriter;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.simInfra.signals.SignalsValidator;
import de.quavario.studio.network.NetworkChangeEventsSet;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.signals.EditorDialogSignals;
import de.quavario.studio.signals.SignalRunViewer;
import de.quavario.studio.signals.SignalStyleDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    private ScenarioFilesPanel scenarioFilesPanel;
    private QuavaRioPanel networkPanel;
    private JTextArea infoTextArea;

    private UndoRedoManager undoRedoManager;

    private SignalRunViewer signalRunViewer;
    private EditorDialogSignals signalsDialog;

    /** One-line-per-category recap of a lane-to-direction replacement. */
    static String laneReplacementSummary(SignalsData.LaneReplacement r) {
        // Each category adds one line only when its list is non-empty, in a fixed order. For
        // example, with two converted signals and every other list empty, the result is "2
        // signal(s) got the target links of their lanes as Directions."
        StringBuilder sb = new StringBuilder();
        if (!r.converted().isEmpty())
            sb.append(r.converted().size()).append(" signal(s) got the target links of their lanes as Directions.\n");
        if (!r.resolved().isEmpty())
            sb.append(r.resolved().size()).append(" signal(s) gave up a direction to a signal on their link with a longer green: ")
                    .append(String.join("; ", r.resolved())).append(".\n");
        if (!r.keptRestrictions().isEmpty())
            sb.append(r.keptRestrictions().size()).append(" signal(s) kept the Directions they had; only their lanes were dropped: ")
                    .append(String.join(", ", r.keptRestrictions())).append(".\n");
        if (!r.removedWithoutTarget().isEmpty())
            sb.append(r.removedWithoutTarget().size()).append(" signal(s) lost their lanes without a replacement.\n");
        if (!r.untouched().isEmpty())
            sb.append(r.untouched().size()).append(" signal(s) were left unchanged, because the lanes file does not have their lanes or they lead nowhere: ")
                    .append(String.join(", ", r.untouched())).append(".\n");
        // This fallback is checked before the contradiction note, so a report with no changes can
        // still end with a contradiction note.
        if (sb.length() == 0) sb.append("No signal was changed.\n");
        // The contradicting map is keyed by link; its keys are joined through toString, and its
        // values are not shown.
        if (!r.contradicting().isEmpty())
            sb.append("\nOn ").append(r.contradicting().size()).append(" link(s) signals now contradict each other: ")
                    .append(String.join(", ", r.contradicting().keySet().stream().map(Object::toString).toList()))
                    .append(" — see Check Signals.");
        // strip removes the newline left after the last category line, and the line break before
        // the note when no category line was written.
        return sb.toString().strip();
    }

    /** Loads dropped traffic-signal files. The content decides which files they are; with several
     *  networks an interactive session asks into which one. The {@code onComplete} hook is run
     *  even when nothing was loaded at all. */
    public void loadDroppedSignalFiles(List<File> files, Runnable onComplete) {
        try {
            // The EnumMap keeps one file per type. The first file seen of a type wins; for
            // example, if two dropped files are both detected as amber times, the second is named
            // in the info area and skipped.
            Map<SignalsReader.FileType, File> byType = new EnumMap<>(SignalsReader.FileType.class);
            for (File file : files) {
                SignalsReader.FileType type = SignalsReader.detect(file);
                // Files whose content is not recognised are skipped silently, so a drop of
                // unrelated files loads nothing and reports nothing.
                if (type == null) continue; // not a signal file
                if (byType.containsKey(type)) {
                    infoTextArea.append("\nTwo " + type.displayName.toLowerCase()
                            + " files were dropped; " + file.getName()
                            + " was left out (" + byType.get(type).getName() + " is read).");
                } else {
                    byType.put(type, file);
                }
            }
            // This return still passes through the finally block, so onComplete runs even when no
            // signal file was found.
            if (byType.isEmpty()) return;

            // Only networks that hold data can take signals.
            ArrayList<NetworkLayer> candidates = new ArrayList<>();
            for (NetworkLayer l : networkPanel.getNetworkLayerObjects())
                if (l.hasData()) candidates.add(l);
            if (candidates.isEmpty()) {
                infoTextArea.append("\nTraffic signal files need a network; load the network first.");
                return;
            }
            // The default target is the network in edit mode if it has data, otherwise the first
            // network with data.
            NetworkLayer target = candidates.contains(networkPanel.getEditNetworkLayer())
                    ? networkPanel.getEditNetworkLayer() : candidates.get(0);
            // The question is asked only with several candidates in an interactive session;
            // otherwise the default target is used without asking. Cancelling the dialog yields
            // null, which ends the load with nothing read.
            if (candidates.size() > 1 && isInteractive()) {
                target = (NetworkLayer) JOptionPane.showInputDialog(this,
                        "Load the traffic signals into which network?", "Load Traffic Signals",
                        JOptionPane.QUESTION_MESSAGE, null, candidates.toArray(), target);
                if (target == null) return;
            }
            loadSignalFiles(byType, target);
        } finally {
            // The finally block runs the hook on every return path, and also when loading throws.
            if (onComplete != null) onComplete.run();
        }
    }

    /** {@code <root>[_<suffix>].xml.gz} */
    static String signalFileName(SignalsReader.FileType type, String suffix) {
        // For a root element r, suffix "v2" gives "r_v2.xml.gz"; a null or empty suffix gives
        // "r.xml.gz" with no underscore.
        return type.rootElement + (suffix != null && !suffix.isEmpty() ? "_" + suffix : "") + ".xml.gz";
    }

    /** Writes the signal files into a folder. Amber and intergreen times are written only when
     *  present. Returns the written files per type; throws when a file cannot be written. */
    static Map<SignalsReader.FileType, File> writeSignalFiles(SignalsData data, File dir, String suffix)
            throws IOException {
        // One writer serves every type, and the map fills in enum order.
        Map<SignalsReader.FileType, File> written = new EnumMap<>(SignalsReader.FileType.class);
        SignalsWriter writer = new SignalsWriter(data);
        for (SignalsReader.FileType type : SignalsReader.FileType.values()) {
            // The amber and intergreen types are optional and are skipped when the data has none;
            // every other type is always written.
            if (type == SignalsReader.FileType.AMBER_TIMES && data.getAmberTimes() == null) continue;
            if (type == SignalsReader.FileType.INTERGREEN_TIMES && data.getIntergreenTimes() == null) continue;
            File file = new File(dir, signalFileName(type, suffix));
            // A write failure leaves the files written before it on disk, and the partly filled
            // map is never returned.
            writer.write(type, file.getAbsolutePath());
            written.put(type, file);
        }
        return written;
    }

    /** Exports the signals of one network, asking which one when several have signals. */
    private void exportSignalsDialog() {
        // Only networks that already have signals are offered.
        ArrayList<NetworkLayer> choices = new ArrayList<>();
        for (NetworkLayer l : networkPanel.getNetworkLayerObjects())
            if (l.hasSignals()) choices.add(l);
        if (choices.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No traffic signals to export.",
                    "Info", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // With one choice no dialog is shown. A cancelled dialog passes null, which
        // exportSignalsOf ignores through its null check.
        exportSignalsOf(choices.size() == 1 ? choices.get(0) :
                (NetworkLayer) JOptionPane.showInputDialog(this,
                        "Export the traffic signals of which network?", "Export Traffic Signals",
                        JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get(0)));
    }

    private void exportSignalsOf(NetworkLayer layer) {
        // This guard also catches a layer that lost its signals after the choice was offered.
        if (layer == null || !layer.hasSignals()) return;
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Export Traffic Signals of " + layer.getDisplayName() + " into Folder");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File dir = fc.getSelectedFile();
        // Every type's default name is checked, with no suffix, the same names writeSignalFiles
        // uses below with a null suffix.
        List<String> existing = new ArrayList<>();
        for (SignalsReader.FileType type : SignalsReader.FileType.values()) {
            File f = new File(dir, signalFileName(type, null));
            if (f.exists()) existing.add(f.getName());
        }
        if (!existing.isEmpty()) {
            int c = JOptionPane.showConfirmDialog(this,
                    "These files exist in " + dir.getAbsolutePath() + ":\n"
                            + String.join("\n", existing) + "\n\nOverwrite?",
                    "Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (c != JOptionPane.YES_OPTION) return;
        }
        try {
            Map<SignalsReader.FileType, File> written = writeSignalFiles(layer.getSignals(), dir, null);
            // putAll replaces the file recorded per type, so the layer points at the newly written
            // files.
            layer.getSignalFiles().putAll(written);
            // Validation runs after the write and only adds a problem count to the message; it
            // never stops the export.
            List<String> problems = SignalsValidator.validate(layer.getSignals(), layer.getNetwork());
            infoTextArea.append("\nExported the traffic signals of " + layer.getDisplayName()
                    + " to " + dir.getAbsolutePath() + ": "
                    + written.values().stream().map(File::getName).collect(Collectors.joining(", "))
                    + ". Point the signal systems module of the MATSim config at these files"
                    + " to simulate them." + (problems.isEmpty() ? ""
                    : " Note: the check finds " + problems.size() + " problem(s)."));
        } catch (Exception ex) {
            // Any exception, including the IOException from writing, ends up in an error dialog,
            // and no info text is appended.
            JOptionPane.showMessageDialog(this, "Could not write the signal files:\n"
                    + ex.getMessage(), "Export Traffic Signals", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Adds an empty traffic signals layer to a network that has none yet and puts that network
     *  into edit mode. Returns the network, or null when there is none to add it to. */
    NetworkLayer createNewSignalsLayer() {
        // A candidate has data and no signals layer yet. anyNetwork separates "every network
        // already has one" from "no network at all" for the message.
        ArrayList<NetworkLayer> candidates = new ArrayList<>();
        boolean anyNetwork = false;
        for (NetworkLayer l : networkPanel.getNetworkLayerObjects()) {
            if (!l.hasData()) continue;
            anyNetwork = true;
            if (!l.hasSignalsLayer()) candidates.add(l);
        }
        if (candidates.isEmpty()) {
            // Outside an interactive session the method returns null without a message.
            if (isInteractive()) {
                JOptionPane.showMessageDialog(this, anyNetwork
                                ? "Every network already has its traffic signals layer — a network has one set of signals."
                                : "Traffic signals belong to a network. Please load or draw a network first.",
                        "New Traffic Signals Layer", JOptionPane.INFORMATION_MESSAGE);
            }
            return null;
        }
        // With several candidates the user picks one, with the edit network preselected.
        // Cancelling gives null and changes nothing.
        NetworkLayer layer = candidates.size() == 1 ? candidates.get(0)
                : pickLayerVertically(candidates, "Add an empty traffic signals layer to which network?",
                        "New Traffic Signals Layer", networkPanel.getEditNetworkLayer(), NetworkLayer::getDisplayName);
        if (layer == null) return null;
        // The layer is marked created and made visible before the network switches to edit mode
        // and the network field is synced from the panel, so onSignalsChanged sees the final
        // state.
        layer.setSignalsLayerCreated(true);
        layer.setDrawSignals(true);
        networkPanel.setEditNetworkLayer(layer);
        setNetworkFieldFromPanel();
        onSignalsChanged(layer);
        infoTextArea.append("\nNew empty traffic signals layer for " + layer.getDisplayName()
                + ", set to edit mode: placed signals and signal systems added in the table go into it.");
        return layer;
    }

    /** The networks with data that have a signals layer. */
    private List<NetworkLayer> networksWithSignalsLayer() {
        ArrayList<NetworkLayer> result = new ArrayList<>();
        for (NetworkLayer l : networkPanel.getNetworkLayerObjects())
            if (l.hasData() && l.hasSignalsLayer()) result.add(l);
        return result;
    }

    /** Removes the signals layer of a network with all its signals and signal systems. Undoable;
     *  asks for confirmation only when the layer has signals. */
    void removeSignalsLayer(NetworkLayer layer) {
        // This is a no-op for null or for a network without a signals layer.
        if (layer == null || !layer.hasSignalsLayer()) return;
        // An empty signals layer is removed without asking. One with signals is confirmed only in
        // an interactive session.
        if (layer.hasSignals() && isInteractive()) {
            int answer = JOptionPane.showConfirmDialog(this,
                    "Remove the " + layer.getSignals().getSystems().size() + " signal system(s) of "
                            + layer.getDisplayName() + "? This can be undone.",
                    "Remove Traffic Signals", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) return;
        }
        // The snapshot must be taken before clearSignalsOf empties the data. Removing an empty
        // layer records nothing, so it has no undo step.
        if (layer.hasSignals() && undoRedoManager != null) undoRedoManager.recordSignalsBeforeEdit(layer);
        clearSignalsOf(layer);
        onSignalsChanged(layer);
        infoTextArea.append("\nTraffic signals of " + layer.getDisplayName() + " removed.");
    }

    /** Removes the signals layer of every network at once - one undo step, one OK. */
    void removeAllSignals() {
        // The message counts signal systems across all layers. For example, networks with 3 and 0
        // systems give "3 signal system(s) in 2 network(s)".
        List<NetworkLayer> layers = networksWithSignalsLayer();
        if (layers.isEmpty()) return;
        int systems = 0;
        for (NetworkLayer l : layers) systems += l.getSignals().getSystems().size();
        // When no layer has any system, everything is removed without confirmation.
        if (systems > 0 && isInteractive()) {
            int answer = JOptionPane.showConfirmDialog(this,
                    "Remove all traffic signals — " + systems + " signal system(s) in "
                            + layers.size() + " network(s)? This can be undone.",
                    "Delete All Traffic Signals", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) return;
        }
        // The compound edit groups every per-layer record into one undo step. The finally block
        // closes it even if clearing a layer throws.
        if (undoRedoManager != null) undoRedoManager.beginCompoundEdit("Delete all traffic signals");
        try {
            for (NetworkLayer l : layers) {
                if (l.hasSignals() && undoRedoManager != null) undoRedoManager.recordSignalsBeforeEdit(l);
                clearSignalsOf(l);
                onSignalsChanged(l);
            }
        } finally {
            if (undoRedoManager != null) undoRedoManager.endCompoundEdit();
        }
        infoTextArea.append("\nAll traffic signals removed.");
    }

    /** Empties one signals layer (records nothing for undo - callers do). */
    private void clearSignalsOf(NetworkLayer layer) {
        // Clears the data, the remembered file paths and the created flag, so hasSignalsLayer can
        // turn false. Then it removes the panel entry and the selection.
        layer.getSignals().clear();
        layer.getSignalFiles().clear();
        layer.setSignalsLayerCreated(false);
        forgetSignalsOf(layer);
    }

    /** Drops the network's signals entry from the scenario files panel and clears any signal
     *  selection. */
    private void forgetSignalsOf(NetworkLayer layer) {
        // The removed name must match exactly the entry name the scenario files panel was given
        // for this network's signals.
        if (scenarioFilesPanel != null)
            scenarioFilesPanel.removeFile("Traffic Signals (" + layer.getName() + ")");
        // Listeners are notified only when clearing actually removed a selection.
        if (networkPanel.getSelectionModel().clearSignalSelection())
            networkPanel.getSelectionModel().notifyListener();
    }

    /** Refreshes the open signals table and signal run viewer. */
    private void refreshSignalTables() {
        // Windows that are closed or disposed are skipped, so they are not refreshed.
        if (signalsDialog != null && signalsDialog.isDisplayable()) signalsDialog.refreshAll();
        if (signalRunViewer != null && signalRunViewer.isDisplayable()) signalRunViewer.refreshAll();
    }

    /** Controls panel for the traffic signals layer of one network. */
    private JPanel createSignalControlsPanel(Layer.LayerKey layerKey) {
        // An unknown sub-id yields no panel; the caller gets null.
        NetworkLayer layer = networkPanel.getNetworkLayerById(layerKey.subId());
        if (layer == null) return null;

        // The same range 0.3 to 5.0 and the same 1.5 appear in createPowerSlider and
        // powerSliderValue. They must stay identical, or a slider position maps back to a
        // different scale than the one it started from.
        JSlider sizeSlider = createPowerSlider("Signal Size", 0.3, 5.0, layer.getSignalScale(), 1.5, e -> {
            layer.setSignalScale(powerSliderValue(((JSlider) e.getSource()).getValue(), 0.3, 5.0, 1.5));
            networkPanel.repaint();
        });
        // The slider is usable only when there are signals to draw and the layer is shown; the
        // visibility callback below updates this.
        sizeSlider.setEnabled(layer.hasSignals() && layer.getDrawSignals());

        JButton showButton = createLayerVisibilityButton("Toggle Traffic Signals (" + layer.getName() + ")", layer.getDrawSignals(), visible -> {
            layer.setDrawSignals(visible);
            sizeSlider.setEnabled(visible && layer.hasSignals());
            // Hiding the layer clears any signal selection.
            if (!visible && networkPanel.getSelectionModel().clearSignalSelection())
                networkPanel.getSelectionModel().notifyListener();
            networkPanel.repaint();
        });

        JPanel topRow = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);
        left.add(showButton);
        topRow.add(left, BorderLayout.WEST);
        // The style dialog edits the layer's own style object and repaints the network panel
        // through its callback.
        topRow.add(createStyleButton(e -> new SignalStyleDialog(this,
                "Traffic Signals from Plans (" + layer.getName() + ")", layer.getSignalStyle(),
                networkPanel::repaint).setVisible(true)), BorderLayout.EAST);

        // The label call also receives whether at most one network exists.
        JPanel panel = createReorderableLayerPanel(layerKey,
                Layer.rowLabel(Layer.LayerType.SIGNALS.toString(), layer.getName(),
                        networkPanel.getNetworkLayerObjects().size() <= 1), topRow, sizeSlider);
        panel.setToolTipText("Traffic signals of Network (" + layer.getName() + ") (right-click for options)");
        // The popup is checked on both press and release, because Swing platforms differ in which
        // of the two reports isPopupTrigger.
        MouseAdapter adapter = new MouseAdapter() {
            private void maybeShowPopup(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                JPopupMenu popup = new JPopupMenu();
                JMenuItem open = new JMenuItem("Open Traffic Signals Table");
                // The editor opens with empty lists and is then pointed at this layer, but only if
                // it actually opened.
                open.addActionListener(ev -> { EditorDialogSignals d = showSignalsEditor(List.of(), List.of());
                    if (d != null) d.showLayer(layer); });
                popup.add(open);
                JMenuItem load = new JMenuItem("Load Signal Files into this Network...");
                load.addActionListener(ev -> loadSignalFilesDialog(null));
                popup.add(load);
                JMenuItem export = new JMenuItem("Export the Signal Files...");
                // Export is offered only when the layer has signals, and exportSignalsOf checks
                // this again.
                export.setEnabled(layer.hasSignals());
                export.addActionListener(ev -> exportSignalsOf(layer));
                popup.add(export);
                popup.addSeparator();
                JMenuItem remove = new JMenuItem("Remove this Layer");
                // This removal goes through removeSignalsLayer, so it is confirmed and undoable.
                remove.addActionListener(ev -> removeSignalsLayer(layer));
                popup.add(remove);
                showLayerPopup(popup, e);
            }
            @Override public void mousePressed(MouseEvent e) { maybeShowPopup(e); }
            @Override public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }
        };
        // The row carries its own context menu.
        panel.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
        panel.addMouseListener(adapter);
        return panel;
    }

    /** Controls for the signal layer of one events display: visibility, size and style, plus the
     *  events layer context menu. */
    private JPanel createSignalsFromEventsControlsPanel(Layer.LayerKey layerKey) {
        // An unknown sub-id yields no panel.
        EventsProcessing run = networkPanel.getEventsLayerById(layerKey.subId());
        if (run == null) return null;

        JSlider sizeSlider = createPowerSlider("Signal Size", 0.3, 5.0, run.getSignalScale(), 1.5, e -> {
            run.setSignalScale(powerSliderValue(((JSlider) e.getSource()).getValue(), 0.3, 5.0, 1.5));
            networkPanel.repaint();
        });
        // A run may have no network with signals; then the slider starts disabled.
        NetworkLayer network = networkPanel.signalNetworkOf(run);
        sizeSlider.setEnabled(network != null && network.hasSignals() && run.getDrawSignals());

        JButton showButton = createLayerVisibilityButton("Toggle Traffic Signals from Events (" + run.getName() + ")",
                run.getDrawSignals(), visible -> {
                    run.setDrawSignals(visible);
                    // The network is looked up again at toggle time instead of reusing the one
                    // captured above, so the slider follows the current pairing.
                    NetworkLayer own = networkPanel.signalNetworkOf(run);
                    sizeSlider.setEnabled(visible && own != null && own.hasSignals());
                    SelectionModel sm = networkPanel.getSelectionModel();
                    // Hiding clears the signal selection only when that selection belongs to this
                    // run, so a selection in another run survives.
                    if (!visible && sm.getSignalSelectionRun() == run && sm.clearSignalSelection())
                        sm.notifyListener();
                    networkPanel.repaint();
                });

        JPanel topRow = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);
        left.add(showButton);
        topRow.add(left, BorderLayout.WEST);
        topRow.add(createStyleButton(e -> new SignalStyleDialog(this,
                "Traffic Signals from Events (" + run.getName() + ")", run.getSignalStyle(),
                networkPanel::repaint).setVisible(true)), BorderLayout.EAST);

        JPanel panel = createReorderableLayerPanel(layerKey,
                eventsRowLabel(Layer.LayerType.SIGNALS_FROM_EVENTS.toString(), run), topRow, sizeSlider);
        installEventsLayerContextMenu(panel, run);
        return panel;
    }

    /** Loads one network change events file into a chosen network, then opens the change events
     *  editor. */
    private void loadNetworkChangeEventsFileDialog() {
        // Change events need a target network with data; without one the user is warned before any
        // file dialog opens.
        ArrayList<NetworkLayer> candidates = new ArrayList<>();
        for (NetworkLayer l : networkPanel.getNetworkLayerObjects()) {
            if (l.hasData()) candidates.add(l);
        }
        if (candidates.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Network change events belong to a network. Please load a network first.",
                    "Network Required", JOptionPane.WARNING_MESSAGE);
            return;
        }

        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Load Network Change Events File");
        fc.setMultiSelectionEnabled(false);
        // FileNameExtensionFilter matches only the last extension, so "x.xml.gz" is accepted
        // through "gz", and so is any other .gz file.
        fc.setFileFilter(new FileNameExtensionFilter("Network Change Events (*.xml, *.xml.gz)", "xml", "gz"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        List<File> files = List.of(fc.getSelectedFile());

        // With several networks the user chooses, with the edit network preselected if it has
        // data. Cancelling returns before anything is read.
        NetworkLayer target = candidates.size() == 1 ? candidates.get(0)
                : (NetworkLayer) JOptionPane.showInputDialog(this, "Load the change events into which network?",
                "Load Network Change Events", JOptionPane.QUESTION_MESSAGE, null, candidates.toArray(),
                candidates.contains(networkPanel.getEditNetworkLayer()) ? networkPanel.getEditNetworkLayer() : candidates.get(0));
        if (target == null) return;
        // The editor opens through the callback that loadNetworkChangeEventsFiles receives.
        loadNetworkChangeEventsFiles(files, target, () -> openNetworkChangeEventsEditor());
    }

    /**
     * This returns true at the first network with change events, and false when there are no
     * networks.
     */
    boolean hasAnyNetworkChangeEvents() {
        for (NetworkLayer l : networkPanel.getNetworkLayerObjects()) {
            if (l.hasNetworkChangeEvents()) return true;
        }
        return false;
    }

    /**
     * This returns true at the first population layer with households, and false when there are
     * none.
     */
    boolean hasAnyHouseholds() {
        for (PopulationManager l : networkPanel.getPopulationLayers()) {
            if (l.hasHouseholds()) return true;
        }
        return false;
    }

    /** Exports the change events of one network to a file chosen by the user and remembers that
     *  file in the set. */
    private void exportNetworkChangeEventsDialog() {
        ArrayList<NetworkLayer> choices = new ArrayList<>();
        for (NetworkLayer l : networkPanel.getNetworkLayerObjects())
            if (l.hasNetworkChangeEvents()) choices.add(l);
        if (choices.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No network change events to export.",
                    "Info", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The first network is the default; the dialog appears only with several choices, and
        // cancelling exports nothing.
        NetworkLayer chosen = choices.get(0);
        if (choices.size() > 1) {
            chosen = (NetworkLayer) JOptionPane.showInputDialog(this,
                    "Export the change events of which network?", "Export Network Change Events",
                    JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get(0));
            if (chosen == null) return;
        }
        NetworkChangeEventsSet set = chosen.getChangeEvents();
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Export Network Change Events");
        fc.setFileFilter(new FileNameExtensionFilter("Network Change Events (*.xml.gz, *.xml)", "gz", "xml"));
        // The chooser starts at the file this set was last exported to, or at a default name in
        // the current directory.
        fc.setSelectedFile(set.getFile() != null ? set.getFile()
                : new File(fc.getCurrentDirectory(), "networkChangeEvents.xml.gz"));
        File file = chooseXmlSaveFile(fc);
        if (file == null) return;
        try {
            // The set remembers the file only after the write succeeded; a failed write leaves the
            // old file recorded.
            new NetworkChangeEventsWriter(set.getEvents()).write(file.getAbsolutePath());
            set.setFile(file);
            infoTextArea.append("\nExported " + set.getEvents().size() + " network change event(s) to " + file.getAbsolutePath());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Could not write the file:\n" + ex.getMessage(),
                    "Export Network Change Events", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** A JFileChooser used for saving xml files: appends .xml.gz unless the name already carries a
     *  xml ending, and confirms overwriting an existing file. Returns null if the user cancels. */
    private File chooseXmlSaveFile(JFileChooser fc) {
        // A cancelled dialog returns null, as does a declined overwrite below.
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return null;
        File file = fc.getSelectedFile();
        String lower = file.getName().toLowerCase();
        // The ending is compared in lower case. For example, "events" becomes "events.xml.gz",
        // "events.XML" stays as it is, and "events.txt" becomes "events.txt.xml.gz".
        if (!lower.endsWith(".xml") && !lower.endsWith(".xml.gz")) file = new File(file.getAbsolutePath() + ".xml.gz");
        // The overwrite check runs after the ending is added, so it tests the name that will
        // actually be written.
        if (file.exists()) {
            int c = JOptionPane.showConfirmDialog(this, "File already exists:\n" + file.getAbsolutePath()
                            + "\n\nOverwrite?", "Confirm Overwrite",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (c != JOptionPane.YES_OPTION) return null;
        }
        return file;
    }
}
