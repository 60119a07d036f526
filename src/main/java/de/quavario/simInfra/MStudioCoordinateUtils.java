/*
 * Bridges coordinates and CRS strings to the JTS and GeoTools libraries. Coordinates are converted
 * to JTS form, and CRS strings are decoded through the GeoTools CRS class, either failing with an
 * unchecked exception or returning null.
 */
package de.quavario.simInfra;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;

/**
 * Utility methods for handling coordinates and CRS conversion.
 */
public class MStudioCoordinateUtils {

    /**
     * Converts a MStudioCoord to a JTS Coordinate (ignores Z value).
     *
     * @param coord coord to convert.
     * @return the JTS Coordinate equivalent.
     */
    public static Coordinate coord2Coordinate(MStudioCoord coord) {
        // Only x and y are passed on, so any z the coordinate carries is dropped.
        return new Coordinate(coord.getX(), coord.getY());
    }

    /**
     * Attempts to decode a coordinate reference system string.
     *
     * @param crsString coordinate reference system string
     * @return decoded {@link CoordinateReferenceSystem}.
     */
    public static CoordinateReferenceSystem getCRS(final String crsString) {
        try {
            return CRS.decode(crsString);
        } catch (final Exception e) {
            // Any decoding failure, checked or not, is rethrown unchecked, with the offending
            // string in the message and the original exception as cause.
            throw new RuntimeException("Could not decode CRS: " + crsString, e);
        }
    }

    /**
     * Like {@link #getCRS(String)}, but returns {@code null} instead of throwing when the
     * string is blank or cannot be decoded.
     *
     * @param crsString coordinate reference system string
     * @return decoded {@link CoordinateReferenceSystem} or {@code null}.
     */
    public static CoordinateReferenceSystem getCRSOrNull(final String crsString) {
        if (crsString == null || crsString.isBlank()) {
            return null;
        }
        try {
            return CRS.decode(crsString);
        } catch (final Exception e) {
            // The exception is discarded, so callers cannot tell a malformed string from an
            // unknown code.
            return null;
        }
    }

}
