package de.quavario.studio.isochrone;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

/**
 * Turns a search result into a polygon. The walking part is a circle around
 * the origin; the routed part is made of the reached link stretches, each
 * buffered and then united with the rest.
 */
public final class IsochronePolygons {

	private IsochronePolygons() {
	}

	private static final GeometryFactory GF = new GeometryFactory();

	/** Quadrant segments of the walking circles. */
	private static final int CIRCLE_QUADRANT_SEGMENTS = 8;

	/** Quadrant segments of the buffers around the reached link stretches. */
	private static final int BUFFER_QUADRANT_SEGMENTS = 4;

	/**
	 * Area reached on the network: the walking circle around the origin united
	 * with the buffered reached link stretches; null when there is neither.
	 */
	public static Geometry networkArea(MStudioCoord origin, NetworkIsochroneCalculator.Result result, Network net,
			double maxTimeSec, double walkSpeedMs, double bufferMetres) {
		List<Geometry> parts = new ArrayList<>();
		Geometry walk = walkingCircle(origin, maxTimeSec * walkSpeedMs);
		if (walk != null) {
			parts.add(walk);
		}
		// A buffer of zero or less turns off the routed part, leaving only the walking circle.
		if (result != null && net != null && bufferMetres > 0) {
			// the buffered stretches are collected and united in one pass
			List<Geometry> reached = new ArrayList<>();
			Set<String> seen = new HashSet<>();
			boolean fromOrigin = result.direction() == NetworkIsochroneCalculator.Direction.FROM_ORIGIN;
			for (Map.Entry<Id<Link>, Double> entry : result.linkFractions().entrySet()) {
				double fraction = entry.getValue();
				if (fraction <= 0) {
					continue;
				}
				Link link = net.getLinks().get(entry.getKey());
				if (link == null) {
					continue;
				}
				// The stretch always starts at the end the search reached first: the from-node
				// when leaving the origin, the to-node when arriving at it.
				MStudioCoord from = fromOrigin ? link.getFromNode().getCoord() : link.getToNode().getCoord();
				MStudioCoord to = fromOrigin ? link.getToNode().getCoord() : link.getFromNode().getCoord();
				Coordinate a = new Coordinate(from.getX(), from.getY());
				// Partly reached links are cut at their fraction; for example fraction 0.25 on a
				// 400 m link gives a 100 m stretch from the start node.
				Coordinate b = new Coordinate(from.getX() + (to.getX() - from.getX()) * fraction,
						from.getY() + (to.getY() - from.getY()) * fraction);
				// A zero-length stretch would buffer to a tiny disc and is skipped.
				if (a.equals2D(b)) {
					continue;
				}
				// the same stretch, in either orientation, is added only once
				String key = a.compareTo(b) < 0
						? (a.x + "," + a.y + "," + b.x + "," + b.y)
						: (b.x + "," + b.y + "," + a.x + "," + a.y);
				// Two opposite links over the same nodes with the same fraction give the same key,
				// so their buffers are not united twice.
				if (!seen.add(key)) {
					continue;
				}
				// the stretch grown by the buffer on both sides
				reached.add(GF.createLineString(new Coordinate[] { a, b })
						.buffer(bufferMetres, BUFFER_QUADRANT_SEGMENTS));
			}
			if (!reached.isEmpty()) {
				parts.add(UnaryUnionOp.union(reached));
			}
		}
		Geometry area = union(parts);
		if (area == null) {
			return null;
		}
		if (bufferMetres > 0) {
			// simplified with a tolerance of a tenth of the buffer
			area = DouglasPeuckerSimplifier.simplify(area, bufferMetres / 10.0);
		}
		return area;
	}

	/**
	 * Public-transit area: a circle around the origin plus, for every stop still
	 * reachable in the remaining time, a circle of that remainder around the stop.
	 */
	public static Geometry transitArea(MStudioCoord origin, Map<Id<PtStopFacility>, Double> reached, PtSchedule sched,
			double maxTimeSec, double walkSpeedMs) {
		List<Geometry> parts = new ArrayList<>();
		Geometry walk = walkingCircle(origin, maxTimeSec * walkSpeedMs);
		if (walk != null) {
			parts.add(walk);
		}
		if (reached != null && sched != null) {
			for (Map.Entry<Id<PtStopFacility>, Double> entry : reached.entrySet()) {
				PtStopFacility stop = sched.getFacilities().get(entry.getKey());
				if (stop == null || stop.getCoord() == null) {
					continue;
				}
				// The remaining time becomes a walking radius; for example 900 s left at 1.11 m/s
				// gives about 1000 m. Stops reached at or after the limit give no circle.
				Geometry circle = walkingCircle(stop.getCoord(),
						(maxTimeSec - entry.getValue()) * walkSpeedMs);
				if (circle != null) {
					parts.add(circle);
				}
			}
		}
		return union(parts);
	}

	/**
	 * Returns null for a missing centre or a radius of zero or less, so callers only add real
	 * parts.
	 */
	private static Geometry walkingCircle(MStudioCoord centre, double radius) {
		if (centre == null || radius <= 0) {
			return null;
		}
		return GF.createPoint(new Coordinate(centre.getX(), centre.getY()))
				.buffer(radius, CIRCLE_QUADRANT_SEGMENTS);
	}

	/**
	 * Null for no parts, so an empty result is null rather than an empty geometry.
	 */
	private static Geometry union(List<Geometry> parts) {
		if (parts.isEmpty()) {
			return null;
		}
		if (parts.size() == 1) {
			return parts.get(0);
		}
		// UnaryUnionOp unions all parts in one pass
		return UnaryUnionOp.union(parts);
	}
}
