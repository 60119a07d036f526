/*
 * Resolves the drawing style of each DRT flow from an ordered rule list by merging matching rules
 * top to bottom and caching the merged result per flow object. setRules builds new StyleRule
 * objects from the given rules and clears the cache, and getRules hands out a new list. The cache
 * is transient, so after deserialization it is null and results go uncached until invalidateCache
 * recreates it.
 */
package de.quavario.studio.style;

import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class StylerDrtFlow implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<StyleRule> rules = new ArrayList<>();
    /**
     * Keyed by object identity, so equal but distinct flows get separate entries. A cached result
     * is returned until invalidateCache, regardless of the mainPanel passed on later calls.
     */
    private transient Map<DrtLegsLayerManager.DrtFlow, StyleRule> ruleCache = new IdentityHashMap<>();

    public StylerDrtFlow() {
        // A new styler starts with the flow rules from StylerTripFlow for a maximum of 200 on the
        // "count" attribute.
        if (rules.isEmpty()) {
            rules.addAll(getFlowRules(200, "count"));
        }
    }

    public List<StyleRule> getRules() {
        return new ArrayList<>(rules);
    }

    public void setRules(List<StyleRule> rules) {
        this.rules = new ArrayList<>();
        for (StyleRule rule : rules) {
            this.rules.add(new StyleRule(rule));
        }
        invalidateCache();
    }
    
    public void invalidateCache() {
        if (ruleCache == null) { ruleCache = new IdentityHashMap<>(); }
        ruleCache.clear();
    }

    /**
     * Each property comes from the first matching rule that sets it. For example, if rule A
     * matches with a color but no visibility and a later rule B matches with visible true and
     * width 2, the result has A's color and B's width and is visible. Label settings are taken as
     * a group from the first matching rule that has showLabel set.
     */
    public StyleRule getRuleForFlow(DrtLegsLayerManager.DrtFlow flow, QuavaRioPanel mainPanel) {

        if (ruleCache != null) {
            StyleRule cachedRule = ruleCache.get(flow);
            if (cachedRule != null) { return cachedRule; }
        }

        // With no rules, a default rule is put into the list itself, and that same object is
        // returned and cached.
        if (rules.isEmpty()) {
            StyleRule defaultRule = createDefaultRule();
            rules.add(defaultRule);
            if (ruleCache != null) { ruleCache.put(flow, defaultRule); }
            return defaultRule;
        }

        StyleRule composedRule = new StyleRule();
        composedRule.setColor(null);
        composedRule.setWidth(null);
        composedRule.setVisible(null);
        composedRule.setShowLabel(null);
        composedRule.setStrokeColor(null);
        
        boolean colorSet = false;
        boolean widthSet = false;
        boolean labelSet = false;
        boolean visibilitySet = false;

        for (StyleRule rule : rules) {
            // Stops once all four groups are set; stroke color is never filled from rules here and
            // stays null.
            if (colorSet && widthSet && labelSet && visibilitySet) { break; }

            if (rule.matches(flow, mainPanel)) {
                
                // A matching rule with visible false ends the search before its own color, width
                // or label are read, so that flow gets the fallbacks below.
                if (!visibilitySet && rule.getVisible() != null) {
                    composedRule.setVisible(rule.getVisible());
                    visibilitySet = true;

                    // Stop rule checking immediately if visibility is explicitly FALSE.
                    if (Boolean.FALSE.equals(rule.getVisible())) {
                        break; 
                    }
                }

                if (!colorSet && rule.getColor() != null) {
                    composedRule.setColor(rule.getColor());
                    colorSet = true;
                }
                if (!widthSet && rule.getWidth() != null) {
                    composedRule.setWidth(rule.getWidth());
                    widthSet = true;
                }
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
        
        // Unset properties fall back to a fully transparent color, zero width and invisible, so a
        // flow that no rule makes visible is hidden.
        if (composedRule.getColor() == null) composedRule.setColor(new Color(0, 0, 0, 0));
        if (composedRule.getWidth() == null) composedRule.setWidth(0.0);
        if (composedRule.getVisible() == null) composedRule.setVisible(false);

        if (ruleCache != null) { ruleCache.put(flow, composedRule); }
        return composedRule;
    }

    /**
     * Uses the DEFAULT match type with a transparent color and zero width; it sets no visibility
     * itself.
     */
    public static StyleRule createDefaultRule() {
        StyleRule r = new StyleRule();
        r.setMatchType(StyleRule.MatchType.DEFAULT);
        r.setColor(new Color(0, 0, 0, 0));
        r.setWidth(0.0);
        return r;
    }

    public static List<StyleRule> getFlowRules(double maxVal, String attr) {
        return StylerTripFlow.getFlowRules(maxVal, attr);
    }
}
