// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A SimpleFeatureSource that features can be added to.
package org.geotools.api.data;

import java.io.IOException;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.feature.FeatureCollection;

public interface SimpleFeatureStore extends SimpleFeatureSource {

    /** Later additions are kept until this transaction commits; without one they are written at once. */
    void setTransaction(Transaction transaction);

    void addFeatures(FeatureCollection<SimpleFeatureType, SimpleFeature> features) throws IOException;
}
