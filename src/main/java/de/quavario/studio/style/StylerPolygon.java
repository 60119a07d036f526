/*
 * Builds a polygon feature's style from an ordered rule list and caches the result per feature
 * object. getRuleForPolygon reads the rules in order and takes each property group (visibility,
 * fill color, stroke, label) from the first matching rule that sets it, then fills the gaps with
 * fixed defaults. The cache is cleared only by setRules and invalidateCache, so callers must
 * invalidate it when anything a rule matches on changes. After deserialization the transient cache
 * is null, and lookups skip caching until invalidateCache recreates it.
 */
package de.quavario.studio.style;

import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class StylerPolygon implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<StyleRule> rules = new ArrayList<>();

	/**
	 * Keyed by reference, so two distinct but equal feature objects get separate entries.
	 */
	private transient Map<PolygonLayerManager.PolygonFeature, StyleRule> ruleCache = new IdentityHashMap<>();

	public StylerPolygon() {
		if (rules.isEmpty()) {
			rules.add(createDefaultRule());
		}
	}

	public List<StyleRule> getRules() {
		return new ArrayList<>(rules);
	}

	public void setRules(List<StyleRule> rules) {
		this.rules = new ArrayList<>();
		for (StyleRule rule : rules) {
			this.rules.add(new StyleRule(rule)); // Use copy constructor
		}
		invalidateCache(); // Invalidate cache when rules change
	}

	public void invalidateCache() {
		if (this.ruleCache == null) { // Ensure ruleCache is initialized
			this.ruleCache = new IdentityHashMap<>();
		}
		this.ruleCache.clear();
	}

	/**
	 * Example: if the matching rule A sets color red and the later matching rule B sets color blue
	 * plus a stroke color, the result is red fill with B's stroke.
	 */
	public StyleRule getRuleForPolygon(PolygonLayerManager.PolygonFeature feature, QuavaRioPanel panel) {
		if (this.ruleCache != null) {
			StyleRule cachedRule = this.ruleCache.get(feature);
			if (cachedRule != null) {
				return cachedRule;
			}
		}

		// Only reachable after setRules was given an empty list; this adds a default rule to the
		// stored list and caches it.
		if (rules.isEmpty()) {
			StyleRule defaultRule = createDefaultRule();
			rules.add(defaultRule);
			if (this.ruleCache != null) {
				this.ruleCache.put(feature, defaultRule); // Cache the default
			}
			return defaultRule;
		}

		StyleRule composedRule = new StyleRule();
		composedRule.setColor(null);
		composedRule.setWidth(null);
		composedRule.setVisible(null);
		composedRule.setShowLabel(null);
		composedRule.setStrokeColor(null);
		// Overwritten when a rule supplies a stroke color, and reset to 1.0 by the fallback if
		// none does.
		composedRule.setStrokeWidth(0.0);

		boolean colorSet = false;
		boolean strokeSet = false;
		boolean labelSet = false;
		boolean visibilitySet = false;

		for (StyleRule rule : rules) {
			if (colorSet && strokeSet && labelSet && visibilitySet) {
				break;
			}

			if (rule.matches(feature, panel)) {
				if (!visibilitySet && rule.getVisible() != null) {
					composedRule.setVisible(rule.getVisible());
					visibilitySet = true;
					// Later rules are not read, but properties taken from earlier matches stay and
					// the defaults below fill the rest.
					if (Boolean.FALSE.equals(rule.getVisible())) {
						break;
					}
				}

				if (!colorSet && rule.getColor() != null) {
					composedRule.setColor(rule.getColor());
					colorSet = true;
				}

				// Stroke color and width come from the same rule; a rule with a width but no
				// stroke color adds no stroke.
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

		if (composedRule.getColor() == null) composedRule.setColor(new Color(100, 150, 255, 100));
		if (composedRule.getStrokeColor() == null) {
			composedRule.setStrokeColor(new Color(50, 50, 150, 200));
			composedRule.setStrokeWidth(1.0);
		}
		// Features whose matching rules leave visibility null are hidden.
		if (composedRule.getVisible() == null) composedRule.setVisible(false);

		if (this.ruleCache != null) {
			this.ruleCache.put(feature, composedRule);
		}
		return composedRule;
	}

	public static StyleRule createDefaultRule() {
		StyleRule defaultRule = new StyleRule();
		defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
		defaultRule.setColor(new Color(100, 150, 255, 100));
		defaultRule.setStrokeColor(new Color(50, 50, 150, 200));
		defaultRule.setStrokeWidth(1.0);
		defaultRule.setWidth(null); // width is not set in the default rule for polygons
		return defaultRule;
	}
}
