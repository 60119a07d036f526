// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Opens a GeoPackage ("dbtype" = "geopkg", "database", optional "read only") or a shapefile ("url").
package org.geotools.api.data;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.geopkg.GeoPkgDataStore;

public final class DataStoreFinder {

    private DataStoreFinder() {
    }

    /** The store for the parameters, or null when none of the two formats fits them or the GeoPackage is missing. */
    public static DataStore getDataStore(Map<String, ?> params) throws IOException {
        Object database = params.get("database");
        if ("geopkg".equals(params.get("dbtype")) && database != null) {
            File file = database instanceof File f ? f : new File(database.toString());
            // A missing file is not opened, since opening would create an empty database.
            if (!file.exists()) return null;
            return new GeoPkgDataStore(file, Boolean.TRUE.equals(params.get("read only")));
        }
        Object url = params.get("url");
        if (url != null) {
            File file = toFile(url);
            if (file.getName().toLowerCase().endsWith(".shp")) return new ShapefileDataStore(file);
        }
        return null;
    }

    static File toFile(Object url) throws IOException {
        if (url instanceof File f) return f;
        try {
            return new File(url instanceof URL u ? u.toURI() : URI.create(url.toString()));
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Not a file URL: " + url, e);
        }
    }
}
