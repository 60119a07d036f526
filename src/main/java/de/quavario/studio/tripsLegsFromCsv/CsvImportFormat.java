package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.io.MStudioStreams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Layout of a trips CSV: the field delimiter, how many rows to skip above the header,
 * and which columns hold the four coordinates.
 *
 * A file with ';' as delimiter, the header in row 0 and the canonical coordinate names is
 * {@linkplain #isStandard() standard}. The four selected columns are renamed to the
 * canonical names in the layer; every other header keeps its title unless it collides
 * with one of those names.
 */
public record CsvImportFormat(char delimiter, int skipRows,
                              String startX, String startY, String endX, String endY) {

    public static final String START_X = "start_x";
    public static final String START_Y = "start_y";
    public static final String END_X = "end_x";
    public static final String END_Y = "end_y";

    /** The standard input layout. */
    public static final CsvImportFormat DEFAULT =
            new CsvImportFormat(';', 0, START_X, START_Y, END_X, END_Y);

    /** Delimiters tried by {@link #guessDelimiter}, in this order; an earlier one wins ties. */
    public static final char[] CANDIDATE_DELIMITERS = {';', ',', '\t', '|'};

    /** Maximum number of lines read by {@link #readHead}. */
    static final int HEAD_LINES = 40;

    // Accepted spellings of the four coordinate columns, tried in this order;
    // matching is case-insensitive.
    private static final String[] START_X_ALIASES = {"start_x", "startx", "from_x", "fromx",
            "orig_x", "origx", "origin_x", "originx", "o_x", "x_start", "x_from", "x_orig",
            "x_origin", "start_lon", "from_lon", "orig_lon", "origin_lon", "start_lng", "from_lng",
            "orig_lng", "origin_lng", "start_longitude", "origin_longitude"};
    private static final String[] START_Y_ALIASES = {"start_y", "starty", "from_y", "fromy",
            "orig_y", "origy", "origin_y", "originy", "o_y", "y_start", "y_from", "y_orig",
            "y_origin", "start_lat", "from_lat", "orig_lat", "origin_lat", "start_latitude",
            "origin_latitude"};
    private static final String[] END_X_ALIASES = {"end_x", "endx", "to_x", "tox", "dest_x",
            "destx", "destination_x", "destinationx", "d_x", "x_end", "x_to", "x_dest",
            "x_destination", "end_lon", "to_lon", "dest_lon", "destination_lon", "end_lng",
            "to_lng", "dest_lng", "destination_lng", "end_longitude", "destination_longitude"};
    private static final String[] END_Y_ALIASES = {"end_y", "endy", "to_y", "toy", "dest_y",
            "desty", "destination_y", "destinationy", "d_y", "y_end", "y_to", "y_dest",
            "y_destination", "end_lat", "to_lat", "dest_lat", "destination_lat", "end_latitude",
            "destination_latitude"};

    public CsvImportFormat {
        if (skipRows < 0) {
            throw new IllegalArgumentException("skipRows must not be negative");
        }
    }

    /** True when the file already matches {@link #DEFAULT}. */
    public boolean isStandard() {
        return delimiter == DEFAULT.delimiter && skipRows == 0
                && START_X.equalsIgnoreCase(startX) && START_Y.equalsIgnoreCase(startY)
                && END_X.equalsIgnoreCase(endX) && END_Y.equalsIgnoreCase(endY);
    }

    /** Whether the four coordinate columns have the canonical names, ignoring delimiter and skipped rows. */
    public boolean usesDefaultColumns() {
        return START_X.equalsIgnoreCase(startX) && START_Y.equalsIgnoreCase(startY)
                && END_X.equalsIgnoreCase(endX) && END_Y.equalsIgnoreCase(endY);
    }

    /** True when every coordinate column is named. */
    public boolean isComplete() {
        return notBlank(startX) && notBlank(startY) && notBlank(endX) && notBlank(endY);
    }

    public CsvImportFormat withDelimiter(char newDelimiter) {
        return new CsvImportFormat(newDelimiter, skipRows, startX, startY, endX, endY);
    }

    public CsvImportFormat withSkipRows(int newSkipRows) {
        return new CsvImportFormat(delimiter, newSkipRows, startX, startY, endX, endY);
    }

    public CsvImportFormat withColumns(String newStartX, String newStartY, String newEndX, String newEndY) {
        return new CsvImportFormat(delimiter, skipRows, newStartX, newStartY, newEndX, newEndY);
    }

    /** Splits one line into fields on {@link #delimiter} and unquotes each field.
     *  A delimiter inside quotes still splits; no regular expressions are involved,
     *  so a '|' delimiter is safe. */
    public String[] splitLine(String line) {
        List<String> cells = new ArrayList<>();
        int from = 0;
        // Fields are cut at every delimiter, quoted or not, so "a;b" in quotes yields two cells
        // with a stray quote at each end.
        for (int at = line.indexOf(delimiter); at >= 0; at = line.indexOf(delimiter, from)) {
            cells.add(unquote(line.substring(from, at)));
            from = at + 1;
        }
        cells.add(unquote(line.substring(from)));
        return cells.toArray(new String[0]);
    }

    /** The layer header for {@code rawHeaderLine}: parsed like a data record, BOM-stripped,
     *  trailing empty cells trimmed, and the four selected coordinate columns renamed to the
     *  canonical names.<br>
     *  Any other column that already has one of those names, in any case, gets
     *  '_original' appended, so no two columns share a name. */
    public String[] layerHeader(String rawHeaderLine) {
        String[] cells = splitLine(stripBom(rawHeaderLine));
        // Trailing delimiters on the header line would produce empty header names; those are
        // dropped, e.g. "a;b;;" gives {"a","b"}.
        int n = cells.length;
        while (n > 0 && cells[n - 1].isEmpty()) n--;
        return canonicalHeaders(Arrays.copyOf(cells, n));
    }

    /** The layer names for the four selected coordinate columns, everything else unchanged
     *  unless it collides with a canonical name. */
    public String[] canonicalHeaders(String[] fileHeaders) {
        String[] out = new String[fileHeaders.length];
        String[] chosen = {startX, startY, endX, endY};
        String[] canonical = {START_X, START_Y, END_X, END_Y};
        boolean[] renamed = new boolean[4];
        boolean[] isCoordinate = new boolean[fileHeaders.length];
        for (int i = 0; i < fileHeaders.length; i++) {
            String h = fileHeaders[i];
            out[i] = h;
            for (int c = 0; c < 4; c++) {
                // renamed[c] stops a second column with the same selected name from also becoming
                // that coordinate.
                if (!renamed[c] && chosen[c] != null && chosen[c].equalsIgnoreCase(h)) {
                    // The first column with the selected name; a later column with the
                    // same name is not this coordinate.
                    out[i] = canonical[c];
                    renamed[c] = true;
                    isCoordinate[i] = true;
                    break;
                }
            }
        }
        for (int i = 0; i < fileHeaders.length; i++) {
            // A non-selected column with a canonical name is suffixed - never merge two columns.
            if (!isCoordinate[i]) {
                for (int c = 0; c < 4; c++) {
                    // A suffix is added only for canonical names that were actually assigned, so
                    // an unselected coordinate name keeps its title.
                    if (renamed[c] && canonical[c].equalsIgnoreCase(out[i])) {
                        out[i] = out[i] + "_original";
                    }
                }
            }
        }
        return out;
    }

    /**
     * Reads the head of the file, finds the header line (the first line that is not blank
     * and not a '#' comment) and guesses the delimiter. The coordinate columns are matched
     * by their common names ({@code start_x}, {@code origin_lon}, {@code Origin_Y}, ...);
     * a header with different names leaves the coordinates unset for manual selection.
     */
    public static CsvImportFormat detect(File file) throws IOException {
        List<String> head = readHead(file, 0);
        int skip = 0;
        // A BOM is stripped by readHead, so a header starting with BOM still counts as a header
        // line, not a comment.
        while (skip < head.size() && (head.get(skip).isBlank() || head.get(skip).startsWith("#"))) {
            skip++;
        }
        // When every head line is blank or a comment, skip equals the head size and the header
        // list is empty.
        List<String> lines = head.subList(Math.min(skip, head.size()), head.size());
        char delimiter = guessDelimiter(lines);
        CsvImportFormat base = DEFAULT.withSkipRows(skip).withDelimiter(delimiter);
        // No header found: the format keeps the default column names, even though the file may not
        // have them.
        if (lines.isEmpty()) return base;
        String[] header = base.splitLine(lines.get(0));
        return base.withColumns(
                find(header, START_X_ALIASES), find(header, START_Y_ALIASES),
                find(header, END_X_ALIASES), find(header, END_Y_ALIASES));
    }

    // Candidates that split the header into at least two columns are scored first by how many
    // of the next data rows have the same column count, then by the column count itself;
    // ';' is the fallback.
    static char guessDelimiter(List<String> lines) {
        if (lines.isEmpty()) return ';';
        String header = lines.get(0);
        char best = ';';
        int bestScore = -1;
        for (char d : CANDIDATE_DELIMITERS) {
            // Counts raw delimiters including those inside quotes, so quoted text can inflate a
            // candidate's column count.
            int columns = count(header, d) + 1;
            // A candidate that does not split the header at all is never chosen, even when it is
            // the only one.
            if (columns < 2) continue;
            int agreeing = 0;
            // At most nine data rows are compared, which is lines 1 to 9 after the header.
            for (int i = 1; i < lines.size() && i < 10; i++) {
                if (count(lines.get(i), d) + 1 == columns) agreeing++;
            }
            // Agreement dominates: one agreeing row outweighs up to 9999 extra columns; e.g. 3
            // agreeing rows with 4 columns score 30004.
            int score = agreeing * 10000 + columns;
            if (score > bestScore) {
                bestScore = score;
                best = d;
            }
        }
        return best;
    }

    /** Reads up to {@link #HEAD_LINES} lines after skipping {@code skipRows} physical lines,
     *  opened through {@link MStudioStreams#openMaybeCompressed}. */
    public static List<String> readHead(File file, int skipRows) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(MStudioStreams.openMaybeCompressed(file)))) {
            String line;
            int n = 0;
            // The size check comes after readLine, so at most one line beyond HEAD_LINES is read,
            // never stored.
            while ((line = br.readLine()) != null && lines.size() < HEAD_LINES) {
                // Skipped lines are physical lines, counted before the limit, so skipRows larger
                // than the file yields an empty list.
                if (n++ < skipRows) continue;
                lines.add(stripBom(line));
            }
        }
        return lines;
    }

    // First alias present as a header, matched case-insensitively; the header's own spelling is returned.
    private static String find(String[] header, String[] aliases) {
        Set<String> seen = new HashSet<>();
        for (String h : header) seen.add(h.toLowerCase(Locale.ROOT));
        for (String alias : aliases) {
            // Aliases are lower-case, so the set lookup is case-insensitive; alias order, not
            // column order, decides which header wins.
            if (seen.contains(alias)) {
                for (String h : header) if (h.equalsIgnoreCase(alias)) return h;
            }
        }
        return null;
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, i + 1)) n++;
        return n;
    }

    /** Strips one pair of enclosing double quotes and un-doubles escaped quotes; unquoted cells pass through. */
    static String unquote(String cell) {
        String t = cell.trim();
        if (t.length() >= 2 && t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"') {
            return t.substring(1, t.length() - 1).replace("\"\"", "\"");
        }
        // The untrimmed cell is returned, so whitespace around an unquoted value is kept.
        return cell;
    }

    /** Whether the cell starts and ends with a double quote. */
    static boolean isQuoted(String cell) {
        return cell != null && cell.length() >= 2 && cell.charAt(0) == '"'
                && cell.charAt(cell.length() - 1) == '"';
    }

    static String stripBom(String line) {
        return line.isEmpty() || line.charAt(0) != '\ufeff' ? line : line.substring(1);
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    /** Readable label for a delimiter. */
    public static String describe(char delimiter) {
        return switch (delimiter) {
            case ';' -> "Semicolon ( ; )";
            case ',' -> "Comma ( , )";
            case '\t' -> "Tab";
            case ' ' -> "Space";
            case '|' -> "Pipe ( | )";
            default -> "'" + delimiter + "'";
        };
    }
}
