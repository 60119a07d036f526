/*
 * Draws two map overlays onto a Graphics2D from the caller: a scale bar in the lower-right corner
 * and a north arrow in the upper-left corner. It also holds their style, theme, size and font
 * settings. Each draw method checks the panel's visibility flag, re-syncs the default themes with
 * the look-and-feel, computes its geometry from the panel's size and view state, and then switches
 * on the chosen style enum. A modal dialog edits the same fields and the panel's two visibility
 * flags, then asks the panel to repaint. exportConfig and importConfig copy the fields to and from
 * a serializable object, so painting, the dialog and persistence all share these instance fields.
 */
package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Manages the visual state, configuration, and rendering of map decorations
 * (North Arrow and Scale Bar). Enums select between the different visual styles.
 */
public class MapDecorationsPainter {

    /**
     * Supplies the visibility flags, view state, size and coordinate transformer that painting
     * reads; the dialog writes the flags back and calls repaint on it.
     */
    private final QuavaRioPanel panel;

    // --- 1. Defined Styles and Themes ---

    public enum NorthArrowStyle {
        CLASSIC("Classic Arrow"),
        COMPASS_ROSE("Compass Rose"),
        MINIMAL("Minimal Line"),
        ORIGAMI("Origami 3D"),
        CYBER_HUD("Cybernetic HUD"),
        NAUTICAL_SUNBURST("Nautical Sunburst");

        /**
         * Display label returned by toString, which is the text the style combo box in the config
         * dialog shows for each constant.
         */
        private final String name;

        NorthArrowStyle(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum ScaleBarStyle {
        SIMPLE_LINE("Simple Line"),
        BLOCKS("Alternating Blocks"),
        MINIMAL("Minimal"),
        TACTICAL_HUD("Tactical Brackets"),
        PRECISION_RULER("Precision Ruler"),
        RAILROAD("Railroad Tracks");

        /**
         * Label returned by toString and shown in the scale bar style combo box.
         */
        private final String name;

        ScaleBarStyle(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Each theme bundles three colors. bgColor fills the backing box or circle, fgColor draws main
     * strokes and text, and altColor draws secondary parts such as odd scale blocks, minor ticks
     * and shaded arrow halves. The two NONE themes use a background with alpha 0, so only the
     * marks show.
     */
    public enum DecorationTheme {
        LIGHT_TRANSLUCENT("Light Box", new Color(255, 255, 255, 180), Color.BLACK, Color.WHITE),
        DARK_TRANSLUCENT("Dark Box", new Color(100, 100, 100, 200), Color.WHITE, new Color(130, 130, 130)),
        NONE_DARK_TEXT("None (Dark Text)", new Color(0, 0, 0, 0), Color.BLACK, Color.WHITE),
        NONE_LIGHT_TEXT("None (Light Text)", new Color(0, 0, 0, 0), Color.WHITE, Color.DARK_GRAY),
        CYBERPUNK("Cyberpunk Neon", new Color(10, 10, 20, 200), new Color(0, 255, 255), new Color(255, 0, 255)),
        BLUEPRINT("Blueprint", new Color(0, 50, 100, 200), Color.WHITE, new Color(100, 200, 255));

        private final String name;
        private final Color bgColor;
        private final Color fgColor;
        private final Color altColor;

        DecorationTheme(String name, Color bgColor, Color fgColor, Color altColor) {
            this.name = name;
            this.bgColor = bgColor;
            this.fgColor = fgColor;
            this.altColor = altColor;
        }

        public Color getBgColor() {
            return bgColor;
        }

        public Color getFgColor() {
            return fgColor;
        }

        public Color getAltColor() {
            return altColor;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // --- 2. Current State Fields ---

    private NorthArrowStyle northArrowStyle = NorthArrowStyle.CLASSIC;
    private DecorationTheme northArrowTheme = DecorationTheme.LIGHT_TRANSLUCENT;
    /**
     * Applied with Graphics2D.scale to the whole arrow, including its circle and its N label. The
     * dialog limits it to 0.5..3.0, but importConfig accepts any positive value.
     */
    private double northArrowScale = 1.0;
    /**
     * Point size of the N label before northArrowScale is applied.
     */
    private int northArrowFontSize = 12;

    private ScaleBarStyle scaleBarStyle = ScaleBarStyle.BLOCKS; // Default to the alternating blocks
    private DecorationTheme scaleBarTheme = DecorationTheme.LIGHT_TRANSLUCENT;
    /**
     * Pixel width the scale bar aims for. The drawn bar is at most this wide, because the covered
     * distance is rounded down to a 1, 2 or 5 step.
     */
    private int scaleBarTargetWidth = 150;
    private int scaleBarFontSize = 10;

    /**
     * Class name of the look-and-feel seen at the last check. It starts as null, so the
     * constructor's first check always counts as a change.
     */
    private String lastLafClass = null;

    /**
     * Runs from the constructor and from both draw methods before each paint. Whenever the
     * look-and-feel class changes after construction, both themes are reset to the light or dark
     * translucent box. This overwrites any theme the user picked or imported.
     */
    private void checkLafChange() {
        String currentLaf = javax.swing.UIManager.getLookAndFeel().getClass().getName();
        // Only a change of class name triggers the reset, so repainting under the same
        // look-and-feel leaves a user-chosen theme in place.
        if (!currentLaf.equals(lastLafClass)) {
            lastLafClass = currentLaf;

            // Synchronize the default theme with FlatLaf's Dark/Light state
            boolean isDark = javax.swing.UIManager.getLookAndFeel() instanceof com.formdev.flatlaf.FlatDarkLaf;

            // Only an instance of FlatDarkLaf or a subclass counts as dark. Any other
            // look-and-feel gets the light box.
            northArrowTheme = isDark ? DecorationTheme.DARK_TRANSLUCENT : DecorationTheme.LIGHT_TRANSLUCENT;
            scaleBarTheme = isDark ? DecorationTheme.DARK_TRANSLUCENT : DecorationTheme.LIGHT_TRANSLUCENT;
        }
    }

    /**
     * Stores the panel and runs the first look-and-feel check, so both themes start out matching
     * the installed look-and-feel rather than the field defaults.
     */
    public MapDecorationsPainter(QuavaRioPanel panel) {
        this.panel = panel;
        checkLafChange();
    }

    // --- 3. Rendering Logic ---

    public void drawScaleBar(Graphics2D g2d) {
        // Returns before touching the Graphics2D when the scale bar is switched off, so hints,
        // font and themes stay as they were.
        if (!panel.getDrawScaleBar())
            return;
        checkLafChange();

        // These hints stay set on the passed Graphics2D after the method returns; drawNorthArrow
        // sets the same pair.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The view scale is used directly as pixels per meter. Zero or a negative value would
        // break the division and logarithm below, so nothing is drawn then.
        double viewScale = panel.getViewState().getScale();
        if (viewScale <= 0)
            return;

        double pixelsPerMeter = viewScale;
        // With the OSM background on and a transform required, the scale is measured instead of
        // taken from the view. Two screen points scaleBarTargetWidth apart at the panel center are
        // mapped to world coordinates and converted with transformOsmToMatsim. Their Euclidean
        // distance gives the meters for that span, so 150 px spanning 300 m gives 0.5 pixels per
        // meter, valid at the center.
        if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
            int cx = panel.getWidth() / 2;
            int cy = panel.getHeight() / 2;
            Point2D p1World = panel.getViewState().screenToWorld(new Point(cx, cy));
            Point2D p2World = panel.getViewState().screenToWorld(new Point(cx + scaleBarTargetWidth, cy));
            MStudioCoord native1 = panel.getCoordinateTransformer()
                    .transformOsmToMatsim(new MStudioCoord(p1World.getX(), p1World.getY()));
            MStudioCoord native2 = panel.getCoordinateTransformer()
                    .transformOsmToMatsim(new MStudioCoord(p2World.getX(), p2World.getY()));
            // If either conversion returns null or both points land on the same spot, the
            // view-scale value set above stays in use.
            if (native1 != null && native2 != null) {
                double distMeters = MStudioNetworkUtils.getEuclideanDistance(native1, native2);
                if (distMeters > 0)
                    pixelsPerMeter = scaleBarTargetWidth / distMeters;
            }
        }

        // Rounds the distance covered by the target width down to 1, 2 or 5 times a power of ten.
        // Example: 150 px at 0.5 px/m covers 300 m. The magnitude is 10^floor(log10 300) = 100 and
        // normalized is 3, which falls in [2,5), so the bar shows 200 m and is 100 px wide.
        double targetDistanceM = scaleBarTargetWidth / pixelsPerMeter;
        double magnitude = Math.pow(10, Math.floor(Math.log10(targetDistanceM)));
        double normalized = targetDistanceM / magnitude;

        double niceDistanceM;
        if (normalized < 2)
            niceDistanceM = 1 * magnitude;
        else if (normalized < 5)
            niceDistanceM = 2 * magnitude;
        else
            niceDistanceM = 5 * magnitude;

        // Truncated to whole pixels. The nice distance never exceeds the target distance, so the
        // bar is never wider than scaleBarTargetWidth.
        int actualWidthPx = (int) (niceDistanceM * pixelsPerMeter);
        // Distances of 1000 m and up print in kilometers with one decimal, so 2000 gives "2.0 km".
        // From 1 m to under 1000 m they print as whole meters. Below 1 m, BigDecimal rounds to one
        // significant digit, so 0.02 prints as "0.02 m" instead of the double's long binary
        // expansion.
        String text = niceDistanceM >= 1000 ? String.format("%.1f km", niceDistanceM / 1000.0)
                : niceDistanceM >= 1 ? String.format("%.0f m", niceDistanceM)
                : new java.math.BigDecimal(niceDistanceM).round(new java.math.MathContext(1)).toPlainString() + " m";

        // Apply custom font size
        g2d.setFont(new Font("SansSerif", Font.BOLD, scaleBarFontSize));
        FontMetrics fm = g2d.getFontMetrics();

        // The bar's right end sits 20 px from the panel's right edge, and its baseline sits 40 px
        // above the bottom.
        int x = panel.getWidth() - actualWidthPx - 20;
        int y = panel.getHeight() - 40;

        // Ensure background box height adapts if fonts shrink or grows
        int bgHeight = Math.max(30, fm.getHeight() + 15);
        // The box reaches 10 px below the baseline and bgHeight - 10 above it. With the 30 px
        // minimum it spans y-20 to y+10, and a larger font grows it upward only.
        int bgY = y - (bgHeight - 10);

        // Draw Background
        g2d.setColor(scaleBarTheme.getBgColor());
        // The box is padded 10 px beyond each end of the bar.
        g2d.fillRect(x - 10, bgY, actualWidthPx + 20, bgHeight);

        // Set Foreground and draw the text centered above the bar
        g2d.setColor(scaleBarTheme.getFgColor());
        // Centers the label over the bar. A label wider than the bar gets a negative offset and
        // overhangs both ends equally.
        int textX = x + (actualWidthPx - fm.stringWidth(text)) / 2;
        // Shared baseline for SIMPLE_LINE, TACTICAL_HUD and RAILROAD; the other styles compute
        // their own height for the label.
        int textY = y - 8;

        // Execute the specific style draw command using the global theme colors
        switch (scaleBarStyle) {
            case SIMPLE_LINE:
                g2d.setStroke(new BasicStroke(2));
                g2d.drawLine(x, y, x + actualWidthPx, y);
                g2d.drawLine(x, y - 5, x, y);
                g2d.drawLine(x + actualWidthPx, y - 5, x + actualWidthPx, y);
                g2d.drawString(text, textX, textY);
                break;

            case BLOCKS:
                // Four segments alternate fgColor and altColor, starting with fgColor. Each is
                // drawn Math.ceil of the fractional width so rounding leaves no gaps: a 101 px bar
                // gives 25.25 px segments drawn 26 px wide at offsets 0, 25, 50 and 75.
                int height = 6;
                int segments = 4;
                double segWidth = (double) actualWidthPx / segments;
                g2d.setStroke(new BasicStroke(1));
                g2d.drawRect(x, y - height, actualWidthPx, height);
                for (int i = 0; i < segments; i++) {
                    g2d.setColor(i % 2 == 0 ? scaleBarTheme.getFgColor() : scaleBarTheme.getAltColor());
                    g2d.fillRect(x + (int) (i * segWidth), y - height, (int) Math.ceil(segWidth), height);
                }
                // The fourth segment leaves altColor set, so fgColor is restored before the label
                // is drawn 4 px above the blocks.
                g2d.setColor(scaleBarTheme.getFgColor());
                g2d.drawString(text, textX, y - height - 4);
                break;

            case MINIMAL:
                g2d.setStroke(new BasicStroke(1.5f));
                g2d.drawLine(x, y, x + actualWidthPx, y);
                g2d.drawString(text, textX, y - 4);
                break;

            // Short brackets mark the ends and a small cross marks the midpoint. altColor ticks
            // mark the quarter points, placed with integer division, so a 100 px bar gets ticks at
            // 25 and 75 px.
            case TACTICAL_HUD:
                g2d.setStroke(new BasicStroke(2f));
                // Left bracket [
                g2d.drawLine(x, y - 6, x, y);
                g2d.drawLine(x, y, x + 8, y);
                // Right bracket ]
                g2d.drawLine(x + actualWidthPx, y - 6, x + actualWidthPx, y);
                g2d.drawLine(x + actualWidthPx, y, x + actualWidthPx - 8, y);
                // Center crosshair
                int cx = x + actualWidthPx / 2;
                g2d.drawLine(cx, y - 3, cx, y + 3);
                g2d.drawLine(cx - 3, y, cx + 3, y);

                // Minor ticks
                g2d.setStroke(new BasicStroke(1f));
                g2d.setColor(scaleBarTheme.getAltColor());
                g2d.drawLine(x + actualWidthPx / 4, y, x + actualWidthPx / 4, y - 3);
                g2d.drawLine(x + actualWidthPx * 3 / 4, y, x + actualWidthPx * 3 / 4, y - 3);

                // The quarter ticks left altColor set, so fgColor is restored for the label.
                g2d.setColor(scaleBarTheme.getFgColor());
                g2d.drawString(text, textX, textY);
                break;

            // The base is a 4 px filled band drawn in the fgColor set before the switch.
            case PRECISION_RULER:
                // Base line
                g2d.fillRect(x, y - 2, actualWidthPx, 4);
                // Ruler ticks at 5% intervals, larger at every 5th and 10th
                int divisions = 20;
                // Twenty-one ticks for i = 0..20 split the bar into 5% steps, each rising by h
                // from the band's top edge at y - 2. Ticks where i is divisible by 10 (both ends
                // and the middle) are 10 px, in fgColor, with a 2 px stroke. Ticks at i = 5 and 15
                // are 6 px, and all others are 3 px, both in altColor.
                for (int i = 0; i <= divisions; i++) {
                    int tx = x + (int) (actualWidthPx * i / (double) divisions);
                    int h = (i % 10 == 0) ? 10 : ((i % 5 == 0) ? 6 : 3);
                    if (i % 10 == 0) {
                        g2d.setColor(scaleBarTheme.getFgColor());
                        g2d.setStroke(new BasicStroke(2f));
                    } else {
                        g2d.setColor(scaleBarTheme.getAltColor());
                        g2d.setStroke(new BasicStroke(1f));
                    }
                    g2d.drawLine(tx, y - 2, tx, y - 2 - h);
                }
                g2d.setColor(scaleBarTheme.getFgColor());
                // The label sits 14 px above y, clear of the tallest ticks, which reach y - 12.
                g2d.drawString(text, textX, y - 14);
                break;

            case RAILROAD:
                g2d.setStroke(new BasicStroke(1.5f));
                // Double parallel tracks
                g2d.drawLine(x, y - 3, x + actualWidthPx, y - 3);
                g2d.drawLine(x, y + 3, x + actualWidthPx, y + 3);
                // Ties (sleepers)
                int numTies = Math.max(2, actualWidthPx / 8);
                // There is one tie per about 8 px, with at least 2 for short bars. The loop
                // includes both ends, so a 100 px bar gets 12 intervals and 13 ties about 8.33 px
                // apart.
                g2d.setColor(scaleBarTheme.getAltColor());
                for (int i = 0; i <= numTies; i++) {
                    // The product is taken in int and then divided as a double, placing tie i at
                    // i/numTies of the bar width.
                    int tx = x + (int) ((double) (actualWidthPx * i) / numTies);
                    g2d.drawLine(tx, y - 5, tx, y + 5);
                }
                // End posts
                g2d.setColor(scaleBarTheme.getFgColor());
                // The posts are drawn last with a thicker stroke, so they cover the first and last
                // ties.
                g2d.setStroke(new BasicStroke(3f));
                g2d.drawLine(x, y - 6, x, y + 6);
                g2d.drawLine(x + actualWidthPx, y - 6, x + actualWidthPx, y + 6);

                g2d.drawString(text, textX, textY);
                break;
        }
    }

    /**
     * Returns early when the arrow is hidden. Otherwise it draws in a local frame centered on a
     * 50-unit circle scaled by northArrowScale. The center at 20 + 25*scale keeps the scaled
     * circle's edge 20 px from the top and left, so scale 2 puts the center at (70, 70) and the
     * circle spans 20 to 120.
     */
    public void drawNorthArrow(Graphics2D g2d) {
        if (!panel.getDrawNorthArrow())
            return;
        checkLafChange();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The transform is saved here and restored at the end so the translate and scale do not
        // carry into later drawing. Color, stroke and font are not restored.
        java.awt.geom.AffineTransform oldTx = g2d.getTransform();

        int cx = 20 + (int) (25 * northArrowScale);
        int cy = 20 + (int) (25 * northArrowScale);

        g2d.translate(cx, cy);
        // Scaling comes before the font is set, so the N label grows with the shapes. Coordinates
        // below are unscaled units around (0, 0), with negative y pointing north.
        g2d.scale(northArrowScale, northArrowScale);

        // Draw Background
        g2d.setColor(northArrowTheme.getBgColor());
        g2d.fillOval(-25, -25, 50, 50);

        g2d.setColor(northArrowTheme.getFgColor());
        g2d.setFont(new Font("SansSerif", Font.BOLD, northArrowFontSize));
        // These metrics serve CLASSIC and COMPASS_ROSE. The other four branches set their own font
        // and re-read the metrics so the N stays centered on x = 0.
        FontMetrics fm = g2d.getFontMetrics();

        // Draw based on style, using the current theme's fg/alt colors
        switch (northArrowStyle) {
            // A filled arrowhead runs from the tip at (0,-15) down to a notch at (0,3). The N
            // baseline at 10 + ascent puts the top of the glyph about 10 units below center.
            case CLASSIC:
                g2d.setStroke(new BasicStroke(1.5f));
                java.awt.geom.GeneralPath classicArrow = new java.awt.geom.GeneralPath();
                classicArrow.moveTo(0, -15); // Top
                classicArrow.lineTo(-7, 8); // Bottom Left
                classicArrow.lineTo(0, 3); // Notch
                classicArrow.lineTo(7, 8); // Bottom Right
                classicArrow.closePath();
                g2d.fill(classicArrow);
                g2d.drawString("N", -fm.stringWidth("N") / 2, 10 + fm.getAscent());
                break;

            // Two triangles meeting on the vertical axis form a diamond from y -18 to 18, the left
            // half filled in fgColor and the right in altColor. Both are then outlined in fgColor,
            // and the N baseline at -20 places it just above the top tip.
            case COMPASS_ROSE:
                java.awt.geom.GeneralPath leftHalf = new java.awt.geom.GeneralPath();
                leftHalf.moveTo(0, -18);
                leftHalf.lineTo(-7, 0);
                leftHalf.lineTo(0, 18);
                leftHalf.closePath();

                java.awt.geom.GeneralPath rightHalf = new java.awt.geom.GeneralPath();
                rightHalf.moveTo(0, -18);
                rightHalf.lineTo(7, 0);
                rightHalf.lineTo(0, 18);
                rightHalf.closePath();

                g2d.setColor(northArrowTheme.getFgColor());
                g2d.fill(leftHalf);
                g2d.setColor(northArrowTheme.getAltColor());
                g2d.fill(rightHalf);

                g2d.setColor(northArrowTheme.getFgColor());
                g2d.setStroke(new BasicStroke(1.0f));
                g2d.draw(leftHalf);
                g2d.draw(rightHalf);
                g2d.drawLine(-10, 0, 10, 0); // Center line
                g2d.drawString("N", -fm.stringWidth("N") / 2, -20);
                break;

            // A vertical shaft from y 12 to -12 with two round-capped strokes forming the head;
            // the N is drawn in a plain font below the shaft.
            case MINIMAL:
                g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.drawLine(0, 12, 0, -12);
                g2d.drawLine(0, -12, -5, -5);
                g2d.drawLine(0, -12, 5, -5);
                g2d.setFont(new Font("SansSerif", Font.PLAIN, northArrowFontSize));
                fm = g2d.getFontMetrics();
                g2d.drawString("N", -fm.stringWidth("N") / 2, 15 + fm.getAscent());
                break;

            // Four triangles share the points (0,-2) and (±10,5), forming two head facets and two
            // tail facets. Diagonally opposite facets share a color: left head and right tail in
            // fgColor, right head and left tail in altColor.
            case ORIGAMI:
                java.awt.geom.GeneralPath facetL = new java.awt.geom.GeneralPath();
                facetL.moveTo(0, -20);
                facetL.lineTo(-10, 5);
                facetL.lineTo(0, -2);
                facetL.closePath();
                java.awt.geom.GeneralPath facetR = new java.awt.geom.GeneralPath();
                facetR.moveTo(0, -20);
                facetR.lineTo(10, 5);
                facetR.lineTo(0, -2);
                facetR.closePath();
                java.awt.geom.GeneralPath tailL = new java.awt.geom.GeneralPath();
                tailL.moveTo(0, -2);
                tailL.lineTo(-10, 5);
                tailL.lineTo(0, 12);
                tailL.closePath();
                java.awt.geom.GeneralPath tailR = new java.awt.geom.GeneralPath();
                tailR.moveTo(0, -2);
                tailR.lineTo(10, 5);
                tailR.lineTo(0, 12);
                tailR.closePath();

                g2d.setColor(northArrowTheme.getFgColor());
                g2d.fill(facetL);
                g2d.fill(tailR);
                g2d.setColor(northArrowTheme.getAltColor());
                g2d.fill(facetR);
                g2d.fill(tailL);

                g2d.setColor(northArrowTheme.getFgColor());
                g2d.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, northArrowFontSize));
                fm = g2d.getFontMetrics();
                g2d.drawString("N", -fm.stringWidth("N") / 2, 13 + fm.getAscent());
                break;

            // Draws a dashed altColor ring of radius 16 (4 on, 4 off) and four short fgColor ticks
            // just outside it at the compass points. A filled upward chevron and a monospaced N
            // below center complete it.
            case CYBER_HUD:
                g2d.setColor(northArrowTheme.getAltColor());
                g2d.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
                        new float[] { 4f, 4f }, 0.0f));
                g2d.drawOval(-16, -16, 32, 32);

                g2d.setColor(northArrowTheme.getFgColor());
                g2d.setStroke(new BasicStroke(1.5f));
                g2d.drawLine(0, -22, 0, -18);
                g2d.drawLine(0, 18, 0, 22);
                g2d.drawLine(-22, 0, -18, 0);
                g2d.drawLine(18, 0, 22, 0);

                java.awt.geom.GeneralPath cyberArrow = new java.awt.geom.GeneralPath();
                cyberArrow.moveTo(0, -14);
                cyberArrow.lineTo(-6, -2);
                cyberArrow.lineTo(-3, -4);
                cyberArrow.lineTo(3, -4);
                cyberArrow.lineTo(6, -2);
                cyberArrow.closePath();
                g2d.fill(cyberArrow);

                g2d.setFont(new Font("Monospaced", Font.BOLD, northArrowFontSize));
                fm = g2d.getFontMetrics();
                g2d.drawString("N", -fm.stringWidth("N") / 2, 8 + fm.getAscent());
                break;

            case NAUTICAL_SUNBURST:
                // Sixteen rays at 22.5 degree steps start straight up, because x uses sin and y
                // uses -cos. Every fourth ray (0, 90, 180 and 270 degrees) is 20 long in fgColor
                // with a thicker stroke. Other even rays are 12 long and odd rays 6, both in
                // altColor. Example: i = 2 gives 45 degrees and r = 12, ending at (8, -8) after
                // truncation.
                for (int i = 0; i < 16; i++) {
                    double angle = (Math.PI * i) / 8.0;
                    double r = (i % 4 == 0) ? 20 : (i % 2 == 0 ? 12 : 6);
                    g2d.setColor(i % 4 == 0 ? northArrowTheme.getFgColor() : northArrowTheme.getAltColor());
                    g2d.setStroke(new BasicStroke(i % 4 == 0 ? 1.5f : 1.0f));
                    g2d.drawLine(0, 0, (int) (r * Math.sin(angle)), (int) (-r * Math.cos(angle)));
                }
                // A bgColor disc with an fgColor outline and center dot covers the point where all
                // rays meet.
                g2d.setColor(northArrowTheme.getBgColor());
                g2d.fillOval(-4, -4, 8, 8);
                g2d.setColor(northArrowTheme.getFgColor());
                g2d.setStroke(new BasicStroke(1.0f));
                g2d.drawOval(-4, -4, 8, 8);
                g2d.fillOval(-1, -1, 2, 2);

                // The filled triangle from y -24 to -8 overlays the north ray, and the serif N
                // above it uses baseline -26.
                java.awt.geom.GeneralPath nPath = new java.awt.geom.GeneralPath();
                nPath.moveTo(0, -24);
                nPath.lineTo(-4, -8);
                nPath.lineTo(4, -8);
                nPath.closePath();
                g2d.fill(nPath);

                g2d.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, northArrowFontSize));
                fm = g2d.getFontMetrics();
                g2d.drawString("N", -fm.stringWidth("N") / 2, -26);
                break;
        }
        g2d.setTransform(oldTx);
    }

    // --- 4. Unified Configuration Dialog ---

    public void showConfigDialog() {
        // Null when the panel is not inside a window. JDialog accepts a null owner, and
        // setLocationRelativeTo(null) then centers the dialog on screen.
        java.awt.Window parent = SwingUtilities.getWindowAncestor(panel);
        // Application-modal, so setVisible at the end blocks until OK or Cancel disposes the
        // dialog. Every control starts from the current fields and the panel's flags.
        JDialog dialog = new JDialog(parent, "Map Decorations", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setLayout(new BorderLayout(10, 10));

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // --- NORTH ARROW OPTIONS ---
        JPanel northPanel = new JPanel(new GridLayout(5, 2, 5, 5));
        northPanel.setBorder(BorderFactory.createTitledBorder("North Arrow"));

        JCheckBox northToggle = new JCheckBox("Show North Arrow", panel.getDrawNorthArrow());
        JComboBox<NorthArrowStyle> northStyleCombo = new JComboBox<>(NorthArrowStyle.values());
        northStyleCombo.setSelectedItem(northArrowStyle);

        JComboBox<DecorationTheme> northThemeCombo = new JComboBox<>(DecorationTheme.values());
        northThemeCombo.setSelectedItem(northArrowTheme);

        // The initial value is a double, so the model holds Double values, which the cast in
        // applyLogic unboxes; the range is 0.5 to 3.0 in 0.1 steps.
        JSpinner northScaleSpinner = new JSpinner(new SpinnerNumberModel(northArrowScale, 0.5, 3.0, 0.1));
        JSpinner northFontSpinner = new JSpinner(new SpinnerNumberModel(northArrowFontSize, 8, 36, 1));

        // GridLayout fills two cells per row, row by row. The empty label pads the checkbox row so
        // each later label lines up with its control.
        northPanel.add(northToggle);
        northPanel.add(new JLabel(""));
        northPanel.add(new JLabel("Shape Style:"));
        northPanel.add(northStyleCombo);
        northPanel.add(new JLabel("Theme / Color:"));
        northPanel.add(northThemeCombo);
        northPanel.add(new JLabel("Overall Scale (1.0 = Default):"));
        northPanel.add(northScaleSpinner);
        northPanel.add(new JLabel("Font Size:"));
        northPanel.add(northFontSpinner);

        mainPanel.add(northPanel);
        mainPanel.add(Box.createVerticalStrut(15));

        // --- SCALE BAR OPTIONS ---
        JPanel scalePanel = new JPanel(new GridLayout(5, 2, 5, 5));
        scalePanel.setBorder(BorderFactory.createTitledBorder("Scale Bar"));

        JCheckBox scaleToggle = new JCheckBox("Show Scale Bar", panel.getDrawScaleBar());

        JComboBox<ScaleBarStyle> scaleStyleCombo = new JComboBox<>(ScaleBarStyle.values());
        scaleStyleCombo.setSelectedItem(scaleBarStyle);

        JComboBox<DecorationTheme> scaleThemeCombo = new JComboBox<>(DecorationTheme.values());
        scaleThemeCombo.setSelectedItem(scaleBarTheme);

        // Target width runs from 50 to 600 px in steps of 10; both font spinners run from 8 to 36.
        JSpinner scaleWidthSpinner = new JSpinner(new SpinnerNumberModel(scaleBarTargetWidth, 50, 600, 10));
        JSpinner scaleFontSpinner = new JSpinner(new SpinnerNumberModel(scaleBarFontSize, 8, 36, 1));

        scalePanel.add(scaleToggle);
        scalePanel.add(new JLabel(""));
        scalePanel.add(new JLabel("Bar Style:"));
        scalePanel.add(scaleStyleCombo);
        scalePanel.add(new JLabel("Theme / Color:"));
        scalePanel.add(scaleThemeCombo);
        scalePanel.add(new JLabel("Target Width (Pixels):"));
        scalePanel.add(scaleWidthSpinner);
        scalePanel.add(new JLabel("Font Size:"));
        scalePanel.add(scaleFontSpinner);

        mainPanel.add(scalePanel);

        // Greys out a section's controls while its Show box is unchecked. It runs once right away
        // so the initial state matches the checkboxes, and again on every toggle.
        Runnable updateEnableState = () -> {
            boolean nSelected = northToggle.isSelected();
            northStyleCombo.setEnabled(nSelected);
            northThemeCombo.setEnabled(nSelected);
            northScaleSpinner.setEnabled(nSelected);
            northFontSpinner.setEnabled(nSelected);

            boolean sSelected = scaleToggle.isSelected();
            scaleStyleCombo.setEnabled(sSelected);
            scaleThemeCombo.setEnabled(sSelected);
            scaleWidthSpinner.setEnabled(sSelected);
            scaleFontSpinner.setEnabled(sSelected);
        };
        northToggle.addActionListener(e -> updateEnableState.run());
        scaleToggle.addActionListener(e -> updateEnableState.run());
        updateEnableState.run();

        // --- BUTTONS ---
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        // Copies every control into the fields and the panel's flags at once, then repaints. OK
        // runs this and closes, and Apply runs it and keeps the dialog open. Cancel only closes,
        // so changes already applied stay.
        Runnable applyLogic = () -> {
            panel.setDrawNorthArrow(northToggle.isSelected());
            northArrowStyle = (NorthArrowStyle) northStyleCombo.getSelectedItem();
            northArrowTheme = (DecorationTheme) northThemeCombo.getSelectedItem();
            northArrowScale = (double) northScaleSpinner.getValue();
            northArrowFontSize = (int) northFontSpinner.getValue();

            panel.setDrawScaleBar(scaleToggle.isSelected());
            scaleBarStyle = (ScaleBarStyle) scaleStyleCombo.getSelectedItem();
            scaleBarTheme = (DecorationTheme) scaleThemeCombo.getSelectedItem();
            scaleBarTargetWidth = (int) scaleWidthSpinner.getValue();
            scaleBarFontSize = (int) scaleFontSpinner.getValue();

            panel.repaint();
        };

        JButton okBtn = new JButton("OK");
        okBtn.addActionListener(e -> {
            applyLogic.run();
            dialog.dispose();
        });

        JButton applyBtn = new JButton("Apply");
        applyBtn.addActionListener(e -> applyLogic.run());

        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(e -> dialog.dispose());

        btnPanel.add(okBtn);
        btnPanel.add(cancelBtn);
        btnPanel.add(applyBtn);

        dialog.add(mainPanel, BorderLayout.CENTER);
        dialog.add(btnPanel, BorderLayout.SOUTH);

        dialog.pack();
        // Keeps the packed height but enforces a minimum width of 380 px.
        dialog.setMinimumSize(new Dimension(380, dialog.getHeight()));
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    // --- 5. Configuration Data Object and State Transfer ---

    public static class MapDecorationsConfig implements java.io.Serializable {
        /**
         * The public fields mirror the painter's fields one-to-one. Enums serialize by constant
         * name, so renaming or removing a constant stops saved configs that use it from being
         * read.
         */
        private static final long serialVersionUID = 1L;

        public NorthArrowStyle northArrowStyle;
        public DecorationTheme northArrowTheme;
        public double northArrowScale;
        public int northArrowFontSize;
        public ScaleBarStyle scaleBarStyle;
        public DecorationTheme scaleBarTheme;
        public int scaleBarTargetWidth;
        public int scaleBarFontSize;
    }

    /**
     * Captures the current painter state into a serializable configuration object.
     */
    public MapDecorationsConfig exportConfig() {
        // Enum constants are shared and numbers are copied, so later changes to the painter leave
        // the returned object unchanged.
        MapDecorationsConfig cfg = new MapDecorationsConfig();
        cfg.northArrowStyle = this.northArrowStyle;
        cfg.northArrowTheme = this.northArrowTheme;
        cfg.northArrowScale = this.northArrowScale;
        cfg.northArrowFontSize = this.northArrowFontSize;

        cfg.scaleBarStyle = this.scaleBarStyle;
        cfg.scaleBarTheme = this.scaleBarTheme;
        cfg.scaleBarTargetWidth = this.scaleBarTargetWidth;
        cfg.scaleBarFontSize = this.scaleBarFontSize;
        return cfg;
    }

    /**
     * Restores the painter state from a configuration object safely.
     */
    public void importConfig(MapDecorationsConfig cfg) {
        // A null config is ignored. Otherwise each field applies only when set: null enums and
        // zero or negative numbers keep the current value. A freshly built MapDecorationsConfig
        // therefore changes nothing, and a partly filled one updates only its set fields.
        if (cfg == null)
            return;

        if (cfg.northArrowStyle != null)
            this.northArrowStyle = cfg.northArrowStyle;
        if (cfg.northArrowTheme != null)
            this.northArrowTheme = cfg.northArrowTheme;
        if (cfg.northArrowScale > 0)
            this.northArrowScale = cfg.northArrowScale;
        if (cfg.northArrowFontSize > 0)
            this.northArrowFontSize = cfg.northArrowFontSize;

        if (cfg.scaleBarStyle != null)
            this.scaleBarStyle = cfg.scaleBarStyle;
        if (cfg.scaleBarTheme != null)
            this.scaleBarTheme = cfg.scaleBarTheme;
        if (cfg.scaleBarTargetWidth > 0)
            this.scaleBarTargetWidth = cfg.scaleBarTargetWidth;
        if (cfg.scaleBarFontSize > 0)
            this.scaleBarFontSize = cfg.scaleBarFontSize;
    }
}
