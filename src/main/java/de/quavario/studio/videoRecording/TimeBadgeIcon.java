/*
 * Paints a record icon shrunk to the top 58 % of its area with the elapsed time as bold red m:ss
 * text below it, keeping the base icon's size. SVG icons are re-derived at the smaller size. Any
 * other icon is painted through a scaled graphics transform. setSeconds only changes the text, so
 * the owner must repaint.
 */
package de.quavario.studio.videoRecording;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Icon with the recording time embedded into the toolbar symbol: the symbol
 * is drawn smaller at the top and {@code m:ss} sits underneath. The icon keeps
 * the size of the base icon.
 */
public class TimeBadgeIcon implements Icon {

    /** Fraction of the icon height the scaled symbol occupies. */
    static final double SYMBOL_SHARE = 0.58;

    private final Icon base;
    private final Icon symbol;
    private String text = "0:00";

    public TimeBadgeIcon(Icon base) {
        this.base = base;
        // Only SVG icons are derived at the smaller size; anything else is drawn scaled.
        int s = (int) Math.round(base.getIconHeight() * SYMBOL_SHARE);
        // For a 24-pixel icon the derived symbol is round(13.92) = 14 pixels square.
        this.symbol = (base instanceof FlatSVGIcon svg) ? svg.derive(s, s) : null;
    }

    /** Short elapsed time for the badge: {@code m:ss}, minutes unbounded. */
    static String shortTime(long seconds) {
        // 3725 s gives "62:05". Minutes simply grow past 59.
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** Sets the time drawn underneath the symbol. */
    public void setSeconds(long seconds) {
        this.text = shortTime(seconds);
    }

    String getText() {
        return text;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Painting uses a copy of the graphics, so the rendering hints and font do not affect the
        // caller's graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int w = getIconWidth();
        int h = getIconHeight();
        int symbolHeight = (int) Math.round(h * SYMBOL_SHARE);
        if (symbol != null) {
            symbol.paintIcon(c, g2, x + (w - symbol.getIconWidth()) / 2, y); // top aligned
        } else {
            Graphics2D gs = (Graphics2D) g2.create();
            // The scaled base is centred horizontally. At width 24 it is offset by (24 - 13.92) /
            // 2 = 5.04.
            gs.translate(x + (w - w * SYMBOL_SHARE) / 2.0, y);
            gs.scale(SYMBOL_SHARE, SYMBOL_SHARE);
            base.paintIcon(c, gs, 0, 0);
            gs.dispose();
        }

        // Time centered below the symbol, bold font shrunk until it fits the width.
        float size = h - symbolHeight + 1f;
        // The text starts at the height left below the symbol plus 1. At height 24 that is 24 - 14
        // + 1 = 11, shrunk by 0.5 while wider than w + 2 and still above 5.
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, Math.round(size));
        FontMetrics fm = g2.getFontMetrics(font);
        while (size > 5 && fm.stringWidth(text) > w + 2) {
            fm = g2.getFontMetrics(font = font.deriveFont(size -= 0.5f));
        }
        g2.setFont(font);
        g2.setColor(new Color(208, 32, 32));
        // Baseline near the bottom edge of the icon.
        int tx = x + (w - fm.stringWidth(text)) / 2;
        // The baseline sits one pixel below height minus descent, so descenders may touch the
        // bottom edge.
        int ty = y + h - fm.getDescent() + 1;
        g2.drawString(text, tx, ty);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return base.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return base.getIconHeight();
    }
}
