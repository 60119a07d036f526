package de.quavario.studio.heatmap;

import java.awt.Color;

/**
 * Selectable sequential colour ramps for the heatmap. Each ramp is given as a
 * small list of RGB stops and linearly interpolated into a 256-entry lookup
 * table, so {@link #rgbAt(double)} is a plain array read.
 *
 * <p>All ramps go from low intensity to high. Colours are handed out as packed
 * {@code 0x123456} RGB ints; a {@link Color} form is offered too.</p>
 */
public enum HeatmapColorRamp {
CLASSIC(
            "Classic heat (blue \u2192 red)",
            0x2b83ba, 0x00c8ff, 0x37e28a, 0xfff04a, 0xff8c1a, 0xe0151b),
FIRE(
            "Fire",
            0x5c0a00, 0xb31b00, 0xf0520a, 0xffa21f, 0xffe066, 0xfffde0),
MAGMA(
            "Magma",
            0x1c1044, 0x4f127b, 0x812581, 0xb5367a, 0xe55064, 0xfb8761, 0xfec287, 0xfcfdbf),
INFERNO(
            "Inferno",
            0x1b0c41, 0x4a0c6b, 0x781c6d, 0xa52c60, 0xcf4446, 0xed6925, 0xfb9b06, 0xf7d13d, 0xfcffa4),
PLASMA(
            "Plasma",
            0x0d0887, 0x5302a3, 0x8b0aa5, 0xb83289, 0xdb5c68, 0xf48849, 0xfebc2a, 0xf0f921),
VIRIDIS(
            "Viridis",
            0x440154, 0x46327e, 0x365c8d, 0x277f8e, 0x1fa187, 0x4ac16d, 0xa0da39, 0xfde725),
TURBO(
            "Turbo (rainbow)",
            0x30123b, 0x4662d7, 0x36aaf9, 0x1ae4b6, 0x72fe5e, 0xc8ef34, 0xfaba39, 0xf66b19, 0xca2a04, 0x7a0403),
ICE(
            "Ice",
            0x08306b, 0x08519c, 0x2171b5, 0x4292c6, 0x6baed6, 0x9ecae1, 0xc6dbef, 0xf0f8ff),
OCEAN(
            "Deep sea",
            0x0b1d51, 0x18457a, 0x1f6f8b, 0x2a9d8f, 0x48c9b0, 0xa6e3d2, 0xe6f7f1),
EMERALD(
            "Emerald",
            0x00441b, 0x006d2c, 0x238b45, 0x41ab5d, 0x74c476, 0xa1d99b, 0xe5f5e0),
SUNSET(
            "Sunset",
            0x2d1e3e, 0x5b2a6e, 0x9c3587, 0xd1495b, 0xf07a47, 0xf4a259, 0xf9e07f),
BLACK_BODY(
            "Night lights",
            0x1a1a2e, 0x3d2c8d, 0x916bbf, 0xc996cc, 0xffd6e0, 0xffffff);

    private final String displayName;
    /**
     * Filled once in the constructor; entry i holds the colour at t = i / 255, so rgbAt never
     * interpolates.
     */
    private final int[] lut = new int[256];

    /**
     * A ramp needs at least one stop; with exactly one, every entry is that colour.
     */
    HeatmapColorRamp(String displayName, int... stops) {
        this.displayName = displayName;
        for (int i = 0; i < 256; i++) {
            lut[i] = interpolate(stops, i / 255.0);
        }
    }

    /**
     * Linear in each RGB channel between the two surrounding stops.
     */
    private static int interpolate(final int[] stops, final double t) {
        if (stops.length == 1) {
            return stops[0];
        }
        final double pos = Math.max(0.0, Math.min(1.0, t)) * (stops.length - 1);
        // Capping at length - 2 keeps i + 1 in range when pos equals the last stop index, so t = 1
        // yields f = 1 and the final stop exactly.
        final int i = Math.min(stops.length - 2, (int) Math.floor(pos));
        // Example: six stops and t = 0.5 give pos = 2.5, i = 2, f = 0.5, halfway between stops 2
        // and 3.
        final double f = pos - i;
        final int a = stops[i];
        final int b = stops[i + 1];
        // Each channel is blended on its own and rounded, so results stay within 0..255 and never
        // carry into a neighbouring channel.
        final int r = (int) Math.round(((a >> 16) & 0xff) * (1 - f) + ((b >> 16) & 0xff) * f);
        final int g = (int) Math.round(((a >> 8) & 0xff) * (1 - f) + ((b >> 8) & 0xff) * f);
        final int bl = (int) Math.round((a & 0xff) * (1 - f) + (b & 0xff) * f);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Packed {@code 0x123456} RGB at {@code t} in {@code [0,1]}; out-of-range
     * input is clamped. The not-greater test also stays fail-safe for NaN.
     */
    public int rgbAt(final double t) {
        if (!(t > 0.0)) {
            return lut[0];
        }
        if (t >= 1.0) {
            return lut[255];
        }
        // Rounds to the nearest entry; t = 0.5 gives 128.
        return lut[(int) (t * 255 + 0.5)];
    }

    /**
     * The ramp colour at {@code t} in {@code [0,1]} as a newly allocated
     * {@link Color}.
     */
    public Color colorAt(final double t) {
        return new Color(rgbAt(t));
    }

    @Override
    public String toString() {
        return displayName;
    }
}
