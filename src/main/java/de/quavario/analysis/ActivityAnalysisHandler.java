package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.simulationEvents.ActEndEvent;
import de.quavario.simInfra.simulationEvents.ActEndEventProcessor;
import de.quavario.simInfra.simulationEvents.ActStartEvent;
import de.quavario.simInfra.simulationEvents.ActStartEventProcessor;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEvent;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEventProcessor;
import de.quavario.simInfra.simulationEvents.PersonLeavesVehicleEvent;
import de.quavario.simInfra.simulationEvents.PersonLeavesVehicleEventProcessor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Incremental activity analysis handler.
 * Precomputes timeline deltas and maintains a live spatial index so that
 * {@link #getTimelineDelta(double)} and rendering calls only process what changed
 * instead of scanning all activities.
 * <p>
 * Memory notes:
 * - Spatial index holds only currently active activities (bounded by concurrency).
 * - Timeline events: 2 per activity (start & end) stored in a flat list.
 */
public class ActivityAnalysisHandler implements
		ActStartEventProcessor,
		ActEndEventProcessor,
		PersonEntersVehicleEventProcessor,
		PersonLeavesVehicleEventProcessor,
		Serializable {

	private static final long serialVersionUID = 1L;

	// =============== Records ===============

	public record PersonActivityInfo(
			Id<Person> personId,
			Id<Link> linkId,
			String actType,
			double startTime,
			double endTime,
			Map<String, Object> attributes,
			MStudioCoord coord
	) implements Serializable {
		@Override public int hashCode() {
			// Equality and hash use only personId and startTime, so two activities of one person
			// starting at the same time count as one in every set here, including the active set
			// and getAllActivities.
			return personId.hashCode() ^ Double.hashCode(startTime);
		}
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof PersonActivityInfo that)) return false;
			return Double.compare(that.startTime, startTime) == 0 && personId.equals(that.personId);
		}
	}

	/** Timeline entry (immutable). */
	private record TimelineEvent(double time, PersonActivityInfo activity, boolean isStart) implements Comparable<TimelineEvent>, Serializable {
		/**
		 * Orders by time only. Collections.sort is stable, so events with equal times keep their
		 * insertion order; a zero-length activity therefore still has its start applied before its
		 * end.
		 */
		@Override public int compareTo(TimelineEvent o) { return Double.compare(this.time, o.time); }
	}

	/** Delta to apply at current rendering time. */
	public record ActivityDelta(List<PersonActivityInfo> started,
	                            List<PersonActivityInfo> ended) implements Serializable {}

	/** Internal vehicle usage interval (immutable). */
	private record VehicleInterval(Id<Vehicle> vehicleId, double start, double end) implements Serializable {}

	// =============== Core State ===============

	// Working maps (cleared after processing)
	private final Map<Id<Person>, ActStartEvent> ongoingActivities = new HashMap<>();
	private final Map<Id<Person>, PersonEntersVehicleEvent> ongoingVehicleEntry = new HashMap<>();

	// Persistent per-person data for location lookups
	private final Map<Id<Person>, List<PersonActivityInfo>> personActivitiesMap = new HashMap<>();
	private final Map<Id<Person>, List<VehicleInterval>> personVehicleMap = new HashMap<>();

	// Used to resolve coordinates from link ids
	private transient Network network;

	private final List<TimelineEvent> masterTimeline = new ArrayList<>();
	private final Set<PersonActivityInfo> currentActiveSet = new HashSet<>();

	private transient Quadtree activeSpatialIndex = new Quadtree(); // not serialized
	private boolean spatialIndexInSync = true; // false after restore

	// Iteration state: shared cursor + last time
	private int timelineCursor = 0;      // next unprocessed event index
	private double lastQueryTime = -1.0; // last time we applied deltas up to

	// Metadata
	private final Set<String> knownActivityTypes = new HashSet<>();
	private double maxTime = Double.MIN_VALUE;
	private double minTime = Double.MAX_VALUE;

	// Lifecycle
	private boolean processingFinished = false;

	// =============== Constructor ===============

	public ActivityAnalysisHandler(Network network) {
		this.network = network;
	}

	public void setNetwork(Network network) { this.network = network; }

	// =============== Serialisation Support ===============

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Rebuild transient structures
		activeSpatialIndex = new Quadtree();
		// The quadtree is transient, so it starts empty and is rebuilt on the next call that
		// maintains the index. The network is also transient and must be supplied again through
		// setNetwork.
		spatialIndexInSync = false;     // We will rebuild lazily when needed
		// Resetting lastQueryTime to -1 means the next query never counts as a backward step, so
		// playback continues from the start of the timeline.
		timelineCursor = 0;
		currentActiveSet.clear();
		lastQueryTime = -1.0;
	}

	// =============== Handler Callbacks ===============

	@Override
	public void process(ActStartEvent event) {
		trackTime(event.getTime());
		knownActivityTypes.add(event.getActType());
		// A new start while one is still open closes the earlier activity at this start's time, so
		// a missing end event never leaves two open activities for one person.
		ActStartEvent previousStart = ongoingActivities.remove(event.getPersonId());
		if (previousStart != null) {
			createTimelineEntries(previousStart, event.getTime());
		}
		ongoingActivities.put(event.getPersonId(), event);
	}

	@Override
	public void process(ActEndEvent event) {
		trackTime(event.getTime());
		knownActivityTypes.add(event.getActType());
		ActStartEvent start = ongoingActivities.remove(event.getPersonId());
		if (start != null) {
			createTimelineEntries(start, event.getTime());
		} else {
			// Start time assumed to be effectively 0.0
			var morningStart = new ActStartEvent(0., event.getPersonId(), event.getActType(), event.getCoord(), event.getLinkId(), event.getFacilityId());
			createTimelineEntries(morningStart, event.getTime());
		}
	}

	@Override
	public void process(PersonEntersVehicleEvent event) {
		trackTime(event.getTime());
		ongoingVehicleEntry.put(event.getPersonId(), event);
	}

	@Override
	public void process(PersonLeavesVehicleEvent event) {
		trackTime(event.getTime());
		// A leave without a recorded entry is dropped; only paired enter/leave events produce an
		// interval.
		PersonEntersVehicleEvent entry = ongoingVehicleEntry.remove(event.getPersonId());
		if (entry != null) {
			VehicleInterval interval = new VehicleInterval(
					entry.getVehicleId(),
					entry.getTime(),
					event.getTime());
			personVehicleMap.computeIfAbsent(event.getPersonId(), k -> new ArrayList<>()).add(interval);
		}
	}

	// =============== Build / Preprocess ===============

	private void createTimelineEntries(ActStartEvent start, double endTime) {
		MStudioCoord c = resolveCoord(start);
		// Activities with no coordinate and no resolvable link are skipped entirely: they never
		// reach the timeline or the per-person map, so location lookups cannot find them.
		if (c == null) return;

		// Defensive copy of the attributes
		Map<String, Object> attrs = new HashMap<>(start.getAttributes());

		PersonActivityInfo info = new PersonActivityInfo(
				start.getPersonId(),
				start.getLinkId(),
				start.getActType(),
				start.getTime(),
				endTime,
				attrs,
				c
		);

		// Append timeline events and mirror into per-person map
		masterTimeline.add(new TimelineEvent(start.getTime(), info, true));
		// Both events share the same info instance, so the end event removes exactly what the
		// start event added to the active set.
		masterTimeline.add(new TimelineEvent(endTime, info, false));
		personActivitiesMap.computeIfAbsent(start.getPersonId(), k -> new ArrayList<>()).add(info);
	}

	/**
	 * Finalises preprocessing: flush unfinished activities, clear working maps, sort timeline.
	 */
	public void finishProcessing() {
		// Flush unfinished starts
		for (ActStartEvent start : ongoingActivities.values()) {
			// Unfinished activities end at positive infinity, so they stay active for any query
			// time after their start.
			createTimelineEntries(start, Double.POSITIVE_INFINITY);
		}
		ongoingActivities.clear();

		// Flush unfinished vehicle entries
		for (PersonEntersVehicleEvent entry : ongoingVehicleEntry.values()) {
			VehicleInterval interval = new VehicleInterval(
					entry.getVehicleId(), entry.getTime(), Double.POSITIVE_INFINITY);
			personVehicleMap.computeIfAbsent(entry.getPersonId(), k -> new ArrayList<>()).add(interval);
		}
		ongoingVehicleEntry.clear();

		// Sort by time
		Collections.sort(masterTimeline);

		// Mark processing complete
		processingFinished = true;

		// Nothing is active yet, so the index is consistent
		spatialIndexInSync = true;
	}

	// =============== Querying: Times/Locations ===============

	public Object getPersonLocation(Id<Person> personId, double time) {
		List<PersonActivityInfo> acts = personActivitiesMap.get(personId);
		if (acts != null) {
			for (PersonActivityInfo act : acts) {
				// Bounds are inclusive and the first match wins, so at a shared boundary time the
				// activity listed first is returned. Activities take precedence over vehicles. The
				// result is either an activity info, a vehicle id or null.
				if (time >= act.startTime() && time <= act.endTime()) {
					return act;
				}
			}
		}
		List<VehicleInterval> vehicles = personVehicleMap.get(personId);
		if (vehicles != null) {
			for (VehicleInterval v : vehicles) {
				if (time >= v.start && time <= v.end) {
					return v.vehicleId;
				}
			}
		}
		return null;
	}

	// =============== Querying: Timeline Iteration ===============

	/**
	 * Compute deltas between the last processed time and 'currentTime', keeping the
	 * spatial index up to date (the rendering layer can then call getVisibleActivities()).
	 */
	public ActivityDelta getTimelineDelta(double currentTime) {
		return getTimelineDelta(currentTime, true); // default: maintain index immediately
	}

	/**
	 * Compute timeline deltas between the last processing time and currentTime.
	 *
	 * @param currentTime           target time
	 * @param maintainSpatialIndex  if true -> update the quadtree on each insert/remove immediately;
	 *                              if false -> skip index updates now and mark index dirty
	 *                              (it will be rebuilt on the next call with index maintenance).
	 */
	public ActivityDelta getTimelineDelta(double currentTime, boolean maintainSpatialIndex) {
		if (!processingFinished) {
			return new ActivityDelta(Collections.emptyList(), Collections.emptyList());
		}

		// If time moved backwards (seek/reset), reset state
		if (currentTime < lastQueryTime) {
			resetTimelineState();
			spatialIndexInSync = true; // freshly built from scratch
		}

		// If we maintain the quadtree but it's out of sync,
		// do a one-off rebuild *now* before applying deltas.
		if (maintainSpatialIndex && !spatialIndexInSync) {
			activeSpatialIndex = new Quadtree();
			for (PersonActivityInfo act : currentActiveSet) {
				MStudioCoord c = act.coord();
				activeSpatialIndex.insert(new Envelope(c.getX(), c.getX(), c.getY(), c.getY()), act);
			}
			spatialIndexInSync = true;
		}

		List<PersonActivityInfo> started = new ArrayList<>();
		List<PersonActivityInfo> ended = new ArrayList<>();

		while (timelineCursor < masterTimeline.size()) {
			TimelineEvent evt = masterTimeline.get(timelineCursor);
			if (evt.time > currentTime) break;

			if (evt.isStart) {
				// The set guards against applying a start twice, for example for duplicate
				// activities that compare equal, and only real changes are reported in the delta.
				if (currentActiveSet.add(evt.activity)) {
					started.add(evt.activity);
					// Optional: update quadtree immediately for the rendering path
					if (maintainSpatialIndex && spatialIndexInSync) {
						MStudioCoord c = evt.activity.coord();
						activeSpatialIndex.insert(
								new Envelope(c.getX(), c.getX(), c.getY(), c.getY()), evt.activity);
					}
				}
			} else {
				if (currentActiveSet.remove(evt.activity)) {
					ended.add(evt.activity);
					// Optional: update quadtree immediately for the rendering path
					if (maintainSpatialIndex && spatialIndexInSync) {
						MStudioCoord c = evt.activity.coord();
						// Removal must use the same point envelope that was used on insert, or the
						// quadtree may not find the item.
						activeSpatialIndex.remove(
								new Envelope(c.getX(), c.getX(), c.getY(), c.getY()), evt.activity);
					}
				}
			}
			timelineCursor++;
		}

		// If we are NOT updating the index per event but deltas occurred, invalidate it now
		if (!maintainSpatialIndex && (!started.isEmpty() || !ended.isEmpty())) {
			spatialIndexInSync = false;
		}

		// Events at or before currentTime have been consumed. A later call with the same time
		// therefore yields empty deltas.
		lastQueryTime = currentTime;
		return new ActivityDelta(started, ended);
	}

	private void resetTimelineState() {
		timelineCursor = 0;
		currentActiveSet.clear();
		activeSpatialIndex = new Quadtree(); // fresh empty
		spatialIndexInSync = true;           // empty already consistent
		lastQueryTime = -1.0;
	}

	// =============== Querying: Active Activities ===============

	/**
	 * Return currently active activities intersecting the supplied envelope (or all currently active
	 * activities when envelope is null). Assumes getTimelineDelta() was invoked first for the current frame.
	 * Falls back to a linear scan when the spatial index is out of sync.
	 */
	public List<PersonActivityInfo> getVisibleActivities(Envelope visibleArea) {
		if (visibleArea == null) {
			// A copy, so the caller may modify it without affecting the active set.
			return new ArrayList<>(currentActiveSet);
		}

		if (spatialIndexInSync) {
			// The quadtree returns candidates from the nodes it visits, which may include points
			// outside the envelope, so those are filtered out here by exact bounds.
			List<PersonActivityInfo> visible = activeSpatialIndex.query(visibleArea);
			visible.removeIf(act -> !visibleArea.intersects(act.coord().getX(), act.coord().getY()));
			return visible;
		} else {
			// Fallback: linear scan over the active set
			List<PersonActivityInfo> visible = new ArrayList<>();
			double minX = visibleArea.getMinX();
			double maxX = visibleArea.getMaxX();
			double minY = visibleArea.getMinY();
			double maxY = visibleArea.getMaxY();
			for (PersonActivityInfo act : currentActiveSet) {
				MStudioCoord c = act.coord();
				double x = c.getX();
				double y = c.getY();
				if (x >= minX && x <= maxX &&
						y >= minY && y <= maxY) {
					visible.add(act);
				}
			}
			return visible;
		}
	}

	/**
	 * Accessor returning the incremental active set; currentTime is not used.
	 */
	public Set<PersonActivityInfo> getActivitiesAtTimeIncremental(double currentTime) {
		// Caller should have stepped the timeline; we just expose the active set
		return Collections.unmodifiableSet(currentActiveSet);
	}

	// =============== Helpers ===============

	private MStudioCoord resolveCoord(ActStartEvent start) {
		if (start.getCoord() != null) return start.getCoord();
		// The event coordinate takes priority. The link's coordinate is used only when a network
		// is set and the link exists in it.
		if (start.getLinkId() != null && network != null) {
			Link l = network.getLinks().get(start.getLinkId());
			return l != null ? l.getCoord() : null;
		}
		return null;
	}

	private void trackTime(double t) {
		maxTime = Math.max(maxTime, t);
		minTime = Math.min(minTime, t);
	}

	// =============== Metadata Accessors ===============

	public List<PersonActivityInfo> getAllActivities() {
		// Each activity appears twice in the timeline (start and end), so deduplicate
		Set<PersonActivityInfo> unique = new HashSet<>();
		for (TimelineEvent e : masterTimeline) {
			unique.add(e.activity);
		}

		// Set order is unspecified, so callers must not rely on the time order of this list.
		return new ArrayList<>(unique);
	}

	public double getMaxTime() {
		return maxTime;
	}

	public double getMinTime() {
		return minTime;
	}

	public Set<String> getKnownActivityTypes() {
		return Collections.unmodifiableSet(knownActivityTypes);
	}

	// =============== Reset / Clear ===============

	@Override
	public void reset() {
		ongoingActivities.clear();
		ongoingVehicleEntry.clear();
		personActivitiesMap.clear();
		personVehicleMap.clear();

		masterTimeline.clear();
		// Also resets the cursor, the active set and the index, so a later finishProcessing starts
		// from a clean state.
		resetTimelineState();

		// Delta queries return empty results until finishProcessing is called again.
		processingFinished = false;
		knownActivityTypes.clear();
	}
}
