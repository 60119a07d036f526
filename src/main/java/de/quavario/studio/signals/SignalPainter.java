/*
 * Draws signal lamps for one moment of a simulation run onto a Java2D canvas. statesOf ties the
 * signal data, run and time into a States object. paint asks that object for each light's state
 * and draws the stop lines first. Then, for each laid-out light, it draws a selection halo and the
 * lamp, which paintLight hands to a painter for the chosen design. All drawing goes to a copy of
 * the caller's Graphics2D, and painters that change the paint, composite or transform work on
 * further copies. Most designs take their colour from colourOf.
 */
package de.quavario.studio.signals;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalGroup;
import de.quavario.simInfra.signals.SignalGroupState;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Draws the signal overlay onto a Graphics2D: optional stop lines, selection halos and one
 * lamp per signal in the chosen {@link SignalStyle.Design}.
 */
public final class SignalPainter {

    /**
     * Only static members; no instances are made.
     */
    private SignalPainter() {
    }

    /**
     * State lookups for one rendered time: a signal's light colour, its group's state and,
     * for the countdown design, the phase timing.
     */
    public interface States {
        /**
         * Called once per drawn light by paint, before its halo and lamp; a null result is treated
         * as off by every painter here.
         */
        SignalGroupState signal(SignalSystem system, Signal signal);

        SignalGroupState group(SignalSystem system, Id<SignalGroup> groupId);

        /**
         * The elapsed and the remaining seconds of the signal's current phase;
         * {@code [NaN, NaN]} when unknown.
         */
        default double[] timing(SignalSystem system, Signal signal) {
            // The default leaves both values NaN, so paintCountdown draws a full ring and a centre
            // dot instead of digits.
            return new double[] {Double.NaN, Double.NaN};
        }
    }

    /**
     * Lookups for {@code time} in {@code run}; the timing of each signal is resolved at most
     * once per returned object.
     */
    public static States statesOf(SignalsData signals, EventsProcessing run, double time) {
        // Keyed by object identity, so two distinct Signal objects never share an entry even if
        // they compare equal; the cache lives only as long as the returned States, so a fresh
        // statesOf call starts empty.
        Map<Signal, double[]> timingCache = new IdentityHashMap<>();
        // The anonymous States captures signals, run and time, so every lookup asks SignalStates
        // about that same fixed moment.
        return new States() {
            @Override
            public SignalGroupState signal(SignalSystem system, Signal signal) {
                return SignalStates.signalState(signals, run, system, signal, time);
            }

            @Override
            public SignalGroupState group(SignalSystem system, Id<SignalGroup> id) {
                return SignalStates.groupState(signals, run, system, id, time);
            }

            @Override
            public double[] timing(SignalSystem system, Signal signal) {
                // Only the countdown design calls timing, so the lookup over the COUNTDOWN_HORIZON
                // window runs once per signal and its array is reused afterwards; once an entry
                // exists, the system argument of later calls no longer matters.
                return timingCache.computeIfAbsent(signal,
                        s -> SignalStates.timing(signals, run, system, s, time, COUNTDOWN_HORIZON));
            }
        };
    }

    private static final Color HOUSING = new Color(0x20, 0x20, 0x20);
    /**
     * Selection yellow with alpha 210, drawn under a plain SrcOver composite so the style's
     * opacity does not fade it.
     */
    private static final Color HALO = new Color(0xFF, 0xE6, 0x00, 210);

    /** Seconds ahead within which the countdown timing is looked up. */
    private static final int COUNTDOWN_HORIZON = 180;

    /**
     * selectedSignals and selectedSystems are queried for every light, so callers pass empty sets
     * rather than null when nothing is selected.
     */
    public static void paint(Graphics2D g2d, SignalMapGeometry.Layout layout, SignalsData data, SignalStyle style,
                             States states, Set<Signal> selectedSignals, Set<SignalSystem> selectedSystems) {
        // A null style falls back to a default SignalStyle, whose opacity, stop-line flag and
        // design then apply.
        SignalStyle st = style == null ? new SignalStyle() : style;
        // Drawing goes to a copy so the hint, composite, colour and stroke set here do not leak
        // into the caller's Graphics2D; the finally block disposes it even if a painter throws.
        Graphics2D g = (Graphics2D) g2d.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Only reduced opacity installs a composite; at 1.0 or above the copy keeps whatever
            // composite the caller had.
            if (st.getOpacity() < 1.0) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) st.getOpacity()));
            }
            if (st.getShowStopLine()) {
                for (SignalMapGeometry.StopLine stop : layout.stopLines) {
                    g.setColor(new Color(60, 60, 60, 220));
                    // Stroke scales with the stop line's unit but never drops below two pixels,
                    // e.g. unit 5 gives 1.1, raised to 2.0, while unit 20 gives 4.4.
                    g.setStroke(new BasicStroke((float) Math.max(2.0, 0.22 * stop.unit), BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_MITER));
                    g.draw(stop.line);
                }
            }
            // Lights are drawn in layout order, so a later light covers an earlier one where they
            // overlap.
            for (SignalMapGeometry.Light light : layout.lights) {
                SignalGroupState state = states.signal(light.system, light.signal);
                // A light is highlighted when either it or its whole system is selected; the halo
                // goes first so it sits behind the lamp.
                if (selectedSignals.contains(light.signal) || selectedSystems.contains(light.system)) {
                    paintHalo(g, light.bounds());
                }
                paintLight(g, light, st.getDesign(), state, states);
            }
        } finally {
            g.dispose();
        }
    }

    /** Draws one light in the given design. */
    static void paintLight(Graphics2D g, SignalMapGeometry.Light light, SignalStyle.Design design,
                           SignalGroupState state, States states) {
        // Green and yellow count as go; only the traffic-light arrow tile uses this, to draw its
        // arrow black instead of grey.
        boolean go = state == SignalGroupState.GREEN || state == SignalGroupState.YELLOW;
        switch (design) {
            // Countdown is the only design that asks for timing, which goes through the States
            // lookup and its per-signal cache.
            case COUNTDOWN -> paintCountdown(g, light, state, states.timing(light.system, light.signal));
            case NEON_GLOW -> paintGlow(g, light, state);
            case APPROACH_BANDS -> paintBand(g, light, state);
            case DOTS -> paintDot(g, light.housing, state);
            // Without a target the angle becomes NaN, which makes the arrow lamp fall back to a
            // plain disc.
            case ARROW_LAMPS -> paintArrowLamp(g, light.housing,
                    light.target == null ? Double.NaN : light.arrowAngle, state);
            // These designs take light.shape as the finished outline, so they only fill it in the
            // state colour and trace a faint translucent black edge.
            case STOP_BARS, ARROWS, LONG_ARROWS, CURVED_ARROWS, CHEVRONS -> {
                g.setColor(colourOf(state));
                g.fill(light.shape);
                g.setColor(new Color(0, 0, 0, 90));
                g.setStroke(new BasicStroke(1f));
                g.draw(light.shape);
            }
            // Any design not listed above is drawn as a traffic light.
            default -> {
                // Traffic light, rotated about the light's pivot.
                Graphics2D r = (Graphics2D) g.create();
                try {
                    // A zero rotation skips the transform; otherwise housing and tile are both
                    // drawn in the rotated frame, and disposing r leaves g unrotated for the next
                    // light.
                    if (light.rotation != 0.0) {
                        r.rotate(light.rotation, light.pivot.getX(), light.pivot.getY());
                    }
                    paintTrafficLight(r, light.housing, state);
                    if (light.tile != null) {
                        paintArrowTile(r, light.tile, light.target == null ? Double.NaN : light.arrowAngle, go);
                    }
                } finally {
                    r.dispose();
                }
            }
        }
    }

    /**
     * Null and OFF both give the off colour; the switch expression has no default, so it must name
     * every SignalGroupState constant to compile.
     */
    public static Color colourOf(SignalGroupState state) {
        if (state == null) return SignalStates.OFF;
        return switch (state) {
            case GREEN -> SignalStates.GREEN;
            case YELLOW -> SignalStates.YELLOW;
            case REDYELLOW -> SignalStates.RED_YELLOW;
            case RED -> SignalStates.RED;
            case OFF -> SignalStates.OFF;
        };
    }

    /** Yellow rounded backdrop behind a light that belongs to the current selection. */
    public static void paintHalo(Graphics2D g, Rectangle2D r) {
        // The backdrop reaches three pixels past each side of the bounds, e.g. a 10 by 30 box
        // becomes a 16 by 36 rounded rectangle with 6-pixel corner arcs.
        double inset = 3.0;
        Graphics2D gg = (Graphics2D) g.create();
        try {
            // Resets to plain SrcOver on the copy, overriding any opacity composite set by paint,
            // so halos keep HALO's own alpha.
            gg.setComposite(AlphaComposite.SrcOver);
            gg.setColor(HALO);
            gg.fill(new RoundRectangle2D.Double(r.getX() - inset, r.getY() - inset,
                    r.getWidth() + 2 * inset, r.getHeight() + 2 * inset, 6, 6));
        } finally {
            gg.dispose();
        }
    }

    /** Classic three-lamp traffic light inside {@code housing}, showing {@code state}. */
    public static void paintTrafficLight(Graphics2D g, Rectangle2D housing, SignalGroupState state) {
        // Corner arcs of half the width round the housing into a pill shape.
        double arc = housing.getWidth() * 0.5;
        g.setColor(HOUSING);
        g.fill(new RoundRectangle2D.Double(housing.getX(), housing.getY(), housing.getWidth(),
                housing.getHeight(), arc, arc));
        g.setColor(new Color(0x78, 0x78, 0x78));
        g.setStroke(new BasicStroke(1f));
        g.draw(new RoundRectangle2D.Double(housing.getX(), housing.getY(), housing.getWidth(),
                housing.getHeight(), arc, arc));

        // Which lamps are lit for each state (REDYELLOW lights red plus yellow).
        boolean[] lit = switch (state == null ? SignalGroupState.OFF : state) {
            case GREEN -> new boolean[]{false, false, true};
            case YELLOW -> new boolean[]{false, true, false};
            case REDYELLOW -> new boolean[]{true, true, false};
            case RED -> new boolean[]{true, false, false};
            case OFF -> new boolean[]{false, false, false};
        };
        Color[] on = {SignalStates.RED, SignalStates.YELLOW, SignalStates.GREEN};
        double lampH = housing.getHeight() / 3.0;
        // d is the lamp radius, 36% of the smaller of width and one third of the height, e.g. a 12
        // by 36 housing gives lampH 12 and d 4.32, an 8.64-pixel disc.
        double d = Math.min(housing.getWidth(), lampH) * 0.36;
        for (int i = 0; i < 3; i++) {
            double cx = housing.getCenterX();
            // Lamp centres sit in the middle of each third, e.g. y + 6, y + 18 and y + 30 for a
            // height of 36.
            double cy = housing.getY() + lampH * (i + 0.5);
            g.setColor(lit[i] ? on[i] : LAMPS_OFF[i]);
            g.fill(new Ellipse2D.Double(cx - d, cy - d, 2 * d, 2 * d));
            // The highlight is skipped on tiny lamps; at d 4.32 it is a 1.5-pixel dot offset up
            // and left of the lamp centre.
            if (lit[i] && d > 2.5) { // glossy highlight
                g.setColor(new Color(255, 255, 255, 150));
                double hl = d * 0.35;
                g.fill(new Ellipse2D.Double(cx - d * 0.45 - hl / 2, cy - d * 0.45 - hl / 2, hl, hl));
            }
        }
    }

    /**
     * Dim red, yellow and green, in the same top-to-bottom order as lit.
     */
    private static final Color[] LAMPS_OFF = {
            new Color(0x4E, 0x16, 0x16), new Color(0x4E, 0x3E, 0x0C), new Color(0x10, 0x40, 0x1E)};

    /** A small white tile with the lane's turn arrow, black when green or yellow, grey otherwise. */
    static void paintArrowTile(Graphics2D g, Rectangle2D tile, double angle, boolean greenOrYellow) {
        // Corner arcs of 30% of the tile width; the white tile and grey border are drawn even when
        // no arrow follows.
        double arc = tile.getWidth() * 0.3;
        g.setColor(Color.WHITE);
        g.fill(new RoundRectangle2D.Double(tile.getX(), tile.getY(), tile.getWidth(), tile.getHeight(),
                arc, arc));
        g.setColor(new Color(0x5A, 0x5A, 0x5A));
        g.setStroke(new BasicStroke(1f));
        g.draw(new RoundRectangle2D.Double(tile.getX(), tile.getY(), tile.getWidth(), tile.getHeight(),
                arc, arc));
        // A NaN angle means no known direction, leaving a blank tile.
        if (Double.isNaN(angle)) return;
        // Arrow half-length is 32% of the tile width with a stroke of at least 1.4, e.g. a
        // 10-pixel tile gives half 3.2 and stroke 1.4.
        paintLineArrow(g, tile.getCenterX(), tile.getCenterY(), tile.getWidth() * 0.32, angle,
                greenOrYellow ? Color.BLACK : new Color(0x96, 0x96, 0x96),
                Math.max(1.4, tile.getWidth() * 0.12));
    }

    /**
     * Countdown ring: a sweep over the remaining share of the signal's phase (elapsed + remaining)
     * plus the seconds to go. Falls back to a full ring when no timing is known.
     */
    static void paintCountdown(Graphics2D g, SignalMapGeometry.Light light, SignalGroupState state,
                               double[] timing) {
        Rectangle2D box = light.housing;
        double d = box.getWidth();
        double cx = box.getCenterX();
        double cy = box.getCenterY();
        // The ring stroke is 16% of the housing width, at least 2; the disc is width by width, so
        // the housing's height is not used here.
        double ringWidth = Math.max(2.0, d * 0.16);
        g.setColor(new Color(28, 28, 32));
        g.fill(new Ellipse2D.Double(box.getX(), box.getY(), d, d));
        // The inset keeps the whole stroke inside the disc plus a 6% margin, e.g. d 20 gives ring
        // width 3.2, inset 2.8 and a 14.4-pixel ring.
        double inset = ringWidth / 2 + d * 0.06;
        Rectangle2D.Double ring = new Rectangle2D.Double(box.getX() + inset, box.getY() + inset,
                d - 2 * inset, d - 2 * inset);
        g.setStroke(new BasicStroke((float) ringWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(70, 70, 76));
        // A dim full track is drawn first so the coloured sweep shows how much of the phase is
        // left.
        g.draw(new Ellipse2D.Double(ring.x, ring.y, ring.width, ring.height));
        double elapsed = timing[0];
        double remaining = timing[1];
        // Share is remaining over the phase length, clamped to 0.02..1, e.g. 20 s elapsed and 10 s
        // remaining give 10 / 30, a 120 degree arc; the floor keeps at least a 7.2 degree sliver,
        // and missing timing gives a full ring.
        double share = Double.isNaN(remaining) ? 1.0
                : Double.isNaN(elapsed) ? 1.0 : Math.max(0.02, Math.min(1.0, remaining / (elapsed + remaining)));
        Color c = colourOf(state);
        g.setColor(c);
        g.setStroke(new BasicStroke((float) ringWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Starts at 90 degrees, the top, with a positive extent, which Arc2D sweeps
        // counterclockwise.
        g.draw(new Arc2D.Double(ring, 90.0, share * 360.0, Arc2D.OPEN));
        // Digits need both a known remaining time and a disc at least 16 pixels wide.
        if (!Double.isNaN(remaining) && d >= 16.0) {
            // Seconds are rounded up, so 7.2 s left shows 8 rather than 7.
            String text = String.valueOf((int) Math.ceil(remaining));
            // Three or more digits get a smaller font, e.g. at d 20 a two-digit count is 7.6
            // points and 120 is 6.0.
            Font font = g.getFont().deriveFont(Font.BOLD, (float) (d * (text.length() > 2 ? 0.3 : 0.38)));
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.WHITE);
            // Centred horizontally by measured width; shifting the baseline down by 36% of the
            // ascent puts the digits near mid-height.
            g.drawString(text, (float) (cx - fm.stringWidth(text) / 2.0), (float) (cy + fm.getAscent() * 0.36));
        } else {
            // Too small for digits, or no timing: a centre dot in the state colour.
            double r = d * 0.14;
            g.fill(new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r));
        }
        if (!Double.isNaN(light.arrowAngle)) {
            // Direction pointer just outside the ring.
            double ax = Math.cos(light.arrowAngle);
            double ay = Math.sin(light.arrowAngle);
            double tip = d / 2 + d * 0.2;
            double base = d / 2 - d * 0.02;
            double half = d * 0.13;
            Path2D head = new Path2D.Double();
            head.moveTo(cx + ax * tip, cy + ay * tip);
            // The base corners sit half either side along the perpendicular (-ay, ax) at 0.48 d
            // from the centre, while the tip reaches 0.7 d.
            head.lineTo(cx + ax * base - ay * half, cy + ay * base + ax * half);
            head.lineTo(cx + ax * base + ay * half, cy + ay * base - ax * half);
            head.closePath();
            // The pointer takes the same state colour as the arc, with a thin translucent black
            // edge.
            g.setColor(c);
            g.fill(head);
            g.setColor(new Color(0, 0, 0, 120));
            g.setStroke(new BasicStroke(0.8f));
            g.draw(head);
        }
    }

    /**
     * Glow: a radial gradient around the light, brightest at the centre and fading out,
     * plus the direction arrow when known.
     */
    static void paintGlow(Graphics2D g, SignalMapGeometry.Light light, SignalGroupState state) {
        Rectangle2D box = light.housing;
        Color c = colourOf(state);
        // Radius is half the housing width, but the gradient and disc are centred on the pivot,
        // not on the housing centre.
        float radius = (float) (box.getWidth() / 2);
        Point2D centre = light.pivot;
        // Stops: brightened core at the centre, full state colour by 12%, alpha 170 by 40%, fully
        // transparent at the rim.
        RadialGradientPaint glow = new RadialGradientPaint(centre, radius,
                new float[]{0f, 0.12f, 0.4f, 1f},
                new Color[]{brighter(c), c,
                        new Color(c.getRed(), c.getGreen(), c.getBlue(), 170),
                        new Color(c.getRed(), c.getGreen(), c.getBlue(), 0)});
        // Set on a copy so g's paint is left as it was after the fill.
        Graphics2D gg = (Graphics2D) g.create();
        try {
            gg.setPaint(glow);
            gg.fill(new Ellipse2D.Double(centre.getX() - radius, centre.getY() - radius,
                    2 * radius, 2 * radius));
        } finally {
            gg.dispose();
        }
        // The arrow goes on g itself and only when the radius exceeds 6, e.g. a 14-pixel housing
        // gives radius 7, arrow half 1.96 and stroke 1.3.
        if (!Double.isNaN(light.arrowAngle) && radius > 6) {
            paintLineArrow(g, centre.getX(), centre.getY(), radius * 0.28, light.arrowAngle,
                    new Color(255, 255, 255, 230), Math.max(1.3, radius * 0.1));
        }
    }

    /**
     * Fills the light's shape with a gradient from transparent at the housing's far end to the
     * state colour at its stop end.
     */
    static void paintBand(Graphics2D g, SignalMapGeometry.Light light, SignalGroupState state) {
        Color c = colourOf(state);
        // Housing coordinates are mapped through light.toScreen, so the gradient follows the
        // light's orientation: minY is the opaque end, maxY the transparent one.
        Point2D stop = light.toScreen(new Point2D.Double(light.housing.getCenterX(), light.housing.getMinY()));
        Point2D start = light.toScreen(new Point2D.Double(light.housing.getCenterX(), light.housing.getMaxY()));
        Graphics2D gg = (Graphics2D) g.create();
        try {
            // This GradientPaint is acyclic, so parts of the shape beyond either end keep that
            // end's colour.
            gg.setPaint(new GradientPaint(start, new Color(c.getRed(), c.getGreen(), c.getBlue(), 0),
                    stop, c));
            gg.fill(light.shape);
        } finally {
            gg.dispose();
        }
    }

    /**
     * Lifts each channel by 120, capped at 255, and forces full alpha, e.g. (200, 30, 0) becomes
     * (255, 150, 120).
     */
    private static Color brighter(Color c) {
        return new Color(Math.min(255, c.getRed() + 120), Math.min(255, c.getGreen() + 120),
                Math.min(255, c.getBlue() + 120), 255);
    }

    /**
     * The dot fills the whole box, so a non-square box gives an ellipse, then gets a 1-pixel
     * translucent black outline.
     */
    static void paintDot(Graphics2D g, Rectangle2D box, SignalGroupState state) {
        Ellipse2D dot = new Ellipse2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());
        g.setColor(colourOf(state));
        g.fill(dot);
        g.setColor(new Color(0, 0, 0, 140));
        g.setStroke(new BasicStroke(1f));
        g.draw(dot);
    }

    /** Dark lamp disc showing the lane's turn arrow as the lit part. */
    static void paintArrowLamp(Graphics2D g, Rectangle2D box, double angle, SignalGroupState state) {
        // Dark rounded square with corners of 35% of the width, behind a darker lamp inset by 10%
        // on each side.
        g.setColor(HOUSING);
        g.fill(new RoundRectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight(),
                box.getWidth() * 0.35, box.getWidth() * 0.35));
        double inset = box.getWidth() * 0.1;
        Ellipse2D lamp = new Ellipse2D.Double(box.getX() + inset, box.getY() + inset,
                box.getWidth() - 2 * inset, box.getHeight() - 2 * inset);
        g.setColor(new Color(20, 20, 20));
        g.fill(lamp);
        // An off or null state shows grey rather than the off colour from colourOf.
        Color c = state == null || state == SignalGroupState.OFF
                ? new Color(0x46, 0x46, 0x46) : colourOf(state);
        if (Double.isNaN(angle)) {
            // No movement direction: a simple coloured disc.
            double r = box.getWidth() * 0.22;
            g.setColor(c);
            g.fill(new Ellipse2D.Double(box.getCenterX() - r, box.getCenterY() - r, 2 * r, 2 * r));
            return;
        }
        // Arrow half-length is 30% of the width, with a stroke of 13% of the width but at least
        // 1.4.
        paintLineArrow(g, box.getCenterX(), box.getCenterY(), box.getWidth() * 0.3, angle, c,
                Math.max(1.4, box.getWidth() * 0.13));
    }

    /** A line arrow (shaft plus solid head) through the centre, pointing at {@code angle}. */
    private static void paintLineArrow(Graphics2D g, double cx, double cy, double half, double angle,
                                       Color colour, double stroke) {
        // Angle is in radians in screen space, where y grows downwards, so 0 points right and pi/2
        // points down.
        double dx = Math.cos(angle), dy = Math.sin(angle);
        double tx = cx + dx * half, ty = cy + dy * half;
        g.setColor(colour);
        g.setStroke(new BasicStroke((float) stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The shaft runs from the tail to 0.4 half short of the tip, so its round cap ends inside
        // the head instead of poking past the point.
        g.draw(new Line2D.Double(cx - dx * half, cy - dy * half, tx - dx * half * 0.4, ty - dy * half * 0.4));
        // Head length is 0.75 half and its base corners sit 0.6 of that either side of the axis,
        // e.g. half 4 gives a head 3 long and 3.6 wide.
        double head = half * 0.75;
        Path2D h = new Path2D.Double();
        h.moveTo(tx, ty);
        h.lineTo(tx - dx * head - dy * head * 0.6, ty - dy * head + dx * head * 0.6);
        h.lineTo(tx - dx * head + dy * head * 0.6, ty - dy * head - dx * head * 0.6);
        h.closePath();
        g.fill(h);
    }

}
