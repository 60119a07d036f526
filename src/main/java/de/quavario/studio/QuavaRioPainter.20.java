package de.quavario.studio;

import de.quavario.analysis.ActivityAnalysisHandler.ActivityDelta;
import de.quavario.analysis.ActivityAnalysisHandler.PersonActivityInfo;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerActivityEvent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;

public class QuavaRioPainter {
	private final QuavaRioPanel panel;

	/**
	 * Render state for one layer's activity cache: the cached image plus the view/time
	 * it was last painted at and the activity set it represents.
	 */
	private static final class ActivityCache {
		BufferedImage image = null;
		double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
		int lastWidth = 0, lastHeight = 0;
		/**
		 * Negative start values make the first frame count as a style change and a reset of the
		 * painted time.
		 */
		double lastSize = -1;
		double lastPaintedTime = -1;
		final Set<PersonActivityInfo> visible = new HashSet<>();
	}

	/**
	 * One render cache per layer id, created on demand and dropped by invalidateActivityCache.
	 */
	private final Map<String, ActivityCache> activityCaches = new HashMap<>();

	private Map<String, BufferedImage> iconSpriteCache = new HashMap<>();
	/**
	 * Keyed by identity, so two equal activity records still get their own cached rule.
	 */
	private Map<PersonActivityInfo, StyleRule> activityStyleCache = new IdentityHashMap<>();
	private RenderInterruption interruption;

	private void paintActivities(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, EventsProcessing eventsManager) {
		if (eventsManager == null || !eventsManager.getDrawActivities() || panel.isAnimationDataLoading() || !eventsManager.isActivityEventsAnalyzed()) {
			return;
		}
		ActivityCache cache = activityCacheFor(eventsManager.getLayerId());
		Set<PersonActivityInfo> cachedVisibleActivities = cache.visible;

		ViewState viewState = panel.getViewState();
		double currentScale = viewState.getScale();
		double currentTime = panel.getCurrentTime();
		double tx = viewState.getTranslateX();
		double ty = viewState.getTranslateY();
		int w = panel.getWidth();
		int h = panel.getHeight();

		// 1. CACHE VALIDATION
		boolean viewChanged = Math.abs(tx - cache.lastViewX) > 1e-9 ||
				Math.abs(ty - cache.lastViewY) > 1e-9 ||
				Math.abs(currentScale - cache.lastViewScale) > 1e-9 ||
				w != cache.lastWidth || h != cache.lastHeight;

		double currentActivitySize = eventsManager.getActivitySize();
		boolean styleChanged = Math.abs(currentActivitySize - cache.lastSize) > 1e-9 || cache.image == null;
		// Moving back in time cannot be undone from a forward delta, so any earlier time forces a
		// full rebuild.
		boolean timeReset = currentTime < cache.lastPaintedTime;

		// While frozen, the existing cache image is kept as it is.
		boolean freezeActivityCache = shouldFreezeCaches() && cache.image != null;

		// A new or resized image starts empty, so the full redraw is forced to fill it.
		if (!freezeActivityCache && (cache.image == null || cache.image.getWidth() != w || cache.image.getHeight() != h)) {
			cache.image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
			viewChanged = true; // Force Full Redraw
		}

		// 2. DETERMINE GRANULARITY
		// FastMode is active ONLY when we are truly zoomed out (Scale < 0.8)
		boolean fastMode = currentScale < 0.8;
		StylerActivityEvent activityStyler = eventsManager.getActivityStyler();

		// 3. PROCESS DELTA
		ActivityDelta delta = eventsManager.getActivityAnalysisHandler().getTimelineDelta(currentTime, false);

		// 4. UPDATE CACHED VISIBLE SET & DECIDE RENDER MODE
		// A full redraw is only needed when the view, the activity size or the time direction
		// changed; otherwise the visible set is updated from the timeline delta.

		Envelope env = getQueryEnvelopeInNativeCRS();
		boolean fullRedrawNeeded = false;

		// Skipped while frozen: the cache keeps its stale bitmap and its stale visible set.
		if (freezeActivityCache) {
			// Stale point cloud on purpose.
		} else if (viewChanged || styleChanged || timeReset) {
			cachedVisibleActivities.clear();
			cachedVisibleActivities.addAll(eventsManager.getActivityAnalysisHandler().getVisibleActivities(env));
			fullRedrawNeeded = true;
		} else {
			// Time changes are incremental: only add/remove the activities
			// that started / ended since the last update.
			for (PersonActivityInfo act : delta.ended()) {
				cachedVisibleActivities.remove(act);
			}
			// Started activities are only added when a query envelope exists; without one the set
			// can only shrink until the next full rebuild.
			if (env != null) {
				for (PersonActivityInfo act : delta.started()) {
					MStudioCoord c = act.coord();
					if (env.contains(c.getX(), c.getY())) {
						cachedVisibleActivities.add(act);
					}
				}
			}
		}

		boolean completed = true;
		// 5. REBUILD THE CACHED ACTIVITY BITMAP (only while not frozen)
		if (!freezeActivityCache) if (fastMode && fullRedrawNeeded) {
			// FAST MODE FULL REDRAW:
			// The visible activities are drawn as pixel squares into a separate target image,
			// which replaces the cache image once the rebuild has completed.

			// Render into a separate copy (live image must remain untouched).
			BufferedImage target = rebuildTarget(cache.image, w, h);
			int[] targetPixels = ((DataBufferInt) target.getRaster().getDataBuffer()).getData();
			// The rebuild loop calls the interruption checkpoint per activity; when it reports the
			// rebuild as not completed, the live cache image is left as it was and the next frame
			// repeats the full redraw.
			completed = rebuild(cache.image, () -> {
				Arrays.fill(targetPixels, 0);
				for (PersonActivityInfo act : cachedVisibleActivities) {
					interruption.checkpoint();
					renderActivityPixel(act, targetPixels, w, h, getDisplayCoord, activityStyler, currentActivitySize);
				}
			});
			// Only a finished target replaces the cache image, so an interrupted rebuild never
			// shows a half-filled bitmap.
			if (completed) cache.image = swapIn(cache.image, target);
		} else if (fastMode) {
			// FAST MODE INCREMENTAL:
			// Just add the new pixels without clearing the image, as long as no activity ended.

			int[] pixels = ((DataBufferInt) cache.image.getRaster().getDataBuffer()).getData();

			// While activities have just ended, only adding the new ones would leave their
			// pixels behind, so in that frame the whole set is painted again.
			int imgWidth = cache.image.getWidth();
			int imgHeight = cache.image.getHeight();
			if (delta.ended().isEmpty()) {
				for (PersonActivityInfo act : delta.started()) {
					// Only activities that passed the envelope check are drawn, so started
					// activities outside the view stay off the bitmap.
					if (cachedVisibleActivities.contains(act)) {
						renderActivityPixel(act, pixels, imgWidth, imgHeight, getDisplayCoord, activityStyler, currentActivitySize);
					}
				}
			}
			// When any activity ended, the started ones are not drawn on their own; the whole
			// visible set, which already contains them, is repainted instead.
			if (!delta.ended().isEmpty()) {
				// Just clear the image and redraw all visible activities.
				Arrays.fill(pixels, 0);
				for (PersonActivityInfo act : cachedVisibleActivities) {
					renderActivityPixel(act, pixels, imgWidth, imgHeight, getDisplayCoord, activityStyler, currentActivitySize);
				}
			}
		} else if (fullRedrawNeeded) {
			// High zoom full redraw into a separate target image
			BufferedImage target = rebuildTarget(cache.image, w, h);
			Graphics2D g2dCache = target.createGraphics();
			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2dCache.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// The Clear composite empties the target, including alpha, before SrcOver drawing
			// resumes.
			g2dCache.setComposite(AlphaComposite.Clear);
			g2dCache.fillRect(0, 0, w, h);
			g2dCache.setComposite(AlphaComposite.SrcOver);
			completed = rebuild(cache.image, () -> {
				for (PersonActivityInfo act : cachedVisibleActivities) {
					interruption.checkpoint();
					drawActivityToCache(g2dCache, act, getDisplayCoord, activityStyler, currentActivitySize, false);
				}
			});
			g2dCache.dispose();
			if (completed) cache.image = swapIn(cache.image, target);
		} else {
			// High zoom incremental update
			Graphics2D g2dCache = cache.image.createGraphics();
			g2dCache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2dCache.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2dCache.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if (!delta.ended().isEmpty()) {
				// An activity has just ENDED, so its dot may still be in the cache. Erasing
				// only a bounding box would cut through neighbouring dots, so the whole image
				// is cleared and the visible set is drawn again.
				g2dCache.setComposite(AlphaComposite.Clear);
				g2dCache.fillRect(0, 0, w, h);
				g2dCache.setComposite(AlphaComposite.SrcOver);
				for (PersonActivityInfo act : cachedVisibleActivities) {
					drawActivityToCache(g2dCache, act, getDisplayCoord, activityStyler, currentActivitySize, false);
				}
			} else {
				for (PersonActivityInfo act : delta.started()) {
					if (cachedVisibleActivities.contains(act)) {
						drawActivityToCache(g2dCache, act, getDisplayCoord, activityStyler, currentActivitySize, false);
					}
				}
			}
			g2dCache.dispose();
		}

		// Only a COMPLETED full rebuild may advance these; an unfinished rebuild is
		// simply repeated the following frame.
		if (fullRedrawNeeded && completed) {
			cache.lastViewX = tx;
			cache.lastViewY = ty;
			cache.lastViewScale = currentScale;
			cache.lastWidth = w;
			cache.lastHeight = h;
			cache.lastSize = currentActivitySize;
		}
		// Remembered so that the next frame can detect a time reset.
		if (completed) cache.lastPaintedTime = currentTime;

		// 6. DRAW SELECTED HIGHLIGHTS
		SelectionModel selectionModel = panel.getSelectionModel();
		Set<PersonActivityInfo> selectedActivities = selectionModel.getSelectedActivitiesFromEvents(eventsManager.getLayerId());
		if (!selectedActivities.isEmpty()) {
			g2d.setColor(Color.YELLOW);
			for (PersonActivityInfo activity : selectedActivities) {
				StyleRule rule = activityStyleCache.get(activity);
				if (rule == null) {
					rule = activityStyler.getRuleForActivity(activity);
					activityStyleCache.put(activity, rule);
				}
				// Calculate highlight size
				Double ruleWidth = rule.getWidth();
				// A missing or non-positive rule width counts as 1.
				double widthNotNull = (ruleWidth != null) ? ruleWidth : 1.0;
				float relativeScale = (float) ((widthNotNull > 0) ? widthNotNull : 1.0);
				// The highlight is never smaller than 3 pixels or 1.5 times the fast-mode square.
				double worldSize = currentActivitySize * relativeScale;
				double screenSize = worldSize * currentScale;
				// The lower bound is 3 pixels, or 1.5 times the fast-mode square of 0.6 times the
				// scaled size; for example size 10 at scale 0.5 gives 5 pixels on screen, raised
				// to 9, so the world size is 18.
				double minScreenSize = Math.max(screenSize,  Math.max(3.0, currentActivitySize * relativeScale * 0.6 * 1.5));
				double highlightSize = minScreenSize / currentScale;

				MStudioCoord displayCoord = getDisplayCoord.apply(activity.coord());
				if (displayCoord == null) {
					continue; // activity coordinate has no display coordinate
				}

				g2d.fill(new Ellipse2D.Double(
						displayCoord.getX() - highlightSize / 2.0,
						displayCoord.getY() - highlightSize / 2.0,
						highlightSize, highlightSize));
			}
		}

		// 7. PAINT CACHE IMAGE
		// Draw immediately without clip

	AffineTransform imageToWorld = new AffineTransform();
	// The image was painted in screen pixels for the stored view, so it is mapped back to world
	// units with Y flipped and centred on the stored translation; for example scale 2 makes each
	// image pixel half a world unit.
	imageToWorld.translate(cache.lastViewX, cache.lastViewY);
	double pixelToWorldScale = 1.0 / cache.lastViewScale;
	imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
	imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);

	AffineTransform originalTransform = g2d.getTransform();
	// A failed image draw is printed and skipped; the finally block restores the caller's
	// transform either way.
	try {
		g2d.drawImage(cache.image, imageToWorld, null);
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		g2d.setTransform(originalTransform);
	}

	// Also draw labels when zoomed in, on top of the cached image
	if (!fastMode) {
		for (PersonActivityInfo act : cachedVisibleActivities) {
			StyleRule rule = activityStyleCache.get(act);
			if (rule == null) {
				rule = activityStyler.getRuleForActivity(act);
				activityStyleCache.put(act, rule);
			}
			if (Boolean.TRUE.equals(rule.getShowLabel())) {
				MStudioCoord displayCoord = getDisplayCoord.apply(act.coord());
				if (displayCoord == null) {
					continue;
				}
				Double ruleWidth = rule.getWidth();
				double widthNotNull = (ruleWidth != null) ? ruleWidth : 1.0;
				float size = (float) (currentActivitySize * widthNotNull);
				Point2D.Double center = new Point2D.Double(displayCoord.getX(), displayCoord.getY());
				drawLabel(g2d, rule, act, center, 0.0, size);
			}
			// Flush labels

			flushLabels();
		}
	}

	// 8. DRAW ANIMATIONS (opt-in)
	if (eventsManager.getActivityAnimationScale() > 0.01) {
		drawActivityAnimations(g2d, cachedVisibleActivities, getDisplayCoord, activityStyler, currentActivitySize, fastMode, eventsManager.getActivityAnimationScale());
	}
}

/**
 * Draws an enlarged shape, shrinking back to its normal size, for each activity that
 * started or ended less than the animation duration ago.
 */
private void drawActivityAnimations(Graphics2D g2d, Collection<PersonActivityInfo> visibleActs, Function<MStudioCoord, MStudioCoord> getDisplayCoord, StylerActivityEvent styler, double baseSize, boolean fastMode, double animScale) {
	double currentTime = panel.getCurrentTime();
	double duration = 900.0;
	double viewScale = panel.getViewState().getScale();

	Composite originalComposite = g2d.getComposite();
	Object originalInterpolation = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
	g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));

	Color lastColor = null;
	AffineTransform originalTransform = g2d.getTransform();

	for (PersonActivityInfo act : visibleActs) {
		Double animProgress = null;
		// An activity still within 900 time units of its start animates from its start; otherwise
		// one with a finite end animates from its end. Progress runs from 0 to just below 1, so
		// the extra size shrinks from animScale times the rule width towards 0.
		double timeSinceStart = currentTime - act.startTime();
		if (timeSinceStart >= 0.0 && timeSinceStart < duration) {
			animProgress = timeSinceStart / duration;
		} else if (act.endTime() != Double.POSITIVE_INFINITY) {
			double timeSinceEnd = currentTime - act.endTime();
			if (timeSinceEnd >= 0.0 && timeSinceEnd < duration) {
				animProgress = timeSinceEnd / duration;
			}
		}
		if (animProgress != null) {
			StyleRule rule = activityStyleCache.get(act);
			if (rule == null) {
				rule = styler.getRuleForActivity(act);
				activityStyleCache.put(act, rule);
			}

			MStudioCoord displayCoord = getDisplayCoord.apply(act.coord());
			if (displayCoord == null) {
				continue;
			}

			// Animated size: static size plus a bonus that shrinks as the animation progresses.
			Double widthFromRule = rule.getWidth();
			double widthNotNull = (widthFromRule != null) ? widthFromRule : 1.0;
			float ruleWidth = (float) (widthNotNull > 0 ? widthNotNull : 1.0);
			float staticSize = (float) (baseSize * ruleWidth);
			float animExtraSize = (float) (animScale * ruleWidth * (1.0 - animProgress));
			float animatedSize = staticSize + animExtraSize;

			if (fastMode) {
				// FAST MODE: Draw simple Square
				if (rule.getColor() != lastColor) {
					g2d.setColor(rule.getColor());
					lastColor = rule.getColor();
				}

				// Size in world coords
				int d = (int) animatedSize;
				// The fast-mode square is never smaller than 2 units.
				if (d < 2) {
					d = 2;
				}

				// Draw centered square
				int x = (int) (displayCoord.getX() - d / 2);
				int y = (int) (displayCoord.getY() - d / 2);
				g2d.fillRect(x, y, d, d);
			} else {
				// NORMAL MODE: Draw Shape Icon

				// Anmerkung: g2d hat bereits die World-To-Screen Transformation (Pan/Zoom).
				// Wir uebersetzen und skalieren relativ zum Parent Transform.

				// Skalierungsgroesse berechnen
				double screenPixelSize = animatedSize * viewScale;

				// Texturgroesse: Rasterisierte Icons werden gecached, in 16-px-Stufen von 16 bis 512.
				int requestPx = (int) (Math.ceil(screenPixelSize / 16.0) * 16.0);
				if (requestPx < 16) requestPx = 16;
				if (requestPx > 512) requestPx = 512;

				// Draw icon via cache
				BufferedImage sprite = getCachedIcon(rule, requestPx);

				// Manuelle Transformation
				if (sprite != null) {
					// Translate to object center (world)
					g2d.translate(displayCoord.getX(), displayCoord.getY());

					// Apply scaling: go from Sprite-Pixel-Space to World-Unit-Space, with Y flipped.
					double scaleX = (double) animatedSize / sprite.getWidth();
					double scaleY = (double) animatedSize / sprite.getHeight();
					// The negative Y scale undoes the world's upward Y so the sprite appears
					// upright; the transform is restored after each item so the scales do not add
					// up.
					g2d.scale(scaleX, -scaleY);

					// Zentriere Bild (in Sprite-Pixeln)
					int halfW = sprite.getWidth() / 2;
					int halfH = sprite.getHeight() / 2;

					g2d.drawImage(sprite, -halfW, -halfH, null);

					// Reset for next item
					g2d.setTransform(originalTransform);
				}
			}
		}
	}

	g2d.setComposite(originalComposite);
	// The interpolation hint is restored only when the graphics had one set before.
	if (originalInterpolation != null) {
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, originalInterpolation);
	}
}

private void renderActivityPixel(PersonActivityInfo activity, int[] pixels, int width, int height, Function<MStudioCoord, MStudioCoord> getDisplayCoord, StylerActivityEvent styler, double baseSize) {
	MStudioCoord display = getDisplayCoord.apply(activity.coord());
	if (display == null) return;

	ViewState vs = panel.getViewState();
	Point2D screenP = vs.worldToScreen(display.getX(), display.getY());

	int center_x = (int) screenP.getX();
	int center_y = (int) screenP.getY();

	StyleRule rule = activityStyleCache.get(activity);
	if (rule == null) {
		rule = styler.getRuleForActivity(activity);
		activityStyleCache.put(activity, rule);
	}

	if (Boolean.FALSE.equals(rule.getVisible())) return;
	// Square size from the style rule width, scaled by the base size.
	Double widthFromRule = rule.getWidth();
	double widthNotNull = (widthFromRule != null) ? widthFromRule : 1.0;
	double relativeScale = widthNotNull > 0 ? widthNotNull : 1.0;
	// The fast-mode square is 0.6 times the scaled activity size, truncated to whole pixels; for
	// example size 10 with rule width 1.5 gives (int) 9.0 = 9 pixels, and a size of 0 or 1 draws
	// nothing because the bounds check below finds an empty range.
	int size = (int) (baseSize * relativeScale * 0.6);

	int half = size / 2;
	int startX = center_x - half;
	int startY = center_y - half;
	int endX = startX + size;
	int endY = startY + size;

	// Simple bounds clipping
	if (startX < 0) startX = 0;
	if (startY < 0) startY = 0;
	if (endX > width) endX = width;
	if (endY > height) endY = height;

	// Skip if off-screen
	if (startX >= endX || startY >= endY) return;

	int srcColor = rule.getColor().getRGB();
	int alpha = (srcColor >> 24) & 0xFF;

	// A fully transparent colour would leave every pixel unchanged, so it returns before touching
	// the buffer.
	if (alpha == 0) return;

	// Optimization: If Alpha is 255 (Opaque), just fill the buffer directly.
	if (alpha == 255) {
		for (int y = startY; y < endY; y++) {
			int rowOffset = y * width;
			Arrays.fill(pixels, rowOffset + startX, rowOffset + endX, srcColor);
		}
		return;
	}

	// Alpha Blending Mode (Standard Mode) - Slower (w[D]*D + w[S]*S)
	// Done with raw bitwise operations instead of Color/AlphaComposite

	int rS = (srcColor >> 16) & 0xFF;
	int gS = (srcColor >> 8) & 0xFF;
	int bS = srcColor & 0xFF;
	int invAlpha = 255 - alpha;

	for (int y = startY; y < endY; y++) {
		int rowOffset = y * width;
		for (int x = startX; x < endX; x++) {
			int idx = rowOffset + x;
			int dstColor = pixels[idx];

			int aD = (dstColor >> 24) & 0xFF;
			int rD = (dstColor >> 16) & 0xFF;
			int gD = (dstColor >> 8) & 0xFF;
			int bD = dstColor & 0xFF;

			// Standard Alpha Blending
			// Out = Src * Alpha + Dst * (1 - Alpha)

			int a = alpha + ((aD * invAlpha) >> 8);
			int r = (rS * alpha + rD * invAlpha) >> 8;
			int g = (gS * alpha + gD * invAlpha) >> 8;
			int b = (bS * alpha + bD * invAlpha) >> 8;

			pixels[idx] = (a << 24) | (r << 16) | (g << 8) | b;
		}
	}
}

/**
 * The per-layer image caches, sprites and style rules are all dropped together, so changed style
 * rules are picked up on the next paint.
 */
public void invalidateActivityCache() {
	activityCaches.clear();
	iconSpriteCache.clear();
	activityStyleCache.clear();
}

/**
 * Drops the activity image caches, the shape sprite cache and the style cache.
 */
public void invalidateEventsCaches() {
	invalidateActivityCache();
}

private BufferedImage getCachedIcon(StyleRule rule, int sizePx) {
	// Include Color RGB in key to ensure different colors of same shape type get different sprites
	String key = rule.getShape().name() + "_" + rule.getColor().getRGB() + "_" + sizePx;

	BufferedImage sprite = iconSpriteCache.get(key);
	if (sprite == null) {
		// Sprite creation, rendered at twice the requested size

		double resolutionFactor = 2.0;
		// The canvas holds the shape at twice the requested size with 4 pixels of margin; for
		// example 48 requested gives a 100 by 100 image.
		int canvasSize = (int) (sizePx * resolutionFactor) + 4;

		sprite = new BufferedImage(canvasSize, canvasSize, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sprite.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		g.setColor(rule.getColor());
		g.translate(canvasSize / 2.0, canvasSize / 2.0);

		// The shape is drawn around the canvas centre with Y flipped, matching the flip applied
		// when the sprite is drawn back into world units.
		g.scale(resolutionFactor, -resolutionFactor);

		drawShape(g, rule, sizePx);

		g.dispose();
		iconSpriteCache.put(key, sprite);
	}
	return sprite;
}

}
