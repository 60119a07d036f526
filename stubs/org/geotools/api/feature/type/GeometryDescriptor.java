// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A geometry column: a JTS geometry class and its coordinate system.
package org.geotools.api.feature.type;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

public class GeometryDescriptor extends AttributeDescriptor {

    private final CoordinateReferenceSystem crs;

    public GeometryDescriptor(String localName, Class<?> binding, CoordinateReferenceSystem crs) {
        super(localName, binding);
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}
