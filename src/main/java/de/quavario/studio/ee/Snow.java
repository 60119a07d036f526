/*
 * Covers the frame with a transparent glass pane showing 150 white snowflakes that fall and sway,
 * updated every 40 ms. letItSnow installs the panel and starts a one-shot two-minute timer that
 * calls stop, and stopSnow can end it sooner. stop stops both timers, puts the saved glass pane
 * back and hides it.
 */
package de.quavario.studio.ee;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Snow effektchen
 */
public class Snow extends JPanel {

    private static final int SNOWFLAKE_COUNT = 150;
    private static final int REFRESH_RATE_MS = 40;
    private static final int DURATION_MINUTES = 2;

    private final List<Flake> flakes = new ArrayList<>();
    private final Random random = new Random();
    private Timer animationTimer;
    private Timer stopTimer;

    private final JFrame parentFrame;
    private Component originalGlassPane;

    private Snow(JFrame frame) {
        this.parentFrame = frame;
        setOpaque(false);
        setFocusable(false);
        for (int i = 0; i < SNOWFLAKE_COUNT; i++) {
            flakes.add(new Flake());
        }
    }

    /**
     * Stops the snow effect manually if it is currently running
     * @param frame reference to the application frame
     */
    public static void stopSnow(JFrame frame) {
        Component currentGlassPane = frame.getGlassPane();
        if (currentGlassPane instanceof Snow) { // only a running snow effect is stopped
            ((Snow) currentGlassPane).stop();
        }
    }

    /**
     * Starts the effect. 2 minute duration
     * @param frame reference to the application frame
     */
    public static void letItSnow(JFrame frame) {
        Snow snowPanel = new Snow(frame);
        snowPanel.start();
    }

    private void start() {
        originalGlassPane = parentFrame.getGlassPane();
        parentFrame.setGlassPane(this);
        setVisible(true);
        revalidate();
        parentFrame.validate();
        for (Flake f : flakes) {
            f.reset(true);
        }

        // Flakes read the current size on each tick, so resizing the frame changes the bottom edge
        // at which they recycle.
        animationTimer = new Timer(REFRESH_RATE_MS, e -> {
            int width = getWidth();
            int height = getHeight();
            for (Flake f : flakes) {
                f.update(width, height);
            }
            repaint();
        });
        animationTimer.start();

        // One-shot; stop cancels it when snow is ended early.
        stopTimer = new Timer(DURATION_MINUTES * 60 * 1000, e -> stop());
        stopTimer.setRepeats(false);
        stopTimer.start();
    }

    private void stop() {
        if (animationTimer != null) animationTimer.stop();
        if (stopTimer != null) stopTimer.stop();
        setVisible(false);
        // Restore and hide the original glass pane
        parentFrame.setGlassPane(originalGlassPane);
        // The restored pane is hidden whatever its visibility was before the swap.
        originalGlassPane.setVisible(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(Color.WHITE);

        for (Flake f : flakes) {
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f.alpha));
            // fillOval takes the top-left corner, so a flake's x and y mark its corner, not its
            // centre.
            g2d.fillOval((int)f.x, (int)f.y, f.size, f.size);
        }
    }

    private class Flake {
        double x, y, speed, wobbleOffset;
        int size;
        float alpha;

        Flake() {
            reset(true);
        }

        void update(int w, int h) {
            // Each tick moves a flake at most 0.5 px sideways; the sway is driven by its height
            // plus a per-flake phase, so flakes do not sway in step.
            y += speed;
            // Sine wave (x) for falling
            x += Math.sin(y * 0.05 + wobbleOffset) * 0.5;

            // Reset if it goes off-screen
            if (y > h) {
                // reset puts the flake at y -10, and this then moves it to just its own size, 2 to
                // 5 px, above the top.
                reset(false);
                y = -size;
            }
        }

        void reset(boolean randomY) {
            // The max(1, …) keeps nextInt's bound positive while the panel still has zero size, as
            // it does during construction.
            x = random.nextInt(Math.max(1, getWidth()));
            y = randomY ? random.nextInt(Math.max(1, getHeight())) : -10;
            speed = 1 + random.nextDouble() * 3;
            size = 2 + random.nextInt(4);
            alpha = 0.3f + random.nextFloat() * 0.5f;
            wobbleOffset = random.nextDouble() * Math.PI * 2;
        }
    }
}
