package de.quavario.studio.signals;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Computes the on-screen geometry for all signal heads of a map. The layout
 * is a pure function of the model, the view transform and the
 * {@link SignalStyle}, so rendering and hit testing use the same shapes.
 */
public final class SignalMapGeometry {

	/** Smallest allowed unit, so heads stay visible when zoomed far out. */
	public static final double MIN_UNIT = 2;

	/** All lights of one map, plus the shared placement. */
	public static final class Layout {

		/** Every placed light. */
		public final List<Light> lights = new ArrayList<>();

		/** Stop marks, each tagged with the unit of its link. */
		public final List<StopLine> stopLines = new ArrayList<>();

		/** The scale the layout was computed for. */
		public final double scale;

		Layout(double scale) { this.scale = scale; }

		/** All lights of one signal. */
		public List<Light> lightsOf(Signal signal) {
			List<Light> out = new ArrayList<>();
			for (Light l : lights) {
				// Signals are compared by identity, matching the IdentityHashMap used for the
				// layout.
				if (l.signal == signal) out.add(l);
			}
			return out;
		}
	}

	/** A stop mark, tagged with the signal's unit. */
	public static final class StopLine {

		/** The mark's centre line, perpendicular to travel. */
		public final Line2D line;

		/** The unit (pixels) of the link the mark belongs to. */
		public final double unit;

		StopLine(Line2D line, double unit) {
			this.line = line;
			this.unit = unit;
		}
	}

	/**
	 * A single signal head: one signal's control in the direction of one
	 * target link.
	 */
	public static final class Light {

		/** The system the light belongs to. */
		public final SignalSystem system;

		/** The signal the light belongs to. */
		public final Signal signal;

		/** The target link the aspect applies to, or {@code null} if the
		 * signal has no target. */
		public final Id<Link> target;

		/** The lamp housing. For {@link SignalStyle.Design#STOP_BARS} the
		 * bounds of the bar. */
		public final Rectangle2D housing;

		/** The small tile below the housing (classic designs only); may be
		 * null. */
		public final Rectangle2D tile;

		/** On-screen angle (rad) of the arrow tile, or Double.NaN for no
		 * arrow. */
		public final double arrowAngle;

		/** The layout unit in screen pixels at this light. */
		public final double unit;

		/** Draw-time rotation (rad) around the pivot; 0 for screen-frame
		 * lights. */
		public final double rotation;

		/** The pivot of {@link #rotation} in screen px (defaults to the
		 * housing centre). */
		public final Point2D pivot;

		/** The exact screen shape; may be null for plain housings, which
		 * rotate via {@link #rotation} instead. */
		public final Shape shape;

		Light(SignalSystem system, Signal signal, Id<Link> target,
				Rectangle2D housing, Rectangle2D tile, double arrowAngle,
				double unit) {
			this(system, signal, target, housing, tile, arrowAngle, unit,
					0.0, null, null);
		}

		Light(SignalSystem system, Signal signal, Id<Link> target,
				Rectangle2D housing, Rectangle2D tile, double arrowAngle,
				double unit, double rotation, Point2D pivot, Shape shape) {
			this.system = system;
			this.signal = signal;
			this.target = target;
			this.housing = housing;
			this.tile = tile;
			this.arrowAngle = arrowAngle;
			this.unit = unit;
			this.rotation = rotation;
			// Lights without an explicit pivot rotate about their housing centre.
			this.pivot = pivot != null ? pivot
					: new Point2D.Double(housing.getCenterX(),
							housing.getCenterY());
			this.shape = shape;
		}

		/**
		 * The position of the i-th lamp (0 = top) - vertical in the
		 * unrotated frame, mapped to screen for rotated lights.
		 */
		public Point2D lamp(int index) {
			// The housing holds three lamps of equal height. Index 0 is centred half a step below
			// the top.
			double step = housing.getHeight() / 3.0;
			return toScreen(new Point2D.Double(housing.getCenterX(),
					housing.getY() + step * (index + 0.5)));
		}

		public double lampRadius() {
			// Example: a 6 x 18 housing has 6 px lamp slots, so the radius is 6 * 0.36 = 2.16.
			return Math.min(housing.getWidth(), housing.getHeight() / 3.0)
					* 0.36;
		}

		/** Maps a point of the unrotated frame to on-screen px. */
		public Point2D toScreen(Point2D local) {
			// Unrotated lights return the given point object unchanged.
			if (rotation == 0.0) return local;
			return AffineTransform.getRotateInstance(
					rotation, pivot.getX(), pivot.getY()).transform(local,
					null);
		}

		/** The on-screen bounds. */
		public Rectangle2D bounds() {
			// An exact shape already holds the screen position. The housing rectangle is then
			// local and is not used for bounds.
			if (shape != null) return shape.getBounds2D();
			Rectangle2D local = tile == null ? housing
					: housing.createUnion(tile);
			if (rotation == 0.0) return local;
			return AffineTransform.getRotateInstance(
					rotation, pivot.getX(), pivot.getY()).createTransformedShape(
					local).getBounds2D();
		}

		/** The light's visual centre in screen px. */
		public Point2D centre() {
			// For shaped lights the pivot marks the visual centre, for example the middle chevron
			// or the neon core. The bounds centre may lie elsewhere.
			if (shape != null) return pivot;
			Rectangle2D b = bounds();
			return new Point2D.Double(b.getCenterX(), b.getCenterY());
		}
	}

	private SignalMapGeometry() { }

	/**
	 * Lays out all signals of a map with the default style.
	 *
	 * @param data    the map's signals (may be null)
	 * @param network the map's network (may be null)
	 * @param toScreen network coordinate to panel point
	 * @param scale   the view scale; heads scale with it (floored at 0.2)
	 */
	public static Layout layout(SignalsData data, Network network,
			Function<MStudioCoord, Point2D> toScreen, double scale) {
		return layout(data, network, toScreen, scale, null, 0);
	}

	/**
	 * Lays out all signals of a map with the given style. Passing null uses
	 * a default style.
	 *
	 * @param linkOffsetPx signed sideways offset in pixels applied to the
	 *                     link end the heads are placed at
	 */
	public static Layout layout(SignalsData data, Network network,
			Function<MStudioCoord, Point2D> toScreen, double scale,
			SignalStyle style, double linkOffsetPx) {
		SignalStyle resolved = style == null ? new SignalStyle() : style;
		Layout layout = new Layout(scale);
		// With no data or no network the result is an empty layout, not null.
		if (data == null || network == null) return layout;
		// Scales below 0.2 are raised to 0.2, so heads do not shrink toward nothing.
		double sclFloor = Math.max(0.2, scale);

		// pass 1: the signals grouped by their link, and one unit per
		// system from its shortest on-screen link
		Map<Link, List<Signal>> byLink = new LinkedHashMap<>();
		Map<Signal, SignalSystem> systemOf = new IdentityHashMap<>();
		Map<SignalSystem, Double> units = new HashMap<>();
		List<Double> shortestOfSystems = new ArrayList<>();
		for (SignalSystem system : data.getSystems().values()) {
			Map<Link, List<Signal>> own = new LinkedHashMap<>();
			for (Signal signal : system.getSignals().values()) {
				Link link = network.getLinks().get(signal.getLinkId());
				if (link == null || link.getFromNode() == null
						|| link.getToNode() == null) continue;
				own.computeIfAbsent(link, k -> new ArrayList<>()).add(signal);
			}
			// A system with no placeable signal gets no unit and stays out of the median. Its
			// signals never reach byLink, so the units lookup in pass 2 always finds a value.
			if (own.isEmpty()) continue;
			double shortest = Double.POSITIVE_INFINITY;
			for (Link link : own.keySet()) {
				shortest = Math.min(shortest,
						toScreen.apply(link.getFromNode().getCoord())
								.distance(toScreen.apply(
										link.getToNode().getCoord())));
			}
			// This is the raw pixel unit times the scale floor. Example: a shortest link of 200 px
			// at scale 1.5 gives 1.5 * 10 = 15.
			units.put(system, sclFloor * unitFor(shortest));
			shortestOfSystems.add(shortest);
			own.forEach((ownLink, ownSignals) -> {
				for (Signal ownSignal : ownSignals) {
					byLink.computeIfAbsent(ownLink, k -> new ArrayList<>())
							.add(ownSignal);
					systemOf.put(ownSignal, system);
				}
			});
		}

		if (!resolved.getSizeByLinkLength() && !shortestOfSystems.isEmpty()) {
			// one uniform unit for all systems, from the median of their
			// shortest links
			shortestOfSystems.sort(null);
			// The median is taken at index size/2, so an even count uses the upper of the two
			// middle values. Example: shortest links of 20, 50, 80 and 300 px use 80.
			double uniform = sclFloor * unitFor(shortestOfSystems.get(
					shortestOfSystems.size() / 2));
			// Every system gets the same unit here, so a link's minimum in pass 2 is that same
			// value.
			units.replaceAll((sys, u) -> uniform);
		}

		// pass 2: per link, the heads use the smallest unit of its systems
		for (Map.Entry<Link, List<Signal>> e : byLink.entrySet()) {
			double unit = Double.POSITIVE_INFINITY;
			for (Signal signal : e.getValue()) {
				// A link can carry signals of several systems. Taking the smallest unit keeps all
				// heads on the link the same size.
				unit = Math.min(unit, units.get(systemOf.get(signal)));
			}
			layoutLink(layout, e.getKey(), e.getValue(), systemOf, toScreen,
					unit, resolved, linkOffsetPx);
		}
		return layout;
	}

	/** The layout unit in screen pixels for a link length. */
	static double unitFor(double shortestPx) {
		// Example values: a 40 px link gives max(min(6, 6), min(13, 2)) = 6; a 200 px link gives
		// max(6, 10) = 10; links of 260 px or more reach the cap of 13. A link under about 13 px
		// falls to MIN_UNIT (8 px gives 1.2 and 0.4, so the result is 2).
		return Math.max(MIN_UNIT, Math.max(Math.min(6.0, shortestPx * 0.15),
				Math.min(13.0, shortestPx * 0.05)));
	}

	/** A head to place: one direction (target) of one signal. */
	private record Direction(Signal signal, Id<Link> target, double angle,
			/* signed turn relative to incoming travel */
			double turn, boolean uTurn) {

		/** Sort key: u-turns first, then by turn. */
		double order() {
			// Turns are normalized to (-pi, pi], so -2*pi sorts every u-turn before any other
			// direction.
			return uTurn ? -2 * Math.PI : turn;
		}
	}

	/** Turns sharper than this count as a u-turn. */
	private static final double U_TURN = Math.toRadians(150);

	/** Places the heads of all signals of one link and registers its stop
	 * mark. */
	private static void layoutLink(Layout layout, Link link,
			List<Signal> signals, Map<Signal, SignalSystem> systemOf,
			Function<MStudioCoord, Point2D> toScreen, double unit,
			SignalStyle style, double linkOffsetPx) {
		Point2D from = toScreen.apply(link.getFromNode().getCoord());
		Point2D to = toScreen.apply(link.getToNode().getCoord());
		double len = from.distance(to);
		// A link whose ends map to the same pixel would cause a division by zero below. It gets no
		// heads and no stop mark.
		if (len <= 0) return;
		double ux = (to.getX() - from.getX()) / len;
		double uy = (to.getY() - from.getY()) / len;
		// shift the heads (and the stop mark) sideways by the link offset
		if (linkOffsetPx != 0) {
			// The shift runs along -n, opposite to the side the heads stack on. Only the anchor
			// moves; ux and uy keep the link's direction.
			to = new Point2D.Double(to.getX() + uy * linkOffsetPx,
					to.getY() - ux * linkOffsetPx);
		}
		double nx = -uy;
		double ny = ux;
		double travel = Math.atan2(uy, ux);

		// one direction per target link; a signal without targets keeps a
		// single head without target
		List<Direction> directions = new ArrayList<>();
		for (Signal signal : signals) {
			List<Link> targets = targetsOf(signal, link);
			if (targets.isEmpty()) {
				directions.add(new Direction(signal, null, travel, 0, false));
			}
			for (Link target : targets) {
				Point2D tf = toScreen.apply(target.getFromNode().getCoord());
				Point2D tt = toScreen.apply(target.getToNode().getCoord());
				double angle = Math.atan2(tt.getY() - tf.getY(),
						tt.getX() - tf.getX());
				// This wraps angle - travel into (-pi, pi]. Negative and positive turns therefore
				// fall on opposite sides of straight ahead.
				double turn = Math.atan2(Math.sin(angle - travel),
						Math.cos(angle - travel));
				// A target counts as a u-turn if it leads straight back to this link's from-node,
				// or if it turns more than U_TURN (150 degrees).
				boolean uTurn = (target.getToNode() == link.getFromNode())
						|| Math.abs(turn) > U_TURN;
				directions.add(new Direction(signal, target.getId(), angle, turn,
						uTurn));
			}
		}
		directions.sort(Comparator.comparingDouble(Direction::order));

		// placement: the setback of the anchor from the to-node
		boolean atNode = style.getPosition()
				== SignalStyle.Position.AT_NODE;
		boolean onRoad = style.getDesign().isOnRoad();
		// This is the setback of the anchor from the to-node. Example with unit 6 on a 100 px
		// link: AT_NODE classic gives min(10, 1.5) = 1.5; otherwise min(40, 15.6) = 15.6.
		double std = atNode
				// road designs start right at the node
				? (onRoad ? 0.0 : Math.min(len * 0.10, 0.25 * unit))
				: Math.min(len * 0.40, 2.6 * unit);
		double px = to.getX() - ux * std;
		double py = to.getY() - uy * std;

		switch (style.getDesign()) {
			case DOTS, COUNTDOWN, ARROW_LAMPS -> {
				double size = (switch (style.getDesign()) {
					case DOTS -> 1.0;
					case COUNTDOWN -> 1.8;
					default -> 1.5;
				}) * unit;
				// countdown dots sit further apart
				double gap = (style.getDesign() == SignalStyle.Design.COUNTDOWN
						? 0.55 : 0.25) * unit;
				// A negative along value moves the head back from the anchor, against travel, by
				// half its size. AT_NODE adds a small extra clearance.
				double along = -size / 2 - (atNode ? 0.15 * unit : 0.0);
				for (int k = 0; k < directions.size(); k++) {
					Direction dir = directions.get(k);
					// Heads stack along n, starting 0.6 unit from the anchor, one size plus gap
					// apart.
					double across = 0.6 * unit + size / 2 + k * (size + gap);
					double cx = px + nx * across + ux * along;
					double cy = py + ny * across + uy * along;
					Rectangle2D housing = new Rectangle2D.Double(cx - size / 2,
							cy - size / 2, size, size);
					layout.lights.add(new Light(systemOf.get(dir.signal()),
							dir.signal(), dir.target(), housing, null,
							dir.target() == null ? Double.NaN : dir.angle(),
							unit));
				}
			}
			case FACING_TRAFFIC -> {
				// housings rotated into the driver's frame, with the arrow
				// snapped to 45-degree steps
				double w = 1.1 * unit;
				double h = 2.7 * unit;
				double tileSize = 1.1 * unit;
				double gap = 0.3 * unit;
				// Rotating by travel + pi/2 turns the housing's top (screen up) to point along
				// travel. The lamps then read top to bottom for the approaching driver.
				double rotation = travel + Math.PI / 2;
				for (int k = 0; k < directions.size(); k++) {
					Direction d = directions.get(k);
					double across = 0.7 * unit + w / 2 + k * (w + gap);
					double along = -(h + tileSize) / 2;
					double cx = px + nx * across + ux * along;
					double cy = py + ny * across + uy * along;
					double top = cy - (h + tileSize) / 2;
					Rectangle2D housing = new Rectangle2D.Double(cx - w / 2,
							top, w, h);
					Rectangle2D tile = new Rectangle2D.Double(
							cx - tileSize / 2, top + h, tileSize, tileSize);
					layout.lights.add(new Light(systemOf.get(d.signal()),
							d.signal(), d.target(), housing, tile,
							driverArrow(d), unit, rotation,
							new Point2D.Double(cx, cy), null));
				}
			}
			case STOP_BARS -> {
				// one quad per head across the road; each head carries its
				// exact shape for rendering and hit testing
				double piece = 0.9 * unit;
				double thick = 0.5 * unit;
				double first = 0.0;
				// The anchor is moved back by half the thickness. Each bar then spans from thick
				// before the anchor up to the anchor.
				double bx = px - ux * thick / 2;
				double by = py - uy * thick / 2;
				for (int k = 0; k < directions.size(); k++) {
					Direction d = directions.get(k);
					// small clearance between neighbouring bars
					double a = first + k * piece + 0.06 * unit;
					double b = first + (k + 1) * piece - 0.06 * unit;
					Path2D bar = new Path2D.Double();
					bar.moveTo(bx + nx * a - ux * thick / 2,
							by + ny * a - uy * thick / 2);
					bar.lineTo(bx + nx * b - ux * thick / 2,
							by + ny * b - uy * thick / 2);
					bar.lineTo(bx + nx * b + ux * thick / 2,
							by + ny * b + uy * thick / 2);
					bar.lineTo(bx + nx * a + ux * thick / 2,
							by + ny * a + uy * thick / 2);
					bar.closePath();
					Rectangle2D box = bar.getBounds2D();
					layout.lights.add(new Light(systemOf.get(d.signal()),
							d.signal(), d.target(), box, null, Double.NaN,
							unit, 0.0, new Point2D.Double(box.getCenterX(),
									box.getCenterY()), bar));
				}
				// Returning here skips the stop mark below, which every other design adds.
				return; // no stop mark under bars
			}
			case ARROWS, LONG_ARROWS, CURVED_ARROWS, CHEVRONS ->
					layoutArrows(layout, directions, systemOf,
							style.getDesign(), px, py, ux, uy, nx, ny, travel,
							len, unit);
			case NEON_GLOW -> {
				// a halo plus a bright core per head, stepped laterally
				double step = 1.0 * unit;
				double halo = 1.6 * unit;
				double core = 0.5 * unit;
				for (int k = 0; k < directions.size(); k++) {
					Direction d = directions.get(k);
					double across = core + k * step;
					double cx = px + nx * across - ux * core;
					double cy = py + ny * across - uy * core;
					Rectangle2D glow = new Rectangle2D.Double(cx - halo,
							cy - halo, 2 * halo, 2 * halo);
					Shape coreShape = new Ellipse2D.Double(cx - core,
							cy - core, 2 * core, 2 * core);
					layout.lights.add(new Light(systemOf.get(d.signal()),
							d.signal(), d.target(), glow, null,
							d.target() == null ? Double.NaN : d.angle(),
							unit, 0.0, new Point2D.Double(cx, cy),
							coreShape));
				}
			}
			case APPROACH_BANDS -> {
				// elongated bands along the approach
				double bandW = 0.5 * unit;
				double setback = 0.58 * unit;
				double bandL = Math.max(2.0 * unit,
						Math.min(len * 0.45, 7.0 * unit));
				double rotation = travel + Math.PI / 2;
				for (int k = 0; k < directions.size(); k++) {
					Direction d = directions.get(k);
					// Bands step sideways by setback, which is wider than the band. This leaves a
					// 0.08 unit gap between bands.
					double across = bandW / 2 + k * setback;
					double cx = px + nx * across - ux * bandL / 2;
					double cy = py + ny * across - uy * bandL / 2;
					Rectangle2D band = new Rectangle2D.Double(cx - bandW / 2,
							cy - bandL / 2, bandW, bandL);
					Shape onScreen = AffineTransform.getRotateInstance(
							rotation, cx, cy).createTransformedShape(band);
					layout.lights.add(new Light(systemOf.get(d.signal()),
							d.signal(), d.target(), band, null,
							d.target() == null ? Double.NaN : d.angle(),
							unit, rotation, new Point2D.Double(cx, cy),
							onScreen));
				}
			}
			default -> layoutClassic(layout, directions, systemOf, px, py, ux,
					uy, nx, ny, unit, atNode);
		}

		layout.stopLines.add(new StopLine(new Line2D.Double(
				px - nx * 0.45 * unit, py - ny * 0.45 * unit,
				px + nx * 0.45 * unit, py + ny * 0.45 * unit), unit));
	}

	/** Road arrows: one procedural arrow per head, side by side across the
	 * road, each pointing to its target angle. */
	private static void layoutArrows(Layout layout,
			List<Direction> directions, Map<Signal, SignalSystem> systemOf,
			SignalStyle.Design design, double px, double py, double ux,
			double uy, double nx, double ny, double travel, double len,
			double unit) {
		ArrowKind kind = switch (design) {
			case LONG_ARROWS -> ArrowKind.LONG;
			case CURVED_ARROWS -> ArrowKind.CURVED;
			case CHEVRONS -> ArrowKind.CHEVRONS;
			default -> ArrowKind.LANE;
		};
		double gap = switch (kind) {
			case LONG -> 0.72 * unit;
			case CURVED -> 0.9 * unit;
			case CHEVRONS -> 0.95 * unit;
			default -> 0.85 * unit;
		};
		double shaft;
		double head;
		// the arrow length behind and beyond the anchor point
		double before;
		double after;
		switch (kind) {
			case LONG -> {
				shaft = 0.2 * unit;
				head = 0.62 * unit;
				after = 1.1 * unit;
				// the tail grows longer as the view zooms out
				double pixUnit = unit / Math.max(0.2, layout.scale);
				double bloom = Math.max(0.0,
						Math.min(1.0, (13 - pixUnit) / 11));
				before = Math.max(1.5 * unit,
						Math.min((3 + 5 * bloom) * unit, len * 0.6 - after));
			}
			case CURVED -> {
				shaft = 0.34 * unit;
				head = 0.95 * unit;
				before = 1.6 * unit;
				after = 1.15 * unit;
			}
			case CHEVRONS -> {
				shaft = 0.2 * unit;
				head = 0.78 * unit;
				before = 1.7 * unit;
				after = 0.9 * unit;
			}
			default -> { // LANE
				shaft = 0.32 * unit;
				head = 0.85 * unit;
				before = 1.9 * unit;
				after = 0.9 * unit;
			}
		}
		// radius of the u-turn curl; with any u-turn present all arrows
		// move over to make room for it
		double r = 0.3 * (shaft + head);
		boolean anyUTurn = directions.stream().anyMatch(Direction::uTurn);
		// When any u-turn is present, 2 * r is added. This leaves room on the left for the curl,
		// which is 2 * curl wide.
		double firstAcross = head / 2.0 + 0.03 * unit
				+ (anyUTurn ? 2 * r : 0.0);
		for (int k = 0; k < directions.size(); k++) {
			Direction dir = directions.get(k);
			double across = firstAcross + k * gap;
			double bx = px + nx * across - ux * after;
			double by = py + ny * across - uy * after;
			double angle = dir.target() == null ? travel : dir.angle();
			// This is a one-element out parameter. laneArrow, or chevrons for CHEVRONS, stores the
			// pivot in it.
			Point2D[] pivot = new Point2D[1];
			Shape arrow = laneArrow(kind, bx - ux * before, by - uy * before,
					bx, by, ux, uy, angle, dir.uTurn(), after,
					shaft, head, r, pivot);
			layout.lights.add(new Light(systemOf.get(dir.signal()),
					dir.signal(), dir.target(), arrow.getBounds2D(), null,
					angle, unit, 0.0, pivot[0], arrow));
		}
	}

	/** The arrow shapes of the road arrow designs. */
	enum ArrowKind { LANE, LONG, CURVED, CHEVRONS }

	/**
	 * Builds one lane arrow: a shaft from (x0, y0) to the anchor (bx, by),
	 * then turning towards the target angle and ending in a head. U-turns
	 * curl over to the left and point back against travel. Stores the
	 * arrow's pivot in {@code pivot[0]}.
	 */
	static Shape laneArrow(ArrowKind kind, double x0, double y0,
			double bx, double by, double ux, double uy, double angle,
			boolean uTurn, double after, double shaftWidth, double headWidth,
			double curl, Point2D[] pivot) {
		double dx = Math.cos(angle);
		double dy = Math.sin(angle);
		// the head length
		double head = kind == ArrowKind.LONG
				? Math.min(after * 0.75, headWidth * 1.5)
				: Math.min(after * 0.7, headWidth * 0.9);
		Path2D line = new Path2D.Double();
		line.moveTo(x0, y0);
		double endX;
		double endY;
		if (uTurn) {
			// a half circle of radius curl to the left, then a short leg
			// back against travel
			double lx = uy;
			double ly = -ux;
			// 0.5523 is the usual cubic Bezier handle factor for a quarter circle, so the two
			// curves make an approximate half circle.
			double k = 0.5523 * curl;
			double cx = bx + lx * curl;
			double cy = by + ly * curl;
			double topX = cx + ux * curl;
			double topY = cy + uy * curl;
			double exX = bx + lx * 2 * curl;
			double exY = by + ly * 2 * curl;
			line.lineTo(bx, by);
			line.curveTo(bx + ux * k, by + uy * k,
					topX - lx * k, topY - ly * k, topX, topY);
			line.curveTo(topX + lx * k, topY + ly * k,
					exX + ux * k, exY + uy * k, exX, exY);
			// The leg back against travel is at least half the curl radius. A very short head
			// therefore still leaves a visible stub.
			double back = Math.max(0.15 * head, curl * 0.5);
			endX = exX - ux * back;
			endY = exY - uy * back;
			line.lineTo(endX, endY);
			dx = -ux;
			dy = -uy;
		} else if (kind == ArrowKind.CURVED) {
			// The quad curve bends from the incoming shaft into the target angle around the
			// anchor. arc is floored at 0 when the head is longer than after.
			double arc = Math.max(0.0, after - head);
			line.lineTo(bx - ux * arc, by - uy * arc);
			endX = bx + dx * arc;
			endY = by + dy * arc;
			line.quadTo(bx, by, endX, endY);
		} else {
			line.lineTo(bx, by);
			endX = bx + dx * (after - head);
			endY = by + dy * (after - head);
			line.lineTo(endX, endY);
		}
		double tipX = endX + dx * head;
		double tipY = endY + dy * head;
		double hx = -dy;
		double hy = dx;
		Area area;
		switch (kind) {
			case CURVED -> {
				area = new Area(new BasicStroke((float) shaftWidth,
						BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
						.createStrokedShape(line));
				Path2D head2 = new Path2D.Double();
				head2.moveTo(tipX, tipY);
				head2.lineTo(endX + hx * headWidth / 2 - dx * head * 0.15,
						endY + hy * headWidth / 2 - dy * head * 0.15);
				head2.lineTo(endX + dx * head * 0.25, endY + dy * head * 0.25);
				head2.lineTo(endX - hx * headWidth / 2 - dx * head * 0.15,
						endY - hy * headWidth / 2 - dy * head * 0.15);
				head2.closePath();
				area.add(new Area(head2));
				// a short straight piece joining the shaft into the head
				area.add(new Area(new BasicStroke((float) shaftWidth).
						createStrokedShape(new Line2D.Double(
								endX, endY, endX + dx * head * 0.4,
								endY + dy * head * 0.4))));
			}
			case CHEVRONS -> {
				Path2D full = new Path2D.Double(line);
				full.lineTo(tipX, tipY);
				// This returns early. The pivot comes from the middle chevron, not the shaft
				// midpoint set below.
				return chevrons(full, headWidth, pivot);
			}
			default -> {
				area = new Area(new BasicStroke(
						(float) shaftWidth, BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_ROUND).createStrokedShape(line));
				Path2D head2 = new Path2D.Double();
				head2.moveTo(endX + hx * headWidth / 2, endY + hy * headWidth / 2);
				head2.lineTo(tipX, tipY);
				head2.lineTo(endX - hx * headWidth / 2, endY - hy * headWidth / 2);
				head2.closePath();
				area.add(new Area(head2));
			}
		}
		// The pivot is the midpoint of the straight shaft before the anchor.
		pivot[0] = new Point2D.Double((x0 + bx) / 2,
				(y0 + by) / 2);
		return area;
	}

	/**
	 * Places two to four chevrons along the path, the first at its end.
	 * Stores the middle chevron's centre in {@code pivot[0]}.
	 */
	private static Area chevrons(Path2D path, double width, Point2D[] pivot) {
		// flatten the path into distinct points
		List<double[]> pts = new ArrayList<>();
		double[] c = new double[6];
		// The path is flattened with a tolerance of 0.2 px. Points closer than 1e-9 are dropped,
		// so every segment used below has a non-zero length.
		PathIterator it = path.getPathIterator(null, 0.2);
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			if ((type == PathIterator.SEG_MOVETO
					|| type == PathIterator.SEG_LINETO) && (pts.isEmpty()
					|| Math.hypot(c[0] - pts.get(pts.size() - 1)[0],
							c[1] - pts.get(pts.size() - 1)[1]) > 1e-9)) {
				pts.add(new double[] { c[0], c[1] });
			}
			it.next();
		}
		// cumulative length at each point
		double[] cum = new double[pts.size()];
		for (int i = 1; i < pts.size(); i++) {
			cum[i] = cum[i - 1] + Math.hypot(pts.get(i)[0] - pts.get(i - 1)[0],
					pts.get(i)[1] - pts.get(i - 1)[1]);
		}
		double total = cum[cum.length - 1];
		double depth = width * 0.55;
		double thick = width * 0.36;
		double spacing = width * 0.85;
		// The count is clamped to between 2 and 4. Example: width 4 gives depth 2.2, thick 1.44
		// and spacing 3.4. A path of 10 px gives floor(6.36 / 3.4) + 1 = 2.
		int count = Math.max(2, Math.min(4,
				(int) Math.floor((total - depth - thick) / spacing) + 1));
		Area area = new Area();
		for (int n = 0; n < count; n++) {
			// Chevron 0 sits at the path end. Later ones step back by spacing, and positions are
			// clamped to the path start, so short paths can stack chevrons there.
			double at = Math.max(0.0, total - n * spacing);
			int i;
			// The search finds the first point at or past at. It stops at the last point, so i
			// always names a valid segment.
			for (i = 1; i < cum.length - 1 && cum[i] < at; i++) { }
			double[] a = pts.get(i - 1);
			double[] b = pts.get(i);
			double seg = cum[i] - cum[i - 1];
			double f = seg <= 0.0 ? 0.0 : (at - cum[i - 1]) / seg;
			double tx = seg <= 0.0 ? 1.0 : (b[0] - a[0]) / seg;
			double ty = seg <= 0.0 ? 0.0 : (b[1] - a[1]) / seg;
			// the chevron's vertex and its two arm ends
			double vx = a[0] + (b[0] - a[0]) * f;
			double vy = a[1] + (b[1] - a[1]) * f;
			double lx = vx - tx * depth - ty * width / 2;
			double ly = vy - ty * depth + tx * width / 2;
			double rx = vx - tx * depth + ty * width / 2;
			double ry = vy - ty * depth - tx * width / 2;
			Path2D v = new Path2D.Double();
			v.moveTo(vx, vy);
			v.lineTo(lx, ly);
			v.lineTo(lx - tx * thick, ly - ty * thick);
			v.lineTo(vx - tx * thick, vy - ty * thick);
			v.lineTo(rx - tx * thick, ry - ty * thick);
			v.lineTo(rx, ry);
			v.closePath();
			area.add(new Area(v));
			// With 3 chevrons the middle one is n = 1; with 2 or 4 it is n = 1 or n = 2.
			if (n == count / 2) {
				pivot[0] = new Point2D.Double(vx - tx * thick / 2,
						vy - ty * thick / 2);
			}
		}
		return area;
	}

	/** Classic upright housings with an arrow tile, lined up beside or
	 * above/below the stop point depending on the link direction. */
	private static void layoutClassic(Layout layout,
			List<Direction> directions, Map<Signal, SignalSystem> systemOf,
			double px, double py, double ux, double uy, double nx, double ny,
			double unit, boolean atNode) {
		double w = 1.1 * unit;
		double h = 2.7 * unit;
		double tileSize = 1.1 * unit;
		double gap = 0.35 * unit;
		double total = h + tileSize;
		// When the link normal is more horizontal than vertical, heads line up beside the stop
		// point. Otherwise they line up above or below it.
		boolean beside = Math.abs(nx) >= Math.abs(ny);
		double rx;
		double ry;
		double step;
		double cx0;
		double cy0;
		if (beside) {
			rx = Math.signum(nx);
			ry = 0.0;
			step = w + gap;
			cx0 = px + rx * (0.7 * unit + w / 2);
			cy0 = atNode ? py - Math.signum(uy) * (total / 2 + 0.2 * unit)
					: py;
		} else {
			rx = -Math.signum(ux);
			ry = 0.0;
			// For a purely vertical or horizontal ux, signum is 0. This forces a step direction so
			// heads do not overlap.
			if (rx == 0.0) rx = 1.0;
			step = w + gap;
			cx0 = px + rx * (w / 2);
			cy0 = py + Math.signum(ny) * (0.7 * unit + total / 2);
		}
		for (int k = 0; k < directions.size(); k++) {
			Direction d = directions.get(k);
			double cx = cx0 + rx * step * k;
			double cy = cy0 + ry * step * k;
			double top = cy - total / 2;
			Rectangle2D housing = new Rectangle2D.Double(cx - w / 2, top, w,
					h);
			Rectangle2D tile = new Rectangle2D.Double(cx - tileSize / 2,
					top + h, tileSize, tileSize);
			layout.lights.add(new Light(systemOf.get(d.signal()), d.signal(),
					d.target(), housing, tile,
					d.target() == null ? Double.NaN : d.angle(), unit));
		}
	}

	/** The arrow angle in the driver's frame, snapped to 45 degrees; NaN
	 * without target. */
	private static double driverArrow(Direction d) {
		if (d.target() == null) return Double.NaN;
		double snapped = Math.round(d.turn() / (Math.PI / 4)) * (Math.PI / 4);
		// -pi/2 means up in the unrotated housing frame. Example: a turn of 0.9 rad rounds to 1 *
		// pi/4, so the arrow tilts 45 degrees from up.
		return -Math.PI / 2 + snapped;
	}

	/** A straight arrow outline from (x, y) in the given angle. */
	public static Shape arrowShape(double x, double y, double angle,
			double length, double shaftWidth, double headWidth) {
		double dx = Math.cos(angle);
		double dy = Math.sin(angle);
		double nx = -dy;
		double ny = dx;
		double head = Math.min(length * 0.5, headWidth);
		double sl = length - head;
		Path2D p = new Path2D.Double();
		p.moveTo(x + nx * shaftWidth / 2, y + ny * shaftWidth / 2);
		p.lineTo(x + dx * sl + nx * shaftWidth / 2,
				y + dy * sl + ny * shaftWidth / 2);
		p.lineTo(x + dx * sl + nx * headWidth / 2,
				y + dy * sl + ny * headWidth / 2);
		p.lineTo(x + dx * length, y + dy * length);
		p.lineTo(x + dx * sl - nx * headWidth / 2,
				y + dy * sl - ny * headWidth / 2);
		p.lineTo(x + dx * sl - nx * shaftWidth / 2,
				y + dy * sl - ny * shaftWidth / 2);
		p.lineTo(x - nx * shaftWidth / 2, y - ny * shaftWidth / 2);
		p.closePath();
		return p;
	}

	/**
	 * The target links of a signal: its explicit to-links that leave the
	 * link's to-node, or else all outgoing links except the way back.
	 */
	public static List<Link> targetsOf(Signal signal, Link link) {
		List<Link> result = new ArrayList<>();
		Node node = link.getToNode();
		if (!signal.getToLinkIds().isEmpty()) {
			for (Id<Link> id : signal.getToLinkIds()) {
				// Explicit to-link ids that do not leave this link's to-node are dropped. If none
				// remain, the signal gets a single head with no target.
				Link out = node.getOutgoingLinks().get(id);
				if (out != null) result.add(out);
			}
			return result;
		}
		for (Link out : node.getOutgoingLinks().values()) {
			// Only the fallback skips the way back. Explicit to-links may still include it.
			if (out.getToNode() == link.getFromNode()) continue;
			result.add(out);
		}
		return result;
	}

	/**
	 * The light closest to a screen point within the tolerance, or null.
	 * Points outside an exact shape count slightly farther away.
	 */
	public static Light lightAt(Layout layout, Point2D screen,
			double tolerancePx) {
		Light best = null;
		double bestDist = Double.POSITIVE_INFINITY;
		for (Light light : layout.lights) {
			// The distance is measured to the bounds and is 0 anywhere inside them.
			Rectangle2D b = light.bounds();
			double dx = Math.max(0.0, Math.max(b.getMinX() - screen.getX(),
					screen.getX() - b.getMaxX()));
			double dy = Math.max(0.0, Math.max(b.getMinY() - screen.getY(),
					screen.getY() - b.getMaxY()));
			double d = Math.hypot(dx, dy);
			if (light.shape != null && !light.shape.contains(screen)) {
				// A 0.5 px penalty makes a light whose exact shape holds the point win over a
				// neighbour whose bounds merely overlap. Points only in the bounding box can still
				// match within the tolerance.
				d += 0.5;
			}
			// With the strict <, the earlier light in the list wins a tie.
			if (d <= tolerancePx && d < bestDist) {
				bestDist = d;
				best = light;
			}
		}
		return best;
	}
}
