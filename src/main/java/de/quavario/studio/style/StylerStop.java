package de.quavario.studio.style;

import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.QuavaRioPanel;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stylist for {@link PtStopFacility}s. Matching uses the generic
 * {@link StyleRule#matches(Object, QuavaRioPanel)} via
 * {@link #getRuleForStop(PtStopFacility, QuavaRioPanel)}.
 */

public class StylerStop implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<StyleRule> rules = new ArrayList<>();

    // Cache invalidated whenever the rule list is replaced (see #setRules)
    // and whenever the panel's current time changes.
    private transient Map<PtStopFacility, StyleRule> ruleCache =
        new IdentityHashMap<>();
    /**
     * -1 is only a "never built" marker. When the panel is null, getRuleForStop also uses -1 as
     * the time, so with no panel the cache is kept across calls rather than rebuilt on every call.
     */
    private transient double lastCacheTime = -1;

    /**
     * The list is always empty when this check runs, so the three default rules are always added.
     * Their order matters: the two CONTAINS rules must sit above the DEFAULT rule to win under
     * first-wins composition.
     */
    public StylerStop() {
        // Default ruleset: drt / taxi stops as blue circles; everything
        // else falls through to the standard magenta default.
        if (rules.isEmpty()) {
            rules.add(createRule("id", StyleRule.MatchType.CONTAINS, "drt",
                new Color(0, 100, 200), null, StyleRule.ShapeType.CIRCLE));
            rules.add(createRule("id", StyleRule.MatchType.CONTAINS, "taxi",
                new Color(0, 100, 200), null, StyleRule.ShapeType.CIRCLE));
            rules.add(createDefaultRule());
        }
    }

    /**
     * This returns a shallow copy. Reordering the returned list does not affect this stylist, but
     * editing a rule in it does.
     */
    public List<StyleRule> getRules() {
        return new ArrayList<>(rules);
    }

    /**
     * A null list throws before any field changes. An empty list leaves no rules, so every stop
     * gets the fallbacks and stays invisible.
     */
    public void setRules(List<StyleRule> rules) {
        // Deep-copy each rule so later edits to the passed rules don't
        // silently mutate this stylist.
        this.rules = new ArrayList<>();
        for (StyleRule r : rules) {
            this.rules.add(new StyleRule(r));
        }
        invalidateCache();
    }

    /**
     * Drops the per-stop rule cache. The cache rebuilds lazily as
     * getRuleForStop is called.
     */
    public void invalidateCache() {
        if (ruleCache == null) {
            ruleCache = new IdentityHashMap<>();
        }
        ruleCache.clear();
    }

    /**
     * Returns true iff any rule of this stylist references an attribute
     * (or label-attribute) that is in the supplied set.
     */
    public boolean referencesDynamicAttributes(Set<String> dynamicAttributes) {
        if (dynamicAttributes == null || dynamicAttributes.isEmpty()) return false;
        for (StyleRule r : rules) {
            if (dynamicAttributes.contains(r.getAttributeName())) return true;
            // The label attribute counts only when the rule actually shows labels.
            if (Boolean.TRUE.equals(r.getShowLabel())
                && dynamicAttributes.contains(r.getLabelAttributeName())) return true;
        }
        return false;
    }

    /**
     * Composes matching rules top-down. Per visual field, the FIRST rule in
     * declaration order that has a non-null value for that field wins.
     * Visibility is also taken first-wins; if that rule says hidden,
     * composition stops there.
     *
     * Per-element rule lookups are memoised in `ruleCache`; the cache
     * is dropped on explicit {@link #setRules} calls and whenever the
     * panel's current time changes.
     */
    public StyleRule getRuleForStop(PtStopFacility stop, QuavaRioPanel panel) {
        double currentTime = (panel != null) ? panel.getCurrentTime() : -1;
        // After deserialization the transient cache comes back null, so it is rebuilt here. Any
        // change in panel time, for example from 3600.0 to 3601.0, drops every cached composite,
        // because rules may match on time-dependent attributes.
        if (currentTime != lastCacheTime || ruleCache == null) {
            invalidateCache();
            lastCacheTime = currentTime;
        }
        if (ruleCache != null) {
            // Lookup is by identity, so two equal-but-distinct stop objects each get their own
            // cached composite.
            StyleRule cached = ruleCache.get(stop);
            if (cached != null) return cached;
        }

        StyleRule composite = new StyleRule();
        composite.setColor(null);
        composite.setWidth(null);
        composite.setShape(null);
        composite.setVisible(null);
        composite.setShowLabel(null);
        composite.setStrokeColor(null);

        boolean colorSet = false, widthSet = false, shapeSet = false,
                labelSet = false, visibilitySet = false;

        for (StyleRule rule : rules) {
            // Once every tracked field has been filled, later rules cannot change the result, so
            // the scan stops early. Stroke colour is not tracked and stays null.
            if (colorSet && widthSet && shapeSet && labelSet && visibilitySet) break;
            if (rule.matches(stop, panel)) {
                if (!visibilitySet && rule.getVisible() != null) {
                    composite.setVisible(rule.getVisible());
                    visibilitySet = true;
                    // A matching rule that hides the stop ends composition at once. The fields
                    // below are then left null and filled only by the fallbacks after the loop.
                    if (Boolean.FALSE.equals(rule.getVisible())) break;
                }
                if (!colorSet && rule.getColor() != null) {
                    composite.setColor(rule.getColor());
                    colorSet = true;
                }
                if (!widthSet && rule.getWidth() != null) {
                    composite.setWidth(rule.getWidth());
                    widthSet = true;
                }
                if (!shapeSet && rule.getShape() != null) {
                    composite.setShape(rule.getShape());
                    shapeSet = true;
                }
                // The label fields travel as one group, taken from the first matching rule with a
                // non-null showLabel. This keeps the label settings of different rules from being
                // mixed.
                if (!labelSet && rule.getShowLabel() != null) {
                    composite.setShowLabel(rule.getShowLabel());
                    composite.setLabelAttributeName(rule.getLabelAttributeName());
                    composite.setLabelColor(rule.getLabelColor());
                    composite.setLabelBackgroundColor(rule.getLabelBackgroundColor());
                    composite.setLabelSize(rule.getLabelSize());
                    composite.setLabelVerticalOffset(rule.getLabelVerticalOffset());
                    composite.setLabelScaleFactor(rule.getLabelScaleFactor());
                    composite.setLabelDecimals(rule.getLabelDecimals());
                    labelSet = true;
                }
            }
        }

        // These fallbacks apply only when no matching rule supplied the field. For example, a stop
        // matched by no rule ends up magenta, width 1.0, square.
        if (composite.getColor() == null) {
            composite.setColor(Color.MAGENTA);
        }
        if (composite.getWidth() == null) {
            composite.setWidth(1.0);
        }
        if (composite.getShape() == null) {
            composite.setShape(StyleRule.ShapeType.SQUARE);
        }
        // A stop for which no matching rule sets visibility stays invisible.
        if (composite.getVisible() == null) {
            composite.setVisible(false);
        }

        // The composite is cached as a shared instance, so callers that mutate it change what
        // later lookups for the same stop return.
        if (ruleCache != null) {
            ruleCache.put(stop, composite);
        }
        return composite;
    }

    // --- Helper methods for creating rules ---
    private static StyleRule createRule(String attr, StyleRule.MatchType matchType, String matchVal,
                                        Color c, Double width, StyleRule.ShapeType shape) {
        StyleRule r = new StyleRule();
        r.setAttributeName(attr);
        r.setMatchType(matchType);
        r.setMatchValue(matchVal);
        r.setColor(c);
        r.setWidth(width);
        r.setShape(shape);
        return r;
    }


    /**
     * Default ruleset: drt / taxi stops highlighted in blue (circle),
     * everything else falls through to the standard magenta default.
     */
    public static List<StyleRule> getDefaultUniqueRule() {
        List<StyleRule> r = new ArrayList<>();
        r.add(createRule("id", StyleRule.MatchType.CONTAINS, "drt",  new Color(0, 100, 200),  null, StyleRule.ShapeType.CIRCLE));
        r.add(createRule("id", StyleRule.MatchType.CONTAINS, "taxi", new Color(0, 100, 200),  null, StyleRule.ShapeType.CIRCLE));
        r.add(createDefaultRule());
        return r;
    }

    /** Same as {@link #getDefaultUniqueRule()}. */
    public static List<StyleRule> getDefaultRuleset() {
        return getDefaultUniqueRule();
    }

    /**
     * Mode-template ruleset: four coloured rules covering rail / tram / bus /
     * other plus a magenta-PLUS default.
     */
    public static List<StyleRule> getModeTemplateRules() {
        List<StyleRule> r = new ArrayList<>();
        r.add(createRule("modes", StyleRule.MatchType.CONTAINS, "rail",  new Color(220, 20, 60),  null, StyleRule.ShapeType.SQUARE));  // Red
        r.add(createRule("modes", StyleRule.MatchType.CONTAINS, "tram",  new Color(128, 0, 128),  null, StyleRule.ShapeType.SQUARE));  // Purple
        r.add(createRule("modes", StyleRule.MatchType.CONTAINS, "bus",   new Color(0, 100, 200),  null, StyleRule.ShapeType.SQUARE));  // Blue
        r.add(createRule("modes", StyleRule.MatchType.CONTAINS, "other", new Color(34, 139, 34),  null, StyleRule.ShapeType.SQUARE));  // Green

        StyleRule def = new StyleRule();
        def.setMatchType(StyleRule.MatchType.DEFAULT);
        def.setColor(Color.MAGENTA);
        def.setWidth(1.0);
        def.setShape(StyleRule.ShapeType.PLUS);
        r.add(def);
        return r;
    }

    /**
     * Convenience: a "DEFAULT"-matchType rule with magenta color and
     * square shape. Used by the default constructor.
     */
    public static StyleRule createDefaultRule() {
        StyleRule r = new StyleRule();
        r.setMatchType(StyleRule.MatchType.DEFAULT);
        r.setColor(Color.MAGENTA);
        r.setShape(StyleRule.ShapeType.SQUARE);
        r.setWidth(1.0);
        return r;
    }

}
