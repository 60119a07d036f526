// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Walks the features of a collection; close it when done.
package org.geotools.feature;

import java.io.Closeable;

import org.geotools.api.feature.Feature;

public interface FeatureIterator<F extends Feature> extends Closeable {

    boolean hasNext();

    F next();

    @Override
    void close();
}
