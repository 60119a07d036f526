package de.quavario.studio.xyt;

import de.quavario.simInfra.io.MStudioStreams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reading helpers for delimited XY-time files: delimiter detection, quote-aware splitting,
 * number parsing, quoting for the saved files, and guessing which columns hold the
 * coordinates, the times and the value.
 */
public final class XyTimeCsv {

    /** Delimiters tried by {@link #detectDelimiter}, in this order; an earlier one wins ties. */
    private static final char[] DELIMITERS = {';', ',', '\t', '|'};

    // Accepted column names, compared case-insensitively after trimming, in order of preference.
    private static final String[] X_NAMES = {"x", "x_coord", "xcoord", "x_coordinate", "coord_x", "easting",
            "east", "lon", "lng", "long", "longitude"};
    private static final String[] Y_NAMES = {"y", "y_coord", "ycoord", "y_coordinate", "coord_y", "northing",
            "north", "lat", "latitude"};
    private static final String[] TIME_NAMES = {"time", "start_time", "starttime", "start", "t",
            "timestamp", "time_start"};
    private static final String[] END_TIME_NAMES = {"end_time", "endtime", "end", "time_end"};
    private static final String[] VALUE_NAMES = {"value", "val", "values", "count", "amount"};

    private XyTimeCsv() {
    }

    /**
     * The delimiter that occurs most often outside quotes in {@code headerLine}; ',' when none
     * occurs.
     */
    static char detectDelimiter(String headerLine) {
        char best = ',';
        int bestCount = 0;
        for (char d : DELIMITERS) {
            int count = split(headerLine, d).length - 1;
            if (count > bestCount) {
                best = d;
                bestCount = count;
            }
        }
        return best;
    }

    /**
     * Splits one line on {@code delimiter}. Fields may be quoted with '"'; a delimiter inside
     * quotes does not split and a doubled quote stands for one quote. Fields are trimmed, and a
     * byte order mark at the start of the line is dropped.
     */
    static String[] split(String line, char delimiter) {
        List<String> fields = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        int start = !line.isEmpty() && line.charAt(0) == '\uFEFF' ? 1 : 0;
        for (int i = start; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cur.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    cur.append(c);
                }
            } else if (c == '"') {
                inQuotes = true;
            } else if (c == delimiter) {
                fields.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        fields.add(cur.toString().trim());
        return fields.toArray(new String[0]);
    }

    /**
     * A number from a cell; surrounding blanks are ignored.
     *
     * @throws NumberFormatException if the text is not a number
     */
    static double parseNumber(String text) {
        return Double.parseDouble(text.trim());
    }

    /**
     * {@code text} as one CSV field for a ','-separated file: quoted (with inner quotes doubled)
     * when it contains a comma, a quote or a line break, else unchanged; null becomes empty.
     */
    static String quote(String text) {
        if (text == null) return "";
        if (text.indexOf(',') < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
            return text;
        }
        return '"' + text.replace("\"", "\"\"") + '"';
    }

    /** Index of the X coordinate column, or -1. */
    static int guessX(String[] headers) {
        return find(headers, X_NAMES);
    }

    /** Index of the Y coordinate column, or -1. */
    static int guessY(String[] headers) {
        return find(headers, Y_NAMES);
    }

    /** Index of the time (start time) column, or -1. */
    static int guessTime(String[] headers) {
        return find(headers, TIME_NAMES);
    }

    /** Index of the end time column, or -1. */
    static int guessEndTime(String[] headers) {
        return find(headers, END_TIME_NAMES);
    }

    /** Index of the value column, or -1. */
    static int guessValue(String[] headers) {
        return find(headers, VALUE_NAMES);
    }

    /**
     * The load settings guessed from the header of {@code file} (no rows skipped), as the
     * configuration dialog would preselect them; null when no X and Y columns are recognised.
     */
    public static XyTimeManager.LoadConfig guessLoadConfig(File file) throws IOException {
        String headerLine;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(MStudioStreams.openMaybeCompressed(file)))) {
            headerLine = reader.readLine();
        }
        if (headerLine == null) return null;
        String[] headers = split(headerLine, detectDelimiter(headerLine));
        int x = guessX(headers);
        int y = guessY(headers);
        if (x < 0 || y < 0 || x == y) return null;
        int time = guessTime(headers);
        int end = guessEndTime(headers);
        if (end == time) end = -1;
        int value = guessValue(headers);
        return new XyTimeManager.LoadConfig(0, x, y, time, end, value, value < 0, true);
    }

    /** The first column whose name is one of {@code names}, trying the names in order. */
    private static int find(String[] headers, String[] names) {
        for (String name : names) {
            for (int i = 0; i < headers.length; i++) {
                if (headers[i] != null && headers[i].trim().toLowerCase(Locale.ROOT).equals(name)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
