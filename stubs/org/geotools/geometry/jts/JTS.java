// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Transforms JTS geometries with a MathTransform.
package org.geotools.geometry.jts;

import org.geotools.api.referencing.operation.MathTransform;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;

public final class JTS {

    private JTS() {
    }

    /** A transformed copy of the geometry (x and y transformed, any z kept); the input stays as it is. */
    public static Geometry transform(Geometry geometry, MathTransform transform) {
        Geometry copy = geometry.copy();
        double[] point = new double[2];
        copy.apply(new CoordinateSequenceFilter() {
            @Override
            public void filter(CoordinateSequence seq, int i) {
                point[0] = seq.getX(i);
                point[1] = seq.getY(i);
                transform.transform(point, 0, point, 0, 1);
                seq.setOrdinate(i, CoordinateSequence.X, point[0]);
                seq.setOrdinate(i, CoordinateSequence.Y, point[1]);
            }

            @Override
            public boolean isDone() {
                return false;
            }

            @Override
            public boolean isGeometryChanged() {
                return true;
            }
        });
        return copy;
    }
}
