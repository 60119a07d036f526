/*
 * Holds the map view's tile opacity, overlay pattern and grid spacing, with setters that clamp or
 * ignore bad values so the fields always stay in range. exportConfig copies them, together with a
 * color the caller supplies, into the public-field Config. importConfig feeds a Config back
 * through the same setters, so a partial or damaged config cannot break those ranges. gridColorFor
 * picks a contrasting line color from a background color.
 */
package de.quavario.studio;

import java.awt.Color;
import java.io.Serializable;

/**
 * Settings for the map view background: the opacity of the map tiles and an optional
 * pattern drawn on top of the background.
 *
 * <p>This is a plain value object. The background <em>color</em> itself is not held here;
 * this class only holds the extra map settings and exports them together with a given
 * color as the serializable {@link Config}.</p>
 */
public class MapBackground {

    /** Default spacing of the grid pattern: 100 m in world coordinates. */
    public static final double DEFAULT_GRID_GAP_METRES = 100.0;

    /** The pattern drawn on top of the background color. */
    public enum Pattern {
        NONE("None"),
        GRID("Grid");

        private final String label;

        Pattern(String label) {
            this.label = label;
        }

        /**
         * Returns the display label instead of the constant name, e.g. GRID prints as Grid.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /** Opacity of the map tiles; fully opaque by default. */
    private float tileOpacity = 1.0f;

    private Pattern pattern = Pattern.NONE;

    /** Grid spacing in world (metre) coordinates. */
    private double gridGapMetres = DEFAULT_GRID_GAP_METRES;

    public float getTileOpacity() {
        return tileOpacity;
    }

    /** @param opacity 0 (fully transparent – no tiles) .. 1 (fully opaque); clamped,
     *  a non-finite value resets to 1 */
    public void setTileOpacity(float opacity) {
        // Clamps into 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0; NaN or an infinity resets to
        // fully opaque instead of being clamped.
        this.tileOpacity = Float.isFinite(opacity)
                ? Math.max(0f, Math.min(1f, opacity)) : 1f;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        // Null falls back to NONE, so getPattern never returns null.
        this.pattern = pattern != null ? pattern : Pattern.NONE;
    }

    public double getGridGapMetres() {
        return gridGapMetres;
    }

    public void setGridGapMetres(double gridGapMetres) {
        // Zero, negative or non-finite spacings are ignored and the previous value stays, so the
        // spacing is always positive and finite.
        if (Double.isFinite(gridGapMetres) && gridGapMetres > 0) {
            this.gridGapMetres = gridGapMetres;
        }
    }

    /**
     * The grid line color for a given background: white-ish lines on a dark background,
     * dark lines on a light one, so the pattern stays visible either way.
     */
    public static Color gridColorFor(Color background) {
        Color bg = background != null ? background : Color.WHITE;
        // Weighted brightness in 0..1: a mid gray of 128 gives 128/255 ≈ 0.502 and gets dark
        // lines, 127 gives ≈ 0.498 and gets light lines, and white gives 1.0.
        double luminance = (0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue()) / 255.0;
        // Both colors are mostly transparent (alpha 45 or 55 out of 255), so the grid blends with
        // the background.
        return luminance > 0.5
                ? new Color(0, 0, 0, 45)
                : new Color(255, 255, 255, 55);
    }

    /**
     * The serializable part of the map view background: the color plus the map settings
     * above.
     */
    public static class Config implements Serializable {
        private static final long serialVersionUID = 1L;
        public Color backgroundColor;
        public float tileOpacity = 1.0f;
        public Pattern pattern = Pattern.NONE;
        public double gridGapMetres = DEFAULT_GRID_GAP_METRES;
    }

    /** Snapshot of the current map settings together with the given background color. */
    public Config exportConfig(Color backgroundColor) {
        Config cfg = new Config();
        cfg.backgroundColor = backgroundColor;
        cfg.tileOpacity = tileOpacity;
        cfg.pattern = pattern;
        cfg.gridGapMetres = gridGapMetres;
        return cfg;
    }

    /** Apply a deserialized config to the map settings (the color is not applied here). */
    public void importConfig(Config cfg) {
        // A null config changes nothing. Because values pass through the setters, a gap of 0 keeps
        // the current spacing rather than restoring the default.
        if (cfg == null) return;
        setTileOpacity(cfg.tileOpacity);
        setPattern(cfg.pattern);
        setGridGapMetres(cfg.gridGapMetres);
    }
}
