/*
 * Edits the traffic-signal data of every network layer that has data and either a signals layer or
 * is the panel's edit layer, with one tab per such layer. In each tab a signal-system table sits
 * on top, and the detail tabs below list only the signals, phases, plans and intergreen times of
 * the systems selected in it. Every table edit and add or remove action records the layer's
 * signals with the undo manager first and reports the change to the app afterwards. The frame
 * listens for data changes to refresh or rebuild its tabs, and uses the undo mark taken when it
 * opened to decide what Cancel reverts. Pinned rows are written into the map selection, and map
 * selections come back through setSelectionFromMap, with a flag that stops the two from feeding
 * each other.
 */
package de.quavario.studio.signals;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.signals.AmberTimes;
import de.quavario.simInfra.signals.IntergreenTimes;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalController;
import de.quavario.simInfra.signals.SignalGroup;
import de.quavario.simInfra.signals.SignalGroupSettings;
import de.quavario.simInfra.signals.SignalPlan;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalSystemGenerator;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.simInfra.signals.SignalsValidator;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.SelectionModel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.UndoRedoManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.signals.SignalTable.Column;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/*
 * Editorfenster fuer Ampeln: ein Reiter je Netz. Oben die Signalsysteme, darunter in Reitern
 * Signale, Phasen (Signalgruppen), Plaene mit Gruenzeiten und Zwischenzeiten.
 * Gepinnte Tabellenzeilen werden mit der Kartenauswahl abgeglichen.
 */
public class EditorDialogSignals extends JFrame implements QuavaRioGuiApp.DataChangeListener {

    private static final long serialVersionUID = 1L;
    /**
     * Source of the network layers, the map selection model, the current simulation time and the
     * map view; package-private so the tab code and the plan editors can reach it.
     */
    final QuavaRioPanel panel;
    /**
     * Supplies the undo manager and the signals-changed notification; this frame registers as its
     * data-change listener in the constructor and unregisters in dispose.
     */
    private final QuavaRioGuiApp app;

    /**
     * Tab index i always shows tabs.get(i), because rebuildTabs fills both in the same order;
     * showLayer, getShownLayer and refreshAll rely on that pairing.
     */
    private final JTabbedPane networkTabs = new JTabbedPane();
    /**
     * Cleared and refilled only by rebuildTabs, together with networkTabs.
     */
    private final List<NetworkTab> tabs = new ArrayList<>();
    /**
     * pinsToMap sets this while it rewrites the selection model, and setSelectionFromMap returns
     * at once while it is set.
     */
    private boolean syncingToMap; // Schutz gegen HUD ↔ Tabelle Rekursion
    /**
     * Compared by reference in hasUnsavedChanges and moved forward by applyChanges; it stays null
     * when there is no undo manager.
     */
    private Object initialUndoMark;                 // Stand beim Oeffnen → revertToMark bei Cancel

    /**
     * The tabs are built before the undo mark is taken, and the window's close button is routed
     * into cancelAndRestore so closing can ask before changes are reverted.
     */
    public EditorDialogSignals(JFrame parent, QuavaRioPanel panel) {
        super("Traffic Signal Plans");
        this.panel = panel;
        this.app = panel.getAppReference();
        setSize(1250, 940);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(8, 8));
        add(networkTabs, BorderLayout.CENTER);

        // No tab is selected yet, so rebuildTabs finds no front layer to restore, and the tabbed
        // pane selects the first tab it adds.
        rebuildTabs();

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> cancelAndRestore());
        JButton apply = new JButton("Apply");
        apply.addActionListener(e -> applyChanges());
        JButton ok = new JButton("OK");
        // OK applies first, so a half-typed cell is committed and becomes the new baseline before
        // the frame closes; Apply leaves the frame open.
        ok.addActionListener(e -> { applyChanges(); dispose(); });
        bottom.add(cancel); bottom.add(apply); bottom.add(ok);
        add(bottom, BorderLayout.SOUTH);

        // Taken after the tabs exist, so any undo entry recorded later makes hasUnsavedChanges
        // true.
        initialUndoMark = undoManager() == null ? null : undoManager().getUndoMark();
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); // Banner-X geht über windowClosing
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosing(java.awt.event.WindowEvent e) { cancelAndRestore(); }
        });

        // From here on every data change in the app reaches onDataChanged and so refreshAll.
        app.addDataChangeListener(this);
        UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * Null when there is no app, and callers check for that before using marks.
     */
    private UndoRedoManager undoManager() {
        return app == null ? null : app.getUndoRedoManager();
    }

    /** Gibt es Aenderungen, die noch nicht uebernommen/verworfen sind? */
    public boolean hasUnsavedChanges() {
        // Without an undo manager this is always false; otherwise any mark that is not the same
        // object as the one stored at opening or at the last Apply counts as a change.
        return undoManager() != null && undoManager().getUndoMark() != initialUndoMark;
    }

    /**
     * Edits already write into the signals data through the column setters, so Apply writes
     * nothing itself; it commits open cell editors and moves the baseline mark to the current one.
     */
    public void applyChanges() {
        for (NetworkTab tab : tabs) tab.stopEditing();
        if (undoManager() != null) initialUndoMark = undoManager().getUndoMark();
    }

    /** Cancel/X: Bearbeitung beenden - bei echten Aenderungen nachfragen und ggf. auf den Stand beim Oeffnen zuruecksetzen. */
    public void cancelAndRestore() {
        // Committing open editors first lets a value still being typed count as a change before
        // the check below.
        for (NetworkTab tab : tabs) tab.stopEditing();
        // Nothing changed since opening or the last Apply, so the frame closes without asking.
        if (!hasUnsavedChanges()) { dispose(); return; }
        // Without an interactive session there is nobody to ask, so the changes are discarded.
        MStudioTableUtils.CloseDecision decision = QuavaRioGuiApp.isInteractive()
                ? MStudioTableUtils.confirmUnsavedChanges(this)
                : MStudioTableUtils.CloseDecision.DISCARD;
        // CANCEL keeps the frame open with all edits in place.
        if (decision == MStudioTableUtils.CloseDecision.CANCEL) return;
        if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
            applyChanges(); dispose(); return;
        }
        // The undo manager is non-null here, because hasUnsavedChanges returned true, which
        // requires it.
        undoManager().revertToMark(initialUndoMark);
        dispose();
    }

    /**
     * Each tab's plan editor is disposed explicitly, and the listener is removed so a closed frame
     * no longer refreshes on data changes.
     */
    @Override public void dispose() {
        app.removeDataChangeListener(this);
        for (NetworkTab tab : tabs) tab.planEditor.dispose();
        super.dispose();
    }

    /**
     * Used both when adding a tab and in refreshAll, so a renamed layer gets its new title.
     */
    static String tabTitle(NetworkLayer layer) {
        return "Signals for Network " + layer.getName();
    }

    /**
     * Remembers the layer in front, disposes the old plan editors and rebuilds all tabs, because
     * the set of layers has changed. The filter must match the wanted set in refreshAll, or
     * refreshAll would rebuild on every change.
     */
    private void rebuildTabs() {
        NetworkLayer front = getShownLayer();
        for (NetworkTab tab : tabs) tab.planEditor.dispose();
        networkTabs.removeAll();
        tabs.clear();
        for (NetworkLayer layer : panel.getNetworkLayerObjects()) {
            if (!layer.hasData()) continue;
            if (!layer.hasSignalsLayer() && layer != panel.getEditNetworkLayer()) continue;
            NetworkTab tab = new NetworkTab(layer);
            tabs.add(tab);
            networkTabs.addTab(tabTitle(layer), tab);
        }
        // If the former front layer still has a tab it is brought back to the front; otherwise the
        // first tab stays selected.
        if (front != null) showLayer(front);
    }

    // ====== Listener-Updates =============================================================================================================================================

    @Override public void onDataChanged() { refreshAll(); }

    /**
     * Compares the layers that should have tabs with those that have them. Set equality ignores
     * order, so reordering layers alone does not rebuild. Example: tabs for A and B while B loses
     * its data gives wanted {A} against shown {A, B}, so the tabs are rebuilt.
     */
    public void refreshAll() {
        java.util.Set<NetworkLayer> wanted = new java.util.LinkedHashSet<>();
        for (NetworkLayer l : panel.getNetworkLayerObjects()) {
            if (l.hasData() && (l.hasSignalsLayer() || l == panel.getEditNetworkLayer())) wanted.add(l);
        }
        java.util.Set<NetworkLayer> shown = tabs.stream().map(t -> t.layer)
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
        if (!wanted.equals(shown)) { rebuildTabs(); return; } // Netz-Menge geaendert → neu bauen
        // With the same layers, tabs are updated in place, so table selections and pins survive a
        // refresh.
        for (int i = 0; i < tabs.size(); i++) {
            networkTabs.setTitleAt(i, tabTitle(tabs.get(i).layer));
            tabs.get(i).refresh();
        }
    }

    /**
     * Matches layers by reference; a layer without a tab leaves the current selection unchanged.
     */
    public void showLayer(NetworkLayer layer) {
        for (int i = 0; i < tabs.size(); i++)
            if (tabs.get(i).layer == layer) networkTabs.setSelectedIndex(i);
    }

    /**
     * Null when there are no tabs, as the selected index is then -1.
     */
    public NetworkLayer getShownLayer() {
        int i = networkTabs.getSelectedIndex();
        return i >= 0 && i < tabs.size() ? tabs.get(i).layer : null;
    }

    /**
     * Null when the layer has no tab.
     */
    NetworkTab tabOf(NetworkLayer layer) {
        for (NetworkTab tab : tabs) if (tab.layer == layer) return tab;
        return null;
    }

    /** Auswahl von der Karte: pinnt die passenden Zeilen und waehlt deren Signalsysteme. */
    public void setSelectionFromMap(java.util.Collection<Signal> signals, java.util.Collection<SignalSystem> systems) {
        // Returns while pinsToMap is writing the selection model. Otherwise each tab takes the
        // part of the map selection that belongs to its layer, pins it and selects the matching
        // rows.
        if (syncingToMap) return;
        NetworkTab firstMatch = null;
        for (NetworkTab tab : tabs) {
            List<Signal> own = new ArrayList<>();
            // A signal belongs to this tab when this layer's signals data names a system for it.
            for (Signal s : signals) if (tab.layer.getSignals().systemOf(s) != null) own.add(s);
            List<SignalSystem> ownSystems = new ArrayList<>();
            for (SignalSystem sys : systems)
                if (tab.layer.getSignals().getSystems().get(sys.getId()) == sys) ownSystems.add(sys);
            // Pins are replaced in every tab, including tabs with no match, so an empty map
            // selection clears their pins.
            tab.systemTable.setPinnedKeys(ownSystems); // Kartenauswahl der Signalsysteme pinnen
            tab.signalTable.setPinnedKeys(own);
            java.util.Set<SignalSystem> toShow = new java.util.LinkedHashSet<>(ownSystems);
            // Systems that contain a selected signal are selected as well, so the signal's rows
            // appear in the filtered detail tables.
            for (Signal s : own) toShow.add(tab.layer.getSignals().systemOf(s));
            // A tab with nothing selected on the map keeps its table selections.
            if (toShow.isEmpty()) continue;
            tab.systemTable.selectMatching(toShow::contains);
            // Reloads the detail tables for the newly selected systems, so the signal rows exist
            // before they are matched below.
            tab.refreshDetails();
            if (!own.isEmpty()) {
                tab.signalTable.selectMatching(r -> own.contains(r.signal));
                // Index 0 is the Signals tab, so picked signals are shown in place.
                tab.details.setSelectedIndex(0);
            }
            if (firstMatch == null) firstMatch = tab;
        }
        // The first tab with a match comes to the front.
        if (firstMatch != null) showLayer(firstMatch.layer);
    }

    // ====== Zeilen-Typen der Tabellen =========================================================================================================================

    record SignalRow(SignalSystem system, Signal signal) {}
    /**
     * Phase, plan and intergreen rows hold the system id and not the system object. PlanRow also
     * carries the controller whose plan list holds the plan, so removePlans can remove from it
     * directly. IntergreenRow is only the key; the seconds are read from the data each time.
     */
    record GroupRow(Id<SignalSystem> system, SignalGroup group) {}
    record PlanRow(Id<SignalSystem> system, SignalController controller, SignalPlan plan) {}
    record IntergreenRow(Id<SignalSystem> system, Id<SignalGroup> ending, Id<SignalGroup> beginning) {}

    // ====== Parsing-Helfer =====================================================================================================================================

    static String text(Object v) { return v == null ? "" : v.toString().trim(); }

    /**
     * A blank cell gives null, which clears the value. Input is parsed as a decimal and rounded to
     * whole seconds, so "4.6" gives 5 and "-0.4" rounds to 0 and is accepted, while "-1" is
     * rejected. Non-numeric text becomes an IllegalArgumentException with a readable message.
     */
    static Integer optionalSeconds(Object v, String what) {
        String t = text(v);
        if (t.isEmpty()) return null;
        try {
            int i = (int) Math.round(Double.parseDouble(t));
            if (i < 0) throw new IllegalArgumentException(what + " cannot be negative.");
            return i;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(what + ": \"" + t + "\" is not a number of seconds.");
        }
    }

    /**
     * Null renders as an empty cell.
     */
    static String time(Double t) { return t == null ? "" : MStudioTimeFormatUtils.writeTime(t); }

    /**
     * Blank gives null; any runtime error from the parser is rethrown as an
     * IllegalArgumentException naming the expected format.
     */
    static Double optionalTime(Object v, String what) {
        String t = text(v);
        if (t.isEmpty()) return null;
        try { return MStudioTimeFormatUtils.parseTime(t); }
        catch (RuntimeException e) {
            throw new IllegalArgumentException(what + ": \"" + t + "\" is not a time (HH:MM:SS).");
        }
    }

    /**
     * Returns an empty string for an empty collection, so an empty list shows as an empty cell.
     */
    static String joinIds(java.util.Collection<?> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    /**
     * Splits on runs of commas, semicolons and whitespace, so "a, b;;c" gives [a, b, c]. A leading
     * separator yields an empty first piece, which the blank check drops; empty input gives an
     * empty list.
     */
    static List<String> splitIds(Object v) {
        List<String> out = new ArrayList<>();
        for (String part : text(v).split("[,;\\s]+"))
            if (!part.isBlank()) out.add(part.trim());
        return out;
    }

    /** Einleitungstext ueber einer Tabelle. */
    private static JComponent explained(String html, JComponent table) {
        // Delegates to SignalTable so all tables share one way of putting text above them.
        return SignalTable.explained(html, table);
    }

    // ====== Ein Reiter je Netz =================================================================================================================================

    final class NetworkTab extends JPanel {
        private static final long serialVersionUID = 1L;

        /**
         * The tab's identity: the frame's lookups compare it by reference.
         */
        final NetworkLayer layer;

        final SignalTable<SignalSystem> systemTable;          // Kreuzungen - oben, immer sichtbar
        final SignalTable<SignalRow> signalTable;             // Reiter "Signale"
        final SignalTable<GroupRow> groupTable;               // Reiter "Phasen"
        final JComboBox<PlanRow> planChooser = new JComboBox<>(); // ueber dem Plan-Editor: welcher Plan wird editiert
        /**
         * True while fillPlanChooser rebuilds the combo. This stops the action events fired by
         * removeAllItems, addItem and setSelectedItem from loading plans part-way through;
         * refreshDetails shows the plan once afterwards.
         */
        private boolean fillingPlans;
        final SignalTable<IntergreenRow> intergreenTable;     // Reiter "Zwischenzeiten"
        final SignalPlanEditor planEditor;                    // Reiter "Plans & Green Times": Editor des gewaehlten Plans

        /** Beendet in allen Tabellen eine laufende Zellenbearbeitung, damit sie uebernommen wird. */
        void stopEditing() {
            // stopCellEditing commits the typed value through the column's setter instead of
            // dropping it. The plan editor is not covered here.
            for (SignalTable<?> t : List.of(systemTable, signalTable, groupTable, intergreenTable))
                if (t.table.isEditing()) t.table.getCellEditor().stopCellEditing();
        }
        /**
         * Tab order is 0 Signals, 1 Phases, 2 Plans and Green Times, 3 Intergreen Times.
         * setSelectionFromMap and the jump menu select tabs by these indices, so reordering the
         * addTab calls breaks them.
         */
        final JTabbedPane details = new JTabbedPane();
        private final JPanel detailsPanel = new JPanel(new BorderLayout()); // Titel = ausgewaehlte Kreuzungen

        /**
         * Builds the tables, wires undo recording and pins, lays out system table over details,
         * then adds buttons, jump menus and the first fill of the details.
         */
        NetworkTab(NetworkLayer layer) {
            super(new BorderLayout(5, 5));
            this.layer = layer;

            // The last argument pairs with the pins: setSelectionFromMap passes Signal objects to
            // the signal table, whose extractor is SignalRow::signal, and systems directly to the
            // system table, which has none.
            systemTable = new SignalTable<>(this::systemRows, systemColumns(), true, null);
            signalTable = new SignalTable<>(this::signalRows, signalColumns(), true, SignalRow::signal);
            groupTable = new SignalTable<>(this::groupRows, groupColumns(), true, GroupRow::group);
            intergreenTable = new SignalTable<>(this::intergreenRows, intergreenColumns(), false, null);
            planEditor = new SignalPlanEditor(panel, layer);

            for (SignalTable<?> t : List.of(systemTable, signalTable, groupTable, intergreenTable)) {
                // The same record-before, notify-after pair that edit() uses, so a cell edit
                // becomes one undo step and triggers the same refresh as a button action.
                t.beforeEdit = () -> app.getUndoRedoManager().recordSignalsBeforeEdit(layer);
                t.afterEdit = () -> app.onSignalsChanged(layer);
            }
            // Pins der Kreuzungs-, Signal- und Phasen-Tabelle gehen auf die Karte.
            systemTable.onPinsChanged = this::pinsToMap;
            signalTable.onPinsChanged = this::pinsToMap;
            groupTable.onPinsChanged = this::pinsToMap;

            // Adjusting events are skipped, so dragging over several rows refreshes the details
            // once, when the selection settles.
            systemTable.table.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) refreshDetails();
            });
            // welcher Plan steht im Plan-Editor
            planChooser.addActionListener(e -> { if (!fillingPlans) showSelectedPlan(); });
            // Shows planLabel for each plan; anything that is not a PlanRow, such as the empty
            // selection, renders blank.
            planChooser.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;
                @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                                        boolean isSelected, boolean cellHasFocus) {
                    String text = value instanceof PlanRow r ? planLabel(r) : "";
                    return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
                }
            });

            // oben: Kreuzungen (Signalsysteme); darunter die Details in Reitern.
            JComponent intersections = explained("A <b>signal system</b> groups signals that are controlled together — by one controller, with one set of plans."
                    + " It is not tied to a node: its signals can stand on any links."
                    + " Select one or more to see and edit their signals, phases and plans below. <i>Add Signal System...</i> creates an empty one; <i>Create from Template at Node...</i> fills one with signals for all incoming links of a node; <i>Place Traffic Signal</i> on the map adds single signals.", systemTable);
            intersections.setBorder(javax.swing.BorderFactory.createTitledBorder("Signal Systems"));

            details.addTab("Signals", explained("A <b>signal</b> stands at the end of one incoming link (its <i>From Link</i>) and lets traffic through into some directions — <i>Directions</i> lists the outgoing links, empty means all of them."
                            + " On the map every direction is a small traffic light with an arrow."
                            + " <i>Lanes</i> are kept as read but deprecated in MATSim;"
                            + " <i>Replace Lanes by Signal Directions...</i> turns them into Directions.", signalTable));
            details.addTab("Phases (Signal Groups)", explained("A <b>phase</b> (MATSim: <i>signal group</i>) is a set of signals that always show the same colour, e.g. the north and the south approach."
                            + " Plans give green to phases, not to single signals; a signal can be in several phases.", groupTable));

            // Plan-Leiste ueber dem Signalplan-Editor.
            JPanel chooserRow = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT, true);
            chooserRow.add(new JLabel("Plan to edit:"));
            chooserRow.add(planChooser);
            // Deletes only the plan chosen in the combo, and goes through removePlans, so the
            // deletion is undoable.
            JButton deletePlan = new JButton("Delete This Plan", new FlatSVGIcon("logos/delete.svg", 16, 16));
            deletePlan.setToolTipText("Deletes the plan chosen in the list");
            deletePlan.addActionListener(e -> {
                Object selected = planChooser.getSelectedItem();
                if (selected instanceof PlanRow row) removePlans(List.of(row));
            });
            chooserRow.add(deletePlan);
            JButton newPlan = new JButton("New Plan...", new FlatSVGIcon("logos/add.svg", 16, 16));
            newPlan.setToolTipText("Adds an empty plan to the selected signal system");
            // addPlan adds to the single selected system, or asks which one to use.
            newPlan.addActionListener(e -> addPlan());
            chooserRow.add(newPlan);
            JPanel plans = new JPanel(new BorderLayout());
            plans.add(explained("A <b>plan</b> says when each phase has green within a cycle (e.g. 90 s) that repeats all day, or between a start and a stop time — e.g. a day and a night plan. A signal system can have several.", chooserRow), BorderLayout.NORTH);
            plans.add(planEditor, BorderLayout.CENTER);
            details.addTab("Plans & Green Times", plans);

            details.addTab("Intergreen Times", explained("An <b>intergreen time</b> is the minimum time between one phase turning red and another one turning green, so vehicles still in the intersection can clear it — one row per pair of phases that must not be green together."
                            + " They do not change the plan; <i>Check Signals</i> reports green times that start too early.", intergreenTable));

            detailsPanel.add(details, BorderLayout.CENTER);
            detailsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Details of the Selected Signal System(s)"));
            // The resize weight gives the system table a quarter of any extra height, and the
            // detail tabs get the rest.
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, intersections, detailsPanel);
            split.setResizeWeight(0.25);
            split.setDividerLocation(250);
            split.setBorder(null);
            add(split, BorderLayout.CENTER);

            // The detail fill runs last, once every table and the plan chooser exist, so the
            // chooser, the border title and the plan editor start consistent with the empty system
            // selection.
            installButtons();
            installJumps();
            refreshDetails();
        }

        /**
         * Looked up on every call, so the tab always works on the signals data the layer holds
         * now.
         */
        SignalsData data() { return layer.getSignals(); }

        Network network() { return layer.getNetwork(); }

        /**
         * The system table is refreshed first, because the detail rows are filtered by its
         * selection.
         */
        void refresh() {
            systemTable.refresh();
            refreshDetails();
        }

        /** Zieht die Details zur Auswahl neu; der Plan-Editor folgt der Auswahl in der Plan-Leiste. */
        void refreshDetails() {
            // Order matters: the tables and the chooser are filled from the current system
            // selection, then the title is set, and the plan editor is updated last, because the
            // filling suppressed it.
            for (SignalTable<?> t : List.of(signalTable, groupTable, intergreenTable)) t.refresh();
            fillPlanChooser();
            java.util.Set<Id<SignalSystem>> shown = shownSystems();
            // Example: no selection gives "all signal systems", one gives the quoted id of that
            // system, and three give "3 signal systems".
            String which = shown == null ? "all signal systems"
                    : shown.size() == 1 ? "signal system \"" + shown.iterator().next() + "\""
                    : shown.size() + " signal systems";
            ((javax.swing.border.TitledBorder) detailsPanel.getBorder()).setTitle("Details of " + which);
            detailsPanel.repaint();
            showSelectedPlan();
        }

        /** Beschriftung eines Plans in der Plan-Leiste: mit Kreuzungsnamen, ausser genau eine Kreuzung ist gewaehlt. */
        private String planLabel(PlanRow r) {
            // The system prefix is left out only when exactly one system is selected; with none
            // selected all systems' plans are listed, so the prefix is kept. A missing start or
            // stop time, or equal ones, reads "all day". Example: plan 2 of system s1 with cycle
            // 90 and no times, with two systems selected, reads "s1: 2 — all day, cycle 90 s".
            java.util.Set<Id<SignalSystem>> shown = shownSystems();
            String times = r.plan.getStartTime() == null || r.plan.getStopTime() == null
                    || r.plan.getStartTime().equals(r.plan.getStopTime())
                    ? "all day" : time(r.plan.getStartTime()) + "–" + time(r.plan.getStopTime());
            return (shown != null && shown.size() == 1 ? "" : r.system + ": ") + r.plan.getId()
                    + " — " + times
                    + (r.plan.getCycleTime() != null ? ", cycle " + r.plan.getCycleTime() + " s" : "");
        }

        /** Fuellt die Plan-Leiste aus allen Plaenen der gezeigten Kreuzungen; der bisher gewaehlte Plan bleibt gewaehlt. */
        private void fillPlanChooser() {
            // The previous choice is captured before the items are removed, then matched again by
            // system id and plan id among the new rows.
            PlanRow before = planChooser.getSelectedItem() instanceof PlanRow r ? r : null;
            fillingPlans = true;
            try {
                planChooser.removeAllItems();
                PlanRow keep = null;
                for (PlanRow r : planRows()) {
                    planChooser.addItem(r);
                    if (before != null && r.system.equals(before.system)
                            && r.plan.getId().equals(before.plan.getId())) keep = r;
                }
                // If the old plan is gone, the first plan active at the panel's current time is
                // chosen, or else the first item.
                if (keep == null && planChooser.getItemCount() > 0) {
                    keep = planChooser.getItemAt(0);
                    // ein aktuell laufender Plan gewinnt gegen den ersten.
                    for (int i = 0; i < planChooser.getItemCount(); i++) {
                        PlanRow r = planChooser.getItemAt(i);
                        if (r.plan.isActiveAt(panel.getCurrentTime())) { keep = r; break; }
                    }
                }
                // With no plans keep stays null, which clears the selection, and showSelectedPlan
                // then empties the editor.
                planChooser.setSelectedItem(keep);
            } finally {
                fillingPlans = false;
            }
        }

        /** Der gewaehlte Plan kommt in den Editor; steht er schon drin, wird er nur aufgefrischt. */
        private void showSelectedPlan() {
            // The plan is compared by instance: a different plan is loaded into the editor, the
            // same plan is only refreshed, and no plan clears the editor.
            PlanRow row = planChooser.getSelectedItem() instanceof PlanRow r ? r : null;
            if (row == null) {
                planEditor.show(null, null);
            } else if (row.plan != planEditor.getPlan()) {
                planEditor.show(row.system, row.plan);
            } else {
                planEditor.refresh();
            }
        }

        /**
         * Null means no filter, which shows all systems. An empty selection also gives null rather
         * than an empty set, so selecting nothing shows everything instead of nothing.
         */
        private java.util.Set<Id<SignalSystem>> shownSystems() {
            // waehrend des Aufbaus kann systemTable noch fehlen
            if (systemTable == null) return null;
            List<SignalSystem> sel = systemTable.selectedRows();   // Zeilenauswahl = Multi-select der Kreuzungen
            if (sel.isEmpty()) return null;               // keine Kreuzung gewaehlt → alles anzeigen
            return sel.stream().map(s -> s.getId()).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
        }

        /**
         * True for every id when no system is selected.
         */
        private boolean shown(Id<SignalSystem> id) {
            java.util.Set<Id<SignalSystem>> s = shownSystems();
            return s == null || s.contains(id);
        }

        // ----- Row-Quellen -----

        private List<SignalSystem> systemRows() { return new ArrayList<>(data().getSystems().values()); }

        /**
         * One row per signal of each visible system, in the data's map order.
         */
        private List<SignalRow> signalRows() {
            List<SignalRow> rows = new ArrayList<>();
            for (SignalSystem sys : data().getSystems().values()) {
                if (!shown(sys.getId())) continue;
                for (Signal s : sys.getSignals().values()) rows.add(new SignalRow(sys, s));
            }
            return rows;
        }

        /**
         * Walks the groups map keyed by system id, so phases are listed even for an id with no
         * system object when no filter is active.
         */
        private List<GroupRow> groupRows() {
            List<GroupRow> rows = new ArrayList<>();
            data().getGroups().forEach((sys, g) -> {
                if (shown(sys)) g.values().forEach(gr -> rows.add(new GroupRow(sys, gr)));
            });
            return rows;
        }

        /**
         * Only systems that have a controller have plans, so a system without one adds no rows.
         */
        private List<PlanRow> planRows() {
            List<PlanRow> rows = new ArrayList<>();
            data().getControllers().forEach((sys, c) -> {
                if (shown(sys)) c.getPlans().forEach(p -> rows.add(new PlanRow(sys, c, p)));
            });
            return rows;
        }

        /**
         * No intergreen data gives no rows. Otherwise the nesting is system, then the phase
         * turning red, then the phase turning green, with one row per innermost key.
         */
        private List<IntergreenRow> intergreenRows() {
            List<IntergreenRow> rows = new ArrayList<>();
            IntergreenTimes ig = data().getIntergreenTimes();
            if (ig == null) return rows;
            ig.getSystems().forEach((sys, m) -> {
                if (shown(sys)) m.forEach((end, b) -> b.keySet().forEach(beg -> rows.add(new IntergreenRow(sys, end, beg))));
            });
            return rows;
        }

        // ----- Anzeigenamen -----

        /** Knoten der Kreuzung fuer die Spalte; Logik in {@link SignalTable#endNodesOf}. */
        private String nodesOf(SignalSystem sys) { return SignalTable.endNodesOf(sys, network()); }

        /** Gelbzeiten der Signale, bei Bedarf angelegt. */
        private AmberTimes amber() {
            // Only the setters call this; the read paths use getAmberTimes directly, so viewing a
            // file without amber times does not add an empty block.
            if (data().getAmberTimes() == null) {            // Datei ohne amberTimes
                data().setAmberTimes(new AmberTimes());
            }
            return data().getAmberTimes();
        }

        /** Ziel-Links des Signals als Id-Liste, ermittelt von {@link SignalMapGeometry}; ohne From-Link die eingetragenen To-Links. */
        private String directionsOf(Signal s) {
            // When the signal's From Link cannot be found, only the stored To-Link ids can be
            // shown.
            Network net = network();
            Link link = net == null ? null : net.getLinks().get(s.getLinkId());
            if (link == null) return joinIds(s.getToLinkIds());
            return SignalMapGeometry.targetsOf(s, link).stream()
                    .map(l -> l.getId().toString()).collect(Collectors.joining(", "));
        }

        // ====== Spalten =============================================================================================================================================

        private List<Column<SignalSystem>> systemColumns() {
            // The list order is the table's column order. Columns built with a setter are
            // editable; readOnly ones are not. A setter that throws IllegalArgumentException
            // leaves the data unchanged and carries the message for the user.
            List<Column<SignalSystem>> c = new ArrayList<>();
            c.add(new Column<>("Signal System ID", String.class, s -> s.getId().toString(),
                    (s, v) -> {
                        String id = text(v);
                        if (id.isEmpty()) throw new IllegalArgumentException("A signal system needs an id.");
                        // The rename is done by the data, which returns false when the new id is
                        // already taken.
                        if (!data().renameSystem(s.getId(), Id.createId(id, SignalSystem.class)))
                            throw new IllegalArgumentException("A signal system \"" + id + "\" already exists.");
                    }));
            c.add(Column.readOnly("At Nodes", String.class, this::nodesOf));
            c.add(Column.readOnly("Signals", Integer.class, s -> s.getSignals().size()));
            // Zero when the system has no groups map at all.
            c.add(Column.readOnly("Phases", Integer.class,
                    s -> { Map<Id<SignalGroup>, SignalGroup> g = data().getGroups().get(s.getId()); return g == null ? 0 : g.size(); }));
            c.add(Column.readOnly("Plans", Integer.class,
                    s -> { SignalController ctl = data().getControllers().get(s.getId()); return ctl == null ? 0 : ctl.getPlans().size(); }));
            // Depends on the panel's current time, so the value changes as the time moves even
            // without edits.
            c.add(Column.readOnly("Plan Now", String.class, s -> {
                SignalController ctl = data().getControllers().get(s.getId());
                SignalPlan p = ctl == null ? null : ctl.activePlanAt(panel.getCurrentTime());
                return p == null ? "" : p.getId() + (p.getCycleTime() != null ? " (" + p.getCycleTime() + " s)" : "");
            }));
            // Clearing the identifier removes the whole controller, and with it every plan of the
            // system; typing one where none exists creates a new controller.
            c.add(new Column<>("Controller", String.class,
                    s -> { SignalController ctl = data().getControllers().get(s.getId());
                        return ctl == null ? "" : text(ctl.getIdentifier()); },
                    (s, v) -> {
                        String id = text(v);
                        SignalController ctl = data().getControllers().get(s.getId());
                        if (id.isEmpty()) { if (ctl != null) data().getControllers().remove(s.getId()); return; }
                        if (ctl == null) data().getControllers().put(s.getId(), new SignalController(id));
                        else ctl.setIdentifier(id);
                    }));
            // System-wide defaults: a blank cell clears the value; any other input goes through
            // optionalSeconds.
            c.add(new Column<>("Red-Yellow (s)", Integer.class,
                    s -> systemTimes(s, true),
                    (s, v) -> setSystemTimes(s, true, optionalSeconds(v, "Red-yellow"))));
            c.add(new Column<>("Yellow (s)", Integer.class,
                    s -> systemTimes(s, false),
                    (s, v) -> setSystemTimes(s, false, optionalSeconds(v, "Yellow"))));
            return c;
        }

        /** Systemweite Rot-Gelb-/Gelb-Defaults. */
        private Integer systemTimes(SignalSystem s, boolean redAmber) {
            // Any missing level (no amber data, no entry for the system, no defaults) gives null,
            // shown as an empty cell.
            AmberTimes a = data().getAmberTimes();
            AmberTimes.SystemTimes st = a == null ? null : a.getSystems().get(s.getId());
            AmberTimes.Times t = st == null ? null : st.getSystemDefaults();
            return t == null ? null : (redAmber ? t.getRedAmber() : t.getAmber());
        }

        /**
         * Creates the system entry and defaults as needed, then removes the defaults again once
         * both values are null. Example: yellow 3 alone is stored as (null, 3), and clearing
         * yellow afterwards leaves (null, null), so the defaults object is dropped while the
         * system entry stays.
         */
        private void setSystemTimes(SignalSystem s, boolean redAmber, Integer value) {
            AmberTimes.SystemTimes st = amber().getSystems().computeIfAbsent(s.getId(), k -> new AmberTimes.SystemTimes());
            AmberTimes.Times t = st.getSystemDefaults();
            if (t == null) { t = new AmberTimes.Times(null, null); st.setSystemDefaults(t); }
            if (redAmber) t.setRedAmber(value); else t.setAmber(value);
            if (t.getRedAmber() == null && t.getAmber() == null) st.setSystemDefaults(null);
        }

        private List<Column<SignalRow>> signalColumns() {
            List<Column<SignalRow>> c = new ArrayList<>();
            // Read-only, because a signal is moved between systems elsewhere, not from this table.
            c.add(Column.readOnly("Signal System", String.class, s -> s.system().getId().toString()));
            c.add(new Column<>("Signal ID", String.class, r -> r.signal().getId().toString(),
                    (r, v) -> {
                        String id = text(v);
                        if (id.isEmpty()) throw new IllegalArgumentException("A signal needs an id.");
                        // Ids only need to be unique within the signal's own system; the data
                        // reports a clash with false.
                        if (!data().renameSignal(r.system(), r.signal(), Id.createId(id, Signal.class)))
                            throw new IllegalArgumentException("Signal System \"" + r.system().getId()
                                    + "\" already has a signal \"" + id + "\".");
                    }));
            c.add(new Column<>("From Link", String.class, r -> String.valueOf(r.signal().getLinkId()),
                    (r, v) -> {
                        String id = text(v);
                        Network net = network();
                        // The new link must exist in this layer's network, which is checked before
                        // the signal is touched.
                        if (net == null || !net.getLinks().containsKey(Id.createIdForLink(id)))
                            throw new IllegalArgumentException("Link \"" + id + "\" is not in " + layer.getDisplayName() + ".");
                        r.signal().setLinkId(Id.createIdForLink(id));
                    }));
            c.add(new Column<>("Directions (To Links, empty = all)", String.class,
                    r -> joinIds(r.signal().getToLinkIds()),
                    (r, v) -> {
                        // All ids are collected first, then the list is replaced in place, and
                        // turning restrictions are switched on exactly when the list is non-empty,
                        // so an empty cell means all directions.
                        List<Id<Link>> ids = new ArrayList<>();
                        for (String id : splitIds(v)) ids.add(Id.createIdForLink(id));
                        r.signal().getToLinkIds().clear();
                        r.signal().getToLinkIds().addAll(ids);
                        r.signal().setTurningMoveRestrictions(!ids.isEmpty());
                    }));
            // Derived from the network geometry, so it can differ from the typed Directions.
            c.add(Column.readOnly("Lets Through To", String.class, r -> directionsOf(r.signal())));
            // Edits go through setGroupsOf, which updates every phase of the system, not just this
            // row.
            c.add(new Column<>("Phases", String.class,
                    r -> joinIds(data().groupsOf(r.system(), r.signal()).stream().map(SignalGroup::getId).toList()),
                    (r, v) -> setGroupsOf(r, splitIds(v))));
            // Rot-Gelb/Gelb als Signal-Default
            c.add(new Column<>("Red-Yellow (s)", Integer.class,
                    r -> signalTimes(r, true),
                    (r, v) -> setSignalTimes(r, true, optionalSeconds(v, "Red-yellow"))));
            c.add(new Column<>("Yellow (s)", Integer.class,
                    r -> signalTimes(r, false),
                    (r, v) -> setSignalTimes(r, false, optionalSeconds(v, "Yellow"))));
            // Lanes are shown only; the Replace Lanes button turns them into directions.
            c.add(Column.readOnly("Lanes (deprecated, kept)", String.class,
                    r -> String.join(", ", r.signal().getLaneIds())));
            // The state follows the active plan at the panel's current time, like the Plan Now
            // column.
            c.add(Column.readOnly("State Now (Plan)", String.class,
                    r -> SignalStates.signalState(data(), null, r.system(),
                            r.signal(), panel.getCurrentTime()).name()));
            return c;
        }

        /**
         * Die Spalte "Phases" ist bidirektional: eine Zeile bestimmt die komplette Menge der
         * Phasen, in denen ihr Signal gefuehrt wird, und korrigiert die Phasen dafuer selbst.
         */
        private void setGroupsOf(SignalRow r, List<String> names) {
            // Removes the signal from phases not named and adds it to named ones, creating any
            // named phase that is missing. Example: signal s in p1 and p2, typed "p2, p3", leaves
            // p1 without s, p2 unchanged, and a new p3 holding s. An empty cell removes s from
            // every phase; duplicate names collapse in the set.
            Map<Id<SignalGroup>, SignalGroup> groups = data().groupsOf(r.system().getId());
            java.util.Set<Id<SignalGroup>> wanted = new java.util.LinkedHashSet<>();
            for (String n : names) wanted.add(Id.createId(n, SignalGroup.class));
            // Iterates over a copy of the phases, since the loop below may add groups to the same
            // map.
            for (SignalGroup g : new ArrayList<>(groups.values())) {
                boolean in = g.getSignalIds().contains(r.signal().getId());
                if (in && !wanted.contains(g.getId())) g.getSignalIds().remove(r.signal().getId());
            }
            for (Id<SignalGroup> id : wanted) {
                SignalGroup g = groups.computeIfAbsent(id, SignalGroup::new);
                if (!g.getSignalIds().contains(r.signal().getId())) g.getSignalIds().add(r.signal().getId());
            }
        }

        /** Signal-Defaults aus {@link AmberTimes}. */
        private Integer signalTimes(SignalRow r, boolean redAmber) {
            // Per-signal values; a missing level shows as an empty cell, just as for the system
            // defaults.
            AmberTimes a = data().getAmberTimes();
            AmberTimes.SystemTimes st = a == null ? null : a.getSystems().get(r.system().getId());
            AmberTimes.Times t = st == null ? null : st.getSignalTimes().get(r.signal().getId());
            return t == null ? null : (redAmber ? t.getRedAmber() : t.getAmber());
        }

        /**
         * Entries are created on demand and removed once both values are null, so clearing the
         * last value leaves no empty per-signal entry.
         */
        private void setSignalTimes(SignalRow r, boolean redAmber, Integer value) {
            AmberTimes.SystemTimes st = amber().getSystems().computeIfAbsent(r.system().getId(), k -> new AmberTimes.SystemTimes());
            AmberTimes.Times t = st.getSignalTimes().computeIfAbsent(r.signal().getId(), k -> new AmberTimes.Times(null, null));
            if (redAmber) t.setRedAmber(value); else t.setAmber(value);
            if (t.getRedAmber() == null && t.getAmber() == null) st.getSignalTimes().remove(r.signal().getId());
        }

        private List<Column<GroupRow>> groupColumns() {
            List<Column<GroupRow>> c = new ArrayList<>();
            // Read-only: a phase stays in the system it was created in.
            c.add(Column.readOnly("Signal System", String.class, r -> r.system().toString()));
            c.add(new Column<>("Phase (Group ID)", String.class, r -> r.group().getId().toString(),
                    (r, v) -> {
                        String id = text(v);
                        if (id.isEmpty()) throw new IllegalArgumentException("A phase needs an id.");
                        // Phase ids are unique per system; false from the data means the id is
                        // taken.
                        if (!data().renameGroup(r.system(), r.group().getId(), Id.createId(id, SignalGroup.class)))
                            throw new IllegalArgumentException("Signal System \"" + r.system()
                                    + "\" already has a phase \"" + id + "\".");
                    }));
            c.add(new Column<>("Signals", String.class, r -> joinIds(r.group().getSignalIds()),
                    (r, v) -> {
                        // Every typed id is checked before the group is changed, so one unknown
                        // signal rejects the whole input and the phase keeps its old list. An
                        // empty cell clears the list; if the system itself is missing, any
                        // non-empty input is rejected.
                        SignalSystem sys = data().getSystem(r.system());
                        List<Id<Signal>> ids = new ArrayList<>();
                        for (String n : splitIds(v)) {
                            Id<Signal> id = Id.createId(n, Signal.class);
                            if (sys == null || !sys.getSignals().containsKey(id))
                                throw new IllegalArgumentException("Signal System \"" + r.system()
                                        + "\" has no signal \"" + n + "\".");
                            ids.add(id);
                        }
                        r.group().getSignalIds().clear();
                        r.group().getSignalIds().addAll(ids);
                    }));
            c.add(Column.readOnly("From Links", String.class, r -> {
                SignalSystem sys = data().getSystem(r.system());
                if (sys == null) return "";
                // Ids that no longer name a signal are skipped, and a link shared by several
                // member signals is listed once.
                return r.group().getSignalIds().stream().map(sys.getSignals()::get).filter(Objects::nonNull)
                        .map(s -> String.valueOf(s.getLinkId())).distinct().collect(Collectors.joining(", "));
            }));
            c.add(Column.readOnly("Green in Plan Now", String.class, r -> {
                SignalController ctl = data().getControllers().get(r.system());
                SignalPlan p = ctl == null ? null : ctl.activePlanAt(panel.getCurrentTime());
                SignalGroupSettings s = p == null ? null : p.getGroupSettings().get(r.group().getId());
                // No active plan gives an empty cell; an active plan without settings for this
                // phase gives "never"; otherwise onset and dropping are shown, e.g. onset 0 and
                // dropping 30 read "0–30 s".
                return s == null ? (p == null ? "" : "never") : s.getOnset() + "–" + s.getDropping() + " s";
            }));
            c.add(Column.readOnly("State Now (Plan)", String.class, r -> {
                SignalSystem sys = data().getSystem(r.system());
                // Empty when the group's system id names no system.
                return sys == null ? "" : SignalStates.groupState(data(), null, sys,
                        r.group().getId(), panel.getCurrentTime()).name();
            }));
            return c;
        }

        private List<Column<IntergreenRow>> intergreenColumns() {
            List<Column<IntergreenRow>> c = new ArrayList<>();
            c.add(Column.readOnly("Signal System", String.class, r -> r.system().toString()));
            c.add(Column.readOnly("Phase Turning Red", String.class, r -> r.ending().toString()));
            c.add(Column.readOnly("Phase Turning Green", String.class, r -> r.beginning().toString()));
            // Only the seconds are editable; the pair of phases is part of the row's key.
            c.add(new Column<>("Intergreen (s)", Integer.class,
                    r -> data().getIntergreenTimes().get(r.system(), r.ending(), r.beginning()),
                    (r, v) -> data().getIntergreenTimes().put(r.system(), r.ending(), r.beginning(),
                            optionalSeconds(v, "Intergreen time"))));
            return c;
        }

        // ====== Schaltflaechen ======================================================================================================================================

        private JButton button(String label, String icon, Runnable action) {
            // Icons are 24 pixels, larger than the 16-pixel icons on the plan bar.
            JButton b = new ButtonUtils().createActionButtonWithIcon(label, icon, 24);
            b.addActionListener(e -> action.run());
            return b;
        }

        /**
         * Buttons appear in the order added here. Remove and Show on Map act on the table's
         * current selection when pressed.
         */
        private void installButtons() {
            systemTable.addButton(button("Add Signal System...", "add.svg", this::addSystem));
            systemTable.addButton(button("Create from Template at Node...", "signal_template.svg", this::createForNode));
            systemTable.addButton(button("Remove Selected", "delete.svg",
                    () -> removeSystems(systemTable.selectedRows())));
            systemTable.addShowOnMapButton(button("Show on Map", "show_on_map.svg",
                    () -> showOnMap(systemTable)));
            systemTable.addButton(button("Check Signals", "clean.svg", this::showChecks));

            signalTable.addButton(button("Add Signal on Link...", "add.svg", this::addSignal));
            signalTable.addButton(button("Remove Selected", "delete.svg",
                    () -> removeSignals(signalTable.selectedRows())));
            signalTable.addShowOnMapButton(button("Show on Map", "show_on_map.svg",
                    () -> showOnMap(signalTable)));
            // Lanes sind deprecated; hier lassen sie sich in Fahrtrichtungen umwandeln.
            signalTable.addButton(button("Replace Lanes by Signal Directions...", "clean.svg", () ->
                    app.replaceLanesDialog(layer, signalTable.selectedRows().stream().map(SignalRow::signal).toList())));

            groupTable.addButton(button("Add Phase...", "add.svg", this::addGroup));
            groupTable.addButton(button("Remove Selected", "delete.svg",
                    () -> removeGroups(groupTable.selectedRows())));
            groupTable.addShowOnMapButton(button("Show on Map", "show_on_map.svg",
                    () -> showOnMap(groupTable)));

            intergreenTable.addButton(button("Add Intergreen...", "add.svg", this::addIntergreen));
            intergreenTable.addButton(button("Remove Selected", "delete.svg",
                    () -> removeIntergreens(intergreenTable.selectedRows())));
        }

        /**
         * No problems gives a short notice; otherwise the list sits in a scrolling text area of at
         * most 20 rows. Example: 3 problems give 4 rows, and 50 give 20 rows with a scrollbar.
         */
        private void showChecks() {
            List<String> problems = SignalsValidator.validate(data(), network());
            if (problems.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No problems found in the signals of " + layer.getDisplayName() + ".",
                        "Check Signals", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            JTextArea area = new JTextArea(String.join("\n", problems), Math.min(20, problems.size() + 1), 90);
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            JOptionPane.showMessageDialog(this, new JScrollPane(area),
                    problems.size() + " problem(s) in the signals of " + layer.getDisplayName(), JOptionPane.WARNING_MESSAGE);
        }

        // ====== Hinzufuegen / Entfernen =============================================================================================================================

        private void edit(Runnable change) {
            // The data is recorded for undo before the change and the app is told after it. An
            // exception from the change skips the notification.
            app.getUndoRedoManager().recordSignalsBeforeEdit(layer);
            change.run();
            app.onSignalsChanged(layer);
        }

        /** Ziel-Kreuzung fuer Phase/Plan/Zwischenzeit: die einzige gewaehlte, sonst Abfrage. */
        private Id<SignalSystem> targetSystem(String title) {
            // Exactly one selected system is used without asking. Otherwise every system of the
            // layer is offered, not just the selected ones; a layer with a single system uses it
            // directly, and cancelling the dialog gives null.
            java.util.Set<Id<SignalSystem>> shown = shownSystems();
            if (shown != null && shown.size() == 1) return shown.iterator().next();
            List<String> ids = data().getSystems().keySet().stream().map(Object::toString).toList();
            if (ids.isEmpty()) {
                JOptionPane.showMessageDialog(this, "There is no signal system yet. Create one for a node first.",
                        title, JOptionPane.INFORMATION_MESSAGE);
                return null;
            }
            Object picked = ids.size() == 1 ? ids.get(0)
                    : JOptionPane.showInputDialog(this, "Signal System:", title,
                            JOptionPane.PLAIN_MESSAGE, null, ids.toArray(), ids.get(0));
            return picked == null ? null : Id.createId(picked.toString(), SignalSystem.class);
        }

        private void addSystem() {
            // The suggested id counts up from the number of systems until it is free. Example:
            // with system1 and system3 the count gives system3, which is taken, so system4 is
            // offered.
            int n = data().getSystems().size() + 1;
            while (data().getSystems().containsKey(Id.createId("system" + n, SignalSystem.class))) n++;
            Object answer = JOptionPane.showInputDialog(this, "Id of the new signal system:", "Add Signal System",
                    JOptionPane.PLAIN_MESSAGE, null, null, "system" + n);
            if (answer == null || answer.toString().isBlank()) return;
            Id<SignalSystem> id = Id.createId(answer.toString().trim(), SignalSystem.class);
            // The typed answer can still clash, so it is checked again before anything is
            // recorded.
            if (data().getSystems().containsKey(id)) {
                JOptionPane.showMessageDialog(this, "A signal system \"" + id + "\" already exists.",
                        "Add Signal System", JOptionPane.WARNING_MESSAGE);
                return;
            }
            edit(() -> SignalSystemGenerator.addEmptySystem(data(), id));
            // The selection is deferred to a later event, after the current one and the refresh it
            // triggers, when the new row can be present in the table.
            SwingUtilities.invokeLater(() -> systemTable.selectMatching(s -> s.getId().equals(id)));
        }

        private void createForNode() {
            // Only the node is checked here; building the system is left to the app, which gets
            // this frame as its parent.
            String id = JOptionPane.showInputDialog(this,
                    "Create a signal system from a template for all incoming links of node (id):");
            if (id == null || id.isBlank()) return;
            Node node = network() == null ? null : network().getNodes().get(Id.createIdForNode(id.trim()));
            if (node == null) {
                JOptionPane.showMessageDialog(this, "Node \"" + id.trim() + "\" is not in "
                        + layer.getDisplayName() + ".", "Create Signal System", JOptionPane.WARNING_MESSAGE);
                return;
            }
            app.createSignalSystemForNode(node, EditorDialogSignals.this);
        }

        private void addSignal() {
            // The app places the signal; which system it joins is not decided here.
            String id = JOptionPane.showInputDialog(this,
                    "Place a signal on link (id) — it belongs to the signal system at the link's end:");
            if (id == null || id.isBlank()) return;
            Link link = network() == null ? null : network().getLinks().get(Id.createIdForLink(id.trim()));
            if (link == null) {
                JOptionPane.showMessageDialog(this, "Link \"" + id.trim() + "\" is not in "
                        + layer.getDisplayName() + ".", "Add Signal", JOptionPane.WARNING_MESSAGE);
                return;
            }
            app.placeSignalOn(link);
        }

        private void addGroup() {
            Id<SignalSystem> sys = targetSystem("Add Phase");
            if (sys == null) return;
            String id = JOptionPane.showInputDialog(this, "Id of the new phase of signal system \"" + sys + "\":");
            if (id == null || id.isBlank()) return;
            Id<SignalGroup> gid = Id.createId(id.trim(), SignalGroup.class);
            // The duplicate check covers a system that has no phases map yet.
            if (data().getGroups().containsKey(sys) && data().getGroups().get(sys).containsKey(gid)) {
                JOptionPane.showMessageDialog(this, "Signal System \"" + sys + "\" already has a phase \""
                        + gid + "\".", "Add Phase", JOptionPane.WARNING_MESSAGE);
                return;
            }
            edit(() -> data().groupsOf(sys).put(gid, new SignalGroup(gid)));
        }

        private void addPlan() {
            // Picks the next free numeric id: the count of plans plus one, increased while taken.
            // Example: plans "1" and "3" give 3, which is taken, so "4". A missing controller is
            // created inside the edit with a default identifier. New plans get cycle 90 and offset
            // 0.
            Id<SignalSystem> sys = targetSystem("Add Plan");
            if (sys == null) return;
            SignalController ctl = data().getControllers().get(sys);
            int n = ctl == null ? 1 : ctl.getPlans().size() + 1;
            String id = String.valueOf(n);
            while (ctl != null && hasPlan(ctl, id)) { n++; id = String.valueOf(n); }
            final String planId = id;
            edit(() -> {
                SignalController c = data().getControllers().computeIfAbsent(sys,
                        k -> new SignalController("DefaultPlanbasedSignalSystemController"));
                SignalPlan plan = new SignalPlan(Id.createId(planId, SignalPlan.class));
                plan.setCycleTime(90);
                plan.setOffset(0);
                c.getPlans().add(plan);
            });
        }

        /**
         * Compares the string form of the ids, matching how addPlan builds its candidates.
         */
        private boolean hasPlan(SignalController c, String id) {
            for (SignalPlan p : c.getPlans()) if (p.getId().toString().equals(id)) return true;
            return false;
        }

        private void addIntergreen() {
            // The second dialog defaults to the second phase, so accepting both defaults gives two
            // different phases; picking the same phase twice ends without a change. An invalid
            // number is reported and nothing is recorded.
            Id<SignalSystem> sys = targetSystem("Add Intergreen");
            if (sys == null) return;
            Map<Id<SignalGroup>, SignalGroup> groups = data().getGroups().get(sys);
            if (groups == null || groups.size() < 2) {
                JOptionPane.showMessageDialog(this, "Signal System \"" + sys + "\" needs at least two phases.",
                        "Add Intergreen", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            Object[] ids = groups.keySet().stream().map(Object::toString).toArray();
            Object end = JOptionPane.showInputDialog(this, "Phase turning red:", "Add Intergreen",
                    JOptionPane.PLAIN_MESSAGE, null, ids, ids[0]);
            if (end == null) return;
            Object beg = JOptionPane.showInputDialog(this, "Phase turning green afterwards:", "Add Intergreen",
                    JOptionPane.PLAIN_MESSAGE, null, ids, ids[1]);
            if (beg == null || beg.equals(end)) return;
            String t = JOptionPane.showInputDialog(this, "Intergreen time (s):", "5");
            if (t == null) return;
            Integer secs;
            try {
                secs = optionalSeconds(t, "Intergreen time");
            } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Add Intergreen", JOptionPane.WARNING_MESSAGE);
                return;
            }
            edit(() -> {
                // The intergreen block is created inside the edit, so undo also covers its
                // creation.
                if (data().getIntergreenTimes() == null) data().setIntergreenTimes(new IntergreenTimes());
                data().getIntergreenTimes().put(sys, Id.createId(end.toString(), SignalGroup.class),
                        Id.createId(beg.toString(), SignalGroup.class), secs);
            });
        }

        /**
         * An empty selection returns before edit(), so it leaves no undo entry and sends no
         * notification.
         */
        private void removeSystems(List<SignalSystem> systems) {
            if (systems.isEmpty()) return;
            edit(() -> systems.forEach(s -> data().removeSystem(s.getId())));
        }

        private void removeSignals(List<SignalRow> rows) {
            if (rows.isEmpty()) return;
            edit(() -> rows.forEach(r -> data().removeSignal(r.system(), r.signal())));
        }

        private void removeGroups(List<GroupRow> rows) {
            if (rows.isEmpty()) return;
            edit(() -> rows.forEach(r -> data().removeGroup(r.system(), r.group().getId())));
        }

        private void removePlans(List<PlanRow> rows) {
            if (rows.isEmpty()) return;
            // Each plan is removed from the controller list held by its row.
            edit(() -> rows.forEach(r -> r.controller().getPlans().remove(r.plan())));
        }

        private void removeIntergreens(List<IntergreenRow> rows) {
            if (rows.isEmpty()) return;
            // Entries are pruned upward: the beginning phase, then an ending map left empty, then
            // a system map left empty. Rows exist only while intergreen data does, so
            // getIntergreenTimes is non-null here.
            edit(() -> {
                for (IntergreenRow r : rows) {
                    Map<Id<SignalGroup>, Map<Id<SignalGroup>, Integer>> bySystem
                            = data().getIntergreenTimes().getSystems().get(r.system());
                    if (bySystem == null) continue;
                    Map<Id<SignalGroup>, Integer> byEnding = bySystem.get(r.ending());
                    if (byEnding != null) byEnding.remove(r.beginning());
                    if (byEnding != null && byEnding.isEmpty()) bySystem.remove(r.ending());
                    if (bySystem.isEmpty()) data().getIntergreenTimes().getSystems().remove(r.system());
                }
            });
        }

        // ====== Spruenge zwischen den Tabellen ======================================================================================================================

        /** Rechtsklick-Punkt: von Zeilen zu den thematisch verwandten anderen Tabellen — bei mehreren Zeilen jeweils die Vereinigung. */
        private void installJumps() {
            // The menu entries are built each time the popup opens, from the rows selected at that
            // moment.
            signalTable.addMenuContributor(popup -> {
                List<SignalRow> sel = signalTable.selectedRows();
                java.util.Set<SignalGroup> groups = new java.util.LinkedHashSet<>();
                for (SignalRow r : sel) groups.addAll(data().groupsOf(r.system(), r.signal()));
                // Index 1 is the Phases tab; phases are matched by the group objects the data
                // reports for each selected signal.
                popup.add(jump("Show its Phases", 1, groupTable, r -> groups.contains(r.group())));
            });
            groupTable.addMenuContributor(popup -> {
                List<GroupRow> sel = groupTable.selectedRows();
                // Selects signals of the same system that belong to any selected phase.
                popup.add(jump("Show its Signals", 0, signalTable,
                        r -> sel.stream().anyMatch(g -> g.system().equals(r.system().getId())
                                && g.group().getSignalIds().contains(r.signal().getId()))));
                // A row matches when a selected phase of the same system is either the one turning
                // red or the one turning green.
                popup.add(jump("Show Intergreen Times", 3, intergreenTable,
                        r -> sel.stream().anyMatch(g -> g.system().equals(r.system())
                                && (g.group().getId().equals(r.ending()) || g.group().getId().equals(r.beginning())))));
            });
        }

        /**
         * Switches to the given detail tab first, so the selection is visible; when nothing
         * matches, a message says so.
         */
        private <R> JMenuItem jump(String label, int tab, SignalTable<R> target, java.util.function.Predicate<R> which) {
            JMenuItem item = new JMenuItem(label);
            item.addActionListener(e -> {
                details.setSelectedIndex(tab);
                if (target.selectMatching(which) == 0)
                    JOptionPane.showMessageDialog(this, "Nothing to show there.", label, JOptionPane.INFORMATION_MESSAGE);
            });
            return item;
        }

        // ====== Auswahl-Sync (gepinnte Zeilen ↔ Karten-Highlight) =====================================================================================================

        /** Ersetzt die Kartenauswahl dieses Netzes durch die Pins aller Tabellen. */
        private void pinsToMap() {
            // Removes only this layer's signals and systems from the map selection, keeping other
            // layers' ones, then adds the pins of the three tables. A pinned phase adds each of
            // its signals that still exist. The lists are copied before toggling, since toggling
            // changes them. Listeners are notified once at the end, and the flag is reset even on
            // failure.
            SelectionModel sm = panel.getSelectionModel();
            syncingToMap = true;
            try {
                if (sm.getSignalSelectionRun() != null) sm.clearSignalSelection();
                for (Signal s : new ArrayList<>(sm.getSelectedSignals())) // bisherige Kartenauswahl dieses Netzes
                    if (data().systemOf(s) != null) sm.toggleSelection(s);
                for (SignalSystem s : new ArrayList<>(sm.getSelectedSignalSystems()))
                    if (data().getSystems().get(s.getId()) == s) sm.toggleSelection(s);
                for (SignalRow r : signalTable.pinnedRows()) sm.addSignalToSelection(r.signal());
                for (SignalSystem s : systemTable.pinnedRows()) sm.addSignalSystemToSelection(s);
                for (GroupRow g : groupTable.pinnedRows()) {
                    SignalSystem sys = data().getSystem(g.system());
                    if (sys == null) continue;
                    for (Id<Signal> id : g.group().getSignalIds()) {
                        Signal s = sys.getSignals().get(id);
                        if (s != null) sm.addSignalToSelection(s);
                    }
                }
                sm.notifyListener();
            } finally {
                syncingToMap = false;
            }
            panel.repaint();
        }

        /** Pinnt die gewaehlten Zeilen (ohne Auswahl gelten die gepinnten) und zoomt die Karte darauf. */
        private <R> void showOnMap(SignalTable<R> table) {
            // Selected rows are pinned and sent to the map; with no selection the already pinned
            // rows are used without being sent again. Nothing happens when the rows have no
            // coordinates.
            List<R> focus = table.selectedRows();
            if (!focus.isEmpty()) {
                table.pin(focus);
                pinsToMap();
            } else {
                focus = table.pinnedRows();
            }
            List<MStudioCoord> coords = new ArrayList<>();
            for (R r : focus) coords.addAll(coordsOf(r));
            if (coords.isEmpty()) return;
            org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope();
            for (MStudioCoord c : coords) env.expandToInclude(c.getX(), c.getY());
            // A single point gets a margin of 150 on each side; otherwise the margin is 15% of the
            // larger extent. Example: a box 400 wide and 100 high grows by 60 on each side.
            if (env.getWidth() == 0 && env.getHeight() == 0) env.expandBy(150);
            else env.expandBy(Math.max(env.getWidth(), env.getHeight()) * 0.15);
            panel.zoomToMatsimEnvelope(env);
            panel.playPositionHighlight(coords);
            panel.repaint();
            // Brings the main window to the front, so the zoomed map is seen over this frame.
            java.awt.Window main = SwingUtilities.getWindowAncestor(panel);
            if (main != null) { main.toFront(); main.requestFocus(); }
        }

        /** Signale stehen am Ende ihres From-Links — der markiert die Position. */
        private List<MStudioCoord> coordsOf(Object row) {
            // Each signal is placed at the end node of its From Link. Signals whose link is
            // missing are skipped, and other row types give no coordinates.
            List<MStudioCoord> out = new ArrayList<>();
            Network net = network();
            if (net == null) return out;
            java.util.function.Consumer<Signal> add = s -> {
                Link l = net.getLinks().get(s.getLinkId());
                if (l != null) out.add(l.getToNode().getCoord());
            };
            if (row instanceof SignalSystem s) s.getSignals().values().forEach(add);
            else if (row instanceof SignalRow r) add.accept(r.signal());
            else if (row instanceof GroupRow g) {
                SignalSystem sys = data().getSystem(g.system());
                if (sys != null) for (Id<Signal> id : g.group().getSignalIds()) {
                    Signal s = sys.getSignals().get(id);
                    if (s != null) add.accept(s);
                }
            }
            return out;
        }
    }

    // ====== Statische Helfer ohne Instanz =====================================================================================================================

    static Map<Id<SignalSystem>, SignalSystem> systemsOf(NetworkLayer layer) {
        // Returns the layer's own map of systems, keyed by id.
        return layer.getSignals().getSystems();
    }
}
