package de.quavario.analysis;

import de.quavario.simInfra.signals.SignalGroupState;
import de.quavario.simInfra.simulationEvents.SignalGroupStateChangedEvent;
import de.quavario.simInfra.simulationEvents.SignalGroupStateChangedEventProcessor;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Accumulates {@link SignalGroupStateChangedEvent}s into a per-(systemId, groupId) timeline so
 * the visualizer can render a traffic light state at any simulation time.
 *
 * <p>Memory layout: one {@link TreeMap} per signal group. Each entry maps
 * {@code time -> state} and contains <em>all</em> state changes ever observed — not just the
 * absolute minimum. This keeps {@link #stateAt} O(log n). Total memory is
 * {@code O(total events)}.
 */
public class SignalStateHandler implements SignalGroupStateChangedEventProcessor, Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private final Map<String, Map<String, TreeMap<Double, SignalGroupState>>> states = new HashMap<>();
    private double minTime = Double.POSITIVE_INFINITY;
    private double maxTime = Double.NEGATIVE_INFINITY;
    private int eventCount;

    @Override
    public void process(final SignalGroupStateChangedEvent event) {
        // A second event at the same time for the same group replaces the first, while eventCount
        // still counts both.
        this.states
                .computeIfAbsent(event.getSignalSystemId(), k -> new HashMap<>())
                .computeIfAbsent(event.getSignalGroupId(), k -> new TreeMap<>())
                .put(event.getTime(), event.getState());

        // Min and max start at opposite infinities, so with no events getMinTime is +infinity and
        // getMaxTime is -infinity.
        this.minTime = Math.min(this.minTime, event.getTime());
        this.maxTime = Math.max(this.maxTime, event.getTime());
        this.eventCount++;
    }

    @Override
    public void reset() {
        this.states.clear();
        this.minTime = Double.POSITIVE_INFINITY;
        this.maxTime = Double.NEGATIVE_INFINITY;
        this.eventCount = 0;
    }

    /**
     * Returns the state of a signal group at the given simulation time. Searches the timeline
     * for the largest recorded time ≤ {@code time}; if none exists (the time is before any
     * recorded change) the result is {@code null}.
     */
    public SignalGroupState stateAt(final String systemId, final String groupId, final double time) {
        Map<String, TreeMap<Double, SignalGroupState>> bySystem = this.states.get(systemId);
        if (bySystem == null) return null;
        TreeMap<Double, SignalGroupState> changes = bySystem.get(groupId);
        if (changes == null) return null;
        // floorEntry picks the latest change at or before the time; e.g. changes at 10 and 40,
        // query 25 gives the state set at 10, and query 5 gives null.
        Map.Entry<Double, SignalGroupState> e = changes.floorEntry(time);
        return e == null ? null : e.getValue();
    }

    public boolean hasSystem(final String systemId) {
        return this.states.containsKey(systemId);
    }

    public Set<String> systemIds() {
        // The view is read-only but live, so later events show up in it.
        return Collections.unmodifiableSet(this.states.keySet());
    }

    public Set<String> groupIds(final String systemId) {
        Map<String, TreeMap<Double, SignalGroupState>> bySystem = this.states.get(systemId);
        return bySystem == null ? Set.of() : Collections.unmodifiableSet(bySystem.keySet());
    }

    /** Returns the recorded timeline for a single signal group, sorted by time. Read-only. */
    public NavigableMap<Double, SignalGroupState> changes(final String systemId, final String groupId) {
        Map<String, TreeMap<Double, SignalGroupState>> bySystem = this.states.get(systemId);
        TreeMap<Double, SignalGroupState> changes = bySystem == null ? null : bySystem.get(groupId);
        // The live TreeMap is wrapped read-only so callers cannot alter the timeline.
        return changes == null
                ? Collections.emptyNavigableMap()
                : Collections.unmodifiableNavigableMap(changes);
    }

    public int eventCount() { return this.eventCount; }

    public boolean isEmpty() { return this.eventCount == 0; }

    public double getMinTime() { return this.minTime; }
    public double getMaxTime() { return this.maxTime; }
}
