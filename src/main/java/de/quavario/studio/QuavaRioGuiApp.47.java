/*
 * Coordinates the main window's traffic-signal features: loading MATSim signal files into a
 * network layer, replacing lane references of signals, and opening the signal run viewer or
 * signals editor for the map selection. Signal data goes from the file dialog through
 * loadSignalFiles into a NetworkLayer's SignalsData. Afterwards the code writes to the info area,
 * updates the files panel and calls notifyDataChanged and onSignalsChanged. Lane replacement goes
 * from replaceLanesDialog to replaceLanesOf, which records undo state before it changes anything.
 * The two modeless dialogs are kept in fields and reused while still displayable, and created
 * again once disposed. Several prompts depend on isInteractive(), so the same methods also run
 * without any dialogs.
 */
package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.LanesReader;
import de.quavario.simInfra.io.SignalsReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.simInfra.signals.SignalsValidator;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.signals.EditorDialogSignals;
import de.quavario.studio.signals.SignalRunViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * May be null; loadSignalFiles only updates it when it is set.
     */
    private ScenarioFilesPanel scenarioFilesPanel;
    private QuavaRioPanel networkPanel;
    /**
     * Log area that the signal operations append to; loadSignalFiles, noteDeprecatedLanes and
     * replaceLanesOf use it without a null check, so it must be set before they run.
     */
    private JTextArea infoTextArea;
    /**
     * May be null; replaceLanesOf then changes the signals without recording an undo state.
     */
    private UndoRedoManager undoRedoManager;

    // --- modeless dialog references (reuse the already open window) -----------------
    private EditorDialogSignals signalsDialog;
    /**
     * Kept so a second request reuses the open window; once it is disposed, isDisplayable() is
     * false and a new viewer is built.
     */
    private SignalRunViewer signalRunViewer;

    /**
     * Shows the signals of a run's loaded signal states in the {@link SignalRunViewer} (reusing an open one)
     * and selects the given signals and signal systems there.
     */
    public SignalRunViewer showSignalRunViewer(EventsProcessing run, Collection<Signal> signals,
                                               Collection<SignalSystem> systems) {
        // A null run opens nothing and returns null.
        if (run == null) return null;
        // A new viewer shows current data at once, while a reused one is refreshed before it
        // switches to the run.
        if (signalRunViewer == null || !signalRunViewer.isDisplayable()) {
            signalRunViewer = new SignalRunViewer(this, networkPanel);
        } else {
            signalRunViewer.refreshAll();
        }
        signalRunViewer.showRun(run);
        // The collections are copied into new lists, because the viewer takes lists while callers
        // pass any Collection.
        signalRunViewer.setSelectionFromMap(run, new ArrayList<>(signals), new ArrayList<>(systems));
        signalRunViewer.setVisible(true);
        // Brings a reused viewer in front of the main window, since it may sit behind it.
        signalRunViewer.toFront();
        return signalRunViewer;
    }

    /**
     * Opens the table of the selection: the signal run viewer if the selection stems from a run, otherwise
     * the signals editor.
     */
    public void openSignalTableOfSelection() {
        SelectionModel sm = networkPanel.getSelectionModel();
        // A non-null selection run means the selected signals were picked from that run's states,
        // so they belong in its viewer rather than in the editor.
        if (sm.getSignalSelectionRun() != null) {
            showSignalRunViewer(sm.getSignalSelectionRun(), sm.getSelectedSignals(), sm.getSelectedSignalSystems());
        } else {
            showSignalsEditor(sm.getSelectedSignals(), sm.getSelectedSignalSystems());
        }
    }

    /**
     * Opens the signal run viewer for a run with signal states: the run of the selection (with the selection
     * prefilled), otherwise the first run with signal states. Without such a run, an interactive session is told
     * how to load one.
     */
    void openSignalsFromEventsTable() {
        SelectionModel sm = networkPanel.getSelectionModel();
        // Prefers the run that matches the selection; otherwise falls back to the first run that
        // has signal states.
        EventsProcessing run = runForSignalSelection();
        if (run == null) {
            List<EventsProcessing> runs = networkPanel.runsWithSignalStates();
            run = runs.isEmpty() ? null : runs.get(0);
        }
        if (run == null) {
            // Outside an interactive session the method returns quietly with nothing opened.
            if (isInteractive())
                JOptionPane.showMessageDialog(this,
                        "<html>No run with signal states loaded yet.<br><br>Load the events of a run with traffic signals (<i>File &gt; Import &gt; Load Events...</i>) with the option <b>Read Signal States</b>,<br>on a network that has the run's signal files loaded.</html>",
                        "Traffic Signals from Events", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The selection is prefilled only when the chosen run is the one the selection maps to
        // (compared by identity). A fallback run may belong to another network, so it opens with
        // an empty selection.
        boolean own = run == runForSignalSelection();
        showSignalRunViewer(run,
                own ? sm.getSelectedSignals() : List.of(),
                own ? sm.getSelectedSignalSystems() : List.of());
    }

    /**
     * The run whose signal list should preselect the selected signal entries: the run a selection stems from,
     * otherwise a run with signal states on the network of the selected signals or signal systems.
     */
    EventsProcessing runForSignalSelection() {
        SelectionModel sm = networkPanel.getSelectionModel();
        // A selection taken from a run answers directly, with no network lookup.
        if (sm.getSignalSelectionRun() != null) return sm.getSignalSelectionRun();
        // Uses the network layer of the first selected signal that resolves to one; signal systems
        // are only consulted when no signal does.
        de.quavario.studio.network.NetworkLayer layer = null;
        for (Signal s : sm.getSelectedSignals()) {
            layer = networkPanel.networkLayerOfSignal(s);
            if (layer != null) break;
        }
        if (layer == null)
            for (SignalSystem s : sm.getSelectedSignalSystems()) {
                layer = networkPanel.networkLayerOfSignalSystem(s);
                if (layer != null) break;
            }
        // Nothing selected, or nothing resolved to a layer, gives no run.
        if (layer == null) return null;
        // Returns the first run whose signal network is this very layer object, or null when no
        // loaded run uses that network.
        for (EventsProcessing run : networkPanel.runsWithSignalStates())
            if (networkPanel.signalNetworkOf(run) == layer) return run;
        return null;
    }

    /** The signal run viewer, if open. */
    SignalRunViewer getSignalRunViewer() {
        // Returns null for a disposed viewer, so callers never act on a closed window.
        return signalRunViewer != null && signalRunViewer.isDisplayable() ? signalRunViewer : null;
    }

    /** The signals editor, if open. */
    EditorDialogSignals getSignalsEditor() {
        // Same rule as getSignalRunViewer: a disposed editor counts as not open.
        return signalsDialog != null && signalsDialog.isDisplayable() ? signalsDialog : null;
    }

    /**
     * Dialog to load MATSim signal files of the {@link SignalsReader.FileType}s into a network layer; on success
     * the signals editor shows that layer.
     *
     * @param preset one signal file to fill in (with its companions in the same folder), or {@code null}
     */
    void loadSignalFilesDialog(File preset) {
        // Only layers that hold network data can receive signals; with none the dialog asks for a
        // network first.
        ArrayList<NetworkLayer> candidates = new ArrayList<>();
        for (NetworkLayer l : networkPanel.getNetworkLayerObjects())
            if (l.hasData()) candidates.add(l);
        if (candidates.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Traffic signals belong to a network. Please load a network first.",
                    "Network Required", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The form has one text field per FileType, in declaration order, kept in fields so the
        // file-placing code and the OK step can find them by type.
        var types = SignalsReader.FileType.values();
        var fields = new java.util.EnumMap<SignalsReader.FileType, javax.swing.JTextField>(SignalsReader.FileType.class);

        javax.swing.JPanel form = new javax.swing.JPanel(new java.awt.GridBagLayout());
        var c = new java.awt.GridBagConstraints();
        c.insets = new java.awt.Insets(3, 3, 3, 3);
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        javax.swing.JComboBox<NetworkLayer> target =
                new javax.swing.JComboBox<>(candidates.toArray(new NetworkLayer[0]));
        // the edit network of the network window is the natural target
        target.setSelectedItem(candidates.contains(networkPanel.getEditNetworkLayer())
                ? networkPanel.getEditNetworkLayer() : candidates.get(0));
        // Row 0 holds the network chooser across two columns; gridwidth goes back to 1 for the
        // file rows below.
        c.gridx = 0; c.gridy = 0; c.weightx = 0;
        form.add(new javax.swing.JLabel("Network:"), c);
        c.gridx = 1; c.weightx = 1; c.gridwidth = 2;
        form.add(target, c);
        c.gridwidth = 1;

        // Puts a chosen file into the field of its detected type, then fills empty fields from
        // signal files in the same folder.
        java.util.function.Consumer<File> place = file -> {
            SignalsReader.FileType type = SignalsReader.detect(file);
            // An unrecognised file only produces a warning; no field changes.
            if (type == null) {
                JOptionPane.showMessageDialog(this, file.getName()
                                + " is not a MATSim signal file (signalSystems_v2.0, signalGroups_v2.0, signalControl_v2.0, amberTimes_v1.0, intergreenTimes_v1.0).",
                        "Load Traffic Signals", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The chosen file always overwrites its own field, even if that field already had a
            // path.
            fields.get(type).setText(file.getAbsolutePath());
            // complete companions in the same folder
            File[] siblings = file.getParentFile() == null ? null : file.getParentFile().listFiles();
            if (siblings == null) return;
            for (File sibling : siblings) {
                String n = sibling.getName().toLowerCase();
                // Cheap name check before detect reads the file: it must end in .xml or .xml.gz
                // and contain signal, amber or intergreen. For example, network.xml is skipped and
                // signalGroups.xml.gz is examined.
                if (!sibling.isFile() || !(n.endsWith(".xml") || n.endsWith(".xml.gz"))) continue;
                if (!n.contains("signal") && !n.contains("amber") && !n.contains("intergreen")) continue;
                SignalsReader.FileType t = SignalsReader.detect(sibling);
                // Companion files only fill blank fields, so a path the user chose earlier is
                // kept.
                if (t != null && fields.get(t).getText().isBlank())
                    fields.get(t).setText(sibling.getAbsolutePath());
            }
        };

        for (int i = 0; i < types.length; i++) {
            var type = types[i];
            javax.swing.JTextField field = new javax.swing.JTextField(42);
            fields.put(type, field);
            c.gridx = 0; c.gridy = i + 1; c.weightx = 0;
            // Rows from the fourth FileType onward are labelled optional.
            form.add(new javax.swing.JLabel(type.displayName + (type.ordinal() >= 3 ? " (optional):" : ":")), c);
            c.gridx = 1; c.weightx = 1;
            form.add(field, c);
            javax.swing.JButton browse = new javax.swing.JButton("Browse...");
            browse.addActionListener(e -> {
                var fc = createFileChooser();
                fc.setDialogTitle("Choose a MATSim " + type.displayName + " file");
                // The filter admits any .gz file; place rejects those that detect does not
                // recognise.
                fc.setFileFilter(new FileNameExtensionFilter("MATSim signal files (*.xml, *.xml.gz)", "xml", "gz"));
                if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) place.accept(fc.getSelectedFile());
            });
            c.gridx = 2; c.weightx = 0;
            form.add(browse, c);
        }
        // A preset is placed before the dialog opens, so it appears already filled in together
        // with its companions.
        if (preset != null) place.accept(preset);

        javax.swing.JPanel message = new javax.swing.JPanel(new java.awt.BorderLayout(6, 6));
        message.add(new javax.swing.JLabel("<html>The signal input of one network. Choose any of the files; its companions in the same folder are filled in.<br>Systems, groups and control replace the network's signals; yellow (amber) or intergreen times alone are added to them.</html>"),
                java.awt.BorderLayout.NORTH);
        message.add(form, java.awt.BorderLayout.CENTER);
        int answer = JOptionPane.showConfirmDialog(this, message, "Load Traffic Signals",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancelling or closing the dialog loads nothing.
        if (answer != JOptionPane.OK_OPTION) return;

        java.util.Map<SignalsReader.FileType, File> files = new java.util.EnumMap<>(SignalsReader.FileType.class);
        // Paths are trimmed; blank fields are left out of the map, so only types with a path are
        // read.
        for (var e : fields.entrySet()) {
            String path = e.getValue().getText().trim();
            if (!path.isEmpty()) files.put(e.getKey(), new File(path));
        }
        // All fields blank means nothing to load.
        if (files.isEmpty()) return;
        NetworkLayer into = (NetworkLayer) target.getSelectedItem();
        // The editor opens with an empty selection and switches to the target layer, but only
        // after a successful load.
        if (loadSignalFiles(files, into))
            showSignalsEditor(List.of(), List.of()).showLayer(into);
    }

    /**
     * Loads MATSim signal files into a network layer's signals. Systems, groups or control replace the layer's
     * signals (asked first in an interactive session if it already has some); amber or intergreen times alone are
     * added to them. On a read failure the layer's signals stay unchanged.
     *
     * @param files the files by type
     * @param into  the network layer to load the signals into
     * @return {@code true} if the signals were loaded
     */
    public boolean loadSignalFiles(java.util.Map<SignalsReader.FileType, File> files, NetworkLayer into) {
        // A null layer or an empty map loads nothing and returns false.
        if (into == null || files.isEmpty()) return false;
        // Any of the three core types triggers a full replacement. A map that holds only other
        // types, such as amber or intergreen times, is added to the existing signals.
        boolean replaces = files.containsKey(SignalsReader.FileType.SIGNAL_SYSTEMS)
                || files.containsKey(SignalsReader.FileType.SIGNAL_GROUPS)
                || files.containsKey(SignalsReader.FileType.SIGNAL_CONTROL);
        // one traffic signal set per network: replacing the loaded traffic signals is to be decided by the user
        if (replaces && into.hasSignals() && isInteractive()) {
            int answer = JOptionPane.showConfirmDialog(this,
                    "Network (" + into.getName() + ") already has " + into.getSignals().getSystems().size()
                            + " signal system(s).\nA network has one set of traffic signals. Replace them?"
                            + "\n\nTo compare two signal setups, load the network a second time as a new layer.",
                    "Replace Traffic Signals", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) return false;
        }
        // parse into a separate set so that a failed read leaves the network's signals untouched
        SignalsData read = replaces ? new SignalsData() : into.getSignals().copy();
        SignalsReader reader = new SignalsReader(read);
        // Files are read in FileType declaration order, whatever the iteration order of the given
        // map.
        for (var type : SignalsReader.FileType.values()) {
            File f = files.get(type);
            if (f == null) continue;
            try {
                reader.read(type, f.getAbsolutePath());
            } catch (Exception ex) {
                // Shows the wrapped cause's message when there is one, else the exception's own.
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                infoTextArea.append("\nFailed to read " + type.displayName.toLowerCase() + " from " + f.getName() + ": " + cause.getMessage());
                if (isInteractive()) {
                    JOptionPane.showMessageDialog(this,
                            "Failed to read " + f.getName() + ":\n" + cause.getMessage()
                                    + "\n\nThe network's traffic signals were not changed.",
                            "Load Error", JOptionPane.ERROR_MESSAGE);
                }
                // The first failing file stops the load; later files are not read and the layer
                // keeps its signals.
                return false;
            }
        }
        // Only now, with every file read, does the read set become the layer's signals.
        into.getSignals().copyFrom(read);
        // A replacement forgets all earlier file records. An addition keeps them, and putAll
        // overwrites only the entries of the same types.
        if (replaces) into.getSignalFiles().clear();
        into.getSignalFiles().putAll(files);
        // the files panel shows one traffic signal set: the signal systems file stands for it
        if (scenarioFilesPanel != null) {
            // One entry per layer, named by the layer. It shows the systems file when present,
            // else the first file the map yields.
            File systemsFile = files.get(SignalsReader.FileType.SIGNAL_SYSTEMS);
            scenarioFilesPanel.setFile("Traffic Signals (" + into.getName() + ")",
                    systemsFile != null ? systemsFile : files.values().iterator().next());
        }
        // Validation runs on the applied signals and only adds a problem count to the log; the
        // load still counts as successful.
        List<String> problems = SignalsValidator.validate(into.getSignals(), into.getNetwork());
        infoTextArea.append("\nLoaded " + into.getSignals().getSystems().size() + " signal system(s) with "
                + into.getSignals().signalCount() + " signal(s) into Network ("
                + into.getName() + ") from " + files.values().stream().map(File::getName).collect(Collectors.joining(", "))
                + "." + (problems.isEmpty() ? "" : " The check finds " + problems.size()
                + " problem(s); see Network > Signals > View/Edit Traffic Signal Plans... > Check Signals."));
        // The lanes note is raised on every load whose resulting signals still hold lane
        // references, not only on loads that added them.
        if (into.getSignals().hasLanes()) noteDeprecatedLanes(into);
        // Change callbacks run only after the data and file records are final.
        notifyDataChanged();
        onSignalsChanged(into);
        return true;
    }

    /** The deprecation hint of lanes-using signals, shared log and dialog wording. */
    static String deprecatedLanesHint(int signalsWithLanes) {
        return signalsWithLanes + " signal(s) refer to lanes. MATSim's lanes are deprecated: link-level turn restrictions"
                + " (and parallel links) replace them. QuavaRio keeps the lane references unchanged and writes"
                + " them back as read. To move to turn restrictions, use Network > Signals > Replace Lanes by Signal Directions...";
    }

    /**
     * Notes in the log and the info area that the layer's signals refer to deprecated lanes; in an interactive
     * session also shows the hint in a non-modal dialog.
     */
    private void noteDeprecatedLanes(NetworkLayer layer) {
        // The count comes from the layer's current signals, so it covers all lane-referencing
        // signals of that layer.
        String hint = deprecatedLanesHint(layer.getSignals().signalsWithLanes().size());
        startupLogger().info("Traffic signals of " + layer.getName() + ": " + hint);
        infoTextArea.append("\nNote: " + hint);
        if (!isInteractive()) return;
        // Deferred and non-modal, so the caller, for example loadSignalFiles, returns and finishes
        // its updates before the note appears, and the user is not blocked by it.
        SwingUtilities.invokeLater(() -> {
            JOptionPane pane = new JOptionPane("<html><body style='width:420px'>The traffic signals of "
                    + layer.getDisplayName() + ": " + hint + "</body></html>", JOptionPane.INFORMATION_MESSAGE);
            var note = pane.createDialog(this, "Lanes Are Deprecated");
            note.setModal(false);
            note.setVisible(true);
        });
    }

    /**
     * Replace Lanes by Signal Directions dialog. With a lanes file each signal gets the links its lanes lead to
     * as its directions; without one the lane references are only removed, after a confirmation that lists the
     * links then left with contradicting signals. The change can be undone.
     */
    public void replaceLanesDialog(NetworkLayer preset, Collection<Signal> selected) {
        final String title = "Replace Lanes by Signal Directions";
        // Only layers with data whose signals reference lanes are offered.
        ArrayList<NetworkLayer> candidates = new ArrayList<>();
        for (NetworkLayer l : networkPanel.getNetworkLayerObjects())
            if (l.hasData() && l.getSignals().hasLanes()) candidates.add(l);
        // A preset narrows the choice to that one layer; if it has no lane references the list
        // becomes empty and the user is told so.
        if (preset != null) candidates.retainAll(List.of(preset));
        if (candidates.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "No traffic signal " + (preset != null ? "of " + preset.getDisplayName() + " " : "")
                            + "refers to lanes.", "Replace Lanes by Signal Directions", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // A single candidate is used directly. Otherwise the user picks one, with the edit layer
        // suggested, and a null result means cancelled.
        NetworkLayer layer = candidates.size() == 1 ? candidates.get(0)
                : pickLayerVertically(candidates, "Replace the lanes of the traffic signals of which network?",
                "Replace Lanes by Signal Directions", networkPanel.getEditNetworkLayer(), NetworkLayer::getDisplayName);
        if (layer == null) return;
        var data = layer.getSignals();
        List<Signal> withLanes = data.signalsWithLanes();
        // the dialog's scope options follow the map selection; only traffic signals with lanes qualify
        ArrayList<Signal> chosen = new ArrayList<>();
        // Keeps only selected signals of this layer that have lanes; a null or unrelated selection
        // leaves chosen empty.
        if (selected != null) for (Signal s : selected) if (withLanes.contains(s)) chosen.add(s);

        javax.swing.JPanel form = new javax.swing.JPanel(new java.awt.GridBagLayout());
        var c = new java.awt.GridBagConstraints();
        c.insets = new java.awt.Insets(3, 3, 3, 3);
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.gridx = 0; c.gridy = 0; c.gridwidth = 3;
        form.add(new javax.swing.JLabel("<html><body style='width:480px'>MATSim's lanes are deprecated. With a <b>lanes file</b>, each signal gets"
                + " the links its lanes lead to as its <i>Directions</i> (the signal file's turning move restrictions:"
                + " which outgoing links this signal controls), so it keeps its meaning (\"only towards link X\")."
                + " <b>Without</b> one, the lane references can only be removed — signals on the same link then"
                + " control the whole link. Signals that have Directions keep them; only their lanes are dropped."
                + " The network's turn bans (disallowed next links) are not touched.</body></html>"), c);
        // "All" is preselected when no selected signal qualifies; "selected" is then preselected
        // only if it can be used, and otherwise disabled.
        var all = new javax.swing.JRadioButton("All signals with lanes (" + withLanes.size() + ")", chosen.isEmpty());
        var sel = new javax.swing.JRadioButton("The selected signals with lanes (" + chosen.size() + ")", !chosen.isEmpty());
        sel.setEnabled(!chosen.isEmpty());
        var scope = new javax.swing.ButtonGroup();
        scope.add(all);
        scope.add(sel);
        c.gridy = 1; form.add(all, c);
        c.gridy = 2; form.add(sel, c);

        // Prefilled with a lanes file found near the signal files, or empty when none is found.
        javax.swing.JTextField lanesField = new javax.swing.JTextField(guessLanesFile(layer), 42);
        c.gridy = 3; c.gridwidth = 1; c.weightx = 0;
        form.add(new javax.swing.JLabel("Lanes file (optional):"), c);
        c.gridx = 1; c.weightx = 1;
        form.add(lanesField, c);
        javax.swing.JButton browse = new javax.swing.JButton("Browse...");
        browse.addActionListener(e -> {
            var fc = createFileChooser();
            fc.setDialogTitle("Choose a MATSim lanes file (lanes_v2.0)");
            fc.setFileFilter(new FileNameExtensionFilter("MATSim lanes files (*.xml, *.xml.gz)", "xml", "gz"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                lanesField.setText(fc.getSelectedFile().getAbsolutePath());
        });
        c.gridx = 2; c.weightx = 0;
        form.add(browse, c);

        javax.swing.JCheckBox resolve = new javax.swing.JCheckBox("<html>Where two lanes lead to the same link with"
                + " different green, keep that direction only at the signal with the longest green</html>");
        resolve.setToolTipText("Without lanes no link-level model can say both. Signals green at exactly the same times keep"
                + " it too; a tie, unknown green times or a signal that would be left without any direction are left alone."
                + " Needs a lanes file.");
        // The resolve option needs a lanes file, so its enabled state follows the field on every
        // edit. The first run sets it for the prefilled value.
        Runnable enableResolve = () -> resolve.setEnabled(!lanesField.getText().isBlank());
        lanesField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { enableResolve.run(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { enableResolve.run(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { enableResolve.run(); }
        });
        enableResolve.run();
        c.gridx = 0; c.gridy = 4; c.gridwidth = 3; c.weightx = 1;
        form.add(resolve, c);

        if (JOptionPane.showConfirmDialog(this, form, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        // null means every signal with lanes; otherwise only the qualifying selected signals.
        Collection<Signal> only = sel.isSelected() ? chosen : null;
        Map<Id<Link>, Map<String, List<Id<Link>>>> lanes = null;
        String path = lanesField.getText().trim();
        if (!path.isEmpty()) {
            // A lanes file that cannot be read stops here, before any signal changes.
            try {
                lanes = LanesReader.read(path);
            } catch (Exception ex) {
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                JOptionPane.showMessageDialog(this,
                        "Could not read the lanes file " + new File(path).getName() + ":\n" + cause.getMessage()
                                + "\n\nNothing was changed.", title, JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else {
            // without a lanes file, show which links would be left with contradicting signals before anything changes
            SignalsData.LaneReplacement preview = data.previewReplaceLanes(only, null);
            StringBuilder msg = new StringBuilder("Without a lanes file the lane references of ")
                    .append(preview.removedWithoutTarget().size() + preview.keptRestrictions().size())
                    .append(" signal(s) are removed; nothing takes their place.\n\n");
            if (preview.contradicting().isEmpty()) {
                msg.append("No link is then left with signals that contradict each other.");
            } else {
                msg.append("These links would then carry several signals without anything to tell them apart —"
                        + " their phases contradict each other (green from one, red from another):\n\n");
                preview.contradicting().forEach((link, signals) -> msg.append("  link ").append(link)
                        .append(": ").append(String.join(", ", signals)).append("\n"));
            }
            msg.append("\nRemove the lanes anyway? This can be undone.");
            // Rows equal the message's line count plus one, capped at 20; the scroll pane handles
            // longer lists.
            javax.swing.JTextArea area = new javax.swing.JTextArea(msg.toString(), Math.min(20, msg.toString().split("\n").length + 1), 70);
            area.setEditable(false);
            area.setLineWrap(true); area.setWrapStyleWord(true);
            if (JOptionPane.showConfirmDialog(this, new javax.swing.JScrollPane(area),
                    title + " — without Lanes File", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
                return;
        }
        // Shared directions are resolved only with a lanes file. A checkbox left ticked while
        // disabled is ignored.
        SignalsData.LaneReplacement report = replaceLanesOf(layer, only, lanes, lanes != null && resolve.isSelected());
        // Uses a warning icon when some signals were left untouched.
        JOptionPane.showMessageDialog(this, laneReplacementSummary(report), title,
                report.untouched().isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }

    /** A MATSim lanes file in the same folder as the network's signal files, if there is one. */
    private static String guessLanesFile(NetworkLayer layer) {
        // Scans the folder of each recorded signal file and returns the first lanes file found; a
        // folder shared by several signal files is scanned again each time.
        for (File f : layer.getSignalFiles().values()) {
            File[] siblings = f.getParentFile() == null ? null : f.getParentFile().listFiles();
            if (siblings == null) continue;
            for (File s : siblings) {
                String n = s.getName().toLowerCase();
                // The name test (contains "lane", ends in .xml or .xml.gz) comes before
                // LanesReader.isLanesFile, so only likely candidates get the content check.
                if (s.isFile() && n.contains("lane") && (n.endsWith(".xml") || n.endsWith(".xml.gz"))
                        && LanesReader.isLanesFile(s)) return s.getAbsolutePath();
            }
        }
        // The empty string is used directly as the text field's initial value.
        return "";
    }

    /** Replaces the lanes of the layer's signals, records the previous state for undo and reports it in the info area. */
    SignalsData.LaneReplacement replaceLanesOf(NetworkLayer layer, Collection<Signal> only,
                                               Map<Id<Link>, Map<String, List<Id<Link>>>> lanes, boolean resolveShared) {
        // The previous state is recorded before the change, so an undo restores the signals as
        // they were; without a manager nothing is recorded.
        if (undoRedoManager != null) undoRedoManager.recordSignalsBeforeEdit(layer);
        SignalsData.LaneReplacement report = layer.getSignals().replaceLanes(only, lanes, resolveShared);
        infoTextArea.append("\nTraffic signals of " + layer.getDisplayName() + ": "
                + laneReplacementSummary(report).replace("\n\n", " ").replace("\n", " "));
        onSignalsChanged(layer);
        return report;
    }

}
