package de.quavario.studio.tripsLegsFromCsv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Maps the columns of a file into a (growing) union of column headers, by header name,
 *  so every value stays in its named column even when the file orders its columns differently. */
final class CsvHeaderUnion {
    /**
     * Union header in layer order: the layer's existing columns first, then each new file column
     * appended in the order it first appears.
     */
    final String[] headers;
    /** file column index -> union column index */
    private final int[] fileToLayer;
    /**
     * True only when the file columns map one-to-one onto the union at the same positions, so rows
     * can be passed through without copying.
     */
    private final boolean identity;

    private CsvHeaderUnion(String[] headers, int[] fileToLayer, boolean identity) {
        this.headers = headers;
        this.fileToLayer = fileToLayer;
        this.identity = identity;
    }

    /** Union of {@code existing} and {@code file}; columns are matched by name, so case only
     *  matters for headers the layer does not have yet, where the file's own spelling wins. */
    static CsvHeaderUnion of(String[] existing, String[] file) {
        List<String> merged = new ArrayList<>(Arrays.asList(existing));
        Map<String, List<Integer>> slotsByName = new HashMap<>();
        for (int i = 0; i < existing.length; i++) {
            // A name may occur several times in the layer; all its positions are kept so repeated
            // file headers can claim them one by one.
            slotsByName.computeIfAbsent(existing[i].toLowerCase(), k -> new ArrayList<>()).add(i);
        }
        Set<Integer> taken = new HashSet<>();
        int[] fileToLayer = new int[file.length];
        for (int j = 0; j < file.length; j++) {
            int slot = -1;
            for (int candidate : slotsByName.getOrDefault(file[j].toLowerCase(), List.of())) {
                // Set.add returns false for a slot already claimed, so two file columns with the
                // same name never land in the same union column.
                if (taken.add(candidate)) {
                    slot = candidate;  // first unused occurrence
                    break;
                }
            }
            if (slot == -1) {
                slot = merged.size();
                merged.add(file[j]);
                taken.add(slot);  // a later duplicate occurrence gets a new column of its own
            }
            fileToLayer[j] = slot;
        }
        // Identity requires an equal width as well as equal positions: a file that only covers a
        // prefix of a wider layer still needs a wider row.
        boolean identity = merged.size() == file.length;
        for (int j = 0; identity && j < file.length; j++) {
            identity = fileToLayer[j] == j;
        }
        return new CsvHeaderUnion(merged.toArray(new String[0]), fileToLayer, identity);
    }

    /** True when the union is wider than the given layer header, i.e. the file brings new columns. */
    boolean grew(String[] existing) {
        return headers.length > existing.length;
    }

    /** Maps a file record into union layout; the returned array may BE {@code fileRow}. */
    String[] toLayerRow(String[] fileRow) {
        if (identity) return fileRow;
        // Union columns the file lacks stay null in the returned row.
        String[] row = new String[headers.length];
        // A short record leaves its trailing columns null; cells beyond the header width are
        // dropped.
        for (int j = 0; j < fileToLayer.length && j < fileRow.length; j++) {
            row[fileToLayer[j]] = fileRow[j];
        }
        return row;
    }

    /** Lower-case header name to union column index; a later duplicate name overrides an earlier one. */
    Map<String, Integer> indexMap() {
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < headers.length; i++) {
            map.put(headers[i].toLowerCase(), i);
        }
        return map;
    }
}
