/*
 * Lists the kinds of data a heat map can be built from, each with a display name, the style
 * element type its rules target and a flag for whether the field follows the time. newStyler
 * creates the matching styler as a plain Object, and rulesOf and setRules reach that styler's rule
 * list by testing its concrete class. presets() turns each source into ready-made Preset records,
 * building their rule lists from the show, hide, showRest and hideRest helpers. In every preset
 * list, the specific attribute rules come first and the DEFAULT catch-all rule comes last.
 */
package de.quavario.studio.heatmap;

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

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * What the user wants to put on a heat map (nodes, links, stops, vehicles, ...).
 * Each source knows its {@linkplain StyleRule.ElementType element type} and which
 * styler to build its rules in.
 */
public enum HeatmapSource {

    // --- static sources ---------------------------------------------------------
    NODES("Nodes", StyleRule.ElementType.NODE, false),
    LINKS("Links (midpoints)", StyleRule.ElementType.LINK, false),
    TRANSIT_STOPS("Transit stops", StyleRule.ElementType.TRANSIT_STOP, false),
    FACILITIES("Facilities", StyleRule.ElementType.FACILITY, false),
    PLAN_ACTIVITIES("Activities from plans", StyleRule.ElementType.PLAN_ACTIVITY, false),
    COUNTS("Count stations", StyleRule.ElementType.COUNTS, false),
    /**
     * Trip origins and destinations share the TRIP element type and both get a StylerTrip, so code
     * that must tell them apart has to compare the constant itself rather than elementType().
     */
    TRIP_ORIGINS("Trip origins (CSV)", StyleRule.ElementType.TRIP, false),
    TRIP_DESTINATIONS("Trip destinations (CSV)", StyleRule.ElementType.TRIP, false),
    /**
     * Leg origins and destinations share LEG the same way; presets() reads their mode from the
     * "mode" column rather than "main_mode".
     */
    LEG_ORIGINS("Leg origins (CSV)", StyleRule.ElementType.LEG, false),
    LEG_DESTINATIONS("Leg destinations (CSV)", StyleRule.ElementType.LEG, false),

    // --- dynamic sources: the field follows the time ----------------------------
    EVENT_VEHICLES("Vehicles from events", StyleRule.ElementType.VEHICLE, true),
    /**
     * Together with EVENT_VEHICLES and XY_TIME, this is one of the three constants passing true
     * for dynamic; all the others pass false.
     */
    EVENT_ACTIVITIES("Activities from events", StyleRule.ElementType.ACTIVITY_FROM_EVENTS, true),
    XY_TIME("XY-time data", StyleRule.ElementType.XY_TIME_DATA, true);

    /**
     * Plain label without the dynamic suffix that toString adds.
     */
    private final String displayName;
    private final StyleRule.ElementType elementType;
    /**
     * Controls only the isDynamic result and the toString suffix in this enum.
     */
    private final boolean dynamic;

    /**
     * Enum constructor, run once per constant when the enum class is initialised.
     */
    HeatmapSource(String displayName, StyleRule.ElementType elementType, boolean dynamic) {
        this.displayName = displayName;
        this.elementType = elementType;
        this.dynamic = dynamic;
    }

    /**
     * Returns the bare label, e.g. "XY-time data", unlike toString, which may add a suffix.
     */
    public String displayName() { return displayName; }
    public StyleRule.ElementType elementType() { return elementType; }

    /** True for events/XY-time sources whose field follows the time. */
    public boolean isDynamic() { return dynamic; }

    @Override
    public String toString() {
        // Dynamic sources get a suffix, so XY_TIME prints as "XY-time data  — dynamic, follows the
        // time" (note the two spaces), while NODES prints just "Nodes".
        return dynamic ? displayName + "  — dynamic, follows the time" : displayName;
    }

    /** A fresh styler of the matching kind for this source. */
    Object newStyler() {
        // This switch expression covers every constant, so adding a new source without a case here
        // is a compile error. The Object result is meant to go back into rulesOf and setRules.
        return switch (this) {
            case NODES -> new StylerNode();
            case LINKS -> new StylerLink();
            case TRANSIT_STOPS -> new StylerStop();
            case FACILITIES -> new StylerFacility();
            case PLAN_ACTIVITIES -> new StylerActivityPlan();
            case COUNTS -> new StylerCounts();
            case TRIP_ORIGINS, TRIP_DESTINATIONS -> new StylerTrip();
            case LEG_ORIGINS, LEG_DESTINATIONS -> new StylerLeg();
            case EVENT_VEHICLES -> new StylerVehicle();
            case EVENT_ACTIVITIES -> new StylerActivityEvent();
            case XY_TIME -> new StylerXyTime();
        };
    }

    /** The given styler's rules (empty for an unknown styler). */
    static List<StyleRule> rulesOf(Object styler) {
        // The instanceof checks are false for null, so a null or unrecognised styler falls through
        // to List.of(), which is immutable; a caller that wants to add rules to that result must
        // copy it first.
        if (styler instanceof StylerNode s) return s.getRules();
        if (styler instanceof StylerLink s) return s.getRules();
        if (styler instanceof StylerStop s) return s.getRules();
        if (styler instanceof StylerFacility s) return s.getRules();
        if (styler instanceof StylerActivityPlan s) return s.getRules();
        if (styler instanceof StylerCounts s) return s.getRules();
        if (styler instanceof StylerTrip s) return s.getRules();
        if (styler instanceof StylerLeg s) return s.getRules();
        if (styler instanceof StylerVehicle s) return s.getRules();
        if (styler instanceof StylerActivityEvent s) return s.getRules();
        if (styler instanceof StylerXyTime s) return s.getRules();
        return List.of();
    }

    /** Replace the rules on the given styler. */
    static void setRules(Object styler, List<StyleRule> rules) {
        // Unlike rulesOf, this has no fallback: a null or unrecognised styler is silently left
        // unchanged and the rules are dropped.
        if (styler instanceof StylerNode s) s.setRules(rules);
        else if (styler instanceof StylerLink s) s.setRules(rules);
        else if (styler instanceof StylerStop s) s.setRules(rules);
        else if (styler instanceof StylerFacility s) s.setRules(rules);
        else if (styler instanceof StylerActivityPlan s) s.setRules(rules);
        else if (styler instanceof StylerCounts s) s.setRules(rules);
        else if (styler instanceof StylerTrip s) s.setRules(rules);
        else if (styler instanceof StylerLeg s) s.setRules(rules);
        else if (styler instanceof StylerVehicle s) s.setRules(rules);
        else if (styler instanceof StylerActivityEvent s) s.setRules(rules);
        else if (styler instanceof StylerXyTime s) s.setRules(rules);
    }

    /**
     * A ready-made heatmap setup for this source: which items to keep and what
     * colour/ramp/weight to use.
     */
    public record Preset(String name, List<StyleRule> rules, HeatmapSettings.ColorMode colorMode,
                         HeatmapColorRamp ramp, double radiusMeters,
                         HeatmapSettings.WeightMode weightMode, String weightAttribute,
                         HeatmapSettings.Aggregate aggregate) {
        /** A preset that keeps the default aggregation (SUM). */
        public Preset(String name, List<StyleRule> rules, HeatmapSettings.ColorMode colorMode,
                      HeatmapColorRamp ramp, double radiusMeters,
                      HeatmapSettings.WeightMode weightMode, String weightAttribute) {
            // The seven-argument form fills in SUM, so only presets that need another aggregate,
            // such as the XY_TIME mean presets, use the full constructor.
            this(name, rules, colorMode, ramp, radiusMeters, weightMode, weightAttribute,
                    HeatmapSettings.Aggregate.SUM);
        }
        /**
         * Returns just the preset name, so anything that prints a Preset shows that name rather
         * than the record's full field dump.
         */
        @Override public String toString() { return name; }
    }

    /** Presets for this source. */
    public List<Preset> presets() {
        // Fresh list per call, so callers may modify the result without affecting later calls.
        List<Preset> p = new ArrayList<>();
        // Short local aliases: D and C are the density and rule-colour colour modes, N and A are
        // count and attribute weighting.
        var D = HeatmapSettings.ColorMode.DENSITY;
        var C = HeatmapSettings.ColorMode.RULE_COLORS;
        var N = HeatmapSettings.WeightMode.COUNT;
        var A = HeatmapSettings.WeightMode.ATTRIBUTE;
        // This is a switch statement rather than an expression, so a constant without a case
        // compiles and simply yields an empty preset list.
        switch (this) {
            case NODES -> {
                p.add(new Preset("All nodes", all(), D, HeatmapColorRamp.MAGMA, 0, N, ""));
                p.add(new Preset("Elevation (weighted by z)", all(), D, HeatmapColorRamp.EMERALD, 0, A, "z"));
            }
            case LINKS -> {
                p.add(new Preset("Road density (weighted by length)", all(), D, HeatmapColorRamp.INFERNO, 0, A, "length"));
                p.add(new Preset("Capacity (weighted by capacity)", all(), D, HeatmapColorRamp.FIRE, 0, A, "capacity"));
                // A visible CONTAINS rule with no colour followed by hideRest keeps only links
                // whose modes contain "car", and these are still weighted by length.
                p.add(new Preset("Car links only", List.of(show("modes", StyleRule.MatchType.CONTAINS, "car", null), hideRest()), D, HeatmapColorRamp.CLASSIC, 0, A, "length"));
                p.add(new Preset("Rail links only", List.of(show("modes", StyleRule.MatchType.CONTAINS, "rail", null), hideRest()), D, HeatmapColorRamp.PLASMA, 0, A, "length"));
            }
            case TRANSIT_STOPS -> {
                p.add(new Preset("All stops", all(), D, HeatmapColorRamp.PLASMA, 0, N, ""));
                p.add(new Preset("Rail stations (modes contain \"rail\")", List.of(show("modes", StyleRule.MatchType.CONTAINS, "rail", null), hideRest()), D, HeatmapColorRamp.INFERNO, 0, N, ""));
                p.add(new Preset("Bus stops (modes contain \"bus\")", List.of(show("modes", StyleRule.MatchType.CONTAINS, "bus", null), hideRest()), D, HeatmapColorRamp.SUNSET, 0, N, ""));
                // Uses the rule-colour mode, so the three rule colours feed the map instead of the
                // ramp; the rail rule is listed before the bus rule and the grey-blue catch-all
                // last.
                p.add(new Preset("Rail red · bus orange · other blue", List.of(
                        show("modes", StyleRule.MatchType.CONTAINS, "rail", new Color(0xD7191C)),
                        show("modes", StyleRule.MatchType.CONTAINS, "bus", new Color(0xFDAE61)),
                        showRest(new Color(0x2B83BA))), C, HeatmapColorRamp.CLASSIC, 0, N, ""));
            }
            case FACILITIES -> {
                p.add(new Preset("All facilities", all(), D, HeatmapColorRamp.MAGMA, 0, N, ""));
                // Same pattern as the stop colours, but it matches the facility's activityOptions
                // attribute.
                p.add(new Preset("Home blue · work red · other green", List.of(
                        show("activityOptions", StyleRule.MatchType.CONTAINS, "home", new Color(0x2C7BE5)),
                        show("activityOptions", StyleRule.MatchType.CONTAINS, "work", new Color(0xE03131)),
                        showRest(new Color(0x2FB344))), C, HeatmapColorRamp.CLASSIC, 0, N, ""));
            }
            case PLAN_ACTIVITIES -> {
                // Plan activities read their activity type from "type", while EVENT_ACTIVITIES
                // passes "actType" to the same helpers.
                p.add(new Preset("Home blue · work red · other green", homeWorkOther("type"), C, HeatmapColorRamp.CLASSIC, 0, N, ""));
                p.add(new Preset("Where people live (home)", only("type", "home"), D, HeatmapColorRamp.ICE, 0, N, ""));
                p.add(new Preset("Where people work (work)", only("type", "work"), D, HeatmapColorRamp.FIRE, 0, N, ""));
                p.add(new Preset("All activities (without interaction)", withoutInteraction("type"), D, HeatmapColorRamp.MAGMA, 0, N, ""));
            }
            case COUNTS -> p.add(new Preset("All count stations", all(), D, HeatmapColorRamp.VIRIDIS, 0, N, ""));
            case TRIP_ORIGINS, TRIP_DESTINATIONS, LEG_ORIGINS, LEG_DESTINATIONS -> {
                // Picks the attribute once for all four CSV sources: for example, LEG_DESTINATIONS
                // reads "mode" and TRIP_ORIGINS reads "main_mode".
                var modeColumn = (this == LEG_ORIGINS || this == LEG_DESTINATIONS) ? "mode" : "main_mode";
                p.add(new Preset("All", all(), D, HeatmapColorRamp.INFERNO, 0, N, ""));
                p.add(new Preset("By mode: car red · pt blue · bike green · walk grey", List.of(
                        show(modeColumn, StyleRule.MatchType.CONTAINS, "car", new Color(0xE03131)),
                        show(modeColumn, StyleRule.MatchType.CONTAINS, "pt", new Color(0x1971C2)),
                        show(modeColumn, StyleRule.MatchType.CONTAINS, "bike", new Color(0x2FB344)),
                        show(modeColumn, StyleRule.MatchType.CONTAINS, "walk", new Color(0x868E96)),
                        showRest(new Color(0xF59F00))), C, HeatmapColorRamp.CLASSIC, 0, N, ""));
                // only() hides everything whose mode column does not contain the value, so density
                // counts just the matching trips or legs.
                p.add(new Preset("Car only", only(modeColumn, "car"), D, HeatmapColorRamp.FIRE, 0, N, ""));
                p.add(new Preset("PT only", only(modeColumn, "pt"), D, HeatmapColorRamp.ICE, 0, N, ""));
            }
            case EVENT_VEHICLES -> {
                p.add(new Preset("All vehicles", all(), D, HeatmapColorRamp.TURBO, 0, N, ""));
                p.add(new Preset("Cars only (mode contains \"car\")", only("mode", "car"), D, HeatmapColorRamp.FIRE, 0, N, ""));
                // Besides the modes named in the title, "bus" and "pt" share the same blue and
                // "rail" gets its own colour, with orange for the rest.
                p.add(new Preset("By mode: car red · pt blue · bike green", List.of(
                        show("mode", StyleRule.MatchType.CONTAINS, "car", new Color(0xE03131)),
                        show("mode", StyleRule.MatchType.CONTAINS, "bus", new Color(0x1971C2)),
                        show("mode", StyleRule.MatchType.CONTAINS, "pt", new Color(0x1971C2)),
                        show("mode", StyleRule.MatchType.CONTAINS, "rail", new Color(0x7048E8)),
                        show("mode", StyleRule.MatchType.CONTAINS, "bike", new Color(0x2FB344)),
                        showRest(new Color(0xF59F00))), C, HeatmapColorRamp.CLASSIC, 0, N, ""));
            }
            case EVENT_ACTIVITIES -> {
                p.add(new Preset("Home blue · work red · other green", homeWorkOther("actType"), C, HeatmapColorRamp.CLASSIC, 0, N, ""));
                p.add(new Preset("Everyone at an activity (without interaction)", withoutInteraction("actType"), D, HeatmapColorRamp.MAGMA, 0, N, ""));
                p.add(new Preset("At work", only("actType", "work"), D, HeatmapColorRamp.FIRE, 0, N, ""));
                p.add(new Preset("At home", only("actType", "home"), D, HeatmapColorRamp.ICE, 0, N, ""));
            }
            case XY_TIME -> {
                // XY_TIME is the only source whose presets pass an explicit aggregate, choosing
                // between MEAN and SUM over the "value" attribute.
                var MEAN = HeatmapSettings.Aggregate.MEAN;
                var SUM = HeatmapSettings.Aggregate.SUM;
                p.add(new Preset("Mean value (levels, e.g. noise or NO₂)", all(), D, HeatmapColorRamp.TURBO, 0, A, "value", MEAN));
                p.add(new Preset("Total amount (sums, e.g. emissions)", all(), D, HeatmapColorRamp.FIRE, 0, A, "value", SUM));
                // The GREATER_THAN rule with value "0" plus hideRest drops items whose value is
                // not above zero before the mean is taken.
                p.add(new Preset("Mean of the values above zero", List.of(show("value", StyleRule.MatchType.GREATER_THAN, "0", null), hideRest()), D, HeatmapColorRamp.INFERNO, 0, A, "value", MEAN));
            }
        }
        return p;
    }

    // Preset building blocks.
    private static List<StyleRule> all() { return List.of(showRest(new Color(0xE8590C))); }

    /**
     * Builds a two-rule filter: show items whose attribute contains the text, hide all others; for
     * example, only("type", "home") keeps just home activities.
     */
    private static List<StyleRule> only(String attribute, String contains) {
        return List.of(show(attribute, StyleRule.MatchType.CONTAINS, contains, null), hideRest());
    }

    /**
     * Hides items whose attribute contains "interaction" and shows everything else in the default
     * orange.
     */
    private static List<StyleRule> withoutInteraction(String attribute) {
        return List.of(hide(attribute, StyleRule.MatchType.CONTAINS, "interaction"),
                showRest(new Color(0xE8590C)));
    }

    /**
     * The interaction hide rule comes first, then home and work use PREFIX matching rather than
     * CONTAINS, and the green catch-all comes last.
     */
    private static List<StyleRule> homeWorkOther(String attribute) {
        return List.of(
                hide(attribute, StyleRule.MatchType.CONTAINS, "interaction"),
                show(attribute, StyleRule.MatchType.PREFIX, "home", new Color(0x1C7ED6)),
                show(attribute, StyleRule.MatchType.PREFIX, "work", new Color(0xE03131)),
                showRest(new Color(0x2FB344)));
    }

    /** A visible rule for items whose attribute matches the given value. */
    static StyleRule show(String attribute, StyleRule.MatchType match, String value, Color color) {
        // Width is set to null here, whereas showRest sets 1.0; the colour may be null when the
        // preset relies on density colouring.
        var r = new StyleRule();
        r.setAttributeName(attribute);
        r.setMatchType(match);
        r.setMatchValue(value);
        r.setColor(color);
        r.setVisible(true);
        r.setWidth(null);
        return r;
    }

    /**
     * Reuses show and then flips visibility, so the hidden rule keeps the attribute, match type
     * and value, with a null colour.
     */
    private static StyleRule hide(String attribute, StyleRule.MatchType match, String value) {
        var r = show(attribute, match, value, null);
        r.setVisible(false);
        return r;
    }

    /** A visible default rule for all remaining items. */
    private static StyleRule showRest(Color color) {
        // No attribute name or match value is set, because the DEFAULT match type stands for all
        // items the earlier rules did not catch.
        var r = new StyleRule();
        r.setMatchType(StyleRule.MatchType.DEFAULT);
        r.setColor(color);
        r.setVisible(true);
        r.setWidth(1.0);
        return r;
    }

    /**
     * Keeps a grey colour even though the rule is invisible, so the rule still carries a colour if
     * visibility is later switched on.
     */
    private static StyleRule hideRest() {
        var r = showRest(new Color(0x868E96));
        r.setVisible(false);
        return r;
    }

}
