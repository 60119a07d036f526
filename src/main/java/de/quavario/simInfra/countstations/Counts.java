package de.quavario.simInfra.countstations;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.network.Link;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The container of all {@link CountStation}s of a counts file, used for <strong>Count Data Management</strong>.
 * <p>
 * It holds the header data of the file (name, description, source, year) and the stations, keyed by the
 * ID of the link they are placed on.
 * </p>
 *
 * @see CountStation
 * @see CountMeasurement
 */
public class Counts {

	/** The stations keyed by link ID, in insertion order. */
	private final Map<Id<Link>, CountStation> counts = new LinkedHashMap<>();

	/** List of MATSim attributes attached to the container. */
	private final MStudioAttributes attributes = new MStudioAttributes();

	private String name = null;
	private String description = null;
	private String source = null;
	/** 0 means the year is unset. */
	private int year = 0;

	/**
	 * Creates a station on the given link and adds it; an existing station on the same link is replaced.
	 *
	 * @param linkId The MATSim Link ID.
	 * @param stationName The station name.
	 * @return The new station.
	 */
	public CountStation createAndAddCount(Id<Link> linkId, String stationName) {
		CountStation station = new CountStation(linkId, stationName);
		counts.put(linkId, station);
		return station;
	}

	/**
	 * Removes the station on the given link.
	 *
	 * @param linkId The MATSim Link ID.
	 * @return The removed station, or <code>null</code> if there was none.
	 */
	public CountStation removeCount(Id<Link> linkId) {
		return counts.remove(linkId);
	}

	/**
	 * @return The live map of stations keyed by link ID.
	 */
	public Map<Id<Link>, CountStation> getCounts() { return counts; }

	public MStudioAttributes getAttributes() { return attributes; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public String getSource() { return source; }
	public void setSource(String source) { this.source = source; }

	public int getYear() { return year; }
	public void setYear(int year) { this.year = year; }
}
