// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). One column of a feature type: name and value class.
package org.geotools.api.feature.type;

public class AttributeDescriptor {

    private final String localName;
    private final AttributeType type;

    public AttributeDescriptor(String localName, Class<?> binding) {
        this.localName = localName;
        this.type = new AttributeType(binding);
    }

    public String getLocalName() {
        return localName;
    }

    public AttributeType getType() {
        return type;
    }
}
