/*
 * Converts points between a scenario coordinate system and the EPSG:3857 system of map tiles with
 * a pair of proj4j transforms, one per direction. setMatsimCrs rebuilds the pair from a system
 * name, and the constructor calls it once with EPSG:2056 after creating the tile system. Each
 * transform method asks isTransformNeeded first and returns a copy of its input when no pair is
 * set or when the transform throws.
 */
package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;

import java.awt.geom.Point2D;

import org.geotools.api.referencing.FactoryException;
import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.UnknownAuthorityCodeException;

public class CoordinateTransformer {

    private final CRSFactory crsFactory;
    /**
     * Both this and the reverse transform are null when the scenario system is EPSG:3857 or setup
     * failed; isTransformNeeded requires both to be set.
     */
    private CoordinateTransform matsimToOsmTransform;
    private CoordinateTransform osmToMatsimTransform;
    private CoordinateReferenceSystem matsimCRS;
    private CoordinateReferenceSystem osmTileCRS;

    public static final String EPSG_2056 = "EPSG:2056";
    public static final String EPSG_3857 = "EPSG:3857";
    public static final String EPSG_4326 = "EPSG:4326";

    /**
     * Held in upper case, so the equality checks against EPSG_3857 also match input such as
     * "epsg:3857".
     */
    private String currentMatsimCrsName;

    public CoordinateTransformer() throws FactoryException {
        this.crsFactory = new CRSFactory();
        this.currentMatsimCrsName = EPSG_2056;

        // Created before setMatsimCrs runs, because that method needs the tile system as the other
        // end of both transforms.
        osmTileCRS = crsFactory.createFromName(EPSG_3857);
        setMatsimCrs(currentMatsimCrsName); // Initialize transformations
    }

    /** Sets the MATSim CRS for the scenario and updates transformations for the OSM background. */
    public void setMatsimCrs(String matsimCrsNameInput) throws FactoryException {
        String matsimCrsNameToUse = matsimCrsNameInput;
        // A null or blank name falls back to the current name, which rebuilds the transforms for
        // the system already in use.
        if (matsimCrsNameToUse == null || matsimCrsNameToUse.trim().isEmpty()) {
            System.err.println("MATSim CRS name cannot be null or empty. Using previous or default: " + this.currentMatsimCrsName);
            matsimCrsNameToUse = this.currentMatsimCrsName;
            if (matsimCrsNameToUse == null || matsimCrsNameToUse.trim().isEmpty()) {
                 System.err.println("CRITICAL: No valid MATSim CRS name available. Transformations disabled.");
                 this.matsimToOsmTransform = null;
                 this.osmToMatsimTransform = null;
                 return;
            }
        }

        // Kept because the name is overwritten before the lookup that may fail; an unknown code
        // puts it back.
        String previousCrsName = this.currentMatsimCrsName;
        try {
            this.currentMatsimCrsName = matsimCrsNameToUse.toUpperCase();

            if (this.osmTileCRS == null) {
                 System.err.println("OSM Tile CRS (EPSG:3857) not initialized. Cannot set up transformations.");
                 this.matsimToOsmTransform = null;
                 this.osmToMatsimTransform = null;
                 return;
            }

            this.matsimCRS = crsFactory.createFromName(this.currentMatsimCrsName);

            // Same system as the tiles: no transforms are built, so the transform methods return
            // copies of their input.
            if (this.currentMatsimCrsName.equals(EPSG_3857)) {
                this.matsimToOsmTransform = null;
                this.osmToMatsimTransform = null;
                System.out.println("MATSim CRS (" + this.currentMatsimCrsName + ") is the same as OSM Tile CRS. No transformation needed.");
            } else if (this.matsimCRS != null) {
                // Built from the same two systems, one per direction, so isTransformNeeded sees
                // both set together.
                this.matsimToOsmTransform = new BasicCoordinateTransform(this.matsimCRS, this.osmTileCRS);
                this.osmToMatsimTransform = new BasicCoordinateTransform(this.osmTileCRS, this.matsimCRS);
                System.out.println("MATSim CRS set to: " + this.currentMatsimCrsName + ". Transformations configured for OSM background (" + EPSG_3857 + ").");
            } else {
                System.err.println("Could not create MATSim CRS object for: " + this.currentMatsimCrsName + ". Transformations disabled.");
                this.matsimToOsmTransform = null;
                this.osmToMatsimTransform = null;
            }
        } catch (UnknownAuthorityCodeException e) {
            // An unknown name keeps the previous CRS name and transforms and is reported to the
            // caller.
            System.err.println("Unknown CRS Authority Code: " + matsimCrsNameToUse + ". " + e.getMessage());
            this.currentMatsimCrsName = previousCrsName;
            throw new FactoryException("Unknown CRS Authority Code: " + matsimCrsNameToUse, e);
        } catch (UnsupportedOperationException e) {
            // Unlike an unknown code, this keeps the new name but clears both transforms, so
            // points then pass through untransformed.
            System.err.println("Unsupported operation for CRS transformation setup: " + e.getMessage());
            this.matsimToOsmTransform = null;
            this.osmToMatsimTransform = null;
        }
    }

    public String getCurrentMatsimCrsName() {
        return this.currentMatsimCrsName;
    }

    public boolean isTransformNeeded() {
        // Checks the name as well as the transforms, so EPSG:3857 reports false even though its
        // transforms are null on purpose.
        if (this.currentMatsimCrsName == null || this.osmTileCRS == null) {
            return false;
        }
        if (this.currentMatsimCrsName.equals(EPSG_3857)) {
            return false;
        }
        return this.matsimToOsmTransform != null && this.osmToMatsimTransform != null;
    }

    public MStudioCoord transformMatsimToOsm(MStudioCoord matsimCoord) {
        if (matsimCoord == null) return null;
        // Returns a new object even without a transform, so a caller never gets back the instance
        // it passed in.
        if (!isTransformNeeded()) return new MStudioCoord(matsimCoord.getX(), matsimCoord.getY());

        ProjCoordinate matsimProjCoord = new ProjCoordinate(matsimCoord.getX(), matsimCoord.getY());
        ProjCoordinate osmProjCoord = new ProjCoordinate(); // WebMercator coordinates

        try {
            matsimToOsmTransform.transform(matsimProjCoord, osmProjCoord);
            return new MStudioCoord(osmProjCoord.x, osmProjCoord.y); // osmProjCoord.x is WebMercator X, .y is WebMercator Y
        } catch (Exception e) {
            return new MStudioCoord(matsimCoord.getX(), matsimCoord.getY());
        }
    }

    public MStudioCoord transformOsmToMatsim(MStudioCoord osmCoord) { // osmCoord is WebMercator coordinate
        if (osmCoord == null) return null;
        // Same fallbacks as the forward direction: a copy when no transform applies or when the
        // transform throws.
        if (!isTransformNeeded()) return new MStudioCoord(osmCoord.getX(), osmCoord.getY());

        ProjCoordinate osmProjCoord = new ProjCoordinate(osmCoord.getX(), osmCoord.getY()); // WebMercator coordinates
        ProjCoordinate matsimProjCoord = new ProjCoordinate();

        try {
            osmToMatsimTransform.transform(osmProjCoord, matsimProjCoord);
            return new MStudioCoord(matsimProjCoord.x, matsimProjCoord.y);
        } catch (Exception e) {
            return new MStudioCoord(osmCoord.getX(), osmCoord.getY());
        }
    }

    // Point2D.Double variant of transformOsmToMatsim
    public Point2D.Double transformOsmToMatsim(Point2D.Double osmPoint) {
        if (osmPoint == null) return null;
        // Works like the MStudioCoord overload, for callers that hold screen or tile points as
        // Point2D.Double.
        if (!isTransformNeeded()) return new Point2D.Double(osmPoint.getX(), osmPoint.getY()); // No transformation needed

        ProjCoordinate osmProjCoord = new ProjCoordinate(osmPoint.getX(), osmPoint.getY());
        ProjCoordinate matsimProjCoord = new ProjCoordinate();

        try {
            osmToMatsimTransform.transform(osmProjCoord, matsimProjCoord);
            return new Point2D.Double(matsimProjCoord.x, matsimProjCoord.y);
        } catch (Exception e) {
            return new Point2D.Double(osmPoint.getX(), osmPoint.getY()); // Fallback
        }
    }
}
