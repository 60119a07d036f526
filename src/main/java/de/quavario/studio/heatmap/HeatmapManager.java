package de.quavario.studio.heatmap;

import com.formdev.flatlaf.FlatLaf;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.ViewState;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.style.StylerXyTime;
import de.quavario.studio.xyt.XyTimeManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

/**
 * Coordinates heatmap collection, rendering and legend painting between the panel and the generic
 * {@link HeatmapRenderer}/{@link HeatmapCollector}.
 *
 * <p>Keeps caches keyed by what actually invalidates them:</p>
 * <ul>
 *   <li><b>points</b> — depend on the data source, the styler, the rule source, the weighting and the
 *       display frame (plus the current time for the dynamic sources, which sample it);</li>
 *   <li><b>image</b> — depend on the points plus the view (size, scale, pan) and the settings version;</li>
 *   <li><b>result</b> — the renderer's density figures for the legend.</li>
 * </ul>
 */
public class HeatmapManager {

    private HeatmapSettings settings = new HeatmapSettings();

    /** Reused across vehicle collections. */
    private final VehicleMovementHandler.PositionCursor vehicleCursor =
            new VehicleMovementHandler.PositionCursor();

    // --- point cache --------------------------------------------------------------------------

    private HeatPoints points;
    private String pointsKey;

    // --- image cache --------------------------------------------------------------------------

    private BufferedImage image;
    private String imageKey;
    /**
     * Starts as an empty result so the count and density getters work before the first render.
     */
    private HeatmapRenderer.Result lastResult = new HeatmapRenderer.Result(null, 0, 0);
    private String problem;
    private long collectMillis;
    private long renderMillis;

    /** Run after each overlay paint; may be null. */
    private Runnable afterPaint;

    /**
     * True when the active source's data has changed under a point cache that the key cannot see; cleared
     * by the next collection. While it is set, the cached points are still drawn and a repaint is
     * scheduled until the cache has aged out.
     */
    private boolean stale;

    /** Wall-clock time of the last collection, for scheduling the stale-cache repaint. */
    private long lastCollectAt;
    private Timer staleTimer;

    private double[][] xyPlaces;
    private String xyPlacesKey;

    /** The live settings. Never null. */
    public HeatmapSettings getSettings() {
        return settings;
    }

    /** Cached points are values derived from settings, so a restored snapshot drops them. */
    public void setSettings(HeatmapSettings restored) {
        // A null snapshot falls back to defaults, keeping settings non-null.
        settings = restored != null ? restored : new HeatmapSettings();
        resetCaches();
    }

    /** Back to defaults. */
    public void reset() {
        setSettings(new HeatmapSettings());
    }

    private void resetCaches() {
        points = null;
        pointsKey = null;
        image = null;
        imageKey = null;
        stale = false;
        problem = null;
        xyPlaces = null;
        xyPlacesKey = null;
        lastResult = new HeatmapRenderer.Result(null, 0, 0);
    }

    /** True when {@link #paintOverlay} will draw something. */
    public boolean isActive() {
        return settings.isEnabled();
    }

    /** Forces a recollection on the next paint regardless of what the cache key sees. */
    public void invalidatePoints() {
        // Clearing both keys makes the next paint recollect and re-render even if the computed
        // keys are unchanged.
        pointsKey = null;
        imageKey = null;
    }

    /**
     * Data of the given sources changed. If one of them is the active source, the cached points are marked
     * stale and refreshed once they have aged out.
     */
    public void markStale(HeatmapSource... kinds) {
        // The stale path relies on repaints to refresh, which never come while inactive, so the
        // points are invalidated outright.
        if (!isActive()) {
            // Nothing is painting, so no repaint would refresh a stale marker. Drop the points instead —
            // the next paint collects.
            HeatmapSource active = settings.getSource();
            for (HeatmapSource k : kinds) {
                if (k == active) {
                    invalidatePoints();
                    return;
                }
            }
            return;
        }
        // Changes to sources other than the active one are ignored; their points are not cached.
        for (HeatmapSource k : kinds) {
            if (k == settings.getSource()) {
                stale = true;
                return;
            }
        }
    }

    /** Sets a callback run after each overlay paint. */
    public void setAfterPaint(Runnable afterPaint) {
        this.afterPaint = afterPaint;
    }

    /** Points actually drawn in the last frame — shown under the legend. */
    public int lastPointCount() {
        return lastResult.pointsDrawn();
    }

    /** Points collected for the current displayed frame, before culling and aggregation. */
    public int collectedPointCount() {
        return points == null ? 0 : points.size();
    }

    /** Full-scale density of the last render. */
    public double lastFullDensity() {
        return lastResult.fullDensity();
    }

    /** Why nothing was drawn, or null. */
    public String problem() {
        return problem;
    }

    /** Time spent collecting the last point set. */
    public long lastCollectMillis() {
        return collectMillis;
    }

    /** Time spent rasterising the last view. */
    public long lastRenderMillis() {
        return renderMillis;
    }

    /** Paint the heatmap and, if enabled, its legend into the panel's viewport. */
    public void paintOverlay(Graphics2D g2d, QuavaRioPanel panel) {
        if (!isActive() || panel == null) {
            return;
        }
        int w = panel.getWidth();
        int h = panel.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }

        // May be null when no layer is loaded; the legend is still painted so it can show the
        // problem.
        BufferedImage picture = pictureFor(panel, w, h);
        if (picture != null) {
            g2d.drawImage(picture, 0, 0, null);
        }
        if (settings.isShowLegend()) {
            paintLegend(g2d, panel, w, h);
        }
        if (afterPaint != null) {
            afterPaint.run();
        }
    }

    // ------------------------------------------------------------------ the image

    BufferedImage pictureFor(QuavaRioPanel panel, int w, int h) {
        HeatmapSource source = settings.getSource();
        HeatmapCollector.LayerChoice layer = HeatmapCollector.resolveLayer(panel, settings);
        // With no matching layer, the points and the render result are cleared so the legend shows
        // the problem text and zero counts rather than the last frame's figures.
        if (layer == null) {
            problem = "No layer with " + source.displayName().toLowerCase() + " is loaded.";
            // Drop the points and the render result so no old counts are reported.
            points = null;
            pointsKey = null;
            lastResult = new HeatmapRenderer.Result(null, 0, 0);
            return null;
        }
        problem = null;

        Object styler = HeatmapCollector.stylerInUse(settings, layer.layer());
        String rules = HeatmapSettings.signatureOf(HeatmapSource.rulesOf(styler));
        // NaN for static sources, which do not sample a time.
        double time = source.isDynamic() ? panel.getCurrentTime() : Double.NaN;

        // The key gathers everything the collected points depend on. The time is part of it only
        // for vehicle and xy-time sources, which sample positions at that moment.
        String key = String.join("|", source.name(), layer.id(),
                HeatmapCollector.dataSignature(source, layer.layer()),
                settings.getRuleSource().name(), rules,
                settings.getWeightMode().name(), settings.getWeightAttribute(),
                displayState(panel),
                source == HeatmapSource.EVENT_VEHICLES || source == HeatmapSource.XY_TIME
                        ? Double.toString(time) : "");

        // A stale cache keeps serving its points until it has aged out, then recollects; meanwhile a
        // one-shot timer brings the repaint that triggers the refresh.
        if (stale && key.equals(pointsKey) && points != null) {
            // The stale wait grows with collection cost: at least 250 ms, otherwise four times the
            // last collect time, so a 200 ms collection is repeated at most every 800 ms while the
            // data keeps changing.
            long pause = Math.max(250, collectMillis * 4);
            long since = System.currentTimeMillis() - lastCollectAt;
            if (since >= pause) {
                // Clearing the key, not the points, makes the check below recollect while the old
                // points stay drawable until then.
                pointsKey = null;       // the key no longer matches → recollect below
            } else {
                // Only schedules a repaint; the points are kept and drawn unchanged until the
                // pause has passed.
                scheduleRepaint(panel, (int) (pause - since));
            }
        }

        // Any key change, including a new current time for the dynamic sources, triggers a full
        // collection and clears the stale flag.
        if (!key.equals(pointsKey) || points == null) {
            stale = false;
            long t0 = System.nanoTime();
            if (source == HeatmapSource.EVENT_VEHICLES) {
                points = HeatmapCollector.collectVehicles(panel, settings,
                        (EventsProcessing) layer.layer(), (StylerVehicle) styler, time, vehicleCursor);
            } else if (source == HeatmapSource.XY_TIME) {
                String placesKey = HeatmapCollector.dataSignature(source, layer.layer())
                        + "|" + displayState(panel);
                // Display coordinates of the xy places depend only on the data and the display
                // frame, not on time or style, so they are kept across time steps and only
                // recomputed when those change.
                if (!placesKey.equals(xyPlacesKey) || xyPlaces == null) {
                    xyPlaces = HeatmapCollector.xyDisplayCoords(panel, (XyTimeManager) layer.layer());
                    xyPlacesKey = placesKey;
                }
                points = HeatmapCollector.collectXyTime(settings, (XyTimeManager) layer.layer(),
                        (StylerXyTime) styler, time, xyPlaces);
            } else {
                points = HeatmapCollector.collect(panel, settings, layer.layer(), styler);
            }
            collectMillis = (System.nanoTime() - t0) / 1_000_000;
            lastCollectAt = System.currentTimeMillis();
            pointsKey = key;
            imageKey = null;   // new points → new picture, whatever the view signature claims
        }

        ViewState vs = panel.getViewState();
        // The identity hash of the points ties the image to this exact point set; together with
        // the explicit imageKey reset after collection, a new set always re-renders.
        String viewKey = String.join("|", Integer.toString(w), Integer.toString(h),
                Double.toString(vs.getScale()), Double.toString(vs.getTranslateX()),
                Double.toString(vs.getTranslateY()), Long.toString(settings.version()),
                Integer.toString(System.identityHashCode(points)),
                source.isDynamic() ? Double.toString(time) : "");
        if (!viewKey.equals(imageKey)) {
            long t0 = System.nanoTime();
            HeatmapRenderer.View view = new HeatmapRenderer.View(w, h,
                    vs.getScale(), vs.getTranslateX(), vs.getTranslateY());
            lastResult = HeatmapRenderer.render(points, view, settings, time);
            renderMillis = (System.nanoTime() - t0) / 1_000_000;
            image = lastResult.image();
            imageKey = viewKey;
        }
        return image;
    }

    private void scheduleRepaint(QuavaRioPanel panel, int delayMs) {
        // At most one pending repaint timer; further stale paints while it runs add no timers.
        if (staleTimer != null && staleTimer.isRunning()) {
            return;
        }
        // A delay of zero or less is raised to 1 ms; the timer fires once and only requests a
        // repaint, which re-enters pictureFor.
        staleTimer = new Timer(Math.max(1, delayMs), e -> panel.repaint());
        staleTimer.setRepeats(false);
        staleTimer.start();
    }

    /**
     * The display-frame state the draw positions depend on: whether coordinates are transformed for the
     * background map, and the current display CRS.
     */
    private static String displayState(QuavaRioPanel panel) {
        // Positions are only transformed when the background map is drawn and the transformer
        // reports a transform is needed; both enter the key with the display CRS name.
        boolean transformed = panel.getDrawOsmBackground()
                && panel.getCoordinateTransformer() != null
                && panel.getCoordinateTransformer().isTransformNeeded();
        return transformed + "@" + panel.getCurrentDisplayCrsName();
    }

    // --------------------------------------------------------------------------- legend

    private void paintLegend(Graphics2D g2d, QuavaRioPanel panel, int panelWidth, int panelHeight) {
        // Drawing happens on a copy so hint, font, color and stroke changes do not leak into the
        // caller's graphics.
        Graphics2D g = (Graphics2D) g2d.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            final Font titleFont = new Font(Font.SANS_SERIF, Font.BOLD, 11);
            final Font textFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

            HeatmapSource source = settings.getSource();
            String title = "Heatmap · " + source.displayName()
                    + (settings.getAggregate() == HeatmapSettings.Aggregate.MEAN ? " · mean" : "");
            String timeLine = source.isDynamic() ? formatTime(panel.getCurrentTime()) : null;
            String countLine = problem != null ? problem
                    : String.format("%,d elements%s", lastResult.pointsDrawn(),
                    settings.getWeightMode() == HeatmapSettings.WeightMode.ATTRIBUTE
                            && !settings.getWeightAttribute().isEmpty()
                            ? " · weighted by " + settings.getWeightAttribute() : "");

            // A swatch per visible rule (at most eight) when coloring is driven by the rules rather than
            // by density.
            List<Object[]> swatches = new ArrayList<>();
            boolean ramp = settings.getColorMode() == HeatmapSettings.ColorMode.DENSITY;
            // Swatches are gathered only when coloring follows the rules and a layer was resolved;
            // hidden rules and rules with no or fully transparent color are skipped.
            if (!ramp && problem == null) {
                HeatmapCollector.LayerChoice layer = HeatmapCollector.resolveLayer(panel, settings);
                if (layer != null) {
                    Object styler = HeatmapCollector.stylerInUse(settings, layer.layer());
                    for (StyleRule r : HeatmapSource.rulesOf(styler)) {
                        if (Boolean.FALSE.equals(r.getVisible()) || r.getColor() == null
                                || r.getColor().getAlpha() == 0) {
                            continue;
                        }
                        swatches.add(new Object[]{r.getColor(), describe(r)});
                        if (swatches.size() == 8) {
                            break;
                        }
                    }
                }
            }

            int barWidth = 200;
            int boxWidth = barWidth + 20;
            g.setFont(titleFont);
            boxWidth = Math.max(boxWidth, g.getFontMetrics().stringWidth(title) + 20);
            FontMetrics small = g.getFontMetrics(textFont);
            boxWidth = Math.max(boxWidth, small.stringWidth(countLine) + 20);
            for (Object[] sw : swatches) {
                // The extra 36 px covers the 10 px swatch plus its 26 px text offset and right
                // margin.
                boxWidth = Math.max(boxWidth, small.stringWidth((String) sw[1]) + 36);
            }

            int lineH = 14;
            // Height is 22 px of title and padding, a line for the time, either 32 px for the ramp
            // or one line per swatch plus 4, and a final count line plus 4; three swatches with a
            // time line give 22+14+46+18 = 100.
            int boxHeight = 22 + (timeLine != null ? lineH : 0)
                    + (ramp && problem == null ? 32 : swatches.size() * lineH + 4)
                    + lineH + 4;
            // The box is right-aligned 10 px from the edge but never starts left of 14 px.
            int x = Math.max(14, panelWidth - boxWidth - 10);
            // Leave room at the bottom for the scale bar and the person-comparison legend.
            int bottom = panelHeight - (panel.getDrawScaleBar() ? 80 : 34);
            PersonComparisonManager personComparison = panel.getPersonComparisonManager();
            if (personComparison != null && personComparison.isHeatLegendShown()) {
                bottom -= 66;
            }
            int y = Math.max(14, bottom - boxHeight);

            boolean dark = FlatLaf.isLafDark();
            Color background = dark ? new Color(20, 20, 24, 195) : new Color(255, 255, 255, 232);
            Color frame = dark ? new Color(255, 255, 255, 40) : new Color(0, 0, 0, 45);
            Color titleColor = dark ? Color.WHITE : new Color(30, 30, 34);
            Color textColor = dark ? new Color(235, 235, 235) : new Color(45, 45, 50);
            Color mutedColor = dark ? new Color(190, 190, 190) : new Color(110, 110, 115);
            Color timeColor = dark ? new Color(255, 210, 130) : new Color(190, 100, 0);

            g.setColor(background);
            g.fillRoundRect(x, y, boxWidth, boxHeight, 10, 10);
            g.setColor(frame);
            g.setStroke(new BasicStroke(1f));
            g.drawRoundRect(x, y, boxWidth, boxHeight, 10, 10);

            int cy = y + 16;
            g.setColor(titleColor);
            g.drawString(title, x + 10, cy);

            g.setFont(textFont);
            if (timeLine != null) {
                cy += lineH;
                g.setColor(timeColor);
                g.drawString("dynamic · " + timeLine, x + 10, cy);
            }

            if (ramp && problem == null) {
                // The color ramp, labelled with its low and full-scale values.
                int barY = cy + 7;
                for (int i = 0; i < barWidth; i++) {
                    // t runs from 0 to 1 inclusive across the 200 one-pixel columns, so both ramp
                    // ends are drawn.
                    double t = (double) i / (barWidth - 1);
                    g.setColor(settings.getRamp().colorAt(t));
                    g.fillRect(x + 10 + i, barY, 1, 10);
                }
                g.setColor(frame);
                g.drawRect(x + 10, barY, barWidth - 1, 10);
                g.setColor(textColor);
                boolean mean = settings.getAggregate() == HeatmapSettings.Aggregate.MEAN;
                // In mean mode the ends are the low and full-scale values; otherwise only the high
                // end is a density, the low end is the word "few".
                g.drawString(mean ? formatValue(lastResult.lowValue()) : "few", x + 10, barY + 22);
                String high = mean ? formatValue(lastResult.fullDensity())
                        : formatDensity(lastResult.fullDensity());
                if (settings.getScaleMode() == HeatmapSettings.ScaleMode.AUTO) {
                    high = high + " (fit to view)";   // the number tracks what is on screen, not the data
                }
                FontMetrics fm = g.getFontMetrics();
                g.drawString(high, x + 10 + barWidth - fm.stringWidth(high), barY + 22);
                cy = barY + 22;
            } else {
                for (Object[] sw : swatches) {
                    cy += lineH;
                    g.setColor((Color) sw[0]);
                    g.fillOval(x + 10, cy - 9, 10, 10);
                    g.setColor(textColor);
                    g.drawString((String) sw[1], x + 26, cy);
                }
                cy += 4;
            }

            cy += lineH;
            g.setColor(mutedColor);
            g.drawString(countLine, x + 10, cy);
        } finally {
            g.dispose();
        }
    }

    static String describe(StyleRule r) {
        if (r.getMatchType() == StyleRule.MatchType.DEFAULT) {
            return "other / all";
        }
        return r.getAttributeName() + " " + r.getMatchType() + " " + r.getMatchValue();
    }

    /** Formats a density in elements per km². */
    static String formatDensity(double perKm2) {
        // Zero, negative and NaN all fall through to a dash.
        if (!(perKm2 > 0)) {
            return "–";
        }
        String v;
        // Steps: 2,500,000 → "2.5M", 25,000 → "25k", 2,500 → "2.5k", 250 → "250", 2.5 → "2.50".
        if (perKm2 >= 1_000_000) {
            v = String.format("%.1fM", perKm2 / 1_000_000);
        } else if (perKm2 >= 10_000) {
            v = String.format("%.0fk", perKm2 / 1_000);
        } else if (perKm2 >= 1_000) {
            v = String.format("%.1fk", perKm2 / 1_000);
        } else if (perKm2 >= 10) {
            v = String.format("%.0f", perKm2);
        } else {
            v = String.format("%.2f", perKm2);
        }
        return v + " / km²";
    }

    /** Formats a legend value with a precision that depends on its magnitude. */
    static String formatValue(double v) {
        if (Double.isNaN(v)) {
            return "–";
        }
        double a = Math.abs(v);
        // Large and very small magnitudes use three significant digits, e.g. 123456 → "1.23e+05",
        // 0.01234 → "0.0123"; 1234.5 → "1235", 12.34 → "12.3".
        if (a >= 100_000) {
            return String.format("%.3g", v);
        }
        if (a >= 100) {
            return String.format("%.0f", v);
        }
        if (a >= 1) {
            return String.format("%.1f", v);
        }
        return String.format("%.3g", v);
    }

    static String formatTime(double seconds) {
        if (Double.isNaN(seconds)) {
            return "";
        }
        // Flooring drops fractional seconds, and the hours are not wrapped: 90061 s → "25:01:01".
        long s = (long) Math.floor(seconds);
        return String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }
}
