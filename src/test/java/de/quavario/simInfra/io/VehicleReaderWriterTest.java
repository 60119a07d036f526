package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioVehicleUtils;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.pt.Vehicles;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.diff.DefaultNodeMatcher;
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.Difference;
import org.xmlunit.diff.ElementSelectors;

/**
 * This single, unified test performs a full XML-to-Java-to-XML round trip
 * for multiple vehicles files (.xml and .xml.gz).
 *
 * <p>For each input file, it verifies that:
 * <ol>
 * <li>The file exists and is loaded.</li>
 * <li>The loaded data contains vehicle types and vehicles.</li>
 * <li>It can be written back to an uncompressed .xml file and a compressed .xml.gz file.</li>
 * <li>Both output files are a functional XML match of the original input file.</li>
 * </ol>
 */
class VehicleReaderWriterTest {

    // Single output directory with package-based hierarchy
    private static final Path outputDir = Paths.get("test/output/de/quavario/simInfra/io/vehicles");

    /**
     * Runs once before all tests so every round trip can write into the output directory;
     * createDirectories does nothing if it already exists.
     */
    @BeforeAll
    static void setUp() throws Exception {
        Files.createDirectories(outputDir);
    }

    @Test
    void testRoundTripForVehiclesXmlRailsim() throws Exception {
        Path vehicleFile = Paths.get("test/input/de/quavario/simInfra/io/transit/vehicles_railsim.xml");
        performReadWriteRoundTrip(vehicleFile);
    }

    @Test
    void testRoundTripForVehiclesXml() throws Exception {
        Path vehicleFile = Paths.get("test/input/de/quavario/simInfra/io/transit/transitVehicles_ch_notZipped.xml");
        performReadWriteRoundTrip(vehicleFile);
    }

    @Test
    void testRoundTripForVehiclesXmlGz() throws Exception {
        Path vehicleFile = Paths.get("test/input/de/quavario/simInfra/io/transit/transitVehicles_ch.xml.gz");
        performReadWriteRoundTrip(vehicleFile);
    }

    @Test
        void testRoundTripForBerlinScenarioVehiclesXml() throws Exception {
            Path vehicleFile = Paths.get("test/input/de/quavario/simInfra/io/vehicles/berlin-v7.0.output_vehicles_reduced.xml");
            performReadWriteRoundTrip(vehicleFile);
        }
    @Test
        void testRoundTripForSimpleChScenarioVehiclesXml() throws Exception {
            Path vehicleFile = Paths.get("test/input/de/quavario/simInfra/io/vehicles/vehicles_simple_ch.xml");
            performReadWriteRoundTrip(vehicleFile);
        }

    /**
     * Tests that a V1 file is correctly upgraded to V2 on write-out.
     */
    @Test
    void testRoundTripForVehiclesXmlV1Upgrade() throws Exception {
        // 1. Define a simple V1 XML string
        String v1Xml =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<vehicleDefinitions xmlns=\"http://www.matsim.org/files/dtd\"\n" +
            " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
            " xsi:schemaLocation=\"http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/vehicleDefinitions_v1.0.xsd\">\n" +
            "	<vehicleType id=\"1\">\n" +
            "		<description>Small Train</description>\n" +
            // V1 uses <capacity> with child elements
            "		<capacity>\n" +
            "			<seats persons=\"50\"/>\n" +
            "			<standingRoom persons=\"30\"/>\n" +
            "		</capacity>\n" +
            "		<length meter=\"50.0\"/>\n" +
            "	</vehicleType>\n" +
            "	<vehicle id=\"tr_1\" type=\"1\"/>\n" +
            "	<vehicle id=\"tr_2\" type=\"1\"/>\n" +
            "</vehicleDefinitions>";

        // The V1 fixture is written to a temp file because the reader takes a file name, not a
        // string; the finally block deletes it.
        Path inputFile = Files.createTempFile("vehicles_v1_input_", ".xml");
        Files.write(inputFile, v1Xml.getBytes(StandardCharsets.UTF_8));

        System.out.println("Testing vehicle definition v1 to v2 upgrade...");

        try {
            // 2. Read the V1 file
            Vehicles vehicles1 = MStudioVehicleUtils.createVehiclesContainer();
            new VehicleReader(vehicles1).readFile(inputFile.toString());

            // 3. Assert the data was loaded correctly
            Assertions.assertTrue(vehicles1.getVehicleTypes().size() == 1, "V1 file should load 1 vehicle type.");
            Assertions.assertTrue(vehicles1.getVehicles().size() == 2, "V1 file should load 2 vehicles.");
            VehicleType type1 = vehicles1.getVehicleTypes().values().iterator().next();
            Assertions.assertTrue(type1.getVehicleCapacity().getNumberOfSeats() == 50, "Seats should be 50.");
            Assertions.assertTrue(type1.getVehicleCapacity().getStandingRoom() == 30, "Standing room should be 30.");
            Assertions.assertTrue(type1.getVehicleLength() == 50.0, "Length should be 50.0.");

            // 4. Write the object to a v2.0 file in the test output directory
            Path v2OutputFile = outputDir.resolve("vehicles_v2_upgraded.xml");
            // The writer always emits v2.0, so reading this file back proves V1 capacity children
            // were converted to v2.0 capacity attributes.
            VehiclesWriterV2 writer = new VehiclesWriterV2(vehicles1);
            writer.write(v2OutputFile.toString());
            System.out.println("Writing upgraded v2 file to: " + v2OutputFile.getFileName());
            
            // 5. Read the new v2.0 file back in to verify integrity
            Vehicles vehicles2 = MStudioVehicleUtils.createVehiclesContainer();
            VehicleReader reader2 = new VehicleReader(vehicles2);
            reader2.readFile(v2OutputFile.toString());
            System.out.println("Reading upgraded v2 file back in...");

            // 6. Assert the data is still correct after the upgrade round-trip
            Assertions.assertTrue(vehicles2.getVehicleTypes().size() == 1, "Upgraded V2 file should retain 1 vehicle type.");
            Assertions.assertTrue(vehicles2.getVehicles().size() == 2, "Upgraded V2 file should retain 2 vehicles.");
            VehicleType type2 = vehicles2.getVehicleTypes().values().iterator().next();
            Assertions.assertTrue(type2.getVehicleCapacity().getNumberOfSeats() == 50, "Seats should be 50 after round-trip.");
            Assertions.assertTrue(type2.getVehicleCapacity().getStandingRoom() == 30, "Standing room should be 30 after round-trip.");
            Assertions.assertTrue(type2.getVehicleLength() == 50.0, "Length should be 50.0 after round-trip.");

            System.out.println("V1 to V2 upgrade test successful.");

        } finally {
            // Clean up the temporary input file
            Files.deleteIfExists(inputFile);
        }
    }


    /**
     * Helper method to perform the full read/write/compare loop for a given file.
     *
     * @param inputFile The path to the original vehicles file (e.g., "transitVehicles.xml.gz").
     * @throws Exception if any part of the round trip fails.
     */
    private void performReadWriteRoundTrip(Path inputFile) throws Exception {
        // STAGE 1: Read the input file
        Assertions.assertTrue(Files.exists(inputFile), "Input file not found: " + inputFile.toAbsolutePath());
        System.out.println("Processing transit vehicles file: " + inputFile.getFileName());

        // Create the container using the library's central utility method
        Vehicles vehicles = MStudioVehicleUtils.createVehiclesContainer();
        new VehicleReader(vehicles).readFile(inputFile.toString());

        // Basic assertions to confirm the data was loaded
        System.out.println("Running assertions on the loaded vehicles object...");
        Assertions.assertTrue(vehicles.getVehicleTypes().size() > 0, "Vehicles should contain vehicle types.");
        Assertions.assertTrue(vehicles.getVehicles().size() > 0, "Vehicles should contain vehicles.");
        
        // STAGE 2: Write the object back out in both formats
        String baseOutputFileName = inputFile.getFileName().toString().replaceAll("\\.xml(?:\\.gz)?$", ".xml");
        Path xmlOutputFile = outputDir.resolve(baseOutputFileName);
        Path gzOutputFile = outputDir.resolve(baseOutputFileName + ".gz");

        System.out.println("Writing vehicles to uncompressed file: " + xmlOutputFile.getFileName());
        new VehiclesWriterV2(vehicles).write(xmlOutputFile.toString());

        System.out.println("Writing vehicles to compressed file: " + gzOutputFile.getFileName());
        // The same container is written twice; only the ".gz" suffix makes this second call
        // produce a gzip stream, because the writer picks compression from the file name.
        new VehiclesWriterV2(vehicles).write(gzOutputFile.toString());
        
        // STAGE 3: Compare the original file with BOTH new outputs
        System.out.println("Comparing files...");
        // Create two separate temp files for the two different comparisons
        Path decompressedInput = Files.createTempFile("decompressed-vehicles-input-", ".xml");
        Path decompressedGzOutput = Files.createTempFile("decompressed-vehicles-gz-output-", ".xml");

        // XMLUnit reads the files as plain XML, so a gzipped input and the gzipped output must be
        // inflated into temp files before they can be compared.
        try {
            // --- Comparison 1: Original vs. uncompressed .xml output ---
            try (InputStream is = inputFile.toString().endsWith(".gz") ? 
                                  new GZIPInputStream(Files.newInputStream(inputFile)) : 
                                  Files.newInputStream(inputFile)) {
                Files.copy(is, decompressedInput, StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("Verifying against: " + xmlOutputFile.getFileName());
            compareXmlFiles(decompressedInput, xmlOutputFile);
            System.out.println("Uncompressed vehicle output is valid.");

            // --- Comparison 2: Original vs. compressed .xml.gz output ---
            System.out.println("Verifying against: " + gzOutputFile.getFileName());
            // This output always ends in ".gz", so it is always inflated, unlike the input whose
            // compression is detected from its name.
            try (InputStream os = new GZIPInputStream(Files.newInputStream(gzOutputFile))) {
                Files.copy(os, decompressedGzOutput, StandardCopyOption.REPLACE_EXISTING);
            }
            // Both outputs are compared against the same decompressed input, so a mismatch here
            // but not in the first comparison points at the gzip path rather than the XML content.
            compareXmlFiles(decompressedInput, decompressedGzOutput);
            System.out.println("Compressed vehicle output is valid.");

        } finally {
            // Clean up the temp files
            Files.deleteIfExists(decompressedInput);
            Files.deleteIfExists(decompressedGzOutput);
        }
    }

    /**
     * A dedicated method for comparing two XML files and printing all differences.
     *
     * @param expected The original, unmodified file.
     * @param actual The newly generated file.
     */
    private void compareXmlFiles(Path expected, Path actual) {
        // Elements are paired by name and all attribute values, so reordered siblings still match,
        // while an attribute change leaves an element unmatched and reported. The "similar" level
        // accepts differences such as namespace prefix changes that are not treated as real
        // content changes.
        Diff diff = DiffBuilder.compare(expected.toFile())
                .withTest(actual.toFile())
                .ignoreComments()
                .ignoreWhitespace()
                .withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.byNameAndAllAttributes))
                .checkForSimilar()
                .build();

        // All differences are collected before failing so a single run shows every mismatch
        // instead of only the first.
        if (diff.hasDifferences()) {
            StringBuilder details = new StringBuilder();
            details.append("--- XML vehicle files are NOT similar! Found differences: ---\n");
            int i = 1;
            for (Difference d : diff.getDifferences()) {
                details.append("\n----------- Difference #").append(i++).append(" -----------\n");
                details.append("TYPE: ").append(d.getResult()).append("\n");
                details.append("DETAILS: ").append(d.getComparison().toString()).append("\n");
                
                // A difference target may be a DOM node or a plain value, or null when a node
                // exists on only one side; nodeToString handles all three.
                String expectedNodeStr = nodeToString(d.getComparison().getControlDetails().getTarget(), "    ");
                String actualNodeStr = nodeToString(d.getComparison().getTestDetails().getTarget(), "    ");

                details.append("  EXPECTED:\n    ").append(expectedNodeStr).append("\n");
                details.append("  ACTUAL:\n    ").append(actualNodeStr).append("\n");
            }
            // Print the entire error message to the console error stream
            System.err.print(details.toString());
            // Fail the JUnit test with a short summary
            Assertions.fail("XML vehicle comparison failed. See console error output for detailed differences.");
        }
    }

    /**
     * Helper to convert a node object (String or org.w3c.dom.Node) into a readable String.
     */
    private static String nodeToString(Object node, String indent) {
        // Null means the node is absent on this side of the comparison.
        if (node == null) return "(null)";
        if (!(node instanceof org.w3c.dom.Node)) return node.toString();

        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This output key is specific to the Xalan-based JDK transformer; other transformers
            // may ignore it, which only affects indentation.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource((org.w3c.dom.Node) node), new StreamResult(writer));
            // Each inner line gets the indent so a multi-line node stays nested under its EXPECTED
            // or ACTUAL heading.
            return writer.toString().trim().replace("\n", "\n" + indent);
        } catch (Exception e) {
            // Formatting errors are returned as text so that printing diagnostics never hides the
            // comparison failure itself.
            return "[Error converting node to string: " + e.getMessage() + "]";
        }
    }

}
