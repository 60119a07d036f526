/*
 * A snake-style train game that draws itself as the glass pane over a given JFrame. play builds
 * the panel and start swaps it in, saving the frame's glass pane, then a Swing Timer calls
 * gameLoop every tick. gameLoop moves the head one grid cell by (dx, dy), ends the game on a wall
 * or body hit, grows the train when the head reaches the passenger, and repaints. The key listener
 * changes dx/dy between ticks and can call stop or restart. paintComponent draws the background,
 * the passenger, each train part turned toward the part ahead, then the score and the game-over
 * box; stop puts the saved glass pane back.
 */
package de.quavario.studio.ee;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Grid positions in trainParts and the passenger are cell indices; pixel positions come only from
 * multiplying by TILE_SIZE while painting.
 */
public class TrainS extends JPanel {
    // --- Configuration ---
    private static final int TILE_SIZE = 50; // Size of one grid cell in pixels
    /**
     * Timer delay: each tick advances the train exactly one cell.
     */
    private static final int GAME_SPEED = 110; // ms

    // --- Game Objects ---
    private final ArrayList<Point> trainParts = new ArrayList<>(); // [0] is Head, Ends with Tail
    private Passenger passenger;

    // --- Movement ---
    private int dx = 1; // Start moving right
    /**
     * The key handler only ever sets one of dx/dy to ±1 and the other to 0, so each step is a
     * single orthogonal cell.
     */
    private int dy = 0;
    /**
     * Once set, gameLoop returns at once and SPACE becomes active for restart.
     */
    private boolean isGameOver = false;

    // --- System ---
    private Timer gameTimer;
    private final JFrame parentFrame;
    /**
     * Saved in start and put back in stop so the frame's previous glass pane returns when the game
     * ends.
     */
    private Component originalGlassPane;

    // --- Assets ---
    private final Random random = new Random();

    private static class Passenger {
        Point position;
        Color shirtColor;
        Color suitcaseColor;

        /**
         * Shared by all passengers, so colours differ from one spawn to the next.
         */
        private static final Random rand = new Random();

        Passenger(int x, int y) {
            this.position = new Point(x, y);
            // Random colors for each passenger
            shirtColor = Color.getHSBColor(rand.nextFloat(), 0.8f, 1.0f);
            suitcaseColor = Color.getHSBColor(rand.nextFloat(), 0.6f, 0.6f);
        }
    }

    /**
     * The panel is unsized here, so spawnPassenger falls back to the frame size; the timer is only
     * created and does not run until start.
     */
    private TrainS(JFrame frame) {
        this.parentFrame = frame;
        setOpaque(false);
        setFocusable(true);
        requestFocusInWindow();

        // Initialize Train
        int startX = 8; // Arbitrary start
        int startY = 8;
        // The body is laid out to the left of the head, so the first move to the right never runs
        // into it: (8,8), (7,8), (6,8), (5,8).
        trainParts.add(new Point(startX, startY));
        trainParts.add(new Point(startX - 1, startY));
        trainParts.add(new Point(startX - 2, startY));
        trainParts.add(new Point(startX - 3, startY));

        spawnPassenger();

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int key = e.getKeyCode();
                // Each turn is refused if it would reverse the current heading, e.g. while moving
                // right (dx = 1) Left/A is ignored.
                if ((key == KeyEvent.VK_LEFT || key == KeyEvent.VK_A) && dx != 1) { dx = -1; dy = 0; }
                if ((key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_D) && dx != -1) { dx = 1; dy = 0; }
                if ((key == KeyEvent.VK_UP || key == KeyEvent.VK_W) && dy != 1) { dx = 0; dy = -1; }
                if ((key == KeyEvent.VK_DOWN || key == KeyEvent.VK_S) && dy != -1) { dx = 0; dy = 1; }
                if (key == KeyEvent.VK_ESCAPE) stop();
                // SPACE does nothing while the game is running.
                if (key == KeyEvent.VK_SPACE && isGameOver) restart();
            }
        });

        gameTimer = new Timer(GAME_SPEED, e -> gameLoop());
    }

    public static void play(JFrame frame) {
        TrainS game = new TrainS(frame);
        game.start();
    }

    /**
     * Acts only if the frame's current glass pane is a TrainS, so calling it when no game is
     * showing leaves the frame untouched.
     */
    public static void stopGame(JFrame frame) {
        Component glass = frame.getGlassPane();
        if (glass instanceof TrainS) {
            ((TrainS) glass).stop();
        }
    }

    private void start() {
        // Must be read before setGlassPane replaces it, or stop could not restore it.
        originalGlassPane = parentFrame.getGlassPane();
        parentFrame.setGlassPane(this);
        setVisible(true);
        // Focus is needed for the key listener to receive arrow and WASD presses.
        requestFocus();
        gameTimer.start();
    }

    private void stop() {
        if (gameTimer != null) gameTimer.stop();
        setVisible(false);
        parentFrame.setGlassPane(originalGlassPane);
    }

    /**
     * Restarts centred on the visible grid, e.g. an 800 px wide panel gives 16 columns and a head
     * at x = 8.
     */
    private void restart() {
        trainParts.clear();
        int w = getWidth() > 0 ? getWidth() : parentFrame.getWidth();
        int h = getHeight() > 0 ? getHeight() : parentFrame.getHeight();
        int startX = (w / TILE_SIZE) / 2;
        int startY = (h / TILE_SIZE) / 2;

        trainParts.add(new Point(startX, startY));
        trainParts.add(new Point(startX - 1, startY));
        trainParts.add(new Point(startX - 2, startY));
        trainParts.add(new Point(startX - 3, startY));

        // Direction is reset to right to match a body laid out leftward from the head.
        dx = 1; dy = 0;
        isGameOver = false;
        spawnPassenger();
        gameTimer.start();
        repaint();
    }

    private void spawnPassenger() {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            w = parentFrame.getWidth(); h = parentFrame.getHeight();
        }
        int cols = w / TILE_SIZE;
        int rows = h / TILE_SIZE;

        // Ensure spawn is within bounds (padded slightly)
        int xBound = Math.max(1, cols - 2);
        int yBound = Math.max(1, rows - 2);

        Point newPos;
        int attempts = 0;
        do {
            newPos = new Point(random.nextInt(xBound) + 1, random.nextInt(yBound) + 1);
            // Retry if on train body
            attempts++;
        } while (trainParts.contains(newPos) && attempts < 100);

        passenger = new Passenger(newPos.x, newPos.y);
    }

    private void gameLoop() {
        if (isGameOver) return;

        Point head = trainParts.get(0);
        Point newHead = new Point(head.x + dx, head.y + dy);

        int w = getWidth();
        int h = getHeight();
        // Walls come from the panel's current size, so resizing the frame moves the boundary.
        int cols = w / TILE_SIZE;
        int rows = h / TILE_SIZE;

        // Boundary collision
        if (newHead.x < 0 || newHead.x >= cols || newHead.y < 0 || newHead.y >= rows) {
            isGameOver = true; gameTimer.stop(); repaint(); return;
        }

        // Body collision
        // The tail cell counts as free unless a pickup keeps the tail in place this tick.
        int occupied = newHead.equals(passenger.position) ? trainParts.size() : trainParts.size() - 1;
        if (trainParts.subList(0, occupied).contains(newHead)) {
            isGameOver = true; gameTimer.stop(); repaint(); return;
        }

        // The new head is always inserted; whether the tail is then dropped decides whether the
        // train grows.
        trainParts.add(0, newHead);

        if (newHead.equals(passenger.position)) {
            // Keeping the tail is what lengthens the train by one part per passenger.
            spawnPassenger();
        } else {
            trainParts.remove(trainParts.size() - 1);
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // 1. Background (Dark, translucent)
        g2d.setColor(new Color(40, 43, 48, 230));
        // Alpha 230 on a non-opaque panel leaves the frame's contents faintly visible underneath.
        g2d.fillRect(0, 0, getWidth(), getHeight());

        // 2. Draw Passenger (Glowing Cyan)
        if (passenger != null) drawPassenger(g2d, passenger);

        // 3. Draw Train (Technical Units)
        for (int i = 0; i < trainParts.size(); i++) {
            Point p = trainParts.get(i);
            // Cell centre in pixels, e.g. cell (3,2) gives (175,125).
            int cx = p.x * TILE_SIZE + TILE_SIZE / 2;
            int cy = p.y * TILE_SIZE + TILE_SIZE / 2;

            double angle = 0;
            UnitType type;

            if (i == 0) {
                // Head
                type = UnitType.LOCOMOTIVE;
                // The head has no part ahead of it, so it faces the current movement direction.
                if (dx == 1) angle = 0;
                else if (dx == -1) angle = Math.PI;
                else if (dy == 1) angle = Math.PI / 2;
                else if (dy == -1) angle = -Math.PI / 2;
            } else {
                // Follow previous part for rotation
                Point prev = trainParts.get(i-1);
                // Each other part faces the part ahead, e.g. prev (5,8) and p (4,8) give dX = 1
                // and angle 0 (facing right); at a bend each part turns separately.
                int dX = prev.x - p.x; // Direction this segment needs to face
                int dY = prev.y - p.y;

                if (dX == 1) angle = 0;
                else if (dX == -1) angle = Math.PI;
                else if (dY == 1) angle = Math.PI / 2;
                else if (dY == -1) angle = -Math.PI / 2;

                if (i == trainParts.size() - 1) type = UnitType.TAIL_UNIT;
                else type = UnitType.WAGON;
            }

            // Restoring the saved transform keeps one part's translate and rotate from piling onto
            // the next.
            AffineTransform tx = g2d.getTransform();
            g2d.translate(cx, cy);
            g2d.rotate(angle);

            drawHighTechUnit(g2d, type);

            g2d.setTransform(tx);
        }

        // 4. UI Overlay
        drawUI(g2d);
    }

    private enum UnitType { LOCOMOTIVE, WAGON, TAIL_UNIT }

    /**
     * Draws one unit in local coordinates centred on the origin, with +x pointing forward, relying
     * on the caller's translate and rotate.
     */
    private void drawHighTechUnit(Graphics2D g2, UnitType type) {
        int w = TILE_SIZE;
        int h = TILE_SIZE;
        // Offset centers drawing around (0,0)
        int halfW = w / 2;

        // Shape construction (Aerodynamic pointed front/rear, wide center)
        int bodyWidth = (int)(h * 0.65);
        // bodyWidth is (int)32.5 = 32, so the hull spans y from -16 to 16.
        int bodyY = -bodyWidth / 2;

        // A. Coupler (The connector behind the unit, except for the absolute tail)
        if (type != UnitType.TAIL_UNIT) {
            g2.setColor(new Color(40, 40, 40));
            // Sits at x -30..-20, reaching 5 px past the tile's rear edge to bridge the gap to the
            // part behind; the tail has nothing behind it.
            g2.fillRoundRect(-halfW - 5, -bodyWidth/2 + 4, 10, bodyWidth - 8, 4, 4);
        }

        // B. Main Body Shape
        GeneralPath shape = new GeneralPath();

        if (type == UnitType.LOCOMOTIVE) {
            // Streamlined Front
            shape.moveTo(-halfW, bodyY);
            shape.lineTo(halfW - 12, bodyY);
            // The nose reaches x = halfW + 14 = 39, past the tile's front edge at 25, overlapping
            // into the next cell.
            shape.curveTo(halfW + 5, bodyY, halfW + 14, bodyY/2, halfW + 14, 0); // Point
            shape.curveTo(halfW + 14, -bodyY/2, halfW + 5, -bodyY, halfW - 12, -bodyY);
            shape.lineTo(-halfW, -bodyY);
            shape.closePath();
        } else if (type == UnitType.TAIL_UNIT) {
            // Streamlined Rear
            shape.moveTo(halfW, bodyY);
            // Mirror of the locomotive outline about the vertical axis, pointing backward.
            shape.lineTo(-halfW + 12, bodyY);
            shape.curveTo(-halfW - 5, bodyY, -halfW - 14, bodyY/2, -halfW - 14, 0); // Point
            shape.curveTo(-halfW - 14, -bodyY/2, -halfW - 5, -bodyY, -halfW + 12, -bodyY);
            shape.lineTo(halfW, -bodyY);
            shape.closePath();
        } else {
            // Rectangular Wagon
            shape.moveTo(-halfW, bodyY);
            shape.lineTo(halfW, bodyY);
            shape.lineTo(halfW, -bodyY);
            shape.lineTo(-halfW, -bodyY);
            shape.closePath();
        }

        // C. Dropshadow
        g2.setColor(new Color(0,0,0,80));
        // The offset is in rotated local space, so the shadow direction turns with each unit.
        AffineTransform shadowTx = AffineTransform.getTranslateInstance(3, 3);
        g2.fill(shadowTx.createTransformedShape(shape));

        // D. Hull Gradient (Metallic)
        GradientPaint metalPaint = new GradientPaint(0, bodyY, new Color(250, 250, 255), 0, -bodyY, new Color(220, 225, 230));
        g2.setPaint(metalPaint);
        g2.fill(shape);

        // E. Cockpit / Cabin Window
        if (type == UnitType.LOCOMOTIVE) {
            g2.setColor(new Color(15, 20, 25));
            GeneralPath window = new GeneralPath();
            window.moveTo(halfW + 8, 0);
            window.curveTo(halfW + 6, -6, halfW - 2, -10, halfW - 8, -bodyY + 2);
            window.lineTo(halfW - 8, bodyY - 2);
            window.curveTo(halfW - 2, 10, halfW + 6, 6, halfW + 8, 0);
            window.closePath();
            g2.fill(window);
        } else if (type == UnitType.TAIL_UNIT) {
            g2.setColor(new Color(15, 20, 25));
            GeneralPath window = new GeneralPath();
            window.moveTo(-halfW - 8, 0);
            window.curveTo(-halfW - 6, -6, -halfW + 2, -10, -halfW + 8, -bodyY + 2);
            window.lineTo(-halfW + 8, bodyY - 2);
            window.curveTo(-halfW + 2, 10, -halfW - 6, 6, -halfW - 8, 0);
            window.closePath();
            g2.fill(window);
        }

        // F. Livery (red outline around the hull)
        g2.setColor(new Color(220, 20, 20)); // Red stripe
        // The 2 px outline stroke stays set on g2 until step G resets it to 1 px.
        g2.setStroke(new BasicStroke(2f));
        g2.draw(shape);

        // G. Windows (Side profile)
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(new Color(30, 35, 45));
        int winInset = 4;
        int winThick = 4;

        if (type == UnitType.WAGON) {
            // Top window strip
            g2.fillRect(-halfW + 2, bodyY + winInset, w - 4, winThick);
            // Bottom window strip
            g2.fillRect(-halfW + 2, -bodyY - winInset - winThick, w - 4, winThick);
        } else if (type == UnitType.LOCOMOTIVE) {
            // Partial windows behind cockpit
            g2.fillRect(-halfW + 2, bodyY + winInset, w/2, winThick);
            g2.fillRect(-halfW + 2, -bodyY - winInset - winThick, w/2, winThick);
        } else if (type == UnitType.TAIL_UNIT) {
            // Tail windows cover the forward half (0..25), the opposite half to the locomotive's,
            // leaving room for the rear cabin window.
            g2.fillRect(0, bodyY + winInset, w/2, winThick);
            g2.fillRect(0, -bodyY - winInset - winThick, w/2, winThick);
        }

        // H. Greebles (Details like pipes/doors)
        g2.setColor(new Color(170, 175, 180));
        if (type == UnitType.WAGON) {
            g2.fillRoundRect(-10, -8, 20, 16, 4, 4); // Central motor unit
            g2.setColor(new Color(140, 145, 150));
            g2.drawLine(-6, -4, 6, -4);
            g2.drawLine(-6, 0, 6, 0);
            g2.drawLine(-6, 4, 6, 4);
        }
    }

    /**
     * The glow is drawn first so the suitcase, body and head sit on top of it.
     */
    private void drawPassenger(Graphics2D g2, Passenger passenger) {
        int cx = passenger.position.x * TILE_SIZE + TILE_SIZE / 2;
        int cy = passenger.position.y * TILE_SIZE + TILE_SIZE / 2;

        // 1. Glow/Aura (Pulsating Cyan)
        double time = System.currentTimeMillis() * 0.005;
        // Alpha follows the wall clock (period about 1257 ms) but only changes when the panel
        // repaints, which gameLoop triggers each tick.
        float alpha = (float)(0.5 + 0.5 * Math.sin(time));
        // Maps the 0..1 pulse to an alpha of 0..120.
        g2.setColor(new Color(0, 255, 255, (int)(120 * alpha)));
        int glowSize = 40;
        g2.fillOval(cx - glowSize/2, cy - glowSize/2, glowSize, glowSize);

        // 2. Draw Suitcase (Visual weight behind person)
        int suitcaseW = 14;
        int suitcaseH = 18;
        int suitcaseX = cx + 8; // Offset to the right (behind usually in 2D top down)
        int suitcaseY = cy - suitcaseH / 2;

        g2.setColor(passenger.suitcaseColor);
        g2.fillRoundRect(suitcaseX, suitcaseY, suitcaseW, suitcaseH, 6, 6);
        // Handle
        g2.setColor(passenger.suitcaseColor.darker());
        g2.setStroke(new BasicStroke(2f));
        // A half-circle arc (0 to 180 degrees) drawn above the suitcase as its handle.
        g2.drawArc(suitcaseX + suitcaseW/2 - 4, suitcaseY - 6, 8, 8, 0, 180);

        // 3. Draw Body (Top Down)
        int bodySize = 20;
        g2.setColor(passenger.shirtColor);
        g2.fillOval(cx - bodySize/2, cy - bodySize/2, bodySize, bodySize);

        // Body Outline
        g2.setColor(passenger.shirtColor.darker());
        g2.setStroke(new BasicStroke(2f));
        g2.drawOval(cx - bodySize/2, cy - bodySize/2, bodySize, bodySize);

        // 4. Draw Head (Small circle)
        int headSize = 12;
        g2.setColor(new Color(255, 224, 189)); // Skin tone
        g2.fillOval(cx - headSize/2, cy - headSize/2, headSize, headSize);
    }

    private void drawUI(Graphics2D g2) {
        g2.setColor(Color.WHITE);
        g2.setFont(new Font("SansSerif", Font.BOLD, 20));
        // Each pickup adds one part to the initial four, so parts beyond four count passengers;
        // Math.max keeps the count from going below zero.
        String scoreText = "Passengers: " + Math.max(0, trainParts.size() - 4);

        // Shadow text
        g2.setColor(new Color(0,0,0,150));
        // A dark copy drawn 2 px down and right first gives the white text a shadow.
        g2.drawString(scoreText, 22, 32);

        g2.setColor(Color.WHITE);
        g2.drawString(scoreText, 20, 30);

        g2.setFont(new Font("SansSerif", Font.PLAIN, 14));
        g2.setColor(new Color(200, 200, 200));
        g2.drawString("Arrows/WASD to steer | ESC to exit", 20, 55);

        if (isGameOver) {
            String msg = "EMERGENCY STOP";
            String sub = "Press SPACE to restart service";

            g2.setFont(new Font("SansSerif", Font.BOLD, 36));
            FontMetrics fm = g2.getFontMetrics();
            int msgW = fm.stringWidth(msg);

            // The box is the message width plus 100 px, centred on the panel.
            int boxW = msgW + 100;
            int boxH = 120;
            int boxX = getWidth()/2 - boxW/2;
            int boxY = getHeight()/2 - boxH/2;

            g2.setColor(new Color(10, 10, 20, 240));
            g2.fillRoundRect(boxX, boxY, boxW, boxH, 20, 20);

            g2.setColor(new Color(255, 255, 255, 50));
            g2.setStroke(new BasicStroke(2f));
            g2.drawRoundRect(boxX, boxY, boxW, boxH, 20, 20);

            g2.setColor(new Color(255, 60, 60));
            // Baseline 10 px above the centre; the subtitle sits 30 px below it.
            g2.drawString(msg, getWidth()/2 - msgW/2, getHeight()/2 - 10);

            g2.setFont(new Font("SansSerif", Font.PLAIN, 18));
            fm = g2.getFontMetrics();
            int subW = fm.stringWidth(sub);
            g2.setColor(Color.WHITE);
            g2.drawString(sub, getWidth()/2 - subW/2, getHeight()/2 + 30);
        }
    }
}
