// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). The geometry types, named as GeoPackage names them.
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public enum Geometries {
    POINT(Point.class),
    LINESTRING(LineString.class),
    POLYGON(Polygon.class),
    MULTIPOINT(MultiPoint.class),
    MULTILINESTRING(MultiLineString.class),
    MULTIPOLYGON(MultiPolygon.class),
    GEOMETRYCOLLECTION(GeometryCollection.class),
    GEOMETRY(Geometry.class);

    private final Class<? extends Geometry> binding;

    Geometries(Class<? extends Geometry> binding) {
        this.binding = binding;
    }

    public Class<? extends Geometry> getBinding() {
        return binding;
    }

    /** The type of a JTS geometry class (a LinearRing counts as a LineString), or null for none. */
    public static Geometries getForBinding(Class<? extends Geometry> binding) {
        if (binding == LinearRing.class) return LINESTRING;
        for (Geometries g : values()) {
            if (g.binding == binding) return g;
        }
        return null;
    }
}
