package de.quavario.studio;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.transit.TransitManager;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;

/**
 * Paints the OSM background (optionally faded) and draws transit lines through a cached,
 * incrementally rebuilt image.
 */
public class QuavaRioPainter {

	private final QuavaRioPanel panel;

	// Per-layer cache of the rendered transit lines and the view state it was drawn for.
	private static final class TransitCache {
		BufferedImage image = null;
		double snapshotCx = 0.0;
		double snapshotCy = 0.0;
		double snapshotScale = 0.0;
		double snapshotDevScale = 1.0;
		int snapshotPanelWidth = 0;
		int snapshotPanelHeight = 0;
		int lastSelectionHash = 0;
		boolean forceRedraw = false;
		double lastLineWidth = -1.0;
		LayerDrawList drawList = null;
		final SizeStep sizeStep = new SizeStep();
	}

	private RenderInterruption interruption;

	private BufferedImage fadedTilesBuffer;
	private void paintFadedOsmBackground(Graphics2D g2dOriginal, float opacity) {
		int w = panel.getWidth();
		int h = panel.getHeight();
		if (w <= 0 || h <= 0) return;
		AffineTransform device = g2dOriginal.getTransform();
		// A device scale below 1 is treated as 1, so the buffer is never smaller than the panel.
		double sx = Math.max(1.0, Math.abs(device.getScaleX()));
		double sy = Math.max(1.0, Math.abs(device.getScaleY()));
		int bw = (int) Math.ceil(w * sx);
		int bh = (int) Math.ceil(h * sy);
		if (fadedTilesBuffer == null || fadedTilesBuffer.getWidth() != bw
				|| fadedTilesBuffer.getHeight() != bh) {
			fadedTilesBuffer = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
		}
		Graphics2D buffer = fadedTilesBuffer.createGraphics();
		try {
			// The reused buffer is cleared to transparent first, otherwise tiles from the previous
			// frame would show through missing tiles.
			buffer.setComposite(AlphaComposite.Clear);
			buffer.fillRect(0, 0, bw, bh);
			buffer.setComposite(AlphaComposite.SrcOver);
			buffer.setRenderingHints(g2dOriginal.getRenderingHints());
			buffer.scale(sx, sy);
			paintOsmBackground(buffer);
		} finally {
			buffer.dispose();
		}
		// A copy of the graphics keeps the opacity composite from affecting what the caller paints
		// afterwards.
		Graphics2D g = (Graphics2D) g2dOriginal.create();
		try {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			// Screen-space blit so opacity is applied once to the composed tiles.
			g.drawImage(fadedTilesBuffer, 0, 0, w, h, null);
		} finally {
			g.dispose();
		}
	}

	public void paintOsmBackground(Graphics2D g2d) {
		ViewState viewState = panel.getViewState();
		OsmTileFetcher tileFetcher = panel.getOsmTileFetcher(); // Get from panel

		// --- Zoom level calculation for Web Mercator (EPSG:3857) ---
		double earthCircumference = 40075016.68557849;

		// Use round to select closest zoom level, not floor
		double zoomFloat = Math.log( (earthCircumference / 256.0) * viewState.getScale() ) / Math.log(2);
		// Example: a scale of about 0.0001 pixels per metre gives log2(15.65) ≈ 3.97, which rounds
		// to zoom 4.
		int osmZoom = (int) Math.round(zoomFloat);
		// Zoom 0 is never requested; the floor of 1 also keeps the parent fallback loop from going
		// below zoom 1.
		osmZoom = Math.max(1, Math.min(19, osmZoom)); // Clamp to typical OSM range

		// --- World bounds of current view ---
		Point2D topLeftScreen = new Point2D.Double(0, 0);
		Point2D bottomRightScreen = new Point2D.Double(panel.getWidth(), panel.getHeight());
		Point2D topLeftWorldOsm = viewState.screenToWorld(topLeftScreen);
		Point2D bottomRightWorldOsm = viewState.screenToWorld(bottomRightScreen);
		// --- Tile range calculation ---
		int minTileX = OsmTileFetcher.worldToTileX(topLeftWorldOsm.getX(), osmZoom);
		int maxTileX = OsmTileFetcher.worldToTileX(bottomRightWorldOsm.getX(), osmZoom);

		// World Y is "up", tile Y is "down", so the range may come out reversed.
		int minTileY = OsmTileFetcher.worldToTileY(topLeftWorldOsm.getY(), osmZoom);
		int maxTileY = OsmTileFetcher.worldToTileY(bottomRightWorldOsm.getY(), osmZoom);

		// Ensure min <= max for loops
		if (minTileX > maxTileX) {
			int temp = minTileX;
			minTileX = maxTileX;
			maxTileX = temp;
		}
		if (minTileY > maxTileY) {
			int temp = minTileY;
			minTileY = maxTileY;
			maxTileY = temp;
		}

		// --- Render tiles ---
		for (int tx = minTileX; tx <= maxTileX; tx++) {
			for (int ty = minTileY; ty <= maxTileY; ty++) {
				// May be null while the tile is not available yet
				BufferedImage tileImage = tileFetcher.getTile(osmZoom, tx, ty);

				// Tile world coordinates (top-left of the tile)
				double tileWorldX = OsmTileFetcher.tileToWorldX(tx, osmZoom);
				double tileWorldY_TopLeft = OsmTileFetcher.tileToWorldY(ty, osmZoom);

				// Get screen coordinates of the tile's top-left corner
				Point2D tileScreenPos = viewState.worldToScreen(tileWorldX, tileWorldY_TopLeft);

				// Edge length of one tile in world units at this zoom level
				double tileWorldDimensionPerZoom = earthCircumference / Math.pow(2.0, osmZoom);

				// The size of this tile in screen pixels at the current view scale
				double tileScreenSize = tileWorldDimensionPerZoom * viewState.getScale();

				// Use round for position and ceil for bottom/right edges, then subtract to find width/height.
				int dx1 = (int) Math.round(tileScreenPos.getX());
				int dy1 = (int) Math.round(tileScreenPos.getY());
				// The right and bottom edges are rounded up from the rounded start, so
				// neighbouring tiles overlap rather than leave seams.
				int dx2 = (int) Math.ceil(dx1 + tileScreenSize);
				int dy2 = (int) Math.ceil(dy1 + tileScreenSize);

				if (tileImage == null) {
					// Fallback: Try to draw parent tile (zoom-N) as background
					for (int zOffset = 1; zOffset < 5; zOffset++) { // Try up to 4 levels up
						int parentZoom = osmZoom - zOffset;
						if (parentZoom < 1) break;

						// Example: a zoom 12 tile at x=2051 with zOffset 2 uses parent x=512 and
						// sub-tile column 3, a 64 px slice at source x=192.
						int zoomDivisor = 1 << zOffset; // 2^zOffset
						// Division and modulo assume non-negative tile indices; a negative index
						// would give a wrong parent and sub-tile.
						int parentTx = tx / zoomDivisor;
						int parentTy = ty / zoomDivisor;
						
						// Only the cache is checked for parents, so the fallback never starts
						// extra downloads for coarser zoom levels.
						BufferedImage parentTile = tileFetcher.getTileFromCacheOnly(parentZoom, parentTx, parentTy);
						if (parentTile != null) {
							// Calculate source sub-image
							int subTileSize = 256 / zoomDivisor;
							int subTileX = tx % zoomDivisor;
							int subTileY = ty % zoomDivisor;
							
							int sx1 = subTileX * subTileSize;
							int sy1 = subTileY * subTileSize;
							int sx2 = sx1 + subTileSize;
							int sy2 = sy1 + subTileSize;
							
							g2d.drawImage(parentTile, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
							break; // Found parent, stop searching
						}
					}
				} else {
					// Draw the tile image, scaling to fit the calculated screen bounds
					g2d.drawImage(tileImage, dx1, dy1, dx2 - dx1, dy2 - dy1, null);
				}
			}
		}
	}

	private void paintTransitLines(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
								   TransitManager transitLayer)
	{
		// A layer is skipped when it is missing, hidden, or has no loaded schedule; its cache is
		// still looked up, and created, before the schedule check.
		if (transitLayer == null || transitLayer.getDrawTransitLines() == false) return;

		TransitCache cache = transitCacheFor(transitLayer.getLayerId());
		TransitManager transitManager = transitLayer;
		if (!transitManager.isTransitScheduleLoaded()) return;

		ViewState viewState = panel.getViewState();

		double currentCx = viewState.getTranslateX();
		double currentCy = viewState.getTranslateY();
		double currentScale = viewState.getScale();
		int w = panel.getWidth();
		int h = panel.getHeight();

		// 1. Detect User Transform (Device Scale)
		double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
		// Calculate raw ratio
		double rawDevScale = currentTxScaleX / currentScale;
		// Snap to 0.01 precision to handle floating point noise
		double currentDevScale = Math.round(rawDevScale * 100.0) / 100.0;
		// A ratio below 1 or NaN (zero scale gives 0/0) falls back to 1, so buffer sizes never
		// shrink below the panel in device pixels.
		if (currentDevScale < 1.0 || Double.isNaN(currentDevScale)) {
			currentDevScale = 1.0;
		}

		// 2. Detect State Changes (Selection is the main look-only trigger)
		SelectionModel selModel = panel.getSelectionModel();
		// The hash covers everything that changes how lines look, not only the selection; a change
		// in any item forces a direct redraw.
		int currentSelectionHash = Objects.hash(
				selModel.getSelectedTransitLines(),
				selModel.getSelectedTransitRoutes(),
				panel.linkOffsetFor(transitLayer), // Visual state includes offsets
				panel.getCurrentMode(), // Mode affects highlighting logic
				panel.getActiveSnappedRoute() // Highlighting route is visual
		);

		// If only selection/state changed, FAST PATH: Draw directly to screen
		// instead of rebuilding the off-screen buffer.
		boolean selectionChanged = currentSelectionHash != cache.lastSelectionHash;
		// Selection or forced changes skip the buffer entirely and draw straight to the screen;
		// the image is dropped so the next plain repaint rebuilds it in the new state.
		boolean needsFullRedraw = selectionChanged || cache.forceRedraw;

		if (needsFullRedraw) {
			Envelope screenEnv = getQueryEnvelopeInNativeCRS();
			if (screenEnv != null) {
				// Add small padding to prevent clipping artifacts at the edges
				double buffer = (screenEnv.getMaxX() - screenEnv.getMinX()) * 0.05;
				Envelope drawEnv = new Envelope(
						screenEnv.getMinX() - buffer, screenEnv.getMaxX() + buffer,
						screenEnv.getMinY() - buffer, screenEnv.getMaxY() + buffer
				);
				LayerDrawList direct = new LayerDrawList();
				drawTransitLinesToGraphics(g2d, getDisplayCoord, currentScale, drawEnv, transitManager, direct);
				// Immediate draw onto the screen graphics
				direct.drawOnto(g2d, (float) transitManager.getLineWidth(), this::drawShape);
				flushLabels();
			}
			cache.lastSelectionHash = currentSelectionHash;
			cache.forceRedraw = false;
			// Invalidate buffer cache so the correct state is rendered when interaction stops
			cache.image = null;
			return;
		}

		// 3. Check Buffer Validity (Translation, Pan, Scale)
		// Buffer: 500px padding on each side
		double paddingThreshold = 450.0;
		// Drift is the pan since the snapshot in screen pixels; past 450 px the 500 px padding on
		// that side no longer covers the view and the buffer must be rebuilt.
		double distMovedX = Math.abs((currentCx - cache.snapshotCx) * currentScale);
		double distMovedY = Math.abs((currentCy - cache.snapshotCy) * currentScale);
		double scaleRatio = (cache.snapshotScale > 0) ? (currentScale / cache.snapshotScale) : 1.0;

		// Total buffer size in device pixels with fixed padding
		int totalBufferW = (int) Math.ceil((w + 1000) * currentDevScale);
		int totalBufferH = (int) Math.ceil((h + 1000) * currentDevScale);

		double lineWidth = transitManager.getLineWidth();

		// Case A: Pan/Scale triggers complete rebuild (too much drift or zoom)
		boolean contentChanged =
				cache.image == null ||
						!(scaleRatio > 0.5 && scaleRatio < 2.0) ||
						scaleDiffers(cache.snapshotScale, currentScale) ||
						!(distMovedX < paddingThreshold) ||
						!(distMovedY < paddingThreshold) ||
						w != cache.snapshotPanelWidth ||
						h != cache.snapshotPanelHeight ||
						cache.image.getWidth() != totalBufferW ||
						cache.image.getHeight() != totalBufferH ||
						cache.drawList == null ||
						cache.drawList.cannotReplay();

		// Case B: line width changed without a content change
		boolean shouldRebuild = contentChanged || lineWidth != cache.lastLineWidth;
		// While caches are frozen an existing image is reused even if stale, so only the first
		// image is ever built in that state.
		if (shouldFreezeCaches() && cache.image != null) {
			shouldRebuild = false;
		}

		// A pure line width change keeps the old center so the new image aligns with the old one.
		double bufferCx = contentChanged ? currentCx : cache.snapshotCx;
		double bufferCy = contentChanged ? currentCy : cache.snapshotCy;

		// Size-tracking: when only the line width changed, let the size step swap in a
		// re-rastered image from the background instead of rebuilding here.
		if (shouldRebuild && !contentChanged && sizeStepInBackground(cache.sizeStep,
				cache.drawList, (float) lineWidth, totalBufferW, totalBufferH,
				bufferTransform(currentDevScale, totalBufferW, totalBufferH,
						currentScale, bufferCx, bufferCy),
				(shapes, unit, image) -> {
					// The swap is refused if the draw list or image size changed while the
					// background raster ran, so a result for an outdated buffer is never
					// installed.
					if (cache.drawList != shapes || cache.image == null
							|| cache.image.getWidth() != image.getWidth()
							|| cache.image.getHeight() != image.getHeight()) {
						return false;
					}
					cache.image = swapIn(cache.image, image);
					cache.lastLineWidth = lineWidth;
					return true;
				})) {
			shouldRebuild = false;
		}

		if (shouldRebuild) {
			// --- RE-RENDER IMAGE ---
			BufferedImage target = rebuildTarget(cache.image, totalBufferW, totalBufferH);
			Graphics2D g2dCache = target.createGraphics();

			// Clear/Setup
			g2dCache.setComposite(AlphaComposite.Clear);
			g2dCache.fillRect(0, 0, totalBufferW, totalBufferH);
			g2dCache.setComposite(AlphaComposite.SrcOver);
			// Quality hints
			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			// World coords -> Buffer Pixels
			AffineTransform bufferTx = bufferTransform(currentDevScale, totalBufferW,
					totalBufferH, currentScale, bufferCx, bufferCy);

			final BufferedImage targetImage = target;
			LayerDrawList[] recorded = { cache.drawList };
			// rebuild may stop the raster at an interruption checkpoint; only a completed run
			// replaces the image and snapshot, so the screen keeps showing the last full image.
			boolean completed = rebuild(cache.image, () -> {
				// Apply transform
				g2dCache.setTransform(bufferTx);
				// Without a content change the recorded geometry is rastered again and the query
				// and recording steps are skipped.
				if (!contentChanged) {
					// Geometry is the recorded one already: raster it at the new line width.
					recorded[0].raster(targetImage, bufferTx, (float) lineWidth,
							interruption::checkpoint, this::drawShape);
					return;
				}
				// Padding: 500 device pixels converted to world units
				double worldPadding = 500.0 / currentScale;

				Envelope screenEnv = getQueryEnvelopeInNativeCRS(); // Get screen envelope in World CRS
				Envelope bufferEnv;

				if (screenEnv != null) {
					bufferEnv = new Envelope(
							screenEnv.getMinX() - worldPadding, screenEnv.getMaxX() + worldPadding,
							screenEnv.getMinY() - worldPadding, screenEnv.getMaxY() + worldPadding
					);
				} else {
					// With no screen envelope the query is unbounded, so every line is recorded.
					bufferEnv = new Envelope(-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE);
				}

				// Record the shapes, then rasterise them at the buffer scale.
				recorded[0] = new LayerDrawList();
				drawTransitLinesToGraphics(
						g2dCache, getDisplayCoord, currentScale,
						bufferEnv, transitManager, recorded[0]);
				recorded[0].raster(targetImage, bufferTx, (float) lineWidth,
						interruption::checkpoint, this::drawShape);
				flushLabels();
			});
			g2dCache.dispose();

			if (completed) { // An incomplete rebuild keeps the old image
				// Update State
				cache.image = swapIn(cache.image, target);
				cache.drawList = recorded[0];
				cache.snapshotCx = bufferCx;
				cache.snapshotCy = bufferCy;
				cache.snapshotScale = currentScale;
				cache.snapshotDevScale = currentDevScale;
				cache.snapshotPanelWidth = w;
				cache.snapshotPanelHeight = h;
				cache.lastLineWidth = lineWidth;
			}
		}

		// 4. Draw Image (always, using the last valid snapshot): map buffer pixels back to world
		// coordinates, centered on the snapshot center with the Y axis flipped.
		AffineTransform imageToWorld = new AffineTransform();
		imageToWorld.translate(cache.snapshotCx, cache.snapshotCy);
		// Example: snapshot scale 0.01 at device scale 2 maps one buffer pixel to 50 world units;
		// the negative Y factor undoes the downward screen Y axis.
		double pixelToWorldScale = 1.0 / (cache.snapshotScale * cache.snapshotDevScale);
		imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
		// Shifting by half the image size puts the buffer center on the snapshot center, matching
		// the centered layout used when the buffer was drawn.
		imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);
		g2d.drawImage(cache.image, imageToWorld, null);
	}

}
