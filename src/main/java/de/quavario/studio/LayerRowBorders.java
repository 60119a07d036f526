package de.quavario.studio;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.util.ColorFunctions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * How a layer row is framed: either a classic titled border or a card
 * painted by {@link CardBorder}, with the row internals made transparent so
 * the card shows through.
 */
final class LayerRowBorders {

    // Room below the card that is left for the shadow.
    private static final int GAP_BELOW = 4;

    /**
     * Row layout: framed cards (plain or with a colored bar), or the classic
     * titled boxes. {@link #parse} also reads the old name {@code CARDS} as
     * Color Cards.
     */
    enum Design {
        PLAIN_CARDS("Plain Cards"),
        COLOR_CARDS("Color Cards"),
        LINES("Classic");

        final String label;

        Design(String label) {
            this.label = label;
        }

        static Design parse(String name) {
            // Old name for what is now called Color Cards.
            if ("CARDS".equals(name)) {
                return COLOR_CARDS;
            }
            for (Design d : values()) {
                if (d.name().equals(name)) {
                    return d;
                }
            }
            // Null and unknown names fall back to Plain Cards instead of failing.
            return PLAIN_CARDS;
        }
    }

    private LayerRowBorders() {
    }

    /**
     * Wraps a row with the frame of the chosen design.
     */
    static void apply(JComponent row, String title, Design design, Layer.LayerType type) {
        // The title is kept on the row so it can be looked up later.
        row.putClientProperty(TITLE_PROPERTY, title);
        if (design == Design.LINES) {
            row.setBorder(BorderFactory.createTitledBorder(title));
            return;
        }
        // Title without a line, in bold, inside the card.
        TitledBorder titled = BorderFactory.createTitledBorder(new EmptyBorder(2, 1, 2, 1), title);
        // Falls back to the label font; with neither, the title keeps its default font.
        Font labelFont = UIManager.getFont("TitledBorder.font");
        if (labelFont == null) {
            labelFont = UIManager.getFont("Label.font");
        }
        if (labelFont != null) {
            titled.setTitleFont(labelFont.deriveFont(Font.BOLD));
        }
        // A null bar tells the card border to paint no bar, which gives Plain Cards.
        Color bar = design == Design.COLOR_CARDS ? categoryColor(type) : null;
        // The outer card paints first, then the padding and the bold title sit inside it.
        row.setBorder(new CompoundBorder(new CardBorder(bar), new CompoundBorder(
                new EmptyBorder(3, 2, 2, 1), titled)));
        makeTransparent(row);
    }

    /**
     * Makes the panels, buttons and sliders of a row non-opaque so the card
     * painted by the border shows through. The listener also covers children
     * added later.
     */
    private static void makeTransparent(Container container) {
        // A row can be set up again; the listener is attached only once.
        if (!Arrays.asList(container.getContainerListeners()).contains(TRANSPARENT_ON_ADD)) {
            container.addContainerListener(TRANSPARENT_ON_ADD);
        }
        for (Component child : container.getComponents()) {
            clear(child);
        }
    }

    /**
     * Sets panels, buttons and sliders non-opaque and walks into panels.
     */
    private static void clear(Component child) {
        // Only these types are changed; other controls keep their own opacity.
        if (child instanceof javax.swing.JPanel
                || child instanceof javax.swing.AbstractButton
                || child instanceof javax.swing.JSlider) {
            ((javax.swing.JComponent) child).setOpaque(false);
        }
        // Recurse only into containers.
        if (child instanceof javax.swing.JPanel panel) {
            makeTransparent(panel);
        }
    }

    private static final ContainerAdapter TRANSPARENT_ON_ADD = new ContainerAdapter() {
        @Override
        public void componentAdded(ContainerEvent e) {
            clear(e.getChild());
        }
    };

    /**
     * Which color the bar takes in the Color Cards variant.
     */
    static Color categoryColor(Layer.LayerType type) {
        // A missing type gets the events color.
        if (type == null) {
            return EVENTS;
        }
        return switch (type) {
            case NODES, LINKS, NETWORK_COMPARISON, SIGNALS -> NETWORK;
            case STOPS, TRANSIT_LINES, TRANSIT_ROUTE_COMPARISON, TRAIN_STATES, TRANSIT_STOP_COMPARISON -> TRANSIT;
            case DRT_LEGS, DRT_LEG_ZONES, DRT_LEG_FLOWS, DRT_AREA, DRT_STOPS -> DRT;
            case LEGS_FROM_PLANS, ACTIVITIES_FROM_PLANS,
                    FACILITIES, TRIPS, TRIP_ZONES, TRIP_FLOWS, LEGS, LEG_ZONES, LEG_FLOWS, FLOW_DIFF_FLOWS,
                    FLOW_DIFF_ZONES -> DEMAND;
            case PERSONS, VEHICLES, ACTIVITIES -> EVENTS;
            case COUNTS, POLYGONS, XY_TIME_DATA, ANNOTATIONS -> DATA;
            // Every type not listed above, and any added later, gets the background color.
            default -> BACKGROUND;
        };
    }

    static final String TITLE_PROPERTY = "quavario.layerRow.title";

    // Category accents.
    private static final Color NETWORK = new Color(0x3B82F6);
    private static final Color TRANSIT = new Color(0x8B5CF6);
    private static final Color DRT = new Color(0x14B8A6);
    private static final Color DEMAND = new Color(0x22C55E);
    private static final Color EVENTS = new Color(0xF97316);
    private static final Color DATA = new Color(0xEC4899);
    private static final Color BACKGROUND = new Color(0x94A3B8);

    /**
     * Rounded card with a soft shadow below; in the Color Cards variant it has
     * a colored bar on the left.
     */
    static final class CardBorder extends AbstractBorder {
        private static final long serialVersionUID = 1L;

        private static final int SHADOW = 3;
        private static final int BAR = 5;
        private static final int CARD_ARC = 10;

        private final Color bar; // null = no bar = Plain Cards

        CardBorder(Color bar) {
            this.bar = bar;
        }

        Color barColor() {
            return bar;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The card is inset by 1 px; room below is left for the shadow.
                int cx = x + 1;
                int cy = y + 1;
                int cw = width - SHADOW;
                // The height leaves room below the card for the shadow and the gap, plus the 1 px
                // inset at the top; e.g. a 60 px tall border gives a card of 60 - 4 - 3 - 1 = 52
                // px.
                int ch = height - GAP_BELOW - SHADOW - 1;
                boolean dark = FlatLaf.isLafDark();
                // Shadow: offset rounded rectangles, fading outwards.
                for (int i = SHADOW; i >= 1; i--) {
                    // Alpha is divided by the offset, so the farthest layer is faintest: in a
                    // light theme 16, 8 and 5 for offsets 1, 2 and 3.
                    g2.setColor(new Color(0, 0, 0, (dark ? 34 : 16) / i));
                    // Each layer is shifted down by i and one pixel wider than the card, with a
                    // larger arc, so the shadow shows below and at the right edge.
                    g2.fillRoundRect(cx, cy + i, cw + 1, ch, CARD_ARC + i, CARD_ARC + i);
                }
                Color fill = UIManager.getColor("Panel.background");
                if (fill == null) {
                    fill = FALLBACK_PANEL;
                }
                // The card is slightly lighter than the panel background.
                g2.setColor(dark
                        ? ColorFunctions.lighten(fill, 0.06f)
                        : ColorFunctions.lighten(fill, 0.04f));
                RoundRectangle2D card = new RoundRectangle2D.Float(cx, cy, cw, ch, CARD_ARC, CARD_ARC);
                g2.fill(card);

                if (bar != null) {
                    // Clipped to the card so the bar follows the rounded corners.
                    g2.clip(card);
                    g2.setColor(bar);
                    g2.fillRect(cx, cy, BAR, ch);
                }
            } finally {
                g2.dispose();
            }
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // The left inset grows with the bar so content clears the 5 px bar; the bottom 8
            // covers the shadow and the gap below.
            insets.set(1, bar != null ? 6 : 2, 8, 2);
            return insets;
        }
    }

    // Fallback fill if the look and feel defines no Panel.background.
    private static final Color FALLBACK_PANEL = new Color(0xF2F2F2);
}
