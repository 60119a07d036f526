package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerCounts;
import de.quavario.studio.style.StylerLeg;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

public class QuavaRioPainter {

    /**
     * A layer's cached rasterisation and the view it was drawn under. Kept per layer so one
     * can be replayed, resized or reused independently of the others. {@code drawList} is what the
     * cached image was recorded from; {@code lastUnit} is the width unit that produced it,
     * the reference for a {@link SizeStep}.
     */
    private static final class RowCache {
        BufferedImage image = null;
        double lastViewX = 0.0, lastViewY = 0.0, lastViewScale = 0.0;
        int lastWidth = 0, lastHeight = 0;
        long lastTimeBin = -1L;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;
        LayerDrawList drawList = null;
        float lastUnit = Float.NaN;
        final SizeStep sizeStep = new SizeStep();
    }

    private final QuavaRioPanel panel;

    // Labels collected during draw passes, resolved together at flushLabels()
    private final List<PendingLabel> pendingLabels = new ArrayList<>();

    // One RowCache per leg layer, keyed by the layer's id
    private final Map<String, RowCache> legRawCaches = new HashMap<>();

    // Checkpoints that let a superseded render be abandoned
    private RenderInterruption interruption;

    private void paintCounts(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, CountsManager countsManager) {
        if (countsManager == null || !countsManager.isVisible() || !countsManager.hasData()) return;
        Quadtree spatialIndex = countsManager.getSpatialIndex();
        Envelope queryEnvelope = getQueryEnvelopeInNativeCRS();
        if (spatialIndex == null || queryEnvelope == null) return;
        java.util.List<CountStation> visibleCounts = spatialIndex.query(queryEnvelope);
        if (visibleCounts.isEmpty()) return;
        java.util.Set<CountStation> selectedCounts = panel.getSelectionModel().getSelectedCounts();
        StylerCounts styler = countsManager.getStyler();
        Network network = panel.networkFor(countsManager);
        if (network == null) return;
        double globalScale = countsManager.getScale();
        double viewScale = panel.getViewState().getScale();
        for (CountStation count : visibleCounts) {
            Link link = network.getLinks().get(count.getLinkId());
            if (link == null) continue;
            MStudioCoord displayCoord;
            boolean isDragging = (count == panel.getCountBeingDragged());
            if (isDragging && panel.getCurrentSnapLink() != null) {
                MStudioCoord linkCoord = panel.getCurrentSnapLink().getCoord();
                displayCoord = getDisplayCoord.apply(linkCoord);
            } else {
                displayCoord = getDisplayCoord.apply(link.getCoord());
            }
            if (displayCoord == null) continue;
            StyleRule rule = styler.getRuleForCount(count, panel);
            if (Boolean.FALSE.equals(rule.getVisible())) continue;
            Double ruleWidth = rule.getWidth();
            double widthNotNull = (ruleWidth != null) ? ruleWidth : 1.0;
            float size = (float) (globalScale * widthNotNull);
            float minWorldSize = (float) (4.0 / viewScale);
            if (size < minWorldSize) size = minWorldSize;
            if (isDragging) {
                g2d.setColor(Color.CYAN);
                float highlightSize = size * 1.8f;
                g2d.fill(new Ellipse2D.Double(displayCoord.getX() - highlightSize / 2, displayCoord.getY() - highlightSize / 2, highlightSize, highlightSize));
            } else if (selectedCounts.contains(count)) {
                g2d.setColor(Color.YELLOW);
                float highlightSize = size * 1.5f;
                g2d.fill(new Ellipse2D.Double(displayCoord.getX() - highlightSize / 2, displayCoord.getY() - highlightSize / 2, highlightSize, highlightSize));
            }
            g2d.setColor(rule.getColor());
            AffineTransform originalTransform = g2d.getTransform();
            g2d.translate(displayCoord.getX(), displayCoord.getY());
            drawShape(g2d, rule, size);
            g2d.setTransform(originalTransform);
            drawLabel(g2d, rule, count, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), 0.0, size);
        }
        flushLabels();
    }

    private void paintLegs(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, LegsLayerManager layer) {
        if (layer == null) return;
        RowCache cache = cacheFor(legRawCaches, layer.getLayerId());
        LegsLayerManager mgr = layer;
        if (!layer.getDrawRaw() || !mgr.hasData()) return;
        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();
        java.util.Set<LegsLayerManager.SimpleLeg> selectedLegs = panel.getSelectionModel().getSelectedLegs();
        int currentSelectHash = selectedLegs.hashCode();
        double currentTime = panel.getCurrentTime();
        long currentBin = -1;
        if (mgr.isTimeLinked()) {
            currentBin = (long)(currentTime / mgr.getTimeBinSize());
        }
        // correct for screen scaling, rounded to two decimals so it stays stable across zoom steps
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) devScale = 1.0;
        int padding = 400;
        double paddingThreshold = padding - 50;
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        double scaleRatio = cache.lastViewScale > 0 ? s / cache.lastViewScale : 1.0;
        boolean cacheValid = cache.image != null
                && scaleRatio > 0.5 && scaleRatio < 2.0
                && !scaleDiffers(cache.lastViewScale, s)
                && distMovedX < paddingThreshold && distMovedY < paddingThreshold
                && w == cache.lastWidth && h == cache.lastHeight
                && currentSelectHash == cache.lastSelectionHash
                && currentBin == cache.lastTimeBin
                && !cache.forceRedraw
                && cache.drawList != null && !cache.drawList.cannotReplay();
        boolean contentChanged = !cacheValid
                || cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
                || cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);

        // width unit for the raster path, so a width change repaints the cached image
        float widthUnit = (float) (layer.getWidthScale() * (1.0 / s));
        cacheValid = !contentChanged && widthUnit == cache.lastUnit;

        // while caches are frozen, keep showing the existing image instead of rebuilding
        if (shouldFreezeCaches() && cache.image != null) cacheValid = true;

        int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
        int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
        // a fresh image follows the current centre, a reused one keeps the centre it was built around
        double bufferCx = contentChanged ? cx : cache.lastViewX;
        double bufferCy = contentChanged ? cy : cache.lastViewY;

        if (!cacheValid && !contentChanged
                && sizeStepInBackground(cache.sizeStep, cache.drawList, widthUnit, reqW, reqH,
                bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                (shapes, unit, image) -> {
                    if (cache.drawList != shapes
                            || cache.image == null
                            || cache.image.getWidth() != image.getWidth()
                            || cache.image.getHeight() != image.getHeight()) return false;
                    cache.image = swapIn(cache.image, image);
                    cache.lastUnit = unit;
                    return true;
                })) {
            cacheValid = true;
        }

        if (!cacheValid) {
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
            Graphics2D g2dCache = target.createGraphics();
            g2dCache.setComposite(AlphaComposite.Clear);
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
            // holds the draw list the rebuild ends up with: the existing one on replay, a fresh one otherwise
            LayerDrawList[] recorded = { cache.drawList };
            g2dCache.setTransform(bufferTx);
            boolean completed = rebuild(cache.image,
                    () -> {
                        if (!contentChanged) {
                            // pure replay of the existing recording
                            recorded[0].raster(target, bufferTx, widthUnit, interruption::checkpoint, this::drawShape);
                            return;
                        }
                        recorded[0] = new LayerDrawList();
                        LayerDrawList out = recorded[0];
                        double worldPadding = padding / s;
                        Envelope screenEnv = getQueryEnvelopeInNativeCRS();
                        Envelope queryEnv = null;
                        if (screenEnv != null) {
                            queryEnv = new Envelope(screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding, screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding);
                        }
                        List<LegsLayerManager.SimpleLeg> visibleLegs;
                        if (mgr.isTimeLinked()) {
                            visibleLegs = mgr.getFilteredLegs();
                        } else if (queryEnv != null) {
                            visibleLegs = mgr.getLegSpatialIndex().query(queryEnv);
                        } else {
                            visibleLegs = new ArrayList<>();
                        }
                        if (!visibleLegs.isEmpty()) {
                            StylerLeg styler = layer.getRawStyler();
                            float widthScale = layer.getWidthScale();
                            float inverseScale = (float) (1.0 / s);
                            for (LegsLayerManager.SimpleLeg leg : visibleLegs) {
                                interruption.checkpoint();
                                MStudioCoord start = getDisplayCoord.apply(leg.start());
                                MStudioCoord end = getDisplayCoord.apply(leg.end());
                                if (start == null || end == null) continue;
                                boolean isSelected = selectedLegs.contains(leg);
                                StyleRule rule = styler.getRuleForLeg(leg, panel);
                                if (Boolean.FALSE.equals(rule.getVisible())) continue;
                                Double width = rule.getWidth();
                                if (width != null && width <= 0) continue;
                                float strokeWidth = width != null ? width.floatValue() : 1.0f;
                                strokeWidth *= (widthScale * inverseScale);
                                float widthFactor = width != null ? width.floatValue() : 1.0f;
                                if (isSelected) {
                                    out.arrow(start.getX(), start.getY(), end.getX(), end.getY(), Color.YELLOW, widthFactor * 2.5f);
                                }
                                out.arrow(start.getX(), start.getY(), end.getX(), end.getY(), rule.getColor(), widthFactor);
                                Point2D.Double center = new Point2D.Double((start.getX() + end.getX()) / 2, (start.getY() + end.getY()) / 2);
                                double labelAngle = Math.atan2(end.getY() - start.getY(), end.getX() - start.getX());
                                // a recording whose labels were queued cannot be replayed later
                                int queued = pendingLabels.size();
                                drawLabel(g2dCache, rule, leg, center, labelAngle, strokeWidth * 10.0f);
                                if (pendingLabels.size() > queued) out.markCannotReplay();
                            }
                        }
                        out.raster(target, bufferTx, widthUnit, interruption::checkpoint, this::drawShape);
                        flushLabels();
                    });
            g2dCache.dispose();
            if (completed) {
                cache.image = swapIn(cache.image, target);
                cache.lastViewX = bufferCx;
                cache.lastViewY = bufferCy;
                cache.lastViewScale = s;
                cache.lastWidth = w;
                cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectHash;
                cache.lastTimeBin = currentBin;
                cache.forceRedraw = false;
                cache.drawList = recorded[0];
                cache.lastUnit = widthUnit;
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
