// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Made by CRS.decode / CRS.parseWKT, backed by proj4j.
package org.geotools.api.referencing.crs;

public interface CoordinateReferenceSystem {

    /** Well-known text (WKT 1) of this system, as written to .prj files and GeoPackages. */
    String toWKT();
}
