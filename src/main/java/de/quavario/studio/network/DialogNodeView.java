/*
 * A modal dialog for editing the per-mode turn restrictions of the links entering one node. The
 * outer dialog builds the controls and a table. The nested panel keeps an editable copy of each
 * ingoing link's restrictions, draws the node's surroundings up to a chosen depth, and turns left
 * clicks into toggles of single-link disallowed turns. After each edit the panel runs a listener
 * that refreshes the info text and rebuilds the table from that copy. The copy is written to the
 * network's links only by Apply, and Revert reloads it from them.
 */
package de.quavario.studio.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.network.TurnRestrictionsRegistry;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * A dialog to visualize and edit turn restrictions at a node.
 * This dialog allows the user to interactively create and modify turn restrictions
 * by clicking on the links representing possible turns.
 */
public class DialogNodeView extends JDialog {

    /**
     * The node whose ingoing links are edited; the drawing is centred on it.
     */
    private final Node centralNode;
    /**
     * Resolved once at construction and used to look up links by id when clicking and applying,
     * and to collect the selectable modes.
     */
    private final Network network;
    /**
     * Set by applyChanges and never cleared, so isApplied reports whether any apply happened
     * during this dialog's life.
     */
    private boolean applied = false;

    private NodeVisualizationPanel visPanel;
    private JComboBox<String> modeComboBox;
    private JTextPane infoPane;
    private JTable overviewTable;
    private RestrictionsTableModel overviewTableModel;

    /**
     * Both constructors differ only in the parent window type. Each resolves the network before
     * calling init(), because init() builds the panel and the mode list from it.
     */
    public DialogNodeView(JDialog parent, Node node, QuavaRioPanel parentPanel) {
        super(parent, "Node View: " + node.getId(), true);
        this.centralNode = node;
        // Prefer the network holding this node; fall back to the panel's network.
        Network owning = parentPanel.networkHolding(node);
        this.network = owning != null ? owning : parentPanel.getNetwork();

        init();
        UIUtils.addCloseOnWShortcut(this);
    }

    public DialogNodeView(JFrame parent, Node node, QuavaRioPanel parentPanel) {
        super(parent, "Node View: " + node.getId(), true);
        this.centralNode = node;
        Network owning = parentPanel.networkHolding(node);
        this.network = owning != null ? owning : parentPanel.getNetwork();

        init();
        UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * The network backing this view: the network holding the node, or the
     * panel's network if none holds it.
     */
    public Network resolvedNetwork() {
        return network;
    }

    /**
     * Builds the layout, then wires the listeners, then fills the mode box. The listeners are
     * attached first, so later spinner and combo changes reach the panel. The initial state is
     * still pushed explicitly at the end, because filling the box is not relied on to fire the
     * combo listener.
     */
    private void init() {
        setLayout(new BorderLayout(10, 10));
        setSize(1100, 750);
        setLocationRelativeTo(getParent());

        visPanel = new NodeVisualizationPanel(centralNode, network);

        // --- RIGHT SIDE PANEL ---
        JPanel rightPanel = new JPanel(new BorderLayout(5, 10));
        rightPanel.setBorder(new EmptyBorder(10, 0, 10, 10));
        rightPanel.setPreferredSize(new Dimension(380, 0));

        JPanel topControlsPanel = new JPanel();
        topControlsPanel.setLayout(new BoxLayout(topControlsPanel, BoxLayout.Y_AXIS));

        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row1.add(new JLabel("Mode:")); modeComboBox = new JComboBox<>(); row1.add(modeComboBox);
        row1.add(new JLabel("Visual Depth:")); JSpinner sequenceDepthSpinner = new JSpinner(new SpinnerNumberModel(2, 1, 10, 1)); row1.add(sequenceDepthSpinner);

        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        row2.add(new JLabel("Link Spacing:"));
        // True when any ingoing or outgoing link at the node allows the "rail" mode.
        boolean hasRail = centralNode.getIngoingLinks().values().stream().anyMatch(l -> l.getAllowedModes().contains("rail")) ||
                centralNode.getOutgoingLinks().values().stream().anyMatch(l -> l.getAllowedModes().contains("rail"));

        double defaultSpacing = hasRail ? 12.0 : -12.0; // Positive spacing at rail nodes, negative otherwise.
        // The spinner's initial value fires no change event, so the same value is also pushed
        // straight to the panel on the next line. In the panel the sign decides on which side of
        // the shared centre line parallel links are shifted.
        JSpinner linkSpacingSpinner = new JSpinner(new SpinnerNumberModel(defaultSpacing, -50.0, 50.0, 1.0));
        visPanel.setLinkOffset(defaultSpacing);
        row2.add(linkSpacingSpinner);
        row2.add(new JLabel("Label Size:")); JSpinner labelSizeSpinner = new JSpinner(new SpinnerNumberModel(9.0, 1.0, 36.0, 1.0)); row2.add(labelSizeSpinner);

        topControlsPanel.add(row1); topControlsPanel.add(row2);
        rightPanel.add(topControlsPanel, BorderLayout.NORTH);

        JSplitPane rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        infoPane = new JTextPane(); infoPane.setEditable(false); infoPane.setContentType("text/html");
        JScrollPane infoScroll = new JScrollPane(infoPane); infoScroll.setBorder(new TitledBorder("Info & Instructions"));
        rightSplit.setTopComponent(infoScroll);

        overviewTableModel = new RestrictionsTableModel();
        overviewTable = new JTable(overviewTableModel);
        overviewTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane tableScroll = new JScrollPane(overviewTable);
        tableScroll.setBorder(new TitledBorder("All Current Turn Restrictions"));
        rightSplit.setBottomComponent(tableScroll); rightSplit.setResizeWeight(0.3);

        rightPanel.add(rightSplit, BorderLayout.CENTER);

        JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        JPanel visContainer = new JPanel(new BorderLayout()); visContainer.add(visPanel, BorderLayout.CENTER);
        mainSplit.setLeftComponent(visContainer); mainSplit.setRightComponent(rightPanel); mainSplit.setResizeWeight(0.65);
        add(mainSplit, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton applyButton = new JButton("Apply Changes"); JButton revertButton = new JButton("Revert All Unsaved"); JButton closeButton = new JButton("Close");
        buttonPanel.add(applyButton); buttonPanel.add(revertButton); buttonPanel.add(closeButton);
        add(buttonPanel, BorderLayout.SOUTH);

        // The depth spinner was built from int arguments, so its value is an Integer and the cast
        // holds.
        sequenceDepthSpinner.addChangeListener(e -> visPanel.setVisualDepth((Integer) sequenceDepthSpinner.getValue()));
        linkSpacingSpinner.addChangeListener(e -> visPanel.setLinkOffset(((Number) linkSpacingSpinner.getValue()).doubleValue()));
        labelSizeSpinner.addChangeListener(e -> visPanel.setLabelSize(((Number) labelSizeSpinner.getValue()).floatValue()));
        // Changing the mode refilters the drawn links in the panel and may drop the current
        // in-link selection there.
        modeComboBox.addActionListener(e -> visPanel.setSelectedMode(getSelectedMode()));

        applyButton.addActionListener(e -> applyChanges());
        revertButton.addActionListener(e -> revertAllUnsaved());
        closeButton.addActionListener(e -> dispose());

        visPanel.setListener(this::onVisPanelUpdate);

        // Adjusting events are skipped so the highlight is set once per finished selection. The
        // view row is converted to a model row because the model's parallel id lists are indexed
        // by model row.
        overviewTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                int row = overviewTable.getSelectedRow();
                if (row >= 0) {
                    int modelRow = overviewTable.convertRowIndexToModel(row);
                    Id<Link> inLink = overviewTableModel.getInLinkAt(modelRow);
                    List<Id<Link>> seq = overviewTableModel.getSequenceAt(modelRow);
                    visPanel.setHighlightedRestriction(inLink, seq);
                } else {
                    visPanel.setHighlightedRestriction(null, null);
                }
            }
        });

        // Bound for the whole focused window, so Esc deselects even when the table or a spinner
        // has focus.
        visPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "deselect");
        visPanel.getActionMap().put("deselect", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                // The restrictions are not changed here, so the table is not rebuilt; only the
                // info text is refreshed.
                visPanel.resetSelection(); overviewTable.clearSelection(); updateInfoPane();
            }
        });

        // DefaultComboBoxModel selects the first element added, so the panel starts filtered to
        // the alphabetically first mode, or to no filter (null) when the network has no modes.
        populateModeComboBox();
        visPanel.setSelectedMode(getSelectedMode());
        updateInfoPane(); updateOverviewTable();
    }

    /**
     * Discards every edit since the last apply by reloading the copy from the links' registries.
     * The applied flag is left as it is.
     */
    private void revertAllUnsaved() {
        visPanel.revertAllChanges(); overviewTable.clearSelection(); updateInfoPane(); updateOverviewTable();
    }

    /**
     * Runs after each panel change that may alter the selection or the restrictions.
     */
    private void onVisPanelUpdate() {
        updateInfoPane(); updateOverviewTable();
    }

    /**
     * Rebuilds the whole table, one row per disallowed sequence for each in-link and mode. Row
     * order follows HashMap iteration, so a row's position can change between rebuilds.
     */
    private void updateOverviewTable() {
        overviewTableModel.clear();
        Map<Id<Link>, Map<String, Set<List<Id<Link>>>>> model = visPanel.getRestrictionsModel();
        for (Map.Entry<Id<Link>, Map<String, Set<List<Id<Link>>>>> e : model.entrySet()) {
            Id<Link> inLink = e.getKey();
            for (Map.Entry<String, Set<List<Id<Link>>>> me : e.getValue().entrySet()) {
                String mode = me.getKey(); Set<List<Id<Link>>> seqs = me.getValue();
                // A mode key can map to null when getDisallowedSequencesForCurrentSelection read a
                // mode with no entry yet; those keys are skipped.
                if (seqs != null) {
                    for (List<Id<Link>> seq : seqs) overviewTableModel.addRestriction(inLink, mode, seq);
                }
            }
        }
    }

    /**
     * Modes are gathered from every link in the network, not only the links at this node, and
     * sorted alphabetically. An empty network leaves the box empty.
     */
    private void populateModeComboBox() {
        Set<String> modes = network.getLinks().values().stream()
                .flatMap(l -> l.getAllowedModes().stream())
                .collect(Collectors.toSet());
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        modes.stream().sorted().forEach(model::addElement);
        modeComboBox.setModel(model);
    }

    /**
     * Returns null when the box is empty.
     */
    private String getSelectedMode() {
        return (String) modeComboBox.getSelectedItem();
    }

    private void updateInfoPane() {
        StringBuilder sb = new StringBuilder("<html><body style='font-family:sans-serif; font-size:10pt;'>");
        String selectedMode = getSelectedMode();
        // With no modes at all there is nothing to edit, so only this message is shown.
        if (selectedMode == null) { sb.append("No modes found."); infoPane.setText(sb.toString()); return; }
        Link selectedInLink = visPanel.getSelectedInLink();
        // The text depends on whether an ingoing link is selected: first the selection step and
        // navigation help, then the toggle and deselect steps for that link.
        if (selectedInLink == null) {
            sb.append("<b>1. Left-click</b> an ingoing link (orange).<br><hr>");
            sb.append("<b>Navigation:</b><br>- <b>Scroll:</b> Zoom in/out<br>- <b>Right-click drag:</b> Pan map<br><hr>");
            sb.append("Select a row in the table below to highlight existing restrictions.");
        } else {
            sb.append("<b>Editing:</b> ").append(selectedInLink.getId()).append("<br><hr>");
            sb.append("<b>2. Toggle Turns:</b> Left-click blue/red stubs.<br>");
            sb.append("<b>3. Deselect:</b> Right-click or press <b>Esc</b>.");
        }
        sb.append("</body></html>"); infoPane.setText(sb.toString());
    }

    /**
     * For each in-link in the working copy, a fresh registry is built from all its modes and
     * sequences. It is stored on the link, or the link's restrictions are removed when the
     * registry holds nothing. Every ingoing link has an entry in the copy, so each one is
     * rewritten, touched or not. Ids that no longer resolve in the network are skipped.
     */
    private void applyChanges() {
        Map<Id<Link>, Map<String, Set<List<Id<Link>>>>> finalModel = visPanel.getRestrictionsModel();
        finalModel.forEach((inLinkId, modeRestrictions) -> {
            Link inLink = network.getLinks().get(inLinkId);
            if (inLink == null) return;
            TurnRestrictionsRegistry registry = new TurnRestrictionsRegistry();
            modeRestrictions.forEach((mode, sequences) -> {
                // A mode whose set was emptied by toggling registers nothing.
                if (sequences != null) sequences.forEach(seq -> registry.registerRestriction(mode, seq));
            });
            if (registry.hasNoRestrictions()) MStudioNetworkUtils.removeTurnRestrictions(inLink);
            else MStudioNetworkUtils.setTurnRestrictionsRegistry(inLink, registry);
        });
        this.applied = true;
        // The copy is unchanged, so the table keeps its rows; only the selection and the info text
        // are reset.
        visPanel.resetSelection(); updateInfoPane();
    }

    public boolean isApplied() {
        return applied;
    }

    /**
     * Shows each restriction as strings. The parallel lists keep the original in-link id and
     * sequence per row so a selected row can be mapped back for highlighting. Rows must be added
     * only through addRestriction and removed only through clear, or the lists fall out of step
     * with the rows.
     */
    private static class RestrictionsTableModel extends DefaultTableModel {
        private final List<Id<Link>> rowInLinks = new ArrayList<>();
        private final List<List<Id<Link>>> rowSequences = new ArrayList<>();
        public RestrictionsTableModel() { super(new String[]{"In-Link", "Mode", "Disallowed Turn"}, 0); }
        @Override public boolean isCellEditable(int row, int col) { return false; }
        public void clear() { setRowCount(0); rowInLinks.clear(); rowSequences.clear(); }
        public void addRestriction(Id<Link> inLink, String mode, List<Id<Link>> seq) {
            // A single-link turn shows as one id; longer sequences are joined with arrows in
            // order.
            String seqStr = seq.stream().map(Id::toString).collect(Collectors.joining(" -> "));
            this.addRow(new Object[]{inLink.toString(), mode, seqStr});
            rowInLinks.add(inLink); rowSequences.add(seq);
        }
        /**
         * Both getters take a model row index, not a view row.
         */
        public Id<Link> getInLinkAt(int row) { return rowInLinks.get(row); }
        public List<Id<Link>> getSequenceAt(int row) { return rowSequences.get(row); }
    }

    /**
     * Draws the node's surroundings, owns the editable restrictions copy and handles selection,
     * toggling, pan and zoom. Filtering by mode or depth rebuilds the drawn set. Changing the
     * selection or the restrictions recomputes the downstream sets used for colouring, and each
     * paint rebuilds the hit shapes used by clicks.
     */
    private static class NodeVisualizationPanel extends JPanel {
        private final Node centralNode;
        private final Network network;
        /**
         * Number of link hops drawn outward from the node; 1 shows only its own in and out links.
         */
        private int visualDepth = 2;
        private final Set<Link> linksToDraw = new HashSet<>();
        private final Set<Node> nodesToDraw = new HashSet<>();
        /**
         * Screen-space click targets keyed by link id, rebuilt on every paint, so a click is
         * tested against the geometry of the last paint.
         */
        private final Map<Id<Link>, Shape> linkShapes = new HashMap<>();

        /**
         * View state: a screen point is translate plus world coordinate times zoom, with world y
         * negated before the transform.
         */
        private double zoomFactor = 1.0, translateX = 0.0, translateY = 0.0;
        private Point lastMousePos;
        /**
         * When true, the next getTransform fits the view to the drawn nodes before building the
         * transform.
         */
        private boolean isInitialTransform = true;

        private Link selectedInLink = null;
        private String selectedMode = null;
        /**
         * Working copy: ingoing link id to mode to the set of disallowed sequences, each a list of
         * link ids. Edits change only this map until the dialog applies it.
         */
        private final Map<Id<Link>, Map<String, Set<List<Id<Link>>>>> restrictionsModel = new HashMap<>();
        /**
         * Key is the two end node ids in sorted order, so links A→B and B→A share a group. Each
         * list is sorted by link id to give each parallel link a stable offset index.
         */
        private final Map<String, List<Link>> linkGroups = new HashMap<>();

        private Id<Link> highlightedInLink = null;
        /**
         * Set from the table selection; drawn as a green halo independently of the click
         * selection.
         */
        private List<Id<Link>> highlightedSequence = null;

        private Runnable updateListener;
        private static final Color COLOR_DEFAULT = Color.GRAY;
        private static final Color COLOR_SELECTED_IN = new Color(255, 215, 0);
        private static final Color COLOR_ALLOWED_OUT = new Color(60, 120, 216);
        private static final Color COLOR_FORBIDDEN_OUT = Color.LIGHT_GRAY;
        private static final Color COLOR_HIGHLIGHT_HALO = new Color(50, 205, 50, 100); // Rich transparent Neon Green
        private static final BasicStroke STROKE_THIN = new BasicStroke(1.5f), STROKE_NORMAL = new BasicStroke(3.0f), STROKE_FAT = new BasicStroke(6.0f);
        /**
         * Pixel distance between parallel links; the sign picks the side.
         */
        private double screenOffsetPx = 12.0;
        private float labelSizePx = 9.0f;
        /**
         * Filled only while an in-link is selected. The first set holds the ids still reachable
         * under the mode and the restrictions; the second holds every drawn link within the depth,
         * which are the links a click may toggle.
         */
        private final Set<Id<Link>> reachableLinks = new HashSet<>(), allDownstreamLinks = new HashSet<>();

        /**
         * Screen geometry of one link for a single paint: the endpoints pulled in from the nodes,
         * the unit direction, the style and the label text.
         */
        private static class LinkGeom {
            java.awt.geom.Point2D.Double p1_stub, p2_stub;
            double vx, vy;
            Color color;
            BasicStroke stroke;
            String id;
        }

        public NodeVisualizationPanel(Node centralNode, Network network) {
            this.centralNode = centralNode; this.network = network;
            // selectedMode is still null here, so the first excerpt includes links of every mode
            // until the dialog pushes a mode.
            initializeRestrictionsModel(); buildNetworkExcerpt();
            MouseAdapter mouseHandler = new MouseAdapter() {
                // Recorded for every button so a right drag measures its first delta from the
                // press point.
                @Override public void mousePressed(MouseEvent e) { lastMousePos = e.getPoint(); }
                @Override public void mouseDragged(MouseEvent e) {
                    // Pan with right-button drag (the right button is reserved for
                    // panning / deselecting; the left button selects and toggles turns).
                    if (SwingUtilities.isRightMouseButton(e)) {
                        translateX += e.getX() - lastMousePos.x;
                        translateY += e.getY() - lastMousePos.y;
                        lastMousePos = e.getPoint();
                        repaint();
                    }
                }
                @Override public void mouseClicked(MouseEvent e) {
                    // Clicking/editing is a left-button gesture; the right button
                    // only pans (drag) and resets the current selection.
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        handleMouseClick(e);
                    } else if (SwingUtilities.isRightMouseButton(e)) {
                        resetSelection();
                        if (updateListener != null) {
                            updateListener.run();
                        }
                    }
                }
                @Override public void mouseWheelMoved(MouseWheelEvent e) {
                    // Each wheel notch scales by 1.1, and wheel-up (negative rotation) zooms in.
                    // The translation keeps the world point under the cursor fixed. For example,
                    // with the cursor at x=100, translateX 0 and zoom 1 → 1.1, translateX becomes
                    // 100 − 100·1.1 = −10, and world x 100 still maps to −10 + 110 = 100.
                    double zoomAmount = Math.pow(1.1, -e.getWheelRotation()); java.awt.Point p = e.getPoint();
                    translateX = p.x - (p.x - translateX) * zoomAmount; translateY = p.y - (p.y - translateY) * zoomAmount;
                    zoomFactor *= zoomAmount; repaint();
                }
            };
            addMouseListener(mouseHandler); addMouseMotionListener(mouseHandler); addMouseWheelListener(mouseHandler);
        }

        /**
         * The fit runs lazily during painting, because the panel size is known only once it has
         * been laid out.
         */
        private AffineTransform getTransform() {
            if (isInitialTransform) { resetView(); isInitialTransform = false; }
            AffineTransform at = new AffineTransform(); at.translate(translateX, translateY); at.scale(zoomFactor, zoomFactor); return at;
        }

        /**
         * Picks the zoom so the drawn node farthest from the centre lies 0.4 of the width or
         * height from the middle, whichever is tighter. For example, width 1000, height 800 and
         * maxDist 200 give min(2, 1.6) = 1.6. The centre node is placed at the middle, and
         * translateY adds because world y is negated.
         */
        private void resetView() {
            if (nodesToDraw.isEmpty() || getWidth() == 0) return;
            MStudioCoord center = centralNode.getCoord();
            double maxDist = 0;
            for (Node n : nodesToDraw) maxDist = Math.max(maxDist, MStudioNetworkUtils.getEuclideanDistance(center, n.getCoord()));
            this.zoomFactor = maxDist == 0 ? 1 : Math.min(getWidth() / (2.5 * maxDist), getHeight() / (2.5 * maxDist));
            this.translateX = getWidth() / 2.0 - center.getX() * zoomFactor;
            this.translateY = getHeight() / 2.0 + center.getY() * zoomFactor;
        }

        public void setLinkOffset(double offset) { this.screenOffsetPx = offset; repaint(); }
        public void setLabelSize(float size) { this.labelSizePx = size; repaint(); }
        /**
         * A new depth changes which nodes are drawn, so the view is refitted on the next paint and
         * the downstream sets are recomputed.
         */
        public void setVisualDepth(int depth) { this.visualDepth = depth; buildNetworkExcerpt(); isInitialTransform = true; updateDownstreamState(); repaint(); }
        public void setSelectedMode(String mode) {
            this.selectedMode = mode; buildNetworkExcerpt();
            // If the selected in-link is not drawn for the new mode, the selection and the table
            // highlight are dropped and the dialog is told so it can refresh.
            if (selectedInLink != null && !linksToDraw.contains(selectedInLink)) {
                selectedInLink = null; highlightedInLink = null; highlightedSequence = null;
                if (updateListener != null) updateListener.run();
            }
            updateDownstreamState(); repaint();
        }
        public void setListener(Runnable listener) { this.updateListener = listener; }
        public Link getSelectedInLink() { return selectedInLink; }
        public void setHighlightedRestriction(Id<Link> inLink, List<Id<Link>> sequence) { this.highlightedInLink = inLink; this.highlightedSequence = sequence; repaint(); }
        /**
         * Does not run the update listener; callers that need the dialog refreshed run it
         * themselves.
         */
        public void resetSelection() { selectedInLink = null; highlightedInLink = null; highlightedSequence = null; updateDownstreamState(); repaint(); }
        /**
         * Each ingoing link gets an entry even without restrictions. Each mode's sequences are
         * copied into a new set, so toggling never changes the registry's own sets.
         */
        private void initializeRestrictionsModel() {
            restrictionsModel.clear();
            for (Link inLink : centralNode.getIngoingLinks().values()) {
                Map<String, Set<List<Id<Link>>>> modeRestrictions = new HashMap<>();
                TurnRestrictionsRegistry existing = MStudioNetworkUtils.getTurnRestrictionsRegistry(inLink);
                if (existing != null) existing.getReadonlyMap().forEach((mode, sequences) -> modeRestrictions.put(mode, new HashSet<>(sequences)));
                restrictionsModel.put(inLink.getId(), modeRestrictions);
            }
        }
        public void revertAllChanges() { initializeRestrictionsModel(); resetSelection(); }
        /**
         * Runs a level-by-level breadth-first search over drawn links only, for at most
         * visualDepth levels, twice. The first pass collects every downstream link. The second
         * stops at links that do not allow the selected mode, or whose id begins a disallowed
         * sequence of the selected in-link, so nothing past them is reached through them.
         */
        private void updateDownstreamState() {
            allDownstreamLinks.clear(); reachableLinks.clear(); if (selectedInLink == null) return;
            Queue<Node> fringeAll = new LinkedList<>(); Set<Node> visitedAll = new HashSet<>();
            fringeAll.add(centralNode); visitedAll.add(centralNode);
            // The fringe size is taken at the start of each level so only that level's nodes are
            // expanded before the depth counter advances.
            for (int d = 0; !fringeAll.isEmpty() && d < visualDepth; d++) {
                int size = fringeAll.size();
                for (int i = 0; i < size; i++) {
                    Node curr = fringeAll.poll();
                    for (Link out : curr.getOutgoingLinks().values()) {
                        if (linksToDraw.contains(out)) {
                            allDownstreamLinks.add(out.getId());
                            if (visitedAll.add(out.getToNode())) fringeAll.add(out.getToNode());
                        }
                    }
                }
            }
            Set<Id<Link>> disallowed = new HashSet<>();
            Set<List<Id<Link>>> sequences = getDisallowedSequencesForCurrentSelection();
            // Only the first link of each sequence is used; longer sequences block just their
            // first link here.
            if (sequences != null) sequences.forEach(s -> { if (!s.isEmpty()) disallowed.add(s.get(0)); });
            Queue<Node> fringeReach = new LinkedList<>(); Set<Node> visitedReach = new HashSet<>();
            fringeReach.add(centralNode); visitedReach.add(centralNode);
            for (int d = 0; !fringeReach.isEmpty() && d < visualDepth; d++) {
                int size = fringeReach.size();
                for (int i = 0; i < size; i++) {
                    Node curr = fringeReach.poll();
                    for (Link out : curr.getOutgoingLinks().values()) {
                        if (linksToDraw.contains(out)) {
                            boolean modeOK = (selectedMode == null || out.getAllowedModes().contains(selectedMode));
                            if (modeOK && !disallowed.contains(out.getId())) {
                                reachableLinks.add(out.getId());
                                if (visitedReach.add(out.getToNode())) fringeReach.add(out.getToNode());
                            }
                        }
                    }
                }
            }
        }
        /**
         * Handles a left click. The first shape containing the point, in the reversed entry order,
         * gives the clicked link, and a miss does nothing. With no selection, only a link entering
         * the node can be selected. Clicking the selected link deselects it, and clicking a
         * downstream link toggles its turn.
         */
        private void handleMouseClick(MouseEvent e) {
            java.awt.geom.Point2D p = e.getPoint();
            Link clickedLink = null;
            List<Map.Entry<Id<Link>, Shape>> entries = new ArrayList<>(linkShapes.entrySet());
            java.util.Collections.reverse(entries);
            for (Map.Entry<Id<Link>, Shape> entry : entries) {
                if (entry.getValue().contains(p)) { clickedLink = network.getLinks().get(entry.getKey()); break; }
            }
            if (clickedLink == null) return;
            if (selectedInLink == null) {
                if (centralNode.getIngoingLinks().containsKey(clickedLink.getId())) { selectedInLink = clickedLink; updateDownstreamState(); }
            } else if (clickedLink == selectedInLink) resetSelection();
            else if (allDownstreamLinks.contains(clickedLink.getId())) {
                List<Id<Link>> turn = List.of(clickedLink.getId());
                Map<String, Set<List<Id<Link>>>> rules = restrictionsModel.computeIfAbsent(selectedInLink.getId(), k -> new HashMap<>());
                Set<List<Id<Link>>> disallowed = rules.computeIfAbsent(selectedMode, k -> new HashSet<>());
                // Toggle: the turn is removed if present and added otherwise. So clicking the same
                // out-link twice leaves the set as it was.
                if (!disallowed.remove(turn)) disallowed.add(turn);
                updateDownstreamState();
            }
            // Runs after every click that hit a link, including ignored ones, so the dialog's text
            // and table stay current.
            if (updateListener != null) updateListener.run(); repaint();
        }
        /**
         * Depth 1 takes the node's ingoing and outgoing links that allow the mode. Each further
         * level adds the mode-allowed outgoing links of the previous level's end nodes. With depth
         * 2, for example, the links leaving the out-links' end nodes are added too. Ingoing links
         * are never followed upstream.
         */
        private void buildNetworkExcerpt() {
            linksToDraw.clear();
            nodesToDraw.clear();
            linkGroups.clear();
            nodesToDraw.add(centralNode);
            Set<Node> currentFringe = new HashSet<>();
            for (Link l : centralNode.getIngoingLinks().values()) {
                if (selectedMode == null || l.getAllowedModes().contains(selectedMode)) {
                    linksToDraw.add(l);
                    nodesToDraw.add(l.getFromNode());
                }
            }
            for (Link l : centralNode.getOutgoingLinks().values()) {
                if (selectedMode == null || l.getAllowedModes().contains(selectedMode)) {
                    linksToDraw.add(l);
                    nodesToDraw.add(l.getToNode());
                    currentFringe.add(l.getToNode());
                }
            }
            for (int i = 1; i < visualDepth; i++) {
                Set<Node> nextFringe = new HashSet<>();
                for (Node f : currentFringe) {
                    for (Link out : f.getOutgoingLinks().values()) {
                        if (selectedMode == null || out.getAllowedModes().contains(selectedMode)) {
                            linksToDraw.add(out);
                            nodesToDraw.add(out.getToNode());
                            nextFringe.add(out.getToNode());
                        }
                    }
                }
                currentFringe = nextFringe;
            }
            for (Link l : linksToDraw) {
                String id1 = l.getFromNode().getId().toString();
                String id2 = l.getToNode().getId().toString();
                // Sorting the two ids makes both directions of a node pair produce the same key.
                String key = id1.compareTo(id2) < 0 ? id1 + "_" + id2 : id2 + "_" + id1;
                linkGroups.computeIfAbsent(key, k -> new ArrayList<>()).add(l);
            }
            // Sorting by id string gives each parallel link a fixed index, so offsets stay stable
            // between paints.
            linkGroups.values().forEach(g -> g.sort(Comparator.comparing(l -> l.getId().toString())));
        }

        /**
         * Paints in layers: link geometry, the table halo curve, turn curves for the selection,
         * link stubs with labels and hit shapes, and the nodes on top.
         */
        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g); Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            AffineTransform viewTransform = getTransform();
            linkShapes.clear();
            
            Map<Id<Link>, LinkGeom> linkGeoms = new HashMap<>();
            double gap = 25.0;

            for (Link link : linksToDraw) {
                // World y is negated so that larger y is drawn higher on screen.
                java.awt.geom.Point2D p1_w = new java.awt.geom.Point2D.Double(link.getFromNode().getCoord().getX(), -link.getFromNode().getCoord().getY());
                java.awt.geom.Point2D p2_w = new java.awt.geom.Point2D.Double(link.getToNode().getCoord().getX(), -link.getToNode().getCoord().getY());
                java.awt.geom.Point2D p1 = viewTransform.transform(p1_w, null); java.awt.geom.Point2D p2 = viewTransform.transform(p2_w, null);
                
                String id1 = link.getFromNode().getId().toString(); String id2 = link.getToNode().getId().toString();
                String key = id1.compareTo(id2) < 0 ? id1 + "_" + id2 : id2 + "_" + id1;
                List<Link> group = linkGroups.get(key);
                
                if (group != null && group.size() > 1) {
                    // The forward/backward test uses the same id comparison as the group key. Both
                    // directions therefore share one reference direction and one normal, and
                    // opposite signs put them on opposite sides.
                    boolean isForward = link.getFromNode().getId().toString().compareTo(link.getToNode().getId().toString()) < 0;
                    double cdx, cdy;
                    if (isForward) { cdx = p2.getX() - p1.getX(); cdy = p2.getY() - p1.getY(); } 
                    else { cdx = p1.getX() - p2.getX(); cdy = p1.getY() - p2.getY(); }
                    double clen = Math.hypot(cdx, cdy);
                    // The unit normal of the reference direction; coincident endpoints fall back
                    // to (1, 0).
                    double nx = clen > 0.001 ? cdy / clen : 1, ny = clen > 0.001 ? -cdx / clen : 0;
                    List<Link> forwardLinks = new ArrayList<>(), backwardLinks = new ArrayList<>();
                    for (Link l : group) {
                        if (l.getFromNode().getId().toString().compareTo(l.getToNode().getId().toString()) < 0) forwardLinks.add(l);
                        else backwardLinks.add(l);
                    }
                    double dist = 0;
                    // With a spacing of 12, forward links sit 6, 18, 30… px to one side and
                    // backward links −6, −18… px to the other. A negative spacing swaps the sides.
                    if (isForward) { int idx = forwardLinks.indexOf(link); dist = (screenOffsetPx / 2.0) + idx * screenOffsetPx; } 
                    else { int idx = backwardLinks.indexOf(link); dist = -(screenOffsetPx / 2.0) - idx * screenOffsetPx; }
                    p1 = new java.awt.geom.Point2D.Double(p1.getX() + nx * dist, p1.getY() + ny * dist);
                    p2 = new java.awt.geom.Point2D.Double(p2.getX() + nx * dist, p2.getY() + ny * dist);
                }

                double dx = p2.getX() - p1.getX(), dy = p2.getY() - p1.getY(), len = Math.hypot(dx, dy);
                double vx = len > 0.001 ? dx / len : 1, vy = len > 0.001 ? dy / len : 0;
                // Each end is pulled in by 25 px, or by 30% of the length on short links. For
                // example, a 50 px link is pulled in 15 px per end, leaving a 20 px stub.
                double actualGap = Math.min(gap, len * 0.3);
                
                LinkGeom lg = new LinkGeom();
                lg.p1_stub = new java.awt.geom.Point2D.Double(p1.getX() + vx * actualGap, p1.getY() + vy * actualGap);
                lg.p2_stub = new java.awt.geom.Point2D.Double(p2.getX() - vx * actualGap, p2.getY() - vy * actualGap);
                lg.vx = vx; lg.vy = vy;
                lg.id = link.getId().toString();

                // The style encodes the state: the selected in-link is gold and fat, a disallowed
                // turn is crimson and fat, a reachable link is blue, and other links are thin
                // light grey. Without a selection, the mode-allowed in-links are orange and the
                // rest are grey.
                if (link == selectedInLink) { lg.color = COLOR_SELECTED_IN; lg.stroke = STROKE_FAT; }
                else if (selectedInLink != null) {
                    if (getDisallowedSequencesForCurrentSelection() != null && getDisallowedSequencesForCurrentSelection().contains(List.of(link.getId()))) { lg.color = new Color(220, 20, 60); lg.stroke = STROKE_FAT; }
                    else if (reachableLinks.contains(link.getId())) { lg.color = COLOR_ALLOWED_OUT; lg.stroke = STROKE_NORMAL; }
                    else { lg.color = COLOR_FORBIDDEN_OUT; lg.stroke = STROKE_THIN; }
                } else { lg.color = (centralNode.getIngoingLinks().containsKey(link.getId()) && (selectedMode == null || link.getAllowedModes().contains(selectedMode))) ? Color.ORANGE : COLOR_DEFAULT; lg.stroke = STROKE_NORMAL; }
                
                linkGeoms.put(link.getId(), lg);
            }

            // Draw table-selected turn restriction highlight
            if (highlightedInLink != null && highlightedSequence != null && !highlightedSequence.isEmpty()) {
                LinkGeom lgIn = linkGeoms.get(highlightedInLink);
                LinkGeom lgOut = linkGeoms.get(highlightedSequence.get(0));
                if (lgIn != null && lgOut != null) {
                    // The control points lie 20 px (0.8 × gap) along each stub's direction, so the
                    // curve leaves the in-link and enters the out-link in line with them.
                    double c1x = lgIn.p2_stub.x + lgIn.vx * gap * 0.8, c1y = lgIn.p2_stub.y + lgIn.vy * gap * 0.8;
                    double c2x = lgOut.p1_stub.x - lgOut.vx * gap * 0.8, c2y = lgOut.p1_stub.y - lgOut.vy * gap * 0.8;
                    Path2D.Double path = new Path2D.Double();
                    path.moveTo(lgIn.p2_stub.x, lgIn.p2_stub.y);
                    path.curveTo(c1x, c1y, c2x, c2y, lgOut.p1_stub.x, lgOut.p1_stub.y);
                    
                    g2.setColor(COLOR_HIGHLIGHT_HALO);
                    g2.setStroke(new BasicStroke(16, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.draw(path);
                }
            }

            // At each drawn node, a curve is drawn from every drawn in-link that is selected or
            // reachable to every drawn out-link there. Only turns from the selected in-link itself
            // can be marked forbidden.
            if (selectedInLink != null) {
                for (Node n : nodesToDraw) {
                    for (Link inL : n.getIngoingLinks().values()) {
                        if (linksToDraw.contains(inL) && (inL == selectedInLink || reachableLinks.contains(inL.getId()))) {
                            for (Link outL : n.getOutgoingLinks().values()) {
                                if (linksToDraw.contains(outL)) {
                                    LinkGeom lgIn = linkGeoms.get(inL.getId());
                                    LinkGeom lgOut = linkGeoms.get(outL.getId());
                                    if (lgIn != null && lgOut != null) {
                                        boolean forbidden = inL == selectedInLink && getDisallowedSequencesForCurrentSelection() != null && getDisallowedSequencesForCurrentSelection().contains(List.of(outL.getId()));
                                        // Forbidden turns are translucent red, turns onto
                                        // reachable links translucent blue, and the rest faint
                                        // grey and thin.
                                        Color c = forbidden ? new Color(220, 20, 60, 160) : (reachableLinks.contains(outL.getId()) ? new Color(50, 150, 250, 160) : new Color(150, 150, 150, 80));
                                        int thick = (forbidden || reachableLinks.contains(outL.getId())) ? 6 : 2;
                                        
                                        double c1x = lgIn.p2_stub.x + lgIn.vx * gap * 0.8, c1y = lgIn.p2_stub.y + lgIn.vy * gap * 0.8;
                                        double c2x = lgOut.p1_stub.x - lgOut.vx * gap * 0.8, c2y = lgOut.p1_stub.y - lgOut.vy * gap * 0.8;
                                        Path2D.Double path = new Path2D.Double();
                                        path.moveTo(lgIn.p2_stub.x, lgIn.p2_stub.y);
                                        path.curveTo(c1x, c1y, c2x, c2y, lgOut.p1_stub.x, lgOut.p1_stub.y);
                                        g2.setColor(c); g2.setStroke(new BasicStroke(thick)); g2.draw(path);
                                        drawCurveArrowHead(g2, c2x, c2y, lgOut.p1_stub.x, lgOut.p1_stub.y, thick, Math.max(10.0, thick * 1.2), c);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            g2.setFont(g2.getFont().deriveFont(labelSizePx)); FontMetrics fm = g2.getFontMetrics();
            for (Link link : linksToDraw) {
                LinkGeom lg = linkGeoms.get(link.getId());
                // The click target is a 15 px wide band around the stub, in screen coordinates of
                // this paint.
                linkShapes.put(link.getId(), new BasicStroke(15.0f).createStrokedShape(new java.awt.geom.Line2D.Double(lg.p1_stub, lg.p2_stub)));

                // Draw the table-selected turn restriction highlight *around* the selected link pair
                if (highlightedInLink != null && highlightedSequence != null && (link.getId().equals(highlightedInLink) || highlightedSequence.contains(link.getId()))) {
                    g2.setColor(COLOR_HIGHLIGHT_HALO);
                    g2.setStroke(new BasicStroke(16, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.drawLine((int)lg.p1_stub.x, (int)lg.p1_stub.y, (int)lg.p2_stub.x, (int)lg.p2_stub.y);
                }

                g2.setColor(lg.color); g2.setStroke(lg.stroke); g2.drawLine((int)lg.p1_stub.x, (int)lg.p1_stub.y, (int)lg.p2_stub.x, (int)lg.p2_stub.y);
                drawArrowHead(g2, lg.p1_stub.x, lg.p1_stub.y, lg.p2_stub.x, lg.p2_stub.y);
                
                String text = lg.id; 
                int textW = fm.stringWidth(text), textH = fm.getHeight(), ascent = fm.getAscent();
                int midX = (int) ((lg.p1_stub.x + lg.p2_stub.x) / 2.0), midY = (int) ((lg.p1_stub.y + lg.p2_stub.y) / 2.0);

                g2.setColor(new Color(255, 255, 255, 200)); 
                // A translucent white box behind the id keeps it readable over the lines.
                g2.fillRoundRect(midX - textW/2 - 2, midY - textH/2 - 2, textW + 4, textH + 4, 4, 4);
                g2.setColor(Color.DARK_GRAY);
                g2.drawString(text, midX - textW/2, midY - textH/2 + ascent);
            }

            // Nodes are drawn last so their dots sit over the link ends; the centre node is larger
            // and purple.
            for (Node n : nodesToDraw) {
                java.awt.geom.Point2D p_w = new java.awt.geom.Point2D.Double(n.getCoord().getX(), -n.getCoord().getY());
                java.awt.geom.Point2D p = viewTransform.transform(p_w, null);
                double r = (n == centralNode) ? 8.0 : 3.0; g2.setColor(n == centralNode ? new Color(128, 0, 128, 200) : Color.GRAY);
                g2.fill(new Ellipse2D.Double(p.getX() - r, p.getY() - r, 2 * r, 2 * r));
            }
            g2.dispose();
        }
        /**
         * Fills a triangle with its tip at (ex, ey), pointing along the direction from the control
         * point (px, py). Its length is al and its base width is at least 8 px, scaling with the
         * stroke thickness t.
         */
        private void drawCurveArrowHead(Graphics2D g2, double px, double py, double ex, double ey, int t, double al, Color c) {
            double angle = Math.atan2(ey - py, ex - px), aw = Math.max(8.0, t * 1.6), bx = ex - al * Math.cos(angle), by = ey - al * Math.sin(angle);
            Path2D.Double h = new Path2D.Double(); h.moveTo(ex, ey);
            h.lineTo(bx + (aw/2) * Math.sin(angle), by - (aw/2) * Math.cos(angle));
            h.lineTo(bx - (aw/2) * Math.sin(angle), by + (aw/2) * Math.cos(angle));
            h.closePath(); g2.setColor(c); g2.fill(h);
        }
        /**
         * Draws two 10 px strokes back from the end point at ±30°, in the current colour and
         * stroke.
         */
        private void drawArrowHead(Graphics2D g2, double x1, double y1, double x2, double y2) {
            double angle = Math.atan2(y2 - y1, x2 - x1); int len = 10;
            g2.drawLine((int)x2, (int)y2, (int)(x2 - len * Math.cos(angle - Math.PI / 6)), (int)(y2 - len * Math.sin(angle - Math.PI / 6)));
            g2.drawLine((int)x2, (int)y2, (int)(x2 - len * Math.cos(angle + Math.PI / 6)), (int)(y2 - len * Math.sin(angle + Math.PI / 6)));
        }
        /**
         * Returns the live working map, not a copy, so the dialog reads the current edits.
         */
        public Map<Id<Link>, Map<String, Set<List<Id<Link>>>>> getRestrictionsModel() { return restrictionsModel; }
        /**
         * Returns null with no selection, or when the selected mode has no set yet. As a side
         * effect, it creates an empty mode map for the selected in-link if none exists.
         */
        public Set<List<Id<Link>>> getDisallowedSequencesForCurrentSelection() {
            if (selectedInLink == null) return null;
            return restrictionsModel.computeIfAbsent(selectedInLink.getId(), k -> new HashMap<>()).get(selectedMode);
        }
    }
}
