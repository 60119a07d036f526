/*
 * Works out how each network link is drawn by walking an ordered list of style rules and merging,
 * for visibility, color, width and the label settings, the first value that a matching rule
 * supplies into one composed rule per link. Composed results are memoized per link instance in a
 * transient map, which invalidateCache and setRules clear, and getColor and getWidth read through
 * it. Static factories build preset rule lists, each ending in a DEFAULT rule, which callers can
 * install with setRules.
 */
package de.quavario.studio.style;

import de.quavario.simInfra.network.Link;
import de.quavario.studio.QuavaRioPanel;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Coordinator for link styling rules. Handles rule composition, priority,
 * and caching.
 */
public class StylerLink implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<StyleRule> rules = new ArrayList<>();
	/**
	 * Keyed by object identity, not equals. Being transient, it is null after deserialization
	 * until invalidateCache recreates it, and getRuleForLink neither reads nor fills it while it
	 * is null.
	 */
	private transient Map<Link, StyleRule> ruleCache = new IdentityHashMap<>();

	public StylerLink() {
		// Field initializers run before this body, so the list is empty here and the single
		// default rule is installed.
		if (rules.isEmpty()) {
			rules.addAll(getDefaultAllBlue());
		}
	}

	public void invalidateCache() {
		if (ruleCache == null)
			ruleCache = new IdentityHashMap<>();
		ruleCache.clear();
	}

	public List<StyleRule> getRules() {
		// Returns a new list holding the same rule instances, so reordering it leaves this styler
		// unchanged, but editing a returned rule changes this styler's rule without clearing the
		// cache.
		return new ArrayList<>(rules);
	}

	public void setRules(List<StyleRule> rules) {
		this.rules = new ArrayList<>();
		// Each entry is rebuilt through the StyleRule constructor. A null argument throws
		// NullPointerException in this loop, after this.rules has already been replaced by the
		// empty list.
		for (StyleRule r : rules) {
			this.rules.add(new StyleRule(r));
		}
		invalidateCache();
	}

	/**
	 * Resolves the final styling for a link by composing results from all
	 * matching rules. Priority: top-to-bottom. Once an aspect (color, width) is
	 * set, it is not overridden.
	 */
	public StyleRule getRuleForLink(Link link, QuavaRioPanel panel) {
		// The cache key is the link alone, so on a hit the panel argument is ignored until the
		// cache is cleared.
		if (ruleCache != null) {
			StyleRule cached = ruleCache.get(link);
			if (cached != null)
				return cached;
		}

		// The tracked properties start as null so the fallbacks below can tell when no rule set
		// them.
		StyleRule composed = new StyleRule();
		composed.setColor(null);
		composed.setWidth(null);
		composed.setVisible(null);
		composed.setShowLabel(null);

		boolean foundColor = false;
		boolean foundWidth = false;
		boolean foundLabel = false;
		boolean foundVisibility = false;

		// Example: rule 1 matches and sets color only, rule 2 matches with width 2.0 and
		// visible=false, and rule 3 is DEFAULT. Rule 1 fixes the color, and rule 2 fixes
		// visible=false and breaks before its width is read, so the width falls back to 1.0.
		for (StyleRule rule : this.rules) {
			// Fast exit if all properties are found
			if (foundColor && foundWidth && foundLabel && foundVisibility)
				break;

			if (!rule.matches(link, panel))
				continue;

			// 1. Visibility: stop at FIRST rule with visible=false
			if (!foundVisibility && rule.getVisible() != null) {
				// Visibility is handled before color and width, so a hiding rule ends the walk
				// without contributing its own other properties.
				composed.setVisible(rule.getVisible());
				foundVisibility = true;
				if (Boolean.FALSE.equals(rule.getVisible()))
					break;
			}

			// 2. Color
			if (!foundColor && rule.getColor() != null) {
				composed.setColor(rule.getColor());
				foundColor = true;
			}

			// 3. Width
			if (!foundWidth && rule.getWidth() != null) {
				composed.setWidth(rule.getWidth());
				foundWidth = true;
			}

			// 4. Label: all label settings come from the same rule
			if (!foundLabel && rule.getShowLabel() != null) {
				composed.setShowLabel(rule.getShowLabel());
				// Label fields are copied as one block from the first matching rule with a
				// non-null showLabel, even when that value is false. showLabel gets no fallback
				// below and stays null when no rule sets it.
				composed.setLabelAttributeName(rule.getLabelAttributeName());
				composed.setLabelColor(rule.getLabelColor());
				composed.setLabelBackgroundColor(rule.getLabelBackgroundColor());
				composed.setLabelSize(rule.getLabelSize());
				composed.setLabelVerticalOffset(rule.getLabelVerticalOffset());
				composed.setLabelScaleFactor(rule.getLabelScaleFactor());
				composed.setLabelDecimals(rule.getLabelDecimals());
				foundLabel = true;
			}
		}

		// Defaults for missing properties
		if (composed.getColor() == null)
			composed.setColor(Color.GRAY);
		// A width of 1.0 leaves defaultWidth unchanged in getWidth.
		if (composed.getWidth() == null)
			composed.setWidth(1.0);
		if (composed.getVisible() == null)
			composed.setVisible(true);

		// The composed object itself is cached and returned, so repeated calls for the same link
		// hand out the same instance.
		if (ruleCache != null)
			ruleCache.put(link, composed);
		return composed;
	}

	public boolean referencesDynamicAttributes(Set<String> dynamicAttrs) {
		// Reports whether any rule's match attribute, or the label attribute of a rule whose
		// showLabel is TRUE, is in the given set. Null or empty input returns false without
		// scanning.
		if (dynamicAttrs == null || dynamicAttrs.isEmpty())
			return false;
		for (StyleRule rule : this.rules) {
			if (dynamicAttrs.contains(rule.getAttributeName()))
				return true;
			if (Boolean.TRUE.equals(rule.getShowLabel()) && dynamicAttrs.contains(rule.getLabelAttributeName()))
				return true;
		}
		return false;
	}

	public Color getColor(Link link, QuavaRioPanel panel) {
		Color c = getRuleForLink(link, panel).getColor();
		// getRuleForLink already replaces a null color with gray, so this fallback only repeats
		// that rule.
		return c != null ? c : Color.GRAY;
	}

	public float getWidth(Link link, QuavaRioPanel panel, float defaultWidth) {
		Double mult = getRuleForLink(link, panel).getWidth();
		double factor = (mult != null) ? mult : 1.0;
		// The rule width is a multiplier rather than an absolute width: a defaultWidth of 2.0f
		// with a rule width of 16.0 gives 32.0f.
		return (float) (defaultWidth * factor);
	}

	public static List<StyleRule> getDefaultAllBlue() {
		List<StyleRule> rules = new ArrayList<>();
		StyleRule r = new StyleRule();
		// The only entry is a DEFAULT rule with color and width set, and this is the list the
		// constructor installs.
		r.setMatchType(StyleRule.MatchType.DEFAULT);
		r.setColor(new Color(59, 130, 246));
		r.setWidth(1.0);
		rules.add(r);
		return rules;
	}

	public static List<StyleRule> getTransportModeRules() {
		// The mode rules set only color, and the first matching one in the order rail, pt,
		// bicycle, car decides it. Width can only come from the trailing DEFAULT rule, at 1.0.
		List<StyleRule> rules = new ArrayList<>();
		// Rail
		rules.add(createRule("modes", StyleRule.MatchType.CONTAINS, "rail", new Color(220, 20, 60), null));
		// PT (Bus, Tram, etc.)
		rules.add(createRule("modes", StyleRule.MatchType.CONTAINS, "pt", new Color(255, 140, 0), null));
		// Bicycle
		rules.add(createRule("modes", StyleRule.MatchType.CONTAINS, "bicycle", new Color(34, 139, 34), null));
		// Car
		rules.add(createRule("modes", StyleRule.MatchType.CONTAINS, "car", new Color(70, 70, 70), null));
		// Default
		StyleRule def = new StyleRule();
		def.setMatchType(StyleRule.MatchType.DEFAULT);
		def.setColor(Color.LIGHT_GRAY);
		def.setWidth(1.0);
		rules.add(def);
		return rules;
	}

	public static List<StyleRule> getVolumeRules(double maxVolume, String attribute) {
		List<StyleRule> rules = new ArrayList<>();

		Color c = new Color(0, 0, 255, 180);

		// Each threshold is ceil(maxVolume * fraction) cast to int and passed as a string. They
		// are listed from highest to lowest, so the first matching rule supplies the width. For
		// maxVolume 1234 the first is ceil(987.2) = 988 and the ninth is ceil(61.7) = 62. A NaN
		// maxVolume gives "0" for each fraction.
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.8)), c, 16.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.7)), c, 14.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.6)), c, 12.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.5)), c, 10.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.4)), c, 8.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.3)), c, 6.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.2)), c, 4.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.1)), c, 2.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.05)), c, 1.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, "0", c, 0.2));

		// Zero / Default - faint gray
		StyleRule def = new StyleRule();
		def.setMatchType(StyleRule.MatchType.DEFAULT);
		def.setColor(Color.LIGHT_GRAY);
		// Supplies color and the 0.1 width only where no earlier matching rule set them.
		def.setWidth(0.1);
		rules.add(def);

		return rules;
	}

	public static List<StyleRule> getCombinedModeAndVolumeRules(double maxVolume, String attribute) {
		List<StyleRule> rules = new ArrayList<>();

		// 1. Mode Colors (Top Priority)
		Color ptRed = new Color(220, 30, 30);
		Color railDark = new Color(139, 0, 0);
		Color carBlue = new Color(0, 100, 200);

		// The null width literal resolves to the Double overload, so these rules set color only
		// and leave width open for the volume rules below.
		rules.add(createRule("modes", StyleRule.MatchType.CONTAINS, "pt", ptRed, null));
		rules.add(createRule("modes", StyleRule.MatchType.CONTAINS, "rail", railDark, null));
		rules.add(createRule("modes", StyleRule.MatchType.CONTAINS, "car", carBlue, null));

		// 2. Volume Logic (Fallback)
		// Color is null to use base color from previous rules
		Color nullColor = null;

		// These rules carry a null color and set only width, so a link that matched a mode rule
		// keeps the mode color and gains a volume width. Without a mode match, the color comes
		// from the DEFAULT rule.
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.8)), nullColor, 16.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.7)), nullColor, 14.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.6)), nullColor, 12.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.5)), nullColor, 10.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.4)), nullColor, 8.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.3)), nullColor, 6.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.2)), nullColor, 4.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.1)), nullColor, 2.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.05)), nullColor, 1.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, "0", nullColor, 0.2));

		// Default fallback
		StyleRule def = new StyleRule();
		def.setMatchType(StyleRule.MatchType.DEFAULT);
		def.setColor(Color.LIGHT_GRAY);
		def.setWidth(0.1);
		rules.add(def);

		return rules;
	}

	public static List<StyleRule> getAssignmentVolumeRules(double maxVolume, String attribute) {
		List<StyleRule> rules = new ArrayList<>();

		// Purple for road volumes
		Color c = new Color(142, 68, 173, 200);

		// Width categories based on percentage thresholds
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.8)), c, 16.0));
		// Same thresholds and widths as getVolumeRules; only the shared color differs.
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.7)), c, 14.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.6)), c, 12.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.5)), c, 10.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.4)), c, 8.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.3)), c, 6.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.2)), c, 4.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.1)), c, 2.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, String.valueOf((int) Math.ceil(maxVolume * 0.05)), c, 1.0));
		rules.add(createRule(attribute, StyleRule.MatchType.GREATER_THAN, "0", c, 0.2));

		// Zero / Default
		StyleRule def = new StyleRule();
		def.setMatchType(StyleRule.MatchType.DEFAULT);
		def.setColor(Color.LIGHT_GRAY);
		def.setWidth(0.1);
		rules.add(def);

		return rules;
	}

	/**
	 * A null width leaves that property open for later rules during composition.
	 */
	private static StyleRule createRule(String attr, StyleRule.MatchType matchType, String matchVal, Color c, Double width) {
		StyleRule r = new StyleRule();
		r.setAttributeName(attr);
		r.setMatchType(matchType);
		r.setMatchValue(matchVal);
		r.setColor(c);
		r.setWidth(width);
		return r;
	}

	/**
	 * Calls with a double literal bind here without boxing and then delegate with the boxed value,
	 * while a null width can only reach the Double overload.
	 */
	private static StyleRule createRule(String attr, StyleRule.MatchType matchType, String matchVal, Color c, double width) {
		return createRule(attr, matchType, matchVal, c, Double.valueOf(width));
	}
}
