package de.quavario.simInfra.countstations;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.network.Link;

import java.util.Map;
import java.util.TreeMap;

/**
 * A model class for a single station in the {@link Counts} container, used for <strong>Count Data Management</strong>.
 * <p>
 * This class represents a physical or logical measurement point directly on a network link. It holds the metadata
 * required by MATSim for validating and calibrating demand via traffic counts.
 * </p>
 * <p>
 * It acts as a parent for multiple {@link CountMeasurement} objects, allowing storage of different
 * modes and types of data recorded at the same count station.
 * </p>
 *
 * @see Counts
 * @see CountMeasurement
 */
public class CountStation {
	
	/** The ID of the link onto which the count station is placed. */
	private Id<Link> linkId; // this comes through the creator. Is necessary
	
	/** The internal name of the station, displayed in analysis results. */
	private String stationName; // this comes through the creator. Is necessary
	
	/** List of MATSim attributes attached to this station. */
	private final MStudioAttributes attributes = new MStudioAttributes();
	
	// Optional metadata
	private String refType = null;
	/**
	 * Unlike linkId, this id is free text from the file and is not used as a map key.
	 */
	private String id = null;
	private String description = null;
	
	// -------------------------------------------------------------------------
    // Location Data
    // -------------------------------------------------------------------------	
	
	/** X-coordinate (optional). */
	private Double x = null;
	
	/** Y-coordinate (optional). */
	private Double y = null;
	
	/** The collection of measurements recorded at this station, keyed by "networkMode_type". */
	private final Map<String, CountMeasurement> measurements = new TreeMap<String, CountMeasurement>();
	
	/**
	 * Constructs a count station with mandatory link ID and name.
	 *
	 * @param linkId The MATSim Link ID.
	 * @param stationName The user-defined station name.
	 */
	public CountStation(Id<Link> linkId, String stationName) {
		// Neither argument is checked for null; CountsWriter later calls toString on the link ID,
		// so a null linkId fails only at write time.
		this.linkId = linkId;
		this.stationName = stationName;
	}

	// -------------------------------------------------------------------------
    // Getters and Setters
    // -------------------------------------------------------------------------
	
	public String getRefType() { return refType; }
	public void setRefType(String refType) { this.refType = refType; }

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public Double getX() { return x; }
	public void setX(Double x) { this.x = x; }

	public Double getY() { return y; }
	public void setY(Double y) { this.y = y; }

	public Id<Link> getLinkId() { return linkId; }
	public String getStationName() { return stationName; }
	/**
	 * Renaming the station does not rekey it in any containing collection; only the stored name
	 * changes.
	 */
	public void setStationName(String stationName) { this.stationName = stationName; }

	/**
	 * The live map is returned; entries are sorted by their "mode_type" key, which sets the order
	 * in which the writer emits them.
	 */
	public Map<String,CountMeasurement> getMeasurements() { return measurements; }

	// -------------------------------------------------------------------------
    // Measurement Management
    // -------------------------------------------------------------------------
	
	/**
	 * Creates a new measurement object for a specific mode and type, and adds it to the station.
	 * An existing measurement with the same mode and type is replaced.
	 *
	 * @param networkMode The network mode (e.g., "car", "pt").
	 * @param type The measurement type (e.g., "volumes"); if null, the default type is kept.
	 * @param interval The time step in seconds.
	 * @return the new {@link CountMeasurement} object.
	 */
	public CountMeasurement createMeasurement(String networkMode, String type, int interval) {
		
		CountMeasurement measurement = new CountMeasurement(networkMode, interval);
		
		// A null type keeps "volumes", so the key below always has a non-null type part.
		if (type != null) measurement.setType(type);
			
		// The key joins mode and type with "_", e.g. "car_volumes"; a second call for the same
		// pair replaces the earlier measurement and its values.
		String key = networkMode + "_" + measurement.getType();
		measurements.put(key, measurement);
		return measurement;
	}
	
	// -------------------------------------------------------------------------
    // Attributes and Navigation
    // -------------------------------------------------------------------------
	
	/**
	 * Returns the custom MATSim attributes container for this count station.
	 * @return The {@link MStudioAttributes}.
	 */
	public MStudioAttributes getAttributes() {
		return attributes;
	}
	/**
	 * Only the field is changed; the station is not moved to a new key in any container that holds
	 * it.
	 */
	public void setLinkId(Id<Link> linkId) { this.linkId = linkId; }
}
