package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.io.MStudioStreams;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes a CSV file from header and row values in one go: ';' as delimiter, cells written
 * as they are, without quoting.
 */
public final class CsvRowWriter {

    public static final char DELIMITER = ';';

    private CsvRowWriter() {}

    /**
     * Writes {@code headers} as the first line and then {@code rows} below, with ';' as delimiter,
     * in UTF-8 through {@link MStudioStreams#createMaybeCompressed}.
     * Every line has as many cells as there are headers; missing or {@code null} cells are
     * written empty and surplus cells are dropped.
     *
     * @param target  output file
     * @param headers header names and line width
     * @param rows    one cell array per data row
     */
    public static void write(File target, String[] headers, Iterable<String[]> rows) throws IOException {
        // A null header writes one empty line and makes every row empty, since width comes from
        // the header.
        int columns = headers == null ? 0 : headers.length;
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(MStudioStreams.createMaybeCompressed(target), StandardCharsets.UTF_8), 64 * 1024)) {
            writeRow(writer, headers, columns);
            if (rows != null) {
                for (String[] row : rows) writeRow(writer, row, columns);
            }
        }
    }

    private static void writeRow(BufferedWriter writer, String[] row, int columns) throws IOException {
        for (int i = 0; i < columns; i++) {
            if (i > 0) writer.write(DELIMITER);
            // Missing and null cells both write nothing between delimiters, so the two can't be
            // told apart when read back.
            String value = row != null && i < row.length ? row[i] : null;
            // Values are written unescaped: a value containing ';' or a line break shifts or
            // splits the row when read back.
            if (value != null) writer.write(value);
        }
        writer.write('\n');
    }
}
