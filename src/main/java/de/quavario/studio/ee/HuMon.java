/*
 * Runs a Swing panel, installed as the window's glass pane, that animates a creature walking along
 * the bottom of the window and removing network nodes and links near where it bites. A Swing Timer
 * calls update() every 16 ms; update() advances a state machine (walking, roaring, hunting,
 * eating) and requests a repaint, and paintComponent draws the body from the shared position,
 * direction, walk phase and jaw angle. releaseTheBeast asks the user to confirm, stops a running
 * instance found on the glass pane, and installs a new one; start swaps the glass pane in and stop
 * puts the previous one back. Hunting picks the nearest node ahead of the head in screen space,
 * and eating, halfway through its countdown, gathers everything within a bite radius and removes
 * it from the network.
 */
package de.quavario.studio.ee;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.CoordinateTransformer;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.ViewState;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A "HuMon" monster drawn on the glass pane that walks across the window and eats parts of the network.
 */
public class HuMon extends JPanel {

    /**
     * WALKING moves and counts down to a hunt, ROARING turns around at a window edge, HUNTING
     * searches once per tick and then leaves, and EATING counts down through an open-jaw and a
     * closing phase.
     */
    private enum State { WALKING, ROARING, HUNTING, EATING }
    private State currentState = State.WALKING;

    private double x;
    private final double y;
    private double speed = 2.5;
    /**
     * 1 moves right and -1 moves left; paintComponent also scales by this value, so -1 mirrors the
     * drawing.
     */
    private int direction = 1;
    /**
     * Sine phase for limbs and tail; it grows by 0.05 per walking tick, so one full stride takes
     * about 126 ticks.
     */
    private double walkCycle = 0.0;
    private double mouthAngle = 5.0;
    /**
     * One countdown shared by three states: the roar length, the eating length and the walking
     * time before the next hunt. Starting at 0 makes the first walking tick switch straight to
     * HUNTING.
     */
    private int stateTimer = 0;
    /**
     * Bite point in this panel's coordinates, set by findFood and read when EATING reaches tick
     * 20.
     */
    private Point2D.Double target;
    private final Timer timer;
    private final QuavaRioGuiApp app;
    private final QuavaRioPanel networkPanel;
    private final CoordinateTransformer transformer;
    private Component originalGlassPane;
    /**
     * Set while a bite scan is queued, so a second bite cannot start another scan over the same
     * maps.
     */
    private final AtomicBoolean isDeleting = new AtomicBoolean(false);

    private HuMon(QuavaRioGuiApp app) {
        this.app = app;
        this.networkPanel = app.getNetworkPanel();
        this.transformer = networkPanel.getCoordinateTransformer();
        setOpaque(false);
        setFocusable(false);
        // Starts 200 px left of the window, so it walks in from off-screen.
        this.x = -200;
        // The walking line is fixed from the window height at construction and does not follow
        // later resizes.
        this.y = app.getHeight() - 150;
        this.timer = new Timer(16, e -> update());
    }

    public static void releaseTheBeast(QuavaRioGuiApp app) {
        if (!app.editNetworkHasData()) {
            JOptionPane.showMessageDialog(app, "The monster is hungry, but there is no network to eat!", "No Network", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        String warningMessage = "Are you sure you want to release the BEAST?\n\n" +
                "It will permanently DEVOUR parts of your network!\n" +
                "This action cannot be undone.";

        int choice = JOptionPane.showConfirmDialog(app, warningMessage, "Confirm Release", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        // Stopping first restores the previous glass pane, so the new instance saves that pane
        // instead of the old creature, and the old timer no longer runs.
        catchTheBeast(app);
        new HuMon(app).start();
    }

    public static void catchTheBeast(QuavaRioGuiApp app) {
        Component glass = app.getGlassPane();
        if (glass instanceof HuMon) {
            ((HuMon) glass).stop();
        }
    }

    private void start() {
        // The current pane must be saved before it is replaced, otherwise stop() could not restore
        // it.
        this.originalGlassPane = app.getGlassPane();
        app.setGlassPane(this);
        this.setVisible(true);
        timer.start();
    }

    private void stop() {
        timer.stop();
        this.setVisible(false);
        app.setGlassPane(originalGlassPane);
    }
    
    private void update() {
        switch (currentState) {
            case WALKING:
                walkCycle += 0.05;
                x += speed * direction;
                mouthAngle = 5.0;
                // Edge test: turning happens once the creature passes 150 px short of the right
                // edge or 50 px beyond the left edge. A roar lasts 120 ticks, about two seconds at
                // 16 ms per tick.
                if ((direction == 1 && x > getWidth() - 150) || (direction == -1 && x < -50)) {
                    currentState = State.ROARING;
                    ShakeEff.trigger(app);
                    stateTimer = 120;

                    // Leaving here skips the hunt countdown below, so the roar is not replaced by
                    // a hunt on the same tick.
                    break;
                }
                // Post-decrement compares the old value: after eating sets 180, the creature walks
                // 181 ticks before hunting. A failed hunt leaves the counter at or below zero, so
                // hunting is retried every other tick.
                if (stateTimer-- <= 0) {
                    currentState = State.HUNTING;
                }
                break;
            case ROARING:
                stateTimer--;
                // The sine swings the jaw between 15 and 45 degrees with a period of about 31
                // ticks (2π / 0.2).
                double roarIntensity = Math.sin(stateTimer * 0.2);
                mouthAngle = 30.0 + 15 * roarIntensity;
                if (stateTimer <= 0) {
                    // The roar ends with stateTimer at 0, so the next walking tick also triggers a
                    // hunt in the new direction.
                    direction *= -1;
                    currentState = State.WALKING;
                }
                break;
            case HUNTING:
                findFood();
                break;
            // With 40 ticks: from 39 down to 21 the jaw is open at 45 degrees; at 20 the bite
            // happens and the jaw closes to 5.
            case EATING:
                stateTimer--;
                if (stateTimer > 20) {
                    mouthAngle = 45.0;
                } else {
                    mouthAngle = 5.0;
                }
                // An exact match makes the deletion fire only once per bite.
                if (stateTimer == 20) {
                    deleteFoodAt(target);
                }
                if (stateTimer <= 0) {
                    currentState = State.WALKING;
                    stateTimer = 180;
                }
                break;
        }
        repaint();
    }

    /**
     * Uses the transformed position only when the OSM background is drawn and a transform is
     * needed; a null transform result falls back to the input so the node is still placed.
     */
    private MStudioCoord getDisplayCoord(MStudioCoord matsimCoord) {
        if (networkPanel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
            MStudioCoord displayCoord = transformer.transformMatsimToOsm(matsimCoord);
            return (displayCoord != null) ? displayCoord : matsimCoord;
        }
        return matsimCoord;
    }

    private void findFood() { 
        // A pending deletion scan cancels this hunt; with the counter still at or below zero, the
        // next walking tick tries again.
        if (isDeleting.get()) {
            currentState = State.WALKING;
            return;
        }

        final ViewState viewState = networkPanel.getViewState();
        final Network net = networkPanel.getNetwork();

        // The head sits 100 px ahead in the facing direction and 120 px above the walking line.
        // For example, x = 400 facing right gives (500, y - 120). That point is converted into the
        // network panel, where worldToScreen positions live.
        Point monsterHeadPosPanel = SwingUtilities.convertPoint(this, new Point((int) (x + (100 * direction)), (int) y - 120), networkPanel);

        // Candidates must lie ahead of the head, within 300 px horizontally and 150 px vertically.
        // An empty network or no match gives an empty Optional and a return to walking.
        Optional<Node> closestNode = net.getNodes().values().stream()
            .filter(node -> {
                Point2D nodePos = viewState.worldToScreen(getDisplayCoord(node.getCoord()));
                boolean isInFront = (direction == 1) ? nodePos.getX() > monsterHeadPosPanel.x : nodePos.getX() < monsterHeadPosPanel.x;
                double hungerRadius = 300;
                double yTolerance = 150;
                return isInFront && Math.abs(nodePos.getX() - monsterHeadPosPanel.x) < hungerRadius && Math.abs(nodePos.getY() - monsterHeadPosPanel.y) < yTolerance;
            })
            .min(Comparator.comparingDouble(node -> {
                Point2D nodeWorldPos = viewState.worldToScreen(getDisplayCoord(node.getCoord()));
                // Squared distance orders candidates the same way as true distance, without a
                // square root.
                return nodeWorldPos.distanceSq(monsterHeadPosPanel);
            }));

        if (closestNode.isPresent()) {
            Point2D nodeScreenPos = viewState.worldToScreen(getDisplayCoord(closestNode.get().getCoord()));
            // The node's screen point is mapped back into this panel so that target matches the
            // coordinates used by update and deleteFoodAt.
            this.target = new Point2D.Double(SwingUtilities.convertPoint(networkPanel, (int)nodeScreenPos.getX(), (int)nodeScreenPos.getY(), this).getX(),
                                             SwingUtilities.convertPoint(networkPanel, (int)nodeScreenPos.getX(), (int)nodeScreenPos.getY(), this).getY());
            currentState = State.EATING;
            // Starts the 40-tick eating sequence that update counts down.
            stateTimer = 40;
            ShakeEff.trigger(app);
        } else {
            currentState = State.WALKING;
        }
    }
    
    private void deleteFoodAt(Point2D.Double target) {
        // Only the caller that flips the flag from false to true proceeds; the others return at
        // once.
        if (!isDeleting.compareAndSet(false, true)) {
            return;
        }

        final ViewState viewState = networkPanel.getViewState();
        final Network net = networkPanel.getNetwork();
        // The int casts truncate the target to whole pixels before converting back into network
        // panel space.
        Point targetInPanel = SwingUtilities.convertPoint(this, (int) target.x, (int) target.y, networkPanel);
        // Radius in screen pixels, so the amount of network eaten per bite depends on the current
        // zoom.
        final double biteRadius = 80;
        
        // Scanning is posted to the Swing event thread, so the node and link maps are read on the
        // thread that edits them; the removals themselves are posted back with invokeLater.
        SwingUtilities.invokeLater(() -> {
            try {
                final List<Id<Node>> eatenNodes = new ArrayList<>();
                final List<Id<Link>> eatenLinks = new ArrayList<>();

                // Ids are collected first and removed later, so the maps are not changed while
                // they are iterated.
                net.getNodes().values().forEach(node -> {
                    if (viewState.worldToScreen(getDisplayCoord(node.getCoord())).distance(targetInPanel) < biteRadius) {
                        eatenNodes.add(node.getId());
                    }
                });
                // Links are tested by the position returned by getCoord, using the same display
                // transform and radius as nodes.
                net.getLinks().values().forEach(link -> {
                    if(viewState.worldToScreen(getDisplayCoord(link.getCoord())).distance(targetInPanel) < biteRadius) {
                        eatenLinks.add(link.getId());
                    }
                });

                // An empty bite posts nothing and does not trigger a panel refresh.
                if (!eatenNodes.isEmpty() || !eatenLinks.isEmpty()) {
                    SwingUtilities.invokeLater(() -> {
                        // Nodes are removed before links, then the panel is told the data changed
                        // so it redraws.
                        for (Id<Node> nodeId : eatenNodes) net.removeNode(nodeId);
                        for (Id<Link> linkId : eatenLinks) net.removeLink(linkId);
                        networkPanel.onDataChanged();
                    });
                }
            } finally {
                // The flag is cleared even if the scan throws, but that happens before the posted
                // removals run.
                isDeleting.set(false);
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawing uses a copy, so translate and scale do not leak into the caller's Graphics; the
        // copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Math.random() * 6 - 3 lies in [-3, 3), and the int cast truncates toward zero, so the
        // jitter is -2 to 2 px.
        int shakeX = (currentState == State.ROARING || currentState == State.EATING) ? (int)(Math.random() * 6 - 3) : 0;
        int shakeY = (currentState == State.ROARING || currentState == State.EATING) ? (int)(Math.random() * 6 - 3) : 0;
        
        // The local origin sits 75 px above the walking line; the body parts are drawn in these
        // local coordinates.
        g2d.translate(x + shakeX, y + shakeY - 75);
        g2d.scale(direction, 1);

        // The legs are half a cycle apart and the arms a quarter cycle offset from them, swinging
        // up to 30 and 20 degrees.
        double legAngle1 = Math.sin(walkCycle) * 30;
        double legAngle2 = Math.sin(walkCycle + Math.PI) * 30;
        double armAngle1 = Math.sin(walkCycle + Math.PI / 2) * 20;
        double armAngle2 = Math.sin(walkCycle + 3 * Math.PI / 2) * 20;

        // Back-to-front order: far limbs, tail, body, near limbs, head, so later parts overlap
        // earlier ones.
        drawLeg(g2d, true, legAngle2);
        drawArm(g2d, true, armAngle2);
        drawTail(g2d);
        drawBody(g2d);
        drawLeg(g2d, false, legAngle1);
        drawArm(g2d, false, armAngle1);
        drawHead(g2d);
        
        g2d.dispose();
    }

    private void drawHead(Graphics2D g2d) {
        Graphics2D g2 = (Graphics2D) g2d.create();
        g2.translate(50, -125);

        // During the open-jaw phase of eating, the head lunges forward and tilts down by 10
        // degrees.
        if (currentState == State.EATING && stateTimer > 20) {
            g2.translate(30, 10);
            g2.rotate(Math.toRadians(10));
        }

        Path2D.Double upper = new Path2D.Double();
        upper.moveTo(-15, -15);
        upper.curveTo(5, -45, 50, -35, 75, -5);
        upper.curveTo(85, 5, 80, 15, 75, 15);
        upper.lineTo(15, 15);
        upper.lineTo(-10, 25);
        upper.closePath();
        g2.setPaint(new GradientPaint(0, -40, new Color(50, 100, 50), 0, 20, new Color(20, 45, 20)));
        g2.fill(upper);
        
        g2.setColor(new Color(10, 25, 10));
        g2.fillOval(60, 0, 8, 5);

        g2.setColor(new Color(20, 50, 20));
        g2.fillOval(25, -25, 25, 15);
        
        g2.setColor(Color.ORANGE);
        g2.fillOval(30, -20, 12, 8);
        g2.setColor(Color.RED);
        g2.fillOval(34, -19, 4, 6);
        g2.setColor(Color.BLACK);
        g2.fillOval(35, -19, 2, 6);
        
        g2.setColor(new Color(230, 230, 210));
        // Five upper teeth, 10 px apart, each with a random length on every repaint, which makes
        // them flicker.
        for (int i = 20; i < 70; i += 10) {
            Path2D.Double tooth = new Path2D.Double();
            tooth.moveTo(i, 15);
            tooth.lineTo(i + 4, 25 + Math.random() * 6);
            tooth.lineTo(i + 8, 15);
            g2.fill(tooth);
        }

        // The jaw gets its own copy with the hinge at (15, 15), so rotating by mouthAngle opens it
        // from 5 degrees closed to 45 degrees open.
        Graphics2D gJaw = (Graphics2D)g2.create();
        gJaw.translate(15, 15);
        gJaw.rotate(Math.toRadians(mouthAngle));
        
        Path2D.Double lower = new Path2D.Double();
        lower.moveTo(0, 0);
        lower.lineTo(55, 0);
        lower.curveTo(45, 15, 15, 20, -10, 10);
        lower.closePath();
        gJaw.setPaint(new GradientPaint(0, 0, new Color(30, 70, 30), 0, 20, new Color(10, 30, 10)));
        gJaw.fill(lower);

        gJaw.setColor(new Color(230, 230, 210));
        // Steps of 9 from 5 give five lower teeth, pointing upward from the jaw edge.
        for (int i = 5; i < 50; i+=9) {
            Path2D.Double tooth = new Path2D.Double();
            tooth.moveTo(i, 0);
            tooth.lineTo(i + 3, -8 - Math.random() * 5);
            tooth.lineTo(i + 6, 0);
            gJaw.fill(tooth);
        }
        gJaw.dispose();

        g2.dispose();
    }

    private void drawBody(Graphics2D g2d) {
        Path2D.Double body = new Path2D.Double();
        body.moveTo(-50, -80);
        body.curveTo(-30, -150, 10, -170, 50, -130);
        body.curveTo(75, -110, 85, -60, 45, -35);
        body.curveTo(15, -20, -20, -45, -50, -80);
        
        g2d.setPaint(new GradientPaint(0, -160, new Color(60, 110, 50), 0, -30, new Color(15, 35, 15)));
        g2d.fill(body);
        
        g2d.setColor(new Color(20, 45, 20, 150));
        g2d.fillOval(10, -120, 15, 20);
        g2d.fillOval(-10, -130, 20, 15);
        g2d.fillOval(30, -100, 12, 18);
        g2d.fillOval(-25, -110, 18, 12);
        g2d.fillOval(15, -80, 25, 15);

        // Moves all back spikes 17 px lower so their bases sit on the body outline.
        int spikeYOffset = 17;

        g2d.setColor(new Color(90, 110, 40));
        
        // Each entry: spike x, base y, tip y
        int[][] backSpikeData = {
            {45, -132, -152}, {30, -150, -172}, {15, -160, -182},
            {0, -162, -185}, {-15, -158, -180}, {-30, -145, -165},
            {-45, -105, -125}
        };
        // Each spike is a triangle with base corners 5 px on either side of x and its tip at the
        // tip y; the right base corner is 3 px higher than the left.
        for (int[] sp : backSpikeData) {
            Path2D.Double spike = new Path2D.Double();
            spike.moveTo(sp[0] + 5, sp[1] + spikeYOffset);
            spike.lineTo(sp[0], sp[2] + spikeYOffset);
            spike.lineTo(sp[0] - 5, sp[1] + 3 + spikeYOffset);
            g2d.fill(spike);
        }
    }

    private void drawLeg(Graphics2D g2d, boolean isBackground, double walkAngle) {
        Graphics2D g2 = (Graphics2D) g2d.create();

        // Far limbs use a flat dark colour and near limbs a gradient, which gives depth.
        if (isBackground) {
            g2.translate(-15, -80);
            g2.setColor(new Color(10, 25, 10));
        } else {
            g2.translate(15, -70);
            g2.setPaint(new GradientPaint(0, -20, new Color(40, 90, 40), 0, 80, new Color(10, 30, 10)));
        }
        
        // The rotation pivots on the hip, because the translate above moved the origin there.
        g2.rotate(Math.toRadians(walkAngle), 0, 0);
        
        Path2D.Double leg = new Path2D.Double();
        leg.moveTo(-20, -10);
        leg.curveTo(10, -20, 30, 10, 15, 40);
        leg.lineTo(-5, 75);
        leg.lineTo(20, 80);
        leg.lineTo(22, 85);
        leg.lineTo(-15, 85);
        leg.lineTo(0, 40);
        leg.curveTo(-20, 20, -30, 10, -20, -10);
        g2.fill(leg);

        g2.setColor(new Color(200, 200, 160));
        Path2D.Double claw = new Path2D.Double();
        claw.moveTo(22, 85);
        claw.lineTo(30, 88);
        claw.lineTo(20, 90);
        g2.fill(claw);

        g2.dispose();
    }

    private void drawArm(Graphics2D g2d, boolean isBackground, double walkAngle) {
        Graphics2D g2 = (Graphics2D) g2d.create();

        if (isBackground) {
            g2.translate(30, -75);
            g2.setColor(new Color(10, 25, 10));
        } else {
            g2.translate(45, -70);
            g2.setColor(new Color(30, 75, 30));
        }

        // The arm swings about its shoulder origin, set by the translate above.
        g2.rotate(Math.toRadians(walkAngle), 0, 0);
        
        Path2D.Double arm = new Path2D.Double();
        arm.moveTo(-10, -10);
        arm.curveTo(10, -15, 20, 10, 5, 25);
        arm.lineTo(20, 40);
        arm.lineTo(15, 45);
        arm.lineTo(0, 25);
        arm.curveTo(-10, 10, -15, -5, -10, -10);
        g2.fill(arm);

        g2.setColor(new Color(200, 200, 160));
        g2.fillPolygon(new int[]{20, 28, 17}, new int[]{40, 45, 46}, 3);
        g2.fillPolygon(new int[]{17, 24, 14}, new int[]{43, 49, 48}, 3);
        
        g2.dispose();
    }

    private void drawTail(Graphics2D g2d) {
        // The tail sways up to 5 degrees in time with the walk phase, pivoting near its base at
        // (-20, -100).
        double tailAngle = Math.sin(walkCycle) * 5;
        Graphics2D g2 = (Graphics2D) g2d.create();
        g2.rotate(Math.toRadians(tailAngle), -20, -100);

        Path2D.Double tail = new Path2D.Double();
        tail.moveTo(-20, -130);
        tail.curveTo(-80, -120, -160, -60, -220, -10);
        tail.curveTo(-150, 0, -60, -30, -20, -70);
        g2.setPaint(new GradientPaint(-200, -10, new Color(15, 35, 15), -20, -100, new Color(40, 90, 40)));
        g2.fill(tail);
        
        // Moves all tail spikes 20 px up so they sit along the upper curve of the tail.
        int spikeYOffset = -20;

        g2.setColor(new Color(90, 110, 40));
        
        // Each entry: spike x, base y, tip y
        int[][] tailSpikeData = {
            {-55, -95, -115}, {-70, -85, -105}, {-90, -78, -95},
            {-110, -68, -83}, {-130, -55, -68}, {-150, -42, -52},
            {-170, -30, -38}
        };
        for (int[] sp : tailSpikeData) {
            Path2D.Double spike = new Path2D.Double();
            spike.moveTo(sp[0] + 4, sp[1] + spikeYOffset);
            spike.lineTo(sp[0], sp[2] + spikeYOffset);
            spike.lineTo(sp[0] - 4, sp[1] + 2 + spikeYOffset);
            g2.fill(spike);
        }
        g2.dispose();
    }
}
