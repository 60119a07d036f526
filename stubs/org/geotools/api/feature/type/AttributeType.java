// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). The value class of an attribute.
package org.geotools.api.feature.type;

public final class AttributeType {

    private final Class<?> binding;

    public AttributeType(Class<?> binding) {
        this.binding = binding;
    }

    public Class<?> getBinding() {
        return binding;
    }
}
