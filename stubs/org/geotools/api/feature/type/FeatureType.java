// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). The schema of a feature.
package org.geotools.api.feature.type;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

public interface FeatureType {

    /** The descriptor of the default geometry, or null when there is no geometry attribute. */
    GeometryDescriptor getGeometryDescriptor();

    /** The coordinate system of the default geometry, or null. */
    CoordinateReferenceSystem getCoordinateReferenceSystem();
}
