package de.quavario.studio.style;

import de.quavario.simInfra.DataPair;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.studio.QuavaRioPanel;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Einfacher Regel-Renderer für PlanLeg-Objekte.
 *
 * <p>Features:
 * <ul>
 *   <li>Standard-Rendering (Farbe, Breite basierend auf Regeln)</li>
 *   <li>Fallback-Grau bei fehlender Farbe</li>
 *   <li>Performance-Optimierung durch Regel-Caching</li>
 * </ul>
 *
 * <p>Usage:
 * <pre>
 * StylerLegPlan styler = new StylerLegPlan();
 * StyleRule rule = styler.getRuleForLeg(person, leg);
 * // Render leg
 * </pre>
 */
public class StylerLegPlan implements Serializable {
    private static final long serialVersionUID = 1L;

    // region Fields
    private List<StyleRule> rules = new ArrayList<>();

    // Performance-Optimierung: Cache für bereits berechnete Regeln
    private transient Map<PlanLeg, StyleRule> ruleCache = new IdentityHashMap<>();
    // endregion

    // region Constructor
    /**
     * Creates a new StylerLegPlan with a default rule.
     */
    public StylerLegPlan() {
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
     * @param person Person whose leg to evaluate
     * @param currentLeg PlanLeg to evaluate
     * @return Merged style rule with all properties set
     */
    public StyleRule getRuleForLeg(Person person, PlanLeg currentLeg) {
        // Prüfe Cache zuerst
        if (ruleCache != null) {
            // Keyed by PlanLeg identity only; the person is not part of the key, so the same
            // PlanLeg object gets its first cached result even when asked for with another person.
            StyleRule cached = ruleCache.get(currentLeg);
            if (cached != null) {
                return cached;
            }
        }

        // Fallback falls Liste leer ist
        if (rules.isEmpty()) {
            // The default rule is added to the live list and returned as cached without the
            // visibility default below being applied.
            StyleRule def = createDefaultRule();
            rules.add(def);
            if (ruleCache != null) {
                ruleCache.put(currentLeg, def);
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

        // First-match-per-property: the earliest matching rule that sets color, width, visibility
        // or label settings wins for that property.
        boolean colorSet = false;
        boolean widthSet = false;
        boolean labelConfigSet = false;
        boolean visibleSet = false;

        // Iterate all rules to check for matches
        for (StyleRule r : rules) {
            // Optimierung: wenn alles gesetzt, aufhören
            if (colorSet && widthSet && labelConfigSet && visibleSet) {
                break;
            }

            // Prüfe, ob Regel zutrifft
            // Wir übergeben DataPair (person, currentLeg)
            if (r.matches(new DataPair<>(person, currentLeg), null)) {
                // 1. Sichtbarkeit (Höchste Prio / Filterung)
                if (!visibleSet && r.getVisible() != null) {
                    finalRule.setVisible(r.getVisible());
                    visibleSet = true;
                    // Wenn Regel explizit unsichtbar sagt -> Abbruch
                    if (Boolean.FALSE.equals(r.getVisible())) {
                        // An explicit visible=false stops the merge; color and width then fall to
                        // the purple 1.0 defaults below.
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
            finalRule.setColor(new Color(128, 0, 128, 150)); // Default Purple
        }
        if (finalRule.getWidth() == null) {
            finalRule.setWidth(1.0);
        }
        if (finalRule.getVisible() == null) {
            // A leg with no matching rule that sets visibility stays hidden even when color and
            // width come from rules.
            finalRule.setVisible(false); // Default unsichtbar, wenn nicht explizit erlaubt (Safety First!)
        }

        // In Cache speichern
        if (ruleCache != null) {
            ruleCache.put(currentLeg, finalRule);
        }

        return finalRule;
    }

    /**
     * Returns the rendering color for a leg, or gray as fallback.
     *
     * @param person Person whose leg to evaluate
     * @param leg PlanLeg to evaluate
     * @param panel QuavaRioPanel for context
     * @return Color for the leg
     */
    public Color getColor(Person person, PlanLeg leg, QuavaRioPanel panel) {
        StyleRule r = getRuleForLeg(person, leg);
        // getRuleForLeg always fills in a color on its merge path, so the gray fallback only
        // applies if a cached or default rule carries a null color.
        return r.getColor() != null ? r.getColor() : Color.GRAY;
    }

    /**
     * Returns the rendering width for a leg.
     *
     * @param person Person whose leg to evaluate
     * @param leg PlanLeg to evaluate
     * @param defaultWidth Default width to scale
     * @return Computed line width
     */
    public float getWidth(Person person, PlanLeg leg, float defaultWidth) {
        Double w = getRuleForLeg(person, leg).getWidth();
        // The rule width is a scale factor, not an absolute width: with defaultWidth 2.0 and rule
        // width 1.5 the result is 3.0; a missing width keeps defaultWidth unchanged.
        double factor = (w != null) ? w : 1.0;
        return (float) (defaultWidth * factor);
    }
    // endregion

    // region Default Rules
    /**
     * Gibt die Standard-Modusregeln für Legs zurück.
     *
     * @return List of style rules for different transport modes
     */
    public static List<StyleRule> getModeRules() {
        List<StyleRule> list = new ArrayList<>();

        // These are CONTAINS matches tried in list order, so an earlier entry takes precedence for
        // a mode value that contains several keys; "bicycle" still matches through "bike" first.
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "rail", Color.RED, 1.5));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "train", Color.RED, 1.5));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "bus", new Color(255, 140, 0), 1.5));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "pt", new Color(255, 140, 0), 1.5));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "car", new Color(30, 144, 255), 1.0));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "walk", new Color(50, 205, 50), 0.8));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "bike", new Color(34, 139, 34), 0.8));
        list.add(createRule("mode", StyleRule.MatchType.CONTAINS, "bicycle", new Color(34, 139, 34), 0.8));

        StyleRule def = createDefaultRule();
        // The trailing DEFAULT rule is placed last so it only fills properties that no mode rule
        // has set; gray replaces the purple default here.
        def.setColor(Color.GRAY);
        list.add(def);

        return list;
    }

    /**
     * Erstellt eine neue Regel mit allen notwendigen Feldern.
     */
    private static StyleRule createRule(String attr, StyleRule.MatchType match, String matchVal, Color c, Double w) {
        StyleRule r = new StyleRule();
        r.setAttributeName(attr);
        r.setMatchType(match);
        r.setMatchValue(matchVal);
        r.setColor(c);
        r.setWidth(w);
        return r;
    }

    /**
     * Creates a default rule for PlanLeg rendering.
     *
     * @return Default StyleRule for plan legs
     */
    public static StyleRule createDefaultRule() {
        StyleRule def = new StyleRule();
        def.setMatchType(StyleRule.MatchType.DEFAULT);
        def.setColor(new Color(128, 0, 128, 150)); // Default Purple
        def.setWidth(1.0);
        return def;
    }
    // endregion
}
