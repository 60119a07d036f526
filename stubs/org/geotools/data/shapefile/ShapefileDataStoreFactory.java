// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Makes the store for a new shapefile ("url" parameter).
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.geotools.api.data.DataStore;

public class ShapefileDataStoreFactory {

    /**
     * The store for the .shp file at the "url" parameter; its schema is then made with createSchema.
     * No .qix spatial index file is written ("create spatial index" is not acted on): readers here
     * read the whole file.
     */
    public DataStore createNewDataStore(Map<String, Serializable> params) throws IOException {
        Object url = params.get("url");
        if (!(url instanceof URL u)) throw new IOException("A shapefile needs a \"url\" parameter");
        try {
            return new ShapefileDataStore(new File(u.toURI()));
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Not a file URL: " + url, e);
        }
    }
}
