// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Reads the SimpleFeatures of one type from a store.
package org.geotools.api.data;

import java.io.IOException;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.simple.SimpleFeatureCollection;

public interface SimpleFeatureSource extends FeatureSource<SimpleFeatureType, SimpleFeature> {

    @Override
    SimpleFeatureCollection getFeatures() throws IOException;
}
