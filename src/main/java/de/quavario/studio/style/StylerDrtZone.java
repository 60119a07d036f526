/*
 * Resolves the display style of each DRT zone from an ordered list of StyleRule objects.
 * getRuleForZone walks the rules and takes each property group (visibility, fill color, stroke,
 * label) from the first matching rule that sets it. It fills any group left unset with a fallback
 * and caches the composed result per zone instance. New instances start from the density rules
 * StylerTripZone builds for "count" with a maximum of 500. setRules replaces the list and clears
 * the cache, so edits take effect on the next lookup.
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

public class StylerDrtZone implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<StyleRule> rules = new ArrayList<>();
	/**
	 * Keyed by object identity, so two equal but distinct zones get separate entries. Being
	 * transient, it is null after deserialization; lookups then skip caching until invalidateCache
	 * recreates it.
	 */
	private transient Map<DrtLegsLayerManager.DrtZone, StyleRule> ruleCache = new IdentityHashMap<DrtLegsLayerManager.DrtZone, StyleRule>();

    public StylerDrtZone() {
        // Always true here because the field initializer has just run, so every new instance
        // starts with the density rules.
        if (rules.isEmpty()) {
            rules.addAll(getDensityRules(500, "count"));
        }
    }

	public List<StyleRule> getRules() {
		// Copies the list but not the rules in it, so editing a returned rule changes this styler
		// without clearing the cache.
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
		if (ruleCache == null) ruleCache = new IdentityHashMap<DrtLegsLayerManager.DrtZone, StyleRule>();
		ruleCache.clear();
	}

	public StyleRule getRuleForZone(DrtLegsLayerManager.DrtZone zone, QuavaRioPanel studioPanel) {
		// The key is the zone alone, so a later call with a different panel still gets the earlier
		// result until invalidateCache runs.
		if (ruleCache != null) {
			StyleRule cachedRule = ruleCache.get(zone);
			if (cachedRule != null) return cachedRule;
		}
		
		if (rules.isEmpty()) {
			// With an empty list, a default rule is stored and returned uncomposed; the caller
			// holds the stored instance itself.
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
		// Stroke width only counts together with a stroke color; both are copied as a pair below.
		composedRule.setStrokeWidth(0.0);
		
		boolean colorSet = false;
		boolean strokeSet = false;
		boolean labelSet = false;
		boolean visibilitySet = false;

		for (StyleRule rule : rules) {
			// Width is not tracked for zones, so it stays null in the result.
			if (colorSet && strokeSet && labelSet && visibilitySet) break;
			
			if (rule.matches(zone, studioPanel)) {
				if (!visibilitySet && rule.getVisible() != null) {
					composedRule.setVisible(rule.getVisible());
					visibilitySet = true;
					// A matching rule that hides the zone ends the walk at once, so color and
					// stroke fall back to the defaults below.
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
		
		if (composedRule.getColor() == null) composedRule.setColor(Color.LIGHT_GRAY);
		if (composedRule.getStrokeColor() == null) {
			composedRule.setStrokeColor(Color.GRAY);
			composedRule.setStrokeWidth(1.0);
		}
		if (composedRule.getVisible() == null) composedRule.setVisible(false); // Default invisible
		
		if (ruleCache != null) ruleCache.put(zone, composedRule);
		return composedRule;
	}
	
	public static StyleRule createDefaultRule() {
		StyleRule rule = new StyleRule();
		rule.setMatchType(StyleRule.MatchType.DEFAULT);
		rule.setColor(Color.LIGHT_GRAY);
        rule.setStrokeColor(Color.GRAY);
        rule.setStrokeWidth(1.0);
        rule.setWidth(null); // Default has no width
		return rule;
	}

    public static List<StyleRule> getDensityRules(double maxVal, String attr) {
        return StylerTripZone.getDensityRules(maxVal, attr);
    }
}
