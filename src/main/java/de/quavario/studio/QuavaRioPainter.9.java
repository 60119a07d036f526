package de.quavario.studio;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerFlowDiffFlow;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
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
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class QuavaRioPainter {

	/**
	 * Cooperative interruption handle; the render loops call its checkpoint.
	 */
	private RenderInterruption interruption;
	private final QuavaRioPanel panel;

	/** Pending labels for the current paint pass. */
	private final List<PendingLabel> pendingLabels = new ArrayList<>();

	/**
	 * Container for POLYGON layer cache data.
	 */
	private static final class PolygonCache {
		BufferedImage image = null;

		double lastViewX = 0;
		double lastViewY = 0;
		double lastScale = 0;

		int lastWidth = 0;
		int lastHeight = 0;
		int lastSelectionHash = 0; // For "Yellow Highlight" logic
		boolean forceRedraw = false;
	}

	private static final class RowCache {

		BufferedImage image = null;
		double lastViewX = 0;
		double lastViewY = 0;
		double lastViewScale = 0;
		int lastWidth = 0;
		int lastHeight = 0;
		// Time bin of the buffered frame; -1 = never drawn.
		long lastTimeBin = -1;
		int lastSelectionHash = 0;
		boolean forceRedraw = false;
		// Draw records captured by the full build pass; re-rastered on unit-only changes.
		LayerDrawList drawList = null;
		// The stroke unit the image + drawList were captured at.
		float lastUnit = Float.NaN;
		// Background size-rebuild state for this layer's cache.
		final SizeStep sizeStep = new SizeStep();
	}
	private final Map<String, RowCache> flowDiffFlowCaches = new HashMap<>();
	private final Map<String, Boolean> lastDrawFlowDiffState = new HashMap<>();

	// ---------------------------------------------------------------------------
	// POLYGON RENDERER
	// ---------------------------------------------------------------------------

	private void paintPolygons(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, PolygonLayerManager.PolygonLayer layer) {
		if (layer == null || !layer.visible)
			return;

		PolygonCache cache = polygonCacheFor(layer.getLayerId());

		ViewState viewState = panel.getViewState();
		double cx = viewState.getTranslateX();
		double cy = viewState.getTranslateY();
		double s = viewState.getScale();

		int w = panel.getWidth();
		int h = panel.getHeight();

		Set<PolygonLayerManager.PolygonFeature> selectedPolygons = panel.getSelectionModel().getSelectedPolygons();
		int currentSelectionHash = selectedPolygons.hashCode();

		// --- CACHE CHECK LOGIC ---
		// Device scale of the target transform, rounded to two decimals
		double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());

		// Device-to-view ratio of the target transform: with a view scale of 2 and a transform
		// scale of 4 this gives 2.0, so the buffer is rasterised at 2 device pixels per screen
		// pixel. Rounding to two decimals keeps small float noise from changing the buffer size on
		// every paint.
		double devScale = currentTxScaleX / s;
		devScale = Math.round(devScale * 100.0) / 100.0;
		// A ratio below 1 or NaN (a view scale of 0 gives 0/0) falls back to 1.0, so the buffer is
		// never smaller than the panel plus padding.
		if (devScale < 1.0 || Double.isNaN(devScale))
			devScale = 1.0;

		// Padding: Buffer allows moving before the cache must be rebuilt
		final int padding = 400;
		// Rebuild 50 pixels before the padding is used up, so the edge of the buffer never shows
		// while panning.
		double paddingThreshold = padding - 50;

		// Pan distance since the last bake, measured in screen pixels: a world shift of 10 at
		// scale 5 counts as 50 pixels.
		double distMovedX = Math.abs((cx - cache.lastViewX) * s);
		double distMovedY = Math.abs((cy - cache.lastViewY) * s);

		// Relax Scale Check
		// 0.5 = We allow the image to be up to 2x smaller before re-rendering
		double scaleRatio = (cache.lastScale > 0) ? (s / cache.lastScale) : 1.0;
		// Every condition must hold to reuse the image; a changed selection hash forces a rebuild
		// so the yellow fill and red outline follow the selection.
		boolean cacheValid = (cache.image != null)
				&& (scaleRatio > 0.5 && scaleRatio < 2.0)
				&& !scaleDiffers(cache.lastScale, s)
				&& distMovedX < paddingThreshold
				&& distMovedY < paddingThreshold
				&& w == cache.lastWidth
				&& h == cache.lastHeight
				&& currentSelectionHash == cache.lastSelectionHash
				&& !cache.forceRedraw;

		// While caches are frozen, any existing image is reused whatever the view; only a missing
		// image still leads to a rebuild.
		if (shouldFreezeCaches() && cache.image != null)
			cacheValid = true;

		if (!cacheValid) {
			// Buffer covers the panel plus 400 pixels on every side, in device pixels: an 800x600
			// panel at devScale 2 needs 3200x2800.
			int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
			int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

			BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
			Graphics2D g2dCache = target.createGraphics();

			// The target may be a reused image, so it is cleared to full transparency before
			// drawing.
			g2dCache.setComposite(AlphaComposite.Clear);
			g2dCache.fillRect(0, 0, reqW, reqH);
			g2dCache.setComposite(AlphaComposite.SrcOver);

			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			// Maps world to buffer pixels: world (cx, cy) lands at the buffer centre, and the
			// negative y scale turns world y-up into image y-down.
			AffineTransform bufferTx = new AffineTransform();
			bufferTx.scale(devScale, devScale);
			bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
			bufferTx.scale(s, -s);
			bufferTx.translate(-cx, -cy);

			// The bake runs through rebuild; interruption.checkpoint inside the loops can end it
			// early, and then completed is false.
			boolean completed = rebuild(cache.image, () -> {
				g2dCache.setTransform(bufferTx);

				// Widens the query by the 400-pixel padding converted to world units, so features
				// in the off-screen margin are baked as well.
				double worldPadding = padding / s;
				Envelope screenEnv = getQueryEnvelopeInNativeCRS();
				Envelope queryEnv = null;
				if (screenEnv != null) {
					queryEnv = new Envelope(
							screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding,
							screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding);
				}

				if (queryEnv != null) {
					boolean isOsmEnabled = panel.getDrawOsmBackground();
					float inverseScale = (float) (1.0 / s);
					Composite originalComposite = g2dCache.getComposite();
					BasicStroke selectionStroke = new BasicStroke(3.0f * inverseScale);

					// Query the spatial index instead of looping all data
					List<PolygonLayerManager.PolygonFeature> visibleFeatures = layer.spatialIndex
							.query(queryEnv);

					// PASS 1: BUILD cached shapes

					if (!visibleFeatures.isEmpty()) {
						// Shapes are cached on the feature together with the OSM flag they were
						// built for; a change of that flag rebuilds the shape, since display
						// coordinates differ between the two modes.
						for (PolygonLayerManager.PolygonFeature feature : visibleFeatures) {
							interruption.checkpoint();
							if (feature.getCachedShape() != null && feature.isCachedShapeOsm() == isOsmEnabled) {
								continue;
							}
							Shape shape = geometryToPath(feature.getGeometry(), getDisplayCoord);
							feature.setCachedShape(shape, isOsmEnabled);
						}

						// PASS 2: FILL
						g2dCache.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, layer.transparency));

						// Fills are drawn in a separate pass before any outline, so a neighbour's
						// fill never covers an outline that was already drawn.
						for (PolygonLayerManager.PolygonFeature feature : visibleFeatures) {
							interruption.checkpoint();
							Shape shape = feature.getCachedShape();
							if (shape == null)
								continue;

							StyleRule rule = layer.styler.getRuleForPolygon(feature, panel);
							if (Boolean.FALSE.equals(rule.getVisible()))
								continue;

							// Selected polygons are always filled yellow, whatever colour the
							// style rule gives.
							if (selectedPolygons.contains(feature)) {
								g2dCache.setColor(Color.YELLOW);
							} else {
								g2dCache.setColor(rule.getColor());
							}
							g2dCache.fill(shape);
						}

						// PASS 3: STROKE & LABEL
						g2dCache.setComposite(originalComposite);

						// Map for zoom-dependent stroke scaling
						Map<Float, BasicStroke> strokeCache = new HashMap<>();

						for (PolygonLayerManager.PolygonFeature feature : visibleFeatures) {
							interruption.checkpoint();
							Shape shape = feature.getCachedShape();
							if (shape == null)
								continue;

							StyleRule rule = layer.styler.getRuleForPolygon(feature, panel);
							if (Boolean.FALSE.equals(rule.getVisible()))
								continue;

							boolean isSelected = selectedPolygons.contains(feature);

							// Draw Stroke
							if (isSelected) {
								g2dCache.setColor(Color.RED);
								g2dCache.setStroke(selectionStroke);
								g2dCache.draw(shape);
							} else if (rule.getStrokeWidth() > 0) {
								g2dCache.setColor(rule.getStrokeColor());
								// Stroke widths come in screen pixels, and the buffer transform
								// scales by s, so they are divided by s: width 2 at scale 4
								// becomes 0.5 world units.
								float strokeW = (float) (rule.getStrokeWidth() * inverseScale);
								// One BasicStroke is shared for each distinct width within this
								// pass.
								BasicStroke cachedStroke = strokeCache.computeIfAbsent(strokeW,
										BasicStroke::new);
								g2dCache.setStroke(cachedStroke);
								g2dCache.draw(shape);
							}

							// Draw Label
							if (Boolean.TRUE.equals(rule.getShowLabel())) {
								Rectangle2D bounds = shape.getBounds2D();

								// Instead of the bounding box center, ask the geometry for a safe interior
								// point
								Point interiorPt = feature.getGeometry().getInteriorPoint();
								MStudioCoord displayPt = getDisplayCoord
										.apply(new MStudioCoord(interiorPt.getX(), interiorPt.getY()));

								Point2D.Double center = new Point2D.Double(displayPt.getX(), displayPt.getY());

								// The smaller side of the shape bounds is passed to drawLabel as
								// the available size.
								float size = (float) Math.min(bounds.getWidth(), bounds.getHeight());
								drawLabel(g2dCache, rule, feature, center, 0, size);
							}
						}
					}
				}
				// Deferred labels are flushed inside the bake, so they are drawn into the same
				// buffer before it is swapped in.
				flushLabels(); // render deferred labels
			});
			g2dCache.dispose();

			// The view baseline is only updated together with the image, so the transform below
			// always matches the pixels that are actually shown.
			if (completed) {
				// Swap the fully-baked frame in. An interrupted (partial)
				// bake is discarded -- the previous complete image stays drawn below.
				cache.image = swapIn(cache.image, target);
				cache.lastViewX = cx;
				cache.lastViewY = cy;
				cache.lastScale = s;
				cache.lastWidth = w;
				cache.lastHeight = h;
				cache.lastSelectionHash = currentSelectionHash;
				cache.forceRedraw = false;
			}
		}

		// Inverse of the buffer transform, built from the stored baseline: it places the cached
		// image back in world space under the live g2d transform.
		AffineTransform imageToWorld = new AffineTransform();
		imageToWorld.translate(cache.lastViewX, cache.lastViewY);
		double pixelToWorldScale = 1.0 / (cache.lastScale * devScale);
		imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
		// cache.image is dereferenced here; if no bake has completed yet, it is null.
		imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

		AffineTransform originalTransform = g2d.getTransform();
		// Drawing failures are ignored so they don't abort the paint.
		try { g2d.drawImage(cache.image, imageToWorld, null); } catch (Exception ignore) {}
		g2d.setTransform(originalTransform);
	}

	private GeneralPath geometryToPath(Geometry geom, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		GeneralPath path = new GeneralPath();
		for (int n = 0; n < geom.getNumGeometries(); n++) {
			Geometry subGeom = geom.getGeometryN(n);
			if (subGeom instanceof Polygon) {
				Polygon poly = (Polygon) subGeom;
				appendRing(path, poly.getExteriorRing(), getDisplayCoord);
				for (int i = 0; i < poly.getNumInteriorRing(); i++) {
					appendRing(path, poly.getInteriorRingN(i), getDisplayCoord);
				}
			}
		}
		return path;
	}

	private void appendRing(GeneralPath path, LineString ring,
			Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		Coordinate[] coords = ring.getCoordinates();
		for (int i = 0; i < coords.length; i++) {
			MStudioCoord display = getDisplayCoord.apply(new MStudioCoord(coords[i].x, coords[i].y));
			if (i == 0)
				path.moveTo(display.getX(), display.getY());
			else
				path.lineTo(display.getX(), display.getY());
		}
		// Each ring becomes a closed subpath of one path, so interior rings are holes under the
		// default non-zero winding rule when their orientation is opposite to the shell.
		path.closePath();
	}

	// ---------------------------------------------------------------------------
	// FlowDiffFlow comparison RENDERER
	// ---------------------------------------------------------------------------

	private void paintFlowDiffFlows(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, FlowComparisonManager layer) {
		if (layer == null || !layer.hasData())
			return;

		RowCache cache = cacheFor(flowDiffFlowCaches, layer.getLayerId());
		Set<FlowComparisonManager.DiffZone> selZones = panel.getSelectionModel().getSelectedFlowDiffZones();
		boolean hasZoneSelection = !selZones.isEmpty();

		// 1. Check Visibility State
		boolean visibilityChanged = !Boolean.valueOf(layer.getDrawFlows())
				.equals(lastDrawFlowDiffState.get(layer.getLayerId()));

		// Early Exit: the cache is not cleared, nothing is drawn.
		if (!layer.getDrawFlows() && !hasZoneSelection) {
			return;
		}

		ViewState viewState = panel.getViewState();
		double cx = viewState.getTranslateX();
		double cy = viewState.getTranslateY();
		double s = viewState.getScale();

		int w = panel.getWidth();
		int h = panel.getHeight();

		Set<FlowComparisonManager.DiffFlow> selectedFlows = panel.getSelectionModel().getSelectedFlowDiffFlows();
		// Hash combines flow + zone selection to detect change
		int currentSelectHash = selectedFlows.hashCode() + selZones.hashCode();

		// --- CACHE CHECK LOGIC ---
		// Device scale of the target transform, rounded to two decimals
		double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());

		double devScale = currentTxScaleX / s;
		devScale = Math.round(devScale * 100.0) / 100.0;
		if (devScale < 1.0 || Double.isNaN(devScale))
			devScale = 1.0;

		// Padding allows moving before re-render
		final int padding = 400;
		double paddingThreshold = padding - 50;

		double distMovedX = Math.abs((cx - cache.lastViewX) * s);
		double distMovedY = Math.abs((cy - cache.lastViewY) * s);

		// Relax Scale Check
		double scaleRatio = (cache.lastViewScale > 0) ? (s / cache.lastViewScale) : 1.0;
		boolean cacheValid = (cache.image != null)
				&& (scaleRatio > 0.5 && scaleRatio < 2.0)
				&& !scaleDiffers(cache.lastViewScale, s)
				&& distMovedX < paddingThreshold
				&& distMovedY < paddingThreshold
				&& w == cache.lastWidth
				&& h == cache.lastHeight
				&& currentSelectHash == cache.lastSelectionHash
				&& !visibilityChanged && !cache.forceRedraw
				// Replay needs a complete captured record list.
				&& cache.drawList != null && !cache.drawList.cannotReplay();

		// Content must be rebuilt if the cache is invalid or the buffer size no longer
		// matches the view.
		boolean contentChanged = !cacheValid
				|| cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
				|| cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);

		// A changed flow width scale re-rasters the recorded draw list at the new unit
		// instead of rebuilding it.
		float flowUnit = layer.getFlowWidthScale();
		// A flow width scale change alone leaves contentChanged false and only marks the image as
		// stale.
		cacheValid = !contentChanged && flowUnit == cache.lastUnit;
		if (shouldFreezeCaches() && cache.image != null)
			cacheValid = true;
		int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
		int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
		// A content rebuild is centred on the current view; otherwise the previous
		// baseline is kept.
		double bufferCx = contentChanged ? cx : cache.lastViewX;
		double bufferCy = contentChanged ? cy : cache.lastViewY;
		// Unit-only change: try to re-raster the existing draw list in the background.
		if (!cacheValid && !contentChanged
				&& sizeStepInBackground(cache.sizeStep, cache.drawList, flowUnit, reqW, reqH,
						bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
						(shapes, unit, image) -> {
					// The background result is dropped if a full rebuild replaced the list or the
					// buffer size meanwhile, since its pixels would no longer line up.
					if (cache.drawList != shapes || cache.image == null
							|| cache.image.getWidth() != image.getWidth()
							|| cache.image.getHeight() != image.getHeight())
						return false; // buffer changed meanwhile = discard
					// lastView fields stay as they are, because the re-raster used the old
					// baseline.
					cache.image = swapIn(cache.image, image); // lastView unchanged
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
			// A full pass records the flows into a new draw list and rasterizes it;
			// a unit-only pass re-rasters the previous list.
			LayerDrawList[] recorded = { cache.drawList };
			boolean completed = rebuild(cache.image, () -> {
				g2dCache.setTransform(bufferTx);

				if (!contentChanged) {
					// Unit-only change: re-rasterize the previous record list at the new unit.
					recorded[0].raster(target, bufferTx, flowUnit, interruption::checkpoint, this::drawShape);
					return;
				}

				// Full encode: walk the FlowDiffFlows.
				recorded[0] = new LayerDrawList();
				LayerDrawList out = recorded[0];
				StylerFlowDiffFlow styler = layer.getFlowStyler();
				float globalScale = layer.getFlowWidthScale();
				float viewScale = (float) s;
				int minAbsDiff = layer.getMinAbsDiff();

				for (FlowComparisonManager.DiffFlow flow : layer.getFlows()) {
					interruption.checkpoint();
					int absDiff = flow.absDiff();
					// Flows with no difference, or below the minimum, are never recorded.
					if (absDiff == 0 || absDiff < minAbsDiff)
						continue;

					boolean isSelected = selectedFlows.contains(flow);
					// Flows connected to a selected zone are drawn cyan.
					boolean connectedToSelectedZone = hasZoneSelection
							&& (selZones.contains(flow.from()) || selZones.contains(flow.to()));

					// Fast Filter: Skip if hidden & not important
					if (!layer.getDrawFlows() && !isSelected && !connectedToSelectedZone)
						continue;

					MStudioCoord from = getDisplayCoord.apply(flow.from().center());
					MStudioCoord to = getDisplayCoord.apply(flow.to().center());
					if (from == null || to == null)
						continue;

					StyleRule rule = styler.getRuleForFlow(flow, panel);
					if (Boolean.FALSE.equals(rule.getVisible()))
						continue;

					Double ruleWidth = rule.getWidth();
					if (ruleWidth != null && ruleWidth <= 0)
						continue;

					double widthNotNull = (ruleWidth != null) ? ruleWidth.doubleValue() : 1.0;
					// Width grows with the log of the difference: absDiff 99, rule width 1 and
					// scale 2 give ln(100)*2, about 9.2 pixels.
					float rawScreenPixelWidth = (float) (Math.log(absDiff + 1) * widthNotNull * globalScale);

					// Minimum width keeps flows from disappearing completely
					float finalScreenPixelWidth = Math.max(0.01f, rawScreenPixelWidth);

					float worldStrokeWidth = finalScreenPixelWidth / viewScale;

					// 1. GEOMETRY CALCULATION (Curve)
					double dx = to.getX() - from.getX();
					double dy = to.getY() - from.getY();
					double curveFactor = 0.15;
					double midX = (from.getX() + to.getX()) / 2.0;
					double midY = (from.getY() + to.getY()) / 2.0;
					// The control point is moved off the midpoint at right angles, by 15% of the
					// from-to distance, so flows in opposite directions bend to opposite sides.
					double ctrlX = midX - (dy * curveFactor);
					double ctrlY = midY + (dx * curveFactor);

					// 2. ARROW GEOMETRY
					// Arrow length is 3x the line width
					double arrowLength = worldStrokeWidth * 3.0;

					// Vector from Control Point to Destination (direction of travel)
					double tanDx = to.getX() - ctrlX;
					double tanDy = to.getY() - ctrlY;
					double tanLen = Math.sqrt(tanDx * tanDx + tanDy * tanDy);

					// Calculate "Virtual Destination" (where line ends so arrow can attach to tip)
					double lineEndX = to.getX();
					double lineEndY = to.getY();

					// The line end is pulled back by the arrow length along the final tangent;
					// when the tangent is shorter than that, the line runs to the destination.
					if (tanLen > arrowLength) {
						double shortenRatio = arrowLength / tanLen;
						lineEndX = to.getX() - (tanDx * shortenRatio);
						lineEndY = to.getY() - (tanDy * shortenRatio);
					}

					Color drawColor = rule.getColor();
					if (isSelected) drawColor = Color.ORANGE;
					else if (connectedToSelectedZone) drawColor = Color.CYAN;
					// Record the flow; the byte flag marks selected or zone-connected flows.
					out.flow(from.getX(), from.getY(), to.getX(), to.getY(), drawColor,
							(float) (Math.log(absDiff + 1) * widthNotNull), (!isSelected && !connectedToSelectedZone) ? (byte) 0 : (byte) 1, 1.0 / s);

					// Optimization: Don't draw label if line is too thin & not selected
					if (!isSelected && !connectedToSelectedZone && rawScreenPixelWidth < 0.05f)
						continue;

					// Midpoint (B) for Text Label
					// Bezier Formula (t=0.5): 0.25*Start + 0.5*Control + 0.25*End
					double midCurveX = 0.25 * from.getX() + 0.5 * ctrlX + 0.25 * lineEndX;
					double midCurveY = 0.25 * from.getY() + 0.5 * ctrlY + 0.25 * lineEndY;

					// A deferred label makes the record list unsafe to replay without it.
					int queued = pendingLabels.size();
					drawLabel(g2dCache, rule, flow, new Point2D.Double(midCurveX, midCurveY), 0,
							worldStrokeWidth * 10);
					// A label that was only queued, not drawn, marks the list as unsafe to replay.
					if (pendingLabels.size() > queued) out.markCannotReplay();
				}
				// Rasterize the freshly-encoded records into the build buffer.
				out.raster(target, bufferTx, flowUnit, interruption::checkpoint, this::drawShape);
				flushLabels(); // render deferred labels
			});
			g2dCache.dispose();

			if (completed) {
				// Swap the fully-baked frame in. An interrupted (partial)
				// bake is discarded -- the previous complete image stays drawn below.
				cache.image = swapIn(cache.image, target);
				// The baseline is bufferCx and bufferCy, the centre actually used for this buffer.
				cache.lastViewX = bufferCx;
				cache.lastViewY = bufferCy;
				cache.lastViewScale = s;
				cache.lastWidth = w;
				cache.lastHeight = h;
				cache.lastSelectionHash = currentSelectHash;
				cache.forceRedraw = false;
				cache.drawList = recorded[0];
				cache.lastUnit = flowUnit;

				// drawFlows state is only stored after a completed bake, so an interrupted bake is
				// retried on the next paint.
				lastDrawFlowDiffState.put(layer.getLayerId(), layer.getDrawFlows());
			}
		}

		AffineTransform imageToWorld = new AffineTransform();
		// Use the STORED baseline coordinates (not the function args) to ensure
		// perfect alignment between the buffered image content and the transform
		imageToWorld.translate(cache.lastViewX, cache.lastViewY);
		// Apply scaling
		double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
		imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
		// Undo the implicit translation offset of the buffer image (moving center to
		// 0,0)
		imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

		AffineTransform originalTransform = g2d.getTransform();
		// Unlike the polygon path, this drawImage is not wrapped in a try.
		g2d.drawImage(cache.image, imageToWorld, null);
		g2d.setTransform(originalTransform);
	}

}
