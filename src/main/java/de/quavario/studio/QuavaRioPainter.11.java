package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerPersonFromEvents;
import de.quavario.studio.style.StylerTripZone;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;

public class QuavaRioPainter {
    private final QuavaRioPanel panel;

    // per-layer render cache: the offscreen image is reused while the view stays stable
    private static final class RowCache {
        java.awt.image.BufferedImage image;
        double lastViewX = 0.0;
        double lastViewY = 0.0;
        double lastViewScale = 0.0;
        int lastWidth = 0;
        int lastHeight = 0;
        long lastTimeBin = -1L;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;
        // cached draw list for the layer
        LayerDrawList drawList = null;
        // NaN until a unit has been computed
        float lastUnit = Float.NaN;
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, RowCache> tripZoneCaches = new HashMap<>();
    // checked between expensive iterations so a rebuild can stop early
    private RenderInterruption interruption;

    private void paintTripZones(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, TripsLayerManager layer) {
        if (layer == null) return;
        RowCache cache = cacheFor(tripZoneCaches, layer.getLayerId());
        if (!layer.getDrawZones()) {
            return;
        }
        // video-style "image + transform" caching with bleeding canvas so panning stays smooth.
        if (layer.hasData()) {
            java.awt.image.BufferedImage currentImage = cache.image;
            TripsLayerManager mgr = layer;
            // current view state
            ViewState viewState = panel.getViewState();
            double cx = viewState.getTranslateX();
            double cy = viewState.getTranslateY();
            double s = viewState.getScale();
            int w = panel.getWidth();
            int h = panel.getHeight();

            // compute selection and time-bin hashes so we can detect when they change
            java.util.Set<TripsLayerManager.TripZone> selectedZones = panel.getSelectionModel().getSelectedTripZones();
            int currentSelectHash = selectedZones.hashCode();
            double currentTime = panel.getCurrentTime();
            long currentBin = -1;
            if (mgr.isTimeLinked()) {
                // Only a time-linked layer has a time bin; otherwise the bin stays -1 so time
                // changes never invalidate the cache. With a bin size of 900 and time 2000 the bin
                // is 2.
                currentBin = (long) (currentTime / mgr.getTimeBinSize());
            }
            // derive the device scale (transform scale / view scale), rounded to two decimals and at least 1
            double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
            // Device scale is the extra factor of the incoming transform beyond the view scale,
            // e.g. a transform scale of 3.0 at view scale 1.5 gives 2.0; rounding to two decimals
            // keeps tiny drift from changing the buffer size.
            double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
            if (devScale < 1.0 || Double.isNaN(devScale)) {
                devScale = 1.0;
            }

            // validate how far we've moved since the last rebuild
            int padding = 400; // must match validation logic
            // Panning up to 350 screen pixels is still covered by the 400 px bleed around the
            // visible area, so the cached image can be shifted instead of redrawn.
            double paddingThreshold = padding - 50; 
            double distMovedX = Math.abs((cx - cache.lastViewX) * s);
            double distMovedY = Math.abs((cy - cache.lastViewY) * s);
            double scaleRatio = cache.lastViewScale > 0 ? s / cache.lastViewScale : 1.0;

            // The cache is reused only while the view has moved less than the padding minus a 50
            // px margin, the scale stays within a factor of two and matches within tolerance, and
            // size, selection and time bin are unchanged; any mismatch forces a full rebuild.
            boolean cacheValid = currentImage != null 
                && scaleRatio > 0.5 && scaleRatio < 2.0 
                && !scaleDiffers(cache.lastViewScale, s)            // tolerate floating-point drift
                && distMovedX < paddingThreshold
                && distMovedY < paddingThreshold
                && w == cache.lastWidth
                && h == cache.lastHeight
                && currentSelectHash == cache.lastSelectionHash
                && currentBin == cache.lastTimeBin
                && !cache.forceRedraw;
            // freeze mode: keep the existing cache if there is one
            if (shouldFreezeCaches() && currentImage != null) {
                cacheValid = true;
            }
            if (!cacheValid) {
                // rebuild the offscreen cache (zoom change, panning, resize, selection, or time change)
                int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
                int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
                java.awt.image.BufferedImage target = rebuildTarget(currentImage, reqW, reqH);

                Graphics2D g2dCache = target.createGraphics();
                // Clearing with the Clear composite makes a reused buffer fully transparent before
                // SrcOver painting resumes.
                g2dCache.setComposite(java.awt.AlphaComposite.Clear);
                g2dCache.fillRect(0, 0, reqW, reqH);
                g2dCache.setComposite(java.awt.AlphaComposite.SrcOver);
                g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

                // Maps world coordinates into the buffer: device scale, then the buffer centre,
                // then view scale with y flipped, then the view centre at the origin. The inverse
                // of this is built for imageToWorld below, so both must change together.
                AffineTransform bufferTx = new AffineTransform();
                bufferTx.scale(devScale, devScale);
                bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
                bufferTx.scale(s, -s);
                bufferTx.translate(-cx, -cy);

                // the target is swapped in only when the pass completed
                boolean completed = rebuild(currentImage, () -> {
                    g2dCache.setTransform(bufferTx);
                    StylerTripZone styler = layer.getZoneStyler();
                    boolean isOsmEnabled = panel.getDrawOsmBackground();
                    boolean transformNeeded = isOsmEnabled && panel.getCoordinateTransformer().isTransformNeeded();
                    CoordinateTransformer transformer = panel.getCoordinateTransformer();

                    // Stroke widths are divided by the view scale so borders keep a constant
                    // on-screen width at any zoom.
                    float inverseScale = 1.0f / (float) s;

                    // cache each zone's shape in display coordinates
                    Collection<TripsLayerManager.TripZone> zonesSnapshot = mgr.getZones();
                    for (TripsLayerManager.TripZone zone : zonesSnapshot) {
                        interruption.checkpoint();
                        // re-transform only when no cached shape exists or the toggle has flipped
                        if (zone.getCachedShape() != null && zone.isCachedShapeOsm() == isOsmEnabled) continue;
                        Shape cached;
                        if (transformNeeded) {
                            // transform the path point by point
                            GeneralPath transformedPath = new GeneralPath();
                            PathIterator pi = zone.shape().getPathIterator(null);
                            double[] coords = new double[6];
                            while (!pi.isDone()) {
                                int type = pi.currentSegment(coords);
                                MStudioCoord c = transformer.transformMatsimToOsm(new MStudioCoord(coords[0], coords[1]));
                                // Points that fail to transform are dropped; only move, line and
                                // close segments are copied, so curve segments are flattened to
                                // their first point.
                                if (c != null) {
                                    if (type == PathIterator.SEG_MOVETO) transformedPath.moveTo(c.getX(), c.getY());
                                    else if (type == PathIterator.SEG_LINETO) transformedPath.lineTo(c.getX(), c.getY());
                                    else if (type == PathIterator.SEG_CLOSE) transformedPath.closePath();
                                }
                                pi.next();
                            }
                            cached = transformedPath;
                        } else {
                            cached = zone.shape();
                        }
                        zone.setCachedShape(cached, isOsmEnabled);
                    }

                    // pass 1: paint all zone fills at the layer's zone transparency. highlighted: orange fill
                    Composite originalComposite = g2dCache.getComposite();
                    // All fills share one alpha composite from the layer's zone transparency; the
                    // original composite is restored before borders and labels so they are drawn
                    // opaque.
                    g2dCache.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, layer.getZoneTransparency()));
                    for (TripsLayerManager.TripZone zone : zonesSnapshot) {
                        interruption.checkpoint();
                        Shape shape = zone.getCachedShape();
                        if (shape == null) continue;
                        // apply per-element style rule (hidden zones are skipped entirely; highlighted zones get orange)
                        StyleRule rule = styler.getRuleForZone(zone, panel);
                        // A rule with visible set to false hides the zone; a null visibility still
                        // draws it.
                        if (Boolean.FALSE.equals(rule.getVisible())) continue;
                        if (selectedZones.contains(zone)) {
                            g2dCache.setColor(Color.ORANGE);
                        } else {
                            g2dCache.setColor(styler.getRuleForZone(zone, panel).getColor());
                        }
                        g2dCache.fill(shape);
                    }
                    g2dCache.setComposite(originalComposite);

                    // pass 2: zone perimeters + labels. the selection stroke is created once and the
                    // per-width strokes are memoised.
                    BasicStroke selectionStroke = new BasicStroke(3.0f * inverseScale);
                    Map<Float, BasicStroke> strokeCache = new HashMap<>();
                    for (TripsLayerManager.TripZone zone : zonesSnapshot) {
                        interruption.checkpoint();
                        Shape shape = zone.getCachedShape();
                        if (shape == null) continue;
                        // zones without a stroke width get no border; selected zones always get the selection stroke
                        StyleRule rule = styler.getRuleForZone(zone, panel);
                        if (Boolean.FALSE.equals(rule.getVisible())) continue;
                        if (selectedZones.contains(zone)) {
                            g2dCache.setColor(Color.RED);
                            g2dCache.setStroke(selectionStroke);
                            g2dCache.draw(shape);
                        } else if (rule.getStrokeWidth() > 0) {
                            g2dCache.setColor(rule.getStrokeColor());
                            float strokeW = (float) (rule.getStrokeWidth() * inverseScale);
                            BasicStroke cachedStroke = strokeCache.computeIfAbsent(strokeW, sw -> new BasicStroke(sw));
                            g2dCache.setStroke(cachedStroke);
                            g2dCache.draw(shape);
                        }
                        // labels
                        if (Boolean.TRUE.equals(rule.getShowLabel())) {
                            Rectangle2D bounds = shape.getBounds2D();
                            MStudioCoord displayCenter = getDisplayCoord.apply(zone.center());
                            Point2D.Double center = new Point2D.Double(displayCenter.getX(), displayCenter.getY());
                            // The label size is the smaller side of the zone's bounds, so it fits
                            // inside narrow zones.
                            float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
                            drawLabel(g2dCache, rule, zone, center, 0.0, size);
                        }
                    }
                    // Labels are collected during drawing and written out here, after all
                    // perimeters, so they sit on top.
                    flushLabels();
                });
                g2dCache.dispose();

                // View state is recorded only together with a completed image, keeping image and
                // transform consistent.
                if (completed) {
                    cache.image = swapIn(currentImage, target);
                    cache.lastViewX = cx;
                    cache.lastViewY = cy;
                    cache.lastViewScale = s;
                    cache.lastWidth = w;
                    cache.lastHeight = h;
                    cache.lastSelectionHash = currentSelectHash;
                    cache.lastTimeBin = currentBin;
                    cache.forceRedraw = false;
                }
            }
            // draw the cached image back into world space
            AffineTransform imageToWorld = new AffineTransform();
            imageToWorld.translate(cache.lastViewX, cache.lastViewY);
            // One buffer pixel covers 1 / (view scale x device scale) world units, e.g. scale 0.5
            // at device scale 2.0 gives 1.0.
            double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
            imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
            // The image centre is placed on the view centre stored at rebuild time, so a cached
            // image stays anchored to the world while the view pans.
            imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

            AffineTransform originalTransform = g2d.getTransform();
            g2d.drawImage(cache.image, imageToWorld, null);
            g2d.setTransform(originalTransform);
        }
    }


    /** Fills an arrowhead with its tip at (x, y), pointing along the given angle. */
    private void drawArrowHead(Graphics2D g2d, double x, double y, double angle, double size) {
        Path2D.Double arrow = new Path2D.Double();
        // The arrow is built pointing along +x with its tip at the origin, so rotating by the
        // angle aims it and translating puts the tip at (x, y).
        arrow.moveTo(0, 0);
        arrow.lineTo(-size, -size / 2);
        arrow.lineTo(-size, size / 2);
        arrow.closePath();

        AffineTransform tx = new AffineTransform();
        tx.translate(x, y);
        tx.rotate(angle);
        g2d.fill(tx.createTransformedShape(arrow));
    }

    /** Paints all simulated PersonFromEvents. Uses PersonMovementHandler to fetch visible persons (culled by time and query envelope). */
    private void paintPersonsFromEvents(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, EventsProcessing eventsManager) {
        if (eventsManager == null || !eventsManager.getDrawPersonsFromEvents() || eventsManager.getPersonMovementHandler() == null) {
            return;
        }
        PersonMovementHandler personMovementHandler = eventsManager.getPersonMovementHandler();

        // With no query envelope nothing can be culled, so no persons are drawn.
        Envelope queryEnvelope = getQueryEnvelopeInNativeCRS();
        if (queryEnvelope == null) {
            return;
        }

        // fetch all visible persons from the handler (model coordinates)
        List<PersonMovementHandler.RenderablePerson> rpList = personMovementHandler.getVisiblePersonPositionsAtTime(panel.getCurrentTime(), queryEnvelope);

        if (rpList != null && !rpList.isEmpty()) {
            SelectionModel selectionModel = panel.getSelectionModel();
            String layerId = eventsManager.getLayerId();
            StylerPersonFromEvents personStyler = eventsManager.getPersonStyler();
            double basePersonSize = eventsManager.getPersonSize();

            for (PersonMovementHandler.RenderablePerson rp : rpList) {
                // apply the per-element rule at draw time; hidden persons are skipped
                StyleRule rule = personStyler.getRuleForPerson(rp);
                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                MStudioCoord displayCoord = getDisplayCoord.apply(new MStudioCoord(rp.x(), rp.y()));
                Double ruleWidth = rule.getWidth();
                // A missing width in the rule means the base person size is used unchanged.
                double widthNotNull = ruleWidth != null ? ruleWidth.doubleValue() : 1.0;
                float size = (float) (basePersonSize * widthNotNull);

                // check if selected here to consider yellow highlight
                boolean isPersonSelected = selectionModel.isPersonFromEventsSelected(layerId, rp.id());
                if (isPersonSelected) {
                    g2d.setColor(Color.YELLOW);
                    // The highlight disc is 1.5 times the symbol size and drawn first so the
                    // symbol covers its centre.
                    double highlightSize = size * 1.5;
                    g2d.fill(new Ellipse2D.Double(
                            displayCoord.getX() - highlightSize / 2.0,
                            displayCoord.getY() - highlightSize / 2.0,
                            highlightSize,
                            highlightSize
                    ));
                }

                // draw dot or shape - rotation is handled via graphics transform for ALL shapes
                g2d.setColor(rule.getColor());
                // Translate and rotate apply to the shared graphics, so the transform must be
                // restored before the next person and before the label.
                AffineTransform originalTransform = g2d.getTransform();
                g2d.translate(displayCoord.getX(), displayCoord.getY());
                g2d.rotate(rp.angle());
                // triangle and house shapes get an extra 3/2 pi rotation
                if (rule.getShape() == StyleRule.ShapeType.SYMMETRIC_TRIANGLE || rule.getShape() == StyleRule.ShapeType.HOUSE)
                    g2d.rotate(Math.PI * 1.5);
                // the walk icon gets an extra quarter turn
                if (rule.getShape() == StyleRule.ShapeType.WALK)
                    g2d.rotate(Math.toRadians(90));
                // draw symbol at the translated origin
                panel.getPainter().drawShape(g2d, rule, size);
                g2d.setTransform(originalTransform);

                // draw label at the display position
                Point2D.Double position = new Point2D.Double(displayCoord.getX(), displayCoord.getY());
                drawLabel(g2d, rule, rp, position, rp.angle(), size);
            }
            // Queued labels are drawn once after all persons so no symbol covers them.
            flushLabels();
        }
    }

}
