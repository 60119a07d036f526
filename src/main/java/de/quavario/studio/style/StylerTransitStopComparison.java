/*
 * Supplies rule presets for styling stop differences, in parallel with the route presets but typed
 * on StopDiff. defaultRules returns the category preset, and getRuleForStop passes a stop straight
 * to the inherited getRuleFor. Unlike the route styler, supportsShapes answers true. Each static
 * factory builds a new list every call.
 */
package de.quavario.studio.style;

import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;

import java.util.ArrayList;
import java.util.List;

public class StylerTransitStopComparison
		extends StylerTransitComparison<TransitComparisonManager.StopDiff> {

	private static final long serialVersionUID = 1L;

	@Override
	protected List<StyleRule> defaultRules() {
		return byCategory();
	}

	@Override
	public boolean supportsShapes() {
		return true;
	}

	public StyleRule getRuleForStop(
			TransitComparisonManager.StopDiff stop,
			QuavaRioPanel panel) {
		return getRuleFor(stop, panel);
	}

	/**
	 * The stop categories POSITION, LINK_REFERENCE, SERVICE and NAME take the place of the
	 * route-level ones. Widths run from 1.6 for presence changes down to 0.7 for the closing
	 * identical entry.
	 */
	public static List<StyleRule> byCategory() {
		List<StyleRule> rules = new ArrayList<StyleRule>();
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.ONLY_IN_B.toString(),
				COLOR_ONLY_IN_B, 1.6));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.ONLY_IN_A.toString(),
				COLOR_ONLY_IN_A, 1.6));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.POSITION.toString(),
				COLOR_POSITION, 1.4));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.LINK_REFERENCE.toString(),
				COLOR_LINK_REFERENCE, 1.4));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.SERVICE.toString(),
				COLOR_SERVICE, 1.4));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.NAME.toString(),
				COLOR_NAME, 1.2));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.ATTRIBUTES.toString(),
				COLOR_ATTRIBUTES, 1.2));
		rules.add(defaultRule(COLOR_IDENTICAL, 0.7));
		return rules;
	}

	public static List<StyleRule> byServiceChange() {
		List<StyleRule> rules = new ArrayList<StyleRule>();
		// Stop presets use narrower presence widths than the route presets, 1.6 against 2.0. The
		// identical entry is wider, at 0.7 here and 0.9 in byPresence.
		rules.add(rule("status", "B only", COLOR_ONLY_IN_B, 1.6));
		rules.add(rule("status", "A only", COLOR_ONLY_IN_A, 1.6));
		rules.add(rule("service_changed", "true", COLOR_SERVICE, 1.5));
		rules.add(rule("changed", "true", COLOR_CHANGED, 1.2));
		rules.add(defaultRule(COLOR_IDENTICAL, 0.7));
		return rules;
	}

	public static List<StyleRule> byPresence() {
		List<StyleRule> rules = new ArrayList<StyleRule>();
		rules.add(rule("status", "B only", COLOR_ONLY_IN_B, 1.6));
		rules.add(rule("status", "A only", COLOR_ONLY_IN_A, 1.6));
		rules.add(defaultRule(COLOR_IDENTICAL, 0.9));
		return rules;
	}
}
