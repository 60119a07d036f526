// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Features held in memory, in the order they were added.
package org.geotools.feature;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

public class DefaultFeatureCollection extends AbstractCollection<SimpleFeature> implements SimpleFeatureCollection {

    /**
     * Features are kept in a list in the order added, and a repeated feature ID is kept as another
     * entry in this stub, unlike GeoTools, which holds them in a map sorted by ID and returns
     * false when adding an ID it already holds.
     */
    private final List<SimpleFeature> features = new ArrayList<>();
    private SimpleFeatureType schema;

    /** Takes its schema from the first feature added. */
    public DefaultFeatureCollection() {
    }

    public DefaultFeatureCollection(String id, SimpleFeatureType schema) {
        this.schema = schema;
    }

    @Override
    public boolean add(SimpleFeature feature) {
        if (schema == null) schema = feature.getFeatureType();
        return features.add(feature);
    }

    @Override
    public Iterator<SimpleFeature> iterator() {
        return features.iterator();
    }

    @Override
    public int size() {
        return features.size();
    }

    @Override
    public SimpleFeatureType getSchema() {
        return schema;
    }

    @Override
    public FeatureIterator<SimpleFeature> features() {
        Iterator<SimpleFeature> it = new ArrayList<>(features).iterator();
        return new FeatureIterator<>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public SimpleFeature next() {
                return it.next();
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public ReferencedEnvelope getBounds() {
        Envelope extent = new Envelope();
        for (SimpleFeature f : features) {
            if (f.getDefaultGeometry() instanceof Geometry g) extent.expandToInclude(g.getEnvelopeInternal());
        }
        return new ReferencedEnvelope(extent, schema != null ? schema.getCoordinateReferenceSystem() : null);
    }
}
