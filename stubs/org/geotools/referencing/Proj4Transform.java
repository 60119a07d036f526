// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A MathTransform carried out by proj4j.
package org.geotools.referencing;

import org.geotools.api.referencing.operation.MathTransform;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;

/** Transforms 2D points with a proj4j transform; a null transform is the identity. */
final class Proj4Transform implements MathTransform {

    private final CoordinateTransform transform;

    Proj4Transform(CoordinateTransform transform) {
        this.transform = transform;
    }

    @Override
    public synchronized void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) {
        // Copied first, so that overlapping source and target ranges in one array stay correct.
        double[] src = new double[2 * numPts];
        System.arraycopy(srcPts, srcOff, src, 0, src.length);
        ProjCoordinate in = new ProjCoordinate();
        ProjCoordinate out = new ProjCoordinate();
        for (int i = 0; i < numPts; i++) {
            double x = src[2 * i];
            double y = src[2 * i + 1];
            if (transform != null) {
                in.setValue(x, y);
                transform.transform(in, out);
                x = out.x;
                y = out.y;
            }
            dstPts[dstOff + 2 * i] = x;
            dstPts[dstOff + 2 * i + 1] = y;
        }
    }

    @Override
    public boolean isIdentity() {
        return transform == null;
    }
}
