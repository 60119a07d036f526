/*
 * Holds amber and red-amber durations at three levels: global defaults, per-system defaults and
 * per-signal values keyed by system and signal id. amberFor and redAmberFor resolve a value by
 * checking the signal's own Times, then the system defaults, then the global defaults, taking the
 * first level whose field is non-null. When no level sets the field they return 0. copy duplicates
 * every Times object and map, so edits to the copy do not reach the original.
 */
package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;

import java.util.LinkedHashMap;
import java.util.Map;

public class AmberTimes {

	/**
	 * Either field may be null, which means "not set at this level" and lets lookup fall through
	 * to the next level.
	 */
	public static class Times {
		private Integer redAmber;
		private Integer amber;

		public Times(Integer redAmber, Integer amber) {
			this.redAmber = redAmber;
			this.amber = amber;
		}

		public Integer getRedAmber() {
			return redAmber;
		}

		public void setRedAmber(Integer redAmber) {
			this.redAmber = redAmber;
		}

		public Integer getAmber() {
			return amber;
		}

		public void setAmber(Integer amber) {
			this.amber = amber;
		}

		Times copy() {
			return new Times(redAmber, amber);
		}
	}

	public static class SystemTimes {
		private Times systemDefaults;
		private final Map<Id<Signal>, Times> signalTimes = new LinkedHashMap<>();

		public Times getSystemDefaults() {
			return systemDefaults;
		}

		public void setSystemDefaults(Times systemDefaults) {
			this.systemDefaults = systemDefaults;
		}

		public Map<Id<Signal>, Times> getSignalTimes() {
			return signalTimes;
		}

		SystemTimes copy() {
			SystemTimes c = new SystemTimes();
			c.systemDefaults = systemDefaults == null ? null : systemDefaults.copy();
			signalTimes.forEach((k, v) -> c.signalTimes.put(k, v.copy()));
			return c;
		}
	}

	private Times globalDefaults;
	private Double amberTimeGreen;
	private final Map<Id<SignalSystem>, SystemTimes> systems = new LinkedHashMap<>();

	public Times getGlobalDefaults() {
		return globalDefaults;
	}

	public void setGlobalDefaults(Times globalDefaults) {
		this.globalDefaults = globalDefaults;
	}

	public Double getAmberTimeGreen() {
		return amberTimeGreen;
	}

	public void setAmberTimeGreen(Double amberTimeGreen) {
		this.amberTimeGreen = amberTimeGreen;
	}

	public Map<Id<SignalSystem>, SystemTimes> getSystems() {
		return systems;
	}

	/** Resolves the amber (end-of-green) gap: signal level, then system defaults, then global. */
	public int amberFor(Id<SignalSystem> system, Id<Signal> signal) {
		Integer v = lookup(system, signal, false);
		// Example: with signal Times(null, 3) and system defaults (2, 4), amberFor gives 3 from
		// the signal, and redAmberFor skips the signal's null and gives 2 from the system.
		return v == null ? 0 : v;
	}

	/** Resolves the red+amber gap, with the same inheritance order as {@link #amberFor}. */
	public int redAmberFor(Id<SignalSystem> system, Id<Signal> signal) {
		Integer v = lookup(system, signal, true);
		return v == null ? 0 : v;
	}

	private Integer lookup(Id<SignalSystem> system, Id<Signal> signal, boolean redAmber) {
		SystemTimes st = systems.get(system);
		if (st != null) {
			// A null signal id skips the signal level and starts at the system defaults.
			Times own = signal == null ? null : st.signalTimes.get(signal);
			Integer v = pick(own, redAmber);
			if (v != null) return v;
			v = pick(st.systemDefaults, redAmber);
			if (v != null) return v;
		}
		// Reached when the system id is unknown or when neither the signal nor the system level
		// sets the requested field.
		return pick(globalDefaults, redAmber);
	}

	private static Integer pick(Times t, boolean redAmber) {
		if (t == null) return null;
		return redAmber ? t.redAmber : t.amber;
	}

	/**
	 * The Times objects and maps are rebuilt, but id keys and boxed values are shared with the
	 * original.
	 */
	AmberTimes copy() {
		AmberTimes c = new AmberTimes();
		c.globalDefaults = globalDefaults == null ? null : globalDefaults.copy();
		c.amberTimeGreen = amberTimeGreen;
		systems.forEach((k, v) -> c.systems.put(k, v.copy()));
		return c;
	}
}
