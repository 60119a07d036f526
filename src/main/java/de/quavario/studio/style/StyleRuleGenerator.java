/*
 * Turns the values of one attribute of a chosen element type into lists of StyleRule objects for
 * thematic map styling. analyzeAttribute walks the panel's layers, or the layers handed in through
 * an AnalysisSource, and passes every value through processValue. The results go into a DataStats
 * holding min, max and the distinct text values. Categorical generation groups those text values
 * with CategoryGrouping and spreads the groups over a palette, width range or shape list. Numeric
 * generation builds thresholds with generateThresholds and emits GREATER_THAN rules from the
 * highest threshold down, then a closing DEFAULT rule. classifyAttributes adds synthesized
 * per-group attribute names for flow and zone layers, and the async wrappers run the same work
 * through CompletableFuture.supplyAsync.
 */
package de.quavario.studio.style;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.DataPair;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.network.NetworkChangeTimeline;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.railsim.RailsimDynamicLinkAttributes;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimeManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Helper class for generating and managing style rules.
 * This class handles data analysis for thematic maps and provides algorithms
 * for creating categorical and numeric rule sets automatically.
 */
public class StyleRuleGenerator {

    // --- ENUMS & STATIC DEFINITIONS ---

    /**
     * Defines how numeric ranges are calculated for thematic layers.
     */
    public enum ScaleType {
        // Standard & Harmonious
        LINEAR("Linear (Equal Intervals)"),
        /**
         * Thresholds snap to a rounded step of 1, 2, 2.5, 5 or 10 times a power of ten, starting
         * at the multiple of that step at or below the minimum; see generateThresholds.
         */
        NATURAL_GROUPS("Natural Groups (Harmonious Steps)"),

        // Progressive / Smart ("Minimum as anchor")
        SCALED_PROGRESSIVE("Scaled Progressive Curve (Starts at Min.)"),

        // Symmetrical options (centered around 0)
        SYMMETRICAL_LINEAR("Symmetrical Linear (Zero-Centered)"),
        /**
         * Both symmetrical types lay thresholds out from -m to below +m, where m is the larger of
         * |min| and |max|; generateNumericRules then widens rules with their distance from zero.
         */
        SYMMETRICAL_NATURAL_GROUPS("Symmetrical Natural Groups (Zero-Centered)"),

        // Progressive Custom Bases (Relative to Minimum)
        CUSTOM_1_2_3_5_SCALED("Scaled Pattern: Min. * (1, 2, 3, 5...)"),
        /**
         * The scaled custom patterns and scaled log 2 multiply their series by the minimum (at
         * least 1) instead of by 1, so the series begins at the data rather than at 1.
         */
        CUSTOM_1_3_5_SCALED("Scaled Pattern: Min. * (1, 3, 5...)"),
        LOG_BASE_2_SCALED("Scaled Log 2: Min., Min. * 2, Min. * 4..."),

        // Logarithmic Scales (Absolute)
        CUSTOM_1_2_3_5_ABSOLUTE("Absolute: 1, 2, 3, 5, 10, 20..."),
        /**
         * Absolute patterns repeat their bases at every power of ten from the decade of the
         * minimum upward and keep only values strictly between min and max.
         */
        CUSTOM_1_3_5_ABSOLUTE("Absolute: 1, 3, 5, 10, 30, 50..."),
        LOG_BASE_2_ABSOLUTE("Absolute Log 2: 1, 2, 4, 8, 16, 32..."),
        /**
         * Like LOG_BASE_2_ABSOLUTE but the series starts from 10 instead of 1, so a minimum of 25
         * yields thresholds 40, 80, 160 and so on.
         */
        LOG_BASE_2_X10_ABSOLUTE("Absolute Log 2 (x10): 10, 20, 40, 80..."),
        /**
         * The three absolute log types stop after twice the requested class count of thresholds.
         */
        LOG_BASE_10_ABSOLUTE("Absolute Log 10: 1, 10, 100, 1000...");

        /**
         * Returned by toString, so anything that prints the constant shows this text instead of
         * the enum name.
         */
        private final String label;
        ScaleType(String label) { this.label = label; }
        @Override
        public String toString() { return label; }
    }

    /**
     * Defines which visual property should be varied in a categorical/numeric rule set.
     */
    public enum CategoricalStyleProperty {
        /**
         * COLOR and BORDER take their colour from the palette, WIDTH and BORDER their width from
         * the min/max range; SHAPE instead cycles through the allowed shapes and clears colour,
         * width and stroke colour.
         */
        COLOR,
        SHAPE,
        /** Line width. */
        WIDTH,
        /** Stroke colour and stroke width. */
        BORDER
    }

    /**
     * How a multi-value (categorical) attribute is grouped into rules.
     * One rule is generated per <em>group</em> rather than per raw value —
     * e.g. IDs sharing a {@link #PREFIX_CHARS common prefix} collapse into
     * one rule, while the distinct IDs keep their own ({@code EQUAL}) rules.
     */
    public enum GroupingMode {
        /** No grouping: one rule per distinct value. */
        FULL_VALUE("Full value (one rule per value)"),
        /** Group by the first N characters. */
        PREFIX_CHARS("First N characters"),
        /** Group by the last N characters. */
        SUFFIX_CHARS("Last N characters"),
        /** Group by the part before the first occurrence of a delimiter. */
        BEFORE_DELIMITER("Part before delimiter"),
        /** Group by the part after the last occurrence of a delimiter. */
        AFTER_DELIMITER("Part after delimiter");

        private final String label;
        GroupingMode(String label) { this.label = label; }
        @Override
        public String toString() { return label; }
    }

    /**
     * The grouping applied when generating categorical rules. Immutable;
     * {@link #FULL} means "off" (the default).
     *
     * <p>It is translated purely to {@link StyleRule.MatchType} values:</p>
     * <ul>
     *   <li>{@link GroupingMode#PREFIX_CHARS} → one {@code PREFIX} rule per N-char prefix,
     *       plus {@code EQUAL} rules for the un-grouped (short / empty) values.</li>
     *   <li>{@link GroupingMode#SUFFIX_CHARS} → one {@code SUFFIX} rule per last-N-char suffix.</li>
     *   <li>{@link GroupingMode#BEFORE_DELIMITER} → one {@code PREFIX} rule per
     *       "&lt;group&gt;&lt;delimiter&gt;" key; {@code AFTER_DELIMITER} → one {@code SUFFIX}
     *       rule per "&lt;delimiter&gt;&lt;group&gt;" key. Values without the delimiter match exactly.</li>
     * </ul>
     */
    public static class CategoryGrouping {

        /** No grouping — one rule per distinct value. */
        public static final CategoryGrouping FULL =
                new CategoryGrouping(GroupingMode.FULL_VALUE, 0, "");

        private final GroupingMode mode;
        /**
         * Not validated: zero or negative counts are accepted and make the grouping behave as
         * identity through isIdentity.
         */
        private final int charCount;
        private final String delimiter;

        /**
         * Normalises a null mode to FULL_VALUE and a null delimiter to an empty string, so the
         * getters and the switch statements below never see null.
         */
        public CategoryGrouping(GroupingMode mode, int charCount, String delimiter) {
            this.mode = mode == null ? GroupingMode.FULL_VALUE : mode;
            this.charCount = charCount;
            this.delimiter = delimiter == null ? "" : delimiter;
        }

        public GroupingMode getMode() { return mode; }
        public int getCharCount() { return charCount; }
        public String getDelimiter() { return delimiter; }

        /** {@code true} when this is the no-op {@link #FULL} grouping (or a grouping
         *  whose N is not positive / delimiter is empty, which also behaves as no-op). */
        public boolean isIdentity() {
            // FULL_VALUE falls to default and counts as identity, as do the character modes with N
            // of zero or less and the delimiter modes with an empty delimiter.
            switch (mode) {
                case PREFIX_CHARS:
                case SUFFIX_CHARS: return charCount <= 0;
                case BEFORE_DELIMITER:
                case AFTER_DELIMITER: return delimiter.isEmpty();
                default: return true;
            }
        }

        /** The {@link StyleRule.MatchType} matching the given raw value.
         *  A value that is shorter than / lacks the grouping pattern falls back to
         *  {@code EQUAL} (an exact match) so it is never skipped. */
        public StyleRule.MatchType matchTypeFor(String value) {
            // Null values and identity groupings always match exactly, which makes groupsOf equal
            // to one rule per distinct value in those cases.
            if (value == null || isIdentity()) return StyleRule.MatchType.EQUAL;
            switch (mode) {
                case PREFIX_CHARS:
                    // The value must be strictly longer than N to be grouped: with N = 2, "ab"
                    // stays an EQUAL rule while "abc" becomes PREFIX "ab", so the two end up as
                    // separate rules.
                    return value.length() > charCount ? StyleRule.MatchType.PREFIX : StyleRule.MatchType.EQUAL;
                case SUFFIX_CHARS:
                    return value.length() > charCount ? StyleRule.MatchType.SUFFIX : StyleRule.MatchType.EQUAL;
                case BEFORE_DELIMITER:
                    // indexOf and lastIndexOf both find the delimiter whenever it occurs at all,
                    // so the two delimiter modes agree on which values are grouped and differ only
                    // in the pattern built by matchValueFor.
                    return value.indexOf(delimiter) >= 0 ? StyleRule.MatchType.PREFIX : StyleRule.MatchType.EQUAL;
                case AFTER_DELIMITER:
                    return value.lastIndexOf(delimiter) >= 0 ? StyleRule.MatchType.SUFFIX : StyleRule.MatchType.EQUAL;
                default:
                    return StyleRule.MatchType.EQUAL;
            }
        }

        /** The pattern to feed into the {@link StyleRule.MatchType}: the prefix/suffix
         *  string itself, or "&lt;group&gt;&lt;delimiter&gt;" / "&lt;delimiter&gt;&lt;group&gt;".
         *  For an un-grouped (short / no-delimiter) value this is the raw value and
         *  {@link #matchTypeFor} is {@code EQUAL}. */
        public String matchValueFor(String value) {
            // Null yields an empty pattern; the values coming from analyzeAttribute are never null
            // or empty, because processValue drops those before they reach categoricalValues.
            if (value == null) return "";
            if (isIdentity()) return value;
            switch (mode) {
                case PREFIX_CHARS:
                    // Must stay consistent with matchTypeFor: the same length test decides both,
                    // so a shortened pattern is always paired with PREFIX or SUFFIX and the raw
                    // value with EQUAL.
                    return value.length() > charCount ? value.substring(0, charCount) : value;
                case SUFFIX_CHARS:
                    return value.length() > charCount ? value.substring(value.length() - charCount) : value;
                case BEFORE_DELIMITER: {
                    int i = value.indexOf(delimiter);
                    // The delimiter is kept in the pattern: "bus_12" with delimiter "_" becomes
                    // PREFIX "bus_", so a value such as "busy" does not fall into that group.
                    return i >= 0 ? value.substring(0, i + delimiter.length()) : value;
                }
                case AFTER_DELIMITER: {
                    int i = value.lastIndexOf(delimiter);
                    // Cuts at the last occurrence and keeps the delimiter: "a_b_c" with "_" gives
                    // SUFFIX "_c".
                    return i >= 0 ? value.substring(i) : value;
                }
                default:
                    return value;
            }
        }

        /**
         * Distinct rules to generate for the given values, in a stable sorted order.
         * Each {@code Object[]} is {@code {MatchType, matchValue}}. For non-identity
         * groupings the distinct derived keys are emitted (so values sharing a key
         * collapse into one rule). For the identity grouping every distinct value
         * is kept verbatim.
         */
        public List<Object[]> groupsOf(Collection<String> values) {
            // Sorting first makes the emitted order, and with it each group's palette position,
            // independent of the HashSet iteration order in DataStats.
            List<String> sorted = new ArrayList<>(values);
            Collections.sort(sorted);
            // Deduplication is per match type, so an EQUAL "ab" and a PREFIX "ab" are two rules.
            // Example with PREFIX_CHARS 2 and values ab, ab1, ab2, c: the result is EQUAL ab,
            // PREFIX ab, EQUAL c.
            Map<StyleRule.MatchType, Set<String>> seen = new EnumMap<>(StyleRule.MatchType.class);
            List<Object[]> groups = new ArrayList<>();
            for (String value : sorted) {
                StyleRule.MatchType type = matchTypeFor(value);
                String matchValue = matchValueFor(value);
                // Set.add returns false for a key already seen, so only the first value that
                // produces a pattern emits the group entry.
                if (seen.computeIfAbsent(type, t -> new HashSet<>()).add(matchValue)) {
                    groups.add(new Object[] { type, matchValue });
                }
            }
            return groups;
        }

        /** Display labels for the values under this grouping, parallel to the
         *  {@code values} collection's iteration order. For the identity grouping each
         *  value labels itself. */
        public List<String> labelsOf(Collection<String> values) {
            // Duplicates are not removed here, unlike in groupsOf; the result holds exactly one
            // label per input value, in the same order.
            List<String> labels = new ArrayList<>(values.size());
            for (String value : values) {
                labels.add(matchValueFor(value));
            }
            return labels;
        }
    }

    /**
     * RANDOM and RANDOM_DISTINCT have no colour stops of their own: applyStyleToRule generates
     * their colours, and getColorsForPalette returns the yellow-to-red default for them.
     */
    public enum ColorPalette {
        YELLOW_RED("Yellow to Red (Default)"),
        RED_YELLOW("Red to Yellow"),
        BLUES("Light to Dark Blue"),
        BLUES_REV("Dark to Light Blue"),
        REDS("Light to Dark Red"),
        REDS_REV("Dark to Light Red"),
        GREEN_YELLOW_RED("Green - Yellow - Red"),
        RED_YELLOW_GREEN("Red - Yellow - Green"),
        BLUE_WHITE_RED("Blue - White - Red"),
        RED_WHITE_BLUE("Red - White - Blue"),
        CUSTOM_16("Custom 16-Color Multi-Hue"),
        RANDOM("Random Colors"),
        RANDOM_DISTINCT("Random Distinct Colors");

        private final String label;
        ColorPalette(String label) { this.label = label; }
        @Override
        public String toString() { return label; }
    }

    /**
     * Returns the ordered colour stops that interpolateColor blends between, the first stop at
     * ratio 0 and the last at ratio 1; a new array is built on every call, so callers may change
     * it.
     */
    static Color[] getColorsForPalette(ColorPalette palette) {
        if (palette == null) return new Color[] { new Color(255, 255, 100), new Color(200, 0, 0) };
        switch (palette) {
            case YELLOW_RED:   return new Color[] { new Color(255, 255, 100), new Color(200, 0, 0) };
            case RED_YELLOW:   return new Color[] { new Color(200, 0, 0), new Color(255, 255, 100) };
            case BLUES:        return new Color[] { new Color(225, 245, 254), new Color(1, 87, 155) };
            case BLUES_REV:    return new Color[] { new Color(1, 87, 155), new Color(225, 245, 254) };
            case REDS:         return new Color[] { new Color(253, 234, 234), new Color(183, 28, 28) };
            case REDS_REV:     return new Color[] { new Color(183, 28, 28), new Color(253, 234, 234) };
            case GREEN_YELLOW_RED: return new Color[] { new Color(0, 200, 0), new Color(255, 255, 0), new Color(200, 0, 0) };
            case RED_YELLOW_GREEN: return new Color[] { new Color(200, 0, 0), new Color(255, 255, 0), new Color(0, 200, 0) };
            case BLUE_WHITE_RED:   return new Color[] { new Color(0, 0, 200), new Color(255, 255, 255), new Color(200, 0, 0) };
            case RED_WHITE_BLUE:   return new Color[] { new Color(200, 0, 0), new Color(255, 255, 255), new Color(0, 0, 200) };
            // Multi-hue scale starting from grey; interpolateColor spaces its stops evenly over
            // the ratio range, just as for the two- and three-stop palettes.
            case CUSTOM_16:
                return new Color[] {
                        new Color(187, 187, 187), new Color(0, 0, 255), new Color(0, 76, 255), new Color(0, 153, 255),
                        new Color(0, 229, 255), new Color(0, 255, 153), new Color(0, 255, 0), new Color(152, 255, 0),
                        new Color(255, 229, 0), new Color(255, 153, 0), new Color(255, 76, 0), new Color(255, 0, 0),
                        new Color(136, 0, 136), new Color(187, 0, 187), new Color(255, 0, 255)
                };
            // Reached by RANDOM and RANDOM_DISTINCT, and matches the null case above.
            default: return new Color[] { new Color(255, 255, 100), new Color(200, 0, 0) };
        }
    }

    // --- HELPER CLASSES ---

    public static class DataStats {
        /**
         * Start at the opposite infinities so the first tracked number sets both; if nothing
         * numeric arrives they stay infinite, so callers check hasValues first.
         */
        public double min = Double.POSITIVE_INFINITY;
        public double max = Double.NEGATIVE_INFINITY;
        /**
         * Becomes true only after at least one finite number; text values never set it.
         */
        public boolean hasValues = false;
        /**
         * Distinct text values, used as the input of CategoryGrouping.groupsOf; sampledStrings
         * keeps duplicates in arrival order.
         */
        public Set<String> categoricalValues = new HashSet<>();
        public List<Double> sampledNumbers = new ArrayList<>();
        public List<String> sampledStrings = new ArrayList<>();

        /**
         * NaN and infinite values are dropped entirely, so they affect neither the range nor the
         * samples.
         */
        public void track(double value) {
            if (Double.isFinite(value)) {
                min = Math.min(min, value);
                max = Math.max(max, value);
                hasValues = true;
                sampledNumbers.add(value);
            }
        }

        /**
         * The set and the list get the same value: the set keeps distinct categories, the list
         * keeps every occurrence.
         */
        public void trackString(String value) {
            categoricalValues.add(value);
            sampledStrings.add(value);
        }
    }

    // Container for sorted attributes
    public static class AttributeClassification {
        /**
         * classifyAttributes fills only this list; isNumeric checks each name on demand.
         */
        public List<String> allAttributes = new ArrayList<>();

        /**
         * Numeric means at least one finite number and no text value at all, so a single
         * non-numeric entry makes the attribute categorical. Each call reruns the full analysis.
         */
        public boolean isNumeric(String attr, StyleRule.ElementType type, QuavaRioPanel panel) {
            DataStats stats = analyzeAttribute(attr, type, panel, (AnalysisSource) null);
            return stats.hasValues && stats.categoricalValues.isEmpty();
        }

        public boolean isNumeric(String attr, StyleRule.ElementType type, QuavaRioPanel panel, AnalysisSource source) {
            DataStats stats = analyzeAttribute(attr, type, panel, source);
            return stats.hasValues && stats.categoricalValues.isEmpty();
        }
    }

    /**
     * Each factory fills one field and leaves the rest null. analyzeAttribute uses a non-null
     * field in place of the panel's own layer and falls back to the panel otherwise. Branches that
     * never read the source, such as TRAIN, always use the panel.
     */
    public static class AnalysisSource {
        private Network network;
        private PtSchedule transitSchedule;
        private PopulationManager populationLayer;
        private Facilities facilities;

        private CountsManager countsLayer;
        
        private TripsLayerManager tripsLayer;
        private LegsLayerManager legsLayer;
        private DrtLegsLayerManager drtLegsLayer;

        private XyTimeManager xyTimeLayer;
        private Vehicles vehicles;

        private List<PolygonLayerManager.PolygonFeature> polygonFeatures;

        private EventsProcessing eventsLayer;
        private FlowComparisonManager flowComparison;

        public static AnalysisSource forNetwork(Network network) {
            AnalysisSource source = new AnalysisSource();
            source.network = network;
            return source;
        }

        public static AnalysisSource forEvents(EventsProcessing eventsLayer) {
            AnalysisSource source = new AnalysisSource();
            source.eventsLayer = eventsLayer;
            return source;
        }

        public static AnalysisSource forTransitSchedule(PtSchedule schedule) {
            AnalysisSource source = new AnalysisSource();
            source.transitSchedule = schedule;
            return source;
        }

        public static AnalysisSource forPopulation(PopulationManager populationLayer) {
            AnalysisSource source = new AnalysisSource();
            source.populationLayer = populationLayer;
            return source;
        }

        public static AnalysisSource forFacilities(Facilities facilities) {
            AnalysisSource source = new AnalysisSource();
            source.facilities = facilities;
            return source;
        }

        public static AnalysisSource forCounts(CountsManager countsLayer) {
            AnalysisSource source = new AnalysisSource();
            source.countsLayer = countsLayer;
            return source;
        }
        
        public static AnalysisSource forTrips(TripsLayerManager tripsLayer) {
            AnalysisSource source = new AnalysisSource();
            source.tripsLayer = tripsLayer;
            return source;
        }


        public static AnalysisSource forLegs(LegsLayerManager legsLayer) {
            AnalysisSource source = new AnalysisSource();
            source.legsLayer = legsLayer;
            return source;
        }

        public static AnalysisSource forDrtLegs(DrtLegsLayerManager drtLegsLayer) {
            AnalysisSource source = new AnalysisSource();
            source.drtLegsLayer = drtLegsLayer;
            return source;
        }

        public static AnalysisSource forFlowComparison(FlowComparisonManager comparison) {
            AnalysisSource source = new AnalysisSource();
            source.flowComparison = comparison;
            return source;
        }

        public static AnalysisSource forXyTime(XyTimeManager xyTimeLayer) {
            AnalysisSource source = new AnalysisSource();
            source.xyTimeLayer = xyTimeLayer;
            return source;
        }

        /**
         * Changes and returns this same instance, so it can be chained after a factory call; only
         * the VEHICLE branch reads it.
         */
        public AnalysisSource withVehicles(Vehicles vehicles) {
            this.vehicles = vehicles;
            return this;
        }

        /**
         * Chained on the same instance like withVehicles; only the POLYGON branch reads these
         * features.
         */
        public AnalysisSource withPolygonFeatures(List<PolygonLayerManager.PolygonFeature> polygonFeatures) {
            this.polygonFeatures = polygonFeatures;
            return this;
        }
    }

    // --- CORE METHODS ---

    /** Categorical rules from the panel's default data, one rule per distinct value. */
    public static List<StyleRule> generateCategoricalRules(String attribute, StyleRule.ElementType elementType, QuavaRioPanel panel, CategoricalStyleProperty property, ColorPalette palette, double minWidth, double maxWidth, List<StyleRule.ShapeType> allowedShapes) {
        // Passes a null source, so every layer comes from the panel.
        return generateCategoricalRules(attribute, elementType, panel, property, palette,
                minWidth, maxWidth, allowedShapes, null);
    }

    /** Categorical rules for the given source, one rule per distinct value. */
    public static List<StyleRule> generateCategoricalRules(String attribute, StyleRule.ElementType elementType, QuavaRioPanel panel, CategoricalStyleProperty property, ColorPalette palette, double minWidth, double maxWidth, List<StyleRule.ShapeType> allowedShapes, AnalysisSource source) {
        // Delegates with CategoryGrouping.FULL, giving one rule per distinct text value.
        return generateCategoricalRules(attribute, elementType, panel, property, palette,
                minWidth, maxWidth, allowedShapes, source, CategoryGrouping.FULL);
    }

    /**
     * Builds one categorical rule per value group of the analysed attribute.
     *
     * @param attribute     The attribute to group on
     * @param elementType   The element type
     * @param panel         The panel providing the data
     * @param property      The property to style
     * @param palette       The color palette
     * @param minWidth      The minimum width
     * @param maxWidth      The maximum width
     * @param allowedShapes The allowed shapes
     * @param source        Explicit data source, or {@code null} for the panel's defaults
     * @param grouping      How multi-value attributes are grouped into one rule per group
     *                      (see {@link CategoryGrouping}); {@code null} means
     *                      {@link CategoryGrouping#FULL} (one rule per distinct value).
     */
    public static List<StyleRule> generateCategoricalRules(String attribute, StyleRule.ElementType elementType, QuavaRioPanel panel, CategoricalStyleProperty property, ColorPalette palette, double minWidth, double maxWidth, List<StyleRule.ShapeType> allowedShapes, AnalysisSource source, CategoryGrouping grouping) {
        // Only categoricalValues is used, so numeric values found by the analysis produce no
        // categorical rules.
        DataStats stats = analyzeAttribute(attribute, elementType, panel, source);

        if (grouping == null) grouping = CategoryGrouping.FULL;
        // One rule per group (see CategoryGrouping.groupsOf): under the identity
        // grouping this is one rule per distinct value, otherwise values
        // sharing a prefix/suffix/delimiter key collapse into one grouped rule.
        List<Object[]> values = grouping.groupsOf(stats.categoricalValues);
        List<StyleRule> rules = new ArrayList<>();
        // An attribute with only numeric values, or none at all, returns an empty list.
        if (values.isEmpty()) return rules;

        // A null or empty shape list is replaced by every ShapeType, so the modulo below never
        // divides by zero.
        if (allowedShapes == null || allowedShapes.isEmpty()) {
            allowedShapes = Arrays.asList(StyleRule.ShapeType.values());
        }

        for (int i = 0; i < values.size(); i++) {
            StyleRule rule = new StyleRule();
            rule.setAttributeName(attribute);
            rule.setMatchType((StyleRule.MatchType) values.get(i)[0]);
            rule.setMatchValue((String) values.get(i)[1]);

            // Spreads groups evenly over the palette and width range: 5 groups get 0, 0.25, 0.5,
            // 0.75 and 1; a single group sits in the middle at 0.5.
            float ratio = (values.size() > 1) ? (float) i / (values.size() - 1) : 0.5f;

            // Shapes cycle: with 3 allowed shapes, groups 0, 3 and 6 share the first shape.
            if (property == CategoricalStyleProperty.SHAPE) {
                rule.setShape(allowedShapes.get(i % allowedShapes.size()));
                rule.setColor(null);
                rule.setWidth(null);
                rule.setStrokeColor(null);
                rule.setVisible(true);
            } else {
                // Colour and width use the same ratio here, and the group index drives the
                // RANDOM_DISTINCT hue sequence.
                applyStyleToRule(rule, property, palette, minWidth, maxWidth, ratio, ratio, i);
            }

            rules.add(rule);
        }
        return rules;
    }

    /**
     * Clears all style fields, then sets only those of the chosen property: WIDTH leaves the
     * colour null, COLOR leaves the width null, and BORDER leaves the fill colour and plain width
     * null.
     */
    private static void applyStyleToRule(StyleRule rule, CategoricalStyleProperty property, ColorPalette palette, double minWidth, double maxWidth, float colorRatio, float widthRatio, int index) {
        rule.setColor(null); rule.setWidth(null); rule.setShape(null); rule.setStrokeColor(null); rule.setVisible(true);
        
        Color assignedColor = null;
        if (property == CategoricalStyleProperty.COLOR || property == CategoricalStyleProperty.BORDER) {
            // RANDOM uses Math.random, so the colours differ between runs; saturation and
            // brightness stay between 0.7 and 1.
            if (palette == ColorPalette.RANDOM) {
                assignedColor = new Color(Color.HSBtoRGB((float) Math.random(), 0.7f + (float) Math.random() * 0.3f, 0.7f + (float) Math.random() * 0.3f));
            } else if (palette == ColorPalette.RANDOM_DISTINCT) {
                // Golden-ratio hue spacing spreads the hues; a decoupled
                // saturation/brightness rhythm keeps neighbouring categories apart.
                float hue = (index * 0.618034f) % 1.0f;
                // Indices 0, 1 and 2 give hues 0, 0.618 and 0.236, saturations 0.65, 0.80 and
                // 0.95, and brightnesses 0.75, 0.90 and 0.75, so adjacent indices differ in all
                // three components.
                float saturation = 0.65f + (index % 3) * 0.15f;
                float brightness = 0.75f + (index % 2) * 0.15f;
                assignedColor = new Color(Color.HSBtoRGB(hue, saturation, brightness));
            } else {
                // colorRatio picks the position along the palette's stops.
                assignedColor = interpolateColor(getColorsForPalette(palette), colorRatio);
            }
        }
        
        if (property == CategoricalStyleProperty.COLOR) {
            rule.setColor(assignedColor);
        } else if (property == CategoricalStyleProperty.WIDTH) {
            // Linear in the ratio: with widths 1 to 5 and ratio 0.25 the width is 2.
            rule.setWidth(minWidth + (maxWidth - minWidth) * widthRatio);
        } else if (property == CategoricalStyleProperty.BORDER) {
            // BORDER sets the stroke colour and stroke width from the same palette colour and
            // ratio that COLOR and WIDTH would use.
            rule.setStrokeColor(assignedColor);
            // Border width follows the width ratio as well
            rule.setStrokeWidth(minWidth + (maxWidth - minWidth) * widthRatio);
        }
    }

    /**
     * Expects at least one colour, and ratios outside 0..1 clamp to the end stops. Example with
     * green, yellow, red and ratio 0.75: the scaled ratio is 1.5, so segment 1 is used with a
     * local ratio of 0.5, giving (227, 127, 0) between yellow and red.
     */
    public static Color interpolateColor(Color[] colors, float ratio) {
        if (colors.length == 1) return colors[0];
        if (ratio <= 0) return colors[0];
        if (ratio >= 1) return colors[colors.length - 1];
        float scaledRatio = ratio * (colors.length - 1);
        int idx = (int) scaledRatio;
        float localRatio = scaledRatio - idx;
        Color start = colors[idx];
        // idx stays below length - 1 because the ratio is below 1 here, so the min only guards
        // rounding at the top end.
        Color end = colors[Math.min(idx + 1, colors.length - 1)];
        // Channels are truncated toward zero, not rounded.
        int r = (int) (start.getRed() * (1 - localRatio) + end.getRed() * localRatio);
        int g = (int) (start.getGreen() * (1 - localRatio) + end.getGreen() * localRatio);
        int b = (int) (start.getBlue() * (1 - localRatio) + end.getBlue() * localRatio);
        return new Color(r, g, b);
    }


    /**
     * Uses a null source, so the flow-comparison names below are never added.
     */
    public static AttributeClassification classifyAttributes(Set<String> attributes, StyleRule.ElementType elementType, QuavaRioPanel panel) {
        return classifyAttributes(attributes, elementType, panel, (AnalysisSource) null);
    }

    public static AttributeClassification classifyAttributes(Set<String> attributes, StyleRule.ElementType elementType, QuavaRioPanel panel, AnalysisSource source) {
        AttributeClassification result = new AttributeClassification();
        // Works on a copy, so the caller's set is untouched by the removals and additions below.
        Set<String> dynamicAttrs = new HashSet<>(attributes);

        // Node attributes that start with assign_transition_ and contain -> are dropped; a name
        // with only the prefix stays.
        if (elementType == StyleRule.ElementType.NODE) {
            // Remove assignment-specific attributes so they aren't offered directly as styling options
            dynamicAttrs.removeIf(attr -> attr.startsWith("assign_transition_") && attr.contains("->"));
        }

        // Without a panel the result is just the given names, sorted.
        if (panel != null) {
            // Trips
            TripsLayerManager trips = (source != null && source.tripsLayer != null) ? source.tripsLayer : panel.getTripsLayerManager();
            // Legs
            LegsLayerManager legs = (source != null && source.legsLayer != null) ? source.legsLayer : panel.getLegsLayerManager();

            // Each active group key except all becomes a synthesized attribute name: flows get one
            // count: name, zones get incoming:, outgoing: and total: names.
            if (elementType == StyleRule.ElementType.TRIP_FLOW && trips != null) {
                for (String key : trips.getActiveGroupKeys()) {
                    if (key.equals("all")) continue;
                    dynamicAttrs.add("count:" + key);
                }
            } else if (elementType == StyleRule.ElementType.TRIP_ZONE && trips != null) {
                for (String key : trips.getActiveGroupKeys()) {
                    if (key.equals("all")) continue;
                    dynamicAttrs.add("incoming:" + key);
                    dynamicAttrs.add("outgoing:" + key);
                    dynamicAttrs.add("total:" + key);
                }
            }

            if (elementType == StyleRule.ElementType.LEG_FLOW && legs != null) {
                for (String key : legs.getActiveGroupKeys()) {
                    if (key.equals("all")) continue;
                    dynamicAttrs.add("count:" + key);
                }
            } else if (elementType == StyleRule.ElementType.LEG_ZONE && legs != null) {
                for (String key : legs.getActiveGroupKeys()) {
                    if (key.equals("all")) continue;
                    dynamicAttrs.add("incoming:" + key);
                    dynamicAttrs.add("outgoing:" + key);
                    dynamicAttrs.add("total:" + key);
                }
            }
            
            // --- FLOW COMPARISON ---
            if ((elementType == StyleRule.ElementType.FLOW_DIFF_FLOW || elementType == StyleRule.ElementType.FLOW_DIFF_ZONE)
                && source != null && source.flowComparison != null) {
                // Comparison keys come only from an explicit source; this method has no panel
                // fallback for them.
                for (String key : source.flowComparison.getGroupKeys()) {
                    if (key.equals("all")) continue;
                    dynamicAttrs.add("diff:" + key);
                }
            }
            // --- END FLOW COMPARISON ---

            // DRT layer
            DrtLegsLayerManager drtMgr =
                (elementType == StyleRule.ElementType.DRT_FLOW || elementType == StyleRule.ElementType.DRT_ZONE)
                    ? drtLayerOf(source, panel) : null;
            // drtMgr is resolved only for the two DRT types, so other element types skip
            // drtLayerOf.
            if (elementType == StyleRule.ElementType.DRT_FLOW && drtMgr != null) {
                for (String key : drtMgr.getActiveGroupKeys()) {
                    if (key.equals("all")) continue;
                    dynamicAttrs.add("count:" + key);
                }
            } else if (elementType == StyleRule.ElementType.DRT_ZONE && drtMgr != null) {
                for (String key : drtMgr.getActiveGroupKeys()) {
                    if (key.equals("all")) continue;
                    dynamicAttrs.add("incoming:" + key);
                    dynamicAttrs.add("outgoing:" + key);
                    dynamicAttrs.add("total:" + key);
                }
            }

        }

        // Only allAttributes is filled; numeric checks happen later through isNumeric, which
        // reruns the analysis.
        result.allAttributes.addAll(dynamicAttrs);
        // The sort ignores case, so names that differ only in upper and lower case sort next to
        // each other.
        Collections.sort(result.allAttributes, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /**
     * Returns one GREATER_THAN rule per threshold, highest first, then a DEFAULT rule for values
     * below all of them; min and max are taken as given and not analysed here.
     */
    public static List<StyleRule> generateNumericRules(String attribute, double min, double max, ScaleType scaleType, int classes, CategoricalStyleProperty property, ColorPalette palette, double minWidth, double maxWidth, List<StyleRule.ShapeType> allowedShapes) {
        List<Double> thresholds = generateThresholds(scaleType, min, max, classes);
        List<StyleRule> rules = new ArrayList<>();
        if (thresholds.isEmpty()) return rules;

        // Counts the DEFAULT rule as well, so the colour ratios below step by 1 /
        // thresholds.size().
        int numRules = thresholds.size() + 1;
        
        // Only the two zero-centred types switch widths to distance from zero; all other types
        // grow the width with the threshold.
        boolean isSymmetrical = (scaleType == ScaleType.SYMMETRICAL_LINEAR || scaleType == ScaleType.SYMMETRICAL_NATURAL_GROUPS);
        // When min < max, the symmetrical layouts hold an even number of thresholds from -m
        // upward, and this index points at threshold 0.
        int half = thresholds.size() / 2;

        if (allowedShapes == null || allowedShapes.isEmpty()) {
            allowedShapes = Arrays.asList(StyleRule.ShapeType.values());
        }

        // Walks the thresholds from the top down, so the emitted list begins with the highest
        // GREATER_THAN rule.
        for (int i = thresholds.size() - 1; i >= 0; i--) {
            double threshold = thresholds.get(i);
            
            // With 4 thresholds the rules get colour ratios 1, 0.75, 0.5 and 0.25 from the top,
            // and the DEFAULT rule gets 0.
            float colorRatio = (float) (i + 1) / (numRules - 1);
            float widthRatio = colorRatio; // Default mapping

            if (isSymmetrical) {
                // The rank is the distance from zero in steps. With thresholds -50, -25, 0, 25
                // (half 2, maxRank 1) the width ratios are 1, 0, 0, 1; with only two thresholds
                // maxRank is 0 and every rule gets 1.
                int rank = (i >= half) ? (i - half) : (half - 1 - i);
                int maxRank = half - 1;
                widthRatio = (maxRank <= 0) ? 1.0f : (float) rank / maxRank;
            }

            StyleRule rule = new StyleRule();
            rule.setAttributeName(attribute);
            rule.setMatchType(StyleRule.MatchType.GREATER_THAN);
            // The threshold is stored as text via formatNumber, so 2.5 becomes "2.5" and 20.0
            // becomes "20".
            rule.setMatchValue(formatNumber(threshold));

            if (property == CategoricalStyleProperty.SHAPE) {
                rule.setShape(allowedShapes.get(i % allowedShapes.size()));
                rule.setColor(null);
                rule.setWidth(null);
                rule.setStrokeColor(null);
                rule.setVisible(true);
            } else {
                applyStyleToRule(rule, property, palette, minWidth, maxWidth, colorRatio, widthRatio, i);
            }
            rules.add(rule);
        }

        // The DEFAULT rule is added last and carries no match value.
        StyleRule minRule = new StyleRule();
        minRule.setAttributeName(attribute);
        minRule.setMatchType(StyleRule.MatchType.DEFAULT);
        
        if (property == CategoricalStyleProperty.SHAPE) {
            // Uses index numRules, which is beyond the indices of the threshold rules, to continue
            // the shape cycle.
            minRule.setShape(allowedShapes.get(numRules % allowedShapes.size()));
            minRule.setColor(null);
            minRule.setWidth(null);
            minRule.setStrokeColor(null);
            minRule.setVisible(true);
        } else {
            // In symmetrical mode the lowest band lies furthest below zero, so it gets the full
            // width; otherwise it gets the minimum width.
            float minWidthRatio = isSymmetrical ? 1.0f : 0.0f;
            // Index numRules also gives this rule its own position in the RANDOM_DISTINCT hue
            // sequence.
            applyStyleToRule(minRule, property, palette, minWidth, maxWidth, 0, minWidthRatio, numRules);
        }
        
        rules.add(minRule);
        return rules;
    }

    /**
     * Returns thresholds in ascending order, and how many depends on the scale type and the data,
     * not only on classes. When min >= max the single value min is returned, which yields one
     * GREATER_THAN rule plus DEFAULT.
     */
    public static List<Double> generateThresholds(ScaleType type, double min, double max, int classes) {
        List<Double> thresholds = new ArrayList<>();
        if (min >= max) { thresholds.add(min); return thresholds; }

        if (type == ScaleType.NATURAL_GROUPS) {
            if (classes < 1) classes = 1;
            double range = max - min;
            double rawStep = range / classes;
            // mag is the power of ten at or below the raw step. Example: 0 to 100 in 5 classes
            // gives a raw step of 20, mag 10, nd 2, nice fraction 2, step 20 and thresholds 0, 20,
            // 40, 60, 80.
            double mag = Math.pow(10, Math.floor(Math.log10(rawStep)));
            double nd = rawStep / mag;
            double niceFraction;
            if (nd <= 1.2) niceFraction = 1;
            else if (nd <= 2.2) niceFraction = 2;
            else if (nd <= 3.5) niceFraction = 2.5;
            else if (nd <= 7.0) niceFraction = 5;
            else niceFraction = 10;

            double step = niceFraction * mag;
            // Rounds the start down to a multiple of the step, so the first threshold can lie
            // below min: min 3, max 47 in 4 classes gives step 10 and thresholds 0, 10, 20, 30,
            // 40.
            double niceMin = Math.floor(min / step) * step;

            // Stops before max, so no threshold equals or exceeds the largest value.
            for (double current = niceMin; current < max; current += step) {
                thresholds.add(current);
            }
            return thresholds;
        }
        else if (type == ScaleType.LINEAR) {
            if (classes < 1) classes = 1;
            // Equal steps starting exactly at min: 0 to 10 in 4 classes gives 0, 2.5, 5, 7.5.
            double step = (max - min) / classes;
            for (int i = 0; i < classes; i++) {
                thresholds.add(min + (i * step));
            }
            return thresholds;
        }
        else if (type == ScaleType.SCALED_PROGRESSIVE) {
            // Produces classes - 1 thresholds, and none when classes is 1 or less; the power 2.5
            // bunches them near min. Example for 0 to 100 in 4 classes: about 3.1, 17.7 and 48.7.
            for (int i = 1; i < classes; i++) {
                double ratio = (double) i / classes;
                thresholds.add(min + (max - min) * Math.pow(ratio, 2.5));
            }
            return thresholds;
        }
        else if (type == ScaleType.SYMMETRICAL_LINEAR) {
            // The class count is forced to an even number of at least 2, so that zero is one of
            // the thresholds.
            if (classes < 2) classes = 2;
            if (classes % 2 != 0) classes++;
            
            double maxAbs = Math.max(Math.abs(min), Math.abs(max));
            if (maxAbs == 0) maxAbs = 1;
            // Example: min -30, max 50 and 3 classes become 4 classes with m = 50 and step 25,
            // giving thresholds -50, -25, 0, 25.
            double step = (2 * maxAbs) / classes;
            
            for (int i = 0; i < classes; i++) {
                double val = -maxAbs + (i * step);
                // Snaps floating-point residue near zero to exactly 0, so the middle threshold is
                // zero itself.
                if (Math.abs(val) < 1e-10) val = 0;
                thresholds.add(val);
            }
            return thresholds;
        }
        else if (type == ScaleType.SYMMETRICAL_NATURAL_GROUPS) {
            if (classes < 2) classes = 2;
            double maxAbs = Math.max(Math.abs(min), Math.abs(max));
            if (maxAbs == 0) maxAbs = 1;
            
            double rawStep = (2 * maxAbs) / classes;
            double mag = Math.pow(10, Math.floor(Math.log10(rawStep)));
            double nd = rawStep / mag;
            double niceFraction;
            if (nd <= 1.2) niceFraction = 1;
            else if (nd <= 2.2) niceFraction = 2;
            else if (nd <= 3.5) niceFraction = 2.5;
            else if (nd <= 7.0) niceFraction = 5;
            else niceFraction = 10;
            double step = niceFraction * mag;
            
            // Takes enough steps to reach m on each side; the loop emits -k*step up to (k-1)*step.
            // Example for -30 to 50 in 4 classes: raw step 25, nice fraction 2.5, step 25, k = 2,
            // thresholds -50, -25, 0, 25.
            int stepsEachSide = (int) Math.ceil(maxAbs / step);
            for (int i = -stepsEachSide; i < stepsEachSide; i++) {
                double val = i * step;
                if (Math.abs(val) < 1e-10) val = 0;
                thresholds.add(val);
            }
            return thresholds;
        }
        else if (type == ScaleType.LOG_BASE_2_ABSOLUTE || type == ScaleType.LOG_BASE_2_X10_ABSOLUTE || type == ScaleType.LOG_BASE_10_ABSOLUTE) {
            // The x10 variant starts at 10; base 10 multiplies by 10 on each step, the other two
            // by 2.
            double val = (type == ScaleType.LOG_BASE_2_X10_ABSOLUTE) ? 10.0 : 1.0;
            double multiplier = (type == ScaleType.LOG_BASE_10_ABSOLUTE) ? 10.0 : 2.0;
            // Skips to the first series value strictly above min. Example for LOG_BASE_2_ABSOLUTE
            // with min 3 and max 40: 4, 8, 16, 32.
            while (val <= min) { val *= multiplier; }
            // Capped at 2 * classes thresholds, so with classes 0 or less the list stays empty.
            while (val < max && thresholds.size() < classes * 2) {
                thresholds.add(val);
                val *= multiplier;
            }
            return thresholds;
        }
        else if (type == ScaleType.LOG_BASE_2_SCALED) {
            // The minimum is clamped to at least 1 and doubled, so the first threshold lies above
            // min: min 5, max 100 gives 10, 20, 40, 80.
            double val = Math.max(min, 1.0); 
            val *= 2.0;
            while (val < max && thresholds.size() < (classes * 2)) {
                thresholds.add(val);
                val *= 2.0;
            }
            return thresholds;
        }
        else {
            // Every type not handled above lands here: the four 1-2-3-5 and 1-3-5 custom types,
            // scaled or absolute.
            boolean isScaledCustom = (type == ScaleType.CUSTOM_1_2_3_5_SCALED || type == ScaleType.CUSTOM_1_3_5_SCALED);
            double[] bases;
            if (type == ScaleType.CUSTOM_1_3_5_SCALED || type == ScaleType.CUSTOM_1_3_5_ABSOLUTE) {
                bases = new double[]{1.0, 3.0, 5.0};
            } else {
                bases = new double[]{1.0, 2.0, 3.0, 5.0};
            }

            // Scaled types multiply the pattern by max(min, 1) and start at 10^0; absolute types
            // start at the decade of min, or at 10^0 when min <= 0.
            double customBaseOffset = isScaledCustom ? Math.max(min, 1.0) : 1.0;
            int exp = isScaledCustom ? 0 : ((min <= 0) ? 0 : (int) Math.floor(Math.log10(min)));
            boolean finished = false;

            while (!finished) {
                for (double b : bases) {
                    double val = customBaseOffset * b * Math.pow(10, exp);
                    // Only values strictly inside (min, max) are kept. Example for
                    // CUSTOM_1_3_5_SCALED with min 4 and max 100: 4 is skipped, then 12, 20 and 40
                    // are kept, and 120 ends the series. CUSTOM_1_2_3_5_ABSOLUTE with min 15 and
                    // max 100 gives 20, 30, 50.
                    if (val > min && val < max) {
                        if (!thresholds.contains(val)) thresholds.add(val);
                    } else if (val >= max) {
                        // The first value at or above max ends both loops.
                        finished = true;
                        break; 
                    }
                }
                exp++;
                // Stops after exponent 20 even if max was never reached, which bounds the loop for
                // very large ranges.
                if (exp > 20) break; 
            }
            return thresholds;
        }
    }

    /**
     * Integral values print without decimals; others print with up to four decimals in US format,
     * with trailing zeros removed, so 2.5 gives "2.5" and 0.00001 gives "0".
     */
    public static String formatNumber(double d) {
        // True for whole numbers within the long range; larger doubles are clamped by the cast,
        // compare unequal and take the decimal branch.
        if (d == (long) d) {
            return String.format("%d", (long) d);
        } else {
            String s = String.format(Locale.US, "%.4f", d);
            // Trailing zeros are stripped first, then a dangling dot, so "3.1000" becomes "3.1".
            return s.indexOf('.') < 0 ? s : s.replaceAll("0*$", "").replaceAll("\\.$", "");
        }
    }

    /**
     * Builds a single catch-all DEFAULT rule that turns labels on and carries only label settings;
     * no style property, attribute name or match value is set.
     */
    public static List<StyleRule> generateLabelRules(String attribute, Color textColor, Color bgColor, double size, double offset, double scaleFactor, Integer decimals) {
        List<StyleRule> rules = new ArrayList<>();
        StyleRule rule = new StyleRule();
        rule.setMatchType(StyleRule.MatchType.DEFAULT);
        rule.setColor(null); rule.setWidth(null); rule.setShape(null); rule.setStrokeColor(null);
        rule.setVisible(true);
        rule.setShowLabel(true);
        rule.setLabelAttributeName(attribute);
        rule.setLabelColor(textColor);
        rule.setLabelBackgroundColor(bgColor);
        rule.setLabelSize(size);
        rule.setLabelVerticalOffset(offset);
        rule.setLabelScaleFactor(scaleFactor);
        rule.setLabelDecimals(decimals);

        rules.add(rule);
        return rules;
    }

    // --- STAGE ANALYSIS METHODS ---

    public static DataStats analyzeAttribute(String selectedAttribute, StyleRule.ElementType targetElementType, QuavaRioPanel panel, Network overrideNetwork) {
        // A null network gives a null source, so every layer falls back to the panel.
        return analyzeAttribute(selectedAttribute, targetElementType, panel, (overrideNetwork != null) ? AnalysisSource.forNetwork(overrideNetwork) : null);
    }

    public static DataStats analyzeAttribute(String selectedAttribute, StyleRule.ElementType targetElementType, QuavaRioPanel panel, Network overrideNetwork, Vehicles overrideVehicles) {
        // Starts from an empty source when no network is given, so vehicles can still be attached;
        // an empty source behaves like null because all its fields are null.
        AnalysisSource source = (overrideNetwork != null) ? AnalysisSource.forNetwork(overrideNetwork) : new AnalysisSource();
        if (overrideVehicles != null) source.withVehicles(overrideVehicles);
        return analyzeAttribute(selectedAttribute, targetElementType, panel, source);
    }

    public static DataStats analyzeAttribute(String selectedAttribute, StyleRule.ElementType targetElementType, QuavaRioPanel panel, Network overrideNetwork, Vehicles overrideVehicles, List<PolygonLayerManager.PolygonFeature> overridePolygonFeatures) {
        AnalysisSource source = (overrideNetwork != null) ? AnalysisSource.forNetwork(overrideNetwork) : new AnalysisSource();
        if (overrideVehicles != null) source.withVehicles(overrideVehicles);
        if (overridePolygonFeatures != null) source.withPolygonFeatures(overridePolygonFeatures);
        return analyzeAttribute(selectedAttribute, targetElementType, panel, source);
    }

    /**
     * Dispatches on the element type, reads the attribute of every element of the matching layer
     * and feeds each value into valueProcessor, which fills the returned DataStats. A null panel
     * returns empty stats before any layer is read.
     */
    public static DataStats analyzeAttribute(String selectedAttribute, StyleRule.ElementType targetElementType, QuavaRioPanel panel, AnalysisSource source) {
        DataStats stats = new DataStats();
        StyleRule helperRule = new StyleRule();

        // Accepts both scalars and Collections (e.g. time-series values)
        Consumer<Object> valueProcessor = val -> {
            // Collections are flattened one level and each non-null item goes through processValue
            // on its own, so a time series contributes all its values.
            if (val == null) return;

            if (val instanceof Collection) {
                ((Collection<?>) val).forEach(item -> {
                    if (item != null) processValue(item, stats);
                });
            } else {
                processValue(val, stats);
            }
        };

        if (panel == null) return stats;

        switch (targetElementType) {
            case PLAN_ACTIVITY: {
                // The explicit population layer comes first, then the panel's; only each person's
                // selected plan is read.
                PopulationManager popMgr = (source != null && source.populationLayer != null) ? source.populationLayer : panel.getPopulationManager();
                if (popMgr != null && popMgr.getPopulation() != null) {
                    for (Person p : popMgr.getPopulation().getPersons().values()) {
                        if (p.getSelectedPlan() != null) {
                            for (PlanElement pe : p.getSelectedPlan().getPlanElements()) {
                                if (pe instanceof PlanActivity) {
                                    // The element is wrapped with its person in a DataPair before
                                    // the lookup; legs in the next branch are handled the same
                                    // way.
                                    Object activityElement = new DataPair<>(p, pe);
                                    valueProcessor.accept(helperRule.getStaticAttribute(activityElement, selectedAttribute, panel));
                                }
                            }
                        }
                    }
                }
                break;
            }
            case PLAN_LEG: {
                PopulationManager popMgr2 = (source != null && source.populationLayer != null) ? source.populationLayer : panel.getPopulationManager();
                if (popMgr2 != null && popMgr2.getPopulation() != null) {
                    for (Person p : popMgr2.getPopulation().getPersons().values()) {
                        if (p.getSelectedPlan() != null) {
                            for (PlanElement pe : p.getSelectedPlan().getPlanElements()) {
                                if (pe instanceof PlanLeg) {
                                    Object legElement = new DataPair<>(p, pe);
                                    valueProcessor.accept(helperRule.getStaticAttribute(legElement, selectedAttribute, panel));
                                }
                            }
                        }
                    }
                }
                break;
            }
            case FACILITY: {
                // Explicit facilities take precedence; otherwise they come from the panel's
                // facilities manager, if there is one.
                Facilities facilitiesToUse = null;
                if (source != null && source.facilities != null) {
                    facilitiesToUse = source.facilities;
                } else if (panel.getFacilitiesManager() != null) {
                    facilitiesToUse = panel.getFacilitiesManager().getFacilities();
                }
                if (facilitiesToUse != null) {
                    for (Facility facility : facilitiesToUse.getFacilities().values()) {
                        valueProcessor.accept(helperRule.getAttribute(facility, selectedAttribute, panel));
                    }
                }
                break;
            }
            case VEHICLE: {
                // Set once live or pre-collected event values are found; it decides whether the
                // known-values fallback runs.
                boolean foundDynamic = false;
                EventsProcessing eventsMgr = (source != null && source.eventsLayer != null) ? source.eventsLayer : panel.getEventsManager();
                // An explicit events layer is paired with the network the panel assigns to it;
                // otherwise the panel's current network is used.
                Network vehicleNetwork = (source != null && source.eventsLayer != null) ? panel.networkFor(source.eventsLayer) : panel.getNetwork();

                if (eventsMgr != null && eventsMgr.isVehicleMovementsAnalyzed()) {
                    // Live values come from the vehicles positioned at the panel's current time,
                    // and only when vehicle movements were analysed.
                    List<VehicleMovementHandler.RenderableVehicle> activeVehicles = eventsMgr.getVehiclePositionsAtTime(panel.getCurrentTime(), vehicleNetwork);
                    if (activeVehicles != null && !activeVehicles.isEmpty()) {
                        for (VehicleMovementHandler.RenderableVehicle rv : activeVehicles) {
                            Object val = helperRule.getAttribute(rv, selectedAttribute, panel);
                            valueProcessor.accept(val);
                        }
                        foundDynamic = true;
                    }
                }
                // If no vehicle was live, the set of values seen in events for this attribute is
                // used instead.
                if (!foundDynamic && eventsMgr != null) {
                    Set<String> pre = eventsMgr.getKnownDynamicVehicleAttributesFromEvents2KnownValues(selectedAttribute);
                    if (pre != null && !pre.isEmpty()) {
                        valueProcessor.accept(pre);
                        foundDynamic = true;
                    }
                }
                
                // Static vehicle attributes are added in every case, on top of any event values,
                // so the stats can mix both sources.
                Vehicles overrideVehicles = (source != null) ? source.vehicles : null;
                Vehicles vehiclesToUse = (overrideVehicles != null) ? overrideVehicles : (panel.getTransitManager() != null ? panel.getTransitManager().getVehicles() : null);
                if (vehiclesToUse != null && vehiclesToUse.getVehicles() != null) {
                    for (Vehicle v : vehiclesToUse.getVehicles().values()) {
                        Object val = helperRule.getAttribute(v, selectedAttribute, panel);
                        if (val != null) {
                            valueProcessor.accept(val);
                        }
                    }
                }
                break;
            }
            case ACTIVITY_FROM_EVENTS: {
                // Same pattern as VEHICLE just above: prefer the handed-in layer, fall back
                // to the panel's events run.
                EventsProcessing eventsMgr = (source != null && source.eventsLayer != null)
                        ? source.eventsLayer : panel.getEventsManager();
                // Requires the activity analysis to have run; otherwise the stats stay empty.
                if (eventsMgr != null && eventsMgr.isActivityEventsAnalyzed()) {
                    for (ActivityAnalysisHandler.PersonActivityInfo activity : eventsMgr.getAllActivities()) {
                        valueProcessor.accept(helperRule.getStaticAttribute(activity, selectedAttribute, panel));
                    }
                }
                break;
            }
            case PERSON_FROM_EVENTS: {
                // Prefer the handed-in layer; the per-person legs come from the run's
                // PersonMovementHandler.
                EventsProcessing eventsMgr = (source != null && source.eventsLayer != null)
                        ? source.eventsLayer : panel.getEventsManager();
                // Iterates the leg history of every person recorded by the movement handler.
                PersonMovementHandler pmh = eventsMgr != null ? eventsMgr.getPersonMovementHandler() : null;
                if (pmh != null) {
                    for (List<PersonMovementHandler.PersonFromEventsLegInfo> legHistory : pmh.getPersonMovements().values()) {
                        for (PersonMovementHandler.PersonLegAttributes legInfo : legHistory) {
                            valueProcessor.accept(helperRule.getStaticAttribute(legInfo, selectedAttribute, panel));
                        }
                    }
                }
                break;
            }
            // Always uses the panel's train states; the source is not consulted for trains.
            case TRAIN:
                if (panel.getTrainStatesManager() != null) {
                    for (TrainStatesProcessing.RenderableTrain train : panel.getTrainStatesManager().getAllTrains()) {
                        valueProcessor.accept(helperRule.getStaticAttribute(train, selectedAttribute, panel));
                    }
                }
                break;
            case LINK: {
                // Value sources add up: railsim known values and event known values come first,
                // then one of the timeline, time-series, comparison or static paths below.
                RailsimDynamicLinkAttributes rla = panel.getRailsimDynamicLinkAttributes();
                if (rla != null && rla.getKnownDynamicAttributeNames().contains(selectedAttribute)) {
                    valueProcessor.accept(rla.getKnownAttribute2KnownValues(selectedAttribute));
                }

                Network overrideNetwork = (source != null) ? source.network :  null;
                Network networkToUse = (overrideNetwork != null) ? overrideNetwork : panel.getNetwork();
                // The events run is looked up from whichever network is in use, explicit or the
                // panel's.
                EventsProcessing eventsMgr = panel.runFor(networkToUse);
                if (eventsMgr != null && eventsMgr.getKnownDynamicLinkAttributesFromEvents2KnownValues(selectedAttribute) != null) {
                    valueProcessor.accept(eventsMgr.getKnownDynamicLinkAttributesFromEvents2KnownValues(selectedAttribute));
                }

                // Without a network, only the railsim and event values gathered above remain.
                if (networkToUse == null) break;

                // --- Static Check: Logic Layer (Uses NetworkChangeTimeline) ---
                NetworkLayer timelineLayer = panel.networkLayerHolding(networkToUse);
                NetworkChangeTimeline timeline = timelineLayer == null ? null : timelineLayer.getChangeTimeline();
                // When the network's change timeline provides the attribute, its values for every
                // link over the capacity period are used, and the break skips the time-series,
                // comparison and static paths.
                if (timeline != null && timeline.provides(selectedAttribute)) {
                    // All timeline values over the network's capacity period.
                    double period = networkToUse.getCapacityPeriod();
                    for (Link link : networkToUse.getLinks().values()) {
                        valueProcessor.accept(timeline.allValues(link, period, selectedAttribute));
                    }
                    break;
                }

                // --- Dynamic Check: Temporal Logic (Uses EventsProcessing TimeSeries) ---
                boolean wasHandledAsTimeSeries = false;
                // Reads the per-link volume series for this attribute; any one non-empty series
                // marks the attribute as a time series and suppresses the comparison and static
                // paths.
                if (eventsMgr != null) {
                    for (Link l : networkToUse.getLinks().values()) {
                        Map<Double, Integer> ts = eventsMgr.getLinkVolumeTimeSeries(l.getId(), selectedAttribute);
                        if (ts != null && !ts.isEmpty()) {
                            wasHandledAsTimeSeries = true;
                            valueProcessor.accept(ts.values());
                        }
                    }
                }

                // --- Handle Comparison Result Attributes (diff_ vs rel_diff_) ---
                // Only enter this block if we were NOT handled by the event time series above.
                if (!wasHandledAsTimeSeries && overrideNetwork != null && (selectedAttribute.startsWith("diff_") || selectedAttribute.startsWith("rel_diff_"))) {
                    // Runs only when the network came from the source. The prefix is stripped:
                    // diff_ has 5 characters and rel_diff_ has 9, so rel_diff_volume reads
                    // ts_A_volume and ts_B_volume.
                    String baseAttrName = selectedAttribute.startsWith("diff_") ? selectedAttribute.substring(5) : selectedAttribute.substring(9);

                    for (Link l : networkToUse.getLinks().values()) {

                        Object mapAObj = l.getAttributes().getAttribute("ts_A_" + baseAttrName);
                        Object mapBObj = l.getAttributes().getAttribute("ts_B_" + baseAttrName);

                        // A link counts as a comparison time series when either side holds a map;
                        // the other side may be absent.
                        if (mapAObj instanceof Map || mapBObj instanceof Map) {
                            wasHandledAsTimeSeries = true;

                            @SuppressWarnings("unchecked")
                            Map<Double, Number> mapA = (Map<Double, Number>) mapAObj;
                            @SuppressWarnings("unchecked")
                            Map<Double, Number> mapB = (Map<Double, Number>) mapBObj;

                            // A missing side becomes an empty map, and missing time keys below
                            // count as 0.
                            if (mapA == null) mapA = Collections.emptyMap();
                            if (mapB == null) mapB = Collections.emptyMap();

                            // The TreeSet merges the time keys of both sides in ascending order.
                            Set<Double> allKeys = new TreeSet<>(mapA.keySet());
                            allKeys.addAll(mapB.keySet());

                            for (Double key : allKeys) {
                                double valA = mapA.getOrDefault(key, 0.0).doubleValue();
                                double valB = mapB.getOrDefault(key, 0.0).doubleValue();

                                // Calculate result based on the selected mode
                                if (selectedAttribute.startsWith("rel_diff_")) {
                                    // Relative change against A: A 200 and B 250 give 0.25. With A
                                    // near zero the result is plus or minus infinity, which
                                    // DataStats.track drops, so such points leave the range
                                    // unchanged; both near zero give 0.
                                    if (Math.abs(valA) > 1e-9) {
                                        valueProcessor.accept((valB - valA) / valA);
                                    } else if (Math.abs(valB) > 1e-9) {
                                        valueProcessor.accept(valB > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY);
                                    } else {
                                        valueProcessor.accept(0.0);
                                    }
                                } else {
                                    // Standard Diff: (B - A)
                                    valueProcessor.accept(valB - valA);
                                }
                            }
                        }
                    }
                }

                // --- Static Fallback: If not a time series, treat as static attribute ---
                if (!wasHandledAsTimeSeries) {
                    // Reached only when no time-series path applied; reads the plain link
                    // attribute.
                    for (Link link : networkToUse.getLinks().values()) {
                        valueProcessor.accept(helperRule.getAttribute(link, selectedAttribute, panel));
                    }
                }
                break;
            }
            case NODE: {
                // Nodes get no railsim or events-known values; only the node's own attributes and
                // link series are read.
                Network networkToUse = (source != null && source.network != null) ? source.network : panel.getNetwork();

                if (networkToUse != null && networkToUse.getNodes() != null) {
                    boolean nodeWasHandledAsTimeSeries = false;

                    // Get the Events Manager
                    EventsProcessing eventsMgr = panel.runFor(networkToUse);

                    // --- Time Series Logic (per-node ts_A_ series) ---
                    for (Node node : networkToUse.getNodes().values()) {
                        // A node that stores a ts_A_ map for the attribute is treated as a time
                        // series, and all of its map values are tracked.
                        String tsKey = "ts_A_" + selectedAttribute;
                        Object dataObj = node.getAttributes().getAttribute(tsKey);

                        if (dataObj instanceof Map) {
                            Map<?, ?> mapA = (Map<?, ?>) dataObj;
                            if (!mapA.isEmpty()) {
                                nodeWasHandledAsTimeSeries = true;
                                valueProcessor.accept(mapA.values());
                            }
                        }
                    }

                    // --- DYNAMIC: Time Series Aggregation (Events Only) ---
                    if (!nodeWasHandledAsTimeSeries && eventsMgr != null && (selectedAttribute.startsWith("incoming_") || selectedAttribute.startsWith("outgoing_") || selectedAttribute.startsWith("total_"))) {

                        // 1. Parse Attribute Name
                        boolean isIncoming = selectedAttribute.startsWith("incoming_") || selectedAttribute.startsWith("total_");
                        // Example: total_volume and incoming_volume both read ingoing links with
                        // base attribute volume, while outgoing_volume reads outgoing links.
                        String baseAttr = selectedAttribute.startsWith("incoming_") ? selectedAttribute.substring("incoming_".length()) :
                                selectedAttribute.startsWith("outgoing_") ? selectedAttribute.substring("outgoing_".length()) :
                                        selectedAttribute.substring("total_".length());

                        for (Node node : networkToUse.getNodes().values()) {
                            // 2. Get Connected Links
                            Collection<Link> links = isIncoming ? node.getIngoingLinks().values() : node.getOutgoingLinks().values();

                            // 3. Get Time Series for all links
                            List<Map<Double, Integer>> linkSeriesList = new ArrayList<>();
                            // Only links with a non-empty series for the base attribute are
                            // summed.
                            for(Link l : links) {
                                Map<Double, Integer> lts = eventsMgr.getLinkVolumeTimeSeries(l.getId(), baseAttr);
                                if (lts != null && !lts.isEmpty()) {
                                    linkSeriesList.add(lts);
                                }
                            }

                            // 4. Aggregate (Sum over Time)
                            if (!linkSeriesList.isEmpty()) {
                                nodeWasHandledAsTimeSeries = true;
                                // Sums each time step across links: series {0: 3, 3600: 5} and
                                // {3600: 2} give 3 at 0 and 7 at 3600, each tracked as one value.
                                Set<Double> timeKeys = new TreeSet<>();
                                for(Map<Double, Integer> lts : linkSeriesList) {
                                    timeKeys.addAll(lts.keySet());
                                }

                                for(Double t : timeKeys) {
                                    int sum = 0;
                                    for(Map<Double, Integer> lts : linkSeriesList) {
                                        sum += lts.getOrDefault(t, 0);
                                    }
                                    valueProcessor.accept(sum);
                                }
                            }
                        }
                    }

                    // --- Standard Attribute Fallback ---
                    if (!nodeWasHandledAsTimeSeries) {
                        // Static fallback for when neither a ts_A_ map nor an aggregated series
                        // was found.
                        for (Node node : networkToUse.getNodes().values()) {
                            valueProcessor.accept(helperRule.getAttribute(node, selectedAttribute, panel));
                        }
                    }
                }
                break;
            }
            case FLOW_DIFF_ZONE: {
                // Comparison zones and flows exist only on an explicit source; without one, both
                // comparison types yield empty stats.
                if (source != null && source.flowComparison != null) {
                    for (FlowComparisonManager.DiffZone z : source.flowComparison.getZones()) {
                        Object val = helperRule.getAttribute(z, selectedAttribute, panel);
                        valueProcessor.accept(val);
                    }
                }
                break;
            }
            case FLOW_DIFF_FLOW: {
                if (source != null && source.flowComparison != null) {
                    for (FlowComparisonManager.DiffFlow f : source.flowComparison.getFlows()) {
                        Object val = helperRule.getAttribute(f, selectedAttribute, panel);
                        valueProcessor.accept(val);
                    }
                }
                break;
            }
            case TRIP_ZONE: {
                // The zone, flow and raw-trip branches resolve their layer the same way; raw trips
                // use getStaticAttribute, zones and flows use getAttribute. The leg branches below
                // follow the same pattern.
                TripsLayerManager trips = (source != null && source.tripsLayer != null) ? source.tripsLayer : panel.getTripsLayerManager();
                if (trips != null) {
                    for (TripsLayerManager.TripZone z : trips.getZones()) {
                        valueProcessor.accept(helperRule.getAttribute(z, selectedAttribute, panel));
                    }
                }
                break;
            }
            case TRIP_FLOW: {
                TripsLayerManager trips = (source != null && source.tripsLayer != null) ? source.tripsLayer : panel.getTripsLayerManager();
                if (trips != null) {
                    for (TripsLayerManager.TripFlow f : trips.getFlows()) {
                        valueProcessor.accept(helperRule.getAttribute(f, selectedAttribute, panel));
                    }
                }
                break;
            }
            case TRIP: {
                TripsLayerManager trips = (source != null && source.tripsLayer != null) ? source.tripsLayer : panel.getTripsLayerManager();
                if (trips != null) {
                    for (TripsLayerManager.SimpleTrip t : trips.getRawTrips()) {
                        valueProcessor.accept(helperRule.getStaticAttribute(t, selectedAttribute, panel));
                    }
                }
                break;
            }
            case LEG_ZONE: {
                LegsLayerManager legs = (source != null && source.legsLayer != null) ? source.legsLayer : panel.getLegsLayerManager();
                if (legs != null) {
                    for (LegsLayerManager.LegZone z : legs.getZones()) {
                        valueProcessor.accept(helperRule.getAttribute(z, selectedAttribute, panel));
                    }
                }
                break;
            }
            case LEG_FLOW: {
                LegsLayerManager legs = (source != null && source.legsLayer != null) ? source.legsLayer : panel.getLegsLayerManager();
                if (legs != null) {
                    for (LegsLayerManager.LegFlow f : legs.getFlows()) {
                        valueProcessor.accept(helperRule.getAttribute(f, selectedAttribute, panel));
                    }
                }
                break;
            }
            case LEG: {
                LegsLayerManager legs = (source != null && source.legsLayer != null) ? source.legsLayer : panel.getLegsLayerManager();
                if (legs != null) {
                    for (LegsLayerManager.SimpleLeg l : legs.getRawLegs()) {
                        valueProcessor.accept(helperRule.getStaticAttribute(l, selectedAttribute, panel));
                    }
                }
                break;
            }
            case DRT_ZONE: {
                // All three DRT types resolve their layer through drtLayerOf.
                DrtLegsLayerManager drt = drtLayerOf(source, panel);
                if (drt != null) {
                    for (DrtLegsLayerManager.DrtZone z : drt.getZones()) {
                        valueProcessor.accept(helperRule.getAttribute(z, selectedAttribute, panel));
                    }
                }
                break;
            }
            case DRT_FLOW: {
                DrtLegsLayerManager drt = drtLayerOf(source, panel);
                if (drt != null) {
                    for (DrtLegsLayerManager.DrtFlow f : drt.getFlows()) {
                        valueProcessor.accept(helperRule.getAttribute(f, selectedAttribute, panel));
                    }
                }
                break;
            }
            case DRT_LEG: {
                DrtLegsLayerManager drt = drtLayerOf(source, panel);
                if (drt != null) {
                    for (DrtLegsLayerManager.DrtLeg l : drt.getRawLegs()) {
                        valueProcessor.accept(helperRule.getStaticAttribute(l, selectedAttribute, panel));
                    }
                }
                break;
            }
            case COUNTS: {
                CountsManager counts = (source != null && source.countsLayer != null) ? source.countsLayer : panel.getCountsManager();
                // Stations are read only when the counts layer reports data, and null values are
                // skipped before the processor.
                if (counts != null && counts.hasData()) {
                    for (CountStation station : counts.getCounts().getCounts().values()) {
                        Object val = helperRule.getAttribute(station, selectedAttribute, panel);
                        if (val != null) {
                            valueProcessor.accept(val);
                        }
                    }
                }
                break;
            }
            case TRANSIT_STOP: {
                boolean isDynamicStopAttr = false;
                // The schedule comes from the source, otherwise from the panel's transit manager.
                PtSchedule schedToUseA = (source != null && source.transitSchedule != null) ? source.transitSchedule : (panel.getTransitManager() != null ? panel.getTransitManager().getTransitSchedule() : null);

                // Derive the run from the transit layer's network.
                TransitManager holder = panel.transitLayerHolding(schedToUseA);
                // The events run is found through the transit layer holding this schedule and that
                // layer's network; with no holding layer there are no dynamic values.
                EventsProcessing eventsForTransit = holder == null ? null : panel.runFor(panel.networkFor(holder));
                if (eventsForTransit != null) {
                    Set<String> pre = eventsForTransit.getKnownDynamicStopAttributesFromEvents2KnownValues(selectedAttribute);
                    if (pre != null && !pre.isEmpty()) {
                        valueProcessor.accept(pre);
                        isDynamicStopAttr = true;
                    }
                }

                // Static stop attributes are read only when events supplied no known values for
                // the attribute.
                if (!isDynamicStopAttr && schedToUseA != null) {
                    for (PtStopFacility stop : schedToUseA.getFacilities().values()) {
                        Object val = helperRule.getAttribute(stop, selectedAttribute, panel);
                        if (val != null) valueProcessor.accept(val);
                    }
                }
                break;
            }
            case TRANSIT_ROUTE: {
                PtSchedule schedToUseB = (source != null && source.transitSchedule != null) ? source.transitSchedule : (panel.getTransitManager() != null ? panel.getTransitManager().getTransitSchedule() : null);
                if (schedToUseB != null) {
                    for (PtLine line : schedToUseB.getPtLines().values()) {
                        for (PtRoute route : line.getRoutes().values()) {
                            Object val = helperRule.getAttribute(route, selectedAttribute, panel);
                            if (val != null) valueProcessor.accept(val);
                        }
                    }
                }
                break;
            }
            case XY_TIME_DATA: {
                XyTimeManager xyMgr = (source != null && source.xyTimeLayer != null) ? source.xyTimeLayer : panel.getXyTimeManager();
                if (xyMgr != null && xyMgr.hasData()) {
                    // The XY-time manager pushes each attribute value straight into the same
                    // processor.
                    xyMgr.forEachAttributeValue(selectedAttribute, valueProcessor::accept);
                }
                break;
            }
            case POLYGON: {
                // Explicit polygon features come first, otherwise the panel's polygon layer.
                List<PolygonLayerManager.PolygonFeature> polys = (source != null && source.polygonFeatures != null) 
                    ? source.polygonFeatures 
                    : (panel.getPolygonManager() != null ? panel.getPolygonManager().getFeatures() : null);
                
                if (polys != null) {
                    for (PolygonLayerManager.PolygonFeature poly : polys) {
                        Object val = helperRule.getAttribute(poly, selectedAttribute, panel);
                        if (val != null) {
                            valueProcessor.accept(val);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        return stats;
    }

    /** Resolves the handed-in DRT layer, falling back to the panel's active one. */
    private static DrtLegsLayerManager drtLayerOf(AnalysisSource source, QuavaRioPanel panel) {
        // The explicit DRT layer comes first; with no panel there is no fallback.
        if (source != null && source.drtLegsLayer != null) return source.drtLegsLayer;
        return panel == null ? null : panel.getActiveDrtLegs();
    }

    // Receives a generic Object; checks the type before string conversion.
    private static void processValue(Object val, DataStats stats) {
        // Numbers go straight to track, so a non-finite Number is discarded rather than counted as
        // text.
        if (val instanceof Number) {
            stats.track(((Number) val).doubleValue());
            return;
        }
        if (val == null) return;

        String valStr = val.toString();
        if (valStr.isEmpty()) return; // Ignore empty/unset values.
        char c = valStr.charAt(0);
        // Only strings starting with a digit, sign or dot are tried as numbers: "12" and ".5"
        // parse, "12abc" and "-" fail and become text, and "NaN" or "Infinity" become text without
        // a try.
        boolean startsLikeNumber = (c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.';
        if (startsLikeNumber) {
            try {
                // Double.parseDouble also accepts forms such as "1e3", tracked as 1000;
                // "-Infinity" parses and is then dropped by track, so it counts neither as a
                // number nor as text.
                stats.track(Double.parseDouble(valStr));
                return;
            } catch (NumberFormatException ignored) {
                // contains a letter or other non-numeric character — treat as text below
            }
        }
        // A text value here is enough to make the attribute categorical for
        // AttributeClassification.isNumeric.
        stats.trackString(valStr);
    }


    // --- ASYNCHRONOUS WRAPPER METHODS ---

    /**
     * Analyzes an attribute asynchronously in a background thread.
     */
    public static CompletableFuture<DataStats> analyzeAttributeAsync(String selectedAttribute, StyleRule.ElementType targetElementType, QuavaRioPanel panel, Network overrideNetwork) {
        // Runs on the common ForkJoinPool because no executor is passed, and exceptions surface
        // through the returned future. Uses the network overload, so a null network means no
        // source.
        return CompletableFuture.supplyAsync(() -> analyzeAttribute(selectedAttribute, targetElementType, panel, overrideNetwork));
    }

    /**
     * Generates categorical rules asynchronously in a background thread.
     */
    public static CompletableFuture<List<StyleRule>> generateCategoricalRulesAsync(String attribute, StyleRule.ElementType elementType, QuavaRioPanel panel, CategoricalStyleProperty property, ColorPalette palette, double minWidth, double maxWidth, List<StyleRule.ShapeType> allowedShapes) {
        // Uses the same default pool and calls the eight-argument overload, so there is no source
        // and no grouping.
        return CompletableFuture.supplyAsync(() -> generateCategoricalRules(attribute, elementType, panel, property, palette, minWidth, maxWidth, allowedShapes));
    }

    /**
     * Generates numeric rules asynchronously in a background thread.
     */
    public static CompletableFuture<List<StyleRule>> generateNumericRulesAsync(String attribute, double min, double max, ScaleType scaleType, int classes, CategoricalStyleProperty property, ColorPalette palette, double minWidth, double maxWidth, List<StyleRule.ShapeType> allowedShapes) {
        // Covers threshold generation and rule building only, with no attribute analysis; the
        // caller must supply min and max.
        return CompletableFuture.supplyAsync(() -> generateNumericRules(attribute, min, max, scaleType, classes, property, palette, minWidth, maxWidth, allowedShapes));
    }

}
