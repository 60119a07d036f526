package de.quavario.studio.style;

import de.quavario.studio.railsim.TrainStatesProcessing;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Styler for trains.
 */

public class StylerTrain implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<StyleRule> rules = new ArrayList<>();

    public StylerTrain() {
        if (rules.isEmpty()) {
            rules.add(createDefaultRule());
        }
    }

    public List<StyleRule> getRules() {
        return new ArrayList<>(rules);
    }

    public void setRules(List<StyleRule> rules) {
        // Deep-copy each rule so later edits to the passed rules don't
        // silently mutate this stylist.
        this.rules = new ArrayList<>();
        for (StyleRule r : rules) {
            this.rules.add(new StyleRule(r));
        }
    }

    /**
     * Composes matching rules top-down. Per visual field, the FIRST rule in
     * declaration order that has a non-null value for that field wins (so a
     * specific `rule 'id' contains 'IC' → color red` declared above a generic
     * DEFAULT rule keeps its colour even if the DEFAULT also matches). If the
     * ruleset is empty, a default rule is added and returned.
     */
    public StyleRule getRuleForTrain(TrainStatesProcessing.RenderableTrain train) {
        // With no rules, the default rule itself is stored and returned. It has a null visible
        // value, so callers get it with null visibility rather than the hidden fallback used
        // below.
        if (rules.isEmpty()) {
            StyleRule def = createDefaultRule();
            rules.add(def);
            return def;
        }

        StyleRule composite = new StyleRule();
        composite.setColor(null);
        composite.setWidth(null);
        composite.setVisible(null);
        composite.setShowLabel(null);
        composite.setStrokeColor(null);

        boolean colorSet=false, widthSet=false, labelSet=false, visibilitySet=false;

        // Trains are matched with a null panel, so rules that depend on panel state cannot apply
        // here. There is no cache, so the composite is rebuilt on every call.
        for (StyleRule rule : rules) {
            if (colorSet && widthSet && labelSet && visibilitySet) break;
            if (rule.matches(train, null)) {
                if (!visibilitySet && rule.getVisible() != null) {
                    composite.setVisible(rule.getVisible());
                    visibilitySet = true;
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
                // The label group is copied in one step from the first matching rule with a
                // non-null showLabel.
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

        // Backstop defaults: if no matching rule sets a field, the train
        // still gets a usable colour/width; visibility defaults to hidden.
        if (composite.getColor()   == null) {
            // The fallback dark blue equals the default rule's colour. Shape is never composed for
            // trains.
            composite.setColor(new Color(0, 0, 139));
        }
        if (composite.getWidth()   == null) {
            composite.setWidth(1.0);
        }
        if (composite.getVisible() == null) {
            composite.setVisible(false);
        }
        return composite;
    }

    /**
     * Order matters: the single-letter "G" would also match any id containing G, so the more
     * specific prefixes sit above it. The DEFAULT rule recolored gray catches everything else.
     */
    public static List<StyleRule> getCategoryRules() {
        List<StyleRule> list = new ArrayList<>();
        list.add(createRule("id", StyleRule.MatchType.CONTAINS, "IC",  Color.RED,          1.2));
        list.add(createRule("id", StyleRule.MatchType.CONTAINS, "EC",  Color.RED,          1.2));
        list.add(createRule("id", StyleRule.MatchType.CONTAINS, "FV",  Color.RED,          1.2));
        list.add(createRule("id", StyleRule.MatchType.CONTAINS, "RV",  new Color(50, 205, 50), 1.0));
        list.add(createRule("id", StyleRule.MatchType.CONTAINS, "RE",  new Color(50, 205, 50), 1.0));
        list.add(createRule("id", StyleRule.MatchType.CONTAINS, "G",   new Color(139, 69, 19), 1.0));
        StyleRule def = createDefaultRule();
        def.setColor(Color.GRAY);
        list.add(def);
        return list;
    }

    private static StyleRule createRule(String attr, StyleRule.MatchType matchType,
                                        String matchVal, Color c, Double width) {
        StyleRule r = new StyleRule();
        r.setAttributeName(attr);
        r.setMatchType(matchType);
        r.setMatchValue(matchVal);
        r.setColor(c);
        r.setWidth(width);
        return r;
    }

    public static StyleRule createDefaultRule() {
        // Default = dark blue colour with base width.
        StyleRule defaultRule = new StyleRule();
        defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
        defaultRule.setColor(new Color(0, 0, 139));
        defaultRule.setWidth(1.0);
        return defaultRule;
    }

}
