package de.quavario.studio.tripsLegsFromCsv;

import java.util.List;
import java.util.function.ToDoubleFunction;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * Geometry-derived numeric columns for polygons: area in several units,
 * perimeter, and the centroid coordinates. Computed values always overwrite
 * the target column. {@code round} rounds the values written onto the
 * features to six decimals.
 */
public enum PolygonGeometryColumns {

    AREA_M2("area_m2", "Area (m²)", Geometry::getArea),
    /**
     * JTS area is in squared units of the coordinates; the divisions assume metres, so 2,500,000
     * m² gives 2.5 km² and 250 ha.
     */
    AREA_KM2("area_km2", "Area (km²)", g -> g.getArea() / 1_000_000.0),
    AREA_HA("area_ha", "Area (ha)", g -> g.getArea() / 10_000.0),
    /**
     * For polygons getLength is the length of the boundary including the rings of holes.
     */
    PERIMETER_M("perimeter_m", "Perimeter (m)", Geometry::getLength),
    CENTROID_X("centroid_x", "Centroid x", g -> centroid(g).getX()),
    CENTROID_Y("centroid_y", "Centroid y", g -> centroid(g).getY());

    /** The centroid, or an interior point when the centroid lies outside the
     * geometry (concave polygons such as C- or U-shaped districts). */
    private static Point centroid(Geometry g) {
        Point c = g.getCentroid();
        // Same rule as the polygon-count centroid, so a C-shaped zone gets a coordinate inside
        // itself.
        return g.contains(c) ? c : g.getInteriorPoint();
    }

    public final String column;
    public final String label;
    private final ToDoubleFunction<Geometry> measure;

    PolygonGeometryColumns(String column, String label,
            ToDoubleFunction<Geometry> measure) {
        this.column = column;
        this.label = label;
        this.measure = measure;
    }

    /** Raw value. */
    public double measure(Geometry g) {
        return measure.applyAsDouble(g);
    }

    /**
     * Writes the selected columns into the features' attributes (overwriting).
     * Null or empty geometries get no value in the column.
     */
    public static void apply(List<PolygonLayerManager.PolygonFeature> features,
            java.util.List<PolygonGeometryColumns> columns) {
        for (PolygonLayerManager.PolygonFeature f : features) {
            Geometry g = f.getGeometry();
            for (PolygonGeometryColumns c : columns) {
                // The old value is removed rather than kept, so a stale measurement never survives
                // a geometry that became empty.
                if (g == null || g.isEmpty()) {
                    f.getAttributes().remove(c.column);
                } else {
                    f.getAttributes().put(c.column, round(c.measure(g)));
                }
            }
        }
    }

    private static double round(double v) {
        // Rounds to six decimals, e.g. 0.12345678 km² becomes 0.123457; values above about 9.2e12
        // would exceed the long range of Math.round and saturate.
        return Math.round(v * 1e6) / 1e6;
    }
}
