package de.quavario.studio.signals;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.SignalStateHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalGroup;
import de.quavario.simInfra.signals.SignalGroupState;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.SelectionModel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.network.NetworkLayer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import org.locationtech.jts.geom.Envelope;

/**
 * Browser of the <b>signal states of simulation runs</b>: one tab per run that
 * carries signal events. Each tab lists the run's signal systems, and below
 * them the phases (signal groups) with their current state, number of changes
 * and green share, and the signals with the links they let through to.
 * <p>Pinned rows are selected on the map, and the map selection is shown back
 * in the run's tab ({@link #setSelectionFromMap}).
 */
public class SignalRunViewer extends JFrame implements QuavaRioGuiApp.DataChangeListener {

    private static final long serialVersionUID = 1L;

    private final QuavaRioPanel panel;
    private final QuavaRioGuiApp app;
    private final JTabbedPane runTabs = new JTabbedPane();
    private final List<RunTab> tabs = new ArrayList<>();
    private final Timer repaintTimer;
    /**
     * Set while a tab pushes its pins to the map, so the resulting map
     * selection is not fed back into the tabs.
     */
    private boolean syncingToMap;

    public SignalRunViewer(JFrame parent, QuavaRioPanel panel) {
        super("Traffic Signals from Events");
        this.panel = panel;
        this.app = panel.getAppReference();
        setSize(1150, 820);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(8, 8));
        add(runTabs, BorderLayout.CENTER);
        rebuildTabs();

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        bottom.add(close);
        add(bottom, BorderLayout.SOUTH);

        // state cells follow the panel's current time
        repaintTimer = new Timer(500, e -> {
            if (isShowing()) {
                for (RunTab t : tabs) {
                    t.repaintStates();
                }
            }
        });
        repaintTimer.start();
        app.addDataChangeListener(this);
        UIUtils.addCloseOnWShortcut(this);
    }

    @Override
    public void dispose() {
        // Stops the timer and removes this listener before disposing, so the app no longer calls
        // refreshAll on a closed window and the timer no longer holds it.
        repaintTimer.stop();
        app.removeDataChangeListener(this);
        super.dispose();
    }

    static String tabTitle(EventsProcessing run) {
        return "Signal States of Run " + run.getName();
    }

    // ---------------- tab layout ----------------

    private void rebuildTabs() {
        // The front run is read before removeAll, which drops the selected index; after the
        // rebuild it is brought back to the front if it still has a tab.
        EventsProcessing front = getShownRun();
        runTabs.removeAll();
        tabs.clear();
        for (EventsProcessing run : panel.runsWithSignalStates()) {
            RunTab tab = new RunTab(run);
            tabs.add(tab);
            runTabs.addTab(tabTitle(run), tab);
        }
        if (front != null) {
            showRun(front);
        }
    }

    @Override
    public void onDataChanged() {
        refreshAll();
    }

    /**
     * Brings every tab in sync with the data: a changed list of runs rebuilds
     * the tabs (keeping the front run), otherwise only the titles and tables
     * are refreshed.
     */
    public void refreshAll() {
        List<EventsProcessing> wanted = panel.runsWithSignalStates();
        List<EventsProcessing> shown = tabs.stream().map(t -> t.run).toList();
        // The comparison is by order and by element, so a reordered list of runs also rebuilds the
        // tabs. Titles are then set by index, which is valid only because the lists match one to
        // one.
        if (!wanted.equals(shown)) {
            rebuildTabs();
            return;
        }
        for (int i = 0; i < tabs.size(); i++) {
            runTabs.setTitleAt(i, tabTitle(tabs.get(i).run));
            tabs.get(i).refresh();
        }
    }

    /**
     * Switches the front to {@code run}'s tab.
     */
    public void showRun(EventsProcessing run) {
        for (int i = 0; i < tabs.size(); i++) {
            // Runs are matched by identity, not equals. A run that has no tab leaves the front tab
            // unchanged.
            if (tabs.get(i).run == run) {
                runTabs.setSelectedIndex(i);
            }
        }
    }

    /** the run of the front tab */
    public EventsProcessing getShownRun() {
        int i = runTabs.getSelectedIndex();
        return (i >= 0 && i < tabs.size()) ? tabs.get(i).run : null;
    }

    /**
     * The tab that shows {@code run}.
     * 
     * @return the tab of {@code run}, or null when no tab shows it
     */
    RunTab tabOf(EventsProcessing run) {
        for (RunTab tab : tabs) {
            if (tab.run == run) {
                return tab;
            }
        }
        return null;
    }

    /**
     * <b>Map-driven selection.</b> Pins {@code signals} and {@code systems} in
     * {@code run}'s tab, selects their signal systems (and the signals) there
     * and brings that tab to the front; the pins of every other tab are
     * cleared. No-op while a tab pushes its own pins to the map.
     *
     * @param run the run the signals belong to
     * @param signals the run's signals to select in its tab
     * @param systems the run's signal systems to select in its tab
     */
    public void setSelectionFromMap(EventsProcessing run, Collection<Signal> signals,
            Collection<SignalSystem> systems) {
        if (syncingToMap) {
            return;
        }
        // Every tab is visited, not only the tab of run, so that the pins of the other runs' tabs
        // are emptied.
        for (RunTab tab : tabs) {
            boolean own = tab.run == run;
            // the systems to select: the picked ones and those of the picked signals
            Set<Object> systemKeys = new LinkedHashSet<>();
            if (own) {
                for (SignalSystem s : systems) {
                    systemKeys.add(s);
                }
                for (Signal s : signals) {
                    SignalsData data = tab.data();
                    if (data != null && data.systemOf(s) != null) {
                        systemKeys.add(data.systemOf(s));
                    }
                }
            }
            // Pins are replaced, not added to; an empty selection from the map therefore clears
            // this tab's pins without changing its row selection or the front tab.
            tab.systemTable.setPinnedKeys(own ? systems : List.of());
            tab.signalTable.setPinnedKeys(own ? signals : List.of());
            if (own && !systemKeys.isEmpty()) {
                // Matches by pinKey, so systems that are not loaded (keyed by their id) can be
                // selected as well, although the set is filled only with loaded systems.
                tab.systemTable.selectMatching(r -> systemKeys.contains(r.pinKey()));
                // The details are refreshed right away, so that the signal rows to select below
                // exist before they are matched.
                tab.refreshDetails();
                if (!signals.isEmpty()) {
                    tab.signalTable.selectMatching(r -> signals.contains(r.signal()));
                    tab.details.setSelectedIndex(1); // the Signals tab
                }
                showRun(run);
            }
        }
    }

    // ---------------- rows ----------------

    record IntersectionRow(String id, SignalSystem system) {
        // the system itself when it is loaded, otherwise its id
        Object pinKey() {
            return system != null ? system : id;
        }
    }

    record PhaseRow(String system, String group) {
    }

    record SignalRow(SignalSystem system, Signal signal) {
    }

    // ---------------- helpers ----------------

    /** {@code table} with an explanatory text above it. */
    private static JComponent explained(String html, JComponent table) {
        return SignalTable.explained(html, table);
    }

    /**
     * Share of time the phase showed {@code GREEN}, 0–100 %, from the time of
     * its first event to {@code end}, rounded to one decimal.
     * {@code null} when there are no changes or {@code end} is not after the
     * first event.
     */
    static Double greenShare(NavigableMap<Double, SignalGroupState> changes, double end) {
        if (changes.isEmpty()) {
            return null;
        }
        double start = changes.firstKey();
        // A span of zero or a negative span would divide by zero or give a negative share.
        if (end <= start) {
            return null;
        }
        double green = 0;
        Map.Entry<Double, SignalGroupState> previous = null;
        for (Map.Entry<Double, SignalGroupState> e : changes.entrySet()) {
            // Each state lasts from its own key to the next key, so the time of an interval is
            // counted when its end is reached.
            if (previous != null && previous.getValue() == SignalGroupState.GREEN) {
                green += e.getKey() - previous.getKey();
            }
            previous = e;
        }
        // The last state lasts until end; a phase that stays green after its last event counts as
        // green for the rest of the span.
        if (previous.getValue() == SignalGroupState.GREEN) {
            green += end - previous.getKey();
        }
        // Rounds the percentage to one decimal. For example, with changes {0: GREEN, 30: RED, 60:
        // GREEN} and end 100, green is 30 + 40 = 70 out of 100, giving 70.0. A third of the time
        // green gives 333.33, which rounds to 333 and then becomes 33.3.
        return Math.round(1000 * green / (end - start)) / 10.;
    }

    /**
     * One run's tab: its signal systems, with the phases and signals of the
     * selected systems as details.
     */
    final class RunTab extends JPanel {

        private static final long serialVersionUID = 1L;

        final EventsProcessing run;
        final SignalTable<IntersectionRow> systemTable;
        final SignalTable<PhaseRow> phaseTable;
        final SignalTable<SignalRow> signalTable;

        final JTabbedPane details = new JTabbedPane();
        private final JPanel detailsPanel = new JPanel(new BorderLayout());

        RunTab(EventsProcessing run) {
            super(new BorderLayout(5, 5));
            this.run = run;

            systemTable = new SignalTable<>(this::intersectionRows, intersectionColumns(),
                    true, IntersectionRow::pinKey);
            phaseTable = new SignalTable<>(this::phaseRows, phaseColumns(), false, null);
            signalTable = new SignalTable<>(this::signalRows, signalColumns(), true,
                    SignalRow::signal);
            systemTable.onPinsChanged = this::pinsToMap;
            signalTable.onPinsChanged = this::pinsToMap;

            // the row selection drives the Details
            systemTable.table.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    refreshDetails();
                }
            });

            installButtons();

            JComponent intersections = explained("The <b>signal systems</b> this run has signal events for. "
                    + "Select one or more to see their phases and signals below. "
                    + "<i>On Network</i> says whether the run's network has its signals loaded — only those can be drawn on the map.",
                    systemTable);
            intersections.setBorder(BorderFactory.createTitledBorder("Signal Systems"));
            details.addTab("Phases (Signal Groups)",
                    explained("What each <b>phase</b> did in the run: its state at the current time, how often it "
                            + "switched, and the share of the time it was green (from its first event to "
                            + "the run's last signal event).",
                            phaseTable));
            details.addTab("Signals",
                    explained("The <b>signals</b> of these signal systems on the run's network, in the state the run gives "
                            + "their phases now. On the map every direction is a small traffic light with an arrow.",
                            signalTable));
            detailsPanel.add(details, BorderLayout.CENTER);
            detailsPanel.setBorder(BorderFactory.createTitledBorder("Details"));

            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, intersections, detailsPanel);
            split.setResizeWeight(0.35);
            split.setDividerLocation(260);
            split.setBorder(null);
            add(split, BorderLayout.CENTER);

            refresh();
        }

        SignalStateHandler states() {
            return run.getSignalStates();
        }

        /** the panel's signal network of the run */
        NetworkLayer networkLayer() {
            return panel.signalNetworkOf(run);
        }

        /** the signal infrastructure the run's events refer to, if its network is loaded */
        SignalsData data() {
            NetworkLayer layer = networkLayer();
            return layer == null ? null : layer.getSignals();
        }

        void refresh() {
            systemTable.refresh();
            refreshDetails();
        }

        void refreshDetails() {
            phaseTable.refresh();
            signalTable.refresh();
            Set<String> shown = shownSystems();
            String which = shown == null ? "all signal systems"
                    : shown.size() == 1 ? "signal system \"" + shown.iterator().next() + "\""
                            : shown.size() + " signal systems";
            ((TitledBorder) detailsPanel.getBorder()).setTitle("Details of " + which);
            detailsPanel.repaint();
        }

        /** repaints the tables — phase/signal states follow the time */
        void repaintStates() {
            systemTable.table.repaint();
            phaseTable.table.repaint();
            signalTable.table.repaint();
        }

        /**
         * Systems whose Details are shown — the table selection, unfiltered at
         * no selection; null means all.
         */
        private Set<String> shownSystems() {
            // Guards calls made before the constructor has assigned systemTable.
            if (systemTable == null) {
                return null;
            }
            List<IntersectionRow> sel = systemTable.selectedRows();
            // No selection means every system is shown, not none.
            if (sel.isEmpty()) {
                return null;
            }
            return sel.stream().map(IntersectionRow::id).collect(Collectors.toCollection(
                    LinkedHashSet::new));
        }

        /** is this system part of the Details selection? */
        private boolean shown(String id) {
            Set<String> s = shownSystems();
            return s == null || s.contains(id);
        }

        // ---------------- rows ----------------

        private List<IntersectionRow> intersectionRows() {
            List<IntersectionRow> rows = new ArrayList<>();
            SignalStateHandler st = states();
            if (st == null) {
                return rows;
            }
            SignalsData data = data();
            // Sorted so that the row order stays the same from one refresh to the next. Without a
            // loaded network every row gets a null system.
            for (String id : st.systemIds().stream().sorted().toList()) {
                SignalSystem system = data == null ? null
                        : data.getSystem(Id.createId(id, SignalSystem.class));
                rows.add(new IntersectionRow(id, system));
            }
            return rows;
        }

        private List<PhaseRow> phaseRows() {
            List<PhaseRow> rows = new ArrayList<>();
            SignalStateHandler st = states();
            if (st == null) {
                return rows;
            }
            for (String sys : st.systemIds().stream().sorted().toList()) {
                if (!shown(sys)) {
                    continue;
                }
                for (String group : st.groupIds(sys).stream().sorted().toList()) {
                    rows.add(new PhaseRow(sys, group));
                }
            }
            return rows;
        }

        private List<SignalRow> signalRows() {
            List<SignalRow> rows = new ArrayList<>();
            for (IntersectionRow r : intersectionRows()) {
                // Systems that are not loaded have no signals to list, so they are skipped here
                // but still appear in the phase rows.
                if (r.system() == null || !shown(r.id())) {
                    continue;
                }
                for (Signal s : r.system().getSignals().values()) {
                    rows.add(new SignalRow(r.system(), s));
                }
            }
            return rows;
        }

        // ---------------- columns ----------------

        private String stateNow(SignalGroupState state) {
            return state == null ? "" : state.name();
        }

        private List<SignalTable.Column<IntersectionRow>> intersectionColumns() {
            List<SignalTable.Column<IntersectionRow>> c = new ArrayList<>();
            c.add(SignalTable.Column.readOnly("Signal System ID", String.class, IntersectionRow::id));
            c.add(SignalTable.Column.readOnly("On Network", String.class,
                    r -> r.system() != null ? "yes" : "no — signals not loaded"));
            c.add(SignalTable.Column.readOnly("At Nodes", String.class, r -> r.system() == null ? ""
                    : SignalTable.endNodesOf(r.system(), networkLayer() == null ? null : networkLayer().getNetwork())));
            c.add(SignalTable.Column.readOnly("Phases in Run", Integer.class,
                    r -> states().groupIds(r.id()).size()));
            c.add(SignalTable.Column.readOnly("State Changes", Integer.class,
                    r -> states().groupIds(r.id()).stream()
                            .mapToInt(g -> states().changes(r.id(), g).size()).sum()));
            c.add(SignalTable.Column.readOnly("Signals", Integer.class,
                    r -> r.system() == null ? 0 : r.system().getSignals().size()));
            return c;
        }

        private List<SignalTable.Column<PhaseRow>> phaseColumns() {
            List<SignalTable.Column<PhaseRow>> c = new ArrayList<>();
            c.add(SignalTable.Column.readOnly("Signal System", String.class, PhaseRow::system));
            c.add(SignalTable.Column.readOnly("Phase (Group ID)", String.class, PhaseRow::group));
            c.add(SignalTable.Column.readOnly("State Now", String.class,
                    r -> {
                        // A null state means the phase has had no event up to the current time.
                        SignalGroupState s = states().stateAt(r.system(), r.group(), panel.getCurrentTime());
                        return s == null ? "OFF (no event yet)" : s.name();
                    }));
            c.add(SignalTable.Column.readOnly("State Changes", Integer.class,
                    r -> states().changes(r.system(), r.group()).size()));
            c.add(SignalTable.Column.readOnly("Green Share (%)", Double.class,
                    // measured up to the run's last signal event
                    r -> greenShare(states().changes(r.system(), r.group()), states().getMaxTime())));
            c.add(SignalTable.Column.readOnly("First Event", String.class,
                    r -> {
                        NavigableMap<Double, SignalGroupState> ch = states().changes(r.system(), r.group());
                        return ch.isEmpty() ? "" : MStudioTimeFormatUtils.writeTime(ch.firstKey());
                    }));
            c.add(SignalTable.Column.readOnly("Last Event", String.class,
                    r -> {
                        NavigableMap<Double, SignalGroupState> ch = states().changes(r.system(), r.group());
                        return ch.isEmpty() ? "" : MStudioTimeFormatUtils.writeTime(ch.lastKey());
                    }));
            c.add(SignalTable.Column.readOnly("Signals", String.class,
                    r -> {
                        SignalsData data = data();
                        if (data == null) {
                            return "";
                        }
                        // Either map lookup may find nothing; in that case the cell is left empty
                        // instead of failing.
                        Map<Id<SignalGroup>, SignalGroup> groups = data.getGroups()
                                .get(Id.createId(r.system(), SignalSystem.class));
                        SignalGroup g = groups == null ? null : groups.get(Id.createId(r.group(), SignalGroup.class));
                        return g == null ? ""
                                : g.getSignalIds().stream().map(String::valueOf)
                                        .collect(Collectors.joining(", "));
                    }));
            return c;
        }

        private List<SignalTable.Column<SignalRow>> signalColumns() {
            List<SignalTable.Column<SignalRow>> c = new ArrayList<>();
            c.add(SignalTable.Column.readOnly("Signal ID", String.class, r -> r.signal().getId().toString()));
            c.add(SignalTable.Column.readOnly("Signal System", String.class, r -> r.system().getId().toString()));
            c.add(SignalTable.Column.readOnly("Link", String.class, r -> r.signal().getLinkId().toString()));
            c.add(SignalTable.Column.readOnly("Phases", String.class,
                    r -> data().groupsOf(r.system(), r.signal()).stream()
                            .map(g -> g.getId().toString()).collect(Collectors.joining(", "))));
            c.add(SignalTable.Column.readOnly("Lets Through To", String.class,
                    r -> {
                        Network net = networkLayer() == null ? null : networkLayer().getNetwork();
                        Link link = net == null ? null : net.getLinks().get(r.signal().getLinkId());
                        if (link == null) {
                            return "";
                        }
                        return SignalMapGeometry.targetsOf(r.signal(), link).stream().map(l -> l.getId().toString())
                                .collect(Collectors.joining(", "));
                    }));
            c.add(SignalTable.Column.readOnly("State Now", String.class,
                    r -> stateNow(SignalStates.signalState(data(), run, r.system(), r.signal(), panel.getCurrentTime()))));
            return c;
        }

        // ---------------- actions ----------------

        private JButton button(String label, String icon, Runnable action) {
            JButton b = new ButtonUtils().createActionButtonWithIcon(label, icon, 24);
            b.addActionListener(e -> action.run());
            return b;
        }

        private void installButtons() {
            systemTable.addShowOnMapButton(button("Show on Map", "show_on_map.svg",
                    () -> showOnMap(systemTable)));
            systemTable.addButton(button("Open in Traffic Signal Plans", "add_signal.svg",
                    () -> openInPlans(systemTable)));
            signalTable.addShowOnMapButton(button("Show on Map", "show_on_map.svg",
                    () -> showOnMap(signalTable)));
            signalTable.addButton(button("Open in Traffic Signal Plans", "add_signal.svg",
                    () -> openInPlans(signalTable)));
        }

        /**
         * The selected rows, or the pinned rows when nothing is selected.
         */
        private <R> List<R> focus(SignalTable<R> table) {
            // Falls back to the pins, so buttons still act on rows that were pinned earlier and
            // are no longer selected.
            List<R> rows = table.selectedRows();
            return rows.isEmpty() ? table.pinnedRows() : rows;
        }

        /**
         * Opens the signal plans editor on the focused signals and signal
         * systems; when the run's network has no signals loaded, tells how to
         * load them.
         */
        private <R> void openInPlans(SignalTable<R> table) {
            List<R> rows = focus(table);
            if (rows.isEmpty()) {
                JOptionPane.showMessageDialog(SignalRunViewer.this,
                        "Select the signal systems or signals to open first.",
                        "Open in Traffic Signal Plans", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            List<Signal> signals = new ArrayList<>();
            List<SignalSystem> systems = new ArrayList<>();
            collect(rows, signals, systems);
            NetworkLayer layer = networkLayer();
            // Rows that produce neither signals nor loaded systems, such as systems not on the
            // network, lead to the message below, just as a missing layer does.
            if (layer != null && (!signals.isEmpty() || !systems.isEmpty())) {
                EditorDialogSignals editor = app.showSignalsEditor(signals, systems);
                if (editor != null) {
                    editor.showLayer(layer);
                }
                return;
            }
            JOptionPane.showMessageDialog(SignalRunViewer.this,
                    "<html>There are no signal plans for " + (rows.size() == 1 ? "this signal system" : "these signal systems")
                            + ": the signal files of the run's network"
                            + (layer == null ? "" : " <b>" + layer.getName() + "</b>") + " are not loaded.<br>"
                            + "Load them with <i>File &gt; Import &gt; Load Traffic Signals...</i>.</html>",
                    "Open in Traffic Signal Plans", JOptionPane.INFORMATION_MESSAGE);
        }

        /**
         * Zooms the map onto the traffic lights of the selected rows (the
         * pinned rows when nothing is selected). Selected rows are pinned and
         * thereby selected on the map; the lights are highlighted
         * ({@link QuavaRioPanel#playPositionHighlight}) and the main
         * window is brought to the front.
         */
        private <R> void showOnMap(SignalTable<R> table) {
            List<R> rows = table.selectedRows();
            // Only a new selection is pinned and pushed to the map. With no selection the existing
            // pins are shown as they are, without a new pin.
            if (!rows.isEmpty()) {
                table.pin(rows);
                pinsToMap();
            } else {
                rows = table.pinnedRows();
            }
            Network net = networkLayer() == null ? null : networkLayer().getNetwork();
            List<Signal> signals = new ArrayList<>();
            List<SignalSystem> systems = new ArrayList<>();
            collect(rows, signals, systems);
            // A system stands for all of its signals; the signals of a system whose signal row is
            // also picked are added twice, which adds the same coordinate twice.
            for (SignalSystem sys : systems) {
                signals.addAll(sys.getSignals().values());
            }
            List<MStudioCoord> coords = new ArrayList<>();
            if (net != null) {
                for (Signal sig : signals) {
                    Link l = net.getLinks().get(sig.getLinkId());
                    if (l != null) {
                        // Each light is placed at the to-node of its link. Signals whose link is
                        // not in the network are left out.
                        coords.add(l.getToNode().getCoord());
                    }
                }
            }
            if (coords.isEmpty()) {
                JOptionPane.showMessageDialog(SignalRunViewer.this,
                        rows.isEmpty() ? "Select the signal systems or signals to show first."
                                : "These signal systems are not on the run's network: its signal files are not loaded.",
                        "Show on Map", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            Envelope env = new Envelope();
            for (MStudioCoord c : coords) {
                env.expandToInclude(c.getX(), c.getY());
            }
            // A single traffic light, or several on one spot, gives a zero-size envelope that
            // cannot be zoomed onto, so it is widened by a fixed 150 map units on every side.
            if (env.getWidth() == 0 && env.getHeight() == 0) {
                env.expandBy(150);
            } else {
                // Otherwise the margin is 15 % of the longer side, added on every side; for
                // example, a box 1000 wide and 400 high grows by 150 all round, to 1300 by 700.
                env.expandBy(Math.max(env.getWidth(), env.getHeight()) * 0.15);
            }
            panel.zoomToMatsimEnvelope(env);
            panel.playPositionHighlight(coords);
            panel.repaint();
            // The main window is brought forward so the zoom and the highlight can be seen, since
            // this viewer is a separate frame.
            Window main = SwingUtilities.getWindowAncestor(panel);
            if (main != null) {
                main.toFront();
                main.requestFocus();
            }
        }

        /**
         * Adds the signals of signal rows and the loaded systems of
         * intersection rows; other rows add nothing.
         */
        private void collect(List<?> rows, List<Signal> signals, List<SignalSystem> systems) {
            for (Object r : rows) {
                if (r instanceof SignalRow s) {
                    signals.add(s.signal());
                } else if (r instanceof IntersectionRow i && i.system() != null) {
                    systems.add(i.system());
                }
            }
        }

        /**
         * Replaces the map's signal selection with the pinned signals and the
         * pinned (loaded) signal systems of this tab, for this run.
         *
         * The tab's own reaction to the resulting map selection is muted by
         * {@link #syncingToMap}.
         */
        private void pinsToMap() {
            SelectionModel sm = panel.getSelectionModel();
            // Set before the selection is touched, so that the map listeners calling
            // setSelectionFromMap return at once instead of re-pinning the tabs. The finally block
            // clears the flag even when a selection call throws; otherwise every later map
            // selection would be ignored.
            syncingToMap = true;
            try {
                // the tab owns the traffic-light selection
                sm.clearSignalSelection();
                for (SignalRow r : signalTable.pinnedRows()) {
                    sm.addSignalToSelection(r.signal());
                }
                // Systems pinned only by their id are not loaded and cannot be selected on the
                // map.
                for (IntersectionRow r : systemTable.pinnedRows()) {
                    if (r.system() != null) {
                        sm.addSignalSystemToSelection(r.system());
                    }
                }
                // the selection belongs to this run, unless it is empty
                sm.setSignalSelectionRun(sm.getSelectedSignals().isEmpty() && sm.getSelectedSignalSystems().isEmpty()
                        ? null : run);
                // one notification for the whole selection
                sm.notifyListener();
            } finally {
                syncingToMap = false;
            }
            panel.repaint();
        }

    }
}
