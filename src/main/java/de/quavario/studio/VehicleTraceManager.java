package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.transit.TransitManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Records recent vehicle positions and draws fading trails through a cached,
 * incrementally updated image buffer.
 */
public class VehicleTraceManager {

	// ____________________________________________________________________________________________||
	private static final class TracePoint {
		final double time;
		final double rawX;
		final double rawY;
		final Id<Link> linkId; // needed for link offset application

		TracePoint(double time, double rawX, double rawY, Id<Link> linkId) {
			this.time = time;
			this.rawX = rawX;
			this.rawY = rawY;
			this.linkId = linkId;
		}
	}

	// Daten: Aktuelle Trails im Speicher
	private final Map<Id<Vehicle>, Deque<TracePoint>> traces = new HashMap<>();

	// Setup: Länge und Breite der Spuren
	private double traceDurationSeconds = 0.0; // 0s = off
	private int traceAlpha = 130;
	private double traceWidth = 120.0;
	// Used to detect a time reset (simulation time running backwards)
	private double lastRecordedTime = -1.0;
	// Minimum distance (m) between two recorded samples of a vehicle.
	private static final double MIN_SAMPLE_DISTANCE = 1.0;
	// Max plausible vehicle speed used to validate samples (m/s). Prevents far-apart jumps being recorded.
	private static final double MAX_PLAUSIBLE_SPEED = 80.0;

	// 1. Puffer: Hält die kompletten Trails als Bild vor.
	private BufferedImage cachedTraceImage = null;

	// 2. Transformation, mit der der Puffer zuletzt gezeichnet wurde.
	private AffineTransform lastBufferTx = null;

	// 3. Ansicht-Speicher (Wann müssen wir reagieren?)
	private double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
	private double lastDevScale = 1.0;
	private int lastW = 0, lastH = 0;

	// 4. INKREMENTELL UPDATE: Merkt sich, bei welcher Simulationssekunde wir dem
	// Puffer zuletzt Farbe hinzugefügt haben. (-1 bedeutet: Puffer bei Null
	// anfangen)
	private double lastDrawnTime = -1.0;
	/**
	 * Link offset the trails were last recorded with; a change forces a full rebuild so old
	 * segments are redrawn at the new lateral shift.
	 */
	private double lastOffset = 0.0;
	/**
	 * Set by any setting change that invalidates the cached image; only a full rebuild resets it.
	 */
	private boolean forceRebuild = false;
	/**
	 * Fade factor not yet applied to the buffer; carried into the next fade pass.
	 */
	private float pendingFade = 1.0f;

	// ____________________________________________________________________________________________||
	// Steuerung: Konfiguration der Spur
	public double getTraceDurationSeconds() {
		return traceDurationSeconds;
	}

	public void setTraceDurationSeconds(double seconds) {
		double v = Math.max(0.0, seconds);
		if (v != traceDurationSeconds) {
			traceDurationSeconds = v;

			// Alpha decreases logarithmically for traces longer than 5 minutes
			if (v <= 5 * 60.0) {
				traceAlpha = 130; // 300s
			} else {
				// Log ratio runs from 0 at 300 s to 1 at 24 h (288 × 300 s); for example 3600 s
				// gives log 12 / log 288 ≈ 0.44, so alpha ≈ 130 − 0.44 × 105 ≈ 83.
				double ratio = Math.log(v / (5 * 60.0)) / Math.log(24 * 12.0);
				traceAlpha = (int) (130 - (ratio * (130 - 25)));
				// Clamp keeps alpha in [20, 130] even for durations beyond 24 h, where the ratio
				// exceeds 1.
				traceAlpha = Math.max(20, Math.min(130, traceAlpha));
			}

			forceRebuild = true;
			// Duration 0 disables trails, so stored history and the buffer are dropped instead of
			// kept stale.
			if (v == 0.0) {
				clear();
			}
		}
	}

	public double getTraceWidth() {
		return traceWidth;
	}

	/**
	 * isAdjusting is not read; every change to the width forces a rebuild.
	 */
	public void setTraceWidth(double width, boolean isAdjusting) {
		double v = Math.max(0.0, width);
		if (v != traceWidth) {
			traceWidth = v;
			forceRebuild = true;
		}
	}

	public boolean isEnabled() {
		return traceDurationSeconds > 0.0;
	}

	public void clear() {
		traces.clear();
		lastRecordedTime = -1.0;
		cachedTraceImage = null;
		lastDrawnTime = -1.0;
		forceRebuild = true;
	}

	// ____________________________________________________________________________________________||
	public void recordPositions(double currentTime, List<VehicleMovementHandler.RenderableVehicle> vehicles,
			Network network, double linkOffset) {
		if (!isEnabled() || vehicles == null)
			return;

		// Time running backwards means a seek or replay; traces from the old timeline would
		// connect to unrelated positions.
		if (currentTime < lastRecordedTime) {
			// simulated time was reset (seek/replay) → old traces are meaningless
			clear();
		}
		lastRecordedTime = currentTime;
		if (Math.abs(linkOffset - lastOffset) > 1e-9) {
			forceRebuild = true;
		}

		// Points older than this fall out of each deque; the check runs only after a point is
		// appended, so a vehicle that stops moving keeps its old points.
		double cutoff = currentTime - traceDurationSeconds;

		for (VehicleMovementHandler.RenderableVehicle rv : vehicles) {

			// Raw position; the link offset is applied when drawing.
			double vx = rv.x();
			double vy = rv.y();

			Deque<TracePoint> hist = traces.computeIfAbsent(rv.id(), k -> new ArrayDeque<>());

			// Samples are only appended, so the deque is ordered oldest first and the last element
			// is the newest.
			TracePoint last = hist.peekLast();
			if (last != null) {
				// Skip samples that barely moved
				double dt = currentTime - last.time;
				double dx = vx - last.rawX;
				double dy = vy - last.rawY;
				double dist2 = dx * dx + dy * dy;
				if (dist2 < (MIN_SAMPLE_DISTANCE * MIN_SAMPLE_DISTANCE))
					continue;

				// Reject points that imply an impossible speed or a huge time gap → break into new segment
				// instead of drawing a long straight line across jumps
				double maxStep = Math.min(600.0, MAX_PLAUSIBLE_SPEED * Math.max(dt, 1e-6)); // m
				// A rejected jump discards the whole history, so no line is drawn across the gap;
				// the vehicle restarts with a single point.
				if (dt <= 0 || dt > 15.0 || dist2 > (maxStep * maxStep)) {
					// start a new trace segment at the new location
					hist.clear();
					hist.addLast(new TracePoint(currentTime, vx, vy, rv.linkId()));
					continue;
				}
			}

			hist.addLast(new TracePoint(currentTime, vx, vy, rv.linkId()));
			while (!hist.isEmpty() && hist.peekFirst().time < cutoff) {
				hist.pollFirst();
			}
		}

		// Drops vehicles whose history emptied so the draw loops do not visit them.
		if (!traces.isEmpty())
			traces.values().removeIf(Collection::isEmpty);
		lastOffset = linkOffset;
	}

	// ____________________________________________________________________________________________||
	public void drawTraces(Graphics2D g2d, QuavaRioPanel panel,
			Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		if (!isEnabled() || traces.isEmpty())
			return;

		// 1. Ansichtsdaten aus dem Panel holen
		ViewState vs = panel.getViewState();
		double cx = vs.getTranslateX();
		double cy = vs.getTranslateY();
		double s = vs.getScale();
		int w = panel.getWidth();
		int h = panel.getHeight();
		double currentTime = panel.getCurrentTime();

		// Device pixel scale derived from the current graphics transform
		double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
		// Graphics transform scale divided by the view scale gives the HiDPI factor; for example
		// 2.5 / 1.25 = 2.0.
		double devScale = currentTxScaleX / s;
		// Rounding to 0.01 keeps small scale differences from changing the buffer size.
		devScale = Math.round(devScale * 100.0) / 100.0;

		// NaN Absicherung
		if (devScale < 1.0 || Double.isNaN(devScale))
			devScale = 1.0;

		final int PADDING = 400;
		// The buffer extends 400 px past each edge; panning more than 350 px since the last
		// rebuild would expose its unpainted border.
		final double threshold = PADDING - 50; // Margin before the padding is exhausted
		// Rebuild when the view moved beyond the padding, the zoom changed by more
		// than a factor of 2 or the panel was resized.
		double distMovedX = Math.abs((cx - lastViewX) * s);
		double distMovedY = Math.abs((cy - lastViewY) * s);
		double scaleRatio = (lastViewScale > 0) ? (s / lastViewScale) : 1.0;
		boolean viewChanged = (scaleRatio > 2.0 || scaleRatio < 0.5) || (w != lastW) || (h != lastH)
				|| (distMovedX > threshold) || (distMovedY > threshold);

		// Zeit zurückgesprungen? -> neustart
		boolean timeReset = currentTime < lastDrawnTime;

		// 3. Puffergröße inklusive Rand, in Gerätepixeln
		int reqW = (int) Math.ceil((w + 2 * PADDING) * devScale);
		int reqH = (int) Math.ceil((h + 2 * PADDING) * devScale);

		// 4. REBUILD STUFE
		boolean rebuild = (forceRebuild || viewChanged || timeReset || cachedTraceImage == null)
				|| cachedTraceImage.getWidth() != reqW || cachedTraceImage.getHeight() != reqH;

		// 4b. FAST SCROLLING: If the user is currently dragging/scrolling/zooming,
		// we skip recalculating the entire trail array. We just blit the cached image
		// and wait for interaction to complete.
		boolean fastScrolling = panel.getInteractionHandler() != null && panel.getInteractionHandler().isFastScrolling();
		// While interacting, the stale image is reused even when a rebuild is pending; only a time
		// reset forces a redraw.
		if (fastScrolling && cachedTraceImage != null && !timeReset) {
			// Note: old bounds and points remain unchanged. We just display the previously
			// generated trails!
			blit(g2d, cachedTraceImage);
			// Advancing lastDrawnTime here means the segments from this interval are never added
			// incrementally.
			lastDrawnTime = currentTime;
			return;
		}

		// Styling and network data of the active layer
		EventsProcessing eventsLayer = panel.getEventsLayerInContext();
		StylerVehicle styler = (eventsLayer != null) ? eventsLayer.getVehicleStyler() : panel.getVehicleStyler();

		TransitManager tm = panel.transitLayerFor(eventsLayer);
		Vehicles vehicles = tm != null ? tm.getVehicles() : null;

		Network network = (eventsLayer != null) ? panel.networkFor(eventsLayer) : panel.getNetwork();
		double linkOffset = (eventsLayer != null) ? panel.linkOffsetFor(eventsLayer) : panel.getLinkOffset();

		// Breite berechnen (in Weltkoordinaten, mindestens ein Pixel)
		float baseWidth = (float) (this.traceWidth * 0.18);
		if (baseWidth <= 0)
			baseWidth = (float) (1.0 / s);

		// Limit the width to a maximum number of screen pixels.
		float maxScreenPx = 200.0f;
		// Caps the stroke at 200 screen pixels; at scale 0.05 that is 4000 world units.
		float maxWorldWidth = (float) (maxScreenPx / s);
		if (baseWidth > maxWorldWidth)
			baseWidth = maxWorldWidth;

		if (rebuild) {
			// 1. Create a bitmap in exactly this size, if the size differs from current.
			if (cachedTraceImage == null || cachedTraceImage.getWidth() != reqW
					|| cachedTraceImage.getHeight() != reqH) {
				cachedTraceImage = new BufferedImage(reqW, reqH, BufferedImage.TYPE_INT_ARGB_PRE);
			}

			// 2. Puffer-Transformation: Geräteskalierung, Mitte, Weltskalierung mit gespiegelter Y-Achse
			lastBufferTx = new AffineTransform();
			// Order matters: device scale, then centring in the buffer, then world scale with the
			// Y axis flipped, then the shift of the view centre to the origin.
			lastBufferTx.scale(devScale, devScale);
			lastBufferTx.translate(reqW / (2.0 * devScale), reqH / (2.0 * devScale));
			lastBufferTx.scale(s, -s);
			lastBufferTx.translate(-cx, -cy);

			Graphics2D gc = cachedTraceImage.createGraphics();
			// Clear composite is needed because SrcOver over the reused image would leave the
			// previous trails behind.
			gc.setComposite(AlphaComposite.Clear);
			gc.fillRect(0, 0, reqW, reqH);
			gc.setComposite(AlphaComposite.SrcOver);
			gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			gc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			// Put the buffer engine on the transform grid
			gc.setTransform(lastBufferTx);
			drawAllSegments(gc, currentTime, getDisplayCoord, styler, vehicles, baseWidth, panel, network, linkOffset);
			gc.dispose();

			// 5. Current values saved
			lastViewX = cx;
			lastViewY = cy;
			lastViewScale = s;
			lastDevScale = devScale;
			lastW = w;
			lastH = h;
			forceRebuild = false;
			pendingFade = 1.0f;

		} else if (currentTime > lastDrawnTime) {
			// Incremental update: fade the buffer and add the newest segments

			double dt = currentTime - lastDrawnTime;
			// Exponential decay to 1% over the trace duration
			double decay = Math.pow(0.01, dt / traceDurationSeconds);

			// 1. Vorhandene Pixel ausblenden
			fadeBuffer(cachedTraceImage, (float) decay);

			// 2. Die neuesten Segmente hinzufügen
			Graphics2D gc = cachedTraceImage.createGraphics();
			gc.setComposite(AlphaComposite.SrcOver);
			gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			gc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			// Put the buffer engine on the transform grid
			gc.setTransform(lastBufferTx);

			drawNewestSegments(gc, currentTime, getDisplayCoord, styler, vehicles, baseWidth, panel, network,
					linkOffset);
			gc.dispose();
		}

		// 6. Draw the buffer onto the screen
		lastDrawnTime = currentTime;
		// The buffer is drawn at the view of the last rebuild; blit maps it through the stored
		// view values, not the current ones.
		blit(g2d, cachedTraceImage);
	}

	// ────────────────────────────────────────────────────────────────
	// Helper: Renders ALL past trails lines, called only on rebuilds
	// ────────────────────────────────────────────────────────────────
	private void drawAllSegments(Graphics2D gc, double currentTime, Function<MStudioCoord, MStudioCoord> getDisplayCoord,
			StylerVehicle styler, Vehicles vehicles, float baseWidth, QuavaRioPanel panel, Network network,
			double linkOffset) {
		Line2D.Double seg = new Line2D.Double();

		for (Map.Entry<Id<Vehicle>, Deque<TracePoint>> entry : traces.entrySet()) {
			Deque<TracePoint> hist = entry.getValue();
			if (hist == null || hist.size() < 2)
				continue;

			Color baseColor = colorFor(entry.getKey(), styler, vehicles, panel);
			TracePoint prev = null;

			for (TracePoint p : hist) {
				if (prev != null) {
					double age = currentTime - p.time;
					// Same decay curve as the incremental fade, so a rebuild looks like the image
					// faded step by step.
					double alphaFrac = Math.pow(0.01, age / traceDurationSeconds);
					// Segments below 1.5 % are skipped, but prev still advances so the next
					// segment starts at the right point.
					if (alphaFrac <= 0.015) {
						prev = p;
						continue;
					}
					if (alphaFrac > 1.0)
						alphaFrac = 1.0;

					MStudioCoord c1 = applyOffset(prev, network, linkOffset);
					MStudioCoord c2 = applyOffset(p, network, linkOffset);
					MStudioCoord ca = getDisplayCoord.apply(c1);
					MStudioCoord cb = getDisplayCoord.apply(c2);
					if (ca != null && cb != null) {
						drawSegment(gc, seg, ca, cb, baseColor, alphaFrac, baseWidth);
					}
				}
				prev = p;
			}
		}
	}

	// ────────────────────────────────────────────────────────────────
	// Helper: Renders ONLY the absolute newest trails bits (delta time under
	// transform)
	// ────────────────────────────────────────────────────────────────
	private void drawNewestSegments(Graphics2D gc, double currentTime,
			Function<MStudioCoord, MStudioCoord> getDisplayCoord, StylerVehicle styler, Vehicles vehicles,
			float baseWidth, QuavaRioPanel panel, Network network, double linkOffset) {
		Line2D.Double seg = new Line2D.Double();

		for (Map.Entry<Id<Vehicle>, Deque<TracePoint>> entry : traces.entrySet()) {
			Deque<TracePoint> hist = entry.getValue();
			if (hist == null || hist.size() < 2)
				continue;

			TracePoint b = hist.peekLast();

			// Only vehicles sampled at the exact current timestep get a new segment;
			// stopped vehicles are not redrawn.
			if (b == null || Math.abs(b.time - currentTime) > 1e-6)
				continue;

			TracePoint a = null;
			// Walks backwards to take the second-last point, which is the start of the newest
			// segment.
			Iterator<TracePoint> it = hist.descendingIterator();
			if (it.hasNext())
				it.next();
			if (it.hasNext())
				a = it.next();

			if (a == null)
				continue; // Need two points to form the segment

			Color baseColor = colorFor(entry.getKey(), styler, vehicles, panel);

			MStudioCoord c1 = applyOffset(a, network, linkOffset);
			MStudioCoord c2 = applyOffset(b, network, linkOffset);
			MStudioCoord ca = getDisplayCoord.apply(c1);
			MStudioCoord cb = getDisplayCoord.apply(c2);

			if (ca != null && cb != null) {
				// The newest segment is always perfectly fresh (alphaFrac = 1.0)
				drawSegment(gc, seg, ca, cb, baseColor, 1.0, baseWidth);
			}
		}
	}

	// ────────────────────────────────────────────────────────────────
	// Helper: Draw the buffer onto the screen
	// ────────────────────────────────────────────────────────────────
	private void blit(Graphics2D g2d, BufferedImage img) {
		// 1. Bildmitte auf die Ansichtsmitte beim letzten Neuaufbau legen
		AffineTransform imageToWorld = new AffineTransform();
		imageToWorld.translate(lastViewX, lastViewY);

		// Buffer pixels are device pixels; convert them back to world units.
		double pixelToWorldScale = 1.0 / (lastViewScale * lastDevScale);
		imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);

		// Puts the image centre on the stored view centre, matching the centring used when it was
		// rendered.
		imageToWorld.translate(-img.getWidth() / 2.0, -img.getHeight() / 2.0);

		AffineTransform old = g2d.getTransform();
		try {
			g2d.drawImage(img, imageToWorld, null);
		} catch (Exception e) {
			// Drawing failures are ignored
		}
		g2d.setTransform(old);
	}

	// ____________________________________________________________________________________________||
	// Skaliert alle Kanäle des vormultiplizierten ARGB-Puffers direkt im Pixelspeicher
	// mit dem Faktor herunter.

	private void fadeBuffer(BufferedImage img, float factor) {
		// A factor near 1 would truncate to 255 or 256 / 256 and barely change the pixels, so the
		// pass over the buffer is skipped and the factor is carried into the next call.
		factor *= pendingFade;
		if (factor >= 0.999f) {
			pendingFade = factor;
			return; // practically no fade, skip
		}
		if (factor < 0.0f)
			factor = 0.0f;

		// Writes straight into the raster; this relies on the buffer being TYPE_INT_ARGB_PRE,
		// where scaling all four channels equally stays a valid premultiplied colour.
		int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

		// Festkomma-Faktor (x/256)
		int f = (int) (factor * 256.0f);
		pendingFade = (f > 0) ? factor * 256.0f / f : 1.0f;

		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			if (p == 0)
				continue;

			// Kanäle einzeln skalieren
			int a = ((p >>> 24) & 0xFF) * f >> 8;
			int r = ((p >>> 16) & 0xFF) * f >> 8;
			int g = ((p >>> 8) & 0xFF) * f >> 8;
			int b = (p & 0xFF) * f >> 8;

			// Wieder zusammensetzen
			px[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
	}

	// ____________________________________________________________________________________________||
	// Shifts the point perpendicular to its link by the lateral link offset.
	private MStudioCoord applyOffset(TracePoint p, Network network, double linkOffset) {
		double ox = p.rawX;
		double oy = p.rawY;
		if (Math.abs(linkOffset) > 1e-9 && network != null && p.linkId != null) {
			Link link = network.getLinks().get(p.linkId);
			if (link != null) {
				MStudioCoord from = link.getFromNode().getCoord();
				MStudioCoord to = link.getToNode().getCoord();
				double dx = to.getX() - from.getX();
				double dy = to.getY() - from.getY();
				double len = Math.sqrt(dx * dx + dy * dy);
				if (len > 0) {
					// (−dy, dx)/len is the unit normal to the left of the link direction, so a
					// positive offset shifts the point left.
					ox += (-dy / len) * linkOffset;
					oy += (dx / len) * linkOffset;
				}
			}
		}
		return new MStudioCoord(ox, oy);
	}

	// Zeichnet ein Segment mit ausgeblendeter Farbe und Breite ins Bild
	private void drawSegment(Graphics2D gc, Line2D.Double seg, MStudioCoord ca, MStudioCoord cb, Color baseColor,
			double alphaFrac, float baseWidth) {
		int alpha = (int) (alphaFrac * traceAlpha);
		// An alpha below 2 gives no visible colour, so the segment is not drawn.
		if (alpha < 2)
			return;

		gc.setColor(new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), alpha));
		// Width shrinks linearly to half as the segment fades
		gc.setStroke(new BasicStroke((float) (baseWidth * (0.5 + 0.5 * alphaFrac)), BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_ROUND));
		// Set the vehicle trajectory segment
		seg.setLine(ca.getX(), ca.getY(), cb.getX(), cb.getY());
		gc.draw(seg);
	}

	// ____________________________________________________________________________________________||
	private Color colorFor(Id<Vehicle> id, StylerVehicle styler, Vehicles vehicles, QuavaRioPanel panel) {
		if (styler != null && vehicles != null) {
			// Falls back to the default blue when there is no styler, no vehicle data or no
			// matching coloured rule.
			StyleRule rule = styler.getRuleForVehicleId(id, vehicles, panel);
			if (rule != null && rule.getColor() != null)
				return rule.getColor();
		}
		return new Color(60, 140, 220);
	}
}
