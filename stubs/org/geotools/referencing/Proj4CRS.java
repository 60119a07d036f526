// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A coordinate system held as a proj4j system.
package org.geotools.referencing;

import java.util.Objects;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

/**
 * One coordinate system: its authority code (e.g. "EPSG:2056"), the proj4j system that
 * transforms it and its WKT. A system read from a WKT that names no known code has no proj4j
 * system; it keeps its WKT but cannot be transformed.
 */
final class Proj4CRS implements CoordinateReferenceSystem {

    final String identifier;
    final org.locationtech.proj4j.CoordinateReferenceSystem proj;
    private final String wkt;

    Proj4CRS(String identifier, org.locationtech.proj4j.CoordinateReferenceSystem proj, String wkt) {
        this.identifier = identifier;
        this.proj = proj;
        this.wkt = wkt;
    }

    @Override
    public String toWKT() {
        return wkt;
    }

    /** Same system: same authority code, or (without codes) the same proj4 parameters and WKT. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Proj4CRS other)) return false;
        if (identifier != null || other.identifier != null) return Objects.equals(identifier, other.identifier);
        return Objects.equals(parameters(), other.parameters()) && Objects.equals(wkt, other.wkt);
    }

    @Override
    public int hashCode() {
        return identifier != null ? identifier.hashCode() : Objects.hash(parameters(), wkt);
    }

    String parameters() {
        return proj != null ? proj.getParameterString() : null;
    }

    @Override
    public String toString() {
        return wkt != null ? wkt : identifier != null ? identifier : String.valueOf(parameters());
    }
}
