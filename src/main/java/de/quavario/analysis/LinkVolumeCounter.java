/*
 * Collects per-link traffic statistics from simulation events: entry times per link (overall and
 * per network mode), passenger-weighted entries based on tracked vehicle occupancy, link-to-link
 * transition counts, and 15-minute average speeds measured when a vehicle leaves a link. Entry
 * events append times unsorted. finishProcessing must run before any time-binned query, because it
 * sorts every list (the binary search and the early loop breaks depend on that), sets maxTime and
 * fills the sets of observed values for each attribute name. Queries parse a name such as
 * "volume_hour_car" into mode, base attribute and prefix, then bin the matching list. reset clears
 * the collected data and the per-vehicle state, but not knownAttributeNames, knownAttributeValues
 * or maxTime.
 */
package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.simulationEvents.EnteredLinkEvent;
import de.quavario.simInfra.simulationEvents.EnteredLinkEventProcessor;
import de.quavario.simInfra.simulationEvents.EventProcessor;
import de.quavario.simInfra.simulationEvents.LeftLinkEvent;
import de.quavario.simInfra.simulationEvents.LeftLinkEventProcessor;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEvent;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEventProcessor;
import de.quavario.simInfra.simulationEvents.PersonLeavesVehicleEvent;
import de.quavario.simInfra.simulationEvents.PersonLeavesVehicleEventProcessor;
import de.quavario.simInfra.simulationEvents.TransitDriverStartsEvent;
import de.quavario.simInfra.simulationEvents.TransitDriverStartsEventProcessor;
import de.quavario.simInfra.simulationEvents.VehicleEntersTrafficEvent;
import de.quavario.simInfra.simulationEvents.VehicleEntersTrafficEventProcessor;
import de.quavario.simInfra.simulationEvents.VehicleLeavesTrafficEvent;
import de.quavario.simInfra.simulationEvents.VehicleLeavesTrafficEventProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class LinkVolumeCounter implements
		EnteredLinkEventProcessor,
		LeftLinkEventProcessor,
		EventProcessor,
		VehicleEntersTrafficEventProcessor,
		VehicleLeavesTrafficEventProcessor,
		TransitDriverStartsEventProcessor,
		PersonEntersVehicleEventProcessor,
		PersonLeavesVehicleEventProcessor,
		Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Orders the value strings inside each known-values set built in finishProcessing.
	 */
	private static final Comparator<String> INT_STRING_COMPARATOR = IntStringComparator.INSTANCE;

	/**
	 * Last non-loop link each vehicle entered, used as the "from" side of transition keys; it is
	 * dropped when the vehicle leaves traffic, so transitions never span two trips.
	 */
	private final Map<Id<Vehicle>, Id<Link>> vehicleLastLink = new HashMap<>();
	/**
	 * Keyed by "fromLinkId->toLinkId"; each value is a time at which a vehicle entered the "to"
	 * link.
	 */
	private final Map<String, List<Double>> linkTransitionsTotal = new HashMap<>();
	/**
	 * Same keys as linkTransitionsTotal, but only entries made while the vehicle had passengers,
	 * each weighted by its occupant count.
	 */
	private final Map<String, List<WeightedTime>> linkPassengerTransitionsTotal = new HashMap<>();

	// Link Entry Tracking
	private final Map<Id<Link>, List<Double>> linkEntryTimesTotal = new HashMap<>();
	/**
	 * Mode keys come from vehicle2mode, or "unknown" if no VehicleEntersTrafficEvent was seen for
	 * the vehicle.
	 */
	private final Map<Id<Link>, Map<String, List<Double>>> linkEntryTimesByMode = new HashMap<>();

	// Passenger Tracking
	private final Map<Id<Link>, List<WeightedTime>> linkPassengerTimesTotal = new HashMap<>();
	private final Map<Id<Link>, Map<String, List<WeightedTime>>> linkPassengerTimesByMode = new HashMap<>();
	/**
	 * Count of non-driver persons currently aboard each vehicle; never goes below zero.
	 */
	private final Map<Id<Vehicle>, Integer> currentVehicleOccupancy = new HashMap<>();

	/**
	 * Sets the network reference; it is not serialized.
	 */
	public void setNetwork(Network network) {
		// The network is transient, so after deserialization it is null until this is called;
		// while it is null, entries on any link are counted, loop links are not detected and no
		// speeds are recorded.
		this.network = network;
	}

	// Speed calculation
	private transient Network network;
	/**
	 * Entry time of the link each vehicle is currently on, consumed by the matching LeftLinkEvent.
	 */
	private final Map<Id<Vehicle>, Double> vehicleLinkEntryTimes = new HashMap<>();
	/**
	 * Per link, maps a 15-minute bin index (leave time / 900, truncated) to the speeds recorded in
	 * that bin.
	 */
	private final Map<Id<Link>, Map<Integer, SpeedAccumulator>> linkSpeeds15Min = new HashMap<>();

	/**
	 * Running mean of speeds in one bin. For example, speeds 10.2 and 13.0 give 23.2 / 2 = 11.6,
	 * which getAverage rounds to 12; an empty accumulator yields null.
	 */
	private static class SpeedAccumulator implements Serializable {
		private static final long serialVersionUID = 1L;
		float sumSpeed = 0.0f;
		int count = 0;

		void add(float speed) {
			sumSpeed += speed;
			count++;
		}

		Integer getAverage() {
			return count > 0 ? Math.round(sumSpeed / count) : null;
		}
	}

	// Driver of each transit vehicle, excluded from occupancy
	private final Map<Id<Vehicle>, Id<Person>> ptVehicleDrivers = new HashMap<>();

	/**
	 * Ordered by time only, so sorting a list of these orders it chronologically; weight is the
	 * occupant count at the moment of entry.
	 */
	private static class WeightedTime implements Comparable<WeightedTime>, Serializable {
		private static final long serialVersionUID = 1L;
		final double time;
		final int weight; // Number of passengers

		WeightedTime(double time, int weight) {
			this.time = time;
			this.weight = weight;
		}

		@Override
		public int compareTo(WeightedTime o) {
			return Double.compare(this.time, o.time);
		}
	}

	// Attribute and Mode Tracking
	private final Set<String> knownAttributeNames = new HashSet<>(Set.of(
					"volume_total", "volume_hour", "volume_15min",
					"passengers_total", "passengers_hour", "passengers_15min",
					"speed_15min"
	)
	);
	/**
	 * Attribute name to sorted set of value strings seen across all links and bins; replaced
	 * wholesale by finishProcessing.
	 */
	private final Map<String, Set<String>> knownAttributeValues = new HashMap<>();
	private final Map<Id<Vehicle>, String> vehicle2mode = new HashMap<>();
	private final Set<String> knownVolumeModes = new HashSet<>();
	private final Set<String> knownPassengerModes = new HashSet<>();
	/**
	 * Latest entry time found by finishProcessing; it is the inclusive upper bound for the bin
	 * loops that start at 0.
	 */
	private double maxTime = 0.0;
	private final double minTime = 0.0;
	/**
	 * A cached parse depends on the modes known when the name is first parsed, and entries stay
	 * until reset.
	 */
	private final Map<String, String[]> attributeParseCache = new ConcurrentHashMap<>();

	@Override
	public void process(TransitDriverStartsEvent event) {
		// The driver is remembered so their own boarding and alighting do not count as passengers.
		ptVehicleDrivers.put(event.getVehicleId(), event.getDriverId());
	}

	@Override
	public void process(PersonEntersVehicleEvent event) {
		var driverId = ptVehicleDrivers.get(event.getVehicleId());
		if (driverId != null && driverId.equals(event.getPersonId())) return;
		// merge stores 1 for a vehicle not yet in the map, otherwise it adds 1.
		currentVehicleOccupancy.merge(event.getVehicleId(), 1, Integer::sum);
	}

	@Override
	public void process(PersonLeavesVehicleEvent event) {
		var driverId = ptVehicleDrivers.get(event.getVehicleId());
		if (driverId != null && driverId.equals(event.getPersonId())) return;
		// Decrements, but a count of 1, a missing entry or a non-positive value becomes 0; a leave
		// for an unseen vehicle therefore stores 0.
		currentVehicleOccupancy.compute(event.getVehicleId(), (k, v) -> v != null && v > 1 ? v - 1 : 0);
	}

	@Override
	public void process(EnteredLinkEvent event) {
		// Skip links not in the current network
		if (network != null && !network.getLinks().containsKey(event.getLinkId())) {
			return;
		}

		// The entry time is kept for the speed computed on the later LeftLinkEvent.
		vehicleLinkEntryTimes.put(event.getVehicleId(), event.getTime());
		String mode = vehicle2mode.getOrDefault(event.getVehicleId(), "unknown");

		// 1. Global and Mode-specific entry (Volume)
		linkEntryTimesTotal.computeIfAbsent(event.getLinkId(), k -> new ArrayList<>()).add(event.getTime());
		linkEntryTimesByMode.computeIfAbsent(event.getLinkId(), k -> new HashMap<>())
				.computeIfAbsent(mode, k -> new ArrayList<>()).add(event.getTime());
		// Every mode seen here later gets its own volume_* attribute names in finishProcessing.
		knownVolumeModes.add(mode);

		// 2. Passenger Volume (Weighted)
		int occupants = currentVehicleOccupancy.getOrDefault(event.getVehicleId(), 0);
		// Occupancy at entry time decides the passenger weight; the same WeightedTime object goes
		// into both the total list and the mode list.
		if (occupants > 0) {
			WeightedTime wt = new WeightedTime(event.getTime(), occupants);
			linkPassengerTimesTotal.computeIfAbsent(event.getLinkId(), k -> new ArrayList<>()).add(wt);
			linkPassengerTimesByMode.computeIfAbsent(event.getLinkId(), k -> new HashMap<>())
					.computeIfAbsent(mode, k -> new ArrayList<>()).add(wt);
			knownPassengerModes.add(mode);
		}

		// 3. Transitions (Global and Weighted) - loop links don't replace the last link
		boolean isLoop = false;
		// A link counts as a loop only when the network is set and its from- and to-node ids are
		// equal.
		if (network != null) {
			Link cl = network.getLinks().get(event.getLinkId());
			if (cl != null && cl.getFromNode() != null && cl.getToNode() != null) {
				if (cl.getFromNode().getId().equals(cl.getToNode().getId())) {
					isLoop = true;
				}
			}
		}

		// put both returns the previous link and records this one; a loop link uses get, so it is
		// not recorded. For a path A, loop L, B, this yields transitions A->L and A->B.
		var prevLinkId = isLoop ? vehicleLastLink.get(event.getVehicleId()) : vehicleLastLink.put(event.getVehicleId(), event.getLinkId());
		// The first link after entering traffic has no previous link, so it creates no transition.
		if (prevLinkId != null) {
			String transition = prevLinkId.toString() + "->" + event.getLinkId().toString();
			linkTransitionsTotal.computeIfAbsent(transition, k -> new ArrayList<>()).add(event.getTime());

			if (occupants > 0) {
				linkPassengerTransitionsTotal.computeIfAbsent(transition, k -> new ArrayList<>())
						.add(new WeightedTime(event.getTime(), occupants));
			}
		}
	}

	@Override
	public void process(VehicleEntersTrafficEvent event) {
		// The mode stays attached until VehicleLeavesTrafficEvent removes it, so link entries in
		// between are filed under it.
		vehicle2mode.put(event.getVehicleId(), event.getNetworkMode());
	}

	/**
	 * Call once after all events and before binned queries. With no link entries it returns at
	 * once, leaving maxTime and the known values untouched.
	 */
	public void finishProcessing() {
		// Nothing to process without link entries
		if (linkEntryTimesTotal.isEmpty()) return;

		// Add mode-specific attribute names to the known names
		for (String mode : knownVolumeModes) {
			knownAttributeNames.add("volume_total_" + mode);
			knownAttributeNames.add("volume_hour_" + mode);
			knownAttributeNames.add("volume_15min_" + mode);
		}
		for (String mode : knownPassengerModes) {
			knownAttributeNames.add("passengers_total_" + mode);
			knownAttributeNames.add("passengers_hour_" + mode);
			knownAttributeNames.add("passengers_15min_" + mode);
		}

		// Starts at 0, so maxTime is never negative even if every entry time is.
		double maxTimeFound = 0;
		for (var entry : linkEntryTimesTotal.entrySet()) {
			List<Double> times = entry.getValue();
			// Sorting is required: getTotalVolumeAtTime uses binary search on these lists.
			Collections.sort(times);
            if (!times.isEmpty()) maxTimeFound = Math.max(maxTimeFound, times.get(times.size() - 1));
			var modeMap = linkEntryTimesByMode.get(entry.getKey());
			if (modeMap != null) {
				for (List<Double> modeTimes : modeMap.values()) Collections.sort(modeTimes);
			}
		}

		for (var entry : linkPassengerTimesTotal.entrySet()) {
			List<WeightedTime> times = entry.getValue();
			// The binned weighted sums break early on the first time at or after the bin end,
			// which is only correct on sorted lists.
			Collections.sort(times);
            if (!times.isEmpty()) maxTimeFound = Math.max(maxTimeFound, times.get(times.size() - 1).time);
			var modeMap = linkPassengerTimesByMode.get(entry.getKey());
			if (modeMap != null) {
				for (List<WeightedTime> modeTimes : modeMap.values()) Collections.sort(modeTimes);
			}
		}

		// Transition lists are sorted too, although the node queries scan them linearly.
		for (List<Double> list : linkTransitionsTotal.values()) {
			Collections.sort(list);
		}
		for (List<WeightedTime> list : linkPassengerTransitionsTotal.values()) {
			Collections.sort(list);
		}

		this.maxTime = maxTimeFound;
		// Every known name, speed_15min included, gets a fresh empty set; the populate methods
		// fill only the volume and passenger names.
		knownAttributeNames.forEach(name -> knownAttributeValues.put(name, new TreeSet<>(INT_STRING_COMPARATOR)));

		// Passenger keys are always added together with entry keys, so this union equals the
		// entry-link key set.
		Set<Id<Link>> allLinks = new HashSet<>(linkEntryTimesTotal.keySet());
		allLinks.addAll(linkPassengerTimesTotal.keySet());

		for (Id<Link> linkId : allLinks) {
			// An empty suffix fills the overall names, and "_" + mode fills the mode-specific
			// ones.
			populateKnownValues(linkEntryTimesTotal.get(linkId), "", this.maxTime);
			if (linkEntryTimesByMode.get(linkId) != null) {
				for (var modeEntry : linkEntryTimesByMode.get(linkId).entrySet()) {
					String mode = modeEntry.getKey();
					List<Double> modeTimes = modeEntry.getValue();
					populateKnownValues(modeTimes, "_" + mode, this.maxTime);
				}
			}

			// Passenger values
			populateKnownValuesWeighted(linkPassengerTimesTotal.get(linkId), "", this.maxTime);
			if (linkPassengerTimesByMode.containsKey(linkId)) {
				for (var modeEntry : linkPassengerTimesByMode.get(linkId).entrySet()) {
					populateKnownValuesWeighted(modeEntry.getValue(), "_" + modeEntry.getKey(), this.maxTime);
				}
			}
		}
	}

	/**
	 * Adds the total count and every bin's count, zeros included. With maxSimulationTime 7200, the
	 * hourly loop visits t = 0, 3600 and 7200, so three hourly values are added per list.
	 */
	private void populateKnownValues(List<Double> times, String suffix, double maxSimulationTime) {
		if (times == null || times.isEmpty()) return;

		knownAttributeValues.get("volume_total" + suffix).add(String.valueOf(times.size()));
		// Use absolute intervals starting from 0 for attribute values
		for (double t = 0; t <= maxSimulationTime; t += 3600) {
			int val = getBinnedVolumeAtTime(times, t, 3600);
			knownAttributeValues.get("volume_hour" + suffix).add(String.valueOf(val));
		}
		for (double t = 0; t <= maxSimulationTime; t += 900) {
			int val = getBinnedVolumeAtTime(times, t, 900);
			knownAttributeValues.get("volume_15min" + suffix).add(String.valueOf(val));
		}
	}

	/**
	 * Checks every in/out link pair at the node and counts transition times within [startTime,
	 * endTime], both ends inclusive; pairs with no hits are left out of the result.
	 */
	public Map<String, Integer> getNodeTransitionVolumes(Node node, double startTime, double endTime) {
		Map<String, Integer> result = new HashMap<>();
		for (Link in : node.getIngoingLinks().values()) {
			for (Link out : node.getOutgoingLinks().values()) {
				String transition = in.getId().toString() + "->" + out.getId().toString();
				List<Double> times = linkTransitionsTotal.get(transition);
				if (times != null) {
					int count = 0;
					// Linear scan over all transition times
					for(Double t : times) {
						if (t >= startTime && t <= endTime) count++;
					}
					if (count > 0) result.put(transition, count);
				}
			}
		}
		return result;
	}

	/**
	 * Same pairing and inclusive range as getNodeTransitionVolumes, but sums the occupant weights
	 * instead of counting entries.
	 */
	public Map<String, Integer> getNodeTransitionPassengers(Node node, double startTime, double endTime) {
		Map<String, Integer> result = new HashMap<>();
		for (Link in : node.getIngoingLinks().values()) {
			for (Link out : node.getOutgoingLinks().values()) {
				String transition = in.getId().toString() + "->" + out.getId().toString();
				List<WeightedTime> times = linkPassengerTransitionsTotal.get(transition);
				if (times != null) {
					int count = 0;
					for(WeightedTime wt : times) {
						if (wt.time >= startTime && wt.time <= endTime) count += wt.weight;
					}
					if (count > 0) result.put(transition, count);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the live set, not a copy; for an unknown name, or before finishProcessing, it is an
	 * empty set.
	 */
	public Set<String> getKnownAttributeValues(String attributeName) {
		return knownAttributeValues.getOrDefault(attributeName, Collections.emptySet());
	}

	/**
	 * Read-only view; it also shows the names added later by finishProcessing.
	 */
	public Set<String> getKnownAttributeNames() {
		return Collections.unmodifiableSet(knownAttributeNames);
	}

	/**
	 * Returns {mode, lowercased base, prefix}. The prefix is "passengers" only for names starting
	 * with it; anything else, speed included, is treated as "volume". For example,
	 * "volume_hour_car" with car known gives {"car", "volume_hour", "volume"}. Mode matching is
	 * case-sensitive, and the first match in set iteration order wins.
	 */
	private String[] parseAttributeName(String attributeName) {
		String modeSuffix = "";
		String baseAttribute = attributeName;
		String prefix = "volume";
		Set<String> modesToCheck = knownVolumeModes;

		if (attributeName.startsWith("passengers")) {
			prefix = "passengers";
			modesToCheck = knownPassengerModes;
		}

		for (String mode : modesToCheck) {
			if (attributeName.endsWith("_" + mode)) {
				modeSuffix = mode;
				baseAttribute = attributeName.substring(0, attributeName.length() - (mode.length() + 1));
				break;
			}
		}
		return new String[]{modeSuffix, baseAttribute.toLowerCase(), prefix};
	}

	/**
	 * For passengers, a missing list or an unknown base gives 0; for speed, missing data gives
	 * null; for volume, a missing list gives 0 and an unknown base gives null. Times select a bin
	 * by truncation, so time 4000 with hourly bins reads [3600, 7200).
	 */
	Integer getAttributeAtTime(Id<Link> linkId, String attributeName, double time) {
		String[] parsed = attributeParseCache.computeIfAbsent(attributeName, k -> parseAttributeName(k));
		String modeSuffix = parsed[0];
		String baseAttribute = parsed[1];
		String prefix = parsed[2];

		if ("passengers".equals(prefix)) {
			List<WeightedTime> entryTimes;
			if (modeSuffix.isEmpty()) {
				entryTimes = linkPassengerTimesTotal.get(linkId);
			} else {
				Map<String, List<WeightedTime>> modeMap = linkPassengerTimesByMode.get(linkId);
				entryTimes = (modeMap != null) ? modeMap.get(modeSuffix) : null;
			}
			if (entryTimes == null) return 0;

			return switch (baseAttribute) {
				case "passengers_total" -> entryTimes.stream().mapToInt(wt -> wt.weight).sum();
				case "passengers_hour" -> getBinnedWeightedVolumeAtTime(entryTimes, time, 3600);
				case "passengers_15min" -> getBinnedWeightedVolumeAtTime(entryTimes, time, 900);
				default -> 0;
			};
		}

		if ("speed_15min".equals(baseAttribute)) {
			Map<Integer, SpeedAccumulator> linkBins = linkSpeeds15Min.get(linkId);
			if (linkBins == null) return null;
			// For example, time 1000 / 900 truncates to bin 1, which covers [900, 1800).
			int binIndex = (int) (time / 900.0);
			SpeedAccumulator acc = linkBins.get(binIndex);
			return (acc != null) ? acc.getAverage() : null;
		}

		List<Double> entryTimes;
		if (modeSuffix.isEmpty()) {
			entryTimes = linkEntryTimesTotal.get(linkId);
		} else {
			Map<String, List<Double>> modeMap = linkEntryTimesByMode.get(linkId);
			entryTimes = (modeMap != null) ? modeMap.get(modeSuffix) : null;
		}
		if (entryTimes == null) return 0;

		return switch (baseAttribute) {
			case "volume_total" -> entryTimes.size();
			case "volume_hour" -> getBinnedVolumeAtTime(entryTimes, time, 3600);
			case "volume_15min" -> getBinnedVolumeAtTime(entryTimes, time, 900);
			default -> null;
		};
	}

	/**
	 * Sums weights for times in [binStart, binEnd). For example, time 4000 with bin size 3600
	 * gives binStart 3600 and binEnd 7200; the loop stops at the first time at or after 7200.
	 */
	private int getBinnedWeightedVolumeAtTime(List<WeightedTime> entryTimes, double time, int binSizeInSeconds) {
		double binStart = (int)(time / binSizeInSeconds) * binSizeInSeconds;
		double binEnd = binStart + binSizeInSeconds;
		int sum = 0;
		for (WeightedTime wt : entryTimes) {
			if (wt.time >= binEnd) break; // Early break, list is sorted
			if (wt.time >= binStart) sum += wt.weight;
		}
		return sum;
	}

	/**
	 * Like populateKnownValues, but the values are occupant sums rather than entry counts.
	 */
	private void populateKnownValuesWeighted(List<WeightedTime> times, String suffix, double maxSimulationTime) {
		if (times == null || times.isEmpty()) return;

		int totalSum = times.stream().mapToInt(wt -> wt.weight).sum();
		knownAttributeValues.get("passengers_total" + suffix).add(String.valueOf(totalSum));

		// Use absolute intervals starting from 0 for attribute values
		for (double t = 0; t <= maxSimulationTime; t += 3600) {
			knownAttributeValues.get("passengers_hour" + suffix).add(String.valueOf(getBinnedWeightedVolumeAtTime(times, t, 3600)));
		}
		for (double t = 0; t <= maxSimulationTime; t += 900) {
			knownAttributeValues.get("passengers_15min" + suffix).add(String.valueOf(getBinnedWeightedVolumeAtTime(times, t, 900)));
		}
	}

	/**
	 * Counts entries as cumulative count(≤ binEnd − ε) minus count(≤ binStart − ε). For example,
	 * with times [100, 3600, 3700, 7200] and t = 4000: 3 − 1 = 2, counting 3600 and 3700 but not
	 * 7200.
	 */
	private int getBinnedVolumeAtTime(List<Double> entryTimes, double time, int binSizeInSeconds) {
		double binStart = (int)(time / binSizeInSeconds) * binSizeInSeconds;
		double binEnd = binStart + binSizeInSeconds;

		// Counts entries in [binStart, binEnd); the epsilon handles double precision
		int totalBeforeBinStart = getTotalVolumeAtTime(entryTimes, binStart - 1e-9);
		int totalUpToBinEnd = getTotalVolumeAtTime(entryTimes, binEnd - 1e-9);

		return totalUpToBinEnd - totalBeforeBinStart;
	}

	/**
	 * Returns how many entries are ≤ time in a sorted list. binarySearch may land on any of
	 * several equal values, so on a hit the index moves past the duplicates; on a miss, −index − 1
	 * is the insertion point, which equals that count.
	 */
	private int getTotalVolumeAtTime(List<Double> entryTimes, double time) {
		int index = Collections.binarySearch(entryTimes, time);
		if (index >= 0) {
			while (index + 1 < entryTimes.size() && entryTimes.get(index + 1) == time) {
				index++;
			}
			return index + 1;
		} else {
			return -index - 1;
		}
	}

	/**
	 * Uses only the list size, so it gives the right answer before finishProcessing as well.
	 */
	public Integer getTotalVolumeForLink(Id<Link> linkId) {
		List<Double> entryTimes = linkEntryTimesTotal.get(linkId);
		return (entryTimes == null) ? 0 : entryTimes.size();
	}

	public Integer getTotalPassengersForLink(Id<Link> linkId) {
		List<WeightedTime> entryTimes = linkPassengerTimesTotal.get(linkId);
		return (entryTimes == null) ? 0 : entryTimes.stream().mapToInt(wt -> wt.weight).sum();
	}

	/**
	 * A null mode falls back to the all-mode total; an unknown link or mode gives 0.
	 */
	public Integer getTotalVolumeForLink(Id<Link> linkId, String mode) {
		if (mode == null) {
			return getTotalVolumeForLink(linkId);
		}
		Map<String, List<Double>> modeMap = linkEntryTimesByMode.get(linkId);
		if (modeMap == null) return 0;
		List<Double> entryTimes = modeMap.get(mode);
		return (entryTimes == null) ? 0 : entryTimes.size();
	}

	@Override
	public void reset() {
		vehicleLinkEntryTimes.clear();
		linkSpeeds15Min.clear();
		linkEntryTimesTotal.clear();
		linkEntryTimesByMode.clear();
		vehicle2mode.clear();
		knownVolumeModes.clear();
		knownPassengerModes.clear();
		linkPassengerTimesTotal.clear();
		linkPassengerTimesByMode.clear();
		currentVehicleOccupancy.clear();
		ptVehicleDrivers.clear();
		attributeParseCache.clear();
		vehicleLastLink.clear();
		linkTransitionsTotal.clear();
		linkPassengerTransitionsTotal.clear();
	}

	/**
	 * Stays 0 until finishProcessing finds entries.
	 */
	public double getMaxTime() { return maxTime; }
	public double getMinTime() { return minTime; }

	/**
	 * The bin size comes from the "_hour" or "_15min" suffix; any other base, such as a "_total"
	 * name, returns null. Keys are bin start times in seconds from 0 to maxTime, and only bins
	 * with positive values appear. A link or mode without data returns null rather than an empty
	 * map.
	 */
	public Map<Double, Integer> getLinkVolumeTimeSeries(Id<Link> linkId, String attributeName) {
		String[] parsed = attributeParseCache.computeIfAbsent(attributeName, k -> parseAttributeName(k));
		String modeSuffix = parsed[0];
		String baseAttribute = parsed[1];
		String prefix = parsed[2];

		int binSize;
		if (baseAttribute.endsWith("_hour")) binSize = 3600;
		else if (baseAttribute.endsWith("_15min")) binSize = 900;
		else return null;

		if ("speed_15min".equals(baseAttribute)) {
			Map<Integer, SpeedAccumulator> linkBins = linkSpeeds15Min.get(linkId);
			if (linkBins == null || linkBins.isEmpty()) return null;
			Map<Double, Integer> speedSeries = new HashMap<>();
			for (var binEntry : linkBins.entrySet()) {
				Integer avg = binEntry.getValue().getAverage();
				// Bin index converts back to its start time: bin 3 maps to key 2700.0.
				if (avg != null && avg > 0) speedSeries.put(binEntry.getKey() * 900.0, avg);
			}
			return speedSeries;
		}

		Map<Double, Integer> timeSeries = new HashMap<>();
		if ("passengers".equals(prefix)) {
			List<WeightedTime> entryTimes;
			if (modeSuffix.isEmpty()) {
				entryTimes = linkPassengerTimesTotal.get(linkId);
			} else {
				Map<String, List<WeightedTime>> modeMap = linkPassengerTimesByMode.get(linkId);
				entryTimes = (modeMap != null) ? modeMap.get(modeSuffix) : null;
			}
			if (entryTimes == null || entryTimes.isEmpty()) return null;

			for (double t = 0; t <= maxTime; t += binSize) {
				int vol = getBinnedWeightedVolumeAtTime(entryTimes, t, binSize);
				if (vol > 0) timeSeries.put(t, vol);
			}
		} else {
			List<Double> entryTimes;
			if (modeSuffix.isEmpty()) {
				entryTimes = linkEntryTimesTotal.get(linkId);
			} else {
				Map<String, List<Double>> modeMap = linkEntryTimesByMode.get(linkId);
				entryTimes = (modeMap != null) ? modeMap.get(modeSuffix) : null;
			}
			if (entryTimes == null || entryTimes.isEmpty()) return null;

			for (double t = 0; t <= maxTime; t += binSize) {
				int vol = getBinnedVolumeAtTime(entryTimes, t, binSize);
				if (vol > 0) timeSeries.put(t, vol);
			}
		}
		return timeSeries;
	}

	// --- Implementing Methods for EventProcessors ---

	@Override
	public void process(LeftLinkEvent event) {
		// Removing the entry time ensures each link entry yields at most one speed sample. Travel
		// time has a floor of 1 second, and speed is capped at freespeed. For example, a 500 m
		// link left after 40 s gives 12.5; with freespeed 13.89 the sample is 12.5, binned by
		// leave time.
		Double inTime = vehicleLinkEntryTimes.remove(event.getVehicleId());
		if (inTime != null && network != null) {
			double travelTime = Math.max(1.0, event.getTime() - inTime);
			Link link = network.getLinks().get(event.getLinkId());
			if (link != null) {
				float speed = (float) Math.min(link.getFreespeed(), link.getLengthMeters() / travelTime);
				int binIndex = (int) (event.getTime() / 900.0);
				linkSpeeds15Min.computeIfAbsent(event.getLinkId(), k -> new HashMap<>())
						.computeIfAbsent(binIndex, k -> new SpeedAccumulator()).add(speed);
			}
		}
	}

	@Override
	public void process(VehicleLeavesTrafficEvent event) {
		// Drop per-vehicle state
		vehicle2mode.remove(event.getVehicleId());
		// Occupancy and the transit driver record are not removed here; only
		// PersonLeavesVehicleEvent and reset change them.
		vehicleLinkEntryTimes.remove(event.getVehicleId());
		vehicleLastLink.remove(event.getVehicleId());
	}

}
