package de.quavario.studio.tripsLegsFromCsv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;
import org.locationtech.jts.operation.overlayng.UnaryUnionNG;

/**
 * Headless geometry and attribute helpers for the <b>merge</b> and
 * <b>split</b> polygon tools.
 *
 * <h3>Robustness</h3>
 * Both operations use JTS' {@code OverlayNGRobust}; a merge result is reduced
 * to its polygonal parts, and sliver output from the overlay is filtered, see
 * {@link #removeSlivers(Geometry, double)}.
 */
public final class PolygonMergeSplit {

    private PolygonMergeSplit() {
    }

    private static final GeometryFactory GF = new GeometryFactory();

    /**
     * Width of a hairline crack, relative to the larger side of the merged
     * extent. Cracks at least this wide are always closed by a merge.
     */
    static final double HAIRLINE_CRACK_RELATIVE = 1e-6;

    /** How two (or more) neighbouring polygons' attributes fold into one. */
    public enum AttributeMode {
        /** Take them from the first selected polygon. */
        FIRST("Take them from the first selected polygon"),
        /** Identical values stay as they are; where they differ, join the
         *  distinct values with {@code "; "}. */
        COMBINE("Combine: same values kept, different ones joined with \"; \""),
        /** Add up values that are all numeric; anything else falls back to
         *  {@link #COMBINE}. */
        COMBINE_SUM("Combine, and add numbers up");

        private final String label;

        AttributeMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /* ----------------------------- merge ------------------------------ */

    /**
     * Unions the given polygons into one polygonal geometry, any count &gt;= 2,
     * contiguous or not (a non-contiguous result is a {@code MultiPolygon}).
     *
     * @param geometries the polygons to unite
     * @return the union, polygonal
     * @throws IllegalArgumentException if fewer than two non-empty geometries
     *                                  are given, or the union has no area
     */
    public static Geometry mergeGeometry(List<Geometry> geometries) {
        return mergeGeometry(geometries, 0.0);
    }

    /**
     * {@link #mergeGeometry(List)}, closing gaps between neighbours that are at
     * most {@code closeGapsUpToMetres} wide (see {@link #closeCracks}).
     */
    public static Geometry mergeGeometry(List<Geometry> geometries, double closeGapsUpToMetres) {
        return mergeGeometry(geometries, closeGapsUpToMetres, PolygonProgress.NONE);
    }

    /**
     * {@link #mergeGeometry(List, double)} with progress reporting and cooperative
     * cancellation: three steps (welding, crack closing, sliver removal).
     *
     * @throws java.util.concurrent.CancellationException if cancelled between steps
     */
    public static Geometry mergeGeometry(List<Geometry> geometries, double closeGapsUpToMetres,
                                         PolygonProgress progress) {
        // Null or a one-element list fails here before any empty entries are filtered out; the
        // second check below catches lists that shrink under two after filtering.
        if (geometries == null || geometries.size() < 2) {
            throw new IllegalArgumentException("Merging needs at least two polygons");
        }
        List<Geometry> present = new ArrayList<>();
        for (Geometry g : geometries) {
            if (g != null && !g.isEmpty()) {
                present.add(g);
            }
        }
        // A list such as {polygon, null, empty} passes the first check but still holds only one
        // usable polygon.
        if (present.size() < 2) {
            throw new IllegalArgumentException("Merging needs at least two polygons");
        }
        // A null sink is treated like NONE, so the report and cancellation calls below never need
        // a null check.
        PolygonProgress pr = progress == null ? PolygonProgress.NONE : progress;
        pr.report(0, 3, "Joining " + present.size() + " polygons\u2026");
        // Keep only the polygonal parts of the union.
        Geometry result = polygonalOnly(unionWelded(present));
        if (result == null) {
            throw new IllegalArgumentException("The merge produced no area");
        }
        pr.checkCancelled();
        pr.report(1, 3, "Closing the cracks between neighbouring polygons\u2026");
        // Always close at least hairline cracks, relative to the merged extent.
        Envelope ext = result.getEnvelopeInternal();
        // Example: an extent 20,000 m wide gives 20,000 * 1e-6 = 0.02 m, so cracks up to 2 cm are
        // closed even when the caller passes 0.
        double weldSliver = Math.max(ext.getWidth(), ext.getHeight()) * HAIRLINE_CRACK_RELATIVE;
        result = closeCracks(result, present, Math.max(closeGapsUpToMetres, weldSliver));
        pr.checkCancelled();
        pr.report(2, 3, "Removing slivers\u2026");
        // Slivers use the caller's width, not the hairline floor used for cracks, and
        // removeSlivers itself raises it to at least SLIVER_WIDTH_M.
        result = removeSlivers(result, closeGapsUpToMetres);
        pr.report(3, 3, "Done");
        return result;
    }

    /**
     * Fills gaps between neighbouring input polygons that are at most
     * {@code width} wide.
     *
     * <p>A morphological closing ({@code buffer(width/2).buffer(-width/2)})
     * yields the candidate gaps. A gap is filled only when it is not a hairline,
     * its half perimeter is at least twice {@code width}, and it lies within
     * reach of at least two input polygons. On any failure the merged geometry
     * is returned unchanged.
     */
    static Geometry closeCracks(Geometry merged, List<Geometry> inputs, double width) {
        // Crack closing needs at least two inputs, because a gap only counts when two neighbours
        // bridge it.
        if (merged == null || merged.isEmpty() || inputs.size() < 2) {
            return merged;
        }
        double eps = width / 2.0;
        Geometry open;
        Geometry holes;
        try {
            // Buffering out and back in by half the width fills gaps up to the width; the
            // difference with merged leaves only those filled gaps.
            open = merged.buffer(eps).buffer(-eps);
            holes = OverlayNGRobust.overlay(open, merged, OverlayNG.DIFFERENCE);
        } catch (RuntimeException ex) {
            return merged;
        }
        if (holes == null || holes.isEmpty()) {
            return merged;
        }
        // Tolerances scale with the coordinate magnitude.
        double magnitude = Math.max(magnitude(inputs), 1.0);
        // Example: coordinates around 500,000 give a grid tolerance of 4 * 500,000 * 1e-11 = 2e-5.
        double gridTol = 4.0 * magnitude * 1e-11;
        // At least the grid tolerance, so that a zero width still detects polygons that touch.
        double touchTol = Math.max(width / 4.0, gridTol);
        List<Geometry> bridged = new ArrayList<>();
        for (int i = 0; i < holes.getNumGeometries(); i++) {
            if (!(holes.getGeometryN(i) instanceof Polygon p)) {
                continue;
            }
            // Half the perimeter is roughly the length of a thin gap, so area divided by it
            // approximates the gap's width.
            double widthHalf = p.getExteriorRing().getLength() / 2.0;
            if (widthHalf <= 0.0) {
                continue;
            }
            // Hairline pieces of the closing are not real gaps.
            if (p.getArea() / widthHalf < HAIRLINE_CRACK_RELATIVE) {
                continue;
            }
            // Pieces shorter than twice the width are treated as notches in the outline rather
            // than cracks between neighbours.
            if (widthHalf < 2.0 * width) {
                continue;
            }
            // The gap must lie within the touch tolerance of at least two inputs.
            Envelope reach = new Envelope(p.getEnvelopeInternal());
            reach.expandBy(touchTol);
            int overlapping = 0;
            for (Geometry in : inputs) {
                // The cheap envelope test runs first, so the exact distance test only runs on
                // nearby inputs.
                if (reach.intersects(in.getEnvelopeInternal())
                        && p.isWithinDistance(in, touchTol)) {
                    overlapping++;
                    if (overlapping >= 2) {
                        break;
                    }
                }
            }
            if (overlapping >= 2) {
                bridged.add(p);
            }
        }
        if (bridged.isEmpty()) {
            return merged;
        }
        try {
            // Close only the bridged gaps, never the whole surface.
            Geometry bridge = OverlayNGRobust.union(bridged);
            // Grow the patches by the grid tolerance, limited to the closed surface.
            bridge = BufferOp.bufferOp(bridge, gridTol, MITRED);
            bridge = OverlayNGRobust.overlay(bridge, open, OverlayNG.INTERSECTION);
            Geometry u = OverlayNGRobust.union(java.util.List.of(merged, bridge));
            u = polygonalOnly(u);
            // If only lines or points remain, the merge without closed cracks is kept.
            return u == null ? merged : u;
        } catch (RuntimeException ex) {
            return merged;
        }
    }

    /** Flat caps, mitred joins, mitre limit 2. */
    private static final BufferParameters MITRED =
            new BufferParameters(1, BufferParameters.CAP_FLAT, BufferParameters.JOIN_MITRE, 2.0);

    /**
     * A ring whose area-to-<em>half</em>-perimeter ratio is below this is
     * treated as a sliver and dropped from a merge result.
     */
    public static final double SLIVER_WIDTH_M = 1e-6;

    /** Grid for vertex snapping, relative to the coordinate magnitude. */
    private static final double SNAP_RELATIVE = 1e-11;

    /**
     * Removes sliver rings from a merge result: polygons whose exterior ring is
     * a sliver and interior rings that are slivers.
     * A geometry whose rings are all healthy is returned unchanged.
     *
     * @param geometry       the overlay result (polygonal)
     * @param maxWidthMetres rings whose area{@code /(perimeter/2)} is below
     *                       this are treated as slivers (floored at
     *                       {@link #SLIVER_WIDTH_M})
     * @return the cleaned geometry (a {@code Polygon} when a single part
     *         remains), or the input unchanged when nothing was removed, when
     *         everything would be removed, or when it is not purely polygonal
     */
    public static Geometry removeSlivers(Geometry geometry, double maxWidthMetres) {
        if (geometry == null || geometry.isEmpty()) {
            return geometry;
        }
        // A caller width below the floor, including 0 or a negative value, still removes rings
        // thinner than 1e-6.
        double limit = Math.max(SLIVER_WIDTH_M, maxWidthMetres);
        List<Polygon> kept = new ArrayList<>();
        boolean changed = false;
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (!(part instanceof Polygon)) {
                // Non-polygonal parts: leave the geometry as it is.
                return geometry;
            }
            Polygon polygon = (Polygon) part;
            Polygon cleaned = dropSliverRings(polygon, limit);
            if (cleaned == null) {
                changed = true;            // the part itself was a sliver
                continue;
            }
            if (cleaned != polygon) {
                changed = true;
            }
            kept.add(cleaned);
        }
        if (!changed) {
            return geometry;
        }
        if (kept.isEmpty()) {
            // The whole input is returned here, not just the healthy parts, even though changed is
            // true.
            return geometry;               // everything dropped -> keep input, do not lose the feature
        }
        if (kept.size() == 1) {
            return kept.get(0);
        }
        return GF.createMultiPolygon(kept.toArray(new Polygon[0]));
    }

    /**
     * @return the polygon with its too-thin interior rings removed, or
     *         {@code null} when the shell itself is a sliver
     */
    private static Polygon dropSliverRings(Polygon polygon, double limit) {
        if (isSliver(polygon.getExteriorRing(), limit)) {
            return null;
        }
        List<LinearRing> kept = new ArrayList<>();
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            LinearRing hole = polygon.getInteriorRingN(i);
            if (!isSliver(hole, limit)) {
                kept.add(hole);
            }
        }
        if (kept.size() == polygon.getNumInteriorRing()) {
            // Returning the same object lets removeSlivers detect with != that nothing changed.
            return polygon;                // nothing to do, keep identity
        }
        return GF.createPolygon(polygon.getExteriorRing(),
                kept.toArray(new LinearRing[0]));
    }

    private static boolean isSliver(LinearRing ring, double limit) {
        double perimeter = ring.getLength();
        // A zero-length ring has no area, so it is always a sliver; this also prevents dividing by
        // zero below.
        if (perimeter <= 0.0) {
            return true;
        }
        double area = GF.createPolygon(ring).getArea();
        // Example: a 100 x 0.0001 strip has area 0.01 and half perimeter about 100, giving about
        // 1e-4.
        return area / (perimeter / 2.0) < limit;
    }

    /**
     * Unions the geometries via {@link UnaryUnionNG} on a fixed grid whose scale
     * is a power of two derived from the coordinate magnitude; falls back to a
     * plain {@link OverlayNGRobust#union} if that fails.
     */
    private static Geometry unionWelded(List<Geometry> geometries) {
        // The floor of 1.0 keeps geometries near the origin from getting a grid that is finer than
        // needed.
        double magnitude = Math.max(magnitude(geometries), 1.0);
        double desired = SNAP_RELATIVE * magnitude;
        // Grid scale rounded up to a power of two, so a cell is at most the desired size.
        double scale = Math.scalb(1.0,
                (int) Math.ceil(Math.log(1.0 / desired) / Math.log(2.0)));
        PrecisionModel grid = new PrecisionModel(scale);
        try {
            return UnaryUnionNG.union(geometries, GF, grid);
        } catch (RuntimeException fallback) {
            // Snap rounding can fail on awkward input; the plain robust union is slower but keeps
            // the merge going.
            return OverlayNGRobust.union(geometries);
        }
    }

    /** The largest absolute ordinate over the geometries. */
    private static double magnitude(List<Geometry> geometries) {
        double max = 0.0;
        for (Geometry g : geometries) {
            org.locationtech.jts.geom.Envelope e = g.getEnvelopeInternal();
            max = Math.max(max, Math.abs(e.getMinX()));
            max = Math.max(max, Math.abs(e.getMaxX()));
            max = Math.max(max, Math.abs(e.getMinY()));
            max = Math.max(max, Math.abs(e.getMaxY()));
        }
        return max;
    }

    /* ----------------------------- attributes ------------------------ */

    /**
     * Folds the polygons' attribute maps into one using the chosen
     * {@link AttributeMode}.
     *
     * @param attributes one map per polygon (the order only matters for
     *                   {@link AttributeMode#FIRST})
     * @param mode       the fold rule; {@code null} means {@link AttributeMode#FIRST}
     * @return the merged attribute map (keys in order of first appearance)
     */
    public static Map<String, Object> mergeAttributes(List<Map<String, Object>> attributes,
                                                      AttributeMode mode) {
        Map<String, Object> merged = new LinkedHashMap<>();
        if (attributes == null || attributes.isEmpty()) {
            return merged;
        }
        if (mode == null) {
            mode = AttributeMode.FIRST;
        }
        if (mode == AttributeMode.FIRST) {
            Map<String, Object> first = attributes.get(0);
            if (first != null) {
                merged.putAll(first);
            }
            return merged;
        }
        // COMBINE / COMBINE_SUM: fold every attribute key seen in any input.
        Set<String> keys = new LinkedHashSet<>();
        for (Map<String, Object> m : attributes) {
            if (m != null) {
                keys.addAll(m.keySet());
            }
        }
        for (String key : keys) {
            List<Object> values = new ArrayList<>();
            for (Map<String, Object> m : attributes) {
                Object v = m == null ? null : m.get(key);
                // Null and blank values are skipped, so an empty cell never adds an empty entry to
                // the joined text or breaks the sum.
                if (v != null && !v.toString().isBlank()) {
                    values.add(v);
                }
            }
            // A key that is blank everywhere is left out of the result entirely.
            if (values.isEmpty()) {
                continue;
            }
            if (mode == AttributeMode.COMBINE_SUM) {
                Double sum = sumOf(values);
                if (sum != null) {
                    merged.put(key, formatSum(sum));
                    continue;
                }
                // not all numeric -> fall through to combine the distinct values
            }
            // COMBINE (and sum-fallback): keep distinct values in first-seen order.
            Set<String> distinct = new LinkedHashSet<>();
            for (Object v : values) {
                distinct.add(v.toString());
            }
            // With a single distinct text, the first original value is kept with its type, so a
            // number stays a number.
            merged.put(key, distinct.size() == 1 ? values.get(0)
                    : String.join("; ", distinct));
        }
        return merged;
    }

    /** Sums the values when every one is numeric, else {@code null}. */
    private static Double sumOf(List<Object> values) {
        double sum = 0.0;
        for (Object v : values) {
            if (v instanceof Number) {
                sum += ((Number) v).doubleValue();
                continue;
            }
            try {
                // A decimal comma is accepted, so "2,5" is read as 2.5; text with a thousands
                // separator such as "1.234,5" does not parse and falls back to combining.
                sum += Double.parseDouble(v.toString().trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return sum;
    }

    /** Renders a whole sum as a {@code long}, so counts do not become
     *  {@code "4.0"} in the attribute table. */
    private static Object formatSum(double sum) {
        // Below 1e15 every whole double converts to long exactly; larger or fractional sums stay
        // as doubles.
        if (sum == Math.rint(sum) && !Double.isInfinite(sum) && Math.abs(sum) < 1e15) {
            return (long) sum;
        }
        return Double.valueOf(sum);
    }

    /* ------------------------------ split ----------------------------- */

    /** The two halves of a split. */
    public record Halves(Geometry first, Geometry second) {
    }

    /**
     * Splits the geometry in two at the midpoint of the longer side of its
     * envelope.
     *
     * @param geometry the parent polygon
     * @return the two halves, or {@code null} if the geometry is empty,
     *         degenerate, or a half has no area
     */
    public static Halves split(Geometry geometry) {
        if (geometry == null || geometry.isEmpty()) {
            return null;
        }
        Envelope env = geometry.getEnvelopeInternal();
        // Only an envelope that is a single point is rejected; a line-shaped extent still reaches
        // the area check below.
        if (env.getWidth() <= 0.0 && env.getHeight() <= 0.0) {
            return null;
        }
        // Cut across the longer axis of the extent, exactly at its midpoint.
        boolean verticalCut = env.getWidth() >= env.getHeight();
        // The boxes reach past the envelope on the outer sides.
        double extension = Math.max(env.getWidth(), env.getHeight()) * 0.01 + 1.0e-9;
        Geometry firstHalf;
        Geometry secondHalf;
        // Both boxes share exactly this coordinate, so the halves meet without a gap or an
        // overlap.
        double mx = (env.getMinX() + env.getMaxX()) / 2.0;
        double my = (env.getMinY() + env.getMaxY()) / 2.0;
        if (verticalCut) {
            firstHalf = box(env.getMinX() - extension, env.getMinY() - extension,
                    mx, env.getMaxY() + extension);
            secondHalf = box(mx, env.getMinY() - extension,
                    env.getMaxX() + extension, env.getMaxY() + extension);
        } else {
            firstHalf = box(env.getMinX() - extension, env.getMinY() - extension,
                    env.getMaxX() + extension, my);
            secondHalf = box(env.getMinX() - extension, my,
                    env.getMaxX() + extension, env.getMaxY() + extension);
        }

        // Each half is the parent clipped to one side of the cut.
        Geometry first = polygonalOnly(intersect(geometry, firstHalf));
        Geometry second = polygonalOnly(intersect(geometry, secondHalf));
        // A cut that leaves area on one side only, for example through a concave shape, yields no
        // split.
        if (first == null || second == null) {
            return null;
        }
        return new Halves(first, second);
    }

    private static Geometry box(double minX, double minY, double maxX, double maxY) {
        return GF.toGeometry(new Envelope(minX, maxX, minY, maxY));
    }

    private static Geometry intersect(Geometry a, Geometry b) {
        return OverlayNGRobust.overlay(a, b, OverlayNG.INTERSECTION);
    }

    /**
     * Returns the polygonal part of an overlay result, or {@code null} when
     * there is no area left. A single polygon stays a {@code Polygon}; a
     * several-piece result becomes a {@code MultiPolygon}; lines and points are
     * dropped.
     */
    static Geometry polygonalOnly(Geometry geometry) {
        if (geometry == null || geometry.isEmpty()) {
            return null;
        }
        if (geometry instanceof Polygon) {
            return geometry;
        }
        List<Polygon> parts = new ArrayList<>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            // Empty polygon parts are dropped so that a collection of empties counts as having no
            // area.
            if (part instanceof Polygon && !((Polygon) part).isEmpty()) {
                parts.add((Polygon) part);
            }
        }
        if (parts.isEmpty()) {
            return null;                // no area left
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        return GF.createMultiPolygon(parts.toArray(new Polygon[0]));
    }

    /* ------------------------------- ids ------------------------------ */

    /**
     * Derives the two split children's Ids from the parent's: {@code parent_1}
     * and {@code parent_2}, counting up until neither Id is in {@code taken}
     * (e.g. with {@code blok_1} taken -> {@code blok_2}/{@code blok_3}).
     *
     * @param parentId the parent's Id (may be {@code null}/blank -> {@code "polygon"})
     * @param taken    Ids already in use
     * @return {@code { firstChildId, secondChildId }}
     */
    public static String[] splitIds(String parentId, Set<String> taken) {
        String base = (parentId == null || parentId.isBlank()) ? "polygon" : parentId;
        int n = 1;
        while (true) {
            String first = base + "_" + n;
            String second = base + "_" + (n + 1);
            // Both Ids must be free, so n can move past a free first Id when the second one is
            // taken.
            if (!taken.contains(first) && !taken.contains(second)) {
                return new String[]{first, second};
            }
            n++;
        }
    }
}
