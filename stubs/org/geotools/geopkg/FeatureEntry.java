// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). One feature table's rows in gpkg_contents / gpkg_geometry_columns.
package org.geotools.geopkg;

import org.geotools.geometry.jts.Geometries;
import org.geotools.geometry.jts.ReferencedEnvelope;

public class FeatureEntry {

    private String tableName;
    private String identifier;
    private ReferencedEnvelope bounds;
    private String geometryColumn;
    private Geometries geometryType;
    private int srid = -1;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /** The extent kept in gpkg_contents. */
    public ReferencedEnvelope getBounds() {
        return bounds;
    }

    public void setBounds(ReferencedEnvelope bounds) {
        this.bounds = bounds;
    }

    public void setGeometryColumn(String geometryColumn) {
        this.geometryColumn = geometryColumn;
    }

    public void setGeometryType(Geometries geometryType) {
        this.geometryType = geometryType;
    }

    String getTableName() {
        return tableName;
    }

    String getIdentifier() {
        return identifier;
    }

    String getGeometryColumn() {
        return geometryColumn;
    }

    Geometries getGeometryType() {
        return geometryType;
    }

    int getSrid() {
        return srid;
    }

    void setSrid(int srid) {
        this.srid = srid;
    }
}
