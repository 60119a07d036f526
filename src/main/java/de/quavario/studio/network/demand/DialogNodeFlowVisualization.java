/*
 * Shows how many trips and passengers turn from each incoming link to each outgoing link of one
 * network node within a chosen hour range, both as a table and as a zoomable diagram. updateData
 * pulls per-turn counts from the events layer for the slider's time window and scales them into
 * two maps keyed "inLinkId->outLinkId". It then rebuilds the table and asks the canvas to repaint.
 * FlowCanvas reads those maps, the offset slider and the metric selector on every paint, so a
 * control change needs only a repaint or an updateData call. Selecting a table row passes its link
 * ids to the canvas, which outlines that turn in green.
 */
package de.quavario.studio.network.demand;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Frame owning the controls and the shared count maps; the inner canvas reads its fields directly,
 * so they must be assigned before updateData runs or the first paint happens.
 */
public class DialogNodeFlowVisualization extends JFrame {
    private final Node node;
    private final QuavaRioPanel panel;
    private final EventsProcessing eventsLayer;
    private final JComboBox<String> metricCombo;
    private final DialogLinkAnalysisTableDetails.TimeRangeSlider timeSlider;
    private final JLabel timeLabel;
    private final JSlider offsetSlider;
    private final DefaultTableModel tableModel;
    private final JTable detailTable;
    private final FlowCanvas canvas;

    // Stores data currently filtered by the UI controls
    private Map<String, Integer> currentVolumes = new HashMap<>();
    private Map<String, Integer> currentPax = new HashMap<>();
    /**
     * Factor applied to every raw count before it is stored, e.g. a raw count of 7 with a factor
     * of 2.5 becomes Math.round(17.5) = 18.
     */
    private final double scaleMultiplier;

    /**
     * Delegates so both constructors build the same window; only the source of the events differs.
     */
    public DialogNodeFlowVisualization(Window parent, Node node, QuavaRioPanel panel, double scaleMultiplier) {
        // Defaults to the panel's events manager
        this(parent, node, panel, scaleMultiplier, panel.getEventsManager());
    }

    /**
     * Builds the three control rows, the map/table split and the close bar, then fills the data
     * once at the end; a null eventsLayer leaves every count at zero.
     */
    public DialogNodeFlowVisualization(Window parent, Node node, QuavaRioPanel panel, double scaleMultiplier, EventsProcessing eventsLayer) {
        super("Detailed Node Flows: " + node.getId().toString());
        this.eventsLayer = eventsLayer;
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // The canvas is created first because listeners registered further down refer to it.
        this.canvas = new FlowCanvas();
        this.canvas.setPreferredSize(new Dimension(500, 500));

        this.node = node;
        this.panel = panel;
        this.scaleMultiplier = scaleMultiplier;

        setSize(900, 700);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // --- 1. Top Control Panel ---
        JPanel controlPanel = new JPanel(new GridLayout(3, 1, 5, 5));
        controlPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        // Time Slider
        JPanel timePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        timePanel.add(new JLabel("Time Filter:"));
        timeSlider = new DialogLinkAnalysisTableDetails.TimeRangeSlider();
        timeSlider.setPreferredSize(new Dimension(300, 45));
        timeLabel = new JLabel("00:00 - 24:00");
        timeSlider.addChangeListener(e -> updateData());
        timePanel.add(timeSlider);
        timePanel.add(Box.createHorizontalStrut(10));
        timePanel.add(timeLabel);

        // Offset Slider
        JPanel offsetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        offsetPanel.add(new JLabel("Lane Offset (Negative=Left, Positive=Right):"));
        // If any link at this node allows the mode "rail", the default lane side flips: -30 places
        // arrows left of the travel direction and 30 places them right.
        boolean hasRail = node.getIngoingLinks().values().stream().anyMatch(l -> l.getAllowedModes().contains("rail")) ||
                node.getOutgoingLinks().values().stream().anyMatch(l -> l.getAllowedModes().contains("rail"));
        int defaultOffset = hasRail ? -30 : 30;
        // The offset is only read while painting, so moving this slider repaints without fetching
        // the data again.
        offsetSlider = new JSlider(-100, 100, defaultOffset);
        offsetSlider.addChangeListener(e -> canvas.repaint());
        offsetPanel.add(offsetSlider);

        // Metric Selector & Reset Button
        JPanel metricPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        metricPanel.add(new JLabel("Display Metric:"));
        metricCombo = new JComboBox<>(new String[]{"Total Volume", "Passengers"});
        metricCombo.addActionListener(e -> canvas.repaint());
        metricPanel.add(metricCombo);

        JButton resetViewBtn = new JButton("Reset Map View");
        resetViewBtn.addActionListener(e -> canvas.resetView());
        metricPanel.add(Box.createHorizontalStrut(15));
        metricPanel.add(resetViewBtn);

        controlPanel.add(timePanel);
        controlPanel.add(offsetPanel);
        controlPanel.add(metricPanel);
        add(controlPanel, BorderLayout.NORTH);

        // --- 2. Center Panel (Map + Table) ---
        String[] cols = {"From Link ID", "To Link ID", "Total Volume", "Passengers"};
        // Cells are read-only, and columns 2 and 3 report Integer so the row sorter orders counts
        // numerically instead of as text.
        this.tableModel = new DefaultTableModel(cols, 0) {
            @Override
            public boolean isCellEditable(int row, int col) { return false; }
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return (columnIndex == 2 || columnIndex == 3) ? Integer.class : String.class;
            }
        };

        this.detailTable = new JTable(tableModel);
        MStudioTableUtils.setupSelectionClearOnEscape(detailTable);
        addRightClickContextMenu(detailTable);
        this.detailTable.setAutoCreateRowSorter(true);
        this.detailTable.setCellSelectionEnabled(true);


        // Waits for the final selection event, then maps the view row back to the model row
        // because sorting reorders the view; with no selection the highlight is cleared.
        detailTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                int row = detailTable.getSelectedRow();
                if (row >= 0) {
                    int modelRow = detailTable.convertRowIndexToModel(row);
                    String fromId = (String) tableModel.getValueAt(modelRow, 0);
                    String toId = (String) tableModel.getValueAt(modelRow, 1);
                    canvas.setHighlightedFlow(fromId, toId);
                } else {
                    canvas.setHighlightedFlow(null, null);
                }
            }
        });

        JScrollPane tableScroll = new JScrollPane(detailTable);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, canvas, tableScroll);
        // Gives 65 percent of any extra width to the diagram.
        splitPane.setResizeWeight(0.65);
        add(splitPane, BorderLayout.CENTER);

        // --- 3. Bottom Panel (Close button) ---
        JPanel botPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnClose = new JButton("Close"); btnClose.addActionListener(e->dispose());
        botPanel.add(btnClose);
        add(botPanel, BorderLayout.SOUTH);

        // Runs only after every field used by updateData and by painting has been set.
        updateData();
        UIUtils.addCloseOnWShortcut(this);
    }
    /**
     * A right click first selects the row under the cursor unless that row is already selected, so
     * the menu acts on it while an existing multi-row selection stays intact; the popup carries
     * the clicked column as a client property for the shared menu items.
     */
    private void addRightClickContextMenu(JTable table) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isRightMouseButton(e)) return;

                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0 && !table.isRowSelected(row)) {
                    table.setRowSelectionInterval(row, row);
                }

                if (table.getSelectedRowCount() > 0) {
                    JPopupMenu popup = new JPopupMenu();
                    popup.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
                    MStudioTableUtils.addStandardContextMenuItems(popup, table);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }
    private void updateData() {
        // Slider values are whole hours and are converted to seconds for the query, e.g. 7 to 9
        // becomes 25200.0 to 32400.0.
        double startT = timeSlider.getLowValue() * 3600.0;
        double endT = timeSlider.getHighValue() * 3600.0;
        timeLabel.setText(String.format("%02d:00 - %02d:00", timeSlider.getLowValue(), timeSlider.getHighValue()));

        // Both maps are emptied before refilling so no counts from the previous window remain,
        // including when there is no events layer.
        currentVolumes.clear();
        currentPax.clear();

        // 1. FETCH RAW DATA FROM EVENT MANAGER
        if (eventsLayer != null) {
            // Both maps are read below by keys of the form "inLinkId->outLinkId"; entries for
            // other keys are kept but get no row or label.
            Map<String, Integer> rawVol = eventsLayer.getNodeTransitionVolumes(node, startT, endT);
            Map<String, Integer> rawPax = eventsLayer.getNodeTransitionPassengers(node, startT, endT);

            // 2. APPLY SCALE MULTIPLIER
            rawVol.forEach((k, v) -> currentVolumes.put(k, (int) Math.round(v * scaleMultiplier)));
            rawPax.forEach((k, v) -> currentPax.put(k, (int) Math.round(v * scaleMultiplier)));
        }

        // 3. POPULATE TABLE
        tableModel.setRowCount(0);
        // One row per incoming and outgoing link pair, so a node with 3 usable inputs and 4
        // outputs gets 12 rows; links that start and end at the same node are skipped here and on
        // the canvas alike.
        for(Link in : node.getIngoingLinks().values()) {
            if (in.getFromNode().getId().equals(in.getToNode().getId())) continue;

            for(Link out : node.getOutgoingLinks().values()) {
                if (out.getFromNode().getId().equals(out.getToNode().getId())) continue;

                String key = in.getId().toString() + "->" + out.getId().toString();
                // Pairs missing from the fetched maps show as 0 rather than being left out.
                int vol = currentVolumes.getOrDefault(key, 0);
                int pax = currentPax.getOrDefault(key, 0);
                tableModel.addRow(new Object[]{ in.getId().toString(), out.getId().toString(), vol, pax });
            }
        }
        canvas.repaint();
    }

    // --- VISUALIZATION CANVAS ---
    private class FlowCanvas extends JPanel {
        /**
         * View state: a world point w appears on screen at translate plus zoomFactor times w, with
         * the node itself at world origin.
         */
        private double zoomFactor = 1.0;
        private double translateX = 0;
        private double translateY = 0;
        private Point lastMousePos;
        /**
         * Stays true until resetView runs with a real size, because before layout the width and
         * height are zero and the centre cannot be computed.
         */
        private boolean isInitialTransform = true;

        /**
         * Link id strings of the selected table row; both must be non-null and found among the
         * drawn links for the highlight to appear.
         */
        private String highlightedFromId = null;
        private String highlightedToId = null;

        public void setHighlightedFlow(String fromId, String toId) {
            this.highlightedFromId = fromId;
            this.highlightedToId = toId;
            repaint();
        }

        /**
         * Per-link geometry built during one paint: inner and outer are the link's end points near
         * and far from the node, vx and vy its unit travel direction in screen orientation, id its
         * id string.
         */
        class LinkGeom {
            Point2D.Double inner;
            Point2D.Double outer;
            double vx;
            double vy;
            String id;
        }

        public FlowCanvas() {
            MouseAdapter mouseHandler = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) { lastMousePos = e.getPoint(); }
                @Override
                public void mouseDragged(MouseEvent e) {
                    // Drags that began without a press on this component have no reference
                    // position and are ignored.
                    if (lastMousePos == null) return;
                    if (SwingUtilities.isRightMouseButton(e) || SwingUtilities.isLeftMouseButton(e)) {
                        // Either button pans by the mouse movement since the last event, then the
                        // reference point moves along so each delta is incremental.
                        translateX += (e.getX() - lastMousePos.x);
                        translateY += (e.getY() - lastMousePos.y);
                        lastMousePos = e.getPoint();
                        repaint();
                    }
                }
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    // Each wheel notch scales by 1.1; upward rotation (negative) zooms in and
                    // downward rotation zooms out.
                    double zoomAmount = Math.pow(1.1, -e.getWheelRotation());
                    Point p = e.getPoint();
                    // Keeps the world point under the cursor fixed: with cursor x 300, translateX
                    // 250 and a zoom step of 1.1, translateX becomes 300 - 50 * 1.1 = 245.
                    translateX = p.x - (p.x - translateX) * zoomAmount;
                    translateY = p.y - (p.y - translateY) * zoomAmount;
                    zoomFactor *= zoomAmount;
                    repaint();
                }
            };
            addMouseListener(mouseHandler);
            addMouseMotionListener(mouseHandler);
            addMouseWheelListener(mouseHandler);
        }

        /**
         * Puts the node at the centre of the component at zoom 1; if the component has no size
         * yet, it re-arms the flag so the next paint with a real size retries.
         */
        public void resetView() {
            if (getWidth() > 0 && getHeight() > 0) {
                this.translateX = getWidth() / 2.0;
                this.translateY = getHeight() / 2.0;
                this.zoomFactor = 1.0;
                isInitialTransform = false;
            } else {
                isInitialTransform = true;
            }
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2Screen = (Graphics2D) g;
            g2Screen.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Performs the deferred centring on the first paint that has a size.
            if (isInitialTransform && getWidth() > 0 && getHeight() > 0) {
                resetView();
            }

            g2Screen.setFont(new Font("SansSerif", Font.PLAIN, 11));
            g2Screen.setColor(Color.GRAY);
            // Drawn before the transform is applied so the hint stays fixed in the top-left corner
            // while the map is panned or zoomed.
            g2Screen.drawString("Scroll to Zoom, Click & Drag to Pan Map", 10, 20);

            // Translate, then scale, so screen = (translateX, translateY) + zoomFactor * world.
            AffineTransform at = new AffineTransform();
            at.translate(translateX, translateY);
            at.scale(zoomFactor, zoomFactor);

            // A separate copy carries the world transform so text drawn on g2Screen keeps a
            // constant size at any zoom; the copy is disposed at the end of the method.
            Graphics2D g2World = (Graphics2D) g.create();
            g2World.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2World.transform(at);

            int offset = offsetSlider.getValue();
            // Every link is drawn as a segment from 60 to 200 world units away from the node,
            // leaving the inner circle free for the turn curves.
            int rInner = 60;
            int rOuter = 200;

            Map<Id<Link>, LinkGeom> linkGeoms = new HashMap<>();

            // 1. Draw Links and Store Geometries
            for(Link inLink : node.getIngoingLinks().values()) {
                if(inLink.getFromNode().getId().equals(inLink.getToNode().getId())) continue;

                MStudioCoord fromCoord = inLink.getFromNode().getCoord();
                // Unit direction of travel from the upstream node into this node; y is negated
                // because screen y grows downward while coordinate y grows upward.
                double vx = (node.getCoord().getX() - fromCoord.getX());
                double vy = -(node.getCoord().getY() - fromCoord.getY());
                double len = Math.hypot(vx, vy);
                vx /= len; vy /= len;
                // Rotating (vx, vy) a quarter turn this way points to the right of travel on
                // screen, e.g. travel east (1, 0) gives (0, 1), which is downward.
                double rightX = -vy; double rightY = vx;
                // Incoming links lie on the upstream side, opposite to their travel direction.
                double outX = -vx; double outY = -vy;

                LinkGeom lg = new LinkGeom();
                lg.id = inLink.getId().toString();
                lg.vx = vx; lg.vy = vy;
                // Points along the outward direction at the two radii, shifted sideways by the
                // slider offset so the two directions of a street do not overlap.
                lg.inner = new Point2D.Double(outX * rInner + rightX * offset, outY * rInner + rightY * offset);
                lg.outer = new Point2D.Double(outX * rOuter + rightX * offset, outY * rOuter + rightY * offset);
                linkGeoms.put(inLink.getId(), lg);

                g2World.setColor(Color.LIGHT_GRAY);
                g2World.setStroke(new BasicStroke(3));
                g2World.drawLine((int)lg.outer.x, (int)lg.outer.y, (int)lg.inner.x, (int)lg.inner.y);
                drawArrowHead(g2World, lg.outer.x, lg.outer.y, lg.inner.x, lg.inner.y);

                // The label's world position is converted with the same transform and drawn on
                // g2Screen, so it follows pan and zoom without being scaled.
                Point2D.Double textPosW = new Point2D.Double(lg.outer.x - 10, lg.outer.y - 10);
                Point2D textPosS = at.transform(textPosW, null);
                g2Screen.setFont(new Font("SansSerif", Font.BOLD, 12));
                g2Screen.setColor(Color.DARK_GRAY);
                g2Screen.drawString(lg.id, (int)textPosS.getX(), (int)textPosS.getY());
            }

            for(Link outLink : node.getOutgoingLinks().values()) {
                if(outLink.getFromNode().getId().equals(outLink.getToNode().getId())) continue;

                MStudioCoord toCoord = outLink.getToNode().getCoord();
                // Same construction as for incoming links, but the direction runs from this node
                // to the downstream node and the link lies on that side.
                double vx = (toCoord.getX() - node.getCoord().getX());
                double vy = -(toCoord.getY() - node.getCoord().getY());
                double len = Math.hypot(vx, vy);
                vx /= len; vy /= len;
                double rightX = -vy; double rightY = vx;
                double outX = vx; double outY = vy;

                LinkGeom lg = new LinkGeom();
                lg.id = outLink.getId().toString();
                lg.vx = vx; lg.vy = vy;
                lg.inner = new Point2D.Double(outX * rInner + rightX * offset, outY * rInner + rightY * offset);
                lg.outer = new Point2D.Double(outX * rOuter + rightX * offset, outY * rOuter + rightY * offset);
                linkGeoms.put(outLink.getId(), lg);

                g2World.setColor(Color.LIGHT_GRAY);
                g2World.setStroke(new BasicStroke(3));
                // Drawn from inner to outer so the arrowhead at the far end shows traffic leaving
                // the node.
                g2World.drawLine((int)lg.inner.x, (int)lg.inner.y, (int)lg.outer.x, (int)lg.outer.y);
                drawArrowHead(g2World, lg.inner.x, lg.inner.y, lg.outer.x, lg.outer.y);

                Point2D.Double textPosW = new Point2D.Double(lg.outer.x + 10, lg.outer.y + 10);
                Point2D textPosS = at.transform(textPosW, null);
                g2Screen.setFont(new Font("SansSerif", Font.BOLD, 12));
                g2Screen.setColor(Color.DARK_GRAY);
                g2Screen.drawString(lg.id, (int)textPosS.getX(), (int)textPosS.getY());
            }

            // The green highlight is painted before the flow curves so the blue flows and their
            // labels stay visible on top of it.
            if (highlightedFromId != null && highlightedToId != null) {
                LinkGeom lgIn = null, lgOut = null;
                // Matches by id string over all stored geometries, so the from id and the to id
                // are each looked up among both incoming and outgoing links.
                for (LinkGeom lg : linkGeoms.values()) {
                    if (lg.id.equals(highlightedFromId)) lgIn = lg;
                    if (lg.id.equals(highlightedToId)) lgOut = lg;
                }

                if (lgIn != null && lgOut != null) {
                    // Control points lie 48 world units (0.8 times the inner radius) along each
                    // link's travel direction, so the curve leaves the incoming link and enters
                    // the outgoing one tangentially.
                    double c1x = lgIn.inner.x + lgIn.vx * (rInner * 0.8);
                    double c1y = lgIn.inner.y + lgIn.vy * (rInner * 0.8);
                    double c2x = lgOut.inner.x - lgOut.vx * (rInner * 0.8);
                    double c2y = lgOut.inner.y - lgOut.vy * (rInner * 0.8);

                    Path2D.Double path = new Path2D.Double();
                    path.moveTo(lgIn.inner.x, lgIn.inner.y);
                    path.curveTo(c1x, c1y, c2x, c2y, lgOut.inner.x, lgOut.inner.y);

                    // Draw a thick, translucent green aura
                    g2World.setColor(new Color(50, 205, 50, 100)); // 100 alpha for transparency
                    // 20 units wide with rounded ends and joins; the same translucent green also
                    // covers the two straight link segments.
                    g2World.setStroke(new BasicStroke(20, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2World.draw(path);

                    // Also highlight the straight link sections between their outer and inner ends
                    g2World.drawLine((int)lgIn.outer.x, (int)lgIn.outer.y, (int)lgIn.inner.x, (int)lgIn.inner.y);
                    g2World.drawLine((int)lgOut.inner.x, (int)lgOut.inner.y, (int)lgOut.outer.x, (int)lgOut.outer.y);
                }
            }

            // Index 1 is "Passengers"; any other selection shows total volume.
            boolean showPax = metricCombo.getSelectedIndex() == 1;
            Map<String, Integer> activeData = showPax ? currentPax : currentVolumes;
            // Starting at 1 keeps the division below from being by zero when all counts are zero
            // or the map is empty.
            int maxVal = 1;
            for(int v : activeData.values()) if(v > maxVal) maxVal = v;

            for(Link inLink : node.getIngoingLinks().values()) {
                if(inLink.getFromNode().getId().equals(inLink.getToNode().getId())) continue;

                for(Link outLink : node.getOutgoingLinks().values()) {
                    if(outLink.getFromNode().getId().equals(outLink.getToNode().getId())) continue;

                    String key = inLink.getId().toString() + "->" + outLink.getId().toString();
                    int val = activeData.getOrDefault(key, 0);

                    // Both ends were stored in the loops above; the check skips a pair whose
                    // geometry is absent.
                    LinkGeom lgIn = linkGeoms.get(inLink.getId());
                    LinkGeom lgOut = linkGeoms.get(outLink.getId());
                    if(lgIn == null || lgOut == null) continue;

                    double c1x = lgIn.inner.x + lgIn.vx * (rInner * 0.8);
                    double c1y = lgIn.inner.y + lgIn.vy * (rInner * 0.8);
                    double c2x = lgOut.inner.x - lgOut.vx * (rInner * 0.8);
                    double c2y = lgOut.inner.y - lgOut.vy * (rInner * 0.8);

                    Path2D.Double path = new Path2D.Double();
                    path.moveTo(lgIn.inner.x, lgIn.inner.y);
                    path.curveTo(c1x, c1y, c2x, c2y, lgOut.inner.x, lgOut.inner.y);

                    // Zero-flow turns still appear as faint one-pixel curves with a 10-unit
                    // arrowhead, so every possible turn stays visible, and they get no label.
                    if (val == 0) {
                        // Draw faint, thin gray line for zero flow
                        g2World.setColor(new Color(150, 150, 150, 80));
                        g2World.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                        g2World.draw(path);

                        // Draw a small gray arrowhead for zero flow links
                        drawCurveArrowHead(g2World, c2x, c2y, lgOut.inner.x, lgOut.inner.y,
                                1, 10.0, new Color(150, 150, 150, 80));
                        continue;
                    }

                    // Width grows linearly with the count relative to the largest one, between 3
                    // and 25: a count of 40 with a maximum of 200 gives 5, and the maximum itself
                    // gives 25; the arrow is 1.2 times the width but at least 10 long.
                    int thickness = Math.max(3, (int)(((double)val / maxVal) * 25));
                    double arrowLength = Math.max(10.0, thickness * 1.2);

                    // The end tangent of a cubic Bezier runs from the second control point to the
                    // end point, here along the outgoing link's direction and 48 units long.
                    double tangentX = lgOut.inner.x - c2x;
                    double tangentY = lgOut.inner.y - c2y;
                    double tangentLen = Math.hypot(tangentX, tangentY);

                    double lineEndX = lgOut.inner.x;
                    double lineEndY = lgOut.inner.y;

                    // The stroke stops arrowLength short of the end along that tangent, so its
                    // butt end sits at the arrowhead base instead of sticking out past the tip.
                    if (tangentLen > 0) {
                        lineEndX = lgOut.inner.x - (tangentX / tangentLen) * arrowLength;
                        lineEndY = lgOut.inner.y - (tangentY / tangentLen) * arrowLength;
                    }

                    Path2D.Double shortenedPath = new Path2D.Double();
                    shortenedPath.moveTo(lgIn.inner.x, lgIn.inner.y);
                    shortenedPath.curveTo(c1x, c1y, c2x, c2y, lineEndX, lineEndY);

                    g2World.setColor(new Color(50, 150, 250, 160));
                    g2World.setStroke(new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
                    g2World.draw(shortenedPath);

                    // The arrowhead still uses the unshortened end point, so its tip lands exactly
                    // on the outgoing link's inner end.
                    drawCurveArrowHead(g2World, c2x, c2y, lgOut.inner.x, lgOut.inner.y, thickness, arrowLength, new Color(50, 150, 250, 160));

                    // The curve's point at t = 0.5, which for a cubic Bezier is (P0 + 3*C1 + 3*C2
                    // + P3) / 8.
                    double mx = 0.125 * lgIn.inner.x + 0.375 * c1x + 0.375 * c2x + 0.125 * lgOut.inner.x;
                    double my = 0.125 * lgIn.inner.y + 0.375 * c1y + 0.375 * c2y + 0.125 * lgOut.inner.y;

                    Point2D.Double labelPosW = new Point2D.Double(mx, my);
                    Point2D labelPosS = at.transform(labelPosW, null);

                    g2Screen.setFont(new Font("SansSerif", Font.BOLD, 12));
                    String text = String.valueOf(val);
                    int textW = g2Screen.getFontMetrics().stringWidth(text);

                    // A translucent white rounded box 16 pixels high behind the 12-point text
                    // keeps the number readable over the curves.
                    g2Screen.setColor(new Color(255, 255, 255, 200));
                    g2Screen.fillRoundRect((int)labelPosS.getX() - textW/2 - 2, (int)labelPosS.getY() - 12, textW + 4, 16, 4, 4);
                    g2Screen.setColor(Color.BLACK);
                    g2Screen.drawString(text, (int)labelPosS.getX() - textW/2, (int)labelPosS.getY());
                }
            }
            g2World.dispose();
        }

        /**
         * Fills a triangle with its tip at the end point and its base arrowLength back along the
         * direction from prev to end; the base is max(8, 1.6 times thickness) wide, e.g. 8 for
         * thickness 5 and 40 for thickness 25.
         */
        private void drawCurveArrowHead(Graphics2D g2, double prevX, double prevY, double endX, double endY, int thickness, double arrowLength, Color color) {
            double angle = Math.atan2(endY - prevY, endX - prevX);
            double arrowWidth = Math.max(8.0, thickness * 1.6);

            double baseX = endX - arrowLength * Math.cos(angle);
            double baseY = endY - arrowLength * Math.sin(angle);

            // Adding (sin, -cos) of the angle steps perpendicular to the direction, half the width
            // to each side of the base centre.
            double p1x = baseX + (arrowWidth / 2.0) * Math.sin(angle);
            double p1y = baseY - (arrowWidth / 2.0) * Math.cos(angle);
            double p2x = baseX - (arrowWidth / 2.0) * Math.sin(angle);
            double p2y = baseY + (arrowWidth / 2.0) * Math.cos(angle);

            Path2D.Double arrowHead = new Path2D.Double();
            arrowHead.moveTo(endX, endY);
            arrowHead.lineTo(p1x, p1y);
            arrowHead.lineTo(p2x, p2y);
            arrowHead.closePath();

            g2.setColor(color);
            g2.fill(arrowHead);
        }

        /**
         * Open arrowhead made of two 10-unit strokes, each 30 degrees off the line and drawn back
         * from (x2, y2), using the current color and stroke.
         */
        private void drawArrowHead(Graphics2D g2, double x1, double y1, double x2, double y2) {
            double angle = Math.atan2(y2 - y1, x2 - x1);
            int len = 10;
            g2.drawLine((int)x2, (int)y2, (int)(x2 - len * Math.cos(angle - Math.PI / 6)), (int)(y2 - len * Math.sin(angle - Math.PI / 6)));
            g2.drawLine((int)x2, (int)y2, (int)(x2 - len * Math.cos(angle + Math.PI / 6)), (int)(y2 - len * Math.sin(angle + Math.PI / 6)));
        }
    }
}
