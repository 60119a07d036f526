/*
 * Resolves the display style of each flow in a flow comparison from ordered StyleRule threshold
 * bands. New instances use diff bands built by getDiffRules with a maximum of 200. getRuleForFlow
 * composes visibility, color, width and label settings from the first matching rule for each,
 * falls back to a transparent zero-width style, and caches the result per flow instance. setRules
 * and applyGeneratedRules both replace the rules through applyRules and clear the cache. Only
 * setRules marks the styler as customized.
 */
package de.quavario.studio.style;

import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class StylerFlowDiffFlow implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<StyleRule> rules = new ArrayList<>();
	/**
	 * Identity-keyed and transient; after deserialization it is null and results are not cached
	 * until invalidateCache runs.
	 */
	private transient Map<FlowComparisonManager.DiffFlow, StyleRule> ruleCache = new IdentityHashMap<FlowComparisonManager.DiffFlow, StyleRule>();

    public StylerFlowDiffFlow() {
        if (rules.isEmpty()) {
            // With maxVal 200 the thresholds are 150, 100, 50 and 0 above zero, and the same
            // values negated below.
            rules.addAll(getDiffRules(200, "diff"));
        }
    }

	public List<StyleRule> getRules() {
		return new ArrayList<StyleRule>(rules);
	}

    /**
     * Serialized with the rules; setRules sets it to true, and applyGeneratedRules replaces the
     * rules while leaving it unchanged.
     */
    private boolean customized = false;
    public boolean isCustomized() { return customized; }

	public void setRules(List<StyleRule> rules) {
        applyRules(rules);
        this.customized = true;
	}

    public void applyGeneratedRules(List<StyleRule> rules) {
        applyRules(rules);
    }

    private void applyRules(List<StyleRule> rules) {
        this.rules = new ArrayList<StyleRule>();
        for (StyleRule rule : rules) {
            this.rules.add(new StyleRule(rule));
        }
        invalidateCache();
    }
	
	public void invalidateCache() {
		if (ruleCache == null) ruleCache = new IdentityHashMap<FlowComparisonManager.DiffFlow, StyleRule>();
		ruleCache.clear();
	}

	/**
	 * The cache key is the flow alone; a different panel gets the earlier result until
	 * invalidateCache is called.
	 */
	public StyleRule getRuleForFlow(FlowComparisonManager.DiffFlow flow, QuavaRioPanel studioPanel) {
		if (ruleCache != null) {
			StyleRule cachedRule = ruleCache.get(flow);
			if (cachedRule != null) return cachedRule;
		}
		
		if (rules.isEmpty()) {
			// An empty list gets a default rule stored into it, and that stored instance is
			// returned uncomposed.
			StyleRule defaultRule = createDefaultRule();
			rules.add(defaultRule);
			if (ruleCache != null) ruleCache.put(flow, defaultRule);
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
			// Stroke is not tracked for flows, so the composed stroke color stays null.
			if (colorSet && widthSet && labelSet && visibilitySet) break;
			
			if (rule.matches(flow, studioPanel)) {
				if (!visibilitySet && rule.getVisible() != null) {
					composedRule.setVisible(rule.getVisible());
					visibilitySet = true;
					// A hiding rule ends the walk at once, so color and width fall back to the
					// transparent defaults below.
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
		
		// Alpha 0 and width 0 match createDefaultRule, so an unmatched flow draws nothing even if
		// it is made visible.
		if (composedRule.getColor() == null) composedRule.setColor(new java.awt.Color(0, 0, 0, 0));
		if (composedRule.getWidth() == null) composedRule.setWidth(0.0);
		if (composedRule.getVisible() == null) composedRule.setVisible(false); // Default invisible
		
		if (ruleCache != null) ruleCache.put(flow, composedRule);
		return composedRule;
	}
	
	public static StyleRule createDefaultRule() {
		StyleRule rule = new StyleRule();
		rule.setMatchType(StyleRule.MatchType.DEFAULT);
		rule.setColor(new java.awt.Color(0, 0, 0, 0));
		rule.setWidth(0.0);
		return rule;
	}

    /**
     * Builds eight bands, four above zero and four below, at 75, 50, 25 and 0 percent of maxVal
     * mirrored to negatives. Alpha rises from 205 to 235 and width from 0.4 to 1.0 toward the
     * outer bands. Order matters because getRuleForFlow takes each property from the first
     * matching rule, so the outermost threshold on each side is listed first.
     */
    public static List<StyleRule> getDiffRules(double maxVal, String attr) {
        List<StyleRule> newRules = new ArrayList<>();
        
        // Positive Diffs (Warm colors)
        newRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, maxVal * 0.75, new java.awt.Color(178, 24, 43, 235), 1.0)); // Deep Red
        newRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, maxVal * 0.50, new java.awt.Color(214, 96, 77, 225), 0.8)); // Red
        newRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, maxVal * 0.25, new java.awt.Color(244, 165, 130, 215), 0.6)); // Orange
        newRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, 0, new java.awt.Color(253, 219, 199, 205), 0.4)); // Light Orange/Pink

        // Negative Diffs (Cool colors)
        newRules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, -maxVal * 0.75, new java.awt.Color(33, 102, 172, 235), 1.0)); // Deep Blue
        newRules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, -maxVal * 0.50, new java.awt.Color(67, 147, 195, 225), 0.8)); // Blue
        newRules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, -maxVal * 0.25, new java.awt.Color(146, 197, 222, 215), 0.6)); // Light Blue
        newRules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, 0, new java.awt.Color(209, 229, 240, 205), 0.4)); // Faint Blue

        // Appended last so it only supplies properties that no earlier matching rule set.
        newRules.add(createDefaultRule());
        return newRules;
    }

    private static StyleRule createRule(String attr, StyleRule.MatchType type, double val, java.awt.Color color, double width) {
        StyleRule rule = new StyleRule();
        rule.setAttributeName(attr);
        rule.setMatchType(type);
        // Rounds away from zero to a whole number: maxVal 30 gives 22.5, stored as "23", and
        // -22.5, stored as "-23".
        rule.setMatchValue(String.valueOf(val >= 0 ? (long) Math.ceil(val) : (long) Math.floor(val)));
        rule.setColor(color);
        rule.setWidth(width);
        return rule;
    }
}
