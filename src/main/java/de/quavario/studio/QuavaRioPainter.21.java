package de.quavario.studio;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Facility;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.heatmap.HeatmapManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerActivityEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.locationtech.jts.geom.Point;

public class QuavaRioPainter {
	private final QuavaRioPanel panel;
	private final LegendPainter legendPainter;
	private final MapDecorationsPainter decorationsPainter;

	/** Caches style rules per activity so the styler is not asked again on every frame. */
	private Map<ActivityAnalysisHandler.PersonActivityInfo, StyleRule> activityStyleCache = new IdentityHashMap<>();

	private void drawActivityToCache(Graphics2D g, ActivityAnalysisHandler.PersonActivityInfo activity,
									 Function<MStudioCoord, MStudioCoord> getDisplayCoord, StylerActivityEvent styler, double baseSize, boolean fastMode) {
		MStudioCoord display = getDisplayCoord.apply(activity.coord());
		if (display == null) return;

		ViewState vs = panel.getViewState();
		Point2D screenP = vs.worldToScreen(display.getX(), display.getY());
		int x = (int) screenP.getX();
		int y = (int) screenP.getY();

		// skip draw if outside
		if (x < -20 || y < -20 || x > panel.getWidth() + 20 || y > panel.getHeight() + 20) return;

		// get cached rule or apply rules
		StyleRule rule = activityStyleCache.get(activity);
		if (rule == null) {
			rule = styler.getRuleForActivity(activity);
			activityStyleCache.put(activity, rule);
		}

		// for hiding
		if (Boolean.FALSE.equals(rule.getVisible())) return;

		if (fastMode) {
			// filled rect instead of the icon sprite
			g.setColor(rule.getColor());
			Double widthFromRule = rule.getWidth();
			final double widthNotNull = widthFromRule != null ? widthFromRule : 1.0;
			// The fast-mode square is 40% of the icon size and at least 1 px, so every visible
			// activity still leaves a mark. Example: baseSize 10 and width 1.5 give 15 * 0.4 = 6
			// px.
			final int fastSize = Math.max(1, (int) (baseSize * widthNotNull * 0.4));
			g.fillRect(x - fastSize / 2, y - fastSize / 2, fastSize, fastSize);
		} else {
			Double widthFromRule = rule.getWidth();
			final double widthNotNull = widthFromRule != null ? widthFromRule : 1.0;
			int sizePx = (int) (baseSize * widthNotNull);
			// A size that truncates to zero skips the sprite entirely. Fast mode instead clamps
			// the size up to 1 px.
			if (sizePx < 1) return;
			BufferedImage sprite = getCachedIcon(rule, sizePx);
			if (sprite != null) {
				int offset = sizePx / 2;
				g.drawImage(sprite, x - offset, y - offset, sizePx, sizePx, null);
			}
		}
	}

	private void paintTemporaryLink(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		if (panel.getMouseWorldCoords() != null && panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_LINK && panel.getFromNodeForLink() != null) {
			MStudioCoord fromNodeDisplay = getDisplayCoord.apply(panel.getFromNodeForLink().getCoord());
			Point2D p1_display = new Point2D.Double(fromNodeDisplay.getX(), fromNodeDisplay.getY());
			Point2D p2_display = panel.getMouseWorldCoords();

			g2d.setColor(Color.DARK_GRAY);
			// This stroke is divided by the view scale, while the highlight strokes below are
			// multiplied by it.
			float tempLinkDisplayStroke = (float) (panel.getLinkStrokeWidth() * 0.8 / panel.getViewState().getScale());
			g2d.setStroke(new BasicStroke(tempLinkDisplayStroke));

			double dx = p2_display.getX() - p1_display.getX();
			double dy = p2_display.getY() - p1_display.getY();
			double length = Math.sqrt(dx * dx + dy * dy);
			double offX = 0, offY = 0;
			double displayOffset = panel.getLinkOffset();

			// Shifts the line sideways by linkOffset along the left-hand normal (-dy, dx)/length.
			// This keeps the two directions of a link apart. A near-zero length is skipped to
			// avoid dividing by it.
			if (length > 1e-6 && displayOffset != 0.0) {
				offX = -dy / length * displayOffset;
				offY = dx / length * displayOffset;
			}
			g2d.draw(new Line2D.Double(
					p1_display.getX() + offX, p1_display.getY() + offY,
					p2_display.getX() + offX, p2_display.getY() + offY
			));
		}
	}

	private void drawSnapLinkHighlight(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		Link snapLink = panel.getCurrentSnapLink();
		if (snapLink == null) {
			return;
		}

		ViewState viewState = panel.getViewState();
		double linkOffset = panel.getLinkOffset();

		MStudioCoord fromDisplay = getDisplayCoord.apply(snapLink.getFromNode().getCoord());
		MStudioCoord toDisplay = getDisplayCoord.apply(snapLink.getToNode().getCoord());

		double dx = toDisplay.getX() - fromDisplay.getX();
		double dy = toDisplay.getY() - fromDisplay.getY();
		double length = Math.sqrt(dx * dx + dy * dy);
		double offX = 0, offY = 0;
		if (length > 1e-6 && linkOffset != 0.0) {
			offX = -dy / length * linkOffset;
			offY = dx / length * linkOffset;
		}
		// The offset is applied in display coordinates before the conversion to screen
		// coordinates. This keeps the highlight aligned with the offset link it covers.
		Point2D p1 = viewState.worldToScreen(fromDisplay.getX() + offX, fromDisplay.getY() + offY);
		Point2D p2 = viewState.worldToScreen(toDisplay.getX() + offX, toDisplay.getY() + offY);

		g2d.setColor(Color.CYAN);
		// The highlight is 2.5 times the link stroke in screen pixels, with a 2 px floor. Example:
		// a stroke of 1.0 at scale 0.5 gives max(2, 0.5) * 2.5 = 5 px.
		float highlightWidth = (float) (Math.max(2.0, panel.getLinkStrokeWidth() * viewState.getScale()) * 2.5);
		g2d.setStroke(new BasicStroke(highlightWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(new Line2D.Double(p1, p2));

		g2d.setColor(Color.BLACK);
		g2d.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		// The link id is drawn at the midpoint of the offset screen segment.
		g2d.drawString(snapLink.getId().toString(), (int) ((p1.getX() + p2.getX()) / 2), (int) ((p1.getY() + p2.getY()) / 2));
	}

	private void drawSplitLinkPreview(Graphics2D g2d) {
		Link link = panel.getSplitPreviewLink();
		MStudioCoord splitCoord = panel.getSplitPreviewCoord();
		if (link == null || splitCoord == null) {
			return;
		}

		MStudioCoord fromDisplay = panel.getDisplayCoord(link.getFromNode().getCoord());
		MStudioCoord toDisplay = panel.getDisplayCoord(link.getToNode().getCoord());
		MStudioCoord splitDisplay = panel.getDisplayCoord(splitCoord);
		if (fromDisplay == null || toDisplay == null || splitDisplay == null) {
			return;
		}

		double offX = 0, offY = 0;
		double linkOffset = panel.getLinkOffset();
		// The split marker uses the same offset as the link, so the dot sits on the drawn line and
		// not on the link's centreline.
		if (linkOffset != 0.0) {
			double dx = toDisplay.getX() - fromDisplay.getX();
			double dy = toDisplay.getY() - fromDisplay.getY();
			double length = Math.sqrt(dx * dx + dy * dy);
			if (length > 1e-6) {
				offX = -dy / length * linkOffset;
				offY = dx / length * linkOffset;
			}
		}

		ViewState viewState = panel.getViewState();
		Point2D p1 = viewState.worldToScreen(fromDisplay.getX() + offX, fromDisplay.getY() + offY);
		Point2D p2 = viewState.worldToScreen(toDisplay.getX() + offX, toDisplay.getY() + offY);
		Point2D pSplit = viewState.worldToScreen(splitDisplay.getX() + offX, splitDisplay.getY() + offY);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float highlightWidth = (float) (Math.max(2.0, panel.getLinkStrokeWidth() * viewState.getScale()) * 2.5);
		g2d.setColor(new Color(255, 140, 0, 170));
		g2d.setStroke(new BasicStroke(highlightWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(new Line2D.Double(p1, p2));

		// The marker grows with the highlight stroke but is never smaller than a 5 px radius.
		double markerRadius = Math.max(5.0, highlightWidth * 0.8);
		g2d.setColor(Color.RED);
		g2d.fill(new Ellipse2D.Double(
				pSplit.getX() - markerRadius,
				pSplit.getY() - markerRadius,
				markerRadius * 2,
				markerRadius * 2));
		g2d.setColor(Color.WHITE);
		g2d.setStroke(new BasicStroke(2f));
		g2d.draw(new Ellipse2D.Double(
				pSplit.getX() - markerRadius,
				pSplit.getY() - markerRadius,
				markerRadius * 2,
				markerRadius * 2));

		Link oppositeLink = panel.getSplitPreviewOppositeLink();
		// The label names the opposite-direction link too when one is split along with this one.
		String label = "Split " + link.getId() + (oppositeLink != null ? " + " + oppositeLink.getId() : "");
		g2d.setColor(Color.BLACK);
		g2d.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		g2d.drawString(label, (int) (pSplit.getX() + markerRadius + 4), (int) (pSplit.getY() - markerRadius - 4));
	}

	private void paintOverlays(Graphics2D g2dOriginal) {
		if (panel.getCurrentMode() == QuavaRioPanel.Mode.CONNECT_NETWORK) {
			// Separate graphics copies keep the state changes from the connect target and the
			// split preview out of the overlays painted after them.
			Graphics2D g2dOverlay = (Graphics2D) g2dOriginal.create();
			drawConnectTarget(g2dOverlay);
			g2dOverlay.dispose();
		}

		if (panel.getCurrentMode() == QuavaRioPanel.Mode.MOVE_COUNT || (panel.getCurrentMode() == QuavaRioPanel.Mode.MOVE_FACILITY && panel.getFacilityConnectorBeingDragged() != null)) {
			drawSnapLinkHighlight(g2dOriginal, panel::getDisplayCoord);
		}

		if (panel.getCurrentSnapFacility() != null) {
			drawSnapFacilityHighlight(g2dOriginal, panel::getDisplayCoord);
		}

		if (panel.getCurrentMode() == QuavaRioPanel.Mode.SPLIT_LINK && panel.getSplitPreviewLink() != null) {
			Graphics2D g2dSplit = (Graphics2D) g2dOriginal.create();
			drawSplitLinkPreview(g2dSplit);
			g2dSplit.dispose();
		}

		if (panel.getSelectionRectangle() != null && (panel.getCurrentMode() == QuavaRioPanel.Mode.SELECT || panel.getCurrentMode() == QuavaRioPanel.Mode.ZOOM_IN || panel.getCurrentMode() == QuavaRioPanel.Mode.ZOOM_OUT || panel.getCurrentMode() == QuavaRioPanel.Mode.EXPORT_3D || panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW)) {
			g2dOriginal.setColor(new Color(0, 100, 255, 30));
			g2dOriginal.fill(panel.getSelectionRectangle());
			g2dOriginal.setColor(new Color(0, 100, 255, 150));
			g2dOriginal.draw(panel.getSelectionRectangle());
		}

		HeatmapManager heatmap = panel.getHeatmapManager();
		if (heatmap != null && heatmap.isActive()) {
			Graphics2D g2dHeat = (Graphics2D) g2dOriginal.create();
			// A failing heatmap is logged and skipped, so the remaining overlays and the legend
			// still paint. finally releases the graphics copy on both paths.
			try {
				heatmap.paintOverlay(g2dHeat, panel);
			} catch (RuntimeException e) {
				LogManager.getLogger(QuavaRioPainter.class).error("The heatmap could not be drawn", e);
			} finally {
				g2dHeat.dispose();
			}
		}

		// Paint the measurement line
		if (panel.getCurrentMode() == QuavaRioPanel.Mode.MEASURE) {
			drawMeasurementOverlay(g2dOriginal);
		}

		if (panel.getIsochroneManager().isDialogVisible()) {
			panel.getIsochroneManager().paintOverlay(g2dOriginal, panel::getDisplayCoord);
		}

		// paint routing path + destination cross
		if (panel.getRoutingManager() != null && panel.getRoutingManager().isDialogVisible()) {
			panel.getRoutingManager().paintOverlay(g2dOriginal, panel::getDisplayCoord);
		}

		PersonComparisonManager personComparison = panel.getPersonComparisonManager();
		if (personComparison != null && personComparison.isOverlayActive()) {
			personComparison.paintOverlay(g2dOriginal, panel, panel::getDisplayCoord);
		}

		// tile attribution while the OSM background is shown
		OsmTileFetcher tileFetcher = panel.getOsmTileFetcher();
		if (tileFetcher != null) {
			// Attribution bounds are cleared when the background is off, so a stale attribution
			// area is not kept.
			if (panel.getDrawOsmBackground()) {
				tileFetcher.drawAttribution(g2dOriginal, panel.getWidth(), panel.getHeight());
			} else {
				tileFetcher.clearAttributionBounds();
			}
		}

		if (panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW || this.panel.getSpiderManager().isDialogVisible()) {
			this.panel.getSpiderManager().paintHoverInfo(g2dOriginal, panel.getLastMousePosition());
		}
		// The ring animation runs only while progress is below 1.0.
		if (panel.getHighlightAnimationProgress() < 1.0f) {
			List<MStudioCoord> targets = panel.getHighlightAnimationCoords();
			float progress = panel.getHighlightAnimationProgress(); // 0.0 -> 1.0

			// calculate ease-out cubic
			float invertProgress = 1.0f - progress;

			// radius logic (in screen pixels)
			// start at +200px and shrink to 20px
			double currentRadiusOffset = 200.0 * (invertProgress * invertProgress * invertProgress);
			double baseRadius = 20.0; // Minimum size
			double currentRadius = baseRadius + currentRadiusOffset;

			// opacity logic
			// fade out in last 20%
			float alpha = progress > 0.8f ? 1.0f - ((progress - 0.8f) * 5.0f) : 1.0f;
			Color c = new Color(255, 255, 0, (int)(255 * alpha));

			g2dOriginal.setColor(c);
			g2dOriginal.setStroke(new BasicStroke(3));

			ViewState viewState = panel.getViewState();

			for (MStudioCoord matsimCoord : targets) {
				MStudioCoord displayCoord = panel.getDisplayCoord(matsimCoord);
				Point2D screenPos = viewState.worldToScreen(displayCoord);

				// draw shrinking ring at the target
				g2dOriginal.draw(new Ellipse2D.Double(
						screenPos.getX() - currentRadius,
						screenPos.getY() - currentRadius,
						currentRadius * 2,
						currentRadius * 2));
			}
		}
		// Draws in world coordinates on a copy of the graphics, so the transform and rendering
		// hints stay off g2dOriginal. The order is: move the origin to the panel centre, scale
		// with a negated y so world north points up, then shift by the view translation. A world
		// point equal to (translateX, translateY) lands in the panel centre.
		Graphics2D g2dWorld = (Graphics2D) g2dOriginal.create();
		try {
			g2dWorld.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dWorld.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			ViewState viewState = panel.getViewState();
			AffineTransform worldToScreenTransform = new AffineTransform();
			worldToScreenTransform.translate(panel.getWidth() / 2.0, panel.getHeight() / 2.0);
			worldToScreenTransform.scale(viewState.getScale(), -viewState.getScale());
			worldToScreenTransform.translate(-viewState.getTranslateX(), -viewState.getTranslateY());
			g2dWorld.transform(worldToScreenTransform);
			paintPopModifierArea(g2dWorld, panel::getDisplayCoord);
			paintPolygonSelectArea(g2dWorld, panel::getDisplayCoord);
			paintPolygonEditOverlay(g2dWorld, panel::getDisplayCoord);
		} finally {
			g2dWorld.dispose();
		}
		// Screen-space decorations are painted last, on top of the map overlays.
		drawGoToMarker(g2dOriginal);
		legendPainter.drawLegend(g2dOriginal);
		decorationsPainter.drawScaleBar(g2dOriginal);
		decorationsPainter.drawNorthArrow(g2dOriginal);
	}

	/**
	 * Paints a red crosshair marker at the go-to marker coordinate.
	 * Uses screen-space graphics (independent of map zoom).
	 */
	private void drawGoToMarker(Graphics2D g2dOriginal) {
		MStudioCoord marker = panel.getGoToMarker();
		if (marker == null) {
			return;
		}
		Point2D p = panel.getViewState().worldToScreen(panel.getDisplayCoord(marker));
		Graphics2D g = (Graphics2D) g2dOriginal.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			double x = p.getX();
			double y = p.getY();
			double r = 7;
			Ellipse2D.Double circle = new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
			// Each shape is drawn twice: a wide white stroke first, then a narrow red one on top.
			// This gives the crosshair a white outline on any background. The arm gaps of ±2 px
			// leave the centre point uncovered.
			g.setStroke(new BasicStroke(4f));
			g.setColor(Color.WHITE);
			g.draw(circle);
			g.draw(new Line2D.Double(x - r - 5, y, x - 2, y));
			g.draw(new Line2D.Double(x + 2, y, x + r + 5, y));
			g.draw(new Line2D.Double(x, y - r - 5, x, y - 2));
			g.draw(new Line2D.Double(x, y + 2, x, y + r + 5));

			g.setStroke(new BasicStroke(2f));
			g.setColor(new Color(220, 30, 60));
			g.draw(circle);
			g.draw(new Line2D.Double(x - r - 5, y, x - 2, y));
			g.draw(new Line2D.Double(x + 2, y, x + r + 5, y));
			g.draw(new Line2D.Double(x, y - r - 5, x, y - 2));
			g.draw(new Line2D.Double(x, y + 2, x, y + r + 5));
		} finally {
			g.dispose();
		}
	}

	private void drawSnapFacilityHighlight(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		Facility f = panel.getCurrentSnapFacility();

		MStudioCoord displayCoord = getDisplayCoord.apply(f.getCoord());
		if (displayCoord == null) {
			return;
		}

		Point2D screenPos = panel.getViewState().worldToScreen(displayCoord.getX(), displayCoord.getY());

		// draw cyan circle
		g2d.setColor(java.awt.Color.CYAN);
		float strokeWidth = 3f;
		g2d.setStroke(new BasicStroke(strokeWidth));
		double radius = 10.0;

		// draw ellipse
		g2d.draw(new Ellipse2D.Double(
				screenPos.getX() - radius,
				screenPos.getY() - radius,
				radius * 2,
				radius * 2
		));
	}

	/**
	 * Paints the live measurement line and segment distances while in MEASURE mode.
	 *
	 *
	 * @param g2d The graphics context.
	 */
	private void drawMeasurementOverlay(Graphics2D g2d) {
		List<MStudioCoord> points = panel.getMeasurementPoints();
		// With no points there is nothing to draw and no last point for the rubber band.
		if (points.isEmpty()) return;

		// Setup Styles
		g2d.setColor(Color.RED); // Line color
		g2d.setStroke(new BasicStroke(2));

		ViewState viewState = panel.getViewState();
		Function<MStudioCoord, MStudioCoord> getDisplayCoord = panel::getDisplayCoord;

		GeneralPath path = new GeneralPath();
		Point2D lastPt = null;

		// Draw Confirmed Segments
		for (int i = 0; i < points.size(); i++) {
			MStudioCoord c = points.get(i);
			MStudioCoord displayC = getDisplayCoord.apply(c);
			Point2D screenPt = viewState.worldToScreen(displayC.getX(), displayC.getY());

			if (i == 0) {
				path.moveTo(screenPt.getX(), screenPt.getY());
			} else {
				path.lineTo(screenPt.getX(), screenPt.getY());
			}
			lastPt = screenPt;

			// Draw anchor point
			g2d.fill(new Ellipse2D.Double(screenPt.getX() - 3, screenPt.getY() - 3, 6, 6));
		}
		g2d.draw(path);

		// Draw "Live" elastic line to mouse cursor (RubberBand)
		if (!panel.isFreehandMeasurement() && lastPt != null && panel.getLastMousePosition() != null) {
			java.awt.Point mousePos = panel.getLastMousePosition();

			// Draw dashed style for temporary line
			g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{5}, 0));
			g2d.setColor(new Color(255, 0, 0, 150)); // Semi-transparent red

			// Draw line from last confirmed point to current mouse pos
			g2d.draw(new Line2D.Double(lastPt.getX(), lastPt.getY(), mousePos.getX(), mousePos.getY()));

			// Calculate distance for segment label
			Point2D mouseWorld = viewState.screenToWorld(mousePos);
			MStudioCoord nativeMouse;

			// The mouse position is in display coordinates. When the OSM background requires a
			// transform, it is mapped back into the native system, so the distance is measured in
			// the same system as the stored points.
			if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
				nativeMouse = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(mouseWorld.getX(), mouseWorld.getY()));
			} else {
				nativeMouse = new MStudioCoord(mouseWorld.getX(), mouseWorld.getY());
			}

			if (nativeMouse != null) {
				// The stored points are native coordinates, so the last one pairs directly with
				// nativeMouse.
				MStudioCoord lastNative = points.get(points.size() - 1);
				double segDist = MStudioNetworkUtils.getEuclideanDistance(lastNative, nativeMouse);
				String segText = String.format("+%.2f m", segDist);

				g2d.drawString(segText, (int) mousePos.getX() + 10, (int) mousePos.getY() - 10);
			}
		}
	}
}
