/*
 * Holds one persons layer read from a semicolon-separated CSV: its name, source file, header and
 * one record per data line, each with a person id and an optional first-activity coordinate.
 * loadPersons reads the file through a stream that may be compressed and builds the header index
 * and rows locally. Only at the end does it hand them to publish, which replaces all three fields
 * together on the Swing event thread. Appending keeps the existing header and adds the new rows
 * after the old ones, while replacing discards the old table.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.io.MStudioStreams;
import de.quavario.studio.CsvValuePool;
import de.quavario.studio.Layer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

public class PersonsCsvManager {
    /**
     * Shared by all instances, so each manager gets its own id: persons-csv-1, persons-csv-2, and
     * so on.
     */
    private static final AtomicLong ID_SEQUENCE = new AtomicLong();

    private final String layerId = "persons-csv-" + ID_SEQUENCE.incrementAndGet();

    /** Default layer name for a freshly added layer. */
    public static final String DEFAULT_NAME = "1";

    private String name = DEFAULT_NAME;

    private boolean explicit = false;

    /** Last CSV this layer was imported from or saved to. */
    private File sourceFile;

    public String getLayerId() {
        return layerId;
    }

    public String getName() {
        return (name == null || name.isBlank()) ? DEFAULT_NAME : name;
    }

    public void setName(String name) {
        // Blank or null falls back to the default; other names are trimmed, e.g. "  North "
        // becomes "North".
        this.name = (name == null || name.isBlank()) ? DEFAULT_NAME : name.trim();
    }

    public boolean isExplicit() {
        return explicit;
    }

    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    /** Row label built by {@link Layer#rowLabel}. */
    public String getDisplayName() {
        return Layer.rowLabel("Persons (CSV)", getName(), false);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public int getRowCount() {
        return rawPersons.size();
    }

    public boolean hasData() {
        return !rawPersons.isEmpty();
    }
    // Parsed person row
    public static class PersonCsvRecord {
        /**
         * The split line, padded with nulls to the header length when shorter; longer lines keep
         * their extra fields.
         */
        public final String[] rawData;
        public final String personId;
        /**
         * Null when the row has no usable x/y values.
         */
        public final MStudioCoord firstActCoord;

        public PersonCsvRecord(String[] rawData, String personId, MStudioCoord firstActCoord) {
            this.rawData = rawData;
            this.personId = personId;
            this.firstActCoord = firstActCoord;
        }
    }

    // State
    private volatile List<PersonCsvRecord> rawPersons = new ArrayList<>();
    private volatile String[] headers = new String[0];
    /**
     * Keys are lower-cased header names, mapped to column positions.
     */
    private volatile Map<String, Integer> headerIndexMap = new HashMap<>();

    public String[] getHeaders() {
        return headers;
    }

    public List<PersonCsvRecord> getRawPersons() {
        // Returns the published list itself; loading and clearing replace the field with a new
        // list rather than changing this one.
        return rawPersons;
    }

    /** Writes the current headers and rows to {@code target}. */
    public void writeCsvTo(File target) throws IOException {
        List<String[]> rows = new ArrayList<>(rawPersons.size());
        // The enhanced for reads the volatile field once, so all written rows come from one
        // published list.
        for (PersonCsvRecord person : rawPersons) {
            rows.add(person.rawData);
        }
        CsvRowWriter.write(target, headers, rows);
    }

    public void clearData() {
        rawPersons = new ArrayList<>();
        headers = new String[0];
        headerIndexMap = new HashMap<>();
    }

    public void loadPersons(File file,
            boolean clearExisting,
            Consumer<String> statusUpdater,
            Supplier<Boolean> isCancelled) throws Exception {

        // Opened before the try block; it is closed when the wrapping reader is closed.
        InputStream is = MStudioStreams.openMaybeCompressed(file);
        if (statusUpdater != null)
            statusUpdater.accept("Opening file...");

        // When appending to existing data, the existing header stays in force.
        boolean keepHeader = (!clearExisting && this.headers.length > 0);

        // When appending, the file's own first line is still read but ignored, and columns are
        // looked up through the existing header.
        String[] headers = keepHeader ? this.headers : new String[0];
        Map<String, Integer> headerIndexMap = keepHeader ? this.headerIndexMap : new HashMap<>();
        List<PersonCsvRecord> read = new ArrayList<>();

        // Bytes are decoded with the platform default charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            if ((line = br.readLine()) == null) {
                // An empty file clears the table only in replace mode; when appending it changes
                // nothing.
                if (clearExisting) {
                    publish(new ArrayList<>(), new String[0], new HashMap<>());
                }
                return;
            }

            // String.split drops trailing empty fields, so a header ending in ';' gets no empty
            // last column.
            String[] newHeaders = line.split(";");
            if (!keepHeader) {
                headers = newHeaders;
                for (int i = 0; i < headers.length; i++) {
                    // Lower-cased so lookups match any case; when names repeat, the later column
                    // wins.
                    headerIndexMap.put(headers[i].toLowerCase(), i);
                }
            }

            // The id column is looked up as person, then person_id, then id, giving -1 when none
            // exists; x and y fall back the same way from first_act_x/first_act_y to x/y.
            int idxId = headerIndexMap.getOrDefault("person", headerIndexMap.getOrDefault("person_id", headerIndexMap.getOrDefault("id", -1)));
            int idxX = headerIndexMap.getOrDefault("first_act_x", headerIndexMap.getOrDefault("x", -1));
            int idxY = headerIndexMap.getOrDefault("first_act_y", headerIndexMap.getOrDefault("y", -1));

            // Shares repeated values and coordinates across rows.
            CsvValuePool pool = new CsvValuePool(headers.length);
            int count = 0;
            while ((line = br.readLine()) != null) {
                // Cancelling returns before publish, so the previously published table stays
                // unchanged.
                if (isCancelled != null && isCancelled.get()) return;

                String[] parts = pool.split(line, ';', false);
                // Pads short lines: with 4 headers, "7;1.5" becomes [7, 1.5, null, null].
                if (parts.length < headers.length) {
                    parts = Arrays.copyOf(parts, headers.length);
                }

                String pId = (idxId >= 0 && idxId < parts.length) ? parts[idxId] : null;
                MStudioCoord coord = null;
                // Both columns must exist and hold non-empty text; a value that Double.parseDouble
                // rejects leaves the coordinate null, but the row is still kept.
                if (idxX >= 0 && idxY >= 0 && idxX < parts.length && idxY < parts.length) {
                    try {
                        String xStr = parts[idxX];
                        String yStr = parts[idxY];
                        if (xStr != null && !xStr.isEmpty() && yStr != null && !yStr.isEmpty()) {
                            coord = pool.coord(Double.parseDouble(xStr), Double.parseDouble(yStr));
                        }
                    } catch (Exception ignore) {}
                }

                // Every data line becomes a record, including lines with no id.
                read.add(new PersonCsvRecord(parts, pId, coord));

                count++;
                // Reports progress every 10000 rows.
                if (statusUpdater != null && count % 10000 == 0)
                    statusUpdater.accept("Loaded " + count + " persons...");
            }
        }

        // Build the complete new table first, then publish it.
        List<PersonCsvRecord> rows;
        if (clearExisting) {
            rows = read;
        } else {
            // Append mode copies the old rows and then the new ones into a fresh list, leaving the
            // published list untouched until the swap.
            rows = new ArrayList<>(rawPersons.size() + read.size());
            rows.addAll(rawPersons);
            rows.addAll(read);
        }
        ((ArrayList<PersonCsvRecord>) rows).trimToSize(); // shed the growth slack so the table retains exactly the rows it holds

        publish(rows, headers, headerIndexMap);
    }

    /** Publishes rows and headers together on the EDT. */
    private void publish(List<PersonCsvRecord> rows, String[] headers, Map<String, Integer> headerIndexMap) throws Exception {
        // All three fields change inside one runnable on the event thread, so code running there
        // never sees new headers together with old rows.
        Runnable swap = () -> {
            this.headers = headers;
            this.headerIndexMap = headerIndexMap;
            this.rawPersons = rows; // reference swap
        };
        // invokeAndWait must not be called from the event thread itself, so there the swap runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            swap.run();
        } else {
            // Blocks the loading thread until the swap is done; the checked exceptions
            // invokeAndWait throws are why publish declares Exception.
            SwingUtilities.invokeAndWait(swap);
        }
    }

}
