/*
 * Collects the stop facilities, lines and minimum transfer times of a schedule in three
 * independent maps; each add or remove touches only its own map, so removing a stop leaves its
 * transfer times in place.
 */
package de.quavario.simInfra.pt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A transit schedule: stop facilities, lines and minimum transfer times between stops.
 * All getters return the live, insertion-ordered maps.
 */
public class PtSchedule {

	private final Map<Id<PtStopFacility>, PtStopFacility> facilities = new LinkedHashMap<>();
	private final Map<Id<PtLine>, PtLine> ptLines = new LinkedHashMap<>();
	/**
	 * Nested by from-stop, then to-stop, with the value in seconds; a pair is stored in one
	 * direction only.
	 */
	private final Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> minimumTransferTimes = new LinkedHashMap<>();
	private final MStudioAttributes attributes = new MStudioAttributes();

	public PtSchedule() {
	}

	public Map<Id<PtStopFacility>, PtStopFacility> getFacilities() {
		return facilities;
	}

	public void addStopFacility(PtStopFacility facility) {
		this.facilities.put(facility.getId(), facility);
	}

	public void removeStopFacility(PtStopFacility facility) {
		this.facilities.remove(facility.getId());
	}

	public Map<Id<PtLine>, PtLine> getPtLines() {
		return ptLines;
	}

	public void addPtLine(PtLine line) {
		this.ptLines.put(line.getId(), line);
	}

	public void removePtLine(PtLine line) {
		this.ptLines.remove(line.getId());
	}

	public Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> getMinimumTransferTimes() {
		return minimumTransferTimes;
	}

	/**
	 * The inner map is created the first time a from-stop is used. Example: (a, b, 120) then (a,
	 * c, 60) gives {a={b=120.0, c=60.0}}; calling (a, b, 90) afterwards overwrites 120 with 90,
	 * and nothing is set for b to a.
	 */
	public void setMinimumTransferTime(Id<PtStopFacility> fromStop, Id<PtStopFacility> toStop, double seconds) {
		this.minimumTransferTimes.computeIfAbsent(fromStop, k -> new LinkedHashMap<>()).put(toStop, seconds);
	}

	public MStudioAttributes getAttributes() {
		return attributes;
	}
}
