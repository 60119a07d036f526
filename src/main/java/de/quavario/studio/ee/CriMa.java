package de.quavario.studio.ee;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class CriMa extends JPanel {

    /**
     * Every biker is created at construction and reused by reset(), so the count stays fixed.
     */
    private static final int BIKER_COUNT = 80;
    private final List<Biker> bikers = new ArrayList<>();
    private final Timer timer;
    private final JFrame parentFrame;
    private Component originalGlassPane;
    private final Random random = new Random();

    // Biker representation
    private class Biker {
        double x, y;
        double speed;
        double scale; // 0.4 to 0.8 for perspective depth
        Color color;
        double offset; // For sine wave wobble

        Biker() {
            // The x start falls between -100 and -1599 so bikers enter at staggered times. The 800
            // height is only a placeholder, because the panel has no size yet.
            reset(-100 - random.nextInt(1500), 800); // Start far left, staggered
        }

        void reset(double startX, int screenHeight) {
            this.x = startX;

            // Random Y within a "ride" lane band, with some margin
            int centerY = 100 + random.nextInt(Math.max(100, screenHeight - 200));
            this.y = centerY;

            this.speed = 2.5 + random.nextDouble() * 4.0; // Variable speeds
            double depthFactor = random.nextDouble();
            // Scale falls in [0.4, 0.8). The same depthFactor also sets speed, so smaller, farther
            // bikers move slower.
            this.scale = 0.4 + (depthFactor * 0.4); // Scale determines Z-depth

            // Adjust speed based on depth
            this.speed *= (0.8 + (0.2 * depthFactor));

            // Random vibrant colors for bike frames
            this.color = new Color(
                random.nextInt(155) + 100,
                random.nextInt(155) + 100,
                random.nextInt(155) + 100
            );

            // Sets the wobble phase so that bikers do not oscillate in step.
            this.offset = random.nextDouble() * 100;
        }
    }

    private CriMa(JFrame frame) {
        this.parentFrame = frame;
        setOpaque(false);
        setFocusable(false);

        for (int i = 0; i < BIKER_COUNT; i++) {
            bikers.add(new Biker());
        }

        // Runs every 30 ms on the event thread, matching the other overlay.
        timer = new Timer(30, e -> update());
    }

    public static void startRide(JFrame frame) {
        var cm = new CriMa(frame);
        cm.start();
    }

    public static void stopRide(JFrame frame) {
        Component glass = frame.getGlassPane();
        if (glass instanceof CriMa) {
            ((CriMa) glass).stop();
        }
    }

    private void start() {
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

    private void update() {
        int w = getWidth();
        int h = getHeight();

        for (Biker b : bikers) {
            b.x += b.speed;

            // Slight vertical wobble
            double wobble = Math.sin((b.x * 0.05) + b.offset) * 0.5;
            b.y += wobble;

            // Reset if off screen right
            if (b.x > w + 50) {
                // Bikers re-enter at a fixed -100 with a new lane, speed, scale and colour, so
                // once they cycle they lose their initial stagger.
                b.reset(-100, h);
            }
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Paint all bikers
        for (Biker b : bikers) {
            drawBike(g2d, b);
        }
    }

    private void drawBike(Graphics2D g, Biker b) {
        // The translate and scale are undone at the end so that each biker starts from the panel's
        // base transform.
        AffineTransform oldTransform = g.getTransform();

        // Translate to position
        g.translate(b.x, b.y);
        // Scale for perspective (smaller = farther)
        g.scale(b.scale, b.scale);

        // Stroke setup
        g.setStroke(new BasicStroke(2.0f));

        // Geometric definition (abstract bike)
        // Coordinates relative to the rear hub (0,0)

        // Wheels
        int wheelRadius = 12;
        int wheelDist = 45;
        int rearHubX = 0;
        int rearHubY = 0;
        int frontHubX = wheelDist;
        int frontHubY = 0;

        // Frame nodes
        int bbX = 18, bbY = 12;   // Bottom Bracket
        int seatNodeX = 15, seatNodeY = -22; // Seat Post
        int headNodeX = 40, headNodeY = -22; // Head Tube
        int handleBarX = 35, handleBarY = -28;
        int seatX = 10, seatY = -28;

        // 1. Draw Wheels (Hollow)
        g.setColor(Color.DARK_GRAY);
        g.drawOval(rearHubX - wheelRadius, rearHubY - wheelRadius, wheelRadius*2, wheelRadius*2);
        g.drawOval(frontHubX - wheelRadius, frontHubY - wheelRadius, wheelRadius*2, wheelRadius*2);

        // 2. Draw Frame (Vibrant Color)
        g.setColor(b.color);
        GeneralPath frame = new GeneralPath();

        // Rear Triangle
        frame.moveTo(rearHubX, rearHubY); // Rear Axle
        frame.lineTo(bbX, bbY);           // Bottom Bracket
        frame.lineTo(seatNodeX, seatNodeY); // Seat Post
        frame.lineTo(rearHubX, rearHubY); // Back to axle

        // Top Tube
        frame.moveTo(seatNodeX, seatNodeY);
        frame.lineTo(headNodeX, headNodeY);

        // Down Tube
        frame.lineTo(bbX, bbY);

        // Fork
        frame.moveTo(headNodeX, headNodeY);
        frame.lineTo(frontHubX, frontHubY);

        g.draw(frame);

        // 3. Draw Details (Black)
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(2.5f));

        // Seat Post and Seat
        g.drawLine(seatNodeX, seatNodeY, seatX, seatY);
        g.drawLine(seatX - 3, seatY, seatX + 5, seatY); // Seat saddle

        // Handlebars
        g.drawLine(headNodeX, headNodeY, handleBarX, handleBarY);
        g.drawLine(handleBarX, handleBarY, handleBarX + 4, handleBarY - 2);

        // 4. Draw Rider (Human)
        // Minimalist sporty stance
        g.setStroke(new BasicStroke(3.0f));

        // Torso leaning forward
        int shoulderX = handleBarX - 5;
        int shoulderY = handleBarY - 5;
        g.drawLine(seatX, seatY - 2, shoulderX, shoulderY); // Spine to shoulders

        // Arms to bars
        g.setStroke(new BasicStroke(2.0f));
        g.drawLine(shoulderX, shoulderY, handleBarX + 2, handleBarY);

        // Head
        g.fillOval(shoulderX - 2, shoulderY - 12, 10, 10);

        // Leg connecting to the bottom bracket
        int pedalX = bbX;
        int pedalY = bbY;
        g.drawLine(seatX, seatY - 2, pedalX, pedalY);

        // Restores only the transform; stroke and colour carry over to the next biker, and each
        // draw sets them anew.
        g.setTransform(oldTransform);
    }
}
