// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Made by CRS.findMathTransform, backed by proj4j.
package org.geotools.api.referencing.operation;

public interface MathTransform {

    /**
     * Transforms numPts 2D points (x, y pairs; x is easting or longitude) from srcPts, starting at
     * srcOff, into dstPts, starting at dstOff. The two arrays may be the same.
     */
    void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts);

    /** True when the transform leaves every point as it is. */
    boolean isIdentity();
}
