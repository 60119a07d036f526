package de.quavario.studio.diffMapPersons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Aggregate figures for a person comparison run, computed from a list of
 * {@link PersonComparisonManager.PersonDiff} rows.
 *
 * <p>The {@code neutralThreshold} is the half-width of an indifference band
 * around zero: diffs with {@code |diff| <= neutralThreshold} are classed as
 * neutral and excluded from the winner/loser shares. Negative thresholds are
 * treated as {@code 0.0}, which keeps the strict "any sign = winner/loser"
 * rule.</p>
 *
 * <p>The histogram has a fixed number of bins over a symmetric range around
 * zero. The range is set by the largest absolute value of either the observed
 * min/max or, when outlier clipping is enabled, the 1st/99th percentile;
 * values outside the range go into the outermost bins.</p>
 */
public final class PersonComparisonStats {

    /** Histogram bin count. */
    public static final int HISTOGRAM_BINS = 41;

    private final int total, comparable, winners, losers, neutral, onlyA, onlyB, withoutLocation;
    private final double neutralThreshold;
    private final double sumDiff, meanDiff, medianDiff, minDiff, maxDiff, stdDev;
    private final double p10, p25, p75, p90;
    private final double meanScoreA, meanScoreB;
    private final double meanWinnerGain, meanLoserLoss;
    private final int[] histogram;
    private final double histogramMin, histogramBinWidth;
    private final double[] sortedDiffs;

    private PersonComparisonStats(List<PersonComparisonManager.PersonDiff> rows,
                                   double neutralThreshold, boolean clipHistogramOutliers) {
        // Negative thresholds are clamped to 0.0 so the band never inverts; with 0.0 only an exact
        // zero diff is neutral.
        this.neutralThreshold = Math.max(0.0, neutralThreshold);
        int total0 = 0, onlyA0 = 0, onlyB0 = 0, withoutLocation0 = 0, winners0 = 0, losers0 = 0, neutral0 = 0;
        double sumA = 0, sumB = 0, winnerSum = 0, loserSum = 0;
        List<Double> diffs = new ArrayList<>();
        for (PersonComparisonManager.PersonDiff r : rows) {
            total0++;
            if (r.coords().isEmpty()) withoutLocation0++;
            if (r.presence() == PersonComparisonManager.Presence.A_ONLY) onlyA0++;
            if (r.presence() == PersonComparisonManager.Presence.B_ONLY) onlyB0++;
            // Rows without a diff count toward total, onlyA, onlyB and withoutLocation but are
            // left out of every diff statistic and of the score means.
            if (!r.hasDiff()) continue;
            double d = r.diff();
            diffs.add(d);
            sumA += r.scoreA();
            sumB += r.scoreB();
            // Indifference band: |d| <= neutralThreshold counts as neutral.
            // With a 0.0 threshold this collapses to "any sign".
            if (d > this.neutralThreshold) { winners0++; winnerSum += d; }
            else if (d < -this.neutralThreshold) { losers0++; loserSum += d; }
            else { neutral0++; }
        }
        this.total = total0;
        // comparable equals winners + losers + neutral, since every row that reaches the
        // classification lands in exactly one of the three.
        this.comparable = diffs.size();
        this.winners = winners0;
        this.losers = losers0;
        this.neutral = neutral0;
        this.onlyA = onlyA0;
        this.onlyB = onlyB0;
        this.withoutLocation = withoutLocation0;
        // NaN rather than 0 when there are no winners, so "no winners" cannot be read as "zero
        // average gain".
        this.meanWinnerGain = winners0 == 0 ? Double.NaN : winnerSum / winners0;
        this.meanLoserLoss  = losers0 == 0 ? Double.NaN : loserSum  / losers0;

        // With no comparable rows every statistic is NaN except sumDiff, which stays 0 so
        // netEffect adds up cleanly; the histogram gets a placeholder range of min 0 and width 1
        // with all bins empty.
        if (diffs.isEmpty()) {
            this.sumDiff = 0;
            this.meanDiff = Double.NaN;
            this.medianDiff = Double.NaN;
            this.minDiff = this.maxDiff = Double.NaN;
            this.stdDev = Double.NaN;
            this.p10 = this.p25 = this.p75 = this.p90 = Double.NaN;
            this.meanScoreA = this.meanScoreB = Double.NaN;
            this.histogram = new int[HISTOGRAM_BINS];
            this.histogramMin = 0;
            this.histogramBinWidth = 1;
            this.sortedDiffs = new double[0];
            return;
        }
        // Sorting must happen before the copy: percentileOfSorted, min/max and sortedDiffs all
        // rely on ascending order.
        Collections.sort(diffs);
        double[] sorted = new double[diffs.size()];
        double sum = 0;
        for (int i = 0; i < diffs.size(); i++) { sorted[i] = diffs.get(i); sum += sorted[i]; }
        this.sortedDiffs = sorted;
        this.sumDiff = sum;
        this.meanDiff = sum / sorted.length;
        this.medianDiff = percentileOfSorted(sorted, 0.5);
        this.minDiff = sorted[0];
        this.maxDiff = sorted[sorted.length - 1];
        this.p10 = percentileOfSorted(sorted, 0.10);
        this.p25 = percentileOfSorted(sorted, 0.25);
        this.p75 = percentileOfSorted(sorted, 0.75);
        this.p90 = percentileOfSorted(sorted, 0.90);
        // Score means divide by the number of comparable rows, not by total, because the scores
        // are summed only for rows that have a diff.
        this.meanScoreA = sumA / sorted.length;
        this.meanScoreB = sumB / sorted.length;
        double var = 0;
        for (double d : sorted) var += (d - meanDiff) * (d - meanDiff);
        // Population standard deviation (divides by n, not n - 1); a single comparable row gives
        // 0.
        this.stdDev = Math.sqrt(var / sorted.length);

        // Histogram range: symmetric around zero, optionally clipped to the
        // 1st..99th percentile band so a single outlier cannot squash the
        // whole distribution.
        double lo = clipHistogramOutliers ? percentileOfSorted(sorted, 0.01) : sorted[0];
        double hi = clipHistogramOutliers ? percentileOfSorted(sorted, 0.99) : sorted[sorted.length - 1];
        // Floor of 1e-9 keeps spread positive when all diffs are equal.
        double spread = Math.max(hi - lo, 1e-9);
        double centre = 0.0;
        // The range is made symmetric by taking the larger distance from zero. Example: lo = -3,
        // hi = 10 gives halfWidth 10, histogramMin -10 and bin width 20 / 41 ≈ 0.488.
        double halfWidth = Math.max(Math.abs(lo - centre), Math.abs(hi - centre));
        // Happens only when lo and hi are both 0; the fallback stops the bin width from being
        // zero, which would turn the bin index division into NaN or infinity.
        if (halfWidth <= 0.0) halfWidth = Math.max(1e-9, spread);
        this.histogramMin = centre - halfWidth;
        this.histogramBinWidth = (2 * halfWidth) / HISTOGRAM_BINS;
        this.histogram = new int[HISTOGRAM_BINS];
        for (double d : sorted) {
            // Values beyond the clipped range give bin indices below 0 or at least 41, and the
            // clamp on the next line folds them into the outermost bins.
            int bin = (int) Math.floor((d - histogramMin) / histogramBinWidth);
            histogram[Math.max(0, Math.min(HISTOGRAM_BINS - 1, bin))]++;
        }
    }

    /**
     * Convenience factory that uses the 1st..99th percentile clip.
     * Equivalent to {@link #of(List, double, boolean) of(rows, neutralThreshold, true)}.
     */
    public static PersonComparisonStats of(List<PersonComparisonManager.PersonDiff> rows,
                                            double neutralThreshold) {
        // Outlier clipping is on by default for this overload.
        return of(rows, neutralThreshold, true);
    }

    public static PersonComparisonStats of(List<PersonComparisonManager.PersonDiff> rows,
                                            double neutralThreshold,
                                            boolean clipHistogramOutliers) {
        // A null list is treated as empty, which yields the all-NaN statistics.
        return new PersonComparisonStats(rows == null ? List.of() : rows, neutralThreshold, clipHistogramOutliers);
    }

    private static double percentileOfSorted(double[] sorted, double p) {
        if (sorted.length == 0) return Double.NaN;
        // Nearest-rank percentile with no interpolation: index ceil(n * p) - 1. For n = 10, p =
        // 0.5 gives index 4, the lower middle value, so the median of an even count is not
        // averaged. For p = 0.01 and n < 100 the index is clamped to 0, which is the minimum.
        int idx = (int) Math.ceil(sorted.length * p) - 1;
        return sorted[Math.max(0, Math.min(sorted.length - 1, idx))];
    }

    // ---- accessors ----

    public int total()         { return total; }
    public int comparable()    { return comparable; }
    public int winners()       { return winners; }
    public int losers()        { return losers; }
    /** Persons whose diff fell inside the indifference band (or was exactly 0). */
    public int neutral()       { return neutral; }
    public int onlyA()         { return onlyA; }
    public int onlyB()         { return onlyB; }
    public int withoutLocation() { return withoutLocation; }

    /** Indifference band half-width used to classify ties. {@code 0.0} = strict sign. */
    public double neutralThreshold() { return neutralThreshold; }

    public double sumDiff()    { return sumDiff; }
    public double meanDiff()   { return meanDiff; }
    public double medianDiff() { return medianDiff; }
    public double minDiff()    { return minDiff; }
    public double maxDiff()    { return maxDiff; }
    public double stdDev()     { return stdDev; }
    public double p10()        { return p10; }
    public double p25()        { return p25; }
    public double p75()        { return p75; }
    public double p90()        { return p90; }

    public double meanScoreA() { return meanScoreA; }
    public double meanScoreB() { return meanScoreB; }
    /** Average gain among winners only (diff &gt; +neutralThreshold). NaN when there are no winners. */
    public double meanWinnerGain() { return meanWinnerGain; }
    /** Average diff among losers only (diff &lt; -neutralThreshold). NaN when there are no losers. */
    public double meanLoserLoss()  { return meanLoserLoss; }

    /**
     * Fixed-bin diff histogram. {@link #histogramMin()} +
     * {@code i * binWidth} is the lower edge of bin {@code i};
     * {@link #histogramBinCentre(int)} returns the centre.
     */
    public int[] histogram() { return histogram.clone(); }
    public double histogramMin() { return histogramMin; }
    public double histogramBinWidth() { return histogramBinWidth; }
    public double histogramBinCentre(int i) { return histogramMin + (i + 0.5) * histogramBinWidth; }

    /**
     * A copy is returned; the array is empty when nothing was comparable.
     */
    public double[] sortedDiffs() { return sortedDiffs.clone(); }

    /** Share of winners among comparable. NaN when nothing to compare. */
    public double winnerShare() { return comparable == 0 ? Double.NaN : (double) winners / comparable; }
    /** Share of losers among comparable. */
    public double loserShare()  { return comparable == 0 ? Double.NaN : (double) losers / comparable; }
    /** Share of neutrals among comparable. */
    public double neutralShare() { return comparable == 0 ? Double.NaN : (double) neutral / comparable; }

    /** Net effect = sum of diffs (= meanDiff * comparable). */
    public double netEffect() { return sumDiff; }
}
