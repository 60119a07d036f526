package de.quavario.studio.diffMapNetwork;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.network.demand.DialogLinkAnalysisTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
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
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

/**
 * Table view for the links of a network comparison.
 */
public class EditorDialogNetworkComparisonTable extends JFrame {

    private static final long serialVersionUID = 1L;

    private final QuavaRioPanel panel;
    private JTable linksTable;
    private ComparisonLinksTableModel linksTableModel;
    private TableRowSorter<ComparisonLinksTableModel> linksSorter;
    private List<JTextField> linkColumnFilters;

    private Set<Id<Link>> highlightedLinkIds = new HashSet<>();

    /** The two networks this comparison was built from, snapshotted at creation.
     *  IDs are used for lookup; names serve as fallback and for messages if a layer is gone. */
    private final String sourceLayerIdA, sourceLayerIdB;
    private final String sourceLayerNameA, sourceLayerNameB;

    public EditorDialogNetworkComparisonTable(Window parent, Network network, QuavaRioPanel panel) {
        super("Network Comparison Table");
        this.panel = panel;

        NetworkComparisonManager comparison = panel.getNetworkComparisonManager();
        // Ids and names are captured once, so later actions resolve against the networks compared
        // at creation even if another comparison is run meanwhile.
        this.sourceLayerIdA = comparison.getLayerIdOfA();
        this.sourceLayerIdB = comparison.getLayerIdOfB();
        this.sourceLayerNameA = comparison.getLayerNameOfA();
        this.sourceLayerNameB = comparison.getLayerNameOfB();

        setSize(1200, 700);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // --- Table ---
        linksTableModel = new ComparisonLinksTableModel(network);
        linksTable = new JTable(linksTableModel);
        // Auto-resize is off so that many attribute columns keep their widths and scroll
        // horizontally; the filter fields follow these widths.
        linksTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        linksTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        linksTable.setCellSelectionEnabled(true);

        // Applying renderers
        MStudioTableUtils.applyPinHeaderRenderer(linksTable, ComparisonLinksTableModel.COL_SELECTED, "Pinned");

        linksSorter = new TableRowSorter<>(linksTableModel);
        linksTable.setRowSorter(linksSorter);

        MStudioTableUtils.applySelectionRenderers(linksTable);
        MStudioTableUtils.setupColumnFormatMenu(linksTable, ComparisonLinksTableModel.BASE_COLUMN_NAMES.length);
        MStudioTableUtils.setupSelectionClearOnEscape(linksTable);
        MStudioTableUtils.setupImmediateCheckboxEdit(linksTable);

        // --- Filter Panel ---
        JPanel filterPanel = new JPanel();
        filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        linkColumnFilters = new ArrayList<>();

        DocumentListener listener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateFilters(); }
            public void removeUpdate(DocumentEvent e) { updateFilters(); }
            public void changedUpdate(DocumentEvent e) { updateFilters(); }
        };

        rebuildFilterPanel(filterPanel, linksTable, linksTableModel, linkColumnFilters, listener);

        JScrollPane scrollPane = new JScrollPane(linksTable);
        add(scrollPane, BorderLayout.CENTER);

        // --- LISTENERS ---
        MStudioTableUtils.installFilterHeader(scrollPane, linksTable, filterPanel, linkColumnFilters);

        linksTableModel.addTableModelListener(e -> {
            // A HEADER_ROW update means the column structure changed. The rebuild is deferred so
            // the table has recreated its columns before the filter fields are laid out to match.
            if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                SwingUtilities.invokeLater(() -> {
                    rebuildFilterPanel(filterPanel, linksTable, linksTableModel, linkColumnFilters, listener);
                    syncFilterWidths(linksTable, linkColumnFilters);
                });
            }
        });

        linksTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnMarginChanged(ChangeEvent e) {
                syncFilterWidths(linksTable, linkColumnFilters);
            }

            @Override
            public void columnAdded(TableColumnModelEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });

        linksSorter.addRowSorterListener(e -> {
            if (e.getType() == RowSorterEvent.Type.SORTED) {
                // Deferred so field widths are taken after the sort has finished updating the
                // table.
                SwingUtilities.invokeLater(() -> syncFilterWidths(linksTable, linkColumnFilters));
            }
        });

        // --- Bottom Panel: Buttons (lange Labels umbrechen statt abschneiden) ---
        JPanel bottomPanel = MStudioTableUtils.createWrapButtonPanel(0);

        // Create Button
        JButton btnShowOnMap = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
        btnShowOnMap.addActionListener(e -> showSelectedOnMap());

        // Select Pinned button, bound to the table's pinned rows
        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, linksTable);

        JButton btnLinkAnalysis = new ButtonUtils().createActionButtonWithIcon("Link Demand Analysis", "sum_map.svg", 24);
        btnLinkAnalysis.addActionListener(e -> openLinkAnalysis());

        JButton btnClose = new JButton("Close");
        btnClose.addActionListener(e -> dispose());

        // Opens the selected links in the network editor
        JButton btnShowInEditor = new ButtonUtils().createActionButtonWithIcon("Show in Network Editor", "add_multiple_nodes.svg", 24);
        btnShowInEditor.addActionListener(e -> showInNetworkEditor());


        bottomPanel.add(btnShowOnMap);
        bottomPanel.add(selectPinnedButton);
        bottomPanel.add(btnLinkAnalysis);
        bottomPanel.add(btnShowInEditor);

        // Wrap Close to right align
        JPanel rightBot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        rightBot.add(btnClose);

        JPanel botContainer = new JPanel(new BorderLayout());
        botContainer.add(bottomPanel, BorderLayout.WEST);
        botContainer.add(rightBot, BorderLayout.EAST);

        add(botContainer, BorderLayout.SOUTH);

        addRightClickMenu(linksTable);

        // Allow closing with Cmd/Ctrl + W
        UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * Opens the selected links in the network editor, resolved by id in the
     * compared networks.
     */
    private void showInNetworkEditor() {
        int[] rows = linksTable.getSelectedRows();
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "No links selected.");
            return;
        }
        if (comparedNetworks().isEmpty()) {
            JOptionPane.showMessageDialog(this, missingLayersMessage());
            return;
        }
        // Resolve by id in the compared networks, not in whatever is currently loaded.
        List<Link> selectedLinks = selectedLinksInComparedNetworks();
        if (selectedLinks.isEmpty()) {
            JOptionPane.showMessageDialog(this, "The selected links were not found in " + comparedNetworksPhrase() + ".");
            return;
        }
        if (panel != null && panel.getAppReference() != null) {
            panel.getAppReference().showNetworkEditorDialog(null, selectedLinks);
        } else {
            JOptionPane.showMessageDialog(this, "Could not locate application window.");
        }
    }

    /**
     * Maps the currently selected comparison rows to their counterpart links in the
     * compared networks.
     *
     * @return the resolved links; empty when nothing resolves or when the networks this
     *         comparison was made from are no longer loaded
     */
    public List<Link> selectedLinksInComparedNetworks() {
        List<ComparedSide> sides = comparedNetworks();
        List<Link> resolved = new ArrayList<>();
        if (sides.isEmpty()) {
            return resolved;
        }

        for (int r : linksTable.getSelectedRows()) {
            int modelRow = linksTable.convertRowIndexToModel(r);
            resolved.addAll(resolveInComparedNetworks(linksTableModel.getLinkAt(modelRow), sides));
        }
        return resolved;
    }

    /**
     * Resolves one comparison row in each compared network, each by the id the row
     * carries for that network. Networks that lack the link contribute nothing.
     */
    private List<Link> resolveInComparedNetworks(Link comparisonLink, List<ComparedSide> sides) {
        List<Link> found = new ArrayList<>();
        if (comparisonLink == null) {
            return found;
        }
        for (ComparedSide side : sides) {
            // A missing link simply yields null from the map and the side contributes nothing.
            Link link = side.network.getLinks().get(side.idOf(comparisonLink));
            if (link != null) {
                found.add(link);
            }
        }
        return found;
    }

    /**
     * Returns the compared network that holds exactly this link instance, or null.
     */
    private static Network networkHolding(Link resolved, List<ComparedSide> sides) {
        for (ComparedSide side : sides) {
            // Uses an identity check, not equals, so a link with the same id in both networks is
            // attributed to the network whose instance it actually is.
            if (side.network.getLinks().get(resolved.getId()) == resolved) {
                return side.network;
            }
        }
        return null;
    }

    /**
     * One of the compared networks together with the attribute prefix which identifies
     * the link within it.
     *
     * <p>The prefixed {@code orig_id} attribute is read first, then the plain
     * {@code orig_id}; without either the comparison link's own id is used.
     */
    private static final class ComparedSide {
        private final Network network;
        private final String attributePrefix;

        ComparedSide(Network network, String attributePrefix) {
            this.network = network;
            this.attributePrefix = attributePrefix;
        }

        Id<Link> idOf(Link comparisonLink) {
            // The side-specific key, e.g. "val_A_orig_id", wins over the shared "orig_id"; an
            // empty string counts as absent.
            Object orig = comparisonLink.getAttributes().getAttribute(attributePrefix + "orig_id");
            if (orig == null || orig.toString().isEmpty()) {
                orig = comparisonLink.getAttributes().getAttribute("orig_id");
            }
            if (orig != null && !orig.toString().isEmpty()) {
                return Id.createIdForLink(orig.toString());
            }
            // No original id recorded: fall back to the comparison id.
            return comparisonLink.getId();
        }
    }

    /**
     * Resolves the networks this comparison was made from.
     *
     * <p>Layers are found by id where possible, by name only as a fallback. A side drops
     * out when its layer has been removed; an empty result means neither layer is loaded
     * and the caller must say so instead of acting on whatever is loaded. The network
     * currently being edited is moved to the front.
     */
    private List<ComparedSide> comparedNetworks() {
        List<ComparedSide> sides = new ArrayList<>();
        String[] layerIds = {sourceLayerIdA, sourceLayerIdB};
        String[] layerNames = {sourceLayerNameA, sourceLayerNameB};
        String[] prefixes = {"val_A_", "val_B_"};
        for (int i = 0; i < layerIds.length; i++) {
            NetworkLayer layer = layerFor(layerIds[i], layerNames[i]);
            Network net = layer != null ? layer.getNetwork() : null;
            if (net != null) {
                // Distinct layers may carry the same network; acting on it once is enough.
                boolean alreadyThere = false;
                for (ComparedSide side : sides) {
                    // Compares by identity, so two layers pointing at one Network object yield one
                    // side, keeping the A prefix of the first.
                    alreadyThere |= side.network == net;
                }
                if (!alreadyThere) {
                    sides.add(new ComparedSide(net, prefixes[i]));
                }
            }
        }

        // If the editor currently works on one of the compared networks, put that one first.
        Network editNetwork = panel.getNetwork();
        // Starts at 1 because a match at index 0 is already in front. Moving the edited network
        // first makes it the first match in openLinkAnalysis and the first-listed result
        // elsewhere.
        for (int i = 1; i < sides.size(); i++) {
            if (sides.get(i).network == editNetwork) {
                sides.add(0, sides.remove(i));
                break;
            }
        }
        return sides;
    }

    /**
     * Resolves a layer the comparison was built from - by id, falling back to the name the
     * comparison recorded.
     */
    private NetworkLayer layerFor(String layerId, String layerName) {
        // The id lookup comes first because display names can change or repeat; the name is a
        // fallback for comparisons that recorded no usable id.
        if (layerId != null) {
            NetworkLayer byId = panel.getNetworkLayerById(layerId);
            if (byId != null) {
                return byId;
            }
        }
        if (layerName == null) {
            return null;
        }
        for (NetworkLayer layer : panel.getNetworkLayerObjects()) {
            if (layerName.equals(layer.getDisplayName())) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Names the networks this comparison is based on, for user-facing messages.
     * Only the still-loaded sources are named.
     */
    private String comparedNetworksPhrase() {
        List<String> names = new ArrayList<>();
        NetworkLayer layerA = layerFor(sourceLayerIdA, sourceLayerNameA);
        if (layerA != null) {
            names.add(layerA.getDisplayName());
        }
        NetworkLayer layerB = layerFor(sourceLayerIdB, sourceLayerNameB);
        // Avoids printing the same name twice when both sides resolve to layers with equal display
        // names.
        if (layerB != null && !names.contains(layerB.getDisplayName())) {
            names.add(layerB.getDisplayName());
        }
        if (names.isEmpty()) {
            return "the compared networks";
        }
        return String.join(" or ", names);
    }

    /**
     * Why no action can be taken: the comparison is not tied to loaded networks.
     * Naming what the comparison recorded tells the user what to reload.
     */
    private String missingLayersMessage() {
        String a = sourceLayerNameA != null ? sourceLayerNameA : "the network compared as A";
        String b = sourceLayerNameB != null ? sourceLayerNameB : "the network compared as B";
        // Applies only when the comparison recorded neither an id nor a name for either side;
        // otherwise the recorded names, or placeholders for missing ones, are listed.
        if (sourceLayerIdA == null && sourceLayerIdB == null
                && sourceLayerNameA == null && sourceLayerNameB == null) {
            return "This comparison does not say which networks it was made from,\n"
                    + "so its links cannot be looked up. Run the comparison again.";
        }
        return "The networks this comparison was made from are no longer loaded\n"
                + "(" + a + ", " + b + "), so its links cannot be looked up.";
    }

    public void setSelectedLinks(Collection<Link> selectedLinks) {
        // Pins are replaced, not merged: a null or empty collection clears every pin and leaves
        // the sort order unchanged.
        highlightedLinkIds.clear();
        if (selectedLinks != null && !selectedLinks.isEmpty()) {
            // Map -> table: pin ONLY the links selected on the map.
            for (Link l : selectedLinks) {
                highlightedLinkIds.add(l.getId());
            }
            // Sort descending by the Pinned column so the pinned rows come first.
            linksSorter.setSortKeys(List.of(new RowSorter.SortKey(ComparisonLinksTableModel.COL_SELECTED, SortOrder.DESCENDING)));
            linksSorter.sort();
        }

        if (linksTableModel != null) {
            // Fired even when nothing was pinned so that cleared checkboxes repaint.
            linksTableModel.fireTableDataChanged();
        }
    }

    private void openLinkAnalysis() {
        int[] rows = linksTable.getSelectedRows();

        List<ComparedSide> sides = comparedNetworks();
        if (sides.isEmpty()) {
            JOptionPane.showMessageDialog(this, missingLayersMessage());
            return;
        }

        // Resolve each selected row in the compared networks and take the first match.
        // Rows without a counterpart are skipped.
        Set<Id<Link>> selectedIds = new HashSet<>();
        Network sourceNetwork = null;
        for (int r : rows) {
            int modelRow = linksTable.convertRowIndexToModel(r);
            List<Link> matches = resolveInComparedNetworks(linksTableModel.getLinkAt(modelRow), sides);
            if (!matches.isEmpty()) {
                // Only the first match per row is used, and its id is taken; the analysis dialog
                // gets one network, so ids that match only in the other network may not resolve
                // there.
                selectedIds.add(matches.get(0).getId());
                if (sourceNetwork == null) {
                    // The network of the first resolved row is taken for the analysis; later rows
                    // resolving elsewhere do not change it.
                    sourceNetwork = networkHolding(matches.get(0), sides);
                }
            }
        }
        // Nothing selected or nothing resolved: use the first compared network.
        if (sourceNetwork == null) {
            sourceNetwork = sides.get(0).network;
        }

        // A null argument asks whether any run exists at all, which separates "nothing analysed"
        // from "analysed, but not for these networks".
        if (!panel.hasLinkVolumeRunFor(null)) {
            JOptionPane.showMessageDialog(this,
                    "No link volumes have been analysed yet.\n"
                            + "Load an events file and run the link volume analysis first.",
                    "Nothing to analyse", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Runs may exist for other networks, just not for the compared ones - say so.
        boolean comparedHasRun = false;
        for (ComparedSide side : sides) {
            if (panel.hasLinkVolumeRunFor(side.network)) {
                comparedHasRun = true;
                break;
            }
        }
        if (!comparedHasRun) {
            JOptionPane.showMessageDialog(this,
                    "None of the runs with analysed link volumes belongs to "
                            + comparedNetworksPhrase() + ".",
                    "Nothing to analyse", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Prefer the application's analysis dialog.
        Window owner = getOwner();
        // The frame may have no owner; the panel's window is then used so the application dialog
        // can still be reached.
        if (owner == null) {
            owner = SwingUtilities.getWindowAncestor(panel);
        }
        if (owner instanceof QuavaRioGuiApp) {
            ((QuavaRioGuiApp) owner).showLinkAnalysisTableDialog(selectedIds, sourceNetwork);
        } else {
            // Fallback when no application window is reachable.
            DialogLinkAnalysisTable analysisDialog = new DialogLinkAnalysisTable(owner, sourceNetwork, panel);
            if (!selectedIds.isEmpty()) {
                analysisDialog.setSelectedLinks(selectedIds, sourceNetwork);
            }
            analysisDialog.setVisible(true);
        }
    }

    /**
     * Adds a right-click context menu to the table for quick actions like analysing link volumes.
     */
    private void addRightClickMenu(JTable table) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isRightMouseButton(e)) return;

                int rowUnderMouse = table.rowAtPoint(e.getPoint());
                // Right-clicking an unselected row selects only that row; right-clicking inside an
                // existing selection keeps it so the menu acts on all of it.
                if (rowUnderMouse >= 0 && !table.isRowSelected(rowUnderMouse)) {
                    table.setRowSelectionInterval(rowUnderMouse, rowUnderMouse);
                }
                if (table.getSelectedRowCount() == 0) return;

                JPopupMenu popupMenu = new JPopupMenu();
                // Records the column under the mouse for the standard menu items added next.
                popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
                MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);
                popupMenu.addSeparator();

                JMenuItem analysisItem = new JMenuItem("Show Link Demand Analysis");
                analysisItem.addActionListener(a -> openLinkAnalysis());
                popupMenu.add(analysisItem);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    private void showSelectedOnMap() {
        int[] rows = linksTable.getSelectedRows();
        List<Link> linksToFocus = new ArrayList<>();

        if (rows.length > 0) {
            for (int r : rows) {
                int modelRow = linksTable.convertRowIndexToModel(r);
                Link l = linksTableModel.getLinkAt(modelRow);
                if (l != null) {
                    // Showing adds the selected rows to the pins rather than replacing them, and
                    // the map selection is then rebuilt from all pins, not only from this
                    // selection.
                    highlightedLinkIds.add(l.getId());
                    linksToFocus.add(l);
                }
            }
            // Rebuild the map selection from all pinned links.
            panel.getSelectionModel().clearSelection();
            for (int i = 0; i < linksTableModel.getRowCount(); i++) {
                Link l = linksTableModel.getLinkAt(i);
                // Iterates model rows, so pinned rows hidden by a filter are still selected on the
                // map.
                if (highlightedLinkIds.contains(l.getId())) {
                    panel.getSelectionModel().addLinkToSelection(l);
                }
            }
            linksTableModel.fireTableDataChanged();
        } else {
            // With no table selection, the current pins are focused without changing the map
            // selection; if there are none, nothing happens.
            for (int i = 0; i < linksTableModel.getRowCount(); i++) {
                Link l = linksTableModel.getLinkAt(i);
                if (highlightedLinkIds.contains(l.getId())) {
                    linksToFocus.add(l);
                }
            }
        }

        if (linksToFocus.isEmpty()) return;

        panel.getSelectionModel().notifyListener();

        Envelope env = new Envelope();
        // Collect link coordinates for the position highlight.
        List<MStudioCoord> highlights = new ArrayList<>();
        for (Link l : linksToFocus) {
            // The envelope covers both end nodes so the whole link is in view after zooming, not
            // just its midpoint.
            env.expandToInclude(l.getFromNode().getCoord().getX(), l.getFromNode().getCoord().getY());
            env.expandToInclude(l.getToNode().getCoord().getX(), l.getToNode().getCoord().getY());
            highlights.add(l.getCoord());
        }

        // Guards against an empty envelope; with at least one link, both node coordinates have
        // been added, so it is normally non-empty.
        if (!env.isNull()) {
            panel.zoomToMatsimEnvelope(env);
            panel.playPositionHighlight(highlights);
            panel.repaint();

            Window mainWindow = SwingUtilities.getWindowAncestor(panel);
            if (mainWindow != null) {
                mainWindow.toFront();
                mainWindow.requestFocus();
            }
        }
    }

    private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
        return MStudioTableUtils.createNumericFilter(text, columnIndex);
    }

    private void updateFilters() {
        List<RowFilter<Object, Object>> filters = new ArrayList<>();

        for (int i = 0; i < linkColumnFilters.size(); i++) {
            String text = linkColumnFilters.get(i).getText();
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            // Filter field i sits above view column i, so it filters the model column shown
            // there.
            int modelCol = linksTable.convertColumnIndexToModel(i);
            Class<?> columnClass = linksTableModel.getColumnClass(modelCol);
            RowFilter<Object, Object> f = MStudioTableUtils.buildColumnFilter(text, modelCol, columnClass);
            if (f != null) {
                filters.add(f);
            }
        }

        // Apply
        linksSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.<Object, Object>andFilter(filters));
    }

    private void rebuildFilterPanel(JPanel container, JTable table, AbstractTableModel model,
                                    List<JTextField> filters, DocumentListener listener) {
        MStudioTableUtils.rebuildFilterPanel(container, table, model, filters, listener);
    }

    private void syncFilterWidths(JTable table, List<JTextField> filters) {
        // Skips the sync while the fields and columns disagree in count, e.g. between a header
        // change and the deferred panel rebuild.
        if (table.getColumnCount() != filters.size()) return;
        JTableHeader header = table.getTableHeader();
        if (header == null) return;

        int filterHeight = 24;
        for (int i = 0; i < table.getColumnCount(); i++) {
            int colWidth = table.getColumnModel().getColumn(i).getWidth();
            JTextField filterField = filters.get(i);
            Dimension size = new Dimension(colWidth, filterHeight);
            filterField.setMinimumSize(size);
            filterField.setPreferredSize(size);
            filterField.setMaximumSize(size);
        }
        // The loop above ran at least once, so index 0 exists; all fields are assumed to share
        // this one JPanel parent.
        JPanel parent = (JPanel) filters.get(0).getParent();
        parent.revalidate();
        parent.repaint();
    }

    class ComparisonLinksTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
        private static final long serialVersionUID = 1L;
        private final List<Link> links;
        /**
         * Column 0 holds the pin checkbox; getColumnClass, getValueAt, isCellEditable and
         * setValueAt all branch on it.
         */
        public static final int COL_SELECTED = 0;
        public static final String[] BASE_COLUMN_NAMES = { "", "Link ID", "Status" };
        private final List<String> attrKeys;

        private final Map<String, Class<?>> columnClassCache = new HashMap<>();

        public ComparisonLinksTableModel(Network net) {
            // Rows are a copy of the link values taken at construction; links added to or removed
            // from the network later do not appear, and model row indices stay fixed for the life
            // of the table.
            this.links = new ArrayList<>(net.getLinks().values());

            // 1. Single pass to discover keys and determine classes using cache
            Set<String> allUniqueKeys = new HashSet<>();
            // Only the first 500 links are inspected for attribute keys and classes, so a key that
            // appears only on later links gets no column. For 2,000 links, keys on links 501 to
            // 2,000 alone are never shown.
            int sampleLimit = Math.min(links.size(), 500);

            for (int i = 0; i < sampleLimit; i++) {
                Map<String, Object> attrs = links.get(i).getAttributes().getAsMap();
                if (attrs.isEmpty()) continue;

                for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                    String key = entry.getKey();
                    Object val = entry.getValue();

                    // Populate cache if key is new or previous value was null
                    boolean isNewKey = allUniqueKeys.add(key);
                    // A key whose sampled values were all null gets no class here; the second pass
                    // then defaults it to String. The first non-null value decides the class, and
                    // later values of another type do not change it.
                    if (val != null && (isNewKey || !columnClassCache.containsKey(key))) {
                        // Normalize all numeric values to Double
                        columnClassCache.put(key, (val instanceof Number) ? Double.class : val.getClass());
                    }
                }
            }

            // 2. Filter out bulk keys (time series etc.)
            Set<String> filteredKeys = new TreeSet<>();
            for (String key : allUniqueKeys) {
                String lowerKey = key.toLowerCase();
                if (lowerKey.startsWith("ts_") || lowerKey.startsWith("timeseries_")) continue;
                // Hourly and 15-minute keys are dropped as bulk data, except relative-difference
                // keys, which stay visible even with those suffixes.
                if ((lowerKey.contains("_hour") || lowerKey.contains("_15min")) && !lowerKey.contains("rel_diff")) continue;

                filteredKeys.add(key);
                // Guarantees getColumnClass never returns null for a shown attribute column.
                columnClassCache.putIfAbsent(key, String.class);
            }
            this.attrKeys = new ArrayList<>(filteredKeys);
        }

        @Override
        public boolean isRowChecked(int modelRow) {
            // Pin state is held by link id in the dialog, not per row, so it survives sorting and
            // filtering and is shared with setSelectedLinks and showSelectedOnMap.
            return highlightedLinkIds.contains(links.get(modelRow).getId());
        }

        private boolean inBulkSelectionChange = false;

        @Override
        public void beginBulkSelectionChange() { inBulkSelectionChange = true; }

        @Override
        public void endBulkSelectionChange() {
            inBulkSelectionChange = false;
            // The map sync is deferred so a bulk change that touches many rows triggers one
            // rebuild of the map selection instead of one per row.
            SwingUtilities.invokeLater(this::syncSelectionToMap);
        }

        private void syncSelectionToMap() {
            // Mirrors the pinned rows into the map selection.
            panel.getSelectionModel().clearSelection();
            for (Link l : links) {
                if (highlightedLinkIds.contains(l.getId())) {
                    panel.getSelectionModel().addLinkToSelection(l);
                }
            }
            panel.getSelectionModel().notifyListener();
            panel.repaint();
        }

        @Override
        public void setRowChecked(int modelRow, boolean checked) {
            Id<Link> linkId = links.get(modelRow).getId();
            if (checked) {
                highlightedLinkIds.add(linkId);
            } else {
                highlightedLinkIds.remove(linkId);
            }
            // checking a row updates the map selection
            if (!inBulkSelectionChange) {
                SwingUtilities.invokeLater(this::syncSelectionToMap);
            }
        }

        public Link getLinkAt(int r) { return links.get(r); }
        @Override public int getRowCount() { return links.size(); }
        @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length + attrKeys.size(); }
        @Override public String getColumnName(int c) {
            if (c < BASE_COLUMN_NAMES.length) return BASE_COLUMN_NAMES[c];
            return attrKeys.get(c - BASE_COLUMN_NAMES.length);
        }

        @Override
        public Class<?> getColumnClass(int c) {
            if (c == COL_SELECTED) return Boolean.class;
            if (c == 1) return Id.class;
            if (c == 2) return String.class;
            String key = attrKeys.get(c - BASE_COLUMN_NAMES.length);
            return columnClassCache.get(key);
        }

        @Override
        public Object getValueAt(int r, int c) {
            if (c == COL_SELECTED) return isRowChecked(r);
            Link l = links.get(r);
            if (c == 1) return l.getId();
            if (c == 2) return l.getAttributes().getAttribute("compare_presence");
            String key = attrKeys.get(c - BASE_COLUMN_NAMES.length);
            return l.getAttributes().getAttribute(key);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == COL_SELECTED;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == COL_SELECTED) {
                // Only the pin column is editable, so aValue is the Boolean from the checkbox
                // editor; a null value would fail on unboxing.
                setRowChecked(rowIndex, (Boolean) aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }
    }
}
