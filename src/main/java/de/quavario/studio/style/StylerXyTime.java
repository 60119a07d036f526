/*
 * Resolves how a point is drawn by walking an ordered list of StyleRule entries, where for each
 * property the first matching rule that sets it wins, and properties no match sets get fixed
 * fallbacks. getRuleFor first asks XyTimeManager whether the point is active at the time, then
 * reads its numeric value and the raw values of any other attributes the rules test, and composes
 * or reuses a cached result for that combination. getRuleForValue does the same for the value
 * alone. The caches are transient and rebuilt lazily; setRules and invalidateCache clear them and
 * raise a version counter. Static factories build preset rule lists.
 */
package de.quavario.studio.style;

import de.quavario.studio.xyt.XyTimeManager;
import de.quavario.studio.xyt.XyTimePoint;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Ein StylerXyTime hält eine Liste von Regeln (StyleRules) 
 * und bestimmt anhand eines Wertes das passende Aussehen.
 */
public class StylerXyTime implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Die Liste aller konfigurierten Stil-Regeln. */
    private List<StyleRule> rules = new ArrayList<>();
    
    /** Cache für Performance: Verhindert doppelte Berechnungen bei gleichen Werten. */
    private transient Map<Double, StyleRule> ruleCache = new HashMap<>();
    
    /** Cache für vorab geparste Match-Werte (verhindert Double.parseDouble in der Schleife). */
    private transient List<Double> parsedMatchValues = new ArrayList<>();

    /**
     * Starts with the single DEFAULT rule from getBasicPointsRules, so a fresh styler draws every
     * active point in one colour.
     */
    public StylerXyTime() {
        // Ohne Regeln mit der einfachen Punkt-Vorlage starten
        if (rules.isEmpty()) {
            rules.addAll(getBasicPointsRules());
        }
    }
    
    private void checkAndPreParseRules() {
        // Nur neu parsen, wenn sich die Regelanzahl geändert hat oder der Cache fehlt (nach Load/Invalidate)
        if (parsedMatchValues == null || parsedMatchValues.size() != rules.size()) {
            parsedMatchValues = new ArrayList<>();
            for (StyleRule r : rules) {
                double val = 0.0;
                try {
                    String matchVal = r.getMatchValue();
                    if (matchVal != null && !matchVal.trim().isEmpty()) {
                        val = Double.parseDouble(matchVal.trim());
                    }
                } catch (Exception ex) {
                    // Fehler in der Regel-Konfiguration ignorieren
                }
                // A value is added for every rule, with 0.0 for empty or unparseable text, so
                // index i here always belongs to rule i in compose.
                parsedMatchValues.add(val);
            }
        }
    }

    /** Unsichtbare Regel für Punkte, die zum angefragten Zeitpunkt nicht aktiv sind. */
    private static final StyleRule HIDDEN = hiddenRule();
    /** Attribute außer "value", die Regel-Matches auslösen (einmal pro Regelsatz ermittelt). */
    private transient String[] otherAttributes;

    /**
     * Visibility is the only property set, so compose-style fallbacks do not apply to this shared
     * instance.
     */
    private static StyleRule hiddenRule() {
        StyleRule r = new StyleRule();
        r.setVisible(false);
        return r;
    }

    /**
     * Keys are the point value followed by the raw strings of the other attributes, in the order
     * of otherAttributes(); transient, so it is recreated in getRuleFor after deserialization.
     */
    private transient Map<List<Object>, StyleRule> keyedRuleCache = new HashMap<>();

    /** "value" (bzw. leere Bezeichnung) bezeichnet den numerischen Punktwert. */
    private static boolean isValueAttribute(String attributeName) {
        // Null, blank and "value" in any case or padding all refer to the numeric point value.
        return attributeName == null || attributeName.isBlank()
                || "value".equalsIgnoreCase(attributeName.trim());
    }

    /** Attribute außer "value", die Regel-Matches auslösen (einmal pro Regelsatz ermittelt). */
    private String[] otherAttributes() {
        // LinkedHashSet removes duplicates and keeps first-seen order, which fixes the slot order
        // in cache keys; e.g. attribute names "value", " zone ", "zone", "type" give ["zone",
        // "type"]. DEFAULT rules are skipped because they match without reading any attribute.
        String[] cached = otherAttributes;
        if (cached == null) {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (StyleRule r : rules) {
                if (r.getMatchType() != StyleRule.MatchType.DEFAULT
                        && !isValueAttribute(r.getAttributeName())) {
                    names.add(r.getAttributeName().trim());
                }
            }
            cached = names.toArray(String[]::new);
            otherAttributes = cached;
        }
        return cached;
    }

    /**
     * Liefert die für den Punkt zum angegebenen Zeitpunkt gültige Regel.
     * Neben dem Wert werden die Rohwerte der übrigen Regel-Attribute
     * berücksichtigt; das Ergebnis wird je Kombination zwischengespeichert.
     */
    public StyleRule getRuleFor(XyTimeManager layer, XyTimePoint point, double time) {
        // Inactive points get the shared hidden rule without evaluating any rule.
        if (!layer.isActiveAt(point, time)) return HIDDEN;
        double value = layer.getValueAtTime(point, time);
        String[] others = otherAttributes();
        // With no other attributes tested, the value-only cache is enough.
        if (others.length == 0) return getRuleForValue(value);

        Object[] rawVals = new Object[1 + others.length];
        rawVals[0] = value;
        String[] raw = new String[others.length];
        for (int i = 0; i < others.length; i++) {
            raw[i] = layer.rawAttributeAt(point, others[i], time);
            rawVals[1 + i] = raw[i];
        }
        // The list compares element by element, so two lookups with the same value and the same
        // raw strings hit the same entry; the value is boxed as a Double.
        List<Object> key = Arrays.asList(rawVals);
        if (keyedRuleCache == null) keyedRuleCache = new HashMap<>();
        StyleRule cached = keyedRuleCache.get(key);
        // compose never returns null, so a null here always means not yet computed.
        if (cached != null) return cached;

        // Maps a rule's trimmed attribute name back to the raw string read for it; a name outside
        // the list yields null.
        StyleRule result = compose(value, name -> {
            for (int i = 0; i < others.length; i++) {
                if (others[i].equals(name == null ? null : name.trim())) return raw[i];
            }
            return null;
        });
        keyedRuleCache.put(key, result);
        return result;
    }
    
    public StyleRule getRuleForValue(double value) {
        // Double key equality treats NaN as equal to NaN, but 0.0 and -0.0 as different keys.
        if (ruleCache != null && ruleCache.containsKey(value)) {
            return ruleCache.get(value);
        }

        // The created default rule is stored in the rule list itself and returned as that same
        // object, not a composed copy.
        if (rules.isEmpty()) {
            StyleRule defaultRule = createDefaultRule();
            rules.add(defaultRule);
            if (ruleCache != null) ruleCache.put(value, defaultRule);
            return defaultRule;
        }

        // Rules on other attributes are tested against null here, since no raw attribute values
        // are available.
        StyleRule result = compose(value, name -> null);
        if (ruleCache != null) ruleCache.put(value, result);
        return result;
    }

    private StyleRule compose(double value, java.util.function.Function<String, String> otherRawAttr) {
        // Guarantees at least one rule before parsing, so the loop below always has something to
        // scan.
        if (rules.isEmpty()) rules.add(createDefaultRule());
        checkAndPreParseRules();

        // A new object per call, so callers of compose never share a result with the rule list.
        StyleRule finalRule = new StyleRule();
        // null = noch nicht gesetzt: die erste passende Regel mit einem Wert
        // legt das jeweilige Attribut fest.
        finalRule.setColor(null);
        finalRule.setWidth(null);
        finalRule.setShape(null);
        finalRule.setVisible(null);
        finalRule.setShowLabel(null);
        finalRule.setStrokeColor(null);

        boolean isColorSet = false, isWidthSet = false, isShapeSet = false, isLabelSet = false, isVisibilitySet = false;

        for (int i = 0; i < rules.size(); i++) {
            StyleRule r = rules.get(i);
            // Stops scanning once all five tracked properties are fixed, since later rules could
            // not change them.
            if (isColorSet && isWidthSet && isShapeSet && isLabelSet && isVisibilitySet) break;

            boolean match = false;
            // DEFAULT always matches: placed last it acts as a fallback, placed first it shadows
            // later rules for every property it sets.
            if (r.getMatchType() == StyleRule.MatchType.DEFAULT) {
                match = true;
            } else if (!isValueAttribute(r.getAttributeName())) {
                // Regel für ein anderes Attribut: Vergleich mit dessen Rohwert.
                match = r.matchesAttributeValue(otherRawAttr.apply(r.getAttributeName()));
            } else {
                // Looks up the value parsed for this same rule index; a missing entry counts as
                // 0.0.
                double targetValue = (parsedMatchValues != null && i < parsedMatchValues.size()) ? parsedMatchValues.get(i) : 0.0;
                // Any match type not listed leaves match false, so such a rule never applies to
                // the value.
                switch (r.getMatchType()) {
                    case GREATER_THAN -> match = value > targetValue;
                    case LESS_THAN -> match = value < targetValue;
                    // Equality uses a tolerance of 0.000001, so 0.1 + 0.2 counts as equal to a
                    // target of 0.3.
                    case EQUAL -> match = Math.abs(value - targetValue) < 0.000001;
                    case NOT_EQUAL -> match = Math.abs(value - targetValue) >= 0.000001;
                }
            }

            if (match) {
                if (!isVisibilitySet && r.getVisible() != null) {
                    finalRule.setVisible(r.getVisible());
                    isVisibilitySet = true;
                    // A matching rule that hides the point ends the scan before its own colour,
                    // width or shape are read, so a hidden result gets the fallbacks below.
                    if (Boolean.FALSE.equals(r.getVisible())) break;
                }
                if (!isColorSet && r.getColor() != null) { finalRule.setColor(r.getColor()); isColorSet = true; }
                if (!isWidthSet && r.getWidth() != null) { finalRule.setWidth(r.getWidth()); isWidthSet = true; }
                if (!isShapeSet && r.getShape() != null) { finalRule.setShape(r.getShape()); isShapeSet = true; }
                // All label settings come together from the first matching rule that sets
                // showLabel, so they never mix values from different rules.
                if (!isLabelSet && r.getShowLabel() != null) {
                    finalRule.setShowLabel(r.getShowLabel());
                    finalRule.setLabelAttributeName(r.getLabelAttributeName());
                    finalRule.setLabelColor(r.getLabelColor());
                    finalRule.setLabelBackgroundColor(r.getLabelBackgroundColor());
                    finalRule.setLabelSize(r.getLabelSize());
                    finalRule.setLabelVerticalOffset(r.getLabelVerticalOffset());
                    finalRule.setLabelScaleFactor(r.getLabelScaleFactor());
                    finalRule.setLabelDecimals(r.getLabelDecimals());
                    isLabelSet = true;
                }
            }
        }

        // The fallback colour is the same red as createDefaultRule.
        if (finalRule.getColor() == null) finalRule.setColor(new Color(255, 0, 0, 200));
        if (finalRule.getWidth() == null) finalRule.setWidth(1.0);
        if (finalRule.getShape() == null) finalRule.setShape(StyleRule.ShapeType.CIRCLE);
        // When no matching rule sets visibility, the point is hidden.
        if (finalRule.getVisible() == null) finalRule.setVisible(false);

        return finalRule;
    }
    
    /**
     * Only the list is copied; the returned rules are the same objects held here.
     */
    public List<StyleRule> getRules() { return new ArrayList<>(rules); }

    public void setRules(List<StyleRule> rules) { 
        this.rules = new ArrayList<>();
        // Each rule is copied, so later edits to the caller's rules do not reach this styler
        // without another setRules.
        for(StyleRule r : rules) this.rules.add(new StyleRule(r));
        invalidateCache();
    }

    /**
     * Clears every derived cache, including the attribute list and parsed match values, so the
     * next lookup rebuilds them from the current rules.
     */
    public void invalidateCache() { 
        if(ruleCache == null) ruleCache = new HashMap<>();
        ruleCache.clear(); 
        if (keyedRuleCache != null) keyedRuleCache.clear();
        otherAttributes = null;
        this.parsedMatchValues = null; // WICHTIG: Parsing-Cache leeren!
        // Callers can compare this counter with a stored value to detect a style change.
        version++; // Signalisiert eine Style-Änderung
    }

    /** Versionszähler, wird bei jeder Invalidierung erhöht. */
    private transient long version = 0;

    public long getVersion() { return version; }

    /** Prüft, ob einer der angegebenen Attributnamen in den Regeln referenziert wird. */
    public boolean referencesDynamicAttributes(Set<String> dynamicAttributes) {
        // Null or empty input references nothing.
        if (dynamicAttributes == null || dynamicAttributes.isEmpty()) {
            return false;
        }
        for (StyleRule r : rules) {
            // Names are compared exactly, without trimming; a label attribute counts only when
            // that rule shows labels.
            if (dynamicAttributes.contains(r.getAttributeName())) {
                return true;
            }
            if (Boolean.TRUE.equals(r.getShowLabel())
                    && dynamicAttributes.contains(r.getLabelAttributeName())) {
                return true;
            }
        }
        return false;
    }

    // --- VORDEFINIERTE VORLAGEN ---

    public static List<StyleRule> getBasicPointsRules() {
        List<StyleRule> rules = new ArrayList<>();
        // One DEFAULT rule, so every active point is drawn as a semi-transparent blue circle.
        rules.add(createRule(StyleRule.MatchType.DEFAULT, "", new Color(0, 150, 255, 120), StyleRule.ShapeType.CIRCLE, 1.0));
        return rules;
    }

    public static List<StyleRule> getHeatmapLinearRules(double stepSize) {
        List<StyleRule> rules = new ArrayList<>();
        Color[] colors = {
            new Color(0, 0, 255, 40),    new Color(0, 128, 255, 60),  new Color(0, 255, 255, 80),
            new Color(0, 255, 128, 100), new Color(0, 255, 0, 120),   new Color(128, 255, 0, 140),
            new Color(255, 255, 0, 160), new Color(255, 192, 0, 180), new Color(255, 128, 0, 200),
            new Color(255, 64, 0, 220),  new Color(255, 0, 0, 255)
        };
        
        // Thresholds run from 10 * stepSize down to stepSize, so the first GREATER_THAN hit is the
        // highest band; with stepSize 5 a value of 23 fails 50 down to 25 and matches >20, giving
        // colors[4].
        for (int i = 10; i >= 1; i--) {
            double val = i * stepSize;
            // Whole numbers are written without a fraction, e.g. 20.0 becomes "20", while 2.5
            // stays "2.5".
            String matchVal = (val == (long)val) ? String.valueOf((long)val) : String.valueOf(val);
            rules.add(createRule(StyleRule.MatchType.GREATER_THAN, matchVal, colors[i], StyleRule.ShapeType.SQUARE, 2.0));
        }
        // Values in (0, stepSize] get the faintest colour; values at or below 0, and NaN, fall
        // through to DEFAULT.
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "0", colors[0], StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.DEFAULT, "", new Color(0, 0, 255, 15), StyleRule.ShapeType.SQUARE, 2.0));
        return rules;
    }

    /**
     * Bands step by powers of ten in descending order, so a value of 450 first matches >100 and is
     * drawn yellow.
     */
    public static List<StyleRule> getLogarithmicHeatmapRules() {
        List<StyleRule> rules = new ArrayList<>();
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "10000", new Color(255, 0, 0, 255), StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "1000",  new Color(255, 128, 0, 210), StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "100",   new Color(255, 255, 0, 170), StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "10",    new Color(0, 255, 0, 130),   StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "1",     new Color(0, 255, 255, 90),  StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "0",     new Color(0, 0, 255, 50),    StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.DEFAULT, "", new Color(0, 0, 0, 0), StyleRule.ShapeType.SQUARE, 2.0));
        return rules;
    }
    
    /**
     * Bands run in 5-unit steps from 80 down to 40, then one wide band above 0; e.g. 67 matches
     * >65 and is drawn orange.
     */
    public static List<StyleRule> getNoiseDbRules() {
        List<StyleRule> rules = new ArrayList<>();
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "80", new Color(0, 0, 128, 255),   StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "75", new Color(128, 0, 128, 230),  StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "70", new Color(255, 0, 0, 200),    StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "65", new Color(255, 128, 0, 180),  StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "60", new Color(255, 192, 0, 160),  StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "55", new Color(255, 255, 0, 140),  StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "50", new Color(0, 255, 0, 110),    StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "45", new Color(0, 128, 0, 80),    StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "40", new Color(128, 255, 128, 50),  StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.GREATER_THAN, "0",  new Color(200, 200, 200, 30),   StyleRule.ShapeType.SQUARE, 2.0));
        rules.add(createRule(StyleRule.MatchType.DEFAULT, "", new Color(0, 0, 0, 0), StyleRule.ShapeType.SQUARE, 2.0));
        return rules;
    }

    /**
     * Matches the fallback red of compose, so an unstyled point looks the same either way.
     */
    public static StyleRule createDefaultRule() {
        return createRule(StyleRule.MatchType.DEFAULT, "", new Color(255, 0, 0, 200), StyleRule.ShapeType.CIRCLE, 1.0);
    }

    /**
     * Every preset rule tests the numeric value, so preset lists add no other attributes to cache
     * keys.
     */
    private static StyleRule createRule(StyleRule.MatchType mt, String val, Color c, StyleRule.ShapeType s, double w) {
        StyleRule r = new StyleRule();
        r.setAttributeName("value");
        r.setMatchType(mt);
        r.setMatchValue(val);
        r.setColor(c);
        r.setShape(s);
        r.setWidth(w);
        return r;
    }
}
