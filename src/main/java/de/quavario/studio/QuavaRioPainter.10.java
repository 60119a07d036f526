package de.quavario.studio;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerFlowDiffZone;
import de.quavario.studio.style.StylerTripFlow;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;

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

    /**
     * Per-layer cache state for the cached image layers. One entry per layer in
     * {@link #tripFlowCaches} / {@link #flowDiffZoneCaches}, keyed by the layer's id.
     */
    private static final class RowCache {
        BufferedImage image = null;
        double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
        int lastWidth = 0, lastHeight = 0;
        long lastTimeBin = -1;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;
        // Last tessellated draw list for {@link #paintTripFlows}: when only pan/zoom changed,
        // it is replayed from the recorded geometry instead of re-tessellating every flow.
        LayerDrawList drawList = null;
        float lastUnit = Float.NaN; // flow-width scale the draw list was rasterized with
        // Background refinement state used when only the flow-width scale changed.
        final SizeStep sizeStep = new SizeStep();
    }

    private final Map<String, RowCache> tripFlowCaches = new HashMap<>();
    private final Map<String, RowCache> flowDiffZoneCaches = new HashMap<>();
    private final Map<String, Boolean> lastDrawTripFlowsState = new HashMap<>();

    // Interruption handle checked while a cache is being rebuilt.
    private RenderInterruption interruption;

    /**
     * Draws each flow-difference zone as a translucent fill using
     * {@link StylerFlowDiffZone}, then an outline, then its optional label, through a padded
     * cached image. Selected zones are filled orange and outlined red.
     */
    private void paintFlowDiffZones(Graphics2D g2d,
            Function<MStudioCoord, MStudioCoord> getDisplayCoord,
            FlowComparisonManager layer) {

        // Pre-check for performance
        if (layer == null || !layer.getDrawZones() || !layer.hasData()) return;
        RowCache cache = cacheFor(flowDiffZoneCaches, layer.getLayerId());

        // 1. View & Selection State
        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();

        Set<FlowComparisonManager.DiffZone> selectedZones = panel.getSelectionModel().getSelectedFlowDiffZones();
        int currentSelectHash = selectedZones.hashCode();

        // 2. RESOLUTION TRICK
        // Detects if Java2D is downsampling the drawing (High DPI / Zoom Out) and renders
        // the cache at that higher resolution to prevent jagged polygon edges.
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // devScale is the device pixels per screen unit, rounded to two decimals so float noise
        // does not change the cache size. Example: transform scale 3.0 at view scale 1.5 gives
        // 2.0, so the cache is drawn at twice the resolution. Values below 1 or NaN (e.g. scale 0)
        // fall back to 1.
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) devScale = 1.0;

        // 3. Cache Invalidation Logic
        int padding = 400;
        double paddingThreshold = padding - 50; // 350px buffer before recalculating

        // Pan distance is measured in screen pixels (world delta times scale), so it can be
        // compared with the padding threshold. Example: moving 100 world units at scale 2 is 200
        // px, still inside the 350 px buffer.
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        // Before the first build lastViewScale is 0; the ratio is forced to 1 so the division
        // never runs, and cache.image being null still forces the rebuild.
        double scaleRatio = (cache.lastViewScale > 0) ? (s / cache.lastViewScale) : 1.0;

        // The cache is reused only while the view stays within the padding, the zoom is unchanged,
        // the panel size and selection match, and no redraw was forced.
        boolean cacheValid = cache.image != null &&
                scaleRatio > 0.5 && scaleRatio < 2.0 &&
                !scaleDiffers(cache.lastViewScale, s) &&       // cache was drawn at ~the current live zoom
                distMovedX < paddingThreshold &&
                distMovedY < paddingThreshold &&
                w == cache.lastWidth && h == cache.lastHeight &&
                currentSelectHash == cache.lastSelectionHash &&
                !cache.forceRedraw;

        // While caches are frozen, reuse the existing image as-is.
        if (shouldFreezeCaches() && cache.image != null) cacheValid = true;

        // Even when cacheValid ends up true with no image, the blit below would have nothing to
        // draw; the freeze override is only taken when an image already exists.
        if (!cacheValid) {
            // --- REBUILD CACHE ---
            int reqW = (int) Math.ceil((w + (2 * padding)) * devScale);
            int reqH = (int) Math.ceil((h + (2 * padding)) * devScale);

            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);

            // Create an offscreen graphics context for the cache
            Graphics2D g2dCache = target.createGraphics();
            // The Clear composite wipes the reused target to full transparency; without it, zones
            // from the previous rebuild would show through the new one.
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // BUILD TRANSFORM FOR CACHE (render at devScale on a centered offscreen grid)
            AffineTransform bufferTx = new AffineTransform();
            bufferTx.scale(devScale, devScale);
            bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
            bufferTx.scale(s, -s); // Y-Flip + Zoom
            bufferTx.translate(-cx, -cy);

            // The new image is swapped in only after a completed pass; otherwise the previous
            // image and view state are kept.
            boolean completed = rebuild(cache.image, () -> {
            g2dCache.setTransform(bufferTx);

            StylerFlowDiffZone styler = layer.getZoneStyler();
            boolean isOsmEnabled = panel.getDrawOsmBackground();
            boolean transformNeeded = isOsmEnabled && panel.getCoordinateTransformer().isTransformNeeded();
            final CoordinateTransformer transformer = panel.getCoordinateTransformer();
            float inverseScale = 1.0f / (float) s;

            // Read the zone set once so all passes below see the same zones.
            Collection<FlowComparisonManager.DiffZone> zonesSnapshot = layer.getZones();

            // Cache each zone's shape, transformed to OSM coordinates when needed.
            for (FlowComparisonManager.DiffZone zone : zonesSnapshot) {
                interruption.checkpoint();
                // A zone's shape is re-cached when there is none yet or when it was cached for the
                // other coordinate system (OSM on or off).
                if (zone.getCachedShape() == null || (zone.isCachedShapeOsm() != isOsmEnabled)) {
                    Shape shapeToCache;

                    if (transformNeeded) {
                        GeneralPath transformedPath = new GeneralPath();
                        PathIterator pi = zone.shape().getPathIterator(null);
                        double[] coords = new double[6];

                        while (!pi.isDone()) {
                            int type = pi.currentSegment(coords);
                            // Only the first coordinate pair of each segment is transformed, and
                            // only MOVETO, LINETO and CLOSE are copied; curve segments are not
                            // rebuilt. Points the transformer returns null for are dropped.
                            MStudioCoord c = transformer.transformMatsimToOsm(new MStudioCoord(coords[0], coords[1]));
                            if (c != null) {
                                if (type == PathIterator.SEG_MOVETO)
                                    transformedPath.moveTo(c.getX(), c.getY());
                                else if (type == PathIterator.SEG_LINETO)
                                    transformedPath.lineTo(c.getX(), c.getY());
                                else if (type == PathIterator.SEG_CLOSE)
                                    transformedPath.closePath();
                            }
                            pi.next();
                        }
                        shapeToCache = transformedPath;
                    } else {
                        shapeToCache = zone.shape();
                    }
                    zone.setCachedShape(shapeToCache, isOsmEnabled);
                }
            }

            // --- PASS A: STACKED FILLS (Walls of Color) ---
            Composite originalComposite = g2dCache.getComposite();
            // Fills are drawn translucent in their own pass before any outline, so overlapping
            // fills blend and the outlines drawn afterwards stay on top.
            g2dCache.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, layer.getZoneTransparency()));

            for (FlowComparisonManager.DiffZone zone : zonesSnapshot) {
                interruption.checkpoint();
                Shape shape = zone.getCachedShape();
                if (shape == null) continue;

                // Fill and outline passes both look up the rule for each zone, so both passes skip
                // the same hidden zones.
                StyleRule rule = styler.getRuleForZone(zone,panel);
                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                g2dCache.setColor(selectedZones.contains(zone) ? Color.ORANGE : rule.getColor());
                g2dCache.fill(shape);
            }
            g2dCache.setComposite(originalComposite); // Restore

            // --- PASS B: CRISP STROKES + SELECTION + LABELS ---
            BasicStroke selectionStroke = new BasicStroke(3.0f * inverseScale);

            // Cache strokes based on width to avoid object creation inside the loop
            java.util.Map<Float, BasicStroke> strokeCache = new java.util.HashMap<>();

            for (FlowComparisonManager.DiffZone zone : zonesSnapshot) {
                interruption.checkpoint();
                Shape shape = zone.getCachedShape();
                if (shape == null) continue;

                StyleRule rule = styler.getRuleForZone(zone,panel);
                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                // Draw Strokes / Selection Outlines
                if (selectedZones.contains(zone)) {
                    g2dCache.setColor(Color.RED);
                    g2dCache.setStroke(selectionStroke);
                    g2dCache.draw(shape);
                } else if (rule.getStrokeWidth() > 0.0) {
                    g2dCache.setColor(rule.getStrokeColor());
                    float strokeW = (float) (rule.getStrokeWidth() * inverseScale);
                    // Strokes are shared by float width, so zones with the same rule width reuse
                    // one BasicStroke.
                    g2dCache.setStroke(strokeCache.computeIfAbsent(strokeW, BasicStroke::new));
                    g2dCache.draw(shape);
                }

                // Draw Labels
                if (Boolean.TRUE.equals(rule.getShowLabel())) {
                    Rectangle2D bounds = shape.getBounds2D();
                    MStudioCoord displayCenter = getDisplayCoord.apply(zone.center());
                    java.awt.geom.Point2D.Double center = new java.awt.geom.Point2D.Double(displayCenter.getX(), displayCenter.getY());

                    // Approximate font size based on zone size
                    float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
                    drawLabel(g2dCache, rule, zone, center, 0.0, size);
                }
            }
            // Flush queued labels
            flushLabels();
            });
            g2dCache.dispose();

            // Replace the viewport cache only when the rebuild completed; otherwise the previous
            // image and view state are kept.
            if (completed) {
                // View state is recorded only together with the new image, so the blit always
                // places the image at the center it was drawn for.
                cache.image = swapIn(cache.image, target);

                cache.lastViewX = cx;
                cache.lastViewY = cy;
                cache.lastViewScale = s;
                cache.lastWidth = w;
                cache.lastHeight = h;
                cache.lastSelectionHash=currentSelectHash;
                cache.forceRedraw = false;
            }
        }

        // 4. THE BLIT & UNDISTORT (Center the cached image on its view center)
        AffineTransform imageToWorld = new AffineTransform();
        // The blit reverses the buffer transform: it moves image pixels back to world units around
        // the center the cache was built for. A cache drawn at a slightly different center
        // therefore lands in the right place.
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);

        // Undistort for High-DPI / Pinch-Zoom
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
        // Shifting by half the image size puts the image center on lastViewX/lastViewY, matching
        // the centered grid used while rendering.
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        // Draw to the actual screen
        AffineTransform originalTransform = g2d.getTransform();

        // The saved transform is restored after drawing so later layers see the same transform
        // they would have seen otherwise.
        g2d.drawImage(cache.image, imageToWorld, null);

        g2d.setTransform(originalTransform);
    }

    /**
     * Paints the flows of a trip layer as curved arrows through a padded cached image.
     * Selected flows are drawn orange, flows connected to a selected zone cyan.
     */
    private void paintTripFlows(Graphics2D g2d,
                                Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                                TripsLayerManager layer
                                ) {
        if (layer == null) return;
        RowCache cache = cacheFor(tripFlowCaches, layer.getLayerId());
        // --- 1. State & Visibility Checks ---
        // Skip entirely only when neither flows nor zones are enabled
        if (!layer.getDrawFlows() && !layer.getDrawZones()) return;

        TripsLayerManager mgr = layer;
        if (!mgr.hasData()) return;

        Set<TripsLayerManager.TripZone> selZones = panel.getSelectionModel().getSelectedTripZones();
        boolean hasZoneSelection = !selZones.isEmpty();
        // A missing entry (first paint of the layer) never equals the current flag, so the first
        // paint counts as a visibility change.
        boolean visibilityChanged = (!Boolean.valueOf(layer.getDrawFlows()).equals(lastDrawTripFlowsState.get(layer.getLayerId())));

        // EXIT: Only shortcut if we have no general flows to draw AND no zones selected to highlight
        if (!layer.getDrawFlows() && !hasZoneSelection) return;

        // Cache view key to detect changes in view state
        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();
        // Flow and zone selection folded into one hash for cache invalidation
        Set<TripsLayerManager.TripFlow> selectedFlows = panel.getSelectionModel().getSelectedTripFlows();
        // Flow and zone hashes are added, so a change to either selection normally invalidates the
        // cache; two different selections can still give the same sum.
        int currentSelectHash = selectedFlows.hashCode() + selZones.hashCode() ;

        double currentTime = panel.getCurrentTime();
        long currentBin = -1;
        if (mgr.isTimeLinked()) {
            // The time bin is the current time divided by the bin size, rounded toward zero.
            // Example: time 7250 with bin size 3600 gives bin 2. Layers not linked to time keep
            // -1, so time never invalidates them.
            currentBin = (long) (currentTime / mgr.getTimeBinSize());
        }

        // 2. THE IMAGE CACHE (Pan/Zoom Optimization)
        // A. Detect Background Rasterization & Scaling
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) devScale = 1.0;

        // B. Padding & Thresholds
        int padding = 400;
        double paddingThreshold = padding - 50;

        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        double scaleRatio = (cache.lastViewScale > 0) ? (s / cache.lastViewScale) : 1.0;

        // C. Validation
        boolean cacheValid = cache.image != null &&
                scaleRatio > 0.5 && scaleRatio < 2.0 &&
                !scaleDiffers(cache.lastViewScale, s) &&       // cache was drawn at ~the current live zoom
                distMovedX < paddingThreshold &&
                distMovedY < paddingThreshold &&
                w == cache.lastWidth && h == cache.lastHeight &&
                currentSelectHash == cache.lastSelectionHash &&
                currentBin == cache.lastTimeBin &&
                !visibilityChanged &&
                !cache.forceRedraw &&
                cache.drawList != null &&
                !cache.drawList.cannotReplay();

        // Re-record the draw list when the cache is invalid or its image size no longer fits.
        boolean needRecord = !cacheValid || cache.image.getWidth()
                != (int) Math.ceil((w + (2 * padding)) * devScale)
                || cache.image.getHeight() != (int) Math.ceil((h + (2 * padding)) * devScale);
        // A changed flow-width scale alone keeps the recorded list but needs a new raster.
        float flowUnit = layer.getFlowWidthScale();
        boolean cacheUncontaminated = !needRecord;
        // A valid cache drawn with another flow-width scale is invalid for display but keeps its
        // recorded list; this is the refinement case below.
        cacheValid = cacheUncontaminated && flowUnit == cache.lastUnit;

        // While caches are frozen, reuse the existing image as-is.
        if (shouldFreezeCaches() && cache.image != null) cacheValid = true;

        // If cacheValid is false, we rebuild.
        // We check distances and scale differences to decide if we can reuse 'cache.image'
        // and just shift the coordinate system, or if we need to rasterize a fresh 'cache.image'.

        int reqW = (int) Math.ceil((w + (2 * padding)) * devScale);
        int reqH = (int) Math.ceil((h + (2 * padding)) * devScale);
        // A replay keeps the view center the recorded image was drawn around.
        double bufferCx = needRecord ? cx : cache.lastViewX;
        double bufferCy = needRecord ? cy : cache.lastViewY;

        // Only the flow-width scale changed: refine in the background from the recorded list.
        if (!cacheValid && !needRecord) {
            // The background result is taken only if the same draw list is still current and the
            // image size still matches; otherwise it is dropped and the current image stays.
            if (sizeStepInBackground(cache.sizeStep, cache.drawList, flowUnit, reqW, reqH,
                    bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                    (shapes, unit, image) -> {
                        if (cache.drawList == shapes && cache.image != null
                                && cache.image.getWidth() == image.getWidth()
                                && cache.image.getHeight() == image.getHeight()) {
                            cache.image = swapIn(cache.image, image);
                            cache.lastUnit = unit;
                            return true;
                        }
                        return false;
                    })) cacheValid = true;
        }

        if (!cacheValid) {
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
            Graphics2D g2dCache = target.createGraphics();

            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Build the buffer transform once per paint
            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);

            // 2-Phase Rendering: raster a recorded list, or tessellate, record and rasterize.
            // Pan/zoom only changes the raster transform; a content change re-tessellates,
            // which rebuilds the list. The cache is swapped in only when rebuild() completes.
            // One-element holder so the rebuild closure can publish a fresh draw list.
            LayerDrawList[] recorded = {cache.drawList};
            boolean completed = rebuild(cache.image, () -> {
            g2dCache.setTransform(bufferTx);
            // Replay path: the recorded geometry is drawn again with the current transform and
            // flow unit, without styling or selection work.
            if (!needRecord) {
                recorded[0].raster(target, bufferTx, flowUnit,
                        interruption::checkpoint, this::drawShape);
                return;
            }
            recorded[0] = new LayerDrawList();
            LayerDrawList out = recorded[0];

            // --- Visible Layer Flow Drawing Loop ---
            StylerTripFlow styler = layer.getFlowStyler();
            float globalScale = layer.getFlowWidthScale();
            float viewScale = (float) s;
            int minCountThreshold = layer.getMinFlowCount();

            for (TripsLayerManager.TripFlow flow : mgr.getFlows()) {
                interruption.checkpoint();
                final boolean isSelected = selectedFlows.contains(flow);
                // --- VISIBILITY FILTER ---
                int count = mgr.getActiveCount(flow.counts());
                // Flows with no active trips in the current selection or time are never recorded,
                // whatever their style.
                if (count == 0) continue;

                final boolean connectedToSelectedZone =
                        hasZoneSelection && (selZones.contains(flow.from()) || selZones.contains(flow.to()));

                // Draw when general flows are enabled, or, with them disabled, only a selected flow;
                // both require the minimum count
                boolean case1 = !layer.getDrawFlows() && (count >= minCountThreshold && isSelected);
                boolean case2 = layer.getDrawFlows() && (count >= minCountThreshold);

                // SKIP IF THE FLOW STATUS IS INVALID
                if (case1 || case2) {

                    MStudioCoord from = getDisplayCoord.apply(flow.from().center());
                    MStudioCoord to = getDisplayCoord.apply(flow.to().center());

                    if (from == null || to == null) continue;

                    // --- STYLE CALCULATION ---
                    StyleRule rule = styler.getRuleForFlow(flow, panel);
                    Double ruleWidth = rule.getWidth();
                    // A non-positive rule width hides the flow; a missing width counts as 1.
                    if (ruleWidth != null && ruleWidth <= 0) continue;

                    double widthNotNull = ruleWidth != null ? ruleWidth.doubleValue() : 1.0;
                    // Width grows with log(count+1), so large flows do not dominate. Example:
                    // count 99, rule width 2, global scale 1 gives about 9.21 px; at view scale 2
                    // that is about 4.6 world units.
                    float rawScreenPixelWidth = (float) (Math.log(count + 1) * widthNotNull * globalScale);
                    float finalScreenPixelWidth = Math.max(0.01f, rawScreenPixelWidth);
                    float worldStrokeWidth = finalScreenPixelWidth / viewScale;

                    boolean isBidirectional = (flow.bidirectional());

                    // --- GEOMETRY CALCULATION ---
                    double dx = to.getX() - from.getX();
                    double dy = to.getY() - from.getY();
                    double curveFactor = 0.15;
                    double midX = (from.getX() + to.getX()) / 2;
                    double midY = (from.getY() + to.getY()) / 2;
                    // The control point is moved sideways from the midpoint by 15% of the flow
                    // vector turned 90 degrees, so A→B and B→A curve to opposite sides and do not
                    // overlap.
                    double ctrlX = midX - (dy * curveFactor);
                    double ctrlY = midY + (dx * curveFactor);

                    // Shorten the curve to make room for the arrow head
                    double arrowLength = worldStrokeWidth * 3.0;

                    // Calc the vector from Control Point to End Point
                    double tanDx = to.getX() - ctrlX;
                    double tanDy = to.getY() - ctrlY;
                    double tanLen = Math.sqrt(tanDx * tanDx + tanDy * tanDy);

                    // Default to full length if the control point is super close
                    double lineEndX = to.getX();
                    double lineEndY = to.getY();
                    double lineStartX = from.getX();
                    double lineStartY = from.getY();

                    // The end is pulled back by three stroke widths along the control-to-end
                    // direction, leaving room for the arrow head. When the tangent is no longer
                    // than that, the line keeps its full length.
                    if (tanLen > arrowLength) {
                        double shortenRatio = arrowLength / tanLen;
                        lineEndX = to.getX() - (tanDx * shortenRatio);
                        lineEndY = to.getY() - (tanDy * shortenRatio);

                        if (isBidirectional) {
                            // Calc vector for the start arrow
                            double startTanDx = from.getX() - ctrlX;
                            double startTanDy = from.getY() - ctrlY;
                            double startTanLen = Math.sqrt(startTanDx * startTanDx + startTanDy * startTanDy);
                            // startTanLen is nonzero here: the control point is offset from the
                            // midpoint, so it meets from only when from and to coincide, and then
                            // tanLen is 0 and this branch is skipped.
                            double startShortenRatio = arrowLength / startTanLen;

                            // Pull back the Start Point
                            lineStartX = from.getX() - (startTanDx * startShortenRatio);
                            lineStartY = from.getY() - (startTanDy * startShortenRatio);
                        }
                    }

                    // Record the flow in the draw list
                    Color drawColor = rule.getColor();
                    if (isSelected)
                        drawColor = Color.ORANGE;
                    else if (connectedToSelectedZone)
                        drawColor = Color.CYAN; // Distinct color for connected flows

                    // Full endpoints are recorded along with the unscaled width; the flow unit and
                    // 1/s are applied at raster time, so a changed flow-width scale can reuse this
                    // list. Flag bit 0x1 marks highlighted flows, 0x2 bidirectional ones.
                    out.flow(from.getX(), from.getY(), to.getX(), to.getY(), drawColor,
                            (float) (Math.log(count + 1) * widthNotNull),
                            (byte) ((isSelected || connectedToSelectedZone ? 0x1 : 0) |
                                    (isBidirectional ? 0x2 : 0)),
                            1.0 / s);

                    // Only draw label for SIGNIFICANT flows to prevent unreadable clutter
                    // Skip when the flow is smaller than 0.05 pixels
                    if (!isSelected && !connectedToSelectedZone && rawScreenPixelWidth < 0.05f) continue;

                    // Calculate the exact mathematical middle of the curve at t=0.5.
                    // Quadratic Bezier equation: (0.25 * Start) + (0.50 * Control) + (0.25 * End)
                    double midCurveX = 0.25 * lineStartX + 0.5 * ctrlX + 0.25 * lineEndX;
                    double midCurveY = 0.25 * lineStartY + 0.5 * ctrlY + 0.25 * lineEndY;
                    int queued = pendingLabels.size();
                    drawLabel(g2dCache, rule, flow, new Point2D.Double(midCurveX, midCurveY), 0, worldStrokeWidth * 10.0f);
                    // A label was queued that a replay cannot reproduce: mark the list so the
                    // next frame rebuilds instead of replaying it.
                    if (pendingLabels.size() > queued) out.markCannotReplay();
                }
            }
            out.raster(target, bufferTx, flowUnit, interruption::checkpoint, this::drawShape);
            // Flush queued labels
            flushLabels();
            });
            g2dCache.dispose();

            // Swap the fresh cache in only on a completed rebuild; otherwise the previous
            // image and state are kept.
            if (completed) {
                cache.image = swapIn(cache.image, target);
                // The stored center is the buffer center, which on a replay is the older one; this
                // keeps the blit aligned with the rasterized image.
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
                // The flag is stored only after a completed rebuild, so an interrupted rebuild
                // still counts as a visibility change on the next frame.
                lastDrawTripFlowsState.put(layer.getLayerId(), layer.getDrawFlows());
            }
        }

        // 4. THE BLIT & UNDISTORT (Center Offset & Scale Correction)
        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        // Same undistortion as for zones: one image pixel equals 1/(scale × devScale) world units,
        // and Y is flipped back.
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        AffineTransform originalTransform;
        originalTransform = g2d.getTransform();
        g2d.drawImage(cache.image, imageToWorld, null);
        g2d.setTransform(originalTransform);
    }

}
