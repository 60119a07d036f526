/*
 * Builds one composed style per element from an ordered rule list: getRuleFor walks the matching
 * rules, keeps the first non-null value per visual field, fills remaining gaps with gray, width
 * 1.0 and visible, and memoises the result by element identity. Subclasses supply the starting
 * rules through defaultRules, usually built with the rule and defaultRule factories. setRules
 * deep-copies its input and, like any explicit invalidateCache call, clears the cache and bumps
 * the version counter, so callers holding composed rules can compare versions to notice a reset.
 */
package de.quavario.studio.style;

import de.quavario.studio.QuavaRioPanel;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base styler for transit comparison views. Holds a flat ruleset and
 * matches features by attribute. The composed rule per element is cached
 * until the rules change.
 */
public abstract class StylerTransitComparison<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<StyleRule> rules = new ArrayList<>();
    /**
     * Keyed by reference, so two equal but distinct elements are composed separately. The panel
     * argument is not part of the key, so a rule whose match depends on panel state keeps its
     * first result until invalidateCache runs. Being transient, the map is null after
     * deserialization, which is why getRuleFor and invalidateCache recreate it.
     */
    private transient Map<T, StyleRule> ruleCache =
        new IdentityHashMap<>();

    /**
     * defaultRules runs here, inside the base constructor, before any subclass field initialisers
     * or constructor body, so subclass instance fields are still unset when it executes.
     */
    protected StylerTransitComparison() {
        rules.addAll(defaultRules());
    }

    protected abstract List<StyleRule> defaultRules();

    /**
     * Whether this styler's geometries make use of shapes.
     */
    public abstract boolean supportsShapes();

    public List<StyleRule> getRules() { return new ArrayList<>(rules); }

    public void setRules(List<StyleRule> newRules) {
        rules = new ArrayList<>();
        for (StyleRule r : newRules) rules.add(new StyleRule(r));
        invalidateCache();
    }

    public void invalidateCache() {
        if (ruleCache == null) ruleCache = new IdentityHashMap<>();
        ruleCache.clear();
        // Version counter so callers can detect that the cache was reset.
        version++;
    }

    /**
     * Transient, so it restarts at 0 after deserialization.
     */
    private transient long version = 0;
    public long getVersion() { return version; }

    /**
     * Example: with rules [EQUAL rule red width 2, DEFAULT gray width 1], an element matching both
     * gets red and width 2 from the first rule. The shape stays null because neither rule sets
     * one, and no backstop below fills it.
     */
    public StyleRule getRuleFor(T element, QuavaRioPanel panel) {
        if (ruleCache == null) ruleCache = new IdentityHashMap<>();
        StyleRule cached = ruleCache.get(element);
        if (cached != null) return cached;

        StyleRule composite = new StyleRule();
        composite.setColor(null);
        composite.setWidth(null);
        composite.setVisible(null);
        composite.setShowLabel(null);
        composite.setStrokeColor(null);
        composite.setShape(null);

        boolean colorSet = false, widthSet = false, shapeSet = false,
                labelSet = false, visibilitySet = false;

        for (StyleRule rule : rules) {
            if (colorSet && widthSet && shapeSet && labelSet && visibilitySet) break;
            if (!rule.matches(element, panel)) continue;

            if (!visibilitySet && rule.getVisible() != null) {
                composite.setVisible(rule.getVisible());
                visibilitySet = true;
                // A hidden match ends composition, so color, width and shape come only from
                // earlier rules or from the backstops below.
                if (Boolean.FALSE.equals(rule.getVisible())) break;
            }
            if (!colorSet && rule.getColor() != null) {
                composite.setColor(rule.getColor());
                // Stroke colour and stroke width come from the same rule that supplies the fill
                // colour, even when that rule leaves them null.
                composite.setStrokeColor(rule.getStrokeColor());
                composite.setStrokeWidth(rule.getStrokeWidth());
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

        if (composite.getColor()   == null) composite.setColor(Color.GRAY);
        if (composite.getWidth()   == null) composite.setWidth(1.0);
        // Unmatched elements stay visible here, since null visibility falls back to true.
        if (composite.getVisible() == null) composite.setVisible(true);

        // The cached composite is returned by reference on later calls, so changing it alters
        // every later lookup for the same element.
        ruleCache.put(element, composite);
        return composite;
    }

    /** Convenience factory for use in {@link #defaultRules()}. */
    protected static StyleRule rule(String attribute, String value,
                                    Color color, double width) {
        // Each factory rule sets visibility to true, so the first such rule that matches decides
        // visibility. Because it also sets colour and width, that same rule fixes both of those
        // fields as well.
        StyleRule r = new StyleRule();
        r.setAttributeName(attribute);
        r.setMatchType(StyleRule.MatchType.EQUAL);
        r.setMatchValue(value);
        r.setColor(color);
        r.setWidth(width);
        r.setVisible(true);
        return r;
    }

    /**
     * Because visible is set to true, placing this rule above another rule makes it decide
     * visibility, colour and width for every element it matches.
     */
    protected static StyleRule defaultRule(Color color, double width) {
        StyleRule r = new StyleRule();
        r.setMatchType(StyleRule.MatchType.DEFAULT);
        r.setColor(color);
        r.setWidth(width);
        r.setVisible(true);
        return r;
    }

    // Status-color palette: A only / B only, per-data-type colors, and
    // identical / changed.
    public static final java.awt.Color COLOR_ONLY_IN_B   = new java.awt.Color(0x1E, 0x96, 0x46);
    public static final java.awt.Color COLOR_ONLY_IN_A   = new java.awt.Color(0xC8, 0x1E, 0x3C);

    public static final java.awt.Color COLOR_STOPS       = new java.awt.Color(0xEB, 0x7D, 0x14);
    public static final java.awt.Color COLOR_DEPARTURES  = new java.awt.Color(0x8C, 0x46, 0xBE);
    public static final java.awt.Color COLOR_STOP_TIMES  = new java.awt.Color(0x00, 0x96, 0x96);
    public static final java.awt.Color COLOR_VEHICLES    = new java.awt.Color(0xBE, 0x96, 0x14);
    public static final java.awt.Color COLOR_MODE        = new java.awt.Color(0xCD, 0x3C, 0xA5);

    public static final java.awt.Color COLOR_GEOMETRY       = new java.awt.Color(0x28, 0x6E, 0xC8);
    public static final java.awt.Color COLOR_POSITION       = new java.awt.Color(0xEB, 0x7D, 0x14);
    public static final java.awt.Color COLOR_LINK_REFERENCE = new java.awt.Color(0x28, 0x6E, 0xC8);
    public static final java.awt.Color COLOR_NAME           = new java.awt.Color(0x6E, 0x78, 0x8C);
    public static final java.awt.Color COLOR_SERVICE        = new java.awt.Color(0x8C, 0x46, 0xBE);

    public static final java.awt.Color COLOR_ROUTES         = new java.awt.Color(0xEB, 0x7D, 0x14);
    public static final java.awt.Color COLOR_ATTRIBUTES     = new java.awt.Color(0x6E, 0x78, 0x8C);

    /**
     * COLOR_STOPS, COLOR_POSITION, COLOR_ROUTES and COLOR_CHANGED hold the same RGB value, so
     * Color.equals cannot tell them apart. COLOR_GEOMETRY and COLOR_LINK_REFERENCE share a value
     * too.
     */
    public static final java.awt.Color COLOR_IDENTICAL      = new java.awt.Color(0xB9, 0xBE, 0xC3);
    public static final java.awt.Color COLOR_CHANGED        = new java.awt.Color(0xEB, 0x7D, 0x14);

}
