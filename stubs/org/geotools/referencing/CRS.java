// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Coordinate systems come from proj4j and proj4j-epsg.
package org.geotools.referencing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;

/**
 * Decodes authority codes ("EPSG:2056") into coordinate systems, identifies systems read from WKT
 * and makes transforms between them. Axis order is always x = easting / longitude,
 * y = northing / latitude, whether or not longitude first is asked for.
 */
public final class CRS {

    private static final CRSFactory FACTORY = new CRSFactory();
    private static final Map<String, Proj4CRS> DECODED = new ConcurrentHashMap<>();
    private static final Pattern TOP_AUTHORITY =
            Pattern.compile("AUTHORITY\\s*\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]\\s*\\]\\s*$", Pattern.CASE_INSENSITIVE);
    private static volatile Properties epsgWkt;
    private static volatile Map<String, Integer> epsgNames;

    private CRS() {
    }

    public static CoordinateReferenceSystem decode(String code) throws FactoryException {
        return decode(code, false);
    }

    public static CoordinateReferenceSystem decode(String code, boolean longitudeFirst) throws FactoryException {
        if (code == null || code.isBlank()) throw new FactoryException("No CRS code given");
        String key = code.trim().toUpperCase(Locale.ROOT);
        Proj4CRS known = DECODED.get(key);
        if (known != null) return known;
        if (key.indexOf(':') <= 0) throw new FactoryException("CRS code has no authority: " + code);
        org.locationtech.proj4j.CoordinateReferenceSystem proj;
        try {
            synchronized (FACTORY) {
                proj = FACTORY.createFromName(key);
            }
        } catch (RuntimeException e) {
            throw new FactoryException("No CRS for code " + code + ": " + e.getMessage(), e);
        }
        if (proj == null) throw new FactoryException("No CRS for code " + code);
        String wkt = key.startsWith("EPSG:") ? epsgWkt().getProperty(key.substring(5)) : null;
        Proj4CRS crs = new Proj4CRS(key, proj, wkt);
        DECODED.put(key, crs);
        return crs;
    }

    /**
     * Reads a WKT (as found in .prj files) and identifies its EPSG code, either from its own
     * AUTHORITY or from its name. A WKT that names no known code keeps its text but cannot be
     * transformed.
     */
    public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
        if (wkt == null || wkt.isBlank()) throw new FactoryException("Empty WKT");
        String text = wkt.trim();
        Matcher m = TOP_AUTHORITY.matcher(text);
        if (m.find()) return decode("EPSG:" + m.group(1));
        int q1 = text.indexOf('"');
        int q2 = q1 < 0 ? -1 : text.indexOf('"', q1 + 1);
        if (q2 > q1) {
            Integer code = epsgNames().get(normalizeName(text.substring(q1 + 1, q2)));
            if (code != null) return decode("EPSG:" + code);
        }
        return new Proj4CRS(null, null, text);
    }

    public static MathTransform findMathTransform(CoordinateReferenceSystem sourceCRS, CoordinateReferenceSystem targetCRS,
                                                  boolean lenient) throws FactoryException {
        Proj4CRS source = usable(sourceCRS);
        Proj4CRS target = usable(targetCRS);
        if (source.equals(target)) return new Proj4Transform(null);
        try {
            return new Proj4Transform(new CoordinateTransformFactory().createTransform(source.proj, target.proj));
        } catch (RuntimeException e) {
            throw new FactoryException("No transform from " + source + " to " + target + ": " + e.getMessage(), e);
        }
    }

    /** The EPSG code of the system, or null when it has none. */
    public static Integer lookupEpsgCode(CoordinateReferenceSystem crs, boolean fullScan) {
        String id = lookupIdentifier(crs, fullScan);
        return id != null && id.startsWith("EPSG:") ? Integer.valueOf(id.substring(5)) : null;
    }

    /** The authority code of the system ("EPSG:2056"), or null when it has none. */
    public static String lookupIdentifier(CoordinateReferenceSystem crs, boolean fullScan) {
        return crs instanceof Proj4CRS p ? p.identifier : null;
    }

    private static Proj4CRS usable(CoordinateReferenceSystem crs) throws FactoryException {
        if (crs instanceof Proj4CRS p && p.proj != null) return p;
        throw new FactoryException("Coordinate system cannot be transformed: " + crs);
    }

    private static Properties epsgWkt() throws FactoryException {
        Properties p = epsgWkt;
        if (p == null) {
            p = new Properties();
            try (InputStream in = resource("/proj4/wkt/epsg.properties")) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new FactoryException("Cannot read the EPSG WKT list", e);
            }
            epsgWkt = p;
        }
        return p;
    }

    /** EPSG names (from the "# name" lines of proj4j-epsg's list) by normalised name. */
    private static Map<String, Integer> epsgNames() throws FactoryException {
        Map<String, Integer> names = epsgNames;
        if (names == null) {
            names = new HashMap<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(resource("/proj4/nad/epsg"), StandardCharsets.UTF_8))) {
                String name = null;
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.startsWith("#")) {
                        name = line.substring(1).trim();
                    } else if (line.startsWith("<") && name != null) {
                        int end = line.indexOf('>');
                        try {
                            names.putIfAbsent(normalizeName(name), Integer.valueOf(line.substring(1, end)));
                        } catch (RuntimeException ignored) {
                            // not a numeric code
                        }
                        name = null;
                    }
                }
            } catch (IOException e) {
                throw new FactoryException("Cannot read the EPSG list", e);
            }
            epsgNames = names;
        }
        return names;
    }

    /** Lower case, years shortened ("1984" to "84"), ESRI's "GCS_" dropped, only letters and digits. */
    private static String normalizeName(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("gcs_")) n = n.substring(4);
        return n.replaceAll("19(\\d\\d)", "$1").replaceAll("[^a-z0-9]", "");
    }

    private static InputStream resource(String path) throws IOException {
        InputStream in = CRS.class.getResourceAsStream(path);
        if (in == null) throw new IOException("Missing resource " + path + " (proj4j-epsg)");
        return in;
    }
}
