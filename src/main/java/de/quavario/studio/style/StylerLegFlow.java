package de.quavario.studio.style;

import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Einfacher Regel-Renderer für LegFlow-Objekte.
 *
 * <p>Features:
 * <ul>
 *   <li>Standard-Flussregeln für das Attribut 'count'</li>
 *   <li>Zonen-Isolation</li>
 *   <li>Performance-Optimierung durch Regel-Caching</li>
 * </ul>
 *
 * <p>Usage:
 * <pre>
 * StylerLegFlow styler = new StylerLegFlow();
 * StyleRule rule = styler.getRuleForFlow(flow, panel);
 * // Render flow
 * </pre>
 */
public class StylerLegFlow implements Serializable {
    private static final long serialVersionUID = 1L;

    // region Fields
    private List<StyleRule> rules = new ArrayList<>();

    // Performance-Optimierung: Cache für bereits berechnete Regeln
    private transient Map<LegsLayerManager.LegFlow, StyleRule> ruleCache = new IdentityHashMap<>();
    // endregion

    // region Constructor
    /**
     * Creates a new StylerLegFlow with default flow rules.
     */
    public StylerLegFlow() {
        if (rules.isEmpty()) {
            // Default: Flussregeln für den 'count' Parameter
            rules.addAll(getFlowRules(200.0, "count"));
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

    // region Flow Zone Isolation
    /**
     * Checks if flow zone isolation rules are active.
     *
     * @return true if isolation rules are present
     */
    public boolean hasIsolation() {
        // Isolation state is derived from the current rules list, not stored separately, so any
        // setRules call can switch it on or off.
        return FlowZoneIsolation.hasIsolation(rules);
    }

    /**
     * Isolates the given zones and replaces the rules accordingly.
     *
     * @param allowedZoneIds Zone IDs that should remain visible
     */
    public void isolateZones(Collection<String> allowedZoneIds) {
        // The isolated list goes through setRules, so it is copied rule by rule and the flow cache
        // is cleared; cached flows styled before isolation are not returned afterwards.
        setRules(FlowZoneIsolation.isolate(rules, allowedZoneIds));
    }

    /**
     * Clears all flow zone isolation rules.
     */
    public void clearIsolation() {
        setRules(FlowZoneIsolation.clear(rules));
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
     * Returns the merged style rule for a LegFlow.
     * Rules are composed by property (color, width, labels, etc.).
     *
     * @param flow LegFlow to evaluate
     * @param panel QuavaRioPanel for context
     * @return Merged style rule with all properties set
     */
    public StyleRule getRuleForFlow(LegsLayerManager.LegFlow flow, QuavaRioPanel panel) {
        // Prüfe Cache zuerst
        if (ruleCache != null) {
            // Lookups go by object identity; a rebuilt LegFlow with the same data misses the cache
            // and is evaluated again.
            StyleRule cached = ruleCache.get(flow);
            if (cached != null) {
                return cached;
            }
        }

        if (rules.isEmpty()) {
            // The transparent zero-width default is stored in the live list and cached without the
            // visibility default below being applied.
            StyleRule def = createDefaultRule();
            rules.add(def);
            if (ruleCache != null) {
                ruleCache.put(flow, def);
            }
            return def;
        }

        // Composite-Ansatz: Zusammensetzen einer finalen Regel aus mehreren Treffern
        StyleRule finalRule = new StyleRule();
        // Basis-Defaults (null = nicht gesetzt)
        finalRule.setColor(null);
        finalRule.setWidth(null);
        finalRule.setVisible(null);
        finalRule.setShowLabel(null);
        finalRule.setStrokeColor(null);

        // Precedence is first-match-per-property: the earliest matching rule that sets a property
        // wins, so the order of the flow rules decides results.
        boolean colorSet = false;
        boolean widthSet = false;
        boolean labelConfigSet = false;
        boolean visibleSet = false;

        for (StyleRule r : rules) {
            // Optimierung: wenn alles gesetzt, aufhören
            if (colorSet && widthSet && labelConfigSet && visibleSet) {
                break;
            }

            // Prüfe, ob Regel zutrifft
            if (r.matches(flow, panel)) {
                // 1. Sichtbarkeit (Höchste Prio / Filterung)
                if (!visibleSet && r.getVisible() != null) {
                    finalRule.setVisible(r.getVisible());
                    visibleSet = true;
                    // Wenn Regel explizit unsichtbar sagt -> Abbruch
                    if (Boolean.FALSE.equals(r.getVisible())) {
                        // An explicit visible=false from the first matching rule that sets
                        // visibility stops the merge; remaining properties fall to the transparent
                        // defaults below.
                        break;
                    }
                }

                // 2. Farbe
                if (!colorSet && r.getColor() != null) {
                    finalRule.setColor(r.getColor());
                    colorSet = true;
                }

                // 3. Breite
                if (!widthSet && r.getWidth() != null) {
                    finalRule.setWidth(r.getWidth());
                    widthSet = true;
                }

                // 4. Labels
                if (!labelConfigSet && r.getShowLabel() != null) {
                    finalRule.setShowLabel(r.getShowLabel());
                    // Wenn showLabel gesetzt ist, nehmen wir auch die Konfiguration mit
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

        // Defaults anwenden, falls Eigenschaften nie gesetzt wurden
        if (finalRule.getColor() == null) {
            // Falls keine Regel greift -> Transparent
            finalRule.setColor(new Color(0, 0, 0, 0));
        }
        if (finalRule.getWidth() == null) {
            finalRule.setWidth(0.0);
        }
        if (finalRule.getVisible() == null) {
            // Flows without any matching rule that sets visibility stay hidden.
            finalRule.setVisible(false); // Default unsichtbar, wenn nicht explizit erlaubt (Safety First!)
        }

        // In Cache speichern
        if (ruleCache != null) {
            ruleCache.put(flow, finalRule);
        }

        return finalRule;
    }
    // endregion

    // region Default Rules
    /**
     * Creates a default transparent rule for flow styling.
     *
     * @return Default transparent StyleRule
     */
    public static StyleRule createDefaultRule() {
        StyleRule r = new StyleRule();
        r.setMatchType(StyleRule.MatchType.DEFAULT);
        r.setColor(new Color(0, 0, 0, 0));
        r.setWidth(0.0);
        return r;
    }

    /**
     * Gibt die Standard-Regeln für Flows zurück.
     * Delegates to StylerTripFlow.
     *
     * @param maxVal Maximum value for scaling
     * @param attr Attribute name for evaluation
     * @return List of style rules for flow rendering
     */
    public static List<StyleRule> getFlowRules(double maxVal, String attr) {
        // Both this styler's constructor and outside callers get StylerTripFlow's flow rule set,
        // so changes there also change the default leg-flow styling.
        return StylerTripFlow.getFlowRules(maxVal, attr);
    }
    // endregion
}
