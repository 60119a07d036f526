package de.quavario.studio.style;

import de.quavario.simInfra.network.Link;
import de.quavario.studio.QuavaRioPanel;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Coordinator for network comparison styling.
 * Manages a list of rules and applies them to links to determine color and visibility.
 */
public class StylerNetworkComparison implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private List<StyleRule> rules = new ArrayList<>();
	/**
	 * The cache is transient and null after deserialization until invalidateCache recreates it.
	 * Its key is the link identity alone, so the panel argument does not affect a cached result.
	 */
	private transient Map<Link, StyleRule> ruleCache = new IdentityHashMap<>();
	
	// Toggle for aggregation
	private boolean aggregateBothDirections = false;

	public boolean isAggregateBothDirections() {
		return aggregateBothDirections;
	}

	/**
	 * Changing aggregation can change how rules match, so cached compositions are dropped.
	 */
	public void setAggregateBothDirections(boolean aggregateBothDirections) {
		this.aggregateBothDirections = aggregateBothDirections;
		invalidateCache();
	}
	
	public StylerNetworkComparison() {
		if (rules.isEmpty()) {
			rules.addAll(getGeometryAndAttributeComparison());
		}
	}
	
	/**
	 * version rises on every invalidation, so callers can detect that styling changed. It is
	 * transient and restarts at 0 after deserialization.
	 */
	public void invalidateCache() {
		if (ruleCache == null) ruleCache = new IdentityHashMap<>();
		ruleCache.clear();
		version++;
	}

	private transient long version = 0;

	public long getVersion() { return version; }

	public List<StyleRule> getRules() {
		return new ArrayList<>(this.rules);
	}
	
	/**
	 * Rules are copied one by one, so the caller's list and rule objects stay independent of this
	 * styler.
	 */
	public void setRules(List<StyleRule> r) {
		this.rules = new ArrayList<>();
		for (StyleRule sr : r) {
			this.rules.add(new StyleRule(sr));
		}
		invalidateCache();
	}
	
	/**
	 * Composes the style for a link from all matching rules.
	 * Rules are checked top-to-bottom; the first rule defining a property wins.
	 */
	public StyleRule getRuleForLink(Link link, QuavaRioPanel panel) {
		if (ruleCache != null) {
			StyleRule cached = ruleCache.get(link);
			if (cached != null) return cached;
		}

		StyleRule composed = new StyleRule();
		composed.setColor(null);
		composed.setWidth(null);
		composed.setVisible(null);
		composed.setShowLabel(null);
		composed.setStrokeColor(null);
		boolean foundColor = false;
		boolean foundWidth = false;
		boolean foundVisible = false;
		boolean foundLabel = false;

		// Iterate and find the first rule that defines EACH property
		for (StyleRule rule : rules) {
			if (foundColor && foundWidth && foundVisible && foundLabel) break;
			
			// Rule order decides priority. For each aspect, the first matching rule that defines
			// it wins.
			if (rule.matches(link, panel)) {
				// Stop-at-first for visibility; a hiding rule ends the search
				if (!foundVisible && rule.getVisible() != null) {
					composed.setVisible(rule.getVisible());
					foundVisible = true;
					// A hiding rule stops the search, and later rules' color and width are not
					// applied.
					if (Boolean.FALSE.equals(rule.getVisible())) break;
				}
				
				// Stop-at-first for color fill
				if (!foundColor && rule.getColor() != null) {
					composed.setColor(rule.getColor());
					foundColor = true;
				}
				// Stop-at-first for width logic
				if (!foundWidth && rule.getWidth() != null) {
					composed.setWidth(rule.getWidth());
					foundWidth = true;
				}
				// Stop-at-first for label logic
				if (!foundLabel && rule.getShowLabel() != null) {
					composed.setShowLabel(rule.getShowLabel());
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
		}

		// Fallbacks if not defined by any rule
		if (composed.getColor() == null) {
			composed.setColor(Color.GRAY);
		}
		if (composed.getWidth() == null) {
			composed.setWidth(1.0);
		}
		if (composed.getVisible() == null) {
			// Unlike StylerLink, a link is hidden unless a rule sets visibility.
			composed.setVisible(false); // Hidden unless a rule sets visibility
		}
		
		if (ruleCache != null) {
			ruleCache.put(link, composed);
		}
		return composed;
	}

	/**
	 * Smallest time bin (in seconds) referenced by rule or label attributes,
	 * or positive infinity if none is referenced.
	 */
	public double getMinBinSize() {
		double minBinSize = Double.POSITIVE_INFINITY;
		for (StyleRule rule : rules) {
			// A rule with a null attribute name and no shown label adds nothing to check.
			List<String> attrsToCheck = new java.util.ArrayList<>();
			if (rule.getAttributeName() != null) {
				attrsToCheck.add(rule.getAttributeName());
			}
			// Include the label attribute when labels are shown
			if (Boolean.TRUE.equals(rule.getShowLabel()) && rule.getLabelAttributeName() != null) {
				attrsToCheck.add(rule.getLabelAttributeName());
			}

			for (String attr : attrsToCheck) {
				// "_15min" is tested before "_hour", so an attribute containing both counts as 900
				// seconds. Example: rules on "vol_hour" and "vol_15min" give 900. No match leaves
				// positive infinity.
				if (attr.contains("_15min")) {
					minBinSize = Math.min(minBinSize, 900.0); // 15*60
				} else if (attr.contains("_hour")) {
					minBinSize = Math.min(minBinSize, 3600.0); // 60*60
				}
			}
		}
		return minBinSize;
	}

	/**
	 * Rules for volume differences between network A and B, with links present
	 * in only one network taking priority.
	 */
	public static List<StyleRule> getDiffVolumeRules(double maxAbsDiff, String attr) {
		List<StyleRule> rules = new ArrayList<>();
		
		// --- 1. PRIORITY: Links present in only one network ---
		rules.add(createRule("compare_presence", StyleRule.MatchType.EQUAL, "B_only", 
		                     new java.awt.Color(255, 0, 0, 200), 10.0));
		
		rules.add(createRule("compare_presence", StyleRule.MatchType.EQUAL, "A_only", 
		                     new java.awt.Color(0, 200, 50, 200), 10.0));

		// --- 2. PRIORITY: Volume Differences ---
		
		// Positive differences in red
		rules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, String.valueOf(maxAbsDiff * 0.8), 
		                     new java.awt.Color(255, 0, 0, 220), 16.0));
		rules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, String.valueOf(maxAbsDiff * 0.6), 
		                     new java.awt.Color(255, 50, 50, 200), 12.0));
		rules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, String.valueOf(maxAbsDiff * 0.4), 
		                     new java.awt.Color(255, 100, 100, 180), 8.0));
		rules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, String.valueOf(maxAbsDiff * 0.2), 
		                     new java.awt.Color(255, 150, 150, 160), 4.0));
		// Differences from -1 to 1 inclusive match neither sign and fall to the DEFAULT rule.
		rules.add(createRule(attr, StyleRule.MatchType.GREATER_THAN, "1", 
		                     new java.awt.Color(255, 200, 200, 150), 2.0));

		// Negative differences in green
		rules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, String.valueOf(-maxAbsDiff * 0.8), 
		                     new java.awt.Color(0, 180, 0, 220), 16.0));
		rules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, String.valueOf(-maxAbsDiff * 0.6), 
		                     new java.awt.Color(50, 200, 50, 200), 12.0));
		rules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, String.valueOf(-maxAbsDiff * 0.4), 
		                     new java.awt.Color(100, 220, 100, 180), 8.0));
		rules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, String.valueOf(-maxAbsDiff * 0.2), 
		                     new java.awt.Color(150, 240, 150, 160), 4.0));
		rules.add(createRule(attr, StyleRule.MatchType.LESS_THAN, "-1", 
		                     new java.awt.Color(200, 255, 200, 150), 2.0));

		// --- 3. DEFAULT ---
		StyleRule def = new StyleRule();
		def.setMatchType(StyleRule.MatchType.DEFAULT);
		def.setColor(new java.awt.Color(150, 150, 150, 100));
		def.setWidth(1.5);
		rules.add(def);
		
		return rules;
	}
	
	/**
	 * Default rules for the comparison panel.
	 * 1. Priority: links present in only one network (Red/Green)
	 * 2. Priority: geometry differences (Cyan), then attribute differences (Blue)
	 */
	public static List<StyleRule> getGeometryAndAttributeComparison() {
		List<StyleRule> rules = new ArrayList<>();

		// Exclusive Links - Width 4.0
		StyleRule ruleA = new StyleRule();
		ruleA.setAttributeName("compare_presence");
		ruleA.setMatchType(StyleRule.MatchType.EQUAL);
		ruleA.setMatchValue("A_only");
		ruleA.setColor(Color.RED);
		ruleA.setWidth(4.0);
		rules.add(ruleA);

		StyleRule ruleB = new StyleRule();
		ruleB.setAttributeName("compare_presence");
		ruleB.setMatchType(StyleRule.MatchType.EQUAL);
		ruleB.setMatchValue("B_only");
		ruleB.setColor(Color.GREEN);
		ruleB.setWidth(4.0);
		rules.add(ruleB);
		
		// A link with both geometry and attribute differences matches this rule first and is drawn
		// cyan at width 2.0.
		StyleRule ruleGeo = new StyleRule();
		ruleGeo.setAttributeName("diff_geometry");
		ruleGeo.setMatchType(StyleRule.MatchType.EQUAL);
		ruleGeo.setMatchValue("true");
		ruleGeo.setColor(Color.CYAN);
		ruleGeo.setWidth(2.0);
		rules.add(ruleGeo);

		StyleRule ruleAttr = new StyleRule();
		ruleAttr.setAttributeName("has_diff_attributes");
		ruleAttr.setMatchType(StyleRule.MatchType.EQUAL);
		ruleAttr.setMatchValue("true");
		ruleAttr.setColor(Color.BLUE);
		ruleAttr.setWidth(2.5);
		rules.add(ruleAttr);

		// Default
		StyleRule ruleDef = new StyleRule();
		ruleDef.setMatchType(StyleRule.MatchType.DEFAULT);
		ruleDef.setColor(new java.awt.Color(150, 150, 150, 100));
		ruleDef.setWidth(1.5);
		rules.add(ruleDef);

		return rules;
	}

	private static StyleRule createRule(String attr, StyleRule.MatchType matchType, String matchVal, Color c, Double width) {
		StyleRule r = new StyleRule();
		r.setAttributeName(attr);
		r.setMatchType(matchType);
		r.setMatchValue(matchVal);
		r.setColor(c);
		r.setWidth(width);
		return r;
	}
}
