package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.studio.network.NetworkLayer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QuavaRioPainter {

    private final LegendPainter legendPainter;
    private final MapDecorationsPainter decorationsPainter;
    private final List<Rectangle2D> screenLabelBounds = new ArrayList<>();
    private final List<PendingLabel> pendingLabels = new ArrayList<>();

    /**
     * A label waiting to be drawn; labels sort by descending priority.
     */
    private static class PendingLabel implements Comparable<PendingLabel> {
        double priorityValue;
        Rectangle2D screenBounds;
        Runnable drawCommand;

        public PendingLabel(double priorityValue, Rectangle2D screenBounds, Runnable drawCommand) {
            this.priorityValue = priorityValue;
            this.screenBounds = screenBounds;
            this.drawCommand = drawCommand;
        }

        @Override
        public int compareTo(PendingLabel o) {
            // The arguments are reversed, so a higher priorityValue sorts first.
            return Double.compare(o.priorityValue, priorityValue);
        }
    }

    private final Map<String, Map<Id<Link>, Map<String, Object>>> dynamicAttributeCaches = new ConcurrentHashMap<>();

    /**
     * Modern clock face in light mode.
     */
    public void drawModernClock(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Hours, minutes and seconds are continuous fractions, so every hand sweeps smoothly. For
        // example, 5400 s gives hours 1.5 and minutes 30. A negative totalSeconds gives negative
        // remainders, and the hands turn the other way from 12.
        double hours = (totalSeconds / 3600.0) % 12;
        double minutes = (totalSeconds / 60.0) % 60;
        double seconds = totalSeconds % 60;

        double hourAngle = 2 * Math.PI * (hours / 12.0);
        double minuteAngle = 2 * Math.PI * (minutes / 60.0);
        double secondAngle = 2 * Math.PI * (seconds / 60.0);

        g.translate(x, y);
        // After this rotation, angle 0 and the +x axis point to 12 o'clock. The hand rectangles
        // are therefore laid along +x, and positive angles turn clockwise in screen space.
        g.rotate(-Math.PI / 2); // 12 o'clock position

        int radius = size / 2;

        // 1. Draw white circular clock face
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // 2. Draw 12 dark hour ticks on the white face
        g.setColor(Color.BLACK);
        // This holds the translated and rotated base frame. Each tick loop and each hand restores
        // it, so their rotations never add up.
        AffineTransform originalTickTransform = g.getTransform();
        float tickWidth = size * 0.025f;
        float tickHeight = size * 0.08f;
        for (int i = 0; i < 12; i++) {
            // The tick runs from the rim inward along -y. In the rotated frame, -y points to 9
            // o'clock, so the first tick lands at 9 rather than 12. The 12 ticks are evenly
            // spaced, so the full set looks the same.
            g.fill(new Rectangle2D.Double(-tickWidth / 2, -radius, tickWidth, tickHeight));
            g.rotate(Math.PI / 6); // Rotate 30 degrees
        }
        // This resets the 12 × 30° rotation (a full turn) and removes any floating-point drift
        // before the hands are drawn.
        g.setTransform(originalTickTransform);

        // 3. Draw hour hand (black)
        g.rotate(hourAngle);
        float hhWidth = size * 0.06f;
        float hhLength = radius * 0.5f;
        g.fill(new Rectangle2D.Double(0, -hhWidth / 2, hhLength, hhWidth));
        g.setTransform(originalTickTransform);

        // 4. Draw minute hand (black)
        g.rotate(minuteAngle);
        float mhWidth = size * 0.04f;
        float mhLength = radius * 0.8f;
        g.fill(new Rectangle2D.Double(0, -mhWidth / 2, mhLength, mhWidth));
        g.setTransform(originalTickTransform);

        // 5. Draw a vibrant blue second hand
        g.rotate(secondAngle);
        g.setColor(new Color(0, 180, 216)); // vibrant blue
        g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.015f)));
        float shLength = radius * 0.85f;
        g.draw(new Line2D.Double(0, 0, shLength, 0));
        g.setTransform(originalTickTransform);

        // 6. Draw dark center cap pin on top
        g.setColor(Color.BLACK);
        double pinRadius = size * 0.04;
        g.fill(new Ellipse2D.Double(-pinRadius, -pinRadius, pinRadius * 2, pinRadius * 2));

        // Restore Graphics2D state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * Dark-mode compatible modern clock.
     */
    public void drawModernClockDarkMode(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        double hours = (totalSeconds / 3600.0) % 12;
        double minutes = (totalSeconds / 60.0) % 60;
        double seconds = totalSeconds % 60;

        double hourAngle = 2 * Math.PI * (hours / 12.0);
        double minuteAngle = 2 * Math.PI * (minutes / 60.0);
        double secondAngle = 2 * Math.PI * (seconds / 60.0);

        g.translate(x, y);
        g.rotate(-Math.PI / 2); // 12 o'clock position

        int radius = size / 2;

        // 1. Draw classic Dark Gray clock face
        g.setColor(Color.DARK_GRAY);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // 2. Draw the 12 hour ticks in black
        g.setColor(Color.BLACK);
        AffineTransform originalTickTransform = g.getTransform();
        float tickWidth = size * 0.025f;
        float tickHeight = size * 0.08f;
        for (int i = 0; i < 12; i++) {
            g.fill(new Rectangle2D.Double(-tickWidth / 2, -radius, tickWidth, tickHeight));
            g.rotate(Math.PI / 6); // Rotate 30 degrees
        }
        g.setTransform(originalTickTransform);

        // 3. Draw hour hand (Black)
        g.rotate(hourAngle);
        float hhWidth = size * 0.06f;
        float hhLength = radius * 0.5f;
        g.fill(new Rectangle2D.Double(0, -hhWidth / 2, hhLength, hhWidth));
        g.setTransform(originalTickTransform);

        // 4. Draw minute hand (Black)
        g.rotate(minuteAngle);
        float mhWidth = size * 0.04f;
        float mhLength = radius * 0.8f;
        g.fill(new Rectangle2D.Double(0, -mhWidth / 2, mhLength, mhWidth));
        g.setTransform(originalTickTransform);

        // 5. Draw a vibrant blue second hand
        g.rotate(secondAngle);
        g.setColor(new Color(0, 180, 216)); // vibrant blue
        g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.015f)));
        float shLength = radius * 0.85f;
        g.draw(new Line2D.Double(0, 0, shLength, 0));
        g.setTransform(originalTickTransform);

        // 6. Draw dark center cap pin on top
        g.setColor(Color.BLACK);
        double pinRadius = size * 0.04;
        g.fill(new Ellipse2D.Double(-pinRadius, -pinRadius, pinRadius * 2, pinRadius * 2));

        // Restore Graphics2D state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * SBB-style station clock for dark mode; the second hand completes its
     * sweep in 58.5 seconds and waits at 12 until the minute is over.
     */
    public void drawSbbClockDarkMode(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Whole minutes are taken before reducing, so the minute and hour hands jump once per
        // minute instead of creeping. For example, 3725.4 s gives currentMinute 62, displayMinutes
        // 2 and displayHours about 1.033.
        double secondsOnly = totalSeconds % 60.0;
        int currentMinute = (int) (totalSeconds / 60.0);
        double displayMinutes = currentMinute % 60;
        double displayHours = ((double) currentMinute / 60.0) % 12.0;

        // The second hand covers a full turn in 58.5 s. From 58.5 s to 60 s the progress is at
        // least 1.0 and the hand is held at 12, giving the pause before the minute hand jumps.
        double secondHandProgress = secondsOnly / 58.5;
        double secondAngle = (secondHandProgress >= 1.0) ? -Math.PI / 2 : 2 * Math.PI * secondHandProgress - Math.PI / 2;

        // This face is not rotated, so angle 0 points to 3 o'clock. Subtracting 15 minutes (or 3
        // hours for the hour hand) moves zero to 12. For example, displayMinutes 0 gives -π/2,
        // pointing straight up.
        double minuteAngle = 2 * Math.PI * (displayMinutes - 15.0) / 60.0;
        double hourAngle = 2 * Math.PI * (displayHours - 3.0) / 12.0;

        g.translate(x, y);

        int radius = size / 2;

        // Design Colors (Dark mode compatible: dark body, light accents)
        Color faceColor = new Color(45, 45, 45); // dark charcoal body
        Color markColor = new Color(220, 220, 220); // off-white tick marks
        Color bezelColor = new Color(120, 120, 120); // gray bezel

        float tickEndRadius = radius;
        // The face extends 4% of size beyond the tick radius, so the bezel ring sits outside the
        // tick marks.
        float faceRadius = radius + size * 0.04f;

        // 1. Draw dark background face + ring
        g.setColor(faceColor);
        g.fill(new Ellipse2D.Double(-faceRadius, -faceRadius, faceRadius * 2, faceRadius * 2));
        g.setColor(bezelColor);
        g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.025f)));
        g.draw(new Ellipse2D.Double(-faceRadius, -faceRadius, faceRadius * 2, faceRadius * 2));

        // 2. Draw tick scales (light color accents)
        g.setColor(markColor);
        for (int i = 0; i < 60; i++) {
            double angle = (2 * Math.PI * i) / 60.0;
            double startX, startY, endX, endY;
            if (i % 5 == 0) {
                g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.035f)));
                double innerRadius = tickEndRadius - size * 0.10;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
                endX = tickEndRadius * Math.cos(angle);
                endY = tickEndRadius * Math.sin(angle);
                g.draw(new Line2D.Double(startX, startY, endX, endY));
            } else {
                g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.015f)));
                double innerRadius = tickEndRadius - size * 0.03;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
                endX = tickEndRadius * Math.cos(angle);
                endY = tickEndRadius * Math.sin(angle);
                g.draw(new Line2D.Double(startX, startY, endX, endY));
            }
        }

        // 3. Draw "a.m." / "p.m." text indicator
        double hourOfDay = (totalSeconds / 3600.0) % 24;
        String ampmText = hourOfDay < 12.0 ? "a.m." : "p.m.";
        g.setFont(new Font("SansSerif", Font.BOLD, (int) (size * 0.125)));
        FontMetrics fm = g.getFontMetrics();
        int textWidth = fm.stringWidth(ampmText);
        g.drawString(ampmText, -textWidth / 2, radius / 2);

        // 4. Draw hour hand
        g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.055f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Double(
                -(radius * 0.15) * Math.cos(hourAngle), -(radius * 0.15) * Math.sin(hourAngle),
                (radius * 0.65) * Math.cos(hourAngle), (radius * 0.65) * Math.sin(hourAngle)));

        // 5. Draw minute hand
        g.setStroke(new BasicStroke(Math.max(1.2f, size * 0.05f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Double(
                -(radius * 0.2) * Math.cos(minuteAngle), -(radius * 0.2) * Math.sin(minuteAngle),
                (radius * 0.92) * Math.cos(minuteAngle), (radius * 0.92) * Math.sin(minuteAngle)));

        // 6. Draw second hand with counterweight and a circle at its tip (red)
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.018f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        int secondHandLength = (int) (radius * 0.70);
        int secondHandBackLength = (int) (radius * 0.18);
        // The tip is rounded to whole pixels, and the tip circle uses the same rounded point, so
        // the circle stays centred on the line end.
        int endX = (int) (secondHandLength * Math.cos(secondAngle));
        int endY = (int) (secondHandLength * Math.sin(secondAngle));

        g.draw(new Line2D.Double(
                -secondHandBackLength * Math.cos(secondAngle), -secondHandBackLength * Math.sin(secondAngle),
                endX, endY));

        double circleRadius = Math.max(1.5, size * 0.045);
        g.fill(new Ellipse2D.Double(endX - circleRadius, endY - circleRadius, circleRadius * 2, circleRadius * 2));

        // Restore Graphics2D configurations
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * Each network layer gets its own per-link attribute map, created on first request. A null
     * layer shares the map stored under the empty-string key. The maps are concurrent, so they can
     * be read and written from several threads.
     */
    public Map<Id<Link>, Map<String, Object>> getDynamicAttributeCache(NetworkLayer networkLayer) {
        String key = networkLayer != null ? networkLayer.getLayerId() : "";
        return dynamicAttributeCaches.computeIfAbsent(key, id -> new ConcurrentHashMap<>());
    }

    public LegendPainter getLegendPainter() {
        return legendPainter;
    }

    public MapDecorationsPainter getDecorationsPainter() {
        return decorationsPainter;
    }

    /**
     * Pending labels are drawn greedily in descending priority. Any label whose screen box
     * overlaps an already-drawn label is dropped. screenLabelBounds is not cleared here, so boxes
     * drawn earlier still block new labels until it is cleared elsewhere.
     */
    public void flushLabels() {
        if (pendingLabels.isEmpty()) {
            return;
        }
        // While shouldFreezeCaches() is true, queued labels are discarded without drawing, so they
        // do not pile up for a later frame.
        if (shouldFreezeCaches()) {
            pendingLabels.clear();
            return;
        }
        Collections.sort(pendingLabels);
        for (PendingLabel pl : pendingLabels) {
            // The cap is checked before each label. Once more than 3000 boxes are stored, all
            // remaining lower-priority labels are skipped. The check is O(n) per label, so the cap
            // also bounds the quadratic collision cost.
            if (screenLabelBounds.size() > 3000) {
                break; // cap the number of drawn labels
            }
            boolean collision = false;
            for (Rectangle2D existing : screenLabelBounds) {
                if (pl.screenBounds.intersects(existing)) {
                    collision = true;
                    break;
                }
            }
            if (!collision) {
                pl.drawCommand.run();
                screenLabelBounds.add(pl.screenBounds);
            }
        }
        pendingLabels.clear();
    }

}
