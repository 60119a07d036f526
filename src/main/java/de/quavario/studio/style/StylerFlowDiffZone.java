/*
 * Resolves the fill, stroke, visibility and label style of each zone in a flow comparison from
 * ordered StyleRule threshold bands. New instances use diff bands from getDiffRules with a maximum
 * of 500. getRuleForZone composes each property group from the first matching rule that sets it,
 * fills unset groups with light gray fill and gray stroke, and caches the result per zone
 * instance. setRules and applyGeneratedRules both replace the list through applyRules and clear
 * the cache. Only setRules marks the styler as customized, and that flag is serialized with the
 * rules.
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

public class StylerFlowDiffZone implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<StyleRule> rules = new ArrayList<>();
	/**
	 * Keyed by identity and transient, so it is null after deserialization and results stay
	 * uncached until invalidateCache recreates it.
	 */
	private transient Map<FlowComparisonManager.DiffZone, StyleRule> ruleCache = new IdentityHashMap<FlowComparisonManager.DiffZone, StyleRule>();

    public StylerFlowDiffZone() {
        if (rules.isEmpty()) {
            // With maxVal 500 the thresholds are 375, 250, 125 and 0, mirrored to -375, -250, -125
            // and 0.
            rules.addAll(getDiffRules(500, "diff"));
        }
    }

	public List<StyleRule> getRules() {
		return new ArrayList<StyleRule>(rules);
	}

    /**
     * applyGeneratedRules replaces the rules without touching this flag, so it stays true once
     * setRules has run.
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
        // Each given rule is replaced by a new StyleRule built from it, so later changes to the
        // caller's list itself do not reach this styler.
        this.rules = new ArrayList<StyleRule>();
        for (StyleRule rule : rules) {
            this.rules.add(new StyleRule(rule));
        }
        invalidateCache();
    }
	
	public void invalidateCache() {
		if (ruleCache == null) ruleCache = new IdentityHashMap<FlowComparisonManager.DiffZone, StyleRule>();
		ruleCache.clear();
	}

	/**
	 * The cache is keyed by zone only, so a call with another panel reuses the earlier result
	 * until invalidateCache.
	 */
	public StyleRule getRuleForZone(FlowComparisonManager.DiffZone zone, QuavaRioPanel studioPanel) {
		if (ruleCache != null) {
			StyleRule cachedRule = ruleCache.get(zone);
			if (cachedRule != null) return cachedRule;
		}
		
		if (rules.isEmpty()) {
			// An empty list gets the transparent default rule stored into it, and that instance is
			// returned without composition.
			StyleRule defaultRule = createDefaultRule();
			rules.add(defaultRule);
			if (ruleCache != null) ruleCache.put(zone, defaultRule);
			return defaultRule;
		}
		
		StyleRule composedRule = new StyleRule();
		composedRule.setColor(null);
		composedRule.setWidth(null);
		composedRule.setVisible(null);
		composedRule.setShowLabel(null);
		composedRule.setStrokeColor(null);
		// Stroke width is only copied together with a stroke color from the same rule, so it
		// starts at 0.0.
		composedRule.setStrokeWidth(0.0);
		
		boolean colorSet = false;
		boolean strokeSet = false;
		boolean labelSet = false;
		boolean visibilitySet = false;

		for (StyleRule rule : rules) {
			// Width is not tracked for zones and stays null in the result.
			if (colorSet && strokeSet && labelSet && visibilitySet) break;
			
			if (rule.matches(zone, studioPanel)) {
				if (!visibilitySet && rule.getVisible() != null) {
					composedRule.setVisible(rule.getVisible());
					visibilitySet = true;
					// A hiding rule ends the walk, so the fill and stroke fallbacks below apply
					// unless this rule already set them.
					if (Boolean.FALSE.equals(rule.getVisible())) break;
				}
				
				if (!colorSet && rule.getColor() != null) {
					composedRule.setColor(rule.getColor());
					colorSet = true;
				}
				
				if (!strokeSet && rule.getStrokeColor() != null) {
					composedRule.setStrokeColor(rule.getStrokeColor());
					composedRule.setStrokeWidth(rule.getStrokeWidth());
					strokeSet = true;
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
		
		// These fallbacks differ from createDefaultRule: an unmatched zone gets light gray fill
		// and a gray 1.0 stroke, while a zone matched only by the default rule gets a transparent
		// fill and stroke.
		if (composedRule.getColor() == null) composedRule.setColor(java.awt.Color.LIGHT_GRAY);
		if (composedRule.getStrokeColor() == null) {
			composedRule.setStrokeColor(java.awt.Color.GRAY);
			composedRule.setStrokeWidth(1.0);
		}
		if (composedRule.getVisible() == null) composedRule.setVisible(false); // Default invisible
		
		if (ruleCache != null) ruleCache.put(zone, composedRule);
		return composedRule;
	}
	
	/**
	 * Sets no visibility, so a zone matched only by this rule ends up hidden through the
	 * composer's fallback.
	 */
	public static StyleRule createDefaultRule() {
		StyleRule rule = new StyleRule();
		rule.setMatchType(StyleRule.MatchType.DEFAULT);
		rule.setColor(new java.awt.Color(0, 0, 0, 0));
        rule.setStrokeColor(new java.awt.Color(0, 0, 0, 0));
        rule.setStrokeWidth(0.0);
        rule.setWidth(null);
		return rule;
	}

    public static List<StyleRule> getDiffRules(double maxVal, String attr) {
        List<StyleRule> newRules = new ArrayList<>();
        
        // Stroke width for the six outer bands; the two bands nearest zero use 0.5 instead.
        double borderW = 1.0;

        // Positive Diffs (Warm colors)
        newRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, maxVal * 0.75, new java.awt.Color(178, 24, 43, 220), new java.awt.Color(103, 0, 31), borderW)); // Deep Red
        newRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, maxVal * 0.50, new java.awt.Color(214, 96, 77, 200), new java.awt.Color(140, 40, 40), borderW)); // Red
        newRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, maxVal * 0.25, new java.awt.Color(244, 165, 130, 180), new java.awt.Color(180, 100, 80), borderW)); // Orange
        newRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, 0, new java.awt.Color(253, 219, 199, 150), new java.awt.Color(200, 160, 150), 0.5)); // Light Orange/Pink

        // Negative Diffs (Cool colors)
        newRules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, -maxVal * 0.75, new java.awt.Color(33, 102, 172, 220), new java.awt.Color(5, 48, 97), borderW)); // Deep Blue
        newRules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, -maxVal * 0.50, new java.awt.Color(67, 147, 195, 200), new java.awt.Color(30, 90, 140), borderW)); // Blue
        newRules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, -maxVal * 0.25, new java.awt.Color(146, 197, 222, 180), new java.awt.Color(80, 140, 180), borderW)); // Light Blue
        newRules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, 0, new java.awt.Color(209, 229, 240, 150), new java.awt.Color(150, 180, 200), 0.5)); // Faint Blue

        // Last in the list, so it only supplies groups no earlier matching rule set.
        newRules.add(createDefaultRule());
        return newRules;
    }

    private static StyleRule createRule(String attr, StyleRule.MatchType type, double val, java.awt.Color fill, java.awt.Color stroke, double strokeW) {
        StyleRule rule = new StyleRule();
        rule.setAttributeName(attr);
        rule.setMatchType(type);
        // Rounds away from zero to a whole number: maxVal 30 gives 22.5, stored as "23", and
        // -22.5, stored as "-23".
        rule.setMatchValue(String.valueOf(val >= 0 ? (long) Math.ceil(val) : (long) Math.floor(val)));
        rule.setColor(fill);
        rule.setStrokeColor(stroke);
        rule.setStrokeWidth(strokeW);
        // Width stays null so zone rules never carry a width.
        rule.setWidth(null);
        return rule;
    }
}
