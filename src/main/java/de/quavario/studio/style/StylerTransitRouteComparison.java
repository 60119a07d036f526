/*
 * Supplies rule presets for styling route differences from TransitComparisonManager, reusing the
 * generic comparison styler with RouteDiff as its item type. defaultRules hands the inherited code
 * the category preset, getRuleForRoute passes a RouteDiff straight to the inherited getRuleFor,
 * and supportsShapes answers false for routes. Each of the three static factories builds a fresh
 * list, so a caller may edit the result without affecting the others.
 */
package de.quavario.studio.style;

import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;

import java.util.ArrayList;
import java.util.List;

public class StylerTransitRouteComparison
		extends StylerTransitComparison<TransitComparisonManager.RouteDiff> {

	private static final long serialVersionUID = 1L;

	@Override
	protected List<StyleRule> defaultRules() {
		return byCategory();
	}

	@Override
	public boolean supportsShapes() {
		return false;
	}

	public StyleRule getRuleForRoute(
			TransitComparisonManager.RouteDiff route,
			QuavaRioPanel panel) {
		return getRuleFor(route, panel);
	}

	/**
	 * Each category is matched by the enum constant's toString form. Presence changes get width
	 * 2.0, content changes 1.6 and attribute-only changes 1.2, and the closing defaultRule entry
	 * gets the identical color at 0.6.
	 */
	public static List<StyleRule> byCategory() {
		List<StyleRule> rules = new ArrayList<StyleRule>();
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.ONLY_IN_B.toString(),
				COLOR_ONLY_IN_B, 2.0));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.ONLY_IN_A.toString(),
				COLOR_ONLY_IN_A, 2.0));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.STOPS.toString(),
				COLOR_STOPS, 1.6));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.DEPARTURES.toString(),
				COLOR_DEPARTURES, 1.6));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.STOP_TIMES.toString(),
				COLOR_STOP_TIMES, 1.6));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.VEHICLES.toString(),
				COLOR_VEHICLES, 1.6));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.MODE.toString(),
				COLOR_MODE, 1.6));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.GEOMETRY.toString(),
				COLOR_GEOMETRY, 1.6));
		rules.add(rule("category",
				TransitComparisonManager.ChangeCategory.ATTRIBUTES.toString(),
				COLOR_ATTRIBUTES, 1.2));
		rules.add(defaultRule(COLOR_IDENTICAL, 0.6));
		return rules;
	}

	public static List<StyleRule> byServiceChange() {
		List<StyleRule> rules = new ArrayList<StyleRule>();
		// These presets match the literal strings "B only" and "A only" under status rather than
		// enum names, so they only apply where a route diff exposes exactly those values.
		rules.add(rule("status", "B only", COLOR_ONLY_IN_B, 2.0));
		rules.add(rule("status", "A only", COLOR_ONLY_IN_A, 2.0));
		rules.add(rule("service_changed", "true", COLOR_CHANGED, 1.8));
		rules.add(rule("geometry_changed", "true", COLOR_GEOMETRY, 1.2));
		rules.add(defaultRule(COLOR_IDENTICAL, 0.6));
		return rules;
	}

	public static List<StyleRule> byPresence() {
		List<StyleRule> rules = new ArrayList<StyleRule>();
		rules.add(rule("status", "B only", COLOR_ONLY_IN_B, 2.0));
		rules.add(rule("status", "A only", COLOR_ONLY_IN_A, 2.0));
		rules.add(defaultRule(COLOR_IDENTICAL, 0.8));
		return rules;
	}
}
