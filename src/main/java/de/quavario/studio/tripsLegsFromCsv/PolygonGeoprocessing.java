package de.quavario.studio.tripsLegsFromCsv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonFeature;
import de.quavario.studio.tripsLegsFromCsv.PolygonMergeSplit.AttributeMode;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Dimension;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;
import org.locationtech.jts.simplify.TopologyPreservingSimplifier;

/**
 * <b>Polygon geoprocessing</b> (ArcGIS: <i>Dissolve</i>, <i>Clip</i>, <i>Union</i>, <i>Buffer</i> …).
 *
 * <h3>Interruptible</h3>
 * Every operation reports <b>progress</b> ({@link de.quavario
 * .studio.tripsLegsFromCsv.PolygonProgress PolygonProgress}) with a total, polls between steps
 * whether it was cancelled, and spreads the expensive part across <b>parallel streams</b>
 * ({@link java.util.stream.IntStream#parallel()}).
 *
 * <h3>Robust</h3>
 * <ul>
 *   <li>overlays and unions use {@link OverlayNGRobust};</li>
 *   <li>invalid input is <b>healed</b> ({@link GeometryFixer}) and retried when an operation
 *       fails;</li>
 *   <li>slivers are handled by {@link PolygonMergeSplit#removeSlivers}.</li>
 * </ul>
 * Overlay pairs that fail even after the repair are counted and reported to the caller.
 *
 * <h3>Scalable</h3>
 * No operation compares all pairs: an STRtree over the envelopes is queried per feature, only
 * intersecting partners reach JTS. The costly part runs across parallel streams
 * ({@link #inParallel(int, java.util.function.IntConsumer)}), the results are collected in order
 * and assembled serially — output order stays deterministic.
 *
 * Pure and UI-free — the caller hands in the features, the class returns {@link Piece}s.
 */
public final class PolygonGeoprocessing {

    private PolygonGeoprocessing() { }

    private static final GeometryFactory GF = new GeometryFactory();

    /** Attribute of dissolved polygons — how many originals it contains. */
    public static final String DISSOLVE_COUNT_COLUMN = "n_polygons";

    /** Identifier of the group whose value is empty. */
    public static final String NO_VALUE_ID = "no_value";

    /** Quadrant segments for buffers. */
    private static final int QUADRANT_SEGMENTS = 8;

    /** An output feature: geometry plus attributes plus (unique within the run) id. */
    public record Piece(String id, Geometry geometry, Map<String, Object> attributes) { }

    // ================================================================== DISSOLVE

    /**
     * <b>Dissolve</b> without progress reporting — uses
     * {@link de.quavario.studio.tripsLegsFromCsv.PolygonProgress#NONE NONE}.
     */
    public static List<Piece> dissolve(List<PolygonFeature> features, String groupColumn,
                                       AttributeMode attributeMode, double closingMetres) {
        return dissolve(features, groupColumn, attributeMode, closingMetres,
                PolygonProgress.NONE);
    }

    /**
     * <b>Dissolve</b> — merges all polygons with the same value in {@code groupColumn} into
     * one common polygon. Each result gets the attributes merged with {@code attributeMode},
     * the original group value, plus {@value #DISSOLVE_COUNT_COLUMN}, the number of originals.
     * Features without a value form an own group ({@value #NO_VALUE_ID}).
     *
     * <p>Grouping is done with a {@link LinkedHashMap}: output order follows the appearance
     * of the first member in the source list.
     *
     * <p>Granularity: with several groups the unit of cancellation and progress is one
     * <b>group</b>.
     *
     * @return the result in group order
     */
    public static List<Piece> dissolve(List<PolygonFeature> features, String groupColumn,
                                       AttributeMode attributeMode, double closingMetres,
                                       PolygonProgress progress) {
        // A null progress is replaced by NONE, so every later report and checkCancelled call can
        // run without a null check.
        PolygonProgress p = progress != null ? progress : PolygonProgress.NONE;
        LinkedHashMap<String, List<PolygonFeature>> groups = new LinkedHashMap<>();
        for (PolygonFeature f : features) {
            // Null or empty geometries join no group, so they are neither merged nor counted in
            // the member total.
            if (f.getGeometry() == null || f.getGeometry().isEmpty()) continue;
            // Keys are trimmed strings, so "A", " A" and the number 1 versus the string "1" fall
            // into the same group; null and blank values all share the empty key.
            groups.computeIfAbsent(valueKey(f, groupColumn), k -> new ArrayList<>()).add(f);
        }

        // Groups are merged in parallel; a single group is merged directly with the
        // caller's progress.
        var groupList = new ArrayList<>(groups.values());
        // Parallel tasks read the geometries — prepare them serially beforehand.
        warmUp(features);

        // Each parallel task writes only its own slot, so the array needs no locking and keeps
        // group order.
        Geometry[] merged = new Geometry[groupList.size()];
        // A single group is merged on the calling thread with the caller's progress, so its finer
        // progress and cancellation polls stay visible.
        if (groupList.size() == 1) {
            merged[0] = groupGeometry(groupList.get(0), closingMetres, p);
        } else {
            int total = groupList.size();
            java.util.concurrent.atomic.AtomicInteger done =
                    new java.util.concurrent.atomic.AtomicInteger();
            p.report(0, total, "Dissolving " + features.size() + " polygons into " + total
                    + " groups…");
            inParallel(total, i -> {
                // Cancellation is polled only before a group starts; a group already merging runs
                // to its end.
                p.checkCancelled();                // cancellation point per group
                merged[i] = groupGeometry(groupList.get(i), closingMetres,
                        PolygonProgress.NONE);     // progress reported per group here
                p.report(done.incrementAndGet(), total, null);
            });
        }

        List<Piece> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        int index = 0;
        for (Map.Entry<String, List<PolygonFeature>> entry : groups.entrySet()) {
            List<PolygonFeature> members = entry.getValue();
            // The merged array was filled from groupList, which was built from groups.values() in
            // the same insertion order, so the running index matches this entry.
            Geometry geometry = merged[index++];   // grouping order = map order
            if (geometry == null) continue;        // no merged result for this group

            List<Map<String, Object>> attrs = new ArrayList<>();
            for (PolygonFeature m : members) attrs.add(m.getAttributes());
            Map<String, Object> result = PolygonMergeSplit.mergeAttributes(attrs, attributeMode);
            // The group value itself is re-written from the original of the first member.
            Object keep = rawValue(members.get(0), groupColumn);
            // A blank group value is removed rather than written, so the no_value group never
            // carries an empty group column.
            if (keep == null || keep.toString().isBlank()) {
                result.remove(groupColumn);
            } else {
                result.put(groupColumn, keep);
            }
            result.put(DISSOLVE_COUNT_COLUMN, members.size());

            // The empty key maps to NO_VALUE_ID; unique() then adds a suffix if a real group value
            // is already "no_value".
            String id = entry.getKey().isEmpty() ? NO_VALUE_ID : entry.getKey();
            out.add(new Piece(unique(id, ids), geometry, result));
        }
        return out;
    }

    /**
     * One dissolved geometry: a single member is copied, several are merged via
     * {@link #mergeOrRepair}, which throws if even the repair fails.
     */
    private static Geometry groupGeometry(List<PolygonFeature> members, double closingMetres,
                                          PolygonProgress progress) {
        // A copy is returned so the output piece never shares a geometry instance with the source
        // feature.
        if (members.size() == 1) return members.get(0).getGeometry().copy();   // copy short circuit
        List<Geometry> geoms = new ArrayList<>();
        for (PolygonFeature m : members) geoms.add(m.getGeometry());
        return mergeOrRepair(geoms, closingMetres, progress);
    }

    /**
     * Merge with one repair round: only when the merge throws are the inputs healed with
     * {@link GeometryFixer} and merged again; if that fails too, the exception is rethrown.
     * Cancellation is never interpreted as failure — it propagates up.
     */
    private static Geometry mergeOrRepair(List<Geometry> geometries, double closingMetres,
                                          PolygonProgress progress) {
        try {
            return PolygonMergeSplit.mergeGeometry(geometries, closingMetres, progress);
        } catch (java.util.concurrent.CancellationException c) {
            throw c;
        } catch (RuntimeException first) {
            List<Geometry> fixed = new ArrayList<>();
            for (Geometry g : geometries) fixed.add(GeometryFixer.fix(g));
            try {
                return PolygonMergeSplit.mergeGeometry(fixed, closingMetres, progress);
            } catch (java.util.concurrent.CancellationException c) {
                throw c;
            } catch (RuntimeException second) {
                // The second failure is rethrown with the first attached, so the group is not
                // silently lost from the output.
                second.addSuppressed(first);
                throw second;
            }
        }
    }

    /** The group key of a feature — raw value as trimmed string, missing value = empty. */
    private static String valueKey(PolygonFeature f, String groupColumn) {
        Object v = rawValue(f, groupColumn);
        // For example a value of 5 and "5 " both give the key "5".
        return v == null ? "" : v.toString().trim();
    }

    /** The raw value of a feature, case-insensitive on the column name. */
    private static Object rawValue(PolygonFeature f, String column) {
        if (column == null) return null;
        Map<String, Object> a = f.getAttributes();
        // An exact match wins; only then is a case-insensitive scan done, which returns the first
        // match in the map's iteration order.
        if (a.containsKey(column)) return a.get(column);
        for (Map.Entry<String, Object> e : a.entrySet())
            if (e.getKey().equalsIgnoreCase(column)) return e.getValue();
        return null;
    }

    // =================================================================== OVERLAY

    /** The kind of overlay between two polygon layers. */
    public enum OverlayOperation {

        /** A cut to the area of B, attributes of A. */
        CLIP("Clip — A cut to the area of B", "clip"),

        /** The part of A outside B. */
        DIFFERENCE("Difference — A minus B", "difference"),

        /** One piece per pair of overlapping polygons. */
        INTERSECTION("Intersection — one piece per overlap of A and B", "intersection"),

        /** Intersection pieces plus the part of each polygon outside every partner. */
        UNION("Union — overlaps and the parts of A and B outside them", "union");

        private final String label;

        /** English key word of the operation. */
        public final String word;

        OverlayOperation(String label, String word) {
            this.label = label;
            this.word = word;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Result of {@link #overlay}: the pieces plus the number of JTS operations that still
     * failed after the repair.
     */
    public record OverlayResult(List<Piece> pieces, int failed) { }

    /**
     * {@link #overlay} without progress reporting — uses {@link PolygonProgress#NONE}.
     */
    public static OverlayResult overlay(List<PolygonFeature> a, List<PolygonFeature> b,
                                        OverlayOperation operation, String bAttributePrefix) {
        return overlay(a, b, operation, bAttributePrefix, PolygonProgress.NONE);
    }

    /**
     * <b>Overlay</b> of two polygon layers per {@link OverlayOperation}.
     *
     * <p>Attributes: pieces of A carry the attributes of A; overlap pieces additionally carry
     * B's id and attributes, B's keys prefixed with {@code bAttributePrefix}. UNION also
     * yields the parts of B outside A, with B's prefixed attributes.
     *
     * <p>Work runs in phases (A pieces, parallel → B remainders for UNION, parallel →
     * collect with collision-free ids), with cooperative cancellation and progress reporting
     * per feature. Pieces without area (line touches, thin slivers) are dropped.
     */
    public static OverlayResult overlay(List<PolygonFeature> a, List<PolygonFeature> b,
                                        OverlayOperation operation, String bAttributePrefix,
                                        PolygonProgress progress) {
        PolygonProgress p = progress != null ? progress : PolygonProgress.NONE;
        String prefix = bAttributePrefix == null ? "" : bAttributePrefix;

        // Both layers prepared up front, serially — the parallel tasks share them read-only.
        warmUp(a);
        warmUp(b);
        STRtree indexB = index(b);
        // The A index is only needed for UNION's B remainders, so other operations skip building
        // it.
        STRtree indexA = operation == OverlayOperation.UNION ? index(a) : null;

        java.util.concurrent.atomic.AtomicInteger failures = new java.util.concurrent.atomic.AtomicInteger();

        // Positions of A's features, looked up by instance
        Map<PolygonFeature, Integer> positionInA = new java.util.IdentityHashMap<>();
        // An IdentityHashMap is used so lookup is by instance; features equal by value but
        // distinct objects are not treated as the same feature of A.
        for (int i = 0; i < a.size(); i++) positionInA.put(a.get(i), i);

        // For example 100 A features and 40 B features under UNION give a total of 140; otherwise
        // 100.
        int total = a.size() + (indexA == null ? 0 : b.size());   // features to process
        java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();
        p.report(0, total, "Overlaying " + a.size() + " polygons with " + b.size() + "…");

        // Phase 1 — per polygon of A its pieces; the index ia is stable during the parallel run
        List<List<Piece>> aSide = new ArrayList<>(java.util.Collections.nCopies(a.size(), List.of()));
        inParallel(a.size(), ia -> {
            p.checkCancelled();
            aSide.set(ia, overlayOneOfA(ia, a.get(ia), indexB, positionInA, operation, prefix,
                    failures));
            p.report(done.incrementAndGet(), total, null);
        });

        // Phase 2 (only UNION) — B piece = B minus the union of its overlapping A features
        List<List<Piece>> bSide = new ArrayList<>(java.util.Collections.nCopies(b.size(), List.of()));
        if (indexA != null) {
            inParallel(b.size(), ib -> {
                p.checkCancelled();
                PolygonFeature fb = b.get(ib);
                Geometry gb = fb.getGeometry();
                if (gb != null && !gb.isEmpty()) {
                    List<PolygonFeature> partners = overlapping(fb, indexA);
                    // A B feature with no overlapping A feature keeps its full geometry as a copy.
                    Geometry remainder = partners.isEmpty() ? gb.copy()
                            : overlayOrRepair(gb, unionOf(partners), OverlayNG.DIFFERENCE, failures);
                    List<Piece> pieces = new ArrayList<>(1);
                    addPiece(pieces, fb.getId(), remainder, prefixed(fb, prefix));
                    bSide.set(ib, pieces);
                }
                p.report(done.incrementAndGet(), total, null);
            });
        }

        // Collect in order (A pieces first, then B pieces in layer order); ids become
        // unique in one serial pass.
        List<Piece> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // A pieces come before B pieces, so on an id clash the A piece keeps the plain id and the
        // B piece gets the suffix.
        for (List<List<Piece>> phase : List.of(aSide, bSide)) {
            for (List<Piece> part : phase) {
                for (Piece piece : part) {
                    out.add(new Piece(unique(piece.id(), ids), piece.geometry(), piece.attributes()));
                }
            }
        }
        return new OverlayResult(out, failures.get());
    }

    /**
     * Pieces of ONE polygon of A against its overlapping B features. For INTERSECTION/UNION a
     * partner that is itself a feature of A at a lower index is skipped — that pair was already
     * produced from the other side.
     */
    private static List<Piece> overlayOneOfA(int ia, PolygonFeature fa, STRtree indexB,
                                             Map<PolygonFeature, Integer> positionInA,
                                             OverlayOperation operation, String prefix,
                                             java.util.concurrent.atomic.AtomicInteger failures) {
        Geometry ga = fa.getGeometry();
        if (ga == null || ga.isEmpty()) return List.of();
        List<PolygonFeature> partners = overlapping(fa, indexB);
        List<Piece> out = new ArrayList<>();

        switch (operation) {
            case CLIP -> {
                // With no partner there is nothing of B to cut to, so CLIP yields no piece for
                // this feature.
                if (partners.isEmpty()) return List.of();
                Geometry clip = overlayOrRepair(ga, unionOf(partners), OverlayNG.INTERSECTION,
                        failures);
                addPiece(out, fa.getId(), clip, copy(fa.getAttributes()));
            }
            case DIFFERENCE -> {
                Geometry rest = partners.isEmpty() ? ga.copy()
                        : overlayOrRepair(ga, unionOf(partners), OverlayNG.DIFFERENCE, failures);
                addPiece(out, fa.getId(), rest, copy(fa.getAttributes()));
            }
            case INTERSECTION, UNION -> {
                for (PolygonFeature fb : partners) {
                    // This lookup only finds something when A and B share feature instances, as
                    // when a layer is overlaid with itself.
                    Integer ib = positionInA.get(fb);   // null = B feature not in A
                    // Skipping the lower index keeps a single piece per pair when both sides are
                    // the same layer; the feature itself was already excluded by overlapping().
                    if (ib != null && ib < ia) continue;            // pair already handled
                    Geometry pair = overlayOrRepair(ga, fb.getGeometry(),
                            OverlayNG.INTERSECTION, failures);
                    // The pair id joins both ids with an underscore; collisions are resolved later
                    // in the collect pass.
                    addPiece(out, fa.getId() + "_" + fb.getId(), pair,
                            combined(fa.getAttributes(), fb, prefix));
                }
                if (operation == OverlayOperation.UNION) {
                    // The remainder is A minus all its partners, including those skipped above, so
                    // no overlap area is emitted twice.
                    Geometry rest = partners.isEmpty() ? ga.copy()
                            : overlayOrRepair(ga, unionOf(partners), OverlayNG.DIFFERENCE,
                            failures);
                    addPiece(out, fa.getId(), rest, copy(fa.getAttributes()));
                }
            }
        }
        return out;
    }

    // ================================================================== INDEX/NEIGHBOURS

    /** STRtree over the envelopes of a layer — queries replace all-pairs. */
    private static STRtree index(List<PolygonFeature> features) {
        STRtree tree = new STRtree();
        for (PolygonFeature f : features) {
            if (f.getGeometry() == null || f.getGeometry().isEmpty()) continue;
            // The feature itself is stored as the item, so queries return features that
            // overlapping() casts back.
            tree.insert(f.getGeometry().getEnvelopeInternal(), f);
        }
        tree.build();
        return tree;
    }

    /** Indexed features (other than the feature itself) that intersect the feature. */
    private static List<PolygonFeature> overlapping(PolygonFeature feature, STRtree index) {
        List<PolygonFeature> hits = new ArrayList<>();
        // The envelope query only finds candidates; the prepared intersects test below removes
        // those whose boxes touch without real overlap.
        for (Object o : index.query(feature.getGeometry().getEnvelopeInternal())) {
            PolygonFeature other = (PolygonFeature) o;
            // Identity comparison excludes the feature itself when a layer is queried against its
            // own index.
            if (other == feature) continue;
            boolean over;
            try {
                // A shared boundary counts as intersecting here; such line-only overlaps are later
                // dropped by addPiece.
                over = feature.getPreparedGeometry().intersects(other.getGeometry());
            } catch (RuntimeException invalid) {
                // If the test fails, treat the partner as overlapping rather than lose a piece
                over = true;
            }
            if (over) hits.add(other);
        }
        return hits;
    }

    /** Geometry union over the neighbours, healed and retried on failure. */
    private static Geometry unionOf(List<PolygonFeature> features) {
        // A single partner's geometry is returned as is, without a union pass.
        if (features.size() == 1) return features.get(0).getGeometry();
        List<Geometry> geoms = new ArrayList<>();
        for (PolygonFeature f : features) geoms.add(f.getGeometry());
        try {
            return OverlayNGRobust.union(geoms);
        } catch (RuntimeException e) {
            List<Geometry> fixed = new ArrayList<>();
            for (Geometry g : geoms) fixed.add(GeometryFixer.fix(g));
            // Unlike the other repair paths this second attempt is not caught, so a failure here
            // escapes to the caller of overlay.
            return OverlayNGRobust.union(fixed);
        }
    }

    // ===================================================================== PIECES

    /**
     * One {@link OverlayNGRobust} overlay with heal-and-retry: if it throws, both inputs are
     * healed with {@link GeometryFixer} and it is tried again. If that fails too, the
     * {@code failures} counter (if given) is incremented and {@code null} is returned.
     */
    static Geometry overlayOrRepair(Geometry a, Geometry b, int opCode,
            java.util.concurrent.atomic.AtomicInteger failures) {
        try {
            return OverlayNGRobust.overlay(a, b, opCode);
        } catch (RuntimeException first) {
            try {
                return OverlayNGRobust.overlay(GeometryFixer.fix(a), GeometryFixer.fix(b), opCode);
            } catch (RuntimeException second) {
                // The counter may be null, so callers that do not track failures can pass none.
                if (failures != null) {
                    failures.incrementAndGet();   // failed operation, counted
                }
                // A null result is passed to addPiece, which drops it, so a failed pair yields no
                // piece.
                return null;
            }
        }
    }

    /**
     * Adds a piece if it has polygonal area: lines and points are dropped, slivers removed
     * ({@link PolygonMergeSplit#removeSlivers}), and empty or very thin pieces skipped.
     */
    private static void addPiece(List<Piece> out, String id, Geometry geometry,
                                 Map<String, Object> attributes) {
        // Overlays can return lines or points where shapes only touch; only the polygonal part is
        // kept.
        Geometry ga = PolygonMergeSplit.polygonalOnly(geometry);
        if (ga == null) return;
        ga = PolygonMergeSplit.removeSlivers(ga, 0.0);
        if (ga == null || ga.isEmpty() || ga.getArea() <= 0) return;
        // Area relative to half the perimeter — a very small ratio means a thin sliver.
        if (ga.getArea() / (ga.getLength() / 2) < 1e-6) return;
        out.add(new Piece(id, ga, attributes));
    }

    private static Map<String, Object> copy(Map<String, Object> a) {
        return new LinkedHashMap<>(a);
    }

    /** Attributes of A plus B's prefixed attributes. */
    private static Map<String, Object> combined(Map<String, Object> aAttributes,
                                                PolygonFeature fb, String prefix) {
        Map<String, Object> result = copy(aAttributes);
        // B's prefixed keys overwrite A keys of the same name; an empty prefix makes such clashes
        // likely.
        result.putAll(prefixed(fb, prefix));
        return result;
    }

    /**
     * Attributes of B with prefix for the overlay: the feature's own id as the first field,
     * then the original attributes.
     */
    private static Map<String, Object> prefixed(PolygonFeature fb, String prefix) {
        Map<String, Object> result = new LinkedHashMap<>();
        // The id key is inserted first so it leads the field order; a B attribute literally named
        // "id" would overwrite it with that attribute's value.
        result.put(prefix + "id", fb.getId());
        for (Map.Entry<String, Object> e : fb.getAttributes().entrySet()) {
            result.put(prefix + e.getKey(), e.getValue());
        }
        return result;
    }

    // ================================================================== BUFFER

    /**
     * <b>Buffer</b> without progress reporting — see {@link #buffer(List, double, boolean,
     * PolygonProgress)}.
     */
    public static List<Geometry> buffer(List<Geometry> sources, double distance, boolean dissolve) {
        return buffer(sources, distance, dissolve, PolygonProgress.NONE);
    }

    /**
     * <b>Buffer</b> — per element a buffer of {@code distance} (in layer units), either
     * individually or all of them merged into <b>one common area</b>
     * ({@value #QUADRANT_SEGMENTS} quadrant segments).
     *
     * <p>Buffering runs in parallel per element and is cancellable per element.
     *
     * <p>Elements without a geometry stay {@code null}. Invalid polygonal inputs are healed
     * before buffering.
     */
    public static List<Geometry> buffer(List<Geometry> sources, double distance, boolean dissolve,
                                        PolygonProgress progress) {
        PolygonProgress p = progress != null ? progress : PolygonProgress.NONE;

        // Envelopes computed serially before the parallel workers read the geometries.
        for (Geometry g : sources) {
            if (g != null) g.getEnvelopeInternal();
        }

        // Buffering, parallel per element.
        int total = sources.size();
        // Each task writes its own slot, so output order equals input order and null or empty
        // inputs stay null.
        Geometry[] buffers = new Geometry[total];                      // ORDER maintained
        java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();
        p.report(0, total, "Buffering " + total + " elements…");

        inParallel(total, i -> {
            p.checkCancelled();
            Geometry g = sources.get(i);
            if (g != null && !g.isEmpty()) {
                Geometry input = g;
                // Only invalid polygonal input is healed
                if (!input.isValid() && input.getDimension() == Dimension.A) {
                    input = GeometryFixer.fix(input);
                }
                buffers[i] = PolygonMergeSplit.polygonalOnly(
                        input.buffer(distance, QUADRANT_SEGMENTS));
            }
            p.report(done.incrementAndGet(), total, null);
        });

        List<Geometry> result = new ArrayList<>(Arrays.asList(buffers));
        if (!dissolve) return result;

        // Merge to ONE area
        List<Geometry> present = new ArrayList<>();
        for (Geometry g : result) if (g != null) present.add(g);
        // When every buffer is missing, the dissolved result is an empty list rather than a list
        // holding null.
        if (present.isEmpty()) return List.of();
        p.checkCancelled();
        // A total of 0 marks this merge step as having no countable progress.
        p.report(0, 0, "Merging " + present.size() + " buffers…");
        Geometry united = present.size() == 1 ? present.get(0)
                : PolygonMergeSplit.polygonalOnly(OverlayNGRobust.union(present));
        return united == null ? List.of() : List.of(united);
    }

    // ================================================================== SIMPLIFY

    /**
     * One polygon <b>simplified</b> with {@link TopologyPreservingSimplifier}; an invalid
     * result is healed with {@link GeometryFixer}.
     *
     * @param geometry  the geometry to simplify
     * @param tolerance tolerance in layer units; <= 0 = unchanged
     * @return the simplified polygon; the input if the tolerance is <= 0 or nothing polygonal
     *         remains
     */
    public static Geometry simplify(Geometry geometry, double tolerance) {
        // Null, empty and non-positive tolerance return the very same instance, not a copy.
        if (geometry == null || geometry.isEmpty() || tolerance <= 0) return geometry;

        Geometry simplified = TopologyPreservingSimplifier.simplify(geometry, tolerance);
        // The simplifier preserves topology but can still yield invalid output for some inputs, so
        // it is healed before use.
        if (!simplified.isValid()) simplified = GeometryFixer.fix(simplified);
        Geometry polygonal = PolygonMergeSplit.polygonalOnly(simplified);
        // If nothing polygonal remains, the unsimplified input is returned instead of losing the
        // feature.
        return polygonal != null ? polygonal : geometry;
    }

    /**
     * <b>All</b> geometries simplified — either each to a vertex budget
     * ({@code maxVertices}, see {@link #simplifyToMaxVertices}) or all with the same
     * {@code fixedTolerance}.
     *
     * <p>Parallel with progress and cancellation, polled per geometry.
     * {@link PolygonProgress#NONE} disables both.</p>
     *
     * @return The simplified geometries, ORDER maintained
     */
    public static List<Geometry> simplifyAll(List<Geometry> geometries,
                                             boolean maxVerticesMode,
                                             int maxVertices,
                                             double fixedTolerance,
                                             PolygonProgress progress) {
        PolygonProgress p = progress != null ? progress : PolygonProgress.NONE;

        // Envelopes computed serially before the parallel work reads the geometries.
        for (Geometry g : geometries) {
            if (g != null) g.getEnvelopeInternal();
        }

        int total = geometries.size();
        Geometry[] result = new Geometry[total];                      // ORDER maintained
        java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();
        p.report(0, total, "Simplifying " + total + " polygons…");

        inParallel(total, i -> {
            p.checkCancelled();
            result[i] = maxVerticesMode
                    ? simplifyToMaxVertices(geometries.get(i), maxVertices)
                    : simplify(geometries.get(i), fixedTolerance);
            p.report(done.incrementAndGet(), total, null);
        });

        return new ArrayList<>(Arrays.asList(result));
    }

    /**
     * Simplifies so that the polygon ends up with at most {@code maxVertices} vertices:
     * the tolerance interval [0, diagonal of the envelope] is bisected for the smallest
     * tolerance that meets the budget. If even the largest tolerance exceeds the budget,
     * that result is returned.
     */
    public static Geometry simplifyToMaxVertices(Geometry geometry, int maxVertices) {
        // Input already within the budget is returned unchanged, without any simplification.
        if (geometry == null || geometry.isEmpty() || vertexCount(geometry) <= maxVertices) {
            return geometry;
        }
        org.locationtech.jts.geom.Envelope e = geometry.getEnvelopeInternal();
        // For a 300 by 400 envelope the diagonal is 500, the upper end of the search.
        double diagonal = Math.hypot(e.getWidth(), e.getHeight());

        // Bisection: at most 50 rounds, stopping once the interval is tiny relative to high.
        double low = 0;
        double high = diagonal;
        Geometry best = simplify(geometry, high);
        // Even the maximum tolerance exceeds the budget — return the coarsest result
        if (vertexCount(best) > maxVertices) return best;
        for (int i = 0; i < 50; i++) {
            double tolerance = (low + high) / 2;
            Geometry s = simplify(geometry, tolerance);
            if (vertexCount(s) <= maxVertices) {
                // The vertex count is treated as falling with tolerance, so every feasible
                // tolerance moves the upper bound down.
                best = s;          // feasible — try finer next
                high = tolerance;
            } else {
                low = tolerance;   // too many vertices — simplify more
            }
            // For high = 500 the loop stops once the interval is 0.0005 or less, usually well
            // before 50 rounds.
            if (high - low <= high * 1e-6) break;   // converged: best = finest feasible result
        }
        return best;
    }

    /** Vertex count; polygon rings are counted without their repeated closing point. */
    public static int vertexCount(Geometry geometry) {
        if (geometry == null) return 0;
        int count = 0;
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            if (geometry.getGeometryN(i) instanceof org.locationtech.jts.geom.Polygon p) {
                // A closed ring repeats its first point at the end, so a square ring of 5 points
                // counts as 4 vertices.
                count += Math.max(0, p.getExteriorRing().getNumPoints() - 1);
                for (int h = 0; h < p.getNumInteriorRing(); h++) {
                    count += Math.max(0, p.getInteriorRingN(h).getNumPoints() - 1);
                }
            } else {
                // Non-polygon parts count all their points, so lines and points contribute every
                // coordinate.
                count += geometry.getGeometryN(i).getNumPoints();
            }
        }
        return count;
    }

    // =================================================================== IO/GEOM

    /**
     * Runs {@code action} for 0..n-1 — serially for at most one item, otherwise on a parallel
     * stream ({@link java.util.stream.IntStream#parallel()}).
     */
    static void inParallel(int n, java.util.function.IntConsumer action) {
        // Zero or one item runs on the calling thread, avoiding the parallel stream setup.
        if (n <= 1) {
            for (int i = 0; i < n; i++) action.accept(i);
            return;
        }
        // forEach on a parallel stream gives no order; callers rely on writing into index-matched
        // slots instead.
        java.util.stream.IntStream.range(0, n).parallel().forEach(action);
    }

    /**
     * Computes the cached envelopes serially before a parallel work phase reads the
     * geometries.
     */
    private static void warmUp(Collection<PolygonFeature> features) {
        for (PolygonFeature f : features) {
            // Envelopes are computed lazily and cached on first call, so touching them here avoids
            // parallel tasks racing to fill that cache.
            if (f.getGeometry() != null) f.getGeometry().getEnvelopeInternal();
        }
    }

    /** Id not yet in {@code used} — the first free numeric suffix is appended; registers it. */
    public static String unique(String id, java.util.Set<String> used) {
        // A null or blank id falls back to "polygon".
        String base = id != null && !id.isBlank() ? id : "polygon";
        String candidate = base;
        int n = 2;
        while (used.contains(candidate)) {
            // For "a" with "a" and "a_2" taken, the result is "a_3"; suffixes start at 2.
            candidate = base + "_" + n++;
        }
        // The chosen id is registered, so repeated calls with the same base give a, a_2, a_3 in
        // that order.
        used.add(candidate);
        return candidate;
    }

    /** A point at x/y. */
    public static Geometry point(double x, double y) {
        return GF.createPoint(new Coordinate(x, y));
    }

    /**
     * Geometry from an ordered vertex list — line string if more than one distinct vertex,
     * point if one, null if the list is empty. Consecutive duplicate vertices are dropped.
     */
    public static Geometry line(List<Coordinate> coordinates) {
        List<Coordinate> distinct = new ArrayList<>();
        for (Coordinate c : coordinates) {
            // Only neighbouring duplicates are removed, so a path that returns to an earlier
            // vertex keeps it.
            if (!distinct.isEmpty() && distinct.get(distinct.size() - 1).equals2D(c)) continue;
            distinct.add(c);
        }
        if (distinct.isEmpty()) return null;
        // A single distinct vertex cannot form a line string, so a point is returned.
        if (distinct.size() == 1) return GF.createPoint(distinct.get(0));
        return GF.createLineString(distinct.toArray(new Coordinate[0]));
    }
}
