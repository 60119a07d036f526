/*
 * Stores intergreen seconds in a nested map keyed by system, then ending signal group, then
 * beginning signal group. put creates missing inner maps on demand and overwrites any value
 * already stored for the same triple. get follows the same path and returns null as soon as a
 * level is missing. Entries are directional, so (A ending, B beginning) is separate from (B
 * ending, A beginning).
 */
package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;

import java.util.LinkedHashMap;
import java.util.Map;

public class IntergreenTimes {

	private final Map<Id<SignalSystem>, Map<Id<SignalGroup>, Map<Id<SignalGroup>, Integer>>> systems = new LinkedHashMap<>();

	public Map<Id<SignalSystem>, Map<Id<SignalGroup>, Map<Id<SignalGroup>, Integer>>> getSystems() {
		return systems;
	}

	public void put(Id<SignalSystem> system, Id<SignalGroup> ending, Id<SignalGroup> beginning, Integer seconds) {
		systems.computeIfAbsent(system, k -> new LinkedHashMap<>())
				.computeIfAbsent(ending, k -> new LinkedHashMap<>())
				.put(beginning, seconds);
	}

	/** Returns {@code null} when no entry is defined for the given pair. */
	public Integer get(Id<SignalSystem> system, Id<SignalGroup> ending, Id<SignalGroup> beginning) {
		Map<Id<SignalGroup>, Map<Id<SignalGroup>, Integer>> bySystem = systems.get(system);
		if (bySystem == null) return null;
		Map<Id<SignalGroup>, Integer> byEnding = bySystem.get(ending);
		// A stored null value also comes back as null, the same as an absent entry.
		return byEnding == null ? null : byEnding.get(beginning);
	}

	IntergreenTimes copy() {
		IntergreenTimes c = new IntergreenTimes();
		systems.forEach((sys, m) -> {
			Map<Id<SignalGroup>, Map<Id<SignalGroup>, Integer>> mc = new LinkedHashMap<>();
			// Each innermost map is copied as well, so put on the copy leaves the original
			// untouched.
			m.forEach((end, b) -> mc.put(end, new LinkedHashMap<>(b)));
			c.systems.put(sys, mc);
		});
		return c;
	}
}
