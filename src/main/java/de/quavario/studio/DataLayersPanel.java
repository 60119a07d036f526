/*
 * Lists the layers held by a QuavaRioPanel in two views that share one set of rows: a flat table
 * and a tree nested by dependency. refresh has collectRows (and collectUnboundRows) build each Row
 * once. dependentRow and resolvedNetworkOf work out each row's network, its "belongs to" text and
 * the layer it nests inside. The table is then refilled from the rows in order, and rebuildTree
 * files the same rows under network nodes and two catch-all nodes, with addNested grouping them by
 * owner. A radio pair swaps the views through a CardLayout, and a collapsible HTML section at the
 * bottom explains the dependency rules. Rows marked as edit targets are drawn bold in both views.
 */
package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.network.NetworkChangeEventsSet;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.xyt.XyTimeManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.io.Serial;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel listing all loaded data layers, either as a flat table or nested
 * by dependency in a tree.
 */
public class DataLayersPanel extends JPanel {
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Card names used both when the two scroll panes are registered in viewHolder and when the
     * radio buttons ask the CardLayout to show one of them.
     */
    private static final String FLAT = "flat";
    private static final String TREE = "tree";

    // One entry of the panel; the tree shows it as "label — contents".
    //
    // The four trailing values shape the tree: `owner` groups the rows of one
    // layer (the row itself, if null); `dependsOn` is the layer whose node this
    // row's group nests inside; `groupLabel` is the shared title of a group of
    // sibling rows.
    private record Row(String label, String kind, String networkLayerId,
            String belongsTo, String contents, boolean editTarget,
            boolean networkBound, Object owner, Object dependsOn,
            String groupLabel) {
        /** A plain row with no owner -- nests directly beneath its parent. */
        Row(String label, String kind, String networkLayerId,
                String belongsTo, String contents, boolean editTarget,
                boolean networkBound) {
            // With owner, dependsOn and groupLabel all null, addNested keys the row by the row
            // itself, so it always gets a node of its own directly under the group it is filed in.
            this(label, kind, networkLayerId, belongsTo, contents, editTarget,
                    networkBound, null, null, null);
        }
        /** A plain row of a kind that refers to a network. */
        Row(String label, String kind, String networkLayerId,
                String belongsTo, String contents, boolean editTarget) {
            // networkBound true means that a row of this kind without a resolved network lands
            // under "Not assigned to a network yet" instead of "Not part of a network".
            this(label, kind, networkLayerId, belongsTo, contents, editTarget,
                    true);
        }

        /** Same row with a different "belongs to" text. */
        Row withBelongsTo(String what) {
            // Copies every other component unchanged, including owner, dependsOn and groupLabel,
            // so it can be chained after within.
            return new Row(label, kind, networkLayerId, what, contents,
                    editTarget, networkBound, owner, dependsOn, groupLabel);
        }

        /**
         * Same row, filed under {@code owner}, nested inside the layer
         * {@code dependsOn} and with {@code groupLabel} as the shared title
         * of its sibling rows.
         */
        Row within(Object owner, Object dependsOn, String groupLabel) {
            // The display values stay as they are; only the three components that shape the tree
            // are replaced.
            return new Row(label, kind, networkLayerId, belongsTo, contents,
                    editTarget, networkBound, owner, dependsOn, groupLabel);
        }

        /**
         * The tree shows this text, because each row node holds the Row as its user object and the
         * tree renders the node's text from it.
         */
        @Override
        public String toString() {
            return label + " — " + contents;
        }
    }

    // ---- Table (flat) view ----
    private final DefaultTableModel tableModel;

    // ---- Tree (hierarchical) view ----
    private final DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode("Scenario");
    /**
     * The model wraps treeRoot directly; rebuildTree edits treeRoot's children and then reloads
     * this model so the JTree picks up the new structure.
     */
    private final DefaultTreeModel treeModel = new DefaultTreeModel(treeRoot);
    private final JTree tree = new JTree(treeModel);

    /**
     * One layout switches viewHolder between the table and tree scroll panes; both stay built and
     * filled, and only the visible card changes.
     */
    private final CardLayout views = new CardLayout();
    private final JPanel viewHolder = new JPanel(views);

    // Disclosure markers on the Layer Info toggle.
    private static final String COLLAPSED_MARK = "\u25B8";
    /**
     * The text of the Layer Info toggle starts with COLLAPSED_MARK and switches to EXPANDED_MARK
     * while the explanation is open.
     */
    private static final String EXPANDED_MARK = "\u25BE";

    /** The dependency explanation shown behind the Layer Info toggle. */
    static final String DEPENDENCY_EXPLANATION =
            "<html><body><p><b>How the layers hang together</b><br>"
            + "The network is the root. Everything else either refers to it, "
            + "or carries plain coordinates and refers to nothing.</p>"
            + "<ul style='margin-left:6px'>"
            + "<li><b>Network (1)</b> &mdash; Nodes, Links"
            + "<ul><li><b>Transit Schedule (1)</b> &mdash; Stops, Lines, Transit "
            + "Vehicles"
            + "<ul><li><b>Simulation Run (1)</b> &mdash; Vehicles, Persons' Legs, "
            + "Activities <i>(a run is meant in one schedule)</i></li></ul></li>"
            + "<li><b>Facilities (1)</b>"
            + "<ul><li><b>Population (1)</b> &mdash; Activities from Plans, Legs from "
            + "Plans <i>(plans point at facilities by id)</i></li></ul></li>"
            + "<li><b>Counts (1)</b>, <b>DRT Stops (1)</b>, <b>DRT Vehicles</b></li>"
            + "</ul></li>"
            + "<li><b>Not part of a network</b> &mdash; Zones, DRT Areas, Trips/Legs "
            + "(CSV), X/Y/time data, Annotations</li></ul>"
            + "<table cellpadding='2'>"
            + "<tr><td valign='top'><b>Network</b></td><td>The root. Everything "
            + "that stores <i>link ids</i> means them in one network, and "
            + "cannot hold half its content in another: the same link id is a "
            + "different link there.</td></tr>"
            + "<tr><td valign='top'><b>Transit schedule,<br>counts,"
            + " DRT stops,<br>DRT vehicles</b></td><td>Built on link ids, so "
            + "each belongs to exactly one network. It is picked when the file "
            + "is loaded — silently while only one network is loaded, by asking "
            + "once there are several.</td></tr>"
            + "<tr><td valign='top'><b>Simulation run</b></td><td>Belongs to a "
            + "network <i>and</i> to the schedule its transit vehicles are "
            + "meant in, so it is listed inside that schedule.</td></tr>"
            + "<tr><td valign='top'><b>Population,<br>facilities</b></td><td>"
            + "Store coordinates, not link ids, so they may exist "
            + "before any network — drawing a population on an empty "
            + "map is a supported way to start. While exactly one network holds "
            + "data they are attached to it; a second network makes the choice "
            + "a real one, and a second population then has to name which "
            + "network it is meant in.</td></tr>"
            + "<tr><td valign='top'><b>Population<br>&rarr; facilities</b></td>"
            + "<td>Activities point at facilities by id, so a population "
            + "also belongs to one facilities layer — several populations can "
            + "share one, and they are listed inside it.</td></tr>"
            + "<tr><td valign='top'><b>Zones, DRT areas,<br>trips/legs CSV,"
            + "<br>X/Y/time, annotations</b></td><td>Carry coordinates only and "
            + "never refer to a network at all. They are listed under "
            + "\"Not part of a network\" — which is not the same as a loose end."
            + "</td></tr>"
            + "</table></body></html>";

    public DataLayersPanel() {
        // BorderLayout places the view toggles and hint at the top, the switchable views in the
        // centre and the Layer Info section at the bottom.
        super(new BorderLayout());

        // Five columns; the "Edit" column at index 4 holds a check mark for edit targets, and the
        // cell renderer reads that column to decide bold text.
        String[] columnNames = {"Layer", "Type", "Belongs to", "Contents", "Edit"};
        // The anonymous subclass makes every cell read-only; the table only displays what refresh
        // writes into it.
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Serial
            private static final long serialVersionUID = 1L;
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };

        JTable table = new JTable(tableModel);
        table.setFillsViewportHeight(true);
        // With no row sorter, view row indices equal model row indices, which the renderer relies
        // on when it reads column 4 of the model using the view's row number.
        table.setAutoCreateRowSorter(false);
        // Preferred widths only; the table still resizes columns to fit the viewport.
        table.getColumnModel().getColumn(0).setPreferredWidth(150);
        table.getColumnModel().getColumn(1).setPreferredWidth(110);
        table.getColumnModel().getColumn(2).setPreferredWidth(130);
        table.getColumnModel().getColumn(3).setPreferredWidth(180);
        table.getColumnModel().getColumn(4).setPreferredWidth(40);

        // One renderer instance serves all five columns, so bold text spans the whole row of an
        // edit target and not just one cell.
        DefaultTableCellRenderer tooltipRenderer = new DefaultTableCellRenderer() {
            @Serial
            private static final long serialVersionUID = 1L;
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                // The tooltip repeats the full cell text, so values cut off by a narrow column can
                // still be read.
                if (value != null) setToolTipText(value.toString());
                // Reads the Edit column of the same row in the model; the check mark string must
                // match the one written by addTableRow exactly, or no row turns bold.
                boolean isEditTarget = "✓".equals(t.getModel().getValueAt(row, 4));
                // deriveFont with a style only swaps bold and plain, so running it on every render
                // call never compounds.
                setFont(getFont().deriveFont(isEditTarget ? Font.BOLD : Font.PLAIN));
                return this;
            }
        };
        for (int i = 0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(tooltipRenderer);
        }

        // The "Scenario" root stays hidden, so the network nodes and the two catch-all nodes
        // appear as the top level; root handles let them be collapsed.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Only nodes whose user object is a Row with editTarget set turn bold; group titles and
        // catch-all nodes hold plain strings and stay plain.
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Serial private static final long serialVersionUID = 1L;
            @Override public Component getTreeCellRendererComponent(JTree t, Object value,
                    boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(t, value, selected, expanded, leaf, row, hasFocus);
                // A pattern match yields null for anything that is not a DefaultMutableTreeNode,
                // which the next line treats as not an edit target.
                Object payload = value instanceof DefaultMutableTreeNode n ? n.getUserObject() : null;
                boolean isEditTarget = payload instanceof Row r && r.editTarget();
                setFont(getFont().deriveFont(isEditTarget ? Font.BOLD : Font.PLAIN));
                return this;
            }
        });

        // Each view gets its own scroll pane, and the card name ties it to its radio button.
        viewHolder.add(new JScrollPane(table), FLAT);
        viewHolder.add(new JScrollPane(tree), TREE);

        // "Flat" starts selected, which matches the CardLayout showing the first card added to
        // viewHolder, the table.
        JRadioButton flatButton = new JRadioButton("Flat", true);
        JRadioButton treeButton = new JRadioButton("Hierarchical");
        treeButton.setToolTipText("Nests every layer inside the layer it depends on "
                + "— a schedule in its network, a run in its schedule, a "
                + "population in its facilities");
        // The ButtonGroup keeps exactly one of the two view buttons selected.
        ButtonGroup group = new ButtonGroup();
        group.add(flatButton); group.add(treeButton);
        // Switching views only changes the visible card; both views are rebuilt on every refresh
        // whichever one is showing.
        flatButton.addActionListener(e -> views.show(viewHolder, FLAT));
        treeButton.addActionListener(e -> views.show(viewHolder, TREE));

        JPanel header = new JPanel(new BorderLayout());
        // Left-aligned flow with no vertical gap keeps the label and both buttons in one compact
        // row.
        JPanel toggles = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        toggles.add(new JLabel("View:")); toggles.add(flatButton); toggles.add(treeButton);
        header.add(toggles, BorderLayout.WEST);
        // Explains the bold rendering that both cell renderers apply to edit targets.
        JLabel hint = new JLabel("Bold entries are in edit mode.");
        hint.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        header.add(hint, BorderLayout.SOUTH);

        add(header, BorderLayout.NORTH);
        add(viewHolder, BorderLayout.CENTER);
        // The Layer Info section is built once here and only toggled afterwards.
        add(buildLayerInfoSection(), BorderLayout.SOUTH);
    }

    /**
     * Collapsible section at the bottom of the panel that explains how the
     * layers depend on each other.
     */
    private JComponent buildLayerInfoSection() {
        // Renders the static HTML explanation; the anonymous subclass makes the pane follow the
        // width of its scroll pane.
        JEditorPane explanation = new JEditorPane("text/html", DEPENDENCY_EXPLANATION) {
            @Serial
            private static final long serialVersionUID = 1L;
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true;  // wrap to the panel width
            }
        };
        // Read-only and transparent, so the pane reads as text on the panel background rather than
        // as an input field.
        explanation.setEditable(false);
        explanation.setOpaque(false);
        explanation.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        // Takes the usual label font from the look and feel, so the explanation matches the rest
        // of the panel.
        explanation.setFont(UIManager.getFont("Label.font"));
        // Lets the HTML text use the font set on the component.
        explanation.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);

        // No horizontal scrollbar, which works together with the width-tracking override so that
        // long lines wrap instead of scrolling sideways.
        JScrollPane explanationScroller = new JScrollPane(explanation,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        explanationScroller.setBorder(BorderFactory.createEmptyBorder());
        // A fixed preferred height of 260 bounds the open section, with vertical scrolling beyond
        // that; the small width keeps it from widening the panel.
        explanationScroller.setPreferredSize(new Dimension(10, 260));
        // Starts hidden, matching the toggle's unselected state and the collapsed marker in its
        // initial text.
        explanationScroller.setVisible(false);

        // A toggle button keeps the open or closed state itself, and the listener reads that state
        // on each click.
        JToggleButton disclosure = new JToggleButton(COLLAPSED_MARK + " Layer Info");
        disclosure.setToolTipText("Explains which layer can belong to which, "
                + "and what has to be picked when");
        // With no fill, border or focus ring and a hand cursor, the button looks like a clickable
        // heading rather than a button.
        disclosure.setContentAreaFilled(false);
        disclosure.setBorderPainted(false);
        disclosure.setFocusPainted(false);
        disclosure.setHorizontalAlignment(SwingConstants.LEFT);
        disclosure.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        disclosure.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // On each click the marker and the scroller's visibility both follow the button's selected
        // state, so they cannot drift apart.
        disclosure.addActionListener(e -> {
            boolean open = disclosure.isSelected();
            disclosure.setText((open ? EXPANDED_MARK : COLLAPSED_MARK) + " Layer Info");
            explanationScroller.setVisible(open);
            // Showing or hiding the scroller changes the section's preferred height, so the panel
            // must lay out again for the centre views to shrink or grow.
            revalidate();
            repaint();
        });

        JPanel section = new JPanel(new BorderLayout());
        // A one-pixel line along the top edge only, in the look and feel's separator colour, sets
        // the section apart from the views above it.
        section.setBorder(BorderFactory.createMatteBorder(
                1, 0, 0, 0, UIManager.getColor("Separator.foreground")));
        // The button sits in its own row, left-aligned at its natural size.
        JPanel disclosureRow = new JPanel(new BorderLayout());
        disclosureRow.add(disclosure, BorderLayout.WEST);
        section.add(disclosureRow, BorderLayout.NORTH);
        section.add(explanationScroller, BorderLayout.CENTER);
        return section;
    }

    /**
     * Both return the live models that refresh rewrites in place, so a holder of either sees every
     * later refresh.
     */
    public TableModel getTableModel() { return tableModel; }
    public TreeModel getTreeModel() { return treeModel; }

    public void refresh(QuavaRioPanel panel) {
        // networks receives one Row per listed network, used only as the tree's top-level nodes
        // and never added to the table; rows receives every other entry.
        List<Row> networks = new ArrayList<>();
        List<Row> rows = new ArrayList<>();
        collectRows(panel, networks, rows);

        // Clearing first is required; without it every refresh would append a second copy of all
        // rows.
        tableModel.setRowCount(0);
        for (Row r : rows) addTableRow(r);

        // The tree is built from the same row objects as the table, so both views always show the
        // same entries and edit marks.
        rebuildTree(networks, rows);
    }

    /**
     * Builds every entry once. Dependency is decided <i>here</i>: a run is
     * marked dependent on the schedule its vehicles are meant in, a
     * population on the facilities its plans point at. {@link #rebuildTree}
     * only draws what was decided.
     */
    private static void collectRows(QuavaRioPanel panel,
                                    List<Row> networks, List<Row> rows) {
        // A null panel leaves both lists empty, so refresh then clears the table and the tree.
        if (panel == null) return;

        // Unbound rows are collected first, so they head the table, while the tree moves them to
        // its "Not part of a network" node.
        collectUnboundRows(panel, rows);

        // The count includes network layers skipped below; it is what gets passed to
        // Layer.rowLabel together with each layer's name.
        boolean oneNetwork = panel.getNetworkLayerObjects().size() <= 1;
        for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
            // A layer with neither data nor the explicit flag is left out of both views entirely.
            if (!nl.hasData() && !nl.isExplicit()) continue;
            String belongsTo = nl.getDisplayName();
            // This row feeds only the tree's top node for the network; rebuildTree files other
            // rows under it by matching networkLayerId. The contents read "empty" when no network
            // object is held.
            networks.add(new Row(belongsTo, "Network", nl.getLayerId(),
                    "\u2014", nl.getNetwork() == null ? "empty"
                            : nl.getNetwork().getNodes().size() + " nodes, "
                              + nl.getNetwork().getLinks().size() + " links",
                    nl == panel.getEditNetworkLayer()));

            // Nodes, links and signals rows share the network's edit mark, so all of them turn
            // bold together.
            boolean isEditNetwork = nl == panel.getEditNetworkLayer();
            // Nodes and links are plain rows with no owner, so inside the network node each
            // becomes its own leaf.
            rows.add(new Row(Layer.rowLabel(Layer.LayerType.NODES.toString(), nl.getName(), oneNetwork),
                    "Network", nl.getLayerId(), belongsTo,
                    (nl.getNetwork() == null ? 0 : nl.getNetwork().getNodes().size()) + " nodes",
                    isEditNetwork));
            rows.add(new Row(Layer.rowLabel(Layer.LayerType.LINKS.toString(), nl.getName(), oneNetwork),
                    "Network", nl.getLayerId(), belongsTo,
                    (nl.getNetwork() == null ? 0 : nl.getNetwork().getLinks().size()) + " links",
                    isEditNetwork));
            // The change-events object becomes the row's owner, giving it a node of its own inside
            // the network's bucket.
            NetworkChangeEventsSet ncEvents = nl.getChangeEvents();
            if (!ncEvents.isEmpty()) {
                // Listed with the network rather than at top level.
                rows.add(new Row("Network Change Events", "Network change events", nl.getLayerId(),
                        belongsTo, ncEvents.getEvents().size() + " events", false)
                        .within(ncEvents, null, null));
            }
            // The signals row appears only while the network holds signals, and it counts both
            // signal systems and signals.
            if (nl.hasSignals()) {
                rows.add(new Row(Layer.rowLabel(Layer.LayerType.SIGNALS.toString(), nl.getName(), oneNetwork),
                        "Network", nl.getLayerId(), belongsTo,
                        nl.getSignals().getSystems().size() + " systems, "
                                + nl.getSignals().signalCount() + " signals",
                        isEditNetwork));
            }
        }

        // A schedule's stops, lines and vehicles form one group under its
        // network.
        boolean oneSchedule = panel.getTransitLayers().size() <= 1;
        // Each schedule yields three rows that share the schedule manager as owner, which lets
        // addNested put them under one group node.
        for (TransitManager tl : panel.getTransitLayers()) {
            if (!tl.hasData() && !tl.isExplicit()) continue;
            boolean isEditTarget = tl == panel.getEditTransitLayer();
            // Counts fall back to 0 while no schedule object is held; routes add up over all
            // lines, e.g. two lines with 3 and 2 routes give "2 lines, 5 routes".
            int stops = tl.getTransitSchedule() == null ? 0 : tl.getTransitSchedule().getFacilities().size();
            int lines = tl.getTransitSchedule() == null ? 0 : tl.getTransitSchedule().getPtLines().size();
            int routes = 0;
            if (tl.getTransitSchedule() != null)
                for (PtLine l : tl.getTransitSchedule().getPtLines().values())
                    routes += l.getRoutes().size();
            int vehicles = tl.getVehicles() == null ? 0 : tl.getVehicles().getVehicles().size();
            // The shared group title is used only when the three rows become a group node, which
            // happens when a run in the same bucket depends on this schedule.
            String scheduleGroup = Layer.rowLabel("Transit schedule", tl.getName(), oneSchedule);
            rows.add(dependentRow(panel, tl, Layer.rowLabel(Layer.LayerType.STOPS.toString(), tl.getName(), oneSchedule),
                    "Transit schedule", stops + " stops", isEditTarget, scheduleGroup));
            rows.add(dependentRow(panel, tl, Layer.rowLabel(Layer.LayerType.TRANSIT_LINES.toString(), tl.getName(), oneSchedule),
                    "Transit schedule", lines + " lines, " + routes + " routes", isEditTarget, scheduleGroup));
            rows.add(dependentRow(panel, tl, Layer.rowLabel("Transit Vehicles", tl.getName(), oneSchedule),
                    "Transit vehicles", vehicles + " vehicles", isEditTarget, scheduleGroup));
        }

        // DRT stops and counts, each bound to a network.
        boolean oneDrtStops = panel.getDrtStopsLayers().size() <= 1;
        // One row per DRT stops layer; its network and "belongs to" text come from dependentRow.
        for (DrtStopsManager dl : panel.getDrtStopsLayers()) {
            if (!dl.hasStops() && !dl.isExplicit()) continue;
            rows.add(dependentRow(panel, dl, Layer.rowLabel(Layer.LayerType.DRT_STOPS.toString(), dl.getName(), oneDrtStops),
                    "DRT stops", dl.getDrtSchedule().getFacilities().size() + " stops",
                    dl == panel.getEditDrtStopsLayer(),
                    Layer.rowLabel("DRT stops", dl.getName(), oneDrtStops)));
        }

        // Counts layers are listed like DRT stops, with the station count defaulting to 0 while no
        // counts object is held.
        boolean oneCounts = panel.getCountsLayers().size() <= 1;
        for (CountsManager cl : panel.getCountsLayers()) {
            if (!cl.hasData() && !cl.isExplicit()) continue;
            rows.add(dependentRow(panel, cl, Layer.rowLabel(Layer.LayerType.COUNTS.toString(), cl.getName(), oneCounts),
                    "Counts", (cl.getCounts() == null ? 0 : cl.getCounts().getCounts().size()) + " stations",
                    cl == panel.getEditCountsLayer(),
                    Layer.rowLabel("Counts", cl.getName(), oneCounts)));
        }

        // Facilities before populations, which refer to them by id and nest
        // inside them.
        boolean oneFacilities = panel.getFacilitiesLayers().size() <= 1;
        // A facilities layer with nothing loaded still appears when it is marked explicit.
        for (FacilitiesManager fl : panel.getFacilitiesLayers()) {
            if (!fl.isFacilitiesLoaded() && !fl.isExplicit()) continue;
            rows.add(dependentRow(panel, fl, Layer.rowLabel(Layer.LayerType.FACILITIES.toString(), fl.getName(), oneFacilities),
                    "Facilities", (fl.getFacilities() == null ? 0
                            : fl.getFacilities().getFacilities().size()) + " facilities",
                    fl == panel.getEditFacilitiesLayer(),
                    Layer.rowLabel("Facilities", fl.getName(), oneFacilities)));
        }

        // The population's activities and legs, plus its households as their
        // own entry nested inside the population.
        boolean onePopulation = panel.getPopulationLayers().size() <= 1;
        // Both rows of a population show the same person count, and both are owned by the
        // population manager.
        for (PopulationManager pl : panel.getPopulationLayers()) {
            if (!pl.hasData() && !pl.isExplicit()) continue;
            boolean isEditTarget = pl == panel.getEditPopulationLayer();
            String contents = pl.getPopulation().getPersons().size() + " persons";
            String populationGroup = Layer.rowLabel("Population", pl.getName(), onePopulation);
            rows.add(dependentRow(panel, pl, Layer.rowLabel(Layer.LayerType.ACTIVITIES_FROM_PLANS.toString(),
                    pl.getName(), onePopulation), "Population", contents, isEditTarget, populationGroup));
            rows.add(dependentRow(panel, pl, Layer.rowLabel(Layer.LayerType.LEGS_FROM_PLANS.toString(),
                    pl.getName(), onePopulation), "Population", contents, isEditTarget, populationGroup));
            // Households become a separate entry inside the population's node instead of a third
            // row of the population group.
            if (pl.hasHouseholds()) {
                // dependentRow still resolves the population's network, so the households row
                // keeps the population's networkLayerId and lands in the same tree bucket, where
                // its dependsOn can be found.
                Row households = dependentRow(panel, pl,
                        Layer.rowLabel("Households", pl.getName(), onePopulation),
                        "Households", pl.getHouseholds().size() + " households",
                        false, null);
                // Own owner, nested inside the population's node.
                rows.add(households.within(pl.getHouseholds(), pl, null)
                        .withBelongsTo(pl.getDisplayName()));
            }
        }

        // DRT vehicle fleets (one entry covering all fleets)
        if (panel.getAppReference() != null && panel.getAppReference().getDrtVehiclesManager() != null) {
            // A single entry stands for all fleets and appears only when an app reference with a
            // DRT vehicles manager exists and at least one fleet is held.
            DrtVehiclesManager drtVehM = panel.getAppReference().getDrtVehiclesManager();
            if (!drtVehM.getFleets().isEmpty()) {
                rows.add(dependentRow(panel, drtVehM, "DRT Vehicles", "DRT vehicles",
                        drtVehM.getTotalVehicleCount() + " vehicles in " + drtVehM.getFleets().size() + " fleet(s)",
                        false, "DRT Vehicles"));
            }
        }

        // Events layers with their derived sub-layers
        boolean oneEventsLayer = panel.getEventsLayers().size() <= 1;
        for (EventsProcessing ep : panel.getEventsLayers()) {
            if (!ep.hasData() && !ep.isExplicit()) continue;
            // Rows derived from events are never marked as edit targets, so they never turn bold.
            boolean isEditTarget = false;
            // Derived rows carry the run's name and share one group title.
            String runGroup = Layer.rowLabel("Events", ep.getName(), oneEventsLayer);
            // Each derived row is added only if its kind of analysis or data is present; all of
            // them share the events layer as owner and one group title.
            if (ep.isVehicleMovementsAnalyzed()) {
                rows.add(dependentRow(panel, ep, Layer.rowLabel(Layer.LayerType.VEHICLES.toString(), ep.getName(), oneEventsLayer),
                        "Events", "vehicle movements", isEditTarget, runGroup));
            }
            if (ep.hasPersonData()) {
                rows.add(dependentRow(panel, ep, Layer.rowLabel(Layer.LayerType.PERSONS.toString(), ep.getName(), oneEventsLayer),
                        "Events", "legs between activities", isEditTarget, runGroup));
            }
            if (ep.isActivityEventsAnalyzed()) {
                rows.add(dependentRow(panel, ep, Layer.rowLabel(Layer.LayerType.ACTIVITIES.toString(), ep.getName(), oneEventsLayer),
                        "Events", "activities", isEditTarget, runGroup));
            }
            if (ep.hasSignalStates()) {
                rows.add(dependentRow(panel, ep, Layer.rowLabel(Layer.LayerType.SIGNALS_FROM_EVENTS.toString(),
                                ep.getName(), oneEventsLayer),
                        "Events", ep.getSignalStates().systemIds().size() + " signal systems",
                        isEditTarget, runGroup));
            }
            // When none of the four kinds of data is present, one "nothing drawable" row keeps the
            // loaded run visible in both views.
            if (!ep.isVehicleMovementsAnalyzed() && !ep.hasPersonData()
                    && !ep.isActivityEventsAnalyzed() && !ep.hasSignalStates()) {
                rows.add(dependentRow(panel, ep, Layer.rowLabel("Events", ep.getName(), oneEventsLayer),
                        "Events", "nothing drawable", isEditTarget, runGroup));
            }
        }
    }

    /**
     * Entries that are not part of any network.
     */
    private static void collectUnboundRows(QuavaRioPanel panel, List<Row> rows) {
        // Every polygon layer is listed, including one with zero zones; there is no data or
        // explicit check here.
        if (panel.getPolygonManager() != null) {
            boolean onePolygonLayer = panel.getPolygonManager().getLayers().size() <= 1;
            for (PolygonLayerManager.PolygonLayer pl : panel.getPolygonManager().getLayers()) {
                rows.add(unboundRow(Layer.rowLabel(Layer.LayerType.POLYGONS.toString(), pl.name, onePolygonLayer),
                        "Zones", pl.features.size() + " zones"));
            }
        }

        boolean oneDrtAreaLayer = panel.getDrtAreaLayers().size() <= 1;
        for (DrtAreaManager da : panel.getDrtAreaLayers()) {
            // A DRT area layer without polygons is skipped, whatever its other state.
            if (da.getPolygons().isEmpty()) continue;
            rows.add(unboundRow(Layer.rowLabel(Layer.LayerType.DRT_AREA.toString(), da.getName(), oneDrtAreaLayer),
                    "DRT area", da.getPolygons().size() + " areas"));
        }

        boolean oneTrips = panel.getTripsLayers().size() <= 1;
        for (TripsLayerManager tl : panel.getTripsLayers()) {
            if (!tl.hasData() && !tl.isExplicit()) continue;
            rows.add(unboundRow(Layer.rowLabel(Layer.LayerType.TRIPS.toString(), tl.getName(), oneTrips),
                    "Trips (CSV)", tl.getRowCount() + " trips"));
        }

        boolean oneLegs = panel.getLegsLayers().size() <= 1;
        for (LegsLayerManager ll : panel.getLegsLayers()) {
            if (!ll.hasData() && !ll.isExplicit()) continue;
            rows.add(unboundRow(Layer.rowLabel(Layer.LayerType.LEGS.toString(), ll.getName(), oneLegs),
                    "Legs (CSV)", ll.getRowCount() + " legs"));
        }

        boolean oneComparison = panel.getFlowComparisonLayers().size() <= 1;
        for (FlowComparisonManager fc : panel.getFlowComparisonLayers()) {
            // Flow comparisons appear only with data; being marked explicit is not enough for
            // them.
            if (!fc.hasData()) continue;
            rows.add(unboundRow(Layer.rowLabel("Flow Comparison", fc.getName(), oneComparison),
                    "Flow comparison", fc.getFlows().size() + " OD relations, "
                            + fc.getZones().size() + " zones"));
        }

        boolean oneVehiclesLayer = panel.getVehiclesLayers().size() <= 1;
        for (VehiclesManager vm : panel.getVehiclesLayers()) {
            if (!vm.hasData() && !vm.isExplicit()) continue;
            // The contents read "empty" while no vehicles object is held; otherwise they count
            // vehicles and vehicle types.
            rows.add(unboundRow(Layer.rowLabel("Vehicles", vm.getName(), oneVehiclesLayer),
                    "Vehicles", vm.getVehicles() == null ? "empty"
                            : vm.getVehicles().getVehicles().size() + " vehicles, "
                                    + vm.getVehicles().getVehicleTypes().size() + " types"));
        }

        boolean onePersonsCsv = panel.getPersonsCsvLayers().size() <= 1;
        for (PersonsCsvManager pl : panel.getPersonsCsvLayers()) {
            if (!pl.hasData() && !pl.isExplicit()) continue;
            rows.add(unboundRow(Layer.rowLabel("Persons (CSV)", pl.getName(), onePersonsCsv),
                    "Persons (CSV)", pl.getRowCount() + " records"));
        }

        if (panel.getDrtDataRegistry() != null) {
            // The single-layer test counts all modes, while the loop walks only modes that hold
            // data, so one mode with data among several still passes oneDrtCsv as false to
            // rowLabel.
            boolean oneDrtCsv = panel.getDrtDataRegistry().getModes().size() <= 1;
            for (DrtDataRegistry.DrtMode mode : panel.getDrtDataRegistry().getModesWithData()) {
                rows.add(unboundRow(Layer.rowLabel(Layer.LayerType.DRT_LEGS.toString(), mode.getName(), oneDrtCsv),
                        "DRT legs (CSV)", mode.getLegs().getRawLegs().size() + " legs, "
                                + mode.getLegs().getZones().size() + " zones"));
            }
        }

        boolean oneXyTime = panel.getXyTimeLayers().size() <= 1;
        for (XyTimeManager xt : panel.getXyTimeLayers()) {
            if (!xt.hasData()) continue;
            rows.add(unboundRow(Layer.rowLabel(Layer.LayerType.XY_TIME_DATA.toString(), xt.getName(), oneXyTime),
                    "X/Y/time data", xt.getPoints().size() + " points"));
        }

        // Annotations form at most one row, and their label is used as it is without going through
        // Layer.rowLabel.
        if (panel.getAnnotationManager() != null && !panel.getAnnotationManager().getAnnotations().isEmpty()) {
            rows.add(unboundRow(Layer.LayerType.ANNOTATIONS.toString(), "Annotations",
                    panel.getAnnotationManager().getAnnotations().size() + " annotations"));
        }
    }

    /**
     * A row whose entry is not part of any network, and never refers to one.
     * {@code networkBound=false} is the claim that sends it to "Not part of a
     * network" rather than to "Not assigned to a network yet".
     */
    private static Row unboundRow(String label, String kind, String contents) {
        // A null networkLayerId and networkBound set to false together send the row to "Not part
        // of a network"; the em dash fills the "belongs to" column.
        return new Row(label, kind, null, "\u2014", contents, false, false);
    }

    /**
     * The loaded network a layer belongs to, or <code>null</code> if it has
     * none. An explicitly named network wins; without a name and with exactly
     * one loaded network, that network is taken unless the layer is
     * deliberately unbound. A network without data counts as none.
     */
    private static NetworkLayer resolvedNetworkOf(QuavaRioPanel panel,
                                                  NetworkBoundLayer layer,
                                                  List<NetworkLayer> loadedNetworks) {
        // An id equal to "network-main" is handled like no id at all, so such a layer can still
        // fall back to the single loaded network.
        String boundId = layer.getNetworkLayerId();
        boolean named = boundId != null && !"network-main".equals(boundId);
        // A named id that the panel does not hold gives null here, and since named is true the
        // fallback below is skipped.
        NetworkLayer bound = named ? panel.getNetworkLayerById(boundId) : null;
        // Example: with no name and exactly one loaded network A, the layer gets A unless it is
        // deliberately unbound; with two loaded networks it gets null.
        if (bound == null && !named && loadedNetworks.size() == 1
                && !layer.isDeliberatelyUnbound()) {
            bound = loadedNetworks.get(0);
        }
        // Even a network the layer names is rejected while it holds no data, so a caller never
        // receives a network without data.
        return bound != null && bound.hasData() ? bound : null;
    }

    /**
     * A row for a layer that refers to a network: resolves that network, the
     * "belongs to" text, and the layer the row nests inside.
     */
    private static Row dependentRow(QuavaRioPanel panel, NetworkBoundLayer layer,
                                    String label, String kind, String contents,
                                    boolean editTarget, String groupLabel) {
        String boundId = layer.getNetworkLayerId();
        // Same naming rule as resolvedNetworkOf, so that "missing network" is reported only for a
        // real id that the panel no longer holds.
        boolean named = boundId != null && !"network-main".equals(boundId);
        boolean namedButGone = named && panel.getNetworkLayerById(boundId) == null;

        // Only networks with data count as loaded; the list is rebuilt on every call and shared
        // with resolvedNetworkOf for both the layer and, for a population, its facilities.
        List<NetworkLayer> loadedNetworks = new ArrayList<>();
        for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
            if (nl.hasData()) loadedNetworks.add(nl);
        }
        NetworkLayer bound = resolvedNetworkOf(panel, layer, loadedNetworks);

        String belongsTo;
        // The branches are checked in order: a resolved network, then a named one that is gone,
        // then deliberately unbound, then unresolved. A named network that still exists but holds
        // no data falls through to the later branches.
        if (bound != null) {
            belongsTo = bound.getDisplayName();
        } else if (namedButGone) {
            // The named network is no longer held by the panel.
            belongsTo = "missing network";
        } else if (layer.isDeliberatelyUnbound()) {
            belongsTo = "no network (on purpose)";
        } else {
            // With no loaded network at all the row reads "not assigned to a network yet"; with
            // loaded networks but no choice it reads "not set yet".
            belongsTo = loadedNetworks.isEmpty() ? "not assigned to a network yet" : "not set yet";
        }

        Object dependsOn = null;

        // A run is additionally meant in one schedule.
        if (layer instanceof EventsProcessing ep) {
            // When the run has a schedule, the schedule's name is added to the text and the
            // schedule manager becomes dependsOn. The run nests inside it only if both rows are
            // filed in the same tree bucket.
            TransitManager tl = panel.transitLayerFor(ep);
            if (tl != null) {
                belongsTo = belongsTo + " + " + tl.getDisplayName();
                dependsOn = tl;
            }
        }

        // A population additionally depends on the facilities its plans
        // point at, and is listed inside them.
        if (layer instanceof PopulationManager pl) {
            // Without facilities the population keeps its own network and nests nowhere special.
            FacilitiesManager fl = panel.facilitiesLayerFor(pl);
            if (fl != null) {
                // The facilities' network is resolved by the same rules as any other layer,
                // against the same list of loaded networks.
                NetworkLayer facilitiesNetwork = resolvedNetworkOf(panel, fl, loadedNetworks);
                // The comparison is by identity and includes null, so a population with network A
                // and facilities with none also takes this branch.
                if (facilitiesNetwork != bound) {
                    // The population follows the facilities' network; its own
                    // network, if any, is named in brackets.
                    String ownNetwork = bound != null ? bound.getDisplayName() : null;
                    // Taking over the facilities' network puts the population in the same bucket
                    // as its facilities, which is what lets it nest inside them. Example: own
                    // network A, facilities in B, gives "B (plans in A) + <facilities name>".
                    bound = facilitiesNetwork;
                    belongsTo = facilitiesNetwork != null ? facilitiesNetwork.getDisplayName()
                            : loadedNetworks.isEmpty() ? "not assigned to a network yet" : "not set yet";
                    if (ownNetwork != null) {
                        belongsTo = belongsTo + " (plans in " + ownNetwork + ")";
                    }
                }
                // The facilities' name is added in both cases: "A + <facilities name>" when both
                // resolve to A.
                belongsTo = belongsTo + " + " + fl.getDisplayName();
                dependsOn = fl;
            }
        }

        // The resolved network's id decides the tree bucket, and within sets the layer as owner so
        // that all rows from one layer share a key in addNested.
        return new Row(label, kind, bound != null ? bound.getLayerId() : null,
                belongsTo, contents, editTarget).within(layer, dependsOn, groupLabel);
    }

    /**
     * Rebuilds the nested view from the entries themselves: each network
     * with its rows, then bound rows without a resolved network, then rows
     * that never refer to a network. Nesting is read from
     * {@link Row#owner()} and {@link Row#dependsOn()} by identity.
     */
    private void rebuildTree(List<Row> networks, List<Row> rows) {
        // Dropping all children first makes each refresh a full rebuild; no nodes survive from the
        // previous tree.
        treeRoot.removeAllChildren();
        for (Row network : networks) {
            DefaultMutableTreeNode networkNode = new DefaultMutableTreeNode(network);
            List<Row> mine = new ArrayList<>();
            for (Row r : rows) {
                // Rows are bucketed by equal network id, so each bucket is nested on its own and
                // dependencies across buckets do not nest.
                if (network.networkLayerId().equals(r.networkLayerId())) mine.add(r);
            }
            addNested(networkNode, mine);
            treeRoot.add(networkNode);
        }
        // Rows of kinds that refer to a network but have none resolved are
        // kept apart from rows of kinds that never refer to one.
        List<Row> unresolved = new ArrayList<>();
        List<Row> withoutNetwork = new ArrayList<>();
        for (Row r : rows) {
            // Rows with an id were already placed under their network in the loop above.
            if (r.networkLayerId() != null) continue;
            (r.networkBound() ? unresolved : withoutNetwork).add(r);
        }
        if (!unresolved.isEmpty()) {
            // Both catch-all nodes hold plain strings and appear only when they have rows.
            DefaultMutableTreeNode orphans = new DefaultMutableTreeNode("Not assigned to a network yet");
            addNested(orphans, unresolved);
            treeRoot.add(orphans);
        }
        if (!withoutNetwork.isEmpty()) {
            DefaultMutableTreeNode standalone = new DefaultMutableTreeNode("Not part of a network");
            addNested(standalone, withoutNetwork);
            treeRoot.add(standalone);
        }
        // reload tells the JTree that the whole structure changed; without it the view would keep
        // showing the old nodes.
        treeModel.reload();
        // getRowCount is read again on every pass, and each expansion adds visible rows, so the
        // loop reaches nodes that have just been uncovered and leaves the whole tree expanded.
        for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
    }

    /**
     * Files {@code group}'s entries by owner instance, then nests by
     * structure: an owner with several rows gets a node titled by its group
     * label if another owner depends on it or it depends on another owner in
     * the group; an owner with a single row becomes that row's node. Each
     * owner hangs under the node of the layer it depends on, or under
     * {@code parent}.
     */
    private static void addNested(DefaultMutableTreeNode parent, List<Row> group) {
        // The insertion order kept here makes the tree follow the order in which collectRows added
        // the rows. A row without an owner keys itself.
        LinkedHashMap<Object, List<Row>> byOwner = new LinkedHashMap<>();
        for (Row r : group) {
            byOwner.computeIfAbsent(r.owner() != null ? r.owner() : r,
                    k -> new ArrayList<>()).add(r);
        }
        // Marks the owners that some row in this same group depends on; an owner filed in another
        // group is ignored.
        Set<Object> hasDependents = new HashSet<>();
        for (Row r : group) {
            if (r.dependsOn() != null && byOwner.containsKey(r.dependsOn())) {
                hasDependents.add(r.dependsOn());
            }
        }
        Map<Object, DefaultMutableTreeNode> nodeOf = new LinkedHashMap<>();
        for (Map.Entry<Object, List<Row>> e : byOwner.entrySet()) {
            List<Row> owned = e.getValue();
            Row first = owned.get(0);
            // An owner takes part in nesting if something here depends on it, or if it depends on
            // an owner that is also here.
            boolean nests = hasDependents.contains(e.getKey())
                    || (first.dependsOn() != null && byOwner.containsKey(first.dependsOn()));
            // Example: a schedule's three rows with a run that depends on it in the same bucket
            // become one node titled by the schedule's group label. Without the run, the three
            // rows are added flat, and a missing group label also rules out a group node.
            if (owned.size() > 1 && nests && first.groupLabel() != null) {
                DefaultMutableTreeNode groupNode =
                        new DefaultMutableTreeNode(first.groupLabel());
                for (Row r : owned) groupNode.add(new DefaultMutableTreeNode(r));
                nodeOf.put(e.getKey(), groupNode);
            } else if (owned.size() == 1) {
                // A single row always becomes a node of its own, whether or not it takes part in
                // nesting.
                nodeOf.put(e.getKey(), new DefaultMutableTreeNode(first));
            }
            // Several rows not involved in nesting get no node of their own;
            // they are added one by one below.
        }
        // Hosts are looked up only after every node exists, so a dependent that comes before its
        // host in the map still finds it.
        for (Map.Entry<Object, List<Row>> e : byOwner.entrySet()) {
            DefaultMutableTreeNode node = nodeOf.get(e.getKey());
            Row first = e.getValue().get(0);
            // When the owner it depends on has no node in this group, the row hangs under parent
            // instead.
            DefaultMutableTreeNode host = (first.dependsOn() == null) ? parent
                    : nodeOf.getOrDefault(first.dependsOn(), parent);
            if (node != null) {
                host.add(node);
            } else {
                // Owners without a node of their own add their rows as separate leaves under the
                // host.
                for (Row r : e.getValue()) host.add(new DefaultMutableTreeNode(r));
            }
        }
    }

    private void addTableRow(Row r) {
        // Column order matches the header names, and the check mark written for edit targets is
        // the exact string the table renderer compares against.
        tableModel.addRow(new Object[]{r.label(), r.kind(), r.belongsTo(), r.contents(),
                r.editTarget() ? "✓" : ""});
    }
}
