/*
 * Builds one effective fill, outline, label and visibility style for each trip zone. For each
 * property group, it takes the value from the first matching rule in an ordered list, then applies
 * fallbacks. Composed styles are memoised per zone object and cleared by setRules. The memo is
 * transient and therefore null after deserialization; lookups skip caching until invalidateCache
 * recreates it. Line width is never composed here, which matches the factory rules that all set
 * width to null.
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

public class StylerTripZone implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Earlier rules take priority for each property, so the density bands run from the highest
     * threshold down.
     */
    private List<StyleRule> rules = new ArrayList<>();
    /**
     * Identity keys: a different zone object with equal content is composed again, and panel
     * changes are not seen until invalidateCache runs.
     */
    private transient Map<TripsLayerManager.TripZone, StyleRule> ruleCache = new IdentityHashMap<>();

    public StylerTripZone() {
        // Default content is a density ramp on "count" for a maximum of 500.
        if (this.rules.isEmpty()) {
            this.rules.addAll(getDensityRules(500.0, "count"));
        }
    }

    public List<StyleRule> getRules() {
        // A fresh list holding the same StyleRule objects.
        return new ArrayList<>(this.rules);
    }

    public void setRules(List<StyleRule> rules) {
        this.rules = new ArrayList<>();
        // Each rule is copied through the StyleRule copy constructor so the caller keeps ownership
        // of its own objects; a null list throws NullPointerException.
        for (StyleRule rule : rules) {
            this.rules.add(new StyleRule(rule));
        }
        invalidateCache();
    }

    public void invalidateCache() {
        // Recreates the transient map, which is null after deserialization.
        if (this.ruleCache == null) {
            this.ruleCache = new IdentityHashMap<>();
        }
        this.ruleCache.clear();
    }

    /**
     * Returns the composed style for this zone (highest priority set per property).
     */
    public StyleRule getRuleForZone(TripsLayerManager.TripZone zone, QuavaRioPanel panel) {
        if (this.ruleCache != null) {
            StyleRule cachedRule = this.ruleCache.get(zone);
            if (cachedRule != null) return cachedRule;
        }

        // The stored default rule is also the returned and cached object, so edits to the result
        // change the list entry.
        if (this.rules.isEmpty()) {
            StyleRule defaultRule = createDefaultRule();
            this.rules.add(defaultRule);
            if (this.ruleCache != null) this.ruleCache.put(zone, defaultRule);
            return defaultRule;
        }

        StyleRule composedRule = new StyleRule();
        composedRule.setColor(null);
        composedRule.setWidth(null);
        composedRule.setVisible(null);
        composedRule.setShowLabel(null);
        composedRule.setStrokeColor(null);
        // Starts at zero; a stroke width is only taken together with a stroke colour from the same
        // rule.
        composedRule.setStrokeWidth(0.0);
        boolean colorSet = false;
        boolean strokeSet = false;
        boolean labelSet = false;
        boolean visibilitySet = false;

        for (StyleRule rule : this.rules) {
            // The search stops early once visibility, fill, stroke and label are all chosen.
            if (colorSet && strokeSet && labelSet && visibilitySet) break;
            if (rule.matches(zone, panel)) {
                if (!visibilitySet && rule.getVisible() != null) {
                    composedRule.setVisible(rule.getVisible());
                    visibilitySet = true;
                    // A matching rule that hides the zone ends the search before its own colours
                    // are read, so fill and stroke come only from rules above it or from the
                    // fallbacks.
                    if (Boolean.FALSE.equals(rule.getVisible())) break;
                }
                if (!colorSet && rule.getColor() != null) {
                    composedRule.setColor(rule.getColor());
                    colorSet = true;
                }
                // Stroke colour and width travel as a pair, so a rule with a stroke width but no
                // stroke colour contributes nothing to the outline.
                if (!strokeSet && rule.getStrokeColor() != null) {
                    composedRule.setStrokeColor(rule.getStrokeColor());
                    composedRule.setStrokeWidth(rule.getStrokeWidth());
                    strokeSet = true;
                }
                // All label fields come from the first rule that decides showLabel, keeping one
                // rule's label settings together.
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

        if (composedRule.getColor() == null) composedRule.setColor(Color.LIGHT_GRAY);
        // Without a stroke colour, the zone gets a gray outline 1.0 wide, and the zero width set
        // above is overwritten.
        if (composedRule.getStrokeColor() == null) {
            composedRule.setStrokeColor(Color.GRAY);
            composedRule.setStrokeWidth(1.0);
        }
        // With no matching rule that decides visibility, the zone is hidden.
        if (composedRule.getVisible() == null) composedRule.setVisible(false);

        if (this.ruleCache != null) this.ruleCache.put(zone, composedRule);
        return composedRule;
    }

    public static StyleRule createDefaultRule() {
        StyleRule r = new StyleRule();
        r.setMatchType(StyleRule.MatchType.DEFAULT);
        r.setColor(Color.LIGHT_GRAY);
        r.setStrokeColor(Color.GRAY);
        r.setStrokeWidth(1.0);
        r.setWidth(null);
        return r;
    }

    /**
     * Eight GREATER_THAN bands on attr use uneven fractions of maxVal (0.9, 0.75, 0.6, 0.45, 0.3,
     * 0.15, 0.05, 0), with fill alpha falling from 240 to 80. For maxVal 500 the first two
     * thresholds are "450" and "375". Only the lowest band uses a 0.5 outline; the others use
     * borderW.
     */
    public static List<StyleRule> getDensityRules(double maxVal, String attr) {
        List<StyleRule> newRules = new ArrayList<>();
        double borderW = 1.0;

        newRules.add(createRule(attr, maxVal * 0.9,  new Color(220, 20, 60, 240),   new Color(100,0,0), borderW));
        newRules.add(createRule(attr, maxVal * 0.75, new Color(255, 69, 0, 220),    new Color(180,50,0), borderW));
        newRules.add(createRule(attr, maxVal * 0.6,  new Color(255, 140, 0, 200),   new Color(200,100,0), borderW));
        newRules.add(createRule(attr, maxVal * 0.45, new Color(255, 215, 0, 180),   new Color(180,150,0), borderW));
        newRules.add(createRule(attr, maxVal * 0.3,  new Color(154, 205, 50, 160),  new Color(100,150,30), borderW));
        newRules.add(createRule(attr, maxVal * 0.15, new Color(50, 205, 50, 140),   new Color(30,120,30), borderW));
        newRules.add(createRule(attr, maxVal * 0.05, new Color(0, 191, 255, 120),   new Color(0,100,180), borderW));
        newRules.add(createRule(attr, 0.0,           new Color(135, 206, 250, 80),  new Color(100,149,237), 0.5));

        // Placed after the band with threshold "0", this EQUAL "0" rule only decides properties
        // that no earlier matching rule already set; it gives both fill and stroke full
        // transparency.
        StyleRule r0 = new StyleRule();
        r0.setAttributeName(attr);
        r0.setMatchType(StyleRule.MatchType.EQUAL);
        r0.setMatchValue("0");
        r0.setColor(new Color(0,0,0,0));
        r0.setStrokeColor(new Color(0,0,0,0));
        newRules.add(r0);

        // The default rule goes last, so its light gray fill and gray outline only fill gaps.
        newRules.add(createDefaultRule());
        return newRules;
    }

    private static StyleRule createRule(String attr, double val, Color fill, Color stroke, double strokeW) {
        StyleRule r = new StyleRule();
        r.setAttributeName(attr);
        r.setMatchType(StyleRule.MatchType.GREATER_THAN);
        // The threshold is rounded up to a whole number and stored as text; a fractional product
        // such as 0.45 × 101 = 45.45 becomes "46".
        r.setMatchValue(String.valueOf((int)Math.ceil(val)));
        r.setColor(fill);
        r.setStrokeColor(stroke);
        r.setStrokeWidth(strokeW);
        r.setWidth(null);
        return r;
    }
}
