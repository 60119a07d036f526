/*
 * Loads per-link timelines of two dynamic attributes, state and vehicle, from a CSV file, answers
 * which value a link had at a given time, and writes the timelines back out as gzip CSV. parse
 * must run before the query methods return data: it fills the timelines map, the time range and
 * the sets of seen values, and it sorts each link's list by time. getAttributeAtTime relies on
 * that order to stop scanning early. saveToFile writes the same four columns that parse reads.
 */
package de.quavario.studio.railsim;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.MStudioStreams;
import de.quavario.simInfra.network.Link;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

public class RailsimDynamicLinkAttributes {

	/**
	 * Orders states by time alone, so two states at the same time compare equal; Collections.sort
	 * is stable, so such ties keep the order they had in the file.
	 */
	public record AttributeState(double time, String state, String vehicle) implements Comparable<AttributeState> {
		@Override
		public int compareTo(AttributeState other) {
			return Double.compare(this.time, other.time);
		}
	}

	private final Map<Id<Link>, List<AttributeState>> timelines = new TreeMap<>();
	/**
	 * Starts at 0.0, so if every parsed time is negative, for example -5 and -2, maxTime stays 0.0
	 * rather than -2.
	 */
	private double maxTime = 0.0;
	private double minTime = Double.MAX_VALUE;
	private final Set<String> knownDynamicAttributeNames = new TreeSet<>();
	/**
	 * Only the keys state and vehicle are ever put, so getKnownAttribute2KnownValues throws for
	 * any other name.
	 */
	private final Map<String, Set<String>> knownAttributeName2knownValues = new HashMap<>();

	public RailsimDynamicLinkAttributes() {
		// Pre-populate with attributes we know about.
		knownDynamicAttributeNames.add("state");
		knownDynamicAttributeNames.add("vehicle");
		knownAttributeName2knownValues.put("state", new HashSet<>());
		knownAttributeName2knownValues.put("vehicle", new HashSet<>());
	}

	public void parse(File attributesFile) throws IOException {
		// Only the timelines and the time range are reset here; the value sets keep values from
		// earlier parses.
		timelines.clear();
		maxTime = 0.0;
		minTime = Double.MAX_VALUE;

		InputStream is = MStudioStreams.openMaybeCompressed(attributesFile);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			String line = reader.readLine(); // Skip header
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty()) continue;
				// The -1 limit keeps trailing empty fields, so a line such as L1,10.0,free, still
				// has four parts, with an empty vehicle.
				String[] parts = line.split(",", -1);
				if (parts.length < 4) {
					System.err.println("Skipping malformed line in dynamic attributes file: " + line);
					continue;
				}
				try {
					Id<Link> linkId = Id.createIdForLink(parts[0]);
					double time = Double.parseDouble(parts[1]);
					String state = parts[2];
					String vehicle = parts[3];

					knownAttributeName2knownValues.get("state").add(state);
					knownAttributeName2knownValues.get("vehicle").add(vehicle);

					AttributeState attrState = new AttributeState(time, state, vehicle);
					timelines.computeIfAbsent(linkId, k -> new ArrayList<>()).add(attrState);

					if (time > this.maxTime) this.maxTime = time;
					if (time < this.minTime) this.minTime = time;

				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					System.err.println("Skipping malformed line in dynamic attributes file: " + line);
				}
			}
		}

		// With no valid rows, the range becomes [0.0 - 0.0].
		if (minTime == Double.MAX_VALUE) this.minTime = 0.0;

		// Sort each timeline to ensure the history is in chronological order
		for (List<AttributeState> timeline : timelines.values()) {
			// Needed because getAttributeAtTime stops at the first later entry; rows with equal
			// times keep their file order, so the last of them answers a query at that time.
			Collections.sort(timeline);
		}

		System.out.println("Finished parsing dynamic link attributes. Found data for " + timelines.size() + " links. Time range: [" + minTime + " - " + maxTime + "]");
	}

	/**
	 * Saves the parsed link attributes to a compressed CSV file.
	 * @param file The output file
	 */
	public void saveToFile(File file) throws IOException {
		try (PrintWriter pw = new PrintWriter(new GZIPOutputStream(new FileOutputStream(file)))) {
			// Write header
			pw.println("linkId,time,state,vehicle");

			for (Map.Entry<Id<Link>, List<AttributeState>> entry : timelines.entrySet()) {
				String linkId = entry.getKey().toString();
				for (AttributeState state : entry.getValue()) {
					pw.println(linkId + "," + state.time() + "," + state.state() + "," + state.vehicle());
				}
			}
		}
	}

	/**
	 * Scans the link's sorted list and keeps the last state whose time is at or before the query.
	 * With entries at 10, 20 and 30, a query at 25 gives the entry at 20, and a query at 5 gives
	 * null. Also returns null for an unknown link and for names other than state and vehicle,
	 * which are matched case-insensitively.
	 */
	public String getAttributeAtTime(Id<Link> linkId, String attributeName, double time) {
		List<AttributeState> timeline = timelines.get(linkId);
		if (timeline == null || timeline.isEmpty()) return null;

		AttributeState currentState = null;
		// Iterate to find the most recent state change at or before the given time
		for (AttributeState state : timeline) {
			if (state.time() <= time) {
				currentState = state;
			} else {
				// Since the list is sorted, we can stop once a future time is reached
				break;
			}
		}
		if (currentState == null) return null;

		return switch (attributeName.toLowerCase()) {
		case "state" -> currentState.state();
		case "vehicle" -> currentState.vehicle();
		default -> null;
		};
	}

	public Set<String> getKnownDynamicAttributeNames() {
		return Collections.unmodifiableSet(this.knownDynamicAttributeNames);
	}

	public double getMaxTime() {
		return this.maxTime;
	}

	public double getMinTime() {
		return this.minTime;
	}

	/**
	 * Returns a set of all the known values for a specific dynamic attribute.
	 * @param selectedAttribute The name of the attribute (e.g., "state").
	 * @return A set of all known values for that attribute.
	 */
	public Set<String> getKnownAttribute2KnownValues(String selectedAttribute) {
		// Unlike getAttributeAtTime, the name must match exactly, so "State" throws. The returned
		// set is the same one that parse adds to.
		if (knownAttributeName2knownValues.get(selectedAttribute) != null) {
			return knownAttributeName2knownValues.get(selectedAttribute);
		} else {
			throw new RuntimeException("Attribute " + selectedAttribute + " not found. Aborting...");
		}
	}
}
