package de.quavario.simInfra;

import java.util.concurrent.TimeUnit;

/**
 * A standalone utility class for handling time formats based on seconds from midnight.
 */
public class MStudioTimeFormatUtils {

    /**
     * Sentinel for undefined times, so a real time of exactly -1 seconds cannot be told apart from
     * undefined.
     */
    public static final double UNDEFINED_TIME = -1.0;
    private static final int SECS_PER_MINUTE = 60;
    private static final int SECS_PER_HOUR = 3600;
    public static final String TIMEFORMAT_HHMMSS = "HH:MM:SS";

    private MStudioTimeFormatUtils() {
        // Private constructor to prevent instantiation
    }

    /**
     * Parses a string into a time value in seconds.
     * It can handle formats "HH:MM:SS", "HH:MM", a single number (interpreted as seconds),
     * or the string "undefined".
     *
     * @param s The string to parse.
     * @return The time in seconds from midnight, or {@link #UNDEFINED_TIME} if the string is "undefined".
     * @throws NumberFormatException if the string format is invalid.
     * @throws IllegalArgumentException if the string is null.
     */
    public static double parseTime(String s) {
        if (s == null) {
            throw new IllegalArgumentException("Input time string cannot be null.");
        }
        if ("undefined".equalsIgnoreCase(s.trim())) {
            return UNDEFINED_TIME;
        }
        double sign = 1;
        String parsableString = s;
        // A leading minus applies to the whole value, so "-01:30" gives -5400 rather than negating
        // only the hours.
        if (s.startsWith("-")) {
            sign = -1;
            parsableString = s.substring(1);
        }
        String[] parts = parsableString.split(":");
        double totalSeconds = 0;
        try {
            switch (parts.length) {
                case 1: // Interpret as seconds
                    totalSeconds = Double.parseDouble(parts[0]);
                    break;
                case 2: // Interpret as HH:MM
                    // Fields are not range-checked: "25:90" gives 25*3600 + 90*60 = 95400 seconds.
                    totalSeconds = Double.parseDouble(parts[0]) * SECS_PER_HOUR +
                                   Double.parseDouble(parts[1]) * SECS_PER_MINUTE;
                    break;
                case 3: // Interpret as HH:MM:SS
                    totalSeconds = Double.parseDouble(parts[0]) * SECS_PER_HOUR +
                                   Double.parseDouble(parts[1]) * SECS_PER_MINUTE +
                                   Double.parseDouble(parts[2]);
                    break;
                default:
                    throw new NumberFormatException("Invalid time format. Expected HH:MM:SS, HH:MM, or seconds, but found " + parts.length + " parts.");
            }
        } catch (NumberFormatException e) {
            // Rethrown with the original input in the message; the default branch's message is
            // wrapped in the same way.
            throw new NumberFormatException("Could not parse '" + s + "' as a valid time. " + e.getMessage());
        }
        return totalSeconds * sign;
    }

    /**
     * Converts a time value in seconds to a string in "HH:MM:SS" format.
     *
     * @param seconds The time in seconds from midnight.
     * @return A formatted time string, or "undefined" if the input is {@link #UNDEFINED_TIME}.
     */
    public static String writeTime(double seconds) {
        // Exact comparison with -1.0, so only that value prints as "undefined".
        if (seconds == UNDEFINED_TIME) {
            return "undefined";
        }
        String sign = "";
        double absoluteSeconds = seconds;
        if (seconds < 0) {
            sign = "-";
            absoluteSeconds = -seconds;
        }
        // Rounded to whole seconds, e.g. 3661.6 becomes 3662, printed as 01:01:02.
        long totalSecondsLong = Math.round(absoluteSeconds);
        // Hours are not wrapped at 24, so 90000 seconds prints as 25:00:00.
        long hours = TimeUnit.SECONDS.toHours(totalSecondsLong);
        long minutes = TimeUnit.SECONDS.toMinutes(totalSecondsLong) % SECS_PER_MINUTE;
        long remainingSeconds = totalSecondsLong % SECS_PER_MINUTE;
        return String.format("%s%02d:%02d:%02d", sign, hours, minutes, remainingSeconds);
    }

    /**
     * Converts a time value in seconds to a string in the specified format.
     * Currently, only the "HH:MM:SS" format is supported.
     *
     * @param seconds The time in seconds from midnight.
     * @param format  The desired time format (must be {@link #TIMEFORMAT_HHMMSS}).
     * @return A formatted time string, or "undefined" if the input is {@link #UNDEFINED_TIME}.
     * @throws IllegalArgumentException if an unsupported format is provided.
     */
    public static String writeTime(double seconds, String format) {
        if (TIMEFORMAT_HHMMSS.equals(format)) {
            return writeTime(seconds);
        }
        throw new IllegalArgumentException("The format '" + format + "' is not a supported time format.");
    }
}
