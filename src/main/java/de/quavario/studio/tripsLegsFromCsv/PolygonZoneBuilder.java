package de.quavario.studio.tripsLegsFromCsv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.triangulate.VoronoiDiagramBuilder;

/**
 * Builds zones: regular grids and catchment areas around transit stops.
 *
 * <p>
 * Three ways to build zones:
 * <ul>
 * <li>{@link ZoneType#SQUARE_GRID} / {@link ZoneType#HEXAGON_GRID} — cells
 * over an extent; zone ids are the cell grid indices;</li>
 * <li>{@link ZoneType#STOP_CIRCLES} — a fixed-radius circle (or hexagon/square)
 * around every site, optionally clipped to a Voronoi partition so catchments
 * do not overlap;</li>
 * <li>isochrone-like areas computed by a caller-supplied function, via
 * {@link #buildStopIsochrones(List, AreaAround, Map, boolean, IntConsumer, BooleanSupplier)}
 * and {@link #withUniqueIds(List)}.</li>
 * </ul>
 */
public final class PolygonZoneBuilder {

    /** Upper limit on the number of zones built at once. */
    public static final int MAX_ZONES = 100_000;

    private PolygonZoneBuilder() {
    }

    public enum ZoneType {
        SQUARE_GRID("Square grid"), HEXAGON_GRID("Hexagon grid"),
        STOP_CIRCLES("Catchment areas around transit stops");

        private final String label;

        ZoneType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum CatchmentShape {
        CIRCLE("Circle"), HEXAGON("Hexagon"), SQUARE("Square");

        private final String label;

        CatchmentShape(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** One generated zone: id, geometry and feature attributes. */
    public record Zone(String id, Geometry geometry, Map<String, Object> attributes) {
    }

    /** A zone centre for stop catchments: the zone id, coordinate and attributes. */
    public record StopSite(String zoneId, double x, double y, Map<String, Object> attributes) {
    }

    /**
     * Estimates the zone count without building anything. Returns -1 when the
     * inputs are incomplete (no extent, empty extent, no positive size).
     */
    public static long estimateZoneCount(ZoneType type, double size, Envelope extent) {
        if (extent == null || extent.isNull() || size <= 0) {
            return -1;
        }
        double width = extent.getWidth();
        double height = extent.getHeight();
        if (width <= 0 || height <= 0) {
            return -1;
        }
        if (type == ZoneType.SQUARE_GRID) {
            // Floor of each edge divided by the size gives the cell index on the global grid. For
            // example minX 250 and maxX 1250 with size 500 give indices 0 to 2, which is 3
            // columns.
            long columns = (long) Math.floor(extent.getMaxX() / size) - (long) Math.floor(extent.getMinX() / size) + 1;
            long rows = (long) Math.floor(extent.getMaxY() / size) - (long) Math.floor(extent.getMinY() / size) + 1;
            return saturatingProduct(columns, rows);
        }
        // hexagons of circumradius `size`: area 3/2 * sqrt(3) * size^2 each; the
        // extra term covers the ring of hexagons crossing the border
        double areaPerHex = 1.5 * Math.sqrt(3) * size * size;
        double estimate = width * height / areaPerHex
                + 2.0 * (width + height) / (1.5 * size) + 8;
        // Guards the cast, since a double above Long.MAX_VALUE would otherwise not convert to a
        // meaningful long count.
        return estimate >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) Math.ceil(estimate);
    }

    private static long saturatingProduct(long a, long b) {
        if (a <= 0 || b <= 0) {
            return 0;
        }
        long product = a * b;
        // Dividing back detects overflow: if a*b wrapped around, product/a no longer equals b, and
        // the count saturates at Long.MAX_VALUE.
        return product / a == b ? product : Long.MAX_VALUE;
    }

    /**
     * Builds a geometry-only grid of square or hexagonal cells over the given
     * extent. Cell size is in metres.
     */
    public static List<Zone> buildGrid(ZoneType type, double cellSizeMetres, Envelope extent) {
        if (type == ZoneType.STOP_CIRCLES) {
            throw new IllegalArgumentException("Stop circles are built by buildStopCircles(...)");
        }
        if (extent == null || extent.isNull()) {
            throw new IllegalArgumentException("No extent");
        }
        if (cellSizeMetres <= 0) {
            throw new IllegalArgumentException("Cell size must be greater than 0 m");
        }
        long estimate = estimateZoneCount(type, cellSizeMetres, extent);
        // Rejects the whole grid up front when the estimate is too large; checkLimit below still
        // stops the loop if the actual count exceeds the limit.
        if (estimate > MAX_ZONES) {
            throw new IllegalStateException("That would create about " + estimate + " zones; the limit is "
                    + MAX_ZONES + ".");
        }
        List<Zone> zones = new ArrayList<>();
        if (type == ZoneType.SQUARE_GRID) {
            long minX = (long) Math.floor(extent.getMinX() / cellSizeMetres);
            long maxX = (long) Math.floor(extent.getMaxX() / cellSizeMetres);
            long minY = (long) Math.floor(extent.getMinY() / cellSizeMetres);
            long maxY = (long) Math.floor(extent.getMaxY() / cellSizeMetres);
            for (long x = minX; x <= maxX; x++) {
                for (long y = minY; y <= maxY; y++) {
                    double x0 = x * cellSizeMetres;
                    double y0 = y * cellSizeMetres;
                    Geometry cell = rectangle(x0, y0, x0 + cellSizeMetres, y0 + cellSizeMetres);
                    zones.add(new Zone(x + "_" + y, cell, new LinkedHashMap<>()));
                    checkLimit(zones.size());
                }
            }
            return zones;
        }
        // flat-top hexagons of circumradius `size` in axial coordinates: column
        // spacing 3/2 * size, row spacing sqrt(3) * size, each column shifted
        // by half a row against the previous one. Cell ids are the axial
        // (column, row) indices.
        double sqrt3 = Math.sqrt(3);
        // ranges overshoot by one cell so hexagons touching the border are included
        long minCol = (long) Math.floor((extent.getMinX() - cellSizeMetres) / (1.5 * cellSizeMetres));
        long maxCol = (long) Math.ceil((extent.getMaxX() + cellSizeMetres) / (1.5 * cellSizeMetres));
        for (long col = minCol; col <= maxCol; col++) {
            double cx = 1.5 * cellSizeMetres * col;
            // Odd columns are shifted by half the row spacing. For col 1 and size 100 the offset
            // is about 86.6 m, half of the row spacing of about 173.2 m.
            double offset = cellSizeMetres * (sqrt3 / 2) * col;
            // The row range is shifted by this column's offset so the loop covers the same y span
            // in every column.
            long minRow = (long) Math.floor((extent.getMinY() - cellSizeMetres - offset) / (sqrt3 * cellSizeMetres));
            long maxRow = (long) Math.ceil((extent.getMaxY() + cellSizeMetres - offset) / (sqrt3 * cellSizeMetres));
            for (long row = minRow; row <= maxRow; row++) {
                double cy = offset + sqrt3 * cellSizeMetres * row;
                Geometry hex = hexagon(cx, cy, cellSizeMetres);
                // The overshoot produces hexagons outside the extent; only those whose bounding
                // box touches it are kept.
                if (hex.getEnvelopeInternal().intersects(extent)) {
                    zones.add(new Zone(col + "_" + row, hex, new LinkedHashMap<>()));
                    checkLimit(zones.size());
                }
            }
        }
        return zones;
    }

    private static void checkLimit(int soFar) {
        if (soFar > MAX_ZONES) {
            throw new IllegalStateException("More than " + MAX_ZONES + " zones; refusing to continue.");
        }
    }

    private static Geometry rectangle(final double x0, final double y0, final double x1, final double y1) {
        Coordinate[] ring = {new Coordinate(x0, y0), new Coordinate(x1, y0), new Coordinate(x1, y1),
                new Coordinate(x0, y1), new Coordinate(x0, y0)};
        LinearRing shell = GF.createLinearRing(ring);
        return GF.createPolygon(shell, null);
    }

    private static Geometry hexagon(final double cx, final double cy, final double size) {
        Coordinate[] ring = new Coordinate[7];
        // Vertices at 0, 60, ..., 300 degrees put a vertex on the x axis, which gives a flat top
        // and bottom.
        for (int i = 0; i < 6; i++) {
            double angle = Math.toRadians(60 * i); // flat-top
            ring[i] = new Coordinate(cx + size * Math.cos(angle), cy + size * Math.sin(angle));
        }
        // A linear ring must be closed, so the last point repeats the first.
        ring[6] = new Coordinate(ring[0]);
        return GF.createPolygon(GF.createLinearRing(ring), null);
    }

    /**
     * Builds one catchment area per site: a fixed-radius shape around each
     * point. With {@code voronoi}, sites sharing a coordinate become one zone
     * and the shapes are clipped to a Voronoi partition of all sites so
     * neighbouring catchments do not overlap.
     *
     * @param clipEnvelope optional clip region; the sites' own extent is used
     *            otherwise (either is expanded by the radius)
     */
    public static List<Zone> buildStopCircles(List<StopSite> sites, double radiusMetres,
            CatchmentShape shape, boolean voronoi, Envelope clipEnvelope) {
        if (radiusMetres <= 0) {
            throw new IllegalArgumentException("Radius must be greater than 0 m");
        }
        // A null shape falls back to a circle.
        CatchmentShape placed = shape == null ? CatchmentShape.CIRCLE : shape;
        List<Zone> zones = new ArrayList<>();
        if (sites == null || sites.isEmpty()) {
            return zones;
        }
        if (!voronoi) {
            for (StopSite site : sites) {
                Map<String, Object> attributes = new LinkedHashMap<>(site.attributes());
                attributes.put("radius_m", radiusMetres);
                attributes.put("shape", placed.name().toLowerCase());
                zones.add(new Zone(site.zoneId(),
                        catchment(site.x(), site.y(), radiusMetres, placed), attributes));
            }
            return zones;
        }
        List<List<StopSite>> groups = groupByCoordinate(sites);
        // A copy is made so that expandBy does not change the caller's envelope.
        Envelope clip = new Envelope(clipEnvelope != null && !clipEnvelope.isNull()
                ? clipEnvelope : envelopeOf(sites));
        // make sure even the outermost shapes survive the clip
        clip.expandBy(radiusMetres);
        List<Coordinate> coordinates = coordinatesOf(groups);
        Map<Coordinate, Geometry> cellBySite = voronoiCells(coordinates, clip);
        for (int i = 0; i < groups.size(); i++) {
            List<StopSite> group = groups.get(i);
            StopSite site = group.get(0);
            // Looks up the cell by the group's first coordinate; Coordinate equality compares only
            // x and y, so the copy made by coordinatesOf matches the one the builder stores.
            Geometry area = clipToCell(catchment(site.x(), site.y(), radiusMetres, placed),
                    cellBySite.get(coordinates.get(i)));
            Map<String, Object> attributes = new LinkedHashMap<>(site.attributes());
            attributes.put("radius_m", radiusMetres);
            attributes.put("shape", placed.name().toLowerCase());
            if (group.size() > 1) {
                attributes.put("stops", group.size());
            }
            zones.add(new Zone(site.zoneId(), area, attributes));
        }
        return zones;
    }

    /**
     * Builds one area per site via the given area function, in parallel across
     * worker threads, optionally clipped to the Voronoi partition of all sites
     * (sites sharing a coordinate then become one zone). Areas that are null,
     * empty or not two-dimensional are skipped; if Voronoi clipping leaves
     * nothing inside the cell, the unclipped area is kept. Zones are reported
     * in group order.
     *
     * @param progress optional callback receiving the total number of sites
     *            whose area has been computed so far (may be called from
     *            several threads)
     * @param cancelled optional check, polled before every site; when it
     *            returns true the search is aborted with a
     *            {@link CancellationException}
     */
    public static List<Zone> buildStopIsochrones(List<StopSite> sites, AreaAround area,
            Map<String, Object> isochroneSettings, boolean voronoi,
            IntConsumer progress, BooleanSupplier cancelled) {
        List<Zone> zones = new ArrayList<>();
        if (sites == null || sites.isEmpty()) {
            return zones;
        }
        // Checked against the site count before grouping, so duplicate coordinates still count
        // towards the limit.
        checkLimit(sites.size());
        List<List<StopSite>> groups;
        if (voronoi) {
            groups = groupByCoordinate(sites);
        } else {
            groups = new ArrayList<>();
            for (StopSite site : sites) {
                groups.add(List.of(site));
            }
        }
        // Each worker writes only its own index, so the plain array needs no locking; get()
        // returning makes the writes visible to this thread.
        Geometry[] areas = new Geometry[groups.size()];
        AtomicInteger done = new AtomicInteger();
        // One processor is left free for the calling thread; on a single-core machine this is
        // still 1.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        ForkJoinPool pool = new ForkJoinPool(threads);
        try {
            // Running the parallel stream inside a dedicated pool keeps the work off the common
            // pool and caps it at the chosen thread count; get() blocks until every index is done
            // or one throws.
            pool.submit(() -> IntStream.range(0, groups.size()).parallel().forEach(i -> {
                // Throwing here makes get() fail with an ExecutionException whose cause is this
                // CancellationException, which the handler below rethrows unchanged.
                if (cancelled != null && cancelled.getAsBoolean()) {
                    throw new CancellationException();
                }
                StopSite site = groups.get(i).get(0);
                areas[i] = area.areaAround(site.x(), site.y());
                // Progress counts sites, not groups: a group of three stops sharing a coordinate
                // adds 3, so the final total equals sites.size() even though the area is computed
                // only once per coordinate.
                int total = done.addAndGet(groups.get(i).size());
                if (progress != null) {
                    progress.accept(total);
                }
            })).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a cancellation, so
            // callers higher up can still see it.
            Thread.currentThread().interrupt();
            throw new CancellationException();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Unchecked causes are rethrown as they are, so callers see the area function's own
            // exception rather than a wrapper.
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } finally {
            // shutdownNow runs on every path, including cancellation and failure, so worker
            // threads never outlive the call.
            pool.shutdownNow();
        }
        Map<Coordinate, Geometry> cellBySite = null;
        List<Coordinate> coordinates = null;
        if (voronoi) {
            coordinates = coordinatesOf(groups);
            Envelope clip = envelopeOf(sites);
            // the clip envelope covers every area so none is cut off by the
            // diagram's border
            for (Geometry geometry : areas) {
                if (geometry != null) {
                    clip.expandToInclude(geometry.getEnvelopeInternal());
                }
            }
            // The clip envelope starts at the sites' extent and grows to cover every computed
            // area; the 1 m margin keeps area edges that lie exactly on the envelope inside the
            // diagram.
            clip.expandBy(1.0);
            cellBySite = voronoiCells(coordinates, clip);
        }
        for (int i = 0; i < groups.size(); i++) {
            Geometry geometry = areas[i];
            if (geometry == null || geometry.isEmpty() || geometry.getDimension() != 2) {
                continue;
            }
            if (voronoi) {
                // intersection with the cell; falls back to the unclipped area
                // when the cell is missing or the clip leaves no polygon
                geometry = clipToCell(geometry, cellBySite.get(coordinates.get(i)));
            }
            List<StopSite> group = groups.get(i);
            StopSite site = group.get(0);
            Map<String, Object> attributes = new LinkedHashMap<>(site.attributes());
            if (isochroneSettings != null) {
                attributes.putAll(isochroneSettings);
            }
            if (group.size() > 1) {
                attributes.put("stops", group.size());
            }
            zones.add(new Zone(site.zoneId(), geometry, attributes));
        }
        return zones;
    }

    @FunctionalInterface
    public interface AreaAround {
        Geometry areaAround(double x, double y);
    }

    /** The coordinate of each group's first site, in group order. */
    private static List<Coordinate> coordinatesOf(List<List<StopSite>> groups) {
        List<Coordinate> coordinates = new ArrayList<>(groups.size());
        for (List<StopSite> group : groups) {
            coordinates.add(new Coordinate(group.get(0).x(), group.get(0).y()));
        }
        return coordinates;
    }

    /** Maps each site coordinate to its Voronoi cell (if any survived). */
    private static Map<Coordinate, Geometry> voronoiCells(List<Coordinate> coordinates,
            Envelope clip) {
        VoronoiDiagramBuilder builder = new VoronoiDiagramBuilder();
        builder.setSites(coordinates);
        builder.setClipEnvelope(clip);
        Geometry diagram = builder.getDiagram(GF);
        Map<Coordinate, Geometry> cellBySite = new HashMap<>();
        for (int i = 0; i < diagram.getNumGeometries(); i++) {
            Geometry cell = diagram.getGeometryN(i);
            Object site = cell.getUserData();
            // The Voronoi builder stores each cell's generating site coordinate as user data;
            // cells without one are left out of the map.
            if (site instanceof Coordinate coordinate) {
                cellBySite.put(coordinate, cell);
            }
        }
        return cellBySite;
    }

    /**
     * Intersects an area with its site's Voronoi cell, falling back to the
     * unclipped area when there is no cell or the clip would leave no polygon.
     */
    private static Geometry clipToCell(final Geometry area, final Geometry cell) {
        if (cell == null) {
            return area;
        }
        Geometry clipped = area.intersection(cell);
        return clipped == null || clipped.isEmpty() || clipped.getDimension() != 2 ? area : clipped;
    }

    /** Groups sites by exact coordinate, keeping first-seen order. */
    private static List<List<StopSite>> groupByCoordinate(List<StopSite> sites) {
        Map<String, List<StopSite>> byCoordinate = new LinkedHashMap<>();
        for (StopSite site : sites) {
            // The key is the exact decimal text of x and y, so coordinates that differ by any
            // rounding error fall into separate groups.
            byCoordinate.computeIfAbsent(site.x() + "/" + site.y(), k -> new ArrayList<>()).add(site);
        }
        return new ArrayList<>(byCoordinate.values());
    }

    /** Makes zone ids unique by appending _2, _3, ...; blank ids become "zone". */
    public static List<Zone> withUniqueIds(final List<Zone> zones) {
        Map<String, Integer> seen = new HashMap<>();
        List<Zone> result = new ArrayList<>(zones.size());
        for (Zone zone : zones) {
            String base = zone.id() != null && !zone.id().isBlank() ? zone.id() : "zone";
            Integer count = seen.get(base);
            if (count == null) {
                seen.put(base, 1);
                result.add(new Zone(base, zone.geometry(), zone.attributes()));
            } else {
                // For a repeated base the next suffix starts one past its count. Candidates
                // already taken, for example an earlier zone literally named "a_2", are skipped,
                // and each chosen name is itself recorded so a later "a_2" is renamed in turn.
                int next = count + 1;
                String candidate;
                do {
                    candidate = base + "_" + next;
                    next++;
                } while (seen.containsKey(candidate));
                // Remembers the last suffix used, so the next duplicate of this base continues
                // from there rather than retrying the same names.
                seen.put(base, next - 1);
                seen.put(candidate, 1);
                result.add(new Zone(candidate, zone.geometry(), zone.attributes()));
            }
        }
        return result;
    }

    private static Envelope envelopeOf(List<StopSite> sites) {
        Envelope envelope = new Envelope();
        for (StopSite site : sites) {
            envelope.expandToInclude(site.x(), site.y());
        }
        return envelope;
    }

    /** One catchment area around a point: circle/square of the radius, or a hexagon whose inner radius is the radius. */
    private static Geometry catchment(final double x, final double y, final double radius,
            final CatchmentShape shape) {
        return switch (shape) {
        // A flat-top hexagon with circumradius 2r/sqrt(3) has apothem r. For r = 300 the
        // circumradius is about 346.4, so the hexagon's width between its parallel edges equals a
        // circle's diameter of 600.
        case HEXAGON -> hexagon(x, y, 2 * radius / Math.sqrt(3)); // apothem equals radius
        case SQUARE -> rectangle(x - radius, y - radius, x + radius, y + radius);
        // CIRCLE and any other shape become a buffered point with 16 segments per quarter circle,
        // so the circle is a 64-sided polygon.
        default -> GF.createPoint(new Coordinate(x, y)).buffer(radius, CIRCLE_QUADRANT_SEGMENTS);
        };
    }

    /**
     * Declared after its first uses, which is fine because it is initialized when the class loads,
     * before any static method runs.
     */
    private static final GeometryFactory GF = new GeometryFactory();
    private static final int CIRCLE_QUADRANT_SEGMENTS = 16;
}
