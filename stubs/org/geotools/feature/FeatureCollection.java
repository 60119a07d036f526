// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A set of features of one schema.
package org.geotools.feature;

import org.geotools.api.feature.Feature;
import org.geotools.api.feature.type.FeatureType;
import org.geotools.geometry.jts.ReferencedEnvelope;

public interface FeatureCollection<T extends FeatureType, F extends Feature> {

    T getSchema();

    FeatureIterator<F> features();

    /** The extent of all default geometries, in the schema's coordinate system. */
    ReferencedEnvelope getBounds();

    int size();

    boolean isEmpty();
}
