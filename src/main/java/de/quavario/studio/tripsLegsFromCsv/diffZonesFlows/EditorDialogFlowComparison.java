package de.quavario.studio.tripsLegsFromCsv.diffZonesFlows;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager.DiffFlow;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager.DiffZone;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

/**
 * Window listing the differences (B &minus; A) of a flow comparison. Two result
 * tables - <em>OD Flow Differences</em> and <em>Zone Differences</em> - are shown as
 * inner tabs (placed under one layer tab per comparison, in layers-panel order, when
 * several comparisons have data), each with its own column filter row, a context
 * menu and "Show on Map".
 */
public class EditorDialogFlowComparison extends JFrame {

    private static final long serialVersionUID = 1L;

    private final QuavaRioPanel panel;
    private FlowComparisonManager comparison;
    /** Inner tabs (flows / zones) - reused across the layer tabs. */
    private JTabbedPane innerTabs;
    /** One tab per comparison with data, in layers-panel order; null with at most one such comparison. */
    private JTabbedPane layerTabs;
    private JPanel centerHolder;
    /** Comparisons with data in tab order (same order as {@link #layerTabs}). */
    private final List<FlowComparisonManager> tabLayers = new ArrayList<>();

    private JTable flowsTable;
    private FlowsTableModel flowsTableModel;
    private TableRowSorter<FlowsTableModel> flowsSorter;
    private List<JTextField> flowFilters;

    private JTable zonesTable;
    private ZonesTableModel zonesTableModel;
    private TableRowSorter<ZonesTableModel> zonesSorter;
    private List<JTextField> zoneFilters;

    private JLabel sourcesLabel;

    /** Flows / zones marked for "Show on Map" (checkbox in the tables). */
    private final Set<DiffFlow> pinnedFlows =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<DiffZone> pinnedZones =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** @param comparison the comparison initially shown (its tab is preselected); may be null. */
    public EditorDialogFlowComparison(JFrame parent, QuavaRioPanel panel, FlowComparisonManager comparison) {
        // Pins compare by object identity, so two equal-looking rows from different comparisons
        // never count as the same pin. Setting a new comparison always clears them.
        super("Flow & Zone Differences");
        this.panel = panel;
        this.comparison = comparison;
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(1150, 720);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // --- info header: the two sources (updated on every tab switch) ---
        sourcesLabel = new JLabel();
        JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)));
        infoPanel.add(sourcesLabel, BorderLayout.CENTER);
        add(infoPanel, BorderLayout.NORTH);

        // --- inner tabs: OD flow differences / zone differences ---
        innerTabs = new JTabbedPane();
        innerTabs.addTab("OD Flow Differences", createFlowsPanel());
        innerTabs.addTab("Zone Differences", createZonesPanel());

        // --- center: layer tabs hosting the inner tabs; a single comparison
        //     shows the inner tabs directly ---
        centerHolder = new JPanel(new BorderLayout());
        centerHolder.add(installLayerTabs(), BorderLayout.CENTER);
        add(centerHolder, BorderLayout.CENTER);

        // --- footer: close ---
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        bottomPanel.add(closeButton);
        add(bottomPanel, BorderLayout.SOUTH);

        // map pins live only as long as the window
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                pinnedFlows.clear();
                pinnedZones.clear();
                flowsTableModel.fireTableDataChanged();
                zonesTableModel.fireTableDataChanged();
            }
        });

        UIUtils.addCloseOnWShortcut(this);

        // sync the filter row widths once the tables are laid out
        SwingUtilities.invokeLater(() -> {
            MStudioTableUtils.syncFilterWidths(flowsTable, flowFilters);
            MStudioTableUtils.syncFilterWidths(zonesTable, zoneFilters);
        });
    }

    /** The comparison currently shown (follows the selected layer tab; may be null). */
    public FlowComparisonManager shownComparison() {
        return comparison;
    }

    // ------------------------------------------------------------------
    // Layer tabs (one tab per loaded comparison, layers-panel order)
    // ------------------------------------------------------------------

    /**
     * Rebuilds the layer tabs from the comparisons that have data. With at most one
     * such comparison the inner tabs are returned directly; otherwise each comparison
     * gets a tab, the inner tabs sit under the selected one and the other tabs hold
     * empty placeholders.
     */
    private Component installLayerTabs() {
        layerTabs = null;
        tabLayers.clear();
        // Only comparisons that report data get a tab. The order follows the layers panel, and
        // tabLayers keeps the same indices as layerTabs.
        for (FlowComparisonManager layer : Layer.inTabOrder(panel.getFlowComparisonLayers())) {
            if (layer.hasData()) {
                tabLayers.add(layer);
            }
        }
        // With no comparison that has data, the inner tabs are still returned. They keep whatever
        // rows they had, or stay empty if the window was opened with a null comparison.
        if (tabLayers.size() <= 1) {
            if (!tabLayers.isEmpty()) {
                setShownComparison(tabLayers.get(0));
            }
            return innerTabs;
        }
        JTabbedPane tabs = new JTabbedPane();
        layerTabs = tabs;
        for (FlowComparisonManager layer : tabLayers) {
            layerTabs.addTab(layer.getName(), new JPanel());
        }
        // indexOf gives -1 when the current comparison is null or has no tab, so the first tab is
        // used instead.
        int shown = Math.max(0, tabLayers.indexOf(comparison));
        layerTabs.setSelectedIndex(shown);
        // A Swing component can have only one parent. That is why innerTabs sits under the
        // selected tab while every other tab holds an empty placeholder panel.
        layerTabs.setComponentAt(shown, innerTabs);
        setShownComparison(tabLayers.get(shown));
        // the window always shows the inner tabs under the currently selected tab
        layerTabs.addChangeListener(e -> {
            // A pane replaced by a later rebuild no longer drives the window.
            if (tabs != layerTabs) {
                return;
            }
            int sel = layerTabs.getSelectedIndex();
            // Guards against transient selections such as -1 while tabs are being removed or
            // rebuilt.
            if (sel < 0 || sel >= tabLayers.size()) {
                return;
            }
            // Any tab still hosting innerTabs gets a fresh placeholder before innerTabs is put
            // under the newly selected tab, so no tab is left without content.
            for (int i = 0; i < layerTabs.getTabCount(); i++) {
                if (i != sel && layerTabs.getComponentAt(i) == innerTabs) {
                    layerTabs.setComponentAt(i, new JPanel());
                }
            }
            layerTabs.setComponentAt(sel, innerTabs);
            setShownComparison(tabLayers.get(sel));
        });
        return layerTabs;
    }

    /** Points the window at the given comparison: tables, pins and info header follow. */
    private void setShownComparison(FlowComparisonManager shown) {
        // A null comparison leaves the window, pins and tables unchanged.
        if (shown == null) {
            return;
        }
        comparison = shown;
        // Pins belong to one comparison. The rows of the next comparison are different objects, so
        // old pins would never match and are dropped.
        pinnedFlows.clear();
        pinnedZones.clear();
        // The rows are copied, so the table model holds its own list rather than the comparison's.
        flowsTableModel.setRows(new ArrayList<>(shown.getFlows()));
        zonesTableModel.setRows(new ArrayList<>(shown.getZones()));
        updateSourcesLabel();
    }

    /** Shows {@code wanted} in the window (selects its tab; rebuilds the tabs first if it is not listed yet). */
    public void showComparison(FlowComparisonManager wanted) {
        // Returns early for the comparison already shown. Callers such as setSelected rely on this
        // to keep the current tables and only change the pins.
        if (wanted == null || wanted == comparison) {
            return;
        }
        // A comparison not yet listed, for example one that just got data, triggers a rebuild of
        // the tabs. If it still has no tab afterwards, nothing is shown.
        if (!tabLayers.contains(wanted)) {
            refreshFromModel();
        }
        int idx = tabLayers.indexOf(wanted);
        if (idx < 0) {
            return;
        }
        if (layerTabs != null) {
            // Selecting the tab fires the change listener, which already points the window at this
            // comparison. The explicit call that follows repeats it, which is harmless because the
            // comparison is the same.
            layerTabs.setSelectedIndex(idx);
            setShownComparison(wanted);
        } else {
            setShownComparison(wanted);
        }
    }

    /**
     * Shows the comparison owning the given zones and flows, pins those of them that
     * belong to it, sorts the pinned rows to the top and switches to the matching
     * inner tab.
     *
     * @param zones pinned zones (zones tab), or null
     * @param flows pinned relations (flows tab), or null
     */
    public void setSelected(Collection<DiffZone> zones, Collection<DiffFlow> flows) {
        boolean hasZones = zones != null && !zones.isEmpty();
        boolean hasFlows = flows != null && !flows.isEmpty();
        if (!hasZones && !hasFlows) {
            return;
        }
        // select the owning comparison's tab
        FlowComparisonManager owner = null;
        if (hasZones) {
            // The owner comes from the first zone, or else from the first flow. When the
            // collections mix comparisons, only items of that owner get pinned below.
            owner = zones.iterator().next().owner();
        }
        if (owner == null && hasFlows) {
            owner = flows.iterator().next().owner();
        }
        showComparison(owner);

        // Both pin sets are reset even when only one collection is given, so earlier pins in the
        // other tab disappear.
        pinnedZones.clear();
        pinnedFlows.clear();
        if (hasFlows) {
            for (DiffFlow f : flows) {
                // Only items of the comparison now shown are pinned. This is checked after
                // showComparison has switched the window.
                if (f.owner() == comparison) {
                    pinnedFlows.add(f);
                }
            }
            // Boolean sorts false before true, so a descending sort on the pin column puts pinned
            // rows on top.
            flowsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
            flowsSorter.sort();
            flowsTableModel.fireTableDataChanged();
            // When both zones and flows are given, the zones tab is selected last and ends up
            // visible.
            innerTabs.setSelectedIndex(0);
        }
        if (hasZones) {
            for (DiffZone z : zones) {
                if (z.owner() == comparison) {
                    pinnedZones.add(z);
                }
            }
            zonesSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
            zonesSorter.sort();
            zonesTableModel.fireTableDataChanged();
            innerTabs.setSelectedIndex(1);
        }
    }

    /** Zones ticked in the current window. */
    public Set<DiffZone> pinnedZones() {
        // Returns a copy. Changing it does not touch the window's pins.
        return new HashSet<>(pinnedZones);
    }

    /**
     * Rebuilds the layer tabs from the panel's comparison layers, keeping the shown
     * comparison if its layer still exists.
     */
    public void refreshFromModel() {
        // The lookup by layer id keeps the same comparison shown after its layer object was
        // replaced. If the layer is gone, the previous reference is kept, and installLayerTabs
        // falls back to the first tab.
        FlowComparisonManager stillThere = panel.getFlowComparisonLayerById(
                comparison == null ? null : comparison.getLayerId());
        if (stillThere != null) {
            comparison = stillThere;
        }
        // The old layer tabs are discarded and rebuilt. innerTabs is moved into the new container.
        centerHolder.removeAll();
        centerHolder.add(installLayerTabs(), BorderLayout.CENTER);
        centerHolder.revalidate();
        centerHolder.repaint();
    }

    private void updateSourcesLabel() {
        if (comparison == null) {
            // A single space keeps the label's height when there is no comparison.
            sourcesLabel.setText(" ");
            return;
        }
        // The label renders HTML, so user-provided source names are escaped.
        StringBuilder sb = new StringBuilder("<html><b>B &minus; A</b> &nbsp; ");
        sb.append("A: ").append(escape(comparison.getLabelA()));
        sb.append(" &nbsp;&nbsp; B: ").append(escape(comparison.getLabelB()));
        String mismatch = comparison.getZoningMismatch();
        // A zoning mismatch is added as a warning line. When it is null, the line is left out.
        if (mismatch != null) {
            sb.append("<br><font color='#B45F00'><b>Careful:</b> ")
                    .append(escape(mismatch)).append("</font>");
        }
        sb.append("</html>");
        sourcesLabel.setText(sb.toString());
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        // "&" is replaced first; otherwise the "&" of the entities inserted afterwards would be
        // escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------
    // Inner tab: OD flow differences
    // ------------------------------------------------------------------

    private JPanel createFlowsPanel() {
        flowsTableModel = new FlowsTableModel(
                new ArrayList<>(comparison == null ? List.of() : comparison.getFlows()));
        flowsTable = new JTable(flowsTableModel);
        flowsSorter = new TableRowSorter<>(flowsTableModel);
        flowsTable.setRowSorter(flowsSorter);
        flowFilters = new ArrayList<>();

        JPanel panelWrap = buildTablePanel(flowsTable, flowsTableModel, flowFilters,
                () -> updateFilters(flowsTable, flowsTableModel, flowsSorter, flowFilters));

        JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(0);
        JButton showOnMap = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
        showOnMap.addActionListener(e -> showFlowsOnMap());
        JButton selectPinned = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinned, flowsTable);
        buttonPanel.add(showOnMap);
        buttonPanel.add(selectPinned);
        panelWrap.add(buttonPanel, BorderLayout.SOUTH);
        return panelWrap;
    }

    // ------------------------------------------------------------------
    // Inner tab: zone differences
    // ------------------------------------------------------------------

    private JPanel createZonesPanel() {
        zonesTableModel = new ZonesTableModel(
                new ArrayList<>(comparison == null ? List.of() : comparison.getZones()));
        zonesTable = new JTable(zonesTableModel);
        zonesSorter = new TableRowSorter<>(zonesTableModel);
        zonesTable.setRowSorter(zonesSorter);
        zoneFilters = new ArrayList<>();

        JPanel panelWrap = buildTablePanel(zonesTable, zonesTableModel, zoneFilters,
                () -> updateFilters(zonesTable, zonesTableModel, zonesSorter, zoneFilters));

        JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(0);
        JButton showOnMap = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
        showOnMap.addActionListener(e -> showZonesOnMap());
        JButton selectPinned = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinned, zonesTable);
        JButton showFlows = new ButtonUtils().createActionButtonWithIcon(
                "Show OD flows of this zone", "tripsCSV.svg", 24);
        showFlows.setToolTipText("Pins every relation into or out of the selected zone in the flows tab");
        showFlows.addActionListener(e -> showFlowsOfSelectedZone());
        buttonPanel.add(showOnMap);
        buttonPanel.add(selectPinned);
        buttonPanel.add(showFlows);
        panelWrap.add(buttonPanel, BorderLayout.SOUTH);
        return panelWrap;
    }

    /** Common table setup of both inner tabs: selection, renderers, filter row, menus. */
    private JPanel buildTablePanel(JTable table, AbstractTableModel model, List<JTextField> filters,
                                   Runnable onFilterChanged) {
        // With auto resize off, column widths stay as set, and the filter row can be kept aligned
        // with them.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Cell selection together with multi-interval selection lets users select and copy blocks
        // of cells.
        table.setCellSelectionEnabled(true);
        // Column 0 is the pin checkbox column in both table models.
        MStudioTableUtils.applyPinHeaderRenderer(table, 0, "Pinned");
        MStudioTableUtils.applySelectionRenderers(table);
        MStudioTableUtils.setupSelectionClearOnEscape(table);
        MStudioTableUtils.setupImmediateCheckboxEdit(table);
        MStudioTableUtils.setupCtrlFSearch(table);
        MStudioTableUtils.setupColumnFormatMenu(table, model.getColumnCount());
        addRightClickMenu(table);

        JPanel container = new JPanel(new BorderLayout(5, 5));
        JScrollPane scrollPane = new JScrollPane(table);
        container.add(scrollPane, BorderLayout.CENTER);

        JPanel filterPanel = new JPanel();
        filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        DocumentListener listener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { onFilterChanged.run(); }
            public void removeUpdate(DocumentEvent e) { onFilterChanged.run(); }
            public void changedUpdate(DocumentEvent e) { onFilterChanged.run(); }
        };
        // Each text change re-runs the filter at once, so typing filters live.
        MStudioTableUtils.rebuildFilterPanel(filterPanel, table, model, filters, listener);
        MStudioTableUtils.installFilterHeader(scrollPane, table, filterPanel, filters);

        // filter row follows column width changes
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            // Only width changes are followed. Adding, removing or moving columns does not resync
            // the filter row.
            public void columnMarginChanged(ChangeEvent e) { MStudioTableUtils.syncFilterWidths(table, filters); }
            public void columnAdded(TableColumnModelEvent e) {}
            public void columnRemoved(TableColumnModelEvent e) {}
            public void columnMoved(TableColumnModelEvent e) {}
            public void columnSelectionChanged(ListSelectionEvent e) {}
        });
        return container;
    }

    private void addRightClickMenu(JTable table) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isRightMouseButton(e)) return;
                // right click selects the addressed row
                int vRow = table.rowAtPoint(e.getPoint());
                if (vRow >= 0 && !table.isRowSelected(vRow)) {
                    table.setRowSelectionInterval(vRow, vRow);
                }
                // No menu is shown when the click is outside any row and nothing is selected.
                if (table.getSelectedRowCount() == 0) return;
                JPopupMenu popupMenu = new JPopupMenu();
                // The clicked column is passed on as a client property, so menu items can act on
                // that column.
                popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
                MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    /** Each row must match all active column filters. */
    @SuppressWarnings("unchecked")
    private void updateFilters(JTable table, AbstractTableModel model,
                               TableRowSorter<? extends AbstractTableModel> sorter,
                               List<JTextField> filters) {
        List<RowFilter<Object, Object>> active = new ArrayList<>();
        for (int i = 0; i < filters.size(); i++) {
            String text = filters.get(i).getText();
            // Empty or blank filter fields are ignored. A field whose text yields no filter is
            // skipped as well.
            if (text == null || text.trim().isEmpty()) continue;
            // Field i sits over view column i and filters the model column shown there; the column
            // class decides how its text is parsed.
            int c = table.convertColumnIndexToModel(i);
            RowFilter<Object, Object> f = MStudioTableUtils.buildColumnFilter(text, c, model.getColumnClass(c));
            if (f != null) active.add(f);
        }
        ((TableRowSorter<AbstractTableModel>) sorter).setRowFilter(
                active.isEmpty() ? null : RowFilter.andFilter(active));
    }

    // ------------------------------------------------------------------
    // Show on Map
    // ------------------------------------------------------------------

    /**
     * "Show on Map" pins (checkbox) the rows that are selected in the table, selects
     * all pinned flows on the map and zooms to the selected rows. Without a selection
     * the previously pinned flows are focused; with an empty pin set, nothing happens.
     */
    private void showFlowsOnMap() {
        List<DiffFlow> toFocus = new ArrayList<>();
        int[] rows = flowsTable.getSelectedRows();
        // Selected rows are converted from view to model indices, because sorting and filtering
        // reorder the view.
        if (rows.length > 0) {
            for (int r : rows) {
                DiffFlow f = flowsTableModel.rowAt(flowsTable.convertRowIndexToModel(r));
                if (f != null) {
                    pinnedFlows.add(f);
                    toFocus.add(f);
                }
            }
            flowsTableModel.fireTableDataChanged();
        } else {
            // Without a selection, all pinned flows are focused instead.
            toFocus.addAll(pinnedFlows);
        }
        if (toFocus.isEmpty()) {
            return;
        }
        // select the pinned flows on the map
        panel.getSelectionModel().clearSelection();
        for (DiffFlow f : pinnedFlows) {
            panel.getSelectionModel().addFlowDiffFlowToSelection(f);
        }
        panel.getSelectionModel().notifyListener();

        Envelope env = new Envelope();
        List<MStudioCoord> highlights = new ArrayList<>();
        for (DiffFlow f : toFocus) {
            // Both zone centers of each flow widen the envelope, so the zoom shows whole
            // relations.
            env.expandToInclude(f.from().center().getX(), f.from().center().getY());
            env.expandToInclude(f.to().center().getX(), f.to().center().getY());
            highlights.add(f.from().center());
            highlights.add(f.to().center());
        }
        zoomTo(env, highlights);
    }

    /** Same focus pipeline as {@link #showFlowsOnMap()} but for the zones tab. */
    private void showZonesOnMap() {
        List<DiffZone> toFocus = new ArrayList<>();
        int[] rows = zonesTable.getSelectedRows();
        if (rows.length > 0) {
            for (int r : rows) {
                DiffZone z = zonesTableModel.rowAt(zonesTable.convertRowIndexToModel(r));
                if (z != null) {
                    pinnedZones.add(z);
                    toFocus.add(z);
                }
            }
            zonesTableModel.fireTableDataChanged();
        } else {
            toFocus.addAll(pinnedZones);
        }
        if (toFocus.isEmpty()) {
            return;
        }
        // select the pinned zones on the map
        panel.getSelectionModel().clearSelection();
        for (DiffZone z : pinnedZones) {
            panel.getSelectionModel().addFlowDiffZoneToSelection(z);
        }
        panel.getSelectionModel().notifyListener();

        Envelope env = new Envelope();
        List<MStudioCoord> highlights = new ArrayList<>();
        for (DiffZone z : toFocus) {
            // Zones widen the envelope by their shape bounds rather than their center, so whole
            // zones stay in view.
            Rectangle2D b = z.shape().getBounds2D();
            env.expandToInclude(b.getMinX(), b.getMinY());
            env.expandToInclude(b.getMaxX(), b.getMaxY());
            highlights.add(z.center());
        }
        zoomTo(env, highlights);
    }

    /** Zooms the map to the envelope, highlights the given positions and raises the main window. */
    private void zoomTo(Envelope env, List<MStudioCoord> highlights) {
        // An envelope that was never expanded is null, and zooming to it is skipped.
        if (env.isNull()) {
            return;
        }
        panel.zoomToMatsimEnvelope(env);
        panel.playPositionHighlight(highlights);
        panel.repaint();
        // The main window is raised because this frame is a separate top-level window.
        Window mainWindow = SwingUtilities.getWindowAncestor(panel);
        if (mainWindow != null) {
            mainWindow.toFront();
            mainWindow.requestFocus();
        }
    }

    /**
     * Pins all flows of the selected zone in the flows tab (everything where the zone
     * appears as from or to) and switches to that tab.
     */
    private void showFlowsOfSelectedZone() {
        int[] rows = zonesTable.getSelectedRows();
        // Zero or several selected rows only show a warning. The existing pins stay untouched.
        if (rows.length != 1) {
            JOptionPane.showMessageDialog(this, "Please select exactly one zone.",
                    "Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        DiffZone zone = zonesTableModel.rowAt(zonesTable.convertRowIndexToModel(rows[0]));
        if (zone == null || comparison == null) {
            return;
        }
        // Existing flow pins are replaced, not extended.
        pinnedFlows.clear();
        for (DiffFlow f : comparison.getFlows()) {
            // Endpoints are compared by identity with the zone row, so only flows of this
            // comparison's zone objects match.
            if (f.from() == zone || f.to() == zone) {
                pinnedFlows.add(f);
            }
        }
        // Rows are not re-sorted here, so the pinned flows stay in the current sort order.
        flowsTableModel.fireTableDataChanged();
        innerTabs.setSelectedIndex(0);
    }

    // ------------------------------------------------------------------
    // Table models
    // ------------------------------------------------------------------

    /** OD-flow difference rows of the active comparison; first column = pinned checkbox. */
    private class FlowsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
        private static final long serialVersionUID = 1L;
        private static final String[] COLUMNS = {
                "", "From Zone", "To Zone", "A", "B", "Diff (B\u2212A)", "|Diff|", "Rel. Diff", "Status"};

        private List<DiffFlow> rows;

        FlowsTableModel(List<DiffFlow> rows) {
            this.rows = rows;
        }

        /** Replaces the backing rows and refreshes the table. */
        void setRows(List<DiffFlow> rows) {
            this.rows = rows;
            fireTableDataChanged();
        }

        DiffFlow rowAt(int modelRow) {
            // Out-of-range model rows give null rather than an exception. Callers skip such rows.
            return (modelRow >= 0 && modelRow < rows.size()) ? rows.get(modelRow) : null;
        }

        @Override public int getRowCount() { return rows.size(); }
        @Override public int getColumnCount() { return COLUMNS.length; }
        @Override public String getColumnName(int col) { return COLUMNS[col]; }

        @Override
        public Class<?> getColumnClass(int col) {
            switch (col) {
                // The Boolean class makes JTable draw and edit column 0 as a checkbox. The numeric
                // classes make the columns sort by value rather than as text.
                case 0: return Boolean.class;
                case 1: case 2: case 8: return String.class;
                case 7: return Double.class;
                default: return Integer.class;
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            DiffFlow f = rows.get(row);
            switch (col) {
                // The pin state is read from the pin set and is not stored in the row, so clearing
                // the set unchecks every row.
                case 0: return pinnedFlows.contains(f);
                case 1: return f.from().id();
                case 2: return f.to().id();
                case 3: return f.countA();
                case 4: return f.countB();
                case 5: return f.diff();
                case 6: return f.absDiff();
                case 7: return f.relDiff();
                default: return f.presence().toString();
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the pin checkbox can be edited.
            return col == 0;
        }

        @Override
        public void setValueAt(Object aValue, int row, int col) {
            if (col != 0) {
                return;
            }
            // Any value other than Boolean.TRUE unpins the row.
            setRowChecked(row, Boolean.TRUE.equals(aValue));
            fireTableRowsUpdated(row, row);
        }

        @Override
        public boolean isRowChecked(int modelRow) {
            return pinnedFlows.contains(rows.get(modelRow));
        }

        @Override
        public void setRowChecked(int modelRow, boolean checked) {
            DiffFlow f = rows.get(modelRow);
            if (checked) {
                pinnedFlows.add(f);
            } else {
                pinnedFlows.remove(f);
            }
        }
    }

    /** Zone difference rows of the active comparison; first column = pinned checkbox. */
    private class ZonesTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
        private static final long serialVersionUID = 1L;
        private static final String[] COLUMNS = {
                "", "Zone", "In A", "In B", "Out A", "Out B", "Diff In", "Diff Out", "Diff Total", "Rel. Diff", "Status"};

        private List<DiffZone> rows;

        ZonesTableModel(List<DiffZone> rows) {
            this.rows = rows;
        }

        /** Replaces the backing rows and refreshes the table. */
        void setRows(List<DiffZone> rows) {
            this.rows = rows;
            fireTableDataChanged();
        }

        DiffZone rowAt(int modelRow) {
            return (modelRow >= 0 && modelRow < rows.size()) ? rows.get(modelRow) : null;
        }

        @Override public int getRowCount() { return rows.size(); }
        @Override public int getColumnCount() { return COLUMNS.length; }
        @Override public String getColumnName(int col) { return COLUMNS[col]; }

        @Override
        public Class<?> getColumnClass(int col) {
            switch (col) {
                // Same column contract as the flows model: the Boolean column holds the checkbox,
                // String and Double columns are handled as such, and all others are integers.
                case 0: return Boolean.class;
                case 1: case 10: return String.class;
                case 9: return Double.class;
                default: return Integer.class;
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            DiffZone z = rows.get(row);
            switch (col) {
                // The pin state is read from the pin set, as in the flows model.
                case 0: return pinnedZones.contains(z);
                case 1: return z.id();
                case 2: return z.incomingCountA();
                case 3: return z.incomingCountB();
                case 4: return z.outgoingCountA();
                case 5: return z.outgoingCountB();
                case 6: return z.diffIncoming();
                case 7: return z.diffOutgoing();
                case 8: return z.diffTotal();
                case 9: return z.relDiffTotal();
                default: return z.presence().toString();
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return col == 0;
        }

        @Override
        public void setValueAt(Object aValue, int row, int col) {
            if (col != 0) {
                return;
            }
            // Any value other than Boolean.TRUE unpins the row.
            setRowChecked(row, Boolean.TRUE.equals(aValue));
            fireTableRowsUpdated(row, row);
        }

        @Override
        public boolean isRowChecked(int modelRow) {
            return pinnedZones.contains(rows.get(modelRow));
        }

        @Override
        public void setRowChecked(int modelRow, boolean checked) {
            DiffZone z = rows.get(modelRow);
            if (checked) {
                pinnedZones.add(z);
            } else {
                pinnedZones.remove(z);
            }
        }
    }

    // ------------------------------------------------------------------
    // Accessors: row counts, cell values and pinned sets
    // ------------------------------------------------------------------

    /** Row count of the OD-flow table. */
    public int flowRowCount() {
        // The count covers all model rows, regardless of the active filters.
        return flowsTableModel.getRowCount();
    }

    /** Row count of the zones table. */
    public int zoneRowCount() {
        return zonesTableModel.getRowCount();
    }

    /** Cell value of the flows table (model coordinates). */
    public Object flowValueAt(int modelRow, int column) {
        // The model row index is used directly, so sorting and filtering do not change the result.
        return flowsTableModel.getValueAt(modelRow, column);
    }

    /** Cell value of the zones table (model coordinates). */
    public Object zoneValueAt(int modelRow, int column) {
        return zonesTableModel.getValueAt(modelRow, column);
    }

    /** Pinned flow relations (checkbox column). */
    public Set<DiffFlow> pinnedFlows() {
        // Returns a copy. It is a HashSet, so it compares by equals rather than by identity like
        // the window's own set.
        return new HashSet<>(pinnedFlows);
    }
}
