package de.quavario.studio.style;

import de.quavario.simInfra.DataPair;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to hold a list of StyleRules as well as methods concerning the
 * (meaningful) application of the rules.
 *
 */
public class StylerActivityPlan implements Serializable {

	private static final long serialVersionUID = 1L;

	// Persistent list of rules for styling
	private List<StyleRule> rules;

	// Cache for rule lookup by activity for performance
	private transient Map<PlanActivity, StyleRule> ruleCache;

	/**
	 * Constructor for activity plan styling rules.
	 */
	public StylerActivityPlan() {
		rules = new ArrayList<>();
		// An IdentityHashMap keys the cache by object identity, so two equal but distinct
		// PlanActivity instances get separate entries. The field is transient, so it is null after
		// deserialization until invalidateCache() recreates it.
		ruleCache = new IdentityHashMap<>();

		// Add some default rules when initialized
		if (rules.isEmpty()) {
			StyleRule leisureRule = new StyleRule();
			leisureRule.setAttributeName("type");
			leisureRule.setMatchType(StyleRule.MatchType.CONTAINS);
			leisureRule.setMatchValue("leisure");
			leisureRule.setColor(Color.GREEN);

			StyleRule workRule = new StyleRule();
			workRule.setAttributeName("type");
			workRule.setMatchType(StyleRule.MatchType.CONTAINS);
			workRule.setMatchValue("work");
			workRule.setColor(Color.RED);

			StyleRule homeRule = new StyleRule();
			homeRule.setAttributeName("type");
			homeRule.setMatchType(StyleRule.MatchType.CONTAINS);
			homeRule.setMatchValue("home");
			homeRule.setColor(Color.BLUE);

			// Order matters because the first matching rule that sets an attribute wins. The
			// DEFAULT fallback must stay last, or it would take color, shape and width before the
			// type-specific rules.
			rules.add(leisureRule);
			rules.add(workRule);
			rules.add(homeRule);

			// Add a default fallback rule that always matches
			StyleRule defaultRule = createDefaultRule();
			rules.add(defaultRule);
		}
	}

	/**
	 * Gets (a copy of) the list of StyleRules
	 */
	public List<StyleRule> getRules() {
		// Only the list is copied; the rule objects are shared. Changing one of them does not
		// clear the cache, so call invalidateCache() afterwards.
		return new ArrayList<>(rules);
	}

	/**
	 * Sets (a copy of) the list of StyleRules
	 */
	public void setRules(List<StyleRule> rules) {
		// A null argument throws here. Each rule is copied, so later edits to the caller's rules
		// do not reach this styler.
		this.rules = new ArrayList<>();
		for (StyleRule rule : rules) {
			this.rules.add(new StyleRule(rule));
		}
		// Invalidate cache when rules change
		invalidateCache();
	}

	/**
	 * Clears the rule cache. Should be called when rules change.
	 */
	public void invalidateCache() {
		// This also rebuilds the transient cache after deserialization.
		if (ruleCache == null) {
			ruleCache = new IdentityHashMap<>();
		}
		ruleCache.clear();
	}

	/**
	 * Composes a StyleRule for a given activity, respecting rule order.
	 * For each style attribute (visibility, color, width, shape, label), the
	 * first matching rule that sets it wins. A matching rule that sets
	 * visibility to false stops the evaluation. Unset attributes get fallback
	 * values. Results are cached per activity.
	 *
	 * @param person the Person whose activity to match
	 * @param activity the PlanActivity to find the style for
	 * @return the composed StyleRule, or a default fallback if no rules exist
	 */
	public StyleRule getRuleForActivity(Person person, PlanActivity activity) {
		// Try cache first
		if (ruleCache != null) {
			// The cache key is the activity alone, so a cached style is reused no matter which
			// person is passed.
			StyleRule cached = ruleCache.get(activity);
			if (cached != null) {
				return cached;
			}
		}

		// If no rules exist, add the default rule
		if (rules.isEmpty()) {
			// The default rule is added to the list permanently and returned as is, without the
			// fallbacks below being applied.
			StyleRule defaultRule = createDefaultRule();
			rules.add(defaultRule);
			if (ruleCache != null) {
				ruleCache.put(activity, defaultRule);
			}
			return defaultRule;
		}
		StyleRule composedStyle = new StyleRule();
		composedStyle.setColor(null);
		composedStyle.setWidth(null);
		composedStyle.setShape(null);
		composedStyle.setVisible(null);
		composedStyle.setShowLabel(null);
		composedStyle.setStrokeColor(null);
		boolean colorSet = false, widthSet = false, shapeSet = false, labelSet = false, visibleSet = false;
		for (StyleRule rule : rules) {
			// Stroke color is never taken from a rule, so it stays null in the result.
			if (colorSet && widthSet && shapeSet && labelSet && visibleSet) {
				break;
			}
			if (rule.matches(new DataPair<>(person, activity), null)) {
				if (!visibleSet && rule.getVisible() != null) {
					composedStyle.setVisible(rule.getVisible());
					visibleSet = true;
					// An invisible match ends composition at once, before this rule's color and
					// the later rules. Attributes still unset then get the fallbacks.
					if (Boolean.FALSE.equals(rule.getVisible())) {
						break;
					}
				}
				if (!colorSet && rule.getColor() != null) {
					composedStyle.setColor(rule.getColor());
					colorSet = true;
				}
				if (!widthSet && rule.getWidth() != null) {
					composedStyle.setWidth(rule.getWidth());
					widthSet = true;
				}
				if (!shapeSet && rule.getShape() != null) {
					composedStyle.setShape(rule.getShape());
					shapeSet = true;
				}
				if (!labelSet && rule.getShowLabel() != null) {
					composedStyle.setShowLabel(rule.getShowLabel());
					composedStyle.setLabelAttributeName(rule.getLabelAttributeName());
					composedStyle.setLabelColor(rule.getLabelColor());
					composedStyle.setLabelBackgroundColor(rule.getLabelBackgroundColor());
					composedStyle.setLabelSize(rule.getLabelSize());
					composedStyle.setLabelVerticalOffset(rule.getLabelVerticalOffset());
					composedStyle.setLabelScaleFactor(rule.getLabelScaleFactor());
					composedStyle.setLabelDecimals(rule.getLabelDecimals());
					labelSet = true;
				}
			}
		}
		if (composedStyle.getColor() == null) {
			composedStyle.setColor(Color.BLUE);
		}
		if (composedStyle.getWidth() == null) {
			composedStyle.setWidth(1.0);
		}
		if (composedStyle.getShape() == null) {
			composedStyle.setShape(StyleRule.ShapeType.SQUARE);
		}
		if (composedStyle.getVisible() == null) {
			// None of the default rules sets visibility. An activity is shown only when some
			// matching rule explicitly sets visible to true.
			composedStyle.setVisible(false);
		}
		if (ruleCache != null) {
			ruleCache.put(activity, composedStyle);
		}
		return composedStyle;
	}

	/**
	 * Creates a default fallback StyleRule.
	 *
	 * @return a new StyleRule with DEFAULT matchType
	 */
	public static StyleRule createDefaultRule() {
		StyleRule defaultRule = new StyleRule();
		defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
		defaultRule.setColor(Color.BLUE);
		defaultRule.setShape(StyleRule.ShapeType.SQUARE);
		defaultRule.setWidth(1.0);
		return defaultRule;
	}
}
