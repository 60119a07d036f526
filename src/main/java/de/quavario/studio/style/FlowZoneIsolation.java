/*
 * Adds and removes isolation rules in a style rule list. isolate puts, for each zone id, a visible
 * rule matching start_zone and one matching end_zone, then a DEFAULT rule with visible false, all
 * ahead of the list's other rules. Older isolation rules are dropped, so a second call replaces
 * them rather than stacking. clear strips them again, and hasIsolation detects them.
 */
package de.quavario.studio.style;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FlowZoneIsolation {

	private FlowZoneIsolation() {}

	public static boolean hasIsolation(List<StyleRule> rules) {
		for (StyleRule r : rules) {
			if (r.isIsolationRule()) {
				return true;
			}
		}
		return false;
	}

	public static List<StyleRule> isolate(List<StyleRule> rules, Collection<String> zoneIds) {
		List<StyleRule> newRules = new ArrayList<>();
		for (String zoneId : zoneIds) {
			newRules.add(isolationRule("start_zone", StyleRule.MatchType.EQUAL, zoneId, true));
			newRules.add(isolationRule("end_zone", StyleRule.MatchType.EQUAL, zoneId, true));
		}
		// This rule follows the per-zone rules, so with no zone ids the result starts with only
		// this hide-all rule.
		newRules.add(isolationRule(null, StyleRule.MatchType.DEFAULT, null, false));
		for (StyleRule r : rules) {
			if (!r.isIsolationRule()) {
				newRules.add(r);
			}
		}
		return newRules;
	}

	public static List<StyleRule> clear(List<StyleRule> rules) {
		List<StyleRule> newRules = new ArrayList<>(rules);
		newRules.removeIf(StyleRule::isIsolationRule);
		return newRules;
	}

	private static StyleRule isolationRule(String attr, StyleRule.MatchType matchType, String value, boolean visible) {
		StyleRule rule = new StyleRule();
		rule.setMatchType(matchType);
		if (attr != null) {
			rule.setAttributeName(attr);
		}
		if (value != null) {
			rule.setMatchValue(value);
		}
		rule.setColor(null);
		rule.setWidth(null);
		rule.setShowLabel(null);
		rule.setVisible(visible);
		rule.setIsolationRule(true);
		return rule;
	}
}
