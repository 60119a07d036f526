// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A feature of a SimpleFeatureType: an id and one value per column.
package org.geotools.api.feature.simple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.geotools.api.feature.Feature;
import org.geotools.api.feature.Property;
import org.geotools.api.feature.type.GeometryDescriptor;

public final class SimpleFeature implements Feature {

    private final String id;
    private final SimpleFeatureType type;
    private final Object[] values;

    public SimpleFeature(String id, SimpleFeatureType type, Object[] values) {
        this.id = id;
        this.type = type;
        this.values = values.clone();
    }

    public String getID() {
        return id;
    }

    public SimpleFeatureType getFeatureType() {
        return type;
    }

    /** The value of the named column, or null when the type has no such column. */
    public Object getAttribute(String name) {
        int i = type.indexOf(name);
        return i < 0 ? null : values[i];
    }

    public Object getAttribute(int index) {
        return values[index];
    }

    public Object getDefaultGeometry() {
        GeometryDescriptor g = type.getGeometryDescriptor();
        return g == null ? null : getAttribute(g.getLocalName());
    }

    @Override
    public Property getDefaultGeometryProperty() {
        GeometryDescriptor g = type.getGeometryDescriptor();
        return g == null ? null : new Value(g.getLocalName(), getAttribute(g.getLocalName()));
    }

    @Override
    public Collection<Property> getProperties() {
        List<Property> properties = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            properties.add(new Value(type.getAttributeDescriptors().get(i).getLocalName(), values[i]));
        }
        return properties;
    }

    private record Value(String getName, Object getValue) implements Property {
    }
}
