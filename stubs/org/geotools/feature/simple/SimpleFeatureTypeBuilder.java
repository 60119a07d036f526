// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Builds a SimpleFeatureType column by column.
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.locationtech.jts.geom.Geometry;

public class SimpleFeatureTypeBuilder {

    private String name;
    private CoordinateReferenceSystem crs;
    private final List<Object[]> columns = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    /** The coordinate system of the geometry columns. */
    public void setCRS(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public void add(String name, Class<?> binding) {
        columns.add(new Object[]{name, binding});
    }

    public SimpleFeatureType buildFeatureType() {
        List<AttributeDescriptor> descriptors = new ArrayList<>();
        for (Object[] c : columns) {
            String columnName = (String) c[0];
            Class<?> binding = (Class<?>) c[1];
            descriptors.add(Geometry.class.isAssignableFrom(binding)
                    ? new GeometryDescriptor(columnName, binding, crs)
                    : new AttributeDescriptor(columnName, binding));
        }
        return new SimpleFeatureType(name, descriptors);
    }
}
