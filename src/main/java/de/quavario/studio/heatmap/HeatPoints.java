package de.quavario.studio.heatmap;

import java.util.Arrays;

/**
 * Raster-neodvisne tocke za sloj heatmapa. Vsaka tocka nosi svetovno pozicijo, obtezitev in
 * barvo. Pri casovno omejenih tockah nosi vsaka tudi svoj interval obstoja, da
 * {@link #existsAt(int, double)} pove, ali je tocka v danem casu prisotna.
 */
final class HeatPoints {

    private double[] x;
    private double[] y;
    private float[] weight;
    private int[] rgb;
    private double[] start;
    private double[] end;
    private int size;

    /** @param timed ali so tocke casovno omejene */
    HeatPoints(boolean timed) {
        // Starts with room for 64 points; the arrays double when full.
        this.x = new double[64];
        this.y = new double[64];
        this.weight = new float[64];
        this.rgb = new int[64];
        // Interval arrays exist only for timed points; isTimed and existsAt check for their
        // presence.
        if (timed) {
            this.start = new double[64];
            this.end = new double[64];
        }
    }

    static HeatPoints empty() {
        return new HeatPoints(false);
    }

    /** Doda tocko z vsemi vrednostmi (neskoncen interval = brez casovne omejitve). */
    void add(double px, double py, float w, int color, double from, double to) {
        // NaN positions or weights are dropped silently, so size can be lower than the number of
        // calls.
        if (Double.isNaN(px) || Double.isNaN(py) || Float.isNaN(w)) {
            return;
        }
        if (size == x.length) {
            grow();
        }
        x[size] = px;
        y[size] = py;
        weight[size] = w;
        // Only the low 24 RGB bits are kept; any alpha byte is removed.
        rgb[size] = color & 0xFFFFFF;
        if (start != null) {
            start[size] = from;
            end[size] = to;
        }
        size++;
    }

    /** Doda tocko brez casovne omejitve. */
    void add(double px, double py, float w, int color) {
        // The interval from minus to plus infinity makes existsAt true for every time t.
        add(px, py, w, color, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    private void grow() {
        int n = x.length * 2;
        x = Arrays.copyOf(x, n);
        y = Arrays.copyOf(y, n);
        weight = Arrays.copyOf(weight, n);
        rgb = Arrays.copyOf(rgb, n);
        if (start != null) {
            start = Arrays.copyOf(start, n);
            end = Arrays.copyOf(end, n);
        }
    }

    int size() {
        return size;
    }

    double x(int i) {
        return x[i];
    }

    double y(int i) {
        return y[i];
    }

    float weight(int i) {
        return weight[i];
    }

    int rgb(int i) {
        return rgb[i];
    }

    boolean isTimed() {
        return start != null;
    }

    /** Ali tocka i obstaja v casu t (vedno res, ko ni casovno omejena ali t NaN). */
    boolean existsAt(int i, double t) {
        if (start == null || Double.isNaN(t)) {
            return true;
        }
        // Start is inclusive and end exclusive: an interval from 10 to 20 contains t=10 but not
        // t=20.
        return start[i] <= t && t < end[i];
    }
}
