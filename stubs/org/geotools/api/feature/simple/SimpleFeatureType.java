// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A flat feature type: a name and an ordered list of columns.
package org.geotools.api.feature.simple;

import java.util.List;

import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.feature.type.FeatureType;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

public final class SimpleFeatureType implements FeatureType {

    private final String typeName;
    private final List<AttributeDescriptor> descriptors;

    public SimpleFeatureType(String typeName, List<AttributeDescriptor> descriptors) {
        this.typeName = typeName;
        this.descriptors = List.copyOf(descriptors);
    }

    public String getTypeName() {
        return typeName;
    }

    public List<AttributeDescriptor> getAttributeDescriptors() {
        return descriptors;
    }

    /** Position of the named column, or -1. */
    public int indexOf(String name) {
        for (int i = 0; i < descriptors.size(); i++) {
            if (descriptors.get(i).getLocalName().equals(name)) return i;
        }
        return -1;
    }

    /** The first geometry column is the default geometry. */
    @Override
    public GeometryDescriptor getGeometryDescriptor() {
        for (AttributeDescriptor d : descriptors) {
            if (d instanceof GeometryDescriptor g) return g;
        }
        return null;
    }

    @Override
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        GeometryDescriptor g = getGeometryDescriptor();
        return g != null ? g.getCoordinateReferenceSystem() : null;
    }
}
