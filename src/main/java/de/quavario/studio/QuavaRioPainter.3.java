package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.heatmap.HeatmapSource;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.signals.SignalMapGeometry;
import de.quavario.studio.signals.SignalPainter;
import de.quavario.studio.signals.SignalStyle;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerXyTime;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.xyt.XyTimeManager;
import de.quavario.studio.xyt.XyTimePoint;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;

public class QuavaRioPainter {

    private final QuavaRioPanel panel;

    /** Polled by long paints between items so that they can be interrupted. */
    private RenderInterruption interruption;

    // ---------------------------------------------------------------------------------------------
    //  Screen-space layout buffers
    // ---------------------------------------------------------------------------------------------

    /**
     * A keyed buffer reused across paints: the rendered image and laid-out draw list, together with
     * the signature, view, size and size unit they were made for.
     */
    private static final class SignedBuffer {
        BufferedImage image = null;
        double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
        int lastWidth = 0, lastHeight = 0;
        Object[] signature = null;
        LayerDrawList drawList = null;
        /** The size unit the list was laid in; NaN until a layout has succeeded. */
        float lastUnit = Float.NaN;
        final SizeStep sizeStep = new SizeStep();
    }

    /** Bumped whenever the signed buffers have to be rebuilt. */
    private long signedBufferGeneration = 0;

    // ---------------------------------------------------------------------------------------------
    //  Background (grid)
    // ---------------------------------------------------------------------------------------------

    void paintBackgroundPattern(Graphics2D g2dOriginal) {
        MapBackground mb = panel.getMapBackground();
        if (mb.getPattern() != MapBackground.Pattern.GRID) return;

        Envelope extent = panel.visibleMapExtent();
        if (extent == null || extent.getWidth() <= 0 || extent.getHeight() <= 0) return;

        // The grid is a world (data-unit) pattern. Its spacing is the user's gap in metres,
        // converted here into the data's own units. (In a geographic CRS the degree axes are not
        // equal-length, so east and north carry their own units.)
        String crs = panel.getMatsimDataCrsName();
        // The CRS name is cached so the geographic check runs only when the name changes.
        // Objects.equals also covers a null name.
        if (!Objects.equals(crs, gridCrsName)) {
            gridCrsName = crs;
            gridCrsIsGeographic = GoToCoordinate.isGeographic(crs);
        }
        double gap = mb.getGridGapMetres();
        double gapX = gap;
        double gapY = gap;
        if (gridCrsIsGeographic) {
            // 111,320 m is the length of one degree of latitude; north spacing is the gap divided
            // by it, e.g. a 1000 m gap gives about 0.009 degrees.
            final double metresPerDegree = 111_320.0;
            gapY = gap / metresPerDegree;
            // A degree of longitude shrinks with the cosine of the latitude, taken at the view
            // centre. Flooring the cosine at 0.01 keeps the east spacing finite near the poles,
            // where it would otherwise divide by zero or explode.
            gapX = gap / (metresPerDegree * Math.max(0.01,
                    Math.cos(Math.toRadians(extent.centre().y))));
        }

        // Level-of-detail: a gap drawn below a few screen pixels reads as a solid block, so the
        // pattern thins out to every Nth line, judged by the tighter of the two axes.
        double pxPerGapX = gapX / extent.getWidth() * panel.getWidth();
        double pxPerGapY = gapY / extent.getHeight() * panel.getHeight();
        // A result of 0 means the grid cannot be thinned enough, so nothing is drawn.
        long factor = gridThinning(Math.min(pxPerGapX, pxPerGapY));
        if (factor <= 0) return;
        gapX *= factor;
        gapY *= factor;

        // Belt and braces: never enumerate more than a few hundred lines whatever else happens.
        // The grid is abandoned, not clipped.
        if (extent.getWidth() / gapX > 600 || extent.getHeight() / gapY > 600) return;

        // One Path2D, a single draw call - cheaper than a line call per grid line.
        ViewState vs = panel.getViewState();
        Path2D.Double path = new Path2D.Double();
        final int segments = 8;
        // The first line starts at the first whole multiple of the gap at or above the left edge.
        // This keeps lines fixed in world position while panning. Example: minX 1234 with gap 500
        // starts at 1500.
        for (double x = Math.ceil(extent.getMinX() / gapX) * gapX; x <= extent.getMaxX(); x += gapX) {
            // Each line is split into 8 segments and each point is mapped on its own. When the
            // display is reprojected, a straight data line may bend on screen, and the segments
            // follow that curve.
            for (int k = 0; k <= segments; k++) {
                double y = extent.getMinY() + extent.getHeight() * k / (double) segments;
                Point2D p = vs.worldToScreen(panel.getDisplayCoord(new MStudioCoord(x, y)));
                if (k == 0) path.moveTo(p.getX(), p.getY());
                else path.lineTo(p.getX(), p.getY());
            }
        }
        for (double y = Math.ceil(extent.getMinY() / gapY) * gapY; y <= extent.getMaxY(); y += gapY) {
            for (int k = 0; k <= segments; k++) {
                double x = extent.getMinX() + extent.getWidth() * k / (double) segments;
                Point2D p = vs.worldToScreen(panel.getDisplayCoord(new MStudioCoord(x, y)));
                if (k == 0) path.moveTo(p.getX(), p.getY());
                else path.lineTo(p.getX(), p.getY());
            }
        }

        // Colour and stroke are set on a copy, so the caller's Graphics2D comes back unchanged.
        Graphics2D g = (Graphics2D) g2dOriginal.create();
        try {
            g.setColor(MapBackground.gridColorFor(panel.getBackgroundColor()));
            g.setStroke(new BasicStroke(1.0f));
            g.draw(path);
        } finally {
            g.dispose();
        }
    }

    /** Minimum screen pixels between drawn grid lines. */
    private static final double GRID_MIN_PX = 8.0;

    private String gridCrsName;
    private boolean gridCrsIsGeographic;

    /**
     * The 1-2-5 "nice" step factor to draw the grid with: the smallest multiple of
     * {@code {1, 2, 5, 10, 20, ...}} that keeps gaps at least {@link #GRID_MIN_PX} apart, or 0 to
     * draw no grid at all.
     */
    static long gridThinning(double pixelsPerGap) {
        // Zero, negative, NaN and infinite inputs all give 0. The negated comparison catches NaN,
        // which a plain "<= 0" test would let through.
        if (!(pixelsPerGap > 0) || !Double.isFinite(pixelsPerGap)) return 0;
        long[] steps = {1, 2, 5};
        // The decade is capped at one billion, so step * decade stays far inside long range. Past
        // that the loop falls through to 0. Example: 0.3 px per gap gives 0.6, 1.5, 3, 6 and then
        // 9 at factor 30, so 30 is returned.
        for (long decade = 1; decade <= 1_000_000_000L; decade *= 10) {
            for (long step : steps) {
                long factor = step * decade;
                if (pixelsPerGap * factor >= GRID_MIN_PX) return factor;
            }
        }
        return 0; // zoomed out past every whole power of ten: blank beats a solid field
    }

    // ---------------------------------------------------------------------------------------------
    //  Layer dispatch
    // ---------------------------------------------------------------------------------------------

    /**
     * Paints one map layer, transforming {@code g2d} to world coordinates first.
     * @param g2d The Graphics2D object to paint on.
     */
    private boolean paintNetworkLayer(Graphics2D g2d, Layer.LayerKey layerKey,
                                      boolean anyPreviousLayerHasNetworkLegend) {

        Layer.LayerType layerType = layerKey.type();

        // Set rendering hints for better quality
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        Network network = panel.getNetwork();
        ViewState viewState = panel.getViewState();
        boolean networkIsEmpty = network == null || network.getNodes() == null || network.getNodes().isEmpty();

        boolean hasNetwork = !networkIsEmpty;
        boolean isNetworkTypeLayer = (layerType == Layer.LayerType.LINKS
                || layerType == Layer.LayerType.NODES
                || layerType == Layer.LayerType.STOPS
                || layerType == Layer.LayerType.TRANSIT_LINES
                || layerType == Layer.LayerType.VEHICLES
                || layerType == Layer.LayerType.ACTIVITIES
                || layerType == Layer.LayerType.TRAIN_STATES);
        // While a link is being drawn, layers stay paintable even without data, so the temporary
        // link still shows on an empty network.
        boolean isDrawingImportantTemporary = (panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_LINK
                || panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS);

        // Layers with their own network get their own emptiness check in their branch below.
        if (layerType == Layer.LayerType.NODES || layerType == Layer.LayerType.LINKS
                || layerType == Layer.LayerType.SIGNALS) {
            NetworkLayer nl = panel.getNetworkLayerById(layerKey.subId());
            // SIGNALS is checked here against its network layer, before the standalone network
            // test below can reject it.
            if ((nl == null || !nl.hasData()) && !isDrawingImportantTemporary) return false;
        } else if (layerType == Layer.LayerType.STOPS || layerType == Layer.LayerType.TRANSIT_LINES) {
            TransitManager run = panel.getTransitLayerById(layerKey.subId());
            if (run == null) return false;
            // Transit LINES follow their run's own network; stops do not depend on the network.
            if (layerType == Layer.LayerType.TRANSIT_LINES) {
                Network own = run.getNetwork();
                boolean ownEmpty = own == null || own.getNodes() == null || own.getNodes().isEmpty();
                if (ownEmpty && !isDrawingImportantTemporary) return false;
            }
        } else if (layerType == Layer.LayerType.VEHICLES || layerType == Layer.LayerType.ACTIVITIES
                || layerType == Layer.LayerType.PERSONS || layerType == Layer.LayerType.SIGNALS_FROM_EVENTS) {
            EventsProcessing run = panel.getEventsLayerById(layerKey.subId());
            if (run == null) return false;
            // Events layers are located on their run's own network.
            Network own = panel.networkFor(run);
            boolean ownEmpty = own == null || own.getNodes() == null || own.getNodes().isEmpty();
            if (ownEmpty && !isDrawingImportantTemporary) return false;
        } else if (!hasNetwork && isNetworkTypeLayer && !isDrawingImportantTemporary) {
            return false; // A standalone layer needs a network.
        }

        // Transform Graphics2D to world coordinates for map elements
        AffineTransform worldToScreenTransform = new AffineTransform();
        // Order matters: the view centre moves to the screen centre, then scaling applies, with y
        // negated so world north points up on screen. The last step translates the view centre to
        // the origin. AffineTransform applies these in reverse order to each point.
        worldToScreenTransform.translate(panel.getWidth() / 2.0, panel.getHeight() / 2.0);
        worldToScreenTransform.scale(viewState.getScale(), -viewState.getScale());
        worldToScreenTransform.translate(-viewState.getTranslateX(), -viewState.getTranslateY());
        g2d.transform(worldToScreenTransform);

        CoordinateTransformer transformer = panel.getCoordinateTransformer();

        // MATSim coordinates are used as-is unless the OSM background needs them transformed.
        final boolean useTransform = panel.getDrawOsmBackground() && transformer.isTransformNeeded();

        Function<MStudioCoord, MStudioCoord> getDisplayCoord = matsimCoord -> {
            if (useTransform) {
                MStudioCoord displayCoord = transformer.transformMatsimToOsm(matsimCoord);
                return displayCoord != null ? displayCoord : matsimCoord;
            } else {
                return matsimCoord;
            }
        };

        switch (layerType) {
            case TRANSIT_LINES: paintTransitLines(g2d, getDisplayCoord, panel.getTransitLayerById(layerKey.subId())); break;
            // The temporary link is painted after the links, so it lies on top of them.
            case LINKS: paintLinks(g2d, getDisplayCoord, panel.getNetworkLayerById(layerKey.subId())); paintTemporaryLink(g2d, getDisplayCoord); break;
            case STOPS: paintStops(g2d, getDisplayCoord, panel.getTransitLayerById(layerKey.subId())); break;
            case FACILITIES: paintFacilities(g2d, getDisplayCoord, panel.getFacilitiesLayerById(layerKey.subId())); break;
            case NODES: paintNodes(g2d, getDisplayCoord, panel.getNetworkLayerById(layerKey.subId())); break;
            case SIGNALS: paintSignals(g2d, worldToScreenTransform, panel.getNetworkLayerById(layerKey.subId())); break;
            case SIGNALS_FROM_EVENTS: paintSignalsFromEvents(g2d, worldToScreenTransform, panel.getEventsLayerById(layerKey.subId())); break;
            case VEHICLES: paintVehicles(g2d, getDisplayCoord, panel.getEventsLayerById(layerKey.subId())); break;
            case TRAIN_STATES: paintTrainStates(g2d, getDisplayCoord); break;
            case ACTIVITIES: paintActivities(g2d, getDisplayCoord, panel.getEventsLayerById(layerKey.subId())); break;
            case PERSONS: paintPersonsFromEvents(g2d, getDisplayCoord, panel.getEventsLayerById(layerKey.subId())); break;
            case ACTIVITIES_FROM_PLANS: paintPlanActivities(g2d, getDisplayCoord, panel.getPopulationLayerById(layerKey.subId())); break;
            case LEGS_FROM_PLANS: paintPlanLegs(g2d, getDisplayCoord, panel.getPopulationLayerById(layerKey.subId())); break;
            case FLOW_DIFF_ZONES: paintFlowDiffZones(g2d, getDisplayCoord, panel.getFlowComparisonLayerById(layerKey.subId())); break;
            case FLOW_DIFF_FLOWS: paintFlowDiffFlows(g2d, getDisplayCoord, panel.getFlowComparisonLayerById(layerKey.subId())); break;
            case TRIP_ZONES: paintTripZones(g2d, getDisplayCoord, panel.getTripsLayerById(layerKey.subId())); break;
            case TRIP_FLOWS: paintTripFlows(g2d, getDisplayCoord, panel.getTripsLayerById(layerKey.subId())); break;
            case POLYGONS: paintPolygons(g2d, getDisplayCoord, panel.getPolygonLayerById(layerKey.subId())); break;
            case TRIPS: paintTrips(g2d, getDisplayCoord, panel.getTripsLayerById(layerKey.subId())); break;
            case LEG_ZONES: paintLegZones(g2d, getDisplayCoord, panel.getLegsLayerById(layerKey.subId())); break;
            case LEG_FLOWS: paintLegFlows(g2d, getDisplayCoord, panel.getLegsLayerById(layerKey.subId())); break;
            case LEGS: paintLegs(g2d, getDisplayCoord, panel.getLegsLayerById(layerKey.subId())); break;
            case DRT_LEG_ZONES: paintDrtZones(g2d, getDisplayCoord, panel.getDrtCsvLayerById(layerKey.subId())); break;
            case DRT_LEG_FLOWS: paintDrtFlows(g2d, getDisplayCoord, panel.getDrtCsvLayerById(layerKey.subId())); break;
            case DRT_LEGS: paintDrtLegs(g2d, getDisplayCoord, panel.getDrtCsvLayerById(layerKey.subId())); break;
            case COUNTS: paintCounts(g2d, getDisplayCoord, panel.getCountsLayerById(layerKey.subId())); break;
            case NETWORK_COMPARISON: paintNetworkComparison(g2d, getDisplayCoord); break;
            case TRANSIT_STOP_COMPARISON: paintTransitStopComparison(g2d, getDisplayCoord); break;
            case TRANSIT_ROUTE_COMPARISON: paintTransitRouteComparison(g2d, getDisplayCoord); break;
            case XY_TIME_DATA: paintXyTimeData(g2d, panel.getXyTimeLayerById(layerKey.subId())); break;
            case ANNOTATIONS: paintAnnotations(g2d, getDisplayCoord); break;
            case DRT_AREA: paintDrtArea(g2d, getDisplayCoord, panel.getDrtAreaLayerById(layerKey.subId())); break;
            case DRT_STOPS: paintDrtStops(g2d, getDisplayCoord, panel.getDrtStopsLayerById(layerKey.subId())); break;
            default: break;
        }
        // Every path returns false, whatever the argument about a previous network legend.
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    //  Signals
    // ---------------------------------------------------------------------------------------------

    private void paintSignals(Graphics2D g2d, AffineTransform worldToScreen, NetworkLayer networkLayer) {
        if (networkLayer == null || !networkLayer.getDrawSignals()) return;
        paintSignals(g2d, worldToScreen, networkLayer, null,
                networkLayer.getSignalScale(), networkLayer.getSignalStyle());
    }

    private void paintSignalsFromEvents(Graphics2D g2d, AffineTransform worldToScreen, EventsProcessing run) {
        if (run == null || !run.getDrawSignals() || !run.hasSignalStates()) return;
        // The events layer draws its signals on its run's own network.
        paintSignals(g2d, worldToScreen, panel.signalNetworkOf(run), run,
                run.getSignalScale(), run.getSignalStyle());
    }

    /**
     * Paints a network's signals - live states from the events of {@code run} when given, else the
     * signals loaded from file - in screen space about each fixture's world position.
     */
    private void paintSignals(Graphics2D g2d, AffineTransform worldToScreen, NetworkLayer networkLayer,
                              EventsProcessing run, double scale, SignalStyle style) {
        if (networkLayer == null || !networkLayer.hasSignals()) return;
        SignalsData data = networkLayer.getSignals();
        SignalMapGeometry.Layout layout = panel.signalLayout(networkLayer, scale, style);
        if (layout.lights.isEmpty()) return;

        Graphics2D g = (Graphics2D) g2d.create();
        try {
            // back to screen space; the painter lays out its own fixed offsets from each fixture.
            try {
                // Undoing the world transform puts g back in screen pixels, so signal fixtures
                // keep a fixed on-screen size at every zoom. A singular view, such as scale 0,
                // paints nothing.
                g.transform(worldToScreen.createInverse());
            } catch (NoninvertibleTransformException nit) {
                return;
            }
            SelectionModel selection = panel.getSelectionModel();
            // Selection is compared by reference. Only the layer whose run owns the signal
            // selection shows it, and file signals use a null run.
            boolean selectionIsHere = selection.getSignalSelectionRun() == run;
            Set<Signal> selectedSignals = selectionIsHere
                    ? selection.getSelectedSignals() : Set.of();
            Set<SignalSystem> selectedSystems = selectionIsHere
                    ? selection.getSelectedSignalSystems() : Set.of();
            SignalPainter.paint(g, layout, data, style,
                    SignalPainter.statesOf(data, run, panel.getCurrentTime()),
                    selectedSignals, selectedSystems);
        } finally {
            g.dispose();
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  XY-Time data
    // ---------------------------------------------------------------------------------------------

    private void paintXyTimeData(Graphics2D g2d, XyTimeManager mgr) {
        if (mgr == null || !mgr.isVisible() || !mgr.hasData()) return;
        double currentTime = panel.getCurrentTime();
        StylerXyTime styler = mgr.getStyler();

        // Drop buffers of layers that no longer exist.
        xyTimeBuffers.keySet().removeIf(id -> panel.getXyTimeLayerById(id) == null);
        SignedBuffer buffer = xyTimeBuffers.computeIfAbsent(mgr.getLayerId(), id -> new SignedBuffer());
        Set<XyTimePoint> selectedXyPoints = panel.getSelectionModel().getSelectedXyTimePoints();
        // The version terms matter: re-loading data or editing rules must invalidate the buffer.
        Object[] signature = new Object[]{mgr.getPoints(), mgr.getDataVersion(),
                mgr.changesUpTo(currentTime), styler, styler.getVersion(),
                selectedXyPoints == null ? 0 : selectedXyPoints.hashCode()};

        // The size unit the marks are laid in.
        float unit = (float) mgr.getScale();
        paintSignedBuffer(g2d, buffer, signature, unit, (labels, env, scale, out) -> {
            // Cull against the screen envelope, with slack for the marks' size.
            double margin = 100.0 / scale;
            double minX = env.getMinX() - margin, maxX = env.getMaxX() + margin;
            double minY = env.getMinY() - margin, maxY = env.getMaxY() + margin;
            // When the display is reprojected, measure the rotation and scale of the data's
            // north axis at the view centre, so the marks follow the projection.
            boolean transformNeeded = panel.getDrawOsmBackground()
                    && panel.getCoordinateTransformer().isTransformNeeded();
            double gridRotationAngle = 0.0, projectionScale = 1.0;
            if (transformNeeded) {
                CoordinateTransformer transformer = panel.getCoordinateTransformer();
                // The point to measure at: the view's centre, in data coordinates.
                Point2D screenCenter = new Point2D.Double(panel.getWidth() / 2.0, panel.getHeight() / 2.0);
                Point2D worldCenter = panel.getViewState().screenToWorld(screenCenter);
                MStudioCoord nativeCenter = transformer.transformOsmToMatsim(
                        new MStudioCoord(worldCenter.getX(), worldCenter.getY()));
                if (nativeCenter != null) {
                    // North is sampled 1000 native units away, which is large enough to avoid
                    // rounding noise yet local to the view centre.
                    double delta = 1000.0;
                    MStudioCoord nativeUp = new MStudioCoord(nativeCenter.getX(), nativeCenter.getY() + delta);
                    MStudioCoord displayUp = transformer.transformMatsimToOsm(nativeUp);
                    MStudioCoord displayCenter = transformer.transformMatsimToOsm(nativeCenter);
                    if (displayUp != null && displayCenter != null) {
                        double dx = displayUp.getX() - displayCenter.getX();
                        double dy = displayUp.getY() - displayCenter.getY();
                        // the angle from "native north is up" to "display north is up", and
                        // the local length of one native unit as a multiple of one display unit.
                        gridRotationAngle = Math.atan2(dy, dx) - Math.PI / 2;
                        // Example: if 1000 native units become 1414 display units, marks are drawn
                        // 1.414 times larger.
                        projectionScale = Math.hypot(dx, dy) / delta;
                    }
                }
            }
            out.setXyRotation(transformNeeded ? gridRotationAngle : 0.0);
            // The selection halo has a minimum on-screen radius and is added per shape.
            double minHighlightRadius = 6.0 / scale;
            for (XyTimePoint pt : mgr.getPoints()) {
                // This is polled once per point, so a long layout can be interrupted before it
                // finishes.
                interruption.checkpoint();
                MStudioCoord rawCoord = pt.getCoord(); // x-y-t coordinates are in the MATSim CRS
                double rawX = rawCoord.getX(), rawY = rawCoord.getY();
                // Culling uses the raw MATSim coordinates against the view envelope. This assumes
                // env and the point share units.
                if (rawX < minX || rawX > maxX || rawY < minY || rawY > maxY) continue;
                StyleRule rule = styler.getRuleFor(mgr, pt, currentTime);
                if (rule == null || rule.getColor() == null || Boolean.FALSE.equals(rule.getVisible())) continue;
                MStudioCoord displayCoord = panel.getDisplayCoord(rawCoord);
                double x = displayCoord != null ? displayCoord.getX() : rawX;
                double y = displayCoord != null ? displayCoord.getY() : rawY;
                float radiusFactor = (float) ((rule.getWidth() != null ? rule.getWidth().doubleValue() : 1.0)
                        * projectionScale);
                StyleRule.ShapeType shape = rule.getShape();
                // Shape codes are circle 0, square 1 and triangle 2. Bit 4 marks the selection
                // halo variant below.
                byte shapeCode = shape == StyleRule.ShapeType.SQUARE ? (byte) 1
                        : shape == StyleRule.ShapeType.TRIANGLE ? (byte) 2 : (byte) 0;
                // The halo is added before the mark, so it is drawn underneath.
                if (selectedXyPoints != null && selectedXyPoints.contains(pt)) {
                    out.xyMark(x, y, Color.YELLOW, radiusFactor, (byte) (shapeCode | 4), minHighlightRadius);
                }
                out.xyMark(x, y, rule.getColor(), radiusFactor, shapeCode, 0.0);
                if (Boolean.TRUE.equals(rule.getShowLabel())) {
                    // A labelled layer cannot be replayed from the buffered list alone, because
                    // its labels are drawn separately.
                    out.markCannotReplay();
                    drawLabel(labels, rule, pt, new Point2D.Double(x, y),
                            0.0, (float) (2.0 * radiusFactor * unit));
                }
            }
        });
    }

    /** Invalidates the x-y-t buffers and repaints. */
    public void invalidateXyTimeCache() {
        // The cached marks are the old data's; the heatmaps built from them must be rebuilt too.
        signedBufferGeneration++;
        // Heatmaps are marked stale as well; raising the generation alone does not reach them.
        heatmapStale(HeatmapSource.XY_TIME);
        panel.repaint();
    }

    private final Map<String, SignedBuffer> xyTimeBuffers = new HashMap<>();

    /** This layer's buffered marks, or {@code null} if none are buffered. */
    LayerDrawList xyTimeShapesFor(XyTimeManager layer) {
        SignedBuffer buffer = xyTimeBuffers.get(layer.getLayerId());
        // The list may come from an earlier paint and may not match the current view or time.
        return buffer == null ? null : buffer.drawList;
    }

    /** Invalidates the signed buffers and the transit comparison stylers' caches. */
    public void invalidateTransitComparisonCache() {
        // This raises the generation for every signed buffer, not only transit ones, so x-y-t
        // buffers also rebuild on the next paint.
        signedBufferGeneration++;
        TransitComparisonManager mgr = panel.getTransitComparisonManager();
        // With no comparison loaded, only the generation bump takes effect.
        if (mgr == null) return;
        mgr.getStopStyler().invalidateCache();
        mgr.getRouteStyler().invalidateCache();
    }

}
