// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Reads the features of one type from a store.
package org.geotools.api.data;

import java.io.IOException;

import org.geotools.api.feature.Feature;
import org.geotools.api.feature.type.FeatureType;
import org.geotools.feature.FeatureCollection;

public interface FeatureSource<T extends FeatureType, F extends Feature> {

    T getSchema();

    FeatureCollection<T, F> getFeatures() throws IOException;
}
