// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). One named value of a feature.
package org.geotools.api.feature;

public interface Property {

    /** The attribute name. */
    String getName();

    Object getValue();
}
