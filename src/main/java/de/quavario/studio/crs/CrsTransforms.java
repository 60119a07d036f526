package de.quavario.studio.crs;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.CoordinateSystemAliases;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * CRS handling in one place. A layer's CRS is just the designation string, e.g. "EPSG:31296".
 * {@link #normalize(String)} brings every accepted form to that exact string ("31296" reads as
 * "EPSG:31296"), {@link #same(String, String)} compares in normalized form, and
 * {@link #between(String, String)} turns a pair of designations into a coordinate operator.
 * Other names are resolved through {@link CoordinateSystemAliases}.
 */
public final class CrsTransforms {

  private static final CRSFactory FACTORY = new CRSFactory();

  private CrsTransforms() {
  }

  /**
   * The normalized CRS designation, or null for blank/unset. Bare integers become EPSG codes,
   * other names are resolved through {@link CoordinateSystemAliases} and upper-cased.
   */
  public static String normalize(String crs) {
    if (crs == null || crs.isBlank()) {
      return null;
    }
    // Surrounding spaces are dropped before the digit test, so " 4326 " becomes "EPSG:4326".
    if (crs.trim().matches("\\d+")) {
      return "EPSG:" + crs.trim();
    }
    String resolved = CoordinateSystemAliases.resolve(crs.trim());
    // Upper-casing makes "epsg:4326" and "EPSG:4326" compare equal.
    return resolved == null || resolved.isBlank() ? null : resolved.trim().toUpperCase();
  }

  /** True when {@code a} and {@code b} name the identical designation (after normalization). */
  public static boolean same(String a, String b) {
    String na = normalize(a);
    String nb = normalize(b);
    // Two unset or blank values count as the same.
    return na == null ? nb == null : na.equals(nb);
  }

  /** True when the CRS can be decoded for transformation. */
  public static boolean isConvertible(String crs) {
    return decode(crs) != null;
  }

  /** Decodes a CRS designation to a proj4j system, or null when it is not resolvable as such. */
  private static CoordinateReferenceSystem decode(String crs) {
    String n = normalize(crs);
    if (n == null) {
      return null;
    }
    try {
      return FACTORY.createFromName(n);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Coordinate operator from {@code from} to {@code to}. Identical CRSs yield null (no-op); a side
   * that cannot be decoded also yields null. The returned operator memoizes per input coordinate
   * object, so shared references keep sharing the converted result.
   */
  public static UnaryOperator<MStudioCoord> between(String from, String to) {
    // Also true when both sides are unset, so there is nothing to do.
    if (same(from, to)) {
      return null;
    }
    CoordinateReferenceSystem source = decode(from);
    CoordinateReferenceSystem target = decode(to);
    if (source == null || target == null) {
      return null;
    }
    CoordinateTransform transform = new BasicCoordinateTransform(source, target);
    // Keyed by object identity: equal coordinates that are distinct objects are converted
    // separately, and the same object is converted only once per operator.
    Map<MStudioCoord, MStudioCoord> converted = new IdentityHashMap<>();
    // These buffers and the memo map are shared by every call, so one operator must not be used by
    // several threads at once.
    ProjCoordinate in = new ProjCoordinate();
    ProjCoordinate out = new ProjCoordinate();
    // Altitude is carried over unchanged when present; only x/y are transformed.
    return c -> {
      if (c == null) {
        return null;
      }
      MStudioCoord done = converted.get(c);
      if (done != null) {
        return done;
      }
      in.x = c.getX();
      in.y = c.getY();
      transform.transform(in, out);
      MStudioCoord result = c.hasZ() ? new MStudioCoord(out.x, out.y, c.getZ())
          : new MStudioCoord(out.x, out.y);
      converted.put(c, result);
      return result;
    };
  }

  /**
   * Applies {@code first}, then {@code second} ({@code second(first(c))}). Null operators are
   * identity elements of the composition.
   */
  public static UnaryOperator<MStudioCoord> chain(UnaryOperator<MStudioCoord> first,
      UnaryOperator<MStudioCoord> second) {
    if (first == null) {
      return second;
    }
    if (second == null) {
      return first;
    }
    // Example: chain(a, null) is a itself, and chain(null, null) is null.
    return c -> second.apply(first.apply(c));
  }
}
