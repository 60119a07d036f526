/*
 * Provides the interactive routing tool on the map. A non-modal dialog collects settings, two map
 * clicks set a start and an end point, and a background SwingWorker computes either a least-cost
 * network route (Dijkstra over links filtered by mode) or a schedule-based transit journey (a
 * time-ordered search over stops, walks and timetable rides). Each router posts its results to the
 * event thread with invokeLater, where they fill the directions text, the panel's selection model
 * and the fields that paintOverlay draws from. Network, transit and events data come from the
 * chosen analysis scope, or from the panel's own data before a scope exists. Callers open the tool
 * with showDialog, then drive it through handleMapClick or recalculate; paintOverlay draws only
 * while the dialog is visible.
 */
package de.quavario.studio.routing;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.routing.DijkstraPathCalculator;
import de.quavario.simInfra.routing.LinkDisutility;
import de.quavario.simInfra.routing.LinkTime;
import de.quavario.simInfra.routing.RoutePath;
import de.quavario.studio.AnalysisScopePanel;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.transit.TransitManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Owns the routing dialog and its state for one panel. The dialog and all control fields stay null
 * until showDialog first builds them, so the map-facing methods check dialog visibility or null
 * controls before using them.
 */
public class RoutingManager {

    private final QuavaRioPanel panel;
    private final QuavaRioGuiApp app;

    /**
     * World coordinates of the clicked start and end points. Routing runs only when both are set;
     * Clear or a third click resets them.
     */
    private MStudioCoord startCoord;
    private MStudioCoord endCoord;
    private JDialog dialog;

    /**
     * Selects the data snapshot. It is null only before the dialog is built, and then the scope
     * helpers fall back to the panel's data.
     */
    private AnalysisScopePanel scope;
    /**
     * Holds mode names gathered from the network plus a fixed transit entry; the selected string
     * decides which router runs.
     */
    private JComboBox<String> modeBox;
    private JComboBox<String> speedTypeBox;
    private JSlider routeWidthSlider;
    /**
     * Network route currently shown, set only on the event thread from a finished worker and read
     * by paintOverlay. It is null when there is no route or while a new one is computing.
     */
    private RoutePath lastCarPath = null;
    private JTextArea routeInfoArea;

    /**
     * Worker of the latest recalculation; a new request or Clear cancels it if it is still
     * running.
     */
    private SwingWorker<Void, Void> routingWorker = null;
    /**
     * Simulation time of the last started recalculation, used to throttle recomputes during
     * playback; -1 means none has run yet.
     */
    private double lastCalculatedTime = -1.0;
    private JLabel infoFooterLabel;
    /**
     * Set while updateModeList rebuilds the combo box, so the mode listener ignores the events the
     * rebuild fires.
     */
    private boolean isUpdatingModeList = false;

    private JPanel costPanel;
    private JSpinner distUtSpinner;
    private JSpinner timeUtSpinner;

    private JPanel ptPanel;
    private JSpinner maxModeSpeedSpinner;
    private JSpinner walkSpeedSpinner;
    private JSpinner ptTransferRadiusSpinner;
    private JSpinner ptMaxTransfersSpinner;
    private JSpinner ptMinTransferTimeSpinner;
    private JSpinner ptAccessRadiusSpinner;
    private JSpinner ptEgressRadiusSpinner;

    /**
     * Legs of the last transit journey, walks and rides in travel order. The list is replaced as a
     * whole on the event thread and drawn by paintOverlay.
     */
    private final List<PtRouteSegment> ptSegments = new ArrayList<>();

    public RoutingManager(QuavaRioPanel panel, QuavaRioGuiApp app) {
        this.panel = panel;
        this.app = app;
    }

    /** Network/transit/events data the router pulls from — the chosen
     *  analysis scope's snapshot, or the panel's current data when no scope
     *  exists yet. */
    private Network scopeNetwork() {
        return scope != null ? scope.getNetwork() : panel.getNetwork();
    }
    private TransitManager scopeTransit() {
        return scope != null ? scope.getTransitLayer() : panel.getTransitManager();
    }
    private EventsProcessing scopeEvents() {
        return scope != null ? scope.getEventsLayer() : panel.getEditEventsLayer();
    }

    /**
     * Builds the whole dialog once, lazily from showDialog. Settings are grouped into common,
     * network-cost and transit panels inside a scroll pane, with a directions text area below a
     * split divider and Clear/Calculate buttons at the bottom. It also creates the scope panel,
     * whose changes trigger a recalculation.
     */
    private void createDialog() {
        dialog = new JDialog(app, "Routing Configuration", false);
        dialog.setLayout(new BorderLayout(5, 5));

        dialog.setSize(420, 680);
        dialog.setLocationRelativeTo(panel);

        // Header with logo
        JLabel logoLabel = new JLabel(new FlatSVGIcon("logos/routing.svg"));
        JLabel infoLabel = new JLabel("<html><i>Click anywhere on the map to set start and end points. Clear to reset.</i></html>");
        JPanel headerPanel = new JPanel(new BorderLayout(10, 0));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        headerPanel.add(logoLabel, BorderLayout.WEST);
        headerPanel.add(infoLabel, BorderLayout.CENTER);

        modeBox = new JComboBox<>();
        JPanel pMode = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pMode.add(new JLabel("Mode:")); pMode.add(modeBox);

        // Index 0 routes on free speeds. Index 1 uses event-derived speeds, which makes the route
        // depend on departure time (see isTimeDependentModeActive).
        speedTypeBox = new JComboBox<>(new String[]{"Freespeed", "Events Average Speed"});
        JPanel pSpType = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pSpType.add(new JLabel("Speed Type:")); pSpType.add(speedTypeBox);

        // Cap applied to every link speed for network routes; the 130 km/h default is converted to
        // about 36.1 m/s in computeRoute.
        maxModeSpeedSpinner = new JSpinner(new SpinnerNumberModel(130.0, 1.0, 300.0, 5.0));
        JPanel pMaxSpeed = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pMaxSpeed.add(new JLabel("Max Mode Speed (km/h):")); pMaxSpeed.add(maxModeSpeedSpinner);

        // The slider value divided by four gives the stroke width in paintOverlay; the listener
        // repaints so a width change shows at once.
        routeWidthSlider = new JSlider(1, 100, 20);
        routeWidthSlider.addChangeListener(e -> panel.repaint());
        JPanel pWidth = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pWidth.add(new JLabel("Route Width:")); pWidth.add(routeWidthSlider);

        // Walking speed for off-network legs and all transit walks, converted from km/h by
        // dividing by 3.6; the 4 km/h default is about 1.11 m/s.
        walkSpeedSpinner = new JSpinner(new SpinnerNumberModel(4.0, 1.0, 10.0, 0.5));
        JPanel pWalkSpeed = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pWalkSpeed.add(new JLabel("Off-Network Walk (km/h):")); pWalkSpeed.add(walkSpeedSpinner);

        // Both utilities are negated into link cost, so the defaults weight each second of travel
        // six times as much as each metre of length.
        distUtSpinner = new JSpinner(new SpinnerNumberModel(-1.0, -100.0, 100.0, 0.1));
        timeUtSpinner = new JSpinner(new SpinnerNumberModel(-6.0, -100.0, 100.0, 0.1));
        JPanel pDist = new JPanel(new FlowLayout(FlowLayout.LEFT)); pDist.add(new JLabel("Distance Utility:")); pDist.add(distUtSpinner);
        JPanel pTime = new JPanel(new FlowLayout(FlowLayout.LEFT)); pTime.add(new JLabel("Time Utility:")); pTime.add(timeUtSpinner);

        // Transfer, access and egress radii are in metres. Minimum transfer time is in minutes and
        // becomes seconds in computePtRoute. Max transfers allows that many boardings beyond the
        // first.
        ptTransferRadiusSpinner = new JSpinner(new SpinnerNumberModel(800.0, 100.0, 5000.0, 100.0));
        ptMaxTransfersSpinner = new JSpinner(new SpinnerNumberModel(3, 0, 10, 1));
        ptMinTransferTimeSpinner = new JSpinner(new SpinnerNumberModel(2.0, 0.0, 30.0, 0.5));
        ptAccessRadiusSpinner = new JSpinner(new SpinnerNumberModel(1500.0, 100.0, 10000.0, 100.0));
        ptEgressRadiusSpinner = new JSpinner(new SpinnerNumberModel(1500.0, 100.0, 10000.0, 100.0));

        JPanel pTransRadius = new JPanel(new FlowLayout(FlowLayout.LEFT)); pTransRadius.add(new JLabel("Transfer Radius (m):")); pTransRadius.add(ptTransferRadiusSpinner);
        JPanel pMaxTrans = new JPanel(new FlowLayout(FlowLayout.LEFT)); pMaxTrans.add(new JLabel("Max Transfers:")); pMaxTrans.add(ptMaxTransfersSpinner);
        JPanel pMinTrans = new JPanel(new FlowLayout(FlowLayout.LEFT)); pMinTrans.add(new JLabel("Min Transfer Time (min):")); pMinTrans.add(ptMinTransferTimeSpinner);
        JPanel pAccessRad = new JPanel(new FlowLayout(FlowLayout.LEFT)); pAccessRad.add(new JLabel("Access Radius (m):")); pAccessRad.add(ptAccessRadiusSpinner);
        JPanel pEgressRad = new JPanel(new FlowLayout(FlowLayout.LEFT)); pEgressRad.add(new JLabel("Egress Radius (m):")); pEgressRad.add(ptEgressRadiusSpinner);

        JTextArea ptInfoArea = new JTextArea("Note: This is a simplified routing approach, not MATSim's intermodal routing algorithm.");
        ptInfoArea.setLineWrap(true);
        ptInfoArea.setWrapStyleWord(true);
        ptInfoArea.setOpaque(false);
        ptInfoArea.setEditable(false);
        ptInfoArea.setFocusable(false);
        ptInfoArea.setFont(new Font("SansSerif", Font.ITALIC, 11));
        ptInfoArea.setForeground(Color.GRAY);
        JPanel pPtInfo = new JPanel(new BorderLayout());
        pPtInfo.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pPtInfo.add(ptInfoArea, BorderLayout.CENTER);

        // One constraint object is reused across the three sub-panels; gridy is reset to 0 before
        // each panel so its rows start at the top.
        GridBagConstraints subGbc = new GridBagConstraints();
        subGbc.gridx = 0; subGbc.gridy = 0; subGbc.weightx = 1.0; subGbc.fill = GridBagConstraints.HORIZONTAL;

        JPanel commonPanel = new JPanel(new GridBagLayout());
        commonPanel.setBorder(BorderFactory.createTitledBorder("Common Settings"));
        commonPanel.add(pMode, subGbc); subGbc.gridy++;
        commonPanel.add(pSpType, subGbc); subGbc.gridy++;
        commonPanel.add(pMaxSpeed, subGbc); subGbc.gridy++;
        commonPanel.add(pWidth, subGbc); subGbc.gridy++;
        commonPanel.add(pWalkSpeed, subGbc); subGbc.gridy++;

        subGbc.gridy = 0;
        costPanel = new JPanel(new GridBagLayout());
        costPanel.setBorder(BorderFactory.createTitledBorder("Network Cost Utilities"));
        costPanel.add(pDist, subGbc); subGbc.gridy++;
        costPanel.add(pTime, subGbc); subGbc.gridy++;

        subGbc.gridy = 0;
        ptPanel = new JPanel(new GridBagLayout());
        ptPanel.setBorder(BorderFactory.createTitledBorder("Schedule-Based Transit Settings"));
        ptPanel.add(pTransRadius, subGbc); subGbc.gridy++;
        ptPanel.add(pMaxTrans, subGbc); subGbc.gridy++;
        ptPanel.add(pMinTrans, subGbc); subGbc.gridy++;
        ptPanel.add(pAccessRad, subGbc); subGbc.gridy++;
        ptPanel.add(pEgressRad, subGbc); subGbc.gridy++;
        ptPanel.add(pPtInfo, subGbc); subGbc.gridy++;
        // Transit settings stay hidden until the recalc listener sees the transit mode selected.
        ptPanel.setVisible(false);

        JPanel settingsPanel = new JPanel(new GridBagLayout());
        settingsPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(0,0,10,0);
        settingsPanel.add(commonPanel, gbc); gbc.gridy++;
        settingsPanel.add(costPanel, gbc); gbc.gridy++;
        settingsPanel.add(ptPanel, gbc); gbc.gridy++;

        // A weighted empty filler takes the leftover height, so the setting groups stay packed at
        // the top of the scroll pane.
        gbc.weighty = 1.0;
        settingsPanel.add(new JPanel(), gbc);

        JScrollPane scrollPane = new JScrollPane(settingsPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        routeInfoArea = new JTextArea("Click on the map to set a start point.");
        routeInfoArea.setEditable(false);
        routeInfoArea.setLineWrap(true);
        routeInfoArea.setWrapStyleWord(true);
        routeInfoArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
        routeInfoArea.setMargin(new Insets(5, 5, 5, 5));

        JScrollPane infoScrollPane = new JScrollPane(routeInfoArea);
        infoScrollPane.setBorder(BorderFactory.createTitledBorder("Directions & Status"));

        // Settings get 65% of any extra height and the directions area gets the rest.
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, infoScrollPane);
        splitPane.setResizeWeight(0.65);
        splitPane.setDividerSize(5);
        splitPane.setBorder(BorderFactory.createEmptyBorder());

        // Shared handler for mode and speed-type changes: it checks that the needed data exists,
        // toggles which settings apply, then recomputes. Transit without a schedule that has
        // facilities falls back to car when car is listed. Event speeds without analysed link
        // volumes reset the box to Freespeed and end this call without toggling panels or
        // recalculating.
        ActionListener recalcListener = e -> {
            // Ignores events fired while updateModeList is rebuilding the list.
            if (isUpdatingModeList) return;
            boolean isPt = "schedule-based public transit".equals(modeBox.getSelectedItem());
            boolean isCongested = speedTypeBox.getSelectedIndex() == 1;

            if (isPt) {
                if (scopeTransit() == null || !scopeTransit().isTransitScheduleLoaded() || scopeTransit().getTransitSchedule().getFacilities().isEmpty()) {
                    JOptionPane.showMessageDialog(dialog, "Schedule-based public transit routing is not available.\nPlease load a transit schedule first.", "Transit Schedule Not Loaded", JOptionPane.WARNING_MESSAGE);
                    for(int i=0; i<modeBox.getItemCount(); i++) if("car".equals(modeBox.getItemAt(i))) modeBox.setSelectedItem("car");
                    isPt = false;
                }
            } else if (isCongested) {
                if (scopeEvents() == null || !scopeEvents().isLinkVolumesAnalyzed()) {
                    JOptionPane.showMessageDialog(dialog, "Event-based speeds are not available.\nPlease load an events file with Link Volumes analysis enabled first.", "Events Not Loaded", JOptionPane.WARNING_MESSAGE);
                    speedTypeBox.setSelectedIndex(0);
                    return;
                }
            }

            // Transit routing reads neither the cost utilities, the speed type nor the speed cap,
            // so those controls are hidden or disabled in transit mode.
            costPanel.setVisible(!isPt);
            speedTypeBox.setEnabled(!isPt);
            maxModeSpeedSpinner.setEnabled(!isPt);

            ptPanel.setVisible(isPt);

            app.updateAnimationTimeRange();
            recalculate();

            dialog.revalidate();
            dialog.repaint();
        };
        modeBox.addActionListener(recalcListener);
        speedTypeBox.addActionListener(recalcListener);

        infoFooterLabel = new JLabel();
        infoFooterLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));

        JPanel footerInfoPanel = new JPanel(new BorderLayout());
        footerInfoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        footerInfoPanel.add(infoFooterLabel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        JButton calcBtn = new JButton("Calculate Route");
        // Recomputes only when both points are set; otherwise the hint goes to the app's info
        // text, not to the dialog.
        calcBtn.addActionListener(e -> {
            if (startCoord != null && endCoord != null) {
                recalculate();
            }
            else{
                app.getInfoText().append("\nPlease select both start and end coordinates on the map first.");
            }
        });

        JButton clearBtn = new JButton("Clear");
        // Resets the points and drawn results first, then cancels any running worker. A result the
        // worker has already queued is dropped, because it checks for null points before applying
        // itself.
        clearBtn.addActionListener(e -> {
            startCoord = null;
            endCoord = null;
            ptSegments.clear(); lastCarPath = null;
            routeInfoArea.setText("Cleared. Click on the map to set a new start point.");
            if (routingWorker != null && !routingWorker.isDone()) {
                routingWorker.cancel(true);
            }
            panel.getSelectionModel().clearSelection();
            panel.repaint();
        });
        buttonPanel.add(clearBtn); buttonPanel.add(calcBtn);

        JPanel bottomWrapper = new JPanel(new BorderLayout(5, 5));
        bottomWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
        bottomWrapper.add(footerInfoPanel, BorderLayout.CENTER);
        bottomWrapper.add(buttonPanel, BorderLayout.SOUTH);

        // Scope the router to a snapshot. Recalculate when it changes so the
        // path is recomputed against the newly-selected run.
        scope = new AnalysisScopePanel(panel,
                EnumSet.of(AnalysisScopePanel.Part.NETWORK, AnalysisScopePanel.Part.TRANSIT,
                        AnalysisScopePanel.Part.EVENTS),
                this::onScopeChanged);
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(headerPanel, BorderLayout.NORTH);
        northPanel.add(scope, BorderLayout.SOUTH);

        dialog.add(northPanel, BorderLayout.NORTH);
        dialog.add(splitPane, BorderLayout.CENTER);
        dialog.add(bottomWrapper, BorderLayout.SOUTH);

        // Hiding instead of disposing keeps all controls and state for the next showDialog. The
        // listener returns the panel from routing to select mode, just as closeDialog does.
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                app.updateAnimationTimeRange();
                if (panel.getCurrentMode() == QuavaRioPanel.Mode.ROUTING) {
                    panel.setMode(QuavaRioPanel.Mode.SELECT);
                    app.restoreSelectModeState();
                }
            }
        });
    }

    /**
     * Closes the window from code. It does nothing if the dialog was never built or is already
     * hidden, so repeated calls have no further effect.
     */
    public void closeDialog() {
        if (dialog == null || !dialog.isVisible()) {
            return;
        }

        dialog.setVisible(false);
        app.updateAnimationTimeRange();
        if (panel.getCurrentMode() == QuavaRioPanel.Mode.ROUTING) {
            panel.setMode(QuavaRioPanel.Mode.SELECT);
            app.restoreSelectModeState();
        }
    }

    /**
     * Entry point for the routing tool. It builds the dialog on first use, refreshes the scope
     * snapshot and the mode list, and repeats the transit availability check, so a remembered
     * transit selection without a schedule falls back to car before the dialog appears.
     */
    public void showDialog() {
        if(dialog == null) {
            createDialog();
        }
        if (scope != null) scope.refresh();
        updateModeList();

        boolean isPt = "schedule-based public transit".equals(modeBox.getSelectedItem());
        if (isPt && (scopeTransit() == null || !scopeTransit().isTransitScheduleLoaded() || scopeTransit().getTransitSchedule().getFacilities().isEmpty())) {
            JOptionPane.showMessageDialog(dialog,
                    "Schedule-based public transit routing is not available.\nPlease load a transit schedule first.",
                    "Transit Schedule Not Loaded", JOptionPane.WARNING_MESSAGE);
            for(int i=0; i<modeBox.getItemCount(); i++) if("car".equals(modeBox.getItemAt(i))) modeBox.setSelectedItem("car");
        }

        dialog.setVisible(true);
        // The footer is refreshed after showing, so it reflects the current timeline time.
        updateFooterInfo();
        app.updateAnimationTimeRange();
    }
    /**
     * Rebuilds the mode list from the union of allowed modes over all scope links. Car goes first
     * when present, and the other modes follow in HashSet order, with 'pt' and the transit label
     * excluded. The transit entry is always appended last. The previous selection is kept if still
     * listed, else car, else the first item. Without a network the list is left unchanged.
     */
    private void updateModeList() {
        Network network = scopeNetwork();
        if(network == null) return;

        isUpdatingModeList = true;
        try {
            String currentSelection = (String) modeBox.getSelectedItem();
            Set<String> modes = new HashSet<>();
            for (Link link : network.getLinks().values()) {
                modes.addAll(link.getAllowedModes());
            }
            modeBox.removeAllItems();

            if (modes.contains("car")) {
                modeBox.addItem("car");
            }

            for (String mode : modes) {
                if (!"schedule-based public transit".equals(mode) && !"car".equals(mode) && !"pt".equals(mode)) {
                    modeBox.addItem(mode);
                }
            }

            modeBox.addItem("schedule-based public transit");

            if (currentSelection != null && ((DefaultComboBoxModel<?>)modeBox.getModel()).getIndexOf(currentSelection) != -1) {
                modeBox.setSelectedItem(currentSelection);
            }
            else if (modes.contains("car")) {
                modeBox.setSelectedItem("car");
            }
            else if(modeBox.getItemCount() > 0) {
                modeBox.setSelectedIndex(0);
            }
        } finally {
            // The finally block lifts the guard even if reading the network throws; otherwise the
            // mode listener would stay muted for good.
            isUpdatingModeList = false;
        }
    }

    public boolean isDialogVisible() { return dialog != null && dialog.isVisible(); }
    public JDialog getDialog() { return dialog; }

    /**
     * True when the result depends on departure time, that is, with event-based speeds or with
     * transit. Before the dialog exists it reports false.
     */
    public boolean isTimeDependentModeActive() {
        if(modeBox == null || speedTypeBox == null) return false;
        String mode = (String) modeBox.getSelectedItem();
        return speedTypeBox.getSelectedIndex() == 1 || "schedule-based public transit".equals(mode);
    }

    /**
     * For time-dependent modes the footer shows the departure time taken from the panel's current
     * simulation time. It is a no-op before the dialog is built.
     */
    public void updateFooterInfo() {
        if(infoFooterLabel == null) return;
        if (isTimeDependentModeActive()) {
            double simTime = panel.getCurrentTime();
            String timeStr = MStudioTimeFormatUtils.writeTime(simTime);
            infoFooterLabel.setText("<html><font color='#d97706'><i>Note: Use the timeline slider to change the departure time.</i></font><br>Current departure time: <b>" + timeStr + "</b></html>");
        } else {
            infoFooterLabel.setText("<html><font color='gray'><i>Current mode is time-independent.</i></font></html>");
        }
    }

    /**
     * Map clicks cycle through three states. The first sets the start, the second sets the end and
     * starts routing, and any later click starts over with a new start point, discarding the
     * previous result and selection. Clicks are ignored while the dialog is hidden.
     */
    public void handleMapClick(Point screenPoint, MStudioCoord coord) {
        if (!isDialogVisible()) return;

        if (startCoord == null) {
            startCoord = coord;
            routeInfoArea.setText("Start point set. Select destination on map.");
        }
        else if (endCoord == null) {
            endCoord = coord;
            panel.repaint();
            recalculate();
        }
        else {
            startCoord = coord;
            endCoord = null;
            ptSegments.clear(); lastCarPath = null;
            panel.getSelectionModel().clearSelection();
            routeInfoArea.setText("Start point set. Select destination on map.");
        }
        panel.repaint();
    }

    /** The scope selection changed — recompute the route against the new
     *  snapshot's network/transit/events. */
    private void onScopeChanged() {
        recalculate();
        panel.repaint();
    }

    /**
     * Every recompute passes through here. It refreshes the footer, needs both points, cancels any
     * running worker, clears the drawn results and starts a new SwingWorker that picks the network
     * or the transit router.
     */
    public void recalculate() {
        updateFooterInfo();
        if (startCoord == null || endCoord == null) return;

        double currentTime = panel.getCurrentTime();
        boolean isAnimating = app.isAnimationPlaying();
        boolean isScrubbing = app.getTimeSlider() != null && app.getTimeSlider().getValueIsAdjusting();

        // During playback or timeline dragging, time-dependent routes are recomputed only after at
        // least 60 s of simulation time: with the last run at 28800 s, 28830 s is skipped and
        // 28870 s recomputes. Time-independent modes, and a paused timeline, always recompute.
        if (isTimeDependentModeActive() && (isAnimating || isScrubbing)) {
            if (lastCalculatedTime >= 0 && Math.abs(currentTime - lastCalculatedTime) < 60.0) {
                return;
            }
        }

        lastCalculatedTime = currentTime;

        if (routingWorker != null && !routingWorker.isDone()) {
            routingWorker.cancel(true);
        }

        // Old results are cleared at once, so the map does not keep showing a route for settings
        // that no longer apply while the worker runs.
        ptSegments.clear(); lastCarPath = null;

        String depTimeStr = MStudioTimeFormatUtils.writeTime(panel.getCurrentTime(), "HH:MM:SS");
        routeInfoArea.setText("Computing route...\nDeparture Time: " + depTimeStr);
        panel.repaint();

        // The worker only computes. Each router posts its own results to the event thread with
        // invokeLater and checks there for cancellation.
        routingWorker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {

                boolean isPt = "schedule-based public transit".equals(modeBox.getSelectedItem());
                if (isPt) {
                    computePtRoute(this);
                } else {
                    computeRoute(this);
                }
                return null;
            }

            @Override
            protected void done() {
                if (!isCancelled()) {
                    panel.repaint();
                }
            }
        };

        routingWorker.execute();
    }

    /**
     * Network router. It snaps the start and end points to nodes of links that allow the selected
     * mode and runs Dijkstra between those nodes at the current simulation time. It then adds
     * walking time for the two snap distances and posts the result, a no-route message, or an
     * off-network walk estimate to the event thread.
     */
    private void computeRoute(SwingWorker<Void, Void> worker) {
        if (startCoord == null || endCoord == null || scopeNetwork() == null) return;

        String mode = (String) modeBox.getSelectedItem();
        boolean congested = speedTypeBox.getSelectedIndex() == 1;
        // Converts km/h to m/s: 130 / 3.6 is about 36.1 m/s.
        double maxModeSpeedMs = ((Number)maxModeSpeedSpinner.getValue()).doubleValue() / 3.6;

        double dUt = ((Number) distUtSpinner.getValue()).doubleValue();
        double tUt = ((Number) timeUtSpinner.getValue()).doubleValue();
        double walkSpeedMs = ((Number) walkSpeedSpinner.getValue()).doubleValue() / 3.6;

        Node startNode = null, endNode = null;
        double minStartDist = Double.MAX_VALUE, minEndDist = Double.MAX_VALUE;

        // A link with no allowed-modes set counts as open to every mode. Start candidates are the
        // to-nodes and end candidates the from-nodes of the passing links, and the nearest of each
        // is kept together with its distance for the walking legs.
        for (Link l : scopeNetwork().getLinks().values()) {
            if (l.getAllowedModes() != null && !l.getAllowedModes().contains(mode)) continue;

            double dStartTo = MStudioNetworkUtils.getEuclideanDistance(startCoord, l.getToNode().getCoord());
            if (dStartTo < minStartDist) {
                minStartDist = dStartTo;
                startNode = l.getToNode();
            }

            double dEndFrom = MStudioNetworkUtils.getEuclideanDistance(endCoord, l.getFromNode().getCoord());
            if (dEndFrom < minEndDist) {
                minEndDist = dEndFrom;
                endNode = l.getFromNode();
            }
        }

        // Both nodes are null only when no link passes the mode filter, since each passing link
        // offers a candidate for both ends.
        if (startNode != null && endNode != null) {
            // Link time is length divided by the chosen speed. If the free speed exceeds a cap of
            // 8.33 m/s (30 km/h), a 100 m link takes 100 / 8.33 = 12 s.
            final LinkTime timeCalc = new LinkTime() {
                @Override
                public double getLinkTime(Link link) {
                    // The 0.1 floor keeps a zero or negative free speed from producing a division
                    // by zero or a negative time.
                    double linkSpeed = Math.max(0.1, link.getFreespeed());

                    // In event mode, the link's binned speed for the current simulation time
                    // replaces free speed when the lookup gives a value of at least 1; otherwise
                    // free speed stays.
                    if (congested && scopeEvents() != null && scopeEvents().isLinkVolumesAnalyzed()) {
                        Integer speedObj = scopeEvents().getLinkVolumePerBinTypeAndTime(link.getId(), "speed_15min", panel.getCurrentTime());
                        if (speedObj != null && speedObj > 0.1) {
                            linkSpeed = speedObj;
                        }
                    }
                    linkSpeed = Math.min(linkSpeed, maxModeSpeedMs);
                    return link.getLengthMeters() / linkSpeed;
                }
            };
            // Cost applies the negated utilities to time and length, and disallowed links get
            // infinite cost so Dijkstra never uses them. With the defaults, the 12 s, 100 m link
            // above costs 12·6 + 100·1 = 172.
            final LinkDisutility disCalc = new LinkDisutility() {
                @Override
                public double getLinkDisutility(Link link) {
                    if (link.getAllowedModes() != null && !link.getAllowedModes().contains(mode)) return Double.POSITIVE_INFINITY;
                    double time = timeCalc.getLinkTime(link);
                    return (time * -tUt) + (link.getLengthMeters() * -dUt);
                }
            };

            DijkstraPathCalculator router = new DijkstraPathCalculator(disCalc, timeCalc);
            RoutePath path = router.calcLeastCostPath(startNode, endNode, panel.getCurrentTime(), null, null);

            if (path != null && path.links() != null) {

                // Snap distances become walking legs at off-network speed: 200 m at 4 km/h (1.11
                // m/s) takes 180 s, which is 3.0 min.
                double walkToStartMin = (minStartDist / walkSpeedMs) / 60.0;
                double driveTimeMin = path.travelTime() / 60.0;
                double walkFromEndMin = (minEndDist / walkSpeedMs) / 60.0;
                double totalTimeMin = walkToStartMin + driveTimeMin + walkFromEndMin;

                double arrivalTime = panel.getCurrentTime() + (totalTimeMin * 60.0);
                String arrTimeStr = MStudioTimeFormatUtils.writeTime(arrivalTime, "HH:MM:SS");

                StringBuilder sb = new StringBuilder();
                sb.append("Mode: ").append(mode).append("\n\n");
                sb.append("✅ Route found!\n");
                sb.append("Total travel time: ").append(String.format("%.1f", totalTimeMin)).append(" min\n");
                sb.append("Arrive at: ").append(arrTimeStr).append("\n\nDirections:\n");

                // Walk legs under 10 m are left out of the directions text but still count in the
                // total time.
                if (minStartDist > 10) {
                    sb.append("🚶 Walk to network: ").append(String.format("%.0f", minStartDist)).append("m (").append(String.format("%.1f", walkToStartMin)).append(" min)\n");
                }
                sb.append("🚗 Drive ").append(path.links().size()).append(" links (").append(String.format("%.1f", driveTimeMin)).append(" min)\n");
                if (minEndDist > 10) {
                    sb.append("🚶 Walk to destination: ").append(String.format("%.0f", minEndDist)).append("m (").append(String.format("%.1f", walkFromEndMin)).append(" min)\n");
                }

                sb.append("\nLink IDs:\n");
                for (int i = 0; i < path.links().size(); i++) {
                    sb.append(path.links().get(i).getId().toString());
                    if (i < path.links().size() - 1) sb.append(", ");
                }

                // Runs on the event thread. A cancelled worker or cleared points mean the result
                // is stale, so it is dropped. Otherwise the route replaces the selection and is
                // stored for paintOverlay, and listeners are notified once after all links are
                // added.
                SwingUtilities.invokeLater(() -> {
                    if (worker.isCancelled()) return;
                    // If the start/end points were cleared while the route was being
                    // computed, drop this result instead of repopulating the panel and
                    // re-selecting the route that Clear just wiped.
                    if (startCoord == null || endCoord == null) return;
                    
                    routeInfoArea.setText(sb.toString());
                    routeInfoArea.setCaretPosition(0);
                    
                    panel.getSelectionModel().clearSelection();
                    lastCarPath = path;
                    for (Link l : path.links()) { panel.getSelectionModel().addLinkToSelection(l); }
                    panel.getSelectionModel().notifyListener();
                });
            } else {
                SwingUtilities.invokeLater(() -> {
                    if (worker.isCancelled()) return;
                    lastCarPath = null;
                    // If the start/end points were cleared while the route was being
                    // computed, drop this result instead of repopulating the panel.
                    if (startCoord == null || endCoord == null) return;
                    
                    routeInfoArea.setText("No connected route found between the nearest network links.");
                });
            }
        } else {
            // No link allows the mode, so only a straight-line walk between the two points is
            // reported.
            double directDist = MStudioNetworkUtils.getEuclideanDistance(startCoord, endCoord);
            double walkTimeMin = (directDist / walkSpeedMs) / 60.0;

            SwingUtilities.invokeLater(() -> {
                if (worker.isCancelled()) return;
                lastCarPath = null;
                // If the start/end points were cleared while the route was being
                // computed, drop this result instead of repopulating the panel.
                if (startCoord == null || endCoord == null) return;
                
                routeInfoArea.setText("No network links found for mode '" + mode + "'.\n\n🚶 Direct off-network walk:\nDistance: " + String.format("%.0f", directDist) + " m\nWalk time: " + String.format("%.1f", walkTimeMin) + " min");
            });
        }
    }

    /**
     * Transit router: an earliest-arrival search over stops, ordered by absolute time. From the
     * start it walks to stops within the access radius. From each settled stop it tries egress to
     * the destination, walks to stops within the transfer radius, and rides to later stops of
     * every route that boards there, on the first departure it can catch. The best chain of states
     * is then turned into map segments, directions text and a selection.
     */
    private void computePtRoute(SwingWorker<Void, Void> worker) {
        if (startCoord == null || endCoord == null) return;
        PtSchedule schedule = (scopeTransit() != null) ? scopeTransit().getTransitSchedule() : null;
        if (schedule == null || schedule.getFacilities().isEmpty()) {
             SwingUtilities.invokeLater(() -> routeInfoArea.setText("No transit schedule loaded! Cannot route PT."));
             return;
        }

        double walkSpeedMs = ((Number) walkSpeedSpinner.getValue()).doubleValue() / 3.6;
        double transferRadius = ((Number) ptTransferRadiusSpinner.getValue()).doubleValue();
        int maxTransfers = ((Number) ptMaxTransfersSpinner.getValue()).intValue();
        double minTransferSec = ((Number) ptMinTransferTimeSpinner.getValue()).doubleValue() * 60.0;
        double accessRadius = ((Number) ptAccessRadiusSpinner.getValue()).doubleValue();
        double egressRadius = ((Number) ptEgressRadiusSpinner.getValue()).doubleValue();
        // Departure time is the panel's current simulation time in seconds; every state time is
        // absolute on this base.
        double simTime = panel.getCurrentTime();

        // Pre-index the schedule: sorted departures, stop offsets and boarding routes per stop
        final Map<PtRoute, double[]> sortedDepartureTimes = new HashMap<>();
        final Map<PtRoute, PtDeparture[]> sortedDepartureRefs = new HashMap<>();
        final Map<PtRoute, double[]> arrivalOffsetCache = new HashMap<>();
        final Map<PtRoute, double[]> departureOffsetCache = new HashMap<>();
        final Map<Id<PtStopFacility>, List<RouteStopIndex>> routesAtStop = new HashMap<>();

        for (PtLine line : schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                // Cache Departures sorted by time
                List<PtDeparture> deps = new ArrayList<>(route.getPtDepartures().values());
                // Departures are sorted ascending so lowerBound can find the first one still
                // catchable.
                deps.sort((d1, d2) -> Double.compare(d1.getDepartureTime(), d2.getDepartureTime()));
                double[] depTimes = new double[deps.size()];
                PtDeparture[] depRefs = new PtDeparture[deps.size()];
                for (int i = 0; i < deps.size(); i++) {
                    depTimes[i] = deps.get(i).getDepartureTime();
                    depRefs[i] = deps.get(i);
                }
                sortedDepartureTimes.put(route, depTimes);
                sortedDepartureRefs.put(route, depRefs);

                // Cache Stop Offsets and Stop Index mapping
                List<PtRouteStop> stops = route.getPtRouteStops();
                double[] arrOff = new double[stops.size()];
                double[] depOff = new double[stops.size()];
                for (int i = 0; i < stops.size(); i++) {
                    PtRouteStop rs = stops.get(i);
                    // Missing offsets are filled from each other. Only a departure offset of 120
                    // gives arrival 120, only an arrival offset gives the same departure, and
                    // neither gives 0 for both.
                    double a = getSafeOffsetDouble(rs.getArrivalTimeOffset());
                    double d = getSafeOffsetDouble(rs.getDepartureTimeOffset());

                    if (Double.isNaN(a)) a = Double.isNaN(d) ? 0.0 : d;
                    if (Double.isNaN(d)) d = a;

                    arrOff[i] = a;
                    depOff[i] = d;

                    // Only stops that allow boarding are indexed, so the search never boards where
                    // boarding is not allowed. Position i is recorded so a ride scans only the
                    // later stops.
                    if (rs.isAllowBoarding()) {
                        routesAtStop.computeIfAbsent(rs.getPtStopFacility().getId(), k -> new ArrayList<>())
                                    .add(new RouteStopIndex(route, i));
                    }
                }
                arrivalOffsetCache.put(route, arrOff);
                departureOffsetCache.put(route, depOff);
            }
        }

        // A grid cell is at least as wide as the largest search radius, so each query spans at
        // most three cells per axis; the 100 m floor keeps cells from becoming tiny.
        double cellSize = Math.max(transferRadius, Math.max(accessRadius, egressRadius));
        if(cellSize < 100) cellSize = 100;

        final StopGrid grid = new StopGrid(schedule.getFacilities().values(), cellSize);
        final PriorityQueue<PtRouterState> pq = new PriorityQueue<>();

        // Earliest settled time per stop. Because the queue yields states in time order, a stop is
        // expanded only once, when it is first polled.
        final Map<Id<PtStopFacility>, Double> visited = new HashMap<>();
        // The root stands for the start point: no stop, no boardings, no parent. It is never
        // queued and serves only as the parent of access walks and of a direct walk.
        PtRouterState rootState = new PtRouterState(null, startCoord, simTime, 0, null, true, null);

        // Find initial stops
        for (PtStopFacility stop : grid.query(startCoord, accessRadius)) {
            // Access legs are queued as walk states with zero boardings. The grid returns a square
            // of candidates, so each one is checked against the true radius.
            double dist = MStudioNetworkUtils.getEuclideanDistance(startCoord, stop.getCoord());
            if (dist <= accessRadius) {
                double wTime = dist / walkSpeedMs;
                pq.add(new PtRouterState(stop.getId(), stop.getCoord(), simTime + wTime, 0, rootState, true, null));
            }
        }

        double bestEndAbsTime = Double.MAX_VALUE;
        PtRouterState bestEndState = null;

        // A direct walk seeds the best arrival when the points lie within the larger of the access
        // and egress radii, so transit must beat it to be chosen.
        double directWalk = MStudioNetworkUtils.getEuclideanDistance(startCoord, endCoord);
        if (directWalk <= Math.max(accessRadius, egressRadius)) {
            double arrTime = simTime + (directWalk / walkSpeedMs);
            bestEndAbsTime = arrTime;
            bestEndState = new PtRouterState(null, endCoord, arrTime, 0, rootState, true, null);
        }

        while (!pq.isEmpty()) {
            if (worker.isCancelled()) return;

            PtRouterState curr = pq.poll();

            // States leave the queue in time order. Once one is no earlier than the best arrival,
            // none of the rest can improve it, so the search stops.
            if (curr.absTime >= bestEndAbsTime) break; // Pruning
            if (curr.stopId != null) {
                Double prev = visited.get(curr.stopId);
                // An equal or earlier visit has already expanded this stop, so the duplicate is
                // skipped.
                if (prev != null && prev <= curr.absTime) continue;
                visited.put(curr.stopId, curr.absTime);
            }

            // Walk to destination from this stop
            double distToEnd = MStudioNetworkUtils.getEuclideanDistance(curr.coord, endCoord);
            // Egress: every expanded stop near the destination offers a candidate arrival. The end
            // state keeps this stop as its parent for reconstruction.
            if (distToEnd <= egressRadius) {
                double arrTime = curr.absTime + (distToEnd / walkSpeedMs);
                if (arrTime < bestEndAbsTime) {
                    bestEndAbsTime = arrTime;
                    bestEndState = new PtRouterState(null, endCoord, arrTime, curr.boardings, curr, true, null);
                }
            }

            // Only the root and end states lack a stop id, and neither is queued; this guards the
            // stop-based steps below.
            if (curr.stopId == null) continue;

            // Walk to nearby transfer stops
            for (PtStopFacility nextStop : grid.query(curr.coord, transferRadius)) {
                // Transfer walks to other stops keep the boarding count. A candidate is not queued
                // if it would arrive no earlier than the best arrival, or at a stop already
                // settled no later.
                if (nextStop.getId().equals(curr.stopId)) continue;
                double dist = MStudioNetworkUtils.getEuclideanDistance(curr.coord, nextStop.getCoord());
                if (dist <= transferRadius) {
                    double arrTime = curr.absTime + (dist / walkSpeedMs);
                    if (arrTime >= bestEndAbsTime) continue;

                    Double v = visited.get(nextStop.getId());
                    if (v == null || !(v <= arrTime)) {
                        pq.add(new PtRouterState(nextStop.getId(), nextStop.getCoord(), arrTime, curr.boardings, curr, true, null));
                    }
                }
            }

            // Board the next departures from the cached schedule
            if (curr.boardings < maxTransfers + 1) {
                // Boardings are capped at maxTransfers + 1, so with 3 transfers allowed a journey
                // may use up to four rides.
                List<RouteStopIndex> indices = routesAtStop.get(curr.stopId);
                if (indices == null) continue;

                for (RouteStopIndex rsi : indices) {
                    PtRoute route = rsi.route;
                    int startIndex = rsi.stopIndex;

                    double[] depTimes = sortedDepartureTimes.get(route);
                    PtDeparture[] depRefs = sortedDepartureRefs.get(route);
                    double[] depOff = departureOffsetCache.get(route);
                    double[] arrOff = arrivalOffsetCache.get(route);

                    double earliestBoarding = curr.absTime;
                    // Minimum transfer time applies only after arriving by ride; after a walk, the
                    // vehicle can be boarded on arrival.
                    if (curr.parent != null && !curr.isWalk) {
                        earliestBoarding += minTransferSec;
                    }

                    // Find start departure time using our bounds search
                    double targetDepTime = earliestBoarding - depOff[startIndex];
                    // Departure times are trip start times, so subtracting this stop's departure
                    // offset gives the earliest trip start that still reaches the stop in time.
                    // Example: the stop is reached at 29400 s and its offset is 300, so the target
                    // is 29100. With trips at 28800, 29400 and 30000, lowerBound picks 29400,
                    // which passes the stop at 29700.
                    int idx = lowerBound(depTimes, targetDepTime);
                    // Skips the route when no later trip remains in its timetable.
                    if (idx >= depTimes.length) continue;

                    PtDeparture bestDep = depRefs[idx];
                    List<PtRouteStop> stops = route.getPtRouteStops();

                    // Rides that one trip to every later stop and stops scanning once arrivals
                    // reach the best known arrival. Each stop that allows alighting becomes a ride
                    // state with one more boarding and the boarding stop as its parent.
                    for (int j = startIndex + 1; j < stops.size(); j++) {
                        PtRouteStop nextRs = stops.get(j);
                        double absArrTime = bestDep.getDepartureTime() + arrOff[j];
                        if (absArrTime >= bestEndAbsTime) break;

                        if (nextRs.isAllowAlighting()) {
                            Id<PtStopFacility> nextStopId = nextRs.getPtStopFacility().getId();
                            Double v = visited.get(nextStopId);

                            if (v == null || !(v <= absArrTime)) {
                                MStudioCoord nextStopCoord = nextRs.getPtStopFacility().getCoord();
                                pq.add(new PtRouterState(nextStopId, nextStopCoord, absArrTime, curr.boardings + 1, curr, false, route));
                            }
                        }
                    }
                }
            }
        }

        // Follows parent links back from the best end state and reverses them, giving
        // start-to-destination order with the root first.
        if (bestEndState != null) {
            List<PtRouterState> pathStates = new ArrayList<>();
            PtRouterState curr = bestEndState;
            while (curr != null) { pathStates.add(curr); curr = curr.parent; }
            Collections.reverse(pathStates);

            // GENERATE PT SHAPES
            List<PtRouteSegment> tempSegments = new ArrayList<>();
            // Each consecutive pair of states becomes one segment. For a ride, the earlier state
            // is the boarding stop and the later one the alighting stop.
            for (int i = 1; i < pathStates.size(); i++) {
                PtRouterState p = pathStates.get(i - 1);
                PtRouterState s = pathStates.get(i);

                List<Id<Link>> routeLinks = null;
                List<MStudioCoord> intermediateCoords = null;

                if (!s.isWalk && s.route != null) {
                    routeLinks = new ArrayList<>();
                    intermediateCoords = new ArrayList<>();
                    PtRoute route = s.route;
                    List<PtRouteStop> routeStops = route.getPtRouteStops();

                    // Locate boarding and alighting positions on the route
                    int boardIdx = -1, alightIdx = -1;
                    // Scans all stops and keeps the last matching position for each, so a route
                    // that visits a stop twice uses its later visit. Geometry is built only when
                    // boarding comes before alighting.
                    for (int k = 0; k < routeStops.size(); k++) {
                        if (p.stopId != null && routeStops.get(k).getPtStopFacility().getId().equals(p.stopId)) boardIdx = k;
                        if (s.stopId != null && routeStops.get(k).getPtStopFacility().getId().equals(s.stopId)) alightIdx = k;
                    }

                    if (boardIdx != -1 && alightIdx != -1 && boardIdx < alightIdx) {
                        for (int k = boardIdx; k <= alightIdx; k++) {
                            intermediateCoords.add(routeStops.get(k).getPtStopFacility().getCoord());
                        }

                        if (route.getNetworkRoute() != null) {
                            NetworkRoute nr = route.getNetworkRoute();
                            List<Id<Link>> fullLinks = new ArrayList<>();
                            // The full link sequence is the start link, then the inner links, then
                            // the end link unless it repeats the last one.
                            if (nr.getStartLinkId() != null) fullLinks.add(nr.getStartLinkId());
                            if (nr.getLinkIds() != null) fullLinks.addAll(nr.getLinkIds());
                            if (nr.getEndLinkId() != null && (fullLinks.isEmpty() || !fullLinks.get(fullLinks.size() - 1).equals(nr.getEndLinkId()))) {
                                fullLinks.add(nr.getEndLinkId());
                            }

                            // Match stops to links in route order to find the ridden link range
                            int currentStopSearchIdx = 0;
                            // Walks the links in order and advances through the route stops
                            // whenever a link equals the next stop's link, recording the link
                            // positions where the boarding and alighting stops match.
                            int lStart = -1, lEnd = -1;
                            for (int j = 0; j < fullLinks.size(); j++) {
                                Id<Link> linkId = fullLinks.get(j);
                                if (currentStopSearchIdx < routeStops.size()) {
                                    Id<Link> expectedStopLink = routeStops.get(currentStopSearchIdx).getPtStopFacility().getLinkId();
                                    if (linkId.equals(expectedStopLink)) {
                                        if (currentStopSearchIdx == boardIdx) lStart = j;
                                        if (currentStopSearchIdx == alightIdx) lEnd = j;
                                        currentStopSearchIdx++;
                                    }
                                }
                            }

                            // Fallback: first/last occurrence of the boarding and alighting stop links
                            if (lStart == -1 || lEnd == -1 || lStart > lEnd) {
                                // If the ordered match fails, the first occurrence of the boarding
                                // stop's link and the last occurrence of the alighting stop's link
                                // are used instead.
                                Id<Link> startLinkId = routeStops.get(boardIdx).getPtStopFacility().getLinkId();
                                Id<Link> endLinkId = routeStops.get(alightIdx).getPtStopFacility().getLinkId();
                                lStart = fullLinks.indexOf(startLinkId);
                                lEnd = fullLinks.lastIndexOf(endLinkId);
                            }

                            // Ridden links run inclusively from the boarding link to the alighting
                            // link. Without a valid range the list stays empty, and drawing falls
                            // back to stop coordinates.
                            if (lStart != -1 && lEnd != -1 && lStart <= lEnd) {
                                routeLinks.addAll(fullLinks.subList(lStart, lEnd + 1));
                            }
                        }
                    }
                }
                // Walk segments carry null links and null coordinates and are drawn as straight
                // dashed lines.
                tempSegments.add(new PtRouteSegment(p.coord, s.coord, s.isWalk, routeLinks, intermediateCoords));
            }

            // Trip time is rounded to whole minutes: 1710 s is 28.5 min, which rounds to 29.
            int tripTimeMins = (int) Math.round((bestEndAbsTime - simTime) / 60.0);

            StringBuilder sb = new StringBuilder();
            String depStr = MStudioTimeFormatUtils.writeTime(simTime, "HH:MM:SS");
            String arrStr = MStudioTimeFormatUtils.writeTime(bestEndAbsTime, "HH:MM:SS");

            // Transfers are boardings minus one, never below zero, so a walk-only journey shows 0.
            sb.append("✅ Route found!\n")
              .append("Travel time: ").append(tripTimeMins).append(" min\n")
              .append(depStr).append(" - ").append(arrStr).append("\n")
              .append("Transfers: ").append(bestEndState.boardings - 1 >= 0 ? bestEndState.boardings - 1 : 0).append("\n\n")
              .append("Directions:\n");

            Set<PtLine> selLines = new LinkedHashSet<>();
            Set<PtRoute> selRoutes = new LinkedHashSet<>();
            Map<PtRoute, PtLine> routeToLineMap = new HashMap<>();
            
            // Directions loop. Consecutive ride states on the same route are merged into one ride
            // line by advancing i to the last of them, and each walk gets its own line. Durations
            // round to whole minutes, with a minimum of 1.
            for (int i = 1; i < pathStates.size(); i++) {
                PtRouterState prev = pathStates.get(i-1);
                PtRouterState step = pathStates.get(i);

                int durationMin = (int) Math.round((step.absTime - prev.absTime) / 60.0);
                if (durationMin < 1) durationMin = 1;

                String timeStr = MStudioTimeFormatUtils.writeTime(prev.absTime, "HH:MM:SS");

                if (!step.isWalk) {
                    // Find last ride segment of this route
                    int j = i;
                    while (j < pathStates.size() && !pathStates.get(j).isWalk && pathStates.get(j).route != null && pathStates.get(j).route.equals(step.route)) {
                        j++;
                    }
                    PtRouterState endRideState = pathStates.get(j - 1);

                    int rideDuration = (int) Math.round((endRideState.absTime - prev.absTime) / 60.0);
                    if (rideDuration < 1) rideDuration = 1;

                    String toStop = String.valueOf(endRideState.stopId);
                    if (endRideState.stopId != null) {
                        PtStopFacility sf = schedule.getFacilities().get(endRideState.stopId);
                        if (sf != null && sf.getPtStopName() != null) toStop = sf.getPtStopName();
                    }

                    // Find parent line for ID
                    String lineId = "Unknown";
                    PtLine matchedLine = null;
                    // Linear scan for the line that owns this route. If none matches, the text
                    // says 'Unknown' and the map stores a null line.
                    for (PtLine l : schedule.getPtLines().values()) {
                        if (l.getRoutes().containsKey(step.route.getId())) {
                            lineId = l.getId().toString();
                            matchedLine = l;
                            break;
                        }
                    }
                    if (matchedLine != null) selLines.add(matchedLine);
                    selRoutes.add(step.route);
                    routeToLineMap.put(step.route, matchedLine);

                    String modeStr = step.route.getTransportMode();
                    String modeLower = (modeStr == null) ? "" : modeStr.toLowerCase();
                    // Bus is the default icon. Order matters below: 'u-bahn' and 'strassenbahn'
                    // also contain 'bahn', and 'rope train' contains 'train', so the specific
                    // modes are tested before the generic train pattern.
                    String emoji = "🚌";
                    
                    // Regex matching against common mode names and German translations
                    if (modeLower.matches(".*(subway|metro|underground|tube|u-bahn).*")) emoji = "🚇";
                    else if (modeLower.matches(".*(tram|tramway|strassenbahn).*")) emoji = "🚋";
                    else if (modeLower.matches(".*(ferry|boat|ship|water|schiff).*")) emoji = "⛴️";
                    else if (modeLower.matches(".*(cable car|rope train|funicular|seilbahn|gondola).*")) emoji = "🚡";
                    else if (modeLower.matches(".*(train|rail|railway|bahn|eisenbahn).*")) emoji = "🚆";

                    sb.append(timeStr).append(" ").append(emoji).append(" Ride ")
                      .append(modeStr).append(" line ").append(lineId).append(" to ")
                      .append(toStop).append(" (").append(rideDuration).append(" min)\n");
                    
                    i = j - 1; // Forward the loop to the stop we just arrived at
                } else {
                    // End states have no stop id, so a walk without one is labelled as the
                    // destination.
                    String toStop = "Destination";
                    if (step.stopId != null) {
                        PtStopFacility sf = schedule.getFacilities().get(step.stopId);
                        toStop = (sf != null && sf.getPtStopName() != null) ? sf.getPtStopName() : "Stop " + step.stopId;
                    }
                    sb.append(timeStr).append(" 🚶 Walk to ").append(toStop).append(" (").append(durationMin).append(" min)\n");
                }
            }
            sb.append(arrStr).append(" 🏁 Arrive at Destination\n");

            // Collect link IDs of the ride segments
            Set<Id<Link>> selLinks = new LinkedHashSet<>();
            // Linked sets keep journey order while dropping links shared between rides.
            for (PtRouteSegment seg : tempSegments) {
                if (seg.routeLinks != null) {
                    selLinks.addAll(seg.routeLinks);
                }
            }

            if (!selLines.isEmpty()) {
                sb.append("\nTransit Lines:\n");
                sb.append(selLines.stream().map(l -> l.getId().toString()).collect(Collectors.joining(", ")));
                sb.append("\n");
            }
            if (!selRoutes.isEmpty()) {
                sb.append("\nTransit Routes:\n");
                sb.append(selRoutes.stream().map(r -> r.getId().toString()).collect(Collectors.joining(", ")));
                sb.append("\n");
            }
            if (!selLinks.isEmpty()) {
                sb.append("\nLink IDs:\n");
                sb.append(selLinks.stream().map(Id::toString).collect(Collectors.joining(", ")));
                sb.append("\n");
            }

            // Applied on the event thread only if still current. It swaps in the new segments,
            // selects the ridden transit routes with their lines and every ridden link found in
            // the scope network, and notifies listeners once.
            SwingUtilities.invokeLater(() -> {
                if (worker.isCancelled()) return;
                // If the start/end points were cleared while the route was being
                // computed, drop this result instead of repopulating the panel and
                // re-selecting the route that Clear just wiped.
                if (startCoord == null || endCoord == null) return;
                
                ptSegments.clear();
                ptSegments.addAll(tempSegments);

                routeInfoArea.setText(sb.toString());
                routeInfoArea.setCaretPosition(0);

                panel.getSelectionModel().clearSelection();
                for (PtRoute r : selRoutes) {
                    panel.getSelectionModel().addTransitRouteToSelection(r, routeToLineMap.get(r));
                }
                for (Id<Link> linkId : selLinks) {
                    Link linkObj = scopeNetwork().getLinks().get(linkId);
                    if (linkObj != null) {
                        panel.getSelectionModel().addLinkToSelection(linkObj);
                    }
                }
                panel.getSelectionModel().notifyListener();
            });

        } else {
             SwingUtilities.invokeLater(() -> {
                 if (worker.isCancelled()) return;
                 // If the start/end points were cleared while the route was being
                 // computed, drop this result instead of repopulating the panel.
                 if (startCoord == null || endCoord == null) return;
                 routeInfoArea.setText("No public transit route found within constraints.");
             });
        }
    }

    /**
     * Draws routing results over the map while the dialog is visible. Every coordinate passes
     * through getDisplayCoord and then the panel's view transform. Order: the car route, or else a
     * dashed straight guide line; then transit segments and their junction dots; then the start
     * and end pins on top.
     */
    public void paintOverlay(java.awt.Graphics2D g2d, java.util.function.Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        if (!isDialogVisible()) return;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Stroke width is the slider value divided by 4: the default 20 gives 5 px, the maximum
        // 100 gives 25 px, and 5 px is used before the slider exists.
        float wSlider = (routeWidthSlider != null) ? routeWidthSlider.getValue() / 4.0f : 5.0f;

        // 1. Draw car route
        if (lastCarPath != null && lastCarPath.links() != null && !lastCarPath.links().isEmpty()) {
            // Dashed connectors show the walks from the start point to the first link's from-node,
            // and from the last link's to-node to the end point.
            if(startCoord != null && endCoord != null) {
                MStudioCoord firstNetNode = lastCarPath.links().get(0).getFromNode().getCoord();
                MStudioCoord lastNetNode = lastCarPath.links().get(lastCarPath.links().size() - 1).getToNode().getCoord();

                java.awt.geom.Point2D sP = panel.getViewState().worldToScreen(getDisplayCoord.apply(startCoord).getX(), getDisplayCoord.apply(startCoord).getY());
                java.awt.geom.Point2D fnP = panel.getViewState().worldToScreen(getDisplayCoord.apply(firstNetNode).getX(), getDisplayCoord.apply(firstNetNode).getY());
                java.awt.geom.Point2D eP = panel.getViewState().worldToScreen(getDisplayCoord.apply(endCoord).getX(), getDisplayCoord.apply(endCoord).getY());
                java.awt.geom.Point2D lnP = panel.getViewState().worldToScreen(getDisplayCoord.apply(lastNetNode).getX(), getDisplayCoord.apply(lastNetNode).getY());

                g2d.setColor(new Color(120, 120, 120, 200));
                Stroke dashed = new BasicStroke(Math.max(2, wSlider * 0.6f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[]{8, 8}, 0);
                g2d.setStroke(dashed);
                g2d.draw(new Line2D.Double(sP, fnP));
                g2d.draw(new Line2D.Double(lnP, eP));
            }

            g2d.setColor(new Color(155, 89, 182, 230));
            g2d.setStroke(new BasicStroke(wSlider, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (Link l : lastCarPath.links()) {
                MStudioCoord dispFrom = getDisplayCoord.apply(l.getFromNode().getCoord());
                MStudioCoord dispTo = getDisplayCoord.apply(l.getToNode().getCoord());
                java.awt.geom.Point2D p1 = panel.getViewState().worldToScreen(dispFrom.getX(), dispFrom.getY());
                java.awt.geom.Point2D p2 = panel.getViewState().worldToScreen(dispTo.getX(), dispTo.getY());
                g2d.draw(new Line2D.Double(p1, p2));
            }
            g2d.setStroke(new BasicStroke(1.0f));

            // Draw transfer points of any PT segments
            if (ptSegments.size() > 1) {
                // Junction dots mark where the mode changes or where two rides meet; consecutive
                // walks get none. Each dot's diameter is twice the stroke width.
                float dotSize = wSlider * 2.0f;
                g2d.setStroke(new BasicStroke(Math.max(1, wSlider * 0.2f)));
                for (int i = 0; i < ptSegments.size() - 1; i++) {
                    PtRouteSegment seg1 = ptSegments.get(i);
                    PtRouteSegment seg2 = ptSegments.get(i + 1);

                    if (seg1.isWalk != seg2.isWalk || (!seg1.isWalk && !seg2.isWalk)) {
                        MStudioCoord disp = getDisplayCoord.apply(seg1.to);
                        java.awt.geom.Point2D p = panel.getViewState().worldToScreen(disp.getX(), disp.getY());
                        g2d.setColor(Color.WHITE);
                        g2d.fill(new java.awt.geom.Ellipse2D.Double(p.getX() - dotSize/2, p.getY() - dotSize/2, dotSize, dotSize));
                        g2d.setColor(new Color(30, 144, 255));
                        g2d.draw(new java.awt.geom.Ellipse2D.Double(p.getX() - dotSize/2, p.getY() - dotSize/2, dotSize, dotSize));
                    }
                }
                g2d.setStroke(new BasicStroke(1.0f));
            }
        }
        // 2. Draw Dashed line between start and end
        else if (lastCarPath == null && startCoord != null && endCoord != null && !isPtModeActive()) {
            java.awt.geom.Point2D sP = panel.getViewState().worldToScreen(getDisplayCoord.apply(startCoord).getX(), getDisplayCoord.apply(startCoord).getY());
            java.awt.geom.Point2D eP = panel.getViewState().worldToScreen(getDisplayCoord.apply(endCoord).getX(), getDisplayCoord.apply(endCoord).getY());

            g2d.setColor(new Color(120, 120, 120, 200));
            Stroke dashed = new BasicStroke(Math.max(2, wSlider * 0.6f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[]{8, 8}, 0);
            g2d.setStroke(dashed);
            g2d.draw(new Line2D.Double(sP, eP));
            g2d.setStroke(new BasicStroke(1.0f));
        }

        // 3. Draw PT route
        if (!ptSegments.isEmpty()) {
            for (PtRouteSegment seg : ptSegments) {
                MStudioCoord dispFrom = getDisplayCoord.apply(seg.from);
                MStudioCoord dispTo = getDisplayCoord.apply(seg.to);
                java.awt.geom.Point2D p1 = panel.getViewState().worldToScreen(dispFrom.getX(), dispFrom.getY());
                java.awt.geom.Point2D p2 = panel.getViewState().worldToScreen(dispTo.getX(), dispTo.getY());

                if (seg.isWalk) {
                    g2d.setColor(new Color(120, 120, 120, 200));
                    Stroke dashed = new BasicStroke(Math.max(2, wSlider * 0.6f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[]{8, 8}, 0);
                    g2d.setStroke(dashed);
                    g2d.draw(new Line2D.Double(p1, p2));
                } else {
                    g2d.setColor(new Color(30, 144, 255, 230));
                    g2d.setStroke(new BasicStroke(wSlider, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // Rides follow resolved network links as one polyline that starts at the first
                    // link's from-node and passes through each to-node; ids missing from the scope
                    // network are skipped. If none resolves the segment becomes a straight line.
                    // Rides without links join the stop coordinates instead, with the straight
                    // line as the last resort.
                    if (seg.routeLinks != null && !seg.routeLinks.isEmpty()) {
                        Path2D.Double path = new Path2D.Double();
                        boolean first = true;
                        for (Id<Link> linkId : seg.routeLinks) {
                            Link l = scopeNetwork().getLinks().get(linkId);
                            if (l != null) {
                                MStudioCoord dispFrom2 = getDisplayCoord.apply(l.getFromNode().getCoord());
                                MStudioCoord dispTo2 = getDisplayCoord.apply(l.getToNode().getCoord());
                                java.awt.geom.Point2D pf = panel.getViewState().worldToScreen(dispFrom2.getX(), dispFrom2.getY());
                                java.awt.geom.Point2D pt = panel.getViewState().worldToScreen(dispTo2.getX(), dispTo2.getY());
                                if (first) { path.moveTo(pf.getX(), pf.getY()); first = false; }
                                path.lineTo(pt.getX(), pt.getY());
                            }
                        }
                        if (!first) g2d.draw(path);
                        else g2d.draw(new Line2D.Double(p1, p2));
                    } else if (seg.intermediateCoords != null && !seg.intermediateCoords.isEmpty()) {
                        Path2D.Double path = new Path2D.Double();
                        boolean first = true;
                        for (MStudioCoord c : seg.intermediateCoords) {
                            MStudioCoord disp = getDisplayCoord.apply(c);
                            java.awt.geom.Point2D p = panel.getViewState().worldToScreen(disp.getX(), disp.getY());
                            if (first) { path.moveTo(p.getX(), p.getY()); first = false; }
                            else path.lineTo(p.getX(), p.getY());
                        }
                        if (!first) g2d.draw(path);
                        else g2d.draw(new Line2D.Double(p1, p2));
                    } else {
                        g2d.draw(new Line2D.Double(p1, p2));
                    }
                }
            }
            g2d.setStroke(new BasicStroke(1.0f));

            // 4. Draw PT Waypoints / Nodes
            if (ptSegments.size() > 1) {
                // Same junction rule as for the car branch: a dot at each segment end where walk
                // and ride meet or two rides meet, 10 px across at the default width.
                float dotSize = wSlider * 2.0f;
                g2d.setStroke(new BasicStroke(Math.max(1, wSlider * 0.2f)));
                for (int i = 0; i < ptSegments.size() - 1; i++) {
                    PtRouteSegment seg1 = ptSegments.get(i);
                    PtRouteSegment seg2 = ptSegments.get(i + 1);

                    if (seg1.isWalk != seg2.isWalk || (!seg1.isWalk && !seg2.isWalk)) {
                        MStudioCoord disp = getDisplayCoord.apply(seg1.to);
                        java.awt.geom.Point2D p = panel.getViewState().worldToScreen(disp.getX(), disp.getY());
                        g2d.setColor(Color.WHITE);
                        g2d.fill(new java.awt.geom.Ellipse2D.Double(p.getX() - dotSize/2, p.getY() - dotSize/2, dotSize, dotSize));
                        g2d.setColor(new Color(30, 144, 255));
                        g2d.draw(new java.awt.geom.Ellipse2D.Double(p.getX() - dotSize/2, p.getY() - dotSize/2, dotSize, dotSize));
                    }
                }
                g2d.setStroke(new BasicStroke(1.0f));
            }
        }

        // 5. Draw Markers (Pins with Flags)
        if (startCoord != null) {
            // Pins are drawn last so they sit above all route lines.
            MStudioCoord dispCoord = getDisplayCoord.apply(startCoord);
            java.awt.geom.Point2D screenPos = panel.getViewState().worldToScreen(dispCoord.getX(), dispCoord.getY());
            drawMapPin(g2d, screenPos, new Color(46, 204, 113));
        }
        if (endCoord != null) {
            MStudioCoord dispCoord = getDisplayCoord.apply(endCoord);
            java.awt.geom.Point2D screenPos = panel.getViewState().worldToScreen(dispCoord.getX(), dispCoord.getY());
            drawFlagPin(g2d, screenPos, new Color(231, 76, 60));
        }
    }

    /**
     * Draws a flag whose pole foot sits at the given point. The pole rises 34 px, and the
     * triangular flag spans from 34 to 14 px above the foot, pointing 20 px right. It works on a
     * copy of the graphics, so stroke and color changes do not reach the caller.
     */
    private void drawFlagPin(Graphics2D g2d, java.awt.geom.Point2D screenPos, Color color) {
        int cx = (int) screenPos.getX();
        int cy = (int) screenPos.getY();

        Graphics2D g = (Graphics2D) g2d.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Shadow at base
        g.setColor(new Color(0, 0, 0, 60));
        g.fillOval(cx - 5, cy - 2, 10, 4);

        // Pole
        g.setColor(new Color(80, 80, 80));
        g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(cx, cy, cx, cy - 34);

        // Triangle flag hoisted on the pole
        java.awt.geom.Path2D flagPath = new java.awt.geom.Path2D.Double();
        flagPath.moveTo(cx + 1, cy - 34);
        flagPath.lineTo(cx + 20, cy - 24);
        flagPath.lineTo(cx + 1, cy - 14);
        flagPath.closePath();

        // Flag fill and outline
        g.setColor(color);
        g.fill(flagPath);
        g.setColor(color.darker().darker());
        g.setStroke(new BasicStroke(1.2f));
        g.draw(flagPath);

        g.dispose();
    }

    /**
     * Draws a drop-shaped pin 34 px tall with its tip at the given point, built from two cubic
     * curves mirrored about the vertical axis. A white dot is centred 24 px above the tip. Like
     * drawFlagPin, it draws on a disposable copy of the graphics.
     */
    private void drawMapPin(Graphics2D g2d, java.awt.geom.Point2D screenPos, Color color) {
        int cx = (int) screenPos.getX();
        int cy = (int) screenPos.getY();

        Graphics2D g = (Graphics2D) g2d.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Shadow
        g.setColor(new Color(0, 0, 0, 60));
        g.fillOval(cx - 5, cy - 2, 10, 4);

        // Pin Head - drop shape with its tip at the clicked point
        java.awt.geom.Path2D.Double pinPath = new java.awt.geom.Path2D.Double();
        pinPath.moveTo(cx, cy);
        pinPath.curveTo(cx - 14, cy - 14, cx - 14, cy - 34, cx,      cy - 34); // Left dome
        pinPath.curveTo(cx + 14, cy - 34, cx + 14, cy - 14, cx,      cy);       // Right dome
        pinPath.closePath();

        // Fill and Stroke
        g.setColor(color);
        g.fill(pinPath);
        g.setColor(color.darker().darker());
        g.setStroke(new BasicStroke(1.2f));
        g.draw(pinPath);

        g.setColor(Color.WHITE);
        g.fillOval(cx - 5, cy - 29, 10, 10);

        g.dispose();
    }

    // --- HELPERS & SEARCH CLASSES ---

    private static double getSafeOffsetDouble(MStudioTime mStudioTime) {
        // Null or empty offsets become NaN, so the caller can tell a missing offset from a zero
        // one.
        if(mStudioTime == null) return Double.NaN;
        return mStudioTime.orElse(Double.NaN);
    }

    /**
     * Returns the first index whose value is not below the given one, or the array length if all
     * values are smaller; the array must be ascending. For [100, 200, 300], 200 gives 1, 250 gives
     * 2 and 400 gives 3.
     */
    private static int lowerBound(double[] arr, double value) {
        int lo = 0, hi = arr.length;
        while (lo < hi) {
            // The unsigned shift halves the sum without an int overflow turning the midpoint
            // negative.
            int mid = (lo + hi) >>> 1;
            if (arr[mid] < value) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /**
     * Uniform grid that buckets stops by cell, so radius searches visit only nearby cells instead
     * of every stop.
     */
    private static final class StopGrid {
        private final double cellSize;
        private final Map<Long, List<PtStopFacility>> cells = new HashMap<>();

        StopGrid(Collection<PtStopFacility> facilities, double cellSize) {
            this.cellSize = cellSize;
            for (PtStopFacility f : facilities) {
                MStudioCoord c = f.getCoord();
                long key = key(cellX(c.getX()), cellY(c.getY()));
                cells.computeIfAbsent(key, k -> new ArrayList<>()).add(f);
            }
        }

        /**
         * Flooring keeps negative coordinates in the right cell: with a cell size of 1500, x = -10
         * maps to cell -1 and x = 3200 to cell 2.
         */
        private int cellX(double x) { return (int) Math.floor(x / cellSize); }
        private int cellY(double y) { return (int) Math.floor(y / cellSize); }
        /**
         * Packs both cell indices into one long: x goes into the upper 32 bits, and y is masked to
         * the lower 32 so a negative y cannot spill its sign bits into x.
         */
        private static long key(int cx, int cy) { return ((long) cx << 32) ^ (cy & 0xffffffffL); }

        /**
         * Returns every stop in the cells touched by the square around the point, which can
         * include stops beyond the radius; the callers filter by exact distance.
         */
        List<PtStopFacility> query(MStudioCoord coord, double radius) {
            int minX = cellX(coord.getX() - radius), maxX = cellX(coord.getX() + radius);
            int minY = cellY(coord.getY() - radius), maxY = cellY(coord.getY() + radius);
            List<PtStopFacility> out = new ArrayList<>();
            for (int cx = minX; cx <= maxX; cx++)
                for (int cy = minY; cy <= maxY; cy++) {
                    List<PtStopFacility> bucket = cells.get(key(cx, cy));
                    if (bucket != null) out.addAll(bucket);
                }
            return out;
        }
    }

    /**
     * Records that a route can be boarded at a stop, and at which position in the route's stop
     * list.
     */
    private static class RouteStopIndex {
        PtRoute route;
        int stopIndex;
        RouteStopIndex(PtRoute route, int stopIndex) {
            this.route = route;
            this.stopIndex = stopIndex;
        }
    }

    /**
     * One search label: a stop (or the start or end point when the id is null) reached at an
     * absolute time, the rides taken so far, the state it came from, and whether it was reached on
     * foot or by riding the given route. Labels are ordered by time only, so the queue polls the
     * earliest.
     */
    private static class PtRouterState implements Comparable<PtRouterState> {
        Id<PtStopFacility> stopId; MStudioCoord coord; double absTime; int boardings; PtRouterState parent; boolean isWalk; PtRoute route;
        PtRouterState(Id<PtStopFacility> stopId, MStudioCoord coord, double absTime, int boardings, PtRouterState parent, boolean isWalk, PtRoute route) {
            this.stopId=stopId; this.coord=coord; this.absTime=absTime; this.boardings=boardings; this.parent=parent; this.isWalk=isWalk; this.route=route;
        }
        @Override public int compareTo(PtRouterState o) { return Double.compare(this.absTime, o.absTime); }
    }

    /**
     * Used by paintOverlay to suppress the straight guide line in transit mode.
     */
    private boolean isPtModeActive() {
        if (modeBox == null) return false;
        return "schedule-based public transit".equals(modeBox.getSelectedItem());
    }

    /**
     * One drawable leg of a transit journey between two state coordinates. A ride leg may also
     * hold the ridden link ids and the stop coordinates from boarding to alighting; a walk leg
     * holds null for both.
     */
    private static class PtRouteSegment {
        MStudioCoord from, to;
        boolean isWalk;
        List<Id<Link>> routeLinks;
        List<MStudioCoord> intermediateCoords;

        PtRouteSegment(MStudioCoord from, MStudioCoord to, boolean isWalk, List<Id<Link>> routeLinks, List<MStudioCoord> intermediateCoords) {
            this.from = from; this.to = to; this.isWalk = isWalk;
            this.routeLinks = routeLinks;
            this.intermediateCoords = intermediateCoords;
        }
    }
} // END RoutingManager
