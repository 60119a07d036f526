// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A JTS envelope with its coordinate system.
package org.geotools.geometry.jts;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.locationtech.jts.geom.Envelope;

public class ReferencedEnvelope extends Envelope {

    private static final long serialVersionUID = 1L;

    private final CoordinateReferenceSystem crs;

    public ReferencedEnvelope(Envelope envelope, CoordinateReferenceSystem crs) {
        super(envelope);
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}
