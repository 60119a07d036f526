/*
 * Resolves the display style for trips from TripsLayerManager by merging an ordered list of
 * StyleRule objects, using the same composition as the transit line styler but with a blue
 * default. getRuleForTrip walks the rules for each uncached trip, takes each property from the
 * first matching rule that defines it, and stores the result in an identity-keyed cache. setRules
 * copies the incoming rules and clears that cache, so a change to the rule list must go through
 * setRules or be followed by invalidateCache.
 */
package de.quavario.studio.style;

import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class StylerTrip implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<StyleRule> rules =
        new ArrayList<StyleRule>();

    /**
     * Keyed by object identity, so two equal trip objects get separate entries. Being transient,
     * it is null after deserialization until invalidateCache recreates it, and until then lookups
     * skip caching.
     */
    private transient Map<TripsLayerManager.SimpleTrip, StyleRule> ruleCache =
        new IdentityHashMap<TripsLayerManager.SimpleTrip, StyleRule>();

    public StylerTrip() {

        if (rules.isEmpty()) {
            rules.add(createDefaultRule());
        }
    }

    public List<StyleRule> getRules() {

        return new ArrayList<StyleRule>(rules);
    }

    public void setRules(
        List<StyleRule> rules
    ) {

        this.rules = new ArrayList<StyleRule>();

        for (StyleRule r : rules) {
            // Each rule is copied, so later edits to the caller's rule objects have no effect here
            // without another setRules call.
            this.rules.add(new StyleRule(r));
        }

        invalidateCache();
    }

    public void invalidateCache() {

        if (ruleCache == null) {
            ruleCache =
                new IdentityHashMap<TripsLayerManager.SimpleTrip, StyleRule>();
        }

        ruleCache.clear();
    }

    public StyleRule getRuleForTrip(
        TripsLayerManager.SimpleTrip trip,
        QuavaRioPanel panel
    ) {

        if (ruleCache != null) {

            StyleRule cached =
                ruleCache.get(trip);

            if (cached != null) {
                return cached;
            }
        }

        // Only reached when the list was emptied, for example by setRules with an empty list. A
        // default rule is then put back and returned for this trip.
        if (rules.isEmpty()) {

            StyleRule defaultRule =
                createDefaultRule();

            rules.add(defaultRule);

            if (ruleCache != null) {
                ruleCache.put(trip, defaultRule);
            }

            return defaultRule;
        }

        StyleRule composed =
            new StyleRule();

        composed.setColor(null);
        composed.setWidth(null);
        composed.setVisible(null);
        composed.setShowLabel(null);
        composed.setStrokeColor(null);

        boolean colorSet = false;
        boolean widthSet = false;
        boolean labelSet = false;
        boolean visibleSet = false;

        for (StyleRule r : rules) {

            if (
                colorSet &&
                widthSet &&
                labelSet &&
                visibleSet
            ) {
                break;
            }

            if (r.matches(trip, panel)) {

                if (
                    !visibleSet &&
                    (r.getVisible() != null)
                ) {
                    composed.setVisible(r.getVisible());
                    visibleSet = true;

                    // A matching rule with visible false ends the scan at once, so color, width
                    // and labels from that rule and every later one are never read and fall to the
                    // defaults below.
                    if (Boolean.FALSE.equals(r.getVisible())) {
                        break;
                    }
                }

                if (
                    !colorSet &&
                    (r.getColor() != null)
                ) {
                    composed.setColor(r.getColor());
                    colorSet = true;
                }

                if (
                    !widthSet &&
                    (r.getWidth() != null)
                ) {
                    composed.setWidth(r.getWidth());
                    widthSet = true;
                }

                if (
                    !labelSet &&
                    (r.getShowLabel() != null)
                ) {

                    // All label fields are copied from the same rule as showLabel, so label
                    // settings never mix values from two rules.
                    composed.setShowLabel(r.getShowLabel());
                    composed.setLabelAttributeName(r.getLabelAttributeName());
                    composed.setLabelColor(r.getLabelColor());
                    composed.setLabelBackgroundColor(r.getLabelBackgroundColor());
                    composed.setLabelSize(r.getLabelSize());
                    composed.setLabelVerticalOffset(r.getLabelVerticalOffset());
                    composed.setLabelScaleFactor(r.getLabelScaleFactor());
                    composed.setLabelDecimals(r.getLabelDecimals());

                    labelSet = true;
                }
            }
        }

        // Color and width fall back to the same blue and 1.0 that createDefaultRule uses.
        // Visibility falls back to hidden when no matching rule gives one.
        if (composed.getColor() == null) {
            composed.setColor(new Color(100, 100, 255, 180));
        }

        if (composed.getWidth() == null) {
            composed.setWidth(1.0);
        }

        if (composed.getVisible() == null) {
            composed.setVisible(false);
        }

        if (ruleCache != null) {
            ruleCache.put(trip, composed);
        }

        return composed;
    }

    public static StyleRule createDefaultRule() {

        StyleRule rule = new StyleRule();

        rule.setMatchType(StyleRule.MatchType.DEFAULT);
        rule.setColor(new Color(100, 100, 255, 180));
        rule.setWidth(1.0);

        return rule;
    }
}
