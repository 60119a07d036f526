// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Hands out a JTS geometry factory.
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.GeometryFactory;

public final class JTSFactoryFinder {

    private static final GeometryFactory FACTORY = new GeometryFactory();

    private JTSFactoryFinder() {
    }

    public static GeometryFactory getGeometryFactory() {
        return FACTORY;
    }
}
