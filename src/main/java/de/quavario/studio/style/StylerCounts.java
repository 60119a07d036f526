package de.quavario.studio.style;

import de.quavario.simInfra.countstations.CountStation;
import de.quavario.studio.QuavaRioPanel;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold a list of StyleRules as well as methods concerning the
 * (meaningful) application of the rules.
 *
 */
public class StylerCounts implements Serializable {

	private static final long serialVersionUID = 1L;

	// Persistent list of rules for styling
	private List<StyleRule> rules;

	// Note: No rule cache for counts - rules are evaluated dynamically

	/**
	 * Constructor for count station styling rules.
	 */
	public StylerCounts() {
		rules = new ArrayList<>();

		// Add some default rules when initialized
		if (rules.isEmpty()) {
			// The list was just created, so this branch always runs here.
			rules.addAll(getAbsoluteCountsDefaultRules());
		}
	}

	/**
	 * Composes a StyleRule for a given count station, respecting rule order.
	 * For each style attribute (visibility, color, width, shape, label), the
	 * first matching rule that sets it wins. A matching rule that sets
	 * visibility to false stops the evaluation. Unset attributes get fallback
	 * values.
	 *
	 * @param count the CountStation to find the style for
	 * @param panel the panel passed on to the rule matching
	 * @return the composed StyleRule, or a default fallback if no rules exist
	 */
	public StyleRule getRuleForCount(CountStation count, QuavaRioPanel panel) {
		// If no rules exist, add the default rule
		if (rules.isEmpty()) {
			// The default rule is added to the list permanently and returned unchanged, so the
			// fallbacks below, including visible = false, are not applied.
			StyleRule defaultRule = createDefaultRule();
			rules.add(defaultRule);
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
			if (colorSet && widthSet && shapeSet && labelSet && visibleSet) {
				break;
			}
			// Unlike the activity styler, nothing is cached. Each call re-evaluates all rules
			// against the station and panel.
			if (rule.matches(count, panel)) {
				if (!visibleSet && rule.getVisible() != null) {
					composedStyle.setVisible(rule.getVisible());
					visibleSet = true;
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
				// All label settings are copied as one group from the first matching rule whose
				// showLabel is non-null. Rules built by createRule with showLabel false leave it
				// null, so a later rule can still supply the label.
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
			// These fallbacks match createDefaultRule() for counts: gray with alpha 100 and width
			// 0.5. They differ from the activity styler's blue and 1.0.
			composedStyle.setColor(new Color(128, 128, 128, 100)); // Semi-transparent gray
		}
		if (composedStyle.getWidth() == null) {
			composedStyle.setWidth(0.5);
		}
		if (composedStyle.getShape() == null) {
			composedStyle.setShape(StyleRule.ShapeType.SQUARE);
		}
		if (composedStyle.getVisible() == null) {
			// None of the default rule sets sets visibility. A station is hidden unless some
			// matching rule explicitly sets visible to true.
			composedStyle.setVisible(false);
		}
		return composedStyle;
	}


	/**
	 * Gets (a copy of) the list of StyleRules
	 */
	public List<StyleRule> getRules() {
		return new ArrayList<>(rules);
	}

	/**
	 * Sets (a copy of) the list of StyleRules.
	 */
	public void setRules(List<StyleRule> rules) {
		// A null argument throws here. With no cache, the new rules take effect on the next
		// getRuleForCount call.
		this.rules = new ArrayList<>();
		for (StyleRule rule : rules) {
			this.rules.add(new StyleRule(rule));
		}
		
		// Note: No cache to invalidate for count rules (evaluated dynamically)
	}

	/**
	 * Returns a list of default StyleRules for ABSOLUTE count station styling,
	 * targeting count:car:volumes.
	 *
	 * Hierarchy:
	 * 1. Very High Traffic: > 4000
	 * 2. High Traffic: 3000 - 4000
	 * 3. Medium-High Traffic: 1500 - 3000
	 * 4. Medium Traffic: 800 - 1500
	 * 5. Low Traffic: 100 - 800
	 * 6. Very Low Traffic (default): otherwise
	 *
	 * @return a list of StyleRules for absolute count styling
	 */
	public static List<StyleRule> getAbsoluteCountsDefaultRules() {
		// The thresholds must stay in descending order. For example, a volume of 3500 matches
		// >3000, >1500, >800, >100 and the default rule. The first match, >3000, supplies red at
		// width 2.5. In ascending order, every volume above 100 would get the light blue tier.
		List<StyleRule> defaultRules = new ArrayList<>();
		final String attr = "count:car:volumes"; // TODO define constant instead

		// Very High Traffic (Major Motorways / Metropolitan Ring Roads): > 4000
		// Dark Red
		defaultRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "4000",
				new Color(139, 0, 0, 200), StyleRule.ShapeType.SQUARE, 3.0, false));

		// High Traffic (Major Arteries / Intercity Roads): 3000 - 4000
		// Red
		defaultRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "3000",
				new Color(255, 0, 0, 180), StyleRule.ShapeType.SQUARE, 2.5, false));

		// Medium-High Traffic (Main Roads / Avenues): 1500 - 3000
		// Orange
		defaultRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "1500",
				new Color(255, 140, 0, 180), StyleRule.ShapeType.SQUARE, 2.0, false));

		// Medium Traffic (Secondary Roads / Connecting Roads): 800 - 1500
		// Yellow-Orange
		defaultRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "800",
				new Color(255, 215, 0, 180), StyleRule.ShapeType.SQUARE, 1.5, false));

		// Low Traffic (Local Access Roads / Service Roads): 100 - 800
		// Light Blue
		defaultRules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "100",
				new Color(100, 149, 237, 180), StyleRule.ShapeType.SQUARE, 1.0, false));

		// Very Low Traffic (Residential / Minimal Traffic): < 100
		// Gray - Default Match
		StyleRule defaultRule = new StyleRule();
		// The DEFAULT rule comes last, so it fills only attributes that no threshold rule set. For
		// volumes of 100 or less it supplies gray at 0.5.
		defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
		defaultRule.setColor(new Color(128, 128, 128, 100));
		defaultRule.setShape(StyleRule.ShapeType.SQUARE);
		defaultRule.setWidth(0.5);
		defaultRules.add(defaultRule);

		return defaultRules;
	}

	/**
	 * Returns default StyleRules for the absolute difference between simulated
	 * and counted volumes (abs_diff_sim_minus_count:volume_hour).
	 *
	 * @return the default rules for absolute difference styling
	 */
	public static List<StyleRule> getCountSimComparisonDefaultRules() {

		// Positive and negative rules are interleaved; a value can match only one sign's rules.
		// Within each sign, larger magnitudes come first. For example, -700 matches <-500 and
		// <-50, and <-500 wins: red minus at 2.2 with a label. Only the >500 and <-500 tiers and
		// beyond show labels.
		List<StyleRule> comparisonDefaultRules = new ArrayList<>();

		// Red nuances for large deviations (beyond +/-1000 and +/-500), green for moderate deviations (beyond +/-50)
		final String attr1 = "abs_diff_sim_minus_count:volume_hour"; // TODO define constant instead

		Color colorRedExtreme = new Color(139, 0, 0, 220);		// Dark Red -- for extremely high deviations (>1000)
		Color colorRedHigh = new Color(255, 0, 0, 200);			// Red -- for high deviations (>500)
		Color colorGreenModerate = new Color(60, 179, 113, 180);// Medium Sea Green -- for moderate deviations (>50)
		Color colorGreenGood = new Color(34, 139, 34, 150);		// Darker Green -- for deviations around 0

		// Extreme positive deviation
		// Dark red plus, size 3.0, label
		comparisonDefaultRules.add(createRule(attr1, StyleRule.MatchType.GREATER_THAN, "1000",
				colorRedExtreme, StyleRule.ShapeType.PLUS, 3.0, true));

		// Extreme negative deviation
		// Dark red minus, size 3.0, label
		comparisonDefaultRules.add(createRule(attr1, StyleRule.MatchType.LESS_THAN, "-1000",
				colorRedExtreme, StyleRule.ShapeType.MINUS, 3.0, true));

		// Severe positive deviation
		// Red plus, size 2.2, label
		comparisonDefaultRules.add(createRule(attr1, StyleRule.MatchType.GREATER_THAN, "500",
				colorRedHigh, StyleRule.ShapeType.PLUS, 2.2, true));

		// Severe negative deviation
		// Red minus, size 2.2, label
		comparisonDefaultRules.add(createRule(attr1, StyleRule.MatchType.LESS_THAN, "-500",
				colorRedHigh, StyleRule.ShapeType.MINUS, 2.2, true));

		// Considerable positive deviation
		// Medium Sea Green plus, size 1.8, no label
		comparisonDefaultRules.add(createRule(attr1, StyleRule.MatchType.GREATER_THAN, "50",
				colorGreenModerate, StyleRule.ShapeType.PLUS, 1.8, false));

		// Considerable negative deviation
		// Medium Sea Green minus, size 1.8, no label
		comparisonDefaultRules.add(createRule(attr1, StyleRule.MatchType.LESS_THAN, "-50",
				colorGreenModerate, StyleRule.ShapeType.MINUS, 1.8, false));

		// Default rule: Close to 0 absolute deviation
		// darker green circle, size 2.0
		StyleRule matchRule = new StyleRule();
		// This is reached for values within ±50, which no threshold rule claims, giving a green
		// circle at 2.0.
		matchRule.setMatchType(StyleRule.MatchType.DEFAULT);
		matchRule.setColor(colorGreenGood);
		matchRule.setShape(StyleRule.ShapeType.CIRCLE);
		matchRule.setWidth(2.0);
		comparisonDefaultRules.add(matchRule);

		return comparisonDefaultRules;
	}

	/**
	 * Returns default StyleRules for the relative difference between simulated
	 * and counted volumes (rel_diff_sim_minus_count:volume_hour).
	 *
	 * @return the default rules for relative difference styling
	 */
	public static List<StyleRule> getCountSimComparisonRelativeDefaultRules() {
		// Positive thresholds all come before negative ones, each in descending magnitude. For
		// example, 0.3 matches >0.25, >0.1 and >0.01, and >0.25 wins: crimson plus at 2.5. The
		// negative side is asymmetric: below -0.5 already takes the extreme color, while the
		// positive side needs more than 1.0.
		List<StyleRule> comparisonRuleDefaults = new ArrayList<>();
		final String attr2 = "rel_diff_sim_minus_count:volume_hour"; // TODO define constant instead

		// Define colors for extreme, high, medium, and good deviations
		Color colorRedExtreme = new Color(139, 0, 0, 220);        // Dark Red -- for extremely high deviations (>1.0 or <-0.5)
		Color colorRedHigh = new Color(210, 0, 0, 200);               // Red -- for high deviations (>0.5)
		Color colorRedModerate = new Color(220, 20, 60, 180);                // Crimson
		Color colorGreenSlight = new Color(60, 179, 113, 180);                 // Slightly lighter Green
		Color colorGreenGood = new Color(34, 139, 34, 150);              // Darker Green -- for deviations around 0

		// Positive deviations
		// Extremely high positive deviation (>1.0)
		// dark red plus, size 3.5, label
		comparisonRuleDefaults.add(createRule(
				attr2, StyleRule.MatchType.GREATER_THAN, "1.0",colorRedExtreme, StyleRule.ShapeType.PLUS, 3.5, true));

		// High positive deviation (>0.5)
		// Red plus, size 3.0, label
		comparisonRuleDefaults.add(createRule(
				attr2, StyleRule.MatchType.GREATER_THAN, "0.5", colorRedHigh, StyleRule.ShapeType.PLUS, 3.0, true));

		// Moderate positive deviation (>0.25)
		// Crimson plus, size 2.5
		comparisonRuleDefaults.add(createRule(
			attr2, StyleRule.MatchType.GREATER_THAN, "0.25", colorRedModerate, StyleRule.ShapeType.PLUS, 2.5, false));
		
		// Low positive deviation (>0.1)
		// Crimson plus, size 2.0
		comparisonRuleDefaults.add(createRule(
				attr2, StyleRule.MatchType.GREATER_THAN, "0.1", colorRedModerate, StyleRule.ShapeType.PLUS, 2.0, false));
		
		// Minimal positive deviation (>0.01)
		comparisonRuleDefaults.add(createRule(
				attr2, StyleRule.MatchType.GREATER_THAN, "0.01", colorGreenSlight, StyleRule.ShapeType.PLUS, 1.5, false));

		// Negative deviations
		// High negative deviation (<-0.5)
		// dark red minus, size 3.0, label
		comparisonRuleDefaults.add(createRule(
				attr2, StyleRule.MatchType.LESS_THAN, "-0.5", colorRedExtreme, StyleRule.ShapeType.MINUS, 3.0, true));

		// Moderate negative deviation (<-0.25)
		// Crimson minus, size 2.5
		comparisonRuleDefaults.add(createRule(
				attr2, StyleRule.MatchType.LESS_THAN, "-0.25", colorRedModerate, StyleRule.ShapeType.MINUS, 2.5, false));

		// Low negative deviation (<-0.1)
		// Crimson minus, size 2.0
		comparisonRuleDefaults.add(createRule(
				attr2, StyleRule.MatchType.LESS_THAN, "-0.1", colorRedModerate, StyleRule.ShapeType.MINUS, 2.0, false));

		// Minimal negative deviation (<-0.01)
		comparisonRuleDefaults.add(createRule(
				attr2, StyleRule.MatchType.LESS_THAN, "-0.01", colorGreenSlight, StyleRule.ShapeType.MINUS, 1.5, false));

		// Default rule: Close to 0 relative deviation
		// darker green circle, size 2.5
		StyleRule matchRule = new StyleRule();
		// This covers relative deviations within ±0.01, giving a green circle at 2.5.
		matchRule.setMatchType(StyleRule.MatchType.DEFAULT);
		matchRule.setColor(colorGreenGood);
		matchRule.setShape(StyleRule.ShapeType.CIRCLE);
		matchRule.setWidth(2.5);
		comparisonRuleDefaults.add(matchRule);
		
		return comparisonRuleDefaults;
	}

	/**
	 * Creates a default fallback StyleRule.
	 *
	 * @return a new StyleRule with DEFAULT matchType
	 */
	public static StyleRule createDefaultRule() {
		StyleRule defaultRule = new StyleRule();
		defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
		defaultRule.setColor(new Color(128, 128, 128, 100)); // Semi-transparent gray
		defaultRule.setShape(StyleRule.ShapeType.SQUARE);
		defaultRule.setWidth(0.5);
		return defaultRule;
	}

	/**
	 * Helper method to create a StyleRule with all parameters set at once.
	 *
	 * @param attr the attribute name to match
	 * @param matchType the type of match operation
	 * @param matchVal the value to match against
	 * @param c the color for the style
	 * @param shape the shape type for the style
	 * @param width the width/size for the style
	 * @param showLabel whether to show a label
	 * @return a new StyleRule configured with the given parameters
	 */
	private static StyleRule createRule(String attr, StyleRule.MatchType matchType, String matchVal, Color c,
										StyleRule.ShapeType shape, double width, boolean showLabel) {
		StyleRule rule = new StyleRule();
		rule.setAttributeName(attr);
		rule.setMatchType(matchType);
		rule.setMatchValue(matchVal);
		rule.setColor(c);
		rule.setShape(shape);
		rule.setWidth(width);
		// When showLabel is false, the label fields are left unset rather than set to false, so
		// composition treats this rule as having no label opinion.
		if (showLabel) {
			rule.setLabelAttributeName(attr);
			rule.setShowLabel(true);
		}
		return rule;
	}

}
