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
 * Einfacher Regel-Renderer für SimpleLeg-Objekte.
 *
 * <p>Features:
 * <ul>
 *   <li>Standard-Linie als Default-Regel</li>
 *   <li>Performance-Optimierung durch Regel-Caching</li>
 * </ul>
 *
 * <p>Usage:
 * <pre>
 * StylerLeg styler = new StylerLeg();
 * StyleRule rule = styler.getRuleForLeg(leg, panel);
 * // Render leg
 * </pre>
 */
public class StylerLeg implements Serializable {
    private static final long serialVersionUID = 1L;

    // region Fields
    private List<StyleRule> rules = new ArrayList<>();

    // Performance-Optimierung: Cache für bereits berechnete Regeln
    private transient Map<LegsLayerManager.SimpleLeg, StyleRule> ruleCache = new IdentityHashMap<>();
    // endregion

    // region Constructor
    /**
     * Creates a new StylerLeg with a default rule.
     */
    public StylerLeg() {
        // Only a freshly constructed instance reaches here, so this always adds exactly one
        // default rule; a deserialized instance keeps its stored list instead.
        if (rules.isEmpty()) {
            rules.add(createDefaultRule());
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
     * Returns the merged style rule for a leg.
     * Rules are composed by property (color, width, labels, etc.).
     *
     * @param leg Leg to evaluate
     * @param panel QuavaRioPanel for context
     * @return Merged style rule with all properties set
     */
    public StyleRule getRuleForLeg(LegsLayerManager.SimpleLeg leg, QuavaRioPanel panel) {
        // Prüfe Cache zuerst
        if (ruleCache != null) {
            // The cache is keyed by identity, so two equal but distinct legs are evaluated
            // separately, and an entry is never refreshed until invalidateCache runs after a rules
            // change.
            StyleRule cached = ruleCache.get(leg);
            if (cached != null) {
                return cached;
            }
        }

        // Fallback falls Liste leer ist
        if (rules.isEmpty()) {
            // The default rule is added to the live list and cached as is, so this path skips the
            // null-to-default filling below; its visibility stays whatever createDefaultRule
            // leaves unset.
            StyleRule def = createDefaultRule();
            rules.add(def);
            if (ruleCache != null) {
                ruleCache.put(leg, def);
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

        // Each property is taken from the first matching rule that sets it, so rule order decides
        // precedence rather than later rules overriding earlier ones.
        boolean colorSet = false;
        boolean widthSet = false;
        boolean labelConfigSet = false;
        boolean visibleSet = false;

        for (StyleRule r : rules) {
            // Optimierung: wenn alles gesetzt, aufhören
            if (colorSet && widthSet && labelConfigSet && visibleSet) {
                // Once all four property groups are filled, later rules cannot change the result,
                // so their matches need not be evaluated.
                break;
            }

            // Prüfe, ob Regel zutrifft
            if (r.matches(leg, panel)) {
                // 1. Sichtbarkeit (Höchste Prio / Filterung)
                if (!visibleSet && r.getVisible() != null) {
                    finalRule.setVisible(r.getVisible());
                    visibleSet = true;
                    // Wenn Regel explizit unsichtbar sagt -> Abbruch
                    if (Boolean.FALSE.equals(r.getVisible())) {
                        // A matching rule with visible=false ends the merge at once, so color,
                        // width and labels from this rule and all later rules are skipped; the
                        // defaults below then fill them.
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
                    // The label settings are copied as a group from the one rule that sets
                    // showLabel, so a later rule cannot supply only a missing label color or size.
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
            finalRule.setColor(new Color(50, 150, 50, 180)); // Default Grün
        }
        if (finalRule.getWidth() == null) {
            finalRule.setWidth(1.0);
        }
        if (finalRule.getVisible() == null) {
            // With no matching rule that sets visibility, the leg is hidden even if color and
            // width were matched.
            finalRule.setVisible(false); // Default unsichtbar, wenn nicht explizit erlaubt (Safety First!)
        }

        // In Cache speichern
        if (ruleCache != null) {
            // The merged rule object is shared by all later lookups of this leg, so callers that
            // change it also change what later lookups return.
            ruleCache.put(leg, finalRule);
        }

        return finalRule;
    }
    // endregion

    // region Default Rule Creation
    /**
     * Creates a default style rule for leg styling.
     *
     * @return Default StyleRule configured for legs
     */
    public static StyleRule createDefaultRule() {
        StyleRule def = new StyleRule();
        def.setMatchType(StyleRule.MatchType.DEFAULT);
        def.setColor(new Color(50, 150, 50, 180)); // Grün
        def.setWidth(1.0);
        return def;
    }
    // endregion
}
