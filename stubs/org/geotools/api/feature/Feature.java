// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A feature: its properties and its default geometry.
package org.geotools.api.feature;

import java.util.Collection;

public interface Feature {

    /** The property of the default geometry (its value may be null). */
    Property getDefaultGeometryProperty();

    /** All properties, the geometry included, in schema order. */
    Collection<Property> getProperties();
}
