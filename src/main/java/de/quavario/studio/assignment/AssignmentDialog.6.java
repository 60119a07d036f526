package de.quavario.studio.assignment;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.MStudioTableUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.JTableHeader;

@SuppressWarnings("serial")
public class AssignmentDialog extends JDialog {

    private Network network;
    private JTable demandTable;
    private DemandTableModel tableModel;
    private List<JTextField> demandColumnFilters;

    /**
     * Widgets holding the assignment settings of one mode.
     */
    class ModeConfigPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        String mode;
        JCheckBox excludeBox;
        JComboBox<NetworkAssignment.AssignmentType> typeCombo;
        JSpinner pcuSpinner;
        JPanel pcuPanel;
        JSpinner orderSpinner;
        JPanel orderPanel;
        JTextField incrementsField;
        JPanel incrementsPanel;
        JSpinner msaIterSpinner;
        JPanel msaPanel;
        JSpinner teleportSpeedSpinner;
        JPanel teleportPanel;
    }

    private Map<String, ModeConfigPanel> modeConfigPanels = new HashMap<>();

    /**
     * Reads every mode panel into a ModeSettings map. Returns null and shows
     * an error dialog if validation fails (incremental percentages that
     * cannot be parsed or don't sum to 100%).
     */
    private Map<String, NetworkAssignment.ModeSettings> buildModeSettings() {
        Map<String, NetworkAssignment.ModeSettings> modeSettings = new HashMap<>();
        for (ModeConfigPanel mcp : modeConfigPanels.values()) {
            // Types other than INCREMENTAL keep a single step that loads 100 % of demand at once.
            double[] incs = {1.0};
            if (mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.INCREMENTAL) {
                try {
                    String[] parts = mcp.incrementsField.getText().split(",");
                    incs = new double[parts.length];
                    double sum = 0;
                    for (int i = 0; i < parts.length; i++) {
                        // Entries are percentages, so "25, 25, 50" becomes the fractions 0.25,
                        // 0.25 and 0.50.
                        incs[i] = Double.parseDouble(parts[i].trim()) / 100.0;
                        sum += incs[i];
                    }
                    // The tolerance accepts sums from 99 % to 101 %, so "33, 33, 33" (0.99 in
                    // total) passes and no step is rescaled afterwards.
                    if (Math.abs(sum - 1.0) > 0.01) {
                        JOptionPane.showMessageDialog(this,
                                "Increment percentages must sum to 100% for mode '" + mcp.mode + "'.",
                                "Input Error", JOptionPane.ERROR_MESSAGE);
                        // One invalid mode makes the whole call return null, so the caller never
                        // gets a partial map.
                        return null;
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this,
                            "Invalid increment format for mode '" + mcp.mode + "'. Use comma-separated numbers (e.g., '25, 25, 50').",
                            "Input Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
            }
            modeSettings.put(mcp.mode, applyExtras(mcp, new NetworkAssignment.ModeSettings(
                    mcp.excludeBox.isSelected(),
                    (NetworkAssignment.AssignmentType) mcp.typeCombo.getSelectedItem(),
                    incs,
                    ((Number) mcp.msaIterSpinner.getValue()).intValue(),
                    ((Number) mcp.teleportSpeedSpinner.getValue()).doubleValue())));
        }
        return modeSettings;
    }

    /**
     * Carries the PCU value and loading order onto a settings object
     * (applied for every assignment type).
     */
    private static NetworkAssignment.ModeSettings applyExtras(ModeConfigPanel mcp, NetworkAssignment.ModeSettings ms) {
        // PCU and load order are copied for every assignment type, including excluded modes.
        ms.pcuValue = ((Number) mcp.pcuSpinner.getValue()).doubleValue();
        // This is set unconditionally, so every setting built here counts as having an explicit
        // PCU value.
        ms.pcuSet = true;
        ms.loadOrder = ((Number) mcp.orderSpinner.getValue()).intValue();
        return ms;
    }

    /**
     * True only when both maps hold the same modes and each pair agrees on the fields that matter
     * for its type. Increments are compared only for INCREMENTAL and iteration counts only for
     * MSA, so a stale value for another type does not count as a difference.
     */
    private static boolean sameSchedules(Map<String, NetworkAssignment.ModeSettings> a,
                                  Map<String, NetworkAssignment.ModeSettings> b) {
        if (!a.keySet().equals(b.keySet())) return false;
        for (String k : a.keySet()) {
            NetworkAssignment.ModeSettings x = a.get(k), y = b.get(k);
            if (x.exclude != y.exclude || x.type != y.type) return false;
            if (x.type == NetworkAssignment.AssignmentType.INCREMENTAL
                    && !Arrays.equals(x.increments, y.increments)) return false;
            if (x.type == NetworkAssignment.AssignmentType.MSA
                    && x.iterations() != y.iterations()) return false;
            // The doubles are compared exactly, so 1.0 and 1.0000001 count as different.
            if (x.pcu(false) != y.pcu(false)) return false;
            if (x.loadOrder != y.loadOrder) return false;
        }
        return true;
    }

    private static String escapeHtml(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped a
        // second time. Null gives an empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Turns routing fallbacks into plain language: how many trips were lost
     * and why, which IDs are worth inspecting, and whether a mode is starved
     * of network links.
     */
    private void showDemandWarnings(NetworkAssignment.DemandResult res) {
        int totalDropped = res.droppedByMode.values().stream().mapToInt(Integer::intValue).sum();
        // Nothing is shown when no trip was dropped or re-snapped. Degenerate trips or sparse
        // modes alone do not open the report.
        if (res.mismatchEnds == 0 && totalDropped == 0) return;

        // Without a network the count is 0, which turns off the sparse-mode check below and prints
        // "of 0 links" in the dropped-trip lines.
        int totalLinks = network != null ? network.getLinks().size() : 0;
        StringBuilder m = new StringBuilder(768);
        m.append("DEMAND GENERATION WARNINGS\n");
        m.append("==========================\n");
        if (totalDropped > 0) {
            m.append(String.format("%n%,d trips were dropped and are NOT in the demand matrix.%n", totalDropped));
            m.append("They are absent from every assignment total.\n\n");
            for (Map.Entry<String, Integer> e : res.droppedByMode.entrySet()) {
                int links = res.modeSupport.getOrDefault(e.getKey(), 0);
                m.append(String.format("  mode=%-12s trips=%,-10d %s%n",
                        e.getKey(), e.getValue(),
                        links == 0
                                ? "no link in the network allows this mode"
                                : String.format("only %,d of %,d links allow it, and none near these activities",
                                links, totalLinks)));
            }
        }
        if (res.mismatchEnds > 0) {
            m.append(String.format("%n%,d trip end(s) named a link that does not allow the requested mode;%n",
                    res.mismatchEnds));
            m.append(String.format("%,d were re-snapped to the nearest link that does. Those trips start or%n",
                    res.resnappedEnds));
            m.append("end somewhere other than the source specified.\n");
        }
        if (res.degenerateCount > 0) {
            m.append(String.format("%n%,d trip(s) resolved to the same link at both ends and were skipped%n",
                    res.degenerateCount));
            m.append("as zero-length.\n");
        }
        // A mode allowed on fewer than 1 % of the links piles all of its
        // demand onto the few links that carry it.
        for (Map.Entry<String, Integer> e : res.modeSupport.entrySet()) {
            int links = e.getValue();
            // The threshold is totalLinks / 100 but at least 1. With 250 links it is 2, so only
            // single-link modes are flagged. With fewer than 200 links the threshold stays at 1,
            // which no mode with links > 0 can fall below.
            if (totalLinks > 0 && links > 0 && links < Math.max(1, totalLinks / 100)) {
                m.append(String.format("%nMode '%s' is allowed on only %,d of %,d links. Demand for it will pile%n",
                        e.getKey(), links, totalLinks));
                m.append("onto those few links. Check the network's 'modes' tagging before trusting the result.\n");
            }
        }
        if (!res.fallbackSamples.isEmpty()) {
            // One example per distinct problem; the full affected population is
            // reachable through the demand table filter.
            m.append("\nAFFECTED TRIPS (one example per distinct mode / link combination)\n");
            for (String sample : res.fallbackSamples) {
                m.append("  ").append(sample).append('\n');
            }
            m.append("\nPaste a person or link id into the filter row of the demand table on tab 1,\n");
            m.append("or into the population editor, to inspect the affected trips.\n");
        }
        showReport("Demand Generation Warnings", m.toString());
    }

    // ==================================================================== //
    //  Convergence plot                                                    //
    // ==================================================================== //

    /**
     * Draws an {@link NetworkAssignment.ConvergenceStat} without third-party
     * charting dependencies.
     * <ul>
     *   <li>MSA: red = relative gap (%), blue = flow rerouted (%), both
     *       log-scaled over at most {@link #MAX_DECADES} decades. A falling
     *       gap line means "more iterations would help"; a flat one means
     *       "routing has converged". Zero has no place on a log axis and is
     *       drawn as the axis floor.</li>
     *   <li>INCREMENTAL: green bars = average cost per trip of each loading
     *       step, with the change against the first step labelled on its
     *       bar.</li>
     * </ul>
     */
    static class ConvergencePlotPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        private static final Color GAP_COLOR   = new Color(192, 57, 43);
        private static final Color SHIFT_COLOR = new Color(41, 128, 185);
        private static final Color BAR_COLOR   = new Color(39, 174, 96);

        /** Deepest span of the log axis, in decades. */
        private static final double MAX_DECADES = 4.0;
        /** Top value of the axis when there is no positive value to scale by. */
        private static final double ZERO_SERIES_TOP = 1.0;

        private final NetworkAssignment.ConvergenceStat stat;

        ConvergencePlotPanel(NetworkAssignment.ConvergenceStat stat) {
            this.stat = stat;
            setPreferredSize(new Dimension(560, 240));
            setBorder(BorderFactory.createTitledBorder(title(stat)));
            setToolTipText(stat.type == NetworkAssignment.AssignmentType.MSA
                    ? "<html>Relative gap per MSA iteration on a log axis.<br>"
                    + "A line still falling steeply at the right edge means more iterations would help.</html>"
                    : "<html>Average route cost paid by each slice of demand,<br>"
                    + "under the congestion the earlier slices created.</html>");
        }

        /** Whether the stat holds anything worth drawing (avoids empty boxes). */
        static boolean hasPlottableData(NetworkAssignment.ConvergenceStat stat) {
            for (int i = 0; i < stat.steps(); i++) {
                if (stat.type == NetworkAssignment.AssignmentType.MSA) {
                    if (!Double.isNaN(stat.relativeGap(i))) return true;
                } else {
                    if (stat.avgCostPerTrip(i) > 0) return true;
                }
            }
            return false;
        }

        static String title(NetworkAssignment.ConvergenceStat stat) {
            return stat.type == NetworkAssignment.AssignmentType.MSA
                    ? "Mode '" + stat.mode + "' \u2014 MSA convergence"
                    : "Mode '" + stat.mode + "' \u2014 incremental loading cost";
        }

        /** Maps a value onto [0,1], 0 = top of axis, on a log scale. */
        static double logFraction(double v, double lo, double hi) {
            // A NaN, zero or negative value maps to 1.0, the bottom of the axis. The negated
            // comparison also catches NaN bounds and bounds where hi <= lo.
            if (!(hi > lo) || !(v > 0)) return 1.0;
            // A value below lo is clamped to the floor. For example, with lo = 0.01, hi = 10 and v
            // = 0.1 the result is (1 - (-1)) / (1 - (-2)) = 2/3 of the height down from the top.
            double f = (Math.log10(hi) - Math.log10(Math.max(v, lo)))
                    / (Math.log10(hi) - Math.log10(lo));
            return Math.max(0.0, Math.min(1.0, f));
        }

        /**
         * Log-axis bounds for the given values: top = next power of ten at or
         * above the largest positive value, floor = power of ten below the
         * smallest (so every point sits inside the frame), capped to
         * {@link #MAX_DECADES} decades. Null when there are no positive values.
         */
        static double[] logBounds(double[] values) {
            double max = 0, min = Double.MAX_VALUE;
            for (double v : values) {
                if (Double.isNaN(v) || v <= 0) continue;
                max = Math.max(max, v);
                min = Math.min(min, v);
            }
            if (max <= 0) return null;
            // Values 0.0042 to 0.37 give hi = 1 and lo = 0.001. A value of 37 gives hi = 100, and
            // the cap below then raises lo to 0.01.
            double hi = Math.pow(10, Math.ceil(Math.log10(max)));
            double lo = min == Double.MAX_VALUE ? hi / 10.0 : Math.pow(10, Math.floor(Math.log10(min)));
            lo = Math.max(lo, hi / Math.pow(10, MAX_DECADES));
            // A single value that is an exact power of ten, such as 10, makes hi equal lo. This
            // line forces one decade (lo = 1) so logFraction never divides by zero.
            if (!(lo < hi)) lo = hi / 10.0;
            return new double[]{lo, hi};
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color fg = UIManager.getColor("Label.foreground");
            if (fg == null) fg = getForeground();
            if (fg == null) fg = Color.DARK_GRAY;
            // The translucent versions of the label colour keep the grid and axes readable on both
            // light and dark look-and-feels.
            Color grid = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 45);
            Color axis = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 140);

            int leftPad = 62, rightPad = 14, topPad = 30, bottomPad = 34;
            int w = getWidth() - leftPad - rightPad;
            int h = getHeight() - topPad - bottomPad;
            // A panel too small for the padding draws nothing instead of a collapsed frame.
            if (w <= 20 || h <= 20) return;
            g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));

            if (stat.type == NetworkAssignment.AssignmentType.MSA) {
                paintMsa(g2, leftPad, topPad, w, h, fg, grid, axis);
            } else {
                paintIncremental(g2, leftPad, topPad, w, h, fg, grid, axis);
            }
        }

        private void paintMsa(Graphics2D g2, int x0, int y0, int w, int h,
                              Color fg, Color grid, Color axis) {
            int n = stat.steps();
            double[] gaps = new double[n], shifts = new double[n];
            int first = -1, last = -1;
            for (int i = 0; i < n; i++) {
                // A NaN gap stays NaN after scaling, and that NaN marks an iteration with no data.
                gaps[i] = stat.relativeGap(i) * 100.0;
                shifts[i] = stat.flowShiftShare(i) * 100.0;
                if (!Double.isNaN(gaps[i])) {
                    if (first < 0) first = i;
                    last = i;
                }
            }
            // Gaps and shifts are scaled together so both series share one axis.
            double[] all = new double[n * 2];
            System.arraycopy(gaps, 0, all, 0, n);
            System.arraycopy(shifts, 0, all, n, n);
            if (first < 0) {
                drawCentered(g2, fg, "no iterations to plot", x0, y0, w, h);
                return;
            }
            // Real data keeps its true log-range; an all-zero series gets a
            // fixed scale below ZERO_SERIES_TOP.
            double[] bounds = logBounds(all);
            double hi, lo;
            if (bounds == null) {
                hi = ZERO_SERIES_TOP;
                lo = hi / Math.pow(10, MAX_DECADES);
            } else {
                lo = bounds[0];
                hi = bounds[1];
            }

            // A zero value has no place on a log axis: it sits on the floor
            // and is annotated rather than being drawn at the cap.
            int zeroFrom = -1;
            for (int i = first; i <= last; i++) {
                if (!Double.isNaN(gaps[i]) && gaps[i] <= 0) {
                    zeroFrom = i;
                    break;
                }
            }
            boolean zeroFloor = zeroFrom >= 0;
            // One extra decade below the real minimum gives the "0 %" floor its own gridline,
            // separate from the smallest non-zero value.
            if (zeroFloor && bounds != null) lo = bounds[0] / 10.0;

            // Y gridlines at each power of ten, labelled as percent.
            for (double v = hi; v >= lo * 0.999; v /= 10.0) {
                int y = y0 + (int) (logFraction(v, lo, hi) * h);
                g2.setColor(grid);
                g2.drawLine(x0, y, x0 + w, y);
                g2.setColor(axis);
                // Only the lowest line is relabelled "0 %", and only when some gap reached zero.
                boolean isFloor = zeroFloor && v <= lo * 1.0001;
                g2.drawString(isFloor ? "0 %" : formatPercent(v), 6, y + 4);
            }
            g2.setColor(axis);
            g2.drawLine(x0, y0, x0, y0 + h);
            g2.drawLine(x0, y0 + h, x0 + w, y0 + h);

            drawSeries(g2, gaps, first, last, lo, hi, x0, y0, w, h, GAP_COLOR, true);
            drawSeries(g2, shifts, first, last, lo, hi, x0, y0, w, h, SHIFT_COLOR, false);

            if (zeroFloor) {
                g2.setColor(fg);
                // The note shows "throughout" only if the very first plotted gap is already zero.
                // Iterations are numbered from 1 for display.
                String note = zeroFrom == first
                        ? "relative gap is 0 % throughout \u2014 exact user equilibrium"
                        : "relative gap reaches 0 % at iteration " + (zeroFrom + 1);
                g2.drawString(note, x0 + 6, y0 + 29);
            }

            // X axis: first and last populated iteration.
            g2.setColor(axis);
            g2.drawString("iteration " + (first + 1), x0, y0 + h + 14);
            String lastLabel = "iteration " + (last + 1);
            g2.drawString(lastLabel, x0 + w - g2.getFontMetrics().stringWidth(lastLabel), y0 + h + 14);

            legend(g2, x0 + w, y0 + 13, fg);
        }

        /** Draws one series; NaN entries break the line, zeros pin to the floor. */
        private void drawSeries(Graphics2D g2, double[] values, int first, int last,
                                double lo, double hi, int x0, int y0, int w, int h,
                                Color color, boolean thick) {
            // A span of at least 1 avoids a division by zero when only one iteration holds data.
            int span = Math.max(1, last - first);
            g2.setColor(color);
            g2.setStroke(new BasicStroke(thick ? 2f : 1.4f));
            int px = -1, py = -1;
            for (int i = first; i <= last; i++) {
                double v = values[i];
                // Resetting px starts a new line segment after a gap in the data, instead of
                // bridging it.
                if (Double.isNaN(v)) { px = -1; continue; }
                if (v <= 0) v = lo;             // plots at the floor
                int x = x0 + (int) ((double) (i - first) / span * w);
                int y = y0 + (int) (logFraction(v, lo, hi) * h);
                if (px >= 0) g2.drawLine(px, py, x, y);
                px = x;
                py = y;
            }
            // Only the last drawn point gets a dot, marking where the series ends.
            if (px >= 0) g2.fillOval(px - 3, py - 3, 6, 6);   // mark the latest value
            // The stroke is reset so later axis and text drawing are not thickened.
            g2.setStroke(new BasicStroke(1f));
        }

        private void legend(Graphics2D g2, int rightEdge, int y, Color fg) {
            FontMetrics fm = g2.getFontMetrics();
            String a = "relative gap", b = "flow rerouted";
            // The width is the swatch plus gap (13), the first label, spacing (14), the second
            // swatch (9), a gap (4) and the second label. It is used to right-align the legend
            // against rightEdge.
            int width = 13 + fm.stringWidth(a) + 14 + 9 + 4 + fm.stringWidth(b);
            int x = rightEdge - width - 6;
            g2.setColor(GAP_COLOR);
            g2.fillRect(x, y - 8, 9, 9);
            g2.setColor(fg);
            g2.drawString(a, x + 13, y);
            int shift = x + 13 + fm.stringWidth(a) + 14;
            g2.setColor(SHIFT_COLOR);
            g2.fillRect(shift, y - 8, 9, 9);
            g2.setColor(fg);
            g2.drawString(b, shift + 13, y);
        }

        private void paintIncremental(Graphics2D g2, int x0, int y0, int w, int h,
                                      Color fg, Color grid, Color axis) {
            int n = stat.steps();
            double max = 0;
            int shown = 0;
            for (int i = 0; i < n; i++) {
                double v = stat.avgCostPerTrip(i);
                if (!Double.isNaN(v)) { max = Math.max(max, v); shown++; }
            }
            // All-NaN data, or costs that are all zero, would make top zero and the bar heights
            // undefined.
            if (shown == 0 || max <= 0) {
                drawCentered(g2, fg, "no loading steps to plot", x0, y0, w, h);
                return;
            }
            // 15 % of headroom above the tallest bar leaves room for its delta label.
            double top = max * 1.15;

            // Horizontal gridlines at five levels (25 % steps).
            for (int t = 0; t <= 4; t++) {
                double v = top * t / 4.0;
                int y = y0 + h - (int) (v / top * h);
                g2.setColor(grid);
                g2.drawLine(x0, y, x0 + w, y);
                g2.setColor(axis);
                g2.drawString(String.format("%.0f", v), 6, y + 4);
            }
            g2.setColor(axis);
            g2.drawLine(x0, y0, x0, y0 + h);
            g2.drawLine(x0, y0 + h, x0 + w, y0 + h);

            // Slots are at least 6 px wide, so many steps can run past the right edge instead of
            // shrinking to nothing.
            int slot = Math.max(6, w / Math.max(1, shown));
            int barW = Math.max(4, (int) (slot * 0.6));
            double first = Double.NaN;
            int idx = 0;
            for (int i = 0; i < n; i++) {
                double v = stat.avgCostPerTrip(i);
                if (Double.isNaN(v)) continue;
                if (Double.isNaN(first)) first = v;
                int barH = (int) (v / top * h);
                // idx counts only drawn bars, so NaN steps leave no holes, while labels still show
                // the real step number i + 1.
                int x = x0 + idx * slot + (slot - barW) / 2;
                g2.setColor(BAR_COLOR);
                g2.fillRect(x, y0 + h - barH, barW, barH);

                g2.setColor(axis);
                String label = String.valueOf(i + 1);
                g2.drawString(label, x + barW / 2 - g2.getFontMetrics().stringWidth(label) / 2,
                        y0 + h + 14);
                // The change is measured against the first non-NaN bar. With a first bar of 20 and
                // v = 25 the label reads "+25%". A first cost of zero suppresses all labels.
                if (idx > 0 && first > 0) {
                    String delta = String.format("%+.0f%%", (v / first - 1.0) * 100.0);
                    g2.setColor(fg);
                    g2.drawString(delta, x + barW / 2 - g2.getFontMetrics().stringWidth(delta) / 2,
                            y0 + h - barH - 4);
                }
                idx++;
            }

            g2.setColor(axis);
            g2.drawString("avg cost per trip", x0 + 6, y0 + 13);
        }

        private void drawCentered(Graphics2D g2, Color fg, String msg,
                                  int x0, int y0, int w, int h) {
            g2.setColor(fg);
            g2.drawString(msg, x0 + w / 2 - g2.getFontMetrics().stringWidth(msg) / 2, y0 + h / 2);
        }

        /** Percent label with enough decimals to be distinct from its neighbours. */
        static String formatPercent(double v) {
            if (v >= 1.0) return String.format("%.0f %%", v);
            // The number of decimals follows the magnitude: 0.01 gives 2 decimals ("0.01 %") and
            // 0.001 gives 3. The count is kept between 1 and 6.
            int decimals = (int) Math.min(6, Math.max(1, Math.ceil(-Math.log10(v))));
            return String.format("%." + decimals + "f %%", v);
        }
    }

    /**
     * Vertical stack that scrolls when content is taller than the viewport,
     * fills the viewport width, and lets each child keep its preferred
     * height. Children added via {@link #add(Component)} are left-aligned.
     */
    private static class ScrollableStack extends JPanel implements Scrollable {
        private static final long serialVersionUID = 1L;

        ScrollableStack() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }

        @Override
        public Component add(Component c) {
            // BoxLayout misplaces children whose X alignments differ, so every child is forced to
            // the left.
            if (c instanceof JComponent jc) jc.setAlignmentX(Component.LEFT_ALIGNMENT);
            return super.add(c);
        }

        /**
         * Caps each child at its preferred height so BoxLayout stacks
         * sections instead of sharing the viewport height out, while the
         * width may still stretch.
         */
        @Override
        public void doLayout() {
            for (Component c : getComponents()) {
                if (c instanceof JComponent jc) {
                    Dimension pref = jc.getPreferredSize();
                    // Without this cap, BoxLayout would stretch children to share out extra
                    // height.
                    jc.setMaximumSize(new Dimension(Integer.MAX_VALUE, pref.height));
                }
            }
            super.doLayout();
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 64;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The stack keeps its own height, so the scroll pane shows a vertical bar when the
            // content is taller.
            return false;   // -> vertical scrolling when the stack is taller
        }
    }

    /**
     * Keeps a single shared filter row directly below the column names of the
     * demand table. Both sit in the scroll pane's column header, so the table
     * scrolls underneath them together.
     * <p>Built through {@link MStudioTableUtils#rebuildFilterPanel}, which
     * fills {@code demandColumnFilters}.</p>
     */
    private void installDemandFilterRow(JScrollPane scrollPane) {
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
        filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

        DocumentListener listener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateDemandFilter(); }
            public void removeUpdate(DocumentEvent e) { updateDemandFilter(); }
            public void changedUpdate(DocumentEvent e) { updateDemandFilter(); }
        };
        MStudioTableUtils.rebuildFilterPanel(filterPanel, demandTable, tableModel, demandColumnFilters, listener);

        JPanel header = new JPanel(new BorderLayout());
        JTableHeader th = demandTable.getTableHeader();
        // The table header is moved into the combined header panel; the check covers a table that
        // has none.
        if (th != null) header.add(th, BorderLayout.NORTH);
        header.add(filterPanel, BorderLayout.SOUTH);

        // Putting both rows in the column header keeps them fixed while the rows scroll
        // horizontally in step with them.
        scrollPane.setColumnHeaderView(header);

        // Align the filter fields with the table columns after layout.
        SwingUtilities.invokeLater(() -> syncDemandFilterWidths());
    }
}
