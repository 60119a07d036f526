package de.quavario.studio;

import de.quavario.studio.heatmap.HeatmapSource;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuavaRioPainter {

	private final QuavaRioPanel panel;
	private final List<Rectangle2D> screenLabelBounds = new ArrayList<>();
	/**
	 * Cached bitmap of one population layer's plan legs, plus the view, size, selection and leg
	 * width it was drawn with; a change in any of these, or forceRedraw, means the image is stale.
	 */
	private static final class PlanLegCache {
		BufferedImage image = null;
		double lastViewX = 0;
		double lastViewY = 0;
		double lastViewScale = 0;
		int lastWidth = 0;
		int lastHeight = 0;
		int lastSelectionHash = 0;
		boolean forceRedraw = false;
		LayerDrawList drawList = null;
		/**
		 * NaN never compares equal to any width, so the first paint always counts as a change.
		 */
		float lastLegWidth = Float.NaN;
		final SizeStep sizeStep = new SizeStep();
	}
	private final Map<String, PlanLegCache> planLegCaches = new HashMap<>();
	private static final class PlanActCache {
		BufferedImage image = null;
		double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
		int lastWidth = 0, lastHeight = 0;
		int lastSelectionHash = 0;
		boolean forceRedraw = false;
		LayerDrawList drawList = null;
		double lastSize = Double.NaN;
		final SizeStep sizeStep = new SizeStep();
	}
	private final Map<String, PlanActCache> planActCaches = new HashMap<>();

	private long lastComparisonTimeBin = -1L;
	/**
	 * Snapshot of a transit layer's rendered lines, including the device scale, so a change in
	 * screen scaling also counts as a change.
	 */
	private static final class TransitCache {
		BufferedImage image = null;
		double snapshotCx = 0, snapshotCy = 0, snapshotScale = 0;
		double snapshotDevScale = 1;
		int snapshotPanelWidth = 0, snapshotPanelHeight = 0;
		int lastSelectionHash = 0;
		boolean forceRedraw = false;
		/**
		 * -1 is not a usable line width, so the first comparison always fails.
		 */
		double lastLineWidth = -1;
		LayerDrawList drawList = null;
		final SizeStep sizeStep = new SizeStep();
	}
	private final Map<String, TransitCache> transitCaches = new HashMap<>();
	/**
	 * One cache type is shared by the trip, leg, flow-diff and DRT zone, flow and raw layers, each
	 * family keyed by layer id.
	 */
	private static final class RowCache {
		BufferedImage image = null;
		double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
		int lastWidth = 0, lastHeight = 0;
		/**
		 * -1 marks "no time bin drawn yet" and is what the invalidate methods reset it to.
		 */
		long lastTimeBin = -1L;
		int lastSelectionHash = 0;
		boolean forceRedraw = false;
		LayerDrawList drawList = null;
		float lastUnit = Float.NaN;
		final SizeStep sizeStep = new SizeStep();
	}

	private final Map<String, RowCache> tripZoneCaches = new HashMap<>();
	private final Map<String, RowCache> tripFlowCaches = new HashMap<>();

	private final Map<String, RowCache> tripRawCaches = new HashMap<>();

	private final Map<String, RowCache> legZoneCaches = new HashMap<>();
	private final Map<String, RowCache> legFlowCaches = new HashMap<>();
	private final Map<String, RowCache> legRawCaches = new HashMap<>();

	private final Map<String, RowCache> flowDiffZoneCaches = new HashMap<>();
	private final Map<String, RowCache> flowDiffFlowCaches = new HashMap<>();

	private final Map<String, RowCache> drtZoneCaches = new HashMap<>();
	private final Map<String, RowCache> drtFlowCaches = new HashMap<>();
	private final Map<String, RowCache> drtRawCaches = new HashMap<>();

	/**
	 * Remembers per layer whether flows were drawn last time, so a toggle between zone and flow
	 * views can be detected.
	 */
	private final Map<String, Boolean> lastDrawDrtFlowsState = new HashMap<>();
	private final Map<String, Boolean> lastDrawTripFlowsState = new HashMap<>();
	private final Map<String, Boolean> lastDrawLegFlowsState = new HashMap<>();

	private long signedBufferGeneration = 0L;

	public void invalidateFlowComparisonCache() {
		invalidateAll(flowDiffZoneCaches);
		invalidateAll(flowDiffFlowCaches);

		for (FlowComparisonManager layer : panel.getFlowComparisonLayers()) {
			layer.getZoneStyler().invalidateCache();
			layer.getFlowStyler().invalidateCache();
		}

		// Entries are first marked stale and then dropped for layers that no longer exist, so the
		// maps do not keep bitmaps for deleted comparison layers.
		flowDiffZoneCaches.keySet().removeIf(id -> panel.getFlowComparisonLayerById(id) == null);
		flowDiffFlowCaches.keySet().removeIf(id -> panel.getFlowComparisonLayerById(id) == null);

		panel.repaint();
	}

	public void invalidateDrtLayersCache() {
		invalidateAll(drtRawCaches);
		invalidateAll(drtFlowCaches);
		invalidateAll(drtZoneCaches);
		// Resetting the time bin to -1 makes the next paint see a changed bin even when the
		// current time is unchanged, so the rebuild cannot be skipped.
		for (RowCache c : drtZoneCaches.values()) {
			c.lastTimeBin = -1L;
		}
		for (RowCache c : drtFlowCaches.values()) {
			c.lastTimeBin = -1L;
		}
		for (RowCache c : drtRawCaches.values()) {
			c.lastTimeBin = -1L;
		}
		panel.repaint();
	}

	public void invalidatePlanLegCache() {
		for (PlanLegCache cache : planLegCaches.values()) {
			cache.forceRedraw = true;
		}
		// Stale caches are flagged for redraw, and entries whose population layer is gone are
		// removed so their images can be released.
		planLegCaches.keySet().removeIf(id -> panel.getPopulationLayerById(id) == null);
		panel.repaint();
	}

	public void invalidatePlanActivityCache() {
		for (PlanActCache cache : planActCaches.values()) {
			cache.forceRedraw = true;
		}
		planActCaches.keySet().removeIf(id -> panel.getPopulationLayerById(id) == null);
		// Plan activities also feed the heatmap, so that source is marked stale together with the
		// activity bitmaps.
		heatmapStale(HeatmapSource.PLAN_ACTIVITIES);
		panel.repaint();
	}

	public void invalidateNetworkComparisonCache() {
		// -1 never equals a real time bin, so the next paint recomputes the comparison; bumping
		// the generation counter makes any buffer tagged with an older generation out of date.
		lastComparisonTimeBin = -1;
		signedBufferGeneration++;
		// The styler is only asked to drop its cache when comparison data is loaded.
		if (panel.getNetworkComparisonManager().hasData()) {
			panel.getNetworkComparisonManager().getStyler().invalidateCache();
		}
		panel.repaint();
	}

	/**
	 * All icon shapes lie roughly within -0.5..0.5 around the origin so one scale transform sizes
	 * them; a few parts, such as the car body at ±0.6 and the factory stack, reach past that box.
	 */
	private static final GeneralPath VEHICLE_ICON_SHAPE = createVehicleIconShape();

	private static GeneralPath createVehicleIconShape() {
		GeneralPath path = new GeneralPath();
		float L = 0.5f;
		float W = 0.25f;
		path.moveTo(-L, -W);
		path.lineTo(L * 0.5f, -W);
		path.quadTo(L, -W, L, -W * 0.5f);
		path.lineTo(L, W * 0.5f);
		path.quadTo(L, W, L * 0.5f, W);
		path.lineTo(-L, W);
		path.closePath();
		return path;
	}

	private static final GeneralPath STAR_ICON_SHAPE = createStarIconShape();

	private static GeneralPath createStarIconShape() {
		GeneralPath path = new GeneralPath();
		float outerRadius = 0.5f;
		float innerRadius = 0.2f;
		int numPoints = 5;
		// Ten vertices spaced PI/5 apart alternate between outer radius 0.5 and inner radius 0.2,
		// giving five points.
		double angle = Math.PI / numPoints;
		for (int i = 0; i < 2 * numPoints; i++) {
			float r = (i & 1) == 0 ? outerRadius : innerRadius;
			double a = i * angle;
			float x = (float) (r * Math.cos(a));
			float y = (float) (r * Math.sin(a));
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.closePath();
		return path;
	}

	/**
	 * Unlike the invalidate methods, these clear calls drop every cache entry and the remembered
	 * flow-toggle state, so the next paint builds all bitmaps for that family from scratch.
	 */
	public void clearTripLayerBitmapCache() {
		tripZoneCaches.clear();
		tripFlowCaches.clear();
		tripRawCaches.clear();
		lastDrawTripFlowsState.clear();
	}

	public void clearLegLayerBitmapCache() {
		legZoneCaches.clear();
		legFlowCaches.clear();
		legRawCaches.clear();
		lastDrawLegFlowsState.clear();
	}

	public void clearDrtLayerBitmapCache() {
		drtZoneCaches.clear();
		drtFlowCaches.clear();
		drtRawCaches.clear();
		lastDrawDrtFlowsState.clear();
	}

	private static final GeneralPath HOUSE_ICON_SHAPE = createHouseIconShape();

	private static GeneralPath createHouseIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;
		path.moveTo(s, 0);
		path.lineTo(s, -s);
		path.lineTo(-s, -s);
		path.lineTo(-s, 0);
		path.lineTo(0, s);
		path.closePath();
		return path;
	}

	private static final GeneralPath BICYCLE_ICON_SHAPE = createBicycleIconShape();

	private static GeneralPath createBicycleIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;
		float wheelRadius = 0.4f;
		float frameThickness = 0.08f;

		float wheelYPosition = -s * 0.15f;
		Point2D.Float rearWheelHub = new Point2D.Float(-s, wheelYPosition);
		Point2D.Float frontWheelHub = new Point2D.Float(s, wheelYPosition);
		Point2D.Float bottomBracket = new Point2D.Float(-s * 0.1f, -s * 0.1f);
		Point2D.Float seatPostTop = new Point2D.Float(-s * 0.4f, s * 0.8f);
		Point2D.Float headTubeTop = new Point2D.Float(s * 0.6f, s * 0.7f);

		path.append(new Ellipse2D.Float(rearWheelHub.x - wheelRadius, rearWheelHub.y - wheelRadius, wheelRadius * 2, wheelRadius * 2), false);
		path.append(new Ellipse2D.Float(frontWheelHub.x - wheelRadius, frontWheelHub.y - wheelRadius, wheelRadius * 2, wheelRadius * 2), false);

		path.moveTo(rearWheelHub.x, rearWheelHub.y);
		path.lineTo(seatPostTop.x, seatPostTop.y);
		path.lineTo(headTubeTop.x, headTubeTop.y);
		path.lineTo(frontWheelHub.x, frontWheelHub.y);
		path.lineTo(bottomBracket.x, bottomBracket.y);
		path.closePath();

		float seatWidth = s * 0.4f;
		float seatHeight = frameThickness * 1.5f;
		path.append(new Rectangle2D.Float(seatPostTop.x - seatWidth / 2f, seatPostTop.y, seatWidth, seatHeight), false);

		float handleStemHeight = s * 0.3f;
		float handleGripWidth = s * 0.4f;
		path.append(new Rectangle2D.Float(headTubeTop.x - frameThickness / 2f, headTubeTop.y, frameThickness, handleStemHeight), false);
		path.append(new Rectangle2D.Float(headTubeTop.x - handleGripWidth / 2f + frameThickness / 2f, headTubeTop.y + handleStemHeight, handleGripWidth, frameThickness), false);

		return path;
	}

	private static final GeneralPath WALK_ICON_SHAPE = createWalkIconShape();

	private static GeneralPath createWalkIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;

		float soleWidth = s * 0.7f;
		float soleHeight = s * 1.3f;
		float heelDiameter = s * 0.6f;

		float leftCenterX = -s * 0.4f;
		float leftCenterY = s * 0.3f;
		path.append(new Ellipse2D.Float(leftCenterX - soleWidth / 2f, leftCenterY - soleHeight / 2f, soleWidth, soleHeight), false);
		path.append(new Ellipse2D.Float(leftCenterX - heelDiameter / 2f, leftCenterY + soleHeight / 2f - heelDiameter / 1.5f, heelDiameter, heelDiameter), false);

		float rightCenterX = s * 0.4f;
		float rightCenterY = -s * 0.3f;
		path.append(new Ellipse2D.Float(rightCenterX - soleWidth / 2f, rightCenterY - soleHeight / 2f, soleWidth, soleHeight), false);
		path.append(new Ellipse2D.Float(rightCenterX - heelDiameter / 2f, rightCenterY + soleHeight / 2f - heelDiameter / 1.5f, heelDiameter, heelDiameter), false);

		return path;
	}

	private static final GeneralPath CAR_ICON_SHAPE = createCarIconShape();

	private static GeneralPath createCarIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;

		path.moveTo(-s * 1.2f, -s * 0.2f);
		path.lineTo(s * 1.2f, -s * 0.2f);
		path.lineTo(s * 1.1f, -s * 0.8f);
		path.lineTo(s * 0.5f, -s * 0.8f);
		path.lineTo(-s * 0.2f, -s * 1.4f);
		path.lineTo(-s * 0.8f, -s * 1.4f);
		path.lineTo(-s * 1.2f, -s * 0.7f);
		path.closePath();

		path.append(new Ellipse2D.Float(-s, -s * 0.4f, s * 0.8f, s * 0.8f), false);
		path.append(new Ellipse2D.Float(s * 0.4f, -s * 0.4f, s * 0.8f, s * 0.8f), false);
		return path;
	}

	private static final GeneralPath OFFICE_BUILDING_ICON_SHAPE = createOfficeBuildingIconShape();

	private static GeneralPath createOfficeBuildingIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;

		float baseWidth = s * 2.0f;
		float baseHeight = s * 0.2f;
		float baseY = -s * 0.8f;
		path.append(new Rectangle2D.Float(-baseWidth / 2, baseY, baseWidth, baseHeight), false);

		int numColumns = 4;
		float columnWidth = s * 0.3f;
		float columnHeight = s * 1.3f;
		float totalColumnSpan = baseWidth * 0.9f;
		// With span 0.9, four columns of 0.15 leave 0.3 over three gaps, so spacing is 0.1.
		// numColumns must be at least 2, or the gap count is zero.
		float columnSpacing = (totalColumnSpan - (numColumns * columnWidth)) / (numColumns - 1);
		float columnStartY = baseY + baseHeight;
		float firstColumnX = -totalColumnSpan / 2;

		for (int i = 0; i < numColumns; i++) {
			float columnX = firstColumnX + i * (columnWidth + columnSpacing);
			path.append(new Rectangle2D.Float(columnX, columnStartY, columnWidth, columnHeight), false);
		}

		//  Lintel
		float lintelY = columnStartY + columnHeight;
		float lintelHeight = s * 0.25f;
		path.append(new Rectangle2D.Float(-baseWidth / 2, lintelY, baseWidth, lintelHeight), false);

		//  Pediment (triangular roof)
		float roofY = lintelY + lintelHeight;
		float roofHeight = s * 0.5f;
		GeneralPath roof = new GeneralPath();
		roof.moveTo(-baseWidth / 2, roofY);
		roof.lineTo(baseWidth / 2, roofY);
		roof.lineTo(0, roofY + roofHeight);
		roof.closePath();
		path.append(roof, false);

		return path;
	}

	private static final GeneralPath FACTORY_ICON_SHAPE = createFactoryIconShape();

	private static GeneralPath createFactoryIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;

		float buildingWidth = s * 1.4f;
		float buildingHeight = s * 1.2f;
		float buildingX = -s * 1.2f;
		float buildingY = -s * 0.8f;
		path.append(new Rectangle2D.Float(buildingX, buildingY, buildingWidth, buildingHeight), false);

		int teeth = 3;
		// A roof width of 0.7 split into 3 teeth gives 0.2333 per tooth, with each peak at the
		// middle of its tooth.
		float toothWidth = buildingWidth / teeth;
		float roofHeight = s * 0.7f;
		float roofY = buildingY + buildingHeight;
		GeneralPath roof = new GeneralPath();
		roof.moveTo(buildingX, roofY);
		for (int i = 0; i < teeth; i++) {
			roof.lineTo(buildingX + i * toothWidth + toothWidth / 2, roofY + roofHeight); //  Peak
			roof.lineTo(buildingX + (i + 1) * toothWidth, roofY); //  Valley
		}
		roof.closePath();
		path.append(roof, false);

		float stackWidth = s * 0.4f;
		float stackHeight = s * 2.2f;
		float stackX = buildingX + buildingWidth + s * 0.15f;
		float stackY = -s * 0.8f;
		path.append(new Rectangle2D.Float(stackX, stackY, stackWidth, stackHeight), false);

		return path;
	}

	private static final GeneralPath SYMMETRIC_TRIANGLE_ICON_SHAPE = createSymmetricTriangleIconShape();

	private static GeneralPath createSymmetricTriangleIconShape() {
		GeneralPath path = new GeneralPath();
		float s = 0.5f;
		path.moveTo(0, s);
		path.lineTo(-s, -s);
		path.lineTo(s, -s);
		path.closePath();
		return path;
	}

	/**
	 * Fixed tuning values for labels and the grid: spacing is in screen pixels, and the grid is
	 * capped at 600 lines per paint.
	 */
	private static final float LINE_LABEL_SIZE_FACTOR = 10.0f;

	private static final double MIN_GRID_SPACING_PX = 8.0;

	private static final int MAX_GRID_LINES = 600;

	private String gridCrsName;
	private boolean  gridCrsIsGeographic;

	private void markEveryTransitCacheDirty() {
		for (TransitCache cache : transitCaches.values()) {
			cache.forceRedraw = true;
		}
		transitCaches.keySet().removeIf(id -> panel.getTransitLayerById(id) == null);
	}

	public void invalidateTransitLineCache() {
		markEveryTransitCacheDirty();
		panel.repaint();
	}

	public void paintLayers(Graphics2D g2dOriginal) {
		// Label bounds are collected anew on every paint, so overlap checks only see labels placed
		// in this frame.
		screenLabelBounds.clear();
		List<Layer.LayerKey> layerOrder = panel.getLayerOrder();
		boolean noNetworkMessageDrawn = false;
		boolean backgroundPatternDrawn = false;

		// Layers are walked from the end of the order list to the start, so the last entry is
		// painted first and the first entry ends up on top.
		for (int i = layerOrder.size() - 1; i >= 0; i--) {
			Layer.LayerKey layerKey = layerOrder.get(i);
			Layer.LayerType layerType = layerKey.type();
			if (layerType == Layer.LayerType.OSM_BACKGROUND) {
				float opacity = panel.getMapBackground().getTileOpacity();
				if (panel.getDrawOsmBackground() && opacity > 0.0f) {
					// Partial opacity goes through the faded path; full opacity paints the tiles
					// directly on a child context so the caller's transform and clip are not
					// changed.
					if (opacity < 1.0f) {
						paintFadedOsmBackground(g2dOriginal, opacity);
					} else {
						Graphics2D g2dBackground = (Graphics2D) g2dOriginal.create();
						paintOsmBackground(g2dBackground);
						g2dBackground.dispose();
					}
				}
			} else if (layerType != Layer.LayerType.BACKGROUND_COLOR) {
				// The background pattern is painted once, just before the first non-background
				// layer, so it lies above the OSM tiles but below every data layer; if no such
				// layer exists it is painted after the loop instead.
				if (!backgroundPatternDrawn) {
					paintBackgroundPattern(g2dOriginal);
					backgroundPatternDrawn = true;
				}
				// Each layer paints on its own child context, which is disposed right after, so
				// state set by one layer does not leak into the next.
				Graphics2D g2dLayer = (Graphics2D) g2dOriginal.create();
				// Only the first layer that reports drawing the no-network message gets false
				// here; later layers are told the message is already on screen, so it appears at
				// most once per paint.
				boolean messageWasDrawnByThisLayer = paintNetworkLayer(g2dLayer, layerKey, noNetworkMessageDrawn);
				g2dLayer.dispose();
				if (messageWasDrawnByThisLayer) {
					noNetworkMessageDrawn = true;
				}
			}
		}

		if (!backgroundPatternDrawn) {
			paintBackgroundPattern(g2dOriginal);
		}
		paintOverlays(g2dOriginal);
	}

}
