package de.quavario.studio.ee;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Alien Invaders Overlay.
 * Renders a classic retro 8-bit alien invasion as a GlassPane overlay.
 */
public class AlInv extends JPanel {

    /**
     * Aliens are never removed; the list keeps all 30 formation members for the life of the
     * overlay.
     */
    private final List<Alien> aliens = new ArrayList<>();
    private final List<Laser> lasers = new ArrayList<>();
    private final Timer timer;
    private final JFrame parentFrame;
    private Component originalGlassPane;
    private final Random random = new Random();

    // Alien Class
    private static class Alien {
        double x, y;
        double dx = 2.0; // Constant speed

        Alien(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    // Laser Class
    private static class Laser {
        double x, y;

        Laser(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    private AlInv(JFrame frame) {
        this.parentFrame = frame;
        setOpaque(false);
        setFocusable(false);

        // Initialize Formation (3 Rows, 10 Cols)
        for(int r=0; r<3; r++) {
            for (int c = 0; c < 10; c++) {
                aliens.add(new Alien(50 + c * 60, 50 + r * 50));
            }
        }

        // Fires every 30 ms on the Swing event thread, so the lists are only touched from that
        // thread and need no locking.
        timer = new Timer(30, e -> updateGameLoop());
    }

    public static void startInvasion(JFrame frame) {
        var invasion = new AlInv(frame);
        invasion.start();
    }

    public static void stopInvasion(JFrame frame) {
        Component glass = frame.getGlassPane();
        // Does nothing when another pane is installed, so calling it twice or without a prior
        // start is harmless.
        if (glass instanceof AlInv) {
            ((AlInv) glass).stop();
        }
    }

    private void start() {
        // Keeps the frame's current glass pane so stop() can put it back.
        originalGlassPane = parentFrame.getGlassPane();
        parentFrame.setGlassPane(this);
        setVisible(true);
        timer.start();
    }

    private void stop() {
        timer.stop();
        setVisible(false);
        parentFrame.setGlassPane(originalGlassPane);
    }

    private void updateGameLoop() {
        // Before the first layout the size is 0, so every alien reverses each tick until the pane
        // has real bounds.
        int w = getWidth();
        int h = getHeight();

        // Move Aliens
        for (Alien a : aliens) {
            a.x += a.dx;
            // Each alien bounces off the edge on its own and drops down
            if (a.x > w - 40 || a.x < 0) {
                a.dx = -a.dx;
                a.y += 20; // Drop down
            }

            // Random shooting
            if (random.nextInt(100) < 1) { // 1% chance per frame
                // Spawns at the centre bottom of the 40x30 sprite.
                lasers.add(new Laser(a.x + 15, a.y + 30));
            }
        }

        // Move Lasers
        var it = lasers.iterator();
        while (it.hasNext()) {
        Laser l = it.next();
            l.y += 10; // Fast laser
            // Lasers are dropped only below the bottom edge; with h of 0 they are removed on their
            // first tick.
            if (l.y > h) it.remove();
        }

        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;

        // Draw Aliens (Retro Pixelated Style)
        g2d.setColor(new Color(50, 255, 50)); // Classic Green

        // Each alien covers a 40x30 box anchored at its top-left corner.
        for (Alien a : aliens) {
            // Draw a simple "Crab" shape
            // Body
            g2d.fillRect((int)a.x + 10, (int)a.y, 20, 10); // Top
            g2d.fillRect((int)a.x, (int)a.y + 10, 40, 10); // Middle
            // Legs
            g2d.fillRect((int)a.x, (int)a.y + 20, 10, 10); // Bot Left
            g2d.fillRect((int)a.x + 30, (int)a.y + 20, 10, 10); // Bot Right

            // Eyes (Black)
            g2d.setColor(Color.BLACK);
            g2d.fillRect((int)a.x + 10, (int)a.y + 10, 5, 5);
            g2d.fillRect((int)a.x + 25, (int)a.y + 10, 5, 5);

            // Reset color for the next alien
            g2d.setColor(new Color(50, 255, 50));
        }

        // Draw Lasers
        g2d.setColor(Color.RED);
        g2d.setStroke(new BasicStroke(3));
        for (Laser l : lasers) {
            g2d.drawLine((int)l.x, (int)l.y, (int)l.x, (int)l.y + 15);
        }
    }
}
