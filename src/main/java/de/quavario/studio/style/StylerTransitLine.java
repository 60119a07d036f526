package de.quavario.studio.style;

import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.studio.QuavaRioPanel;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds an ordered list of style rules for transit routes and composes, per route, the first
 * non-null value of each property from the matching rules. Composed results are cached per route
 * instance.
 */
public class StylerTransitLine  implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	private List<StyleRule>		rules				= new ArrayList<StyleRule>();
	/**
	 * Keyed by identity, so two equal but distinct route objects get separate entries. Being
	 * transient, the cache is null after deserialization until invalidateCache recreates it, which
	 * is why every use checks for null.
	 */
	private transient Map<PtRoute, StyleRule>	routeRuleCache = new IdentityHashMap<PtRoute, StyleRule>();

	/** Synthesized attribute holding "lineId/routeId" for per-(line, route)
	 * styling and isolation. */
	public static final String LINE_ROUTE_ID = "lineRouteId";

	public StylerTransitLine()
	{
		// Ensure a default rule exists
		if (rules.isEmpty())
		{
			rules.add(createDefaultRule());
		}
	}
	
	/**
	 * Gets the style for a line, using its first route as representative
	 */
	public StyleRule getRule(PtLine line, QuavaRioPanel panel)
	{
		// A line with no routes falls back to a copy of the last rule. That copy has not been
		// matched against anything, and it is never cached.
		if ((line != null) && !line.getRoutes().isEmpty())
		{
			// Only the first route in the map's iteration order is styled. The other routes of the
			// line never influence the result.
			final PtRoute route = line.getRoutes().values().iterator().next();
			return getRule(route, panel);
		}
		else
		{
			if (rules.isEmpty())
				return createDefaultRule();
			else
				return new StyleRule(rules.get(rules.size() - 1));
		}
	}
	
	public StyleRule getRule(final PtRoute route, QuavaRioPanel panel) 
	{
		// Check cache first
		if (routeRuleCache != null && route != null) {
			StyleRule cachedRule = routeRuleCache.get(route);
			if (cachedRule != null) {
				return cachedRule;
			}
		}
		
		// If no rules exist, create a default one
		if (rules.isEmpty()) {
			StyleRule defaultRule = createDefaultRule();
			rules.add(defaultRule);
			if (routeRuleCache != null && route != null) {
				routeRuleCache.put(route, defaultRule);
			}
			return defaultRule;
		}
		
		// Create a composite rule that combines properties from all matching rules
		StyleRule composedRule = new StyleRule();
		// Starting from all nulls lets the loop tell "not yet set" apart from a value a matching
		// rule supplied.
		composedRule.setColor(null);
		composedRule.setWidth(null);
		composedRule.setVisible(null);
		composedRule.setShowLabel(null);
		composedRule.setStrokeColor(null);
		
		// Keep track of which properties have been set in the composed rule
		boolean colorSet = false;
		boolean widthSet = false;
		boolean labelSet = false;
		boolean visibilitySet = false;
		
		for(StyleRule r : rules) {
			// Early exit once all four properties are taken. Stroke color is never copied from a
			// rule, so it stays null on every composed rule.
			if (colorSet && widthSet && labelSet && visibilitySet) {
				break; // We've set all possible properties
			}
			
			// Rules are consulted in list order, so an earlier matching rule wins per property.
			// Example: rule 1 sets only color red and rule 2 sets color blue and width 3, which
			// composes to red with width 3.
			if(r.matches(route, panel)) {
				// Properties in order of priority - once a property is set, we don't override it
				
				// 1. Visibility (act as independent control)
				if (!visibilitySet && r.getVisible() != null) {
					composedRule.setVisible(r.getVisible());
					visibilitySet = true;
					
					// If explicitly invisible, break out after setting visibility to false
					if (Boolean.FALSE.equals(r.getVisible())) {
						// A matching rule with visible false ends composition at once, so later
						// rules cannot supply color, width or label. This is what lets the hidden
						// isolation catch-all override every plain rule behind it.
						break;
					}
				}
				
				// 2. Color
				if (!colorSet && r.getColor() != null) {
					composedRule.setColor(r.getColor());
					colorSet = true;
				}
				
				// 3. Width
				if (!widthSet && r.getWidth() != null) {
					composedRule.setWidth(r.getWidth());
					widthSet = true;
				}
				
				// 4. Label settings
				if (!labelSet && r.getShowLabel() != null) {
					// All label fields are taken from the same rule as showLabel, even when some
					// of them are null, so label settings are never mixed across rules.
					composedRule.setShowLabel(r.getShowLabel());
					composedRule.setLabelAttributeName(r.getLabelAttributeName());
					composedRule.setLabelColor(r.getLabelColor());
					composedRule.setLabelBackgroundColor(r.getLabelBackgroundColor());
					composedRule.setLabelSize(r.getLabelSize());
					composedRule.setLabelVerticalOffset(r.getLabelVerticalOffset());
					composedRule.setLabelScaleFactor(r.getLabelScaleFactor());
					composedRule.setLabelDecimals(r.getLabelDecimals());
					labelSet = true;
				}
			}
		}
		
		// Ensure we have at least a default value for each property
		if (composedRule.getColor() == null) {
			composedRule.setColor(new Color(34, 139, 34, 180)); // Default forest green for transit
		}
		if (composedRule.getWidth() == null) {
			composedRule.setWidth(1.0);
		}
		if (composedRule.getVisible() == null) {
			// A route that no rule gives a visibility stays hidden. The default rule from
			// createDefaultRule sets no visibility, so with only that rule every route is hidden.
			composedRule.setVisible(false); // Default visibility - false for transit
		}
		
		// Store in cache and return
		if (routeRuleCache != null && route != null) {
			routeRuleCache.put(route, composedRule);
		}
		
		return composedRule;
	}
	
	/**
	 * Gets the color for a route, considering targeted rules
	 */
	public Color getColor(PtRoute route, PtSchedule schedule, QuavaRioPanel panel)
	{
		if (route == null) {
			return Color.GRAY;
		}
		
		StyleRule rule = getRule(route, panel);
		Color c = rule.getColor();
		return c != null ? c : Color.GRAY;
		
	}
	
	/**
	 * Gets the width for a route, considering targeted rules
	 */
	public float getWidth(PtRoute route, PtSchedule schedule, float defaultWidth, QuavaRioPanel panel)
	{
		if (route == null) {
			return defaultWidth;
		}
		
		StyleRule rule = getRule(route, panel);
		if(rule.getWidth() == null)
			return defaultWidth;
		else
			return ((float) (defaultWidth * rule.getWidth()));
	}
	
	/**
	 * @return the rules
	 */
	public List<StyleRule> getRules() 
	{
		// Returns a shallow copy of the list, so changing the list does not touch this styler. The
		// rule objects themselves are shared.
		return new ArrayList<StyleRule>(rules);
	}

	/**
	 * @param rules the rules to set
	 */
	public void setRules(List<StyleRule> rules)
	{
		// Each rule is copied, and the cache is cleared, so outside edits to the passed rules
		// never reach the styler or leave stale composed rules. A null list throws.
		this.rules = new ArrayList<StyleRule>();
		for(StyleRule rule : rules)
		{
			this.rules.add(new StyleRule(rule));
		}
		this.invalidateCache();
	}

	/** Canonical key for a (line, route) pair. */
	public static String lineRouteKey(String lineId, String routeId)
	{
		// Must produce the same string as the synthesized lineRouteId attribute, or isolation
		// rules built from these keys will never match.
		return lineId + "/" + routeId;
	}

	/** True when any isolation rule is present. */
	public boolean hasIsolation()
	{
		for(StyleRule r : rules)
			if(r.isIsolationRule())
				return true;
		return false;
	}

	/**
	 * Apply an isolation, ordered
	 * <ol>
	 *   <li>show rules for whole lines and for (line, route) keys,</li>
	 *   <li>a catch-all hidden DEFAULT, so every route belonging to no
	 *       selection is hidden,</li>
	 *   <li>the current non-isolation rules.</li>
	 * </ol>
	 * No styling (color/width/label) is installed; the isolation rules only
	 * manage visibility. Previous isolation rules are replaced.
	 *
	 * @param lineIds pure line selection, no specific route
	 * @param lineRouteKeys canonical keys from lineRouteKey(...)
	 */
	public void isolate(Collection<String> lineIds, Collection<String> lineRouteKeys)
	{
		// Order matters: the show rules come before the hidden catch-all so that they set visible
		// true first. Everything else then reaches the DEFAULT rule, which hides it and stops
		// composition.
		List<StyleRule> isolation = new ArrayList<StyleRule>();
		
		// Pure line selections
		for(String lineId : lineIds)
		{
			isolation.add(isolationRule("parentLineId", StyleRule.MatchType.EQUAL, lineId, true));
		}
		
		// Fine (line, route) selections
		for(String key : lineRouteKeys)
		{
			// Uses the same literal as LINE_ROUTE_ID. The two must be kept in step.
			isolation.add(isolationRule("lineRouteId", StyleRule.MatchType.EQUAL, key, true));
		}
		
		
		// Catch-all: hide everything not selected
		isolation.add(isolationRule(null, StyleRule.MatchType.DEFAULT, null, false));
		
		// Keep the existing non-isolation rules after the isolation block
		List<StyleRule> newRules = new ArrayList<StyleRule>(isolation);
		// Any earlier isolation rules are dropped here, so calling isolate again replaces the
		// selection instead of adding to it. With both collections empty, only the catch-all is
		// inserted and everything is hidden.
		for(StyleRule r : rules)
			if(!r.isIsolationRule())
				newRules.add(r);
		setRules(newRules);
	}
	
	
	
	/** Remove all isolation rules. Plain rules are kept. */
	public void clearIsolation()
	{
		List<StyleRule> newRules = new ArrayList<StyleRule>(rules);
		// If the list held only isolation rules, it ends up empty. The next getRule call then adds
		// a default rule.
		newRules.removeIf(StyleRule::isIsolationRule);
		setRules(newRules);
	}
	
	
	/**
	 * Builds an isolation rule that only controls visibility: no color,
	 * width or label, {@code setIsolationRule(true)}.
	 */
	private static StyleRule isolationRule(String attr, StyleRule.MatchType matchType, String value, boolean visible)
	{
		StyleRule rule = new StyleRule();
		rule.setMatchType(matchType);
		
		if(attr != null)
			rule.setAttributeName(attr);
		
		if(value != null)
			rule.setMatchValue(value);
		
		rule.setColor(null);
		rule.setWidth(null);
		rule.setShowLabel(null);
		
		rule.setVisible(visible);
		rule.setIsolationRule(true);

		return rule;
	}

	/**
	 * Invalidates the rule cache - call after modifying rules or when route properties change
	 */
	public void invalidateCache()
	{
		if(routeRuleCache == null)
		{
			routeRuleCache = new IdentityHashMap<PtRoute, StyleRule>();
		}
		routeRuleCache.clear();
	}
	
	/**
	 * Creates a default style rule
	 */
	public static StyleRule createDefaultRule()
	{
		StyleRule defaultRule = new StyleRule();
		// Sets no visibility, so on its own this rule leaves routes hidden through the fallback in
		// getRule.
		defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
		defaultRule.setColor(new Color(34, 139, 34, 180)); // Default forest green for transit
		defaultRule.setWidth(1.0);
		return defaultRule;
	}
	
	/**
	 * Creates a rule with the specified parameters
	 */
	private static StyleRule createRule(String attr, StyleRule.MatchType matchType, String matchVal, Color c, Double width)
	{
		StyleRule rule = new StyleRule();
		rule.setAttributeName(attr);
		rule.setMatchType(matchType);
		rule.setMatchValue(matchVal);
		rule.setColor(c);
		rule.setWidth(width);
		return rule;
	}
	
	/**
	 * Gets a rule list holding only the default rule.
	 */
	public static List<StyleRule> getDefaultUniqueRule() 
	{
		List<StyleRule> defaultRules = new ArrayList<StyleRule>();
		
		// Add the standard default rule
		defaultRules.add(createDefaultRule());
		
		return defaultRules;
	}
	
	/**
	 * Template rules matching on transportMode, followed by a DEFAULT rule
	 * with a non-null color.
	 */
	public static List<StyleRule> getModeTemplateRules()
	{
		final List<StyleRule> rules = new ArrayList<StyleRule>();
		final String attr = "transportMode";

		rules.add(createRule(attr, StyleRule.MatchType.CONTAINS, "rail", new Color(220, 20, 60), null));
		// CONTAINS matching combined with first-match-wins means a mode that contains several of
		// these strings takes the color of the earliest one in this order.
		rules.add(createRule(attr, StyleRule.MatchType.CONTAINS, "pt", new Color(220, 20, 60), null));
		rules.add(createRule(attr, StyleRule.MatchType.CONTAINS, "tram", new Color(128, 0, 128), null));
		rules.add(createRule(attr, StyleRule.MatchType.CONTAINS, "bus", new Color(0, 100, 200), null));
		rules.add(createRule(attr, StyleRule.MatchType.CONTAINS, "other", new Color(34, 139, 34), null));

		final StyleRule defaultRule = new StyleRule();
		defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
		defaultRule.setColor(new Color(0, 206, 209));
		defaultRule.setWidth(1.0);
		rules.add(defaultRule);

		return rules;
	}
}
