/*
 * Reads a Swiss network from a gzipped XML file and turns its nodes into point features and its
 * links into two-point line features in EPSG:2056. It writes both as layers through
 * MStudioGeoPackageWriter, then reopens the file twice to check it. The first check goes through a
 * GeoTools DataStore and compares layer names, CRS codes, feature counts and one sample feature
 * per layer against the in-memory network. The second opens the GeoPackage directly to check each
 * layer's recorded bounds and spatial index. The export closes its writer before either check
 * opens the file.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoordinateUtils;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.DataStoreFinder;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.geopkg.FeatureEntry;
import org.geotools.geopkg.GeoPackage;
import org.geotools.referencing.CRS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.Point;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetworkExportGpkgTest {

    /**
     * The path is relative, so it resolves against the working directory, and setUp creates it
     * once before any test.
     */
    private static final Path outputDir = Paths.get("test/output/de/quavario/simInfra/io/gpkg");

    @BeforeAll
    static void setUp() throws Exception {
        // createDirectories succeeds when the directories already exist, so repeated runs do not
        // fail here.
        Files.createDirectories(outputDir);
    }

    @Test
    void testExportNetworkToGpkg() throws Exception {
        // Like the output directory, this is resolved from the working directory, so the input is
        // only found when the test runs from the directory that holds test/.
        Path networkFile = Paths.get("test/input/de/quavario/simInfra/io/network/network_ch.xml.gz");
        assertTrue(Files.exists(networkFile), "Input file not found: " + networkFile.toAbsolutePath());

        Network network = MStudioNetworkUtils.createNetwork();
        new NetworkReader(network).readFile(networkFile.toString());
        assertTrue(network.getLinks().size() > 0, "Network should have links.");
        assertTrue(network.getNodes().size() > 0, "Network should have nodes.");

        File outputFile = outputDir.resolve("exported_network.gpkg").toFile();
        // Removes the previous run's output so that the checks below look at a file produced by
        // this run.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        exportNetworkToGeoPackage(network, outputFile);
        verifyGeoPackage(outputFile, network);
        // Check that the extent of the received network is saved in the GeoPackage.
        verifyLayerExtents(outputFile, network);
    }

    private void exportNetworkToGeoPackage(Network network, File outputFile) throws Exception {
        // Both layer types carry this CRS, and verifyGeoPackage expects to read EPSG code 2056
        // back from each layer.
        CoordinateReferenceSystem crs = MStudioCoordinateUtils.getCRS("EPSG:2056");
        GeometryFactory pointsFactory = JTSFactoryFinder.getGeometryFactory();

        // The schema and each feature's values both depend on this flag and have to agree: when it
        // is true, a volume column is added to the link type and a 0 is appended for every link.
        boolean hasVolumeData = false;

        SimpleFeatureTypeBuilder nodeTypeBuilder = new SimpleFeatureTypeBuilder();
        nodeTypeBuilder.setName("nodes");
        nodeTypeBuilder.setCRS(crs);
        // SimpleFeatureBuilder.add fills attributes by position, so the add calls in the loop must
        // follow this order: geometry first, then node_id.
        nodeTypeBuilder.add("the_geom", Point.class);
        nodeTypeBuilder.add("node_id", String.class);
        final SimpleFeatureType NODE_TYPE = nodeTypeBuilder.buildFeatureType();

        List<SimpleFeature> nodeFeatures = new ArrayList<>();
        SimpleFeatureBuilder nodeFeatureBuilder = new SimpleFeatureBuilder(NODE_TYPE);
        for (Node node : network.getNodes().values()) {
            Point point = pointsFactory.createPoint(new Coordinate(node.getCoord().getX(), node.getCoord().getY()));
            nodeFeatureBuilder.add(point);
            nodeFeatureBuilder.add(node.getId().toString());
            // buildFeature resets the builder, so each pass starts empty; the node id serves both
            // as the feature id and as the node_id attribute.
            nodeFeatures.add(nodeFeatureBuilder.buildFeature(node.getId().toString()));
        }

        SimpleFeatureTypeBuilder linkTypeBuilder = new SimpleFeatureTypeBuilder();
        linkTypeBuilder.setName("links");
        linkTypeBuilder.setCRS(crs);
        linkTypeBuilder.add("the_geom", LineString.class);
        linkTypeBuilder.add("link_id", String.class);
        linkTypeBuilder.add("from_node", String.class);
        linkTypeBuilder.add("to_node", String.class);
        linkTypeBuilder.add("length", Double.class);
        linkTypeBuilder.add("freespeed", Double.class);
        linkTypeBuilder.add("capacity", Double.class);
        linkTypeBuilder.add("modes", String.class);
        if (hasVolumeData) {
            linkTypeBuilder.add("volume", Integer.class);
        }
        final SimpleFeatureType LINK_TYPE = linkTypeBuilder.buildFeatureType();

        List<SimpleFeature> linkFeatures = new ArrayList<>();
        SimpleFeatureBuilder linkFeatureBuilder = new SimpleFeatureBuilder(LINK_TYPE);
        for (Link link : network.getLinks().values()) {
            Coordinate fromCoord = new Coordinate(link.getFromNode().getCoord().getX(), link.getFromNode().getCoord().getY());
            Coordinate toCoord = new Coordinate(link.getToNode().getCoord().getX(), link.getToNode().getCoord().getY());
            // The geometry is a straight segment between the two node coordinates, while the
            // length attribute comes from getLengthMeters, so the two need not match.
            LineString line = pointsFactory.createLineString(new Coordinate[]{fromCoord, toCoord});

            linkFeatureBuilder.add(line);
            linkFeatureBuilder.add(link.getId().toString());
            linkFeatureBuilder.add(link.getFromNode().getId().toString());
            linkFeatureBuilder.add(link.getToNode().getId().toString());
            linkFeatureBuilder.add(link.getLengthMeters());
            linkFeatureBuilder.add(link.getFreespeed());
            linkFeatureBuilder.add(link.getFlowCapacity());
            // The allowed modes are stored as the collection's toString text in a single string
            // column.
            linkFeatureBuilder.add(link.getAllowedModes().toString());
            if (hasVolumeData) {
                linkFeatureBuilder.add(0);
            }
            linkFeatures.add(linkFeatureBuilder.buildFeature(link.getId().toString()));
        }

        // Links are added before nodes below, so the links layer is written first.
        DefaultFeatureCollection linkCollection = new DefaultFeatureCollection(null, LINK_TYPE);
        linkCollection.addAll(linkFeatures);

        DefaultFeatureCollection nodeCollection = new DefaultFeatureCollection(null, NODE_TYPE);
        nodeCollection.addAll(nodeFeatures);

        // Closing the writer through try-with-resources finishes the file before verification
        // opens it.
        try (MStudioGeoPackageWriter writer = new MStudioGeoPackageWriter(outputFile)) {
            writer.addLayer(linkCollection);
            writer.addLayer(nodeCollection);
        }
    }

    private void verifyLayerExtents(File gpkgFile, Network network) throws Exception {
        // The GeoPackage class exposes gpkg_contents bounds and spatial index state, which the
        // DataStore check does not read.
        GeoPackage geoPackage = new GeoPackage(gpkgFile);
        try {
            for (String layerName : List.of("links", "nodes")) {
                FeatureEntry entry = geoPackage.feature(layerName);
                assertNotNull(entry, "layer " + layerName + " is missing");

                // The bounds of the layer must be entered in gpkg_contents.
                assertNotNull(entry.getBounds(), layerName + " has no bounding box in gpkg_contents");
                // Both width and height must be positive, so a layer whose features all lie on one
                // point or one horizontal or vertical line would fail here.
                assertTrue(entry.getBounds().getWidth() > 0 && entry.getBounds().getHeight() > 0,
                        layerName + " has an empty bounding box in gpkg_contents");

                // Each layer is individually spatially indexed.
                assertTrue(geoPackage.hasSpatialIndex(entry), layerName + " has no spatial index");
            }

            // The bounds of the node layer must match the network within a tolerance of 1.0.
            ReferencedEnvelope nodeBounds = geoPackage.feature("nodes").getBounds();
            // Starting at Double.MAX_VALUE lets the first node replace both values; the earlier
            // node-count assertion ensures at least one node exists. Only the minimum corner is
            // compared, not the maximum.
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            for (Node node : network.getNodes().values()) {
                minX = Math.min(minX, node.getCoord().getX());
                minY = Math.min(minY, node.getCoord().getY());
            }
            // The tolerance of 1.0 is in EPSG:2056 units, which are metres; for example, a stored
            // minX of 2480000.4 passes against a network minimum of 2480000.0.
            assertEquals(minX, nodeBounds.getMinX(), 1.0, "node layer extent does not match the network");
            assertEquals(minY, nodeBounds.getMinY(), 1.0, "node layer extent does not match the network");
        } finally {
            // Closing in finally releases the file even when an assertion above throws.
            geoPackage.close();
        }
    }

    private void verifyGeoPackage(File gpkgFile, Network originalNetwork) throws Exception {
        assertTrue(gpkgFile.exists(), "GeoPackage file was not created.");

        Map<String, Serializable> params = new HashMap<>();
        // The dbtype value selects the GeoPackage factory, and "read only" opens the file without
        // write access.
        params.put("dbtype", "geopkg");
        params.put("database", gpkgFile);
        params.put("read only", true);

        DataStore store = DataStoreFinder.getDataStore(params);
        // DataStoreFinder returns null when no factory accepts the parameters, so this assertion
        // reports that case instead of a later NullPointerException.
        assertNotNull(store, "Could not open GeoPackage DataStore");

        try {
            String[] typeNames = store.getTypeNames();
            List<String> typesList = Arrays.asList(typeNames);
            assertTrue(typesList.contains("nodes"), "Layer 'nodes' is missing");
            assertTrue(typesList.contains("links"), "Layer 'links' is missing");

            // Check Links
            SimpleFeatureSource linkSource = store.getFeatureSource("links");
            SimpleFeatureType linkSchema = (SimpleFeatureType) linkSource.getSchema();
            CoordinateReferenceSystem linkCrs = linkSchema.getCoordinateReferenceSystem();
            // With fullScan set to false, the lookup only matches through identifiers attached to
            // the CRS, so the stored CRS must carry its EPSG identity.
            Integer linkEpsgCode = CRS.lookupEpsgCode(linkCrs, false);
            assertEquals(2056, linkEpsgCode, "Link CRS should be recognized as EPSG:2056");

            // getFeatures().size() counts the features in the stored layer, which must equal the
            // number of links in the network.
            assertEquals(originalNetwork.getLinks().size(), linkSource.getFeatures().size(), "Link count mismatch");


            try (FeatureIterator<SimpleFeature> iterator = linkSource.getFeatures().features()) {
                // Only the first feature returned is checked, so the sample depends on the store's
                // iteration order.
                if (iterator.hasNext()) {
                    SimpleFeature feature = iterator.next();
                    // Either geometry type is accepted, so the check holds whether the layer
                    // returns lines singly or wrapped in a multi-geometry.
                    assertTrue(feature.getDefaultGeometry() instanceof MultiLineString || feature.getDefaultGeometry() instanceof LineString);

                    String id = (String) feature.getAttribute("link_id");
                    // The id read back is turned into a link Id to look up the source link, and
                    // its length is compared with a tolerance of 0.001.
                    Link originalLink = originalNetwork.getLinks().get(Id.createIdForLink(id));
                    assertEquals(originalLink.getLengthMeters(), ((Double) feature.getAttribute("length")).doubleValue(), 0.001);
                }
            }

            // Check Nodes
            SimpleFeatureSource nodeSource = store.getFeatureSource("nodes");
            SimpleFeatureType nodeSchema = (SimpleFeatureType) nodeSource.getSchema();
            CoordinateReferenceSystem nodeCrs = nodeSchema.getCoordinateReferenceSystem();
            Integer nodeEpsgCode = CRS.lookupEpsgCode(nodeCrs, false);
            assertEquals(2056, nodeEpsgCode, "Node CRS should be recognized as EPSG:2056");

            assertEquals(originalNetwork.getNodes().size(), nodeSource.getFeatures().size(), "Node count mismatch");

            try (FeatureIterator<SimpleFeature> iterator = nodeSource.getFeatures().features()) {
                if (iterator.hasNext()) {
                    SimpleFeature feature = iterator.next();
                    assertTrue(feature.getDefaultGeometry() instanceof Point);
                    assertNotNull(feature.getAttribute("node_id"));
                }
            }

        } finally {
            // dispose in finally releases the DataStore's resources whether or not the assertions
            // pass.
            store.dispose();
        }
    }
}
