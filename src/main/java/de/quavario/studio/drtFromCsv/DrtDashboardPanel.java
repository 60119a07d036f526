/*
 * Builds a scrollable Swing dashboard for one DRT mode from its leg layer and its customer and
 * vehicle statistics files. The constructor creates the threshold spinner and the scope combo box
 * once. Each refresh() then computes a fresh DrtStatistics snapshot from either the filtered or
 * the raw legs and stacks the header, KPI tiles, two JFreeChart bar charts, the customer, vehicle
 * and source sections into the content panel. The build methods keep the charts row, the customer
 * tiles and the two meters in fields, so a threshold change can redo just those parts through
 * updateThresholdDependentFigures instead of a full rebuild. When no leg rides are in scope, the
 * overview figures come from the customer statistics file instead; KpiTile and MeterBar are small
 * custom-painted components used by the sections.
 */
package de.quavario.studio.drtFromCsv;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Interactive dashboard for a DRT mode.
 * <p>
 * Shows the following components, that are computed from the per-leg data and from the iteration
 * statistics files:
 * <ul>
 *   <li>overview KPIs: number of rides, routed vehicle distance, ideal direct distance, detour factor,
 *       mean and median waiting times, P95 waiting time and in-vehicle time
 *   <li>a waiting time histogram with service-level threshold and a served requests per hour diagram
 *   <li>customer statistics: service level (threshold adjustable interactively), rejections and
 *       rejection rate from the DRT customer stats file
 *   <li>vehicle statistics: driven and empty distance, empty ratio, pooling ratio and rides per vehicle
 *       from the DRT vehicle stats file
 * </ul>
 * The dashboard is rebuilt on every {@link #refresh()}.
 */
public class DrtDashboardPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private static final Color ACCENT = new Color(0xE67E22);
    private static final Color ACCENT_ALT = new Color(0x2980B9);
    private static final Color GOOD = new Color(0x27AE60);
    private static final Color WARN = new Color(0xC0392B);

    private static final String SCOPE_FILTERED = "Filtered legs (layer filters)";
    private static final String SCOPE_COMPLETE = "Complete data set";

    private final DrtDataRegistry.DrtMode mode;

    private final JPanel content;
    private final JSpinner waitThresholdSpinner;
    private final JComboBox<String> scopeSelector;

    /**
     * Snapshot taken by the last refresh(); the header, every section builder and the threshold
     * update all read it, so it must be assigned before any section is built.
     */
    private DrtStatistics stats;

    private JPanel overviewTiles;
    private JPanel customerTiles;
    private JPanel vehicleTiles;
    /**
     * Replaced on each refresh; updateThresholdDependentFigures empties it and rebuilds its two
     * chart cards in place.
     */
    private JPanel chartsRow;
    private JLabel headerSubtitle;

    /**
     * Created by the customer and vehicle section builders, so they stay null until the first
     * refresh has run.
     */
    private MeterBar waitMeter;
    private MeterBar emptyMeter;

    public DrtDashboardPanel(DrtDataRegistry.DrtMode mode) {
        this.mode = mode;
        setLayout(new BorderLayout());

        // The threshold is in minutes, with a default of 10 and a range of 0.5 to 120 in 0.5
        // steps; thresholdMinutes() reads it back.
        waitThresholdSpinner = new JSpinner(new SpinnerNumberModel(10.0, 0.5, 120.0, 0.5));
        ((JSpinner.NumberEditor) waitThresholdSpinner.getEditor()).getTextField().setColumns(4);
        waitThresholdSpinner.setToolTipText("Waiting time threshold for the service level figure");
        // A change only redoes the threshold-dependent parts, not the whole dashboard; the null
        // checks in the handler cover any call made before the first build.
        waitThresholdSpinner.addChangeListener(e -> updateThresholdDependentFigures());

        scopeSelector = new JComboBox<>(new String[]{SCOPE_FILTERED, SCOPE_COMPLETE});
        scopeSelector.setToolTipText(
                "Whether the ride figures follow this mode's layer filters or cover every loaded leg");
        // Switching scope recomputes the statistics from the other leg list, so it needs a full
        // rebuild rather than the partial threshold update.
        scopeSelector.addActionListener(e -> refresh());

        content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        final JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(null);
        // Scrolls 16 pixels per wheel step instead of the much smaller default.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, BorderLayout.CENTER);

        // The spinner and the combo box must exist before this call, because the header and the
        // customer section place them into their rows.
        refresh();
    }

    /** True, when the user wants the ride figures over the visible (filtered) legs. */
    private boolean isFilteredScope() {
        // Any selection other than the complete data set, including no selection, counts as the
        // filtered scope.
        return !SCOPE_COMPLETE.equals(scopeSelector.getSelectedItem());
    }

    /** Rebuilds the whole dashboard from the current data of the mode's layers. */
    public void refresh() {
        final DrtLegsLayerManager legs = mode.getLegs();

        // Filtered scope takes only legs that pass the mode's layer filters, while complete scope
        // takes every loaded leg; both statistics files are passed either way.
        final List<DrtLegsLayerManager.DrtLeg> sample = isFilteredScope() ? legs.getLegsMatchingFilters() : legs.getRawLegs();
        stats = DrtStatistics.compute(legs, sample, mode.getVehicleStats(), mode.getCustomerStats());

        // The old components are dropped and every section is rebuilt from the new stats; the
        // shared spinner and combo box are simply added again to the freshly built rows.
        content.removeAll();

        content.add(buildHeader());
        content.add(Box.createVerticalStrut(12));

        content.add(sectionTitle("Overview"));
        overviewTiles = buildOverviewTiles();
        content.add(overviewTiles);

        content.add(Box.createVerticalStrut(14));
        chartsRow = buildChartsRow();
        content.add(chartsRow);

        content.add(Box.createVerticalStrut(14));
        content.add(sectionTitle("Customer statistics"));
        content.add(buildCustomerSection());

        content.add(Box.createVerticalStrut(14));
        content.add(sectionTitle("Vehicle statistics"));
        content.add(buildVehicleSection());

        content.add(Box.createVerticalStrut(14));
        content.add(sectionTitle("Data sources"));
        content.add(buildSourcesSection());

        // The glue absorbs spare height, so the sections stay packed at the top of a tall
        // viewport.
        content.add(Box.createVerticalGlue());
        // Revalidation is needed after swapping children so the BoxLayout lays out the new
        // sections.
        content.revalidate();
        content.repaint();
    }

    // ------------------------------------------------------------------ header

    private JComponent buildHeader() {
        final JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        final JLabel title = new JLabel("DRT mode: " + mode.getName());
        final Font base = UIManager.getFont("Label.font");
        title.setFont(base.deriveFont(Font.BOLD, base.getSize2D() + 7f));

        // total counts every loaded leg regardless of scope, while shown is the ride count of the
        // current statistics, giving for example "120 of 500 legs (layer filters applied)".
        final int total = mode.getLegs().getRawLegs().size();
        final int shown = stats.getRideCount();
        final StringBuilder sub = new StringBuilder();
        if (total == 0) {
            sub.append("no legs loaded — showing the statistics files only");
        } else {
            sub.append(shown).append(" of ").append(total).append(" legs");
            // In filtered scope the suffix appears only when the filters actually removed legs; in
            // complete scope it always says that the filters are ignored.
            if (isFilteredScope() && shown != total) {
                sub.append(" (layer filters applied)");
            } else if (!isFilteredScope()) {
                sub.append(" (filters ignored)");
            }
        }
        headerSubtitle = new JLabel(sub.toString());
        headerSubtitle.setForeground(mutedForeground());

        final JPanel texts = new JPanel();
        texts.setOpaque(false);
        texts.setLayout(new BoxLayout(texts, BoxLayout.Y_AXIS));
        title.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        headerSubtitle.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        texts.add(title);
        texts.add(headerSubtitle);

        final JPanel scopeRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        scopeRow.setOpaque(false);
        final JLabel scopeLabel = new JLabel("Ride figures over:");
        scopeLabel.setForeground(mutedForeground());
        scopeRow.add(scopeLabel);
        scopeRow.add(scopeSelector);

        p.add(texts, BorderLayout.WEST);
        p.add(scopeRow, BorderLayout.EAST);
        // Capping the maximum height at the preferred height stops the vertical BoxLayout from
        // stretching this row while still letting it fill the width; the other rows use the same
        // pattern.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        return p;
    }

    private JPanel buildSourcesSection() {
        // Zero rows means "as many as needed"; each addSourceRow call adds exactly two cells and
        // therefore exactly one row.
        final JPanel table = new JPanel(new GridLayout(0, 2, 10, 4));
        table.setOpaque(false);
        table.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        addSourceRow(table, "Rides, waiting times, distances", mode.getLegsFile(),
                mode.getLegs().hasData() ? null : "falling back to the customer statistics");
        // The note names the iteration the loaded vehicle statistics belong to, and is left out
        // when no vehicle stats are loaded.
        final String vehicleNote = mode.getVehicleStats() != null ? "iteration " + mode.getVehicleStats().getIteration() : null;
        addSourceRow(table, "Vehicles, empty share, pooling ratio", mode.getVehicleStatsFile(), vehicleNote);
        final String customerNote = mode.getCustomerStats() != null ? "iteration " + mode.getCustomerStats().getIteration() : null;
        addSourceRow(table, "Rejections, rejection rate", mode.getCustomerStatsFile(), customerNote);
        table.setMaximumSize(new Dimension(Integer.MAX_VALUE, table.getPreferredSize().height));
        return table;
    }

    private void addSourceRow(JPanel table, String what, File file, String note) {
        final JLabel whatLabel = new JLabel(what);
        whatLabel.setForeground(mutedForeground());
        // The result is either "not loaded" or the file name, followed by "  ·  " and the note
        // when one is given.
        final String text = (file == null ? "not loaded" : file.getName())
                + (note != null ? "  ·  " + note : "");
        final JLabel fileLabel = new JLabel(text);
        // A missing file is highlighted in the warning colour; a present one shows its absolute
        // path as a tooltip instead.
        if (file == null) {
            fileLabel.setForeground(WARN);
        } else {
            fileLabel.setToolTipText(file.getAbsolutePath());
        }
        table.add(whatLabel);
        table.add(fileLabel);
    }

    private JComponent sectionTitle(String text) {
        final JLabel l = new JLabel(text);
        final Font base = UIManager.getFont("Label.font");
        l.setFont(base.deriveFont(Font.BOLD, base.getSize2D() + 2f));
        l.setBorder(BorderFactory.createEmptyBorder(0, 2, 6, 0));
        l.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // The BorderLayout wrapper keeps the label at the left edge while the wrapper itself can
        // be width-capped like the other rows.
        final JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        wrap.add(l, BorderLayout.WEST);
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, wrap.getPreferredSize().height));
        return wrap;
    }

    // ------------------------------------------------------------------ overview

    private JPanel buildOverviewTiles() {
        // Two rows of four tiles; both branches below add the same eight captions in the same
        // order, so the grid keeps its shape whichever source is used.
        final JPanel grid = new JPanel(new GridLayout(2, 4, 10, 10));
        grid.setOpaque(false);
        grid.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        // The decision rests on the ride count of the current scope, so a filter that removes
        // every leg also switches the tiles to the customer statistics file.
        final boolean hasLegs = stats.getRideCount() > 0;
        final DrtIterationStats cs = mode.getCustomerStats();
        // The scope choice only affects leg-based figures, so it is disabled whenever no legs are
        // loaded at all.
        scopeSelector.setEnabled(!mode.getLegs().getRawLegs().isEmpty());
        final String fromFile = "from customer stats";

        if (hasLegs) {
            grid.add(new KpiTile("Total DRT rides", formatCount(stats.getRideCount()), null, ACCENT));
            grid.add(new KpiTile("Ø routed ride distance", formatKm(stats.getRoutedDistance().mean()),
                    "median " + formatKm(stats.getRoutedDistance().median()), ACCENT_ALT));
            grid.add(new KpiTile("Ø direct distance", formatKm(stats.getDirectDistance().mean()),
                    "median " + formatKm(stats.getDirectDistance().median()), ACCENT_ALT));
            // The leg-based detour factor is the mean of the per-leg routed/direct distance ratios
            // held by that distribution.
            grid.add(new KpiTile("Ø distance detour factor", formatRatio(stats.getDetourRatioDistance().mean()),
                    "routed / direct", ACCENT_ALT));
            grid.add(new KpiTile("Ø waiting time", formatDuration(stats.getWaitTime().mean()),
                    "σ " + formatDuration(stats.getWaitTime().stdDev()), ACCENT));
            grid.add(new KpiTile("Median waiting time", formatDuration(stats.getWaitTime().median()), null, ACCENT));
            grid.add(new KpiTile("P95 waiting time", formatDuration(stats.getWaitTime().percentile(95)),
                    "max " + formatDuration(stats.getWaitTime().max()), ACCENT));
            grid.add(new KpiTile("Ø in-vehicle time", formatDuration(stats.getInVehicleTime().mean()),
                    "direct " + formatDuration(stats.getDirectTime().mean()), ACCENT_ALT));
        } else {
            // Without leg rides, each tile falls back to the customer statistics file, or shows
            // "n/a" with no note when that file is not loaded.
            grid.add(new KpiTile("Total DRT rides",
                    cs != null ? formatOptionalCount(cs.getRides()) : "n/a",
                    cs != null ? fromFile : null, ACCENT));
            grid.add(new KpiTile("Ø routed ride distance",
                    cs != null ? formatKm(cs.getRideDistanceMean()) : "n/a",
                    cs != null ? fromFile : null, ACCENT_ALT));
            grid.add(new KpiTile("Ø direct distance",
                    cs != null ? formatKm(cs.getDirectDistanceMean()) : "n/a",
                    cs != null ? fromFile : null, ACCENT_ALT));
            grid.add(new KpiTile("Ø distance detour factor",
                    cs != null ? formatRatio(cs.getRideDistanceMean() / cs.getDirectDistanceMean()) : "n/a",
                    "routed / direct", ACCENT_ALT));
            grid.add(new KpiTile("Ø waiting time", cs != null ? formatDuration(cs.getWaitAverage()) : "n/a",
                    cs != null ? fromFile : null, ACCENT));
            grid.add(new KpiTile("Median waiting time", cs != null ? formatDuration(cs.getWaitMedian()) : "n/a",
                    cs != null ? fromFile : null, ACCENT));
            grid.add(new KpiTile("P95 waiting time", cs != null ? formatDuration(cs.getWaitP95()) : "n/a",
                    cs != null ? "max " + formatDuration(cs.getWaitMax()) : null, ACCENT));
            grid.add(new KpiTile("Ø in-vehicle time", cs != null ? formatDuration(cs.getInVehicleTimeMean()) : "n/a",
                    cs != null ? fromFile : null, ACCENT_ALT));
        }
        // The height is capped so the 2×4 grid cannot grow beyond 220 pixels in the vertical
        // BoxLayout.
        grid.setMaximumSize(new Dimension(Integer.MAX_VALUE, 220));
        return grid;
    }

    // ------------------------------------------------------------------ charts

    private JPanel buildChartsRow() {
        final JPanel row = new JPanel(new GridLayout(1, 2, 10, 10));
        row.setOpaque(false);
        row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        row.add(card(buildWaitHistogram()));
        row.add(card(buildDemandOverTimeChart()));
        // The preferred width of 100 is only nominal, because the parent layout widens the row;
        // the height asks for 300 pixels and is capped at 320.
        row.setPreferredSize(new Dimension(100, 300));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 320));
        return row;
    }

    /**
     * Every card gets a line border; only chart panels also get a "Reset view" bar underneath, so
     * placeholders stay plain.
     */
    private JComponent card(JComponent inner) {
        final JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createLineBorder(borderColor()));
        p.add(inner, BorderLayout.CENTER);
        if (inner instanceof ChartPanel cp) {
            final JButton resetButton = new JButton("Reset view");
            resetButton.setToolTipText("Back to the full extent of the data");
            resetButton.setMargin(new Insets(1, 6, 1, 6));
            // restoreAutoBounds returns both axes to the full data extent, undoing any zoom made
            // with the wheel handler below.
            resetButton.addActionListener(e -> cp.restoreAutoBounds());
            final JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
            bar.setOpaque(false);
            bar.add(resetButton);
            p.add(bar, BorderLayout.SOUTH);
        }
        return p;
    }

    /**
     * Replaces ChartPanel's built-in wheel zoom with a zoom that scales both axes together around
     * the mouse pointer, in steps proportional to the precise wheel rotation. It only acts when
     * the plot is an XYPlot and the pointer lies inside the data area.
     */
    public static void installSmoothWheelZoom(ChartPanel chartPanel) {
        // The built-in wheel zoom is switched off so a single wheel step is not handled twice.
        chartPanel.setMouseWheelEnabled(false);
        chartPanel.addMouseWheelListener(e -> {
            final double rotation = e.getPreciseWheelRotation();
            // A zero rotation would give a factor of 1, so such events are ignored.
            if (rotation == 0d) {
                return;
            }
            final Plot plot = chartPanel.getChart().getPlot();
            if (!(plot instanceof XYPlot xyPlot)) {
                return;
            }
            final Point2D source = chartPanel.translateScreenToJava2D(e.getPoint());
            final PlotRenderingInfo info = chartPanel.getChartRenderingInfo().getPlotInfo();
            // The rendering info is only filled after the chart has been drawn; outside the data
            // area nothing happens and the event is left unconsumed.
            if ((info != null) && info.getDataArea().contains(source)) {
                // Positive rotation zooms out and negative zooms in: a rotation of 1 gives 1.12,
                // -1 gives about 0.893, and 0.5 from a smooth wheel gives about 1.058.
                final double factor = Math.pow(1.12, rotation);
                final boolean notify = xyPlot.isNotify();
                // Notification is paused while both axes change, then restored to its previous
                // state; the finally block restores it even if a zoom call throws.
                xyPlot.setNotify(false);
                try {
                    xyPlot.zoomDomainAxes(factor, info, source, true);
                    xyPlot.zoomRangeAxes(factor, info, source, true);
                } finally {
                    xyPlot.setNotify(notify);
                }
                e.consume();
            }
        });
    }

    private JComponent buildWaitHistogram() {
        final DrtStatistics.Distribution wait = stats.getWaitTime();
        if (wait.isEmpty()) {
            return placeholder("No waiting times in the current selection");
        }

        // The range covers 0 up to the 99th percentile, but always at least 60 seconds, so a
        // handful of extreme waits cannot squeeze the bulk of the bars.
        final double upper = Math.max(wait.percentile(99.0), 60d);
        final double lower = 0d;
        final int bins = 40;
        final int[] counts = wait.histogram(bins, lower, upper);
        // The bin width is in seconds; for example, a P99 of 1,200 s with 40 bins gives 30 s bins,
        // with the first bar centred at 15 s, or 0.25 min.
        final double binWidth = (upper - lower) / bins;

        final XYSeries series = new XYSeries("Rides");
        for (int i = 0; i < counts.length; i++) {
            // Bin centres are converted to minutes to match the axis label; the markers and the
            // threshold band below use minutes as well.
            final double centreMinutes = (lower + (i + 0.5) * binWidth) / 60d;
            series.add(centreMinutes, counts[i]);
        }

        final XYSeriesCollection dataset = new XYSeriesCollection(series);
        final JFreeChart chart = ChartFactory.createXYBarChart(
                "Waiting time distribution", "Waiting time [min]", false, "Rides", dataset);
        applyChartTheme(chart);
        final XYPlot plot = chart.getXYPlot();
        // The cast relies on createXYBarChart installing an XYBarRenderer; the flat bar painter
        // and hidden shadows replace the default gradient look.
        final XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setShadowVisible(false);
        renderer.setMargin(0.05);
        renderer.setSeriesPaint(0, ACCENT_ALT);

        // addValueMarker skips any NaN statistic, so a missing value simply leaves out its dashed
        // line.
        addValueMarker(plot, wait.mean() / 60d, "mean", ACCENT);
        addValueMarker(plot, wait.median() / 60d, "median", GOOD);
        addValueMarker(plot, wait.percentile(95) / 60d, "P95", WARN);

        // service-level threshold band
        final double thresholdMin = thresholdMinutes();
        // The shaded band runs from 0 to the current threshold, which is why a threshold change
        // has to rebuild this chart.
        final IntervalMarker band = new IntervalMarker(0d, thresholdMin);
        // An alpha of 28 out of 255 keeps the band faint behind the bars.
        band.setPaint(new Color(GOOD.getRed(), GOOD.getGreen(), GOOD.getBlue(), 28));
        band.setOutlinePaint(null);
        plot.addDomainMarker(band, Layer.BACKGROUND);

        final ChartPanel cp = new ChartPanel(chart);
        installSmoothWheelZoom(cp);
        return cp;
    }

    private JComponent buildDemandOverTimeChart() {
        final DrtStatistics.Distribution submission = stats.getSubmissionTime();
        if (submission.isEmpty()) {
            return placeholder("No submission times in the current selection");
        }

        final double max = submission.max();
        // The hour count is the ceiling of the latest submission time in hours, with a minimum of
        // 1; for example, a maximum of 7,300 s gives 3 hours (0 to 2), and a maximum of 0 still
        // gives 1.
        final int hours = Math.max(1, (int) Math.ceil(max / 3600.0));
        final int[] perHour = new int[hours];
        for (double t : submission.values()) {
            // Hours count from time zero and do not wrap at 24, so a second day continues with
            // hours 24 and upward.
            int h = (int) Math.floor(t / 3600.0);
            if (h < 0) {
                h = 0;
            }
            // Only the maximum itself can overflow, when it lies exactly on an hour boundary: with
            // a maximum of 7,200 s there are 2 hours, and t = 7,200 lands in hour 1 instead of 2.
            if (h >= hours) {
                h = hours - 1;
            }
            perHour[h]++;
        }

        final XYSeries series = new XYSeries("Requests");
        for (int h = 0; h < hours; h++) {
            // Adding 0.5 centres each bar within its hour on the numeric axis.
            series.add(h + 0.5, perHour[h]);
        }

        final XYSeriesCollection dataset = new XYSeriesCollection(series);
        final JFreeChart chart = ChartFactory.createXYBarChart(
                "Served requests per hour", "Hour of day", false, "Rides", dataset);
        applyChartTheme(chart);
        final XYPlot plot = chart.getXYPlot();
        final XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setShadowVisible(false);
        renderer.setMargin(0.15);
        renderer.setSeriesPaint(0, ACCENT);

        final ChartPanel cp = new ChartPanel(chart);
        installSmoothWheelZoom(cp);
        return cp;
    }

    private void addValueMarker(XYPlot plot, double value, String label, Color color) {
        if (Double.isNaN(value)) {
            return;
        }
        final ValueMarker marker = new ValueMarker(value);
        marker.setPaint(color);
        // The stroke is 1.6 pixels wide, dashed with 5-pixel dashes and 4-pixel gaps.
        marker.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{5f, 4f}, 0f));
        marker.setLabel(label);
        marker.setLabelPaint(color);
        // The label sits at the top of the marker and extends to its right, so the mean, median
        // and P95 labels stay readable above the bars.
        marker.setLabelAnchor(RectangleAnchor.TOP);
        marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
        plot.addDomainMarker(marker);
    }

    private JComponent placeholder(String text) {
        // Shown in place of a chart when its distribution is empty; it is not a ChartPanel, so
        // card() adds no reset button.
        final JLabel l = new JLabel(text, SwingConstants.CENTER);
        l.setForeground(mutedForeground());
        final JPanel p = new JPanel(new BorderLayout());
        p.add(l, BorderLayout.CENTER);
        return p;
    }

    // ------------------------------------------------------------------ customer section

    private JPanel buildCustomerSection() {
        final JPanel outer = new JPanel();
        outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));
        outer.setOpaque(false);
        outer.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        // service-level threshold selector
        final JPanel thresholdRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        thresholdRow.setOpaque(false);
        thresholdRow.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        thresholdRow.add(new JLabel("Service level threshold:"));
        // The same spinner instance is placed here on every refresh, so its value survives
        // rebuilds.
        thresholdRow.add(waitThresholdSpinner);
        thresholdRow.add(new JLabel("minutes"));
        thresholdRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, thresholdRow.getPreferredSize().height));
        outer.add(thresholdRow);
        outer.add(Box.createVerticalStrut(8));

        customerTiles = new JPanel(new GridLayout(1, 3, 10, 10));
        customerTiles.setOpaque(false);
        customerTiles.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Tiles are filled through a separate method so the threshold handler can refill them
        // without rebuilding the section.
        fillCustomerTiles();
        customerTiles.setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));
        outer.add(customerTiles);
        outer.add(Box.createVerticalStrut(8));

        waitMeter = new MeterBar("Rides served within the threshold", GOOD);
        // The meter starts at the share for the current spinner value and is updated in place when
        // the threshold changes.
        waitMeter.setValue(stats.getShareWaitingBelow(thresholdMinutes()));
        waitMeter.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        waitMeter.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));
        outer.add(waitMeter);
        return outer;
    }

    private void fillCustomerTiles() {
        // Clearing first makes repeated calls safe, because the threshold handler refills this
        // same panel.
        customerTiles.removeAll();
        final double threshold = thresholdMinutes();
        final double share = stats.getShareWaitingBelow(threshold);
        // For example, a threshold of 10 with a share of 0.8 over 250 rides shows "Waiting < 10
        // min", "80.0 %" and "200 rides"; a NaN share shows "n/a" with no note.
        customerTiles.add(new KpiTile("Waiting < " + formatMinutes(threshold) + " min",
                formatPercent(share),
                Double.isNaN(share) ? null : formatCount((int) Math.round(share * stats.getRideCount())) + " rides",
                GOOD));
        final double rejections = stats.getRejections();
        customerTiles.add(new KpiTile("Rejections",
                Double.isNaN(rejections) ? "n/a" : formatCount((int) Math.round(rejections)),
                mode.getCustomerStats() == null ? "load customer stats" : "final iteration", WARN));
        final double rate = stats.getRejectionRate();
        customerTiles.add(new KpiTile("Rejection rate",
                Double.isNaN(rate) ? "n/a" : formatPercent(rate),
                mode.getCustomerStats() == null ? "load customer stats" : "final iteration", WARN));
        customerTiles.revalidate();
        customerTiles.repaint();
    }

    // ------------------------------------------------------------------ vehicle section

    private JPanel buildVehicleSection() {
        final JPanel outer = new JPanel();
        outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));
        outer.setOpaque(false);
        outer.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        // Two rows of three tiles, all driven by the vehicle statistics; missing values are
        // formatted as "n/a" by the helpers.
        vehicleTiles = new JPanel(new GridLayout(2, 3, 10, 10));
        vehicleTiles.setOpaque(false);
        vehicleTiles.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        final boolean hasVehicleStats = mode.getVehicleStats() != null;
        final String note = hasVehicleStats ? "final iteration" : "load vehicle stats";
        vehicleTiles.add(new KpiTile("Vehicles", formatOptionalCount(stats.getVehicleCount()), note, ACCENT_ALT));
        vehicleTiles.add(new KpiTile("Ø distance per vehicle", formatKm(stats.getAverageDistancePerVehicle()),
                note, ACCENT_ALT));
        vehicleTiles.add(new KpiTile("Empty-distance share", formatPercent(stats.getEmptyRatio()),
                note, WARN));
        vehicleTiles.add(new KpiTile("Ø empty distance per vehicle", formatKm(stats.getAverageEmptyDistancePerVehicle()),
                note, WARN));
        vehicleTiles.add(new KpiTile("Pooling ratio d_p/d_t", formatRatio(stats.getPoolingRatio()),
                hasVehicleStats ? "passenger km / driven km" : note, GOOD));
        vehicleTiles.add(new KpiTile("Rides per vehicle", formatRatio(stats.getRidesPerVehicle()),
                hasVehicleStats ? "filtered rides / vehicles" : note, ACCENT));
        vehicleTiles.setMaximumSize(new Dimension(Integer.MAX_VALUE, 220));
        outer.add(vehicleTiles);
        outer.add(Box.createVerticalStrut(8));

        emptyMeter = new MeterBar("Share of vehicle kilometres driven empty", WARN);
        // The meter receives the same empty ratio as the tile above; a NaN ratio shows "n/a" with
        // no fill.
        emptyMeter.setValue(stats.getEmptyRatio());
        emptyMeter.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        emptyMeter.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));
        outer.add(emptyMeter);
        return outer;
    }

    // ------------------------------------------------------------------ threshold interaction

    private double thresholdMinutes() {
        final Object v = waitThresholdSpinner.getValue();
        // Falls back to 10 minutes, the model's default, if the spinner ever returns something
        // that is not a Number.
        return v instanceof Number ? ((Number) v).doubleValue() : 10.0;
    }

    private void updateThresholdDependentFigures() {
        // Nothing is built before the first refresh completes, so there is nothing to update yet.
        if ((stats == null) || (customerTiles == null)) {
            return;
        }
        fillCustomerTiles();
        if (waitMeter != null) {
            waitMeter.setValue(stats.getShareWaitingBelow(thresholdMinutes()));
        }
        // the histogram's threshold band must follow the threshold
        if (chartsRow != null) {
            // Both cards are rebuilt although only the histogram depends on the threshold, so any
            // wheel zoom on either chart is reset.
            chartsRow.removeAll();
            chartsRow.add(card(buildWaitHistogram()));
            chartsRow.add(card(buildDemandOverTimeChart()));
            chartsRow.revalidate();
            chartsRow.repaint();
        }
    }

    // ------------------------------------------------------------------ formatting

    private static String formatCount(int v) {
        // Uses the default locale's grouping separator, for example 12345 becomes "12,345" in an
        // English locale.
        return String.format("%,d", v);
    }

    private static String formatOptionalCount(double v) {
        // Math.round of a double yields a long, which "%d" accepts; 12.6 becomes "13".
        return Double.isNaN(v) ? "n/a" : String.format("%,d", Math.round(v));
    }

    private static String formatKm(double metres) {
        // The input is metres; for example, 12,345 m becomes "12.3 km".
        return Double.isNaN(metres) ? "n/a" : String.format("%,.1f km", metres / 1000d);
    }

    private static String formatDuration(double seconds) {
        if (Double.isNaN(seconds)) {
            return "n/a";
        }
        // Seconds are rounded to whole seconds before splitting into minutes and seconds; for
        // example, 125.6 s becomes 126 s, which is "2:06 min".
        final long total = Math.round(seconds);
        final long m = total / 60;
        final long s = total % 60;
        return String.format("%d:%02d min", m, s);
    }

    private static String formatPercent(double share) {
        // The input is a share between 0 and 1; 0.1234 becomes "12.3 %", and "%%" prints the
        // literal percent sign.
        return Double.isNaN(share) ? "n/a" : String.format("%.1f %%", share * 100d);
    }

    private static String formatRatio(double v) {
        return Double.isNaN(v) ? "n/a" : String.format("%.2f", v);
    }

    private static String formatMinutes(double minutes) {
        // Whole values drop the decimal, so 10.0 shows as "10" while 2.5 shows as "2.5".
        return minutes == Math.floor(minutes) ? String.valueOf((int) minutes) : String.format("%.1f", minutes);
    }

    private static Color mutedForeground() {
        // Tries the disabled-label colour first, then the normal label colour, then gray, because
        // a look-and-feel may define neither key.
        Color c = UIManager.getColor("Label.disabledForeground");
        if (c == null) {
            c = UIManager.getColor("Label.foreground");
        }
        if (c == null) {
            c = Color.GRAY;
        }
        return c;
    }

    private static Color borderColor() {
        // "Component.borderColor" is not a standard key in every look-and-feel, so gray is used
        // when it is absent.
        Color c = UIManager.getColor("Component.borderColor");
        if (c == null) {
            c = Color.GRAY;
        }
        return c;
    }

    /**
     * Makes a chart follow the current look-and-feel colours and font, each with a fixed fallback
     * when the UIManager key is missing.
     */
    private static void applyChartTheme(JFreeChart chart) {
        chart.setAntiAlias(true);
        chart.setBorderVisible(false);
        Color bg = UIManager.getColor("Panel.background");
        Color fg = UIManager.getColor("Label.foreground");
        Font font = UIManager.getFont("Label.font");
        if (bg == null) {
            bg = Color.WHITE;
        }
        if (fg == null) {
            fg = Color.DARK_GRAY;
        }
        if (font == null) {
            font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        }
        chart.setBackgroundPaint(bg);
        if (chart.getTitle() != null) {
            chart.getTitle().setPaint(fg);
            chart.getTitle().setFont(font.deriveFont(Font.BOLD, 13f));
        }
        if (chart.getLegend() != null) {
            chart.getLegend().setBackgroundPaint(bg);
            chart.getLegend().setItemPaint(fg);
        }
        if (chart.getPlot() instanceof XYPlot) {
            XYPlot plot = chart.getXYPlot();
            plot.setOutlineVisible(false);
            plot.setBackgroundPaint(bg);
            plot.setDomainGridlinePaint(borderColor());
            plot.setRangeGridlinePaint(borderColor());
            // Both casts hold for the charts built here, because createXYBarChart without a date
            // axis uses NumberAxis for both axes.
            NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
            domainAxis.setLabelPaint(fg);
            domainAxis.setTickLabelPaint(fg);
            NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
            // Integer tick units suit the range axis because both charts plot whole ride counts.
            rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            rangeAxis.setLabelPaint(fg);
            rangeAxis.setTickLabelPaint(fg);
        }
    }

    // ------------------------------------------------------------------ small components

    /**
     * A KPI tile: accent bar on the left, caption, large accent value and an optional note line.
     */
    public static class KpiTile extends JPanel {
        private static final long serialVersionUID = 1L;

        private final Color accent;

        /**
         * The caption is one point smaller than the label font, the value nine points larger in
         * bold accent colour and the note two points smaller; a null or empty note adds neither
         * the note line nor its strut.
         */
        public KpiTile(String caption, String value, String note, Color accent) {
            this.accent = accent;
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

            Font base = UIManager.getFont("Label.font");
            if (base == null) {
                base = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
            }

            final JLabel captionLabel = new JLabel(caption);
            captionLabel.setForeground(mutedForeground());
            captionLabel.setFont(base.deriveFont(base.getSize2D() - 1f));
            captionLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

            final JLabel valueLabel = new JLabel(value);
            valueLabel.setFont(base.deriveFont(Font.BOLD, base.getSize2D() + 9f));
            valueLabel.setForeground(accent);
            valueLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

            add(captionLabel);
            add(Box.createVerticalStrut(4));
            add(valueLabel);
            if ((note != null) && !note.isEmpty()) {
                final JLabel noteLabel = new JLabel(note);
                noteLabel.setForeground(mutedForeground());
                noteLabel.setFont(base.deriveFont(base.getSize2D() - 2f));
                noteLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
                add(Box.createVerticalStrut(2));
                add(noteLabel);
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Painting happens on a copy of the graphics context, so the antialiasing hint and
            // colours do not leak into the context used by super and the children.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The half-pixel inset keeps the one-pixel outline inside the component bounds.
            final RoundRectangle2D shape = new RoundRectangle2D.Double(0.5, 0.5, getWidth() - 1d, getHeight() - 1d, 10, 10);
            // The tile fill uses the table background colour when the look-and-feel defines one,
            // otherwise the panel's own background.
            Color bg = UIManager.getColor("Table.background");
            if (bg == null) {
                bg = getBackground();
            }
            g2.setColor(bg);
            g2.fill(shape);
            g2.setColor(borderColor());
            g2.draw(shape);
            // accent bar
            g2.setColor(accent);
            // The 4-pixel accent bar is drawn over the left edge after the outline, so it stays
            // visible on top of it.
            g2.fill(new RoundRectangle2D.Double(1, 1, 4, getHeight() - 2d, 4, 4));
            g2.dispose();
            // The tile is not opaque, so super does not paint over the custom background; the
            // labels are painted afterwards by the normal child painting.
            super.paintComponent(g);
        }
    }

    /**
     * A horizontal level meter with a caption, the value as a bar fill and a percentage text.
     */
    public static class MeterBar extends JPanel {
        private static final long serialVersionUID = 1L;

        private final String caption;
        private final Color color;
        /**
         * Starts as NaN, which paints an empty track and "n/a" until setValue is called.
         */
        private double value = Double.NaN;

        public MeterBar(String caption, Color color) {
            this.caption = caption;
            this.color = color;
            setOpaque(false);
            setPreferredSize(new Dimension(200, 54));
        }

        public void setValue(double v) {
            this.value = v;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Font base = UIManager.getFont("Label.font");
            if (base == null) {
                base = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
            }
            Color fg = UIManager.getColor("Label.foreground");
            if (fg == null) {
                fg = Color.DARK_GRAY;
            }
            g2.setFont(base);
            g2.setColor(mutedForeground());
            g2.drawString(caption, 2, 14);

            final int barY = 24;
            final int barH = 14;
            // The track fills the width minus 2 pixels on each side, and never becomes negative on
            // a tiny component.
            final int barW = Math.max(0, getWidth() - 4);
            Color track = UIManager.getColor("Component.borderColor");
            if (track == null) {
                track = Color.LIGHT_GRAY;
            }
            g2.setColor(track);
            g2.fill(new RoundRectangle2D.Double(2, barY, barW, barH, barH, barH));
            // Zero, negative or NaN values leave only the track; larger values are clamped to 1 so
            // the fill never overruns the track.
            if (!Double.isNaN(value) && (value > 0d)) {
                final double clamped = Math.max(0d, Math.min(1d, value));
                g2.setColor(color);
                // The fill is at least as wide as the bar is high, so a small positive share still
                // shows as a full rounded cap; for example, 1 % of a 300-pixel track is drawn 14
                // pixels wide.
                g2.fill(new RoundRectangle2D.Double(2, barY, Math.max(barH, barW * clamped), barH, barH, barH));
            }
            // The percentage text uses the raw value, not the clamped one, so a value above 1
            // still prints its true percentage.
            final String text = Double.isNaN(value) ? "n/a" : String.format("%.1f %%", value * 100d);
            g2.setColor(fg);
            g2.setFont(base.deriveFont(Font.BOLD));
            final int textW = g2.getFontMetrics().stringWidth(text);
            // The text is right-aligned with a 4-pixel margin, but never starts left of x = 2 when
            // the component is narrower than the text.
            g2.drawString(text, Math.max(2, getWidth() - textW - 4), 16);
            g2.dispose();
        }
    }
}
