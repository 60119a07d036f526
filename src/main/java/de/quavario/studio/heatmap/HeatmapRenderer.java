package de.quavario.studio.heatmap;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Turns a {@link HeatPoints} batch into a heatmap image for the current view:
 * accumulation -> several box-blur passes (the heatmap radius) -> normalization
 * -> color ramp.
 *
 * <p>The field covers the viewport plus a margin of three blur radii on every side,
 * so there are no edge artifacts. The raster is computed with one cell per
 * {@code detail} pixels and gets coarser (LOD) when the blur radius would exceed
 * {@link #MAX_BLUR_CELLS} cells; {@link #upscale} then enlarges it bilinearly to
 * the screen size.</p>
 */
final class HeatmapRenderer {

    /** The currently visible world <-> screen transform. */
    record View(int width, int height, double scale, double translateX, double translateY) {
        double screenX(double x) {
            // Screen y grows downward while world y grows upward, hence translateY - y.
            return (x - translateX) * scale + width / 2.0;
        }

        double screenY(double y) {
            return (translateY - y) * scale + height / 2.0;
        }
    }

    /**
     * @param image       the heatmap image at screen size or {@code null}
     * @param fullDensity SUM: density per km² that corresponds to the full ramp;
     *                    MEAN: the value at the top of the ramp
     * @param pointsDrawn how many points actually fell into the field
     * @param lowValue    SUM: always 0; MEAN: the value at the bottom of the ramp
     *                    (2 % quantile, or 0 with a fixed scale)
     */
    record Result(BufferedImage image, double fullDensity, int pointsDrawn, double lowValue) {
        Result(BufferedImage image, double fullDensity, int pointsDrawn) {
            this(image, fullDensity, pointsDrawn, 0.0);
        }
    }

    /** Largest blur radius in raster cells; beyond that the raster gets coarser (LOD). */
    private static final int MAX_BLUR_CELLS = 40;

    /** Below this normalized ramp value a cell is regarded as zero. */
    private static final double CUTOFF = 0.004;

    private HeatmapRenderer() {
    }

    private static double smoothstep(double edge0, double edge1, double x) {
        // Clamps t to 0..1; edge0 must differ from edge1.
        double t = Math.max(0.0, Math.min(1.0, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * @param time scenario time at which each track point counts
     *             ({@link Double#NaN} = timeless interpretation, like a 2D map)
     */
    static Result render(HeatPoints points, View view, HeatmapSettings settings, double time) {
        int screenW = view.width();
        int screenH = view.height();
        // Written as !(scale > 0) so a NaN scale is rejected too.
        if (screenW <= 0 || screenH <= 0 || points == null || points.size() == 0
            || !(view.scale() > 0.0)) {
            return new Result(null, 0.0, 0);
        }

        // Blur radius in raster cells, capped by coarsening the raster
        int detail = settings.getDetail();
        double kernelScreenPx = settings.getRadiusUnit() == HeatmapSettings.RadiusUnit.PIXELS
            ? settings.getRadiusPixels() : settings.getRadiusMeters() * view.scale();
        // Half the radius per pass in raster cells, e.g. 18 px at detail 2 gives 4.5 cells.
        double kernelDisplay = kernelScreenPx / detail / 2.0;
        if (kernelDisplay > MAX_BLUR_CELLS) {
            // Coarsen so the blur radius lands back at or below MAX_BLUR_CELLS, e.g. detail 2 and
            // a 200 px radius give kernelDisplay 50, so detail becomes ceil(2*50/40) = 3 and
            // kernelDisplay about 33.3.
            detail = (int) Math.ceil(detail * kernelDisplay / MAX_BLUR_CELLS);
            kernelDisplay = kernelScreenPx / detail / 2.0;
        }
        int kernelW = Math.max(1, (int) Math.round(kernelDisplay));
        int passes = 3;
        // Three box passes each spread by kernelW, so a margin of kernelW * passes keeps points
        // just outside the view contributing at the edges.
        int margin = kernelW * passes;

        // Ceiling division so a partial last cell still covers the screen edge, e.g. width 1001 at
        // detail 2 gives 501 columns.
        int slabW = (screenW + detail - 1) / detail;
        int slabH = (screenH + detail - 1) / detail;

        // Raster includes the blur margin at every side
        int rasterW = slabW + 2 * margin;
        int rasterH = slabH + 2 * margin;

        boolean colored = settings.getColorMode() == HeatmapSettings.ColorMode.RULE_COLORS;
        boolean mean = settings.getAggregate() == HeatmapSettings.Aggregate.MEAN;
        HeatField field = new HeatField(rasterW, rasterH, colored, mean);

        // World -> raw display column: col = (originX + wx*scale) / detail + margin
        double scale = view.scale();
        double originX = screenW / 2.0 - view.translateX() * scale;
        double originY = screenH / 2.0 + view.translateY() * scale;

        int pointsInView = 0;
        // Zeitlich partitionierte Cloud: nur live existierende Punkte zählen.
        boolean timed = points.isTimed() && !Double.isNaN(time);
        int n = points.size();
        for (int i = 0; i < n; i++) {
            if (timed && !points.existsAt(i, time)) {
                continue;
            }
            double sx = points.x(i) * scale + originX;
            double sy = originY - points.y(i) * scale;
            // Math.floor rather than a cast, so negative screen positions fall to a lower cell
            // instead of rounding toward zero into column 0 + margin.
            int col = (int) Math.floor(sx / detail) + margin;
            int row = (int) Math.floor(sy / detail) + margin;
            if (col < 0 || row < 0 || col >= rasterW || row >= rasterH) {
                continue;
            }
            float w = points.weight(i);
            // MEAN takes every weight, including zero and negative values; SUM drops non-positive
            // weights, and a dropped point does not count in pointsInView.
            if (mean) {
                field.addValue(col, row, w, points.rgb(i));
            } else if (w > 0f) {
                if (colored) {
                    field.add(col, row, w, points.rgb(i));
                } else {
                    field.add(col, row, w);
                }
            } else {
                continue;
            }
            pointsInView++;
        }
        if (pointsInView == 0) {
            return new Result(null, 0.0, 0);
        }

        // Circular-sum approximation with several box-blur passes
        field.smooth(kernelW, passes);

        if (mean) {
            return renderMean(field, settings, slabW, slabH, margin, detail, screenW, screenH,
                pointsInView);
        }

        // Normalization: full ramp at the 98.5 % quantile of the non-zero weights
        double cellAreaKm2 = (detail / scale) * (detail / scale) / 1_000_000.0;
        boolean fixedScale = settings.getScaleMode() == HeatmapSettings.ScaleMode.FIXED
            && settings.getFixedMaximum() > 0.0;
        float fullWeight;
        if (fixedScale) {
            // Fixed scale: value per km², converted with the current cell area
            fullWeight = (float) (settings.getFixedMaximum() * cellAreaKm2);
        } else {
            // Auto scale: the 98.5 % quantile, so a few hot cells cannot wash out the rest of the
            // ramp.
            fullWeight = field.quantileOfNonZero(0.985);
        }
        // Also catches NaN; the 1e-12 floor keeps the division below from being by zero.
        if (!(fullWeight > 0f)) {
            fullWeight = Math.max(1e-12f, field.maxWeight());
        }

        BufferedImage raw = new BufferedImage(slabW, slabH, BufferedImage.TYPE_INT_ARGB_PRE);
        int[] data = ((DataBufferInt) raw.getRaster().getDataBuffer()).getData();
        // Intensity is clamped to 0.1..10, so gamma stays between 0.1 and 10; intensity above 1
        // lifts low values.
        double gamma = 1.0 / settings.getIntensity();
        float opacity = settings.getOpacity();
        HeatmapColorRamp ramp = settings.getRamp();

        for (int y = 0; y < slabH; y++) {
            int fy = y + margin;
            for (int x = 0; x < slabW; x++) {
                int fx = x + margin;
                float w = field.weightAt(fx, fy);
                if (!(w > 0f)) {
                    continue;
                }
                // Clamped to 1 so cells above the full weight all take the top ramp colour.
                double t = Math.min(1.0, w / fullWeight);
                t = Math.pow(t, gamma);
                // Low tail cutoff: blur residuals stay invisible.
                if (t < CUTOFF) {
                    continue;
                }
                int rgb = colored ? field.rgbAt(fx, fy) : ramp.rgbAt(t);
                double alpha;
                if (colored) {
                    // Mixed rule colours: colour from the field, alpha from the density
                    alpha = opacity * Math.pow(smoothstep(0.01, 0.22, t), 0.8) * (0.6 + 0.4 * t);
                } else {
                    alpha = opacity * smoothstep(0.02, 0.30, t) * (0.5 + 0.5 * t);
                }
                // Alpha is capped at 1 before scaling to 0..255; the result must stay
                // premultiplied to match TYPE_INT_ARGB_PRE.
                int a = (int) Math.round(Math.min(1.0, alpha) * 255.0);
                if (a > 0) {
                    data[y * slabW + x] = premultiply(a, rgb);
                }
            }
        }

        double fullDensity = fixedScale ? settings.getFixedMaximum()
            : fullWeight / cellAreaKm2;
        if (detail == 1) {
            // Full resolution: the slab is final
            return new Result(raw, fullDensity, pointsInView);
        }
        // Coarser raster: enlarge bilinearly to the screen size
        return new Result(upscale(data, slabW, slabH, detail, screenW, screenH),
            fullDensity, pointsInView);
    }

    /**
     * Mean rendering: color and brightness come from the normalized value
     * `clamp((m-lo)/(hi-lo))`, visibility from the coverage `weight/w_ref`.
     * The scale is the 2 %..98.5 % quantile of the covered cells or a fixed
     * maximum; cells below the coverage cutoff stay transparent.
     */
    private static Result renderMean(HeatField field, HeatmapSettings settings,
        int slabW, int slabH, int margin, int detail, int screenW, int screenH, int pointsInView) {
        // Coverage reference: cells at the 98.5 % weight quantile count as fully covered, and
        // anything below 2 % of it is left transparent.
        float wRef = field.quantileOfNonZero(0.985);
        if (!(wRef > 0f)) {
            wRef = Math.max(1e-12f, field.maxWeight());
        }
        float coverageCutoff = wRef * 0.02f;
        boolean fixedScale = settings.getScaleMode() == HeatmapSettings.ScaleMode.FIXED
            && settings.getFixedMaximum() > 0.0;
        double lo;
        double hi;
        if (fixedScale) {
            // Fixed scale from 0 to the fixed maximum
            lo = 0.0;
            hi = settings.getFixedMaximum();
        } else {
            // Quantiles over a sample of the covered cells
            float[] samples = new float[Math.min(slabW * slabH, 50_000) + 1];
            // Ceiling stride, e.g. 120,000 cells give stride 3, so 40,000 cells are visited across
            // the whole raster and never more than the array holds.
            int stride = Math.max(1, (slabW * slabH + 49_999) / 50_000);
            int count = 0;
            for (int k = 0; k < slabW * slabH && count < samples.length; k += stride) {
                int fx = k % slabW + margin;
                int fy = k / slabW + margin;
                if (field.weightAt(fx, fy) < coverageCutoff) {
                    continue;
                }
                float mm = field.meanAt(fx, fy);
                if (!Float.isNaN(mm)) {
                    samples[count++] = mm;
                }
            }
            if (count == 0) {
                return new Result(null, 0.0, pointsInView, 0.0);
            }
            Arrays.sort(samples, 0, count);
            // Index-based quantiles on the sorted prefix, e.g. count 101 gives lo at index 2 and
            // hi at index 99.
            lo = samples[(int) Math.round(0.02 * (count - 1))];
            hi = samples[(int) Math.round(0.985 * (count - 1))];
        }
        // Also catches NaN; a flat or inverted range is widened slightly so the division below
        // never divides by zero, e.g. lo = 5 gives hi = 5.005.
        if (!(hi > lo)) {
            hi = lo + Math.max(1e-9, Math.abs(lo) * 1e-3);
        }

        BufferedImage raw = new BufferedImage(slabW, slabH, BufferedImage.TYPE_INT_ARGB_PRE);
        int[] data = ((DataBufferInt) raw.getRaster().getDataBuffer()).getData();
        double gamma = 1.0 / settings.getIntensity();
        float opacity = settings.getOpacity();
        HeatmapColorRamp ramp = settings.getRamp();
        boolean colored = settings.getColorMode() == HeatmapSettings.ColorMode.RULE_COLORS;

        for (int y = 0; y < slabH; y++) {
            int fy = y + margin;
            for (int x = 0; x < slabW; x++) {
                int fx = x + margin;
                float w = field.weightAt(fx, fy);
                if (w < coverageCutoff) {
                    continue;
                }
                float mean = field.meanAt(fx, fy);
                if (Float.isNaN(mean)) {
                    continue;
                }
                double t = Math.max(0.0, Math.min(1.0, (mean - lo) / (hi - lo)));
                t = Math.pow(t, gamma);
                int rgb = colored ? field.rgbAt(fx, fy) : ramp.rgbAt(t);
                double coverage = Math.min(1.0, w / wRef);
                double alpha = opacity * smoothstep(0.02, 0.25, coverage) * (0.7 + 0.3 * t);
                int a = (int) Math.round(Math.min(1.0, alpha) * 255.0);
                if (a > 0) {
                    data[y * slabW + x] = premultiply(a, rgb);
                }
            }
        }

        BufferedImage image = detail == 1 ? raw
            : upscale(data, slabW, slabH, detail, screenW, screenH);
        // The value range is returned with the image: hi at the top, lo at the bottom of the ramp.
        return new Result(image, hi, pointsInView, lo);
    }

    private static int premultiply(int a, int rgb) {
        // Integer scaling by a/255 keeps every channel at or below alpha, as premultiplied ARGB
        // requires.
        int r = ((rgb >> 16) & 0xFF) * a / 255;
        int g = ((rgb >> 8) & 0xFF) * a / 255;
        int b = (rgb & 0xFF) * a / 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Bilinear upscaling of the coarse slab to the full screen resolution. Only
     * pixels whose 2x2 source block is not fully zero are interpolated; all
     * other pixels stay transparent. Bands of rows run in parallel.
     */
    static BufferedImage upscale(int[] src, int sw, int sh, int detail, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        int[] dst = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
        // Horizontal lookup tables: slab position (8.8 fixed-point) + neighbors
        int[] x0 = new int[w];
        int[] x1 = new int[w];
        int[] wx = new int[w];
        for (int x = 0; x < w; x++) {
            // Maps the pixel centre to slab coordinates, e.g. detail 2 and x = 0 give f = -0.25;
            // ix is clamped to 0 at the border.
            double f = (x + 0.5) / detail - 0.5;
            int ix = (int) Math.floor(f);
            // 8.8 fixed-point fraction from 0 to 256; 256 selects the neighbour fully.
            wx[x] = (int) Math.round((f - ix) * 256.0);
            x0[x] = Math.max(0, Math.min(sw - 1, ix));
            x1[x] = Math.max(0, Math.min(sw - 1, ix + 1));
        }
        // Bands of at least 64 rows, so short images run on a single band.
        int bands = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), h / 64));
        IntStream.range(0, bands).parallel().forEach(band -> {
            // Bands split the rows between them without overlap, so each thread writes only its
            // own rows of dst.
            int yFrom = band * h / bands;
            int yTo = (band + 1) * h / bands;
            for (int y = yFrom; y < yTo; y++) {
                double f = (y + 0.5) / detail - 0.5;
                int iy = (int) Math.floor(f);
                int wy = (int) Math.round((f - iy) * 256.0);
                int row0 = Math.max(0, Math.min(sh - 1, iy)) * sw;
                int row1 = Math.max(0, Math.min(sh - 1, iy + 1)) * sw;
                int dstRow = y * w;
                for (int x = 0; x < w; x++) {
                    int p00 = src[row0 + x0[x]];
                    int p10 = src[row0 + x1[x]];
                    int p01 = src[row1 + x0[x]];
                    int p11 = src[row1 + x1[x]];
                    // All four source pixels are transparent, so the pixel stays at its zero
                    // initial value.
                    if ((p00 | p10 | p01 | p11) == 0) {
                        continue;
                    }
                    int twx = wx[x];
                    int top = lerp(p00, p10, twx);
                    int bot = lerp(p01, p11, twx);
                    dst[dstRow + x] = lerp(top, bot, wy);
                }
            }
        });
        return out;
    }

    /** Premultiplied ARGB lerp with 8.8 weight t (0 = a, 256 = b). */
    private static int lerp(int a, int b, int t) {
        // Skips the arithmetic for uniform areas and avoids the rounding loss the >> 8 would cause
        // on equal inputs.
        if (a == b) {
            return a;
        }
        int u = 256 - t;
        // Uses >>> so that a high alpha byte is not sign-extended.
        int pa = (((a >>> 24) & 0xFF) * u + ((b >>> 24) & 0xFF) * t) >> 8;
        int pr = (((a >> 16) & 0xFF) * u + ((b >> 16) & 0xFF) * t) >> 8;
        int pg = (((a >> 8) & 0xFF) * u + ((b >> 8) & 0xFF) * t) >> 8;
        int pb = ((a & 0xFF) * u + (b & 0xFF) * t) >> 8;
        return (pa << 24) | (pr << 16) | (pg << 8) | pb;
    }
}
