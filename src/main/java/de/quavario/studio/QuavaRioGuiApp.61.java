/*
 * Applies a saved graphic-settings file to the layers open in the studio frame, and when CSV layer
 * styles are included, holds the file's named entries for layers loaded afterwards.
 * loadGraphicSettingsFromFile reads a StylerSettings object. For each kind of layer it either
 * passes the kind's named entries to applyStyleKind, or, when that list is absent or empty, falls
 * back to the single stylers set directly on the panel. Each kind is a StyleKind record from a
 * factory method, which supplies how to list layers, match an entry to a layer, test for data,
 * apply the entry and drop the painter's cached geometry. Applied entries are tracked by identity,
 * so exact objects rather than equal copies are counted.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.heatmap.HeatmapDialog;
import de.quavario.studio.network.EditorDialogNetworkChangeEvents;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.EditorDialogHouseholds;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StyleTargetChooser;
import de.quavario.studio.style.StylerSettings;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * All styling goes through networkPanel. After a layer's look changes, the matching painter cache
 * is invalidated so the next repaint draws the new style.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Source of every layer list, manager and painter used below. The style kinds and the loader
     * dereference it without a null check, so it has to be set before any kind is built or a file
     * is loaded.
     */
    private QuavaRioPanel networkPanel;
    /**
     * Created while the frame itself is being constructed, and passed unchanged to every
     * applyStyleKind call during a load.
     */
    private StyleTargetChooser styleTargetChooser = StyleTargetChooser.forApp(this);
    /**
     * During a load it is refreshed from the heatmap model only when it exists and is still
     * displayable.
     */
    private HeatmapDialog heatmapDialog;

    /**
     * Assigned only by a load that includes CSV layer styles. pendingStylesUsed records which of
     * its entries have already been applied.
     */
    private StylerSettings pendingStyles;

    private record CopiedStyle(String kind, Object source, String sourceName, Object entry) {}

    /**
     * Walks the kinds in a fixed order. For each kind a non-empty named list wins over the single
     * stylers, so a file holding both only uses the named list. With includeCsvLayerStyles false,
     * trips, legs, DRT CSV and DRT area entries are skipped and pendingStyles is not assigned. Any
     * failure is shown in a dialog, and styles applied before the failure stay in place.
     */
    void loadGraphicSettingsFromFile(File file, boolean includeCsvLayerStyles) {
        getInfoText().append("\nLoading graphic settings from: " + file.getAbsolutePath() + "...\n");

        try {
            // A read or mapping failure jumps to the catch block before clearPendingStyles runs,
            // so an unparsable file leaves the earlier pending styles as they were.
            StylerSettings s = getStyleObjectMapper().readValue(file, StylerSettings.class);

            // Start a fresh set of pending styles for this loaded file
            clearPendingStyles();
            // Collects the saved entries each applyStyleKind call reports as used. Identity rather
            // than equals keeps two entries with equal contents counted separately. The network
            // block after it either applies named entries, or sets the single node and link
            // stylers on the panel, each only when non-null.
            Set<Object> used = Collections.newSetFromMap(new IdentityHashMap<>());

            // Network, transit, events & population
            if (s.getNetworkStylers() != null && !s.getNetworkStylers().isEmpty()) used.addAll(applyStyleKind(networkStyleKind(), s, styleTargetChooser));
            else { if (s.getNodeStyler() != null) networkPanel.setNodeStyler(s.getNodeStyler()); if (s.getLinkStyler() != null) networkPanel.setLinkStyler(s.getLinkStyler()); }
            // Transit follows the same either-or: named entries, or else the single stop and
            // transit-line stylers, each applied only when present.
            if (s.getTransitStylers() != null && !s.getTransitStylers().isEmpty()) used.addAll(applyStyleKind(transitStyleKind(), s, styleTargetChooser));
            else { if (s.getStopStyler() != null) networkPanel.setStopStyler(s.getStopStyler()); if (s.getTransitLineStyler() != null) networkPanel.setTransitLineStyler(s.getTransitLineStyler()); }
            // Named run entries replace all three single stylers at once. With an empty list, the
            // vehicle, activity and person stylers are each set only if present.
            if (s.getEventsStylers() != null && !s.getEventsStylers().isEmpty()) used.addAll(applyStyleKind(eventsStyleKind(), s, styleTargetChooser));
            else { if (s.getVehicleStyler() != null) networkPanel.setVehicleStyler(s.getVehicleStyler()); if (s.getActivityStyler() != null) networkPanel.setActivityStyler(s.getActivityStyler()); if (s.getPersonStyler() != null) networkPanel.setPersonStyler(s.getPersonStyler()); }
            // The train styler has no named form and is applied whenever the file has one,
            // whatever the run entries did.
            if (s.getTrainStyler() != null) networkPanel.setTrainStyler(s.getTrainStyler());
            // Population uses named entries, or else the plan activity and plan leg stylers.
            if (s.getPopulationStylers() != null && !s.getPopulationStylers().isEmpty()) used.addAll(applyStyleKind(populationStyleKind(), s, styleTargetChooser));
            else { if (s.getActivityFromPlanStyler() != null) networkPanel.setActivityFromPlanStyler(s.getActivityFromPlanStyler()); if (s.getLegFromPlanStyler() != null) networkPanel.setPlanLegStyler(s.getLegFromPlanStyler()); }

            // TRIPS & LEGS & DRT CSV
            // Named copies take precedence; the single trips/legs stylers are only the fallback.
            if (includeCsvLayerStyles) {
                // Reached only when CSV layer styles are included. applyTripsStyles is the
                // fallback when there are no named trips entries.
                if (s.getTripsStylers() != null && !s.getTripsStylers().isEmpty()) used.addAll(applyStyleKind(tripsStyleKind(), s, styleTargetChooser));
                else applyTripsStyles(s);
                // Legs mirror trips. DRT CSV entries, next, have no single-styler fallback, so a
                // file without them leaves the DRT modes untouched.
                if (s.getLegsStylers() != null && !s.getLegsStylers().isEmpty()) used.addAll(applyStyleKind(legsStyleKind(), s, styleTargetChooser));
                else applyLegsStyles(s);
                // Only styling (stylers, scales, visibility) per named DRT-CSV layer is applied here, matched by name.
                if (s.getDrtCsvStylers() != null && !s.getDrtCsvStylers().isEmpty()) used.addAll(applyStyleKind(drtCsvStyleKind(), s, styleTargetChooser));
            }

            // Polygons
            if (s.getPolygonStylers() != null && !s.getPolygonStylers().isEmpty()) used.addAll(applyStyleKind(polygonStyleKind(), s, styleTargetChooser));
            else if (s.getPolygonStyler() != null && networkPanel.getPolygonManager() != null) { networkPanel.getPolygonManager().applyStylerSettings(null, s.getPolygonStyler()); networkPanel.getPainter().invalidatePolygonCache(); }

            // Facilities, Counts & Comparisons
            if (s.getFacilitiesStylers() != null && !s.getFacilitiesStylers().isEmpty()) used.addAll(applyStyleKind(facilitiesStyleKind(), s, styleTargetChooser));
            else if (s.getFacilityStyler() != null && networkPanel.getEditFacilitiesLayer() != null) { networkPanel.getEditFacilitiesLayer().setStyler(s.getFacilityStyler()); networkPanel.getPainter().invalidateFacilityCache(); }
            // Like the facilities fallback above, the single counts styler needs its manager and
            // is dropped when the manager is null.
            if (s.getCountsStylers() != null && !s.getCountsStylers().isEmpty()) used.addAll(applyStyleKind(countsStyleKind(), s, styleTargetChooser));
            else if (s.getCountsStyler() != null && networkPanel.getCountsManager() != null) networkPanel.getCountsManager().setStyler(s.getCountsStyler());
            // Network comparison has only a single styler, applied when both the styler and the
            // comparison manager exist.
            if (s.getNetworkComparisonStyler() != null && networkPanel.getNetworkComparisonManager() != null) networkPanel.getNetworkComparisonManager().setStyler(s.getNetworkComparisonStyler());
            // Stop and route stylers and both visibility flags are always copied, even when a
            // styler is null. Stop size and line width change only when positive: stopSize 0 keeps
            // the manager's current size, while stopSize 6 sets it to 6.
            if (s.getTransitComparisonStyle() != null && networkPanel.getTransitComparisonManager() != null) { StylerSettings.TransitComparisonStyle t = s.getTransitComparisonStyle(); TransitComparisonManager tc = networkPanel.getTransitComparisonManager(); tc.setStopStyler(t.stopStyler); tc.setRouteStyler(t.routeStyler); if (t.stopSize > 0) tc.setStopSize(t.stopSize); if (t.lineWidth > 0) tc.setLineWidth(t.lineWidth); tc.setStopsVisible(t.stopsVisible); tc.setRoutesVisible(t.routesVisible); networkPanel.getPainter().invalidateTransitComparisonCache(); }
            // Flow comparison has named entries only, so an empty list changes nothing.
            if (s.getFlowComparisonStylers() != null && !s.getFlowComparisonStylers().isEmpty()) used.addAll(applyStyleKind(flowComparisonStyleKind(), s, styleTargetChooser));
            // The whole person-comparison style goes to applyLook in one call, and nothing happens
            // without a manager.
            if (s.getPersonComparisonStyle() != null && networkPanel.getPersonComparisonManager() != null) networkPanel.getPersonComparisonManager().applyLook(s.getPersonComparisonStyle());

            // Heatmap & XY time
            if (s.getHeatmapSettings() != null && networkPanel.getHeatmapManager() != null) { networkPanel.getHeatmapManager().setSettings(s.getHeatmapSettings()); if (heatmapDialog != null && heatmapDialog.isDisplayable()) heatmapDialog.refreshFromModel(); networkPanel.repaint(); }
            // XY-time uses named entries, or, if there are none, the single styler when an XY-time
            // manager exists.
            if (s.getXyTimeStylers() != null && !s.getXyTimeStylers().isEmpty()) used.addAll(applyStyleKind(xyTimeStyleKind(), s, styleTargetChooser));
            else if (s.getXyTimeStyler() != null && networkPanel.getXyTimeManager() != null) networkPanel.getXyTimeManager().setStyler(s.getXyTimeStyler());

            // DRT Layers
            if (s.getDrtStopsStylers() != null && !s.getDrtStopsStylers().isEmpty()) used.addAll(applyStyleKind(drtStopsStyleKind(), s, styleTargetChooser));
            else if (s.getDrtStopStyler() != null) networkPanel.setDrtStopStyler(s.getDrtStopStyler());
            // Gated like the CSV layers above.
            if (includeCsvLayerStyles && s.getDrtAreaStylers() != null && !s.getDrtAreaStylers().isEmpty()) used.addAll(applyStyleKind(drtAreaStyleKind(), s, styleTargetChooser));

            // Keep the loaded named styles pending for layers that appear later.
            if (includeCsvLayerStyles) {
                // Stored only in this branch, so a load without CSV layer styles never keeps its
                // settings as pending.
                pendingStyles = s;
                // Only entries taken from s are added, so the identity set refers to objects
                // inside the pendingStyles just stored.
                pendingStylesUsed.addAll(used);
                // styleKinds builds fresh kinds whose suppliers read the panel at this moment.
                // markLayersWithData runs once for each of the fourteen kinds, including kinds the
                // file had no entries for.
                for (StyleKind<?, ?> k : styleKinds()) markLayersWithData(k);
            }

            // Runs after every styler is set, so the data change, the rebuilt layer controls and
            // the single repaint all see the final settings.
            networkPanel.onDataChanged();
            rebuildLayerControls();
            networkPanel.repaint();
            getInfoText().append("Graphic settings successfully loaded. \n");

        } catch (Exception ex) {
            // The stack trace goes to standard error while the user sees only the exception
            // message. Nothing applied before the failure is rolled back.
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error loading settings: " + ex.getMessage(), "Load Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    // Saved entries of pendingStyles that have already been applied
    private final Set<Object> pendingStylesUsed = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Identity set of layer objects; like pendingStylesUsed it tracks exact instances, so two
     * layers with equal contents stay distinct.
     */
    private final Set<Object> layersPastPendingStyles = Collections.newSetFromMap(new IdentityHashMap<>());
    private CopiedStyle copiedStyle;

    private EditorDialogHouseholds householdsDialog;
    private EditorDialogNetworkChangeEvents networkChangeEventsDialog;

    // Preference key for the run-on-server target
    private static final String RUN_ON_SERVER_PREF = "runOnServerTarget";
    /**
     * One place describing how a style kind is discovered, saved, stored and applied.
     * Default matching is by name (the kind's {@code layerName} vs {@code savedName});
     * a kind instead passes its own {@code sameName} when name alone is not enough.
     */
    private record StyleKind<L, S>(
            String label,                          // display label of the kind
            Function<StylerSettings, List<S>> saved,    // read from a loaded settings file
            Function<S, String> savedName,              // name of a saved entry
            Supplier<List<L>> layers,                   // currently loaded layers
            Function<L, String> layerName,              // name of a layer
            BiPredicate<L, S> sameName,                 // match a saved entry to a layer
            Predicate<L> hasData,                       // layer has data
            BiConsumer<L, S> apply,                     // apply a chosen saved style to a layer of this kind
            Runnable invalidate) {                      // drop the kind's cached geometry after styling

        /**
         * Builds a kind whose sameName compares layerName and savedName with Objects.equals. The
         * match is exact and case-sensitive: a layer "Base" matches an entry "Base" but not
         * "base". A layer and an entry whose names are both null also match.
         */
        static <L, S> StyleKind<L, S> byName(String label, Function<StylerSettings, List<S>> saved,
                                             Function<S, String> savedName, Supplier<List<L>> layers,
                                             Function<L, String> layerName, Predicate<L> hasData,
                                             BiConsumer<L, S> apply, Runnable invalidate) {
            return new StyleKind<>(label, saved, savedName, layers, layerName,
                    (l, s) -> Objects.equals(layerName.apply(l), savedName.apply(s)),
                    hasData, apply, invalidate);
        }
    }

    /**
     * Builds all fourteen kinds anew on every call, so each supplier and callback reads
     * networkPanel when it runs. The list order is the order in which the loop after a load visits
     * them.
     */
    private List<StyleKind<?, ?>> styleKinds() {
        return List.of(networkStyleKind(), transitStyleKind(), eventsStyleKind(), populationStyleKind(),
                tripsStyleKind(), legsStyleKind(), polygonStyleKind(), facilitiesStyleKind(),
                countsStyleKind(), flowComparisonStyleKind(), xyTimeStyleKind(),
                drtStopsStyleKind(), drtAreaStyleKind(), drtCsvStyleKind());

    }

    // DRT with CSV folder
    private List<DrtDataRegistry.DrtMode> drtCsvLayers() {
        // The registry may be absent, in which case there are no DRT CSV layers and an empty list
        // is returned.
        DrtDataRegistry reg = networkPanel.getDrtDataRegistry();
        return reg == null ? List.of() : reg.getModes();
    }

    // Snapshot a mode's stylers/widths/visibility into a named entry
    private static StylerSettings.NamedDrtCsvStyle drtCsvStyleEntry(DrtDataRegistry.DrtMode m) {
        // Captures the same ten values after the name that drtCsvStyleKind's apply callback writes
        // back. A field added on one side has to be added on the other for a saved entry to
        // restore a mode fully.
        StylerSettings.NamedDrtCsvStyle e = new StylerSettings.NamedDrtCsvStyle();
        e.name = m.getName();
        e.legStyler = m.getLegStyler();
        e.zoneStyler = m.getZoneStyler();
        e.flowStyler = m.getFlowStyler();
        e.legWidthScale = m.getLegWidthScale();
        e.zoneTransparency = m.getZoneTransparency();
        e.flowWidthScale = m.getFlowWidthScale();
        e.minFlowCount = m.getMinFlowCount();
        // Visibility is stored per layer of the mode, so legs, zones and flows can be shown or
        // hidden independently.
        e.legsVisible = m.isVisible(DrtDataRegistry.DrtLayerKind.LEGS);
        e.zonesVisible = m.isVisible(DrtDataRegistry.DrtLayerKind.ZONES);
        e.flowsVisible = m.isVisible(DrtDataRegistry.DrtLayerKind.FLOWS);
        return e;
    }

    /**
     * A mode counts as having data only when its legs do; zones and flows are not checked. Entries
     * match modes by exact name.
     */
    private StyleKind<DrtDataRegistry.DrtMode, StylerSettings.NamedDrtCsvStyle> drtCsvStyleKind() {
        return StyleKind.byName("DRT legs", StylerSettings::getDrtCsvStylers, s -> s.name,
                this::drtCsvLayers, DrtDataRegistry.DrtMode::getName,
                m -> m.getLegs().hasData(),
                (m, s) -> {
                    // Stylers, scales and visibility are all set on the mode
                    m.setLegStyler(s.legStyler);
                    // As with the leg styler, stylers are set without null checks, so an entry
                    // with a null styler writes null onto the mode, unlike the network and transit
                    // kinds.
                    m.setZoneStyler(s.zoneStyler);
                    m.setFlowStyler(s.flowStyler);
                    m.setLegWidthScale(s.legWidthScale);
                    m.setZoneTransparency(s.zoneTransparency);
                    m.setFlowWidthScale(s.flowWidthScale);
                    m.setMinFlowCount(s.minFlowCount);
                    m.setVisible(DrtDataRegistry.DrtLayerKind.LEGS, s.legsVisible);
                    m.setVisible(DrtDataRegistry.DrtLayerKind.ZONES, s.zonesVisible);
                    m.setVisible(DrtDataRegistry.DrtLayerKind.FLOWS, s.flowsVisible);
                },
                () -> networkPanel.getPainter().invalidateDrtLayersCache());
    }

    /**
     * Node and link stylers are replaced only when the saved ones are non-null. Radius, stroke
     * width, offset and both draw flags are always overwritten. Afterwards both the link and node
     * caches are dropped.
     */
    private StyleKind<NetworkLayer, StylerSettings.NamedNetworkStyle> networkStyleKind() {
        return StyleKind.byName("network", StylerSettings::getNetworkStylers, s -> s.name,
                networkPanel::getNetworkLayerObjects, NetworkLayer::getName,
                NetworkLayer::hasData,
                (l, s) -> { if (s.nodeStyler != null) l.setNodeStyler(s.nodeStyler); if (s.linkStyler != null) l.setLinkStyler(s.linkStyler); l.setNodeRadius(s.nodeRadius); l.setLinkStrokeWidth(s.linkStrokeWidth); l.setLinkOffset(s.linkOffset); l.setDrawNodes(s.drawNodes); l.setDrawLinks(s.drawLinks); },
                () -> { networkPanel.getPainter().invalidateLinkCache(); networkPanel.getPainter().invalidateNodeCache(); });
    }

    /**
     * Same rule as network: null stylers keep the layer's current ones, while stop size, line
     * width and draw flags always take the saved values.
     */
    private StyleKind<TransitManager, StylerSettings.NamedTransitStyle> transitStyleKind() {
        return StyleKind.byName("transit schedule", StylerSettings::getTransitStylers, s -> s.name,
                networkPanel::getTransitLayers,TransitManager::getName,
                TransitManager::hasData,
                (l, s) -> { if (s.stopStyler != null) l.setStopStyler(s.stopStyler); if (s.lineStyler != null) l.setLineStyler(s.lineStyler); l.setStopSize(s.stopSize); l.setLineWidth(s.lineWidth); l.setDrawStops(s.drawStops); l.setDrawTransitLines(s.drawTransitLines); },
                () -> { networkPanel.getPainter().invalidateStopCache(); networkPanel.getPainter().invalidateTransitLineCache(); });
    }

    /**
     * Null stylers are skipped. A linkPlacement string that is not a constant name of
     * VehicleMovementHandler.LinkPlacement is ignored and the layer keeps its current placement.
     * Sizes, trace settings and draw flags are always set.
     */
    private StyleKind<EventsProcessing, StylerSettings.NamedEventsStyle> eventsStyleKind() {
        return StyleKind.byName("run", StylerSettings::getEventsStylers, s -> s.name,
                networkPanel::getEventsLayers, EventsProcessing::getName, EventsProcessing::hasData,
                (l, s) -> { if (s.vehicleStyler != null) l.setVehicleStyler(s.vehicleStyler); if (s.activityStyler != null) l.setActivityStyler(s.activityStyler); if (s.personStyler != null) l.setPersonStyler(s.personStyler); l.setVehicleSize(s.vehicleSize); l.setActivitySize(s.activitySize); l.setPersonSize(s.personSize); l.setActivityAnimationScale(s.activityAnimationScale); l.setTraceDurationSeconds(s.traceDurationSeconds); l.setTraceWidth(s.traceWidth, false); if (s.linkPlacement != null) try { l.setLinkPlacement(VehicleMovementHandler.LinkPlacement.valueOf(s.linkPlacement)); } catch (IllegalArgumentException ignored) {} l.setDrawVehicles(s.drawVehicles); l.setDrawActivities(s.drawActivities); l.setDrawPersonsFromEvents(s.drawPersons); },
                () -> networkPanel.getPainter().invalidateEventsCaches());
    }

    /**
     * Plan activity and leg stylers are kept when the entry's are null; sizes and draw flags
     * always apply.
     */
    private StyleKind<PopulationManager, StylerSettings.NamedPopulationStyle> populationStyleKind() {
        return StyleKind.byName("population", StylerSettings::getPopulationStylers, s -> s.name,
                networkPanel::getPopulationLayers, PopulationManager::getName, PopulationManager::hasData,
                (l, s) -> { if (s.activityStyler != null) l.setActivityStyler(s.activityStyler); if (s.legStyler != null) l.setLegStyler(s.legStyler); l.setActivitySize(s.activitySize); l.setLegWidth(s.legWidth); l.setDrawActivities(s.drawActivities); l.setDrawLegs(s.drawLegs); },
                () -> { networkPanel.getPainter().invalidatePlanActivityCache(); networkPanel.getPainter().invalidatePlanLegCache(); });
    }

    /**
     * Every field is copied without null checks, so a null styler in the entry replaces the
     * layer's styler with null.
     */
    private StyleKind<TripsLayerManager, StylerSettings.NamedTripsStyle> tripsStyleKind() {
        return StyleKind.byName("trips", StylerSettings::getTripsStylers, s -> s.name,
                networkPanel::getTripsLayers, TripsLayerManager::getName, TripsLayerManager::hasData,
                (l, s) -> {
                    l.setRawStyler(s.rawStyler); l.setZoneStyler(s.zoneStyler); l.setFlowStyler(s.flowStyler);
                    l.setWidthScale(s.widthScale); l.setZoneTransparency(s.zoneTransparency); l.setFlowWidthScale(s.flowWidthScale);
                    l.setMinFlowCount(s.minFlowCount); l.setDrawRaw(s.drawRaw); l.setDrawZones(s.drawZones); l.setDrawFlows(s.drawFlows);
                },
                () -> networkPanel.getPainter().invalidateTripLayersCache());
    }

    /**
     * Same shape as the trips kind; the two differ only in the layer type, the settings list read
     * and which painter cache is dropped.
     */
    private StyleKind<LegsLayerManager, StylerSettings.NamedLegsStyle> legsStyleKind() {
        return StyleKind.byName("legs", StylerSettings::getLegsStylers, s -> s.name,
                networkPanel::getLegsLayers, LegsLayerManager::getName, LegsLayerManager::hasData,
                (l, s) -> {
                    l.setRawStyler(s.rawStyler); l.setZoneStyler(s.zoneStyler); l.setFlowStyler(s.flowStyler);
                    l.setWidthScale(s.widthScale); l.setZoneTransparency(s.zoneTransparency); l.setFlowWidthScale(s.flowWidthScale);
                    l.setMinFlowCount(s.minFlowCount); l.setDrawRaw(s.drawRaw); l.setDrawZones(s.drawZones); l.setDrawFlows(s.drawFlows);
                },
                () -> networkPanel.getPainter().invalidateLegLayersCache());
    }

    /**
     * Built with the full constructor rather than byName, because polygon layers match more
     * loosely than by exact name. Layers come from the polygon manager, or an empty list when
     * there is none. A layer has data when its feature list is non-null and non-empty.
     */
    private StyleKind<PolygonLayerManager.PolygonLayer, StylerSettings.NamedPolygonStyle> polygonStyleKind() {
        return new StyleKind<>("polygon", StylerSettings::getPolygonStylers, s -> s.name,
                () -> networkPanel.getPolygonManager() == null ? List.<PolygonLayerManager.PolygonLayer>of()
                        : networkPanel.getPolygonManager().getLayers(), l -> l.name,
                // match by name or by original name, ignoring case; entries without a styler never match
                (l, s) -> s.styler != null && (sameIgnoringCase(l.name, s.name) || sameIgnoringCase(l.originalName, s.originalName)),
                l -> l.features != null && !l.features.isEmpty(),
                (l, s) -> {
                    // Independent copy so the saved entry's styler is not shared with the layer
                    if (s.styler != null && s.styler != l.styler) l.styler = PolygonLayerManager.copyStyler(s.styler);
                },
                () -> networkPanel.getPainter().invalidatePolygonCache());
    }

    /**
     * Null on either side gives false, so two layers without an original name never match through
     * it. Otherwise both sides are trimmed and compared ignoring case; for example, " Zones " and
     * "zones" are the same.
     */
    private static boolean sameIgnoringCase(String a, String b) {
        return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    /**
     * Data is tested with isFacilitiesLoaded. An entry with a null styler returns before anything
     * is set, so its size, connector and visibility values are ignored too.
     */
    private StyleKind<FacilitiesManager, StylerSettings.NamedFacilitiesStyle> facilitiesStyleKind() {
        return StyleKind.byName("facilities", StylerSettings::getFacilitiesStylers, s -> s.name,
                networkPanel::getFacilitiesLayers, FacilitiesManager::getName, FacilitiesManager::isFacilitiesLoaded,
                (l, s) -> { if (s.styler == null) return; l.setStyler(s.styler); l.setSize(s.size); l.setDrawConnectors(s.drawConnectors); l.setVisible(s.visible); },
                () -> networkPanel.getPainter().invalidateFacilityCache());
    }

    /**
     * Same early return as facilities: an entry without a styler changes neither scale, simulation
     * scale factor nor visibility. The invalidate callback does nothing.
     */
    private StyleKind<CountsManager, StylerSettings.NamedCountsStyle> countsStyleKind() {
        return StyleKind.byName("counts", StylerSettings::getCountsStylers, s -> s.name,
                networkPanel::getCountsLayers, CountsManager::getName, CountsManager::hasData,
                (l, s) -> { if (s.styler == null) return; l.setStyler(s.styler); l.setScale(s.scale); l.setSimulationScaleFactor(s.simulationScaleFactor); l.setVisible(s.visible); },
                () -> {}); // nothing to invalidate
    }
}
