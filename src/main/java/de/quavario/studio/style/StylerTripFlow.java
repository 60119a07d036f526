/*
 * Builds one effective style for each trip flow. It walks an ordered rule list and, for each
 * property, keeps the value from the first matching rule that sets it, then fills unset properties
 * with fallbacks. Composed results are memoised per flow object, and every rule change goes
 * through setRules, which clears that memo. The cache field is transient, and deserialization
 * skips this class's field initializers, so the field is null afterwards; lookups skip caching
 * until invalidateCache recreates the map.
 */
package de.quavario.studio.style;

import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class StylerTripFlow implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * List order is priority: earlier rules win each property, so the threshold rules from
     * getFlowRules are kept highest first.
     */
    private List<StyleRule> rules = new ArrayList<>();
    /**
     * Keyed by object identity rather than equals, and by flow alone, so cached styles do not
     * follow panel changes until invalidateCache runs.
     */
    private transient Map<TripsLayerManager.TripFlow, StyleRule> ruleCache = new IdentityHashMap<>();

    public StylerTripFlow() {
        // Seeds a ten-band ramp on "count" scaled to a maximum of 200, followed by the closing
        // default rule.
        if (this.rules.isEmpty()) {
            this.rules.addAll(getFlowRules(200.0, "count"));
        }
    }

    public List<StyleRule> getRules() {
        // Only the list is copied; the StyleRule objects inside are the same ones this styler
        // composes from.
        return new ArrayList<>(this.rules);
    }

    public void setRules(List<StyleRule> rules) {
        this.rules = new ArrayList<>();
        // Each rule goes through the StyleRule copy constructor, so later edits to the caller's
        // objects do not reach this styler; a null list throws NullPointerException here.
        for (StyleRule rule : rules) {
            this.rules.add(new StyleRule(rule));
        }
        invalidateCache();
    }

    public boolean hasIsolation() {
        return FlowZoneIsolation.hasIsolation(rules);
    }

    public void isolateZones(Collection<String> zoneIds) {
        // The isolated list passes through setRules, so it is copied and the cache is cleared like
        // any other replacement.
        setRules(FlowZoneIsolation.isolate(rules, zoneIds));
    }

    public void clearIsolation() {
        setRules(FlowZoneIsolation.clear(rules));
    }

    public void invalidateCache() {
        // Needed after deserialization, when the transient field is null.
        if (this.ruleCache == null) {
            this.ruleCache = new IdentityHashMap<>();
        }
        this.ruleCache.clear();
    }

    /**
     * Returns the composed style for this flow (highest priority set per property).
     */
    public StyleRule getRuleForFlow(TripsLayerManager.TripFlow flow, QuavaRioPanel panel) {
        if (this.ruleCache != null) {
            StyleRule cachedRule = this.ruleCache.get(flow);
            if (cachedRule != null) return cachedRule;
        }

        // With no rules, a default rule becomes the list's only entry and that same instance is
        // returned and cached, so callers share it with the list.
        if (this.rules.isEmpty()) {
            StyleRule defaultRule = createDefaultRule();
            this.rules.add(defaultRule);
            if (this.ruleCache != null) this.ruleCache.put(flow, defaultRule);
            return defaultRule;
        }

        StyleRule composedRule = new StyleRule();
        // Null marks a property as not yet chosen; the loop only fills properties still at null.
        composedRule.setColor(null);
        composedRule.setWidth(null);
        composedRule.setVisible(null);
        composedRule.setShowLabel(null);
        composedRule.setStrokeColor(null);
        boolean colorSet = false;
        boolean widthSet = false;
        boolean labelSet = false;
        boolean visibilitySet = false;

        for (StyleRule rule : this.rules) {
            // Once all four groups are chosen, no later rule can change the result.
            if (colorSet && widthSet && labelSet && visibilitySet) break;
            if (rule.matches(flow, panel)) {
                if (!visibilitySet && rule.getVisible() != null) {
                    composedRule.setVisible(rule.getVisible());
                    visibilitySet = true;
                    // An explicit hidden result ends the search, so colour or width from later
                    // rules is never read and the transparent and zero fallbacks below apply.
                    if (Boolean.FALSE.equals(rule.getVisible())) break;
                }
                if (!colorSet && rule.getColor() != null) {
                    composedRule.setColor(rule.getColor());
                    colorSet = true;
                }
                if (!widthSet && rule.getWidth() != null) {
                    composedRule.setWidth(rule.getWidth());
                    widthSet = true;
                }
                // Label settings are copied as one block from a single rule, so label colour, size
                // and offsets are never mixed across rules.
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

        if (composedRule.getColor() == null) composedRule.setColor(new Color(0, 0, 0, 0));
        if (composedRule.getWidth() == null) composedRule.setWidth(0.0);
        // If no matching rule supplies visibility, the flow is invisible; for example, a rule
        // giving only colour and width still yields visible false.
        if (composedRule.getVisible() == null) composedRule.setVisible(false);

        if (this.ruleCache != null) this.ruleCache.put(flow, composedRule);
        return composedRule;
    }

    public static StyleRule createDefaultRule() {
        StyleRule r = new StyleRule();
        r.setMatchType(StyleRule.MatchType.DEFAULT);
        r.setColor(new Color(0, 0, 0, 0));
        r.setWidth(0.0);
        return r;
    }

    /**
     * Thresholds are fractions of maxVal from 0.9 down to 0, and alpha and width fall alongside
     * them. For maxVal 200 the top rule is "count" GREATER_THAN "180" with width 1.0. The default
     * rule is last, so it only supplies properties that no earlier matching rule set.
     */
    public static List<StyleRule> getFlowRules(double maxVal, String attr) {
        List<StyleRule> newRules = new ArrayList<>();
        newRules.add(createRule(attr, maxVal * 0.9, new Color(220, 20, 60, 240), 1.0));
        newRules.add(createRule(attr, maxVal * 0.8, new Color(255, 69, 0, 230), 0.9));
        newRules.add(createRule(attr, maxVal * 0.7, new Color(255, 140, 0, 220), 0.8));
        newRules.add(createRule(attr, maxVal * 0.6, new Color(255, 165, 0, 210), 0.7));
        newRules.add(createRule(attr, maxVal * 0.5, new Color(255, 215, 0, 200), 0.6));
        newRules.add(createRule(attr, maxVal * 0.4, new Color(173, 255, 47, 190), 0.5));
        newRules.add(createRule(attr, maxVal * 0.3, new Color(50, 205, 50, 180), 0.4));
        newRules.add(createRule(attr, maxVal * 0.2, new Color(60, 179, 113, 170), 0.3));
        newRules.add(createRule(attr, maxVal * 0.1, new Color(30, 144, 255, 160), 0.2));
        newRules.add(createRule(attr, 0.0, new Color(0, 0, 255, 140), 0.1));
        newRules.add(createDefaultRule());
        return newRules;
    }

    private static StyleRule createRule(String attr, double val, Color c, double w) {
        StyleRule r = new StyleRule();
        r.setAttributeName(attr);
        r.setMatchType(StyleRule.MatchType.GREATER_THAN);
        // Rounded up to a whole number before becoming text, so 0.9 × 155 = 139.5 becomes "140".
        r.setMatchValue(String.valueOf((int)Math.ceil(val)));
        r.setColor(c);
        r.setWidth(w);
        return r;
    }
}
