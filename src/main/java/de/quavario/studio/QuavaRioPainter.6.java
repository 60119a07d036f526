package de.quavario.studio;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerLegFlow;
import de.quavario.studio.style.StylerLegZone;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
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

 public class QuavaRioPainter {

    private final QuavaRioPanel panel;
    private final List<PendingLabel> pendingLabels = new ArrayList<>();

    // ============================================================
    // Layer paint (legs/flows/DRT-zone) + per-layer rebuild caches
    // ============================================================

    // ---- Per-layer rebuild machinery ----------------------------
    // Each leg layer gets its own cache. Time enters only through an integer
    // time bin (not raw float time), so a time-linked layer re-rasterises at
    // most once per bin; layers that are not time-linked stay on bin -1.

    private static final class RowCache {
        BufferedImage image = null;
        double lastViewX = 0, lastViewY = 0;     // view translation
        double lastViewScale = 0;                // zoom level
        int lastWidth = 0, lastHeight = 0;        // panel dimensions
        long lastTimeBin = -1;                    // TIME-BIN stamp (not raw float)
        int lastSelectionHash = 0;                // selection state
        boolean forceRedraw = false;              // explicit redraw flag

        LayerDrawList drawList = null; // replayable draw recording
        float lastUnit = Float.NaN;    // flow-width unit the vector list was built at
                                       // (NaN = no vector list)
        final SizeStep sizeStep = new SizeStep(); // in-flight background size step
    }

    private final Map<String, RowCache> legZoneCaches = new HashMap<>();
    private final Map<String, RowCache> legFlowCaches = new HashMap<>();
    private final Map<String, Boolean> lastDrawLegFlowsState = new HashMap<>();
    private RenderInterruption interruption;

    // Leg zones
    private void paintLegZones(
        Graphics2D g2d,
        Function<MStudioCoord, MStudioCoord> getDisplayCoord,
        LegsLayerManager layer) {
        if (layer == null) return;

        // 1. Get or create the independent cache for THIS layer
        RowCache cache = cacheFor(legZoneCaches, layer.getLayerId());

        // 2. Check visibility
        if (!layer.getDrawZones()) return;
        if (!layer.hasData()) return;

        LegsLayerManager mgr = layer;


        // 3. Get current state
        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();

        Set<LegsLayerManager.LegZone> selectedZones = panel.getSelectionModel().getSelectedLegZones();
        int currentSelectHash = selectedZones.hashCode();

        // Linked zones animate: bucket the current time into a bin so the layer
        // re-rasterises at most once per bin; other layers stay on bin -1.
        double currentTime = panel.getCurrentTime();
        long currentBin = -1;
        if (mgr.isTimeLinked()) {
            // Truncating cast: with a bin size of 60 and time 125, the bin is 2; bins 2 and 3 meet
            // at 180. A negative time truncates toward zero, so -30 also lands in bin 0.
            currentBin = (long) (currentTime / mgr.getTimeBinSize());
        }
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // Round to the nearest 0.01 (e.g. 0.995 -> 1.0).
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;

        // Fall back to 1.0 when the read is below 1.0 or NaN.
        if (devScale < 1.0 || Double.isNaN(devScale)) {
            devScale = 1.0;
        }

        // Configuration for margins
        int padding = 400;
        // The cached image reaches 400 px past each edge, so panning up to 349 screen px still
        // shows buffered content. A pan of 350 px or more forces a rebuild before blank margin
        // appears.
        double paddingThreshold = padding - 50; // Trigger refresh when 50px of padding remain

        // Check if we need to repaint
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);

        // Scale check: If zoomed in/out significantly, repaint
        double scaleRatio = (cache.lastViewScale > 0) ? (s / cache.lastViewScale) : 1.0;
        // Zooming by a factor of 2 or more either way always forces a rebuild. Smaller zoom steps
        // rebuild only when scaleDiffers reports a change.
        boolean scaleOk = scaleRatio > 0.5 && scaleRatio < 2.0;
        boolean rebuild =
                cache.image == null
                        || scaleOk == false
                        || scaleDiffers(cache.lastViewScale, s)
                        || distMovedX >= paddingThreshold
                        || distMovedY >= paddingThreshold
                        || w != cache.lastWidth
                        || h != cache.lastHeight
                        || currentSelectHash != cache.lastSelectionHash
                        || currentBin != cache.lastTimeBin
                        || cache.forceRedraw;


        // Frame freeze: while caches are frozen, reuse the last image under the
        // current view instead of rebuilding it.
        if (shouldFreezeCaches() && cache.image != null) {
            rebuild = false;
        }

        if (rebuild) {
            // Padded buffer: for an 800x600 panel at devScale 2.0, the buffer is (800+800)*2 =
            // 3200 by (600+800)*2 = 2800 pixels.
            int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
            int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);

            Graphics2D g2dCache = target.createGraphics();
            //compatible background
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);

            // back to drawing
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Map the view center exactly to the center of the BufferedImage.
            AffineTransform bufferTx = new AffineTransform();
            bufferTx.scale(devScale, devScale);                // Scale units for high-res screens
            bufferTx.translate((reqW / (2.0 * devScale)), (reqH / (2.0 * devScale))); // Shift to the buffer center
            bufferTx.scale(s, -s);                    // Maintain Y-flip and standard scale
            bufferTx.translate(-cx, -cy);             // Pan using the exact view center

            // The rebuild can stop at any interruption checkpoint. The view stamps are updated
            // only when it completes, so an interrupted pass leaves the old image and its stamps
            // matching.
            boolean completed = rebuild(cache.image,()->{
                g2dCache.setTransform(bufferTx);

                // Zones Style
                StylerLegZone styler = layer.getZoneStyler();


                // Cache each zone's display shape; it is recomputed only when missing or
                // when the OSM mode changed. Without a transform the world shape is used as is.
                boolean isOsm = panel.getDrawOsmBackground();
                boolean transform_needed = isOsm&&panel.getCoordinateTransformer().isTransformNeeded();

                CoordinateTransformer coordinateTransformer = panel.getCoordinateTransformer();
                float inverseScale = 1.0f / (float) s;
                // Fetch the zones once so the shape pass and both render passes use the same collection.
                Collection<LegsLayerManager.LegZone> zonesSnapshot = mgr.getZones();
                for (LegsLayerManager.LegZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    // A shape is reused only if it was built in the same OSM mode; switching the
                    // background rebuilds every zone's shape once.
                    if (zone.getCachedShape() != null &&
                            zone.isCachedShapeOsm() == isOsm) {
                        continue;
                    }
                    Shape shapeToCache;

                    if (transform_needed) {
                        // Copy MATSim coordinates into an OSM-transformed path
                        GeneralPath transformedPath = new GeneralPath();
                        PathIterator pi = zone.shape().getPathIterator(null);
                        double[] coords = new double[6];
                        while (!pi.isDone()) {
                            int type = pi.currentSegment(coords);
                            MStudioCoord c = coordinateTransformer.transformMatsimToOsm(new MStudioCoord(coords[0], coords[1]));
                            // Points that fail to transform are dropped. Only move, line and close
                            // segments are copied, and only the first coordinate pair of each
                            // segment is read.
                            if (c != null) {
                                if (type == PathIterator.SEG_MOVETO) {
                                    transformedPath.moveTo(c.getX(), c.getY());
                                } else if (type == PathIterator.SEG_LINETO) {
                                    transformedPath.lineTo(c.getX(), c.getY());
                                } else if (type == PathIterator.SEG_CLOSE) {
                                    transformedPath.closePath();
                                }
                            }
                            pi.next();
                        }
                        shapeToCache = transformedPath;
                    } else {
                        // No OSM Transform. Save Matsim Area Shape as MApp Shape
                        shapeToCache = zone.shape();
                     }
                    zone.setCachedShape(shapeToCache, isOsm);
                }

                Composite originalComposite = g2dCache.getComposite();
                // Only the fill pass uses the layer's zone transparency; outlines and labels are
                // drawn after the original composite is restored.
                g2dCache.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, layer.getZoneTransparency()));
                //1. Fill
                for (LegsLayerManager.LegZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    Shape shape = zone.getCachedShape();
                    if (shape == null) {
                        continue;
                    }

                    // Choose Style rule depending on the layer coloring variant
                    StyleRule rule = styler.getRuleForZone(zone,panel);
                    // Hidden zones are skipped.
                    if (Boolean.FALSE.equals(rule.getVisible())) continue;

                    // Fill: selected zones in orange, others in the rule colour
                    if (selectedZones.contains(zone)) {
                        g2dCache.setColor(Color.ORANGE);
                    } else {
                        g2dCache.setColor(styler.getRuleForZone(zone,panel).getColor());
                    }
                    g2dCache.fill(shape);
                }

                g2dCache.setComposite(originalComposite);
                // 2. Lines
                BasicStroke selectionStroke = new BasicStroke(3f * inverseScale);

                // Strokes reused per width.
                Map<Float, BasicStroke> strokeCache = new HashMap<>();
                for (LegsLayerManager.LegZone zone : zonesSnapshot) {
                    interruption.checkpoint();
                    Shape shape = zone.getCachedShape();
                    if (shape == null) {
                        continue;
                    }

                    // Choose Style rule depending on the layer coloring variant
                    StyleRule rule = styler.getRuleForZone(zone,panel);
                    if (Boolean.FALSE.equals(rule.getVisible())) continue;

                    if (selectedZones.contains(zone)) {
                        g2dCache.setColor(Color.RED);

                        // Selection outline
                        g2dCache.setStroke(selectionStroke);
                        g2dCache.draw(shape);


                    } else {
                        if (rule.getStrokeWidth()>0) {
                            // Stroke from the rule's width and colour
                            g2dCache.setColor(rule.getStrokeColor());
                            float strokeW = (float) (rule.getStrokeWidth() * inverseScale);
                            // Keyed by final world width, so zones whose rules share a width share
                            // one stroke object within this pass.
                            BasicStroke cachedStroke = strokeCache.computeIfAbsent(strokeW, sw -> new BasicStroke(sw));
                            g2dCache.setStroke(cachedStroke);
                            g2dCache.draw(shape);
                        }
                    }

                    // Zone labels are anchored at the zone center.
                    if (Boolean.TRUE.equals(rule.getShowLabel())) {
                        Rectangle2D bounds = shape.getBounds2D();
                        MStudioCoord displayCenter = getDisplayCoord.apply(zone.center());
                        Point2D.Double center = new Point2D.Double(displayCenter.getX(), displayCenter.getY());
                        float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
                        drawLabel(g2dCache, rule, zone, center, 0, size);
                    }
                }
                // Labels queued by drawLabel during the zone pass are drawn here, inside the
                // rebuild, onto the cache image.
                flushLabels();
            });
            g2dCache.dispose();
            if (completed) {
                cache.image = swapIn(cache.image, target);
                // Update lastView state to match what we actually rendered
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

        // Draw from Cache
        AffineTransform imageToWorld = new AffineTransform();

        // This is the inverse of the buffer transform built at the recorded view: image centre to
        // (lastViewX, lastViewY), pixels divided by lastViewScale times devScale, Y flipped. It
        // draws correctly under the current view without a rebuild.
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        // Map image pixels to world units
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

        // Shift center:
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        AffineTransform originalTransform = g2d.getTransform();

        g2d.drawImage(cache.image, imageToWorld, null);

        g2d.setTransform(originalTransform);
    }

    private void paintLegFlows(
        Graphics2D g2d,
        Function<MStudioCoord, MStudioCoord> getDisplayCoord,
        LegsLayerManager layer) {
        if (layer == null) return;

        // 1. Get or create the independent cache for THIS layer
        RowCache cache = cacheFor(legFlowCaches, layer.getLayerId());

        // 2. Check visibility
        if (!layer.getDrawFlows() && !layer.getDrawZones()) return;

        LegsLayerManager mgr = layer;
        if (!mgr.hasData()) return;

        // Selected zones and selected flows both enter the selection hash.
        java.util.Set<LegsLayerManager.LegZone> selZones =
                panel.getSelectionModel().getSelectedLegZones();
        boolean hasZoneSelection = !selZones.isEmpty();

        // Compares the current draw-flows flag with the one stored after the last completed
        // rebuild. A layer with nothing stored counts as changed.
        boolean visibilityChanged =
                !Boolean.valueOf(layer.getDrawFlows())
                        .equals(lastDrawLegFlowsState.get(layer.getLayerId()));

        // With flows switched off, the layer still paints while any leg zone is selected, so flows
        // touching it can be shown.
        if (!layer.getDrawFlows() && !hasZoneSelection) {
            return;
        }

        // 3. Get current state
        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();

        java.util.Set<LegsLayerManager.LegFlow> selectedFlows =
                panel.getSelectionModel().getSelectedLegFlows();

        // Flow and zone selection hashes are summed, so a change in either one forces a rebuild; a
        // matching sum in rare cases can hide a change.
        int currentSelectHash = selectedFlows.hashCode() + selZones.hashCode();

        // Linked flows animate: bucket the current time into a bin so the layer
        // re-rasterises at most once per bin; other layers stay on bin -1.
        double currentTime = panel.getCurrentTime();
        long currentBin = -1;
        if (mgr.isTimeLinked()) {
            currentBin = (long) (currentTime / mgr.getTimeBinSize());
        }

        // Get the hardware scale from the Graphics2D context
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // Round to the nearest 0.01 (e.g. 0.995 -> 1.0).
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;

        // Fall back to 1.0 when the read is below 1.0 or NaN.
        if (devScale < 1.0 || Double.isNaN(devScale)) {
            devScale = 1.0;
        }

        // Configuration for margins
        int padding = 400;
        double paddingThreshold = padding - 50; // Trigger refresh when 50px of padding remain

        // Check if we need to repaint
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);

        // Scale check: If zoomed in/out significantly, repaint
        double scaleRatio = (cache.lastViewScale > 0) ? (s / cache.lastViewScale) : 1.0;
        boolean scaleOk = scaleRatio > 0.5 && scaleRatio < 2.0;
        boolean rebuild =
                cache.image == null
                        || scaleOk == false
                        || scaleDiffers(cache.lastViewScale, s)
                        || distMovedX >= paddingThreshold
                        || distMovedY >= paddingThreshold
                        || w != cache.lastWidth
                        || h != cache.lastHeight
                        || currentSelectHash != cache.lastSelectionHash
                        || currentBin != cache.lastTimeBin
                        || visibilityChanged
                        || cache.forceRedraw
                        || cache.drawList == null
                        || cache.drawList.cannotReplay();

        // Content must be re-recorded when the cache is invalid or the target
        // image size no longer matches the padded viewport.
        boolean contentChanged = rebuild
                || cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
                || cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);

        float flowUnit = layer.getFlowWidthScale();
        // A change to the flow-width unit alone keeps the recorded content and only needs a new
        // raster.
        boolean drawListCurrent = !contentChanged && flowUnit == cache.lastUnit;

        // Frame freeze: while caches are frozen, keep showing the last image.
        if (shouldFreezeCaches() && cache.image != null) {
            drawListCurrent = true;
        }

        int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
        int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
        // Unchanged content replays at the view it was recorded at.
        double bufferCx = contentChanged ? cx : cache.lastViewX;
        double bufferCy = contentChanged ? cy : cache.lastViewY;

        // Only the flow-width unit changed: re-raster the recorded list in the
        // background, one size step at a time.
        if (!drawListCurrent
                && !contentChanged) {
            // The callback installs the background result only if no content rebuild replaced the
            // draw list in the meantime and the image size still matches. Otherwise it is dropped
            // and false is returned.
            if (sizeStepInBackground(cache.sizeStep, cache.drawList, flowUnit, reqW, reqH,
                    bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                    (shapes, unit, image) -> {
                        if (cache.drawList != shapes // a content rebuild superseded
                                || cache.image == null
                                || cache.image.getWidth() != image.getWidth()
                                || cache.image.getHeight() != image.getHeight()) {
                            return false;
                        }
                        cache.image = swapIn(cache.image, image);
                        cache.lastUnit = unit;
                        return true;
                    })) {
                drawListCurrent = true;
            }
        }

        if (!drawListCurrent) {
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);

            Graphics2D g2dCache = target.createGraphics();
            //compatible background
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);

            // back to drawing
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Map the buffer view center exactly to the center of the BufferedImage.
            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
            // An array holder lets the lambda publish the new list; it reaches the cache only when
            // the rebuild completes.
            LayerDrawList[] recorded = {cache.drawList};

            // Unchanged content replays the recorded list; otherwise the flows
            // are recorded into a new list and rasterised from it.
            Runnable rasterFlows = () -> {
                g2dCache.setTransform(bufferTx);
                if (!contentChanged) {
                    recorded[0].raster(target, bufferTx, flowUnit, interruption::checkpoint,
                            this::drawShape);
                    return;
                }
                recorded[0] = new LayerDrawList();
                LayerDrawList out = recorded[0];

                    StylerLegFlow styler = layer.getFlowStyler();
                    float globalScale = layer.getFlowWidthScale();
                    float viewScale = (float) s;
                    int minCountThreshold = layer.getMinFlowCount();

                    for (LegsLayerManager.LegFlow flow : mgr.getFlows()) {
                        interruption.checkpoint();
                        // Inactive flows are skipped; unselected flows must also reach
                        // the layer's minimum count.
                        boolean isSelected = selectedFlows.contains(flow);
                        int count = mgr.getActiveCount(flow.counts());
                        // Selected flows skip the minimum-count filter here, but case1 and case2
                        // below both require the minimum count again.
                        if (count == 0 || (!isSelected && count < minCountThreshold)) continue;
                        // Flows attached to a selected leg zone are drawn in CYAN.
                        boolean connectedToSelectedZone = hasZoneSelection
                                && (selZones.contains(flow.from()) || selZones.contains(flow.to()));

                        boolean case1 = layer.getDrawFlows() == false
                                && count >= minCountThreshold && isSelected;
                        boolean case2 = layer.getDrawFlows() != false
                                && count >= minCountThreshold;

                        if (!case1 && !case2) continue;

                        MStudioCoord start = getDisplayCoord.apply(flow.from().center());
                        MStudioCoord end = getDisplayCoord.apply(flow.to().center());

                        if (start != null && end != null) {
                            StyleRule rule = styler.getRuleForFlow(flow, panel);
                            // Hidden flows skip both the stroke and the label.
                            if (Boolean.FALSE.equals(rule.getVisible())) continue;
                            // 0 width = invisible: skip the stroke AND the label together
                            Double ruleWidth = rule.getWidth();
                            if (ruleWidth != null && ruleWidth <= 0) continue;
                            // null width = default factor 1.0 on the log-of-count width.
                            double widthNotNull = (ruleWidth != null) ? ruleWidth : 1.0;
                            // Calculate the screen-pixel width (e.g., a busy flow might be 5.0 pixels wide)
                            float rawScreenPixelWidth = (float) (Math.log(count + 1) * widthNotNull * globalScale);

                            // Floor the width at 0.01 px.
                            float finalScreenPixelWidth = Math.max(0.01f, rawScreenPixelWidth);

                            // Converts screen pixels to world units at the current zoom: 9.2 px at
                            // s=0.5 is 18.4 world units.
                            float worldStrokeWidth = finalScreenPixelWidth / viewScale;


                            boolean isBidirectional = flow.bidirectional();

                            // 1. Calculate the Offset Vector
                            double dx = end.getX() - start.getX();
                            double dy = end.getY() - start.getY();
                            double curveFactor = 0.15;
                            // 2. Calculate the Control Point (P1)
                            // Start at the midpoint, move 15% "left" of the path
                            double midX = (start.getX() + end.getX()) / 2.0;
                            double midY = (start.getY() + end.getY()) / 2.0;
                            // The control point is the midpoint moved 15% of the chord length
                            // along the chord's left normal (-dy, dx). For a chord (0,0)->(100,0),
                            // it sits at (50,15). A-to-B and B-to-A flows therefore bow to
                            // opposite sides.
                            double ctrlX = midX - (dy * curveFactor);
                            double ctrlY = midY + (dx * curveFactor);

                            // 3. Trim the Endpoint for the Arrow (P2)
                            // Move the endpoint backwards along the tangent by the arrow length.
                            double arrowLength = worldStrokeWidth * 3.0;
                            double tanDx = end.getX() - ctrlX;
                            double tanDy = end.getY() - ctrlY;
                            double tanLen = Math.sqrt(tanDx * tanDx + tanDy * tanDy);

                            double lineEndX = end.getX();
                            double lineEndY = end.getY();
                            double lineStartX = start.getX();

                            double lineStartY = start.getY();

                            // Trimming happens only when the tangent is longer than the arrow, so
                            // short flows keep their full endpoints.
                            if (tanLen > arrowLength) {
                                // Shorten the line end slightly so the arrowhead has "Clean Space"
                                double shortenRatio = arrowLength / tanLen;
                                lineEndX = end.getX() - (tanDx * shortenRatio);
                                lineEndY = end.getY() - (tanDy * shortenRatio);

                                // If Bidirectional, trim the START endpoint too!
                                if (isBidirectional) {
                                    // Tangent at start is pointing INWARDS towards the control point
                                    double startTanDx = start.getX() - ctrlX;
                                    double startTanDy = start.getY() - ctrlY;
                                    double startTanLen = Math.sqrt(startTanDx * startTanDx + startTanDy * startTanDy);

                                    // The start trim reuses arrowLength but does not check
                                    // startTanLen against it.
                                    double startShortenRatio = arrowLength / startTanLen;
                                    lineStartX = start.getX() - (startTanDx * startShortenRatio);
                                    lineStartY = start.getY() - (startTanDy * startShortenRatio);
                                }
                            }

                            // Selection / zone-attachment highlight via line colour:
                            // selected flows ORANGE, flows attached to a selected leg zone CYAN.
                            Color drawColor = rule.getColor();
                            if (isSelected) {
                                drawColor = Color.ORANGE;
                            } else if (connectedToSelectedZone) {
                                drawColor = Color.CYAN;
                            }

                            // Record the flow; flag bit 1 = highlighted, bit 2 = bidirectional.
                            double screenPxW = Math.log(count + 1) * widthNotNull; // screen px @ s=1
                            out.flow(start.getX(), start.getY(), end.getX(), end.getY(), drawColor,
                                    (float) screenPxW,
                                    (byte) ((isSelected || connectedToSelectedZone ? 1 : 0)
                                            | (isBidirectional ? 2 : 0)),
                                    1.0 / s);
                            // No label for very thin, unhighlighted flows.
                            if (!isSelected && !connectedToSelectedZone
                                    && rawScreenPixelWidth < 0.05f) {
                                continue;
                            }

                            // Label at the quadratic Bezier midpoint
                            // (0.25·p0 + 0.5·p1 + 0.25·p2).
                            double midCurveX = 0.25 * lineStartX + 0.5 * ctrlX + 0.25 * lineEndX;
                            double midCurveY = 0.25 * lineStartY + 0.5 * ctrlY + 0.25 * lineEndY;
                            // A queued label cannot be replayed from the list.
                            int queued = pendingLabels.size();
                            drawLabel(g2dCache, rule, flow,
                                    new Point2D.Double(midCurveX, midCurveY),
                                    0, worldStrokeWidth * 10);
                            // A label queued during recording cannot be replayed from the list, so
                            // the list is marked and the next paint rebuilds it fully.
                            if (pendingLabels.size() > queued) out.markCannotReplay();
                        }
                    }

                    out.raster(target, bufferTx, flowUnit, interruption::checkpoint,
                            this::drawShape);
                    flushLabels();
            };
            boolean completed = rebuild(cache.image, rasterFlows);
            g2dCache.dispose();
            if (completed) {
                cache.image = swapIn(cache.image, target);
                // Stamp the view the buffer was drawn at
                cache.lastViewX = bufferCx;
                cache.lastViewY = bufferCy;
                cache.lastViewScale = s;
                cache.lastWidth = w;
                cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectHash;
                cache.lastTimeBin = currentBin;
                cache.forceRedraw = false;
                cache.drawList = recorded[0];
                cache.lastUnit = flowUnit;
                lastDrawLegFlowsState.put(layer.getLayerId(), layer.getDrawFlows());
            }
        }

        // Draw from Cache
        AffineTransform imageToWorld = new AffineTransform();

        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        // Map image pixels to world units
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

        // Shift center:
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        AffineTransform originalTransform = g2d.getTransform();

        g2d.drawImage(cache.image, imageToWorld, null);


        g2d.setTransform(originalTransform);
    }

    private long drtTimeBin(DrtDataRegistry.DrtMode layer) {
        if (layer.getLegs().isTimeLinked()) {
            // Same truncating bin as the leg layers: at a bin size of 300, time 899 is bin 2.
            return (long) (panel.getCurrentTime() / layer.getLegs().getTimeBinSize());
        }
        return -1; // not time-linked
    }
}
