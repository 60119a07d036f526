package de.quavario.studio.videoRecording;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * A busy spinner icon: twelve spokes whose brightness runs round while it is
 * {@link #start() started}. Shown on a button while a video is being saved; the component is
 * repainted on every step.
 */
public class AnimatedSpinnerIcon implements Icon {

    private static final int SPOKES = 12;

    private final int size;
    private final Timer timer;
    private int step;

    /**
     * @param component the component that shows the icon and is repainted on every step
     * @param size      width and height of the icon in pixels
     */
    public AnimatedSpinnerIcon(Component component, int size) {
        this.size = size;
        this.timer = new Timer(80, e -> {
            step = (step + 1) % SPOKES;
            component.repaint();
        });
    }

    /** Starts the rotation. */
    public void start() {
        timer.start();
    }

    /** Stops the rotation. */
    public void stop() {
        timer.stop();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color base = c != null ? c.getForeground() : Color.DARK_GRAY;
            double cx = x + size / 2.0;
            double cy = y + size / 2.0;
            double outer = size / 2.0 - 1;
            double inner = outer * 0.45;
            g2.setStroke(new BasicStroke(Math.max(1.5f, size / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int i = 0; i < SPOKES; i++) {
                // The spoke at the current step is the brightest; the ones behind it fade out.
                int age = (step - i + SPOKES) % SPOKES;
                int alpha = 255 - age * (255 - 40) / (SPOKES - 1);
                g2.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha));
                double angle = 2 * Math.PI * i / SPOKES;
                double sin = Math.sin(angle);
                double cos = Math.cos(angle);
                g2.drawLine((int) Math.round(cx + inner * sin), (int) Math.round(cy - inner * cos),
                        (int) Math.round(cx + outer * sin), (int) Math.round(cy - outer * cos));
            }
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
