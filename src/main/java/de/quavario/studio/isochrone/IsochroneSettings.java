package de.quavario.studio.isochrone;

import de.quavario.simInfra.MStudioTimeFormatUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Everything the isochrone settings can be set to, read once into a snapshot
 * that the calculation works on.
 */
public record IsochroneSettings(
		String mode,
		double maxTimeSec,
		double walkSpeedMs,
		double maxModeSpeedMs,
		boolean eventSpeeds,
		/** Departure time in seconds since midnight. */
		double departureTime,
		double departureWindowSec,
		double transferRadius,
		int maxTransfers,
		double minTransferTimeSec,
		NetworkIsochroneCalculator.Direction direction,
		/** Buffer around the reached links, in metres. */
		double bufferMetres) {

	/**
	 * The transit mode is a label, not a network mode, so it can never clash with a mode name read
	 * from the links.
	 */
	public static final String TRANSIT_MODE = "schedule-based public transit";

	public boolean isTransit() {
		return TRANSIT_MODE.equals(mode);
	}

	/** The settings that apply to the selected mode, as feature attributes. */
	public Map<String, Object> asAttributes() {
		Map<String, Object> a = new LinkedHashMap<>();
		// The long transit label is written as "pt" in the attributes.
		a.put("iso_mode", isTransit() ? "pt" : mode);
		a.put("iso_max_time_min", maxTimeSec / 60.0);
		a.put("iso_walk_kmh", walkSpeedMs * 3.6);
		if (isTransit()) {
			a.put("iso_departure", MStudioTimeFormatUtils.writeTime(departureTime));
			a.put("iso_departure_window_min", departureWindowSec / 60.0);
			a.put("iso_max_transfers", maxTransfers);
			a.put("iso_transfer_radius_m", transferRadius);
			a.put("iso_min_transfer_min", minTransferTimeSec / 60.0);
		}
		else {
			// The attribute values name the stop, matching the wording of the panel's tooltips.
			a.put("iso_direction",
					direction == NetworkIsochroneCalculator.Direction.TO_ORIGIN ? "to_stop" : "from_stop");
			a.put("iso_speed", eventSpeeds ? "events" : "freespeed");
			// The departure time only matters for network modes when event speeds are taken at it.
			if (eventSpeeds) {
				a.put("iso_departure", MStudioTimeFormatUtils.writeTime(departureTime));
			}
			a.put("iso_max_speed_kmh", maxModeSpeedMs * 3.6);
			a.put("iso_buffer_m", bufferMetres);
		}
		return a;
	}
}
