/*
 * Resolves the drawing style of each DRT leg from an ordered rule list. Rules are scanned top to
 * bottom, each property is taken from the first matching rule that sets it, and the merged result
 * is cached per leg object until invalidateCache. A new styler holds one default rule. The
 * transient cache is null after deserialization, and nothing is cached until invalidateCache or
 * setRules recreates it.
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

public class StylerDrtLeg implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Color DEFAULT_COLOR = new Color(230, 126, 34, 180); // Distinct DRT Orange

    private List<StyleRule> rules = new ArrayList<>();
    
    /**
     * Identity-keyed, so only the same leg object hits the cache; a hit skips matching entirely,
     * and later changes to what matches() reads are not seen until invalidateCache.
     */
    private transient Map<DrtLegsLayerManager.DrtLeg, StyleRule> ruleCache = new IdentityHashMap<>();

    public StylerDrtLeg() {
        if (rules.isEmpty()) {
            rules.add(createDefaultRule());
        }
    }

    public List<StyleRule> getRules() {
        return new ArrayList<>(rules);
    }

    /**
     * Stores new StyleRule objects built from the given ones and clears the cache, so no leg keeps
     * a style resolved from the old list.
     */
    public void setRules(List<StyleRule> rules) {
        this.rules = new ArrayList<>();
        for(StyleRule rule : rules) {
            this.rules.add(new StyleRule(rule));
        }
        invalidateCache();
    }

    public void invalidateCache() {
        if (ruleCache == null) {
            ruleCache = new IdentityHashMap<>();
        }
        ruleCache.clear();
    }

    public StyleRule getRuleForLeg(DrtLegsLayerManager.DrtLeg leg, QuavaRioPanel mainPanel) {
        // 1. Check Cache first
        if (ruleCache != null) {
            StyleRule cachedRule = ruleCache.get(leg);
            if (cachedRule != null) {
                return cachedRule; 
            }
        }

        // With no rules, a default rule is added to the list itself, and that same object is
        // returned and cached rather than a merged copy.
        if (rules.isEmpty()) {
            StyleRule defaultRule = createDefaultRule();
            rules.add(defaultRule);
            if (ruleCache != null) {
                ruleCache.put(leg, defaultRule);
            }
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

        // 2. Evaluate Rules
        for (StyleRule rule : rules) {
            // Stops scanning once color, width, label and visibility are all set; later matching
            // rules cannot override them.
            if (colorSet && widthSet && labelSet && visibilitySet) {
                break;
            }

            if (rule.matches(leg, mainPanel)) {
                
                // Visibility is checked first, so a matching rule with visible false ends the loop
                // before its color, width or label settings are read.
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
                // The label fields are copied as a group from the first matching rule whose
                // showLabel is non-null, even where that rule leaves some of them null.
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

        // Unset properties fall back to the orange default color, width 1.0 and invisible, so a
        // leg that no rule makes visible is not drawn as shown.
        if (composedRule.getColor() == null) composedRule.setColor(DEFAULT_COLOR);
        if (composedRule.getWidth() == null) composedRule.setWidth(1.0);
        if (composedRule.getVisible() == null) composedRule.setVisible(false);

        if (ruleCache != null) {
            ruleCache.put(leg, composedRule);
        }

        return composedRule;
    }

    /**
     * Uses the DEFAULT match type with the orange color and width 1.0; it sets no visibility
     * itself.
     */
    public static StyleRule createDefaultRule() {
        StyleRule defaultRule = new StyleRule();
        defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
        defaultRule.setColor(DEFAULT_COLOR);
        defaultRule.setWidth(1.0);
        return defaultRule;
    }
}
