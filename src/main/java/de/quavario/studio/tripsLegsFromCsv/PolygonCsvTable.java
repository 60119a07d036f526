package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.io.MStudioStreams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain attribute table read from a CSV/TSV/text file, the source side of a polygon
 * attribute join ({@link PolygonAttributeJoin#joinRows}).
 *
 * @param header the column names in file order
 * @param rows   one map per data row, column name to cell text, in file order
 * @param types  detected column types: {@code Integer} or {@code Double} when every non-blank
 *               cell of the column parses as one, else {@code String}; columns without any
 *               value are left out
 */
public record PolygonCsvTable(List<String> header, List<Map<String, Object>> rows, Map<String, Class<?>> types) {

    /**
     * Reads {@code file}: the first line that is not blank and not a '#' comment is the header,
     * every further non-blank line is a row. A {@code .tsv} file is tab-separated; otherwise the
     * delimiter is guessed from the head of the file like the trips/legs import does. Cells are
     * unquoted and kept as text; a row shorter than the header leaves the missing columns out
     * of its map.
     */
    public static PolygonCsvTable read(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                MStudioStreams.openMaybeCompressed(file.toFile()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = CsvImportFormat.stripBom(line);
                // Blank lines and comments above the header are skipped; below it only blank lines.
                if (line.isBlank() || (lines.isEmpty() && line.startsWith("#"))) {
                    continue;
                }
                lines.add(line);
            }
        }
        if (lines.isEmpty()) {
            throw new IOException("no header line");
        }

        char delimiter = file.getFileName().toString().toLowerCase().endsWith(".tsv") ? '\t'
                : CsvImportFormat.guessDelimiter(lines.subList(0, Math.min(lines.size(), 10)));
        CsvImportFormat format = CsvImportFormat.DEFAULT.withDelimiter(delimiter);

        String[] names = format.splitLine(lines.get(0));
        // Trailing delimiters on the header line would give empty column names.
        int n = names.length;
        while (n > 0 && names[n - 1].isBlank()) {
            n--;
        }
        List<String> header = Arrays.asList(Arrays.copyOf(names, n));

        List<Map<String, Object>> rows = new ArrayList<>(lines.size() - 1);
        for (int i = 1; i < lines.size(); i++) {
            String[] cells = format.splitLine(lines.get(i));
            Map<String, Object> row = new LinkedHashMap<>();
            for (int c = 0; c < header.size() && c < cells.length; c++) {
                row.put(header.get(c), cells[c]);
            }
            rows.add(row);
        }
        Map<String, Class<?>> types = new LinkedHashMap<>();
        for (String column : header) {
            Class<?> type = null;
            for (Map<String, Object> row : rows) {
                Object v = row.get(column);
                if (v == null || v.toString().isBlank()) {
                    continue;
                }
                type = widen(type, v.toString().trim());
                if (type == String.class) {
                    break;
                }
            }
            if (type != null) {
                types.put(column, type);
            }
        }
        return new PolygonCsvTable(List.copyOf(header), rows, types);
    }

    /** The narrowest of Integer, Double, String that holds both {@code type} and {@code value}. */
    private static Class<?> widen(Class<?> type, String value) {
        if (type == null || type == Integer.class) {
            try {
                Integer.parseInt(value);
                return Integer.class;
            } catch (NumberFormatException e) {
                // not an integer: try a decimal below
            }
        }
        if (type != String.class) {
            try {
                Double.parseDouble(value);
                return Double.class;
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return String.class;
    }
}
