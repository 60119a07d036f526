package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;

import java.awt.geom.Rectangle2D;
import java.util.function.Function;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.LongLatProjection;

/**
 * Turns an entered coordinate into the scenario's coordinate system and into
 * the display frame a jump to that coordinate covers.
 */
public final class GoToCoordinate {

    /** Side length of the jump's ground frame, in metres. */
    public static final double DEFAULT_BOX_METRES = 1000.0;

    /** Approximate metres per degree of latitude. */
    private static final double METRES_PER_DEGREE_LATITUDE = 111_320.0;

    private static final CRSFactory CRS_FACTORY = new CRSFactory();

    private GoToCoordinate() {
    }

    /**
     * Turns a "go to coordinate" request into the scenario system — tolerant
     * of how a coordinate is actually written: two fields, or one field with
     * both axes ("46.784, 7.050", "46.784; 7.050", "2600000 1200000"). In
     * degree systems the latitude comes first; a first value beyond ±90 is
     * refused with a hint on the order.
     *
     * @param first first field, or the whole pair when {@code second} is blank
     * @param second second field, or blank when both axes are in {@code first}
     * @param crsText source system ("EPSG:4326", "WGS84", …); required
     * @param scenarioCrs system the coordinate is converted to (e.g. "EPSG:2056")
     */
    public static MStudioCoord fromFields(String first, String second, String crsText, String scenarioCrs) {
        String xText = first;
        String yText = second;
        if ((yText == null || yText.isBlank()) && xText != null) {
            String[] parts = splitPair(xText.trim());
            if (parts != null) {
                xText = parts[0];
                yText = parts[1];
            }
        }
        // The CRS is resolved twice, here and in toScenarioCoord; an unknown system here just
        // counts as not geographic, and the real error comes later.
        boolean geographic = crsText != null && !crsText.isBlank()
            && isGeographic(CoordinateSystemAliases.resolve(crsText).toUpperCase());
        if (geographic) {
            // degrees arrive lat, lon; a latitude beyond ±90 means the order was swapped
            if (xText != null && !xText.isBlank() && yText != null && !yText.isBlank()) {
                double lat = parseNumber(xText, "Latitude");
                if (Math.abs(lat) > 90) {
                    throw new IllegalArgumentException("Latitude must lie between -90 and 90; "
                        + "enter latitude first, then longitude (e.g. 46.79, 7.05).");
                }
            }
            // Axes are swapped because degrees are entered lat, lon while the transform takes x =
            // lon, y = lat.
            return toScenarioCoord(yText, xText, crsText, scenarioCrs);
        }
        return toScenarioCoord(xText, yText, crsText, scenarioCrs);
    }

    /**
     * Splits one field into its two axes on ';', on ',' (when a point or a
     * comma followed by whitespace shows it separates axes), else on whitespace.
     */
    private static String[] splitPair(String text) {
        String[] parts;
        if (text.contains(";")) {
            parts = text.split("\\s*;\\s*");
        } else if (text.contains(",") && (text.contains(".") || text.matches(".*,\\s+.*"))) {
            parts = text.split("\\s*,\\s*");
        } else {
            parts = text.split("\\s+");
        }
        // Anything other than exactly two non-blank parts returns null, leaving the field as typed
        // so parsing reports the error.
        return parts.length == 2 && !parts[0].isBlank() && !parts[1].isBlank() ? parts : null;
    }

    public static MStudioCoord toScenarioCoord(String xText, String yText, String crsText, String scenarioCrs) {
        double x = parseNumber(xText, "X");
        double y = parseNumber(yText, "Y");
        if (crsText == null || crsText.isBlank()) {
            throw new IllegalArgumentException(
                "Please enter the coordinate reference system of the coordinate, e.g. " + scenarioCrs + " or EPSG:4326.");
        }
        String crsName = CoordinateSystemAliases.resolve(crsText).toUpperCase();
        CoordinateReferenceSystem sourceCrs = createCrs(crsName);
        if (isGeographic(sourceCrs) && (Math.abs(x) > 180 || Math.abs(y) > 90)) {
            throw new IllegalArgumentException(crsName + " is in degrees: the latitude lies between -90 and 90, "
                + "the longitude between -180 and 180.");
        }
        // Same system: the values are returned unchanged without building a transform.
        if (crsName.equalsIgnoreCase(scenarioCrs)) {
            return new MStudioCoord(x, y);
        }
        CoordinateReferenceSystem targetCrs = createCrs(scenarioCrs);
        ProjCoordinate out = new ProjCoordinate();
        try {
            new BasicCoordinateTransform(sourceCrs, targetCrs).transform(new ProjCoordinate(x, y), out);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(
                "The coordinate cannot be transformed from " + crsName + " to " + scenarioCrs + ": " + e.getMessage());
        }
        // A transform can return NaN or infinity instead of throwing; both are refused here.
        if (!Double.isFinite(out.x) || !Double.isFinite(out.y)) {
            throw new IllegalArgumentException(
                "The coordinate cannot be transformed from " + crsName + " to " + scenarioCrs + ".");
        }
        return new MStudioCoord(out.x, out.y);
    }

    /**
     * The ground frame ("box") a jump to {@code scenarioCoord} covers, as a
     * rectangle in display coordinates.
     *
     * <p>The corners are offset by half the box size in WGS84 degrees around
     * the jump point and transformed back, so the frame spans about
     * {@code metres} on the ground. If that fails, plain offsets in scenario
     * coordinates are used instead.
     */
    public static Rectangle2D.Double displayBox(
        MStudioCoord scenarioCoord,
        String scenarioCrs,
        Function<MStudioCoord, MStudioCoord> toDisplay,
        double metres
    ) {
        double half = metres / 2;
        MStudioCoord[] corners;
        try {
            CoordinateReferenceSystem scenario = createCrs(scenarioCrs);
            CoordinateReferenceSystem wgs84 = createCrs("EPSG:4326");
            ProjCoordinate lonLat = new ProjCoordinate();
            new BasicCoordinateTransform(scenario, wgs84)
                .transform(new ProjCoordinate(scenarioCoord.getX(), scenarioCoord.getY()), lonLat);

            double dLat = half / METRES_PER_DEGREE_LATITUDE;
            // A degree of longitude shrinks by cos(latitude); at 47° the cosine is about 0.68, so
            // 500 m is about 0.0066°. The 0.01 floor keeps the division finite near the poles.
            double dLon = half
                / (METRES_PER_DEGREE_LATITUDE * Math.max(0.01, Math.cos(Math.toRadians(lonLat.y))));
            BasicCoordinateTransform back = new BasicCoordinateTransform(wgs84, scenario);

            // All four corners are transformed because a projection can turn the lon/lat square;
            // the bounding box below covers the skew.
            corners = new MStudioCoord[] {
                transform(back, lonLat.x - dLon, lonLat.y - dLat),
                transform(back, lonLat.x + dLon, lonLat.y - dLat),
                transform(back, lonLat.x - dLon, lonLat.y + dLat),
                transform(back, lonLat.x + dLon, lonLat.y + dLat)
            };
        } catch (RuntimeException e) {
            // Fallback assumes scenario units are metres; two opposite corners are enough since no
            // rotation is involved.
            corners = new MStudioCoord[] {
                new MStudioCoord(scenarioCoord.getX() - half, scenarioCoord.getY() - half),
                new MStudioCoord(scenarioCoord.getX() + half, scenarioCoord.getY() + half)
            };
        }

        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (MStudioCoord corner : corners) {
            MStudioCoord display = toDisplay.apply(corner);
            minX = Math.min(minX, display.getX());
            minY = Math.min(minY, display.getY());
            maxX = Math.max(maxX, display.getX());
            maxY = Math.max(maxY, display.getY());
        }
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    /** Throws on a non-finite result, so the caller falls back to its plain box. */
    private static MStudioCoord transform(BasicCoordinateTransform transform, double x, double y) {
        ProjCoordinate out = new ProjCoordinate();
        transform.transform(new ProjCoordinate(x, y), out);
        if (!Double.isFinite(out.x) || !Double.isFinite(out.y)) {
            throw new IllegalStateException("not finite");
        }
        return new MStudioCoord(out.x, out.y);
    }

    /** Whether {@code crsName} is a geographic system in degrees (e.g. EPSG:4326). */
    public static boolean isGeographic(String crsName) {
        try {
            return isGeographic(createCrs(crsName));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isGeographic(CoordinateReferenceSystem crs) {
        return crs.getProjection() instanceof LongLatProjection;
    }

    private static CoordinateReferenceSystem createCrs(String name) {
        try {
            CoordinateReferenceSystem crs = CRS_FACTORY.createFromName(name);
            if (crs == null) {
                throw new IllegalArgumentException("Unknown coordinate reference system: " + name);
            }
            return crs;
        } catch (IllegalArgumentException e) {
            // The own "Unknown" message is passed through as is; any other failure from the
            // factory is reworded to the same user message.
            if (e.getMessage() != null && e.getMessage().startsWith("Unknown coordinate reference system")) {
                throw e;
            }
            throw new IllegalArgumentException("Unknown coordinate reference system: " + name);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Unknown coordinate reference system: " + name);
        }
    }

    /**
     * Reads a coordinate value the way people write it: plain numbers as well
     * as "2'598'140.6", "2 598 140" or a decimal comma ("7,05").
     */
    private static double parseNumber(String text, String axis) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Please enter a value for " + axis + ".");
        }
        String s = text.trim().replace("'", "");
        // without a point, commas are decimal separators; with one, they are
        // thousands separators and are dropped
        s = s.replace(" ", "");
        if (s.indexOf('.') < 0) {
            s = s.replace(',', '.');
        } else {
            // With a point present every comma is dropped, so "2,598,140.6" reads 2598140.6.
            s = s.replace(",", "");
        }
        try {
            double value = Double.parseDouble(s);
            // Double.parseDouble accepts "NaN" and "Infinity"; these are refused like any other
            // non-number.
            if (!Double.isFinite(value)) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                axis + " is not a number: \"" + text.trim() + "\".");
        }
    }
}
