package de.quavario.studio;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerDrtLeg;
import de.quavario.studio.style.StylerDrtZone;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;

public class QuavaRioPainter {
    private final QuavaRioPanel panel;

    private static final class RowCache {
        BufferedImage image   = null;
        double lastViewX      = 0;
        double lastViewY      = 0;
        double lastViewScale  = 0;
        int lastWidth         = 0;
        int lastHeight        = 0;
        long lastTimeBin      = -1;
        int lastSelectionHash = 0;
        boolean forceRedraw   = false;
        LayerDrawList drawList = null;
        float lastUnit        = Float.NaN;
        final SizeStep sizeStep = new SizeStep();
    }

    private final Map<String, RowCache> drtZoneCaches = new HashMap<>();
    private final Map<String, RowCache> drtRawCaches  = new HashMap<>();
    private RenderInterruption interruption;

    /**
     * Draws the visible DRT legs with directional arrows into a padded off-screen
     * cache image and blits that image to the view.
     */
    private void paintDrtLegs(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, DrtDataRegistry.DrtMode drtLayer) {
        if (drtLayer == null || !drtLayer.isVisible(DrtDataRegistry.DrtLayerKind.LEGS)) { return; }

        RowCache cache = cacheFor(drtRawCaches, drtLayer.getLayerId());

        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s  = viewState.getScale();

        int w = panel.getWidth();
        int h = panel.getHeight();
        Set<DrtLegsLayerManager.DrtLeg> selectedLegs = panel.getSelectionModel().getSelectedDrtLegs();
        int currentSelectHash = selectedLegs.hashCode();
        long currentBin = drtTimeBin(drtLayer);

        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // Ratio of the device transform scale to the view scale, rounded to two decimals, giving
        // the output pixel density (for example 2.0 on a doubled display). Values below 1 or NaN
        // fall back to 1 so the buffer is never drawn below one pixel per logical pixel.
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) { devScale = 1.0; }

        // The buffer extends 400 logical pixels beyond each edge of the panel so small pans can
        // reuse it; the rebuild triggers 50 pixels before that margin is used up.
        int padding = 400;
        double paddingThreshold = padding - 50;

        // Pan distance is measured in screen pixels: world offset since the last build times the
        // current scale.
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        // Reuse the cached image only while zoom and pan stay within its padded coverage.
        double scaleRatio = cache.lastViewScale > 0.0 ? s / cache.lastViewScale : 1.0;
        boolean cacheValid = cache.image != null
                && scaleRatio > 0.5 && scaleRatio < 2.0
                && !scaleDiffers(cache.lastViewScale, s)
                && distMovedX < paddingThreshold && distMovedY < paddingThreshold
                && w == cache.lastWidth && h == cache.lastHeight
                && currentSelectHash == cache.lastSelectionHash
                && currentBin == cache.lastTimeBin
                && !cache.forceRedraw;
        // While caches are frozen, any existing image is reused regardless of view, size,
        // selection or time changes; only a missing image forces a build.
        if (shouldFreezeCaches() && cache.image != null) { cacheValid = true; }

        if (!cacheValid) {
            // Buffer size in device pixels, for example an 800x600 panel at devScale 2 gives
            // (800+800)*2 by (600+800)*2 = 3200x2800.
            int reqW = (int) Math.ceil((w + 2.0 * padding) * devScale);
            int reqH = (int) Math.ceil((h + 2.0 * padding) * devScale);
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
            Graphics2D g2dCache = target.createGraphics();
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Maps world coordinates to buffer pixels: device scaling, then the buffer centre as
            // origin, then view scale with y flipped, then the view centre (cx, cy) at the origin.
            // The image-to-world transform used for the blit depends on this centring.
            AffineTransform bufferTx = new AffineTransform();
            bufferTx.scale(devScale, devScale);
            bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
            bufferTx.scale(s, -s);
            bufferTx.translate(-cx, -cy);

            boolean completed = rebuild(cache.image, () -> {
                g2dCache.setTransform(bufferTx);

                // The 400-pixel padding converted to world units so the spatial query covers the
                // whole buffer, not only the visible screen.
                double worldPadding = padding / s;
                Envelope screenEnv = getQueryEnvelopeInNativeCRS();
                Envelope queryEnv = null;
                if (screenEnv != null) {
                    queryEnv = new Envelope(
                            screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding,
                            screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding
                    );
                }

                float widthScale = drtLayer.getLegWidthScale();
                float inverseScale = (float) (1.0 / s);
                Line2D.Double sharedLine = new Line2D.Double();
                Map<Float, BasicStroke> strokeCache = new HashMap<>();

                DrtLegsLayerManager mgr = drtLayer.getLegs();
                StylerDrtLeg styler = drtLayer.getLegStyler();

                List<DrtLegsLayerManager.DrtLeg> visibleLegs;
                // Time-linked layers draw the filtered leg list without a spatial query; otherwise
                // legs come from the spatial index, and with no query envelope nothing is drawn.
                if (mgr.isTimeLinked()) {
                    visibleLegs = mgr.getFilteredLegs();
                } else {
                    if (queryEnv != null) { visibleLegs = mgr.getLegSpatialIndex().query(queryEnv); }
                    else { visibleLegs = new ArrayList<>(); }
                }

                for (DrtLegsLayerManager.DrtLeg leg : visibleLegs) {
                    // Lets a long rebuild be abandoned between legs; the stale cache then stays in
                    // place.
                    interruption.checkpoint();
                    MStudioCoord start = getDisplayCoord.apply(leg.start());
                    MStudioCoord end = getDisplayCoord.apply(leg.end());
                    if (start == null || end == null) { continue; }

                    boolean isSelected = selectedLegs.contains(leg);
                    StyleRule rule = styler.getRuleForLeg(leg, panel);
                    if (Boolean.FALSE.equals(rule.getVisible())) { continue; }
                    Double width = rule.getWidth();
                    // A non-positive style width hides the leg; a missing width defaults to 1.
                    if (width != null && width <= 0.0) { continue; }
                    float strokeWidth = width != null ? width.floatValue() : 1.0f;
                    // Dividing by the view scale keeps the width constant in screen pixels,
                    // because the buffer transform multiplies by the scale again.
                    strokeWidth = strokeWidth * widthScale * inverseScale;

                    double dx = end.getX() - start.getX();
                    double dy = end.getY() - start.getY();
                    double length = Math.sqrt(dx*dx + dy*dy);
                    double angle = Math.atan2(dy, dx);

                    // The selection highlight is drawn first, wider and yellow, so the normal leg
                    // stroke is painted on top of it.
                    if (isSelected) {
                        g2dCache.setColor(Color.YELLOW);
                        float highlightWidth = strokeWidth * 2.5f;
                        double highlightArrowSize = highlightWidth * 2.5;
                        BasicStroke cachedHighlightStroke = strokeCache.computeIfAbsent(highlightWidth, sw -> new BasicStroke(sw));
                        g2dCache.setStroke(cachedHighlightStroke);
                        // The line is shortened by the arrow length so it ends at the base of the
                        // arrow head; a leg shorter than the arrow is drawn as a bare line with no
                        // head. Example: length 10 with arrow 2.5 gives ratio 0.75.
                        if (length > highlightArrowSize) {
                            double ratio = (length - highlightArrowSize) / length;
                            double hEndX = start.getX() + dx * ratio; double hEndY = start.getY() + dy * ratio;
                            sharedLine.setLine(start.getX(), start.getY(), hEndX, hEndY);
                            g2dCache.draw(sharedLine);
                            drawArrowHead(g2dCache, end.getX(), end.getY(), angle, highlightArrowSize);
                        } else {
                            sharedLine.setLine(start.getX(), start.getY(), end.getX(), end.getY());
                            g2dCache.draw(sharedLine);
                        }
                    }

                    g2dCache.setColor(rule.getColor());
                    // Strokes are shared per width within one rebuild, since many legs use the
                    // same width.
                    BasicStroke cachedStroke = strokeCache.computeIfAbsent(strokeWidth, sw -> new BasicStroke(sw));
                    g2dCache.setStroke(cachedStroke);
                    double arrowSize = strokeWidth * 2.5;
                    if (length > arrowSize) {
                        double ratio = (length - arrowSize) / length;
                        double lEndX = start.getX() + dx * ratio; double lEndY = start.getY() + dy * ratio;
                        sharedLine.setLine(start.getX(), start.getY(), lEndX, lEndY);
                        g2dCache.draw(sharedLine);
                        drawArrowHead(g2dCache, end.getX(), end.getY(), angle, arrowSize);
                    } else {
                        sharedLine.setLine(start.getX(), start.getY(), end.getX(), end.getY());
                        g2dCache.draw(sharedLine);
                    }

                    Point2D.Double center = new Point2D.Double((start.getX() + end.getX()) / 2.0, (start.getY() + end.getY()) / 2.0);
                    double labelAngle = Math.atan2(end.getY() - start.getY(), end.getX() - start.getX());
                    drawLabel(g2dCache, rule, leg, center, labelAngle, strokeWidth * 10.0f);
                }

                // Labels collected during the loop are emitted after all legs, so they end up
                // above the lines.
                flushLabels();
            });
            g2dCache.dispose();

            // Cache fields are updated only when the rebuild ran to the end; after an interrupted
            // rebuild the old image and its view remain, and the next paint compares against that
            // older view and tries again.
            if (completed) {
                cache.image = swapIn(cache.image, target);
                cache.lastViewX = cx; cache.lastViewY = cy; cache.lastViewScale = s;
                cache.lastWidth = w; cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectHash; cache.lastTimeBin = currentBin;
                cache.forceRedraw = false;
            }
        }

        // The blit uses the view stored with the cached image, not the current one, so a reused
        // image stays anchored in world space while the view pans within the padding. Image pixel
        // (W/2, H/2) maps to world (lastViewX, lastViewY), and the y axis is flipped back because
        // the buffer was drawn with a negative y scale.
        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        // One image pixel covers 1 / (scale * devScale) world units; at scale 2 and devScale 2
        // that is 0.25 world units per pixel.
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        AffineTransform originalTransform = g2d.getTransform();
        g2d.drawImage(cache.image, imageToWorld, null);
        g2d.setTransform(originalTransform);
    }

    /**
     * Draws the DRT zones into a padded off-screen cache image: each zone is filled
     * with its style color, outlined and optionally labelled; the image is then
     * blitted to the view.
     */
    private void paintDrtZones(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, DrtDataRegistry.DrtMode drtLayer) {
        if (drtLayer == null || !drtLayer.isVisible(DrtDataRegistry.DrtLayerKind.ZONES)) { return; }

        RowCache cache = cacheFor(drtZoneCaches, drtLayer.getLayerId());

        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s  = viewState.getScale();

        int w = panel.getWidth();
        int h = panel.getHeight();
        Set<DrtLegsLayerManager.DrtZone> selectedZones = panel.getSelectionModel().getSelectedDrtZones();
        int currentSelectHash = selectedZones.hashCode();
        long currentBin = drtTimeBin(drtLayer);

        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) { devScale = 1.0; }

        int padding = 400;
        double paddingThreshold = padding - 50;

        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        // Reuse the cached image only while zoom and pan stay within its padded coverage.
        double scaleRatio = cache.lastViewScale > 0.0 ? s / cache.lastViewScale : 1.0;
        boolean cacheValid = cache.image != null
                && scaleRatio > 0.5 && scaleRatio < 2.0
                && !scaleDiffers(cache.lastViewScale, s)
                && distMovedX < paddingThreshold && distMovedY < paddingThreshold
                && w == cache.lastWidth && h == cache.lastHeight
                && currentSelectHash == cache.lastSelectionHash
                && currentBin == cache.lastTimeBin
                && !cache.forceRedraw;
        if (shouldFreezeCaches() && cache.image != null) { cacheValid = true; }

        if (!cacheValid) {
            int reqW = (int) Math.ceil((w + 2.0 * padding) * devScale);
            int reqH = (int) Math.ceil((h + 2.0 * padding) * devScale);
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
            Graphics2D g2dCache = target.createGraphics();
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            AffineTransform bufferTx = new AffineTransform();
            bufferTx.scale(devScale, devScale);
            bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
            bufferTx.scale(s, -s);
            bufferTx.translate(-cx, -cy);

            boolean completed = rebuild(cache.image, () -> {
                g2dCache.setTransform(bufferTx);

                boolean isOsmEnabled = panel.getDrawOsmBackground();
                boolean transformNeeded = isOsmEnabled && panel.getCoordinateTransformer().isTransformNeeded();
                CoordinateTransformer transformer = panel.getCoordinateTransformer();
                float inverseScale = 1.0f / (float) s;
                BasicStroke selectionStroke = new BasicStroke(3.0f * inverseScale);
                Map<Float, BasicStroke> strokeCache = new HashMap<>();

                DrtLegsLayerManager mgr = drtLayer.getLegs();
                StylerDrtZone styler = drtLayer.getZoneStyler();

                Collection<DrtLegsLayerManager.DrtZone> zonesSnapshot = mgr.getZones();

                for (DrtLegsLayerManager.DrtZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    // A zone shape is projected again only when it has none yet or was cached for
                    // the other OSM-background setting.
                    if (zone.getCachedShape() == null || zone.isCachedShapeOsm() != isOsmEnabled) {
                        Shape shapeToCache;
                        // Only straight segments are projected; any other segment type is dropped,
                        // and a vertex that fails to transform is skipped, so the resulting
                        // outline may lose points.
                        if (transformNeeded) {
                            GeneralPath transformedPath = new GeneralPath();
                            PathIterator pi = zone.shape().getPathIterator(null);
                            double[] coords = new double[6];
                            while (!pi.isDone()) {
                                int type = pi.currentSegment(coords);
                                MStudioCoord c = transformer.transformMatsimToOsm(new MStudioCoord(coords[0], coords[1]));
                                if (c != null) {
                                    if (type == PathIterator.SEG_MOVETO) { transformedPath.moveTo(c.getX(), c.getY()); } 
                                    else if (type == PathIterator.SEG_LINETO) { transformedPath.lineTo(c.getX(), c.getY()); } 
                                    else if (type == PathIterator.SEG_CLOSE) { transformedPath.closePath(); }
                                }
                                pi.next();
                            }
                            shapeToCache = transformedPath;
                        } else {
                            shapeToCache = zone.shape();
                        }
                        // The cached shape is stored on the zone and so is shared across rebuilds
                        // and across any view drawing the same zone.
                        zone.setCachedShape(shapeToCache, isOsmEnabled);
                    }
                }

                // Fills use the layer transparency; the original composite is restored before
                // outlines so borders and labels are drawn opaque.
                Composite originalComposite = g2dCache.getComposite();
                g2dCache.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, drtLayer.getZoneTransparency()));

                // All fills are drawn before any outline, so no zone fill covers a neighbour's
                // border.
                for (DrtLegsLayerManager.DrtZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    Shape shape = zone.getCachedShape();
                    if (shape == null) { continue; }
                    StyleRule rule = styler.getRuleForZone(zone, panel);
                    if (Boolean.FALSE.equals(rule.getVisible())) { continue; }

                    if (selectedZones.contains(zone)) { g2dCache.setColor(Color.ORANGE); } else { g2dCache.setColor(rule.getColor()); }
                    g2dCache.fill(shape);
                }

                g2dCache.setComposite(originalComposite);

                for (DrtLegsLayerManager.DrtZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    Shape shape = zone.getCachedShape();
                    if (shape == null) { continue; }
                    StyleRule rule = styler.getRuleForZone(zone, panel);
                    if (Boolean.FALSE.equals(rule.getVisible())) { continue; }

                    // A selected zone always gets a red outline of 3 screen pixels, even if its
                    // style has no stroke.
                    if (selectedZones.contains(zone)) {
                        g2dCache.setColor(Color.RED);
                        g2dCache.setStroke(selectionStroke);
                        g2dCache.draw(shape);
                    } else if (rule.getStrokeWidth() > 0.0) {
                        g2dCache.setColor(rule.getStrokeColor());
                        float strokeW = (float) (rule.getStrokeWidth() * inverseScale);
                        BasicStroke cachedStroke = strokeCache.computeIfAbsent(strokeW, sw -> new BasicStroke(sw));
                        g2dCache.setStroke(cachedStroke);
                        g2dCache.draw(shape);
                    }

                    if (Boolean.TRUE.equals(rule.getShowLabel())) {
                        Rectangle2D bounds = shape.getBounds2D();
                        MStudioCoord displayCenter = getDisplayCoord.apply(zone.center());
                        // Labels sit at the zone centre, sized by the smaller side of the shape's
                        // bounds.
                        Point2D.Double center = new Point2D.Double(displayCenter.getX(), displayCenter.getY());
                        float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
                        drawLabel(g2dCache, rule, zone, center, 0.0, size);
                    }
                }

                flushLabels();
            });
            g2dCache.dispose();

            if (completed) {
                cache.image = swapIn(cache.image, target);
                cache.lastViewX = cx; cache.lastViewY = cy; cache.lastViewScale = s;
                cache.lastWidth = w; cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectHash; cache.lastTimeBin = currentBin;
                cache.forceRedraw = false;
            }
        }

        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        AffineTransform originalTransform = g2d.getTransform();
        g2d.drawImage(cache.image, imageToWorld, null);
        g2d.setTransform(originalTransform);
    }

}
