package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerLink;
import de.quavario.studio.style.StylerNode;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Encapsulates the custom painting logic for the QuavaRioPanel,
 * including nodes, links, annotations and interactive elements.
 */
public class QuavaRioPainter {
    private final QuavaRioPanel panel;

    /** Labels queued until {@code flushLabels} draws them. */
    private final List<PendingLabel> pendingLabels = new ArrayList<>();

    /** Raster mode caches each layer's nodes as one image, rebuilt only when view or data changes. */
    private static final class NodeCache {
        BufferedImage image = null;
        double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
        int lastWidth = 0, lastHeight = 0;
        int lastSelectionHash = 0;
        double lastRadius = -1;
        boolean forceRedraw = false;
        long lastProcessedTimeBin = -1;
        /** World-space shape list recorded on the last rebuild; replayed for size-only changes. */
        LayerDrawList drawList = null;
        /** Background worker for size-only re-rasterisations. */
        final SizeStep sizeStep = new SizeStep();
    }
    
    private boolean isContinuousUpdateRequired = false;
    
    private RenderInterruption interruption;

    private void drawAnnotation(Graphics2D g, AnnotationManager.Annotation a,
                                Function<MStudioCoord, MStudioCoord> getDisplayCoord) {

        if (a instanceof AnnotationManager.Drawing d) {
            if (d.points.isEmpty()) return;
            boolean isSelected = panel.getSelectionModel().getSelectedAnnotations().contains(d);

            g.setColor(d.color);
            // Dividing by the view scale keeps the stroke at a constant screen width whatever the
            // zoom.
            float strokeWidth = d.strokeWidth / (float) panel.getViewState().getScale();
            g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            GeneralPath path = new GeneralPath();
            MStudioCoord firstPoint = getDisplayCoord.apply(d.points.get(0));
            path.moveTo(firstPoint.getX(), firstPoint.getY());
            for (int i = 1; i < d.points.size(); i++) {
                MStudioCoord point = getDisplayCoord.apply(d.points.get(i));
                path.lineTo(point.getX(), point.getY());
            }
            g.draw(path);
            if (isSelected) {
                g.setColor(new Color(255, 255, 0, 180));
                // The highlight is 2.5 times the stroke plus 2 screen pixels, so thin strokes
                // still show a visible halo.
                float highlightWidth = (strokeWidth * 2.5f) + (2.0f / (float) panel.getViewState().getScale());
                g.setStroke(new BasicStroke(highlightWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(path);
            }
        } else if (a instanceof AnnotationManager.Comment c) {
            // The comment under edit is skipped because its editor is shown in its place.
            if (panel.getCommentBeingEdited() == c) return;
            boolean isSelected = panel.getSelectionModel().getSelectedAnnotations().contains(c);
            AffineTransform originalTransform = g.getTransform();
            Stroke originalStroke = g.getStroke();

            MStudioCoord displayCoord = getDisplayCoord.apply(c.position);
            g.translate(displayCoord.getX(), displayCoord.getY());
            double scale = panel.getViewState().getScale();
            // Undoes the world scale and flips Y so text is drawn upright in screen pixels at the
            // comment position.
            g.scale(1.0 / scale, -1.0 / scale);
            Font font = new Font("SansSerif", Font.PLAIN, 12);
            g.setFont(font);
            FontMetrics fm = panel.getAppReference().getFontMetrics(font);
            String[] lines = c.text.split("\n");
            int maxWidth = 0;
            for (String line : lines) {
                maxWidth = Math.max(maxWidth, fm.stringWidth(line));
            }
            int textHeight = fm.getHeight() * lines.length;
            int padding = 8;
            int boxWidth = maxWidth + padding * 2;
            int boxHeight = textHeight + padding * 2;
            int shadowOffset = 4;
            g.setColor(new Color(0, 0, 0, 80));
            g.fillRoundRect(shadowOffset, shadowOffset, boxWidth, boxHeight, 8, 8);
            g.setColor(c.color);
            g.fillRoundRect(0, 0, boxWidth, boxHeight, 8, 8);
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(1.0f));
            g.drawRoundRect(0, 0, boxWidth, boxHeight, 8, 8);
            if (isSelected) {
                g.setColor(Color.YELLOW);
                g.setStroke(new BasicStroke(3.0f));
                g.drawRoundRect(-2, -2, boxWidth + 4, boxHeight + 4, 12, 12);
            }
            g.setColor(Color.BLACK);
            int lineY = padding + fm.getAscent();
            for (String line : lines) {
                g.drawString(line, padding, lineY);
                lineY += fm.getHeight();
            }
            // Transform and stroke are restored so later annotations are not drawn in this local
            // text space.
            g.setTransform(originalTransform);
            g.setStroke(originalStroke);
        }
    }

    /** The link ids of every selected count station whose counts layer belongs to {@code network}. */
    Set<Id<Link>> linksOfSelectedCountsIn(Network network) {
        // Stations without a link id are skipped; several stations on one link give the id once.
        Set<Id<Link>> linkIds = new HashSet<>();
        for (CountStation count : panel.getSelectionModel().getSelectedCounts()) {
            if (count.getLinkId() == null) continue;
            // Only stations whose counts layer maps to this exact network instance count, so the
            // same link id in another layer is not marked.
            if (panel.networkFor(panel.getCountsLayerFor(count)) != network) continue;
            linkIds.add(count.getLinkId());
        }
        return linkIds;
    }

    private void drawLinksToBuffer(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, double scale,
                                   boolean preWarmCache, Envelope queryEnvelope,
                                   NetworkLayer networkLayer, LayerDrawList out) {
        StylerLink linkStyler = networkLayer.getLinkStyler();
        Quadtree linkIndex = networkLayer.getLinkSpatialIndex();
        Network network = networkLayer.getNetwork();

        List<Id<Link>> visibleLinkIds = null;
        if (linkIndex != null && queryEnvelope != null) {
            visibleLinkIds = linkIndex.query(queryEnvelope);
        }

        if (visibleLinkIds != null) {
            boolean isSpiderOverlayActive = panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW && panel.getSpiderManager().hasData();
            // World-space width unit for this layer's link labels.
            float widthUnit = (isSpiderOverlayActive ? 0.1f : (float) networkLayer.getLinkStrokeWidth()) * (1.0f / (float) scale);

            Set<Id<Link>> linksWithSelectedCounts = linksOfSelectedCountsIn(network);
            // Parallel-edge separation for this layer's links.
            double globalLinkOffset = networkLayer.getLinkOffset();
            Set<Link> selectedLinks = panel.getSelectionModel().getSelectedLinks();

            for (Id<Link> linkId : visibleLinkIds) {

                // Can abort a long link pass when the view changes; the caller decides what
                // happens to a partly drawn buffer.
                interruption.checkpoint();

                Link link = network.getLinks().get(linkId);
                if (link == null) continue;

                StyleRule rule = linkStyler.getRuleForLink(link, panel);

                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                Color linkColor = rule.getColor();
                Double widthMultiplier = rule.getWidth();

                // A zero or negative width rule hides the link, like an explicit invisible rule.
                if (widthMultiplier != null && widthMultiplier <= 0.0) continue;

                float widthFactor = (widthMultiplier != null) ? widthMultiplier.floatValue() : 1.0f;
                if (linkColor == null) linkColor = Color.GRAY;

                boolean isSelected = selectedLinks.contains(link);
                // Links of selected count stations are shown red and 1.8 times wider, except when
                // the link is itself selected.
                if (!isSelected && linksWithSelectedCounts.contains(linkId)) {
                    linkColor = Color.RED;
                    widthFactor *= 1.8f;
                }
                MStudioCoord from = getDisplayCoord.apply(link.getFromNode().getCoord());
                MStudioCoord to = getDisplayCoord.apply(link.getToNode().getCoord());

                // Parallel-edge separation: shift each link along its normal. An offset
                // of 0 leaves the line untouched.
                double dx = to.getX() - from.getX();
                double dy = to.getY() - from.getY();
                double offX = 0.0;
                double offY = 0.0;
                if (globalLinkOffset != 0.0) {
                    // Links shorter than 1e-6 have no usable normal and are drawn unshifted.
                    double length = Math.sqrt(dx * dx + dy * dy);
                    if (length > 1.0e-6) {
                        // The unit normal (-dy, dx) times the offset moves the line sideways; a
                        // link from (0,0) to (10,0) with offset 2 is drawn at y = 2, and its
                        // reverse at y = -2.
                        offX = -dy / length * globalLinkOffset;
                        offY = dx / length * globalLinkOffset;
                    }
                }

                out.line(from.getX() + offX, from.getY() + offY,
                        to.getX() + offX, to.getY() + offY, linkColor, widthFactor);

                if (Boolean.TRUE.equals(rule.getShowLabel())) {
                    // Labels are queued and drawn later, so this list must not be replayed.
                    out.markCannotReplay();
                    float width = widthFactor * widthUnit;
                    Point2D.Double center = new Point2D.Double(
                            (from.getX() + to.getX()) / 2.0 + offX,
                            (from.getY() + to.getY()) / 2.0 + offY);
                    // The label angle follows link direction, so reverse links get opposite
                    // angles.
                    double angle = Math.atan2(dy, dx);
                    drawLabel(g2d, rule, link, center, angle, width * 10.0f);
                }

            }
        }
    }

    private void drawConnectTarget(Graphics2D g2d) {
        PanelInteractionHandler handler = panel.getInteractionHandler();
        ElementLocator locator = panel.getElementLocator();
        ViewState viewState = panel.getViewState();
        Node target = handler.getTargetNode();

        if (target != null) {
            Color color = new Color(0, 255, 0, 150); // Green, semi-transparent
            MStudioCoord displayCoord = locator.getDisplayCoord(target.getCoord());
            Point2D screenPos = viewState.worldToScreen(displayCoord);

            double nodeScreenRadius = panel.getNodeRadius() * viewState.getScale();
            // The ring is at least 1.5 times the node radius or 8 px beyond it, and never under 12
            // px, so tiny nodes still get a visible target.
            double screenRadius = Math.max(nodeScreenRadius * 1.5, nodeScreenRadius + 8);

            screenRadius = Math.max(screenRadius, 12);
            g2d.setColor(color);
            g2d.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.CAP_ROUND));
            g2d.draw(new Ellipse2D.Double(screenPos.getX() - screenRadius, screenPos.getY() - screenRadius,
                    screenRadius * 2, screenRadius * 2));
        }
    }

    public void updateDynamicMode() {
        if (panel.getRailsimDynamicLinkAttributes() != null &&
                panel.getRailsimDynamicLinkAttributes().getMaxTime() > 0) {
            // Railsim data with a positive max time needs every frame redrawn; otherwise updates
            // go by time bin.
            this.isContinuousUpdateRequired = true;
            System.out.println("INFO: Continuous update mode enabled for Railsim link states.");
        } else {
            this.isContinuousUpdateRequired = false;
            System.out.println("INFO: Binned update mode enabled for high performance.");
        }
        // The link cache is cleared so the next frame uses the new update mode.
        invalidateLinkCache();
    }

    private void paintNodes(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, NetworkLayer networkLayer) {
        if (networkLayer == null || !networkLayer.getDrawNodes()) return;
        final Quadtree nodeIndex = networkLayer.getNodeSpatialIndex();
        if (nodeIndex == null) return;
        final Network network = networkLayer.getNetwork();
        if (network == null) return;

        // Cache lives per node layer (see nodeCacheFor); each layer redraws its own buffer.
        NodeCache nodeCache = nodeCacheFor(networkLayer.getLayerId());

        ViewState viewState = panel.getViewState();
        final double cx = viewState.getTranslateX();
        final double cy = viewState.getTranslateY();
        final double s = viewState.getScale();
        final int w = panel.getWidth();
        final int h = panel.getHeight();
        final SelectionModel selection = panel.getSelectionModel();
        final Set<Node> selectedNodes = selection.getSelectedNodes();
        // The selection is compared by hash, so a change that keeps the hash equal does not
        // trigger a rebuild.
        final int currentSelectionHash = selectedNodes.hashCode();
        final double baseNodeRadius = networkLayer.getNodeRadius();

        // Check whether node colors and widths must be recalculated due to timed styling
        StylerNode nodeStyler = networkLayer.getNodeStyler();
        Set<String> knownDynamicNodeAttrs = new HashSet<>();
        
        EventsProcessing nodeLayerRun = panel.runFor(networkLayer);
        if (nodeLayerRun != null) {
            knownDynamicNodeAttrs.addAll(nodeLayerRun.getKnownDynamicNodeAttributesFromEvents());
        }

        final boolean styleUsesDynamicData = (nodeStyler != null) && nodeStyler.referencesDynamicAttributes(knownDynamicNodeAttrs);
        final double binSize = determineLinkBinSize(networkLayer);
        final long currentBin = getCurrentTimeBin(panel.getCurrentTime(), binSize);
        // Dynamic styling only forces a rebuild when the time bin changes, not on every time step.
        final boolean dataChanged = (styleUsesDynamicData && currentBin != nodeCache.lastProcessedTimeBin);

        // The device scale of the target graphics context. Snap tiny float drift to
        // stable values (1.0, 2.0, 3.0, 4.0...) for a cleaner cache check.
        double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
        // g2d maps world to device pixels, so its scale divided by the view scale is the display's
        // pixel density; at a view scale of 0.5 and a transform scale of 1.0 this gives 2.0.
        double devScale = currentTxScaleX / s;
        // Rounding to two decimals keeps tiny float drift from changing reqW and reqH and so
        // forcing a rebuild every frame.
        devScale = (double)Math.round(devScale * 100) / 100.0;
        // A NaN or sub-unity density is treated as 1.0 so the buffer is never smaller than the
        // logical panel.
        if (devScale < 1.0 || Double.isNaN(devScale)) devScale = 1.0;

        // PADDING: Increase padding to allow for panning without re-calculation
        final int padding = 400;
        // Panning is absorbed by the 400 px margin; a rebuild is forced 50 px before the margin
        // runs out so no uncovered edge is shown.
        final double paddingThreshold = padding - 50;

        // The world-space pan since the last rebuild, in logical screen pixels; moving 0.5 world
        // units at scale 800 is 400 px and exceeds the 350 px threshold.
        double distMovedX = Math.abs((cx - nodeCache.lastViewX) * s);
        double distMovedY = Math.abs((cy - nodeCache.lastViewY) * s);
        // Without a previous rebuild (lastViewScale 0) the ratio is taken as 1.0, which avoids
        // dividing by zero.
        double scaleRatio = (nodeCache.lastViewScale > 0) ? s / nodeCache.lastViewScale : 1.0;

        boolean viewChanged =
                (scaleRatio > 2.0) || (scaleRatio < 0.5) ||
                        scaleDiffers(nodeCache.lastViewScale, s) ||
                        (w != nodeCache.lastWidth) || (h != nodeCache.lastHeight) ||
                        distMovedX > paddingThreshold || distMovedY > paddingThreshold;

        // Calculate the required physical pixel allocation for the whole buffer (screen + padding on all 4 sides)
        int reqW = (int)Math.ceil((w + (2 * padding)) * devScale);
        int reqH = (int)Math.ceil((h + (2 * padding)) * devScale);

        Node draggedNode = nodeBeingDraggedSnapshot();

        // A recorded list that cannot replay forces a full rebuild instead of a size step.
        boolean contentChanged = viewChanged || nodeCache.forceRedraw || dataChanged ||
                currentSelectionHash != nodeCache.lastSelectionHash || (nodeCache.image == null) ||
                (nodeCache.image.getWidth() != reqW || nodeCache.image.getHeight() != reqH) ||
                (nodeCache.drawList == null) || nodeCache.drawList.cannotReplay();

        // A radius change alone alters only symbol sizes, so it repaints without re-recording the
        // shape list.
        boolean repaintBuffer = contentChanged || (baseNodeRadius != nodeCache.lastRadius);
        // Re-record the shape list when content changed or a node is being dragged.
        boolean record = contentChanged || draggedNode != null;

        // While caches are frozen the last image is reused as is; the null check keeps a first
        // image from being skipped.
        if (shouldFreezeCaches() && nodeCache.image != null) {
            repaintBuffer = false;
        }

        // While a multi-point path is being drawn the node image is kept as is, so the stale
        // buffer is shown until the path ends.
        if (panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS
                && panel.getCurrentPathPoints() != null && !panel.getCurrentPathPoints().isEmpty()
                && nodeCache.image != null) {
            repaintBuffer = false;
        }

        // A size-only change is re-rasterised in the background from the recorded list.
        boolean sizeOnly = repaintBuffer && !record;
        // A size-only step keeps the previous buffer centre, because the recorded list was laid
        // out around it.
        double bufferCx = sizeOnly ? nodeCache.lastViewX : cx;
        double bufferCy = sizeOnly ? nodeCache.lastViewY : cy;
        float sizeUnit = (float)(baseNodeRadius * 2.0 / s);
        // The callback runs when the background step finishes; it only takes the result if the
        // list and image size are unchanged since the step started, otherwise the stale result is
        // discarded.
        if (sizeOnly && this.sizeStepInBackground(nodeCache.sizeStep, nodeCache.drawList,
                sizeUnit, reqW, reqH, this.bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                (list, size, image) -> {
                    if (nodeCache.drawList != list || nodeCache.image == null || nodeCache.image.getWidth() != image.getWidth() || nodeCache.image.getHeight() != image.getHeight()) {
                        return false;
                    }
                    nodeCache.image = swapIn(nodeCache.image, image);
                    nodeCache.lastRadius = baseNodeRadius;
                    return true;
                })) {
            // When the background step is accepted, this frame draws the existing image and no
            // synchronous rebuild follows.
            repaintBuffer = false;
        }
        final boolean willRepaint = repaintBuffer;

        if (willRepaint) {
            // Styler results are cached, so new time-bin data or a forced redraw must clear them
            // before rules are reread.
            if (dataChanged || nodeCache.forceRedraw) {
                networkLayer.getNodeStyler().invalidateCache();
            }

            // We must draw on a temp image to avoid "dirty" states if the loop breaks/aborts
            BufferedImage target = rebuildTarget(nodeCache.image, reqW, reqH);

            Graphics2D g2dCache = target.createGraphics();

            g2dCache.setComposite(AlphaComposite.Clear);
            // Always use the full image dimensions for clearing, rather than any coordinate-based bounds.
            g2dCache.fillRect(0, 0, reqW, reqH);
            g2dCache.setComposite(AlphaComposite.SrcOver);

            g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // Calculate the drawing transform based on the requested location (bufferCx, bufferCy).
            AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);

            final LayerDrawList[] recorded = { nodeCache.drawList };
            // The rebuild can be cut short through interruption.checkpoint; only when it completes
            // is the new target swapped in and the view state stored, so an aborted rebuild leaves
            // the previous cache consistent.
            boolean completed = rebuild(nodeCache.image, () -> {
                g2dCache.setTransform(bufferTx);
                // On a size-only replay the previous list is rastered again with the new size unit
                // instead of querying nodes.
                if (record) {
                    recorded[0] = new LayerDrawList();
                    // Expand the query by the padding margin, in world units.
                    double worldPadding = padding / s;

                    // The current visible region in the network's native coordinates.
                    Envelope screenEnv = getQueryEnvelopeInNativeCRS();

                    // Without a query envelope the new list stays empty and this layer draws no
                    // nodes.
                    if (screenEnv != null) {
                        Envelope bufferEnv = new Envelope(
                                screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding,
                                screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding
                        );
                        drawNodesToBuffer(g2dCache, getDisplayCoord, s, bufferEnv, selectedNodes, baseNodeRadius, draggedNode, networkLayer, recorded[0]);
                    }
                }
                // Labels queued during recording are flushed after the shapes so they lie on top
                // of the nodes.
                recorded[0].raster(target, bufferTx, sizeUnit,
                        interruption::checkpoint, this::drawShape);
                flushLabels();
            });
            g2dCache.dispose();

            if (completed) {
                nodeCache.image = swapIn(nodeCache.image, target);
                nodeCache.lastViewX = bufferCx; nodeCache.lastViewY = bufferCy; nodeCache.lastViewScale = s;
                nodeCache.lastWidth = w; nodeCache.lastHeight = h; nodeCache.lastSelectionHash = currentSelectionHash;
                nodeCache.lastRadius = baseNodeRadius; nodeCache.lastProcessedTimeBin = currentBin; nodeCache.forceRedraw = false;
                nodeCache.drawList = recorded[0];
            }
        }

        // Maps buffer pixels back to world units: centre on the stored view, undo the scale and
        // density, flip Y, then shift by half the image so the buffer centre lands on that view
        // centre.
        AffineTransform imageToWorld = new AffineTransform();
        imageToWorld.translate(nodeCache.lastViewX, nodeCache.lastViewY);
        double pixelToWorldScale = 1.0 / (nodeCache.lastViewScale * devScale);
        imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

        // Offset the image's coordinates to center the padded offscreen buffer over the view
        double imgCenterX = nodeCache.image.getWidth() / 2.0;
        double imgCenterY = nodeCache.image.getHeight() / 2.0;
        imageToWorld.translate(-imgCenterX, -imgCenterY);

        AffineTransform originalTransform = g2d.getTransform();
        g2d.drawImage(nodeCache.image, imageToWorld, null);
        g2d.setTransform(originalTransform);
        // The dragged node is left out of the buffer and drawn live each frame, so moving it does
        // not require a rebuild.
        if (draggedNode != null) {
            MStudioCoord displayCoord = getDisplayCoord.apply(draggedNode.getCoord());

            // nodeStyler is not checked for null here, although styleUsesDynamicData allows for
            // it.
            StyleRule rule = nodeStyler.getRuleForNode(draggedNode, panel);
            Double ruleWidth = rule.getWidth();
            double widthFactor = (ruleWidth != null) ? ruleWidth : 1.0;

            float size = (float) (baseNodeRadius * 2.0 * widthFactor / s);
            g2d.setColor(Color.CYAN);

            // The cyan halo is 1.8 times the node size, drawn under the symbol.
            float highlightSize = size * 1.8f;
            g2d.fill(new Ellipse2D.Double(displayCoord.getX() - highlightSize / 2.0f, displayCoord.getY() - highlightSize / 2.0f, highlightSize, highlightSize));
            g2d.setColor(rule.getColor());

            AffineTransform t = g2d.getTransform();

            g2d.translate(displayCoord.getX(), displayCoord.getY());
            drawShape(g2d, rule, size);

            g2d.setTransform(t);
        }
    }

    /** The node being dragged, or else the node being connected; null without an interaction handler. */
    private Node nodeBeingDraggedSnapshot() {
        PanelInteractionHandler ih = panel.getInteractionHandler();
        if (ih == null) return null;
        Node n = ih.getNodeBeingDragged();
        return (n != null) ? n : ih.getNodeToConnect();
    }

    private void drawNodesToBuffer(Graphics2D g2dBuffer, Function<MStudioCoord, MStudioCoord> getDisplayCoord, double scale, Envelope queryEnvelope,
                                   Set<Node> selectedNodes, double baseNodeRadius, Node draggedNode,
                                   NetworkLayer networkLayer, LayerDrawList out) {
        Quadtree nodeIndex = networkLayer.getNodeSpatialIndex();
        Network network = networkLayer.getNetwork();
        StylerNode nodeStyler = networkLayer.getNodeStyler();
        List<Id<Node>> visibleNodeIds = nodeIndex.query(queryEnvelope);
        for (Id<Node> nodeId : visibleNodeIds) {

            interruption.checkpoint();

            Node node = network.getNodes().get(nodeId);
            // The dragged node is skipped here and drawn on top per frame instead.
            if (node == null || node == draggedNode) continue;
            MStudioCoord displayCoord = getDisplayCoord.apply(node.getCoord());
            StyleRule rule = nodeStyler.getRuleForNode(node, panel);

            if (Boolean.FALSE.equals(rule.getVisible())) continue;

            Double ruleWidth = rule.getWidth();
            float widthFactor = (float) ((ruleWidth != null) ? ruleWidth : 1.0);
            // Selected nodes get a yellow disc 1.5 times their size, recorded before the node so
            // it sits beneath it.
            if (selectedNodes.contains(node)) {
                out.disc(displayCoord.getX(), displayCoord.getY(),
                        Color.YELLOW, widthFactor * 1.5f);
            }
            out.shape(displayCoord.getX(), displayCoord.getY(),
                    rule.getColor(), rule, widthFactor);
            // Labels are shown unless the rule explicitly turns them off, which differs from
            // links, where they must be turned on.
            if (!Boolean.FALSE.equals(rule.getShowLabel())) {
                float size = (float) (baseNodeRadius * 2.0 * widthFactor / scale);
                // Only a label that drawLabel really queued marks the list as unable to replay.
                int queued = this.pendingLabels.size();
                drawLabel(g2dBuffer, rule, node, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), 0.0, size);
                // A queued label is drawn later, so such a list must not replay.
                if (this.pendingLabels.size() > queued) {
                    out.markCannotReplay();
                }
            }
        }
    }

}
