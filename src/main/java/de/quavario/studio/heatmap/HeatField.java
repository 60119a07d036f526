package de.quavario.studio.heatmap;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Preprosto 2D raster za heatmapo. Hrani obtezeno gostoto po celicah, opcijsko obtezene
 * sestevke barve in sestevke skalarne vrednosti. Metoda {@code smooth(radius, passes)} naredi
 * Gaussu podoben blur (zaporedni skatlasti prehodi z drseco vsoto).
 */
final class HeatField {

    private final int width;
    private final int height;

    private final float[] weight; // prostorna gostota
    private final float[] red;    // opcijski sestevki barve (tezeno)
    private final float[] green;
    private final float[] blue;
    // Opcijski sestevki skalarne vrednosti za povprecje v celici; deli isto "weight" tezo
    // kot barvni kanali, a je locen od RGB.
    private final float[] value;

    HeatField(int width, int height, boolean withColor) {
        this(width, height, withColor, false);
    }

    HeatField(int width, int height, boolean withColor, boolean withValue) {
        // Sizes below 1 are raised to 1, so the arrays always hold at least one cell and indices
        // stay valid.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        int size = this.width * this.height;
        this.weight = new float[size];
        // Colour channels exist only together; hasColor checks red alone because green and blue
        // are null exactly when red is.
        this.red = withColor ? new float[size] : null;
        this.green = withColor ? new float[size] : null;
        this.blue = withColor ? new float[size] : null;
        this.value = withValue ? new float[size] : null;
    }

    int width() { return width; }

    int height() { return height; }

    boolean hasColor() { return red != null; }

    /** Doda tocko z obtezitvijo w na celico (x,y). */
    void add(int x, int y, float w) {
        if (x < 0 || y < 0 || x >= width || y >= height || w <= 0f) return;
        weight[y * width + x] += w;
    }

    /** Doda tocko z RGB (tezeno) v njeno celico. */
    void add(int x, int y, float w, int rgb) {
        if (x < 0 || y < 0 || x >= width || y >= height || w <= 0f) return;
        int i = y * width + x;
        weight[i] += w;
        if (red != null) {
            red[i] += w * ((rgb >> 16) & 255);
            green[i] += w * ((rgb >> 8) & 255);
            blue[i] += w * (rgb & 255);
        }
    }

    /**
     * Doda tocko s skalarno vrednostjo {@code v} v njeno celico: poveca tezo za 1 in sestevek
     * vrednosti (za povprecje = vsota vrednosti / vsota tez). Ce so barvni kanali, jim pristeje
     * neobtezeno barvo {@code rgbFallback}.
     */
    void addValue(int x, int y, float v, int rgbFallback) {
        if (x < 0 || y < 0 || x >= width || y >= height || Float.isNaN(v)) return;
        int i = y * width + x;
        // Each value sample adds weight 1 and an unweighted colour, so meanAt gives a plain
        // average: values 2 and 4 in one cell give 6 / 2 = 3.
        weight[i] += 1f;
        if (value != null) value[i] += v;
        if (red != null) {
            red[i] += (rgbFallback >> 16) & 255;
            green[i] += (rgbFallback >> 8) & 255;
            blue[i] += rgbFallback & 255;
        }
    }

    /** Povprecna vrednost v celici (x,y) oz. NaN, ce ni polja ali je celica prazna. */
    float meanAt(int x, int y) {
        if (!inside(x, y) || value == null) return Float.NaN;
        int i = y * width + x;
        // An empty cell has weight 0 and gives NaN rather than dividing by zero.
        return weight[i] > 0f ? value[i] / weight[i] : Float.NaN;
    }

    /**
     * Gaussu podoben blur: {@code passes} zaporednih skatlastih prehodov s polmerom {@code radius}
     * cez vse prisotne kanale.
     */
    void smooth(int radius, int passes) {
        if (radius < 1 || passes < 1) return;
        // One scratch buffer is shared by every channel and pass, because blur copies the whole
        // grid into it before reading.
        float[] scratch = new float[width * height];
        for (int p = 0; p < passes; p++) {
            // Every present channel gets the same blur, so colour and value sums stay in step with
            // the weight they are divided by.
            blur(weight, radius, scratch);
            if (value != null) blur(value, radius, scratch);
            if (red != null) {
                blur(red, radius, scratch);
                blur(green, radius, scratch);
                blur(blue, radius, scratch);
            }
        }
    }

    /** Surova prostorna gostota v celici (x,y); 0 izven mreze. */
    float weightAt(int x, int y) {
        return inside(x, y) ? weight[y * width + x] : 0f;
    }

    /** Povprecna barva v celici ali 0 (prosojno), ce polja ni ali je celica prazna. */
    int rgbAt(int x, int y) {
        if (!inside(x, y) || red == null) return 0;
        int i = y * width + x;
        float w = weight[i];
        // Written as a negated comparison so a NaN weight also returns 0.
        if (!(w > 0f)) return 0;
        int r = clamp255(red[i] / w);
        int g = clamp255(green[i] / w);
        int b = clamp255(blue[i] / w);
        return (r << 16) | (g << 8) | b;
    }

    float sum() {
        double s = 0;
        for (float v : weight) s += v;
        return (float) s;
    }

    /**
     * Kvantil {@code q} (0..1) <b>neenicelih</b> vrednosti prostorne gostote. Izracunan na redkem
     * vzorcu celic, zato je poceni. Vrne 0, ce raster nima neenicelnih celic.
     */
    float quantileOfNonZero(double q) {
        int total = weight.length;
        // Samples about 50,000 cells at most: 1,000,000 cells give a stride of 20.
        int stride = Math.max(1, total / 50_000); // vzorcenje za hitrost na velikih rasterjih
        // Cells at or below one ten-thousandth of the maximum are left out; an all-zero grid gives
        // floor 0 and an empty sample, so 0 is returned.
        float floor = maxWeight() * 1e-4f;        // preskoci zelo majhne vrednosti
        float[] sample = new float[(total / stride) + 1];
        int n = 0;
        for (int i = 0; i < total; i += stride) {
            float v = weight[i];
            if (v > floor) sample[n++] = v;
        }
        if (n == 0) return 0f;
        java.util.Arrays.sort(sample, 0, n);
        // Nearest-rank index clamped to the sample, so q outside 0..1 returns the smallest or
        // largest sample value.
        int idx = (int) Math.min(n - 1, Math.max(0, Math.round(q * (n - 1))));
        return sample[idx];
    }

    float maxWeight() {
        float m = 0f;
        for (float v : weight) if (v > m) m = v;
        return m;
    }

    private boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    private static int clamp255(float v) {
        int i = Math.round(v);
        return i < 0 ? 0 : Math.min(255, i);
    }

    /**
     * Vzporedni blur: po vrsticah, nato po stolpcih, z drseco sumo. Vsak pas pise samo svoje
     * vrstice (prvi prehod) oz. stolpce (drugi prehod), zato ne potrebuje sinhronizacije.
     */
    private void blur(float[] data, int r, float[] scratch) {
        // Box of 2r+1 cells: with r=2 each output is the sum of 5 cells times 0.2; edges add no
        // padding, so border cells come out darker.
        float norm = 1f / (2 * r + 1);
        int procs = Runtime.getRuntime().availableProcessors();

        // Po vrsticah: vsak pas vrstic je neodvisen (pise samo svoje vrstice).
        IntStream.range(0, Math.max(1, Math.min(procs, height / 32))).parallel().forEach(band -> {
            int y0 = band * height / Math.max(1, Math.min(procs, height / 32));
            int y1 = (band + 1) * height / Math.max(1, Math.min(procs, height / 32));
            float[] line = new float[width];
            for (int y = y0; y < y1; y++) {
                int off = y * width;
                // The row is copied first because the loop writes results into the same row it
                // still reads from.
                System.arraycopy(data, off, line, 0, width);
                double sum = 0;
                // Primes the window with cells 0..r, capped at the row length for narrow grids.
                for (int i = 0; i <= Math.min(r, width - 1); i++) sum += line[i];
                for (int x = 0; x < width; x++) {
                    data[off + x] = (float) (sum * norm);
                    int add = x + r + 1;
                    int sub = x - r;
                    // The window slides by adding the cell entering on the right and removing the
                    // one leaving on the left; this is O(width) whatever r is.
                    if (add < width) sum += line[add];
                    if (sub >= 0) sum -= line[sub];
                }
            }
        });

        // Po stolpcih: kopija postane vir, vsak pas stolpcev pise svoje stolpce (neodvisno).
        System.arraycopy(data, 0, scratch, 0, width * height);
        // Bands span at least 64 columns; bands cover disjoint column ranges, so writes do not
        // overlap.
        int bands = Math.max(1, Math.min(procs, width / 64));
        IntStream.range(0, bands).parallel().forEach(band -> {
            int x0 = band * width / bands;
            int x1 = (band + 1) * width / bands;
            int w = x1 - x0;
            // One running sum per column in the band, so rows are walked in memory order.
            double[] sum = new double[w];
            for (int y = 0; y <= Math.min(r, height - 1); y++) {
                int off = y * width + x0;
                for (int i = 0; i < w; i++) sum[i] += scratch[off + i];
            }
            for (int y = 0; y < height; y++) {
                int off = y * width + x0;
                for (int i = 0; i < w; i++) {
                    data[off + i] = (float) (sum[i] * norm);
                }
                int add = y + r + 1;
                int sub = y - r;
                if (add < height) {
                    int a = add * width + x0;
                    for (int i = 0; i < w; i++) sum[i] += scratch[a + i];
                }
                if (sub >= 0) {
                    int s = sub * width + x0;
                    for (int i = 0; i < w; i++) sum[i] -= scratch[s + i];
                }
            }
        });
    }
}
