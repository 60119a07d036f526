// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A file holding one or more feature types (GeoPackage or shapefile here).
package org.geotools.api.data;

import java.io.IOException;

import org.geotools.api.feature.simple.SimpleFeatureType;

public interface DataStore {

    String[] getTypeNames() throws IOException;

    SimpleFeatureType getSchema(String typeName) throws IOException;

    SimpleFeatureSource getFeatureSource(String typeName) throws IOException;

    /** Creates an empty feature type in the store. */
    void createSchema(SimpleFeatureType featureType) throws IOException;

    /** Releases the file. */
    void dispose();
}
