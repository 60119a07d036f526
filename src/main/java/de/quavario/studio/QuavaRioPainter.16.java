package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerPolygon;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class QuavaRioPainter {
    private final QuavaRioPanel panel;

    // ======================================================================
    // PAINTING METHODS
    // ======================================================================

    // --- HIGHLIGHT BEI DER ERSTELLUNG EINER OEV-ROUTE -------
    private void paintTransitRouteConstructionOverlay(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        if (panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE ||
                panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS) {
            List<Id<Link>> currentRouteLinks = panel.getCurrentRouteLinkIds();
            if (currentRouteLinks == null || currentRouteLinks.isEmpty()) return;
            g2d.setColor(Color.GREEN);
            // Dividing by the view scale keeps the stroke at a constant on-screen width whatever
            // the zoom; at scale 2 and link width 3 the stroke is 3 world units and shows as 6
            // pixels. The factor 2 makes the route twice as wide as a normal link so it stays
            // visible on top of it.
            float strokeWidth = (float) (panel.getLinkStrokeWidth() * 2 / panel.getViewState().getScale());
            g2d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Network network = panel.getNetwork();
            // The offset is 1.3 times the normal link offset, so the route highlight sits beside
            // the link it traces rather than covering it.
            final double effectiveOffset = panel.getLinkOffset() * 1.3;
            for (Id<Link> linkId : currentRouteLinks) {
                Link link = network.getLinks().get(linkId);
                // Route link ids that no longer exist in the network are skipped silently.
                if (link != null) {
	                MStudioCoord from = getDisplayCoord.apply(link.getFromNode().getCoord());
					MStudioCoord to = getDisplayCoord.apply(link.getToNode().getCoord());
					double offX = 0, offY = 0;
					// Near-zero offsets skip the normal computation entirely and draw the link on
					// its centre line.
					if (Math.abs(effectiveOffset) > 1.0E-9) {
					double dx = to.getX() - from.getX();
					double dy = to.getY() - from.getY();
					double length = Math.sqrt(dx * dx + dy * dy);
					// Zero-length links have no direction, so they are drawn without offset
					// instead of dividing by zero.
					if (length > 1.0E-6) {
						// (-dy, dx)/length is the unit normal to the link direction, so every link
						// is shifted sideways by the same distance. A link from (0,0) to (10,0)
						// with offset 2 is drawn from (0,2) to (10,2).
						offX = -dy / length * effectiveOffset;
						offY = dx / length * effectiveOffset;
						}
					}
	                g2d.draw(new Line2D.Double(
	                	from.getX() + offX, 
	                	from.getY() + offY, 
	                	to.getX() + offX, 
	                	to.getY() + offY));
                }
            }
        }
    }

    /**
     * Zeichnet alle sichtbaren Annotationen (inkl. laufender Polygon-Zeichnung).
     */
    private void paintAnnotations(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        if (!panel.getDrawAnnotations()) return;
        AnnotationManager am = panel.getAnnotationManager();
        // Nichts zeichnen, wenn weder Daten noch eine laufende Zeichnung vorliegen.
        if (!am.hasData() && am.getCurrentDrawing() == null) return;
        for (AnnotationManager.Annotation a : am.getAnnotations()) {
            drawAnnotation(g2d, a, getDisplayCoord);
        }
        if (am.getCurrentDrawing() != null) {
            drawAnnotation(g2d, am.getCurrentDrawing(), getDisplayCoord);
        }
    }

    /**
     * Renders the DRT service areas: the styled finished polygons (with selection highlight,
     * vertex handles and labels) and the polygon currently being drawn (blue outline, rubber
     * band to the cursor, red vertex handles; the first one turns green once the polygon can
     * be closed).
     */
    private void paintDrtArea(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                              DrtAreaManager drtMgr) {
        if (drtMgr == null || !drtMgr.isVisible()) return;

        float inverseScale = 1.0f / (float) panel.getViewState().getScale();
        float strokeWidth = 2.0f * inverseScale;
        double vertexSize = 8.0 / panel.getViewState().getScale();

        Set<DrtAreaManager.DrtPolygon> selectedPolygons = panel.getSelectionModel().getSelectedDrtAreas();
        QuavaRioPanel.Mode mode = panel.getCurrentMode();
        // Vertex handles appear only in the DRT edit modes, and only for the panel's own manager.
        // Any other manager passed in is drawn without handles.
        boolean showVertices = (mode == QuavaRioPanel.Mode.ADD_DRT_AREA
            || mode == QuavaRioPanel.Mode.ADJUST_DRT_AREA)
            && drtMgr == panel.getDrtAreaManager();

        if (drtMgr.hasPolygons()) {
            StylerPolygon styler = drtMgr.getStyler();
            // The cache is invalidated on every repaint, so rule lookups always reflect the
            // current style settings and feature data.
            styler.invalidateCache();
            List<PolygonLayerManager.PolygonFeature> features = drtMgr.getStyleFeatures();
            Composite originalComposite = g2d.getComposite();

            List<DrtAreaManager.DrtPolygon> polygons = drtMgr.getPolygons();
            for (int p = 0; p < polygons.size(); p++) {
                DrtAreaManager.DrtPolygon poly = polygons.get(p);
                List<DrtAreaManager.Vertex> vertices = poly.getVertices();
                // Polygons without vertices are skipped before their style rule is looked up.
                if (vertices.isEmpty()) continue;

                // features.get(p) assumes the style features are index-aligned with getPolygons();
                // both lists must have the same order and length.
                StyleRule rule = styler.getRuleForPolygon(features.get(p), panel);
                // Only an explicit FALSE hides the polygon; a null visibility counts as visible.
                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                GeneralPath path = new GeneralPath();
                for (int i = 0; i < vertices.size(); i++) {
                    MStudioCoord displayCoord = getDisplayCoord.apply(vertices.get(i).coord);
                    if (i == 0) path.moveTo(displayCoord.getX(), displayCoord.getY());
                    else path.lineTo(displayCoord.getX(), displayCoord.getY());
                }
                path.closePath();

                if (rule.getColor() != null) {
                    // The manager's opacity applies only to the fill. The original composite is
                    // restored right after, so outlines, highlights and labels stay opaque.
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, drtMgr.getOpacity()));
                    g2d.setColor(rule.getColor());
                    g2d.fill(path);
                    g2d.setComposite(originalComposite);
                }

                // An outline is drawn only when the rule has both a stroke colour and a positive
                // width.
                if (rule.getStrokeColor() != null && rule.getStrokeWidth() > 0) {
                    g2d.setColor(rule.getStrokeColor());
                    g2d.setStroke(new BasicStroke((float) (rule.getStrokeWidth() * inverseScale)));
                    g2d.draw(path);
                }

                // The selection highlight is drawn after fill and outline so it lies on top of
                // them.
                if (selectedPolygons.contains(poly)) {
                    g2d.setColor(new Color(255, 255, 0, 180));
                    float highlightStrokeWidth = 4.0f * inverseScale;
                    g2d.setStroke(new BasicStroke(highlightStrokeWidth));
                    g2d.draw(path);
                }

                if (showVertices) {
                    g2d.setColor(Color.RED);
                    for (DrtAreaManager.Vertex v : vertices) {
                        MStudioCoord displayCoord = getDisplayCoord.apply(v.coord);
                        g2d.fill(new Ellipse2D.Double(
                            displayCoord.getX() - vertexSize / 2, displayCoord.getY() - vertexSize / 2,
                            vertexSize, vertexSize));
                    }
                }

                if (Boolean.TRUE.equals(rule.getShowLabel()) && poly.getJtsPolygon() != null) {
                    Rectangle2D bounds = path.getBounds2D();
                    // The JTS interior point always lies inside the polygon, unlike a centroid, so
                    // the label stays inside concave areas.
                    Point interiorPt = poly.getJtsPolygon().getInteriorPoint();
                    MStudioCoord displayPt = getDisplayCoord.apply(new MStudioCoord(interiorPt.getX(), interiorPt.getY()));
                    // The label size is the smaller side of the on-screen bounding box, so labels
                    // shrink with narrow polygons.
                    float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
                    drawLabel(g2d, rule, features.get(p), new Point2D.Double(displayPt.getX(), displayPt.getY()), 0, size);
                }
            }
            // Labels collected during the loop are drawn together once all polygons are painted,
            // which keeps them above every fill.
            flushLabels();
        }

        // Live drawing preview: the polygon currently being drawn, with a rubber band to the cursor.
        List<DrtAreaManager.Vertex> currentVertices = drtMgr.getCurrentVertices();
        if (currentVertices.isEmpty()) return;
        g2d.setStroke(new BasicStroke(strokeWidth));

        GeneralPath path = new GeneralPath();
        MStudioCoord lastPoint = null;
        for (int i = 0; i < currentVertices.size(); i++) {
            MStudioCoord displayCoord = getDisplayCoord.apply(currentVertices.get(i).coord);
            if (i == 0) path.moveTo(displayCoord.getX(), displayCoord.getY());
            else path.lineTo(displayCoord.getX(), displayCoord.getY());
            lastPoint = displayCoord;
        }
        g2d.setColor(new Color(0, 100, 255));
        g2d.draw(path);

        if (lastPoint != null && panel.getMouseWorldCoords() != null) {
            g2d.setColor(new Color(0, 100, 255, 150));
            Point2D mouse = panel.getMouseWorldCoords();
            // The mouse position is used as-is, without getDisplayCoord, so the rubber band
            // assumes the mouse coordinates are already in the drawing space.
            g2d.draw(new Line2D.Double(lastPoint.getX(), lastPoint.getY(), mouse.getX(), mouse.getY()));
        }

        for (DrtAreaManager.Vertex v : currentVertices) {
            MStudioCoord displayCoord = getDisplayCoord.apply(v.coord);
            // The first vertex turns green once three or more vertices exist, marking the point
            // that closes the polygon.
            if (v == currentVertices.get(0) && currentVertices.size() >= 3) {
                g2d.setColor(Color.GREEN);
            } else {
                g2d.setColor(Color.RED);
            }
            g2d.fill(new Ellipse2D.Double(
                displayCoord.getX() - vertexSize / 2, displayCoord.getY() - vertexSize / 2,
                vertexSize, vertexSize));
        }
    }
    // --- POLYGON EDIT (ADD_POLYGON / ADJUST_POLYGON) ----------------------

    /**
     * Zeichnet die Polygon-Layer-Overlays: Stützpunkte der sichtbaren Features im
     * ADJUST_POLYGON-Modus, das aktuelle Snap-Ziel und das gerade neu gezeichnete
     * Polygon inkl. Gummiband im ADD_POLYGON-Modus.
     */
    private void paintPolygonEditOverlay(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        QuavaRioPanel.Mode mode = panel.getCurrentMode();
        boolean drawing = mode == QuavaRioPanel.Mode.ADD_POLYGON;
        boolean adjusting = mode == QuavaRioPanel.Mode.ADJUST_POLYGON;
        if (!drawing && !adjusting) return;
        PolygonLayerManager mgr = panel.getPolygonManager();
        if (mgr == null) return;

        float strokeWidth = 2.0f / (float) panel.getViewState().getScale();
        double vertexSize = 8.0 / panel.getViewState().getScale();
        Color editColor = new Color(140, 0, 190);

        // Stützpunkte im Adjust-Modus. Liegen mehr als maxFeaturesWithHandles Features im
        // Sichtbereich, werden nur die Stützpunkte der selektierten Features gezeichnet.
        PolygonLayerManager.PolygonLayer editable = mgr.getEditableLayer();
        if (adjusting && editable != null) {
            // A null query envelope means no view bounds are available, so all features of the
            // editable layer are used.
            Envelope queryEnv = getQueryEnvelopeInNativeCRS();
            Set<PolygonLayerManager.PolygonFeature> selected = panel.getSelectionModel().getSelectedPolygons();
            List<PolygonLayerManager.PolygonFeature> inView = queryEnv == null
                ? editable.features
                : editable.spatialIndex.query(queryEnv);
            // Above 300 features in view, handles are drawn only for selected features. This
            // bounds the cost of drawing every vertex.
            int maxFeaturesWithHandles = 300;
            List<PolygonLayerManager.PolygonFeature> toDraw;
            if (inView.size() <= maxFeaturesWithHandles) {
                toDraw = inView;
            } else {
                toDraw = new ArrayList<>();
                for (PolygonLayerManager.PolygonFeature feature : inView) {
                    if (selected.contains(feature)) {
                        toDraw.add(feature);
                    }
                }
            }
            for (PolygonLayerManager.PolygonFeature feature : toDraw) {
                Geometry geom = feature.getGeometry();
                if (geom == null) continue;
                boolean isSelected = selected.contains(feature);
                g2d.setColor(isSelected ? Color.RED : editColor);
                // Selected features get red handles that are 25% larger, e.g. 10 units instead of
                // 8 at scale 1.
                double size = isSelected ? vertexSize * 1.25 : vertexSize;
                for (int n = 0; n < geom.getNumGeometries(); n++) {
                    Geometry sub = geom.getGeometryN(n);
                    // Only polygon parts of multi-geometries get handles; other geometry types are
                    // ignored.
                    if (sub instanceof Polygon poly) {
                        drawRingHandles(g2d, poly.getExteriorRing(), getDisplayCoord, size);
                        for (int i = 0; i < poly.getNumInteriorRing(); i++) {
                            drawRingHandles(g2d, poly.getInteriorRingN(i), getDisplayCoord, size);
                        }
                    }
                }
            }
        }

        // Aktuelles Snap-Ziel als grüner Ring.
        MStudioCoord snapTarget = panel.getPolygonSnapTarget();
        if (snapTarget != null) {
            MStudioCoord display = getDisplayCoord.apply(snapTarget);
            double ringSize = vertexSize * 2.0;
            g2d.setColor(new Color(0, 170, 0));
            g2d.setStroke(new BasicStroke(2.0f / (float) panel.getViewState().getScale()));
            g2d.draw(new Ellipse2D.Double(
                display.getX() - ringSize / 2, display.getY() - ringSize / 2, ringSize, ringSize));
        }

        // The snap ring is also shown while adjusting, but the in-progress polygon exists only in
        // ADD_POLYGON mode.
        if (!drawing) return;

        // Aktuelles Polygon im Bau: Linie durch die gesetzten Stützpunkte + Gummiband.
        List<MStudioCoord> vertices = mgr.getCurrentVertices();
        if (vertices.isEmpty()) return;
        g2d.setStroke(new BasicStroke(strokeWidth));

        GeneralPath path = new GeneralPath();
        MStudioCoord lastPoint = null;
        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord displayCoord = getDisplayCoord.apply(vertices.get(i));
            if (i == 0) path.moveTo(displayCoord.getX(), displayCoord.getY());
            else path.lineTo(displayCoord.getX(), displayCoord.getY());
            lastPoint = displayCoord;
        }
        g2d.setColor(editColor);
        g2d.draw(path);

        if (lastPoint != null && panel.getMouseWorldCoords() != null) {
            g2d.setColor(new Color(140, 0, 190, 150));
            Point2D mouse = panel.getMouseWorldCoords();
            g2d.draw(new Line2D.Double(lastPoint.getX(), lastPoint.getY(), mouse.getX(), mouse.getY()));
        }

        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord displayCoord = getDisplayCoord.apply(vertices.get(i));
            // Wie bei DRT-Areas: der erste Stützpunkt wird grün, sobald ein schließbares
            // Polygon (≥ 3 Vertices) entsteht.
            g2d.setColor(i == 0 && vertices.size() >= 3 ? Color.GREEN : editColor);
            g2d.fill(new Ellipse2D.Double(
                displayCoord.getX() - vertexSize / 2, displayCoord.getY() - vertexSize / 2,
                vertexSize, vertexSize));
        }
    }

    /** Zeichnet die Stützpunkte eines Rings als kleine Quadrate (ADJUST_POLYGON). */
    private void drawRingHandles(Graphics2D g2d, LineString ring, Function<MStudioCoord, MStudioCoord> getDisplayCoord, double size) {
        Coordinate[] coords = ring.getCoordinates();
        // A closed JTS ring repeats its first coordinate at the end, so the last point is dropped
        // to avoid a double handle. A single coordinate is kept.
        int count = coords.length > 1 ? coords.length - 1 : coords.length; // ggf. doppelter Schlusspunkt
        for (int i = 0; i < count; i++) {
            MStudioCoord display = getDisplayCoord.apply(new MStudioCoord(coords[i].x, coords[i].y));
            g2d.fill(new Rectangle2D.Double(display.getX() - size / 2, display.getY() - size / 2, size, size));
        }
    }

    /** Draws the population modifier area: vertices during drawing, polygon when complete. */
    private void paintPopModifierArea(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        List<MStudioCoord> vertices = panel.getPopModifierVertices();
        Polygon finalized = panel.getPopModifierPolygon();
        float strokeWidth = 2.0f / (float) panel.getViewState().getScale();
        double vertexSize = 8.0 / panel.getViewState().getScale();

        // Once a polygon is finalized, it takes precedence and the in-progress vertex list is
        // ignored.
        if (finalized != null) {
            // Finalized polygon: filled + outlined
            Coordinate[] coords = finalized.getExteriorRing().getCoordinates();
            GeneralPath path = new GeneralPath();
            for (int i = 0; i < coords.length; i++) {
                MStudioCoord dc = getDisplayCoord.apply(new MStudioCoord(coords[i].x, coords[i].y));
                if (i == 0) path.moveTo(dc.getX(), dc.getY());
                else path.lineTo(dc.getX(), dc.getY());
            }
            path.closePath();
            g2d.setColor(new Color(255, 140, 0, 60));
            g2d.fill(path);
            g2d.setColor(new Color(255, 140, 0));
            g2d.setStroke(new BasicStroke(strokeWidth));
            g2d.draw(path);

            // Draw vertices
            for (Coordinate c : coords) {
                MStudioCoord dc = getDisplayCoord.apply(new MStudioCoord(c.x, c.y));
                g2d.setColor(new Color(200, 80, 0));
                g2d.fill(new Ellipse2D.Double(dc.getX() - vertexSize / 2, dc.getY() - vertexSize / 2, vertexSize, vertexSize));
            }
            return;
        }

        // In-progress drawing
        if (vertices.isEmpty()) return;
        g2d.setStroke(new BasicStroke(strokeWidth));

        GeneralPath path = new GeneralPath();
        MStudioCoord lastPoint = null;
        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord dc = getDisplayCoord.apply(vertices.get(i));
            if (i == 0) path.moveTo(dc.getX(), dc.getY());
            else path.lineTo(dc.getX(), dc.getY());
            lastPoint = dc;
        }

        g2d.setColor(new Color(255, 140, 0));
        g2d.draw(path);

        if (lastPoint != null && panel.getMouseWorldCoords() != null) {
            g2d.setColor(new Color(255, 140, 0, 150));
            Point2D mouse = panel.getMouseWorldCoords();
            g2d.draw(new Line2D.Double(lastPoint.getX(), lastPoint.getY(), mouse.getX(), mouse.getY()));
        }

        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord dc = getDisplayCoord.apply(vertices.get(i));
            // Highlight the first vertex when the polygon is closable (>= 3 vertices)
            g2d.setColor(i == 0 && vertices.size() >= 3 ? Color.GREEN : new Color(200, 80, 0));
            g2d.fill(new Ellipse2D.Double(dc.getX() - vertexSize / 2, dc.getY() - vertexSize / 2, vertexSize, vertexSize));
        }
    }

    /**
     * Draws the polygon-select area: a light fill, a dashed outline, a rubber band to the
     * cursor and vertex handles while the user draws.
     */
    private void paintPolygonSelectArea(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        List<MStudioCoord> vertices = panel.getPolygonSelectVertices();
        if (vertices.isEmpty()) return;

        float strokeWidth = 2.0f / (float) panel.getViewState().getScale();
        double vertexSize = 10.0 / panel.getViewState().getScale();

        // Build the path through the vertices
        GeneralPath path = new GeneralPath();
        MStudioCoord lastPoint = null;
        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord dc = getDisplayCoord.apply(vertices.get(i));
            if (i == 0) path.moveTo(dc.getX(), dc.getY());
            else path.lineTo(dc.getX(), dc.getY());
            lastPoint = dc;
        }

        // With two or more vertices and a known cursor, the fill preview closes through the
        // cursor, so a triangle already shows while placing the third point.
        if (vertices.size() >= 2 && panel.getMouseWorldCoords() != null) {
            // Filled preview of the polygon-in-progress (light blue)
            GeneralPath fillPath = (GeneralPath) path.clone();
            Point2D mouse = panel.getMouseWorldCoords();
            fillPath.lineTo(mouse.getX(), mouse.getY());
            fillPath.closePath();
            g2d.setColor(new Color(0, 120, 255, 30));
            g2d.fill(fillPath);
        } else if (vertices.size() >= 3) {
            // No cursor position: fill the closed polygon
            GeneralPath fillPath = (GeneralPath) path.clone();
            fillPath.closePath();
            g2d.setColor(new Color(0, 120, 255, 30));
            g2d.fill(fillPath);
        }

        // Dashed outline for drawing phase
        float dashLength = 6.0f / (float) panel.getViewState().getScale();
        g2d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_ROUND, 1.0f, new float[]{dashLength, dashLength}, 0));
        g2d.setColor(new Color(0, 120, 255, 220));
        g2d.draw(path);

        // Rubber-band to cursor
        if (lastPoint != null && panel.getMouseWorldCoords() != null) {
            float rubberDashLength = 4.0f / (float) panel.getViewState().getScale();
            g2d.setStroke(new BasicStroke(strokeWidth * 0.8f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_ROUND, 1.0f, new float[]{rubberDashLength, rubberDashLength}, 0));
            g2d.setColor(new Color(0, 120, 255, 140));
            Point2D mouse = panel.getMouseWorldCoords();
            g2d.draw(new Line2D.Double(lastPoint.getX(), lastPoint.getY(), mouse.getX(), mouse.getY()));
        }

        // Vertex handles: filled circle with white center
        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord dc = getDisplayCoord.apply(vertices.get(i));
            double x = dc.getX();
            double y = dc.getY();

            double outerRadius = vertexSize;
            // The inner circle is half the outer one, leaving a coloured ring around a white
            // centre. At scale 1 this is a 10-unit disc with a 5-unit white core.
            double innerRadius = vertexSize * 0.5;

            // Color code the first vertex green when the ring is closable
            if (i == 0 && vertices.size() >= 3) {
                g2d.setColor(new Color(46, 204, 113));
            } else {
                g2d.setColor(new Color(0, 120, 255));
            }
            g2d.fill(new Ellipse2D.Double(
                x - outerRadius / 2, y - outerRadius / 2, outerRadius, outerRadius));

            g2d.setColor(Color.WHITE);
            g2d.fill(new Ellipse2D.Double(
                x - innerRadius / 2, y - innerRadius / 2, innerRadius, innerRadius));
        }
    }

}
