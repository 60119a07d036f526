/*
 * Overlays the frame with a storm effect: falling raindrops, floodwater that rises with a moving
 * wave surface, splashes and ripples where drops reach the water, and random lightning flashes.
 * letItRain installs the panel as the glass pane and starts two timers: a 16 ms one that calls
 * updateEffects and then repaints, and a one-shot that calls stop after two minutes. stopRain ends
 * whichever Rain is the current glass pane. The flood grows linearly from empty to the full panel
 * height over the same two minutes. getWaterYAt supplies the surface height used by the drops, the
 * ripples and the water fill. The inner classes share the panel's random generator, lists and
 * size.
 */
package de.quavario.studio.ee;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class Rain extends JPanel {

    private static final int RAINDROP_COUNT = 400;
    private static final int REFRESH_RATE_MS = 16;
    private static final int DURATION_MINUTES = 2;
    /**
     * Rolled once per frame; at about 60 frames per second that averages one flash per 100 frames,
     * or roughly every 1.6 s.
     */
    private static final double LIGHTNING_CHANCE = 0.01; // 1% chance per frame
    private static final Color FLOOD_COLOR = new Color(0, 40, 80, 180);
    private static final double WAVE_AMPLITUDE = 7.0;
    /**
     * Used as a divisor of x, so one wave is 2π × 50 ≈ 314 px wide.
     */
    private static final double WAVE_FREQUENCY = 50.0;

    private final List<Raindrop> drops = new ArrayList<>();
    private final List<Ripple> ripples = new ArrayList<>();
    private final List<SplashParticle> splashParticles = new ArrayList<>();

    private final Random random = new Random();
    private final JFrame parentFrame;
    private Component originalGlassPane;
    private Timer animationTimer;
    private Timer stopTimer;

    // Effect State
    private float lightningAlpha = 0f;
    /**
     * Height of the water in pixels, measured up from the panel bottom.
     */
    private double floodLevel = 0;
    private double wavePhase = 0;
    private long startTime;
    private final long totalDurationMs = DURATION_MINUTES * 60 * 1000L;

    private Rain(JFrame frame) {
        this.parentFrame = frame;
        setOpaque(false);
        setFocusable(false);

        for (int i = 0; i < RAINDROP_COUNT; i++) {
            drops.add(new Raindrop());
        }
    }

    /**
     * Does nothing unless the current glass pane is a Rain, so it is harmless when no rain or some
     * other overlay is showing.
     */
    public static void stopRain(JFrame frame) {
        Component currentGlassPane = frame.getGlassPane();
        if (currentGlassPane instanceof Rain) {
            ((Rain) currentGlassPane).stop();
        }
    }

    public static void letItRain(JFrame frame) {
        Rain rainPanel = new Rain(frame);
        rainPanel.start();
    }

    private void start() {
        // Saved so stop can reinstate it.
        originalGlassPane = parentFrame.getGlassPane();
        parentFrame.setGlassPane(this);
        setVisible(true);
        revalidate();
        parentFrame.validate();
        for (Raindrop d : drops) {
            d.reset(true);
        }

        startTime = System.currentTimeMillis();

        animationTimer = new Timer(REFRESH_RATE_MS, e -> {
            updateEffects();
        });
        animationTimer.start();

        // 2-minute safety timer to reset glass pane
        stopTimer = new Timer(DURATION_MINUTES * 60 * 1000, e -> {
            stop();
        });
        // One-shot, so the effect ends after exactly one period; stop also cancels it when rain is
        // stopped early.
        stopTimer.setRepeats(false);
        stopTimer.start();
    }

    private void updateEffects() {
        // Flood level = height × min(1, elapsed / 120000): with height 800 it is 400 px after 60 s
        // and stays at 800 after two minutes.
        long elapsedTime = System.currentTimeMillis() - startTime;

        // Update water level based on the time-scale
        floodLevel = getHeight() * Math.min(1.0, (double) elapsedTime / (DURATION_MINUTES * 60 * 1000));

        // Move waves
        wavePhase += 0.1;

        // Update Raindrops
        for (Raindrop drop : drops) {
            // Drops update first, so the ripples and splashes they create get their first update
            // in this same frame.
            drop.update();
        }

        // Update Ripples
        Iterator<Ripple> it = ripples.iterator();
        while (it.hasNext()) {
            // update returns true once the ripple has expired.
            if (it.next().update()) it.remove();
        }

        // Update Splash Particles
        Iterator<SplashParticle> splashIt = splashParticles.iterator();
        while (splashIt.hasNext()) {
            if (splashIt.next().update()) splashIt.remove();
        }

        // Handle Lightning
        if (lightningAlpha > 0) {
            // From 0.8 the fade takes 20 frames and can overshoot below 0, which painting clamps.
            // A new roll can restart a flash that is already fading.
            lightningAlpha -= 0.04f; // Fade out flash
        }
        if (random.nextDouble() < LIGHTNING_CHANCE) {
            lightningAlpha = 0.8f + random.nextFloat() * 0.2f;
        }

        repaint();
    }

    private void stop() {
        if (animationTimer != null) animationTimer.stop();
        // Both timers are stopped so neither fires after the previous glass pane is back.
        if (stopTimer != null) stopTimer.stop();
        setVisible(false);
        parentFrame.setGlassPane(originalGlassPane);
    }

    private double getWaterYAt(double x) {
        // With no water yet, the surface lies 100 px below the panel, so no drop hits it and drops
        // recycle through the off-screen rule instead. Otherwise the base height is offset by a
        // sine wave: with height 800 and floodLevel 200 the surface lies between y 593 and 607.
        if (floodLevel <= 0) return getHeight() + 100;
        // Base height calculation
        double baseWaterY = getHeight() - floodLevel;
        // Apply sine wave offset
        return baseWaterY + Math.sin((x / WAVE_FREQUENCY) + wavePhase) * WAVE_AMPLITUDE;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawing on a copy keeps the composite and stroke changes from leaking to the caller; the
        // copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // 1. Draw Raindrops
        g2d.setColor(new Color(180, 200, 255));
        for (Raindrop drop : drops) {
            g2d.setStroke(new BasicStroke(drop.thickness));
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, drop.alpha));
            g2d.drawLine((int)drop.x, (int)drop.y, (int)drop.x, (int)(drop.y + drop.length));
        }

        // 2. Draw Rising Floodwater with Waves
        if (floodLevel > 0) {
            // Resets the composite left behind by the last drop's alpha; transparency then comes
            // only from the alpha of FLOOD_COLOR.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
            g2d.setColor(FLOOD_COLOR);

            Path2D.Double waterShape = new Path2D.Double();
            // The polygon starts at the bottom left, rises to the surface, follows it in 5 px
            // steps, then drops to the bottom right and closes, so everything below the wave is
            // filled.
            waterShape.moveTo(0, getHeight()); // Start bottom left
            waterShape.lineTo(0, getWaterYAt(0));

            // Trace the wave across the width
            for (int x = 0; x <= getWidth(); x += 5) {
                waterShape.lineTo(x, getWaterYAt(x));
            }

            waterShape.lineTo(getWidth(), getHeight()); // Bottom right
            waterShape.closePath();
            g2d.fill(waterShape);
        }

        // 3. Draw Splash Particles (Micro-droplets)
        g2d.setColor(new Color(200, 220, 255));
        for (SplashParticle p : splashParticles) {
            // Splashes fade linearly with their remaining life.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, p.getAlpha()));
            g2d.fill(new Ellipse2D.Double(p.x - p.size/2, p.y - p.size/2, p.size, p.size));
        }

        // 4. Draw Ripples
        g2d.setStroke(new BasicStroke(1.5f));
        for (Ripple ripple : ripples) {
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ripple.getAlpha()));
            // The ellipse's height is 0.3 of its width, so ripples look like flat rings on the
            // water surface.
            g2d.draw(new Ellipse2D.Double(ripple.x - ripple.radius, ripple.y - ripple.radius * 0.3, ripple.radius * 2, ripple.radius * 0.6));
        }

        // 5. Draw Lightning Flash
        if (lightningAlpha > 0) {
            // The clamp keeps the alpha from going negative after the fade overshoots, since
            // AlphaComposite rejects values outside 0..1.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, lightningAlpha)));
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }

        g2d.dispose();
    }

    private class Raindrop {
        double x, y, speed;
        int length;
        float thickness, alpha;

        Raindrop() { reset(true); }

        void update() {
            y += speed;
            double surfaceY = getWaterYAt(x);

            // A drop that passes the surface leaves a ripple and 3 to 5 splash particles at the
            // surface point, then starts over above the top.
            if (y > surfaceY) {
                ripples.add(new Ripple(x, surfaceY));
                // Spawn splash particles
                int splashCount = 3 + random.nextInt(3);
                for(int i=0; i<splashCount; i++) {
                    splashParticles.add(new SplashParticle(x, surfaceY));
                }
                reset(false);
            } else if (y > getHeight() + 20) {
                // Catches drops that fall past the bottom when no water surface is above them.
                reset(false);
            }
        }

        void reset(boolean randomY) {
            // The max(1, …) keeps nextInt's bound positive; drops built in the constructor, before
            // the panel has a size, are placed again by start once it has one.
            x = random.nextInt(Math.max(1, getWidth()));
            speed = 8 + random.nextDouble() * 12;
            // A recycled drop starts speed + 20 px above the top, so it enters from out of view.
            y = randomY ? random.nextInt(Math.max(1, getHeight())) : -speed - 20;
            length = 10 + random.nextInt(15);
            thickness = 1f + random.nextFloat();
            alpha = 0.2f + random.nextFloat() * 0.4f;
        }
    }

    private class Ripple {
        double x, y, radius = 0;
        int life = 40;
        final int maxLife = 40;

        Ripple(double x, double y) { this.x = x; this.y = y; }
        /**
         * A ripple lives 40 frames and grows 0.8 px per frame, ending at a radius of 32.
         */
        boolean update() { life--; radius += 0.8; return life <= 0; }
        float getAlpha() { return Math.max(0, (float)life / maxLife); }
    }

    private class SplashParticle {
        double x, y, dx, dy, size;
        int life;
        final int maxLife;

        SplashParticle(double x, double y) {
            this.x = x; this.y = y;
            this.maxLife = 20 + random.nextInt(15);
            this.life = maxLife;
            this.dx = (random.nextDouble() - 0.5) * 2.5;
            // Splashes start moving upward at 1 to 3 px per frame and fall back as update adds
            // 0.12 per frame.
            this.dy = -random.nextDouble() * 2.0 - 1.0;
            this.size = 1 + random.nextDouble() * 2;
        }

        boolean update() {
            x += dx; y += dy; dy += 0.12; life--;
            return life <= 0;
        }

        float getAlpha() { return Math.max(0, (float)life / maxLife); }
    }
}
