/*
 * Plays a meteor-strike animation on a transparent panel installed as the frame's glass pane, and
 * deletes network nodes and links whose on-screen positions lie near each impact. strike builds
 * the overlay and start swaps it in while remembering the previous glass pane; a 16 ms Swing timer
 * then calls update, which moves meteors, ages particles, fades the flash and repaints. When a
 * meteor's lower edge passes the panel bottom it spawns debris, sets a white flash and calls
 * destroyNetworkAt. That method searches the network on a background task and posts the removals
 * back to the event thread. Once every meteor has landed, all particles have died and the flash is
 * gone, stop restores the saved glass pane.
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
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Meteor Strike with Network Destruction modifier. A meteor hits the point on screen which makes it destroy a network point near impact.
 * So... meteor hits bottom left, bottom left part of the network gets destroyed
 */
public class MetImp extends JPanel {
    /**
     * Meteors are never removed from this list; the impacted flag decides whether one still moves,
     * is drawn, or counts toward stopping.
     */
    private final List<Meteor> meteors = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    /**
     * Alpha, from 0 to 255, of the full-panel white overlay; each impact sets it to 220, and each
     * tick lowers it by 10.
     */
    private int flashAlpha = 0;

    private final Timer timer;

    // Context for destruction
    private final QuavaRioGuiApp app;
    /**
     * The panel whose network, view state and coordinate space decide which elements an impact
     * hits.
     */
    private final QuavaRioPanel networkPanel;
    private final CoordinateTransformer transformer;

    private Component originalGlassPane;
    private final Random random = new Random();

    private MetImp(QuavaRioGuiApp app) {
        this.app = app;
        this.networkPanel = app.getNetworkPanel();
        this.transformer = networkPanel.getCoordinateTransformer();

        setOpaque(false);
        setFocusable(false);

        // Start positions are fractions of the app width and lie above the top edge, so the
        // meteors arrive one after another: with width 1000 they start at x 200, 500 and 800.
        int panelWidth = app.getWidth();
        meteors.add(new Meteor(panelWidth * 0.2, -100, 8, 12, 60));
        meteors.add(new Meteor(panelWidth * 0.5, -600, 2, 15, 80));
        meteors.add(new Meteor(panelWidth * 0.8, -300, -5, 10, 50));

        // A Swing timer fires on the event thread, so update and paintComponent share the lists
        // without locking; 16 ms gives about 60 frames per second.
        this.timer = new Timer(16, e -> update());
    }

    /**
     * Each call builds a fresh overlay that replaces whatever glass pane is current and restores
     * it when the animation ends.
     */
    public static void strike(QuavaRioGuiApp app) {
        MetImp meteorEffect = new MetImp(app);
        meteorEffect.start();
    }

    private void start() {
        // Saved before the swap so stop can put it back.
        originalGlassPane = app.getGlassPane();
        app.setGlassPane(this);
        setVisible(true);
        timer.start();
    }

    private void stop() {
        timer.stop();
        setVisible(false);
        app.setGlassPane(originalGlassPane);
    }

    private void update() {
        // The floor is this overlay's own bottom edge, so impacts happen at the bottom of the
        // glass pane.
        int floorY = getHeight();
        int width = getWidth();

        for (Meteor m : meteors) {
            if (!m.impacted) {
                m.x += m.dx;
                m.y += m.dy;

                // A smoke trail is only emitted once the meteor is near the visible area: a gray
                // particle with velocity in [-1, 1) on each axis, life 30 and size one third of
                // the meteor.
                if (m.y > -50) {
                    particles.add(new Particle(m.x, m.y,
                            (random.nextDouble() - 0.5) * 2,
                            (random.nextDouble() - 0.5) * 2,
                            Color.GRAY, 30, m.size / 3));
                }

                // Impact logic
                if (m.y + m.size > floorY) {
                    // An impact happens when the lower edge y + size passes the floor; with size
                    // 60 and a floor at 800 that is y > 740. Setting the flag first makes each
                    // meteor explode and destroy only once.
                    m.impacted = true;
                    flashAlpha = 220; // Big white flash
                    // The explosion is centred half a size above the floor; the blast radius is
                    // 2.5 times the size, for example 150 px for size 60.
                    spawnExplosion(m.x, floorY - m.size/2, m.size);

                    // !! DESTROY NETWORK HERE !!
                    destroyNetworkAt(m.x, floorY - m.size/2, m.size * 2.5);
                }
            }
        }

        // Fade out the flash
        if (flashAlpha > 0) {
            // Clamping at 0 matters because stop only happens when flashAlpha is exactly 0; from
            // 220 that takes 22 ticks, and a later impact restarts it.
            flashAlpha = Math.max(0, flashAlpha - 10);
        }

        // Update particles
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            p.update();
            if (p.life <= 0) it.remove();
        }

        // animation cleanup
        boolean allImpacted = meteors.stream().allMatch(m -> m.impacted);
        // All three conditions must hold, so the overlay stays until the last debris has faded
        // even after every meteor has landed.
        if (allImpacted && particles.isEmpty() && flashAlpha == 0) {
            stop();
        }

        repaint();
    }

    /**
     * Returns the coordinate used for display, transformed to OSM when the OSM background is drawn.
     */
    private MStudioCoord getDisplayCoord(MStudioCoord matsimCoord) {
        // Node coordinates are mapped into the same space the panel draws them in; if the
        // transform returns null, the raw coordinate is used.
        if (networkPanel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
            MStudioCoord displayCoord = transformer.transformMatsimToOsm(matsimCoord);
            return displayCoord != null ? displayCoord : matsimCoord;
        }
        return matsimCoord;
    }

    private void destroyNetworkAt(double explosionX, double explosionY, double blastRadius) {
        Network net = networkPanel.getNetwork();
        // Without a network, or when editNetworkHasData is false, the impact is only visual.
        if (net == null || !app.editNetworkHasData()) return;

        // The view state and the explosion point are taken on the calling thread at the moment of
        // impact; the point is converted from overlay to network-panel pixels so it can be
        // compared with worldToScreen results.
        ViewState viewState = networkPanel.getViewState();
        // make point from current meteor location
        Point explosionInPanel = SwingUtilities.convertPoint(this, new Point((int)explosionX, (int)explosionY), networkPanel);
        // Nodes and links are copied here on the event thread so the background search never
        // iterates the live network maps.
        List<Node> nodeSnapshot = new ArrayList<>(net.getNodes().values());
        List<Link> linkSnapshot = new ArrayList<>(net.getLinks().values());

        // Run destruction logic in background
        CompletableFuture.runAsync(() -> {
            // Ids are collected first and removed later on the event thread, so the network maps
            // are not changed while they are being iterated here.
            List<Id<Node>> destroyedNodes = new ArrayList<>();
            List<Id<Link>> destroyedLinks = new ArrayList<>();

            try {
                // Find nodes in radius
                for (Node node : nodeSnapshot) {
                    MStudioCoord dispCoord = getDisplayCoord(node.getCoord());
                    Point2D screenPos = viewState.worldToScreen(dispCoord);

                    // The hit test uses panel pixels and a strict less-than, so an element exactly
                    // on the radius survives.
                    if (screenPos.distance(explosionInPanel) < blastRadius) {
                        destroyedNodes.add(node.getId());
                    }
                }

                // Find links in radius
                for (Link link : linkSnapshot) {
                    // A link is tested at the single point link.getCoord() returns, using the same
                    // rule as nodes.
                    MStudioCoord dispCoord = getDisplayCoord(link.getCoord());
                    Point2D screenPos = viewState.worldToScreen(dispCoord);

                    if (screenPos.distance(explosionInPanel) < blastRadius) {
                        destroyedLinks.add(link.getId());
                    }
                }

                // Execute removal on EDT
                if (!destroyedNodes.isEmpty() || !destroyedLinks.isEmpty()) {
                    // Nothing is posted when the blast hit nothing. Otherwise nodes are removed
                    // before links, and the panel is notified once after both loops.
                    SwingUtilities.invokeLater(() -> {
                        for (Id<Node> nodeId : destroyedNodes) {
                            net.removeNode(nodeId);
                        }
                        for (Id<Link> linkId : destroyedLinks) {
                            net.removeLink(linkId);
                        }
                        networkPanel.onDataChanged();
                    });
                }
            } catch (Exception e) {
                // Ignored so the animation keeps running
            }
        });
    }

    /**
     * Creates magnitude * 3 particles, truncated (180 for size 60), flying at a random angle with
     * a speed from 2 to 17 px per tick. Each is orange or red, with one in five turned dark gray,
     * and has a life of 50 to 79 ticks and a size of 5 to 14.
     */
    private void spawnExplosion(double ex, double ey, double magnitude) {
        int count = (int)(magnitude * 3);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = random.nextDouble() * 15 + 2;
            double pdx = Math.cos(angle) * speed;
            double pdy = Math.sin(angle) * speed;
            Color c = random.nextBoolean() ? Color.ORANGE : Color.RED;
            if (random.nextInt(5) == 0) c = Color.DARK_GRAY;
            particles.add(new Particle(ex, ey, pdx, pdy, c, 50 + random.nextInt(30), 5 + random.nextInt(10)));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Draw particles (smoke/debris)
        for (Particle p : particles) {
            // Opacity is life * 5 clamped to 0..255, so particles with more than 50 ticks left are
            // fully opaque; at life 30 the alpha is 150.
            g2d.setColor(new Color(p.color.getRed(), p.color.getGreen(), p.color.getBlue(), Math.max(0, Math.min(255, p.life * 5))));
            g2d.fill(new Ellipse2D.Double(p.x - p.size/2, p.y - p.size/2, p.size, p.size));
        }

        // Draw Meteors (Giant White/Fire balls)
        for (Meteor m : meteors) {
            if (!m.impacted) {
                float radius = (float) m.size;
                Point2D center = new Point2D.Double(m.x, m.y);
                // The gradient runs from white at the centre to transparent orange at 80 % of the
                // radius; past that the last colour continues, so the outer ring is invisible.
                float[] dist = {0.0f, 0.8f};
                Color[] colors = {Color.WHITE, new Color(255, 100, 0, 0)};
                RadialGradientPaint p = new RadialGradientPaint(center, radius, dist, colors);
                g2d.setPaint(p);
                g2d.fill(new Ellipse2D.Double(m.x - radius, m.y - radius, radius * 2, radius * 2));
            }
        }

        // Draw Screen Flash (Full Screen overlay)
        if (flashAlpha > 0) {
            g2d.setColor(new Color(255, 255, 255, flashAlpha));
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * size is both the drawn radius and the distance below the centre used for the impact test.
     */
    private static class Meteor {
        double x, y, dx, dy, size;
        boolean impacted = false;
        Meteor(double x, double y, double dx, double dy, double size) {
            this.x = x; this.y = y; this.dx = dx; this.dy = dy; this.size = size;
        }
    }

    private static class Particle {
        double x, y, dx, dy, size;
        Color color;
        int life;

        Particle(double x, double y, double dx, double dy, Color c, int life, double size) {
            this.x = x; this.y = y; this.dx = dx; this.dy = dy; this.color = c; this.life = life; this.size = size;
        }

        /**
         * Gravity adds 0.3 to dy each tick and the size shrinks by 5 %, so a size-10 particle is
         * about 6 after 10 ticks.
         */
        void update() {
            x += dx; y += dy; life--;
            size *= 0.95; // shrink over time
            dy += 0.3; // Gravity
        }
    }
}
