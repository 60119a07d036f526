package de.quavario.simInfra.countstations;

import java.util.Map;
import java.util.TreeMap;

/**
 * A nested container class used for <strong>Count Data Management</strong>.
 * <p>
 * This class models a single measurement dataset recorded at a specific count station, as stored in a MATSim 
 * {@code counts_v2.xsd} file. It aggregates the measurement metadata (type, mode, interval) with the actual 
 * time-stamped values ({@code <value t="..." val="...">}).
 * </p>
 * <p>
 * It is typically managed by the parent {@link CountStation} class and handled by the {@code CountsReader} and 
 * {@code CountsWriter}.
 * </p>
 *
 * @see CountStation
 * @see Counts
 */
public class CountMeasurement {
	
	/** The MATSim network mode (e.g., "car", "pt") this measurement applies to. */
	private String networkMode;
	
	/** The type of measurement (e.g., "volumes", "travel_times"). Defaults to "volumes". */
	private String type;
	
	/** The measurement interval in seconds (e.g., 3600 for hourly data). */
	private int interval;
	
	/**
	 * The core time series data.
	 * Keys represent the {@code t} (time in seconds), values represent the {@code val} (count or measure). 
	 */
	private final Map<Double, Double> values = new TreeMap<>();
	
	/**
	 * Constructs a new measurement container with a specified mode and interval.
	 *
	 * @param networkMode The mode (e.g. "car").
	 * @param interval The time step in seconds.
	 */
	public CountMeasurement(String networkMode, int interval) {
		this.networkMode = networkMode;
		this.interval = interval;
		// Every new measurement starts as "volumes"; callers replace it with setType when the file
		// gives another type.
		this.type = "volumes";
	}
	
	// -------------------------------------------------------------------------
    // Getters and Setters
    // -------------------------------------------------------------------------

	public String getNetworkMode() { return networkMode; }
	public void setNetworkMode(String networkMode) { this.networkMode = networkMode; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public int getInterval() { return interval; }
	/**
	 * Changing the interval does not touch the stored values, so their times may no longer match
	 * the new step.
	 */
	public void setInterval(int interval) { this.interval = interval; }

	/**
	 * The live map is returned, so callers can add or remove values directly; it iterates in
	 * ascending time order.
	 */
	public Map<Double, Double> getValues() { return values; }
	
	/**
	 * Adds or overwrites a time-series value.
	 *
	 * @param time The time in seconds (t).
	 * @param value The measured value (val).
	 */
	public void addValue(double time, double value) {
		// A second value at the same time replaces the first, so each t holds at most one val.
		values.put(time, value);
	}
}
