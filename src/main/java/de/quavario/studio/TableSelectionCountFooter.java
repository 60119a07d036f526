package de.quavario.studio;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableModel;

/**
 * Overview footer for a table, drawn in a strip at the bottom of the table's
 * scroll pane: on the left {@code 1,200 of 50,000 rows} (or {@code 50,000 rows}
 * when unfiltered), then {@code 350 selected} with a selection-colour swatch,
 * and — when the table has a row-pinning control — {@code 12 pinned} with a
 * swatch in the pinned-row colour. Tables without such a control show no
 * pinned count.
 *
 * <p>The strip is implemented as a <em>wrapping border</em> installed on the
 * table's enclosing {@link JScrollPane} (see {@link FooterBorder}); it paints
 * inside the scroll pane's border insets, so it never covers the viewport,
 * the scrollbars or any corner component.
 *
 * <p>Counts update from model/selection/sorter events, plus a short recount
 * after the table is painted.
 *
 * <p>Install with {@link #install(JTable)}; the install is idempotent per
 * table.
 */
public final class TableSelectionCountFooter {

    /** Client property on the {@link JTable} that holds the install (idempotence). */
    static final String CLIENT_KEY = "mstudio.selectionCountFooter";

    /**
     * Delay before the paint-triggered recount; several paints inside this window share one
     * recount.
     */
    private static final int PAINT_RECOUNT_DELAY_MS = 200;

    private final JTable table;

    /** The scroll pane whose bottom inset carries the strip; {@code null} when detached. */
    private JScrollPane scrollPane;

    private TableModel hookedModel;
    private ListSelectionModel hookedSelection;
    private RowSorter<?> hookedSorter;

    /** The four counted values at the last refresh; the strip repaints when they change. */
    record Counts(int shown, int total, int selected, int pinned) {
        /** {@code true} when a filter/sorter narrows the view below the model's rows. */
        boolean isFiltered() {
            return shown != total;
        }

        /** {@code true} when the table has a pin control at all. */
        boolean hasPins() {
            return pinned >= 0;
        }
    }

    /**
     * Starts with pinned -1 so the first refresh always differs and repaints when a pin control or
     * any rows exist.
     */
    private Counts counts = new Counts(0, 0, 0, -1);

    /** Cached pinned count; {@code -1} = no pin control. */
    private int pinnedCache = -1;

    /** Set on model events; the pinned scan runs again at the next refresh. */
    private boolean pinnedDirty = true;

    /** Coalesces bursts of listener events into one refresh. */
    private boolean refreshQueued;

    /**
     * One-shot recount, started from {@link #tablePainted(JTable)} whenever
     * the table is painted. It catches changes that fired none of the
     * listened events. A repaint burst costs at most one recount, since the
     * timer is only started when it is not already running.
     */
    private final Timer paintRecount;

    /**
     * A model change can alter checked cells, so the pinned scan is marked stale before the queued
     * refresh.
     */
    private final TableModelListener modelListener = e -> {
        pinnedDirty = true;
        queueRefresh();
    };

    private final ListSelectionListener selectionListener = e -> queueRefresh();

    private final RowSorterListener sorterListener = e -> queueRefresh();

    /** Re-wraps when the scroll pane's border is replaced. */
    private final PropertyChangeListener borderListener = e -> {
        // Skips the event caused by installing our own FooterBorder, which would otherwise
        // re-enter wrapBorder endlessly.
        if (!(e.getNewValue() instanceof FooterBorder)) {
            wrapBorder();
        }
    };

    private TableSelectionCountFooter(JTable table) {
        this.table = table;
        // The timer marks pins dirty too, since the paint recount exists for changes that fired no
        // model event.
        paintRecount = new Timer(PAINT_RECOUNT_DELAY_MS, e -> {
            pinnedDirty = true;
            refresh();
        });
        // One-shot: a new paint restarts it only after it has fired.
        paintRecount.setRepeats(false);
    }

    /**
     * Installs a strip on {@code table} (idempotent: a second call returns the
     * existing footer). The footer re-attaches whenever the table is placed
     * in a scroll pane.
     *
     * @param table the table to decorate; no-op for {@code null}
     * @return the table's footer, or {@code null} for {@code null} table
     */
    public static TableSelectionCountFooter install(JTable table) {
        if (table == null) {
            return null;
        }
        // Returning the stored footer keeps a second install from adding a second set of listeners
        // and a nested border.
        Object existing = table.getClientProperty(CLIENT_KEY);
        if (existing instanceof TableSelectionCountFooter f) {
            return f;
        }
        TableSelectionCountFooter footer = new TableSelectionCountFooter(table);
        table.putClientProperty(CLIENT_KEY, footer);

        // Always follow the table's current model, selection model and sorter.
        footer.rehookTable();
        // A replaced model needs a fresh pinned scan even if rehookTable sees the same instance.
        table.addPropertyChangeListener("model", e -> {
            footer.pinnedDirty = true;
            footer.rehookTable();
        });
        table.addPropertyChangeListener("selectionModel", e -> footer.rehookTable());
        table.addPropertyChangeListener("rowSorter", e -> footer.rehookTable());

        // Re-attach whenever the table's hierarchy changes.
        table.addHierarchyListener(e -> {
            // Runs on every hierarchy event, so attach must stay cheap and idempotent.
            footer.attach();
        });
        footer.attach();

        // Counts synchronously so text() is correct right after install, before the queued refresh
        // runs.
        footer.refresh();
        return footer;
    }

    /** The footer installed on {@code table}, or {@code null} when there is none. */
    public static TableSelectionCountFooter of(JTable table) {
        Object f = table == null ? null : table.getClientProperty(CLIENT_KEY);
        return f instanceof TableSelectionCountFooter tf ? tf : null;
    }

    /**
     * Called when {@code table} has been painted: starts the footer's one-shot
     * recount unless it is already pending. No-op for tables without a footer.
     */
    static void tablePainted(JTable table) {
        TableSelectionCountFooter footer = of(table);
        if (footer != null && !footer.paintRecount.isRunning()) {
            footer.paintRecount.start();
        }
    }

    /** Counted values of the last refresh. */
    Counts counts() {
        return counts;
    }

    /** The strip's plain text, e.g. {@code 1,200 of 50,000 rows · 350 selected}. */
    public String text() {
        return describe(counts);
    }

    /** The scroll pane carrying the strip, or {@code null} when detached. */
    JScrollPane scrollPane() {
        return scrollPane;
    }

    /** Renders {@code c} as the strip text. */
    static String describe(Counts c) {
        StringBuilder sb = new StringBuilder();
        sb.append(rowsPart(c)).append(" · ").append(fmt(c.selected())).append(" selected");
        if (c.hasPins()) {
            sb.append(" · ").append(fmt(c.pinned())).append(" pinned");
        }
        return sb.toString();
    }

    private static String rowsPart(Counts c) {
        // The noun follows the total, not the shown count: 1 of 1 row, 1 of 5 rows.
        String noun = c.total() == 1 ? " row" : " rows";
        return c.isFiltered()
            ? fmt(c.shown()) + " of " + fmt(c.total()) + noun
            : fmt(c.total()) + noun;
    }

    /** {@code 50000} → {@code 50,000}. */
    private static String fmt(int n) {
        // Fixed to English so the grouping separator is always a comma, e.g. 1200 becomes 1,200,
        // whatever the default locale.
        return String.format(Locale.ENGLISH, "%,d", n);
    }

    /** Recounts now and repaints the strip when anything changed. */
    public void refresh() {
        // Cleared first so events fired during the recount can queue another refresh.
        refreshQueued = false;
        Counts now = computeCounts();
        // Counts is a record, so equals compares all four values; unchanged counts cause no
        // repaint.
        if (!now.equals(counts)) {
            counts = now;
            repaintStrip();
        }
    }

    private void queueRefresh() {
        // Collapses a burst of events before the queued refresh runs into one refresh.
        if (refreshQueued) {
            return;
        }
        refreshQueued = true;
        SwingUtilities.invokeLater(this::refresh);
    }

    /** Reads the four live values from the table and its model. */
    private Counts computeCounts() {
        TableModel model = table.getModel();
        int total = model == null ? 0 : model.getRowCount();
        // Row count after the sorter's filter; it differs from the model total only when rows are
        // filtered out.
        int shown = table.getRowCount();
        int selected = table.getSelectedRowCount();
        // The pinned scan walks every row, so it runs only after a model change or a paint
        // recount, not on selection changes.
        if (pinnedDirty) {
            pinnedCache = countPinned(model);
            pinnedDirty = false;
        }
        return new Counts(shown, total, selected, pinnedCache);
    }

    /**
     * The pin count: checked rows of a {@link MStudioTableUtils.SelectableTableModel},
     * or the checked rows of the first <em>unnamed</em> {@link Boolean}
     * column — {@code -1} when the model has neither.
     */
    static int countPinned(TableModel model) {
        if (model == null) {
            return -1;
        }
        try {
            // A SelectableTableModel wins over any Boolean column.
            if (model instanceof MStudioTableUtils.SelectableTableModel selectable) {
                int pinned = 0;
                for (int row = 0; row < model.getRowCount(); row++) {
                    if (selectable.isRowChecked(row)) {
                        pinned++;
                    }
                }
                return pinned;
            }
            // Only an unnamed Boolean column counts, so named Boolean data columns are not taken
            // as pins; the first match is used.
            for (int col = 0; col < model.getColumnCount(); col++) {
                String name = model.getColumnName(col);
                if ((name == null || name.isEmpty())
                    && model.getColumnClass(col) == Boolean.class) {
                    return MStudioTableUtils.countCheckedRows(model, col);
                }
            }
        } catch (RuntimeException ignored) {
            // exotic models: degrade to no pinned segment
        }
        return -1;
    }

    /** Attaches listeners to the table's current model, selection model and sorter. */
    private void rehookTable() {
        // Compared by identity, so rehooking the same objects adds no duplicate listener.
        if (hookedModel != table.getModel()) {
            if (hookedModel != null) {
                hookedModel.removeTableModelListener(modelListener);
            }
            hookedModel = table.getModel();
            if (hookedModel != null) {
                hookedModel.addTableModelListener(modelListener);
            }
            pinnedDirty = true;
        }
        if (hookedSelection != table.getSelectionModel()) {
            if (hookedSelection != null) {
                hookedSelection.removeListSelectionListener(selectionListener);
            }
            hookedSelection = table.getSelectionModel();
            if (hookedSelection != null) {
                hookedSelection.addListSelectionListener(selectionListener);
            }
        }
        if (hookedSorter != table.getRowSorter()) {
            if (hookedSorter != null) {
                hookedSorter.removeRowSorterListener(sorterListener);
            }
            hookedSorter = table.getRowSorter();
            if (hookedSorter != null) {
                hookedSorter.addRowSorterListener(sorterListener);
            }
        }
        // A new model, selection model or sorter can change every count.
        queueRefresh();
    }

    /**
     * Finds the table's enclosing scroll pane (viewport direct child) and
     * installs the strip border. Detaches from a previous scroll pane when the
     * table was re-hosted. Safe to call repeatedly and at any hierarchy state.
     */
    private void attach() {
        JScrollPane now = enclosingScrollPane();
        // Same host: only re-wrap if someone replaced the border without a property event reaching
        // us.
        if (now == scrollPane) {
            if (now != null && !(now.getBorder() instanceof FooterBorder)) {
                wrapBorder(); // border was replaced since
            }
            return;
        }
        // Re-host: give the previous scroll pane its own border back.
        if (scrollPane != null) {
            scrollPane.removePropertyChangeListener("border", borderListener);
            // Restores the original only when the border is still this footer's; a border set by
            // others is left alone.
            if (scrollPane.getBorder() instanceof FooterBorder fb && fb.owner == this) {
                scrollPane.setBorder(fb.original());
            }
        }
        // Set before wrapBorder, which reads this field.
        scrollPane = now;
        if (scrollPane != null) {
            wrapBorder();
            // Listener added after wrapping, so our own setBorder does not reach it.
            scrollPane.addPropertyChangeListener("border", borderListener);
        }
    }

    /** The {@link JScrollPane} whose viewport directly holds {@code table}, or {@code null}. */
    private JScrollPane enclosingScrollPane() {
        // Requires the table to be the viewport's view; a table in a row or column header viewport
        // gets no strip.
        if (table.getParent() instanceof JViewport viewport
            && viewport.getView() == table
            && viewport.getParent() instanceof JScrollPane sp
            && sp.getViewport() == viewport) {
            return sp;
        }
        return null;
    }

    /** Wraps the scroll pane's current border in a fresh {@link FooterBorder}. */
    private void wrapBorder() {
        if (scrollPane == null) {
            return;
        }
        Border current = scrollPane.getBorder();
        // Avoids nesting a second strip around an existing one.
        if (current instanceof FooterBorder) {
            return;
        }
        scrollPane.setBorder(new FooterBorder(current, this));
    }

    /**
     * Repaints only the band at the scroll pane's bottom border; the viewport
     * above is left untouched.
     */
    private void repaintStrip() {
        if (scrollPane == null) {
            return;
        }
        Insets in = scrollPane.getInsets();
        int h = scrollPane.getHeight();
        int stripHeight = stripHeight(scrollPane);
        // Covers the bottom inset band, which includes the strip height; the y is clamped at 0 for
        // a pane not yet laid out.
        scrollPane.repaint(0, Math.max(0, h - in.bottom),
            scrollPane.getWidth(), stripHeight + in.bottom);
    }

    /** The strip font: the painted component's own font, one point smaller (at least 9 pt). */
    private static Font stripFont(Component c) {
        Font base = c.getFont() != null ? c.getFont() : UIManager.getFont("Label.font");
        if (base == null) {
            base = new Font("SansSerif", Font.PLAIN, 12);
        }
        // One point smaller but never below 9 pt: a 12 pt base gives 11 pt, a 9 pt base stays at 9
        // pt.
        return base.deriveFont(Math.max(9f, base.getSize2D() - 1f));
    }

    /** The strip height for a component: one text line plus a small margin. */
    private static int stripHeight(Component c) {
        // With a 15 px line height the strip is 21 px.
        return c.getFontMetrics(stripFont(c)).getHeight() + 6;
    }

    /**
     * Compound border: the footer's own {@link StripBorder} <em>outside</em>
     * (its bottom inset is the strip's height, and the strip paints in that
     * inset), the original scroll-pane border <em>inside</em>.
     */
    static final class FooterBorder extends CompoundBorder implements UIResource {
        final TableSelectionCountFooter owner;

        FooterBorder(Border original, TableSelectionCountFooter owner) {
            // The strip is the outside border, so its inset is the pane's outermost bottom band
            // and the original border sits above it.
            super(new StripBorder(owner), original);
            this.owner = owner;
        }

        Border original() {
            return getInsideBorder();
        }
    }

    /** The strip itself: paints into the host's bottom inset band. */
    private static final class StripBorder extends AbstractBorder {
        private final TableSelectionCountFooter owner;

        StripBorder(TableSelectionCountFooter owner) {
            this.owner = owner;
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // Only a bottom inset; the strip adds height below the original border and nothing at
            // the sides.
            insets.set(0, 0, stripHeight(c), 0);
            return insets;
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Paints only on a scroll pane whose viewport shows this footer's table.
            if (!(c instanceof JScrollPane sp)
                || sp.getViewport() == null
                || sp.getViewport().getView() != owner.table) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

                int stripH = stripHeight(c);
                // Paints in the last stripH pixels of the border area, which is the StripBorder's
                // bottom inset.
                int top = y + height - stripH;
                // Background of the parent, or of the scroll pane itself.
                Color bg = c.getParent() != null ? c.getParent().getBackground() : c.getBackground();
                if (bg != null) {
                    g2.setColor(bg);
                    g2.fillRect(x, top, width, stripH);
                }

                Font font = stripFont(c);
                g2.setFont(font);
                FontMetrics fm = g2.getFontMetrics();
                // Centres the line in the strip, with the baseline one pixel lower.
                int baseline = top + (stripH - fm.getHeight()) / 2 + fm.getAscent() + 1;
                Color muted = UIManager.getColor("Label.disabledForeground");
                if (muted == null) {
                    muted = Color.GRAY;
                }
                Color strong = owner.table.getForeground();

                // Paints the last refreshed counts; painting never recounts.
                Counts cts = owner.counts;
                int cx = x + 8;
                cx = drawNumberAndLabel(g2, fm, cx, baseline,
                    rowsNumber(cts), rowsLabel(cts), strong, muted);
                cx += 14;
                cx = drawSwatch(g2, fm, cx, baseline, owner.table.getSelectionBackground());
                cx = drawNumberAndLabel(g2, fm, cx, baseline,
                    fmt(cts.selected()), " selected", strong, muted);
                if (cts.hasPins()) {
                    cx += 14;
                    cx = drawSwatch(g2, fm, cx, baseline, MStudioTableUtils.PINNED_ROW_COLOR);
                    drawNumberAndLabel(g2, fm, cx, baseline,
                        fmt(cts.pinned()), " pinned", strong, muted);
                }
            } finally {
                g2.dispose();
            }
        }

        /** The number of the rows segment: shown rows when filtered, else the model's. */
        private static String rowsNumber(Counts c) {
            return c.isFiltered() ? fmt(c.shown()) : fmt(c.total());
        }

        /** The muted remainder of the rows segment: {@code rows} or {@code of 50,000 rows}. */
        private static String rowsLabel(Counts c) {
            String noun = c.total() == 1 ? " row" : " rows";
            return c.isFiltered()
                ? " of " + fmt(c.total()) + noun
                : noun;
        }

        /** Draws {@code big} in the strong colour, then {@code small} muted; returns the x after the pair. */
        private static int drawNumberAndLabel(Graphics2D g2, FontMetrics fm, int x, int baseline,
                                              String big, String small, Color strong, Color muted) {
            g2.setColor(strong);
            g2.drawString(big, x, baseline);
            x += fm.stringWidth(big);
            g2.setColor(muted);
            g2.drawString(small, x, baseline);
            return x + fm.stringWidth(small);
        }

        /** One swatch (rounded square in the given fill); returns the x after it. */
        private static int drawSwatch(Graphics2D g2, FontMetrics fm, int x, int baseline, Color fill) {
            // Swatch at least 8 px, sitting on the baseline.
            int size = Math.max(8, fm.getAscent() - 3);
            int top = baseline - size;
            g2.setColor(Objects.requireNonNullElse(fill, Color.LIGHT_GRAY));
            g2.fillRoundRect(x, top, size, size, 3, 3);
            g2.setColor(new Color(0, 0, 0, 70));
            g2.drawRoundRect(x, top, size, size, 3, 3);
            return x + size + 5;
        }
    }
}
