package de.quavario.studio.heatmap;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.DataPair;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.countstations.Counts;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.Population;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerActivityEvent;
import de.quavario.studio.style.StylerActivityPlan;
import de.quavario.studio.style.StylerCounts;
import de.quavario.studio.style.StylerFacility;
import de.quavario.studio.style.StylerLeg;
import de.quavario.studio.style.StylerLink;
import de.quavario.studio.style.StylerNode;
import de.quavario.studio.style.StylerStop;
import de.quavario.studio.style.StylerTrip;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.style.StylerXyTime;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.xyt.XyTimeManager;
import de.quavario.studio.xyt.XyTimePoint;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Read-only access to every layer kind a heatmap can be built from: which layers exist for a source,
 * which styler they use, and the weighted dots each one contributes.
 *
 * <p>Everything here is static and stateless: it reads a panel it is handed and returns a
 * {@link HeatPoints}.
 */
final class HeatmapCollector {

    private HeatmapCollector() {}

    /**
     * A layer the heatmap can be built from, with its id and display name. {@link #toString()} gives
     * the name, so it can be shown directly in a combo box.
     */
    record LayerChoice(String id, String name, Object layer) {
        @Override public String toString() { return name; }
    }

    /** The layers that currently carry data for a source. */
    static List<LayerChoice> layersFor(QuavaRioPanel panel, HeatmapSource src) {
        List<LayerChoice> out = new ArrayList<>();
        // A null panel yields an empty list, so callers see no layers rather than an exception.
        if (panel == null) return out;
        switch (src) {
            case NODES, LINKS -> {
                for (NetworkLayer l : panel.getNetworkLayerObjects())
                    if (l.hasData()) out.add(new LayerChoice(l.getLayerId(), l.getName(), l));
            }
            case TRANSIT_STOPS -> {
                for (TransitManager l : panel.getTransitLayers())
                    if (l.hasCoordinates()) out.add(new LayerChoice(l.getLayerId(), l.getName(), l));
            }
            case FACILITIES -> {
                for (FacilitiesManager l : panel.getFacilitiesLayers())
                    if (l.hasCoordinates()) out.add(new LayerChoice(l.getLayerId(), l.getName(), l));
            }
            case PLAN_ACTIVITIES -> {
                for (PopulationManager l : panel.getPopulationLayers())
                    if (l.hasData()) out.add(new LayerChoice(l.getLayerId(), l.getName(), l));
            }
            case COUNTS -> {
                for (CountsManager l : panel.getCountsLayers())
                    if (l.hasData()) out.add(new LayerChoice(l.getLayerId(), l.getName(), l));
            }
            case TRIP_ORIGINS, TRIP_DESTINATIONS -> {
                for (TripsLayerManager l : panel.getTripsLayers())
                    if (l.hasData()) out.add(new LayerChoice(l.getLayerId(), l.getName(), l));
            }
            case LEG_ORIGINS, LEG_DESTINATIONS -> {
                for (LegsLayerManager l : panel.getLegsLayers())
                    if (l.hasData()) out.add(new LayerChoice(l.getLayerId(), l.getName(), l));
            }
            case EVENT_VEHICLES -> {
                // An events run qualifies once its vehicle movements have been analyzed.
                for (EventsProcessing l : panel.getEventsLayers())
                    if (l.isVehicleMovementsAnalyzed()) out.add(new LayerChoice(l.getLayerId(), l.getName(), l));
            }
            case EVENT_ACTIVITIES -> {
                for (EventsProcessing l : panel.getEventsLayers())
                    if (l.isActivityEventsAnalyzed()) out.add(new LayerChoice(l.getLayerId(), l.getName(), l));
            }
            case XY_TIME -> {
                for (XyTimeManager l : panel.getXyTimeLayers())
                    if (l.hasData()) out.add(new LayerChoice(l.getLayerId(), l.getDisplayName(), l));
            }
        }
        return out;
    }

    /**
     * The layer a stored choice points at: by id, then by name, then the first layer there is.
     * Null when the source has no layers.
     */
    static LayerChoice resolveLayer(QuavaRioPanel panel, HeatmapSettings s) {
        List<LayerChoice> layers = layersFor(panel, s.getSource());
        if (layers.isEmpty()) return null;
        if (s.getLayerId() != null) {
            // The id is matched first so a renamed layer is still found; the name is the fallback
            // for ids that changed.
            for (LayerChoice c : layers) if (c.id().equals(s.getLayerId())) return c;
        }
        if (s.getLayerName() != null) {
            for (LayerChoice c : layers) if (s.getLayerName().equals(c.name())) return c;
        }
        // With no match the first layer is used, so a stale choice still gives a heatmap instead
        // of none.
        return layers.get(0);
    }

    /** The styler the given layer draws this source with. */
    static Object layerStyler(HeatmapSource source, Object layer) {
        return switch (source) {
            case NODES -> ((NetworkLayer) layer).getNodeStyler();
            case LINKS -> ((NetworkLayer) layer).getLinkStyler();
            case TRANSIT_STOPS -> ((TransitManager) layer).getStopStyler();
            case FACILITIES -> ((FacilitiesManager) layer).getStyler();
            case PLAN_ACTIVITIES -> ((PopulationManager) layer).getActivityStyler();
            case COUNTS -> ((CountsManager) layer).getStyler();
            case TRIP_ORIGINS, TRIP_DESTINATIONS -> ((TripsLayerManager) layer).getRawStyler();
            case LEG_ORIGINS, LEG_DESTINATIONS -> ((LegsLayerManager) layer).getRawStyler();
            case EVENT_VEHICLES -> ((EventsProcessing) layer).getVehicleStyler();
            case EVENT_ACTIVITIES -> ((EventsProcessing) layer).getActivityStyler();
            case XY_TIME -> ((XyTimeManager) layer).getStyler();
        };
    }

    /**
     * The styler the settings follow: the layer's own when the rule source is
     * {@link HeatmapSettings.RuleSource#LAYER_STYLE} and the layer has one, else the heatmap's own
     * rules for the source.
     */
    static Object stylerInUse(HeatmapSettings s, Object layer) {
        if (s.getRuleSource() == HeatmapSettings.RuleSource.LAYER_STYLE) {
            Object styler = layerStyler(s.getSource(), layer);
            // A layer without a styler falls back to the heatmap's own rules even in LAYER_STYLE
            // mode.
            if (styler != null) return styler;
        }
        return s.ownStyler(s.getSource());
    }

    /**
     * What identifies the data behind a layer, for the staleness check: the identity of the layer,
     * the identity of its data object and a size term, so both a swapped and an in-place changed
     * collection are noticed.
     */
    static String dataSignature(HeatmapSource src, Object layer) {
        Object data;
        int size;
        switch (src) {
            case NODES -> {
                Network n = ((NetworkLayer) layer).getNetwork();
                data = n;
                size = n == null ? 0 : n.getNodes().size();
            }
            case LINKS -> {
                Network n = ((NetworkLayer) layer).getNetwork();
                data = n;
                size = n == null ? 0 : n.getLinks().size();
            }
            case TRANSIT_STOPS -> {
                PtSchedule schedule = ((TransitManager) layer).getTransitSchedule();
                data = schedule;
                size = schedule == null ? 0 : schedule.getFacilities().size();
            }
            case FACILITIES -> {
                Facilities f = ((FacilitiesManager) layer).getFacilities();
                data = f;
                size = f == null ? 0 : f.getFacilities().size();
            }
            case PLAN_ACTIVITIES -> {
                Population p = ((PopulationManager) layer).getPopulation();
                data = p;
                size = p == null ? 0 : p.getPersons().size();
            }
            case COUNTS -> {
                Counts c = ((CountsManager) layer).getCounts();
                data = c;
                size = c == null ? 0 : c.getCounts().size();
            }
            case TRIP_ORIGINS, TRIP_DESTINATIONS -> {
                List<TripsLayerManager.SimpleTrip> t = ((TripsLayerManager) layer).getRawTrips();
                data = t;
                size = t == null ? 0 : t.size();
            }
            case LEG_ORIGINS, LEG_DESTINATIONS -> {
                List<LegsLayerManager.SimpleLeg> t = ((LegsLayerManager) layer).getRawLegs();
                data = t;
                size = t == null ? 0 : t.size();
            }
            case EVENT_ACTIVITIES -> {
                ActivityAnalysisHandler h = ((EventsProcessing) layer).getActivityAnalysisHandler();
                data = h;
                // The handler's content has no size term here, so a change inside the same handler
                // leaves the signature unchanged; only a new handler is noticed.
                size = 0;
            }
            case XY_TIME -> {
                XyTimeManager xy = (XyTimeManager) layer;
                data = xy.getPoints();
                // The version is multiplied by 31 so a reload that keeps the point count still
                // changes the signature; long arithmetic avoids int overflow before the cast,
                // which then wraps. Example: version 2 with 10 points gives 72.
                size = (int) (xy.getDataVersion() * 31L + xy.getPoints().size());
            }
            // Reached only for EVENT_VEHICLES, since every other source has its own case above.
            default -> { data = layer; size = 0; }   // EVENT_VEHICLES: identified by the layer alone
        }
        // Identity hash codes, not equals, so a replaced object with equal content still counts as
        // new data; the size catches additions to the same object.
        return System.identityHashCode(layer) + ":" + System.identityHashCode(data) + ":" + size;
    }

    /**
     * Weighted points in display coordinates for every source except vehicles, which are collected
     * per time by {@link #collectVehicles}.
     */
    static HeatPoints collect(QuavaRioPanel panel, HeatmapSettings s, Object layer, Object styler) {
        Weigher weigher = new Weigher(panel, s);
        switch (s.getSource()) {
            case NODES -> {
                Network network = ((NetworkLayer) layer).getNetwork();
                StylerNode st = (StylerNode) styler;
                HeatPoints out = new HeatPoints(false);
                if (network == null) return out;
                for (Node node : network.getNodes().values()) {
                    StyleRule rule = st.getRuleForNode(node, panel);
                    put(out, panel, node.getCoord(), rule, weigher.weight(node, rule));
                }
                return out;
            }
            case LINKS -> {
                Network network = ((NetworkLayer) layer).getNetwork();
                StylerLink st = (StylerLink) styler;
                HeatPoints out = new HeatPoints(false);
                if (network == null) return out;
                for (Link link : network.getLinks().values()) {
                    // Links missing a node are skipped.
                    if (link.getFromNode() == null || link.getToNode() == null) continue;
                    StyleRule rule = st.getRuleForLink(link, panel);
                    put(out, panel, link.getCoord(), rule, weigher.weight(link, rule));
                }
                return out;
            }
            case TRANSIT_STOPS -> {
                PtSchedule schedule = ((TransitManager) layer).getTransitSchedule();
                StylerStop st = (StylerStop) styler;
                HeatPoints out = new HeatPoints(false);
                if (schedule == null) return out;
                for (PtStopFacility stop : schedule.getFacilities().values()) {
                    StyleRule rule = st.getRuleForStop(stop, panel);
                    put(out, panel, stop.getCoord(), rule, weigher.weight(stop, rule));
                }
                return out;
            }
            case FACILITIES -> {
                Facilities facilities = ((FacilitiesManager) layer).getFacilities();
                StylerFacility st = (StylerFacility) styler;
                HeatPoints out = new HeatPoints(false);
                if (facilities == null) return out;
                for (Facility facility : facilities.getFacilities().values()) {
                    StyleRule rule = st.getRuleForFacility(facility, panel);
                    put(out, panel, facility.getCoord(), rule, weigher.weight(facility, rule));
                }
                return out;
            }
            case PLAN_ACTIVITIES -> {
                Population population = ((PopulationManager) layer).getPopulation();
                StylerActivityPlan st = (StylerActivityPlan) styler;
                HeatPoints out = new HeatPoints(false);
                if (population == null) return out;
                for (Person person : population.getPersons().values()) {
                    Plan plan = person.getSelectedPlan();
                    // Without a selected plan, fall back to the person's first plan.
                    if (plan == null && !person.getPlans().isEmpty()) plan = person.getPlans().get(0);
                    if (plan == null) continue;
                    for (PlanElement element : plan.getPlanElements()) {
                        if (!(element instanceof PlanActivity act) || act.getCoord() == null) continue;
                        StyleRule rule = st.getRuleForActivity(person, act);
                        // The person/activity pair is only assembled when the weight will read it.
                        float w = weigher.needsElement()
                                ? weigher.weight(new DataPair<Person, PlanActivity>(person, act), rule)
                                : weigher.weight(null, rule);
                        put(out, panel, act.getCoord(), rule, w);
                    }
                }
                return out;
            }
            case COUNTS -> {
                CountsManager countsLayer = (CountsManager) layer;
                Counts counts = countsLayer.getCounts();
                StylerCounts st = (StylerCounts) styler;
                // A station may carry only a link id, so its position needs the layer's network.
                Network network = panel.networkFor(countsLayer);
                HeatPoints out = new HeatPoints(false);
                if (counts == null) return out;
                for (CountStation station : counts.getCounts().values()) {
                    MStudioCoord coord = stationCoord(station, network);
                    if (coord == null) continue;
                    StyleRule rule = st.getRuleForCount(station, panel);
                    put(out, panel, coord, rule, weigher.weight(station, rule));
                }
                return out;
            }
            case TRIP_ORIGINS, TRIP_DESTINATIONS -> {
                TripsLayerManager trips = (TripsLayerManager) layer;
                StylerTrip st = (StylerTrip) styler;
                boolean origin = s.getSource() == HeatmapSource.TRIP_ORIGINS;
                HeatPoints out = new HeatPoints(false);
                // Only trips passing the layer's filters count, so the heatmap follows what the
                // layer shows.
                for (TripsLayerManager.SimpleTrip trip : trips.getTripsMatchingFilters()) {
                    StyleRule rule = st.getRuleForTrip(trip, panel);
                    put(out, panel, origin ? trip.start() : trip.end(), rule, weigher.weight(trip, rule));
                }
                return out;
            }
            case LEG_ORIGINS, LEG_DESTINATIONS -> {
                LegsLayerManager legs = (LegsLayerManager) layer;
                StylerLeg st = (StylerLeg) styler;
                boolean origin = s.getSource() == HeatmapSource.LEG_ORIGINS;
                HeatPoints out = new HeatPoints(false);
                for (LegsLayerManager.SimpleLeg leg : legs.getLegsMatchingFilters()) {
                    StyleRule rule = st.getRuleForLeg(leg, panel);
                    put(out, panel, origin ? leg.start() : leg.end(), rule, weigher.weight(leg, rule));
                }
                return out;
            }
            case EVENT_ACTIVITIES -> {
                EventsProcessing run = (EventsProcessing) layer;
                StylerActivityEvent st = (StylerActivityEvent) styler;
                // Timed points: each activity carries its start and end time.
                HeatPoints out = new HeatPoints(true);
                ActivityAnalysisHandler handler = run.getActivityAnalysisHandler();
                if (handler == null) return out;
                for (ActivityAnalysisHandler.PersonActivityInfo act : handler.getAllActivities()) {
                    if (act.coord() == null) continue;
                    StyleRule rule = st.getRuleForActivity(act);
                    // Checked before the display transform so invisible activities cost no
                    // coordinate conversion.
                    if (!drawn(rule)) continue;
                    MStudioCoord display = panel.getDisplayCoord(act.coord());
                    out.add(display.getX(), display.getY(),
                            weigher.weight(act, rule), rgbOf(rule),
                            act.startTime(), act.endTime());
                }
                return out;
            }
            // Only EVENT_VEHICLES reaches here; its points depend on a time and go through
            // collectVehicles, so this path returns nothing for it.
            default -> { return HeatPoints.empty(); }   // vehicles are collected by collectVehicles
        }
    }

    /**
     * The vehicles a run has on its network at one time, coloured by the given vehicle styler, as
     * weighted points in display coordinates.
     */
    static HeatPoints collectVehicles(QuavaRioPanel panel, HeatmapSettings s, EventsProcessing run,
                                      StylerVehicle styler, double time,
                                      VehicleMovementHandler.PositionCursor cursor) {
        HeatPoints out = new HeatPoints(false);
        // The run's own network, not the active one.
        Network network = panel.networkFor(run);
        if (network == null) return out;
        // Every link of the network is passed, so no link filter narrows which vehicles are
        // returned.
        Set<Id<Link>> allLinks = network.getLinks().keySet();
        List<VehicleMovementHandler.RenderableVehicle> vehicles =
                run.getVisibleVehiclePositionsAtTime(time, network, allLinks, cursor);
        if (vehicles == null || vehicles.isEmpty()) return out;
        // Vehicle types come from the transit layer belonging to the run, if there is one.
        TransitManager transitLayer = panel.transitLayerFor(run);
        Vehicles transitVehicles = transitLayer != null ? transitLayer.getVehicles() : null;
        Weigher weigher = new Weigher(panel, s);
        // The run is set as the panel's events layer context while its rules are resolved.
        panel.setEventsLayerInContext(run);
        try {
            for (VehicleMovementHandler.RenderableVehicle v : vehicles) {
                StyleRule rule = styler.getRuleForVehicleId(v.id(), transitVehicles, panel);
                if (!drawn(rule)) continue;
                // Vehicle positions are world coordinates and are converted to display space like
                // every other source.
                MStudioCoord display = panel.getDisplayCoord(new MStudioCoord(v.x(), v.y()));
                out.add(display.getX(), display.getY(),
                        weigher.weight(v, rule), rgbOf(rule));
            }
        } finally {
            panel.setEventsLayerInContext(null);
        }
        return out;
    }

    /**
     * The display position of each point of the layer, as {xs, ys} in the order of
     * {@code layer.getPoints()}, or NaN where a point has no coordinate.
     */
    static double[][] xyDisplayCoords(QuavaRioPanel panel, XyTimeManager layer) {
        List<XyTimePoint> pts = layer.getPoints();
        double[] xs = new double[pts.size()];
        double[] ys = new double[pts.size()];
        for (int i = 0; i < pts.size(); i++) {
            MStudioCoord c = pts.get(i).getCoord();
            if (c == null) {
                xs[i] = Double.NaN;
                ys[i] = Double.NaN;
            } else {
                MStudioCoord d = panel.getDisplayCoord(c);
                xs[i] = d.getX();
                ys[i] = d.getY();
            }
        }
        return new double[][] { xs, ys };
    }

    /**
     * One dot per measurement point, weighted by that point's reading at {@code time}. The display
     * positions are the ones from {@link #xyDisplayCoords}, indexed like the layer's points.
     */
    static HeatPoints collectXyTime(HeatmapSettings s, XyTimeManager layer, StylerXyTime styler,
                                    double time, double[][] display) {
        HeatPoints out = new HeatPoints(false);
        List<XyTimePoint> pts = layer.getPoints();
        // Bounded by both lengths so a display array computed before points were added or removed
        // cannot index out of range; trailing points then get no dot.
        int n = Math.min(pts.size(), display[0].length);
        for (int i = 0; i < n; i++) {
            XyTimePoint pt = pts.get(i);
            // A point with nothing measured has nothing to weigh.
            if (pt.getMeasurements().isEmpty()) continue;
            double v = layer.getValueAtTime(pt, time);
            StyleRule rule = styler.getRuleFor(layer, pt, time);
            if (!drawn(rule)) continue;
            float w = switch (s.getWeightMode()) {
                // The chosen attribute's value, falling back to the measured value.
                case ATTRIBUTE -> (float) value(layer, pt, s.getWeightAttribute(), v, time);
                // The rule's width; no positive width weighs 1.
                case STYLE_SIZE -> rule.getWidth() != null && rule.getWidth() > 0 ? rule.getWidth().floatValue() : 1f;
                default -> 1f;
            };
            // A point whose coordinate was null has NaN positions here; it is still added.
            out.add(display[0][i], display[1][i], w, rgbOf(rule));
        }
        return out;
    }

    /**
     * The numeric value of another attribute of the point at {@code time}; {@code value} when no
     * attribute is given or the attribute is not a number.
     */
    private static double value(XyTimeManager layer, XyTimePoint pt, String attribute, double value, double time) {
        if (attribute == null || attribute.isBlank()) return value;
        Object o = layer.getAttributeAt(pt, attribute.trim(), time);
        // Only Number instances count; a numeric string falls back to the measured value.
        return o instanceof Number n ? n.doubleValue() : value;
    }

    /**
     * The world coordinate of a count station: its own coordinate if it has one, else the coordinate
     * of its link, else null.
     */
    private static MStudioCoord stationCoord(CountStation station, Network network) {
        // Both coordinates are required; a station with only one is placed by its link instead.
        if (station.getX() != null && station.getY() != null) {
            return new MStudioCoord(station.getX(), station.getY());
        }
        if (network != null && station.getLinkId() != null) {
            Link link = network.getLinks().get(station.getLinkId());
            // A link missing either node is treated as having no position, matching the link skip
            // in collect.
            return link != null && link.getFromNode() != null && link.getToNode() != null
                    ? link.getCoord() : null;
        }
        return null;
    }

    /** A weighted dot in display space, unless the rule draws nothing or there is nowhere to draw it. */
    private static void put(HeatPoints out, QuavaRioPanel panel, MStudioCoord coord, StyleRule rule, float weight) {
        // A null coordinate is dropped silently rather than placed at an origin.
        if (coord == null || !drawn(rule)) return;
        MStudioCoord display = panel.getDisplayCoord(coord);
        out.add(display.getX(), display.getY(), weight, rgbOf(rule));
    }

    /**
     * Whether a rule draws at all: it exists, is not explicitly invisible, and its colour, if any,
     * is not fully transparent.
     */
    static boolean drawn(StyleRule rule) {
        // A visibility of null counts as visible; only an explicit false hides the rule.
        if (rule == null || Boolean.FALSE.equals(rule.getVisible())) return false;
        Color c = rule.getColor();
        // No colour counts as drawn; it is painted with the grey default of rgbOf.
        return c == null || c.getAlpha() > 0;
    }

    /** The rule's colour as 0xRRGGBB without alpha, grey when the rule has none. */
    static int rgbOf(StyleRule rule) {
        // Callers check drawn first, so the rule is not null here.
        Color c = rule.getColor();
        // Masking with 0xFFFFFF drops the alpha byte, leaving only the RGB channels.
        return c == null ? 0x868E96 : c.getRGB() & 0xFFFFFF;
    }

    /**
     * Resolves a point's weight from the settings. Attribute weights are read through a separate
     * probe {@link StyleRule} rather than through the layer's own rules.
     */
    static final class Weigher {

        private final QuavaRioPanel panel;
        private final HeatmapSettings.WeightMode mode;
        private final String attribute;
        /**
         * One probe per Weigher, shared across every point it weighs, so a Weigher belongs to a
         * single collection pass and thread.
         */
        private final StyleRule probe = new StyleRule();

        Weigher(QuavaRioPanel panel, HeatmapSettings s) {
            this.panel = panel;
            this.mode = s.getWeightMode();
            this.attribute = s.getWeightAttribute();
        }

        /** Whether the weight will read the element – only then is it worth assembling one. */
        boolean needsElement() {
            return mode == HeatmapSettings.WeightMode.ATTRIBUTE;
        }

        /**
         * The weight for a point. A null {@code element}, like a missing attribute, weighs 1; an
         * attribute that fails or is not a number gives NaN.
         */
        float weight(Object element, StyleRule rule) {
            return switch (mode) {
                case ATTRIBUTE -> {
                    // An empty attribute name weighs 1 like a missing one; unlike value, a blank
                    // of spaces is not treated as empty here.
                    if (attribute == null || attribute.isEmpty() || element == null) yield 1f;
                    Object v;
                    try {
                        v = probe.getAttribute(element, attribute, panel);
                    } catch (RuntimeException ex) {
                        yield Float.NaN;
                    }
                    double d = toDouble(v);
                    yield Double.isNaN(d) ? Float.NaN : (float) d;
                }
                case STYLE_SIZE -> {
                    // The rule's width; no positive width weighs 1.
                    Double w = rule == null ? null : rule.getWidth();
                    // Zero, negative or missing widths all weigh 1, so no dot ever gets weight 0
                    // from this mode.
                    yield w != null && w > 0 ? w.floatValue() : 1f;
                }
                default -> 1f;
            };
        }

        /** An attribute may come back as a number or as text – read both; NaN otherwise. */
        static double toDouble(Object v) {
            if (v instanceof Number n) return n.doubleValue();
            // Null gives NaN, whereas a null element in weight gives 1.
            if (v == null) return Double.NaN;
            try {
                // Surrounding whitespace is trimmed, so " 3.5 " reads as 3.5.
                return Double.parseDouble(v.toString().trim());
            } catch (NumberFormatException ex) {
                return Double.NaN;
            }
        }
    }
}
