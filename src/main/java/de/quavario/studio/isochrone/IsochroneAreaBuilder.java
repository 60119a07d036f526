/*
 * Prepares one isochrone search from a settings snapshot and then builds areas around points with
 * it. The constructor checks that the data the chosen mode needs is loaded, and throws
 * IllegalArgumentException if it is not. It then sets up either a transit calculator or a link
 * speed function, so exactly one of transit and linkSpeed is non-null. areaAround runs the
 * matching search and passes its result to IsochronePolygons.
 */
package de.quavario.studio.isochrone;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtSchedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.index.SpatialIndex;

/**
 * Builds isochrone areas around given departure points for one settings
 * snapshot, either on the network or on the transit schedule. Event-based link
 * speeds are cached in a concurrent map, so areas can be built on several
 * threads.
 */
public final class IsochroneAreaBuilder {

	private final IsochroneSettings st;
	private final Network net;
	private final SpatialIndex idx;
	private final PtSchedule sched;
	private final PtIsochroneCalculator transit;
	private final ToDoubleFunction<Link> linkSpeed;

	public IsochroneAreaBuilder(IsochroneSettings settings, Network net, SpatialIndex idx, PtSchedule sched,
			EventsProcessing ev) {
		this.st = settings;
		this.net = net;
		this.idx = idx;
		this.sched = sched;
		// Transit mode needs only the schedule, so net and idx may be null in this branch.
		if (settings.isTransit()) {
			if (sched == null || sched.getFacilities().isEmpty()) {
				throw new IllegalArgumentException("No transit schedule is loaded for the schedule-based isochrone.");
			}
			this.transit = new PtIsochroneCalculator(sched);
			this.linkSpeed = null;
		}
		else {
			if (net == null || idx == null) {
				throw new IllegalArgumentException("No network is loaded for the " + settings.mode() + " isochrone.");
			}
			// A missing events analysis fails here, at construction, instead of on every link
			// lookup.
			if (settings.eventSpeeds() && (ev == null || !ev.isLinkVolumesAnalyzed())) {
				throw new IllegalArgumentException(
						"Event-based speeds need an events file loaded with the Link Volumes analysis.");
			}
			this.transit = null;
			this.linkSpeed = speeds(settings, ev);
		}
	}

	private static ToDoubleFunction<Link> speeds(IsochroneSettings st, EventsProcessing ev) {
		if (!st.eventSpeeds()) {
			// Speeds are floored at 0.1, so a link with freespeed 0 still gets 0.1.
			return link -> Math.max(0.1, link.getFreespeed());
		}
		Map<Id<Link>, Double> cache = new ConcurrentHashMap<>();
		// The time is fixed for this builder, so keying the cache by link id alone is enough.
		double t = st.departureTime();
		// ConcurrentHashMap.computeIfAbsent runs the lookup at most once per link, even across
		// threads.
		return link -> cache.computeIfAbsent(link.getId(), id -> {
			double freespeed = Math.max(0.1, link.getFreespeed());
			try {
				Integer speed = ev.getLinkVolumePerBinTypeAndTime(id, "speed_15min", t);
				// A missing bin or a value of 0 falls back to freespeed, while a bin value of 30
				// becomes 30.0.
				return (speed == null || speed <= 0.1) ? freespeed : speed.doubleValue();
			}
			catch (RuntimeException e) {
				// A failed lookup also caches the freespeed, so it is not retried.
				return freespeed;
			}
		});
	}

	public Geometry areaAround(double x, double y) {
		MStudioCoord origin = new MStudioCoord(x, y);
		if (st.isTransit()) {
			var result = transit.calculate(origin, st.departureTime(), st.departureWindowSec(), st.maxTimeSec(),
					st.walkSpeedMs(), st.transferRadius(), st.maxTransfers(), st.minTransferTimeSec());
			// Stops reached at or after maxTimeSec leave no time to walk, so they add no circle.
			return IsochronePolygons.transitArea(origin, result.reachedStopsRelativeTime, sched, st.maxTimeSec(),
					st.walkSpeedMs());
		}
		NetworkIsochroneCalculator.Result result = NetworkIsochroneCalculator.calculate(net, idx, origin, st.mode(),
				st.maxTimeSec(), st.walkSpeedMs(), st.maxModeSpeedMs(), linkSpeed, st.direction());
		// With bufferMetres 0, the area is only the walking circle around the origin.
		return IsochronePolygons.networkArea(origin, result, net, st.maxTimeSec(), st.walkSpeedMs(),
				st.bufferMetres());
	}
}
