/*
 * Collects paint entries (owner, colour, width factor) in insertion order in three parallel
 * growable arrays. emit then drops redundant stacked copies and passes the survivors to a callback
 * in their original order. The filter walks backwards, so for each owner and each distinct colour
 * and width pair the topmost copiesNeeded copies survive. Owners are matched by identity, not
 * equals, and emit leaves the buffers untouched.
 */
package de.quavario.studio;

import java.awt.Color;
import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * Drops stacked duplicate paints of the same element with the same colour and width factor,
 * while preserving the visual result.
 *
 * <p>Painting a stroke {@code src_over} {@code n} times moves the destination pixel
 * {@code 1 - (1 - alpha)^n} of the way toward the stroke colour. Once that residue is below half a
 * colour level, further copies change nothing visible, so per element and style only the topmost
 * {@link #copiesNeeded(int)} copies are kept. Opaque and fully transparent strokes keep one copy.</p>
 */
final class StackedLineFilter {

    /** Initial capacity of the buffers. */
    private static final int WINDOW_SIZE = 1024;

    private Object[] element = new Object[WINDOW_SIZE];
    private Color[] color = new Color[WINDOW_SIZE];
    private float[] factor = new float[WINDOW_SIZE];
    private int size = 0;

    void add(Object owner, Color c, float widthFactor) {
        if (size == element.length) {
            // All three arrays grow together so they keep equal lengths and stay indexed by the
            // same position.
            int n = size * 2;
            element = Arrays.copyOf(element, n);
            color = Arrays.copyOf(color, n);
            factor = Arrays.copyOf(factor, n);
        }
        element[size] = owner;
        color[size] = c;
        factor[size] = widthFactor;
        size++;
    }

    int size() {
        return size;
    }

    <T> int emit(Kept<T> out) {
        return emit(() -> {}, out);
    }

    /**
     * @param checkpoint invoked periodically during the filter pass (once every 4096 entries),
     *                   it lets the caller abort the operation.
     */
    <T> int emit(Runnable checkpoint, Kept<T> out) {
        boolean[] keep = new boolean[size];
        // per element: flat pairs of (style, copies kept so far)
        IdentityHashMap<Object, long[]> seen = new IdentityHashMap<>(Math.max(16, size / 4));
        // Backward, so the topmost copies are the ones kept
        for (int i = size - 1; i >= 0; i--) {
            // i & 0xFFF is 0 every 4096 indices and at index 0, so the checkpoint always runs at
            // least once when there are entries.
            if ((i & 0xFFF) == 0) checkpoint.run();
            Color c = color[i];
            // The style key packs the ARGB value into the upper 32 bits and the raw float bits
            // into the lower ones; the mask stops sign extension from overwriting the colour half.
            long style = ((long) c.getRGB() << 32) | (Float.floatToRawIntBits(factor[i]) & 0xFFFFFFFFL);
            long[] slots = seen.get(element[i]);
            if (slots == null) {
                seen.put(element[i], new long[]{style, 1});
                keep[i] = true; // first occurrence of this element
                continue;
            }
            int j = 0;
            // Linear scan over the (style, count) pairs, stepping by 2.
            while (j < slots.length && slots[j] != style) {
                j += 2;
            }
            if (j == slots.length) {
                slots = Arrays.copyOf(slots, slots.length + 2);
                slots[j] = style;
                slots[j + 1] = 1;
                seen.put(element[i], slots);
                keep[i] = true; // first occurrence of this element with this style
            } else if (slots[j + 1] < copiesNeeded(c.getAlpha())) {
                slots[j + 1]++;
                keep[i] = true; // still needed to reach full intensity
            }
        }

        // Forward, preserve stack order
        int kept = 0;
        for (int i = 0; i < size; i++) {
            if (keep[i]) {
                // Unchecked cast: owners are handed back as whatever type the caller's Kept
                // expects.
                out.accept((T) element[i], color[i], factor[i]);
                kept++;
            }
        }
        return kept;
    }

    /**
     * Stacked {@code src_over} copies needed for {@code round(255 * (1 - (1 - alpha/255)^n)) = 255},
     * capped at {@code 256}.
     *
     * @param alpha source alpha, {@code 0..255}.
     *
     * @return copies to keep; 1 for alpha {@code >= 255} or {@code <= 0}
     */
    static int copiesNeeded(int alpha) {
        if (alpha >= 255 || alpha <= 0) {
            return 1;
        }
        double a = alpha / 255.0;
        // Smallest n with (1-a)^n ≤ 1/510, half of one 1/255 colour step: alpha 128 gives
        // ln(1/510)/ln(0.498) ≈ 8.94, so 9 copies, and alpha 1 gives about 1587, capped to 256.
        int n = (int) Math.ceil(Math.log(1.0 / 510.0) / Math.log(1 - a));
        return Math.max(1, Math.min(256, n));
    }

    @FunctionalInterface
    interface Kept<T> {
        void accept(T owner, Color color, float widthFactor);
    }
}
