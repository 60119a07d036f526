/*
 * Composes marker styles for vehicles from an ordered rule list, taking colour, width, shape,
 * visibility and label settings each from the first matching rule that sets them and then applying
 * fallbacks. A vehicle id is resolved to its Vehicle object when the supplied Vehicles collection
 * has one, so rules can match that object; otherwise they match the bare id. Unlike the flow and
 * zone stylers, there is no result cache, so every call walks the rules again. The static
 * factories build preset rule sets by mode, passenger count, speed and relative speed difference,
 * all ordered highest priority first.
 */
package de.quavario.studio.style;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.studio.QuavaRioPanel;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// Manages styles for vehicle markers in the map, based on configurable style rules.
public class StylerVehicle implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Order is priority: for each property, the first matching rule that sets it wins.
     */
    private List<StyleRule> rules = new ArrayList<>();

    public StylerVehicle() {
        // The single default rule gives every vehicle a dark cyan icon with width 1.0.
        if (this.rules.isEmpty()) {
            this.rules.add(createDefaultRule());
        }
    }

    public List<StyleRule> getRules() {
        // Copies the list only; the StyleRule objects are shared with this styler.
        return new ArrayList<>(this.rules);
    }

    public void setRules(List<StyleRule> rules) {
        this.rules = new ArrayList<>();
        // Each rule goes through the StyleRule copy constructor; a null list throws
        // NullPointerException.
        for (StyleRule rule : rules) {
            this.rules.add(new StyleRule(rule));
        }
    }

    /**
     * A null vehicles argument, or one whose map is null, is allowed and leads to matching against
     * the id itself.
     */
    public StyleRule getRuleForVehicleId(Id<Vehicle> vehicleId, Vehicles vehicles, QuavaRioPanel panel) {
        Vehicle vehicle = null;
        if (vehicles != null && vehicles.getVehicles() != null) {
            vehicle = vehicles.getVehicles().get(vehicleId);
        }
        // Rules whose attributes exist only on a Vehicle can behave differently when only the id
        // is available, because the id is what gets matched.
        Object objectToMatch = (vehicle != null) ? vehicle : vehicleId;

        if (this.rules.isEmpty()) {
            // The default rule is stored as the list's only entry and the same instance is
            // returned, so the caller shares it with the list.
            StyleRule defaultRule = createDefaultRule();
            this.rules.add(defaultRule);
            return defaultRule;
        }

        StyleRule composedRule = new StyleRule();
        composedRule.setColor(null);
        composedRule.setWidth(null);
        composedRule.setShape(null);
        composedRule.setVisible(null);
        composedRule.setShowLabel(null);
        composedRule.setStrokeColor(null);
        boolean colorSet = false;
        boolean widthSet = false;
        boolean shapeSet = false;
        boolean labelSet = false;
        boolean visibilitySet = false;

        for (StyleRule rule : this.rules) {
            // All five groups are chosen, so later rules could change nothing.
            if (colorSet && widthSet && shapeSet && labelSet && visibilitySet) {
                break;
            }
            if (rule.matches(objectToMatch, panel)) {
                if (!visibilitySet && rule.getVisible() != null) {
                    composedRule.setVisible(rule.getVisible());
                    visibilitySet = true;
                    // A matching rule that hides the vehicle ends the search before its own
                    // colour, width or shape is read; unset properties then take the fallbacks
                    // below.
                    if (Boolean.FALSE.equals(rule.getVisible()))
                        break;
                }
                if (!colorSet && rule.getColor() != null) {
                    composedRule.setColor(rule.getColor());
                    colorSet = true;
                }
                if (!widthSet && rule.getWidth() != null) {
                    composedRule.setWidth(rule.getWidth());
                    widthSet = true;
                }
                if (!shapeSet && rule.getShape() != null) {
                    composedRule.setShape(rule.getShape());
                    shapeSet = true;
                }
                // Label fields are taken together from the first rule that decides showLabel,
                // never mixed across rules.
                if (!labelSet && rule.getShowLabel() != null) {
                    composedRule.setShowLabel(rule.getShowLabel());
                    composedRule.setLabelAttributeName(rule.getLabelAttributeName());
                    composedRule.setLabelColor(rule.getLabelColor());
                    composedRule.setLabelBackgroundColor(rule.getLabelBackgroundColor());
                    composedRule.setLabelSize(rule.getLabelSize());
                    composedRule.setLabelVerticalOffset(rule.getLabelVerticalOffset());
                    composedRule.setLabelScaleFactor(rule.getLabelScaleFactor());
                    composedRule.setLabelDecimals(rule.getLabelDecimals());
                    labelSet = true;
                }
            }
        }

        // These fallbacks repeat the values of createDefaultRule, so a vehicle no rule styles
        // looks like the default marker. Visibility is the exception: it is false unless a
        // matching rule set it.
        if (composedRule.getColor() == null) {
            composedRule.setColor(Color.CYAN.darker());
        }
        if (composedRule.getWidth() == null) {
            composedRule.setWidth(1.0);
        }
        if (composedRule.getShape() == null) {
            composedRule.setShape(StyleRule.ShapeType.VEHICLE_ICON);
        }
        if (composedRule.getVisible() == null) {
            composedRule.setVisible(false);
        }

        return composedRule;
    }

    public static StyleRule createDefaultRule() {
        StyleRule defaultRule = new StyleRule();
        defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
        defaultRule.setColor(Color.CYAN.darker());
        defaultRule.setShape(StyleRule.ShapeType.VEHICLE_ICON);
        defaultRule.setWidth(1.0);
        return defaultRule;
    }

    /**
     * Substring matches on "mode" are tried in list order, so a mode containing both "rail" and
     * "bus" gets the rail style. "bicycle" needs its own rule because it does not contain "bike".
     * The closing rule repaints the default gray.
     */
    public static List<StyleRule> getModeRules() {
        List<StyleRule> list = new ArrayList<>();
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "rail", Color.RED, StyleRule.ShapeType.VEHICLE_ICON, 1.5));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "train", Color.RED, StyleRule.ShapeType.VEHICLE_ICON, 1.5));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "bus", new Color(255, 140, 0), StyleRule.ShapeType.VEHICLE_ICON, 1.2));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "pt", new Color(255, 140, 0), StyleRule.ShapeType.VEHICLE_ICON, 1.2));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "car", new Color(30, 144, 255), StyleRule.ShapeType.VEHICLE_ICON, 1.0));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "truck", Color.DARK_GRAY, StyleRule.ShapeType.VEHICLE_ICON, 1.2));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "bike", new Color(34, 139, 34), StyleRule.ShapeType.BICYCLE, 0.8));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "bicycle", new Color(34, 139, 34), StyleRule.ShapeType.BICYCLE, 0.8));
        StyleRule def = createDefaultRule();
        def.setColor(Color.GRAY);
        list.add(def);
        return list;
    }

    /**
     * These rules set only width, from 10.0 above 100 passengers down to 1.0 above 0. With 30
     * passengers, "100" and "50" fail and "20" is the first match, giving width 3.0. Colour can
     * then only come from the closing blue rule, and its null shape leaves the VEHICLE_ICON
     * fallback.
     */
    public static List<StyleRule> getPassengerCountRules() {
        List<StyleRule> list = new ArrayList<>();
        String attr = "passengers";
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "100", null, null, 10.0));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "50", null, null, 5.0));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "20", null, null, 3.0));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "10", null, null, 2.0));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "5", null, null, 1.5));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "0", null, null, 1.0));
        StyleRule def = createDefaultRule();
        def.setWidth(0.8);
        def.setColor(Color.BLUE);
        def.setShape(null);
        list.add(def);
        return list;
    }

    /**
     * Colour-only bands on "speed", highest threshold first. Width and shape are left to the
     * closing default rule, or to the identical fallbacks.
     */
    public static List<StyleRule> getSpeedRules() {
        List<StyleRule> list = new ArrayList<>();
        String attr = "speed";
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "27.7", new Color(0, 200, 0), null, null));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "16.6", new Color(0, 200, 200), null, null));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "8.3", new Color(220, 220, 0), null, null));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "2.7", new Color(255, 140, 0), null, null));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "0", new Color(220, 20, 60), null, null));
        list.add(createDefaultRule());
        return list;
    }

    /**
     * The closing rule has no colour, so a vehicle matching none of the four "speed_diff_rel"
     * bands falls through to the dark cyan fallback in getRuleForVehicleId. Its shape and width
     * fill only gaps, because the band rules set colour alone.
     */
    public static List<StyleRule> getCongestionRules() {
        List<StyleRule> list = new ArrayList<>();
        String attr = "speed_diff_rel";
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "0.8", new Color(139, 0, 0), null, null));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "0.6", new Color(220, 20, 60), null, null));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "0.4", new Color(255, 140, 0), null, null));
        list.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "0.2", new Color(220, 220, 0), null, null));
        StyleRule rule = new StyleRule();
        rule.setMatchType(StyleRule.MatchType.DEFAULT);
        rule.setColor(null);
        rule.setShape(StyleRule.ShapeType.VEHICLE_ICON);
        rule.setWidth(1.0);
        list.add(rule);
        return list;
    }

    /**
     * Null colour, shape or width leaves that property open for later rules, which the passenger,
     * speed and congestion presets use.
     */
    private static StyleRule createRule(String attr, StyleRule.MatchType matchType, String matchVal, Color c, StyleRule.ShapeType shape, Double width) {
        StyleRule rule = new StyleRule();
        rule.setAttributeName(attr);
        rule.setMatchType(matchType);
        rule.setMatchValue(matchVal);
        rule.setColor(c);
        rule.setShape(shape);
        rule.setWidth(width);
        return rule;
    }
}
