package de.quavario.studio.transit.demand;

import de.quavario.analysis.EventsProcessing;
import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

/**
 * "Transit Demand Analysis" window holding the demand views for a transit
 * schedule in tabs:
 * <ul>
 *   <li><b>Transit Line Demand</b></li>
 *   <li><b>Transit Stop Demand</b></li>
 *   <li><b>Transit Transfers</b></li>
 *   <li><b>Stop-Stop Segment Demand</b></li>
 *   <li><b>Stop-to-Stop Flows</b></li>
 * </ul>
 * When several analyzed events runs are open, each run gets a tab of its own
 * containing these views.
 */
public class TransitDemandAnalysisDialog extends JFrame {

    private static final long serialVersionUID = 1L;

    /** Base title; a window number >1 appends " n". */
    public static final String BASE_TITLE = "Transit Demand Analysis";

    /** Population sample used when no events layer provides one. */
    private static final double DEFAULT_SAMPLE_PERCENT = 10.0;

    /** Which of several open windows this is (title numbering); 1 = primary. */
    private int windowNumber = 1;

    /**
     * One schedule's demand panels plus its population-sample control bar,
     * shown in a tab of its own when several events runs are open. Each run
     * keeps its own transit binding and spinner, so its numbers stay
     * individually scaled.
     */
    private record RunTabs(TransitManager schedule, TransitRouteDemandPanel routePanel,
                           TransitRouteDemandPanel flowsPanel, TransitStopDemandPanel stopPanel,
                           TransitTransferAnalysisPanel transferPanel,
                           StopStopSegmentDemandPanel segmentPanel, JTabbedPane tabs, JPanel content) {}

    private final List<RunTabs> runs = new ArrayList<>();

    /** One tab per analyzed events run; {@code null} when at most one is open. */
    private JTabbedPane runTabs;

    public TransitDemandAnalysisDialog(JFrame parent, TransitManager transitManager,
                                       QuavaRioPanel networkPanel) {
        super(BASE_TITLE);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(1000, 700);
        if (parent != null && !parent.getIconImages().isEmpty()) setIconImages(parent.getIconImages());
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());

        // Only events layers whose public transit has been analyzed count; with zero or one such
        // run the window shows one tab set without a run tab row.
        List<EventsProcessing> eventsLayers = runsFor(networkPanel);
        if (eventsLayers.size() <= 1) {
            // A single run gets no tab row, and the caller's binding is used
            // even when no events are open.
            EventsProcessing events = eventsLayers.isEmpty() ? null : eventsLayers.get(0);
            // With no events, buildRunTabs gets null, so the spinner starts at the default sample
            // and nothing is written back to a layer.
            add(buildRunTabs(scheduleOf(events, transitManager, networkPanel), networkPanel, events).content(),
                    BorderLayout.CENTER);
        } else {
            runTabs = new JTabbedPane();
            // Tabs follow the layers' tab order rather than the order getEventsLayers returned
            // them in.
            for (EventsProcessing events : Layer.inTabOrder(eventsLayers)) {
                TransitManager runSchedule = scheduleOf(events, transitManager, networkPanel);
                // The network name for the tab title is optional; a schedule without a network
                // layer passes null.
                NetworkLayer networkLayer = networkPanel.networkLayerFor(runSchedule);
                String networkName = networkLayer != null ? networkLayer.getDisplayName() : null;
                RunTabs tabs = buildRunTabs(runSchedule, networkPanel, events);
                runTabs.addTab(Layer.demandTabTitle("Transit Demand", events.getName(), networkName, false),
                        tabs.content());
                // The tool tip goes on the tab just added, which is always the last one.
                runTabs.setToolTipTextAt(runTabs.getTabCount() - 1,
                        "Demand of events layer \"" + events.getName() + "\"");
            }
            add(runTabs, BorderLayout.CENTER);
        }

        // -- Bottom bar -----------------------------------------------------
        JPanel bottomPanel = new JPanel(new BorderLayout());

        // -- Close button ---------------------------------------------------
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(closeButton);
        bottomPanel.add(buttonPanel, BorderLayout.EAST);

        add(bottomPanel, BorderLayout.SOUTH);

        // Cmd+W / Ctrl+W closes the demand-analysis window.
        UIUtils.addCloseOnWShortcut(this);
    }

    /** Window sequence number (1 = the first opened). */
    public int getWindowNumber() { return windowNumber; }

    /** Sets the sequence number and updates the title (a number &gt;1 is appended). */
    public void setWindowNumber(int windowNumber) {
        this.windowNumber = windowNumber;
        setTitle(windowNumber > 1 ? BASE_TITLE + " " + windowNumber : BASE_TITLE);
    }

    /** Re-applies the map selection to every demand view of every run. */
    public void updateSelectionFromMap() {
        for (RunTabs r : runs) {
            r.routePanel().updateSelectionFromMap();
            r.flowsPanel().updateSelectionFromMap();
            r.stopPanel().updateSelectionFromMap();
            r.transferPanel().updateSelectionFromMap();
            r.segmentPanel().updateSelectionFromMap();
        }
    }

    /** Brings the "Transit Stop Demand" tab of every run to the front. */
    public void switchToStopsTab() {
        switchTo(TransitStopDemandPanel.class);
    }

    /** Brings the first tab showing a {@link TransitRouteDemandPanel} of every run to the front. */
    public void switchToRoutesTab() {
        switchTo(TransitRouteDemandPanel.class);
    }

    private void switchTo(Class<?> panelType) {
        for (RunTabs r : runs) {
            JTabbedPane tabs = r.tabs();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // Only the first matching tab is selected; the routes panel type is used for both
                // the line tab and the flows tab, so switchToRoutesTab picks "Transit Line
                // Demand".
                if (panelType.isInstance(tabs.getComponentAt(i))) {
                    tabs.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    /**
     * The schedule an events layer analyzes: that run's bound copy, or the
     * caller's binding when there are no events or the run has no binding of
     * its own.
     */
    private static TransitManager scheduleOf(EventsProcessing events, TransitManager fallback,
                                              QuavaRioPanel networkPanel) {
        if (events == null) return fallback;
        TransitManager bound = networkPanel.transitLayerFor(events);
        return bound != null ? bound : fallback;
    }

    /** The events layers whose public transit has been analyzed, in layer order. */
    private static List<EventsProcessing> runsFor(QuavaRioPanel networkPanel) {
        List<EventsProcessing> own = new ArrayList<>();
        for (EventsProcessing events : networkPanel.getEventsLayers()) {
            if (events.isPublicTransitAnalyzed()) own.add(events);
        }
        return own;
    }

    /**
     * Builds the tabs of one run and its population-sample control bar. The
     * spinner holds the share of the population simulated and is stored on
     * the events layer. The factor maps quantities measured at that rate back
     * to 100&nbsp;% demand; left at 100&nbsp;% it leaves the numbers untouched.
     */
    private RunTabs buildRunTabs(TransitManager transitManager, QuavaRioPanel networkPanel,
                                 EventsProcessing events) {
        TransitRouteDemandPanel routePanel = new TransitRouteDemandPanel(transitManager, networkPanel, events);
        TransitRouteDemandPanel flowsPanel = new TransitRouteDemandPanel(transitManager, networkPanel, events,
                TransitRouteDemandPanel.View.FLOWS);
        TransitStopDemandPanel stopPanel = new TransitStopDemandPanel(transitManager, networkPanel, events);
        TransitTransferAnalysisPanel transferPanel = new TransitTransferAnalysisPanel(transitManager, networkPanel,
                events);
        StopStopSegmentDemandPanel segmentPanel = new StopStopSegmentDemandPanel(transitManager, networkPanel, events);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Transit Line Demand", routePanel);
        tabs.addTab("Transit Stop Demand", stopPanel);
        tabs.addTab("Transit Transfers", transferPanel);
        tabs.addTab("Stop-Stop Segment Demand", segmentPanel);
        tabs.addTab("Stop-to-Stop Flows", flowsPanel);

        // The starting percentage comes from the events layer, so reopening the window keeps the
        // sample chosen last time.
        double initialPercent = events != null ? events.getSamplePercent() : DEFAULT_SAMPLE_PERCENT;
        JPanel samplePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        samplePanel.add(new JLabel("Population Sample [%]:"));
        // The lower bound keeps the percentage above zero, so the 100/percent factor in
        // applySamplePercent never divides by zero; 100 is the largest value, giving a factor of
        // at least 1.
        JSpinner sampleSpinner = new JSpinner(new SpinnerNumberModel(
                initialPercent, 0.0001, 100.0, 0.1));
        sampleSpinner.setEditor(new JSpinner.NumberEditor(sampleSpinner, "0.####"));
        samplePanel.add(sampleSpinner);

        JPanel content = new JPanel(new BorderLayout());
        content.add(tabs, BorderLayout.CENTER);
        content.add(samplePanel, BorderLayout.SOUTH);

        RunTabs runTabs = new RunTabs(transitManager, routePanel, flowsPanel, stopPanel, transferPanel,
                segmentPanel, tabs, content);
        // The run must be registered before the listener fires, so selection updates and tab
        // switching reach its panels.
        runs.add(runTabs);

        // The factor is applied once up front, because the change listener only fires on later
        // edits.
        applySamplePercent(runTabs, initialPercent);
        sampleSpinner.addChangeListener(e -> {
            // SpinnerNumberModel was built from double values, so getValue returns a Double here.
            double percent = (Double) sampleSpinner.getValue();
            applySamplePercent(runTabs, percent);
            if (events != null) events.setSamplePercent(percent);
        });
        return runTabs;
    }

    /** Pushes a sample percentage onto every demand view of a run (factor
     *  100/percent). */
    private static void applySamplePercent(RunTabs run, double percent) {
        // For example, a 10 % sample gives a factor of 10, and 25 % gives 4.
        double scale = 100.0 / percent;
        run.routePanel().setScaleMultiplier(scale);
        run.flowsPanel().setScaleMultiplier(scale);
        run.stopPanel().setScaleMultiplier(scale);
        run.transferPanel().setScaleMultiplier(scale);
        run.segmentPanel().setScaleMultiplier(scale);
    }

    /** Selects the run tab belonging to the given schedule, if there is one. */
    public void showSchedule(TransitManager schedule) {
        // A single-run window has no run tab row, so there is nothing to select.
        if (schedule == null || runTabs == null) return;
        for (RunTabs r : runs) {
            // Schedules are matched by identity, not equals, just as in showsSchedule.
            if (r.schedule() != schedule) continue;
            // A negative index means the content is not a tab of runTabs; the search then goes on
            // to the next run.
            int index = runTabs.indexOfComponent(r.content());
            if (index >= 0) {
                runTabs.setSelectedIndex(index);
                return;
            }
        }
    }

    /** {@code true} when the schedule has a demand tab in this window. */
    public boolean showsSchedule(TransitManager schedule) {
        for (RunTabs r : runs) if (r.schedule() == schedule) return true;
        return false;
    }

    /** The schedule whose demand tab is on top; a single-run window answers
     *  with its one schedule. */
    public TransitManager selectedSchedule() {
        if (runs.isEmpty()) return null;
        // Without a run tab row, the only run is the one shown.
        if (runTabs == null) return runs.get(0).schedule();
        Component shown = runTabs.getSelectedComponent();
        for (RunTabs r : runs) {
            if (r.content() == shown) return r.schedule();
        }
        // Reached when the selected tab belongs to none of the runs, for example when no tab is
        // selected.
        return null;
    }
}
