package de.quavario.studio;

import de.quavario.simInfra.MStudioTimeFormatUtils;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.function.BiConsumer;

public class QuavaRioPainter {

    /**
     * Draws an analog clock centred at (x, y) with diameter size, for the time of day
     * totalSeconds. The transform, stroke and antialias hint are saved first and put back at the
     * end. The colour and anything else this method sets stay changed on g after it returns.
     */
    public void drawNeonClockDarkMode(Graphics2D g, double totalSeconds,
                                      int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // translate to center of clock
        g.translate(x, y);
        int radius = size/2;

        // Draw neon glowing clock face background
        g.setColor(Color.BLACK);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // Draw outer glow ring (thick, semi-transparent)
        g.setColor(new Color(0, 255, 255, 50));
        g.setStroke(new BasicStroke(size * 0.08f));
        g.draw(new Ellipse2D.Double(-radius * 0.95, -radius * 0.95, radius * 1.9, radius * 1.9));

        // Draw inner neon ring
        g.setColor(Color.CYAN);
        g.setStroke(new BasicStroke(size * 0.02f));
        g.draw(new Ellipse2D.Double(-radius * 0.95, -radius * 0.95, radius * 1.9, radius * 1.9));

        // Clock angles
        double hours   = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;
        double seconds = totalSeconds % 60;

        // Java2D's y axis points down, so angle 0 is 3 o'clock and positive angles run clockwise.
        // Subtracting a quarter turn moves 0 to 12 o'clock. Example: 11700 s gives hours = 3.25
        // and hAngle = 1.7017 - 1.5708 = 0.131 rad, just past 3 o'clock.
        double hAngle = 2 * Math.PI * (hours / 12) - Math.PI / 2;
        double mAngle = 2 * Math.PI * (minutes / 60) - Math.PI / 2;
        double sAngle = 2 * Math.PI * (seconds / 60) - Math.PI / 2;

        // Function to draw neon hand with glow
        BiConsumer<Double, Color> drawGlowHand = (angle, color) -> {
            int len = (int)(radius * 0.85);
            int back = (int)(radius * 0.15);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            // Draw glow (wider, semi-transparent)
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 60));
            g.setStroke(new BasicStroke(size * 0.06f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new Line2D.Double(-back * cos, -back * sin, len * cos, len * sin));

            // Draw core (bright, thin)
            g.setColor(color);
            g.setStroke(new BasicStroke(size * 0.02f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new Line2D.Double(-back * cos, -back * sin, len * cos, len * sin));
        };

        // Draw hands with glow effect
        drawGlowHand.accept(hAngle, Color.MAGENTA);    // Hour hand - magenta
        drawGlowHand.accept(mAngle, Color.GREEN);      // Minute hand - green

        // Second hand - draw without the glow effect
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(size * 0.01f));
        double sLen = radius * 0.9;
        g.draw(new Line2D.Double(0, 0, sLen * Math.cos(sAngle), sLen * Math.sin(sAngle)));

        // Restore previous state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * Dark tactical dial with wedge-shaped hands and a digital readout. It has no second hand, but
     * the readout still shows seconds.
     */
    public void drawTacticalClockDarkMode(Graphics2D g, double totalSeconds,
                                                          int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Move to center
        g.translate(x, y);
        int radius = size / 2;

        // Background
        g.setColor(new Color(40, 40, 40));
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // Draw tactical rings
        g.setColor(new Color(60, 60, 60));
        g.setStroke(new BasicStroke(size * 0.05f));
        g.draw(new Ellipse2D.Double(-radius * 0.97, -radius * 0.97, radius * 1.94, radius * 1.94));

        // Draw hour markers (orange/amber tactical style)
        g.setColor(new Color(255, 190, 0));
        for (int i = 0; i < 12; i++) {
            // No quarter-turn offset is needed here. The twelve markers are evenly spaced, so
            // starting at 3 o'clock still covers every position.
            double angle = i * Math.PI / 6;
            double r1 = radius * 0.85;
            double r2 = radius * 0.95;
            // When i is 0, 3, 6 or 9, the marker falls on 3, 6, 9 and 12 o'clock, so all four
            // cardinal points get the thick stroke.
            float w = (i % 3 == 0) ? size * 0.04f : size * 0.015f; // Thicker at cardinal points
            g.setStroke(new BasicStroke(w));
            g.draw(new Line2D.Double(
                    r1 * Math.cos(angle), r1 * Math.sin(angle),
                    r2 * Math.cos(angle), r2 * Math.sin(angle)
            ));
        }

        // Hour angles calculation
        double hours   = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;

        double hAngle = 2 * Math.PI * (hours / 12) - Math.PI / 2;
        double mAngle = 2 * Math.PI * (minutes / 60) - Math.PI / 2;

        // Draw triangular hands
        AffineTransform handTx = g.getTransform();

        // Hour hand
        g.rotate(hAngle);

        // Hour hand shape (wider at base, tapered at tip)
        GeneralPath hHand = new GeneralPath();
        // The hand is built pointing along +x, which is where the rotation above aims it. Its base
        // is 0.04 × size wide and it tapers to a point at 0.6 radius.
        hHand.moveTo(0, size * 0.02);
        hHand.lineTo(radius * 0.6, 0);
        hHand.lineTo(0, -size * 0.02);
        hHand.closePath();

        g.setColor(Color.DARK_GRAY);
        g.fill(hHand);
        g.setColor(new Color(255, 190, 0));
        g.setStroke(new BasicStroke(1.5f));
        g.draw(hHand);

        g.setTransform(handTx); // Reset transform

        // Minute hand
        g.rotate(mAngle);

        // Minute hand shape
        GeneralPath mHand = new GeneralPath();
        // This is narrower than the hour hand (0.03 × size at the base) and longer (0.85 radius).
        mHand.moveTo(0, size * 0.015);
        mHand.lineTo(radius * 0.85, 0);
        mHand.lineTo(0, -size * 0.015);
        mHand.closePath();

        g.setColor(Color.DARK_GRAY);
        g.fill(mHand);
        g.setColor(new Color(255, 190, 0));
        // This reuses the 1.5f stroke set for the hour hand outline.
        g.draw(mHand);

        g.setTransform(handTx); // Reset transform

        // Digital readout
        g.setFont(new Font("Monospaced", Font.PLAIN, (int)(size * 0.15)));
        String timeStr = MStudioTimeFormatUtils.writeTime(totalSeconds, "HH:MM:SS");
        FontMetrics fm = g.getFontMetrics();
        g.setColor(new Color(255, 190, 0));
        // The x offset centres the text horizontally. The y value is the text baseline, placed
        // below the centre at 0.6 radius so it sits clear of the hub.
        g.drawString(timeStr, -fm.stringWidth(timeStr) / 2, (int)(radius * 0.6));

        // Restore previous state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * Orbital dial. Each hand is a dot circling the centre at its own radius. Orbit rings are
     * drawn for the hour and minute dots only.
     */
    public void drawOrbitalClockDarkMode(Graphics2D g, double totalSeconds,
                                                         int x, int y, int size){
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Move to center
        g.translate(x, y);
        int radius = size / 2;

        // Deep space background
        g.setColor(new Color(10, 15, 40));
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // Calculate angles
        double hours   = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;
        double seconds = totalSeconds % 60;

        double hAngle = 2 * Math.PI * (hours / 12) - Math.PI / 2;
        double mAngle = 2 * Math.PI * (minutes / 60) - Math.PI / 2;
        double sAngle = 2 * Math.PI * (seconds / 60) - Math.PI / 2;

        // Orbital paths - radius for each hand
        double hRad = radius * 0.45;
        double mRad = radius * 0.70;
        // The seconds dot moves on the outermost radius, inside the face edge at 1.0 radius.
        double sRad = radius * 0.90; // Second orbital radius

        // Draw orbital paths
        g.setColor(new Color(80, 100, 140));
        g.setStroke(new BasicStroke(1.0f));

        // Draw hour orbit
        g.draw(new Ellipse2D.Double(-hRad, -hRad, hRad*2, hRad*2));

        // Draw minute orbit
        g.draw(new Ellipse2D.Double(-mRad, -mRad, mRad*2, mRad*2));

        // Draw planets (hour and minute markers)
        // Hour planet
        double hx = hRad * Math.cos(hAngle);
        double hy = hRad * Math.sin(hAngle);
        double hSize = size * 0.08;

        g.setColor(new Color(255, 150, 50)); // Orange planet
        // The ellipse is offset by half its size so that the dot is centred on the computed point.
        g.fill(new Ellipse2D.Double(hx - hSize/2, hy - hSize/2, hSize, hSize));

        // Minute planet
        double mx = mRad * Math.cos(mAngle);
        double my = mRad * Math.sin(mAngle);
        double mSize = size * 0.06;

        g.setColor(new Color(100, 200, 255)); // Blue planet
        g.fill(new Ellipse2D.Double(mx - mSize/2, my - mSize/2, mSize, mSize));

        // Draw second planet
        double sx = sRad * Math.cos(sAngle);
        double sy = sRad * Math.sin(sAngle);
        double sSize = size * 0.03;

        g.setColor(Color.WHITE); // White planet for seconds
        g.fill(new Ellipse2D.Double(sx - sSize/2, sy - sSize/2, sSize, sSize));

        // Center star
        g.setColor(new Color(255, 255, 200, 50));
        g.fill(new Ellipse2D.Double(-size * 0.06, -size * 0.06, size * 0.12, size * 0.12));
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(-size * 0.02, -size * 0.02, size * 0.04, size * 0.04));

        // Restore previous state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    // Modern futuristic clock
    public void drawFuturisticClock(Graphics2D g, double totalSeconds,
                                    int x, int y,int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        // Set quality hints
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        // Calculate time values
        double hours = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;
        double seconds = totalSeconds % 60;

        // Angles for arcs (start at top, negative for clockwise)
        int startAngle = 90; // Top of the circle
        // The int cast truncates toward zero. At the exact start of a period the extent is 0 and
        // no arc is drawn.
        int hourArc = (int)(-(hours / 12) * 360);
        int minuteArc = (int)(-(minutes / 60) * 360);
        int secondArc = (int)(-(seconds / 60) * 360);

        // Convert x, y to use as center point - translate to center of component
        g.translate(x, y);

        // Define arc dimensions and properties using the size parameter
        int hourRadius = (int)(size * 0.28);    // ~210 for 750px
        // Each radius is cast to int. For example, size 750 gives 210, 285 and 360.
        int minuteRadius = (int)(size * 0.38);  // ~285 for 750px
        int secondRadius = (int)(size * 0.48);  // ~360 for 750px

        // The Math.max floors keep strokes visible on small clocks. For example, size 20 gives 20
        // × 0.02 = 0.4 for the second stroke, raised to 1.
        Stroke hourStroke = new BasicStroke(Math.max(2, size * 0.08f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Stroke minuteStroke = new BasicStroke(Math.max(1.5f, size * 0.05f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Stroke secondStroke = new BasicStroke(Math.max(1, size * 0.02f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        // Draw inactive background tracks, semi-transparent
        g.setColor(new Color(100, 100, 100, 80));
        // Background tracks (full circles) - centered at origin
        g.setStroke(hourStroke);
        // Full grey tracks are drawn first so the coloured progress arcs are painted over them.
        g.drawOval(-hourRadius, -hourRadius, hourRadius*2, hourRadius*2);
        g.setStroke(minuteStroke);
        g.drawOval(-minuteRadius, -minuteRadius, minuteRadius*2, minuteRadius*2);
        g.setStroke(secondStroke);
        g.drawOval(-secondRadius, -secondRadius, secondRadius*2, secondRadius*2);

        // Draw active progress arcs - centered at origin
        g.setColor(new Color(0, 150, 255)); // Bright blue for seconds
        g.setStroke(secondStroke);
        g.drawArc(-secondRadius, -secondRadius, secondRadius*2, secondRadius*2, startAngle, secondArc);

        g.setColor(new Color(0, 200, 150)); // Green for minutes
        g.setStroke(minuteStroke);
        g.drawArc(-minuteRadius, -minuteRadius, minuteRadius*2, minuteRadius*2, startAngle, minuteArc);

        g.setColor(new Color(255, 150, 0)); // Orange for hours
        g.setStroke(hourStroke);
        g.drawArc(-hourRadius, -hourRadius, hourRadius*2, hourRadius*2, startAngle, hourArc);

        // Draw digital time display in center
        String timeString = MStudioTimeFormatUtils.writeTime(totalSeconds, "HH:MM:SS");

        g.setColor(Color.WHITE);
        g.setFont(new Font("Monospaced", Font.BOLD, (int)(size * 0.15))); // Scale font size
        FontMetrics fm = g.getFontMetrics();
        int textWidth = fm.stringWidth(timeString);
        // drawString places the text by its baseline. Lowering it by a third of the ascent brings
        // the digits close to the vertical centre.
        g.drawString(timeString, -textWidth/2, fm.getAscent()/3); // Roughly centered vertically

        // Restore previous state
        g.setTransform(oldTransform);

        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);

    }

    /**
     * Light analog dial with 60 ticks and curved hands.
     */
    public void drawClassicClock(Graphics2D g, double totalSeconds,
                                 int x, int y, int size){
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        // Calculate time values
        double hours = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;
        double seconds = totalSeconds % 60;

        // Angles for hands (0° at top, clockwise)
        double hourAngle = Math.PI * 2 * (hours / 12) - Math.PI/2;
        double minuteAngle = Math.PI * 2 * (minutes / 60) - Math.PI/2;
        double secondAngle = Math.PI * 2 * (seconds / 60) - Math.PI/2;

        // Move to center - use x,y as center point
        g.translate(x, y);

        // Calculate radius based on size parameter
        int radius = size / 2;

        // Draw clock face
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(Math.max(1, size * 0.02f)));
        g.draw(new Ellipse2D.Double(-radius, -radius, size, size));

        // Draw minute ticks - larger for 5-minute marks
        for (int i = 0; i < 60; i++) {
            // Dividing by 60.0 keeps the division in floating point. Integer division i / 60 would
            // put all 60 ticks at the same angle.
            double angle = Math.PI * 2 * (i / 60.0) - Math.PI/2;
            double startX, startY, endX, endY;

            // Every fifth tick is longer (starting at 0.88 radius instead of 0.94) and thicker.
            // All ticks end on the rim.
            if (i % 5 == 0) {
                // Major tick (5-minute mark)
                g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.025f)));
                double innerRadius = radius * 0.88;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
            } else {
                // Minor tick (minute mark)
                g.setStroke(new BasicStroke(Math.max(1, size * 0.01f)));
                double innerRadius = radius * 0.94;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
            }

            endX = radius * Math.cos(angle);
            endY = radius * Math.sin(angle);

            g.draw(new Line2D.Double(startX, startY, endX, endY));
        }

        // Save current transform before drawing hands
        AffineTransform originalHandTransform = g.getTransform();

        // Draw hour hand
        g.rotate(hourAngle);
        g.setColor(Color.BLACK);

        // Create a more stylish hour hand (wider in the middle)
        GeneralPath hourHand = new GeneralPath();
        float hhLength = radius * 0.55f;
        float hhWidth = size * 0.04f;

        hourHand.moveTo(0, 0);
        // The two quadratic curves form a lens from the centre to the tip. A quadratic reaches
        // only half its control offset, so the widest half-width is hhWidth / 2, which is 0.02 ×
        // size.
        hourHand.quadTo(hhLength * 0.8f, -hhWidth, hhLength, 0);
        hourHand.quadTo(hhLength * 0.8f, hhWidth, 0, 0);

        g.fill(hourHand);

        // Reset transform
        g.setTransform(originalHandTransform);

        // Draw minute hand
        g.rotate(minuteAngle);

        float mhLength = radius * 0.8f;
        float mhWidth = size * 0.03f;

        GeneralPath minuteHand = new GeneralPath();
        minuteHand.moveTo(0, 0);
        minuteHand.quadTo(mhLength * 0.9f, -mhWidth, mhLength, 0);
        minuteHand.quadTo(mhLength * 0.9f, mhWidth, 0, 0);

        g.fill(minuteHand);

        // Reset transform
        g.setTransform(originalHandTransform);

        // Draw second hand (red)
        g.rotate(secondAngle);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(Math.max(1, size * 0.01f)));

        // Counterweight at the end, plus long hand
        float shLength = radius * 0.85f;
        float shBackLength = radius * 0.15f;

        // The line passes through the centre so the hand has a short tail behind the pivot.
        g.draw(new Line2D.Double(-shBackLength, 0, shLength, 0));
        // The counterweight disc, 0.04 × size across, is centred on the tail end at -shBackLength.
        g.fill(new Ellipse2D.Double(-shBackLength - size*0.02, -size*0.02, size*0.04, size*0.04));

        // Reset transform
        g.setTransform(originalHandTransform);

        // Restore original state
        g.setTransform(oldTransform);

        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);

    }

    /**
     * Same layout and proportions as drawClassicClock, with a grey face instead of a white one.
     * Keep the two in step when changing the geometry.
     */
    public void drawClassicClockDarkMode(Graphics2D g, double totalSeconds,
                                    int x, int y, int size){
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        // Calculate time values
        double hours = (totalSeconds / 3600) % 12;
        double minutes = (totalSeconds / 60) % 60;
        double seconds = totalSeconds % 60;

        // Angles for hands (0° at top, clockwise)
        double hourAngle = Math.PI * 2 * (hours / 12) - Math.PI/2;
        double minuteAngle = Math.PI * 2 * (minutes / 60) - Math.PI/2;
        double secondAngle = Math.PI * 2 * (seconds / 60) - Math.PI/2;

        // Move to center - use x,y as center point
        g.translate(x, y);

        // Calculate radius based on size parameter
        int radius = size / 2;

        // Draw clock face
        g.setColor(Color.GRAY);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(Math.max(1, size * 0.02f)));
        g.draw(new Ellipse2D.Double(-radius, -radius, size, size));

        // Draw minute ticks - larger for 5-minute marks
        for (int i = 0; i < 60; i++) {
            // The division by 60.0 is floating point on purpose, so each tick gets its own angle.
            double angle = Math.PI * 2 * (i / 60.0) - Math.PI/2;
            double startX, startY, endX, endY;

            if (i % 5 == 0) {
                // Major tick (5-minute mark)
                g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.025f)));
                double innerRadius = radius * 0.88;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
            } else {
                // Minor tick (minute mark)
                g.setStroke(new BasicStroke(Math.max(1, size * 0.01f)));
                double innerRadius = radius * 0.94;
                startX = innerRadius * Math.cos(angle);
                startY = innerRadius * Math.sin(angle);
            }

            endX = radius * Math.cos(angle);
            endY = radius * Math.sin(angle);

            g.draw(new Line2D.Double(startX, startY, endX, endY));
        }

        // Save current transform before drawing hands
        AffineTransform originalHandTransform = g.getTransform();

        // Draw hour hand
        g.rotate(hourAngle);
        g.setColor(Color.BLACK);

        // Create a more stylish hour hand (wider in the middle)
        GeneralPath hourHand = new GeneralPath();
        float hhLength = radius * 0.55f;
        float hhWidth = size * 0.04f;

        hourHand.moveTo(0, 0);
        // This makes the same lens-shaped hand as the light dial, with half-width 0.02 × size at
        // its widest.
        hourHand.quadTo(hhLength * 0.8f, -hhWidth, hhLength, 0);
        hourHand.quadTo(hhLength * 0.8f, hhWidth, 0, 0);

        g.fill(hourHand);

        // Reset transform
        g.setTransform(originalHandTransform);

        // Draw minute hand
        g.rotate(minuteAngle);

        float mhLength = radius * 0.8f;
        float mhWidth = size * 0.03f;

        GeneralPath minuteHand = new GeneralPath();
        minuteHand.moveTo(0, 0);
        minuteHand.quadTo(mhLength * 0.9f, -mhWidth, mhLength, 0);
        minuteHand.quadTo(mhLength * 0.9f, mhWidth, 0, 0);

        g.fill(minuteHand);

        // Reset transform
        g.setTransform(originalHandTransform);

        // Draw second hand (red)
        g.rotate(secondAngle);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(Math.max(1, size * 0.01f)));

        // Counterweight at the end, plus long hand
        float shLength = radius * 0.85f;
        float shBackLength = radius * 0.15f;

        g.draw(new Line2D.Double(-shBackLength, 0, shLength, 0));
        // The counterweight disc is centred on the tail end of the second hand.
        g.fill(new Ellipse2D.Double(-shBackLength - size*0.02, -size*0.02, size*0.04, size*0.04));

        // Reset transform
        g.setTransform(originalHandTransform);

        // Restore original state
        g.setTransform(oldTransform);

        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);

    }
}
