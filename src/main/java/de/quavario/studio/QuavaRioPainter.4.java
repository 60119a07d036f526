package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.diffMapNetwork.NetworkComparisonManager;
import de.quavario.studio.diffMapTransit.ScheduleSnapshot;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerNetworkComparison;
import de.quavario.studio.style.StylerTransitRouteComparison;
import de.quavario.studio.style.StylerTransitStopComparison;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

public class QuavaRioPainter {
	private final QuavaRioPanel panel;

	// Time-bin tracker for comparison styler invalidation
	private long lastComparisonTimeBin = -1;
	// Checked while recording and rasterizing, so a rebuild can be interrupted.
	private RenderInterruption interruption;

	/**
	 * State of a size-only re-raster running in the background: the unit it
	 * renders for, its expected duration, and a {@link #cancel} flag that ends
	 * a superseded run.
	 */
	private static final class SizeStep {
		boolean running = false;
		float runningUnit = Float.NaN;
		long runningExpectedNanos = 0L;
		volatile boolean cancel = false;
	}

	/**
	 * A padded off-screen image of one layer, with the view, size, signature and
	 * unit it was drawn for, and the recorded draw list it was rasterized from.
	 */
	private static final class SignedBuffer {
		BufferedImage image = null;
		double lastViewX = 0.0;
		double lastViewY = 0.0;
		double lastViewScale = 0.0;
		int lastWidth = 0;
		int lastHeight = 0;
		Object[] signature = null;
		LayerDrawList drawList = null;
		float lastUnit = Float.NaN;
		final SizeStep sizeStep = new SizeStep();
	}

	@FunctionalInterface
	private interface BufferRecorder {
		void record(Graphics2D labels, org.locationtech.jts.geom.Envelope env, double scale, LayerDrawList out);
	}

	private final SignedBuffer networkComparisonBuffer = new SignedBuffer();
	private final SignedBuffer transitRouteComparisonBuffer = new SignedBuffer();
	private final SignedBuffer transitStopComparisonBuffer = new SignedBuffer();

	/**
	 * Folded into every signed-buffer signature by {@link #paintSignedBuffer};
	 * bumping it makes every signed buffer rebuild against unchanged inputs.
	 */
	private long signedBufferGeneration = 0L;

	private BufferedImage fadedTilesBuffer;

	private void paintSignedBuffer(Graphics2D g2d, SignedBuffer cache,
								   Object[] signature, float unit,
								   BufferRecorder recorder) {
		ViewState viewState = panel.getViewState();
		double cx = viewState.getTranslateX();
		double cy = viewState.getTranslateY();
		double s = viewState.getScale();
		int w = panel.getWidth();
		int h = panel.getHeight();

		double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
		// devScale is the device-pixel factor the graphics transform carries beyond the view
		// scale, rounded to two decimals so float noise doesn't force a rebuild; e.g. transform
		// scale 3.0 at view scale 1.5 gives 2.0. Values below 1 or NaN fall back to 1.
		double devScale = Math.round(currentTxScaleX / s * 100.0) / 100.0;
		if (devScale < 1.0 || Double.isNaN(devScale)) devScale = 1.0;

		// The buffer extends 400 px beyond each panel edge so small pans reuse it. It is redrawn
		// once the view has moved more than 350 px, leaving 50 px of slack before the unpainted
		// edge could show.
		int padding = 400;
		double paddingThreshold = padding - 50;
		double distMovedX = Math.abs((cx - cache.lastViewX) * s);
		double distMovedY = Math.abs((cy - cache.lastViewY) * s);
		// With no previous scale recorded (zero), the ratio is treated as 1 so the first frame
		// isn't judged by a division by zero.
		double scaleRatio = cache.lastViewScale > 0 ? s / cache.lastViewScale : 1.0;

		boolean viewChanged = scaleRatio > 2.0
				|| scaleRatio < 0.5
				|| scaleDiffers(cache.lastViewScale, s)
				|| w != cache.lastWidth
				|| h != cache.lastHeight
				|| distMovedX > paddingThreshold
				|| distMovedY > paddingThreshold;

		// The buffer size is in device pixels, e.g. an 800x600 panel at devScale 2 gives
		// (800+800)*2 = 3200 by (600+800)*2 = 2800.
		int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
		int reqH = (int) Math.ceil((h + 2 * padding) * devScale);

		// Fold in the content generation: bumping it rebuilds a buffer whose
		// inputs are otherwise unchanged.
		Object[] fullSignature = Arrays.copyOf(signature, signature.length + 2);
		fullSignature[signature.length] = signedBufferGeneration;
		// The basemap flag is folded in too, so toggling it rebuilds the buffer
		// at once, without a map move.
		fullSignature[signature.length + 1] = panel.getDrawOsmBackground();
		// Content changes force a fresh recording; a unit change alone only re-rasterizes the
		// existing draw list (see sizeOnly).
		boolean contentChanged = viewChanged
				|| cache.image == null
				|| cache.image.getWidth() != reqW
				|| cache.image.getHeight() != reqH
				|| cache.drawList == null
				|| cache.drawList.cannotReplay()
				|| !Arrays.equals(fullSignature, cache.signature);
		boolean repaintBuffer = contentChanged
				|| unit != cache.lastUnit;
		// While the caches are frozen an existing image is kept as it is. A first
		// build is never frozen — without pixels there is nothing to show.
		if (shouldFreezeCaches() && cache.image != null) {
			repaintBuffer = false;
		}

		// A size-only step re-rasters the old draw list at the old view centre, because the
		// recorded coordinates belong to that centre.
		boolean sizeOnly = repaintBuffer && !contentChanged;
		double bufferCx = sizeOnly ? cache.lastViewX : cx;
		double bufferCy = sizeOnly ? cache.lastViewY : cy;

		// When the background step accepts the work, this frame keeps showing the current image
		// and no synchronous rebuild happens.
		if (sizeOnly && sizeStepInBackground(cache.sizeStep, cache.drawList, unit, reqW, reqH,
				bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy), (shapes, stepUnit, image) -> {
					// Guard before mutating: a different draw list may have been
					// adopted since the background step started — don't install a
					// stale image over it.
					boolean sameFrame = cache.drawList == shapes
							&& cache.image != null
							&& cache.image.getWidth() == image.getWidth()
							&& cache.image.getHeight() == image.getHeight();
					if (sameFrame) {
						cache.image = swapIn(cache.image, image);
						cache.lastUnit = stepUnit;
					}
					return sameFrame;
				})) {
			repaintBuffer = false;
		}

		if (repaintBuffer) {
			// Rasterizing goes into a separate target, never straight into the shown image, so an
			// interrupted rebuild leaves the current image intact.
			BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
			Graphics2D g2dCache = target.createGraphics();
			// Clear first so transparent areas don't keep pixels from an earlier frame when the
			// target image is reused.
			g2dCache.setComposite(AlphaComposite.Clear);
			g2dCache.fillRect(0, 0, reqW, reqH);
			g2dCache.setComposite(AlphaComposite.SrcOver);
			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
			// Single-element array so the lambda can replace the draw list; it keeps the cached
			// list when only the unit changed.
			LayerDrawList[] recorded = {cache.drawList};
			boolean completed = rebuild(cache.image, () -> {
				g2dCache.setTransform(bufferTx);
				if (contentChanged) {
					recorded[0] = new LayerDrawList();
					// Without a query envelope nothing is recorded and the new, empty draw list is
					// rastered, giving a blank buffer.
					org.locationtech.jts.geom.Envelope screenEnv = getQueryEnvelopeInNativeCRS();
					if (screenEnv != null) {
						// The screen padding converted to world units, e.g. 400 px at scale 2 is
						// 200 world units on each side.
						double worldPadding = padding / s;
						org.locationtech.jts.geom.Envelope bufferEnv = new org.locationtech.jts.geom.Envelope(
								screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding,
								screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding
						);
						recorder.record(g2dCache, bufferEnv, s, recorded[0]);
					}
				}
				// Rastering goes through the interruption checkpoint so a superseded rebuild can
				// stop mid-way.
				recorded[0].raster(target, bufferTx, unit, interruption::checkpoint, this::drawShape);
				flushLabels();
			});
			g2dCache.dispose();

			// An interrupted rebuild never publishes: the previous image stays
			// installed intact.
			if (completed) {
				cache.image = swapIn(cache.image, target);
				cache.lastViewX = bufferCx;
				cache.lastViewY = bufferCy;
				cache.lastViewScale = s;
				cache.lastWidth = w;
				cache.lastHeight = h;
				cache.signature = fullSignature;
				cache.drawList = recorded[0];
				cache.lastUnit = unit;
			}
		}

		if (cache.image == null) return;

		// Maps buffer pixels back to world space: centred on the view position the buffer was
		// drawn for, scaled by 1/(scale*devScale), with Y flipped because world Y points up while
		// image Y points down.
		AffineTransform imageToWorld = new AffineTransform();
		imageToWorld.translate(cache.lastViewX, cache.lastViewY);
		double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
		imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
		imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

		// drawImage with a transform leaves g2d's transform as it was; it is saved and restored
		// anyway.
		AffineTransform originalTransform = g2d.getTransform();
		g2d.drawImage(cache.image, imageToWorld, null);
		g2d.setTransform(originalTransform);
	}

	/**
	 * The recorded draw list of a comparison layer, looked up by row name; null
	 * until that layer has been recorded.
	 */
	LayerDrawList comparisonShapesFor(String row) {
		LayerDrawList drawList;
		switch (row) {
			case "network":
				drawList = networkComparisonBuffer.drawList;
				break;
			case "transitRoutes":
				drawList = transitRouteComparisonBuffer.drawList;
				break;
			case "transitStops":
				drawList = transitStopComparisonBuffer.drawList;
				break;
			default:
				throw new IllegalArgumentException(row);
		}
		return drawList;
	}

	private void paintTransitRouteComparison(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		TransitComparisonManager mgr = panel.getTransitComparisonManager();
		if (mgr == null || !mgr.isRoutesVisible() || !mgr.hasData()) return;
		Quadtree index = mgr.getRouteIndex();
		if (index == null) return;

		StylerTransitRouteComparison styler = mgr.getRouteStyler();
		float baseWidth = (float) mgr.getLineWidth();
		Set<TransitComparisonManager.RouteDiff> selected = panel.getSelectionModel().getSelectedTransitRouteDiffs();
		// The selection enters only by hash code, so a changed selection with an equal hash
		// doesn't rebuild the buffer.
		Object[] signature = {index, styler, styler.getVersion(), selected.hashCode()};

		paintSignedBuffer(g2d, transitRouteComparisonBuffer, signature, baseWidth, (labels, env, scale, out) -> {
			// The negated form also catches NaN widths.
			if (!(baseWidth > 0)) {
				// Shapes are skipped at a non-positive width, so this recording
				// cannot be replayed at another width.
				out.markCannotReplay();
			}
			//noinspection unchecked
			List<TransitComparisonManager.RouteDiff> visible = index.query(env);
			double[] xy = new double[64];
			for (TransitComparisonManager.RouteDiff route : visible) {
				interruption.checkpoint();
				List<ScheduleSnapshot.Pt> geometry = route.getGeometry();
				// A route needs at least two points to form a polyline.
				if (geometry.size() < 2) continue;
				StyleRule rule = styler.getRuleForRoute(route, panel);
				if (Boolean.FALSE.equals(rule.getVisible())) continue;
				Double ruleWidth = rule.getWidth();
				float w = (float) (ruleWidth != null ? ruleWidth.doubleValue() : 1.0);
				// Also skips routes whose rule width is zero or negative.
				if (baseWidth * w <= 0) continue;
				// The coordinate array grows to fit the longest route and is reused between
				// routes.
				if (xy.length < geometry.size() * 2) {
					xy = new double[geometry.size() * 2];
				}
				int n = 0;
				for (ScheduleSnapshot.Pt pt : geometry) {
					MStudioCoord display = getDisplayCoord.apply(new MStudioCoord(pt.x(), pt.y()));
					xy[2 * n] = display.getX();
					xy[2 * n + 1] = display.getY();
					n++;
				}
				// The orange highlight is recorded before the route, so it sits beneath it 2.5
				// times as wide.
				if (selected.contains(route)) {
					out.polyline(xy, n, Color.ORANGE, w * 2.5f, true);
				}
				out.polyline(xy, n, rule.getColor(), w, false);
				if (Boolean.TRUE.equals(rule.getShowLabel())) {
					// Labels are drawn while recording, so this recording cannot
					// be replayed.
					out.markCannotReplay();
					// The label sits at the middle vertex of the route, not its geometric
					// midpoint.
					ScheduleSnapshot.Pt mid = geometry.get(geometry.size() / 2);
					MStudioCoord display = getDisplayCoord.apply(new MStudioCoord(mid.x(), mid.y()));
					drawLabel(labels, rule, route, new Point2D.Double(display.getX(), display.getY()), 0.0, baseWidth * w * 10f);
				}
			}
		});
	}

	/**
	 * Paint transit stop comparison.
	 */
	private void paintTransitStopComparison(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		TransitComparisonManager mgr = panel.getTransitComparisonManager();
		if (mgr == null || !mgr.isStopsVisible() || !mgr.hasData()) return;
		Quadtree index = mgr.getStopIndex();
		if (index == null) return;

		StylerTransitStopComparison styler = mgr.getStopStyler();
		float baseSize = (float) mgr.getStopSize();
		Set<TransitComparisonManager.StopDiff> selected = panel.getSelectionModel().getSelectedTransitStopDiffs();
		Object[] signature = {index, styler, styler.getVersion(), selected.hashCode()};

		paintSignedBuffer(g2d, transitStopComparisonBuffer, signature, baseSize, (labels, env, scale, out) -> {
			if (!(baseSize > 0)) {
				// Shapes are skipped at a non-positive size, so this recording
				// cannot be replayed at another size.
				out.markCannotReplay();
			}
			//noinspection unchecked
			List<TransitComparisonManager.StopDiff> visible = index.query(env);
			for (TransitComparisonManager.StopDiff stop : visible) {
				interruption.checkpoint();
				double x = stop.getX(), y = stop.getY();
				// Stops without a position are skipped.
				if (Double.isNaN(x) || Double.isNaN(y)) continue;
				StyleRule rule = styler.getRuleForStop(stop, panel);
				if (Boolean.FALSE.equals(rule.getVisible())) continue;
				Double ruleWidth = rule.getWidth();
				float w = (float) (ruleWidth != null ? ruleWidth.doubleValue() : 1.0);
				if (baseSize * w <= 0) continue;

				MStudioCoord display = getDisplayCoord.apply(new MStudioCoord(x, y));

				// Selection highlight: a yellow disc under the stop.
				if (selected.contains(stop)) {
					out.disc(display.getX(), display.getY(), Color.YELLOW, w * 1.8f);
				}

				out.shape(display.getX(), display.getY(), rule.getColor(), rule, w);
				if (Boolean.TRUE.equals(rule.getShowLabel())) {
					// Labels are drawn while recording, so this recording cannot
					// be replayed.
					out.markCannotReplay();
					drawLabel(labels, rule, stop, new Point2D.Double(display.getX(), display.getY()), 0.0, baseSize * w);
				}
			}
		});
	}

	public void paintNetworkComparison(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		NetworkComparisonManager mgr = panel.getNetworkComparisonManager();
		if (!mgr.isVisible() || !mgr.hasData()) return;

		// Detect time bin change and invalidate comparison styler cache.
		// This ensures the comparison color changes as the simulation time bin advances.
		double minBinSize = mgr.getStyler().getMinBinSize();
		// An infinite minimum bin size means the styler has no time bins, so it is never
		// invalidated by time.
		if (minBinSize != Double.POSITIVE_INFINITY) {
			// E.g. time 3700 with bins of 900 gives bin 4; the styler cache is invalidated only
			// when that number changes.
			long currentTimeBin = (long) (panel.getCurrentTime() / minBinSize);
			if (currentTimeBin != lastComparisonTimeBin) {
				mgr.getStyler().invalidateCache();
				lastComparisonTimeBin = currentTimeBin;
			}
		}

		Quadtree index = mgr.getSpatialIndex();
		if (index == null) return;
		Network compNet = mgr.getComparisonNetwork();
		StylerNetworkComparison styler = mgr.getStyler();

		// Get global width scale from manager (for default width)
		double viewScale = panel.getViewState().getScale();
		float globalWidthScale = mgr.getWidthScale();
		double linkOffset = mgr.getLinkOffset();
		boolean aggregate = styler.isAggregateBothDirections();

		// The width unit isn't in the signature: it is passed as the unit, so zooming or a new
		// width scale re-rasters without recording again.
		Object[] signature = {compNet, index, styler, styler.getVersion(), aggregate, linkOffset};
		// Global width scale per view scale, applied to each rule's width factor.
		float widthUnit = (float) (globalWidthScale / viewScale);

		paintSignedBuffer(g2d, networkComparisonBuffer, signature, widthUnit, (labels, env, scale, out) -> {
			//noinspection unchecked
			List<Id<Link>> visibleIds = index.query(env);
			recordNetworkComparison(labels, getDisplayCoord, visibleIds, compNet, styler, aggregate, linkOffset, widthUnit, out);
		});

		// Selection highlights are drawn straight onto g2d each frame, outside the buffer, so
		// changing the selection never rebuilds it.
		Line2D.Double sharedLine = new Line2D.Double();
		Map<Float, BasicStroke> strokeCache = new java.util.HashMap<>();

		// Draw selection highlights for network comparison
		// Always use ORANGE as a separate overlay, drawn straight onto g2d outside the buffer
		Set<Link> selectedLinks = panel.getSelectionModel().getSelectedLinks();
		if (!selectedLinks.isEmpty()) {
			// Base simulation width * global width scale * 3, then divide by viewScale
			float highlightWidth = (float) (panel.getLinkStrokeWidth() * globalWidthScale * 3.0 / viewScale);
			g2d.setColor(Color.ORANGE);
			// Reuse stroke from cache or create new one
			BasicStroke hlStroke = strokeCache.computeIfAbsent(highlightWidth, w -> new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
			g2d.setStroke(hlStroke);
			for (Link link : selectedLinks) {
				// Only links that are the very object stored in the comparison network under that
				// id are highlighted.
				if (compNet.getLinks().get(link.getId()) != link) continue;
				MStudioCoord from = getDisplayCoord.apply(link.getFromNode().getCoord());
				MStudioCoord to = getDisplayCoord.apply(link.getToNode().getCoord());
				double x1 = from.getX(), y1 = from.getY();
				double x2 = to.getX(), y2 = to.getY();
				// Apply link offset (if not aggregated)
				double dx = x2 - x1;
				double dy = y2 - y1;
				double length = Math.sqrt(dx * dx + dy * dy);
				double currentLinkOffset = aggregate ? 0 : linkOffset;
				// The offset is skipped for zero-length links, where the normal vector would be
				// undefined.
				if (length > 1e-6 && Math.abs(currentLinkOffset) > 1e-9) {
					double offX = -dy / length * currentLinkOffset;
					double offY = dx / length * currentLinkOffset;
					x1 += offX; y1 += offY;
					x2 += offX; y2 += offY;
				}
				dx = x2 - x1;
				dy = y2 - y1;
				double angle = Math.atan2(dy, dx);
				double arrowSize = highlightWidth * 2.0;

				// The line stops short by one arrow length so the arrow head ends at the link end;
				// links shorter than the arrow get a plain line.
				if (length > arrowSize) {
					double ratio = (length - arrowSize) / length;
					double lineEndX = x1 + dx * ratio;
					double lineEndY = y1 + dy * ratio;
					sharedLine.setLine(x1, y1, lineEndX, lineEndY);
					g2d.draw(sharedLine);

					// Aggregated links stand for both directions, so they get no arrow head.
					if (!aggregate) {
						drawArrowHead(g2d, x2, y2, angle, arrowSize);
					}
				} else {
					sharedLine.setLine(x1, y1, x2, y2);
					g2d.draw(sharedLine);
				}
			}
		}

		// Flush comparison network labels
		flushLabels();
	}

	private void recordNetworkComparison(Graphics2D labels, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
										 List<Id<Link>> visibleIds, Network compNet,
										 StylerNetworkComparison styler, boolean aggregate,
										 double linkOffset, float widthUnit, LayerDrawList out) {
		Collection<Link> linksToDraw;
		if (aggregate) {
			java.util.Map<String, Link> aggregatedLinks = new java.util.HashMap<>();

			for (Id<Link> linkId : visibleIds) {
				Link link = compNet.getLinks().get(linkId);
				if (link == null) continue;

				// Links between the same two nodes share one key, whichever their direction
				String fId = link.getFromNode().getId().toString();
				String tId = link.getToNode().getId().toString();
				// Ordering the two node ids makes A→B and B→A produce the same key, e.g. nodes "5"
				// and "12" both give "12_5" by string order.
				String key = fId.compareTo(tId) < 0 ? fId + "_" + tId : tId + "_" + fId;

				Link existing = aggregatedLinks.get(key);
				if (existing == null) {
					// Create new aggregated copy
					Link aggLink = new Link(link.getId(), link.getFromNode(), link.getToNode());
					aggLink.setLengthMeters(link.getLengthMeters());
					aggLink.setFreespeed(link.getFreespeed());
					aggLink.setFlowCapacity(link.getFlowCapacity());
					aggLink.setNumberOfLanes(link.getNumberOfLanes());
					if (link.getAllowedModes() != null) {
						aggLink.setAllowedModes(new HashSet<>(link.getAllowedModes()));
					}
					// Copy existing attributes
					for (Map.Entry<String, Object> e : link.getAttributes().getAsMap().entrySet()) {
						aggLink.getAttributes().putAttribute(e.getKey(), e.getValue());
					}
					aggregatedLinks.put(key, aggLink);
				} else {
					// Sum numeric attributes
					for (Map.Entry<String, Object> e : link.getAttributes().getAsMap().entrySet()) {
						Object val = e.getValue();
						if (val instanceof Number) {
							Object existingVal = existing.getAttributes().getAttribute(e.getKey());
							double sum = ((Number) val).doubleValue() +
								(existingVal instanceof Number ? ((Number) existingVal).doubleValue() : 0.0);
							existing.getAttributes().putAttribute(e.getKey(), sum);
						}
					}
				}
			}
			linksToDraw = aggregatedLinks.values();
		} else {
			linksToDraw = new ArrayList<>();
			for (Id<Link> linkId : visibleIds) {
				Link link = compNet.getLinks().get(linkId);
				if (link != null) linksToDraw.add(link);
			}
		}

		for (Link link : linksToDraw) {
			interruption.checkpoint();
			MStudioCoord from = getDisplayCoord.apply(link.getFromNode().getCoord());
			MStudioCoord to = getDisplayCoord.apply(link.getToNode().getCoord());

			// Use styler to get color and width
			StyleRule rule = styler.getRuleForLink(link, panel);
			if (Boolean.FALSE.equals(rule.getVisible())) continue;
			Color c = rule.getColor();
			Double w = rule.getWidth();
			// A zero or negative rule width hides the link; a missing width counts as 1.
			if (w != null && w <= 0) continue;
			float widthFactor = (float) (w != null ? w : 1.0);
			float width = widthFactor * widthUnit;

			// Calculate offset for visualization
			double x1 = from.getX(), y1 = from.getY();
			double x2 = to.getX(), y2 = to.getY();

			// Apply link offset (if not aggregated)
			double currentLinkOffset = aggregate ? 0 : linkOffset;
			if (Math.abs(currentLinkOffset) > 1e-9) {
				// Apply perpendicular offset
				double dx = x2 - x1;
				double dy = y2 - y1;
				double length = Math.sqrt(dx * dx + dy * dy);
				if (length > 1e-6) {
					// Perpendicular offset (normalized normal vector * currentLinkOffset)
					double offX = -dy / length * currentLinkOffset;
					double offY = dx / length * currentLinkOffset;
					x1 += offX; y1 += offY;
					x2 += offX; y2 += offY;
				}
			}

			// The width factor is recorded, not the absolute width, so the draw list can be
			// rastered again at a new width unit.
			out.line(x1, y1, x2, y2, c, widthFactor);

			if (Boolean.TRUE.equals(rule.getShowLabel())) {
				// A label makes the recording non-replayable.
				out.markCannotReplay();
				Point2D.Double center = new Point2D.Double((x1 + x2) / 2, (y1 + y2) / 2);
				double angle = Math.atan2(y2 - y1, x2 - x1);
				// Label size follows the absolute width, which is why labels can't be replayed at
				// another unit.
				drawLabel(labels, rule, link, center, angle, width * 10f);
			}
		}
	}

}
