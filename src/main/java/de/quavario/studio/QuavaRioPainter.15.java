package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.heatmap.HeatmapSource;
import de.quavario.studio.network.NetworkChangeTimeline;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerLink;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;

public class QuavaRioPainter {

    private final QuavaRioPanel panel;

    private static final class LinkCache {
        BufferedImage image = null;
        double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
        int lastPanelWidth = 0, lastPanelHeight = 0;
        boolean forceRedraw = false;
        long lastProcessedTimeBin = -1;
        int lastProcessedChangeStep = -1;
        // Recorded paint ops of the last full build; lets a line-width change
        // re-rasterize without rebuilding the draw list.
        LayerDrawList drawList = null;
        float lastWidthUnit = Float.NaN;
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, LinkCache> linkCaches = new HashMap<>();

    private static final class NodeCache {
        BufferedImage image = null;
        double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
        int lastWidth = 0, lastHeight = 0;
        int lastSelectionHash = 0;
        double lastRadius = -1.0;
        boolean forceRedraw = false;
        long lastProcessedTimeBin = -1;
        // Recorded paint ops of the last node build; same idea as
        // LinkCache.drawList.
        LayerDrawList drawList = null;
        final SizeStep sizeStep = new SizeStep();
    }
    private final Map<String, NodeCache> nodeCaches = new HashMap<>();

    private final Map<String, Map<Id<Link>, Map<String, Object>>> dynamicAttributeCaches = new ConcurrentHashMap<>();

    private boolean isContinuousUpdateRequired = false;
    private RenderInterruption interruption;

    /**
     * Forces cache invalidation for all network layers.
     */
    public void invalidateLinkCache() {
        // Resetting the processed bin and step forces the next paint to treat dynamic data as
        // changed.
        for (LinkCache cache : linkCaches.values()) {
            cache.forceRedraw = true;
            cache.lastProcessedTimeBin = -1;
            cache.lastProcessedChangeStep = -1;
        }
        // Purge link-cache entries whose layer has been removed.
        linkCaches.keySet().removeIf(id -> panel.getNetworkLayerById(id) == null);
        // Dynamic attribute values are read again after invalidation.
        dynamicAttributeCaches.clear();
        for (NodeCache cache : nodeCaches.values()) {
            cache.forceRedraw = true;
            cache.lastProcessedTimeBin = -1;
        }
        // Link/node geometry feeds the heatmap, so mark it stale too.
        heatmapStale(HeatmapSource.LINKS, HeatmapSource.NODES);
        panel.repaint();
    }

    private long getCurrentTimeBin(double timeInSeconds, double binSize) {
        // Example: 5400 s with 900 s bins is bin 6; the cast truncates toward zero.
        return (long) (timeInSeconds / binSize);
    }

    private void paintSelectedVehiclePath(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
        Set<SelectionModel.SelectedVehicle> selectedVehicles = panel.getSelectionModel().getSelectedVehicleRefs();
        // The path is drawn only when exactly one vehicle is selected.
        if (selectedVehicles.isEmpty() || selectedVehicles.size() != 1) return;

        SelectionModel.SelectedVehicle selectedVehicleRef = selectedVehicles.iterator().next();
        Id<Vehicle> selectedVehicleId = selectedVehicleRef.vehicleId();
        EventsProcessing eventsManager = panel.getEventsLayerById(selectedVehicleRef.layerId());
        Network network = eventsManager != null ? panel.networkFor(eventsManager) : null;
        if (eventsManager == null || network == null || !eventsManager.isVehicleTracked(selectedVehicleId)) return;

        List<VehicleMovementHandler.VehicleLinkInfo> history = eventsManager.getMovementHistory(selectedVehicleId);
        if (history == null || history.isEmpty()) return;

        double currentTime = panel.getCurrentTime();
        double linkOffset = panel.linkOffsetFor(eventsManager);
        double scale = panel.getViewState().getScale();

        Color pastColor = new Color(255, 200, 0, 100);
        Color futureColor = new Color(255, 200, 0, 100);
        Color currentColor = new Color(255, 200, 0, 100);

        float baseLinkWidth = (float) (panel.getLinkStrokeWidth() / scale);
        float pathStrokeWidth = baseLinkWidth * 5.0f;
        BasicStroke pathStroke = new BasicStroke(pathStrokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
        BasicStroke currentLinkStroke = new BasicStroke(pathStrokeWidth * 1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        for (VehicleMovementHandler.VehicleLinkInfo info : history) {
            Link link = network.getLinks().get(info.linkId());
            if (link == null) continue;

            MStudioCoord fromDisplay = getDisplayCoord.apply(link.getFromNode().getCoord());
            MStudioCoord toDisplay = getDisplayCoord.apply(link.getToNode().getCoord());

            // Shift the segment sideways by the layer's link offset
            double offX = 0.0;
            double offY = 0.0;
            if (linkOffset != 0.0) {
                double dx = toDisplay.getX() - fromDisplay.getX();
                double dy = toDisplay.getY() - fromDisplay.getY();
                double len = Math.sqrt(dx * dx + dy * dy);
                // Zero-length links get no offset, which avoids dividing by zero.
                if (len > 1e-6) {
                    // Perpendicular to the segment direction, scaled to the offset distance.
                    offX = -dy / len * linkOffset;
                    offY = dx / len * linkOffset;
                }
            }

            // Enter time is inclusive and leave time exclusive, so at a boundary only the next
            // link counts as current.
            boolean isCurrent = currentTime >= info.enterTime() && currentTime < info.leaveTime();
            if (isCurrent) {
                g2d.setColor(currentColor);
                g2d.setStroke(currentLinkStroke);
            } else if (currentTime >= info.leaveTime()) {
                g2d.setColor(pastColor);
                g2d.setStroke(pathStroke);
            } else {
                g2d.setColor(futureColor);
                g2d.setStroke(pathStroke);
            }
            g2d.draw(new Line2D.Double(fromDisplay.getX() + offX, fromDisplay.getY() + offY,
                    toDisplay.getX() + offX, toDisplay.getY() + offY));
        }
    }

    /**
     * Bin size for the given layer's link styler (the panel's styler when the
     * layer is null).
     */
    double determineLinkBinSize(NetworkLayer networkLayer) {
        return determineLinkBinSize(networkLayer != null
                ? networkLayer.getLinkStyler() : null);
    }

    /**
     * Returns hourly bins (3600 s) when the rules only reference hourly
     * attributes (…_hour / …_3600), otherwise 15 min bins (900 s).
     */
    private double determineLinkBinSize(StylerLink styler) {
        boolean referencesHourly = false;
        boolean referencesSubHourly = false;
        // A null styler falls back to the panel's styler.
        List<StyleRule> rules = (styler != null ? styler : panel.getLinkStyler()).getRules();

        for (StyleRule rule : rules) {
            String attr = rule.getAttributeName();
            if (attr != null) {
                // Hourly bins are chosen only when nothing references sub-hourly data; any
                // 15-minute reference, or none at all, gives 900 s.
                if (attr.contains("_hour") || attr.contains("_3600")) referencesHourly = true;
                if (attr.contains("_15min") || attr.contains("_900")) referencesSubHourly = true;
            }
            // Label attributes count only when labels are shown.
            if (Boolean.TRUE.equals(rule.getShowLabel())) {
                String labelAttr = rule.getLabelAttributeName();
                if (labelAttr != null) {
                    if (labelAttr.contains("_hour") || labelAttr.contains("_3600")) referencesHourly = true;
                    if (labelAttr.contains("_15min") || labelAttr.contains("_900")) referencesSubHourly = true;
                }
            }
        }

        if (referencesHourly && !referencesSubHourly) {
            return 3600.0;
        }
        return 900.0;
    }

    private void paintLinks(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, NetworkLayer networkLayer) {
        if (networkLayer == null || !networkLayer.getDrawLinks()) return;

        // 0. Check if snapping is in progress and paint the temporary path directly
        LinkCache linkCache = linkCacheFor(networkLayer.getLayerId());
        boolean isEditLayer = (networkLayer == panel.getEditNetworkLayer());
        // The temporary snapped path is drawn before and under the cached network buffer, which is
        // drawn afterwards.
        if (isEditLayer && panel.isRouteSnappingInProgress()) {
            List<List<Id<Link>>> pathsToDraw = new ArrayList<>();

            if (panel.getCurrentMode() == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE) {
                Map<PtRoute, List<Id<Link>>> draggedPaths = panel.getInteractionHandler().getActiveDraggedPaths();
                if (draggedPaths != null && !draggedPaths.isEmpty()) {
                    pathsToDraw.addAll(draggedPaths.values());
                }
            } else if (panel.getTemporarySnappedPath() != null) {
                pathsToDraw.add(panel.getTemporarySnappedPath());
            }

            if (!pathsToDraw.isEmpty()) {
                // Use a bright, semi-transparent color
                if (panel.getCurrentMode() == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE) {
                    g2d.setColor(new Color(255, 0, 255, 150)); // Magenta for edit
                } else {
                    g2d.setColor(new Color(255, 100, 0, 150));
                }

                float linkWorldWidth = (float) (panel.getLinkStrokeWidth() / panel.getViewState().getScale());
                float transitWorldWidth = (float) panel.getTransitLineBaseWorldStrokeWidth();
                // Draw significantly thicker (2x the max of base widths)
                float strokeWidth = Math.max(transitWorldWidth, linkWorldWidth) * 2.0f;

                g2d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

                double linkOffset = panel.getLinkOffset();
                double effectiveOffset = linkOffset;
                if (panel.getCurrentMode() == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE ||
                        panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE ||
                        panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS) {
                    // Route editing modes push the preview 30% further out than the plain link
                    // offset.
                    effectiveOffset = linkOffset * 1.3;
                }

                for (List<Id<Link>> path : pathsToDraw) {
                    for (Id<Link> linkId : path) {
                        Link link = panel.getNetwork().getLinks().get(linkId);
                        if (link != null) {
                            MStudioCoord from = getDisplayCoord.apply(link.getFromNode().getCoord());
                            MStudioCoord to = getDisplayCoord.apply(link.getToNode().getCoord());

                            double x1 = from.getX();
                            double y1 = from.getY();
                            double x2 = to.getX();
                            double y2 = to.getY();

                            // Offsets near zero skip the sideways shift.
                            if (Math.abs(effectiveOffset) > 1e-9) {
                                double dx = x2 - x1;
                                double dy = y2 - y1;
                                double len = Math.sqrt(dx * dx + dy * dy);
                                if (len > 1e-6) {
                                    double ox = -dy / len * effectiveOffset;
                                    double oy = dx / len * effectiveOffset;
                                    x1 += ox;
                                    y1 += oy;
                                    x2 += ox;
                                    y2 += oy;
                                }
                            }
                            g2d.draw(new Line2D.Double(x1, y1, x2, y2));
                        }
                    }
                }
            }
        }

        ViewState viewState = panel.getViewState();

        // Check if the current styler needs event data
        Set<String> knownDynamicAttrs = new HashSet<>();
        if (panel.getRailsimDynamicLinkAttributes() != null) {
            knownDynamicAttrs.addAll(panel.getRailsimDynamicLinkAttributes().getKnownDynamicAttributeNames());
        }
        EventsProcessing layerRun = panel.runFor(networkLayer);
        if (layerRun != null) {
            knownDynamicAttrs.addAll(layerRun.getKnownDynamicLinkAttributesFromEvents());
        }

        // A styler that reads an attribute of the change timeline needs a
        // re-raster whenever the change step moves, same as a binned read.
        boolean styleUsesBinnedData = networkLayer.getLinkStyler().referencesDynamicAttributes(knownDynamicAttrs);
        NetworkChangeTimeline changeTimeline = networkLayer.getChangeTimeline();
        boolean styleUsesChangeEvents = changeTimeline != null
                && networkLayer.getLinkStyler().referencesDynamicAttributes(changeTimeline.getAttributeNames());
        boolean styleUsesDynamicData = styleUsesBinnedData || styleUsesChangeEvents;

        boolean isContinuous = isContinuousUpdateRequired;
        double binSize = determineLinkBinSize(networkLayer);
        double currentTime = panel.getCurrentTime();
        long currentBin = getCurrentTimeBin(currentTime, binSize);
        // Minus one when the styler ignores the change timeline; it is stored into
        // lastProcessedChangeStep only after a completed data-driven rebuild.
        int currentChangeStep = styleUsesChangeEvents ? changeTimeline.stepAt(currentTime) : -1;
        // The bin and change-step comparisons are gated by their own flags, so a styler reading
        // only timeline attributes ignores bin moves and vice versa.
        boolean binChanged = (styleUsesBinnedData && currentBin != linkCache.lastProcessedTimeBin)
                || (styleUsesChangeEvents && currentChangeStep != linkCache.lastProcessedChangeStep);

        // Continuous mode treats dynamic data as changed on every paint; otherwise only a moved
        // time bin or change step triggers it, and only when the styler reads dynamic data at all.
        boolean dataChanged = styleUsesDynamicData && (isContinuous ? true : binChanged);

        // Render the cache at the device pixel ratio carried by the graphics
        // transform, so HiDPI screens get a full-resolution buffer.
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // Device pixel ratio is the graphics scale divided by the view scale, rounded to two
        // decimals to absorb float noise. Example: transform scale 3.0 with view scale 1.5 gives
        // 2.0, so the buffer is twice the panel resolution.
        double devScale = Math.round((currentTxScaleX / viewState.getScale()) * 100.0) / 100.0;
        // A NaN ratio or one below 1 falls back to 1, so the buffer is never smaller than the
        // logical panel size.
        if (devScale < 1.0 || Double.isNaN(devScale)) {
            devScale = 1.0;
        }

        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();

        // The buffer covers the panel plus padding on all sides, so small pans reuse it
        int padding = isContinuousUpdateRequired ? 50 : 400;
        // A pan is tolerated up to 50 px less than the padding, so the visible area always stays
        // inside the buffer. Example: padding 400 gives a 350 px threshold; padding 50 gives 0, so
        // any pan rebuilds.
        double paddingThreshold = Math.max(0, padding - 50);

        // View translation is in world units; multiplying by the scale gives screen pixels,
        // matching the pixel threshold.
        double distMovedX = Math.abs((cx - linkCache.lastViewX) * s);
        double distMovedY = Math.abs((cy - linkCache.lastViewY) * s);
        // A cache with no recorded scale yet counts as ratio 1; the rebuild then comes from the
        // null image instead.
        double scaleRatio = (linkCache.lastViewScale > 0) ? (s / linkCache.lastViewScale) : 1.0;
        // Rebuild on large zoom jumps, a changed scale, a resized panel or a pan beyond the padding
        boolean viewChanged = scaleRatio > 2.0 || scaleRatio < 0.5
                || QuavaRioPainter.scaleDiffers(linkCache.lastViewScale, s)
                || w != linkCache.lastPanelWidth
                || h != linkCache.lastPanelHeight
                || distMovedX > paddingThreshold || distMovedY > paddingThreshold;

        // Example: an 800x600 panel with padding 400 at device ratio 2.0 needs a 3200x2800 buffer.
        int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
        int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

        boolean isSpiderOverlayActive = panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW
                && panel.getSpiderManager().hasData();

        // Stroke width in world units for the raster
        float widthUnit = (isSpiderOverlayActive ? 0.1f : (float) networkLayer.getLinkStrokeWidth())
                * (1.0f / (float) s);

        boolean contentChanged = viewChanged || linkCache.forceRedraw || dataChanged
                || linkCache.image == null
                || linkCache.image.getWidth() != reqW
                || linkCache.image.getHeight() != reqH
                || linkCache.drawList == null || linkCache.drawList.cannotReplay();

        // A width-only change replays the recorded draw list in the background;
        // content changes rebuild the buffer.
        boolean widthDirty = widthUnit != linkCache.lastWidthUnit;
        boolean repaintBuffer = contentChanged || widthDirty;
        // While caches are frozen, keep the last built image.
        if (shouldFreezeCaches() && linkCache.image != null) repaintBuffer = false;
        boolean widthOnly = repaintBuffer && !contentChanged;
        // A width-only re-raster keeps the cached view point.
        double bufferCx = widthOnly ? linkCache.lastViewX : cx;
        double bufferCy = widthOnly ? linkCache.lastViewY : cy;

        // The background resize only takes effect when the callback confirms the draw list and
        // buffer size are unchanged since the request; a stale result returns false and is
        // dropped. Returning true skips the synchronous rebuild this frame.
        if (widthOnly && sizeStepInBackground(linkCache.sizeStep, linkCache.drawList, widthUnit, reqW, reqH,
                bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy), (shapes, unit, image) -> {
                    if (linkCache.drawList != shapes || linkCache.image == null
                            || linkCache.image.getWidth() != image.getWidth()
                            || linkCache.image.getHeight() != image.getHeight()) return false;
                    linkCache.image = swapIn(linkCache.image, image);
                    linkCache.lastWidthUnit = unit;
                    return true;
                })) repaintBuffer = false;

        if (repaintBuffer) {
            // The styler cache is dropped only on new data or forced redraws, not on plain pans,
            // so style lookups survive view changes.
            if (dataChanged || linkCache.forceRedraw) {
                networkLayer.getLinkStyler().invalidateCache();
            }

            BufferedImage target = rebuildTarget(linkCache.image, reqW, reqH);

            Graphics2D g2dLink = target.createGraphics();
            // Clear composite wipes the reused target to full transparency; SrcOver is restored
            // before drawing.
            g2dLink.setComposite(AlphaComposite.Clear);
            g2dLink.fillRect(0, 0, reqW, reqH);
            g2dLink.setComposite(AlphaComposite.SrcOver);
            g2dLink.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dLink.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
            g2dLink.setTransform(bufferTx);

            // Clear cache if data changed (either snapshot or bin)
            if (dataChanged) {
                getDynamicAttributeCache(networkLayer).clear();
            }

            // Expand query envelope by padding (in world units) to at least panel coverage
            double worldPadding = (padding) / s;
            Envelope screenEnv = getQueryEnvelopeInNativeCRS();
            Envelope bufferEnv = null;
            // With no screen envelope the query envelope stays null.
            if (screenEnv != null) {
                bufferEnv = new Envelope(
                        screenEnv.getMinX() - worldPadding,
                        screenEnv.getMaxX() + worldPadding,
                        screenEnv.getMinY() - worldPadding,
                        screenEnv.getMaxY() + worldPadding);
            }

            Envelope linkQueryEnv = bufferEnv;
            // Style values are pre-warmed only when they were just invalidated.
            boolean preWarm = dataChanged || linkCache.forceRedraw;

            // Record a new draw list on content changes, then raster it into the target
            LayerDrawList[] recorded = {linkCache.drawList};
            boolean completed = rebuild(linkCache.image, () -> {
                if (contentChanged) {
                    recorded[0] = new LayerDrawList();
                    drawLinksToBuffer(g2dLink, getDisplayCoord, s, preWarm, linkQueryEnv, networkLayer, recorded[0]);
                }

                recorded[0].raster(target, bufferTx, widthUnit, interruption::checkpoint, this::drawShape);

                flushLabels();
            });
            g2dLink.dispose();
            // Only complete buffers become current; an interrupted render keeps the last good frame.
            if (completed) {
                linkCache.image = swapIn(linkCache.image, target);
                // The processed bin and step advance only after a data rebuild, so a view-only
                // rebuild cannot hide a pending data change.
                if (dataChanged) {
                    linkCache.lastProcessedTimeBin = currentBin;
                    linkCache.lastProcessedChangeStep = currentChangeStep;
                }
                linkCache.lastViewX = bufferCx;
                linkCache.lastViewY = bufferCy;
                linkCache.lastViewScale = s;
                linkCache.lastPanelWidth = w;
                linkCache.lastPanelHeight = h;
                linkCache.forceRedraw = false;
                linkCache.drawList = recorded[0];
                linkCache.lastWidthUnit = widthUnit;
            }
        }

        // 1. Map buffer pixels back to world coordinates around the cached view center
        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(linkCache.lastViewX, linkCache.lastViewY);
        // Inverse of the buffer transform: buffer pixels back to world units, with Y flipped
        // because world Y points up and image Y points down.
        double pixelToWorldScale = 1.0 / (linkCache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
        // The buffer is centered on the cached view point, so its middle pixel maps to that point.
        imageToWorld.translate(-linkCache.image.getWidth() / 2.0,
                -linkCache.image.getHeight() / 2.0);

        AffineTransform originalTransform = g2d.getTransform();
        try {
            g2d.drawImage(linkCache.image, imageToWorld, null);
        } catch (Exception e) {
            // Drawing failures are ignored; the frame is shown without the link buffer
        }
        // The transform is restored whether or not drawImage threw.
        g2d.setTransform(originalTransform);

        // 2. Draw selected links on top of the main network
        drawSelectedLinksHighlight(g2d, getDisplayCoord, networkLayer);

        // 3. Draw temporary overlays (always dynamic)
        if (isEditLayer) {
            paintTemporaryPath(g2d);
            paintSelectedVehiclePath(g2d, getDisplayCoord);
            
            if (panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW || panel.getSpiderManager().isDialogVisible()) {
                panel.getSpiderManager().paintOverlay(g2d, getDisplayCoord);
            }
            
            // Transit Route Construction (Click-Mode) Visualization
            paintTransitRouteConstructionOverlay(g2d, getDisplayCoord);
        }
    }

}
