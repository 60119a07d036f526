/*
 * Turns the persons held by a PersonComparisonManager into a scrollable dashboard of Swing
 * components and JFreeChart charts. The constructor builds a control bar and an empty vertical
 * content pane, then calls refresh. Each refresh copies the manager's threshold into the spinner,
 * computes one PersonComparisonStats from the persons, the threshold and the clip checkbox, and
 * rebuilds the whole pane from it: a KPI tile grid, a ring chart beside a histogram, a sorted
 * curve, and a numbers table. A user edit of the spinner writes to the manager before refreshing
 * and only then runs the callback. The updating flag keeps refresh's own spinner update from being
 * taken as a user edit.
 */
package de.quavario.studio.diffMapPersons;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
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
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.VerticalAlignment;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The comparison shown as statistics instead of as a map: KPI tiles, a win/lose/neutral split, a histogram of the
 * score change, and the persons sorted by how much they changed.
 *
 * <p>The threshold below which a change counts as "unchanged" is the {@link PersonComparisonManager} threshold,
 * shared with the map; changing it here notifies the map through the callback.
 */
public class PersonComparisonOverviewPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	// Colours for "better", "worse" and "unchanged".
	private static final Color WIN = new Color(16, 185, 129);
	private static final Color LOSE = new Color(244, 63, 94);
	private static final Color NEUTRAL = new Color(148, 163, 184);
	/**
	 * Accent for the "Persons compared" tile and the line of the sorted curve.
	 */
	private static final Color ACCENT = new Color(99, 102, 241);

	/**
	 * Read on every refresh for persons and threshold, and written only by the spinner listener.
	 */
	private final PersonComparisonManager comparison;
	/**
	 * May be null; it runs only after a user edit of the spinner, never from refresh.
	 */
	private final Runnable onNeutralThresholdChanged;

	/**
	 * The model allows only 0 to 1,000,000 in steps of 1. The initial 0.0 is replaced by the
	 * manager's value in the constructor's refresh.
	 */
	private final JSpinner neutralSpinner =
			new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1_000_000.0, 1.0));
	/**
	 * Selected at start. Its state goes into the stats and also decides whether the sorted curve's
	 * vertical axis is cut.
	 */
	private final JCheckBox clipOutliersBox = new JCheckBox("Cut the histogram at the 1 % tails", true);

	/**
	 * Vertical BoxLayout that refresh empties and fills again each time.
	 */
	private final JPanel content = new JPanel();
	/**
	 * True only while refresh pushes the manager's threshold into the spinner. The listener then
	 * returns early, so that update is not written back, does not refresh recursively and does not
	 * fire the callback.
	 */
	private boolean updating = false;

	public PersonComparisonOverviewPanel(PersonComparisonManager comparison, Runnable onNeutralThresholdChanged) {
		this.comparison = comparison;
		this.onNeutralThresholdChanged = onNeutralThresholdChanged;
		setLayout(new BorderLayout());

		add(buildControls(), BorderLayout.NORTH);

		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(10, 12, 12, 12));
		JScrollPane scroll = new JScrollPane(content);
		scroll.setBorder(null);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);

		// Called last so the pane is filled and the spinner shows the manager's threshold as soon
		// as the panel exists.
		refresh();
	}

	private JComponent buildControls() {
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
		bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, borderColor()));

		bar.add(new JLabel("Count as unchanged if |diff| ≤"));
		// Keeps the spinner's own preferred height and fixes only the width at 90 px.
		neutralSpinner.setPreferredSize(new Dimension(90, neutralSpinner.getPreferredSize().height));
		neutralSpinner.setToolTipText(
				"Persons whose score moved by no more than this are neither winners nor losers. "
						+ "The same number the map uses.");
		bar.add(neutralSpinner);

		bar.add(Box.createHorizontalStrut(12));
		clipOutliersBox.setToolTipText(
				"A single agent with a broken plan can be thousands of score points away and would put "
						+ "everybody else into one bar.");
		bar.add(clipOutliersBox);

		// The order matters: the manager is updated first so that refresh reads the new threshold.
		// The callback runs last, so the map sees a value that is already stored.
		neutralSpinner.addChangeListener(e -> {
			if (updating)
				return;
			comparison.setNeutralThreshold(((Number) neutralSpinner.getValue()).doubleValue());
			refresh();
			if (onNeutralThresholdChanged != null)
				onNeutralThresholdChanged.run();
		});
		// Clipping only changes what this panel shows, so a toggle refreshes and does not run the
		// threshold callback.
		clipOutliersBox.addActionListener(e -> refresh());
		return bar;
	}

	/** Recompute everything from the current comparison data. */
	public void refresh() {
		// The flag is reset in finally; if setValue threw, a flag stuck at true would silence the
		// listener from then on.
		updating = true;
		try {
			neutralSpinner.setValue(comparison.getNeutralThreshold());
		} finally {
			updating = false;
		}

		PersonComparisonStats stats =
				PersonComparisonStats.of(comparison.getPersons(), comparison.getNeutralThreshold(), clipOutliersBox.isSelected());

		// Nothing is reused: all old charts and tiles are dropped and built again from the new
		// stats.
		content.removeAll();
		JComponent kpis = buildKpiGrid(stats);
		// Reads back the row count that buildKpiGrid chose and gives each row 78 px: 8 tiles give
		// 2 rows and 156 px, 10 tiles give 3 rows and 234 px.
		int kpiRows = ((GridLayout) ((JPanel) kpis).getLayout()).getRows();
		content.add(leftAligned(fixedHeight(kpis, Math.max(1, kpiRows) * 78)));
		content.add(Box.createVerticalStrut(12));

		// Split chart and histogram side by side.
		JPanel chartRow = new JPanel(new GridBagLayout());
		chartRow.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy = 0;
		gbc.weighty = 1.0;
		gbc.gridx = 0;
		// The weights share the extra width about one third to the ring chart and two thirds to
		// the histogram. weighty 1 lets both fill the fixed 300 px.
		gbc.weightx = 0.34;
		chartRow.add(section("How the population splits", buildSplitRow(stats)), gbc);
		gbc.gridx = 1;
		gbc.weightx = 0.66;
		chartRow.add(section("Distribution of the score change", buildHistogram(stats)), gbc);
		content.add(leftAligned(fixedHeight(chartRow, 300)));
		content.add(Box.createVerticalStrut(12));

		content.add(leftAligned(
				fixedHeight(section("Winners and losers, every person sorted by how much they changed", buildSortedCurve(stats)), 300)));
		content.add(Box.createVerticalStrut(12));

		JComponent numbers = section("Numbers", buildNumbersTable(stats));
		// The table is pinned at its own preferred height, so all 13 rows show without an inner
		// scroll.
		content.add(leftAligned(fixedHeight(numbers, numbers.getPreferredSize().height)));

		// Pin everything to the top; without this the panes are distributed over the full viewport height.
		content.add(Box.createVerticalGlue());
		// Needed after removeAll and add so the layout is computed again and the old pixels are
		// cleared.
		content.revalidate();
		content.repaint();
	}

	// ------------------------- KPI area

	private JComponent buildKpiGrid(PersonComparisonStats stats) {
		List<Tile> tiles = new ArrayList<>();
		tiles.add(new Tile("Persons compared", count(stats.comparable()), stats.total() + " rows in total", ACCENT));
		tiles.add(new Tile("Winners", count(stats.winners()), share(stats.winnerShare()), WIN));
		tiles.add(new Tile("Losers", count(stats.losers()), share(stats.loserShare()), LOSE));
		tiles.add(new Tile("Unchanged", count(stats.neutral()), share(stats.neutralShare()), NEUTRAL));
		tiles.add(new Tile("Ø score change", number(stats.meanDiff()), "median " + number(stats.medianDiff()),
				stats.meanDiff() >= 0 ? WIN : LOSE));
		tiles.add(new Tile("Ø gain of a winner", number(stats.meanWinnerGain()), "best " + number(stats.maxDiff()), WIN));
		tiles.add(new Tile("Ø loss of a loser", number(stats.meanLoserLoss()), "worst " + number(stats.minDiff()), LOSE));
		tiles.add(new Tile("Net effect", number(stats.netEffect()), "sum over all compared persons",
				stats.netEffect() >= 0 ? WIN : LOSE));
		// Both one-sided tiles are added together even if only one count is non-zero.
		if (stats.onlyA() > 0 || stats.onlyB() > 0) {
			tiles.add(new Tile("Only in A", count(stats.onlyA()), "no score in B", NEUTRAL));
			tiles.add(new Tile("Only in B", count(stats.onlyB()), "no score in A", NEUTRAL));
		}

		// (n + 3) / 4 rounds up to four tiles per row: 8 tiles give 2 rows, 10 give 3 rows with
		// two cells left empty.
		JPanel grid = new JPanel(new GridLayout((tiles.size() + 3) / 4, 4, 10, 10));
		grid.setOpaque(false);
		for (Tile tile : tiles)
			grid.add(tile);
		return grid;
	}

	// ------------------------- charts

	private JComponent buildSplitRow(PersonComparisonStats stats) {
		// With nothing comparable, a text label takes the chart's place.
		if (stats.comparable() == 0)
			return placeholder("Nothing comparable in this result.");

		DefaultPieDataset<String> dataset = new DefaultPieDataset<>();
		// The keys include the counts, so the setSectionPaint calls below must build exactly the
		// same strings. If one side changes, the colour is lost. The three prefixes keep the keys
		// distinct even when counts are equal.
		dataset.setValue("Winners (" + count(stats.winners()) + ")", stats.winners());
		dataset.setValue("Unchanged (" + count(stats.neutral()) + ")", stats.neutral());
		dataset.setValue("Losers (" + count(stats.losers()) + ")", stats.losers());

		// Arguments: no title, a legend, tooltips, no URLs.
		JFreeChart chart = ChartFactory.createRingChart(null, dataset, true, true, false);
		applyChartTheme(chart);
		PiePlot<String> plot = (PiePlot<String>) chart.getPlot();
		plot.setOutlineVisible(false);
		// Removes the slice labels; the counts are read from the legend keys instead.
		plot.setLabelGenerator(null);
		plot.setShadowPaint(null);
		plot.setSectionPaint("Winners (" + count(stats.winners()) + ")", WIN);
		plot.setSectionPaint("Unchanged (" + count(stats.neutral()) + ")", NEUTRAL);
		plot.setSectionPaint("Losers (" + count(stats.losers()) + ")", LOSE);
		plot.setBackgroundPaint(UIManager.getColor("Panel.background"));

		ChartPanel cp = new ChartPanel(chart);
		cp.setMouseWheelEnabled(false);
		return cp;
	}

	/** One bar per histogram bin. Bars above the neutral band are WIN-coloured, below LOSE, inside NEUTRAL. */
	private JComponent buildHistogram(PersonComparisonStats stats) {
		if (stats.comparable() == 0)
			return placeholder("Nothing comparable in this result.");

		int[] bins = stats.histogram();
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Every bin needs a unique category key. The dataset stores values by key, so a repeated
		// key would overwrite the earlier bin rather than add a bar.
		for (int i = 0; i < bins.length; i++)
			dataset.addValue(bins[i], "Persons", binLabel(stats, i));

		JFreeChart chart = ChartFactory.createBarChart(null, "Score change (B − A)", "Persons", dataset);
		applyChartTheme(chart);
		chart.removeLegend();
		CategoryPlot plot = chart.getCategoryPlot();

		final double neutral = stats.neutralThreshold();
		final PersonComparisonStats shown = stats;
		// Colours by the centre of the bin, so a bin that straddles the threshold gets one colour.
		// With neutral 5, a centre of 7.5 is WIN, -2 is NEUTRAL and -6 is LOSE. With neutral 0,
		// only a centre of exactly 0 is NEUTRAL.
		BarRenderer renderer = new BarRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Paint getItemPaint(int row, int column) {
				double centre = shown.histogramBinCentre(column);
				if (centre > neutral)
					return WIN;
				if (centre < -neutral)
					return LOSE;
				return NEUTRAL;
			}
		};
		renderer.setBarPainter(new StandardBarPainter());
		renderer.setShadowVisible(false);
		renderer.setDrawBarOutline(false);
		plot.setRenderer(renderer);

		// Small margins let the bars use nearly the full plot width.
		plot.getDomainAxis().setLowerMargin(0.01);
		plot.getDomainAxis().setUpperMargin(0.01);
		plot.getDomainAxis().setCategoryMargin(0.02);
		plot.getDomainAxis().setTickLabelFont(
				UIManager.getFont("Label.font").deriveFont(Font.PLAIN, 9f));
		// Tick labels are angled so neighbouring labels do not collide.
		plot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_45);

		ChartPanel cp = new ChartPanel(chart);
		cp.setMouseWheelEnabled(false);
		return cp;
	}

	/** Every person as one point, from worst to best. */
	private JComponent buildSortedCurve(PersonComparisonStats stats) {
		double[] sorted = stats.sortedDiffs();
		if (sorted.length == 0)
			return placeholder("Nothing comparable in this result.");

		XYSeries series = new XYSeries("Score change");
		// Long series are thinned out by a fixed step; the last point is always added.
		int step = Math.max(1, sorted.length / 1200);
		for (int i = 0; i < sorted.length; i += step)
			series.add(100.0 * i / (sorted.length - 1 == 0 ? 1 : sorted.length - 1), sorted[i]);
		series.add(100.0, sorted[sorted.length - 1]);

		JFreeChart chart = ChartFactory.createXYLineChart(null, "Persons, sorted worst to best [%]", "Score change (B − A)",
				new XYSeriesCollection(series));
		applyChartTheme(chart);
		chart.removeLegend();
		XYPlot plot = chart.getXYPlot();

		// Lines on, point shapes off.
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(0, ACCENT);
		renderer.setSeriesStroke(0, new BasicStroke(2f));
		plot.setRenderer(renderer);
		// The zero line is always drawn. The translucent band for ±threshold is added only when
		// the threshold is above 0, since it would have no height at 0.
		plot.addRangeMarker(zeroMarker());
		if (stats.neutralThreshold() > 0)
			plot.addRangeMarker(bandMarker(stats.neutralThreshold()));

		// Without clipping, the tails dominate the range and the centre is a flat line.
		// The subtitle says that the axis was cut.
		NumberAxis range = (NumberAxis) plot.getRangeAxis();
		// Keeps zero, and so the zero marker, inside the automatic range when the axis is not cut.
		range.setAutoRangeIncludesZero(true);
		if (clipOutliersBox.isSelected()) {
			// Symmetric bound of 1.6 times the larger of |p10| and |p90|: p10 = -12 and p90 = 20
			// give ±32. If the result is 0 or NaN, the test below fails and the automatic range
			// stays, with no subtitle.
			double bound = Math.max(Math.abs(stats.p10()), Math.abs(stats.p90())) * 1.6;
			if (bound > 0) {
				range.setRange(-bound, bound);
				chart.addSubtitle(new TextTitle(
						"Vertical axis cut to ±" + number(bound) + "; the tails run further",
						UIManager.getFont("Label.font").deriveFont(Font.PLAIN, 10f), mutedForeground(),
						RectangleEdge.TOP,
						HorizontalAlignment.CENTER,
						VerticalAlignment.TOP,
						new RectangleInsets(0, 0, 4, 0)));
			}
		}

		ChartPanel cp = new ChartPanel(chart);
		cp.setMouseWheelEnabled(false);
		return cp;
	}

	/**
	 * Grey 1 px horizontal line at a score change of 0.
	 */
	private static ValueMarker zeroMarker() {
		ValueMarker marker = new ValueMarker(0);
		marker.setPaint(new Color(120, 120, 120));
		marker.setStroke(new BasicStroke(1f));
		return marker;
	}

	/**
	 * An alpha of 0.18 keeps the curve and the zero line visible through the band.
	 */
	private static IntervalMarker bandMarker(double threshold) {
		IntervalMarker marker = new IntervalMarker(-threshold, threshold);
		marker.setPaint(NEUTRAL);
		marker.setAlpha(0.18f);
		marker.setOutlinePaint(null);
		return marker;
	}

	/**
	 * The row order here is the display order. GridLayout with 0 rows adds a row for every caption
	 * and value pair.
	 */
	private JComponent buildNumbersTable(PersonComparisonStats stats) {
		String[][] rows = {
				{"Mean score change", number(stats.meanDiff())},
				{"Median score change", number(stats.medianDiff())},
				{"Standard deviation", number(stats.stdDev())},
				{"Minimum (worst person)", number(stats.minDiff())},
				{"10th percentile", number(stats.p10())},
				{"25th percentile", number(stats.p25())},
				{"75th percentile", number(stats.p75())},
				{"90th percentile", number(stats.p90())},
				{"Maximum (best person)", number(stats.maxDiff())},
				{"Sum over all compared persons", number(stats.sumDiff())},
				{"Mean score in A", number(stats.meanScoreA())},
				{"Mean score in B", number(stats.meanScoreB())},
				{"Persons without a location", count(stats.withoutLocation())}
		};

		// Label/value pairs in two columns.
		JPanel table = new JPanel(new GridLayout(0, 2, 10, 3));
		table.setOpaque(false);
		for (String[] row : rows) {
			JLabel caption = new JLabel(row[0]);
			caption.setForeground(mutedForeground());
			JLabel value = new JLabel(row[1]);
			value.setFont(value.getFont().deriveFont(Font.BOLD));
			table.add(caption);
			table.add(value);
		}
		return table;
	}

	// ------------------------- helpers

	private JComponent section(String title, JComponent body) {
		// Wraps a chart or table in a titled border, the form used for each block of the pane.
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(body, BorderLayout.CENTER);
		return panel;
	}

	private static JComponent leftAligned(JComponent component) {
		component.setAlignmentX(Component.LEFT_ALIGNMENT);
		return component;
	}

	/** Pin the height so BoxLayout does not stretch charts across the whole pane. */
	private static JComponent fixedHeight(JComponent component, int height) {
		// Width stays free: minimum and preferred width are 100, maximum is unbounded. BoxLayout
		// therefore stretches the block sideways but never in height.
		component.setPreferredSize(new Dimension(100, height));
		component.setMinimumSize(new Dimension(100, height));
		component.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
		return component;
	}

	/** Labels every fourth bin only; the histogram shape is what matters. */
	private String binLabel(PersonComparisonStats stats, int bin) {
		double centre = stats.histogramBinCentre(bin);
		// Only bins 0, 4, 8 and so on show a number; for a centre of 123.4 the label is "123", for
		// 5.25 it is "5.3", for 0.125 it is "0.13", each after a leading padding of bin / 4 spaces
		// that keeps equal numbers apart as category keys.
		if (bin % 4 != 0)
			return " ".repeat(bin + 1); // distinct (invisible) category names, or equal labels collapse
		// A labelled key always contains digits, so it never equals the all-space key of an
		// unlabelled bin. Two labelled bins with the same number differ in padding length.
		String pad = " ".repeat(bin / 4);
		double magnitude = Math.abs(centre);
		if (magnitude >= 100)
			return pad + String.format("%.0f", centre);
		if (magnitude >= 1)
			return pad + String.format("%.1f", centre);
		return pad + String.format("%.2f", centre);
	}

	private static JComponent placeholder(String text) {
		JLabel label = new JLabel(text, SwingConstants.CENTER);
		label.setForeground(mutedForeground());
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(label, BorderLayout.CENTER);
		return panel;
	}

	private static String count(int value) {
		// Thousands separators follow the default locale, so 12345 shows as "12,345" in an English
		// locale.
		return String.format("%,d", value);
	}

	/**
	 * Precision falls as size grows. In an English locale, 12345.6 shows as "12,346", 42.27 as
	 * "42.3" and 0.5 as "0.500". NaN, such as the mean of an empty group, shows as "n/a".
	 */
	private static String number(double value) {
		if (Double.isNaN(value))
			return "n/a";
		double magnitude = Math.abs(value);
		if (magnitude >= 10_000)
			return String.format("%,.0f", value);
		if (magnitude >= 10)
			return String.format("%,.1f", value);
		return String.format("%,.3f", value);
	}

	private static String share(double ratio) {
		// A ratio of 0.123 gives "12.3% of compared". NaN gives an empty string, which Tile takes
		// as no note line.
		return Double.isNaN(ratio) ? "" : String.format("%.1f%% of compared", ratio * 100);
	}

	private static Color mutedForeground() {
		// Falls back from the disabled label colour to the normal label colour, then to grey, when
		// the look and feel defines neither.
		Color c = UIManager.getColor("Label.disabledForeground");
		if (c == null)
			c = UIManager.getColor("Label.foreground");
		return c == null ? Color.GRAY : c;
	}

	private static Color borderColor() {
		Color c = UIManager.getColor("Component.borderColor");
		return c == null ? Color.GRAY : c;
	}

	/**
	 * Only XY and category plots are themed further. The ring chart's PiePlot matches neither
	 * branch, so buildSplitRow sets its background itself.
	 */
	private static void applyChartTheme(JFreeChart chart) {
		chart.setAntiAlias(true);
		chart.setBorderVisible(false);
		Color bg = UIManager.getColor("Panel.background");
		Color fg = UIManager.getColor("Label.foreground");
		Font font = UIManager.getFont("Label.font");
		if (bg == null)
			bg = Color.WHITE;
		if (fg == null)
			fg = Color.DARK_GRAY;
		if (font == null)
			font = new Font("SansSerif", Font.PLAIN, 12);
		chart.setBackgroundPaint(bg);
		// The legend is themed here before buildHistogram and buildSortedCurve remove it, so only
		// the ring chart keeps a styled one.
		if (chart.getLegend() != null) {
			chart.getLegend().setBackgroundPaint(bg);
			chart.getLegend().setItemPaint(fg);
			chart.getLegend().setBorder(0, 0, 0, 0);
		}
		if (chart.getPlot() instanceof XYPlot plot) {
			plot.setOutlineVisible(false);
			plot.setBackgroundPaint(bg);
			plot.setDomainGridlinePaint(borderColor());
			plot.setRangeGridlinePaint(borderColor());
			plot.getDomainAxis().setLabelPaint(fg);
			plot.getDomainAxis().setTickLabelPaint(fg);
			plot.getRangeAxis().setLabelPaint(fg);
			plot.getRangeAxis().setTickLabelPaint(fg);
		} else if (chart.getPlot() instanceof CategoryPlot plot) {
			plot.setOutlineVisible(false);
			plot.setBackgroundPaint(bg);
			plot.setDomainGridlinePaint(borderColor());
			plot.setRangeGridlinePaint(borderColor());
			plot.getDomainAxis().setLabelPaint(fg);
			plot.getDomainAxis().setTickLabelPaint(fg);
			plot.getRangeAxis().setLabelPaint(fg);
			plot.getRangeAxis().setTickLabelPaint(fg);
		}
	}

	/** One KPI tile: small caption, big value, colour accent. */
	private static class Tile extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Paints both the big value text and the stripe on the left edge.
		 */
		private final Color accent;

		Tile(String caption, String value, String note, Color accent) {
			this.accent = accent;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

			Font base = UIManager.getFont("Label.font");
			if (base == null)
				base = new Font("SansSerif", Font.PLAIN, 12);

			JLabel captionLabel = new JLabel(caption);
			captionLabel.setForeground(mutedForeground());
			captionLabel.setFont(base.deriveFont(base.getSize2D() - 1f));
			captionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

			JLabel valueLabel = new JLabel(value);
			valueLabel.setFont(base.deriveFont(Font.BOLD, base.getSize2D() + 6f));
			valueLabel.setForeground(accent);
			valueLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

			add(captionLabel);
			add(Box.createVerticalStrut(4));
			add(valueLabel);
			// A null or empty note leaves out both the note label and its spacing strut.
			if (note != null && !note.isEmpty()) {
				JLabel noteLabel = new JLabel(note);
				noteLabel.setForeground(mutedForeground());
				noteLabel.setFont(base.deriveFont(base.getSize2D() - 2f));
				noteLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
				add(Box.createVerticalStrut(2));
				add(noteLabel);
			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Works on a copy of the graphics, so the antialiasing hint and colours do not leak
			// into later painting.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The 0.5 offset and the width and height reduced by 1 keep the 1 px outline inside
			// the tile bounds.
			RoundRectangle2D shape =
					new RoundRectangle2D.Double(0.5, 0.5, getWidth() - 1.0, getHeight() - 1.0, 10, 10);
			// Tiles use the table background so they stand out from the panel; without that key,
			// the tile's own background is used.
			Color bg = UIManager.getColor("Table.background");
			if (bg == null)
				bg = getBackground();
			g2.setColor(bg);
			g2.fill(shape);
			g2.setColor(borderColor());
			g2.draw(shape);
			// accent stripe on the left edge
			g2.setColor(accent);
			g2.fillRect(1, 1, 4, getHeight() - 2);
			g2.dispose();
			// Called after the custom shape. Since the tile is not opaque, super fills no
			// background over it, and the labels are painted on top.
			super.paintComponent(g);
		}
	}
}
