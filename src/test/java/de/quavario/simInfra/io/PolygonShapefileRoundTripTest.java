/*
 * Builds a feature type with a multipolygon geometry, three typed attributes and a CRS looked up
 * through MStudioCoordinateUtils, then adds one feature whose polygon has a hole. It writes the
 * feature with GeoTools' shapefile data store inside a transaction. It then checks that the four
 * files exist and are non-empty, reopens the shapefile with FileDataStoreFinder, and compares the
 * CRS identifier, the geometry's area and each attribute value with what was written. Both stores
 * are disposed, the writing one before the files are read.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioCoordinateUtils;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.FileDataStoreFinder;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.data.SimpleFeatureStore;
import org.geotools.api.data.Transaction;
import org.geotools.api.feature.Property;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.CRS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A polygon layer written as a shapefile and read back keeps its geometry, attributes and CRS.
 * Uses the same calls as the studio's PolygonLayerManager.writeShapefile / loadPolygonFile.
 */
class PolygonShapefileRoundTripTest {

    @Test
    void polygonLayerReadsBackWithItsAttributes(@TempDir Path dir) throws Exception {
        GeometryFactory gf = new GeometryFactory();
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName("zones");
        typeBuilder.setCRS(MStudioCoordinateUtils.getCRS("EPSG:2056"));
        typeBuilder.add("the_geom", MultiPolygon.class);
        typeBuilder.add("id", String.class);
        typeBuilder.add("zone", String.class);
        // population has ten characters, the most a dBase field name can hold, so it comes back
        // under the same key.
        typeBuilder.add("population", Integer.class);
        typeBuilder.add("density", Double.class);
        SimpleFeatureType type = typeBuilder.buildFeatureType();

        // A square with a square hole, so ring orientation and hole assignment are covered.
        Polygon withHole = gf.createPolygon(ring(gf, 2600000, 1200000, 1000), new LinearRing[]{
                ring(gf, 2600250, 1200250, 500)});
        DefaultFeatureCollection collection = new DefaultFeatureCollection();
        SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(type);
        featureBuilder.set("the_geom", gf.createMultiPolygon(new Polygon[]{withHole}));
        featureBuilder.set("id", "z1");
        // A non-ASCII value checks that text survives the attribute file's encoding.
        featureBuilder.set("zone", "Zürich A");
        featureBuilder.set("population", 1234);
        featureBuilder.set("density", 1.5);
        collection.add(featureBuilder.buildFeature("zones.1"));

        File file = dir.resolve("zones.shp").toFile();
        Map<String, Serializable> params = new HashMap<>();
        params.put("url", file.toURI().toURL());
        params.put("create spatial index", Boolean.TRUE);
        DataStore store = new ShapefileDataStoreFactory().createNewDataStore(params);
        // The schema must exist before getTypeNames can return the name used on the next line.
        store.createSchema(type);
        SimpleFeatureStore featureStore = (SimpleFeatureStore) store.getFeatureSource(store.getTypeNames()[0]);
        try (Transaction transaction = new DefaultTransaction("create")) {
            featureStore.setTransaction(transaction);
            featureStore.addFeatures(collection);
            // Features reach the files only on commit; the try block closes the transaction
            // afterwards.
            transaction.commit();
        }
        store.dispose();
        // The .prj holds the CRS that is checked after reading; all four files must be non-empty.
        for (String ext : new String[]{".shp", ".shx", ".dbf", ".prj"}) {
            assertTrue(dir.resolve("zones" + ext).toFile().length() > 0, "missing " + ext);
        }

        DataStore read = FileDataStoreFinder.getDataStore(file);
        try {
            SimpleFeatureSource source = read.getFeatureSource(read.getTypeNames()[0]);
            // With a full scan, the CRS read from the files is matched back to its EPSG code.
            assertEquals("EPSG:2056", CRS.lookupIdentifier(source.getSchema().getCoordinateReferenceSystem(), true));
            assertEquals(1, source.getFeatures().size());
            try (FeatureIterator<SimpleFeature> it = source.getFeatures().features()) {
                SimpleFeature feature = it.next();
                // The outer 1000 × 1000 square less the 500 × 500 hole gives 750000; a lost or
                // misassigned hole would change the area.
                assertEquals(withHole.getArea(), ((MultiPolygon) feature.getDefaultGeometry()).getArea(), 1e-6);
                Map<String, Object> attributes = new HashMap<>();
                for (Property p : feature.getProperties()) attributes.put(p.getName().toString(), p.getValue());
                assertEquals("z1", attributes.get("id"));
                assertEquals("Zürich A", attributes.get("zone"));
                // The integer attribute must come back as an Integer for equality with 1234 to
                // hold, and the density must come back as a Double.
                assertEquals(1234, attributes.get("population"));
                assertEquals(1.5, attributes.get("density"));
            }
        } finally {
            read.dispose();
        }
    }

    /**
     * Returns a closed square with its lower-left corner at x, y and sides of length size, listed
     * counterclockwise; the first coordinate is repeated at the end because a linear ring must be
     * closed.
     */
    private static LinearRing ring(GeometryFactory gf, double x, double y, double size) {
        return gf.createLinearRing(new Coordinate[]{new Coordinate(x, y), new Coordinate(x + size, y),
                new Coordinate(x + size, y + size), new Coordinate(x, y + size), new Coordinate(x, y)});
    }
}
