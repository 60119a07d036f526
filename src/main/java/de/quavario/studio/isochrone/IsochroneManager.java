/*
 * Drives the map's isochrone tool: a non-modal settings dialog, a center point set from map
 * clicks, and the reachable links or stops computed from that center, which are then drawn over
 * the map. Each settings change, scope change or new center runs recalculate. It validates the
 * chosen mode and speed type, converts the spinner values to seconds and metres per second, and
 * passes them to PtIsochroneCalculator or NetworkIsochroneCalculator. It stores the returned times
 * in one of two maps. paintOverlay and getHoverInfo only read those maps, together with the
 * current spinner values. recalculate dereferences the combo box and spinner fields without null
 * checks, so initMode must have built the dialog before a center is set.
 */
package de.quavario.studio.isochrone;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.AnalysisScopePanel;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.transit.TransitManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.event.ChangeListener;

import org.locationtech.jts.index.SpatialIndex;

// Cross-layer scope: the network comes from the chosen network layer, PT routing uses
// the chosen transit layer and event-based speeds come from the chosen events layer.

public class IsochroneManager {
    /**
     * Supplies the view transform, the timeline's current time, the default layers when no scope
     * override exists, and the repaint target.
     */
    private final QuavaRioPanel panel;
    private final QuavaRioGuiApp app;

    /**
     * Stays null until createDialog runs, which is why updateFooterInfo returns early on null.
     */
    private JLabel infoFooterLabel;
    private JDialog isochroneDialog;
    /**
     * Assigned only in createDialog, so every scope helper falls back to the panel's own layers
     * until the dialog has been built once.
     */
    private AnalysisScopePanel scope;    // cross-layer overrides; null = use panel defaults
    /**
     * These nine fields are aliases of components owned by settingsPanel and are set in
     * createDialog. The time spinners hold minutes and the speed spinners hold km/h, as
     * recalculate's conversions show.
     */
    private JSpinner isoMaxTimeSpinner;
    private JSpinner isoDepWindowSpinner;
    private JComboBox<String> isoModeBox;
    private JSpinner isoMaxModeSpeedSpinner;
    private JSpinner isoWalkSpeedSpinner;
    private JComboBox<String> isoSpeedTypeBox;
    private JSpinner isoTransferRadiusSpinner;
    private JSpinner isoMaxTransfersSpinner;
    private JSpinner isoMinTransferTimeSpinner;
    /**
     * These three checkboxes are created by this class rather than by the settings panel, and they
     * affect only drawing, never the calculation.
     */
    private JCheckBox isoShowStopsCheckBox;
    private JCheckBox isoShowWalkingCirclesCheckBox;
    private JCheckBox isoShowAreaPolygonCheckBox;
    
    /**
     * Kept in network coordinates (setCenter converts out of OSM display coordinates when needed).
     * Null means no isochrone, and both paintOverlay and getHoverInfo then return at once.
     */
    private MStudioCoord centerCoord;
    /**
     * Link id to travel time from the center, in the same seconds as maxTimeSec, since
     * paintOverlay divides by it. Filled only in network modes and emptied at the start of every
     * full recalculation.
     */
    private final Map<Id<Link>, Double> reachableLinks = new HashMap<>();
    /**
     * Stop id to relative arrival time in seconds (getHoverInfo divides by 60 for minutes). Filled
     * only in schedule-based public transit mode.
     */
    private final Map<Id<PtStopFacility>, Double> reachableStops = new HashMap<>();
    private IsochroneSettingsPanel settingsPanel;

    /**
     * Builds no UI; the dialog is created lazily on the first initMode call.
     */
    public IsochroneManager(QuavaRioPanel panel, QuavaRioGuiApp app) {
        this.panel = panel;
        this.app = app;
    }

    /**
     * Creates the dialog once and reuses it afterwards, refreshes the scope's layer choices, and
     * rebuilds the mode list from the current network. Only then does it validate the selected
     * mode, so a network or schedule loaded since the last opening is taken into account.
     */
    public void initMode() {
        if (isochroneDialog == null) {
            createDialog();
        }
        if (scope != null) scope.refresh();   // keep the cross-layer ranges current
        updateModeList();
        isochroneDialog.setVisible(true);

        // Validation
        boolean isPt = "schedule-based public transit".equals(isoModeBox.getSelectedItem());
        // Public transit needs a transit layer, a loaded schedule and at least one stop facility.
        // If any is missing, the user is warned and the mode box is switched to "car" when that
        // item exists, which the mode box's action listener also reacts to.
        if (isPt && (scopeTransit() == null || !scopeTransit().isTransitScheduleLoaded() ||
                scopeTransit().getTransitSchedule().getFacilities().isEmpty())) {

            JOptionPane.showMessageDialog(isochroneDialog,
                    "Schedule-based public transit routing is not available.\n" +
                            "Please load a transit schedule first.",
                    "Transit Schedule Not Loaded",
                    JOptionPane.WARNING_MESSAGE);

            // Fallback to car
            for (int i = 0; i < isoModeBox.getItemCount(); i++) {
                if ("car".equals(isoModeBox.getItemAt(i))) {
                    isoModeBox.setSelectedItem("car");
                }
            }
            // Forced to false even when no "car" item exists, so the controls below are set up as
            // for a network mode.
            isPt = false;
        }

        // Update UI states
        if (isoDepWindowSpinner != null) {
            // Departure window, transfer settings and the stop, circle and area checkboxes only
            // apply to transit routing. Maximum mode speed and speed type only apply to network
            // routing.
            isoDepWindowSpinner.setEnabled(isPt);
            isoTransferRadiusSpinner.setEnabled(isPt);
            isoMaxTransfersSpinner.setEnabled(isPt);
            isoMinTransferTimeSpinner.setEnabled(isPt);
            isoShowStopsCheckBox.setEnabled(isPt);
            isoShowWalkingCirclesCheckBox.setEnabled(isPt);
            isoShowAreaPolygonCheckBox.setEnabled(isPt);
            isoMaxModeSpeedSpinner.setEnabled(!isPt);
            isoSpeedTypeBox.setEnabled(!isPt);
        }

        // Save current time, recalibrate timeline for PT
        double savedTime = panel.getCurrentTime();
        app.ptIsoChroneViewIsActive(isPt);
        app.updateAnimationTimeRange();

        // Restore time if it was valid (calculator will read panel.getCurrentTime() at calc time)
        if (savedTime > 0) {
            panel.setCurrentTime(savedTime);
        }

        isochroneDialog.setVisible(true);
        // Runs after the fallback so the footer describes the mode actually selected.
        updateFooterInfo();
        panel.repaint();
    }

    /**
     * Unlike the window's close button, this leaves the panel's interaction mode unchanged; it
     * does nothing if the dialog was never created.
     */
    public void closeDialog() {
        if (isochroneDialog != null) {
            isochroneDialog.setVisible(false);
            clear();
            app.ptIsoChroneViewIsActive(false);
            app.updateAnimationTimeRange();
        }
    }

    public boolean isDialogVisible() {
        return isochroneDialog != null && isochroneDialog.isVisible();
    }

    public JDialog getDialog() {
        return isochroneDialog;
    }

    /**
     * Settings are kept; only the center and both result maps are dropped, so the next paint draws
     * nothing.
     */
    public void clear() {
        centerCoord = null;
        reachableLinks.clear();
        reachableStops.clear();
        panel.repaint();
    }

    /**
     * Without a network there are no modes to offer, so the previous list stays.
     */
    private void updateModeList() {
        Network network = scopeNetwork();
        if (network == null) return;
        // While the list is being rebuilt, settingsPanel.isUpdatingModes() is true and the combo
        // listener ignores the selection events this causes.
        settingsPanel.setModes(network);
    }

    // ------------------------------------------------------------------
    // Cross-layer scope (null = panel default; explicit = user override).
    // ------------------------------------------------------------------
    private Network scopeNetwork() {
        // Each scope helper returns the scope panel's choice once it exists, and the panel's
        // default otherwise. Callers null-check the result before use.
        return scope != null ? scope.getNetwork() : panel.getNetwork();
    }

    private NetworkLayer scopeNetworkLayer() {
        return scope != null ? scope.getNetworkLayer() : panel.getEditNetworkLayer();
    }

    private TransitManager scopeTransit() {
        return scope != null ? scope.getTransitLayer() : panel.getTransitManager();
    }

    private EventsProcessing scopeEvents() {
        return scope != null ? scope.getEventsLayer() : panel.getEditEventsLayer();
    }

    private void createDialog() {
        // Non-modal, so the map stays usable for double-clicking a center while the dialog is
        // open.
        isochroneDialog = new JDialog(app, "Isochrone Settings", false);
        isochroneDialog.setLayout(new BorderLayout(5, 5));
        isochroneDialog.setSize(420, 680);
        isochroneDialog.setLocationRelativeTo(panel);

        JLabel logoLabel = new JLabel(new FlatSVGIcon("logos/isochrone.svg"));
        JLabel infoLabel = new JLabel("<html><i>Double click anywhere on the map to set the center. Single click to clear.</i></html>");

        JPanel headerPanel = new JPanel(new BorderLayout(10, 0));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        headerPanel.add(logoLabel, BorderLayout.WEST);
        headerPanel.add(infoLabel, BorderLayout.CENTER);

        // Use the shared settings panel
        settingsPanel = new IsochroneSettingsPanel(false);

        // Map components for internal use
        isoMaxTimeSpinner = settingsPanel.maxTimeSpinner;
        // Aliased so the listeners and recalculate can read the shared panel's controls directly.
        isoDepWindowSpinner = settingsPanel.depWindowSpinner;
        isoModeBox = settingsPanel.modeBox;
        isoMaxModeSpeedSpinner = settingsPanel.maxModeSpeedSpinner;
        isoWalkSpeedSpinner = settingsPanel.walkSpeedSpinner;
        isoSpeedTypeBox = settingsPanel.speedTypeBox;
        isoTransferRadiusSpinner = settingsPanel.transferRadiusSpinner;
        isoMaxTransfersSpinner = settingsPanel.maxTransfersSpinner;
        isoMinTransferTimeSpinner = settingsPanel.minTransferTimeSpinner;

        // Add the extra checkboxes to the settings panel for consistent layout
        isoShowStopsCheckBox = new JCheckBox("Show reachable stops");
        isoShowStopsCheckBox.setSelected(true);
        
        isoShowWalkingCirclesCheckBox = new JCheckBox("Show stops' walking circles");
        isoShowWalkingCirclesCheckBox.setSelected(true);
        // Circle and area visibility only change drawing, so a repaint is enough and no
        // recalculation runs.
        isoShowWalkingCirclesCheckBox.addActionListener(e -> panel.repaint());
        
        isoShowAreaPolygonCheckBox = new JCheckBox("Show isochrone area polygon");
        isoShowAreaPolygonCheckBox.setSelected(false);
        isoShowAreaPolygonCheckBox.addActionListener(e -> panel.repaint());

        JPanel pShowStops = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pShowStops.add(isoShowStopsCheckBox);

        JPanel pShowCircles = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pShowCircles.add(isoShowWalkingCirclesCheckBox);

        JPanel pShowArea = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pShowArea.add(isoShowAreaPolygonCheckBox);

        // Added to the settings panel's transit options so they sit with the other transit-only
        // controls.
        settingsPanel.addTransitOption(pShowStops);
        settingsPanel.addTransitOption(pShowCircles);
        settingsPanel.addTransitOption(pShowArea);
        
        // Wrap settings panel in another panel so it only takes the space it needs (filler below it)
        JPanel settingsHost = new JPanel(new GridBagLayout());
        // A GridBag host keeps the settings at their preferred height at the top, with an empty
        // filler row below.
        settingsHost.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        settingsHost.add(settingsPanel, gbc);
        // weighty 1.0 on the filler row gives it all spare vertical space, so the settings panel
        // is not stretched.
        gbc.gridy++; gbc.weighty = 1.0;
        settingsHost.add(new JPanel(), gbc);

        infoFooterLabel = new JLabel();
        infoFooterLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        footerPanel.add(infoFooterLabel, BorderLayout.CENTER);

        JScrollPane scrollPane = new JScrollPane(settingsHost);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        // Picks network, transit and events layers independently; any change calls onScopeChanged,
        // which recalculates and repaints.
        scope = new AnalysisScopePanel(panel, EnumSet.of(
                AnalysisScopePanel.Part.NETWORK, AnalysisScopePanel.Part.TRANSIT,
                AnalysisScopePanel.Part.EVENTS), this::onScopeChanged);
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(headerPanel, BorderLayout.NORTH);
        northPanel.add(scope, BorderLayout.SOUTH);

        isochroneDialog.add(northPanel, BorderLayout.NORTH);
        isochroneDialog.add(scrollPane, BorderLayout.CENTER);
        isochroneDialog.add(footerPanel, BorderLayout.SOUTH);

        // Listeners
        ActionListener recalcListener = e -> {
            // Rebuilding the mode list fires selection events, and recalculating on those would
            // run against a half-filled combo box.
            if (settingsPanel.isUpdatingModes()) return;
            boolean isPt = "schedule-based public transit".equals(isoModeBox.getSelectedItem());
            // Same availability check as in initMode. Switching to "car" here re-enters this
            // listener with the new selection.
            if (isPt && (scopeTransit() == null || !scopeTransit().isTransitScheduleLoaded() ||
                    scopeTransit().getTransitSchedule().getFacilities().isEmpty())) {

                JOptionPane.showMessageDialog(isochroneDialog,
                        "Schedule-based public transit routing is not available.\n" +
                                "Please load a transit schedule first.",
                        "Transit Schedule Not Loaded",
                        JOptionPane.WARNING_MESSAGE);

                // Fallback to car
                for (int i = 0; i < isoModeBox.getItemCount(); i++) {
                    if ("car".equals(isoModeBox.getItemAt(i))) {
                        isoModeBox.setSelectedItem("car");
                    }
                }
                isPt = false;
            }
            // Only a mode change toggles control states and reconfigures the timeline. A speed
            // type change goes straight to recalculate.
            if (e.getSource() == isoModeBox) {
                isoDepWindowSpinner.setEnabled(isPt);
                isoTransferRadiusSpinner.setEnabled(isPt);
                isoMaxTransfersSpinner.setEnabled(isPt);
                isoMinTransferTimeSpinner.setEnabled(isPt);
                isoShowStopsCheckBox.setEnabled(isPt);

                isoMaxModeSpeedSpinner.setEnabled(!isPt);
                isoSpeedTypeBox.setEnabled(!isPt);

                isoShowWalkingCirclesCheckBox.setEnabled(isPt);
                isoShowAreaPolygonCheckBox.setEnabled(isPt);

                // Re-calibrate GUI timeline for PT mode when switching modes
                double savedTime = panel.getCurrentTime();
                app.ptIsoChroneViewIsActive(isPt);
                app.updateAnimationTimeRange();
                if (savedTime > 0) {
                    panel.setCurrentTime(savedTime);
                }
            }
            recalculate();
        };

        // Every spinner edit recomputes the isochrone immediately with the new value.
        ChangeListener recalcChangeListener = e -> recalculate();
        isoMaxTimeSpinner.addChangeListener(recalcChangeListener);
        isoDepWindowSpinner.addChangeListener(recalcChangeListener);
        isoTransferRadiusSpinner.addChangeListener(recalcChangeListener);
        isoMaxTransfersSpinner.addChangeListener(recalcChangeListener);
        isoMinTransferTimeSpinner.addChangeListener(recalcChangeListener);
        
        isoModeBox.addActionListener(recalcListener);
        isoMaxModeSpeedSpinner.addChangeListener(recalcChangeListener);
        isoWalkSpeedSpinner.addChangeListener(recalcChangeListener);
        isoSpeedTypeBox.addActionListener(recalcListener);

        // Stop visibility is a drawing option only.
        isoShowStopsCheckBox.addActionListener(e -> panel.repaint());

        // Hiding rather than disposing keeps the dialog and its settings for the next initMode
        // call.
        isochroneDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        isochroneDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window also leaves isochrone mode and returns the panel to
                // selection. closeDialog does not do this step.
                clear();
                app.ptIsoChroneViewIsActive(false);
                app.updateAnimationTimeRange();
                if (panel.getCurrentMode() == QuavaRioPanel.Mode.ISOCHRONE) {
                    panel.setMode(QuavaRioPanel.Mode.SELECT);
                    app.restoreSelectModeState();
                }
            }
        });
    }

    public void setCenter(Point2D screenPoint) {
        // Converts the click to world coordinates of the current view; these are OSM display
        // coordinates when the OSM background is drawn.
        Point2D worldPos = panel.getViewState().screenToWorld(screenPoint);
        if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
            // Converting back to network coordinates keeps centerCoord in the same system as
            // network nodes and stops, for the calculators.
            centerCoord = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(worldPos.getX(), worldPos.getY()));
        } else {
            centerCoord = new MStudioCoord(worldPos.getX(), worldPos.getY());
        }
        recalculate();
    }

    /**
     * A different network, schedule or events source invalidates the current results, so they are
     * recomputed.
     */
    private void onScopeChanged() {
        recalculate();
        panel.repaint();
    }

    public void recalculate() {
        // Done first so the footer matches the mode and speed type even when a validation step
        // below returns early.
        updateFooterInfo();
        String selectedMode = (String) isoModeBox.getSelectedItem();
        boolean isPtMode = "schedule-based public transit".equals(selectedMode);
        // When transit is unavailable this returns without recomputing. Selecting "car" fires the
        // combo listener, which starts the next calculation with that mode.
        if (isPtMode && (scopeTransit() == null || !scopeTransit().isTransitScheduleLoaded() ||
                scopeTransit().getTransitSchedule().getFacilities().isEmpty())) {
            JOptionPane.showMessageDialog(isochroneDialog,
                    "Schedule-based public transit routing is not available.\nPlease load a transit schedule first.",
                    "Transit Schedule Not Loaded",
                    JOptionPane.WARNING_MESSAGE);
            for (int i = 0; i < isoModeBox.getItemCount(); i++) {
                if ("car".equals(isoModeBox.getItemAt(i))) {
                    isoModeBox.setSelectedItem("car");
                    return;
                }
            }
            return;
        }

        EventsProcessing eventsManager = scopeEvents();
        // Index 1 of the speed type box means event-based speeds; index 0 is the fallback used
        // below.
        boolean useEvents = isoSpeedTypeBox.getSelectedIndex() == 1;
        if (useEvents && (eventsManager == null || !eventsManager.isLinkVolumesAnalyzed())) {
            JOptionPane.showMessageDialog(isochroneDialog,
                    "Event-based speeds are not available.\nPlease load an events file with Link Volumes analysis enabled first.",
                    "Events Not Loaded",
                    JOptionPane.WARNING_MESSAGE);
            // Resetting the index fires the speed box listener, which recalculates with free-flow
            // speeds.
            isoSpeedTypeBox.setSelectedIndex(0);
            return;
        }

        // Cleared before the center and network checks, so a missing center or network leaves
        // nothing stale on screen.
        reachableLinks.clear();
        reachableStops.clear();

        Network network = scopeNetwork();
        if (centerCoord == null || network == null) {
            panel.repaint();
            return;
        }

        // Minutes become seconds and km/h become m/s. For example, 15 min gives 900 s, a 50 km/h
        // cap gives about 13.89 m/s, and a 5 km/h walk gives about 1.39 m/s.
        double maxTimeSec = ((Number) isoMaxTimeSpinner.getValue()).doubleValue() * 60.0;
        double windowSec = ((Number) isoDepWindowSpinner.getValue()).doubleValue() * 60.0;
        double maxModeSpeedMs = ((Number) isoMaxModeSpeedSpinner.getValue()).doubleValue() / 3.6;
        double walkSpeedMs = ((Number) isoWalkSpeedSpinner.getValue()).doubleValue() / 3.6;
        double transferRadius = ((Number) isoTransferRadiusSpinner.getValue()).doubleValue();
        int maxTransfers = ((Number) isoMaxTransfersSpinner.getValue()).intValue();
        double minTransferTimeSec = ((Number) isoMinTransferTimeSpinner.getValue()).doubleValue() * 60.0;
        // The timeline position serves as the transit departure time and as the time at which
        // event speeds are looked up.
        double simTime = panel.getCurrentTime();

        // Transit routing uses only the schedule, not the road network, and its stop times go into
        // reachableStops.
        if (isPtMode) {
            PtIsochroneCalculator.PtIsoResult ptResult = PtIsochroneCalculator.calculate(
                    centerCoord, simTime, windowSec, maxTimeSec, walkSpeedMs,
                    transferRadius, maxTransfers, minTransferTimeSec, scopeTransit().getTransitSchedule());
            reachableStops.putAll(ptResult.reachedStopsRelativeTime);
            panel.repaint();
            return;
        }

        // Cache link speeds at the current time, looked up on first use
        final Map<Id<Link>, Double> speedCache = new HashMap<>();
        // Free speed is floored at 0.1 so a zero or negative value cannot stall routing. With
        // event speeds, each link's "speed_15min" value at simTime is fetched once per
        // recalculation and cached. A null result, a value of 0.1 or less, or an exception falls
        // back to free speed; for example, an event speed of 0 on a link with free speed 13.9
        // yields 13.9.
        ToDoubleFunction<Link> linkSpeed = link -> {
            double freespeed = Math.max(0.1, link.getFreespeed());
            if (!useEvents) {
                return freespeed;
            }
            return speedCache.computeIfAbsent(link.getId(), id -> {
                try {
                    Integer avgSpeedObj = eventsManager.getLinkVolumePerBinTypeAndTime(id, "speed_15min", simTime);
                    return (avgSpeedObj != null && avgSpeedObj > 0.1) ? (double) avgSpeedObj : freespeed;
                } catch (Exception e) {
                    return freespeed;
                }
            });
        };

        // The layer's node index is used only when that layer owns this exact network object;
        // otherwise the panel's index is used.
        NetworkLayer scopeLayer = scopeNetworkLayer();
        NetworkIsochroneCalculator.Result result = NetworkIsochroneCalculator.calculate(
                network,
                (scopeLayer != null && scopeLayer.getNetwork() == network)
                        ? (SpatialIndex) scopeLayer.getNodeSpatialIndex() : (SpatialIndex) panel.getNodeSpatialIndex(),
                centerCoord, selectedMode, maxTimeSec, walkSpeedMs, maxModeSpeedMs,
                linkSpeed, NetworkIsochroneCalculator.Direction.FROM_ORIGIN);
        // Times are copied in so the map keeps holding them for painting and hover lookups.
        reachableLinks.putAll(result.linkTimes());
        panel.repaint();
    }

    /**
     * getDisplayCoord maps network coordinates to display world coordinates, and the view state
     * then maps those to screen pixels.
     */
    public void paintOverlay(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        if (centerCoord == null) return;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        // Read again from the spinner, so the color scale follows the value currently shown.
        double maxTimeSec = ((Number) isoMaxTimeSpinner.getValue()).doubleValue() * 60.0;

        if (isPtModeActive()) {
            double walkSpeedMs = ((Number) isoWalkSpeedSpinner.getValue()).doubleValue() / 3.6;
            // Stops that are absent from this schedule are skipped in every drawing pass below.
            PtSchedule schedule = scopeTransit().getTransitSchedule();

            // 1. Draw single merged isochrone area polygon underneath
            if (isoShowAreaPolygonCheckBox != null && isoShowAreaPolygonCheckBox.isSelected()) {
                // The area is the union of a full-time walking circle at the center and, for each
                // reached stop, a circle sized by the time left after arrival.
                List<Area> areasToMerge = new ArrayList<>();

                // Center point
                Ellipse2D.Double centerCircle = getWalkingCircleShape(getDisplayCoord, centerCoord, 0, maxTimeSec, walkSpeedMs);
                if (centerCircle != null) areasToMerge.add(new Area(centerCircle));

                // All reached stops
                for (Map.Entry<Id<PtStopFacility>, Double> entry : reachableStops.entrySet()) {
                    PtStopFacility stop = schedule.getFacilities().get(entry.getKey());
                    if (stop != null) {
                        Ellipse2D.Double circle = getWalkingCircleShape(getDisplayCoord, stop.getCoord(), entry.getValue(), maxTimeSec, walkSpeedMs);
                        if (circle != null) areasToMerge.add(new Area(circle));
                    }
                }

                // Fast-merge all circles
                Area mergedArea = mergeAreasFast(areasToMerge);

                // A translucent fill with a stronger outline of the same hue keeps the network
                // visible underneath.
                g2d.setColor(new Color(30, 144, 255, 60)); // Transparent dodger blue
                g2d.fill(mergedArea);
                g2d.setColor(new Color(30, 144, 255, 180));
                g2d.setStroke(new BasicStroke(1.5f));
                g2d.draw(mergedArea);
            }

            // Sort stops so that stops with shorter travel times are rendered last (on top of stops with longer travel times)
            List<Map.Entry<Id<PtStopFacility>, Double>> sortedStops = new ArrayList<>(reachableStops.entrySet());
            // Sorted by descending time so the quickest stops are drawn last and end up on top.
            sortedStops.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));

            // 2. Draw stations' walking circles
            if (isoShowWalkingCirclesCheckBox == null || isoShowWalkingCirclesCheckBox.isSelected()) {
                // Walking circle around the center (time = 0, full walking time)
                drawWalkingCircle(g2d, getDisplayCoord, centerCoord, 0.0, maxTimeSec, walkSpeedMs);

                // Stops reached via public transit schedule: draw their whole circles
                for (Map.Entry<Id<PtStopFacility>, Double> entry : sortedStops) {
                    // Circles whose remaining time is used up, or which are smaller than one
                    // pixel, are skipped inside drawWalkingCircle.
                    PtStopFacility stop = schedule.getFacilities().get(entry.getKey());
                    if (stop != null) {
                        drawWalkingCircle(g2d, getDisplayCoord, stop.getCoord(), entry.getValue(), maxTimeSec, walkSpeedMs);
                    }
                }
            }

            // 3. Draw reached stop nodes
            if (isoShowStopsCheckBox.isSelected()) {
                for (Map.Entry<Id<PtStopFacility>, Double> entry : sortedStops) {
                    PtStopFacility stop = schedule.getFacilities().get(entry.getKey());
                    if (stop != null) {
                        drawStopDot(g2d, getDisplayCoord, stop.getCoord(), entry.getValue(), maxTimeSec);
                    }
                }
            }
        } else {
            // Network mode link drawing
            if (!reachableLinks.isEmpty()) {
                // Line width is the layer's stroke width times the view scale, floored at 2 px and
                // then multiplied by 2.5. For example, width 1 at scale 0.5 gives max(2, 0.5) ×
                // 2.5 = 5 px.
                Network network = scopeNetwork();
                double baseStrokeWidth = scopeNetworkLayer() != null
                        ? scopeNetworkLayer().getLinkStrokeWidth()
                        : panel.getLinkStrokeWidth();
                float strokeWidth = (float) (Math.max(2.0, baseStrokeWidth * panel.getViewState().getScale()) * 2.5);
                g2d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

                // Uses the same offset as the network rendering, so highlights cover the drawn
                // links, and the two directions of a road stay apart.
                double linkOffset = scopeNetworkLayer() != null
                        ? scopeNetworkLayer().getLinkOffset()
                        : panel.getLinkOffset();

                for (Map.Entry<Id<Link>, Double> entry : reachableLinks.entrySet()) {
                    Link link = network.getLinks().get(entry.getKey());
                    if (link == null) continue;

                    // Hue runs from 0.33 (green) at time 0 to 0 (red) at maxTimeSec; a ratio above
                    // 1 is clamped to red. For example, 450 s of 900 s gives ratio 0.5 and hue
                    // 0.165, near yellow.
                    double timeRatio = entry.getValue() / maxTimeSec;
                    float h = (float)((1.0 - timeRatio) * 0.33);
                    Color c = Color.getHSBColor(Math.max(0f, h), 1.0f, 1.0f);
                    g2d.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 200));

                    MStudioCoord fromDisp = getDisplayCoord.apply(link.getFromNode().getCoord());
                    MStudioCoord toDisp = getDisplayCoord.apply(link.getToNode().getCoord());
                    
                    // The offset is the link direction rotated 90 degrees, scaled to unit length,
                    // then multiplied by linkOffset, in display world units.
                    double dx = toDisp.getX() - fromDisp.getX();
                    double dy = toDisp.getY() - fromDisp.getY();
                    double length = Math.sqrt(dx * dx + dy * dy);
                    double offX = 0, offY = 0;
                    
                    // Zero-length links keep no offset, which avoids dividing by a near-zero
                    // length.
                    if (length > 1e-6 && linkOffset != 0) {
                        offX = -dy / length * linkOffset;
                        offY = dx / length * linkOffset;
                    }
                    
                    Point2D p1 = panel.getViewState().worldToScreen(fromDisp.getX() + offX, fromDisp.getY() + offY);
                    Point2D p2 = panel.getViewState().worldToScreen(toDisp.getX() + offX, toDisp.getY() + offY);

                    g2d.draw(new Line2D.Double(p1, p2));
                }
            }
        }

        // Draw the center point overlay
        MStudioCoord centerDisp = getDisplayCoord.apply(centerCoord);
        // The marker is a white disc of radius 7 px with a black rim and a 3 px black dot, plus
        // four crosshair ticks from 6 to 13 px off center.
        Point2D screenCenter = panel.getViewState().worldToScreen(centerDisp.getX(), centerDisp.getY());
        int cx = (int) screenCenter.getX(), cy = (int) screenCenter.getY();

        g2d.setColor(Color.WHITE);
        g2d.fill(new Ellipse2D.Double(cx - 7, cy - 7, 14, 14));
        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(1.5f));
        g2d.draw(new Ellipse2D.Double(cx - 7, cy - 7, 14, 14));
        g2d.fill(new Ellipse2D.Double(cx - 3, cy - 3, 6, 6));
        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(2.0f));
        g2d.drawLine(cx, cy - 13, cx, cy - 6);
        g2d.drawLine(cx, cy + 6, cx, cy + 13);
        g2d.drawLine(cx - 13, cy, cx - 6, cy);
        g2d.drawLine(cx + 6, cy, cx + 13, cy);

        g2d.setStroke(new BasicStroke(1.0f));

        // Draw Gradient Legend
        boolean showPtLegend = isPtModeActive() && !reachableStops.isEmpty() &&
                ((isoShowStopsCheckBox != null && isoShowStopsCheckBox.isSelected()) ||
                        (isoShowWalkingCirclesCheckBox != null && isoShowWalkingCirclesCheckBox.isSelected()));
        // The network legend needs reachable links. The transit legend also needs stops or circles
        // to be visible, since the area polygon alone uses a single color.
        boolean showNetworkLegend = !isPtModeActive() && !reachableLinks.isEmpty();

        if (showPtLegend || showNetworkLegend) {
            // Placed 20 px from the left and 30 px above the panel's bottom. Each of the 150
            // columns uses the same hue formula as the links, so green on the left means 0 min and
            // red on the right means the maximum.
            int legWidth = 150, legHeight = 12, legX = 20, legY = panel.getHeight() - 30;
            for (int i = 0; i < legWidth; i++) {
                double ratio = (double) i / legWidth;
                float h = (float) ((1.0 - ratio) * 0.33);
                g2d.setColor(Color.getHSBColor(Math.max(0f, h), 1.0f, 1.0f));
                g2d.drawLine(legX + i, legY, legX + i, legY + legHeight);
            }
            g2d.setColor(Color.DARK_GRAY);
            g2d.drawRect(legX, legY, legWidth, legHeight);
            g2d.setColor(Color.BLACK);
            g2d.setFont(new Font("SansSerif", Font.BOLD, 11));
            g2d.drawString("0 min", legX, legY - 4);
            // The label uses the spinner's value truncated to whole minutes.
            int maxMins = ((Number) isoMaxTimeSpinner.getValue()).intValue();
            g2d.drawString(maxMins + " min", legX + legWidth - 35, legY - 4);
        }
    }

    /**
     * Helper to draw a single walking circle, colored by travel time (green to red as time increases)
     */
    private void drawWalkingCircle(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                                   MStudioCoord coord, double time, double maxTimeSec, double walkSpeedMs) {
        Ellipse2D.Double circle = getWalkingCircleShape(getDisplayCoord, coord, time, maxTimeSec, walkSpeedMs);
        if (circle == null) return;

        // Fill alpha 40 and outline alpha 120 let overlapping circles stay readable.
        double timeRatio = time / maxTimeSec;
        float h = (float)((1.0 - timeRatio) * 0.33);
        Color baseColor = Color.getHSBColor(Math.max(0f, h), 1.0f, 1.0f);

        // Faded fill, stronger border
        g2d.setColor(new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), 40));
        g2d.fill(circle);
        g2d.setColor(new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), 120));
        g2d.setStroke(new BasicStroke(1.0f));
        g2d.draw(circle);
    }

    /**
     * Helper to draw a colored stop dot at a specific geographical coordinate
     */
    private void drawStopDot(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, MStudioCoord coord, double time, double maxTimeSec) {
        // A 6 px dot with a dark rim, colored on the same green-to-red time scale as links and
        // circles.
        MStudioCoord dispCoord = getDisplayCoord.apply(coord);
        Point2D screenCenter = panel.getViewState().worldToScreen(dispCoord.getX(), dispCoord.getY());

        double timeRatio = time / maxTimeSec;
        float h = (float)((1.0 - timeRatio) * 0.33);
        Color c = Color.getHSBColor(Math.max(0f, h), 1.0f, 1.0f);

        g2d.setColor(c);
        g2d.fill(new Ellipse2D.Double(screenCenter.getX() - 3, screenCenter.getY() - 3, 6, 6));
        g2d.setColor(Color.DARK_GRAY);
        g2d.setStroke(new BasicStroke(1.0f));
        g2d.draw(new Ellipse2D.Double(screenCenter.getX() - 3, screenCenter.getY() - 3, 6, 6));
    }

    public boolean isPtModeActive() {
        // Null-safe so painting and hover code can call it before the dialog exists.
        return isoModeBox != null && "schedule-based public transit".equals(isoModeBox.getSelectedItem());
    }

    /**
     * Only transit mode produces hover text. Stops are scanned in map order, and the first one
     * within 8 px of the cursor wins.
     */
    public String getHoverInfo(Point2D screenPoint) {
        if (centerCoord == null || !isDialogVisible()) {
            return null;
        }
        if (isPtModeActive() && !reachableStops.isEmpty()) {
            PtSchedule schedule = scopeTransit().getTransitSchedule();
            for (Map.Entry<Id<PtStopFacility>, Double> entry : reachableStops.entrySet()) {
                PtStopFacility stop = schedule.getFacilities().get(entry.getKey());
                if (stop != null) {
                    MStudioCoord dispCoord = stop.getCoord();
                    // Applies the network-to-OSM transform directly, the inverse of what setCenter
                    // does, so stop positions line up with the drawn map.
                    if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer() != null && panel.getCoordinateTransformer().isTransformNeeded()) {
                        dispCoord = panel.getCoordinateTransformer().transformMatsimToOsm(dispCoord);
                    }
                    Point2D stopScreen = panel.getViewState().worldToScreen(dispCoord.getX(), dispCoord.getY());
                    if (stopScreen.distance(screenPoint) <= 8.0) {
                        // Seconds are rounded to whole minutes; for example, 150 s becomes 3 min
                        // and 89 s becomes 1 min.
                        int travelTimeMin = (int) Math.round(entry.getValue() / 60.0);
                        // Falls back to the stop id when the stop has no name.
                        String name = stop.getPtStopName() != null ? stop.getPtStopName() : stop.getId().toString();
                        return "<html><body style='font-family:sans-serif; margin:3px;'>" +
                                "<b>" + name + "</b>" +
                                "<br><span style='color:gray; font-size:10px;'>ID: " + stop.getId() + "</span>" +
                                "<br><b>⏱ " + travelTimeMin + " min</b>" +
                                "</body></html>";
                    }
                }
            }
        }
        return null;
    }

    // ================================================================================================================
    // Walking Circle Geometry & Area Merging
    // ================================================================================================================

    /**
     * Returns the screen Ellipse2D walking circle shape, or null if fully spent (remainingTime <= 0)
     */
    private Ellipse2D.Double getWalkingCircleShape(Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                                                   MStudioCoord coord, double time, double maxTimeSec, double walkSpeedMs) {
        // Walking covers whatever time is left after reaching the point. For example, a 900 s
        // limit and a stop reached at 300 s at 1.39 m/s gives about 833 m.
        double remainingTime = maxTimeSec - time;
        if (remainingTime <= 0) return null;

        double radiusMeters = remainingTime * walkSpeedMs;

        MStudioCoord dispCoord = getDisplayCoord.apply(coord);
        Point2D screenCenter = panel.getViewState().worldToScreen(dispCoord.getX(), dispCoord.getY());
        // The radius is added to the display x coordinate and both points are mapped to the
        // screen, so the pixel radius follows the current zoom.
        Point2D screenEdge = panel.getViewState().worldToScreen(dispCoord.getX() + radiusMeters, dispCoord.getY());

        double radiusPixels = Math.abs(screenEdge.getX() - screenCenter.getX());
        // Circles under one pixel return null like exhausted ones, and callers skip them.
        if (radiusPixels < 1.0) return null; // Skip drawing extremely tiny circles

        return new Ellipse2D.Double(
                screenCenter.getX() - radiusPixels,
                screenCenter.getY() - radiusPixels,
                radiusPixels * 2,
                radiusPixels * 2
        );
    }


    /**
     * The Area objects in the list are merged in place, and a single-element list returns that
     * same instance.
     */
    private Area mergeAreasFast(List<Area> areas) {
        if (areas.isEmpty()) return new Area();
        if (areas.size() == 1) return areas.get(0);

        // Pairwise merge via a queue to keep the intermediate areas balanced
        LinkedList<Area> queue = new LinkedList<>(areas);
        while (queue.size() > 1) {
            Area a1 = queue.poll();
            Area a2 = queue.poll();
            a1.add(a2);
            queue.add(a1);
        }
        return queue.poll();
    }

    /**
     * Index 1 means event-based speeds, as in recalculate.
     */
    public boolean isEventBasedModeActive() {
        return isoSpeedTypeBox != null && isoSpeedTypeBox.getSelectedIndex() == 1;
    }

    /**
     * Called from initMode and at the start of each recalculation, so the departure time it shows
     * is the one used by the latest calculation.
     */
    public void updateFooterInfo() {
        if (infoFooterLabel == null) return;

        // Transit routing and event-based speeds both depend on the timeline position, so only
        // these two cases show the current time.
        if (isPtModeActive() || isEventBasedModeActive()) {
            double simTime = panel.getCurrentTime();
            String timeStr = MStudioTimeFormatUtils.writeTime(simTime);
            infoFooterLabel.setText("<html><font color='#d97706'><i>Note: Use the timeline slider to change the departure time.</i></font>" +
                    "<br>Current departure time: <b>" + timeStr + "</b></html>");
        } else {
            infoFooterLabel.setText("<html><font color='gray'><i>Current mode is time-independent.</i></font></html>");
        }
    }

}
