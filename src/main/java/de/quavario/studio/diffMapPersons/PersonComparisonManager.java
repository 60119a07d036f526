package de.quavario.studio.diffMapPersons;

import com.formdev.flatlaf.FlatLaf;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.ViewState;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingWorker;

/**
 * The whole engine of the Person Comparison Mode.
 *
 * <p>Everything behind the user interface lives here: the captured sources, the settings, the
 * joined person rows, the density field and the rendered overlay image.</p>
 *
 * <p>{@link #compare} captures everything from the panel on the calling thread (a handful of
 * references), then runs the join in a {@link SwingWorker}, reporting through a progress
 * callback. The overlay image is rebuilt lazily the next time it is painted.</p>
 */
public class PersonComparisonManager {

    /**
     * Where the map position of a person comes from.
     */
    public enum LocationSource {
        /**
         * The coordinates of the home / first activity recorded for the person in the persons
         * CSV layer.
         */
        PERSONS_CSV_FIRST_ACTIVITY("Home / first activity (persons CSV)"),
        /**
         * Activities of the selected plans of a population layer whose type starts with the
         * configured prefix.
         */
        PLANS_ACTIVITY("Activity from plans (type prefix)"),
        /**
         * Activities from a loaded CSV trips layer — start/end positions of trips whose activity
         * type at the respective end starts with the configured prefix.
         */
        TRIPS_CSV_ACTIVITY("Activity from a trips CSV layer (type prefix)");

        private final String label;

        LocationSource(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * How the comparison is rendered on top of the map.
     */
    public enum DisplayMode {
        /**
         * Spatially aggregated surface of the chosen heat metric (default).
         */
        HEATMAP("Heatmap (spatially aggregated)"),
        /**
         * One colored dot per person, drawn at the person's activity coordinates.
         */
        PERSONS("Individual persons (hover / click)");

        private final String label;

        DisplayMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Which value a heatmap cell shows. This is a display choice: the same field can mean
     * different things, so the combo names exactly what the colour says.
     */
    public enum HeatMetric {
        /** Mean score change of the persons near a cell (signed). */
        MEAN_DIFF("Average score change", true),
        /** Winners count +1, losers -1, unchanged 0 — averaged over the persons near a cell. */
        NET_SHARE("Share of winners", true),
        /** Summed score change of the persons near a cell. */
        SUM_DIFF("Total score change", false),
        /** Person density, no score — shows where the data itself is concentrated. */
        DENSITY("Person density", false);

        private final String label;
        /** Whether the color scale of the metric does not depend on the current view. */
        private final boolean bounded;

        HeatMetric(String label, boolean bounded) {
            this.label = label;
            this.bounded = bounded;
        }

        public boolean isBounded() {
            return bounded;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Color ramp of the overlay. Every ramp has a neutral middle stop: negative values move
     * toward the loser end, positive values toward the winner end.
     */
    public enum ColorRamp {
        WINNERS_LOSERS("Winners & Losers (red \u2192 green)"), TEAL_MAGENTA("Teal & Magenta (color-blind safe)"), ICE_FIRE("Ice & Fire (orange \u2192 blue)"), AURORA("Aurora (violet \u2192 lime)"),
        RED_BLUE("Red & Blue (red \u2192 blue)"), BROWN_TEAL("Brown & Teal (brown \u2192 teal)"), TRAFFIC_LIGHT("Traffic Light (red \u2192 amber \u2192 green)"), SPECTRAL("Spectral (red \u2192 yellow \u2192 blue)"),
        NIGHT("Night (red \u2192 dark \u2192 green)"), NEON("Neon (magenta \u2192 dark \u2192 cyan)"), CUSTOM("Custom (the colors below)");

        private final String label;

        ColorRamp(String label) { this.label = label; }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Which of the two simulations knew a person.
     */
    public enum Presence {
        BOTH("Both"), A_ONLY("A only"), B_ONLY("B only");

        private final String label;

        Presence(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The joined data of one person: the score in A, the score in B, and the locations to draw.
     */
    public static final class PersonDiff {

        private final String personId;
        private final double scoreA;
        private final double scoreB;
        private final Presence presence;
        /**
         * The person's activity locations — one entry in the home-only mode, every matching
         * activity in the all-activities mode. Never {@code null}, possibly empty.
         */
        private final List<MStudioCoord> coords;

        PersonDiff(String personId, double scoreA, double scoreB, Presence presence, List<MStudioCoord> coords) {
            this.personId = personId;
            this.scoreA = scoreA;
            this.scoreB = scoreB;
            this.presence = presence;
            // The list is copied into an unmodifiable list, so later changes to the caller's list
            // do not reach the row. Null and empty both become the shared empty list.
            this.coords = coords == null || coords.isEmpty() ? List.of() : List.copyOf(coords);
        }

        public String personId() {
            return personId;
        }

        public double scoreA() {
            return scoreA;
        }

        public double scoreB() {
            return scoreB;
        }

        public Presence presence() {
            return presence;
        }

        /**
         * All places this person is drawn at.
         */
        public List<MStudioCoord> coords() {
            return coords;
        }

        /**
         * The first of the person's places, or {@code null} if there is none.
         */
        public MStudioCoord coord() {
            return coords.isEmpty() ? null : coords.get(0);
        }

        /**
         * How many places this person is drawn at.
         */
        public int locationCount() {
            return coords.size();
        }

        /* Derived from the scores — computed on every call, never cached. */

        /**
         * Signed score change; positive means the person scores better in B. {@code NaN} when one
         * of the scores is missing — such a person takes no part in any aggregation.
         */
        public double diff() {
            // With a NaN score the difference is NaN. hasDiff, isNeutral and isDrawn all build on
            // this, so a missing score never counts as 0.
            return scoreB - scoreA;
        }

        public double absDiff() {
            return Math.abs(diff());
        }

        /**
         * {@code true} if both simulations knew the person AND both stated a score.
         */
        public boolean hasDiff() {
            return !Double.isNaN(diff());
        }

        /**
         * Relative change against A. Undefined (NaN) when there is no diff, {@code 0} when both
         * scores are 0 and the value is therefore exactly unchanged, +/-infinity when A is 0 and
         * B is not.
         */
        public double relDiff() {
            if (!hasDiff()) {
                return Double.NaN;
            }
            // The change is divided by |A|, so the sign follows the direction of the change even
            // when A is negative. Example: A = -10, B = -5 gives +0.5.
            if (scoreA != 0) {
                return (scoreB - scoreA) / Math.abs(scoreA);
            }
            if (scoreB == 0) {
                return 0.0;
            }
            return scoreB > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * Low-resolution grid of summed person weights and weighted values, blurred in place.
     */
    static final class HeatField {

        private final int width;
        private final int height;
        private final float[] weight;
        private final float[] value;

        HeatField(int width, int height) {
            // Dimensions are clamped to at least 1, so a zero or negative size still yields a
            // usable 1x1 grid.
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            weight = new float[this.width * this.height];
            value = new float[this.width * this.height];
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        void add(int x, int y, double v) {
            add(x, y, v, 1.0);
        }

        /** Adds one weighted sample; cells outside the grid and non-positive weights are ignored. */
        void add(int x, int y, double v, double personWeight) {
            if (x < 0 || y < 0 || x >= width || y >= height || personWeight <= 0) {
                return;
            }
            // The grids are row-major, so cell (x, y) sits at y * width + x.
            int i = y * width + x;
            weight[i] += (float) personWeight;
            // The value grid holds weight times value, so meanAt can later divide by the weight
            // and return the weighted mean.
            value[i] += (float) (v * personWeight);
        }

        /** Repeated box blur of both grids — several passes approximate a Gaussian. */
        void smooth(int radius, int passes) {
            if (radius < 1 || passes < 1) {
                return;
            }
            // One scratch buffer is shared by both grids and every pass. That works because each
            // blur fully overwrites scratch in its row pass before the column pass reads it.
            float[] scratch = new float[width * height];
            for (int pass = 0; pass < passes; pass++) {
                blur(weight, scratch, radius);
                blur(value, scratch, radius);
            }
        }

        float weightAt(int x, int y) {
            return inside(x, y) ? weight[y * width + x] : 0f;
        }

        float sumAt(int x, int y) {
            return inside(x, y) ? value[y * width + x] : 0f;
        }

        float meanAt(int x, int y) {
            if (!inside(x, y)) {
                return 0f;
            }
            int i = y * width + x;
            return weight[i] <= 0f ? 0f : value[i] / weight[i];
        }

        private boolean inside(int x, int y) {
            return x >= 0 && y >= 0 && x < width && y < height;
        }

        float weightPercentile(double fraction) {
            return percentile(weight, fraction);
        }

        float absSumPercentile(double fraction) {
            return percentile(absOf(value), fraction);
        }

        private static float[] absOf(float[] source) {
            float[] out = new float[source.length];
            for (int i = 0; i < source.length; i++) {
                out[i] = Math.abs(source[i]);
            }
            return out;
        }

        /** Percentile of the positive cells, sampled from every 7th cell. */
        private static float percentile(float[] source, double fraction) {
            List<Float> nonZero = new ArrayList<>();
            // Only every 7th cell is sampled to keep the sort short. The result is an estimate and
            // can differ from the exact percentile of all cells.
            for (int i = 0; i < source.length; i += 7) {
                if (source[i] > 0f) {
                    nonZero.add(source[i]);
                }
            }
            if (nonZero.isEmpty()) {
                return 0f;
            }
            Collections.sort(nonZero);
            // This is a nearest-rank percentile. Example: 40 positive samples at 0.90 give index
            // ceil(36) - 1 = 35.
            int index = (int) Math.ceil(nonZero.size() * fraction) - 1;
            return nonZero.get(Math.max(0, Math.min(nonZero.size() - 1, index)));
        }

        /**
         * Separable box blur: rows into {@code scratch}, then columns back into {@code data}. A
         * window without any non-zero cell is written as an exact 0, so float drift of the running
         * sum leaves no residue in empty areas.
         */
        private void blur(float[] data, float[] scratch, int radius) {
            int span = 2 * radius + 1;
            for (int y = 0; y < height; y++) {
                int row = y * width;
                double sum = 0.0;
                int occupied = 0;
                // The window is primed with cells 0..radius, which is the window centred on x = 0.
                // The left half would fall outside the grid and counts as zero.
                for (int x = 0; x <= radius && x < width; x++) {
                    float v = data[row + x];
                    sum += v;
                    if (v != 0f) {
                        occupied++;
                    }
                }
                for (int x = 0; x < width; x++) {
                    // The running sum is divided by the full span even near the border, where
                    // fewer cells exist. Edges therefore darken toward the grid rim instead of
                    // being renormalised. Example: radius 2, span 5, one cell of 10 gives 2 in
                    // each of the five cells it reaches.
                    scratch[row + x] = occupied == 0 ? 0f : (float) (sum / span);
                    // The window slides right: cell x+radius+1 enters and x-radius leaves. The
                    // occupied counter follows the same cells as the sum, so an empty window
                    // yields an exact 0.
                    int add = x + radius + 1;
                    int drop = x - radius;
                    if (add < width) {
                        float v = data[row + add];
                        sum += v;
                        if (v != 0f) {
                            occupied++;
                        }
                    }
                    if (drop >= 0) {
                        float v = data[row + drop];
                        sum -= v;
                        if (v != 0f) {
                            occupied--;
                        }
                    }
                }
            }
            for (int x = 0; x < width; x++) {
                double sum = 0.0;
                int occupied = 0;
                for (int y = 0; y <= radius && y < height; y++) {
                    float v = scratch[y * width + x];
                    sum += v;
                    if (v != 0f) {
                        occupied++;
                    }
                }
                for (int y = 0; y < height; y++) {
                    // This is the same sliding window as the row pass, run over the columns of
                    // scratch and written back into data. Callers therefore find the blurred
                    // result in their own array.
                    data[y * width + x] = occupied == 0 ? 0f : (float) (sum / span);
                    int add = y + radius + 1;
                    int drop = y - radius;
                    if (add < height) {
                        float v = scratch[add * width + x];
                        sum += v;
                        if (v != 0f) {
                            occupied++;
                        }
                    }
                    if (drop >= 0) {
                        float v = scratch[drop * width + x];
                        sum -= v;
                        if (v != 0f) {
                            occupied--;
                        }
                    }
                }
            }
        }
    }

    // Score columns tried when the configured column is not present in layer A: the first one
    // present in BOTH layers is used.
    public static final java.util.List<String> SCORE_COLUMN_CANDIDATES = java.util.List.of("executed_score", "score", "selected_plan_score");
    private String layerIdA;
    private String layerNameA;
    private String layerIdB;
    private String layerNameB;

    private String labelA = "Empty";
    private String labelB = "Empty";
    /**
     * The score column the user asked for. {@code null} (the default) selects an existing column
     * from {@link #SCORE_COLUMN_CANDIDATES} on the next compare.
     */
    private String scoreColumn = null;
    /**
     * The score column the last compare actually used — the resolved effective column, not the
     * configured one.
     */
    private volatile String usedScoreColumn = null;

    private LocationSource locationSource = LocationSource.PERSONS_CSV_FIRST_ACTIVITY;
    private String activityTypePrefix = "home";
    /**
     * {@code false}: only the FIRST matching activity counts (a designated origin such as "home").
     * {@code true}: EVERY matching activity counts (e.g. all "work" locations).
     */
    private boolean everyMatchingActivity = false;
    private String locationLayerId;
    private String locationLayerName;
    private boolean showOverlay = true;
    private DisplayMode displayMode = DisplayMode.HEATMAP;
    private ColorRamp colorRamp = ColorRamp.WINNERS_LOSERS;
    // ---- Custom palette: one configurable color per ramp side. The center stop is
    // ---- neutralColor, the outer stops blend from it toward these two.
    private Color gainColor = new Color(0, 140, 84);
    private Color lossColor = new Color(198, 32, 53);
    /** The neutral (middle) color of the custom ramp — also the color of an undefined diff. */
    private Color neutralColor = new Color(242, 239, 230);
    /**
     * Diffs within this absolute magnitude count as unchanged and take the neutral color. The
     * default {@code 0} only treats an EXACT 0 as unchanged. A small positive threshold folds
     * near-zero noise into that same neutral look.
     */
    private double neutralThreshold = 0;
    private float overlayOpacity = 0.85f;
    private int pointRadiusPx = 3;
    /**
     * {@code true} HIDES every score change that falls within {@link #neutralThreshold} (default):
     * unchanged persons are omitted from the dots and the heatmap so only real differences remain.
     * {@code false} includes them as well, painted in the neutral color.
     */
    private boolean hideNeutralPersons = true;
    /**
     * Upper end of the color scale (|B - A| at which the ramp carries its full strength). {@code 0}
     * means "auto": a robust 95th percentile of the loaded diffs, recomputed on every compare. Any
     * value above zero is used as a manual constant. Everything above the scale simply saturates.
     */
    private double colorScaleMax = 0.0;
    /**
     * {@code true} (default) scales color by {@code |B - A|} in [0..1] relative to the effective
     * scale. {@code false} uses binary winner/loser color without magnitude scaling.
     */
    private boolean scaleColorByMagnitude = true;
    /** Which value a heatmap cell visualises. */private HeatMetric heatMetric = HeatMetric.MEAN_DIFF;
    /**
     * Search radius of the heatmap in METRES; converted to grid cells with the current zoom on
     * every render.
     */
    private double kernelRadiusMeters = 750.0;
    /**
     * {@code true} once the user set the radius by hand. Until then every new comparison picks a
     * radius suited to the scene (see {@link #autoFitKernelRadius}).
     */
    private boolean kernelRadiusCustomized = false;
    /** Heatmap cell edge in screen pixels — smaller means crisper edges, larger means faster. */
    private int heatResolution = 3;
    /** Heatmap contrast — higher values let the opacity saturate earlier. */
    private double heatIntensity = 1.0;
    /** {@code true} draws the heat legend box in the lower right corner of the map view. */
    private boolean showHeatLegend = true;
    private volatile List<PersonDiff> persons = new ArrayList<>();

    // Set by every compare.
    private volatile double fittedScale = 1.0;
    private volatile int withoutLocation = 0;
    private volatile int withoutScore = 0;
    private volatile String sourceMismatch;

    private transient BufferedImage overlayImage;
    private transient String overlayImageKey;
    private transient double renderedScale = 1.0;

    private transient int[] pickX = new int[0];
    private transient int[] pickY = new int[0];
    private transient PersonDiff[] pickRows = new PersonDiff[0];
    /** The exact coordinate each dot was drawn at — needed to find the activity a click meant. */
    private transient MStudioCoord[] pickCoords = new MStudioCoord[0];
    private transient int pickCount = 0;

    /** The click-selected person, drawn with a pinned marker. */
    private transient PersonDiff pickedPerson;
    /** The activity coordinate of that selection — in the all-activities mode a person has many. */
    private transient MStudioCoord pickedCoord;

    /**
     * Number of persons the last heatmap render added to the density field.
     */
    private transient int lastFieldPersonCount = 0;

    /**
     * The density field of the last heatmap render — kept so its values can be inspected.
     */
    private transient HeatField lastField;

    /**
     * Layer id of source A, or {@code null}.
     */
    public String getLayerIdOfA() {
        return layerIdA;
    }

    /**
     * Layer id of source B, or {@code null}.
     */
    public String getLayerIdOfB() {
        return layerIdB;
    }
    /**
     * Display name of person comparison layer A captured for stable re-resolution.
     */
    public String getLayerNameOfA() {
        return layerNameA;
    }

    /**
     * Display name of person comparison layer B captured for stable re-resolution.
     */
    public String getLayerNameOfB() {
        return layerNameB;
    }

    /**
     * Caption of simulation A.
     */
    public String getLabelA() {
        return labelA;
    }

    /**
     * Caption of simulation B.
     */
    public String getLabelB() {
        return labelB;
    }

    /**
     * The score column the user CONFIGURED (may be {@code null}, i.e. "auto").
     */
    public String getScoreColumn() {
        return scoreColumn;
    }

    /**
     * The score column the last compare ACTUALLY used — the resolved one. For diagnostics.
     */
    public String getUsedScoreColumn() {
        return usedScoreColumn;
    }

    public void setScoreColumn(String column) {
        this.scoreColumn = column == null || column.isBlank() ? null : column.trim();
    }

    public LocationSource getLocationSource() {
        return locationSource;
    }

    public void setLocationSource(LocationSource source) {
        if (source != null) {
            locationSource = source;
        }
    }

    public boolean isEveryMatchingActivity() {
        return everyMatchingActivity;
    }

    public void setEveryMatchingActivity(boolean every) {
        this.everyMatchingActivity = every;
    }

    public String getActivityTypePrefix() {
        return activityTypePrefix;
    }

    public void setActivityTypePrefix(String prefix) {
        this.activityTypePrefix = prefix == null ? "" : prefix.trim();
    }

    public String getLocationLayerId() {
        return locationLayerId;
    }

    public String getLocationLayerName() {
        return locationLayerName;
    }

    public void setLocationLayer(TripsLayerManager layer) {
        locationLayerId = layer == null ? null : layer.getLayerId();
        locationLayerName = layer == null ? null : layer.getDisplayName();
    }

    public void setLocationLayer(PopulationManager layer) {
        locationLayerId = layer == null ? null : layer.getLayerId();
        locationLayerName = layer == null ? null : layer.getDisplayName();
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode mode) {
        if (mode != null && mode != displayMode) {
            displayMode = mode;
            invalidateOverlayImage();
        }
    }

    public ColorRamp getColorRamp() {
        return colorRamp;
    }

    public void setColorRamp(ColorRamp ramp) {
        if (ramp == null) {
            return;
        }
        colorRamp = ramp;
        invalidateOverlayImage();
    }

    public boolean isHideNeutralPersons() {
        return hideNeutralPersons;
    }

    public void setHideNeutralPersons(boolean hide) {
        hideNeutralPersons = hide;
        invalidateOverlayImage();
    }

    /**
     * {@code true} if the diff is defined and within {@link #neutralThreshold}, i.e. the person
     * counts as unchanged (NaN is not neutral — it is simply missing and shown nowhere).
     */
    public boolean isNeutral(PersonDiff row) {
        // NaN fails hasDiff first, so a missing score is never neutral. With the default threshold
        // 0, only an exact 0 diff is neutral.
        return row != null && row.hasDiff() && row.absDiff() <= neutralThreshold;
    }

    /**
     * A row is drawn on the overlay if it has a location, a score diff, and — when the hide
     * option is on — is not "unchanged".
     */
    private boolean isDrawn(PersonDiff row) {
        // Persons without a place or without a diff never reach the dots or the heatmap. The
        // counters from the last compare report how many were left out this way.
        if (row == null || row.coords().isEmpty() || !row.hasDiff()) {
            return false;
        }
        return !hideNeutralPersons || !isNeutral(row);
    }

    public double getKernelRadiusMeters() {
        return kernelRadiusMeters;
    }

    public void setKernelRadiusMeters(double meters) {
        kernelRadiusMeters = Math.max(1.0, meters);
        kernelRadiusCustomized = true;
        invalidateOverlayImage();
    }

    public int getHeatResolution() {
        return heatResolution;
    }

    public void setHeatResolution(int pixelsPerCell) {
        heatResolution = Math.max(1, Math.min(16, pixelsPerCell));
        invalidateOverlayImage();
    }

    public double getHeatIntensity() {
        return heatIntensity;
    }

    public void setHeatIntensity(double intensity) {
        heatIntensity = Math.max(0.1, Math.min(6.0, intensity));
        invalidateOverlayImage();
    }

    public boolean isShowHeatLegend() {
        return showHeatLegend;
    }

    public void setShowHeatLegend(boolean show) {
        showHeatLegend = show;
    }

    public Color getGainColor() {
        return gainColor;
    }

    public void setGainColor(Color c) {
        if (c != null) {
            gainColor = c;
            invalidateOverlayImage();
        }
    }

    public Color getLossColor() {
        return lossColor;
    }

    public void setLossColor(Color c) {
        if (c != null) {
            lossColor = c;
            invalidateOverlayImage();
        }
    }

    public Color getNeutralColor() {
        return neutralColor;
    }

    public void setNeutralColor(Color c) {
        if (c != null) {
            neutralColor = c;
            invalidateOverlayImage();
        }
    }

    public double getNeutralThreshold() {
        return neutralThreshold;
    }

    public void setNeutralThreshold(double threshold) {
        neutralThreshold = Math.max(0, threshold);
        invalidateOverlayImage();
    }

    public float getOverlayOpacity() {
        return overlayOpacity;
    }

    public void setOverlayOpacity(float alpha) {
        overlayOpacity = Math.max(0.05f, Math.min(1f, alpha));
        invalidateOverlayImage();
    }

    public int getPointRadiusPx() {
        return pointRadiusPx;
    }

    public void setPointRadiusPx(int radius) {
        pointRadiusPx = Math.max(1, Math.min(40, radius));
        invalidateOverlayImage();
    }

    public double getColorScaleMax() {
        return colorScaleMax;
    }

    public void setColorScaleMax(double max) {
        colorScaleMax = Math.max(0, max);
        invalidateOverlayImage();
    }

    // ---- checkbox: scale color by magnitude ------------------------------------------
    public boolean isScaleColorByMagnitude() {
        return scaleColorByMagnitude;
    }

    public void setScaleColorByMagnitude(boolean scale) {
        scaleColorByMagnitude = scale;
        invalidateOverlayImage();
    }

    public HeatMetric getHeatMetric() {
        return heatMetric;
    }

    public void setHeatMetric(HeatMetric metric) {
        if (metric == null) {
            return;
        }
        heatMetric = metric;
        invalidateOverlayImage();
    }
    public List<PersonDiff> getPersons() {
        return Collections.unmodifiableList(persons);
    }

    public boolean hasData() {
        return !persons.isEmpty();
    }

    /**
     * Number of joined persons.
     */
    public int getRowCount() {
        return persons.size();
    }

    public int getWithoutLocationCount() {
        return withoutLocation;
    }

    public int getWithoutScoreCount() {
        return withoutScore;
    }

    /**
     * Problems found with the sources of the last compare, or {@code null} if there were none
     * (or no compare ran yet).
     */
    public String getSourceMismatch() {
        return sourceMismatch;
    }

    public double getFittedScale() {
        return fittedScale;
    }

    /**
     * Scale actually used for the colors — the manual override or the fitted percentile.
     */
    public double effectiveScale() {
        return colorScaleMax > 0 ? colorScaleMax : Math.max(1e-9, fittedScale);
    }

    /**
     * Color scale used by the last rendered overlay image.
     */
    public double renderedScale() {
        return renderedScale;
    }
    public void setSourceA(PersonsCsvManager layer) {
        layerIdA = layer == null ? null : layer.getLayerId();
        layerNameA = layer == null ? null : layer.getDisplayName();
        labelA = describe(layer);
    }

    public void setSourceB(PersonsCsvManager layer) {
        layerIdB = layer == null ? null : layer.getLayerId();
        layerNameB = layer == null ? null : layer.getDisplayName();
        labelB = describe(layer);
    }

    private static String describe(PersonsCsvManager layer) {
        if (layer == null) {
            return "Empty";
        }
        return layer.getDisplayName() + " \u2014 " + layer.getRowCount() + " persons";
    }

    public PersonsCsvManager sourceLayerA(QuavaRioPanel panel) {
        return personsLayerFor(panel, layerIdA, layerNameA);
    }

    public PersonsCsvManager sourceLayerB(QuavaRioPanel panel) {
        return personsLayerFor(panel, layerIdB, layerNameB);
    }

    /** Resolves by layer id first, then by the saved display name. */
    private static PersonsCsvManager personsLayerFor(QuavaRioPanel panel, String id, String name) {
        if (panel == null) {
            return null;
        }
        if (id != null) {
            PersonsCsvManager byId = panel.getPersonsCsvLayerById(id);
            if (byId != null) {
                return byId;
            }
        }
        if (name == null) {
            return null;
        }
        for (PersonsCsvManager layer : panel.getPersonsCsvLayers()) {
            if (name.equals(layer.getDisplayName())) {
                return layer;
            }
        }
        return null;
    }

    public TripsLayerManager locationTripsLayer(QuavaRioPanel panel) {
        if (panel == null) {
            return null;
        }
        if (locationLayerId != null) {
            TripsLayerManager byId = panel.getTripsLayerById(locationLayerId);
            if (byId != null) {
                return byId;
            }
        }
        if (locationLayerName == null) {
            return null;
        }
        for (TripsLayerManager layer : panel.getTripsLayers()) {
            if (locationLayerName.equals(layer.getDisplayName())) {
                return layer;
            }
        }
        return null;
    }

    public PopulationManager locationPopulationLayer(QuavaRioPanel panel) {
        if (panel == null) {
            return null;
        }
        if (locationLayerId != null) {
            PopulationManager byId = panel.getPopulationLayerById(locationLayerId);
            // The returned layer's id is checked again, so a lookup that hands back a different
            // layer falls through to the name search.
            if (byId != null && byId.getLayerId().equals(locationLayerId)) {
                return byId;
            }
        }
        if (locationLayerName == null) {
            return null;
        }
        for (PopulationManager layer : panel.getPopulationLayers()) {
            if (locationLayerName.equals(layer.getDisplayName())) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Freezes everything a comparison run needs — persons, score columns and the person→locations
     * index — into plain data. The panel is never touched again after this, so the join cannot
     * race against edits on the EDT.
     */
    private static final class Sources {
        private List<PersonsCsvManager.PersonCsvRecord> rowsA = List.of();
        private List<PersonsCsvManager.PersonCsvRecord> rowsB = List.of();
        private int scoreIndexA = -1;
        private int scoreIndexB = -1;
        /** The score column that will actually be used (after auto-resolution). */
        private String resolvedScoreColumn;
        /** Problems with the sources, found during capture; {@code null} if none. */
        private String mismatch;
        /**
         * person id → locations, or {@code null} for the home-only mode where the location is
         * the person's own first activity.
         */
        private Map<String, List<MStudioCoord>> locationIndex;
    }

    /**
     * Runs the comparison in a background worker.
     *
     * @param panel      the panel to read the layers and settings from — captured HERE, on the
     *                   calling thread
     * @param onComplete called when the run finished, whatever the outcome — can be {@code null}
     * @param progress   called with values 0..100 on the EDT — can be {@code null}
     */
    public void compare(QuavaRioPanel panel, Runnable onComplete, Consumer<Integer> progress) {
        // Capture runs here on the calling thread, which is expected to be the EDT. The worker
        // only ever reads the frozen Sources, not the panel.
        Sources sources = capture(panel);
        if (sources == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        SwingWorker<Void, Integer> worker = new SwingWorker<>() {

            @Override
            protected Void doInBackground() {
                // The progress callback fires on the worker thread → hop over to the EDT.
                computeFrom(sources, p -> publish(p));
                return null;
            }

            @Override
            protected void process(List<Integer> chunks) {
                if (progress != null && !chunks.isEmpty()) {
                    progress.accept(chunks.get(chunks.size() - 1));
                }
            }

            @Override
            protected void done() {
                try {
                    get();
                    if (progress != null) {
                        progress.accept(100);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        };
        worker.execute();
    }

    /**
     * Synchronous variant for non-UI callers. Blocks the calling thread — the interactive UI
     * uses {@link #compare}.
     */
    public void compareNow(QuavaRioPanel panel) {
        Sources sources = capture(panel);
        if (sources == null) {
            return;
        }
        computeFrom(sources, null);
    }

    /**
     * Compares two loaded persons-CSV layers directly. Selects the given layers as A and B and
     * runs the comparison synchronously, without a UI.
     *
     * <p>Persons are matched by person id and located at their home / first activity from the
     * persons CSV. The heatmap radius is fitted in {@link #computeFrom} via
     * {@link #autoFitKernelRadius(List)} unless the user set it by hand.</p>
     */
    public void compareDirectly(PersonsCsvManager layerA, PersonsCsvManager layerB) {
        setSourceA(layerA);
        setSourceB(layerB);
        // The panel is bypassed here. The layers passed in are used as they are, and their ids are
        // stored through setSourceA and setSourceB.
        Sources sources = captureFrom(layerA, layerB);
        if (sources == null) {
            return;
        }
        // Home / first-activity mode: positions come from the persons CSV itself.
        sources.locationIndex = null;
        computeFrom(sources, null);
    }

    /**
     * Captures the two selected layers and the location index from the panel.
     */
    private Sources capture(QuavaRioPanel panel) {
        PersonsCsvManager a = sourceLayerA(panel);
        PersonsCsvManager b = sourceLayerB(panel);
        Sources sources = captureFrom(a, b);
        if (sources == null) {
            return null;
        }
        sources.locationIndex = captureLocations(panel);
        return sources;
    }

    /** The panel-independent core of {@link #capture}; also the entry point of {@link #compareDirectly}. */
    private Sources captureFrom(PersonsCsvManager a, PersonsCsvManager b) {
        if (a == null || b == null) {
            return null;
        }
        Sources sources = new Sources();
        // The rows are copied into new lists, so later edits to a layer's list cannot change a
        // running join.
        sources.rowsA = new ArrayList<>(a.getRawPersons());
        sources.rowsB = new ArrayList<>(b.getRawPersons());
        sources.resolvedScoreColumn = resolveScoreColumn(a.getHeaders(), b.getHeaders());
        sources.scoreIndexA = indexOf(a.getHeaders(), sources.resolvedScoreColumn);
        sources.scoreIndexB = indexOf(b.getHeaders(), sources.resolvedScoreColumn);
        sources.mismatch = describeSourceMismatch(sources, a, b);
        return sources;
    }

    /**
     * Resolves the score column to use: the configured one if present in layer A, otherwise the
     * first {@link #SCORE_COLUMN_CANDIDATES} entry present in BOTH layers. If nothing fits, the
     * configured column (possibly {@code null}) is returned, which the diagnosis then explains
     * instead of the join silently scoring zero people.
     */
    private String resolveScoreColumn(String[] headersA, String[] headersB) {
        // The configured column only has to exist in A. A missing column in B is then reported
        // through the source mismatch instead of being replaced by a candidate.
        if (scoreColumn != null && indexOf(headersA, scoreColumn) >= 0) {
            return scoreColumn;
        }
        for (String candidate : SCORE_COLUMN_CANDIDATES) {
            if (indexOf(headersA, candidate) >= 0 && indexOf(headersB, candidate) >= 0) {
                return candidate;
            }
        }
        // Something must be reported — return the configured one so the message names it.
        return scoreColumn;
    }

    private static int indexOf(String[] headers, String column) {
        if (headers == null || column == null) {
            return -1;
        }
        for (int i = 0; i < headers.length; i++) {
            // Header names match ignoring case and surrounding spaces, so " Score" finds "score".
            if (headers[i] != null && headers[i].trim().equalsIgnoreCase(column.trim())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Explains why a live diff is impossible, or {@code null} if it is possible.
     */
    private String describeSourceMismatch(Sources s, PersonsCsvManager a, PersonsCsvManager b) {
        java.util.List<String> problems = new java.util.ArrayList<>();
        if (s.resolvedScoreColumn == null) {
            problems.add("no score column was found \u2014 looked for " + String.join(", ", SCORE_COLUMN_CANDIDATES));
        }
        else {
            if (s.scoreIndexA < 0) {
                problems.add("A has no column '" + s.resolvedScoreColumn + "'");
            }
            if (s.scoreIndexB < 0) {
                problems.add("B has no column '" + s.resolvedScoreColumn + "'");
            }
        }
        if (a.getRowCount() == 0 || b.getRowCount() == 0) {
            problems.add("one of the two layers holds no persons");
        }
        return problems.isEmpty() ? null : String.join("; ", problems);
    }

    /**
     * Freezes the person → locations index for the plans and trips-CSV location sources;
     * {@code null} for the home-only mode (the location is then the person's own first
     * activity, see {@link #locationsOf}).
     */
    private Map<String, List<MStudioCoord>> captureLocations(QuavaRioPanel panel) {
        if (locationSource == LocationSource.PERSONS_CSV_FIRST_ACTIVITY) {
            return null;
        }
        if (locationSource == LocationSource.PLANS_ACTIVITY) {
            return locationsFromPlans(locationPopulationLayer(panel), activityTypePrefix, everyMatchingActivity);
        }
        return locationsFromTrips(locationTripsLayer(panel), activityTypePrefix, everyMatchingActivity);
    }

    /* ---------------- location indices ---------------- */

    /**
     * person id → matching activity coordinates of the SELECTED plan.
     * <p>
     * {@code everyMatch == false}: only the FIRST matching activity counts.
     * {@code everyMatch == true}: EVERY matching activity is collected in plan order.
     */
    static Map<String, List<MStudioCoord>> locationsFromPlans(PopulationManager layer, String prefix, boolean everyMatch) {
        Map<String, List<MStudioCoord>> index = new HashMap<>();
        if (layer == null || layer.getPopulation() == null) {
            return index;
        }
        // The prefix is lower-cased once here, because matchesPrefix lower-cases only the activity
        // type.
        String needle = prefix == null ? "" : prefix.trim().toLowerCase();
        for (Person person : layer.getPopulation().getPersons().values()) {
            if (person == null || person.getSelectedPlan() == null) {
                continue;
            }
            List<MStudioCoord> places = new ArrayList<>();
            for (PlanElement element : person.getSelectedPlan().getPlanElements()) {
                if (!(element instanceof PlanActivity activity)) {
                    continue;
                }
                if (matchesPrefix(activity.getType(), needle) && activity.getCoord() != null) {
                    places.add(activity.getCoord());
                    if (!everyMatch) {
                        break; // unique-first mode: FIRST matching activity
                    }
                }
            }
            if (!places.isEmpty()) {
                // Persons with no matching activity get no entry. The join then counts them as
                // without location.
                index.put(person.getId().toString(), places);
            }
        }
        return index;
    }

    /**
     * person id → activity coordinates collected from a trips CSV layer.
     * <p>
     * The activity types are read from the start and end type columns of each trip row.
     * <p>
     * {@code everyMatch == false}: per person the FIRST matching location (start before end,
     * in trip order) counts.
     * {@code everyMatch == true}: every matching trip START is collected, plus the END of the
     * person's last trip if it matches — an activity between two trips is already counted as
     * the start of the following trip.
     */
    static Map<String, List<MStudioCoord>> locationsFromTrips(TripsLayerManager layer, String prefix, boolean everyMatch) {
        Map<String, List<MStudioCoord>> index = new HashMap<>();
        if (layer == null) {
            return index;
        }
        String needle = prefix == null ? "" : prefix.trim().toLowerCase();
        Map<String, Integer> headerMap = layer.getHeaderIndexMap();
        int idxPerson = firstIndex(headerMap, "person", "person_id", "id", "agent");
        int idxEndType = firstIndex(headerMap, "end_activity_type", "end_act_type", "to_act_type");
        int idxStartType = firstIndex(headerMap, "start_activity_type", "start_act_type", "from_act_type");
        if (idxPerson < 0) {
            return index; // without person there is no join key
        }
        // every mode: a matching end only counts if no later trip of the person follows →
        // keep the last end per person and adopt it after the loop
        Map<String, MStudioCoord> lastEnd = new LinkedHashMap<>();
        for (TripsLayerManager.SimpleTrip trip : new ArrayList<>(layer.getRawTrips())) {
            String[] row = trip.rawData();
            if (row == null || idxPerson >= row.length) {
                continue;
            }
            String personId = row[idxPerson];
            // In first-match mode the first matching location ends the search for that person, and
            // later trips of the same person are skipped.
            if (personId == null || personId.isEmpty() || (!everyMatch && index.containsKey(personId))) {
                continue;
            }
            boolean startMatches = idxStartType >= 0 && idxStartType < row.length && matchesPrefix(row[idxStartType], needle) && trip.start() != null;
            boolean endMatches = idxEndType >= 0 && idxEndType < row.length && matchesPrefix(row[idxEndType], needle) && trip.end() != null;
            if (!everyMatch) {
                // unique-first mode: FIRST matching activity per person, start before end
                if (startMatches) {
                    index.computeIfAbsent(personId, k -> new ArrayList<>()).add(trip.start());
                }
                else if (endMatches) {
                    index.computeIfAbsent(personId, k -> new ArrayList<>()).add(trip.end());
                }
                continue;
            }
            // every mode: all matching starts in trip order
            if (startMatches) {
                index.computeIfAbsent(personId, k -> new ArrayList<>()).add(trip.start());
            }
            if (endMatches) {
                // lastEnd keeps only the end of the person's most recent trip. A later
                // non-matching trip removes it, so only a final matching end is added after the
                // loop.
                lastEnd.put(personId, trip.end());
            }
            else {
                lastEnd.remove(personId); // the person's latest trip does not end at a match
            }
        }
        if (everyMatch) {
            // Ends are added after all starts, so each person's list holds their matching starts
            // in trip order and then at most one final end.
            for (Map.Entry<String, MStudioCoord> entry : lastEnd.entrySet()) {
                index.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
            }
        }
        return index;
    }

    private static int firstIndex(Map<String, Integer> headerMap, String... names) {
        if (headerMap == null) {
            return -1;
        }
        for (String name : names) {
            // The header map is looked up with lower-case names, so it is expected to have
            // lower-case keys.
            Integer index = headerMap.get(name.toLowerCase());
            if (index != null) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive prefix match; an empty prefix matches everything (location source without
     * a filter).
     */
    static boolean matchesPrefix(String type, String lowerCasePrefix) {
        if (type == null) {
            return false;
        }
        if (lowerCasePrefix == null || lowerCasePrefix.isEmpty()) {
            return true;
        }
        return type.trim().toLowerCase().startsWith(lowerCasePrefix);
    }

    /* ---------------- join ---------------- */

    private void computeFrom(Sources sources, Consumer<Integer> progress) {
        Map<String, PersonsCsvManager.PersonCsvRecord> byIdA = indexRows(sources.rowsA);
        Map<String, PersonsCsvManager.PersonCsvRecord> byIdB = indexRows(sources.rowsB);

        // The union of ids keeps A's order first, then ids that occur only in B, so the row order
        // is stable between runs.
        Set<String> allIds = new LinkedHashSet<>(byIdA.keySet());
        allIds.addAll(byIdB.keySet());

        List<PersonDiff> newPersons = new ArrayList<>(allIds.size());
        int missingLocation = 0;
        int missingScore = 0;
        int processed = 0;
        // Clamping total to at least 1 avoids a division by zero when both layers are empty.
        int total = Math.max(1, allIds.size());

        for (String personId : allIds) {
            PersonsCsvManager.PersonCsvRecord a = byIdA.get(personId);
            PersonsCsvManager.PersonCsvRecord b = byIdB.get(personId);

            Presence presence = a != null && b != null ? Presence.BOTH : a != null ? Presence.A_ONLY : Presence.B_ONLY;

            double scoreA = scoreOf(a, sources.scoreIndexA);
            double scoreB = scoreOf(b, sources.scoreIndexB);

            List<MStudioCoord> places = locationsOf(personId, a, b, sources.locationIndex);
            if (places.isEmpty()) {
                missingLocation++;
            }
            // Any NaN on either side, including a person present in only one layer, counts as
            // without score.
            if (Double.isNaN(scoreB - scoreA)) {
                missingScore++;
            }
            newPersons.add(new PersonDiff(personId, scoreA, scoreB, presence, places));

            processed++;
            // Progress is reported every 5000 persons. Small joins therefore report nothing until
            // done() sends 100.
            if (progress != null && processed % 5000 == 0) {
                progress.accept((int) ((double) processed / total * 100));
            }
        }

        // Publish the results as one consistent set.
        persons = newPersons;
        usedScoreColumn = sources.resolvedScoreColumn;
        withoutLocation = missingLocation;
        withoutScore = missingScore;
        sourceMismatch = sources.mismatch;
        fittedScale = fitScale(newPersons);
        autoFitKernelRadius(newPersons);
        invalidateOverlayImage();
    }

    /**
     * person id → record. If there are duplicate ids, the first row wins.
     */
    private static Map<String, PersonsCsvManager.PersonCsvRecord> indexRows(List<PersonsCsvManager.PersonCsvRecord> rows) {
        Map<String, PersonsCsvManager.PersonCsvRecord> byId = new LinkedHashMap<>();
        for (PersonsCsvManager.PersonCsvRecord row : rows) {
            if (row.personId != null && !row.personId.isEmpty()) {
                // putIfAbsent keeps the first row of a duplicated id. Rows without an id are
                // dropped from the join.
                byId.putIfAbsent(row.personId, row);
            }
        }
        return byId;
    }

    /**
     * Parses one score cell. {@code null}, blank or unparseable counts as "missing" — never as 0,
     * because 0 IS a value and the two must not be confused.
     */
    private static double scoreOf(PersonsCsvManager.PersonCsvRecord row, int index) {
        if (row == null || index < 0 || row.rawData == null || index >= row.rawData.length) {
            return Double.NaN;
        }
        String raw = row.rawData[index];
        if (raw == null) {
            return Double.NaN;
        }
        raw = raw.trim();
        if (raw.isEmpty()) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(raw);
        }
        catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * A person's LOCATIONS: from the trips/plans index in those modes (possibly several — one
     * per matching activity), otherwise the home/first-activity position from the persons CSV,
     * preferring layer A over layer B.
     */
    private List<MStudioCoord> locationsOf(String personId, PersonsCsvManager.PersonCsvRecord a, PersonsCsvManager.PersonCsvRecord b, Map<String, List<MStudioCoord>> index) {
        if (index != null) {
            List<MStudioCoord> places = index.get(personId);
            return places == null ? List.of() : places;
        }
        // A's home coordinate is preferred. B's is used only when A lacks the person or has no
        // coordinate.
        if (a != null && a.firstActCoord != null) {
            return List.of(a.firstActCoord);
        }
        if (b != null && b.firstActCoord != null) {
            return List.of(b.firstActCoord);
        }
        return List.of();
    }

    /**
     * Scale used for the color ramp when the scale is fitted automatically: the 95th percentile
     * of the absolute diffs. A single extreme outlier would otherwise flatten every other
     * difference to the same faint tint.
     */
    private static double fitScale(List<PersonDiff> rows) {
        List<Double> magnitudes = new ArrayList<>();
        for (PersonDiff row : rows) {
            if (row.hasDiff() && row.absDiff() > 0) {
                magnitudes.add(row.absDiff());
            }
        }
        if (magnitudes.isEmpty()) {
            return 1.0;
        }
        Collections.sort(magnitudes);
        // This is the nearest-rank 95th percentile. Example: 20 nonzero magnitudes give index
        // ceil(19) - 1 = 18, the second largest.
        int index = (int) Math.ceil(magnitudes.size() * 0.95) - 1;
        double value = magnitudes.get(Math.max(0, Math.min(magnitudes.size() - 1, index)));
        return value > 0 ? value : 1.0;
    }

    /**
     * Re-enables the auto-fit of the heatmap radius (after a manual entry or loaded settings) and
     * refits it against the currently loaded persons.
     */
    public void autoFitKernelRadiusNow() {
        kernelRadiusCustomized = false;
        autoFitKernelRadius(persons);
        invalidateOverlayImage();
    }

    /**
     * Sets the heatmap search radius to a fixed fraction of the represented area's extent, so the
     * surface looks comparable across differently sized scenes. Skipped once the user set the
     * radius by hand.
     */
    private void autoFitKernelRadius(List<PersonDiff> rows) {
        if (kernelRadiusCustomized) {
            return;
        }
        List<Double> xs = new ArrayList<>();
        List<Double> ys = new ArrayList<>();
        for (PersonDiff row : rows) {
            if (!row.hasDiff()) {
                continue;
            }
            for (MStudioCoord place : row.coords()) {
                xs.add(place.getX());
                ys.add(place.getY());
            }
        }
        // At least two coordinates are needed for a spread. Below that the previous radius stays.
        if (xs.size() < 2) {
            return;
        }
        Collections.sort(xs);
        Collections.sort(ys);
        // 1..99 percentiles instead of min/max — a single far-off coordinate must not blow up
        // the extent of the represented area.
        double spanX = at(xs, 0.99) - at(xs, 0.01);
        double spanY = at(ys, 0.99) - at(ys, 0.01);
        double diagonal = Math.hypot(spanX, spanY);
        // The negated comparison also returns for a NaN diagonal, not only for zero.
        if (!(diagonal > 0)) {
            return;
        }
        // ~1.5 % of the diagonal, clamped to 25 m .. 25 km.
        kernelRadiusMeters = Math.max(25.0, Math.min(25_000.0, diagonal * 0.015));
    }

    private static double at(List<Double> sorted, double fraction) {
        // The index is rounded to the nearest rank. Example: 101 values at 0.99 give index 99.
        int index = (int) Math.round((sorted.size() - 1) * fraction);
        return sorted.get(Math.max(0, Math.min(sorted.size() - 1, index)));
    }

    /**
     * Builds a single person row, present in both simulations, for the preview render. Missing
     * scores can be passed as NaN so the shared row accessors behave as after a real join.
     */
    static PersonDiff previewRow(String personId, double scoreA, double scoreB, MStudioCoord coord) {
        return new PersonDiff(personId, scoreA, scoreB, Presence.BOTH, coord == null ? List.of() : List.of(coord));
    }

    /**
     * Like {@link #previewRow} but keeping ALL coords (all-activities mode) instead of just one.
     */
    static PersonDiff previewRowAt(String personId, double scoreA, double scoreB, List<MStudioCoord> coords) {
        return new PersonDiff(personId, scoreA, scoreB, Presence.BOTH, coords);
    }

    /**
     * Publishes already-joined rows as the current persons without any capture or join stage.
     * Refits the color scale and (unless customized) the kernel radius, and invalidates the
     * overlay image.
     */
    void publishForPreview(List<PersonDiff> rows) {
        persons = new ArrayList<>(rows);
        fittedScale = fitScale(persons);
        autoFitKernelRadius(persons);
        invalidateOverlayImage();
    }
    public void invalidateOverlayImage() {
        this.overlayImage = null;
        this.overlayImageKey = null;
    }

    /* ---------------- settings bundle ---------------- */

    /**
     * The persisted part of the settings — layer references are stored by name and re-resolved
     * by name after loading.
     */
    public static class Settings implements Serializable {

        private static final long serialVersionUID = 1L;
        public String layerNameA;
        public String layerNameB;
        public String labelA;
        public String labelB;
        /**
         * File names of the project bundles loaded as sources, as passed to
         * {@link #saveSettingsToFile(File, String, String)}.
         */
        public String bundleFileA;
        public String bundleFileB;
        public String scoreColumn;
        public LocationSource locationSource;
        public boolean everyMatchingActivity;
        public String activityTypePrefix;
        public String locationLayerName;
        public boolean showOverlay = true;
        public DisplayMode displayMode;
        public ColorRamp colorRamp;
        public de.quavario.studio.diffMapPersons.PersonComparisonManager.HeatMetric heatMetric;
        public Color gainColor;
        public Color lossColor;
        public Color neutralColor;
        public double neutralThreshold;
        public boolean hideNeutralPersons;
        public float overlayOpacity;
        public int pointRadiusPx;
        public double colorScaleMax;
        public boolean scaleColorByMagnitude;
        public double kernelRadiusMeters;
        public boolean kernelRadiusCustomized;
        public int heatResolution;
        public double heatIntensity;
        public boolean showHeatLegend;
    }

    /**
     * Maps a world coordinate to its current screen position.
     */
    @FunctionalInterface
    interface ScreenProjection {

        Point2D apply(MStudioCoord coord);
    }

    /**
     * @return a NEW {@link Settings} snapshot of the current state.
     */
    public Settings exportSettings() {
        Settings s = new Settings();
        s.layerNameA = layerNameA;
        s.layerNameB = layerNameB;
        s.labelA = labelA;
        s.labelB = labelB;
        s.scoreColumn = scoreColumn;
        s.locationSource = locationSource;
        s.everyMatchingActivity = everyMatchingActivity;
        s.activityTypePrefix = activityTypePrefix;
        s.locationLayerName = locationLayerName;
        applyLookTo(s);
        return s;
    }

    /**
     * Exports only the map-look block, without the layer names and method settings.
     */
    public Settings exportLook() {
        Settings s = new Settings();
        applyLookTo(s);
        return s;
    }

    private void applyLookTo(Settings s) {
        s.showOverlay = showOverlay;
        s.displayMode = displayMode;
        s.colorRamp = colorRamp;
        s.heatMetric = heatMetric;
        s.gainColor = gainColor;
        s.lossColor = lossColor;
        s.neutralColor = neutralColor;
        s.neutralThreshold = neutralThreshold;
        s.hideNeutralPersons = hideNeutralPersons;
        s.overlayOpacity = overlayOpacity;
        s.pointRadiusPx = pointRadiusPx;
        s.colorScaleMax = colorScaleMax;
        s.scaleColorByMagnitude = scaleColorByMagnitude;
        s.kernelRadiusMeters = kernelRadiusMeters;
        s.kernelRadiusCustomized = kernelRadiusCustomized;
        s.heatResolution = heatResolution;
        s.heatIntensity = heatIntensity;
        s.showHeatLegend = showHeatLegend;
    }

    /**
     * Applies previously stored method settings. Layer ids are cleared; the layers are
     * re-resolved by their stored names.
     */
    public void applySettings(Settings s) {
        if (s == null) {
            return;
        }
        // Ids are cleared so the stored names decide which layers are used. Ids from another
        // session would not match.
        layerIdA = null;
        layerIdB = null;
        layerNameA = s.layerNameA;
        layerNameB = s.layerNameB;
        if (s.labelA != null) {
            labelA = s.labelA;
        }
        if (s.labelB != null) {
            labelB = s.labelB;
        }
        scoreColumn = s.scoreColumn;
        if (s.locationSource != null) {
            locationSource = s.locationSource;
        }
        everyMatchingActivity = s.everyMatchingActivity;
        activityTypePrefix = s.activityTypePrefix;
        locationLayerId = null;
        locationLayerName = s.locationLayerName;
        applyLook(s);
    }

    /**
     * Applies only the map-look block of a {@link Settings}. Invalidates the overlay image so a
     * pure look change redraws at once: none of the fields changes the join inputs, so
     * {@link #persons} is reused and nothing is re-computed. Missing or non-positive values of
     * the optional fields keep the current ones.
     */
    public void applyLook(Settings s) {
        if (s == null) {
            return;
        }
        showOverlay = s.showOverlay;
        if (s.displayMode != null) {
            displayMode = s.displayMode;
        }
        if (s.colorRamp != null) {
            colorRamp = s.colorRamp;
        }
        if (s.heatMetric != null) {
            heatMetric = s.heatMetric;
        }
        if (s.gainColor != null) {
            gainColor = s.gainColor;
        }
        if (s.lossColor != null) {
            lossColor = s.lossColor;
        }
        if (s.neutralColor != null) {
            neutralColor = s.neutralColor;
        }
        // The threshold, the scale max and the flags are taken as stored, even 0. Fields that use
        // 0 as "unset" keep the current value.
        neutralThreshold = s.neutralThreshold;
        hideNeutralPersons = s.hideNeutralPersons;
        if (s.overlayOpacity > 0) {
            overlayOpacity = s.overlayOpacity;
        }
        if (s.pointRadiusPx > 0) {
            pointRadiusPx = s.pointRadiusPx;
        }
        colorScaleMax = s.colorScaleMax;
        scaleColorByMagnitude = s.scaleColorByMagnitude;
        if (s.kernelRadiusMeters > 0) {
            kernelRadiusMeters = s.kernelRadiusMeters;
        }
        // A loaded customized flag of false lets the next compare refit the radius over the loaded
        // value.
        kernelRadiusCustomized = s.kernelRadiusCustomized;
        if (s.heatResolution > 0) {
            heatResolution = s.heatResolution;
        }
        if (s.heatIntensity > 0) {
            heatIntensity = s.heatIntensity;
        }
        showHeatLegend = s.showHeatLegend;
        invalidateOverlayImage();
    }

    /**
     * Persists the current settings to a gzipped object stream.
     */
    public void saveSettingsToFile(File file) throws IOException {
        saveSettingsToFile(file, null, null);
    }

    /**
     * As {@link #saveSettingsToFile(File)}, but records the file names of the project bundles
     * currently loaded as sources.
     */
    public void saveSettingsToFile(File file, String bundleFileA, String bundleFileB) throws IOException {
        Settings s = exportSettings();
        s.bundleFileA = bundleFileA;
        s.bundleFileB = bundleFileB;
        try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            oos.writeObject(s);
        }
    }

    public static Settings loadSettingsFromFile(File file) throws IOException, ClassNotFoundException {
        try (
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream ois
                = MStudioSerialization.newObjectInputStream(new GZIPInputStream(fis))) {
            return (Settings) ois.readObject();
        }
    }

    public void clear() {
        persons = new ArrayList<>();
        fittedScale = 1.0;
        pickedPerson = null;
        pickedCoord = null;
        pickCount = 0;
        invalidateOverlayImage();
        withoutLocation = 0;
        withoutScore = 0;
        sourceMismatch = null;
        usedScoreColumn = null;
    }

    /* ---------------- display ---------------- */

    /** Symmetric ramp positions: [-1 = loss, 0 = neutral, +1 = gain]. */
    private static final double[] RAMP_STOPS = { -1.0, -0.6, -0.3, -0.12, 0.0, 0.12, 0.3, 0.6, 1.0 };

    private static final Color[] WINNERS_LOSERS_COLORS = { new Color(110,  7, 34), new Color(179, 24, 54), new Color(226, 81, 74), new Color(244, 165, 130), new Color(245, 242, 233), new Color(168, 218, 181), new Color(82, 183, 136), new Color(27, 138, 90), new Color(5, 78, 51) };

    private static final Color[] TEAL_MAGENTA_COLORS = { new Color(69,  7, 74), new Color(142, 24, 134), new Color(206, 70, 166), new Color(239, 182, 221), new Color(243, 241, 242), new Color(175, 228, 222), new Color(62, 184, 172), new Color(14, 130, 126), new Color(4,  68, 76) };

    private static final Color[] ICE_FIRE_COLORS = { new Color(102, 28,  0), new Color(196, 67,  1), new Color(247, 138, 57), new Color(252, 212, 166), new Color(245, 245, 243), new Color(191, 217, 240), new Color(100, 165, 214), new Color(31, 110, 178), new Color( 8, 47, 96) };

    private static final Color[] RED_BLUE_COLORS = { new Color(107, 10, 30), new Color(181, 32, 46), new Color(219, 97, 80), new Color(245, 174, 144), new Color(246, 243, 240), new Color(169, 205, 230), new Color(90, 154, 203), new Color(34, 101, 168), new Color(11, 53, 103) };

    private static final Color[] BROWN_TEAL_COLORS = { new Color(90, 48,  5), new Color(142, 85, 18), new Color(195, 138, 60), new Color(232, 203, 140), new Color(244, 240, 230), new Color(148, 212, 201), new Color(63, 167, 154), new Color(15, 116, 104), new Color( 1, 63, 56) };

    private static final Color[] TRAFFIC_LIGHT_COLORS = { new Color(127, 0, 0), new Color(198, 40, 40), new Color(239, 108, 0), new Color(255, 167, 38), new Color(245, 200, 42), new Color(192, 202, 51), new Color(124, 179, 66), new Color(46, 139, 62), new Color(27, 94, 32) };

    private static final Color[] SPECTRAL_COLORS = { new Color(140, 5,  58), new Color(208, 55, 74), new Color(240, 106, 62), new Color(250, 168, 85), new Color(248, 218, 94), new Color(166, 216, 143), new Color(88, 188, 162), new Color(47, 130, 186), new Color(75, 70, 156) };

    // Dark neutral middle stop, for dark map backgrounds.
    private static final Color[] NIGHT_COLORS = { new Color(255, 177, 153), new Color(255, 107,  87), new Color(214,  51,  47), new Color(122,  28,  36), new Color( 30,  26,  36), new Color( 20,  81,  58), new Color( 31, 164,  99), new Color( 76, 221, 140), new Color(181, 245, 200) };

    private static final Color[] NEON_COLORS = { new Color(255, 163, 240), new Color(255,  79, 216), new Color(194,  24, 155), new Color( 92,  16,  80), new Color( 26,  22,  48), new Color( 14,  74,  94), new Color( 14, 159, 184), new Color( 47, 224, 240), new Color(176, 250, 255) };

    private static final Color[] AURORA_COLORS = { new Color(43,  0, 71), new Color(99, 57, 148), new Color(155, 119, 199), new Color(214, 200, 232), new Color(239, 239, 241), new Color(220, 240, 192), new Color(158, 212, 100), new Color(75, 144, 31), new Color(26, 72, 15) };

    private Color[] rampColors(ColorRamp ramp) {
        switch (ramp) {
            case TEAL_MAGENTA:
                return TEAL_MAGENTA_COLORS;
            case ICE_FIRE:
                return ICE_FIRE_COLORS;
            case AURORA:
                return AURORA_COLORS;
            case RED_BLUE:
                return RED_BLUE_COLORS;
            case BROWN_TEAL:
                return BROWN_TEAL_COLORS;
            case TRAFFIC_LIGHT:
                return TRAFFIC_LIGHT_COLORS;
            case SPECTRAL:
                return SPECTRAL_COLORS;
            case NIGHT:
                return NIGHT_COLORS;
            case NEON:
                return NEON_COLORS;
            case CUSTOM: {
                // Blend from the neutral middle stop toward the two configured colors.
                Color[] custom = new Color[RAMP_STOPS.length];
                for (int i = 0; i < RAMP_STOPS.length; i++) {
                    double stop = RAMP_STOPS[i];
                    // Stop magnitudes become the blend fraction. Example: stop -0.3 is 30 % of the
                    // way from neutral to the loss color.
                    custom[i] = stop < 0 ? blend(neutralColor, lossColor, -stop) : (stop > 0 ? blend(neutralColor, gainColor, stop) : neutralColor);
                }
                return custom;
            }
            case WINNERS_LOSERS:
            default:
                return WINNERS_LOSERS_COLORS;
        }
    }

    /**
     * The color at a normalized position {@code t} in [-1..1]: negative = loser, positive =
     * winner. Linear between the neighbouring ramp stops.
     */
    public Color rampColorAt(double t) {
        return rampColorAt(colorRamp, t);
    }

    /**
     * The color at {@code t} of an EXPLICIT {@code ramp} — so a UI swatch can preview every ramp
     * without first changing the manager's active ramp.
     */
    public Color rampColorAt(ColorRamp ramp, double t) {
        Color[] colors = rampColors(ramp);
        // NaN maps to the neutral centre, and out-of-range values saturate at the ends.
        double clamped = Math.max(-1.0, Math.min(1.0, Double.isNaN(t) ? 0.0 : t));
        for (int i = 0; i < RAMP_STOPS.length - 1; i++) {
            double lo = RAMP_STOPS[i];
            double hi = RAMP_STOPS[i + 1];
            // The loop finds the first segment whose upper stop reaches t. Example: t = 0.45 lies
            // between 0.3 and 0.6 with f = 0.5.
            if (clamped <= hi) {
                double f = hi == lo ? 0.0 : (clamped - lo) / (hi - lo);
                return blend(colors[i], colors[i + 1], f);
            }
        }
        return colors[colors.length - 1];
    }

    /**
     * Maps a signed score diff to a ramp color. Positive differences use the winner side and
     * negative differences the loser side. Magnitude controls color strength when
     * {@link #isScaleColorByMagnitude()} is enabled; otherwise this falls back to a pure winner/
     * loser color. Differences within {@link #neutralThreshold} always stay in the neutral ramp
     * center. NaN (a missing score / missing B) takes the neutral color.
     */
    public Color colorFor(double diff, double scale) {
        if (Double.isNaN(diff)) {
            return neutralColor;
        }
        double magnitude = Math.abs(diff);
        if (magnitude <= neutralThreshold) {
            return rampColorAt(0.0);
        }
        if (!scaleColorByMagnitude) {
            return diff > 0 ? rampColorAt(1.0) : rampColorAt(-1.0);
        }
        // The ramp starts at the threshold, so the first color step above neutral is continuous.
        // The 1e-9 floor avoids a division by zero when the scale does not exceed the threshold.
        double span = Math.max(1e-9, scale - neutralThreshold);
        double t = Math.min(1.0, (magnitude - neutralThreshold) / span);
        // sqrt curve: small differences are visibly tinted on screen instead of hiding in the
        // neutral range — the winner/loser DECISION still comes from the raw diff, not from this.
        t = Math.sqrt(t);
        return rampColorAt(diff > 0 ? t : -t);
    }

    private static Color blend(Color from, Color to, double t) {
        double clamped = Math.max(0.0, Math.min(1.0, t));
        int r = (int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * clamped);
        int g = (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * clamped);
        int b = (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * clamped);
        return new Color(clamp(r), clamp(g), clamp(b));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /* ---------------- settings window ---------------- */

    /**
     * Keeps a reference on the open settings window.
     */
    public void setSettingsWindow(JDialog window) {
        this.settingsWindow = window;
    }

    public JDialog getSettingsWindow() {
        return settingsWindow;
    }

    /**
     * Drops the window reference — only if it is still the tracked one of the caller.
     */
    public void releaseSettingsWindow(JDialog window) {
        if (this.settingsWindow == window) {
            this.settingsWindow = null;
        }
    }

    public boolean isSettingsWindowVisible() {
        return this.settingsWindow != null && this.settingsWindow.isVisible();
    }
    private transient JDialog settingsWindow;

    /* ---------------- map overlay ---------------- */

    /**
     * {@code true} when the overlay is active in the per-person view, where dots can be picked.
     */
    public boolean isPickingActive() {
        return isOverlayActive() && displayMode == DisplayMode.PERSONS;
    }

    /**
     * {@code true} once there is something to render and the feature is switched on — in EITHER
     * display mode.
     */
    public boolean isOverlayActive() {
        return showOverlay && hasData();
    }

    /**
     * Paints the overlay onto the map surface. The background is NOT included — it must be drawn
     * by the map component as usual, with this on top.
     *
     * @param g2d              graphics of the map component
     * @param panel            used for viewport size and view transform
     * @param getDisplayCoord  the same world→display mapping the rest of the panel uses
     */
    public void paintOverlay(Graphics2D g2d, QuavaRioPanel panel, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        if (!isOverlayActive() || panel == null) {
            return;
        }
        int w = panel.getWidth();
        int h = panel.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }

        BufferedImage image = overlayImageFor(panel, getDisplayCoord, w, h);
        if (image != null) {
            g2d.drawImage(image, 0, 0, null);
        }

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (displayMode == DisplayMode.PERSONS) {
            paintPickAndHover(g2d, panel);
        }
        else if (showHeatLegend) {
            // The legend moves up while the scale bar is painted in the same corner.
            paintLegend(g2d, w, h, panel.getDrawScaleBar());
        }
    }

    /**
     * Returns the cached render, rebuilding it when the {@link #renderKey} changed.
     */
    private BufferedImage overlayImageFor(QuavaRioPanel panel, Function<MStudioCoord, MStudioCoord> getDisplayCoord, int w, int h) {
        String key = renderKey(panel, w, h);
        if (overlayImage != null && key.equals(overlayImageKey)) {
            return overlayImage;
        }

        ViewState view = panel.getViewState();
        ScreenProjection projection = coord -> {
            MStudioCoord display = getDisplayCoord.apply(coord);
            return view.worldToScreen(display.getX(), display.getY());
        };

        BufferedImage built = displayMode == DisplayMode.HEATMAP ? renderHeatmap(w, h, view.getScale(), projection) : renderPersons(w, h, projection);
        overlayImage = built;
        overlayImageKey = key;
        return built;
    }

    /**
     * The key of the rendered overlay image: size, pan/zoom, background, every display setting
     * and the identity of the current person list.
     */
    private String renderKey(QuavaRioPanel panel, int w, int h) {
        ViewState view = panel.getViewState();
        // Every input that changes a pixel must be part of this key. A setting left out would keep
        // serving a stale image after it changes. The person list enters by identity, so only a
        // newly published list counts as a change, not edits to the same list.
        return String.join("|", Integer.toString(w), Integer.toString(h), Double.toString(view.getScale()), Double.toString(view.getTranslateX()), Double.toString(view.getTranslateY()), Boolean.toString(panel.getDrawOsmBackground()),
                displayMode.name(), heatMetric.name(), colorRamp.name(), Boolean.toString(everyMatchingActivity), Double.toString(kernelRadiusMeters), Integer.toString(heatResolution), Double.toString(heatIntensity),
                Float.toString(overlayOpacity), Integer.toString(pointRadiusPx), Boolean.toString(hideNeutralPersons), Double.toString(neutralThreshold), Double.toString(colorScaleMax), Boolean.toString(scaleColorByMagnitude),
                Integer.toString(gainColor.getRGB()), Integer.toString(lossColor.getRGB()), Integer.toString(neutralColor.getRGB()), Integer.toString(System.identityHashCode(persons)));
    }

    /**
     * Renders the spatially aggregated comparison surface.
     * <p>
     * Every drawn person adds its metric value and weight to a LOW-RESOLUTION grid (one cell per
     * {@link #heatResolution} screen pixels). The grid is box-blurred three times, so a repaint
     * costs O(cells + persons) independent of the kernel radius.
     * <p>
     * Per cell: color from the metric value against the field's scale, opacity from the
     * relative weight and the signal strength, gated by {@link #overlayOpacity}. The grid is
     * finally scaled up to the view bilinearly.
     */
    BufferedImage renderHeatmap(int w, int h, double viewScale, ScreenProjection projection) {
        int step = Math.max(1, heatResolution);
        int rw = Math.max(1, w / step);
        int rh = Math.max(1, h / step);
        // kernel measured in cells: radius in screen pixels / cell size; three box-blur passes
        // widen the effective blur, hence the divisor.
        int blurRadius = (int) Math.round((kernelRadiusMeters * viewScale) / step / 1.7);
        // The radius is capped at 64 cells, which bounds the blur reach when zoomed in far.
        blurRadius = Math.max(1, Math.min(64, blurRadius));

        HeatField field = new HeatField(rw, rh);
        int reachedTheField = 0;
        for (PersonDiff row : this.persons) {
            // ONLY drawn persons contribute: rows without a usable diff (or hidden neutral ones)
            // would otherwise add weight without a meaningful value.
            if (!isDrawn(row)) {
                continue;
            }
            reachedTheField++;
            // A person with several places splits its weight across them, so mobile persons do
            // not count several times.
            double share = 1.0 / row.locationCount();
            double value = metricValueOf(row);
            for (MStudioCoord place : row.coords()) {
                Point2D screen = projection.apply(place);
                int cx = (int) (screen.getX() / step);
                int cy = (int) (screen.getY() / step);
                // Points slightly off screen are still added and then ignored by the field's
                // bounds check. Blur only spreads within the grid.
                if (cx < -blurRadius * 3 || cy < -blurRadius * 3 || cx > rw + blurRadius * 3 || cy > rh + blurRadius * 3) {
                    continue;
                }
                field.add(cx, cy, value, share);
            }
        }
        lastFieldPersonCount = reachedTheField;

        // Three box-blur passes approximate a Gaussian. The sum is diluted with the weight, the
        // MEAN is not.
        field.smooth(blurRadius, 3);
        this.lastField = field;

        double scale = heatScaleOf(field);
        renderedScale = scale;
        // The weight at the 90th percentile of occupied cells counts as full density. Heavier
        // cells saturate.
        float fullWeight = field.weightPercentile(0.90); // top 10 % saturate — robust against outliers
        if (fullWeight <= 0) {
            fullWeight = 1f;
        }

        int[] pixels = new int[rw * rh];
        for (int y = 0; y < rh; y++) {
            for (int x = 0; x < rw; x++) {
                float weight = field.weightAt(x, y);
                if (weight <= 0f) {
                    continue;
                }
                // DENSITY uses the blurred weight itself, SUM_DIFF the blurred sum, and the other
                // metrics the weighted mean.
                double value = heatMetric == HeatMetric.SUM_DIFF ? field.sumAt(x, y) : heatMetric == HeatMetric.DENSITY ? weight : field.meanAt(x, y);
                // Density has no sign: it uses the positive half of the ramp only.
                Color color = heatMetric == HeatMetric.DENSITY ? rampColorAt(Math.min(1.0, value / scale)) : colorForHeat(value, scale);
                // Opacity: relative weight up to the saturation percentile, times the strength of
                // the value.
                double density = Math.min(1.0, weight / fullWeight);
                double signal = (heatMetric == HeatMetric.DENSITY) ? 1.0 : Math.min(1.0, Math.abs(value) / Math.max(1e-9, scale));
                // Floor of 0.12, rising with the square root of the signal — weak values stay
                // faintly visible.
                double magnitude = 0.12 + 0.88 * Math.sqrt(signal);
                // Tail fade: linear from 0 up to TAIL_FADE_DENSITY, so leftover kernel energy
                // fades continuously out of the map.
                double alpha = overlayOpacity * Math.pow(density, 1.0 / Math.max(0.1, heatIntensity)) * magnitude * Math.min(1.0, density / TAIL_FADE_DENSITY);
                int a = (int) Math.round(Math.max(0.0, Math.min(1.0, alpha)) * 255);
                if (a <= 0) {
                    continue;
                }
                // The alpha is packed into the top byte and the ramp's RGB into the lower 24 bits
                // of the ARGB pixel.
                pixels[y * rw + x] = (a << 24) | (color.getRGB() & 0xFFFFFF);
            }
        }

        BufferedImage raster = new BufferedImage(rw, rh, BufferedImage.TYPE_INT_ARGB);
        raster.setRGB(0, 0, rw, rh, pixels, 0, rw);
        // With one-pixel cells the grid already has the view's size and needs no scaling.
        if (step == 1) {
            return raster;
        }
        // scale up: bilinear filtering paints the surface smoothly
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(raster, 0, 0, w, h, null);
        g.dispose();
        return scaled;
    }

    /**
     * The value a person contributes to the field under the chosen metric. For the share of
     * winners the neutral threshold is applied exactly as in the dot view: a winner counts +1,
     * a loser -1 and an unchanged person 0.
     */
    private double metricValueOf(PersonDiff row) {
        if (heatMetric == HeatMetric.NET_SHARE) {
            double diff = row.diff();
            if (diff > neutralThreshold) {
                return 1.0;
            }
            if (diff < -neutralThreshold) {
                return -1.0;
            }
            return 0.0;
        }
        return row.diff();
    }

    /**
     * The color scale of a finished field. NET_SHARE is fixed at 1 (its mean lives in −1..1).
     * SUM_DIFF and DENSITY use the 98th percentile of the current field; MEAN_DIFF uses
     * {@link #effectiveScale()}.
     */
    private double heatScaleOf(HeatField field) {
        switch (heatMetric) {
            case NET_SHARE:
                return 1.0;
            case SUM_DIFF: {
                float fitted = field.absSumPercentile(0.98);
                return fitted > 0 ? fitted : 1.0;
            }
            case DENSITY: {
                float fitted = field.weightPercentile(0.98);
                return fitted > 0 ? fitted : 1.0;
            }
            case MEAN_DIFF:
            default:
                return effectiveScale();
        }
    }

    /**
     * Maps a signed heatmap value to a ramp color, without the neutral threshold —
     * {@link #colorFor} stays the rule of the dot view ({@code |d| <= threshold} → neutral).
     */
    private Color colorForHeat(double value, double scale) {
        // A NaN mean maps to the ramp centre, not to neutralColor.
        if (Double.isNaN(value)) {
            return rampColorAt(0.0);
        }
        double t = Math.min(1.0, Math.abs(value) / Math.max(1e-9, scale));
        t = Math.sqrt(t);
        // A value of exactly 0 takes the gain side at t = 0, which is the centre anyway.
        return rampColorAt(value >= 0.0 ? t : -t);
    }

    /** Surface density below which a cell's opacity fades linearly toward 0. */
    private static final double TAIL_FADE_DENSITY = 0.02;

    /**
     * Height of the heat legend box in pixels.
     */
    public static final int LEGEND_HEIGHT = 58;

    /**
     * Draws the heat legend in the lower right corner of the map view.
     * {@code panelWidth}/{@code panelHeight} are the view bounds; {@code scaleBarShown}
     * lifts the box above the scale bar when that is painted in the same corner.
     */
    void paintLegend(Graphics2D g2d, int panelWidth, int panelHeight, boolean scaleBarShown) {
        int barWidth = 220;
        int barHeight = 12;
        int boxWidth = barWidth + 20;
        int boxHeight = LEGEND_HEIGHT;
        int x = Math.max(14, panelWidth - boxWidth - 10);
        // The 80 px bottom margin lifts the box above a scale bar in the same corner. Without the
        // bar the margin is 34 px.
        int bottom = panelHeight - (scaleBarShown ? 80 : 34);
        int y = Math.max(14, bottom - boxHeight);
        boolean dark = FlatLaf.isLafDark();
        Color frame = dark ? new Color(255, 255, 255, 40) : new Color(0, 0, 0, 45);
        g2d.setColor(dark ? new Color(20, 20, 24, 190) : new Color(255, 255, 255, 232));
        g2d.fillRoundRect(x, y, boxWidth, boxHeight, 10, 10);
        g2d.setColor(frame);
        g2d.drawRoundRect(x, y, boxWidth, boxHeight, 10, 10);
        g2d.setFont(new Font("SansSerif", Font.BOLD, 11));
        g2d.setColor(dark ? Color.WHITE : new Color(30, 30, 34));
        g2d.drawString(heatMetric.toString(), x + 10, y + 16);
        if (!heatMetric.isBounded()) {
            // the scale of this metric follows the current view
            g2d.setFont(new Font("SansSerif", Font.PLAIN, 10));
            g2d.setColor(dark ? new Color(255, 210, 130) : new Color(190, 100, 0));
            String note = "scaled to view";
            int noteWidth = g2d.getFontMetrics().stringWidth(note);
            g2d.drawString(note, x + boxWidth - 10 - noteWidth, y + 16);
        }
        for (int i = 0; i < barWidth; i++) {
            // t runs from -1 to +1 across the bar. DENSITY remaps it to 0..1, the positive half
            // only, to match the render.
            double t = (double) i / (barWidth - 1) * 2.0 - 1.0;
            g2d.setColor(heatMetric == HeatMetric.DENSITY ? rampColorAt((t + 1.0) / 2.0) : rampColorAt(t));
            g2d.fillRect(x + 10 + i, y + 22, 1, barHeight);
        }
        g2d.setColor(frame);
        g2d.drawRect(x + 10, y + 22, barWidth - 1, barHeight);
        g2d.setFont(new Font("SansSerif", Font.PLAIN, 10));
        g2d.setColor(dark ? new Color(235, 235, 235) : new Color(45, 45, 50));
        String low = heatMetric == HeatMetric.DENSITY ? "few" : legendLabel(-renderedScale);
        String high = heatMetric == HeatMetric.DENSITY ? "many" : legendLabel(renderedScale);
        g2d.drawString(low, x + 10, y + barHeight + 34);
        int highWidth = g2d.getFontMetrics().stringWidth(high);
        g2d.drawString(high, x + 10 + barWidth - highWidth, y + barHeight + 34);
    }

    public boolean isHeatLegendShown() {
        return isOverlayActive() && displayMode == DisplayMode.HEATMAP && showHeatLegend;
    }

    private String legendLabel(double value) {
        if (heatMetric == HeatMetric.NET_SHARE) {
            // NET_SHARE is a mean in -1..1, shown as a percent. Example: 0.25 prints +25%.
            return String.format(Locale.US, "%+.0f%%", value * 100.0);
        }
        double magnitude = Math.abs(value);
        if (magnitude >= 1000.0) {
            return String.format(Locale.US, "%+.0f", value);
        }
        if (magnitude >= 10.0) {
            return String.format(Locale.US, "%+.1f", value);
        }
        return String.format(Locale.US, "%+.2f", value);
    }

    /**
     * Renders one dot per drawn place, the largest changes on top, and records every dot for
     * picking.
     */
    BufferedImage renderPersons(int w, int h, ScreenProjection projection) {
        List<PersonDiff> rows = persons;
        double scale = effectiveScale();
        renderedScale = scale;
        int radius = pointRadiusPx;
        List<PersonDiff> ordered = new ArrayList<>(rows.size());
        for (PersonDiff row : rows) {
            if (isDrawn(row)) {
                ordered.add(row);
            }
        }
        // Ascending |diff| order draws the largest changes last, so they end up on top. The
        // picking ties follow the same order.
        ordered.sort((a, b) -> Double.compare(a.absDiff(), b.absDiff()));
        int places = 0;
        for (PersonDiff row : ordered) {
            places += row.locationCount();
        }
        int[] newPickX = new int[places];
        int[] newPickY = new int[places];
        PersonDiff[] newPickRows = new PersonDiff[places];
        MStudioCoord[] newPickCoords = new MStudioCoord[places];
        int picked = 0;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, overlayOpacity));
        int diameter = radius * 2;
        for (PersonDiff row : ordered) {
            Color color = colorFor(row.diff(), scale);
            for (MStudioCoord place : row.coords()) {
                Point2D screen = projection.apply(place);
                int sx = (int) Math.round(screen.getX());
                int sy = (int) Math.round(screen.getY());
                // Only dots inside the view plus one radius are recorded, so picking never finds
                // off-screen dots.
                if (sx >= -radius && sy >= -radius && sx <= w + radius && sy <= h + radius) {
                    g.setColor(color);
                    g.fillOval(sx - radius, sy - radius, diameter, diameter);
                    newPickX[picked] = sx;
                    newPickY[picked] = sy;
                    newPickRows[picked] = row;
                    newPickCoords[picked] = place;
                    picked++;
                }
            }
        }
        g.dispose();
        // The pick arrays are replaced as whole arrays and sized to every place. pickCount marks
        // how many entries are valid.
        pickX = newPickX;
        pickY = newPickY;
        pickRows = newPickRows;
        pickCoords = newPickCoords;
        pickCount = picked;
        return image;
    }

    public PersonDiff personAtScreen(Point screenPos) {
        int index = dotAtScreen(screenPos);
        return index < 0 ? null : pickRows[index];
    }

    /**
     * Index of the dot nearest to {@code screenPos} within the pick tolerance, or -1. On equal
     * distance the later (topmost) dot wins.
     */
    private int dotAtScreen(Point screenPos) {
        if (screenPos == null || pickCount == 0) {
            return -1;
        }
        int tolerance = Math.max(6, pointRadiusPx + 4);
        int best = -1;
        long bestDistance = (long) tolerance * tolerance;
        for (int i = 0; i < pickCount; i++) {
            // Long arithmetic keeps the squared distances from overflowing int for far-off points.
            long dx = pickX[i] - screenPos.x;
            long dy = pickY[i] - screenPos.y;
            long distance = dx * dx + dy * dy;
            // Using <= lets a later (topmost) dot win a tie. The start value limits hits to the
            // tolerance circle.
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    boolean personAtScreenIsDrawn(PersonDiff row) {
        for (int i = 0; i < pickCount; i++) {
            if (pickRows[i] == row) {
                return true;
            }
        }
        return false;
    }

    int lastFieldPersonCount() {
        return lastFieldPersonCount;
    }

    double lastFieldMeanAtCentre() {
        HeatField field = lastField;
        return field == null ? Double.NaN : field.meanAt(field.width() / 2, field.height() / 2);
    }

    public PersonDiff getPickedPerson() {
        return pickedPerson;
    }

    /**
     * Pins the dot under the click (or clears the pin on a miss). Returns whether a dot was hit.
     */
    public boolean handleMapClick(Point screenPos) {
        if (!isPickingActive()) {
            return false;
        }
        int index = dotAtScreen(screenPos);
        pickedPerson = index < 0 ? null : pickRows[index];
        pickedCoord = index < 0 ? null : pickCoords[index];
        return index >= 0;
    }

    private void paintPickAndHover(Graphics2D g2d, QuavaRioPanel panel) {
        int hoveredDot = dotAtScreen(panel.getLastMousePosition());
        int pinnedDot = pinnedDotIndex();
        // The pinned dot is found by person AND coordinate: in the all-activities mode a person
        // has several dots.
        if (pinnedDot >= 0 && pinnedDot != hoveredDot) {
            drawMarker(g2d, pickRows[pinnedDot], new Point(pickX[pinnedDot], pickY[pinnedDot]), true); // pinned highlight
        }
        if (hoveredDot >= 0) {
            drawMarker(g2d, pickRows[hoveredDot], new Point(pickX[hoveredDot], pickY[hoveredDot]), false);
        }
    }

    /**
     * The dot the pinned highlight refers to — the one drawn at exactly the pinned coordinate.
     */
    private int pinnedDotIndex() {
        if (pickedPerson == null) {
            return -1;
        }
        for (int i = 0; i < pickCount; i++) {
            // Comparison is by reference, so the pin holds only while the same rows and coordinate
            // objects stay published. A new compare drops the highlight.
            if (pickRows[i] == pickedPerson && pickCoords[i] == pickedCoord) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The mouse highlight: a crisp ring around the dot PLUS a compact info card beside it
     * with id, both scores and the diff. {@code pinned} marks the click-selected person with a
     * slightly stronger ring.
     */
    private void drawMarker(Graphics2D g2d, PersonDiff row, Point at, boolean pinned) {
        if (at == null) {
            return;
        }
        int ring = Math.max(8, pointRadiusPx + 6);
        g2d.setStroke(new BasicStroke(pinned ? 2.5f : 2.0f));
        g2d.setColor(pinned ? new Color(255, 255, 255, 230) : new Color(255, 255, 255, 200));
        g2d.drawOval(at.x - ring, at.y - ring, ring * 2, ring * 2);
        g2d.setColor(new Color(20, 20, 24, 220));
        g2d.drawOval(at.x - ring - 1, at.y - ring - 1, ring * 2 + 2, ring * 2 + 2);

        // Compact info card: person id, score A, score B, diff + its relative change, and last
        // the presence ("Both" / "A only" / "B only"), with the number of places if several. The
        // accent bar picks up the ramp color of the diff.
        String places = row.locationCount() <= 1 ? row.presence().toString() : row.presence() + " \u00b7 " + row.locationCount() + " activity locations";
        String[] lines = { row.personId(), "score A: " + number(row.scoreA()), "score B: " + number(row.scoreB()), "diff: " + signed(row.diff()) + "  (" + percent(row.relDiff()) + ")", places };
        drawLabel(g2d, at.x + ring + 6, at.y - ring, lines, colorFor(row.diff(), effectiveScale()));
    }

    private void drawLabel(Graphics2D g2d, int x, int y, String[] lines, Color accent) {
        g2d.setFont(new Font("SansSerif", Font.PLAIN, 11));
        FontMetrics metrics = g2d.getFontMetrics();
        int lineHeight = metrics.getHeight();
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        int padding = 7;
        int boxWidth = width + padding * 2 + 4; // +4 for the accent bar
        int boxHeight = lines.length * lineHeight + padding * 2;
        g2d.setColor(new Color(20, 20, 24, 225));
        g2d.fillRoundRect(x, y, boxWidth, boxHeight, 8, 8);
        // left-edge accent bar in the ramp color of the person in the card
        g2d.setColor(accent);
        g2d.fillRoundRect(x, y, 4, boxHeight, 8, 8);
        int textY = y + padding + metrics.getAscent();
        for (int i = 0; i < lines.length; i++) {
            g2d.setFont(new Font("SansSerif", i == 0 ? Font.BOLD : Font.PLAIN, 11));
            g2d.setColor(i == 0 ? Color.WHITE : new Color(225, 225, 228));
            g2d.drawString(lines[i], x + padding + 4, textY + i * lineHeight);
        }
    }

    private static String number(double value) {
        return Double.isNaN(value) ? "\u2014" : String.format(Locale.US, "%.2f", value);
    }

    private static String signed(double value) {
        return Double.isNaN(value) ? "\u2014" : String.format(Locale.US, "%+.2f", value);
    }

    private static String percent(double value) {
        if (Double.isNaN(value)) {
            return "\u2014";
        }
        if (Double.isInfinite(value)) {
            // The sign is written explicitly because %+ cannot format infinity as +∞ or −∞.
            return value > 0 ? "+\u221e" : "\u2212\u221e";
        }
        return String.format(Locale.US, "%+.1f%%", value * 100.0);
    }
}
