package de.quavario.studio.population;

import de.quavario.simInfra.population.FacilityActivityOption;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text form of the opening times of a facility activity option. The visible string is like
 * "mon 08:00:00-12:00:00; mon 13:00:00-17:00:00; sat 10:00:00-15:00:00": several opening times
 * separated by {@code ;} (a break between two time windows is simply a second opening time).
 */
public final class FacilityOpenTimes {

	private FacilityOpenTimes() {
	}

	/** The day codes accepted for an opening time. */
	public static final List<String> DAYS = List.of("wk", "wkday", "wkend", "mon", "tue", "wed", "thu", "fri", "sat", "sun");

	/** Day used when an entry names none. */
	public static final String DEFAULT_DAY = "wk";

	/** A parsed opening time, e.g. {@code wk 08:00:00-12:00:00}; {@code day} is one of {@link #DAYS}. */
	public record OpenTimeSpec(String day, String start, String end) {
	}

	/** {@code [day] start-end}; the day is optional. */
	private static final Pattern ENTRY = Pattern.compile(
			"^(?:([A-Za-z]+)\\s+)?(-?\\d{1,3}(?::\\d{1,2}){1,2})\\s*(?:-|\u2013|to)\\s*(-?\\d{1,3}(?::\\d{1,2}){1,2})$");

	/** H:MM or H:MM:SS, with up to three hour digits. */
	private static final Pattern TIME = Pattern.compile("^(\\d{1,3}):(\\d{1,2})(?::(\\d{1,2}))?$");

	/** The editable text for an opening time option, or {@code ""} when it has none. */
	public static String format(FacilityActivityOption option) {
		if ((option == null) || !option.hasOpenTimes()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (FacilityActivityOption.OpenTime ot : option.getOpenTimes()) {
			if (sb.length() > 0) sb.append("; ");
			sb.append(formatOne(ot));
		}
		return sb.toString();
	}

	/** {@code day start-end}, with the day omitted when it is blank. */
	public static String formatOne(FacilityActivityOption.OpenTime openTime) {
		if (openTime == null) return "";
		StringBuilder sb = new StringBuilder();
		if ((openTime.getDay() != null) && !openTime.getDay().isBlank()) {
			sb.append(openTime.getDay().trim()).append(' ');
		}
		sb.append(openTime.getStartTime() == null ? "" : openTime.getStartTime().trim());
		sb.append('-');
		sb.append(openTime.getEndTime() == null ? "" : openTime.getEndTime().trim());
		return sb.toString();
	}

	/**
	 * Parses the column text into its open time specifications. An empty text means "no opening times" (returning
	 * an empty list), every other entry must be {@code [day] start-end}; a day outside {@link #DAYS} or a broken
	 * time throws instead of storing a string the simulation cannot read.
	 */
	public static List<OpenTimeSpec> parse(String text) {
		List<OpenTimeSpec> parsed = new ArrayList<>();
		if ((text == null) || text.isBlank()) {
			return parsed;
		}
		// Entries may be separated by ';', '|' or newline; empty pieces such as a trailing ';' are
		// skipped.
		for (String raw : text.split("[;|\n]")) {
			String entry = raw.trim();
			if (entry.isEmpty()) continue;
			Matcher m = ENTRY.matcher(entry);
			if (!m.matches()) {
				throw new IllegalArgumentException("\"" + entry
						+ "\" is not an opening time. Write it as \"wk 08:00:00-18:00:00\", and separate several with \";\".");
			}
			// The day is lowercased before checking, so "Mon" is accepted and stored as "mon"; a
			// missing day becomes "wk".
			String day = (m.group(1) == null) ? DEFAULT_DAY : m.group(1).trim().toLowerCase();
			if (!DAYS.contains(day)) {
				throw new IllegalArgumentException("\"" + day + "\" is not a day. Use one of " + String.join(", ", DAYS) + ".");
			}
			// Both times are normalized here, so "8:5-12:0" is stored as 08:05:00 and 12:00:00.
			parsed.add(new OpenTimeSpec(day, normalizeTime(m.group(2)), normalizeTime(m.group(3))));
		}
		return parsed;
	}

	/**
	 * Stores the parsed opening times in the option; an empty text removes all stored opening times instead of
	 * restricting the option to the empty time window. Throws on the first unreadable opening time, so nothing is
	 * half-written.
	 */
	public static void apply(FacilityActivityOption option, String text) {
		if (option == null) {
			return;
		}
		// Parsing happens completely before the stored list is cleared, so a bad entry throws with
		// the old opening times still in place.
		List<OpenTimeSpec> parsed = parse(text);
		// Clearing is guarded by hasOpenTimes, since the option may hold no list at all when it
		// has no opening times.
		if (option.hasOpenTimes()) {
			option.getOpenTimes().clear();
		}
		for (OpenTimeSpec spec : parsed) {
			option.addOpenTime(spec.day(), spec.start(), spec.end());
		}
	}

	/**
	 * {@code 8:5} &rarr; {@code 08:05:00}. Throws on a time that is not a time.
	 */
	public static String normalizeTime(String value) {
		String s = (value == null) ? "" : value.trim();
		Matcher m = TIME.matcher(s);
		if (!m.matches()) {
			throw new IllegalArgumentException("\"" + s + "\" is not a time. Write it as HH:MM:SS.");
		}
		// Hours are not capped at 23: up to three digits are accepted, so "25:30" becomes 25:30:00
		// for times past midnight.
		int hours = Integer.parseInt(m.group(1));
		int minutes = Integer.parseInt(m.group(2));
		int seconds = (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3));
		if ((minutes > 59) || (seconds > 59)) {
			throw new IllegalArgumentException("\"" + s + "\" is not a time: minutes and seconds run from 00 to 59.");
		}
		// The hour pads to at least two digits but keeps a third, so "100:0" becomes 100:00:00.
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/* ---------------------------------------------------------------- *
	 *  Day | Start | End cells of the first opening time                  *
	 * ---------------------------------------------------------------- */

	/** The day cell: the weekday of the first opening time, or {@code ""} when the option has none. */
	public static String firstDay(FacilityActivityOption option) {
		FacilityActivityOption.OpenTime first = first(option);
		return (first == null || first.getDay() == null) ? "" : first.getDay();
	}

	/** The start cell: the start of the first opening time, or {@code ""}. */
	public static String firstStart(FacilityActivityOption option) {
		FacilityActivityOption.OpenTime first = first(option);
		return (first == null || first.getStartTime() == null) ? "" : first.getStartTime();
	}

	/** The end cell: the end of the first opening time, or {@code ""}. */
	public static String firstEnd(FacilityActivityOption option) {
		FacilityActivityOption.OpenTime first = first(option);
		return (first == null || first.getEndTime() == null) ? "" : first.getEndTime();
	}

	private static FacilityActivityOption.OpenTime first(FacilityActivityOption option) {
		return (option == null || !option.hasOpenTimes()) ? null : option.getOpenTimes().get(0);
	}

	/** Which part of the first opening time an edit targets. */
	public enum Part { DAY, START, END }

	/**
	 * Writes {@code value} into the day/start/end part of the option's FIRST opening time, creating that opening
	 * time when the option has none yet, and drops it again when both start and end are empty. Times are stored
	 * through {@link #normalizeTime(String)}, so "7:0" lands as {@code 07:00:00}. Throws on unknown days and on
	 * broken times, leaving the option untouched.
	 */
	public static void setFirstPart(FacilityActivityOption option, Part part, String value) {
		if (option == null) {
			return;
		}
		FacilityActivityOption.OpenTime existing = first(option);
		// The current values are copied so that editing one part keeps the other two of the first
		// opening time.
		String day = (existing == null || existing.getDay() == null) ? null : existing.getDay();
		String start = (existing == null || existing.getStartTime() == null) ? null : existing.getStartTime();
		String end = (existing == null || existing.getEndTime() == null) ? null : existing.getEndTime();

		// An empty value clears that part; a non-empty time is validated before the list is
		// touched.
		String text = (value == null) ? "" : value.trim();
		switch (part) {
			case DAY -> {
				if (text.isEmpty()) {
					// An empty day falls back to the default day below.
					day = null;
				} else {
					String candidate = text.toLowerCase();
					if (!DAYS.contains(candidate)) {
						throw new IllegalArgumentException(
								"\"" + text + "\" is not a day. Use one of " + String.join(", ", DAYS) + ".");
					}
					day = candidate;
				}
			}
			case START -> start = text.isEmpty() ? null : normalizeTime(text);
			case END -> end = text.isEmpty() ? null : normalizeTime(text);
		}

		List<FacilityActivityOption.OpenTime> openTimes = option.getOpenTimes();
		if (start == null && end == null) {
			// A day alone restricts nothing, so an empty time window is not stored.
			if (existing != null) {
				// Only the first opening time is dropped; later ones move up and become the first.
				openTimes.remove(0);
			}
			return;
		}
		if (day == null) {
			// A time without a day is stored under the default day "wk".
			day = DEFAULT_DAY;
		}
		FacilityActivityOption.OpenTime updated = new FacilityActivityOption.OpenTime(day, start, end);
		if (existing == null) {
			// Inserted at index 0 so that the new entry is the one the first-day, first-start and
			// first-end cells read.
			openTimes.add(0, updated);
		} else {
			openTimes.set(0, updated);
		}
	}
}
