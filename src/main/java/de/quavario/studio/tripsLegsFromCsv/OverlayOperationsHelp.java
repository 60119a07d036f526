/*
 * Draws four small pictures, one per overlay operation, each showing the fixed sample polygons A
 * and B as dashed outlines, with that operation's result pieces filled and outlined, plus a bold
 * title and two caption lines. The Swing component paints them side by side and frames the one the
 * selected supplier reports. A left click hands the clicked picture's operation to the choose
 * consumer and repaints. svg builds the same pictures as SVG text for help pages, sharing ORDER,
 * the polygons, result, fills, title and caption with the painting code, so both outputs show the
 * same shapes and fill grades.
 */
package de.quavario.studio.tripsLegsFromCsv;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Visual explanation of the four overlay operations: each picture
 * shows two overlapping polygons A and B with the operation's result filled.
 * Dual-use:
 *
 * <ul>
 *   <li><b>as a component</b> — selected picture framed, click a picture to
 *       choose that operation;</li>
 *   <li><b>as SVG</b> ({@link #svg(boolean)}), the same drawing for web help.</li>
 * </ul>
 */
public final class OverlayOperationsHelp extends JComponent {

    /** Order of the four pictures from left to right. */
    private static final PolygonGeoprocessing.OverlayOperation[] ORDER = {
            PolygonGeoprocessing.OverlayOperation.CLIP,
            PolygonGeoprocessing.OverlayOperation.DIFFERENCE,
            PolygonGeoprocessing.OverlayOperation.INTERSECTION,
            PolygonGeoprocessing.OverlayOperation.UNION };

    // Two overlapping sample polygons, each with a part outside the other.
    private static final Polygon A = new Polygon(
            new int[] {20, 60, 66, 40, 14},
            new int[] {18, 13, 50, 67, 44}, 5);
    private static final Polygon B = new Polygon(
            new int[] {36, 84, 73, 25},
            new int[] {32, 44, 88, 76}, 4);

    /**
     * Each picture gets a CELL-wide column, with GAP between columns; the drawing itself is
     * PICTURE units wide and centred in its column, so four columns give 4 * 152 + 3 * 8 = 632
     * units in total.
     */
    private static final int CELL = 152;
    private static final int PICTURE = 84;
    private static final int GAP = 8;

    /**
     * Read on every paint, so the frame always follows whatever the owner currently holds as the
     * selection.
     */
    private final Supplier<PolygonGeoprocessing.OverlayOperation> selected;
    /**
     * Receives the operation of a clicked picture; the component keeps no selection of its own.
     */
    private final Consumer<PolygonGeoprocessing.OverlayOperation> choose;

    OverlayOperationsHelp(Supplier<PolygonGeoprocessing.OverlayOperation> selected,
                          Consumer<PolygonGeoprocessing.OverlayOperation> choose) {
        this.selected = selected;
        this.choose = choose;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText("Click a picture to choose that operation");
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only the left button chooses; other buttons leave the selection unchanged.
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                // Adding half a gap moves each boundary to the middle of the gap between pictures:
                // with columns 160 apart, x = 155 gives 159 / 160 = 0 and x = 156 gives 160 / 160
                // = 1.
                int index = (e.getX() + GAP / 2) / (CELL + GAP);
                // Clamps to the first or last picture, so a press beyond the four columns still
                // picks a valid operation, e.g. past the right edge when the component is wider
                // than preferred.
                index = Math.max(0, Math.min(ORDER.length - 1, index));
                choose.accept(ORDER[index]);
                repaint(); // selection frame follows immediately
            }
        });
    }

    @Override
    public Dimension getPreferredSize() {
        // 632 wide; the height adds 16 to CELL for the captions, giving 168.
        return new Dimension(ORDER.length * CELL + (ORDER.length - 1) * GAP,
                CELL + 16);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Works on a copy so the hints, colour, stroke and font set here do not leak into the
        // caller's Graphics; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        var background = UIManager.getColor("Panel.background");
        // Picks the lighter accent when the look and feel's panel background is dark; a missing
        // background counts as light.
        boolean dark = background != null && luminance(background) < 0.5;
        Color symbol = dark ? new Color(0x5A, 0xAF, 0xE1) : new Color(0x00, 0x66, 0x99);
        Color text = UIManager.getColor("Label.foreground") != null
                ? UIManager.getColor("Label.foreground") : Color.BLACK;
        for (int i = 0; i < ORDER.length; i++) {
            int x = i * (CELL + GAP);
            boolean isSelected = ORDER[i] == selected.get();
            if (isSelected) { // selection frame
                g.setColor(alpha(symbol, 40));
                // The translucent fill spans the full column height, behind both the picture and
                // the captions.
                g.fill(new RoundRectangle2D.Double(x, 0, CELL, getHeight() - 1, 10, 10));
                g.setColor(symbol);
                g.setStroke(new BasicStroke(1.5f));
                // Inset by half the 1.5 stroke width so the frame stays fully inside the column.
                g.draw(new RoundRectangle2D.Double(x + 0.75, 0.75, CELL - 1.5,
                        getHeight() - 2.5, 10, 10));
            }
            // Picture area: drawn in 96x96 logical coordinates, scaled to PICTURE.
            Graphics2D cell = (Graphics2D) g.create();
            // Centres the picture in the 152-wide column: offset (152 - 84) / 2 = 34, and 6 down
            // from the top; scale 84 / 96 = 0.875 maps the 96-unit logical drawing to 84.
            cell.translate(x + (CELL - PICTURE) / 2.0, 6);
            cell.scale(PICTURE / 96.0, PICTURE / 96.0);
            paintOperation(cell, ORDER[i], symbol);
            // The per-column copy is discarded so its translate and scale do not accumulate into
            // the next column.
            cell.dispose();
            // Captions below
            g.setColor(text);
            // Falls back to the Graphics font when the component has none set.
            var base = getFont() != null ? getFont() : g.getFont();
            g.setFont(base.deriveFont(Font.BOLD));
            // Title baseline at 152 - 46 = 106; the two caption lines follow at 122 and 136 in a
            // font one point smaller.
            centred(g, title(ORDER[i]), x, CELL - 46);
            g.setFont(base.deriveFont(base.getSize2D() - 1f));
            // The component always shows the English captions.
            String[] lines = caption(ORDER[i], false);
            for (int l = 0; l < lines.length; l++) {
                centred(g, lines[l], x, CELL - 30 + l * 14);
            }
        }
        g.dispose();
    }

    // ---- shared drawing (96x96 logical space; fills fixed per operation) ----

    private static Shape[] result(PolygonGeoprocessing.OverlayOperation operation) {
        // Three building blocks are computed on each call: the overlap of A and B, A without B,
        // and B without A.
        Area either = new Area(A);
        either.intersect(new Area(B));             // overlap
        Area aPart = new Area(A); aPart.subtract(new Area(B));
        Area bPart = new Area(B); bPart.subtract(new Area(A));
        return switch (operation) {
            // Clip and intersection share a picture; only their captions differ.
            case CLIP, INTERSECTION -> new Shape[] {either};
            case DIFFERENCE -> new Shape[] {aPart};
            // Union keeps its three pieces as separate shapes instead of adding them into one
            // Area, so each gets its own fill and outline.
            case UNION -> new Shape[] {aPart, either, bPart};
        };
    }

    /** Result-piece fill alphas: overlap darkest for the union's grades. */
    private static int[] fills(PolygonGeoprocessing.OverlayOperation operation) {
        // One alpha per piece, in the same order as result; the union's middle entry 170 belongs
        // to its overlap piece.
        return operation == PolygonGeoprocessing.OverlayOperation.UNION
                ? new int[] {90, 170, 90} : new int[] {150};
    }

    private static void paintOperation(Graphics2D g,
                                       PolygonGeoprocessing.OverlayOperation operation,
                                       Color symbol) {
        // Outline at least 3 units wide, wider when the transform shrinks the drawing.
        float scale = (float) Math.abs(g.getTransform().getScaleX());
        // The source polygons are dashed 5 on, 5 off, so they read as input rather than result.
        BasicStroke faint = new BasicStroke(2.5f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND, 10f, new float[] {5, 5}, 0);
        // In the component the scale is 0.875, so 2.2 / 0.875 ≈ 2.5 and the width stays 3; only
        // scales below about 0.73 make it wider, e.g. 0.5 gives 4.4.
        var outline = new BasicStroke(Math.max(3f, 2.2f / scale),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        // Source polygons (faint, dashed) + labels
        g.setColor(alpha(symbol, 110));
        // Order matters: the dashed sources come first, then the translucent fills over them, then
        // the solid outlines on top.
        g.setStroke(faint);
        g.draw(A); g.draw(B);
        // Label positions are in the 96-unit logical space, and svg uses the same coordinates for
        // its text.
        letter(g, "A", 22, 34, symbol);
        letter(g, "B", 66, 72, symbol);
        // Result pieces
        Shape[] result = result(operation);
        int[] fills = fills(operation);
        for (int i = 0; i < result.length; i++) {
            // Each piece gets its own translucency from the matching fills entry.
            g.setColor(alpha(symbol, fills[i]));
            g.fill(result[i]);
        }
        g.setColor(symbol);
        g.setStroke(outline);
        for (Shape piece : result) {
            g.draw(piece);
        }
    }

    private static void letter(Graphics2D g, String letter, int x, int y, Color color) {
        // Draws on a copy so the font and the opaque colour do not replace the translucent colour
        // and dashed stroke the caller has set.
        Graphics2D t = (Graphics2D) g.create();
        t.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        t.setColor(color);
        t.drawString(letter, x, y);
        t.dispose();
    }

    private static String title(PolygonGeoprocessing.OverlayOperation operation) {
        return switch (operation) {
            case CLIP -> "Clip";
            case INTERSECTION -> "Intersection";
            case DIFFERENCE -> "Difference";
            case UNION -> "Union";
        };
    }

    /** Line 1: what remains · line 2: which attributes it displays. */
    private static String[] caption(PolygonGeoprocessing.OverlayOperation operation, boolean german) {
        // German captions are used only through svg(true); the component always passes false.
        if (german) {
            return switch (operation) {
                case CLIP -> new String[] {"A innerhalb von B", "Attribute von A"};
                case INTERSECTION -> new String[] {"ein St\u00fcck je Paar", "Attribute von A und B"};
                case DIFFERENCE -> new String[] {"A au\u00dferhalb von B", "Attribute von A"};
                case UNION -> new String[] {"Schnitt + Rest von A, B", "St\u00fccke bleiben getrennt"};
            };
        }
        return switch (operation) {
            case CLIP -> new String[] {"A inside B", "A's attributes"};
            case INTERSECTION -> new String[] {"one piece per overlap", "A's + B's attributes"};
            case DIFFERENCE -> new String[] {"A outside B", "A's attributes"};
            case UNION -> new String[] {"overlaps + rest of A and B", "pieces stay separate"};
        };
    }

    // ---- SVG ----

    /** The four pictures as one self-contained SVG block, localized. */
    public static String svg(boolean german) {
        // Same width as the component, 632; the viewBox starts at -10 and is 20 wider, leaving a
        // 10-unit margin on both sides.
        int width = ORDER.length * CELL + (ORDER.length - 1) * GAP;
        // A fixed height of 150, independent of the component's height.
        int height = 150;
        double scale = PICTURE / 96.0;
        StringBuilder svg = new StringBuilder();
        // Colours come from the CSS variables --accent, --text and --muted, so the embedding
        // page's styles decide them.
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"-10 0 ")
                .append(width + 20).append(' ').append(height).append("\" width=\"")
                .append(width + 20)
                .append("\" role=\"img\" aria-label=\"")
                .append(german
                        ? "Clip, Difference, Intersection und Union von Polygon A und B"
                        : "Clip, difference, intersection and union of polygon A and B")
                .append("\" style=\"font-family:inherit\">");
        for (int i = 0; i < ORDER.length; i++) {
            PolygonGeoprocessing.OverlayOperation operation = ORDER[i];
            // Same 34-unit centring as the component, but moved down 4 instead of 6.
            double x = i * (CELL + GAP) + (CELL - PICTURE) / 2.0;
            svg.append("<g transform=\"translate(").append(fmt(x)).append(" 4) scale(")
                    .append(fmt(scale)).append(")\">");
            // source polygons
            svg.append("<g fill=\"none\" stroke=\"var(--accent)\" stroke-opacity=\"0.45\" ")
                    .append("stroke-width=\"2.5\" stroke-dasharray=\"5 5\" stroke-linejoin=\"round\">")
                    .append("<path d=\"").append(path(A)).append("\"/>")
                    .append("<path d=\"").append(path(B)).append("\"/></g>");
            // result pieces
            Shape[] pieces = result(operation);
            int[] fills = fills(operation);
            for (int p = 0; p < pieces.length; p++) {
                // Converts the 0–255 alphas to opacities, e.g. 150 / 255 is written as 0.59 and
                // 170 / 255 as 0.67.
                svg.append("<path d=\"").append(path(pieces[p])).append("\" fill=\"var(--accent)\" ")
                        .append("fill-opacity=\"").append(fmt(fills[p] / 255.0))
                        .append("\" stroke=\"var(--accent)\" stroke-width=\"3\" ")
                        .append("stroke-linejoin=\"round\"/>");
            }
            svg.append("<g fill=\"var(--accent)\" font-size=\"13\" font-weight=\"700\">")
                    .append("<text x=\"22\" y=\"34\">A</text><text x=\"66\" y=\"72\">B</text></g>")
                    .append("</g>");
            // captions (unscaled, SVG user units)
            double centre = i * (CELL + GAP) + CELL / 2.0;
            // Title baseline at 136 - 30 = 106, as in the component; the caption lines below go to
            // 124 and 140.
            svg.append("<text x=\"").append(fmt(centre)).append("\" y=\"").append(136 - 30)
                    .append("\" text-anchor=\"middle\" font-size=\"14\" font-weight=\"600\" ")
                    .append("fill=\"var(--text)\">").append(title(operation)).append("</text>");
            String[] lines = caption(operation, german);
            for (int l = 0; l < lines.length; l++) {
                // Caption lines are escaped because they are inserted as XML text.
                svg.append("<text x=\"").append(fmt(centre)).append("\" y=\"")
                        .append(136 - 12 + l * 16)
                        .append("\" text-anchor=\"middle\" font-size=\"12.5\" fill=\"var(--muted)\">")
                        .append(escape(lines[l])).append("</text>");
            }
        }
        return svg.append("</svg>").toString();
    }

    private static String path(Shape shape) {
        StringBuilder d = new StringBuilder();
        double[] c = new double[6];
        // Flatness 0.25 turns any curves into line segments, so only move, line and close segments
        // arrive; the default branch ignores anything else.
        PathIterator it = shape.getPathIterator(null, 0.25);
        while (!it.isDone()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO -> d.append('M').append(fmt(c[0])).append(' ').append(fmt(c[1]));
                case PathIterator.SEG_LINETO -> d.append('L').append(fmt(c[0])).append(' ').append(fmt(c[1]));
                case PathIterator.SEG_CLOSE -> d.append('Z');
                default -> { }
            }
            it.next();
        }
        return d.toString();
    }

    private static String fmt(double value) {
        String s = String.format(Locale.ROOT, "%.2f", value);
        // Locale.ROOT keeps a dot as the decimal separator; trailing zeros are removed, then a
        // bare dot: 34.0 gives "34.00" and then "34", 0.875 gives "0.88", and 0.5 gives "0.5".
        return s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
    }

    private static String escape(String text) {
        // & is replaced first so the ampersands of the inserted entities are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void centred(Graphics2D g, String line, int cellX, int baseline) {
        FontMetrics metrics = g.getFontMetrics();
        // Integer division centres the text in the column; a line wider than CELL gets a negative
        // offset and extends past both edges.
        g.drawString(line, cellX + (CELL - metrics.stringWidth(line)) / 2, baseline);
    }

    private static Color alpha(Color c, int alpha) {
        // Keeps the RGB of c and replaces its alpha, which must lie within 0–255.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    private static double luminance(Color c) {
        // Weighted sum of the channels, scaled to 0–1: white gives 1.0, while a grey of (60, 63,
        // 65) gives about 0.24, which counts as dark.
        return (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255.0;
    }
}
