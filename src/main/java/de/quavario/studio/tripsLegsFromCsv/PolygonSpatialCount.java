package de.quavario.studio.tripsLegsFromCsv;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.index.strtree.STRtree;

/**
 * Sums weighted points and segments per polygon zone, using an STR-tree over
 * the zone envelopes and the zones' prepared geometries.
 */
public final class PolygonSpatialCount {

    /** One point with its weight. */
    public record WeightedPoint(double x, double y, double weight) {
    }

    /** One straight segment with its weight. */
    public record Segment(double x1, double y1, double x2, double y2,
                          double weight) {
    }

    private static final GeometryFactory GF = new GeometryFactory();

    private final List<PolygonLayerManager.PolygonFeature> zones;
    private final STRtree index = new STRtree();

    /** Builds the envelope index over the non-empty zones, keyed by list position. */
    public PolygonSpatialCount(List<PolygonLayerManager.PolygonFeature> zones) {
        this.zones = zones;
        for (int i = 0; i < zones.size(); i++) {
            Geometry geometry = zones.get(i).getGeometry();
            if (geometry != null && !geometry.isEmpty()) {
                // The stored value is the list position, so the sum arrays below line up with
                // zones; empty zones keep a sum of 0.
                index.insert(geometry.getEnvelopeInternal(), i);
            }
        }
        index.build();
    }

    /** Sums point weights per polygon. A point counts for every polygon that
     * covers it, including overlapping or edge-touching ones. */
    public double[] sumPoints(Iterable<WeightedPoint> points) {
        double[] sums = new double[zones.size()];
        for (WeightedPoint point : points) {
            Point coordinate = null;
            // The query only filters by envelope; covers below decides, so points on a boundary
            // count for both zones.
            for (Object candidate : index.query(new Envelope(
                    point.x(), point.x(), point.y(), point.y()))) {
                int polygon = (Integer) candidate;
                // The point is built lazily, only when some envelope matches.
                if (coordinate == null) {
                    coordinate = GF.createPoint(
                            new Coordinate(point.x(), point.y()));
                }
                if (zones.get(polygon).getPreparedGeometry().covers(
                        coordinate)) {
                    sums[polygon] += point.weight();
                }
            }
        }
        return sums;
    }

    /** Apportions segment weights by the share of their length inside each
     * polygon; a zero-length segment counts fully for every polygon covering
     * its point. */
    public double[] sumSegments(Iterable<Segment> segments) {
        double[] sums = new double[zones.size()];
        for (Segment segment : segments) {
            double dx = segment.x2() - segment.x1();
            double dy = segment.y2() - segment.y1();
            double length = Math.hypot(dx, dy);
            // Envelope sorts the coordinates itself, so reversed segments are queried correctly.
            Envelope envelope = new Envelope(segment.x1(), segment.x2(),
                    segment.y1(), segment.y2());
            List<?> candidates = index.query(envelope);
            if (candidates.isEmpty()) {
                continue;
            }
            // Dividing by a zero length would fail, so a degenerate segment is handled like a
            // point.
            if (length == 0.0) {
                Point coordinate = GF.createPoint(
                        new Coordinate(segment.x1(), segment.y1()));
                for (Object candidate : candidates) {
                    int polygon = (Integer) candidate;
                    if (zones.get(polygon).getPreparedGeometry().covers(
                            coordinate)) {
                        sums[polygon] += segment.weight();
                    }
                }
                continue;
            }
            LineString line = GF.createLineString(new Coordinate[] {
                    new Coordinate(segment.x1(), segment.y1()),
                    new Coordinate(segment.x2(), segment.y2())});
            for (Object candidate : candidates) {
                int index = (Integer) candidate;
                PolygonLayerManager.PolygonFeature zone =
                        zones.get(index);
                // A segment that only passes through the envelope gets nothing, which spares the
                // costly overlay.
                if (!zone.getPreparedGeometry().intersects(line)) {
                    continue;
                }
                sums[index] += segment.weight()
                        * shareInside(zone, line, length);
            }
        }
        return sums;
    }

    /** The fraction of an intersecting segment that lies inside one polygon. A
     * segment fully covered by the prepared polygon counts fully; if the
     * intersection fails, the segment's midpoint decides. */
    private static double shareInside(
            PolygonLayerManager.PolygonFeature zone, LineString line,
            double length) {
        if (zone.getPreparedGeometry().covers(line)) {
            return 1.0;
        }
        try {
            // Example: a 10 m segment with 4 m inside gives 0.4 of its weight; overlapping zones
            // can together receive more than the full weight.
            return zone.getGeometry().intersection(line).getLength() / length;
        } catch (RuntimeException invalidPolygon) {
            // Invalid polygons can make the overlay throw; the all-or-nothing midpoint test is
            // used as an approximation.
            Point midpoint = GF.createPoint(new Coordinate(
                    (line.getCoordinateN(0).x + line.getCoordinateN(1).x) / 2,
                    (line.getCoordinateN(0).y + line.getCoordinateN(1).y) / 2));
            return zone.getPreparedGeometry().covers(midpoint) ? 1.0 : 0.0;
        }
    }
}
