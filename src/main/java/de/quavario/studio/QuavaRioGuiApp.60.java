/*
 * Captures and restores the styling of every map layer kind held by the main panel. getSettings
 * walks each layer kind and copies its stylers, sizes and visibility flags into one new
 * StylerSettings object. On import, saved entries are mapped back onto loaded layers through
 * resolveStyleTargets, which matches by exact name first and asks a StyleTargetChooser only when
 * the match is ambiguous. applyNamedStyles runs that matching for any layer kind described by a
 * StyleKind record, and the trips and legs apply methods choose between per-layer entries and the
 * single-slot stylers. Every capture and apply path reads or writes through networkPanel, so these
 * methods need it set before they are called.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StyleTargetChooser;
import de.quavario.studio.style.StylerSettings;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.swing.JFrame;

/**
 * Frame that owns the main panel and the style-target chooser; both style capture (getSettings)
 * and style import (the apply methods) go through the panel's getters and setters.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {


    /**
     * Source of every layer list and single-slot styler read by getSettings and target of the
     * fallback setters; getSettings dereferences it on its first line, so it must be non-null
     * before any style call.
     */
    private QuavaRioPanel networkPanel;                 // main panel

    // How ambiguous style-to-layer matches are resolved.

    private StyleTargetChooser styleTargetChooser = StyleTargetChooser.forApp(this);


    /** Describes one kind of styled layer for {@link #applyStyleKind}: how to read its saved
     *  styles, list its loaded layers, match a layer to a saved entry, tell whether a layer
     *  holds data, and apply a saved entry to a layer. */
    private record StyleKind<L, S>(
            String label,
            Function<StylerSettings, List<S>> saved,
            Function<S, String> savedName,
            Supplier<List<L>> layers,
            Function<L, String> layerName,
            BiPredicate<L, S> sameName,
            Predicate<L> hasData,
            BiConsumer<L, S> apply,
            Runnable invalidate) {

        /**
         * Builds the name-equality test from the two name getters with Objects.equals, so a layer
         * and a saved entry that both have a null name count as the same name; this differs from
         * indexByName, which never matches a null name.
         */
        static <L, S> StyleKind<L, S> byName(String label,
                                             Function<StylerSettings, List<S>> saved,
                                             Function<S, String> savedName,
                                             Supplier<List<L>> layers,
                                             Function<L, String> layerName,
                                             Predicate<L> hasData,
                                             BiConsumer<L, S> apply,
                                             Runnable invalidate) {
            return new StyleKind<>(label, saved, savedName, layers, layerName,
                    (l, s) -> Objects.equals(layerName.apply(l), savedName.apply(s)),
                    hasData, apply, invalidate);
        }
    }




    /**
     * Builds a fresh snapshot on each call, with nothing cached between calls. Each per-layer list
     * follows the panel's layer order, and that order becomes the saved-entry index seen by
     * resolveStyleTargets when the file is read back in.
     */
    StylerSettings getSettings() {
        StylerSettings settings = new StylerSettings();
        // The panel-wide node and link stylers are stored alongside the per-network entries that
        // follow, so both kinds of slot are present in the result.
        settings.setNodeStyler(networkPanel.getNodeStyler());
        settings.setLinkStyler(networkPanel.getLinkStyler());

        // one entry per loaded network layer, with its stylers, sizes and draw toggles
        List<StylerSettings.NamedNetworkStyle> networkStyles = new ArrayList<>();
        for (NetworkLayer layer : networkPanel.getNetworkLayerObjects()) {
            networkStyles.add(new StylerSettings.NamedNetworkStyle(
                    layer.getName(), layer.getNodeStyler(), layer.getLinkStyler(),
                    layer.getNodeRadius(), layer.getLinkStrokeWidth(), layer.getLinkOffset(),
                    layer.getDrawNodes(), layer.getDrawLinks()));
        }
        settings.setNetworkStylers(networkStyles);

        List<StylerSettings.NamedTransitStyle> transitStyles = new ArrayList<>();
        for (TransitManager transitManager : networkPanel.getTransitLayers()) {
            transitStyles.add(new StylerSettings.NamedTransitStyle(
                    transitManager.getName(),
                    transitManager.getStopStyler(),
                    transitManager.getLineStyler(),
                    transitManager.getStopSize(),
                    transitManager.getLineWidth(),
                    transitManager.getDrawStops(),
                    transitManager.getDrawTransitLines()));
        }
        settings.setTransitStylers(transitStyles);
        // single-slot stylers
        settings.setStopStyler(networkPanel.getStopStyler());
        settings.setTransitLineStyler(networkPanel.getTransitLineStyler());

        settings.setVehicleStyler(networkPanel.getVehicleStyler());
        settings.setActivityStyler(networkPanel.getActivityStyler());
        settings.setTrainStyler(networkPanel.getTrainStyler());

        // one entry per events layer, with its stylers, sizes, visibility toggles,
        // trace settings and link placement
        List<StylerSettings.NamedEventsStyle> eventsStyles = new ArrayList<>();
        for (EventsProcessing eventsProcessing : networkPanel.getEventsLayers()) {
            StylerSettings.NamedEventsStyle s = new StylerSettings.NamedEventsStyle(
                    eventsProcessing.getName(),
                    eventsProcessing.getVehicleStyler(), eventsProcessing.getActivityStyler(),
                    eventsProcessing.getPersonStyler(),
                    eventsProcessing.getVehicleSize(), eventsProcessing.getActivitySize(),
                    eventsProcessing.getPersonSize(), eventsProcessing.getActivityAnimationScale(),
                    eventsProcessing.getDrawVehicles(), eventsProcessing.getDrawActivities(),
                    eventsProcessing.getDrawPersonsFromEvents());
            // These three values are not constructor arguments and are set on the entry after it
            // is built; the link placement is stored as its enum constant name rather than as the
            // enum value.
            s.traceDurationSeconds = eventsProcessing.getTraceDurationSeconds();
            s.traceWidth = eventsProcessing.getTraceWidth();
            s.linkPlacement = eventsProcessing.getLinkPlacement().name();
            eventsStyles.add(s);
        }
        settings.setEventsStylers(eventsStyles);

        // one entry per population layer, carrying its own stylers + sizes + visibility
        List<StylerSettings.NamedPopulationStyle> populationStyles = new ArrayList<>();
        for (PopulationManager populationManager : networkPanel.getPopulationLayers()) {
            populationStyles.add(new StylerSettings.NamedPopulationStyle(
                    populationManager.getName(),
                    populationManager.getActivityStyler(), populationManager.getLegStyler(),
                    populationManager.getActivitySize(), populationManager.getLegWidth(),
                    populationManager.getDrawActivities(), populationManager.getDrawLegs()));
        }
        settings.setPopulationStylers(populationStyles);
        // single-slot stylers
        settings.setActivityFromPlanStyler(networkPanel.getActivityFromPlanStyler());
        settings.setPlanLegStyler(networkPanel.getPlanLegStyler());
        settings.setPersonFromEventsStyler(networkPanel.getPersonStyler());

        // one entry per loaded trips layer, carrying its three stylers + size scales + visibility
        List<StylerSettings.NamedTripsStyle> tripsStyles = new ArrayList<>();
        for (TripsLayerManager tripsLayerManager : networkPanel.getTripsLayers()) {
            StylerSettings.NamedTripsStyle entry = new StylerSettings.NamedTripsStyle();
            entry.name = tripsLayerManager.getName();
            entry.rawStyler = tripsLayerManager.getRawStyler();
            entry.zoneStyler = tripsLayerManager.getZoneStyler();
            entry.flowStyler = tripsLayerManager.getFlowStyler();
            entry.widthScale = tripsLayerManager.getWidthScale();
            entry.zoneTransparency = tripsLayerManager.getZoneTransparency();
            entry.flowWidthScale = tripsLayerManager.getFlowWidthScale();
            entry.minFlowCount = tripsLayerManager.getMinFlowCount();
            entry.drawRaw = tripsLayerManager.getDrawRaw();
            entry.drawZones = tripsLayerManager.getDrawZones();
            entry.drawFlows = tripsLayerManager.getDrawFlows();
            tripsStyles.add(entry);
        }
        settings.setTripsStylers(tripsStyles);

        // one entry per loaded legs layer — same shape as trips
        List<StylerSettings.NamedLegsStyle> legsStyles = new ArrayList<>();
        for (LegsLayerManager legsLayerManager : networkPanel.getLegsLayers()) {
            StylerSettings.NamedLegsStyle entry = new StylerSettings.NamedLegsStyle();
            entry.name = legsLayerManager.getName();
            entry.rawStyler = legsLayerManager.getRawStyler();
            entry.zoneStyler = legsLayerManager.getZoneStyler();
            entry.flowStyler = legsLayerManager.getFlowStyler();
            entry.widthScale = legsLayerManager.getWidthScale();
            entry.zoneTransparency = legsLayerManager.getZoneTransparency();
            entry.flowWidthScale = legsLayerManager.getFlowWidthScale();
            entry.minFlowCount = legsLayerManager.getMinFlowCount();
            entry.drawRaw = legsLayerManager.getDrawRaw();
            entry.drawZones = legsLayerManager.getDrawZones();
            entry.drawFlows = legsLayerManager.getDrawFlows();
            legsStyles.add(entry);
        }
        settings.setLegsStylers(legsStyles);

        // one entry per DRT-from-CSV layer
        List<StylerSettings.NamedDrtCsvStyle> drtCsvStyles = new ArrayList<>();
        // Each DRT-from-CSV layer is turned into its entry by drtCsvStyleEntry, in the order
        // drtCsvLayers returns them.
        for (DrtDataRegistry.DrtMode layer : drtCsvLayers()) drtCsvStyles.add(drtCsvStyleEntry(layer));
        settings.setDrtCsvStylers(drtCsvStyles);

        settings.setTripStyler(networkPanel.getTripStyler());
        settings.setTripZoneStyler(networkPanel.getTripZoneStyler());
        settings.setTripFlowStyler(networkPanel.getTripFlowStyler());
        settings.setLegStyler(networkPanel.getLegStyler());
        settings.setLegZoneStyler(networkPanel.getLegZoneStyler());
        settings.setLegFlowStyler(networkPanel.getLegFlowStyler());

        List<StylerSettings.NamedFacilitiesStyle> facilitiesStyles = new ArrayList<>();
        for (FacilitiesManager facilitiesManager : networkPanel.getFacilitiesLayers()) {
            facilitiesStyles.add(new StylerSettings.NamedFacilitiesStyle(facilitiesManager.getName(),
                    facilitiesManager.getStyler(), facilitiesManager.getSize(),
                    facilitiesManager.isDrawConnectors(), facilitiesManager.isVisible()));
        }
        settings.setFacilitiesStylers(facilitiesStyles);
        // single-slot styler: the first layer's, or null when none is loaded
        settings.setFacilityStyler(facilitiesStyles.isEmpty() ? null : facilitiesStyles.get(0).styler);

        // one entry per loaded counts layer, carrying the styler + scales + visibility
        List<StylerSettings.NamedCountsStyle> countsStyles = new ArrayList<>();
        for (CountsManager countsManager : networkPanel.getCountsLayers()) {
            countsStyles.add(new StylerSettings.NamedCountsStyle(countsManager.getName(),
                    countsManager.getStyler(), countsManager.getScale(),
                    countsManager.getSimulationScaleFactor(), countsManager.isVisible()));
        }
        settings.setCountsStylers(countsStyles);
        // single-slot styler: the first layer's, or null when none is loaded
        settings.setCountsStyler(countsStyles.isEmpty() ? null : countsStyles.get(0).styler);

        // polygon layers: the full list, plus the first layer's styler in the single slot
        // (null when no polygon layer is loaded)
        if (networkPanel.getPolygonManager() != null) {
            // The polygon manager builds its own list of named entries, and that same list is
            // stored and also supplies the first layer's styler for the single slot.
            List<StylerSettings.NamedPolygonStyle> polyStylers = networkPanel.getPolygonManager().exportStylerSettings();
            settings.setPolygonStylers(polyStylers);
            settings.setPolygonStyler(polyStylers.isEmpty() ? null : polyStylers.get(0).styler);
        }

        // the network-comparison layer's styler, if one is loaded
        if (networkPanel.getNetworkComparisonManager() != null) {
            settings.setNetworkComparisonStyler(networkPanel.getNetworkComparisonManager().getStyler());
        }

        // the transit-comparison overlay: stop/route stylers, sizes and visibility
        if (networkPanel.getTransitComparisonManager() != null) {
            TransitComparisonManager transitDiff = networkPanel.getTransitComparisonManager();
            StylerSettings.TransitComparisonStyle transitStyle = new StylerSettings.TransitComparisonStyle();
            transitStyle.stopStyler = transitDiff.getStopStyler();
            transitStyle.routeStyler = transitDiff.getRouteStyler();
            transitStyle.stopSize = transitDiff.getStopSize();
            transitStyle.lineWidth = transitDiff.getLineWidth();
            transitStyle.stopsVisible = transitDiff.isStopsVisible();
            transitStyle.routesVisible = transitDiff.isRoutesVisible();
            settings.setTransitComparisonStyle(transitStyle);
        }

        // one entry per flow-comparison layer (minAbsDiff instead of minFlowCount)
        List<StylerSettings.NamedFlowDiffStyle> flowDiffStyles = new ArrayList<>();
        for (FlowComparisonManager fc : networkPanel.getFlowComparisonLayers()) {
            StylerSettings.NamedFlowDiffStyle entry = new StylerSettings.NamedFlowDiffStyle();
            entry.name = fc.getName();
            entry.zoneStyler = fc.getZoneStyler();
            entry.flowStyler = fc.getFlowStyler();
            entry.flowWidthScale = fc.getFlowWidthScale();
            entry.zoneTransparency = fc.getZoneTransparency();
            entry.minAbsDiff = fc.getMinAbsDiff();
            entry.drawZones = fc.getDrawZones();
            entry.drawFlows = fc.getDrawFlows();
            flowDiffStyles.add(entry);
        }
        settings.setFlowComparisonStylers(flowDiffStyles);

        // the person-comparison layer's look, if one is loaded
        if (networkPanel.getPersonComparisonManager() != null) {
            // The person-comparison look comes as one exported object from its manager rather than
            // being assembled field by field here.
            settings.setPersonComparisonStyle(networkPanel.getPersonComparisonManager().exportLook());
        }

        // the density-heatmap overlay settings
        if (networkPanel.getHeatmapManager() != null) {
            settings.setHeatmapSettings(networkPanel.getHeatmapManager().getSettings());
        }

        // one entry per loaded xy-time layer, plus the single-slot styler
        if (networkPanel.getXyTimeManager() != null) {
            List<StylerSettings.NamedXyTimeStyle> xyTimeStyles = new ArrayList<>();
            for (XyTimeManager xyTimeManager : networkPanel.getXyTimeLayers()) {
                xyTimeStyles.add(new StylerSettings.NamedXyTimeStyle(xyTimeManager.getName(),
                        xyTimeManager.getStyler(), xyTimeManager.getScale(), xyTimeManager.isVisible()));
            }
            settings.setXyTimeStylers(xyTimeStyles);
            // Unlike facilities and counts, the single slot takes the primary xy-time manager's
            // styler rather than the first list entry's; and because the whole block is guarded by
            // that manager, no per-layer list is written when it is null.
            settings.setXyTimeStyler(networkPanel.getXyTimeManager().getStyler());
        }

        // DRT stop layers: only written when at least one layer holds stops
        if (networkPanel.getDrtStopsLayers().stream().anyMatch(DrtStopsManager::hasStops)) {
            List<StylerSettings.NamedDrtStopsStyle> drtStopsStyles = new ArrayList<>();
            for (DrtStopsManager drtStopsLayer : networkPanel.getDrtStopsLayers()) {
                drtStopsStyles.add(new StylerSettings.NamedDrtStopsStyle(drtStopsLayer.getName(),
                        drtStopsLayer.getStyler(), drtStopsLayer.getSize(), drtStopsLayer.isVisible()));
            }
            // When no DRT stops layer holds stops this setter is never reached, so the settings
            // keep whatever list StylerSettings starts with.
            settings.setDrtStopsStylers(drtStopsStyles);
        }
        // single-slot DRT-stop styler, only when the primary DRT stops manager holds stops
        if (networkPanel.getDrtStopsManager() != null && networkPanel.getDrtStopsManager().hasStops()) {
            settings.setDrtStopStyler(networkPanel.getDrtStopStyler());
        }

        // one entry per DRT service area, with its export base name
        List<StylerSettings.NamedDrtAreaStyle> drtAreaStyles = new ArrayList<>();
        for (DrtAreaManager drtAreaLayer : networkPanel.getDrtAreaLayers()) {
            drtAreaStyles.add(new StylerSettings.NamedDrtAreaStyle(drtAreaLayer.getName(),
                    drtAreaExportBaseName(drtAreaLayer), drtAreaLayer.getStyler(),
                    drtAreaLayer.getOpacity(), drtAreaLayer.isVisible()));
        }
        settings.setDrtAreaStylers(drtAreaStyles);

        // The returned object holds the panel's styler instances as read from the getters.
        return settings;
    }




    /** Replaces the mapping chooser for this app instance. */
    void setStyleTargetChooser(StyleTargetChooser chooser) {
        // Later calls to the one-argument resolve and apply methods use this chooser; the
        // overloads taking an explicit chooser ignore it.
        this.styleTargetChooser = chooser;
    }

    /** The chooser governing ambiguous style-to-layer matches. */
    StyleTargetChooser getStyleTargetChooser() {
        return styleTargetChooser;
    }

    /** Resolves which SAVED style entry (index in {@code savedNames}) should style each
     *  LOADED layer (index in {@code loadedNames}) when a style file is imported.
     *  Returns an array positionally matching the loaded list: element {@code i} is the
     *  saved-entry index for loaded layer {@code i}, or -1 to leave it unstyled. */
    int[] resolveStyleTargets(String kind, List<String> savedNames, List<String> loadedNames) {
        // Uses the chooser current at call time, so a chooser set with setStyleTargetChooser takes
        // effect on the next import.
        return resolveStyleTargets(kind, savedNames, loadedNames, styleTargetChooser);
    }

    /** {@link #resolveStyleTargets(String, List, List)} with an explicit chooser. */
    int[] resolveStyleTargets(String kind, List<String> savedNames, List<String> loadedNames,
                              StyleTargetChooser chooser) {
        // exact-name match per loaded layer (-1 if none)
        int[] nameMatch = new int[loadedNames.size()];
        // indexByName returns the first equal saved name, so with duplicate saved names every
        // loaded layer of that name gets the lowest index. For example, saved [A, A, B] and loaded
        // [A, B] give nameMatch [0, 2].
        for (int i = 0; i < nameMatch.length; i++) nameMatch[i] = indexByName(savedNames, loadedNames.get(i));
        return resolveStyleTargets(kind, savedNames, loadedNames, nameMatch, chooser);
    }

    /** Core resolve with each loaded layer's exact-name match precomputed.
     *  <ol>
     *  <li>nothing loaded or nothing saved — nothing to do,</li>
     *  <li>one saved style — broadcast to all layers, unless several layers are loaded and
     *      the chooser allows name matches only (then only the matching layer takes it),</li>
     *  <li>equal counts with every layer matching a distinct entry by name — use those matches,</li>
     *  <li>name-match-only chooser — use the name matches as they are,</li>
     *  <li>otherwise ask the chooser with proposals (same-name where found, the rest filled
     *      with unused entries in order); a declined or wrong-sized answer leaves all layers
     *      unstyled, and an out-of-range entry leaves that layer unstyled.</li>
     *  </ol> */
    int[] resolveStyleTargets(String kind, List<String> savedNames, List<String> loadedNames, int[] nameMatch,
                              StyleTargetChooser chooser) {
        // The result always has one slot per loaded layer, and -1 means the layer is left
        // unstyled; an empty input on either side returns all -1 (or a zero-length array when
        // nothing is loaded).
        int[] target = new int[loadedNames.size()];
        Arrays.fill(target, -1);
        if (savedNames.isEmpty() || loadedNames.isEmpty()) return target;

        // A single saved style is broadcast even when its name differs from the layer's. For
        // example, loaded [X, Y] with saved [X] gives [0, 0], but with a name-match-only chooser
        // it gives [0, -1], since nameMatch is [0, -1].
        if (savedNames.size() == 1) {
            if (loadedNames.size() == 1 || !chooser.nameMatchOnly()) {
                Arrays.fill(target, 0);                                            // broadcast the one style
            } else {
                // only the layer whose name matches the one saved entry takes it
                for (int i = 0; i < target.length; i++) target[i] = nameMatch[i] == 0 ? 0 : -1;
            }
            return target;
        }

        // A 1:1 load needs equal counts, every layer matched, and no two layers on the same entry.
        // For example, saved [A, B, C] with loaded [C, A, B] gives [2, 0, 1], while loaded [A, A]
        // against saved [A, B] gives [0, 0], which fails the distinctness check.
        boolean allMatched = loadedNames.size() == savedNames.size();
        Set<Integer> taken = new HashSet<>();
        for (int m : nameMatch) {
            if (m < 0 || !taken.add(m)) allMatched = false;
        }
        // A clone is returned so that the caller's nameMatch array and the result never share
        // storage.
        if (allMatched) return nameMatch.clone();                                   // 1:1 same-name load
        // With name matching only, unmatched layers stay -1, and duplicates from repeated names
        // are kept as they are; no chooser is asked.
        if (chooser.nameMatchOnly()) return nameMatch.clone();                      // partial / mismatched

        // ask: propose same-name where exact, fill the rest in order (unused entries first)
        int[] proposal = nameMatch.clone();
        Set<Integer> used = new HashSet<>();
        for (int m : nameMatch) if (m >= 0) used.add(m);
        int nextUnused = 0;
        for (int i = 0; i < proposal.length; i++) {
            if (proposal[i] >= 0) continue;
            while (nextUnused < savedNames.size() && used.contains(nextUnused)) nextUnused++;
            if (nextUnused < savedNames.size()) {
                proposal[i] = nextUnused;
                used.add(nextUnused);
            }
        }
        // The chooser gets read-only views of both name lists plus the proposal, and its answer is
        // indexed like the loaded list.
        int[] answer = chooser.chooseMapping(kind,
                Collections.unmodifiableList(loadedNames),
                Collections.unmodifiableList(savedNames),
                proposal);
        // A null answer or one whose length differs from the loaded count discards the whole
        // answer rather than applying part of it.
        if (answer == null || answer.length != target.length) return target;       // declined → unstyled
        // validate before use — a bad index from any chooser leaves that layer unstyled
        for (int i = 0; i < target.length; i++) {
            // Each index is range-checked on its own, so one bad value leaves only that layer
            // unstyled. Two layers may still take the same saved entry if the chooser says so.
            target[i] = (answer[i] >= 0 && answer[i] < savedNames.size()) ? answer[i] : -1;
        }
        return target;
    }

    /** First index of {@code query} in {@code names}, or -1 (also -1 for a null query). */
    private static int indexByName(List<String> names, String query) {
        // A null layer name never matches, even when a saved name is null as well.
        if (query == null) return -1;
        for (int i = 0; i < names.size(); i++) {
            if (query.equals(names.get(i))) return i;
        }
        return -1;
    }

    /**
     * Keeps entry order, so position i in the returned names is saved entry i; resolveStyleTargets
     * relies on this when it returns indexes into the saved list.
     */
    private static <T> List<String> namesOf(List<T> entries, Function<T, String> nameGetter) {
        List<String> out = new ArrayList<>(entries.size());
        for (T e : entries) out.add(nameGetter.apply(e));
        return out;
    }

    /** Applies saved styles of one kind to its layers. Layers holding data are matched through
     *  {@link #resolveStyleTargets(String, List, List, int[], StyleTargetChooser)}; layers without
     *  data then take a same-named entry (or the single saved entry unless the chooser allows
     *  name matches only). Returns the entries applied to layers holding data. */
    private <L, S> List<S> applyNamedStyles(StyleKind<L, S> kind, List<S> saved, List<L> layers,
                                            StyleTargetChooser chooser) {
        // The returned list only records entries applied to layers that hold data; with no layers,
        // nothing is applied and the list is empty.
        List<S> applied = new ArrayList<>();
        if (layers.isEmpty()) return applied;
        // prefer layers that hold data; when none does, match all layers without asking
        List<L> candidates = new ArrayList<>();
        // Only layers that hold data take part in the main matching. If none do, every layer is
        // matched instead, with NEVER_ASK in place of the caller's chooser, and the second pass
        // below is skipped.
        for (L layer : layers) if (kind.hasData().test(layer)) candidates.add(layer);
        boolean withData = !candidates.isEmpty();
        if (!withData) {
            candidates.addAll(layers);
            chooser = StyleTargetChooser.NEVER_ASK;     // no choice between unloaded layers
        }
        List<String> savedNames = namesOf(saved, kind.savedName());
        List<String> loadedNames = new ArrayList<>();
        // Matches use the kind's own sameName test, not indexByName, and the first matching saved
        // entry wins because of the break, so the same duplicate-name rule holds here.
        int[] nameMatch = new int[candidates.size()];
        for (int i = 0; i < candidates.size(); i++) {
            loadedNames.add(kind.layerName().apply(candidates.get(i)));
            nameMatch[i] = -1;
            for (int j = 0; j < saved.size(); j++) {
                if (kind.sameName().test(candidates.get(i), saved.get(j))) { nameMatch[i] = j; break; }
            }
        }
        // The kind's label is the kind string that the chooser receives, so it is what identifies
        // the layer kind in any question the chooser asks.
        int[] targets = resolveStyleTargets(kind.label(), savedNames, loadedNames, nameMatch, chooser);
        for (int i = 0; i < candidates.size(); i++) {
            if (targets[i] >= 0) {
                S match = saved.get(targets[i]);
                kind.apply().accept(candidates.get(i), match);
                // Entries applied while no layer holds data are not recorded, so in that case the
                // method returns an empty list even though styles were applied.
                if (withData) applied.add(match);
            }
        }
        if (withData) {
            // layers without data: the single saved entry (unless name-match-only), else a same-named entry
            for (L layer : layers) {
                if (kind.hasData().test(layer)) continue;
                S match = null;
                if (saved.size() == 1 && !chooser.nameMatchOnly()) {
                    match = saved.get(0);
                }
                // The match == null check keeps the single-entry choice or the first same-named
                // entry, so later duplicates never override it.
                for (S s : saved) if (match == null && kind.sameName().test(layer, s)) match = s;
                if (match != null) kind.apply().accept(layer, match);
            }
        }
        return applied;
    }

    /**
     * Delegates to the two-argument overload with true for its flag.
     */
    public void loadGraphicSettingsFromFile(File inputFile) {
        loadGraphicSettingsFromFile(inputFile, true);
    }

    /** Applies the trips styles with this app's chooser. */
    void applyTripsStyles(StylerSettings settings) {
        // Uses the chooser current at call time; the overload below takes an explicit one.
        applyTripsStyles(settings, styleTargetChooser);
    }

    /** Trips-entry apply with an explicit chooser (see {@link #resolveStyleTargets(String,
     *  List, List, StyleTargetChooser)}). */
    void applyTripsStyles(StylerSettings settings, StyleTargetChooser chooser) {
        // Per-layer trips entries take precedence, and the return stops the single-slot fallback
        // from being applied on top of them; the fallback runs only when the list is null or
        // empty.
        if (settings.getTripsStylers() != null && !settings.getTripsStylers().isEmpty()) {
            applyStyleKind(tripsStyleKind(), settings, chooser);
            return;
        }
        // no per-layer entries: fall back to the single-slot stylers
        if (settings.getTripStyler() != null) networkPanel.setTripStyler(settings.getTripStyler());
        if (settings.getTripZoneStyler() != null) networkPanel.setTripZoneStyler(settings.getTripZoneStyler());
        if (settings.getTripFlowStyler() != null) networkPanel.setTripFlowStyler(settings.getTripFlowStyler());
    }

    /** Applies the legs styles with this app's chooser. */
    void applyLegsStyles(StylerSettings settings) {
        // Uses the chooser current at call time; the overload below takes an explicit one.
        applyLegsStyles(settings, styleTargetChooser);
    }

    /** Legs-entry apply with an explicit chooser (see {@link #resolveStyleTargets(String,
     *  List, List, StyleTargetChooser)}). */
    void applyLegsStyles(StylerSettings settings, StyleTargetChooser chooser) {
        // Follows the same rule as the trips apply: a non-empty legs list goes through
        // applyStyleKind and returns, so the single-slot legs stylers are used only when no
        // per-layer legs entries were saved.
        if (settings.getLegsStylers() != null && !settings.getLegsStylers().isEmpty()) {
            applyStyleKind(legsStyleKind(), settings, chooser);
            return;
        }
        // no per-layer entries: fall back to the single-slot stylers
        if (settings.getLegStyler() != null) networkPanel.setLegStyler(settings.getLegStyler());
        if (settings.getLegZoneStyler() != null) networkPanel.setLegZoneStyler(settings.getLegZoneStyler());
        if (settings.getLegFlowStyler() != null) networkPanel.setLegFlowStyler(settings.getLegFlowStyler());
    }

}
