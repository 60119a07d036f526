package de.quavario.studio.tripsLegsFromCsv;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Headless attribute join — the GUI-free counterpart of the join actions in
 * {@link PolygonAttributeActions}: it matches a <em>key</em> of every target polygon
 * against a key of a source table and copies the source row's columns onto the polygon.
 * <p>
 * Every target polygon receives the attributes of <em>at most one</em> source row, never
 * an aggregate:
 * <ul>
 *   <li>several source rows share a key: the <b>first</b> row in source order wins,
 *       further rows are counted and ignored;</li>
 *   <li>several target polygons share a key: each of them receives the same
 *       attributes.</li>
 * </ul>
 * <p>
 * Key matching is case-sensitive and trim-normalised on both sides; numeric-looking keys
 * match across representations (" 12 " equals "12.0").
 */
public final class PolygonAttributeJoin {

    /** Key column name that matches against the polygon's own ID. */
    public static final String KEY_ID = "ID";

    private PolygonAttributeJoin() {
    }

    /**
     * The join report.
     *
     * @param matched       target polygons that received attributes
     * @param unmatched     target polygons without a matching source row
     * @param missingKey    target polygons whose key was null or empty (a subset of
     *                      {@code unmatched})
     * @param duplicateKeys source rows whose key was already taken, ignored
     */
    public record Result(int matched, int unmatched, int missingKey, int duplicateKeys) {
    }

    /**
     * Canonical form of a join key: trimmed string, null or empty becomes {@code null} (a
     * null key matches nothing), and numeric keys are normalised so that " 12 ", "12.0"
     * and {@code 12} all match each other.
     */
    static String normaliseKey(Object raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            // stripTrailingZeros puts numbers in one form: "12.0", "12" and "1.2E1" all become
            // "12", while "0012" also becomes "12".
            return new BigDecimal(s).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            // A key that is not numeric is kept as its trimmed text, so matching stays
            // case-sensitive.
            return s;
        }
    }

    /** The key of {@code f}: the own ID, or one of its plain attributes. */
    static Object keyOf(PolygonLayerManager.PolygonFeature f, String keyColumn) {
        // The key column "ID" is reserved. It reads the feature's own ID even if an attribute with
        // that name exists.
        return KEY_ID.equals(keyColumn) ? f.getId() : f.getAttributes().get(keyColumn);
    }

    /**
     * Joins two polygon layers: every target polygon receives the source polygon's values
     * of the mapped columns under the target column names. A target polygon whose key is
     * null or empty is never matched.
     *
     * @param columns source column → target column; empty or blank source values remove
     *                the target column instead of being copied
     */
    public static Result join(List<PolygonLayerManager.PolygonFeature> target, String targetKey,
                              List<PolygonLayerManager.PolygonFeature> source, String sourceKey,
                              Map<String, String> columns) {
        return joinGeneric(target, targetKey, source, s -> keyOf(s, sourceKey),
                (s, col) -> KEY_ID.equals(col) ? s.getId() : s.getAttributes().get(col), columns);
    }

    /**
     * Joins a polygon layer with a CSV table: each row whose {@code sourceKey} matches the
     * target key contributes the mapped columns.
     *
     * @param rows plain attribute rows ({@link PolygonCsvTable#rows()})
     */
    public static Result joinRows(List<PolygonLayerManager.PolygonFeature> target, String targetKey,
                                  List<? extends Map<String, ?>> rows, String sourceKey,
                                  Map<String, String> columns) {
        // For CSV rows, "ID" is an ordinary column name. Only the target side treats it as the
        // feature ID.
        return joinGeneric(target, targetKey, rows, r -> r.get(sourceKey), Map::get, columns);
    }

    private static <S> Result joinGeneric(List<PolygonLayerManager.PolygonFeature> target,
                                          String targetKey, List<? extends S> source,
                                          Function<S, Object> sourceKeyOf,
                                          BiFunction<S, String, Object> valueOf,
                                          Map<String, String> columns) {
        // One row per key — first occurrence wins. Source rows with a null or empty key are
        // skipped without being counted.
        Map<String, S> byKey = new HashMap<>();
        int duplicates = 0;
        for (S s : source) {
            String k = normaliseKey(sourceKeyOf.apply(s));
            // putIfAbsent keeps the first row for a key. A later row with the same key gets a
            // non-null result and is counted as a duplicate.
            if (k == null || byKey.putIfAbsent(k, s) == null) {
                continue;
            }
            duplicates++;
        }
        int matched = 0;
        int unmatched = 0;
        int missing = 0;
        for (PolygonLayerManager.PolygonFeature t : target) {
            String k = normaliseKey(keyOf(t, targetKey));
            // Missing keys are also counted as unmatched below, which makes missingKey a subset of
            // unmatched.
            if (k == null) {
                missing++; // null or empty key: never matched
            }
            S partner = k == null ? null : byKey.get(k);
            if (partner == null) {
                unmatched++;
                // Clear the joined columns: a re-join would otherwise leave values from a
                // previous source behind.
                for (String targetColumn : columns.values()) {
                    t.getAttributes().remove(targetColumn);
                }
                continue;
            }
            matched++;
            for (Map.Entry<String, String> c : columns.entrySet()) {
                Object v = valueOf.apply(partner, c.getKey());
                // A source value that is blank after trimming counts as empty, so it removes the
                // column rather than writing whitespace.
                if (v != null && !v.toString().trim().isEmpty()) {
                    t.getAttributes().put(c.getValue(), v);
                } else {
                    t.getAttributes().remove(c.getValue()); // empty source value: no stale residue
                }
            }
        }
        return new Result(matched, unmatched, missing, duplicates);
    }

    /**
     * The default column mapping: every source column keeps its name under
     * {@code prefix + name} in the target (prefix empty = unchanged names).
     *
     * @return source column → target column
     */
    public static Map<String, String> prefixed(List<String> sourceColumns, String prefix) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String c : sourceColumns) {
            // The LinkedHashMap keeps source column order, so the new columns appear in the order
            // of the source columns.
            m.put(c, prefix + c);
        }
        return m;
    }
}
