/*
 * Builds one standalone HTML page holding an SVG schematic map. Callers pass world-space shapes to
 * line and stop, which turn them into page-space path data through toPage and append SVG groups to
 * three buffers; label appends boxed text at coordinates it uses as given. page then joins the
 * buffers in a fixed order (lines, then stops, then labels), so later layers paint over earlier
 * ones whatever order the calls came in. The data-line, data-lines and data-info attributes
 * written here are what the embedded script reads to show details and dim lines on click. The
 * buffers are never cleared, so each page call includes everything appended so far.
 */
package de.quavario.studio.transit.schematic;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.List;
import java.util.Locale;

/**
 * Collects the schematic map as SVG primitives plus tiny hit-testing
 * metadata, and wraps them into a single self-contained HTML page with pan,
 * zoom and click interaction.
 */
final class SchematicHtml {

    /**
     * Maps world coordinates to page units for every shape path; the SVG viewBox spans 0..width by
     * 0..height in those units.
     */
    private final AffineTransform toPage;
    private final double width;
    private final double height;
    /**
     * One buffer per layer, so draw order depends on the layer and not on the order of calls.
     */
    private final StringBuilder lines = new StringBuilder();
    private final StringBuilder stops = new StringBuilder();
    private final StringBuilder labels = new StringBuilder();

    SchematicHtml(AffineTransform toPage, double width, double height) {
        this.toPage = toPage;
        this.width = width;
        this.height = height;
    }

    /**
     * Skips shapes that yield no path data. The transparent path comes first and is at least 10
     * units wide, giving thin lines a larger click target: widthPx 1 gives a 10-unit hit path, and
     * widthPx 4 gives 12. The visible stroke is drawn over it.
     */
    void line(Shape worldShape, Color colour, double widthPx,
              String lineKey, String info) {
        String d = pathData(worldShape);
        if (d.isEmpty()) {
            return;
        }
        String w = num(widthPx);
        lines.append("<g class=\"line\" data-line=\"").append(esc(lineKey))
                .append("\" data-info=\"").append(esc(info)).append("\">")
                // Invisible, wider hit area, then the visible line.
                .append("<path d=\"").append(d).append("\" stroke=\"transparent\""
                        + " stroke-width=\"").append(num(Math.max(widthPx + 8, 10)))
                .append("\" fill=\"none\"/>")
                .append("<path d=\"").append(d).append("\" stroke=\"")
                .append(hex(colour)).append("\" stroke-width=\"").append(w)
                .append("\" fill=\"none\" stroke-linecap=\"round\""
                        + " stroke-linejoin=\"round\"/></g>\n");
    }

    /**
     * All outlines are written before all fills, so where a stop's shapes overlap, the white fills
     * cover the inner outline strokes and leave one merged outline. The stroke is outlinePx * 2
     * wide because the fill hides its inner half, leaving outlinePx visible outside.
     */
    void stop(List<Shape> worldShapes, double outlinePx, String lineKeys,
              String info) {
        StringBuilder outline = new StringBuilder();
        StringBuilder fill = new StringBuilder();
        for (Shape s : worldShapes) {
            String d = pathData(s);
            outline.append("<path d=\"").append(d).append("\" fill=\"none\""
                    + " stroke=\"#000\" stroke-width=\"").append(num(outlinePx * 2))
                    .append("\"/>");
            fill.append("<path d=\"").append(d).append("\" fill=\"#fff\"/>");
        }
        // The script splits data-lines on single spaces and drops empty parts, so lineKeys is
        // expected as space-separated keys.
        stops.append("<g class=\"stop\" data-lines=\"").append(esc(lineKeys))
                .append("\" data-info=\"").append(esc(info)).append("\">")
                .append(outline).append(fill).append("</g>\n");
    }

    /**
     * The position is taken as page coordinates and is not run through toPage. The label uses
     * class "stop", so clicking it highlights lines like a stop does. The text sits 2 units in
     * from the left, with its baseline 1 + ascent below the box top.
     */
    void label(double x, double y, double w, double h, double ascent,
               double fontPx, String text, String lineKeys, String info) {
        labels.append("<g class=\"stop\" data-lines=\"").append(esc(lineKeys))
                .append("\" data-info=\"").append(esc(info)).append("\">")
                .append("<rect x=\"").append(num(x)).append("\" y=\"").append(num(y))
                .append("\" width=\"").append(num(w)).append("\" height=\"").append(num(h))
                .append("\" fill=\"#fff\" fill-opacity=\"0.75\"/>")
                .append("<text x=\"").append(num(x + 2)).append("\" y=\"")
                .append(num(y + 1 + ascent)).append("\" font-size=\"").append(num(fontPx))
                .append("\">").append(esc(text)).append("</text></g>\n");
    }

    /**
     * The $W and $H placeholders in the script get the same one-decimal values as the viewBox, so
     * the script's fit matches the drawn extent.
     */
    String page(String title) {
        return "<!DOCTYPE html>\n"
                + "<html lang=\"en\"><head><meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + esc(title) + "</title>\n"
                + "<style>\n"
                + "html,body{margin:0;height:100%;background:#fff;font-family:Arial,Helvetica,sans-serif}\n"
                + "svg{display:block;width:100vw;height:100vh;cursor:grab;user-select:none}\n"
                + "text{font-weight:bold;fill:#000}\n"
                + ".line,.stop{cursor:pointer}\n"
                + ".dim{opacity:.18}\n"
                + "#info{position:fixed;top:12px;right:12px;max-width:380px;background:#fff;border:1px solid #888;border-radius:4px;padding:10px 12px;font-size:13px;white-space:pre-line;box-shadow:0 2px 8px rgba(0,0,0,.2);display:none}\n"
                + "#help{position:fixed;left:12px;bottom:10px;font-size:12px;color:#555;background:rgba(255,255,255,.8);padding:2px 6px}\n"
                + "</style></head><body>\n"
                + "<svg id=\"map\" xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 "
                + num(width) + " " + num(height) + "\">\n"
                + "<g id=\"lines\">\n" + lines + "</g>\n"
                + "<g id=\"stops\">\n" + stops + "</g>\n"
                + "<g id=\"labels\">\n" + labels + "</g>\n"
                + "</svg>\n"
                + "<div id=\"info\"></div>\n"
                + "<div id=\"help\">Drag to pan, wheel to zoom, click a line or a stop for details, click elsewhere to reset.</div>\n"
                + "<script>\n"
                + SCRIPT.replace("$W", num(width)).replace("$H", num(height))
                + "</script>\n</body></html>\n";
    }

    String pathData(Shape worldShape) {
        StringBuilder d = new StringBuilder();
        // This overload returns a flattened iterator: curves come back as line segments within
        // 0.25 page units of the true curve, already transformed by toPage.
        PathIterator it = worldShape.getPathIterator(toPage, 0.25);
        double[] c = new double[6];
        while (!it.isDone()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO ->
                        d.append('M').append(num(c[0])).append(' ').append(num(c[1]));
                case PathIterator.SEG_LINETO ->
                        d.append('L').append(num(c[0])).append(' ').append(num(c[1]));
                case PathIterator.SEG_QUADTO ->
                        d.append('Q').append(num(c[0])).append(' ').append(num(c[1]))
                                .append(' ').append(num(c[2])).append(' ').append(num(c[3]));
                case PathIterator.SEG_CUBICTO ->
                        d.append('C').append(num(c[0])).append(' ').append(num(c[1]))
                                .append(' ').append(num(c[2])).append(' ').append(num(c[3]))
                                .append(' ').append(num(c[4])).append(' ').append(num(c[5]));
                case PathIterator.SEG_CLOSE -> d.append('Z');
                default -> {
                }
            }
            it.next();
        }
        return d.toString();
    }

    /**
     * Null becomes an empty string. A newline is encoded as &#10; so multi-line info survives
     * inside an attribute; the script puts it into textContent, and white-space:pre-line turns it
     * back into line breaks.
     */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#39;");
                case '\n' -> b.append("&#10;");
                default -> b.append(ch);
            }
        }
        return b.toString();
    }

    /**
     * Alpha is dropped; Color(255, 128, 0) gives "#ff8000".
     */
    static String hex(Color c) {
        return String.format(Locale.ROOT, "#%02x%02x%02x",
                c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Locale.ROOT keeps the decimal point a dot in every default locale, because a comma would
     * break SVG numbers; 3.14159 gives "3.1".
     */
    static String num(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * fit widens the viewBox to the screen's aspect ratio and centres the map: a 1000×500 map on a
     * square screen gets viewBox [0, -250, 1000, 1000]. A wheel step scales the box by 0.85 (or
     * its inverse) around the cursor point. A drag of more than 3 pixels sets moved, which
     * suppresses the following click. A click shows the nearest data-info ancestor's text and dims
     * every line whose key is not in the clicked element's set. A click on empty space hides the
     * info box and clears the dimming.
     */
    private static final String SCRIPT = """
            const svg = document.getElementById('map'), info = document.getElementById('info');
            let vb = [0, 0, $W, $H];
            function fit() {
              const r = svg.getBoundingClientRect(), a = r.height / r.width, w = $W, h = $H;
              if (h / w > a) { const nw = h / a; vb = [(w - nw) / 2, 0, nw, h]; } else { const nh = w * a; vb = [0, (h - nh) / 2, w, nh]; }
              svg.setAttribute('viewBox', vb.join(' '));
            }
            fit(); window.addEventListener('resize', fit);
            function set() { svg.setAttribute('viewBox', vb.join(' ')); }
            svg.addEventListener('wheel', e => {
              e.preventDefault();
              const r = svg.getBoundingClientRect(), k = e.deltaY < 0 ? 0.85 : 1 / 0.85;
              const mx = vb[0] + (e.clientX - r.left) / r.width * vb[2], my = vb[1] + (e.clientY - r.top) / r.height * vb[3];
              vb = [mx - (mx - vb[0]) * k, my - (my - vb[1]) * k, vb[2] * k, vb[3] * k]; set();
            }, { passive: false });
            let drag = null, moved = false;
            svg.addEventListener('mousedown', e => { drag = [e.clientX, e.clientY, vb[0], vb[1]]; moved = false; svg.style.cursor = 'grabbing'; });
            window.addEventListener('mousemove', e => {
              if (!drag) return;
              const r = svg.getBoundingClientRect();
              if (Math.abs(e.clientX - drag[0]) + Math.abs(e.clientY - drag[1]) > 3) moved = true;
              vb[0] = drag[2] - (e.clientX - drag[0]) / r.width * vb[2];
              vb[1] = drag[3] - (e.clientY - drag[1]) / r.height * vb[3]; set();
            });
            window.addEventListener('mouseup', () => { drag = null; svg.style.cursor = 'grab'; });
            function highlight(keys) {
              document.querySelectorAll('.line').forEach(l => l.classList.toggle('dim', keys !== null && !keys.has(l.dataset.line)));
            }
            svg.addEventListener('click', e => {
              if (moved) return;
              const t = e.target.closest('[data-info]');
              if (!t) { info.style.display = 'none'; highlight(null); return; }
              info.textContent = t.dataset.info; info.style.display = 'block';
              if (t.classList.contains('line')) highlight(new Set([t.dataset.line]));
              else highlight(new Set((t.dataset.lines || '').split(' ').filter(s => s)));
            });
            """;
}
