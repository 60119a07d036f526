// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A collection of SimpleFeatures.
package org.geotools.data.simple;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.feature.FeatureCollection;

public interface SimpleFeatureCollection extends FeatureCollection<SimpleFeatureType, SimpleFeature> {
}
