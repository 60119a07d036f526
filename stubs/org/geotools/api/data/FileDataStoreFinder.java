// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Opens a single-type file store: a shapefile.
package org.geotools.api.data;

import java.io.File;
import java.io.IOException;

import org.geotools.data.shapefile.ShapefileDataStore;

public final class FileDataStoreFinder {

    private FileDataStoreFinder() {
    }

    /** The store of a .shp file, or null for any other file. */
    public static DataStore getDataStore(File file) throws IOException {
        return file.getName().toLowerCase().endsWith(".shp") ? new ShapefileDataStore(file) : null;
    }
}
