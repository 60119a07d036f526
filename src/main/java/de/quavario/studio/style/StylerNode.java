package de.quavario.studio.style;

import de.quavario.simInfra.network.Node;
import de.quavario.studio.QuavaRioPanel;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates rules for Node styling and caches the computed rule.
 * Uses an IdentityHashMap for caching, cleared when the rules change.
 */
public class StylerNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<StyleRule> rules = new ArrayList<>();

	// Cache is keyed by the Node object identity.
	// Values become stale if not invalidated when style attributes change.
	private transient Map<Node, StyleRule> ruleCache = new IdentityHashMap<>();


	/**
	 * A new instance always starts with one DEFAULT rule that paints red circles with width 1.0
	 * and no label, so a node is never styled from an empty list.
	 */
	public StylerNode() {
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
			this.rules.add(new StyleRule(rule));
		}
		invalidateCache(); // The list of rules has changed globally
	}

	public void invalidateCache() {
		if (this.ruleCache == null) { // Transient field is null after deserialization
			this.ruleCache = new IdentityHashMap<>();
		}
		this.ruleCache.clear(); // Clear all entries when the main rule set changes
	}

	/**
	 * Rules are read in list order and the first matching rule that sets a property wins it. So
	 * list the more specific rules before the catch-all DEFAULT rule.
	 */
	public StyleRule getRuleForNode(Node node, QuavaRioPanel panel) {
		if (this.ruleCache != null) {
			// The cache holds one result per Node object, not per equal node. It is cleared only
			// by setRules or invalidateCache, so a panel or attribute change that affects matching
			// leaves old results until invalidateCache is called.
			StyleRule cachedRule = this.ruleCache.get(node);
			if (cachedRule != null) {
				return cachedRule;
			}
		}

		// If not in cache or cache wasn't active, compute the rule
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

		for (StyleRule rule : this.rules) { // Use this.rules to access the instance's list
			// Stroke color is never taken from the rules here, so this early exit covers only the
			// five properties tracked below.
			if (colorSet && widthSet && shapeSet && labelSet && visibilitySet) {
				break;
			}
			if (rule.matches(node, panel)) {
				if (!visibilitySet && rule.getVisible() != null) {
					composedRule.setVisible(rule.getVisible());
					visibilitySet = true;
					// A matching rule with visible=false ends the scan. Properties it sets after
					// this point are not copied, and those taken from earlier rules stay. Later
					// defaults then fill any gaps.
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
				if (!shapeSet && rule.getShape() != null) {
					composedRule.setShape(rule.getShape());
					shapeSet = true;
				}
				// The label settings are copied as one group from the first rule that says whether
				// to show a label, so label fields from different rules are never mixed.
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

		// These fallbacks apply when no matching rule set a value. A node that no rule makes
		// visible ends up hidden (false), not shown.
		if (composedRule.getColor() == null) composedRule.setColor(Color.GRAY);
		if (composedRule.getWidth() == null) composedRule.setWidth(1.0);
		if (composedRule.getShape() == null) composedRule.setShape(StyleRule.ShapeType.CIRCLE);
		if (composedRule.getVisible() == null) composedRule.setVisible(false);


		if (this.ruleCache != null) {
			// After deserialization ruleCache is null, so results are not cached until
			// invalidateCache or setRules recreates the map.
			this.ruleCache.put(node, composedRule);
		}
		return composedRule;
	}

	public Color getColor(Node node, QuavaRioPanel panel) {
		Color c = getRuleForNode(node, panel).getColor();
		return (c != null) ? c : Color.GRAY;
	}

	/**
	 * The rule width is a multiplier on the caller's width. For example, a rule width of 3.0 with
	 * defaultWidth 2.0 gives 6.0.
	 */
	public float getWidth(Node node, QuavaRioPanel panel, float defaultWidth) {
		Double ruleWidth = getRuleForNode(node, panel).getWidth();
		return (ruleWidth != null) ? (float) (defaultWidth * ruleWidth) : defaultWidth;
	}

	public StyleRule.ShapeType getShape(Node node, QuavaRioPanel panel) {
		StyleRule.ShapeType ruleShape = getRuleForNode(node, panel).getShape();
		return (ruleShape != null) ? ruleShape : StyleRule.ShapeType.CIRCLE;
	}

	/**
	 * Checks if any of the style rules might reference a dynamic or calculated
	 * attribute based on a set of dynamic attribute names. Calculated attributes
	 * (with prefixes like "assign_", "ts_A_", "total_", etc.) are always
	 * considered dynamic.
	 *
	 * @param dynamicAttributes A set of all attribute names that are known to be
	 *                          potentially dynamic through calculation or scaling.
	 * @return true if any rule's condition or label attribute is calculated or in
	 *         the dynamicAttributes set.
	 */
	public boolean referencesDynamicAttributes(Set<String> dynamicAttributes) {
		// A null or empty set is treated as empty, so only prefixed, calculated attributes
		// count as dynamic in that case.
		if (dynamicAttributes == null || dynamicAttributes.isEmpty()) {
			dynamicAttributes = Collections.emptySet(); // No dynamic attributes are defined; only the prefix checks apply.
		}
		for (StyleRule rule : this.rules) {
			String attr = rule.getAttributeName();
			// Condition is dynamic if it's calculated or explicitly in the dynamicAttributes set.
			if (attr != null) {
				// Attributes with these prefixes count as dynamic whether or not they appear in
				// dynamicAttributes.
				if (attr.startsWith("assign_") || attr.startsWith("ts_A_") ||
						attr.startsWith("incoming_") || attr.startsWith("outgoing_") ||
						attr.startsWith("total_") || attr.startsWith("volume_") ||
						attr.startsWith("speed_") || attr.startsWith("passengers_")) {
					return true;
				}
				if (dynamicAttributes != null && dynamicAttributes.contains(attr)) {
					return true;
				}
			}

			// Check label attribute
			if (Boolean.TRUE.equals(rule.getShowLabel()) && rule.getLabelAttributeName() != null) {
				String labelAttr = rule.getLabelAttributeName();
				// Label is dynamic if it's calculated or explicitly in the set.
				if (labelAttr.startsWith("assign_") || labelAttr.startsWith("ts_A_") ||
						labelAttr.startsWith("incoming_") || labelAttr.startsWith("outgoing_") ||
						labelAttr.startsWith("total_") || labelAttr.startsWith("volume_") ||
						labelAttr.startsWith("speed_") || labelAttr.startsWith("passengers_")) {
					return true;
				}
				if (dynamicAttributes != null && dynamicAttributes.contains(labelAttr)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * These are GREATER_THAN thresholds, so the first match wins and they must stay in descending
	 * order. Otherwise every positive height would stop at "> 0". A z of exactly 0 matches neither
	 * "> 0" nor "< 0" and falls through to the DEFAULT rule, which paints gray at width 1.0.
	 */
	public static List<StyleRule> getElevationRules() {
		List<StyleRule> rules = new ArrayList<>();

		// 1. > 1000 m: Pale Cyan (#CCF9FC)
		rules.add(createRule("z", StyleRule.MatchType.GREATER_THAN, "1000", new java.awt.Color(0xCC, 0xF9, 0xFC),
				3.0));

		// 2. > 800 m: Light Gray (#CCCCCC)
		rules.add(createRule("z", StyleRule.MatchType.GREATER_THAN, "800", new java.awt.Color(0xCC, 0xCC, 0xCC), 3.0));

		// 3. > 600 m: Dark Gray (#A0A0A0)
		rules.add(createRule("z", StyleRule.MatchType.GREATER_THAN, "600", new java.awt.Color(0xA0, 0xA0, 0xA0), 3.0));

		// 4. > 400 m: Brown (#8B4513)
		rules.add(createRule("z", StyleRule.MatchType.GREATER_THAN, "400", new java.awt.Color(0x8B, 0x45, 0x13), 3.0));

		// 5. > 300 m: Peru (#CD853F)
		rules.add(createRule("z", StyleRule.MatchType.GREATER_THAN, "300", new java.awt.Color(0xCD, 0x85, 0x3F), 3.0));

		// 6. > 200 m: Sandy Brown (#F4A460)
		rules.add(createRule("z", StyleRule.MatchType.GREATER_THAN, "200", new java.awt.Color(0xF4, 0xA4, 0x60), 3.0));

		// 7. > 100 m: Gold (#FFD700)
		rules.add(createRule("z", StyleRule.MatchType.GREATER_THAN, "100", new java.awt.Color(0xFF, 0xD7, 0x00), 3.0));

		// 8. > 50 m: Yellow Green (#9ACD32)
		rules.add(createRule("z", StyleRule.MatchType.GREATER_THAN, "50", new java.awt.Color(0x9A, 0xCD, 0x32), 3.0));

		// 9. > 0 m: Forest Green (#228B22)
		rules.add(createRule("z", StyleRule.MatchType.GREATER_THAN, "0", new java.awt.Color(0x22, 0x8B, 0x22), 3.0));

		// 10. Below 0 m: Dodger Blue (#1E90FF)
		rules.add(createRule("z", StyleRule.MatchType.LESS_THAN, "0", new java.awt.Color(0x1E, 0x90, 0xFF), 3.0));

		// Default fallback
		StyleRule defaultRule = new StyleRule();
		defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
		defaultRule.setColor(Color.GRAY);
		defaultRule.setWidth(1.0);
		rules.add(defaultRule);

		return rules;
	}

	private static StyleRule createRule(String attr, StyleRule.MatchType matchType, String matchVal, Color c,
			double width) {
		StyleRule rule = new StyleRule();
		rule.setAttributeName(attr);
		rule.setMatchType(matchType);
		rule.setMatchValue(matchVal);
		rule.setColor(c);
		rule.setWidth(width);
		rule.setShape(StyleRule.ShapeType.CIRCLE);
		return rule;
	}
	/**
	 * A new StylerNode starts with this rule, and each call returns a fresh instance that callers
	 * may change.
	 */
	public static StyleRule createDefaultRule() {
		StyleRule defaultRule = new StyleRule();
		defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
		defaultRule.setColor(Color.RED);
		defaultRule.setShape(StyleRule.ShapeType.CIRCLE);
		defaultRule.setWidth(1.0);
		defaultRule.setShowLabel(false);
		return defaultRule;
	}
}
