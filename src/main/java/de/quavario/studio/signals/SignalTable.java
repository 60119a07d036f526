package de.quavario.studio.signals;

import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.studio.MStudioTableUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/** A generic table over a fixed column set of one {@link SignalSystem} entity, with column filters, the field calculator for editable columns,
 *  pinning of rows, a bulk-value context menu item and caller-supplied buttons and menu items. It owns no data: rows come from a {@code Supplier},
 *  mutations are the caller's {@code setter} functions, and changes are reported through callbacks. All cell reads and writes stay in model order;
 *  the view-row indirection of sorting and filtering is converted at the selection boundary.
 *
 *  @param <R> the row type. */
public class SignalTable<R> extends JPanel {

    private static final long serialVersionUID = 1L;

    /** One table column: getter, type and (optional) setter; a <code>null</code> setter makes the column read-only. */
    public record Column<R>(String name, Class<?> type, Function<R, Object> getter, BiConsumer<R, Object> setter) {
        public static <R> Column<R> readOnly(String name, Class<?> type, Function<R, Object> getter) {
            return new Column<>(name, type, getter, null);
        }
    }

    private final Supplier<List<R>> rowSource;
    private final List<Column<R>> columns;
    private final boolean pinnable;
    private final List<R> rows = new ArrayList<>();
    /** Rows are pinned by the <em>identity</em> of their pin key, never by table position, so pins survive re-sorting and refreshes. */
    private final Set<Object> pinned = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Function<R, Object> pinKey;

    final Model model = new Model();
    final JTable table;
    private final TableRowSorter<Model> sorter;
    private final List<JTextField> filters = new ArrayList<>();
    private final JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(0);
    private final List<Consumer<JPopupMenu>> menuContributors = new ArrayList<>();
    /** Fired after the pinned set changes — not fired for edits of other cells. */
    Runnable onPinsChanged = () -> {};
    /** Edit lifecycle hooks, run once per edit (not per cell of a bulk set). */
    Runnable beforeEdit = () -> {};
    Runnable afterEdit = () -> {};

    private final boolean hasEditableColumn;
    private JButton selectPinned;
    private boolean pinnedButtonPlaced;
    /** true while the bulk-value menu item writes several cells — per-cell undo hooks get suppressed. */
    private boolean inBulk;
    /** Within one global bulk edit only the first cell runs beforeEdit; the flag is reset on the next pass of the event queue. */
    private boolean recordedForThisBurst;

    SignalTable(Supplier<List<R>> rowSource, List<Column<R>> columns, boolean pinnable, Function<R, Object> pinKey) {
        super(new BorderLayout(5, 5));
        this.rowSource = rowSource;
        this.columns = columns;
        this.pinnable = pinnable;
        // Without a key function the row object itself is the pin key.
        this.pinKey = pinKey != null ? pinKey : r -> r;

        table = new JTable(model);
        sorter = new TableRowSorter<>(model);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setCellSelectionEnabled(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setRowSorter(sorter);

        if (pinnable) MStudioTableUtils.applyPinHeaderRenderer(table, 0, "Pinned");

        // Plain text-field editors for numeric columns.
        table.setDefaultEditor(Integer.class, new DefaultCellEditor(new JTextField()));
        table.setDefaultEditor(Double.class, new DefaultCellEditor(new JTextField()));

        MStudioTableUtils.applySelectionRenderers(table);
        MStudioTableUtils.setupSelectionClearOnEscape(table);
        MStudioTableUtils.setupImmediateCheckboxEdit(table);
        MStudioTableUtils.setupColumnWidthMenu(table);

        javax.swing.JPanel filterPanel = new javax.swing.JPanel();
        filterPanel.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.GRAY));
        DocumentListener listener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateFilter(); }
            public void removeUpdate(DocumentEvent e) { updateFilter(); }
            public void changedUpdate(DocumentEvent e) { updateFilter(); }
        };

        MStudioTableUtils.rebuildFilterPanel(filterPanel, table, model, filters, listener);

        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(null);
        MStudioTableUtils.installFilterHeader(scroll, table, filterPanel, filters);

        table.getColumnModel().addColumnModelListener(new javax.swing.event.TableColumnModelListener() {
            public void columnMarginChanged(javax.swing.event.ChangeEvent e) {
                MStudioTableUtils.syncFilterWidths(table, filters);
            }
            public void columnAdded(javax.swing.event.TableColumnModelEvent e) {}
            public void columnRemoved(javax.swing.event.TableColumnModelEvent e) {}
            public void columnMoved(javax.swing.event.TableColumnModelEvent e) {}
            public void columnSelectionChanged(javax.swing.event.ListSelectionEvent e) {}
        });
        add(scroll, BorderLayout.CENTER);

        hasEditableColumn = columns.stream().anyMatch(c -> c.setter() != null);
        // Editable grids get a field calculator; pinnable grids get "Select pinned".
        if (hasEditableColumn) buttonPanel.add(MStudioTableUtils.createFieldCalculatorButton(table));
        if (pinnable) {
            selectPinned = MStudioTableUtils.createSelectPinnedButton();
            MStudioTableUtils.bindSelectPinnedButton(selectPinned, table);
            buttonPanel.add(selectPinned);
        }
        add(buttonPanel, BorderLayout.SOUTH);

        installContextMenu();
        refresh();

        // Size columns once to their header titles; the pin column stays narrow.
        FontMetrics fm = table.getTableHeader().getFontMetrics(table.getTableHeader().getFont());
        for (int i = 0; i < table.getColumnCount(); i++) {
            // The pin column stays 40 pixels wide; other columns get at least 90 pixels, or the
            // header text width plus 34 for padding and the sort arrow.
            int width = i == 0 && pinnable ? 40 : Math.max(90, fm.stringWidth(model.getColumnName(i)) + 34);
            table.getColumnModel().getColumn(i).setPreferredWidth(width);
        }
        MStudioTableUtils.trackInitialColumnWidths(table);
    }

    /** The end nodes of a system's signalized links, comma separated, in signal order and without duplicates. */
    static String endNodesOf(de.quavario.simInfra.signals.SignalSystem system, Network network) {
        // Missing system or network yields an empty list rather than an error.
        if (system == null || network == null) return "";
        java.util.Set<String> nodes = new java.util.LinkedHashSet<>();
        for (de.quavario.simInfra.signals.Signal signal : system.getSignals().values()) {
            Link link = network.getLinks().get(signal.getLinkId());
            // Signals on links the network lacks are skipped; the LinkedHashSet drops repeated
            // nodes while keeping first-seen order.
            if (link != null) nodes.add(link.getToNode().getId().toString());
        }
        return String.join(", ", nodes);
    }

    /** Adds an action button below the grid; buttons land before the field calculator and "Select pinned" buttons. */
    void addButton(JButton button) {
        // Counts the trailing shared buttons that must stay last: "Select pinned" only while it
        // still sits at the end (before addShowOnMapButton moved it), plus the field calculator
        // when any column is editable. Example: both present and unmoved with 4 components gives
        // shared 2, so the new button goes in at index 2.
        int shared = (selectPinned != null && selectPinned.getParent() == buttonPanel && !pinnedButtonPlaced ? 1 : 0)
                + (hasEditableColumn ? 1 : 0);
        // Math.max guards against a negative index when fewer components exist than the shared
        // count.
        buttonPanel.add(button, Math.max(0, buttonPanel.getComponentCount() - shared));
    }

    /** Adds a "Show on map" button directly left of "Select pinned" in the grid's own button row. */
    void addShowOnMapButton(JButton button) {
        addButton(button);
        if (selectPinned == null) return;
        // Removing first and re-adding after the button keeps exactly one "Select pinned" in the
        // panel; the flag then tells addButton it no longer sits at the end.
        buttonPanel.remove(selectPinned);
        int at = java.util.Arrays.asList(buttonPanel.getComponents()).indexOf(button) + 1;
        buttonPanel.add(selectPinned, at);
        pinnedButtonPlaced = true;
    }

    /** Wraps a grid panel with an HTML explainer above it. */
    static javax.swing.JComponent explained(String html, javax.swing.JComponent table) {
        JPanel p = new JPanel(new BorderLayout(4, 4));
        // Lays the text out against the parent's width so wrapped lines get their full height.
        JEditorPane text = new JEditorPane("text/html", "<html><body>" + html + "</body></html>") {
            private static final long serialVersionUID = 1L;
            @Override
            public Dimension getPreferredSize() {
                java.awt.Container parent = getParent();
                // The available width is the parent's width minus its insets; with no parent or no
                // width yet, the default size is used so layout still works before the first pass.
                int width = parent == null ? 0 : parent.getWidth() - parent.getInsets().left - parent.getInsets().right;
                if (width <= 0) return super.getPreferredSize();
                // Sizing to the known width with an unbounded height lets the HTML view wrap and
                // report the height it really needs.
                setSize(width, Short.MAX_VALUE);
                return new Dimension(width, super.getPreferredSize().height);
            }
        };
        text.setEditable(false);
        text.setFocusable(false);
        text.setOpaque(false);
        text.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        text.setFont(javax.swing.UIManager.getFont("Label.font"));
        text.setForeground(new Color(0x66, 0x66, 0x66));
        text.setBorder(BorderFactory.createEmptyBorder(4, 6, 2, 6));
        text.setMinimumSize(new Dimension(0, 0));
        p.add(text, BorderLayout.NORTH);
        p.add(table, BorderLayout.CENTER);
        return p;
    }

    /** Adds menu items appended to the context menu after the standard ones. */
    void addMenuContributor(Consumer<JPopupMenu> contributor) {
        menuContributors.add(contributor);
    }

    /** Reloads the rows, keeping the pins of rows still present and the row and column selection. */
    void refresh() {
        // A running edit is cancelled, not committed, so a stale editor value is never written
        // into a row list that is about to be replaced.
        if (table.isEditing()) table.getCellEditor().cancelCellEditing();
        Set<Object> selected = Collections.newSetFromMap(new IdentityHashMap<>());
        // The selection is remembered by pin-key identity, since view indices become meaningless
        // once rows are reloaded and re-sorted.
        for (R r : selectedRows()) selected.add(pinKey.apply(r));
        int[] selectedColumns = table.getSelectedColumns();
        rows.clear();
        rows.addAll(rowSource.get());
        Set<Object> present = Collections.newSetFromMap(new IdentityHashMap<>());
        for (R r : rows) present.add(pinKey.apply(r));
        // Pins of rows that vanished are dropped, so the pin set never holds keys without a row.
        pinned.retainAll(present);
        model.fireTableDataChanged();
        if (!selected.isEmpty()) {
            for (int m = 0; m < rows.size(); m++) {
                if (selected.contains(pinKey.apply(rows.get(m)))) {
                    int view = table.convertRowIndexToView(m);
                    // A negative view index means the row is hidden by the current filter, so it
                    // stays unselected.
                    if (view >= 0) table.addRowSelectionInterval(view, view);
                }
            }
            // Column indices past the current column count are skipped in case the column set
            // shrank.
            for (int c : selectedColumns) if (c < table.getColumnCount()) table.addColumnSelectionInterval(c, c);
        }
    }

    /** All rows, in model order. */
    List<R> rows() {
        return rows;
    }

    /** The selected rows of the table (in model order). */
    List<R> selectedRows() {
        List<R> result = new ArrayList<>();
        for (int viewRow : table.getSelectedRows()) {
            int m = table.convertRowIndexToModel(viewRow);
            if (m >= 0 && m < rows.size()) result.add(rows.get(m));
        }
        return result;
    }

    /** The pinned rows, in model order. */
    List<R> pinnedRows() {
        List<R> result = new ArrayList<>();
        for (R r : rows) if (pinned.contains(pinKey.apply(r))) result.add(r);
        return result;
    }

    /* ------------------------------------------------------------------ */
    /* Pins                                                               */
    /* ------------------------------------------------------------------ */

    /** Replaces the pin set; keys without a matching row are ignored. */
    void setPinnedKeys(Collection<?> keys) {
        pinned.clear();
        Set<Object> wanted = Collections.newSetFromMap(new IdentityHashMap<>());
        wanted.addAll(keys);
        for (R r : rows) {
            // Matching is by identity: a key that is only equal, not the same object, pins
            // nothing.
            if (wanted.contains(pinKey.apply(r))) pinned.add(pinKey.apply(r));
        }
        model.fireTableDataChanged();
    }

    /** Adds the given rows to the pin set. */
    void pin(List<R> toPin) {
        for (R r : toPin) pinned.add(pinKey.apply(r));
        // Only a repaint follows, and onPinsChanged is not fired here; callers must report the
        // change themselves.
        table.repaint();
    }

    /** Selects (and scrolls to) all rows matching the predicate, clearing everything first and resetting the filters. Returns the match count. */
    int selectMatching(Predicate<R> which) {
        // Filters are cleared first so every matching row has a view index; a row hidden by a
        // filter could not be selected.
        for (JTextField f : filters) f.setText(""); // also clears the row filter via updateFilter()

        table.clearSelection();
        int first = -1;
        int count = 0;
        for (int m = 0; m < rows.size(); m++) {
            if (which.test(rows.get(m))) {
                int view = table.convertRowIndexToView(m);
                if (view >= 0) {
                    table.addRowSelectionInterval(view, view);
                    // Keeps the smallest view index so scrolling lands on the topmost match,
                    // whatever model order gave.
                    if (first < 0 || view < first) first = view;
                    count++;
                }
            }
        }
        if (count > 0) {
            // Select all columns of the matched rows.
            table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
            final int f = first;
            // Scrolling is deferred until the selection and filter changes have been laid out, so
            // the cell rectangle is current.
            SwingUtilities.invokeLater(() -> table.scrollRectToVisible(table.getCellRect(f, 0, true)));
        }

        return count;
    }

    /* ------------------------------------------------------------------ */
    /* Filter                                                             */
    /* ------------------------------------------------------------------ */

    private void updateFilter() {
        List<RowFilter<Object, Object>> rf = new ArrayList<>();
        for (int i = 0; i < filters.size(); i++) {
            String text = filters.get(i).getText();
            if (text == null || text.isBlank()) {
                continue;
            }
            // Filter field i sits over view column i, so it is mapped to its model column.
            int modelColumn = table.convertColumnIndexToModel(i);
            RowFilter<Object, Object> f = MStudioTableUtils.buildColumnFilter(text, modelColumn, model.getColumnClass(modelColumn));
            // A null filter means the text could not be turned into a filter and is ignored rather
            // than hiding all rows.
            if (f != null) rf.add(f);
        }
        // All non-empty column filters must match at once; with none, the filter is removed so
        // every row shows.
        sorter.setRowFilter(rf.isEmpty() ? null : RowFilter.andFilter(rf));
    }

    /* ------------------------------------------------------------------ */
    /* Context menu                                                       */
    /* ------------------------------------------------------------------ */

    private void installContextMenu() {
        table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                maybeShow(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybeShow(e);
            }

            private void maybeShow(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());
                // A right click on an unselected row selects just that row, so the menu acts on
                // what was clicked; on a selected row the whole selection is kept.
                if (row >= 0 && !table.isRowSelected(row)) table.setRowSelectionInterval(row, row);
                // No menu is shown when the click hit no row and nothing is selected.
                if (table.getSelectedRowCount() == 0) return;
                JPopupMenu popup = new JPopupMenu();
                // The clicked view column, for menu items that act on it.
                popup.putClientProperty("clickedColumn", col);
                MStudioTableUtils.addStandardContextMenuItems(popup, table);

                // The bulk item is offered only on an editable data cell (not the pin column) with
                // more than one selected row.
                if (col >= 0 && row >= 0 && table.isCellEditable(row, col) && table.getSelectedRowCount() > 1
                        && !(pinnable && table.convertColumnIndexToModel(col) == 0)) {
                    popup.add(new JSeparator());
                    JMenuItem bulk = new JMenuItem("Set value for " + table.getSelectedRowCount() + " selected rows...");
                    bulk.addActionListener(ae -> {
                        String value = JOptionPane.showInputDialog(SignalTable.this,
                                "New value for '" + table.getColumnName(col) + "':");
                        // A null value means the dialog was cancelled; no hooks run then.
                        if (value == null) return;
                        // The clicked column is a view index; it must be converted before writing,
                        // since the user may have reordered columns.
                        int modelCol = table.convertColumnIndexToModel(col);
                        int[] viewRows = table.getSelectedRows();
                        beforeEdit.run();
                        // Set before the loop so setValueAt-style hooks stay quiet; the finally
                        // clears it even when a setter throws something other than
                        // IllegalArgumentException, otherwise every later edit would skip its undo
                        // hooks.
                        inBulk = true;
                        try {
                            for (int v : viewRows) {
                                // Each selected view row is converted to its model row here,
                                // because model.write works in model order and sorting or
                                // filtering makes view and model indices differ.
                                model.write(value, table.convertRowIndexToModel(v), modelCol);
                            }
                        } finally {
                            inBulk = false;
                        }
                        afterEdit.run();
                    });
                    popup.add(bulk);
                }

                if (!menuContributors.isEmpty()) {
                    popup.add(new JSeparator());
                    for (Consumer<JPopupMenu> c : menuContributors) c.accept(popup);
                }
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    /* ------------------------------------------------------------------ */
    /* Table model                                                        */
    /* ------------------------------------------------------------------ */

    final class Model extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {

        private static final long serialVersionUID = 1L;

        /** > 0 while a bulk selection change is in progress; onPinsChanged fires once at its end. */
        private int bulkPinChanges;

        private int offset() {
            return pinnable ? 1 : 0;
        }

        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.size() + offset();
        }

        @Override
        public String getColumnName(int c) {
            if (pinnable && c == 0) return "";
            // With a pin column every view of the columns list is shifted by one, so model column
            // c maps to columns[c - 1].
            return columns.get(c - offset()).name();
        }

        @Override
        public Class<?> getColumnClass(int c) {
            if (pinnable && c == 0) return Boolean.class;
            return columns.get(c - offset()).type();
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            if (pinnable && c == 0) return true;
            return columns.get(c - offset()).setter() != null;
        }

        @Override
        public Object getValueAt(int r, int c) {
            if (r < 0 || r >= rows.size()) return null;
            if (pinnable && c == 0) {
                return pinned.contains(pinKey.apply(rows.get(r)));
            }
            return columns.get(c - offset()).getter().apply(rows.get(r));
        }

        @Override
        public void setValueAt(Object value, int r, int c) {
            if (pinnable && c == 0) {
                setRowChecked(r, Boolean.TRUE.equals(value));
                // A single pin toggle reports at once; within a bulk selection change the report
                // waits for its end.
                if (bulkPinChanges == 0) onPinsChanged.run();
                return;
            }
            // Edits that leave the value unchanged return before the undo hooks, so no empty undo
            // step is recorded.
            if (MStudioTableUtils.isUnchangedEdit(this, value, r, c)) return;
            // The undo hook runs once per user edit; during a global bulk edit only the first cell
            // of the burst records it, and inside the menu's bulk set the caller already ran it
            // before the loop.
            if (!inBulk && !(MStudioTableUtils.isGlobalBulkEdit && recordedForThisBurst)) {
                beforeEdit.run();
                if (MStudioTableUtils.isGlobalBulkEdit) {
                    recordedForThisBurst = true;
                    // The burst flag clears on the next event-queue pass, so all cells a global
                    // bulk edit writes in the current event share the one beforeEdit.
                    SwingUtilities.invokeLater(() -> recordedForThisBurst = false);
                }
            }
            write(value, r, c);
            // Inside the bulk menu loop afterEdit is deferred; the menu action runs it once after
            // the last cell.
            if (!inBulk) afterEdit.run();
        }

        /** Writes a cell without firing the undo hooks — {@link #setValueAt} and callers setting several cells around one beforeEdit use this.
         *  Values a setter rejects with an IllegalArgumentException are reported with a message. */
        void write(Object value, int r, int c) {
            if (r < 0 || r >= rows.size()) return;
            if (pinnable && c == 0) return;
            Column<R> column = columns.get(c - offset());
            if (column.setter() == null) return;
            try {
                column.setter().accept(rows.get(r), value);
            } catch (IllegalArgumentException ex) {
                // A rejected value leaves the row as the setter left it; the row is still
                // repainted below.
                JOptionPane.showMessageDialog(SignalTable.this, ex.getMessage(), "Value not accepted", JOptionPane.WARNING_MESSAGE);
            }
            fireTableRowsUpdated(r, r);
        }

        /* ---------- SelectableTableModel (pin column) ---------- */

        @Override
        public void beginBulkSelectionChange() {
            bulkPinChanges++;
        }

        @Override
        public void endBulkSelectionChange() {
            // Guarded against unbalanced end calls: the counter never drops below zero, and
            // onPinsChanged fires once when the outermost bulk change ends.
            if (bulkPinChanges > 0 && --bulkPinChanges == 0) onPinsChanged.run();
        }

        @Override
        public boolean isRowChecked(int modelRow) {
            return pinnable && modelRow >= 0 && modelRow < rows.size() && pinned.contains(pinKey.apply(rows.get(modelRow)));
        }

        @Override
        public void setRowChecked(int modelRow, boolean checked) {
            if (!pinnable || modelRow < 0 || modelRow >= rows.size()) return;
            Object key = pinKey.apply(rows.get(modelRow));
            if (checked) pinned.add(key);
            else pinned.remove(key);
            fireTableRowsUpdated(modelRow, modelRow);
        }
    }
}
