package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerFacility;
import de.quavario.studio.style.StylerStop;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

public class QuavaRioPainter {
	private final QuavaRioPanel panel;

    private final static class FacilityCache {
        BufferedImage image = null;
        double lastViewX = 0;
        double lastViewY = 0;
        double lastViewScale = 0;
        int lastWidth = 0;
        int lastHeight = 0;
        int lastSelectionHash = 0;
        boolean forceRedraw = false;

        LayerDrawList drawList = null;
        double lastSize = Double.NaN;
        /** pacing for the background size-step re-raster (see paintFacilities). */
        final SizeStep sizeStep = new SizeStep();
    }

    private boolean forceDrtStopRedraw = false;

    /** checkpoints at which a running rasterization can be interrupted. */
    private RenderInterruption interruption;

    /**
     * Paints a facilities layer from a padded, cached off-screen buffer, together with the
     * selection highlights and the drag and connector previews.
     */
    private void paintFacilities(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                                FacilitiesManager facilitiesLayer) {
        if (facilitiesLayer == null || !facilitiesLayer.isVisible() || !facilitiesLayer.isFacilitiesLoaded()) {
            return;
        }

        FacilityCache cache = facilityCacheFor(facilitiesLayer.getLayerId());

        ViewState viewState = panel.getViewState();
        double cx = viewState.getTranslateX();
        double cy = viewState.getTranslateY();
        double s = viewState.getScale();
        int w = panel.getWidth();
        int h = panel.getHeight();
        SelectionModel selection = panel.getSelectionModel();
        final int currentSelectionHash = selection.getSelectedFacilities().hashCode();

        // Compute the device pixels per world unit so the buffer is high-resolution regardless of zoom level.
        //    This avoids blurry raster scaling at extreme zooms.
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // Device pixels per world unit, rounded to two decimals so tiny transform jitter does not
        // resize the buffer. Example: a transform scale of 3.0 at view scale 1.5 gives 2.0. Values
        // under 1 or NaN fall back to 1, so the buffer is never coarser than logical pixels.
        double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
        if (devScale < 1.0 || Double.isNaN(devScale)) {
            devScale = 1.0;
        }

        // Add an 400px physical-space padding to prevent nodes/links from popping off the edges of the screen when panning
        final int padding = 400;

        // Detect if we need to re-render the heavy off-screen image (if the view has changed significantly or geometry/styling changed)
        final double paddingThreshold = padding - 50; // repaint when within 50px of the buffer edge
        // Pan distance since the last rebuild, in screen pixels (world delta times scale). Past
        // the threshold of 350 the padding margin is nearly used up, so the buffer is re-centred.
        double distMovedX = Math.abs((cx - cache.lastViewX) * s);
        double distMovedY = Math.abs((cy - cache.lastViewY) * s);
        // A cache that was never drawn has lastViewScale 0; the ratio then defaults to 1 and the
        // zoom-ratio test alone does not trigger a rebuild.
        double scaleRatio = cache.lastViewScale > 0 ? (s / cache.lastViewScale) : 1.0;
        boolean viewChanged = scaleRatio > 2.0 || scaleRatio < 0.5 || scaleDiffers(cache.lastViewScale, s)
                || w != cache.lastWidth || h != cache.lastHeight
                || distMovedX > paddingThreshold || distMovedY > paddingThreshold;

        // Buffer size in device pixels covers the panel plus padding on both sides. Example: an
        // 800px wide panel at devScale 2 gives (800 + 800) * 2 = 3200.
        int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
        int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

        final double baseSize = facilitiesLayer.getSize();

        // a list that cannotReplay() (a label was drawn) has to be recorded again
        boolean contentChanged = viewChanged || cache.forceRedraw || currentSelectionHash != cache.lastSelectionHash
                || cache.image == null || cache.image.getWidth() != reqW || cache.image.getHeight() != reqH
                || (cache.drawList == null || cache.drawList.cannotReplay());

        // a size change alone only re-rasters the cached list at the new size

        boolean repaintBuffer = contentChanged || baseSize != cache.lastSize;
        // A drag forces a re-record even when nothing else changed, because the dragged facility
        // is left out of the recorded list and drawn live on top.
        boolean record = contentChanged || panel.getFacilityBeingDragged() != null;
        // while caches are frozen, keep showing the existing image unchanged
        if (shouldFreezeCaches() && cache.image != null) {
            // Freezing only applies once an image exists; the first frame still has to build one.
            repaintBuffer = false;
        }
        // only the symbol size differs: no re-record, the cached list is re-rastered in the background
        // at the cache's own view centre
        boolean sizeOnly = repaintBuffer && !record;
        // A size-only re-raster reuses the stored view centre, because the recorded list and the
        // stored image both belong to that centre, not to the current pan.
        double bufferCx = sizeOnly ? cache.lastViewX : cx;
        double bufferCy = sizeOnly ? cache.lastViewY : cy;
        // When the background size step takes over, this frame skips the synchronous repaint and
        // keeps showing the old image until the new one is swapped in.
        if (sizeOnly && sizeStepInBackground(cache.sizeStep, cache.drawList, (float) baseSize, reqW, reqH,
                bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                (shapes, unit, image) -> {
                    // The background result is dropped if the draw list was replaced or the buffer
                    // dimensions changed while it ran, since it would then no longer match the
                    // cache.
                    if (cache.drawList != shapes || cache.image == null
                            || cache.image.getWidth() != image.getWidth()
                            || cache.image.getHeight() != image.getHeight()) {
                        return false;
                    }
                    cache.image = swapIn(cache.image, image);
                    cache.lastSize = baseSize;
                    return true;
                })) {
            repaintBuffer = false;
        }

        if (repaintBuffer) {
            // Everything is drawn into a separate target and only swapped in on completion, so an
            // interrupted run never leaves a half-drawn image in the cache.
            BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
            Graphics2D g2dCache = target.createGraphics();

            // Clear for transparent backgrounds
            g2dCache.setComposite(AlphaComposite.Clear);
            // Clearing with the Clear composite resets a reused target to fully transparent
            // pixels; SrcOver is restored before any drawing.
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);

            // Ensure the buffer is also anti-aliased
            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Apply the device scale to the buffer so that it covers reqW x reqH pixels with high-res data
            // and the local coordinate space matches the on-screen viewState translation.
            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);

            // record and replay into 'target'; the cache is only updated if the rebuild completed
            LayerDrawList[] recorded = {cache.drawList};
            // The recorded list is kept in a one-element array so the lambda can replace it; only
            // a completed run copies it into cache.drawList.
            boolean completed = rebuild(cache.image, () -> {
                g2dCache.setTransform(bufferTx);
                if (record) {
                    recorded[0] = new LayerDrawList();

                    // Query envelope in native CRS, widened by the padding
                    double worldPadding = padding / s;
                    // Without a query envelope nothing is recorded, and the new empty list is
                    // rastered as-is.
                    Envelope screenEnv = getQueryEnvelopeInNativeCRS();
                    if (screenEnv != null) {
                        Envelope bufferEnv = new Envelope(
                                screenEnv.getMinX() - worldPadding,
                                screenEnv.getMaxX() + worldPadding,
                                screenEnv.getMinY() - worldPadding,
                                screenEnv.getMaxY() + worldPadding
                        );
                        drawFacilitiesToBuffer(g2dCache, getDisplayCoord, s, bufferEnv, facilitiesLayer, recorded[0]);
                    }
                }

                // replay is straight — the cached list carries its own world coordinates, the buffer transform carries the view
                recorded[0].raster(target, bufferTx, (float) baseSize, interruption::checkpoint, this::drawShape);
                flushLabels(); // commit the pending labels
            });
            g2dCache.dispose();

            if (completed) {
                cache.image = swapIn(cache.image, target);

                // All cache keys are written together and only after success, so the next frame
                // compares against the view the image was really drawn for.
                cache.lastViewX = bufferCx;
                cache.lastViewY = bufferCy;
                cache.lastViewScale = s;
                cache.lastWidth = w;
                cache.lastHeight = h;
                cache.lastSelectionHash = currentSelectionHash;
                cache.forceRedraw = false;
                cache.drawList = recorded[0];
                cache.lastSize = baseSize;
            }
            // an incomplete run leaves cache.image and its draw list as they were, so the next frame tries the re-record again
        }

        // Selection highlights are painted first, then the cached image, then the drag and connector previews.
        Set<Facility> selectedFacilities = selection.getSelectedFacilities();
        if (!selectedFacilities.isEmpty()) {
            g2d.setColor(Color.YELLOW);
            StylerFacility styler = facilitiesLayer.getStyler();
            for (Facility facility : selectedFacilities) {
                // Selected facilities that belong to another layer, or have been replaced in this
                // one, are skipped by identity so each layer only highlights its own.
                if (facilitiesLayer.getFacilities().getFacilities().get(facility.getId()) != facility) {
                    continue;
                }
                MStudioCoord displayCoord = getDisplayCoord.apply(facility.getCoord());
                StyleRule rule = styler.getRuleForFacility(facility, panel);
                Double ruleWidth = rule.getWidth();
                // A rule without a width counts as factor 1. The highlight is drawn before the
                // cached image, so it shows as a ring around the symbol.
                double widthNotNull = ruleWidth != null ? ruleWidth : 1.0d;
                float size = (float) (baseSize * widthNotNull);
                float highlightSize = size * 1.5f;
                g2d.fill(new Ellipse2D.Double(displayCoord.getX() - highlightSize / 2, displayCoord.getY() - highlightSize / 2, highlightSize, highlightSize));
            }
        }

        // The current image was drawn at cache.lastViewX, cache.lastViewY with cache.lastViewScale and devScale.
        // Build a transform that maps the image's local pixels to World (MATSim coordinate) space.
        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(cache.lastViewX, cache.lastViewY);
        // Compute inverse scale: 1 / (cache.lastViewScale * devScale)
        // Note: use same Y-inverted approach: local_y maps to (cy - local_y/totalScale).
        double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

        // The image center in local pixel space is (width/2, height/2), which maps to (cx, cy) in world.
        // To translate the image's pixel (0,0) to World coordinate origin:
        imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

        // Save current Graphics transform and draw the cached image
        AffineTransform originalTransform = g2d.getTransform();
        // The image is placed with the stored view, not the current one, so a pan inside the
        // padding margin just moves the old image without a redraw.
        g2d.drawImage(cache.image, imageToWorld, null);
        g2d.setTransform(originalTransform); // Restore

        // Draw the facility currently being dragged, so it gets moved in real-time, properly styled
        Facility draggedFacility = panel.getFacilityBeingDragged();
        // The dragged facility is drawn only by the layer that owns it, so it is not painted more
        // than once when several layers are shown.
        if (draggedFacility != null && panel.getFacilitiesLayerFor(draggedFacility) == facilitiesLayer) {
            g2d.setColor(Color.CYAN); // Big cyan highlight
            StylerFacility styler = facilitiesLayer.getStyler();
            MStudioCoord displayCoord = getDisplayCoord.apply(draggedFacility.getCoord());
            if (displayCoord != null) {
                StyleRule rule = styler.getRuleForFacility(draggedFacility, panel);
                Double ruleWidth = rule.getWidth();
                double widthNotNull = ruleWidth != null ? ruleWidth : 1.0d;
                float size = (float) (baseSize * widthNotNull);
                float highlightSize = size * 1.8f; // Bigger than other state highlights
                g2d.fill(new Ellipse2D.Double(displayCoord.getX() - highlightSize / 2, displayCoord.getY() - highlightSize / 2, highlightSize, highlightSize));

                // Also draw the actual shape of the dragged facility on top using its current style
                g2d.setColor(rule.getColor());
                AffineTransform originalTransformDrag = g2d.getTransform();
                g2d.translate(displayCoord.getX(), displayCoord.getY());
                drawShape(g2d, rule, size);
                g2d.setTransform(originalTransformDrag);
            }
        }

        // Draw visual connector line while dragging a facility's connector
        Facility draggedConnector = panel.getFacilityConnectorBeingDragged();
        if (draggedConnector != null && panel.getFacilitiesLayerFor(draggedConnector) == facilitiesLayer) {
            MStudioCoord displayCoord = getDisplayCoord.apply(draggedConnector.getCoord());
            MStudioCoord targetCoord = null;

            Link snapLink = panel.getCurrentSnapLink();
            if (snapLink != null) {
                // Snap link connector: from midpoint of snap link to dragged facility.
                MStudioCoord from = snapLink.getFromNode().getCoord();
                MStudioCoord to = snapLink.getToNode().getCoord();
                double offX = 0.0, offY = 0.0;
                double linkOffset = connectorOffsetFor(facilitiesLayer);
                // Offsets below 1e-9 are treated as zero. The normal (-dy, dx) divided by length
                // turns the offset to the left of the link direction. A zero-length link gets no
                // offset, which avoids a division by zero.
                if (Math.abs(linkOffset) > 1e-9) {
                    double dx = to.getX() - from.getX(), dy = to.getY() - from.getY();
                    double len = Math.sqrt(dx * dx + dy * dy);
                    if (len > 0) {
                        offX = -dy / len * linkOffset; offY = dx / len * linkOffset;
                    }
                }
                targetCoord = getDisplayCoord.apply(new MStudioCoord((from.getX() + to.getX()) / 2.0 + offX, (from.getY() + to.getY()) / 2.0 + offY));
            } else if (panel.getMouseWorldCoords() != null) {
                // EMPTY connector: from mouse cursor to dragged facility.
                Point2D mousePos = panel.getMouseWorldCoords();
                // With an OSM background that needs transforming, the mouse position is in OSM
                // coordinates and is converted to MATSim coordinates before use.
                targetCoord = panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded() ?
                        panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(mousePos.getX(), mousePos.getY())) :
                        new MStudioCoord(mousePos.getX(), mousePos.getY());
            }

            if (targetCoord != null && displayCoord != null) {
                g2d.setColor(Color.CYAN);
                // Stroke width and dash length are divided by scale so they stay at a fixed 2px
                // and 5px on screen at any zoom.
                g2d.setStroke(new BasicStroke((float) (2.0 / s), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{(float) (5.0 / s)}, 0.0f));
                g2d.draw(new Line2D.Double(displayCoord.getX(), displayCoord.getY(), targetCoord.getX(), targetCoord.getY()));
                // Draw a midpoint marker square
                double squareSize = 6.0 / s;
                g2d.setColor(Color.CYAN);
                g2d.fill(new Rectangle2D.Double(targetCoord.getX() - squareSize / 2.0, targetCoord.getY() - squareSize / 2.0, squareSize, squareSize));
            }
        }
    }

    /** world-unit connector offset of a facilities layer, as the panel gives it; 0 without a layer. */
    double connectorOffsetFor(FacilitiesManager facilitiesLayer) {
        // Without a layer there is no offset, so callers get a midpoint-centred connector.
        return facilitiesLayer == null ? 0.0 : panel.linkOffsetFor(facilitiesLayer);
    }

    // Helper method to perform actual drawing into the offscreen buffer
    private void drawFacilitiesToBuffer(Graphics2D g2dBuffer, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                                        double scale, Envelope queryEnvelope, FacilitiesManager facilitiesLayer, LayerDrawList out) {
        StylerFacility styler = facilitiesLayer.getStyler();
        double baseSize = facilitiesLayer.getSize();
        Quadtree facilityIndex = facilitiesLayer.getSpatialIndex();
        // the network this layer is bound to; connectors point at the midpoints of its links
        Network facilityNetwork = panel.boundNetworkOf(facilitiesLayer);

        List<Id<Facility>> visibleFacilityIds = facilityIndex.query(queryEnvelope);

        // Draw each visible facility in the provided buffer Graphics
        Facility draggedFacility = panel.getFacilityBeingDragged();
        for (Id<Facility> id : visibleFacilityIds) {
            // Checking for interruption at each facility lets a long rasterization stop early; the
            // caller then keeps its previous cache.
            interruption.checkpoint();
            Facility facility = facilitiesLayer.getFacilities().getFacilities().get(id);
            // The dragged facility is left out of the buffer, so its old position does not stay
            // visible while it is being drawn live.
            if (facility == null || facility == draggedFacility) { // Skip if null or if currently being dragged
                continue;
            }

            MStudioCoord displayCoord = getDisplayCoord.apply(facility.getCoord());
            StyleRule rule = styler.getRuleForFacility(facility, panel);

            // Only an explicit FALSE hides a facility; a null visibility still draws it.
            if (Boolean.FALSE.equals(rule.getVisible())) {
                continue;
            }

            Double ruleWidth = rule.getWidth();
            float widthFactor = (float) (ruleWidth != null ? ruleWidth : 1.0d);

            out.shape(displayCoord.getX(), displayCoord.getY(), rule.getColor(), rule, widthFactor);

            if (facilitiesLayer.isDrawConnectors()) {
                Id<Link> linkId = facility.getLinkId();
                // When the facility has no link id, a "linkId" attribute is used instead,
                // converted with toString.
                if (linkId == null && facility.hasAttributes() && facility.getAttributes().getAttribute("linkId") != null) {
                    linkId = Id.createIdForLink(facility.getAttributes().getAttribute("linkId").toString());
                }
                if (linkId != null && facilityNetwork != null) {
                    Link link = facilityNetwork.getLinks().get(linkId);
                    if (link != null) {
                        MStudioCoord from = link.getFromNode().getCoord();
                        MStudioCoord to = link.getToNode().getCoord();
                        double offX = 0.0;
                        double offY = 0.0;
                        double linkOffset = connectorOffsetFor(facilitiesLayer);
                        if (Math.abs(linkOffset) > 1e-9) {
                            double dx = to.getX() - from.getX();
                            double dy = to.getY() - from.getY();
                            double len = Math.sqrt(dx * dx + dy * dy);
                            if (len > 0) {
                                // Perpendicular normal vector (-dy, dx) to apply constant display-distance offset
                                offX = -dy / len * linkOffset;
                                offY = dx / len * linkOffset;
                            }
                        }
                        // Offset link midpoint in native coordinates
                        MStudioCoord linkCenterNative = new MStudioCoord((from.getX() + to.getX()) / 2.0 + offX, (from.getY() + to.getY()) / 2.0 + offY);
                        MStudioCoord linkCenter = getDisplayCoord.apply(linkCenterNative);

                        if (linkCenter != null) {
                            // Connector width, dash and marker size are converted to world units
                            // at record time with this scale, so a list recorded at one zoom is
                            // not rescaled when replayed.
                            out.fixedLine(displayCoord.getX(), displayCoord.getY(), linkCenter.getX(), linkCenter.getY(),
                                    Color.GRAY, (float) (2.0D / scale), (float) (5.0D / scale));
                            out.fixedSquare(linkCenter.getX(), linkCenter.getY(), Color.GRAY, (float) (6.0D / scale));
                        }
                    }
                }
            }

            if (Boolean.TRUE.equals(rule.getShowLabel())) {
                // labels are drawn directly, not recorded, so the list cannot be replayed
                out.markCannotReplay();
                float size = (float) (baseSize * widthFactor);
                drawLabel(g2dBuffer, rule, facility, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), 0, size);
            }
        }
    }

    private void paintTemporaryPath(Graphics2D g2d) {
        // Draw a temporary path if a link drawing is in progress
        if (panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS && !panel.getCurrentPathPoints().isEmpty()) {
            List<Point2D> pathPoints = panel.getCurrentPathPoints();
            // At least two points are needed to draw a segment.
            if (pathPoints.size() < 2) {
                return;
            }

            g2d.setColor(Color.ORANGE); // A distinct color for temporary links
            // Stroke width is divided by the view scale so the line keeps the same screen
            // thickness at any zoom.
            g2d.setStroke(new BasicStroke((float) (panel.getLinkStrokeWidth() / panel.getViewState().getScale()), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            // Draw lines between all added points
            GeneralPath path = new GeneralPath();
            Point2D firstPoint = pathPoints.get(0);
            path.moveTo(firstPoint.getX(), firstPoint.getY());
            for (int i = 1; i < pathPoints.size(); i++) {
                Point2D p = pathPoints.get(i);
                path.lineTo(p.getX(), p.getY());
            }
            g2d.draw(path);
        }
    }

    // Draw DRT stops
    private void paintDrtStops(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, DrtStopsManager drtStopsManager) {
        if (drtStopsManager == null || !drtStopsManager.isVisible()) {
            return;
        }
        if (!drtStopsManager.hasStops()) {
            return;
        }

        // Use per-manager spatial index
        Quadtree drtStopIndex = drtStopsManager.getSpatialIndex();
        Envelope queryEnvelope = getQueryEnvelopeInNativeCRS();
        if (drtStopIndex == null || queryEnvelope == null) {
            return;
        }
        List<Id<PtStopFacility>> visibleStopIds = drtStopIndex.query(queryEnvelope);

        // Styler is per-manager
        StylerStop drtStopStyler = drtStopsManager.getStyler();

        // A pending redraw invalidates the style caches of every DRT stop layer, not only this
        // one, and then clears the flag so it runs only once.
        if (forceDrtStopRedraw) {
            // Invalidate all DRT stop stylers
            for (DrtStopsManager layer : panel.getDrtStopsLayers()) {
                if (layer.getStyler() != null) {
                    layer.getStyler().invalidateCache();
                }
            }
            forceDrtStopRedraw = false;
        }

        SelectionModel selectionModel = panel.getSelectionModel();

        // Base size is per-manager
        double baseStopSize = drtStopsManager.getSize();

        // Get selected stops set once
        Set<PtStopFacility> selectedStops = selectionModel.getSelectedDrtStops();

        // Draw each visible stop individually
        for (Id<PtStopFacility> stopId : visibleStopIds) {
            // Ids in the spatial index that no longer resolve in the schedule are skipped.
            PtStopFacility stop = drtStopsManager.getDrtSchedule().getFacilities().get(stopId);
            if (stop == null) {
                continue;
            }

            boolean isSelected = selectedStops.contains(stop);

            // Coordinate transformation inside the loop
            MStudioCoord displayCoord = getDisplayCoord.apply(stop.getCoord());

            StyleRule rule = drtStopStyler.getRuleForStop(stop, panel);
            if (Boolean.FALSE.equals(rule.getVisible())) {
                continue;
            }

            Double ruleWidth = rule.getWidth();
            double widthNotNull = ruleWidth != null ? ruleWidth : 1.0d;
            float size = (float) (baseStopSize * widthNotNull);

            // Draw highlight if selected
            if (isSelected) {
                // The highlight is filled before the stop symbol so it shows as a ring behind it.
                g2d.setColor(Color.YELLOW);
                float highlightSize = size * 1.5f;
                g2d.fill(new Ellipse2D.Double(
                        displayCoord.getX() - highlightSize / 2,
                        displayCoord.getY() - highlightSize / 2,
                        highlightSize, highlightSize));
            }

            g2d.setColor(rule.getColor());

            // Using the same drawing helpers as Facilities/Networks
            AffineTransform originalTransform = g2d.getTransform();
            g2d.translate(displayCoord.getX(), displayCoord.getY());

            drawShape(g2d, rule, size);
            // The transform is restored after each stop, so translations do not add up across the
            // loop.
            g2d.setTransform(originalTransform);

            drawLabel(g2d, rule, stop, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), 0, size);
        }
        // Labels collected in the loop are committed once, after all stop symbols are drawn.
        flushLabels();
    }

}
