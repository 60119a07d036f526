package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerStop;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.transit.TransitManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

public class QuavaRioPainter {
    private final QuavaRioPanel panel;

    // --- Stop cache state per layer ---
    private static final class StopCache {
        BufferedImage image = null;
        double lastViewX = 0.0;
        double lastViewY = 0.0;
        double lastViewScale = 0.0;
        int lastWidth = 0;
        int lastHeight = 0;
        int lastSelectionHash = 0;
        double lastRadius = -1.0;
        boolean forceRedraw = false;
        long lastProcessedTimeBin = -1L;
    }

    private RenderInterruption interruption;

    private static final GeneralPath VEHICLE_ICON_SHAPE = createVehicleIconShape();
    private static final GeneralPath STAR_ICON_SHAPE = createStarIconShape();
    private static final GeneralPath HOUSE_ICON_SHAPE = createHouseIconShape();
    private static final GeneralPath BICYCLE_ICON_SHAPE = createBicycleIconShape();
    private static final GeneralPath WALK_ICON_SHAPE = createWalkIconShape();
    private static final GeneralPath CAR_ICON_SHAPE = createCarIconShape();

    private static final GeneralPath OFFICE_BUILDING_ICON_SHAPE = createOfficeBuildingIconShape();
    private static final GeneralPath FACTORY_ICON_SHAPE = createFactoryIconShape();
    private static final GeneralPath SYMMETRIC_TRIANGLE_ICON_SHAPE = createSymmetricTriangleIconShape();

    private void paintStops(
            Graphics2D g2d,
            Function<MStudioCoord, MStudioCoord> getDisplayCoord,
            TransitManager transitManager) {
if (transitManager == null || !transitManager.getDrawStops() || !transitManager.isTransitScheduleLoaded()) {
    return;
}

// Get or create the cache for this specific layer ID
final StopCache cache = stopCacheFor(transitManager.getLayerId());

// --- Context Retrieval ---
ViewState viewState = panel.getViewState();
double cx = viewState.getTranslateX();
double cy = viewState.getTranslateY();
double s = viewState.getScale();

int w = panel.getWidth();
int h = panel.getHeight();

SelectionModel selection = panel.getSelectionModel();
Set<PtStopFacility> selectedStops = selection.getSelectedStopFacilities();
List<TransitManager.TransitStopEntry> currentRouteStops = panel.getCurrentRouteStopEntries();

// The sum of the selection and route hash codes stands in for the selection state. Different
// selections can collide and skip a repaint, and an equal hash is treated as unchanged.
int currentSelectionHash = selectedStops.hashCode() + (currentRouteStops != null ? currentRouteStops.hashCode() : 0);
double baseStopSize = transitManager.getStopSize();

// --- Dynamic Data and Time Change Check ---
NetworkLayer stopNetworkLayer = panel.networkLayerFor(transitManager);
EventsProcessing stopRun = (stopNetworkLayer == null) ? null : panel.runFor(stopNetworkLayer);

boolean styleUsesDynamicData = stopRun != null &&
        transitManager.getStopStyler() != null
        && transitManager.getStopStyler()
                .referencesDynamicAttributes(stopRun.getKnownDynamicStopAttributesFromEvents());
double binSize = determineLinkBinSize(stopNetworkLayer);
long currentBin = getCurrentTimeBin(panel.getCurrentTime(), binSize);
// Time only invalidates the cache when the stop style reads dynamic attributes, and then only once
// the current time crosses into a new bin, not on every frame.
boolean dataChanged = styleUsesDynamicData && currentBin != cache.lastProcessedTimeBin;

// --- Resolution-Aware Scaling Logic ---
// Calculate the current Device Pixel Ratio (Standard: 1.0, Retina: 2.0)
double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
// Device pixel ratio is the graphics transform's scale divided by the view scale, rounded to two
// decimals so float noise doesn't resize the buffer each frame. Example: transform scale 3.0 at
// view scale 1.5 gives 2.0. Values below 1 and NaN (a zero view scale) fall back to 1.0.
double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;
if (devScale < 1.0 || Double.isNaN(devScale))
    devScale = 1.0;

// --- Buffer Sizing Logic ---
final int padding = 400;
// The buffer extends 400 pixels past each screen edge, so panning redraws only after moving more
// than 350 screen pixels; the 50-pixel margin keeps stops near the edge drawn before the buffer
// runs out.
final double paddingThreshold = (double) (padding - 50);

// The distance panned is measured in screen pixels: the world-space difference in view centre
// times the current scale.
double distMovedX = Math.abs((cx - cache.lastViewX) * s);
double distMovedY = Math.abs((cy - cache.lastViewY) * s);
// With no cached scale yet (0.0 at start), the ratio is treated as unchanged; the null image check
// still forces the first draw.
double scaleRatio = cache.lastViewScale > 0 ? (s / cache.lastViewScale) : 1.0;

boolean viewChanged = scaleRatio > 2.0 || scaleRatio < 0.5 ||
        scaleDiffers(cache.lastViewScale, s) ||
        w != cache.lastWidth || h != cache.lastHeight ||
        distMovedX > paddingThreshold || distMovedY > paddingThreshold;

// Calculate required buffer size in device pixels
int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

boolean repaintBuffer = viewChanged || cache.forceRedraw || dataChanged ||
        currentSelectionHash != cache.lastSelectionHash ||
        baseStopSize != cache.lastRadius || cache.image == null ||
        cache.image.getWidth() != reqW || cache.image.getHeight() != reqH;

// Display Lock: Freeze existing cache if enabled
if (shouldFreezeCaches() && cache.image != null) {
    // While caches are frozen, the existing image is reused even if the view, selection or data
    // changed; the first draw still happens because the image is null.
    repaintBuffer = false;
}

// --- Redraw Buffer Image ---
if (repaintBuffer) {
    // Dynamic data changes or a forced redraw clear the styler's own cache before drawing, so
    // rules are recomputed from the new time bin.
    if ((dataChanged || cache.forceRedraw) && transitManager.getStopStyler() != null) {
        transitManager.getStopStyler().invalidateCache();
    }

    BufferedImage target = rebuildTarget(cache.image, reqW, reqH);

    Graphics2D g2dCache = target.createGraphics();
    // The target may be a reused image, so it is cleared to full transparency first; SrcOver is
    // restored afterwards so stops blend normally.
    g2dCache.setComposite(AlphaComposite.Clear);
    g2dCache.fillRect(0, 0, reqW, reqH);
    g2dCache.setComposite(AlphaComposite.SrcOver);

    g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

    // The order matters: device scale first, then the origin moves to the buffer centre in logical
    // pixels, then the world transform. The y scale is negated so world north points up on screen.
    AffineTransform bufferTx = new AffineTransform();

    // 1. Scale to Hi-DPI
    bufferTx.scale(devScale, devScale);
    // 2. Move origin to Buffer Center
    bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
    // 3. Apply World-to-Screen transformations
    bufferTx.scale(s, -s);
    bufferTx.translate(-cx, -cy);

    // The drawing can be interrupted. The cache fields are only updated when it completed, so a
    // partial image is never recorded as matching the current view.
    boolean completed = rebuild(cache.image, () -> {
        g2dCache.setTransform(bufferTx);

        // The 400-pixel padding is converted into world units at the current scale and added to
        // the visible envelope, so stops in the padded border get drawn too.
        double worldPadding = (double) padding / s;
        Envelope screenEnv = getQueryEnvelopeInNativeCRS();
        if (screenEnv != null) {
            Envelope bufferEnv = new Envelope(
                    screenEnv.getMinX() - worldPadding,
                    screenEnv.getMaxX() + worldPadding,
                    screenEnv.getMinY() - worldPadding,
                    screenEnv.getMaxY() + worldPadding);

            drawStopsToBuffer(g2dCache, getDisplayCoord, s, bufferEnv,
                    selectedStops, currentRouteStops, baseStopSize, transitManager);
        }
    });
    g2dCache.dispose();
    if (completed) {
        cache.image = swapIn(cache.image, target);
        cache.lastViewX = cx;
        cache.lastViewY = cy;
        cache.lastViewScale = s;
        cache.lastWidth = w;
        cache.lastHeight = h;
        cache.lastSelectionHash = currentSelectionHash;
        cache.lastRadius = baseStopSize;
        cache.lastProcessedTimeBin = currentBin;
        cache.forceRedraw = false;
    }
}

// --- Final Drawing ---
AffineTransform imageToWorld = new AffineTransform();
// The image is mapped back to the world using the view recorded when it was drawn, not the current
// view, so a buffer that was skipped or frozen still lands at its original position.
imageToWorld.translate(cache.lastViewX, cache.lastViewY);

// Divide by (viewScale * devScale) to account for high-resolution buffer density
double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

// Center the image on the stored View X/Y
imageToWorld.translate(-(cache.image.getWidth() / 2.0), -(cache.image.getHeight() / 2.0));

// The graphics transform is restored after drawing the image, so later layers see an unchanged
// state.
AffineTransform originalTransform = g2d.getTransform();
g2d.drawImage(cache.image, imageToWorld, null);
g2d.setTransform(originalTransform);
    }

    /**
     * Draws every indexed stop inside queryEnvelope into the buffer. A quadtree query can return
     * candidates beyond the envelope, which only draws a few extra stops.
     */
    private void drawStopsToBuffer(
            Graphics2D g2dBuffer,
            Function<MStudioCoord, MStudioCoord> getDisplayCoord,
            double scale,
            Envelope queryEnvelope,
            Set<PtStopFacility> selectedStops,
            List<TransitManager.TransitStopEntry> currentRouteStops,
            double baseStopSize,
            TransitManager transitManager) {
        Quadtree stopIndex = transitManager.getStopSpatialIndex();
        StylerStop stopStyler = transitManager.getStopStyler();
        List<Id<PtStopFacility>> visibleStopIds = stopIndex.query(queryEnvelope);

        Set<Id<PtStopFacility>> currentRouteStopIds = new HashSet<>();
        // Route stops are only highlighted on the layer being edited; other layers skip the route
        // highlight.
        if (currentRouteStops != null && transitManager == panel.getEditTransitLayer()) {
            for (TransitManager.TransitStopEntry tse : currentRouteStops) {
                currentRouteStopIds.add(tse.getStopFacilityId());
            }
        }

        // Re-use one ellipse for all highlights
        java.awt.geom.Ellipse2D.Double sharedHighlight = new java.awt.geom.Ellipse2D.Double();

        for (Id<PtStopFacility> stopId : visibleStopIds) {
            // Checked once per stop so a long redraw can be abandoned in the middle.
            interruption.checkpoint();
            PtStopFacility stop = transitManager.getTransitSchedule().getFacilities().get(stopId);
            // Ids left in the spatial index without a facility in the schedule are skipped.
            if (stop == null)
                continue;

            boolean isPartOfCurrentRoute = currentRouteStopIds.contains(stop.getId());
            boolean isSelected = selectedStops.contains(stop);

            MStudioCoord displayCoord = getDisplayCoord.apply(stop.getCoord());
            StyleRule rule = stopStyler.getRuleForStop(stop, panel);

            // Only an explicit FALSE hides the stop; a null visibility counts as visible.
            if (Boolean.FALSE.equals(rule.getVisible())) {
                continue;
            }

            Double ruleWidth = rule.getWidth();
            // A null rule width means a factor of 1, so the stop gets the layer's base size.
            double widthNotNull = ruleWidth != null ? ruleWidth : 1.0;
            float size = (float) (baseStopSize * widthNotNull);

            // The highlight is drawn before the stop so it shows as a 1.5-times-size ring behind
            // it. Yellow for a selected stop wins over cyan for a route stop.
            if (isSelected || isPartOfCurrentRoute) {
                g2dBuffer.setColor(isSelected ? Color.YELLOW : Color.CYAN.darker());
                float highlightSize = size * 1.5F;
                sharedHighlight.setFrame(
                        displayCoord.getX() - highlightSize / 2,
                        displayCoord.getY() - highlightSize / 2,
                        highlightSize, highlightSize);
                g2dBuffer.fill(sharedHighlight);
            }

            g2dBuffer.setColor(rule.getColor());

            // Shapes are drawn around the origin, so the translation is undone right after. A
            // failing drawShape would leave the buffer transform shifted.
            g2dBuffer.translate(displayCoord.getX(), displayCoord.getY());
            drawShape(g2dBuffer, rule, size);
            g2dBuffer.translate(-displayCoord.getX(), -displayCoord.getY()); // Reset manually

            if (Boolean.TRUE.equals(rule.getShowLabel())) {
                drawLabel(g2dBuffer, rule, stop, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), 0, size);
            }
        }
        // Labels are queued during the loop and drawn together at the end, so they sit above all
        // stop shapes.
        flushLabels();
    }

    private void paintVehicles(
            Graphics2D g2d,
            Function<MStudioCoord, MStudioCoord> getDisplayCoord,
            EventsProcessing eventsManager) {
        // Nothing is drawn while animation data is loading or before vehicle movements are
        // analysed.
        if (eventsManager == null || !eventsManager.getDrawVehicles() || panel.isAnimationDataLoading()
                || !eventsManager.isVehicleMovementsAnalyzed()) {
            return;
        }

        StylerVehicle vehicleStyler = eventsManager.getVehicleStyler();
        SelectionModel selectionModel = panel.getSelectionModel();
        TransitManager transitManager = panel.transitLayerFor(eventsManager);
        Network network = panel.networkFor(eventsManager);
        if (network == null)
            return;

        // Set this events layer as the context for the duration of this pass.
        panel.setEventsLayerInContext(eventsManager);

        try {
            // 1. Viewport Culling using Quadtree
            Envelope queryEnvelope = getQueryEnvelopeInNativeCRS();
            if (queryEnvelope == null)
                return;

            // Query the Quadtree to get only links inside the camera view
            List<Id<Link>> visibleLinkIds = panel.linkSpatialIndexFor(eventsManager).query(queryEnvelope);

            Set<Id<Link>> visibleLinkIdsSet;
            // The query result is reused when it already is a Set; otherwise it is copied into a
            // HashSet for fast lookups.
            if (visibleLinkIds instanceof Set) {
                visibleLinkIdsSet = (Set<Id<Link>>) (Set<?>) visibleLinkIds;
            } else {
                visibleLinkIdsSet = new HashSet<>(visibleLinkIds);
            }

            List<VehicleMovementHandler.RenderableVehicle> vehiclesToDraw =
                    eventsManager.getVisibleVehiclePositionsAtTime(
                            panel.getCurrentTime(), network, visibleLinkIdsSet);
            if (vehiclesToDraw == null || vehiclesToDraw.isEmpty()) {
                return;
            }

            double linkOffset = panel.linkOffsetFor(eventsManager);
            VehicleTraceManager traceMgr = eventsManager.getVehicleTraceManager();
            // Traces are recorded and drawn before the vehicles, so vehicles paint on top of them.
            if (traceMgr.isEnabled()) {
                traceMgr.recordPositions(panel.getCurrentTime(), vehiclesToDraw, network, linkOffset);
                traceMgr.drawTraces(g2d, panel, getDisplayCoord);
            }

            final String layerId = eventsManager.getLayerId();
            double baseVehicleSize = eventsManager.getVehicleSize();

            for (VehicleMovementHandler.RenderableVehicle rv : vehiclesToDraw) {
                // --- Apply Visual Offset for vehicles on the same link ---
                double vehX = rv.x();
                double vehY = rv.y();
                // Vehicles are shifted sideways from their link by linkOffset so that opposite
                // directions on parallel links don't overlap. Offsets below 1e-9 and links of zero
                // length are left unshifted.
                if (Math.abs(linkOffset) > 1e-9 && network != null) {
                    Link link = network.getLinks().get(rv.linkId());
                    if (link != null) {
                        MStudioCoord from = link.getFromNode().getCoord();
                        MStudioCoord to = link.getToNode().getCoord();
                        double dx = to.getX() - from.getX();
                        double dy = to.getY() - from.getY();
                        double len = Math.sqrt(dx * dx + dy * dy);
                        if (len > 0) {
                            // Perpendicular offset vector
                            double offX = -dy / len * linkOffset;
                            double offY = dx / len * linkOffset;
                            vehX += offX;
                            vehY += offY;
                        }
                    }
                }

                MStudioCoord displayCoord = getDisplayCoord.apply(new MStudioCoord(vehX, vehY));
                StyleRule rule = vehicleStyler.getRuleForVehicleId(
                        rv.id(), transitManager != null ? transitManager.getVehicles() : null, panel);

                if (Boolean.FALSE.equals(rule.getVisible()))
                    continue;

                Double ruleWidth = rule.getWidth();
                double widthNotNull = ruleWidth != null ? ruleWidth : 1.0;
                float size = (float) (baseVehicleSize * widthNotNull);

                // 2. Highlight selected vehicles
                if (selectionModel.isVehicleFromEventsSelected(layerId, rv.id())) {
                    g2d.setColor(Color.YELLOW);
                    double highlightSize = size * 1.5;
                    g2d.fill(new Ellipse2D.Double(
                            displayCoord.getX() - highlightSize / 2.0,
                            displayCoord.getY() - highlightSize / 2.0,
                            highlightSize,
                            highlightSize));
                }

                // 3. Draw the vehicle shape
                g2d.setColor(rule.getColor());
                // The transform is saved before translating and rotating, and restored after
                // drawing, so each vehicle starts from the same state.
                AffineTransform originalTransform = g2d.getTransform();
                g2d.translate(displayCoord.getX(), displayCoord.getY());
                // The heading rotation is applied first; the shape corrections below add their
                // turn on top of it.
                g2d.rotate(rv.angle()); // Apply the vehicle's heading angle
                // rotate 270 degrees for symmetric triangle
                if (rule.getShape() == StyleRule.ShapeType.SYMMETRIC_TRIANGLE) {
                    g2d.rotate(3 * Math.PI / 2); // 270 degrees in radians
                }
                // rotate 270 degrees for house
                if (rule.getShape() == StyleRule.ShapeType.HOUSE) {
                    g2d.rotate(3 * Math.PI / 2); // 270 degrees in radians
                }
                // rotate 90 degrees for walk icon
                if (rule.getShape() == StyleRule.ShapeType.WALK) {
                    g2d.rotate(Math.toRadians(90)); // 90 degrees in radians
                }
                drawShape(g2d, rule, size);
                g2d.setTransform(originalTransform);

                // 4. Draw label
                drawLabel(g2d, rule, rv, new Point2D.Double(displayCoord.getX(), displayCoord.getY()), rv.angle(), size);
            }
            flushLabels();
        } finally {
            panel.setEventsLayerInContext(null);
        }
    }

    // Draws the rule's shape centred at the current origin
    public void drawShape(Graphics2D g2d, StyleRule rule, float size) {
        StyleRule.ShapeType shape = rule.getShape();
        if (shape == null)
            shape = StyleRule.ShapeType.CIRCLE;
        switch (shape) {
            case SQUARE:
                g2d.fill(new Rectangle2D.Double(-size / 2, -size / 2, size, size));
                break;
            case PLUS:
                // The bars are a third of the size thick. Example: size 9 gives a 9-by-3 bar.
                float thickness = size / 3f;
                g2d.fill(new Rectangle2D.Double(-size / 2, -thickness / 2, size, thickness));
                g2d.fill(new Rectangle2D.Double(-thickness / 2, -size / 2, thickness, size));
                break;
            case MINUS:
                float thicknessMinus = size / 3f;
                g2d.fill(new Rectangle2D.Double(-size / 2, -thicknessMinus / 2f, size, thicknessMinus));
                break;

            case LONG_VEHICLE_ICON_1_2: {
                // Scale the "long" raw shape by 2 in the X-axis
                AffineTransform scaleTransformLong1to2 = AffineTransform.getScaleInstance(2 * size, size);
                g2d.fill(VEHICLE_ICON_SHAPE.createTransformedShape(scaleTransformLong1to2));
                break;
            }
            case LONG_VEHICLE_ICON_1_3: {
                // Scale the "long" raw shape by 3 in the X-axis (for even longer vehicles)
                AffineTransform scaleTransformLong1to3 = AffineTransform.getScaleInstance(3 * size, size);
                g2d.fill(VEHICLE_ICON_SHAPE.createTransformedShape(scaleTransformLong1to3));
                break;
            }
            case LONG_VEHICLE_ICON_1_4: {
                // Scale the "long" raw shape by 4 in the X-axis (for even longer vehicles)
                AffineTransform scaleTransformLong1to4 = AffineTransform.getScaleInstance(4 * size, size);
                g2d.fill(VEHICLE_ICON_SHAPE.createTransformedShape(scaleTransformLong1to4));
                break;
            }


            case STAR: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(STAR_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }            
            case HOUSE: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(HOUSE_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case BICYCLE: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(BICYCLE_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }

            case CAR: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(CAR_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case WALK: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(WALK_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case OFFICE: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(OFFICE_BUILDING_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case FACTORY: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(FACTORY_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case SYMMETRIC_TRIANGLE: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(SYMMETRIC_TRIANGLE_ICON_SHAPE.createTransformedShape(scaleTransform));
                break;
            }
            case TRIANGLE:
                // Triangle pointing East; the caller's rotation orients it.
                GeneralPath triangle = new GeneralPath();
                // Tip at +size, base at -size/2, so the shape is 1.5 times size long and size
                // wide.
                triangle.moveTo(size * 1.0, 0);
                triangle.lineTo(-size * 0.5, size * 0.5);
                triangle.lineTo(-size * 0.5, -size * 0.5);
                triangle.closePath();
                g2d.fill(triangle);
                break;
            case LONG_TRIANGLE:
                GeneralPath triangleLong = new GeneralPath();
                triangleLong.moveTo(size * 1.5, 0);
                triangleLong.lineTo(-size * 0.5, size * 0.4);
                triangleLong.lineTo(-size * 0.5, -size * 0.4);
                triangleLong.closePath();
                g2d.fill(triangleLong);
                break;
            case VEHICLE_ICON: {
                AffineTransform scaleTransform = AffineTransform.getScaleInstance(size, size);
                g2d.fill(VEHICLE_ICON_SHAPE.createTransformedShape(scaleTransform));                
                break;
            }

            case CIRCLE:
            default:
                g2d.fill(new Ellipse2D.Double(-size / 2, -size / 2, size, size));
                break;
        }
    }
}
