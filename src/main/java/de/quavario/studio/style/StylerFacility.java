/*
 * Resolves the display style of each facility from an ordered list of StyleRule objects and caches
 * the result per facility instance. getRuleForFacility takes visibility, color, width, shape and
 * label settings each from the first matching rule that provides them, and then applies fallbacks
 * for anything left unset. New instances hold only the rule from createDefaultRule. setRules
 * replaces the list with new StyleRule objects built from the given ones and clears the cache.
 */
package de.quavario.studio.style;

import de.quavario.simInfra.population.Facility;
import de.quavario.studio.QuavaRioPanel;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class StylerFacility implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<StyleRule> rules = new ArrayList<>();
	/**
	 * Identity-keyed and transient, so it is null after deserialization and lookups skip caching
	 * until invalidateCache recreates it.
	 */
	private transient Map<Facility, StyleRule> ruleCache = new IdentityHashMap<Facility, StyleRule>();

    public StylerFacility() {
        if (rules.isEmpty()) {
            rules.add(createDefaultRule());
        }
    }

	public List<StyleRule> getRules() {
		return new ArrayList<StyleRule>(rules);
	}
	
	public void setRules(List<StyleRule> rules) {
		this.rules = new ArrayList<StyleRule>();
		for (StyleRule rule : rules) {
			this.rules.add(new StyleRule(rule));
		}
		invalidateCache();
	}
	
	public void invalidateCache() {
		if (ruleCache == null) ruleCache = new IdentityHashMap<Facility, StyleRule>();
		ruleCache.clear();
	}

	public StyleRule getRuleForFacility(Facility facility, QuavaRioPanel studioPanel) {
		if (ruleCache != null) {
			StyleRule cachedRule = ruleCache.get(facility);
			// The key ignores studioPanel, so a cached result is reused for any panel until
			// invalidateCache runs.
			if (cachedRule != null) return cachedRule;
		}
		
		if (rules.isEmpty()) {
			// An empty list gets a default rule stored back into it; that stored instance is
			// returned without composition.
			StyleRule defaultRule = createDefaultRule();
			rules.add(defaultRule);
			if (ruleCache != null) ruleCache.put(facility, defaultRule);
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

		for (StyleRule rule : rules) {
			// Unlike the zone stylers, width and shape are tracked too, so the walk ends early
			// only once all five groups are set.
			if (colorSet && widthSet && shapeSet && labelSet && visibilitySet) break;
			
			if (rule.matches(facility, studioPanel)) {
				if (!visibilitySet && rule.getVisible() != null) {
					composedRule.setVisible(rule.getVisible());
					visibilitySet = true;
					// A hiding rule stops the walk, so color, width and shape come from the
					// fallbacks below unless this same rule supplied them first.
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
				if (!shapeSet && rule.getShape() != null) {
					composedRule.setShape(rule.getShape());
					shapeSet = true;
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
		
		// The fallbacks use the same color, width and shape as createDefaultRule, but the result
		// stays hidden when no matching rule sets visibility.
		if (composedRule.getColor() == null) composedRule.setColor(new java.awt.Color(128, 0, 128));
		if (composedRule.getWidth() == null) composedRule.setWidth(1.0);
		if (composedRule.getShape() == null) composedRule.setShape(StyleRule.ShapeType.SQUARE);
		if (composedRule.getVisible() == null) composedRule.setVisible(false); // Default invisible
		
		if (ruleCache != null) ruleCache.put(facility, composedRule);
		return composedRule;
	}
	
	/**
	 * Sets no visibility or label values, so a composed result only gets those from other matching
	 * rules.
	 */
	public static StyleRule createDefaultRule() {
		StyleRule defaultRule = new StyleRule();
		defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
		defaultRule.setColor(new java.awt.Color(128, 0, 128));
		defaultRule.setShape(StyleRule.ShapeType.SQUARE);
		defaultRule.setWidth(1.0);
		return defaultRule;
	}
}
