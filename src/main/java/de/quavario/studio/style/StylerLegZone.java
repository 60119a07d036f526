package de.quavario.studio.style;

import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Einfacher Regel-Renderer für LegZone-Objekte.
 *
 * <p>Features:
 * <ul>
 *   <li>Füllfarbe und Rand für Zonen</li>
 *   <li>Label-Konfiguration</li>
 *   <li>Performance-Optimierung durch Regel-Caching</li>
 * </ul>
 *
 * <p>Usage:
 * <pre>
 * StylerLegZone styler = new StylerLegZone();
 * StyleRule rule = styler.getRuleForZone(zone, panel);
 * // Render zone
 * </pre>
 */
public class StylerLegZone implements Serializable {
    private static final long serialVersionUID = 1L;

    // region Fields
    private List<StyleRule> rules = new ArrayList<>();

    // Performance-Optimierung: Cache für bereits berechnete Regeln
    private transient Map<LegsLayerManager.LegZone, StyleRule> ruleCache = new IdentityHashMap<>();
    // endregion

    // region Constructor
    /**
     * Creates a new StylerLegZone with default density rules.
     */
    public StylerLegZone() {
        if (rules.isEmpty()) {
            // Default: Dichte-Regeln für den 'count' Parameter
            rules.addAll(getDensityRules(500.0, "count"));
        }
    }
    // endregion

    // region Getter/Setter
    /**
     * Returns a defensive copy of the rules list.
     *
     * @return Copy of the rules list
     */
    public List<StyleRule> getRules() {
        return new ArrayList<>(rules);
    }

    /**
     * Sets the rules list (defensive copy).
     * Invalidates the rule cache.
     *
     * @param rules New rules list
     */
    public void setRules(List<StyleRule> rules) {
        this.rules = new ArrayList<>();
        for (StyleRule r : rules) {
            this.rules.add(new StyleRule(r));
        }
        invalidateCache();
    }
    // endregion

    // region Cache Management
    /**
     * Invalidates the rule cache to force re-evaluation.
     */
    public void invalidateCache() {
        if (ruleCache == null) {
            ruleCache = new IdentityHashMap<>();
        }
        ruleCache.clear();
    }
    // endregion

    // region Rule Evaluation
    /**
     * Returns the merged style rule for a leg zone.
     * Rules are composed by property (color, stroke, labels, etc.).
     *
     * @param zone LegZone to evaluate
     * @param panel QuavaRioPanel for context
     * @return Merged style rule with all properties set
     */
    public StyleRule getRuleForZone(LegsLayerManager.LegZone zone, QuavaRioPanel panel) {
        // Prüfe Cache zuerst
        if (ruleCache != null) {
            // Identity-keyed: only the same LegZone instance hits the cache, and stale entries
            // last until invalidateCache.
            StyleRule cached = ruleCache.get(zone);
            if (cached != null) {
                return cached;
            }
        }

        if (rules.isEmpty()) {
            // The gray default with its stroke is added to the live list and cached without the
            // visibility default below being applied.
            StyleRule def = createDefaultRule();
            rules.add(def);
            if (ruleCache != null) {
                ruleCache.put(zone, def);
            }
            return def;
        }

        // Composite-Ansatz für Zonen
        StyleRule finalRule = new StyleRule();
        finalRule.setColor(null);
        finalRule.setWidth(null);
        finalRule.setVisible(null);
        finalRule.setShowLabel(null);
        finalRule.setStrokeColor(null);
        // Stroke width starts at 0.0, not null, so a missing stroke is detected by the stroke
        // color alone.
        finalRule.setStrokeWidth(0.0);

        boolean colorSet = false;
        // Width is not merged for zones; stroke color and stroke width take its place as the
        // fourth property group.
        boolean strokeSet = false; // Rand-Farbe und Dicke
        boolean labelConfigSet = false;
        boolean visibleSet = false;

        for (StyleRule r : rules) {
            if (colorSet && strokeSet && labelConfigSet && visibleSet) {
                break;
            }

            if (r.matches(zone, panel)) {
                // 1. Sichtbarkeit (Höchste Prio / Filterung)
                if (!visibleSet && r.getVisible() != null) {
                    finalRule.setVisible(r.getVisible());
                    visibleSet = true;
                    
                    // "First Match Wins" für Visibility; explizit unsichtbar -> Abbruch
                    if (Boolean.FALSE.equals(r.getVisible())) {
                        // The first matching rule that sets visibility decides it; visible=false
                        // stops the merge, and fill and stroke fall to the gray defaults below.
                        break;
                    }
                }

                // 2. Farbe (Flächenfüllung)
                if (!colorSet && r.getColor() != null) {
                    finalRule.setColor(r.getColor());
                    colorSet = true;
                }

                // 3. Rand (Stroke)
                if (!strokeSet && r.getStrokeColor() != null) {
                    finalRule.setStrokeColor(r.getStrokeColor());
                    // Stroke width is copied from the same rule as the stroke color, even when
                    // that rule leaves it unset or zero, so the two always come from one rule.
                    finalRule.setStrokeWidth(r.getStrokeWidth());
                    strokeSet = true;
                }

                // 4. Labels
                if (!labelConfigSet && r.getShowLabel() != null) {
                    finalRule.setShowLabel(r.getShowLabel());
                    finalRule.setLabelAttributeName(r.getLabelAttributeName());
                    finalRule.setLabelColor(r.getLabelColor());
                    finalRule.setLabelBackgroundColor(r.getLabelBackgroundColor());
                    finalRule.setLabelSize(r.getLabelSize());
                    finalRule.setLabelVerticalOffset(r.getLabelVerticalOffset());
                    finalRule.setLabelScaleFactor(r.getLabelScaleFactor());
                    finalRule.setLabelDecimals(r.getLabelDecimals());
                    labelConfigSet = true;
                }
            }
        }

        // Defaults
        if (finalRule.getColor() == null) {
            finalRule.setColor(Color.LIGHT_GRAY);
        }
        if (finalRule.getStrokeColor() == null) {
            // Stroke color and width are defaulted together, so a gray border always has width 1.0
            // rather than the 0.0 set above.
            finalRule.setStrokeColor(Color.GRAY);
            finalRule.setStrokeWidth(1.0);
        }
        if (finalRule.getVisible() == null) {
            // Zones with no matching rule that sets visibility are hidden, like legs and flows.
            finalRule.setVisible(false);
        }

        // In Cache speichern
        if (ruleCache != null) {
            ruleCache.put(zone, finalRule);
        }

        return finalRule;
    }
    // endregion

    // region Default Rules
    /**
     * Creates a default style rule for zone rendering.
     *
     * @return Default StyleRule (Light Gray / Gray Stroke)
     */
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
     * Gibt die Standard-Regeln für Zonen (Dichte) zurück.
     * Delegates to StylerTripZone.
     *
     * @param maxVal Maximum value for scaling
     * @param attr Attribute name for evaluation
     * @return List of style rules for density rendering
     */
    public static List<StyleRule> getDensityRules(double maxVal, String attr) {
        // The constructor uses StylerTripZone's density rules with maximum 500.0 on "count", so
        // leg zones share that rule set.
        return StylerTripZone.getDensityRules(maxVal, attr);
    }
    // endregion
}
