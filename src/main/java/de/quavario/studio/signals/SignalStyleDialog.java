/*
 * Builds a modal dialog that edits the caller's SignalStyle in place and lets the map follow every
 * edit. Each control's listener writes one setting into the shared style, then calls changed().
 * That method greys out the stop line box for stop bars, re-renders every design tile through
 * preview(), and runs onChange. syncControls() pushes style values back into the controls at open
 * and after a reset. Cancel copies the opening snapshot back. Tiles are painted on a fixed
 * four-way crossing and its signal data, built once in static fields.
 */
package de.quavario.studio.signals;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.signals.SignalSystemGenerator;
import de.quavario.simInfra.signals.SignalsData;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Picks the {@link SignalStyle} of one "Traffic Signals" row: the signal designs as a grid of
 * previews — each tile renders the same four-way crossing with {@link SignalPainter} — plus the
 * position on the approach link, the symbol sizing, the opacity and the stop line. Every change is
 * applied live through {@code onChange}; OK keeps it, Cancel restores the style the dialog opened with.
 */
public class SignalStyleDialog extends JDialog {

    /**
     * Pixel size of each tile image handed to preview(); the grid's preferred size, and so the
     * dialog's size, follows from these images.
     */
    private static final int PREVIEW_W = 210;
    private static final int PREVIEW_H = 140;

    /**
     * The caller's object, mutated directly by every control, so onChange sees the new values
     * without being passed anything; original is a separate copy used only by Cancel.
     */
    private final SignalStyle style;
    private final SignalStyle original;
    private final Runnable onChange;
    /**
     * EnumMap iterates in Design declaration order, so refreshPreviews walks the tiles in the same
     * order they were added to the grid.
     */
    private final Map<SignalStyle.Design, JToggleButton> cards = new EnumMap<>(SignalStyle.Design.class);
    private JRadioButton beforeNode;
    private JRadioButton atNode;
    private JRadioButton sameSize;
    private JRadioButton byLinkLength;
    private JSlider opacitySlider;
    private JCheckBox stopLine;

    public SignalStyleDialog(Window owner, String rowName, SignalStyle style, Runnable onChange) {
        super(owner, "Signal Style — " + rowName, ModalityType.APPLICATION_MODAL);
        this.style = style;
        // The snapshot is taken before any control exists or can touch the style, so it holds
        // exactly the style the dialog opened with.
        this.original = style.copy();
        this.onChange = onChange;

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // The row name goes into an HTML label, so it is escaped; a name containing "<b>" would
        // otherwise change the markup.
        content.add(new JLabel("<html>Choose how the traffic signals of <b>" + escape(rowName)
                + "</b> are drawn. Every change shows on the map at once.</html>"), BorderLayout.NORTH);

        // Zero rows means GridLayout adds rows as needed while keeping three columns.
        JPanel grid = new JPanel(new GridLayout(0, 3, 8, 8));
        ButtonGroup group = new ButtonGroup();
        for (SignalStyle.Design design : SignalStyle.Design.values()) {
            JToggleButton card = new JToggleButton();
            card.setLayout(new BorderLayout());
            card.setHorizontalTextPosition(SwingConstants.CENTER);
            card.setVerticalTextPosition(SwingConstants.BOTTOM);
            card.setToolTipText(design.getDescription());
            card.setFocusPainted(false);
            card.addActionListener(e -> {
                // Read before setDesign, since afterwards the previous design is gone. The opacity
                // drop fires only on a switch from a non-overlay to an overlay design while
                // opacity is still full. CLASSIC at 1.0 to DOTS gives 0.7. DOTS to ARROWS keeps
                // whatever opacity DOTS had.
                boolean wasOverlay = style.getDesign().isOverlay();
                style.setDesign(design);
                if (design.isOverlay() && !wasOverlay && style.getOpacity() >= 1.0) {
                    // The first overlay pick gets a translucency that lets the map show through.
                    style.setOpacity(0.7);
                    // This fires the slider's change listener, but the style already holds 0.7, so
                    // that listener's guard returns and changed() runs once, on the next line.
                    opacitySlider.setValue(70);
                }
                changed();
            });
            group.add(card);
            grid.add(card);
            cards.put(design, card);
        }
        // Three tiles per row in a vertically scrolling pane.
        JScrollPane scroll = new JScrollPane(grid,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        content.add(scroll, BorderLayout.CENTER);

        content.add(createOptions(), BorderLayout.SOUTH);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton reset = new JButton("Reset to Classic");
        reset.addActionListener(e -> {
            // A fresh SignalStyle holds the defaults: CLASSIC, BEFORE_NODE, opacity 1.0, stop line
            // shown and one size for all. The controls are synced first so their listeners' guards
            // see matching values.
            style.copyFrom(new SignalStyle());
            syncControls();
            changed();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            // Cancel runs onChange directly instead of changed(), because rebuilding the previews
            // of a dialog about to close is not needed; the map still gets the restored style.
            style.copyFrom(original);
            onChange.run();
            dispose();
        });
        JButton ok = new JButton("OK");
        // OK only closes: the style already holds every edit made while the dialog was open.
        ok.addActionListener(e -> dispose());
        buttons.add(reset);
        buttons.add(Box.createHorizontalStrut(20));
        buttons.add(cancel);
        buttons.add(ok);
        getRootPane().setDefaultButton(ok);

        JPanel root = new JPanel(new BorderLayout());
        root.add(content, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);

        // syncControls dereferences the option fields, so it must come after createOptions() has
        // run.
        syncControls();
        // The tile icons are set before the grid is measured, so its preferred size includes the
        // preview images.
        refreshPreviews();
        // Show at most three rows of tiles; beyond that the scroll pane scrolls. The width leaves
        // room for the scroll bar when it is needed.
        Dimension all = grid.getPreferredSize();
        // Ceiling division by three: the 12 designs give (12 + 2) / 3 = 4 rows, of which 3 are
        // shown. The pane's height is then all.height * 3 / 4, and its width grows by the scroll
        // bar's width.
        int rows = (SignalStyle.Design.values().length + 2) / 3;
        int visible = Math.min(rows, 3);
        int bar = scroll.getVerticalScrollBar().getPreferredSize().width;
        scroll.setPreferredSize(new Dimension(all.width + (rows > visible ? bar : 0),
                all.height * visible / rows));
        pack();
        setLocationRelativeTo(owner);
        // The picked tile may sit beyond the three visible rows: bring it into view (after layout).
        JToggleButton chosen = cards.get(style.getDesign());
        // Deferred because the tile's bounds are only valid after layout; the bounds are relative
        // to the grid, which is the component being scrolled.
        SwingUtilities.invokeLater(() -> grid.scrollRectToVisible(chosen.getBounds()));
    }

    /** The position and size radios, the opacity slider and the stop line check box. */
    private JComponent createOptions() {
        JPanel options = new JPanel();
        options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
        options.setBorder(BorderFactory.createTitledBorder("Options"));

        JPanel position = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        position.add(new JLabel("Position on the link:"));
        beforeNode = new JRadioButton(SignalStyle.Position.BEFORE_NODE.toString());
        beforeNode.setToolTipText(SignalStyle.Position.BEFORE_NODE.getDescription());
        atNode = new JRadioButton(SignalStyle.Position.AT_NODE.toString());
        atNode.setToolTipText(SignalStyle.Position.AT_NODE.getDescription());
        ButtonGroup positions = new ButtonGroup();
        positions.add(beforeNode);
        positions.add(atNode);
        beforeNode.addActionListener(e -> {
            style.setPosition(SignalStyle.Position.BEFORE_NODE);
            changed();
        });
        atNode.addActionListener(e -> {
            style.setPosition(SignalStyle.Position.AT_NODE);
            changed();
        });
        position.add(beforeNode);
        position.add(atNode);
        options.add(position);

        // Points the user to "At the Node" when vehicles seem to pass a red light.
        JLabel hint = new JLabel("<html><i>MATSim's vehicles wait at the very end of the link. If they"
                + " seem to drive past a red light and stop at the node, choose \""
                + SignalStyle.Position.AT_NODE + "\".</i></html>");
        hint.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));
        hint.setFont(hint.getFont().deriveFont(hint.getFont().getSize2D() - 1f));
        JPanel hintRow = new JPanel(new BorderLayout());
        hintRow.add(hint, BorderLayout.CENTER);
        options.add(hintRow);

        JPanel size = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        size.add(new JLabel("Symbol size:"));
        sameSize = new JRadioButton("Same for All Signal Systems");
        sameSize.setToolTipText("Every signal system is drawn at the same size; only the zoom and the"
                + " Signal Size slider change it");
        byLinkLength = new JRadioButton("By Link Length");
        byLinkLength.setToolTipText("Each signal system is sized by its own links: the shorter its links"
                + " on screen, the smaller its symbols");
        ButtonGroup sizes = new ButtonGroup();
        sizes.add(sameSize);
        sizes.add(byLinkLength);
        sameSize.addActionListener(e -> {
            style.setSizeByLinkLength(false);
            changed();
        });
        byLinkLength.addActionListener(e -> {
            style.setSizeByLinkLength(true);
            changed();
        });
        size.add(sameSize);
        size.add(byLinkLength);
        options.add(size);

        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        row.add(new JLabel("Opacity:"));
        // The 10..100 range matches setOpacity's clamp of 0.1..1.0, one slider step per percent.
        opacitySlider = new JSlider(10, 100, 100);
        opacitySlider.setPreferredSize(new Dimension(180, opacitySlider.getPreferredSize().height));
        JLabel opacityValue = new JLabel("100 %");
        opacitySlider.addChangeListener(e -> {
            opacityValue.setText(opacitySlider.getValue() + " %");
            // Programmatic slider changes, from syncControls or the overlay pick, already equal
            // the style's opacity times 100; for example 0.7 and 70. This returns before
            // changed(), so they do not notify twice.
            if (Math.abs(style.getOpacity() * 100 - opacitySlider.getValue()) < 0.5) {
                return; // no-op sync
            }
            // A user drag to 45 stores 0.45.
            style.setOpacity(opacitySlider.getValue() / 100.0);
            changed();
        });
        row.add(opacitySlider);
        row.add(opacityValue);

        row.add(Box.createHorizontalStrut(20));
        stopLine = new JCheckBox("Stop line");
        stopLine.setToolTipText("The thin line across the end of the link where traffic waits (the stop"
                + " bars are their own stop line)");
        stopLine.addActionListener(e -> {
            style.setShowStopLine(stopLine.isSelected());
            changed();
        });
        row.add(stopLine);
        options.add(row);

        return options;
    }

    /** Pulls the controls to the style's current values (at open and after a reset). */
    private void syncControls() {
        // Selecting one button of a ButtonGroup deselects the others. setSelected on these buttons
        // does not fire their action listeners, so syncing does not write back into the style.
        cards.get(style.getDesign()).setSelected(true);
        beforeNode.setSelected(style.getPosition() == SignalStyle.Position.BEFORE_NODE);
        atNode.setSelected(style.getPosition() == SignalStyle.Position.AT_NODE);
        sameSize.setSelected(!style.getSizeByLinkLength());
        byLinkLength.setSelected(style.getSizeByLinkLength());
        opacitySlider.setValue((int) Math.round(style.getOpacity() * 100));
        stopLine.setSelected(style.getShowStopLine());
    }

    /** After a change to the style: updates the stop line check box and the previews, then notifies onChange. */
    private void changed() {
        // Disabled for STOP_BARS, whose bars serve as their own stop line according to the check
        // box tooltip; the stored stop line setting is kept either way.
        stopLine.setEnabled(style.getDesign() != SignalStyle.Design.STOP_BARS);
        refreshPreviews();
        onChange.run();
    }

    /** Renders every card's preview in its design with the style's other settings. */
    private void refreshPreviews() {
        for (Map.Entry<SignalStyle.Design, JToggleButton> e : cards.entrySet()) {
            // Each tile gets a copy that differs only in design, so every tile shows the current
            // position, sizing, opacity and stop line setting.
            SignalStyle preview = style.copy();
            preview.setDesign(e.getKey());
            JToggleButton card = e.getValue();
            card.setIcon(new ImageIcon(preview(preview, PREVIEW_W, PREVIEW_H)));
            // Design.toString returns the readable label, shown bold and centred under the image.
            card.setText("<html><center><b>" + e.getKey() + "</b></center></html>");
        }
    }

    /**
     * The four-way crossing the designs are demonstrated on: node c at the origin, four arm nodes
     * 100 units out, and one link into and one out of c per arm.
     */
    private static final Network CROSSING = crossing();
    /**
     * Static fields initialise in textual order, so CROSSING is already built when
     * crossingSignals() reads its node c.
     */
    private static final SignalsData CROSSING_SIGNALS = crossingSignals();

    private static Network crossing() {
        Network net = new Network();
        Node c = new Node(Id.createIdForNode("c"), new MStudioCoord(0, 0));
        net.addNode(c);
        String[] arms = {"n", "s", "e", "w"};
        // Parallel to arms: n, s, e and w lie 100 units north, south, east and west of c.
        double[][] at = {{0, 100}, {0, -100}, {100, 0}, {-100, 0}};
        for (int i = 0; i < arms.length; i++) {
            Node arm = new Node(Id.createIdForNode(arms[i]), new MStudioCoord(at[i][0], at[i][1]));
            net.addNode(arm);
        }
        for (String a : arms) {
            // All inbound links, from arm to c, are added before the outbound ones; each approach
            // therefore ends at c, where the generator places the heads.
            net.addLink(new Link(Id.createIdForLink(a + "_c"), net.getNodes().get(Id.createIdForNode(a)), c));
        }
        for (String a : arms) {
            net.addLink(new Link(Id.createIdForLink("c_" + a), c, net.getNodes().get(Id.createIdForNode(a))));
        }
        return net;
    }

    private static SignalsData crossingSignals() {
        SignalsData data = new SignalsData();
        // Creates the signal system at the centre node only; the arm nodes get no signals.
        SignalSystemGenerator.createForNode(data, CROSSING.getNodes().get(Id.createIdForNode("c")), 90, 5);
        return data;
    }

    /** Paints the wide-road crossing with all four approach heads in the given style. */
    static BufferedImage preview(SignalStyle style, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(236, 240, 232));
            g.fill(new RoundRectangle2D.Double(0, 0, width, height, 10, 10));

            // At 2.6, an arm 100 units out lands 260 px from the centre, beyond the 210 by 140
            // tile, so the links run off its edges.
            double scale = 2.6; // map units to preview pixels
            double cx = width / 2.0;
            double cy = height / 2.0;
            Function<MStudioCoord, Point2D> toScreen =
                    c -> new Point2D.Double(cx + c.getX() * scale, cy - c.getY() * scale);

            // The crossing: wide roads with thin lines along the links.
            g.setColor(new Color(200, 200, 200));
            // The grey road bands span the whole tile in fixed pixels, independent of the link
            // coordinates; only the thin link lines use toScreen.
            g.setStroke(new BasicStroke(34f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            g.draw(new Line2D.Double(cx, 0, cx, height));
            g.draw(new Line2D.Double(0, cy, width, cy));
            g.setColor(new Color(130, 130, 130));
            g.setStroke(new BasicStroke(1.2f));
            for (Link link : CROSSING.getLinks().values()) {
                g.draw(new Line2D.Double(toScreen.apply(link.getFromNode().getCoord()),
                        toScreen.apply(link.getToNode().getCoord())));
            }
            // A sample vehicle on one approach.
            g.setColor(new Color(40, 90, 200));
            // The sample vehicle is drawn at fixed pixels, 3 to 21 px right of the centre on the
            // horizontal road.
            g.fill(new RoundRectangle2D.Double(cx + 3, cy - 4.5, 18, 9, 4, 4));

            SignalMapGeometry.Layout layout =
                    SignalMapGeometry.layout(CROSSING_SIGNALS, CROSSING, toScreen, 1.0, style, 0.0);
            SignalPainter.paint(g, layout, CROSSING_SIGNALS, style,
                    SignalPainter.statesOf(CROSSING_SIGNALS, null, 10), Set.of(), Set.of());
        } finally {
            // Releases the graphics context even if layout or painting throws.
            g.dispose();
        }
        return image;
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again;
        // "a<b" becomes "a&lt;b", and null becomes an empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
