// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Thrown when a coordinate system cannot be made.
package org.geotools.api.referencing;

public class FactoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public FactoryException(String message) {
        super(message);
    }

    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
