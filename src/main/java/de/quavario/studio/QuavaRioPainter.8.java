package de.quavario.studio;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerDrtFlow;
import de.quavario.studio.style.StylerTrip;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;

public class QuavaRioPainter {
	private final QuavaRioPanel panel;

	// Collected labels from all layers that are drawn after all shapes have been painted
	private final List<PendingLabel> pendingLabels = new ArrayList<>();

	/** Viewport state of one cached layer. */
	private static final class RowCache {
		java.awt.image.BufferedImage image = null;
		double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
		int lastWidth = 0, lastHeight = 0;
		long lastTimeBin = -1;
		int lastSelectionHash = 0;
		boolean forceRedraw = false;
		/** The drawList the buffer was built from. */
		LayerDrawList drawList = null;
		/** DrawUnit at which the buffer was last rendered. */
		float lastUnit = Float.NaN;
		/** Worker state of a background thread size step. */
		final SizeStep sizeStep = new SizeStep();
	}

	private final Map<String, RowCache> tripRawCaches = new HashMap<>();
	private final Map<String, RowCache> drtFlowCaches = new HashMap<>();
	/** Last known visibility of the DRT flows per layer id; a change forces a redraw. */
	private final Map<String, Boolean> lastDrawDrtFlowsState = new HashMap<>();
	private RenderInterruption interruption;

	private void paintDrtFlows(Graphics2D g2d,
			Function<MStudioCoord, MStudioCoord> getDisplayCoord, DrtDataRegistry.DrtMode drtLayer) {
		if (drtLayer == null)
			return;
		if (!drtLayer.isVisible(DrtDataRegistry.DrtLayerKind.FLOWS) && !drtLayer.isVisible(DrtDataRegistry.DrtLayerKind.ZONES))
			return;
		RowCache cache = cacheFor(drtFlowCaches, drtLayer.getLayerId());

		Set<DrtLegsLayerManager.DrtZone> selZones =
				panel.getSelectionModel().getSelectedDrtZones();
		boolean hasZoneSelection = !selZones.isEmpty();

		boolean flowsOnForLayer = drtLayer.isVisible(DrtDataRegistry.DrtLayerKind.FLOWS);
		boolean visibilityChanged = !Boolean.valueOf(flowsOnForLayer).equals(
				lastDrawDrtFlowsState.get(drtLayer.getLayerId()));

		if (!flowsOnForLayer && !hasZoneSelection) {
			return;
		}


		ViewState viewState = panel.getViewState();
		double cx = viewState.getTranslateX();
		double cy = viewState.getTranslateY();
		double s = viewState.getScale();
		int w = panel.getWidth();
		int h = panel.getHeight();

		Set<DrtLegsLayerManager.DrtFlow> selectedFlows = panel.getSelectionModel().getSelectedDrtFlows();
		int currentSelectHash = selectedFlows.hashCode() + selZones.hashCode();
		long currentBin = drtTimeBin(drtLayer);

		// Ratio of device pixels to world units. For example, on a display with 2x scaling the
		// transform's scale is 2*s, so devScale becomes 2.0 and the buffer is rastered at twice
		// the pixel density.
		double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
		// Rounding to two decimals keeps small floating-point drift from changing the buffer size.
		// Values below 1 or NaN fall back to 1, so the buffer is never coarser than one pixel per
		// screen pixel.
		double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;

		if (devScale < 1.0 || Double.isNaN(devScale)) {
			devScale = 1.0;
		}

		//Cache invalidieren, wenn fast die komplette Puffer-Breite (PADDING) rausgePannt wird
		int padding = 400;
		// The buffer extends 400 px beyond each edge of the view. It is rebuilt once the view has
		// panned 350 px from the buffer centre, before the unpainted edge can come into sight.
		double paddingThreshold = padding - 50;
		double distMovedX = Math.abs((cx - cache.lastViewX) * s);
		double distMovedY = Math.abs((cy - cache.lastViewY) * s);
		// Without a previous scale the ratio is 1, so the image == null check alone decides
		// validity.
		double scaleRatio = cache.lastViewScale > 0 ? s / cache.lastViewScale : 1.0;

		// The selection is compared only by the hash sum. Two different selections with equal sums
		// reuse the old image.
		boolean cacheValid = cache.image != null
				&& scaleRatio > 0.5
				&& scaleRatio < 2.0
				&& !scaleDiffers(cache.lastViewScale, s)
				&& distMovedX < paddingThreshold
				&& distMovedY < paddingThreshold
				&& w == cache.lastWidth && h == cache.lastHeight
				&& currentSelectHash == cache.lastSelectionHash
				&& currentBin == cache.lastTimeBin
				&& !visibilityChanged
				&& !cache.forceRedraw;

		// While caches are frozen, any existing image is shown as it is, however stale.
		if (shouldFreezeCaches() && cache.image != null) {
			cacheValid = true;
		}

		if (!cacheValid) {

			// Buffer size in device pixels. For example, w=800, h=600 and devScale=2 give
			// reqW=(800+800)*2=3200 and reqH=(600+800)*2=2800.
			int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
			int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
			java.awt.image.BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
			Graphics2D g2dCache = target.createGraphics();

			// Clear entire buffer to fully transparent
			g2dCache.setComposite(java.awt.AlphaComposite.Clear);
			g2dCache.fillRect(0, 0, reqW, reqH);
			g2dCache.setComposite(java.awt.AlphaComposite.SrcOver);


			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(
					RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_PURE
			);

			AffineTransform bufferTx = new AffineTransform();

			// The transforms are applied in this order: device scale, move the origin to the
			// buffer centre, world scale with y flipped (world y points up), then centre the view
			// on cx/cy.
			bufferTx.scale(devScale, devScale);


			bufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));

			bufferTx.scale(s, -s);
			bufferTx.translate(-cx, -cy);

			// If the rebuild does not complete, none of the cache fields below are updated. The
			// next paint therefore sees the cache as invalid again and retries.
			boolean completed = rebuild(cache.image, () -> {
				g2dCache.setTransform(bufferTx);

				float globalScale = drtLayer.getFlowWidthScale();
				float viewScale = (float) s;
				int minCountThreshold = drtLayer.getMinFlowCount();

				QuadCurve2D.Double sharedCurve = new QuadCurve2D.Double();
				Map<Float, BasicStroke> strokeCache = new HashMap<>();

				DrtLegsLayerManager mgr = drtLayer.getLegs();


				StylerDrtFlow styler = drtLayer.getFlowStyler();
				boolean flowsOnForMode = flowsOnForLayer;

				for (DrtLegsLayerManager.DrtFlow flow : mgr.getFlows()) {
					interruption.checkpoint();

					boolean isSelected = selectedFlows.contains(flow);
					int count = mgr.getActiveCount(flow.counts());

					// A selected flow is drawn even below the minimum count. A zero count is never
					// drawn.
					if (count == 0 || (!isSelected && count < minCountThreshold)) {
						continue;
					}

					// Flow gets drawn if:
					boolean connectedToSelectedZone = hasZoneSelection
							&& (selZones.contains(flow.from())
							|| selZones.contains(flow.to()));

					// 1: Div. Zonen-Flows ausgeblendet aber Zonen ausgewählt
					boolean case1 = !flowsOnForMode && count >= minCountThreshold && (isSelected || connectedToSelectedZone);
					// 2: Flows aus DrtLegsLayermanager ein (+ passend par. Slider)
					boolean case2 = flowsOnForMode && count >= minCountThreshold;


					if (!(case1 || case2)) continue;

					MStudioCoord from = getDisplayCoord.apply(flow.from().center());
					MStudioCoord to = getDisplayCoord.apply(flow.to().center());

					if (from == null || to == null) {
						continue;
					}

					// Logarithmische Skalierung der DRT-Flow-Dicke
					StyleRule rule = styler.getRuleForFlow(flow, panel);

					if (Boolean.FALSE.equals(rule.getVisible())) continue;

					Double ruleWidth = rule.getWidth();
					if (ruleWidth != null && ruleWidth <= 0) {
						continue;
					}

					double widthNotNull = (ruleWidth != null) ? ruleWidth : 1.0;

					// Width grows logarithmically with the count. For example, count=9, rule width
					// 1 and globalScale 2 give ln(10)*2 ≈ 4.6 px, while count=0 would give 0.
					float rawScreenPixelWidth = (float) (Math.log(count + 1) * widthNotNull * globalScale);

					// Ist der Flow sichtbar genug (ignoriere selektiert)
					if (!isSelected && !connectedToSelectedZone && rawScreenPixelWidth < 0.05f) {
						continue;
					}

					// The width is raised to at least 0.01 px so selected or zone-connected flows
					// never get a zero-width stroke.
					float finalScreenPixelWidth = Math.max(0.01f, rawScreenPixelWidth);
					// Dividing by the view scale turns screen pixels into world units, because the
					// buffer transform scales by s again.
					float worldStrokeWidth = finalScreenPixelWidth / viewScale;

					boolean isBidirectional = flow.bidirectional();

					// --- Geometrie für die gekrümmte Linie berechnen ---
					double dx = to.getX() - from.getX();
					double dy = to.getY() - from.getY();
					double curveFactor = 0.15;
					double midX = (from.getX() + to.getX()) / 2.0;
					double midY = (from.getY() + to.getY()) / 2.0;

					// The control point is offset perpendicular to from→to by 15% of its length,
					// always to the left of the travel direction. Flows in opposite directions
					// between the same zones therefore bow apart instead of overlapping.
					double ctrlX = midX - (dy * curveFactor);
					double ctrlY = midY + (dx * curveFactor);

					// The arrow head is three stroke widths long, so it scales with the line.
					double arrowLength = worldStrokeWidth * 3.0;

					// 1. Berechne den Tangenten-Vektor am Zielpunkt
					double tanDx = to.getX() - ctrlX;
					double tanDy = to.getY() - ctrlY;
					double tanLen = Math.sqrt((tanDx * tanDx) + (tanDy * tanDy));

					double lineEndX = to.getX();
					double lineEndY = to.getY();

					double lineStartX = from.getX();
					double lineStartY = from.getY();

					// Verkürze die Linie um die Pfeillänge, wenn der Tangentenvektor lang genug ist
					if (tanLen > arrowLength) {
						double shortenRatio = arrowLength / tanLen;
						lineEndX = to.getX() - (tanDx * shortenRatio);
						lineEndY = to.getY() - (tanDy * shortenRatio);

						// Für bidirektionale Pfeile verkürzen wir auch den Start
						if (isBidirectional) {
							double startTanDx = from.getX() - ctrlX;
							double startTanDy = from.getY() - ctrlY;
							double startTanLen = Math.sqrt((startTanDx * startTanDx) + (startTanDy * startTanDy));
							double startShortenRatio = arrowLength / startTanLen;
							lineStartX = from.getX() - (startTanDx * startShortenRatio);
							lineStartY = from.getY() - (startTanDy * startShortenRatio);
						}
					}

					sharedCurve.setCurve(lineStartX, lineStartY, ctrlX, ctrlY, lineEndX, lineEndY);

					// Farbe zuweisen
					Color drawColor = rule.getColor();

					if (isSelected) {
						drawColor = Color.ORANGE;
					} else if (connectedToSelectedZone) {
						drawColor = Color.CYAN;
					}

					g2dCache.setColor(drawColor);

					// Strokes are cached per world width
					BasicStroke cachedStroke = strokeCache.computeIfAbsent(worldStrokeWidth,
							sw -> new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g2dCache.setStroke(cachedStroke);

					// Haupt-Kurve zeichnen
					g2dCache.draw(sharedCurve);

					// --- Pfeilspitzen am Ziel (und am Start bei bidirektionalen Flows) zeichnen ---
					if ((isSelected || connectedToSelectedZone || finalScreenPixelWidth >= 3.0f)) {
						// Hauptpfeil am Ziel
						double arrowAngle = Math.atan2(tanDy, tanDx);
						drawArrowHead(g2dCache, to.getX(), to.getY(), arrowAngle, arrowLength);

						// Falls die Flows bidirektional sind, malen wir die Pfeilspitze am Start
						// in genau die entgegengesetzte Richtung.
						if (isBidirectional) {
							double startTanDx = from.getX() - ctrlX;
							double startTanDy = from.getY() - ctrlY;

							// Winkel von ctrl zum Start (entgegen der Fahrtrichtung)
							double revArrowAngle = Math.atan2(startTanDy, startTanDx);
							drawArrowHead(g2dCache, from.getX(), from.getY(), revArrowAngle, arrowLength);
						}
					}

					// This is the quadratic Bézier point at t=0.5, computed as 0.25*P0 + 0.5*P1 +
					// 0.25*P2, so the label sits on the curve itself rather than on the straight
					// midpoint.
					double midCurveX = 0.25 * lineStartX + 0.5 * ctrlX + 0.25 * lineEndX;
					double midCurveY = 0.25 * lineStartY + 0.5 * ctrlY + 0.25 * lineEndY;

					drawLabel(g2dCache, rule, flow, new Point2D.Double(midCurveX, midCurveY), 0, worldStrokeWidth * 10);
				}

				// Labels queued while drawing flows are painted after all curves, so no curve
				// covers them.
				flushLabels();

			});

			g2dCache.dispose();

			if (completed) {
				cache.image = swapIn(cache.image, target);
				cache.lastViewX = cx;
				cache.lastViewY = cy;
				cache.lastViewScale = s;
				cache.lastWidth = w;
				cache.lastHeight = h;
				cache.lastSelectionHash = currentSelectHash;
				cache.lastTimeBin = currentBin;
				cache.forceRedraw = false;
				// The visibility is recorded only after a completed rebuild, so an interrupted
				// rebuild still counts as a visibility change next time.
				lastDrawDrtFlowsState.put(drtLayer.getLayerId(), flowsOnForLayer);
			}
		}

		// Puffer-Pixel in Weltkoordinaten
		AffineTransform imageToWorld = new AffineTransform();
		// This inverts the buffer transform. The view centre at rebuild time maps to the image
		// centre, and one buffer pixel spans 1/(s*devScale) world units, with y flipped back.
		imageToWorld.translate(cache.lastViewX, cache.lastViewY);

		double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
		imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

		// Korrektur für die versetzte Bildmitte
		imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

		AffineTransform originalTransform = g2d.getTransform(); // aktuelle Welt-Transform
		g2d.drawImage(cache.image, imageToWorld, null); // Bild zeichnen
		g2d.setTransform(originalTransform); // Transform zurücksetzen
	}

	// =====================================================================
	// Trips
	// =====================================================================
	private void paintTrips(Graphics2D g2d,
			Function<MStudioCoord, MStudioCoord> getDisplayCoord, TripsLayerManager layer) {
		if (layer == null)
			return;
		RowCache cache = cacheFor(tripRawCaches, layer.getLayerId());
		TripsLayerManager mgr = layer;

		// Raw trips
		if (layer.getDrawRaw() && mgr.hasData()) {
			ViewState viewState = panel.getViewState();
			double cx = viewState.getTranslateX();
			double cy = viewState.getTranslateY();
			double s = viewState.getScale();
			int w = panel.getWidth();
			int h = panel.getHeight();
			Set<TripsLayerManager.SimpleTrip> selectedTrips = panel.getSelectionModel().getSelectedTrips();
			int currentSelectHash = selectedTrips.hashCode();
			double currentTime = panel.getCurrentTime();
			// -1 marks "not time-linked", so moving the time does not invalidate the cache. For
			// example, time 3600 with a bin size of 900 gives bin 4.
			long currentBin = -1;
			if (mgr.isTimeLinked()) {
				currentBin = (long) (currentTime / mgr.getTimeBinSize());
			}
			// === Resolution: Dynamisches Caching basierend auf Viewport-Scale ===
			double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
			double devScale = Math.round((currentTxScaleX / s) * 100.0) / 100.0;

			if (devScale < 1.0 || Double.isNaN(devScale)) {
				devScale = 1.0;
			}

			int padding = 400;
			double paddingThreshold = padding - 50;

			double distMovedX = Math.abs((cx - cache.lastViewX) * s);
			double distMovedY = Math.abs((cy - cache.lastViewY) * s);
			double scaleRatio = cache.lastViewScale > 0 ? s / cache.lastViewScale : 1.0;

			// Invalid if the view moved, zoomed out of range, or size, selection or time bin changed.
			boolean cacheValid = cache.image != null
					&& scaleRatio > 0.5
					&& scaleRatio < 2.0
					&& !scaleDiffers(cache.lastViewScale, s) && distMovedX < paddingThreshold
					&& distMovedY < paddingThreshold && w == cache.lastWidth && h == cache.lastHeight
					&& currentSelectHash == cache.lastSelectionHash && currentBin == cache.lastTimeBin
					&& !cache.forceRedraw;
			// A recording is only reused if there is one and it can be replayed.
			cacheValid = cacheValid && cache.drawList != null && !cache.drawList.cannotReplay();
			// The buffer must also still have the required size.
			boolean contentChanged = !cacheValid
					|| cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
					|| cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);

			// Stroke width unit in world coordinates; a change alone only needs a re-raster
			// of the recording.
			float widthUnit = (float) (layer.getWidthScale() * (1.0 / s));
			cacheValid = cacheValid && !contentChanged && widthUnit == cache.lastUnit;

			if (shouldFreezeCaches() && cache.image != null) {
				cacheValid = true;
			}

			// Used by both the size step and the rebuild.
			int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
			int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
			// A re-raster keeps the buffer's centre; new content is centred on the view.
			double bufferCx = contentChanged ? cx : cache.lastViewX;
			double bufferCy = contentChanged ? cy : cache.lastViewY;

			if (!cacheValid && !contentChanged) {
				// Only the stroke size changed: re-raster the recording on a background
				// thread; the current buffer is shown until the result is installed.
				if (sizeStepInBackground(cache.sizeStep, cache.drawList, widthUnit, reqW, reqH,
						bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
						(shapes, unit, image) -> {
							// Install only if recording and buffer size are still the ones
							// the step was started for.
							if (cache.drawList == shapes && cache.image != null
									&& cache.image.getWidth() == image.getWidth()
									&& cache.image.getHeight() == image.getHeight()) {
								cache.image = swapIn(cache.image, image);
								cache.lastUnit = unit;
								return true;
							}
							return false;
						})) {
					cacheValid = true;
				}
			}

			if (!cacheValid) {

				java.awt.image.BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
				Graphics2D g2dCache = target.createGraphics();
				// Clear entire buffer to fully transparent
				g2dCache.setComposite(java.awt.AlphaComposite.Clear);
				g2dCache.fillRect(0, 0, reqW, reqH);
				g2dCache.setComposite(java.awt.AlphaComposite.SrcOver);

				g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2dCache.setRenderingHint(
						RenderingHints.KEY_STROKE_CONTROL,
						RenderingHints.VALUE_STROKE_PURE
				);

				AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);

				// An array is used because the lambda can only capture effectively final locals,
				// yet it has to replace the recording.
				LayerDrawList[] recorded = { cache.drawList };

				boolean completed = rebuild(cache.image, () -> {
					g2dCache.setTransform(bufferTx);


					if (!contentChanged) {
						// Same content: re-raster the existing recording.
						recorded[0].raster(target, bufferTx, widthUnit,
								interruption::checkpoint, this::drawShape);
						return;
					}

					recorded[0] = new LayerDrawList();
					LayerDrawList out = recorded[0];

					// 400 screen pixels of padding converted to world units, matching the buffer
					// margin.
					double worldPadding = padding / s;

					// Query envelope in the data's native CRS, widened by the padding.
					Envelope screenEnv = getQueryEnvelopeInNativeCRS();
					Envelope queryEnv = null;
					if (screenEnv != null) {
						queryEnv = new Envelope(
								screenEnv.getMinX() - worldPadding,
								screenEnv.getMaxX() + worldPadding,
								screenEnv.getMinY() - worldPadding,
								screenEnv.getMaxY() + worldPadding);
					}

					// Time-linked trips come pre-filtered; others are queried spatially.
					List<TripsLayerManager.SimpleTrip> visibleTrips;
					// Without a time link and without a query envelope, nothing is drawn.
					if (mgr.isTimeLinked()) {
						visibleTrips = mgr.getFilteredTrips();
					} else if (queryEnv != null) {
						visibleTrips = mgr.getTripSpatialIndex().query(queryEnv);
					} else {
						visibleTrips = new ArrayList<>();
					}

					if (!visibleTrips.isEmpty()) {
						// Styler and width scale hoisted: constant across the loop.
						StylerTrip styler = layer.getRawStyler();
						float widthScale = layer.getWidthScale();
						float inverseScale = (float) (1.0 / s);

						for (TripsLayerManager.SimpleTrip trip : visibleTrips) {
							interruption.checkpoint();

							MStudioCoord start = getDisplayCoord.apply(trip.start());
							MStudioCoord end = getDisplayCoord.apply(trip.end());

							if (start != null && end != null) {
								boolean isSelected = selectedTrips.contains(trip);
								StyleRule rule = styler.getRuleForTrip(trip, panel);

								if (Boolean.FALSE.equals(rule.getVisible()))
									continue;

								// 1. Definiere das Rohgewicht
								Double width = rule.getWidth();
								if (width != null && width <= 0)
									continue;

								float strokeWidth = (width != null) ? width.floatValue() : 1.0f;
								// Stroke width in world units. Here it is used only to size the
								// label.
								strokeWidth *= widthScale * inverseScale;

								float widthFactor = (width != null) ? width.floatValue() : 1.0f;

								// 2. Outline bei Selektion
								if (isSelected) {
									// The yellow outline is recorded first at 2.5x width, so the
									// normal arrow drawn over it leaves a halo.
									out.arrow(start.getX(), start.getY(), end.getX(), end.getY(),
											Color.YELLOW, widthFactor * 2.5f);
								}

								// 3. Pfeil aufzeichnen
								// Wir übergeben die Styler-Farbe und Basis-Dicke
								out.arrow(start.getX(), start.getY(), end.getX(), end.getY(),
										rule.getColor(), widthFactor);

								// 4. Label sammeln
								Point2D.Double center = new Point2D.Double(
										(start.getX() + end.getX()) / 2.0,
										(start.getY() + end.getY()) / 2.0);
								double labelAngle = Math.atan2(end.getY() - start.getY(), end.getX() - start.getX());

								// Queued labels are not part of the recording, so it cannot be replayed.
								int queued = pendingLabels.size();
								drawLabel(g2dCache, rule, trip, center, labelAngle, strokeWidth * 10f);
								if (pendingLabels.size() > queued)
									out.markCannotReplay();
							}
						}
					}

					// Shapes are rastered before the labels are flushed, so labels end up on top.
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
					// The new recording is kept only together with the image it produced.
					cache.drawList = recorded[0];
					cache.lastUnit = widthUnit;
				}
			}
			// =====================================================================
			// Bild auf Display mappen (immer, egal ob Cache neu oder gecacht)
			// =====================================================================
			AffineTransform imageToWorld = new AffineTransform();
			imageToWorld.translate(cache.lastViewX, cache.lastViewY);

			// Kehrwert der Puffer Skalierung, um die Fensterauflösung auszugleichen
			double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);

			imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

			// Bildmitte auf den Pufferursprung legen
			imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);
			AffineTransform originalTransform = g2d.getTransform(); // aktuelle Welt-Transform
			g2d.drawImage(cache.image, imageToWorld, null); // Bild zeichnen
			g2d.setTransform(originalTransform); // Transform zurücksetzen

		}

	}

}
