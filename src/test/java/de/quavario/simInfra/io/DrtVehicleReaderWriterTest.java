/*
 * Checks that DRT vehicle files survive a read-then-write cycle. A reader fills a DrtVehicles
 * container, and a writer saves it twice, once to a plain XML path and once to a ".gz" path that
 * the test later reads back through GZIPInputStream. Each output is compared with the input using
 * XMLUnit, and differences are printed before the test fails. A one-time setup writes a small
 * three-vehicle fixture, while the Berlin test needs its file to already be in the input
 * directory.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.drt.DrtVehicles;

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
import org.w3c.dom.Node;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.diff.DefaultNodeMatcher;
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.Difference;
import org.xmlunit.diff.ElementSelectors;

class DrtVehicleReaderWriterTest {

    /**
     * Both directories are relative, so they resolve against the working directory the tests are
     * launched from.
     */
    private static final Path outputDir = Paths.get(
            "test/output/de/quavario/simInfra/io/drt");
    private static final Path inputDir = Paths.get(
            "test/input/de/quavario/simInfra/io/drt");
    private static final Path dummyInputFile = inputDir.resolve("drt_vehicles_test.xml");
    /**
     * Link ids such as "-4436793#5" contain '-' and '#', so the round trip also checks that these
     * characters come back unchanged.
     */
    private static final String DRT_XML_PAYLOAD = """
            <!DOCTYPE vehicles SYSTEM "http://matsim.org/files/dtd/dvrp_vehicles_v1.dtd">
            <vehicles>
            \t<vehicle id="drt0" start_link="932653429" t_0="1.0" t_1="108000.0" capacity="4"/>
            \t<vehicle id="drt1" start_link="-4436793#5" t_0="1.0" t_1="108000.0" capacity="4"/>
            \t<vehicle id="drt2" start_link="-29054704" t_0="1.0" t_1="108000.0" capacity="4"/>
            </vehicles>""";

    /**
     * Runs once before any test, and it rewrites the fixture on every run; createDirectories does
     * nothing when a directory already exists.
     */
    @BeforeAll
    static void setUp() throws Exception {
        Files.createDirectories(outputDir);
        Files.createDirectories(inputDir);
        Files.write(dummyInputFile, DRT_XML_PAYLOAD.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void testRoundTripForDrtVehiclesXml() throws Exception {
        performReadWriteRoundTrip(dummyInputFile);
    }

    @Test
    void testRoundTripForBerlinDrtVehiclesXml() throws Exception {
        // setUp never creates this file, so the existence assertion in the round trip fails when
        // the file is absent.
        Path vehicleFile = inputDir.resolve("berlin-v7.0.drt-by-rndLocations-4seats.xml");
        performReadWriteRoundTrip(vehicleFile);
    }

    /**
     * Takes plain or gzip input, writes two outputs named after the input, and compares both
     * against a plain copy of the input.
     */
    private void performReadWriteRoundTrip(Path inputFile) throws Exception {
        Assertions.assertTrue(Files.exists(inputFile),
                "Input file not found: " + inputFile.toAbsolutePath());

        System.out.println("Processing DRT vehicles file: " + inputFile.getFileName());

        DrtVehicles vehicles = new DrtVehicles();
        DrtVehicleReader reader = new DrtVehicleReader(vehicles);

        reader.readFile(inputFile.toString());

        System.out.println("Running assertions on the loaded vehicles object...");
        // Stops with an empty parse before any output is written.
        Assertions.assertTrue(vehicles.getVehicles().size() > 0, "Should have parsed at least 1 vehicle.");

        // Generate the output filenames based on the explicit input filename.
        String baseOutputFileName = inputFile.getFileName().toString().replaceAll("\\.xml(?:\\.gz)?$", ".xml");
        // For example, "a.xml.gz" and "a.xml" both become "a.xml", giving outputs "a.xml" and
        // "a.xml.gz" in outputDir.
        Path xmlOutputFile = outputDir.resolve(baseOutputFileName);
        Path gzOutputFile = outputDir.resolve(baseOutputFileName + ".gz");

        DrtVehiclesWriter writer;
        System.out.println("Writing vehicles to uncompressed file: " + xmlOutputFile.getFileName());
        writer = new DrtVehiclesWriter(vehicles);
        writer.write(xmlOutputFile.toString());

        System.out.println("Writing vehicles to compressed file: " + gzOutputFile.getFileName());
        writer = new DrtVehiclesWriter(vehicles);
        writer.write(gzOutputFile.toString());

        System.out.println("Comparing files...");

        // The temp files are created before the try so the finally block can always delete them,
        // even when a comparison fails.
        Path decompressedInput = Files.createTempFile("decompressed-drt-input-", ".xml");
        Path decompressedGzOutput = Files.createTempFile("decompressed-drt-gz-output-", ".xml");

        try {
            // Step 1: Decompress the input file IF needed, then create a fresh copy for comparison.
            try (InputStream is = inputFile.toString().endsWith(".gz") ? new GZIPInputStream(Files.newInputStream(inputFile)) : Files.newInputStream(inputFile)) {
                Files.copy(is, decompressedInput, StandardCopyOption.REPLACE_EXISTING);
            }

            // Verification 1: Uncompressed output file
            System.out.println("Verifying against: " + xmlOutputFile.getFileName());
            compareXmlFiles(decompressedInput, xmlOutputFile);
            System.out.println("Uncompressed DRT vehicle output is valid.");

            // Verification 2: Compressed output file
            System.out.println("Verifying against: " + gzOutputFile.getFileName());
            // The compressed output is expanded to plain XML, because compareXmlFiles reads both
            // sides as ordinary XML files.
            try (InputStream os = new GZIPInputStream(Files.newInputStream(gzOutputFile))) {
                Files.copy(os, decompressedGzOutput, StandardCopyOption.REPLACE_EXISTING);
            }
            compareXmlFiles(decompressedInput, decompressedGzOutput);
            System.out.println("Compressed DRT vehicle output is valid.");

        } finally {
            // Clean up the temporary files we created.
            Files.deleteIfExists(decompressedInput);
            Files.deleteIfExists(decompressedGzOutput);
        }
    }

    /**
     * Elements are paired by name plus every attribute, so vehicles written in a different order
     * still match. Comments and whitespace are ignored, and checkForSimilar lets differences rated
     * only similar pass.
     */
    private void compareXmlFiles(Path expected, Path actual) {
        Diff diff = DiffBuilder
                .compare(expected.toFile())
                .withTest(actual.toFile())
                .ignoreComments()
                .ignoreWhitespace()
                .withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.byNameAndAllAttributes))
                .checkForSimilar()
                .build();

        // Every difference is numbered and shown with both its control and test nodes, so one
        // failing run reports all mismatches at once.
        if (diff.hasDifferences()) {
            StringBuilder details = new StringBuilder("--- XML DRT vehicle files are NOT similar! Found differences: ---\n");
            int i = 1;
            for (Difference d : diff.getDifferences()) {
                details.append("\n----------- Difference #").append(i++).append(" -----------\n");
                details.append("TYPE: ").append(d.getResult()).append("\n");
                details.append("DETAILS: ").append(d.getComparison().toString()).append("\n");

                // A target can be null when a node exists on only one side, which nodeToString
                // prints as "(null)".
                details.append("  EXPECTED:\n    ").append(nodeToString(d.getComparison().getControlDetails().getTarget(), "    ")).append("\n");
                details.append("  ACTUAL:\n    ").append(nodeToString(d.getComparison().getTestDetails().getTarget(), "    ")).append("\n");
            }
            System.err.print(details.toString());
            Assertions.fail("XML DRT vehicle comparison failed. See console error output for detailed differences.");
        }
    }

    /**
     * Turns a difference target into readable text. Non-DOM objects fall back to toString, and DOM
     * nodes are serialized with two-space indentation and no XML declaration.
     */
    private static String nodeToString(Object node, String indent) {
        if (node == null) {
            return "(null)";
        }
        if (!(node instanceof Node)) {
            return node.toString();
        }
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This key is specific to the Apache-based processor and sets the indent width, which
            // plain INDENT leaves unspecified.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource((Node) node), new StreamResult(writer));
            // The output is trimmed, and each later line is prefixed with indent so multi-line
            // nodes stay aligned under the EXPECTED and ACTUAL headings.
            return writer.toString().trim().replace("\n", "\n" + indent);
        } catch (Exception e) {
            // A failed serialization becomes text instead of an exception, so the difference
            // report is still printed and the assertion still fires.
            return "[Error converting node to string: " + e.getMessage() + "]";
        }
    }
}
