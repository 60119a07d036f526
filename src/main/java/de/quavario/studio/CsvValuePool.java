package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;

import java.util.Arrays;

/**
 * Deduplicates the Strings and coordinates of one CSV import.
 *
 * <p>Identifier columns such as modes, link IDs and agent IDs repeat the same values across
 * many rows. Splitting lines through this pool hands out one shared String per distinct value
 * instead of allocating a copy for every row; coordinates are shared the same way.
 *
 * <h3>Not a general-purpose dedup map</h3>
 * The pool stops caching a column that looks high-cardinality (see below), and every table
 * is capped. Once a cap is reached, values are returned unpooled instead of growing the
 * tables without limit.
 *
 * <h3>High-cardinality columns</h3>
 * Columns holding free text, geometries or statistics have almost no repetition. The pool
 * checks the first 16,384 values of each column and no longer caches a column that barely
 * repeats, instead of dragging a large hash table along for the whole import.
 */
public final class CsvValuePool {

    /** At most this many distinct values are pooled per column, to bound memory usage. */
    private static final int COLUMN_LIMIT = 256 * 1024;

    /** At most this many String objects are pooled across all columns together. */
    private static final int TOTAL_LIMIT = 2_097_152; // 2M

    /** At most this many distinct coordinates are pooled per import. */
    private static final int COORD_LIMIT = 2_097_152; // 2M

    /** Once a table is full, it is dropped if the values seen are at most this many times
     * the distinct values stored, i.e. values rarely repeat. */
    private static final double UNIQUE_RATIO = 1.05;

    /** A column is judged once it has seen exactly this many values. */
    private static final int SAMPLE_SIZE = 16_384;

    /** Share of distinct values in the sample at or above which a column is given up. */
    private static final double SAMPLE_UNIQUE_RATIO = 0.98;

    /** Table slots per stored value; a table is doubled when it gets fuller than this. */
    private static final int SLOTS_PER_VALUE = 4;

    /** One open-addressing String table per column, created with 64 slots on first use. */
    private String[][] tables;
    /**
     * Distinct Strings stored per column; reset to 0 when a column is given up.
     */
    private int[] counts;

    /** Non-null values seen per column. What UNIQUE_RATIO compares against counts[]. */
    private int[] seen;

    /** Columns whose cardinality is too high to cache. */
    private boolean[] givenUp;

    /** Strings currently held across all columns. Together with TOTAL_LIMIT this caps
     * the pool's heap use. */
    private int pooledTotal;

    /** Positions of separators in the line being split; grown whenever a line has more than the current size. */
    private int[] separatorAt = new int[64];

    // ------------------------------------------------------------------
    // Coordinate pool: an open-addressing hash map keyed by the raw bits of x and y.
    // ------------------------------------------------------------------

    private long[] coordX = new long[4096];
    /**
     * Parallel to coordValues: the raw bits of x and y stored at the same slot as the pooled
     * coordinate.
     */
    private long[] coordY = new long[4096];
    private MStudioCoord[] coordValues = new MStudioCoord[4096];
    private int coordCount;

    /** Coordinate lookups seen; same role as seen[] for strings. */
    private int coordsSeen;

    /** Set when the coordinate pool gives up; all further coordinates are returned as is. */
    private boolean coordsGivenUp;

    public CsvValuePool(int columnCount) {
        // At least one column is allocated; higher column indexes grow the arrays on demand.
        int columns = Math.max(1, columnCount);
        this.tables = new String[columns][];
        this.counts = new int[columns];
        this.seen = new int[columns];
        this.givenUp = new boolean[columns];
    }

    /**
     * Splits {@code line} on {@code delimiter} and pools every field.
     *
     * @param keepTrailingEmpty keep empty trailing fields, as {@code String.split} does with a negative limit.
     */
    public String[] split(String line, char delimiter, boolean keepTrailingEmpty) {
        int length = line.length();

        // Positions of the separators. Collecting them first makes the number of fields
        // known, so the result array is allocated once with the exact size.
        int separators = 0;
        for (int at = line.indexOf(delimiter); at >= 0; at = line.indexOf(delimiter, at + 1)) {
            if (separators == separatorAt.length) {
                // Doubling the array keeps the number of copies small; it starts at 64 entries, so
                // doubling from a size of 0 never happens.
                separatorAt = Arrays.copyOf(separatorAt, separators * 2);
            }
            separatorAt[separators++] = at;
        }

        if (separators == 0) {
            // A line without separators yields one field, even when the line is empty.
            return new String[]{value(0, line, 0, length)};
        }

        // Without the keepTrailingEmpty flag, empty trailing fields are not part of the
        // result at all (as String.split with limit 0), so they are cut off before
        // anything is pooled from them.
        int fields = separators + 1;
        if (!keepTrailingEmpty) {
            // Trailing empty fields are removed, e.g. "a,,b,," becomes 3 fields while "a,,b" keeps
            // its empty middle field; a line made only of separators gives 0 fields.
            while (fields > 0 && startOf(fields - 1) == endOf(fields - 1, separators, length)) {
                fields--;
            }
        }
        if (fields == 0) {
            return new String[0];
        }

        String[] parts = new String[fields];
        for (int i = 0; i < fields; i++) {
            parts[i] = value(i, line, startOf(i), endOf(i, separators, length));
        }
        return parts;
    }

    private int startOf(int i) {
        return i == 0 ? 0 : separatorAt[i - 1] + 1;
    }

    private int endOf(int i, int separators, int length) {
        return i == separators ? length : separatorAt[i];
    }

    /** The pooled form of {@code value}; {@code null} stays {@code null}. */
    public String value(int column, String value) {
        if (value == null) {
            return null;
        }
        return value(column, value, 0, value.length());
    }

    /**
     * The pooled form of line[from..to). A String is allocated only for a value the pool
     * has not seen yet, or when the column is not pooled; repeated values get the shared
     * instance from the column's table.
     */
    private String value(int column, String line, int from, int to) {
        int length = to - from;
        // split() assigns column i to field i, so a row wider than the constructor's column count
        // grows the tables.
        if (column >= tables.length) {
            grow(column + 1);
        }
        if (givenUp[column]) {
            return line.substring(from, to); // column already judged high-cardinality
        }
        String[] table = tables[column];
        if (table == null) {
            // Once the whole-pool cap is reached, a column that has no table yet gets none.
            if (pooledTotal >= TOTAL_LIMIT) {
                return line.substring(from, to); // whole-pool cap reached
            }
            // The size must stay a power of two, because slots are computed as hash & (length -
            // 1).
            table = new String[64];
            tables[column] = table;
        }

        seen[column]++;
        int mask = table.length - 1;
        int slot = hash(line, from, to) & mask;
        while (true) {
            String candidate = table[slot];
            if (candidate == null) {
                // Slice once: a new distinct value is kept by the table. Unique columns
                // (ids, geometries) come through here.
                String created = line.substring(from, to);
                // The check runs only on the exact SAMPLE_SIZE-th value and only on a miss: with
                // 16,384 values seen and at least 16,057 distinct (0.98 × 16,384 ≈ 16,056.3), the
                // column is given up.
                if (seen[column] == SAMPLE_SIZE && counts[column] >= SAMPLE_SIZE * SAMPLE_UNIQUE_RATIO) {
                    // The sample has hardly repeated: give the column up before the table
                    // grows any further.
                    pooledTotal -= counts[column];
                    this.tables[column] = null;
                    counts[column] = 0;
                    givenUp[column] = true;
                } else if (counts[column] >= COLUMN_LIMIT) {
                    // Column table full: give up if its values have rarely repeated.
                    if (seen[column] <= counts[column] * UNIQUE_RATIO) {
                        pooledTotal -= counts[column];
                        this.tables[column] = null;
                        counts[column] = 0;
                        givenUp[column] = true;
                    }
                } else if (pooledTotal >= TOTAL_LIMIT) {
                    // Whole pool full; the cap protects against what per-column checks miss.
                } else {
                    table[slot] = created;
                    counts[column]++;
                    pooledTotal++;
                    // Grow early; open addressing needs free slots for short probe chains.
                    if (counts[column] * SLOTS_PER_VALUE > table.length) {
                        rehash(column);
                    }
                }
                // The value is returned even when it is not stored, so callers always get a
                // correct String.
                return created;
            }
            // A matching length is checked before the characters are compared; strings with equal
            // hashes are still compared in full.
            if (candidate.length() == length && line.regionMatches(from, candidate, 0, length)) {
                // Already pooled: hand out the shared instance.
                return candidate;
            }
            // Linear probing; the loop ends because the load factor stays at or below one quarter,
            // so an empty slot always exists.
            slot = (slot + 1) & mask;
        }
    }

    private void rehash(int column) {
        String[] old = tables[column];
        String[] bigger = new String[old.length * 2];
        int mask = bigger.length - 1;
        for (String value : old) {
            if (value == null) {
                continue;
            }
            // Values are placed again with the new mask; no equality check is needed because the
            // stored entries are already distinct.
            int slot = hash(value, 0, value.length()) & mask;
            while (bigger[slot] != null) {
                slot = (slot + 1) & mask;
            }
            bigger[slot] = value;
        }
        tables[column] = bigger;
    }

    private void grow(int columns) {
        // Doubling bounds the number of copies; the argument sizes arrays for each column.
        int size = Math.max(columns, tables.length * 2);
        String[][] biggerTables = new String[size][];
        System.arraycopy(tables, 0, biggerTables, 0, tables.length);
        int[] biggerCounts = new int[size];
        System.arraycopy(counts, 0, biggerCounts, 0, counts.length);
        int[] biggerSeen = new int[size];
        System.arraycopy(seen, 0, biggerSeen, 0, seen.length);
        boolean[] biggerGivenUp = new boolean[size];
        System.arraycopy(givenUp, 0, biggerGivenUp, 0, givenUp.length);
        this.tables = biggerTables;
        this.counts = biggerCounts;
        this.seen = biggerSeen;
        this.givenUp = biggerGivenUp;
    }

    private static int hash(String text, int from, int to) {
        int hash = 0;
        for (int i = from; i < to; i++) {
            // The same polynomial as String.hashCode, computed over a slice so no substring is
            // allocated just to look it up.
            hash = 31 * hash + text.charAt(i);
        }
        // Folding the high bits into the low bits matters because the slot uses only the low bits.
        hash ^= hash >>> 16;
        return hash & 0x7fff_ffff;
    }

    // ------------------------------------------------------------------
    // Coordinates
    // ------------------------------------------------------------------

    /** The pooled coordinate for (x, y). */
    public MStudioCoord coord(double x, double y) {
        // Raw bits are compared, so 0.0 and -0.0 are pooled separately, and NaN values with
        // identical bits share one entry.
        long bitsX = Double.doubleToLongBits(x);
        long bitsY = Double.doubleToLongBits(y);

        if (coordsGivenUp) {
            return new MStudioCoord(x, y);
        }

        coordsSeen++;
        int mask = coordValues.length - 1;
        int slot = coordHash(bitsX, bitsY) & mask;
        while (true) {
            MStudioCoord candidate = coordValues[slot];
            if (candidate == null) {
                MStudioCoord created = new MStudioCoord(x, y);
                // When the pool is full and coordinates have repeated enough, new coordinates are
                // returned unpooled but the pool stays in place.
                if (coordCount >= COORD_LIMIT) {
                    // With the 2,097,152-entry limit reached, the pool is dropped if at most about
                    // 2,202,010 coordinates have been seen.
                    if (coordsSeen <= coordCount * UNIQUE_RATIO) {
                        // Coordinates rarely repeat: drop the pool.
                        this.coordX = null;
                        this.coordY = null;
                        this.coordValues = null;
                        this.coordCount = 0;
                        this.coordsGivenUp = true;
                    }
                } else {
                    coordX[slot] = bitsX;
                    coordY[slot] = bitsY;
                    coordValues[slot] = created;
                    coordCount++;
                    // Keeps the load at or below one quarter, e.g. the initial 4,096 slots double
                    // once the 1,025th coordinate is stored.
                    if (coordCount * SLOTS_PER_VALUE > coordValues.length) {
                        rehashCoords();
                    }
                }
                return created;
            }
            if (coordX[slot] == bitsX && coordY[slot] == bitsY) {
                return candidate;
            }
            slot = (slot + 1) & mask;
        }
    }

    private void rehashCoords() {
        long[] oldX = coordX;
        long[] oldY = coordY;
        MStudioCoord[] oldValues = coordValues;

        int size = oldValues.length * 2;
        coordX = new long[size];
        coordY = new long[size];
        coordValues = new MStudioCoord[size];

        int mask = size - 1;
        for (int i = 0; i < oldValues.length; i++) {
            if (oldValues[i] == null) {
                continue;
            }
            int slot = coordHash(oldX[i], oldY[i]) & mask;
            while (coordValues[slot] != null) {
                slot = (slot + 1) & mask;
            }
            coordX[slot] = oldX[i];
            coordY[slot] = oldY[i];
            coordValues[slot] = oldValues[i];
        }
    }

    private static int coordHash(long bitsX, long bitsY) {
        // The classic long[] hash (31 * x + y), folded to 32 bits.
        long mixed = bitsX * 31 + bitsY;
        int hash = (int) (mixed ^ (mixed >>> 32));
        hash ^= hash >>> 16;
        return hash & 0x7fff_ffff;
    }
}
