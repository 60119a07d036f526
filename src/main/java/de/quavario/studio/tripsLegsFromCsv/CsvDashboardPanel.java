/*
 * Builds a scrollable dashboard of aggregated figures over rows that a subclass supplies, together
 * with their header map, column candidates and source file. Calling refresh() cancels any running
 * job, clears the stored statistics, shows a progress message and starts a SwingWorker; on the
 * worker thread, that worker fetches the rows and hands them to DashboardStats.compute. When that
 * job is still the current one, done() stores the statistics, the resolved columns and the loaded
 * row count, then calls rebuild(). rebuild() reads these three fields and recreates the content
 * panel: a header with the selectors, the KPI tiles, the charts, the mode table, the traffic-type
 * tiles and the data-source table. Until a computation has succeeded, stats is null and rebuild()
 * does nothing.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.studio.drtFromCsv.DrtDashboardPanel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The "Aggregated Statistics" dashboard shared by the trips and the legs viewer, built on
 * {@link DashboardStats}.
 * <p>
 * Shows, for the rows of one layer (the rows passing the layer filters, or all loaded rows):
 * <ul>
 *   <li>overview KPIs of the chosen traffic type: count, mean/median/P95/total distance, modes,
 *       peak departure hour and the intra-/inter-zonal split of internal rows
 *   <li>a distance histogram and departures/arrivals per hour
 *   <li>the mode split (count, share, distance) and the split into traffic types
 * </ul>
 * The statistics are computed in the background on every {@link #refresh()}; switching the
 * traffic type or the distance metric only rebuilds the view.
 *
 * @param <T> the row type, {@link TripsLayerManager.SimpleTrip} or {@link LegsLayerManager.SimpleLeg}
 */
abstract class CsvDashboardPanel<T> extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * ACCENT marks the count, mode and peak-hour tiles and the selected traffic type; ACCENT_ALT
     * marks the distance tiles, the histogram bars and the unselected types; GOOD marks the zone
     * figures; WARN colours source columns that were not found.
     */
    private static final Color ACCENT = new Color(0xE67E22);
    private static final Color ACCENT_ALT = new Color(0x2980B9);
    private static final Color GOOD = new Color(0x27AE60);
    private static final Color WARN = new Color(0xC0392B);

    /**
     * These strings are the metric combo items and are also compared by equals in isStraightLine,
     * so changing a text changes both what is shown and what is matched.
     */
    private static final String METRIC_ROUTE = "Travelled distance";
    private static final String METRIC_STRAIGHT = "Straight-line distance";

    /** Plural noun of the rows, e.g. "trips". */
    private final String noun;
    /**
     * isFilteredScope compares only against scopeComplete, so any other selected item, including
     * none, counts as the filtered scope.
     */
    private final String scopeFiltered;
    private final String scopeComplete;

    private final JPanel content;
    /**
     * The three selectors are created once and added again to every new header that buildHeader
     * makes; Swing removes a component from its old parent when it is added, so each selector sits
     * only in the current header.
     */
    private final JComboBox<String> scopeSelector;
    private final JComboBox<DashboardStats.Relation> relationSelector;
    private final JComboBox<String> metricSelector;

    /**
     * Null before the first result, while a computation runs and after it fails. columns and
     * totalRows are set only together with a successful result, so they always describe the same
     * run as stats.
     */
    private DashboardStats stats;
    private DashboardStats.Columns columns;
    private int totalRows;
    /**
     * The most recently started job; done() compares itself with this field to discard results of
     * superseded runs.
     */
    private SwingWorker<DashboardStats, Integer> worker;

    /**
     * The constructor does not compute anything; content stays empty until refresh() is called.
     */
    CsvDashboardPanel(String noun) {
        this.noun = noun;
        this.scopeFiltered = "Filtered " + noun + " (layer filters)";
        this.scopeComplete = "Complete data set";
        setLayout(new BorderLayout());

        scopeSelector = new JComboBox<>(new String[]{scopeFiltered, scopeComplete});
        scopeSelector.setToolTipText("Whether the figures follow the layer filters or cover every loaded row");
        // A scope change alters the row sample, so the statistics are recomputed.
        scopeSelector.addActionListener(e -> refresh());

        relationSelector = new JComboBox<>(DashboardStats.Relation.values());
        relationSelector.setToolTipText("Traffic type by whether the ends lie inside the zones");
        // The statistics hold every traffic type, so a switch only rebuilds the view.
        relationSelector.addActionListener(e -> rebuild());

        metricSelector = new JComboBox<>(new String[]{METRIC_ROUTE, METRIC_STRAIGHT});
        metricSelector.setToolTipText("Distance column of the file, or the straight line from start to end");
        metricSelector.addActionListener(e -> rebuild());

        content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        final JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(null);
        // Scrolls 16 pixels per wheel or arrow step instead of the scroll pane's small default.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, BorderLayout.CENTER);
    }

    // ------------------------------------------------------------------ row source

    /** Whether a layer is attached. */
    abstract boolean hasLayer();

    /** The rows the figures are computed over. */
    abstract List<T> rows(boolean filtered);

    /** Number of loaded rows, whatever the scope. */
    abstract int rowCount();

    /** Lower-cased column name to index. */
    abstract Map<String, Integer> headerIndexMap();

    abstract DashboardStats.Accessors<T> accessors();

    /** Mode column names, tried in order. */
    abstract String[] modeColumns();

    /** Departure time column names, tried in order. */
    abstract String[] departureColumns();

    /** Title line of the header. */
    abstract String title();

    /**
     * May return null; the sources section then reports the file as not found.
     */
    abstract File sourceFile();

    private boolean isFilteredScope() {
        return !scopeComplete.equals(scopeSelector.getSelectedItem());
    }

    private boolean isStraightLine() {
        // Without a distance column both metrics are the straight line anyway.
        return METRIC_STRAIGHT.equals(metricSelector.getSelectedItem()) || (stats != null && !stats.hasDistanceColumn());
    }

    /**
     * Falls back to ALL if the combo has no selection or holds something that is not a Relation.
     */
    private DashboardStats.Relation relation() {
        final Object r = relationSelector.getSelectedItem();
        return r instanceof DashboardStats.Relation rel ? rel : DashboardStats.Relation.ALL;
    }

    /** Recomputes the statistics from the layer's current rows in the background and rebuilds the view. */
    public void refresh() {
        // cancel(false) does not interrupt the thread; the old computation only stops where
        // DashboardStats.compute polls the isCancelled supplier passed to it.
        if (worker != null) {
            worker.cancel(false);
        }
        // Clearing stats first makes rebuild() a no-op for relation or metric changes made while
        // the new job runs, so the view never mixes old figures with new selectors.
        stats = null;
        if (!hasLayer()) {
            showMessage("No " + noun + " layer");
            return;
        }
        final boolean filtered = isFilteredScope();
        // Columns are resolved on the event thread before the job starts and captured for done(),
        // so the sources section shows the columns this run used.
        final DashboardStats.Columns cols = DashboardStats.columns(headerIndexMap(), modeColumns(), departureColumns());
        // The returned label is kept so process() can update its text in place.
        final JLabel progressLabel = showMessage("Computing statistics\u2026");
        final SwingWorker<DashboardStats, Integer> job = new SwingWorker<>() {
            @Override
            protected DashboardStats doInBackground() {
                // rows(filtered) and accessors() are called on the worker thread, not on the event
                // dispatch thread, so subclass implementations must tolerate that.
                final List<T> rows = rows(filtered);
                return DashboardStats.compute(rows, accessors(), cols, pct -> publish(pct), this::isCancelled);
            }

            @Override
            protected void process(List<Integer> chunks) {
                // SwingWorker batches published values; only the latest percentage matters, e.g.
                // chunks [12, 15, 18] shows "18 %".
                progressLabel.setText("Computing statistics\u2026 " + chunks.get(chunks.size() - 1) + " %");
            }

            // Runs on the event dispatch thread once the job has finished, been cancelled or
            // failed.
            @Override
            protected void done() {
                // A newer refresh replaced this run; its result is dropped.
                if (isCancelled() || worker != this) {
                    return;
                }
                try {
                    // The cancellation check above comes first because get() on a cancelled worker
                    // throws CancellationException.
                    stats = get();
                } catch (Exception ex) {
                    // get() wraps a failure of doInBackground in an ExecutionException, so the
                    // message of the underlying cause is shown when there is one.
                    final Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    showMessage("Could not compute the statistics: " + cause.getMessage());
                    return;
                }
                columns = cols;
                // The total is read when the result arrives and is used by the header as the "of"
                // figure.
                totalRows = rowCount();
                rebuild();
            }
        };
        worker = job;
        job.execute();
    }

    /**
     * Replaces all content with a stats-free header and one centred message, discarding any
     * previously built sections.
     */
    private JLabel showMessage(String text) {
        final JLabel l = new JLabel(text, SwingConstants.CENTER);
        l.setForeground(mutedForeground());
        l.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        content.removeAll();
        content.add(buildHeader(null));
        content.add(Box.createVerticalStrut(24));
        content.add(l);
        content.revalidate();
        content.repaint();
        return l;
    }

    /** Rebuilds every section from the current statistics. */
    private void rebuild() {
        if (stats == null) {
            return;
        }
        // The statistics hold every traffic type, so picking the one for the current selector
        // needs no recomputation.
        final DashboardStats.RelationStats rs = stats.get(relation());
        // Without a distance column the metric choice has no effect, so the selector is disabled;
        // isStraightLine then reports true whatever is selected.
        metricSelector.setEnabled(stats.hasDistanceColumn());

        content.removeAll();
        content.add(buildHeader(rs));
        content.add(Box.createVerticalStrut(12));

        content.add(sectionTitle("Overview"));
        content.add(buildOverviewTiles(rs));

        content.add(Box.createVerticalStrut(14));
        content.add(buildChartsRow(rs));

        content.add(Box.createVerticalStrut(14));
        content.add(sectionTitle("Modes"));
        content.add(buildModesSection(rs));

        content.add(Box.createVerticalStrut(14));
        content.add(sectionTitle("Traffic types"));
        content.add(buildRelationsSection());

        content.add(Box.createVerticalStrut(14));
        content.add(sectionTitle("Data sources"));
        content.add(buildSourcesSection());

        content.add(Box.createVerticalGlue());
        content.revalidate();
        content.repaint();
    }

    // ------------------------------------------------------------------ header

    private JComponent buildHeader(DashboardStats.RelationStats rs) {
        // With rs null, as from showMessage, the subtitle is a single space and no figures are
        // read from stats.
        final JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        final JLabel title = new JLabel(hasLayer() ? title() : "Aggregated statistics");
        final Font base = UIManager.getFont("Label.font");
        title.setFont(base.deriveFont(Font.BOLD, base.getSize2D() + 7f));

        final StringBuilder sub = new StringBuilder();
        if (rs == null) {
            sub.append(" ");
        } else if (totalRows == 0) {
            sub.append("no ").append(noun).append(" loaded");
        } else {
            // The subtitle reads "shown of total", the total always being every loaded row.
            sub.append(formatCount(stats.rowCount())).append(" of ").append(formatCount(totalRows)).append(' ').append(noun);
            // In filtered scope with every row passing the filters, no suffix is added at all.
            if (isFilteredScope() && stats.rowCount() != totalRows) {
                sub.append(" (layer filters applied)");
            } else if (!isFilteredScope()) {
                sub.append(" (filters ignored)");
            }
            if (relation() != DashboardStats.Relation.ALL) {
                sub.append(" \u00b7 ").append(formatCount(rs.count())).append(' ').append(relation().label());
            }
        }
        final JLabel subtitle = new JLabel(sub.toString());
        subtitle.setForeground(mutedForeground());

        final JPanel texts = new JPanel();
        texts.setOpaque(false);
        texts.setLayout(new BoxLayout(texts, BoxLayout.Y_AXIS));
        title.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        subtitle.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        texts.add(title);
        texts.add(subtitle);

        // Zero rows means as many rows as needed; each selector takes one row of caption and combo
        // box.
        final JPanel selectors = new JPanel(new GridLayout(0, 2, 6, 2));
        selectors.setOpaque(false);
        addSelector(selectors, "Figures over:", scopeSelector);
        addSelector(selectors, "Traffic type:", relationSelector);
        addSelector(selectors, "Distance:", metricSelector);
        final JPanel selectorsRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        selectorsRow.setOpaque(false);
        selectorsRow.add(selectors);

        p.add(texts, BorderLayout.WEST);
        p.add(selectorsRow, BorderLayout.EAST);
        // Capping the maximum height at the preferred height keeps the vertical BoxLayout of
        // content from stretching the header.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        return p;
    }

    private static void addSelector(JPanel grid, String caption, JComboBox<?> box) {
        final JLabel l = new JLabel(caption, SwingConstants.RIGHT);
        l.setForeground(mutedForeground());
        grid.add(l);
        grid.add(box);
    }

    private JComponent sectionTitle(String text) {
        final JLabel l = new JLabel(text);
        final Font base = UIManager.getFont("Label.font");
        l.setFont(base.deriveFont(Font.BOLD, base.getSize2D() + 2f));
        l.setBorder(BorderFactory.createEmptyBorder(0, 2, 6, 0));
        l.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        final JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        wrap.add(l, BorderLayout.WEST);
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, wrap.getPreferredSize().height));
        return wrap;
    }

    // ------------------------------------------------------------------ overview

    private JPanel buildOverviewTiles(DashboardStats.RelationStats rs) {
        // Eight tiles fill the fixed two by four grid in the order they are added, row by row.
        final JPanel grid = new JPanel(new GridLayout(2, 4, 10, 10));
        grid.setOpaque(false);
        grid.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        // The summary follows the distance metric, so mean, median, P95, max and total all switch
        // between travelled and straight-line values together.
        final DashboardStats.Summary d = rs.distanceM(isStraightLine());
        // The ALL count is the denominator for the share note; with no rows the share is NaN and
        // shows as "n/a".
        final int all = stats.get(DashboardStats.Relation.ALL).count();
        final String metricNote = isStraightLine() ? "straight line" : "travelled";

        // For ALL the note is null because the share would always be 100 %; e.g. 250 of 1,000 rows
        // gives "25.0 % of all".
        grid.add(new DrtDashboardPanel.KpiTile(capitalized(noun), formatCount(rs.count()),
                relation() == DashboardStats.Relation.ALL ? null : formatPercent(share(rs.count(), all)) + " of all", ACCENT));
        grid.add(new DrtDashboardPanel.KpiTile("\u00d8 distance", formatKm(d.mean()), "median " + formatKm(d.median()), ACCENT_ALT));
        grid.add(new DrtDashboardPanel.KpiTile("P95 distance", formatKm(d.p95()), "max " + formatKm(d.max()), ACCENT_ALT));
        grid.add(new DrtDashboardPanel.KpiTile("Total distance", d.isEmpty() ? "n/a" : formatKm(d.sum()), metricNote, ACCENT_ALT));

        final List<String> modes = rs.modesByCount();
        grid.add(new DrtDashboardPanel.KpiTile("Modes", formatCount(modes.size()),
                modes.isEmpty() ? null : "most: " + modes.get(0), ACCENT));
        // peakHour returns -1 when no hour has a departure, which together with hasTimes(false)
        // turns the tile into "n/a".
        final int peak = peakHour(rs.perHour(false));
        grid.add(new DrtDashboardPanel.KpiTile("Peak departure hour",
                rs.hasTimes(false) && peak >= 0 ? String.format("%02d:00", peak) : "n/a",
                rs.hasTimes(false) && peak >= 0 ? formatCount(rs.perHour(false)[peak]) + " " + noun : "no departure times", ACCENT));
        grid.add(new DrtDashboardPanel.KpiTile("Intra-zonal", formatCount(rs.intraZonal()), "internal, same zone", GOOD));
        grid.add(new DrtDashboardPanel.KpiTile("Inter-zonal", formatCount(rs.interZonal()), "internal, different zones", GOOD));
        grid.setMaximumSize(new Dimension(Integer.MAX_VALUE, 220));
        return grid;
    }

    /**
     * Picks the hour with the highest positive count; the strict comparison keeps the earliest
     * hour on ties, e.g. [0, 3, 5, 5] gives 2, and all zeros or an empty array give -1.
     */
    private static int peakHour(int[] perHour) {
        int best = -1;
        for (int h = 0; h < perHour.length; h++) {
            if (perHour[h] > 0 && (best < 0 || perHour[h] > perHour[best])) {
                best = h;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ charts

    private JPanel buildChartsRow(DashboardStats.RelationStats rs) {
        final JPanel row = new JPanel(new GridLayout(1, 2, 10, 10));
        row.setOpaque(false);
        row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        row.add(card(buildDistanceHistogram(rs)));
        row.add(card(buildPerHourChart(rs)));
        // Preferred height 300 with a 320 cap keeps both chart cards at a fixed band height within
        // the vertical layout.
        row.setPreferredSize(new Dimension(100, 300));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 320));
        return row;
    }

    private JComponent card(JComponent inner) {
        final JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createLineBorder(borderColor()));
        p.add(inner, BorderLayout.CENTER);
        // Only zoomable charts get a reset button.
        if (inner instanceof ChartPanel cp && cp.getChart().getPlot() instanceof XYPlot) {
            final JButton resetButton = new JButton("Reset view");
            resetButton.setToolTipText("Back to the full extent of the data");
            resetButton.setMargin(new Insets(1, 6, 1, 6));
            // restoreAutoBounds undoes any zoom so both axes again fit the full data.
            resetButton.addActionListener(e -> cp.restoreAutoBounds());
            final JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
            bar.setOpaque(false);
            bar.add(resetButton);
            p.add(bar, BorderLayout.SOUTH);
        }
        return p;
    }

    private JComponent buildDistanceHistogram(DashboardStats.RelationStats rs) {
        // An empty traffic type shows a text instead of a chart of empty bins.
        if (rs.count() == 0) {
            return placeholder("No " + noun + " of this traffic type");
        }
        // Bin i is labelled with DIST_BIN_NAMES[i], so the bins array must not be longer than that
        // names array.
        final int[] bins = rs.distanceBins(isStraightLine());
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (int i = 0; i < bins.length; i++) {
            dataset.addValue(bins[i], capitalized(noun), DashboardStats.DIST_BIN_NAMES[i]);
        }
        // One series named after the noun, no legend, tooltips on, no URLs; categories keep the
        // bin order.
        final JFreeChart chart = ChartFactory.createBarChart(
                "Distance distribution", "Distance [km]", capitalized(noun), dataset,
                PlotOrientation.VERTICAL, false, true, false);
        applyChartTheme(chart);
        final BarRenderer renderer = (BarRenderer) chart.getCategoryPlot().getRenderer();
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setShadowVisible(false);
        renderer.setItemMargin(0.05);
        renderer.setSeriesPaint(0, ACCENT_ALT);
        return new ChartPanel(chart);
    }

    private JComponent buildPerHourChart(DashboardStats.RelationStats rs) {
        // The chart is replaced by a text only when neither departure nor arrival times exist.
        if (!rs.hasTimes(false) && !rs.hasTimes(true)) {
            return placeholder("No departure or arrival times in the current selection");
        }
        final XYSeriesCollection dataset = new XYSeriesCollection();
        // Only series with times are added, so when departures are missing the arrivals become
        // series 0; the colour choice below covers that case.
        if (rs.hasTimes(false)) {
            dataset.addSeries(hourSeries("Departures", rs.perHour(false)));
        }
        if (rs.hasTimes(true)) {
            dataset.addSeries(hourSeries("Arrivals", rs.perHour(true)));
        }
        // The false argument gives a numeric rather than date domain axis, which applyChartTheme
        // relies on when it casts the domain axis to NumberAxis.
        final JFreeChart chart = ChartFactory.createXYBarChart(
                capitalized(noun) + " per hour", "Hour of day", false, capitalized(noun), dataset);
        applyChartTheme(chart);
        final XYPlot plot = chart.getXYPlot();
        // Departures and arrivals of one hour stand side by side.
        final ClusteredXYBarRenderer renderer = new ClusteredXYBarRenderer(0.15, false);
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setShadowVisible(false);
        // With both series present departures are ACCENT and arrivals ACCENT_ALT; with arrivals
        // alone, series 0 is ACCENT_ALT so arrivals keep their colour.
        renderer.setSeriesPaint(0, rs.hasTimes(false) ? ACCENT : ACCENT_ALT);
        renderer.setSeriesPaint(1, ACCENT_ALT);
        plot.setRenderer(renderer);

        final ChartPanel cp = new ChartPanel(chart);
        DrtDashboardPanel.installSmoothWheelZoom(cp);
        return cp;
    }

    private static XYSeries hourSeries(String name, int[] perHour) {
        final XYSeries series = new XYSeries(name);
        for (int h = 0; h < perHour.length; h++) {
            // Each bar is centred in its hour.
            series.add(h + 0.5, perHour[h]);
        }
        return series;
    }

    private JComponent placeholder(String text) {
        final JLabel l = new JLabel(text, SwingConstants.CENTER);
        l.setForeground(mutedForeground());
        final JPanel p = new JPanel(new BorderLayout());
        p.add(l, BorderLayout.CENTER);
        return p;
    }

    // ------------------------------------------------------------------ modes

    private JPanel buildModesSection(DashboardStats.RelationStats rs) {
        // Five columns per row; the empty case adds a single label that fills only the first cell.
        final JPanel table = new JPanel(new GridLayout(0, 5, 10, 4));
        table.setOpaque(false);
        table.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        final List<String> modes = rs.modesByCount();
        if (modes.isEmpty()) {
            table.add(mutedLabel("No " + noun + " of this traffic type"));
        } else {
            table.add(mutedLabel("Mode"));
            table.add(mutedLabel(capitalized(noun)));
            table.add(mutedLabel("Share"));
            table.add(mutedLabel("\u00d8 travelled distance"));
            table.add(mutedLabel("Total travelled distance"));
            for (String mode : modes) {
                final int count = rs.modeCounts().get(mode);
                final double distance = rs.modeDistanceM().getOrDefault(mode, 0d);
                table.add(new JLabel(mode));
                table.add(new JLabel(formatCount(count)));
                // The share is relative to the selected traffic type, not to all rows, so shares
                // within one type add up to 100 %.
                table.add(new JLabel(formatPercent(share(count, rs.count()))));
                // Average per row of this mode: e.g. 3 rows totalling 12,000 m give "4.0 km"; a
                // zero count yields NaN and so "n/a".
                table.add(new JLabel(formatKm(count == 0 ? Double.NaN : distance / count)));
                table.add(new JLabel(formatKm(distance)));
            }
        }
        table.setMaximumSize(new Dimension(Integer.MAX_VALUE, table.getPreferredSize().height));
        return table;
    }

    // ------------------------------------------------------------------ traffic types

    private JPanel buildRelationsSection() {
        final JPanel outer = new JPanel();
        outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));
        outer.setOpaque(false);
        outer.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        final JPanel tiles = new JPanel(new GridLayout(1, 4, 10, 10));
        tiles.setOpaque(false);
        tiles.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Each tile's percentage is relative to the ALL count, and the currently selected type is
        // highlighted in ACCENT.
        final int all = stats.get(DashboardStats.Relation.ALL).count();
        for (DashboardStats.Relation r : DashboardStats.Relation.values()) {
            if (r == DashboardStats.Relation.ALL) {
                continue;
            }
            final int count = stats.get(r).count();
            tiles.add(new DrtDashboardPanel.KpiTile(r.label(), formatCount(count), formatPercent(share(count, all)),
                    r == relation() ? ACCENT : ACCENT_ALT));
        }
        tiles.setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));
        outer.add(tiles);
        outer.add(Box.createVerticalStrut(8));

        final DrtDashboardPanel.MeterBar internalMeter = new DrtDashboardPanel.MeterBar("Share of " + noun + " with both ends inside the zones", GOOD);
        // The meter shows INTERNAL rows over all rows, e.g. 600 of 1,000 gives 0.6; with no rows
        // the value is NaN.
        internalMeter.setValue(share(stats.get(DashboardStats.Relation.INTERNAL).count(), all));
        internalMeter.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        internalMeter.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));
        outer.add(internalMeter);
        return outer;
    }

    // ------------------------------------------------------------------ sources

    private JPanel buildSourcesSection() {
        final JPanel table = new JPanel(new GridLayout(0, 2, 10, 4));
        table.setOpaque(false);
        table.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        final File file = sourceFile();
        addSourceRow(table, capitalized(noun) + " file", file == null ? null : file.getName(),
                file == null ? null : file.getAbsolutePath());
        // columnName yields null for a missing column, which addSourceRow turns into "not found"
        // plus the fallback the statistics use.
        addSourceRow(table, "Travelled distance", columnName(columns.distance()), "else the straight line");
        addSourceRow(table, "Mode", columnName(columns.mode()), "else \"unknown\"");
        addSourceRow(table, "Departure time", columnName(columns.departure()), null);
        // Arrival is shown as a direct column if present, else as departure plus travel time when
        // both exist, else as not found.
        addSourceRow(table, "Arrival time", columns.arrival() != -1 ? columnName(columns.arrival())
                : (columns.departure() != -1 && columns.travelTime() != -1
                        ? columnName(columns.departure()) + " + " + columnName(columns.travelTime()) : null), null);
        table.setMaximumSize(new Dimension(Integer.MAX_VALUE, table.getPreferredSize().height));
        return table;
    }

    /**
     * Reverse lookup through the header map, returning the first name mapped to the index; names
     * appear as stored in the map, which the abstract contract says is lower-cased.
     */
    private String columnName(int index) {
        if (index < 0) {
            return null;
        }
        for (Map.Entry<String, Integer> e : headerIndexMap().entrySet()) {
            if (e.getValue() == index) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * A null value shows "not found", followed by the fallback note when one is given, and is
     * coloured WARN.
     */
    private static void addSourceRow(JPanel table, String what, String value, String fallbackNote) {
        final JLabel whatLabel = mutedLabel(what);
        final JLabel valueLabel = new JLabel(value != null ? value
                : "not found" + (fallbackNote != null ? "  \u00b7  " + fallbackNote : ""));
        if (value == null) {
            valueLabel.setForeground(WARN);
        }
        table.add(whatLabel);
        table.add(valueLabel);
    }

    // ------------------------------------------------------------------ formatting

    private static JLabel mutedLabel(String text) {
        final JLabel l = new JLabel(text);
        l.setForeground(mutedForeground());
        return l;
    }

    /**
     * A zero whole gives NaN rather than a division result, so callers show "n/a"; e.g. 1 of 4
     * gives 0.25.
     */
    private static double share(int part, int whole) {
        return whole == 0 ? Double.NaN : part / (double) whole;
    }

    /**
     * Upper-cases only the first character, e.g. "trips" becomes "Trips"; an empty string is
     * returned unchanged.
     */
    private static String capitalized(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Uses the default locale's grouping, e.g. 12345 becomes "12,345" in an English locale.
     */
    private static String formatCount(int v) {
        return String.format("%,d", v);
    }

    /**
     * Takes metres and shows kilometres with one decimal, e.g. 12,345 m becomes "12.3 km"; NaN
     * becomes "n/a".
     */
    private static String formatKm(double metres) {
        return Double.isNaN(metres) ? "n/a" : String.format("%,.1f km", metres / 1000d);
    }

    /**
     * Takes a fraction, e.g. 0.256 becomes "25.6 %"; "%%" prints a literal percent sign.
     */
    private static String formatPercent(double share) {
        return Double.isNaN(share) ? "n/a" : String.format("%.1f %%", share * 100d);
    }

    /**
     * Tries the look and feel's disabled label colour, then the normal label colour, then gray.
     */
    private static Color mutedForeground() {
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
        Color c = UIManager.getColor("Component.borderColor");
        if (c == null) {
            c = Color.GRAY;
        }
        return c;
    }

    /**
     * Reads background, foreground and font from the UI defaults, with fixed fallbacks, so charts
     * match the current look and feel.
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
        NumberAxis rangeAxis = null;
        // Both chart types built here use numeric range axes, so the range casts hold for them;
        // the XY domain cast relies on the numeric axis chosen in buildPerHourChart.
        if (chart.getPlot() instanceof XYPlot plot) {
            plot.setOutlineVisible(false);
            plot.setBackgroundPaint(bg);
            plot.setDomainGridlinePaint(borderColor());
            plot.setRangeGridlinePaint(borderColor());
            final NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
            domainAxis.setLabelPaint(fg);
            domainAxis.setTickLabelPaint(fg);
            rangeAxis = (NumberAxis) plot.getRangeAxis();
        } else if (chart.getPlot() instanceof CategoryPlot plot) {
            plot.setOutlineVisible(false);
            plot.setBackgroundPaint(bg);
            plot.setRangeGridlinePaint(borderColor());
            final CategoryAxis domainAxis = plot.getDomainAxis();
            domainAxis.setLabelPaint(fg);
            domainAxis.setTickLabelPaint(fg);
            rangeAxis = (NumberAxis) plot.getRangeAxis();
        }
        if (rangeAxis != null) {
            // Range axes hold counts, so only integer tick units are offered.
            rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            rangeAxis.setLabelPaint(fg);
            rangeAxis.setTickLabelPaint(fg);
        }
    }
}
