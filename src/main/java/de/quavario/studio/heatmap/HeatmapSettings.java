package de.quavario.studio.heatmap;

import de.quavario.studio.style.StyleRule;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Alle Heatmap-Parameter: Quelle, Farbmodus, Gewichtung, Radius, Detail,
 * Intensität, Opazität, Rampe, Skalierung, Legende.
 * Serialisierbar und vom Heatmap-Renderer ausgewertet.
 */
public final class HeatmapSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Farbmodus: reine Dichte ODER Regelfarben, nach Dichte gemischt. */
    public enum ColorMode {
        DENSITY("Density"),
        RULE_COLORS("Rule colors, mixed by density");

        private final String label;

        ColorMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Welche Regeln den Farbmodus speisen: eigene Regeln der Heatmap
     * (Standard) oder der Stil der Ebene, wie auf der Karte.
     */
    public enum RuleSource {
        OWN("Own heatmap rules"),
        LAYER_STYLE("The layer's style (as on the map)");

        private final String label;

        RuleSource(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Gewichtungsmodus. */
    public enum WeightMode {
        COUNT("Each element counts 1"),
        STYLE_SIZE("Size factor of the rules"),
        ATTRIBUTE("Numeric attribute");

        private final String label;

        WeightMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Aggregation im Feld: SUM = gewichtete Summe pro km² (klassisch),
     * MEAN = Mittelwert der Werte.
     */
    public enum Aggregate {
        SUM("Sum (density per km²)"),
        MEAN("Mean of the values");

        private final String label;

        Aggregate(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Radiuseinheit: Meter am Boden oder Pixel am Bildschirm. */
    public enum RadiusUnit {
        METERS("meters on the ground"),
        PIXELS("pixels on screen (adapts to zoom)");

        private final String label;

        RadiusUnit(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Wie das Vollfarbniveau (Ramp-Ende) bestimmt wird. */
    public enum ScaleMode {
        AUTO("Fit to the view"),
        FIXED("Fixed maximum");

        private final String label;

        ScaleMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private boolean enabled = false;
    private HeatmapSource source = HeatmapSource.PLAN_ACTIVITIES;
    private String layerId;
    /** Anzeigename der Ebene für die LAYER-Quelle. */
    private String layerName;

    /** Regelquelle des Farbmodus: eigene Regeln oder die Kartendarstellung. */
    private RuleSource ruleSource = RuleSource.OWN;

    private ColorMode colorMode = ColorMode.DENSITY;
    private WeightMode weightMode = WeightMode.COUNT;
    private Aggregate aggregate = Aggregate.SUM;
    private String weightAttribute = "";

    private HeatmapColorRamp ramp = HeatmapColorRamp.CLASSIC;

    private RadiusUnit radiusUnit = RadiusUnit.METERS;
    private double radiusMeters = 400.0;
    private int radiusPixels = 18;

    /** Downsampling-Stufe 1..8 (1 = volle Auflösung). */
    private int detail = 2;

    /** Intensität (Gamma des Farbverlaufs): 0.1 .. 10. */
    private double intensity = 1.0;
    private float opacity = 0.75f;
    private boolean showLegend = true;

    /** Skalierung: Auto-Fit auf den Sichtbereich ODER fixes Maximum. */
    private ScaleMode scaleMode = ScaleMode.AUTO;
    /** Fixes Maximum (nur bei ScaleMode.FIXED; 0 = inaktiv). */
    private double fixedMaximum = 0.0;

    /** Eigene Regeln je Quelle, vorbelegt aus dem ersten Preset der Quelle. */
    private final Map<HeatmapSource, Object> ownStylers = new EnumMap<>(HeatmapSource.class);

    public HeatmapSettings() {
        setSource(HeatmapSource.PLAN_ACTIVITIES);
    }

    /** Änderungszähler: wird bei jeder Parameteränderung erhöht. */
    private long version = 0L;

    /** Aktueller Änderungszähler. */
    public long version() {
        return version;
    }

    /** Markiert das Setup als geändert. */
    void touch() {
        version++;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        touch();
    }

    public HeatmapSource getSource() {
        return source;
    }

    public void setSource(HeatmapSource source) {
        if (source == null) {
            return;
        }
        boolean firstTime = !ownStylers.containsKey(source);
        this.source = source;
        if (firstTime && !source.presets().isEmpty()) {
            applyPreset(source.presets().get(0));
        }
        touch();
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
        this.layerName = null;
        touch();
    }

    public String getLayerName() {
        return layerName;
    }

    /** Setzt die LAYER-Quelle inkl. Anzeigename. */
    public void setLayer(String layerId, String layerName) {
        this.layerId = layerId;
        this.layerName = layerName;
        touch();
    }

    public RuleSource getRuleSource() {
        return ruleSource;
    }

    public void setRuleSource(RuleSource ruleSource) {
        this.ruleSource = ruleSource;
        touch();
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
        touch();
    }

    public WeightMode getWeightMode() {
        return weightMode;
    }

    public void setWeightMode(WeightMode weightMode) {
        this.weightMode = weightMode;
        touch();
    }

    public Aggregate getAggregate() {
        return aggregate == null ? Aggregate.SUM : aggregate;
    }

    public void setAggregate(Aggregate aggregate) {
        this.aggregate = aggregate;
        touch();
    }

    public String getWeightAttribute() {
        return weightAttribute;
    }

    public void setWeightAttribute(String weightAttribute) {
        this.weightAttribute = weightAttribute == null ? "" : weightAttribute.trim();
        touch();
    }

    public HeatmapColorRamp getRamp() {
        return ramp;
    }

    public void setRamp(HeatmapColorRamp ramp) {
        if (ramp != null) {
            this.ramp = ramp;
            touch();
        }
    }

    public RadiusUnit getRadiusUnit() {
        return radiusUnit;
    }

    public void setRadiusUnit(RadiusUnit radiusUnit) {
        this.radiusUnit = radiusUnit;
        touch();
    }

    public double getRadiusMeters() {
        return radiusMeters;
    }

    public void setRadiusMeters(double radiusMeters) {
        this.radiusMeters = Math.max(1.0, radiusMeters);
        touch();
    }

    public int getRadiusPixels() {
        return radiusPixels;
    }

    public void setRadiusPixels(int radiusPixels) {
        this.radiusPixels = Math.max(1, Math.min(200, radiusPixels));
        touch();
    }

    public int getDetail() {
        return detail;
    }

    public void setDetail(int detail) {
        this.detail = Math.max(1, Math.min(8, detail));
        touch();
    }

    public double getIntensity() {
        return intensity;
    }

    public void setIntensity(double intensity) {
        this.intensity = Math.max(0.1, Math.min(10.0, intensity));
        touch();
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = Math.max(0f, Math.min(1f, opacity));
        touch();
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
        touch();
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
        touch();
    }

    public double getFixedMaximum() {
        return fixedMaximum;
    }

    public void setFixedMaximum(double fixedMaximum) {
        this.fixedMaximum = Math.max(0.0, fixedMaximum);
        touch();
    }

    /**
     * Die eigenen Regeln der Quelle als Styler-Objekt — lazy, vorbelegt aus dem
     * ersten Preset.
     */
    public Object ownStyler(HeatmapSource forSource) {
        Object styler = ownStylers.get(forSource);
        if (styler == null) {
            styler = forSource.newStyler();
            List<HeatmapSource.Preset> presets = forSource.presets();
            if (!presets.isEmpty()) {
                HeatmapSource.setRules(styler, presets.get(0).rules());
            }
            ownStylers.put(forSource, styler);
        }
        return styler;
    }

    /**
     * Übernimmt ein Preset in die EIGENEN Regeln der aktuellen Quelle. Hat das
     * Preset einen Radius, werden zusätzlich Radiuseinheit (Meter) und Radius gesetzt.
     */
    public void applyPreset(HeatmapSource.Preset preset) {
        if (preset == null) {
            return;
        }
        Object styler = ownStyler(source);
        HeatmapSource.setRules(styler, preset.rules());
        // Presets schalten auf die eigenen Regeln um.
        ruleSource = RuleSource.OWN;
        colorMode = preset.colorMode();
        ramp = preset.ramp();
        weightMode = preset.weightMode();
        weightAttribute = preset.weightAttribute() == null ? "" : preset.weightAttribute();
        aggregate = preset.aggregate();
        if (preset.radiusMeters() > 0.0) {
            radiusUnit = RadiusUnit.METERS;
            radiusMeters = preset.radiusMeters();
        }
        touch();
    }

    /** Alle eigenen Styler. */
    public Collection<Object> ownStylers() {
        return Collections.unmodifiableCollection(ownStylers.values());
    }

    /**
     * Die Regeln wurden direkt am Styler geändert — erhöht den Änderungszähler.
     */
    public void ownRulesChanged() {
        touch();
    }

    /** Signatur der Regeln (ändert sich bei jeder Regeländerung). */
    static String signatureOf(List<StyleRule> rules) {
        StringBuilder sb = new StringBuilder();
        for (StyleRule r : rules) {
            sb.append(r.getAttributeName()).append('\u0001')
                .append(r.getMatchType()).append('\u0001')
                .append(r.getMatchValue()).append('\u0001')
                .append(r.getColor() == null ? "-" : Integer.toHexString(r.getColor().getRGB()))
                .append('\u0001').append(r.getWidth()).append('\u0001')
                .append(r.getVisible())
                .append('\u0002');
        }
        return sb.toString();
    }
}
